/*
 * Remote EJB facade that looks up one FAP for a partner in the local database and returns it only
 * when it is in progress. getFap checks codfap and codparc, then opens a JapeSession and a JDBC
 * session taken from the DWF entity facade. It runs the named query getFap.sql with both values
 * bound and maps the first row to a Fap. The query resources, the JDBC session and the JapeSession
 * are all released in the finally block.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.conn.Response;
import br.com.meldaria.modelcore.fap.model.dto.Fap;
import br.com.meldaria.modelcore.fap.model.dto.StatusFapEnum;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.SessionBean;

public class PortalHomologacaoFapSPBean extends BaseSPBean implements SessionBean {

    private static final long serialVersionUID = 1L;

    public void getFap(ServiceContext sctx) {
        JapeSession.SessionHandle hnd = null;
        NativeSql nsql = null;
        ResultSet resultSet = null;
        JdbcWrapper jdbcWrapper = null;
        JsonObject jsonBody = sctx.getJsonRequestBody();
        BigDecimal nuFap = JsonUtils.getBigDecimal(jsonBody, "codfap");
        BigDecimal codParc = JsonUtils.getBigDecimal(jsonBody, "codparc");

        // Both ids are required. The check runs before any session is opened, so nothing needs
        // releasing on this path.
        if(nuFap == null || codParc == null){
            sctx.setStatus(400);
            sctx.setJsonResponse(Response.buildReponseError("Parâmentros não foram informados", 400));
            return;
        }

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            // The service context is set up after the sessions open and before the query runs.
            this.setupContext(sctx);

            nsql = new NativeSql(jdbcWrapper, Fap.class, "getFap.sql");
            nsql.setNamedParameter("NUFAP", nuFap);
            nsql.setNamedParameter("CODPARC", codParc);
            resultSet = nsql.executeQuery();

            Fap fapDetalhe = null;
            // Only the first row is read; any further rows are ignored.
            if (resultSet.next()) {
                fapDetalhe = new Fap(resultSet);
            }

            if (resultSet != null) {
                resultSet.close();
            }

            // No row gives 404, a status other than EM_ANDAMENTO gives 400, and otherwise the Fap
            // itself is returned.
            if (fapDetalhe == null) {
                sctx.setStatus(404);
                sctx.setJsonResponse(Response.buildReponseError(
                        "FAP não encontrada", 404));
            } else if (!StatusFapEnum.EM_ANDAMENTO.equals(fapDetalhe
                    .getStatus())) {
                sctx.setStatus(400);
                sctx.setJsonResponse(Response
                        .buildReponseError(
                                "Por favor selecione uma FAP em andamento!",
                                400));
            } else {
                sctx.setJsonResponse(Response.buildReponse(fapDetalhe));
            }

        } catch (Exception e) {
            // Exceptions are only printed, so the caller gets whatever status and body were set
            // before the failure.
            e.printStackTrace();
        } finally {
            // Released in reverse order of acquisition: query, then JDBC session, then
            // JapeSession. If an early step failed, later handles passed here are still null.
            NativeSql.releaseResources(nsql);
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
        }
    }
}
