package br.com.meldaria.modelcore.dataunit;

import java.util.List;

/**
 * Unidade de dados filha (detalhe) e as ligações de campos com a unidade mestre.
 */
public class DataUnitChild {
    private String name;
    private List<DataUnitChildLink> links;

    public void setName(String name) {
        this.name = name;
    }

    public void setLinks(List<DataUnitChildLink> links) {
        this.links = links;
    }
}
