package br.com.meldaria.modelcore.bia.v3.model.gadget;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter of a gadget: id, description, type, metadata (the screen metadata it comes from),
 * whether it is required, whether the last value used is kept, the value, the options of a list
 * parameter and the expression that fills them. Parameters with the same id are the same
 * parameter, even when they come from different gadgets.
 */
public class BiaParameter {
    private final String id;
    private final String description;
    private final BiaParameterType type;
    private final String metadata;
    private final Boolean required;
    private final Boolean keepLast;
    private String value;
    private final List<BiaParameterItem> items = new ArrayList<BiaParameterItem>();
    private BiaExpression expression;

    public BiaParameter(String id, String description, BiaParameterType type, String metadata, Boolean required, Boolean keepLast, String value) {
        this.id = id;
        this.description = description;
        this.type = type;
        this.metadata = metadata;
        this.required = required;
        this.keepLast = keepLast;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public BiaParameterType getType() {
        return type;
    }

    public String getMetadata() {
        return metadata;
    }

    public boolean isKeepLast() {
        return keepLast != null && keepLast.booleanValue();
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * True when a value other than the empty text is set.
     */
    public boolean hasValue() {
        return value != null && !value.isEmpty();
    }

    public List<BiaParameterItem> getItems() {
        return items;
    }

    public void addItem(BiaParameterItem item) {
        items.add(item);
    }

    public void addItems(List<BiaParameterItem> items) {
        this.items.addAll(items);
    }

    public void setExpression(BiaExpression expression) {
        this.expression = expression;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BiaParameter)) {
            return false;
        }
        String otherId = ((BiaParameter) obj).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
