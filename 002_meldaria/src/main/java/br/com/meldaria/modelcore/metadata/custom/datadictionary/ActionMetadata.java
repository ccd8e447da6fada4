/*
 * Holds one action definition (description, type code, XML config, optional Java module and stored
 * procedure source) and moves it between XML, rows of table TSIBTA and the BotaoAcao entity. On
 * the XML-to-database path, build(Element) reads the XML. saveAtDatabase then writes the row,
 * calling persistJavaModule for type RJ, and createStoredProcedure installs the procedure text. On
 * the database-to-XML path, buildQuery selects an instance's rows, build(instance, resultSet, ...)
 * turns each row into an object and buildElement serialises it. The MetadataExporter is shared
 * between the steps: it holds the jars collected per module hash and the conflict solution chosen
 * for each name.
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

public class ActionMetadata{
	private String description;
	private String type;
	/**
	 * Root of the configuration XML; according to type, its dbCall, runScript or javaCall child is
	 * read and rewritten, and buildElement adds it as a child.
	 */
	private Element config;
	private String moduleName;
	private String moduleResourceID;
	private String procedureName;
	/**
	 * Full procedure source text, not its name; procedureName holds the name taken from the dbCall
	 * element.
	 */
	private String storedProcedure;
	
	/**
	 * Returns the query with the NOMEINSTANCIA parameter still unbound, so the caller must set it;
	 * the row-reading build expects columns DESCRICAO, TIPO and CONFIG.
	 */
	public static NativeSql buildQuery(JdbcWrapper jdbc) throws Exception
	{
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
	 * Description and the type attribute are read with the required variants; moduleName,
	 * moduleResourceID and storedProcedure use optional reads and stay null when absent.
	 */
	public static ActionMetadata build(Element source) throws Exception
	{
		ActionMetadata act = new ActionMetadata();
		
		act.description = XMLUtils.getRequiredContentChildAsString(source, "description");
		act.type = XMLUtils.getRequiredAttributeAsString(source, "type");
		// Kept without cloning, so the element stays attached to source, and saveAtDatabase's
		// attribute edits also change that tree.
		act.config = source.getChild("actionConfig");
		act.moduleName = XMLUtils.getContentChildAsString(source, "moduleName");
		act.moduleResourceID = XMLUtils.getContentChildAsString(source, "moduleResourceID");
		// A storedProcedure element may hold per-database variants; the child matching ehOracle's
		// result is taken.
		Element storedProcedureEle = XMLUtils.getChild(source, "storedProcedure");
		if (storedProcedureEle != null) {
			if (ehOracle()) {
				// Oracle
				act.storedProcedure = XMLUtils.getContentChildAsString(storedProcedureEle, "dbOracle");
			} else {
				// MS SQL
				act.storedProcedure = XMLUtils.getContentChildAsString(storedProcedureEle, "dbMssql");
			}
		}
		if (StringUtils.getEmptyAsNull(act.storedProcedure) == null) {
			// Pega storedProcedure caso não existam as tags "dbOracle" e/ou "dbMssql"
			act.storedProcedure = XMLUtils.getContentChildAsString(source, "storedProcedure");
		}
		
		// For SP, actionConfig must have a dbCall child whose name attribute becomes
		// procedureName; other types leave procedureName null.
		if ("SP".equals(act.type))
		{
			act.procedureName = XMLUtils.getRequiredAttributeAsString(XMLUtils.getRequiredChild(act.config,"dbCall"), "name");
		} 
		
		return act;
	}
	
	/**
	 * Compares the dialect of the DWF facade's JDBC wrapper to 0; build(Element) uses the result
	 * to choose between the dbOracle and dbMssql children.
	 */
	public static boolean ehOracle() throws Exception {
				return EntityFacadeFactory.getDWFFacade().getJdbcWrapper().getDialect() == 0;
	}
	
	/**
	 * Reads every remaining row of resultSet and adds one ActionMetadata per row to instance; the
	 * result set is not closed here.
	 */
	public static void build(CustomInstanceMetadata instance, ResultSet resultSet, JdbcWrapper jdbc, MetadataExporter exporter) throws Exception
	{		
		ActionMetadata act = null;
		
		while (resultSet.next())
		{
			act = new ActionMetadata();
			
			act.description = resultSet.getString("DESCRICAO");
			act.type = resultSet.getString("TIPO");
			
			// CONFIG holds XML in a CLOB; a null column leaves config null and skips all
			// type-specific handling below.
			Clob clob = resultSet.getClob("CONFIG");
			if (clob != null)
			{
				SAXBuilder sax = new SAXBuilder();
				// Não resolve entidades externas nem DTDs externos
				sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				InputSource input = new InputSource(clob.getCharacterStream());
				// The root is cloned so it has no parent Document and can later be added to the
				// element built in buildElement.
				act.config = (Element) sax.build(input).getRootElement().clone();
			}
			
			if (act.config != null)
			{
				if ("SP".equals(act.type))
				{
					//Recupero a procedure
					Element dbCallElem = XMLUtils.getRequiredChild(act.config,"dbCall");
					act.procedureName = XMLUtils.getRequiredAttributeAsString(dbCallElem, "name");
					// The procedure source is fetched from the database by name, so the exported
					// XML carries the code itself.
					act.storedProcedure = DBObjectImporter.getProcedureDefinition(act.procedureName, jdbc);
					
				} 
				else
				{
					if ("RJ".equals(act.type))
					{
						Element javaCallElem = XMLUtils.getRequiredChild(act.config,"javaCall");
						Attribute att = javaCallElem.getAttribute("codModulo");
						// The module code is removed from the exported config, and the module is
						// identified by RESOURCEID instead; saveAtDatabase writes a new codModulo
						// back.
						att.detach();
						
						EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
						DynamicVO vo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ModuloAdicional",
								new Object[] { StringUtils.convertToBigDecimal(att.getValue()) });
						
						act.moduleName = vo.asString("DESCRMODULO");
						act.moduleResourceID = vo.asString("RESOURCEID");
						
						// Jars are grouped under the MD5 identifier of the resource ID, so several
						// RJ actions sharing one module use the same bucket.
						String moduleHash = exporter.getMD5Identifier(act.moduleResourceID);
							
						//Importa os JARs somente se for necessário
						if (exporter.getJarsByModule(moduleHash) == null){			
							for (DynamicVO voJar : vo.asCollection("ArquivoModulo")){
								exporter.addJarToModule(moduleHash, SessionFile.createSessionFile(voJar.asString("DESCRICAO"),
										"application/java-archive", voJar.asBlob("ARQUIVO")));
							}
						} 
					}
				}
			}
			
			// Added even when config is null or the type is neither SP nor RJ.
			instance.addAction(act);
		}
	}
	           
	/**
	 * Each call inserts a new BotaoAcao row; nothing existing is looked up or updated.
	 */
	public void saveAtDatabase(EntityFacade dwfFacade, String instanceName, MetadataExporter exporter) throws Exception
	{
		DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("BotaoAcao");
		
		//Grava os dados
		vo.setProperty("DESCRICAO", description);
		vo.setProperty("TIPO", type);
		vo.setProperty("NOMEINSTANCIA", instanceName);
		// Before the config is stored, its entity attribute is rewritten to instanceName, so it
		// refers to the instance it is saved under.
		if (config != null)
		{
			//seta o nome da instância na configuração
			if ("SP".equals(type))
			{
				Element dbCallElem = XMLUtils.getRequiredChild(config,"dbCall");
				XMLUtils.setAttibuteValue(dbCallElem, "rootEntity", instanceName);
			} 
			else
			{
				if ("SC".equals(type))
				{
					Element runScriptElem = XMLUtils.getRequiredChild(config,"runScript");
					XMLUtils.setAttibuteValue(runScriptElem, "entityName", instanceName);
				}
				else
				{
					if ("RJ".equals(type))
					{
						Element javaCallElem = XMLUtils.getRequiredChild(config,"javaCall");
						// The module and its jars are saved first, and the returned CODMODULO
						// fills the attribute that was detached on export.
						XMLUtils.setAttibuteValue(javaCallElem, "codModulo",
								ActionMetadata.persistJavaModule(dwfFacade, exporter, moduleResourceID, moduleName));
						XMLUtils.setAttibuteValue(javaCallElem, "entityName", instanceName);
					}
				}
			}
			
			String strConfig = XMLUtils.elementToString(config);
			vo.setProperty("CONFIG", strConfig.toCharArray());
		}
		
		dwfFacade.createEntity("BotaoAcao", (EntityVO) vo);
	}
	
	/**
	 * A missing solution (null) counts as OVERRIDE. Example: "NONE" skips creation, while null or
	 * "OVERRIDE" calls createProcedure with true as its final argument.
	 */
	public static void createStoredProcedure(JdbcWrapper jdbc, MetadataExporter exporter, String procedureName, String storedProcedure) throws Exception{
		String solution = exporter.getProceduresConflictSolution(procedureName);
		if (solution == null || "OVERRIDE".equals(solution)) {
			DBObjectImporter.createProcedure(procedureName, storedProcedure, jdbc, true);
		}
	}
	
	public void createStoredProcedure(JdbcWrapper jdbc, MetadataExporter exporter) throws Exception
	{
		ActionMetadata.createStoredProcedure(jdbc, exporter, procedureName, storedProcedure);
	}
	
	/**
	 * Finds the ModuloAdicional by RESOURCEID, creating it when absent, and returns its CODMODULO.
	 * For an existing module, the exporter's solution decides what happens. NONE returns at once,
	 * and OVERRIDE marks every current jar deleted. Any other value, null included, keeps the
	 * current jars and records their names so that same-named files are not added again. Each jar
	 * in the module's MD5 bucket is then inserted unless its name is already recorded.
	 */
	public static BigDecimal persistJavaModule(EntityFacade dwfFacade, MetadataExporter exporter, String moduleResourceID, String moduleName) throws Exception{
		BigDecimal codModule;
		Collection<PersistentLocalEntity> oldModule = dwfFacade.findByDynamicFinder(new FinderWrapper(
				"ModuloAdicional", "this.RESOURCEID = ?", new Object[] { moduleResourceID }));
		
		Map<String,BigDecimal> existingJars = new HashMap<String,BigDecimal>();
		if (oldModule.isEmpty())
		{
			DynamicVO moduleVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ModuloAdicional");
			moduleVO.setProperty("RESOURCEID", moduleResourceID);
			moduleVO.setProperty("DESCRMODULO", moduleName);
			PersistentLocalEntity ple = dwfFacade.createEntity("ModuloAdicional", (EntityVO) moduleVO);
			moduleVO = (DynamicVO) ple.getValueObject();
			codModule = moduleVO.asBigDecimal("CODMODULO");
		} else {
			// When several modules share a RESOURCEID, only the first one returned is used.
			PersistentLocalEntity module = oldModule.iterator().next();
			DynamicVO moduleVO = (DynamicVO) module.getValueObject();
			codModule = moduleVO.asBigDecimal("CODMODULO");
			String solution = exporter.getModuleConflictSolution(moduleResourceID);
			if ("NONE".equals(solution)){
				// Nenhuma ação a ser tomada
				return codModule;
			} else {
				for(DynamicVO jarVO : moduleVO.asCollection("ArquivoModulo")) {
					if ("OVERRIDE".equals(solution)) {
						jarVO.setDeleted(true);
					} else {
						existingJars.put(jarVO.asString("DESCRICAO"), jarVO.asBigDecimal("CODJAR"));
					}
				}
				// Writes the value object back to the entity, carrying any jars marked deleted.
				module.setValueObject((EntityVO) moduleVO);
			}
		}
		
		Collection<SessionFile> jars = exporter.getJarsByModule(exporter.getMD5Identifier(moduleResourceID));

		if (jars != null){
			for (SessionFile jar : jars) {
				String fileName = jar.getName();
				if (!existingJars.containsKey(fileName)) {
					DynamicVO jarVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ArquivoModulo");
					jarVO.setProperty("CODMODULO", codModule);
					jarVO.setProperty("DESCRICAO", fileName);
					jarVO.setProperty("ARQUIVO", jar.get());
					PersistentLocalEntity ple = dwfFacade.createEntity("ArquivoModulo", (EntityVO) jarVO);
					jarVO = (DynamicVO) ple.getValueObject();
					// Recording the name means a second file with the same name in the bucket is
					// skipped.
					existingJars.put(fileName, jarVO.asBigDecimal("CODJAR"));
				}
			}
		}
		
		return codModule;
	}
	
	/**
	 * Builds the layout that build(Element) reads: the type attribute, then CDATA children for
	 * non-empty strings, with null or empty values omitted. storedProcedure is written as plain
	 * text, which build(Element) picks up through its fallback when no dbOracle or dbMssql child
	 * exists.
	 */
	public Element buildElement() throws Exception
	{
		Element result = new Element("action");
		
		XMLUtils.setAttibuteIfNotEmpty(result, "type", type);

		if (StringUtils.getEmptyAsNull(description) != null)
			XMLUtils.addCDATAContentElement(result, "description", description);
			
		if (config != null)
		{
			result.addContent(config);
		}
		if (StringUtils.getEmptyAsNull(moduleName) != null)
			XMLUtils.addCDATAContentElement(result, "moduleName", moduleName);
		if (StringUtils.getEmptyAsNull(moduleResourceID) != null)
			XMLUtils.addCDATAContentElement(result, "moduleResourceID", moduleResourceID);
		if (StringUtils.getEmptyAsNull(storedProcedure) != null) {
			XMLUtils.addCDATAContentElement(result, "storedProcedure", storedProcedure);
		}
		return result;
	}

	public String getModuleName() {
		return this.moduleName;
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

	public void setDescription(String description){
		this.description = description;
	}

}
