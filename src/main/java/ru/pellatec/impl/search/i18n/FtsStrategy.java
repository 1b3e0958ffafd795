package ru.pellatec.impl.search.i18n;

/**
 * One full-text table and the field in it that is searched.
 */
public class FtsStrategy {

	private final String tableName;
	private final String fieldName;

	public FtsStrategy(String tableName, String fieldName) {
		this.tableName = tableName;
		this.fieldName = fieldName;
	}

	public String getTableName() {
		return tableName;
	}

	public String getFieldName() {
		return fieldName;
	}
}
