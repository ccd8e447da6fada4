/*
 * Exposes JSON-driven service operations over partner ("Parceiro") and prospect records and their
 * consultation data: importing records, changing an expiry date, blocking a partner, recording a
 * new credit limit, finding the latest consultation, and building a full consultation result.
 * Every public operation follows the same frame: open a JapeSession, take the DWF facade's
 * JdbcWrapper and open its session, do the work, then close the JDBC session and the JapeSession
 * in a finally block. Most of the domain work goes through a fresh ConsultaSerasaHelper per call,
 * always configured with setUsaConfJob(false) before use. Any exception is routed through
 * throwsMGEExceptionRollingBack, which marks the container transaction rollback-only, so partial
 * entity writes in a failed call are discarded.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.serasa.ConsultaSerasaHelper;
import br.com.meldaria.modelcore.comercial.serasa.dto.Custom;
import br.com.meldaria.modelcore.comercial.serasa.dto.DataResult;
import br.com.meldaria.modelcore.comercial.serasa.resources.LoadSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Stateless in practice: the only field is the container-supplied SessionContext, and each
 * business method builds its helper, facade and JDBC session locally, so calls share no data
 * through this bean.
 */
public class ConsultaSerasaSPBean implements SessionBean {

    /**
     * Set by the container through setSessionContext before any business method runs; the rollback
     * helper dereferences it.
     */
    private SessionContext context;

    /**
     * Hands the import to the helper with the flag true, where the prospect variant passes false.
     * Nothing happens unless the request body carries a "loadRecordsRequest" object; without it
     * the method returns normally with no response written.
     */
    public void importarDadosParceiroSerasaToJson(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {

            // The JapeSession is opened before the facade and JDBC session are obtained, and the
            // finally block closes them in the reverse order.
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            ConsultaSerasaHelper serasaHelper = new ConsultaSerasaHelper();

            // Configured before any helper call so that the import runs with this setting rather
            // than the helper's default.
            serasaHelper.setUsaConfJob(false);

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject request = (JsonObject)JsonUtils.getJsonElement(requestBody, "loadRecordsRequest");

            // Only the presence of the object is checked; its contents are not read here and the
            // helper receives the whole ServiceContext instead.
            if (request != null) {
                serasaHelper.getDadosImportacaoSerasa(dwfEntityFacade, jdbc, ctx, true);
            }
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }

    /**
     * Same frame and guard as the partner import, differing only in the false flag passed to
     * getDadosImportacaoSerasa.
     */
    public void importarDadosProspectSerasaToJson(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {

            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            ConsultaSerasaHelper serasaHelper = new ConsultaSerasaHelper();

            serasaHelper.setUsaConfJob(false);

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject request = (JsonObject)JsonUtils.getJsonElement(requestBody, "loadRecordsRequest");

            if (request != null) {
                serasaHelper.getDadosImportacaoSerasa(dwfEntityFacade, jdbc, ctx, false);
            }
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }

    /**
     * Reads "nuConsulta" and "dataExpiracao" straight from the top level of the body, unlike the
     * other operations, which read a nested "params" object.
     */
    public void atualizarDataExpiracao(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {

            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            // Parâmetros
            BigDecimal nuConsulta = JsonUtils.getBigDecimal(requestBody, "nuConsulta");
            Timestamp dtConsulta = JsonUtils.getTimestamp(requestBody, "dataExpiracao");

            // Loads the entity rather than a plain VO so that the changed value object can be
            // written back through setValueObject.
            PersistentLocalEntity analiseRisco = dwfEntityFacade.findEntityByPrimaryKey("AnaliseCreditoSerasa", new Object[] { nuConsulta });

            DynamicVO analiseRiscoVO = (DynamicVO)analiseRisco.getValueObject();

            analiseRiscoVO.setProperty("DTLIMITE", dtConsulta);

            // This write persists DTLIMITE; if a later step failed, the rollback-only mark would
            // undo it.
            analiseRisco.setValueObject((EntityVO)analiseRiscoVO);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Resolves the partner from, in priority order, codProspect, then cpfCnpj, then the codParc
     * given directly, and writes BLOQUEAR = "S" with MOTBLOQ = motivo on that partner.
     */
    public void permitirVendaAPrazo(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {

            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            // Parâmetros
            JsonObject params = (JsonObject)JsonUtils.getJsonElement(requestBody, "params");

            String cpfCnpj = JsonUtils.getString(params, "cpfCnpj");
            if (StringUtils.getEmptyAsNull(cpfCnpj) != null) {
                // Keeps only digits so a formatted value such as "123.456.789-09" matches CGC_CPF
                // as "12345678909".
                cpfCnpj = cpfCnpj.replaceAll("[^0-9]", "");
            }
            BigDecimal codParc = JsonUtils.getBigDecimal(params, "codParc");
            BigDecimal codProspect = JsonUtils.getBigDecimal(params, "codProspect");
            String motivo = JsonUtils.getString(params, "motivo");

            // A prospect code wins over everything else: codParc is overwritten with the
            // prospect's CODPARC, even when codParc was also supplied.
            if (!BigDecimalUtil.isEmpty(codProspect)) {
                DynamicVO prospectVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParceiroProspect", new Object[] { codProspect });
                codParc = prospectVO.asBigDecimal("CODPARC");
            } else if (StringUtils.getEmptyAsNull(cpfCnpj) != null) {
                // When several partners share the document number, only the first one returned by
                // the finder is used.
                Collection<DynamicVO> parceiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CGC_CPF = ?", new Object[] { cpfCnpj }));

                if (!parceiros.isEmpty()) {
                    DynamicVO parceiroVO = (DynamicVO)parceiros.iterator().next();
                    codParc = parceiroVO.asBigDecimal("CODPARC");
                }
            }

            // Reached when no source produced a code, for example an unknown CPF/CNPJ with no
            // codParc in the request.
            if (BigDecimalUtil.isEmpty(codParc)) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03512", new Exception("Parceiro consultado não encontrado na base dados, realize o cadastro do parceiro para que seja possível atualizar as informações."));
            }

            PersistentLocalEntity parceiro = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", new Object[] { codParc });

            // Second guard with the same error code, for a code that was supplied or resolved but
            // returns a null entity.
            if (parceiro == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03512", new Exception("Parceiro consultado não encontrado na base dados, realize o cadastro do parceiro para que seja possível atualizar as informações."));
            }

            DynamicVO parceiroVO = (DynamicVO)parceiro.getValueObject();

            parceiroVO.setProperty("BLOQUEAR", "S");
            parceiroVO.setProperty("MOTBLOQ", motivo);

            parceiro.setValueObject((EntityVO)parceiroVO);

        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
    /**
     * Sets the partner's LIMCRED and then appends a LimiteCredito history row for the same
     * partner. The prospect and CPF/CNPJ lookups run only when codParc is absent, so a supplied
     * codParc always takes precedence here.
     */
    public void atualizarLimiteCredito(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {

            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            // Parâmetros
            BigDecimal codParc = JsonUtils.getBigDecimal(requestBody, "codParc");
            BigDecimal codProspect = JsonUtils.getBigDecimal(requestBody, "codProspect");
            // Unlike the other operations, this value is passed to the finder exactly as received,
            // with no stripping of non-digit characters.
            String cpfCnpj = JsonUtils.getString(requestBody, "cpfCnpj");
            BigDecimal limiteCredito = JsonUtils.getBigDecimal(requestBody, "limiteCredito");

            DynamicVO parceiroVO = null;

            if (BigDecimalUtil.isEmpty(codParc)) {

                if (!BigDecimalUtil.isEmpty(codProspect)) {
                    DynamicVO prospectVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParceiroProspect", new Object[] { codProspect });

                    // A prospect not yet converted has no related Parceiro VO, which triggers
                    // CORE_E03514 below.
                    parceiroVO = prospectVO.asDymamicVO("Parceiro");

                    if (parceiroVO == null) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E03514", new Exception("O prospect informado ainda não foi convertido para parceiro, para atualizar o limite é obrigatório que exista o parceiro cadastrado."));
                    }

                    codParc = parceiroVO.asBigDecimal("CODPARC");

                } else if (StringUtils.getEmptyAsNull(cpfCnpj) != null) {
                    Collection<DynamicVO> parceiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CGC_CPF = ?", new Object[] { cpfCnpj }));

                    if (parceiros.isEmpty()) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E03513", new Exception("O CPF/CNPJ informado ainda não foi convertido para parceiro, para atualizar o limite é obrigatório que exista o parceiro cadastrado."));
                    }

                    parceiroVO = (DynamicVO)parceiros.iterator().next();
                    codParc = parceiroVO.asBigDecimal("CODPARC");
                }

                // Covers the case where neither codProspect nor cpfCnpj was sent, as well as a
                // resolved partner with an empty CODPARC.
                if (BigDecimalUtil.isEmpty(codParc)) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03515", new Exception("Não foi possível atualizar o limite, o parceiro não cadastrado no sistema."));
                }
            }

            PersistentLocalEntity parceiro = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", new Object[] { codParc });

            parceiroVO = (DynamicVO)parceiro.getValueObject();

            // The partner record receives the value as sent, while the history row below stores
            // copies rounded to two decimal places.
            parceiroVO.setProperty("LIMCRED", limiteCredito);

            parceiro.setValueObject((EntityVO)parceiroVO);

            DynamicVO complementoParcVO = null;
            // Defaults to zero, so the history row still gets a CODCRED when the partner has no
            // complement record or that record has no CODCRED.
            BigDecimal codCred = BigDecimal.ZERO;

            // Any failure here, a missing ComplementoParc included, is swallowed so that the limit
            // change still proceeds with CODCRED zero.
            try {
                complementoParcVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", codParc);

                if (complementoParcVO.asBigDecimal("CODCRED") != null) {
                    codCred = complementoParcVO.asBigDecimal("CODCRED");
                }

            } catch (Exception e) {
            }

            // Starts from the entity's default instance so that columns not set below keep their
            // default values.
            DynamicVO limiteCreditoVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("LimiteCredito");

            BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

            limiteCreditoVO.setProperty("CODPARC", codParc);
            // DTCALC and DTEFETIVACAO come from two separate getNow() calls, so they can differ
            // slightly.
            limiteCreditoVO.setProperty("DTCALC", TimeUtils.getNow());
            limiteCreditoVO.setProperty("CODCRED", codCred);
            // The same rounded amount fills the four calculated and effective, total and monthly
            // limit columns.
            limiteCreditoVO.setProperty("LIMCREDCALC", BigDecimalUtil.getRounded(limiteCredito, 2));
            limiteCreditoVO.setProperty("CODUSU", codUsuLogado);
            limiteCreditoVO.setProperty("DTEFETIVACAO", TimeUtils.getNow());
            limiteCreditoVO.setProperty("LIMCRED", BigDecimalUtil.getRounded(limiteCredito, 2));
            limiteCreditoVO.setProperty("LIMCREDMENSAL", BigDecimalUtil.getRounded(limiteCredito, 2));
            limiteCreditoVO.setProperty("LIMCREDMENSALCALC", BigDecimalUtil.getRounded(limiteCredito, 2));
            limiteCreditoVO.setProperty("OBS", "Limite de crédito alterado pela tela análise de risco");

            // Runs after the partner update in the same transaction; if creation fails, the
            // rollback-only mark also discards the LIMCRED change.
            dwfEntityFacade.createEntity("LimiteCredito", (EntityVO)limiteCreditoVO);

        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Looks up the latest consultation number for the given identifiers through the helper and
     * returns it as an XML body attribute rather than a JSON response, unlike consultar and
     * reloadCard.
     */
    public void verificaConsulta(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {

            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            // Parâmetros
            JsonObject params = (JsonObject)JsonUtils.getJsonElement(requestBody, "params");

            ConsultaSerasaHelper serasaHelper = new ConsultaSerasaHelper();

            serasaHelper.setUsaConfJob(false);

            String cpfCnpj = JsonUtils.getString(params, "cpfCnpj");
            if (StringUtils.getEmptyAsNull(cpfCnpj) != null) {
                cpfCnpj = cpfCnpj.replaceAll("[^0-9]", "");
            }
            BigDecimal codParc = JsonUtils.getBigDecimal(params, "codParc");
            BigDecimal codProspect = JsonUtils.getBigDecimal(params, "codProspect");

            // Any of the three identifiers may be null here; the helper receives them exactly as
            // parsed, with only the CPF/CNPJ normalized to digits.
            BigDecimal nuConsulta = serasaHelper.getUltConsulta(jdbc, cpfCnpj, codParc, codProspect);

            XMLUtils.addAttributeElement(ctx.getBodyElement(), "nuConsulta", nuConsulta);

        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }
    /**
     * Builds the full consultation result. It resolves identifiers, decides whether to reuse,
     * create or reprocess a consultation, runs the two native queries and the helper's assembly
     * steps against one DataResult, and returns it as JSON. The steps are order-dependent because
     * nuConsulta can change at three points before the queries use it.
     */
    public void consultar(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {

            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            // Parâmetros
            JsonObject params = (JsonObject)JsonUtils.getJsonElement(requestBody, "params");

            ConsultaSerasaHelper serasaHelper = new ConsultaSerasaHelper();

            serasaHelper.setUsaConfJob(false);

            String cpfCnpj = JsonUtils.getString(params, "cpfCnpj");
            String produtoSerasa = null;
            BigDecimal codParc = JsonUtils.getBigDecimal(params, "codParc");
            BigDecimal codProspect = JsonUtils.getBigDecimal(params, "codProspect");
            BigDecimal nuConsulta = JsonUtils.getBigDecimal(params, "nuConsulta");
            // Only the literal "S" enables these flags; any other value or an absent key means
            // false.
            boolean novaConsulta = "S".equals(JsonUtils.getString(params, "novaConsulta"));
            boolean isReprocessar = "S".equals(JsonUtils.getString(params, "reprocessar"));

            BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

            // At least one of codParc, codProspect or a non-empty cpfCnpj is required.
            if (BigDecimalUtil.isEmpty(codParc) && BigDecimalUtil.isEmpty(codProspect) && StringUtils.getEmptyAsNull(cpfCnpj) == null) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E03516", new Exception("Parceiro a ser consultado não foi informado."));
            }

            // Fills in whichever of codParc and cpfCnpj is missing from the other. When both or
            // neither are given, nothing is looked up.
            if (BigDecimalUtil.isEmpty(codParc) && StringUtils.getEmptyAsNull(cpfCnpj) != null) {

                Collection<DynamicVO> parceiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CGC_CPF = ?", new Object[] { cpfCnpj }));

                if (!parceiros.isEmpty()) {
                    DynamicVO parcVO = (DynamicVO)parceiros.iterator().next();
                    codParc = parcVO.asBigDecimal("CODPARC");
                }
            } else if (!BigDecimalUtil.isEmpty(codParc) && StringUtils.getEmptyAsNull(cpfCnpj) == null) {

                Collection<DynamicVO> parceiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CODPARC = ?", new Object[] { codParc }));

                if (!parceiros.isEmpty()) {
                    DynamicVO parcVO = (DynamicVO)parceiros.iterator().next();
                    cpfCnpj = parcVO.asString("CGC_CPF");
                }
            }

            if (StringUtils.getEmptyAsNull(cpfCnpj) != null) {
                cpfCnpj = cpfCnpj.replaceAll("[^0-9]", "");

                // Chosen by digit count after stripping: "12.345.678/0001-90" becomes 14 digits
                // and selects "RELATO", while "123.456.789-09" becomes 11 digits and selects
                // "BUREAU". With no document number the product stays null here.
                produtoSerasa = (cpfCnpj.length() > 11) ? "RELATO" : "BUREAU";
            }

            // The returned map can override both values; an empty map leaves them unchanged.
            Map<String, String> mapReturn = serasaHelper.isParceiroOrProspect(dwfEntityFacade, codParc, codProspect, produtoSerasa, cpfCnpj);

            if (mapReturn.size() > 0) {

                if (mapReturn.containsKey("cpfCnpj")) {
                    // Normalized again because the helper's value may carry formatting.
                    cpfCnpj = mapReturn.get("cpfCnpj").replaceAll("[^0-9]", "");
                }

                if (mapReturn.containsKey("produtoSerasa")) {
                    produtoSerasa = mapReturn.get("produtoSerasa");
                }
            }

            // An explicit nuConsulta from the request skips this search and the automatic switch
            // to a new consultation.
            if (BigDecimalUtil.isEmpty(nuConsulta)) {

                // Repeats the CPF/CNPJ lookup because cpfCnpj may have been replaced by the helper
                // map after the first lookup.
                if (BigDecimalUtil.isEmpty(codParc) && StringUtils.getEmptyAsNull(cpfCnpj) != null) {

                    Collection<DynamicVO> parceiros = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Parceiro", "this.CGC_CPF = ?", new Object[] { cpfCnpj }));

                    if (!parceiros.isEmpty()) {
                        DynamicVO parcVO = (DynamicVO)parceiros.iterator().next();
                        codParc = parcVO.asBigDecimal("CODPARC");
                    }
                }

                nuConsulta = serasaHelper.getUltConsulta(jdbc, cpfCnpj, codParc, codProspect);
                // No previous consultation forces a new one, except when reprocessing was
                // requested; then nuConsulta may stay empty.
                if (!isReprocessar && BigDecimalUtil.isEmpty(nuConsulta)) {
                    novaConsulta = true;
                }
            }

            if (novaConsulta) {
                // Replaces nuConsulta, including one sent in the request, when novaConsulta is
                // set.
                nuConsulta = serasaHelper.novaConsulta(jdbc, dwfEntityFacade, cpfCnpj, produtoSerasa, codParc, codProspect, codUsuLogado);
            }

            DynamicVO msgVO = null;
            try {
                // A missing message record is tolerated: msgVO stays null and is passed on as
                // such. The lookup uses nuConsulta as it stands before any reprocessing below.
                msgVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("MensagemConsultaSerasa", new Object[] { nuConsulta });
            } catch (FinderException e) {
            }

            if (isReprocessar) {
                // May replace nuConsulta, so the queries and assembly steps below use the
                // reprocessed number while msgVO still belongs to the earlier one.
                nuConsulta = serasaHelper.reprocessaConsulta(jdbc, dwfEntityFacade, nuConsulta, produtoSerasa);
            }

            DataResult dataResult = new DataResult();

            // Passed to helpers as null; Java passes references by value, so these locals stay
            // null here whatever the helpers do.
            Custom custom = null;
            Custom customErro = null;

            // Strings are immutable, so the helper cannot change these through its parameters;
            // updated values come back only through the returned map.
            String urlEnvio = "";
            String resposta = "";

            // TSERACS
            NativeSql queTSERACS = new NativeSql(jdbc);
            queTSERACS.loadSql(LoadSql.class, "queTSERACS.sql");
            queTSERACS.setNamedParameter("NUCONSULTA", nuConsulta);
            // Statement reuse lets the same NativeSql be executed again further down.
            queTSERACS.setReuseStatements(true);

            ResultSet resultTSERACS = queTSERACS.executeQuery();

            Map<String, String> map = serasaHelper.processaResultTSERACS(resultTSERACS, urlEnvio, resposta);
            // Keys are read in lower case; if a key is absent, the empty-string default is kept.
            if (map.containsKey("urlenvio")) {
                urlEnvio = map.get("urlenvio");
            }
            if (map.containsKey("resposta")) {
                resposta = map.get("resposta");
            }

            // TSERMSGCONS
            NativeSql queTSERMSGCONS = new NativeSql(jdbc);
            queTSERMSGCONS.loadSql(LoadSql.class, "queTSERMSGCONS.sql");
            queTSERMSGCONS.setNamedParameter("NUCONSULTA", nuConsulta);
            queTSERMSGCONS.setReuseStatements(true);

            ResultSet rsTSERMSGCONS = queTSERMSGCONS.executeQuery();

            serasaHelper.processaRsTSERMSGCONS(rsTSERMSGCONS, msgVO, urlEnvio, resposta, customErro, dataResult, queTSERMSGCONS);

            // TSERACS
            ResultSet rsTSERACS = queTSERACS.executeQuery();

            serasaHelper.processaRsTSERACS(rsTSERACS, queTSERACS, dataResult, custom, jdbc);

            serasaHelper.buscaInfGerais(jdbc, dataResult, nuConsulta, produtoSerasa);

            // The product chooses which helper assembles the product-specific part of the result;
            // a null product falls to whichever branch isProdutoRelato rejects.
            if (serasaHelper.isProdutoRelato(produtoSerasa)) {
                serasaHelper.montaRetornoRelato(nuConsulta, dwfEntityFacade, jdbc, dataResult);
            } else {
                serasaHelper.montaRetornoBureau(nuConsulta, dwfEntityFacade, jdbc, dataResult);
            }

            serasaHelper.buildCard(jdbc, dwfEntityFacade, cpfCnpj, produtoSerasa, codParc, codProspect, nuConsulta, dataResult);

            // Set last so that the response always carries the number actually used, after any new
            // consultation or reprocessing.
            dataResult.nuConsulta = nuConsulta;

            // Gson serializes the public fields of DataResult; the cast holds because it
            // serializes an object.
            ctx.setJsonResponse((JsonObject)(new Gson()).toJsonTree(dataResult));

        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Rebuilds only the card part of a result from codParc and codProspect; the CPF/CNPJ, product
     * and consultation number are passed as null to buildCard.
     */
    public void reloadCard(ServiceContext ctx) throws MGEModelException {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {

            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject requestBody = ctx.getJsonRequestBody();

            // Parâmetros
            JsonObject params = (JsonObject)JsonUtils.getJsonElement(requestBody, "params");

            BigDecimal codParc = JsonUtils.getBigDecimal(params, "codParc");
            BigDecimal codProspect = JsonUtils.getBigDecimal(params, "codProspect");

            ConsultaSerasaHelper serasaHelper = new ConsultaSerasaHelper();
            serasaHelper.setUsaConfJob(false);

            DataResult dataResult = new DataResult();

            serasaHelper.buildCard(jdbc, dwfEntityFacade, null, null, codParc, codProspect, null, dataResult);

            ctx.setJsonResponse((JsonObject)(new Gson()).toJsonTree(dataResult));

        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * The bean holds no state beyond the context, so the container lifecycle callbacks have
     * nothing to do.
     */
    @Override
    public void ejbActivate() throws EJBException, RemoteException {}

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {}

    @Override
    public void ejbRemove() throws EJBException, RemoteException {}

    /**
     * Stores the container's context for later use by the rollback helper.
     */
    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        context = ctx;
    }

    /**
     * Marking rollback-only before rethrowing makes the container abandon every entity write made
     * earlier in the failing call. throwMe always raises, so a caller's catch block ends here
     * without continuing.
     */
    private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
        context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }
}
