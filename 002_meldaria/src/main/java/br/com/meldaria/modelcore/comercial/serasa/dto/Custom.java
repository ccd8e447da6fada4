/*
 * Layout of type CUSTOM that pairs field labels with formatted values, both keyed by field name,
 * plus a template name. The longer constructor looks up data-dictionary metadata for each
 * requested field of an entity and reads its value from the current ResultSet row. It keeps only
 * fields whose text is non-empty. addCustomField adds more entries, given either directly or read
 * from the row with optional decimal precision. Only the longer constructor creates the two maps,
 * so the short one needs setFields and setValues before anything is added.
 */
package br.com.meldaria.modelcore.comercial.serasa.dto;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.modelcore.comercial.serasa.util.SerasaUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class Custom extends Layout {
	private Map<String, FieldCustom> fields;
	private Map<String, String> values;
	private String tpl;

	private String entityName;

	public Custom(String title, String tpl) throws Exception {
		super();
		this.type = "CUSTOM";
		this.tpl = tpl;
		this.title = title;
	}

    public Custom(String title, String tpl, String[] arrFields, String entityName, ResultSet rs) throws Exception {
        this(title, tpl);
        this.entityName = entityName;

        fields = new HashMap<>();
        values = new HashMap<>();

        if (arrFields != null) for (String field : arrFields) {
            final FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entityName, field);
            FieldCustom fieldCustom = new FieldCustom(fm.getDescription());
            // A field is kept only when its string value is neither null nor empty. Skipped fields
            // appear in neither map.
            if (this.asString(fm, rs) != null && !this.asString(fm, rs).isEmpty()) {
                fields.put(field, fieldCustom);
                values.put(field, this.asString(fm, rs));
            }
        }
    }

    public void addCustomField(String name, FieldCustom field, String value) throws Exception {
        fields.put(name, field);
        values.put(name, value);
    }

    /**
     * A non-null customName replaces only the map key. Metadata lookup and the column read still
     * use the original field name.
     */
    public void addCustomField(String name, ResultSet rset, final String customName, int precisao) throws Exception {
		FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(this.entityName, name);
		if(customName != null) {
			name = customName;
		}
		fields.put(name, new FieldCustom(fm.getDescription()));
		this.values.put(name, this.asStringCustom(fm, rset, precisao));
	}
	
	private String asString(FieldMetadata fm, ResultSet rs) throws Exception{
		return EntityDAO.getFieldAsString(rs.getObject(fm.getName()), fm.getEntityType(), fm.getUserType());
	}



	/**
	 * There are three cases. A null column whose entity type is 2 yields zero formatted as
	 * currency with precisao decimals. A precision above 0 formats the BigDecimal through
	 * SerasaUtils, with number formatting turned off for names in its exclusion list. Otherwise
	 * the generic entity formatting is used.
	 */
	private String asStringCustom(FieldMetadata fm, ResultSet rset, int precisao) throws Exception {
		boolean formatNumber = true;

		if(SerasaUtils.getListFieldNotFormatToNumber().contains(fm.getName())) {
			formatNumber = false;
		}

		if(rset.getObject(fm.getName()) == null && fm.getEntityType() == 2) {
			return BigDecimalUtil.formatCurrency(BigDecimal.ZERO, precisao);
		} else if(precisao > 0) {
			return SerasaUtils.formatField(rset.getBigDecimal(fm.getName()), fm.getEntityType(), fm.getUserType(), precisao, formatNumber);
		} else return EntityDAO.getFieldAsString(rset.getObject(fm.getName()), fm.getEntityType(), fm.getUserType());
	}

	public Map<String, FieldCustom> getFields() {
		return fields;
	}

	public void setFields(Map<String, FieldCustom> fields) {
		this.fields = fields;
	}

	public Map<String, String> getValues() {
		return values;
	}

	public void setValues(Map<String, String> values) {
		this.values = values;
	}

	public String getTpl() {
		return tpl;
	}

	public void setTpl(String tpl) {
		this.tpl = tpl;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	
}
