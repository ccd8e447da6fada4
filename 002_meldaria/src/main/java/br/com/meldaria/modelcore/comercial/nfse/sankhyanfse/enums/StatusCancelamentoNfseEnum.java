/*
 * Defines the five cancellation states of an NFS-e, each with a numeric id and a description, and
 * indexes them in two maps filled once when the enum initializes. Lookups by id or by description
 * return the matching constant, and Jackson writes each constant as its description.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.enums;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum StatusCancelamentoNfseEnum {

    NAO_SOLICITADO(0,"NAO_SOLICITADO"),
    CONCLUIDO(1,"CONCLUIDO"),
    SOLICITADO(2,"SOLICITADO"),
    ERRO(3,"ERRO"),
    REJEITADO(4,"REJEITADO");

    private static final Map<String, StatusCancelamentoNfseEnum> POR_DESCRICAO;
    private static final Map<Integer, StatusCancelamentoNfseEnum> POR_ID;

    static {
        POR_DESCRICAO = new HashMap<>();
        POR_ID = new HashMap<>();

        for(StatusCancelamentoNfseEnum e : values()) {
            POR_DESCRICAO.put(e.descricao, e);
            POR_ID.put(e.id, e);
        }
    }

    private final int id;
    private final String descricao;

    /**
     * A null id yields null, and so does an id outside 0 to 4, because the map returns null; the
     * catch only turns an unexpected failure into a registered IllegalArgumentException.
     */
    public static StatusCancelamentoNfseEnum valueOfId(Integer id) throws IllegalArgumentException {
        if (id == null) {
            return null;
        }

        try {
            return POR_ID.get(id);
        } catch (Exception e) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07798", new IllegalArgumentException("Id invalido: " + id));
        }
    }

    public static StatusCancelamentoNfseEnum valueOfDescricao(String descricao) throws IllegalArgumentException {
        if(descricao == null) {
            return null;
        }
        try {
            // Matching is exact and case-sensitive because the input is not uppercased, so
            // "concluido" gives null while "CONCLUIDO" gives CONCLUIDO.
            return POR_DESCRICAO.get(descricao);
        } catch (Exception e) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07799", new IllegalArgumentException("Status invalido: " + descricao));
        }
    }

    public int getId() {
        return id;
    }

    @JsonValue
    public String getDescricao() {
        return descricao;
    }

    StatusCancelamentoNfseEnum(final int id, final String descricao) {
        this.id = id;
        this.descricao = descricao;
    }

}
