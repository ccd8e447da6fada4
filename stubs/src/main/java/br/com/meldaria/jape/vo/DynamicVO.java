/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.vo.DynamicVO.
 * A value object whose properties are the entity's fields by name (and references by entity name).
 */
package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public interface DynamicVO extends EntityVO {
	String getValueObjectID();

	Object getProperty(String name);

	void setProperty(String name, Object value);

	boolean containsProperty(String name);

	String asString(String name);

	BigDecimal asBigDecimal(String name);

	BigDecimal asBigDecimalOrZero(String name);

	Timestamp asTimestamp(String name);

	Boolean asBoolean(String name);

	int asInt(String name);

	long asLong(String name);

	double asDouble(String name);

	char[] asClob(String name);

	byte[] asBlob(String name);

	DynamicVO asDymamicVO(String name);

	<T extends DynamicVO> Collection<T> asCollection(String name);

	DynamicVO buildClone();

	void clean();

	void clearReferences();

	Object getPrimaryKey();

	void setPrimaryKey(Object primaryKey);

	Object getUserObject();

	void setUserObject(Object userObject);

	boolean isDeleted();

	void setDeleted(boolean deleted);

	boolean isProxyProperty(String name);

	void setAceptTransientProperties(boolean accept);

	Iterator<VOProperty> iterator();

	<T> T wrapInterface(Class voInterface);

	String getElementName();

	void setElementName(String elementName);
}
