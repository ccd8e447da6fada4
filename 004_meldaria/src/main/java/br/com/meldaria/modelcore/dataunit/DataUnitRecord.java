package br.com.meldaria.modelcore.dataunit;

import java.util.Map;

/**
 * Registro de uma unidade de dados: chave (id), chave anterior, chave do registro de
 * origem (cópia) e valores dos campos, cada um por nome.
 */
public class DataUnitRecord {
    private String dataUnitName;
    private Map<String, DataUnitFieldValue> id;
    private String oldId;
    private Map<String, DataUnitFieldValue> sourceId;
    private Map<String, DataUnitFieldValue> properties;

    public void setDataUnitName(String dataUnitName) {
        this.dataUnitName = dataUnitName;
    }

    public Map<String, DataUnitFieldValue> getId() {
        return id;
    }

    public void setId(Map<String, DataUnitFieldValue> id) {
        this.id = id;
    }

    public String getOldId() {
        return oldId;
    }

    public void setOldId(String oldId) {
        this.oldId = oldId;
    }

    public Map<String, DataUnitFieldValue> getSourceId() {
        return sourceId;
    }

    public Map<String, DataUnitFieldValue> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, DataUnitFieldValue> properties) {
        this.properties = properties;
    }
}
