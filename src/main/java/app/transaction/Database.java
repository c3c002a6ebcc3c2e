/*
 * Table operations over named tables and DbColumn lists; every one reports failure by returning
 * false. For createIndex the first name is the index and the second is the table.
 */
package app.transaction;

import java.util.ArrayList;
import java.util.Map;

public interface Database {
	/**
	 * Receives each selected row with its position; absent keys mean SQL NULL.
	 */
	interface RowProcessor {
		void processRow(int position, Map<DbColumn, Object> row);
	}

	boolean createIndex(String tableName, String tblName, DbColumn[] dbColumns);
	boolean createTable(String tableName, DbColumn[] dbColumns);
	boolean delete(String tableName, String whereClause, String[] where);
	boolean select(String tableName, DbColumn[] dbColumns, String whereClause, String[] where, RowProcessor processor);
	boolean insert(String tableName, Map<DbColumn, Object> values);
	boolean insertAll(String tableName, ArrayList<Map<DbColumn, Object>> valueList);
}
