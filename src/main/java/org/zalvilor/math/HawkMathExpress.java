/*
 * Evaluates arithmetic text with + - * / (also × and ÷), brackets, decimal numbers and
 * placeholders x1, x2… bound to the call's args. calculate strips spaces and takes the postfix
 * token list from exprCache, or builds it with parseExpression, which reads tokens through
 * getNextOption and getNumber. calculateExpr then runs the list on a BigDecimal stack, with
 * calculateValue applying each operator.
 */
package org.zalvilor.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import org.zalvilor.os.HawkOSOperator;

public class HawkMathExpress {

	enum OptionType {
		NUMBER,
		OPERATOR,
	}

	/**
	 * A new operator is stacked only when its priority is above the stack top's, so * and / bind
	 * before + and -. The bracket value 3 is never compared, since '(' is matched by its text and
	 * ')' is never stacked.
	 */
	enum OperatorType {
		NONE(0),
		ADD(1),
		SUBTRACT(1),
		MULTIPLY(2),
		DIVIDE(2),
		BRACKETS_LEFT(3),
		BRACKETS_RIGHT(3),;

		int priority;

		OperatorType(int priority) {
			this.priority = priority;
		}
	}

	static class Option {
		int index;
		String value;
		OptionType optionType;
		OperatorType operatorType;

		public Option(OptionType optionType, OperatorType operatorType, String value, int index) {
			this.optionType = optionType;
			this.value = value;
			this.operatorType = operatorType;
			this.index = index;
		}

		public BigDecimal toBigDecimal() {
			return new BigDecimal(value);
		}

		@Override
		public String toString() {
			return value + " ";
		}
	}

	/**
	 * Postfix lists keyed by the space-stripped text. Evaluation only reads them, so one parse
	 * serves later calls with any args.
	 */
	static Map<String, List<Option>> exprCache = new ConcurrentHashMap<>();

	public static Double calculate(String expression, Number... args) {
		// Only plain spaces are removed; tabs and other whitespace reach getNextOption and throw as
		// unsupported characters.
		expression = expression.trim().replaceAll(" ", "");
		if (HawkOSOperator.isEmptyString(expression)) {
			throw new RuntimeException("expression is empty, args: " + Arrays.toString(args));
		}
		List<Option> options = exprCache.get(expression);
		if (options == null) {
			options = parseExpression(expression);
			exprCache.put(expression, options);
		}
		return calculateExpr(expression, options, args).doubleValue();
	}

	/**
	 * Shunting-yard conversion to postfix. For "1+2*3": 1 goes out, + is stacked, 2 goes out, *
	 * outranks + and is stacked, 3 goes out, and the final drain gives 1 2 3 * +. A ')' moves
	 * operators out until its '(' is popped and dropped.
	 */
	private static List<Option> parseExpression(String expression) {
		List<Option> optionList = new ArrayList<>();
		Stack<Option> oprStack = new Stack<>();// 操作符栈
		Stack<Option> valStack = new Stack<>();// 输出栈
		for (int i = 0; i < expression.length(); i++) {
			Option option = getNextOption(expression, i, i);
			// Jumps to the token's last character, so the loop's i++ moves past it and a
			// multi-digit number is read once.
			i = option.index;

			if (option.optionType == OptionType.NUMBER) {
				valStack.push(option);
			} else if (option.optionType == OptionType.OPERATOR) {
				if (option.operatorType == OperatorType.BRACKETS_LEFT) {
					oprStack.push(option);
				} else if (option.operatorType == OperatorType.BRACKETS_RIGHT) {
					while (true) {
						Option stackTop = oprStack.pop();
						if (stackTop.operatorType == OperatorType.BRACKETS_LEFT) {
							break;
						} else {
							valStack.push(stackTop);
						}
					}
				} else {
					while (true) {
						Option stackTop = null;
						if (oprStack.size() > 0) {
							stackTop = oprStack.peek();
						}
						// 首次让其入栈
						if (stackTop == null) {
							oprStack.push(option);
							break;
						}
						// 遇到左括号时,需将操作符号入栈
						if (stackTop.value.equals("(")) {
							oprStack.push(option);
							break;
						}
						// 当前运算符优先级大于操作符栈栈顶优先级时,入栈
						if (option.operatorType.priority > stackTop.operatorType.priority) {
							oprStack.push(option);
							break;
						}
						// 当前运算符优先级小于等于操作符栈栈顶优先级时,将操作符栈栈顶运算符出栈到输出栈中
						oprStack.pop();
						valStack.push(stackTop);
					}
				}
			}
		}
		while (oprStack.size() > 0) {
			Option option = oprStack.pop();
			valStack.push(option);
		}
		// 转为正序
		for (Option option : valStack) {
			optionList.add(option);
		}
		return optionList;
	}

	private static Option getNextOption(String expression, int start, int curIndex) {
		char c = expression.charAt(curIndex);

		if (c == '+') {
			return new Option(OptionType.OPERATOR, OperatorType.ADD, c + "", curIndex);
		} else if (c == '-') {
			return new Option(OptionType.OPERATOR, OperatorType.SUBTRACT, c + "", curIndex);
		} else if (c == '*' || c == '×') {
			return new Option(OptionType.OPERATOR, OperatorType.MULTIPLY, c + "", curIndex);
		} else if (c == '/' || c == '÷') {
			return new Option(OptionType.OPERATOR, OperatorType.DIVIDE, c + "", curIndex);
		} else if (c == '(') {
			return new Option(OptionType.OPERATOR, OperatorType.BRACKETS_LEFT, c + "", curIndex);
		} else if (c == ')') {
			return new Option(OptionType.OPERATOR, OperatorType.BRACKETS_RIGHT, c + "", curIndex);
		} else if ((c >= '0' && c <= '9') || c == '.' || c == 'x') {
			return getNumber(expression, start, curIndex);
		} else {
			throw new RuntimeException("unsurport expression char: " + c);
		}
	}

	/**
	 * Recursively extends the run of digits, '.' and 'x'. For "12+3" from 0 it stops at '+',
	 * returns "12" with index 1, and the caller resumes at '+'. At the end of the text the index
	 * equals the length, which ends the caller's loop.
	 */
	private static Option getNumber(String expression, int start, int curIndex) {
		if (expression.length() < curIndex + 1) {
			String number = expression.substring(start, expression.length());
			return new Option(OptionType.NUMBER, OperatorType.NONE, number, curIndex);
		}
		char c = expression.charAt(curIndex);
		if ((c >= '0' && c <= '9') || c == '.' || c == 'x') {
			return getNumber(expression, start, curIndex + 1);
		}
		String number = expression.substring(start, curIndex);
		return new Option(OptionType.NUMBER, OperatorType.NONE, number, curIndex - 1);
	}

	/**
	 * Numbers are pushed, and each operator pops two values and pushes its result, so 1 2 3 * +
	 * leaves 7.
	 */
	private static BigDecimal calculateExpr(String expression, List<Option> exprList, Number[] args) {
		Stack<BigDecimal> stack = new Stack<>();
		for (Option option : exprList) {
			if (option.optionType == OptionType.NUMBER) {
				BigDecimal optionValue;
				if (option.value.startsWith("x")) {
					// Placeholders are 1-based: x1 reads args[0]. new BigDecimal(double) keeps the
					// double's exact binary value, so an argument 0.1 is not exactly one tenth.
					int index = Integer.valueOf(option.value.substring(1));
					Number value = args[index - 1];
					optionValue = new BigDecimal(value.doubleValue());
				} else {
					optionValue = option.toBigDecimal();
				}
				stack.push(optionValue);
			} else if (option.optionType == OptionType.OPERATOR) {
				// firstVal was pushed last, so it is the right operand: for 8 2 -, calculateValue
				// computes 8 minus 2.
				BigDecimal firstVal = stack.pop();
				BigDecimal secondVal = stack.pop();
				BigDecimal result = calculateValue(expression, firstVal, secondVal, option);
				stack.push(result);
			}
		}
		return stack.pop();
	}

	private static BigDecimal calculateValue(String expression, BigDecimal firstVal, BigDecimal secondVal, Option option) {
		switch (option.operatorType) {
		case ADD:
			return secondVal.add(firstVal);
		case DIVIDE:
			// Rounded to 34 significant digits, so a quotient that does not terminate, for example
			// 1/3, still gives a value.
			if (firstVal.doubleValue() == 0) {
				throw new RuntimeException("exception division by zero: " + expression);
			}
			return secondVal.divide(firstVal, MathContext.DECIMAL128);
		case MULTIPLY:
			return secondVal.multiply(firstVal);
		case SUBTRACT:
			return secondVal.subtract(firstVal);
		default:
			throw new RuntimeException("unsupport operator type: " + option.operatorType);
		}
	}
}
