/*
 * Detects and masks listed words in text using a character trie. addWord lowercases each character
 * and ends the path with a leaf under the NUL key; search walks the trie from one start position
 * and keeps the end of the longest word seen; find, hasWord and filterWord call search at each
 * position of the input, so matching ignores case.
 */
package org.zalvilor.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.zalvilor.os.HawkOSOperator;

/**
 * 字符过滤器
 *
 */
public class HawkWordFilter {
	private class WordNode {
		Map<Character, WordNode> childs;
	}

	private class BranchNode extends WordNode {
		BranchNode() {
			childs = new HashMap<Character, WordNode>();
		}
	}

	private class LeafNode extends WordNode {
	}

	private final WordNode root = new BranchNode();
	private static final char EOS_KEY = '\0';

	public void addWord(String word) {
		if (HawkOSOperator.isEmptyString(word))
			return;
		WordNode currNode = root;
		char[] charArray = word.toCharArray();
		for (int i = 0; i < charArray.length; ++i) {
			char ch = Character.toLowerCase(charArray[i]);
			WordNode wordNode = currNode.childs.get(ch);
			if (wordNode == null) {
				wordNode = new BranchNode();
				currNode.childs.put(ch, wordNode);
			}
			currNode = wordNode;
		}
		// The leaf marks the word's end while the path stays open for longer words, so adding both
		// "ab" and "abc" keeps both.
		currNode.childs.put(EOS_KEY, new LeafNode());
	}

	public void clearWords() {
		if (root != null && root.childs != null) {
			// Only the root's children are cleared; the root itself is reused by later addWord
			// calls.
			root.childs.clear();
		}
	}

	/**
	 * 从begin开始查找最长匹配的敏感词
	 * 
	 * @return 匹配结束位置(不含), 未匹配返回-1
	 */
	private int search(char[] charArray, int begin, int end) {
		WordNode currNode = root;
		int pos = -1;
		for (int i = begin; i < end; ++i) {
			char ch = Character.toLowerCase(charArray[i]);
			WordNode nextNode = currNode.childs.get(ch);
			// A NUL after a stored word reaches its end-of-word leaf, which has no children.
			if (nextNode == null || nextNode.childs == null) {
				return pos;
			} else {
				WordNode eosNode = nextNode.childs.get(EOS_KEY);
				if (eosNode != null && eosNode instanceof LeafNode) {
					// Keeps walking after a match so the longest word wins; e.g. with "ab" and
					// "abc" stored, "xabcd" searched from index 1 returns 4, not 3.
					pos = i + 1;
				}
			}

			currNode = nextNode;
		}
		return pos;
	}

	/**
	 * 查找字符串中包含的敏感词
	 * 
	 * @param word
	 * @return 空字符串时返回null
	 */
	public Collection<String> find(String word) {
		if (HawkOSOperator.isEmptyString(word)) {
			return null;
		}
		char[] charArray = word.toCharArray();
		Set<String> words = null;
		for (int i = 0; i < charArray.length; i++) {
			int pos = search(charArray, i, charArray.length);
			if (pos > 0) {
				if (words == null) {
					words = new LinkedHashSet<String>();
				}
				words.add(new String(charArray, i, pos - i));
				// Resumes just after the match, so found words never overlap; in the example above
				// the scan continues at index 4.
				i = pos - 1;
			}
		}
		// Null only for empty input; no match gives an empty set.
		return Objects.isNull(words) ? Collections.emptySet() : words;
	}

	/**
	 * 是否包含敏感字符
	 * 
	 * @param word
	 * @return
	 */
	public boolean hasWord(String word) {
		if (HawkOSOperator.isEmptyString(word)) {
			return false;
		}
		char[] charArray = word.toCharArray();
		for (int i = 0; i < charArray.length; i++) {
			int pos = search(charArray, i, charArray.length);
			if (pos > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 过滤字符串
	 * 
	 * @param word
	 * @return
	 */
	public String filterWord(String word, char replaceChar) {
		Collection<String> words = find(word);
		if (words == null) {
			return word;
		}
		for (String filterWord : words) {
			String filter = "";
			for (int i = 0; i < filterWord.length(); i++) {
				filter += replaceChar;
			}
			// Each match is a substring of the input with its original case, so this
			// case-sensitive replace finds it; the mask has the same length as the match.
			word = word.replace(filterWord, filter);
		}
		return word;
	}
	
	/**
	 * 转换成*过滤字符串
	 * 
	 * @param word
	 * @return
	 */
	public String filterWord(String word) {
		return filterWord(word, '*');
	}
}
