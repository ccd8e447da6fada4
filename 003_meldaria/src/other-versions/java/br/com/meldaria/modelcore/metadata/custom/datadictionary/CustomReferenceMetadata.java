/*
 * Holds one link from another data-dictionary instance to the exported instance: the linking
 * instance's name and table, the link type, expression and condition, insert/update/remove flags,
 * and the linked fields keyed by local field name. A reference is built in one of two ways. The
 * first runs buildQuery and then feeds its rows to build(instance, resultSet, ...), which groups
 * the rows into references. The second reads a "reference" XML element through build(Element).
 * buildElement writes the same data back to XML in the form that build(Element) reads.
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

/**
 * Essa classe representa uma referência para outra classe, e toda a ramificação
 * de metadados que uma referência tem a níveis de interface.
 *
 */
public class CustomReferenceMetadata {

	/**
	 * Monta a query que obtém as ligações de outras instâncias para a instância informada.
	 *
	 * @param jdbc : Conexão com o banco.
	 * @return Uma nova instância de {@link NativeSql} com a query montada.
	 * @throws Exception
	 */
	public static NativeSql buildQuery(JdbcWrapper jdbc) throws Exception {
		// The caller must bind NUINSTANCIA before executing; here the query is only assembled.
		// Each row pairs a destination field of that instance with a field of the linking
		// instance.
		NativeSql query = new NativeSql(jdbc);

		query.appendSql("  SELECT ");
		query.appendSql("      RTRIM(CAM.NOMECAMPO) AS CAMPOFONTE, ");
		query.appendSql("      RTRIM(INS.NOMEINSTANCIA) AS INSTANCIA, ");
		query.appendSql("      RTRIM(INS.NOMETAB) AS TABELA, ");
		query.appendSql("      RTRIM(LIG.TIPLIGACAO) AS TIPLIGACAO, ");
		// Expression and condition are cast to VARCHAR(4000) before RTRIM, so they come back as
		// plain strings that getString reads directly.
		query.appendSql("      RTRIM(CAST(LIG.EXPRESSAO AS VARCHAR(4000))) AS EXPRESSAO_LIG, ");
		query.appendSql("      RTRIM(CAST(LIG.CONDICAO AS VARCHAR(4000))) AS CONDICAO, ");
		query.appendSql("      RTRIM(LIG.INSERIR) AS INSERIR, ");
		query.appendSql("      RTRIM(LIG.ALTERAR) AS ALTERAR, ");
		query.appendSql("      RTRIM(LIG.EXCLUIR) AS EXCLUIR, ");
		query.appendSql("      RTRIM(LIG.NOMELIGACAO) AS NOMELIGACAO, ");
		// CAM2.* brings every column of the linking instance's field row, which
		// CustomFieldMetadata.load later reads from the same result set.
		query.appendSql("      CAM2.* ");
		query.appendSql("  FROM ");
		query.appendSql("      TDDLGC LGC ");
		query.appendSql("      INNER JOIN TDDLIG LIG ON(LIG.NUINSTORIG  = LGC.NUINSTORIG AND LIG.NUINSTDEST  = LGC.NUINSTDEST) ");
		query.appendSql("      INNER JOIN TDDINS INS ON(INS.NUINSTANCIA = LGC.NUINSTORIG) ");
		query.appendSql("      INNER JOIN TDDCAM CAM ON(CAM.NUCAMPO = LGC.NUCAMPODEST) ");
		query.appendSql("      INNER JOIN TDDCAM CAM2 ON(CAM2.NUCAMPO = LGC.NUCAMPOORIG) ");
		query.appendSql("  WHERE ");
		query.appendSql("      LGC.NUINSTDEST = :NUINSTANCIA AND ");
		// Only links marked additional are kept, and only when the linking instance itself is not
		// marked additional.
		query.appendSql("      (INS.ADICIONAL IS NULL OR INS.ADICIONAL <> 'S') AND ");
		query.appendSql("      LIG.ADICIONAL = 'S' ");
		query.appendSql("  ORDER BY ");
		// Ordering by origin instance keeps all rows of one linking instance together, which build
		// relies on to group them into a single reference.
		query.appendSql("      LIG.NUINSTORIG, CAM2.ORDEM ");

		return query;
	}

	/**
	 * Walks the rows of buildQuery and opens a new reference whenever INSTANCIA differs from the
	 * current one's. Rows A, A, B give two references: A with two fields and B with one.
	 */
	public static void build(CustomInstanceMetadata instance, ResultSet resultSet, NativeSql queryFieldProperties) throws Exception {
		CustomReferenceMetadata ref = null;
		while (resultSet.next()) {
			String entityName = resultSet.getString("INSTANCIA");
			if (ref == null || !entityName.equals(ref.entityName)) {
				ref = new CustomReferenceMetadata();
				ref.entityName = entityName;
				ref.tableName = resultSet.getString("TABELA");
				ref.type = resultSet.getString("TIPLIGACAO");
				ref.expression = resultSet.getString("EXPRESSAO_LIG");
				ref.condition = resultSet.getString("CONDICAO");
				// A flag is true only for exactly "S"; null or any other value gives false.
				ref.insertFlag = "S".equals(resultSet.getString("INSERIR"));
				ref.updateFlag = "S".equals(resultSet.getString("ALTERAR"));
				ref.removeFlag = "S".equals(resultSet.getString("EXCLUIR"));
				// The reference is attached to the instance before its fields are filled in; later
				// rows for the same instance add fields to this same object.
				instance.addReference(ref);
			}
			CustomFieldMetadata field = new CustomFieldMetadata();
			// The DAO lookup runs for every row, even within one reference, and supplies the field
			// descriptors by name that load uses.
			EntityDAO dao = DataDictionaryUtils.getDao(ref.entityName, EntityFacadeFactory.getDWFFacade());
			Map<String, EntityPropertyDescriptor> fieldsByName = dao.getSQLProvider().getAllFieldsByName();
			field.load(resultSet, queryFieldProperties, fieldsByName);
			// The key is the destination field's name, since CAM is joined on NUCAMPODEST. A
			// repeated key replaces the earlier field.
			ref.addField(resultSet.getString("CAMPOFONTE"), field);
		}
	}

	/**
	 * Popula os campos das instâncias
	 *
	 * @param sourceFieldName : String
	 * @param field : {@link CustomFieldMetadata}
	 */
	private void addField(String sourceFieldName, CustomFieldMetadata field) {
		// The map is created on the first field and stays null until then.
		if (fields == null) {
			fields = new HashMap<>();
		}
		fields.put(sourceFieldName, field);
	}

	/**
	 * Gera o elemento XML "reference" com os atributos e campos desta referência.
	 *
	 * @return Um novo {@link Element} com as informações da referência.
	 * @throws Exception
	 */
	public Element buildElement() throws Exception {
		Element result = new Element("reference");
		result.addContent(new Comment("Esse elemento \"reference\" diz respeito a campos da entidade exportada que são mencionados em tabelas do sistema."));
		XMLUtils.setAttibuteIfNotEmpty(result, "entityName", entityName);
		XMLUtils.setAttibuteValue(result, "tableName", tableName);
		XMLUtils.setAttibuteIfNotEmpty(result, "type", type);
		// Flags are written as "S" or "N"; build(Element) treats only "S" as true, so a round trip
		// keeps each value.
		XMLUtils.setAttibuteValue(result, "insert", insertFlag ? "S" : "N");
		XMLUtils.setAttibuteValue(result, "update", updateFlag ? "S" : "N");
		XMLUtils.setAttibuteValue(result, "remove", removeFlag ? "S" : "N");
		// Expression and condition are emitted as CDATA children only when not empty, so the XML
		// carries no blank elements.
		if (StringUtils.getEmptyAsNull(expression) != null) {
			XMLUtils.addCDATAContentElement(result, "expression", expression);
		}
		if (StringUtils.getEmptyAsNull(condition) != null) {
			XMLUtils.addCDATAContentElement(result, "condition", condition);
		}
		// Agora os fields
		Element fieldsElem = new Element("fields");
		// HashMap iteration order is not fixed, so field order in the XML can vary. Each field
		// gets its map key as localName, which build(Element) requires on read.
		for (String key : fields.keySet()) {
			Element fieldElem = fields.get(key).buildElement();
			XMLUtils.setAttibuteValue(fieldElem, "localName", key);
			fieldsElem.addContent(fieldElem);
		}
		result.addContent(fieldsElem);
		return result;
	}

	/**
	 * Obtém informações já existentes em um nó XML.
	 *
	 * @param source : o nó no qual será obtida a informação.
	 * @return Uma nova instância de {@link CustomReferenceMetadata} com as informações obtidas no nó.
	 * @throws Exception
	 */
	public static CustomReferenceMetadata build(Element source) throws Exception {
		// entityName, tableName and the "fields" child are required. type, the flags, expression
		// and condition may be absent.
		CustomReferenceMetadata ref = new CustomReferenceMetadata();
		// Obtenho os atributos da referência
		ref.entityName = XMLUtils.getRequiredAttributeAsString(source, "entityName");
		ref.type = XMLUtils.getAttributeAsString(source, "type");
		ref.insertFlag = "S".equals(XMLUtils.getAttributeAsString(source, "insert"));
		ref.updateFlag = "S".equals(XMLUtils.getAttributeAsString(source, "update"));
		ref.removeFlag = "S".equals(XMLUtils.getAttributeAsString(source, "remove"));
		ref.expression = XMLUtils.getContentChildAsString(source, "expression");
		ref.condition = XMLUtils.getContentChildAsString(source, "condition");
		ref.tableName = XMLUtils.getRequiredAttributeAsString(source, "tableName");

		// Agora os campos
		Element fieldsElement = XMLUtils.getRequiredChild(source, "fields");
		@SuppressWarnings("unchecked")
		List<Element> fieldsSource = fieldsElement.getChildren("field");
		for (Element fieldSource : fieldsSource) {
			// Every "field" child must carry localName, which becomes its key in the fields map.
			ref.addField(XMLUtils.getRequiredAttributeAsString(fieldSource, "localName"), CustomFieldMetadata.build(fieldSource));
		}
		return ref;
	}

	/**
	 * Name of the linking (origin) instance, used to group rows and to look up its DAO.
	 */
	private String entityName;

	private String tableName;

	/**
	 * Link type, read from TIPLIGACAO.
	 */
	private String type;

	private String condition;

	private String expression;

	private boolean insertFlag;

	private boolean updateFlag;

	private boolean removeFlag;

	/**
	 * Linked fields keyed by the local (destination) field name.
	 */
	private Map<String, CustomFieldMetadata> fields;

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
