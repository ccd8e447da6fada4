/*
 * Holds the metadata of one custom field of a data-dictionary table and converts it between
 * database rows, an XML "field" element and a column clause for table DDL. When reading from the
 * database, the caller binds :NOMETAB on both queries built here, and the static build walks the
 * field rows. For each row it calls load, which binds :NOMECAMPO on the shared properties query
 * and splits its rows into options ('O') and properties ('P'). build(Element) and buildElement
 * read and write the same XML attribute and child names. A system field keeps only its name and
 * flag; every reader and writer here returns before touching the rest.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

public class CustomFieldMetadata {
	
	
	private String fieldName;
	private String description;
	private String expression;
	private String dataType;
	private String presentationType;
	/**
	 * When true, only fieldName is meaningful, since build, load and buildElement all return early
	 * for system fields.
	 */
	private boolean systemField;
	private boolean calculated;
	private boolean allowSearch;
	private boolean allowDefault;
	private boolean visibleOnSearch;
	/**
	 * Comes from the XML "allowNull" attribute, or in load from the mapped column's nullability
	 * rather than from a TDDCAM column.
	 */
	private boolean allowNull;
	/**
	 * May be null; getSQLCommand then uses 10 and buildElement omits the attribute.
	 */
	private BigDecimal size;
	/**
	 * Holds the value of the last option flagged as default; an earlier default is overwritten.
	 */
	private String defaultOption;
	/**
	 * Keyed by option value and kept in insertion order. It stays null until the first option is
	 * added. A repeated value replaces the label but keeps its first position.
	 */
	private Map<String,String> options;
	/**
	 * Keyed by property name in a HashMap, so export order is not the load order. It stays null
	 * until a non-empty value is added.
	 */
	private Map<String,String> properties;
	
	/**
	 * Selects every field row of one table in ORDEM order; :NOMETAB is left for the caller to
	 * bind.
	 */
	public static NativeSql buildQuery(JdbcWrapper jdbc) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT ");
		query.appendSql("     * ");
		query.appendSql(" FROM ");
		query.appendSql("	  TDDCAM CAM ");
		query.appendSql(" WHERE ");
		query.appendSql("     CAM.NOMETAB = :NOMETAB ");
		query.appendSql(" ORDER BY ORDEM ");
		return query;
	}
	
	/**
	 * Builds " name type " plus " NOT NULL " when nulls are not allowed. For example, fieldName
	 * "AD_X" with allowNull false gives " AD_X <type>  NOT NULL  ".
	 */
	public String getSQLCommand() throws Exception {
		StringBuffer xtraScript = new StringBuffer();
		if (!allowNull) {
			xtraScript.append(" NOT NULL ");
		}
		// intValue drops any fraction, so a size of 12.7 is passed as 12.
		int numericSize = (size == null) ? 10 : size.intValue();
		return String.format(" %s %s %s ", fieldName, DataDictionaryUtils.getSGDBColulmnType(dataType, presentationType, numericSize), xtraScript.toString());
	}
	
	/**
	 * Unions the field's options (TDDOPC, tagged 'O', with their own ORDEM) with its properties
	 * (TDDPCO, tagged 'P'). Properties get ORDEM 99999999, so they sort after all options. Both
	 * halves locate NUCAMPO by table and field name. :NOMECAMPO is rebound per field by load,
	 * while :NOMETAB must already be set.
	 */
	public static NativeSql buildPropertiesQuery(JdbcWrapper jdbc) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT ");
		query.appendSql(" 	    VALOR AS CHAVE, ");
		query.appendSql(" 	    RTRIM(OPCAO) AS TEXT, ");
		query.appendSql(" 	    RTRIM(PADRAO) AS PADRAO, ");
		query.appendSql(" 	    'O' AS TYPE, ");
		query.appendSql(" 	    ORDEM ");
		query.appendSql(" 	FROM ");
		query.appendSql(" 	    TDDOPC ");
		query.appendSql(" 	WHERE ");
		query.appendSql(" 	    NUCAMPO = (SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = :NOMETAB AND NOMECAMPO = :NOMECAMPO) ");
		query.appendSql(" 	UNION ALL ");
		query.appendSql(" 	SELECT ");
		query.appendSql(" 	    RTRIM(NOME) AS CHAVE, ");
		// The property value is read as text of at most 4000 characters and right-trimmed.
		query.appendSql(" 	    RTRIM(CAST(VALOR AS VARCHAR(4000))) AS TEXT, ");
		query.appendSql(" 	    NULL AS PADRAO, ");
		query.appendSql(" 	    'P' AS TYPE, ");
		query.appendSql(" 	    99999999 AS ORDEM ");
		query.appendSql(" 	FROM ");
		query.appendSql(" 	    TDDPCO ");
		query.appendSql(" 	WHERE ");
		query.appendSql(" 	    NUCAMPO = (SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = :NOMETAB AND NOMECAMPO = :NOMECAMPO) ");
		query.appendSql(" 	ORDER BY ORDEM ");
		return query;
	}
	
	/**
	 * Flag attributes are true only for the exact value "S"; an absent or other value gives false.
	 * An element without allowNull="S" therefore yields NOT NULL in getSQLCommand.
	 */
	public static CustomFieldMetadata build(Element source) throws Exception {
		CustomFieldMetadata field = new CustomFieldMetadata();
		field.fieldName = XMLUtils.getRequiredAttributeAsString(source, "name");
		field.systemField = "S".equals(XMLUtils.getAttributeAsString(source, "systemField"));
		if (field.systemField) {
			return field;
		}
		
		field.dataType = XMLUtils.getRequiredAttributeAsString(source, "dataType");
		field.presentationType = XMLUtils.getRequiredAttributeAsString(source, "presentationType");
		field.calculated = "S".equals(XMLUtils.getAttributeAsString(source, "calculated"));
		field.allowSearch = "S".equals(XMLUtils.getAttributeAsString(source, "allowSearch"));
		field.allowDefault = "S".equals(XMLUtils.getAttributeAsString(source, "allowDefault"));
		field.visibleOnSearch = "S".equals(XMLUtils.getAttributeAsString(source, "visibleOnSearch"));
		field.allowNull = "S".equals(XMLUtils.getAttributeAsString(source, "allowNull"));
		field.size = XMLUtils.getAttributeAsBigDecimal(source, "size");
		field.description = XMLUtils.getRequiredContentChildAsString(source, "description");
		field.expression = XMLUtils.getRequiredContentChildAsString(source, "expression");
		// The options and properties children are optional. Each option's text becomes its label,
		// keyed by its value attribute.
		Element optionsElem = source.getChild("options");
		if (optionsElem != null) {
			for (Element optionSource : optionsElem.getChildren("option")) {
				field.addOption(XMLUtils.getRequiredAttributeAsString(optionSource, "value"), optionSource.getText(), "S".equals(XMLUtils.getAttributeAsString(optionSource, "default")));
			}
		}
		Element propertiesElem = source.getChild("properties");
		if (propertiesElem != null) {
			for (Element propertySource : propertiesElem.getChildren("prop")) {
				field.addProperty(XMLUtils.getRequiredAttributeAsString(propertySource, "name"), propertySource.getText());
			}
		}
		return field;
	}
	
	
	/**
	 * Reads the row the cursor is already on and does not advance it. ADICIONAL must be "S" for a
	 * non-system field, the inverse of the XML flag's meaning. fieldsByName must hold an entry for
	 * every non-system field name, since its column metadata is dereferenced directly.
	 */
	public void load(ResultSet fieldResultSet, NativeSql propertiesQuery, Map<String, EntityPropertyDescriptor> fieldsByName) throws Exception {
		fieldName = fieldResultSet.getString("NOMECAMPO");
		systemField = !"S".equals(fieldResultSet.getString("ADICIONAL"));
		if (systemField) {
			return;
		}
		description = fieldResultSet.getString("DESCRCAMPO");
		expression = fieldResultSet.getString("EXPRESSAO");
		dataType = fieldResultSet.getString("TIPCAMPO");
		presentationType = fieldResultSet.getString("TIPOAPRESENTACAO");
		calculated = "S".equals(fieldResultSet.getString("CALCULADO"));
		allowSearch = "S".equals(fieldResultSet.getString("PERMITEPESQUISA"));
		allowDefault = "S".equals(fieldResultSet.getString("PERMITEPADRAO"));
		visibleOnSearch = "S".equals(fieldResultSet.getString("VISIVELGRIDPESQUISA"));
		size = fieldResultSet.getBigDecimal("TAMANHO");
		EntityPropertyDescriptor epd = fieldsByName.get(fieldName);
		DBColumnMetadata columnMetadata = epd.getColumnMetadata();
		allowNull = columnMetadata.isNullable();
		
		// The same query object is reused for each field, so only NOMECAMPO changes between
		// executions.
		propertiesQuery.setNamedParameter("NOMECAMPO", fieldName);
		ResultSet propertiesResultSet = propertiesQuery.executeQuery();
		while (propertiesResultSet.next()) {
			// Option rows set the default when PADRAO is "S"; every other row is treated as a
			// property.
			if ("O".equals(propertiesResultSet.getString("TYPE"))) {
				addOption(propertiesResultSet.getString("CHAVE"), propertiesResultSet.getString("TEXT"), "S".equals(propertiesResultSet.getString("PADRAO")));
			} else {
				String propertyKey = propertiesResultSet.getString("CHAVE");
				String propertyValue = propertiesResultSet.getString("TEXT");
				// This property's value is a key into TSIPAR. If a row exists, the value becomes
				// "<key>_PARAMVALUE=<TEXTO>", so key "K" with TEXTO "9.9" gives
				// "K_PARAMVALUE=9.9". If no row exists, the key is stored unchanged.
				if ("mascaraHierarquia".equals(propertyKey)) {
					JdbcWrapper jdbc = null;
					try {
						// The lookup uses its own JdbcWrapper, which the finally block closes even
						// when the query fails.
						jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
						NativeSql maskQuery = new NativeSql(jdbc);
						maskQuery.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = :CHAVE");
						maskQuery.setNamedParameter("CHAVE", propertyValue);
						ResultSet rs = maskQuery.executeQuery();
						if (rs.next()) {
							propertyValue = String.format("%s_PARAMVALUE=%s", propertyValue, rs.getString(1));
						}
					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
					
				}
				addProperty(propertyKey, propertyValue);
			}
		}
	}
	
	/**
	 * Advances the cursor itself and builds one field per row, system fields included. A row with
	 * APRESENTACAO "S" names that field as the instance's presentation field.
	 */
	public static void build(CustomInstanceMetadata instance, ResultSet fieldResultSet, NativeSql propertiesQuery, Map<String, EntityPropertyDescriptor> fieldsByName) throws Exception {
		while (fieldResultSet.next()) {
			CustomFieldMetadata field = new CustomFieldMetadata();
			field.load(fieldResultSet, propertiesQuery, fieldsByName);
			if ("S".equals(fieldResultSet.getString("APRESENTACAO"))) {
				instance.setPresentationField(field.fieldName);
			}
			instance.addField(field);
		}
	}
	
	private void addOption(String value, String name, boolean isDefault) {
		if (options == null) {
			options = new LinkedHashMap<String,String>();
		}
		options.put(value, name);
		if (isDefault) {
			defaultOption = value;
		}
	}
	
	/**
	 * A value that getEmptyAsNull turns into null is skipped, so a property with empty text is
	 * never stored or exported.
	 */
	private void addProperty(String key, String value) {
		if (StringUtils.getEmptyAsNull(value) == null) {
			return;
		}
		if (properties == null) {
			properties = new HashMap<String,String>();
		}
		properties.put(key, value);
	}
	
	/**
	 * Flags are always written as "S" or "N". For a system field, only name and systemField are
	 * written. Description and expression become CDATA children only when non-empty.
	 */
	public Element buildElement() throws Exception {
		Element result = new Element("field");
		XMLUtils.setAttibuteIfNotEmpty(result, "name", fieldName);
		XMLUtils.setAttibuteValue(result, "systemField", (systemField) ? "S" : "N");
		if (systemField) {
			return result;
		}
		XMLUtils.setAttibuteIfNotEmpty(result, "dataType", dataType);
		XMLUtils.setAttibuteIfNotEmpty(result, "presentationType", presentationType);
		XMLUtils.setAttibuteValue(result, "calculated", (calculated) ? "S" : "N");
		XMLUtils.setAttibuteValue(result, "allowSearch", (allowSearch) ? "S" : "N");
		XMLUtils.setAttibuteValue(result, "allowDefault", (allowDefault) ? "S" : "N");
		XMLUtils.setAttibuteValue(result, "visibleOnSearch", (visibleOnSearch) ? "S" : "N");
		XMLUtils.setAttibuteValue(result, "allowNull", (allowNull) ? "S" : "N");
		if (size != null) {
			XMLUtils.setAttibuteValue(result, "size", size);
		}
		if (StringUtils.getEmptyAsNull(description) != null) {
			XMLUtils.addCDATAContentElement(result, "description", description);
		}
		if (StringUtils.getEmptyAsNull(expression) != null) {
			XMLUtils.addCDATAContentElement(result, "expression", expression);
		}
		if (options != null) {
			Element optionsElem = new Element("options");
			// Options are written in the map's insertion order. Only the option whose value equals
			// defaultOption gets default="S".
			for (String value : options.keySet()) {
				Element option = XMLUtils.buildCDATAElement("option", options.get(value));
				option.setAttribute("value", value);
				if (value.equals(defaultOption)) {
					option.setAttribute("default", "S");
				}
				optionsElem.addContent(option);
			}
			result.addContent(optionsElem);
		}
		if (properties != null) {
			Element propertiesElem = new Element("properties");
			// Properties come out in HashMap iteration order, one CDATA "prop" element per key.
			for (String key : properties.keySet()) {
				Element prop = XMLUtils.buildCDATAElement("prop", properties.get(key));
				prop.setAttribute("name", key);
				propertiesElem.addContent(prop);
			}
			result.addContent(propertiesElem);
		}
		return result;
	}
	
	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getPresentationType() {
		return presentationType;
	}

	public void setPresentationType(String presentationType) {
		this.presentationType = presentationType;
	}

	public boolean isSystemField() {
		return systemField;
	}

	public void setSystemField(boolean systemField) {
		this.systemField = systemField;
	}

	public boolean isCalculated() {
		return calculated;
	}

	public void setCalculated(boolean calculated) {
		this.calculated = calculated;
	}

	public boolean isAllowSearch() {
		return allowSearch;
	}

	public void setAllowSearch(boolean allowSearch) {
		this.allowSearch = allowSearch;
	}

	public boolean isAllowDefault() {
		return allowDefault;
	}

	public void setAllowDefault(boolean allowDefault) {
		this.allowDefault = allowDefault;
	}

	public boolean isVisibleOnSearch() {
		return visibleOnSearch;
	}

	public void setVisibleOnSearch(boolean visibleOnSearch) {
		this.visibleOnSearch = visibleOnSearch;
	}

	public BigDecimal getSize() {
		return size;
	}

	public void setSize(BigDecimal size) {
		this.size = size;
	}

	public String getDefaultOption() {
		return defaultOption;
	}

	/**
	 * The value is not checked against options. buildElement marks a default only when some option
	 * key equals it.
	 */
	public void setDefaultOption(String defaultOption) {
		this.defaultOption = defaultOption;
	}

	public Map<String, String> getOptions() {
		return options;
	}

	/**
	 * The given map is stored as is, so later addOption calls put entries into that same map.
	 */
	public void setOptions(Map<String, String> options) {
		this.options = options;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public boolean isAllowNull() {
		return allowNull;
	}

	/**
	 * Controls the NOT NULL suffix in getSQLCommand and the allowNull attribute written by
	 * buildElement.
	 */
	public void setAllowNull(boolean allowNull) {
		this.allowNull = allowNull;
	}
	
	
	

}
