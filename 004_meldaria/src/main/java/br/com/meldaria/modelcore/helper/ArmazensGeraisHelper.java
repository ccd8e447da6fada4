package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import org.apache.log4j.Logger;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {

    private static final String SAIDA_FISCAL = "S";
    private static final String ENTRADA_FISCAL = "E";
    /**
     * DEVOLUCAO_COMPRA and ENTRADA_FISCAL share the value "E", so a comparison with one also
     * matches the other.
     */
    private static final String DEVOLUCAO_COMPRA = "E";
    private static final String ROMANEIO = "1";
    private static final String COMPRA = "C";
    private static final String DEVOLUCAO_VENDA = "D";
    private static final String VENDA = "V";
    /*Variaves para controle de Mensagens*/
    private static final String ISENTO = I18nServerSideBundle.getString("msgIsento", ArmazensGeraisHelper.class);
    private static final String SAIDAS = I18nServerSideBundle.getString("msgSaida", ArmazensGeraisHelper.class);
    private static final String A_IMPRESSAO_DO_ROMANEIO_NAO_E_POSSIVEL = I18nServerSideBundle.getString("msgImpressaoRomaneioNPossivel", ArmazensGeraisHelper.class);
    private static final String NAO = I18nServerSideBundle.getString("msgNao", ArmazensGeraisHelper.class);
    private static final String PD_DEVOLUCAO = I18nServerSideBundle.getString("msgPdDevolucao", ArmazensGeraisHelper.class);
    private static final String PROCURACAO = I18nServerSideBundle.getString("msgProcuracao", ArmazensGeraisHelper.class);
    private static final String WARRANT = I18nServerSideBundle.getString("msgWarrant", ArmazensGeraisHelper.class);
    private static final String FINALIZADO = I18nServerSideBundle.getString("msgFinalizado", ArmazensGeraisHelper.class);
    private static final String CANCELADO = I18nServerSideBundle.getString("msgCancelado", ArmazensGeraisHelper.class);
    private static final String ATIVO = I18nServerSideBundle.getString("msgAtivo", ArmazensGeraisHelper.class);
    private static final String COMPRADOR = I18nServerSideBundle.getString("msgComprador", ArmazensGeraisHelper.class);
    private static final String DEPOSITANTE = I18nServerSideBundle.getString("msgDepositante", ArmazensGeraisHelper.class);
    private static final String NAO_INFORMADO = I18nServerSideBundle.getString("msgNaoInformado", ArmazensGeraisHelper.class);
    private static final String NAO_EXISTE = I18nServerSideBundle.getString("msgNaoExiste", ArmazensGeraisHelper.class);
    private static final String CONTRATO = I18nServerSideBundle.getString("msgOContrato", ArmazensGeraisHelper.class);
    private static final String DATA_DA_NOTA_SAIDA_DEVE_SER_MAIOR_OU_IGUAL_A_DATA_DO_CONTRATO = I18nServerSideBundle.getString("msgDataSaidaMaiorIgualDtContrato", ArmazensGeraisHelper.class);
    private static final String SERVICO = I18nServerSideBundle.getString("msgServico", ArmazensGeraisHelper.class);
    private static final String ESTOQUE = I18nServerSideBundle.getString("msgEstoque", ArmazensGeraisHelper.class);
    private static final String PERCENTUAL = I18nServerSideBundle.getString("msgPercentual", ArmazensGeraisHelper.class);
    private static final String QUEBRA = I18nServerSideBundle.getString("msgQuebra", ArmazensGeraisHelper.class);
    private static final String ENTRADA = I18nServerSideBundle.getString("msgEntrada", ArmazensGeraisHelper.class);
    private static final String SOBRE_A_ENTRADA = I18nServerSideBundle.getString("msgSobreEntrada", ArmazensGeraisHelper.class);
    private static final String SOBRE_O_SALDO = I18nServerSideBundle.getString("msgSobreSaldo", ArmazensGeraisHelper.class);
    private static final String NAO_FOI_POSSIVEL_REALIZAR_A_IMPRESSAO = I18nServerSideBundle.getString("msgNaoFoiPossivelImprimir", ArmazensGeraisHelper.class);
    private static final String EXISTE_DIFERENCA_DE_BALANCA_NESTE_CONTRATO = I18nServerSideBundle.getString("msgDifBalancaCont", ArmazensGeraisHelper.class);
    private static final String DATA_DA_NOTA_SAIDA_DEVE_SER_MAIOR_OU = I18nServerSideBundle.getString("msgDtNfSaiMaiorIgual", ArmazensGeraisHelper.class);
    private static final String NAO_E_PERMITIDA_A_PESAGEM_DE_CONTRATOS_COM_A_TABELA = I18nServerSideBundle.getString("msgNaoPermitePesaComTabela", ArmazensGeraisHelper.class);
    private static final String O_RELATORIO_NAO_PODE_SER_GERADO_POR_PROBLEMAS_NO_CONTRATO = I18nServerSideBundle.getString("msgRelatorioNaoPodeSerGerado", ArmazensGeraisHelper.class);
    private static final String EXISTEM_LAUDOS_AGUARDANDO_APROVACAO_VERIFIQUE_O_S_LAUDO_S = I18nServerSideBundle.getString("msgExistemLaudosAgApr", ArmazensGeraisHelper.class);
    private static final String PARA_PROSSEGUIR_COM_A_CONSULTA_PELO_MENOS_UM_DOS_FILTROS_DEVE_SER_INFORMADO = I18nServerSideBundle.getString("msgSelecionaFiltro", ArmazensGeraisHelper.class);
    private static final String FINAL_DO_CONTRATO = I18nServerSideBundle.getString("msgFinalContrato", ArmazensGeraisHelper.class);
    private static final String QUINZENAL = I18nServerSideBundle.getString("msgQuinzenal", ArmazensGeraisHelper.class);
    private static final String MENSAL = I18nServerSideBundle.getString("msgMensal", ArmazensGeraisHelper.class);
    private static final String DIARIA = I18nServerSideBundle.getString("msgDiaria", ArmazensGeraisHelper.class);
    private static final String DIARIO = I18nServerSideBundle.getString("msgDiario", ArmazensGeraisHelper.class);
    private static final String EMITIR_NF_COMPLEMENTO = I18nServerSideBundle.getString("msgEmitComplemento", ArmazensGeraisHelper.class);
    private static final String EMITIR_NF_DEVOLUCAO = I18nServerSideBundle.getString("msgEmitDevolucao", ArmazensGeraisHelper.class);
    private static final String QUANTIDADE_SOLICITADA_MAIOR_QUE_O_SALDO = I18nServerSideBundle.getString("msgQtdMaiorSaldo", ArmazensGeraisHelper.class);
    private static final String A_UMIDADE_PADRAO_QUEBRA_DE_MASSA_TEM_QUE_SER_MAIOR_0 = I18nServerSideBundle.getString("msgUmidMaior", ArmazensGeraisHelper.class);
    private static final String NAO_FORAM_ENCONTRADOS_RESULTADOS = I18nServerSideBundle.getString("msgNaoEncontrouResultados", ArmazensGeraisHelper.class);
    private static final String LAUDO_JA_VINCULDO_A_UMA_NOTA_FISCAL = I18nServerSideBundle.getString("msgLaudoJaVinc", ArmazensGeraisHelper.class);
    private static final String NAO_FOI_ENCONTRADO_UM_PADRAO_CADASTRADO_QUE_SE_ENQUADRE_NESTE_RESULTADO = I18nServerSideBundle.getString("msgNaoFoiEncPadrao", ArmazensGeraisHelper.class);
    private static final String NAO_FOI_POSSIVEL_ATENDER_A_QUANTIDADE_PESADA = I18nServerSideBundle.getString("msgNaoFoiPossAtenderQtdPesada", ArmazensGeraisHelper.class);
    private static final String PARAMETRO_TOPIMPUREZAE_NAO = I18nServerSideBundle.getString("msgParamTOPIMPUREZAE", ArmazensGeraisHelper.class);
    private static final String PARAMETRO_CODPRODIMPUREZA = I18nServerSideBundle.getString("msgParamCODPRODIMPUREZA", ArmazensGeraisHelper.class);
    private static final String PARAMETRO_CODIMPUREZA = I18nServerSideBundle.getString("msgParamCODIMPUREZA", ArmazensGeraisHelper.class);
    private static final String PESO_SUPERIOR_AO_MONTANTE = I18nServerSideBundle.getString("msgPesoSuperior", ArmazensGeraisHelper.class);
    private static final String QUEBRA_TECNICA = I18nServerSideBundle.getString("msgQuebraTecnica", ArmazensGeraisHelper.class);
    private static final String QUEBRA_REAL = I18nServerSideBundle.getString("msgQuebraReal", ArmazensGeraisHelper.class);
    private static final String QUEBRA_MASSA = I18nServerSideBundle.getString("msgQuebraMassa", ArmazensGeraisHelper.class);
    private static final String QUEBRA_TRANSBORDO = I18nServerSideBundle.getString("msgQuebraTransbordo", ArmazensGeraisHelper.class);
    private static final String TODAS_AS_CARACTERISTICAS_DEVEM_TER_RESULTADOS_VERIFIQUE_O_S_LAUDO_S = I18nServerSideBundle.getString("msgCaracteristicasResultados", ArmazensGeraisHelper.class);
    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);
    private static BigDecimal nonuta = null;
    /**
     * These labels are fixed Portuguese text and are not read from the message bundle.
     */
    private static final String FISCALMAIOR = "Fiscal a Maior";
    private static final String FISICOMAIOR = "F\u00edsico a Maior";
    private static final String COMPLEMENTOFISCAL = "Complemento Fiscal";
    private static final String DEVOLUCAOFISCAL = "Devolu\u00e7\u00e3o Fiscal";
    private static final String ROMANEIOSEMNFCOMPRA = "Romaneio sem NF Compra";

    private static Logger log = Logger.getLogger(ArmazensGeraisHelper.class);


    /**
     * Adjusts outbound notes to the corrected weight of a weighing. Nothing happens unless NUNOTA
     * is positive. A difference larger than the pending order balance is rejected before any
     * update, and a zero difference changes nothing.
     */
    public static void atualizaNotaSaida(DynamicVO pesagemVO) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The session is closed in the finally block, even when the weight check throws.
            jdbc.openSession();
            BigDecimal saldoNota = BigDecimalUtil.ZERO_VALUE;
            if (pesagemVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimalUtil.ZERO_VALUE)>0){
                NativeSql.getBigDecimal("SUM((QTDNEG - QTDENTREGUE))","TGFITE","NUNOTA IN ( SELECT NUNOTAORIG FROM TGFVAR WHERE NUNOTA IN ( :NUNOTA) )",pesagemVO.asBigDecimal("NUNOTA"));
                Double diferenca = pesagemVO.asDouble("PESOCORRIGIDO") - BigDecimalUtil.getValueOrZero(saldoNota).doubleValue();
                // Exact comparison: any nonzero difference, however small, leads to the balance
                // check and update.
                if (diferenca != 0.0D) {
                    Double saldoPDs = getSaldoPedidos(pesagemVO.asBigDecimal("NUNOTA"), jdbc).doubleValue();
                    // The message carries the rejected difference so the user can see how much
                    // exceeds the balance.
                    if (diferenca > saldoPDs) {
                        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07032", new Exception(PESO_SUPERIOR_AO_MONTANTE + diferenca));
                    }
                    atualizarDiferenca(pesagemVO.asBigDecimal("NUNOTA"), pesagemVO.asBigDecimal("PESOCORRIGIDO"), jdbc);
                    //INSERIR NA CODNOTA QUAL NF SAIDA DEVE SER ATUALIZADA O PESO
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Builds FaturamentoContratoArmazenagem rows for each contract. The time from the reference
     * date to today is split into fortnightly (Q), monthly (M) or single periods. Each detail
     * movement dated inside a period gets one row, with zero values and the period's last day as
     * reference.
     */
    public static void atualizaNotasFaturamento() throws Exception {
        JdbcWrapper jdbc = null;
        ResultSet rset = null;
        NativeSql sql1 = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql1 = new NativeSql(jdbc);
            sql1.appendSql(" SELECT ");
            sql1.appendSql(" \tCON.NUMCONTRATO, ");
            sql1.appendSql(" \tCON.DTCONTRATO, ");
            sql1.appendSql(" \tCON.CODPARC, ");
            // The reference date falls back to the contract date when DTREFARMAZE is empty.
            sql1.appendSql(" \tNULLVALUE( ");
            sql1.appendSql(" \t\tCON.DTREFARMAZE, ");
            sql1.appendSql(" \t\tCON.DTCONTRATO ");
            sql1.appendSql(" \t) AS DATEREF, ");
            sql1.appendSql(" \tCON.PERCOBRAAR, CON.FORMFATARMAZE,CON.COBPROPORCAR,CON.PERCOBRAAR ");
            sql1.appendSql(" FROM ");
            sql1.appendSql(" \tTCSCON CON ");
            sql1.appendSql(" WHERE ");
            sql1.appendSql(" \tCON.NUMCONTRATO IS NOT NULL AND CON.NUMCONTRATO = 42");
            sql1.appendSql(" GROUP BY ");
            sql1.appendSql(" \tCON.NUMCONTRATO, CON.CODPARC,");
            sql1.appendSql(" \tCON.PERCOBRAAR, ");
            sql1.appendSql(" \tCON.DTREFARMAZE, ");
            sql1.appendSql(" \tCON.DTCONTRATO ,CON.FORMFATARMAZE,CON.COBPROPORCAR, CON.PERCOBRAAR");
            sql1.appendSql(" ORDER BY ");
            sql1.appendSql(" \tCON.NUMCONTRATO ");
            rset = sql1.executeQuery();
            while (rset.next()) {
                Calendar dtInicio = new GregorianCalendar();
                dtInicio.setTimeInMillis(rset.getDate("DATEREF").getTime());
                Calendar dtFinal = new GregorianCalendar();
                dtFinal.setTime(dtInicio.getTime());
                Calendar dtHoje = new GregorianCalendar();
                dtHoje.setTimeInMillis(TimeUtils.getToday());
                Calendar dtFinals = new GregorianCalendar();
                Calendar dtMov = new GregorianCalendar();
                // dtFinals still holds the current moment here, so the details run up to now. The
                // result is fetched once per contract and reused for every period below.
                JsonObject listTaskArray = getDetailFatContArmazenagem(rset.getBigDecimal("NUMCONTRATO"), rset.getDate("DTCONTRATO"), dtFinals.getTime(), rset.getString("PERCOBRAAR"), rset.getDate("DTCONTRATO"));
                JsonArray listQuebras = listTaskArray.getAsJsonArray("servicosItens");
                // Each pass covers the half-open window from dtInicio up to but not including
                // dtFinal, and line 215 moves dtInicio forward. A movement dated on a boundary day
                // is counted only in the later period. If the reference date is today or later,
                // the loop never runs and no rows are created.
                while (dtHoje.compareTo(dtFinal) > 0) {
                    if ("Q".equals(rset.getString("PERCOBRAAR"))) {
                        // advance day by day until the next fortnight starts
                        int quinzena = dtFinal.get(5) / 16;
                        while (quinzena == dtFinal.get(5) / 16) {
                            dtFinal.add(5, 1);
                        }
                        dtFinals.setTime(dtFinal.getTime());
                        // dtFinals is the last day inside the fortnight, the 15th or the month's
                        // last day. dtFinal stays as the exclusive start of the next period.
                        dtFinals.add(5, -1);
                        if (dtInicio.get(5) == 15) {
                            dtInicio.add(5, 1);
                        }
                    } else if ("M".equals(rset.getString("PERCOBRAAR"))) {
                        // dtFinal moves to the day after the month end, the exclusive boundary.
                        // dtFinals steps back one day so it holds the month's last day.
                        dtFinal.setTimeInMillis(TimeUtils.getMonthEnd(dtFinal.getTimeInMillis()));
                        dtFinal.add(5, 1);
                        dtFinals.setTime(dtFinal.getTime());
                        dtFinals.add(5, -1);
                    } else {
                        // For any period code other than Q or M, there is a single period ending
                        // today. This ends the outer loop after one pass, and ARMREFFAT is today
                        // rather than the day before.
                        dtFinal.setTime(dtHoje.getTime());
                        dtFinals.setTime(dtFinal.getTime());
                    }
                    if (!listQuebras.isJsonNull()) {
                        for (JsonElement jsonElement : listQuebras) {
                            JsonObject ultQuebra = jsonElement.getAsJsonObject();
                            // DTMOV must be dd/MM/yyyy. Any other text throws ParseException and
                            // stops the whole run.
                            Date ss = new SimpleDateFormat("dd/MM/yyyy").parse(ultQuebra.get("DTMOV").getAsString());
                            dtMov.setTime(ss);
                            if (dtMov.compareTo(dtInicio) >= 0 && dtMov.compareTo(dtFinal) < 0) {
                                DynamicVO cabVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("FaturamentoContratoArmazenagem");
                                // A key absent from the detail JSON is stored as zero.
                                cabVO.setProperty("NUNOTA", (ultQuebra.get("NUNOTA") != null) ? BigDecimalUtil.valueOf(ultQuebra.get("NUNOTA").getAsString()) : BigDecimalUtil.ZERO_VALUE);
                                cabVO.setProperty("NUMNOTA", (ultQuebra.get("NUMNOTA") != null) ? BigDecimalUtil.valueOf(ultQuebra.get("NUMNOTA").getAsString()) : BigDecimalUtil.ZERO_VALUE);
                                cabVO.setProperty("NUMCONTRATO", rset.getBigDecimal("NUMCONTRATO"));
                                cabVO.setProperty("SEQUENCIA", new BigDecimal(1));
                                cabVO.setProperty("DTMOV", TimeUtils.buildPrintableTimestamp((new SimpleDateFormat("dd/MM/yyyy")).parse(ultQuebra.get("DTMOV").getAsString()).getTime(), "dd/MM/yyyy"));
                                cabVO.setProperty("DTPROJ", TimeUtils.buildPrintableTimestamp((new SimpleDateFormat("dd/MM/yyyy")).parse(ultQuebra.get("DTMOV").getAsString()).getTime(), "dd/MM/yyyy"));
                                cabVO.setProperty("TIPMOV", ultQuebra.get("TIPO").getAsString());
                                cabVO.setProperty("QTDMOV", ultQuebra.get("PESOCORRIGIDO").getAsBigDecimal());
                                cabVO.setProperty("VLARM", BigDecimalUtil.ZERO_VALUE);
                                cabVO.setProperty("VLEXP", BigDecimalUtil.ZERO_VALUE);
                                // ARMREFFAT takes dtFinals, the last day inside the period, not
                                // the exclusive dtFinal.
                                cabVO.setProperty("ARMREFFAT", TimeUtils.buildPrintableTimestamp(dtFinals.getTimeInMillis(), "dd/MM/yyyy"));
                                dwfFacade.createEntity("FaturamentoContratoArmazenagem", (EntityVO) cabVO);
                            }
                        }
                    }
                    dtInicio.setTime(dtFinal.getTime());
                }
            }
        } finally {
            // Statement resources are released first, then the result set, then the session, so
            // nothing stays open after an exception.
            NativeSql.releaseResources(sql1);
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);
        }
    }


    /**
     * Creates the impurity note header and returns its NUNOTA. Both system parameters must be
     * nonzero. They are checked before a session is opened, so a misconfiguration fails without
     * touching the database.
     */
    public static BigDecimal gerarNotaImpureza2(DynamicVO pesagemVO, ServiceContext ctx, BigDecimal nuNota, DynamicVO pesagemItensVO, boolean pesoRateado) throws Exception {
        JdbcWrapper jdbc = null;
        DynamicVO cabVO = null;
        try {
            int codProdImpureza = MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codProd");
            if (codProdImpureza == 0) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07033", new Exception(PARAMETRO_CODPRODIMPUREZA));
            }
            int codTipOperImpureza = MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codTipOper");
            if (codTipOperImpureza == 0) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07034", new Exception(PARAMETRO_TOPIMPUREZAE_NAO));
            }
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            DynamicVO topVO = getTop(codTipOperImpureza, jdbc);
            CACHelper cacHelper = new CACHelper();
            cabVO = incluiCab(cacHelper, dwfFacade, topVO, pesagemItensVO, false);
        } catch (Exception e) {
            // Every failure, including the parameter errors above, leaves through
            // MGEModelException.throwMe.
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return cabVO.asBigDecimal("NUNOTA");
    }

}
