/*
 * Models a programmable event for an entity. Events of type "SP" name a stored procedure in the
 * dbCall element, and events of type "RJ" name a Java class in the javaCall element of a module.
 * An event is read from XML by build(Element) or from the TSIEVP rows of buildQuery by
 * build(ResultSet, ...), which also gathers procedure text and module jars. It is written back out
 * by buildElement and stored by saveAtDatabase, which skips events that exists finds already
 * present. The config element is shared by all of these and is changed in place when the event is
 * saved.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.metadata.DBObjectImporter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.Collection;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class ProgrammingEventMetadata {
	private String                description;
	private String                type;
	private String                moduleName;
	private String                entityName;
	private String                moduleResourceID;
	private String                resourceID;
	private String                procedureName;
	private String                javaClassName;
	private String                storedProcedure;
	private BigDecimal            ordem;

	private Element config;

	/**
	 * Selects every column for one instance, ordered by ORDEM, so events arrive in their run
	 * order. build(ResultSet, ...) reads DESCRICAO, TIPO, RESOURCEID, ORDEM and CONFIG from these
	 * rows.
	 */
	public static NativeSql buildQuery(JdbcWrapper jdbc) throws Exception {
		NativeSql query = new NativeSql(jdbc);

		query.appendSql(" SELECT "); 
		query.appendSql("       * "); 
		query.appendSql(" FROM "); 
		query.appendSql("       TSIEVP "); 
		query.appendSql(" WHERE "); 
		query.appendSql("       NOMEINSTANCIA = :NOMEINSTANCIA "); 
		query.appendSql(" ORDER BY ORDEM ");

		return query;
	}

	public static ProgrammingEventMetadata build(Element source) throws Exception {
		ProgrammingEventMetadata evt = new ProgrammingEventMetadata();

		// description and type are required. The other children are optional, and ordem is parsed
		// as a BigDecimal.
		evt.description = XMLUtils.getRequiredContentChildAsString(source, "description");
		evt.type        = XMLUtils.getRequiredAttributeAsString(source, "type");
		evt.entityName  = XMLUtils.getAttributeAsString(source, "entityName");
		evt.config      = source.getChild("eventConfig");
		evt.moduleName       = XMLUtils.getContentChildAsString(source, "moduleName");
		evt.moduleResourceID = XMLUtils.getContentChildAsString(source, "moduleResourceID");
		evt.resourceID       = XMLUtils.getContentChildAsString(source, "resourceID");
		evt.ordem = XMLUtils.getContentChildAsBigDecimal(source, "ordem");
		
		// The procedure text is chosen for the current database dialect. If that child is missing
		// or empty, the direct content of storedProcedure is used instead.
		Element storedProcedureEle = XMLUtils.getChild(source, "storedProcedure");
		if (storedProcedureEle != null) {
			if (ehOracle())   
				evt.storedProcedure = XMLUtils.getContentChildAsString(storedProcedureEle, "dbOracle");
			 else  
				evt.storedProcedure = XMLUtils.getContentChildAsString(storedProcedureEle, "dbMssql");
		}
		
		if (StringUtils.getEmptyAsNull(evt.storedProcedure) == null)
			evt.storedProcedure  = XMLUtils.getContentChildAsString(source, "storedProcedure");
		
		// The call target is copied out of eventConfig, so exists and createStoredProcedure can
		// compare or use it without parsing the config again.
		if ("SP".equals(evt.type)) {
			Element dbCallElem = XMLUtils.getRequiredChild(evt.config, "dbCall");
			evt.procedureName  = XMLUtils.getRequiredAttributeAsString(dbCallElem, "name");
		} else if ("RJ".equals(evt.type)) {
			Element javaCallElem = XMLUtils.getRequiredChild(evt.config, "javaCall");
			evt.javaClassName    = XMLUtils.getRequiredAttributeAsString(javaCallElem, "className");
		}

		return evt;
	}

	// dialect 0 is Oracle
	private static boolean ehOracle() throws Exception {
		return EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getDialect()==0;
	}

	/**
	 * Each row becomes one event, added to the instance in query order. The exporter collects the
	 * jar files of each referenced module.
	 */
	public static void build(CustomInstanceMetadata instance, ResultSet resultSet, JdbcWrapper jdbc, MetadataExporter exporter) throws Exception {
		ProgrammingEventMetadata evt = null; 
		while (resultSet.next()) { 
			evt = new ProgrammingEventMetadata();
			evt.description     = resultSet.getString("DESCRICAO");
			evt.type            = resultSet.getString("TIPO");
			evt.resourceID      = resultSet.getString("RESOURCEID");
			evt.ordem           = resultSet.getBigDecimal("ORDEM");
		 
			Clob clob = resultSet.getClob("CONFIG");
			if (clob != null) {
				SAXBuilder sax = new SAXBuilder();
				// External general and parameter entities are switched off, so the parser does not
				// resolve external references found in the stored CONFIG text.
				sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				InputSource input = new InputSource(clob.getCharacterStream());
				// The root is cloned so that it has no parent document. buildElement can then
				// attach it to a new element, which JDOM allows only for parentless elements.
				evt.config = (Element)sax.build(input).getRootElement().clone();
			}
			
			if (evt.config != null) {
				if ("SP".equals(evt.type)) {
					Element dbCallElem = XMLUtils.getRequiredChild(evt.config, "dbCall");
					evt.procedureName  = XMLUtils.getRequiredAttributeAsString(dbCallElem, "name");
					// The procedure's source is read from the database by name, so the exported
					// event carries its own definition.
					evt.storedProcedure = DBObjectImporter.getProcedureDefinition(evt.procedureName, jdbc);
				} else if ("RJ".equals(evt.type)) {
					Element javaCallElem = XMLUtils.getRequiredChild(evt.config, "javaCall");
					
					// codModulo is removed from the config because a module code is local to this
					// database. saveAtDatabase writes a new code after it has persisted the module
					// on the target side.
					Attribute att = javaCallElem.getAttribute("codModulo");
					att.detach();

					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					DynamicVO vo = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ModuloAdicional", new Object[] {StringUtils.convertToBigDecimal(att.getValue()) });
					evt.moduleName = vo.asString("DESCRMODULO");
					evt.moduleResourceID = vo.asString("RESOURCEID");
					String moduleHash = exporter.getMD5Identifier(evt.moduleResourceID);

					// Jars are attached only the first time a module hash is seen, so several
					// events sharing one module do not add its files twice.
					if (exporter.getJarsByModule(moduleHash) == null)
						for (DynamicVO voJar : vo.asCollection("ArquivoModulo"))
							exporter.addJarToModule(moduleHash, SessionFile.createSessionFile(voJar.asString("DESCRICAO"), "application/java-archive", voJar.asBlob("ARQUIVO")));
				}
			}
			
			instance.addEvent(evt);
		}
	}

	/**
	 * Uses the event's own entityName as the instance name, and creates nothing when exists finds
	 * an equivalent event.
	 */
	public void saveAtDatabase(EntityFacade dwfFacade, MetadataExporter exporter) throws Exception {
	  if (!exists(dwfFacade))
	  	saveAtDatabase(dwfFacade, this.entityName, exporter);
	}

	/**
	 * Events of the same instance without CONFIG, or of another type, are skipped. The first one
	 * whose type matches decides the result: for "RJ", module resource id and class name must both
	 * match; for "SP", the procedure name must match. A matching type other than these two keeps
	 * the loop going.
	 */
	private boolean exists(EntityFacade dwfFacade) throws Exception {
    Collection<DynamicVO> lstVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("EventoProgramavel", "this.NOMEINSTANCIA = ?", new Object[]{this.entityName}));
    
    for (DynamicVO evtVO:lstVO) {
    	char[] cfg = evtVO.asClob("CONFIG");
    	if (cfg == null) continue;
    	
    	Element cfgElem = XMLUtils.buildDocumentFromString(new String(cfg)).getRootElement();
    	String type = evtVO.asString("TIPO");
    	if (!type.equals(this.type)) continue;
			if ("RJ".equals(type)) {
				Element javaCallElem = XMLUtils.getRequiredChild(cfgElem, "javaCall");
				BigDecimal codModulo = XMLUtils.getAttributeAsBigDecimal(javaCallElem, "codModulo");
				// The stored config holds only a local module code, so the module's RESOURCEID is
				// looked up to compare it with this event's moduleResourceID.
				String moduleResourceID = NativeSql.getString("RESOURCEID", "TSIMOD", "CODMODULO = ?", new Object[] {codModulo});
				String className     = XMLUtils.getRequiredAttributeAsString(javaCallElem, "className");
				return this.moduleResourceID.equals(moduleResourceID) && this.javaClassName.equals(className);
			} 
			if ("SP".equals(type)) {
				Element dbCallElem = XMLUtils.getRequiredChild(cfgElem, "dbCall");
				String procName  = XMLUtils.getRequiredAttributeAsString(dbCallElem, "name");
			  return this.procedureName.equals(procName);
			}
    }
    
    return false;
	}

	public void saveAtDatabase(EntityFacade dwfFacade, String instanceName, MetadataExporter exporter) throws Exception {
		DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("EventoProgramavel");
		vo.setProperty("DESCRICAO", this.description);
		vo.setProperty("TIPO", this.type);
		vo.setProperty("NOMEINSTANCIA", instanceName);
		vo.setProperty("RESOURCEID", this.resourceID);
		vo.setProperty("ORDEM", this.ordem);
		// Every saved event is created active.
		vo.setProperty("ATIVO", "S");

		if (this.config != null) {
			// this.config is edited in place. After saving, it carries the target instance name
			// and, for "RJ", the newly persisted module code, and buildElement would emit those
			// values.
			if ("SP".equals(this.type)) {
				Element dbCallElem = XMLUtils.getRequiredChild(this.config, "dbCall");
				XMLUtils.setAttibuteValue(dbCallElem, "rootEntity", instanceName);
			} else if ("RJ".equals(this.type)) {
				Element javaCallElem = XMLUtils.getRequiredChild(this.config, "javaCall");
				// persistJavaModule runs before the config is serialized, so the stored CONFIG
				// refers to the module code on this database.
				XMLUtils.setAttibuteValue(javaCallElem, "codModulo", persistJavaModule(dwfFacade, exporter));
				XMLUtils.setAttibuteValue(javaCallElem, "entityName", instanceName);
			}

			String strConfig = XMLUtils.elementToString(this.config);
			vo.setProperty("CONFIG", strConfig.toCharArray());
		}

		dwfFacade.createEntity("EventoProgramavel", (EntityVO)vo);
	}

	public void createStoredProcedure(JdbcWrapper jdbc, MetadataExporter exporter) throws Exception {
		// Uses the procedure name and text gathered by either build method. Both may be null for
		// events that are not of type "SP".
		ActionMetadata.createStoredProcedure(jdbc, exporter, this.procedureName, this.storedProcedure);
	}

	private BigDecimal persistJavaModule(EntityFacade dwfFacade, MetadataExporter exporter) throws Exception {
		return ActionMetadata.persistJavaModule(dwfFacade, exporter, this.moduleResourceID, this.moduleName);
	}

	/**
	 * Only non-empty values are emitted, so an empty string and null read back the same way.
	 */
	public Element buildElement() throws Exception {
		Element result = new Element("event");

		XMLUtils.setAttibuteIfNotEmpty(result,  "type", this.type);
		if (StringUtils.getEmptyAsNull(this.description) != null)
			XMLUtils.addCDATAContentElement(result, "description", this.description);
		// this.config itself, not a copy, becomes a child of the new element. It must not be
		// attached to another parent when this runs, since JDOM refuses to add an element that
		// already has one.
		if (this.config != null)
			result.addContent(this.config);
		if (StringUtils.getEmptyAsNull(this.moduleName) != null)
			XMLUtils.addCDATAContentElement(result, "moduleName", this.moduleName);
		if (StringUtils.getEmptyAsNull(this.moduleResourceID) != null)
			XMLUtils.addCDATAContentElement(result, "moduleResourceID", this.moduleResourceID);
		if (StringUtils.getEmptyAsNull(this.resourceID) != null)
			XMLUtils.addCDATAContentElement(result, "resourceID", this.resourceID);
		if (StringUtils.getEmptyAsNull(this.storedProcedure) != null)
			XMLUtils.addCDATAContentElement(result, "storedProcedure", this.storedProcedure);
		// ordem is emitted as CDATA text, which build(Element) parses back into a BigDecimal.
		if (ordem != null)
			XMLUtils.addCDATAContentElement(result, "ordem", this.ordem);

		return result;
	}

	public String getModuleName() {
		return this.moduleName;
	}

	public String getType() {
		return this.type;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getModuleResourceID() {
		return this.moduleResourceID;
	}

	public void setModuleResourceID(String moduleResourceID) {
		this.moduleResourceID = moduleResourceID;
	}

	public String getResourceID() {
		return this.resourceID;
	}

	public void setResourceID(String resourceID) {
		this.resourceID = resourceID;
	}

	public String getProcedureName() {
		return this.procedureName;
	}

	public void setProcedureName(String name) {
		this.procedureName = name;
	}

	public String getStoredProcedure() {
		return this.storedProcedure;
	}

	public void setStoredProcedure(String storedProcedure) {
		this.storedProcedure = storedProcedure;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public BigDecimal getOrdem() {
		return ordem;
	}

	public void setOrdem(BigDecimal ordem) {
		this.ordem = ordem;
	}
}
