/*
 * Represents one analysis and runs it. execute delegates to the pluggable Task, then requires the
 * task to have left a JSON response with text under both speak and write, and moves that response
 * into the XML body. hasAccess checks the user's permission for the analysis code. Every setter
 * except setVerifying returns this, so an analysis can be configured in one chained expression.
 */
package br.com.meldaria.modelcore.labs.bia.engines.gerenteonline.model;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.transformer.json.Json2XMLParser;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

public class Analysis {
    /**
     * This is the resource identifier passed to the permission check together with sigla.
     */
    public static final String GERENTE_ON_LINE = "br.com.meldaria.comercial.analise.con.gerente.online";

    private String regex;
    private String title;
    private String example;
    private String more;
    private Task task;
    private String sigla;
    private boolean verifying;

    public String getRegex() {
        return regex;
    }

    public Analysis setRegex(String regex) {
        this.regex = regex;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Analysis setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getExample() {
        return example;
    }

    public Analysis setExample(String example) {
        this.example = example;
        return this;
    }

    public String getMore() {
        return more;
    }

    public Analysis setMore(String more) {
        this.more = more;
        return this;
    }

    public Task getTask() {
        return task;
    }

    public Analysis setTask(Task task) {
        this.task = task;
        return this;
    }

    public String getSigla() {
        return sigla;
    }

    public Analysis setSigla(String sigla) {
        this.sigla = sigla;
        return this;
    }

    public boolean isVerifying() {
        return verifying;
    }

    public void setVerifying(boolean verifying) {
        this.verifying = verifying;
    }

    /**
     * A task failure is rewrapped under CORE_E04341 with the analysis title, and 'Não há dados.'
     * is used when the original exception has no message. The new exception carries only the
     * message text.
     */
    public void execute(ServiceContext ctx, String question) throws Exception {
        try {
            this.getTask().execute(question, ctx);
        } catch (Exception e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04341",
                    new Exception("Análise \"" + this.getTitle() + "\":\n" +
                            (e.getMessage() == null ? "Não há dados." : e.getMessage())));
        }

        // Both speak and write must be JSON objects holding a '$' member. A missing response, or
        // either key absent, raises CORE_E04342 instead.
        if (ctx.getJsonResponse() != null && ctx.getJsonResponse().has("speak") &&
                ctx.getJsonResponse().get("speak").getAsJsonObject().has("$") &&
                ctx.getJsonResponse().has("write") &&
                ctx.getJsonResponse().get("write").getAsJsonObject().has("$")) {

            // The response is captured before being cleared, so the caller receives it only as
            // body content under a response element.
            JsonObject responseBody = ctx.getJsonResponse();
            ctx.setJsonResponse(null);
            ctx.getBodyElement().setContent(Json2XMLParser.jsonToElement("response", responseBody));
        } else {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04342",
                    new Exception("Análise \"" + this.getTitle() + "\" não respondeu corretamente"));
        }
    }

    public boolean hasAccess(ServiceContext ctx) {
        MGEAuthorizationManager mgeAuthorizationManager = new MGEAuthorizationManager();
        // The cast to AuthenticationInfo happens outside the try, so a different authentication
        // type is not turned into false.
        BigDecimal codUsu = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

        JapeSession.SessionHandle hnd = null;
        try {
            // The lookup runs inside a JapeSession that the finally block closes; any exception is
            // printed and the method then answers false.
            hnd = JapeSession.open();
            return mgeAuthorizationManager.possuiAcesso(Analysis.GERENTE_ON_LINE, this.getSigla(), codUsu);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
        }
        return false;
    }

    /**
     * Each analysis implements this and leaves its answer in the context's JSON response instead
     * of returning it.
     */
    public interface Task {
        public void execute(String question, ServiceContext ctx) throws Exception;
    }
}
