/*
 * Records audit entries for inserts, updates and deletes on a fixed set of monitored tables, and
 * writes them later and asynchronously to the RegistroModificacoes entity. convertPK is the entry
 * point for a persistence event: it pulls the first key value out of the primary key's text and
 * calls initAuditTable, which resolves the physical table and hands off to auditTable. auditTable
 * builds ContentModifiedField entries, and createChangeRecord serializes them to JSON capped at
 * contentMaxLength and wraps them in a ChangeRecord. The record is parked in the transaction's
 * global "ChangeRecord" map, shared by all events of that transaction. At commit,
 * captureDataInsideBCommit reads that map once, guarded by the "Saved" property, and passes each
 * record to persistData, which queues a background insert.
 */
package br.com.meldaria.modelcore.dwfdata;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.FieldProxy;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.ReferenceProxy;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.TransactionContext;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class EntityLogManager {
    /**
     * Read once at class load from the system property core.audit.governanca.debug; when true, the
     * methods print trace lines to standard output, otherwise nothing is printed.
     */
    private static boolean debug = Boolean.valueOf(System.getProperty("core.audit.governanca.debug", "false"));
    /**
     * Maps a physical table name to the field names left out of its audit; an empty array means
     * every field of that table is audited. Tables absent from the map produce no records, since
     * auditTable acts only on a key equal to the table name.
     */
    static Map<String, Object[]> monitoredTables = createMap();
    static Logger logger = Logger.getLogger("br.com.meldaria.modelcore.data.listeners.LongOpsConfigListener");
    /**
     * Gson needs this captured generic type to parse a JSON object into a HashMap<String, Object>;
     * it is used for the CONFIGS field in getValueOfFields.
     */
    final static Type type = new TypeToken<HashMap<String, Object>>() {
    }.getType();
    /**
     * Upper bound, in characters, for the JSON stored as a record's content; createChangeRecord
     * shrinks or replaces anything longer.
     */
    static int contentMaxLength = 4000;

    /**
     * Codes written into the serialized content when data had to be dropped; the numeric value,
     * not the name, ends up in the JSON.
     */
    public enum ErrorCodes {
        CONTENT_MAX_LENGTH_EXCEEDED(1)
        ;

        private final int value;

        private ErrorCodes(int codeValue) {
            this.value = codeValue;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Resolves the table behind the event's entity from its metadata, taking the table of the main
     * object, and passes it on with the entity name. Events without a target DAO are ignored, so
     * nothing is audited for them.
     */
    static void initAuditTable(PersistenceEvent event, String typeMethod, String pkAsSring) {
        if (debug) System.out.println(" [GOVERNANCA] - TENTANDO ACESSAR O NOME DA TABELA");

        if (event.getTargetDAO() != null) {
            EntityMetaData entity = event.getTargetDAO().getEntity();
            String entityName = event.getTargetDAO().getEntityName();
            String tableName = entity.getEntityObject(entity.getMainObject()).getTable();
            if (debug) System.out.println(" [GOVERNANCA] - TABELA: " + tableName);
            auditTable(event, monitoredTables, entityName, tableName, typeMethod, pkAsSring);
        }
    }

    /**
     * Scans the whole map but acts only on the entry whose key equals tableName, so at most one
     * entry matches per call. typeMethod "U", "I" or "D" selects the branch; any other value
     * produces no record. The user code comes from the current authentication, with zero as the
     * fallback.
     */
    private static void auditTable(PersistenceEvent event, Map<String, Object[]> monitoredTables, String entityName,
                                   String tableName, String typeMethod, String pkAsSring) {
        for (Map.Entry<String, Object[]> entry : monitoredTables.entrySet()) {
            if (entry.getKey().equals(tableName)) {
                DynamicVO vo = (DynamicVO) event.getVo();
                BigDecimal userCode = BigDecimal.ZERO;
                userCode = getUserCode(userCode);
                TransactionContext tContext = event.getTransactionContext();

                if (typeMethod.equals("U")) {
                    // For updates the stored key is every primary-key value joined with ":-:". For
                    // example, values 10 and 2 give "10:-:2", rather than the single value in
                    // pkAsSring.
                    EntityPrimaryKey entityPk = (EntityPrimaryKey) vo.getPrimaryKey();
                    Object[] pkValues = entityPk.getValues();
                    String pkValuesToJson = "";
                    pkValuesToJson = getPKField(pkValues, pkValuesToJson);
                    ModifingFields modifingFields = event.getModifingFields();

                    // Excluded fields are removed from the ModifingFields returned by the event
                    // before counting. An update touching only excluded fields, such as just
                    // DTULTACESSO on TSIUSU, therefore returns early and records nothing.
                    String[] fields = (String[]) entry.getValue();
                    boolean removeFields = fields != null & fields.length > 0;
                    if (removeFields) {
                        removeFields(fields, modifingFields);
                    }
                    if (modifingFields.isEmpty()) {
                        return;
                    }
                    // The array is sized after the removal, so each remaining modified key gets
                    // exactly one slot, filled from index 0.
                    ContentModifiedField[] contentModifiedField = new ContentModifiedField[getCountOfFields(modifingFields)];
                    getModifingFieldsKey(modifingFields, contentModifiedField, 0);
                    createJsonFields(entityName, typeMethod, userCode, tContext, contentModifiedField, tableName,
                            pkAsSring, pkValuesToJson);
                }

                // Inserts record each filled field as a new value with an empty old value; the key
                // is the single value passed in pkAsSring.
                if (typeMethod.equals("I")) {
                    EntityPrimaryKey entityPk = (EntityPrimaryKey) vo.getPrimaryKey();
                    if (debug) System.out.println(" [GOVERNANCA] - ENTITYPK: " + entityPk);
                    int numberOfFieldsEntered = getAmountOfFields(0, vo, (String[]) entry.getValue());
                    ContentModifiedField[] contentModifiedFieldArray = new ContentModifiedField[numberOfFieldsEntered];
                    getValueOfFields(vo, contentModifiedFieldArray, 0, (String[]) entry.getValue(), "I");
                    createJsonFields(entityName, typeMethod, userCode, tContext, contentModifiedFieldArray, tableName,
                            pkAsSring, "");
                }
                // Deletes record the current values as old values with an empty new value. The
                // joined key is computed here, but createChangeRecord stores pkAsSring for "D".
                if (typeMethod.equals("D")) {
                    EntityPrimaryKey entityPk = (EntityPrimaryKey) vo.getPrimaryKey();
                    Object[] pkValues = entityPk.getValues();
                    String pkValuesToJson = "";
                    pkValuesToJson = getPKField(pkValues, pkValuesToJson);
                    int numberOfFieldsRemoved = getAmountOfFields(0, vo, (String[]) entry.getValue());
                    ContentModifiedField[] contentModifiedFieldArray = new ContentModifiedField[numberOfFieldsRemoved];
                    getValueOfFields(vo, contentModifiedFieldArray, 0, (String[]) entry.getValue(), "D");
                    createJsonFields(entityName, typeMethod, userCode, tContext, contentModifiedFieldArray, tableName,
                            pkAsSring, pkValuesToJson);
                }
            }
        }
    }

    /**
     * Builds the record and parks it in the transaction rather than writing it; nothing reaches
     * the database until captureDataInsideBCommit runs.
     */
    private static void createJsonFields(String entityName, String typeMethod, BigDecimal userCode,
                                         TransactionContext tContext, ContentModifiedField[] contentModifiedFieldArray, String tableName,
                                         String pkAsSring, String pkValuesToJson) {
        ChangeRecord changeRecord = createChangeRecord(entityName, typeMethod, userCode, pkValuesToJson,
                contentModifiedFieldArray, tableName, pkAsSring);
        putGlobalTxProperty(changeRecord, tContext);
    }

    private static ChangeRecord createChangeRecord(String entityName, String typeMethod, BigDecimal userCode,
                                                   String pkValuesToJson, ContentModifiedField[] contentModifiedField, String tableName, String pkAsSring) {
        // Chooses the stored key: inserts and deletes keep pkAsSring, while updates use the
        // ":-:"-joined list of all key values.
        String pkToSet = typeMethod.equals("I") || typeMethod.equals("D") ? pkAsSring : pkValuesToJson;
        String fieldsToJson = new Gson().toJson(contentModifiedField);

        int actualLength = fieldsToJson.length();

        // Shrinking starts only once the full JSON exceeds contentMaxLength; shorter content is
        // stored exactly as serialized.
        if (actualLength > contentMaxLength) {

            // Largest changes first, so dropping their values shrinks the content fastest
            Arrays.sort(contentModifiedField, new Comparator<ContentModifiedField>() {
                @Override
                public int compare(ContentModifiedField o1, ContentModifiedField o2) {
                    // Null slots sort ahead of real fields, and the loop below skips them.
                    // Non-null fields use compareTo, which orders by combined old plus new value
                    // length, descending.
                    if (o1 == null && o2 == null) {
                        return 0;
                    }

                    if (o1 == null) {
                        return -1;
                    }

                    if (o2 == null) {
                        return 1;
                    }

                    return o1.compareTo(o2);
                }
            });

            // Clears one field per pass, largest first, and re-serializes after each pass,
            // stopping as soon as the JSON fits. Gson leaves out null fields by default, so a
            // cleared entry serializes as only its name and errorCode. Example: with fields of
            // combined lengths 3000, 900 and 200 and a JSON of about 4200 characters, clearing the
            // 3000 one brings the total near 1200 and the loop stops there.
            for (int position = 0; position < contentModifiedField.length && actualLength > contentMaxLength;
                 position++) {
                if (contentModifiedField[position] == null) {
                    continue;
                }

                contentModifiedField[position].oldValue = null;
                contentModifiedField[position].newValue = null;
                contentModifiedField[position].errorCode =
                        ErrorCodes.CONTENT_MAX_LENGTH_EXCEEDED.getValue();

                fieldsToJson = new Gson().toJson(contentModifiedField);
                actualLength = fieldsToJson.length();
            }

            // If even the names and codes alone are too long, the whole content becomes a bare
            // error object, {"errorCode":1}.
            if (actualLength > contentMaxLength) {
                fieldsToJson =
                        "{\"errorCode\":" + ErrorCodes.CONTENT_MAX_LENGTH_EXCEEDED.getValue() + "}";
            }

        }

        // The timestamp is taken when the change is captured, not when it is later persisted;
        // saved starts false.
        ChangeRecord changeRecord = new ChangeRecord(entityName, TimeUtils.getNow(), pkToSet, typeMethod, userCode,
                fieldsToJson, false, tableName);
        return changeRecord;
    }

    /**
     * Counts VO properties that hold a non-null, non-proxy value whose text is non-empty and not
     * in fields. Reference and field proxies are left out. The result sizes the array that
     * getValueOfFields fills.
     */
    private static int getAmountOfFields(int numberOfFields, DynamicVO vo, String[] fields) {
        for (final Iterator<?> ite = vo.iterator(); ite.hasNext(); ) {
            final VOProperty voProperty = (VOProperty) ite.next();
            final Object fieldValue = voProperty.getValue();
            if (fieldValue == null)
                continue;
            boolean isReferenceOrProxyField = (fieldValue instanceof ReferenceProxy || fieldValue instanceof FieldProxy);
            if (isReferenceOrProxyField) {
                continue;
            }
            String valueAsString = StringUtils.getEmptyAsNull(fieldValue.toString());
            boolean containsInFields = Arrays.asList(fields).contains(valueAsString);
            if (containsInFields || valueAsString == null) {
                continue;
            }
            numberOfFields++;
        }
        return numberOfFields;
    }

    /**
     * Walks the VO and writes one ContentModifiedField per kept property, starting at index
     * numberOfFields. A property is skipped when its name is in fields, or its value is null, a
     * reference or field proxy, or empty text.
     */
    private static void getValueOfFields(DynamicVO vo, ContentModifiedField[] contentModifiedFieldArray,
                                         int numberOfFields, String[] fields, String typeOperation) {

        for (final Iterator<?> ite = vo.iterator(); ite.hasNext(); ) {
            final VOProperty voProperty = (VOProperty) ite.next();
            String fieldName = voProperty.getName();
            final Object propertyValue = voProperty.getValue();

            if (Arrays.asList(fields).contains(fieldName)) {
                continue;
            }
            if (propertyValue == null) {
                continue;
            }
            boolean isReferenceOrProxyField =
                    (propertyValue instanceof ReferenceProxy || propertyValue instanceof FieldProxy);
            if (isReferenceOrProxyField) {
                continue;
            }
            String valueAsString = StringUtils.getEmptyAsNull(propertyValue.toString());
            if (valueAsString == null) {
                continue;
            }
            // CONFIGS held as a char array is read back as a CLOB and round-tripped through Gson,
            // so the record stores it as compact JSON. If parsing fails, the catch leaves the raw
            // text already in valueAsString.
            if ("CONFIGS".equals(fieldName)) {
                if (propertyValue instanceof char[]) {
                    try {
                        Map<String, Object> configs = new Gson().fromJson(String.valueOf(vo.asClob(fieldName)), type);
                        Gson gson = new Gson();
                        valueAsString = gson.toJson(configs);
                    } catch (Exception e) {
                    }
                }
            }
            // typeOperation "I" puts the value in newValue; any other value, "D" here, puts it in
            // oldValue.
            contentModifiedFieldArray[numberOfFields] = typeOperation.equalsIgnoreCase("I")
                    ? new ContentModifiedField(fieldName, "", valueAsString, null)
                    : new ContentModifiedField(fieldName, valueAsString, "", null);
            numberOfFields++;
        }
    }

    /**
     * Keeps all of a transaction's records in one map under the global property "ChangeRecord",
     * creating the map on first use.
     */
    private static void putGlobalTxProperty(ChangeRecord changeRecord, TransactionContext tContext) {
        Map<String, ChangeRecord> mapChangeRecords = null;
        try {
            mapChangeRecords = (HashMap<String, ChangeRecord>) tContext.getGlobalTxProperty("ChangeRecord");
            if (mapChangeRecords == null) {
                mapChangeRecords = new HashMap<>();
            }
            // The key is the record key, table, type and user code concatenated. A second change
            // of the same kind to the same row by the same user in one transaction therefore
            // replaces the earlier record. Exceptions in this block are printed and do not reach
            // the caller.
            String key = changeRecord.CHAVE + changeRecord.tableName + changeRecord.TIPO + changeRecord.CODUSU;
            mapChangeRecords.put(key, changeRecord);
            tContext.putGlobalTxProperty("ChangeRecord", mapChangeRecords);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies each modified key, with its old and new value, into consecutive slots from the given
     * index; a null old or new value is stored as an empty string.
     */
    private static void getModifingFieldsKey(ModifingFields modifingFields, ContentModifiedField[] contentModifiedField,
                                             int numberOfContentModifiedFields) {
        for (String key : modifingFields.keySet()) {
            String oldValue = "";
            if (modifingFields.getOldValue(key) != null)
                oldValue = modifingFields.getOldValue(key).toString();

            String newValue = "";

            if (modifingFields.getNewValue(key) != null)
                newValue = modifingFields.getNewValue(key).toString();

            contentModifiedField[numberOfContentModifiedFields] = new ContentModifiedField(key, oldValue, newValue,
                    null);
            numberOfContentModifiedFields++;
        }
    }

    /**
     * Returns the current user's ID; if reading the authentication throws, zero is used instead.
     */
    private static BigDecimal getUserCode(BigDecimal userCode) {
        try {
            AuthenticationInfo auth = AuthenticationInfo.getCurrent();
            userCode = auth.getUserID();
        } catch (Exception e) {
            userCode = BigDecimal.ZERO;
        }
        return userCode;
    }

    /**
     * Appends each value's text followed by ":-:" and then strips the trailing separator; an empty
     * array yields "".
     */
    private static String getPKField(Object[] pkValues, String pkValuesToJson) {
        for (Object pk : pkValues) {
            pkValuesToJson += pk.toString() + ":-:";
        }
        pkValuesToJson = removeLast3Chars(pkValuesToJson);
        return pkValuesToJson;
    }

    /**
     * Trims only when the separator is actually at the end, so a string without it is returned
     * unchanged.
     */
    private static String removeLast3Chars(String pkValuesToJson) {
        if (pkValuesToJson.endsWith(":-:")) {
            pkValuesToJson = pkValuesToJson.substring(0, pkValuesToJson.length() - 3);
        }
        return pkValuesToJson;
    }

    /**
     * Counts by iterating the key set; the result sizes the array in the update branch.
     */
    private static int getCountOfFields(ModifingFields modifingFields) {
        int countNumberOfModifiedFields = 0;
        for (String key : modifingFields.keySet()) {
            countNumberOfModifiedFields++;
        }
        return countNumberOfModifiedFields;
    }

    /**
     * One field's change as serialized into the record content. errorCode stays null unless the
     * values were dropped for length.
     */
    public static class ContentModifiedField implements Comparable<ContentModifiedField> {
        public String name;
        public String oldValue;
        public String newValue;
        public Integer errorCode;

        public ContentModifiedField(String name, String oldValue, String newValue, Integer errorCode) {
            this.name = name;
            this.oldValue = oldValue;
            this.newValue = newValue;
            this.errorCode = errorCode;
        }

        @Override
        public int compareTo(ContentModifiedField otherField) {
            int myChangeLength =
                    (oldValue == null ? 0 : oldValue.length()) + (newValue == null ? 0 : newValue.length());

            int otherFieldChangeLength =
                    (otherField.oldValue == null ? 0 : otherField.oldValue.length()) + (otherField.newValue == null ?
                            0 : otherField.newValue.length());

            return otherFieldChangeLength - myChangeLength;
        }
    }


    /**
     * Pending audit row kept in the transaction until commit. The upper-case fields match the
     * RegistroModificacoes properties written by persistData, while tableName only feeds the map
     * key and the NOMECAT text.
     */
    public static class ChangeRecord {
        public String NOMECAT;
        public Timestamp DHALTER;
        public String CHAVE;
        public String TIPO;
        public BigDecimal CODUSU;
        public String CONTEUDO;
        public Boolean saved;

        public String tableName;

        public ChangeRecord(String NOMECAT, Timestamp DHALTER, String CHAVE, String TIPO, BigDecimal CODUSU,
                            String CONTEUDO, boolean saved, String tableName) {
            this.NOMECAT = NOMECAT;
            this.DHALTER = DHALTER;
            this.CHAVE = CHAVE;
            this.TIPO = TIPO;
            this.CODUSU = CODUSU;
            this.CONTEUDO = CONTEUDO;
            this.saved = saved;
            this.tableName = tableName;
        }

        public String getNOMECAT() {
            return NOMECAT;
        }

        public Timestamp getDHALTER() {
            return DHALTER;
        }

        public String getCHAVE() {
            return CHAVE;
        }

        public String getTIPO() {
            return TIPO;
        }

        public BigDecimal getCODUSU() {
            return CODUSU;
        }

        public String getCONTEUDO() {
            return CONTEUDO;
        }

        public Boolean getSaved() {
            return saved;
        }

        public String getTableName() {
            return tableName;
        }

        public void setSaved(Boolean saved) {
            this.saved = saved;
        }

        public void setCHAVE(String string) {
            this.CHAVE = string;
        }
    }

    /**
     * Queues a background task that writes one RegistroModificacoes row in its own JapeSession and
     * JDBC session, both closed in finally. The row's content comes entirely from changeRecord. An
     * error inside the task is registered as CORE_E06206 and rethrown from the task. A failure to
     * enqueue is passed to MGEModelException.throwMe, and the resulting exception is printed.
     */
    public static void persistData(final ChangeRecord changeRecord, final TransactionContext tContext) {
        AsyncAction.AsyncTask task = new AsyncAction.AsyncTask("Registro de modificações", true, true);
        task.setTaskBody(new java.lang.Runnable() {
            @Override
            public void run() {
                JapeSession.SessionHandle hnd = null;
                JdbcWrapper jdbc = null;
                try {
                    hnd = JapeSession.open();
                    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                    jdbc = dwfEntityFacade.getJdbcWrapper();
                    jdbc.openSession();
                    DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("RegistroModificacoes");
                    // NOMECAT combines user name, table and entity name; for example, user name U,
                    // table TGFPRO and entity E give "U-:-TGFPRO - E". The user-name lookup opens
                    // its own session inside the task.
                    vo.setProperty("NOMECAT", getUsernameByCodUsu(changeRecord.getCODUSU()) + "-:-" + changeRecord.getTableName() + " - " +
                            changeRecord.getNOMECAT());
                    vo.setProperty("DHALTER", changeRecord.getDHALTER());
                    vo.setProperty("CHAVE", changeRecord.getCHAVE());
                    vo.setProperty("TIPO", changeRecord.getTIPO());
                    vo.setProperty("CODUSU", changeRecord.getCODUSU());
                    vo.setProperty("CONTEUDO", changeRecord.getCONTEUDO());
                    dwfEntityFacade.createEntity("RegistroModificacoes", (EntityVO) vo);
                } catch (Exception e) {
                    throw (IllegalStateException) SKError.registry(
                            TSLevel.ERROR,
                            "CORE_E06206",
                            new IllegalStateException(e));
                } finally {
                    JdbcWrapper.closeSession(jdbc);
                    JapeSession.close(hnd);
                }
            }
        });
        try {
            br.com.meldaria.modelcore.util.AsyncAction.addTask(task);
        } catch (Exception e) {
            try {
                MGEModelException.throwMe(e);
            } catch (MGEModelException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Loads the Usuario entity by primary key and returns its NOMEUSU, turning null into an empty
     * string. Exceptions are handed to MGEModelException.throwMe, and the session is closed in
     * either case.
     */
    public static String getUsernameByCodUsu(BigDecimal bigDecimal) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        String nomeUsu = "";
        try {
            hnd = JapeSession.open();
            nomeUsu = StringUtils.getNullAsEmpty(((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario",
                    new Object[]{bigDecimal})).asString("NOMEUSU"));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
            return nomeUsu;
        } finally {
            JapeSession.close(hnd);
        }
        return nomeUsu;
    }

    /**
     * Submits every pending record of the transaction, then sets the "Saved" property so later
     * calls on the same context submit nothing again. Records are only queued here; the inserts
     * run asynchronously.
     */
    static void captureDataInsideBCommit(TransactionContext tContext) throws Exception {

        Map<String, ChangeRecord> changeRecord =
                (HashMap<String, ChangeRecord>) tContext.getGlobalTxProperty("ChangeRecord");

        if (changeRecord != null && tContext.getGlobalTxProperty("Saved") == null) {
            for (Map.Entry<String, ChangeRecord> entry : changeRecord.entrySet()) {
                commitInDatabase(tContext, entry.getValue());
            }
            tContext.putGlobalTxProperty("Saved", true);
        }
    }

    private static void commitInDatabase(TransactionContext tContext, ChangeRecord changeRecord) throws Exception {
        persistData(changeRecord, tContext);
    }

    private static String getInsert(TransactionContext tContext) throws Exception {
        String pkValuesToJson = "";
        // Keeps only the last inserted key's text, then extracts the part between brackets; with
        // no inserted keys it returns "".
        for (EntityPrimaryKey key : tContext.getInserted()) {
            pkValuesToJson = key.toString();
        }

        if (!pkValuesToJson.equals("")) {
            pkValuesToJson = getStringInsideKey(pkValuesToJson);
        }
        return pkValuesToJson;
    }

    /**
     * Returns the text between the first "[" and the next "]" after it; for example, "K[10, 2]"
     * gives "10, 2". A string lacking either bracket comes back unchanged.
     */
    static String getStringInsideKey(String pkValuesToJson) {

        if (pkValuesToJson.contains("[") && pkValuesToJson.contains("]")) {
            pkValuesToJson = pkValuesToJson.substring(pkValuesToJson.indexOf("[") + 1);
            pkValuesToJson = pkValuesToJson.substring(0, pkValuesToJson.indexOf("]"));
        }

        if (debug) System.out.println(" [GOVERNANCA] - PK VALUES TO JSON: " + pkValuesToJson);

        return pkValuesToJson;
    }

    /**
     * Extracts the bracketed key text and keeps only the part before the first comma, so "10, 2"
     * becomes "10", then starts the audit. Keys whose text has no brackets, or empty bracket
     * contents, are not audited.
     */
    static void convertPK(PersistenceEvent event, EntityPrimaryKey pk, String typeOperation) {
        if (pk.toString() != null) {

            if (debug) System.out.println(" [GOVERNANCA] - PK TO STRING: " + pk.toString());

            String pkAsSring = pk.toString();
            if (pkAsSring.contains("[") && pkAsSring.contains("]")) {
                pkAsSring = getStringInsideKey(pkAsSring);

                if (!pkAsSring.equals("")) {
                    if (pkAsSring.contains(",")) {
                        int iend = pkAsSring.indexOf(",");
                        if (iend != -1) {
                            pkAsSring = pkAsSring.substring(0, iend);
                        }
                        initAuditTable(event, typeOperation, pkAsSring);
                    } else {
                        initAuditTable(event, typeOperation, pkAsSring);
                    }
                }
            }
        }
    }

    /**
     * Builds the fixed set of audited tables; only TSIUSU and TSICTA list excluded fields, and the
     * others audit every field.
     */
    private static Map<String, Object[]> createMap() {
        Map<String, Object[]> map = new HashMap<>();
        String[] emptyList = {};
        map.put("TSIPAR", emptyList);
        map.put("TGFIFE", emptyList);
        map.put("TGFPAR", emptyList);
        map.put("TGFPRO", emptyList);
        map.put("TGFTPV", emptyList);
        map.put("TGFTOP", emptyList);
        map.put("TGFEMP", emptyList);
        map.put("TSIEMP", emptyList);
        map.put("TGFPPG", emptyList);
        map.put("TGFCTB", emptyList);
        map.put("TCBEMP", emptyList);
        map.put("TFPEMP", emptyList);
        map.put("TFPFUN", emptyList);
        map.put("TFPEVE", emptyList);
        map.put("TFPFOR", emptyList);
        map.put("TGFMODTOP", emptyList);
        map.put("TGFFOR", emptyList);
        map.put("TSIOPM", emptyList);
        map.put("TGWEND", emptyList);
        map.put("TGWEAS", emptyList);
        map.put("TGWEAC", emptyList);
        map.put("TGWEXP", emptyList);
        map.put("TGWARS", emptyList);
        map.put("TGWDCA", emptyList);
        map.put("TGFPEM", emptyList);
        map.put("TGFVOA", emptyList);
        map.put("TGFGRU", emptyList);
        map.put("TGWEXG", emptyList);
        map.put("TGWUAS", emptyList);
        map.put("TGWFEG", emptyList);
        map.put("TGWEGE", emptyList);
        map.put("TGWUTE", emptyList);
        map.put("TGWESE", emptyList);
        map.put("TGWEQP", emptyList);
        map.put("TGWEXU", emptyList);
        map.put("TGWTEC", emptyList);
        map.put("TGFICM", emptyList);
        map.put("TGFIPI", emptyList);
        map.put("TGFISS", emptyList);
        map.put("TGFIMA", emptyList);
        map.put("TGFIMC", emptyList);
        map.put("TFPSIN", emptyList);
        map.put("TFPCNV", emptyList);
        map.put("TFPPRE", emptyList);
        map.put("TFPFER", emptyList);
        map.put("TSIILA", emptyList);
        map.put("TSIUSU", new String[]{"DTULTACESSO"});
        map.put("TSICTA", new String[]{"REMBCO", "SALDOBCO", "SALDOREAL", "SEQREM", "SEQREM2"});
        map.put("TGFISS", emptyList);
        return map;
    }

    /**
     * Drops each listed field that is present from the modified set; names not present are
     * ignored.
     */
    private static void removeFields(String[] fields, ModifingFields modifingFields) {
        for (String field : fields) {
            if (modifingFields.containsKey(field)) {
                modifingFields.remove(field);
            }
        }
    }
}
