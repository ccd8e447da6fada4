package br.com.meldaria.modelcore.business.registroapuracao;

/**
 * A column name and the value it must hold, for PersistenceHelper.locate.
 */
public class ResultSetParameter {

	private String name;
	private Object value;

	public ResultSetParameter(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

}
