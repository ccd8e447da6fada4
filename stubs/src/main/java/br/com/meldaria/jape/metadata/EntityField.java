/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.metadata.EntityField.
 */
package br.com.meldaria.jape.metadata;

public interface EntityField {
	int TYPE_DATETIME = 0;
	int TYPE_CHAR = 1;
	int TYPE_NUMBER_ANY = 2;
	int TYPE_BYTE_ARRAY = 3;
	int TYPE_CHAR_ARRAY = 4;
	String[] TYPE_NAMES = { "D", "S", "N", "B", "C" };

	String getName();

	String getColumn();

	String getDescription();

	int getType();

	int getSqlType();

	int getSize();

	String getUserType();

	Object getUserObject();

	EntityObject getParentObject();

	boolean isLazyLoad();

	boolean isTransient();

	boolean isDateOnly();

	boolean isZeroRestricted();

	String getExpression();

	int getOrder();
}
