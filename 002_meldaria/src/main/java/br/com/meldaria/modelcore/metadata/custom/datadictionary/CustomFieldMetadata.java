/*
 * Holds the definition of one custom entity field and converts it between three forms: rows of the
 * TDDCAM dictionary table, an XML field element, and a column fragment for a DDL statement.
 * buildQuery and buildPropertiesQuery create the two queries that the static build over a
 * ResultSet consumes; that build calls load for each field row, and load runs the shared
 * properties query once per field to fill options and properties. build(Element) and buildElement
 * are the XML read/write pair. Neither query gets NOMETAB bound here, so callers bind it on both
 * before running them.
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
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class CustomFieldMetadata {

	private String fieldName;
	private String description;
	private String expression;
	private String dataType;
	private String presentationType;
	/**
	 * When true, only fieldName is filled by build, load and buildElement, and every other
	 * attribute keeps its default; load sets it when the ADICIONAL column is anything other than
	 * 'S'.
	 */
	private boolean systemField;
	private boolean calculated;
	private boolean allowSearch;
	private boolean allowDefault;
	private boolean visibleOnSearch;
	private boolean allowNull;
	/**
	 * Not touched by build, load or buildElement; only the accessors set or read it.
	 */
	private BigDecimal ordem;
	/**
	 * May be null; getSQLCommand then uses 10, and buildElement omits the size attribute.
	 */
	private BigDecimal size;
	/**
	 * Key in options of the entry last flagged as default; addOption never clears it.
	 */
	private String defaultOption;
	/**
	 * Null until the first addOption; LinkedHashMap keeps options in the order the XML or the
	 * ORDEM-sorted query supplied them.
	 */
	private Map<String, String> options;
	/**
	 * Null until the first non-empty property; HashMap, so buildElement writes properties in no
	 * fixed order.
	 */
	private Map<String, String> properties;

	public static NativeSql buildQuery(JdbcWrapper jdbc) throws Exception {
		// Passes false, so the query returns every field of the table, not only the ADICIONAL =
		// 'S' ones.
		return buildQuery(jdbc, false);
	}

	public static NativeSql buildQuery(JdbcWrapper jdbc, boolean ehNativo) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT ");
		query.appendSql("     * ");
		query.appendSql(" FROM ");
		query.appendSql("	  TDDCAM CAM ");
		query.appendSql(" WHERE ");
		query.appendSql("     CAM.NOMETAB = :NOMETAB ");
		// With ehNativo the query keeps only rows that load treats as non-system fields.
		if (ehNativo) {
			query.appendSql(" AND CAM.ADICIONAL = 'S' ");
		}
		query.appendSql(" ORDER BY ORDEM ");
		return query;
	}

	/**
	 * Produces the text " NAME TYPE  NOT NULL " (or without NOT NULL when allowNull is true), with
	 * the column type chosen by DataDictionaryUtils from dataType, presentationType and the
	 * numeric size.
	 */
	public String getSQLCommand() throws Exception {
		StringBuffer xtraScript = new StringBuffer();
		if (!this.allowNull) {
			xtraScript.append(" NOT NULL ");
		}
		// intValue drops any fraction, so a size of 12.7 becomes 12; a null size becomes 10.
		int numericSize = this.size == null ? 10 : this.size.intValue();
		return String.format(" %s %s %s ", new Object[] { this.fieldName,
				DataDictionaryUtils.getSGDBColulmnType(this.dataType, this.presentationType, numericSize),
				xtraScript.toString() });
	}

	/**
	 * Unions the field's options (TYPE 'O', from TDDOPC) with its properties (TYPE 'P', from
	 * TDDPCO); load tells the two apart only by TYPE. Both branches locate the field through
	 * NOMETAB and NOMECAMPO, so each execution needs both bound.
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
		query.appendSql(
				" 	    NUCAMPO = (SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = :NOMETAB AND NOMECAMPO = :NOMECAMPO) ");
		query.appendSql(" 	UNION ALL ");
		query.appendSql(" 	SELECT ");
		query.appendSql(" 	    RTRIM(NOME) AS CHAVE, ");
		// The cast gives this branch a character TEXT column to line up with the options branch in
		// the UNION ALL.
		query.appendSql(" 	    RTRIM(CAST(VALOR AS VARCHAR(4000))) AS TEXT, ");
		query.appendSql(" 	    NULL AS PADRAO, ");
		query.appendSql(" 	    'P' AS TYPE, ");
		// Sorting by this constant puts properties after options whose ORDEM is below 99999999.
		query.appendSql(" 	    99999999 AS ORDEM ");
		query.appendSql(" 	FROM ");
		query.appendSql(" 	    TDDPCO ");
		query.appendSql(" 	WHERE ");
		query.appendSql(
				" 	    NUCAMPO = (SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = :NOMETAB AND NOMECAMPO = :NOMECAMPO) ");
		query.appendSql(" 	ORDER BY ORDEM ");
		return query;
	}

	/**
	 * Flags become true only when the attribute is exactly "S", so a missing attribute means
	 * false. A system field reads only name and systemField.
	 */
	public static CustomFieldMetadata build(Element source) throws Exception {
		CustomFieldMetadata field = new CustomFieldMetadata();
		field.fieldName = XMLUtils.getRequiredAttributeAsString(source, "name");
		field.systemField = "S".equals(XMLUtils.getAttributeAsString(source, "systemField"));

		if (!field.systemField) {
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
			Element optionsElem = source.getChild("options");
			if (optionsElem != null) {
				for (Element optionSource : (List<Element>) optionsElem.getChildren("option")) {
					// An option flagged default replaces any earlier default, so the last flagged
					// option wins.
					field.addOption(XMLUtils.getRequiredAttributeAsString(optionSource, "value", true),
							optionSource.getText(), "S".equals(XMLUtils.getAttributeAsString(optionSource, "default")));
				}
			}
			Element propertiesElem = source.getChild("properties");
			if (propertiesElem != null) {
				for (Element propertySource : (List<Element>) propertiesElem.getChildren("prop"))
					field.addProperty(XMLUtils.getRequiredAttributeAsString(propertySource, "name"),
							propertySource.getText());
			}
		}
		return field;
	}

	/**
	 * Reads the row the cursor already points at, so the caller positions fieldResultSet.
	 * allowNull comes from the column metadata in fieldsByName rather than from the row, so every
	 * non-system field name must be a key there, or epd is null and getColumnMetadata throws
	 * NullPointerException.
	 */
	public void load(ResultSet fieldResultSet, NativeSql propertiesQuery,
			Map<String, EntityPropertyDescriptor> fieldsByName) throws Exception {
		this.fieldName = fieldResultSet.getString("NOMECAMPO");
		this.systemField = !"S".equals(fieldResultSet.getString("ADICIONAL"));

		if (!this.systemField) {
			this.description = fieldResultSet.getString("DESCRCAMPO");
			this.expression = fieldResultSet.getString("EXPRESSAO");
			this.dataType = fieldResultSet.getString("TIPCAMPO");
			this.presentationType = fieldResultSet.getString("TIPOAPRESENTACAO");
			this.calculated = "S".equals(fieldResultSet.getString("CALCULADO"));
			this.allowSearch = "S".equals(fieldResultSet.getString("PERMITEPESQUISA"));
			this.allowDefault = "S".equals(fieldResultSet.getString("PERMITEPADRAO"));
			this.visibleOnSearch = "S".equals(fieldResultSet.getString("VISIVELGRIDPESQUISA"));
			this.size = fieldResultSet.getBigDecimal("TAMANHO");

			EntityPropertyDescriptor epd = fieldsByName.get(this.fieldName);
			DBColumnMetadata columnMetadata = epd.getColumnMetadata();

			this.allowNull = columnMetadata.isNullable();

			// The same NativeSql is rebound and executed again for each field; NOMETAB stays as
			// the caller set it.
			propertiesQuery.setNamedParameter("NOMECAMPO", this.fieldName);
			ResultSet propertiesResultSet = propertiesQuery.executeQuery();
			while (propertiesResultSet.next()) {
				if ("O".equals(propertiesResultSet.getString("TYPE"))) {
					addOption(propertiesResultSet.getString("CHAVE"), propertiesResultSet.getString("TEXT"),
							"S".equals(propertiesResultSet.getString("PADRAO")));
				} else {
					String propertyKey = propertiesResultSet.getString("CHAVE");
					String propertyValue = propertiesResultSet.getString("TEXT");

					// The hierarchy mask property names a parameter; its current value is appended
					if ("mascaraHierarquia".equals(propertyKey)) {
						// The mask lookup uses its own JdbcWrapper from the facade and closes it
						// in finally, independent of the connection behind propertiesQuery.
						JdbcWrapper jdbc = null;
						try {
							jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
							NativeSql maskQuery = new NativeSql(jdbc);
							maskQuery.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = :CHAVE");
							maskQuery.setNamedParameter("CHAVE", propertyValue);
							ResultSet rs = maskQuery.executeQuery();
							// Example: a value PAR1 whose TSIPAR row has TEXTO 9.99 becomes
							// "PAR1_PARAMVALUE=9.99"; when no row matches, the value is stored
							// unchanged.
							if (rs.next()) {
								propertyValue = String.format("%s_PARAMVALUE=%s",
										new Object[] { propertyValue, rs.getString(1) });
							}
						} finally {
							JdbcWrapper.closeSession(jdbc);
						}
					}

					// addProperty drops empty values, so a mask property with blank text is not
					// stored.
					addProperty(propertyKey, propertyValue);
				}
			}
		}
	}

	public static void build(CustomInstanceMetadata instance, ResultSet fieldResultSet, NativeSql propertiesQuery,
			Map<String, EntityPropertyDescriptor> fieldsByName) throws Exception {
		// A null list disables collection of non-nullable field names.
		build(instance, fieldResultSet, propertiesQuery, fieldsByName, null);
	}

	/**
	 * Consumes fieldResultSet to its end, and each row becomes one field added to instance. System
	 * fields never set allowNull, so it stays false and their names also land in
	 * notNullableFields. When several rows have APRESENTACAO 'S', the last one becomes the
	 * presentation field.
	 */
	public static void build(CustomInstanceMetadata instance, ResultSet fieldResultSet, NativeSql propertiesQuery,
			Map<String, EntityPropertyDescriptor> fieldsByName, List<String> notNullableFields) throws Exception {
		while (fieldResultSet.next()) {
			CustomFieldMetadata field = new CustomFieldMetadata();
			field.load(fieldResultSet, propertiesQuery, fieldsByName);
			if (notNullableFields != null && !field.isAllowNull())
				notNullableFields.add(field.getFieldName());
			if ("S".equals(fieldResultSet.getString("APRESENTACAO")))
				instance.setPresentationField(field.fieldName);
			instance.addField(field);
		}
	}

	/**
	 * A repeated value replaces the option text but keeps the key's first insertion position,
	 * because LinkedHashMap does so on re-put.
	 */
	private void addOption(String value, String name, boolean isDefault) {
		if (this.options == null)
			this.options = new LinkedHashMap<String, String>();
		this.options.put(value, name);
		if (isDefault)
			this.defaultOption = value;
	}

	private void addProperty(String key, String value) {
		// Skips values for which getEmptyAsNull returns null, so the properties map can stay null
		// when no value is stored; a repeated key overwrites the earlier value.
		if (StringUtils.getEmptyAsNull(value) == null)
			return;
		if (this.properties == null)
			this.properties = new HashMap<String, String>();
		this.properties.put(key, value);
	}

	/**
	 * Writes the attributes and children that build(Element) reads, with booleans as "S"/"N", so a
	 * non-system field written here can be read back.
	 */
	public Element buildElement() throws Exception {
		Element result = new Element("field");
		XMLUtils.setAttibuteIfNotEmpty(result, "name", this.fieldName);
		XMLUtils.setAttibuteValue(result, "systemField", this.systemField ? "S" : "N");
		if (!this.systemField) {
			XMLUtils.setAttibuteIfNotEmpty(result, "dataType", this.dataType);
			XMLUtils.setAttibuteIfNotEmpty(result, "presentationType", this.presentationType);
			XMLUtils.setAttibuteValue(result, "calculated", this.calculated ? "S" : "N");
			XMLUtils.setAttibuteValue(result, "allowSearch", this.allowSearch ? "S" : "N");
			XMLUtils.setAttibuteValue(result, "allowDefault", this.allowDefault ? "S" : "N");
			XMLUtils.setAttibuteValue(result, "visibleOnSearch", this.visibleOnSearch ? "S" : "N");
			XMLUtils.setAttibuteValue(result, "allowNull", this.allowNull ? "S" : "N");
			// Without size in the XML, build(Element) reads size back as null.
			if (this.size != null)
				XMLUtils.setAttibuteValue(result, "size", this.size);
			// Description and expression are left out when empty.
			if (StringUtils.getEmptyAsNull(this.description) != null)
				XMLUtils.addCDATAContentElement(result, "description", this.description);
			if (StringUtils.getEmptyAsNull(this.expression) != null)
				XMLUtils.addCDATAContentElement(result, "expression", this.expression);
			if (this.options != null) {
				Element optionsElem = new Element("options");
				// Options come out in insertion order, and only the entry whose value equals
				// defaultOption gets default="S".
				for (String value : this.options.keySet()) {
					Element option = XMLUtils.buildCDATAElement("option", this.options.get(value));
					option.setAttribute("value", value);
					if (value.equals(this.defaultOption))
						option.setAttribute("default", "S");
					optionsElem.addContent(option);
				}
				result.addContent(optionsElem);
			}
			if (this.properties != null) {
				Element propertiesElem = new Element("properties");
				// Each property becomes a prop element with its key in the name attribute, the
				// form build(Element) expects.
				for (String key : this.properties.keySet()) {
					Element prop = XMLUtils.buildCDATAElement("prop", this.properties.get(key));
					prop.setAttribute("name", key);
					propertiesElem.addContent(prop);
				}
				result.addContent(propertiesElem);
			}
		}
		return result;
	}

	public String getFieldName() {
		return this.fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getExpression() {
		return this.expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getDataType() {
		return this.dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getPresentationType() {
		return this.presentationType;
	}

	public void setPresentationType(String presentationType) {
		this.presentationType = presentationType;
	}

	public boolean isSystemField() {
		return this.systemField;
	}

	public void setSystemField(boolean systemField) {
		this.systemField = systemField;
	}

	public boolean isCalculated() {
		return this.calculated;
	}

	public void setCalculated(boolean calculated) {
		this.calculated = calculated;
	}

	public boolean isAllowSearch() {
		return this.allowSearch;
	}

	public void setAllowSearch(boolean allowSearch) {
		this.allowSearch = allowSearch;
	}

	public boolean isAllowDefault() {
		return this.allowDefault;
	}

	public void setAllowDefault(boolean allowDefault) {
		this.allowDefault = allowDefault;
	}

	public boolean isVisibleOnSearch() {
		return this.visibleOnSearch;
	}

	public void setVisibleOnSearch(boolean visibleOnSearch) {
		this.visibleOnSearch = visibleOnSearch;
	}

	public BigDecimal getSize() {
		return this.size;
	}

	public void setSize(BigDecimal size) {
		this.size = size;
	}

	public String getDefaultOption() {
		return this.defaultOption;
	}

	public void setDefaultOption(String defaultOption) {
		this.defaultOption = defaultOption;
	}

	public Map<String, String> getOptions() {
		return this.options;
	}

	public void setOptions(Map<String, String> options) {
		this.options = options;
	}

	public Map<String, String> getProperties() {
		return this.properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}

	public boolean isAllowNull() {
		return this.allowNull;
	}

	public void setAllowNull(boolean allowNull) {
		this.allowNull = allowNull;
	}

	/**
	 * ordem is never filled from the database or XML, so it is null unless setOrdem was called.
	 */
	public BigDecimal getOrdem() {
		return this.ordem;
	}

	public void setOrdem(BigDecimal ordem) {
		this.ordem = ordem;
	}
}
