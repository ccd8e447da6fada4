/*
 * A fixed pair of interest/fine type codes, "1" INCLUSO and "2" EXTRA_NOTA, resolved from their
 * code through porTipo by build, which throws for any other code. Equality and hashing go by the
 * code string.
 */
package br.com.meldaria.modelcore.financeiro.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TipoJurosMulta implements Serializable {

    private String tipo;

    public final static TipoJurosMulta INCLUSO    = new TipoJurosMulta("1");
    public final static TipoJurosMulta EXTRA_NOTA = new TipoJurosMulta("2");

    public final static Map porTipo = new HashMap();

    static {
	porTipo.put("1", INCLUSO);
	porTipo.put("2", EXTRA_NOTA);
    }

    private TipoJurosMulta(String tipo) {
	this.tipo = tipo;
    }

    public boolean equals(Object obj) {
	if ((obj instanceof TipoJurosMulta) && ((TipoJurosMulta)obj).tipo.equals(tipo))
	    return true;
	return false;
    }

    public int hashCode() {
	return tipo.hashCode();
    }

    public String getTipo() {
	return tipo;
    }

    public static TipoJurosMulta build(String tipo) {
	TipoJurosMulta result = (TipoJurosMulta)porTipo.get(tipo);
	if (result == null)
	    throw new IllegalArgumentException(new StringBuilder().append("Tipo de Juros ou Multa desconhecido: ").append(tipo).toString());
	return result;
    }

    public String toString() {
	// Any instance not equal to INCLUSO prints "E".
	return equals(INCLUSO) ? "I" : "E";
    }
}
