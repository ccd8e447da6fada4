package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.util.ListUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Moves bank-API boleto data between the staging table TGFBOLBAIXA, the EDI control tables
 * TGFCONTROLEDIHBA, TGFRAF and TGFHBA, and the financial records. Most errors are logged or
 * printed here rather than passed to the caller.
 */
public class ApiBancosHelper {

    private static final Logger LOGGER = Logger.getLogger(ApiBancosHelper.class);

    /**
     * Applies queued bank responses from TGFBOLBAIXA. A row that succeeds is deleted. A row that
     * fails is kept and stamped with DHPROCESS, so it is retried no sooner than 60 minutes later.
     */
    public static void processaStatusBoletosApi(JdbcWrapper jdbc) throws Exception {
        ResultSet resultSet = null;
        NativeSql nativeSql = new NativeSql(jdbc);

        try {
            printFromDebug("processaStatusBoletosApi Inicio");
            nativeSql.appendSql("SELECT NUFIN, RESPONSEBODY, DHPROCESS FROM TGFBOLBAIXA ORDER BY IDAPIBANCO ASC");
            resultSet = nativeSql.executeQuery();
            while (resultSet.next()) {
                printFromDebug("processaStatusBoletosApi resultSet.next()");
                // Registros processados há menos de 60 minutos são ignorados nesta execução
                Timestamp ultimoProcessamento = resultSet.getTimestamp("DHPROCESS");
                // A null DHPROCESS means the row has never been attempted, so it is processed at
                // once.
                if (ultimoProcessamento != null) {
                    Timestamp now = new Timestamp(System.currentTimeMillis());
                    long diferencaMinutos = TimeUtils.getDifferenceInMinutes(now, ultimoProcessamento);
                    if (diferencaMinutos < 60) {
                        continue;
                    }
                }

                JsonObject boleto = null;
                // Dialeto 0 (Oracle) guarda o corpo da resposta em CLOB
                if (jdbc.getDialect() == 0) {
                    boleto = resultSet.getClob("RESPONSEBODY") != null
                            ? JsonUtils.convertStringToJsonObject(StringUtils.clobAsString(resultSet.getClob("RESPONSEBODY")))
                            : null;
                } else {
                    boleto = resultSet.getString("RESPONSEBODY") != null
                            ? JsonUtils.convertStringToJsonObject(resultSet.getString("RESPONSEBODY")) : null;
                }
                try {
                    printFromDebug(String.format("processaStatusBoletosApi atualizaStatusBoleto: %s ", boleto.toString()));
                    JapeWrapper finDAO = JapeFactory.dao("Financeiro");
                    // The NUFIN comes from the JSON field numeroTituloBeneficiario, not from the
                    // NUFIN column of the row.
                    DynamicVO finVO = finDAO.findByPK(new Object[]{boleto.get("numeroTituloBeneficiario").getAsBigDecimal()});
                    // If no financial record has that NUFIN, the status is not applied, but the
                    // queued row is still deleted below.
                    if (finVO != null) {
                        atualizaStatusBoleto(boleto);
                    }
                    // The same NativeSql that produced the open result set is reset and reused
                    // here for the DELETE.
                    nativeSql.resetSqlBuf();
                    nativeSql.appendSql("DELETE FROM TGFBOLBAIXA WHERE NUFIN = :NUFIN");
                    nativeSql.cleanParameters();
                    nativeSql.setNamedParameter("NUFIN", boleto.get("numeroTituloBeneficiario").getAsBigDecimal());
                    nativeSql.executeUpdate();
                } catch (Exception e) {
                    printFromDebug(String.format("processaStatusBoletosApi atualizaStatusBoletosComErro: %s ", boleto.toString()));
                    atualizaStatusBoletosComErro(boleto, e);
                    nativeSql.resetSqlBuf();
                    // Stamping DHPROCESS is what defers the retry through the 60-minute check
                    // above.
                    nativeSql.appendSql("UPDATE TGFBOLBAIXA SET DHPROCESS = :DHPROCESS WHERE NUFIN = :NUFIN");
                    nativeSql.cleanParameters();
                    nativeSql.setNamedParameter("NUFIN", boleto.get("numeroTituloBeneficiario").getAsBigDecimal());
                    nativeSql.setNamedParameter("DHPROCESS", TimeUtils.getNow());
                    nativeSql.executeUpdate();
                    e.printStackTrace();
                }
            }
            printFromDebug("processaStatusBoletosApi Fim");
        } catch (Exception e) {
            e.printStackTrace();
            printFromDebug(String.format("processaStatusBoletosApi Exception: %s ", e.getMessage()));
        } 
        finally {
            NativeSql.releaseResources(nativeSql);
        }
    }

    /**
     * Polls the bank API once per account row and queues each returned boleto in TGFBOLBAIXA. The
     * account's IDSEQBOL is passed along so the API can answer from that sequence onward.
     */
    public static void selecionaStatusBoletosApi(JdbcWrapper jdbc) throws Exception {
        NativeSql nativeSql = new NativeSql(jdbc);
        ResultSet rsQueContas = getSaldoDiasReal(jdbc, "SaldoBancarioHelpper_queGetContasAPI.sql");
        InspetorResponse statusContaResponse = new InspetorResponse();
        while (rsQueContas.next()) {
            printFromDebug("selecionaStatusBoletosApi rsQueContas.next()");
            try {
                StatusContaBaixaRequest statusContaBaixaRequest = new StatusContaBaixaRequest(
                        rsQueContas.getInt("IDAPIBANCO"), rsQueContas.getLong("IDSEQBOL"));

                statusContaResponse = getStatusBoleto(statusContaBaixaRequest);

                if (statusContaResponse != null) {
                    printFromDebug(String.format("selecionaStatusBoletosApi statusContaResponse: %s ", statusContaResponse.getResponseBody()));
                }

                // A non-OK response returns from the whole method, so the remaining accounts wait
                // for the next run.
                if (Boolean.FALSE.equals(statusContaResponse.isOk())) {
                    return;
                }

                JsonArray listaBoletos = new JsonParser().parse(statusContaResponse.getResponseBody()).getAsJsonObject().get("boletos").getAsJsonArray();
                for (JsonElement boletoElement : listaBoletos) {
                    JsonObject boleto = boletoElement.getAsJsonObject();
                    if (boleto != null) {
                        try {
                            printFromDebug(String.format("selecionaStatusBoletosApi insere dados TGFBOLBAIXA: %s ", boleto.toString()));
                            nativeSql.resetSqlBuf();
                            // Any failure of this INSERT, such as a row already queued for the
                            // NUFIN, falls back to the UPDATE below. That update refreshes
                            // RESPONSEBODY and DHALTER and keeps the original DHPROCESS.
                            nativeSql.appendSql("INSERT INTO TGFBOLBAIXA (NUFIN, RESPONSEBODY, IDAPIBANCO) VALUES(:NUFIN, :RESPONSEBODY, :IDAPIBANCO)");
                            nativeSql.cleanParameters();
                            nativeSql.setNamedParameter("NUFIN", boleto.get("numeroTituloBeneficiario").getAsBigDecimal());
                            nativeSql.setNamedParameter("RESPONSEBODY", boleto.toString());
                            nativeSql.setNamedParameter("IDAPIBANCO", rsQueContas.getInt("IDAPIBANCO"));
                            nativeSql.executeUpdate();
                        } catch (Exception e) {
                            printFromDebug(String.format("selecionaStatusBoletosApi atualiza dados TGFBOLBAIXA: %s ", boleto.toString()));
                            nativeSql.resetSqlBuf();
                            nativeSql.appendSql("UPDATE TGFBOLBAIXA SET RESPONSEBODY = :RESPONSEBODY, DHALTER = :DHALTER WHERE NUFIN = :NUFIN");
                            nativeSql.cleanParameters();
                            nativeSql.setNamedParameter("RESPONSEBODY", boleto.toString());
                            nativeSql.setNamedParameter("DHALTER", TimeUtils.getNow());
                            nativeSql.setNamedParameter("NUFIN", boleto.get("numeroTituloBeneficiario").getAsBigDecimal());
                            nativeSql.executeUpdate();
                            e.printStackTrace();
                        }
                    }
                }
                // A JSON null idSeqBol leaves the account's sequence unchanged.
                if (!new JsonParser().parse(statusContaResponse.getResponseBody()).getAsJsonObject().get("idSeqBol").isJsonNull()) {
                    Long idSeqBol = new JsonParser().parse(statusContaResponse.getResponseBody()).getAsJsonObject().get("idSeqBol").getAsLong();
                    // The stored sequence only moves forward. A returned value equal to or below
                    // the one sent is ignored.
                    if (idSeqBol > statusContaBaixaRequest.getIdSeqBol()) {
                        atualizaIdSequencialBoletoConta(rsQueContas.getInt("CODCTABCOINT"), idSeqBol);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                printFromDebug(String.format("selecionaStatusBoletosApi Exception: %s ", e.getMessage()));
            }
            finally {
                // This runs after every account, not once at the end.
                NativeSql.releaseResources(nativeSql);
            }
        }
    }

    /**
     * Sends boletos that have no EMV Pix in pages of 25 per setBoletoSemEmvpix call.
     */
    public static void atualizaBoletoHibridoSemEmvPix(JdbcWrapper jdbcWrapper) {
        List<ApiBoletoPix> boletosSemEmvpix = getBoletoSemEmvpix(jdbcWrapper);
        List<List<ApiBoletoPix>> boletosPages = ListUtil.splitAnyList(boletosSemEmvpix, 25);
        for (List<ApiBoletoPix> boletosPerPage : boletosPages) {
            setBoletoSemEmvpix(boletosPerPage);
        }
    }

    /**
     * Skips rows with a null NUFIN, or for which gerarNossoNumeroAPIBanco returns null. Any
     * exception stops the read, but the boletos gathered up to that point are still returned.
     */
    private static List<ApiBoletoPix> getBoletoSemEmvpix(JdbcWrapper jdbcWrapper) {
        List<ApiBoletoPix> boletosPix = new ArrayList<>();

        try {
            ResultSet resultBoletoEmvpix = getSaldoDiasReal(jdbcWrapper, "SaldoBancarioHelpper_queryGetBoletoSemEmvPix.sql");

            while (resultBoletoEmvpix.next()) {
                BigDecimal nufin = resultBoletoEmvpix.getBigDecimal("NUFIN");

                if (nufin == null) {
                    continue;
                }

                // A null convenio is passed as 0.
                int convenio = resultBoletoEmvpix.getBigDecimal("convenio") != null ? resultBoletoEmvpix.getBigDecimal("convenio").intValue() : 0;

                String nossoNumero = gerarNossoNumeroAPIBanco(convenio,
                        resultBoletoEmvpix.getString("NOSSONUM"),
                        resultBoletoEmvpix.getBigDecimal("CODBCO").intValue());


                if (nossoNumero != null) {
                    ApiBoletoPix boletoRequest = new ApiBoletoPix();
                    boletoRequest.setNumeroTituloCliente(nossoNumero);
                    // intValue() drops any fraction and keeps only the low 32 bits of larger
                    // values.
                    boletoRequest.setNumeroTituloBeneficiario(nufin.intValue());

                    boletosPix.add(boletoRequest);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return boletosPix;
    }


    /**
     * Returns the accounts whose TGFCONTROLEDIHBA rows are still pending (DHPROCESS null), in ID
     * order. There is no DISTINCT, so an account with several pending rows appears several times.
     * Query errors propagate to the caller after the resources are closed.
     */
    public static List<BigDecimal> buscaContasEDIParaEnvioMS() throws Exception {
        NativeSql sql = null;
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        List<BigDecimal> codCtaList = new ArrayList<>();

        try {
            jdbc = getJdbcWrapper();
            jdbc.openSession();

            sql = new NativeSql(jdbc);
            sql.resetSqlBuf();
            sql.appendSql(" SELECT CODCTABCOINT FROM TGFCONTROLEDIHBA WHERE DHPROCESS IS NULL ORDER BY ID ASC ");

            rs = sql.executeQuery();

            while (rs.next()) {
                try {
                    BigDecimal codcta = rs.getBigDecimal("CODCTABCOINT");
                    if (codcta != null) {
                        codCtaList.add(codcta);
                    }
                } catch (Exception e) {
                    LOGGER.error("[ApiBancosHelper][buscaContasEDIParaEnvioMS] - Erro ao processar contas: ", e);
                }
            }
        }
        finally{
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }

        return codCtaList;
    }

    /**
     * Registers every EDI boleto of the account in TGFRAF and TGFHBA, with one transaction block
     * per boleto. Each insert is skipped when the existence check finds a row, so a rerun does not
     * duplicate entries.
     */
    public static void processaBoletosEDIEnvioMS(BigDecimal codcta) {
        List<Map<String, Object>> boletoList = new ArrayList<>();
        JapeSession.SessionHandle hnd = null;

        try {
            boletoList = buscaBoletosEdi(codcta);

            if (!boletoList.isEmpty()) {
                hnd = JapeSession.open();

                for (final Map<String, Object> boleto : boletoList) {
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        public void doWithTx() throws Exception {
                            try {
                                // The existence checks open their own sessions and return false on
                                // error. A failed check therefore leads to an insert attempt.
                                if (!existeNufinTGFRAF(boleto)) {
                                    insereBoletosTGFRAF(boleto);
                                }

                                if (!existeNufinTGFHBA(boleto)) {
                                    insereBoletosTGFHBA(boleto);
                                }
                            } catch (Exception e) {
                                LOGGER.error("[ApiBancosHelper][processaBoletosEDIEnvioMS] - Erro ao processar o boleto nufin: " + boleto.get("nufin"), e);
                                // The original exception is logged with its NUFIN. What leaves the
                                // block is a registered CanceledTransactionException.
                                throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "CORE_E07212", new JapeSession.CanceledTransactionException());
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Any exception that reaches here stops the remaining boletos of this account.
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Lists the NUFIN and nosso número of the account's boletos with a negotiation date in the
     * last 18 months.
     */
    public static List<Map<String, Object>> buscaBoletosEdi(BigDecimal codcta) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        JdbcWrapper jdbc = null;
        List<Map<String, Object>> boletoList = new ArrayList<>();

        try{
            jdbc = getJdbcWrapper();
            jdbc.openSession();

            sql = new NativeSql(jdbc);

            // This default uses DATEADD/GETDATE syntax, and the Oracle dialect replaces it below.
            // Both forms must express the same 18-month window.
            String condicaoData = " FIN.DTNEG > DATEADD(MONTH, -18, GETDATE()) ";

            // Dialeto 0 (Oracle)
            if (jdbc.getDialect() == 0) {
                condicaoData = " FIN.DTNEG > ADD_MONTHS(CURRENT_DATE, -18) ";
            }

            // The SQL file is loaded with SaldoBancarioHelpper.class as its anchor. The
            // CONDICAO_DATA placeholder in that file receives the date condition.
            sql.loadSql(SaldoBancarioHelpper.class,"ApiBancosHelper_queAPIBuscaBoletosEDI.sql");
            sql.setNamedParameter("CODCTABCOINT", codcta);
            sql.replaceSQLComment("CONDICAO_DATA", condicaoData);
            rs = sql.executeQuery();

            while (rs.next()) {
                try {
                    BigDecimal nufin = rs.getBigDecimal("NUFIN");
                    String nossoNumero = rs.getString("NOSSONUM");

                    Map<String, Object> boletoInfo = new HashMap<>();
                    boletoInfo.put("nufin", nufin);
                    boletoInfo.put("nossoNumero", nossoNumero);

                    boletoList.add(boletoInfo);
                } catch (Exception e) {
                    LOGGER.error("[ApiBancosHelper][buscaBoletosEdi] - Erro ao processar titulos da conta ," + codcta, e);
                }
            }
        }
        finally{
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }

        return boletoList;
    }

    /**
     * Creates the single TGFRAF entry for a boleto. SEQUENCIA is always 1, which matches the
     * existence check on NUFIN alone.
     */
    private static void insereBoletosTGFRAF(Map<String, Object> boletoInfo) throws Exception {
        try{
            EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
            DynamicVO rafVO = (DynamicVO) dwfEntity.getDefaultValueObjectInstance("RegistroAlteracaoFinanceiro");
            rafVO.setProperty("NUFIN", boletoInfo.get("nufin"));
            rafVO.setProperty("SEQUENCIA", new BigDecimal(1));
            rafVO.setProperty("NUREMESSA", null);
            // Needs a current authenticated user to supply CODUSU.
            rafVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            rafVO.setProperty("DTALTER", TimeUtils.getNow());
            rafVO.setProperty("CAMPO", " ");
            rafVO.setProperty("STATUS", "E");
            rafVO.setProperty("OCORRENCIA", "01");
            rafVO.setProperty("TIPO", "E");
            rafVO.setProperty("TIPOENVIO", "A");
            dwfEntity.createEntity("RegistroAlteracaoFinanceiro", (EntityVO)rafVO);
        }
        catch (Exception e){
            LOGGER.error("[ApiBancosHelper][insereBoletosTGFRAF] - Erro ao processar o boleto nufin: "+boletoInfo.get("nufin"), e);
            // The error is rethrown so the caller's transaction block is cancelled.
            throw e;
        }
    }

    /**
     * Returns true when any TGFRAF row has the NUFIN. It returns false both when there is none and
     * when the query fails.
     */
    private static boolean existeNufinTGFRAF(Map<String, Object> boletoInfo){
        NativeSql queSql = null;
        ResultSet resultSet = null;
        JdbcWrapper jdbc = null;

        try {
            jdbc = getJdbcWrapper();
            jdbc.openSession();

            queSql = new NativeSql(jdbc);

            queSql.appendSql("SELECT NUFIN FROM TGFRAF WHERE NUFIN = :NUFIN");
            queSql.cleanParameters();
            queSql.setNamedParameter("NUFIN", boletoInfo.get("nufin"));
            resultSet = queSql.executeQuery();

            return resultSet.next();
        }
        catch (Exception e){
            LOGGER.error("[ApiBancosHelper][existeNufinTGFRAF] - Erro ao processar o boleto nufin: "+boletoInfo.get("nufin"), e);
        }
        finally {
            JdbcUtils.closeResultSet(resultSet);
            JdbcWrapper.closeSession(jdbc);
            NativeSql.releaseResources(queSql);
        }
        return false;
    }

    /**
     * Creates the TGFHBA control row with EDI = 'S'. The API-side fields DHENVIOAPI, STATUSBANCO
     * and MSGERRO start out null.
     */
    private static void insereBoletosTGFHBA(Map<String, Object> boletoInfo) throws Exception {
        try{
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO hbaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ControleTituloFinanceiro");
            hbaVO.setProperty("NUFIN", boletoInfo.get("nufin"));
            hbaVO.setProperty("NOSSONUM", boletoInfo.get("nossoNumero"));
            hbaVO.setProperty("STATUS", "A");
            hbaVO.setProperty("STATUSENVIO", "A");
            hbaVO.setProperty("TIPOENVIO", "E");
            hbaVO.setProperty("DHALTER", TimeUtils.getNow());
            hbaVO.setProperty("EDI", "S");
            hbaVO.setProperty("DHENVIOAPI", null);
            hbaVO.setProperty("STATUSBANCO", null);
            hbaVO.setProperty("MSGERRO", null);
            dwfEntityFacade.createEntity("ControleTituloFinanceiro", (EntityVO)hbaVO);
        }
        catch(Exception e){
            LOGGER.error("[ApiBancosHelper][insereBoletosTGFHBA] - Erro ao processar o boleto nufin: "+boletoInfo.get("nufin"), e);
            throw e;
        }
    }

    /**
     * Marks all pending TGFCONTROLEDIHBA rows of the account as processed. The DHPROCESS IS NULL
     * filter keeps the timestamps of rows handled earlier. Errors are only logged.
     */
    public static void atualizaRegistroProcessamentoContaEDI(BigDecimal codcta) throws Exception{
        NativeSql sql = null;
        JdbcWrapper jdbc = null;

        try {
            jdbc = getJdbcWrapper();
            jdbc.openSession();

            sql = new NativeSql(jdbc);
            sql.appendSql(" UPDATE TGFCONTROLEDIHBA SET DHPROCESS = :DHPROCESS WHERE CODCTABCOINT = :CODCTABCOINT AND DHPROCESS IS NULL ");
            sql.cleanParameters();
            sql.setNamedParameter("CODCTABCOINT", codcta);
            sql.setNamedParameter("DHPROCESS", TimeUtils.getNow());
            sql.executeUpdate();
        } catch (Exception e) {
            LOGGER.error("[ApiBancosHelper][atualizaRegistroProcessamentoContaEDI] - Erro ao atualizar TGFCONTROLEDIHBA, codcta: "+codcta, e);
        } finally {
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * Only rows with EDI = 'S' count. A match on either NUFIN or NOSSONUM blocks the insert, so a
     * nosso número already used by another EDI row is not inserted again.
     */
    private static boolean existeNufinTGFHBA(Map<String, Object> boletoInfo){
        NativeSql sql = null;
        ResultSet rs = null;
        JdbcWrapper jdbc = null;

        try {
            jdbc = getJdbcWrapper();
            jdbc.openSession();

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT NUFIN FROM TGFHBA WHERE (NUFIN = :NUFIN OR NOSSONUM = :NOSSONUMERO) AND EDI = 'S' ");
            sql.cleanParameters();
            sql.setNamedParameter("NUFIN", boletoInfo.get("nufin"));
            // When the nosso número is null, NOSSONUM = NULL never matches in SQL, so only the
            // NUFIN comparison applies.
            sql.setNamedParameter("NOSSONUMERO", boletoInfo.get("nossoNumero"));
            rs = sql.executeQuery();

            return rs.next();
        }
        catch(Exception e){
            LOGGER.error("[ApiBancosHelper][existeNufinTGFHBA] - Erro ao processar o boleto nufin: "+boletoInfo.get("nufin"), e);
        }
        finally{
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
            NativeSql.releaseResources(sql);
        }
        return false;
    }

    /**
     * Request for the bank status query: the bank API id and the last boleto sequence already read
     * for the account.
     */
    public static class StatusContaBaixaRequest {
        private Integer idApiBanco;
        private Long idSeqBol;

        public Integer getIdApiBanco() {
            return idApiBanco;
        }

        public void setIdApiBanco(Integer idApiBanco) {
            this.idApiBanco = idApiBanco;
        }

        public Long getIdSeqBol() {
            return idSeqBol;
        }

        public void setIdSeqBol(Long idSeqBol) {
            this.idSeqBol = idSeqBol;
        }

        public StatusContaBaixaRequest(Integer idApiBanco, Long idSeqBol) {
            this.idApiBanco = idApiBanco;
            this.idSeqBol = idSeqBol;
        }

    }

    /**
     * Pairs a NUFIN, held as numeroTituloBeneficiario, with its generated nosso número, held as
     * numeroTituloCliente.
     */
    public static class ApiBoletoPix {
        private Integer numeroTituloBeneficiario;
        private String numeroTituloCliente;

        public Integer getNumeroTituloBeneficiario() {
            return numeroTituloBeneficiario;
        }

        public String getNumeroTituloCliente() {
            return numeroTituloCliente;
        }

        public void setNumeroTituloBeneficiario(final Integer numeroTituloBeneficiario) {
            this.numeroTituloBeneficiario = numeroTituloBeneficiario;
        }

        public void setNumeroTituloCliente(final String numeroTituloCliente) {
            this.numeroTituloCliente = numeroTituloCliente;
        }
    }

}
