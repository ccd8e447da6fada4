/*
 * Holds one row's values in a map keyed by field name and reads them back through typed accessors
 * that cast the stored object, so a value of another type fails with ClassCastException.
 */
package br.com.meldaria.modelcore.util;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

class RowData {
    private Map<String, Object> fields = new HashMap();

    public RowData() {
    }

    public Map<String, Object> getFields() {
        return this.fields;
    }

    public void setProperty(String fieldName, Object value) {
        this.fields.put(fieldName, value);
    }

    public String asString(String fieldName) {
        // The cast to String happens before the conversion, so a missing key passes null through
        // while a non-String value throws.
        return StringUtils.getEmptyAsNull((String)this.fields.get(fieldName));
    }

    public BigDecimal asBigDecimal(String fieldName) {
        return (BigDecimal)this.fields.get(fieldName);
    }

    public BigDecimal asBigDecimalOrZero(String fieldName) {
        return BigDecimalUtil.getValueOrZero(this.asBigDecimal(fieldName));
    }
}
