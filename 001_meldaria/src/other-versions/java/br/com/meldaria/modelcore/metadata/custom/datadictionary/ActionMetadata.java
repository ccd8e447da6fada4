/*
 * Moves button-action definitions of a custom instance between database rows, XML elements and a
 * target database. The ResultSet build turns rows from the TSIBTA query into objects. For "SP"
 * actions it also fetches the procedure source, and for "RJ" actions it registers the module's
 * jars on the shared MetadataExporter under an MD5 identifier of the module resource ID.
 * buildElement writes an action element and the Element build reads one back. On import,
 * saveAtDatabase creates a BotaoAcao entity and rewrites the config to the new instance name,
 * calling persistJavaModule first for "RJ". createStoredProcedure installs procedure source
 * according to the exporter's conflict choice.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.metadata.DBObjectImporter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class ActionMetadata {
	private String description;
	private String type;
	private String moduleName;
	private String moduleResourceID;
	private String procedureName;
	private String storedProcedure;
	/**
	 * Holds the actionConfig element; saveAtDatabase edits it in place and buildElement attaches
	 * it as a child.
	 */
	private Element config;

	/**
	 * Returns the query without running it; the caller binds NOMEINSTANCIA, and the ResultSet
	 * build reads the DESCRICAO, TIPO and CONFIG columns from its rows.
	 */
	public static NativeSql buildQuery(JdbcWrapper jdbc) throws Exception {
		NativeSql query = new NativeSql(jdbc);

		query.appendSql(" SELECT ");
		query.appendSql("       * ");
		query.appendSql(" FROM ");
		query.appendSql("       TSIBTA ");
		query.appendSql(" WHERE ");
		query.appendSql("       NOMEINSTANCIA = :NOMEINSTANCIA ");

		return query;
	}

	/**
	 * Reads back what buildElement writes; description and type are required, while the module and
	 * procedure children may be absent and then stay null.
	 */
	public static ActionMetadata build(Element source) throws Exception {
		ActionMetadata act = new ActionMetadata();

		act.description = XMLUtils.getRequiredContentChildAsString(source, "description");
		act.type = XMLUtils.getRequiredAttributeAsString(source, "type");
		act.config = source.getChild("actionConfig");
		act.moduleName = XMLUtils.getContentChildAsString(source, "moduleName");
		act.moduleResourceID = XMLUtils.getContentChildAsString(source, "moduleResourceID");
		act.storedProcedure = XMLUtils.getContentChildAsString(source, "storedProcedure");

		// Only "SP" needs procedureName, so only then must actionConfig contain a dbCall with a
		// name attribute; otherwise the required lookups fail.
		if ("SP".equals(act.type)){
			act.procedureName = XMLUtils.getRequiredAttributeAsString(XMLUtils.getRequiredChild(act.config,"dbCall"),"name");
		}

		return act;
	}

	/**
	 * Adds one action to instance per row; a null CONFIG leaves config null and skips every
	 * type-specific step below.
	 */
	public static void build(CustomInstanceMetadata instance,
							 ResultSet resultSet, JdbcWrapper jdbc, MetadataExporter exporter) throws Exception {
		ActionMetadata act = null;

		while (resultSet.next()) {
			act = new ActionMetadata();
			act.description = resultSet.getString("DESCRICAO");
			act.type = resultSet.getString("TIPO");

			Clob clob = resultSet.getClob("CONFIG");
			if (clob != null) {
				SAXBuilder sax = new SAXBuilder();
				// external entities and DTDs are never resolved for stored configs
				sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				InputSource input = new InputSource(clob.getCharacterStream());
				// The root is cloned so it has no parent Document, which lets buildElement later
				// add it under another element.
				act.config = (Element) sax.build(input).getRootElement().clone();
			}

			if (act.config != null) {
				if ("SP".equals(act.type)) {
					Element dbCallElem = XMLUtils.getRequiredChild(act.config, "dbCall");
					act.procedureName = XMLUtils.getRequiredAttributeAsString(dbCallElem, "name");
					// The procedure source is read from the source database so the exported action
					// can recreate it on import.
					act.storedProcedure = DBObjectImporter.getProcedureDefinition(act.procedureName, jdbc);
				} else if ("RJ".equals(act.type)) {
					Element javaCallElem = XMLUtils.getRequiredChild(act.config, "javaCall");

					Attribute att = javaCallElem.getAttribute("codModulo");
					// Module codes are local to the source database, so codModulo is removed from
					// the config; saveAtDatabase sets a fresh one from persistJavaModule.
					att.detach();

					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					DynamicVO vo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ModuloAdicional",
							new Object[]{StringUtils.convertToBigDecimal(att.getValue())});
					act.moduleName = vo.asString("DESCRMODULO");
					act.moduleResourceID = vo.asString("RESOURCEID");

					String moduleHash = exporter.getMD5Identifier(act.moduleResourceID);
					// Jars are gathered once per module: when another action already registered
					// jars under the same hash, this module's files are not added again.
					if (exporter.getJarsByModule(moduleHash) == null) {
						for (DynamicVO voJar : vo.asCollection("ArquivoModulo")) {
							exporter.addJarToModule(moduleHash, SessionFile.createSessionFile(voJar.asString("DESCRICAO"), "application/java-archive",
									voJar.asBlob("ARQUIVO")));
						}
					}
				}
			}

			instance.addAction(act);
		}
	}

	public void saveAtDatabase(EntityFacade dwfFacade, String instanceName, MetadataExporter exporter)
			throws Exception {
		// Types other than "SP", "SC" and "RJ" keep their config unchanged apart from
		// serialization.
		DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("BotaoAcao");
		vo.setProperty("DESCRICAO",this.description);
		vo.setProperty("TIPO", this.type);
		vo.setProperty("NOMEINSTANCIA", instanceName);

		if (this.config != null) {
			if ("SP".equals(this.type)) {
				Element dbCallElem = XMLUtils.getRequiredChild(this.config, "dbCall");
				// Points the call at the instance name the action is being saved under, not the
				// one it was exported from.
				XMLUtils.setAttibuteValue(dbCallElem, "rootEntity", instanceName);
			} else if ("SC".equals(this.type)) {
				Element runScriptElem = XMLUtils.getRequiredChild(this.config, "runScript");
				XMLUtils.setAttibuteValue(runScriptElem, "entityName", instanceName);
			} else if ("RJ".equals(this.type)) {
				Element javaCallElem = XMLUtils.getRequiredChild(this.config, "javaCall");

				// The module and its jars are persisted before the BotaoAcao entity is created, so
				// the code written here already exists.
				XMLUtils.setAttibuteValue(javaCallElem, "codModulo",
						ActionMetadata.persistJavaModule(dwfFacade, exporter, this.moduleResourceID, this.moduleName));
				XMLUtils.setAttibuteValue(javaCallElem, "entityName", instanceName);
			}

			String strConfig = XMLUtils.elementToString(this.config);
			// CONFIG is stored as the serialized XML text in a char array.
			vo.setProperty("CONFIG", strConfig.toCharArray());
		}

		dwfFacade.createEntity("BotaoAcao", (br.com.meldaria.jape.vo.EntityVO) vo);
	}

	public static void createStoredProcedure(JdbcWrapper jdbc, MetadataExporter exporter, String procedureName, String storedProcedure) throws Exception {
		// A null solution, meaning no choice was recorded, behaves like "OVERRIDE"; any other
		// value leaves the existing procedure untouched.
		String solution = exporter.getProceduresConflictSolution(procedureName);
		if (solution == null
				|| "OVERRIDE".equals(solution)) {
			DBObjectImporter.createProcedure(procedureName, storedProcedure, jdbc, true);
		}
	}

	public void createStoredProcedure(JdbcWrapper jdbc, MetadataExporter exporter) throws Exception {
		ActionMetadata.createStoredProcedure(jdbc, exporter, this.procedureName, this.storedProcedure);
	}

	/**
	 * Returns the CODMODULO of the module found by RESOURCEID, creating the module when none
	 * matches. With an existing module holding a.jar and exporter jars a.jar and b.jar, any
	 * solution other than "NONE" or "OVERRIDE" inserts only b.jar. "OVERRIDE" marks a.jar deleted
	 * and inserts both. "NONE" returns the code without touching jars.
	 */
	public static BigDecimal persistJavaModule(EntityFacade dwfFacade, MetadataExporter exporter,
			String moduleResourceID, String moduleName) throws Exception {
		Collection<PersistentLocalEntity> oldModule = dwfFacade.findByDynamicFinder(
				new FinderWrapper("ModuloAdicional", "this.RESOURCEID = ?", new Object[] { moduleResourceID }));

		BigDecimal codModule;
		Map<String, BigDecimal> existingJars = new HashMap<String, BigDecimal>();

		if (oldModule.isEmpty()) {
			DynamicVO moduleVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ModuloAdicional");

			moduleVO.setProperty("RESOURCEID", moduleResourceID);
			moduleVO.setProperty("DESCRMODULO", moduleName);

			PersistentLocalEntity ple = dwfFacade.createEntity("ModuloAdicional",
					(br.com.meldaria.jape.vo.EntityVO) moduleVO);
			moduleVO = (br.com.meldaria.jape.vo.DynamicVO) ple.getValueObject();
			codModule = moduleVO.asBigDecimal("CODMODULO");
		} else {
			// When several modules share the resource ID, only the first one returned is used.
			PersistentLocalEntity module = oldModule.iterator().next();
			DynamicVO moduleVO = (br.com.meldaria.jape.vo.DynamicVO) module.getValueObject();
			codModule = moduleVO.asBigDecimal("CODMODULO");

			String solution = exporter.getModuleConflictSolution(moduleResourceID);
			if ("NONE".equals(solution))
				return codModule;

			for (DynamicVO jarVO : moduleVO.<DynamicVO>asCollection("ArquivoModulo")) {
				if ("OVERRIDE".equals(solution)) {
					jarVO.setDeleted(true);
				} else {
					existingJars.put(jarVO.asString("DESCRICAO"), jarVO.asBigDecimal("CODJAR"));
				}
			}

			// Writes moduleVO back after the loop, handing the deletion marks set on its jar
			// collection to the entity.
			module.setValueObject((br.com.meldaria.jape.vo.EntityVO) moduleVO);
		}

		Collection<SessionFile> jars = exporter
				.getJarsByModule(exporter.getMD5Identifier(moduleResourceID));
		// With no jars registered for the module, only the module code is returned.
		if (jars != null) {
			for (SessionFile jar : jars) {
				String fileName = jar.getName();
				if (!existingJars.containsKey(fileName)) {
					DynamicVO jarVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ArquivoModulo");

					jarVO.setProperty("CODMODULO", codModule);
					jarVO.setProperty("DESCRICAO", fileName);
					jarVO.setProperty("ARQUIVO", jar.get());

					PersistentLocalEntity ple = dwfFacade.createEntity("ArquivoModulo",
							(br.com.meldaria.jape.vo.EntityVO) jarVO);
					jarVO = (br.com.meldaria.jape.vo.DynamicVO) ple.getValueObject();

					// Recording the inserted name means a file name repeated in the exporter's
					// collection is inserted only once.
					existingJars.put(fileName, jarVO.asBigDecimal("CODJAR"));
				}
			}
		}

		return codModule;
	}

	/**
	 * Produces the child names the Element build reads, skipping fields that are null or empty.
	 */
	public Element buildElement() throws Exception {
		Element result = new Element("action");

		XMLUtils.setAttibuteIfNotEmpty(result, "type", this.type);

		if (StringUtils.getEmptyAsNull(this.description) != null) {
			XMLUtils.addCDATAContentElement(result, "description", this.description);
		}
		if (this.config != null) {
			// The config element itself is attached, not a copy, so later edits to config show in
			// the returned element.
			result.addContent(this.config);
		}
		if (StringUtils.getEmptyAsNull(this.moduleName) != null) {
			XMLUtils.addCDATAContentElement(result, "moduleName", this.moduleName);
		}
		if (StringUtils.getEmptyAsNull(this.moduleResourceID) != null) {
			XMLUtils.addCDATAContentElement(result, "moduleResourceID", this.moduleResourceID);
		}
		if (StringUtils.getEmptyAsNull(this.storedProcedure) != null) {
			XMLUtils.addCDATAContentElement(result, "storedProcedure", this.storedProcedure);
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

	/**
	 * Set only for "SP" actions by either build method, from the dbCall name attribute.
	 */
	public String getProcedureName() {
		return procedureName;
	}

	public void setProcedureName(String name) {
		this.procedureName = name;
	}

	/**
	 * Holds the procedure source that createStoredProcedure passes to DBObjectImporter.
	 */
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
}
