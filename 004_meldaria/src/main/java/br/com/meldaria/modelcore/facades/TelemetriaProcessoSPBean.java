/*
 * Exposes telemetry queries as service methods that read filters from the request's JSON body and
 * write results back as JSON. Every method validates its input first, then opens a JapeSession and
 * builds a TelemetryEventHelpper over the core facade's JdbcWrapper. It then hands the helper's
 * result to Gson and closes the session in a finally block. The two detail services share
 * getTelemetryProcessDetailResponse, which picks a consolidated or an analytic record by type. The
 * event tree service works differently: it uses the DWF facade and writes pretty-printed JSON text
 * into the body element.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.process.telemetry.Parent;
import br.com.meldaria.modelcore.process.telemetry.TelemetryEventHelpper;
import br.com.meldaria.modelcore.process.telemetry.TelemetryProcess;
import br.com.meldaria.modelcore.process.telemetry.TelemetryProcessResume;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

import org.jdom.Element;

public class TelemetriaProcessoSPBean extends BaseSPBean implements SessionBean {
    private static final long serialVersionUID = 1L;

    /**
     * Returns service summaries for a period. String filters come from the JSON body, and the
     * period comes from the datePeriod element of the XML request body. The result is placed under
     * the key servicosResumos.
     */
    public void getServicosResumos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;

        try {
            JsonObject filter = ctx.getJsonRequestBody();
            // A missing key becomes null, which the helper receives unchanged.
            String serviceName = filter.get("descservico") != null ? filter.get("descservico").getAsString() : null;
            String descResourceID = filter.get("descResourceID") != null ? filter.get("descResourceID").getAsString() : null;
            // descevento is passed on as a raw JsonArray; a non-array value fails this cast and
            // ends up in the catch block.
            JsonArray descEvent = (JsonArray) (filter.get("descevento") != null ? filter.get("descevento") : null);
            String descTela = filter.get("desctela") != null ? filter.get("desctela").getAsString() : null;
            // An empty tipo is turned into null, so an absent key and "" reach the helper the same
            // way.
            String tipo = filter.get("tipo") != null ? (StringUtils.isEmpty(filter.get("tipo").getAsString()) ? null : filter.get("tipo").getAsString()) : null;
            // Both bounds must match this exact pattern, milliseconds included; a value that does
            // not match makes parse throw, and that error is rethrown through MGEModelException.
            SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            Element datePeriod = XMLUtils.getRequiredChild(ctx.getRequestBody(), "datePeriod");
            Date dateIni = formato.parse(XMLUtils.getAttributeAsString(datePeriod, "dtIni"));
            Date dateFin = formato.parse(XMLUtils.getAttributeAsString(datePeriod, "dtFim"));
            // Equal start and end dates pass; only a start strictly after the end is rejected,
            // under code CORE_E06445.
            if (dateIni != null && dateFin != null && dateIni.after(dateFin)) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06445", new Exception("A data inicial deve ser menor ou igual a data final."));
            }

            // The session is opened only after validation, so bad input never opens one.
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
            jdbcWrapper = entityFacade.getJdbcWrapper();
            // Turned on before the helper is built, so every query the helper runs through this
            // wrapper uses it.
            jdbcWrapper.setTranslateMacros(true);
            TelemetryEventHelpper telemetryEventHelpper = new TelemetryEventHelpper(entityFacade, jdbcWrapper);

            Gson gson = new Gson();
            JsonObject jsonObject = new JsonObject();
            // The java.util dates are converted to java.sql.Date using the same millisecond value
            // before they go to the helper.
            jsonObject.add("servicosResumos", gson.toJsonTree(telemetryEventHelpper.getServicosResumos(serviceName, descResourceID, descEvent, descTela, tipo, new java.sql.Date(dateIni.getTime()),
                    new java.sql.Date(dateFin.getTime()))));
            ctx.setJsonResponse(jsonObject);
        } catch (Exception e) {
            // Validation, parse and query errors all leave through this single rethrow.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Lists individual events. It uses the same filters and period as getServicosResumos, adds an
     * optional codusu filter, and puts the result under listarEventos.
     */
    public void listarEventos(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            JsonObject filter = ctx.getJsonRequestBody();
            String serviceName = filter.get("descservico") != null ? filter.get("descservico").getAsString() : null;
            String descResourceID = filter.get("descResourceID") != null ? filter.get("descResourceID").getAsString() : null;
            JsonArray descEvent = (JsonArray) (filter.get("descevento") != null ? filter.get("descevento") : null);
            String descTela = filter.get("desctela") != null ? filter.get("desctela").getAsString() : null;
            String tipo = filter.get("tipo") != null ? (StringUtils.isEmpty(filter.get("tipo").getAsString()) ? null : filter.get("tipo").getAsString()) : null;
            // codusu follows the same rule as tipo: an empty string counts as absent.
            String codusu = filter.get("codusu") != null ? (StringUtils.isEmpty(filter.get("codusu").getAsString()) ? null : filter.get("codusu").getAsString()) : null;
            SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            Element datePeriod = XMLUtils.getRequiredChild(ctx.getRequestBody(), "datePeriod");
            Date dateIni = formato.parse(XMLUtils.getAttributeAsString(datePeriod, "dtIni"));
            Date dateFin = formato.parse(XMLUtils.getAttributeAsString(datePeriod, "dtFim"));
            if (dateIni != null && dateFin != null && dateIni.after(dateFin)) {
                // This service uses its own error code, CORE_E06446, so a rejected period can be
                // traced back to the service that rejected it.
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06446", new Exception("A data inicial deve ser menor ou igual a data final."));
            }

            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
            jdbcWrapper = entityFacade.getJdbcWrapper();
            jdbcWrapper.setTranslateMacros(true);
            TelemetryEventHelpper telemetryEventHelpper = new TelemetryEventHelpper(entityFacade, jdbcWrapper);

            Gson gson = new Gson();
            JsonObject jsonObject = new JsonObject();
            // codusu goes into the helper between descResourceID and descEvent.
            jsonObject.add("listarEventos", gson.toJsonTree(telemetryEventHelpper.listarEventos(serviceName, descResourceID, codusu, descEvent, descTela, tipo, new java.sql.Date(dateIni.getTime()),
                    new java.sql.Date(dateFin.getTime()))));
            ctx.setJsonResponse(jsonObject);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Returns the details of one event, identified by the upper-case keys IDSER and TIPO. The
     * result is put under responseEventoDetalhamento.
     */
    public void getDetalhamentoService(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            JsonObject filter = ctx.getJsonRequestBody();
            String processId = filter.get("IDSER") != null ? filter.get("IDSER").getAsString() : null;
            String tipo = filter.get("TIPO") != null ? filter.get("TIPO").getAsString() : null;

            // Both keys are checked before any session is opened; each missing key gets its own
            // error code.
            if (processId == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06447", new Exception("Necessário selecionar um evento da telemetria para detalhamento. ID do evento não informado."));
            }

            if (tipo == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06448", new Exception("Necessário selecionar um evento da telemetria para detalhamento. TIPO do evento não informado."));
            }

            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
            jdbcWrapper = entityFacade.getJdbcWrapper();
            jdbcWrapper.setTranslateMacros(true);
            TelemetryEventHelpper telemetryEventHelpper = new TelemetryEventHelpper(entityFacade, jdbcWrapper);

            Gson gson = new Gson();
            JsonObject jsonObject = new JsonObject();
            TelemetryProcessDetailResponse response = getTelemetryProcessDetailResponse(processId, tipo, telemetryEventHelpper);
            jsonObject.add("responseEventoDetalhamento", gson.toJsonTree(response));
            ctx.setJsonResponse(jsonObject);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Fills the response from one of two record kinds. The exact, case-sensitive value CONSOLIDADO
     * loads a TelemetryProcessResume; any other tipo, such as ANALITICO or X, loads a
     * TelemetryProcess.
     */
    private TelemetryProcessDetailResponse getTelemetryProcessDetailResponse(String processId, String tipo, final TelemetryEventHelpper telemetryEventHelpper) throws Exception {
        TelemetryProcessDetailResponse response = new TelemetryProcessDetailResponse();

        if (tipo.equals("CONSOLIDADO")) {
            TelemetryProcessResume processResume = telemetryEventHelpper.getTelemetryProcessResume(processId);
            // If no record matches the id, the method throws instead of returning an empty
            // response.
            if (processResume == null)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06450", new Exception("Evento consolidado da telemetria não encontrado."));

            response.serviceName = processResume.getServiceName();
            response.resourceID = processResume.getResourceID();
            response.appName = processResume.getAppName();
            response.tipo = "CONSOLIDADO";
            // Consolidated records are per day, so only dd/MM/yyyy is shown; the analytic branch
            // also shows HH:mm:ss from the start time.
            response.data = new SimpleDateFormat("dd/MM/yyyy").format(processResume.getDia());
            response.mapaDetalhamento = processResume.montaMapaDetalhamento();
        } else {
            TelemetryProcess process = telemetryEventHelpper.getTelemetryProcess(processId);
            if (process == null)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06449", new Exception("Evento analítico da telemetria não encontrado."));

            response.serviceName = process.getServiceName();
            response.resourceID = process.getResourceID();
            response.appName = process.getAppName();
            // The label is fixed here, whatever non-CONSOLIDADO value the caller sent.
            response.tipo = "ANALÍTICO";
            response.data = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(process.getDhInicio());
            response.mapaDetalhamento = process.montaMapaDetalhamento();
        }

        return response;
    }

    /**
     * Loads two events for side-by-side comparison, with the same helper in one session. The
     * results go under eventoComparacao1 and eventoComparacao2.
     */
    public void getComparativoService(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;

        try {
            JsonObject filter = ctx.getJsonRequestBody();
            String processId = filter.get("IDSER") != null ? filter.get("IDSER").getAsString() : null;
            String tipo = filter.get("TIPO") != null ? filter.get("TIPO").getAsString() : null;
            String processId2 = filter.get("IDSER2") != null ? filter.get("IDSER2").getAsString() : null;
            String tipo2 = filter.get("TIPO2") != null ? filter.get("TIPO2").getAsString() : null;

            if (processId == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06451", new Exception("Necessário selecionar um evento da telemetria para detalhamento. ID do evento não informado."));
            }

            if (tipo == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06452", new Exception("Necessário selecionar um evento da telemetria para detalhamento. TIPO do evento não informado."));
            }

            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getCoreFacade();
            jdbcWrapper = entityFacade.getJdbcWrapper();
            jdbcWrapper.setTranslateMacros(true);
            TelemetryEventHelpper telemetryEventHelpper = new TelemetryEventHelpper(entityFacade, jdbcWrapper);

            Gson gson = new Gson();
            JsonObject jsonObject = new JsonObject();
            TelemetryProcessDetailResponse response = getTelemetryProcessDetailResponse(processId, tipo, telemetryEventHelpper);
            jsonObject.add("eventoComparacao1", gson.toJsonTree(response));

            // If either lookup fails, the whole call fails: the exception skips setJsonResponse,
            // so the caller never gets half a comparison.
            TelemetryProcessDetailResponse response2 = getTelemetryProcessDetailResponse(processId2, tipo2, telemetryEventHelpper);
            jsonObject.add("eventoComparacao2", gson.toJsonTree(response2));

            ctx.setJsonResponse(jsonObject);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }


    /**
     * Gson serializes the public fields of this response object.
     */
    public static class TelemetryProcessDetailResponse {

        public String serviceName;
        public String resourceID;
        public String appName;
        public String tipo;
        /**
         * Holds the date already formatted as text; the format depends on tipo, as set in
         * getTelemetryProcessDetailResponse.
         */
        public String data;
        /**
         * Built by montaMapaDetalhamento on the loaded record.
         */
        public Collection<Map<String, Object>> mapaDetalhamento;

        public String getServiceName() {
            return serviceName;
        }

        public String getResourceID() {
            return resourceID;
        }

        public String getAppName() {
            return appName;
        }

        public String getTipo() {
            return tipo;
        }

        public String getData() {
            return data;
        }

        public Collection<Map<String, Object>> getMapaDetalhamento() {
            return mapaDetalhamento;
        }

    }

    /**
     * Builds the event tree, optionally filtered by tipo and a search text; both become null when
     * empty. It takes its wrapper from the DWF facade, not the core facade, and passes it straight
     * into a helper built without arguments.
     */
    public void buildEventTree(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

            JsonObject filter = ctx.getJsonRequestBody();
            String pesquisaDescEvent = filter.get("pesquisaDescEvent") != null ? (StringUtils.isEmpty(filter.get("pesquisaDescEvent").getAsString()) ? null : filter.get("pesquisaDescEvent").getAsString()) : null;
            String tipo = filter.get("tipo") != null ? (StringUtils.isEmpty(filter.get("tipo").getAsString()) ? null : filter.get("tipo").getAsString()) : null;

            List<Parent> tree = new TelemetryEventHelpper().buildEventTree(jdbc, tipo, pesquisaDescEvent);

            Gson json = new GsonBuilder().setPrettyPrinting().create();
            String jsonTree = json.toJson(tree);

            // The tree goes into the body element as pretty-printed JSON text, not through
            // setJsonResponse like the other services.
            ctx.getBodyElement().addContent(jsonTree);

        } catch (Exception e) {

            // Every failure is wrapped in a new MGEModelException registered under CORE_E06453;
            // the other methods rethrow through throwMe instead.
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E06453", new MGEModelException(e));
        } finally {
            JapeSession.close(hnd);
            // This method also closes the wrapper's session after the JapeSession.
            JdbcWrapper.closeSession(jdbc);
        }
    }

}
