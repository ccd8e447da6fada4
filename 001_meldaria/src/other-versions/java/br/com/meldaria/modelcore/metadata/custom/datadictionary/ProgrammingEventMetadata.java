/*
 * Holds one programmable-event definition and moves it between three forms: an XML "event" element
 * (build(Element) and buildElement), rows of TSIEVP (buildQuery and the ResultSet build), and a
 * new EventoProgramavel entity (saveAtDatabase). Type "SP" events carry a procedure name taken
 * from the config's dbCall element plus the procedure source. Type "RJ" events point to a Java
 * module through javaCall's codModulo, and the module's jars are collected into the
 * MetadataExporter. The config element is shared state: the ResultSet build strips codModulo from
 * it, and saveAtDatabase writes fresh attribute values into it before storing it.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.metadata.DBObjectImporter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class ProgrammingEventMetadata {

	private String description;
	private String type;
	private String moduleName;
	private String moduleResourceID;
	private String resourceID;
	private String procedureName;
	private String storedProcedure;
	private BigDecimal ordem;
	
	/**
	 * Root of the event's configuration XML, or null when the event has none.
	 */
	private Element config;
	
	/**
	 * The caller must bind NOMEINSTANCIA. Rows come back ordered by ORDEM, which is the order in
	 * which the ResultSet build adds events to the instance.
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
	
	/**
	 * Reverses buildElement: description and type are required, and the other children are
	 * optional. For an SP event the procedure name is read from the name attribute of
	 * eventConfig's dbCall child, so that child must be present.
	 */
	public static ProgrammingEventMetadata build(Element source) throws Exception {
		ProgrammingEventMetadata evt = new ProgrammingEventMetadata();
		evt.description = XMLUtils.getRequiredContentChildAsString(source, "description");
		evt.type = XMLUtils.getRequiredAttributeAsString(source, "type");
		evt.config = source.getChild("eventConfig");
		evt.moduleName = XMLUtils.getContentChildAsString(source, "moduleName");
		evt.moduleResourceID = XMLUtils.getContentChildAsString(source, "moduleResourceID");
		evt.resourceID = XMLUtils.getContentChildAsString(source, "resourceID");
		evt.ordem = XMLUtils.getContentChildAsBigDecimal(source, "ordem");
		evt.storedProcedure = XMLUtils.getContentChildAsString(source, "storedProcedure");
		if("SP".equals(evt.type)) {
			evt.procedureName = XMLUtils.getRequiredAttributeAsString(XMLUtils.getRequiredChild(evt.config, "dbCall"), "name");
		}
		return evt;
	}
	
	/**
	 * Consumes every remaining row of the result set, creating a new event for each one and adding
	 * it to the instance in row order.
	 */
	public static void build(CustomInstanceMetadata instance, ResultSet resultSet, JdbcWrapper jdbc, MetadataExporter exporter) throws Exception {
		ProgrammingEventMetadata evt = null;
		while(resultSet.next()) {
			evt = new ProgrammingEventMetadata();
			evt.description = resultSet.getString("DESCRICAO");
			evt.type = resultSet.getString("TIPO");
			evt.resourceID = resultSet.getString("RESOURCEID"); 
			evt.ordem = resultSet.getBigDecimal("ORDEM");
			Clob clob = resultSet.getClob("CONFIG");
			// A null CONFIG column leaves config null, which skips all type-specific handling
			// below.
			if(clob != null) {
				SAXBuilder sax = new SAXBuilder();
				// external entities are never resolved
				sax.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
				InputSource input = new InputSource(clob.getCharacterStream());
				// The root element is cloned so that the copy has no parent document; JDOM only
				// lets an element without a parent be added under another element, as buildElement
				// does.
				evt.config = (Element)sax.build(input).getRootElement().clone();
			}
			if(evt.config != null) {
				if("SP".equals(evt.type)) {
					Element dbCallElem = XMLUtils.getRequiredChild(evt.config, "dbCall");
					evt.procedureName = XMLUtils.getRequiredAttributeAsString(dbCallElem, "name");
					// Only the procedure name is stored in the config; its source text is fetched
					// from the database so it can be exported with the event.
					evt.storedProcedure = DBObjectImporter.getProcedureDefinition(evt.procedureName, jdbc);
				} else if("RJ".equals(evt.type)) {
					Element javaCallElem = XMLUtils.getRequiredChild(evt.config, "javaCall");
					Attribute att = javaCallElem.getAttribute("codModulo");
					// The attribute is detached so the exported config no longer carries the local
					// module code. Its value can still be read after detaching, and saveAtDatabase
					// later writes a new codModulo.
					att.detach();
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					DynamicVO vo = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ModuloAdicional", new Object[] {StringUtils.convertToBigDecimal(att.getValue())});
					evt.moduleName = vo.asString("DESCRMODULO");
					evt.moduleResourceID = vo.asString("RESOURCEID");
					String moduleHash = exporter.getMD5Identifier(evt.moduleResourceID);
					// Jars are collected once per module hash, so a second RJ event that uses the
					// same module adds no duplicate jars.
					if(exporter.getJarsByModule(moduleHash) == null) {
						for(DynamicVO voJar : vo.asCollection("ArquivoModulo")) {
							exporter.addJarToModule(moduleHash, SessionFile.createSessionFile(voJar.asString("DESCRICAO"), "application/java-archive", voJar.asBlob("ARQUIVO")));
						}
					}
				}
			}
			instance.addEvent(evt);
		}
	}

	/**
	 * Writes config back as the character array of its XML string. Before that, the shared config
	 * element is changed in place: an SP event gets rootEntity set to the instance name, and an RJ
	 * event first persists its Java module and then gets the returned code and entityName.
	 */
	public void saveAtDatabase(EntityFacade dwfFacade, String instanceName, MetadataExporter exporter) throws Exception{
		DynamicVO vo = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("EventoProgramavel");
		vo.setProperty("DESCRICAO", description);
		vo.setProperty("TIPO", type);
		vo.setProperty("NOMEINSTANCIA", instanceName);
		vo.setProperty("RESOURCEID", resourceID);
		vo.setProperty("ORDEM", ordem);
		if(config != null) {
			if("SP".equals(type)) {
				Element dbCallElem = XMLUtils.getRequiredChild(config, "dbCall");
				XMLUtils.setAttibuteValue(dbCallElem, "rootEntity", instanceName);
			} else if("RJ".equals(type)) {
				Element javaCallElem = XMLUtils.getRequiredChild(config, "javaCall");
				XMLUtils.setAttibuteValue(javaCallElem, "codModulo", persistJavaModule(dwfFacade, exporter));
				XMLUtils.setAttibuteValue(javaCallElem, "entityName", instanceName);
			}
			String strConfig = XMLUtils.elementToString(config);
			vo.setProperty("CONFIG", strConfig.toCharArray());
		}
		dwfFacade.createEntity("EventoProgramavel", (EntityVO)vo);
	}
	
	/**
	 * Uses procedureName and storedProcedure, which are filled in only for SP events.
	 */
	public void createStoredProcedure(JdbcWrapper jdbc, MetadataExporter exporter) throws Exception {
		ActionMetadata.createStoredProcedure(jdbc, exporter, procedureName, storedProcedure);
	}
	
	private BigDecimal persistJavaModule(EntityFacade dwfFacade, MetadataExporter exporter) throws Exception {
		return ActionMetadata.persistJavaModule(dwfFacade, exporter, moduleResourceID, moduleName);
	}

	/**
	 * Child names match those read by build(Element), and null or empty strings are left out.
	 * procedureName is not written because it is read back from the config.
	 */
	public Element buildElement() throws Exception {
		Element result = new Element("event");
		XMLUtils.setAttibuteIfNotEmpty(result, "type", type);
		if(StringUtils.getEmptyAsNull(description) != null) {
			XMLUtils.addCDATAContentElement(result, "description", description);
		}
		if(config != null) {
			// The config element itself is attached, not a copy, so it becomes a child of the
			// result.
			result.addContent(config);
		}
		if(StringUtils.getEmptyAsNull(moduleName) != null) {
			XMLUtils.addCDATAContentElement(result, "moduleName", moduleName);
		}
		if(StringUtils.getEmptyAsNull(moduleResourceID) != null) {
			XMLUtils.addCDATAContentElement(result, "moduleResourceID", moduleResourceID);
		}
		if(StringUtils.getEmptyAsNull(resourceID) != null) {
			XMLUtils.addCDATAContentElement(result, "resourceID", resourceID);
		}
		if(StringUtils.getEmptyAsNull(storedProcedure) != null) {
			XMLUtils.addCDATAContentElement(result, "storedProcedure", storedProcedure);
		}
		if(ordem != null) {
			XMLUtils.addCDATAContentElement(result, "ordem", ordem);
		}
		return result;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public String getModuleResourceID() {
		return moduleResourceID;
	}

	public void setModuleResourceID(String moduleResourceID) {
		this.moduleResourceID = moduleResourceID;
	}

	public String getResourceID() {
		return resourceID;
	}

	public void setResourceID(String resourceID) {
		this.resourceID = resourceID;
	}

	public String getProcedureName() {
		return procedureName;
	}

	public void setProcedureName(String name) {
		this.procedureName = name;
	}

	public String getStoredProcedure() {
		return storedProcedure;
	}

	public void setStoredProcedure(String storedProcedure) {
		this.storedProcedure = storedProcedure;
	}

	public String getDescription() {
		return description;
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
