/*
 * A HashMap from string keys to any values; build returns a new map holding exactly the one given
 * entry.
 */
package br.com.meldaria.modelcore.homologacao.portal.model;

import java.io.Serializable;
import java.util.HashMap;

public class GenericObject extends HashMap<String, Object> implements Serializable {

	private static final long serialVersionUID = 1L;

	public static GenericObject build(String key, Object value) {
		GenericObject response = new GenericObject();
		response.put(key, value);
		return response;
	}
}
