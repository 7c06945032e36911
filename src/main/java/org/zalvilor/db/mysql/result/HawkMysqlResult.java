/*
 * Holds a MySQL query result in memory so it can be read after the JDBC ResultSet is gone. init
 * reads the column names from the result metadata, then walks the ResultSet once and turns each
 * row into a RowData. Each RowData is a list of ColumnData entries, one per column in result
 * order, holding the column name, the JDBC type code and the value from getObject. After init,
 * rows are read by a zero-based index through getRowData and columns by name through
 * getDataByName, and toString prints a tab-separated table.
 */
package org.zalvilor.db.mysql.result;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import org.zalvilor.os.HawkException;

/**
 * Result   result       result object
 * 
 * 
 * store mysql select result
 */
public class HawkMysqlResult {
	/**
	 * ColumnData   store single column data of a row
	 *
	 */
	public class ColumnData{
		
		/**
		 * Column label as reported by ResultSetMetaData.getColumnName.
		 */
		public String name;
		/**
		 * JDBC type code from java.sql.Types, as returned by getColumnType.
		 */
		public int type;
		public Object value;
		
		public String getName() {
			return name;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public int getType() {
			return type;
		}
		
		public void setType(int type) {
			this.type = type;
		}
		
		public Object getValue() {
			return value;
		}
		
		public void setValue(Object value) {
			this.value = value;
		}
		
		@Override
		public String toString() {
			return String.format("name: %s, type: %s, value: %s", this.name, this.type, this.value);
		}
	}
	
	/**
	 * RowData   store single row result data
	 *
	 */
	public class RowData {
		/**
		 * Entries follow the result's column order, so index 0 holds JDBC column 1.
		 */
		public List<ColumnData> colItems = new ArrayList<ColumnData>();
		
		
		public int getColumnCount(){
			return this.colItems.size();
		}
		
		/**
		 * Linear, case-sensitive search that returns the first column whose name matches, so with
		 * duplicate names the earlier column wins. Null comes back both when no column matches and
		 * when the column holds SQL NULL.
		 */
		public Object getDataByName(String name) {
			for (ColumnData item : colItems) {
				if (name.equals(item.getName())) {
					return item.getValue();
				}
			}
			return null;
		}
		
		@Override
		public String toString() {
			// Values are tab-separated with a trailing tab; a null value prints as the text null.
			StringBuilder sb = new StringBuilder(1024);
			for (ColumnData item : colItems) {
				if (item.getValue() != null) {
					sb.append(item.getValue().toString());
				} else {
					sb.append("null");
				}
				sb.append("\t");
			}
			return sb.toString();
		}
	}
	
	
	private int columnCount = 0;
	private List<String> colNames = new ArrayList<String>();
	private List<RowData> resultRows = new ArrayList<RowData>();
	
	/**
	 * JDBC columns are 1-based, so both loops run from 1 to columnCount inclusive. Any
	 * SQLException is passed to HawkException and turns into false, and rows read before the
	 * failure stay in resultRows. Calling init again appends to the existing lists instead of
	 * replacing them.
	 */
	public boolean init(ResultSet resultSet) {
		try {
			ResultSetMetaData metaData = resultSet.getMetaData();
			this.columnCount = metaData.getColumnCount();
			for (int col = 1; col <= this.columnCount; col ++) {
				colNames.add(metaData.getColumnName(col));
			}
			
			while (resultSet.next()) {
				RowData rowData = new RowData();
				for (int col = 1; col <= this.columnCount; col ++) {
					ColumnData colData = new ColumnData();
					// Name and type are read again for every row, so each ColumnData stands alone
					// without needing colNames.
					colData.name = metaData.getColumnName(col);
					colData.type = metaData.getColumnType(col);
					colData.value = resultSet.getObject(col);
					
					rowData.colItems.add(colData);
				}
				resultRows.add(rowData);
			}
			
			return true;
		} catch(Exception e) {
			HawkException.catchException(e);
		}
		return false;
	}
	
	public int getRowCount() {
		return resultRows.size();
	}
	
	public int getColCount() {
		return columnCount;
	}
	
	/**
	 * Out-of-range indexes, negative or past the end, return null instead of throwing.
	 */
	public RowData getRowData(int row) {
		if (row >= 0 && row < resultRows.size()) {
			return resultRows.get(row);
		}
		return null;
	}
	
	@Override
	public String toString() {
		// The header line holds the column names, then each row starts on a new line; for example,
		// two columns and one row give "id\tname\t\n1\tbob\t".
		StringBuilder sb = new StringBuilder(1024);
		for (String name : colNames) {
			sb.append(name);
			sb.append("\t");
		}
		for (RowData row : resultRows) {
			sb.append("\n");
			sb.append(row.toString());
		}
		return sb.toString();
	}
}
