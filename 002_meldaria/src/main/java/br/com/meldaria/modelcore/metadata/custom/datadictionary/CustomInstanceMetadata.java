/*
 * Holds the definition of a custom instance and its backing table, and moves it between three
 * forms: a query over the TDDINS, TDDTAB and TDDCAM dictionary tables, an XML element, and SQL
 * text. On export, a row from buildQuery is read by load(ResultSet, ...) and written out by
 * buildElement. On import, load(Element) reads that element back, after which the CREATE TABLE
 * script can be built and the stored procedures of actions and events created. Both load paths
 * append the suffix given to the constructor to the instance and table names. Fields,
 * relationships, references, primary key and triggers start null and are created on first use,
 * while actions and events start as empty lists.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.h9dd5n.Pr9v1t59nst;
import br.com.meldaria.modelcore.metadata.DBObjectImporter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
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
	private String category;
	private String telaDescription;
	/**
	 * Text appended to instanceName and tableName by buildName; while it is null, names are kept
	 * as given. load(Element) also passes it to each relationship it builds.
	 */
	private String sufix;
	private String tipoForm;
	private String script;
	/**
	 * Primary key column names in insertion order. addPKMember does not check for repeats, and
	 * getCreateTableScript needs this to be non-null.
	 */
	private Collection<String> tablePk;
	/**
	 * Keyed by field name in a LinkedHashMap, so the XML and CREATE TABLE output follow the order
	 * fields were added. A repeated name replaces the earlier field but keeps its position.
	 */
	private Map<String, CustomFieldMetadata> fields;
	private Collection<CustomReferenceMetadata> references;
	private Collection<CustomRelationShipMetadata> relationShip;
	/**
	 * Filled by load(Element) from the triggers element, or by load(ResultSet, ...) from the live
	 * table; stays null when neither provides them.
	 */
	private Collection<DBObjectImporter.TriggerScript> triggers;
	/**
	 * Unlike the other collections, actions and events are never null, so createStoredProcedures
	 * iterates them without checks.
	 */
	private Collection<ActionMetadata> actions = new ArrayList<ActionMetadata>();
	private Collection<ProgrammingEventMetadata> events = new ArrayList<ProgrammingEventMetadata>();
	private boolean isView;
	private boolean isRecreate;
	private boolean isUpdate;

	/**
	 * A null suffix is ignored, leaving sufix null so that buildName returns names unchanged.
	 */
	public CustomInstanceMetadata(String sufix) {
		if (sufix != null) {
			this.sufix = sufix;
		}
	}

	public static NativeSql buildQuery(JdbcWrapper jdbc) throws Exception {
		return buildQuery(jdbc, false);
	}

	public static NativeSql buildQuery(JdbcWrapper jdbc, boolean ehNativo) throws Exception {
		return buildQuery(jdbc, ehNativo, null);
	}
	
	/**
	 * Returns the statement with :NUINSTANCIA, and :domain when a domain is given, left for the
	 * caller to bind. With a domain, rows are filtered by that domain plus the instance number,
	 * and ehNativo is ignored. With ehNativo and no domain, the query starts from TDDCAM and
	 * matches :NUINSTANCIA against CAM.NUCAMPO through the join on table name. Otherwise only rows
	 * with ADICIONAL = 'S' match. For example, ehNativo=true with domain "x" takes the domain
	 * branch.
	 */
	public static NativeSql buildQuery(JdbcWrapper jdbc, boolean ehNativo, String domain) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT ");
		query.appendSql("     RTRIM(INS.NOMEINSTANCIA) AS NOMEINSTANCIA, ");
		query.appendSql("     RTRIM(INS.DESCRINSTANCIA) AS DESCRINSTANCIA, ");
		// The cast plus RTRIM yields a trimmed string of up to 4000 characters, which load reads
		// with getString.
		query.appendSql("     RTRIM(CAST (INS.EXPRESSAO AS VARCHAR(4000))) AS EXPRESSAO, ");
		query.appendSql("     RTRIM(INS.RESOURCEID) AS RESOURCEID, ");
		query.appendSql("     RTRIM(TAB.NOMETAB) AS NOMETAB, ");
		query.appendSql("     RTRIM(TAB.DESCRTAB) AS DESCRTAB, ");
		query.appendSql("     RTRIM(TAB.TIPONUMERACAO) AS TIPONUMERACAO, ");
		query.appendSql("     RTRIM(INS.TIPOFORM) AS TIPOFORM, ");
		// Scalar subquery that turns the table's sequence field number into that field's name; it
		// yields null when no field matches.
		query.appendSql("     (SELECT RTRIM(NOMECAMPO) FROM TDDCAM WHERE NUCAMPO = TAB.NUCAMPONUMERACAO) AS CAMPONUMERACAO, ");
		query.appendSql("     INS.DEFINICAOINST AS DEFINICAOINST, ");
		query.appendSql("     INS.ISLIB AS ISLIB, ");
		query.appendSql("     INS.CATEGORIA AS CATEGORIA, ");
		query.appendSql("     INS.DESCRTELA AS DESCRTELA ");
		query.appendSql(" FROM ");
		if (ehNativo && domain == null) {
			query.appendSql(" TDDCAM CAM ");
			query.appendSql(" \tINNER JOIN TDDINS INS ON ");
			query.appendSql(" \t\t(INS.NOMETAB = CAM.NOMETAB) ");
		} else {
			query.appendSql("     TDDINS INS ");
		}
		query.appendSql("     INNER JOIN TDDTAB TAB ON(TAB.NOMETAB = INS.NOMETAB) ");
		query.appendSql(" WHERE ");
		if (domain != null) {
			query.appendSql("  INS.DOMAIN = :domain ");
			query.appendSql(" AND INS.NUINSTANCIA = :NUINSTANCIA");
		} else if (ehNativo) {
			query.appendSql(" CAM.NUCAMPO = :NUINSTANCIA ");
		} else {
			query.appendSql(" INS.NUINSTANCIA = :NUINSTANCIA AND ");
			query.appendSql(" INS.ADICIONAL = 'S' ");
		}
		return query;
	}

	@SuppressWarnings("rawtypes")
	public void createStoredProcedures(JdbcWrapper jdbc, boolean importedFromOracle, MetadataExporter exporter)
			throws Exception {
		// procedures só são criadas quando o dialeto de origem é o mesmo do sistema
		int sourceDialect = importedFromOracle ? 0 : 1;
		int systemDialect = jdbc.getDialect();

		// varre acoes
		Iterator it = actions.iterator();
		while (it.hasNext()) {
			ActionMetadata act = (ActionMetadata) it.next();
			if (act.getProcedureName() != null) {
				ClientInfo inf = new ClientInfo();
				inf.put("mensagem", act.getProcedureName());
				inf.put("tipo", "Stored Procedure");
				if (sourceDialect == systemDialect) {
					try {
						act.createStoredProcedure(jdbc, exporter);
					} catch (Exception e) {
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

		// Varre eventos
		Iterator ite = events.iterator();
		while (ite.hasNext()) {
			ProgrammingEventMetadata evt = (ProgrammingEventMetadata) ite.next();
			if (evt.getProcedureName() != null) {
				ClientInfo inf = new ClientInfo();
				inf.put("mensagem", evt.getProcedureName());
				inf.put("tipo", "Stored Procedure");
				if (sourceDialect == systemDialect) {
					try {
						evt.createStoredProcedure(jdbc, exporter);
					} catch (Exception e) {
						inf.put("detalhes", String.format("Não importada. Mensagem: %s", e.getMessage()));
						inf.put("nivel", "erro");
						System.out.println("Procedure inválida na importação: " + evt.getStoredProcedure());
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
	 * Example: with suffix "_2", "AD_TAB" becomes "AD_TAB_2".
	 */
	private String buildName(String name) {
		if (sufix == null) {
			return name;
		} else {
			return name + sufix;
		}
	}

	/**
	 * Checks the table under its loaded name, which already carries the suffix.
	 */
	public boolean existsAtDatabase(JdbcWrapper jdbc) throws Exception {
		return existsAtDatabase(jdbc, tableName);
	}

	/**
	 * Looks the table up through JDBC metadata in the schema named after the connection user.
	 * Returns true when at least one table row comes back.
	 */
	public static boolean existsAtDatabase(JdbcWrapper jdbc, String table) throws Exception {
		DatabaseMetaData md = jdbc.getConnection().getMetaData();
		ResultSet rs = md.getTables(null, md.getUserName(), table, null);
		return rs.next();
	}

	/**
	 * Reads the element built by buildElement. name and instanceDescription are read with the
	 * required getters. tableInfo is optional; without it, tableName, the table data, the primary
	 * key and the triggers stay unset.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void load(Element source) throws Exception {
		instanceName = buildName(XMLUtils.getRequiredAttributeAsString(source, "name"));
		// isUpdate is read as a boolean attribute, matching how buildElement writes it.
		isUpdate = XMLUtils.getAttributeAsBoolean(source, "isUpdate");
		instanceDescription = XMLUtils.getRequiredContentChildAsString(source, "instanceDescription");
		tipoForm = XMLUtils.getContentChildAsString(source, "tipoForm");
		expression = XMLUtils.getContentChildAsString(source, "expression");
		Element tableInfo = source.getChild("tableInfo");
		if (tableInfo != null) {
			tableName = buildName(XMLUtils.getRequiredAttributeAsString(tableInfo, "name"));
			tableDescription = XMLUtils.getRequiredContentChildAsString(tableInfo, "tableDescription");
			sequenceType = XMLUtils.getAttributeAsString(tableInfo, "sequenceType");
			sequenceFieldName = XMLUtils.getAttributeAsString(tableInfo, "sequenceField");
			presentationField = XMLUtils.getAttributeAsString(tableInfo, "presentationField");
			// The literal text "null" in category or telaDescription counts as absent and leaves
			// that field null.
			if (!"null".equals(XMLUtils.getRequiredContentChildAsString(tableInfo, "category"))) {
				category = XMLUtils.getRequiredContentChildAsString(tableInfo, "category");
			}
			if (!"null".equals(XMLUtils.getRequiredContentChildAsString(tableInfo, "telaDescription"))) {
				telaDescription = XMLUtils.getRequiredContentChildAsString(tableInfo, "telaDescription");
			}
			Element pkElem = tableInfo.getChild("primaryKey");
			if (pkElem != null) {
				// Each child element's name is a primary key column, matching buildElement, which
				// writes one empty element per column.
				Iterator i = pkElem.getChildren().iterator();
				while (i.hasNext()) {
					Element member = (Element) i.next();
					addPKMember(member.getName());
				}
			}
			Element triggersElem = tableInfo.getChild("triggers");
			if (triggersElem != null) {
				triggers = new ArrayList<DBObjectImporter.TriggerScript>();
				Iterator i = triggersElem.getChildren("trigger").iterator();
				while (i.hasNext()) {
					Element tElement = (Element) i.next();
					// Entries for which loadFromElement returns null are skipped.
					DBObjectImporter.TriggerScript t = DBObjectImporter.TriggerScript.loadFromElement(tElement);
					if (t != null) {
						triggers.add(t);
					}
				}
			}
		}
		Element fieldsElem = source.getChild("fields");
		if (fieldsElem != null) {
			Iterator i = fieldsElem.getChildren("field").iterator();
			while (i.hasNext()) {
				Element fieldSource = (Element) i.next();
				addField(CustomFieldMetadata.build(fieldSource));
			}
		}
		// Carrega relation Ship
		Element relationShipElem = source.getChild("relationShip");
		if (relationShipElem != null) {
			Iterator i = relationShipElem.getChildren("relation").iterator();
			while (i.hasNext()) {
				Element relationSource = (Element) i.next();
				// Relationships receive the suffix as well; fields, references, actions and events
				// are built from their element alone.
				addRelationShip(CustomRelationShipMetadata.build(relationSource, sufix));
			}
		}
		Element referencesElem = source.getChild("references");
		if (referencesElem != null) {
			Iterator i = referencesElem.getChildren("reference").iterator();
			while (i.hasNext()) {
				Element referenceSource = (Element) i.next();
				addReference(CustomReferenceMetadata.build(referenceSource));
			}
		}
		Element actionsElem = source.getChild("actions");
		if (actionsElem != null) {
			Iterator i = actionsElem.getChildren("action").iterator();
			while (i.hasNext()) {
				Element actionSource = (Element) i.next();
				addAction(ActionMetadata.build(actionSource));
			}
		}
		Element eventsElem = source.getChild("events");
		if (eventsElem != null) {
			Iterator i = eventsElem.getChildren("event").iterator();
			while (i.hasNext()) {
				Element evtSource = (Element) i.next();
				addEvent(ProgrammingEventMetadata.build(evtSource));
			}
		}
	}

	public void load(ResultSet rs, JdbcWrapper jdbc) throws Exception {
		// Reads triggers by default.
		load(rs, jdbc, true);
	}

	/**
	 * Reads only the first row of a result set from buildQuery. With no row, nothing is changed
	 * and triggers are not read.
	 */
	public void load(ResultSet rs, JdbcWrapper jdbc, boolean loadTrigger) throws Exception {
		String originalTableName = null;
		if (rs.next()) {
			instanceName = buildName(rs.getString("NOMEINSTANCIA"));
			instanceDescription = rs.getString("DESCRINSTANCIA");
			expression = rs.getString("EXPRESSAO");
			originalTableName = rs.getString("NOMETAB");
			// The unsuffixed name is kept for the trigger lookup below, since tableName now
			// carries the suffix.
			tableName = buildName(originalTableName);
			tableDescription = rs.getString("DESCRTAB");
			category = rs.getString("CATEGORIA");
			telaDescription = rs.getString("DESCRTELA");
			sequenceType = rs.getString("TIPONUMERACAO");
			sequenceFieldName = rs.getString("CAMPONUMERACAO");
			tipoForm = StringUtils.getEmptyAsNull(rs.getString("TIPOFORM"));
			// Export is refused unless DEFINICAOINST is "L" and ISLIB is "S", or when
			// Pr9v1t59nst.pr15t5ct5d5nt9ty returns true for the suffixed instance name. The error
			// is registered through SKError under CORE_E03048 and then thrown. Fields assigned
			// above keep their new values when this throws.
			if (!("L".equals(rs.getString("DEFINICAOINST")) && "S".equals(rs.getString("ISLIB"))) || Pr9v1t59nst.pr15t5ct5d5nt9ty(this.instanceName))  {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03048", new MGEModelException("Não é possível exportar a instância '"+this.instanceDescription+"' pois ela é uma solução protegida."));
			}
		}
		if (originalTableName != null && loadTrigger) {
			// A session is opened before the metadata check and the trigger import, both of which
			// use the connection.
			jdbc.openSession();
			if (existsAtDatabase(jdbc, originalTableName)) {
				triggers = DBObjectImporter.importTriggersFromTable(originalTableName, jdbc);
			}
		}
	}

	/**
	 * Returns null both when no field was ever added and when the name is unknown.
	 */
	public CustomFieldMetadata getFieldByName(String fieldName) {
		if ((fields != null) && (fields.containsKey(fieldName))) {
			return (CustomFieldMetadata) fields.get(fieldName);
		}
		return null;
	}

	public void addField(CustomFieldMetadata field) {
		if (fields == null) {
			fields = new LinkedHashMap<String, CustomFieldMetadata>();
		}
		// The map key comes from the field itself, so a field added under a name already present
		// replaces the old entry.
		fields.put(field.getFieldName(), field);
	}

	public void addRelationShip(CustomRelationShipMetadata rel) {
		if (relationShip == null) {
			relationShip = new ArrayList<CustomRelationShipMetadata>();
		}
		relationShip.add(rel);
	}

	public void addAction(ActionMetadata action) {
		actions.add(action);
	}

	public void addEvent(ProgrammingEventMetadata evt) {
		events.add(evt);
	}

	public void addReference(CustomReferenceMetadata ref) {
		if (references == null) {
			references = new ArrayList<CustomReferenceMetadata>();
		}
		references.add(ref);
	}

	/**
	 * Uses Collection.contains on strings, so the match is exact and case-sensitive.
	 */
	public boolean hasPKMember(String fieldName) {
		if (tablePk == null) {
			return false;
		} else {
			return tablePk.contains(fieldName);
		}
	}

	public void addPKMember(String fieldName) {
		if (tablePk == null) {
			tablePk = new ArrayList<String>();
		}
		tablePk.add(fieldName);
	}

	/**
	 * Writes the layout that load(Element) reads. Null or empty strings are left out, and
	 * tableInfo is always present. Each collection is written only when it holds entries, except
	 * fields, which is written whenever one was ever added.
	 */
	@SuppressWarnings("rawtypes")
	public Element buildElement() throws Exception {
		Element result = new Element("instance");
		XMLUtils.setAttibuteIfNotEmpty(result, "name", instanceName);
		XMLUtils.setAttibuteValueIfNotEmpty(result, "isUpdate", isUpdate);
		if (StringUtils.getEmptyAsNull(instanceDescription) != null) {
			XMLUtils.addCDATAContentElement(result, "instanceDescription", instanceDescription);
		}
		if (StringUtils.getEmptyAsNull(expression) != null) {
			XMLUtils.addCDATAContentElement(result, "expression", expression);
		}
		if (StringUtils.getEmptyAsNull(tipoForm) != null) {
			XMLUtils.addCDATAContentElement(result, "tipoForm", tipoForm);
		}
		Element tableInfo = new Element("tableInfo");
		XMLUtils.setAttibuteIfNotEmpty(tableInfo, "name", tableName);
		XMLUtils.setAttibuteIfNotEmpty(tableInfo, "sequenceType", sequenceType);
		XMLUtils.setAttibuteIfNotEmpty(tableInfo, "sequenceField", sequenceFieldName);
		XMLUtils.setAttibuteIfNotEmpty(tableInfo, "presentationField", presentationField);
		if (StringUtils.getEmptyAsNull(category) != null) {
			XMLUtils.addCDATAContentElement(tableInfo, "category", category);
		}
		if (StringUtils.getEmptyAsNull(telaDescription) != null) {
			XMLUtils.addCDATAContentElement(tableInfo, "telaDescription", telaDescription);
		}
		if (StringUtils.getEmptyAsNull(tableDescription) != null) {
			XMLUtils.addCDATAContentElement(tableInfo, "tableDescription", tableDescription);
		}
		if (tablePk != null) {
			Element tablePkElem = new Element("primaryKey");
			Iterator i = tablePk.iterator();
			while (i.hasNext()) {
				String field = (String) i.next();
				// The column name becomes the element name, which JDOM accepts only if it is a
				// valid XML name.
				Element memberElem = new Element(field);
				tablePkElem.addContent(memberElem);
			}
			tableInfo.addContent(tablePkElem);
		}
		if ((triggers != null) && (!triggers.isEmpty())) {
			Element triggersElem = new Element("triggers");
			Iterator i = triggers.iterator();
			while (i.hasNext()) {
				DBObjectImporter.TriggerScript t = (DBObjectImporter.TriggerScript) i.next();
				triggersElem.addContent(t.buildElement());
			}
			tableInfo.addContent(triggersElem);
		}
		// tableInfo is appended after its children are in place, so primary key and triggers come
		// before fields in the output.
		result.addContent(tableInfo);
		if (fields != null) {
			Element fieldsElement = new Element("fields");
			Iterator i = fields.values().iterator();
			while (i.hasNext()) {
				CustomFieldMetadata f = (CustomFieldMetadata) i.next();
				fieldsElement.addContent(f.buildElement());
			}
			result.addContent(fieldsElement);
		}
		if ((relationShip != null) && (!relationShip.isEmpty())) {
			Element relationShipElement = new Element("relationShip");
			Iterator i = relationShip.iterator();
			while (i.hasNext()) {
				CustomRelationShipMetadata rel = (CustomRelationShipMetadata) i.next();
				relationShipElement.addContent(rel.buildElement());
			}
			result.addContent(relationShipElement);
		}
		if ((references != null) && (!references.isEmpty())) {
			Element referencesElement = new Element("references");
			Iterator i = references.iterator();
			while (i.hasNext()) {
				CustomReferenceMetadata ref = (CustomReferenceMetadata) i.next();
				referencesElement.addContent(ref.buildElement());
			}
			result.addContent(referencesElement);
		}
		if ((actions != null) && (!actions.isEmpty())) {
			Element actionsElement = new Element("actions");
			Iterator i = actions.iterator();
			while (i.hasNext()) {
				ActionMetadata act = (ActionMetadata) i.next();
				actionsElement.addContent(act.buildElement());
			}
			result.addContent(actionsElement);
		}
		if ((events != null) && (!events.isEmpty())) {
			Element eventsElement = new Element("events");
			Iterator i = events.iterator();
			while (i.hasNext()) {
				ProgrammingEventMetadata evt = (ProgrammingEventMetadata) i.next();
				eventsElement.addContent(evt.buildElement());
			}
			result.addContent(eventsElement);
		}
		return result;
	}

	/**
	 * <ul>
	 * <li>${table.name} - Nome da tabela.</li>
	 * 
	 * <li>${fields} - Declaração de todos os campos.</li>
	 * 
	 * <li>${pk.names} - Nomes dos campos compreeendidos dentro da PK.</li>
	 * 
	 * </ul>
	 * 
	 * @return String
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	public String getCreateTableScript() throws Exception {
		// The placeholders are replaced below. ${table.name} appears twice, naming both the table
		// and its PK_ constraint.
		StringBuffer buf = new StringBuffer(
				"CREATE TABLE ${table.name} (${fields}," + " CONSTRAINT PK_${table.name} " + "PRIMARY KEY (${pk.names}))");
		StringBuffer fieldsBuf = new StringBuffer();
		// Needs at least fields and tablePk to have been set. Calculated fields are skipped and
		// the rest are joined with ", ". For example, fields ID, TOTAL (calculated) and NAME give
		// "<ID sql>, <NAME sql>".
		Iterator it = fields.values().iterator();
		while (it.hasNext()) {
			CustomFieldMetadata field = (CustomFieldMetadata) it.next();
			if (field.isCalculated()) {
				// Campos calculados não fazem parte da definição da tabela
				continue;
			}
			if (fieldsBuf.length() > 0) {
				fieldsBuf.append(", ");
			}
			fieldsBuf.append(field.getSQLCommand());
		}
		StringBuffer pkBuf = new StringBuffer();
		// Primary key columns are joined the same way in insertion order, so ID then SEQ gives
		// "ID, SEQ".
		it = tablePk.iterator();
		while (it.hasNext()) {
			String member = (String) it.next();
			if (pkBuf.length() > 0) {
				pkBuf.append(", ");
			}
			pkBuf.append(member);
		}
		StringUtils.replaceString("${table.name}", tableName, buf, true);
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

	public String getTelaDescription() {
		return telaDescription;
	}

	public void setTelaDescription(String telaDescription) {
		this.telaDescription = telaDescription;
	}

	public String getCategoria() {
		return category;
	}

	public void setCategoria(String category) {
		this.category = category;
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
	 * Returns the map's live values view when fields exist, otherwise a fresh empty list, so
	 * adding to that list changes nothing here.
	 */
	public Collection<CustomFieldMetadata> getFields() {
		if (fields != null) {
			return fields.values();
		} else {
			return new ArrayList<CustomFieldMetadata>();
		}
	}

	/**
	 * Unlike getFields, this getter and those for references, triggers and tablePk can return null
	 * until something is added or loaded.
	 */
	public Collection<CustomRelationShipMetadata> getRelationShip() {
		return relationShip;
	}

	public Collection<ActionMetadata> getActions() {
		return actions;
	}

	public Collection<ProgrammingEventMetadata> getEvents() {
		return events;
	}

	public Collection<DBObjectImporter.TriggerScript> getTriggers() {
		return triggers;
	}

	public Collection<CustomReferenceMetadata> getReferences() {
		return references;
	}

	public String getTipoForm() {
		return this.tipoForm;
	}

	public void setTipoForm(String tipoForm) {
		this.tipoForm = tipoForm;
	}
	
	public String getScript() {
		return this.script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public boolean isView() {
		return isView;
	}

	public void setView(boolean isView) {
		this.isView = isView;
	}

	public boolean isRecreate() {
		return isRecreate;
	}

	public void setRecreate(boolean isRecreate) {
		this.isRecreate = isRecreate;
	}

	public boolean isUpdate() {
		return isUpdate;
	}

	public void setIsUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}
}
