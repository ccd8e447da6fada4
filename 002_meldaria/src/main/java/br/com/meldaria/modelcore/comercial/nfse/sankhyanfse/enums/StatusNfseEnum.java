/*
 * Lists the five NFS-e issuance states with numeric ids 0 to 4 and matching descriptions, indexed
 * by id and by description in maps built once by the static initializer. Jackson serializes each
 * constant as its description through @JsonValue.
 */
package br.com.meldaria.modelcore.comercial.nfse.sankhyanfse.enums;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum StatusNfseEnum {

    ENVIADA(0, "ENVIADA"),
    APROVADA(1, "APROVADA"),
    DENEGADA(2, "DENEGADA"),
    AGUARDANDO_CORRECAO(3, "AGUARDANDO_CORRECAO"),
    CANCELADA(4, "CANCELADA");

    private final int id;
    private final String descricao;
    private static final Map<String,StatusNfseEnum> POR_DESCRICAO;
    private static final Map<Integer, StatusNfseEnum> POR_ID;

    StatusNfseEnum(int id, String descricao){
        this.id = id;
        this.descricao = descricao;
    }

    static {
        POR_DESCRICAO = new HashMap<>();
        POR_ID = new HashMap<>();

        for (StatusNfseEnum e : values()){
            // Keys are stored exactly as given, so the case-insensitive lookup in valueOfDescricao
            // works only while every description literal stays in upper case.
            POR_DESCRICAO.put(e.descricao, e);
            POR_ID.put(e.id, e);
        }
    }

    /**
     * A null id and an id with no constant, such as 7, both return null; the catch only wraps an
     * unexpected failure as a registered IllegalArgumentException.
     */
    public static StatusNfseEnum valueOfId(Integer id) throws IllegalArgumentException {
        if (id == null) {
            return null;
        }

        try {
            return POR_ID.get(id);
        } catch (Exception e) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07803", new IllegalArgumentException("Id invalido: " + id));
        }
    }

    public static StatusNfseEnum valueOfDescricao(String descricao) throws IllegalArgumentException {

        if (descricao == null) {
            return null;
        }

        try {
            // The input is uppercased before the lookup, so "aguardando_correcao" resolves to
            // AGUARDANDO_CORRECAO.
            return POR_DESCRICAO.get(descricao.toUpperCase());
        } catch (Exception e) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E07804", new IllegalArgumentException("Status invalido: " + descricao));
        }
    }

    public int getId() {
        return id;
    }

    @JsonValue
    public String getDescricao() {
        return descricao;
    }
}
