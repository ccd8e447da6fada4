/*
 * Session bean serving four calls that read XML request parameters from a ServiceContext and
 * answer with JSON: a paged, filtered boleto listing, a reprocessing request that queues TGFHBA
 * control records, a web component address chosen by environment, and a boleto event history. Each
 * call that uses the database opens a Jape session and a JDBC session at its start and closes both
 * in its finally block, so no handle is kept between calls. Listings and lookups go through
 * ApiBancosHelper. Only reprocessing writes rows, and it does so through the entity facade.
 * Failures are rethrown through MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.ApiBancosHelper;
import br.com.meldaria.modelcore.helper.SaldoBancarioHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ApiBancoSPBean implements SessionBean {
    /**
     * Container-supplied context set by setSessionContext; none of the service methods here read
     * it.
     */
    protected SessionContext context;

    /**
     * Builds a BoletosRequest from the attributes of the param element and returns the helper's
     * JSON for the requested page. Each unset date filter becomes an empty string rather than
     * null, so the helper gets a value for all eight date bounds.
     */
    public void getBoletos(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {

            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            // Filled only when conta_list is absent; the set collapses duplicate account codes
            // returned by the query.
            Collection<Integer> idsConta = new HashSet<Integer>();

            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

            String status = XMLUtils.getAttributeAsString(param, "status_list");
            String contas = XMLUtils.getAttributeAsString(param, "conta_list");
            String bancos = XMLUtils.getAttributeAsString(param, "banco_list");

            // Without an explicit account list, the request falls back to every CODCTABCOINT
            // returned by queConsultaContas.sql, which is loaded from SaldoBancarioHelpper's
            // resources.
            if (contas == null) {
                NativeSql queIdApiBanco = new NativeSql(jdbc);
                queIdApiBanco.loadSql(SaldoBancarioHelpper.class, "queConsultaContas.sql");

                ResultSet resultQueIdApiBanco = queIdApiBanco.executeQuery();

                while (resultQueIdApiBanco.next()) {
                    idsConta.add(resultQueIdApiBanco.getInt("CODCTABCOINT"));
                }
            }


            ApiBancosHelper.BoletosRequest boletoRequest = new ApiBancosHelper.BoletosRequest();

            boletoRequest.setNumUnico(XMLUtils.getAttributeAsBigDecimalOrZero(param, "nro_unico"));
            boletoRequest.setNumNota(XMLUtils.getAttributeAsBigDecimalOrZero(param, "nro_nota"));
            boletoRequest.setCodParc(XMLUtils.getAttributeAsBigDecimalOrZero(param, "parceiro"));

            boletoRequest.setNumeroTituloCliente(XMLUtils.getAttributeAsString(param, "nossonum"));

            boletoRequest.setStatus(ApiBancosHelper.converteStringToArraylist(status));
            // An explicit conta_list always takes precedence, and in that case idsConta stays
            // empty.
            boletoRequest.setContas(contas == null ? idsConta : ApiBancosHelper.converteStringToArraylist(contas));
            boletoRequest.setBancos(ApiBancosHelper.converteStringToArraylist(bancos));


            // Each date attribute is read twice, once for the null test and once for the value.
            boletoRequest.setDataVencimentoInicial(XMLUtils.getAttributeAsString(param, "dthVencIni") == null ? "" : XMLUtils.getAttributeAsString(param, "dthVencIni"));
            boletoRequest.setDataVencimentoFinal(XMLUtils.getAttributeAsString(param, "dthVencFim") == null ? "" : XMLUtils.getAttributeAsString(param, "dthVencFim"));
            boletoRequest.setDataEmissaoInicial(XMLUtils.getAttributeAsString(param, "dthEmissaoIni") == null ? "" : XMLUtils.getAttributeAsString(param, "dthEmissaoIni"));
            boletoRequest.setDataEmissaoFinal(XMLUtils.getAttributeAsString(param, "dthEmissaoFim") == null ? "" : XMLUtils.getAttributeAsString(param, "dthEmissaoFim"));
            boletoRequest.setDataRegistroInicial(XMLUtils.getAttributeAsString(param, "dthRegistroIni") == null ? "" : XMLUtils.getAttributeAsString(param, "dthRegistroIni"));
            boletoRequest.setDataRegistroFinal(XMLUtils.getAttributeAsString(param, "dthRegistroFim") == null ? "" : XMLUtils.getAttributeAsString(param, "dthRegistroFim"));
            boletoRequest.setDataBaixaInicial(XMLUtils.getAttributeAsString(param, "dthBaixaIni") == null ? "" : XMLUtils.getAttributeAsString(param, "dthBaixaIni"));
            boletoRequest.setDataBaixaFinal(XMLUtils.getAttributeAsString(param, "dthBaixaFim") == null ? "" : XMLUtils.getAttributeAsString(param, "dthBaixaFim"));

            ctx.setJsonResponse(
                    ApiBancosHelper.getDetailBoletos(
                            jdbc,
                            boletoRequest,
                            XMLUtils.getAttributeAsBigDecimalOrZero(param, "page")
                    )
            );

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // These run in finally, so both sessions are released whether the helper returns or
            // throws.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Queues each boleto in the request body for resending by creating a ControleTituloFinanceiro
     * record. Two guards run first: a 15-minute throttle on the newest TIPOENVIO 'N' record, and a
     * check that no boleto belongs to an account with STATUSAPI 'N'. Each guard answers with a
     * single JSON flag and returns before anything is inserted. On success no JSON response is
     * set.
     */
    public void reprocessarBoletos(ServiceContext ctx) throws Exception {
        EntityFacade dwfFacade;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject jsonObject = new JsonObject();
        ResultSet resultSet = null;

        NativeSql nativeSql = null;

        DynamicVO hbaVO;
        try {
            hnd = JapeSession.open();

            dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            nativeSql = new NativeSql(jdbc);
            jdbc.openSession();

            Timestamp ultimaDataReprocessamento = null;

            // An empty request body skips all work and sets no response.
            if (ctx.getRequestBody().getContent().size() > 0) {

                // Every record this method creates gets DHINC and TIPOENVIO 'N', so the newest
                // DHINC marks the last reprocessing run.
                nativeSql.appendSql("SELECT MAX(DHINC) FROM TGFHBA WHERE TIPOENVIO = 'N' AND DHINC IS NOT NULL");

                resultSet = nativeSql.executeQuery();

                if (resultSet.next()) {
                    ultimaDataReprocessamento = resultSet.getTimestamp(1);
                }

                if (ultimaDataReprocessamento != null) {
                    Timestamp now = new Timestamp(System.currentTimeMillis());
                    long diferencaMinutos = TimeUtils.getDifferenceInMinutes(now, ultimaDataReprocessamento);

                    // Example: last run at 10:00 and now 10:10 gives 10 minutes, so the call is
                    // refused; at 10:15 the difference is 15 and the call proceeds.
                    if (diferencaMinutos < 15) {
                        jsonObject.addProperty("reprocessamentoNaoPermitido", true);
                        ctx.setJsonResponse(jsonObject);

                        return;
                    }
                }

                // Clears the MAX query text, because otherwise the next appendSql would extend the
                // old statement.
                nativeSql.resetSqlBuf();
                nativeSql.appendSql("SELECT CTA.STATUSAPI " +
                        "FROM TGFFIN BOL " +
                        "INNER JOIN TSICTA CTA " +
                        "ON CTA.CODCTABCOINT = BOL.CODCTABCOINT " +
                        "WHERE BOL.NUFIN = :NUFIN " +
                        "AND BOL.NOSSONUM = :NOSSONUM " +
                        "AND CTA.STATUSAPI = 'N'"
                );

                // Validation pass over every element before any insert, so one inactive account
                // rejects the whole batch and nothing is written.
                for (final Element param : (Iterable<Element>) ctx.getRequestBody().getContent()) {

                    // Clearing the parameters stops bindings from the previous element from
                    // carrying into this query.
                    nativeSql.cleanParameters();

                    // This pass matches NOSSONUM against the NOSSONUMERO attribute, while the
                    // insert pass below uses NOSSONUMEROCOMPLETO.
                    nativeSql.setNamedParameter("NOSSONUM", param.getAttributeValue("NOSSONUMERO"));
                    // An absent or empty NUMUNICO binds null and is not parsed; a non-numeric
                    // value makes the BigDecimal constructor throw NumberFormatException, which
                    // ends the call through the catch.
                    nativeSql.setNamedParameter(
                            "NUFIN",
                            (param.getAttributeValue("NUMUNICO") != null && !param.getAttributeValue("NUMUNICO").isEmpty()
                                    ? new BigDecimal(param.getAttributeValue("NUMUNICO"))
                                    : null
                            )

                    );

                    resultSet = nativeSql.executeQuery();

                    // A returned row means this boleto's account has STATUSAPI 'N', so the flag is
                    // sent at once.
                    if (resultSet.next()) {
                        resultSet.close();

                        jsonObject.addProperty("contaInativa", true);
                        ctx.setJsonResponse(jsonObject);
                        return;
                    }

                }

                nativeSql.resetSqlBuf();
                // Insert pass: an existing STATUS 'A' record for the same NOSSONUM and NUFIN means
                // the boleto is already queued, so it is skipped rather than duplicated.
                nativeSql.appendSql("SELECT * FROM TGFHBA WHERE STATUS = 'A' AND NOSSONUM = :NOSSONUM AND NUFIN = :NUFIN");

                for (final Element param : (Iterable<Element>) ctx.getRequestBody().getContent()) {

                    nativeSql.cleanParameters();

                    nativeSql.setNamedParameter("NOSSONUM", param.getAttributeValue("NOSSONUMEROCOMPLETO"));
                    nativeSql.setNamedParameter(
                            "NUFIN",
                            (param.getAttributeValue("NUMUNICO") != null && !param.getAttributeValue("NUMUNICO").isEmpty()
                                    ? new BigDecimal(param.getAttributeValue("NUMUNICO"))
                                    : null
                            )

                    );

                    resultSet = nativeSql.executeQuery();


                    if (resultSet.next()) {
                        continue;
                    }

                    // Starts from the entity's default value object, so columns not set below keep
                    // their defaults.
                    hbaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ControleTituloFinanceiro");

                    hbaVO.setProperty("NUFIN", (param.getAttributeValue("NUMUNICO") != null && !param.getAttributeValue("NUMUNICO").isEmpty()
                            ? new BigDecimal(param.getAttributeValue("NUMUNICO"))
                            : null
                    ));

                    hbaVO.setProperty("NOSSONUM", param.getAttributeValue("NOSSONUMEROCOMPLETO"));
                    hbaVO.setProperty("STATUS", "A");
                    hbaVO.setProperty("STATUSENVIO", "A");
                    hbaVO.setProperty("TIPOENVIO", "N");
                    hbaVO.setProperty("DHALTER", TimeUtils.getNow());
                    // DHENVIOAPI, STATUSBANCO and MSGERRO are set to null explicitly, which
                    // overrides whatever the default value object held.
                    hbaVO.setProperty("DHENVIOAPI", null);
                    hbaVO.setProperty("STATUSBANCO", null);
                    hbaVO.setProperty("MSGERRO", null);
                    // This DHINC, together with TIPOENVIO 'N', is what the throttle query reads,
                    // so each insert restarts the 15-minute window.
                    hbaVO.setProperty("DHINC", TimeUtils.getNow());

                    dwfFacade.createEntity("ControleTituloFinanceiro", (EntityVO) hbaVO);
                }

            }

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            // Releases the NativeSql before closing the sessions it was built on.
            NativeSql.releaseResources(nativeSql);

            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Chooses the web component address from the api.bancos.fintech.credential.environment system
     * property, compared case-insensitively with four names. The default value "production"
     * matches the last branch. Any other value leaves the JSON object empty.
     */
    public void getFintechWebcomponentEnvironment(ServiceContext ctx) throws MGEModelException {
        try {
            JsonObject jsonObject = new JsonObject();
            String parameterEnvironmentWebcomponent = System.getProperty("api.bancos.fintech.credential.environment", "production");

            if ("LOCALHOST".equalsIgnoreCase(parameterEnvironmentWebcomponent)) {
                jsonObject.addProperty("fintechWebcomponentEnvironment", "http://localhost:3000/fintech-credential-webcomponent.js");
            }

            if ("DEVELOP".equalsIgnoreCase(parameterEnvironmentWebcomponent)) {
                jsonObject.addProperty("fintechWebcomponentEnvironment", "https://webcomponents-develop.erp-vendor.example/fintech-credential/fintech-credential-webcomponent.js");
            }

            if ("STAGING".equalsIgnoreCase(parameterEnvironmentWebcomponent)) {
                jsonObject.addProperty("fintechWebcomponentEnvironment", "https://webcomponents-staging.erp-vendor.example/fintech-credential/fintech-credential-webcomponent.js");
            }

            if ("PRODUCTION".equalsIgnoreCase(parameterEnvironmentWebcomponent)) {
                jsonObject.addProperty("fintechWebcomponentEnvironment", "https://webcomponents.erp-vendor.example/fintech-credential/fintech-credential-webcomponent.js");
            }

            ctx.setJsonResponse(jsonObject);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }
    }

    /**
     * Fetches a boleto's event history from ApiBancosHelper by nossoNumero, codbco and boletoId
     * and returns it as an array under historicoBoleto. An empty history gives an empty array.
     */
    public void getHistoricoBoleto(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {

            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();               
           
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");         
            
			String nossoNumero = XMLUtils.getAttributeAsString(param, "nossoNumero");            
            BigDecimal codbco = XMLUtils.getAttributeAsBigDecimal(param, "codbco");
            BigDecimal boletoId = XMLUtils.getAttributeAsBigDecimal(param, "boletoId");

            List<ApiBancosHelper.HistoricoBoletosResponse> historicoBoletoResponse = ApiBancosHelper.getHistoricoBoletos(nossoNumero, codbco, boletoId);
            
            JsonArray response = new JsonArray();
            for (ApiBancosHelper.HistoricoBoletosResponse historicoBoleto : historicoBoletoResponse) {

                // Each event becomes an object with the same six keys, kept in the order of the
                // helper's list.
                JsonObject itemlist = new JsonObject();
                itemlist.addProperty("TIPOEVENTO", historicoBoleto.getTipoEvento());
                itemlist.addProperty("DTHEVENTO", historicoBoleto.getDthEvento());
                itemlist.addProperty("DESCRICAOEVENTO", historicoBoleto.getDescricaoEvento());
                itemlist.addProperty("SITUACAO", historicoBoleto.getSituacao());
                itemlist.addProperty("RETORNOBANCO", historicoBoleto.getRetornoBanco());
                itemlist.addProperty("STATUS", historicoBoleto.getStatus());
                response.add(itemlist);
            }

            JsonObject listHistoricosBoleto = new JsonObject();
            listHistoricosBoleto.add("historicoBoleto", response);

            ctx.setJsonResponse(listHistoricosBoleto);

        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Stores the container context; the lifecycle callbacks below are empty, so the bean keeps no
     * other state between calls.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }

    public void ejbActivate() throws EJBException, RemoteException {
    }

    public void ejbPassivate() throws EJBException, RemoteException {
    }

    public void ejbRemove() throws EJBException, RemoteException {
    }

}
