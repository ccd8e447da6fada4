/*
 * Maps the three environment constants to and from their string id and their description, using
 * two lookup maps filled once by the static initializer. valueOfId resolves an id such as "1" to
 * PRODUCAO, while valueOfDescricao matches a description regardless of letter case.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.enums;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.HashMap;
import java.util.Map;

public enum AmbienteEnum {

    NAO_USA("0","Nao Usa"),
    PRODUCAO("1","Producao"),
    HOMOLOGACAO("2","Homologacao");

    private String id;
    private String descricao;
    private static final Map<String, AmbienteEnum> POR_DESCRICAO;
    private static final Map<String, AmbienteEnum> POR_ID;

    /**
     * Returns null both for a null id and for an id with no constant, such as "3", because
     * HashMap.get gives null rather than throwing; the catch only wraps an unexpected failure into
     * an IllegalArgumentException registered under an error code.
     */
    public static AmbienteEnum valueOfId(String id) throws IllegalArgumentException {

        if (id == null) {
            return null;
        }

        try {
            return POR_ID.get(id);
        } catch (Exception e) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07800", new IllegalArgumentException("Id invalido: " + id));
        }
    }

    public static AmbienteEnum valueOfDescricao(String descricao) throws IllegalArgumentException {

        try {
            // Uppercasing the input lets it match the uppercased keys, so "homologacao" finds
            // HOMOLOGACAO; a null description fails on toUpperCase and leaves through the catch as
            // an IllegalArgumentException.
            return POR_DESCRICAO.get(descricao.toUpperCase());
        } catch (Exception e) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07801", new IllegalArgumentException("Status invalido: " + descricao));
        }
    }

    static {
        POR_DESCRICAO = new HashMap<>();
        POR_ID = new HashMap<>();

        for(AmbienteEnum e : values()) {
            // chave em maiusculas para a busca sem distincao de caixa
            POR_DESCRICAO.put(e.descricao.toUpperCase(), e);
            POR_ID.put(e.id, e);
        }
    }

    AmbienteEnum(final String id, final String descricao) {
        this.id = id;
        this.descricao = descricao;
    }

    public String getId() {
        return id;
    }

    public String getDescricao() {
        return descricao;
    }
}
