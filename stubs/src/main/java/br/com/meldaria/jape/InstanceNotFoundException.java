/*
 * Replacement for the persistence layer class br.com.meldaria.jape.InstanceNotFoundException.
 * The entity (instance of the data dictionary) is unknown.
 */
package br.com.meldaria.jape;

public class InstanceNotFoundException extends PersistenceException {
	private static final long serialVersionUID = 1L;

	public InstanceNotFoundException(String message) {
		super(message);
	}
}
