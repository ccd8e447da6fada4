/*
 * Loads one version of a workflow process definition from the database and turns it into an XML
 * element for export. The static load reads the process header and parses its BPMN diagram. It
 * then walks the diagram's extension elements to collect Java modules, stored procedure sources,
 * entity instances, additional fields, SMTP accounts and launcher menus with their parent chains.
 * Load edits the diagram tree in place and serializes it into xmlBpmn. buildElement must run after
 * load, because it reads the fields load fills and the static smtpExporter that load assigns. The
 * static verifica* and geraNomeProcessoNovo methods are standalone lookups that touch no instance
 * state.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.metadata.DBObjectImporter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.SessionFile;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.jdom.CDATA;
import org.jdom.Element;

public class ProcessMetadata {
    private String nameGrupo;
    private String xmlBpmn;
    private String nome;
    private String documentacao;
    /**
     * NUINSTANCIA values recorded by addInstance; the set keeps each instance once even when
     * several names resolve to the same parent.
     */
    private HashSet<BigDecimal> allEntities = new HashSet<>();    
    /**
     * NUCAMPO values recorded by addAdditionalFields, one at most per instance name.
     */
    private HashSet<BigDecimal> additionalFields = new HashSet<>();
    /**
     * Cache filled by getModulesJava and keyed by module code; the TreeMap makes buildElement and
     * the jar export visit modules in ascending code order.
     */
    private Map<BigDecimal, ModuloJava> modulos = new TreeMap<>();
    /**
     * Procedure name mapped to the definition text returned by DBObjectImporter; addProc fetches
     * each name only once.
     */
    private HashMap<String, String> procedures = new HashMap<>();
    private Collection<Permissions> permissions = new ArrayList<>();
    private Collection<CustomMenuMetadata> menus = new ArrayList<>();
    /**
     * Assigned anew by every load call and read by buildElement, so it holds whatever the most
     * recent load extracted, across all instances.
     */
    private static SmtpExporter smtpExporter = null;
    
    public ProcessMetadata(BigDecimal nuPrn) {
        List<BigDecimal> allMenus = new ArrayList<>();
    }

    /**
     * Builds the full metadata for process codPrn at the given version, or throws a registered
     * CORE_E06125 error when no such row exists. The diagram is mutated along the way, so the
     * serialized xmlBpmn differs from the stored XMLBPMN wherever resourceId or nomeInstancia
     * attributes were added.
     */
    public static ProcessMetadata load(JdbcWrapper jdbc, BigDecimal codPrn, BigDecimal versao, MetadataExporter metadataExporter)
            throws Exception {
      
       ProcessMetadata metadata = new ProcessMetadata(codPrn);
       
       NativeSql query = null;
       
       query = new NativeSql(jdbc);
       
       // Both code and version must match, so each call targets exactly one stored version of the
       // process.
       query.appendSql("SELECT * FROM TWFPRN WHERE CODPRN = :CODPRN AND VERSAO = :VERSAO");
       query.setNamedParameter("CODPRN", codPrn);
       query.setNamedParameter("VERSAO", versao);


			ResultSet rs = query.executeQuery();

			String xmlDiagrama = null;

			if (rs.next()) {
				metadata.nameGrupo = metadata.getGrupoName(jdbc, rs.getBigDecimal("NUGRUPO"));
				metadata.nome = rs.getString("NOME");
				metadata.documentacao = rs.getString("DOCUMENTACAO");

				xmlDiagrama = rs.getString("XMLBPMN");
                // The header result set and query are released here, before the diagram work below
                // opens its own queries on the same JdbcWrapper.
                rs.close();

                NativeSql.releaseResources(query);
				metadata.setPermissions(jdbc, codPrn);

				// This element tree is the one edited below and serialized at the end, so every
				// attribute added to it reaches the exported diagram.
				Element diagrama = XMLUtils.buildDocumentFromString(xmlDiagrama).getRootElement();
				List<Element> events = new ArrayList<>(
						XMLUtils.SimpleXPath.selectNodes(diagrama, "*//.//eventExtensionAttribute"));
				// For event extensions, tipoAcao "0" takes a module code from the formato
				// attribute and "1" takes a procedure name from the element text; any other value
				// is ignored.
				for (Element event : events) {
					String type = XMLUtils.getAttributeAsString(event, "tipoAcao");
					if ("0".equals(type)) {
						metadata.addModule(jdbc, event, XMLUtils.getAttributeAsBigDecimal(event, "formato"));
					} else if ("1".equals(type)) {
						metadata.addProc(jdbc, XMLUtils.getContentAsString(event));
					}
				}

				List<Element> serviceTasks = new ArrayList<Element>(
						XMLUtils.SimpleXPath.selectNodes(diagrama, "*//.//serviceTaskExtension"));
				// Service tasks use the same two codes, but read them from the type, module and
				// prcName attributes instead.
				for (Element task : serviceTasks) {
					String type = XMLUtils.getAttributeAsString(task, "type");
					if ("0".equals(type)) {
						metadata.addModule(jdbc, task, XMLUtils.getAttributeAsBigDecimal(task, "module"));
					} else if ("1".equals(type)) {
						metadata.addProc(jdbc, XMLUtils.getAttributeAsString(task, "prcName"));
					}
				}

				// Form names seed the set of instance names; the HashSet collapses repeats, so
				// each instance is queried once below.
				List<Element> forms = new ArrayList<Element>(
						XMLUtils.SimpleXPath.selectNodes(diagrama, "*//.//formExtensionAttribute"));
				HashSet<String> instanceNames = new HashSet<>();
				for (Element form : forms) {
					instanceNames.add(XMLUtils.getAttributeAsString(form, "name"));
				}

				List<Element> campos = new ArrayList<Element>(
						XMLUtils.SimpleXPath.selectNodes(diagrama, "*//.//variableExtensionAttribute"));
				for (Element campo : campos) {

					// Only variables whose type is "W" are examined, and each
					// variableExtensionAttribute is expected to carry a type attribute.
					if ("W".equals(campo.getAttribute("type").getValue())) {
						Collection<Element> properties = campo.getChildren();
						boolean hasSearchIdentity = false;
						boolean hasInstanceName = false;
						BigDecimal searchIdentityValue = null;
						for (Element property : properties) {
							String name = XMLUtils.getAttributeAsString(property, "name");
							if ("nomeInstancia".equals(name)) {
								String value = XMLUtils.getAttributeAsString(property, "value");
								if (StringUtils.isNotEmpty(value)) {
									hasInstanceName = true;
									instanceNames.add(value);
								}
							} else if ("searchIdentity".equals(name)) {
								hasSearchIdentity = true;
								searchIdentityValue = XMLUtils.getAttributeAsBigDecimal(property, "value");
							}
						}
						// When a variable has a searchIdentity but no non-empty nomeInstancia, the
						// name is looked up by instance code and written back as a new property.
						// For example, searchIdentity 42 with no name reads NOMEINSTANCIA of
						// TDDINS row 42, adds it to the set and appends it to the variable.
						if (!hasInstanceName && hasSearchIdentity) {
							String nomeInstancia = getInstanceName(searchIdentityValue);
							instanceNames.add(nomeInstancia);
							Element property = new Element("property", "bpmnsnk",
									"http://workflow.example/schema/bpmn/bpmnModeler");
							property.setAttribute("name", "nomeInstancia");
							property.setAttribute("value", nomeInstancia);
							campo.addContent(property);
						}
					}
				}
                
                
                // A fresh exporter scans this diagram for SMTP accounts, replacing the one left by
                // any earlier load.
                smtpExporter = new SmtpExporter();
				
				smtpExporter.extractContaDiagrama(diagrama,jdbc);
                
                // Each distinct instance name is resolved twice: once to its entity record and
                // once to an additional field of its table.
                for (String instance : instanceNames) {
					metadata.addInstance(jdbc, instance);
					
					metadata.addAdditionalFields(jdbc,instance);
				}

				// Carrega os menus
				NativeSql fcoQuery = new NativeSql(jdbc);
				// Statement reuse matters because loadParent runs this query once per menu level,
				// each time with a different NUCONTROLE.
				fcoQuery.setReuseStatements(true);
				fcoQuery.appendSql(" SELECT ");
				fcoQuery.appendSql("      CON.* ");
				fcoQuery.appendSql(" FROM ");
				fcoQuery.appendSql("      TRDFCO FCO ");
				fcoQuery.appendSql("      INNER JOIN TRDCON CON ON CON.NUCONTROLE = FCO.NUCONTROLE ");
				fcoQuery.appendSql(" WHERE ");
				fcoQuery.appendSql("      NUCONTROLEFILHO = :NUCONTROLE AND ");
				// Looks up the control that holds the given control as a child, limited to types
				// MN and FB; loadParent uses only the first row in ORDEM order.
				fcoQuery.appendSql("      TIPOCONTROLE IN ('MN', 'FB') ");
				fcoQuery.appendSql(" ORDER BY ");
				fcoQuery.appendSql("      ORDEM ASC ");

				NativeSql propQuery = CustomMenuMetadata.buildPropertiesQuery(jdbc);
				propQuery.setReuseStatements(true);

				// Keyed by control number, so an ancestor shared by several launchers is built
				// once; insertion order fixes the order of the root menus added below.
				LinkedHashMap<BigDecimal, CustomMenuMetadata> loaded = new LinkedHashMap<>();

                // Procura lançadores do processo
                NativeSql queryLancador = new NativeSql(jdbc);
                queryLancador.appendSql(" SELECT CON.*, EVE.ONCLICK FROM TRDCON CON");
                queryLancador.appendSql(" 	INNER JOIN TRDPCO PCO ON (PCO.NUCONTROLE = CON.NUCONTROLE AND pco.NOME = 'tipoLancador' and pco.valor = 'IP')");
                queryLancador.appendSql(" 	INNER JOIN TRDEVE EVE ON (EVE.NUCONTROLE = CON.NUCONTROLE)");
                queryLancador.appendSql(" WHERE EVE.ONCLICK LIKE :CODPRNSTRING");
                // Matches any launcher whose onclick text contains the process code. For codPrn 15
                // the pattern is "%StartingProcessLaucher%codprn=15%".
                queryLancador.setNamedParameter("CODPRNSTRING", "%StartingProcessLaucher%codprn=" + codPrn + "%");

                rs = queryLancador.executeQuery();

				// Each launcher is built with its properties and stored, then its chain of
				// ancestors is built and linked upward.
				while (rs.next()) {
					CustomMenuMetadata lancador = buildMenu(rs.getBigDecimal("NUCONTROLE"), propQuery);
					loaded.put(lancador.getNuControle(), lancador);
					loadParent(lancador, fcoQuery, propQuery, loaded);
				}
				
				rs.close();
				
				NativeSql.releaseResources(queryLancador);
				NativeSql.releaseResources(fcoQuery);
				NativeSql.releaseResources(propQuery);

				// Adiciona somente os menus raiz
				for (CustomMenuMetadata m : loaded.values()) {
					if (m.getParent() == null) {
						metadata.getMenus().add(m);
					}
				}

				// Every jar of every collected module is attached to the exporter under an
				// identifier derived from the module's name.
				if (metadata.modulos.size() > 0) {
					for (ModuloJava modulo : metadata.modulos.values()) {
						for (ModuloJava.ArquivoJar jar : modulo.getJars()) {
							metadataExporter.addJarToModule(metadataExporter.getMD5Identifier(modulo.getNome()),
									SessionFile.createSessionFile(jar.descricao, "application/java-archive", jar.arquivo));
						}
					}
				}
				// Serialization happens last, after every edit to the diagram tree.
				metadata.xmlBpmn = XMLUtils.getXMLString(diagrama, "UTF-8");
				return metadata;
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06125",
						new Exception(i18n("processoInexistente")));
			}
	}

    /**
     * Single-value lookup of an instance name by its NUINSTANCIA.
     */
    private static String getInstanceName(BigDecimal instanceCode) throws Exception {
        return NativeSql.getString("NOMEINSTANCIA", "TDDINS", "NUINSTANCIA = ?", instanceCode);
    }
    
    /**
     * Resolves the module through the cache, then stamps the module's RESOURCEID on the diagram
     * tag as resourceId, so the exported diagram refers to modules by that value rather than by
     * code.
     */
    private void addModule(JdbcWrapper jdbc, Element tag, BigDecimal moduloCode) throws Exception {
		ModuloJava modulo = getModulesJava(jdbc, moduloCode);
		tag.setAttribute("resourceId", modulo.getNome());
    }
    
    /**
     * Null names are skipped, and a name already in the map is not fetched again.
     */
    private void addProc(JdbcWrapper jdbc, String procName) throws Exception {
        if (procName == null || procedures.containsKey(procName)) {
            return;
        }

        procedures.put(procName, DBObjectImporter.getProcedureDefinition(procName, jdbc));
    }
    
    /**
     * Finds a field flagged ADICIONAL = 'S' on the table behind the named instance, only when that
     * table itself has no ADICIONAL flag. Only the first matching row's NUCAMPO is kept, even when
     * several fields match.
     */
    private void addAdditionalFields(JdbcWrapper jdbc, String entityName) throws Exception{
      
        NativeSql queryInstancia= new NativeSql(jdbc);
        
        try {
            queryInstancia.setReuseStatements(true);
			queryInstancia.appendSql(" SELECT ");
			queryInstancia.appendSql(" 	TC.NUCAMPO ");
			queryInstancia.appendSql(" FROM ");
			queryInstancia.appendSql(" 	TDDCAM TC ");
			queryInstancia.appendSql(" INNER JOIN TDDINS INS ON ");
			queryInstancia.appendSql(" 	INS.NOMETAB = TC.NOMETAB ");
			queryInstancia.appendSql(" INNER JOIN TDDTAB TAB ON ");
			queryInstancia.appendSql(" 	TAB.NOMETAB = TC.NOMETAB ");
			queryInstancia.appendSql(" WHERE ");
			queryInstancia.appendSql(" 	INS.NOMEINSTANCIA = :NOMEINSTANCIA ");
			queryInstancia.appendSql(" 	AND TC.ADICIONAL = 'S' ");
            queryInstancia.appendSql(" 	AND TAB.ADICIONAL IS NULL ");
            queryInstancia.setNamedParameter("NOMEINSTANCIA", entityName);
            
            ResultSet rs = queryInstancia.executeQuery();
            
            if (rs.next()) {
                this.additionalFields.add(rs.getBigDecimal("NUCAMPO"));
            }
            
            rs.close();
           
        } finally{
            NativeSql.releaseResources(queryInstancia);
        }
    }
    
    /**
     * Resolves the named instance to its parent when NUINSTANCIAPAI is set, or to itself
     * otherwise, and records that NUINSTANCIA only if the resolved row is flagged ADICIONAL = 'S'.
     * For example, a name whose row has parent 7 records 7, but only when row 7 is flagged.
     */
    private void addInstance(JdbcWrapper jdbc, String entityName) throws Exception{
      
        NativeSql queryInstancia= new NativeSql(jdbc);
        
        try {
            queryInstancia.setReuseStatements(true);
            queryInstancia.appendSql(" SELECT ");
            queryInstancia.appendSql("     NUINSTANCIA ");
            queryInstancia.appendSql(" FROM ");
            queryInstancia.appendSql("     TDDINS ");
            queryInstancia.appendSql(" WHERE ");
            queryInstancia.appendSql("     ADICIONAL = 'S' AND ");
            queryInstancia.appendSql("     NUINSTANCIA = (SELECT ");
            queryInstancia.appendSql("           CASE ");
            queryInstancia.appendSql("              WHEN NUINSTANCIAPAI IS NOT NULL THEN ");
            queryInstancia.appendSql("                  NUINSTANCIAPAI ELSE NUINSTANCIA ");
            queryInstancia.appendSql("              END ");
            queryInstancia.appendSql("     FROM TDDINS WHERE NOMEINSTANCIA = :NOMEINSTANCIA )");
            queryInstancia.setNamedParameter("NOMEINSTANCIA", entityName);
           
            ResultSet rs = queryInstancia.executeQuery();
            
            if (rs.next()) {
                this.allEntities.add(rs.getBigDecimal("NUINSTANCIA"));
            }
            
            rs.close();
            
        } finally{
            NativeSql.releaseResources(queryInstancia);
        }
    }

    /**
     * Returns the DESCRICAO of the group, or an empty string when no TWFGRU row has that number.
     */
    private String getGrupoName(JdbcWrapper jdbc, BigDecimal nuGrupo) throws Exception{
        String nomeGrupo = "";
        
        NativeSql queryInstancia= new NativeSql(jdbc);
       
        try {
            queryInstancia.setReuseStatements(true);
            queryInstancia.appendSql("  SELECT ");
            queryInstancia.appendSql("     * ");
            queryInstancia.appendSql(" FROM ");
            queryInstancia.appendSql("     TWFGRU ");
            queryInstancia.appendSql(" WHERE NUGRUPO = :NUGRUPO ");
            queryInstancia.setNamedParameter("NUGRUPO", nuGrupo);
           
           ResultSet rs = queryInstancia.executeQuery();
           
           if (rs.next()) {
               nomeGrupo = rs.getString("DESCRICAO");
           }
           
           rs.close();
       } finally{
           NativeSql.releaseResources(queryInstancia);
       }
       
       return nomeGrupo;
   }

    /**
     * propQuery returns one row per property of the control. The header columns are set again on
     * every row, while each row adds one NOME/VALOR property. With no rows, the menu carries only
     * its control number. Every menu built here is marked for forced export.
     */
    private static CustomMenuMetadata buildMenu(BigDecimal nuControle, NativeSql propQuery) throws Exception {
        CustomMenuMetadata menu= new CustomMenuMetadata(nuControle);
        
        propQuery.setNamedParameter("NUCONTROLE", nuControle);
        ResultSet rs = propQuery.executeQuery();

        while (rs.next()) {
            menu.setAdicional("S".equals(rs.getString("ADICIONAL")));
            menu.setName(rs.getString("SYSTEMNAME"));
            menu.setTipo(rs.getString("TIPOCONTROLE"));
            menu.setDescription(rs.getString("DESCRCONTROLE"));
            menu.addProperty(rs.getString("NOME"), rs.getString("VALOR"));
        }

        menu.setForceExport(true);
        rs.close();
        return menu;
    }

    /**
     * Climbs the menu tree one level per call, linking node under its parent. It stops when a
     * control has no parent row, or when the parent is already in loaded, because that parent's
     * ancestors were handled when it was first built. For a chain A under B under C, a call on A
     * builds B, recurses to build C, and then adds A to B.
     */
    private static void loadParent(CustomMenuMetadata node, NativeSql fcoQuery, NativeSql propQuery,
            HashMap<BigDecimal, CustomMenuMetadata> loaded) throws Exception {
        
        fcoQuery.setNamedParameter("NUCONTROLE", node.getNuControle());

        ResultSet rs = fcoQuery.executeQuery();

        BigDecimal nuControlePai = null;

        if (rs.next()) {
            nuControlePai = rs.getBigDecimal("NUCONTROLE");
        }

        rs.close();

        if (nuControlePai != null) {
            // A parent already built, for example by another launcher, is reused, so it gains this
            // node as a further child instead of being rebuilt.
            CustomMenuMetadata parent = loaded.get(nuControlePai);
            if (parent == null) {
                parent = buildMenu(nuControlePai, propQuery);
                loaded.put(nuControlePai, parent);
                loadParent(parent,fcoQuery, propQuery, loaded);
            }

            parent.addChild(node);
        }
    }

    /**
     * Assembles the export element from state filled by load, in this order: group, name, Base64
     * diagram, documentation, stored procedures, optional SMTP accounts, Java modules, then one
     * permission element per permission row.
     */
    public Element buildElement() throws Exception {
        Element processElement = new Element("process");

        Element grupo = new Element("grupo");

        grupo.addContent(new CDATA(nameGrupo));

        processElement.addContent(grupo);
        
        XMLUtils.addCDATAContentElement(processElement, "name", nome);
        // The diagram XML is Base64 encoded, so its markup travels as opaque text inside the CDATA
        // instead of being nested as elements.
        XMLUtils.addCDATAContentElement(processElement, "diagram", new String(Base64.encodeBase64(xmlBpmn.getBytes())));
        XMLUtils.addCDATAContentElement(processElement, "documentacao", documentacao);

        Element dbObjects = new Element("dBObjects");
        for (Map.Entry<String, String> procedure : procedures.entrySet()) {
            Element storeProcedure= new Element("storedProcedure");
            XMLUtils.addAttributeElement(storeProcedure, "name", procedure.getKey());
            storeProcedure.addContent(new CDATA(procedure.getValue().toString()));
            dbObjects.addContent(storeProcedure);
        }
        processElement.addContent(dbObjects);

        // Reads the shared exporter assigned by the latest load; the SMTP section is added only
        // when that exporter found accounts.
        if (smtpExporter.hasContasSmtp()){
			processElement.addContent(smtpExporter.buildElement());
		}
        
        Element javaModules = new Element("javaModules");
        
        // Each module is written with its resource ID as an attribute and its description as the
        // name; jar contents are not written here.
        for (ModuloJava modulo : this.modulos.values()) {
            Element moduleElement = new Element("module");
            
            XMLUtils.addAttributeElement(moduleElement, "resourceID", modulo.getNome());
            
            Element nameElement = XMLUtils.buildCDATAElement("name", modulo.getDescricao());
            
            moduleElement.addContent(nameElement);
            
            javaModules.addContent(moduleElement);            
        }
        processElement.addContent(javaModules);
       
        for (Permissions permission : permissions) {
            Element permissionElement = new Element("permission");
            
            XMLUtils.addAttributeElement(permissionElement, "edit", permission.edit);
            XMLUtils.addAttributeElement(permissionElement, "code", permission.code);
            XMLUtils.addAttributeElement(permissionElement, "lauch", permission.lauch);
            XMLUtils.addAttributeElement(permissionElement, "share", permission.share);
            XMLUtils.addAttributeElement(permissionElement, "type", permission.type);
            XMLUtils.addAttributeElement(permissionElement, "name", permission.name);

            processElement.addContent(permissionElement);
        }
        
        return processElement;
    }

    public Collection<BigDecimal> getAllEntities() {
        return allEntities;
    }

    /**
     * Returns true as soon as any TDDINS row carries the given instance name.
     */
    public static boolean verificaExistenciaInstances(String instance,JdbcWrapper jdbc) throws Exception {

        boolean existe = false;

        NativeSql query = new NativeSql(jdbc);
        query.appendSql(" SELECT ");
        query.appendSql("     * FROM TDDINS");
        query.appendSql(" WHERE NOMEINSTANCIA = :INSTANCE ");
        query.setNamedParameter("INSTANCE", instance);

        ResultSet rs = query.executeQuery();
        if (rs.next()) {
            existe = true;
        }
        return existe;
    }
    
    /**
     * Returns true when any TSISMTP row has the given user.
     */
    public  static boolean verificaExistenciaContaSmtp(String usuario,JdbcWrapper jdbc) throws Exception {

        boolean existe = false;

        NativeSql query = new NativeSql(jdbc);
        query.appendSql(" SELECT ");
        query.appendSql("     * FROM TSISMTP");
        query.appendSql(" WHERE USUARIO = :USUARIO ");
        query.setNamedParameter("USUARIO", usuario);

        ResultSet rs = query.executeQuery();
        if (rs.next()) {
            existe = true;
        }
        return existe;
    }

    /**
     * Checks the database catalog for a trigger by name: dialect code 0 queries USER_TRIGGERS by
     * TRIGGER_NAME, and every other dialect queries SYS.TRIGGERS by NAME.
     */
    public static boolean verificaExistenciaTriggers(String triggerName,JdbcWrapper jdbc) throws Exception {

        boolean existe = false;

        NativeSql query = new NativeSql(jdbc);

        if (jdbc.getDialect() == 0) {
            query.appendSql(" SELECT * ");
            query.appendSql("     FROM USER_TRIGGERS");
            query.appendSql(" WHERE TRIGGER_NAME = :TRIGGER_NAME");
        } else {
            query.appendSql(" SELECT *");
            query.appendSql(" 	FROM SYS.TRIGGERS");
            query.appendSql(" WHERE NAME = :TRIGGER_NAME");
        }
        query.setNamedParameter("TRIGGER_NAME", triggerName);

        ResultSet rs = query.executeQuery();
        if (rs.next()) {
            existe = true;
        }
        return existe;
    }

    /**
     * The result is inverted: true means no TWFGRU row has this description, false means one
     * exists.
     */
    public static boolean verificaGrupo(String grupoName,JdbcWrapper jdbc) throws Exception {

        boolean naoExiste = true;

        NativeSql query = new NativeSql(jdbc);
        query.appendSql("  SELECT *");
        query.appendSql(" 	FROM TWFGRU");
        query.appendSql("  WHERE DESCRICAO = :DESCRICAO");
        query.setNamedParameter("DESCRICAO", grupoName);

        ResultSet rs = query.executeQuery();
        if (rs.next()) {
            naoExiste = false;
        }
        return naoExiste;
    }

    /**
     * Picks a process name that does not collide with existing ones. The "_" wildcard matches
     * names with exactly one character in parentheses, and the earliest created by DHCRIACAO
     * supplies the number to increment. For example, with "Compras(2)" found, the result is
     * "Compras(3)". If none matches but "Compras" itself exists, the result is "Compras(1)";
     * otherwise the name is returned unchanged.
     */
    public static String geraNomeProcessoNovo(String nome, JdbcWrapper jdbc) throws Exception {
        String nomeProcesso = nome;
        NativeSql query = new NativeSql(jdbc);
        query.appendSql("  SELECT *   ");
        query.appendSql(" 	FROM TWFPRN ");
        query.appendSql("  WHERE NOME like :NOMECONFITO ");
        query.appendSql("  ORDER BY DHCRIACAO");
        query.setNamedParameter("NOMECONFITO", nomeProcesso + "(_)");
        ResultSet rs = query.executeQuery();
        if (rs.next()) {
            // A character between the parentheses that is not a digit makes parseInt throw
            // NumberFormatException.
            int versao = Integer.parseInt(StringUtils.substringBetween(rs.getString("NOME"), "(", ")"));
            versao++;
            nomeProcesso = nomeProcesso + "(" + versao + ")";
        } else {
            query = new NativeSql(jdbc);
            query.appendSql("  SELECT *   ");
            query.appendSql(" 	FROM TWFPRN ");
            query.appendSql("  WHERE NOME = :NOME");
            query.appendSql("  ORDER BY DHCRIACAO");
            query.setNamedParameter("NOME", nomeProcesso);
            rs = query.executeQuery();
            if (rs.next()) {
                nomeProcesso = nomeProcesso + "(1)";
            }
        }

        return nomeProcesso;
    }

    /**
     * Returns true when any TSIMOD row has this module description.
     */
    public static boolean verificaExistenciaModulesJar(String instance,JdbcWrapper jdbc) throws Exception {

        boolean existe = false;

        NativeSql query = new NativeSql(jdbc);
        query.appendSql(" SELECT ");
        query.appendSql("     * FROM TSIMOD");
        query.appendSql(" WHERE DESCRMODULO = :DESCRMODULO ");
        query.setNamedParameter("DESCRMODULO", instance);

        ResultSet rs = query.executeQuery();

        if (rs.next()) {
            existe = true;
        }
        return existe;
    }

    /**
     * Appends one Permissions entry per user or group row granted on the process. The query runs
     * through the JdbcWrapper of the DWF entity facade, which replaces the jdbc argument. User
     * rows are joined on both CODUSU and TIPUSUGRU.
     */
    public void setPermissions(JdbcWrapper jdbc, BigDecimal cdPrn) throws Exception {
        NativeSql query = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            query = new NativeSql(jdbc);
                query.appendSql(" SELECT  ");
                query.appendSql("    * ");
                query.appendSql(" FROM ");
                query.appendSql("    TWFCPN CPN ");
                query.appendSql(" JOIN ");
                query.appendSql("    VSIUSU USU ");
                query.appendSql(" ON ");
                query.appendSql("    CPN.CODUSU  = USU.CODUSU "); 
                query.appendSql("    AND CPN.TIPUSUGRU = USU.TIPUSUGRU ");
                query.appendSql(" WHERE ");
                    query.appendSql("    CPN.CODPRN = :CODPRN ");
                query.setNamedParameter("CODPRN", cdPrn); 

            ResultSet rs = query.executeQuery();

            while (rs.next()) {
                Permissions permission = new Permissions(rs.getString("PERMITEEDICAO"),
                                                         rs.getString("PERMITECOMPARTILHAR"),
                                                         rs.getString("PERMITEINICIAR"),
                                                         rs.getBigDecimal("CODUSU"),
                                                         rs.getString("TIPUSUGRU"),
                                                         rs.getString("NOMEUSU"));

                this.permissions.add(permission);
            }

            rs.close();
            
            NativeSql.releaseResources(query);
        } finally {
            NativeSql.releaseResources(query);
        }
    }

    public Collection<CustomMenuMetadata> getMenus() {
        return menus;
    }

    /**
     * Holds the permission flags and the user or group identity exactly as read, as strings apart
     * from the code; buildElement copies each value into an attribute.
     */
    private static class Permissions {
        private String edit;
        private String share;
        private String lauch;
        private BigDecimal code;
        private String type;
        private String name;

        public Permissions(String edit, String share, String lauch, BigDecimal code, String type, String name) {
            this.edit = edit;
            this.share = share;
            this.lauch = lauch;
            this.code = code;
            this.type = type;
            this.name = name;
        }
    }
  
    /**
     * Returns the cached module for the code, loading it on first request. The empty module is
     * cached before the query runs, so a code with no TSIMOD row stays cached as an empty module
     * and is not queried again. Jars are loaded only on that first request.
     */
    public ModuloJava getModulesJava(JdbcWrapper jdbc, BigDecimal codModulo) throws Exception {
        ModuloJava modulo = modulos.get(codModulo);

        if (modulo == null) {
            modulo = new ModuloJava();

            modulos.put(codModulo, modulo);

            NativeSql query = null;

            try {

                query = new NativeSql(jdbc);

                query.appendSql(" SELECT ");
                query.appendSql("   * ");
                query.appendSql(" FROM ");
                query.appendSql("   TSIMOD");
                query.appendSql(" WHERE ");
                query.appendSql("   CODMODULO = :CODMODULO ");

                query.setNamedParameter("CODMODULO", codModulo);

                ResultSet rs = query.executeQuery();

                if (rs.next()) {

                    modulo.setDescricao(rs.getString("DESCRMODULO"));
                    modulo.setNome(rs.getString("RESOURCEID"));
                    getJarsModule(jdbc, rs.getBigDecimal("CODMODULO"), modulo);
                }

                rs.close();

            } finally {
                NativeSql.releaseResources(query);
            }
        }

        return modulo;
    }
    
    /**
     * Reads every jar blob of the module in full into memory and adds it with its description.
     * Blob positions start at 1, and the length is cast to int, which bounds the readable size.
     */
    public static void getJarsModule(JdbcWrapper jdbc, BigDecimal codModule, ModuloJava modulo) throws Exception {
        NativeSql query = null;
        
        try {
            query = new NativeSql(jdbc);
               
            query.appendSql(" SELECT ");
            query.appendSql("   ARQUIVO, DESCRICAO ");
            query.appendSql(" FROM ");
            query.appendSql("   TSIJAR");
            query.appendSql(" WHERE ");
            query.appendSql("   CODMODULO = :CODMODULO ");
            
            query.setNamedParameter("CODMODULO", codModule);
           
            ResultSet rs = query.executeQuery();
            
            while (rs.next()) {
                byte[] bytes = rs.getBlob("ARQUIVO").getBytes(1, (int) rs.getBlob("ARQUIVO").length());
                
                modulo.addJar(rs.getString("DESCRICAO"), bytes);
            }

            rs.close();

        } finally{
            NativeSql.releaseResources(query);
        }
    }

    /**
     * Builds an SMTP conflict record from the account with this code, or returns null when no
     * TSISMTP row has it.
     */
    private static ConflitosImportacao.ConflitoStmp setConflitosTmp(BigDecimal codigo, JdbcWrapper jdbc) throws Exception{
        NativeSql query = null;
        ConflitosImportacao.ConflitoStmp conflito = null;

        try{
            query = new NativeSql(jdbc);

            query.appendSql(" SELECT ");
            query.appendSql("   * ");
            query.appendSql(" FROM ");
            query.appendSql("   TSISMTP");
            query.appendSql(" WHERE ");
            query.appendSql("   CODSMTP = :CODSMTP ");

            query.setNamedParameter("CODSMTP", codigo);

            ResultSet rs = query.executeQuery();


			if(rs.next()){
				conflito = new ConflitosImportacao.ConflitoStmp(rs.getString("USUARIO"),codigo,rs.getString("SERVIDOR"),rs.getString("REMETENTE"));
			}

            rs.close();

        } finally {
            NativeSql.releaseResources(query);
        }

        return conflito;
    }

    public HashSet<BigDecimal> getAdditionalFields() {
        return additionalFields;
    }

    /**
     * Resolves a message key through the server-side bundle scoped to this class, passing no
     * parameters.
     */
    public static String i18n(String key) {
		return i18n(key, (Object[]) null);
	}

	/**
	 * Passes params through to the bundle for message formatting.
	 */
	public static String i18n(String key, Object... params) {
		return I18nServerSideBundle.getString(key, ProcessMetadata.class, params);
	}
}
