/*
 * Holds the definition of one custom instance (its table, fields, primary key, relationships,
 * references, actions, events and triggers) and moves it between three forms: an XML element, the
 * TDDINS/TDDTAB database rows, and database objects. The instance and table names read in by
 * either load method get the suffix given to the constructor appended. buildElement writes the
 * same element names that load(Element) reads, so the two round-trip. getCreateTableScript builds
 * DDL from the loaded fields and primary key, and createStoredProcedures creates the procedures of
 * loaded actions and events; both need a load or the add methods to have run first.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.metadata.DBObjectImporter;
import br.com.meldaria.modelcore.metadata.DBObjectImporter.TriggerScript;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class CustomInstanceMetadata {

	/**
	 * Gets the suffix appended by buildName, like tableName below.
	 */
	private String instanceName;
	private String instanceDescription;
	private String expression;
	private java.lang.String tableName;
	private java.lang.String tableDescription;
	private java.lang.String sequenceType;
	private java.lang.String sequenceFieldName;
	private java.lang.String presentationField;
	private java.lang.String category;
	private java.lang.String telaDescription;
	/**
	 * Suffix appended to instance and table names; it stays null when the constructor receives
	 * null, and then names are used unchanged.
	 */
	private java.lang.String sufix;
	private java.lang.String tipoForm;
	
	/**
	 * Primary key column names in insertion order; created lazily, so it is null until the first
	 * addPKMember or setTablePk.
	 */
	private Collection<String> tablePk;
	
	/**
	 * Keyed by field name; the LinkedHashMap keeps insertion order, which fixes the order of the
	 * fields element and of the columns in the create table script.
	 */
	private Map<String, CustomFieldMetadata> fields;
	private Collection<CustomReferenceMetadata> references;
	
	private Collection<CustomRelationShipMetadata> relationShip;
	/**
	 * Actions and events start as empty lists, unlike the lazily created collections above, so
	 * createStoredProcedures can loop over them without a null check.
	 */
	private Collection<ActionMetadata> actions = new ArrayList<ActionMetadata>();
	private Collection<ProgrammingEventMetadata> events = new ArrayList<ProgrammingEventMetadata>();
	/**
	 * Stays null unless a triggers element is loaded or the table's triggers are imported from the
	 * database.
	 */
	private Collection<TriggerScript> triggers;
		
	public CustomInstanceMetadata(String sufix) {
		if (sufix != null) {
			this.sufix = sufix;
		}
	}

	/**
	 * The caller must bind NUINSTANCIA; only rows flagged ADICIONAL = 'S' are returned, and the
	 * inner join drops instances whose NOMETAB has no TDDTAB row. The CAMPONUMERACAO subquery
	 * yields null when TAB.NUCAMPONUMERACAO matches no field. The column aliases are the names
	 * load(ResultSet, JdbcWrapper) reads.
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
		query.appendSql("     RTRIM(INS.TIPOFORM) AS TIPOFORM, ");
		query.appendSql("     (SELECT RTRIM(NOMECAMPO) FROM TDDCAM WHERE NUCAMPO = TAB.NUCAMPONUMERACAO) AS CAMPONUMERACAO, ");
		query.appendSql("     INS.DEFINICAOINST AS DEFINICAOINST, ");
		query.appendSql("     INS.ISLIB AS ISLIB, ");
		query.appendSql("     INS.CATEGORIA AS CATEGORIA, ");
		query.appendSql("     INS.DESCRTELA AS DESCRTELA ");
		query.appendSql(" FROM ");
		query.appendSql("     TDDINS INS ");
		query.appendSql("     INNER JOIN TDDTAB TAB ON(TAB.NOMETAB = INS.NOMETAB) ");
		query.appendSql(" WHERE ");
		query.appendSql("     INS.NUINSTANCIA = :NUINSTANCIA AND ");
		query.appendSql("     INS.ADICIONAL = 'S' ");

		return query;
	}
	
	/**
	 * Only actions and events with a non-null procedure name are processed, and each one adds
	 * exactly one ClientInfo entry. Creation is attempted only when the source dialect equals the
	 * connection's dialect. For example, importedFromOracle = true gives 0, and a connection
	 * reporting 1 marks every procedure as incompatible without trying it.
	 */
	public void createStoredProcedures(JdbcWrapper jdbc, boolean importedFromOracle, MetadataExporter exporter) throws Exception {
		// dialeto de origem: 0 quando importado do Oracle, 1 caso contrário
		int sourceDialect = (importedFromOracle) ? 0 : 1;
		int systemDialect = jdbc.getDialect();
				
		for(ActionMetadata act: actions) {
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
		
		for(ProgrammingEventMetadata evt: events) {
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
	 * Example: name "TAB" with suffix "01" gives "TAB01"; with no suffix the name comes back
	 * unchanged.
	 */
	private String buildName(String name) {
		if (sufix == null) {
			return name;
		}
		
		return name + sufix;
	}

	public boolean existsAtDatabase(JdbcWrapper jdbc) throws Exception {
		return existsAtDatabase(jdbc, tableName);
	}
	
	/**
	 * Looks the table up in the connection's metadata under the schema named after the
	 * connection's user name. It returns true when at least one matching table row exists.
	 */
	public static boolean existsAtDatabase(JdbcWrapper jdbc, String table) throws Exception {
		DatabaseMetaData	md = jdbc.getConnection().getMetaData();

	    ResultSet rs = md.getTables(null, md.getUserName(), table, null);		
		
		return rs.next();	
	}
	
	@SuppressWarnings("unchecked")
	public void load(Element source) throws Exception {
		// Only the instance name and the table name get the suffix; relationships receive it
		// through their own build call.
		setInstanceName(buildName(XMLUtils.getRequiredAttributeAsString(source, "name")));
		setInstanceDescription(XMLUtils.getRequiredContentChildAsString(source, "instanceDescription"));

		setTipoForm(XMLUtils.getContentChildAsString(source, "tipoForm"));
		
		setExpression(XMLUtils.getContentChildAsString(source, "expression"));
		
		Element tableInfo = source.getChild("tableInfo");
		if (tableInfo != null) {
			setTableName(buildName(XMLUtils.getRequiredAttributeAsString(tableInfo, "name")));
			setTableDescription(XMLUtils.getRequiredContentChildAsString(tableInfo, "tableDescription"));
			setSequenceType(XMLUtils.getAttributeAsString(tableInfo, "sequenceType"));
			setSequenceFieldName(XMLUtils.getAttributeAsString(tableInfo, "sequenceField"));
			setPresentationField(XMLUtils.getAttributeAsString(tableInfo, "presentationField"));
			// A category or screen description whose text is the literal "null" is skipped, so the
			// field keeps its previous value instead of holding that string.
			if (!"null".equals(XMLUtils.getRequiredContentChildAsString(tableInfo, "category"))) {
				setCategoria(XMLUtils.getRequiredContentChildAsString(tableInfo, "category"));
			}
			if(!"null".equals(XMLUtils.getRequiredContentChildAsString(tableInfo, "telaDescription"))){
				setTelaDescription(XMLUtils.getRequiredContentChildAsString(tableInfo, "telaDescription"));
			}

			Element pkElem = tableInfo.getChild("primaryKey");
			if (pkElem != null) {
				// Each child's element name is taken as a column name, matching buildElement,
				// which writes one empty element named after each key column.
				for(Element member: (List<Element>)pkElem.getChildren()) {
					addPKMember(member.getName());
				}
	    	}

			Element triggersElem = tableInfo.getChild("triggers");
			if(triggersElem != null) {
				triggers = new ArrayList<TriggerScript>();
				
				for(Element tElement: (List<Element>)triggersElem.getChildren("trigger")) {
					TriggerScript t = TriggerScript.loadFromElement(tElement);
					
					// Scripts that TriggerScript.loadFromElement returns as null are skipped
					// rather than stored.
					if (t != null) {
						triggers.add(t);
					}
				}
			}
		}
		
		Element fieldsElem = source.getChild("fields");
		if (fieldsElem != null) {
			for(Element fieldSource: (List<Element>)fieldsElem.getChildren("field")) {
				addField(CustomFieldMetadata.build(fieldSource));
			}
	    }

		Element relationShipElem = source.getChild("relationShip");
		if (relationShipElem != null) {
			for(Element relationSource: (List<Element>)relationShipElem.getChildren("relation")) {
				addRelationShip(CustomRelationShipMetadata.build(relationSource, sufix));
			}
	    }

		
		Element referencesElem = source.getChild("references");
		if (referencesElem != null) {
			for(Element referenceSource: (List<Element>)referencesElem.getChildren("reference")) {
				addReference(CustomReferenceMetadata.build(referenceSource));
			}
	    }		
		
		Element actionsElem = source.getChild("actions");
		if (actionsElem != null) {
			for(Element actionSource: (List<Element>)actionsElem.getChildren("action")) {
				addAction(ActionMetadata.build(actionSource));
			}
	    }		
		
		Element eventsElem = source.getChild("events");
		if (eventsElem != null) {
			for(Element evtSource: (List<Element>)eventsElem.getChildren("event")) {
				addEvent(ProgrammingEventMetadata.build(evtSource));
			}
	    }		
	}
	
	/**
	 * Reads only the first row of a result from buildQuery; with no row nothing is set and no
	 * triggers are imported. The setters run before the check below, so a rejected instance is
	 * left partly filled when the exception is thrown.
	 */
	public void load(ResultSet rs, JdbcWrapper jdbc) throws Exception {
		String originalTableName = null;
		
		if (rs.next()) {
			setInstanceName(buildName(rs.getString("NOMEINSTANCIA")));
			setInstanceDescription(rs.getString("DESCRINSTANCIA"));
			setExpression(rs.getString("EXPRESSAO"));
			
			originalTableName = rs.getString("NOMETAB");
			setTableName(buildName(originalTableName));
			setTableDescription(rs.getString("DESCRTAB"));
			setCategoria(rs.getString("CATEGORIA"));
			setTelaDescription(rs.getString("DESCRTELA"));
			setSequenceType(rs.getString("TIPONUMERACAO"));
			setSequenceFieldName(rs.getString("CAMPONUMERACAO"));
			setTipoForm(StringUtils.getEmptyAsNull(rs.getString("TIPOFORM")));

			// Export is allowed only when DEFINICAOINST is "L" and ISLIB is "S"; any other
			// combination, including nulls, throws the registered CORE_E03048 error.
			if (!"L".equals(rs.getString("DEFINICAOINST")) || !"S".equals(rs.getString("ISLIB"))) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03048", new MGEModelException("Não é possível exportar a instância '" + instanceDescription + "' pois ela foi adquirida por outro cliente no MeldariaPlace."));  
			}
		}
		
		// Triggers are looked up under the table name as read from the database, without the
		// suffix, because that is the name of the table that exists there.
		if (originalTableName != null) {
			// The session is opened before existsAtDatabase, which reads metadata from
			// jdbc.getConnection().
			jdbc.openSession();
			if (existsAtDatabase(jdbc, originalTableName)) {
				triggers = DBObjectImporter.importTriggersFromTable(originalTableName, jdbc);
			}
		}
	}

	public CustomFieldMetadata getFieldByName(String fieldName) {
		if (fields == null) {
			return null;
		}
		
		return fields.get(fieldName);
	}
	
	/**
	 * A field whose name is already present replaces the earlier one but keeps that entry's
	 * position in the order.
	 */
	public void addField(CustomFieldMetadata field) {
		if (fields == null) {
			fields = new LinkedHashMap<String, CustomFieldMetadata>();  
		}
		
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

	public boolean hasPKMember(String fieldName) {
		if(tablePk == null) {
			return false;
		}
		
		return tablePk.contains(fieldName);
	}
	
	/**
	 * Duplicates are not filtered, so adding a name twice repeats it in the primary key element
	 * and in the generated constraint.
	 */
	public void addPKMember(String fieldName) {
		if(tablePk == null) {
			tablePk = new ArrayList<String>();
		}
		
		tablePk.add(fieldName);
	}
	
	@SuppressWarnings("unchecked")
	public Element buildElement() throws Exception {
		Element result = new Element("instance");

		XMLUtils.setAttibuteIfNotEmpty(result, "name", instanceName);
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
			
			for(String field: tablePk) {
				Element memberElem = new Element(field);
				tablePkElem.addContent(memberElem);
				
			}
			
			tableInfo.addContent(tablePkElem);
		}

		
		if ((triggers != null) && (!triggers.isEmpty())) {
			Element triggersElem = new Element("triggers");
			
			for(TriggerScript t: triggers) {
				triggersElem.addContent(t.buildElement());
			}
			
			tableInfo.addContent(triggersElem);
		}
		
		result.addContent(tableInfo);
		
		if (fields != null) {
			Element fieldsElement = new Element("fields");
			for(CustomFieldMetadata f: fields.values()) {
				fieldsElement.addContent(f.buildElement());
			}
			result.addContent(fieldsElement);
		}
					
		
		if ((relationShip != null) && (!relationShip.isEmpty())) {
			Element relationShipElement = new Element("relationShip");
			for(CustomRelationShipMetadata rel: relationShip) {
				relationShipElement.addContent(rel.buildElement());
			}
			result.addContent(relationShipElement);
		}
		
		if ((references != null) && (!references.isEmpty())) {
			Element referencesElement = new Element("references");
			for(CustomReferenceMetadata ref: references) {
				referencesElement.addContent(ref.buildElement());
			}
			result.addContent(referencesElement);
		}
				
		if ((actions != null) && (!actions.isEmpty())) {
			Element actionsElement = new Element("actions");
			for(ActionMetadata act: actions) {
				actionsElement.addContent(act.buildElement());
			}
			result.addContent(actionsElement);
		}				

		if ((events != null) && (!events.isEmpty())) {
			Element eventsElement = new Element("events");
			for(ProgrammingEventMetadata evt: events) {
				eventsElement.addContent(evt.buildElement());
			}
			result.addContent(eventsElement);
		}				
		
		return result;
	}
	
	public String getCreateTableScript() throws Exception {
		// ${table.name} appears twice, in the table name and in the PK_ constraint name, and both
		// occurrences must be replaced. Example: table "T", fields A and B, key A gives CREATE
		// TABLE T (<A command>, <B command>, CONSTRAINT PK_T PRIMARY KEY (A)).
		StringBuffer buf = new StringBuffer("CREATE TABLE ${table.name} (${fields}, CONSTRAINT PK_${table.name} PRIMARY KEY (${pk.names}))");
		StringBuffer fieldsBuf = new StringBuffer();
		
		// Requires at least one field and a primary key to have been added; with either collection
		// null the loops throw NullPointerException.
		for(CustomFieldMetadata field: fields.values()) {
			// Calculated fields get no column in the table, so they are left out of the column
			// list.
			if (field.isCalculated()) {
				continue;
			}
			
			// The separator goes before every entry except the first, so skipped calculated fields
			// never leave a stray comma.
			if (fieldsBuf.length() > 0) {
				fieldsBuf.append(", ");
			}
			
			fieldsBuf.append(field.getSQLCommand());
		}
		
		StringBuffer pkBuf = new StringBuffer();
		
		for(String member: tablePk) {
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
	
	public java.lang.String getTableName() {
		return tableName;
	}
	
	public void setTableName(java.lang.String tableName) {
		this.tableName = tableName;
	}
	
	public java.lang.String getTableDescription() {
		return tableDescription;
	}
	
	public void setTableDescription(java.lang.String tableDescription) {
		this.tableDescription = tableDescription;
	}
	
	public java.lang.String getTelaDescription() {
		return telaDescription;
	}

	public void setTelaDescription(java.lang.String telaDescription) {
		this.telaDescription = telaDescription;
	}

	public java.lang.String getCategoria() {
		return category;
	}

	/**
	 * Sets the value written and read as the "category" element inside tableInfo.
	 */
	public void setCategoria(java.lang.String category) {
		this.category = category;
	}

	public java.lang.String getSequenceType() {
		return sequenceType;
	}

	public void setSequenceType(java.lang.String sequenceType) {
		this.sequenceType = sequenceType;
	}

	public java.lang.String getSequenceFieldName() {
		return sequenceFieldName;
	}

	public void setSequenceFieldName(java.lang.String sequenceFieldName) {
		this.sequenceFieldName = sequenceFieldName;
	}

	public java.lang.String getPresentationField() {
		return presentationField;
	}

	public void setPresentationField(java.lang.String presentationField) {
		this.presentationField = presentationField;
	}

	public Collection<String> getTablePk() {
		return tablePk;
	}

	public void setTablePk(Collection<String> tablePk) {
		this.tablePk = tablePk;
	}

	/**
	 * Throws NullPointerException when no field has been added, because the map is created only by
	 * addField. The returned collection is a view of the map's values.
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

	public Collection<ProgrammingEventMetadata> getEvents() {
		return events;
	}	

	/**
	 * Returns null when no triggers were loaded or imported, unlike getActions and getEvents,
	 * which return empty lists.
	 */
	public Collection<TriggerScript> getTriggers() {
		return triggers;
	}	
	
	public Collection<CustomReferenceMetadata> getReferences() {
		return references;
	}

	public String getTipoForm() {
		return tipoForm;
	}

	public void setTipoForm(String tipoForm) {
		this.tipoForm = tipoForm;
	}
	
}
