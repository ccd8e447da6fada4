/*
 * Builds, saves and publishes per-process database views over the task list or the request list,
 * with each view also exposing the fields of the process's forms. createProcessCredential turns
 * the form fields into JSON column configurations, merges them with the stored ones and saves one
 * configuration per view type. publishCredentials reads the stored configurations and either drops
 * each view or rebuilds it through createViewCredentials. Inside createViewCredentials, fillFields
 * refills two instance collections that fillRelationShipMetadata and buildScriptView read
 * afterwards, so that order must hold within one call. The two background entry points queue one
 * asynchronous task per process, and each task runs create and then publish.
 */
package br.com.meldaria.modelcore.flow.service;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityObject;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.PlatformService;
import br.com.meldaria.modelcore.PlatformServiceFactory;
import br.com.meldaria.modelcore.dwfdata.DynamicReferenceLink;
import br.com.meldaria.modelcore.flow.enuns.CredenciaisStatus;
import br.com.meldaria.modelcore.flow.interfaces.CredenciaisProcessoRepository;
import br.com.meldaria.modelcore.flow.interfaces.CredenciaisProcessoService;
import br.com.meldaria.modelcore.flow.model.FormularioProcesso;
import br.com.meldaria.modelcore.flow.model.ProcessoNegocio;
import br.com.meldaria.modelcore.flow.model.ViewCredencial;
import br.com.meldaria.modelcore.flow.repository.CredenciaisProcessoRepositoryImpl;
import br.com.meldaria.modelcore.flow.utils.CredenciaisProcessoI18n;
import br.com.meldaria.modelcore.flow.utils.CredenciaisProcessoUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.metadata.SearchMetadata;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.CustomFieldMetadata;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.CustomInstanceMetadata;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.CustomRelationShipMetadata;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.MetadataExporter;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.ExcecaoUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Holds the repository and the DWF facade for the whole instance. It also holds two collections
 * that createViewCredentials clears and rebuilds on every call, so their contents only describe
 * the view currently being built.
 */
public class CredenciaisProcessoServiceImpl extends CredenciaisProcessoI18n implements CredenciaisProcessoService {
    
    /**
     * Chooses the base view a credential is built on from its type, compared case-insensitively.
     * "EXEC" selects the task-list entity and table VWFTAR, and "SOLI" selects the request entity
     * and table VWFSOLI. Any other type leaves all three fields null.
     */
    public class InfoView {

        String entityname;
        String tableName;
        /**
         * These are the default field names of the base entity, which createProcessCredential adds
         * to every generated column list.
         */
        String[] FIELDS_DEFAULT;

        public InfoView() {
            this("EXEC");
        }

        public InfoView(String type) {
            if ("EXEC".equalsIgnoreCase(type)) {
                this.entityname = "ViewListaTarefa";
                this.tableName = "VWFTAR";
                this.FIELDS_DEFAULT = CredenciaisProcessoUtils.VIEW_TAREFA_FIELDS_DEFAULT;
            } else if ("SOLI".equalsIgnoreCase(type)) {
                this.entityname = "ViewSolicitacao";
                this.tableName = "VWFSOLI";
                this.FIELDS_DEFAULT = CredenciaisProcessoUtils.VIEW_SOLICITACAO_FIELDS_DEFAULT;
            }

        }
    }

    /**
     * Holds the selected column JSON objects that carry an "fk" object. fillFields fills it and
     * fillRelationShipMetadata turns each one into a relationship.
     */
    private Collection<JsonObject> fieldsRelationShip = null;
    /**
     * Groups form columns first by form kind ("E", "N" or "F" from the column's "tipo") and then
     * by table name. buildScriptView reads it to generate the extra columns and joins.
     */
    private Map<String, Map<String, Collection<JsonObject>>> fieldsFormForTable = null;
    private CredenciaisProcessoRepository repository;
    private EntityFacade entityFacade;

    private static final Logger LOGGER = LogManager.getLogger(CredenciaisProcessoServiceImpl.class);

    /**
     * Matches a letter or underscore followed by letters, digits, underscores, '$' or '#'. So
     * "CAMPO_1" passes, while "A-B" or "X Y" are rejected.
     */
    private static final Pattern SQL_IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_$#]*");

    /**
     * Every table or column name taken from configuration passes through here before it is
     * concatenated into the CREATE VIEW text. A null or non-matching name throws
     * IllegalArgumentException, which stops the script from being built.
     */
    private static String sqlIdentifier(String name) {
        if (name == null || !SQL_IDENTIFIER.matcher(name).matches()) {
            throw new IllegalArgumentException("Identificador inválido: " + name);
        }
        return name;
    }

    public CredenciaisProcessoServiceImpl() {
        this(null);
    }

    /**
     * A null repository falls back to the default implementation, which is how the no-argument
     * constructor gets one. The two working collections are created once here and are only cleared
     * later, never replaced.
     */
    public CredenciaisProcessoServiceImpl(CredenciaisProcessoRepository repository) {
        this.repository = repository != null ? repository : new CredenciaisProcessoRepositoryImpl();
        this.entityFacade = EntityFacadeFactory.getDWFFacade();

        this.fieldsRelationShip = new ArrayList();
        this.fieldsFormForTable = new HashMap();

    }

    /**
     * Rebuilds one view from its JSON configuration inside a single JDBC session. First the hidden
     * default columns and the default relationships are added, then the configured columns, then
     * the relationships from configured foreign keys. Finally the generated SQL script is attached
     * and the metadata is exported.
     */
    @Override
    public void createViewCredentials(EntityFacade dwfFacade, BigDecimal codprn, final String viewName, final String configuracoes, InfoView infoView)
            throws Exception {

        JdbcWrapper jdbc = null;
        try {
            // Clearing is needed because both collections are instance fields and would otherwise
            // still hold the columns of the previous view built by this service.
            fieldsRelationShip.clear();
            fieldsFormForTable.clear();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            CustomInstanceMetadata instance = buildInstanceMetadata(viewName);
            fillFieldsFromViewDefault(instance, infoView);

            Map<String, CustomRelationShipMetadata> relationShip = new HashMap();
            // Default relationships are stored under the key "targetEntity_localField".
            // fillRelationShipMetadata runs later and uses the same keys, so a configured foreign
            // key on the same field replaces the default one.
            fillRelationShipFromViewDefault(dwfFacade, jdbc, relationShip, infoView);

            // This must run before fillRelationShipMetadata and buildScriptView, because it is the
            // only step that fills fieldsRelationShip and fieldsFormForTable.
            fillFields(JsonUtils.convertStringToJsonObject(configuracoes), instance);
            fillRelationShipMetadata(jdbc, relationShip);

            for (CustomRelationShipMetadata rel : relationShip.values()) {
                instance.addRelationShip(rel);
            }

            instance.setScript(buildScriptView(codprn, viewName, infoView));

            // The instance is exported as a one-element list. The second argument is whether the
            // wrapper's dialect code equals 0.
            MetadataExporter.getInstance().createEntities(Arrays.asList(instance), jdbc.getDialect() == 0, null);
        } catch (Exception e) {
            // Any failure is rethrown with a localized message that names the view and includes
            // the original message.
            throw MGEModelException.prettyMsg(i18n("naoPossivelPublicarCredencial", viewName, ExcecaoUtil.getMessageFromException(e)), e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Converts each entity reference of the base view entity into a read-only relationship. Only
     * the first member of the reference is used, cast to DynamicReferenceLink, and the target
     * table is the table of the target entity's main object.
     */
    private void fillRelationShipFromViewDefault(EntityFacade dwfFacade, JdbcWrapper jdbc, Map<String, CustomRelationShipMetadata> relationShip, InfoView infoView)
            throws Exception {
        EntityDAO dao = DataDictionaryUtils.getDao(infoView.entityname, dwfFacade);

        for (EntityReference ref : dao.getEntity().getEntityReferences().values()) {
            String targetEntity = ref.getTargetEntity();
            DynamicReferenceLink dynamicReference = (DynamicReferenceLink) ref.getMembers().iterator().next();
            String localName = dynamicReference.getLocalField();
            String targetField = dynamicReference.getTargetField();

            EntityDAO targetDao = DataDictionaryUtils.getDao(targetEntity, dwfFacade);
            EntityObject entityObject = targetDao.getEntity().getEntityObject(targetDao.getEntity().getMainObject());
            CustomRelationShipMetadata rel = buildRelationShip(jdbc, targetEntity, infoView.entityname, entityObject.getTable(), localName, targetField);
            // When the reference has a description, it is placed in front of the repository's link
            // expression. For example, description "Cliente" and expression "X" give
            // "@ref-param[description=Cliente]X". If both are empty, the expression becomes null.
            String descriptionExp = StringUtils.isEmpty(ref.getDescription()) ? "" : "@ref-param[description=" + ref.getDescription() + "]";
            rel.setExpression(StringUtils.getEmptyAsNull(descriptionExp + StringUtils.getNullAsEmpty(rel.getExpression())));
            relationShip.put(targetEntity + "_" + localName, rel);

        }
    }

    /**
     * Adds every non-calculated field of the base view entity as a hidden column ("visivel" =
     * "N"). The view therefore carries these fields even when the configuration does not select
     * them.
     */
    private void fillFieldsFromViewDefault(CustomInstanceMetadata instance, InfoView infoView) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            List<FieldMetadata> fieldMetadatas = DataDictionaryUtils.getFieldsMetadata(infoView.entityname);
            for (FieldMetadata fm : fieldMetadatas) {
                if (fm != null) {
                    CustomFieldMetadata field = buildFieldMetadata(fm.getName(), fm.getDescription(), fm.getUserType(), fm.getPresentationType());
                    field.setCalculated(fm.isCalculado());

                    // A calculated field is skipped before it is added, so it never reaches the
                    // metadata.
                    if (field.isCalculated()) {
                        continue;
                    }

                    Map<String, String> properties = buildDefaultProperties();
                    properties.put("visivel", "N");
                    field.setProperties(properties);
                    instance.addField(field);
                }
            }
        } finally {
            JapeSession.close(hnd);
        }

    }

    /**
     * Describes the view itself: table name, instance name and both descriptions all equal the
     * view name. It is flagged as a view to be recreated and keyed by IDINSTTAR plus IDINSTPRN.
     * dropViewCredentials reuses this description to tell the exporter what to remove.
     */
    private CustomInstanceMetadata buildInstanceMetadata(final String viewName) throws Exception {
        CustomInstanceMetadata instance = new CustomInstanceMetadata(null);
        instance.setTableName(viewName);
        instance.setTableDescription(viewName);
        instance.setInstanceName(viewName);
        instance.setInstanceDescription(viewName);
        instance.setSequenceType("M");
        instance.setTipoForm("CF");
        instance.setView(true);
        instance.setRecreate(true);

        Collection<String> tablePk = new ArrayList<String>();
        tablePk.add("IDINSTTAR");
        tablePk.add("IDINSTPRN");
        instance.setTablePk(tablePk);
        return instance;
    }

    /**
     * Turns each foreign-key column collected by fillFields into a relationship that targets the
     * table of the referenced field. localName is declared outside the loop so that the error
     * message can name the column that was being processed when the failure happened.
     */
    private void fillRelationShipMetadata(JdbcWrapper jdbc, Map<String, CustomRelationShipMetadata> relationShip) throws Exception {
        JapeSession.SessionHandle hnd = null;
        String localName = null;
        try {
            hnd = JapeSession.open();

            for (JsonObject columnJson : fieldsRelationShip) {
                JsonObject fk = JsonUtils.getJsonObject(columnJson, "fk");
                String targetEntity = JsonUtils.getString(fk, "entity");
                String targetField = JsonUtils.getString(fk, "targetField");
                String dependentFields = JsonUtils.getString(fk, "dependentFields");
                String tipoFormulario = JsonUtils.getString(columnJson, "tipo");
                String localEntityName = JsonUtils.getString(columnJson, "entityName");
                localName = JsonUtils.getString(columnJson, "fieldName");
                FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(targetEntity, targetField);

                Map<String, String> fields = new HashMap<String, String>();
                fields.put(localName, targetField);

                // Extra link fields apply only to form kind "F". The value is a comma list of
                // "local=>target" pairs. For example, "A=>B,C=>D" with entity "Form" adds
                // "Form_A"→"B" and "Form_C"→"D". A pair without "=>" fails on the missing second
                // part.
                if (dependentFields != null && !dependentFields.isEmpty() && "F".equalsIgnoreCase(tipoFormulario)) {
                    String[] listDependentFields = dependentFields.split(",");
                    for (String dependent : listDependentFields) {
                        String[] linkFields = dependent.split("=>");
                        fields.put(localEntityName + '_' + linkFields[0], linkFields[1]);
                    }
                }

                CustomRelationShipMetadata rel = buildRelationShip(jdbc, targetEntity, localEntityName, fm.getTableName(), fields);

                // Unlike the default references, the description prefix is always added here, and
                // an empty result is not turned into null.
                String descriptionExp = "@ref-param[description=" + JsonUtils.getString(columnJson, "description") + "]";
                rel.setExpression(descriptionExp + StringUtils.getNullAsEmpty(rel.getExpression()));
                relationShip.put(targetEntity + "_" + localName, rel);
            }
        } catch (Exception e) {
            // When no exception in the chain carries a message, a fixed text is used, so the
            // localized error always has a reason to show.
            String msg = StringUtils.getEmptyAsNull(ExceptionNavigator.getLastNotEmptyMessage(e));
            if (msg == null) {
                msg = "Sem mensagem de erro";
            }
            throw MGEModelException.prettyMsg(i18n("naoFoiPossivelResolverLigacao", localName, msg), e);

        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Convenience overload for a relationship with a single local→target field pair.
     */
    private CustomRelationShipMetadata buildRelationShip(JdbcWrapper jdbc, String targetEntity, String localEntityName, String tableName, String localName, String targetField)
            throws Exception {

        Map<String, String> fields = new HashMap<String, String>();
        fields.put(localName, targetField);
        return buildRelationShip(jdbc, targetEntity, localEntityName, tableName, fields);
    }

    /**
     * Insert, update and remove flags are all off, so the relationship only links records. The
     * link expression comes from the repository for the local and target entity pair, and an empty
     * expression is stored as null.
     */
    private CustomRelationShipMetadata buildRelationShip(JdbcWrapper jdbc, String targetEntity, String localEntityName, String tableName, Map<String, String> fields)
            throws Exception {
        CustomRelationShipMetadata rel = new CustomRelationShipMetadata();
        rel.setType("I");
        rel.setInsertFlag(false);
        rel.setUpdateFlag(false);
        rel.setRemoveFlag(false);
        rel.setSystemInstance(true);
        rel.setEntityName(targetEntity);
        rel.setExpression(StringUtils.getEmptyAsNull(this.repository.getExpressaoLigacao(jdbc, localEntityName, targetEntity)));
        rel.setTableName(tableName);
        rel.setFields(fields);
        return rel;
    }

    /**
     * Adds each selected, non-calculated column in order, with its options, properties and display
     * order. Along the way it feeds fieldsFormForTable and fieldsRelationShip. More than 500
     * selected columns is rejected with a registered error before anything is added.
     */
    private void fillFields(JsonObject configJson, CustomInstanceMetadata instance) throws Exception {
        Map<String, Map<String, String>> fieldProperties = getPropertiesFilter(configJson);
        JsonArray selectedcolumns = JsonUtils.getJsonArray(configJson, "selectedcolumns");

        if (selectedcolumns.size() > 500) {
            throw (IllegalAccessException) SKError.registry(TSLevel.ERROR, "CORE_E07104", new IllegalAccessException(i18n("msgLimiteColunasAtingido")));
        }

        // The order counter only advances for columns that are kept. For example, columns
        // [A(calculated), B, C] give B order 0 and C order 1.
        int ordem = 0;
        for (JsonElement column : selectedcolumns) {
            JsonObject columnJson = (JsonObject) column;
            String fieldName = StringUtils.getEmptyAsNull(JsonUtils.getString(columnJson, "fieldName"));
            String description = JsonUtils.getString(columnJson, "description");
            String userType = JsonUtils.getString(columnJson, "userType");
            String presentationType = JsonUtils.getString(columnJson, "presentationType");
            CustomFieldMetadata field = buildFieldMetadata(fieldName, description, userType, presentationType);
            field.setCalculated(JsonUtils.getBoolean(columnJson, "calculated"));

            if (field.isCalculated()) {
                continue;
            }

            // Options are mapped "data"→"value". Since buildMetadataByForm writes the option value
            // under "data" and its description under "value", the map goes from stored value to
            // description.
            JsonArray optionsArray = JsonUtils.getJsonArray(columnJson, "options");
            if (optionsArray != null && optionsArray.size() > 0) {
                Map<String, String> options = new HashMap<String, String>();
                for (JsonElement elementJson : optionsArray) {
                    JsonObject jsonObj = (JsonObject) elementJson;
                    options.put(JsonUtils.getString(jsonObj, "data"), JsonUtils.getString(jsonObj, "value"));
                }

                field.setOptions(options);
            }

            // A column that has a filter definition gets the properties from that filter, which
            // start from the defaults. Otherwise it gets a new defaults map. In both cases the map
            // belongs to this column alone, so adding nuCasasDecimais below affects no other
            // column.
            Map<String, String> properties = fieldProperties.get(field.getFieldName());
            if (properties == null) {
                properties = buildDefaultProperties();
            }

            if ("F".equals(userType)) {
                BigDecimal nuCasasDecimais = JsonUtils.getBigDecimal(columnJson, "nuCasasDecimais");
                if (nuCasasDecimais != null) {
                    properties.put("nuCasasDecimais", nuCasasDecimais.toString());
                }

            }

            field.setProperties(properties);
            field.setOrdem(BigDecimal.valueOf(ordem));
            ordem++;
            instance.addField(field);

            // Every kept column is offered to the form grouping. Columns without a "tipo", such as
            // the base view's default fields, are ignored there. Only columns with an "fk" object
            // are queued for relationships.
            fillFieldsFormForTable(columnJson);
            if (JsonUtils.getJsonObject(columnJson, "fk") != null) {
                fieldsRelationShip.add(columnJson);
            }
        }

    }

    private CustomFieldMetadata buildFieldMetadata(String fieldName, String description, String userType, String presentationType) {
        CustomFieldMetadata field = new CustomFieldMetadata();
        field.setFieldName(fieldName);
        field.setDescription(description);
        field.setDataType(userType);
        field.setPresentationType(presentationType);
        field.setCalculated(false);
        return field;
    }

    /**
     * Files a column under its form kind and table so that buildScriptView can generate its select
     * item and join. The table key is read before the rewrite. The rewrite then removes a leading
     * underscore from every string value: {"tableName":"_TAB"} becomes {"tableName":"TAB"}.
     */
    private void fillFieldsFormForTable(JsonObject columnJson) {
        String tipo = StringUtils.getEmptyAsNull(JsonUtils.getString(columnJson, "tipo"));
        if (tipo != null) {
            Map<String, Collection<JsonObject>> tabelasForm = fieldsFormForTable.get(tipo);
            if (tabelasForm == null) {
                tabelasForm = new HashMap();
            }

            String tableName = JsonUtils.getString(columnJson, "tableName");
            String jsonStr = columnJson.toString();
            jsonStr = jsonStr.replace("\":\"_", "\":\"");
            columnJson = JsonUtils.convertStringToJsonObject(jsonStr);

            // The inner map and the list are put back even when they already existed, so the first
            // and later columns of a table take the same path.
            Collection<JsonObject> camposForm = tabelasForm.get(tableName);
            if (camposForm == null) {
                camposForm = new ArrayList();
            }

            camposForm.add(columnJson);
            tabelasForm.put(tableName, camposForm);
            fieldsFormForTable.put(tipo, tabelasForm);
        }
    }

    /**
     * Reads "filterColumns" as group name → {"campo": [filter, ...]} and returns filter properties
     * keyed by each filter's "filterIdVar". A later filter with the same id replaces an earlier
     * one. With no "filterColumns", the map is empty and every column gets the default properties.
     */
    private Map<String, Map<String, String>> getPropertiesFilter(JsonObject configJson) {
        Map<String, Map<String, String>> fieldProperties = new HashMap();
        Map<String, Object> filterColumns = JsonUtils.getMap(configJson, "filterColumns");
        if (filterColumns != null) {
            for (String groupName : filterColumns.keySet()) {
                Map<String, Object> group = (Map<String, Object>) filterColumns.get(groupName);
                for (Map<String, Object> atributosFiltro : (Collection<Map<String, Object>>) group.get("campo")) {

                    String fieldName = (String) atributosFiltro.get("filterIdVar");
                    Map<String, String> properties = buildDefaultProperties();

                    addPropertyIfNotEmpty(properties, "filterConsFilLig", atributosFiltro.get("filterConsFilLig"));
                    addPropertyIfNotEmpty(properties, "filterKeepLast", atributosFiltro.get("filterKeepLast"));
                    addPropertyIfNotEmpty(properties, "filterLabel", atributosFiltro.get("filterLabel"));
                    addPropertyIfNotEmpty(properties, "filterOrder", atributosFiltro.get("filterOrder"));
                    addPropertyIfNotEmpty(properties, "filterRequired", atributosFiltro.get("filterRequired"));
                    addPropertyIfNotEmpty(properties, "filterType", atributosFiltro.get("filterType"));
                    addPropertyIfNotEmpty(properties, "filterRange", atributosFiltro.get("filterRange"));
                    addPropertyIfNotEmpty(properties, "filterDefaultValue", atributosFiltro.get("filterDefaultValue"));
                    addPropertyIfNotEmpty(properties, "filterIdVar", fieldName);

                    // The "__SEMGRUPO__" marker means the filter has no group, so no filterGroup
                    // property is written for it.
                    if (!"__SEMGRUPO__".equals(atributosFiltro.get("filterGroup"))) {
                        addPropertyIfNotEmpty(properties, "filterGroup", atributosFiltro.get("filterGroup"));
                    }

                    fieldProperties.put(fieldName, properties);
                }
            }
        }

        return fieldProperties;
    }

    /**
     * Null values are skipped, and any other value is stored through toString. An empty string is
     * therefore still stored.
     */
    private void addPropertyIfNotEmpty(Map<String, String> properties, String name, Object value) {
        if (value != null) {
            properties.put(name, value.toString());
        }
    }

    /**
     * Builds the CREATE VIEW text from the non-calculated base columns, then plants three field
     * placeholders and three join placeholders. Each prepare method replaces its own pair, so the
     * placeholders must be appended before those calls. For example, view V on VWFTAR for process
     * 10 ends with "FROM VWFTAR ... WHERE VWFTAR.COD_PROCESSO = 10".
     */
    private String buildScriptView(BigDecimal codprn, String viewName, InfoView infoView) throws Exception {
        StringBuffer sqlCreateView = new StringBuffer();
        sqlCreateView.append(" CREATE VIEW ");
        sqlCreateView.append(sqlIdentifier(viewName));
        sqlCreateView.append(" AS \n SELECT\n    ");

        Collection<String> camposViewPadrao = new ArrayList();
        List<FieldMetadata> fieldMetadatas = DataDictionaryUtils.getFieldsMetadata(infoView.entityname);
        for (FieldMetadata fm : fieldMetadatas) {
            if (!fm.isCalculado()) {
                camposViewPadrao.add(fm.getName());
            }
        }

        // The default columns are joined with commas, and the base table name plus a dot is passed
        // as the prefix.
        sqlCreateView.append(StringUtils.joinArray(camposViewPadrao.toArray(), ",\n    ", infoView.tableName + "."));
        sqlCreateView.append("--${fields_form_embarcado}");
        sqlCreateView.append("--${fields_form_nativo}");
        sqlCreateView.append("--${fields_form_formatado}");

        sqlCreateView.append("\n FROM \n    ").append(infoView.tableName);
        sqlCreateView.append("--${leftjoin_form_embarcado}");
        sqlCreateView.append("--${leftjoin_form_nativo}");
        sqlCreateView.append("--${leftjoin_form_formatado}");

        prepareViewFormEmbarcado(sqlCreateView, this.fieldsFormForTable.get("E"), infoView);
        prepareViewFormNativo(sqlCreateView, this.fieldsFormForTable.get("N"), infoView);
        prepareViewFormFormatado(sqlCreateView, this.fieldsFormForTable.get("F"), infoView);

        // Restricting COD_PROCESSO to the given process is what makes the view specific to one
        // process.
        sqlCreateView.append("\n WHERE \n    ").append(infoView.tableName).append(".COD_PROCESSO = ").append(codprn);

        return sqlCreateView.toString();
    }

    /**
     * Embedded form fields are read from the variable table TWFIVAR, with one aliased join per
     * field (EBD1, EBD2, ...). Each join matches the variable name, the process instance, and task
     * instance 0. The source column is chosen by user type: I→NUMINT, F→NUMDEC, D or H→DTA, C or
     * R→TEXTOLONGO, anything else→TEXTO.
     */
    private void prepareViewFormEmbarcado(StringBuffer sqlCreateView, Map<String, Collection<JsonObject>> propertiesMap, InfoView infoView) {
        StringBuffer fieldsForm = new StringBuffer();
        StringBuffer leftjoinForm = new StringBuffer();

        if (propertiesMap != null) {
            int index = 1;
            // Embedded columns are always grouped under "VWFEBD", because buildMetadataByForm
            // rewrites PROCESS_ tables to that name.
            for (JsonObject properties : propertiesMap.get("VWFEBD")) {
                String alias = "EBD" + index;
                fieldsForm.append(",\n    (").append(alias);
                String userType = JsonUtils.getString(properties, "userType");

                if (userType.equals("I")) {
                    fieldsForm.append(".NUMINT");
                } else if (userType.equals("F")) {
                    fieldsForm.append(".NUMDEC");
                } else if ("D-H".indexOf(userType) > -1) {
                    fieldsForm.append(".DTA");
                } else if ("C-R".indexOf(userType) > -1) {
                    fieldsForm.append(".TEXTOLONGO");
                } else {
                    fieldsForm.append(".TEXTO");
                }
                fieldsForm.append(" ) AS ").append(sqlIdentifier(JsonUtils.getString(properties, "fieldName")));

                String fieldNameOriginal = StringUtils.getNullAsEmpty(JsonUtils.getString(properties, "fieldNameOriginal"));

                leftjoinForm.append("\n    LEFT JOIN TWFIVAR ").append(alias);
                // The variable name is written as a SQL string literal, so any single quote in it
                // is doubled.
                leftjoinForm.append(" ON ").append(alias).append(".NOME = '").append(fieldNameOriginal.replace("'", "''")).append("' ");
                leftjoinForm.append(" AND ").append(alias).append(".IDINSTPRN = ").append(infoView.tableName).append(".IDINSTPRN ");
                leftjoinForm.append(" AND ").append(alias).append(".IDINSTTAR = 0 ");

                index++;
            }
        }

        StringUtils.replaceString("--${fields_form_embarcado}", fieldsForm.toString(), sqlCreateView, true);
        StringUtils.replaceString("--${leftjoin_form_embarcado}", leftjoinForm.toString(), sqlCreateView, true);
    }

    /**
     * Native form fields come from a shadow table named after the form table with a "_WF" suffix.
     * There is one join per table, matched on SW_IDINSTPRN to the process instance, and each field
     * is selected as its generated column name.
     */
    private void prepareViewFormNativo(StringBuffer sqlCreateView, Map<String, Collection<JsonObject>> propertiesMap, InfoView infoView) {
        StringBuffer fieldsForm = new StringBuffer();
        StringBuffer leftjoinForm = new StringBuffer();

        if (propertiesMap != null) {
            for (String tableName : propertiesMap.keySet()) {
                String tableNameShadow = new StringBuilder().append(sqlIdentifier(tableName)).append("_").append("WF").toString();

                for (JsonObject properties : propertiesMap.get(tableName)) {
                    String fieldName = sqlIdentifier(JsonUtils.getString(properties, "fieldName"));
                    String fiedlOriginal = sqlIdentifier(JsonUtils.getString(properties, "fieldNameOriginal"));

                    fieldsForm.append(",\n    (").append(tableNameShadow).append(".").append(fiedlOriginal).append(") AS ").append(fieldName);
                }

                leftjoinForm.append("\n    LEFT JOIN ").append(tableNameShadow).append(" ON ").append(tableNameShadow)
                        .append(".SW_IDINSTPRN = ").append(infoView.tableName).append(".IDINSTPRN");
            }
        }

        StringUtils.replaceString("--${fields_form_nativo}", fieldsForm.toString(), sqlCreateView, true);
        StringUtils.replaceString("--${leftjoin_form_nativo}", leftjoinForm.toString(), sqlCreateView, true);
    }

    /**
     * Formatted form fields are read straight from the form table. There is one join per table, on
     * the process instance, limited to CODREGISTRO = 1.
     */
    private void prepareViewFormFormatado(StringBuffer sqlCreateView, Map<String, Collection<JsonObject>> propertiesMap, InfoView infoView) {
        StringBuffer fieldsForm = new StringBuffer();
        StringBuffer leftjoinForm = new StringBuffer();

        if (propertiesMap != null) {
            for (String tableName : propertiesMap.keySet()) {
                // The return value is not used: the call only validates the table name, and a bad
                // name throws before anything is appended.
                sqlIdentifier(tableName);
                for (JsonObject properties : propertiesMap.get(tableName)) {
                    String fieldName = sqlIdentifier(JsonUtils.getString(properties, "fieldName"));
                    String fiedlOriginal = sqlIdentifier(JsonUtils.getString(properties, "fieldNameOriginal"));

                    fieldsForm.append("\n,    (").append(tableName).append(".").append(fiedlOriginal).append(") AS ").append(fieldName);
                }

                leftjoinForm.append("\n    LEFT JOIN ").append(tableName).append(" ON( ").append(tableName).append(".IDINSTPRN = ").append(infoView.tableName).append(".IDINSTPRN")
                        .append(" AND ").append(tableName).append(".CODREGISTRO = 1 ").append(")");

            }
        }

        StringUtils.replaceString("--${fields_form_formatado}", fieldsForm.toString(), sqlCreateView, true);
        StringUtils.replaceString("--${leftjoin_form_formatado}", leftjoinForm.toString(), sqlCreateView, true);
    }

    /**
     * Each call returns a new ordered map that is read-only, visible and not required, so callers
     * may change their copy freely.
     */
    private Map<String, String> buildDefaultProperties() {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("readOnly", "S");
        properties.put("visivel", "S");
        properties.put("requerido", "N");
        return properties;
    }

    /**
     * Delegates to the repository with no field and no process, and with error raising on. The
     * repository decides whether the table is used by a view.
     */
    @Override
    public void validaTabelaEhUtilizadoViewFlow(String nomeTabela) throws Exception {
        this.repository.ehUtilizadoViewFlow(null, nomeTabela, null, true);
    }

    @Override
    public void validaCampoEhUtilizadoViewFlow(String nomeCampo, String nomeTabela) throws Exception {
        validaCampoEhUtilizadoViewFlow(nomeCampo, nomeTabela, null, true);

    }

    /**
     * Returns the repository's answer for the field and table. When lancarErro is true, the
     * repository may raise the error itself instead of returning.
     */
    @Override
    public boolean validaCampoEhUtilizadoViewFlow(String nomeCampo, String nomeTabela, BigDecimal codprn, boolean lancarErro) throws Exception {
        return this.repository.ehUtilizadoViewFlow(nomeCampo, nomeTabela, codprn, lancarErro);

    }

    /**
     * Removes an existing view inside a guaranteed transaction, on its own JDBC session from the
     * DWF facade. The exporter is given the same instance description used to create the view. Any
     * failure is rethrown as a registered IllegalStateException with a localized message.
     */
    private void dropViewCredentials(final String nameView) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execEnsuringTX(new JapeSession.TXBlock() {

                @Override
                public void doWithTx() throws Exception {
                    JdbcWrapper jdbc = null;
                    try {
                        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                        jdbc.openSession();
                        Statement stm = jdbc.getConnection().createStatement();
                        new MetadataExporter().removeDadosAntigos(stm, buildInstanceMetadata(nameView));
                    } catch (Exception e) {
                        throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07105", new IllegalStateException(CredenciaisProcessoServiceImpl.this.i18n("msgErroDespublicar"), e));
                    } finally {
                        JdbcWrapper.closeSession(jdbc);
                    }
                }

            });
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Queues one asynchronous task per process that still needs a credential, on the
     * "task-processos-flow" queue. This method returns right after queueing. Each task opens its
     * own wrapper, and it publishes only when createProcessCredential reports a saved change.
     * Errors are logged and never reach the caller.
     */
    @Override
    public void createProcessCredentialIfNotExist(JdbcWrapper jdbc) throws Exception {
        Collection<ProcessoNegocio> processList = this.repository.getProcessListNeedCredential(jdbc);

        if (!processList.isEmpty()) {
            for (final ProcessoNegocio processo : processList) {
                AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("Publicando credencial Processo  " + processo.getCodprn(), false, false);

                task.setTaskBody(new Runnable() {

                    @Override
                    public void run() {
                        JdbcWrapper jdbc = null;
                        try {
                            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

                            // User code zero, automatic publishing on, and no forced view update,
                            // so a process whose configuration is unchanged is not republished.
                            if (createProcessCredential(jdbc, processo.getCodprn(), processo.getVersao(), BigDecimal.ZERO, true, false)) {
                                CredenciaisProcessoServiceImpl.this.publishCredentials(jdbc, processo.getCodprn(), BigDecimal.ZERO, true);
                            }
                        } catch (Exception e) {
                            LOGGER.error(" [FLOW] Ocorreu um erro criar credencial do processo " + processo.getCodprn(), e);
                        } finally {
                            JdbcWrapper.closeSession(jdbc);
                        }

                    }
                });

                AsyncAction.addTask("task-processos-flow", task);
            }
        }

    }

    /**
     * Sends a failure notice to the given user through the platform notification service, with
     * sender code zero and screen-link resolution off. Any error while sending is logged and
     * swallowed, so reporting a failure never throws.
     */
    @Override
    public void avisoFalhaPublicarCredencial(final BigDecimal codusu, final BigDecimal codprn, final String msgErro) {

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execEnsuringTX(new JapeSession.TXBlock() {

                @Override
                public void doWithTx() throws Exception {

                    PlatformService servicoNotification = PlatformServiceFactory.getInstance().lookupService("@core:system.notification.service");

                    servicoNotification.set("titulo", CredenciaisProcessoServiceImpl.this.i18n("tituloFalha"));
                    servicoNotification.set("descricao", CredenciaisProcessoServiceImpl.this.i18n("descricaoFalha", codprn, msgErro));
                    servicoNotification.set("codUsuRemetente", BigDecimal.ZERO);
                    servicoNotification.set("codUsu", codusu);
                    servicoNotification.set("resolverLinkTelas", false);
                    servicoNotification.execute();
                }

            });
        }

        catch (Exception e) {
            LOGGER.error(" [FLOW] Falha ao enviar notifica\u00c3\u00a7\u00c3\u00a3o.", e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    @Override
    public Timestamp publishCredentials(JdbcWrapper jdbc, BigDecimal codPrn, BigDecimal codusu) throws Exception {
        return publishCredentials(jdbc, codPrn, codusu, false);
    }

    /**
     * Applies every stored credential of the process, using one timestamp for all of them. A
     * credential marked as unpublished has its view dropped and its status set to unpublished. Any
     * other credential has its view rebuilt and its status set to published. An empty view name
     * throws, and credentials handled before it stay applied.
     */
    private Timestamp publishCredentials(JdbcWrapper jdbc, BigDecimal codprn, BigDecimal codusu, boolean isPublicAuto) throws Exception {
        Collection<ViewCredencial> viewCredencials = this.repository.getViewsCredencial(jdbc, codprn);
        Timestamp dhPublicacao = TimeUtils.getNow();

        for (ViewCredencial credencial : viewCredencials) {
            if (StringUtils.isEmpty(credencial.getNomeView())) {
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07106", new IllegalStateException(i18n("msgErroInternoNomeView")));
            }

            InfoView infoView = new InfoView(credencial.getTipo());

            if (CredenciaisProcessoUtils.isUnpublishCredentials(credencial.getConfig())) {
                dropViewCredentials(credencial.getNomeView());
                this.repository.updateStatusCredencial(jdbc, codprn, credencial.getTipo(), dhPublicacao, CredenciaisStatus.DESPUBLICADO.getTipo(), codusu, isPublicAuto);
            } else {
                createViewCredentials(this.entityFacade, codprn, credencial.getNomeView(), credencial.getConfig(), infoView);
                this.repository.updateStatusCredencial(jdbc, codprn, credencial.getTipo(), dhPublicacao, CredenciaisStatus.PUBLICADO.getTipo(), codusu, isPublicAuto);
            }
        }

        return dhPublicacao;
    }

    @Override
    public boolean createProcessCredential(JdbcWrapper jdbc, BigDecimal codprn, BigDecimal versao, BigDecimal codusu) throws Exception {
        return createProcessCredential(jdbc, codprn, versao, codusu, false, false);
    }

    /**
     * Builds the column configurations for both view types from the process's visible form fields,
     * merges them with the stored configurations, and saves both. It returns false without saving
     * when there are no forms, or when a stored configuration already matches, unless
     * isAtualizaView forces the save. Otherwise it returns true after saving.
     */
    private boolean createProcessCredential(JdbcWrapper jdbc, BigDecimal codprn, BigDecimal versao, BigDecimal codusu, boolean isPublicAuto, boolean isAtualizaView)
            throws Exception {
        Collection<FormularioProcesso> forms = new ArrayList();
        FormularioProcesso formEmbedded = this.repository.getEmbeddedVisibleFieldsForm(jdbc, codprn, versao);
        InfoView infoExec = new InfoView("EXEC");
        InfoView infoSoli = new InfoView("SOLI");

        // The embedded form goes first, so its columns come ahead of those of the other forms in
        // both lists.
        if (formEmbedded != null) {
            forms.add(formEmbedded);
        }

        forms.addAll(this.repository.getFormsVisibleFieldsByProcess(jdbc, codprn, versao));

        if (forms.size() == 0 && !isAtualizaView) {
            return false;
        }

        JsonArray selectedColumnsExec = new JsonArray();
        JsonArray selectedColumnsSoli = new JsonArray();

        // Both lists get the same form columns, built twice so that each array has its own
        // elements. Only the default fields added next differ between them.
        for (FormularioProcesso form : forms) {
            selectedColumnsExec.addAll(buildMetadataByForm(form.getNome(), form.getTipo(), form.getCampos()));
            selectedColumnsSoli.addAll(buildMetadataByForm(form.getNome(), form.getTipo(), form.getCampos()));
        }

        // Adicionando Meta-dados dos campos padrões da view.
        selectedColumnsExec.addAll(buildMetadataByForm(infoExec.entityname, null, Arrays.asList(infoExec.FIELDS_DEFAULT)));
        selectedColumnsSoli.addAll(buildMetadataByForm(infoSoli.entityname, null, Arrays.asList(infoSoli.FIELDS_DEFAULT)));

        JsonObject configExec = new JsonObject();
        configExec.add("selectedcolumns", selectedColumnsExec);
        configExec.add("orderedcolumns", selectedColumnsExec);

        JsonObject configSoli = new JsonObject();

        configSoli.add("selectedcolumns", selectedColumnsSoli);
        configSoli.add("orderedcolumns", selectedColumnsSoli);

        Collection<ViewCredencial> viewCredencials = this.repository.getViewsCredencial(jdbc, codprn);
        // A single flag for both types. Any stored credential whose selected columns equal the new
        // ones clears it, and a later differing credential does not set it back. With no stored
        // credentials, it stays true.
        boolean hasChanges = true;

        JsonObject execConfig = configExec;
        JsonObject soliConfig = configSoli;

        for (ViewCredencial credential : viewCredencials) {

            String credentialsType = credential.getTipo();

            JsonObject config = credentialsType.equalsIgnoreCase("EXEC") ? configExec : configSoli;
            JsonObject newCredential = new JsonObject();
            JsonObject configCredential = JsonUtils.convertStringToJsonObject(StringUtils.getNullAsEmpty(credential.getConfig()));
            // When the column list is unchanged, that type keeps the freshly built configuration,
            // which has no notSelectedColumns or saved filters.
            if (configCredential.getAsJsonArray("selectedcolumns").equals(config.getAsJsonArray("selectedcolumns"))) {
                hasChanges = false;
                continue;
            }

            JsonArray newSelectedColumns = new JsonArray();
            JsonArray newNotSelectedColumns = new JsonArray();
            JsonArray newOrderedColumns = new JsonArray();

            // New columns that the stored configuration had explicitly unselected, matched by
            // displayName, stay unselected. Every other new column is selected.
            for (JsonElement item : config.getAsJsonArray("selectedcolumns")) {

                if (verifyContainsElement(configCredential.getAsJsonArray("notSelectedColumns"), item)) {
                    newNotSelectedColumns.add(item);
                } else {
                    newSelectedColumns.add(item);
                }
            }

            // The stored order is kept, minus the columns that are no longer selected. New columns
            // that were not in the old order are not added. For example, old order [A,B,C] with
            // selected [A,C,D] gives [A,C].
            for (JsonElement orderedItem : configCredential.getAsJsonArray("orderedcolumns")) {
                if (verifyContainsElement(newSelectedColumns, orderedItem)) {
                    newOrderedColumns.add(orderedItem);
                }
            }

            newCredential.add("selectedcolumns", newSelectedColumns);
            newCredential.add("notSelectedColumns", newNotSelectedColumns);
            newCredential.add("orderedcolumns", newOrderedColumns);

            if ("SOLI".equals(credentialsType)) {
                soliConfig = newCredential;
            } else {

                // Only EXEC keeps filters. Each stored group keeps its filters whose "nomeCampo"
                // matches the displayName of a selected column. Groups are kept even when they end
                // up empty.
                JsonObject newFilterColumns = new JsonObject();
                if (configCredential.getAsJsonObject("filterColumns") != null) {
                    for (Map.Entry<String, JsonElement> groupColumns : configCredential.getAsJsonObject("filterColumns").entrySet()) {
                        String groupName = groupColumns.getKey();
                        JsonObject valuesGroup = groupColumns.getValue().getAsJsonObject();
                        JsonArray fieldsToChange = valuesGroup.getAsJsonArray("campo");
                        JsonArray newFields = new JsonArray();

                        for (JsonElement item : fieldsToChange) {

                            if (verifyContainsElement(newSelectedColumns, item, "nomeCampo")) {
                                newFields.add(item);
                            }

                        }

                        valuesGroup.remove("campo");
                        valuesGroup.add("campo", newFields);
                        newFilterColumns.add(groupName, valuesGroup);

                    }
                }

                newCredential.add("filterColumns", newFilterColumns);

                execConfig = newCredential;

            }

        }

        if (!hasChanges && !isAtualizaView) {
            return false;
        }

        this.repository.saveProcessCredential(codprn, "SOLI", soliConfig, isPublicAuto, codusu);

        // When JsonUtils.isEmpty reports the EXEC filter object empty, the default filters are
        // loaded from the filterDefaultCredencial.json resource before the save.
        if (JsonUtils.isEmpty(execConfig.getAsJsonObject("filterColumns"))) {
            execConfig.add("filterColumns", JsonUtils.convertStringToJsonObject(StringUtils.loadStringFromResource(ViewCredencial.class, "filterDefaultCredencial.json")));
        }

        this.repository.saveProcessCredential(codprn, "EXEC", execConfig, isPublicAuto, codusu);

        return true;
    }

    /**
     * Default form of the lookup: matches the item's own displayName against the displayName
     * values in the array.
     */
    private boolean verifyContainsElement(JsonArray jsonArrayValue, JsonElement jsonElementCompare) {
        return verifyContainsElement(jsonArrayValue, jsonElementCompare, "displayName");
    }

    /**
     * Takes the value named by fieldToSearch from the compared item, but always matches it against
     * the array elements' "displayName". This lets a filter's "nomeCampo" be checked against the
     * selected columns.
     */
    private boolean verifyContainsElement(JsonArray jsonArrayValue, JsonElement jsonElementCompare, String fieldToSearch) {
        String compareFieldName = jsonElementCompare.getAsJsonObject().get(fieldToSearch).getAsString();
        return verifyContainsElement(jsonArrayValue, compareFieldName);
    }

    /**
     * A null array or a null name gives false. Otherwise it is a linear scan that stops at the
     * first exact, case-sensitive match.
     */
    private boolean verifyContainsElement(JsonArray jsonArrayValue, String elementToCompare) {
        if (jsonArrayValue == null || elementToCompare == null) {
            return false;
        }

        boolean hasElement = false;

        for (JsonElement element : jsonArrayValue) {
            String fieldName = element.getAsJsonObject().get("displayName").getAsString();

            if (fieldName.equals(elementToCompare)) {
                hasElement = true;
                break;
            }
        }

        return hasElement;

    }

    /**
     * Produces one JSON column object per visible field of the entity, limited to the given field
     * names, skipping calculated and ignored fields. Each object carries names, types, options,
     * decimal places and, for search fields, an "fk" object. fillFields and the view builder read
     * these same keys later.
     */
    private JsonArray buildMetadataByForm(String entityName, String tipo, Collection<String> configuracaoCampos) throws Exception {
        JsonArray fields = new JsonArray();
        JapeSession.SessionHandle hnd = null;
        try {

            hnd = JapeSession.open();
            List<FieldMetadata> fieldMetadatas = DataDictionaryUtils.getFieldsMetadata(entityName, configuracaoCampos, false);
            for (FieldMetadata fm : fieldMetadatas) {
                if (fm != null && !fm.isCalculado() && !isIgnoreField(fm)) {
                    JsonObject field = new JsonObject();

                    String fieldNameOriginal = fm.getName();
                    String tableName = fm.getTableName();

                    // Fields stored in a PROCESS_ table are treated as embedded form variables.
                    // Because entityName is the parameter itself, the "Embarcado" rename also
                    // applies to every later field in the same call.
                    if (tableName.startsWith("PROCESS_")) {
                        tableName = "VWFEBD";
                        entityName = "Embarcado";
                    }

                    field.addProperty("entityName", entityName);
                    field.addProperty("tableName", tableName);
                    // displayName is "entity.field", for example "Embarcado.VALOR". The merge in
                    // createProcessCredential identifies columns by this value.
                    field.addProperty("displayName", entityName + '.' + fieldNameOriginal);
                    field.addProperty("fieldNameOriginal", fieldNameOriginal);
                    field.addProperty("tipo", tipo);
                    field.addProperty("description", fm.getDescription());
                    field.addProperty("userType", fm.getUserType());
                    field.addProperty("presentationType", fm.getPresentationType());
                    field.addProperty("fieldName", buildFieldName(tableName, fieldNameOriginal));

                    Collection<FieldOption> fieldOptions = fm.getOptions();
                    if (fieldOptions != null && fieldOptions.size() > 0) {
                        JsonArray optionsArray = new JsonArray();
                        for (FieldOption fieldOption : fieldOptions) {
                            JsonObject option = new JsonObject();
                            option.addProperty("value", fieldOption.getDescription());
                            option.addProperty("data", fieldOption.getValue());
                            optionsArray.add(option);
                        }

                        field.add("options", optionsArray);
                    }

                    if ("F".equals(fm.getUserType())) {
                        String nuCasasDecimais = (String) fm.getProperties().get("nuCasasDecimais");
                        if (StringUtils.isNotEmpty(nuCasasDecimais)) {
                            field.addProperty("nuCasasDecimais", nuCasasDecimais);
                        }
                    }

                    if (fm.isSearch()) {
                        SearchMetadata searchMetadata = fm.getSearchMetadata();
                        if (searchMetadata != null) {
                            JsonObject fk = new JsonObject();
                            Collection<String> dependentFields = searchMetadata.getExtraFieldsLink();

                            fk.addProperty("entity", searchMetadata.getTargetEntity());
                            fk.addProperty("targetField", searchMetadata.getTargetField());
                            fk.addProperty("relationShipName", searchMetadata.getRelationshipName());
                            fk.addProperty("relationShipDescription", searchMetadata.getRelationshipDescription());
                            fk.add("dependentFields", JsonUtils.convertArrayToJsonArray(dependentFields));
                            field.add("fk", fk);
                        }

                    }

                    fields.add(field);
                }
            }
        } finally {
            JapeSession.close(hnd);
        }

        return fields;

    }

    /**
     * Leaves out fields that must not be exposed: string fields whose "password" property is true,
     * binary fields shown as I, A or M, and fields of type PASSWORD.
     */
    private boolean isIgnoreField(FieldMetadata fm) {

        boolean isIgnore = false;

        if ("S".equals(fm.getUserType())) {
            isIgnore = StringUtils.toBoolean((String) fm.getProperties().get("password"));
        } else if ("B".equals(fm.getUserType())) {
            isIgnore = "I-A-M".indexOf(fm.getPresentationType()) > -1;
        } else if ("PASSWORD".equals(fm.getUserType())) {
            isIgnore = true;
        }
        return isIgnore;
    }

    /**
     * Default view columns keep their own names. Other columns become the upper-case
     * "TABLE_FIELD", keeping the last 30 characters when longer. For example,
     * "AD_FORMULARIOCLIENTE_CODIGOPARC" (31 characters) loses its first character and becomes
     * "D_FORMULARIOCLIENTE_CODIGOPARC".
     */
    private String buildFieldName(String tableName, String name) {

        if (!"VWFTAR".equals(tableName) && !"VWFSOLI".equals(tableName)) {
            String fieldName = (tableName + "_" + name).toUpperCase();
            if (fieldName.length() > 30) {
                fieldName = fieldName.substring(fieldName.length() - 30);
            }
            return fieldName;
        }

        return name;
    }

    /**
     * Same flow as createProcessCredentialIfNotExist, but for processes that need their
     * credentials republished. It passes isAtualizaView true, so the configuration is saved and
     * published even when nothing changed. The tasks go to the default async queue.
     */
    @Override
    public void atualizaViewsProcesso(JdbcWrapper jdbc) throws Exception {

        Collection<ProcessoNegocio> processList = this.repository.getProcessListNeedRepublishCredential(jdbc);

        if (!processList.isEmpty()) {
            for (final ProcessoNegocio processo : processList) {
                AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("Atualizando credencial Processo  " + processo.getCodprn(), false, false);

                task.setTaskBody(new Runnable() {

                    @Override
                    public void run() {
                        JdbcWrapper jdbc = null;
                        try {
                            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

                            if (createProcessCredential(jdbc, processo.getCodprn(), processo.getVersao(), BigDecimal.ZERO, true, true)) {
                                CredenciaisProcessoServiceImpl.this.publishCredentials(jdbc, processo.getCodprn(), BigDecimal.ZERO, true);
                            }
                        } catch (Exception e) {
                            LOGGER.error(" [FLOW] Ocorreu um erro atualizar credencial do processo " + processo.getCodprn(), e);
                        } finally {
                            JdbcWrapper.closeSession(jdbc);
                        }

                    }
                });

                AsyncAction.addTask(task);
            }
        }
    }
}
