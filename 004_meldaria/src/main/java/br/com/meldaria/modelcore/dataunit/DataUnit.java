package br.com.meldaria.modelcore.dataunit;

import java.util.ArrayList;
import java.util.List;

/**
 * Descrição de uma unidade de dados (DataUnit): nome, rótulo, campos e unidades filhas,
 * montada a partir do dicionário de dados.
 */
public class DataUnit {
    private String name;
    private String label;
    private List<DataUnitField> fields = new ArrayList<DataUnitField>();
    private List<DataUnitChild> children = new ArrayList<DataUnitChild>();

    public void setName(String name) {
        this.name = name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<DataUnitField> getFields() {
        return fields;
    }

    public void addField(DataUnitField field) {
        this.fields.add(field);
    }

    public void addFields(List<DataUnitField> fields) {
        this.fields.addAll(fields);
    }

    public void addChild(DataUnitChild child) {
        this.children.add(child);
    }
}
