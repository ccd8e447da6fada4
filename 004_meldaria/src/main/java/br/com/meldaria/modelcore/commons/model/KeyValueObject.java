package br.com.meldaria.modelcore.commons.model;

import java.util.List;

/**
 * Key/description pair of a filter list answered by the homologation portal; list holds the nested
 * pairs, if any.
 */
public class KeyValueObject {

	private String key;
	private String value;
	private List<KeyValueObject> list;
}
