/*
 * Key/description pair that can nest further pairs in a list, forming a tree of options. The key
 * is always held as text, whether it comes from a numeric CHAVE column, from a FAP number or from
 * a given string.
 */
package br.com.meldaria.modelcore.fap.model.dto;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class KeyValueObjectSubList {

    private String key;
    private String value;
    private List<KeyValueObjectSubList> list;

    public KeyValueObjectSubList(){}

    public KeyValueObjectSubList(ResultSet resultSet, List<KeyValueObjectSubList> list) throws SQLException {
        // toPlainString avoids exponent notation, e.g. a CHAVE of 1E+3 becomes "1000". A null
        // CHAVE throws NullPointerException.
        setKey(resultSet.getBigDecimal("CHAVE").toPlainString());
        setValue(resultSet.getString("DESCRICAO"));
        setList(list);
    }

    public KeyValueObjectSubList(String chave, String valor){
        setKey(chave);
        setValue(valor);
    }

    /**
     * The list stays null here, and fap.getNufap() must be non-null.
     */
    public KeyValueObjectSubList(Fap fap){
        setKey(fap.getNufap().toPlainString());
        setValue(fap.getDescricaoMetodo());
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public List<KeyValueObjectSubList> getList() {
        return list;
    }

    public void setList(List<KeyValueObjectSubList> list) {
        this.list = list;
    }
}
