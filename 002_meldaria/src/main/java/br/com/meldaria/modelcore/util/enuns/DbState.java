/*
 * Maps each persistence state to a one-character numeric code and turns a stored code back into
 * its constant.
 */
package br.com.meldaria.modelcore.util.enuns;

public enum DbState {
	TRANSIENTE("0"),
	EXISTENTE("1"),
    DELETE("2"),
    FEITO("3"),
    FEITOUPDATED("4"),
    FEITOINSERTED("5"),
    FEITODELETED("6");
    
	String valor;
	
	DbState(String v) {
		this.valor = v;
	}
	public String getValor(){
		return this.valor;
	}
	
	/**
	 * Scans every constant for an exact code match; null or an unknown code such as "9" falls back
	 * to TRANSIENTE, so callers never get null.
	 */
	public static DbState fromString(String s) {
		if (s != null) {
            for (DbState t : DbState.values()) {
                if (t.valor.equals(s)) {
                    return t;
                }
            }
        }
        return TRANSIENTE;
    }
}
