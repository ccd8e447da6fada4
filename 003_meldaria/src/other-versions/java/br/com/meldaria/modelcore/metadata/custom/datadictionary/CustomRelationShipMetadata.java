/*
 * Holds one relationship from a custom instance to a target entity, with the field pairs that join
 * them. It is filled in one of two ways: from the TDDLGC/TDDLIG rows returned by buildQuery and
 * read by build(CustomInstanceMetadata, ResultSet), or from a relation XML element through
 * build(Element, String). buildElement writes the XML element back out. The two readers fill
 * different fields: relationName and rootEntity come only from the database path. As a result,
 * needDBUnit is false for any relationship built from XML.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

/**
 * Objeto que representa um relacionamento de uma instancia
 * representa: TDDLGC, TDDLIG
 */

public class CustomRelationShipMetadata {
	
	private String entityName;
	private String tableName;
	private String relationName;
	private String type;
	private String condition;
	private String expression;
	private boolean systemInstance;
	/**
	 * True when the target instance has no parent instance; it is set only by the ResultSet
	 * reader.
	 */
	private boolean rootEntity; //Indica se a entidade destino e a raiz
	private boolean insertFlag;
	private boolean updateFlag;
	private boolean removeFlag;
	/**
	 * Maps each local field name to its target field name; it stays null until the first addField
	 * call.
	 */
	private Map<String, String> fields;
	
	/**
	 * Monta a Query para obter os relacionamentos que uma instancia possui
	 */
	public static NativeSql buildQuery(JdbcWrapper jdbc) throws Exception{
		
		// Each row is one origin/destination field pair of a link from the instance bound to
		// :NUINSTANCIA. The caller must bind that parameter before executing. TARGET is the parent
		// instance name when the destination has a parent, otherwise the destination's own name.
		// SYSTEMINSTANCE is 'N' only when the table is marked ADICIONAL = 'S'.
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT ");
		query.appendSql("      RTRIM(CASE WHEN INS.NUINSTANCIAPAI IS NULL THEN INS.NOMEINSTANCIA ELSE (SELECT INSPAI.NOMEINSTANCIA FROM TDDINS INSPAI WHERE INSPAI.NUINSTANCIA = INS.NUINSTANCIAPAI) END) AS TARGET, ");
		query.appendSql("      RTRIM(INS.NOMEINSTANCIA) AS RELATIONNAME, ");
		query.appendSql("      RTRIM(INS.NOMETAB) AS TABELA, ");
		query.appendSql("      CASE WHEN RTRIM(TAB.ADICIONAL) = 'S' THEN 'N' ELSE 'S' END AS SYSTEMINSTANCE, ");
		query.appendSql("      CASE WHEN RTRIM(INS.NUINSTANCIAPAI) IS NULL THEN 'S' ELSE 'N' END AS ROOTENTITY, ");
		query.appendSql("      RTRIM(CAM1.NOMECAMPO) AS CAMPOORIGEM, ");
		query.appendSql("      RTRIM(CAM2.NOMECAMPO) AS CAMPODESTINO, ");
		query.appendSql("      RTRIM(LIG.TIPLIGACAO) AS TIPLIGACAO, ");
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
		query.appendSql("      LGC.NUINSTORIG = :NUINSTANCIA ");
		query.appendSql("  ORDER BY ");
		// The ResultSet reader depends on this ordering: it keeps all rows of one destination
		// consecutive, so they can be grouped into a single relationship.
		query.appendSql("      LIG.NUINSTDEST ");

		return query;
		
	}
	
	/**
	 * Controi uma instancia de relacionamento com base no elemento de xml passado
	 */
	public static CustomRelationShipMetadata build(Element source, String sufix) throws Exception{
		
		CustomRelationShipMetadata rel = new CustomRelationShipMetadata();
		
		// targetInfo and fields are required children. The type, insert, update and remove
		// attributes are optional, and a missing flag reads as false.
		Element targetInfo = XMLUtils.getRequiredChild(source, "targetInfo");
		rel.systemInstance = "S".equals(XMLUtils.getRequiredAttributeAsString(targetInfo, "systemInstance"));
		// systemInstance must be read first, because buildName uses it to decide whether the
		// suffix is applied.
		rel.tableName = buildName(sufix, XMLUtils.getRequiredAttributeAsString(targetInfo, "tableName"), rel.systemInstance);
		rel.entityName = buildName(sufix, XMLUtils.getRequiredAttributeAsString(source, "entityName"), rel.systemInstance);
		rel.type = XMLUtils.getAttributeAsString(source, "type");
		rel.insertFlag = "S".equals(XMLUtils.getAttributeAsString(source, "insert"));
		rel.updateFlag = "S".equals(XMLUtils.getAttributeAsString(source, "update"));
		rel.removeFlag = "S".equals(XMLUtils.getAttributeAsString(source, "remove"));
		rel.expression = XMLUtils.getContentChildAsString(source, "expression");
		rel.condition = XMLUtils.getContentChildAsString(source, "condition");
		Element fieldsElement = XMLUtils.getRequiredChild(source, "fields");
		for(Element fieldSource : fieldsElement.getChildren("field"))
			rel.addField(XMLUtils.getRequiredAttributeAsString(fieldSource, "localName"), XMLUtils.getRequiredAttributeAsString(fieldSource, "targetName"));
		
		return rel;
		
	}
	
	/**
	 * Appends the suffix only to non-system names. For example, with suffix "_2" and name
	 * "TGFCAB", a non-system instance gives "TGFCAB_2", while a system instance or a null suffix
	 * keeps "TGFCAB".
	 */
	private static String buildName(String sufix, String name, boolean isSystemInstance){
		if(!isSystemInstance && sufix!= null)
			return name + sufix;
		return name;
	}
	
	/**
	 * Método utilizado na iteração do resultSet
	 */
	public static void build(CustomInstanceMetadata instance, ResultSet resultSet) throws Exception{
		
		// Each time RELATIONNAME differs from the current relation's name, a new relationship
		// starts and is registered on the instance right away. Later rows with the same name only
		// add field pairs. Three rows named A, A, B therefore give two relationships, with two and
		// one field pairs.
		CustomRelationShipMetadata rel = null;
		
		while(resultSet.next()){
			String rName = resultSet.getString("RELATIONNAME");
			if((rel == null) || !rName.equals(rel.relationName)){
				rel = new CustomRelationShipMetadata();
				rel.systemInstance = "S".equals(resultSet.getString("SYSTEMINSTANCE"));
				rel.rootEntity = "S".equals(resultSet.getString("ROOTENTITY"));
				rel.entityName = resultSet.getString("TARGET");
				rel.tableName = resultSet.getString("TABELA"); 
				rel.relationName = rName;
				rel.type = resultSet.getString("TIPLIGACAO");
				rel.expression = resultSet.getString("EXPRESSAO");
				rel.condition = resultSet.getString("CONDICAO");
				rel.insertFlag = "S".equals(resultSet.getString("INSERIR"));
				rel.updateFlag = "S".equals(resultSet.getString("ALTERAR"));
				rel.removeFlag = "S".equals(resultSet.getString("EXCLUIR"));
				instance.addRelationShip(rel);
			}
			
			// This runs for every row, including the first row of a new relationship, so no field
			// pair is skipped.
			rel.addField(resultSet.getString("CAMPOORIGEM"), resultSet.getString("CAMPODESTINO"));
			
		}
		
	}
	
	/**
	 * Adiciona um campo ao map de fields
	 */
	private void addField(String localField, String targetField){
		
		// The map is created lazily, so a relationship with no fields keeps fields null. A
		// repeated local field name replaces the earlier target name.
		if(fields == null)
			fields = new HashMap<String, String>();
		
		fields.put(localField, targetField);
		
	}
	
	/**
	 * Cria um elemento de xml referênte a propria instancia
	 */
	public Element buildElement() throws Exception{
		
		Element result = new Element("relation");
		// Empty entityName and type are left out, but the three flags are always written as S or
		// N.
		XMLUtils.setAttibuteIfNotEmpty(result, "entityName", entityName);
		XMLUtils.setAttibuteIfNotEmpty(result, "type", type);
		XMLUtils.setAttibuteValue(result, "insert", insertFlag ? "S" : "N");
		XMLUtils.setAttibuteValue(result, "update", updateFlag ? "S" : "N");
		XMLUtils.setAttibuteValue(result, "remove", removeFlag ? "S" : "N");
		
		Element targetInfoElem = new Element("targetInfo");
		XMLUtils.setAttibuteValue(targetInfoElem, "systemInstance", systemInstance ? "S" : "N");
		XMLUtils.setAttibuteValue(targetInfoElem, "tableName", tableName);
		result.addContent(targetInfoElem); 

		// Expression and condition are written as CDATA children only when they are non-empty. A
		// null or empty value produces no element.
		if(StringUtils.getEmptyAsNull(expression) != null)
			XMLUtils.addCDATAContentElement(result, "expression", expression);
		
		if(StringUtils.getEmptyAsNull(condition) != null)
			XMLUtils.addCDATAContentElement(result, "condition", condition);
		
		// The fields element is omitted when no pair was added. Pairs follow HashMap iteration
		// order, so the output order can differ from the input order.
		if(fields != null){
			Element fieldsElem = new Element("fields");
			for(String key : fields.keySet()){
				Element fieldElem = new Element("field");
				XMLUtils.setAttibuteValue(fieldElem, "localName", key);
				XMLUtils.setAttibuteValue(fieldElem, "targetName", fields.get(key));
				fieldsElem.addContent(fieldElem);
			}
			result.addContent(fieldsElem);
		}
			
		return result;
		
	}
	
	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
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

	/**
	 * Returns true only for a non-system target that is also a root entity.
	 */
	public boolean needDBUnit(){
		
		//Se a entidade alvo e a raiz e nao e uma instancia do sistema
		//Então é necessário carregar os dados dela
		if(!systemInstance && rootEntity)
			return true;
		
		return false;
		
	}

	public void setSystemInstance(boolean systemInstance) {
		this.systemInstance = systemInstance;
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

	public Map<String, String> getFields() {
		return fields;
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
