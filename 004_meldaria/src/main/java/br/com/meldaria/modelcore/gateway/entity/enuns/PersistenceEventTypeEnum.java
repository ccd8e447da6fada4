/*
 * Two event kinds, CHANGE and DELETE, with no fields or behavior.
 */
package br.com.meldaria.modelcore.gateway.entity.enuns;

public enum PersistenceEventTypeEnum {
	CHANGE, DELETE
}
