/*
 * Names one field that belongs to an entity key; the field name is set once in the constructor.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.metadata.EntityKeyMember;

public class DynamicKeyMember implements EntityKeyMember {
    private String fieldName;

    public DynamicKeyMember(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return this.fieldName;
    }
}
