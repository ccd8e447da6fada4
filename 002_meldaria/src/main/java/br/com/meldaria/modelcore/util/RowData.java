/*
 * Holds one row as a HashMap from field name to value, filled through setProperty and read back
 * with typed getters that only cast the stored object before handing it to StringUtils or
 * BigDecimalUtil.
 */
package br.com.meldaria.modelcore.util;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

class RowData {
    private Map<String, Object> fields;
    public String recDesp;

    public RowData() {
        this.fields = new HashMap<>();
    }

    public Map<String, Object> getFields() {
        return fields;
    }

    public void setProperty(String field, Object value) {
        fields.put(field, value);
    }

    public String asString(String field) {
        String value = (String) fields.get(field);
        return StringUtils.getEmptyAsNull(value);
    }

    public BigDecimal asBigDecimal(String field) {
        // Cast only, no conversion: a value of another type throws ClassCastException, and an
        // absent field returns null.
        return (BigDecimal) fields.get(field);
    }

    public BigDecimal asBigDecimalOrZero(String field) {
        return BigDecimalUtil.getValueOrZero(asBigDecimal(field));
    }
}
