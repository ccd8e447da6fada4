/*
 * Serves a JSON mobile sync protocol for any entity named in the request. read returns pages of
 * records, and create, update and delete change single records; each answers with a record's
 * index, version and a payload of field values. A record's index is Base64 text of a JSON object
 * of its primary-key values. MobileSyncHelper.getId builds it, and read, update and delete decode
 * it back into key values the same way. Versions are stored in the SincronizadorVersoesMobile
 * entity under the index; when none exists, read, create and update's found-record path add one
 * with version 1, while update and delete compare the client's version with the stored one and
 * report a conflict with server values when they differ. Every method opens a JapeSession, closes
 * it in finally, and wraps any failure, including its own validation errors, in an
 * MGEModelException registered with a CORE_E code.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.mobile.MobileSyncHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.SessionBean;

import meldaria.crypt.Base64;

/**
 * Classe que contém a implementação basica para a sincronização para a entidade do sincronizador mobile.
 */
public class MobileSyncSPBean extends BaseSPBean implements SessionBean {

    private static final long serialVersionUID = 1L;

    /* @throws MGEModelException
     *
     * REQUEST
     * {
     *   "page": 0,
     *   "entity": "AD",
     *   "rows": [],
     *   "expression": "CODEMP > 1",
     *   "fields": ["CODEMP", "ATIVIDADE"]
     * }
     *
     * RESPONSE
     * {
     *   "page": 0,
     *   "numberOfElements": 2,
     *   "totalElements": 2,
     *   "entity": "AD",
     *   "hasMoreResult": false,
     *   "rows": [
     *     {
     *       "index": "Q09ESU1QPTQ=",
     *       "version": 1,
     *       "payload": {
     *         "CODEMP": 4,
     *         "ATIVIDADE": "BANCOS COML,BCO CLASS,AGENCIAS BCO,OUTRAS A"
     *       },
     *       "visible": true
     *     },
     *     {
     *       "index": "Q09ESU1QPTM=",
     *       "version": 1,
     *       "payload": {
     *         "CODEMP": 3,
     *         "ATIVIDADE": "RANCHANDO CARNE ALE"
     *       },
     *       "visible": true
     *     }
     *   ],
     *   "unexistingFields": []
     * }
     */
    public void read(ServiceContext ctx) throws MGEModelException {
        // Returns one page of up to 500 records matching the expression, leaving out those the
        // client already holds at the same version in "rows". On page 0 it also reports client
        // rows whose records are gone or no longer match, as invisible rows. If open fails, hnd
        // stays null and finally still passes it to close.
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            JsonObject requestBody = ctx.getJsonRequestBody();

            // Page 0 is the only page that reports totalElements and sweeps leftover client rows
            // below.
            BigDecimal page = MobileSyncHelper.getPage(requestBody);
            String entity;
            // A missing attribute or a JSON null makes getAsString throw, and this catch registers
            // a validation error. That error is itself caught by the outer catch and wrapped again
            // under CORE_E04392.
            try { entity = requestBody.get("entity").getAsString(); } catch (Exception ex) { throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04393", new MGEModelException("O atributo \"entity\" do tipo texto deve ser informado.")); }
            ArrayList<JsonObject> rows = new ArrayList<>();
            // "rows" is optional, but each element must be a JSON object; any other element makes
            // getAsJsonObject throw and fails the whole request. The "index" and "version" members
            // of these objects are read further down.
            if (requestBody.has("rows") && requestBody.get("rows").isJsonArray())
                for (JsonElement elem : requestBody.get("rows").getAsJsonArray())
                    rows.add(elem.getAsJsonObject());
            String expression = null;
            // Unlike rows, expression is required. An empty string passes this check, and the
            // visibility check below then treats it as matching every record.
            try { expression = requestBody.get("expression").getAsString(); } catch (Exception ex) { throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04394", new MGEModelException("O atributo \"expression\" do tipo texto deve ser informado.")); }
            JsonArray fields;
            try { fields = requestBody.get("fields").getAsJsonArray(); } catch (Exception ex) { throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04395", new MGEModelException("O atributo \"fields\" do tipo texto deve ser informado.")); }

            // This order is the order of keyValues rebuilt from a decoded index below. That list
            // is passed as-is to findEntityByPrimaryKeyAsVO and bound to the ? parameters of the
            // visibility finder.
            ArrayList<String> pkFields = MobileSyncHelper.getPkFields(entity);
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper finderWrapper = new FinderWrapper(entity, expression);
            FinderWrapper.Pagination pagination = new FinderWrapper.Pagination();
            pagination.setPage(page.intValue());  // Define a página.
            pagination.setPageSize(500); // Define o tamanho da página para 500 registros.
            finderWrapper.setPagination(pagination);
            finderWrapper.setMaxResults(-1);  // Define que não há limite no número de resultados.
            // The hasMoreResult value is taken from pagination only after this query has run.
            Collection<DynamicVO> dynamicVOs = entityFacade.findByDynamicFinderAsVO(finderWrapper);

            JsonArray respRows = new JsonArray();

            // O seguinte loop é utilizado para determinar os campos da entidade que não existem na mesma.
            Set<String> unexistingFields = new HashSet<>();
            // A requested field counts as existing only on an exact, case-sensitive name match
            // with MobileSyncHelper.getFields. Unknown names are skipped in the payloads of page
            // rows and returned in unexistingFields.
            for (JsonElement elem : fields) {
                boolean contains = false;
                for(MobileSyncHelper.Field field : MobileSyncHelper.getFields(entity)) {
                    if (field.getName().equals(elem.getAsString())) { contains = true; break; }
                }
                if (!contains) unexistingFields.add(elem.getAsString());
            }

            // totalElements starts as the server count for the expression and is adjusted as rows
            // are skipped or added. Example: a count of 10, two page-0 rows the client already
            // has, and one client row whose record is gone give 10 - 2 + 1 = 9.
            BigDecimal totalElements = MobileSyncHelper.count(entity, expression);
            for (DynamicVO vo : dynamicVOs) {
                String id = MobileSyncHelper.getId(entity, pkFields, vo);
                BigDecimal versao = MobileSyncHelper.getVersion(id);
                // A record seen for the first time gets version 1, stored under its index and
                // entity name, so later update and delete calls have a version to compare.
                if(BigDecimalUtil.isEmpty(versao)) {
                    versao = BigDecimal.ONE;
                    JapeWrapper mobileSyncDAO = JapeFactory.dao("SincronizadorVersoesMobile");
                    mobileSyncDAO.create().set("ID", id).set("NOMEINSTANCIA", entity).set("VERSAO", versao).save();
                }

                JsonObject obj = MobileSyncHelper.getForId(rows, id);
                // The client's version is compared with compareTo, so a stored 2.0 equals a sent
                // 2. A match means the client is current, so the row is left out of the response
                // and out of totalElements. A client row without "version" makes this line throw
                // and fails the request.
                if (obj != null && versao.compareTo(new BigDecimal(obj.get("version").getAsLong())) == 0) {
                    totalElements = totalElements.subtract(BigDecimal.ONE);
                } else {
                    // Rows the client lacks or holds at another version are sent with the full
                    // payload and visible true.
                    JsonObject row = new JsonObject();
                    row.addProperty("index", id);  // Identificador.
                    row.addProperty("version", versao);

                    JsonObject payload = new JsonObject();
                    for (JsonElement elem : fields) {
                        String field = elem.getAsString();

                        // Ignora o campo se ele não existir na entidade
                        if(unexistingFields.contains(field)) continue;

                        // Values become JSON by exact class. Null becomes JSON null, BigDecimal a
                        // number, Timestamp "ddMMyyyy HH:mm:ss" text and OnlyDate "ddMMyyyy" text,
                        // and anything else is cast to String. The same conversion is repeated in
                        // create, update and delete, and the Timestamp pattern is the one used to
                        // parse incoming values.
                        Object property = vo.getProperty(field);
                        if(property == null)
                            payload.add(field, null);
                        else if (property.getClass() == BigDecimal.class)
                            payload.addProperty(field, (BigDecimal) property);
                        else if (property.getClass() == Timestamp.class)
                            payload.addProperty(field, new SimpleDateFormat("ddMMyyyy HH:mm:ss").format((Timestamp) property));
                        else if (property.getClass() == TimeUtils.OnlyDate.class)
                            payload.addProperty(field, new SimpleDateFormat("ddMMyyyy").format((TimeUtils.OnlyDate) property));
                        else
                            payload.addProperty(field, (String) property);
                    }

                    row.add("payload", payload);
                    row.addProperty("visible", true);

                    respRows.add(row);
                }

                // Removing the matched client row leaves in rows only those whose index was not on
                // this page, which the page-0 sweep below then processes.
                if (obj != null)
                    rows.remove(obj);
            }

            // The sweep runs only for a first-page request, so records deleted or filtered out on
            // the server are reported there and not on later pages.
            if (BigDecimal.ZERO.compareTo(page) == 0) {
                for (JsonObject row : rows) {
                    // Each leftover client row must carry "index". Without it, this line throws
                    // and the whole request fails.
                    String index = row.get("index").getAsString();
                    BigDecimal versao = MobileSyncHelper.getVersion(index);
                    // As in the page loop, an unknown index gets version 1 stored, here even when
                    // the record itself no longer exists.
                    if(BigDecimalUtil.isEmpty(versao)) {
                        versao = BigDecimal.ONE;
                        JapeWrapper mobileSyncDAO = JapeFactory.dao("SincronizadorVersoesMobile");
                        mobileSyncDAO.create().set("ID", index).set("NOMEINSTANCIA", entity).set("VERSAO", versao).save();
                    }

                    // The index is decoded into a JSON object keyed by primary-key field name, and
                    // the key values are then rebuilt in pkFields order.
                    JsonObject id = new JsonParser().parse(Base64.decodeToString(index)).getAsJsonObject();
                    ArrayList<Object> keyValues = new ArrayList<>();
                    // Key values are typed by their JSON form. Null or missing gives null, and an
                    // unquoted number gives BigDecimal. A quoted string first tries "ddMMyyyy
                    // HH:mm:ss" as a Timestamp and otherwise stays a String. A quoted value is
                    // pushed into the catch on purpose by the registered CORE_E04396 exception, so
                    // "3" stays the text "3" rather than becoming the number 3. An unquoted
                    // non-number such as true also ends up as text.
                    for (String pkField : pkFields) {
                        if (id.get(pkField) == null || id.get(pkField).isJsonNull())
                            keyValues.add(null);
                        else if (id.get(pkField).isJsonPrimitive())
                            try {
                                if (id.get(pkField).toString().startsWith("\""))
                                    throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04396", new Exception());
                                keyValues.add(id.get(pkField).getAsBigDecimal());
                            } catch (Exception ex) {
                                String value = id.get(pkField).getAsString();
                                try { keyValues.add(new Timestamp(new SimpleDateFormat("ddMMyyyy HH:mm:ss").parse(value).getTime())); } catch (Exception ex2) { keyValues.add(value); }
                            }
                    }

                    DynamicVO vo;
                    // Any failure of the lookup is treated the same as a missing record.
                    try { vo = (DynamicVO)JapeFactory.getEntityFacade().findEntityByPrimaryKeyAsVO(entity, keyValues.toArray()); } catch (Exception ex) { vo = null; }
                    JsonObject newRow = new JsonObject();
                    newRow.addProperty("index", index);
                    newRow.addProperty("version", versao);

                    // A record gone from the server comes back with a null payload and visible
                    // false, so the client can drop it. It adds one to totalElements.
                    if (vo == null) {
                        newRow.add("payload", null);
                        newRow.addProperty("visible", false);

                        totalElements = totalElements.add(BigDecimal.ONE);
                        respRows.add(newRow);
                    } else {
                        JsonObject payload = new JsonObject();
                        for (JsonElement elem : fields) {
                            String field = elem.getAsString();
                            // Here a requested field the record lacks is sent as JSON null,
                            // whereas the page loop leaves unknown fields out.
                            if (vo.containsProperty(field)) {
                                Object property = vo.getProperty(field);
                                if(property == null)
                                    payload.add(field, null);
                                else if (property.getClass() == BigDecimal.class)
                                    payload.addProperty(field, (BigDecimal) property);
                                else if (property.getClass() == Timestamp.class)
                                    payload.addProperty(field, new SimpleDateFormat("ddMMyyyy HH:mm:ss").format((Timestamp) property));
                                else if (property.getClass() == TimeUtils.OnlyDate.class)
                                    payload.addProperty(field, new SimpleDateFormat("ddMMyyyy").format((TimeUtils.OnlyDate) property));
                                else
                                    payload.addProperty(field, (String) property);
                            } else {
                                payload.add(field, null);
                            }
                        }

                        newRow.add("payload", payload);

                        boolean invisible;
                        // A blank expression puts every existing record in scope, so a found
                        // record is never invisible.
                        if(expression == null || "".equals(expression.trim()))
                            invisible = false;
                        else {
                            // The check reruns the client's filter restricted to this key. For
                            // example, pkFields [CODEMP] and expression "CODEMP > 1" give "CODEMP
                            // = ? AND (CODEMP > 1)", with keyValues bound in order. An empty
                            // result means the record now falls outside the filter.
                            String pkExpression = "";
                            for(String pkField : pkFields) pkExpression += pkField + " = ? AND ";

                            FinderWrapper finder = new FinderWrapper(entity, pkExpression + "(" + expression + ")", keyValues.toArray());

                            if (JapeFactory.getEntityFacade().findByDynamicFinderAsVO(finder).isEmpty())
                                invisible = true;
                            else
                                invisible = false;
                        }

                        // A record that still matches adds nothing here; only invisible rows are
                        // appended and counted.
                        if (invisible) {
                            newRow.addProperty("visible", false);

                            totalElements = totalElements.add(BigDecimal.ONE);
                            respRows.add(newRow);
                        }
                    }
                }
            }

            JsonObject responseBody = new JsonObject();
            responseBody.addProperty("page", page);
            responseBody.addProperty("numberOfElements", respRows.size());
            // totalElements is sent only for page 0, where the sweep has adjusted it.
            // numberOfElements counts only the rows actually sent, so skipped rows are excluded.
            if (BigDecimal.ZERO.compareTo(page) == 0)
                responseBody.addProperty("totalElements", totalElements);
            // hasMoreResult comes from the pagination state left by the finder query, not from
            // totalElements.
            responseBody.addProperty("hasMoreResult", pagination.hasMore());
            responseBody.addProperty("entity", entity);
            responseBody.add("rows", respRows);
            JsonArray unexistingFieldsArray = new JsonArray();
            for (String field : unexistingFields) unexistingFieldsArray.add(new JsonPrimitive(field));
            responseBody.add("unexistingFields", unexistingFieldsArray);

            ctx.setJsonResponse(responseBody);
        } catch(Exception ex) {
            // Validation errors thrown above are wrapped a second time here, under this code.
            throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04392", new MGEModelException(ex));
        } finally {
            JapeSession.close(hnd);
        }
    }

    /* @throws MGEModelException
     *
     * REQUEST
     * {
     *   "entity": "AD",
     *   "payload": {
     *       "ATIVIDADE": "PINTURA PREDIAL",
     *       "DTATUALIZAR": "29122016",
     *       "CNTTER": "4",
     *       "CODEMP":"3"
     *   }
     * }
     *
     * RESPONSE
     * {
     *   "entity": "AD",
     *   "index": "Q09ESU1QPTM=",
     *   "version": 1,
     *   "payload": {
     *     "ATIVIDADE": "PINTURA PREDIAL",
     *     "DTATUALIZAR": "29122016",
     *     "CNTTER": 4,
     *     "CODEMP": 3
     *   },
     *   "unexistingFields": []
     * }
     */
    public void create(ServiceContext ctx) throws MGEModelException {
        // Inserts one record from the payload, setting only keys that name entity fields. It then
        // answers with the stored values, the new index and its version.
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            JsonObject requestBody = ctx.getJsonRequestBody();

            String entity;
            try { entity = requestBody.get("entity").getAsString(); } catch (Exception ex) { throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04398", new MGEModelException("O atributo \"entity\" do tipo texto deve ser informado.")); }
            JsonObject payload;
            // payload must be a JSON object whose keys are field names. Its values are converted
            // in the same way as decoded key values in read.
            try { payload = requestBody.get("payload").getAsJsonObject(); } catch (Exception ex) { throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04399", new MGEModelException("O atributo \"payload\" do tipo objeto deve ser informado.")); }

            JapeWrapper entityDAO = JapeFactory.dao(entity);
            FluidCreateVO create = entityDAO.create();

            // O seguinte loop é utilizado para determinar os campos da entidade que não existem na mesma.
            ArrayList<String> fields = new ArrayList<>();
            ArrayList<MobileSyncHelper.Field> existingFields = MobileSyncHelper.getFields(entity);
            Set<String> unexistingFields = new HashSet<>();
            // A key that matches no field is not set and is reported in unexistingFields, but it
            // stays in the payload echoed back. Known keys are also collected in fields for the
            // refresh after save.
            for (Map.Entry<String, JsonElement> entry : payload.entrySet()) {
                boolean contains = false;
                for (MobileSyncHelper.Field field : existingFields)
                    if (field.getName().equals(entry.getKey())) { contains = true; break; }
                if (!contains)
                    unexistingFields.add(entry.getKey());
                else {
                    fields.add(entry.getKey());
                    // Only primitive values are set, so a JSON null, object or array leaves the
                    // field unset on the new record. An unquoted number becomes BigDecimal. A
                    // quoted string tries a Timestamp and otherwise stays text, so "CODEMP":3 is
                    // set as a number and "CODEMP":"3" as the text "3".
                    if (entry.getValue() != null && !entry.getValue().isJsonNull() && entry.getValue().isJsonPrimitive())
                        try {
                            if (entry.getValue().toString().startsWith("\""))
                                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04400", new Exception());
                            create.set(entry.getKey(), entry.getValue().getAsBigDecimal());
                        } catch (Exception ex) {
                            String value = entry.getValue().getAsString();
                            try { create.set(entry.getKey(), new Timestamp(new SimpleDateFormat("ddMMyyyy HH:mm:ss").parse(value).getTime())); } catch (Exception ex2) { create.set(entry.getKey(), value); }
                        }
                }
            }

            // save returns the stored record, and its values, which can differ from those sent,
            // are what the response carries.
            DynamicVO vo = create.save();
            // This loop iterates the collected fields list rather than payload.entrySet(), because
            // it writes back into payload. Each known field's value is replaced by the stored one,
            // in the same formats as read.
            for (String field : fields) {
                if (vo.containsProperty(field)) {
                    Object property = vo.getProperty(field);
                    if(property == null)
                        payload.add(field, null);
                    else if (property.getClass() == BigDecimal.class)
                        payload.addProperty(field, (BigDecimal) property);
                    else if (property.getClass() == Timestamp.class)
                        payload.addProperty(field, new SimpleDateFormat("ddMMyyyy HH:mm:ss").format((Timestamp) property));
                    else if (property.getClass() == TimeUtils.OnlyDate.class)
                        payload.addProperty(field, new SimpleDateFormat("ddMMyyyy").format((TimeUtils.OnlyDate) property));
                    else
                        payload.addProperty(field, (String) property);
                } else {
                    payload.add(field, null);
                }
            }

            // The index is built from the saved record's key values, not from the payload.
            String id = MobileSyncHelper.getId(entity, MobileSyncHelper.getPkFields(entity), vo);
            BigDecimal versao = MobileSyncHelper.getVersion(id);
            // A version already stored under this index is kept; otherwise version 1 is created.
            if(BigDecimalUtil.isEmpty(versao)) {
                versao = BigDecimal.ONE;
                JapeWrapper mobileSyncDAO = JapeFactory.dao("SincronizadorVersoesMobile");
                mobileSyncDAO.create().set("ID", id).set("NOMEINSTANCIA", entity).set("VERSAO", versao).save();
            }

            JsonObject responseBody = new JsonObject();
            responseBody.addProperty("entity", entity);
            responseBody.addProperty("index", id);
            responseBody.addProperty("version", versao);
            responseBody.add("payload", payload);
            JsonArray unexistingFieldsArray = new JsonArray();
            for (String field : unexistingFields) unexistingFieldsArray.add(new JsonPrimitive(field));
            responseBody.add("unexistingFields", unexistingFieldsArray);

            ctx.setJsonResponse(responseBody);
        } catch(Exception ex) {
            throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04397", new MGEModelException(ex));
        } finally {
            JapeSession.close(hnd);
        }
    }

    /* @throws MGEModelException
     *
     * REQUEST
     * {
     *   "entity": "AD",
     *   "index": "Q09ESU1QPTM=",
     *   "version": 1,
     *   "payload": {
     *       "CODEMP": 3,
     *       "ATIVIDADE": "Pintura"
     *   }
     * }
     *
     * RESPONSE
     * {
     *   "entity": "AD",
     *   "index": "Q09ESU1QPTM=",
     *   "version": 2,
     *   "payload": {
     *     "CODEMP": 3,
     *     "ATIVIDADE": "Pintura"
     *   },
     *   "conflict": false,
     *   "unexistingFields": []
     * }
     */
    public void update(ServiceContext ctx) throws MGEModelException {
        // Applies client changes to one record only when the client's version equals the stored
        // one. Otherwise it answers with conflict true and the server's current values for the
        // keys the client sent.
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            JsonObject requestBody = ctx.getJsonRequestBody();

            String entity;
            try { entity = requestBody.get("entity").getAsString(); } catch (Exception ex) { throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04402", new MGEModelException("O atributo \"entity\" do tipo texto deve ser informado.")); }
            String index;
            try { index = requestBody.get("index").getAsString(); } catch (Exception ex) { throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04403", new MGEModelException("O atributo \"index\" do tipo texto deve ser informado.")); }
            BigDecimal version;
            // version must be numeric. It is compared with the stored version through compareTo,
            // so 2 and 2.00 are equal.
            try { version = requestBody.get("version").getAsBigDecimal();  } catch (Exception ex) { throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04404", new MGEModelException("O atributo \"version\" do tipo numérico deve ser informado.")); }
            JsonObject payload;
            try { payload = requestBody.get("payload").getAsJsonObject(); } catch (Exception ex) { throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04405", new MGEModelException("O atributo \"payload\" do tipo objeto deve ser informado.")); }

            ArrayList<String> pkFields = MobileSyncHelper.getPkFields(entity);
            // The index is decoded and its key values are typed exactly as in read's page-0 sweep,
            // so the same quoted/unquoted rule decides whether a key is a number, a Timestamp or
            // text.
            JsonObject id = new JsonParser().parse(Base64.decodeToString(index)).getAsJsonObject();

            ArrayList<Object> keyValues = new ArrayList<Object>();
            for(String pkField : pkFields) {
                if (id.get(pkField) == null || id.get(pkField).isJsonNull())
                    keyValues.add(null);
                else if (id.get(pkField).isJsonPrimitive())
                    try {
                        if (id.get(pkField).toString().startsWith("\""))
                            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04406", new Exception());
                        keyValues.add(id.get(pkField).getAsBigDecimal());
                    } catch (Exception ex) {
                        String value = id.get(pkField).getAsString();
                        try { keyValues.add(new Timestamp(new SimpleDateFormat("ddMMyyyy HH:mm:ss").parse(value).getTime())); } catch (Exception ex2) { keyValues.add(value); }
                    }
            }

            JsonObject responseBody = new JsonObject();
            responseBody.addProperty("entity", entity);
            responseBody.addProperty("index", index);

            // O seguinte loop é utilizado para determinar os campos da entidade que não existem na mesma.
            Set<String> unexistingFields = new HashSet<>();
            // Unknown payload keys are reported but never written; on success they still appear in
            // the echoed payload.
            for (Map.Entry<String, JsonElement> entry : payload.entrySet()) {
                boolean contains = false;
                for(MobileSyncHelper.Field field : MobileSyncHelper.getFields(entity))
                    if(field.getName().equals(entry.getKey())) { contains = true; break; }
                if(!contains) unexistingFields.add(entry.getKey());
            }

            // The version is read by index before the record lookup, so the branches below can
            // tell a missing version apart from a missing record.
            BigDecimal versao = MobileSyncHelper.getVersion(index);
            DynamicVO vo = null;
            try { vo = (DynamicVO)JapeFactory.getEntityFacade().findEntityByPrimaryKeyAsVO(entity, keyValues.toArray()); } catch(Exception ex) { vo = null; }
            // There are three outcomes. A found record with a matching version is updated. A found
            // record with a different or missing stored version is a conflict answered with server
            // values. A missing record is a conflict with a null payload.
            if(vo != null) {
                // serverPayload holds current values only for the keys the client sent, with keys
                // the record lacks set to null.
                JsonObject serverPayload = new JsonObject();
                for (Map.Entry<String, JsonElement> entry : payload.entrySet()) {
                    if (vo.containsProperty(entry.getKey())) {
                        Object property = vo.getProperty(entry.getKey());
                        if(property == null)
                            serverPayload.add(entry.getKey(), null);
                        else if (property.getClass() == BigDecimal.class)
                            serverPayload.addProperty(entry.getKey(), (BigDecimal) property);
                        else if (property.getClass() == Timestamp.class)
                            serverPayload.addProperty(entry.getKey(), new SimpleDateFormat("ddMMyyyy HH:mm:ss").format((Timestamp) property));
                        else if (property.getClass() == TimeUtils.OnlyDate.class)
                            serverPayload.addProperty(entry.getKey(), new SimpleDateFormat("ddMMyyyy").format((TimeUtils.OnlyDate) property));
                        else
                            serverPayload.addProperty(entry.getKey(), (String) property);
                    } else {
                        serverPayload.add(entry.getKey(), null);
                    }
                }

                if (versao != null) {
                    // Example: stored 2 and sent 2 writes the changes. Stored 3 and sent 2 returns
                    // serverPayload with conflict true and version 3, so the client can take the
                    // server copy.
                    if (versao.compareTo(version) == 0) {
                        JapeWrapper entityDAO = JapeFactory.dao(entity);
                        // The update targets the found record's own primary key object rather than
                        // the values decoded from index.
                        FluidUpdateVO update = entityDAO.prepareToUpdateByPK(new Object[]{vo.getPrimaryKey()});
                        for (Map.Entry<String, JsonElement> entry : payload.entrySet())
                            if(!(pkFields.contains(entry.getKey()) || unexistingFields.contains(entry.getKey()))) {
                                if(entry.getValue().isJsonNull())
                                    update.set(entry.getKey(), null);
                                else if (entry.getValue().isJsonPrimitive())
                                    try {
                                        if (entry.getValue().toString().startsWith("\""))
                                            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04406", new Exception());
                                        update.set(entry.getKey(), entry.getValue().getAsBigDecimal());
                                    } catch (Exception ex) {
                                        String value = entry.getValue().getAsString();
                                        try { update.set(entry.getKey(), new Timestamp(new SimpleDateFormat("ddMMyyyy HH:mm:ss").parse(value).getTime())); } catch (Exception ex2) { update.set(entry.getKey(), value); }
                                    }
                            }
                        // After the write, the version is read again rather than incremented here,
                        // so the response carries whatever version is stored once the update has
                        // run.
                        update.update();
                        versao = MobileSyncHelper.getVersion(index);

                        // On success the client's own payload is echoed, unknown keys included,
                        // not the values read back from the server.
                        responseBody.add("payload", payload);
                        responseBody.addProperty("conflict", false);
                    } else {
                        responseBody.add("payload", serverPayload);
                        responseBody.addProperty("conflict", true);
                    }
                } else {
                    // A found record with no stored version is answered as a conflict. Version 1
                    // is created for it, so a later update sent with version 1 can match.
                    responseBody.add("payload", serverPayload);
                    responseBody.addProperty("conflict", true);
                    versao = BigDecimal.ONE;
                    JapeWrapper mobileSyncDAO = JapeFactory.dao("SincronizadorVersoesMobile");
                    mobileSyncDAO.create().set("ID", index).set("NOMEINSTANCIA", entity).set("VERSAO", versao).save();
                }
            } else {
                // A missing record is a conflict with a null payload. Version falls back to 1 for
                // the response, but nothing is stored.
                responseBody.add("payload", null);
                responseBody.addProperty("conflict", true);
                if (BigDecimalUtil.isEmpty(versao)) versao = BigDecimal.ONE;
            }

            responseBody.addProperty("version", versao);
            JsonArray unexistingFieldsArray = new JsonArray();
            for (String field : unexistingFields) unexistingFieldsArray.add(new JsonPrimitive(field));
            responseBody.add("unexistingFields", unexistingFieldsArray);

            ctx.setJsonResponse(responseBody);
        } catch(Exception ex) {
            throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04401", new MGEModelException(ex));
        } finally {
            JapeSession.close(hnd);
        }
    }

    /* @throws MGEModelException
     *
     * REQUEST
     * {
     *   "entity": "AD",
     *   "index": "Q09ESU1QPTM=",
     *   "version": 2,
     *   "fields": ["CODEMP", "ATIVIDADE"]
     * }
     *
     * RESPONSE
     * {
     *   "entity": "AD",
     *   "index": "Q09ESU1QPTM=",
     *   "version": 2,
     *   "payload": null,
     *   "conflict": false,
     *   "unexistingFields": []
     * }
     */
    public void delete(ServiceContext ctx) throws MGEModelException {
        // Deletes one record when its stored version equals the client's or when no version is
        // stored. A record already gone counts as success.
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            JsonObject requestBody = ctx.getJsonRequestBody();

            String entity;
            try { entity = requestBody.get("entity").getAsString(); } catch (Exception ex) { throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04408", new MGEModelException("O atributo \"entity\" do tipo texto deve ser informado.")); }
            String index;
            try { index = requestBody.get("index").getAsString(); } catch (Exception ex) { throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04409", new MGEModelException("O atributo \"index\" do tipo texto deve ser informado.")); }
            BigDecimal version;
            try { version = requestBody.get("version").getAsBigDecimal();  } catch (Exception ex) { throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04410", new MGEModelException("O atributo \"version\" do tipo numérico deve ser informado.")); }
            JsonArray fields;
            // fields names the values to send back on a conflict, and it is also checked for
            // unknown names at the end.
            try { fields = requestBody.get("fields").getAsJsonArray(); } catch (Exception ex) { throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04411", new MGEModelException("O atributo \"fields\" do tipo texto deve ser informado.")); }

            ArrayList<String> pkFields = MobileSyncHelper.getPkFields(entity);
            // Index decoding and key typing follow the same rules as in update and read.
            JsonObject id = new JsonParser().parse(Base64.decodeToString(index)).getAsJsonObject();

            ArrayList<Object> keyValues = new ArrayList<Object>();
            for(String pkField : pkFields) {
                if (id.get(pkField) == null || id.get(pkField).isJsonNull())
                    keyValues.add(null);
                else if (id.get(pkField).isJsonPrimitive())
                    try {
                        if (id.get(pkField).toString().startsWith("\""))
                            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E04412", new Exception());
                        keyValues.add(id.get(pkField).getAsBigDecimal());
                    } catch (Exception ex) {
                        String value = id.get(pkField).getAsString();
                        try { keyValues.add(new Timestamp(new SimpleDateFormat("ddMMyyyy HH:mm:ss").parse(value).getTime())); } catch (Exception ex2) { keyValues.add(value); }
                    }
            }

            BigDecimal versao = MobileSyncHelper.getVersion(index);
            JsonObject responseBody = new JsonObject();
            responseBody.addProperty("entity", entity);
            responseBody.addProperty("index", index);

            DynamicVO vo = null;
            try { vo = (DynamicVO)JapeFactory.getEntityFacade().findEntityByPrimaryKeyAsVO(entity, keyValues.toArray()); } catch(Exception ex) { vo = null; }
            // A record already gone is not a conflict. The response has a null payload, and
            // version falls back to 1 if none is stored, without storing it.
            if (vo == null) {
                if(BigDecimalUtil.isEmpty(versao)) versao = BigDecimal.ONE;

                responseBody.addProperty("version", versao);
                responseBody.add("payload", null);
                responseBody.addProperty("conflict", false);
            } else {
                // With no stored version the delete goes ahead, whereas update treats a missing
                // version as a conflict.
                if (versao == null || versao.compareTo(version) == 0) {
                    JapeWrapper entityDAO = JapeFactory.dao(entity);
                    entityDAO.delete(new Object[]{vo.getPrimaryKey()});
                    // After the delete, a stored version is read again so the response shows it as
                    // it stands now. If none was stored, 1 is reported.
                    if(BigDecimalUtil.isEmpty(versao)) versao = BigDecimal.ONE; else versao = MobileSyncHelper.getVersion(index);

                    responseBody.addProperty("version", versao);
                    responseBody.add("payload", null);
                    responseBody.addProperty("conflict", false);
                } else {
                    // On a version mismatch nothing is deleted. The response carries the stored
                    // version and the current values of the requested fields, with fields the
                    // record lacks set to null.
                    responseBody.addProperty("version", versao);

                    JsonObject payload = new JsonObject();
                    for (JsonElement elem : fields) {
                        String field = elem.getAsString();
                        if (vo.containsProperty(field)) {
                            Object property = vo.getProperty(field);
                            if(property == null)
                                payload.add(field, null);
                            else if (property.getClass() == BigDecimal.class)
                                payload.addProperty(field, (BigDecimal) property);
                            else if (property.getClass() == Timestamp.class)
                                payload.addProperty(field, new SimpleDateFormat("ddMMyyyy HH:mm:ss").format((Timestamp) property));
                            else if (property.getClass() == TimeUtils.OnlyDate.class)
                                payload.addProperty(field, new SimpleDateFormat("ddMMyyyy").format((TimeUtils.OnlyDate) property));
                            else
                                payload.addProperty(field, (String) property);
                        } else
                            payload.add(field, null);
                    }

                    responseBody.add("payload", payload);
                    responseBody.addProperty("conflict", true);
                }
            }

            // O seguinte loop é utilizado para determinar os campos da entidade que não existem na mesma.
            Set<String> unexistingFields = new HashSet<>();
            // This check depends only on fields, not on which branch ran above, so it is done once
            // after all of them.
            for (JsonElement elem : fields) {
                boolean contains = false;
                for(MobileSyncHelper.Field field : MobileSyncHelper.getFields(entity))
                    if(field.getName().equals(elem.getAsString())) { contains = true; break; }
                if(!contains) unexistingFields.add(elem.getAsString());
            }
            JsonArray unexistingFieldsArray = new JsonArray();
            for (String field : unexistingFields) unexistingFieldsArray.add(new JsonPrimitive(field));
            responseBody.add("unexistingFields", unexistingFieldsArray);

            ctx.setJsonResponse(responseBody);
        } catch(Exception ex) {
            throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E04407", new MGEModelException(ex));
        } finally {
            JapeSession.close(hnd);
        }
    }
}
