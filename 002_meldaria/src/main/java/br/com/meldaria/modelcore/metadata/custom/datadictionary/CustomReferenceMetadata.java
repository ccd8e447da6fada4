/*
 * Describes a link from another data-dictionary instance to fields of an exported entity. It is
 * read either from the dictionary link tables or from XML, and written back as a "reference"
 * element. The ResultSet builder groups consecutive query rows by origin instance into references
 * attached to the given instance, and each row adds one field keyed by its source field name. That
 * grouping relies on the query's ORDER BY.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Comment;
import org.jdom.Element;

public class CustomReferenceMetadata {
	
	private String entityName;
	
	private String tableName;
	
	private String type;

	private String condition;
	
	private String expression;
	
	private boolean insertFlag;
	
	private boolean updateFlag;
	
	private boolean removeFlag;
	
	/**
	 * Keyed by source field name, which buildElement writes as the field's localName; created on
	 * the first addField.
	 */
	private Map<String, CustomFieldMetadata> fields;

	/**
	 * Defaults to ehNativo false and no domain, which filters by destination instance.
	 */
	public static NativeSql buildQuery(JdbcWrapper jdbc) throws Exception {
		return buildQuery(jdbc, false);
	}

	public static NativeSql buildQuery(JdbcWrapper jdbc, boolean ehNativo) throws Exception {
		return buildQuery(jdbc, ehNativo, null);
	}

	/**
	 * Only ehNativo true with a null domain filters by origin field number. Any other combination
	 * filters by destination instance, with the same NUINSTANCIA parameter in both cases. For
	 * example, (true, null) gives the CAM2.NUCAMPO filter and (true, "x") the LGC.NUINSTDEST
	 * filter.
	 */
	public static NativeSql buildQuery(JdbcWrapper jdbc, boolean ehNativo, String domain) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		
		query.appendSql("  SELECT ");
		query.appendSql("      RTRIM(CAM.NOMECAMPO) AS CAMPOFONTE, ");
		
		query.appendSql("      RTRIM(INS.NOMEINSTANCIA) AS INSTANCIA, ");
		query.appendSql("      RTRIM(INS.NOMETAB) AS TABELA, ");
		query.appendSql("      RTRIM(LIG.TIPLIGACAO) AS TIPLIGACAO, ");
		query.appendSql("      RTRIM(CAST(LIG.EXPRESSAO AS VARCHAR(4000))) AS EXPRESSAO_LIG, ");
		query.appendSql("      RTRIM(CAST(LIG.CONDICAO AS VARCHAR(4000))) AS CONDICAO, ");
		query.appendSql("      RTRIM(LIG.INSERIR) AS INSERIR, ");
		query.appendSql("      RTRIM(LIG.ALTERAR) AS ALTERAR, ");
		query.appendSql("      RTRIM(LIG.EXCLUIR) AS EXCLUIR, ");
		query.appendSql("      RTRIM(LIG.NOMELIGACAO) AS NOMELIGACAO, ");

		// The origin field's own columns, read from this same row by CustomFieldMetadata.load.
		query.appendSql("      CAM2.* ");
		query.appendSql("  FROM ");
		query.appendSql("      TDDLGC LGC ");
		query.appendSql("      INNER JOIN TDDLIG LIG ON(LIG.NUINSTORIG  = LGC.NUINSTORIG AND LIG.NUINSTDEST  = LGC.NUINSTDEST) ");
		query.appendSql("      INNER JOIN TDDINS INS ON(INS.NUINSTANCIA = LGC.NUINSTORIG) ");
		query.appendSql("      INNER JOIN TDDCAM CAM ON(CAM.NUCAMPO = LGC.NUCAMPODEST) ");
		query.appendSql("      INNER JOIN TDDCAM CAM2 ON(CAM2.NUCAMPO = LGC.NUCAMPOORIG) ");
		query.appendSql("  WHERE ");
	    if (ehNativo && domain == null) {
	    	query.appendSql(" CAM2.NUCAMPO  = :NUINSTANCIA ");
	    } else {
	    	query.appendSql(" LGC.NUINSTDEST = :NUINSTANCIA ");
	    }
		// Keeps only links flagged as additional whose origin instance is not flagged as
		// additional.
		query.appendSql("     AND ( INS.ADICIONAL IS NULL OR INS.ADICIONAL <> 'S') ");
        query.appendSql("       AND LIG.ADICIONAL = 'S' ");
		query.appendSql("  ORDER BY ");
		// Ordering by origin instance keeps each reference's rows together, which build depends
		// on.
		query.appendSql("      LIG.NUINSTORIG, CAM2.ORDEM ");
		
		return query;
		
	}

	/**
	 * Starts a new reference whenever INSTANCIA differs from the previous row's. If rows of one
	 * instance were not consecutive, a second reference for the same entity would be added to the
	 * instance.
	 */
	public static void build(CustomInstanceMetadata instance, ResultSet resultSet, NativeSql queryFieldProperties) throws Exception {
		CustomReferenceMetadata ref = null;
		while(resultSet.next()) {
			String entityName = resultSet.getString("INSTANCIA");
			
			if (ref == null || !entityName.equals(ref.entityName)) {
				ref = new CustomReferenceMetadata();
				ref.entityName = entityName;
				ref.tableName = resultSet.getString("TABELA");
				ref.type = resultSet.getString("TIPLIGACAO");
				ref.expression = resultSet.getString("EXPRESSAO_LIG");
				ref.condition = resultSet.getString("CONDICAO");
				ref.insertFlag = "S".equals(resultSet.getString("INSERIR"));
				ref.updateFlag = "S".equals(resultSet.getString("ALTERAR"));
				ref.removeFlag = "S".equals(resultSet.getString("EXCLUIR"));
				instance.addReference(ref);
			}
			
			CustomFieldMetadata field = new CustomFieldMetadata();

			// The DAO and its field map are looked up again for every row, even within one
			// reference.
			EntityDAO dao = DataDictionaryUtils.getDao(ref.entityName,EntityFacadeFactory.getDWFFacade());
			Map<String, EntityPropertyDescriptor> fieldsByName = dao.getSQLProvider().getAllFieldsByName();
			field.load(resultSet, queryFieldProperties, fieldsByName);
			// A repeated CAMPOFONTE within one reference replaces the earlier field.
			ref.addField(resultSet.getString("CAMPOFONTE"), field);
		}
	}

	private void addField(String sourceFieldName, CustomFieldMetadata field) {
		if (fields == null)
			fields = new HashMap<String, CustomFieldMetadata>();
		
		fields.put(sourceFieldName, field);
	}

	/**
	 * tableName and the three S/N flags are always written. expression and condition are added as
	 * CDATA only when non-empty. Field order follows HashMap iteration.
	 */
	public Element buildElement() throws Exception {
		Element result = new Element("reference");
		result.addContent(new Comment("Esse elemento \"reference\" diz respeito a campos da entidade exportada que são mencionados em tabelas do sistema."));  
		XMLUtils.setAttibuteIfNotEmpty(result, "entityName", entityName);
		XMLUtils.setAttibuteValue(result, "tableName", tableName);
		XMLUtils.setAttibuteIfNotEmpty(result, "type", type);
		XMLUtils.setAttibuteValue(result, "insert", insertFlag ? "S" : "N");
		XMLUtils.setAttibuteValue(result, "update", updateFlag ? "S" : "N");
		XMLUtils.setAttibuteValue(result, "remove", removeFlag ? "S" : "N");
		if (StringUtils.getEmptyAsNull(expression) != null) {
			XMLUtils.addCDATAContentElement(result, "expression", expression);
		}
		if (StringUtils.getEmptyAsNull(condition) != null) {
			XMLUtils.addCDATAContentElement(result, "condition", condition);
		}
		
		Element fieldsElem = new Element("fields");
		
		for (String key : fields.keySet()) {
			Element fieldElem = fields.get(key).buildElement();
			XMLUtils.setAttibuteValue(fieldElem, "localName", key);
			fieldsElem.addContent(fieldElem);
		}
		
		result.addContent(fieldsElem);
		return result;
	}

	/**
	 * entityName, tableName, the "fields" child and each field's localName are required. Each flag
	 * is true only for the exact value "S", so a missing attribute gives false.
	 */
	public static CustomReferenceMetadata build(Element source) throws Exception {
		CustomReferenceMetadata ref = new CustomReferenceMetadata();
		ref.entityName = XMLUtils.getRequiredAttributeAsString(source, "entityName");
		ref.type = XMLUtils.getAttributeAsString(source, "type");
		ref.insertFlag = "S".equals(XMLUtils.getAttributeAsString(source, "insert"));
		ref.updateFlag = "S".equals(XMLUtils.getAttributeAsString(source, "update"));
		ref.removeFlag = "S".equals(XMLUtils.getAttributeAsString(source, "remove"));
		ref.expression = XMLUtils.getContentChildAsString(source, "expression");
		ref.condition = XMLUtils.getContentChildAsString(source, "condition");
		ref.tableName = XMLUtils.getRequiredAttributeAsString(source, "tableName");
		Element fieldsElement = XMLUtils.getRequiredChild(source, "fields");
		List<Element> fieldElements = fieldsElement.getChildren("field");
		for (Element fieldSource : fieldElements) {
			ref.addField(
					XMLUtils.getRequiredAttributeAsString(fieldSource, "localName"),
					CustomFieldMetadata.build(fieldSource));
		}
		return ref;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public boolean isInsertFlag() {
		return insertFlag;
	}

	public void setInsertFlag(boolean insertFlag) {
		this.insertFlag = insertFlag;
	}

	public boolean isUpdateFlag() {
		return updateFlag;
	}

	public void setUpdateFlag(boolean updateFlag) {
		this.updateFlag = updateFlag;
	}

	public boolean isRemoveFlag() {
		return removeFlag;
	}

	public void setRemoveFlag(boolean removeFlag) {
		this.removeFlag = removeFlag;
	}

	public Map<String, CustomFieldMetadata> getFields() {
		return fields;
	}

	public void setFields(Map<String, CustomFieldMetadata> fields) {
		this.fields = fields;
	}
}
