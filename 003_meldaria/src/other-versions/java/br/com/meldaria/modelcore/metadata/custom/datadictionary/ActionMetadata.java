/*
 * Moves an action definition between an "action" XML element, rows of the TSIBTA table and new
 * "BotaoAcao" entities. The type code decides the extra work. "SP" actions carry a stored
 * procedure named by the config's dbCall element. "RJ" actions reference a Java module: on read,
 * its jars are gathered into the MetadataExporter; on write, they are persisted as ModuloAdicional
 * and ArquivoModulo entities. "SC" actions only get their entity name rewritten. The exporter is
 * the shared state: it keys jar lists by an MD5 identifier of the module resource ID and supplies
 * the conflict choices for modules and procedures.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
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
import java.util.HashMap;
import java.util.Map;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class ActionMetadata {

	private String description;
	private String type;
	private Element config;
	private String moduleName;
	private String moduleResourceID;
	private String procedureName;
	private String storedProcedure;

	/**
	 * The :NOMEINSTANCIA parameter must be bound before execution. Among the returned columns,
	 * DESCRICAO, TIPO and CONFIG are what the ResultSet build reads.
	 */
	public static NativeSql buildQuery(JdbcWrapper jdbc) throws Exception {
		NativeSql query  = new NativeSql(jdbc);
		query.appendSql(" SELECT ");
		query.appendSql("       * ");
		query.appendSql(" FROM ");
		query.appendSql("       TSIBTA ");
		query.appendSql(" WHERE ");
		query.appendSql("       NOMEINSTANCIA = :NOMEINSTANCIA ");
		return query;
	}

	/**
	 * Description and type go through the required helpers, and the module and procedure entries
	 * through optional ones. actionConfig may be absent, but an "SP" element must have
	 * actionConfig with a dbCall child carrying a name, because procedureName is taken from there.
	 */
	public static ActionMetadata build(Element source) throws Exception {
		ActionMetadata act = new ActionMetadata();

		act.description = XMLUtils.getRequiredContentChildAsString(source, "description");
		act.type = XMLUtils.getRequiredAttributeAsString(source, "type");
		act.config = source.getChild("actionConfig");
		act.moduleName = XMLUtils.getContentChildAsString(source, "moduleName");
		act.moduleResourceID = XMLUtils.getContentChildAsString(source, "moduleResourceID");
		act.storedProcedure = XMLUtils.getContentChildAsString(source, "storedProcedure");

		if ("SP".equals(act.type)) {
			act.procedureName = XMLUtils.getRequiredAttributeAsString(
					XMLUtils.getRequiredChild(act.config, "dbCall"), "name");
		}

		return act;
	}

	/**
	 * Consumes the ResultSet to its end, building one action per row and adding each to the
	 * instance in row order.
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
				// entidades externas não são resolvidas
				sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				InputSource input = new InputSource(clob.getCharacterStream());
				// The root is cloned so the stored element has no parent; JDOM refuses to add an
				// element that already has one, which buildElement later does.
				act.config = (Element) sax.build(input).getRootElement()
						.clone();
			}

			// Rows without CONFIG skip all type-specific work, leaving procedureName,
			// storedProcedure and module data null.
			if (act.config != null) {
				if ("SP".equals(act.type)) {
					Element dbCallElem = XMLUtils.getRequiredChild(act.config, "dbCall");
					act.procedureName = XMLUtils.getRequiredAttributeAsString(dbCallElem, "name");
					// The procedure source is read from the database so it travels with the
					// exported action.
					act.storedProcedure = DBObjectImporter.getProcedureDefinition(
							act.procedureName, jdbc);
				} else if ("RJ".equals(act.type)) {
					Element javaCallElem = XMLUtils.getRequiredChild(act.config, "javaCall");
					Attribute att = javaCallElem.getAttribute("codModulo");

					// Detaching codModulo keeps the local module code out of the exported config;
					// saveAtDatabase writes a fresh codModulo on import.
					att.detach();

					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					DynamicVO vo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO(
							"ModuloAdicional", new Object[] { StringUtils.convertToBigDecimal(att.getValue()) });

					act.moduleName = vo.asString("DESCRMODULO");
					act.moduleResourceID = vo.asString("RESOURCEID");

					String moduleHash = exporter.getMD5Identifier(act.moduleResourceID);

					// Jars are loaded only when no list exists yet for this module hash, so
					// several actions sharing one module do not add its jars twice.
					if (exporter.getJarsByModule(moduleHash) == null) {
						for (DynamicVO voJar : (Collection<DynamicVO>) vo.asCollection("ArquivoModulo")) {
							exporter.addJarToModule(
									moduleHash,
									SessionFile.createSessionFile(voJar.asString("DESCRICAO"),
											"application/java-archive", voJar.asBlob("ARQUIVO")));
						}
					}
				}
			}

			instance.addAction(act);
		}
	}

	public void saveAtDatabase(EntityFacade dwfFacade, String instanceName,
			MetadataExporter exporter) throws Exception {
		// Before CONFIG is serialised, the config is rewritten so its entity attribute names the
		// target instance.
		DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("BotaoAcao");

		vo.setProperty("DESCRICAO", description);
		vo.setProperty("TIPO", type);
		vo.setProperty("NOMEINSTANCIA", instanceName);

		if (config != null) {
			if ("SP".equals(type)) {
				Element dbCallElem = XMLUtils.getRequiredChild(config, "dbCall");
				XMLUtils.setAttibuteValue(dbCallElem, "rootEntity", instanceName);
			} else if ("SC".equals(type)) {
				Element runScriptElem = XMLUtils.getRequiredChild(config, "runScript");
				XMLUtils.setAttibuteValue(runScriptElem, "entityName", instanceName);
			} else if ("RJ".equals(type)) {
				Element javaCallElem = XMLUtils.getRequiredChild(config, "javaCall");
				// persistJavaModule creates or reuses the module first, and its code becomes the
				// new codModulo.
				XMLUtils.setAttibuteValue(javaCallElem, "codModulo",
						persistJavaModule(dwfFacade, exporter));
				XMLUtils.setAttibuteValue(javaCallElem, "entityName", instanceName);
			}

			String strConfig = XMLUtils.elementToString(config);
			vo.setProperty("CONFIG", strConfig.toCharArray());
		}

		dwfFacade.createEntity("BotaoAcao", (EntityVO) vo);
	}

	/**
	 * A null answer or "OVERRIDE" creates the procedure from the stored source; any other answer
	 * leaves the existing one untouched.
	 */
	public void createStoredProcedure(JdbcWrapper jdbc, MetadataExporter exporter) throws Exception {
		String solution = exporter.getProceduresConflictSolution(procedureName);
				
		if ((solution == null) || "OVERRIDE".equals(solution)) {
			DBObjectImporter.createProcedure(procedureName, storedProcedure, jdbc, true);
		}
	}

	/**
	 * Finds the module by RESOURCEID. If it exists, "NONE" returns its code unchanged, "OVERRIDE"
	 * marks every existing jar deleted, and any other answer keeps the existing jars and records
	 * them by name. If it does not exist, a new module is created. Exporter jars whose names were
	 * not recorded are then added. Example: existing a.jar and b.jar, exporter a.jar and c.jar,
	 * answer neither NONE nor OVERRIDE: only c.jar is created.
	 */
	private BigDecimal persistJavaModule(EntityFacade dwfFacade,
			MetadataExporter exporter) throws Exception {
		Collection<PersistentLocalEntity> oldModule = dwfFacade
				.findByDynamicFinder(new FinderWrapper("ModuloAdicional",
						"this.RESOURCEID = ?", new Object[] { moduleResourceID }));
		Map<String, BigDecimal> existingJars = new HashMap<String, BigDecimal>();
		BigDecimal codModule;

		if (!oldModule.isEmpty()) {
			// Only the first matching module is used.
			PersistentLocalEntity module = oldModule.iterator().next();
			DynamicVO moduleVO = (DynamicVO) module.getValueObject();
			
			codModule  = moduleVO.asBigDecimal("CODMODULO");
			
			String solution = exporter.getModuleConflictSolution(moduleResourceID);
			
			if ("NONE".equals(solution)) {
				return codModule;
			} else {
				for (DynamicVO jarVO : (Collection<DynamicVO>) moduleVO
						.asCollection("ArquivoModulo")) {
					if ("OVERRIDE".equals(solution)) {
						jarVO.setDeleted(true);
					} else {
						existingJars.put(jarVO.asString("DESCRICAO"),
							jarVO.asBigDecimal("CODJAR"));
					}
				}
				
				// Writes the VO back so the deletion flags reach the entity.
				module.setValueObject((EntityVO) moduleVO);
			}
		} else {
			DynamicVO moduleVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ModuloAdicional");

			moduleVO.setProperty("RESOURCEID", moduleResourceID);
			moduleVO.setProperty("DESCRMODULO", moduleName);

			PersistentLocalEntity ple = dwfFacade.createEntity("ModuloAdicional", (EntityVO) moduleVO);
			moduleVO = (DynamicVO) ple.getValueObject();
			
			codModule = moduleVO.asBigDecimal("CODMODULO");
		}

		Collection<SessionFile> jars = exporter.getJarsByModule(exporter.getMD5Identifier(moduleResourceID));

		if (jars != null) {
			for (SessionFile jar : jars) {
				String fileName = jar.getName();

				if (!existingJars.containsKey(fileName)) {
					DynamicVO jarVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ArquivoModulo");

					jarVO.setProperty("CODMODULO", codModule);
					jarVO.setProperty("DESCRICAO", fileName);
					jarVO.setProperty("ARQUIVO", jar.get());

					PersistentLocalEntity ple = dwfFacade.createEntity("ArquivoModulo", (EntityVO) jarVO);
					jarVO = (DynamicVO) ple.getValueObject();

					// Recording each new name stops a repeated file name in the exporter list from
					// being created twice.
					existingJars.put(fileName, jarVO.asBigDecimal("CODJAR"));
				}
			}
		}

		return codModule;
	}

	/**
	 * Reverses build(Element): the type attribute and the CDATA children appear only when
	 * non-empty, in the order description, config, module name, resource ID, procedure.
	 * procedureName is not written because build reads it back from dbCall. The config element
	 * itself is added, not a copy.
	 */
	public Element buildElement() throws Exception {
		Element result = new Element("action");

		XMLUtils.setAttibuteIfNotEmpty(result, "type", type);

		if (StringUtils.getEmptyAsNull(description) != null) {	
			XMLUtils.addCDATAContentElement(result, "description",
					description);
		}

		if (config != null) {
			result.addContent(config);
		}

		if (StringUtils.getEmptyAsNull(moduleName) != null) {
			XMLUtils.addCDATAContentElement(result, "moduleName", moduleName);
		}

		if (StringUtils.getEmptyAsNull(moduleResourceID) != null) {
			XMLUtils.addCDATAContentElement(result, "moduleResourceID",
					moduleResourceID);
		}

		if (StringUtils.getEmptyAsNull(storedProcedure) != null) {
			XMLUtils.addCDATAContentElement(result, "storedProcedure",
					storedProcedure);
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

}
