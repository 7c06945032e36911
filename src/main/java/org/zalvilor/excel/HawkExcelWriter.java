/*
 * Builds a new legacy-format (HSSF) workbook with one titled sheet and a header row, appends text
 * rows beneath it, and writes the result to a file. createExcel must run first. Until then the
 * other two methods return false, and wirteRow casts to HSSF types that only that workbook
 * provides.
 */
package org.zalvilor.excel;

import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.zalvilor.os.HawkException;
import org.zalvilor.os.HawkOSOperator;

/**
 * excel文件写入工具类
 * 
 */
public class HawkExcelWriter {
	/**
	 * 工作簿对象
	 */
	private Workbook workbook;

	/**
	 * 创建excel表
	 * 
	 * @param sheetName
	 * @param titleRow
	 * @return
	 */
	public boolean createExcel(String sheetName, String[] titleRow) {
		try {
			// Each call replaces any earlier workbook, so rows that were not saved are lost.
			workbook = new HSSFWorkbook();
			HSSFSheet sheet = (HSSFSheet) workbook.createSheet(sheetName); // 创建工作表

			HSSFRow row = sheet.createRow(0); // 产生表格标题行

			for (int i = 0; i < titleRow.length; i++) {
				HSSFCell cell = row.createCell(i);
				cell.setCellValue(titleRow[i]);
			}
			return true;
		} catch (Exception e) {
			HawkException.catchException(e);
			return false;
		}
	}

	/**
	 * 写入excel行
	 * @param sheetIdx
	 * @param values
	 * @return
	 */
	public boolean wirteRow(int sheetIdx, String[] values) {
		if (workbook == null) {
			return false;
		}

		Sheet sheet = workbook.getSheetAt(sheetIdx);
		if (sheet == null) {
			return false;
		}

		// The next row index is the count of existing rows. After the header alone it is 1, and
		// after two data rows it is 3. This holds only while rows stay contiguous from index 0.
		int rowCount = sheet.getPhysicalNumberOfRows();
		HSSFRow row = (HSSFRow) sheet.createRow(rowCount);

		for (int i = 0; i < values.length; i++) {
			HSSFCell cell = row.createCell(i);
			cell.setCellValue(values[i]);
		}
		return true;
	}
	
	/**
	 * 保存excel文件
	 * 
	 * @param filePath
	 * @return
	 */
	public boolean save(String filePath) {
		if (workbook == null) {
			return false;
		}
		
		// The target path is passed to osDeleteFile before the output stream opens it.
		HawkOSOperator.osDeleteFile(filePath);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filePath);	
			workbook.write(fos);
			return true;
		} catch (Exception e) {
			HawkException.catchException(e);
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
				HawkException.catchException(e);
			}
		}
		return false;
	}
}
