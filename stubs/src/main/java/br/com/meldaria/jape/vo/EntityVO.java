/*
 * Replacement for the persistence layer interface br.com.meldaria.jape.vo.EntityVO.
 * A value object of an entity (typed VO interfaces of the code extend it).
 */
package br.com.meldaria.jape.vo;

public interface EntityVO {
	Object getPrimaryKey();

	Object getProperty(String name);

	void setProperty(String name, Object value);
}
