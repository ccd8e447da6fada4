/*
 * Holds one custom data-dictionary instance and its table, and converts it between a database row,
 * an XML element and SQL. On export, buildQuery reads the instance with its table row,
 * load(ResultSet, jdbc) fills the fields and reads the live table's triggers, and buildElement
 * writes the XML. On import, load(Element) reads that XML back, after which getCreateTableScript
 * gives the table DDL and createStoredProcedures creates the actions' procedures. A suffix passed
 * to the constructor is appended to the instance and table names as they are loaded, so an
 * imported copy gets distinct names. Every collection except actions is created on its first add
 * and stays null until then.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DBObjectImporter;
import br.com.meldaria.modelcore.metadata.DBObjectImporter.TriggerScript;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom.Element;

public class CustomInstanceMetadata {

	private String instanceName;
	private String instanceDescription;
	private String expression;
	private String tableName;
	private String tableDescription;
	private String sequenceType;
	private String sequenceFieldName;
	private String presentationField;
	/**
	 * Null means names are kept exactly as read; otherwise buildName appends this text to instance
	 * and table names.
	 */
	private String sufix;
	/**
	 * Insertion order is kept and becomes the column order of the PRIMARY KEY clause; duplicates
	 * are not filtered.
	 */
	private Collection<String> tablePk;
	/**
	 * Keyed by field name; LinkedHashMap keeps insertion order, which becomes the CREATE TABLE
	 * column order and the XML field order.
	 */
	private Map<String, CustomFieldMetadata> fields;
	private Collection<CustomReferenceMetadata> references;
	private Collection<CustomRelationShipMetadata> relationShip;
	private Collection<TriggerScript> triggers;
	/**
	 * Created eagerly, unlike the other collections, so createStoredProcedures, buildElement and
	 * getActions never see null here.
	 */
	private Collection<ActionMetadata> actions = new ArrayList<ActionMetadata>();
	
	/**
	 * A null suffix leaves sufix unset, so buildName returns names unchanged.
	 */
	public CustomInstanceMetadata(String sufix){
		if(sufix != null) {
			this.sufix = sufix;
		}
	}
	
	/**
	 * The caller must bind NUINSTANCIA, and only rows flagged ADICIONAL = 'S' match. RTRIM strips
	 * trailing padding from fixed-width columns; EXPRESSAO is cast to VARCHAR(4000) first so it
	 * can be trimmed. The correlated subquery turns the table's numbering field number into a
	 * field name. DEFINICAOINST and ISLIB are read untrimmed and checked by load(ResultSet, jdbc).
	 */
	public static NativeSql buildQuery(JdbcWrapper jdbc) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT ");
		query.appendSql("     RTRIM(INS.NOMEINSTANCIA) AS NOMEINSTANCIA, ");
		query.appendSql("     RTRIM(INS.DESCRINSTANCIA) AS DESCRINSTANCIA, ");
		query.appendSql("     RTRIM(CAST (INS.EXPRESSAO AS VARCHAR(4000))) AS EXPRESSAO, ");
		query.appendSql("     RTRIM(INS.RESOURCEID) AS RESOURCEID, ");
		query.appendSql("     RTRIM(TAB.NOMETAB) AS NOMETAB, ");
		query.appendSql("     RTRIM(TAB.DESCRTAB) AS DESCRTAB, ");
		query.appendSql("     RTRIM(TAB.TIPONUMERACAO) AS TIPONUMERACAO, ");
		query.appendSql("     (SELECT RTRIM(NOMECAMPO) FROM TDDCAM WHERE NUCAMPO = TAB.NUCAMPONUMERACAO) AS CAMPONUMERACAO, ");
		query.appendSql("     INS.DEFINICAOINST AS DEFINICAOINST, ");
		query.appendSql("     INS.ISLIB AS ISLIB ");
		query.appendSql(" FROM ");
		query.appendSql("     TDDINS INS ");
		query.appendSql("     INNER JOIN TDDTAB TAB ON(TAB.NOMETAB = INS.NOMETAB) ");
		query.appendSql(" WHERE ");
		query.appendSql("     INS.NUINSTANCIA = :NUINSTANCIA AND ");
		query.appendSql("     INS.ADICIONAL = 'S' ");
		return query;
	}

	/**
	 * Actions without a procedure name are skipped. Each remaining action adds exactly one
	 * ClientInfo entry, and detalhes and nivel are set only on failure or mismatch. A procedure is
	 * created only when the source dialect equals jdbc.getDialect(); for example, Oracle-exported
	 * metadata (0) loaded into a dialect 1 system is reported as incompatible. A failure in one
	 * action is logged and recorded, and the loop goes on with the rest.
	 */
	public void createStoredProcedures(JdbcWrapper jdbc, boolean importedFromOracle, MetadataExporter exporter) throws Exception{
		// 0 = Oracle, 1 = SQL Server
		int sourceDialect = ((importedFromOracle)?0:1);
		int systemDialect = jdbc.getDialect();
		for(ActionMetadata act: this.actions) {
			if(act.getProcedureName() != null ) {

				ClientInfo inf = new ClientInfo();
				inf.put("mensagem", act.getProcedureName());
				inf.put("tipo","Stored Procedure");
				
				if(sourceDialect == systemDialect) {
					try {
						act.createStoredProcedure(jdbc, exporter);
					} catch(Exception e) {
						inf.put("detalhes", String.format("Não importada. Mensagem: %s", e.getMessage()));
						inf.put("nivel", "erro");
						System.out.println("Procedure inválida na importação: " + act.getStoredProcedure());
						e.printStackTrace();
					}
				} else {
					inf.put("detalhes", String.format("Não importada por incompatibilidade."));
					inf.put("nivel", "erro");
				}
				ClientInfo.addClientInfo(inf);
			}
		}
	}

	/**
	 * Example: name "ABC" with sufix "_2" gives "ABC_2"; with a null sufix it gives "ABC".
	 */
	private String buildName(String name) {
		if(sufix == null) {
			return name;
		} else {
			return name + sufix;
		}
	}
	
	/**
	 * Checks the possibly suffixed tableName, not the name the table had in the source database.
	 */
	public boolean existsAtDatabase(JdbcWrapper jdbc) throws Exception {
		return existsAtDatabase(jdbc, tableName);
	}
	
	
	/**
	 * Restricts the JDBC lookup to the schema named by the connection's user name, so a same-named
	 * table in another schema is not found. The table argument is a JDBC name pattern, so "_" and
	 * "%" act as wildcards.
	 */
	public static boolean existsAtDatabase(JdbcWrapper jdbc, String table) throws Exception {
		DatabaseMetaData md = jdbc.getConnection().getMetaData();
		ResultSet rs = md.getTables(null, md.getUserName(), table, null);
		return rs.next();
	}
	
	
	/**
	 * Only the instance and table names get the suffix; descriptions and other attributes are kept
	 * as written. If tableInfo is absent, the table fields, primary key and triggers keep their
	 * earlier values. Lists are appended to, so loading twice into one object duplicates
	 * relations, references, actions and PK members.
	 */
	public void load(Element source) throws Exception {
		this.instanceName = buildName(XMLUtils.getRequiredAttributeAsString(source, "name"));
		this.instanceDescription = XMLUtils.getRequiredContentChildAsString(source, "instanceDescription");
		this.expression = XMLUtils.getContentChildAsString(source, "expression");
		Element tableInfo = source.getChild("tableInfo");
		if(tableInfo != null) {
			this.tableName = buildName(XMLUtils.getRequiredAttributeAsString(tableInfo, "name"));
			this.tableDescription = XMLUtils.getRequiredContentChildAsString(tableInfo, "tableDescription");
			this.sequenceType = XMLUtils.getAttributeAsString(tableInfo, "sequenceType");
			this.sequenceFieldName = XMLUtils.getAttributeAsString(tableInfo, "sequenceField");
			this.presentationField = XMLUtils.getAttributeAsString(tableInfo, "presentationField");
			Element pkElem = tableInfo.getChild("primaryKey");
			if(pkElem != null) {
				// Each child element's own name is a PK column name, matching how buildElement
				// writes primaryKey.
				for(Element member : pkElem.getChildren()) {
					this.addPKMember(member.getName());
				}
			}
			Element triggersElem = tableInfo.getChild("triggers");
			if(triggersElem != null) {
				// Replaces any earlier trigger list; entries that loadFromElement returns as null
				// are dropped.
				triggers = new ArrayList<TriggerScript>();
				for(Element tElement : triggersElem.getChildren("trigger")) {
					TriggerScript t = TriggerScript.loadFromElement(tElement);
					if(t != null) {
						triggers.add(t);
					}
				}
			}
		}
		Element fieldsElem = source.getChild("fields");
		if(fieldsElem != null) {
			for(Element fieldSource : fieldsElem.getChildren("field")) {
				this.addField(CustomFieldMetadata.build(fieldSource));
			}
		}
		Element relationShipElem = source.getChild("relationShip");
		if(relationShipElem != null) {
			for(Element relationSource : relationShipElem.getChildren("relation")) {
				// Relations receive the suffix as well; fields, references and actions are built
				// without it.
				this.addRelationShip(CustomRelationShipMetadata.build(relationSource, this.sufix));
			}
		}
		Element referencesElem = source.getChild("references");
		if(referencesElem != null) {
			for(Element referenceSource : referencesElem.getChildren("reference")) {
				this.addReference(CustomReferenceMetadata.build(referenceSource));
			}
		}
		Element actionsElem = source.getChild("actions");
		if(actionsElem != null) {
			for(Element actionSource : actionsElem.getChildren("action")) {
				this.addAction(ActionMetadata.build(actionSource));
			}
		}
	}
	
	/**
	 * Reads only the first row; if there is none, nothing is set and no triggers are read.
	 */
	public void load(ResultSet rs, JdbcWrapper jdbc) throws Exception {
		String originalTableName = null;
		if(rs.next()) {
			this.instanceName = buildName(rs.getString("NOMEINSTANCIA"));
			this.instanceDescription = rs.getString("DESCRINSTANCIA");
			this.expression = rs.getString("EXPRESSAO");
			// The unsuffixed name is kept because triggers must be read from the table as it
			// exists in this database.
			originalTableName = rs.getString("NOMETAB");
			this.tableName = buildName(originalTableName);
			this.tableDescription = rs.getString("DESCRTAB");
			this.sequenceType = rs.getString("TIPONUMERACAO");
			this.sequenceFieldName = rs.getString("CAMPONUMERACAO");
			// Both conditions must hold: DEFINICAOINST must be "L" and ISLIB must be "S". Names
			// and descriptions are already assigned when this throws, so the object is left partly
			// filled.
			if((!"L".equals(rs.getString("DEFINICAOINST"))) || (!"S".equals(rs.getString("ISLIB")))) {
				throw new MGEModelException("Não é possível exportar a instância '" + this.instanceDescription + "' pois ela foi adquirida por outro cliente no MeldariaPlace.");
			}
		}
		if(originalTableName != null) {
			// The session is opened before the metadata lookup and trigger import, both of which
			// use this jdbc. Triggers stay null when the table does not exist.
			jdbc.openSession();
			if(existsAtDatabase(jdbc, originalTableName)) {
				this.triggers = DBObjectImporter.importTriggersFromTable(originalTableName, jdbc);
			}
		}
	}
	
	public CustomFieldMetadata getFieldByName(String fieldName) {
		if(fields == null) {
			return null;
		} else {
			return fields.get(fieldName);
		}
	}
	
	public void addField(CustomFieldMetadata field) {
		if(fields == null) {
			fields = new LinkedHashMap<String, CustomFieldMetadata>();
		}
		// A second field with the same name replaces the first but keeps the first one's position
		// in iteration order.
		fields.put(field.getFieldName(), field);
	}

	public void addRelationShip(CustomRelationShipMetadata rel) {
		if(relationShip == null) {
			relationShip = new ArrayList<CustomRelationShipMetadata>();
		}
		relationShip.add(rel);
	}

	public void addAction(ActionMetadata action) {
		actions.add(action);
	}

	public void addReference(CustomReferenceMetadata ref) {
		if(references == null) {
			references = new ArrayList<CustomReferenceMetadata>();
		}
		references.add(ref);
	}
	
	/**
	 * Returns false while no PK member has been added.
	 */
	public boolean hasPKMember(String fieldName) {
		if(tablePk == null) {
			return false;
		} else {
			return tablePk.contains(fieldName);
		}
	}
	
	public void addPKMember(String fieldName) {
		if(tablePk == null) {
			tablePk = new ArrayList<String>();
		}
		tablePk.add(fieldName);
	}
	
	/**
	 * Empty or null values are left out rather than written as empty attributes or elements.
	 * tableInfo is always written, even when no table data was loaded. The primaryKey element is
	 * written whenever tablePk is non-null, but empty trigger, relation, reference and action
	 * lists produce no element at all.
	 */
	public Element buildElement()throws Exception{
		Element result = new Element("instance");
		XMLUtils.setAttibuteIfNotEmpty(result, "name", this.instanceName);
		if(StringUtils.getEmptyAsNull(this.instanceDescription) != null) {
			XMLUtils.addCDATAContentElement(result, "instanceDescription", this.instanceDescription);
		}
		if(StringUtils.getEmptyAsNull(this.expression) != null) {
			XMLUtils.addCDATAContentElement(result, "expression", this.expression);
		}
		
		Element tableInfo = new Element("tableInfo");
		XMLUtils.setAttibuteIfNotEmpty(tableInfo, "name", this.tableName);
		XMLUtils.setAttibuteIfNotEmpty(tableInfo, "sequenceType", this.sequenceType);
		XMLUtils.setAttibuteIfNotEmpty(tableInfo, "sequenceField", this.sequenceFieldName);
		XMLUtils.setAttibuteIfNotEmpty(tableInfo, "presentationField", this.presentationField);
		if(StringUtils.getEmptyAsNull(this.tableDescription) != null) {
			XMLUtils.addCDATAContentElement(tableInfo, "tableDescription", this.tableDescription);
		}
		if(this.tablePk != null) {
			Element tablePkElem = new Element("primaryKey");
			for(String field : this.tablePk) {
				// Each column becomes an empty element named after the column, which load(Element)
				// reads back through getName.
				Element memberElem = new Element(field);
				tablePkElem.addContent(memberElem);
			}
			tableInfo.addContent(tablePkElem);
		}
		if(triggers != null && !triggers.isEmpty()) {
			Element triggersElem = new Element("triggers");
			for(TriggerScript t : triggers) {
				triggersElem.addContent(t.buildElement());
			}
			tableInfo.addContent(triggersElem);
		}
		result.addContent(tableInfo);
		
		if(this.fields != null) {
			Element fieldsElement = new Element("fields");
			for(CustomFieldMetadata f :this.fields.values()) {
				fieldsElement.addContent(f.buildElement());
			}
			result.addContent(fieldsElement);
		}
		
		if(this.relationShip != null && !this.relationShip.isEmpty()) {
			Element relationShipElement = new Element("relationShip");
			for(CustomRelationShipMetadata rel : this.relationShip) {
				relationShipElement.addContent(rel.buildElement());
			}
			result.addContent(relationShipElement);
		}
		if(this.references != null && !this.references.isEmpty()) {
			Element referencesElement = new Element("references");
			for(CustomReferenceMetadata ref : this.references) {
				referencesElement.addContent(ref.buildElement());
			}
			result.addContent(referencesElement);
		}
		
		if(this.actions != null && !this.actions.isEmpty()) {
			Element actionsElement = new Element("actions");
			for(ActionMetadata act : this.actions) {
				actionsElement.addContent(act.buildElement());
			}
			result.addContent(actionsElement);
		}
		return result;
	}
	
	/**
	 * Both fields and tablePk must be populated before this is called. Example: fields A, B
	 * (calculated) and C with PK member A, on table T, gives "CREATE TABLE T (<A sql>, <C sql>,
	 * CONSTRAINT PK_T PRIMARY KEY (A))".
	 */
	public String getCreateTableScript()throws Exception {
		StringBuffer buf = new StringBuffer("CREATE TABLE ${table.name} (${fields}, CONSTRAINT PK_${table.name} PRIMARY KEY (${pk.names}))");
		
		StringBuffer fieldsBuf = new StringBuffer();
		for(CustomFieldMetadata field:fields.values()) {
			// Calculated fields are left out of the column list.
			if(field.isCalculated()) {
				continue;
			}
			if(fieldsBuf.length() > 0) {
				fieldsBuf.append(", ");
			}
			fieldsBuf.append(field.getSQLCommand());
		}
		
		StringBuffer pkBuf = new StringBuffer();
		for(String member:tablePk) {
			if(pkBuf.length() > 0) {
				pkBuf.append(", ");
			}
			pkBuf.append(member);
		}
		
		// ${table.name} appears twice in the template, once as the table name and once inside the
		// constraint name PK_${table.name}.
		StringUtils.replaceString("${table.name}", this.tableName, buf, true);
		StringUtils.replaceString("${fields}", fieldsBuf.toString(), buf, true);
		StringUtils.replaceString("${pk.names}", pkBuf.toString(), buf, true);
		
		return buf.toString();
	}
	
	public String getInstanceName() {
		return instanceName;
	}
	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}
	public String getInstanceDescription() {
		return instanceDescription;
	}
	public void setInstanceDescription(String entityDescription) {
		this.instanceDescription = entityDescription;
	}
	public String getExpression() {
		return expression;
	}
	public void setExpression(String expression) {
		this.expression = expression;
	}
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getTableDescription() {
		return tableDescription;
	}
	public void setTableDescription(String tableDescription) {
		this.tableDescription = tableDescription;
	}
	public String getSequenceType() {
		return sequenceType;
	}
	public void setSequenceType(String sequenceType) {
		this.sequenceType = sequenceType;
	}
	public String getSequenceFieldName() {
		return sequenceFieldName;
	}
	public void setSequenceFieldName(String sequenceFieldName) {
		this.sequenceFieldName = sequenceFieldName;
	}
	public String getPresentationField() {
		return presentationField;
	}
	public void setPresentationField(String presentationField) {
		this.presentationField = presentationField;
	}
	public Collection<String> getTablePk() {
		return tablePk;
	}
	public void setTablePk(Collection<String> tablePk) {
		this.tablePk = tablePk;
	}
	/**
	 * Needs at least one addField call first, unlike getFieldByName, which returns null while the
	 * map is unset.
	 */
	public Collection<CustomFieldMetadata> getFields() {
		return fields.values();
	}
	public Collection<CustomRelationShipMetadata> getRelationShip() {
		return relationShip;
	}

	public Collection<ActionMetadata> getActions() {
		return actions;
	}

	/**
	 * Null when neither load method found a triggers element or an existing table.
	 */
	public Collection<TriggerScript> getTriggers() {
		return triggers;
	}

	public Collection<CustomReferenceMetadata> getReferences() {
		return references;
	}
}
