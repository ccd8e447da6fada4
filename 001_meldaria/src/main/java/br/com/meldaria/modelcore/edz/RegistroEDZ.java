/*
 * Base type for one line of an EDZ file. Its public fields carry EDZField annotations with
 * 1-based, inclusive column ranges, which ProcessadorEDZHelper reads by reflection to fill them. A
 * static map links each type code to an entity name, and subclasses supply the registration
 * status.
 */
package br.com.meldaria.modelcore.edz;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public abstract class  RegistroEDZ {

    public static final String RECEITA_FEDERAL_CNPJ = "1";
    public static final String SINTEGRA = "2";
    public static final String CCF = "3";
    public static final String RECEITA_FEDERAL_CPF = "4";

    /**
     * Keys "1" to "4" match the four constants above.
     */
    private static final Map<String, String> entidades = new HashMap<String, String>();

    static {
	 entidades.put("1", "Registro1EDZ");
	 entidades.put("2", "Registro2EDZ");
	 entidades.put("3", "Registro3EDZ");
	 entidades.put("4", "Registro4EDZ");
    }

    public String arquivoOrigem;

    @EDZField(start = 1, end = 2)
    public BigDecimal tipo;

    @EDZField(start = 3, end = 8)
    public BigDecimal sequencia;

    /**
     * cpfCnpj asks the parser to reduce the token to the bare 11-digit CPF or 14-digit CNPJ.
     */
    @EDZField(start = 9, end = 22, cpfCnpj = true)
    public String cnpjOuCpf;

    /**
     * Any code outside the map, including null, gives null.
     */
    public static String getNomeEntidade(String tipo){
    	return entidades.get(tipo);
    }

    public abstract String getSituacaoCadastral();

    @Override
    public String toString() {
		StringBuffer buf = new StringBuffer();

		// getFields lists public fields, inherited ones included, so arquivoOrigem, tipo,
		// sequencia and cnpjOuCpf print alongside the subclass fields.
		for (Field field : this.getClass().getFields()) {

			try {
				buf.append(field.getName() + " = [" + field.get(this) + "]\n");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		return buf.toString();
	}
}
