/*
 * Loads an Excel workbook with Apache POI, from a file path or a byte array, and keeps it in one
 * field for the query methods to read. The name's suffix picks the reader: HSSF for .xls and XSSF
 * for .xlsx. One init method must succeed before the sheet, row and cell queries return anything
 * but 0 or null. Failures are passed to HawkException.catchException and reported as false.
 */
package org.zalvilor.excel;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;

/**
 * 读取excel数据文件工具类
 * 
 */
public class HawkExcelReader {
	/**
	 * 工作簿对象
	 */
	private Workbook workbook;

	/**
	 * 读取excel文件初始化
	 * 
	 * @param filePath
	 * @return
	 */
	public boolean initFromFile(String filePath) {
		if (HawkOSOperator.isEmptyString(filePath)) {
			return false;
		}

		InputStream is = null;
		try {
			is = new FileInputStream(filePath);
			// The .xls test comes first, but a .xlsx name does not end in .xls, so each suffix
			// reaches only its own branch. Any other suffix returns false and leaves an earlier
			// workbook in place.
			if (filePath.endsWith(".xls")) { // Excel&nbsp;2003
				workbook = new HSSFWorkbook(is);
			} else if (filePath.endsWith(".xlsx")) { // Excel&nbsp;2007/2010
				workbook = new XSSFWorkbook(is);
			} else {
				return false;
			}
			return true;
		} catch (Exception e) {
			HawkException.catchException(e);
		} finally {
			// This runs on every exit, including the early return for an unknown suffix, so the
			// stream is always closed.
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}
		return false;
	}

	/**
	 * 读取excel数据初始化
	 * 
	 * @param bytes
	 * @return
	 */
	public boolean initFromBytes(byte[] bytes, String ext) {
		if (bytes == null || bytes.length <= 0) {
			return false;
		}

		// An empty extension falls back to the .xls reader.
		if (HawkOSOperator.isEmptyString(ext)) {
			ext = ".xls";
		}

		InputStream is = null;
		try {
			is = new ByteArrayInputStream(bytes);
			if (ext.endsWith(".xls")) { // Excel&nbsp;2003
				workbook = new HSSFWorkbook(is);
			} else if (ext.endsWith(".xlsx")) { // Excel&nbsp;2007/2010
				workbook = new XSSFWorkbook(is);
			} else {
				return false;
			}
			return true;
		} catch (Exception e) {
			HawkException.catchException(e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}
		return false;
	}

	/**
	 * 获取工作簿对象
	 * 
	 * @return
	 */
	public Workbook getWorkbook() {
		return workbook;
	}
	
	/**
	 * 获取sheet页个数
	 * 
	 * @return
	 */
	public int getSheetCount() {
		if (workbook != null) {
			return workbook.getNumberOfSheets();
		}
		return 0;
	}
	
	/**
	 * 获取指定sheet所有行数
	 * @return
	 */
	public int getSheetRowCount(int sheetIdx) {
		if (workbook != null) {
			Sheet sheet = workbook.getSheetAt(sheetIdx);
			if (sheet != null) {
				// This counts only the rows that exist, so a sheet with rows 0 and 5 gives 2, not
				// 6.
				return sheet.getPhysicalNumberOfRows();
			}
		}
		return 0;
	}
	
	/**
	 * 获取sheet页指定单元格内容
	 * @return
	 */
	public String getCellString(int sheetIdx, int rowIdx, int colIdx) {
		if (workbook != null) {
			Sheet sheet = workbook.getSheetAt(sheetIdx);
			if (sheet == null) {
				return null;
			}
			
			Row row = sheet.getRow(rowIdx);
			if (row == null) {
				return null;
			}
			Cell cell = row.getCell(colIdx);
			if (cell == null) {
				return null;
			}
			// A missing sheet, row or cell gives null, as does calling this before initialisation.
			return cell.getStringCellValue();
		}
		return null;
	}
}
