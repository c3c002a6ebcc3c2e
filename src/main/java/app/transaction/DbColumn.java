/*
 * Describes one table column: its name, the value type that drives conversion to and from the
 * database, and the SQL type text used in CREATE TABLE.
 */
package app.transaction;

import util.CsvCodec;

public class DbColumn {
	public enum ColumnType {
		Boolean,
		Date,
		Double,
		Float,
		Integer,
		Long,
		Text;
	}

	private final String name;
	private final ColumnType type;
	private final String sqlType;

	public DbColumn(String name, ColumnType type, String sqlType) {
		this.name = name;
		this.type = type;
		this.sqlType = sqlType;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof DbColumn))
			return false;

		DbColumn o = (DbColumn) other;

		// All three fields must match for equality.
		if (!CsvCodec.areEqual(name, o.name)
				|| !CsvCodec.areEqual(type, o.type)
				|| !CsvCodec.areEqual(sqlType, o.sqlType)
				)
			return false;

		return true;
	}

	public String getName() {
		return name;
	}

	public ColumnType getType() {
		return type;
	}

	public String getSqlType() {
		return sqlType;
	}

	@Override
	public int hashCode() {
		// Hashes the name alone, which stays consistent with equals because equal columns share a
		// name. A null name throws here. Columns serve as HashMap keys for row values.
		return name.hashCode();
	}

	@Override
	public String toString() {
		return String.format("DbColumn[%s %s]", name, sqlType);
	}
}
