/*
 * Describes one relationship from a data-dictionary instance to a target entity, with its
 * insert/update/remove flags, expression, condition and a map of local-to-target field names. A
 * relation is built either from an XML element or from the rows of the query that buildQuery
 * prepares; in the second case consecutive rows with the same relation name are merged into one
 * object and handed to the owning CustomInstanceMetadata. buildElement writes the element layout
 * that build(Element, String) reads. The field map is created lazily by addField and shared
 * through getFields and setFields without copying.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import org.jdom.Element;

public class CustomRelationShipMetadata {
	private String                entityName;
	private String                tableName;
	private String                relationName;
	private String                type;
	private String                condition;
	private String                expression;
	private boolean               systemInstance;
	private boolean               rootEntity;
	private boolean               insertFlag;
	private boolean               updateFlag;
	private boolean               removeFlag;
	private Map<String, String>   fields;

	/**
	 * Short forms: with ehNativo false and no domain, the full overload filters only by the origin
	 * instance, with no ADICIONAL restriction.
	 */
	public static NativeSql buildQuery(JdbcWrapper jdbc) throws Exception {
		return CustomRelationShipMetadata.buildQuery(jdbc, false);
	}

	public static NativeSql buildQuery(JdbcWrapper jdbc, boolean ehNativo) throws Exception {
    return CustomRelationShipMetadata.buildQuery(jdbc, ehNativo, null);
	}

	/**
	 * Only whether domain is null matters; its text never reaches the SQL. The :NUINSTANCIA
	 * parameter is compared with a field number in one branch and with an origin instance number
	 * in the other, so callers must bind the matching kind of value.
	 */
	public static NativeSql buildQuery(JdbcWrapper jdbc, boolean ehNativo, String domain) throws Exception {
		NativeSql query = new NativeSql(jdbc);

		query.appendSql(" SELECT "); 
		// A child instance reports its parent's name as TARGET, while RELATIONNAME keeps the
		// child's own name.
		query.appendSql("      RTRIM(CASE WHEN INS.NUINSTANCIAPAI IS NULL THEN INS.NOMEINSTANCIA ELSE (SELECT INSPAI.NOMEINSTANCIA FROM TDDINS INSPAI WHERE INSPAI.NUINSTANCIA = INS.NUINSTANCIAPAI) END) AS TARGET, ");
		query.appendSql("      RTRIM(INS.NOMEINSTANCIA) AS RELATIONNAME, ");
		query.appendSql("      RTRIM(INS.NOMETAB) AS TABELA, "); 
		// SYSTEMINSTANCE is the inverse of the table's ADICIONAL flag, and ROOTENTITY is 'S' only
		// when the instance has no parent.
		query.appendSql("      CASE WHEN RTRIM(TAB.ADICIONAL) = 'S' THEN 'N' ELSE 'S' END AS SYSTEMINSTANCE, ");
		query.appendSql("      CASE WHEN RTRIM(INS.NUINSTANCIAPAI) IS NULL THEN 'S' ELSE 'N' END AS ROOTENTITY, "); 
		query.appendSql("      RTRIM(CAM1.NOMECAMPO) AS CAMPOORIGEM, ");
		query.appendSql("      RTRIM(CAM2.NOMECAMPO) AS CAMPODESTINO, "); 
		query.appendSql("      RTRIM(LIG.TIPLIGACAO) AS TIPLIGACAO, "); 
		// Casting to VARCHAR(4000) before RTRIM means at most 4000 characters of the expression or
		// condition are returned.
		query.appendSql("      RTRIM(CAST(LIG.EXPRESSAO AS VARCHAR(4000))) AS EXPRESSAO, ");
		query.appendSql("      RTRIM(LIG.INSERIR) AS INSERIR, ");
		query.appendSql("      RTRIM(LIG.ALTERAR) AS ALTERAR, ");
		query.appendSql("      RTRIM(LIG.EXCLUIR) AS EXCLUIR, ");
		query.appendSql("      RTRIM(LIG.NOMELIGACAO) AS NOMELIGACAO, ");
		query.appendSql("      RTRIM(CAST(LIG.CONDICAO AS VARCHAR(4000))) AS CONDICAO ");
		query.appendSql("  FROM "); 
		query.appendSql("      TDDLGC LGC "); 
		query.appendSql("      INNER JOIN TDDLIG LIG ON(LIG.NUINSTORIG  = LGC.NUINSTORIG AND LIG.NUINSTDEST  = LGC.NUINSTDEST) "); 
		query.appendSql("      INNER JOIN TDDINS INS ON(INS.NUINSTANCIA = LGC.NUINSTDEST) ");
		query.appendSql("      INNER JOIN TDDTAB TAB ON(TAB.NOMETAB = INS.NOMETAB) "); 
		query.appendSql("      INNER JOIN TDDCAM CAM1 ON(CAM1.NUCAMPO = LGC.NUCAMPOORIG) ");
		query.appendSql("      INNER JOIN TDDCAM CAM2 ON(CAM2.NUCAMPO = LGC.NUCAMPODEST)  ");
		query.appendSql("  WHERE "); 
		// With ehNativo true and domain null, rows are picked by origin field number and only
		// ADICIONAL links are kept. Any non-null domain also keeps only ADICIONAL links, but
		// selects by origin instance.
		if (ehNativo && domain==null) {
			query.appendSql(" CAM1.NUCAMPO  = :NUINSTANCIA ");
			query.appendSql(" AND LIG.ADICIONAL = 'S' ");
		} else {
			query.appendSql(" LGC.NUINSTORIG = :NUINSTANCIA ");
			if (domain != null) query.appendSql(" AND LIG.ADICIONAL = 'S' ");
		}
		// build(ResultSet) starts a new relation whenever RELATIONNAME changes. Ordering by
		// destination instance keeps all rows for one destination, and so one relation name, next
		// to each other.
		query.appendSql("  ORDER BY ");
		query.appendSql("      LIG.NUINSTDEST ");

		return query;
	}

	/**
	 * Reads the layout written by buildElement. A sufix, when given, is appended to table and
	 * entity names of non-system instances. relationName and rootEntity are never set here.
	 */
	public static CustomRelationShipMetadata build(Element source, String sufix) throws Exception {
		CustomRelationShipMetadata rel = new CustomRelationShipMetadata();

		Element targetInfo = XMLUtils.getRequiredChild(source, "targetInfo");
		// systemInstance has to be read first, because buildName uses it to decide whether the
		// sufix applies.
		rel.systemInstance = "S".equals(XMLUtils.getRequiredAttributeAsString(targetInfo, "systemInstance"));
		rel.tableName      = CustomRelationShipMetadata.buildName(sufix, XMLUtils.getRequiredAttributeAsString(targetInfo, "tableName"), rel.systemInstance);
		rel.entityName     = CustomRelationShipMetadata.buildName(sufix, XMLUtils.getRequiredAttributeAsString(source, "entityName"),   rel.systemInstance);
		rel.type           = XMLUtils.getAttributeAsString(source, "type");

		// Only the exact value "S" sets a flag; a missing or different attribute leaves it false.
		rel.insertFlag = "S".equals(XMLUtils.getAttributeAsString(source, "insert"));
		rel.updateFlag = "S".equals(XMLUtils.getAttributeAsString(source, "update"));
		rel.removeFlag = "S".equals(XMLUtils.getAttributeAsString(source, "remove"));

		rel.expression = XMLUtils.getContentChildAsString(source, "expression");
		rel.condition  = XMLUtils.getContentChildAsString(source, "condition");

		Element fieldsElement = XMLUtils.getRequiredChild(source, "fields");
		// Each field element adds one mapping; a repeated localName replaces the earlier
		// targetName.
		for (Element fieldSource : (List<Element>) fieldsElement.getChildren("field"))
			rel.addField(XMLUtils.getRequiredAttributeAsString(fieldSource, "localName"), XMLUtils.getRequiredAttributeAsString(fieldSource, "targetName"));

		return rel;
	}

	/**
	 * For example, sufix "2" and name "AD_T" give "AD_T2" when isSystemInstance is false, but stay
	 * "AD_T" when it is true or sufix is null.
	 */
	private static String buildName(String sufix, String name, boolean isSystemInstance) {
		if (isSystemInstance || sufix==null) return name;
		return name + sufix;
	}

	/**
	 * Rows for R1(A→B), R1(C→D), R2(E→F) yield two relations: R1 with two field pairs and R2 with
	 * one. The relation's attributes come from its first row only.
	 */
	public static void build(CustomInstanceMetadata instance, ResultSet resultSet) throws Exception {
		CustomRelationShipMetadata rel = null;
		while (resultSet.next()) { 
			String rName = resultSet.getString("RELATIONNAME"); 
			if (rel == null || !rName.equals(rel.relationName)) {
				rel = new CustomRelationShipMetadata();
				rel.systemInstance = "S".equals(resultSet.getString("SYSTEMINSTANCE")); 
				rel.rootEntity     = "S".equals(resultSet.getString("ROOTENTITY")); 
				rel.entityName     = resultSet.getString("TARGET"); 
				rel.tableName      = resultSet.getString("TABELA");
				rel.relationName   = rName; 
				rel.type           = resultSet.getString("TIPLIGACAO"); 
				rel.expression     = resultSet.getString("EXPRESSAO"); 
				rel.condition      = resultSet.getString("CONDICAO"); 
				rel.insertFlag     = "S".equals(resultSet.getString("INSERIR")); 
				rel.updateFlag     = "S".equals(resultSet.getString("ALTERAR")); 
				rel.removeFlag     = "S".equals(resultSet.getString("EXCLUIR")); 
				// The relation is registered before its fields are filled. Later rows with the
				// same name keep adding pairs to this same object.
				instance.addRelationShip(rel);
			}

			rel.addField(resultSet.getString("CAMPOORIGEM"), resultSet.getString("CAMPODESTINO")); 
		} 
	}

	private void addField(String localField, String targetField) {
		// The map stays null until the first pair, so getFields returns null for a relation
		// without fields.
		if (fields == null) fields = new HashMap<String, String>();
		fields.put(localField, targetField);
	}

	/**
	 * Flags and targetInfo are always written. The fields element is written only when a map
	 * exists, and its field order follows HashMap iteration, not the order in which fields were
	 * added.
	 */
	public Element buildElement() throws Exception {
		Element result = new Element("relation");

		XMLUtils.setAttibuteIfNotEmpty(result, "entityName", this.entityName);
		XMLUtils.setAttibuteIfNotEmpty(result, "type", this.type);
		XMLUtils.setAttibuteValue(result, "insert", this.insertFlag ? "S" : "N");
		XMLUtils.setAttibuteValue(result, "update", this.updateFlag ? "S" : "N");
		XMLUtils.setAttibuteValue(result, "remove", this.removeFlag ? "S" : "N");

		Element targetInfoElem = new Element("targetInfo");
		XMLUtils.setAttibuteValue(targetInfoElem, "systemInstance", this.systemInstance ? "S" : "N");
		XMLUtils.setAttibuteValue(targetInfoElem, "tableName", this.tableName);
		result.addContent(targetInfoElem);

		// Empty and null expressions or conditions are both left out, so reading the element back
		// yields no content for them.
		if (StringUtils.getEmptyAsNull(this.expression) != null)
			XMLUtils.addCDATAContentElement(result, "expression", this.expression);
		if (StringUtils.getEmptyAsNull(this.condition) != null)
			XMLUtils.addCDATAContentElement(result, "condition", this.condition);

		if (this.fields != null) {
			Element fieldsElem = new Element("fields");
			for (String key:this.fields.keySet()) {
				Element fieldElem = new Element("field");
				XMLUtils.setAttibuteValue(fieldElem, "localName", key);
				XMLUtils.setAttibuteValue(fieldElem, "targetName", this.fields.get(key));
				fieldsElem.addContent(fieldElem);
			}

			result.addContent(fieldsElem);
		}

		return result;
	}

	public String getEntityName() {
		return this.entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCondition() {
		return this.condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getExpression() {
		return this.expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	/**
	 * True only for a root entity that is not a system instance. Relations built from XML never
	 * set rootEntity, so they always return false.
	 */
	public boolean needDBUnit() {
		return !this.systemInstance && this.rootEntity;
	}

	public void setSystemInstance(boolean systemInstance) {
		this.systemInstance = systemInstance;
	}

	public boolean isInsertFlag() {
		return this.insertFlag;
	}

	public void setInsertFlag(boolean insertFlag) {
		this.insertFlag = insertFlag;
	}

	public boolean isUpdateFlag() {
		return this.updateFlag;
	}

	public void setUpdateFlag(boolean updateFlag) {
		this.updateFlag = updateFlag;
	}

	public boolean isRemoveFlag() {
		return this.removeFlag;
	}

	public void setRemoveFlag(boolean removeFlag) {
		this.removeFlag = removeFlag;
	}

	/**
	 * Returns the internal map itself, so changes made by the caller affect this relation and what
	 * buildElement writes.
	 */
	public Map<String, String> getFields() {
		return this.fields;
	}

	public void setFields(Map<String, String> fields) {
		this.fields = fields;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
}
