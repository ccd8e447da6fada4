package br.com.meldaria.modelcore.bia.v3.model.gadget;

/**
 * Uma opção de um parâmetro de lista de um gadget: valor e rótulo.
 */
public class BiaParameterItem {
    private String value;
    private String label;

    public BiaParameterItem(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }
}
