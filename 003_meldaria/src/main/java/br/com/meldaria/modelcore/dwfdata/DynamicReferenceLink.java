/*
 * Pairs a local field with a field on the target entity and a mandatory flag, all fixed at
 * construction.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.metadata.ReferenceLink;

public class DynamicReferenceLink implements ReferenceLink {
    private String localField;
    private String targetField;
    private boolean mandatory;

    public DynamicReferenceLink(String localField, String targetField, boolean mandatory) {
        this.localField = localField;
        this.targetField = targetField;
        this.mandatory = mandatory;
    }

    /**
     * Always null: links built here join through localField, never through a literal value.
     */
    public Object getLiteralLocalValue() {
        return null;
    }

    public String getLocalField() {
        return this.localField;
    }

    public String getTargetField() {
        return this.targetField;
    }

    public boolean isMandatory() {
        return this.mandatory;
    }
}
