package br.com.meldaria.modelcore.homologacao.portal.model;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Key/description pair of a local object offered to the portal (dashboard, report, database
 * object, ...), read from the columns CHAVE and DESCRICAO; list holds nested pairs, if any.
 */
public class KeyValueObject {

    private String key;
    private String value;
    private List<KeyValueObject> list;

    public KeyValueObject() {
    }

    /**
     * CHAVE is read as text, so numeric keys and the object ids of the database come out alike.
     */
    public KeyValueObject(ResultSet resultSet, List<KeyValueObject> list) throws SQLException {
        this.key = resultSet.getString("CHAVE");
        this.value = resultSet.getString("DESCRICAO");
        this.list = list;
    }
}
