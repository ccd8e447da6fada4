/*
 * Exports a custom entity, or every entity reachable from a menu module, as XML metadata packed
 * into a ZIP, and imports such a package back into the database. On export, loadInstance prepares
 * reusable queries held in fields and fills entitiesMap with a root instance plus, recursively,
 * the instances its relationships depend on; buildInstancesElem and buildPackage then turn that
 * map and jarsByModule into the archive. On import, unpackMetadata reads XML or ZIP (refilling
 * jarsByModule), importMetadata checks where the menu may go and then calls importEntities, which
 * ends in createEntities. createEntities runs table, procedure and trigger DDL in one session,
 * then writes data-dictionary records, actions, events and the menu callback inside a transaction.
 * Conflict solutions must be registered before createEntities runs, and the collected ClientInfo
 * messages are kept for getClientInfo.
 */
package br.com.meldaria.modelcore.metadata.custom.datadictionary;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.metadata.MetaDataProviderFactory;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.dwfdata.EntityLoadingUtils;
import br.com.meldaria.modelcore.menu.ConfiguracaoMenuUtil;
import br.com.meldaria.modelcore.menu.PathMenuLoader;
import br.com.meldaria.modelcore.metadata.DBObjectImporter;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SystemProperties;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Instances hold per-run state (loaded entities, jars, prepared queries, conflict choices,
 * messages), so one exporter object serves one export or import run, including any retry after a
 * conflict cancellation.
 */
public class MetadataExporter {

    /**
     * Prepared by loadInstance with statement reuse switched on, then rebound with new parameters
     * by getInstance for each instance it loads.
     */
    private NativeSql instanceQuery;
    private NativeSql fieldsQuery;
    private NativeSql relationQuery;
    private NativeSql referencesQuery;
    private NativeSql propertiesQuery;
    private NativeSql nuInstanceQuery;
    private NativeSql actionsQuery;
    private NativeSql eventsQuery;
    /**
     * Keyed by instance name; addRelatedInstances and exportModule check it before loading, so
     * each instance is loaded and exported once and relationship cycles cannot recurse forever.
     */
    private Map<String, CustomInstanceMetadata> entitiesMap;
    /**
     * Keyed by the module hash that forms the first path segment of a jar inside the ZIP;
     * unpackMetadata and addJarToModule fill it, buildPackage writes it back out.
     */
    private Map<String, Collection<SessionFile>> jarsByModule;
    /**
     * Keyed by module resource ID, or by "ALL" as a wildcard that both the getter fallback and
     * verifyModuleConflict honour.
     */
    private Map<String, String> conflictingModulesSoluction = new HashMap<String, String>();
    /**
     * Keyed by procedure name, or "ALL"; same lookup rules as the module map, read by
     * getProceduresConflictSolution and verifyProcedureConflict.
     */
    private Map<String, String> conflictingProceduresSoluction = new HashMap<String, String>();
    /**
     * Set in createEntities from ClientInfo.getClientInfo(), first after the DDL phase and then
     * merged after the transaction phase; null until an import has run.
     */
    private Collection<ClientInfo> messages;

    private Element buildCustomEntitiesElem(JdbcWrapper jdbc, BigDecimal nuInstancia) throws Exception {
        // Reset so the export holds only this root instance and its dependencies, not entities
        // left from an earlier call.
        this.entitiesMap = new HashMap<String, CustomInstanceMetadata>();
        loadInstance(jdbc, nuInstancia);

        return buildInstancesElem();
    }

    /**
     * Builds one CustomInstanceMetadata per "instance" child, giving each the table suffix; other
     * children of source are ignored.
     */
    private Collection<CustomInstanceMetadata> loadEntitiesFromElement(Element source, String tableSufix) throws Exception {
        Collection<CustomInstanceMetadata> entities = new ArrayList<CustomInstanceMetadata>();
        for (Element instanceElem : source.getChildren("instance")) {
            CustomInstanceMetadata instance = new CustomInstanceMetadata(tableSufix);
            instance.load(instanceElem);
            entities.add(instance);
        }

        return entities;
    }

    public String getModuleConflictSolution(String target) {
        // A solution for the specific target wins; only when it is absent is the "ALL" entry used.
        // Example: with {ALL=x, M1=y}, "M1" gives y and "M2" gives x; with neither, null is
        // returned.
        String solution = this.conflictingModulesSoluction.get(target);

        if (solution == null) {
            solution = this.conflictingModulesSoluction.get("ALL");
        }

        return solution;
    }

    public void addModuleConflictSolution(String target, String solution) {
        this.conflictingModulesSoluction.put(target, solution);
    }

    public String getProceduresConflictSolution(String target) {
        // Same fallback as the module lookup: the exact procedure name first, then "ALL",
        // otherwise null.
        String solution = this.conflictingProceduresSoluction.get(target);

        if (solution == null) {
            solution = this.conflictingProceduresSoluction.get("ALL");
        }

        return solution;
    }

    public void addProceduresConflictSolution(String target, String solution) {
        this.conflictingProceduresSoluction.put(target, solution);
    }


    public static boolean importedFromOracle(Element rootElement) throws Exception {
        Element exportInfo = XMLUtils.getRequiredChild(rootElement, "exportInfo");
        // Case-sensitive substring test on the exporting connection URL that buildMetadataElement
        // records under exportInfo/dbMetadata.
        return XMLUtils.getRequiredContentChildAsString(XMLUtils.getRequiredChild(exportInfo, "dbMetadata"), "urlConnection").contains("oracle");
    }

    public Collection<String> importEntities(Element source, String sufix,
                                             boolean importedFromOracle) throws Exception {
        // Overload with no callback, so createEntities runs nothing extra at the end of its
        // transaction.
        return importEntities(source, sufix, importedFromOracle, null);
    }

    public Collection<String> importEntities(Element source, String sufix,
                                             boolean importedFromOracle, Runnable actionTX) throws Exception {
        // Entities are fully parsed from XML before any database work starts in createEntities.
        Collection<CustomInstanceMetadata> entities = loadEntitiesFromElement(source, sufix);
        return createEntities(entities, importedFromOracle, actionTX);
    }

    /**
     * Content type "text/xml" is parsed directly; any other type is read as a ZIP that must
     * contain metadata.xml. Every exception in either path, including the missing-metadata one, is
     * caught at the end and replaced by the single format error CORE_E04095.
     */
    public Element unpackMetadata(FileItem file) throws Exception {
        Element source = null;

        try {
            if ("text/xml".equals(file.getContentType())) {
                SAXBuilder sax = new SAXBuilder();
                // External general and parameter entities are turned off so parsing the uploaded
                // XML does not load outside resources.
                sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
                sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document doc = null;
                doc = sax.build(file.getInputStream());
                source = doc.getRootElement();
            } else {
                ZipInputStream pkg = new ZipInputStream(new ByteArrayInputStream(file.get()));

                try {
                    // Replaced on every ZIP upload, so jars from an earlier call are dropped
                    // before this package's jars are collected.
                    jarsByModule = new HashMap<String, Collection<SessionFile>>();
                    ZipEntry entry;
                    while ((entry = pkg.getNextEntry()) != null) {
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int count;
                        // The entry is read to the end before the directory check; for directories
                        // this reads nothing useful and the bytes are discarded.
                        while ((count = pkg.read(buffer)) > 0) {
                            baos.write(buffer, 0, count);
                        }
                        if (!entry.isDirectory()) {
                            if ("metadata.xml".equals(entry.getName())) {
                                SAXBuilder sax = new SAXBuilder();
                                sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                                // Detached from its parsed Document so the element can later be
                                // attached elsewhere; if several entries are named metadata.xml,
                                // the last one wins.
                                source = (Element) sax.build(new ByteArrayInputStream(baos.toByteArray())).getRootElement().detach();
                            } else {
                                // Every other entry name must have the form module/jar; a name
                                // with no slash makes parts[1] throw, which the outer catch turns
                                // into the format error. Example: "abc123/lib.jar" gives module
                                // "abc123" and jar "lib.jar".
                                String[] parts = entry.getName().split("/");
                                String moduleId = parts[0];
                                String jarName = parts[1];
                                addJarToModule(moduleId, SessionFile.createSessionFile(jarName, "application/java-archive", baos.toByteArray()));
                            }
                        }
                    }
                    // Reached only after all entries are read, so a ZIP of jars without
                    // metadata.xml fails here.
                    if (source == null) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04096", new IllegalStateException("XML de metadados não localizado no pacote."));
                    }
                } finally {
                    pkg.close();
                }
            }

            return source;
        } catch (Exception e) {
            e.printStackTrace();
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04095", new IllegalStateException("O arquivo enviado não está no formato correto. Certifique-se de selecionar o arquivo ZIP ou XML exportado pelo MeldariaW."));
        }
    }

    public void addJarToModule(String moduleHash, SessionFile jar) {
        // Created lazily so jars can be registered even when no ZIP was unpacked in this run.
        if (jarsByModule == null) {
            jarsByModule = new HashMap<String, Collection<SessionFile>>();
        }
        Collection<SessionFile> jars = this.jarsByModule.get(moduleHash);
        if (jars == null) {
            jars = new ArrayList<SessionFile>();
            jarsByModule.put(moduleHash, jars);
        }

        // Appended without a duplicate check; adding the same jar twice stores and later packs it
        // twice.
        jars.add(jar);
    }

    public Collection<SessionFile> getJarsByModule(String moduleHash) {
        // Returns null both when nothing was ever registered and when the hash is unknown.
        return jarsByModule == null ? null : jarsByModule.get(moduleHash);
    }

    /**
     * Checks the menu placement first, in its own short session that is closed before entities are
     * imported. If the menu's screen control already exists, the parent folder recorded in TRDFCO
     * must equal rootMenu. The menu itself is created by the callback that createEntities runs
     * last inside its transaction, after the tables and dictionary records exist.
     */
    public void importMetadata(Element source, BigDecimal rootMenu, final String sufix) throws Exception {
        final CustomMenuMetadata menu = CustomMenuMetadata.build(XMLUtils.getRequiredChild(source, "menu"));
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            PersistentLocalEntity controleEntity = ConfiguracaoMenuUtil.getControleByMenu(EntityFacadeFactory.getCoreFacade(), menu);

            if (controleEntity != null) {
                ControleTelaVO controleVO = (ControleTelaVO) controleEntity.getValueObject();

                BigDecimal nuControle = controleVO.getNumero();

                NativeSql query = new NativeSql(jdbc);
                query.appendSql("SELECT NUCONTROLE FROM TRDFCO WHERE NUCONTROLEFILHO = :NUCONTROLE");
                query.setNamedParameter("NUCONTROLE", nuControle);

                ResultSet rs = query.executeQuery();

                BigDecimal currentParent;

                if (rs.next()) {
                    // A missing row and a null NUCONTROLE both count as parent zero, the root.
                    currentParent = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("NUCONTROLE"));
                } else {
                    currentParent = BigDecimal.ZERO;
                }

                // Both sides are compared as ints after null becomes zero. Example: rootMenu null
                // and no TRDFCO row give 0 == 0 and the import goes on; rootMenu 10 against a
                // current parent of 7 fails, naming the folder path of 7.
                if (BigDecimalUtil.getValueOrZero(rootMenu).intValue() != currentParent.intValue()) {
                    StringBuffer path = new StringBuffer();
                    path.append(PathMenuLoader.loadUp(jdbc, currentParent));
                    // A non-empty path is quoted for the message; an empty one means the module
                    // sits at the root, shown as "raiz".
                    if (path.length() > 0) {
                        path.insert(0, "\"").append("\"");
                    } else {
                        path.append("raiz");
                    }
                    throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04097", new IllegalStateException(String.format("Este módulo já foi importado na pasta %s. Para atualiza-lo selecione o mesmo local ou remova os menus anteriores.", path.toString())));
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

        // The Runnable opens its own JDBC session; any failure is rethrown as unchecked
        // CORE_E04098 with the original exception kept as cause, because run() cannot throw
        // checked exceptions.
        importEntities(XMLUtils.getRequiredChild(source, "instances"), sufix, importedFromOracle(source), new Runnable() {
            public void run() {
                JdbcWrapper jdbc = null;
                try {
                    jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                    jdbc.openSession();
                    importMenu(jdbc, rootMenu, menu, sufix);
                } catch (Exception e) {
                    IllegalStateException unchecked = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04098", new IllegalStateException("Erro durante a importação do menu."));
                    unchecked.initCause(e);
                    throw unchecked;
                } finally {
                    JdbcWrapper.closeSession(jdbc);
                }
            }
        });
    }

    /**
     * Builds a single ALTER TABLE for all given fields. Example: A not nullable and B nullable
     * give "ALTER TABLE T ADD A <type> NOT NULL, B <type>", with the column list wrapped in
     * parentheses on dialect 0. An empty collection sends no statement.
     */
    private void addFieldsAtTable(JdbcWrapper jdbc, Statement stm, String tableName, Collection<CustomFieldMetadata> fields) throws Exception {
        StringBuffer bufFields = new StringBuffer();

        for (CustomFieldMetadata field : fields) {
            if (bufFields.length() > 0) {
                bufFields.append(", ");
            }
            bufFields.append(field.getFieldName()).append(" ").append(DataDictionaryUtils.getSGDBColulmnType(field.getDataType(), field.getPresentationType()));
            if (!field.isAllowNull()) {
                bufFields.append(" NOT NULL");
            }
        }

        if (bufFields.length() > 0) {
            // dialect 0 (Oracle) expects the added columns in parentheses
            if (jdbc.getDialect() == 0) {
                bufFields.insert(0, "(").append(")");
            }
            stm.executeUpdate(String.format("ALTER TABLE %s ADD %s", tableName, bufFields.toString()));
        }
    }

    /**
     * Reads the existing table's primary key for the current user's schema and requires every
     * existing key column to be declared as a PK member by the import. Example: existing (CODIGO)
     * against import (CODIGO, SEQ) passes; existing (CODIGO, SEQ) against import (CODIGO) fails,
     * and the message lists both keys.
     */
    private void verifyCompatibilityPrimaryKey(JdbcWrapper jdbc, CustomInstanceMetadata instance) throws Exception {
        DatabaseMetaData md = jdbc.getConnection().getMetaData();
        ResultSet rs = md.getPrimaryKeys(null, md.getUserName(), instance.getTableName());
        boolean isCompatible = true;
        StringBuffer pk = new StringBuffer();
        while (rs.next()) {
            String columName = rs.getString("COLUMN_NAME");
            if (!instance.hasPKMember(columName)) {
                isCompatible = false;
            }
            if (pk.length() > 0) {
                pk.append(", ");
            }
            pk.append(columName);
        }
        if (!isCompatible) {
            String pkImp = StringUtils.joinArray(instance.getTablePk().toArray(), ", ");
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04099", new IllegalStateException(String.format("A tabela \"%s\" já existe no Banco de Dados e sua PK é incompatível com a importação.\nPK atual: [%s]\nPK importação:[%s]", instance.getTableName(), pk.toString(), pkImp)));
        }
    }

    /**
     * Only column names matter: each maps to an empty property map. A table the metadata call does
     * not find yields an empty map, so every field then counts as missing.
     */
    private Map<String, Map<String, Object>> getFieldsFromTable(JdbcWrapper jdbc, String tableName) throws Exception {
        Map<String, Map<String, Object>> fields = new HashMap<String, Map<String, Object>>();
        DatabaseMetaData md = jdbc.getConnection().getMetaData();
        ResultSet rs = md.getColumns(null, md.getUserName(), tableName, null);
        while (rs.next()) {
            String columName = rs.getString("COLUMN_NAME");
            Map<String, Object> props = new HashMap<String, Object>();
            fields.put(columName, props);
        }
        return fields;
    }

    /**
     * For each referenced table, adds the columns the reference needs but the table lacks. The
     * match is an exact comparison of field name against the reported column name; existing
     * columns are never altered.
     */
    private void createReferencedFields(JdbcWrapper jdbc, Statement stm, CustomInstanceMetadata instance) throws Exception {
        Collection<CustomReferenceMetadata> references = instance.getReferences();
        if (references == null || references.isEmpty()) {
            return;
        }

        for (CustomReferenceMetadata ref : references) {
            String tableName = ref.getTableName();

            Map<String, Map<String, Object>> fieldsFromTable = getFieldsFromTable(jdbc, tableName);

            Map<String, CustomFieldMetadata> fields = ref.getFields();

            Collection<CustomFieldMetadata> fieldsToAdd = new ArrayList<CustomFieldMetadata>();
            for (String localField : fields.keySet()) {
                CustomFieldMetadata field = fields.get(localField);
                if (!fieldsFromTable.containsKey(field.getFieldName())) {
                    fieldsToAdd.add(field);
                }
            }

            addFieldsAtTable(jdbc, stm, tableName, fieldsToAdd);
        }
    }


    /**
     * Adds columns present in the import but absent from the existing table; existing columns are
     * neither dropped nor changed, so a type or nullability difference goes unreported.
     */
    private void mergeTableStructure(JdbcWrapper jdbc, Statement stm, CustomInstanceMetadata instance) throws Exception {
        String tableName = instance.getTableName();

        Map<String, Map<String, Object>> fieldsFromTable = getFieldsFromTable(jdbc, tableName);

        Map<String, CustomFieldMetadata> newFields = ReflectUtils.buildMapFromCollection(instance.getFields(), new ReflectUtils.KeyBuilder() {
            public Object build(Object item) {
                return ((CustomFieldMetadata) item).getFieldName();
            }
        });

        Collection<CustomFieldMetadata> fieldsToCreate = new ArrayList<CustomFieldMetadata>();

        for (CustomFieldMetadata f : newFields.values()) {
            if (!fieldsFromTable.containsKey(f.getFieldName())) {
                fieldsToCreate.add(f);
            }
        }

        addFieldsAtTable(jdbc, stm, tableName, fieldsToCreate);
    }

    /**
     * Module conflicts are checked before procedure conflicts; the first check that finds a
     * conflict cancels the service, so the procedure check is never reached in that run.
     */
    private void executePreValidation(JdbcWrapper jdbc, Collection<CustomInstanceMetadata> entities) throws Exception {
        verifyModuleConflict(jdbc, entities);
        verifyProcedureConflict(jdbc, entities);
    }

    private void verifyProcedureConflict(JdbcWrapper jdbc, Collection<CustomInstanceMetadata> entities) throws Exception {
        // "ALL" means every procedure already has a chosen solution, so the database is not
        // queried at all.
        if (conflictingProceduresSoluction.containsKey("ALL"))
            return;

        Collection<String> importedProcedures = new ArrayList<String>();

        for (CustomInstanceMetadata instance : entities) {
            for (ActionMetadata act : instance.getActions()) {
                // Names that already have a specific solution are left out, so only unresolved
                // procedures can cause a cancellation.
                if (act.getProcedureName() != null && !conflictingProceduresSoluction.containsKey(act.getProcedureName())) {
                    importedProcedures.add(act.getProcedureName());
                }
            }
            for (ProgrammingEventMetadata evt : instance.getEvents()) {
                if (evt.getProcedureName() != null && !conflictingProceduresSoluction.containsKey(evt.getProcedureName())) {
                    importedProcedures.add(evt.getProcedureName());
                }
            }
        }

        if (importedProcedures.isEmpty()) {
            return;
        }

        Element existingProceduresElem = new Element("existingProcedures");

        boolean hasConflicting = false;
        for (String procName : importedProcedures) {
            // Each procedure is checked separately with DBObjectImporter.procedureExists; names
            // listed twice are checked and reported twice.
            if (DBObjectImporter.procedureExists(procName, jdbc)) {
                Element procedureElem = new Element("procedure");
                XMLUtils.addAttributeElement(procedureElem, "procName", procName);
                existingProceduresElem.addContent(procedureElem);
                hasConflicting = true;
            }
        }

        if (hasConflicting) {
            // Sends the list of existing procedures to the client and cancels the service;
            // registering a solution for each listed name, or "ALL", lets a later run get past
            // this check.
            ServiceContext.getCurrent().addClientEvent("recurso.existente.na.importacao", existingProceduresElem);
            throw new ServiceCanceledException();
        }
    }

    private void verifyModuleConflict(JdbcWrapper jdbc, Collection<CustomInstanceMetadata> entities) throws Exception {
        // With "ALL" registered, every module counts as resolved and TSIMOD is not queried.
        if (conflictingModulesSoluction.containsKey("ALL"))
            return;

        Collection<String> importedModules = new ArrayList<String>();

        for (CustomInstanceMetadata instance : entities) {
            for (ActionMetadata act : instance.getActions()) {
                String moduleResourceID = act.getModuleResourceID();
                if (moduleResourceID != null && !conflictingModulesSoluction.containsKey(moduleResourceID)) {
                    importedModules.add(moduleResourceID);
                }
            }
            for (ProgrammingEventMetadata evt : instance.getEvents()) {
                String moduleResourceID = evt.getModuleResourceID();
                if (moduleResourceID != null && !conflictingModulesSoluction.containsKey(moduleResourceID)) {
                    importedModules.add(moduleResourceID);
                }
            }
        }

        if (importedModules.isEmpty()) {
            return;
        }

        NativeSql queryModules = new NativeSql(jdbc);
        queryModules.appendSql("SELECT * FROM TSIMOD WHERE ");
        // One placeholder per collected ID, duplicates included, bound from the same list.
        // Example: three unresolved IDs give an IN clause with three parameters.
        queryModules.appendSql(SQLUtils.buildINClause("RESOURCEID", importedModules.size()));
        queryModules.addParameter(importedModules);
        ResultSet rs = queryModules.executeQuery();

        Element existingModulesElem = new Element("existingModules");

        boolean hasConflictingModules = false;

        // Every row returned is a module that already exists, so any row at all means a conflict.
        while (rs.next()) {
            Element moduleElem = new Element("module");
            XMLUtils.addAttributeElement(moduleElem, "resourceId", rs.getString("RESOURCEID"));
            XMLUtils.addAttributeElement(moduleElem, "codModulo", rs.getBigDecimal("CODMODULO"));
            XMLUtils.addAttributeElement(moduleElem, "descrModulo", rs.getString("DESCRMODULO"));
            existingModulesElem.addContent(moduleElem);
            hasConflictingModules = true;
        }

        if (hasConflictingModules) {
            // As with procedures, the existing modules go to the client as an event and the
            // service is cancelled before any DDL runs.
            ServiceContext.getCurrent().addClientEvent("recurso.existente.na.importacao", existingModulesElem);
            throw new ServiceCanceledException();
        }

    }

    /**
     * Two phases. The first, in a plain session, validates conflicts and runs DDL per instance:
     * referenced columns, stored procedures, create or merge the table, then triggers. The second,
     * inside execWithTX, writes dictionary records, actions and events, registers entity metadata,
     * creates relationships and finally runs actionTX. DDL from the first phase has already been
     * executed if the second phase fails.
     */
    private Collection<String> createEntities(final Collection<CustomInstanceMetadata> entities,
                                              boolean importedFromOracle, final Runnable actionTX) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            executePreValidation(jdbc, entities);

            for (CustomInstanceMetadata instance : entities) {
                Statement stm = jdbc.getConnection().createStatement();

                createReferencedFields(jdbc, stm, instance);

                // Procedures are created before the table; this exporter is passed in so its
                // conflict solutions apply.
                instance.createStoredProcedures(jdbc, importedFromOracle, this);

                // An existing table must have a compatible key and only gains missing columns;
                // otherwise the import's create script is run and the table is logged for the
                // client.
                if (instance.existsAtDatabase(jdbc)) {
                    verifyCompatibilityPrimaryKey(jdbc, instance);
                    mergeTableStructure(jdbc, stm, instance);
                } else {
                    String script = instance.getCreateTableScript();
                    ClientInfo i = new ClientInfo();
                    i.put("mensagem", instance.getTableName());
                    i.put("tipo", "Tabela");
                    i.put("detalhes", "Descrição: " + instance.getInstanceDescription());
                    ClientInfo.addClientInfo(i);
                    stm.executeUpdate(script);
                }

                Collection<DBObjectImporter.TriggerScript> triggers = instance.getTriggers();
                if (triggers != null && !triggers.isEmpty()) {
                    // triggers are only imported between databases of the same dialect (0 = Oracle)
                    int sourceDialect = importedFromOracle ? 0 : 1;
                    int systemDialect = jdbc.getDialect();
                    for (DBObjectImporter.TriggerScript t : triggers) {
                        if (sourceDialect == systemDialect) {
                            ClientInfo inf = new ClientInfo();
                            inf.put("mensagem", t.getName(instance.getTableName()));
                            inf.put("tipo", "Trigger");
                            String s = t.getScript(instance.getTableName());
                            try {
                                try {
                                    // The trigger is dropped first so a re-import replaces it; a
                                    // failed drop, such as when the trigger does not exist yet, is
                                    // ignored.
                                    stm.execute("DROP TRIGGER " + t.getName(instance.getTableName()));
                                } catch (Exception ignored) {
                                }
                                // A failed creation is recorded on the trigger's ClientInfo as an
                                // error and does not stop the import.
                                stm.executeUpdate(s);
                            } catch (Exception e) {
                                inf.put("detalhes", String.format("Não importada. Mensagem: %s", e.getMessage()));
                                inf.put("nivel", "erro");
                                System.out.println("Trigger inválida na importação: " + s);
                                e.printStackTrace();
                            }
                            ClientInfo.addClientInfo(inf);
                        } else {
                            ClientInfo inf = new ClientInfo();
                            inf.put("mensagem", t.getName(instance.getTableName()));
                            inf.put("tipo", "Trigger");
                            inf.put("detalhes", String.format("Não importada."));
                            inf.put("nivel", "erro");
                            ClientInfo.addClientInfo(inf);
                        }
                    }
                }
            }
        } finally {
            // Runs even when validation or DDL throws, so the messages gathered so far stay
            // available to getClientInfo.
            messages = ClientInfo.getClientInfo();
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

        hnd = null;
        final Collection<String> entityNames = new ArrayList<String>();
        try {
            hnd = JapeSession.open();
            // Set on the session before the transaction starts, so all work done in the block sees
            // the flag.
            JapeSession.putProperty("__IMPORTANDO_ENTIDADE__", Boolean.TRUE);
            final MetadataExporter exporter = this;
            hnd.execWithTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
                    JdbcWrapper jdbc = null;
                    try {
                        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                        jdbc.openSession();

                        NativeSql queryExistsAction = new NativeSql(jdbc);
                        queryExistsAction.appendSql("SELECT 1 FROM TSIBTA WHERE NOMEINSTANCIA = :NOMEINSTANCIA AND DESCRICAO = :DESCRICAO");
                        // Both existence queries reuse their statements; their parameters are
                        // rebound for each action and event.
                        queryExistsAction.setReuseStatements(true);

                        NativeSql queryExistsEvent = new NativeSql(jdbc);
                        queryExistsEvent.appendSql("SELECT 1 FROM TSIEVP WHERE NOMEINSTANCIA = :NOMEINSTANCIA AND DESCRICAO = :DESCRICAO");
                        queryExistsEvent.setReuseStatements(true);

                        for (CustomInstanceMetadata instance : entities) {
                            CustomDataDictionaryManager.createDDInstance(coreEntityFacade, instance);

                            entityNames.add(instance.getInstanceName());

                            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

                            for (ActionMetadata act : instance.getActions()) {

                                queryExistsAction.setNamedParameter("NOMEINSTANCIA", instance.getInstanceName());
                                queryExistsAction.setNamedParameter("DESCRICAO", act.getDescription());

                                // An action whose instance name and description already exist in
                                // TSIBTA is left untouched; events are matched the same way
                                // against TSIEVP.
                                if (!queryExistsAction.executeQuery().next()) {
                                    act.saveAtDatabase(dwfFacade, instance.getInstanceName(), exporter);
                                }
                            }
                            for (ProgrammingEventMetadata evt : instance.getEvents()) {

                                queryExistsEvent.setNamedParameter("NOMEINSTANCIA", instance.getInstanceName());
                                queryExistsEvent.setNamedParameter("DESCRICAO", evt.getDescription());

                                if (!queryExistsEvent.executeQuery().next()) {
                                    evt.saveAtDatabase(dwfFacade, instance.getInstanceName(), exporter);
                                }
                            }
                        }

                        NativeSql.releaseResources(queryExistsAction);
                        NativeSql.releaseResources(queryExistsEvent);

                        // Metadata for all newly imported entity names is loaded from the
                        // "mge-dwf" provider and registered with the DWF facade, so relationships
                        // and the menu callback can refer to the new entities.
                        Collection<EntityMetaData> metadata = EntityLoadingUtils.loadAdditionalEntities(MetaDataProviderFactory.getInstance().getMetaDataProvider("mge-dwf"), entityNames, false);
                        for (EntityMetaData md : metadata) {
                            EntityFacadeFactory.getDWFFacade().registryEntity(md);

                        }
                        // Relationships run in a separate, later loop so that every instance from
                        // this import already has its dictionary entry and registered metadata
                        // when it is targeted.
                        for (CustomInstanceMetadata instance : entities) {
                            CustomDataDictionaryManager.createDDRelationShip(jdbc, coreEntityFacade, instance);
                        }

                        if (actionTX != null) {
                            // Runs last, inside the same transaction block and with the same
                            // session flag; importMetadata uses it to create the menu.
                            actionTX.run();
                        }
                    } finally {
                        JdbcWrapper.closeSession(jdbc);
                    }
                }
            });
        } finally {
            // Messages from the transaction phase are appended to those from the DDL phase; this
            // also happens when the transaction throws.
            Collection<ClientInfo> m = ClientInfo.getClientInfo();
            if (m != null) {
                if (messages == null) {
                    messages = m;
                } else {
                    messages.addAll(m);
                }
            }
            JapeSession.close(hnd);
        }

        return entityNames;
    }

    private void importMenu(JdbcWrapper jdbc, BigDecimal rootMenu, CustomMenuMetadata menu, String entitySufix) throws Exception {
        menu.create(jdbc, rootMenu, entitySufix);
        // A null path means the logged Menu entries carry no "Caminho" detail; folders are still
        // logged once each.
        buildLogMenu(menu, new ArrayList<String>(), null);
    }

    private Element buildInstancesElem() throws Exception {
        List<CustomInstanceMetadata> instances = new ArrayList<CustomInstanceMetadata>();
        // Instances come out in HashMap order, not in relationship order; importers therefore
        // cannot rely on their position in the XML.
        instances.addAll(entitiesMap.values());

        Element instancesElem = new Element("instances");

        for (CustomInstanceMetadata ins : instances) {
            instancesElem.addContent(ins.buildElement());
        }

        return instancesElem;
    }

    /**
     * Builds fresh copies of all eight queries, replacing any from an earlier call, then loads the
     * root and its dependencies into entitiesMap. It does not clear entitiesMap, so exportModule
     * can call it repeatedly and collect instances across menu entities.
     */
    private void loadInstance(JdbcWrapper jdbc, BigDecimal nuInstancia) throws Exception {
        instanceQuery = CustomInstanceMetadata.buildQuery(jdbc);
        instanceQuery.setReuseStatements(true);

        fieldsQuery = CustomFieldMetadata.buildQuery(jdbc);
        fieldsQuery.setReuseStatements(true);

        relationQuery = CustomRelationShipMetadata.buildQuery(jdbc);
        relationQuery.setReuseStatements(true);

        referencesQuery = CustomReferenceMetadata.buildQuery(jdbc);
        referencesQuery.setReuseStatements(true);

        propertiesQuery = CustomFieldMetadata.buildPropertiesQuery(jdbc);
        propertiesQuery.setReuseStatements(true);

        nuInstanceQuery = CustomDataDictionaryManager.buildInstanceQuery(jdbc);
        nuInstanceQuery.setReuseStatements(true);

        actionsQuery = ActionMetadata.buildQuery(jdbc);
        actionsQuery.setReuseStatements(true);

        eventsQuery = ProgrammingEventMetadata.buildQuery(jdbc);
        eventsQuery.setReuseStatements(true);

        CustomInstanceMetadata rootInstance = getInstance(nuInstancia);
        // The root is put into the map before recursing, so a relationship that points back to it
        // is not loaded again.
        entitiesMap.put(rootInstance.getInstanceName(), rootInstance);
        addRelatedInstances(rootInstance);
    }

    /**
     * Depth-first walk that follows only relationships whose needDBUnit() is true; any target
     * already in entitiesMap is skipped, which both removes duplicates and ends cycles.
     */
    private void addRelatedInstances(CustomInstanceMetadata node) throws Exception {
        Collection<CustomRelationShipMetadata> relationShip = node.getRelationShip();
        if (relationShip != null) {
            for (CustomRelationShipMetadata rel : relationShip) {
                String target = rel.getEntityName();
                if (rel.needDBUnit() && !entitiesMap.containsKey(target)) {
                    CustomInstanceMetadata child = getInstance(CustomDataDictionaryManager.getNuInstancia(nuInstanceQuery, target));
                    entitiesMap.put(target, child);
                    addRelatedInstances(child);
                }
            }
        }
    }

    /**
     * Order matters: the instance row must load first because its name and table name drive every
     * later query. PK members come from the DAO's entity key, then fields with their properties,
     * relationships, references, field sizes copied from relationship targets, and finally actions
     * and events.
     */
    private CustomInstanceMetadata getInstance(BigDecimal nuInstancia) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        CustomInstanceMetadata instance = new CustomInstanceMetadata(null);

        instanceQuery.setNamedParameter("NUINSTANCIA", nuInstancia);

        instance.load(instanceQuery.executeQuery(), dwfEntityFacade.getJdbcWrapper());

        EntityDAO dao = dwfEntityFacade.getDAOInstance(instance.getInstanceName());
        EntityKey pk = dao.getEntity().getEntityKey();
        for (EntityKeyMember m : pk.getMembers()) {
            instance.addPKMember(m.getFieldName());
        }

        fieldsQuery.setNamedParameter("NOMETAB", instance.getTableName());

        propertiesQuery.setNamedParameter("NOMETAB", instance.getTableName());
        // Switched on again here although loadInstance already did; the same query object is
        // shared by field and reference building.
        propertiesQuery.setReuseStatements(true);

        CustomFieldMetadata.build(instance, fieldsQuery.executeQuery(), propertiesQuery, dao.getSQLProvider().getAllFieldsByName());

        relationQuery.setNamedParameter("NUINSTANCIA", nuInstancia);

        CustomRelationShipMetadata.build(instance, relationQuery.executeQuery());

        referencesQuery.setNamedParameter("NUINSTANCIA", nuInstancia);

        CustomReferenceMetadata.build(instance, referencesQuery.executeQuery(), propertiesQuery);
        
        // For each relationship, the local field's size is copied from the target column. Example:
        // a target NUMERIC column of size 10 gives 10, SMALLINT gives 5, and any other SQL type
        // gives null.
        if (instance.getRelationShip() != null) {
            for (CustomRelationShipMetadata rel : instance.getRelationShip()) {
                EntityDAO targetDao = DataDictionaryUtils.getDao(rel.getEntityName(), dwfEntityFacade);
                Map<String, EntityPropertyDescriptor> targetFields = targetDao.getSQLProvider().getAllFieldsByName();
                for (String localField : rel.getFields().keySet()) {
                    String targetField = (String) rel.getFields().get(localField);
                    EntityPropertyDescriptor targetEpd = targetFields.get(targetField);
                    instance.getFieldByName(localField).setSize(getIntegerSize(targetEpd.getColumnMetadata()));
                }
            }
        }

        actionsQuery.setNamedParameter("NOMEINSTANCIA", instance.getInstanceName());
        ActionMetadata.build(instance, actionsQuery.executeQuery(), dwfEntityFacade.getJdbcWrapper(), this);


        eventsQuery.setNamedParameter("NOMEINSTANCIA", instance.getInstanceName());
        ProgrammingEventMetadata.build(instance, eventsQuery.executeQuery(), dwfEntityFacade.getJdbcWrapper(), this);


        return instance;
    }

    /**
     * Opens the session on the given wrapper and does not close it. Records the export time,
     * system version, default charset, and the database user, URL, driver and product;
     * importedFromOracle later reads the URL.
     */
    private Element buildMetadataElement(JdbcWrapper jdbc) throws Exception {
        Element metadata = new Element("metadata");

        Element exportInfoElement = new Element("exportInfo");
        XMLUtils.addContentElement(exportInfoElement, "exportTime", TimeUtils.buildPrintableTimestamp(System.currentTimeMillis(), "dd/MM/yyyy HH:mm:ss").toString());
        XMLUtils.addContentElement(exportInfoElement, "systemVersion", SystemProperties.asString("versao"));
        XMLUtils.addContentElement(exportInfoElement, "systemCharSet", Charset.defaultCharset().displayName());

        Element dbMetadataElem = new Element("dbMetadata");

        jdbc.openSession();
        DatabaseMetaData dbMetadata = jdbc.getConnection().getMetaData();

        XMLUtils.addContentElement(dbMetadataElem, "dbUser", dbMetadata.getUserName());
        XMLUtils.addCDATAContentElement(dbMetadataElem, "urlConnection", dbMetadata.getURL());
        XMLUtils.addCDATAContentElement(dbMetadataElem, "jdbcDriver", dbMetadata.getDriverName() + " " + dbMetadata.getDriverVersion());
        XMLUtils.addCDATAContentElement(dbMetadataElem, "DBMS", dbMetadata.getDatabaseProductName() + " - " + dbMetadata.getDatabaseProductVersion());

        exportInfoElement.addContent(dbMetadataElem);

        metadata.addContent(exportInfoElement);

        return metadata;
    }

    public Collection<ClientInfo> getClientInfo() {
        return messages;
    }

    /**
     * Packs the single instance and its dependencies together with any jars held in jarsByModule
     * at that moment.
     */
    public SessionFile exportCustomEntity(JdbcWrapper jdbc, BigDecimal nuInstancia, String fileName) throws Exception {
        Element metadata = buildMetadataElement(jdbc);
        metadata.addContent(buildCustomEntitiesElem(jdbc, nuInstancia));

        return buildPackage(metadata, fileName);
    }

    /**
     * Recursive. A launcher entry logs each ancestor folder from the top down, once per
     * description thanks to mappedFolders, and then logs itself. Any other entry recurses into its
     * children, extending path with " » ". Example: starting with path "" at root "Mod", a
     * launcher under folder "Cad" gets "Caminho: Mod » Cad"; "Raiz" appears only when the root
     * itself is a launcher.
     */
    private void buildLogMenu(CustomMenuMetadata menuBase, Collection<String> mappedFolders, String path) {
        if (menuBase.isTALaucher()) {
            CustomMenuMetadata folder = menuBase;
            Stack<CustomMenuMetadata> folders = new Stack<CustomMenuMetadata>();
            // Folders are pushed from the nearest parent upward, so popping yields the outermost
            // folder first.
            while ((folder = folder.getParent()) != null) {
                folders.push(folder);
            }
            while (!folders.isEmpty()) {
                folder = folders.pop();
                String folderDescr = folder.getDescription();
                if (!mappedFolders.contains(folderDescr)) {
                    mappedFolders.add(folderDescr);
                    ClientInfo ci = new ClientInfo();
                    ci.put("tipo", "Pasta");
                    ci.put("mensagem", folderDescr);
                    ClientInfo.addClientInfo(ci);
                }
            }

            ClientInfo ci = new ClientInfo();
            ci.put("tipo", "Menu");
            if (path != null) {
                ci.put("detalhes", "Caminho: " + (path.length() == 0 ? "Raiz" : path));
            }

            ci.put("mensagem", menuBase.getDescription());
            ClientInfo.addClientInfo(ci);
        } else {
            Collection<CustomMenuMetadata> children = menuBase.getChildren();
            // An entry that is neither a launcher nor has children adds nothing to the log.
            if (children == null || children.isEmpty())
                return;

            if (path != null) {
                if (path.length() > 0) {
                    path = path + " » ";
                }
                path = path + menuBase.getDescription();
            }

            for (CustomMenuMetadata m : children) {
                buildLogMenu(m, mappedFolders, path);
            }
        }
    }

    /**
     * Returns null instead of a package when the menu has no content to export.
     */
    public SessionFile packModule(JdbcWrapper jdbc, final BigDecimal rootMenu, String fileName) throws Exception {
        Element rootElement = exportModule(jdbc, rootMenu);

        if (rootElement == null) {
            return null;
        }

        return buildPackage(rootElement, fileName);
    }

    /**
     * Writes metadata.xml first, pretty-printed in ISO-8859-1, then each jar as moduleHash/name,
     * the layout unpackMetadata splits on "/" when reading the package back.
     */
    private SessionFile buildPackage(Element metadata,
                                     String fileName) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bout);

        out.putNextEntry(new ZipEntry("metadata.xml"));

        Document doc = new Document(metadata);
        Format format = Format.getPrettyFormat();
        format.setEncoding("ISO-8859-1");
        XMLOutputter outter = new XMLOutputter(format);

        // The outputter writes straight into the ZIP entry; closeEntry must follow before the next
        // putNextEntry.
        outter.output(doc, out);

        out.closeEntry();

        if (jarsByModule != null) {
            for (String moduleHash : jarsByModule.keySet()) {
                Collection<SessionFile> module = jarsByModule.get(moduleHash);
                for (SessionFile f : module) {
                    out.putNextEntry(new ZipEntry(moduleHash + "/" + f.getName()));
                    out.write(f.get());
                    out.closeEntry();
                }
            }
        }

        // Closing finishes the ZIP directory; the bytes taken from bout before this call would not
        // form a complete archive.
        out.close();

        return SessionFile.createSessionFile(fileName, "application/zip", bout.toByteArray());
    }

    /**
     * Hex MD5 of the string's bytes in the platform default charset, so the same string gives the
     * same identifier only under the same default charset.
     */
    public String getMD5Identifier(String source) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        return StringUtils.toHexString(md5.digest(source.getBytes()));
    }

    /**
     * Returns null when the menu has no content. Otherwise it logs the menu tree, resets
     * entitiesMap once, and loads each menu entity not already pulled in as a dependency of an
     * earlier one. It then logs every table and trigger before appending the instances element.
     */
    private Element exportModule(JdbcWrapper jdbc, final BigDecimal rootMenu) throws Exception {
        CustomMenuMetadata menu = CustomMenuMetadata.build(jdbc, rootMenu);
        Element metadata = null;

        if (menu.hasContent()) {
            buildLogMenu(menu, new ArrayList<String>(), "");
            metadata = buildMetadataElement(jdbc);
            metadata.addContent(menu.buildElement());
        }

        if (metadata != null) {
            NativeSql instanceNameQuery = CustomDataDictionaryManager.buildInstanceQuery(jdbc);
            instanceNameQuery.setReuseStatements(true);

            this.entitiesMap = new HashMap<String, CustomInstanceMetadata>();
            for (String entitiName : menu.getAllEntities()) {
                // An entity already loaded as a dependency is skipped, so shared dependencies are
                // exported once.
                if (!entitiesMap.containsKey(entitiName)) {
                    BigDecimal nuInstancia = CustomDataDictionaryManager.getNuInstancia(instanceNameQuery, entitiName);
                    loadInstance(jdbc, nuInstancia);
                }
            }

            for (CustomInstanceMetadata i : entitiesMap.values()) {
                ClientInfo ci = new ClientInfo();
                ci.put("tipo", "Tabela");
                ci.put("mensagem", i.getTableName());
                ClientInfo.addClientInfo(ci);
                Collection<DBObjectImporter.TriggerScript> triggers = i.getTriggers();
                if (triggers != null && !triggers.isEmpty()) {
                    for (DBObjectImporter.TriggerScript t : triggers) {
                        ClientInfo inf = new ClientInfo();
                        inf.put("mensagem", t.getName(i.getTableName()));
                        inf.put("tipo", "Trigger");
                        ClientInfo.addClientInfo(inf);
                    }
                }
            }

            metadata.addContent(buildInstancesElem());
        }

        return metadata;
    }

    /**
     * Only DECIMAL, INTEGER and NUMERIC use the column's reported size; SMALLINT is fixed at 5
     * digits; every other type returns null, which becomes the field size in getInstance.
     */
    private BigDecimal getIntegerSize(DBColumnMetadata metadata) {
        switch (metadata.getSqlDataType()) {
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.NUMERIC:
                return new BigDecimal(metadata.getColumnSize());

            case Types.SMALLINT:
                return new BigDecimal(5);
        }

        return null;
    }
}
