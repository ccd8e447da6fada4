/*
 * String-keyed map of arbitrary values that can be serialized. build returns a new map holding
 * exactly one entry.
 */
package br.com.meldaria.modelcore.model;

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
