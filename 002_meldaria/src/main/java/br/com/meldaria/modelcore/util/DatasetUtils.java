/*
 * Converts dataset requests into JSON responses and converts posted record values back into typed
 * entity values. It also manages file attachments that live in binary record columns and in a
 * repository folder on disk. A Request parsed from JSON lazily builds one DatasetInfo listing
 * every requested field with its path, DAO, property descriptor and stand-alone metadata. The JSON
 * builders read that list in order, and the save side (Record.buildModifiedValues,
 * getConvertedFields) reads it too, so output columns and incoming value indexes share the same
 * positions. Attachment metadata is JSON stored between a start marker and an end marker in a
 * binary column; helpers parse it into InformacoesAnexo objects and then copy, write or delete the
 * matching repository files.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.PersistentObjectUID;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.metadata.EntityReference;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.crudlisteners.ParallelDatasetLoader;
import br.com.meldaria.modelcore.rowmetadata.RowMetadataFactory;
import br.com.meldaria.modelcore.rowmetadata.RowMetadataProvider;
import br.com.meldaria.modelcore.rowmetadata.RowMetadataProviderArguments;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.api.client.util.IOUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.Document;
import javax.swing.text.rtf.RTFEditorKit;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class DatasetUtils {
    /**
     * Matches a whole value such as "$file.copy.key{abc}" and captures the word characters between
     * the braces, possibly none, in group 1.
     */
    public static final Pattern FILE_COPY_KEY = Pattern.compile("^\\$file\\.copy\\.key\\{(\\w*)\\}$");
    /**
     * Matches a whole value such as "$file.session.key{abc}". Group 1 is the request session
     * attribute name that buildValueStandAlone and getConvertedFields use to fetch an uploaded
     * file in place of the literal text.
     */
    public static final Pattern FILE_SESSION_KEY = Pattern.compile("^\\$file\\.session\\.key\\{(\\w*)\\}$");
    /**
     * Finds tokens such as "$file.save{...}" or "$file.remove{...}" anywhere in a string, across
     * line breaks because of DOTALL. Group 1 is the action and group 2 is the text up to the first
     * closing brace.
     */
    public static final Pattern FILE_MULTI = Pattern.compile("\\$file\\.(save|remove)\\{([^}]+)\\}", Pattern.DOTALL);
    /**
     * Session-key form followed by ".saveOnRepository{...}". Group 1 is the attribute name and
     * group 2 is any run of non-whitespace, possibly empty.
     */
    public static final Pattern SAVE_ON_REPO_KEY = Pattern.compile("^\\$file\\.session\\.key\\{(\\w*)\\}\\.saveOnRepository\\{(\\S*)\\}$");
    /**
     * Relative repository folder. buildPathRepo appends it to the base folder and
     * buildPathRepoFile appends it to the "Repo:/" prefix.
     */
    public static final String PATH_ARQUIVOS = "/Sistema/Arquivos/";
    /**
     * A binary column holds attachment JSON only when its content starts with this marker;
     * buildInformacoesArquivoAsString checks for it before keeping any text.
     */
    public static final String START_FILE_INFORMATION = "__start_fileinformation__";
    /**
     * Closes the attachment JSON. Anything stored after this marker, such as file bytes, is cut
     * off when the info is read back.
     */
    public static final String END_FILE_INFORMATION = "__end_fileinformation__";

    /**
     * Cria um objeto Json com os campos do resultado de um "saveRecords"
     *
     * @param ctx
     * @param request
     * @param vos
     * @throws Exception
     */
    public static void buildSaveResponse(ServiceContext ctx, Request request, Collection<DynamicVO> vos) throws Exception {
        //Por enquanto, isto Ã© um alias para buildRefreshResponse
        buildRefreshResponse(ctx, request, vos);
    }

    /**
     * Cria um objeto Json com os campos do resultado de um "refreshRecord"
     *
     * @param ctx
     * @param request
     * @param vos
     * @throws Exception
     */
    public static void buildRefreshResponse(ServiceContext ctx, Request request, Collection<DynamicVO> vos) throws Exception {
        // The response has the shape {"result": [[v1, v2, ...], ...]}, with one inner array per VO
        // and every value formatted as a string in the request's field order.
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JsonObject response = new JsonObject();
        response.add("result", buildEntityVOArray(dwfFacade, request, vos));
        ctx.setJsonResponse(response);
    }

    /**
     * Popula um JsonObject com o resultado de uma consulta interna com vÃ¡rios joins.
     *
     * @param ctx
     * @param request
     * @param rs
     * @throws Exception
     */
    public static void buildRefreshResponseFromResultSet(ServiceContext ctx, Request request, ResultSet rs) throws Exception {
        // Unlike the VO path, each value is read from the result set by its full field name (for
        // example "path.FIELD") and typed before formatting, so the column labels must match the
        // request's field names.
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        JsonObject response = new JsonObject();
        response.add("result", buildEntityResultSetArray(dwfFacade, request, rs));
        ctx.setJsonResponse(response);
    }

    /**
     * Popula um JsonObject com o resultado de uma collection de mapas
     *
     * @param ctx
     * @param request
     * @param entities
     * @throws Exception
     */
    public static void buildRefreshResponseFromMap(ServiceContext ctx, Request request, Collection<Map<String, Object>> entities) throws Exception {
        // Each map must be keyed by full field name. A key that is absent from the map is
        // formatted from a null value.
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        JsonObject response = new JsonObject();
        response.add("result", buildEntityMapArray(dwfFacade, request, entities));
        ctx.setJsonResponse(response);
    }

    /**
     * Preserves the iteration order of the incoming collection. A null VO becomes a null entry,
     * because convertVOToMap returns null for it.
     */
    private static Collection<Map<String, Object>> convertVOCollectionToMapCollection(EntityFacade dwfFacade, Request request, Collection<DynamicVO> vos) throws Exception {
        Collection<Map<String, Object>> newCollection = new ArrayList<Map<String, Object>>();
        for (DynamicVO vo : vos) {
            newCollection.add(convertVOToMap(dwfFacade, request, vo));
        }
        return newCollection;
    }

    /**
     * Copies only the requested fields, keyed by full field name. An entity field is copied even
     * when its value is null. A stand-alone field is copied only if the VO actually has that
     * property, so an absent one stays out of the map.
     */
    private static Map<String, Object> convertVOToMap(EntityFacade dwfFacade, Request request, DynamicVO vo) throws Exception {
        if (vo == null) {
            return null;
        }

        Map<String, Object> map = new HashMap<String, Object>();

        // buildDsInfo caches its result on the request, so calling it once per VO does not rebuild
        // the field list.
        for (FieldInfo field : request.buildDsInfo(dwfFacade).allFields) {
            String fullFieldName = field.getFullFieldName();
            if (field.standAloneMD == null || vo.containsProperty(fullFieldName)) {
                map.put(fullFieldName, vo.getProperty(fullFieldName));
            }
        }

        return map;
    }

    /**
     * Works in two passes: the VOs are first flattened into maps restricted to the requested
     * fields, then every map is formatted by buildEntityMapArray.
     */
    public static JsonArray buildEntityVOArray(EntityFacade dwfFacade, Request request, Collection<DynamicVO> vos) throws Exception {
        return buildEntityMapArray(dwfFacade, request, convertVOCollectionToMapCollection(dwfFacade, request, vos));
    }

    /**
     * Each map becomes one array holding exactly one string per dataset field. Keys that are not
     * requested fields are ignored.
     */
    public static JsonArray buildEntityMapArray(EntityFacade dwfFacade, Request request, Collection<Map<String, Object>> entities) throws Exception {
        JsonArray jsRecords = new JsonArray();

        DatasetInfo datasetInfo = request.buildDsInfo(dwfFacade);
        for (Map<String, Object> entity : entities) {
            JsonArray jsRecord = new JsonArray();

            for (FieldInfo field : datasetInfo.allFields) {
                String fullFieldName = field.getFullFieldName();
                Object value = entity.get(fullFieldName);
                jsRecord.add(new JsonPrimitive(field.getValueAsString(value)));

            }
            jsRecords.add(jsRecord);
        }
        return jsRecords;
    }

    /**
     * Cria um JsonArray com base no dwfFacade, nas informaÃ§Ãµes do request e o ResultSet. A resposta Ã© uma lista de
     * vetores, cada item representa uma linha, e cada sub-item representa um campo.
     *
     * @param dwfFacade
     * @param request
     * @param rs
     * @return
     * @throws Exception
     */
    public static JsonArray buildEntityResultSetArray(EntityFacade dwfFacade, Request request, ResultSet rs) throws Exception {
        // Advances the cursor until it is exhausted, so the result set can be walked only once.
        // The method does not close it; that stays with the caller.
        JsonArray jsRecords = new JsonArray();

        DatasetInfo datasetInfo = request.buildDsInfo(dwfFacade);
        while (rs.next()) {
            JsonArray jsRecord = new JsonArray();
            for (FieldInfo field : datasetInfo.allFields) {
                String fullFieldName = field.getFullFieldName();
                // Two steps run for each column: getTypedValueResultSet converts the raw JDBC
                // object, for example a stand-alone "D" column to a Timestamp, and then
                // getValueAsString formats it for transport.
                Object value = field.getTypedValueResultSet(rs.getObject(fullFieldName));
                jsRecord.add(new JsonPrimitive(field.getValueAsString(value)));
            }
            jsRecords.add(jsRecord);
        }
        return jsRecords;
    }

    /**
     * Cria um objeto "DatasetInfo", baseado no dwfFacade, e nas informaÃ§Ãµes do request.
     *
     * @param dwfFacade
     * @param request
     * @return
     * @throws Exception
     */
    private static DatasetInfo buildDatasetInfo(EntityFacade dwfFacade, Request request) throws Exception {

        // Resolves every requested field once, so later per-row loops avoid repeated metadata
        // lookups.
        DatasetInfo datasetInfo = new DatasetInfo();

        // Copies the request flags that criaRetornoLoadRecords later reads from the DatasetInfo
        // instead of from the request.
        datasetInfo.tryJoinedFields = request.tryJoinedFields;
        datasetInfo.useDefaultRowsLimit = request.useDefaultRowsLimit;

        // For the entity name "StandAloneEntity" no DAO is fetched and entityDAO stays null.
        // Fields then rely on their stand-alone metadata.
        if (!"StandAloneEntity".equals(request.entityName)) {
            datasetInfo.entityDAO = dwfFacade.getDAOInstance(request.entityName);
        }

        if (request.fields != null) {
            for (String field : request.fields) {
                EntityDAO dao = null;
                String fieldName = null;
                String path = null;
                boolean isFk = false;
                StandAloneFieldMD standAloneMD = null;
                EntityPropertyDescriptor epd = null;

                // Stand-alone metadata is keyed by the raw field string exactly as sent, including
                // any dotted path.
                if (request.standAloneFieldsMD != null) {
                    standAloneMD = request.standAloneFieldsMD.get(field);
                }

                // A dotted name is a reference path. For "A.B.CAMPO", the last dot splits it into
                // path "A.B" and name "CAMPO", and the DAO of the referenced entity is resolved by
                // walking that path from the root DAO. No property descriptor is set for these
                // fields, so their fieldType is 0.
                if (field.contains(".")) { // Ã© fk
                    isFk = true;
                    int lastIndex = field.lastIndexOf(".");
                    fieldName = field.substring(lastIndex + 1);
                    path = field.substring(0, lastIndex);
                    if (datasetInfo.entityDAO != null) {
                        CRUDUtils.ReferenceInfo referenceInfo = CRUDUtils.getDAOFromPath(datasetInfo.entityDAO, path, dwfFacade);
                        dao = referenceInfo.getReferenceDAO();
                    }
                } else {
                    fieldName = field;
                    // A plain field without stand-alone metadata uses the root DAO, and its
                    // property descriptor is looked up by exact column name. That descriptor later
                    // decides fieldType and the RTF, encoding and row metadata handling.
                    if (standAloneMD == null) {
                        dao = datasetInfo.entityDAO;
                        epd = (EntityPropertyDescriptor) dao.getSQLProvider().getAllFieldsByName().get(fieldName);
                    }
                }

                // The order of allFields is the request's field order. That order becomes the
                // output column order and the index space of Record.values.
                FieldInfo fieldInfo = new FieldInfo(path, fieldName, dao, isFk, standAloneMD, epd);

                datasetInfo.allFields.add(fieldInfo);
                if (fieldInfo.isFk) {
                    datasetInfo.fkFields.add(fieldInfo);
                }
            }
        }
        return datasetInfo;
    }

    /**
     * Monta um objeto de PK de entidade, baseado nas informaÃ§Ãµes do "jsPk" e o rootDAO
     *
     * @param jsPk
     * @param rootDAO
     * @return
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
    public static EntityPrimaryKey buildEntityPrimaryKey(Map<String, String> jsPk, EntityDAO rootDAO) throws Exception {
        Object[] pkArray;

        // At least one entry is required; a null or empty map raises a registered
        // MGEModelException.
        if (jsPk == null || jsPk.entrySet().size() == 0) {
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01239", new MGEModelException("E obrigatório pelo menos um campo para a montar chave de uma entidade."));
        }

        // Iterates the DAO's key columns in their declared order and looks each one up by name in
        // jsPk. Entries in jsPk that are not key columns are ignored.
        PersistentObjectUID objectUID = rootDAO.getSQLProvider().getPkObjectUID();

        EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();

        pkArray = new Object[pkFields.length];
        for (int i = 0; i < pkFields.length; i++) {
            EntityField field = pkFields[i].getField();
            String fieldName = field.getName();

            // If the conversion of any key component yields null, the method returns null instead
            // of a partial key. For example, with a two-column key where only the first column has
            // a value, no EntityPrimaryKey is built.
            Object typedValue = rootDAO.getFieldTypedValue(jsPk.get(fieldName), fieldName);
            if (typedValue == null) {
                return null;
            } else {
                pkArray[i] = typedValue;
            }
        }

        return new EntityPrimaryKey(pkArray);
    }

    /**
     * Monta o fieldValue de uma "StandAloneField", de acordo com o "fieldType" e o tipo de dado do value
     *
     * @param standAloneMD
     * @param value
     * @return
     * @throws Exception
     * @throws UnsupportedEncodingException
     */
    @SuppressWarnings("unchecked")
    public static Object buildValueStandAlone(StandAloneFieldMD standAloneMD, Object value) throws Exception, UnsupportedEncodingException {
        // Non-string values, and all values when metadata is null, pass through unchanged. Only
        // strings are converted, according to the getFieldType code.
        Object typedValue = null;
        if (value == null) {
            typedValue = null;
        } else if ((standAloneMD != null) && (value instanceof String)) {
            // Blank text is turned into null first. Because valueAsString is null in that branch,
            // the ternary yields null for every field type.
            String valueAsString = StringUtils.getEmptyAsNull((String) value);
            int fieldType = standAloneMD.getFieldType();
            if (valueAsString == null) {
                typedValue = 1 == fieldType ? valueAsString : null;
            } else {
                // A session-key value is replaced by the uploaded session attribute: the
                // FileItem's bytes, or the attribute itself if it is not a FileItem. It is
                // returned before any type conversion, whatever the field type.
                Matcher matcher = DatasetUtils.FILE_SESSION_KEY.matcher(valueAsString);
                if (matcher.matches()) {
                    final String attName = matcher.group(1);
                    Object file = ServiceContext.getCurrent().getRequestSessionAttribute(attName);
                    if (file instanceof FileItem) {
                        file = ((FileItem) file).get();
                    }
                    // Removing the session attribute is deferred to a success listener instead of
                    // being done here, so the upload stays in the session until that listener
                    // runs.
                    TXManagerUtil.addOnSucessListener(new Runnable() {
                        @Override
                        public void run() {
                            ServiceContext.getCurrent().removeRequestSessionAttribute(attName);
                        }
                    });
                    return file;
                }
                switch (fieldType) {
                    // "${cur.date}" gives today with the time cleared and "${cur.datetime}" gives
                    // the current instant. Any other text is parsed by TimeUtils.buildTimestamp.
                    case 0://EntityField.TYPE_DATETIME, EntityField.TYPE_DATETIME_WITHOUT_MILLIS:
                        if ("${cur.date}".equals(valueAsString)) {
                            typedValue = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
                        } else if ("${cur.datetime}".equals(valueAsString)) {
                            typedValue = new Timestamp(System.currentTimeMillis());
                        } else {
                            typedValue = TimeUtils.buildTimestamp(valueAsString);
                        }
                        break;
                    case 1://EntityField.TYPE_CHAR:
                        typedValue = valueAsString;
                        break;
                    // Text that BigDecimal cannot parse, such as "12,5", throws
                    // NumberFormatException.
                    case 2://EntityField.TYPE_NUMBER_ANY:
                        typedValue = new BigDecimal(valueAsString);
                        break;
                    case 3://EntityField.TYPE_BYTE_ARRAY:
                        // ISO-8859-1 maps each character from 0 to 255 to exactly one byte.
                        // Characters above that range are encoded as '?'.
                        typedValue = valueAsString.getBytes("ISO-8859-1");
                        break;
                    case 4://EntityField.TYPE_CHAR_ARRAY: 
                        typedValue = valueAsString.toCharArray();
                        break;
                    // getFieldType returns only 0, 1 or 2, so when the code comes from stand-alone
                    // metadata, cases 3, 4 and this default are not reached.
                    default:
                        throw (PersistenceError) SKError.registry(TSLevel.ERROR, "CORE_E05618", new PersistenceError("Tipo não suportado para 'getTypedValue': " + fieldType));
                }
            }
        } else {
            typedValue = value;
        }
        return typedValue;
    }

    /**
     * Cria um objeto Json com base nas "vos", datasetInfo, crudListener (se houver) e objectWasDeleted
     *
     * @param jdbc
     * @param vos
     * @param datasetInfo
     * @param crudListener
     * @param objectWasDeleted
     * @throws Exception
     */
    public static JsonObject criaRetornoLoadRecords(JdbcWrapper jdbc, Collection<DynamicVO> vos, DatasetInfo datasetInfo, DatasetCRUDListener crudListener, boolean objectWasDeleted) throws Exception {
        // Builds the loadRecords response: one string array per VO in dataset field order, with an
        // optional trailing row-metadata object, plus paging, total, deletion and rows-limit
        // properties.
        JsonArray result = new JsonArray();
        EntityDAO.JoinedColumnsMetadata joinedColumns = null;
        boolean isParallel = false;

        // A parallel loader result carries joined-column metadata, and each of its VOs holds the
        // matching values under "__internal_joined_columns".
        if (vos instanceof ParallelDatasetLoader.IParallelResult) {
            ParallelDatasetLoader.IParallelResult parallelResult = (ParallelDatasetLoader.IParallelResult) vos;
            joinedColumns = parallelResult.getJoinedColumnsMetadata();
            isParallel = true;
        }

        // The RTF kit and its document are created on the first RTF value and reused for every
        // later row and field of this call.
        RTFEditorKit rtfEditorKit = null;
        Document docRtf = null;

        // Preparacao para lidar com regras RMD
        Collection<RowMetadataProvider> rowMetadataProviders = getRowMetadataProviders(datasetInfo, jdbc);

        for (DynamicVO vo : vos) {
            Object[] joinedColumnValues = null;
            if (isParallel && joinedColumns != null) {
                joinedColumnValues = (Object[]) vo.getProperty("__internal_joined_columns");
            }

            // The listener hook runs before the row is serialized, so any change it makes to the
            // VO shows up in the output.
            if (crudListener != null) {
                crudListener.beforeLoadRecord(vo);
            }

            JsonArray registro = new JsonArray();
            for (FieldInfo field : datasetInfo.allFields) {

                // An absent stand-alone property is sent as JSON null instead of a string, which
                // keeps the following columns at their positions.
                if ((field.standAloneMD != null) && (!vo.containsProperty(field.fieldName))) {
                    registro.add(JsonNull.INSTANCE);
                    continue;
                }

                String valueAsString = null;
                // Binary (type 3) columns never carry raw content here. Single-file ("A") fields
                // send either a string already in the VO or attachment JSON read by a separate
                // query. Multi-file ("M") fields send a JSON array, and other binary fields send
                // "".
                if (field.fieldType == 3) {
                    //Adiciona o nome do arquivo no campo
                    if (ehTipoArquivo(field.dao, field.fieldName)) {
                        Object value = vo.getProperty(field.fieldName);
                        if (value instanceof String) {
                            valueAsString = (String) value;
                        } else {
                            InformacoesAnexo anexo = getInformacoesAnexo(jdbc, vo, datasetInfo, field.fieldName);
                            // When no attachment info is stored, "" is sent instead of the JSON
                            // text "null".
                            valueAsString = anexo != null ? JsonUtils.getGson().toJson(anexo) : "";
                        }
                    } else if (ehTipoMultiploArquivo(field.dao, field.fieldName)) {
                        Object value = vo.getProperty(field.fieldName);
                        if (value instanceof String) {
                            valueAsString = (String) value;
                        } else {
                            Collection<InformacoesAnexo> arquivos = getListInformacoesAnexo(jdbc, vo, datasetInfo, field.fieldName);
                            valueAsString = arquivos != null ? JsonUtils.getGson().toJson(arquivos) : "";
                        }
                    } else {
                        valueAsString = "";
                    }
                } else {
                    //Tenta pegar o valor de uma joined column, que porventura tenha sido resgatada em uma request paralela
                    boolean tryJoinedFields = field.isFk && (joinedColumnValues != null) && datasetInfo.tryJoinedFields;
                    Object value = null;
                    EntityDAO.JoinedColumnsMetadata.Column c = null;
                    if (tryJoinedFields && (c = joinedColumns.getColumn(field.path, field.fieldName)) != null) {
                        // The metadata column index points into this row's joined-values array.
                        value = joinedColumnValues[c.getIndex()];
                    } else {
                        String fullFieldName = null;
                        if (field.path != null) {
                            fullFieldName = field.path + "." + field.fieldName; // monta o nome do campo a trÃ¡s do path
                        } else {
                            fullFieldName = field.fieldName;
                        }

                        value = vo.getProperty(fullFieldName);
                    }
                    valueAsString = field.getValueAsString(value);
                }

                // Text post-processing applies to type 4 fields, and to type 1 fields with a
                // non-empty value. RTF is converted to plain text only when the column size is at
                // least 100 and the value begins with "{\rtf". If conversion fails, the stack
                // trace is printed and the raw value is kept.
                if ((field.fieldType == 4) || ((field.fieldType == 1) && (StringUtils.getEmptyAsNull(valueAsString) != null))) {
                    if ((CRUDUtils.getColumnMetadata(field.epd).getColumnSize() >= 100) && (valueAsString.startsWith("{\\rtf"))) {
                        try {
                            if (rtfEditorKit == null) {
                                rtfEditorKit = new RTFEditorKit();
                                docRtf = rtfEditorKit.createDefaultDocument();
                            }
                            rtfEditorKit.read(new StringReader(valueAsString), docRtf, 0);
                            valueAsString = docRtf.getText(0, docRtf.getLength());
                            // The shared document is emptied after each read, because read inserts
                            // at offset 0 and the next value must not be mixed with this one.
                            docRtf.remove(0, docRtf.getLength());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // When the field's user object sets "encodedTransport" to true, the value is
                    // sent as Base64 of its default-charset bytes. getConvertedFields decodes the
                    // same flag on the way in.
                    Map userObject = (Map) field.epd.getField().getUserObject();
                    if (userObject != null) {
                        Boolean useEncodedTransport = (Boolean) userObject.get("encodedTransport");
                        if ((useEncodedTransport != null) && (useEncodedTransport.booleanValue())) {
                            valueAsString = Base64Impl.encode(valueAsString.getBytes());
                        }
                    }
                }

                // For the entity named "Usuario", the INTERNO column is always sent as "",
                // whatever it holds.
                if (datasetInfo.entityDAO.getEntityName().equals("Usuario")) {
                    if (field.fieldName.equals("INTERNO")) {
                        valueAsString = "";
                    }

                }
                registro.add(new JsonPrimitive(valueAsString));
            }

            // Row metadata is appended after the field values, so a row that has it contains one
            // more element than there are fields.
            JsonObject rowMetadata = buildRowMetadata(vo, rowMetadataProviders);
            if (rowMetadata != null && !rowMetadata.isJsonNull()) {
                registro.add(rowMetadata);
            }

            result.add(registro);
        }

        JsonObject response = new JsonObject();

        // PAGER_ID and PARALLEL_TOTAL_PAGES are read from the JapeSession and copied into the
        // response only when present.
        String pagerID = JapeSession.getPropertyAsString("PAGER_ID");
        if (pagerID != null) {
            response.addProperty("pagerID", pagerID);
        }

        String totalPages = JapeSession.getPropertyAsString("PARALLEL_TOTAL_PAGES");
        if (totalPages != null) {
            response.addProperty("totalPages", totalPages);
        }

        // objectWasDeleted is reported only when the caller sets the flag and no rows came back.
        if ((result.size() == 0) && (objectWasDeleted)) {
            response.addProperty("objectWasDeleted", "true");
        }

        // total counts the rows in this response, sent as a string.
        response.addProperty("total", String.valueOf(result.size()));

        // When the request does not use the default limit, the "core.max.result.size" parameter is
        // returned as askRowsLimit. The cast expects that parameter to be a BigDecimal.
        if (!datasetInfo.useDefaultRowsLimit) {
            int maxParallelRecords = ((BigDecimal) MGECoreParameter.getParameter("core.max.result.size")).intValue();
            response.addProperty("askRowsLimit", String.valueOf(maxParallelRecords));
        }
        response.add("result", result);
        return response;
    }

    /**
     * Classe que contÃ©m a solicitaÃ§Ã£o de informaÃ§Ãµes (request) para "loadMDPRecord", "loadRecord", "removeRecord" ou
     * "saveRecord"
     */
    public static class Request {
        /**
         * Gson fills these public fields from JSON keys of the same names, so renaming a field
         * changes the expected JSON.
         */
        public String dataSetID;
        public String parentEntityName;
        public String entityName;
        public boolean standAlone;
        public ArrayList<String> fields;
        public HashMap<String, StandAloneFieldMD> standAloneFieldsMD;
        public ArrayList<String> finderInterceptors;
        public HashMap<String, String> txProperties;
        public boolean tryJoinedFields;
        public boolean useDefaultRowsLimit = true;
        public String crudListener;
        /**
         * Built from the crudListener class name by getCRUDListener and kept for later calls.
         */
        private DatasetCRUDListener crudListenerInstance;
        /**
         * Cache for buildDsInfo. Once it is built, later changes to fields or standAloneFieldsMD
         * are not reflected.
         */
        DatasetUtils.DatasetInfo dsInfo;

        public DatasetUtils.DatasetInfo buildDsInfo(EntityFacade dwfFacade) throws Exception {
            if (dsInfo == null) {
                dsInfo = DatasetUtils.buildDatasetInfo(dwfFacade, this);
            }

            return dsInfo;
        }

        public DatasetCRUDListener getCRUDListener() throws Exception {
            if ((crudListenerInstance == null) && (crudListener != null)) {
                // The class is loaded from the context class loader and instantiated through its
                // no-argument constructor. A CRUDServiceListener is wrapped in a delegator. A
                // class of neither type leaves the instance null, so it is instantiated again on
                // every call.
                Object listener = ClasspathUtils.getClassFromContextClassLoader(crudListener).newInstance();

                if (listener instanceof CRUDServiceListener) {
                    crudListenerInstance = new Html5CRUDServiceListenerDelegator((CRUDServiceListener) listener);
                } else if (listener instanceof DatasetCRUDListener) {
                    crudListenerInstance = (DatasetCRUDListener) listener;
                }
            }

            return crudListenerInstance;
        }

        public static Request fromJson(Class<? extends Request> clazz, JsonObject json) throws Exception {
            // Deserializing into the given subclass lets Gson fill the subclass fields as well.
            // The transaction properties are then passed to CRUDUtils.setupTxProperties before the
            // request is returned.
            Request request = (Request) new Gson().fromJson(json, clazz);
            CRUDUtils.setupTxProperties(request.txProperties);
            return request;
        }
    }

    /**
     * Classe que contÃ©m a solicitaÃ§Ã£o de informaÃ§Ãµes de "loadRecords"
     */
    public static class LoadRecordsRequest extends DatasetUtils.Request {
        public String pagerID;
        public String orderByExpression;
        public boolean parallelLoader;
        public String modifiedSince;

        public CRUDUtils.Criteria criteria;

        /**
         * Without criteria, the finder gets a null where clause and an empty parameter array.
         * orderByExpression is passed through even when it is null.
         */
        public FinderWrapper buildFinder() throws Exception {
            String where = criteria != null ? criteria.getExpression() : null;
            Object[] parameters = criteria != null ? criteria.getConvertedParameters() : new Object[0];
            FinderWrapper finder = new FinderWrapper(entityName, where, parameters);
            finder.setOrderBy(orderByExpression);
            return finder;
        }
    }

    /**
     * Classe que contÃ©m a solicitaÃ§Ã£o de informaÃ§Ãµes de "loadMDPRecord"
     */
    public static class LoadMDPRequest extends DatasetUtils.Request {
        public String metadataName;
        public String fieldName;
        /**
         * The record whose values are posted with the metadata request, in the same index form as
         * SaveRequest records.
         */
        public DatasetUtils.Record record;
    }

    /**
     * Classe que contÃ©m a solicitaÃ§Ã£o de informaÃ§Ãµes de "loadRecord"
     */
    public static class LoadRecordRequest extends DatasetUtils.Request {
        /**
         * Each map sends one record's key as column name to string value and is consumed by
         * buildEntityPrimaryKey.
         */
        public ArrayList<HashMap<String, String>> pks;
    }

    /**
     * Classe que contÃ©m a solicitaÃ§Ã£o de informaÃ§Ãµes de "removeRecord"
     */
    public static class RemoveRecordRequest extends DatasetUtils.Request {
        /**
         * Same format as LoadRecordRequest.pks: one column-to-string map per record to remove.
         */
        public ArrayList<HashMap<String, String>> pks;
    }

    /**
     * Classe que contÃ©m a solicitaÃ§Ã£o de informaÃ§Ã£o de "saveRecord"
     */
    public static class SaveRequest extends DatasetUtils.Request {
        public ArrayList<DatasetUtils.Record> records;
    }

    /**
     * Classe que contÃ©m os dados de um "record" de "saveRecord"
     */
    public static class Record {
        /**
         * pk, oldPk and foreignKey map column names to string values. values maps a field index in
         * the request's field list to the posted string.
         */
        public HashMap<String, String> pk;
        public HashMap<String, String> oldPk;
        public HashMap<String, String> foreignKey;
        public HashMap<Integer, String> values;

        /**
         * Monta um "EntityPrimaryKey" de acordo com as informaÃ§Ãµes do "pk" do record
         *
         * @param dao
         * @return
         * @throws Exception
         */
        public EntityPrimaryKey buildEntityPK(EntityDAO dao) throws Exception {
            // May return null when a key component converts to null; see buildEntityPrimaryKey.
            return DatasetUtils.buildEntityPrimaryKey(pk, dao);
        }

        /**
         * Monta um VO com novos dados passados em "values"
         *
         * @param dynVO
         * @param dsInfo
         * @throws Exception
         */
        @SuppressWarnings("rawtypes")
        public void populateVO(DynamicVO dynVO, DatasetUtils.DatasetInfo dsInfo) throws Exception {
            // Converts the indexed string values with buildModifiedValues and then applies them to
            // the VO. Only fields present in values are touched.
            ValueObjectManager.getSingleton().updateValueObject(dynVO, buildModifiedValues(dsInfo));
        }

        /**
         * Monta um VO com os novos valores passados em "newValues"
         *
         * @param dynVO
         * @param newValues
         * @throws Exception
         */
        @SuppressWarnings("rawtypes")
        public void populateVO(DynamicVO dynVO, Map<String, Object> newValues) throws Exception {
            // Applies already typed values directly, skipping the index-to-field conversion.
            ValueObjectManager.getSingleton().updateValueObject(dynVO, newValues);
        }

        /**
         * Constroi um mapa com os valores do "record", indexados pelo nome completo do campo
         *
         * @param dsInfo
         * @return
         * @throws Exception
         */
        @SuppressWarnings("rawtypes")
        public Map<String, Object> buildModifiedValues(DatasetUtils.DatasetInfo dsInfo) throws Exception {
            // Each key is an index into dsInfo.allFields. For example, values {0:"10", 2:"abc"}
            // update the first and third requested fields, under their full names. An index of
            // allFields.size() or more throws IndexOutOfBoundsException, and null strings stay
            // null.
            Map<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<Integer, String> entry : this.values.entrySet()) {
                DatasetUtils.FieldInfo fieldInfo = dsInfo.allFields.get(entry.getKey().intValue());
                Object value = fieldInfo.getTypedValue(entry.getValue());
                map.put(fieldInfo.getFullFieldName(), value);
            }
            return map;
        }
    }

    /**
     * Classe que contÃ©m os dados de "StandAlone"
     */
    public static class StandAloneFieldMD {
        public String fieldType;
        public String userType;

        /**
         * Matching is a substring test: "F", "I", "N" or "T" give 2 and "D" or "H" give 0. Any
         * other code gives 1. A longer piece such as "I-N" also counts as numeric.
         */
        public int getFieldType() {
            if ("F-I-N-T".indexOf(this.fieldType) > -1) {
                return 2; // EntityField.TYPE_NUMBER_ANY;
            } else if ("D-H".indexOf(this.fieldType) > -1) {
                return 0; // EntityField.TYPE_DATETIME;
            }
            return 1; // EntityField.TYPE_CHAR;
        }
    }

    /**
     * Classe que contÃ©m informaÃ§Ãµes de um campo necessÃ¡rio para montar os objetos Json a partir de VOs
     */
    public static class FieldInfo {
        /**
         * Dotted prefix for reference fields, null for root or stand-alone ones.
         */
        public String path;
        public String fieldName;
        public EntityDAO dao;
        public boolean isFk;
        public DatasetUtils.StandAloneFieldMD standAloneMD;
        public EntityPropertyDescriptor epd;
        /**
         * Type code read from the property descriptor. It selects the binary, RTF and encoding
         * branches in criaRetornoLoadRecords.
         */
        public int fieldType;

        public FieldInfo(String path, String fieldName, EntityDAO dao, boolean isFk, DatasetUtils.StandAloneFieldMD standAloneMD, EntityPropertyDescriptor epd) {
            this.path = path;
            this.fieldName = fieldName;
            this.dao = dao;
            this.isFk = isFk;
            this.standAloneMD = standAloneMD;
            this.epd = epd;
            // Fields without a property descriptor, such as reference and stand-alone fields,
            // default to 0. They therefore skip the binary and text post-processing branches.
            this.fieldType = epd != null ? epd.getField().getType() : 0;
        }

        /**
         * For example, path "A.B" and name "C" give "A.B.C", while a null path gives just "C".
         * This string is the key used in VOs, maps and result sets.
         */
        public String getFullFieldName() {
            if (this.path != null) {
                return this.path + "." + this.fieldName;
            } else {
                return this.fieldName;
            }
        }

        public String getValueAsString(Object value) throws Exception {
            if (this.standAloneMD != null) {
                // Stand-alone values are formatted by the static EntityDAO formatter using the
                // metadata type code and userType. Entity fields use their own DAO's per-field
                // formatting.
                return EntityDAO.getFieldAsString(value, this.standAloneMD.getFieldType(), this.standAloneMD.userType);
            } else {
                return this.dao.getFieldAsString(value, this.fieldName);
            }
        }

        /**
         * Null is returned without consulting the DAO. Stand-alone strings go through
         * buildValueStandAlone, including its session-file and date shortcuts.
         */
        public Object getTypedValue(Object value) throws Exception {
            if (value == null) {
                return null;
            } else if (this.standAloneMD != null) {
                return DatasetUtils.buildValueStandAlone(this.standAloneMD, value);
            } else {
                return this.dao.getFieldTypedValue(value, this.fieldName);
            }
        }

        /**
         * The result-set variant converts stand-alone values from their String.valueOf form.
         * Datetimes go through Timestamp.valueOf, which accepts the JDBC escape form "yyyy-mm-dd
         * hh:mm:ss[.f...]", the same form a Timestamp's toString produces.
         */
        public Object getTypedValueResultSet(Object value) throws Exception {
            if (value == null) {
                return null;
            } else if (this.standAloneMD != null) {
                String valueAsString = String.valueOf(value);
                int fieldType = this.standAloneMD.getFieldType();
                switch (fieldType) {
                    case 0://EntityField.TYPE_DATETIME, EntityField.TYPE_DATETIME_WITHOUT_MILLIS:
                        return Timestamp.valueOf(valueAsString);
                    case 1://EntityField.TYPE_CHAR:
                        return valueAsString;
                    case 2://EntityField.TYPE_NUMBER_ANY:
                        return new BigDecimal(valueAsString);
                    case 3://EntityField.TYPE_BYTE_ARRAY:
                        return valueAsString.getBytes("ISO-8859-1");
                    case 4://EntityField.TYPE_CHAR_ARRAY: 
                        return valueAsString.toCharArray();
                    default:
                        throw (PersistenceError) SKError.registry(TSLevel.ERROR, "CORE_E05619", new PersistenceError("Tipo não suportado para 'getTypedValue': " + fieldType));
                }
            } else {
                return this.dao.getFieldTypedValue(value, this.fieldName);
            }
        }
    }

    /**
     * Collects one initialized provider for each field whose property descriptor's user object
     * names a "rowMetadataProvider". The provider receives that field's name.
     */
    public static Collection<RowMetadataProvider> getRowMetadataProviders(DatasetUtils.DatasetInfo datasetInfo, JdbcWrapper jdbc) throws Exception {

        Collection<RowMetadataProvider> rowMetadataProviders = new ArrayList<RowMetadataProvider>();
        for (DatasetUtils.FieldInfo field : datasetInfo.allFields) {
            String fieldName = field.fieldName;
            if (field.epd != null) {
                Map userObject = (Map) field.epd.getField().getUserObject();
                if (userObject != null) { // campo neste caso de STANDALONE nao possui userObject
                    String rowMetadataProvider = (String) userObject.get("rowMetadataProvider");
                    if (rowMetadataProvider != null) {
                        RowMetadataProvider rmp = prepareRMP(jdbc, fieldName, rowMetadataProvider);
                        if (rmp != null) {
                            rowMetadataProviders.add(rmp);
                        }
                    }
                }
            }
        }
        return rowMetadataProviders;
    }

    public static RowMetadataProvider prepareRMP(JdbcWrapper jdbc, String fieldName, String metadataName) throws Exception {
        RowMetadataProvider rmp = null;
        if (metadataName != null) {
            // The factory may return null for a name it does not know; in that case no provider is
            // initialized or added.
            rmp = RowMetadataFactory.getInstance(metadataName);

            if (rmp != null) {
                RowMetadataProviderArguments arg = new RowMetadataProviderArguments(fieldName, metadataName);
                rmp.initialize(arg, jdbc);
            }
        }

        return rmp;
    }

    /**
     * Returns null when the collection is empty or every provider's asJson returns null, so
     * callers add nothing to the row.
     */
    public static JsonObject buildRowMetadata(DynamicVO row, Collection<RowMetadataProvider> providers) throws Exception {

        JsonObject rowMetadata = null;

        if (providers != null && !providers.isEmpty()) {
            for (RowMetadataProvider rmp : providers) {

                String strJson = rmp.asJson(row);
                if (strJson != null) {
                    if (rowMetadata == null) {
                        rowMetadata = new JsonObject();
                    }

                    JsonObject rmdElement = new JsonObject();

                    rmdElement.addProperty("provider", rmp.getId());
                    // Each element records the provider id, plus the provider's JSON parsed into
                    // an object under the field name it was initialized with.
                    rmdElement.add(rmp.getArguments().asString("fieldName"), JsonUtils.convertStringToJsonObject(strJson));

                    rowMetadata.add("_rmd", rmdElement);
                }

            }
        }

        return rowMetadata;
    }

    /**
     * Classe que contÃ©m informaÃ§Ãµes necessÃ¡rias para a montagem do objeto Json a partir do VO
     */
    public static class DatasetInfo {
        /**
         * allFields follows the request's field order. fkFields holds only the dotted reference
         * fields, in the same relative order.
         */
        public ArrayList<DatasetUtils.FieldInfo> allFields = new ArrayList<DatasetUtils.FieldInfo>();
        public ArrayList<DatasetUtils.FieldInfo> fkFields = new ArrayList<DatasetUtils.FieldInfo>();
        public EntityDAO entityDAO;
        public boolean tryJoinedFields;
        public boolean useDefaultRowsLimit;
    }

    /**
     * Recupera o nome do arquivo do banco.
     *
     * @param jdbc
     * @param vo
     * @param dsInfo
     * @param fieldName
     * @return
     * @throws Exception
     */
    public static Collection<InformacoesAnexo> getListInformacoesAnexo(JdbcWrapper jdbc, DynamicVO vo, DatasetUtils.DatasetInfo dsInfo, String fieldName) throws Exception {
        // Uses the dataset's root DAO, so the attachment query targets the main entity's table and
        // key.
        return getListInformacoesAnexo(jdbc, vo, dsInfo.entityDAO, fieldName);
    }

    /**
     * Recupera o nome do arquivo do banco.
     *
     * @param jdbc
     * @param vo
     * @param dao
     * @param fieldName
     * @return
     * @throws Exception
     */
    public static Collection<InformacoesAnexo> getListInformacoesAnexo(JdbcWrapper jdbc, DynamicVO vo, EntityDAO dao, String fieldName) throws Exception {
        // Reads the marker-wrapped text with a key query and parses it as a JSON array. A missing
        // row or blank info yields null.
        return wrapJsonToListInformacoesAnexo(getInformacoesArquivoAsString(jdbc, vo, dao, fieldName));
    }

    /**
     * Recupera o nome do arquivo do ResultSet.
     *
     * @param rs
     * @param fieldName
     * @return
     * @throws Exception
     */
    public static Collection<InformacoesAnexo> buildListInformacoesAnexo(ResultSet rs, String fieldName) throws Exception {
        // Reads from the row the result set is currently on, without moving the cursor.
        return wrapJsonToListInformacoesAnexo(buildInformacoesArquivoAsString(rs, fieldName));
    }

    /**
     * Recupera o nome do arquivo do banco.
     *
     * @param jdbc
     * @param vo
     * @param dsInfo
     * @param fieldName
     * @return
     * @throws Exception
     */
    private static InformacoesAnexo getInformacoesAnexo(JdbcWrapper jdbc, DynamicVO vo, DatasetUtils.DatasetInfo dsInfo, String fieldName) throws Exception {
        // Root-DAO shortcut for the single-attachment lookup.
        return getInformacoesAnexo(jdbc, vo, dsInfo.entityDAO, fieldName);
    }

    /**
     * Recupera o nome do arquivo do banco.
     *
     * @param jdbc
     * @param vo
     * @param dao
     * @param fieldName
     * @return
     * @throws Exception
     */
    public static InformacoesAnexo getInformacoesAnexo(JdbcWrapper jdbc, DynamicVO vo, EntityDAO dao, String fieldName) throws Exception {
        // Same query as the list variant, but the text is parsed as a single object, with the
        // fallback described in wrapJsonToInformacoesAnexo.
        return wrapJsonToInformacoesAnexo(getInformacoesArquivoAsString(jdbc, vo, dao, fieldName));
    }

    /**
     * Recupera o nome do arquivo do ResultSet.
     *
     * @param rs
     * @param fieldName
     * @return
     * @throws Exception
     */
    public static InformacoesAnexo buildInformacoesAnexo(ResultSet rs, String fieldName) throws Exception {
        // Parses one attachment from the current row of the result set.
        return wrapJsonToInformacoesAnexo(buildInformacoesArquivoAsString(rs, fieldName));
    }

    /**
     * Wrap uma informaÃ§Ã£o de json contendo um Ãºnico arquivo para InformacoesAnexo
     *
     * @param value String json
     * @return wrapper InformacoesAnexo
     */
    private static InformacoesAnexo wrapJsonToInformacoesAnexo(String value) {
        // Blank input yields null. Text that is not a single JSON object is parsed again as an
        // array, and its first element is used.
        InformacoesAnexo informacoesAnexo = null;
        if (StringUtils.isNotEmpty(value)) {
            try {
                informacoesAnexo = JsonUtils.getGson().fromJson(value, InformacoesAnexo.class);
            } catch (JsonSyntaxException ignored) {
                // Caso nÃ£o consiga fazer o parsing, irÃ¡ tentar outro formato e pega primera posiÃ§Ã£o da lista
                Collection<InformacoesAnexo> anexos = wrapJsonToListInformacoesAnexo(value);
                if (anexos != null && anexos.size() > 0) {
                    informacoesAnexo = anexos.iterator().next();
                }
            }
        }
        return informacoesAnexo;
    }

    /**
     * Wrap uma informaÃ§Ã£o de json contendo vÃ¡rios arquivos para lista de InformacoesAnexo
     *
     * @param value String json
     * @return wrapper InformacoesAnexo
     */
    private static Collection<InformacoesAnexo> wrapJsonToListInformacoesAnexo(String value) {
        Collection<InformacoesAnexo> anexos = null;
        if (StringUtils.isNotEmpty(value)) {
            // Expects a JSON array of attachment objects. Blank input yields null, and a parsed
            // array is copied into a mutable list.
            InformacoesAnexo[] informacoesAnexos = JsonUtils.getGson().fromJson(value, InformacoesAnexo[].class);
                if (informacoesAnexos != null) {
                anexos = new ArrayList<>(Arrays.asList(informacoesAnexos));
                }
            }
        return anexos;
    }

    /**
     * Recupera do banco de dados as informaÃ§Ãµes do arquivo
     *
     * @param jdbc
     * @param vo
     * @param dao
     * @param fieldName
     * @return
     * @throws Exception
     */
    private static String getInformacoesArquivoAsString(JdbcWrapper jdbc, DynamicVO vo, EntityDAO dao, String fieldName) throws Exception {
        // Builds "SELECT <field> FROM <table> WHERE K1 = :K1 AND K2 = :K2" over the main table's
        // key columns. The column and table names are inserted as text, and the key values are
        // bound as named parameters.
        NativeSql query = null;
        try {
            PersistentObjectUID objectUID = dao.getSQLProvider().getPkObjectUID();
            String tableName = dao.getEntity().getEntityObject(dao.getEntity().getMainObject()).getTable();
            query = new NativeSql(jdbc);
            query.appendSql("SELECT ").appendSql(fieldName).appendSql(" FROM ").appendSql(tableName).appendSql(" WHERE ");

            EntityPropertyDescriptor[] pkFields = objectUID.getFieldDescriptors();
            boolean first = true;
            for (EntityPropertyDescriptor entityPropertyDescriptor : pkFields) {
                String name = entityPropertyDescriptor.getField().getName();
                if (!first) {
                    query.appendSql(" AND ");
                }
                query.appendSql(name).appendSql(" = :").appendSql(name);
                first = false;
                // While the "is.copying.record" session flag is set, each key value comes from the
                // session property "copied.record.pk.field:<name>" and is converted by the DAO,
                // instead of being read from the VO.
                if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
                    String strValue = JapeSession.getPropertyAsString("copied.record.pk.field:" + name);
                    query.setNamedParameter(name, dao.getFieldTypedValue(strValue, name));
                } else {
                    query.setNamedParameter(name, vo.getProperty(name));
                }
            }

            ResultSet rs = query.executeQuery();
            // Only the first matching row is read. When there is none, null is returned; the
            // finally block releases the query resources either way.
            return rs.next() ? buildInformacoesArquivoAsString(rs, fieldName) : null;
        } finally {
            NativeSql.releaseResources(query);
        }
    }

    /**
     * Recupera a informaÃ§Ã£o do arquivo json
     *
     * @param rs
     * @param fieldName
     * @return
     * @throws SQLException
     * @throws java.io.IOException
     */
    private static String buildInformacoesArquivoAsString(ResultSet rs, String fieldName) throws SQLException, IOException {
        InputStream is = null;
        try {
            StringBuffer buf = new StringBuffer();
            is = rs.getBinaryStream(fieldName);
            if (is != null) {
                byte[] b = new byte[2048];
                boolean hasFileInfo = false;
                while (true) {
                    int i;
                    if (is.read(b) <= 0) {
                        break;
                    }
                    buf.append(new String(b));
                    // The start-marker test runs only until the marker has been found. It is then
                    // stripped so that only the JSON text accumulates.
                    if (!hasFileInfo && START_FILE_INFORMATION.equals(buf.substring(0, START_FILE_INFORMATION.length()))) { // possui nome do arquivo
                        hasFileInfo = true;
                        buf.delete(0, START_FILE_INFORMATION.length());
                    }

                    if (hasFileInfo) {
                        // Once the end marker shows up, everything from it onward is dropped and
                        // reading stops, so trailing file bytes are not consumed.
                        if ((i = buf.indexOf(END_FILE_INFORMATION)) > -1) {
                            buf.delete(i, buf.length());
                            break;
                        }
                    } else {
                        // Content without the start marker is treated as a plain file. The buffer
                        // is cleared so that the result is null.
                        buf.setLength(0); // nÃ£o possui nome do arquivo
                        break;
                    }
                }
            }
            // Empty text is normalized to null, which the wrap helpers then turn into a null
            // result.
            return StringUtils.getEmptyAsNull(buf.toString());
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Serialized with Gson into the JSON kept in binary columns, so the field names are the JSON
     * keys.
     */
    public static class InformacoesAnexo {
        public String name;
        public int size;
        public String type;
        public String internalName;
        public String path;
        public Timestamp lastModifiedDate;
        public BigDecimal codUsu;
        public String link;

        /**
         * Describes an upload. When internalName is given, it also stores the upload in the
         * entity's repository folder and records that name and the "Repo:" path. Without
         * internalName, nothing is written and path stays null.
         */
        public static InformacoesAnexo builder(FileItem fileItem, String entityName, String internalName) throws Exception {
            String fileName = StringUtils.getNameFile(fileItem);
            InformacoesAnexo inf = new InformacoesAnexo();
            inf.name = fileName;
            inf.size = BigDecimalUtil.valueOf(fileItem.getSize()).intValue();
            inf.type = fileItem.getContentType();
            inf.lastModifiedDate = TimeUtils.getNow();
            // Salva o anexo no repositorio
            if (internalName != null) {
                // Accented characters are replaced before the name is used on disk.
                internalName = StringUtils.replaceAccentuatedChars(internalName);
                String path = buildPathRepoFile(entityName);
                // Deleta o arquivo caso jÃ¡ exista
                deleteFile(internalName, entityName);
                // Monta o internalName com a ultima extensÃ£o do "file.name" do anexo
                internalName = StringUtils.replaceLast(internalName, FilenameUtils.getExtension(internalName), FilenameUtils.getExtension(fileName));
                inf.internalName = internalName;
                inf.path = path;
                // Salva o anexo no repositÃ³rio
                saveFile(fileItem, internalName, entityName);
            }
            return inf;
        }

        /**
         * Describes a link-only attachment: no file is stored, size stays 0 and path stays null,
         * so deleteFileRepository leaves it alone.
         */
        public static InformacoesAnexo builderLink(String name, String link, String internalName) {
            InformacoesAnexo inf = new InformacoesAnexo();
            inf.name = name;
            inf.link = link;
            inf.internalName = internalName;
            inf.lastModifiedDate = TimeUtils.getNow();
            return inf;
        }

    }

    public static String buildPathRepoFile(String nomeInstancia) {
        return "Repo:/" + PATH_ARQUIVOS + "/" + nomeInstancia;
    }

    public static File buildPathRepo(String nomeInstancia) {
        // Folder = base folder + "/Sistema/Arquivos/" + name. mkdir creates only that last level
        // and its result is not checked.
        File diretorioDestino = new File(SWRepositoryUtils.getBaseFolder() + PATH_ARQUIVOS + nomeInstancia);
        if (!diretorioDestino.exists()) {
            diretorioDestino.mkdir();
        }
        return diretorioDestino;
    }

    /**
     * Rejects any name whose canonical path falls outside baseDir; for example, "../x" throws
     * IOException. The trailing separator keeps a sibling folder such as "X2" from passing as part
     * of "X".
     */
    private static File resolveRepoFile(File baseDir, String name) throws IOException {
        File file = new File(baseDir, name);
        String basePath = baseDir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Nome de arquivo inválido: " + name);
        }
        return file;
    }

    /**
     * Nothing happens when the file is absent, and the result of delete is not checked.
     */
    public static void deleteFile(String internalName, String entityName) throws IOException {
        File fileRepo = resolveRepoFile(buildPathRepo(entityName), internalName);
        if (fileRepo.exists()) {
            fileRepo.delete();
        }
    }

    /**
     * The whole upload is held in memory by get() and written in one call. FileUtils creates
     * missing parent folders.
     */
    public static void saveFile(FileItem fileItem, String internalName, String entityName) throws IOException {
        deleteFile(internalName, entityName);
        File fileRepo = resolveRepoFile(buildPathRepo(entityName), internalName);
        byte[] data = fileItem.get();
        FileUtils.writeByteArrayToFile(fileRepo, data);
    }

    /**
     * True only for binary (type 3) columns whose user object has "A" under "tipoApresentacao". An
     * unknown column throws a registered PersistenceException.
     */
    public static boolean ehTipoArquivo(EntityDAO dao, String fieldName) throws Exception {
        EntityPropertyDescriptor epd = (EntityPropertyDescriptor) dao.getSQLProvider().getAllFieldsByName().get(fieldName);
        if (epd == null) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E06522", new PersistenceException("Campo não existe: " + dao.getEntityName() + "->" + fieldName));
        }
        EntityField entityField = epd.getField();
        return ((entityField.getType() == 3) && ("A".equals(((Map) entityField.getUserObject()).get("tipoApresentacao"))));
    }

    /**
     * Same test with "M", used for columns holding a JSON array of several attachments.
     */
    public static boolean ehTipoMultiploArquivo(EntityDAO dao, String fieldName) throws Exception {
        EntityPropertyDescriptor epd = (EntityPropertyDescriptor) dao.getSQLProvider().getAllFieldsByName().get(fieldName);
        if (epd == null) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E06523", new PersistenceException("Campo não existe: " + dao.getEntityName() + "->" + fieldName));
        }
        EntityField entityField = epd.getField();
        return ((entityField.getType() == 3) && ("M".equals(((Map) entityField.getUserObject()).get("tipoApresentacao"))));
    }

    public static Map getConvertedFields(DatasetUtils.DatasetInfo dsInfo, EntityDAO entityDAO, Record record, ArrayList<String> fields)
            throws Exception {
        // Calls the full version with no reference, so key columns are never skipped.
        return getConvertedFields(dsInfo, entityDAO, record, fields, null);
    }

    public static Map getConvertedFields(DatasetUtils.DatasetInfo dsInfo, EntityDAO entityDAO, Record record, ArrayList<String> fields, EntityReference reference)
            throws Exception {
        // Returns plain field names mapped to typed values, in dataset field order because a
        // LinkedHashMap is used.
        Map convertedFields = new LinkedHashMap();
        Map fieldsByName = entityDAO.getSQLProvider().getAllFieldsByName();
        int count = 0;

        for (Iterator iter = dsInfo.allFields.iterator(); iter.hasNext(); count++) {
            DatasetUtils.FieldInfo fieldInfoItem = (DatasetUtils.FieldInfo) iter.next();
            String nomeCampo = fieldInfoItem.fieldName;
            // The lookup uses the plain name, so a reference field "A.CAMPO" is searched for as
            // "CAMPO". A name that is not found gives index -1, values.get(-1) returns null, and
            // the field is still added with a null value.
            int indexCampo = fields.indexOf(nomeCampo);
            String strValue = record.values.get(indexCampo);

            if (strValue != null) {
                // A session-key value is replaced by the uploaded content and stored without type
                // conversion. The session attribute is removed only when the success listener
                // runs.
                Matcher matcher = FILE_SESSION_KEY.matcher(strValue);
                if (matcher.matches()) {
                    final String attName = matcher.group(1);
                    Object file = ServiceContext.getCurrent().getRequestSessionAttribute(attName);
                    if (file instanceof FileItem) {
                        file = ((FileItem) file).get();
                    }
                    convertedFields.put(nomeCampo, file);
                    TXManagerUtil.addOnSucessListener(new Runnable() {
                        @Override
                        public void run() {
                            ServiceContext.getCurrent().removeRequestSessionAttribute(attName);
                        }
                    });
                    continue;
                }
            }

            // Applies only to columns of the given DAO. When the reference has "merge-on-root" set
            // to "true", its key columns are left out of the map entirely.
            if ((strValue != null) && (fieldsByName.containsKey(nomeCampo))) {
                EntityPropertyDescriptor entityPropertyDescriptor = (EntityPropertyDescriptor) fieldsByName.get(nomeCampo);
                if (reference != null) {
                    if ((Boolean.valueOf((String) reference.getParameter("merge-on-root")).booleanValue())
                            && (entityPropertyDescriptor.isPrimaryKey())) {
                        continue;
                    }
                }
                Map fieldInfo = (Map) entityPropertyDescriptor.getField().getUserObject();
                // The flag must be a Boolean when present. A true value makes the incoming text be
                // Base64-decoded into default-charset text, reversing the encoding done in
                // criaRetornoLoadRecords.
                if (fieldInfo.containsKey("encodedTransport")) {
                    if (((Boolean) fieldInfo.get("encodedTransport")).booleanValue()) {
                        strValue = new String(Base64Impl.decode(strValue));
                    }
                }
            }
            // Converted through FieldInfo.getTypedValue, which keeps null as null.
            convertedFields.put(nomeCampo, fieldInfoItem.getTypedValue(strValue));
        }

        return convertedFields;
    }

    /**
     * Quando a entidade depende do ID, sempre que ela for duplicada, essa
     * rotina Ã© executada para substituir o "internalName"
     *
     * @param entityName
     * @param informacoesAnexos
     * @return
     * @throws Exception
     */
    public static String duplicateFiles(String entityName, Collection<InformacoesAnexo> informacoesAnexos) throws Exception {
        // Link attachments are passed through unchanged. Each stored file is copied to a new
        // internal name, and the JSON array of all attachments is returned.
        Collection<InformacoesAnexo> informacoesArquivos = new ArrayList<DatasetUtils.InformacoesAnexo>();
        if (informacoesAnexos != null) {
            for (InformacoesAnexo informacoesAnexo : informacoesAnexos) {
                if (StringUtils.isNotEmpty(informacoesAnexo.link)) {
                    informacoesArquivos.add(informacoesAnexo);
                    continue;
                }

                // Busca o arquivo no repositÃ³rio e duplica
                File fileRepo = resolveRepoFile(buildPathRepo(entityName), informacoesAnexo.internalName);
                // Monta o internalName repondo a ultima extendÃ£o do "file.name" do anexo
                String fileName = informacoesAnexo.name;
                // For example, the name "nota.pdf" becomes "nota.pdf_<new id>.pdf". The objects
                // are changed in place, so the caller's collection sees the new names.
                informacoesAnexo.internalName = fileName + "_" + UIDGenerator.getNextID() + "." + FilenameUtils.getExtension(fileName);
                File fileRepoNew = resolveRepoFile(buildPathRepo(entityName), informacoesAnexo.internalName);
                // The new file is created or truncated before copying, and the output stream is
                // closed in the finally block.
                FileOutputStream out = new FileOutputStream(fileRepoNew);
                try {
                    IOUtils.copy(new FileInputStream(fileRepo), out);
                } finally {
                    out.close();
                }
                informacoesArquivos.add(informacoesAnexo);
            }
        }
        return JsonUtils.getGson().toJson(informacoesArquivos);
    }

    /**
     * Se a entidade nÃ£o dependa de ID, as informaÃ§Ãµes do anexo sÃ£o copiadas
     * para a nova entidade, entÃ£o Ã© necessÃ¡rio duplicar o arquivo do
     * repositÃ³rio. Se a entidade depende de ID, o nome novo do arquivo Ã©
     * gerado apÃ³s salvar o o record, para isso Ã© chamada a rotina
     * duplicateFiles(String entityName, Collection<InformacoesAnexo> infos)
     *
     * @param entityName
     * @param typedValue
     * @return
     * @throws Exception
     */
    public static String duplicateFiles(String entityName, Object typedValue) throws Exception {
        // Text that parses as an attachment array is duplicated file by file. Otherwise the
        // original value's toString is returned wrapped in the start and end markers.
        String typedValueStr = StringUtils.getEmptyAsNull(typedValue);
        if (typedValueStr != null) {
            InformacoesAnexo[] informacoesAnexos = JsonUtils.getGson().fromJson(typedValueStr, InformacoesAnexo[].class);
                if (informacoesAnexos != null) {
                return duplicateFiles(entityName, Arrays.asList(informacoesAnexos));
            }
        }
        //nÃ£o tem informaÃ§Ã£o do arquivo
        return START_FILE_INFORMATION + typedValue.toString() + END_FILE_INFORMATION;
    }

    public static Collection<InformacoesAnexo> buildInformacoesAnexo(DynamicVO vo, String fieldName) {
        Object value = vo.getProperty(fieldName);
        if (value != null) {
            // The value must be a byte array. Every marker occurrence is removed before the
            // remaining text is parsed as an array.
            String info = StringUtils.replaceString(StringUtils.replaceString(new String((byte[]) value), START_FILE_INFORMATION, ""), END_FILE_INFORMATION, "");
            InformacoesAnexo[] informacoesAnexos = null;
            try {
                // Parse errors are swallowed, so unreadable content returns null instead of
                // throwing.
                informacoesAnexos = JsonUtils.getGson().fromJson(info, InformacoesAnexo[].class);
            } catch (Exception e) {
            }
            if (informacoesAnexos != null) {
                return new ArrayList<InformacoesAnexo>(Arrays.asList(informacoesAnexos));
            }
        }
        return null;
    }

    public static InformacoesAnexo buildInformacaoAnexo(DynamicVO vo, String fieldName) {
        Object value = vo.getProperty(fieldName);
        if (value != null) {
            // Same stripping as the list variant, but the text is parsed as a single attachment
            // object. Failures also yield null.
            String info = StringUtils.replaceString(StringUtils.replaceString(new String((byte[]) value), START_FILE_INFORMATION, ""), END_FILE_INFORMATION, "");
            InformacoesAnexo informacoesAnexos = null;
            try {
                informacoesAnexos = JsonUtils.getGson().fromJson(info, InformacoesAnexo.class);
            } catch (Exception e) {
            }
            if (informacoesAnexos != null) {
                return informacoesAnexos;
            }
        }
        return null;
    }

    public static void deleteMultiFilesRepository(Collection<InformacoesAnexo> anexos, String entityName) throws Exception {
        // A null collection is a no-op. Each attachment is checked by deleteFileRepository.
        if (anexos != null) {
            for (InformacoesAnexo itemAnexo : anexos) {
                deleteFileRepository(itemAnexo, entityName);
            }
        }
    }

    public static void deleteFileRepository(InformacoesAnexo informacaoAnexo, String entityName) throws Exception {
        // Se o arquivo atual esta repositório apaga ele.
        if ((informacaoAnexo != null) && (informacaoAnexo.path != null) && (informacaoAnexo.path.indexOf("Repo") > -1)) {
            deleteFile(informacaoAnexo.internalName, entityName);
        }
    }

}
