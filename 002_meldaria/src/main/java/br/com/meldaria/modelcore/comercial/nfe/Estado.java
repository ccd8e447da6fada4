/*
 * Maps Brazilian state acronyms to two-digit state codes and back, using two static HashMaps
 * filled once at class load. Both static lookups throw when a key is absent. Instances only carry
 * a public sigla and descricao pair and take no part in the lookups.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.HashMap;
import java.util.Map;

public class Estado
{
    public String sigla;
    public String descricao;

    /**
     * Initialized at its declaration, which comes before the static block in source order, so the
     * block can fill it. Keys are case-sensitive, so "sp" does not match "SP".
     */
    private static Map<String, String> codigoEstadoPorSigla = new HashMap<>();
    private static Map<String, String> siglaEstadoPorCodigo;
    public Estado(final String sigla, final String descricao)
    {
        this.sigla = sigla;
        this.descricao = descricao;
    }

    static {
        codigoEstadoPorSigla.put("RO", "11");
        codigoEstadoPorSigla.put("AC", "12");
        codigoEstadoPorSigla.put("AM", "13");
        codigoEstadoPorSigla.put("RR", "14");
        codigoEstadoPorSigla.put("PA", "15");
        codigoEstadoPorSigla.put("AP", "16");
        codigoEstadoPorSigla.put("TO", "17");
        codigoEstadoPorSigla.put("MA", "21");
        codigoEstadoPorSigla.put("PI", "22");
        codigoEstadoPorSigla.put("CE", "23");
        codigoEstadoPorSigla.put("RN", "24");
        codigoEstadoPorSigla.put("PB", "25");
        codigoEstadoPorSigla.put("PE", "26");
        codigoEstadoPorSigla.put("AL", "27");
        codigoEstadoPorSigla.put("SE", "28");
        codigoEstadoPorSigla.put("BA", "29");
        codigoEstadoPorSigla.put("MG", "31");
        codigoEstadoPorSigla.put("ES", "32");
        codigoEstadoPorSigla.put("RJ", "33");
        codigoEstadoPorSigla.put("SP", "35");
        codigoEstadoPorSigla.put("PR", "41");
        codigoEstadoPorSigla.put("SC", "42");
        codigoEstadoPorSigla.put("RS", "43");
        codigoEstadoPorSigla.put("MS", "50");
        codigoEstadoPorSigla.put("MT", "51");
        codigoEstadoPorSigla.put("GO", "52");
        codigoEstadoPorSigla.put("DF", "53");

        // Built by inverting the forward map once every entry exists. Each code appears once, so
        // no entry overwrites another.
        siglaEstadoPorCodigo = new HashMap<>();
        for (final Map.Entry<String, String> eSigla : codigoEstadoPorSigla.entrySet()) {
            siglaEstadoPorCodigo.put(eSigla.getValue(), eSigla.getKey());
        }
    }

    /**
     * A null or unknown acronym makes get return null. The error is then registered with SKError
     * under CORE_E03730, and the result is thrown as an IllegalStateException.
     */
    public static String getCodigoEstado(final String uf)
    {
        final String codigo = codigoEstadoPorSigla.get(uf);
        if (codigo == null)
        {
            throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03730", new IllegalStateException("Código da UF: " + uf + " não foi encontrado na lista."));
        }
        return codigo;
    }

    /**
     * The int becomes its decimal text before the lookup: 35 gives "35" and returns "SP", while 5
     * gives "5", finds nothing and throws under CORE_E03731.
     */
    public static String getSiglaEstado(final int cod)
    {
        final String uf = siglaEstadoPorCodigo.get(Integer.toString(cod));
        if (uf == null)
        {
            throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E03731", new IllegalStateException("Código da UF: " + cod + " não foi encontrado na lista."));
        }
        return uf;
    }
}
