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
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.centrais.NotaRemessaHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang.time.DateUtils;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.CentralFaturamento;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ConfirmacaoNotaHelper;
import com.meldaria.util.StringUtils;
import java.util.Arrays;
import org.jdom.Element;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import javax.ejb.FinderException;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import com.meldaria.util.JasperReportsUtils;
import java.util.HashMap;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import java.sql.SQLException;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.text.ParseException;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.eventos.liberacao.LiberacaoHelper;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import javax.ejb.SessionContext;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.skw.environment.utils.FileUtil;
import java.io.InputStream;
import java.util.Iterator;
import javax.servlet.http.HttpSession;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;
import java.util.regex.Pattern;
import com.meldaria.util.XMLUtils;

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
	/**
	 * This is a localized text, so saída rows are matched only when tipMov carries the same
	 * message text (case-insensitive).
	 */
	private static final String SAIDAS = I18nServerSideBundle.getString("msgSaida", ArmazensGeraisHelper.class);
    private static final String A_IMPRESSAO_DO_ROMANEIO_NAO_E_POSSIVEL = I18nServerSideBundle.getString("msgImpressaoRomaneioNPossivel", ArmazensGeraisHelper.class);
	/**
	 * Labels are resolved once when the class loads and are shared by every call.
	 */
	private static final String NAO = I18nServerSideBundle.getString("msgNao", ArmazensGeraisHelper.class);
    /**
     * Messages are resolved once, when the class loads.
     */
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
	/**
	 * Messages are resolved once when the class loads.
	 */
	private static final String DATA_DA_NOTA_SAIDA_DEVE_SER_MAIOR_OU_IGUAL_A_DATA_DO_CONTRATO = I18nServerSideBundle.getString("msgDataSaidaMaiorIgualDtContrato", ArmazensGeraisHelper.class);
    /**
     * Labels are read once, when the class loads.
     */
    private static final String SERVICO = I18nServerSideBundle.getString("msgServico", ArmazensGeraisHelper.class);
    /**
     * These are localized texts compared ignoring case against the charge type and the percentage
     * basis on the note.
     */
    private static final String ESTOQUE = I18nServerSideBundle.getString("msgEstoque", ArmazensGeraisHelper.class);
	/**
	 * These labels are resolved once when the class loads. Labels read inside the methods are
	 * resolved on every call.
	 */
	private static final String PERCENTUAL = I18nServerSideBundle.getString("msgPercentual", ArmazensGeraisHelper.class);
    private static final String QUEBRA = I18nServerSideBundle.getString("msgQuebra", ArmazensGeraisHelper.class);
    /**
     * Resolved once when the class loads, and compared with the TIPO text in
     * buildQuebrasDataSource, so that text must match this localized label exactly or every row is
     * taken as an exit.
     */
    private static final String ENTRADA = I18nServerSideBundle.getString("msgEntrada", ArmazensGeraisHelper.class);
    private static final String SOBRE_A_ENTRADA = I18nServerSideBundle.getString("msgSobreEntrada", ArmazensGeraisHelper.class);
    private static final String SOBRE_O_SALDO = I18nServerSideBundle.getString("msgSobreSaldo", ArmazensGeraisHelper.class);
    private static final String NAO_FOI_POSSIVEL_REALIZAR_A_IMPRESSAO = I18nServerSideBundle.getString("msgNaoFoiPossivelImprimir", ArmazensGeraisHelper.class);
    private static final String EXISTE_DIFERENCA_DE_BALANCA_NESTE_CONTRATO = I18nServerSideBundle.getString("msgDifBalancaCont", ArmazensGeraisHelper.class);
    /**
     * These messages are resolved once, when the class is initialized, and reused for every error
     * raised here.
     */
    private static final String DATA_DA_NOTA_SAIDA_DEVE_SER_MAIOR_OU =
            I18nServerSideBundle.getString("msgDtNfSaiMaiorIgual", ArmazensGeraisHelper.class);
    private static final String NAO_E_PERMITIDA_A_PESAGEM_DE_CONTRATOS_COM_A_TABELA = I18nServerSideBundle.getString("msgNaoPermitePesaComTabela", ArmazensGeraisHelper.class);
    private static final String O_RELATORIO_NAO_PODE_SER_GERADO_POR_PROBLEMAS_NO_CONTRATO = I18nServerSideBundle.getString("msgRelatorioNaoPodeSerGerado", ArmazensGeraisHelper.class);
    private static final String EXISTEM_LAUDOS_AGUARDANDO_APROVACAO_VERIFIQUE_O_S_LAUDO_S = I18nServerSideBundle.getString("msgExistemLaudosAgApr", ArmazensGeraisHelper.class);
	/**
	 * Looked up once when the class loads, so every request reuses the same message text.
	 */
	private static final String PARA_PROSSEGUIR_COM_A_CONSULTA_PELO_MENOS_UM_DOS_FILTROS_DEVE_SER_INFORMADO = I18nServerSideBundle
			.getString("msgSelecionaFiltro", ArmazensGeraisHelper.class);
    private static final String FINAL_DO_CONTRATO = I18nServerSideBundle.getString("msgFinalContrato", ArmazensGeraisHelper.class);
    private static final String QUINZENAL = I18nServerSideBundle.getString("msgQuinzenal", ArmazensGeraisHelper.class);
    private static final String MENSAL = I18nServerSideBundle.getString("msgMensal", ArmazensGeraisHelper.class);
    private static final String DIARIA = I18nServerSideBundle.getString("msgDiaria", ArmazensGeraisHelper.class);
    private static final String DIARIO = I18nServerSideBundle.getString("msgDiario", ArmazensGeraisHelper.class);
    /**
     * Resolved once at class initialization; these become the STATUS value of each returned line.
     */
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
    /**
     * Division of weights by the conversion unit needs a bounded precision, because a quotient
     * such as 100 / 3 does not terminate and would otherwise throw ArithmeticException. HALF_UP is
     * applied before the final two-decimal rounding.
     */
    private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Holds the note number last set by criarNotaComercializacaoVenda and is shared by every
	 * caller. excluirNotaComercializacao returns it without changing it.
	 */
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


    /**
     * This builds and includes a note header from the contract and the TOP. It then adds items
     * according to the billing type (0 to 4), links each item to its origin, computes taxes and
     * may confirm the note. It returns the header VO with its NUNOTA.
     */
    public static DynamicVO gerarNotaExpRecp(CentralItemNota centralItem, CACHelper cacHelper, ImpostosHelpper impHelper, NotaGerada nota, BigDecimal valorServ, BigDecimal pesoTotal) throws Exception {

        JdbcWrapper jdbc = null;
        DynamicVO cabVO;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            DynamicVO top = getTop(nota.getCodTop().intValue(), jdbc);

            cabVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");

            AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
            Timestamp now = TimeUtils.getNow();
            Date targetTime = new Date();

            // This clears hours, minutes and seconds to give today at midnight. Example: 14:37:52
            // becomes 00:00:00. DTMOV gets the date only, while DTNEG, DTFATUR and DTENTSAI keep
            // the current time.
            targetTime = DateUtils.setMinutes(targetTime, 0);
            targetTime = DateUtils.setHours(targetTime, 0);
            targetTime = DateUtils.setSeconds(targetTime, 0);

            Timestamp dataFormatadas =  TimeUtils.buildPrintableTimestamp(targetTime.getTime(),"yyyy-MM-dd HH:mm:ss");

            // The contract must exist, because its fields fill the header directly.
            DynamicVO contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[]{nota.getNumContrato()});


            //Cabecalho Nota
            cabVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
            cabVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
            cabVO.setProperty("DTNEG", now);
            cabVO.setProperty("DTFATUR", now);
            cabVO.setProperty("DTENTSAI", now);
            cabVO.setProperty("DTREF", nota.getDataFinal());
            cabVO.setProperty("DTMOV", dataFormatadas);
            cabVO.setProperty("SERIENOTA", nota.getSerie());
            // The time is stored as a number, so leading zeros are lost. Example: 14:37:52 becomes
            // 143752, and 09:05:00 becomes 90500.
            cabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
            cabVO.setProperty("CODTIPOPER", top.asBigDecimal("CODTIPOPER"));
            cabVO.setProperty("DHTIPOPER", top.asTimestamp("DHALTER"));
            cabVO.setProperty("TIPMOV", top.asString("TIPMOV"));
            cabVO.setProperty("PENDENTE", top.asString("PENDENTE"));
            cabVO.setProperty("CODUSU", authInfo.getUserID());
            cabVO.setProperty("ORDEMCARGA", BigDecimalUtil.ZERO_VALUE);
            cabVO.setProperty("CODVEICULO", BigDecimalUtil.ZERO_VALUE);
            cabVO.setProperty("CODVEICULO", BigDecimalUtil.ZERO_VALUE);
            cabVO.setProperty("STATUSNOTA", "L");

            cabVO.setProperty("NUMCONTRATO", contratoVO.asBigDecimal("NUMCONTRATO"));

            // The billing type picks the contract's field set. Type 1 uses the EX fields, type 2
            // uses the AR fields, and any other type uses the plain ones.
            if (nota.getChkTipFat() == 1) {

                cabVO.setProperty("CODTIPVENDA", contratoVO.asBigDecimal("CODTIPVENDAEX"));
                cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUSEX"));
                cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNATEX"));

            }else if (nota.getChkTipFat() == 2) {

                    cabVO.setProperty("CODTIPVENDA", contratoVO.asBigDecimal("CODTIPVENDAAR"));
                    cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUSAR"));
                    cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNATAR"));

                }else {

                    cabVO.setProperty("CODTIPVENDA", contratoVO.asBigDecimal("CODTIPVENDA"));
                    cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUS"));
                    cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNAT"));
                }


            cabVO.setProperty("CODPROJ", contratoVO.getProperty("CODPROJ"));

            cabVO.setProperty("VOLUME", "KILOS");

            // Later steps read NUNOTA from cabVO, so the header must be included before any item
            // or link is created.
            cacHelper.incluirAlterarCabecalho(authInfo, PrePersistEntityState.build(dwfFacade, "CabecalhoNota", cabVO, null, null));

//                Não remover
            getTopOrigem(top.asBigDecimal("CODTIPOPER"), top.asTimestamp("DHALTER"), dwfFacade);

            BigDecimal vlrUnit = BigDecimalUtil.ZERO_VALUE;
            BigDecimal qtd = BigDecimalUtil.ZERO_VALUE;
            BigDecimal vlrTotal = BigDecimalUtil.ZERO_VALUE;
            BigDecimal codProd = BigDecimalUtil.ZERO_VALUE;

            switch (nota.getChkTipFat()){
//                Exportação
                case 1:{
                        if (PERCENTUAL.equalsIgnoreCase(nota.getTipCob())) {

                            if ( nota.getTipApurPerc() != null && !ESTOQUE.equalsIgnoreCase(nota.getTipApurPerc()) ){
                                
                                codProd = contratoVO.asBigDecimalOrZero("CODSERVEX");
                                qtd = BigDecimalUtil.getRounded(nota.getVlrTotal(), 2);

                                // This takes the quote on the most recent DTMOV for the currency
                                // of the contract. A null result means no quote exists and raises
                                // CORE_E07813.
                                BigDecimal ultCot = (BigDecimal) NativeSql.getBigDecimal("COTACAO", "TSICOT", "DTMOV = (SELECT MAX(COT.DTMOV) FROM TSICOT COT WHERE COT.CODMOEDA = (SELECT CON.CODMOEDA FROM TCSCON CON WHERE CON.NUMCONTRATO = :NUMCONTRATO))", contratoVO.asBigDecimalOrZero("NUMCONTRATO"));

                                if (ultCot == null) {
                                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07813", new Exception("Não foi encontrado um valor de cotação vigente para o cálculo do valor unitário do serviço. Verifique o campo Moeda do contrato."));
                                } else {
                                    // The unit value is the latest quote divided by UNICONVSC.
                                    // Example: quote 120 with UNICONVSC 60 gives 2, and qtd
                                    // 1500.00 then gives a vlrTotal of 3000. A zero UNICONVSC
                                    // throws ArithmeticException.
                                    vlrUnit = ultCot.divide(contratoVO.asBigDecimal("UNICONVSC"), BigDecimalUtil.MATH_CTX);
                                    vlrTotal = qtd.multiply(vlrUnit);
                                }

                            }else {
                                // In the stock-based percentage mode, only product and quantity
                                // are set here. Unit and total values are set per deposit note in
                                // the chkTipFat 1 block below.
                                codProd = contratoVO.asBigDecimalOrZero("CODSERVEX");
                                qtd = BigDecimalUtil.getRounded(nota.getVlrTotal(), 2);
                            }

                        } else {

                            codProd = contratoVO.asBigDecimalOrZero("CODSERVEX");
                            qtd = BigDecimalUtil.getRounded(nota.getVlrTotal(), 2);
                            vlrUnit = nota.getVlrUnitario().divide(nota.getVlrTotal(), MATH_CTX);
                            vlrTotal = nota.getVlrUnitario();

                        }

                        break;
                    }
//                    Recepção
                case 2:{

                        codProd = nota.getCodProd();
                        qtd = BigDecimalUtil.getRounded(pesoTotal, 2);
                        // The unit value is the service value per unit of weight, kept to 6
                        // places. Example: valorServ 1000 over pesoTotal 300 gives 3.333333, with
                        // qtd 300.00 and vlrTotal 1000.00. A zero pesoTotal throws
                        // ArithmeticException.
                        vlrUnit = BigDecimalUtil.getRounded(valorServ.divide(pesoTotal, BigDecimalUtil.MATH_CTX), 6);
                        vlrTotal = BigDecimalUtil.getRounded(valorServ, 2);

                        break;
                    }
                case 3:{

                    Collection<DynamicVO> prods = contratoVO.asCollection("ProdutoServicoContrato2");

                    // The contract must have at least one product. An empty collection throws
                    // NoSuchElementException.
                    DynamicVO prod = prods.iterator().next();

                    codProd = prod.asBigDecimalOrZero("CODPROD");

                    String tipoQuebra = getTipoQuebra(nota.getNumContrato(), jdbc);

                    JsonObject quebras = getInfoFatContQuebraTec(nota.getNumContrato(), BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE);

                    JsonArray listQuebras = quebras.getAsJsonArray("contrato");

                    if(!listQuebras.isJsonNull()){
                        // Only the first entry of the "contrato" array is read. An empty array
                        // throws IndexOutOfBoundsException.
                        JsonObject ultQuebra = listQuebras.get(0).getAsJsonObject();

                        // The break type selects the field. "R" uses SALDO, "T" uses VALORQUEBRA,
                        // "B" uses TOTALQUEBRATRANS, and any other value uses TOTALQUEBRA.
                        if("R".equals(tipoQuebra)) {

                            qtd = BigDecimalUtil.getRounded(ultQuebra.get("SALDO").getAsBigDecimal(), 2);

                        } else if ("T".equals(tipoQuebra)) {

                            qtd = BigDecimalUtil.getRounded(ultQuebra.get("VALORQUEBRA").getAsBigDecimal(), 2);

                        } else if ("B".equals(tipoQuebra)) {

                            qtd = BigDecimalUtil.getRounded(ultQuebra.get("TOTALQUEBRATRANS").getAsBigDecimal(), 2);

                        } else {

                            qtd = BigDecimalUtil.getRounded(ultQuebra.get("TOTALQUEBRA").getAsBigDecimal(), 2);

                        }
                    }

                    break;
                }

            }

            if (nota.getChkTipFat() == 0){

                qtd = BigDecimalUtil.getRounded(nota.getQuantidade(), 2);
                vlrUnit = nota.getVlrUnitario();
                // Type 0 takes quantity and unit value from the note. The product is the highest
                // CODPROD linked to the contract.
                codProd = NativeSql.getBigDecimal("MAX(CODPROD)", "TCSPSC", "NUMCONTRATO = :NUMCONTRATO", nota.getNumContrato());
                vlrTotal = qtd.multiply(vlrUnit);
            }

//                Pedidos / Devoluções
            if (nota.getChkTipFat() == 3){

                boolean tipOperQuebra = MGECoreParameter.getParameterAsBoolean("mgearmazem.apur.quebra.ped.dev");
                String tipQuebra = contratoVO.asString("TIPQUEBRA");
                BigDecimal qtdAtendida = BigDecimalUtil.ZERO_VALUE;
                int seq = 1;

                // This runs only when the parameter is on and the contract's TIPQUEBRA is "T".
                // Order breaks are consumed first, and qtdAtendida carries over into the deposit
                // loop below, so deposits cover only what is left of pesoTotal.
                if (tipOperQuebra && "T".equals(tipQuebra)) {

                    JsonArray pedidos = getMovimentacaoPedidos(nota.getNumContrato());

                    if (!pedidos.isJsonNull() && pedidos.size() > 0){

                        for (int i = 0; i < pedidos.size(); i++) {

                            JsonObject ultQuebra = pedidos.get(i).getAsJsonObject();

                            if (ultQuebra.get("SALDO") != null && ultQuebra.get("QUEBRA") != null){

                                if (ultQuebra.get("SALDO").getAsInt() > 0 && ultQuebra.get("QUEBRA").getAsBigDecimal().compareTo(BigDecimalUtil.ZERO_VALUE) > 0){

                                    if(pesoTotal.compareTo(qtdAtendida) > 0){

                                        BigDecimal quant = BigDecimalUtil.getRounded(ultQuebra.get("QUEBRA").getAsBigDecimal(), 2);
                                        BigDecimal quatA = BigDecimalUtil.getRounded(pesoTotal.subtract(qtdAtendida), 2);

                                        // Each allocation is capped at the remaining weight.
                                        // Example: pesoTotal 100 with breaks 60 and 70 gives 60,
                                        // then 40, and then nothing more.
                                        if (quatA.compareTo(quant) < 0){
                                            quant = quatA;
                                        }

                                        // The unit value is read from sequence 1 of the order
                                        // note.
                                        vlrUnit = (BigDecimal) NativeSql.getBigDecimal("VLRUNIT", "TGFITE", "NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA", ultQuebra.get("NUNOTA").getAsBigDecimal(), 1);

                                        vlrTotal = quant.multiply(vlrUnit);

                                        createItensNota( centralItem, cacHelper, dwfFacade, cabVO, vlrUnit, quant, vlrTotal, codProd, nota.getCodLocal(), nota.getControle());
                                        gerarNaVar(dwfFacade, cabVO.asBigDecimalOrZero("NUNOTA"), quant, (new BigDecimal(seq)), ultQuebra.get("NUNOTA").getAsBigDecimal(),BigDecimalUtil.valueOf(1L));
                                        seq++;
                                        qtdAtendida = qtdAtendida.add(quant);

                                    }

                                }
                            }
                        }
                    }
                }

                List<NotaDifBal> listNotaDifBal = ValidarEstoqueNota(dwfFacade, nota.getNumContrato(), pesoTotal, false);

                seq = 1;
                codProd = (BigDecimal) NativeSql.getBigDecimal("MAX(CODPROD)", "TCSPSC", "NUMCONTRATO = :NUMCONTRATO", nota.getNumContrato());

                BigDecimal totalNotasDeposito = BigDecimal.ZERO;

                for (NotaDifBal notaDifBal : listNotaDifBal) {

                    totalNotasDeposito = totalNotasDeposito.add(BigDecimalUtil.getRounded(notaDifBal.getTotal(), 2));

                }

                // Deposit items are generated only when the deposit totals, each rounded to 2
                // places, add up to at least pesoTotal. Otherwise this step creates no items.
                if (totalNotasDeposito.compareTo(pesoTotal) >= 0) {

                    for (NotaDifBal notaDifBal : listNotaDifBal) {

                        // intValue() truncates, so a deposit total below 1, such as 0.75, is
                        // skipped.
                        if (notaDifBal.getTotal().intValue() > 0) {

                            if (pesoTotal.compareTo(qtdAtendida) > 0) {

                                BigDecimal quant = BigDecimalUtil.getRounded(notaDifBal.getTotal(), 2);
                                BigDecimal quatA = BigDecimalUtil.getRounded(pesoTotal.subtract(qtdAtendida), 2);

                                if (quatA.compareTo(quant) < 0) {

                                    quant = quatA;
                                }

                                vlrUnit = (BigDecimal) NativeSql.getBigDecimal("VLRUNIT", "TGFITE", "NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA", notaDifBal.getNuNota(), notaDifBal.getSequencia());

                                vlrTotal = quant.multiply(vlrUnit);

                                // The first consumed item's origin location is written into nota.
                                // Every later item reuses it, because nota is changed here.
                                if(nota.getCodLocal() == null) {
                                    nota.setCodLocal( (BigDecimal) NativeSql.getBigDecimal("CODLOCALORIG", "TGFITE", "NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA", notaDifBal.getNuNota(), notaDifBal.getSequencia()) );
                                }

                                createItensNota(centralItem, cacHelper, dwfFacade, cabVO, vlrUnit, quant, vlrTotal, codProd, nota.getCodLocal(), nota.getControle() );
                                gerarNaVar(dwfFacade, cabVO.asBigDecimalOrZero("NUNOTA"), quant, (new BigDecimal(seq)), notaDifBal.getNuNota(), notaDifBal.getSequencia());
                                seq++;
                                qtdAtendida = qtdAtendida.add(quant);

                            }
                        }
                    }
                }
            }

//                Notas de Depósito
            else if (nota.getChkTipFat() == 4){

                // Each entry maps a deposit note NUNOTA to an edited quantity. The sign is dropped
                // with abs(), and the origin sequence is always linked as 1.
                BigDecimal seq = BigDecimalUtil.valueOf(1L);

                for(Map.Entry<BigDecimal, BigDecimal> entry : nota.getItensEditados().entrySet()) {

                    BigDecimal key = entry.getKey();
                    BigDecimal value = entry.getValue();
                    qtd = value.abs();

                    vlrUnit = (BigDecimal) NativeSql.getBigDecimal("VLRUNIT", "TGFITE", "NUNOTA = :NUNOTA", key);

                    vlrTotal = qtd.multiply(vlrUnit);

                    if(nota.getCodLocal() == null) {
                        nota.setCodLocal( (BigDecimal) NativeSql.getBigDecimal("CODLOCALORIG", "TGFITE", "NUNOTA = :NUNOTA", key));
                    }

                    createItensNota( centralItem, cacHelper, dwfFacade, cabVO, vlrUnit, qtd, vlrTotal, (BigDecimal) NativeSql.getBigDecimal("CODPROD", "TGFITE", "NUNOTA = :NUNOTA", key), nota.getCodLocal(), nota.getControle());
                    gerarNaVar(dwfFacade, cabVO.asBigDecimal("NUNOTA"), qtd, seq,key, BigDecimalUtil.valueOf(1L));
                    seq =seq.add(BigDecimalUtil.valueOf(1L));
                }
            }
            else if(nota.getChkTipFat() == 1){

                // The stock-based percentage mode spreads qtd across the deposit notes in list
                // order, capping each at what remains. Entries whose share is zero create no item
                // but still count toward qtdAtendida.
                if (PERCENTUAL.equalsIgnoreCase(nota.getTipCob()) && ESTOQUE.equalsIgnoreCase(nota.getTipApurPerc())){

                    List<NotaDifBal> listNotaDifBal = ValidarEstoqueNota(dwfFacade, nota.getNumContrato(), qtd, false);

                    BigDecimal qtdAtendida = BigDecimalUtil.ZERO_VALUE;

                    int seq = 1;

                    for (NotaDifBal notaDifBal : listNotaDifBal) {

                        if(qtd.compareTo(qtdAtendida) > 0){

                            BigDecimal quant = notaDifBal.getTotal();
                            BigDecimal quatA = qtd.subtract(qtdAtendida);

                            if (quatA.compareTo(quant) < 0) {

                                quant = quatA;
                            }

                            vlrUnit = (BigDecimal) NativeSql.getBigDecimal("VLRUNIT", "TGFITE", "NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA", notaDifBal.getNuNota(), notaDifBal.getSequencia());

                            codProd = (BigDecimal) NativeSql.getBigDecimal("CODPROD", "TGFITE", "NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA", notaDifBal.getNuNota(), notaDifBal.getSequencia());

                            vlrTotal = qtd.multiply(vlrUnit);

                            if(quant.compareTo(BigDecimalUtil.ZERO_VALUE) > 0){

                                if(nota.getCodLocal() == null) {
                                    nota.setCodLocal( (BigDecimal) NativeSql.getBigDecimal("CODLOCALORIG", "TGFITE", "NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA", notaDifBal.getNuNota(), notaDifBal.getSequencia()) );
                                }

                                createItensNota(centralItem, cacHelper, dwfFacade, cabVO, vlrUnit, quant, vlrTotal, codProd, nota.getCodLocal(), nota.getControle());
                                gerarNaVar(dwfFacade, cabVO.asBigDecimalOrZero("NUNOTA"), quant, (new BigDecimal(seq)), notaDifBal.getNuNota(), notaDifBal.getSequencia());
                                seq++;
                            }

                            qtdAtendida = qtdAtendida.add(quant);
                        }
                    }

                } else {
                    // Any other type 1 mode produces a single item with the values from the
                    // switch.
                    createItensNota(centralItem, cacHelper, dwfFacade, cabVO, vlrUnit, qtd, vlrTotal, codProd, nota.getCodLocal(), nota.getControle());
                }
            }else{
                // Types 0 and 2, and any unhandled type, produce a single item.
                createItensNota(centralItem, cacHelper, dwfFacade, cabVO, vlrUnit, qtd, vlrTotal, codProd, nota.getCodLocal(), nota.getControle());
            }

            // Taxes are computed once after all items exist, reloading the note by NUNOTA.
            impHelper.carregarNota(cabVO.asBigDecimal("NUNOTA"));
            impHelper.calculaICMS(true);

            // This reads NAOINCCONF from the most recent DHALTER version of the TOP. The note is
            // confirmed only when the value is "N", and only after taxes are computed.
            String atuaEst = NativeSql.getString("TGFTOP.NAOINCCONF ", "TGFTOP", " TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?", top.asBigDecimal("CODTIPOPER"));

            if("N".equals(atuaEst)){
                NotaRemessaHelper notrel = new NotaRemessaHelper();
                notrel.confirmaNotaRemessa(cabVO.asBigDecimal("NUNOTA"));
            }

        } finally {
            // The session is closed on every exit, including thrown errors.
            JdbcWrapper.closeSession(jdbc);
        }

        return cabVO;
    }

    /**
     * This links an item of nuNota to the origin note and sequence with the quantity met.
     */
    public static void gerarNaVar(EntityFacade dwfFacade, BigDecimal nuNota, BigDecimal qtd, BigDecimal seq, BigDecimal nuNotaOrig, BigDecimal seqOrig) throws Exception {

        DynamicVO compraVend = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
        compraVend.setProperty("NUNOTA", nuNota);
        compraVend.setProperty("NUNOTAORIG", nuNotaOrig);
        compraVend.setProperty("SEQUENCIA", seq);
        compraVend.setProperty("SEQUENCIAORIG", seqOrig);
        compraVend.setProperty("QTDATENDIDA", qtd);

        String statusNota = (String) NativeSql.getString("STATUSNOTA", "TGFCAB", "NUNOTA = ?", new Object[]{nuNota});

        // The header's status is copied when found. A null result leaves the instance's default
        // value.
        if (statusNota != null) {
            compraVend.setProperty("STATUSNOTA", statusNota);
        }

        dwfFacade.createEntity("CompraVendavariosPedido", (EntityVO) compraVend);
    }

    /**
     * Plain holder. Only qtd is read in this class.
     */
    public static class DadosImpureza {
        BigDecimal codProd;
        BigDecimal qtd;
        BigDecimal vlrUnit;
        BigDecimal vlrTotal;

        public BigDecimal getVlrUnit() {
            return vlrUnit;
        }

        public void setVlrUnit(BigDecimal vlrUnit) {
            this.vlrUnit = vlrUnit;
        }

        public BigDecimal getQtd() {
            return qtd;
        }

        public void setQtd(BigDecimal qtd) {
            this.qtd = qtd;
        }

        public BigDecimal getCodProd() {
            return codProd;
        }

        public void setCodProd(BigDecimal codProd) {
            this.codProd = codProd;
        }

        public BigDecimal getVlrTotal() {
            return vlrTotal;
        }

        public void setVlrTotal(BigDecimal vlrTotal) {
            this.vlrTotal = vlrTotal;
        }

    }

    /**
     * Writes one CompraVendavariosPedido row linking note and sequence to their origin with the
     * quantity served. isFixacao is stored as given.
     */
    public static void gerarNaVarFixacao(EntityFacade dwfFacade, BigDecimal nuNota, BigDecimal qtd, BigDecimal seq, BigDecimal nuNotaOrig, BigDecimal seqOrig, String isFixacao) throws Exception {
        DynamicVO compraVend = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
        compraVend.setProperty("NUNOTA", nuNota);
        compraVend.setProperty("NUNOTAORIG", nuNotaOrig);
        compraVend.setProperty("SEQUENCIA", seq);
        compraVend.setProperty("SEQUENCIAORIG", seqOrig);
        compraVend.setProperty("QTDATENDIDA", qtd);
        compraVend.setProperty("FIXACAO", isFixacao);

        dwfFacade.createEntity("CompraVendavariosPedido", (EntityVO) compraVend);
    }

    public static void createItensNota(CentralItemNota centralItem, CACHelper cacHelper, EntityFacade dwfFacade, DynamicVO cabVO, BigDecimal vlrUnit, BigDecimal qtd, BigDecimal vlrTotal, BigDecimal codProd, BigDecimal codLocalOrig, String controle) throws Exception {
        ArmazensGeraisHelper.createItensNota(centralItem, cacHelper, dwfFacade, cabVO, vlrUnit, qtd, vlrTotal, codProd, codLocalOrig, controle, null);
    }

    /**
     * Zero price is allowed by ignorarValidacaoPrecoZero. USOPROD and CODVOL come from product
     * initialisation.
     */
    public static void createItensNota(CentralItemNota centralItem, CACHelper cacHelper, EntityFacade dwfFacade, DynamicVO cabVO, BigDecimal vlrUnit, BigDecimal qtd, BigDecimal vlrTotal, BigDecimal codProd, BigDecimal codLocalOrig, String controle,
                                       BigDecimal nuNotaOrig) throws Exception {
        CentralItemNota.ParamsInicializacaoProduto paramsInitProd = new CentralItemNota.ParamsInicializacaoProduto();
        paramsInitProd.codProd = codProd;
        paramsInitProd.nuNota = cabVO.asBigDecimal("NUNOTA");
        paramsInitProd.ignorarValidacaoPrecoZero = true;
        ComercialUtils.PrecoUnitarioInfo pui = centralItem.inicializaProduto(paramsInitProd);

        DynamicVO itemVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemNota");

        itemVO.setProperty("CODPROD", codProd);
        itemVO.setProperty("QTDNEG", qtd);
        itemVO.setProperty("VLRUNIT", vlrUnit);
        itemVO.setProperty("VLRTOT", vlrTotal);
        itemVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
        itemVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
        itemVO.setProperty("USOPROD", pui.getUsoProd());
        itemVO.setProperty("CODVOL", pui.getCodVol());
        // With an origin note, CONTROLE is copied from that note's sequence 1 and the controle
        // argument is ignored. Otherwise an empty controle falls back to the product default, and
        // a given one is trimmed.
        if (!BigDecimalUtil.isNullOrZero(nuNotaOrig)) {
            String controleOrig = NativeSql.getString("CONTROLE", "TGFITE", "NUNOTA = ? AND SEQUENCIA = 1", nuNotaOrig);
            itemVO.setProperty("CONTROLE", controleOrig);
        } else {
            itemVO.setProperty("CONTROLE", StringUtils.isEmpty(controle)?pui.getControle():ComercialUtils.trimControleEstoque(controle));
        }

        itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
        itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
        itemVO.setProperty("STATUSNOTA", "L");
        // Without codLocalOrig the default from the new value object stays.
        if (codLocalOrig != null) {
            itemVO.setProperty("CODLOCALORIG", codLocalOrig);
        }
        // Runs after all fields are set and before the element is built, so whatever it sets is
        // part of the persisted state.
        ComercialUtils.atualizarAtualEstoque(itemVO, cabVO);
        ValueObjectManager manager = ValueObjectManager.getSingleton();
        Element itemElem = manager.buildElementFromValueObject(itemVO, true, "row", null);
        PrePersistEntityState itemNotaState = CACHelper.buildPrePersistState(itemElem, "ItemNota");

        cacHelper.incluirAlterarItem(itemVO.asBigDecimal("NUNOTA"), null, AuthenticationInfo.getCurrent(), Arrays.asList(new PrePersistEntityState[]{itemNotaState}), false);
    }

    public static DynamicVO gerarNFTransporte(CACHelper cacHelper, DynamicVO itemPesagemVO, boolean pesoRateado) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            // Despite its name, this holds the TOP code parameter for transport notes. An empty
            // value becomes null.
            String paramListaEmpSemPrecoDin = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mgearmazem.gerar.nf.transporte.codTipOper"));
            DynamicVO top = getTop(BigDecimalUtil.valueOf(paramListaEmpSemPrecoDin).intValue(), jdbc);
            DynamicVO cabVO = incluiCab(cacHelper, dwfFacade, top, itemPesagemVO, true);
            return cabVO;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Delegates with no local, the romaneio flag false and no dsRomaneio.
     */
    public static DynamicVO gerarNotaEntrada(CACHelper cacHelper, ImpostosHelpper helper, CentralItemNota centralItem, DynamicVO itemPesagemVO, boolean pesoRateado, DynamicVO pesagemVO, BigDecimal tipOper, String serie, Date dateEmissao) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            return ArmazensGeraisHelper.criarNota(cacHelper, helper, centralItem, itemPesagemVO, pesoRateado, jdbc, dwfFacade, tipOper.intValue(), serie, dateEmissao, pesagemVO, null, false, null);

        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Builds the romaneio note. With no entry note and no impurity it is created fresh by
     * criarNota; otherwise the entry note is the template, so notaEntradaVO must not be null
     * there. The JDBC session is always closed in finally.
     */
    public static DynamicVO gerarRomaneio(CACHelper cacHelper, ImpostosHelpper helper, CentralItemNota centralItem, DynamicVO notaEntradaVO, DynamicVO itemPesagemVO, boolean pesoRateado, DynamicVO pesagemVO, BigDecimal tipOper, String serie, Date dateEmissao, BigDecimal codLocal, boolean isImpureza, BigDecimal nuLaudo, Element dsRomaneio) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            // This session flag is set before any header is saved and is not restored on exit.
            JapeSession.putProperty("CabecalhoNota.confirmando.nota", false);
            DynamicVO top = null;
            DynamicVO notaRomaneioVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
            //Se é Impureza recupero as infos da nota de comercialiação para ser o modelo
            DynamicVO topOrigemVO = null;
            if (notaEntradaVO == null && !isImpureza) {
                notaRomaneioVO = ArmazensGeraisHelper.criarNota(cacHelper, helper, centralItem, itemPesagemVO, pesoRateado, jdbc, dwfFacade, tipOper.intValue(), serie, dateEmissao, pesagemVO, codLocal, true, dsRomaneio);
            } else {

                // With the impurity parameter on, both TOPs come from the impurity TOP parameter,
                // and 0 means it is unset, which raises CORE_E07035. Impurity with the parameter
                // off takes the else branch and the entry note's TOP.
                if (MGECoreParameter.getParameterAsBoolean("mgearmazem.emite.nota.impureza") && isImpureza) {
                    int codTipOperImpureza = MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codTipOper");
                    if (codTipOperImpureza == 0) {
                        throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07035", new Exception(PARAMETRO_TOPIMPUREZAE_NAO));
                    }
                    topOrigemVO = getTop(codTipOperImpureza, jdbc);
                    top = getTop(codTipOperImpureza, jdbc);
                }
                else {
                    topOrigemVO = notaEntradaVO.asDymamicVO("TipoOperacao");
                    top = getTop(tipOper.intValue(), jdbc);
                }
                ValueObjectManager manager = ValueObjectManager.getSingleton();
                manager.copyValueObject(notaEntradaVO, notaRomaneioVO);
                // The key, references and NUNOTA are cleared so the copy is not tied to the entry
                // note's record.
                notaRomaneioVO.setPrimaryKey(null);
                notaRomaneioVO.clearReferences();

                notaRomaneioVO.setProperty("NUNOTA", null);
                notaRomaneioVO.setProperty("CODTIPOPER", top.asBigDecimal("CODTIPOPER"));
                notaRomaneioVO.setProperty("DHTIPOPER", top.asTimestamp("DHALTER"));
                notaRomaneioVO.setProperty("TIPMOV", top.asString("TIPMOV"));
                notaRomaneioVO.setProperty("PENDENTE", top.asString("PENDENTE"));
                notaRomaneioVO.setProperty("STATUSNOTA", "A");
                // The electronic invoice keys, statuses, protocols and lots of the entry note must
                // not carry over to the copy.
                notaRomaneioVO.setProperty("CHAVENFE", null);
                notaRomaneioVO.setProperty("STATUSNFE", null);
                notaRomaneioVO.setProperty("STATUSNFSE", null);
                notaRomaneioVO.setProperty("NUMREGDPEC", null);
                notaRomaneioVO.setProperty("DHREGDPEC", null);
                notaRomaneioVO.setProperty("NUMALEATORIO", null);
                notaRomaneioVO.setProperty("NUMPROTOC", null);
                notaRomaneioVO.setProperty("DHPROTOC", null);
                notaRomaneioVO.setProperty("NULOTENFE", null);
                notaRomaneioVO.setProperty("NULOTENFSE", null);
                notaRomaneioVO.setProperty("CHAVENFSE", null);
                notaRomaneioVO.setProperty("DTNEG", dateEmissao);
                notaRomaneioVO.setProperty("DTENTSAI", dateEmissao);
                notaRomaneioVO.setProperty("DTFATUR", dateEmissao);
                notaRomaneioVO.setProperty("DTMOV", dateEmissao);
                // Only modality C drops the copied number. Other modalities keep the entry note's
                // NUMNOTA unless the impurity rule below replaces it.
                if ("C".equals(pesagemVO.asString("MODALIDADE"))) {
                    notaRomaneioVO.setProperty("NUMNOTA", null);
                }
                // For impurity the entry note's NUMNOTA is reused only when the TOP has
                // BASENUMERACAO = S.
                if (isImpureza && MGECoreParameter.getParameterAsBoolean("mgearmazem.emite.nota.impureza")) {
                    BigDecimal no = NativeSql.getBigDecimal("TGFCAB.NUMNOTA ", "TGFCAB", " TGFCAB.NUNOTA = ?", notaEntradaVO.asBigDecimal("NUNOTA"));
                    if ("S".equals(top.asString("BASENUMERACAO"))) {
                        notaRomaneioVO.setProperty("NUMNOTA", no);
                    }
                }
                // The header is saved before any item because each item below takes its NUNOTA
                // from notaRomaneioVO after this call.
                cacHelper.incluirAlterarCabecalho(AuthenticationInfo.getCurrent(), PrePersistEntityState.build(dwfFacade, "CabecalhoNota", notaRomaneioVO, null, null));

                BigDecimal qtdNeg = BigDecimal.ZERO;
                BigDecimal vlrUnit = BigDecimal.ZERO;
                if (isImpureza) {
                    if (pesoRateado) {
                        BigDecimal pesLiqa = pesagemVO.asBigDecimal("PESOLIQ");
                        // When PESOROMANEIO is null or not positive, the whole PESOLIQ is used.
                        if (itemPesagemVO.asBigDecimal("PESOROMANEIO") != null && itemPesagemVO.asBigDecimal("PESOROMANEIO").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                            // Scales the net weight by this item's share of the corrected weight,
                            // e.g. 30000 * 10000 / 25000 = 12000. A zero PESOCORRIGIDO throws
                            // ArithmeticException.
                            pesLiqa = pesagemVO.asBigDecimal("PESOLIQ").multiply(itemPesagemVO.asBigDecimal("PESOROMANEIO"),BigDecimalUtil.MATH_CTX).divide(pesagemVO.asBigDecimal("PESOCORRIGIDO"), BigDecimalUtil.MATH_CTX);
                        }
                        DadosImpureza dados;

                        dados = gerarDadosNotaImpureza(dwfFacade, pesLiqa, itemPesagemVO.asBigDecimal("NUMCONTRATO"), nuLaudo);
                        qtdNeg = dados.getQtd();
                    }
                    else {
                        // Impurity passes false as the last flag and non-impurity passes true.
                        // Only the prorated non-impurity case passes PESOROMANEIO; the others pass
                        // zero. Missing weights become zero.
                        qtdNeg = calcularPesoCorrigido(dwfFacade, itemPesagemVO.asBigDecimalOrZero("NUMPESAGEM"), pesagemVO.asBigDecimalOrZero("PESOLIQ"), pesagemVO.asBigDecimalOrZero("PESOCORRIGIDO"), BigDecimalUtil.ZERO_VALUE, false);
                    }
                }
                else {
                    if (pesoRateado) {
                        qtdNeg = calcularPesoCorrigido(dwfFacade, itemPesagemVO.asBigDecimalOrZero("NUMPESAGEM"), pesagemVO.asBigDecimalOrZero("PESOLIQ"), pesagemVO.asBigDecimalOrZero("PESOCORRIGIDO"), itemPesagemVO.asBigDecimalOrZero("PESOROMANEIO"), true);
                    }
                    else {
                        qtdNeg = calcularPesoCorrigido(dwfFacade, itemPesagemVO.asBigDecimalOrZero("NUMPESAGEM"), pesagemVO.asBigDecimalOrZero("PESOLIQ"), pesagemVO.asBigDecimalOrZero("PESOCORRIGIDO"), BigDecimalUtil.ZERO_VALUE, true);
                    }
                }

                // Recupera o valor unitário da nota entrada
                if ("A".equals(pesagemVO.asString("MODALIDADE"))) {
                    vlrUnit = getValorUnitarioComNotaVinculada(itemPesagemVO.asBigDecimalOrZero("NUMPESAGEM"), notaEntradaVO.asBigDecimalOrZero("NUNOTA"), dwfFacade);
                }
                else {
                    vlrUnit = getValorUnitarioComNotaVinculadaComercializacao(notaEntradaVO.asBigDecimalOrZero("NUNOTA"), dwfFacade);
                }

                // One romaneio item per entry item. Each one gets the full qtdNeg, not a share of
                // it.
                Collection<DynamicVO> itens = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{notaEntradaVO.asBigDecimal("NUNOTA")}));
                for (DynamicVO itemVO : itens) {
                    DynamicVO itemRomaneioVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemNota");
                    manager.copyValueObject(itemVO, itemRomaneioVO);
                    itemRomaneioVO.setPrimaryKey(null);
                    itemRomaneioVO.clearReferences();
                    if (isImpureza) {
                        // Impurity items swap the product for the one in the impurity product
                        // parameter.
                        itemRomaneioVO.setProperty("CODPROD", new BigDecimal(MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codProd")));
                    }
                    itemRomaneioVO.setProperty("NUNOTA", notaRomaneioVO.asBigDecimal("NUNOTA"));
                    itemRomaneioVO.setProperty("SEQUENCIA", null);
                    itemRomaneioVO.setProperty("QTDNEG", qtdNeg);
                    // Impurity keeps the entry item's VLRUNIT (null becomes zero). VLRTOT = qtdNeg
                    // * price, e.g. 12000 * 1.5 = 18000.
                    itemRomaneioVO.setProperty("VLRUNIT", (isImpureza) ? itemVO.asBigDecimalOrZero("VLRUNIT") : vlrUnit);
                    itemRomaneioVO.setProperty("VLRTOT", qtdNeg.multiply((isImpureza) ? itemVO.asBigDecimalOrZero("VLRUNIT") : vlrUnit,BigDecimalUtil.MATH_CTX));

                    if (topOrigemVO != null) {
                        // Any CALCICMS that is a substring of "A-C", such as A or C, clears
                        // CODTRIB on the copied item.
                        if ("A-C".indexOf(topOrigemVO.asString("CALCICMS")) > -1) {
                            itemRomaneioVO.setProperty("CODTRIB", null);
                        }
                    }
                    ComercialUtils.atualizarAtualEstoque(itemRomaneioVO, notaRomaneioVO);

                    Element itemElem = manager.buildElementFromValueObject(itemRomaneioVO, true, "row", null);
                    PrePersistEntityState itemNotaState = CACHelper.buildPrePersistState(itemElem, "ItemNota");

                    cacHelper.incluirAlterarItem(itemRomaneioVO.asBigDecimal("NUNOTA"), null, AuthenticationInfo.getCurrent(), Arrays.asList(new PrePersistEntityState[]{itemNotaState}), false);
                    //gera variaveis
                    BigDecimal nuNotaOrig = itemVO.asBigDecimal("NUNOTA");
                    // A null sequence, on the origin item or on the saved copy, falls back to 1.
                    // No link rows are made for impurity.
                    BigDecimal seqNotaOrig =itemVO.asBigDecimal("SEQUENCIA")!=null? itemVO.asBigDecimal("SEQUENCIA"):new BigDecimal(1);
                    if(!isImpureza){
                        gerarNaVar(dwfFacade,
                                itemRomaneioVO.asBigDecimal("NUNOTA"),
                                itemRomaneioVO.asBigDecimal("QTDNEG"),
                                itemRomaneioVO.asBigDecimal("SEQUENCIA")!=null?
                                itemRomaneioVO.asBigDecimal("SEQUENCIA") : new BigDecimal(1), nuNotaOrig,seqNotaOrig);
                    }
                }

                // Reads NAOINCCONF from the latest version (highest DHALTER) of the chosen TOP.
                // The note is confirmed here only when it is N.
                String atuaEst = NativeSql.getString("TGFTOP.NAOINCCONF ", "TGFTOP", " TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?", top.asBigDecimal("CODTIPOPER"));
                if ("N".equals(atuaEst)) {
                    boolean confirmarMesmoComAvisos = true;
                    BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
                    Boolean oldValue = (Boolean)JapeSession.getProperty("ignorar.liberacao.alcada");
                    try {
                        if (confirmarMesmoComAvisos) {
                            // ignorar.liberacao.alcada is forced true only during confirmation,
                            // and the previous value is put back in finally even if confirmation
                            // throws.
                            JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.valueOf(true));
                        }

                        ConfirmacaoNotaHelper.confirmarNota(notaRomaneioVO.asBigDecimal("NUNOTA"), barramento);
                    } finally {
                        if (confirmarMesmoComAvisos) {
                            JapeSession.putProperty("ignorar.liberacao.alcada", oldValue);
                        }
                    }
                }

                // Taxes are recalculated only after all items are saved and any confirmation has
                // run.
                helper.carregarNota(notaRomaneioVO.asBigDecimal("NUNOTA"));
                helper.calculaICMS(true);

            }
            return notaRomaneioVO;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Creates one header and one item from a weighing and recalculates ICMS. The note is confirmed
     * only when the operation type's NAOINCCONF is "N". Returns the header VO, which holds the
     * NUNOTA assigned on insert.
     */
    public static DynamicVO criarNota(CACHelper cacHelper,
                                      ImpostosHelpper helper,
                                      CentralItemNota centralItem,
                                      DynamicVO itemPesagemVO,
                                      boolean pesoRateado,
                                      JdbcWrapper jdbc,
                                      EntityFacade dwfFacade,
                                      int fTOPRomaneio,
                                      String serie,
                                      Date dateEmissao,
                                      DynamicVO pesagemVO,
                                      BigDecimal codLocal, boolean isRomaneio, Element dsRomaneio) throws Exception {

        // The flag is left false when this method returns. Unlike the alçada flag below, no
        // earlier value is restored.
        JapeSession.putProperty("CabecalhoNota.confirmando.nota", Boolean.valueOf(false));

        DynamicVO top = getTop(fTOPRomaneio, jdbc);

        DynamicVO cabVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
        AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
        Timestamp now = TimeUtils.getNow();
        DynamicVO contratoVO = itemPesagemVO.asDymamicVO("ContratoArmazenagemGeral");
        cabVO.setProperty("CODPARC", itemPesagemVO.asBigDecimal("CODPARC"));
        cabVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
        // A null dateEmissao makes all four dates the current time. HRMOV always takes the clock
        // time, even when a date is given.
        cabVO.setProperty("DTNEG", ((dateEmissao != null) ? dateEmissao : now));
        cabVO.setProperty("DTFATUR", ((dateEmissao != null) ? dateEmissao : now));
        cabVO.setProperty("DTENTSAI", ((dateEmissao != null) ? dateEmissao : now));
        cabVO.setProperty("DTMOV", ((dateEmissao != null) ? dateEmissao : now));
        // The time is read as a number, so 09:05:30 becomes 90530.
        cabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
        cabVO.setProperty("CODTIPOPER", top.asBigDecimal("CODTIPOPER"));
        // DHTIPOPER ties the header to the exact operation-type version that getTop returned.
        cabVO.setProperty("DHTIPOPER", top.asTimestamp("DHALTER"));
        cabVO.setProperty("TIPMOV", top.asString("TIPMOV"));
        cabVO.setProperty("PENDENTE", top.asString("PENDENTE"));
        cabVO.setProperty("CODUSU", authInfo.getUserID());
        cabVO.setProperty("ORDEMCARGA", BigDecimalUtil.ZERO_VALUE);
        cabVO.setProperty("CODVEICULO", BigDecimalUtil.ZERO_VALUE);
        cabVO.setProperty("STATUSNOTA", "L");
        cabVO.setProperty("NUMCONTRATO", itemPesagemVO.asBigDecimal("NUMCONTRATO"));
        cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUS"));
        cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNAT"));
        cabVO.setProperty("CODPROJ", contratoVO.getProperty("CODPROJ"));
        cabVO.setProperty("VOLUME", "KILOS");
        cabVO.setProperty("CODTIPVENDA", contratoVO.getProperty("CODTIPVENDA"));
        cabVO.setProperty("SERIENOTA", serie);
        // The weighing's CODVEIC replaces the zero set above.
        cabVO.setProperty("CODVEICULO", pesagemVO.asBigDecimal("CODVEIC"));
        cabVO.setProperty("CODMOTORISTA", pesagemVO.asBigDecimal("CODMOTO"));


        // The header must be inserted before the item, because NUNOTA is read from cabVO
        // afterwards.
        cacHelper.incluirAlterarCabecalho(authInfo,
                PrePersistEntityState.build(dwfFacade, "CabecalhoNota", cabVO, null, null));


        BigDecimal qtdNeg = BigDecimal.ZERO;

        BigDecimal vlrUnit = BigDecimal.ZERO;

        // Quantity source: a romaneio uses the weighing's PESOLIQ/PESOCORRIGIDO and passes the
        // item's PESOROMANEIO only when the weight is split. Otherwise a positive PESONF wins,
        // then split weights, then the weighing. Missing weights read as zero.
        if (isRomaneio) {
            if (pesoRateado) {
                qtdNeg = calcularPesoCorrigido(dwfFacade, itemPesagemVO.asBigDecimalOrZero("NUMPESAGEM"), pesagemVO.asBigDecimalOrZero("PESOLIQ"), pesagemVO.asBigDecimalOrZero("PESOCORRIGIDO"), itemPesagemVO.asBigDecimalOrZero("PESOROMANEIO"), isRomaneio);
            } else {
                qtdNeg = calcularPesoCorrigido(dwfFacade, itemPesagemVO.asBigDecimalOrZero("NUMPESAGEM"), pesagemVO.asBigDecimalOrZero("PESOLIQ"), pesagemVO.asBigDecimalOrZero("PESOCORRIGIDO"), BigDecimalUtil.ZERO_VALUE, isRomaneio);
            }
        } else if (itemPesagemVO.asBigDecimalOrZero("PESONF").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {

            qtdNeg = calcularPesoCorrigido(dwfFacade, itemPesagemVO.asBigDecimalOrZero("NUMPESAGEM"), itemPesagemVO.asBigDecimalOrZero("PESONF"), itemPesagemVO.asBigDecimalOrZero("PESONF"), BigDecimalUtil.ZERO_VALUE, isRomaneio);

        } else if (pesoRateado) {
            qtdNeg = calcularPesoCorrigido(dwfFacade, itemPesagemVO.asBigDecimalOrZero("NUMPESAGEM"), itemPesagemVO.asBigDecimalOrZero("PESOROMANEIO"), pesagemVO.asBigDecimalOrZero("PESOROMANEIO"), BigDecimalUtil.ZERO_VALUE, isRomaneio);
        } else {
            qtdNeg = calcularPesoCorrigido(dwfFacade, itemPesagemVO.asBigDecimalOrZero("NUMPESAGEM"), pesagemVO.asBigDecimalOrZero("PESOLIQ"), pesagemVO.asBigDecimalOrZero("PESOCORRIGIDO"), BigDecimalUtil.ZERO_VALUE, isRomaneio);
        }

        // A positive VALUNIT on the item wins over the contract price. Zero or null falls back to
        // the contract. The romaneio data below can still override either.
        if (itemPesagemVO.asBigDecimalOrZero("VALUNIT").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
            vlrUnit = itemPesagemVO.asBigDecimalOrZero("VALUNIT");
        } else {
            vlrUnit = getValorUinitario(itemPesagemVO.asBigDecimal("NUMCONTRATO"), dwfFacade);
        }

        DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemPesagemVO.asBigDecimalOrZero("CODPROD")});

        // o valor unitário informado no romaneio para o contrato prevalece
        if (dsRomaneio != null) {
            // The loop scans dsRomaneio and all its siblings, and the first element whose
            // numContrato matches wins. A missing attribute fails with a NullPointerException, and
            // a non-numeric one fails on conversion.
            List<Element> elementosRomaneio = dsRomaneio.getParentElement().getChildren();
            for (Element lista : elementosRomaneio) {
                lista.getParentElement().getAttributes();
                if (lista.getAttribute("numContrato").getFloatValue() == itemPesagemVO.asInt("NUMCONTRATO")) {
                    // The price keeps float precision, so 1.1 arrives as
                    // 1.10000002384185791015625. The total below is rounded to two places.
                    vlrUnit = new BigDecimal(lista.getAttribute("vrunitario").getFloatValue());
                    break;
                }
            }
        }

        // VLRTOT is qtdNeg × vlrUnit rounded to two places: 1234.5 × 0.4567 = 563.79615, stored as
        // 563.80.
        createItensNota(centralItem, cacHelper, dwfFacade, cabVO, vlrUnit, qtdNeg, BigDecimalUtil.getRounded(qtdNeg.multiply(vlrUnit, BigDecimalUtil.MATH_CTX), 2), prodVO
                .asBigDecimal("CODPROD"), codLocal, itemPesagemVO.asString("CONTROLE"));


        // Taxes are computed after the item exists and before confirmation, so confirmation sees
        // the ICMS values.
        helper.carregarNota(cabVO.asBigDecimal("NUNOTA"));
        helper.calculaICMS(true);

        // Reads the latest DHALTER version of the operation type. A null value or anything but "N"
        // leaves the note unconfirmed with status L.
        String atuaEst = NativeSql.getString("TGFTOP.NAOINCCONF ",
                "TGFTOP", " TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?",
                top.asBigDecimal("CODTIPOPER"));

        if ("N".equals(atuaEst)) {

            // This is always true here, so confirmation proceeds despite warnings.
            boolean confirmarMesmoComAvisos = true;

            BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
            // The earlier value, possibly null, is put back in finally even when confirmation
            // throws.
            Boolean oldValue = (Boolean) JapeSession.getProperty("ignorar.liberacao.alcada");

            try {
                if (confirmarMesmoComAvisos) {
                    JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
                }
                ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento, confirmarMesmoComAvisos);
            } finally {
                if (confirmarMesmoComAvisos) {
                    JapeSession.putProperty("ignorar.liberacao.alcada", oldValue);
                }
            }
        }

        return cabVO;
    }

    /**
     * Opens its own JDBC session and always closes it. Any failure is rethrown through
     * MGEModelException.
     */
    public static void gravarNaVar(BigDecimal nuNota, BigDecimal nuNotaDest, ServiceContext ctx) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            BackgroundProcess.getInstance().isCanceledProcess();

            gerarNaVar(dwfFacade, nuNota, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.valueOf(1L), nuNotaDest, BigDecimalUtil.valueOf(1L));
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Copies the weighing into PesagemArmazem linked to nuNotaDest, which is used as both NUNOTA
     * and NUNOTADEST. Exceptions propagate unchanged and the session is always closed.
     */
    public static void gravarPesagem(DynamicVO pesagemVO, BigDecimal nuNotaDest) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            DynamicVO pesagemMGEVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("PesagemArmazem");
            pesagemMGEVO.setProperty("NUNOTA", nuNotaDest);
            pesagemMGEVO.setProperty("PESOBRUTO", pesagemVO.getProperty("PESOBRUTO"));
            pesagemMGEVO.setProperty("DHPESOBRUTO", pesagemVO.getProperty("DHPESOBRUTO"));
            pesagemMGEVO.setProperty("CODUSUPB", pesagemVO.getProperty("CODUSUPB"));
            pesagemMGEVO.setProperty("BALANCAPB", pesagemVO.getProperty("BALANCAPB"));
            pesagemMGEVO.setProperty("TARA", pesagemVO.getProperty("TARA"));
            pesagemMGEVO.setProperty("DHTARA", pesagemVO.getProperty("DHTARA"));
            pesagemMGEVO.setProperty("CODUSUTARA", pesagemVO.getProperty("CODUSUTARA"));
            pesagemMGEVO.setProperty("BALANCATARA", pesagemVO.getProperty("BALANCATARA"));
            pesagemMGEVO.setProperty("PESOLIQ", pesagemVO.getProperty("PESOLIQ"));
            pesagemMGEVO.setProperty("NUPESAGEM", pesagemVO.getProperty("NUMPESAGEM"));
            // Takes the highest item sequence of the note, so items must exist before this call.
            // With no items the value comes back empty.
            pesagemMGEVO.setProperty("SEQUENCIA", NativeSql.getBigDecimal("MAX(SEQUENCIA)", "TGFITE", "NUNOTA = ?", nuNotaDest));
            pesagemMGEVO.setProperty("PESAGEMMANUAL", pesagemVO.getProperty("PESAGEMMANUAL"));
            pesagemMGEVO.setProperty("NUNOTADEST", nuNotaDest);
            pesagemMGEVO.setProperty("CODVEICULO", pesagemVO.getProperty("CODVEIC"));

            dwfFacade.createEntity("PesagemArmazem", (EntityVO) pesagemMGEVO);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Redistributes pesoLig over the links of nuNota, oldest first by the origin header's DTNEG.
     * Pass one zeroes every item and link. Pass two fills them in order. Pass three applies the
     * remaining link quantities. Items and links left at zero are then deleted.
     */
    private static void atualizarDiferenca(BigDecimal nuNota, BigDecimal pesoLig, JdbcWrapper jdbc) throws Exception {
        EntityFacade dwFacade = EntityFacadeFactory.getDWFFacade();
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            // The same statement and parameter are executed three times.
            sql.setReuseStatements(true);
            sql.appendSql("SELECT ");
            sql.appendSql("  VAR.SEQUENCIA  ");
            sql.appendSql(" ,VAR.NUNOTAORIG ");
            sql.appendSql("\t,VAR.SEQUENCIAORIG ");
            sql.appendSql("\t,VAR.QTDATENDIDA ");
            // SALDO is the origin item's open quantity.
            sql.appendSql("\t,ITE.QTDNEG - ITE.QTDENTREGUE AS SALDO ");
            sql.appendSql(" FROM  ");
            sql.appendSql("  TGFVAR VAR  ");
            sql.appendSql("\t,TGFVAR VAR2 ");
            sql.appendSql("\t,TGFCAB CAB ");
            sql.appendSql("\t,TGFITE ITE ");
            sql.appendSql(" WHERE  ");
            sql.appendSql("  VAR.NUNOTA = :NUNOTA ");
            sql.appendSql("\tAND ITE.NUNOTA = VAR.NUNOTAORIG ");
            sql.appendSql("\tAND ITE.SEQUENCIA = VAR.SEQUENCIAORIG ");
            sql.appendSql("\tAND VAR2.NUNOTA = VAR.NUNOTAORIG ");
            sql.appendSql("\tAND VAR2.SEQUENCIA = VAR.SEQUENCIAORIG ");
            // Only origin items that have their own TGFVAR link are returned. Ordering uses the
            // DTNEG of the note those items came from.
            sql.appendSql("\tAND CAB.NUNOTA = VAR2.NUNOTAORIG ");
            sql.appendSql(" ORDER BY CAB.DTNEG ");

            sql.addParameter(nuNota);
            ResultSet rset = null;

            try {

                rset = sql.executeQuery();

                // Zeroing first makes pass two add onto 0 instead of onto old quantities.
                while (rset.next()) {

                    PersistentLocalEntity itemEntity = dwFacade.findEntityByPrimaryKey("ItemNota", new Object[]{nuNota, rset.getBigDecimal("SEQUENCIA")});
                    DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                    itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
                    itemVO.setProperty("VLRTOT", BigDecimal.ZERO);

                    itemEntity.setValueObject((EntityVO) itemVO);

                    PersistentLocalEntity varEntity = dwFacade.findEntityByPrimaryKey("CompraVendavariosPedido", new Object[]{nuNota, rset.getBigDecimal("SEQUENCIA"), rset
                            .getBigDecimal("NUNOTAORIG"), rset.getBigDecimal("SEQUENCIAORIG")});

                    DynamicVO varVO = (DynamicVO) varEntity.getValueObject();

                    varVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
                    varEntity.setValueObject((EntityVO) varVO);

                }
            } finally {
                JdbcUtils.closeResultSet(rset);
            }


            try {

                BigDecimal qntAtualizado = BigDecimal.ZERO;
                rset = sql.executeQuery();

                while (rset.next()) {

                    // Greedy fill example: pesoLig 30000 over balances 20000 and 15000 gives 20000
                    // and 10000. With balances 20000 and 5000, 5000 is left over and the error
                    // below is raised. A null SALDO reads as zero, so that link gets nothing.
                    if (pesoLig.doubleValue() > 0.0D) {

                        if (rset.getDouble("SALDO") > pesoLig.doubleValue()) {
                            qntAtualizado = pesoLig;
                        } else {
                            qntAtualizado = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("SALDO"));
                        }

                        PersistentLocalEntity varEntity = dwFacade.findEntityByPrimaryKey("CompraVendavariosPedido", new Object[]{nuNota, rset.getBigDecimal("SEQUENCIA"), rset
                                .getBigDecimal("NUNOTAORIG"), rset.getBigDecimal("SEQUENCIAORIG")});

                        DynamicVO varVO = (DynamicVO) varEntity.getValueObject();

                        BigDecimal qtdAtendida = varVO.asBigDecimal("QTDATENDIDA").add(qntAtualizado, BigDecimalUtil.MATH_CTX);

                        PersistentLocalEntity itemEntity = dwFacade.findEntityByPrimaryKey("ItemNota", new Object[]{nuNota, rset.getBigDecimal("SEQUENCIA")});
                        DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                        itemVO.setProperty("QTDNEG", qtdAtendida);
                        // Totals are computed in double. VLRDESC is qty × price × PERCDESC/100, so
                        // 10000 × 0.5 × 2.5% = 125.00.
                        itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG") * itemVO.asDouble("VLRUNIT"), 2));
                        itemVO.setProperty("VLRDESC",
                                BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG") * itemVO.asDouble("VLRUNIT") * (itemVO
                                        .asDouble("PERCDESC") / 100.0D), 2));

                        itemEntity.setValueObject((EntityVO) itemVO);

                        varVO.setProperty("QTDATENDIDA", qtdAtendida);
                        varEntity.setValueObject((EntityVO) varVO);
                        pesoLig = pesoLig.subtract(qntAtualizado, BigDecimalUtil.MATH_CTX);

                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rset);
            }

            // Any weight that no link could absorb aborts with CORE_E07036.
            if (pesoLig.doubleValue() > 0.0D) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07036",
                        new Exception(NAO_FOI_POSSIVEL_ATENDER_A_QUANTIDADE_PESADA));
            }

			/* saneando valores zerados da variação */
            try {
                rset = sql.executeQuery();
                while (rset.next()) {
                    BigDecimal qtdAtendidade = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTDATENDIDA"));
                    if (qtdAtendidade.doubleValue() > 0.0D) {
                        PersistentLocalEntity itemEntity = dwFacade.findEntityByPrimaryKey("ItemNota", new Object[]{nuNota, rset.getBigDecimal("SEQUENCIA")});
                        DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

                        itemVO.setProperty("QTDNEG", qtdAtendidade);
                        itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG") * itemVO.asDouble("VLRUNIT"), 2));
                        itemVO.setProperty("VLRDESC",
                                BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG") * itemVO.asDouble("VLRUNIT") * (itemVO
                                        .asDouble("PERCDESC") / 100.0D), 2));

                        itemEntity.setValueObject((EntityVO) itemVO);

                        PersistentLocalEntity varEntity = dwFacade.findEntityByPrimaryKey("CompraVendavariosPedido", new Object[]{nuNota, rset.getBigDecimal("SEQUENCIA"), rset
                                .getBigDecimal("NUNOTAORIG"), rset.getBigDecimal("SEQUENCIAORIG")});

                        DynamicVO varVO = (DynamicVO) varEntity.getValueObject();

                        varVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
                        varEntity.setValueObject((EntityVO) varVO);
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rset);
            }

            // Removes items and links that pesoLig ran out before reaching.
            dwFacade.removeByCriteria(new FinderWrapper("ItemNota", "this.NUNOTA =  ? AND this.QTDNEG = 0", new Object[]{nuNota}));
            dwFacade.removeByCriteria(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA =  ? AND this.QTDATENDIDA = 0", new Object[]{nuNota}));

            // ICMS is recalculated only after the quantities are final.
            ImpostosHelpper helper = new ImpostosHelpper();
            helper.carregarNota(nuNota);
            helper.calculaICMS(true);
        } finally {
            NativeSql.releaseResources(sql);

        }

    }

    /**
     * Sums the open quantity of the note's items with SEQUENCIA above zero. Failures are rethrown
     * through MGEModelException.
     */
    private static BigDecimal getSaldoPedidos(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
        try {
            return NativeSql.getBigDecimal("SUM(QTDNEG - QTDENTREGUE)", "TGFITE", "NUNOTA = :NUNOTA AND SEQUENCIA > 0", nuNota);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        }

        return null;
    }

	public static DynamicVO getTop(int codTipOper, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			String campos = "CODTIPOPER,DHALTER,TIPMOV,PENDENTE,ATUALEST,CODMODRO,BASENUMERACAO,CALCICMS"; //TODO: Passar a busca completa da TOP (todos os campos)
			sql.appendSql(" SELECT ");
			sql.appendSql(campos);
			sql.appendSql(" FROM ");
			sql.appendSql(" TGFTOP T1  " );
			sql.appendSql(" WHERE  " );
			sql.appendSql(" T1.ATIVO = 'S' AND  " );
			// Takes only the newest DHALTER version of the TOP, and that version must be active.
			// An inactive newest version gives no row even if an older one is active.
			sql.appendSql(" T1.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE T1.CODTIPOPER = T2.CODTIPOPER ) AND ");
			sql.appendSql(" T1.CODTIPOPER = ? ");		
			sql.addParameter(Integer.valueOf(codTipOper));
			
			// Only the fields in campos are loaded into the VO.
			Collection<DynamicVO> tops = sql.asVOCollection("TipoOperacao", campos);
			if (tops.isEmpty()) {
				// No active TOP found: the error message places the code between two bundle
				// strings.
				throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07037", new Exception(I18nServerSideBundle.getString("msgTopRomaneioNaoEncont", ArmazensGeraisHelper.class) + codTipOper + I18nServerSideBundle.getString("msgInativaOuNaoAtuEst", ArmazensGeraisHelper.class)));
			}
			return tops.iterator().next();
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	private static DynamicVO getTopOrigem(BigDecimal codTipOper, Timestamp dhAlter, EntityFacade dwfEntityFacade) throws Exception {
		PersistentLocalEntity entityTop = null;
		try {
			// TipoOperacao is keyed by the pair of code and DHALTER, so a specific version is
			// fetched.
			entityTop = dwfEntityFacade.findEntityByPrimaryKey("TipoOperacao", new Object[] {codTipOper, dhAlter});
		} catch (FinderException e) {
			MGEModelException.throwMe(e);
		}

		if (entityTop == null) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E04041", new IllegalArgumentException("Top " + codTipOper + I18nServerSideBundle.getString("msgNaoEncontrada", ArmazensGeraisHelper.class)));
		}

		return (TipoOperacaoVO) ((DynamicVO) entityTop.getValueObject()).wrapInterface(TipoOperacaoVO.class);
	}

	public static BigDecimal getValorUinitario(BigDecimal numContrato, EntityFacade dwfEntityFacade) throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		BigDecimal vlrUnitario = BigDecimal.ZERO;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);

			// Latest quotation of the contract's currency divided by UNICONVSC. For 120 and 60
			// this gives 2. With no row the result stays zero.
			sql.appendSql("SELECT (COT.COTACAO / CON.UNICONVSC) AS COTACAO");
			sql.appendSql(" FROM TSICOT COT, TCSCON CON ");
			sql.appendSql(" WHERE CON.CODMOEDA = COT.CODMOEDA AND CON.NUMCONTRATO = ?");
			// Only the most recent DTMOV of that currency is used.
			sql.appendSql("   AND COT.DTMOV = (SELECT MAX(T2.DTMOV) FROM TSICOT T2 WHERE T2.CODMOEDA = COT.CODMOEDA)");
			sql.addParameter(numContrato);

			rset = sql.executeQuery();

			if (rset.next()) {
				vlrUnitario = rset.getBigDecimal("COTACAO");

			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}

		return(vlrUnitario);
	}

	public static BigDecimal getValorUnitarioComNotaVinculada(BigDecimal numPesagem, BigDecimal numNotaEntrada, EntityFacade dwfEntityFacade) throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		BigDecimal vlrUnitario = BigDecimal.ZERO;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);

			// Fallback chain: the unit price on the linked note for this product, then the
			// weighing item's VALUNIT, then the contract's latest quotation per conversion unit,
			// then 0.
			sql.appendSql("SELECT ");
			sql.appendSql("\tNULLVALUE( ");
			sql.appendSql("\tNULLVALUE( ");
			sql.appendSql("\tNULLVALUE( ");

			// The row limit syntax differs by database. Which matching item is taken is not
			// ordered.
			if(jdbc.isOracle()) {
				sql.appendSql("(SELECT ITE.VLRUNIT FROM TGFITE ITE WHERE ITE.NUNOTA = I.NUMNOTATRANS AND ITE.CODPROD = I.CODPROD AND ROWNUM <= 1),");
			}else {
				sql.appendSql("(SELECT TOP 1 ITE.VLRUNIT FROM TGFITE ITE WHERE ITE.NUNOTA = I.NUMNOTATRANS AND ITE.CODPROD = I.CODPROD),");
			}

			sql.appendSql("\t\tI.VALUNIT), ");
			sql.appendSql("\t\t( ");//caso não tenha vlrUnit na nota de entrada tem que calcular a partir do contrato e cotação
			sql.appendSql("\t\t\tSELECT ");
			sql.appendSql("\t\t\t\t( ");
			sql.appendSql("\t\t\t\t\tCOT.COTACAO / CON.UNICONVSC ");
			sql.appendSql("\t\t\t\t) ");
			sql.appendSql("\t\t\tFROM ");
			sql.appendSql("\t\t\t\tTSICOT COT, ");
			sql.appendSql("\t\t\t\tTCSCON CON ");
			sql.appendSql("\t\t\tWHERE ");
			sql.appendSql("\t\t\t\tCON.CODMOEDA = COT.CODMOEDA ");
			sql.appendSql("\t\t\t\tAND CON.NUMCONTRATO = I.NUMCONTRATO ");
			sql.appendSql("\t\t\t\tAND COT.DTMOV =( ");
			sql.appendSql("\t\t\t\t\tSELECT ");
			sql.appendSql("\t\t\t\t\t\tMAX( T2.DTMOV ) ");
			sql.appendSql("\t\t\t\t\tFROM ");
			sql.appendSql("\t\t\t\t\t\tTSICOT T2 ");
			sql.appendSql("\t\t\t\t\tWHERE ");
			sql.appendSql("\t\t\t\t\t\tT2.CODMOEDA = COT.CODMOEDA ");
			sql.appendSql("\t\t\t\t) ");
			sql.appendSql("\t\t) ");
			sql.appendSql("\t),0) AS VLRUNIT ");
			sql.appendSql("FROM ");
			sql.appendSql("\tTGAPES P, ");
			sql.appendSql("\tTGAPESI I, ");
			sql.appendSql("\tTGFVEI V ");
			sql.appendSql("WHERE ");
			// The inner join on the vehicle table means a weighing without a matching vehicle
			// yields no row, and 0 is returned.
			sql.appendSql("\tV.CODVEICULO = P.CODVEIC ");
			sql.appendSql("\tAND P.NUMPESAGEM = I.NUMPESAGEM ");
			sql.appendSql("\tAND P.NUMPESAGEM = ? ");
			sql.appendSql("\tAND I.NUMNOTATRANS = ? ");
			sql.addParameter(numPesagem);
			sql.addParameter(numNotaEntrada);

			rset = sql.executeQuery();

			if (rset.next()) {
				vlrUnitario = rset.getBigDecimal("VLRUNIT");

			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}

		return(vlrUnitario);
	}

	public static BigDecimal getValorUnitarioComNotaVinculadaComercializacao(BigDecimal numNotaEntrada, EntityFacade dwfEntityFacade) throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		BigDecimal vlrUnitario = BigDecimal.ZERO;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);

			// Takes the first item of the note whatever its product. A note without items gives 0.
			if(jdbc.isOracle()) {
				sql.appendSql("SELECT ITE.VLRUNIT FROM TGFITE ITE WHERE ITE.NUNOTA = ? AND ROWNUM <= 1");
			}else {
				sql.appendSql("SELECT TOP 1 ITE.VLRUNIT FROM TGFITE ITE WHERE ITE.NUNOTA = ?");
			}
			sql.addParameter(numNotaEntrada);


			rset = sql.executeQuery();

			if (rset.next()) {
				vlrUnitario = rset.getBigDecimal("VLRUNIT");

			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}

		return(vlrUnitario);
	}

	public static BigDecimal verificaSeAindaExigeLiberacao(BigDecimal numLaudo, EntityFacade dwfEntityFacade) throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		BigDecimal vlrUnitario = BigDecimal.ZERO;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);

			// Counts release requests still pending (DHLIB null) for this laudo. Zero means
			// nothing left to release. The result is a count, not a price, despite the variable
			// name.
			sql.appendSql("SELECT COUNT(*) AS TOTAL FROM TSILIB WHERE EVENTO = 83 AND NUCHAVE = :NUCHAVE AND DHLIB IS NULL"); 
			sql.setNamedParameter("NUCHAVE", numLaudo);


			rset = sql.executeQuery();

			if (rset.next()) {
				vlrUnitario = rset.getBigDecimal("TOTAL");

			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}

		return(vlrUnitario);
	}

	/**
	 * Builds and persists a released header dated now, taking the TOP, partner, company and
	 * contract data from the weighing item.
	 */
	private static DynamicVO incluiCab(CACHelper cacHelper, EntityFacade dwfEntityFacade, DynamicVO top, DynamicVO itemPesagemVO, boolean isNFTrans) throws Exception {
		DynamicVO cabVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("CabecalhoNota");
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();

		// The note number is copied only for transfer notes with a positive NUMPROD. Otherwise the
		// header keeps its default numbering.
		if(itemPesagemVO.asBigDecimal("NUMPROD").compareTo(BigDecimalUtil.ZERO_VALUE) > 0 && isNFTrans) {
			cabVO.setProperty("NUMNOTA", itemPesagemVO.asBigDecimal("NUMPROD"));
		}

		Timestamp now = TimeUtils.getNow();

		DynamicVO contratoVO = itemPesagemVO.asDymamicVO("ContratoArmazenagemGeral");

		cabVO.setProperty("CODPARC", itemPesagemVO.asBigDecimal("CODPARC"));
		cabVO.setProperty("CODEMP", itemPesagemVO.asBigDecimal("CODEMP"));
		cabVO.setProperty("DTNEG", now);
		cabVO.setProperty("DTFATUR", now);
		cabVO.setProperty("DTENTSAI", now);
		cabVO.setProperty("DTMOV", now);
		cabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
		cabVO.setProperty("CODTIPOPER", top.asBigDecimal("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", top.asTimestamp("DHALTER"));
		cabVO.setProperty("TIPMOV", top.asString("TIPMOV"));
		cabVO.setProperty("PENDENTE", top.asString("PENDENTE"));
		cabVO.setProperty("CODUSU", authInfo.getUserID());
		cabVO.setProperty("ORDEMCARGA", BigDecimalUtil.ZERO_VALUE);
		// Zero unless a vehicle with the weighing's plate is found below. An empty plate counts as
		// none.
		cabVO.setProperty("CODVEICULO", BigDecimalUtil.ZERO_VALUE);
		cabVO.setProperty("STATUSNOTA", "L");
		cabVO.setProperty("NUMCONTRATO", itemPesagemVO.asBigDecimal("NUMCONTRATO"));
		cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUS"));
		cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNAT"));
		cabVO.setProperty("CODPROJ", contratoVO.getProperty("CODPROJ"));

		String placa = StringUtils.getEmptyAsNull(itemPesagemVO.asString("PesagemMultipla.PLACA"));

		if (placa != null) {
			Collection<DynamicVO> veiculosVO = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Veiculo", "this.PLACA = ?", new Object[] {placa}));
			if (!veiculosVO.isEmpty()) {
				// Several vehicles with the same plate: the first one returned is used.
				cabVO.setProperty("CODVEICULO", veiculosVO.iterator().next().asBigDecimal("CODVEICULO"));
			}
		}

		// Persisted through CACHelper. The same VO is returned to the caller.
		cacHelper.incluirAlterarCabecalho(authInfo, PrePersistEntityState.build(dwfEntityFacade, "CabecalhoNota", cabVO, null, null));

		return cabVO;

	}

	public static BigDecimal getQtdImpureza(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {

		BigDecimal qtdImpurezas = BigDecimalUtil.ZERO_VALUE;
		// A parameter value of 0 turns impurity calculation off, and zero is returned without
		// querying.
		int fCodImpureza = MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codImpureza");

		if (fCodImpureza != 0) {

			NativeSql sql = null;
			ResultSet rset = null;

			try {
				sql = new NativeSql(jdbc);

				sql.appendSql("SELECT ");
				// Net weight times the impurity percentage. For gross 1000, tare 200 and 2: (1000
				// - 200) * 2 / 100 = 16.
				sql.appendSql("(( CLL.PESOBRUTO - TARA ) * CLR.DESCONTAR )/ 100 AS QTDIMPUREZA");
				sql.appendSql(" FROM TGACLL CLL, TGACLR CLR");
				sql.appendSql(" WHERE");
				sql.appendSql(" CLL.NUCLL = CLR.NUCLL");
				sql.appendSql(" AND CLL.NUNOTA = :NUNOTA");
				sql.appendSql(" AND CLR.CODCLC = :CODCLC");


				sql.setNamedParameter("NUNOTA", nuNota);
				sql.setNamedParameter("CODCLC", fCodImpureza);

				rset = sql.executeQuery();

				if (rset.next()) {
					// A null result counts as zero. Only the first row is read.
					qtdImpurezas = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("QTDIMPUREZA"));
				}

			} finally {
				JdbcUtils.closeResultSet(rset);
				JdbcWrapper.closeSession(jdbc);
			}
		}

		return qtdImpurezas;
	}

public static String isExigeLiberacao(BigDecimal codclc, BigDecimal codresul, BigDecimal codClt) throws Exception {
	
	JapeSession.SessionHandle hnd = null;
	JdbcWrapper jdbcWrapper = null;
	NativeSql nativeSql = null;
	ResultSet rset = null;
	// Defaults to requiring release when no band matches the result. If several bands match, the
	// first row returned wins.
	String exigLib = "S";

	try {
		// Opens its own Jape session and JDBC session and closes both in finally, so callers need
		// not supply either.
		hnd = JapeSession.open();
		jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		jdbcWrapper.openSession();
		nativeSql = new NativeSql(jdbcWrapper);

		nativeSql.appendSql(" SELECT ");
		nativeSql.appendSql("\tEXIBLIB ");
		nativeSql.appendSql(" FROM ");
		nativeSql.appendSql("\tTGAPCI ");
		nativeSql.appendSql(" WHERE ");
		nativeSql.appendSql("\tCODCLC = :CODCLC ");
		nativeSql.appendSql("\tAND CODCLT = :CODCLT ");
		// The band is open below and closed above. A result equal to VALMIN does not match that
		// band, but one equal to VALMAX does.
		nativeSql.appendSql("\tAND VALMIN < :RESULTADO ");
		nativeSql.appendSql("\tAND VALMAX >= :RESULTADO ");

		nativeSql.setNamedParameter("CODCLC", codclc);
		nativeSql.setNamedParameter("CODCLT", codClt);
		nativeSql.setNamedParameter("RESULTADO", codresul);

		rset = nativeSql.executeQuery();

		if (rset.next()) {
			exigLib = rset.getString("EXIBLIB");
		}

	} catch (Exception e) {
		// Any failure is rethrown through MGEModelException.
		MGEModelException.throwMe(e);
	} finally {
		NativeSql.releaseResources(nativeSql);
		JdbcUtils.closeResultSet(rset);
		JdbcWrapper.closeSession(jdbcWrapper);
		JapeSession.close(hnd);
	}

	return exigLib;

}

public static BigDecimal calcularDescontosPesagem(DynamicVO vo, boolean isVincula, BigDecimal nucll) throws Exception {
	BigDecimal pesoLiq = BigDecimalUtil.ZERO_VALUE;
	// A missing gross weight or tare counts as zero. The net weight is used only in the linking
	// branch.
	pesoLiq = vo.asBigDecimalOrZero("PESOBRUTO").subtract(vo.asBigDecimalOrZero("TARA"));

	BigDecimal pesoDes = BigDecimalUtil.ZERO_VALUE;

	JdbcWrapper jdbc = null;
	try {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		jdbc = dwfFacade.getJdbcWrapper();
		jdbc.openSession();

		if (isVincula) {
			// The discount is rounded to 2 decimal places whichever branch computes it.
			pesoDes = BigDecimalUtil.getRounded(
					isVinculaDesvinculaLaudo(nucll, pesoLiq, jdbc),
					2);
		} else {
			pesoDes = BigDecimalUtil.getRounded(
					getLaudoDesconto(nucll, jdbc, null, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE),
					2);
		}
	} catch (Exception e) {
		MGEModelException.throwMe(e);
	} finally {
		JdbcWrapper.closeSession(jdbc);
	}
	return pesoDes;

}

public static BigDecimal isVinculaDesvinculaLaudo(BigDecimal nucll, BigDecimal totalPes, JdbcWrapper jdbc) throws Exception {
	BigDecimal totalDesconto = BigDecimalUtil.ZERO_VALUE;
	boolean usaProdPadClassCas = (Boolean) MGECoreParameter.getParameter("mgearmazem.laudo.class.desc.casacata");

	NativeSql calcDesconto = new NativeSql(jdbc);

	ResultSet resultSet = null;

	// A zero laudo number means no classification, so no discount and no query.
	if(nucll.compareTo(BigDecimalUtil.ZERO_VALUE) == 0) {
		return totalDesconto;
	}

	try{

		if(usaProdPadClassCas) {
			//Versão de desconto proposto: Casacata - Sobre desconto anterior

			calcDesconto.appendSql(" SELECT TGACLC.ORDEM, TGACLR.DESCONTAR ");
			calcDesconto.appendSql(" FROM TGACLC TGACLC, TGACLR TGACLR " );
			calcDesconto.appendSql(" WHERE TGACLC.CODCLC = TGACLR.CODCLC AND ");
			calcDesconto.appendSql(" TGACLR.NUCLL= :NUCLL ");
			calcDesconto.appendSql(" ORDER BY TGACLC.ORDEM");
			calcDesconto.setNamedParameter("NUCLL", nucll);

			resultSet = calcDesconto.executeQuery();

			// Starts from the full weight. The discount returned is the gap between this and what
			// remains after the loop.
			BigDecimal totalPesComDesc = totalPes;

			while(resultSet.next()){
				if(resultSet.getBigDecimal("DESCONTAR").compareTo(BigDecimalUtil.ZERO_VALUE) > 0){//Aplica somente se o desconto for maior que zero.
					// Each positive DESCONTAR is applied to what is left after the earlier ones,
					// in ORDEM order, so the total is below the plain sum. For 1000 with 2 and 3
					// percent: 1000 → 980 → 950.6, a discount of 49.4 against 50 when summed.
					totalPesComDesc = totalPesComDesc.subtract(totalPesComDesc.multiply(resultSet.getBigDecimal("DESCONTAR")).divide(BigDecimalUtil.CEM_VALUE));
				}
			}

			totalDesconto = totalPes.subtract(totalPesComDesc);

		}else {
			//Versão de desconto proposto: Somatório - Padrão atual				
			calcDesconto.appendSql(" SELECT  ");
			calcDesconto.appendSql(" \tSUM( LI.DESCONTAR ) AS TOTAL ");
			calcDesconto.appendSql(" FROM ");
			calcDesconto.appendSql(" \tTGACLR LI ");
			calcDesconto.appendSql(" WHERE ");
			calcDesconto.appendSql(" \tLI.NUCLL = :NUCLL");

			calcDesconto.setNamedParameter("NUCLL", nucll);

			resultSet = calcDesconto.executeQuery();

			if(resultSet.next() && (resultSet.getBigDecimal("TOTAL") != null)
					&& (BigDecimalUtil.ZERO_VALUE.compareTo(resultSet.getBigDecimal("TOTAL")) < 0)) {
				// Summed percentages over the whole weight, rounded to 2 places. For 1000 with a
				// total of 5: 1000 * 5 / 100 = 50.00. A null, zero or negative total leaves the
				// discount at zero.
				totalDesconto = BigDecimalUtil.getRounded(totalPes.multiply(resultSet.getBigDecimal("TOTAL")).divide(BigDecimalUtil.CEM_VALUE), 2);
			}						
		}

	}finally{
		JdbcUtils.closeResultSet(resultSet);
		NativeSql.releaseResources(calcDesconto);				
	}

	return totalDesconto;
}

    /**
     * Computes the discount for laudo nucll by walking its analysed characteristics. nucll, codClt
     * and codClc must be non-null because each is compared with compareTo. Only the plain interval
     * branch adds to the running total. The formula, index and DESCONTAR branches replace
     * totalDesconto with their own value.
     */
    public static BigDecimal getLaudoDesconto(BigDecimal nucll, JdbcWrapper jdbc, final BigDecimal resultado, final BigDecimal codClt, final BigDecimal codClc) throws Exception {
        BigDecimal totalDesconto = BigDecimalUtil.ZERO_VALUE;
        NativeSql calcDesconto = new NativeSql(jdbc);
        NativeSql sql = null;
        NativeSql sql1 = null;
        ResultSet resultSet = null;
        ResultSet resultSet1 = null;
        // A zero laudo returns zero before any statement is opened, so the finally block has
        // nothing to release.
        if (nucll.compareTo(BigDecimalUtil.ZERO_VALUE) == 0) {
            return BigDecimalUtil.ZERO_VALUE;
        }
        try {

            //Lista as caracteristicas do laudo
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT ");
            sql.appendSql(" \tR.NUCLL, ");
            sql.appendSql(" \tC.CODCLT, ");
            sql.appendSql(" \tC.CODCLC, ");
            sql.appendSql(" \tR.RESULTADO, ");
            sql.appendSql(" \tC.USAINTERVALO, ");
            sql.appendSql(" \tC.FORMULADESC, ");
            sql.appendSql(" \tC.USAINDICE, ");
            sql.appendSql(" \tC.VLRCALCINDICE ");
            sql.appendSql(" FROM ");
            sql.appendSql(" \tTGACLR R, ");
            sql.appendSql(" \tTGACLI C ");
            sql.appendSql(" WHERE ");
            sql.appendSql(" \tR.CODCLC = C.CODCLC ");
            sql.appendSql(" \tAND R.CODCLT = C.CODCLT ");
            sql.appendSql(" \tAND R.NUCLL = :NUCLL ");
            // A codClt or codClc of zero or less adds no filter, so every characteristic of the
            // laudo is processed.
            if (codClt.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                sql.appendSql(" \tAND C.CODCLT = :CODCLT ");
                sql.setNamedParameter("CODCLT", codClt);
            }
            if (codClc.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                sql.appendSql(" \tAND C.CODCLC = :CODCLC ");
                sql.setNamedParameter("CODCLC", codClc);
            }

            sql.setNamedParameter("NUCLL", nucll);
            resultSet1 = sql.executeQuery();

            //Varre as caracteristicas para calcular os decontos.
            while (resultSet1.next()) {
                // Read before the formula check because a formula, when present, takes precedence
                // over both interval and index modes.
                boolean usarIndice = "S".equals(resultSet1.getString("USAINDICE"));

                // A characteristic with a formula is settled by the formula alone. The continue
                // skips the band lookup for it.
                if (resultSet1.getString("FORMULADESC") != null) {
                    AvaliadorFormula avaliadorFormula = new AvaliadorFormula();
                    // Registra todas as funcoes da formula.
                    avaliadorFormula.registryAllStaticFunctions();
                    avaliadorFormula.registryAllInstanceFunctions();
                    avaliadorFormula.registryStaticFunctions(PrintModelFunctions.class);

                    // The formula sees the resultado argument as RESULTADO and the current row's
                    // columns through the queNotas type.
                    avaliadorFormula.set("RESULTADO", resultado);
                    avaliadorFormula.registryType("queNotas", resultSet1.getMetaData());
                    avaliadorFormula.instantiateType("queNotas", resultSet1.getMetaData(), resultSet1);

                    Object resultFormula = avaliadorFormula.avalia(resultSet1.getString("FORMULADESC"));
                    // A null formula result leaves the total unchanged. A non-numeric result fails
                    // the cast to Number.
                    if (resultFormula != null) {
                        Double valor = ((Number) resultFormula).doubleValue();
                        totalDesconto = BigDecimalUtil.buildFromDouble(valor);
                    }
                    continue;
                }

                // Usa Intervalo ou indice
                if ("S".equals(resultSet1.getString("USAINTERVALO")) || usarIndice) {
                    sql1 = new NativeSql(jdbc);
                    sql1.appendSql("SELECT P.VALDESC , P.CODINT, P.EXIBLIB, C.NOMECLC, P.CODCLT, P.INDICE ");
                    sql1.appendSql(" FROM TGAPCI P , TGACLC C ");
                    sql1.appendSql(" WHERE ");
                    sql1.appendSql(" \tP.CODCLC = C.CODCLC AND");
                    sql1.appendSql(" \tP.CODCLT = :CODCLT AND");
                    sql1.appendSql(" \tP.CODCLC = :CODCLC AND");
                    // Both bounds are inclusive, and only the first returned row is read.
                    sql1.appendSql(" \tP.VALMIN <= :NUMDESC AND");
                    sql1.appendSql(" \tP.VALMAX >= :NUMDESC");
                    // Se usa indice, sempre comparar com o resultado, nao com o VLRCALCINDICE
                    BigDecimal valorResul = resultado != null ? resultado : resultSet1.getBigDecimal("RESULTADO");
                    sql1.setNamedParameter("CODCLT", resultSet1.getBigDecimal("CODCLT"));
                    sql1.setNamedParameter("CODCLC", resultSet1.getBigDecimal("CODCLC"));
                    // When resultado is null, the result stored on the laudo row is used instead.
                    sql1.setNamedParameter("NUMDESC", valorResul);

                    resultSet = sql1.executeQuery();
                    if (resultSet.next()) {
                        BigDecimal indice = resultSet.getBigDecimal("INDICE");
                        BigDecimal desconto = resultSet.getBigDecimal("VALDESC");
                        // Index mode needs a positive INDICE and plain mode a positive VALDESC.
                        // Otherwise the row gives no discount and no release is requested.
                        if ((!usarIndice && desconto.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) || (usarIndice && indice.compareTo(BigDecimalUtil.ZERO_VALUE) > 0)) {
                            if (usarIndice) {
                                BigDecimal valorVaseCalcIndice = resultSet1.getBigDecimal("VLRCALCINDICE");
                                // Example: result 15, VLRCALCINDICE 12, INDICE 0.5 gives (15 - 12)
                                // * 0.5 = 1.5. A result of 10 gives -1, which the next line turns
                                // into 0.
                                BigDecimal calculoDesconto = valorResul.subtract(valorVaseCalcIndice).multiply(indice);
                                totalDesconto = BigDecimal.ZERO.compareTo(calculoDesconto) > 0 ? BigDecimal.ZERO : calculoDesconto;
                            } else {
                                totalDesconto = totalDesconto.add(desconto);
                            }
                            // Bands flagged EXIBLIB = S raise a release request with a zero limit
                            // and the result as both current and total value.
                            if ("S".equals(resultSet.getString("EXIBLIB"))) {
                                LiberacaoSolicitada ls = new LiberacaoSolicitada(nucll, "TGAPCI", 83, resultSet.getBigDecimal("CODINT"));
                                ls.setVlrLimite(BigDecimalUtil.ZERO_VALUE);
                                ls.setVlrAtual(valorResul);
                                ls.setVlrTotal(valorResul);
                                ls.setDescricao("Caracter\u00c3\u00adstica analis\u00c3\u00a1vel " + resultSet.getBigDecimal("CODCLT") + "-" + resultSet.getString("NOMECLC") + "Fora do intervalo.");
                                ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());

                                LiberacaoAlcadaHelper.processarLiberacao(ls);
                                // The client is sent the pending releases even when processing
                                // leaves none pending.
                                ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mge.LibLimiteIntervalo", LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(ls));
                                // A request that did not stay pending has its event record
                                // removed.
                                if (!ls.isPendente()) {
                                    LiberacaoAlcadaHelper.apagaSolicitacoEvento(45, resultSet.getBigDecimal("CODINT"), "TGAPCI");
                                }
                            }
                        }
                    } else {
                        // A characteristic in interval or index mode with no matching band aborts
                        // the whole calculation.
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07038", new Exception(NAO_FOI_ENCONTRADO_UM_PADRAO_CADASTRADO_QUE_SE_ENQUADRE_NESTE_RESULTADO));
                    }
                    // Nao Usa Intervalo
                } else {
                    calcDesconto = new NativeSql(jdbc);
                    calcDesconto.appendSql(" SELECT ");
                    calcDesconto.appendSql(" \tDESCONTAR, CODCLT ");
                    calcDesconto.appendSql(" FROM ");
                    calcDesconto.appendSql(" \tTGACLI ");
                    calcDesconto.appendSql(" WHERE ");
                    calcDesconto.appendSql(" \tCODCLT = :CODCLT ");
                    calcDesconto.appendSql(" \tAND CODCLC = :CODCLC ");
                    calcDesconto.appendSql(" \tAND MINIMO <= :RESULTADO ");
                    calcDesconto.appendSql(" \tAND MAXIMO >= :RESULTADO ");

                    calcDesconto.setNamedParameter("CODCLT", resultSet1.getBigDecimal("CODCLT"));
                    calcDesconto.setNamedParameter("CODCLC", resultSet1.getBigDecimal("CODCLC"));
                    // Here the resultado argument is used as is, without the fallback to the
                    // stored result.
                    calcDesconto.setNamedParameter("RESULTADO", resultado);
                    resultSet = calcDesconto.executeQuery();
                    // DESCONTAR counts only when the row exists and the value is non-null and
                    // positive.
                    if (resultSet.next() && (resultSet.getBigDecimal("DESCONTAR") != null) && (resultSet.getBigDecimal("DESCONTAR").compareTo(BigDecimalUtil.ZERO_VALUE) > 0)) {
                        totalDesconto = resultSet.getBigDecimal("DESCONTAR");
                    }
                }
            }
        } finally {
            NativeSql.releaseResources(calcDesconto);
            NativeSql.releaseResources(sql);
            NativeSql.releaseResources(sql1);
            JdbcUtils.closeResultSet(resultSet);
            JdbcUtils.closeResultSet(resultSet1);

        }
        return totalDesconto;
    }

    /**
     * Prints the romaneio for every item of a multiple weighing into one JasperPrint and sends it
     * as PDF. Every item must have a note.
     */
    public static void imprimirRomaneio(ServiceContext ctx, BigDecimal numPesagem) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            // The session opened here is closed in the finally block on every path.
            jdbc.openSession();
            byte[] conteudo = null;
            JasperPrint jasperPrint = null;
            DynamicVO pesagemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("PesagemMultipla", new Object[]{numPesagem});
            Collection<DynamicVO> pesagemItensVO = pesagemVO.asCollection("ItensPesagem");

            for (DynamicVO dynamicVO : pesagemItensVO) {
                BigDecimal nuNota = dynamicVO.asBigDecimalOrZero("NUNOTA");
                // An item without a note aborts the whole print with CORE_E07039.
                if (BigDecimalUtil.ZERO_VALUE.compareTo(nuNota) == 0) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07039", new Exception(A_IMPRESSAO_DO_ROMANEIO_NAO_E_POSSIVEL));
                }
                BigDecimal fTOPRomaneio = NativeSql.getBigDecimal("TGFCAB.CODTIPOPER ", "TGFCAB", " TGFCAB.NUNOTA = ?", nuNota);
                // Takes the print model from the most recent DHALTER version of the note's TOP.
                BigDecimal nuRelatorio = NativeSql.getBigDecimal("TGFTOP.CODMODRO ", "TGFTOP", " TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?", fTOPRomaneio);
                // Usa o modelo de impressao da TOP, se houver; senao, os relatorios padrao de romaneio
                if (nuRelatorio != null && nuRelatorio.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                    BigDecimal nurfe = NativeSql.getBigDecimal("TGFMON.NURFE ", "TGFMON", " TGFMON.CODMODNF = ?", nuRelatorio);
                    Report modeloImpressao = ReportManager.getInstance().getReport(nurfe, dwfEntityFacade);
                    Map<String, Object> reportParams = new HashMap<>();
                    reportParams.put("NUNOTA", nuNota);
                    // The first item's print is the base. For later items only their first page is
                    // appended, so any further pages they have are not included.
                    if (jasperPrint == null) {
                        jasperPrint = modeloImpressao.buildJasperPrint(reportParams, jdbc.getConnection());
                    } else {
                        jasperPrint.addPage((JRPrintPage) modeloImpressao.buildJasperPrint(reportParams, jdbc.getConnection()).getPages().get(0));
                    }
                    conteudo = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
                } else {
                    String relatorioDIR = "";
                    JasperReport subReportPesagem = null;
                    // TIPO N selects the entry layout. Any other value selects the exit layout,
                    // whose subreport depends on the contract's REGLAUDSAIDA.
                    if ("N".equals(pesagemVO.asString("TIPO"))) {
                        relatorioDIR = "WEB-INF/resources/reports/ROMANEIOENTRADA.jrxml";
                        subReportPesagem = JasperReportsUtils.compileReport(JRXmlLoader.load(ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/ROMANEIOENTRADA_subreport.jrxml")));
                    } else {
                        relatorioDIR = "WEB-INF/resources/reports/ROMANEIOSAIDA.jrxml";
                        if ("N".equals(dynamicVO.asString("ContratoArmazenagemGeral.REGLAUDSAIDA"))) {
                            subReportPesagem = JasperReportsUtils.compileReport(JRXmlLoader.load(ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/ROMANEIOSAIDA_subreport4.jrxml")));
                        } else {
                            subReportPesagem = JasperReportsUtils.compileReport(JRXmlLoader.load(ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/ROMANEIOSAIDA_subreport3.jrxml")));
                        }
                    }
                    JasperReportsUtils.JasperReportProfile reportProfile = new JasperReportsUtils.JasperReportProfile();
                    // The compile profile follows the running application profile.
                    reportProfile.environment = ApplicationProfileManager.getInstance().isJivaW() ? JasperReportsUtils.JasperReportProfile.Environment.JIVA : JasperReportsUtils.JasperReportProfile.Environment.MELDARIA;
                    JasperDesign design = JRXmlLoader.load(ctx.getServletContext().getResourceAsStream(relatorioDIR));
                    JasperReport report = JasperReportsUtils.compileReport(design, reportProfile);
                    Map<String, Object> reportParams = buildReportParams(jdbc);
                    // Put after buildReportParams, so these values override any same-named keys it
                    // returns.
                    reportParams.put("NUNOTA", nuNota);
                    reportParams.put("SUBREPORT_PESAGEM", subReportPesagem);
                    if (jasperPrint == null) {
                        jasperPrint = JasperFillManager.fillReport(report, reportParams, jdbc.getConnection());
                    } else {
                        jasperPrint.addPage((JRPrintPage) JasperFillManager.fillReport(report, reportParams, jdbc.getConnection()).getPages().get(0));
                    }
                    conteudo = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
                }
                // The PDF is rebuilt and set as the response after each item. The last one,
                // holding every page added so far, is what remains.
                byte[] report = JasperExportManager.exportReportToPdf(jasperPrint);
                ctx.setResponseData(report);
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    public static BigDecimal getSaldoEstoquePorContrato(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, final BigDecimal numContrato) throws Exception {
        return getSaldoEstoquePorContrato(jdbc, dwfEntityFacade, numContrato, true);
    }

    /**
     * Returns the contract's remaining stock balance. A null contract number returns zero.
     */
    public static BigDecimal getSaldoEstoquePorContrato(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, BigDecimal numContrato, boolean isValidServico) throws Exception {
        BigDecimal totalQuebra = BigDecimalUtil.ZERO_VALUE;
        try {
            if (numContrato != null) {
                JsonObject entradasJson = getMovimentacaoTotalizador(jdbc, dwfEntityFacade, numContrato);
                JsonObject cotacaoUniConvs = getCotacaoUniConversao(jdbc,numContrato);
                JsonObject apuracoesFaturarServico = null;
                JsonObject apuracoesFaturarArmazenagem = null;
                JsonArray listQuebrass = entradasJson.getAsJsonArray("quebraTecList");
                JsonArray listPedidos = entradasJson.getAsJsonArray("pedidosList");
                JsonArray vinculoList = entradasJson.getAsJsonArray("vinculoList");
                JsonArray valoresList = entradasJson.getAsJsonArray("calculosList");
                BigDecimal qtdE = BigDecimalUtil.ZERO_VALUE;
                BigDecimal qtdS = BigDecimalUtil.ZERO_VALUE;
                BigDecimal qtdA = BigDecimalUtil.ZERO_VALUE;
                BigDecimal qtdK = BigDecimalUtil.ZERO_VALUE;
                BigDecimal totalVlrLiqApFatServico = BigDecimalUtil.ZERO_VALUE;
                BigDecimal totalVlrLiqApFatArmazenagem = BigDecimalUtil.ZERO_VALUE;
                BigDecimal qtdVinculadaApFatServico = BigDecimalUtil.ZERO_VALUE;
                BigDecimal qtdVinculadaApFatArmazenagem = BigDecimalUtil.ZERO_VALUE;

                if (!valoresList.isJsonNull() && valoresList.size() > 0) {
                    // Type matching ignores case, and unknown TIPO values are ignored. If a type
                    // repeats, its last TOTAL wins rather than being summed.
                    for (JsonElement quebra : valoresList) {
                        JsonObject ultQuebra = quebra.getAsJsonObject();
                        if ("ARMAZENAGEM".equalsIgnoreCase(ultQuebra.get("TIPO").getAsString())) {
                            qtdA = validJson(ultQuebra.get("TOTAL"));
                            continue;
                        }
                        if ("ENTRADA".equalsIgnoreCase(ultQuebra.get("TIPO").getAsString())) {
                            qtdE = validJson(ultQuebra.get("TOTAL"));
                            continue;
                        }
                        if ("KIT_ARMAZENAGEM".equalsIgnoreCase(ultQuebra.get("TIPO").getAsString())) {
                            qtdK = validJson(ultQuebra.get("TOTAL"));
                            continue;
                        }
                        if ("SAIDA".equalsIgnoreCase(ultQuebra.get("TIPO").getAsString())) {
                            qtdS = validJson(ultQuebra.get("TOTAL"));
                        }
                    }
                }
                // The caller's isValidServico argument is overwritten here, so only this parameter
                // decides the outcome.
                isValidServico = MGECoreParameter.getParameterAsBoolean("mgearmazem.vinculo.exp.arm.saldo");
                Boolean vinculaServFatSaldo = MGECoreParameter.getParameterAsBoolean("mgearmazem.vincula.serv.fat.saldo");
                // When set, storage and kit totals from calculosList are dropped. They are also
                // not replaced by billed quantities below.
                if (isValidServico) {
                    qtdA = BigDecimalUtil.ZERO_VALUE;
                    qtdK = BigDecimalUtil.ZERO_VALUE;
                }
                if (vinculaServFatSaldo) {
                    // The statuses are passed as a ready-made SQL IN-list fragment, quotes
                    // included.
                    apuracoesFaturarServico = getInfoFatCont(numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, "'A', 'F', 'P'", null, null, null);
                    apuracoesFaturarArmazenagem = getInfoFatContArmazenagem(numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, "'A', 'F', 'P'", null, null, null);
                    JsonArray listApuracoesServico = apuracoesFaturarServico.getAsJsonArray("contrato");
                    JsonArray listApuracoesArmazenagem = apuracoesFaturarArmazenagem.getAsJsonArray("contrato");
                    

                    for (int i = 0; i < listApuracoesServico.size(); i++) {
                        totalVlrLiqApFatServico = totalVlrLiqApFatServico.add(listApuracoesServico.get(i).getAsJsonObject().get("VLRLIQFAT").getAsBigDecimal());
                    }

                    for (int i = 0; i < listApuracoesArmazenagem.size(); i++) {
                        totalVlrLiqApFatArmazenagem = totalVlrLiqApFatArmazenagem.add(listApuracoesArmazenagem.get(i).getAsJsonObject().get("VLRLIQFAT").getAsBigDecimal());
                    }

                    // If either conversion key is absent, both billed quantities stay zero.
                    if (cotacaoUniConvs.get("COTACAO") != null && cotacaoUniConvs.get("UNICONVSC") != null) {
                        // Turns billed net value into quantity as value / COTACAO * UNICONVSC. For
                        // example, 500 / 2.5 * 60 = 12000. The 64-digit HALF_UP context stops a
                        // non-terminating quotient from throwing. A zero COTACAO still throws
                        // ArithmeticException.
                        qtdVinculadaApFatServico = totalVlrLiqApFatServico.divide(cotacaoUniConvs.get("COTACAO").getAsBigDecimal(), MATH_CTX).multiply(cotacaoUniConvs.get("UNICONVSC").getAsBigDecimal(), MATH_CTX);
                        qtdVinculadaApFatArmazenagem = totalVlrLiqApFatArmazenagem.divide(cotacaoUniConvs.get("COTACAO").getAsBigDecimal(),MATH_CTX).multiply(cotacaoUniConvs.get("UNICONVSC").getAsBigDecimal(), MATH_CTX);
                    }
                    // Billed storage is added to A and billed service is added to K. Both are then
                    // subtracted from the balance.
                    if (!isValidServico) {
                        qtdA = qtdA.add(qtdVinculadaApFatArmazenagem);
                        qtdK = qtdK.add(qtdVinculadaApFatServico);
                    }
                }
                // Only the last element's running total is read. A null or empty list counts as
                // zero.
                BigDecimal qtdP = (listPedidos != null && listPedidos.size() > 0) ? listPedidos.get(listPedidos.size() - 1).getAsJsonObject().get("TOTALPEDIDOS").getAsBigDecimal() : BigDecimalUtil.ZERO_VALUE;
                BigDecimal qtdQ = (listQuebrass != null && listQuebrass.size() > 0) ? listQuebrass.get(listQuebrass.size() - 1).getAsJsonObject().get("TOTALQUEBRASTEC").getAsBigDecimal() : BigDecimalUtil.ZERO_VALUE;
                BigDecimal qtdV = (vinculoList != null && vinculoList.size() > 0) ? vinculoList.get(vinculoList.size() - 1).getAsJsonObject().get("TOTALVINCULO").getAsBigDecimal() : BigDecimalUtil.ZERO_VALUE;

                // Balance is entries minus exits, storage, kit, orders, technical losses and
                // links. For example, E=1000, S=200, A=50, K=0, P=100, Q=10 and V=40 gives 600.
                // Nothing stops the result from going negative.
                totalQuebra = qtdE.subtract(qtdS).subtract(qtdA).subtract(qtdK).subtract(qtdP).subtract(qtdQ).subtract(qtdV);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return totalQuebra == null ? BigDecimalUtil.ZERO_VALUE : totalQuebra;
    }

    /**
     * Fills the standalone-weighing report and sends it to the print manager for the current user.
     */
    public static void imprimirPesagemAvulsa(ServiceContext ctx, BigDecimal numPesagem) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            byte[] conteudo = null;
            JasperPrint jasperPrint = null;
            DynamicVO pesagemAvulsaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("PesagemAvulsa", new Object[]{numPesagem});
            JasperReportsUtils.JasperReportProfile reportProfile = new JasperReportsUtils.JasperReportProfile();
            // The report is compiled for the JIVA or MELDARIA environment, depending on the active
            // application profile.
            reportProfile.environment = ApplicationProfileManager.getInstance().isJivaW() ?
                    JasperReportsUtils.JasperReportProfile.Environment.JIVA : JasperReportsUtils.JasperReportProfile.Environment.MELDARIA;
            // The template is loaded and compiled again on every call.
            JasperDesign design = JRXmlLoader.load(ctx.getServletContext().getResourceAsStream("WEB-INF/resources/reports/PESAGEMAVULSA.jrxml"));
            JasperReport report = JasperReportsUtils.compileReport(design, reportProfile);
            Map<String, Object> reportParams = buildReportParams(jdbc);
            reportParams.put("CODPESAV", pesagemAvulsaVO.asBigDecimalOrZero("CODPESAV"));
            // The fill uses the session's open connection, so it must run before the finally block
            // closes the session.
            jasperPrint = JasperFillManager.fillReport(report, reportParams, jdbc.getConnection());
            conteudo = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
            PrintManager printManager = PrintManager.getInstance();
            AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
            BigDecimal userId = authInfo.getUserID();
            String userName = authInfo.getName();
            String jobDescription = jasperPrint.getName();
            PrintInfo printInfo = new PrintInfo();
            printInfo.setCopies(1);
            printInfo.setDocument(conteudo);
            printInfo.setDocTaste(DocTaste.JASPER);
            printInfo.setDocType(DocType.RELATORIO);
            printInfo.setLocalPrinterName("SEM IMPRESSORA");
            printInfo.setJobDescription(jobDescription);
            printInfo.setUserId(userId);
            printInfo.setUserName(userName);
            // Company code zero is sent together with one copy.
            printInfo.setCodEmp(BigDecimalUtil.ZERO_VALUE);
            printManager.print(printInfo);
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Shared report parameters. REPORT_CONNECTION is the caller's session connection and is only
     * valid while that session is open.
     */
    private static Map<String, Object> buildReportParams(JdbcWrapper jdbc) throws Exception {
        Map<String, Object> reportParams = new HashMap<>();
        // An empty models-directory parameter becomes null.
        String pastaModelos = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos"));
        reportParams.put("REPORT_CONNECTION", jdbc.getConnection());
        reportParams.put("PDIR_MODELO", StringUtils.getEmptyAsNull(pastaModelos));
        reportParams.put("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
        reportParams.put("PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName());
        return reportParams;
    }

    /**
     * Returns the discount value from the weighing linked to the report. It returns zero when no
     * weighing is found.
     */
    public static BigDecimal vincularLaudo(BigDecimal nuNota, DynamicVO laudoVo, PersistenceEvent event, boolean isVincula) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rset = null;

        BigDecimal valorVinculado = BigDecimalUtil.ZERO_VALUE;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            // A positive note number finds the weighing through the note's TGACLL row. Otherwise
            // the report's own NUMPESAGEM is used.
            if (nuNota.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {

                sql = new NativeSql(jdbc);
                sql.appendSql(" SELECT NUMPESAGEM FROM TGACLL  WHERE NUNOTA = ?");
                sql.addParameter(nuNota);
                rset = sql.executeQuery();
                // Only the first matching row is considered.
                if (rset.next()) {
                    if (rset.getBigDecimal("NUMPESAGEM") != null && rset.getBigDecimal("NUMPESAGEM").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                        // A positive NUMPESAGEM on the note's row means it is already linked, and
                        // this raises CORE_E07040.
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07040", new Exception(LAUDO_JA_VINCULDO_A_UMA_NOTA_FISCAL));
                    }
                    // Reached only with NUMPESAGEM zero or negative, because positive values throw
                    // above.
                    if (rset.getBigDecimal("NUMPESAGEM") != null) {
                        DynamicVO pesagemArm = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("PesagemMultipla", new Object[]{rset.getBigDecimal("NUMPESAGEM")});
                        valorVinculado = calcularDescontosPesagem(pesagemArm, isVincula, laudoVo.asBigDecimalOrZero("NUCLL"));
                    }
                }
            } else {
                // A zero or absent NUMPESAGEM leaves the result at zero.
                if (laudoVo.asBigDecimalOrZero("NUMPESAGEM").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                    DynamicVO pesagemArm = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("PesagemMultipla", new Object[]{laudoVo.asBigDecimalOrZero("NUMPESAGEM")});
                    valorVinculado = calcularDescontosPesagem(pesagemArm, isVincula, laudoVo.asBigDecimalOrZero("NUCLL"));
                }
            }

        } finally {
            // These releases run on every exit path, including exceptions.
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);
        }


        return valorVinculado;
    }

	/**
	 * Lists the released stock-entry notes of a contract, with per-note weights. The totals object
	 * is appended as the last element.
	 */
	public static JsonArray getMovimentacaoEntrada(BigDecimal numContrato) throws Exception {
		
		JdbcWrapper jdbc = null;
		
		NativeSql sql = null;
		
		ResultSet rset = null;
		
		JsonArray listTaskArray = new JsonArray();
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			BigDecimal tipOperE = new BigDecimal(MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codTipOper"));
			
			boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");
			
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT CAB.NUMNOTA, ");
			sql.appendSql("        CAB.NUNOTA, ");
			sql.appendSql("        CAB.DTNEG, ");
			sql.appendSql("        ITE.QTDNEG, ");
			sql.appendSql("        CAB.TIPMOV, ");
			sql.appendSql("        ITE.CODLOCALORIG, ");
			sql.appendSql(" 	   LOC.DESCRLOCAL, ");
			sql.appendSql("        ITE.CONTROLE, ");
			sql.appendSql(" 	   VEI.PLACA, ");
			sql.appendSql("        CAB.CODMOTORISTA,  ");
			sql.appendSql(" 	   PAR.NOMEPARC AS MOTORISTA,  ");
			sql.appendSql("        TIO.ATUALEST,  ");
			sql.appendSql(" 	   PES.PESOLIQ, ");
			sql.appendSql(" 	   PES.PESODESCONTO, ");
			sql.appendSql(" 	   PES.PESOCORRIGIDO, ");
			sql.appendSql(" 	   LAU.TRANSGENIA,  ");
			sql.appendSql(" 	   PESI.PESOROMANEIO, ");
			sql.appendSql(" 	   (SELECT COUNT(*) FROM TGAPESI WHERE NUMPESAGEM = PES.NUMPESAGEM) AS TOTAL ");
			sql.appendSql(" FROM TGFCAB CAB ");
			sql.appendSql(" 	 LEFT JOIN TGFPAR PAR ON (PAR.CODPARC = CAB.CODMOTORISTA) ");
			sql.appendSql(" 	 LEFT JOIN TGFVEI VEI ON (VEI.CODVEICULO = CAB.CODVEICULO), ");
			sql.appendSql("      TGFTOP TIO, ");
			sql.appendSql(" 	 TGFLOC LOC, ");
			sql.appendSql(" 	 TGFITE ITE  ");
			// The outer joins keep items with no weighing or lab record. An item linked to several
			// weighing items appears once per link, because this query has no grouping.
			sql.appendSql(" 	 LEFT JOIN TGAPESI PESI ON (ITE.NUNOTA = PESI.NUNOTA) ");
			sql.appendSql(" 	 LEFT JOIN TGAPES PES ON ( PES.NUMPESAGEM = PESI.NUMPESAGEM ) ");
			sql.appendSql(" 	 LEFT JOIN TGACLL LAU ON ( LAU.NUNOTA = PESI.NUNOTA ) ");
			sql.appendSql(" WHERE ITE.NUNOTA = CAB.NUNOTA ");
			sql.appendSql("   AND CAB.TIPMOV IN ('N', '1') ");
			sql.appendSql("   AND CAB.STATUSNOTA = 'L' ");
			sql.appendSql("   AND CAB.CODTIPOPER = TIO.CODTIPOPER ");
			sql.appendSql("   AND CAB.DHTIPOPER = TIO.DHALTER "); 
			
			// With third-party stock control on, an operation also qualifies when it only updates
			// the contract balance as an entry.
			if(armControlaEstTerc){
				sql.appendSql("   AND (TIO.ATUALEST = 'E' OR TIO.ATUSALDOCONT = 'E')");
			}else{
				sql.appendSql("   AND TIO.ATUALEST = 'E' ");
			}
			// The excluded operation type is appended as a literal. It is built from an integer
			// parameter, so it holds only a number.
			sql.appendSql("   AND CAB.CODTIPOPER <> " + tipOperE);
			sql.appendSql("   AND CAB.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql("   AND LOC.CODLOCAL = ITE.CODLOCALORIG ");
			// Column 2 is NUNOTA here, so rows come in internal note order.
			sql.appendSql(" ORDER BY 2 ");
			
			sql.setNamedParameter("NUMCONTRATO", numContrato);
			rset = sql.executeQuery();
			
			BigDecimal sumEntradas = BigDecimalUtil.ZERO_VALUE;
			BigDecimal sumEntradasFiscal = BigDecimalUtil.ZERO_VALUE;

			SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
			while (rset.next()) {
				JsonObject listTask = new JsonObject();
				// Only TIPMOV 'N' is labelled Romaneio. The other selected value, '1', becomes NF
				// Depósito.
				listTask.addProperty("TIPO", "N".equals(rset.getString("TIPMOV")) ? "Romaneio" : "NF Depósito" );
				listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
				listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
				// DTNEG must be non-null, because format rejects a null date.
				listTask.addProperty("DTNEG", formatador.format(rset.getDate("DTNEG")));
				listTask.addProperty("QTDNEG", rset.getString("QTDNEG"));
				listTask.addProperty("CODLOCALORIG", rset.getString("CODLOCALORIG"));
				listTask.addProperty("DESCRLOCAL", rset.getString("DESCRLOCAL"));
				listTask.addProperty("CONTROLE", rset.getString("CONTROLE"));
				listTask.addProperty("PLACA", rset.getString("PLACA"));
				listTask.addProperty("CODMOTORISTA", rset.getString("CODMOTORISTA"));
				listTask.addProperty("MOTORISTA", rset.getString("MOTORISTA"));

				Pesagem pesagem = new Pesagem();
				
				// Weighing shared by more than one note: weights are apportioned by the note's share
				if(rset.getBigDecimal("TOTAL").compareTo(new BigDecimal(1)) >= 1 ){
					// This is the share of net weight lost to correction, (1000 - 950) / 1000 =
					// 0.05 in the example above. It is later applied on top of the corrected
					// weight.
					BigDecimal mediaPeso = (rset.getBigDecimal("PESOLIQ").subtract(rset.getBigDecimal("PESOCORRIGIDO")).divide(rset.getBigDecimal("PESOLIQ"),BigDecimalUtil.MATH_CTX));
					BigDecimal mediaPesow = (rset.getBigDecimal("PESOLIQ").multiply(rset.getBigDecimal("PESOROMANEIO")).divide( rset.getBigDecimal("PESOCORRIGIDO"), BigDecimalUtil.MATH_CTX));
					BigDecimal mediaPesoww = (rset.getBigDecimal("PESODESCONTO").multiply(rset.getBigDecimal("PESOROMANEIO")).divide( rset.getBigDecimal("PESOCORRIGIDO"), BigDecimalUtil.MATH_CTX));
					
					pesagem.setPesoLiq(mediaPesow);
					// The corrected weight is scaled by the loss ratio, not by this note's
					// PESOROMANEIO, so every note sharing the weighing gets the same value (950 +
					// 950 * 0.05 = 997.5).
					pesagem.setPesoCorr(rset.getBigDecimal("PESOCORRIGIDO").add(rset.getBigDecimal("PESOCORRIGIDO").multiply(mediaPeso)));
					pesagem.setPesoDesc(mediaPesoww);
				}else{
					// A note without a weighing has null weights, so they are reported as zero.
					pesagem.setPesoLiq(rset.getBigDecimal("PESOLIQ")==null?BigDecimalUtil.ZERO_VALUE:rset.getBigDecimal("PESOLIQ"));		
					pesagem.setPesoCorr(rset.getBigDecimal("PESOCORRIGIDO")==null?BigDecimalUtil.ZERO_VALUE:rset.getBigDecimal("PESOCORRIGIDO"));	
					pesagem.setPesoDesc(rset.getBigDecimal("PESODESCONTO")==null?BigDecimalUtil.ZERO_VALUE:rset.getBigDecimal("PESODESCONTO"));	
				}
				
				// A missing lab record gives an empty code, which maps to an empty label.
				pesagem.setTrangenia(rset.getString("TRANSGENIA")==null?"":rset.getString("TRANSGENIA"));

				listTask.addProperty("TRANGENIA", getTransgenia(pesagem.getTrangenia()));
				listTask.addProperty("PESOLIQ", pesagem.getPesoLiq());
				listTask.addProperty("PESODESCONTO", pesagem.getPesoDesc());
				listTask.addProperty("PESOCORRIGIDO", pesagem.getPesoCorr());
				
				listTaskArray.add(listTask);
				// Both entry totals add the same QTDNEG from every row returned.
				sumEntradas = sumEntradas.add(rset.getBigDecimal("QTDNEG"));
				sumEntradasFiscal = sumEntradasFiscal.add(rset.getBigDecimal("QTDNEG"));
			}
			
			
			JsonObject total = new JsonObject();
			total.addProperty("TOTALENTRADAS", BigDecimalUtil.getRounded(sumEntradas, 2));
			total.addProperty("TOTALENTRADASFISCAL", BigDecimalUtil.getRounded(sumEntradasFiscal, 2));
			total.addProperty("TOTALENTRADASNAOFISCAL", BigDecimalUtil.getRounded(getNotadasNaoFisicasEntrda(numContrato), 2));
			// The last array element is this totals object, not a movement row, so readers of the
			// array must treat it apart.
			listTaskArray.add(total);

		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
	        JdbcWrapper.closeSession(jdbc);
		}
		
		return listTaskArray;

	}

	/**
	 * Returns the contract's net blocked quantity from TGABD movements grouped by sign.
	 */
	public static BigDecimal getQtdEstoqueBloqCont(BigDecimal numContrato) throws Exception{
		
		JdbcWrapper jdbc = null;
		
		NativeSql sql = null;
		
		ResultSet rset = null;
		
		BigDecimal qtdEstoque = BigDecimalUtil.ZERO_VALUE;
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" 	SUM( QTD ) AS TOTAL, ");
			sql.appendSql(" 	SINAL ");
			sql.appendSql(" FROM ");
			sql.appendSql(" 	TGABD ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" 	NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql(" GROUP BY ");
			sql.appendSql(" 	SINAL ");

			sql.setNamedParameter("NUMCONTRATO", numContrato);
			rset = sql.executeQuery();

			BigDecimal bloqueio = BigDecimalUtil.ZERO_VALUE;
			BigDecimal desbloqueio = BigDecimalUtil.ZERO_VALUE;
			
			while (rset.next()) {
				// A positive SINAL counts as a block. Zero or negative counts as an unblock.
				if(rset.getBigDecimal("SINAL").compareTo(BigDecimalUtil.ZERO_VALUE) > 0){
					bloqueio = rset.getBigDecimal("TOTAL");
				}else{
					desbloqueio = rset.getBigDecimal("TOTAL");
				}
			}
			
			// The result is blocked minus unblocked quantity, for example 500 - 200 = 300. With no
			// rows it is zero. Each side keeps only the last group it read, so two distinct
			// positive SINAL values would not be added together.
			qtdEstoque = bloqueio.subtract(desbloqueio);
			
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
	        JdbcWrapper.closeSession(jdbc);
		}
		
		return qtdEstoque;
	}

	/**
	 * Lists released or pending storage-return notes of a contract, with per-note weights. The
	 * total quantity is appended as the last element.
	 */
	public static JsonArray getMovimentacaoSaida(BigDecimal numContrato) throws Exception {

		JdbcWrapper jdbc = null;

		NativeSql sql = null;

		ResultSet rset = null;

		JsonArray listTaskArray = new JsonArray();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			BigDecimal tipOperS = new BigDecimal(MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.top.impurezas.sai"));
			
			boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");
			
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" 	CAB.TIPMOV, ");
			sql.appendSql(" 	CAB.NUMNOTA, ");
			sql.appendSql(" 	CAB.STATUSNOTA, ");
			sql.appendSql(" 	CAB.NUNOTA, ");
			sql.appendSql(" 	CAB.DTNEG, ");
			// Quantities are summed per note, location, lot, vehicle and weighing, so a note
			// yields one row per distinct combination.
			sql.appendSql(" 	SUM( ITE.QTDNEG ) AS QTDNEG, ");
			sql.appendSql(" 	ITE.CODLOCALORIG, ");
			sql.appendSql(" 	LOC.DESCRLOCAL, ");
			sql.appendSql(" 	ITE.CONTROLE, ");
			sql.appendSql(" 	CAB.CODMOTORISTA, ");
			sql.appendSql(" 	CAB.CODVEICULO, ");
			sql.appendSql(" 	VEI.PLACA, ");
			sql.appendSql(" 	PAR.NOMEPARC AS MOTORISTA, ");
			sql.appendSql(" 	PES.PESOLIQ, ");
			sql.appendSql(" 	PES.PESODESCONTO, ");
			sql.appendSql(" 	PES.PESOCORRIGIDO, ");
			sql.appendSql(" 	LAU.TRANSGENIA,  ");
			sql.appendSql(" 	PESI.PESOROMANEIO, ");
			sql.appendSql(" 	(SELECT COUNT(*) FROM TGAPESI WHERE NUMPESAGEM = PES.NUMPESAGEM) AS TOTAL ");
			sql.appendSql(" FROM TGFCAB CAB ");
			sql.appendSql(" 	 LEFT JOIN TGFPAR PAR ON (PAR.CODPARC = CAB.CODMOTORISTA) ");
			sql.appendSql(" 	 LEFT JOIN TGFVEI VEI ON (VEI.CODVEICULO = CAB.CODVEICULO), ");
			sql.appendSql(" 	TGFLOC LOC, ");
			sql.appendSql(" 	TGFTOP TIP, ");
			sql.appendSql(" 	TGFITE ITE ");
			sql.appendSql(" 	LEFT JOIN TGAPESI PESI ON (ITE.NUNOTA = PESI.NUNOTA) ");
			sql.appendSql(" 	LEFT JOIN TGAPES PES ON ( PES.NUMPESAGEM = PESI.NUMPESAGEM ) ");
			sql.appendSql(" 	LEFT JOIN TGACLL LAU ON ( LAU.NUNOTA = PESI.NUNOTA ) ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" 	CAB.NUNOTA = ITE.NUNOTA ");
			sql.appendSql(" 	AND CAB.STATUSNOTA IN( ");
			sql.appendSql(" 		'L', ");
			sql.appendSql(" 		'A' ");
			sql.appendSql(" 	) ");
			sql.appendSql(" 	AND CAB.CODTIPOPER = TIP.CODTIPOPER ");
			sql.appendSql("     AND CAB.CODTIPOPER <> " + tipOperS);
			sql.appendSql(" 	AND CAB.DHTIPOPER = TIP.DHALTER ");
			// With third-party stock control on, an operation also qualifies when it only updates
			// the contract balance as a write-off.
			if(armControlaEstTerc){
				sql.appendSql("   AND (TIP.ATUALEST = 'B' OR TIP.ATUSALDOCONT = 'B')");
			}else{
				sql.appendSql(" 	AND TIP.ATUALEST = 'B' ");
			}
			sql.appendSql(" 	AND CAB.TIPMOV IN('3') ");
			sql.appendSql(" 	AND CAB.NUMCONTRATO =:NUMCONTRATO ");
			sql.appendSql(" 	AND ITE.CODLOCALORIG = LOC.CODLOCAL ");
			sql.appendSql(" GROUP BY ");
			sql.appendSql(" 	CAB.TIPMOV, ");
			sql.appendSql(" 	CAB.NUMNOTA, ");
			sql.appendSql(" 	CAB.STATUSNOTA, ");
			sql.appendSql(" 	CAB.NUNOTA, ");
			sql.appendSql(" 	CAB.DTNEG, ");
			sql.appendSql(" 	ITE.CODLOCALORIG, ");
			sql.appendSql(" 	LOC.DESCRLOCAL, ");
			sql.appendSql(" 	ITE.CONTROLE, ");
			sql.appendSql(" 	CAB.CODMOTORISTA, ");
			sql.appendSql(" 	CAB.CODVEICULO, ");
			sql.appendSql(" 	VEI.PLACA, ");
			sql.appendSql(" 	PAR.NOMEPARC, ");
			sql.appendSql(" 	PES.PESOLIQ, ");
			sql.appendSql(" 	PES.PESODESCONTO, ");
			sql.appendSql(" 	PES.PESOCORRIGIDO, ");
			sql.appendSql(" 	LAU.TRANSGENIA,  ");
			sql.appendSql(" 	PESI.PESOROMANEIO, ");
			sql.appendSql(" 	PES.NUMPESAGEM ");
			// Column 2 here is NUMNOTA, unlike the entry query.
			sql.appendSql(" ORDER BY 2 ");

			sql.setNamedParameter("NUMCONTRATO", numContrato);
			rset = sql.executeQuery();
			BigDecimal sumSaidas = BigDecimalUtil.ZERO_VALUE;

			SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
			while (rset.next()) {
				JsonObject listTask = new JsonObject();
				listTask.addProperty("TIPO", "3".equals(rset.getString("TIPMOV")) ? "Devol. Armazenagem" : "");
				listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
				// Only status 'L' reads as yes. The other selected status, 'A', shows the
				// localized "no" text.
				listTask.addProperty("STATUS", "L".equals(rset.getString("STATUSNOTA")) ? "Sim" : NAO);
				listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
				listTask.addProperty("DTNEG", formatador.format(rset.getDate("DTNEG")));
				listTask.addProperty("QTDNEG", rset.getString("QTDNEG"));
				listTask.addProperty("CODLOCALORIG", rset.getString("CODLOCALORIG"));
				listTask.addProperty("DESCRLOCAL", rset.getString("DESCRLOCAL"));
				listTask.addProperty("CONTROLE", rset.getString("CONTROLE"));
				listTask.addProperty("PLACA", rset.getString("PLACA") == null ? "" : rset.getString("PLACA"));
				listTask.addProperty("CODMOTORISTA", rset.getString("CODMOTORISTA"));
				listTask.addProperty("MOTORISTA", rset.getString("MOTORISTA"));
				
				Pesagem pesagem = new Pesagem();

				// Weighing shared by more than one note: weights are apportioned by the note's share
				if(rset.getBigDecimal("TOTAL").compareTo(new BigDecimal(1)) >= 1 ){
					BigDecimal mediaPeso =  (rset.getBigDecimal("PESOLIQ").subtract(rset.getBigDecimal("PESOCORRIGIDO")).divide(rset.getBigDecimal("PESOLIQ"), BigDecimalUtil.MATH_CTX));
					BigDecimal mediaPesow = rset.getBigDecimal("PESOLIQ").multiply(rset.getBigDecimal("PESOROMANEIO")).divide( rset.getBigDecimal("PESOCORRIGIDO"), BigDecimalUtil.MATH_CTX);
					BigDecimal mediaPesoww = rset.getBigDecimal("PESODESCONTO").multiply(rset.getBigDecimal("PESOROMANEIO")).divide( rset.getBigDecimal("PESOCORRIGIDO"), BigDecimalUtil.MATH_CTX);
					
					pesagem.setPesoLiq(mediaPesow);
					pesagem.setPesoCorr(rset.getBigDecimal("PESOCORRIGIDO").add(rset.getBigDecimal("PESOCORRIGIDO").multiply(mediaPeso)));
					pesagem.setPesoDesc(mediaPesoww);
				}else{
					pesagem.setPesoLiq(rset.getBigDecimal("PESOLIQ")==null?BigDecimalUtil.ZERO_VALUE:rset.getBigDecimal("PESOLIQ"));			
					pesagem.setPesoCorr(rset.getBigDecimal("PESOCORRIGIDO")==null?BigDecimalUtil.ZERO_VALUE:rset.getBigDecimal("PESOCORRIGIDO"));
					pesagem.setPesoDesc(rset.getBigDecimal("PESODESCONTO")==null?BigDecimalUtil.ZERO_VALUE:rset.getBigDecimal("PESODESCONTO"));
				}

				pesagem.setTrangenia(rset.getString("TRANSGENIA")==null?"":rset.getString("TRANSGENIA"));

				listTask.addProperty("TRANGENIA", getTransgenia(pesagem.getTrangenia()));
				listTask.addProperty("PESOLIQ", pesagem.getPesoLiq());
				listTask.addProperty("PESODESCONTO", pesagem.getPesoDesc());
				listTask.addProperty("PESOCORRIGIDO", pesagem.getPesoCorr());

				
				listTaskArray.add(listTask);

				sumSaidas = sumSaidas.add(rset.getBigDecimal("QTDNEG"));
			}

			JsonObject total = new JsonObject();
			total.addProperty("TOTALSAIDAS", BigDecimalUtil.getRounded(sumSaidas, 2));
			listTaskArray.add(total);

		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
	        JdbcWrapper.closeSession(jdbc);
		}
		
		return listTaskArray;
	}

	/**
	 * Maps the transgenic code to its label. Null, empty or unlisted codes give an empty string.
	 */
	private static String getTransgenia(String sigla) {
		
		if("D".equals( sigla)){
			return "Declarado";
		}else if ( "N".equals( sigla)){
			return "Negativo";
		}else if ( "O".equals( sigla)){
			return "Positivo";
		}else if ( "P".equals( sigla)){
			return "Participante";
		}else{
			return "";
		}
		
	}

	/**
	 * Delegates to the full overload with null, false and null for the remaining arguments.
	 */
	public static JsonArray getMovimentacaoQuebraTecnica(BigDecimal numContrato) throws Exception {
		
		return getMovimentacaoQuebraTecnica(numContrato, null, false, null);
	}

	/**
	 * Lists the contract's released notes (TIPMOV 3, operation type with ARMTIPAPU 5) oldest
	 * first, then appends one last object holding only TOTALQUEBRASTEC.
	 */
	public static JsonArray getMovimentacaoQuebraTecnica(final BigDecimal numContrato, final String tiposQuebra,
			final Boolean projetarQuebraTecnica, final Timestamp dataProjetada) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		JsonArray listTaskArray = new JsonArray();
		try {
			// criei uma conexão para acessar o banco ou para você não utilizar uma conexão já aberta.
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("   CAB.NUMNOTA, ");
			sql.appendSql("   CAB.DTNEG, ");
			sql.appendSql("   ITE.QTDNEG  ");
			sql.appendSql(" FROM  ");
			sql.appendSql("   TGFCAB CAB, ");
			sql.appendSql("   TGFITE ITE  ");
			sql.appendSql(" WHERE ");
			sql.appendSql("   CAB.NUNOTA = ITE.NUNOTA ");
			sql.appendSql("   AND CAB.STATUSNOTA = 'L' ");
			sql.appendSql("   AND CAB.TIPMOV = '3' ");
			sql.appendSql(
					"   AND CAB.CODTIPOPER IN  (SELECT CODTIPOPER FROM TGFTOP WHERE ARMTIPAPU = '5' AND TIPMOV = '3' AND CODTIPOPER IS NOT NULL GROUP BY CODTIPOPER) ");
			sql.appendSql("   AND CAB.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql(" ORDER BY CAB.DTNEG ");
			sql.setNamedParameter("NUMCONTRATO", numContrato);
			rset = sql.executeQuery();
			SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
			while (rset.next()) {
				JsonObject listTask = new JsonObject();
				listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
				// DTNEG must be non-null, because SimpleDateFormat cannot format null.
				listTask.addProperty("DTNEG", formatador.format(rset.getDate("DTNEG")));
				listTask.addProperty("QTDNEG", rset.getString("QTDNEG"));
				listTaskArray.add(listTask);
			}
			String tipoQuebra = ArmazensGeraisHelper.getTipoQuebra(numContrato, jdbc);
			// Zero partner and company codes mean no filter on them, so only numContrato selects
			// the contract.
			JsonObject quebras = ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE,
					tiposQuebra, projetarQuebraTecnica, dataProjetada);
			JsonArray listQuebras = quebras.getAsJsonArray("contrato");
			BigDecimal qtd = BigDecimalUtil.ZERO_VALUE;
			// With no break entries the total stays zero.
			if (!listQuebras.isJsonNull() && listQuebras.size() > 0) {
				// Only the first contract entry is read, and the field depends on the contract's
				// break type. Example: type B reads TOTALQUEBRATRANS, and an unrecognized type
				// falls back to TOTALQUEBRA.
				JsonObject ultQuebra = listQuebras.get(0).getAsJsonObject();
				if ("R".equals(tipoQuebra)) {
					qtd = ultQuebra.get("SALDO").getAsBigDecimal();
				} else if ("T".equals(tipoQuebra)) {
					qtd = ultQuebra.get("VALORQUEBRA").getAsBigDecimal();
				} else if ("B".equals(tipoQuebra)) {
					qtd = ultQuebra.get("TOTALQUEBRATRANS").getAsBigDecimal();
				} else {
					qtd = ultQuebra.get("TOTALQUEBRA").getAsBigDecimal();
				}
			}
			JsonObject total = new JsonObject();

			// The total is rounded to two decimal places.
			total.addProperty("TOTALQUEBRASTEC", BigDecimalUtil.getRounded(qtd, 2));

			listTaskArray.add(total);

		} finally {
			// Resources are released in the finally block, so the session is closed even when a
			// query or break calculation throws.
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);

		}
		return listTaskArray;
	}

	public static JsonObject getInfoFatContQuebraTec(final BigDecimal numContrato, final BigDecimal codParc,
			final BigDecimal codEmpr)
			throws Exception {
		// Defaults to no break-type filter, no batch processing and no projection.
		return ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, codParc, codEmpr, false, Boolean.valueOf(false), null);
	}

	public static JsonObject getInfoFatContQuebraTec(final BigDecimal numContrato, final BigDecimal codParc,
			final BigDecimal codEmpr, final String tiposQuebra, final Boolean projetarQuebraTecnica, final Timestamp dataProjetada)
			throws Exception {
		return ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, codParc, codEmpr, tiposQuebra, false, projetarQuebraTecnica, dataProjetada);
	}

	public static JsonObject getInfoFatContQuebraTec(final BigDecimal numContrato, final BigDecimal codParc, final BigDecimal codEmpr,
			final boolean isProcessamentoQuebras)
			throws Exception {
		return ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, codParc, codEmpr, null, null, null, Boolean.valueOf(false),
				Boolean.valueOf(isProcessamentoQuebras), Boolean.valueOf(false), null);
	}

	public static JsonObject getInfoFatContQuebraTec(final BigDecimal numContrato, final BigDecimal codParc, final BigDecimal codEmpr,
			final String tiposQuebra, final boolean isProcessamentoQuebras, final Boolean projetarQuebraTecnica, final Timestamp dataProjetada)
			throws Exception {
		return ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, codParc, codEmpr, null, null, tiposQuebra,
				Boolean.valueOf(false), Boolean.valueOf(isProcessamentoQuebras),
				projetarQuebraTecnica, dataProjetada);
	}

	public static JsonObject getInfoFatContQuebraTec(final BigDecimal numContrato, final BigDecimal codParc, final BigDecimal codEmpr,
			final boolean isProcessamentoQuebras, final Boolean projetarQuebraTecnica, final Timestamp dataProjetada)
			throws Exception {
		return ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, codParc, codEmpr, null, null, null, Boolean.valueOf(false),
				Boolean.valueOf(isProcessamentoQuebras),
				projetarQuebraTecnica, dataProjetada);
	}

	public static JsonObject getInfoFatContQuebraTecProcessamento()
			throws Exception {
		// All-zero codes disable the contract, partner and company filters, so every contract
		// matching the batch conditions is returned.
		return ArmazensGeraisHelper.getInfoFatContQuebraTec(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, true);
	}

	public static JsonObject getInfoFatContQuebraTec(final BigDecimal numContrato, final BigDecimal codParc, final BigDecimal codEmpr,
			final Date dtInicio, final Date dtFinal, final String tiposQuebra, final Boolean isInibirQuebrasZeradas,
			final Boolean isProcessamentoQuebras)
			throws Exception {
		// A zero product skips the TCSPSC join, and a zero safra skips the CODSAF filter.
		return ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, codParc, codEmpr, BigDecimal.ZERO, dtInicio, dtFinal, tiposQuebra,
				isInibirQuebrasZeradas, isProcessamentoQuebras, BigDecimal.ZERO, Boolean.valueOf(false), null, null);
	}

	public static JsonObject getInfoFatContQuebraTec(final BigDecimal numContrato, final BigDecimal codParc, final BigDecimal codEmpr,
			final Date dtInicio, final Date dtFinal, final String tiposQuebra, final Boolean isInibirQuebrasZeradas,
			final Boolean isProcessamentoQuebras, final Boolean projetarQuebraTecnica, final Timestamp dataProjetada)
			throws Exception {
		return ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, codParc, codEmpr, BigDecimal.ZERO, dtInicio, dtFinal, tiposQuebra,
				isInibirQuebrasZeradas, isProcessamentoQuebras, BigDecimal.ZERO,
				projetarQuebraTecnica, dataProjetada, null);
	}

	public static JsonObject getInfoFatContQuebraTec(final BigDecimal numContrato, final BigDecimal codParc, final BigDecimal codEmpr,
			final BigDecimal codProd, final Date dtInicio, final Date dtFinal, final String tiposQuebra,
			final Boolean isInibirQuebrasZeradas, final Boolean isProcessamentoQuebras, final BigDecimal codSaf)
			throws Exception {
		return ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, codParc, codEmpr, codProd, dtInicio, dtFinal, tiposQuebra,
				isInibirQuebrasZeradas, isProcessamentoQuebras, codSaf, Boolean.valueOf(false), null, null);
	}

	public static JsonObject getInfoFatContQuebraTec(final BigDecimal numContrato, final BigDecimal codParc, final BigDecimal codEmpr,
			final BigDecimal codProd, final Date dtInicio, final Date dtFinal, final String tiposQuebra,
			final Boolean isInibirQuebrasZeradas, final Boolean isProcessamentoQuebras, final BigDecimal codSaf, final String optionsListGrupo)
			throws Exception {
		return ArmazensGeraisHelper.getInfoFatContQuebraTec(numContrato, codParc, codEmpr, codProd, dtInicio, dtFinal, tiposQuebra,
				isInibirQuebrasZeradas, isProcessamentoQuebras, codSaf, Boolean.valueOf(false), null, optionsListGrupo);
	}

	public static JsonObject getInfoFatContQuebraTec(final BigDecimal numContrato, final BigDecimal codParc, final BigDecimal codEmpr,
			final BigDecimal codProd, final Date dtInicio, final Date dtFinal, final String tiposQuebra,
			final Boolean isInibirQuebrasZeradas, final Boolean isProcessamentoQuebras, final BigDecimal codSaf, final Boolean projetarQuebraTecnica, final Timestamp dataProjetada, final String optionsListGrupo)
			throws Exception {
		JdbcWrapper jdbc = null;
		JsonArray listTaskArray = new JsonArray();
		NativeSql sql1 = null;
		ResultSet rset = null;
		try {
			/*
			 * Criei uma conexão para acessar o banco e assim você não utiliza uma conexão já aberta.
			 */
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql1 = new NativeSql(jdbc);

			sql1.appendSql(" SELECT ");
			sql1.appendSql(" 	CON.NUMCONTRATO, ");
			sql1.appendSql(" 	NULLVALUE(CON.DTREFQUEBRA, CON.DTCONTRATO) AS DATEREF, ");
			sql1.appendSql(" 	CON.PERCOBRAAR, CON.QUEBRATEC, ");
			sql1.appendSql(" 	NULLVALUE(CON.DTTERMINO, dbdate()) AS DTTERMINO, ");
			sql1.appendSql(" 	CON.TIPQUEBRA, CON.PERDESC, CON.UMIDPADRA, CON.TIPISENCAO, CON.COBPROQUE, CON.PERDESC, CON.DIACARENC, CON.GRUPO ");
			sql1.appendSql(" FROM TCSCON CON ");
			// A code of zero or below means no product filter. A null codProd, numContrato,
			// codParc, codEmpr or codSaf throws on compareTo.
			if (BigDecimal.ZERO.compareTo(codProd) < 0) {
				sql1.appendSql("JOIN TCSPSC PSC ON CON.NUMCONTRATO = PSC.NUMCONTRATO ");
			}

			sql1.appendSql(" WHERE CON.NUMCONTRATO IS NOT NULL ");

			if (BigDecimal.ZERO.compareTo(numContrato) < 0) {
				sql1.appendSql(" AND CON.NUMCONTRATO =:NUMCONTRATO ");
				sql1.setNamedParameter("NUMCONTRATO", numContrato);
			}

			if (BigDecimal.ZERO.compareTo(codParc) < 0) {
				sql1.appendSql(" AND CON.CODPARC =:CODPARC ");
				sql1.setNamedParameter("CODPARC", codParc);
			}

			if (BigDecimal.ZERO.compareTo(codEmpr) < 0) {
				sql1.appendSql(" AND CON.CODEMP =:CODEMP ");
				sql1.setNamedParameter("CODEMP", codEmpr);
			}
			if (tiposQuebra != null && !tiposQuebra.isEmpty()) {
				sql1.appendSql(" AND CON.TIPQUEBRA IN ( " + bindInList(sql1, "TIPQUEBRA", tiposQuebra) + " ) ");
			}

			// Unlike the other codes, any non-zero safra is filtered, including negatives.
			if (BigDecimal.ZERO.compareTo(codSaf) != 0) {
				sql1.appendSql(" AND CON.CODSAF = :CODSAF ");
				sql1.setNamedParameter("CODSAF", codSaf);
			}

			if (optionsListGrupo != null && !optionsListGrupo.isEmpty()) {
				// The parenthesis opened here is closed in both branches below. Keep them
				// balanced, or the OR would escape the other AND filters.
				sql1.appendSql(" AND (CON.GRUPO IN ( " + bindInList(sql1, "GRUPO", optionsListGrupo) + " ) ");

				// The "${NULL}" token is also bound as a literal value by bindInList. Only this
				// contains check turns it into the IS NULL condition.
				if (optionsListGrupo.contains("${NULL}")) {
					sql1.appendSql(" OR CON.GRUPO IS NULL )");
				} else {
					sql1.appendSql(")");
				}
			}
			ArmazensGeraisHelper.validaCodigoProduto(codProd, sql1);
			// Restricts CON.CODEMP to the companies the logged user's certification rule allows.
			// No clause is added when the rule returns no WHERE.
			CentralCertificacaoUtils.FiltroCentral filtroCentral = CentralCertificacaoUtils
					.buildRegraCentral(((BigDecimal) JapeSessionContext.getProperty("usuario_logado")), "Empresa", "CON", "CODEMP");
			if (filtroCentral.getWhere() != null) {
				sql1.appendSql(" AND ").appendSql(filtroCentral.getWhere());
			}

			// Batch processing only takes contracts with TIPOARM A, SITCONT A and TIPQUEBRA T.
			if (isProcessamentoQuebras) {
				sql1.appendSql(" AND CON.TIPOARM  = 'A' ");
				sql1.appendSql(" AND CON.SITCONT = 'A' ");
				sql1.appendSql(" AND CON.TIPQUEBRA = 'T' ");

			}
			// Every selected column is grouped, which collapses the duplicate contract rows the
			// TCSPSC join produces when codProd is positive.
			sql1.appendSql(" GROUP BY ");
			sql1.appendSql(" 	CON.NUMCONTRATO, ");
			sql1.appendSql(" 	CON.PERCOBRAAR, ");
			sql1.appendSql(" 	CON.QUEBRATEC, ");
			sql1.appendSql(" 	CON.TIPQUEBRA, ");
			sql1.appendSql(" 	CON.PERDESC, ");
			sql1.appendSql(" 	CON.DTREFQUEBRA, ");
			sql1.appendSql(" 	CON.DTCONTRATO ,CON.DTTERMINO ,CON.UMIDPADRA, CON.TIPISENCAO, CON.COBPROQUE ,CON.PERDESC, CON.DIACARENC, CON.GRUPO ");
			sql1.appendSql(" ORDER BY ");
			sql1.appendSql(" 	CON.NUMCONTRATO ");

			/*
			 * Executo minha query.
			 */
			rset = sql1.executeQuery();
			SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
			while (rset.next()) {

				String tipoQuebra = rset.getString("TIPQUEBRA");
				// Only contracts with a positive number produce rows. Break types other than T, B
				// and M add nothing.
				if (rset.getBigDecimal("NUMCONTRATO").compareTo(BigDecimal.ZERO) > 0) {

					if ("T".equals(tipoQuebra)) {
						listTaskArray.addAll(resultadoQuebraTecnica(
								rset, jdbc, formatador,
								isInibirQuebrasZeradas,
								projetarQuebraTecnica,
								dataProjetada));
					} else if ("B".equals(tipoQuebra)) {
						listTaskArray.addAll(resultadoQuebraTransbordo(rset.getBigDecimal("NUMCONTRATO"), jdbc, formatador, isInibirQuebrasZeradas));
					} else if ("M".equals(tipoQuebra)) {
						// A mass-break contract without a positive UMIDPADRA aborts the whole
						// listing with CORE_E07041, discarding rows already collected.
						if ((rset.getBigDecimal("UMIDPADRA") != null) && rset.getBigDecimal("UMIDPADRA").compareTo(BigDecimal.ZERO) > 0) {
							listTaskArray.addAll(resultadoQuebraMassa(
									rset.getBigDecimal("NUMCONTRATO"), jdbc,
									formatador, rset.getBigDecimal("UMIDPADRA"),
									isInibirQuebrasZeradas));
						} else {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07041",
									new Exception(A_UMIDADE_PADRAO_QUEBRA_DE_MASSA_TEM_QUE_SER_MAIOR_0));
						}
					}

				}
			}

		} finally {
			NativeSql.releaseResources(sql1);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
		JsonObject agent = new JsonObject();
		JsonObject list = new JsonObject();
		agent.addProperty("tipo", getTipoQuebra(numContrato, jdbc));

		list.add("contrato", listTaskArray);
		list.add("TIPOQUEBRA", agent);

		return list;

	}

	/**
	 * Splits a comma-separated list into bind parameters named P_<prefix>0, P_<prefix>1, … and
	 * returns their placeholders. Example: "'T', 'B'" gives ":P_TIPQUEBRA0, :P_TIPQUEBRA1", bound
	 * to T and B. A doubled quote inside quotes becomes one quote, so 'a''b' binds a'b.
	 */
	private static String bindInList(final NativeSql sql, final String prefix, final String list) {
		StringBuilder placeholders = new StringBuilder();
		int index = 0;
		int pos = 0;
		int len = list.length();
		while (pos < len) {
			while (pos < len && Character.isWhitespace(list.charAt(pos))) {
				pos++;
			}
			StringBuilder value = new StringBuilder();
			// For a quoted value, anything after the closing quote up to the next comma is
			// skipped.
			if (pos < len && list.charAt(pos) == '\'') {
				pos++;
				while (pos < len) {
					char c = list.charAt(pos++);
					if (c == '\'') {
						if (pos < len && list.charAt(pos) == '\'') {
							value.append('\'');
							pos++;
						} else {
							break;
						}
					} else {
						value.append(c);
					}
				}
				while (pos < len && list.charAt(pos) != ',') {
					pos++;
				}
			} else {
				while (pos < len && list.charAt(pos) != ',') {
					value.append(list.charAt(pos++));
				}
			}
			// Steps past the comma, so a trailing comma adds no empty parameter. A leading or
			// doubled comma does bind an empty string.
			pos++;
			String name = "P_" + prefix + index;
			if (index > 0) {
				placeholders.append(", ");
			}
			placeholders.append(':').append(name);
			// Quoted values are trimmed as well, so surrounding spaces inside the quotes are lost.
			sql.setNamedParameter(name, value.toString().trim());
			index++;
		}
		return placeholders.toString();
	}

	/**
	 * This method returns at most one JSON entry for the contract, with the mass break computed
	 * from moisture-weighted entries and exits.
	 */
	public static JsonArray resultadoQuebraMassa(BigDecimal numContrato, JdbcWrapper jdbc,
			SimpleDateFormat formatador, BigDecimal umidPad, Boolean isInibirQuebrasZeradas)
			throws Exception, SQLException {
		NativeSql sql = null;
		JsonArray listTaskArray = new JsonArray();
		ResultSet rset = null;
		ResultSet rset3 = null;
		ResultSet rset4 = null;
		boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");

		try {
			// VERIFICANDO O ÚLTIMO FATURAMENTO DA NOTA
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" MAX(CAB.DTNEG) as DATAS");
			sql.appendSql(" FROM ");
			sql.appendSql(" TGFCAB CAB, ");
			sql.appendSql(" TGFTOP TOO ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" CAB.CODTIPOPER = TOO.CODTIPOPER ");
			sql.appendSql(" AND CAB.DHTIPOPER = TOO.DHALTER ");
			sql.appendSql(" AND CAB.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql(" AND CAB.TIPMOV = '3' ");
			sql.appendSql(" AND TOO.ARMTIPAPU = '5'  ");
			sql.setNamedParameter("NUMCONTRATO", numContrato);
			Date ultiFatu = null;
			// MAX without GROUP BY always returns one row. DATAS is null when the contract has no
			// billing note.
			rset4 = sql.executeQuery();
			if (rset4.next()) {
				ultiFatu = rset4.getDate("DATAS");
			}
			// FIM VERIFICANDO O ÚLTIMO FATURAMENTO DA NOTA

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SUM(X.ENTRADAS) AS ENTRADAS,");
			sql.appendSql("       SUM(X.SAIDAS) AS SAIDAS,");
			sql.appendSql("       SUM(X.TOTALE) AS TOTALENT,");
			sql.appendSql("       SUM(X.TOTALS) AS TOTALSAI ");
			sql.appendSql("FROM");
			sql.appendSql("  (SELECT");
			sql.appendSql("     CASE");
			// The inner query groups by TIPMOV, so each inner row fills only one of ENTRADAS or
			// SAIDAS. The outer SUMs then merge them into a single row.
			sql.appendSql("         WHEN CAB.TIPMOV IN('1','N') THEN SUM(ITE.QTDNEG) ELSE 0 END AS ENTRADAS,");
			sql.appendSql("     CASE");
			sql.appendSql("         WHEN CAB.TIPMOV IN('3') THEN SUM(ITE.QTDNEG) ELSE 0 END AS SAIDAS,");

			sql.appendSql("     CASE");
			sql.appendSql("         WHEN CAB.TIPMOV IN('1','N') THEN SUM(ITE.QTDNEG *(CASE");
			// Each moisture reading is capped at :UMIDPAD before weighting. Example with UMIDPAD
			// 14: 10000 at 12 plus 20000 at 16 gives TOTALE 120000 + 280000 = 400000.
			sql.appendSql("                 WHEN CLR.RESULTADO <= :UMIDPAD THEN CLR.RESULTADO");
			sql.appendSql("                 ELSE :UMIDPAD END))");
			sql.appendSql("         ELSE 0 END AS TOTALE,");

			sql.appendSql("     CASE");
			sql.appendSql("         WHEN CAB.TIPMOV IN('3') THEN SUM(ITE.QTDNEG *(CASE");
			sql.appendSql("                 WHEN CLR.RESULTADO <= :UMIDPAD THEN CLR.RESULTADO");
			sql.appendSql("                 ELSE :UMIDPAD END))");
			sql.appendSql("         ELSE 0 END AS TOTALS");

			sql.appendSql("   FROM TGFCAB CAB");
			sql.appendSql("   LEFT JOIN TGFITE ITE ON (CAB.NUNOTA = ITE.NUNOTA)");
			sql.appendSql("   LEFT JOIN TCSCON CON ON (CAB.NUMCONTRATO = CON.NUMCONTRATO)");
			sql.appendSql("   LEFT JOIN TGACLL CLL ON (CAB.NUNOTA = CLL.NUNOTA)");
			sql.appendSql("   LEFT JOIN TGACLR CLR ON (CLR.NUCLL = CLL.NUCLL AND CLR.CODCLC = CON.CODCLC)");
			sql.appendSql("   INNER JOIN TGFTOP TIO ON (CAB.CODTIPOPER = TIO.CODTIPOPER");
			sql.appendSql("        AND CAB.DHTIPOPER = TIO.DHALTER");

			// Both branches must end with ")" because they close the ON clause opened for TGFTOP.
			// The parameter only widens the filter to ATUSALDOCONT.
			if (armControlaEstTerc) {
				sql.appendSql("        AND (TIO.ATUALEST IN('E','B') OR TIO.ATUSALDOCONT IN('E','B')))");
			} else {
				sql.appendSql("        AND TIO.ATUALEST IN('E','B'))");
			}

			sql.appendSql("   WHERE CAB.NUMCONTRATO = :NUMCONTRATO");
			sql.appendSql("     AND CAB.TIPMOV IN('1','N','3')");
			sql.appendSql("     AND ((CLR.CODCLC IS NOT NULL)");
			sql.appendSql("          OR ((CAB.TIPMOV = '1'");

			// The closing parentheses here and in the TIPMOV '3' branch balance the OR groups that
			// the WHERE clause opens.
			if (armControlaEstTerc) {
				sql.appendSql("               AND (TIO.ATUALEST = 'E' OR TIO.ATUSALDOCONT = 'E'))");
			} else {
				sql.appendSql("               AND TIO.ATUALEST = 'E')");
			}

			// An unclassified note has a null CLR.RESULTADO. In the CASE above, "NULL <= :UMIDPAD"
			// is not true, so the ELSE branch applies and its whole quantity counts at the full
			// :UMIDPAD.
			sql.appendSql("              AND CLR.RESULTADO IS NULL)");
			sql.appendSql("          OR ((CAB.TIPMOV = '3'");

			if (armControlaEstTerc) {
				sql.appendSql("               AND (TIO.ATUALEST = 'B' OR TIO.ATUSALDOCONT = 'B'))");
			} else {
				sql.appendSql("               AND TIO.ATUALEST = 'B')");
			}

			sql.appendSql("              AND CLR.RESULTADO IS NULL))");
			sql.appendSql("   GROUP BY CAB.TIPMOV) X");
			sql.setNamedParameter("NUMCONTRATO", numContrato);
			sql.setNamedParameter("UMIDPAD", umidPad);
			rset = sql.executeQuery();
			BigDecimal mediaEntradas = BigDecimalUtil.ZERO_VALUE;
			BigDecimal mediaSaidas = BigDecimalUtil.ZERO_VALUE;
			if (rset.next()) {

				if (rset.getBigDecimal("TOTALENT") != null
						&& rset.getBigDecimal("TOTALENT").compareTo(BigDecimalUtil.ZERO_VALUE) > 0
						&& rset.getBigDecimal("ENTRADAS") != null) {
					// This is the quantity-weighted average moisture. In the example, 400000 /
					// 30000 = 13.33. When there are no entries, or the total is not positive, it
					// stays zero.
					mediaEntradas = rset.getBigDecimal("TOTALENT").divide(rset.getBigDecimal("ENTRADAS"),
							BigDecimalUtil.MATH_CTX);
				}

				if (rset.getBigDecimal("TOTALSAI") != null
						&& rset.getBigDecimal("TOTALSAI").compareTo(BigDecimalUtil.ZERO_VALUE) > 0
						&& rset.getBigDecimal("SAIDAS") != null) {
					mediaSaidas = rset.getBigDecimal("TOTALSAI").divide(rset.getBigDecimal("SAIDAS"),
							BigDecimalUtil.MATH_CTX);
				}

			}

			// retorna as informações que iremos utilizar para a montagem do objeto JSON
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" 	CON.NUMCONTRATO, ");
			sql.appendSql(" 	CON.CODPARC, ");
			sql.appendSql(" 	CON.TIPQUEBRA, ");
			sql.appendSql(" 	CON.PERDESC, ");
			sql.appendSql(" 	CON.DTCONTRATO, ");
			sql.appendSql(" 	CON.DTTERMINO, ");
			sql.appendSql(" 	CON.GRUPO, ");
			sql.appendSql(" 	(SELECT NOMEPARC FROM TGFPAR WHERE CODPARC = CON.CODPARC) AS NOME, ");
			sql.appendSql(" 	PSC.CODPROD, ");
			sql.appendSql(" 	PRO.DESCRPROD ");
			sql.appendSql(" FROM ");
			sql.appendSql(" 	TCSCON CON ");
			sql.appendSql(" INNER JOIN TCSPSC PSC ON CON.NUMCONTRATO = PSC.NUMCONTRATO ");
			sql.appendSql(" INNER JOIN TGFPRO PRO ON PSC.CODPROD = PRO.CODPROD ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" 	CON.NUMCONTRATO = :NUMCONTRATO ");

			sql.setNamedParameter("NUMCONTRATO", numContrato);

			rset3 = sql.executeQuery();
			// mediaPonderada = (mediaEntradas - mediaSaidas) / (CEM_VALUE - mediaSaidas) *
			// CEM_VALUE. If mediaSaidas equals CEM_VALUE, the divisor is zero and
			// BigDecimal.divide throws ArithmeticException.
			BigDecimal mediaPonderada = mediaEntradas.subtract(mediaSaidas)
					.divide(BigDecimalUtil.CEM_VALUE.subtract(mediaSaidas), BigDecimalUtil.MATH_CTX)
					.multiply(BigDecimalUtil.CEM_VALUE);
			// Only the first contract/product row is used. A contract without a TCSPSC or TGFPRO
			// match returns an empty array.
			if (rset3.next()) {
				JsonObject listTask = new JsonObject();
				// A contract with no DTTERMINO is treated as ending today.
				listTask = popularJsonQuebras(rset3.getDate("DTTERMINO") == null ? new Date() : rset3.getDate("DTTERMINO"),
						rset3.getDate("DTCONTRATO"), formatador, rset3);

				// Once any billing note exists (TIPMOV '3' with ARMTIPAPU '5'), every figure is
				// reported as zero. With isInibirQuebrasZeradas, the contract is then left out
				// entirely.
				listTask.addProperty("UNIMEDENTRA",
						BigDecimalUtil.getRounded(ultiFatu == null ? mediaEntradas : BigDecimalUtil.ZERO_VALUE, 2));
				listTask.addProperty("UNIMEDSAIDA",
						BigDecimalUtil.getRounded(ultiFatu == null ? mediaSaidas : BigDecimalUtil.ZERO_VALUE, 2));
				listTask.addProperty("MEDIAPONDER",
						BigDecimalUtil.getRounded(ultiFatu == null ? mediaPonderada : BigDecimalUtil.ZERO_VALUE, 2));
				// This reads rset after rset3 was opened. That works because rset stays open until
				// the finally block. The outer SUM has no GROUP BY, so rset always has exactly one
				// row, with null columns when nothing matched.
				BigDecimal totalQuebra = BigDecimalUtil.getRounded(ultiFatu == null
						? getTruncarValores(
								(rset.getBigDecimal("ENTRADAS") != null ? rset.getBigDecimal("ENTRADAS")
										: BigDecimalUtil.ZERO_VALUE).multiply(mediaPonderada, BigDecimalUtil.MATH_CTX)
										.divide(BigDecimalUtil.CEM_VALUE),
								0)
						: BigDecimalUtil.ZERO_VALUE, 2);

				listTask.addProperty("TOTALQUEBRA", totalQuebra);

				listTask.addProperty("GRUPO", rset3.getString("GRUPO"));
				// The empty branch drops zero-break entries only when inhibition is requested. A
				// null Boolean here throws NullPointerException on unboxing.
				if (isInibirQuebrasZeradas && totalQuebra.compareTo(BigDecimalUtil.ZERO_VALUE) == 0) {
				} else {
					listTaskArray.add(listTask);
				}
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcUtils.closeResultSet(rset3);
			JdbcUtils.closeResultSet(rset4);
		}
		return listTaskArray;
	}

	public static JsonArray resultadoQuebraTransbordo(BigDecimal numContrato, JdbcWrapper jdbc,
			SimpleDateFormat formatador, Boolean isInibirQuebrasZeradas)
			throws Exception, SQLException {
		NativeSql sql = null;
		ResultSet rset1 = null;
		JsonArray listTaskArray = new JsonArray();

		// Resgatando o parâmetro
		// mgearmazem.controla.estoque.terceiro
		boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" 	CON.NUMCONTRATO, ");
			sql.appendSql(" 	CON.DTCONTRATO, ");
			sql.appendSql(" 	CON.DTTERMINO, ");
			sql.appendSql(" 	( ");
			sql.appendSql(" 		SELECT ");
			sql.appendSql(" 			NOMEPARC ");
			sql.appendSql(" 		FROM ");
			sql.appendSql(" 			TGFPAR ");
			sql.appendSql(" 		WHERE ");
			sql.appendSql(" 			CODPARC = CAB.CODPARC ");
			sql.appendSql(" 	) AS NOME, ");
			sql.appendSql(" 	CAB.CODPARC, ");
			sql.appendSql(" 	CON.TIPQUEBRA, ");
			sql.appendSql(" 	CON.PERDESC, ");
			sql.appendSql(
					" 	SUM(CASE WHEN (CAB.TIPMOV in ('N', '1')) THEN ITE.QTDNEG ELSE 0 END) AS ENTRADAS, ");
			sql.appendSql(" 	SUM(CASE WHEN (CAB.TIPMOV in ('3')) THEN ITE.QTDNEG ELSE 0 END) AS QUEBFAT, ");
			sql.appendSql(" 	CON.VALQUEBTRANS, ");
			sql.appendSql(" 	ITE.CODPROD, ");
			sql.appendSql(" 	PRO.DESCRPROD, ");
			sql.appendSql(" 	CON.GRUPO ");
			sql.appendSql(" FROM ");
			sql.appendSql(" 	TGFCAB CAB ");
			sql.appendSql(" 	INNER JOIN TGFITE ITE ON ITE.NUNOTA = CAB.NUNOTA ");
			sql.appendSql(" 	INNER JOIN TCSCON CON ON CON.NUMCONTRATO = CAB.NUMCONTRATO ");
			sql.appendSql(
					" 	INNER JOIN TGFTOP TIO ON CAB.CODTIPOPER = TIO.CODTIPOPER AND CAB.DHTIPOPER = TIO.DHALTER ");
			sql.appendSql(" 	INNER JOIN TGFPRO PRO ON ITE.CODPROD = PRO.CODPROD ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" 	CAB.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql(
					" 	AND ((CAB.TIPMOV in ('N', '1') AND (TIO.ATUALEST IN ('E') OR TIO.ATUSALDOCONT IN ('E'))) OR (CAB.TIPMOV = '3' AND TIO.ARMTIPAPU = '5')) ");
			// This filter is ANDed with the one above. Without the parameter, the stricter
			// ATUALEST-only condition is the one that decides.
			if (armControlaEstTerc) {
				sql.appendSql(
						" 	AND ((CAB.TIPMOV in ('N', '1') AND (TIO.ATUALEST IN ('E') OR TIO.ATUSALDOCONT IN ('E'))) OR (CAB.TIPMOV = '3' AND TIO.ARMTIPAPU = '5')) ");
			} else {
				sql.appendSql(
						" 	AND ((CAB.TIPMOV in ('N', '1') AND TIO.ATUALEST IN ('E')) OR (CAB.TIPMOV = '3' AND TIO.ARMTIPAPU = '5')) ");
			}
			sql.appendSql(" GROUP BY ");
			sql.appendSql(" 	CON.NUMCONTRATO, ");
			sql.appendSql(" 	CON.DTCONTRATO, ");
			sql.appendSql(" 	CON.DTTERMINO, ");
			sql.appendSql(" 	CAB.CODPARC, ");
			sql.appendSql(" 	CON.TIPQUEBRA, ");
			sql.appendSql(" 	CON.PERDESC, ");
			sql.appendSql(" 	CON.VALQUEBTRANS, ");
			sql.appendSql(" 	ITE.CODPROD, ");
			sql.appendSql(" 	PRO.DESCRPROD, ");
			sql.appendSql(" 	CON.GRUPO ");
			sql.setNamedParameter("NUMCONTRATO", numContrato);

			rset1 = sql.executeQuery();
			listTaskArray = popularResponseFaturamentoQuebraTransbordo(formatador, rset1, isInibirQuebrasZeradas);
		}

		finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset1);
		}
		return listTaskArray;
	}

	/**
	 * The caller owns the returned ResultSet and must close it. rsContratos must already be
	 * positioned on a row that has DATEREF, DTTERMINO and NUMCONTRATO.
	 */
	public static ResultSet resulSetQuebraTecnica(ResultSet rsContratos, JdbcWrapper jdbc,
			SimpleDateFormat formatador) throws Exception {
		// Resgatando o parâmetro
		// mgearmazem.controla.estoque.terceiro
		boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");

		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql(" SELECT ");
		sql.appendSql(" 	CON.NUMCONTRATO, ");
		sql.appendSql(" 	CON.CODPARC, ");
		sql.appendSql(" 	( ");
		sql.appendSql(" 		SELECT ");
		sql.appendSql(" 			NOMEPARC ");
		sql.appendSql(" 		FROM ");
		sql.appendSql(" 			TGFPAR ");
		sql.appendSql(" 		WHERE ");
		sql.appendSql(" 			CODPARC = CON.CODPARC ");
		sql.appendSql(" 	) AS NOME, ");
		sql.appendSql(" 	CON.PERDESC, ");
		sql.appendSql(" 	CON.QUEBRATEC, ");
		sql.appendSql(" 	CON.DIACARENC, ");
		sql.appendSql(" 	CON.FORMFATEXPREC, ");
		sql.appendSql(" 	TIO.ATUALEST, ");
		sql.appendSql(" 	CON.UMIDPADRA, ");
		sql.appendSql(" 	CON.TIPQUEBRA, ");
		sql.appendSql(" 	CON.COBPROQUE, ");
		sql.appendSql(" 	CAB.DTMOV, ");
		sql.appendSql(" 	CON.PERDESC, CON.TIPISENCAO,");
		sql.appendSql(" 	TIO.ARMTIPAPU,");
		sql.appendSql(" 	ITE.QTDNEG AS PESOTOTAL, ITE.CODPROD, PRO.DESCRPROD ");
		sql.appendSql(" FROM ");
		sql.appendSql(" 	TGFCAB CAB ");
		sql.appendSql(" 	INNER JOIN TGFITE ITE ON CAB.NUNOTA = ITE.NUNOTA ");
		sql.appendSql(
				" 	INNER JOIN TGFTOP TIO ON CAB.CODTIPOPER = TIO.CODTIPOPER AND CAB.DHTIPOPER = TIO.DHALTER ");
		sql.appendSql(" 	INNER JOIN TCSCON CON ON CON.NUMCONTRATO = CAB.NUMCONTRATO ");
		sql.appendSql(" 	INNER JOIN TGFPRO PRO ON ITE.CODPROD = PRO.CODPROD ");
		sql.appendSql(" WHERE ");
		sql.appendSql(" 	CAB.STATUSNOTA = 'L' ");
		sql.appendSql(" 	AND CAB.DTMOV >= :DATE1 AND CAB.DTMOV <= :DATE2 ");
		sql.appendSql(" 	AND CON.NUMCONTRATO = :NUMCONTRATO ");
		sql.appendSql(
				" 	AND CAB.CODTIPOPER IN (SELECT CODTIPOPER FROM TGFTOP WHERE ARMTIPAPU <> '3' OR ARMTIPAPU IS NULL) ");
		if (armControlaEstTerc) {
			sql.appendSql(" 	AND (TIO.ATUALEST IN('E','B') OR TIO.ATUSALDOCONT IN('E','B')) ");
		} else {
			sql.appendSql(" 	AND TIO.ATUALEST IN('E','B') ");
		}
		sql.appendSql(" 	AND CAB.TIPMOV IN ('N', '1', '2', '3') ");
		sql.appendSql(" GROUP BY ");
		sql.appendSql(" 	CON.NUMCONTRATO, ");
		sql.appendSql(" 	CON.CODPARC, ");
		sql.appendSql(" 	CON.PERDESC, ");
		sql.appendSql(" 	CON.DIACARENC, ");
		sql.appendSql(" 	CON.FORMFATEXPREC, ");
		sql.appendSql(" 	TIO.ATUALEST, ");
		sql.appendSql(" 	CON.QUEBRATEC, ");
		sql.appendSql(" 	CON.UMIDPADRA, ");
		sql.appendSql(" 	CON.TIPQUEBRA, ");
		sql.appendSql(" 	CON.COBPROQUE, ");
		sql.appendSql(" 	CAB.DTMOV, ");
		sql.appendSql(" 	CON.PERDESC, ");
		sql.appendSql(" 	CON.TIPISENCAO, ");
		// ITE.QTDNEG is grouped, not summed. Two items with the same quantity, date, product and
		// operation attributes collapse into one row, so that weight is counted only once.
		sql.appendSql(" 	ITE.QTDNEG, ");
		sql.appendSql(" 	TIO.ARMTIPAPU, ");
		sql.appendSql(" 	ITE.CODPROD, PRO.DESCRPROD ");

		// Rows come oldest first by DTMOV.
		sql.appendSql(" ORDER BY CAB.DTMOV ");

		sql.setNamedParameter("DATE1", convertDataTimeStamp(rsContratos.getDate("DATEREF"), true));
		sql.setNamedParameter("DATE2", convertDataTimeStamp(rsContratos.getDate("DTTERMINO"), false));
		sql.setNamedParameter("NUMCONTRATO", rsContratos.getBigDecimal("NUMCONTRATO"));
		return sql.executeQuery();
	}

	public static JsonArray resultadoQuebraTecnica(ResultSet rsContratos, JdbcWrapper jdbc,
			SimpleDateFormat formatador, Boolean isInibirQuebrasZeradas) throws Exception, SQLException {
		// This overload calls the full version with no projection and a null projected date.
		return resultadoQuebraTecnica(rsContratos, jdbc, formatador, isInibirQuebrasZeradas, false, null);
	}

	public static JsonArray resultadoQuebraTecnica(ResultSet rsContratos, JdbcWrapper jdbc,
			SimpleDateFormat formatador, Boolean isInibirQuebrasZeradas, Boolean projetarQuebraTecnica,
			Timestamp dataProjetada) throws Exception, SQLException {
		return popularResponseFaturamentoQuebra(rsContratos, formatador,
				resulSetQuebraTecnica(rsContratos, jdbc, formatador), jdbc, isInibirQuebrasZeradas,
				projetarQuebraTecnica, dataProjetada);
	}

	private static JsonArray popularResponseFaturamentoQuebraTransbordo(SimpleDateFormat formatador, ResultSet rset1, Boolean isInibirQuebrasZeradas) throws Exception
	{
		JsonObject listTask = new JsonObject();
		JsonArray listTaskArray = new JsonArray();
		
		while (rset1.next())
		{
			// A contract with no end date is treated as running until today.
			listTask = popularJsonQuebras(((rset1.getDate("DTTERMINO") == null)?new Date():rset1.getDate("DTTERMINO")), rset1.getDate("DTCONTRATO"), formatador, rset1);
			
			listTask.addProperty("TOTALENTRA",  BigDecimalUtil.getRounded(rset1.getBigDecimal("ENTRADAS"), 2));
			
			listTask.addProperty("VLQUEBRATRA", BigDecimalUtil.getRounded((null == rset1.getBigDecimal("VALQUEBTRANS")) ? BigDecimalUtil.ZERO_VALUE : rset1.getBigDecimal("VALQUEBTRANS"), 2));
    	
			// ENTRADAS * VALQUEBTRANS / 100, with null taken as zero. For example, 2000 * 1.5 /
			// 100 = 30.
			BigDecimal totalQuebraTrans = BigDecimalUtil.getRounded((getTruncarValores((rset1.getBigDecimal("ENTRADAS") != null ? rset1.getBigDecimal("ENTRADAS") : BigDecimalUtil.ZERO_VALUE ).multiply(rset1.getBigDecimal("VALQUEBTRANS") != null ?
						rset1.getBigDecimal("VALQUEBTRANS") : BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE), 0)), 2);
					
    		listTask.addProperty("TOTALQUEBRATRANS",  totalQuebraTrans);
    		listTask.addProperty("GRUPO",  rset1.getString("GRUPO"));
    		
    		// The row is fully built before this check, and is skipped only when its rounded total
    		// is exactly zero. isInibirQuebrasZeradas must not be null, since it is unboxed.
    		if (isInibirQuebrasZeradas && (totalQuebraTrans.compareTo(BigDecimalUtil.ZERO_VALUE) == 0))
    		{
    			continue;
    		}
    		
    		listTaskArray.add(listTask);
		}
		
		return listTaskArray;
	}

	private static JsonObject popularJsonQuebras(Date dataFim, Date dataInicio, SimpleDateFormat formatador, ResultSet rset1) throws SQLException
	{
		JsonObject listTask = new JsonObject();
		
		listTask.addProperty("NUMCONTRATO", rset1.getString("NUMCONTRATO"));
		listTask.addProperty("CODPARC", rset1.getString("CODPARC"));
		listTask.addProperty("NOME", rset1.getString("NOME"));
		listTask.addProperty("CODPROD", rset1.getString("CODPROD"));
		listTask.addProperty("DESCRPROD", rset1.getString("DESCRPROD"));

		// Any other PERDESC, null included, is shown as fortnightly.
		if("F".equals(rset1.getString("PERDESC")))
		{
			listTask.addProperty("PERCOBRAQUE",  FINAL_DO_CONTRATO);
		}
		else if("M".equals(rset1.getString("PERDESC")))
		{
			listTask.addProperty("PERCOBRAQUE",  MENSAL);
		}
		else if("D".equals(rset1.getString("PERDESC")))
		{
			listTask.addProperty("PERCOBRAQUE",  DIARIO);
		}
		else 
		{
			listTask.addProperty("PERCOBRAQUE",  QUINZENAL);
		}

		listTask.addProperty("TIPQUEBRA", getLabelTipoQuebra( rset1.getString("TIPQUEBRA")));
		
		listTask.addProperty("DATAINICIO", formatador.format(dataInicio));
		listTask.addProperty("DATAFINAL",  formatador.format(dataFim));
		
		return listTask;
	}

	private static String getLabelTipoQuebra(String tipo)
	{
		if("B".equals(tipo))
		{
			return QUEBRA_TRANSBORDO;
		}
		else if("M".equals(tipo))
		{
			return QUEBRA_MASSA;
		}
		else if("R".equals(tipo))
		{
			return QUEBRA_REAL;
		}
		else if("T".equals(tipo))
		{
			return QUEBRA_TECNICA;
		}
		// Unknown or null codes are labelled as exempt.
		return ISENTO;
	}

	/**
	 * Reverse of getLabelTipoQuebra. It matches on the translated labels, so it depends on the
	 * same locale bundle. Anything unmatched maps to "I".
	 */
	public static String getTipoLabelQuebra(String tipo)
	{
		if(QUEBRA_TRANSBORDO.equals(tipo))
		{
			return "B";
		}
		else if(QUEBRA_MASSA.equals(tipo))
		{
			return "M";
		}
		else if(QUEBRA_REAL.equals(tipo))
		{
			return "R";
		}
		else if(QUEBRA_TECNICA.equals(tipo))
		{
			return "T";
		}
		return "I";
	}

	private static JsonArray popularResponseFaturamentoQuebra(ResultSet rsContratos, SimpleDateFormat formatador, ResultSet rset1, JdbcWrapper jdbc, Boolean isInibirQuebrasZeradas) throws Exception
	{
		return popularResponseFaturamentoQuebra(rsContratos, formatador, rset1, jdbc, isInibirQuebrasZeradas, false, null);
	}

	private static JsonArray popularResponseFaturamentoQuebra(ResultSet rsContratos, SimpleDateFormat formatador, ResultSet rset1, JdbcWrapper jdbc, Boolean isInibirQuebrasZeradas, Boolean projetarQuebraTecnica, Timestamp dataProjetada) throws Exception
	{
		JsonObject listTask = new JsonObject();
		JsonArray listTaskArray = new JsonArray();

		BigDecimal pesoEntTotal, pesoValorTotal, pesoSaidaTotal;
		pesoEntTotal = BigDecimalUtil.ZERO_VALUE;
		pesoValorTotal = BigDecimalUtil.ZERO_VALUE;
		pesoSaidaTotal = BigDecimalUtil.ZERO_VALUE;
		
		BigDecimal numContrato = BigDecimalUtil.ZERO_VALUE;
		BigDecimal valorQuebra = BigDecimalUtil.ZERO_VALUE;;
		String perCobri = "";
		
		numContrato = rsContratos.getBigDecimal("NUMCONTRATO");
		perCobri = rsContratos.getString("PERDESC");
		// The contract rate is kept to 4 decimals, and null counts as zero.
		valorQuebra = (null != rsContratos.getBigDecimal("QUEBRATEC"))
				?BigDecimalUtil.getRounded(rsContratos.getBigDecimal("QUEBRATEC"), 4):BigDecimalUtil.ZERO_VALUE;
		
		while (rset1.next())
		{
			BigDecimal pesoTotal = (rset1.getBigDecimal("PESOTOTAL") != null) ? 
									BigDecimalUtil.getRounded(rset1.getBigDecimal("PESOTOTAL"), 2):BigDecimalUtil.ZERO_VALUE;

			// Dates come from the contract, not from the detail row.
			listTask = popularJsonQuebras(rsContratos.getDate("DTTERMINO"), rsContratos.getDate("DATEREF"), formatador, rset1);
			
			listTask.addProperty("CARENCIA", rset1.getString("DIACARENC"));
			
			listTask.addProperty("TIPISENCAO", ("P".equalsIgnoreCase(rset1.getString("TIPISENCAO"))) ? I18nServerSideBundle.getString("msgPorPeriodo", ArmazensGeraisHelper.class) : "Por dias");
			
			listTask.addProperty("VALQUEBRA", valorQuebra);
			
			listTask.addProperty("COBRARPROP", (null != rset1.getString("COBPROQUE")) && ("S".equals(rset1.getString("COBPROQUE"))) ? "Sim" : I18nServerSideBundle.getString("msgNao", ArmazensGeraisHelper.class));
	
			
			// Each row overwrites the totals rather than adding to them, so only the last entry
			// row and the last exit row reach the output.
			if("E".equalsIgnoreCase(rset1.getString("ATUALEST")))
			{
				// Recupera o peso total e valorado de entrada. 
				pesoEntTotal = BigDecimalUtil.getRounded(pesoTotal, 2);
				// Weight times the percentage over 100. For example, 1000.00 with QUEBRATEC 0.5
				// gives 1000.00 * 0.5 / 100 = 5.00. Dividing by 100 always terminates, so no
				// MathContext is needed there.
				pesoValorTotal = BigDecimalUtil.getRounded( pesoTotal.multiply( valorQuebra, BigDecimalUtil.MATH_CTX).divide( BigDecimalUtil.CEM_VALUE), 2);
			}
			else
			{
				// Nas saidas, reutiliza o valor da quebra para o calculo.
				pesoSaidaTotal = BigDecimalUtil.getRounded( pesoTotal.multiply( valorQuebra, BigDecimalUtil.MATH_CTX).divide( BigDecimalUtil.CEM_VALUE), 2);
			}
		}
		
		// listTask is the object built for the last row of rset1. If rset1 is empty, it stays an
		// empty object and pesoValorTotal stays zero, so the check further down leaves it out.
		listTask.addProperty("PESOTOTAL", pesoEntTotal);
		listTask.addProperty("TOTALENTRADAS", pesoValorTotal);
		// (entry value - exit value) * VALQUEBRA / 100. A missing VALQUEBRA counts as zero.
		listTask.addProperty("TOTAL",  pesoValorTotal.subtract(pesoSaidaTotal, BigDecimalUtil.MATH_CTX).multiply(listTask.get("VALQUEBRA") != null ? listTask.get("VALQUEBRA").getAsBigDecimal() : BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE));
		listTask.addProperty("GRUPO",  rsContratos.getString("GRUPO"));
		
		Map<String, BigDecimal> mapIsencaoQuebraPorData = getMapIsencaoQuebraPorData(jdbc, numContrato, formatador);
		
		// The detail runs up to DTTERMINO when it is in the future, otherwise up to now. DTTERMINO
		// must not be null here.
		ResultSet rset = getResultDetalheQuebraTec(rsContratos.getDate("DATEREF"), ((rsContratos.getDate("DTTERMINO").compareTo(new Date()) > 0)?rsContratos.getDate("DTTERMINO"):new Date()), numContrato, jdbc);
		
		JsonArray listTaskArrays = new JsonArray();
		
		// Com o parametro mgearmazem.apur.quebra.ped.dev ativo, a quebra e sempre tratada como comum.
		
		boolean isQuebraComum = true;
		
		// When the parameter is off, the detail rows are scanned and any COBPROQUE = S marks the
		// break as not common.
		boolean tipOperQuebra = MGECoreParameter.getParameterAsBoolean("mgearmazem.apur.quebra.ped.dev");
		
		if(tipOperQuebra)
		{
			isQuebraComum = true;
		}
		else
		{		
			/* Qualquer linha com cobranca proporcional (COBPROQUE = S) faz a quebra deixar de ser comum. */	
			while(rset.next())
			{
				if("S".equals(rset.getString("COBPROQUE")))
				{
					isQuebraComum = false;
				}
			}	
			
			// Rewinds so the detail builder reads from the first row again. The scan above left
			// the cursor after the last row, so without this the detail would see no rows. The
			// result set must be scrollable.
			rset.beforeFirst();
		}
		
		listTaskArrays = popularResponseFaturamentoDetalheQuebraTecnica(rsContratos.getDate("DTTERMINO"), rsContratos.getDate("DATEREF"), new SimpleDateFormat("dd/MM/yyyy"), rset, perCobri, isQuebraComum, projetarQuebraTecnica, dataProjetada, mapIsencaoQuebraPorData);
	
		// An empty detail means there is no balance, so the value is zero.
		BigDecimal valorQuebraFinal = (listTaskArrays.getAsJsonArray().size() > 0) ? getSaldoUltimaQuebra(listTaskArrays):BigDecimalUtil.ZERO_VALUE;
	
		listTask.addProperty("VALORQUEBRA", valorQuebraFinal);
		
		BigDecimal saldoQuebra = (listTaskArrays.getAsJsonArray().size() > 0) ? getSaldoUltimaQuebra(listTaskArrays):BigDecimalUtil.ZERO_VALUE;
		
		listTask.addProperty("VALORQUEBRAAPUR", getTruncarValores(saldoQuebra, 0));
		
		// The contract is listed only when the entry value is positive. When zero breaks are
		// inhibited, its final value rounded to 2 places must also be non-zero.
		if(pesoValorTotal.compareTo(BigDecimalUtil.ZERO_VALUE) > 0 && ((!isInibirQuebrasZeradas) || (BigDecimalUtil.getRounded(valorQuebraFinal, 2).compareTo(BigDecimalUtil.ZERO_VALUE) != 0)))
		{
			listTaskArray.add(listTask);
		}
		
		return listTaskArray;
		
	}

	/**
	 * Integer division drops partial days. For example, 36 hours gives 1. If data4 is before data3
	 * the result is negative.
	 */
	private static int diferencaDatasEmDias(Calendar data3, Calendar data4)
	{
		long diff = data4.getTimeInMillis() - data3.getTimeInMillis();
		long diffDays = diff / (24 * 60 * 60 * 1000);

		return (int) diffDays;
	}

	private static JsonArray popularResponseFaturamentoDetalheQuebraTecnica( Date dataFim, Date dataInicio, SimpleDateFormat formatador, ResultSet rset1, String perQuebra, boolean isQuebraComun) throws Exception
	{
		return popularResponseFaturamentoDetalheQuebraTecnica(dataFim, dataInicio, formatador, rset1, perQuebra, isQuebraComun, false, null, null);
	}

	private static JsonArray popularResponseFaturamentoDetalheQuebraTecnica( Date dataFim, Date dataInicio, SimpleDateFormat formatador, ResultSet rset1, String perQuebra, boolean isQuebraComun, Boolean projetarQuebraTecnica, Timestamp dtProjetada, Map<String, BigDecimal> mapIsencaoQuebraPorData) throws Exception {

		JsonArray listTaskArray = new JsonArray();
		List<ApuracaoQubrTec> apuracoes = popularResponseFaturamentoDetalheQuebraTecnica2(dataFim, dataInicio, formatador, rset1, perQuebra, isQuebraComun);
		if (apuracoes.size() > 0) {
			// This uses ApuracaoQubrTec's natural order. The first element seeds the period start
			// (its movement date) and the first period end (its dataInicio).
			Collections.sort(apuracoes);
			boolean isPrimeiraQuebra = true;
			Calendar dtFinal = new GregorianCalendar();
			Calendar dtInicio = new GregorianCalendar();
			dtInicio.setTimeInMillis(apuracoes.size() > 0 ? apuracoes.get(0).getDataMov().getTime() : new Date().getTime());
			dtFinal.setTimeInMillis(apuracoes.size() > 0 ? apuracoes.get(0).dataInicio.getTime() : new Date().getTime());
			Calendar dtHoje = new GregorianCalendar();
			Calendar dtHojes = new GregorianCalendar();
			if (projetarQuebraTecnica) {
				dtHoje.setTime(dtProjetada);
				if ("Q".equals(perQuebra)) {
					// Day/16 is 0 for days 1-15 and 1 for days 16-31. Stepping until it changes
					// lands on the 16th or on the 1st of the next month, which is the start of the
					// next fortnight.
					int quinzena = dtHoje.get(Calendar.DAY_OF_MONTH)/16;
					while (quinzena == dtHoje.get(Calendar.DAY_OF_MONTH)/16) {
						dtHoje.add(Calendar.DAY_OF_MONTH, 1);
					}
				} else if ("M".equals(perQuebra)) {
					dtHoje.setTimeInMillis(TimeUtils.getMonthEnd(dtHoje.getTimeInMillis()));
					dtHoje.add(Calendar.DATE,1);
				}
				dtHojes.setTime(dtProjetada);
			} else {
				// Without a projection, periods run up to today plus 16 days, but dtHojes stays at
				// today, so Quebra rows are only produced for periods that close by today.
				dtHoje.add(Calendar.DAY_OF_MONTH, 16);
			}
			Calendar dtInicioAux = new GregorianCalendar();
			dtInicioAux.setTimeInMillis(apuracoes.size() > 0 ? apuracoes.get(0).getDataMov().getTime() : new Date().getTime());
			// Clamping dtFinal guarantees the period loop runs at least once.
			if (dtHoje.compareTo(dtFinal) < 0) {
				dtFinal.setTimeInMillis((dtHoje.getTimeInMillis()));
			}
			BigDecimal saldo = BigDecimalUtil.ZERO_VALUE;
			BigDecimal saldoAux = BigDecimalUtil.ZERO_VALUE;
			BigDecimal quebraAcum = BigDecimalUtil.ZERO_VALUE;
			BigDecimal quebraAnt = BigDecimalUtil.ZERO_VALUE;
			Calendar dtMov = new GregorianCalendar();
			Calendar dtProj = new GregorianCalendar();
			BigDecimal vlrQuebraAcu = BigDecimalUtil.ZERO_VALUE;

			// Each pass covers the half-open period [dtInicio, dtFinal) and then advances both
			// bounds by one period of perQuebra.
			while (dtHoje.compareTo(dtFinal) >= 0) {
				for (ApuracaoQubrTec apuracaoQubrTec : apuracoes) {
					dtMov.setTimeInMillis(apuracaoQubrTec.getDataMov().getTime());
					dtProj.setTimeInMillis(apuracaoQubrTec.getDataProj().getTime());
					// The balance uses the projected date, while the listed movement rows use the
					// movement date.
					if ((dtInicio.compareTo(dtProj) <= 0) && (dtFinal.compareTo(dtProj) > 0)) {
						saldoAux = saldoAux.add(getTruncarValores(apuracaoQubrTec.getQtdEntrada().subtract(apuracaoQubrTec.getQtdSaida()), 0));
					}
					if ((dtInicio.compareTo(dtMov) <= 0) && (dtFinal.compareTo(dtMov) > 0)) {
						JsonObject listTask = new JsonObject();
						listTask.addProperty("NUNOTA", apuracaoQubrTec.getNuNota());
						listTask.addProperty("NUMNOTA", apuracaoQubrTec.getNumNota());
						listTask.addProperty("QUEBRA", "");
						listTask.addProperty("DTMOV", formatador.format(apuracaoQubrTec.getDataMov()));
						listTask.addProperty("DTPROJ", formatador.format(apuracaoQubrTec.getDataProj()));
						listTask.addProperty("DTINIC", formatador.format(apuracaoQubrTec.getDataInicio()));
						listTask.addProperty("DTFINAL", formatador.format(apuracaoQubrTec.getDataFinal()));
						listTask.addProperty("PESOTOTALENTRADAS", apuracaoQubrTec.getQtdEntrada());
						listTask.addProperty("VALORDIA", "");
						listTask.addProperty("DIA", apuracaoQubrTec.getQtdDia());
						listTask.addProperty("PROXQUE", apuracaoQubrTec.getVlrProxQ());
						listTask.addProperty("PESOTOTALSAIDAS", apuracaoQubrTec.getQtdSaida());
						listTask.addProperty("MOVIMENTO", apuracaoQubrTec.getTipMov());
						// Nota Quebra rows move the accumulated quebra but leave the saldo
						// unchanged.
						if ("Nota Quebra".equalsIgnoreCase(apuracaoQubrTec.getTipMov())) {
							vlrQuebraAcu = vlrQuebraAcu.subtract(getTruncarValores(apuracaoQubrTec.getQtdSaida(),0));
							listTask.addProperty("QUEBRACUM", vlrQuebraAcu);
						} else if (SAIDAS.equalsIgnoreCase(apuracaoQubrTec.getTipMov())) {
							quebraAcum = quebraAcum.subtract(getTruncarValores(apuracaoQubrTec.getVlrQuebra(),0));
							listTask.addProperty("QUEBRACUM", "");
							saldo = saldo.add(getTruncarValores(apuracaoQubrTec.getQtdEntrada().subtract(apuracaoQubrTec.getQtdSaida()),0));
						} else {
							quebraAnt = quebraAnt.add(apuracaoQubrTec.getVlrQuebra() != null ? apuracaoQubrTec.getVlrQuebra() : BigDecimalUtil.ZERO_VALUE);
							quebraAcum = quebraAcum.add(getTruncarValores(apuracaoQubrTec.getVlrQuebra() != null ? apuracaoQubrTec.getVlrQuebra() : BigDecimalUtil.ZERO_VALUE,0));
							saldo = saldo.add(getTruncarValores(apuracaoQubrTec.getQtdEntrada().subtract(apuracaoQubrTec.getQtdSaida()),0));
						}
						listTask.addProperty("SALDO", saldo);
						listTaskArray.add(listTask);
					}
				}
				// A Quebra row is only produced once the period has closed on or before today or
				// the projected date.
				if (dtHojes.compareTo(dtFinal) >= 0) {
					JsonObject listTask = new JsonObject();
					listTask.addProperty("NUNOTA", "");
					listTask.addProperty("NUMNOTA", "");
					BigDecimal totalQueTec= BigDecimalUtil.ZERO_VALUE;
					Date dataMovimento = new Date(dtFinal.getTimeInMillis());
					if (saldo.compareTo(BigDecimal.ZERO) > 0) { // Não havendo saldo não há que se cobrar quebra
						totalQueTec = getTruncarValores(ArmazensGeraisHelper.sumQuebras(apuracoes, new Date(dtInicioAux.getTimeInMillis()), new Date(dtFinal.getTimeInMillis()), new Date(dtInicio.getTimeInMillis()), isPrimeiraQuebra, isQuebraComun, mapIsencaoQuebraPorData, formatador),2);
						log.debug("Procurando DTMOV no map de isencao: " + dataMovimento);
						if (mapIsencaoQuebraPorData != null && mapIsencaoQuebraPorData.get(formatador.format(dataMovimento)) != null) {
							// Se houver isenção para esta movimentação, tratar este valor
							BigDecimal vlrIsencao = mapIsencaoQuebraPorData.get(formatador.format(dataMovimento));
							listTask.addProperty("QUEBRAISENTA", vlrIsencao); // Preenchendo campo com quebra desta data isenta

							// Descontar a quebra isenta do acumulado e somá-la ao saldo
							vlrQuebraAcu = vlrQuebraAcu.subtract(vlrIsencao);
							saldo = saldo.add(vlrIsencao);
						}
					}

					listTask.addProperty("QUEBRA", totalQueTec);

					vlrQuebraAcu = vlrQuebraAcu.add(totalQueTec);
					saldo = saldo.subtract(totalQueTec);
					saldoAux = saldoAux.subtract(totalQueTec);
					listTask.addProperty("QUEBRACUM", vlrQuebraAcu);
					listTask.addProperty("SALDO", saldo);
					listTask.addProperty("DTMOV", formatador.format(dataMovimento));
					listTask.addProperty("DTPROJ", "");
					listTask.addProperty("DTINIC", formatador.format(dataMovimento));
					listTask.addProperty("DTFINAL", "");
					listTask.addProperty("PESOTOTALENTRADAS", "");
					listTask.addProperty("VALORDIA", "");
					listTask.addProperty("DIA", "");
					listTask.addProperty("PESOTOTALSAIDAS", "");
					listTask.addProperty("MOVIMENTO", "Quebra");
					// This is cleared after the first closed period even if its quebra row was
					// dropped, so later periods use the non-first branch of sumQuebras.
					isPrimeiraQuebra = false;

					quebraAnt = BigDecimalUtil.ZERO_VALUE;
					// Saldo, the accumulated quebra and any isenção adjustment are applied even
					// when this row is not added because the quebra is zero.
					if (totalQueTec.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
						listTaskArray.add(listTask);
					}
				}
				dtInicio.setTimeInMillis(dtFinal.getTimeInMillis());
				// D and F advance one day, Q advances to the next fortnight start, and any other
				// value advances to the first day of the next month.
				if ("D".equals(perQuebra)||"F".equals(perQuebra)) {
					dtFinal.add(Calendar.DAY_OF_MONTH, 1);
				} else if ("Q".equals(perQuebra)) {
					int quinzena = dtFinal.get(Calendar.DAY_OF_MONTH)/16;
					while (quinzena == dtFinal.get(Calendar.DAY_OF_MONTH)/16) {
						dtFinal.add(Calendar.DAY_OF_MONTH, 1);
					}
				} else {
					dtFinal.setTimeInMillis(TimeUtils.getMonthEnd(dtFinal.getTimeInMillis()));
					dtFinal.add(Calendar.DATE,1);
				}

			}
		}
		return listTaskArray;
	}

	private static Map<String, BigDecimal> getMapIsencaoQuebraPorData(JdbcWrapper jdbc, BigDecimal numContrato, SimpleDateFormat formatador) throws Exception {
		NativeSql sqlIsencao = null;
		ResultSet resultSet = null;
		// Carregar todos os dados de isenção para montar o MAP
		Map<String, BigDecimal> mapIsencaoQuebraPorData = new HashMap<String, BigDecimal>();

		try {
			sqlIsencao = new NativeSql(jdbc);
			sqlIsencao.loadSql(ArmazensGeraisHelper.class, "ArmazensGeraisHelper_queIsencaoQuebraPorData.sql");
			sqlIsencao.setNamedParameter("NUMCONTRATO", numContrato);
			resultSet = sqlIsencao.executeQuery();

			while (resultSet.next()) {
				// Keys are built with the same formatter the callers use for lookups. Rows with
				// the same formatted date are summed.
				String dtApur = formatador.format(resultSet.getDate("DTAPUR"));
				log.debug("Isencao quebra: DTAPUR " + dtApur);
				//Se já existe esta chave no Map, então somar o valor atual a outro
				if (mapIsencaoQuebraPorData.get(dtApur)!= null) {
					mapIsencaoQuebraPorData.put(dtApur, mapIsencaoQuebraPorData.get(dtApur).add(resultSet.getBigDecimal("QTDISENTAR")));
				} else {
					mapIsencaoQuebraPorData.put(dtApur, resultSet.getBigDecimal("QTDISENTAR"));
				}
			}
		} finally {
			NativeSql.releaseResources(sqlIsencao);
			JdbcUtils.closeResultSet(resultSet);
		}
		return mapIsencaoQuebraPorData;
	}

	private static boolean isExisteQuebraPorPeriodo(List<ApuracaoQubrTec> apuracoes, Date dataFim, Date dataInicio) {

		boolean isExist = false;

		for (ApuracaoQubrTec apuracaoQubrTec : apuracoes) {
			// This is true as soon as any ENTRADA has a projected date strictly before dataFim.
			if (dataFim.compareTo(apuracaoQubrTec.getDataProj()) > 0) {
				if ("ENTRADA".equalsIgnoreCase(apuracaoQubrTec.getTipMov())) {
					isExist= true;
				}
			}
		}

		return isExist;
	}

	/**
	 * Calcula o valor da quebra em cima do período
	 */
	private static BigDecimal sumQuebras(List<ApuracaoQubrTec> apuracoes, Date dataAnt, Date dataFim, Date dataInicio,
                                         boolean isPrimeiraQ, boolean isQuebraComun, Map<String, BigDecimal> mapIsencaoQuebraPorData, SimpleDateFormat formatador) {
		BigDecimal total = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totals = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totalds = BigDecimalUtil.ZERO_VALUE;
		Calendar dtIniciosss=new GregorianCalendar();
		dtIniciosss.setTimeInMillis(dataInicio.getTime());
		dtIniciosss.add(Calendar.DATE, -16);

		List<ApuracaoQubrTec> apuracoesQuebradas = new ArrayList<ApuracaoQubrTec>();

		if (isQuebraComun) {//Quebra comum
			for (ApuracaoQubrTec apuracaoQubrTec : apuracoes) {
				BigDecimal qTec = BigDecimalUtil.ZERO_VALUE;
				// In common quebra, every row projected before dataFim is charged each period:
				// quantity times perQuebra / 100, added for entries and subtracted otherwise.
				if (dataFim.compareTo(apuracaoQubrTec.getDataProj()) > 0) {
					apuracoesQuebradas.add(apuracaoQubrTec);
					if ("ENTRADA".equalsIgnoreCase(apuracaoQubrTec.getTipMov())) {
						qTec = apuracaoQubrTec.getQtdEntrada()
								.multiply(apuracaoQubrTec.getPerQuebra() != null ? apuracaoQubrTec.getPerQuebra() : BigDecimalUtil.ZERO_VALUE , MATH_CTX)
								.divide(BigDecimalUtil.CEM_VALUE, MATH_CTX);
						total = total.add(qTec);
						// Atualizar para o cálculo da quebra acumulada. Como já foi calculado, remover quebra da entrada
						apuracaoQubrTec.setQtdEntrada(apuracaoQubrTec.getQtdEntrada().subtract(qTec));
					} else {
						qTec = apuracaoQubrTec.getQtdSaida()
								.multiply(apuracaoQubrTec.getPerQuebra() != null ? apuracaoQubrTec.getPerQuebra() : BigDecimalUtil.ZERO_VALUE, MATH_CTX)
								.divide(BigDecimalUtil.CEM_VALUE, MATH_CTX);
						total = total.subtract(qTec);
						// Atualizar para o cálculo da quebra acumulada. Como já foi calculado, remover quebra da saída
						if (apuracaoQubrTec.isTipIsensao()) {
							if (isExisteQuebraPorPeriodo(apuracoes, dataFim, apuracaoQubrTec.getDataMov())) {
								apuracaoQubrTec.setQtdSaida(apuracaoQubrTec.getQtdSaida().subtract(qTec));
							}
						} else {
							apuracaoQubrTec.setQtdSaida(apuracaoQubrTec.getQtdSaida().subtract(qTec));
						}
					}
				}
			}
		} else {
			for (ApuracaoQubrTec apuracaoQubrTec : apuracoes) {
				// The first quebra reaches back to the earliest movement. Later periods only take
				// rows projected inside [dataInicio, dataFim).
				if (isPrimeiraQ && dataAnt.compareTo(apuracaoQubrTec.getDataProj()) <= 0 && dataFim.compareTo(apuracaoQubrTec.getDataProj()) > 0) { // Como é primeira quebra, considerar desde os dados anteriores
					totals = apuracaoQubrTec.getVlrQuebra() != null ? apuracaoQubrTec.getVlrQuebra() : BigDecimalUtil.ZERO_VALUE;
					if ("ENTRADA".equalsIgnoreCase(apuracaoQubrTec.getTipMov())) {
						total = total.add(totals);
					} else {
						total = total.subtract(totals);
					}
					apuracoesQuebradas.add(apuracaoQubrTec);
				} else if ((dataInicio.compareTo(apuracaoQubrTec.getDataProj()) <= 0) && (dataFim.compareTo(apuracaoQubrTec.getDataProj()) > 0)) {

					totals = apuracaoQubrTec.getVlrQuebra() != null ? apuracaoQubrTec.getVlrQuebra() : BigDecimalUtil.ZERO_VALUE;
					if ("ENTRADA".equalsIgnoreCase(apuracaoQubrTec.getTipMov())) {
						total = total.add(totals);
					} else {
						total = total.subtract(totals);
					}
				}
				totals = BigDecimalUtil.ZERO_VALUE;
			}
			// Later periods also charge rows projected in [dataAnt, dataInicio) on the quantity
			// net of their VlrQuebra. A null VlrQuebra is taken as 1 here.
			if (!isPrimeiraQ) {
				BigDecimal totalQuebTecn = BigDecimalUtil.ZERO_VALUE;
				for (ApuracaoQubrTec apuracaoQubrTec : apuracoes) {
					BigDecimal vlrQueTec = BigDecimalUtil.ZERO_VALUE;
					if ((dataAnt.compareTo(apuracaoQubrTec.getDataProj()) <= 0)	&& (dataInicio.compareTo(apuracaoQubrTec.getDataProj()) > 0)) {
						if ("ENTRADA".equalsIgnoreCase(apuracaoQubrTec.getTipMov())) {

							if ((dataInicio.compareTo(apuracaoQubrTec.getDataProj()) <= 0) && (dataInicio.compareTo(apuracaoQubrTec.getDataProj()) > 0)) {
								vlrQueTec = apuracaoQubrTec.getVlrQuebra();
							} else {
								vlrQueTec = (apuracaoQubrTec.getQtdEntrada() != null ? apuracaoQubrTec.getQtdEntrada() : BigDecimalUtil.ZERO_VALUE)
										.subtract((apuracaoQubrTec.getVlrQuebra() != null ? apuracaoQubrTec.getVlrQuebra() : new BigDecimal(1)))
										.multiply(apuracaoQubrTec.getPerQuebra() != null ? apuracaoQubrTec.getPerQuebra() : BigDecimalUtil.ZERO_VALUE, MATH_CTX)
										.divide(BigDecimalUtil.CEM_VALUE, MATH_CTX);
							}
							totalQuebTecn = totalQuebTecn.add(vlrQueTec);
							apuracaoQubrTec.setQtdEntrada(apuracaoQubrTec.getQtdEntrada().subtract(vlrQueTec));
						} else {
							// SAIDAS rows are charged on their entry quantity, and other non-entry
							// rows on their saída quantity.
							vlrQueTec =	((SAIDAS.equalsIgnoreCase(apuracaoQubrTec.getTipMov())) ?  
									(apuracaoQubrTec.getQtdEntrada() != null ? apuracaoQubrTec.getQtdEntrada() : BigDecimalUtil.ZERO_VALUE)
									:(apuracaoQubrTec.getQtdSaida() != null ? apuracaoQubrTec.getQtdSaida() : BigDecimalUtil.ZERO_VALUE))
									.subtract((apuracaoQubrTec.getVlrQuebra() != null ? apuracaoQubrTec.getVlrQuebra() : new BigDecimal(1)))
									.multiply(apuracaoQubrTec.getPerQuebra() != null ? apuracaoQubrTec.getPerQuebra() : BigDecimalUtil.ZERO_VALUE, MATH_CTX)
									.divide(BigDecimalUtil.CEM_VALUE, MATH_CTX);
							totalQuebTecn = totalQuebTecn.subtract(vlrQueTec);
							apuracaoQubrTec.setQtdSaida(apuracaoQubrTec.getQtdSaida().subtract(vlrQueTec));
						}
						totalds = totalds.add(vlrQueTec);
						apuracoesQuebradas.add(apuracaoQubrTec);
					}
				}
				total = total.add(totalQuebTecn);
			}
		}

		// SE houver isenção, somar o valor nas entradas e subtrair nas saídas, para reduzir o valor cobrado em quebra
		if (!apuracoesQuebradas.isEmpty()) {

			if (mapIsencaoQuebraPorData != null && mapIsencaoQuebraPorData.get(formatador.format(dataFim)) != null) {
				BigDecimal vlrIsencaoAcumulado = mapIsencaoQuebraPorData.get(formatador.format(dataFim));

				// The isenção for the period's end date is split evenly over every row that
				// entered the quebra. For example, 10 over 4 rows gives 2.5 each. Rows that are
				// neither ENTRADA nor SAIDAS still count in the divisor but receive no share.
				BigDecimal vlrIsencaoRateado = vlrIsencaoAcumulado.divide(BigDecimal.valueOf(apuracoesQuebradas.size()), MATH_CTX);
				for (ApuracaoQubrTec apuracao: apuracoesQuebradas) {
					if ("ENTRADA".equalsIgnoreCase(apuracao.getTipMov())) {
						apuracao.setQtdEntrada(apuracao.getQtdEntrada().add(vlrIsencaoRateado));
					} else if (SAIDAS.equalsIgnoreCase(apuracao.getTipMov())) {

						// Na quebra comum, saídas de isenção só recebem o desconto se houver entrada já quebrada no período
						if (!isQuebraComun || (!apuracao.isTipIsensao() || isExisteQuebraPorPeriodo(apuracoes, dataFim, apuracao.getDataMov()))) {
							apuracao.setQtdSaida(apuracao.getQtdSaida().subtract(vlrIsencaoRateado));
						}
					}
				}
			}
		}

		// The total is returned untruncated, but only when its 2-decimal truncation is positive,
		// so 0.004 counts as zero and no Quebra row is emitted for it.
		return BigDecimalUtil.truncate(total, 2).compareTo(BigDecimal.ZERO) > 0 ? total : BigDecimalUtil.ZERO_VALUE;
	}

    /**
     * rset11 is read in several passes and rewound with beforeFirst, so it must be scrollable;
     * JDBC throws for forward-only result sets. perQuebra "Q" means fortnightly periods, "D" and
     * "F" are day-based, and any other value is treated as monthly. The returned rows are sorted
     * by NUNOTA.
     */
    private static List<ApuracaoQubrTec> popularResponseFaturamentoDetalheQuebraTecnica2(Date dataFim, Date dataInicio, SimpleDateFormat formatador, ResultSet rset11, String perQuebra, boolean isQuebraComun) throws Exception {
        List<ApuracaoQubrTec> apuracoes = new ArrayList<>();
        Calendar dtAux = new GregorianCalendar();
        dtAux.setTimeInMillis(dataInicio.getTime());
        // The window start sits one day before dataInicio, so a movement dated on dataInicio falls
        // inside the first (dtInicio, dtFinal] window.
        dtAux.add(Calendar.DATE, -1);
        Calendar dtInicio = new GregorianCalendar();
        dtInicio.setTimeInMillis(dtAux.getTimeInMillis());
        Calendar dtFinal = new GregorianCalendar();
        Calendar dtFinalAux = new GregorianCalendar();
        dtFinal.setTimeInMillis(dataInicio.getTime());
        dtFinalAux.setTimeInMillis(dataInicio.getTime());
        Calendar dtHoje = new GregorianCalendar();
        Calendar dtPrimeiraQueForCarencia = new GregorianCalendar();
        dtHoje.setTimeInMillis(TimeUtils.getToday());
        BigDecimal totalEntr = BigDecimalUtil.ZERO_VALUE;
        BigDecimal vlrQuebra;
        BigDecimal totalGeral = BigDecimalUtil.ZERO_VALUE;
        BigDecimal valorQuebra = BigDecimalUtil.ZERO_VALUE;
        int dias;
        BigDecimal qtdRegistos = BigDecimalUtil.ZERO_VALUE;
        boolean isPrimeiro = true;
        BigDecimal periodoCob = BigDecimalUtil.ZERO_VALUE;
        BigDecimal tipOperQuebra = (BigDecimal) MGECoreParameter.getParameter("mgearmazem.gerar.nf.top.quebra");
        Calendar dtMovs = new GregorianCalendar();
        Calendar dtCarenciaPeriodo = new GregorianCalendar();
        boolean isPedidoApurQuebra = MGECoreParameter.getParameterAsBoolean("mgearmazem.apur.quebra.ped.dev");
        BigDecimal tipOper;
        String tipoIsencao = "D";
        BigDecimal ttt;
        BigDecimal totalGeralDias;
        BigDecimal totalProxQue;
        // Only the first row sets the reference movement date and grace. The remaining rows are
        // read but ignored, and this pass leaves the cursor after the last row.
        while (rset11.next()) {
            if (isPrimeiro) {
                dtMovs.setTimeInMillis(rset11.getDate("DTMOV").getTime());
                // With exemption "P", DIACARENC counts whole periods and is applied per row
                // further down, so no grace days are added here. Otherwise a null or negative
                // DIACARENC becomes 0 days.
                if ("P".equalsIgnoreCase(rset11.getString("TIPISENCAO")) && !BigDecimalUtil.isNullOrZero(rset11.getBigDecimal("DIACARENC"))) {
                    periodoCob = BigDecimalUtil.ZERO_VALUE;
                    tipoIsencao = "P";
                } else {
                    periodoCob = rset11.getBigDecimal("DIACARENC") != null && rset11.getBigDecimal("DIACARENC").compareTo(BigDecimalUtil.ZERO_VALUE) >= 0 ? rset11.getBigDecimal("DIACARENC") : BigDecimalUtil.ZERO_VALUE;
                }
                isPrimeiro = false;
            }
        }
        // When this parameter is on, grace days are always dropped and every row is flagged
        // exempt.
        if (isPedidoApurQuebra) {
            periodoCob = BigDecimalUtil.ZERO_VALUE;
        }
        // day of month / 16 tells the fortnight: 0 for days 1-15, 1 for days 16-31
        if (!"D".equals(perQuebra) && !"F".equals(perQuebra)) {
            // Moves to the first day of the next fortnight. Example: Mar 10 plus 3 grace days
            // gives Mar 13 (index 0), which advances to Mar 16. From Mar 20 (index 1) it advances
            // to Apr 1.
            if ("Q".equals(perQuebra)) {
                dtMovs.add(Calendar.DATE, periodoCob.intValue());
                dtPrimeiraQueForCarencia.setTimeInMillis(dtMovs.getTimeInMillis());
                int quinzena = dtPrimeiraQueForCarencia.get(Calendar.DATE) / 16;
                while (quinzena == dtPrimeiraQueForCarencia.get(Calendar.DATE) / 16) {
                    dtPrimeiraQueForCarencia.add(Calendar.DATE, 1);
                }
            } else {
                // In monthly mode the start ends up as the first day of the month after
                // dataInicio's month, because the next two lines replace the value.
                dtMovs.add(Calendar.DATE, periodoCob.intValue());
                dtPrimeiraQueForCarencia.setTimeInMillis(dtMovs.getTimeInMillis());
                dtPrimeiraQueForCarencia.setTimeInMillis(TimeUtils.getMonthEnd(dtFinal.getTimeInMillis()));
                dtPrimeiraQueForCarencia.add(Calendar.DATE, 1);
            }
        } else {
            // Day-based start is the day after movement plus grace. Example: Mar 10 with 5 grace
            // days gives Mar 16.
            dtPrimeiraQueForCarencia.setTimeInMillis(dtMovs.getTimeInMillis());
            dtPrimeiraQueForCarencia.add(Calendar.DATE, periodoCob.intValue() + 1);
        }
        // Only for day-based exemption: a reference date past the end of dataInicio's period is
        // pulled back to the start of the following period.
        if (!"D".equals(perQuebra) && !"F".equals(perQuebra) && "D".equalsIgnoreCase(tipoIsencao)) {
            if ("Q".equals(perQuebra)) {
                int quinzena = dtFinalAux.get(Calendar.DATE) / 16;
                while (quinzena == dtFinalAux.get(Calendar.DATE) / 16) {
                    dtFinalAux.add(Calendar.DATE, 1);
                }
            } else {
                dtFinalAux.setTimeInMillis(TimeUtils.getMonthEnd(dtFinalAux.getTimeInMillis()));
                dtFinalAux.add(Calendar.DATE, 1);
            }
            if (dtFinalAux.compareTo(dtMovs) == -1) {
                dtMovs.setTimeInMillis(dtFinalAux.getTimeInMillis());
            }
        }
        // Clears hour, minute and second so the start date compares with movement dates by day.
        dtPrimeiraQueForCarencia.set(Calendar.HOUR_OF_DAY, 0);
        dtPrimeiraQueForCarencia.set(Calendar.MINUTE, 0);
        dtPrimeiraQueForCarencia.set(Calendar.SECOND, 0);
        // Rewinds the cursor that the first pass consumed.
        rset11.beforeFirst();
        Calendar dtIniciosss = new GregorianCalendar();
        Calendar dtIniciosssss = new GregorianCalendar();
        Calendar dtFinals = new GregorianCalendar();
        dtIniciosss.setTimeInMillis(dtFinal.getTimeInMillis());
        dtIniciosssss.setTimeInMillis(dtFinal.getTimeInMillis());
        dtFinals.setTimeInMillis(dtFinal.getTimeInMillis());
        dtIniciosss.add(Calendar.DATE, periodoCob.intValue());
        int quinzena2 = dtIniciosss.get(Calendar.DATE) / 16;
        quinzena2 = dtIniciosssss.get(Calendar.DATE) / 16;
        while (quinzena2 == dtIniciosssss.get(Calendar.DATE) / 16) {
            dtIniciosssss.add(Calendar.DATE, 1);
        }
        Calendar dtMov2;
        while (quinzena2 == dtIniciosss.get(Calendar.DATE) / 16) {
            dtIniciosss.add(Calendar.DATE, 1);
        }
        // One iteration per period, from dataInicio until the period start passes today. Each
        // iteration first moves dtFinal to the next period start, then rescans every row.
        while (dtHoje.compareTo(dtFinal) >= 0) {
            if (!"D".equals(perQuebra) && !"F".equals(perQuebra)) {
                if ("Q".equals(perQuebra)) {
                    quinzena2 = dtFinal.get(Calendar.DATE) / 16;
                    while (quinzena2 == dtFinal.get(Calendar.DATE) / 16) {
                        dtFinal.add(Calendar.DATE, 1);
                    }
                    quinzena2 = dtFinals.get(Calendar.DATE) / 16;
                    while (quinzena2 == dtFinals.get(Calendar.DATE) / 16) {
                        dtFinals.add(Calendar.DATE, 1);
                    }
                } else {
                    dtFinal.setTimeInMillis(TimeUtils.getMonthEnd(dtFinal.getTimeInMillis()));
                    dtFinal.add(Calendar.DATE, 1);
                    dtFinals.setTimeInMillis(TimeUtils.getMonthEnd(dtFinals.getTimeInMillis()));
                    dtFinals.add(Calendar.DATE, 1);
                }
            } else {
                dtFinal.add(Calendar.DATE, 1);
                dtFinals.add(Calendar.DATE, 1);
            }
            tipOper = BigDecimalUtil.ZERO_VALUE;
            rset11.beforeFirst();
            while (rset11.next()) {
                Calendar dtMov;
                dtMov = new GregorianCalendar();
                dtMov2 = new GregorianCalendar();
                vlrQuebra = rset11.getBigDecimal("QUEBRATEC") == null ? BigDecimalUtil.ZERO_VALUE : rset11.getBigDecimal("QUEBRATEC");
                dtMov.setTimeInMillis(rset11.getDate("DTMOV").getTime());
                dtMov2.setTimeInMillis(rset11.getDate("DTMOV").getTime());
                // This is a substring test on "N-1", so TIPMOV "N" or "1" gets the grace days
                // added to its projected date. "2" does not, although the test below accepts it as
                // an entry.
                if ("N-1".indexOf(rset11.getString("TIPMOV")) >= 0) {
                    dtMov.add(Calendar.DATE, periodoCob.intValue());
                }
                tipOper = rset11.getBigDecimal("CODTIPOPER");
                ApuracaoQubrTec apuracao = new ApuracaoQubrTec();
                apuracao.setNuNota(rset11.getBigDecimal("NUNOTA"));
                apuracao.setNumNota(rset11.getBigDecimal("NUMNOTA"));
                BigDecimal peso2 = rset11.getBigDecimal("TOTAL");
                BigDecimal totalGeral2 = peso2 != null ? peso2 : BigDecimalUtil.ZERO_VALUE;
                apuracao.setDataInicio(new Date(dtPrimeiraQueForCarencia.getTimeInMillis()));
                apuracao.setDataFinal(new Date(dtFinal.getTimeInMillis()));
                apuracao.setDataProj(new Date(dtMov.getTimeInMillis()));
                apuracao.setDataMov(rset11.getDate("DTMOV"));
                qtdRegistos = qtdRegistos.add(new BigDecimal(1));
                apuracao.setDataMov(rset11.getDate("DTMOV"));
                if (isPedidoApurQuebra) {
                    apuracao.setTipIsensao(true);
                } else {
                    apuracao.setTipIsensao("P".equalsIgnoreCase(rset11.getString("TIPISENCAO")));
                }
                BigDecimal totalGeralDias2;
                // TIPMOV N, 1 or 2 counts as an entry. A row whose CODTIPOPER equals the loss-note
                // parameter is a loss note. Everything else is an output.
                if ("N-1-2".indexOf(rset11.getString("TIPMOV")) >= 0) {
                    apuracao.setQtdEntrada(totalGeral2);
                    dias = 0;
                    // Entries are priced only in the period whose window (dtInicio, dtFinal] holds
                    // the reference date. That date comes from the first row, so it is the same
                    // for every row.
                    if (dtInicio.compareTo(dtMovs) < 0 && dtFinal.compareTo(dtMovs) >= 0) {
                        dias = diferencaDatasEmDias(dtMov, dtFinal) - 1;
                        Calendar dtIniciossss = new GregorianCalendar();
                        dtIniciossss.setTimeInMillis(dtFinal.getTimeInMillis());
                        // While the projected date is not before the period end, the end moves
                        // forward one period at a time. Anything other than "Q" steps monthly
                        // here.
                        while (dias < 0) {
                            if ("Q".equals(perQuebra)) {
                                quinzena2 = dtIniciossss.get(Calendar.DATE) / 16;
                                while (quinzena2 == dtIniciossss.get(Calendar.DATE) / 16) {
                                    dtIniciossss.add(Calendar.DATE, 1);
                                }
                            } else {
                                dtIniciossss.setTimeInMillis(TimeUtils.getMonthEnd(dtIniciossss.getTimeInMillis()));
                                dtIniciossss.add(Calendar.DATE, 1);
                            }
                            dias = diferencaDatasEmDias(dtMov, dtIniciossss) - 1;
                        }
                        // Period-count grace moves the projected date forward DIACARENC period
                        // starts. Example: fortnightly with 2 periods, Mar 10 becomes Mar 16 and
                        // then Apr 1.
                        if ("P".equalsIgnoreCase(rset11.getString("TIPISENCAO")) && !BigDecimalUtil.isNullOrZero(rset11.getBigDecimal("DIACARENC"))) {
                            int diasCar = rset11.getBigDecimal("DIACARENC").intValue();
                            dtCarenciaPeriodo.setTimeInMillis(dtMov.getTimeInMillis());
                            // Period-count grace only works with "Q" or "M". Any other period
                            // aborts the calculation with CORE_E07042.
                            if (!"Q".equals(perQuebra) && !"M".equals(perQuebra)) {
                                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07042",
                                        new Exception("O contrato " + rset11.getString("NUMCONTRATO")
                                                + I18nServerSideBundle.getString(
                                                        "msgConfigNaoPermitida",
                                                        ArmazensGeraisHelper.class)));
                            }

                            // A zero or negative DIACARENC leaves the projected date at the
                            // movement date.
                            for (int i = 0; i < diasCar; ++i) {
                                int quinzenaa;
                                if ("Q".equals(perQuebra)) {
                                    quinzenaa = dtCarenciaPeriodo.get(Calendar.DATE) / 16;
                                    while (quinzenaa == dtCarenciaPeriodo.get(Calendar.DATE) / 16) {
                                        dtCarenciaPeriodo.add(Calendar.DATE, 1);
                                    }
                                } else if ("M".equals(perQuebra)) {
                                    dtCarenciaPeriodo.setTimeInMillis(TimeUtils.getMonthEnd(dtCarenciaPeriodo.getTimeInMillis()));
                                    dtCarenciaPeriodo.add(Calendar.DATE, 1);
                                }
                            }
                            apuracao.setDataProj(new Date(dtCarenciaPeriodo.getTimeInMillis()));
                        }
                        ttt = BigDecimalUtil.ZERO_VALUE;
                        ttt = totalGeral2 != null ? totalGeral2 : BigDecimalUtil.ZERO_VALUE;
                        ttt = BigDecimalUtil.getRounded(ttt, 2);
                        ttt = BigDecimalUtil.getRounded(ttt, 2);
                        totalEntr = totalEntr.add(BigDecimalUtil.getRounded(BigDecimalUtil.getRounded(totalGeral2 != null ? totalGeral2 : BigDecimalUtil.ZERO_VALUE, 2), 2));
                        totalGeralDias2 = BigDecimal.ZERO;
                        // Daily loss is qty × pct/100 / 15 × dias, with 15 fixed even for monthly
                        // periods. Example: 1000 × 0.3% = 3, divided by 15 gives 0.2 per day, and
                        // 12 days give 2.4. When dias is 0 the loss is 0.
                        if (dias != 0) {
                            totalGeralDias2 = ttt.multiply(vlrQuebra.divide(BigDecimalUtil.CEM_VALUE, MATH_CTX)).divide(new BigDecimal(15), MATH_CTX)
                                    .multiply(new BigDecimal(dias));
                        }
                        // Full-rate loss on the unrounded quantity. The part not charged in this
                        // period goes to VlrProxQ. Example: 3 - 2.4 = 0.6.
                        totalProxQue = totalGeral2.multiply(vlrQuebra.divide(BigDecimalUtil.CEM_VALUE, MATH_CTX));
                        totalGeral = totalGeral.add(totalGeralDias2);
                        apuracao.setVlrDia(totalGeralDias2);
                        apuracao.setVlrProxQ(totalProxQue.subtract(totalGeralDias2));
                        // Running total of entry losses. An output row below replaces this value
                        // with its own loss.
                        valorQuebra = valorQuebra.add(totalGeralDias2);
                        apuracao.setVlrQuebra(totalGeralDias2);
                        apuracao.setVlrQuebraAcum(valorQuebra != null ? valorQuebra : BigDecimalUtil.ZERO_VALUE);
                        apuracao.setPerQuebra(vlrQuebra != null ? vlrQuebra : BigDecimalUtil.ZERO_VALUE);
                        apuracao.setQtdDia(BigDecimalUtil.valueOf(dias));
                        apuracao.setQtdSaida(BigDecimalUtil.ZERO_VALUE);
                        apuracao.setTipMov(ENTRADA);
                        apuracao.setCarencia(true);
                        apuracoes.add(apuracao);
                        // Entry rows skip the NUNOTA duplicate check that loss notes and outputs
                        // go through.
                        continue;
                    } else {
                        // Outside the pricing window the row is not added in this period.
                        dias = diferencaDatasEmDias(dtMov, dtPrimeiraQueForCarencia) - 1;
                    }
                } else if (tipOperQuebra.compareTo(tipOper) == 0) {
                    apuracao.setTipMov("Nota Quebra");
                    apuracao.setQtdSaida(totalGeral2);
                    apuracao.setQtdEntrada(BigDecimalUtil.ZERO_VALUE);
                    apuracao.setQtdSaida(totalGeral2);
                    apuracao.setQtdEntrada(BigDecimalUtil.ZERO_VALUE);
                    // Rows are rescanned every period, so this check keeps each loss note to one
                    // row per NUNOTA.
                    if (!isExistNote(apuracoes, apuracao.getNuNota())) {
                        apuracoes.add(apuracao);
                        continue;
                    }
                } else {
                    apuracao.setQtdSaida(totalGeral2);
                    apuracao.setQtdEntrada(BigDecimalUtil.ZERO_VALUE);
                    apuracao.setTipMov(SAIDAS);
                    // Output loss is TOTAL × pct / 100 with no daily proration. Example: 500 × 0.3
                    // / 100 = 1.5.
                    valorQuebra = rset11.getBigDecimal("TOTAL").multiply(vlrQuebra, MATH_CTX);
                    valorQuebra = valorQuebra.divide(BigDecimalUtil.CEM_VALUE, MATH_CTX);
                    apuracao.setVlrQuebra(valorQuebra);
                    apuracao.setVlrDia(BigDecimalUtil.ZERO_VALUE);
                    apuracao.setPerQuebra(vlrQuebra);
                    apuracao.setVlrQuebraAcum(valorQuebra);
                    apuracao.setQtdDia(BigDecimalUtil.ZERO_VALUE);
                    apuracao.setCarencia(false);
                    if (!isExistNote(apuracoes, apuracao.getNuNota())) {
                        apuracoes.add(apuracao);
                    }
                }
            }
            // The next period's window starts where this one ended.
            if (dtIniciosss.compareTo(dtFinal) < 0 && dtFinal.compareTo(dtMovs) > 0) {
                dtInicio.setTime(dtFinal.getTime());
            } else {
                dtInicio.setTime(dtFinal.getTime());
            }
        }
        // Collections.sort is stable, so rows with the same NUNOTA keep the order in which the
        // periods added them.
        Collections.sort(apuracoes, new Comparator<ApuracaoQubrTec>() {
            @Override
            public int compare(ApuracaoQubrTec a1, ApuracaoQubrTec a2) {
                return a1.getNuNota().compareTo(a2.getNuNota());
            }
        });
        return apuracoes;
    }

    /**
     * Adds QUEBRA for "QUEBRA" rows and subtracts PESOTOTALSAIDAS for "Nota Quebra" rows, matching
     * MOVIMENTO case-insensitively. QUEBRAISENTA is subtracted on any row that has it, whatever
     * its MOVIMENTO. An empty array gives 0.
     */
    private static BigDecimal getSaldoUltimaQuebra(JsonArray listTaskArray) throws Exception {
        BigDecimal quebraTotal = BigDecimalUtil.ZERO_VALUE;
        for (int i = 0; i < listTaskArray.size(); i++) {
            JsonObject explrObject = listTaskArray.get(i).getAsJsonObject();
            if (explrObject.get("MOVIMENTO") != null && "QUEBRA".equalsIgnoreCase(explrObject.get("MOVIMENTO").getAsString())) {
                quebraTotal = quebraTotal.add(validJson(explrObject.get("QUEBRA")));
            } else if (explrObject.get("MOVIMENTO") != null && "Nota Quebra".equalsIgnoreCase(explrObject.get("MOVIMENTO").getAsString())) {
                quebraTotal = quebraTotal.subtract(validJson(explrObject.get("PESOTOTALSAIDAS")));
            }
            if (explrObject.get("QUEBRAISENTA") != null) {
                quebraTotal = quebraTotal.subtract(explrObject.get("QUEBRAISENTA").getAsBigDecimal());
            }
        }
        return quebraTotal;
    }

    /**
     * Matches by numeric value through compareTo, so 1 and 1.00 count as the same note. A null
     * nuNota always gives false.
     */
    private static boolean isExistNote(List<ApuracaoQubrTec> listTaskArray, BigDecimal nuNota) {
        boolean isExist = false;
        if (nuNota != null) {
            for (ApuracaoQubrTec apuracaoQubrTec : listTaskArray) {
                if (nuNota.compareTo(apuracaoQubrTec.getNuNota()) == 0) {
                    isExist = true;
                }
            }
        }
        return isExist;
    }

    /**
     * Builds the query for a contract's notes and weighings within the whole days of the given
     * range, ordered by movement date.
     */
    private static NativeSql getResultSetExpRecp(JdbcWrapper jdbc, Calendar dataInicio, Calendar dateFinal, BigDecimal numContrato) throws Exception {
        boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");
        NativeSql sql = new NativeSql(jdbc);

        sql.appendSql(" SELECT ");
        sql.appendSql(" 	CAB.NUNOTA, ");
        sql.appendSql(" 	CON.NUMCONTRATO, ");
        sql.appendSql(" 	CAB.NUMNOTA, ");
        sql.appendSql(" 	CAB.DTMOV, ");
        sql.appendSql(" 	CLL.NUCLL, ");
        sql.appendSql(" 	CON.TABPRECUMI, ");
        sql.appendSql(" 	CON.TIPCOBR, ");
        sql.appendSql(" 	CON.UNICONVSC, ");
        sql.appendSql(" 	CON.FORMFATEXPREC, ");
        sql.appendSql(" 	ITE.QTDNEG, ");
        sql.appendSql(" 	ITE.CODPROD, PRO.DESCRPROD, ");
        sql.appendSql(" 	CON.CODPARC, ");
        sql.appendSql(" 	CON.PERCOBRA, CON.DIACARENCEX,");
        // TOTALCORR divides each item's QTDNEG by the contract's UNICONVSC, so UNICONVSC must be
        // nonzero; e.g. QTDNEG 600 with UNICONVSC 60 gives 10.
        sql.appendSql(" 	SUM( ITE.QTDNEG / CON.UNICONVSC ) AS TOTALCORR , SUM(PES.RETENCOES) AS RETENCAO, SUM(PES.PESOLIQ) AS PESLIQ,");
        sql.appendSql(" 	(SELECT NOMEPARC FROM TGFPAR WHERE CODPARC = CON.CODPARC) AS NOME, ");
        sql.appendSql(" 	(SELECT COUNT(*) FROM TGAPESI I WHERE I.NUMPESAGEM = PES.NUMPESAGEM) AS QTDPESAGEM, ");
        sql.appendSql(" 	CON.GRUPO ");
        sql.appendSql(" FROM ");
        sql.appendSql("  TGFCAB CAB ");
        sql.appendSql("  JOIN TGFITE ITE ON CAB.NUNOTA = ITE.NUNOTA ");
        sql.appendSql("  JOIN TGFPRO PRO ON ITE.CODPROD = PRO.CODPROD ");
        // Matching DHTIPOPER to DHALTER picks the operation-type version recorded on the note, so
        // ATUALEST is read from that version.
        sql.appendSql("  JOIN TGFTOP TIO ON CAB.CODTIPOPER = TIO.CODTIPOPER AND CAB.DHTIPOPER = TIO.DHALTER ");
        sql.appendSql("  JOIN TGAPESI PESI ON PESI.NUNOTA = CAB.NUNOTA ");
        sql.appendSql("  JOIN TGAPES PES ON PES.NUMPESAGEM = PESI.NUMPESAGEM ");
        sql.appendSql("  JOIN TGACLL CLL ON CLL.NUMPESAGEM = PES.NUMPESAGEM ");
        sql.appendSql("  JOIN TCSCON CON ON CON.NUMCONTRATO = CAB.NUMCONTRATO ");
        sql.appendSql(" WHERE ");
        sql.appendSql(" CAB.TIPMOV IN ('N', '1') ");
        sql.appendSql(" 	AND CAB.DTMOV >= :DATE1 AND CAB.DTMOV <= :DATE2 ");
        sql.appendSql(" 	AND CON.NUMCONTRATO = :NUMCONTRATO ");
        // With the third-party stock parameter on, operations that only update the contract
        // balance also qualify.
        if (armControlaEstTerc) {
            sql.appendSql(" 	AND (TIO.ATUALEST = 'E' OR TIO.ATUSALDOCONT = 'E') ");
        } else {
            sql.appendSql(" 	AND TIO.ATUALEST = 'E' ");
        }
        sql.appendSql(" GROUP BY ");
        sql.appendSql(" 	CAB.NUNOTA, ");
        sql.appendSql(" 	CON.NUMCONTRATO, ");
        sql.appendSql(" 	CAB.NUMNOTA, ");
        sql.appendSql(" 	PES.PESOLIQ, ");
        sql.appendSql(" 	PES.PESODESCONTO, ");
        sql.appendSql(" 	PES.PESOCORRIGIDO, ");
        sql.appendSql(" 	CAB.DTMOV, ");
        sql.appendSql(" 	CLL.NUCLL, ");
        sql.appendSql(" 	CON.TABPRECUMI, ");
        sql.appendSql(" 	CON.TIPCOBR, ");
        sql.appendSql(" 	CON.UNICONVSC, ");
        sql.appendSql(" 	CON.FORMFATEXPREC, ");
        sql.appendSql(" 	ITE.QTDNEG, ");
        sql.appendSql(" 	ITE.CODPROD, PRO.DESCRPROD, ");
        sql.appendSql(" 	CON.CODPARC, ");
        // Grouping includes PES.NUMPESAGEM, so a note linked to several weighings yields one row
        // per weighing and item.
        sql.appendSql(" 	CON.PERCOBRA,CON.DIACARENCEX , PES.NUMPESAGEM, ");
        sql.appendSql(" 	CON.GRUPO ");
        sql.appendSql(" ORDER BY ");
        sql.appendSql(" 	CAB.DTMOV ");

        // Start of the first day
        Date targetTime = dataInicio.getTime();
        // Any exception while moving the start to midnight is swallowed, and the unchanged start
        // time is then used.
        try {
            targetTime = DateUtils.setMinutes(targetTime, 0);
            targetTime = DateUtils.setHours(targetTime, 0);
            targetTime = DateUtils.setSeconds(targetTime, 0);
        } catch (Exception ignored) {
        }

        Timestamp dtInicio = new Timestamp(targetTime.getTime());
        sql.setNamedParameter("DATE1", dtInicio);

        // End of the last day
        targetTime = dateFinal.getTime();
        // Together with the <= bound, this makes the last day count through 23:59:59.
        targetTime = DateUtils.setHours(targetTime, 23);
        targetTime = DateUtils.setMinutes(targetTime, 59);
        targetTime = DateUtils.setSeconds(targetTime, 59);

        Timestamp dtFinal = new Timestamp(targetTime.getTime());
        sql.setNamedParameter("DATE2", dtFinal);

        sql.setNamedParameter("NUMCONTRATO", numContrato);

        return sql;
    }

    public static JsonObject getInfoFatCont(BigDecimal nuContrato, BigDecimal codParc, BigDecimal codEmpr,
                                            BigDecimal codSaf, String status, Timestamp dataInic, Timestamp dataFin, String optionsListGrupo) throws Exception {
        // Delegates to the wider overload, passing BigDecimal.ZERO in the position after codSaf.
        return getInfoFatCont(nuContrato, codParc, codEmpr, codSaf, BigDecimal.ZERO, status, dataInic, dataFin,
                optionsListGrupo);
    }

    /**
     * Função que retorna um Object onde teremos um array de contratos datado
     *
     * @param codParc      Parceiro para filtro
     * @param codEmpr      Empresa para filtro
     * @param nuContrato   Contrato para filtro
     * @param codProd      produto para filtro
     * @param codSaf       safra para filtro
     * @param status       status para filtro
     * @param dataInic     data inicial para comparação
     * @param dataFin      data final para comparação
     * @param optionsListGrupo Lista de grupos
     * @return retorna o objeto com o array de contrados
     * @throws Exception ex
     */
    public static JsonObject getInfoFatCont(BigDecimal nuContrato, BigDecimal codParc, BigDecimal codEmpr, BigDecimal codSaf, BigDecimal codProd, String status, Timestamp dataInic, Timestamp dataFin, String optionsListGrupo) throws Exception {
        JdbcWrapper jdbc = null;
        JsonArray listTaskArray = new JsonArray();
        BigDecimal retencao = BigDecimalUtil.ZERO_VALUE;
        ResultSet rset1 = null;
        ResultSet rset = null;
        NativeSql sql1 = null, sql2 = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            // When no start date is given, the contract date is used. This also makes the date
            // filter below apply to every entry.
            if (dataInic == null) {
                dataInic = NativeSql.getTimestamp("DTCONTRATO", "TCSCON", "NUMCONTRATO = :NUMCONTRATO", nuContrato);
            }
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            // Invoiced entries are loaded first, so each computed period can update them or be
            // skipped as already present.
            listTaskArray.addAll(addContratosArmazenagensFaturados(codParc, codEmpr, nuContrato, codProd, jdbc, "E", codSaf, dataInic, dataFin, status, optionsListGrupo));
            sql1 = new NativeSql(jdbc);
            sql1.appendSql(" SELECT ");
            sql1.appendSql(" 	CON.NUMCONTRATO, CON.FORMFATEXPREC, CON.TIPCOBR,");
            sql1.appendSql(" 	NULLVALUE( ");
            sql1.appendSql(" 		CON.DTREFEXPREC, ");
            sql1.appendSql(" 		CON.DTCONTRATO ");
            sql1.appendSql(" 	) AS DATEREF, ");
            sql1.appendSql(" 	CON.PERCOBRA ");
            sql1.appendSql(" FROM ");
            sql1.appendSql(" 	TCSCON CON ");
            // Each filter applies only when its value is above zero. The value must not be null,
            // because compareTo(null) throws NullPointerException.
            if (BigDecimalUtil.ZERO_VALUE.compareTo(codProd) < 0) {
                sql1.appendSql(" JOIN TCSPSC PSC ON CON.NUMCONTRATO = PSC.NUMCONTRATO ");
            }
            sql1.appendSql(" WHERE ");
            sql1.appendSql(" 	CON.NUMCONTRATO IS NOT NULL ");
            if (BigDecimalUtil.ZERO_VALUE.compareTo(nuContrato) < 0) {
                sql1.appendSql(" AND CON.NUMCONTRATO =:NUMCONTRATO ");
                sql1.setNamedParameter("NUMCONTRATO", nuContrato);
            }
            if (BigDecimalUtil.ZERO_VALUE.compareTo(codParc) < 0) {
                sql1.appendSql(" AND CON.CODPARC =:CODPARC ");
                sql1.setNamedParameter("CODPARC", codParc);
            }
            if (BigDecimalUtil.ZERO_VALUE.compareTo(codEmpr) < 0) {
                sql1.appendSql(" AND CON.CODEMP =:CODEMP ");
                sql1.setNamedParameter("CODEMP", codEmpr);
            }
            if (BigDecimalUtil.ZERO_VALUE.compareTo(codSaf) < 0) {
                sql1.appendSql(" AND CON.CODSAF =:CODSAF ");
                sql1.setNamedParameter("CODSAF", codSaf);
            }
            // Groups are bound as parameters. A "${NULL}" item also admits contracts with no
            // group.
            if (optionsListGrupo != null && !optionsListGrupo.isEmpty()) {
                sql1.appendSql(" AND (CON.GRUPO IN ( ");
                appendListaGrupos(sql1, optionsListGrupo);
                sql1.appendSql(" ) ");
                if (optionsListGrupo.contains("${NULL}")) {
                    sql1.appendSql(" OR CON.GRUPO IS NULL )");
                } else {
                    sql1.appendSql(")");
                }
            }
            validaCodigoProduto(codProd, sql1);
            CentralCertificacaoUtils.FiltroCentral filtroCentral = CentralCertificacaoUtils.buildRegraCentral((BigDecimal) JapeSessionContext.getProperty("usuario_logado"), "Empresa", "CON", "CODEMP");

            if (filtroCentral.getWhere() != null) {
                sql1.appendSql(" AND ").appendSql(filtroCentral.getWhere());
            }
            // Groups by every selected column, so the product join still returns one row per
            // contract.
            sql1.appendSql(" GROUP BY ");
            sql1.appendSql(" 	CON.NUMCONTRATO, CON.FORMFATEXPREC,CON.TIPCOBR,");
            sql1.appendSql(" 	CON.PERCOBRA, ");
            sql1.appendSql(" 	CON.DTREFEXPREC, ");
            sql1.appendSql(" 	CON.DTCONTRATO ");
            sql1.appendSql(" ORDER BY ");
            sql1.appendSql(" 	CON.NUMCONTRATO ");
            rset = sql1.executeQuery();

            SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
            while (rset.next()) {
                // Contracts with TIPCOBR "I" get no periods.
                if ("I".equals(rset.getString("TIPCOBR"))) {
                    continue;
                }
                Calendar dtInicio = new GregorianCalendar();
                dtInicio.setTimeInMillis(rset.getDate("DATEREF").getTime());
                Calendar dtFinal = new GregorianCalendar();
                dtFinal.setTime(dtInicio.getTime());
                Calendar dtHoje = new GregorianCalendar();
                dtHoje.setTimeInMillis(TimeUtils.getToday());
                Calendar dtFinals = new GregorianCalendar();
                // Builds consecutive periods from DATEREF until the one that reaches today. Each
                // period starts where the previous dtFinal landed.
                while (dtHoje.compareTo(dtFinal) >= 0) {
                    if ("Q".equals(rset.getString("PERCOBRA"))) {
                        // avança até o primeiro dia da quinzena seguinte
                        int quinzena = (int) dtFinal.get(Calendar.DATE) / 16;
                        while (quinzena == (int) dtFinal.get(Calendar.DATE) / 16) {
                            dtFinal.add(Calendar.DATE, 1);
                        }
                        dtFinals.setTime(dtFinal.getTime());
                        dtFinals.add(Calendar.DATE, -1);
                    } else if ("M".equals(rset.getString("PERCOBRA"))) {
                        // Moves to the last day of the month, then one day on, so dtFinal is the
                        // next period's first day and dtFinals is the month end. A start on the
                        // 10th covers the 10th to the month's last day.
                        dtFinal.setTimeInMillis(TimeUtils.getMonthEnd(dtFinal.getTimeInMillis()));
                        dtFinal.add(Calendar.DATE, 1);
                        dtFinals.setTime(dtFinal.getTime());
                        dtFinals.add(Calendar.DATE, -1);
                    } else {
                        // Any other periodicity makes a single period ending today, so the loop
                        // stops after it at the equality check below.
                        dtFinal.setTime(dtHoje.getTime());
                        dtFinals.setTime(dtFinal.getTime());
                    }
                    try {
                        sql2 = ArmazensGeraisHelper.getResultSetExpRecp(jdbc, dtInicio, dtFinals, rset.getBigDecimal("NUMCONTRATO"));
                        rset1 = sql2.executeQuery();
                        BigDecimal total = BigDecimalUtil.ZERO_VALUE;
                        BigDecimal total2 = BigDecimalUtil.ZERO_VALUE;
                        BigDecimal total3 = BigDecimalUtil.ZERO_VALUE;
                        // Reset per period, since retencao is declared outside the loop.
                        retencao = BigDecimalUtil.ZERO_VALUE;
                        JsonObject listTask = new JsonObject();
                        while (rset1.next()) {
                            BigDecimal vlrNeg = rset1.getBigDecimal("QTDNEG");
                            // When FORMFATEXPREC is "S", the quantity is replaced by the
                            // weighing-based weight. The flag passed is whether QTDPESAGEM exceeds
                            // 1.
                            if ("S".equals(rset.getString("FORMFATEXPREC"))) {
                                if (rset1.getBigDecimal("QTDPESAGEM").compareTo(new BigDecimal(1)) > 0) {
                                    vlrNeg = calcularPesoLiquidoPara2Pesagens(jdbc, rset1.getBigDecimal("NUNOTA"), true);
                                } else {
                                    vlrNeg = calcularPesoLiquidoPara2Pesagens(jdbc, rset1.getBigDecimal("NUNOTA"), false);
                                }
                            }
                            // These properties are overwritten on every row, so the entry keeps
                            // the last row's labels while the totals accumulate over all rows.
                            listTask.addProperty("CODPROD",rset1.getBigDecimal("CODPROD"));
                            listTask.addProperty("DESCRPROD",rset1.getString("DESCRPROD"));
                            listTask.addProperty("NUMCONTRATO", rset1.getString("NUMCONTRATO"));
                            listTask.addProperty("CODPARC", rset1.getString("CODPARC"));
                            listTask.addProperty("NOME", rset1.getString("NOME"));
                            listTask.addProperty("TIPCOBR", rset1.getString("TIPCOBR").equals("P") ? PERCENTUAL : "Valor");
                            listTask.addProperty("GRUPO", rset1.getString("GRUPO"));
                            listTask.addProperty("CODFATCONT", BigDecimalUtil.ZERO_VALUE);
                            if (rset1.getString("TIPCOBR").equals("P") && rset1.getBigDecimal("DIACARENCEX") != null) {
                                listTask.addProperty("DIACARENCEX", rset1.getBigDecimal("DIACARENCEX").compareTo(BigDecimalUtil.ZERO_VALUE) == 0 ? ESTOQUE : SERVICO);
                            }
                            total = total.add(BigDecimalUtil.getRounded(vlrNeg, 2));
                            if ("P".equals(rset1.getString("TIPCOBR"))) {
                                if (rset1.getBigDecimal("DIACARENCEX") != null && rset1.getBigDecimal("DIACARENCEX").compareTo(BigDecimalUtil.ZERO_VALUE) == 0) {
                                    // A percentage contract with zero DIACARENCEX retains quantity
                                    // × contract value / 100, rounded to 2 places. For example
                                    // 1000 × 2.5 / 100 = 25.00.
                                    retencao = retencao.add(BigDecimalUtil.getRounded(vlrNeg.multiply(getValorTotalContrato(jdbc, rset1.getBigDecimal("NUCLL"), rset1.getBigDecimal("TABPRECUMI"), rset1.getString("TIPCOBR")), BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE), 2));
                                } else {
                                    // Otherwise the row's own RETENCAO is used, and null counts as
                                    // zero.
                                    retencao = retencao.add(rset1.getBigDecimal("RETENCAO") == null ? BigDecimalUtil.ZERO_VALUE : rset1.getBigDecimal("RETENCAO"));
                                }
                            } else {
                                if ("V".equals(rset1.getString("TIPCOBR"))) {
                                    // Quantity is turned into sacks by UNICONVSC, and each row's
                                    // value is rounded before summing. For example 6000 / 60 = 100
                                    // sacks, and 100 × 3.50 = 350.00. A zero UNICONVSC makes
                                    // divide throw ArithmeticException.
                                    total3 = total3.add(vlrNeg.divide(rset1.getBigDecimal("UNICONVSC"), MATH_CTX));
                                    total2 = total2.add(BigDecimalUtil.getRounded((vlrNeg.divide(rset1.getBigDecimal("UNICONVSC"), MATH_CTX)).multiply(getValorTotalContrato(jdbc, rset1.getBigDecimal("NUCLL"), rset1.getBigDecimal("TABPRECUMI"), rset1.getString("TIPCOBR")), BigDecimalUtil.MATH_CTX), 2));
                                }
                            }

                            if ("F".equals(rset1.getString("PERCOBRA"))) {
                                listTask.addProperty("PERCOBRA", FINAL_DO_CONTRATO);
                            } else {
                                if ("M".equals(rset1.getString("PERCOBRA"))) {
                                    listTask.addProperty("PERCOBRA", MENSAL);
                                } else {
                                    listTask.addProperty("PERCOBRA", QUINZENAL);
                                }
                            }
                            listTask.addProperty("DATAINICIO", formatador.format(dtInicio.getTime()));
                            listTask.addProperty("DATAFINAL", formatador.format(dtFinals.getTime()));
                        }
                        // Only periods with a positive total quantity produce an entry.
                        if (BigDecimalUtil.ZERO_VALUE.compareTo(total) < 0) {
                            listTask.addProperty("PESOTOTAL", BigDecimalUtil.getRounded(total, 2));
                            listTask.addProperty("SACOSTOTAL", BigDecimalUtil.getRounded(total3, 2));
                            listTask.addProperty("TOTAL", BigDecimalUtil.getRounded(total2, 2));
                            listTask.addProperty("RETENCOES", BigDecimalUtil.getRounded(retencao, 2));
                            BigDecimal valorDesconto = ArmazensGeraisHelper.totalDescArmazenagensFaturados(rset.getBigDecimal("NUMCONTRATO"), dtInicio.getTime(), dtFinals.getTime(), jdbc, "E", rset.getString("PERCOBRA"));
                            // Transfer and invoiced values are zero for a computed period, so the
                            // net amount is just total2 minus the discount.
                            BigDecimal valorTrans = BigDecimalUtil.ZERO_VALUE;
                            BigDecimal valorFatura = BigDecimalUtil.ZERO_VALUE;
                            BigDecimal valorLiq = total2.subtract(valorDesconto);
                            BigDecimal valorLiqAFat = total2.subtract(valorDesconto);
                            listTask.addProperty("STATUS", getStatusTransferencia(BigDecimalUtil.getRounded(valorLiqAFat, 2), BigDecimalUtil.getRounded(total2, 2)));
                            listTask.addProperty("VLRFATURADO", BigDecimalUtil.getRounded(valorFatura, 2));
                            listTask.addProperty("VLRDESC", BigDecimalUtil.getRounded(valorDesconto, 2));
                            listTask.addProperty("VLRTRANS", BigDecimalUtil.getRounded(valorTrans, 2));
                            listTask.addProperty("VLRLIQ", BigDecimalUtil.getRounded(valorLiq, 2));
                            listTask.addProperty("VLRLIQFAT", BigDecimalUtil.getRounded(valorLiqAFat, 2));
                            for (JsonElement lancamento : listTaskArray) {
                                JsonObject lancamentoJson = lancamento.getAsJsonObject();
                                if ("Final do Contrato".equals(lancamentoJson.get("PERCOBRA").getAsString())) {
                                    // End-of-contract entries show the contract's DTTERMINO, or
                                    // the current period end when that is null.
                                    Timestamp dataFinalTCSCON = NativeSql.getTimestamp("DTTERMINO", "TCSCON", "NUMCONTRATO = :NUMCONTRATO", lancamentoJson.get("NUMCONTRATO").getAsString());
                                    if (dataFinalTCSCON == null) {
                                        lancamentoJson.addProperty("DATAFINAL", formatador.format(dtFinals.getTime()));
                                    } else {
                                        lancamentoJson.addProperty("DATAFINAL", formatador.format(dataFinalTCSCON));
                                    }
                                }
                                // A computed period matches an already invoiced entry of the same
                                // contract and start day. It also needs the same end day, unless
                                // the entry is end of contract. Dates are compared as dd/MM/yyyy
                                // text, so the time of day never matters.
                                if (listTask.getAsJsonObject().get("NUMCONTRATO").getAsString().equals(lancamentoJson.get("NUMCONTRATO").getAsString()) &&
                                        listTask.getAsJsonObject().get("DATAINICIO").getAsString().equals(lancamentoJson.get("DATAINICIO").getAsString()) &&
                                        (!"Final do Contrato".equals(lancamentoJson.get("PERCOBRA").getAsString()) && listTask.getAsJsonObject().get("DATAFINAL").getAsString().equals(lancamentoJson.get("DATAFINAL").getAsString()) ||
                                                "Final do Contrato".equals(lancamentoJson.get("PERCOBRA").getAsString()))) {
                                    lancamentoJson.addProperty("SACOSTOTAL", listTask.getAsJsonObject().get("SACOSTOTAL").getAsString());
                                    lancamentoJson.addProperty("PESOTOTAL", listTask.getAsJsonObject().get("PESOTOTAL").getAsString());
                                    lancamentoJson.addProperty("TOTAL", listTask.getAsJsonObject().get("TOTAL").getAsString());
                                    // Net amount is TOTAL minus discount, transfer and invoiced
                                    // values. For example 500.00 - 20.00 - 30.00 - 400.00 = 50.00.
                                    BigDecimal vlrLiq = listTask.getAsJsonObject().get("TOTAL").getAsBigDecimal().subtract(lancamentoJson.get("VLRDESC").getAsBigDecimal()).subtract(lancamentoJson.get("VLRTRANS").getAsBigDecimal()).subtract(lancamentoJson.get("VLRFATURADO").getAsBigDecimal());
                                    lancamentoJson.addProperty("STATUS", getStatusTransferencia(BigDecimalUtil.getRounded(vlrLiq, 2), BigDecimalUtil.getRounded(listTask.getAsJsonObject().get("TOTAL").getAsBigDecimal(), 2)));
                                    lancamentoJson.addProperty("VLRLIQ", vlrLiq);
                                    lancamentoJson.addProperty("VLRLIQFAT", vlrLiq);
                                }
                            }
                            if (verificaArray(listTaskArray, listTask)) {
                                listTaskArray.add(listTask);
                            }
                        }
                        // The next period begins on the day after this period's dtFinals. The loop
                        // leaves early only when dtFinal equals today exactly.
                        dtInicio.setTime(dtFinal.getTime());
                        if (dtHoje.compareTo(dtFinal) != 0) continue;
                        break;
                    } finally {
                        NativeSql.releaseResources(sql2);
                        JdbcUtils.closeResultSet(rset1);
                    }
                }
            }
        } finally {
            NativeSql.releaseResources(sql1);
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql2);
            JdbcUtils.closeResultSet(rset1);
            JdbcWrapper.closeSession(jdbc);
        }
        JsonArray listTaskArrayAux = new JsonArray();
        for (JsonElement quebra : listTaskArray) {
            JsonObject ultQuebra = quebra.getAsJsonObject();
            if (status != null) {
                // Quotes and spaces are removed and commas become dashes, so "'F', 'P'" becomes
                // "F-P".
                String statuss = status.replace("'", "").replace(" ", "").replace(",", "-");
                if (statuss.indexOf(ultQuebra.get("STATUS").getAsString() == "Fechado" ? "F" : ultQuebra.get("STATUS").getAsString() == "Parcial" ? "P" : "A") >= 0) {
                    // Kept entries must start on or after dataInic and end on or before dataFin.
                    // Either bound may be absent.
                    if (dataInic == null && dataFin == null) {
                        listTaskArrayAux.add(ultQuebra);
                    } else {
                        Date dtIni = dataInic != null ? new java.util.Date(dataInic.getTime()) : null;
                        Date dtFin = dataFin != null ? new java.util.Date(dataFin.getTime()) : null;
                        Date dtIniApur = new SimpleDateFormat("dd/MM/yyyy").parse(ultQuebra.get("DATAINICIO").getAsString());
                        Date dtFinApur = new SimpleDateFormat("dd/MM/yyyy").parse(ultQuebra.get("DATAFINAL").getAsString());
                        if (dataInic != null && dataFin != null) {
                            if (dtIniApur.compareTo(dtIni) >= 0 && dtFinApur.compareTo(dtFin) <= 0)
                                listTaskArrayAux.add(ultQuebra);
                        } else if (dataInic != null && dataFin == null) {
                            if (dtIniApur.compareTo(dtIni) >= 0) listTaskArrayAux.add(ultQuebra);
                        } else if (dataInic == null && dataFin != null) {
                            if (dtFinApur.compareTo(dtFin) <= 0) listTaskArrayAux.add(ultQuebra);
                        }
                    }
                }
            } else {
                // A null status keeps every entry and skips the date checks as well.
                listTaskArrayAux.add(ultQuebra);
            }
        }

        JsonObject list = new JsonObject();
        list.add("contrato", listTaskArrayAux);
        return list;
    }

    /**
     * Splits a comma-separated list into bound parameters :GRUPO0, :GRUPO1 and so on. Single
     * quotes group text, a doubled quote inside quotes is a literal quote, and whitespace outside
     * quotes is dropped. For example "'A', 'B''C', D" gives A, B'C and D.
     */
    private static void appendListaGrupos(NativeSql sql, String grupos) throws Exception {
        List<String> valores = new ArrayList<>();
        StringBuilder atual = new StringBuilder();
        boolean aspas = false;
        for (int i = 0; i < grupos.length(); i++) {
            char c = grupos.charAt(i);
            if (c == '\'') {
                if (aspas && i + 1 < grupos.length() && grupos.charAt(i + 1) == '\'') {
                    atual.append(c);
                    i++;
                } else {
                    aspas = !aspas;
                }
            } else if (c == ',' && !aspas) {
                valores.add(atual.toString());
                atual.setLength(0);
            } else if (aspas || !Character.isWhitespace(c)) {
                atual.append(c);
            }
        }
        // The last value is always added, so an empty trailing item or empty input binds an empty
        // string.
        valores.add(atual.toString());
        for (int i = 0; i < valores.size(); i++) {
            sql.appendSql(i > 0 ? ", :GRUPO" + i : ":GRUPO" + i);
            sql.setNamedParameter("GRUPO" + i, valores.get(i));
        }
    }

    /**
     * Sums VLRSERVTRANS of this contract's records that fall wholly inside the window. A null sum
     * counts as zero.
     */
    public static BigDecimal totalTransArmazenagensFaturados(BigDecimal nuContrato, Date dtInicio, Date dtFinal, JdbcWrapper jdbc, String tipFat) throws Exception {
        BigDecimal total = BigDecimalUtil.ZERO_VALUE;
        NativeSql sql1 = new NativeSql(jdbc);
        ResultSet rset = null;
        try {
            sql1.appendSql(" SELECT SUM(VLRSERVTRANS) AS TOTAL ");
            sql1.appendSql(" FROM ");
            sql1.appendSql(" 	TGATRA");
            sql1.appendSql(" WHERE ");
            sql1.appendSql(" 	NUMCONTRATO = :NUMCONTRATO");
            sql1.appendSql(" 	AND DATAINICIO >= :DATAINICIO ");
            sql1.appendSql(" 	AND DATAFINAL <= :DATAFINAL ");
            sql1.setNamedParameter("NUMCONTRATO", nuContrato);
            sql1.setNamedParameter("DATAINICIO", convertDataTimeStamp(dtInicio, true));
            sql1.setNamedParameter("DATAFINAL", convertDataTimeStamp(dtFinal, false));
            rset = sql1.executeQuery();
            while (rset.next()) {
                total = total.add(rset.getBigDecimal("TOTAL") != null ? rset.getBigDecimal("TOTAL") : BigDecimalUtil.ZERO_VALUE);
            }
        } finally {
            NativeSql.releaseResources(sql1);
            JdbcUtils.closeResultSet(rset);
        }
        return total;
    }

	public static BigDecimal totalTransferencia(BigDecimal nuTrans, JdbcWrapper jdbc) throws Exception {
		BigDecimal total = BigDecimalUtil.ZERO_VALUE;

		NativeSql sql1 = new NativeSql(jdbc);
		ResultSet rset = null;

		try {
			sql1.appendSql(" SELECT ");
			// Sums the quantity served on the variations of the history entry's outgoing note.
			// Each variation must also have a matching source item in TGFITE.
			sql1.appendSql(" 	SUM( VAR.QTDATENDIDA ) AS QUANT ");
			sql1.appendSql(" FROM ");
			sql1.appendSql(" 	TGAHTP HTP, ");
			sql1.appendSql(" 	TGFVAR VAR, ");
			sql1.appendSql(" 	TGFITE ITE ");
			sql1.appendSql(" WHERE ");
			sql1.appendSql(" 	VAR.NUNOTA = HTP.NUNOTASAI ");
			sql1.appendSql(" 	AND ITE.NUNOTA = VAR.NUNOTAORIG ");
			sql1.appendSql(" 	AND ITE.SEQUENCIA = VAR.SEQUENCIAORIG ");
			sql1.appendSql(" 	AND HTP.CODHIST =:CODHIST ");

			sql1.setNamedParameter("CODHIST", nuTrans);
			// Executa a Query

			rset = sql1.executeQuery();

			// SUM returns a single row, and it is null when nothing matches. That case yields
			// zero.
			while (rset.next()) {
				total = total.add((rset.getBigDecimal("QUANT") != null) ? rset.getBigDecimal("QUANT")
						: BigDecimalUtil.ZERO_VALUE);
			}
		} finally {
			// Fecho todos os objetos abertos
			NativeSql.releaseResources(sql1);
			JdbcUtils.closeResultSet(rset);
		}

		return total;
	}

	public static BigDecimal totalFaturados(BigDecimal nuContrato, JdbcWrapper jdbc, String tipFat) throws Exception {
		BigDecimal total = BigDecimalUtil.ZERO_VALUE;

		NativeSql sql1 = new NativeSql(jdbc);
		ResultSet rset = null;

		try {
			// Type "1" takes the lowest price in the table that the contract's TABPRECUMI points
			// to. Any other type takes the installment value of the latest TCSPRE reference before
			// today.
			if ("1".equals(tipFat)) {
				sql1.appendSql(" SELECT ");
				sql1.appendSql(" 	MIN( I.PRECO ) AS TOTAL ");
				sql1.appendSql(" FROM ");
				sql1.appendSql(" 	TGARDC I ");
				sql1.appendSql(" WHERE ");
				sql1.appendSql(" 	I.CODTDC IN( ");
				sql1.appendSql(" 		SELECT ");
				sql1.appendSql(" 			T.CODTDC ");
				sql1.appendSql(" 		FROM ");
				sql1.appendSql(" 			TGATDC T ");
				sql1.appendSql(" 		WHERE ");
				sql1.appendSql(" 			T.CODTDC =( ");
				sql1.appendSql(" 				SELECT ");
				sql1.appendSql(" 					C.TABPRECUMI ");
				sql1.appendSql(" 				FROM ");
				sql1.appendSql(" 					TCSCON C ");
				sql1.appendSql(" 				WHERE ");
				sql1.appendSql(" 					C.NUMCONTRATO = :NUMCONTRATO ");
				sql1.appendSql(" 			) ");
				sql1.appendSql(" 	) ");

				sql1.setNamedParameter("NUMCONTRATO", nuContrato);
			} else {
				sql1.appendSql(" SELECT ");
				sql1.appendSql(" 	P.VALOR  AS TOTAL ");
				sql1.appendSql(" FROM ");
				sql1.appendSql(" 	TCSPRE P ");
				sql1.appendSql(" WHERE ");
				sql1.appendSql(" 	NUMCONTRATO = :NUMCONTRATO ");
				sql1.appendSql(" 	AND REFERENCIA =( ");
				sql1.appendSql(" 		SELECT ");
				sql1.appendSql(" 			MAX( REFERENCIA ) ");
				sql1.appendSql(" 		FROM ");
				sql1.appendSql(" 			TCSPRE ");
				sql1.appendSql(" 		WHERE ");
				sql1.appendSql(" 			NUMCONTRATO = :NUMCONTRATO ");
				sql1.appendSql(" 			AND REFERENCIA < :REFERENCIA ");
				sql1.appendSql(" 	) ");

				sql1.setNamedParameter("NUMCONTRATO", nuContrato);
				sql1.setNamedParameter("REFERENCIA", convertDataTimeStamp(new Date(), true));
			}
			// Executa a Query

			rset = sql1.executeQuery();

			// MIN and the single-value subquery give at most one row here, and a null value counts
			// as zero. If several TCSPRE rows share the latest reference, their values are summed.
			while (rset.next()) {
				total = total.add((rset.getBigDecimal("TOTAL") != null) ? rset.getBigDecimal("TOTAL")
						: BigDecimalUtil.ZERO_VALUE);
			}
		} finally {
			// Fecho todos os objetos abertos
			NativeSql.releaseResources(sql1);
			JdbcUtils.closeResultSet(rset);
		}

		return total;
	}

	/**
	 * Método que retorna o total de descontos lançados na armazenagem
	 */
	public static BigDecimal totalDescArmazenagensFaturados(BigDecimal nuContrato, Date dtInicio, Date dtFinal,
			JdbcWrapper jdbc, String tipFat, String perCobra) throws Exception {
		// Passing null for codTra means the discounts are not filtered by CODTRA.
		return totalDescArmazenagensFaturados(nuContrato, dtInicio, dtFinal, jdbc, tipFat, perCobra, null);
	}

	/**
	 * Método que retorna o total de descontos lançados na armazenagem
	 */
	public static BigDecimal totalDescArmazenagensFaturados(BigDecimal nuContrato, Date dtInicio, Date dtFinal,
			JdbcWrapper jdbc, String tipFat, String perCobra, BigDecimal codTra) throws Exception {
		BigDecimal total = BigDecimalUtil.ZERO_VALUE;

		NativeSql sql1 = new NativeSql(jdbc);
		ResultSet rset = null;

		try {
			sql1.appendSql(" SELECT SUM(VLRDES) AS TOTAL ");
			sql1.appendSql(" FROM ");
			sql1.appendSql(" 	TGADES");
			sql1.appendSql(" WHERE ");
			sql1.appendSql(" 	NUMCONTRATO = :NUMCONTRATO");
			// DATAINICIO must match exactly in both period modes. Only the end date is relaxed for
			// 'F'.
			sql1.appendSql(" 	AND DATAINICIO = :DATAINICIO ");

			if (perCobra != null && perCobra.equals("F")) {
				// Quando o período de cobrança é 'Final', o desconto não precisa ter exatamente
				// a mesma data final
				sql1.appendSql(" 	AND DATAFINAL >= :DATAINICIO AND DATAFINAL <= :DATAFINAL ");
			} else {
				// Quando a cobrança não é 'Final':
				// o desconto (TGADES) não pode pertencer a outro período de cobrança (TGAAPC)
				sql1.appendSql(" 	AND DATAFINAL = :DATAFINAL ");
			}

			// A null or zero codTra adds no CODTRA filter. Otherwise the filter keeps discounts
			// for that CODTRA and also those without one. The same condition guards the parameter
			// binding below, so the two must change together.
			if (codTra != null && BigDecimal.ZERO.compareTo(codTra) != 0) {
				sql1.appendSql(" 	AND (CODTRA = :CODTRA OR CODTRA IS NULL)");
			}
			// LIKE is used, so a tipFat value containing wildcards matches several types.
			sql1.appendSql(" 	AND TIPO LIKE :TIPO ");

			sql1.setNamedParameter("NUMCONTRATO", nuContrato);
			sql1.setNamedParameter("DATAINICIO", convertDataTimeStamp(dtInicio, true));
			sql1.setNamedParameter("DATAFINAL", convertDataTimeStamp(dtFinal, true));
			sql1.setNamedParameter("TIPO", tipFat);
			if (codTra != null && BigDecimal.ZERO.compareTo(codTra) != 0) {
				sql1.setNamedParameter("CODTRA", codTra);
			}

			// Executa a Query

			rset = sql1.executeQuery();

			while (rset.next()) {
				total = total.add((rset.getBigDecimal("TOTAL") != null) ? rset.getBigDecimal("TOTAL")
						: BigDecimalUtil.ZERO_VALUE);
			}
		} finally {
			// Fecho todos os objetos abertos
			NativeSql.releaseResources(sql1);
			JdbcUtils.closeResultSet(rset);
		}

		return total;
	}

	/**
	 * Método que retorna a lista de contratos cadastrados no sistema na tela
	 * faturamento
	 */
	public static JsonArray addContratosArmazenagensFaturados(BigDecimal codParc, BigDecimal codEmp,
			BigDecimal nuContrato, JdbcWrapper jdbc, String tipFat, BigDecimal codSaf, Timestamp dataInicial,
			Timestamp dataFinal, String status, String optionsListGrupo) throws Exception, SQLException {

		// A codProd of zero is passed on, meaning no product was chosen.
		return addContratosArmazenagensFaturados(codParc, codEmp, nuContrato, BigDecimal.ZERO, jdbc, tipFat, codSaf, dataInicial, dataFinal, status, optionsListGrupo);
	}

	/**
	 * Método que retorna a lista de contratos cadastrados no sistema na tela
	 * faturamento
	 */
	public static JsonArray addContratosArmazenagensFaturados(BigDecimal codParc, BigDecimal codEmp,
			BigDecimal nuContrato, BigDecimal codProd, JdbcWrapper jdbc, String tipFat, BigDecimal codSaf, Timestamp dataInicial,
			Timestamp dataFinal, String status, String optionsListGrupo) throws Exception, SQLException {

		JsonArray listTaskArray = new JsonArray();
		NativeSql sql1 = new NativeSql(jdbc);
		ResultSet rset = null;

		try {

			sql1.appendSql(" SELECT ");
			sql1.appendSql(" 	APC.CONTRATO,");
			sql1.appendSql(" 	APC.CODPARC, ");
			sql1.appendSql(" 	APC.NOME, ");
			sql1.appendSql(" 	APC.TIPCOBR, ");
			sql1.appendSql(" 	APC.PERCOBRA, ");
			sql1.appendSql(" 	APC.DIACARENCEX, ");
			sql1.appendSql(" 	APC.DATAINICIO, ");
			sql1.appendSql(" 	APC.DATAFINAL, ");
			sql1.appendSql(" 	APC.PESOTOTAL, ");
			sql1.appendSql(" 	APC.TOTALSACAS, ");
			sql1.appendSql(" 	APC.VALORSERVICO, ");
			sql1.appendSql(" 	APC.TOTALRETENCAO, ");
			sql1.appendSql(" 	APC.STATUS, ");
			sql1.appendSql(" 	APC.TIPO, ");
			sql1.appendSql(" 	APC.CODFATCONT,");
			// CODTRA is null unless TIPCOBR is 'T'. Only those rows narrow the discount lookup by
			// CODTRA.
			sql1.appendSql(" 	CASE WHEN APC.TIPCOBR <> 'T' THEN null ELSE APC.VLRTRANSORIG END AS CODTRA,");
			sql1.appendSql(" 	APC.PERCOBRA,");
			sql1.appendSql(" 	APC.VLRFATURADO,");
			sql1.appendSql(" 	APC.VLRDESC,");
			sql1.appendSql(" 	APC.VLRTRANS,");
			sql1.appendSql(" 	APC.VLRLIQ,");
			sql1.appendSql(" 	APC.VLRLIQFAT,");
			sql1.appendSql(" 	APC.CODSERV,");
			sql1.appendSql(" 	PSC.CODPROD,PRO.DESCRPROD, ");
			sql1.appendSql(" 	CON.GRUPO ");
			sql1.appendSql(" FROM ");
			sql1.appendSql(" 	TGAAPC APC ");
			// A contract with several TCSPSC rows appears once per product.
			sql1.appendSql(" LEFT JOIN ");
			sql1.appendSql(" 	TCSPSC PSC ");
			sql1.appendSql(" ON ");
			sql1.appendSql(" 	APC.CONTRATO = PSC.NUMCONTRATO ");
			sql1.appendSql(" LEFT JOIN ");
			sql1.appendSql(" 	TGFPRO PRO ");
			sql1.appendSql(" ON ");
			sql1.appendSql(" 	PSC.CODPROD = PRO.CODPROD ");
			sql1.appendSql(" LEFT JOIN TCSCON CON ON APC.CONTRATO = CON.NUMCONTRATO");
			sql1.appendSql(" WHERE ");
			sql1.appendSql(" 	APC.CONTRATO IS NOT NULL AND ");
			sql1.appendSql(" 	APC.TIPO = :TIPO ");

			// A zero or negative filter value means no filter. These comparisons throw on null, so
			// callers must pass zero rather than null.
			if (BigDecimalUtil.ZERO_VALUE.compareTo(nuContrato) < 0) {
				sql1.appendSql(" AND APC.CONTRATO = :NUMCONTRATO ");
				sql1.setNamedParameter("NUMCONTRATO", nuContrato);
			}

			if (BigDecimalUtil.ZERO_VALUE.compareTo(codParc) < 0) {
				sql1.appendSql(" AND APC.CODPARC = :CODPARC ");
				sql1.setNamedParameter("CODPARC", codParc);
			}

			if (BigDecimalUtil.ZERO_VALUE.compareTo(codEmp) < 0) {
				sql1.appendSql(" AND APC.CODEMP = :CODEMP ");
				sql1.setNamedParameter("CODEMP", codEmp);
			}

			if (BigDecimalUtil.ZERO_VALUE.compareTo(codSaf) < 0) {
				sql1.appendSql(
						" AND EXISTS (SELECT 1 FROM TCSCON I WHERE I.NUMCONTRATO = APC.CONTRATO AND I.CODSAF = :CODSAF)");
				sql1.setNamedParameter("CODSAF", codSaf);
			}

			// Each group gets its own named parameter (GRUPO0, GRUPO1, ...), so the values are
			// bound rather than pasted into the SQL. A "${NULL}" entry is also bound as a value,
			// and it additionally adds the IS NULL branch.
			if (optionsListGrupo != null && !optionsListGrupo.isEmpty()) {
				List<String> grupos = parseListaGrupos(optionsListGrupo);
				StringBuilder marcadores = new StringBuilder();
				for (int i = 0; i < grupos.size(); i++) {
					if (i > 0) {
						marcadores.append(", ");
					}
					marcadores.append(":GRUPO").append(i);
				}
				// This opens a parenthesis that only the branch below closes. Both branches must
				// keep closing it, or the OR would escape the AND chain.
				sql1.appendSql(" AND (CON.GRUPO IN ( " + marcadores + " ) ");
				for (int i = 0; i < grupos.size(); i++) {
					sql1.setNamedParameter("GRUPO" + i, grupos.get(i));
				}
				if (optionsListGrupo.contains("${NULL}")) {
					sql1.appendSql(" OR CON.GRUPO IS NULL )");
				} else {
					sql1.appendSql(")");
				}
			}

			validaCodigoProduto(codProd, sql1);

			// ORDER BY must stay after every filter, including the one validaCodigoProduto may
			// append.
			sql1.appendSql(" ORDER BY ");
			sql1.appendSql(" 	APC.DATAINICIO ");

			sql1.setNamedParameter("TIPO", tipFat);

			rset = sql1.executeQuery();

			SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");

			while (rset.next()) {

				JsonObject listTask = new JsonObject();
				listTask.addProperty("CODFATCONT", rset.getBigDecimal("CODFATCONT"));
				listTask.addProperty("NUMCONTRATO", rset.getString("CONTRATO"));
				listTask.addProperty("CODPARC", rset.getString("CODPARC"));
				listTask.addProperty("NOME", rset.getString("NOME"));
				listTask.addProperty("CODPROD", rset.getString("CODPROD"));
				listTask.addProperty("DESCRPROD", rset.getString("DESCRPROD"));
				listTask.addProperty("TIPCOBR", getValorTipCobranca(rset.getString("TIPCOBR")));
				listTask.addProperty("DIACARENCEX", rset.getBigDecimal("DIACARENCEX"));
				listTask.addProperty("CODTRA", rset.getBigDecimal("CODTRA"));
				listTask.addProperty("GRUPO", rset.getString("GRUPO"));

				// Any PERCOBRA other than F or M, including null, is shown as quinzenal.
				if ("F".equals(rset.getString("PERCOBRA"))) {
					listTask.addProperty("PERCOBRA", FINAL_DO_CONTRATO);
				} else if ("M".equals(rset.getString("PERCOBRA"))) {
					listTask.addProperty("PERCOBRA", MENSAL);
				} else {
					listTask.addProperty("PERCOBRA", QUINZENAL);
				}

				BigDecimal valorServ = rset.getBigDecimal("VALORSERVICO") != null ? rset.getBigDecimal("VALORSERVICO")
						: BigDecimalUtil.ZERO_VALUE;
				BigDecimal valorDesconto = BigDecimal.ZERO;

				// With a final-of-contract period, the discount window ends at the contract's
				// DTTERMINO, or now if that is empty, instead of the row's DATAFINAL.
				if ("F".equals(rset.getString("PERCOBRA"))) {
					Timestamp dataFinalCont = NativeSql.getTimestamp("DTTERMINO", "TCSCON",
							"NUMCONTRATO = :NUMCONTRATO", rset.getString("CONTRATO"));
					if (null == dataFinalCont) {
						dataFinalCont = TimeUtils.getNow();
					}
					// The discount is recomputed from TGADES for every row, with one extra query
					// per row. APC.VLRDESC is selected but not used for it.
					valorDesconto = totalDescArmazenagensFaturados(rset.getBigDecimal("CONTRATO"),
							rset.getTimestamp("DATAINICIO"), dataFinalCont, jdbc, tipFat, rset.getString("PERCOBRA"),
							rset.getBigDecimal("CODTRA"));
				} else {
					valorDesconto = totalDescArmazenagensFaturados(rset.getBigDecimal("CONTRATO"),
							rset.getTimestamp("DATAINICIO"), rset.getTimestamp("DATAFINAL"), jdbc, tipFat,
							rset.getString("PERCOBRA"), rset.getBigDecimal("CODTRA"));
				}

				BigDecimal valorFatura = (rset.getBigDecimal("VLRFATURADO") != null) ? rset.getBigDecimal("VLRFATURADO")
						: BigDecimalUtil.ZERO_VALUE;

				BigDecimal valorTrans = rset.getBigDecimal("VLRTRANS") != null ? rset.getBigDecimal("VLRTRANS")
						: BigDecimalUtil.ZERO_VALUE;

				// Net value still to bill. Example: service 1000, billed 300, discount 50,
				// transfer 20 gives 630. It can go negative.
				BigDecimal valorLiq = valorServ.subtract(valorFatura).subtract(valorDesconto).subtract(valorTrans);
				BigDecimal valorLiqAFat = valorLiq;

				// The DATAINICIO and DATAFINAL columns must be non-null, since formatting null
				// throws.
				listTask.addProperty("DATAINICIO", formatador.format(rset.getTimestamp("DATAINICIO")));
				listTask.addProperty("DATAFINAL", formatador.format(rset.getTimestamp("DATAFINAL")));
				listTask.addProperty("CODSERV", rset.getBigDecimal("CODSERV"));
				listTask.addProperty("PESOTOTAL",
						BigDecimalUtil.getRounded(rset.getBigDecimal("PESOTOTAL") != null
								? rset.getBigDecimal("PESOTOTAL")
								: BigDecimalUtil.ZERO_VALUE, 2));
				listTask.addProperty("SACOSTOTAL",
						BigDecimalUtil.getRounded(rset.getBigDecimal("TOTALSACAS") != null
								? rset.getBigDecimal("TOTALSACAS")
								: BigDecimalUtil.ZERO_VALUE, 2));
				listTask.addProperty("TOTAL",
						BigDecimalUtil.getRounded(
								rset.getBigDecimal("VALORSERVICO") != null ? rset.getBigDecimal("VALORSERVICO")
										: BigDecimalUtil.ZERO_VALUE,
								2));
				listTask.addProperty("RETENCOES",
						BigDecimalUtil.getRounded(rset.getBigDecimal("TOTALRETENCAO") != null
								? rset.getBigDecimal("TOTALRETENCAO")
								: BigDecimalUtil.ZERO_VALUE, 2));
				listTask.addProperty("VLRFATURADO", BigDecimalUtil.getRounded(valorFatura, 2));
				listTask.addProperty("VLRDESC", BigDecimalUtil.getRounded(valorDesconto, 2));
				listTask.addProperty("VLRTRANS", BigDecimalUtil.getRounded(valorTrans, 2));
				listTask.addProperty("VLRLIQ", BigDecimalUtil.getRounded(valorLiq, 2));
				listTask.addProperty("VLRLIQFAT", BigDecimalUtil.getRounded(valorLiqAFat, 2));
				listTask.addProperty("TIPCOBR", getValorTipCobranca(rset.getString("TIPCOBR")));
				// The net value goes in as the first argument and the service value as the second.
				// Both are rounded to 2 places before comparison, so differences below a cent
				// count as equal.
				listTask.addProperty("STATUS",
						ArmazensGeraisHelper.getStatusTransferencia(BigDecimalUtil.getRounded(valorLiqAFat, 2),
								BigDecimalUtil.getRounded(valorServ, 2)));

				listTaskArray.add(listTask);
			}

		} finally {
			// Resources are released even when the query or a per-row discount lookup throws.
			NativeSql.releaseResources(sql1);
			JdbcUtils.closeResultSet(rset);
		}
		return listTaskArray;
	}

	/**
	 * Splits the group list on commas outside single quotes. Inside quotes a doubled quote becomes
	 * one literal quote, and whitespace outside quotes is dropped. Example: "'A', 'B''C',X" gives
	 * [A, B'C, X]. A trailing comma adds an empty entry.
	 */
	private static List<String> parseListaGrupos(String lista) {
		List<String> valores = new ArrayList<String>();
		StringBuilder atual = new StringBuilder();
		boolean emAspas = false;
		for (int i = 0; i < lista.length(); i++) {
			char c = lista.charAt(i);
			if (c == '\'') {
				// Only a quote that is already inside quotes and followed by another quote is an
				// escape. Any other quote opens or closes a quoted part.
				if (emAspas && i + 1 < lista.length() && lista.charAt(i + 1) == '\'') {
					atual.append('\'');
					i++;
				} else {
					emAspas = !emAspas;
				}
			} else if (c == ',' && !emAspas) {
				valores.add(atual.toString());
				atual.setLength(0);
			} else if (emAspas || !Character.isWhitespace(c)) {
				atual.append(c);
			}
		}
		// The last value has no comma after it, so it is added here. The result always has at
		// least one entry.
		valores.add(atual.toString());
		return valores;
	}

	/**
	 * Método que define o status
	 */
	public static String getStatusTransferencia(BigDecimal tipoCobr, BigDecimal vlrTotal) {
		// Equality is tested first, so a row whose service value and net value are both zero is
		// "Aberto", not "Fechado". Example: service 100 with net 100 is Aberto, net 0 is Fechado,
		// net 40 or -10 is Parcial.
		if (vlrTotal.compareTo(tipoCobr) == 0) {// aberto
			return "Aberto";
		} else if (BigDecimalUtil.ZERO_VALUE.compareTo(tipoCobr) == 0) {// fechado
			return "Fechado";
		} else if (vlrTotal.compareTo(tipoCobr) != 0) {// parcial
			return "Parcial";
		}

		return "";
	}

	/**
	 * Método que nomeia o tipo de cobrança
	 */
	public static String getValorTipCobranca(String tipoCobr) {
		if ("P".equals(tipoCobr)) {// percentual
			return PERCENTUAL;
		} else if ("V".equals(tipoCobr)) {// fixo
			return "Valor";
		} else if ("E".equals(tipoCobr)) {// sobre entrada
			return  I18nServerSideBundle.getString("msgSobreEntrada", ArmazensGeraisHelper.class);
		} else if ("S".equals(tipoCobr)) {// sobre saldo
			return  I18nServerSideBundle.getString("msgSobreSaldo", ArmazensGeraisHelper.class);
		}
		// Any other code, including null, is labelled as transfer of ownership. "Valor" is
		// returned as a literal and is not translated.
		return  I18nServerSideBundle.getString("msgTransfPropriedade", ArmazensGeraisHelper.class);
	}

	public static BigDecimal getValorRetencao(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal numContrato, boolean isEstoque) throws Exception {
		BigDecimal vlrRetencao = BigDecimalUtil.ZERO_VALUE;
		BigDecimal qtdAtendida = BigDecimalUtil.ZERO_VALUE;
		ResultSet rset1 = null;
		NativeSql sql1 = null;
		NativeSql sql2 = null;
		ResultSet rset = null;
		try {			
			Timestamp dtInicis = TimeUtils.getNow();
			String perCob = "";
			// Without a contract, or when none is found, the start is now and the billing period
			// is empty.
			if(numContrato != null) {
				DynamicVO contVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[] {numContrato});
				if(contVO != null) {
					dtInicis = contVO.asTimestamp("DTCONTRATO");
					perCob = contVO.asString("PERCOBRA");
				}
			}
			Calendar dtInicio = new GregorianCalendar();
			dtInicio.setTimeInMillis(dtInicis.getTime());
			Calendar dtFinal = new GregorianCalendar();
			dtFinal.setTime(dtInicio.getTime());
			Calendar dtHoje = new GregorianCalendar();
			dtHoje.setTimeInMillis(TimeUtils.getToday());
			Calendar dtFinals = new GregorianCalendar();
			
			// Each pass covers one billing window, from dtInicio up to dtFinal. If the start date
			// is not before today, no pass runs and the result is zero.
			while(dtHoje.compareTo(dtFinal) > 0) {
				
				if("Q".equals(perCob)){
					// Day/16 is 0 for days 1 to 15 and 1 for days 16 to 31. The loop below steps a
					// day at a time until that value changes, so a start on the 10th ends on the
					// 16th, and a start on the 20th ends on the 1st of the next month.
					int quinzena = dtFinal.get(Calendar.DAY_OF_MONTH) / 16;
					while (quinzena == dtFinal.get(Calendar.DAY_OF_MONTH) / 16) {
						dtFinal.add(Calendar.DATE, 1);
					}
					dtFinals.setTime(dtFinal.getTime());
					dtFinals.add(Calendar.DAY_OF_MONTH, -1);
					// A half-month window that starts on the 15th is moved to start on the 16th
					// before its movements are queried.
					if(dtInicio.get(Calendar.DAY_OF_MONTH) == 15) {
						dtInicio.add(Calendar.DAY_OF_MONTH, 1);
					}
				} else if("M".equals(perCob)){
					// The month end plus one day makes dtFinal the first day of the next month.
					dtFinal.setTimeInMillis(TimeUtils.getMonthEnd(dtFinal.getTimeInMillis()));
					dtFinal.add(Calendar.DAY_OF_MONTH, 1);
					dtFinals.setTime(dtFinal.getTime());
					dtFinals.add(Calendar.DAY_OF_MONTH, -1);
				} else {
					// Any other billing period is handled as a single window that ends today, so
					// the loop makes only one pass.
					dtFinal.setTime(dtHoje.getTime());
					dtFinals.setTime(dtFinal.getTime());
				}
				
				sql2 = getResultSetExpRecp(jdbc, dtInicio, dtFinal, numContrato);
				rset1 = sql2.executeQuery();
				BigDecimal total = BigDecimalUtil.ZERO_VALUE;
				sql1 = new NativeSql(jdbc);
				sql1.appendSql(" SELECT ");
				sql1.appendSql(" 	SUM( ITE.QTDNEG ) AS TOTAL ");
				sql1.appendSql(" FROM ");
				sql1.appendSql(" 	TGFCAB CAB, ");
				sql1.appendSql(" 	TGFITE ITE, ");
				sql1.appendSql(" 	TGFTOP TIP ");
				sql1.appendSql(" WHERE ");
				sql1.appendSql(" 	CAB.NUNOTA = ITE.NUNOTA ");
				sql1.appendSql(" 	AND CAB.CODTIPOPER = TIP.CODTIPOPER ");
				sql1.appendSql(" 	AND TIP.TIPMOV = :TIPMOV ");
				sql1.appendSql(" 	AND CAB.NUMCONTRATO = :CONTRATO ");
				sql1.appendSql(" 	AND TIP.ARMTIPAPU = '6' ");
				// Both bounds are inclusive and are bound as dd/MM/yyyy strings.
				sql1.appendSql(" 	AND CAB.DTMOV >= :DATE1 AND  CAB.DTMOV <= :DATE2 ");
				SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
				sql1.setNamedParameter("DATE1", formatador.format(dtInicio.getTime()));
				sql1.setNamedParameter("DATE2", formatador.format(dtFinal.getTime()));
				sql1.setNamedParameter("CONTRATO", numContrato);
				
				if(isEstoque){
					sql1.setNamedParameter("TIPMOV", new BigDecimal(3));
				} else {
					sql1.setNamedParameter("TIPMOV", new BigDecimal(4));
				}
				
				rset = sql1.executeQuery();
				
				if(rset.next()) {
					if(rset.getBigDecimal("TOTAL") != null) {
						qtdAtendida = qtdAtendida.add(rset.getBigDecimal("TOTAL"));
					}
				}
				
				while (rset1.next()) {
					BigDecimal vlrNeg = rset1.getBigDecimal("QTDNEG");
					// When FORMFATEXPREC is 'S', the note's quantity is replaced by its weighed
					// net weight.
					if("S".equals(rset1.getString("FORMFATEXPREC"))) {
						if(rset1.getBigDecimal("QTDPESAGEM").compareTo(new BigDecimal(1)) > 0) {
							vlrNeg = calcularPesoLiquidoPara2Pesagens(jdbc, rset1.getBigDecimal("NUNOTA"), true);
						} else {
							vlrNeg = calcularPesoLiquidoPara2Pesagens(jdbc, rset1.getBigDecimal("NUNOTA"), false);
						}
					}
					
					total = total.add(BigDecimalUtil.getRounded(vlrNeg, 2));
									
					// Only rows with TIPCOBR 'P' add to the retention.
					if("P".equals(rset1.getString("TIPCOBR"))) {
						if(rset1.getBigDecimal("DIACARENCEX").compareTo(BigDecimalUtil.ZERO_VALUE) == 0) {
							// With no grace days the retention is quantity × contract value / 100,
							// rounded to 2 places. Example: 1000 × 2.5 / 100 = 25.00.
							vlrRetencao = vlrRetencao.add(BigDecimalUtil.getRounded(vlrNeg.multiply(getValorTotalContrato(jdbc, rset1.getBigDecimal("NUCLL"), rset1.getBigDecimal("TABPRECUMI"), rset1.getString("TIPCOBR")), BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE), 2));
						} else { 
							// When there are grace days, the stored RETENCAO is used instead, and
							// null counts as zero.
							vlrRetencao = vlrRetencao.add(rset1.getBigDecimal("RETENCAO") == null ? BigDecimalUtil.ZERO_VALUE : rset1.getBigDecimal("RETENCAO"));
						}
					}
				}
				
				// The next window starts where this one ended.
				dtInicio.setTime(dtFinal.getTime());
			}
			
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(sql1);
			NativeSql.releaseResources(sql2);
			JdbcUtils.closeResultSet(rset1);
			JdbcUtils.closeResultSet(rset);
		}
		
		// The result is the accumulated retention minus the quantity already attended in every
		// window.
		return vlrRetencao.subtract(qtdAtendida);
	}

	/**
	 * Reads only the first weighing row of the note. When no weighing is found, it returns zero.
	 */
	public static BigDecimal calcularPesoLiquidoPara2Pesagens(JdbcWrapper jdbc, BigDecimal nuNota, boolean isMultiPes) throws Exception{
		ResultSet rset = null;
		NativeSql sql1 = null;
		BigDecimal vlrTotal = BigDecimalUtil.ZERO_VALUE;
		try {
			sql1 = new NativeSql(jdbc);
			sql1.appendSql(" SELECT ");
			sql1.appendSql(" 	PES.PESOLIQ, ");
			sql1.appendSql(" 	PES.PESOCORRIGIDO, ");
			sql1.appendSql(" 	ITE.PESOROMANEIO, ");
			sql1.appendSql(" 	ITE.NUNOTA ");
			sql1.appendSql(" FROM ");
			sql1.appendSql(" 	TGAPES PES, ");
			sql1.appendSql(" 	TGAPESI ITE ");
			sql1.appendSql(" WHERE ");
			sql1.appendSql(" 	PES.NUMPESAGEM = ITE.NUMPESAGEM ");
			sql1.appendSql(" 	AND ITE.NUNOTA = :NUNOTA ");
			sql1.setNamedParameter("NUNOTA", nuNota);
			rset = sql1.executeQuery();
			if(rset.next()){
				if(isMultiPes) {
					// With several weighings the romaneio weight is scaled by the
					// liquid-to-corrected ratio. Example: PESOLIQ 1100, PESOCORRIGIDO 1000 and
					// PESOROMANEIO 500 give 500 + 500 × 0.1 = 550.
					BigDecimal media = rset.getBigDecimal("PESOLIQ").subtract(rset.getBigDecimal("PESOCORRIGIDO")).divide(rset.getBigDecimal("PESOCORRIGIDO"), BigDecimalUtil.MATH_CTX);
					vlrTotal = rset.getBigDecimal("PESOROMANEIO").add(rset.getBigDecimal("PESOROMANEIO").multiply(media));
				} else {
					vlrTotal = rset.getBigDecimal("PESOLIQ");
				}
			}
			
		} finally {
			NativeSql.releaseResources(sql1);
			JdbcUtils.closeResultSet(rset);
		}
		
		return vlrTotal;
	}

	/**
	 * TOTAL counts how many items share the note's weighing, and it decides whether the weights
	 * are split by romaneio.
	 */
	public static Pesagem calcularPesoLiquidoPara2Pesagens2(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal nuNota) throws Exception{
		NativeSql sql = null;
		ResultSet rset = null;
		Pesagem pesagem = new Pesagem();
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" 	PES.NUMPESAGEM, ");
			sql.appendSql(" 	PES.PESOLIQ, ");
			sql.appendSql(" 	PES.PESODESCONTO, ");
			sql.appendSql(" 	PES.PESOCORRIGIDO, ");
			sql.appendSql(" 	LAU.TRANSGENIA, ITE.PESOROMANEIO, ");
			sql.appendSql(" 	(SELECT COUNT(*) FROM TGAPESI WHERE NUMPESAGEM = PES.NUMPESAGEM) AS TOTAL ");
			sql.appendSql(" FROM ");
			sql.appendSql(" 	TGAPES PES ");
			sql.appendSql(" LEFT JOIN TGAPESI ITE ON ");
			sql.appendSql(" 	( ");
			sql.appendSql(" 		PES.NUMPESAGEM = ITE.NUMPESAGEM ");
			sql.appendSql(" 	) ");
			sql.appendSql(" LEFT JOIN TGACLL LAU ON ");
			sql.appendSql(" 	( ");
			sql.appendSql(" 		LAU.NUNOTA = ITE.NUNOTA ");		
			sql.appendSql(" 	) ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" 	ITE.NUNOTA = :NUNOTA ");
			sql.appendSql(" GROUP BY ");
			sql.appendSql(" 	PES.NUMPESAGEM, ");
			sql.appendSql(" 	PES.PESOLIQ, ");
			sql.appendSql(" 	PES.PESODESCONTO, ");
			sql.appendSql(" 	PES.PESOCORRIGIDO, ");
			sql.appendSql(" 	LAU.TRANSGENIA, ");
			sql.appendSql(" 	ITE.PESOROMANEIO ");
			sql.setNamedParameter("NUNOTA", nuNota);
			rset = sql.executeQuery();
			if(rset.next()){
				// compareTo returns only -1, 0 or 1, so this branch runs only when more than one
				// item shares the weighing. Example: PESOLIQ 1000, PESOCORRIGIDO 900 and
				// PESOROMANEIO 450 give a net weight of 1000 × 450 / 900 = 500.
				if(rset.getBigDecimal("TOTAL").compareTo(new BigDecimal(1)) >= 1) {
					BigDecimal mediaPeso = rset.getBigDecimal("PESOLIQ").subtract(rset.getBigDecimal("PESOCORRIGIDO")).divide(rset.getBigDecimal("PESOLIQ"), BigDecimalUtil.MATH_CTX);
					BigDecimal mediaPesow = rset.getBigDecimal("PESOLIQ").multiply(rset.getBigDecimal("PESOROMANEIO")).divide(rset.getBigDecimal("PESOCORRIGIDO"), BigDecimalUtil.MATH_CTX);
					BigDecimal mediaPesoww = rset.getBigDecimal("PESODESCONTO").multiply(rset.getBigDecimal("PESOROMANEIO")).divide(rset.getBigDecimal("PESOCORRIGIDO"), BigDecimalUtil.MATH_CTX);

					pesagem.setPesoLiq(mediaPesow);
					pesagem.setPesoCorr(rset.getBigDecimal("PESOCORRIGIDO").add(rset.getBigDecimal("PESOCORRIGIDO").multiply(mediaPeso)));
					pesagem.setPesoDesc(mediaPesoww);
				} else {
					// With a single item the weights are taken as stored, and nulls become zero.
					pesagem.setPesoLiq(rset.getBigDecimal("PESOLIQ") == null ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("PESOLIQ"));
					pesagem.setPesoCorr(rset.getBigDecimal("PESOCORRIGIDO") == null ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("PESOCORRIGIDO"));
					pesagem.setPesoDesc(rset.getBigDecimal("PESODESCONTO") == null ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("PESODESCONTO"));
				}
				pesagem.setTrangenia(rset.getString("TRANSGENIA") == null ? "" : rset.getString("TRANSGENIA"));
			} 
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}
		return pesagem;
	}

	public static JsonObject getInfoFatContArmazenagem(BigDecimal nuContrato, BigDecimal codParc, BigDecimal codEmpr, BigDecimal codSaf, String status, Timestamp dataInic, Timestamp dataFin, String optionsListGrupo) throws Exception {
		// A product code of zero means no product filter.
		return getInfoFatContArmazenagem(nuContrato, codParc, codEmpr, BigDecimal.ZERO, codSaf, status, dataInic, dataFin, optionsListGrupo);
	}

	public static JsonObject getInfoFatContArmazenagem(BigDecimal nuContrato, BigDecimal codParc, BigDecimal codEmpr, BigDecimal codProd,
			BigDecimal codSaf, String status, Timestamp dataInic, Timestamp dataFin,
			String optionsListGrupo) throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sql1 = null;
		ResultSet rset = null;
		JsonArray listTaskArray = new JsonArray();
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			// Without a start date, the contract date is used as the lower bound of the filter
			// below.
			if(dataInic == null) {
				dataInic = NativeSql.getTimestamp("DTCONTRATO", "TCSCON", "NUMCONTRATO = :NUMCONTRATO", nuContrato);
			}
			
			sql1 = new NativeSql(jdbc);
			sql1.appendSql(" SELECT ");
			sql1.appendSql(" 	CON.NUMCONTRATO, ");
			sql1.appendSql(" 	NULLVALUE(CON.DTREFARMAZE, CON.DTCONTRATO) AS DATEREF, ");
			sql1.appendSql(" 	CON.CODPARC, CON.DIACARECAR, CON.COBPROPORCAR, ");
			sql1.appendSql(" 	( ");
			sql1.appendSql(" 		SELECT ");
			sql1.appendSql(" 			NOMEPARC ");
			sql1.appendSql(" 		FROM ");
			sql1.appendSql(" 			TGFPAR ");
			sql1.appendSql(" 		WHERE ");
			sql1.appendSql(" 			CODPARC = CON.CODPARC ");
			sql1.appendSql(" 	) AS NOME, ");
			sql1.appendSql(" 	CON.PERCOBRAAR, CON.FORMFATARMAZE, CON.COBPROPORCAR, CON.PERCOBRAAR, CON.GRUPO ");
			sql1.appendSql(" FROM TCSCON CON ");
			// The PSC alias exists only when a product code is given. validaCodigoProduto uses it
			// under the same condition, so both checks must stay in step.
			if(BigDecimal.ZERO.compareTo(codProd) < 0) {
				sql1.appendSql(" JOIN TCSPSC PSC ON CON.NUMCONTRATO = PSC.NUMCONTRATO ");
			}
			sql1.appendSql(" WHERE CON.TIPOARM = 'A' AND CON.NUMCONTRATO IS NOT NULL ");
			// Each filter applies only to a positive value, and zero means no filter. A null value
			// throws NullPointerException in compareTo.
			if(BigDecimal.ZERO.compareTo(nuContrato) < 0) {
				sql1.appendSql(" AND CON.NUMCONTRATO =:NUMCONTRATO ");
				sql1.setNamedParameter("NUMCONTRATO", nuContrato);
			}
			if(BigDecimal.ZERO.compareTo(codParc) < 0) {
				sql1.appendSql(" AND CON.CODPARC =:CODPARC ");
				sql1.setNamedParameter("CODPARC", codParc);
			}
			if(BigDecimal.ZERO.compareTo(codEmpr) < 0) {
				sql1.appendSql(" AND CON.CODEMP =:CODEMP ");
				sql1.setNamedParameter("CODEMP", codEmpr);
			}
			if(BigDecimal.ZERO.compareTo(codSaf) < 0) {
				sql1.appendSql(" AND CON.CODSAF =:CODSAF ");
				sql1.setNamedParameter("CODSAF", codSaf);
			}
			if(optionsListGrupo != null && !optionsListGrupo.isEmpty()) {
				List<String> grupos = separarListaGrupos(optionsListGrupo);
				StringBuilder inGrupos = new StringBuilder();
				for (int i = 0; i < grupos.size(); i++) {
					if (i > 0) {
						inGrupos.append(", ");
					}
					inGrupos.append(":GRUPOCON").append(i);
					// Each group is bound as its own parameter, GRUPOCON0, GRUPOCON1 and so on.
					sql1.setNamedParameter("GRUPOCON" + i, grupos.get(i));
				}
				sql1.appendSql(" AND (CON.GRUPO IN ( " + inGrupos.toString() + " ) ");
				// The ${NULL} token also passes through separarListaGrupos as an ordinary value.
				// It additionally lets contracts with no group match. The parenthesis opened above
				// is closed in either branch.
				if(optionsListGrupo.contains("${NULL}")) {
					sql1.appendSql(" OR CON.GRUPO IS NULL )");
				} else {
					sql1.appendSql(")");
				}
			}
			
			validaCodigoProduto(codProd, sql1);
			
			// Restricts companies according to the logged-in user's rule.
			CentralCertificacaoUtils.FiltroCentral filtroCentral = CentralCertificacaoUtils.buildRegraCentral((BigDecimal)JapeSessionContext.getProperty("usuario_logado"), "Empresa", "CON", "CODEMP");
			if (filtroCentral.getWhere() != null) {
				sql1.appendSql(" AND ").appendSql(filtroCentral.getWhere());
			}
			
			// Collapses the duplicate rows the product join produces for contracts with several
			// products.
			sql1.appendSql(" GROUP BY ");
			sql1.appendSql(" 	CON.NUMCONTRATO, CON.CODPARC, CON.DIACARECAR, CON.COBPROPORCAR, ");
			sql1.appendSql(" 	CON.PERCOBRAAR, CON.DTREFARMAZE, ");
			sql1.appendSql(" 	CON.DTCONTRATO ,CON.FORMFATARMAZE,CON.COBPROPORCAR, CON.PERCOBRAAR, CON.GRUPO");
			sql1.appendSql(" ORDER BY ");
			sql1.appendSql(" 	CON.NUMCONTRATO ");
			
			// Invoiced entries are added before the apurations computed from the query.
			listTaskArray.addAll(addContratosArmazenagensFaturados(codParc, codEmpr, nuContrato, codProd, jdbc, "A", codSaf, dataInic, dataFin, status, optionsListGrupo));
			rset = sql1.executeQuery();
			while(rset.next()) {
				// Contracts with COBPROPORCAR 'I' are not apurated, and 'S' means proportional
				// charging.
				if(!"I".equals(rset.getString("COBPROPORCAR"))) {				
					apurarArmazenagemPorEntrada(jdbc, listTaskArray, rset,  "S".equals(rset.getString("COBPROPORCAR")), dataInic, dataFin, status);
				}
			}
		} finally {
			NativeSql.releaseResources(sql1);
			JdbcUtils.closeResultSet(rset);
			// The session is closed here, so the filtering below works only on the JSON already
			// gathered.
			JdbcWrapper.closeSession(jdbc);
		}
					
		//FILTRO PARA TRAZER NO OBJETO QUE SERA ENVIADO PARA CLIENTE SOMENTE O QUE SERA NECESSÁRIO
		
		JsonArray listTaskArrayAux = new JsonArray();
		for (JsonElement quebra : listTaskArray) {
			JsonObject ultQuebra = quebra.getAsJsonObject();
			
			// With no status given, every entry is returned without any date filtering.
			if(status != null){
				// A status list such as "'F', 'P'" becomes "F-P". Each row's status is then
				// reduced to one letter: Fechado is F, Parcial is P and anything else is A. The
				// row is kept if that letter occurs in the list.
				String statusAux = status.replace("'", "").replace(" ", "").replace(",", "-");
				if(statusAux.indexOf("Fechado".equals(ultQuebra.get("STATUS").getAsString()) ? "F" : "Parcial".equals(ultQuebra.get("STATUS").getAsString()) ? "P" : "A") >= 0) {
					if(dataInic==null && dataFin==null) {
						listTaskArrayAux.add(ultQuebra);
					} else {
						Date dtIni = dataInic != null ? new Date(dataInic.getTime()) : null;
						Date dtFin = dataFin != null ? new Date(dataFin.getTime()) : null;
						// DATAINICIO and DATAFINAL must be dd/MM/yyyy, or parsing throws
						// ParseException.
						Date dtIniApur = new SimpleDateFormat("dd/MM/yyyy").parse(ultQuebra.get("DATAINICIO").getAsString());
						Date dtFinApur = new SimpleDateFormat("dd/MM/yyyy").parse(ultQuebra.get("DATAFINAL").getAsString());
						// With both dates given, the whole period must fall inside them. With only
						// one, just that bound is checked.
						if(dataInic != null &&  dataFin != null) {
							if(dtIniApur.compareTo(dtIni) >= 0 && dtFinApur.compareTo(dtFin) <= 0) {
								listTaskArrayAux.add(ultQuebra);
							}
						} else if (dataInic != null && dataFin == null) {
							if(dtIniApur.compareTo(dtIni) >= 0) {
								listTaskArrayAux.add(ultQuebra);
							}
						} else if(dataInic == null && dataFin != null) {
							if(dtFinApur.compareTo(dtFin) <= 0) {
								listTaskArrayAux.add(ultQuebra);
							}
						}
					}
				}
			} else {
				listTaskArrayAux.add(ultQuebra);
			}
		}
		
		JsonObject list = new JsonObject();
		list.add("contrato", listTaskArrayAux);
		return list;
	}

	// Separa a lista de grupos (valores entre aspas simples, separados por vírgula).
	private static List<String> separarListaGrupos(String lista) {
		List<String> valores = new ArrayList<String>();
		StringBuilder atual = new StringBuilder();
		boolean emAspas = false;
		// Inside quotes, a doubled quote yields one literal quote and commas are kept. Outside
		// quotes, whitespace is dropped. Example: "'A', 'B''C'" gives [A, B'C]. A trailing comma
		// adds an empty value.
		for (int i = 0; i < lista.length(); i++) {
			char c = lista.charAt(i);
			if (emAspas) {
				if (c == '\'') {
					if (i + 1 < lista.length() && lista.charAt(i + 1) == '\'') {
						atual.append('\'');
						i++;
					} else {
						emAspas = false;
					}
				} else {
					atual.append(c);
				}
			} else if (c == '\'') {
				emAspas = true;
			} else if (c == ',') {
				valores.add(atual.toString());
				atual.setLength(0);
			} else if (!Character.isWhitespace(c)) {
				atual.append(c);
			}
		}
		valores.add(atual.toString());
		return valores;
	}

	// Filtra pelo produto do contrato quando um código de produto é informado.
	private static void validaCodigoProduto(BigDecimal codProd, NativeSql sql1) {
		if(BigDecimal.ZERO.compareTo(codProd) < 0) {
			// This relies on the PSC join added under the same condition.
			sql1.appendSql(" AND PSC.CODPROD = :CODPROD ");
			sql1.setNamedParameter("CODPROD", codProd);
		}
	}

	public static void apurarArmazenagemPorEntrada(JdbcWrapper jdbc,JsonArray listTaskArray, ResultSet rset, boolean isSaldo, Timestamp dataInic, Timestamp dataFin,String status) throws SQLException, Exception {
		Calendar dtInicio = new GregorianCalendar();
		dtInicio.setTimeInMillis(rset.getDate("DATEREF").getTime());	
		Calendar dtFinal = new GregorianCalendar();
		dtFinal.setTime(dtInicio.getTime());		
		Calendar dtHoje = new GregorianCalendar();
		dtHoje.setTimeInMillis(TimeUtils.getToday());
	
		Calendar dtFinals = new GregorianCalendar();
	
		List<Armazenagem> list = new ArrayList<Armazenagem>();
		Date dtContrato = NativeSql.getTimestamp("DTCONTRATO", "TCSCON", "NUMCONTRATO = ?", rset.getBigDecimal("NUMCONTRATO"));
		
		// Each pass builds one billing period and moves dtInicio to the exclusive end (line 102),
		// until the periods reach today.
		while (dtHoje.compareTo(dtFinal) > 0) {
	
		
		// define o periodo
		if ("Q".equals(rset.getString("PERCOBRAAR"))) {
			// Days 1–15 give 0 and days 16–31 give 1, so stepping until the value changes lands on
			// the 16th or on the 1st of the next month. For example, a start on the 3rd ends on
			// the 16th, and a start on the 20th ends on the 1st of the next month.
			int quinzena = dtFinal.get(Calendar.DAY_OF_MONTH) / 16;
			while (quinzena == (dtFinal.get(Calendar.DAY_OF_MONTH) / 16)) {
				dtFinal.add(Calendar.DAY_OF_MONTH, 1);
			}
			// dtFinal is the exclusive end and the start of the next pass. dtFinals is the
			// inclusive last day used in the queries, so a period from the 3rd ends on the 15th.
			dtFinals.setTime(dtFinal.getTime());
			dtFinals.add(Calendar.DAY_OF_MONTH, -1);
			
			// After the first pass dtInicio is always the 16th or the 1st, so this only affects a
			// DATEREF that falls on the 15th.
			if (dtInicio.get(Calendar.DAY_OF_MONTH) == 15) {
				dtInicio.add(Calendar.DAY_OF_MONTH, 1);
			}
		} else if ("M".equals(rset.getString("PERCOBRAAR"))) {
			dtFinal.setTimeInMillis(TimeUtils.getMonthEnd(dtFinal.getTimeInMillis()));
			dtFinal.add(Calendar.DAY_OF_MONTH, 1);
			dtFinals.setTime(dtFinal.getTime());
			dtFinals.add(Calendar.DAY_OF_MONTH, -1);
			
		} else {
			// For any other period there is a single period ending today. dtFinal then equals
			// dtHoje, so the outer loop stops after this pass.
			dtFinal.setTime(dtHoje.getTime());
			dtFinals.setTime(dtFinal.getTime());
	
		}
		Armazenagem armazenagem = getTotalArmazenagem(rset.getBigDecimal("NUMCONTRATO"), jdbc, dtFinals.getTime(),
				dtInicio.getTime(), isSaldo, dataInic, dataFin);
	
		if(isSaldo){
			if(armazenagem != null){
			JsonObject quebras = getDetailFatContArmazenagem(rset.getBigDecimal("NUMCONTRATO"), dtInicio.getTime(), dtFinals.getTime(), null,dtContrato);
			JsonArray listQuebras = quebras.getAsJsonArray("servicosItens");
			BigDecimal saldoQuebra = BigDecimalUtil.ZERO_VALUE;
			BigDecimal unitConv = BigDecimalUtil.ZERO_VALUE;
			BigDecimal vlrServ = BigDecimalUtil.ZERO_VALUE;
			if(listQuebras.size()>0){
				// Only the last service item of the period supplies the weight, the unit
				// conversion and the price per sack.
				vlrServ = validJson(listQuebras.getAsJsonArray().get(listQuebras.size() - 1).getAsJsonObject().get("VALORSACAS"));
				saldoQuebra  = listQuebras.getAsJsonArray().size()>0 ?  validJson(listQuebras.getAsJsonArray().get(listQuebras.size() - 1).getAsJsonObject().get("SALDO")) : BigDecimalUtil.ZERO_VALUE;
				unitConv  = listQuebras.getAsJsonArray().size()>0 ?  validJson(listQuebras.getAsJsonArray().get(listQuebras.size() - 1).getAsJsonObject().get("UNICONVSC")) : BigDecimalUtil.ZERO_VALUE;
			}
			BigDecimal sacosTotal = BigDecimalUtil.ZERO_VALUE;
			BigDecimal total = BigDecimalUtil.ZERO_VALUE;
	
			// A non-zero SALDO with a zero UNICONVSC makes divide throw ArithmeticException. For
			// example, SALDO 6000 with UNICONVSC 60 gives 100 sacks, and at VALORSACAS 2.50 that
			// gives a total of 250.00.
			if(saldoQuebra.compareTo(BigDecimalUtil.ZERO_VALUE) != 0){
				sacosTotal =  saldoQuebra.divide(unitConv, BigDecimalUtil.MATH_CTX);
				total = saldoQuebra.divide(unitConv, BigDecimalUtil.MATH_CTX).multiply(vlrServ,BigDecimalUtil.MATH_CTX);
			}
	
			armazenagem.setPesoTotal(BigDecimalUtil.getRounded(saldoQuebra,2));
	        armazenagem.setSacosTotal(BigDecimalUtil.getRounded(sacosTotal,2));
			armazenagem.setTotal(BigDecimalUtil.getRounded(total,2));
		}
		}
		if(armazenagem != null){
		// The projection counts forward from the exclusive end dtFinal, not from the inclusive
		// dtFinals.
		armazenagem.setDataProje( getDataProjArmazenagem(rset.getString("PERCOBRAAR"),rset.getBigDecimal("DIACARECAR"),dtFinal).getTime());
			list.add(armazenagem);
		}
		dtInicio.setTime(dtFinal.getTime());
	}
	SimpleDateFormat formatadors = new SimpleDateFormat("dd/MM/yyyy");
	for(Armazenagem armazem : list){
		JsonObject listTask = new JsonObject();
		listTask.addProperty("NUMCONTRATO", armazem.getNumContrato());
		listTask.addProperty("CODPARC", armazem.getCodParc());
		listTask.addProperty("NOME", armazem.getNome());
		listTask.addProperty("CODPROD", armazem.getCodProd());
		listTask.addProperty("DESCRPROD", armazem.getDescrProd());
		listTask.addProperty("CODSERV", armazem.getCodServ());
		listTask.addProperty("PERCOBRA", armazem.getPerCobra());
		listTask.addProperty("TIPCOBR", armazem.getTipCob());
		listTask.addProperty("DATAINICIO", (armazem.getDataInicio() != null ? formatadors.format(armazem.getDataInicio()) : null));
		listTask.addProperty("DATAFINAL", (armazem.getDataFinal() != null ? formatadors.format(armazem.getDataFinal()) : null));
		listTask.addProperty("DATAPROJ", armazem.getDataProje() !=  null ? formatadors.format(armazem.getDataProje())  : null);
		listTask.addProperty("PESOTOTAL", BigDecimalUtil.getRounded(armazem.getPesoTotal()==null ? BigDecimalUtil.ZERO_VALUE : armazem.getPesoTotal(),2));
		listTask.addProperty("SACOSTOTAL", BigDecimalUtil.getRounded(armazem.getSacosTotal()==null ? BigDecimalUtil.ZERO_VALUE : armazem.getSacosTotal(),2));
		listTask.addProperty("TOTAL", BigDecimalUtil.getRounded(armazem.getTotal()==null ? BigDecimalUtil.ZERO_VALUE : armazem.getTotal(),2));
		listTask.addProperty("GRUPO", armazem.getGrupo());
	
		BigDecimal valorDesconto = BigDecimalUtil.ZERO_VALUE;
		if(armazem.getDataInicio() != null && armazem.getDataFinal() != null){
			valorDesconto = ArmazensGeraisHelper.totalDescArmazenagensFaturados(rset.getBigDecimal("NUMCONTRATO"), armazem.getDataInicio(), armazem.getDataFinal(), jdbc, "A", rset.getString("PERCOBRAAR"));
		}
		BigDecimal valorLiq =  armazem.getTotal() != null ? armazem.getTotal().subtract(valorDesconto)  : BigDecimalUtil.ZERO_VALUE;
		BigDecimal valorLiqAFat =  armazem.getTotal() != null ? armazem.getTotal().subtract(valorDesconto)  : BigDecimalUtil.ZERO_VALUE;
		BigDecimal valorTrans = BigDecimalUtil.ZERO_VALUE;
		BigDecimal valorFatura = BigDecimalUtil.ZERO_VALUE;
	
		if(BigDecimalUtil.isNullOrZero(valorLiqAFat)) {
			listTask.addProperty("STATUS", "Fechado");
		} else {
			if("P".equalsIgnoreCase(armazem.getTipCob())){
				if( rset.getBigDecimal("TOTALRETENCAO") != null && BigDecimalUtil.ZERO_VALUE.compareTo(rset.getBigDecimal("TOTALRETENCAO")) > 0){
					listTask.addProperty("STATUS", "Aberto");
				}else{
		     		listTask.addProperty("STATUS", "Fechado");
				}
			}
		
			if("T".equalsIgnoreCase(armazem.getTipCob())) {
				listTask.addProperty("STATUS", "Aberto");
			}else {
			// Here getTotal() is non-null, because a null total leaves valorLiqAFat at zero and
			// takes the Fechado branch. Since valorLiq is total minus discount, this tests whether
			// any discount was found.
			if (BigDecimalUtil.ZERO_VALUE.compareTo(armazem.getTotal().subtract(valorLiq)) == 0)
				listTask.addProperty("STATUS", "Aberto");
			else
				listTask.addProperty("STATUS", "Parcial");
			}
		}
	
		listTask.addProperty("VLRFATURADO", BigDecimalUtil.getRounded(valorFatura,2));
		listTask.addProperty("VLRDESC", BigDecimalUtil.getRounded(valorDesconto,2));
		listTask.addProperty("VLRTRANS", BigDecimalUtil.getRounded(valorTrans,2));
		listTask.addProperty("VLRLIQ", BigDecimalUtil.getRounded(valorLiq,2));
		listTask.addProperty("VLRLIQFAT", BigDecimalUtil.getRounded(valorLiqAFat,2));
		listTask.addProperty("CODFATCONT", BigDecimalUtil.ZERO_VALUE);
		
	// Only periods with dates and a positive total are merged into or added to listTaskArray.
	if(armazem.getDataInicio() != null && armazem.getPesoTotal() != null && armazem.getTotal() != null && armazem.getTotal().compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
		// Entries already present for the same contract and dates get the new totals. Their liquid
		// value is recomputed as TOTAL − VLRDESC − VLRTRANS − VLRFATURADO, so such entries must
		// carry those three fields.
		for (JsonElement lancamento : listTaskArray) {
			JsonObject lancamentoJson = lancamento.getAsJsonObject();
			if(listTask.getAsJsonObject().get("NUMCONTRATO").getAsString().equals(lancamentoJson.get("NUMCONTRATO").getAsString()) && listTask.getAsJsonObject().get("DATAINICIO").getAsString().equals(lancamentoJson.get("DATAINICIO").getAsString()) && listTask.getAsJsonObject().get("DATAFINAL").getAsString().equals(lancamentoJson.get("DATAFINAL").getAsString())) {
				lancamentoJson.addProperty("SACOSTOTAL", listTask.getAsJsonObject().get("SACOSTOTAL").getAsString());
				lancamentoJson.addProperty("PESOTOTAL", listTask.getAsJsonObject().get("PESOTOTAL").getAsString());
				lancamentoJson.addProperty("TOTAL", listTask.getAsJsonObject().get("TOTAL").getAsString());
				BigDecimal vlrLiq = listTask.getAsJsonObject().get("TOTAL").getAsBigDecimal().subtract(lancamentoJson.get("VLRDESC").getAsBigDecimal()).subtract(lancamentoJson.get("VLRTRANS").getAsBigDecimal()).subtract(lancamentoJson.get("VLRFATURADO").getAsBigDecimal());
				lancamentoJson.addProperty("STATUS", getStatusTransferencia(BigDecimalUtil.getRounded(vlrLiq,2), BigDecimalUtil.getRounded(listTask.getAsJsonObject().get("TOTAL").getAsBigDecimal(),2)));
				lancamentoJson.addProperty("VLRLIQ", vlrLiq);
				lancamentoJson.addProperty("VLRLIQFAT", vlrLiq);
			}
		}
		// The new row is added only if no non-transfer entry exists for the same contract and
		// start date.
		if(verificaArray(listTaskArray, listTask)) {
						listTaskArray.add(listTask);	
			}
	}
	}
	}

	/**
	 * Moves the date forward by carencia billing periods; intValue() drops any fraction, so 1.9
	 * counts as 1. When carencia is null or not positive, the same Calendar instance that was
	 * passed in is returned.
	 */
	public static Calendar getDataProjArmazenagem(String perConb, BigDecimal carencia,Calendar dtFinalsd) throws SQLException{
	
		if(carencia != null && carencia.intValue() > 0){
			Calendar dtFinal = new GregorianCalendar();
			dtFinal.setTime(dtFinalsd.getTime());
			Calendar dtProj = new GregorianCalendar();
	
			for(int x = 0; x < carencia.intValue(); x++){
				dtProj.setTime(dtFinal.getTime());
	
				if ("Q".equals(perConb)) {
					// The 16 added here and the 1 taken back on line 193 give a net 15 days per
					// step. For example, from 1 Mar with carencia 2 the steps give 16 Mar and then
					// 31 Mar.
					dtFinal.add(Calendar.DAY_OF_MONTH, 16);
					dtProj.setTime(dtFinal.getTime());
					dtProj.add(Calendar.DAY_OF_MONTH, -1);
				} else if ("M".equals(perConb)) {
					// Each monthly step lands on the day after getMonthEnd. For example, from 1
					// Mar with carencia 2 the steps give 1 Apr and then 1 May.
					dtProj.setTimeInMillis(TimeUtils.getMonthEnd(dtProj.getTimeInMillis()));
					dtProj.add(Calendar.DAY_OF_MONTH, 1);
				}else {
					dtProj.setTime(dtProj.getTime());
		
				}
				dtFinal.setTime(dtProj.getTime());
			}
	
			return dtProj;
	
		}else {
			return dtFinalsd;
		}
	
	}

	/**
	 * Returns false when listTaskArray already holds an entry with the same contract and start
	 * date whose TIPCOBR differs from the transfer label. An empty array always returns true.
	 */
	public static boolean verificaArray(JsonArray armazenagem, JsonObject listTask) throws ParseException {
		
		boolean isExists= true;
	
		for (JsonElement quebra : armazenagem) {
			JsonObject ultQuebra = quebra.getAsJsonObject();
			// Every entry and listTask must have DATAINICIO in dd/MM/yyyy format, otherwise
			// parsing throws before the null checks below are reached.
			Date dataList = new SimpleDateFormat("dd/MM/yyyy").parse(ultQuebra.get("DATAINICIO").getAsString());
			Date dataAtual = new SimpleDateFormat("dd/MM/yyyy").parse(listTask.get("DATAINICIO").getAsString());
			BigDecimal numContrato = ultQuebra.get("NUMCONTRATO").getAsBigDecimal();
			BigDecimal numContratoAtual = listTask.get("NUMCONTRATO").getAsBigDecimal();
			String tipoCobranca = I18nServerSideBundle.getString("msgTransfPropriedade", ArmazensGeraisHelper.class);
			// se existir um quebra do mesmo contrato for de tipo trasnferencia devera ser criado um novo task para aquele lancamento
			// localizando lancamentos para o mesmo contrato e com a data inicial igual nao podera ser criado o task para o novo lancamento
			if(numContrato.compareTo(numContratoAtual) == 0 && ultQuebra.get("DATAINICIO") != null && !ultQuebra.get("TIPCOBR").getAsString().equals(tipoCobranca) && listTask.get("DATAINICIO") != null && dataList.compareTo(dataAtual) == 0) {
				isExists=false;
			}
		}
		
		
		return isExists;
	}

	/**
	 * Builds one row per period and per reference. Unlike apurarArmazenagemPorEntrada, it adds
	 * rows without any merging or duplicate check.
	 */
	public static void apurarArmazenagemPorSaldo(JdbcWrapper jdbc, JsonArray listTaskArray, ResultSet rset) throws SQLException, Exception {
		Calendar dtInicio = new GregorianCalendar();
		dtInicio.setTimeInMillis(rset.getDate("DATEREF").getTime());
		Calendar dtFinal = new GregorianCalendar();
		dtFinal.setTime(dtInicio.getTime());
		Calendar dtHoje = new GregorianCalendar();
		dtHoje.setTimeInMillis(TimeUtils.getToday());
		Calendar dtFinals = new GregorianCalendar();
	
		SimpleDateFormat formatadors = new SimpleDateFormat("dd/MM/yyyy");
		Date dtContrato = NativeSql.getTimestamp("DTCONTRATO", "TCSCON", "NUMCONTRATO = ?", rset.getBigDecimal("NUMCONTRATO"));
		while (dtHoje.compareTo(dtFinal) > 0) {
	
			if ("Q".equals(rset.getString("PERCOBRAAR"))) {
				int quinzena = dtFinal.get(Calendar.DAY_OF_MONTH) / 16;
				while (quinzena == (dtFinal.get(Calendar.DAY_OF_MONTH) / 16)) {
					dtFinal.add(Calendar.DAY_OF_MONTH, 1);
				}
				dtFinals.setTime(dtFinal.getTime());
				dtFinals.add(Calendar.DAY_OF_MONTH, -1);
				if (dtInicio.get(Calendar.DAY_OF_MONTH) == 15) {
					dtInicio.add(Calendar.DAY_OF_MONTH, 1);
				}
			} else if ("M".equals(rset.getString("PERCOBRAAR"))) {
				
				
				dtFinal.setTimeInMillis(TimeUtils.getMonthEnd(dtFinal.getTimeInMillis()));
				dtFinal.add(Calendar.DAY_OF_MONTH, 1);
				
				dtFinals.setTime(dtFinal.getTime());
				dtFinals.add(Calendar.DAY_OF_MONTH, -1);
			} else {
				dtFinal.setTime(dtHoje.getTime());
				dtFinals.setTime(dtFinal.getTime());
			}
			JsonObject armazenagem = getDetailFatContArmazenagem(rset.getBigDecimal("NUMCONTRATO"), dtInicio.getTime(),
					dtFinals.getTime(), null, dtContrato);
			SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
			List<Referencia> referenciasAux = apurarReferenciasArmazenagens(jdbc, rset.getBigDecimal("NUMCONTRATO"), dtInicio.getTime(), formatador, dtFinals.getTime());
		
			JsonObject listTask = new JsonObject();
	
			// The service items are fetched once per period, so every reference row within the
			// same period gets identical totals.
			JsonArray listQuebras = armazenagem.getAsJsonArray("servicosItens");
			
			for(Referencia referencia : referenciasAux){
				listTask = new JsonObject();
				listTask.addProperty("NUMCONTRATO", rset.getBigDecimal("NUMCONTRATO"));
				listTask.addProperty("CODPARC", rset.getString("CODPARC"));
				listTask.addProperty("NOME", rset.getString("NOME"));
				
				BigDecimal saldoQuebra = BigDecimalUtil.ZERO_VALUE;
				BigDecimal unitConv = BigDecimalUtil.ZERO_VALUE;
				BigDecimal vlrServ = BigDecimalUtil.ZERO_VALUE;
				// usa os valores do ultimo servico retornado para o periodo
				if(listQuebras.size()>0){
					
					vlrServ = validJson(listQuebras.getAsJsonArray().get(listQuebras.size() - 1).getAsJsonObject().get("VALORSACAS"));
					saldoQuebra = listQuebras.getAsJsonArray().size()>0 ?  validJson(listQuebras.getAsJsonArray().get(listQuebras.size() - 1).getAsJsonObject().get("SALDO")) : BigDecimalUtil.ZERO_VALUE;
					unitConv  = listQuebras.getAsJsonArray().size()>0 ?  validJson(listQuebras.getAsJsonArray().get(listQuebras.size() - 1).getAsJsonObject().get("UNICONVSC")) : BigDecimalUtil.ZERO_VALUE;
				
				}
				
				if ("F".equals(rset.getString("PERCOBRAAR"))) {
					listTask.addProperty("PERCOBRA", FINAL_DO_CONTRATO);
				} else if ("M".equals(rset.getString("PERCOBRAAR"))) {
					listTask.addProperty("PERCOBRA", MENSAL);
				} else {
					// Any PERCOBRAAR other than F or M is labelled quinzenal.
					listTask.addProperty("PERCOBRA", QUINZENAL);
				}
				listTask.addProperty("DATAINICIO", formatadors.format(dtInicio.getTime()));
				listTask.addProperty("DATAFINAL", formatadors.format(dtFinals.getTime()));
	
				BigDecimal sacosTotal = BigDecimalUtil.ZERO_VALUE;
				BigDecimal total = BigDecimalUtil.ZERO_VALUE;
	
				if(saldoQuebra.compareTo(BigDecimalUtil.ZERO_VALUE) != 0){
					sacosTotal =  saldoQuebra.divide(unitConv, BigDecimalUtil.MATH_CTX);
					total = saldoQuebra.divide(unitConv, BigDecimalUtil.MATH_CTX).multiply(vlrServ,BigDecimalUtil.MATH_CTX);
				}
	
				listTask.addProperty("PESOTOTAL", BigDecimalUtil.getRounded(saldoQuebra,2));
				
				listTask.addProperty("SACOSTOTAL", BigDecimalUtil.getRounded(sacosTotal,2));
				listTask.addProperty("TOTAL", BigDecimalUtil.getRounded(total,2));	
				// listTask is always a new object at this point, so the row is always added.
				if (listTask != null) {
					listTaskArray.add(listTask);
				}
			}
			dtInicio.setTime(dtFinal.getTime());
		}
	
	}

	/**
	 * Builds the price periods of a contract between dtReferencia and dtFinals, each with service,
	 * start, end and unit value.
	 */
	public static List<Referencia> apurarReferenciasArmazenagens(JdbcWrapper jdbc, BigDecimal numContrato, Date dtReferencia, SimpleDateFormat formatador, Date dtFinals) throws SQLException, Exception {
        NativeSql sql2 = null;
        ResultSet rset2 = null;
        List<Referencia> referencias = new ArrayList<Referencia>();

        try {
        	// Obtendo contexto para query
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            // The jdbc argument is replaced by the facade's wrapper and a session is opened on it.
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql2 = new NativeSql(jdbc);

            // Monta a query
			sql2.appendSql(" SELECT ");
			sql2.appendSql(" 	PRE.REFERENCIA, ");
			sql2.appendSql(" 	PRE.VALOR, ");
			sql2.appendSql(" 	PRE.CODSERV ");
			sql2.appendSql(" FROM ");
			sql2.appendSql(" 	TCSPRE PRE ");
			sql2.appendSql(" WHERE ");
			sql2.appendSql(" 	PRE.NUMCONTRATO = :NUMCONTRATO ");
			// Prices come only from the highest CODPROD among the contract's TCSPSC rows.
			sql2.appendSql(" 	AND CODPROD = ( ");
			sql2.appendSql(" 		SELECT ");
			sql2.appendSql(" 			MAX(CODPROD) ");
			sql2.appendSql(" 		FROM ");
			sql2.appendSql(" 			TCSPSC ");
			sql2.appendSql(" 		WHERE ");
			sql2.appendSql(" 			NUMCONTRATO = :NUMCONTRATO ");
			// Price references after dtFinals are left out, so a price starting later never
			// applies.
			sql2.appendSql(" 	) AND PRE.REFERENCIA  <= :DATE1");

            // Setando os parametros da query
            sql2.setNamedParameter("NUMCONTRATO", numContrato);
            sql2.setNamedParameter("DATE1", convertDataTimeStamp(dtFinals, false));
            
            rset2 = sql2.executeQuery();

            boolean isDate = true;
			BigDecimal codServ = BigDecimalUtil.ZERO_VALUE;
			BigDecimal valor = BigDecimalUtil.ZERO_VALUE;
			Calendar dtIniciosss = new GregorianCalendar();
			while (rset2.next()) {
				Calendar dtInicios = new GregorianCalendar();
				
				// Only the first row keeps its own REFERENCIA as start; every later row starts at
				// dtReferencia.
				if (isDate) {
					dtInicios.setTimeInMillis(rset2.getDate("REFERENCIA").getTime());
					isDate = false;
				} else {
					dtInicios.setTimeInMillis(dtReferencia.getTime());
				}

				codServ = rset2.getBigDecimal("CODSERV") != null ? rset2.getBigDecimal("CODSERV") : BigDecimalUtil.ZERO_VALUE;
				valor = rset2.getBigDecimal("VALOR");
				referencias.add(new Referencia(codServ,  dtInicios.getTime(), dtFinals, valor));
				
				dtIniciosss.setTimeInMillis(rset2.getDate("REFERENCIA").getTime());
			}
			
			int count = 1;
			List<Referencia> referenciasAux = new ArrayList<Referencia>(); 
			if (referencias.size() > 1) {
				for (int i = 0; i < referencias.size(); i++) {
					if (referencias.size() > count) {
						// Each reference ends where the next one starts, and the last ends at
						// dtFinals. Starts 01/01 and 10/01 with dtFinals 31/01 give 01/01–10/01
						// and 10/01–31/01.
						referenciasAux.add(new Referencia(referencias.get(i).getCodServ(), referencias.get(i).getDtReferenciaInicio(), referencias.get(i + 1).getDtReferenciaInicio(), referencias.get(i).getValorServ()));
					} else {
						referenciasAux.add(new Referencia(referencias.get(i).getCodServ(), referencias.get(i).getDtReferenciaInicio(), dtFinals, referencias.get(i).getValorServ()));
					}
					
					count++;
				}
				
			} else {
				// With one row this uses that row's service and value; with no rows both stay zero
				// and the single reference spans dtReferencia to dtFinals.
				referenciasAux.add(new Referencia(codServ, dtReferencia, dtFinals, valor));
			}
			
			referencias = new ArrayList<Referencia>();
			for (Referencia referencia : referenciasAux) {
				// Keeps only references starting on or after dtReferencia whose end is on or after
				// dtFinals.
				if (referencia.getDtReferenciaInicio().compareTo(dtReferencia) >= 0) {
					if (referencia.getDtReferenciaFinal().compareTo(dtFinals) >= 0) {
						referencias.add(referencia);
					}
				}
			}
        } finally {
            NativeSql.releaseResources(sql2);
            JdbcUtils.closeResultSet(rset2);
        }
 
		return referencias;
	}

	/**
	 * Adds up weight, bags and value over every price period, using the balance query when isSaldo
	 * is set and the entry query otherwise.
	 */
	private static Armazenagem getTotalArmazenagem(BigDecimal numContrato, JdbcWrapper jdbc, Date dataFim, Date dataInicio, boolean isSaldo, Timestamp dataInic, Timestamp dataFin) throws SQLException, Exception {
		SimpleDateFormat formatadors = new SimpleDateFormat("dd/MM/yyyy");
		List<Referencia> referenciasAux = apurarReferenciasArmazenagens(jdbc, numContrato, dataInicio, formatadors, dataFim);
		BigDecimal peso = BigDecimalUtil.ZERO_VALUE;
		BigDecimal sacosTotal = BigDecimalUtil.ZERO_VALUE;
		BigDecimal total = BigDecimalUtil.ZERO_VALUE;
		BigDecimal unitConv = new BigDecimal(1);
		BigDecimal pesoTotal = BigDecimalUtil.ZERO_VALUE;
		Armazenagem arm = new Armazenagem();
		
		for (Referencia referencia : referenciasAux) {
		    ResultSet rset1 = null;
		    NativeSql sql = null;
		    try {
				if (isSaldo) {
					sql = getResultApuracaoArmazenagemSaldo(numContrato, jdbc, referencia.getDtReferenciaFinal(), referencia.getCodServ(), dataInic, dataFin);
					rset1 = sql.executeQuery();
				} else {
					sql = getResultApuracaoArmazenagem(numContrato, jdbc, referencia.getDtReferenciaFinal(), referencia.getDtReferenciaInicio(), referencia.getCodServ(), dataInic, dataFin);
					rset1 = sql.executeQuery();
				}
				
			    while (rset1.next()) {
			    	// When dataFim precedes dataInicio no row is counted, peso stays zero and an
			    	// empty Armazenagem is returned.
			    	if (dataFim.compareTo(dataInicio) >= 0)  {
						arm.setNumContrato(rset1.getBigDecimal("NUMCONTRATO"));
						arm.setCodParc(rset1.getBigDecimal("CODPARC"));
						arm.setNome(rset1.getString("NOME"));
						arm.setCodProd(rset1.getBigDecimal("CODPROD"));
						arm.setDescrProd(rset1.getString("DESCRPROD"));
						arm.setCodServ(referencia.getCodServ());
						arm.setGrupo(rset1.getString("GRUPO"));
							
						
						pesoTotal = rset1.getBigDecimal("PESOTOTAL");
						
						if (rset1.getString("FORMFATARMAZE") != null && "S".equals(rset1.getString("FORMFATARMAZE"))) {
							// QTDPESAGEM counts the TGAPESI rows sharing this note's weighing
							// number. More than one selects the two-weighing calculation with
							// true, zero keeps the item quantity, and one calls it with false.
							if (rset1.getBigDecimal("QTDPESAGEM").compareTo(new BigDecimal(1)) > 0) {
								pesoTotal = calcularPesoLiquidoPara2Pesagens(jdbc, rset1.getBigDecimal("NUNOTA"), true);
							} else if (rset1.getBigDecimal("QTDPESAGEM").compareTo(BigDecimalUtil.ZERO_VALUE) == 0) {
								pesoTotal = rset1.getBigDecimal("PESOTOTAL");
							
							} else {
								pesoTotal = calcularPesoLiquidoPara2Pesagens(jdbc, rset1.getBigDecimal("NUNOTA"), false);
							}
						} 
		
						// unitConv starts at 1 and is replaced only by a non-null, non-negative
						// UNICONVSC, so a row without one reuses the previous row's factor.
						if (rset1.getBigDecimal("UNICONVSC") != null && BigDecimalUtil.ZERO_VALUE.compareTo(rset1.getBigDecimal("UNICONVSC")) <= 0) {
							unitConv = rset1.getBigDecimal("UNICONVSC");
						}
		
						// Tratar tipo de cobrança (correspondentes a combos em tcscon)
						if ("F".equals(rset1.getString("PERCOBRAAR"))) {
							arm.setPerCobra(FINAL_DO_CONTRATO);
						} else if ("M".equals(rset1.getString("PERCOBRAAR"))) {
							arm.setPerCobra(MENSAL);
						} else {
							arm.setPerCobra(QUINZENAL);
						}
						
						// Tratar tipo de armazenagem (correspondentes a combos em tcscon)
						if ("S".equals(rset1.getString("COBPROPORCAR"))) {
							arm.setTipCob(SOBRE_O_SALDO);
						} else {
							arm.setTipCob(SOBRE_A_ENTRADA);
						}
		
						
						arm.setDataInicio(dataInicio);
						arm.setDataFinal(dataFim);
		
						// A null PESOTOTAL counts as zero in the weight sum.
						peso = peso.add(pesoTotal != null ? pesoTotal : BigDecimalUtil.ZERO_VALUE);

						if (!isSaldo) {
							sacosTotal = sacosTotal.add(pesoTotal.divide(unitConv, BigDecimalUtil.MATH_CTX));
							// Value is weight over the conversion unit times the service price:
							// 6000 / 60 = 100 bags, times 2.50 gives 250.00.
							total = total.add(pesoTotal.divide(unitConv, BigDecimalUtil.MATH_CTX).multiply(referencia.getValorServ(), BigDecimalUtil.MATH_CTX));
						}
			    	} 
				}

				// In balance mode bags and value are added once per reference, not per row, using
				// pesoTotal as it stands after the loop, which is the last row read.
				if (isSaldo && pesoTotal.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
					sacosTotal = sacosTotal.add(pesoTotal.divide(unitConv, BigDecimalUtil.MATH_CTX));
					total = total.add(pesoTotal.divide(unitConv, BigDecimalUtil.MATH_CTX).multiply(referencia.getValorServ(), BigDecimalUtil.MATH_CTX));
				}
		    } finally {
				NativeSql.releaseResources(sql);
			    JdbcUtils.closeResultSet(rset1);
		    }
		}
		
		// Only a positive accumulated weight returns the populated object; otherwise the header
		// fields set in the loop are discarded.
		if (peso.compareTo(BigDecimalUtil.ZERO_VALUE)  > 0) {
			// Rounding to two places happens once on the sums, not per row.
			arm.setPesoTotal(BigDecimalUtil.getRounded(peso, 2));
			arm.setSacosTotal(BigDecimalUtil.getRounded(sacosTotal, 2));
			arm.setTotal(BigDecimalUtil.getRounded(total, 2));
	
			return arm;
		} else {
			return new Armazenagem();
		}
	}

	/**
	 * Returns an unexecuted query over every movement of the contract up to dataFim, ordered by
	 * date and note; the caller runs and releases it.
	 */
	public static NativeSql getResultApuracaoArmazenagemSaldo(BigDecimal numContrato, JdbcWrapper jdbc, Date dataFim, BigDecimal codServ, Date dataInicial, Date dataFinal) throws Exception {
		boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");
        NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT ");
		sql.appendSql(" 	CAB.NUNOTA, ");
		sql.appendSql(" 	CAB.CODTIPOPER, ");
		sql.appendSql(" 	CAB.NUMNOTA, ");
		sql.appendSql(" 	CON.NUMCONTRATO, ");
		sql.appendSql(" 	CON.CODPARC, ");
		sql.appendSql(" 	( ");
		sql.appendSql(" 		SELECT ");
		sql.appendSql(" 			NOMEPARC ");
		sql.appendSql(" 		FROM ");
		sql.appendSql(" 			TGFPAR ");
		sql.appendSql(" 		WHERE ");
		sql.appendSql(" 			CODPARC = CON.CODPARC ");
		sql.appendSql(" 	) AS NOME, ");
		sql.appendSql(" 	ITE.SEQUENCIA, ");
		sql.appendSql(" 	ITE.QTDNEG, ");
		sql.appendSql(" 	CAB.DTMOV, ");
		sql.appendSql(" 	CON.TIPCOBR, ");
		sql.appendSql(" 	CON.PERCOBRAAR, ");
		sql.appendSql(" 	CON.UNICONVSC, ");
		sql.appendSql(" 	CON.FORMFATEXPREC, ");
		sql.appendSql(" 	ITE.QTDNEG AS PESOTOTAL, ");
		sql.appendSql(" 	CON.FORMFATARMAZE, CON.TIPQUEBRA, CAB.TIPMOV,CON.DTCONTRATO, CON.DIACARECAR, CON.COBPROPORCAR, ");
		sql.appendSql(" 	(SELECT COUNT(*) FROM TGAPESI I WHERE I.NUMPESAGEM = (SELECT NUMPESAGEM FROM TGAPESI WHERE NUNOTA = CAB.NUNOTA)) AS QTDPESAGEM, ");
		sql.appendSql(" 	ITE.CODPROD, PRO.DESCRPROD, CON.GRUPO ");
		sql.appendSql(" FROM ");
		sql.appendSql(" 	TGFCAB CAB ");
		sql.appendSql(" 	INNER JOIN TGFITE ITE ON CAB.NUNOTA = ITE.NUNOTA ");
		sql.appendSql(" 	INNER JOIN TCSCON CON ON CON.NUMCONTRATO = CAB.NUMCONTRATO ");
		sql.appendSql(" 	INNER JOIN TCSPSC PSC ON PSC.NUMCONTRATO = CAB.NUMCONTRATO ");
		sql.appendSql(" 	INNER JOIN TGFPRO PRO ON ITE.CODPROD = PRO.CODPROD ");
		// The DHTIPOPER = DHALTER match ties each note to the operation-type version recorded on
		// it.
		sql.appendSql(" 	INNER JOIN TGFTOP TIO ON CAB.CODTIPOPER = TIO.CODTIPOPER AND CAB.DHTIPOPER = TIO.DHALTER ");
		// The parameter widens the filter so operations that only move third-party balance also
		// count.
		if (armControlaEstTerc) {
			sql.appendSql(" 	AND (TIO.ATUALEST IN ('E','B') OR TIO.ATUSALDOCONT IN ('E','B')) ");
		} else {
			sql.appendSql(" 	AND TIO.ATUALEST IN ('E','B') ");
		}
		
		sql.appendSql(" WHERE ");
		// Balance takes every movement up to the end date, including type '3' and 'B' operations.
		// The entry query only takes entries inside the period.
		sql.appendSql(" 	CAB.TIPMOV IN ('N','1','3') ");
		sql.appendSql(" 	AND CAB.DTMOV <= :DATE2 ");
		sql.appendSql(" 	AND CON.NUMCONTRATO =:NUMCONTRATO ");
		// The IS NULL branch is needed because <> '3' alone drops operation types whose ARMTIPAPU
		// is null.
		sql.appendSql(" 	AND CAB.CODTIPOPER IN (SELECT CODTIPOPER FROM TGFTOP WHERE ARMTIPAPU <> '3' OR ARMTIPAPU IS NULL) ");
		sql.appendSql(" GROUP BY ");
		sql.appendSql(" 	CAB.NUNOTA, ");
		sql.appendSql(" 	CAB.CODTIPOPER, ");
		sql.appendSql(" 	CAB.NUMNOTA, ");
		sql.appendSql(" 	CON.NUMCONTRATO, ");
		sql.appendSql(" 	CON.CODPARC, ");
		sql.appendSql(" 	ITE.SEQUENCIA, ");
		sql.appendSql(" 	CAB.DTMOV, ");
		sql.appendSql(" 	CON.TIPCOBR, ");
		sql.appendSql(" 	CON.PERCOBRAAR, ");
		sql.appendSql(" 	CON.UNICONVSC, ");
		sql.appendSql(" 	CON.FORMFATEXPREC, ");
		sql.appendSql(" 	ITE.QTDNEG, ");
		sql.appendSql(" 	CON.FORMFATARMAZE, CON.TIPQUEBRA, CAB.TIPMOV,CON.DTCONTRATO,CON.DIACARECAR,CON.COBPROPORCAR, ");
		sql.appendSql(" 	ITE.CODPROD, PRO.DESCRPROD, CON.GRUPO ");
		sql.appendSql(" ORDER BY ");
		sql.appendSql(" 	CAB.DTMOV, CAB.NUNOTA ");

		// Setando os parametros da query
		sql.setNamedParameter("DATE2", convertDataTimeStamp(dataFim, false));
		sql.setNamedParameter("CODSERV", codServ);
		sql.setNamedParameter("NUMCONTRATO", numContrato);

		return sql;
		
	}

	/**
	 * Returns an unexecuted query over the contract's entry notes dated from dataInicio to
	 * dataFim; the caller runs and releases it.
	 */
	public static NativeSql getResultApuracaoArmazenagem(BigDecimal numContrato, JdbcWrapper jdbc, Date dataFim, Date dataInicio, BigDecimal codServ, Date dataInicial, Date dataFinal) throws Exception {
		boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");
        NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT ");
		sql.appendSql(" 	CAB.NUNOTA, ");
		sql.appendSql(" 	CAB.NUMNOTA, ");
		sql.appendSql(" 	CON.NUMCONTRATO, ");
		sql.appendSql(" 	CON.TIPQUEBRA, ");
		sql.appendSql(" 	CON.CODPARC, ");
		sql.appendSql(" 	( ");
		sql.appendSql(" 		SELECT ");
		sql.appendSql(" 			NOMEPARC ");
		sql.appendSql(" 		FROM ");
		sql.appendSql(" 			TGFPAR ");
		sql.appendSql(" 		WHERE ");
		sql.appendSql(" 			CODPARC = CON.CODPARC ");
		sql.appendSql(" 	) AS NOME, ");
		sql.appendSql(" 	ITE.QTDNEG, ");
		sql.appendSql(" 	CAB.DTMOV, ");
		sql.appendSql(" 	CON.TIPCOBR, ");
		sql.appendSql(" 	CON.PERCOBRAAR, ");
		sql.appendSql(" 	CON.UNICONVSC, ");
		sql.appendSql(" 	CON.FORMFATEXPREC, ");
		sql.appendSql(" 	ITE.QTDNEG AS PESOTOTAL, ");
		sql.appendSql(" 	CON.FORMFATARMAZE, CAB.TIPMOV, CON.DIACARECAR, CON.COBPROPORCAR, CON.DTCONTRATO, ");
		sql.appendSql(" 	(SELECT COUNT(*) FROM TGAPESI I WHERE I.NUMPESAGEM = (SELECT NUMPESAGEM FROM TGAPESI WHERE NUNOTA = CAB.NUNOTA)) AS QTDPESAGEM, ");
		sql.appendSql(" 	ITE.CODPROD, PRO.DESCRPROD, CON.GRUPO ");
		sql.appendSql(" FROM ");
		sql.appendSql(" 	TGFCAB CAB ");
		sql.appendSql(" 	INNER JOIN TGFITE ITE ON CAB.NUNOTA = ITE.NUNOTA ");
		sql.appendSql(" 	INNER JOIN TCSCON CON ON CON.NUMCONTRATO = CAB.NUMCONTRATO ");
		sql.appendSql(" 	INNER JOIN TCSPSC PSC ON PSC.NUMCONTRATO = CAB.NUMCONTRATO ");
		sql.appendSql(" 	INNER JOIN TGFPRO PRO ON ITE.CODPROD = PRO.CODPROD ");
		sql.appendSql(" 	INNER JOIN TGFTOP TIO ON CAB.CODTIPOPER = TIO.CODTIPOPER AND CAB.DHTIPOPER = TIO.DHALTER ");
		if (armControlaEstTerc) {
			sql.appendSql(" 	AND (TIO.ATUALEST = 'E' OR TIO.ATUSALDOCONT = 'E')");
		} else {
			sql.appendSql(" 	AND TIO.ATUALEST = 'E' ");
		}
		sql.appendSql(" WHERE ");
		sql.appendSql(" 	CAB.TIPMOV IN ('N', '1') ");
		sql.appendSql(" 	AND PSC.NUMCONTRATO = CAB.NUMCONTRATO ");
		sql.appendSql(" 	AND CAB.DTMOV >= :DATE1 AND  CAB.DTMOV <= :DATE2 ");
		sql.appendSql(" 	AND CON.NUMCONTRATO =:NUMCONTRATO ");
		sql.appendSql(" 	AND CAB.CODTIPOPER IN (SELECT CODTIPOPER FROM TGFTOP WHERE ARMTIPAPU <> '3' OR ARMTIPAPU IS NULL) ");
		sql.appendSql(" GROUP BY ");
		sql.appendSql(" 	CAB.NUNOTA, ");
		sql.appendSql(" 	CAB.NUMNOTA, ");
		sql.appendSql(" 	CON.NUMCONTRATO, ");
		sql.appendSql(" 	CON.TIPQUEBRA, ");
		sql.appendSql(" 	CON.CODPARC, ");
		sql.appendSql(" 	ITE.QTDNEG, ");
		sql.appendSql(" 	CAB.DTMOV, ");
		sql.appendSql(" 	CON.TIPCOBR, ");
		sql.appendSql(" 	CON.PERCOBRAAR, ");
		sql.appendSql(" 	CON.UNICONVSC, ");
		sql.appendSql(" 	CON.FORMFATEXPREC, ");
		sql.appendSql(" 	ITE.QTDNEG, ");
		sql.appendSql(" 	CON.FORMFATARMAZE, CAB.TIPMOV, CON.DIACARECAR, CON.COBPROPORCAR, CON.DTCONTRATO, ");
		sql.appendSql(" 	ITE.CODPROD, PRO.DESCRPROD, CON.GRUPO ");
		sql.appendSql(" ORDER BY ");
		sql.appendSql(" 	CAB.DTMOV ");

		SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
		
		// Setando os parametros da query
		sql.setNamedParameter("DATE1", formatador.format(dataInicio));
		sql.setNamedParameter("DATE2", formatador.format(dataFim));
		sql.setNamedParameter("CODSERV", codServ);
		sql.setNamedParameter("NUMCONTRATO", numContrato);

		return sql;
	}

    /**
     * Builds the JSON object "servicosItens" with one row per stock movement, plus one row per
     * break in balance mode. Only rows whose projected date is on or before dataFinal are
     * included, and they are sorted by movement date with a running balance.
     */
    public static JsonObject getDetailFatContArmazenagem(BigDecimal numContrato, Date dataInicio, Date dataFinal, String period, Date dtContrato) throws Exception {
        JdbcWrapper jdbc = null;
        JsonArray listTaskArray = new JsonArray();
        try {

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            // When the contract's COBPROPORCAR is 'S', the balance query is used, which takes only
            // the reference end date. Otherwise the movements are taken between the reference
            // start and end dates.
            Boolean isSaldo = "S".equalsIgnoreCase(NativeSql.getString("COBPROPORCAR", "TCSCON", "NUMCONTRATO = ?", new Object[]{numContrato}));
            SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
            // Starts at 1 and keeps the last non-null UNICONVSC across rows and references, so a
            // row with a null unit is divided by the previous row's unit. For example, 3000 / 60 =
            // 50 sacks, and at a service value of 2.50 the total is 125.00.
            BigDecimal vlrUniConv = new BigDecimal(1);
            BigDecimal saldo = BigDecimalUtil.ZERO_VALUE;

            // Outgoing notes with this operation type are labelled "Nota Quebra" and are not
            // subtracted from the first-pass balance.
            BigDecimal tipOperQuebra = (BigDecimal) MGECoreParameter.getParameter("mgearmazem.gerar.nf.top.quebra");

            List<ArmazenagemItens> list = new ArrayList<ArmazenagemItens>();
            List<Referencia> referenciasAux = apurarReferenciasArmazenagens(jdbc, numContrato, dataInicio, formatador, dataFinal);

            for (Referencia referencia : referenciasAux) {
                ResultSet rset = null;
                NativeSql sql = null;
                try {
                    if (isSaldo) {
                        sql = getResultApuracaoArmazenagemSaldo(numContrato, jdbc, referencia.getDtReferenciaFinal(), referencia.getCodServ(), null, null);
                        rset = sql.executeQuery();
                    } else {
                        sql = getResultApuracaoArmazenagem(numContrato, jdbc, referencia.getDtReferenciaFinal(), referencia.getDtReferenciaInicio(), referencia.getCodServ(), null, null);
                        rset = sql.executeQuery();
                    }
                    while (rset.next()) {
                        ArmazenagemItens armItens = new ArmazenagemItens();
                        if (rset.getBigDecimal("UNICONVSC") != null) {
                            vlrUniConv = rset.getBigDecimal("UNICONVSC");
                        }
                        BigDecimal pesoTotal = rset.getBigDecimal("PESOTOTAL");

                        // Any QTDPESAGEM above 1 recomputes the net weight with true and exactly 0
                        // keeps PESOTOTAL. Every other value, including 1 and fractions,
                        // recomputes with false.
                        if (rset.getString("FORMFATARMAZE") != null && "S".equals(rset.getString("FORMFATARMAZE"))) {
                            if (rset.getBigDecimal("QTDPESAGEM").compareTo(new BigDecimal(1)) > 0) {
                                pesoTotal = calcularPesoLiquidoPara2Pesagens(jdbc, rset.getBigDecimal("NUNOTA"), true);
                            } else if (rset.getBigDecimal("QTDPESAGEM").compareTo(BigDecimalUtil.ZERO_VALUE) == 0) {
                                pesoTotal = rset.getBigDecimal("PESOTOTAL");
                            } else {
                                pesoTotal = calcularPesoLiquidoPara2Pesagens(jdbc, rset.getBigDecimal("NUNOTA"), false);
                            }
                        }

                        armItens.setTipoQuebra(rset.getString("TIPQUEBRA"));
                        armItens.setNuNota(rset.getBigDecimal("NUNOTA"));
                        armItens.setNumNota(rset.getBigDecimal("NUMNOTA"));
                        armItens.setDtMov(rset.getDate("DTMOV"));
                        armItens.setPesoLiq(pesoTotal);
                        armItens.setPesoDesc(pesoTotal);
                        armItens.setPesoCor(pesoTotal);
                        armItens.setUniConvSc(rset.getBigDecimal("UNICONVSC"));
                        armItens.setSacos(BigDecimalUtil.getRounded(pesoTotal.divide(vlrUniConv, MATH_CTX), 2));
                        armItens.setVlrSaco(BigDecimalUtil.getRounded(referencia.getValorServ(), 2));
                        armItens.setTotal(BigDecimalUtil.getRounded(pesoTotal.divide(vlrUniConv, MATH_CTX).multiply(referencia.getValorServ()), 2));
                        // TIPMOV 'N' or '1' is an entry. Its projected date comes from the
                        // movement date, shifted by PERCOBRAAR and DIACARECAR. Every other
                        // movement is projected on its own movement date.
                        if ("N".equals(rset.getString("TIPMOV")) || "1".equals(rset.getString("TIPMOV"))) {
                            armItens.setTipo(ENTRADA);
                            saldo = saldo.add(pesoTotal);
                            Calendar dtProj = new GregorianCalendar();
                            dtProj.setTimeInMillis(rset.getDate("DTMOV").getTime());


                            armItens.setDtProj(getDataProjArmazenagem(rset.getString("PERCOBRAAR"), rset.getBigDecimal("DIACARECAR"), dtProj).getTime());

                        } else {
                            if (rset.getBigDecimal("CODTIPOPER") != null &&
                                    (tipOperQuebra.compareTo(rset.getBigDecimal("CODTIPOPER")) == 0)) {
                                armItens.setTipo("Nota Quebra");
                                if (rset.getString("TIPQUEBRA") != null && "T".equals(rset.getString("TIPQUEBRA"))) {
                                    //Caso seja quebra de Término, o total da nota fica zerado
                                    armItens.setTotal(BigDecimal.ZERO);
                                }
                            } else {
                                armItens.setTipo(SAIDAS);
                                saldo = saldo.subtract(pesoTotal);
                            }
                            armItens.setDtProj(rset.getDate("DTMOV"));
                        }

                        // This balance follows load order within each reference. The SALDO sent in
                        // the JSON is recomputed below in date order.
                        armItens.setSaldo(BigDecimalUtil.getRounded(saldo, 2));
                        list.add(armItens);
                    }

                    // This runs inside the reference loop. Each reference therefore appends its
                    // own set of break rows, priced at that reference's service value and
                    // converted with the current vlrUniConv.
                    if (isSaldo) {
                        JsonObject quebras = getDetailFatContQuebraTec(numContrato, NativeSql.getTimestamp("DTCONTRATO", "TCSCON", "NUMCONTRATO = ?", numContrato), new Date(), null, "Q");
                        JsonArray listQuebras = quebras.getAsJsonArray("servicosItens");
                        String tipoQuebra = quebras.getAsJsonObject("TIPOQUEBRA").get("tipo").getAsString();
                        for (JsonElement quebra : listQuebras) {
                            JsonObject ultQuebra = quebra.getAsJsonObject();
                            if ((ultQuebra.get("MOVIMENTO") != null) && "QUEBRA".equalsIgnoreCase(ultQuebra.get("MOVIMENTO").getAsString())) {
                                ArmazenagemItens armItens = new ArmazenagemItens();
                                BigDecimal valor = ultQuebra.get("QUEBRA").getAsBigDecimal();
                                //Verificando se possui quebra isenta para caso possua subtrair do valor da quebra;
                                JsonElement quebraIsenta = ultQuebra.get("QUEBRAISENTA");
                                if (quebraIsenta != null) {
                                    valor = valor.subtract(quebraIsenta.getAsBigDecimal());
                                }

                                // Break rows carry zero note numbers, and their projected date
                                // equals the movement date, so the dataFinal filter below applies
                                // to them as it does to exits.
                                armItens.setNuNota(BigDecimalUtil.ZERO_VALUE);
                                armItens.setNumNota(BigDecimalUtil.ZERO_VALUE);
                                armItens.setDtMov(new SimpleDateFormat("dd/MM/yyyy").parse(ultQuebra.get("DTMOV").getAsString()));
                                armItens.setDtProj(new SimpleDateFormat("dd/MM/yyyy").parse(ultQuebra.get("DTMOV").getAsString()));
                                armItens.setPesoLiq(valor);
                                armItens.setPesoDesc(valor);
                                armItens.setPesoCor(valor);
                                armItens.setUniConvSc(vlrUniConv);
                                armItens.setSacos(BigDecimalUtil.getRounded(valor.divide(vlrUniConv, MATH_CTX), 2));
                                armItens.setVlrSaco(BigDecimalUtil.getRounded(referencia.getValorServ(), 2));
                                armItens.setTotal(BigDecimalUtil.getRounded(valor.divide(vlrUniConv, MATH_CTX).multiply(referencia.getValorServ()), 2));
                                armItens.setTipo(QUEBRA);
                                armItens.setTipoQuebra(tipoQuebra);
                                list.add(armItens);
                            }
                        }
                    }
                } finally {
                    // Both are released in the finally block so that a failed query or parse does
                    // not leave the statement open across later references.
                    NativeSql.releaseResources(sql);
                    JdbcUtils.closeResultSet(rset);
                }
            }

            // Collections.sort is stable, so rows on the same date keep their load order, with
            // movements before the break rows of the same reference. A row with a null DTMOV
            // compares equal to every other row.
            Collections.sort(list, new Comparator<ArmazenagemItens>() {
                public int compare(ArmazenagemItens o1, ArmazenagemItens o2) {
                    if (o1.getDtMov() == null || o2.getDtMov() == null) {
                        return 0;
                    }
                    return o1.getDtMov().compareTo(o2.getDtMov());
                }
            });

            // The balance is rebuilt from zero over the sorted rows that pass the dataFinal
            // filter. An entry projected after dataFinal neither appears nor adds to it. Entries
            // add, while breaks and exits subtract. A termination "Nota Quebra" leaves it
            // unchanged, and any other "Nota Quebra" falls to the last branch and subtracts.
            BigDecimal saldo2 = BigDecimalUtil.ZERO_VALUE;
            for (ArmazenagemItens itens : list) {
                JsonObject listTasks = new JsonObject();
                if (dataFinal.compareTo(itens.getDtProj()) >= 0) {
                    if (ENTRADA.equals(itens.getTipo())) {
                        saldo2 = saldo2.add(itens.getPesoLiq());
                        listTasks.addProperty("SALDO", BigDecimalUtil.getRounded(saldo2, 2));
                    } else if (QUEBRA.equals(itens.getTipo())) {
                        saldo2 = saldo2.subtract(itens.getPesoLiq());
                        listTasks.addProperty("SALDO", BigDecimalUtil.getRounded(saldo2, 2));
                    } else if ("Nota Quebra".equals(itens.getTipo()) && "T".equals(itens.getTipoQuebra())) { //Nota de quebra de término não influencia no saldo
                        listTasks.addProperty("SALDO", BigDecimalUtil.getRounded(saldo2, 2));
                    } else {
                        saldo2 = saldo2.subtract(itens.getPesoLiq());
                        listTasks.addProperty("SALDO", BigDecimalUtil.getRounded(saldo2, 2));
                    }

                    listTasks.addProperty("TIPO", itens.getTipo());
                    listTasks.addProperty("NUNOTA", itens.getNuNota());
                    listTasks.addProperty("NUMNOTA", itens.getNumNota());
                    listTasks.addProperty("DTMOV", formatador.format(itens.getDtMov()));
                    listTasks.addProperty("DATAPROJ", formatador.format(itens.getDtProj()));
                    listTasks.addProperty("PESOLIQ", itens.getPesoLiq());
                    listTasks.addProperty("PESODESCONTO", itens.getPesoDesc());
                    listTasks.addProperty("PESOCORRIGIDO", itens.getPesoCor());
                    listTasks.addProperty("UNICONVSC", itens.getUniConvSc());
                    listTasks.addProperty("VALORSACAS", itens.getVlrSaco());
                    listTasks.addProperty("SACOS", itens.getSacos());
                    listTasks.addProperty("TOTAL", itens.getTotal());

                    listTaskArray.add(listTasks);
                }
            }
        } finally {
            // The session is closed even when a reference query or date parse throws.
            JdbcWrapper.closeSession(jdbc);
        }

        JsonObject list = new JsonObject();
        list.add("servicosItens", listTaskArray);

        return list;
    }

    /**
     * In balance mode with a non-empty break map, this walks day by day from dataInicio to
     * dataFinal inclusive. It appends "QUEBRA APURADA" rows to the caller's listTaskArray and
     * returns saldo minus every break applied. Otherwise saldo is returned unchanged. Map keys are
     * found with Date.equals, so they must match the walked instants to the millisecond, which are
     * dataInicio's time of day plus whole days.
     */
    public static BigDecimal getSaldoArmazenagemPorData(Date dataInicio, Date dataFinal, JsonArray listTaskArray, boolean isSaldo, SimpleDateFormat formatador, BigDecimal vlrUniConv, BigDecimal saldo, Map<Date, BigDecimal> quebrasList, Date dataMov, Date dataMovAnterior){

        if(isSaldo){
            Date hoje = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(dataInicio);
            hoje = cal.getTime();

            if(quebrasList != null && quebrasList.size() > 0){

                while(dataFinal.compareTo(hoje) >= 0) {
                    //Verificando se realiza quebra apurada na data  hoje
                    if (quebrasList.containsKey(hoje)) {

                        // A break falls in the window from the previous movement (inclusive) to
                        // the current one (exclusive). It is applied once and removed from the
                        // caller's map, so later calls with other movement windows skip it.
                        if (dataMovAnterior.compareTo(hoje) <= 0 && dataMov.compareTo(hoje) > 0) {
                            BigDecimal valor = quebrasList.get(hoje);
                            JsonObject listTasks = new JsonObject();
                            listTasks.addProperty("TIPO", "QUEBRA APURADA");
                            // The note fields are empty strings here, not numbers as in the
                            // movement rows.
                            listTasks.addProperty("NUNOTA", "");
                            listTasks.addProperty("NUMNOTA", "");
                            listTasks.addProperty("DTMOV", formatador.format(hoje));
                            listTasks.addProperty("PESOLIQ", valor);
                            listTasks.addProperty("PESODESCONTO", valor);
                            listTasks.addProperty("PESOCORRIGIDO", valor);
                            listTasks.addProperty("UNICONVSC", vlrUniConv);

                            saldo = saldo.subtract(valor);
                            listTasks.addProperty("SALDO", BigDecimalUtil.getRounded(saldo, 2));

                            listTaskArray.add(listTasks);

                            //Remove a data já apurada para que a quebra não seja aplicada novamente
                            quebrasList.remove(hoje);
                        }

                        //Apura a quebra quando a movimentação anterior coincide com a atual e a data chegou ao fim do período
                        if (dataMovAnterior.compareTo(dataMov) == 0 && hoje.compareTo(dataMov) > 0 && dataFinal.compareTo(hoje) <= 0) {
                            // This is reachable only on the last day, because the loop stops once
                            // hoje passes dataFinal. Unlike the branch above, this date stays in
                            // the map.
                            BigDecimal valor = quebrasList.get(hoje);
                            JsonObject listTasks = new JsonObject();
                            listTasks.addProperty("TIPO", "QUEBRA APURADA");
                            listTasks.addProperty("NUNOTA", "");
                            listTasks.addProperty("NUMNOTA", "");
                            listTasks.addProperty("DTMOV", formatador.format(hoje));
                            listTasks.addProperty("PESOLIQ", valor);
                            listTasks.addProperty("PESODESCONTO", valor);
                            listTasks.addProperty("PESOCORRIGIDO", valor);
                            listTasks.addProperty("UNICONVSC", vlrUniConv);

                            saldo = saldo.subtract(valor);
                            listTasks.addProperty("SALDO", BigDecimalUtil.getRounded(saldo, 2));

                            listTaskArray.add(listTasks);
                        }
                    }
                    // Calendar.add rolls over month and year ends, so the walk covers every
                    // calendar day.
                    cal.add(Calendar.DATE, 1);
                    hoje = cal.getTime();
                }
            }
        }

        return saldo;
    }

    /**
     * Método responsável por receber uma coleção de CLL's, e retornar a partir dos itens das suas respectivas
     * características, os IDs de todos os laudos que possuem algum resultado de característica nulo ou negativo.
     *
     * @param dwFacade EntityFacade.
     * @param numLaudos CLL dos laudos para verificar os resultados.
     * @return IDs dos laudos com algum item sem resultado válido.
     * @throws Exception
     */
    public static Collection<BigDecimal> checarStatusLaudo(final EntityFacade dwFacade, Collection<BigDecimal> numLaudos) throws Exception {
        // The finder gets the whole collection as one parameter. The result holds each NUCLL at
        // most once, in item order. An empty result means every item has a result of zero or more.
        Collection<PersistentLocalEntity> itensSemResultado = dwFacade.findByDynamicFinder(new FinderWrapper("ItemLaudo", " this.NUCLL inCollection[0] ",new Object[] {numLaudos}));
        Collection<BigDecimal> codIntervalos = new ArrayList<>();

        for(PersistentLocalEntity persistentLocalEntity : itensSemResultado) {
            DynamicVO caracteristicasVO = (DynamicVO) persistentLocalEntity.getValueObject();

            // Only a present, non-negative RESULTADO is valid. Zero counts as valid, and a null or
            // negative result flags the report.
            if(!(caracteristicasVO.asBigDecimal("RESULTADO") != null && BigDecimalUtil.ZERO_VALUE.compareTo(caracteristicasVO.asBigDecimalOrZero("RESULTADO")) <= 0)) {
                // ArrayList.contains uses BigDecimal.equals, which is scale-sensitive, so 1 and
                // 1.0 would both be kept.
                if(!(codIntervalos.contains(caracteristicasVO.asBigDecimal("NUCLL")))) {
                    codIntervalos.add(caracteristicasVO.asBigDecimal("NUCLL"));
                }
            }
        }

        return codIntervalos;
    }

    /**
     * Método responsável por receber uma coleção de CLL's, e retornar a partir dos itens das suas respectivas
     * características, os IDs de todos os laudos que possuem algum resultado de característica com algum item de intervalo delimitado,
     * e por fim, se este possui alguma liberação de alçada qualquer.
     *
     * @param dwFacade EntityFacade.
     * @param numLaudos CLL dos laudos para verificar os resultados.
     * @return IDs dos laudos que possuem ao menos uma aprovação.
     * @throws Exception
     */
    public static Collection<BigDecimal> checarLaudoAprovados(final EntityFacade dwFacade, Collection<BigDecimal> numLaudos) throws Exception {
        // A report is returned when any interval-based characteristic has a result inside a range
        // flagged EXIBLIB 'S' and a release record exists for it. The release date is not checked,
        // so a pending request also counts.
        Collection<PersistentLocalEntity> laudosResultado = dwFacade.findByDynamicFinder(new FinderWrapper("LaudoClassificacao", " this.NUCLL inCollection[0] ", new Object[] {numLaudos}));
        Collection<BigDecimal> codIntervalos = new ArrayList<>();

        for(PersistentLocalEntity persistentLocalEntity : laudosResultado){
            DynamicVO laudoVO = (DynamicVO) persistentLocalEntity.getValueObject();

            for(DynamicVO dynamicVO : laudoVO.asCollection("ItemLaudo")){
                DynamicVO caracteristicaVO = dynamicVO.asDymamicVO("CaracteristicaClassificacao");

                if ((caracteristicaVO != null) && ("S".equals(caracteristicaVO.asString("USAINTERVALO")))) {

                    // A null RESULTADO is matched as zero, and both bounds are inclusive.
                    Collection<DynamicVO> intervalosVO = dwFacade.findByDynamicFinderAsVO(new FinderWrapper("PadCarIntervalo", "this.CODCLT = ? AND this.CODCLC = ? AND this.VALMIN <= ? AND this.VALMAX >= ?",
                            new Object[]{
                                    dynamicVO.asBigDecimal("CODCLT"), dynamicVO.asBigDecimal("CODCLC"), dynamicVO.asBigDecimalOrZero("RESULTADO"), dynamicVO.asBigDecimalOrZero("RESULTADO")
                            }
                    ));

                    for (DynamicVO dynamicVO2 : intervalosVO) {
                        if ("S".equals(dynamicVO2.asString("EXIBLIB"))) {
                            // The key is the report NUCLL, table TGAPCI, event 83 and the matched
                            // range code. The same key is used in laudosAprovadosForaPadrao.
                            LiberacaoLimiteVO liberacaoVO = LiberacaoAlcadaHelper.carregaLiberacao(laudoVO.asBigDecimal("NUCLL"), "TGAPCI", 83, dynamicVO2.asBigDecimal("CODINT"));
                            if (liberacaoVO != null && !codIntervalos.contains(dynamicVO.asBigDecimal("NUCLL"))) {
                                codIntervalos.add(dynamicVO.asBigDecimal("NUCLL"));
                            }
                        }
                    }
                }
            }
        }

        return codIntervalos;
    }

    /**
     * Método responsável por receber uma coleção de CLL's, e retornar a partir dos itens das suas respectivas
     * características, os IDs de todos os laudos que possuem algum resultado de característica com um intervalo delimitado já liberado.
     * Quando a liberação ainda não foi feita e o usuário possui alçada, a liberação é inserida como liberada.
     *
     * @param jdbc jdbcWrapper.
     * @param dwFacade EntityFacade.
     * @param numLaudos CLL dos laudos para verificar os resultados.
     * @param codUsu usuário cuja alçada é verificada.
     * @return IDs dos laudos fora do padrão.
     * @throws Exception
     */
    public static Collection<BigDecimal> laudosAprovadosForaPadrao(final JdbcWrapper jdbc, final EntityFacade dwFacade, Collection<BigDecimal> numLaudos, BigDecimal codUsu) throws Exception {
        // Unlike checarLaudoAprovados, ranges come from the characteristic's own PadCarIntervalo
        // collection and are filtered in memory. A report is returned only when a matched release
        // record has a release date. This method can also insert a released request, so it writes
        // as well as reads.
        Collection<PersistentLocalEntity> laudosResultado = dwFacade.findByDynamicFinder(new FinderWrapper("LaudoClassificacao", " this.NUCLL inCollection[0] ", new Object[] {numLaudos}));
        Collection<BigDecimal> codIntervalos = new ArrayList<>();

        for(PersistentLocalEntity persistentLocalEntity : laudosResultado) {
            DynamicVO laudoVO = (DynamicVO) persistentLocalEntity.getValueObject();

            for(DynamicVO dynamicVO : laudoVO.asCollection("ItemLaudo")){
                DynamicVO caracteristicaVO = dynamicVO.asDymamicVO("CaracteristicaClassificacao");

                if( (caracteristicaVO != null) && ("S".equals(caracteristicaVO.asString("USAINTERVALO"))) ){
                    Collection<DynamicVO> intervalosVO = caracteristicaVO.asCollection("PadCarIntervalo");

                    for(DynamicVO dynamicVO2 : intervalosVO) {
                        // A range matches when it belongs to the same CODCLT and CODCLC and its
                        // bounds contain the result. Both bounds are inclusive, and a null result
                        // or bound is treated as zero.
                        if (
                                (dynamicVO.asBigDecimal("CODCLT").compareTo(dynamicVO2.asBigDecimal("CODCLT")) == 0) &&
                                    (dynamicVO.asBigDecimal("CODCLC").compareTo(dynamicVO2.asBigDecimal("CODCLC")) == 0) &&
                                    (dynamicVO2.asBigDecimalOrZero("VALMIN").compareTo(dynamicVO.asBigDecimalOrZero("RESULTADO")) <= 0) &&
                                    (dynamicVO2.asBigDecimalOrZero("VALMAX").compareTo(dynamicVO.asBigDecimalOrZero("RESULTADO")) >= 0)
                        ) {
                            LiberacaoLimiteVO liberacaoVO = LiberacaoAlcadaHelper.carregaLiberacao(dynamicVO.asBigDecimal("NUCLL"), "TGAPCI", 83, dynamicVO2.asBigDecimal("CODINT"));
                            if (liberacaoVO != null) {
                                if (liberacaoVO.getDHLIB() == null) {
                                    try {
                                        // The user's authority is checked for event 83 with a zero
                                        // value. Without it the pending request is left untouched
                                        // and the report is not returned.
                                        if (LiberacaoHelper.usuarioPossuiAlcada(jdbc, codUsu, 83, BigDecimalUtil.ZERO_VALUE)) {
                                            LiberacaoSolicitada liberacao = new LiberacaoSolicitada(laudoVO.asBigDecimal("NUCLL"), "TGAPCI", 83, dynamicVO2.asBigDecimal("CODINT"),
                                                    "", BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO);
                                            LiberacaoAlcadaHelper.inserirSolicitacaoLiberada(liberacao);
                                            if (liberacaoVO != null && (liberacaoVO.getDHLIB() != null)) {
                                                if (!codIntervalos.contains(dynamicVO.asBigDecimal("NUCLL"))) {
                                                    codIntervalos.add(dynamicVO.asBigDecimal("NUCLL"));
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        // Any failure from the authority check or the insert is
                                        // rethrown through MGEModelException.throwMe instead of
                                        // being swallowed.
                                        MGEModelException.throwMe(e);
                                    }
                                } else {
                                    if (liberacaoVO != null && (liberacaoVO.getDHLIB() != null)) {

                                        if (!codIntervalos.contains(dynamicVO.asBigDecimal("NUCLL"))) {
                                            codIntervalos.add(dynamicVO.asBigDecimal("NUCLL"));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return codIntervalos;
    }

    //Sobrecarga sem projeção da quebra técnica.
    public static JsonObject getDetailFatContQuebraTec(BigDecimal numContrato, Date dataInicio, Date dataFinal, BigDecimal codServ, String perCobr) throws Exception {
        // Passes false and null for the two extra arguments.
        return getDetailFatContQuebraTec(numContrato, dataInicio, dataFinal, codServ, perCobr, false, null);
    }

    /**
     * Resgata os detalhes para extrato de quebra
     *
     * @param numContrato           Numero do contrato
     * @param dataInicio            Data inicial
     * @param dataFinal             Data Final (quando nula, usa a data de termino do contrato)
     * @param codServ               Codigo do servico
     * @param perCobr               Periodicidade de cobranca
     * @param projetarQuebraTecnica Indica se a quebra tecnica deve ser projetada
     * @param dataProjetada         Data usada na projecao
     * @return JsonObject
     * @throws Exception
     */
    public static JsonObject getDetailFatContQuebraTec(BigDecimal numContrato, Date dataInicio, Date dataFinal, BigDecimal codServ, String perCobr, Boolean projetarQuebraTecnica, Timestamp dataProjetada) throws Exception {
        JdbcWrapper jdbc = null;

        JsonArray listTaskArray = new JsonArray();
        String tipoQuebra = "";

        ResultSet rset = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            tipoQuebra = getTipoQuebra(numContrato, jdbc);

            // A missing end date falls back to the contract's DTTERMINO. Only the transbordo and
            // technical branches use the period.
            if (dataFinal == null) {
                dataFinal = NativeSql.getTimestamp("DTTERMINO", "TCSCON", "NUMCONTRATO = ?", numContrato);
            }

            BigDecimal saldo;
            BigDecimal somaQuebras = BigDecimalUtil.ZERO_VALUE;
            SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
            boolean relatorioExtProd = JapeSession.getPropertyAsBoolean("arm.gerar.extrato.produtor", false);


            // Exempt contracts are listed only when the property is enabled. Otherwise no branch
            // matches and servicosItens stays empty.
            if ("I".equals(tipoQuebra) && relatorioExtProd) {
                rset = ArmazensGeraisHelper.getResultIsentoQuebra(numContrato, jdbc);
                saldo = BigDecimalUtil.ZERO_VALUE;
                while (rset.next()) {
                    JsonObject listTask = new JsonObject();
                    listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
                    listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
                    listTask.addProperty("TIPISENCAO", rset.getString("TIPISENCAO"));


                    listTask.addProperty("DTMOV", formatador.format(rset.getDate("DTMOV")));
                    listTask.addProperty("VLQUEBRA", BigDecimalUtil.ZERO_VALUE);
                    listTask.addProperty("QUEBRACUM", BigDecimalUtil.ZERO_VALUE);
                    // Here every TIPMOV other than 'N' or '1' counts as an exit and lowers the
                    // saldo.
                    if (!"N".equals(rset.getString("TIPMOV")) && !"1".equals(rset.getString("TIPMOV"))) {
                        listTask.addProperty("TIPO", SAIDAS);
                        listTask.addProperty("PESOTOTALSAIDAS", ArmazensGeraisHelper.getTruncarValores(BigDecimalUtil.getRounded(rset.getBigDecimal("QUANTIDADE"), 2), 0));
                        listTask.addProperty("PESOTOTALENTRADAS", BigDecimalUtil.ZERO_VALUE);
                        saldo = saldo.subtract((ArmazensGeraisHelper.getTruncarValores(BigDecimalUtil.getRounded(rset.getBigDecimal("QUANTIDADE"), 2), 0)));

                    } else {
                        listTask.addProperty("TIPO", ENTRADA);
                        listTask.addProperty("PESOTOTALENTRADAS", ArmazensGeraisHelper.getTruncarValores(BigDecimalUtil.getRounded(rset.getBigDecimal("QUANTIDADE"), 2), 0));
                        listTask.addProperty("PESOTOTALSAIDAS", BigDecimalUtil.ZERO_VALUE);
                        saldo = saldo.add((ArmazensGeraisHelper.getTruncarValores(BigDecimalUtil.getRounded(rset.getBigDecimal("QUANTIDADE"), 2), 0)));

                    }
                    // SALDO is the running balance after this row, in result set order.
                    listTask.addProperty("SALDO", saldo);
                    listTaskArray.add(listTask);
                }
            } else if ("M".equals(tipoQuebra)) {
                rset = ArmazensGeraisHelper.getResultQuebraMassa(numContrato, jdbc);
                JsonObject listTask = new JsonObject();
                saldo = BigDecimalUtil.ZERO_VALUE;
                while (rset.next()) {
                    listTask = new JsonObject();
                    listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
                    listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));

                    listTask.addProperty("DTMOV", formatador.format(rset.getDate("DTMOV")));
                    listTask.addProperty("QUANTIDADE", BigDecimalUtil.getRounded(rset.getBigDecimal("QUANTIDADE"), 2));
                    // When the note has no classification result, the contract's standard humidity
                    // is shown instead.
                    listTask.addProperty("UMIENTRASAIDA", BigDecimalUtil.getRounded(rset.getBigDecimal("RESULTADO") != null ? rset.getBigDecimal("RESULTADO") : rset.getBigDecimal("UMIDPADRA"), 2));
                    listTask.addProperty("UMIPADRAO", BigDecimalUtil.getRounded(rset.getBigDecimal("UMIDPADRA"), 2));
                    listTask.addProperty("UMICONSID", BigDecimalUtil.getRounded(rset.getBigDecimal("CONSIDERADA"), 2));
                    listTask.addProperty("TIPO", rset.getString("TIPMOV") != null && "3".equals(rset.getString("TIPMOV")) ? SAIDAS : ENTRADA);
                    // The query returns only 'N', '1' and '3', so exits are always '3'. A row of
                    // any other type would leave the peso columns unset and the saldo unchanged.
                    if (!"N".equals(rset.getString("TIPMOV")) && !"1".equals(rset.getString("TIPMOV"))) {
                        if ("3".equals(rset.getString("TIPMOV"))) {
                            listTask.addProperty("PESOTOTALSAIDAS", ArmazensGeraisHelper.getTruncarValores(BigDecimalUtil.getRounded(rset.getBigDecimal("QUANTIDADE"), 2), 0));
                            listTask.addProperty("PESOTOTALENTRADAS", BigDecimalUtil.ZERO_VALUE);
                            saldo = saldo.subtract((ArmazensGeraisHelper.getTruncarValores(BigDecimalUtil.getRounded(rset.getBigDecimal("QUANTIDADE"), 2), 0)));
                            listTask.addProperty("ARMTIPAPU", rset.getString("ARMTIPAPU"));
                        }
                    } else {
                        listTask.addProperty("PESOTOTALENTRADAS", ArmazensGeraisHelper.getTruncarValores(BigDecimalUtil.getRounded(rset.getBigDecimal("QUANTIDADE"), 2), 0));
                        listTask.addProperty("PESOTOTALSAIDAS", BigDecimalUtil.ZERO_VALUE);
                        saldo = saldo.add((ArmazensGeraisHelper.getTruncarValores(BigDecimalUtil.getRounded(rset.getBigDecimal("QUANTIDADE"), 2), 0)));

                    }
                    listTask.addProperty("SALDO", saldo);
                    listTaskArray.add(listTask);
                }
            } else if ("B".equals(tipoQuebra)) {
                rset = ArmazensGeraisHelper.getResultTransbordo(dataInicio, dataFinal, numContrato, jdbc);
                saldo = BigDecimalUtil.ZERO_VALUE;
                while (rset.next()) {
                    // In transbordo only TIPMOV '3' is an exit. Every other movement type is
                    // handled as an entry.
                    if ("3".equals(rset.getString("TIPMOV"))) {
                        JsonObject listTask = new JsonObject();
                        listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
                        listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
                        listTask.addProperty("DTMOV", formatador.format(rset.getDate("DTMOV")));
                        listTask.addProperty("QUANTIDADE", BigDecimalUtil.getRounded(rset.getBigDecimal("ENTRADAS"), 2));
                        listTask.addProperty("VLQUEBRA", BigDecimalUtil.ZERO_VALUE);
                        listTask.addProperty("TRASTOTAL", BigDecimalUtil.ZERO_VALUE);
                        listTask.addProperty("PESOTOTALENTRADAS", BigDecimalUtil.getRounded(rset.getBigDecimal("ENTRADAS"), 2));
                        // Exit rows only repeat the quebra accumulated so far. Only entry rows add
                        // to it.
                        listTask.addProperty("QUEBRACUM", somaQuebras);
                        saldo = saldo.subtract((BigDecimalUtil.getRounded(rset.getBigDecimal("ENTRADAS"), 2)));
                        listTask.addProperty("SALDO", saldo);
                        listTask.addProperty("TIPO", SAIDAS);
                        listTask.addProperty("ARMTIPAPU", rset.getString("ARMTIPAPU"));
                        listTaskArray.add(listTask);
                    } else {

                        // A missing VALQUEBTRANS counts as zero, so the row adds nothing to the
                        // accumulated quebra.
                        BigDecimal vlrQueTrans = BigDecimalUtil.getRounded(rset.getBigDecimal("VALQUEBTRANS") == null ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("VALQUEBTRANS"), 2);

                        JsonObject listTask = new JsonObject();
                        listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
                        listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
                        listTask.addProperty("DTMOV", formatador.format(rset.getDate("DTMOV")));
                        listTask.addProperty("QUANTIDADE", BigDecimalUtil.getRounded(rset.getBigDecimal("ENTRADAS"), 2));
                        listTask.addProperty("VLQUEBRA", vlrQueTrans);
                        // TRASTOTAL is ENTRADAS times VALQUEBTRANS/100, passed through
                        // getTruncarValores with 0 and then rounded to 2 places. For example,
                        // 12345.67 with 0.25 gives 30.864175 before getTruncarValores.
                        listTask.addProperty("TRASTOTAL", BigDecimalUtil.getRounded(ArmazensGeraisHelper.getTruncarValores(rset.getBigDecimal("ENTRADAS").multiply(vlrQueTrans.divide(BigDecimalUtil.CEM_VALUE), MATH_CTX), 0), 2));
                        // This must be the same expression as TRASTOTAL and the saldo deduction,
                        // so that QUEBRACUM and SALDO stay consistent row by row.
                        somaQuebras = somaQuebras.add(BigDecimalUtil.getRounded(ArmazensGeraisHelper.getTruncarValores(rset.getBigDecimal("ENTRADAS").multiply(vlrQueTrans.divide(BigDecimalUtil.CEM_VALUE), MATH_CTX), 0), 2));
                        listTask.addProperty("PESOTOTALENTRADAS", BigDecimalUtil.getRounded(rset.getBigDecimal("ENTRADAS"), 2));
                        listTask.addProperty("QUEBRACUM", somaQuebras);
                        saldo = saldo.add((BigDecimalUtil.getRounded(rset.getBigDecimal("ENTRADAS"), 2)));
                        // On an entry row the saldo grows by the entry and shrinks by its
                        // transbordo quebra. For example, 1000 entering at 0.5% adds 1000 and
                        // removes 5.
                        saldo = saldo.subtract(BigDecimalUtil.getRounded(ArmazensGeraisHelper.getTruncarValores(rset.getBigDecimal("ENTRADAS").multiply(vlrQueTrans.divide(BigDecimalUtil.CEM_VALUE), MATH_CTX), 0), 2));
                        listTask.addProperty("SALDO", saldo);
                        listTask.addProperty("TIPO", ENTRADA);
                        listTaskArray.add(listTask);
                    }
                }
            } else if ("T".equals(tipoQuebra)) {
                Map<String, BigDecimal> mapIsencaoQuebraPorData = ArmazensGeraisHelper.getMapIsencaoQuebraPorData(jdbc,numContrato,formatador);
                rset = ArmazensGeraisHelper.getResultDetalheQuebraTec(dataInicio, dataFinal, numContrato, jdbc);

                boolean isQuebraComum = false;
                String perCon = null;

                // Primeira leitura: identifica quebra comum e a periodicidade do contrato
                while (rset.next()){
                    // A single row with COBPROQUE null or 'N' marks the whole contract as common
                    // quebra. perCon keeps the PERCOBRA of the last row read.
                    if (rset.getString("COBPROQUE") == null || "N".equals(rset.getString("COBPROQUE"))){
                        isQuebraComum = true;
                    }
                    perCon= rset.getString("PERCOBRA");
                }

                // The first loop consumed the cursor, so it is rewound here for the second pass in
                // popularResponseFaturamentoDetalheQuebraTecnica. This needs a scrollable result
                // set.
                rset.beforeFirst();

                // A periodicity passed by the caller takes precedence over the one read from the
                // contract rows.
                listTaskArray = ArmazensGeraisHelper.popularResponseFaturamentoDetalheQuebraTecnica(dataFinal, dataInicio, new SimpleDateFormat("dd/MM/yyyy"), rset, perCobr == null ? perCon : perCobr, isQuebraComum, projetarQuebraTecnica, dataProjetada, mapIsencaoQuebraPorData);
            }

        } finally {
            JdbcWrapper.closeSession(jdbc);
            JdbcUtils.closeResultSet(rset);
        }

        // The response always has servicosItens (possibly empty) and TIPOQUEBRA.tipo holding the
        // contract's quebra type.
        JsonObject agent = new JsonObject();
        JsonObject list = new JsonObject();
        agent.addProperty("tipo", tipoQuebra);

        list.add("servicosItens", listTaskArray);
        list.add("TIPOQUEBRA", agent);

        return list;
    }

    private static ResultSet getResultQuebraMassa(BigDecimal numContrato, JdbcWrapper jdbc) throws Exception {
        boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");
        NativeSql sql = new NativeSql(jdbc);

        sql.appendSql(" SELECT ");
        sql.appendSql(" \tCAB.NUNOTA, ");
        sql.appendSql(" \tCAB.NUMNOTA, ");
        // The day is truncated by onlydate, and the same expression must appear in GROUP BY and
        // ORDER BY. Rows come out by day and then by note, which is the order in which saldo
        // accumulates.
        sql.appendSql(" \tonlydate(CAB.DTMOV) AS DTMOV, ");
        sql.appendSql(" \tCLR.RESULTADO, ");
        // Item quantities are summed per note, so each note yields one row for each distinct
        // classification result.
        sql.appendSql(" \tSUM( ITE.QTDNEG ) AS QUANTIDADE, ");
        sql.appendSql(" \tCON.UMIDPADRA, ");
        sql.appendSql(" \tCASE ");
        // The considered humidity is the lower of measured and standard. For example, 14.5
        // measured against 13 standard gives 13. A null RESULTADO fails the comparison and falls
        // to UMIDPADRA.
        sql.appendSql(" \t\tWHEN CLR.RESULTADO <= CON.UMIDPADRA THEN CLR.RESULTADO ");
        sql.appendSql(" \t\tELSE CON.UMIDPADRA ");
        sql.appendSql(" \tEND AS CONSIDERADA, ");
        sql.appendSql(" \tCAB.TIPMOV, ");
        sql.appendSql(" \tSUM( ITE.QTDNEG *( CASE WHEN CLR.RESULTADO <= CON.UMIDPADRA THEN CLR.RESULTADO ELSE CON.UMIDPADRA END )) AS TOTAL, ");
        sql.appendSql(" \tTIO.ARMTIPAPU ");
        sql.appendSql(" FROM ");
        sql.appendSql(" \tTGFCAB CAB ");
        sql.appendSql(" \tLEFT JOIN TGFITE ITE ON(CAB.NUNOTA = ITE.NUNOTA) ");
        sql.appendSql(" \tLEFT JOIN TCSCON CON ON(CAB.NUMCONTRATO = CON.NUMCONTRATO AND CON.TIPOARM = 'A') ");
        sql.appendSql(" \tLEFT JOIN TGACLL CLL ON(CAB.NUNOTA = CLL.NUNOTA) ");
        sql.appendSql(" \tLEFT JOIN TGACLR CLR ON(CLR.NUCLL = CLL.NUCLL ");
        sql.appendSql(" \t) ");
        // With third-party stock control on, operation types that update only the contract balance
        // are accepted as well as those that update stock.
        if(armControlaEstTerc){
            sql.appendSql(" \tINNER JOIN TGFTOP TIO ON (CAB.CODTIPOPER = TIO.CODTIPOPER AND CAB.DHTIPOPER = TIO.DHALTER AND (TIO.ATUALEST IN('E', 'B' ) OR TIO.ATUSALDOCONT IN('E', 'B' ))) ");
        }else{
            sql.appendSql(" \tINNER JOIN TGFTOP TIO ON (CAB.CODTIPOPER = TIO.CODTIPOPER AND CAB.DHTIPOPER = TIO.DHALTER AND TIO.ATUALEST IN('E', 'B' )) ");
        }
        sql.appendSql(" WHERE ");
        sql.appendSql(" \tCAB.NUMCONTRATO = :NUMCONTRATO ");
        sql.appendSql(" \tAND CAB.TIPMOV IN( ");
        sql.appendSql(" \t\t'N', '1', '3' )");
        // This keeps only results for the contract's classification code, plus notes with no
        // result, so that unclassified notes still appear.
        sql.appendSql(" \tAND (CLR.CODCLC IN (SELECT CLR.CODCLC FROM TGACLL CLL, TGACLR CLR WHERE CLR.NUCLL = CLL.NUCLL AND CLR.CODCLC = CON.CODCLC) ");
        sql.appendSql(" \t\t  OR (CLR.RESULTADO IS NULL)) ");
        sql.appendSql(" GROUP BY ");
        sql.appendSql(" \tCAB.NUNOTA, ");
        sql.appendSql(" \tCAB.NUMNOTA, ");
        sql.appendSql(" \tonlydate(CAB.DTMOV), ");
        sql.appendSql(" \tCLR.RESULTADO, ");
        sql.appendSql(" \tCON.UMIDPADRA, ");
        sql.appendSql(" \tCAB.TIPMOV, ");
        sql.appendSql(" \tTIO.ARMTIPAPU ");
        sql.appendSql(" ORDER BY ");
        sql.appendSql(" \tonlydate(CAB.DTMOV), ");
        sql.appendSql(" \tCAB.NUNOTA ");


        sql.setNamedParameter("NUMCONTRATO", numContrato);
        return sql.executeQuery();
    }

    public static String getValidaPendenciaFinanceiraEstoqueDisponivel(BigDecimal numContrato, JdbcWrapper jdbc) throws Exception {
        String atuaEst = NativeSql.getString("CON.VALPEDFIN", "TCSCON CON", "CON.NUMCONTRATO =  ?", numContrato);
        // A contract without VALPEDFIN is treated as "N".
        return atuaEst == null ? "N" : atuaEst;
    }

	public static class ValidFinaceira {
		BigDecimal saldoDisp;
		BigDecimal vlrMovFin;
		BigDecimal saldo;

		public BigDecimal getSaldoDisp() {
			return saldoDisp;
		}

		public void setSaldoDisp(BigDecimal saldoDisp) {
			this.saldoDisp = saldoDisp;
		}

		public BigDecimal getVlrMovFin() {
			return vlrMovFin;
		}

		public void setVlrMovFin(BigDecimal vlrMovFin) {
			this.vlrMovFin = vlrMovFin;
		}
		
		public BigDecimal getSaldo() {
			return saldo;
		}

		public void setSaldo(BigDecimal saldo) {
			this.saldo = saldo;
		}

	}

	public static ValidFinaceira validaPendenciaFinanceiraEstoqueDisponivel(DynamicVO cabVO, JdbcWrapper jdbc, EntityFacade dwfEntityFacade) throws Exception {
		ValidFinaceira validFinanceira = new ValidFinaceira();
		NativeSql sql = new NativeSql(jdbc);
		NativeSql sql1 = new NativeSql(jdbc);
		ResultSet rset2 = null;
		ResultSet rset3 = null;
		try {
			
			sql1.appendSql(" SELECT ");
			sql1.appendSql(" 	COT.COTACAO, ");
			sql1.appendSql(" 	CON.UNICONVSC ");
			sql1.appendSql(" FROM ");
			sql1.appendSql(" 	TSICOT COT, ");
			sql1.appendSql(" 	TCSCON CON ");
			sql1.appendSql(" WHERE ");
			sql1.appendSql(" 	CON.CODMOEDA = COT.CODMOEDA ");
			sql1.appendSql(" 	AND COT.DTMOV =( ");
			sql1.appendSql(" 		SELECT ");
			sql1.appendSql(" 			MAX( DTMOV ) ");
			sql1.appendSql(" 		FROM ");
			sql1.appendSql(" 			TSICOT ");
			sql1.appendSql(" 		WHERE ");
			sql1.appendSql(" 			CODMOEDA = CON.CODMOEDA ");
			sql1.appendSql(" 			AND DTMOV <= dbDate() ");
			sql1.appendSql(" 	) ");
			sql1.appendSql(" 	AND CON.NUMCONTRATO =:NUMCONTRATO ");

			sql1.setNamedParameter("NUMCONTRATO", cabVO.asBigDecimalOrZero("NUMCONTRATO"));

			rset2 = sql1.executeQuery();

			BigDecimal unidConversao = BigDecimalUtil.ZERO_VALUE;
			BigDecimal vlrCotacao = BigDecimalUtil.ZERO_VALUE;
		
			if (rset2.next()) {
				unidConversao = rset2.getBigDecimal("UNICONVSC") != null ? rset2.getBigDecimal("UNICONVSC") : BigDecimalUtil.ZERO_VALUE;
				vlrCotacao = rset2.getBigDecimal("COTACAO") != null ? rset2.getBigDecimal("COTACAO") : BigDecimalUtil.ZERO_VALUE;
			}
			
			Timestamp dtContrato = NativeSql.getTimestamp("DTCONTRATO", "TCSCON", "NUMCONTRATO = ?", cabVO.asBigDecimalOrZero("NUMCONTRATO"));
			
			// A note dated before the contract is rejected. A contract without DTCONTRATO skips
			// this check.
			if(dtContrato != null && cabVO.asTimestamp("DTMOV").compareTo(dtContrato) < 0 ){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07043", new Exception(DATA_DA_NOTA_SAIDA_DEVE_SER_MAIOR_OU_IGUAL_A_DATA_DO_CONTRATO));
			}
			
			JsonObject armazenagem = null;
			JsonObject servico = null;
			BigDecimal vlrSaldoDisp = BigDecimalUtil.ZERO_VALUE;
			BigDecimal estoque = BigDecimalUtil.ZERO_VALUE;
			// Reads ATUALEST from the latest version of the operation type, the row with the
			// highest DHALTER.
			String atuaEst = NativeSql.getString("TGFTOP.ATUALEST ", "TGFTOP", " TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?",cabVO.asBigDecimalOrZero("CODTIPOPER"));

			BigDecimal vlrTotalArm = BigDecimalUtil.ZERO_VALUE;
			BigDecimal vlrTotalServs = BigDecimalUtil.ZERO_VALUE;
			
			// Available value is computed only for operations whose ATUALEST is 'B'.
			if("B".equals(atuaEst)){
				if((Boolean)MGECoreParameter.getParameter("mgearmazem.fat.contr.agreg.valAnte")) {
					// Storage charges are taken up to the start of today and summed from each
					// entry's VLRLIQFAT.
					armazenagem = ArmazensGeraisHelper.getInfoFatCont(cabVO.asBigDecimalOrZero("NUMCONTRATO"),BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE,BigDecimalUtil.ZERO_VALUE, null, null, convertDataTimeStamp(new Date(), true), null);
					JsonArray listArmazenagem = armazenagem.getAsJsonArray("contrato");
					if (!listArmazenagem.isJsonNull()) {
						for (JsonElement jsonElement : listArmazenagem) {
							JsonObject ultDifBal = jsonElement.getAsJsonObject();
							vlrTotalArm = vlrTotalArm.add(ultDifBal.get("VLRLIQFAT").getAsBigDecimal());
						}
					}
					
					servico = ArmazensGeraisHelper.getInfoFatContArmazenagem(
							cabVO.asBigDecimalOrZero("NUMCONTRATO"),
							BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, null, null,
							convertDataTimeStamp(new Date(), true), null);
					JsonArray listServicos = servico.getAsJsonArray("contrato");
					if (!listServicos.isJsonNull()) {
						for (JsonElement jsonElements : listServicos) {
							JsonObject ultDifBals = jsonElements.getAsJsonObject();
							vlrTotalServs = vlrTotalServs.add(ultDifBals.get("VLRLIQFAT").getAsBigDecimal());
						}
					}
				}
				
				estoque = ArmazensGeraisHelper.getSaldoEstoquePorContrato(jdbc, dwfEntityFacade, cabVO.asBigDecimalOrZero("NUMCONTRATO"),(Boolean)MGECoreParameter.getParameter("mgearmazem.fat.contr.agreg.valAnte"));
				JsonObject difBalan = getDetailFatContDiferencaBalanca(cabVO.asBigDecimalOrZero("NUMCONTRATO"),BigDecimalUtil.ZERO_VALUE,BigDecimalUtil.ZERO_VALUE);
				// A result whose "contrato" member is JSON null aborts with CORE_E07044. A null
				// result passes.
				if (difBalan != null && !difBalan.isJsonNull()) {
					
					if(difBalan.get("contrato").isJsonNull()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07044", new Exception(EXISTE_DIFERENCA_DE_BALANCA_NESTE_CONTRATO));
					}
				}
				
				// Converts stock into money. Example: stock 1000, conversion unit 60, quote 50
				// gives 1000/60 = 16.666… then × 50 = 833.33…. With no quote row or a null
				// UNICONVSC the divisor is zero and this throws ArithmeticException.
				vlrSaldoDisp = estoque.divide(unidConversao, MATH_CTX).multiply(vlrCotacao);
				
				// A negative available value means the request exceeds the balance.
				if (vlrSaldoDisp.compareTo(BigDecimalUtil.ZERO_VALUE) < 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07045", new Exception(QUANTIDADE_SOLICITADA_MAIOR_QUE_O_SALDO));
				}
			}

			// Sums unpaid receivables (no DHBAIXA, RECDESP = 1) for the contract, rounded to 2
			// decimals. With no rows SUM gives null, which becomes zero.
			BigDecimal vlrDebitosFin = BigDecimalUtil.ZERO_VALUE;
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" 	SUM( VLRDESDOB ) AS TOTAL ");
			sql.appendSql(" FROM ");
			sql.appendSql(" 	TGFFIN ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" 	DHBAIXA IS NULL ");
			sql.appendSql(" 	AND RECDESP = 1 ");
			sql.appendSql(" 	AND NUMCONTRATO = :NUMCONTRATO ");

			sql.setNamedParameter("NUMCONTRATO", cabVO.asBigDecimalOrZero("NUMCONTRATO"));
			rset3 = sql.executeQuery();

			if (rset3.next()) {
				vlrDebitosFin = BigDecimalUtil
						.getRounded(rset3.getBigDecimal("TOTAL") == null ? BigDecimalUtil.ZERO_VALUE : rset3.getBigDecimal("TOTAL"), 2);
			}
			//incluir servico e armazenagem no valor
			validFinanceira.setVlrMovFin(vlrDebitosFin.add(vlrTotalArm).add(vlrTotalServs));
			validFinanceira.setSaldoDisp(vlrSaldoDisp);
			// Balance is available value minus all charges. Example: 833.33 − (200 + 100 + 50) =
			// 483.33. When ATUALEST is not 'B', the available value stays zero and the balance is
			// the negated charges.
			validFinanceira.setSaldo(vlrSaldoDisp.subtract(vlrDebitosFin.add(vlrTotalArm).add(vlrTotalServs)));

		} finally {
			NativeSql.releaseResources(sql);
			NativeSql.releaseResources(sql1);
			JdbcUtils.closeResultSet(rset3);
			JdbcUtils.closeResultSet(rset2);
		}
		return validFinanceira;
	}

	/**
	 * Returns an open ResultSet, and the caller must close it. There is one row per note, ordered
	 * by date and then note, so later processing sees movements in sequence.
	 */
	private static ResultSet getResultIsentoQuebra(BigDecimal numContrato, JdbcWrapper jdbc) throws Exception {
		boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT ");
		sql.appendSql(" 	C.NUNOTA, ");
		sql.appendSql(" 	C.NUMNOTA, ");
		sql.appendSql(" 	C.DTMOV, ");
		sql.appendSql(" 	C.TIPMOV, ");
		sql.appendSql(" 	CON.TIPISENCAO, ");
		sql.appendSql(" 	SUM( I.QTDNEG ) AS QUANTIDADE ");
		sql.appendSql(" FROM ");
		sql.appendSql(" 	TGFITE I, ");
		sql.appendSql(" 	TGFCAB C, ");
		sql.appendSql(" 	TGFTOP TIO, ");
		sql.appendSql(" 	TCSCON CON ");
		sql.appendSql(" WHERE ");
		sql.appendSql(" 	I.NUNOTA = C.NUNOTA ");
		sql.appendSql(" 	AND CON.NUMCONTRATO = :NUMCONTRATO ");
		sql.appendSql(" 	AND C.NUMCONTRATO = CON.NUMCONTRATO ");
		sql.appendSql(" 	AND C.TIPMOV IN('N','1', '3') ");
		sql.appendSql(" 	AND C.CODTIPOPER = TIO.CODTIPOPER ");
		sql.appendSql(" 	AND C.DHTIPOPER = TIO.DHALTER ");
		
		// With third-party stock control on, operations that only move the contract balance also
		// count.
		if(armControlaEstTerc){
			sql.appendSql(" 	AND (TIO.ATUALEST IN('E','B') OR TIO.ATUSALDOCONT IN('E','B'))");
		} else {
			sql.appendSql(" 	AND TIO.ATUALEST IN('E','B') ");
		}
		
		sql.appendSql(" 	AND C.CODTIPOPER IN ");
		sql.appendSql(" 	 	(SELECT CODTIPOPER");
		sql.appendSql(" 	 	 FROM TGFTOP");
		// NULL must be listed explicitly because ARMTIPAPU <> '3' is not true for NULL.
		sql.appendSql(" 	 	 WHERE ARMTIPAPU <> '3'");
		sql.appendSql(" 	 		OR ARMTIPAPU IS NULL)");
		
		
		sql.appendSql(" GROUP BY ");
		sql.appendSql(" 	C.NUNOTA, ");
		sql.appendSql(" 	C.NUMNOTA, ");
		sql.appendSql(" 	C.DTMOV, ");
		sql.appendSql(" 	C.TIPMOV, ");
		sql.appendSql(" 	CON.TIPISENCAO ");
		sql.appendSql(" ORDER BY ");
		sql.appendSql(" 	C.DTMOV,");
		sql.appendSql(" 	C.NUNOTA ");
		sql.setNamedParameter("NUMCONTRATO", numContrato);
		return sql.executeQuery();
	}

	/**
	 * Returns entry notes only ('E', TIPMOV N or 1) within the day-inclusive range, ordered by
	 * date. The caller closes the ResultSet.
	 */
	private static ResultSet getResultTransbordo(Date dataInicio, Date dataFinal, BigDecimal numContrato, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");
		
		sql.appendSql(" SELECT ");
		sql.appendSql(" 	CAB.NUNOTA, ");
		sql.appendSql(" 	CAB.NUMNOTA, ");
		sql.appendSql(" 	CAB.DTMOV, ");
		sql.appendSql(" 	CAB.TIPMOV, ");
		sql.appendSql(" 	CON.VALQUEBTRANS, ");
		sql.appendSql(" 	TIO.ARMTIPAPU, ");
		sql.appendSql(" 	SUM( ITE.QTDNEG ) AS ENTRADAS ");
		sql.appendSql(" FROM ");
		sql.appendSql(" 	TGFCAB CAB, ");
		sql.appendSql(" 	TGFITE ITE, ");
		sql.appendSql(" 	TCSCON CON, ");
		sql.appendSql(" 	TGFTOP TIO ");
		sql.appendSql(" WHERE ");
		sql.appendSql(" 	CON.NUMCONTRATO = CAB.NUMCONTRATO ");
		sql.appendSql(" 	AND ITE.NUNOTA = CAB.NUNOTA ");
		sql.appendSql(" 	AND CAB.TIPMOV IN('N','1')");
		sql.appendSql(" 	AND CAB.CODTIPOPER = TIO.CODTIPOPER ");
		sql.appendSql(" 	AND CAB.DHTIPOPER = TIO.DHALTER ");
		
		if(armControlaEstTerc) {
			sql.appendSql(" 	AND (TIO.ATUALEST = 'E' OR TIO.ATUSALDOCONT = 'E') ");
		} else {
			sql.appendSql(" 	AND TIO.ATUALEST = 'E' ");
		}
		
		
		sql.appendSql(" 	AND CAB.NUMCONTRATO = :NUMCONTRATO ");
		sql.appendSql(" 	AND CAB.DTMOV >= :DATE1 AND CAB.DTMOV <= :DATE2 ");
		sql.appendSql(" GROUP BY ");
		sql.appendSql(" 	CAB.NUNOTA, ");
		sql.appendSql(" 	CAB.NUMNOTA, ");
		sql.appendSql(" 	CAB.DTMOV, ");
		sql.appendSql(" 	CAB.TIPMOV, ");
		sql.appendSql(" 	CON.VALQUEBTRANS, ");
		sql.appendSql(" 	TIO.ARMTIPAPU ");
		sql.appendSql(" 	ORDER BY CAB.DTMOV ");
		
		sql.setNamedParameter("NUMCONTRATO", numContrato);
		sql.setNamedParameter("DATE1", convertDataTimeStamp(dataInicio, true));
		sql.setNamedParameter("DATE2", convertDataTimeStamp(dataFinal, false));
		return sql.executeQuery();
	}

	/**
	 * Detail rows per note, including return type '3' and 'B' operations, over a day-inclusive
	 * range. dataInicio must not be null.
	 */
	private static ResultSet getResultDetalheQuebraTec(Date dataInicio, Date dataFinal, BigDecimal numContrato, JdbcWrapper jdbc) throws Exception {
		boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT ");
		sql.appendSql(" 	CAB.NUNOTA, ");
		sql.appendSql(" 	CAB.NUMNOTA, ");
		sql.appendSql(" 	onlydate(CAB.DTMOV) AS DTMOV, ");
		sql.appendSql(" 	CON.VALQUEBTRANS, ");
		sql.appendSql(" 	CON.QUEBRATEC, ");
		sql.appendSql(" 	CAB.TIPMOV, ");
		sql.appendSql(" 	CON.COBPROQUE, ");
		sql.appendSql(" 	CON.PERDESCON, ");
		sql.appendSql(" 	CON.DIACARENC, ");
		sql.appendSql(" 	CON.DTCONTRATO, ");
		sql.appendSql(" 	CON.TIPISENCAO, ");
		sql.appendSql(" 	CON.PERCOBRA, ");
		sql.appendSql(" 	TIO.CODTIPOPER, ");
		sql.appendSql(" 	CON.NUMCONTRATO, ");
		sql.appendSql(" 	TIO.ARMTIPAPU, ");
		sql.appendSql(" 	SUM( ITE.QTDNEG ) AS TOTAL ");
		sql.appendSql(" FROM ");
		sql.appendSql(" 	TGFCAB CAB, ");
		sql.appendSql(" 	TGFITE ITE, ");
		sql.appendSql(" 	TGFTOP TIO, ");
		sql.appendSql(" 	TCSCON CON ");
		sql.appendSql(" WHERE ");
		sql.appendSql(" 	CON.NUMCONTRATO = CAB.NUMCONTRATO ");
		sql.appendSql(" 	AND ITE.NUNOTA = CAB.NUNOTA ");
		sql.appendSql(" 	AND CAB.TIPMOV IN('N','1','3')");
		sql.appendSql(" 	AND CAB.CODTIPOPER = TIO.CODTIPOPER ");
		sql.appendSql(" 	AND CAB.DHTIPOPER = TIO.DHALTER ");
		
		if(armControlaEstTerc) {
			sql.appendSql(" 	AND (TIO.ATUALEST IN('E', 'B') OR TIO.ATUSALDOCONT IN('E', 'B'))");
			
		}else {
			sql.appendSql(" 	AND TIO.ATUALEST IN('E', 'B')");
		}
		sql.appendSql(" 	AND CAB.NUMCONTRATO = :NUMCONTRATO ");
		sql.appendSql(" 	AND CAB.DTMOV >= :DATE1 ");
		sql.appendSql(" 	AND CAB.DTMOV <= :DATE2 ");
		sql.appendSql("     AND CAB.CODTIPOPER IN (SELECT CODTIPOPER FROM TGFTOP WHERE ARMTIPAPU <> '3' OR ARMTIPAPU IS NULL)");
		sql.appendSql(" GROUP BY ");
		sql.appendSql(" 	CAB.NUNOTA, ");
		sql.appendSql(" 	CAB.NUMNOTA, ");
		sql.appendSql(" 	CAB.DTMOV, ");
		sql.appendSql(" 	CON.VALQUEBTRANS, ");
		sql.appendSql(" 	CON.QUEBRATEC, ");
		sql.appendSql(" 	CAB.TIPMOV, ");
		sql.appendSql(" 	CON.COBPROQUE, ");
		sql.appendSql(" 	CON.PERDESCON, ");
		sql.appendSql(" 	CON.DIACARENC, ");
		sql.appendSql(" 	CON.DTCONTRATO, ");
		sql.appendSql(" 	CON.TIPISENCAO, ");
		sql.appendSql(" 	CON.PERDESC, ");
		sql.appendSql(" 	CON.PERCOBRA, ");
		sql.appendSql(" 	TIO.CODTIPOPER, ");
		sql.appendSql(" 	CON.NUMCONTRATO, ");
		sql.appendSql(" 	TIO.ARMTIPAPU ");
		sql.appendSql(" ORDER BY ");
		sql.appendSql(" 	onlydate(CAB.DTMOV), CAB.NUNOTA, CAB.TIPMOV ASC");
		
		// A missing end date means up to the end of today.
		if(dataFinal == null) {
			dataFinal = new Date();
		}

		sql.setNamedParameter("NUMCONTRATO", numContrato);
		sql.setNamedParameter("DATE1", convertDataTimeStamp(dataInicio, true));
		sql.setNamedParameter("DATE2", convertDataTimeStamp(dataFinal, false));
		// Scrollable so the caller can move back over rows already read.
		sql.setScrollableResult(true);
		ResultSet rset = sql.executeQuery();
		return rset;
	}

	/**
	 * Pins a date to 00:00:00 (inicio) or 23:59:59 so range queries cover whole days. Milliseconds
	 * are left as they were: 10:15:30.250 becomes 00:00:00.250. A null date makes the setters
	 * throw, which is swallowed, and getTime then throws NullPointerException.
	 */
	public static Timestamp convertDataTimeStamp(Date date, boolean inicio) {
		Date targetTime = date;
		if (inicio) {
			try {
				targetTime = DateUtils.setMinutes(targetTime, 0);
				targetTime = DateUtils.setHours(targetTime, 0);
				targetTime = DateUtils.setSeconds(targetTime, 0);
			} catch (Exception e) {
				// Ignore
			}
		} else {
			try {
				targetTime = DateUtils.setHours(targetTime, 23);
				targetTime = DateUtils.setMinutes(targetTime, 59);
				targetTime = DateUtils.setSeconds(targetTime, 59);
			} catch (Exception e) {
				// Ignore
			}
		}
		return new Timestamp(targetTime.getTime());
	}

	/**
	 * Returns the summed pending quantity for note nuNota. It adds three parts: its links to
	 * released origin notes (TIPMOV 'N', STATUSNOTA 'L') of contract numContrato, return notes
	 * whose origin is nuNota, and nuNota itself when it is a stock-entry romaneio. If nothing
	 * matches, it returns zero.
	 */
	public static BigDecimal ValidarEstoqueNotas(EntityFacade dwfFacade, BigDecimal numContrato, BigDecimal nuNota,
			BigDecimal seq, boolean isPedido) throws Exception, SQLException {

		ResultSet resultado = null;
		NativeSql nativeSql = new NativeSql(dwfFacade.getJdbcWrapper());
		ResultSet resultadoItens = null;
		ResultSet resultadoTotal = null;
		BigDecimal totais = BigDecimalUtil.ZERO_VALUE;

		try {
			// Buscar a sequencia - quantidade relacionada a nota que está sendo depositada
			nativeSql.appendSql(" SELECT                                                                     ");
			nativeSql.appendSql(" 	(                                                                        ");
			nativeSql.appendSql(" 		SELECT                                                               ");
			nativeSql.appendSql(" 			COUNT(*)                                                         ");
			nativeSql.appendSql(" 		FROM                                                                 ");
			nativeSql.appendSql(" 			TGFVAR V                                                         ");
			nativeSql.appendSql(" 		WHERE                                                                ");
			nativeSql.appendSql(" 			V.NUNOTA = VAR.NUNOTA                                            ");
			nativeSql.appendSql(" 	) AS QTDDEP,                                                             ");
			// The romaneio total takes QTDNEG from the origin item but QTDENTREGUE from the
			// deposit item.
			nativeSql.appendSql(" 	SUM( ITE.QTDNEG - ITEA.QTDENTREGUE ) AS TOTALROMANEIO,                   ");
			nativeSql.appendSql(" 	SUM( ITEA.QTDNEG - ITEA.QTDENTREGUE ) AS TOTALDEPOSITO,                  ");
			nativeSql.appendSql(" 	SUM( ITEA.QTDNEG) AS DEPOSITO,                                           ");
			nativeSql.appendSql(" 	SUM(ITE.QTDNEG) as ROMANEIO,                                             ");
			nativeSql.appendSql(" 	ITEA.SEQUENCIA                                                           ");
			nativeSql.appendSql(" FROM                                                                       ");
			nativeSql.appendSql(" 	TGFVAR VAR                                                               ");
			// Both joins are LEFT JOINs, so the sums can come back null when no item matches. That
			// is why the null checks below exist.
			nativeSql.appendSql(" LEFT JOIN TGFITE ITE ON                                                    ");
			nativeSql.appendSql(" 	(                                                                        ");
			nativeSql.appendSql(" 		ITE.NUNOTA = VAR.NUNOTAORIG                                          ");
			nativeSql.appendSql(" 		AND ITE.SEQUENCIA = VAR.SEQUENCIAORIG                                ");
			nativeSql.appendSql(" 	)                                                                        ");
			nativeSql.appendSql(" LEFT JOIN TGFITE ITEA ON                                                   ");
			nativeSql.appendSql(" 	(                                                                        ");
			nativeSql.appendSql(" 		ITEA.NUNOTA = VAR.NUNOTA                                             ");
			nativeSql.appendSql(" 		AND ITEA.SEQUENCIA = VAR.SEQUENCIA                                   ");
			nativeSql.appendSql(" 	)                                                                        ");
			nativeSql.appendSql(" WHERE                                                                      ");
			// The sequence filter goes first and ends with AND, so the WHERE clause stays valid
			// with or without it. SEQUENCIA is bound only when this text is appended.
			if (seq != null) {
				nativeSql.appendSql(" 		VAR.SEQUENCIA = :SEQUENCIA AND                                       ");
			}
			nativeSql.appendSql(" 	VAR.NUNOTAORIG IN(                                                       ");
			nativeSql.appendSql(" 		SELECT                                                               ");
			nativeSql.appendSql(" 			I.NUNOTA                                                         ");
			nativeSql.appendSql(" 		FROM                                                                 ");
			nativeSql.appendSql(" 			TGFITE I,                                                        ");
			nativeSql.appendSql(" 			TGFCAB C                                                         ");
			nativeSql.appendSql(" 		WHERE                                                                ");
			nativeSql.appendSql(" 			I.NUNOTA = C.NUNOTA                                              ");
			nativeSql.appendSql(" 			AND C.TIPMOV = 'N'                                               ");
			nativeSql.appendSql(" 			AND C.STATUSNOTA = 'L'                                           ");
			nativeSql.appendSql(" 			AND C.NUMCONTRATO =:NUMCONTRATO                                  ");
			nativeSql.appendSql(" 	)                                                                        ");
			nativeSql.appendSql(" 	AND VAR.NUNOTA =:NUNOTA                                                  ");
			// Grouping also by origin product and unit price gives one row per deposit sequence,
			// product and price, not one per note.
			nativeSql.appendSql(" GROUP BY                                                                   ");
			nativeSql.appendSql(" 	VAR.NUNOTA,                                                              ");
			nativeSql.appendSql(" 	ITEA.SEQUENCIA,                                                          ");
			nativeSql.appendSql(" 	ITE.CODPROD,                                                             ");
			nativeSql.appendSql(" 	ITE.VLRUNIT,                                                             ");
			nativeSql.appendSql(" 	VAR.NUNOTAORIG                                                           ");
			nativeSql.appendSql(" ORDER BY                                                                   ");
			nativeSql.appendSql(" 	VAR.NUNOTA                                                               ");
			nativeSql.setNamedParameter("NUMCONTRATO", numContrato);
			nativeSql.setNamedParameter("NUNOTA", nuNota);
			if (seq != null) {
				nativeSql.setNamedParameter("SEQUENCIA", seq);
			}
			resultado = nativeSql.executeQuery();

			// Conferir se a origem possui mais de 1 destino.
			Collection<BigDecimal> notasFaturar = new ArrayList<>();
			while (resultado.next()) {
				// QTDDEP counts every link row of the deposit note. With exactly one link, each
				// row adds its own pending amount. With more than one, the pending amount of the
				// whole note is added instead.
				if (resultado.getBigDecimal("QTDDEP").intValue() == 1) {
					// Verificar se o depósito é maior que o romaneio
					if (resultado.getBigDecimal("DEPOSITO").compareTo(resultado.getBigDecimal("ROMANEIO")) > 0) {
						totais = totais.add(resultado.getBigDecimal("TOTALROMANEIO") != null
								? resultado.getBigDecimal("TOTALROMANEIO")
								: BigDecimalUtil.ZERO_VALUE);
					} else {
						totais = totais.add(resultado.getBigDecimal("TOTALDEPOSITO") != null
								? resultado.getBigDecimal("TOTALDEPOSITO")
								: BigDecimalUtil.ZERO_VALUE);
					}
				} else if (!notasFaturar.contains(nuNota)) {
					NativeSql sqlTotal = new NativeSql(dwfFacade.getJdbcWrapper());
					sqlTotal.appendSql(" 	SELECT                                               ");
					sqlTotal.appendSql(" 		SUM( QTDNEG - QTDENTREGUE ) AS TOTAL             ");
					sqlTotal.appendSql(" 	FROM                                                 ");
					sqlTotal.appendSql(" 		TGFITE                                           ");
					sqlTotal.appendSql(" 	WHERE                                                ");
					sqlTotal.appendSql(" 	NUNOTA = :NUNOTA                                     ");
					sqlTotal.setNamedParameter("NUNOTA", nuNota);
					resultadoTotal = sqlTotal.executeQuery();
					while (resultadoTotal.next()) {
						totais = totais.add(resultadoTotal.getBigDecimal("TOTAL") != null
								? resultadoTotal.getBigDecimal("TOTAL")
								: BigDecimalUtil.ZERO_VALUE);
					}
					// Recorded after the sum so that later rows with several links skip this
					// branch.
					notasFaturar.add(nuNota);
				}
			}

			// Notas de devolução de deposito

			nativeSql = new NativeSql(dwfFacade.getJdbcWrapper());
			nativeSql.appendSql(" SELECT                                                         ");
			nativeSql.appendSql(" V.QTDATENDIDA AS TOTAL");
			nativeSql.appendSql(" FROM");
			nativeSql.appendSql(" TGFVAR V,");
			nativeSql.appendSql(" 	TGFCAB CAB,");
			nativeSql.appendSql(" 	TGFTOP TOOP");
			nativeSql.appendSql(" WHERE");
			nativeSql.appendSql(" 	CAB.NUNOTA = V.NUNOTA");
			nativeSql.appendSql(" 	AND CAB.CODTIPOPER = TOOP.CODTIPOPER");
			// Matching DHTIPOPER to DHALTER picks the operation type version the note was issued
			// under.
			nativeSql.appendSql(" 	AND CAB.DHTIPOPER = TOOP.DHALTER");
			// Return notes (TIPMOV '3') whose operation type does not move stock add their
			// attended quantity.
			nativeSql.appendSql("   AND V.NUNOTAORIG = :NUNOTA");
			nativeSql.appendSql(" 	AND CAB.TIPMOV = '3'");
			nativeSql.appendSql(" 	AND TOOP.ATUALEST = 'N'");
			nativeSql.setNamedParameter("NUNOTA", nuNota);
			resultadoItens = nativeSql.executeQuery();

			while (resultadoItens.next()) {
				totais = totais.add(resultadoItens.getBigDecimal("TOTAL"));
			}

			// Romaneio de entrada de estoque
			nativeSql = new NativeSql(dwfFacade.getJdbcWrapper());
			// Adds nuNota's own pending quantity only when it is an entry (TIPMOV '1') whose
			// operation type posts stock in ('E'). SUM returns a single row, null when nothing
			// matches.
			nativeSql.appendSql(" SELECT  ");
			nativeSql.appendSql(" 	SUM(ITE.QTDNEG - ITE.QTDENTREGUE) AS TOTAL ");
			nativeSql.appendSql(" FROM  ");
			nativeSql.appendSql(" 	TGFITE ITE, ");
			nativeSql.appendSql(" 	TGFCAB CAB, ");
			nativeSql.appendSql(" 	TGFTOP TOOP ");
			nativeSql.appendSql(" WHERE ");
			nativeSql.appendSql(" 	CAB.NUNOTA = ITE.NUNOTA ");
			nativeSql.appendSql(" 	AND CAB.CODTIPOPER = TOOP.CODTIPOPER ");
			nativeSql.appendSql(" 	AND CAB.DHTIPOPER = TOOP.DHALTER");
			nativeSql.appendSql(" 	AND CAB.NUNOTA = :NUNOTA");
			nativeSql.appendSql(" 	AND CAB.TIPMOV = '1'");
			nativeSql.appendSql(" 	AND TOOP.ATUALEST = 'E' ");
			nativeSql.setNamedParameter("NUNOTA", nuNota);
			resultadoItens = nativeSql.executeQuery();
			while (resultadoItens.next()) {
				totais = totais.add(
						resultadoItens.getBigDecimal("TOTAL") != null ? resultadoItens.getBigDecimal("TOTAL")
								: BigDecimalUtil.ZERO_VALUE);
			}
		} finally {
			NativeSql.releaseResources(nativeSql);
			JdbcUtils.closeResultSet(resultadoItens);
			JdbcUtils.closeResultSet(resultadoTotal);
			JdbcUtils.closeResultSet(resultado);
		}
		return totais;
	}

	/**
	 * Lists the open balance per item of a contract's released notes. It first takes items of
	 * movement-type '1' notes linked through TGFVAR to movement-type 'N' notes. It then takes
	 * items of movement-type '1' notes whose operation type passes the stock filter. Finally it
	 * adds the quantities served by movement-type '3' notes. The result is sorted by note number.
	 */
	public static List<NotaDifBal> ValidarEstoqueNota(final EntityFacade dwfFacade, BigDecimal numContrato, BigDecimal peso, boolean isPedido) throws Exception, SQLException{
		
		List<NotaDifBal> listNota = new ArrayList<NotaDifBal>();
		ResultSet rsNotas = null;
		ResultSet rsItens = null;
		ResultSet rsTransProp = null;
		NativeSql nativeSql = new NativeSql(dwfFacade.getJdbcWrapper());
		// This is read once, so both stock queries below apply the same filter.
		boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");
		
		try {
			
			nativeSql.appendSql(" SELECT ");
			nativeSql.appendSql(" 	(SELECT COUNT(*) FROM TGFVAR V WHERE V.NUNOTA = DEP.NUNOTA) AS QTDDEP,");
			nativeSql.appendSql(" 	DEP.NUNOTA, ");
			nativeSql.appendSql(" 	DEP.SEQUENCIA, ");
			nativeSql.appendSql(" 	DEP.CODPROD, ");
			nativeSql.appendSql(" 	DEP.VLRUNIT, ");
			// SINAL is negative when the origin item holds less than the destination item, and
			// then the origin quantity caps the balance. For example, with origin 80, destination
			// 100 and delivered 30, SINAL is -20 and the total is 80 - 30 = 50. With origin 120,
			// SINAL is 20 and the total is 100 - 30 = 70.
			nativeSql.appendSql(" 	SUM(ROM.QTDNEG - DEP.QTDNEG)  AS SINAL ,");
			nativeSql.appendSql(" 	SUM( ROM.QTDNEG - DEP.QTDENTREGUE ) AS CASOMENOR,");
			nativeSql.appendSql(" 	SUM( DEP.QTDNEG - DEP.QTDENTREGUE ) AS CASOMAOIR");
			nativeSql.appendSql(" FROM ");
			nativeSql.appendSql(" 	TGFVAR VAR ");
			nativeSql.appendSql(" LEFT JOIN TGFITE DEP ON ");
			nativeSql.appendSql(" 	DEP.NUNOTA = VAR.NUNOTA   AND DEP.SEQUENCIA = VAR.SEQUENCIA");
			nativeSql.appendSql(" LEFT JOIN TGFITE ROM ON ");
			nativeSql.appendSql(" 	ROM.NUNOTA = VAR.NUNOTAORIG  AND ROM.SEQUENCIA = VAR.SEQUENCIA");
			nativeSql.appendSql(" WHERE ");
			nativeSql.appendSql(" 	VAR.NUNOTAORIG IN( ");
			nativeSql.appendSql(" 		SELECT ");
			nativeSql.appendSql(" 			C.NUNOTA ");
			nativeSql.appendSql(" 		FROM ");
			nativeSql.appendSql(" 			TGFCAB C ");
			nativeSql.appendSql(" 		WHERE ");
			nativeSql.appendSql(" 			C.TIPMOV = 'N' ");
			nativeSql.appendSql(" 			AND C.STATUSNOTA = 'L' ");
			nativeSql.appendSql(" 			AND C.NUMCONTRATO = :NUMCONTRATO ");
			nativeSql.appendSql(" 	) ");
			nativeSql.appendSql(" 	AND VAR.NUNOTA IN( ");
			nativeSql.appendSql(" 		SELECT ");
			nativeSql.appendSql(" 			C.NUNOTA ");
			nativeSql.appendSql(" 		FROM ");
			nativeSql.appendSql(" 			TGFCAB C ");
			nativeSql.appendSql(" 		WHERE ");
			nativeSql.appendSql(" 			C.TIPMOV = '1' ");
			nativeSql.appendSql(" 			AND C.STATUSNOTA = 'L' ");
			nativeSql.appendSql(" 			AND C.NUMCONTRATO = :NUMCONTRATO ");
			nativeSql.appendSql(" 	) ");
			nativeSql.appendSql(" GROUP BY ");
			nativeSql.appendSql(" 	DEP.NUNOTA, ");
			nativeSql.appendSql(" 	DEP.SEQUENCIA, ");
			nativeSql.appendSql(" 	DEP.CODPROD, ");
			nativeSql.appendSql(" 	DEP.VLRUNIT ");
			nativeSql.appendSql(" 	ORDER BY DEP.NUNOTA ");
			nativeSql.setNamedParameter("NUMCONTRATO" , numContrato);
    			
    			Collection<BigDecimal> notasFaturar = new ArrayList<BigDecimal>();
    			rsNotas = nativeSql.executeQuery();
    			BigDecimal totais = BigDecimalUtil.ZERO_VALUE;
    			while (rsNotas.next()){
    				NotaDifBal nota = new NotaDifBal();
    				//nota com um único vínculo em TGFVAR: usa o saldo do próprio item
    				if (new BigDecimal(1).compareTo(rsNotas.getBigDecimal("QTDDEP")) == 0 ) {
    					nota.setCodProd(rsNotas.getBigDecimal("CODPROD"));
    					nota.setNuNota(rsNotas.getBigDecimal("NUNOTA"));
    					nota.setSequencia(rsNotas.getBigDecimal("SEQUENCIA"));
					// A null SINAL, as when the LEFT JOIN finds no origin item, falls through to
					// the destination-based balance.
					if(rsNotas.getBigDecimal("SINAL") != null && BigDecimalUtil.ZERO_VALUE.compareTo(rsNotas.getBigDecimal("SINAL")) > 0 ) {
						nota.setTotal(rsNotas.getBigDecimal("CASOMENOR"));
						// A null balance counts as zero in the running total, while the entry
						// itself keeps the null.
						totais = totais.add((rsNotas.getBigDecimal("CASOMENOR") != null) ? rsNotas.getBigDecimal("CASOMENOR") : BigDecimalUtil.ZERO_VALUE);
					}else {
						nota.setTotal(rsNotas.getBigDecimal("CASOMAOIR"));
						totais = totais.add((rsNotas.getBigDecimal("CASOMAOIR") != null) ? rsNotas.getBigDecimal("CASOMAOIR") : BigDecimalUtil.ZERO_VALUE);
					}
    					nota.setVlrUnit(rsNotas.getBigDecimal("VLRUNIT"));
    					listNota.add(nota);
    				}else {
    					// A note with several TGFVAR links appears on several grouped rows. The
    					// collection makes each such note expand only once, reading all of its
    					// sequences.
    					if (!notasFaturar.contains(rsNotas.getBigDecimal("NUNOTA"))) {
			    			NativeSql sqlItens = new NativeSql(dwfFacade.getJdbcWrapper());
			    			sqlItens.appendSql(" 	SELECT ");
			    			sqlItens.appendSql(" 		SUM( QTDNEG - QTDENTREGUE ) AS TOTAL, ");
			    			sqlItens.appendSql(" 		SEQUENCIA ");
			    			sqlItens.appendSql(" 	FROM ");
			    			sqlItens.appendSql(" 		TGFITE ");
			    			sqlItens.appendSql(" 	WHERE ");
			    			sqlItens.appendSql(" 	NUNOTA = :NUNOTA ");
			    			sqlItens.appendSql(" 	GROUP BY ");
			    			sqlItens.appendSql(" 		SEQUENCIA ");
			    			sqlItens.setNamedParameter("NUNOTA", rsNotas.getBigDecimal("NUNOTA"));
			    			rsItens = sqlItens.executeQuery();
			    			while (rsItens.next()) {
			    				nota = new NotaDifBal();
			    				// Product and unit price come from the first grouped row seen for
			    				// the note and are repeated for every sequence.
			    				nota.setCodProd(rsNotas.getBigDecimal("CODPROD"));
			    				nota.setNuNota(rsNotas.getBigDecimal("NUNOTA"));
			    				nota.setSequencia(rsItens.getBigDecimal("SEQUENCIA"));
			    				nota.setTotal(rsItens.getBigDecimal("TOTAL"));
			    				totais = totais.add(rsItens.getBigDecimal("TOTAL"));
			    				nota.setVlrUnit(rsNotas.getBigDecimal("VLRUNIT"));
			    				listNota.add(nota);
			    			}
			    			notasFaturar.add(rsNotas.getBigDecimal("NUNOTA"));
    					}
    				}	 
    			}
    			NativeSql sqlTotal = new NativeSql(dwfFacade.getJdbcWrapper());
				sqlTotal.appendSql(" SELECT ");
				sqlTotal.appendSql(" 	SUM(ITE.QTDNEG - ITE.QTDENTREGUE) AS TOTAL ");
				sqlTotal.appendSql(" FROM ");
				sqlTotal.appendSql(" 	TGFCAB CAB, ");
				sqlTotal.appendSql(" 	TGFITE ITE, ");
				sqlTotal.appendSql(" 	TGFTOP TT ");
				sqlTotal.appendSql(" WHERE ");
				sqlTotal.appendSql(" 	CAB.NUNOTA = ITE.NUNOTA ");
				sqlTotal.appendSql(" 	AND CAB.CODTIPOPER = TT.CODTIPOPER ");
				sqlTotal.appendSql(" 	AND CAB.DHTIPOPER = TT.DHALTER ");
                // With the third-party stock parameter on, operation types with ATUSALDOCONT 'E'
                // count as well as those with ATUALEST 'E'.
                if(armControlaEstTerc){
                	sqlTotal.appendSql(" 	AND (TT.ATUALEST = 'E' OR TT.ATUSALDOCONT = 'E')");
                }else{
					sqlTotal.appendSql(" 	AND TT.ATUALEST = 'E' ");
                }
				sqlTotal.appendSql(" 	AND CAB.TIPMOV = :TIPMOV ");
				sqlTotal.appendSql(" 	AND CAB.STATUSNOTA = 'L' ");
				sqlTotal.appendSql(" 	AND CAB.NUMCONTRATO = :NUMCONTRATO ");
				sqlTotal.setNamedParameter("NUMCONTRATO" , numContrato);
				// isPedido only changes the movement type of this total. The listing below always
				// uses movement type '1'.
				if (isPedido) {
					sqlTotal.setNamedParameter("TIPMOV", "2");
				}else {
					sqlTotal.setNamedParameter("TIPMOV", "1");
				}
				rsTransProp = sqlTotal.executeQuery();
    			boolean isTransProp = false;
    			// A SUM without GROUP BY returns one row even when no note matches, with TOTAL
    			// null, so this flag is set whenever the query runs and the listing below always
    			// follows.
    			if(rsTransProp.next()) {
    				// A null sum counts as zero.
    				totais = totais.add((rsTransProp.getBigDecimal("TOTAL") != null) ? rsTransProp.getBigDecimal("TOTAL") : BigDecimalUtil.ZERO_VALUE);
    				isTransProp = true;
    			}
    			
				if (isTransProp) {
					nativeSql = new NativeSql(dwfFacade.getJdbcWrapper());
					nativeSql.appendSql(" SELECT ");
					nativeSql.appendSql(" 	CAB.NUNOTA, ");
					nativeSql.appendSql(" 	ITE.SEQUENCIA, ");
					nativeSql.appendSql(" 	ITE.CODPROD, ");
					nativeSql.appendSql(" 	ITE.VLRUNIT, ");
					nativeSql.appendSql(" 	SUM( ITE.QTDNEG - ITE.QTDENTREGUE ) AS TOTAL ");
					nativeSql.appendSql(" FROM ");
					nativeSql.appendSql(" 	TGFCAB CAB, ");
					nativeSql.appendSql(" 	TGFITE ITE, ");
					nativeSql.appendSql(" 	TGFTOP TT ");
					nativeSql.appendSql(" WHERE ");
					nativeSql.appendSql(" 	CAB.NUNOTA = ITE.NUNOTA ");
					nativeSql.appendSql(" 	AND CAB.CODTIPOPER = TT.CODTIPOPER ");
					nativeSql.appendSql(" 	AND CAB.DHTIPOPER = TT.DHALTER ");
					if(armControlaEstTerc){
						nativeSql.appendSql(" 	AND (TT.ATUALEST = 'E' OR TT.ATUSALDOCONT = 'E')");
					}else{
						nativeSql.appendSql(" 	AND TT.ATUALEST = 'E' ");
					}
					nativeSql.appendSql(" 	AND CAB.TIPMOV = '1' ");
					nativeSql.appendSql(" 	AND CAB.STATUSNOTA = 'L' ");
					nativeSql.appendSql(" 	AND CAB.NUMCONTRATO = :NUMCONTRATO");
					nativeSql.appendSql(" GROUP BY  ");
					nativeSql.appendSql(" CAB.NUNOTA, ");
					nativeSql.appendSql(" 	ITE.SEQUENCIA, ");
					nativeSql.appendSql(" 	ITE.CODPROD, ");
					nativeSql.appendSql(" 	ITE.VLRUNIT ");
					nativeSql.appendSql(" ORDER BY CAB.NUNOTA ");
	    			nativeSql.setNamedParameter("NUMCONTRATO" , numContrato);
	    			rsNotas = nativeSql.executeQuery();
	    			while (rsNotas.next()){
	    				NotaDifBal nota = new NotaDifBal();
    					nota.setCodProd(rsNotas.getBigDecimal("CODPROD"));
	    				nota.setNuNota(rsNotas.getBigDecimal("NUNOTA"));
	    				nota.setSequencia(rsNotas.getBigDecimal("SEQUENCIA"));
	    				nota.setTotal(rsNotas.getBigDecimal("TOTAL"));
	    				nota.setVlrUnit(rsNotas.getBigDecimal("VLRUNIT"));
	    				listNota.add(nota);
	    				
	    			}
				}
    			// Entries are sorted by note number. Collections.sort is stable, so entries of one
    			// note keep the order in which they were added.
    			Collections.sort(listNota, new Comparator<NotaDifBal>() {
    				@Override
    				public int compare(NotaDifBal o1, NotaDifBal o2) {
    					if(o1.getNuNota()!= null && o2.getNuNota() != null)
    						return o1.getNuNota().compareTo(o2.getNuNota());		
    					return 0;
    				}
    			});
    			
    			// Each entry gets the quantity already served by movement-type '3' notes whose
    			// operation type has ATUALEST 'N'.
    			for(NotaDifBal nota1 : listNota) {
    				nativeSql = new NativeSql(dwfFacade.getJdbcWrapper());
    				nativeSql.appendSql(" SELECT ");
    				nativeSql.appendSql(" V.QTDATENDIDA AS TOTAL");
    				nativeSql.appendSql(" FROM");
    				nativeSql.appendSql(" TGFVAR V,");
    				nativeSql.appendSql(" 	TGFCAB CAB,");
    				nativeSql.appendSql(" 	TGFTOP TOOP");
    				nativeSql.appendSql(" WHERE");
    				nativeSql.appendSql(" 	CAB.NUNOTA = V.NUNOTA");
    				nativeSql.appendSql(" 	AND CAB.CODTIPOPER = TOOP.CODTIPOPER");
    				nativeSql.appendSql(" 	AND CAB.DHTIPOPER = TOOP.DHALTER");
    				nativeSql.appendSql("   AND V.NUNOTAORIG = :NUNOTAORIG");
    				nativeSql.appendSql(" 	AND CAB.TIPMOV = '3'");
    				nativeSql.appendSql(" 	AND TOOP.ATUALEST = 'N'");
    				// The lookup is by note only, not by sequence, so every entry of the same note
    				// gets the full sum of that note's matching TGFVAR rows added.
    				nativeSql.setNamedParameter("NUNOTAORIG", nota1.nuNota);
    				rsNotas = nativeSql.executeQuery();
    				while(rsNotas.next()) {   					
    					nota1.total = nota1.total.add(rsNotas.getBigDecimal("TOTAL"));
    				}
    			}
    			return listNota;
		}finally {
			NativeSql.releaseResources(nativeSql);
			// JdbcUtils.closeResultSet ignores null, so result sets that were never opened are
			// skipped.
			JdbcUtils.closeResultSet(rsNotas);
			JdbcUtils.closeResultSet(rsItens);
			JdbcUtils.closeResultSet(rsTransProp);
		}
	}

	/**
	 * Lists the open balance per note, sequence, product and unit price for the contract's
	 * released notes of the operation type set in "mgearmazem.gerar.nf.impureza.codTipOper",
	 * ordered by note number.
	 */
	public static List<NotaDifBal> getNotasImpurezaEntrada(final EntityFacade dwfFacade, BigDecimal numContrato, BigDecimal peso) throws Exception, SQLException{
		List<NotaDifBal> listNota = new ArrayList<NotaDifBal>();
		NativeSql nativeSql = new NativeSql(dwfFacade.getJdbcWrapper());

		nativeSql.appendSql(" SELECT ");
		nativeSql.appendSql(" 	CAB.NUNOTA, ");
		nativeSql.appendSql(" 	ITE.SEQUENCIA, ");
		nativeSql.appendSql(" 	ITE.CODPROD, ");
		nativeSql.appendSql(" 	ITE.VLRUNIT, ");
		// The open balance is QTDNEG minus QTDENTREGUE, for example 100 - 40 = 60.
		nativeSql.appendSql(" 	SUM( ITE.QTDNEG - ITE.QTDENTREGUE ) AS TOTAL ");
		nativeSql.appendSql(" FROM ");
		nativeSql.appendSql(" 	TGFCAB CAB, ");
		nativeSql.appendSql(" 	TGFITE ITE, ");
		nativeSql.appendSql(" 	TGFTOP TT ");
		nativeSql.appendSql(" WHERE ");
		nativeSql.appendSql(" 	CAB.NUNOTA = ITE.NUNOTA ");
		nativeSql.appendSql(" 	AND CAB.CODTIPOPER = TT.CODTIPOPER ");
		nativeSql.appendSql(" 	AND CAB.DHTIPOPER = TT.DHALTER ");
		nativeSql.appendSql(" 	AND CAB.CODTIPOPER = :CODTIPOPER ");
		nativeSql.appendSql(" 	AND CAB.STATUSNOTA = 'L' ");
		nativeSql.appendSql(" 	AND CAB.NUMCONTRATO = :NUMCONTRATO");
		nativeSql.appendSql(" GROUP BY  ");
		nativeSql.appendSql(" CAB.NUNOTA, ");
		nativeSql.appendSql(" 	ITE.SEQUENCIA, ");
		nativeSql.appendSql(" 	ITE.CODPROD, ");
		nativeSql.appendSql(" 	ITE.VLRUNIT ");
		nativeSql.appendSql(" ORDER BY CAB.NUNOTA ");
		nativeSql.setNamedParameter("CODTIPOPER", MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codTipOper"));
		nativeSql.setNamedParameter("NUMCONTRATO" , numContrato);
		
		Collection<BigDecimal> notasFaturar = new ArrayList<BigDecimal>();
		ResultSet rsets = nativeSql.executeQuery();
		BigDecimal totais = BigDecimalUtil.ZERO_VALUE;
		NotaDifBal nota = new NotaDifBal();
		while (rsets.next()){
			nota = new NotaDifBal();
			nota = new NotaDifBal();
			nota.setCodProd(rsets.getBigDecimal("CODPROD"));
			nota.setNuNota(rsets.getBigDecimal("NUNOTA"));
			nota.setSequencia(rsets.getBigDecimal("SEQUENCIA"));
			nota.setTotal(rsets.getBigDecimal("TOTAL"));
			totais = totais.add(rsets.getBigDecimal("TOTAL"));
			nota.setVlrUnit(rsets.getBigDecimal("VLRUNIT"));
			listNota.add(nota);
		}
		return listNota;
	}

    /**
     * The break type (TIPQUEBRA) of the contract: R, T, B, M or I; null when the contract does not
     * exist.
     */
    public static String getTipoQuebra(BigDecimal numContrato, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet rset = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT TIPQUEBRA FROM TCSCON WHERE NUMCONTRATO = :NUMCONTRATO");
            sql.setNamedParameter("NUMCONTRATO", numContrato);
            rset = sql.executeQuery();
            return rset.next() ? rset.getString("TIPQUEBRA") : null;
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
        }
    }

    /**
     * The scale-difference lines of the contract still waiting for a complemento or devolução
     * note, under "contrato" (see getValoresDiferencaBalanca), as the other getDetailFatCont*
     * methods return their lines. codParc and codEmp zero mean no filter on them, the only form
     * the callers use.
     */
    public static JsonObject getDetailFatContDiferencaBalanca(BigDecimal numContrato, BigDecimal codParc, BigDecimal codEmp) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            JsonObject list = new JsonObject();
            list.add("contrato", getValoresDiferencaBalanca(numContrato, null, jdbc));
            return list;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Deposit note from deposit note (CentralFaturamento): refuses a selected note of the contract
     * that still has a scale difference waiting for its complemento or devolução note (CORE_E07044,
     * as getValoresDiferencaBalanca lists them) and returns the quantity available to the new note:
     * qtdDisp plus the contract's stock balance (getSaldoEstoquePorContrato).
     */
    public static BigDecimal validarDiferencaBalancaPortal(EntityFacade dwfEntityFacade, Collection<BigDecimal> notasSelecao, BigDecimal qtdDisp, BigDecimal numContrato) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            for (BigDecimal nuNota : notasSelecao) {
                if (getValoresDiferencaBalanca(numContrato, nuNota, jdbc).size() > 0) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07044", new Exception(EXISTE_DIFERENCA_DE_BALANCA_NESTE_CONTRATO));
                }
            }
            return BigDecimalUtil.getValueOrZero(qtdDisp).add(getSaldoEstoquePorContrato(jdbc, dwfEntityFacade, numContrato));
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * For one contract, and optionally one note, lists TGFVAR note pairs whose QTDNEG and
     * QTDENTREGUE totals differ and that still need a complemento or devolução note.
     */
    private static JsonArray getValoresDiferencaBalanca(BigDecimal numContrato, BigDecimal nuNota, JdbcWrapper jdbc) throws Exception, SQLException {
        JsonArray listTaskArray = new JsonArray();
        NativeSql sql = new NativeSql(jdbc);
        boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");

        sql.appendSql(
            " SELECT "
                + " \tT.NUNOTAORIG, "
                + " \tT.NUNOTA, "
                + " \tC.NUMNOTA AS NUMNOTAORIG, "
                + " \t(SELECT A.NUMNOTA FROM TGFCAB A WHERE A.NUNOTA = T.NUNOTA) AS NUMNOTA, "
                + " \tSUM( I.QTDNEG - I.QTDENTREGUE ) AS TOTALATENDIDARO, "
                + " \tSUM(I.QTDNEG) AS ROMENEIO, "
                + " \tSUM(I.QTDENTREGUE) AS NFDEPOSITO, "
                + " \tC.CODPARC, "
                + " \t( "
                + " \t\tSELECT "
                + " \t\t\tNOMEPARC "
                + " \t\tFROM "
                + " \t\t\tTGFPAR "
                + " \t\tWHERE "
                + " \t\t\tCODPARC = C.CODPARC "
                + " \t) AS NOME "
                + " FROM "
                + " \tTGFVAR T, "
                + " \tTGFCAB C, "
                + " \tTGFITE I "
                + " WHERE "
                + " \t T.SEQUENCIAORIG = I.SEQUENCIA "
                + " \tAND T.NUNOTAORIG = C.NUNOTA "
                + " \tAND T.QTDATENDIDA IS NOT NULL "
                + " \tAND I.NUNOTA = C.NUNOTA "
                + " \tAND T.NUNOTAORIG IN( "
                + " \t\tSELECT "
                + " \t\t\tCAB.NUNOTA "
                + " \t\tFROM "
                + " \t\t\tTGFCAB CAB, "
                + " \t\t\tTGFTOP TT, "
                + " \t\t\tTCSCON CON "
                + " \t\tWHERE "
                + " \t\t\tCAB.TIPMOV = 'N' "
                + " \t\t\tAND CAB.CODTIPOPER = TT.CODTIPOPER "
                + " \t        AND CAB.DHTIPOPER = TT.DHALTER "
                );

        // With third-party stock control enabled, origin notes whose TOP has ATUSALDOCONT = 'E'
        // qualify as well as those with ATUALEST = 'E'.
        if(armControlaEstTerc){
            sql.appendSql(" \t\t\tAND (TT.ATUALEST = 'E' OR TT.ATUSALDOCONT = 'E')");
        } else {
            sql.appendSql(" \t\t\tAND TT.ATUALEST = 'E' ");
        }

        sql.appendSql(
                " \t\t\tAND CON.NUMCONTRATO = CAB.NUMCONTRATO "
                        + " \t\t\tAND CAB.DTMOV >= CON.DTCONTRATO "
                        + " \t\t\tAND CAB.NUMCONTRATO = :NUMCONTRATO "
                );

        // This filter belongs inside the IN subquery, so it must be appended before the GROUP BY
        // CAB.NUNOTA that closes it. The parameter is bound further down under the same null
        // check.
        if (nuNota != null) {
            sql.appendSql(" \tAND CAB.NUNOTA IN   (:NUNOTA)  ");
        }
        sql.appendSql(" \t\tGROUP BY "
            + " \t\t\tCAB.NUNOTA "
            + " \t) "
            + " GROUP BY "
            + " \tT.NUNOTAORIG, "
            + " \tT.NUNOTA, "
            + " \tC.NUMNOTA, "
            + " \tC.CODPARC "

        );
        sql.setNamedParameter("NUMCONTRATO", numContrato);
        if (nuNota != null) {
            sql.setNamedParameter("NUNOTA", nuNota);
        }
        ResultSet rset1 = sql.executeQuery();
        while (rset1.next()) {
            JsonObject listTask = new JsonObject();
            BigDecimal bigDecimal = BigDecimalUtil.getRounded(rset1.getBigDecimal("TOTALATENDIDARO"), 2);
            // Rows whose TOTALATENDIDARO rounds to zero show no difference and are skipped
            // entirely.
            if (bigDecimal.compareTo(BigDecimalUtil.ZERO_VALUE) != 0) {
                listTask.addProperty("NUNOTA", rset1.getString("NUNOTA"));
                listTask.addProperty("NUNOTAORIG", rset1.getString("NUNOTAORIG"));
                listTask.addProperty("TOTALATENDIDA", rset1.getString("ROMENEIO"));
                listTask.addProperty("QTDNEG", rset1.getString("ROMENEIO"));
                listTask.addProperty("QTDATENDIDA", rset1.getBigDecimal("NFDEPOSITO"));
                listTask.addProperty("NUMCONTRATO", numContrato);
                listTask.addProperty("CODPARC", rset1.getString("CODPARC"));
                listTask.addProperty("NOME", rset1.getString("NOME"));
                listTask.addProperty("NUMNOTAORIG", rset1.getBigDecimal("NUMNOTAORIG"));
                listTask.addProperty("NUMNOTA", rset1.getBigDecimal("NUMNOTA"));
                listTask.addProperty("TOTAL", bigDecimal);
                listTask.addProperty("DTMOV", "");
                BigDecimal totaisVar = BigDecimalUtil.getRounded(getCalcularTotalVar(jdbc, rset1.getBigDecimal("NUNOTA"), false), 2);
                BigDecimal totaisOrigVar = getCalcularTotalVar(jdbc, rset1.getBigDecimal("NUNOTAORIG"), true);
                // Only pairs whose linked TGFVAR quantity (totaisVar) differs from the origin item
                // quantity (totaisOrigVar) are considered. totaisOrigVar is not rounded, so a
                // difference beyond two decimals still counts.
                if (totaisVar.subtract(totaisOrigVar).compareTo(BigDecimalUtil.ZERO_VALUE) != 0) {
                    // A negative total gets EMITIR_NF_DEVOLUCAO, otherwise EMITIR_NF_COMPLEMENTO.
                    // In both branches the line is dropped when totaisVar already equals the
                    // absolute total. For example, total -3.50 and totaisVar 1.50 give tt 2.00, so
                    // the line is kept as a devolução.
                    if (BigDecimalUtil.ZERO_VALUE.compareTo(bigDecimal) > 0) {
                        BigDecimal tt = (bigDecimal.abs()).subtract(totaisVar);
                        listTask.addProperty("STATUS", EMITIR_NF_DEVOLUCAO);
                        if (tt.compareTo(BigDecimalUtil.ZERO_VALUE) != 0) {
                            listTaskArray.add(listTask);
                        }
                    } else {
                        listTask.addProperty("STATUS", EMITIR_NF_COMPLEMENTO);
                        if (totaisVar.subtract(bigDecimal.abs()).compareTo(BigDecimalUtil.ZERO_VALUE) != 0) {
                            listTaskArray.add(listTask);
                        }
                    }
                }
            }
        }
        return listTaskArray;
    }

    /**
     * Sums quantities of the notes linked through TGFVAR to the given note, which is bound as
     * NUNOTAORIG. isQtdNeg selects the item QTDNEG; otherwise the TGFVAR QTDATENDIDA is summed.
     */
    public static BigDecimal getCalcularTotalVar(JdbcWrapper jdbc, BigDecimal nuNota, boolean isQtdNeg) throws Exception {
        BigDecimal total = BigDecimalUtil.ZERO_VALUE;
        NativeSql sql = new NativeSql(jdbc);
        ResultSet rset = null;
        try {

            sql.appendSql(" SELECT ");
            if (isQtdNeg) {
                sql.appendSql(" \tSUM( I.QTDNEG ) AS TOTAL ");
            } else {
                sql.appendSql(" \tSUM( V.QTDATENDIDA ) AS TOTAL ");
            }
            sql.appendSql(" FROM ");
            sql.appendSql(" \tTGFVAR V, ");
            sql.appendSql(" \tTGFITE I, ");
            sql.appendSql(" \tTGFTOP T, ");
            sql.appendSql(" \tTGFCAB C ");
            sql.appendSql(" WHERE ");
            sql.appendSql(" \tI.NUNOTA = C.NUNOTA ");
            sql.appendSql(" \tAND C.NUNOTA = V.NUNOTA ");
            sql.appendSql(" \tAND V.NUNOTAORIG = :NUNOTAORIG ");
            sql.appendSql(" \tAND C.CODTIPOPER = T.CODTIPOPER ");
            sql.appendSql(" \tAND C.DHTIPOPER = T.DHALTER ");
            // Only linked notes whose TOP has ATUALEST = 'N' enter the sum.
            sql.appendSql(" \tAND T.ATUALEST = 'N' ");
            sql.appendSql(" \tAND V.SEQUENCIAORIG = I.SEQUENCIA");

            sql.setNamedParameter("NUNOTAORIG", nuNota);
            rset = sql.executeQuery();
            if (rset.next()) {
                // SUM over no rows yields NULL, which is mapped to zero so callers can subtract
                // directly.
                total = rset.getBigDecimal("TOTAL") == null ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("TOTAL");
            }
        } finally {
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rset);
        }
        return total;
    }

    /**
     * Returns PRECO when tipo is "V"; any other tipo returns PERCENTUAL. The result stays zero
     * when nuTabUmidade is null or not positive, when no positive CODCLC is found, or when no row
     * matches. A null column value is returned as null.
     */
    public static BigDecimal getValorTotalContrato(JdbcWrapper jdbc, BigDecimal nuLaudo, BigDecimal nuTabUmidade, String tipo) throws Exception {
        BigDecimal total = BigDecimalUtil.ZERO_VALUE;
        NativeSql sql = new NativeSql(jdbc);
        ResultSet rset = null;
        try {
            if (nuTabUmidade != null) {
                if (BigDecimalUtil.ZERO_VALUE.compareTo(nuTabUmidade) < 0) {
                    BigDecimal codClc = NativeSql.getBigDecimal("CODCLC ", "TGATDC", "CODTDC = ?", nuTabUmidade);
                    if (codClc != null) {
                        if (BigDecimalUtil.ZERO_VALUE.compareTo(codClc) < 0) {
                            sql.appendSql(" SELECT ");
                            sql.appendSql(" \tCLASS.PRECO, ");
                            sql.appendSql(" \tCLASS.PERCENTUAL ");
                            sql.appendSql(" FROM ");
                            sql.appendSql(" \tTGARDC CLASS ");
                            sql.appendSql(" WHERE ");
                            // Picks the TGARDC row whose VLROBTIDO is the smallest one at or above
                            // the laudo RESULTADO for this CODCLC and NUCLL. If the result is
                            // above every row, the table's largest VLROBTIDO is used instead. With
                            // rows 12, 14 and 16, a result of 13.2 selects 14 and a result of 17
                            // selects 16.
                            sql.appendSql(" \tCLASS.VLROBTIDO = NULLVALUE( ");
                            sql.appendSql(
                                " \t\t( SELECT MIN( CC.VLROBTIDO ) FROM TGARDC CC WHERE CC.CODTDC =:TABPRECUMI AND CC.VLROBTIDO >=  ");
                            sql.appendSql(
                                " \t\t\t( SELECT T.RESULTADO FROM TGACLR T, TGACLC L WHERE L.CODCLC = T.CODCLC AND T.CODCLC = :CODCLC AND T.NUCLL =:NUCLL )), ");
                            sql.appendSql(
                                " \t\t( SELECT MAX( CLASS2.VLROBTIDO ) FROM TGARDC CLASS2 WHERE CLASS2.CODTDC =:TABPRECUMI )) ");
                            sql.appendSql(" \tAND CLASS.CODTDC =:TABPRECUMI ");
                            sql.setNamedParameter("TABPRECUMI", nuTabUmidade);
                            sql.setNamedParameter("NUCLL", nuLaudo);
                            sql.setNamedParameter("CODCLC", codClc);
                            rset = sql.executeQuery();
                            if (rset.next()) {
                                if ("V".equals(tipo)) {
                                    total = rset.getBigDecimal("PRECO");
                                } else {
                                    total = rset.getBigDecimal("PERCENTUAL");
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rset);
        }
        return total;
    }

    /**
     * Reads only the first row; with no match the returned object is empty. The argument is
     * compared with V.NUNOTA. II is joined by note alone, so VLRUNIT comes from an item of the
     * origin note without a sequence match.
     */
    public static JsonObject getDiferencaBalanca(JdbcWrapper jdbc, BigDecimal nuNotaOrig) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        ResultSet rset = null;
        JsonObject listTask = new JsonObject();
        try {
            sql.appendSql(" SELECT ");
            sql.appendSql(" \tV.NUNOTA, ");
            sql.appendSql(" \tV.NUNOTAORIG, ");
            sql.appendSql(" \tI.QTDNEG, ");
            sql.appendSql(" \tII.VLRUNIT, ");
            sql.appendSql(" \tI.CODPROD");
            sql.appendSql(" FROM ");
            sql.appendSql(" \tTGFVAR V, ");
            sql.appendSql(" \tTGFITE II, ");
            sql.appendSql(" \tTGFITE I ");
            sql.appendSql(" WHERE ");
            sql.appendSql(" \tII.NUNOTA = V.NUNOTAORIG ");
            sql.appendSql(" \tAND I.NUNOTA = V.NUNOTA ");
            sql.appendSql(" \tAND V.SEQUENCIA = I.SEQUENCIA ");
            sql.appendSql(" \tAND V.NUNOTA = :NUNOTAORIG ");
            sql.appendSql(" \tGROUP BY V.NUNOTA, V.NUNOTAORIG, I.QTDNEG, II.VLRUNIT,I.CODPROD");

            sql.setNamedParameter("NUNOTAORIG", nuNotaOrig);
            rset = sql.executeQuery();
            if (rset.next()) {
                listTask.addProperty("QTDNEG", rset.getBigDecimal("QTDNEG"));
                listTask.addProperty("VLRUNIT", rset.getBigDecimal("VLRUNIT"));
                listTask.addProperty("CODPROD", rset.getBigDecimal("CODPROD"));
            }
        } finally {
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rset);
        }
        return listTask;
    }

    /**
     * Opens its own session from the DWF facade and closes it in finally, whether the queries
     * succeed or throw.
     */
    public static JsonArray getMovimentacaoArmazem(BigDecimal numContrato) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT ");
            sql.appendSql("   CAB.NUNOTA,");
            sql.appendSql("   CAB.NUMNOTA,");
            sql.appendSql("   CAB.DTNEG,");
            sql.appendSql("   FIN.DTVENC,");
            sql.appendSql("   FIN.DHBAIXA,");
            sql.appendSql("   ITE.QTDNEG,");
            sql.appendSql("   FIN.VLRDESDOB,");
            // Converts an open installment into contract units. For example, VLRDESDOB 1000 /
            // COTACAO 50 * UNICONVSC 60 gives 1200, truncated to two decimals. Settled
            // installments (DHBAIXA set) count as zero.
            sql.appendSql("   CASE WHEN FIN.DHBAIXA IS NULL THEN TRUNCVALUE( NULLVALUE(( FIN.VLRDESDOB / COT.COTACAO * CON.UNICONVSC),0 ), 2 ) ELSE 0 END AS QTDVINCULO,");
            sql.appendSql("   CASE WHEN FIN.DHBAIXA IS NULL THEN 'Pendente' ELSE 'Baixado' END AS STATUS");
            sql.appendSql(" FROM");
            sql.appendSql("   TGFCAB CAB,");
            sql.appendSql("   TGFITE ITE,");
            sql.appendSql("   TGFFIN FIN,");
            sql.appendSql("   TCSCON CON,");
            sql.appendSql("   TSICOT COT,");
            sql.appendSql("   TCSPSC PSC");
            sql.appendSql(" WHERE");
            sql.appendSql("   CAB.NUNOTA = ITE.NUNOTA");
            // Uses the latest quotation of the contract currency dated on or before the database
            // date.
            sql.appendSql("   AND COT.DTMOV = ( SELECT MAX(DTMOV) FROM TSICOT WHERE CODMOEDA = CON.CODMOEDA AND DTMOV <= dbDate() )");
            sql.appendSql("   AND COT.CODMOEDA = CON.CODMOEDA");
            sql.appendSql("   AND PSC.NUMCONTRATO = CAB.NUMCONTRATO");
            sql.appendSql("   AND CON.NUMCONTRATO = CAB.NUMCONTRATO");
            sql.appendSql("   AND FIN.NUNOTA = CAB.NUNOTA");
            sql.appendSql("   AND CAB.TIPMOV = '4'");
            sql.appendSql("   AND CAB.CODTIPOPER IN (SELECT CODTIPOPER FROM TGFTOP WHERE ARMTIPAPU = '7' AND TIPMOV = '4' AND CODTIPOPER IS NOT NULL GROUP BY CODTIPOPER)");
            sql.appendSql("   AND CAB.NUMCONTRATO = :NUMCONTRATO");
            sql.appendSql("   AND CAB.STATUSNOTA = 'L'");
            sql.appendSql(" ORDER BY CAB.DTNEG");

            sql.setNamedParameter("NUMCONTRATO", numContrato);

            ResultSet rset = sql.executeQuery();
            BigDecimal sumArmazem = BigDecimalUtil.ZERO_VALUE;

            JsonArray listTaskArray = new JsonArray();

            SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");

            while (rset.next()) {
                JsonObject listTask = new JsonObject();
                listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
                listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
                // DTNEG and DTVENC are formatted without a null check, so a null date makes
                // SimpleDateFormat.format throw. Only DHBAIXA may be null, and it is then written
                // as JSON null.
                listTask.addProperty("DTNEG", formatador.format(rset.getDate("DTNEG")));
                listTask.addProperty("DTVENC", formatador.format(rset.getDate("DTVENC")));
                listTask.addProperty("DHBAIXA", (rset.getDate("DHBAIXA") != null ? formatador.format(rset.getDate("DHBAIXA")) : null));
                listTask.addProperty("QTDNEG", rset.getString("QTDNEG"));
                listTask.addProperty("VLRDESDOB", rset.getString("VLRDESDOB"));
                listTask.addProperty("QTDVINCULO",getTruncarValores(rset.getBigDecimal("QTDVINCULO"),0));
                listTask.addProperty("STATUS", rset.getString("STATUS"));
                listTaskArray.add(listTask);

                // The total adds the SQL value, already truncated to two decimals, not the value
                // passed through getTruncarValores.
                sumArmazem = sumArmazem.add(rset.getBigDecimal("QTDVINCULO"));
            }

            // The returned array is positional: all detail rows come first, then one object
            // holding only TOTALARMAZEM, then the rows of the quotation query. Readers of the
            // array depend on this order.
            JsonObject total = new JsonObject();
            total.addProperty("TOTALARMAZEM", BigDecimalUtil.getRounded(sumArmazem, 2));

            listTaskArray.add(total);

            NativeSql sql210 = new NativeSql(jdbc);

            sql210.appendSql(" SELECT ");
            sql210.appendSql("   COT.COTACAO,");
            sql210.appendSql("   CON.UNICONVSC");
            sql210.appendSql(" FROM");
            sql210.appendSql("   TCSCON CON,");
            sql210.appendSql("   TSICOT COT");
            sql210.appendSql(" WHERE");
            sql210.appendSql("   CON.NUMCONTRATO = :NUMCONTRATO");
            sql210.appendSql("   AND COT.DTMOV = ( SELECT MAX(DTMOV) FROM TSICOT WHERE CODMOEDA = CON.CODMOEDA AND DTMOV <= dbDate() )");
            sql210.appendSql("   AND CON.CODMOEDA = COT.CODMOEDA");

            sql210.setNamedParameter("NUMCONTRATO", numContrato);

            ResultSet rset2 = sql210.executeQuery();

            while (rset2.next()) {
                JsonObject listTask2 = new JsonObject();
                listTask2.addProperty("COTACAO", rset2.getString("COTACAO"));
                listTask2.addProperty("UNICONVSC", rset2.getString("UNICONVSC"));
                listTaskArray.add(listTask2);
            }
            return listTaskArray;
        } finally {

            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Obtenh os Kits de Servico
     *
     * @param numContrato
     * @return JsonArray
     * @throws Exception
     */
    public static JsonArray getMovimentacaoKitServico(BigDecimal numContrato) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT ");
            sql.appendSql("   CAB.NUNOTA,");
            sql.appendSql("   CAB.NUMNOTA,");
            sql.appendSql("   CAB.DTNEG,");
            sql.appendSql("   FIN.DTVENC,");
            sql.appendSql("   FIN.DHBAIXA,");
            sql.appendSql("   ITE.QTDNEG,");
            sql.appendSql("   FIN.VLRDESDOB,");
            // Open installments are converted from value to quantity with the latest quote and the
            // contract conversion factor, rounded to 2 places. For example, 500 / 2.5 * 1 =
            // 200.00. Settled installments count as zero.
            sql.appendSql("   CASE WHEN FIN.DHBAIXA IS NULL THEN ROUND( NULLVALUE( FIN.VLRDESDOB / COT.COTACAO * CON.UNICONVSC,2), 2) ELSE 0 END AS QTDVINCULO,");
            sql.appendSql("   CASE WHEN FIN.DHBAIXA IS NULL THEN 'Pendente' ELSE 'Baixado' END AS STATUS");
            sql.appendSql(" FROM");
            sql.appendSql("   TGFCAB CAB,");
            sql.appendSql("   TGFITE ITE,");
            sql.appendSql("   TGFFIN FIN,");
            sql.appendSql("   TCSCON CON,");
            sql.appendSql("   TSICOT COT,");
            sql.appendSql("   TCSPSC PSC");
            sql.appendSql(" WHERE");
            sql.appendSql("   CAB.NUNOTA = ITE.NUNOTA");
            // This uses the most recent quote on or before the database date in the contract
            // currency. With no such quote the row is dropped by the join.
            sql.appendSql("   AND COT.DTMOV = ( SELECT MAX(DTMOV) FROM TSICOT WHERE CODMOEDA = CON.CODMOEDA AND DTMOV <= dbDate() )");
            sql.appendSql("   AND COT.CODMOEDA = CON.CODMOEDA");
            sql.appendSql("   AND PSC.NUMCONTRATO = CAB.NUMCONTRATO");
            sql.appendSql("   AND CON.NUMCONTRATO = CAB.NUMCONTRATO");
            sql.appendSql("   AND FIN.NUNOTA = CAB.NUNOTA");
            sql.appendSql("   AND CAB.TIPMOV = '4'");
            sql.appendSql("   AND CAB.NUMCONTRATO = :NUMCONTRATO");
            // Only operation types marked with apuração type 6 for sales count as service kits.
            sql.appendSql("   AND CAB.CODTIPOPER IN (SELECT CODTIPOPER FROM TGFTOP WHERE ARMTIPAPU = '6' AND TIPMOV = '4' AND CODTIPOPER IS NOT NULL GROUP BY CODTIPOPER)");
            sql.appendSql("   AND CAB.STATUSNOTA = 'L'");
            sql.appendSql(" ORDER BY CAB.DTNEG");

            sql.setNamedParameter("NUMCONTRATO", numContrato);

            ResultSet rset = sql.executeQuery();

            BigDecimal sumQuitServ = BigDecimalUtil.ZERO_VALUE;
            JsonArray listTaskArray = new JsonArray();
            SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
            while (rset.next()) {
                JsonObject listTask = new JsonObject();
                listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
                listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
                listTask.addProperty("DTNEG", formatador.format(rset.getDate("DTNEG")));
                listTask.addProperty("DTVENC", formatador.format(rset.getDate("DTVENC")));
                listTask.addProperty("DHBAIXA", rset.getDate("DHBAIXA") != null ? formatador.format(rset.getDate("DHBAIXA")) : null);
                listTask.addProperty("QTDNEG", rset.getString("QTDNEG"));
                listTask.addProperty("VLRDESDOB", rset.getString("VLRDESDOB"));
                listTask.addProperty("QTDVINCULO", getTruncarValores(rset.getBigDecimal("QTDVINCULO"), 0));
                listTask.addProperty("STATUS", rset.getString("STATUS"));
                listTaskArray.add(listTask);
                sumQuitServ = sumQuitServ.add(getTruncarValores(rset.getBigDecimal("QTDVINCULO"), 0));
            }

            // The total is appended after the rows, and the quote entries follow it. Consumers
            // read the array by this layout: rows, then total, then quote.
            JsonObject total = new JsonObject();
            total.addProperty("TOTALKITSERV", BigDecimalUtil.getRounded(sumQuitServ, 2));
            listTaskArray.add(total);

            NativeSql sql210 = new NativeSql(jdbc);
            sql210.appendSql(" SELECT ");
            sql210.appendSql("   COT.COTACAO,");
            sql210.appendSql("   CON.UNICONVSC");
            sql210.appendSql(" FROM");
            sql210.appendSql("   TCSCON CON,");
            sql210.appendSql("   TSICOT COT");
            sql210.appendSql(" WHERE");
            sql210.appendSql("   CON.NUMCONTRATO = :NUMCONTRATO");
            sql210.appendSql("   AND COT.DTMOV = ( SELECT MAX(DTMOV) FROM TSICOT WHERE CODMOEDA = CON.CODMOEDA AND DTMOV <= dbDate() )");
            sql210.appendSql("   AND CON.CODMOEDA = COT.CODMOEDA");
            sql210.setNamedParameter("NUMCONTRATO", numContrato);

            ResultSet rset2 = sql210.executeQuery();

            // There is one entry per quote row found. There is none if the contract currency has
            // no quote.
            while (rset2.next()) {
                JsonObject listTask2 = new JsonObject();
                listTask2.addProperty("COTACAO", rset2.getString("COTACAO"));
                listTask2.addProperty("UNICONVSC", rset2.getString("UNICONVSC"));
                listTaskArray.add(listTask2);
            }

            return listTaskArray;
        } finally {
            // The session is closed even when a query fails.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Metodo utilizado para buscar os pedidos relacionados a este contrato.
     *
     * @param numContrato
     * @return
     * @throws Exception
     */
    public static JsonArray getMovimentacaoPedidos(BigDecimal numContrato) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT ");
            sql.appendSql("   TPP.ARMTIPAPU as TIPO,");
            sql.appendSql("   CAB.NUNOTA,CAB.NUMNOTA,");
            sql.appendSql("   CAB.DTNEG,");
            sql.appendSql("   CAB.CODPARCDEST,");
            sql.appendSql("   PAR.NOMEPARC,");
            sql.appendSql("   SUM(CASE WHEN ITE.QTDNEG IS NULL THEN 0 ELSE ITE.QTDNEG END) AS QTDNEG,");
            sql.appendSql("   SUM(ITE.QTDENTREGUE) AS QTDENTREGUE,");
            sql.appendSql("   SUM(ITE.QTDNEG - ITE.QTDENTREGUE ) AS SALDO,");
            sql.appendSql("   CAB.CODTIPOPER,");
            sql.appendSql("   CAB.DTMOV");
            sql.appendSql(" FROM");
            sql.appendSql("   TGFCAB CAB,");
            sql.appendSql("   TGFITE ITE,");
            sql.appendSql("   TGFPAR PAR,");
            sql.appendSql("   TGFTOP TPP");
            sql.appendSql(" WHERE");
            sql.appendSql("   CAB.NUNOTA = ITE.NUNOTA");
            sql.appendSql("   AND CAB.CODTIPOPER = TPP.CODTIPOPER");
            // The operation type is matched by its version date, so the rule in force when the
            // note was made applies.
            sql.appendSql("   AND CAB.DHTIPOPER = TPP.DHALTER ");
            // These codes match getTipospedidos: 9 warrant, P procuração, anything else devolução.
            sql.appendSql("   AND TPP.ARMTIPAPU IN ('9','P','D')");
            sql.appendSql("   AND PAR.CODPARC = CAB.CODPARCDEST");
            sql.appendSql("   AND CAB.STATUSNOTA = 'L'");
            sql.appendSql("   AND CAB.TIPMOV = '2'");
            sql.appendSql("   AND CAB.NUMCONTRATO = :NUMCONTRATO");
            sql.appendSql(" GROUP BY TPP.ARMTIPAPU,CAB.NUNOTA,CAB.NUMNOTA, CAB.DTNEG, CAB.CODPARCDEST, PAR.NOMEPARC, CAB.CODTIPOPER,CAB.DTMOV");
            sql.appendSql(" ORDER BY CAB.DTMOV,TPP.ARMTIPAPU");

            sql.setNamedParameter("NUMCONTRATO", numContrato);

            ResultSet rset = sql.executeQuery();

            BigDecimal sumPedidos = BigDecimalUtil.ZERO_VALUE;
            JsonArray listTaskArray = new JsonArray();
            SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");

            // Technical break is deducted only when this parameter is on and the contract has
            // TIPQUEBRA T. Otherwise the break is zero.
            boolean tipOperQuebra = MGECoreParameter.getParameterAsBoolean("mgearmazem.apur.quebra.ped.dev");
            DynamicVO contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[] { numContrato });
            String tipQuebra = contratoVO.asString("TIPQUEBRA");
            String perDesc = contratoVO.asString("PERDESC");
            BigDecimal perQuebra = contratoVO.asBigDecimalOrZero("QUEBRATEC");
            BigDecimal quebra = BigDecimalUtil.ZERO_VALUE;
            BigDecimal saldo = BigDecimalUtil.ZERO_VALUE;

            while (rset.next()) {
                JsonObject listTask = new JsonObject();
                listTask.addProperty("TIPO", getTipospedidos(rset.getString("TIPO")));
                listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
                listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
                listTask.addProperty("DTNEG", rset.getString("DTNEG"));
                listTask.addProperty("CODPARC", rset.getString("CODPARCDEST"));
                listTask.addProperty("NOMEPARC", rset.getString("NOMEPARC"));
                listTask.addProperty("QTDNEG", rset.getString("QTDNEG"));
                // This replaces the DTNEG set above, so the JSON's DTNEG carries DTMOV as
                // dd/MM/yyyy.
                listTask.addProperty("DTNEG", formatador.format(rset.getDate("DTMOV")));
                listTask.addProperty("QTDENTREGUE", rset.getString("QTDENTREGUE"));
                listTask.addProperty("CODTIPOPER", rset.getString("CODTIPOPER"));

                if (tipOperQuebra && "T".equals(tipQuebra)) {
                    // The order's negotiated quantity, not its remaining balance, is the starting
                    // base for the break.
                    quebra = getQuebraTecPorPed(perDesc, perQuebra, rset.getBigDecimal("NUNOTA"), rset.getBigDecimal("QTDNEG"), new Timestamp(rset.getDate("DTMOV").getTime()));
                } else {
                    quebra = BigDecimalUtil.ZERO_VALUE;
                }

                saldo = rset.getBigDecimal("SALDO").subtract(quebra);

                listTask.addProperty("QUEBRA", quebra);
                // A negative balance is shown as zero.
                listTask.addProperty("SALDO", BigDecimalUtil.ZERO_VALUE.compareTo(saldo) < 0 ? saldo : BigDecimalUtil.ZERO_VALUE);

                listTaskArray.add(listTask);

                sumPedidos = sumPedidos.add(BigDecimalUtil.getRounded(saldo, 2));
            }

            JsonObject total = new JsonObject();
            total.addProperty("TOTALPEDIDOS", BigDecimalUtil.getRounded(sumPedidos, 2));
            listTaskArray.add(total);

            return listTaskArray;
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Metodo que retorna o valor total da quebra tecnica referente a um pedido. Partindo sempre da data do movimento do pedido até o fim do período a ser calculado.
     *
     * @param percob
     * @param perQuebra
     * @param nuNotaPed
     * @param saldo
     * @param dtInicios
     * @return
     * @throws MGEModelException
     */
    private static BigDecimal getQuebraTecPorPed(String percob, BigDecimal perQuebra, BigDecimal nuNotaPed, BigDecimal saldo, Timestamp dtInicios) throws MGEModelException {

        JdbcWrapper jdbc = null;
        ResultSet rset = null;
        NativeSql sql = null;
        // The starting balance is rounded to 2 places before any period is processed.
        BigDecimal calc = BigDecimalUtil.getRounded(saldo, 2);
        BigDecimal quebrAcu = BigDecimalUtil.ZERO_VALUE;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            Calendar dtInicio = new GregorianCalendar();
            dtInicio.setTimeInMillis(dtInicios.getTime());
            // The end date starts at the order's movement date and is moved forward one period per
            // pass.
            Calendar dtFinal = new GregorianCalendar();
            dtFinal.setTime(dtInicio.getTime());
            Calendar dtHoje = new GregorianCalendar();
            dtHoje.setTimeInMillis(TimeUtils.getToday());

            while (dtHoje.compareTo(dtFinal) > 0) {
                if ("Q".equals(percob)) {
                    // Days 1 to 15 give 0 and days 16 to 31 give 1, so the end date is advanced to
                    // the first day of the other fortnight. For example, a start on the 10th ends
                    // on the 16th, and a start on the 20th ends on the 1st of the next month.
                    int quinzena = dtFinal.get(Calendar.DAY_OF_MONTH) / 16;
                    while (quinzena == dtFinal.get(Calendar.DAY_OF_MONTH) / 16) {
                        dtFinal.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    if (dtInicio.get(Calendar.DAY_OF_MONTH) == 15) {
                        dtInicio.add(Calendar.DAY_OF_MONTH, 1);
                    }
                } else if ("M".equals(percob)) {
                    // End of the month plus one day puts the end date on the first day of the next
                    // month. That date becomes the next period's start.
                    dtFinal.setTimeInMillis(TimeUtils.getMonthEnd(dtFinal.getTimeInMillis()));
                    dtFinal.add(Calendar.DAY_OF_MONTH, 1);
                } else {
                    dtFinal.setTime(dtHoje.getTime());
                }

                // Only periods that end before today are charged. The current, still open period
                // is never charged. For a period other than Q or M, the end is set to today, so
                // this check fails, the loop exits and the result is zero.
                if (dtHoje.compareTo(dtFinal) > 0) {
                    sql = new NativeSql(jdbc);

                    sql.appendSql(" SELECT ");
                    sql.appendSql(" 	CAB.DTMOV, ");
                    sql.appendSql(" 	CAB.CODTIPOPER, ");
                    sql.appendSql(" 	ITE.NUNOTA, ");
                    sql.appendSql(" 	ITE.SEQUENCIA, ");
                    sql.appendSql(" 	ITE.QTDNEG ");
                    sql.appendSql(" FROM ");
                    sql.appendSql(" 	TGFCAB CAB, ");
                    sql.appendSql(" 	TGFITE ITE ");
                    sql.appendSql(" WHERE ");
                    sql.appendSql(" 	CAB.NUNOTA = ITE.NUNOTA ");
                    sql.appendSql(" 	AND CAB.NUNOTA IN (SELECT NUNOTA FROM TGFVAR WHERE NUNOTAORIG = :NUNOTA AND STATUSNOTA = 'L') ");
                    sql.appendSql(" 	AND CAB.TIPMOV = '3' ");
                    sql.appendSql(" 	AND CAB.STATUSNOTA = 'L' ");
                    sql.appendSql(" 	AND CAB.DTMOV >= :DATE1 AND  CAB.DTMOV <= :DATE2 ");

                    sql.setNamedParameter("NUNOTA", nuNotaPed);
                    sql.setNamedParameter("DATE1", convertDataTimeStamp(dtInicio.getTime(), true));
                    sql.setNamedParameter("DATE2", convertDataTimeStamp(dtFinal.getTime(), false));

                    // This is the operation type used for posted break notes. It is read again on
                    // each charged period.
                    BigDecimal tipOperQuebra = (BigDecimal) MGECoreParameter.getParameter("mgearmazem.gerar.nf.top.quebra");
                    rset = sql.executeQuery();

                    BigDecimal quebra = BigDecimalUtil.ZERO_VALUE;

                    // Linked exits of the order, of type 3, moved inside the period reduce the
                    // balance before the percentage is applied.
                    while (rset.next()) {
                        calc = calc.subtract(BigDecimalUtil.getRounded(rset.getBigDecimal("QTDNEG"), 2));
                    }

                    // The break is the running balance times the contract percentage over 100,
                    // rounded to 2 places. For example, a balance of 1000.00 at 0.5 gives 5.00.
                    // The balance is then reduced by that break, so the next period starts from
                    // 995.00.
                    quebra = BigDecimalUtil.getRounded(calc.multiply(perQuebra, MATH_CTX).divide(BigDecimalUtil.CEM_VALUE), 2);
                    quebrAcu = quebrAcu.add(quebra);
                    // Break already posted for this order under the break operation type is
                    // deducted from the accumulated amount in every charged period.
                    quebrAcu = quebrAcu.subtract(getQuebraApurPediAnt(jdbc, nuNotaPed, tipOperQuebra));
                    calc = calc.subtract(quebra);
                    // The next period starts at this period's end date.
                    dtInicio.setTime(dtFinal.getTime());
                }
            }
        } catch (Exception e) {
            MGEModelException.throwMe(e);
            return quebrAcu;
        } finally {
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);
        }
        return quebrAcu;
    }

    /**
     * Metodo utilizado para buscar as quebras apuradas em um pedido
     *
     * @param jdbc
     * @param nuNota
     * @param codTip
     *
     * @return BigDecimal
     * @throws Exception
     */
    public static BigDecimal getQuebraApurPediAnt(JdbcWrapper jdbc, BigDecimal nuNota, BigDecimal codTip) throws Exception {
        // Sums item quantities of released notes derived from this order under the given operation
        // type, matched by item sequence. A SUM over no rows is null and counts as zero.
        BigDecimal vlrQuebra = BigDecimalUtil.ZERO_VALUE;
        NativeSql sql = new NativeSql(jdbc);
        ResultSet rset = null;

        try {
            sql.appendSql(" SELECT ");
            sql.appendSql(" 	SUM( I.QTDNEG ) AS TOTAL");
            sql.appendSql(" FROM ");
            sql.appendSql(" 	TGFITE I ");
            sql.appendSql(" WHERE ");
            sql.appendSql(" 	I.NUNOTA IN( ");
            sql.appendSql(" 		SELECT ");
            sql.appendSql(" 			NUNOTA ");
            sql.appendSql(" 		FROM ");
            sql.appendSql(" 			TGFVAR ");
            sql.appendSql(" 		WHERE ");
            sql.appendSql(" 			STATUSNOTA = 'L' ");
            sql.appendSql(" 			AND SEQUENCIA = I.SEQUENCIA ");
            sql.appendSql(" 			AND NUNOTA IN( ");
            sql.appendSql(" 				SELECT ");
            sql.appendSql(" 					NUNOTA ");
            sql.appendSql(" 				FROM ");
            sql.appendSql(" 					TGFCAB ");
            sql.appendSql(" 				WHERE ");
            sql.appendSql(" 					CODTIPOPER = :CODTIPOPER ");
            sql.appendSql(" 					AND NUNOTAORIG = :NUNOTAORIG ");
            sql.appendSql(" 			) ");
            sql.appendSql(" 	) ");

            sql.setNamedParameter("CODTIPOPER", codTip);
            sql.setNamedParameter("NUNOTAORIG", nuNota);

            rset = sql.executeQuery();

            while (rset.next()) {
                vlrQuebra = vlrQuebra.add(rset.getBigDecimal("TOTAL") != null ? rset.getBigDecimal("TOTAL") : BigDecimalUtil.ZERO_VALUE);
            }
        } finally {
            // The session belongs to the caller and is left open here.
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(sql);
        }
        return vlrQuebra;
    }

    /**
     * Metodo que retorna o nome referente ao tipo do pedido para envio ao JSON
     *
     * @param tipCobKit
     * @return
     */
    public static String getTipospedidos(String tipCobKit) {
        // Null and any unknown code fall through to devolução.
        if ("9".equals(tipCobKit)) {
            return WARRANT;
        } else if ("P".equals(tipCobKit)) {
            return PROCURACAO;
        } else {
            return PD_DEVOLUCAO;
        }
    }

	/**
	 * Returns the "Bloqueio" row, then the ESTOQUE row, then the "Serviços" row, then a
	 * TOTALVINCULO object. The caller owns the jdbc session, which is never opened or closed here.
	 */
	public static JsonArray getMovimentacaoVinculo(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal numContrato,
			String tipCobKit) throws Exception {
		NativeSql sql = null;
		ResultSet rset = null;
		JsonArray listTaskArray = new JsonArray();

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("   'Bloqueio' AS TIPO, ");
			// SUM with no GROUP BY always yields exactly one row, and NULLVALUE turns "no TGABD
			// rows" into 0. That keeps the getBigDecimal below non-null, so the add cannot fail.
			sql.appendSql("   TRUNCVALUE(NULLVALUE(SUM( SINAL * QTD ),0),2) AS QTDVINCULO ");
			sql.appendSql(" FROM TGABD ");
			sql.appendSql(" WHERE NUMCONTRATO = :NUMCONTRATO ");
			sql.setNamedParameter("NUMCONTRATO", numContrato);

			rset = sql.executeQuery();
			BigDecimal sumVinculo = BigDecimalUtil.ZERO_VALUE;
			JsonObject listTask = new JsonObject();

			while (rset.next()) {
				listTask = new JsonObject();
				listTask.addProperty("TIPO", rset.getString("TIPO"));
				listTask.addProperty("QTDVINCULO", rset.getString("QTDVINCULO"));
				listTaskArray.add(listTask);
				sumVinculo = sumVinculo.add(rset.getBigDecimal("QTDVINCULO"));
			}

			// A missing contract or a null column gives null. Null makes both retention branches
			// fall through to zero.
			BigDecimal tipoApor = NativeSql.getBigDecimal("DIACARENCEX", "TCSCON", "NUMCONTRATO = :NUMCONTRATO",
					numContrato);

			String tipCob = NativeSql.getString("TIPCOBR", "TCSCON", "NUMCONTRATO = :NUMCONTRATO", numContrato);

			listTask = new JsonObject();
			BigDecimal vlrRetencao = BigDecimalUtil.ZERO_VALUE;
			listTask.addProperty("TIPO", ESTOQUE);
			// The ESTOQUE and "Serviços" conditions split on DIACARENCEX being zero or not. At
			// most one getValorRetencao call runs, with true for zero and false otherwise.
			if ((tipoApor != null && tipoApor.compareTo(BigDecimalUtil.ZERO_VALUE) == 0) && tipCob != null
					&& "P".equals(tipCob)) {
				vlrRetencao = getValorRetencao(jdbc, dwfFacade, numContrato, true);
				listTask.addProperty("QTDVINCULO", vlrRetencao);
			} else {
				listTask.addProperty("QTDVINCULO", BigDecimalUtil.ZERO_VALUE);
			}

			listTaskArray.add(listTask);

			listTask = new JsonObject();
			listTask.addProperty("TIPO", "Serviços");
			if (((tipoApor != null && tipoApor.compareTo(BigDecimalUtil.ZERO_VALUE) != 0)) && tipCob != null
					&& "P".equals(tipCob)) {
				vlrRetencao = getValorRetencao(jdbc, dwfFacade, numContrato, false);
				listTask.addProperty("QTDVINCULO", vlrRetencao);
			} else {
				listTask.addProperty("QTDVINCULO", BigDecimalUtil.ZERO_VALUE);
			}

			listTaskArray.add(listTask);

			// Only the retention computed for ESTOQUE joins the total. The "Serviços" value is
			// listed but never summed. Example: Bloqueio 10.00 with retention 5.5 and DIACARENCEX
			// 0 gives 15.50. With DIACARENCEX 3 and retention 5.5, the total stays 10.00. With
			// DIACARENCEX 0 and TIPCOBR not "P", vlrRetencao is still zero.
			if (tipoApor != null && tipoApor.compareTo(BigDecimalUtil.ZERO_VALUE) == 0) {
				sumVinculo = sumVinculo.add(vlrRetencao);
			}

			JsonObject total = new JsonObject();
			total.addProperty("TOTALVINCULO", BigDecimalUtil.getRounded(sumVinculo, 2));
			listTaskArray.add(total);
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}

		return listTaskArray;
	}

	/**
	 * Runs one UNION query for ENTRADA, SAIDA, ARMAZENAGEM, KIT_ARMAZENAGEM and TRANSGENIA. Each
	 * branch aggregates without GROUP BY, so each yields one row. The caller owns the jdbc
	 * session.
	 */
	public static JsonArray getMovimentacaoCalculos(JdbcWrapper jdbc, BigDecimal numContrato) throws Exception {
		NativeSql sql = null;
		ResultSet rset = null;
		JsonArray listTaskArray = new JsonArray();

		// When true, operations that only update ATUSALDOCONT also count as entries and exits, not
		// just those with ATUALEST set.
		boolean armControlaEstTerc = MGECoreParameter.getParameterAsBoolean("mgearmazem.controla.estoque.terceiro");

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" \t'ENTRADA' AS TIPO, ");
			sql.appendSql(" \tSUM( ITE.QTDNEG ) AS TOTAL ");
			sql.appendSql(" FROM ");
			sql.appendSql(" \tTGFCAB CAB, ");
			sql.appendSql(" \tTGFITE ITE, ");
			sql.appendSql(" \tTGFTOP TIO ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" \tITE.NUNOTA = CAB.NUNOTA ");
			sql.appendSql(" \tAND CAB.TIPMOV IN( ");
			sql.appendSql(" \t\t'N', ");
			sql.appendSql(" \t\t'1' ");
			sql.appendSql(" \t) ");
			sql.appendSql(" \tAND CAB.STATUSNOTA = 'L' ");
			sql.appendSql(" \tAND CAB.CODTIPOPER = TIO.CODTIPOPER ");
			// Matching DHTIPOPER to DHALTER joins the operation version the note was created with,
			// so a TGFTOP row counts only once per note.
			sql.appendSql(" \tAND CAB.DHTIPOPER = TIO.DHALTER ");

			if (armControlaEstTerc == true) {
				sql.appendSql(" \tAND (TIO.ATUALEST = 'E' OR TIO.ATUSALDOCONT = 'E')");
			} else {
				sql.appendSql(" \tAND TIO.ATUALEST = 'E' ");
			}

			sql.appendSql(" \tAND CAB.CODTIPOPER NOT IN( ");
			sql.appendSql(" \t\t0, ");
			sql.appendSql(" \t\t0 ");
			sql.appendSql(" \t) ");
			sql.appendSql(" \tAND CAB.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql(" UNION SELECT ");
			sql.appendSql(" \t'SAIDA' AS TIPO, ");
			sql.appendSql(" \tSUM( ITE.QTDNEG ) AS TOTAL ");
			sql.appendSql(" FROM ");
			sql.appendSql(" \tTGFCAB CAB, ");
			sql.appendSql(" \tTGFITE ITE, ");
			sql.appendSql(" \tTGFLOC LOC, ");
			sql.appendSql(" \tTGFTOP TIP ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" \tCAB.NUNOTA = ITE.NUNOTA ");
			sql.appendSql(" \tAND CAB.STATUSNOTA IN( ");
			sql.appendSql(" \t\t'L', ");
			sql.appendSql(" \t\t'A' ");
			sql.appendSql(" \t) ");
			sql.appendSql(" \tAND CAB.CODTIPOPER = TIP.CODTIPOPER ");
			sql.appendSql(" \tAND CAB.DHTIPOPER = TIP.DHALTER ");

			if (armControlaEstTerc) {
				sql.appendSql(" \tAND (TIP.ATUALEST = 'B' OR TIP.ATUSALDOCONT = 'B')");
			} else {
				sql.appendSql(" \tAND TIP.ATUALEST = 'B' ");
			}
			sql.appendSql(" \tAND CAB.TIPMOV IN('3') ");
			sql.appendSql(" \tAND CAB.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql(" \tAND ITE.CODLOCALORIG = LOC.CODLOCAL ");
			sql.appendSql(" UNION SELECT ");
			sql.appendSql(" \t'ARMAZENAGEM' AS TIPO, ");
			sql.appendSql(
					" \tNULLVALUE( ROUND( SUM( ROUND( NULLVALUE(( FIN.VLRDESDOB / COT.COTACAO * CON.UNICONVSC ), 0 ), 2 )), 2 ),0) AS TOTAL ");
			sql.appendSql(" FROM ");
			sql.appendSql(" \tTGFCAB CAB, ");
			sql.appendSql(" \tTGFITE ITE, ");
			sql.appendSql(" \tTGFFIN FIN, ");
			sql.appendSql(" \tTCSCON CON, ");
			sql.appendSql(" \tTSICOT COT, ");
			sql.appendSql(" \tTCSPSC PSC ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" \tCAB.NUNOTA = ITE.NUNOTA ");
			// Uses the latest quote on or before today for the contract's currency. Each
			// installment is converted and rounded to 2 places before the sum is rounded again.
			// Example: VLRDESDOB 100, COTACAO 4 and UNICONVSC 1 give 25.00.
			sql.appendSql(" \tAND COT.DTMOV =( ");
			sql.appendSql(" \t\tSELECT ");
			sql.appendSql(" \t\t\tMAX( DTMOV ) ");
			sql.appendSql(" \t\tFROM ");
			sql.appendSql(" \t\t\tTSICOT ");
			sql.appendSql(" \t\tWHERE ");
			sql.appendSql(" \t\t\tCODMOEDA = CON.CODMOEDA ");
			sql.appendSql(" \t\t\tAND DTMOV <= dbdate() ");
			sql.appendSql(" \t) ");
			sql.appendSql(" \tAND COT.CODMOEDA = CON.CODMOEDA ");
			sql.appendSql(" \tAND PSC.NUMCONTRATO = CAB.NUMCONTRATO ");
			sql.appendSql(" \tAND CON.NUMCONTRATO = CAB.NUMCONTRATO ");
			sql.appendSql(" \tAND FIN.NUNOTA = CAB.NUNOTA ");
			// Only installments without a settlement date are counted.
			sql.appendSql(" \tAND FIN.DHBAIXA IS NULL ");
			sql.appendSql(" \tAND CAB.TIPMOV = '4' ");
			sql.appendSql(" \tAND CAB.CODTIPOPER IN( ");
			sql.appendSql(" \t\tSELECT ");
			sql.appendSql(" \t\t\tCODTIPOPER ");
			sql.appendSql(" \t\tFROM ");
			sql.appendSql(" \t\t\tTGFTOP ");
			sql.appendSql(" \t\tWHERE ");
			sql.appendSql(" \t\t\tARMTIPAPU = '7' ");
			sql.appendSql(" \t\t\tAND TIPMOV = '4' ");
			sql.appendSql(" \t\t\tAND CODTIPOPER IS NOT NULL ");
			sql.appendSql(" \t\tGROUP BY ");
			sql.appendSql(" \t\t\tCODTIPOPER ");
			sql.appendSql(" \t) ");
			sql.appendSql(" \tAND CAB.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql(" \tAND CAB.STATUSNOTA = 'L' ");
			sql.appendSql(" UNION SELECT ");
			sql.appendSql(" \t'KIT_ARMAZENAGEM' AS TIPO, ");
			// This branch differs from ARMAZENAGEM in its ARMTIPAPU code. It also has no outer
			// NULLVALUE, so with no matching installments its TOTAL is null.
			sql.appendSql(
					" \tROUND( SUM( ROUND( NULLVALUE(( FIN.VLRDESDOB / COT.COTACAO * CON.UNICONVSC ), 0 ), 2 )), 2 ) AS TOTAL ");
			sql.appendSql(" FROM ");
			sql.appendSql(" \tTGFCAB CAB, ");
			sql.appendSql(" \tTGFITE ITE, ");
			sql.appendSql(" \tTGFFIN FIN, ");
			sql.appendSql(" \tTCSCON CON, ");
			sql.appendSql(" \tTSICOT COT, ");
			sql.appendSql(" \tTCSPSC PSC ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" \tCAB.NUNOTA = ITE.NUNOTA ");
			sql.appendSql(" \tAND COT.DTMOV =( ");
			sql.appendSql(" \t\tSELECT ");
			sql.appendSql(" \t\t\tMAX( DTMOV ) ");
			sql.appendSql(" \t\tFROM ");
			sql.appendSql(" \t\t\tTSICOT ");
			sql.appendSql(" \t\tWHERE ");
			sql.appendSql(" \t\t\tCODMOEDA = CON.CODMOEDA ");
			sql.appendSql(" \t\t\tAND DTMOV <= dbdate() ");
			sql.appendSql(" \t) ");
			sql.appendSql(" \tAND COT.CODMOEDA = CON.CODMOEDA ");
			sql.appendSql(" \tAND PSC.NUMCONTRATO = CAB.NUMCONTRATO ");
			sql.appendSql(" \tAND CON.NUMCONTRATO = CAB.NUMCONTRATO ");
			sql.appendSql(" \tAND FIN.NUNOTA = CAB.NUNOTA ");
			sql.appendSql(" \tAND FIN.DHBAIXA IS NULL ");
			sql.appendSql(" \tAND CAB.TIPMOV = '4' ");
			sql.appendSql(" \tAND CAB.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql(" \tAND CAB.CODTIPOPER IN( ");
			sql.appendSql(" \t\tSELECT ");
			sql.appendSql(" \t\t\tCODTIPOPER ");
			sql.appendSql(" \t\tFROM ");
			sql.appendSql(" \t\t\tTGFTOP ");
			sql.appendSql(" \t\tWHERE ");
			sql.appendSql(" \t\t\tARMTIPAPU = '6' ");
			sql.appendSql(" \t\t\tAND TIPMOV = '4' ");
			sql.appendSql(" \t\t\tAND CODTIPOPER IS NOT NULL ");
			sql.appendSql(" \t\tGROUP BY ");
			sql.appendSql(" \t\t\tCODTIPOPER ");
			sql.appendSql(" \t) ");
			sql.appendSql(" \tAND CAB.STATUSNOTA = 'L' ");
			sql.appendSql(" UNION SELECT ");
			sql.appendSql(" \t'TRANSGENIA' AS TIPO, ");
			sql.appendSql(" \tNULLVALUE( ");
			sql.appendSql(" \t\tSUM( GTM.QTDNEG ), ");
			sql.appendSql(" \t\t0 ");
			sql.appendSql(" \t) AS TOTAL");
			sql.appendSql(" FROM ");
			sql.appendSql(" \tTGAGTM GTM ");
			// A left join keeps GTM rows that have no matching note.
			sql.appendSql(" LEFT JOIN TGFCAB CAB ON ");
			sql.appendSql(" \tCAB.NUNOTA = GTM.NUNOTA ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" \tGTM.NUMCONTRATO = :NUMCONTRATO ");
			sql.setNamedParameter("NUMCONTRATO", numContrato);
			rset = sql.executeQuery();
			JsonObject listTask = new JsonObject();

			// UNION has no ORDER BY, so row order is not fixed; consumers must match rows by TIPO.
			// A null TOTAL from getString becomes a JSON null through addProperty.
			while (rset.next()) {
				listTask = new JsonObject();
				listTask.addProperty("TIPO", rset.getString("TIPO"));
				listTask.addProperty("TOTAL", rset.getString("TOTAL"));
				listTaskArray.add(listTask);
			}
			listTaskArray.add(listTask);
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}

		return listTaskArray;
	}

	/**
	 * Opens and closes its own session, so the caller passes no connection. Returns one row per
	 * note, origin location and CONTROLE, ordered by NUNOTA, followed by entry and exit totals.
	 */
	public static JsonArray getMovimentacaoImpurezas(BigDecimal numContrato) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		JsonArray listEntradaArray = new JsonArray();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			Collection<BigDecimal> tipsOper = new ArrayList<BigDecimal>();
			// The operation filter is limited to the two operation codes read from these
			// parameters.
			tipsOper.add(new BigDecimal(MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.top.impurezas.sai")));
			tipsOper.add(new BigDecimal(MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codTipOper")));

			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" \tCAB.TIPMOV, ");
			sql.appendSql("   CAB.NUMNOTA,  ");
			sql.appendSql(" \tCAB.STATUSNOTA, ");
			sql.appendSql(" \tCAB.NUNOTA, ");
			sql.appendSql("   CAB.DTNEG,  ");
			sql.appendSql(" \tSUM( ITE.QTDNEG ) AS QTDNEG, ");
			sql.appendSql("   ITE.CODLOCALORIG, ");
			sql.appendSql("   LOC.DESCRLOCAL, ");
			sql.appendSql(" \tITE.CONTROLE, ");
			sql.appendSql(" \tCAB.CODMOTORISTA, ");
			sql.appendSql(" \tCAB.CODVEICULO, ");
			sql.appendSql(" \tCAB.CODPARC, ");
			sql.appendSql(" \t( ");
			sql.appendSql(" \t\tSELECT ");
			sql.appendSql(" \t\t\tVEI.PLACA ");
			sql.appendSql(" \t\tFROM ");
			sql.appendSql(" \t\t\tTGFVEI VEI ");
			sql.appendSql(" \t\tWHERE ");
			sql.appendSql(" \t\t\tVEI.CODVEICULO = CAB.CODVEICULO ");
			sql.appendSql(" \t) AS PLACA, ");
			sql.appendSql(" \t( ");
			sql.appendSql(" \t\tSELECT ");
			sql.appendSql(" \t\t\tPAR.NOMEPARC ");
			sql.appendSql(" \t\tFROM ");
			sql.appendSql(" \t\t\tTGFPAR PAR ");
			sql.appendSql(" \t\tWHERE ");
			sql.appendSql(" \t\t\tPAR.CODPARC = CAB.CODMOTORISTA ");
			sql.appendSql(" \t) AS MOTORISTA ");
			sql.appendSql(" FROM ");
			sql.appendSql("  TGFCAB CAB, ");
			sql.appendSql("   TGFITE ITE, ");
			sql.appendSql(" \tTGFLOC LOC, ");
			sql.appendSql(" \tTGFTOP TIP ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" \tCAB.NUNOTA = ITE.NUNOTA ");
			sql.appendSql(" \tAND CAB.STATUSNOTA IN( ");
			sql.appendSql(" \t\t'L', ");
			sql.appendSql(" \t\t'A' ");
			sql.appendSql(" \t) ");
			sql.appendSql(" \tAND CAB.CODTIPOPER = TIP.CODTIPOPER ");
			sql.appendSql(" \tAND CAB.DHTIPOPER = TIP.DHALTER ");
			sql.appendSql(" \tAND CAB.CODTIPOPER IN ( " + UsuarioUtil.buildJDBCParamListValues(tipsOper) + " )");
			sql.appendSql("   AND CAB.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql("   AND ITE.CODLOCALORIG = LOC.CODLOCAL ");
			sql.appendSql(" GROUP BY ");
			sql.appendSql(" \tCAB.TIPMOV, ");
			sql.appendSql("   CAB.NUMNOTA,  ");
			sql.appendSql(" \tCAB.STATUSNOTA, ");
			sql.appendSql(" \tCAB.NUNOTA, ");
			sql.appendSql("   CAB.DTNEG,  ");
			sql.appendSql("   ITE.CODLOCALORIG, ");
			sql.appendSql("   LOC.DESCRLOCAL, ");
			sql.appendSql(" \tITE.CONTROLE, ");
			sql.appendSql(" \tCAB.CODMOTORISTA, ");
			sql.appendSql(" \tCAB.CODVEICULO, ");
			sql.appendSql(" \tCAB.CODPARC ");
			sql.appendSql(" ORDER BY ");
			sql.appendSql(" \tCAB.NUNOTA ");
			sql.setNamedParameter("NUMCONTRATO", numContrato);

			rset = sql.executeQuery();
			BigDecimal sumImpurezasEnt = BigDecimalUtil.ZERO_VALUE;
			BigDecimal sumImpurezasSai = BigDecimalUtil.ZERO_VALUE;

			// SimpleDateFormat is not thread-safe. It is created per call, so it is never shared.
			SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");

			while (rset.next()) {
				JsonObject listTask = new JsonObject();
				// TIPMOV "N" is an entry and any other value is an exit. The same test decides
				// which total a row joins. Example: N 30, N 20 and "3" 5 give TOTALIMPUREZAENT 50
				// and TOTALIMPUREZASAI 5.
				listTask.addProperty("MOVIMENTO", "N".equals(rset.getString("TIPMOV")) ? ENTRADA : SAIDAS);
				listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
				listTask.addProperty("NUNOTA", rset.getBigDecimal("NUNOTA"));
				listTask.addProperty("DTNEG", formatador.format(rset.getDate("DTNEG")));
				listTask.addProperty("QTDNEG", rset.getString("QTDNEG"));
				listTask.addProperty("PLACA", rset.getString("PLACA"));
				listTask.addProperty("CODMOTORISTA", rset.getString("CODMOTORISTA"));
				listTask.addProperty("MOTORISTA", rset.getString("MOTORISTA"));
				listTask.addProperty("CODLOCALORIG", rset.getString("CODLOCALORIG"));
				listTask.addProperty("DESCRLOCAL", rset.getString("DESCRLOCAL"));
				listTask.addProperty("CONTROLE", rset.getString("CONTROLE"));
				listEntradaArray.add(listTask);

				if ("N".equals(rset.getString("TIPMOV"))) {
					sumImpurezasEnt = sumImpurezasEnt.add(rset.getBigDecimal("QTDNEG"));
				} else {
					sumImpurezasSai = sumImpurezasSai.add(rset.getBigDecimal("QTDNEG"));
				}
			}

			JsonObject total = new JsonObject();
			total.addProperty("TOTALIMPUREZAENT", sumImpurezasEnt);
			total.addProperty("TOTALIMPUREZASAI", sumImpurezasSai);
			listEntradaArray.add(total);

		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			// This method opened the session, so it closes it, after the statement and result set
			// are released.
			JdbcWrapper.closeSession(jdbc);
		}

		return listEntradaArray;
	}

	/**
	 * Opens and closes its own session. Returns one object per movement ordered by NUNOTA,
	 * followed by one final object holding TOTALTRANGENIA, the sum of QTDNEG. With no rows, the
	 * array holds only that total, set to zero.
	 */
	public static JsonArray getMovimentacaoTrangenia(BigDecimal numContrato) throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		JsonArray listTaskArray = new JsonArray();
		try {

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT GTM.NUNOTA ");
			sql.appendSql("  , GTM.NUMNOTA ");
			sql.appendSql("  , GTM.DTNEG ");
			sql.appendSql("  , GTM.QTDNEG ");
			sql.appendSql("  , CAB.VLRNOTA ");
			sql.appendSql("  , CAB.VLRROYALT ");
			sql.appendSql("  , CAB.TIPMOV ");

			// The LEFT JOIN keeps movements that have no TGFCAB row; their VLRNOTA, VLRROYALT and
			// TIPMOV come back null.
			sql.appendSql(" FROM TGAGTM GTM LEFT JOIN TGFCAB CAB ON CAB.NUNOTA = GTM.NUNOTA ");

			sql.appendSql(" WHERE GTM.NUMCONTRATO = :NUMCONTRATO ");

			sql.appendSql(" ORDER BY NUNOTA ");

			sql.setNamedParameter("NUMCONTRATO", numContrato);

			rset = sql.executeQuery();
			JsonObject listTask;
			BigDecimal sumTrangenia = BigDecimalUtil.ZERO_VALUE;
			while (rset.next()) {
				listTask = new JsonObject();

				listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
				listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
				listTask.addProperty("DTNEG",  rset.getString("DTNEG"));
				listTask.addProperty("QTDNEG", rset.getString("QTDNEG"));
				listTask.addProperty("VLRNOTA", rset.getString("VLRNOTA"));
			    listTask.addProperty("VLRROYALT", rset.getString("VLRROYALT"));
				listTask.addProperty("TIPMOV", rset.getString("TIPMOV"));
				listTaskArray.add(listTask);
				
				sumTrangenia = sumTrangenia.add(rset.getBigDecimal("QTDNEG"));
			}
			JsonObject total = new JsonObject();
			total.addProperty("TOTALTRANGENIA", sumTrangenia);
			listTaskArray.add(total);

		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}

		return listTaskArray;
	}

	/**
	 * Same as the full overload with comercializacao false, so TIPCON is neither selected nor
	 * returned.
	 */
	public static JsonArray getInfoContrato(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal numContrato, String sitCont) throws Exception {

		return getInfoContrato(jdbc, dwfFacade, numContrato, sitCont, false);
	}

	public static JsonArray getInfoContrato(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal numContrato, String sitCont,
			boolean comercializacao) throws Exception {
		JsonArray listTaskArray = new JsonArray();
		NativeSql sql = null;
		ResultSet rset = null;

		try {

			// The contract is looked up through the entity layer first, so an unknown number fails
			// with CORE_E07046. A contract that exists can still return an empty array if it is
			// inactive or TIPOARM is not 'A'.
			DynamicVO contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[] { numContrato });
			if (contratoVO == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07046", new Exception(CONTRATO + numContrato + NAO_EXISTE));
			}

			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT ");
			sql.appendSql("   CON.NUMCONTRATO,  ");
			sql.appendSql("   CON.DTCONTRATO, ");
			sql.appendSql("   CON.CODEMP, ");
			sql.appendSql("   EMP.RAZAOSOCIAL, ");
			sql.appendSql("   CON.CODPARC,  ");
			sql.appendSql("   PAR.NOMEPARC, ");
			sql.appendSql("   PAR.INSCESTADNAUF, ");
			sql.appendSql("   ENDR.NOMEEND, ");
			sql.appendSql("   CON.CODMOEDA, ");
			sql.appendSql("   CON.CODSAF, ");
			sql.appendSql("   CASE WHEN CON.CODSAF IS NULL THEN '' ELSE (SELECT DESCRICAO FROM TGASAF SAF WHERE SAF.CODSAF = CON.CODSAF) END AS DESCRSAFRA, ");
			sql.appendSql("   PSC.CODPROD, ");
			sql.appendSql("   PRO.DESCRPROD, ");
			sql.appendSql("   PSC.TIPCOBKIT, ");
			// TIPCON is selected only for comercializacao. It must be read only under the same
			// flag below, or the result set lookup fails.
			if (comercializacao) {
				sql.appendSql(" CON.TIPCON,");
			}
			sql.appendSql("   CON.SITCONT, ");
			sql.appendSql("   PAR.CGC_CPF,  ");
			sql.appendSql("   CON.TIPQUEBRA,  ");
			sql.appendSql("   CON.DIACARENC,  ");
			sql.appendSql("   CON.COBPROQUE,  ");
			sql.appendSql("   CON.QUEBRATEC,  ");
			sql.appendSql("   CON.VALQUEBTRANS,  ");
			sql.appendSql("   CON.UMIDPADRA,  ");
			sql.appendSql("   CON.TIPOARM,  ");
			sql.appendSql("   CON.PERDESC,  ");
			sql.appendSql("   PAR.IDENTINSCESTAD , CON.UMIDPADRA, CON.TIPISENCAO,   ");
			sql.appendSql("   PSC.QTDEPREVISTA,  ");
			sql.appendSql("   CON.DEFTIPA,  ");
			sql.appendSql("   CON.GRUPO  ");
			sql.appendSql(" FROM ");
			sql.appendSql("   TCSCON CON, ");
			sql.appendSql("   TCSPSC PSC, ");
			sql.appendSql("   TGFPAR PAR, ");
			sql.appendSql("   TSIEND ENDR, ");
			sql.appendSql("   TSIEMP EMP, ");
			sql.appendSql("   TGFPRO PRO ");
			sql.appendSql(" WHERE ");
			sql.appendSql("   CON.TIPOARM = 'A' ");
			sql.appendSql("   AND PAR.CODPARC = CON.CODPARC ");
			sql.appendSql("   AND CON.ATIVO = 'S' ");
			sql.appendSql("   AND ENDR.CODEND = PAR.CODEND ");
			sql.appendSql("   AND PRO.CODPROD = PSC.CODPROD ");
			sql.appendSql("   AND PSC.NUMCONTRATO = CON.NUMCONTRATO ");
			sql.appendSql("   AND EMP.CODEMP = CON.CODEMP ");
			sql.appendSql("   AND CON.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql("   /*FILTROCONTRATO*/ ");
			sql.appendSql("   /* WHERE_FILTRO */ ");
			sql.appendSql(" ORDER BY PAR.NOMEPARC, CON.NUMCONTRATO ");

			// A non-blank sitCont turns the WHERE_FILTRO marker into an IN list with one bound
			// parameter per code. For example, "'A', 'C'" becomes " AND CON.SITCONT IN (:SITCONT0,
			// :SITCONT1) ", bound to A and C. A null or empty sitCont leaves the marker as a plain
			// SQL comment, so no status filter applies.
			if (sitCont != null && !sitCont.equals("")) {
				// sitCont is a list of quoted codes, each one bound as a parameter
				if (!sitCont.matches("[\\w',\\s]*")) {
					throw new IllegalArgumentException("Invalid SITCONT filter");
				}
				String[] codigosSitCont = sitCont.split(",");
				StringBuilder where = new StringBuilder(" AND CON.SITCONT IN (");
				for (int i = 0; i < codigosSitCont.length; i++) {
					String codigo = codigosSitCont[i].trim();
					// One pair of surrounding quotes is stripped, so 'A' and A bind the same
					// value.
					if (codigo.length() >= 2 && codigo.startsWith("'") && codigo.endsWith("'")) {
						codigo = codigo.substring(1, codigo.length() - 1);
					}
					codigosSitCont[i] = codigo;
					if (i > 0) {
						where.append(", ");
					}
					where.append(":SITCONT").append(i);
				}
				where.append(") ");
				// The search text must match the marker appended above exactly, including spaces.
				// If it does not, nothing is replaced, yet the SITCONT parameters are still bound.
				StringUtils.replaceString("/* WHERE_FILTRO */", where.toString(), sql.getSqlBuf());
				for (int i = 0; i < codigosSitCont.length; i++) {
					sql.setNamedParameter("SITCONT" + i, codigosSitCont[i]);
				}
			}

			sql.setNamedParameter("NUMCONTRATO", numContrato);
			rset = sql.executeQuery();

			while (rset.next()) {
				JsonObject listTask = new JsonObject();
				listTask.addProperty("NUMCONTRATO", rset.getString("NUMCONTRATO"));
				listTask.addProperty("DTCONTRATO", rset.getString("DTCONTRATO"));
				listTask.addProperty("CODEMP", rset.getString("CODEMP"));
				listTask.addProperty("CODPARC", rset.getString("CODPARC"));
				listTask.addProperty("NOMEPARC", rset.getString("NOMEPARC"));
				listTask.addProperty("INSCESTADNAUF", rset.getString("INSCESTADNAUF"));
				listTask.addProperty("NOMEEND", rset.getString("NOMEEND"));
				listTask.addProperty("CODMOEDA", rset.getString("CODMOEDA"));
				listTask.addProperty("CODSAFRA", rset.getString("CODSAF"));
				listTask.addProperty("DESCRSAFRA", rset.getString("DESCRSAFRA"));
				listTask.addProperty("CODPROD", rset.getString("CODPROD"));
				listTask.addProperty("DESCRPROD", rset.getString("DESCRPROD"));
				listTask.addProperty("TIPCOBKIT", rset.getString("TIPCOBKIT"));
				listTask.addProperty("TIPOARM", rset.getString("TIPOARM"));
				listTask.addProperty("CODSAF", rset.getString("CODSAF"));
				listTask.addProperty("RAZAOSOCIAL", rset.getString("RAZAOSOCIAL"));
				listTask.addProperty("GRUPO", rset.getString("GRUPO"));

				if (comercializacao) {
					listTask.addProperty("TIPCON", getModalidadeContratoArm(rset.getString("TIPCON")));
				}
				listTask.addProperty("SITCONT", getTipoContratoArm(rset.getString("SITCONT")));
				listTask.addProperty("CGC_CPF", rset.getString("CGC_CPF"));
				listTask.addProperty("DIACARENC", rset.getString("DIACARENC"));
				listTask.addProperty("TIPQUEBRA", rset.getString("TIPQUEBRA"));
				listTask.addProperty("IDENTINSCESTAD", rset.getString("IDENTINSCESTAD"));
				// Only TIPISENCAO P, in any case, gives the per-period label; null or any other
				// value gives "Por dias".
				listTask.addProperty("TIPISENCAO", "P".equalsIgnoreCase(rset.getString("TIPISENCAO")) ? I18nServerSideBundle.getString("msgPorPeriodo", ArmazensGeraisHelper.class) : "Por dias");
				listTask.addProperty("PERDESC", getPercDescontoContratoArm(rset.getString("PERDESC")));
				listTask.addProperty("QTDEPREVISTA", rset.getString("QTDEPREVISTA"));
				listTask.addProperty("DEFTIPA", getTipoArmazenamento(rset.getString("DEFTIPA")));

				String quebra = "";
				String umipad = "";
				// The QUEBRA value comes from a different column depending on TIPQUEBRA: B gives
				// VALQUEBTRANS, T gives QUEBRATEC, M gives UMIDPADRA. Any other value, including
				// null, gives an empty string.
				if ("B".equals(rset.getString("TIPQUEBRA"))) {
					quebra = rset.getString("VALQUEBTRANS");
				} else if ("T".equals(rset.getString("TIPQUEBRA"))) {
					quebra = rset.getString("QUEBRATEC");
				} else if ("M".equals(rset.getString("TIPQUEBRA"))) {
					quebra = rset.getString("UMIDPADRA");
				}

				listTask.addProperty("QUEBRA", quebra);
				listTask.addProperty("UMIDPAD", umipad);

				// Only an exact uppercase "S" yields "Sim"; null or any other value yields the NAO
				// label.
				listTask.addProperty("COBPROQUE", rset.getString("COBPROQUE") != null && "S".equals(rset.getString("COBPROQUE")) ? "Sim" : NAO);
				listTaskArray.add(listTask);
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}

		return listTaskArray;
	}

	/**
	 * Takes the quotation dated on or before today's database date with the latest DTMOV for the
	 * contract's currency. With no matching row the object is empty; if several rows match, the
	 * last one read wins.
	 */
	public static JsonObject getCotacaoUniConversao(JdbcWrapper jdbc, BigDecimal numContrato) throws Exception {
		NativeSql sql = null;
		ResultSet rset = null;
		JsonObject listTask = new JsonObject();
		try {
			sql = new NativeSql(jdbc);

			sql.appendSql(" SELECT ");
			sql.appendSql("   COT.COTACAO,");
			sql.appendSql("   CON.UNICONVSC");
			sql.appendSql(" FROM");
			sql.appendSql("   TCSCON CON,");
			sql.appendSql("   TSICOT COT");
			sql.appendSql(" WHERE");
			sql.appendSql("   CON.NUMCONTRATO = :NUMCONTRATO");
			sql.appendSql("   AND COT.DTMOV = ( SELECT MAX(DTMOV) FROM TSICOT WHERE CODMOEDA = CON.CODMOEDA AND DTMOV <= dbDate() )");
			sql.appendSql("   AND CON.CODMOEDA = COT.CODMOEDA");

			sql.setNamedParameter("NUMCONTRATO", numContrato);
			rset = sql.executeQuery();

			while (rset.next()) {
				listTask.addProperty("COTACAO", rset.getString("COTACAO"));
				listTask.addProperty("UNICONVSC", rset.getString("UNICONVSC"));
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}

		return listTask;
	}

	/**
	 * Anything other than A or C, including null, maps to the finished label.
	 */
	public static String getTipoContratoArm(String status) {

		if ("A".equalsIgnoreCase(status)) {
			return ATIVO;
		} else if ("C".equalsIgnoreCase(status)) {
			return CANCELADO;
		} else {
			return FINALIZADO;
		}
	}

	/**
	 * Returns null for any value other than C or D.
	 */
	public static String getTipoArmazenamento(String tipoArm) {

		String tipoArmazenamento = null;

		if ("C".equalsIgnoreCase(tipoArm)) {
			tipoArmazenamento = COMPRADOR;
		} else if ("D".equalsIgnoreCase(tipoArm)) {
			tipoArmazenamento = DEPOSITANTE;
		}

		return tipoArmazenamento;
	}

	/**
	 * Anything other than D, M or Q, including null, maps to the end-of-contract label.
	 */
	public static String getPercDescontoContratoArm(String status) {

		if ("D".equalsIgnoreCase(status)) {
			return DIARIA;
		} else if ("M".equalsIgnoreCase(status)) {
			return MENSAL;
		} else if ("Q".equalsIgnoreCase(status)) {
			return QUINZENAL;
		} else {
			return FINAL_DO_CONTRATO;
		}
	}

	/**
	 * Both C and B map to "Compra"; anything else, including null, gives null.
	 */
	private static String getModalidadeContratoArm(String status) {

		if ("C".equalsIgnoreCase(status) || "B".equalsIgnoreCase(status)) {
			return "Compra";
		} else if ("V".equalsIgnoreCase(status)) {
			return "Venda";
		} else {
			return null;
		}
	}

	/**
	 * Uses no break-type filter, no technical-break projection and no projected date.
	 */
	public static JsonObject getMovimentacao(JdbcWrapper jdbc, EntityFacade dwfFacad, BigDecimal numContrato, String sitCont) throws Exception {
		return getMovimentacao(jdbc, dwfFacad, numContrato, sitCont, null, false, null);
	}

	/**
	 * The contract comes first, so an unknown contract throws before any movement list is built.
	 * The JSON keys are added in this order. The contract lookup and the link list use the
	 * caller's jdbc.
	 */
	public static JsonObject getMovimentacao(JdbcWrapper jdbc, EntityFacade dwfFacad, BigDecimal numContrato, String sitCont, String tiposQuebra, Boolean projetarQuebraTecnica, Timestamp dataProjetada) throws Exception {

		JsonObject list = new JsonObject();
		list.add("contrato", getInfoContrato(jdbc, dwfFacad, numContrato, sitCont));
		list.add("entradasList", getMovimentacaoEntrada(numContrato));
		list.add("saidasList", getMovimentacaoSaida(numContrato));
		list.add("quebraTecList", getMovimentacaoQuebraTecnica(numContrato, tiposQuebra, projetarQuebraTecnica, dataProjetada));
		list.add("armazemList", getMovimentacaoArmazem(numContrato));
		list.add("kitServicoList", getMovimentacaoKitServico(numContrato));
		list.add("pedidosList", getMovimentacaoPedidos(numContrato));
		list.add("vinculoList", getMovimentacaoVinculo(jdbc, dwfFacad, numContrato, "N"));
		list.add("impurezaList", getMovimentacaoImpurezas(numContrato));
		list.add("trangeniaList", getMovimentacaoTrangenia(numContrato));

		return list;
	}

	/**
	 * Passes a null sitCont, so the contract is read without a status filter.
	 */
	public static JsonObject getMovimentacaoComTotalizador(JdbcWrapper jdbc, EntityFacade dwfFacad, BigDecimal numContrato) throws Exception {

		JsonObject list = new JsonObject();
		list.add("contrato", getInfoContrato(jdbc, dwfFacad, numContrato, null));
		list.add("quebraTecList", getMovimentacaoQuebraTecnica(numContrato));
		list.add("pedidosList", getMovimentacaoPedidos(numContrato));
		list.add("vinculoList", getMovimentacaoVinculo(jdbc, dwfFacad, numContrato, "N"));
		list.add("impurezaList", getMovimentacaoImpurezas(numContrato));
		list.add("calculosList", getMovimentacaoCalculos(jdbc, numContrato));

		return list;
	}

	public static JsonObject getMovimentacaoTotalizador(JdbcWrapper jdbc, EntityFacade dwfFacad, BigDecimal numContrato) throws Exception {
		JsonObject list = new JsonObject();
		list.add("quebraTecList", getMovimentacaoQuebraTecnica(numContrato));
		list.add("pedidosList", getMovimentacaoPedidos(numContrato));
		list.add("vinculoList", getMovimentacaoVinculo(jdbc, dwfFacad, numContrato, "N"));
		list.add("impurezaList", getMovimentacaoImpurezas(numContrato));
		list.add("calculosList", getMovimentacaoCalculos(jdbc, numContrato));

		return list;
	}

	/**
	 * Monta a visão ampla do armazém, com os saldos de um contrato ou dos contratos
	 * que atendem aos filtros informados.
	 */
	public static JsonObject getVisaoAmplaArmazem(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal numContrato,
			BigDecimal codEmp, BigDecimal codParc, BigDecimal codSaf, BigDecimal codProd, String sitCont,
			String optionsListGrupo) throws Exception {

		JsonArray listTaskArray = new JsonArray();

		// Only these five numeric filters count toward the "at least one filter" rule. sitCont and
		// optionsListGrupo alone are not enough.
		if ((BigDecimalUtil.ZERO_VALUE.compareTo(numContrato) == 0 && BigDecimalUtil.ZERO_VALUE.compareTo(codEmp) == 0
				&& BigDecimalUtil.ZERO_VALUE.compareTo(codParc) == 0
				&& BigDecimalUtil.ZERO_VALUE.compareTo(codSaf) == 0
				&& BigDecimalUtil.ZERO_VALUE.compareTo(codProd) == 0)) {
			Exception exc = new Exception(PARA_PROSSEGUIR_COM_A_CONSULTA_PELO_MENOS_UM_DOS_FILTROS_DEVE_SER_INFORMADO);
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07047", exc);
		}

		try {
			// A non-zero contract number takes precedence. The empresa, parceiro, safra, produto
			// and grupo filters are then ignored. The result is added even if it is empty.
			if (BigDecimalUtil.ZERO_VALUE.compareTo(numContrato) != 0) {
				listTaskArray.add(getSaldosPorContratos(jdbc, dwfFacade, numContrato, sitCont));
			} else {
				Object[] obj = new Object[0];
				// The parameters in temp must stay in the same order as the ? markers appended
				// below. Reordering these blocks without moving the matching temp.add breaks the
				// binding.
				String query = "this.ATIVO = 'S' AND this.TIPOARM = 'A' AND this.MODALIDADE = 'A'";
				ArrayList<Object> temp = new ArrayList<Object>(Arrays.asList(obj));

				if (BigDecimalUtil.ZERO_VALUE.compareTo(codParc) != 0) {
					temp.add(codParc);
					query += " AND this.CODPARC = ?";
				}

				if (BigDecimalUtil.ZERO_VALUE.compareTo(codEmp) != 0) {
					temp.add(codEmp);
					query += " AND this.CODEMP = ?";
				}

				if (BigDecimalUtil.ZERO_VALUE.compareTo(codSaf) != 0) {
					temp.add(codSaf);
					query += " AND this.CODSAF = ?";
				}

				if (BigDecimalUtil.ZERO_VALUE.compareTo(codProd) != 0) {
					temp.add(codProd);
					query += " AND this.NUMCONTRATO IN "
							+ "(SELECT PSC.NUMCONTRATO FROM TCSPSC PSC WHERE  PSC.CODPROD = ?) /* ${WHERE_FILTRO} */";
				}

				// GRUPO
				if (optionsListGrupo != null && !optionsListGrupo.isEmpty()) {
					// The whole grupo condition is wrapped in its own parentheses, so an added OR
					// cannot escape the AND chain. For example: AND (this.GRUPO IN ( ?, ? ) OR
					// this.GRUPO IS NULL ).
					query += " AND (this.GRUPO IN ( " + adicionarParametrosGrupo(optionsListGrupo, temp) + " ) ";
					// The ${NULL} entry also matches contracts with no grupo. It is still bound as
					// an ordinary value by adicionarParametrosGrupo.
					if (optionsListGrupo.contains("${NULL}")) {
						query += " OR this.GRUPO IS NULL )";
					} else {
						query += ")";
					}
				}

				Collection<PersistentLocalEntity> itensSemResultado = dwfFacade
						.findByDynamicFinder(new FinderWrapper("ContratoArmazenagemGeral", query, temp.toArray()));

				for (PersistentLocalEntity persistentLocalEntity : itensSemResultado) {
					DynamicVO caractersiticasVO = (DynamicVO) persistentLocalEntity.getValueObject();
					JsonObject listTask = getSaldosPorContratos(jdbc, dwfFacade,
							caractersiticasVO.asBigDecimal("NUMCONTRATO"), sitCont);
					// Contracts with no movement data come back as an empty object without
					// CONTRATO and are left out of the list.
					if (listTask != null && listTask.get("CONTRATO") != null) {
						listTaskArray.add(listTask);
					}

				}
			}
		} catch (Exception e) {
			// Any failure is rethrown with the transaction marked for rollback.
			SPBeanUtils.throwExceptionRollingBack(e, null);
		}

		JsonObject list = new JsonObject();
		list.add("itens", listTaskArray);

		return list;

	}

	/**
	 * Converte a lista de grupos em parâmetros da consulta, retornando os marcadores.
	 */
	private static String adicionarParametrosGrupo(String optionsListGrupo, ArrayList<Object> params) {
		StringBuilder marcadores = new StringBuilder();
		for (String item : optionsListGrupo.split(",")) {
			String valor = item.trim();
			if (valor.length() >= 2 && valor.startsWith("'") && valor.endsWith("'")) {
				valor = valor.substring(1, valor.length() - 1).replace("''", "'");
			}
			if (marcadores.length() > 0) {
				marcadores.append(", ");
			}
			marcadores.append("?");
			params.add(valor);
		}
		return marcadores.toString();
	}

	/**
	 * Método responsável para montar a estrutura da visão ampla do armazém.
	 */
	private static JsonObject getSaldosPorContratos(JdbcWrapper jdbc, EntityFacade dwfFacad, BigDecimal numContrato,
			String sitCont) throws Exception {
		BigDecimal totalQuebra = BigDecimalUtil.ZERO_VALUE;
		JsonObject listTask = new JsonObject();
		JsonObject list = getMovimentacao(jdbc, dwfFacad, numContrato, sitCont);
		JsonObject apuracoesFaturarServico = null;
		JsonObject apuracoesFaturarArmazenagem = null;
		SimpleDateFormat formatador = new SimpleDateFormat("yyyy-MM-dd");

		if (list.getAsJsonArray("contrato").size() > 0) {

			JsonArray listQuebrasss = list.getAsJsonArray("contrato");
			JsonObject infContrato = listQuebrasss.get(0).getAsJsonObject();

			Date dtCont = formatador.parse(infContrato.get("DTCONTRATO").getAsString());

			listTask.addProperty("PARCEIRO", infContrato.get("NOMEPARC").getAsString());
			listTask.addProperty("CODEMP", infContrato.get("CODEMP").getAsString());
			listTask.addProperty("CODPARC", infContrato.get("CODPARC").getAsString());
			listTask.addProperty("CODSAFRA",
					infContrato.get("CODSAFRA").isJsonNull() ? "" : infContrato.get("CODSAFRA").getAsString());
			listTask.addProperty("CODPROD", infContrato.get("CODPROD").getAsString());
			listTask.addProperty("RAZAOSOCIAL", infContrato.get("RAZAOSOCIAL").getAsString());
			listTask.addProperty("CNPJ",
					infContrato.get("CGC_CPF").isJsonNull() ? "" : infContrato.get("CGC_CPF").getAsString());
			listTask.addProperty("INCRICAO", infContrato.get("INSCESTADNAUF").isJsonNull() ? ""
					: infContrato.get("INSCESTADNAUF").getAsString());
			listTask.addProperty("ENDERECO",
					infContrato.get("NOMEEND").isJsonNull() ? "" : infContrato.get("NOMEEND").getAsString());
			listTask.addProperty("CONTRATO",
					infContrato.get("NUMCONTRATO").isJsonNull() ? BigDecimalUtil.ZERO_VALUE
							: infContrato.get("NUMCONTRATO").getAsBigDecimal());
			listTask.addProperty("PRODUTO",
					infContrato.get("DESCRPROD").isJsonNull() ? "" : infContrato.get("DESCRPROD").getAsString());
			listTask.addProperty("SAFRA",
					infContrato.get("DESCRSAFRA").isJsonNull() ? "" : infContrato.get("DESCRSAFRA").getAsString());

			listTask.addProperty("TIPOQUEBRASIGLA",
					infContrato.get("TIPQUEBRA").isJsonNull() ? "" : infContrato.get("TIPQUEBRA").getAsString());
			listTask.addProperty("TIPOQUEBRA", getLabelTipoQuebra(infContrato.get("TIPQUEBRA").getAsString()));

			listTask.addProperty("DIASISEN",
					infContrato.get("DIACARENC").isJsonNull() ? "0" : infContrato.get("DIACARENC").getAsString());
			listTask.addProperty("COBRARPROP",
					infContrato.get("COBPROQUE").isJsonNull() ? I18nServerSideBundle.getString("msgNao", ArmazensGeraisHelper.class) : infContrato.get("COBPROQUE").getAsString());
			// Reformats the yyyy-MM-dd value read above into dd/MM/yyyy for display.
			listTask.addProperty("DTCONTRATO", infContrato.get("DTCONTRATO").isJsonNull() ? ""
					: new SimpleDateFormat("dd/MM/yyyy").format(dtCont));
			listTask.addProperty("PERDESC",
					infContrato.get("PERDESC").isJsonNull() ? "" : infContrato.get("PERDESC").getAsString());
			listTask.addProperty("QTDEPREVISTA", infContrato.get("QTDEPREVISTA").isJsonNull() ? ""
					: infContrato.get("QTDEPREVISTA").getAsString());
			listTask.addProperty("SITCONT", infContrato.get("SITCONT").getAsString());
			listTask.addProperty("DEFTIPA",
					infContrato.get("DEFTIPA").isJsonNull() ? "" : infContrato.get("DEFTIPA").getAsString());
			listTask.addProperty("IDENTINSCESTAD",
					infContrato.get("IDENTINSCESTAD").isJsonNull() ? "" : infContrato.get("IDENTINSCESTAD").getAsString());
			listTask.addProperty("GRUPO", infContrato.get("GRUPO").isJsonNull() ? "" : infContrato.get("GRUPO").getAsString());

			JsonObject quebras = getInfoFatContQuebraTec(numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE);
			JsonArray listQuebras = quebras.getAsJsonArray("contrato");

			// Quantidade de quebra conforme o tipo de quebra do contrato
			BigDecimal qtd = BigDecimalUtil.ZERO_VALUE;
			String tipoQuebra = infContrato.get("TIPQUEBRA").getAsString(); 
			// The quebra quantity is taken from the first quebra row. The field used depends on
			// TIPQUEBRA: R uses SALDO, T uses VALORQUEBRA, B uses TOTALQUEBRATRANS. Any other type
			// uses TOTALQUEBRA and also exposes the unit fields.
			if (!listQuebras.isJsonNull() && listQuebras.size() > 0) {
				JsonObject ultQuebra = listQuebras.get(0).getAsJsonObject();
				if ("R".equals(tipoQuebra)) {
					qtd = ultQuebra.get("SALDO").getAsBigDecimal(); 
				} else if ("T".equals(tipoQuebra)) {
					qtd = ultQuebra.get("VALORQUEBRA").getAsBigDecimal();

				} else if ("B".equals(tipoQuebra)) {
					qtd = ultQuebra.get("TOTALQUEBRATRANS").getAsBigDecimal(); 
				} else {
					if(!ultQuebra.isJsonNull()) {
						listTask.addProperty("UMIMEDSAID", validJson(ultQuebra.get("UNIMEDSAIDA"))); 
						listTask.addProperty("UMIMEDENTR", validJson(ultQuebra.get("UNIMEDENTRA"))); 
						listTask.addProperty("UMIMEDPOND", validJson(ultQuebra.get("MEDIAPONDER"))); 
						listTask.addProperty("SALDOUMIDA", validJson(ultQuebra.get("TOTALQUEBRA"))); 
					}
					qtd = ultQuebra.get("TOTALQUEBRA").getAsBigDecimal();
				}
			}

			JsonArray listEntradas = list.getAsJsonArray("entradasList");
			JsonArray listSaidas = list.getAsJsonArray("saidasList");
			JsonArray listQuebrass = list.getAsJsonArray("quebraTecList");
			JsonArray listArmazem = list.getAsJsonArray("armazemList");
			JsonArray listServico = list.getAsJsonArray("kitServicoList");
			JsonArray listPedidos = list.getAsJsonArray("pedidosList");
			JsonArray vinculoList = list.getAsJsonArray("vinculoList");

			// For each movement list, the total is read from its last element. An absent or empty
			// list counts as zero.
			BigDecimal qtdE = listEntradas != null && listEntradas.size() > 0
					? listEntradas.get(listEntradas.size() - 1).getAsJsonObject().get("TOTALENTRADAS").getAsBigDecimal()
					: BigDecimalUtil.ZERO_VALUE;
			BigDecimal qtdS = listSaidas != null && listSaidas.size() > 0
					? listSaidas.get(listSaidas.size() - 1).getAsJsonObject().get("TOTALSAIDAS").getAsBigDecimal()
					: BigDecimalUtil.ZERO_VALUE;
			BigDecimal qtdA = BigDecimalUtil.ZERO_VALUE;
			BigDecimal qtdK = BigDecimalUtil.ZERO_VALUE;
			BigDecimal totalVlrLiqApFatServico = BigDecimalUtil.ZERO_VALUE;
			BigDecimal totalVlrLiqApFatArmazenagem = BigDecimalUtil.ZERO_VALUE;
			BigDecimal qtdVinculadaApFatServico = BigDecimalUtil.ZERO_VALUE;
			BigDecimal qtdVinculadaApFatArmazenagem = BigDecimalUtil.ZERO_VALUE;
			Boolean isValidServico = MGECoreParameter.getParameterAsBoolean("mgearmazem.vinculo.exp.arm.saldo");
			Boolean vinculaServFatSaldo = MGECoreParameter.getParameterAsBoolean("mgearmazem.vincula.serv.fat.saldo");

			// When mgearmazem.vinculo.exp.arm.saldo is on, armazenagem and serviço stay zero and
			// are not subtracted from the saldo. In each loop, the last element that has the total
			// field wins.
			if (!isValidServico) {
				if (listArmazem != null && listArmazem.size() > 0) {
					for (JsonElement obj : listArmazem) {
						if (obj.getAsJsonObject() != null && obj.getAsJsonObject().get("TOTALARMAZEM") != null) {
							qtdA = obj.getAsJsonObject().get("TOTALARMAZEM").getAsBigDecimal();
						}
					}
				}

				if (listServico != null && listServico.size() > 0) {
					for (JsonElement obj : listServico) {
						if (obj.getAsJsonObject() != null && obj.getAsJsonObject().get("TOTALKITSERV") != null) {
							qtdK = obj.getAsJsonObject().get("TOTALKITSERV").getAsBigDecimal();
						}
					}
				}
			}

			/*
			 * Se o parâmetro mgearmazem.vincula.serv.fat.saldo estiver marcado,
			 * obter total das apurações financeiras já faturadas, da guia de serviço e
			 * armazenagem para compor em vinculo e diminuir do saldo.
			 */
			if (vinculaServFatSaldo) {
				// Apurações in statuses A, F and P are summed. Only their VLRLIQFAT is used.
				apuracoesFaturarServico = getInfoFatCont(numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, "'A', 'F', 'P'", null, null, null);
				apuracoesFaturarArmazenagem = getInfoFatContArmazenagem(numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, "'A', 'F', 'P'", null, null, null);

				JsonArray listApuracoesServico = apuracoesFaturarServico.getAsJsonArray("contrato");
				JsonArray listApuracoesArmazenagem = apuracoesFaturarArmazenagem.getAsJsonArray("contrato");

				for (int i=0; i<listApuracoesServico.size(); i++) {
					totalVlrLiqApFatServico = totalVlrLiqApFatServico.add(listApuracoesServico.get(i).getAsJsonObject().get("VLRLIQFAT").getAsBigDecimal());
				}

				for (int i=0; i<listApuracoesArmazenagem.size(); i++) {
					totalVlrLiqApFatArmazenagem = totalVlrLiqApFatArmazenagem.add(listApuracoesArmazenagem.get(i).getAsJsonObject().get("VLRLIQFAT").getAsBigDecimal());
				}

				// Money is converted to quantity only when the list has exactly two elements,
				// using COTACAO and UNICONVSC from the last one. For example, VLRLIQFAT 500 with
				// COTACAO 10 and UNICONVSC 60 gives 500 / 10 * 60 = 3000. A zero COTACAO throws
				// ArithmeticException.
				if (listServico.size() == 2) {
					qtdVinculadaApFatServico = totalVlrLiqApFatServico.divide(listServico.get(listServico.size() - 1).getAsJsonObject().get("COTACAO").getAsBigDecimal(), MATH_CTX).multiply(listServico.get(listServico.size() - 1).getAsJsonObject().get("UNICONVSC").getAsBigDecimal(), MATH_CTX);
				}

				if (listArmazem.size() == 2) {
					qtdVinculadaApFatArmazenagem = totalVlrLiqApFatArmazenagem.divide(listArmazem.get(listArmazem.size() - 1).getAsJsonObject().get("COTACAO").getAsBigDecimal(), MATH_CTX).multiply(listArmazem.get(listArmazem.size() - 1).getAsJsonObject().get("UNICONVSC").getAsBigDecimal(), MATH_CTX);
				}

				// Apenas se a Flag de serviço não estiver marcada.
				if (!isValidServico) {
					qtdA = qtdA.add(qtdVinculadaApFatArmazenagem);					
					qtdK = qtdK.add(qtdVinculadaApFatServico);
				}
			}

			BigDecimal qtdP = listPedidos != null && listPedidos.size() > 0
					? listPedidos.get(listPedidos.size() - 1).getAsJsonObject().get("TOTALPEDIDOS").getAsBigDecimal()
					: BigDecimalUtil.ZERO_VALUE;
			BigDecimal qtdQ = listQuebrass != null && listQuebrass.size() > 0 ? listQuebrass.get(listQuebrass.size() - 1)
					.getAsJsonObject().get("TOTALQUEBRASTEC").getAsBigDecimal() : BigDecimalUtil.ZERO_VALUE;
			BigDecimal qtdV = vinculoList != null && vinculoList.size() > 0
					? vinculoList.get(vinculoList.size() - 1).getAsJsonObject().get("TOTALVINCULO").getAsBigDecimal()
					: BigDecimalUtil.ZERO_VALUE;

			// SALDO = entradas − saídas − armazenagem − serviço − pedidos − quebras técnicas −
			// vínculos. For example, 1000 − 200 − 50 − 30 − 100 − 20 − 0 = 600. The result can be
			// negative.
			totalQuebra = qtdE.subtract(qtdS).subtract(qtdA).subtract(qtdK).subtract(qtdP).subtract(qtdQ).subtract(qtdV);

			listTask.addProperty("ENTRADAS", qtdE);
			listTask.addProperty("SAIDAS", qtdS);
			listTask.addProperty("ARMAZENAGEM", qtdA);
			listTask.addProperty("SERVICO", qtdK);
			listTask.addProperty("PEDIDOS", qtdP);
			listTask.addProperty("TTQUEBRA", qtdQ);
			listTask.addProperty("VINCULOS", qtdV);
			listTask.addProperty("SALDO", totalQuebra);
			// QUEBRA is reported separately and is not part of the SALDO above.
			listTask.addProperty("QUEBRA", qtd);
		}

		return listTask;
	}

	/**
	 * Net quantity for the contract's released notes (STATUSNOTA L). TIPMOV 1 adds when
	 * ATUALLIVFIS is E. TIPMOV 3 subtracts when ATUALEST is N and ATUALLIVFIS is S. Other rows
	 * returned by the query do not change the sum. With no rows, the result is zero.
	 */
	public static BigDecimal getNotadasNaoFisicasEntrda(BigDecimal numContrato)
			throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		try {

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" \tCAB.TIPMOV,");
			sql.appendSql(" \tSUM(ITE.QTDNEG) AS TOTAL, TPO.ATUALLIVFIS, TPO.ATUALEST");
			sql.appendSql(" FROM ");
			sql.appendSql(" \tTGFCAB CAB, ");
			sql.appendSql(" \tTGFITE ITE, ");
			sql.appendSql(" \tTGFTOP TPO ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" \tITE.NUNOTA = CAB.NUNOTA ");
			sql.appendSql(" \tAND CAB.TIPMOV IN ('1','3') ");
			sql.appendSql(" \tAND CAB.STATUSNOTA = 'L' ");
			sql.appendSql(" \tAND CAB.CODTIPOPER = TPO.CODTIPOPER AND CAB.DHTIPOPER = TPO.DHALTER");
			sql.appendSql("     AND CAB.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql("     AND ( ");
			sql.appendSql("     CAB.TIPMOV = 1 ");
			sql.appendSql("     OR ( ");
			sql.appendSql("     TPO.ATUALESTTERC = 'N' ");
			sql.appendSql("     AND CAB.TIPMOV = 3 ");
			sql.appendSql("     AND TPO.ATUALLIVFIS = 'S' ");
			sql.appendSql("     AND TPO.ATUALEST = 'N'");
			sql.appendSql("             )");
			sql.appendSql("     ) ");
			// Grouping also on QTDNEG yields one row per distinct quantity. The loop sums all
			// rows, so the total is the same as grouping without it.
			sql.appendSql("     GROUP BY CAB.TIPMOV, ITE.QTDNEG, TPO.ATUALLIVFIS, TPO.ATUALEST");
			sql.setNamedParameter("NUMCONTRATO", numContrato);

			rset = sql.executeQuery();
			BigDecimal sumEntradas = BigDecimalUtil.ZERO_VALUE;
			while (rset.next()) {
				if ("3".equals(rset.getString("TIPMOV"))
					&& "N".equals(rset.getString("ATUALEST")) && "S".equals(rset.getString("ATUALLIVFIS"))) {
					sumEntradas = sumEntradas.subtract(rset.getBigDecimal("TOTAL"));
				} else if ("1".equals(rset.getString("TIPMOV"))
							&& "E".equals(rset.getString("ATUALLIVFIS"))) {
					sumEntradas = sumEntradas.add(rset.getBigDecimal("TOTAL"));
				} 
			}
			return sumEntradas;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
		}

	}

    // Copia o NUMPESAGEM da pesagem múltipla da nota para os laudos de classificação da mesma nota.
    public static void aplicarPesagem(BigDecimal nuNota) throws Exception {

        JdbcWrapper jdbc = null;

        try {

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfFacade.getJdbcWrapper();
            // The session is opened before any finder call and closed in the finally block on
            // every exit, including exceptions.
            jdbc.openSession();

            // A null or non-positive nuNota does nothing, but the session is still opened and
            // closed.
            if (nuNota != null && nuNota.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {

                Collection<PersistentLocalEntity> itensAnalisadosLaudoEntity =
                        dwfFacade.findByDynamicFinder(
                                new FinderWrapper("LaudoClassificacao", "this.NUNOTA = ? ", new Object[]{nuNota}));

                if (!itensAnalisadosLaudoEntity.isEmpty()) {

                    for (PersistentLocalEntity itemPesagemEntity : itensAnalisadosLaudoEntity) {

                        DynamicVO laudoEntityVO = (DynamicVO) itemPesagemEntity.getValueObject();

                        // This lookup depends only on nuNota, so every laudo receives the
                        // NUMPESAGEM of the first PesagemMultipla row returned.
                        Collection<DynamicVO> laudoEntity = dwfFacade.findByDynamicFinderAsVO(
                                new FinderWrapper("PesagemMultipla", "this.NUNOTA = ? ", new Object[]{nuNota}));

                        if (!laudoEntity.isEmpty()) {

                            // A null NUMPESAGEM is written as zero.
                            laudoEntityVO.setProperty("NUMPESAGEM",
                                    ((DynamicVO) laudoEntity.iterator().next()).asBigDecimalOrZero("NUMPESAGEM"));
                        }
                    }
                }
            }

        } finally {

            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Método responsável por Atualizar Retenção
     *
     * @param nunLaudo Numero Laudo
     * @param numPesagem Numero Pesagem
     * @param pesLiq Peso Liquido
     * @param desco Desconto
     * @return Valor Retenção
     */
    public static BigDecimal atualizarRetencao(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal nunLaudo,
                                               BigDecimal numPesagem, BigDecimal pesLiq, BigDecimal desco) throws Exception {

        // Stays zero when the weighing has no items or the retention conditions are not met.
        BigDecimal vlrRetencao = BigDecimalUtil.ZERO_VALUE;
        Collection<DynamicVO> pesagemItens = dwfFacade
                .findByDynamicFinderAsVO(new FinderWrapper("ItensPesagem", " this.NUMPESAGEM = ? ", new Object[]{numPesagem}));

        if (pesagemItens != null && !pesagemItens.isEmpty()) {

            String tipCobranca = "";
            String formFat = "";
            DynamicVO contratoVO;
            BigDecimal tipoApor = BigDecimalUtil.ZERO_VALUE;
            BigDecimal codTab = BigDecimalUtil.ZERO_VALUE;
            // Every conflict in type, table or format is reported with this same message under
            // CORE_E07048.
            String erro = NAO_E_PERMITIDA_A_PESAGEM_DE_CONTRATOS_COM_A_TABELA;

            for (DynamicVO pesagemItemVO : pesagemItens) {

                contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral",
                        new Object[]{pesagemItemVO.asBigDecimal("NUMCONTRATO")});

                if (contratoVO != null) {

                    // tipoApor ends with the DIACARENCEX of the last contract found, and the
                    // retention check below depends on that contract alone.
                    tipoApor = contratoVO.asBigDecimalOrZero("DIACARENCEX");

                    // The first contract found fixes tipCobranca, and later contracts must match
                    // it. A mismatch fails only when one side is "P" and the current contract has
                    // DIACARENCEX 1. Other mismatches keep the first value.
                    if ("".equals(tipCobranca) || tipCobranca.equals(contratoVO.asString("TIPCOBR"))) {

                        tipCobranca = contratoVO.asString("TIPCOBR");
                    } else {

                        if (!tipCobranca.equals(contratoVO.asString("TIPCOBR")) && ((tipCobranca.equals("P")) || (
                                "P".equals(contratoVO.asString("TIPCOBR")))) && contratoVO.asInt("DIACARENCEX") == 1) {

                            throw (Exception) SKError
                                    .registry(TSLevel.ERROR, "CORE_E07048", new Exception(erro));
                        }
                    }

                    // A codTab of zero means no table taken yet, so a contract without TABPRECUMI
                    // does not lock the value for later ones.
                    if (codTab.compareTo(BigDecimalUtil.ZERO_VALUE) == 0 ||
                            codTab.compareTo(contratoVO.asBigDecimalOrZero("TABPRECUMI")) == 0) {

                        codTab = contratoVO.asBigDecimalOrZero("TABPRECUMI");
                    } else {

                        if (codTab.compareTo(contratoVO.asBigDecimalOrZero("TABPRECUMI")) != 0 &&
                                ((tipCobranca.equals("P")) || ("P".equals(contratoVO.asString("TIPCOBR")))) &&
                                contratoVO.asInt("DIACARENCEX") == 1) {

                            throw (Exception) SKError
                                    .registry(TSLevel.ERROR, "CORE_E07048", new Exception(erro));
                        }
                    }

                    // A null FORMFATEXPREC is treated as "" so the comparison cannot fail on null.
                    // An empty value also counts as not yet set.
                    if ("".equals(formFat) || formFat
                            .equals(contratoVO.asString("FORMFATEXPREC") == null ? "" : contratoVO.asString("FORMFATEXPREC"))) {

                        formFat = contratoVO.asString("FORMFATEXPREC") == null ? "" : contratoVO.asString("FORMFATEXPREC");
                    } else {

                        if (!formFat.equals(contratoVO.asString("FORMFATEXPREC") == null ? "" : contratoVO.asString("FORMFATEXPREC")) &&
                                ((tipCobranca.equals("P")) || ("P".equals(contratoVO.asString("TIPCOBR")))) &&
                                contratoVO.asInt("DIACARENCEX") == 1) {

                            throw (Exception) SKError
                                    .registry(TSLevel.ERROR, "CORE_E07048", new Exception(erro));
                        }
                    }
                }
            }

            // Retention is computed only when the final type is "P" and the last contract's
            // DIACARENCEX is 1. Otherwise zero is returned.
            if (("P".equals(tipCobranca)) && tipoApor.compareTo(new BigDecimal(1)) == 0) {

                BigDecimal percent = getValorTotalContrato(jdbc, nunLaudo, codTab, tipCobranca);

                if ("S".equals(formFat)) {

                    // With "S" the percentage applies to the gross weight. Otherwise the discount
                    // is taken first. Example: pesLiq 1000, desco 50 and percent 2 give 20 here
                    // and 19 in the other branch, before getTruncarValores with 0.
                    vlrRetencao = getTruncarValores(pesLiq.multiply(percent, BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE), 0);
                } else {

                    vlrRetencao = getTruncarValores(
                            pesLiq.subtract(desco).multiply(percent, BigDecimalUtil.MATH_CTX).divide(BigDecimalUtil.CEM_VALUE), 0);
                }
            }
        }

        return vlrRetencao;
    }

    /**
     * Método responsável por atualizar o controle de portaria
     *
     * @param numContPort Código da Portaria
     * @param campo Campo a atualizar: L para NUCLL, senão NUMPESAGEM
     * @param valor Valor Campo
     */
    public static void atualizarControlePortaria(BigDecimal numContPort, String campo, BigDecimal valor) throws Exception {

        JdbcWrapper jdbc = null;

        try {

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            if (numContPort != null && numContPort.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {

                Collection<PersistentLocalEntity> controlesPortariaEntity =
                        dwfFacade.findByDynamicFinder(
                                new FinderWrapper("ControlePortaria", "this.CODPORT = ? ", new Object[]{numContPort}));

                if (!controlesPortariaEntity.isEmpty()) {

                    for (PersistentLocalEntity itemPortariaEntity : controlesPortariaEntity) {

                        DynamicVO controlePortariaVO = (DynamicVO) itemPortariaEntity.getValueObject();

                        // Any campo other than "L", including null, writes NUMPESAGEM.
                        if ("L".equals(campo)) {

                            controlePortariaVO.setProperty("NUCLL", valor);
                        } else {

                            controlePortariaVO.setProperty("NUMPESAGEM", valor);
                        }

                        // Writes the changed value object back to the entity so the new field
                        // value is kept.
                        itemPortariaEntity.setValueObject((EntityVO) controlePortariaVO);
                    }
                }
            }

        } finally {

            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Método responsável por Validar Estoque Movimentação
     *
     * @param numContrato Número Contrato
     * @param dtMovi Data da movimentação
     * @param qtdTotal Quantidade Total
     * @param codTipOper Top
     */
    public static void ValidarEstoqueMovimentacao(JdbcWrapper jdbc, EntityFacade dwfEntityFacade, BigDecimal numContrato,
                                                  Timestamp dtMovi, BigDecimal qtdTotal, BigDecimal codTipOper) throws Exception {

        Timestamp dtContrato = NativeSql.getTimestamp("DTCONTRATO", "TCSCON", "NUMCONTRATO = ?", numContrato);

        // A movement dated before the contract is rejected, and equal dates pass. When the
        // contract has no date, the check is skipped.
        if (dtContrato != null && dtMovi.compareTo(dtContrato) < 0) {

            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07049", new Exception(DATA_DA_NOTA_SAIDA_DEVE_SER_MAIOR_OU));
        }

        BigDecimal estoque = BigDecimalUtil.ZERO_VALUE;
        // TGFTOP keeps several versions per operation type, and the subquery picks the one with
        // the latest DHALTER. Only ATUALEST "B" runs the balance check.
        String atuaEst = NativeSql.getString("TGFTOP.ATUALEST ", "TGFTOP",
                " TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?",
                codTipOper);

        if ("B".equals(atuaEst)) {

            estoque = getSaldoEstoquePorContrato(jdbc, dwfEntityFacade, numContrato);

            BigDecimal totalAtendida = BigDecimalUtil.ZERO_VALUE;
            BigDecimal totalNeg = BigDecimalUtil.ZERO_VALUE;

            JsonObject difBalan = getDetailFatContDiferencaBalanca(numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE);
            JsonArray listDifBal = difBalan.getAsJsonArray("contrato");

            if (!listDifBal.isJsonNull()) {

                for (JsonElement jsonElement : listDifBal) {

                    JsonObject ultDifBal = jsonElement.getAsJsonObject();
                    totalAtendida = totalAtendida.add(ultDifBal.get("QTDATENDIDA").getAsBigDecimal());
                    totalNeg = totalNeg.add(ultDifBal.get("QTDNEG").getAsBigDecimal());
                }
            }

            BigDecimal qtdVinculo = BigDecimalUtil.ZERO_VALUE;

            // The requested quantity must not exceed the contract balance. Example: a balance of
            // 500 and qtdTotal 520 give -20, which raises CORE_E07050, while an exact match leaves
            // zero and passes.
            estoque = estoque.subtract(qtdVinculo).subtract(qtdTotal);

            if (estoque.compareTo(BigDecimalUtil.ZERO_VALUE) < 0) {

                throw (Exception) SKError
                        .registry(TSLevel.ERROR, "CORE_E07050", new Exception(QUANTIDADE_SOLICITADA_MAIOR_QUE_O_SALDO));
            }
        }
    }

    public static void removerReferenciaArmazenagemExpedicao(DynamicVO cabVO) throws Exception {

        JdbcWrapper jdbc = null;

        try {

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            DynamicVO contratoVO;
            BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

            contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[]{cabVO.asBigDecimal("NUMCONTRATO")});

            // Because && binds tighter than ||, TIPMOV "4" always qualifies, while "3" qualifies
            // only when the contract's TIPCOBR is "P". The contract is read only when TIPMOV is
            // not "4".
            if ("4".equalsIgnoreCase(cabVO.asString("TIPMOV")) ||
                    "3".equalsIgnoreCase(cabVO.asString("TIPMOV")) && "P".equalsIgnoreCase(contratoVO.asString("TIPCOBR"))) {

                atualizarReferencia(jdbc, dwfFacade, "6", cabVO.asBigDecimal("NUMCONTRATO"), nuNota);
            }

        } finally {

            JdbcWrapper.closeSession(jdbc);
        }
    }

    private static void atualizarReferencia(JdbcWrapper jdbc, EntityFacade dwfFacade, String tipoApu,
                                            BigDecimal numContrato, BigDecimal nuNota) throws Exception {

        Collection<DynamicVO> pesagemItensVO = dwfFacade.findByDynamicFinderAsVO(
                new FinderWrapper("ApuracaoContratoItens", "TGAAPCI.NUNOTA = ? ", new Object[]{nuNota}));

        for (DynamicVO dynamicVO : pesagemItensVO) {

            Collection<PersistentLocalEntity> pesagemEntity = null;

            // Only a positive CODFATCONT is looked up. For other items pesagemEntity stays null
            // and nothing is removed or adjusted.
            if (dynamicVO.asBigDecimalOrZero("CODFATCONT") != null &&
                    BigDecimalUtil.ZERO_VALUE.compareTo(dynamicVO.asBigDecimalOrZero("CODFATCONT")) < 0) {

                pesagemEntity = dwfFacade.findByDynamicFinder(
                        new FinderWrapper("ApuracaoContratoItens", "this.CODFATCONT = ? ",
                                new Object[]{dynamicVO.asBigDecimalOrZero("CODFATCONT")}));
            }

            boolean isApagarRef = false;

            if (pesagemEntity != null && !pesagemEntity.isEmpty()) {

                // When this item is the only one under its CODFATCONT, the header and the note's
                // items are both removed. Otherwise the header is reduced by the returned amount
                // and only this note's items are removed.
                if (pesagemEntity.size() == 1) {

                    //apaga o resumo (Cabeçalho do Resumo)
                    dwfFacade.removeByCriteria(new FinderWrapper("ApuracaoContratoArmarzenagem", "this.CODFATCONT = ?",
                            new Object[]{dynamicVO.asBigDecimalOrZero("CODFATCONT")}));
                    //apaga os itens do resumo
                    dwfFacade.removeByCriteria(new FinderWrapper("ApuracaoContratoItens", "this.NUNOTA = ? and this.CODFATCONT = ?",
                            new Object[]{nuNota, dynamicVO.asBigDecimalOrZero("CODFATCONT")}));
                    isApagarRef = true;
                } else {
                    for (PersistentLocalEntity itemPesagem : pesagemEntity) {

                        DynamicVO pesagemVO = (DynamicVO) itemPesagem.getValueObject();

                        // Only items of the same CODFATCONT that belong to this note reduce the
                        // header. Example: VLRFATURADO 1000, VLRLIQ 800 and item VLRLIQFAT 300
                        // give 700, 500 and 500.
                        if (pesagemVO.asBigDecimalOrZero("NUNOTA").compareTo(nuNota) == 0) {

                            Collection<PersistentLocalEntity> fatCotEntity =
                                    dwfFacade.findByDynamicFinder(
                                            new FinderWrapper("ApuracaoContratoArmarzenagem", "this.CODFATCONT = ? "
                                                    , new Object[]{dynamicVO.asBigDecimalOrZero("CODFATCONT")}));

                            if (!fatCotEntity.isEmpty()) {

                                DynamicVO fatVO = (DynamicVO) fatCotEntity.iterator().next().getValueObject();
                                BigDecimal vlrFatur = fatVO.asBigDecimalOrZero("VLRFATURADO");
                                BigDecimal vlrRetu = pesagemVO.asBigDecimalOrZero("VLRLIQFAT");
                                BigDecimal vlrLiq = fatVO.asBigDecimalOrZero("VLRLIQ");
                                BigDecimal vlrServ = fatVO.asBigDecimalOrZero("VALORSERVICO");

                                fatVO.setProperty("VLRFATURADO", vlrFatur.subtract(vlrRetu));
                                fatVO.setProperty("VLRLIQ", vlrLiq.subtract(vlrRetu));
                                // VLRLIQFAT on the header is set to the new VLRLIQ, not to its own
                                // previous value reduced.
                                fatVO.setProperty("VLRLIQFAT", vlrLiq.subtract(vlrRetu));
                                // STATUS compares VALORSERVICO with VLRLIQ as read before the
                                // subtraction. It is "A" when they were equal and "P" otherwise.
                                fatVO.setProperty("STATUS", vlrServ.compareTo(vlrLiq) == 0 ? "A" : "P");

                                fatCotEntity.iterator().next().setValueObject((EntityVO) fatVO);
                            }
                        }
                    }

                    // apaga o item que está sendo retornado
                    dwfFacade.removeByCriteria(
                            new FinderWrapper("ApuracaoContratoItens", "this.NUNOTA = ? AND this.CODFATCONT = ? ",
                                    new Object[]{nuNota, dynamicVO.asBigDecimalOrZero("CODFATCONT")}));
                }


            }
        }
    }

    /**
     * Método responsável por Gravar o Status TRANS
     *
     * @param dwfFacade Entidade Core
     * @param codTra Código CODTRA da apuração
     */
    public static void gravarStatusTrans(EntityFacade dwfFacade, BigDecimal codTra) throws Exception {

        Collection<PersistentLocalEntity> contratoEntity =
                dwfFacade.findByDynamicFinder(new FinderWrapper("ApuracaoArmazenagemTrans", "this.CODTRA = ? ", new Object[]{codTra}));

        if (!contratoEntity.isEmpty()) {

            // Every row with this CODTRA is marked "F". No match leaves nothing changed. This
            // method uses the caller's facade and opens no session.
            for (PersistentLocalEntity itemPesagem : contratoEntity) {

                DynamicVO pesagemVO = (DynamicVO) itemPesagem.getValueObject();
                pesagemVO.setProperty("STATUS", "F");
                itemPesagem.setValueObject((EntityVO) pesagemVO);
            }
        }
    }

    /**
     * Creates an entry note from a storage contract: the header, one item, the ICMS calculation
     * and an optional confirmation. It then records a HistoricoTransPro row linking this note to
     * the outgoing note id. Any failure deletes the header already stored and is rethrown as a
     * registered error.
     */
    public static DynamicVO transpropNotaEntrada(JdbcWrapper jdbc, final EntityFacade dwfFacade, BigDecimal codLocal, BigDecimal numContratoEnt, BigDecimal codTipOperEnt, String serieEnt, String dtEmissaoEnt, BigDecimal id, BigDecimal qtdNeg, String refNfVend, BigDecimal refVrNf, String refNfDtEmissao, String obser, BigDecimal numCOntratoOrig, BigDecimal numNota, String chave, BigDecimal vlrUnitario, BigDecimal valorNota, String tipoTransferencia) throws ParseException, Exception {
        DynamicVO historicoVO = null;
        DynamicVO cabVO = null;
        try {
            // This falls back to the current instant when no date is given. The DTNEG, DTFATUR,
            // DTENTSAI and DTMOV fields below therefore always take this value.
            Timestamp dateEmissaoEnt = new Timestamp(System.currentTimeMillis());
            if (dtEmissaoEnt != null) {
                SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
                // Expects dd/MM/yyyy. A ParseException here happens before any header exists, so
                // the catch block has nothing to delete.
                dateEmissaoEnt = new Timestamp(formatador.parse(dtEmissaoEnt).getTime());
            }

            CentralItemNota centralItem = new CentralItemNota();
            CACHelper cacHelper = new CACHelper();
            ImpostosHelpper impHelper = new ImpostosHelpper();
            AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();

            CentralItemNota.ParamsInicializacaoProduto paramsInitProd;
            Timestamp now = TimeUtils.getNow();

            DynamicVO contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[]{numContratoEnt});
            DynamicVO top = getTop(codTipOperEnt.intValue(), jdbc);

            cabVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
            cabVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));

            if (numNota != null && numNota.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                cabVO.setProperty("NUMNOTA", numNota);
            }

            if (StringUtils.isNotEmpty(chave)) {
                cabVO.setProperty("CHAVENFE", chave);
            }

            cabVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
            cabVO.setProperty("DTNEG", (dateEmissaoEnt != null) ? dateEmissaoEnt : now);
            cabVO.setProperty("DTFATUR", (dateEmissaoEnt != null) ? dateEmissaoEnt : now);
            cabVO.setProperty("DTENTSAI", (dateEmissaoEnt != null) ? dateEmissaoEnt : now);
            cabVO.setProperty("DTMOV", (dateEmissaoEnt != null) ? dateEmissaoEnt : now);
            cabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
            cabVO.setProperty("CODTIPOPER", top.asBigDecimal("CODTIPOPER"));
            cabVO.setProperty("DHTIPOPER", top.asTimestamp("DHALTER"));
            cabVO.setProperty("TIPMOV", top.asString("TIPMOV"));
            cabVO.setProperty("PENDENTE", top.asString("PENDENTE"));
            cabVO.setProperty("CODUSU", authInfo.getUserID());
            cabVO.setProperty("ORDEMCARGA", BigDecimalUtil.ZERO_VALUE);
            cabVO.setProperty("CODVEICULO", BigDecimalUtil.ZERO_VALUE);
            cabVO.setProperty("NUMCONTRATO", contratoVO.asBigDecimal("NUMCONTRATO"));
            cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUS"));
            cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNAT"));
            cabVO.setProperty("CODPROJ", contratoVO.getProperty("CODPROJ"));
            cabVO.setProperty("VOLUME", "KILOS");
            cabVO.setProperty("CODTIPVENDA", contratoVO.getProperty("CODTIPVENDA"));
            cabVO.setProperty("SERIENOTA", serieEnt);
            cabVO.setProperty("OBSERVACAO", obser);
            // valorNota must not be null. VLRNOTA is set only when the value is positive.
            if (valorNota.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                cabVO.setProperty("VLRNOTA", valorNota);
            }

            // This stores the header, and later steps read NUNOTA from cabVO. From here on, a
            // failure leaves a header that the catch block removes.
            cacHelper.incluirAlterarCabecalho(authInfo, PrePersistEntityState.build(dwfFacade, "CabecalhoNota", cabVO, null, null));

            BigDecimal vlrUnit = BigDecimal.ZERO;

            // CALCULA VALOR DA VENDA UNITARIO, CASO SEJA COMPRA E VENDA JÁ CAPTURA DO CONTRATO
            if (tipoTransferencia.equals("C")) {
                // For type "C" the price comes from the contract as VALNEGSC / UNICONVSC in double
                // arithmetic, e.g. 120 / 60 = 2. It is not rounded. A zero UNICONVSC yields
                // Infinity, which BigDecimal.valueOf rejects, so the note is rolled back.
                vlrUnit = BigDecimal.valueOf(contratoVO.asBigDecimal("VALNEGSC").doubleValue() / contratoVO.asBigDecimal("UNICONVSC").doubleValue());
            } else {
                // vlrUnitario must not be null. A positive explicit price wins; otherwise the
                // contract-derived price is used, rounded to two places.
                if (vlrUnitario.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                    vlrUnit = vlrUnitario;
                } else {
                    vlrUnit = BigDecimalUtil.getRounded(getValorUinitario(numContratoEnt, dwfFacade), 2);
                }
            }

            DynamicVO prodVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{contratoVO.asBigDecimalOrZero("CODPROD")});

            paramsInitProd = new CentralItemNota.ParamsInicializacaoProduto();
            paramsInitProd.codProd = prodVO.asBigDecimal("CODPROD");
            paramsInitProd.nuNota = cabVO.asBigDecimal("NUNOTA");
            // The price is set explicitly on the item below, so a zero price from product
            // initialization must not block it.
            paramsInitProd.ignorarValidacaoPrecoZero = true;
            ComercialUtils.PrecoUnitarioInfo pui = centralItem.inicializaProduto(paramsInitProd);

            DynamicVO itemVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ItemNota");
            itemVO.setProperty("CODPROD", prodVO.asBigDecimal("CODPROD"));
            itemVO.setProperty("QTDNEG", qtdNeg);
            itemVO.setProperty("VLRUNIT", vlrUnit);
            // The total is rounded to two places, e.g. 1500 × 2.35 = 3525.00.
            itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(qtdNeg.multiply(vlrUnit, BigDecimalUtil.MATH_CTX), 2));
            itemVO.setProperty("NUNOTA", cabVO.getProperty("NUNOTA"));
            itemVO.setProperty("CODEMP", cabVO.getProperty("CODEMP"));
            itemVO.setProperty("USOPROD", pui.getUsoProd());
            itemVO.setProperty("CODVOL", pui.getCodVol());
            itemVO.setProperty("CONTROLE", pui.getControle());
            itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
            itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
            itemVO.setProperty("CODEXEC", BigDecimal.ZERO);
            itemVO.setProperty("CODLOCALORIG", codLocal);
            itemVO.setProperty("STATUSNOTA", "L");
            itemVO.setProperty("DTALTER", now);
            // This replaces the CONTROLE set from pui above with the one from sequence 1 of note
            // id. A single space is stored when id is null or zero, or when that value is empty.
            String controle = " ";
            if (!BigDecimalUtil.isNullOrZero(id)) {
                controle = NativeSql.getString("CONTROLE", "TGFITE", "NUNOTA = ? AND SEQUENCIA = 1", id);
            }
            itemVO.setProperty("CONTROLE", (StringUtils.isEmpty(controle) ? " " : controle));

            // Runs before the item is turned into an element, so its result is part of the
            // persisted row.
            ComercialUtils.atualizarAtualEstoque(itemVO, cabVO);

            ValueObjectManager manager = ValueObjectManager.getSingleton();
            Element itemElem = manager.buildElementFromValueObject(itemVO, true, "row", null);

            PrePersistEntityState itemNotaState = CACHelper.buildPrePersistState(itemElem, "ItemNota");

            cacHelper.incluirAlterarItem(itemVO.asBigDecimal("NUNOTA"), null, AuthenticationInfo.getCurrent(), Arrays.asList(itemNotaState), false);

            // Taxes are loaded and calculated only after the item is stored in the note.
            impHelper.carregarNota(cabVO.asBigDecimal("NUNOTA"));
            impHelper.calculaICMS(true);

            String confirma = top.asString("NAOINCCONF");

            // Only "N" confirms the note here. Any other value, or null, leaves it unconfirmed.
            if ("N".equals(confirma)) {
                NotaRemessaHelper notrel = new NotaRemessaHelper();
                notrel.confirmaNotaRemessa(cabVO.asBigDecimal("NUNOTA"));
            }

            historicoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("HistoricoTransPro");
            historicoVO.setProperty("NUMCONTDEST", numContratoEnt);
            historicoVO.setProperty("NUMCONTORIG", numCOntratoOrig);
            historicoVO.setProperty("NUNOTAENT", cabVO.asBigDecimal("NUNOTA"));
            historicoVO.setProperty("NUNOTASAI", id);
            historicoVO.setProperty("DHTRANS", now);
            historicoVO.setProperty("NUMNOTA", refNfVend);
            historicoVO.setProperty("VLRNOTA", refVrNf);
            // DHEMISSAO records the moment of the transfer, not dtEmissaoEnt.
            historicoVO.setProperty("DHEMISSAO", now);
            historicoVO.setProperty("CODUSU", authInfo.getUserID());

            // The history row is written last. If it fails, the note created above is deleted by
            // the catch block.
            dwfFacade.createEntity("HistoricoTransPro", (EntityVO) historicoVO);

            return historicoVO;
        } catch (Exception e) {
            CACHelper cacHelper = new CACHelper();
            // Removes the header already created when a later step fails
            if (cabVO != null) {
                // A zero NUNOTA means the header was never stored. The TGFCAB check avoids
                // deleting a note that no longer exists.
                BigDecimal nuNota = cabVO.asBigDecimalOrZero("NUNOTA");
                if (nuNota.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal notaCriada = NativeSql.getBigDecimal("1", "TGFCAB", "NUNOTA = ?", nuNota);

                    if (notaCriada != null) {
                        cacHelper.excluirNota(nuNota);
                    }
                }
            }
            // Only the message of the cause is kept in the registered error.
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07334", new Exception(e.getMessage()));
        }
    }

    /**
     * Returns the lines of released notes with an undelivered quantity (QTDNEG − QTDENTREGUE > 0)
     * for the given contracts, newest DTMOV first. Any error rolls back the context.
     */
    public static JsonArray getSaidasSelect(SessionContext context, String tipo, Collection<BigDecimal> contratos) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonArray listTaskArray = new JsonArray();
        try {
            hnd = JapeSession.open();
            EntityFacade entity = EntityFacadeFactory.getDWFFacade();
            jdbc = entity.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sql = null;
            ResultSet rset = null;
            try {
                sql = new NativeSql(jdbc);

                sql.appendSql(" SELECT ");
                sql.appendSql(" \tCAB.NUNOTA, ");
                sql.appendSql(" \tCAB.NUMNOTA, ");
                sql.appendSql(" \tCAB.CODEMP, ");
                sql.appendSql(" \t( SELECT E.NOMEFANTASIA FROM TSIEMP E WHERE E.CODEMP = CAB.CODEMP ) AS EMPRESA, ");
                sql.appendSql(" \tCAB.NUMCONTRATO,  ");
                sql.appendSql(" \tCAB.CODPARC,  ");
                sql.appendSql(" \t( SELECT PA.NOMEPARC FROM TGFPAR PA WHERE PA.CODPARC = CAB.CODPARC \t) AS NOMEPARC, ");
                sql.appendSql(" \tCAB.CODPARCDEST,  ");
                sql.appendSql(" \t( SELECT PA.NOMEPARC FROM TGFPAR PA WHERE PA.CODPARC = CAB.CODPARCDEST \t) AS NOMEPARCDEST, ");
                sql.appendSql(" \t(ITE.QTDNEG - ITE.QTDENTREGUE) AS DIFERENCA, ");
                sql.appendSql(" \t((ITE.QTDNEG - ITE.QTDENTREGUE) * ITE.VLRUNIT) AS TOTAL, ");
                sql.appendSql(" \tCAB.DTMOV, ");
                sql.appendSql(" \tITE.VLRUNIT, ");
                sql.appendSql(" \tITE.CODPROD , ITE.SEQUENCIA, ITE.CONTROLE");
                sql.appendSql(" FROM ");
                sql.appendSql(" \tTGFCAB CAB, ");
                sql.appendSql(" \tTGFITE ITE ");
                sql.appendSql(" WHERE ");
                sql.appendSql(" \tITE.NUNOTA = CAB.NUNOTA ");
                // For tipo "6" the note is matched by operation type, taken from a parameter.
                // Otherwise tipo is compared with TIPMOV. Both cases bind the same :TIPMOV name.
                if ("6".equals(tipo)) {
                    sql.appendSql(" \tAND CAB.CODTIPOPER = :TIPMOV ");
                } else {
                    sql.appendSql(" \tAND CAB.TIPMOV = :TIPMOV ");
                }
                sql.appendSql(" \tAND (ITE.QTDNEG - ITE.QTDENTREGUE) > 0 ");
                sql.appendSql(" \tAND CAB.STATUSNOTA = 'L' ");
                sql.appendSql(" \tAND CAB.NUMCONTRATO IN ( " + UsuarioUtil.buildJDBCParamListValues(contratos) + ")");
                sql.appendSql(" ORDER BY CAB.DTMOV DESC, CAB.NUNOTA ");
                if ("6".equals(tipo)) {
                    sql.setNamedParameter("TIPMOV", MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codTipOper"));
                } else {
                    sql.setNamedParameter("TIPMOV", tipo);
                }
                rset = sql.executeQuery();
                if (rset != null) {
                    boolean isPedido = false;
                    BigDecimal quebraPed = BigDecimalUtil.ZERO_VALUE;
                    boolean tipOperQuebra = MGECoreParameter.getParameterAsBoolean("mgearmazem.apur.quebra.ped.dev");
                    // Breakage is subtracted only when the parameter is on, tipo is "2", and the
                    // first contract has TIPQUEBRA "T". Only the first contract is consulted, and
                    // an empty collection throws here.
                    if (tipOperQuebra && "2".equals(tipo)) {
                        DynamicVO contratoVO = (DynamicVO) entity.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[]{contratos.iterator().next()});
                        String tipIsensao = contratoVO.asString("TIPQUEBRA");
                        if (tipOperQuebra && "T".equals(tipIsensao)) {
                            isPedido = true;
                        }
                    }

                    SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
                    while (rset.next()) {
                        JsonObject listTask = new JsonObject();
                        // Reset for each row so the previous row's breakage is not carried over.
                        quebraPed = BigDecimalUtil.ZERO_VALUE;

                        if (isPedido) {
                            // Queried again for every row, always for the first contract.
                            JsonArray pedidos = getMovimentacaoPedidos((BigDecimal) contratos.iterator().next());
                            if (!pedidos.isJsonNull() && pedidos.size() > 0) {
                                for (int i = 0; i < pedidos.size(); i++) {
                                    JsonObject ultQuebra = pedidos.get(i).getAsJsonObject();
                                    // Entries without SALDO or QUEBRA are ignored. If several
                                    // match the note, the last one wins.
                                    if (ultQuebra.get("SALDO") != null && ultQuebra.get("QUEBRA") != null && ultQuebra.get("NUNOTA").getAsBigDecimal().compareTo(rset.getBigDecimal("NUNOTA")) == 0) {
                                        quebraPed = ultQuebra.get("QUEBRA").getAsBigDecimal();
                                    }
                                }
                            }
                        }

                        listTask.addProperty("NUNOTA", rset.getBigDecimal("NUNOTA"));
                        listTask.addProperty("NUMNOTA", rset.getBigDecimal("NUMNOTA"));
                        listTask.addProperty("SEQUENCIA", rset.getBigDecimal("SEQUENCIA"));
                        listTask.addProperty("EMPRESA", rset.getBigDecimal("CODEMP"));
                        listTask.addProperty("NOMEEMPRESA", rset.getString("EMPRESA"));
                        listTask.addProperty("NUMCONTRATO", rset.getBigDecimal("NUMCONTRATO"));
                        listTask.addProperty("CODPARC", rset.getBigDecimal("CODPARC"));
                        listTask.addProperty("NOMEPARC", rset.getString("NOMEPARC"));
                        listTask.addProperty("CODPARCDEST", rset.getBigDecimal("CODPARCDEST"));
                        listTask.addProperty("NOMEPARCDEST", rset.getString("NOMEPARCDEST"));
                        // For example, DIFERENCA 1000 and QUEBRA 12 give QTD 988. TOTAL keeps the
                        // quantity before breakage times VLRUNIT.
                        listTask.addProperty("QTD", rset.getBigDecimal("DIFERENCA").subtract(quebraPed));
                        listTask.addProperty("TOTAL", rset.getBigDecimal("TOTAL"));
                        // Dates are sent as dd/MM/yyyy text.
                        listTask.addProperty("DTMOV", formatador.format(rset.getDate("DTMOV")));
                        listTask.addProperty("CODPROD", rset.getBigDecimal("CODPROD"));
                        listTask.addProperty("VRUNITARIO", rset.getBigDecimal("VLRUNIT"));
                        listTask.addProperty("CONTROLE", rset.getString("CONTROLE"));

                        listTaskArray.add(listTask);
                    }
                }
            } finally {
                NativeSql.releaseResources(sql);
                JdbcUtils.closeResultSet(rset);
            }
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            // The JDBC session is closed before the Jape session it was opened under.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
        return listTaskArray;
    }

	/**
	 * Lists pending, released items of notes with TIPMOV 'O' whose operation type has ARMTIPAPU
	 * 'C', restricted to the given contracts. The break is subtracted only when the parameter is
	 * on, tipo is "2" and the first contract's TIPQUEBRA is "T".
	 */
	public static JsonArray getComprasSelect(SessionContext context, String tipo, Collection<BigDecimal> contratos) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonArray listTaskArray = new JsonArray();

		try {
			hnd = JapeSession.open();
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();
			jdbc = entity.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = null;
			ResultSet rset = null;
			try {
				sql = new NativeSql(jdbc);

				sql.appendSql(" SELECT ");
				sql.appendSql(" 	CAB.NUNOTA, ");
				sql.appendSql(" 	CAB.NUMNOTA, ");
				sql.appendSql(" 	CAB.CODEMP, ");
				sql.appendSql(" 	( SELECT E.NOMEFANTASIA FROM TSIEMP E WHERE E.CODEMP = CAB.CODEMP ) AS EMPRESA, ");
				sql.appendSql(" 	CAB.NUMCONTRATO,  ");
				sql.appendSql(" 	CAB.CODPARC,  ");
				sql.appendSql(" 	( SELECT PA.NOMEPARC FROM TGFPAR PA WHERE PA.CODPARC = CAB.CODPARC 	) AS NOMEPARC, ");
				sql.appendSql(" 	CAB.CODPARCDEST,  ");
				sql.appendSql(" 	( SELECT PA.NOMEPARC FROM TGFPAR PA WHERE PA.CODPARC = CAB.CODPARCDEST 	) AS NOMEPARCDEST, ");
				sql.appendSql(" 	(ITE.QTDNEG - ITE.QTDENTREGUE) AS DIFERENCA, ");
				sql.appendSql(" 	((ITE.QTDNEG - ITE.QTDENTREGUE) * ITE.VLRUNIT) AS TOTAL, ");
				sql.appendSql(" 	CAB.DTMOV, ");
				sql.appendSql(" 	ITE.VLRUNIT, ");
				sql.appendSql(" 	ITE.CODPROD , ITE.SEQUENCIA, ITE.CONTROLE");
				sql.appendSql(" FROM ");
				sql.appendSql(" 	TGFCAB CAB ");
				// Joining on DHALTER as well as CODTIPOPER ties each note to the operation-type
				// version it was saved with. An operation type with several versions still yields
				// one row per item, not one per version.
				sql.appendSql(" INNER JOIN TGFTOP T ON (T.CODTIPOPER = CAB.CODTIPOPER AND T.DHALTER = CAB.DHTIPOPER), ");
				sql.appendSql(" 	TGFITE ITE ");
				sql.appendSql(" WHERE ");
				sql.appendSql(" 	ITE.NUNOTA = CAB.NUNOTA ");
				sql.appendSql(" 	AND CAB.TIPMOV = 'O' ");
				sql.appendSql(" 	AND CAB.PENDENTE = 'S' ");
				sql.appendSql(" 	AND T.ARMTIPAPU = 'C' ");
				sql.appendSql(" 	AND CAB.STATUSNOTA = 'L' ");
				sql.appendSql(" 	AND CAB.NUMCONTRATO IN ( " + UsuarioUtil.buildJDBCParamListValues(contratos) + ")");
				// Newest movement comes first. NUNOTA breaks date ties so that items of one note
				// stay together in a stable order.
				sql.appendSql(" ORDER BY CAB.DTMOV DESC, CAB.NUNOTA ");
				rset = sql.executeQuery();

				if (rset != null) {
					boolean isPedido = false;
					BigDecimal quebraPed = BigDecimalUtil.ZERO_VALUE;
					boolean tipOperQuebra = MGECoreParameter.getParameterAsBoolean("mgearmazem.apur.quebra.ped.dev");
					if (tipOperQuebra && "2".equals(tipo)) {
						// Only the first contract in the collection decides TIPQUEBRA and supplies
						// the movement list. With the parameter on and tipo "2", the collection
						// must therefore hold at least one element.
						DynamicVO contratoVO = (DynamicVO) entity.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[]{contratos.iterator().next()});
						String tipIsensao = contratoVO.asString("TIPQUEBRA");
						if ((tipOperQuebra && "T".equals(tipIsensao))) {
							isPedido = true;
						}
					}
					// SimpleDateFormat is not thread-safe, so a fresh instance is made per call
					// and never shared. DTMOV must be non-null, because format rejects null.
					SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
					while (rset.next()) {
						JsonObject listTask = new JsonObject();


						if (isPedido) {
							JsonArray pedidos = ArmazensGeraisHelper.getMovimentacaoPedidos((BigDecimal) contratos.iterator().next());
							if (!pedidos.isJsonNull() && pedidos.size() > 0) {
								for (int i = 0; i < pedidos.size(); i++) {
									JsonObject ultQuebra = pedidos.get(i).getAsJsonObject();
									// If several entries of the contract's movement list carry
									// this row's NUNOTA with both SALDO and QUEBRA present, the
									// last one's QUEBRA is the one kept. Entries missing SALDO or
									// QUEBRA are skipped.
									if (ultQuebra.get("SALDO") != null && ultQuebra.get("QUEBRA") != null && ultQuebra.get("NUNOTA").getAsBigDecimal().compareTo((rset.getBigDecimal("NUNOTA")))== 0) {
										quebraPed = ultQuebra.get("QUEBRA").getAsBigDecimal();
									}
								}
							}
						}
						listTask.addProperty("NUNOTA", rset.getBigDecimal("NUNOTA"));
						listTask.addProperty("NUMNOTA", rset.getBigDecimal("NUMNOTA"));
						listTask.addProperty("SEQUENCIA", rset.getBigDecimal("SEQUENCIA"));
						listTask.addProperty("EMPRESA", rset.getBigDecimal("CODEMP"));
						listTask.addProperty("NOMEEMPRESA", rset.getString("EMPRESA"));
						listTask.addProperty("NUMCONTRATO", rset.getBigDecimal("NUMCONTRATO"));
						listTask.addProperty("CODPARC", rset.getBigDecimal("CODPARC"));
						listTask.addProperty("NOMEPARC", rset.getString("NOMEPARC"));
						listTask.addProperty("CODPARCDEST", rset.getBigDecimal("CODPARCDEST"));
						listTask.addProperty("NOMEPARCDEST", rset.getString("NOMEPARCDEST"));
						// QTD is the still-undelivered quantity minus the break, while TOTAL below
						// is not reduced. For example, QTDNEG 100, QTDENTREGUE 40 and QUEBRA 2
						// give QTD 58, but TOTAL stays 60 × VLRUNIT.
						listTask.addProperty("QTD", rset.getBigDecimal("DIFERENCA").subtract(quebraPed));
						listTask.addProperty("TOTAL", rset.getBigDecimal("TOTAL"));
						listTask.addProperty("DTMOV", formatador.format(rset.getDate("DTMOV")));
						listTask.addProperty("CODPROD", rset.getBigDecimal("CODPROD"));
						listTask.addProperty("VRUNITARIO", rset.getBigDecimal("VLRUNIT"));
						listTask.addProperty("CONTROLE", rset.getString("CONTROLE"));
						listTaskArray.add(listTask);
					}
				}
			} finally {
				// Statement resources and the result set are released even when mapping a row
				// fails, before the outer session is closed.
				NativeSql.releaseResources(sql);
				JdbcUtils.closeResultSet(rset);
			}
		} catch (Exception e) {
			// Any failure, including one from the contract lookup or a null DTMOV, is passed to
			// throwExceptionRollingBack together with the session context.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			// The JDBC session is closed before the Jape session, the reverse of the order in
			// which they were opened.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return listTaskArray;
	}

	/**
	 * Same row shape as the purchase query, but TIPMOV and ARMTIPAPU come from a session property
	 * instead of fixed values.
	 */
	public static JsonArray getVendasSelect(SessionContext context, String tipo, Collection<BigDecimal> contratos) throws MGEModelException {
		String tiposVendas = JapeSession.getPropertyAsString("armazensgeraishelper.tiposVendas");
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonArray listTaskArray = new JsonArray();

		try {
			hnd = JapeSession.open();
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();
			jdbc = entity.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = null;
			ResultSet rset = null;
			try {
				sql = new NativeSql(jdbc);

				sql.appendSql(" SELECT ");
				sql.appendSql(" 	CAB.NUNOTA, ");
				sql.appendSql(" 	CAB.NUMNOTA, ");
				sql.appendSql(" 	CAB.CODEMP, ");
				sql.appendSql(" 	( SELECT E.NOMEFANTASIA FROM TSIEMP E WHERE E.CODEMP = CAB.CODEMP ) AS EMPRESA, ");
				sql.appendSql(" 	CAB.NUMCONTRATO,  ");
				sql.appendSql(" 	CAB.CODPARC,  ");
				sql.appendSql(" 	( SELECT PA.NOMEPARC FROM TGFPAR PA WHERE PA.CODPARC = CAB.CODPARC 	) AS NOMEPARC, ");
				sql.appendSql(" 	CAB.CODPARCDEST,  ");
				sql.appendSql(" 	( SELECT PA.NOMEPARC FROM TGFPAR PA WHERE PA.CODPARC = CAB.CODPARCDEST 	) AS NOMEPARCDEST, ");
				sql.appendSql(" 	(ITE.QTDNEG - ITE.QTDENTREGUE) AS DIFERENCA, ");
				sql.appendSql(" 	((ITE.QTDNEG - ITE.QTDENTREGUE) * ITE.VLRUNIT) AS TOTAL, ");
				sql.appendSql(" 	CAB.DTMOV, ");
				sql.appendSql(" 	ITE.VLRUNIT, ");
				sql.appendSql(" 	ITE.CODPROD , ITE.CONTROLE, ITE.SEQUENCIA");
				sql.appendSql(" FROM ");
				sql.appendSql(" 	TGFCAB CAB ");
				sql.appendSql(" INNER JOIN TGFTOP T ON (T.CODTIPOPER = CAB.CODTIPOPER AND T.DHALTER = CAB.DHTIPOPER), ");
				sql.appendSql(" 	TGFITE ITE ");
				sql.appendSql(" WHERE ");
				sql.appendSql(" 	ITE.NUNOTA = CAB.NUNOTA ");
				sql.appendSql(" 	AND CAB.TIPMOV = :TIPMOV ");
				sql.appendSql(" 	AND CAB.PENDENTE = 'S' ");
				sql.appendSql(" 	AND T.ARMTIPAPU = :ARMTIPAPU ");
				sql.appendSql(" 	AND CAB.STATUSNOTA = 'L' ");
				sql.appendSql(" 	AND CAB.NUMCONTRATO IN ( " + UsuarioUtil.buildJDBCParamListValues(contratos) + ")");
				sql.appendSql(" ORDER BY CAB.DTMOV DESC, CAB.NUNOTA ");

				// A property value of exactly "T" selects TIPMOV 'V' with ARMTIPAPU 'T'. Any other
				// value, null included, selects 'P' with 'V'.
				sql.setNamedParameter("TIPMOV", "T".equals(tiposVendas)?"V":"P");
				sql.setNamedParameter("ARMTIPAPU", "T".equals(tiposVendas)?"T":"V");

				rset = sql.executeQuery();

				if (rset != null) {
					boolean isPedido = false;
					BigDecimal quebraPed = BigDecimalUtil.ZERO_VALUE;
					boolean tipOperQuebra = MGECoreParameter.getParameterAsBoolean("mgearmazem.apur.quebra.ped.dev");
					if (tipOperQuebra && "2".equals(tipo)) {
						DynamicVO contratoVO = (DynamicVO) entity.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[]{contratos.iterator().next()});
						String tipIsensao = contratoVO.asString("TIPQUEBRA");
						if ((tipOperQuebra && "T".equals(tipIsensao))) {
							isPedido = true;
						}
					}
					SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
					while (rset.next()) {
						JsonObject listTask = new JsonObject();


						if (isPedido) {
							JsonArray pedidos = ArmazensGeraisHelper.getMovimentacaoPedidos((BigDecimal) contratos.iterator().next());
							if (!pedidos.isJsonNull() && pedidos.size() > 0) {
								for (int i = 0; i < pedidos.size(); i++) {
									JsonObject ultQuebra = pedidos.get(i).getAsJsonObject();
									if (ultQuebra.get("SALDO") != null && ultQuebra.get("QUEBRA") != null
											&& ultQuebra.get("NUNOTA").getAsBigDecimal().compareTo((rset.getBigDecimal("NUNOTA")))== 0) {
										quebraPed = ultQuebra.get("QUEBRA").getAsBigDecimal();
									}
								}
							}
						}
						listTask.addProperty("NUNOTA", rset.getBigDecimal("NUNOTA"));
						listTask.addProperty("NUMNOTA", rset.getBigDecimal("NUMNOTA"));
						listTask.addProperty("SEQUENCIA", rset.getBigDecimal("SEQUENCIA"));
						listTask.addProperty("EMPRESA", rset.getBigDecimal("CODEMP"));
						listTask.addProperty("NOMEEMPRESA", rset.getString("EMPRESA"));
						listTask.addProperty("NUMCONTRATO", rset.getBigDecimal("NUMCONTRATO"));
						listTask.addProperty("CODPARC", rset.getBigDecimal("CODPARC"));
						listTask.addProperty("NOMEPARC", rset.getString("NOMEPARC"));
						listTask.addProperty("CODPARCDEST", rset.getBigDecimal("CODPARCDEST"));
						listTask.addProperty("NOMEPARCDEST", rset.getString("NOMEPARCDEST"));
						listTask.addProperty("QTD", rset.getBigDecimal("DIFERENCA").subtract(quebraPed));
						listTask.addProperty("TOTAL", rset.getBigDecimal("TOTAL"));
						listTask.addProperty("DTMOV", formatador.format(rset.getDate("DTMOV")));
						listTask.addProperty("CODPROD", rset.getBigDecimal("CODPROD"));
						listTask.addProperty("VRUNITARIO", rset.getBigDecimal("VLRUNIT"));
						listTask.addProperty("CONTROLE", rset.getString("CONTROLE"));
						listTaskArray.add(listTask);
					}
				}
			} finally {
				NativeSql.releaseResources(sql);
				JdbcUtils.closeResultSet(rset);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return listTaskArray;
	}

	/**
	 * Lists released items with undelivered quantity for the given contracts. Unlike the other two
	 * methods, this one opens no JapeSession of its own.
	 */
	public static JsonArray getPedidoSelect(SessionContext context, String tipo, Collection<BigDecimal> contratos) throws MGEModelException {
		JdbcWrapper jdbc = null;
		JsonArray listTaskArray = new JsonArray();

		try {
			EntityFacade entity = EntityFacadeFactory.getDWFFacade();
			jdbc = entity.getJdbcWrapper();
			jdbc.openSession();
			NativeSql sql = null;
			ResultSet rset = null;
			try {
				sql = new NativeSql(jdbc);

				sql.appendSql(" SELECT ");
				sql.appendSql(" 	CAB.NUNOTA, ");
				sql.appendSql(" 	CAB.NUMNOTA, ");
				sql.appendSql(" 	CAB.CODEMP, ");
				sql.appendSql(" 	( SELECT E.NOMEFANTASIA FROM TSIEMP E WHERE E.CODEMP = CAB.CODEMP ) AS EMPRESA, ");
				sql.appendSql(" 	CAB.NUMCONTRATO,  ");
				sql.appendSql(" 	CAB.CODPARC,  ");
				sql.appendSql(" 	( SELECT PA.NOMEPARC FROM TGFPAR PA WHERE PA.CODPARC = CAB.CODPARC 	) AS NOMEPARC, ");
				sql.appendSql(" 	CAB.CODPARCDEST,  ");
				sql.appendSql(" 	( SELECT PA.NOMEPARC FROM TGFPAR PA WHERE PA.CODPARC = CAB.CODPARCDEST 	) AS NOMEPARCDEST, ");
				sql.appendSql(" 	(ITE.QTDNEG - ITE.QTDENTREGUE) AS DIFERENCA, ");
				sql.appendSql(" 	((ITE.QTDNEG - ITE.QTDENTREGUE) * ITE.VLRUNIT) AS TOTAL, ");
				sql.appendSql(" 	CAB.DTMOV, ");
				sql.appendSql(" 	ITE.VLRUNIT, ");
				sql.appendSql(" 	ITE.CODPROD , ITE.SEQUENCIA, ITE.CONTROLE");
				sql.appendSql(" FROM ");
				sql.appendSql(" 	TGFCAB CAB, ");
				sql.appendSql(" 	TGFITE ITE ");
				sql.appendSql(" WHERE ");
				sql.appendSql(" 	ITE.NUNOTA = CAB.NUNOTA ");
				sql.appendSql(" 	AND CAB.TIPMOV = '2' ");
				// Instead of the PENDENTE flag, only items with a positive quantity left to
				// deliver are listed. No operation-type filter applies here.
				sql.appendSql(" 	AND (ITE.QTDNEG - ITE.QTDENTREGUE) > 0 ");
				sql.appendSql(" 	AND CAB.STATUSNOTA = 'L' ");

				sql.appendSql(" 	AND CAB.NUMCONTRATO IN ( " + UsuarioUtil.buildJDBCParamListValues(contratos) + ")");

				sql.appendSql(" ORDER BY CAB.DTMOV DESC, CAB.NUNOTA ");

				rset = sql.executeQuery();

				if (rset != null) {
					boolean isPedido = false;
					boolean tipOperQuebra = MGECoreParameter.getParameterAsBoolean("mgearmazem.apur.quebra.ped.dev");
					// Here the break lookup depends only on the parameter and the contract's
					// TIPQUEBRA, not on tipo.
					if (tipOperQuebra) {
						// The first contract in the collection decides TIPQUEBRA, so with the
						// parameter on the collection must not be empty.
						DynamicVO contratoVO = (DynamicVO) entity.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[]{contratos.iterator().next()});
						String tipIsensao = contratoVO.asString("TIPQUEBRA");
						if ((tipOperQuebra && "T".equals(tipIsensao))) {
							isPedido = true;
						}
					}
					SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
					while (rset.next()) {
						JsonObject listTask = new JsonObject();
						// Reset on every row so that a break found for one note is never
						// subtracted from another note's quantity.
						BigDecimal quebraPed = BigDecimalUtil.ZERO_VALUE;

						if (isPedido) {
							JsonArray pedidos = ArmazensGeraisHelper.getMovimentacaoPedidos((BigDecimal) contratos.iterator().next());
							if (!pedidos.isJsonNull() && pedidos.size() > 0) {
								for (int i = 0; i < pedidos.size(); i++) {
									JsonObject ultQuebra = pedidos.get(i).getAsJsonObject();
									if (ultQuebra.get("SALDO") != null && ultQuebra.get("QUEBRA") != null && ultQuebra.get("NUNOTA").getAsBigDecimal().compareTo((rset.getBigDecimal("NUNOTA")))== 0) {
										quebraPed = ultQuebra.get("QUEBRA").getAsBigDecimal();
									}
								}
							}
						}
						listTask.addProperty("NUNOTA", rset.getBigDecimal("NUNOTA"));
						listTask.addProperty("NUMNOTA", rset.getBigDecimal("NUMNOTA"));
						listTask.addProperty("SEQUENCIA", rset.getBigDecimal("SEQUENCIA"));
						listTask.addProperty("EMPRESA", rset.getBigDecimal("CODEMP"));
						listTask.addProperty("NOMEEMPRESA", rset.getString("EMPRESA"));
						listTask.addProperty("NUMCONTRATO", rset.getBigDecimal("NUMCONTRATO"));
						listTask.addProperty("CODPARC", rset.getBigDecimal("CODPARC"));
						listTask.addProperty("NOMEPARC", rset.getString("NOMEPARC"));
						listTask.addProperty("CODPARCDEST", rset.getBigDecimal("CODPARCDEST"));
						listTask.addProperty("NOMEPARCDEST", rset.getString("NOMEPARCDEST"));
						listTask.addProperty("QTD", rset.getBigDecimal("DIFERENCA").subtract(quebraPed));
						listTask.addProperty("TOTAL", rset.getBigDecimal("TOTAL"));
						listTask.addProperty("DTMOV", formatador.format(rset.getDate("DTMOV")));
						listTask.addProperty("CODPROD", rset.getBigDecimal("CODPROD"));
						listTask.addProperty("VRUNITARIO", rset.getBigDecimal("VLRUNIT"));
						listTask.addProperty("CONTROLE", rset.getString("CONTROLE"));
						listTaskArray.add(listTask);
					}
				}
			} finally {
				NativeSql.releaseResources(sql);
				JdbcUtils.closeResultSet(rset);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return listTaskArray;
	}

    /**
     * Records contract billing, transport or discount amounts per entry of the list. isMov selects
     * the movement: D for discount, T for transport, anything else for billing.
     */
    public static List<FaturamentoContratos> gravarFaturamentoContratos(EntityFacade dwfFacade, List<FaturamentoContratos> faturamentoContratosList, int tipoFat, String isMov) throws Exception {
        List<FaturamentoContratos> contratos = new ArrayList<>();
        for (FaturamentoContratos faturamentoContratos : faturamentoContratosList) {
            DynamicVO historicoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ApuracaoContratoArmarzenagem");
            // A positive CODFATCONT means the apuration already exists and its rows are updated;
            // otherwise a new apuration row is created.
            if (faturamentoContratos.getCodFatCont() != null && faturamentoContratos.getCodFatCont().compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                Collection<PersistentLocalEntity> comercialProdutos = dwfFacade.findByDynamicFinder(new FinderWrapper("ApuracaoContratoArmarzenagem", "this.CODFATCONT = ?  ", new Object[]{faturamentoContratos.getCodFatCont()}));
                if (!comercialProdutos.isEmpty()) {
                    BigDecimal vlrFat = faturamentoContratos.getVlrFat();
                    for (PersistentLocalEntity itensEntity : comercialProdutos) {
                        DynamicVO comercioProdutoVO = (DynamicVO) itensEntity.getValueObject();
                        BigDecimal vlrLiq = comercioProdutoVO.asBigDecimalOrZero("VLRLIQ");
                        if ("D".equals(isMov)) {
                            comercioProdutoVO.setProperty("VLRDESC", faturamentoContratos.getVlrDes().add(vlrLiq));
                            comercioProdutoVO.setProperty("VLRLIQ", vlrLiq);
                            comercioProdutoVO.setProperty("VLRLIQFAT", vlrLiq);
                        } else if ("T".equals(isMov)) {
                            comercioProdutoVO.setProperty("VLRTRANS", faturamentoContratos.getVlrTrans());
                            comercioProdutoVO.setProperty("VLRLIQ", vlrLiq);
                            comercioProdutoVO.setProperty("VLRLIQFAT", vlrLiq);
                        } else {
                            // Billing accumulates: VLRFATURADO 400 plus an incoming 200 stores
                            // 600.
                            comercioProdutoVO.setProperty("VLRFATURADO", comercioProdutoVO.asBigDecimalOrZero("VLRFATURADO").add(vlrFat));
                            comercioProdutoVO.setProperty("VLRLIQ", vlrLiq);
                            comercioProdutoVO.setProperty("VLRLIQFAT", vlrLiq);
                        }
                        // The settled total adds billed, transport and discount amounts, e.g. 600
                        // + 50 + 30 = 680, which is then compared to VALORSERVICO.
                        BigDecimal totApurado = comercioProdutoVO.asBigDecimalOrZero("VLRFATURADO")
                                .add(comercioProdutoVO.asBigDecimalOrZero("VLRTRANS"))
                                .add(comercioProdutoVO.asBigDecimalOrZero("VLRDESC"));
                        // Status: F when fully settled, P when still partial, A otherwise
                        if (!"D".equals(isMov)) {
                            // Transport compares VALORSERVICO to the total exactly, with no
                            // rounding.
                            if ("T".equals(isMov)) {
                                if (comercioProdutoVO.asBigDecimalOrZero("VALORSERVICO").compareTo(totApurado) == 0) {
                                    comercioProdutoVO.setProperty("STATUS", "F");
                                } else if (comercioProdutoVO.asBigDecimalOrZero("VALORSERVICO").compareTo(totApurado) > 0) {
                                    comercioProdutoVO.setProperty("STATUS", "P");
                                } else {
                                    comercioProdutoVO.setProperty("STATUS", "A");
                                }
                            } else {
                                // The full-billing branch rounds VALORSERVICO to 2 places only for
                                // the equality test, so 100.004 against a total of 100.00 yields
                                // F; the greater-than test below still uses the unrounded value.
                                if (BigDecimalUtil.getRounded(comercioProdutoVO.asBigDecimalOrZero("VALORSERVICO"), 2).compareTo(totApurado) == 0) {
                                    comercioProdutoVO.setProperty("STATUS", "F");
                                } else if (comercioProdutoVO.asBigDecimalOrZero("VALORSERVICO").compareTo(totApurado) > 0) {
                                    comercioProdutoVO.setProperty("STATUS", "P");
                                } else {
                                    comercioProdutoVO.setProperty("STATUS", "A");
                                }
                            }
                        }
                        itensEntity.setValueObject((EntityVO) comercioProdutoVO);
                    }
                }
                // Every input entry is returned, whether it was updated or newly created.
                contratos.add(faturamentoContratos);
            } else {
                // Remaining amount is the service value minus what is already billed, with null
                // billed taken as zero, e.g. 1000 - 400 = 600. getValorServ must not be null.
                BigDecimal vlrFat = faturamentoContratos.getValorServ().subtract(faturamentoContratos.getVlrFat() != null ? faturamentoContratos.getVlrFat() : BigDecimalUtil.ZERO_VALUE);
                historicoVO.setProperty("CONTRATO", faturamentoContratos.getNumContrato());
                historicoVO.setProperty("CODPARC", faturamentoContratos.getCodParc());
                historicoVO.setProperty("NOME", faturamentoContratos.getNome());
                historicoVO.setProperty("CODSERV", faturamentoContratos.getCodServ());
                historicoVO.setProperty("TIPCOBR", faturamentoContratos.getTipCobr());
                // Period text maps case-insensitively: Quinzenal to Q, Mensal to M, anything else,
                // including null, to F.
                historicoVO.setProperty("PERCOBRA", "Quinzenal".equalsIgnoreCase(faturamentoContratos.getPerConbr()) ? "Q" : "Mensal".equalsIgnoreCase(faturamentoContratos.getPerConbr()) ? "M" : "F");
                historicoVO.setProperty("VLRFATURADO", faturamentoContratos.getValorServ());
                historicoVO.setProperty("DATAINICIO", faturamentoContratos.getDataInicio());
                historicoVO.setProperty("DATAFINAL", faturamentoContratos.getDataFinal());
                historicoVO.setProperty("PESOTOTAL", faturamentoContratos.getPesoTotal());
                historicoVO.setProperty("TOTALSACAS", faturamentoContratos.getTotalSacas());
                historicoVO.setProperty("VALORSERVICO", faturamentoContratos.getValorServ());
                historicoVO.setProperty("VLRFATURADO", faturamentoContratos.getVlrFat());
                historicoVO.setProperty("VLRDESC", faturamentoContratos.getVlrDes());
                historicoVO.setProperty("VLRTRANSORIG", faturamentoContratos.getCodTransOrig());
                historicoVO.setProperty("CODTRANSORIG", faturamentoContratos.getQtdTransOrig());
                historicoVO.setProperty("VLRTRANS", faturamentoContratos.getVlrTrans());
                historicoVO.setProperty("VLRLIQ", vlrFat);
                historicoVO.setProperty("VLRLIQFAT", vlrFat);
                // The company comes from the contract record in TCSCON.
                historicoVO.setProperty("CODEMP",
                        NativeSql.getBigDecimal("CODEMP", "TCSCON", "NUMCONTRATO = :NUMCONTRATO",  faturamentoContratos.getNumContrato()));

                // F when nothing remains, A when neither billed nor transport is positive,
                // otherwise P. When the remainder is non-zero, getVlrFat and getVlrTrans must not
                // be null.
                if (BigDecimalUtil.ZERO_VALUE.compareTo(vlrFat) == 0) {
                    historicoVO.setProperty("STATUS", "F");
                } else if (BigDecimalUtil.ZERO_VALUE.compareTo(faturamentoContratos.getVlrFat()) >= 0 && BigDecimalUtil.ZERO_VALUE.compareTo(faturamentoContratos.getVlrTrans()) >= 0) {
                    historicoVO.setProperty("STATUS", "A");
                } else {
                    historicoVO.setProperty("STATUS", "P");
                }
                // Only tipoFat 1 stores E; every other value stores A.
                historicoVO.setProperty("TIPO", tipoFat == 1 ? "E" : "A");
                historicoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                dwfFacade.createEntity("ApuracaoContratoArmarzenagem", (EntityVO) historicoVO);
                // The generated key is read back after creation so the item row below can point to
                // it; the caller's object is updated with it too.
                faturamentoContratos.setCodFatCont(historicoVO.asBigDecimalOrZero("CODFATCONT"));
                contratos.add(faturamentoContratos);
            }
            // Transport always writes an item row keyed by the transport note. Other movements
            // write one only when getNuNota is positive, and getNuNota must not be null.
            if ("T".equals(isMov)) {
                DynamicVO itensVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ApuracaoContratoItens");
                // Falls back to the key just created when the input carried no positive
                // CODFATCONT.
                itensVO.setProperty("CODFATCONT", faturamentoContratos.getCodFatCont() != null &&  faturamentoContratos.getCodFatCont().compareTo(BigDecimalUtil.ZERO_VALUE) > 0 ?  faturamentoContratos.getCodFatCont() : historicoVO.asBigDecimalOrZero("CODFATCONT"));
                itensVO.setProperty("NUNOTA", faturamentoContratos.getCodTransOrig());
                itensVO.setProperty("VLRLIQFAT", faturamentoContratos.getQtdTransOrig());
                dwfFacade.createEntity("ApuracaoContratoItens", (EntityVO) itensVO);
            } else if (BigDecimalUtil.ZERO_VALUE.compareTo(faturamentoContratos.getNuNota()) < 0) {
                DynamicVO itensVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ApuracaoContratoItens");
                itensVO.setProperty("CODFATCONT",  faturamentoContratos.getCodFatCont() != null &&  faturamentoContratos.getCodFatCont().compareTo(BigDecimalUtil.ZERO_VALUE) > 0 ?  faturamentoContratos.getCodFatCont() : historicoVO.asBigDecimalOrZero("CODFATCONT"));
                itensVO.setProperty("NUNOTA", faturamentoContratos.getNuNota());
                itensVO.setProperty("VLRLIQFAT", faturamentoContratos.getVlrFat());
                dwfFacade.createEntity("ApuracaoContratoItens", (EntityVO) itensVO);
            }
        }
        return contratos;
    }

	/**
	 * Zero port and weighing numbers make the NUMNOTATRANS lookup below skip.
	 */
	public static JsonObject getFillContrato(EntityFacade entity, BigDecimal numContrato) throws Exception {
		return getFillContrato(entity, numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE);
	}

	public static JsonObject getFillContrato(EntityFacade entity, BigDecimal numContrato, BigDecimal numPort, BigDecimal numPesagem) throws Exception {
		// Only TIPOARM 'A' contracts qualify, and only the first match is used. With no match the
		// returned object is empty.
		Collection<DynamicVO> itens = entity.findByDynamicFinderAsVO(new FinderWrapper("ContratoArmazenagemGeral", "this.TIPOARM = 'A' AND " + "this.NUMCONTRATO = ?", new Object[]{numContrato}));

		JsonObject listTask = new JsonObject();

		if (!itens.isEmpty()) {
			DynamicVO contratoVO = itens.iterator().next();

			listTask.addProperty("NUMCONTRATO", contratoVO.asBigDecimal("NUMCONTRATO"));
			listTask.addProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
			listTask.addProperty("PADCLASS", contratoVO.asBigDecimal("PADCLASS"));

			// Only the first product linked to the contract supplies CODPROD and DECVLR.
			Collection<DynamicVO> listPrecoVO = contratoVO.asCollection("ProdutoServicoContrato2");
			if (!listPrecoVO.isEmpty()) {
				DynamicVO produtoContrato = listPrecoVO.iterator().next();
				if (produtoContrato != null && produtoContrato.asBigDecimalOrZero("Produto.CODPROD").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
					DynamicVO portariaVO = (DynamicVO) JapeFactory.getEntityFacade().findEntityByPrimaryKeyAsVO("Produto",
							new Object[]{produtoContrato.asBigDecimal("Produto.CODPROD")
					});
					listTask.addProperty("CODPROD", portariaVO.asBigDecimal("CODPROD"));
					listTask.addProperty("DECVLR", portariaVO.asBigDecimal("DECVLR"));
				}
			}
			// The transport note is looked up only when both port and contract are positive.
			if (BigDecimalUtil.ZERO_VALUE.compareTo(numPort) < 0 && BigDecimalUtil.ZERO_VALUE.compareTo(numContrato) < 0) {
				
				BigDecimal numNotaTrans = NativeSql.getBigDecimal("NUMNOTATRANS", "TGAPOI", "NUMCONTRATO = ? AND CODPORT = ?", new Object[]{numContrato ,numPort});
				// A missing transport note is reported as zero.
				listTask.addProperty("NUMNOTATRANS", BigDecimalUtil.getValueOrZero(numNotaTrans));
			
			}
		}
		return listTask;
	}

	/**
	 * Moves weighings from status G to D for the entry note behind the given note, using the
	 * highest NUNOTAORIG recorded in TGFVAR. The subquery is compared with =, so it must yield at
	 * most one NUMPESAGEM or the database raises an error.
	 */
	public static void atualizarPesagemNotaDeposito(BigDecimal nuNota) throws Exception {
		StringBuffer where = new StringBuffer();

		where.append("this.NUMPESAGEM = ( ");
		where.append("SELECT ");
		where.append(" I.NUMPESAGEM ");
		where.append("FROM ");
		where.append("\tTGAPESI I ");
		where.append("\tINNER JOIN TGAPES P ON(I.NUMPESAGEM = P.NUMPESAGEM) ");
		where.append("\tINNER JOIN TGFCAB C ON(I.NUNOTA = C.NUNOTA) ");
		where.append("WHERE ");
		where.append("\tI.NUNOTA = (SELECT MAX(V.NUNOTAORIG) FROM TGFVAR V WHERE V.NUNOTA = ?) ");
		where.append("\tAND P.STATUS = 'G' ");
		where.append("\tAND C.TIPMOV = 'N') ");


		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Collection<PersistentLocalEntity> pesagemEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("PesagemMultipla", where.toString() , new Object[] {nuNota}));

		if (!pesagemEntity.isEmpty()) {
			for (PersistentLocalEntity itemPesagem : pesagemEntity) {
				DynamicVO pesagemVO = (DynamicVO) itemPesagem.getValueObject();
	
				pesagemVO.setProperty("STATUS", "D");
				// Assigning the value object back is what persists the new status.
				itemPesagem.setValueObject((EntityVO) pesagemVO);
			}
		}
	}

	/**
	 * Bulk form of the weighing update for several notes. Only weighings in status G whose note
	 * has TIPMOV 'N' change to D.
	 */
	public static void atualizarPesagem(Collection<BigDecimal> listNuNota) throws Exception {
		StringBuffer where = new StringBuffer();

		where.append("this.NUMPESAGEM  ");
		where.append("IN ( SELECT   ");
		where.append("\t\t\tI.NUMPESAGEM  ");
		where.append("\t\tFROM  ");
		where.append("\t\t\tTGAPESI I,  ");
		where.append("\t\t\tTGFCAB CAB  ");
		where.append("\t\tWHERE  ");
		where.append("\t\t\tI.NUNOTA = CAB.NUNOTA  ");
		where.append("\t\t\tAND CAB.NUNOTA IN( " + UsuarioUtil.buildJDBCParamListValues(listNuNota) + " )  ");
		where.append("\t\t\tAND STATUS = 'G'  ");
		where.append("\t\t\tAND CAB.TIPMOV = 'N'  ");
		where.append("\t)");

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// The note numbers are written into the SQL text, so no bind parameters are passed.
		Collection<PersistentLocalEntity> pesagemEntity = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("PesagemMultipla", where.toString(), new Object[]{}));

		if (!pesagemEntity.isEmpty()) {
			for (PersistentLocalEntity itemPesagem : pesagemEntity) {
				DynamicVO pesagemVO = (DynamicVO) itemPesagem.getValueObject();
				pesagemVO.setProperty("STATUS", "D");
				itemPesagem.setValueObject((EntityVO) pesagemVO);
			}
		}
	}

	public static BigDecimal createNotasFaturamento(String notasGeradas, BigDecimal codTipOper, String serie, String dtEmissao, int chkTipFat,  BigDecimal numContrato, Timestamp dataInicio, Timestamp dataFinal, BigDecimal codServ, BigDecimal valorServ, BigDecimal pesoTotal, BigDecimal nfOrig, BigDecimal nuNota , Map<BigDecimal, BigDecimal> itensEditados, CentralItemNota centralItem, CACHelper cacHelper, ImpostosHelpper impHelper, String tipCob, String TipapurPer) throws Exception, ParseException, PersistenceException {
		Date ultRef = null;

		if(chkTipFat == 1){
			//Export/Recep
			ultRef = NativeSql.getTimestamp("DTREFEXPREC", "TCSCON", "NUMCONTRATO = :NUMCONTRATO", numContrato);
		} else if(chkTipFat == 2) {
			ultRef = NativeSql.getTimestamp("DTREFARMAZE", "TCSCON", "NUMCONTRATO = :NUMCONTRATO", numContrato);
		} else {
			ultRef = TimeUtils.getNow();
		}
		
		if(ultRef == null) {
			ultRef = NativeSql.getTimestamp("DTCONTRATO", "TCSCON", "NUMCONTRATO = :NUMCONTRATO", numContrato);
		}
		
		// A missing start date becomes the current time.
		if(dataInicio == null){
			dataInicio = new Timestamp(System.currentTimeMillis());
		}

		NotaGerada nota = new NotaGerada();
		nota.setNumContrato(numContrato);
		nota.setDataInicio(dataInicio != null ? dataInicio : TimeUtils.getNow());
		// A missing end date becomes the current time.
		nota.setDataFinal(dataFinal != null ? dataFinal : TimeUtils.getNow());
		nota.setCodTop(codTipOper);
		nota.setSerie(serie);
		nota.setDtEmissao(dtEmissao);
		nota.setChkTipFat(chkTipFat);
		nota.setCodProd(codServ);
		nota.setNuNota(nuNota);
		// The total field carries pesoTotal rounded to 2 decimal places.
		nota.setVlrTotal(BigDecimalUtil.getRounded(pesoTotal, 2));
		nota.setVlrUnitario(valorServ);
		nota.setNfOrig(nfOrig);
		nota.setItensEditados(itensEditados);
		nota.setTipCob(tipCob);
		nota.setTipApurPerc(TipapurPer);

		DynamicVO dyVO = gerarNotaExpRecp(centralItem, cacHelper, impHelper, nota, valorServ, pesoTotal);
		// The returned value is the NUNOTA of the note built by gerarNotaExpRecp.
		BigDecimal ultNota = dyVO.asBigDecimal("NUNOTA");
		
		return ultNota;
	}

    /**
     * Releases each id in laudos or reports why it cannot be released. The caller's collection is
     * changed: on return it holds only the ids set to STATUS "L". All problems go into one
     * "mensagem" element, which is added even when empty. Any exception goes to
     * SPBeanUtils.throwExceptionRollingBack with the session context.
     */
    public static void confirmaAprovacaoLaudos(SessionContext context, ServiceContext ctx, JdbcWrapper jdbc, EntityFacade dwfFacade, Collection<BigDecimal> laudos) throws Exception {
        try {
            // Ids returned here are dropped first, so they never reach the approval checks below.
            Collection<BigDecimal> idlaudoSemResultado = ArmazensGeraisHelper.checarStatusLaudo(dwfFacade, laudos);
            StringBuffer msgError = new StringBuffer();
            Collection<BigDecimal> idlaudoReprovados = new ArrayList<>();
            //Se existir Laudo sem Resultado, será enviado mensagem de erro e Laudo não será liberado.
            if (!idlaudoSemResultado.isEmpty()) {
                msgError.append(TODAS_AS_CARACTERISTICAS_DEVEM_TER_RESULTADOS_VERIFIQUE_O_S_LAUDO_S);
                Iterator<BigDecimal> it = idlaudoSemResultado.iterator();
                while (it.hasNext()) {
                    BigDecimal vo = it.next();
                    laudos.remove(vo);
                    idlaudoReprovados.add(vo);
                    msgError.append(vo);
                    if (it.hasNext()) {
                        msgError.append(", ");
                    }
                }
                // Each message block is the bundle text, the ids separated by ", ", then "]". For
                // ids 10 and 12 this gives the text followed by "10, 12]".
                msgError.append("]");
            }
            if (!laudos.isEmpty()) {
                Collection<BigDecimal> idlaudoAguarLiberacao = ArmazensGeraisHelper.checarLaudoAprovados(dwfFacade, laudos);
                //Se não existir laudo ainda não aprovados, tudo OK
                if (!idlaudoAguarLiberacao.isEmpty()) {
                    AuthenticationInfo authenticationInfo = (AuthenticationInfo) ctx.getAutentication();
                    // Ids returned by laudosAprovadosForaPadrao for the logged user. Each becomes
                    // "E" only when verificaSeAindaExigeLiberacao returns zero or less; otherwise
                    // it is reported and its status is left unchanged.
                    Collection<BigDecimal> idlaudoAprovados = ArmazensGeraisHelper.laudosAprovadosForaPadrao(jdbc, dwfFacade, laudos, authenticationInfo.getUserID());
                    if (!idlaudoAprovados.isEmpty()) {
                        Collection<PersistentLocalEntity> buscaIteEntity = dwfFacade.findByDynamicFinder(new FinderWrapper("LaudoClassificacao", " this.NUCLL inCollection[0]",
                                new Object[]{idlaudoAprovados}));
                        for (PersistentLocalEntity updIte : buscaIteEntity) {
                            DynamicVO updIteVO = (DynamicVO) updIte.getValueObject();
                            if (ArmazensGeraisHelper.verificaSeAindaExigeLiberacao(updIteVO.asBigDecimal("NUCLL"), dwfFacade).compareTo(BigDecimalUtil.ZERO_VALUE) <= 0) {
                                updIteVO.setProperty("STATUS", "E");
                                updIte.setValueObject((EntityVO) updIteVO);
                            } else {
                                msgError.append(EXISTEM_LAUDOS_AGUARDANDO_APROVACAO_VERIFIQUE_O_S_LAUDO_S + updIteVO.asBigDecimal("NUCLL") + "]");
                            }
                        }
                    }
                    // Handled ids leave both collections, so they are neither refused below nor
                    // set to "L" later. This includes the ones just reported as still awaiting
                    // release.
                    idlaudoAguarLiberacao.removeAll(idlaudoAprovados);
                    laudos.removeAll(idlaudoAprovados);
                    // Whatever still awaits release is refused: it is removed from laudos and
                    // listed in the message.
                    if (!idlaudoAguarLiberacao.isEmpty()) {
                        msgError.append(EXISTEM_LAUDOS_AGUARDANDO_APROVACAO_VERIFIQUE_O_S_LAUDO_S);
                        Iterator<BigDecimal> it = idlaudoAguarLiberacao.iterator();
                        while (it.hasNext()) {
                            BigDecimal vo = it.next();
                            laudos.remove(vo);
                            idlaudoReprovados.add(vo);
                            msgError.append(vo);
                            if (it.hasNext()) {
                                msgError.append(", ");
                            }
                        }
                        msgError.append("]");
                    }
                }
            }
            /* Caso os laudos não estejam reprovados, será setado o status Liberado no campo STATUS.*/
            if (!laudos.isEmpty()) {
                // Only ids that passed every check are still here.
                Collection<PersistentLocalEntity> buscaIteEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("LaudoClassificacao", " this.NUCLL inCollection[0]", new Object[]{laudos}));
                for (PersistentLocalEntity updIte : buscaIteEntity) {
                    DynamicVO updIteVO = (DynamicVO) updIte.getValueObject();
                    updIteVO.setProperty("STATUS", "L");
                    updIte.setValueObject((EntityVO) updIteVO);
                }
            }
            Element msg = new Element("mensagem");
            msg.setText(msgError.toString());
            ctx.getBodyElement().addContent(msg);
        } catch (Exception e) {
            SPBeanUtils.throwExceptionRollingBack(e, context);
        }
    }

    /**
     * Clears the weighing and laudo links of a note. tipMov must not be null, since
     * String.indexOf(null) throws. The jdbc argument is replaced by the facade's wrapper and a
     * session is opened on it. A null or non-positive nuNota changes nothing.
     */
    public static void atualizarPesagem(BigDecimal nuNota, String tipMov, EntityFacade dwfFacade, JdbcWrapper jdbc) throws Exception {
        BigDecimal numPesagem = BigDecimalUtil.ZERO_VALUE;
        jdbc = dwfFacade.getJdbcWrapper();
        jdbc.openSession();
        boolean isNFDeposito = false;
        if (nuNota != null && nuNota.compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
            Collection<BigDecimal> nuNotasOrig = new ArrayList<>();
            // For tipMov "1", links in CompraVendavariosPedido mark a deposit note, and their
            // NUNOTAORIG values are processed instead of nuNota.
            if ("1".indexOf(tipMov) == 0) {
                Collection<PersistentLocalEntity> nuNotasOrigEntity = dwfFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTA = ? ", new Object[]{nuNota}));
                if (!nuNotasOrigEntity.isEmpty()) {
                    for (PersistentLocalEntity nuNotaOrigEntity : nuNotasOrigEntity) {
                        DynamicVO nuNotaOrigVO = (DynamicVO) nuNotaOrigEntity.getValueObject();
                        nuNotasOrig.add(nuNotaOrigVO.asBigDecimal("NUNOTAORIG"));
                    }
                    isNFDeposito = true;
                }
            }
            // Without origin links the note itself is processed, and isNFDeposito stays false.
            if (nuNotasOrig.isEmpty()) {
                nuNotasOrig.add(nuNota);
            }
            for (BigDecimal nuNotaOrig : nuNotasOrig) {
                Collection<PersistentLocalEntity> pesagemItensEntity = new ArrayList<>();
                pesagemItensEntity = dwfFacade.findByDynamicFinder(new FinderWrapper("ItensPesagem", "this.NUNOTA = ? ", new Object[]{nuNotaOrig}));
                // Matches any substring of "N-1-2-3", so the codes N, 1, 2 and 3. Other codes skip
                // the weighing part but still reach the laudo part.
                if ("N-1-2-3".indexOf(tipMov) > -1) {
                    if (!pesagemItensEntity.isEmpty()) {
                        for (PersistentLocalEntity itemPesagem : pesagemItensEntity) {
                            DynamicVO pesagemVO = (DynamicVO) itemPesagem.getValueObject();
                            // Only the last item's NUMPESAGEM is kept, and the value is not reset
                            // between origin notes.
                            numPesagem = pesagemVO.asBigDecimalOrZero("NUMPESAGEM");
                            // A deposit note leaves the items linked to the origin note; only
                            // other movements clear NUNOTA.
                            if (!isNFDeposito) {
                                pesagemVO.setProperty("NUNOTA", null);
                                itemPesagem.setValueObject((EntityVO) pesagemVO);
                            }
                        }
                    }
                    if (BigDecimalUtil.ZERO_VALUE.compareTo(numPesagem) < 0) {
                        Collection<DynamicVO> pesagemItensVO = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItensPesagem", "this.NUMPESAGEM = ? ", new Object[]{numPesagem}));
                        if (!pesagemItensVO.isEmpty()) {
                            // The weighing is updated only when none of its items still points to
                            // a note (NUNOTA above zero), or for deposit notes regardless.
                            boolean isVoltaStatus = true;
                            for (DynamicVO itemPesagem : pesagemItensVO) {
                                if (itemPesagem.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimalUtil.ZERO_VALUE) > 0) {
                                    isVoltaStatus = false;
                                }
                            }
                            if (isVoltaStatus || isNFDeposito) {
                                Collection<PersistentLocalEntity> pesagemEntity = dwfFacade.findByDynamicFinder(new FinderWrapper("PesagemMultipla", "this.NUMPESAGEM = ? ", new Object[]{numPesagem}));
                                if (!pesagemEntity.isEmpty()) {
                                    for (PersistentLocalEntity itemPesagem : pesagemEntity) {
                                        DynamicVO pesagemVO = (DynamicVO) itemPesagem.getValueObject();
                                        if (isNFDeposito) {
                                            // "G" is set only when no other note derived from the
                                            // same origin note remains; otherwise the status is
                                            // left as it was.
                                            Collection<PersistentLocalEntity> varEntity = dwfFacade.findByDynamicFinder(new FinderWrapper("CompraVendavariosPedido", "this.NUNOTAORIG = ? AND this.NUNOTA <> ? ", new Object[]{nuNotaOrig, nuNota}));
                                            if (varEntity.size() == 0) {
                                                pesagemVO.setProperty("STATUS", "G");
                                            }
                                        } else {
                                            // For non-deposit notes the weighing always goes back
                                            // to "A".
                                            pesagemVO.setProperty("STATUS", "A");
                                        }
                                        itemPesagem.setValueObject((EntityVO) pesagemVO);
                                    }
                                }
                            }
                        }
                    }
                }

                Collection<PersistentLocalEntity> laudoEntity = dwfFacade.findByDynamicFinder(new FinderWrapper("LaudoClassificacao", "this.NUNOTA = ? ", new Object[]{nuNotaOrig}));
                // Deposit notes keep their laudos linked; otherwise the note link, NOTAROMANEIO,
                // PESOBRUTO and TARA are cleared.
                if (!laudoEntity.isEmpty() && !isNFDeposito) {
                    for (PersistentLocalEntity itemLaudo : laudoEntity) {
                        DynamicVO laudoVO = (DynamicVO) itemLaudo.getValueObject();
                        laudoVO.setProperty("NUNOTA", null);
                        laudoVO.setProperty("NOTAROMANEIO", null);
                        laudoVO.setProperty("PESOBRUTO", null);
                        laudoVO.setProperty("TARA", null);
                        itemLaudo.setValueObject((EntityVO) laudoVO);
                    }
                }
            }
        }
    }

    /**
     * Deletes the TGAFXC row linked to nuNotaOrigem through either NUNOTA or NUNOTADC, on the
     * caller's jdbc session. If several rows match, only the last one read is deleted; with no row
     * nothing changes.
     */
    public static void atualizarFixacao(BigDecimal nuNotaOrigem, EntityFacade dwfFacade, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet rset = null;
        try {
            sql = new NativeSql(jdbc);
            BigDecimal notaFixacao = null;
            BigDecimal fixacao = null;
            BigDecimal notaDC = null;
            sql.appendSql(" SELECT NUFXC, nullValue(NUNOTA,0) NUNOTA, nullValue(NUNOTADC,0) NUNOTADC FROM TGAFXC WHERE (NUNOTA = ? OR NUNOTADC = ? ) ");
            sql.addParameter(nuNotaOrigem);
            sql.addParameter(nuNotaOrigem);
            rset = sql.executeQuery();
            if (rset != null) {
                // The loop keeps only the last row's values.
                while (rset.next()) {
                    fixacao = rset.getBigDecimal("NUFXC");
                    notaDC = rset.getBigDecimal("NUNOTADC");
                    notaFixacao = rset.getBigDecimal("NUNOTA");
                }
            }

            if (fixacao != null) {
                NativeSql sqlFixacao = null;
                try {
                    sqlFixacao = new NativeSql(jdbc);
                    sqlFixacao.appendSql(" DELETE FROM TGAFXC WHERE NUFXC = :NUFIXACAO ");
                    sqlFixacao.setNamedParameter("NUFIXACAO", fixacao);
                    sqlFixacao.executeUpdate();
                } finally {
                    NativeSql.releaseResources(sqlFixacao);
                    sqlFixacao = null;
                }

            }
        } finally {
            NativeSql.releaseResources(sql);
            sql = null;
            JdbcUtils.closeResultSet(rset);
        }
    }

    /**
     * Detaches the settlement from its fixation by setting NUACERTO to 0, which keeps the TGAFXC
     * row. As in atualizarFixacao, only the last matching row is changed.
     */
    public static void atualizarAcertoFixacao(BigDecimal nuAcerto, EntityFacade dwfFacade, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet rset = null;
        try {
            sql = new NativeSql(jdbc);
            BigDecimal fixacao = null;

            sql.appendSql(" SELECT NUFXC, nullValue(NUNOTA,0) NUNOTA, nullValue(NUNOTADC,0) NUNOTADC FROM TGAFXC WHERE NUACERTO = ? ");
            sql.addParameter(nuAcerto);
            rset = sql.executeQuery();
            if (rset != null) {
                while (rset.next()) {
                    fixacao = rset.getBigDecimal("NUFXC");
                }
            }

            if (fixacao != null) {
                NativeSql sqlFixacao = null;
                sqlFixacao = new NativeSql(jdbc);
                sqlFixacao.appendSql(" UPDATE TGAFXC SET NUACERTO = 0 WHERE NUFXC = :NUFIXACAO ");
                sqlFixacao.setNamedParameter("NUFIXACAO", fixacao);
                sqlFixacao.executeUpdate();
            }
        } finally {
            NativeSql.releaseResources(sql);
            sql = null;
        }
    }

    /**
     * Counts TGARPO rows of the vehicle in status A, I, P or R. Opens and closes its own session.
     */
    public static BigDecimal getMovimentoPortaria(BigDecimal codVeic) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rset = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            BigDecimal qntMov = BigDecimalUtil.ZERO_VALUE;
            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT COUNT(*) AS TOTAL FROM TGARPO WHERE CODVEIC = :CODVEIC AND  STATUS IN ('A','I','P','R') ");
            sql.setNamedParameter("CODVEIC", codVeic);
            rset = sql.executeQuery();
            if (rset.next()) {
                qntMov = rset.getBigDecimal("TOTAL");
            }
            return qntMov;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rset);

        }
    }

    /**
     * Builds one JSON object per row with the values as strings; CARACTERISTICA is exposed as
     * NOMECLC. When addNull is true the query must also select RESULTADO and NUCLL, or getString
     * throws SQLException. Returns null, never an empty array, for a null result set or no rows.
     * The result set is read to the end but not closed here.
     */
    public static JsonArray buildCaracteristicasAnalizaveis(ResultSet rset, boolean addNull) throws SQLException {
        if (rset != null) {
            JsonArray listTaskArray = new JsonArray();
            while (rset.next()) {
                JsonObject listTask = new JsonObject();
                listTask.addProperty("CODCLC", rset.getString("CODCLC"));
                listTask.addProperty("CODCLT", rset.getString("CODCLT"));
                listTask.addProperty("NOMECLC", rset.getString("CARACTERISTICA"));
                listTask.addProperty("MINIMO", rset.getString("MINIMO"));
                listTask.addProperty("MAXIMO", rset.getString("MAXIMO"));
                listTask.addProperty("FORMULADESC", rset.getString("FORMULADESC"));
                listTask.addProperty("DESCONTAR", rset.getString("DESCONTAR"));
                listTask.addProperty("OBRIGATORIO", rset.getString("OBRIGATORIO"));
                listTask.addProperty("OBSERVACAO", rset.getString("OBSERVACAO"));
                if (addNull) {
                    listTask.addProperty("RESULTADO", rset.getString("RESULTADO"));
                    listTask.addProperty("NUCLL", rset.getString("NUCLL"));
                }

                listTaskArray.add(listTask);
            }
            return listTaskArray.size() > 0 ? listTaskArray : null;
        }
        return null;
    }

    /**
     * Deletes only the newest history entry (highest CODHIST) where the note is the entry or the
     * exit note. Opens and closes its own session.
     */
    public static void deletarHistoricoTrans(BigDecimal nuNota) throws Exception {

        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rset = null;

        try {

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT MAX(H.CODHIST) AS CODHIST " +
                    "FROM TGAHTP H WHERE H.NUNOTAENT = :NOTA OR H.NUNOTASAI = :NOTA");
            sql.setNamedParameter("NOTA", nuNota);
            rset = sql.executeQuery();
            if (rset.next()) {
                BigDecimal codHist = rset.getBigDecimal("CODHIST");
                // MAX yields one row holding null when nothing matches, hence this check.
                if (codHist != null) {

                    NativeSql deleteFilaCancelamento = null;

                    try {
                        deleteFilaCancelamento = new NativeSql(jdbc);
                        deleteFilaCancelamento.appendSql("DELETE FROM TGAHTP WHERE CODHIST = :CODHIST");
                        deleteFilaCancelamento.setNamedParameter("CODHIST", codHist);

                        deleteFilaCancelamento.executeUpdate();
                    } finally {
                        NativeSql.releaseResources(deleteFilaCancelamento);
                    }
                }
            }

        } finally {
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);

        }
    }

    /**
     * Rounds valor to a whole number according to the numeric parameter
     * mgearmazem.contratos.arred.valores. The cast fails if that parameter is not a BigDecimal. A
     * value other than 1, 2 or 3 returns valor as is.
     */
    public static BigDecimal getTruncarValores(BigDecimal valor, int numCasas) throws Exception {
        BigDecimal valorArr = valor;
        int paramDescricaoNFSe = ((BigDecimal) MGECoreParameter.getParameter("mgearmazem.contratos.arred.valores")).intValue();

        if (paramDescricaoNFSe == 1) {
            // Rounding mode 0 is BigDecimal.ROUND_UP, away from zero: 10.2 gives 11 and -10.2
            // gives -11.
            valorArr = valor.setScale(0, 0);
        } else if (paramDescricaoNFSe == 2) {
            valorArr = BigDecimalUtil.getRounded(valor, 0);
        } else if (paramDescricaoNFSe == 3) {
            // Rounding mode 1 is BigDecimal.ROUND_DOWN, toward zero: 10.8 gives 10 and -10.8 gives
            // -10.
            valorArr = valor.setScale(0, 1);
        }

        return valorArr;
    }

    /**
     * Same as the full overload with tiposQuebra null.
     */
    public static JasperPrint gerarJasperPrint(ServiceContext ctx, EntityFacade dbcWrapper, JdbcWrapper jdbc, final BigDecimal numContrato, final BigDecimal codEmp, Boolean projetarQuebraTecnica, Timestamp dataProjetada) throws Exception {
        return gerarJasperPrint(ctx, dbcWrapper, jdbc, numContrato, codEmp, null, projetarQuebraTecnica, dataProjetada);
    }

    public static JasperPrint gerarJasperPrint(ServiceContext ctx, EntityFacade dbcWrapper, JdbcWrapper jdbc, final BigDecimal numContrato, final BigDecimal codEmp, final String tiposQuebra, Boolean projetarQuebraTecnica, Timestamp dataProjetada) throws Exception {
        String relatorioDIR = "";
        relatorioDIR = "WEB-INF/resources/reports/EXTRATOMOVARMAZEM.jrxml";


        byte[] templateFile = FileUtil.readStream(ctx.getServletContext().getResourceAsStream(relatorioDIR)).getBytes();
        Collection<byte[]> colecaoArquivos = new ArrayList<>();
        colecaoArquivos.add(templateFile);

        JasperReportsUtils.JasperReportProfile reportProfile = new JasperReportsUtils.JasperReportProfile();
        reportProfile.environment = ApplicationProfileManager.getInstance().isJivaW()
                ? JasperReportsUtils.JasperReportProfile.Environment.JIVA
                : JasperReportsUtils.JasperReportProfile.Environment.MELDARIA;

        Map<String, Object> parameters = buildMapParameters(dbcWrapper, jdbc, numContrato, codEmp,
                tiposQuebra, projetarQuebraTecnica, dataProjetada);

        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");
        // DTCONTRATO and TIPOQUEBRASIGLA must be present in parameters, or toString throws
        // NullPointerException. Only the leading yyyy-MM-dd is parsed and trailing text is
        // ignored, so a Timestamp string with a time after the date gives midnight of that day.
        Date data = formato.parse((parameters.get("DTCONTRATO").toString()));

        JRBeanCollectionDataSource ds = new JRBeanCollectionDataSource(buildQuebrasDataSource(numContrato,
                                                        parameters.get("TIPOQUEBRASIGLA").toString(), data, projetarQuebraTecnica, dataProjetada));

        HttpSession sessionMain = ctx.getHttpRequest().getSession();

        InputStream streamModelo = sessionMain.getServletContext().getResourceAsStream(relatorioDIR);

        // The report is compiled from the jrxml on every call; nothing is cached.
        JasperReport report = JasperReportsUtils.compileReport(JRXmlLoader.load(streamModelo));
        JasperPrint jasper = JasperFillManager.fillReport(
                report, parameters, ds);

        return jasper;
    }

    /**
     * One list item is a single-quoted literal with quotes escaped by doubling, an optional
     * negative integer or decimal, or the literal token ${NULL}. LISTA_SQL below accepts one or
     * more such items separated by commas, with any surrounding whitespace, and the whole string
     * must match.
     */
    private static final String ITEM_LISTA_SQL = "(?:'(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?|\\$\\{NULL\\})";

    private static final Pattern LISTA_SQL = Pattern.compile( "\\s*" + ITEM_LISTA_SQL + "\\s*(?:,\\s*" + ITEM_LISTA_SQL + "\\s*)*" );

    /**
     * Rejects any list that is not made only of LISTA_SQL items, so the text can be pasted into an
     * IN (...) clause. Null and empty input come back unchanged. For example "'R', 'T'" and "1,
     * -2.5, ${NULL}" pass, while "'R'); x" throws IllegalArgumentException.
     */
    private static String validarListaSql(String lista) {
        if (lista == null || lista.isEmpty()) {
            return lista;
        }
        if (!LISTA_SQL.matcher( lista ).matches()) {
            throw new IllegalArgumentException( "Lista de valores inválida: " + lista );
        }
        return lista;
    }

    /**
     * Builds the Jasper parameter map for one contract. Contract data comes from the first row of
     * "contrato", and totals come from the last row of each movement list. An empty "contrato"
     * array fails with CORE_E07051.
     */
    private static Map<String, Object> buildMapParameters(EntityFacade dwfFacade, JdbcWrapper jdbc, BigDecimal numContrato, BigDecimal codEmp, String tiposQuebra, Boolean projetarQuebraTecnica, Timestamp dataProjetada) throws Exception {
        BigDecimal totalQuebra = BigDecimalUtil.ZERO_VALUE;
        Map<String, Object> parameters = new HashMap<>();
        JsonObject list = getMovimentacao( jdbc, dwfFacade, numContrato, null, tiposQuebra, projetarQuebraTecnica, dataProjetada );
        JsonObject apuracoesFaturarServico = null;
        JsonObject apuracoesFaturarArmazenagem = null;

        if (list.getAsJsonArray( "contrato" ).size() > 0) {

            DynamicVO empresaVO = ( DynamicVO ) dwfFacade.findEntityByPrimaryKeyAsVO( "Empresa", new Object[]{ codEmp } );
            parameters.put( "NOMEEMPRESA", empresaVO.asString( "NOMEFANTASIA" ) );
            parameters.put( "EMPRAZAOSOCIAL", empresaVO.asString( "RAZAOSOCIAL" ) );
            parameters.put( "CGC", empresaVO.asString( "CGC" ) );

            JsonArray listQuebrasss = list.getAsJsonArray( "contrato" );
            JsonObject infContrato = listQuebrasss.get( 0 ).getAsJsonObject();
            parameters.put( "PARCEIRO", infContrato.get( "NOMEPARC" ).getAsString() );
            parameters.put( "CNPJ", infContrato.get( "CGC_CPF" ).getAsString() );
            parameters.put( "INCRICAO", infContrato.get( "INSCESTADNAUF" ).isJsonNull() ? "" : infContrato.get( "INSCESTADNAUF" ).getAsString() );
            parameters.put( "ENDERECO", infContrato.get( "NOMEEND" ).getAsString() );
            parameters.put( "CONTRATO", infContrato.get( "NUMCONTRATO" ).getAsBigDecimal() );
            parameters.put( "PRODUTO", infContrato.get( "DESCRPROD" ).getAsString() );
            parameters.put( "SAFRA", infContrato.get( "DESCRSAFRA" ).isJsonNull() ? "" : infContrato.get( "DESCRSAFRA" ).getAsString() );
            parameters.put( "TIPOQUEBRASIGLA", infContrato.get( "TIPQUEBRA" ).getAsString() );
            parameters.put( "TIPISENCAO", infContrato.get( "TIPISENCAO" ).getAsString() );
            parameters.put( "TIPOQUEBRA", getLabelTipoQuebra( infContrato.get( "TIPQUEBRA" ).getAsString() ) );
            // Missing fields become strings: "0" days of exemption here, the localized "no" for
            // COBRARPROP, and "" for the other optional fields.
            parameters.put( "DIASISEN", infContrato.get( "DIACARENC" ).isJsonNull() ? "0" : infContrato.get( "DIACARENC" ).getAsString() );
            parameters.put( "COBRARPROP", infContrato.get( "COBPROQUE" ).isJsonNull() ? NAO : infContrato.get( "COBPROQUE" ).getAsString() );

            // For type "M" the contract's QUEBRA value is shown as the standard humidity, and the
            // QUEBRA parameter is left null.
            if ("M".equals( infContrato.get( "TIPQUEBRA" ).getAsString() )) {
                parameters.put( "QUEBRA", null );
                parameters.put( "UMIDPAD", infContrato.get( "QUEBRA" ).isJsonNull() ? "" : infContrato.get( "QUEBRA" ).getAsString() );
            } else {
                parameters.put( "QUEBRA", validJson( infContrato.get( "QUEBRA" ) ) );
                parameters.put( "UMIDPAD", infContrato.get( "UMIDPAD" ).isJsonNull() ? "" : infContrato.get( "UMIDPAD" ).getAsString() );
            }

            parameters.put( "DTCONTRATO", infContrato.get( "DTCONTRATO" ).isJsonNull() ? "" : infContrato.get( "DTCONTRATO" ).getAsString() );
            parameters.put( "PERDESC", infContrato.get( "PERDESC" ).isJsonNull() ? "" : infContrato.get( "PERDESC" ).getAsString() );
            parameters.put( "QTDEPREVISTA", infContrato.get( "QTDEPREVISTA" ).isJsonNull() ? "" : infContrato.get( "QTDEPREVISTA" ).getAsString() );
            parameters.put( "DEFTIPA", infContrato.get( "DEFTIPA" ).isJsonNull() ? "" : getTipoArmazenamento( infContrato.get( "DEFTIPA" ).getAsString() ) );
            parameters.put( "IDENTINSCESTAD", infContrato.get( "IDENTINSCESTAD" ).isJsonNull() ? "" : infContrato.get( "IDENTINSCESTAD" ).getAsString() );
            parameters.put( "PROJETAR_QUEBRA_TECNICA", projetarQuebraTecnica );
            parameters.put( "DATA_PROJETADA", dataProjetada );
            JsonObject quebras = getInfoFatContQuebraTec( numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, tiposQuebra, projetarQuebraTecnica, dataProjetada );
            JsonArray listQuebras = quebras.getAsJsonArray( "contrato" );
            BigDecimal qtd = BigDecimalUtil.ZERO_VALUE;
            String tipoQuebra = infContrato.get( "TIPQUEBRA" ).getAsString();

            if (!listQuebras.isJsonNull() && listQuebras.size() > 0) {
                JsonObject ultQuebra = listQuebras.get( 0 ).getAsJsonObject();

                if ("R".equals( tipoQuebra )) {
                    qtd = ultQuebra.get( "SALDO" ).getAsBigDecimal();
                } else if ("T".equals( tipoQuebra )) {
                    qtd = ultQuebra.get( "VALORQUEBRA" ).getAsBigDecimal();
                } else if ("B".equals( tipoQuebra )) {
                    qtd = ultQuebra.get( "TOTALQUEBRATRANS" ).getAsBigDecimal();
                } else {
                    // Only types other than R, T and B fill the humidity parameters: exit, entry,
                    // weighted average and humidity balance.
                    if (!ultQuebra.isJsonNull()) {
                        parameters.put( "UMIMEDSAID", validJson( ultQuebra.get( "UNIMEDSAIDA" ) ) );
                        parameters.put( "UMIMEDENTR", validJson( ultQuebra.get( "UNIMEDENTRA" ) ) );
                        parameters.put( "UMIMEDPOND", validJson( ultQuebra.get( "MEDIAPONDER" ) ) );
                        parameters.put( "SALDOUMIDA", validJson( ultQuebra.get( "TOTALQUEBRA" ) ) );
                    }

                    qtd = ultQuebra.get( "TOTALQUEBRA" ).getAsBigDecimal();
                }
            }

            JsonArray listEntradas = list.getAsJsonArray( "entradasList" );
            JsonArray listSaidas = list.getAsJsonArray( "saidasList" );
            JsonArray listQuebrass = list.getAsJsonArray( "quebraTecList" );
            JsonArray listArmazem = list.getAsJsonArray( "armazemList" );
            JsonArray listServico = list.getAsJsonArray( "kitServicoList" );
            JsonArray listPedidos = list.getAsJsonArray( "pedidosList" );
            JsonArray vinculoList = list.getAsJsonArray( "vinculoList" );
            // Only the last row is read. Entries, outputs, orders, losses and links are each taken
            // from its TOTAL... field, and an absent or empty list counts as zero.
            BigDecimal qtdE = ( listEntradas != null && listEntradas.size() > 0 ) ? listEntradas.get( listEntradas.size() - 1 ).getAsJsonObject().get( "TOTALENTRADAS" ).getAsBigDecimal() : BigDecimalUtil.ZERO_VALUE;
            BigDecimal qtdS = ( listSaidas != null && listSaidas.size() > 0 ) ? listSaidas.get( listSaidas.size() - 1 ).getAsJsonObject().get( "TOTALSAIDAS" ).getAsBigDecimal() : BigDecimalUtil.ZERO_VALUE;
            BigDecimal qtdA = BigDecimalUtil.ZERO_VALUE;
            BigDecimal qtdK = BigDecimalUtil.ZERO_VALUE;
            BigDecimal totalVlrLiqApFatServico = BigDecimalUtil.ZERO_VALUE;
            BigDecimal totalVlrLiqApFatArmazenagem = BigDecimalUtil.ZERO_VALUE;
            BigDecimal qtdVinculadaApFatServico = BigDecimalUtil.ZERO_VALUE;
            BigDecimal qtdVinculadaApFatArmazenagem = BigDecimalUtil.ZERO_VALUE;
            Boolean isValidServico = MGECoreParameter.getParameterAsBoolean( "mgearmazem.vinculo.exp.arm.saldo" );
            Boolean vinculaServFatSaldo = MGECoreParameter.getParameterAsBoolean( "mgearmazem.vincula.serv.fat.saldo" );

            // When mgearmazem.vinculo.exp.arm.saldo is on, storage and service stay zero and do
            // not reduce SALDO. Otherwise each loop keeps the TOTALARMAZEM / TOTALKITSERV of the
            // last row that has it.
            if (!isValidServico) {
                if (listArmazem != null && listArmazem.size() > 0) {
                    for (JsonElement obj : listArmazem) {
                        if (obj.getAsJsonObject() != null && obj.getAsJsonObject().get( "TOTALARMAZEM" ) != null) {
                            qtdA = obj.getAsJsonObject().get( "TOTALARMAZEM" ).getAsBigDecimal();
                        }
                    }
                }
                if (listServico != null && listServico.size() > 0) {
                    for (JsonElement obj : listServico) {
                        if (obj.getAsJsonObject() != null && obj.getAsJsonObject().get( "TOTALKITSERV" ) != null) {
                            qtdK = obj.getAsJsonObject().get( "TOTALKITSERV" ).getAsBigDecimal();
                        }
                    }
                }
            }
            // Adds already-billed value as a quantity: the sum of VLRLIQFAT over apurações in
            // status A, F or P, divided by COTACAO and multiplied by UNICONVSC from the last row.
            // For example 1000 / 50 * 60 = 1200. The conversion runs only when the list has
            // exactly two rows, and a zero COTACAO throws ArithmeticException.
            if (vinculaServFatSaldo) {
                // The status list is a fixed literal in the same SQL-list form that
                // validarListaSql accepts.
                apuracoesFaturarServico = getInfoFatCont( numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, "'A', 'F', 'P'", null, null, null );
                apuracoesFaturarArmazenagem = getInfoFatContArmazenagem( numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, "'A', 'F', 'P'", null, null, null );
                JsonArray listApuracoesServico = apuracoesFaturarServico.getAsJsonArray( "contrato" );
                JsonArray listApuracoesArmazenagem = apuracoesFaturarArmazenagem.getAsJsonArray( "contrato" );

                for (int i = 0; i < listApuracoesServico.size(); i++) {
                    totalVlrLiqApFatServico = totalVlrLiqApFatServico.add( listApuracoesServico.get( i ).getAsJsonObject().get( "VLRLIQFAT" ).getAsBigDecimal() );
                }
                for (int i = 0; i < listApuracoesArmazenagem.size(); i++) {
                    totalVlrLiqApFatArmazenagem = totalVlrLiqApFatArmazenagem.add( listApuracoesArmazenagem.get( i ).getAsJsonObject().get( "VLRLIQFAT" ).getAsBigDecimal() );
                }
                if (listServico.size() == 2) {
                    qtdVinculadaApFatServico = totalVlrLiqApFatServico.divide( listServico.get( listServico.size() - 1 ).getAsJsonObject().get( "COTACAO" ).getAsBigDecimal(), MATH_CTX ).multiply( listServico.get( listServico.size() - 1 ).getAsJsonObject().get( "UNICONVSC" ).getAsBigDecimal(), MATH_CTX );
                }
                if (listArmazem.size() == 2) {
                    qtdVinculadaApFatArmazenagem = totalVlrLiqApFatArmazenagem.divide( listArmazem.get( listArmazem.size() - 1 ).getAsJsonObject().get( "COTACAO" ).getAsBigDecimal(), MATH_CTX ).multiply( listArmazem.get( listArmazem.size() - 1 ).getAsJsonObject().get( "UNICONVSC" ).getAsBigDecimal(), MATH_CTX );
                }
                // The billed quantities are only added when the list totals above were also
                // counted. This keeps the storage and service totals at zero whenever the
                // parameter at line 148 is on.
                if (!isValidServico) {
                    qtdA = qtdA.add( qtdVinculadaApFatArmazenagem );
                    qtdK = qtdK.add( qtdVinculadaApFatServico );
                }
            }
            BigDecimal qtdP = ( listPedidos != null && listPedidos.size() > 0 ) ? listPedidos.get( listPedidos.size() - 1 ).getAsJsonObject().get( "TOTALPEDIDOS" ).getAsBigDecimal() : BigDecimalUtil.ZERO_VALUE;
            BigDecimal qtdQ = ( listQuebrass != null && listQuebrass.size() > 0 ) ? listQuebrass.get( listQuebrass.size() - 1 ).getAsJsonObject().get( "TOTALQUEBRASTEC" ).getAsBigDecimal() : BigDecimalUtil.ZERO_VALUE;
            BigDecimal qtdV = ( vinculoList != null && vinculoList.size() > 0 ) ? vinculoList.get( vinculoList.size() - 1 ).getAsJsonObject().get( "TOTALVINCULO" ).getAsBigDecimal() : BigDecimalUtil.ZERO_VALUE;
            // SALDO = entries minus outputs, storage, service, orders, technical losses and links.
            // For example 1000 - 300 - 50 - 20 - 100 - 10 - 0 = 520.
            totalQuebra = qtdE.subtract( qtdS ).subtract( qtdA ).subtract( qtdK ).subtract( qtdP ).subtract( qtdQ ).subtract( qtdV );

            parameters.put( "ENTRADAS", qtdE );
            parameters.put( "SAIDAS", qtdS );
            parameters.put( "ARMAZENAGEM", qtdA );
            parameters.put( "SERVICO", qtdK );
            parameters.put( "PEDIDOS", qtdP );
            parameters.put( "TTQUEBRA", qtdQ );
            parameters.put( "VINCULOS", qtdV );
            parameters.put( "SALDO", totalQuebra );
            // The report runs its own queries on this connection, so the JDBC session must still
            // be open when the report is filled.
            parameters.put( "REPORT_CONNECTION", jdbc.getConnection() );
            parameters.put( "PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID() );
            parameters.put( "PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName() );
            parameters.put( "PDATSIS", new Date( TimeUtils.getToday() ) );
            parameters.put( "PDHSIS", new Date() );
            String pastaModelos = StringUtils.getEmptyAsNull( ( String ) MGECoreParameter.getParameter( "os.diretorio.modelos" ) );
            parameters.put( "PDIR_MODELO", StringUtils.getEmptyAsNull( pastaModelos ) );

        } else {
            throw ( Exception ) SKError.registry( TSLevel.ERROR, "CORE_E07051", new Exception( O_RELATORIO_NAO_PODE_SER_GERADO_POR_PROBLEMAS_NO_CONTRATO ) );
        }

        return parameters;
    }

    public static void gerarPdf(ServiceContext ctx, BigDecimal numContrato, BigDecimal codEmp, BigDecimal codParc, BigDecimal codSaf, Boolean projetarQuebraTecnica, Timestamp dataProjetada, String tiposQuebra, String optionsListGrupo) throws Exception {
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwFacade.getJdbcWrapper();

            jdbc.openSession();
            JasperPrint relatorio = null;

            StringBuilder sbOptionsGrupo = new StringBuilder();

            if (optionsListGrupo != null && !optionsListGrupo.isEmpty()) {
                // The opening parenthesis after AND is closed by both branches below. When ${NULL}
                // was chosen it stays inside the IN list as validated text, and rows with no group
                // are matched by the added OR GRUPO IS NULL.
                sbOptionsGrupo.append( " AND (GRUPO IN ( " + validarListaSql( optionsListGrupo ) + " ) " );
                if (optionsListGrupo.contains( "${NULL}" )) {
                    sbOptionsGrupo.append( " OR GRUPO IS NULL )" );
                } else {
                    sbOptionsGrupo.append( ")" );
                }
            }

            // A non-zero contract number wins, and codParc, codSaf, tiposQuebra and the group
            // filter are then ignored. Zero means "not given" for numContrato, codParc and codSaf.
            if (BigDecimalUtil.ZERO_VALUE.compareTo( numContrato ) != 0) {
                relatorio = gerarJasperPrint( ctx, dwFacade, jdbc, numContrato, codEmp, projetarQuebraTecnica, dataProjetada );
            } else if (BigDecimalUtil.ZERO_VALUE.compareTo( codParc ) != 0) {
                Collection<PersistentLocalEntity> itensSemResultado = null;
                if (BigDecimalUtil.ZERO_VALUE.compareTo( codSaf ) != 0) {
                    // tiposQuebra and the group options are validated before being joined into the
                    // finder text. The partner, company and crop values stay bound parameters.
                    itensSemResultado = dwFacade.findByDynamicFinder( new FinderWrapper( "ContratoArmazenagemGeral", " this.CODPARC = ? AND CODEMP = ? AND CODSAF = ?  AND ATIVO = 'S' AND MODALIDADE = 'A' AND TIPQUEBRA IN (" + validarListaSql( tiposQuebra ) + ")" + sbOptionsGrupo, new Object[]{ codParc, codEmp, codSaf } ) );
                } else {
                    itensSemResultado = dwFacade.findByDynamicFinder( new FinderWrapper( "ContratoArmazenagemGeral", " this.CODPARC = ? AND CODEMP = ? AND ATIVO = 'S' AND MODALIDADE = 'A' AND TIPQUEBRA IN (" + validarListaSql( tiposQuebra ) + ")" + sbOptionsGrupo, new Object[]{ codParc, codEmp } ) );
                }

                for (PersistentLocalEntity persistentLocalEntity : itensSemResultado) {
                    DynamicVO caracteristicasVO = ( DynamicVO ) persistentLocalEntity.getValueObject();
                    // The first contract's print becomes the base document. Every later contract
                    // only contributes its pages, appended in finder order, so the output is one
                    // PDF.
                    if (relatorio == null) {
                        relatorio = gerarJasperPrint( ctx, dwFacade, jdbc, caracteristicasVO.asBigDecimal( "NUMCONTRATO" ), codEmp, projetarQuebraTecnica, dataProjetada );
                    } else {
                        List rel = gerarJasperPrint( ctx, dwFacade, jdbc, caracteristicasVO.asBigDecimal( "NUMCONTRATO" ), codEmp, projetarQuebraTecnica, dataProjetada ).getPages();
                        for (int i = 0; i < rel.size(); i++) {
                            relatorio.addPage( ( JRPrintPage ) rel.get( i ) );
                        }
                    }
                }
            } else {
                Collection<PersistentLocalEntity> itensSemResultado = null;
                if (BigDecimalUtil.ZERO_VALUE.compareTo( codSaf ) != 0) {
                    itensSemResultado = dwFacade.findByDynamicFinder( new FinderWrapper( "ContratoArmazenagemGeral", " CODEMP = ? AND CODSAF = ?  AND ATIVO = 'S' AND MODALIDADE = 'A' AND TIPQUEBRA IN (" + validarListaSql( tiposQuebra ) + ")" + sbOptionsGrupo, new Object[]{ codEmp, codSaf } ) );
                } else {
                    itensSemResultado = dwFacade.findByDynamicFinder( new FinderWrapper( "ContratoArmazenagemGeral", " CODEMP = ? AND ATIVO = 'S' AND MODALIDADE = 'A' AND TIPQUEBRA IN (" + validarListaSql( tiposQuebra ) + ")" + sbOptionsGrupo, new Object[]{ codEmp } ) );
                }

                for (PersistentLocalEntity persistentLocalEntity : itensSemResultado) {
                    DynamicVO caracteristicasVO = ( DynamicVO ) persistentLocalEntity.getValueObject();
                    if (relatorio == null) {
                        relatorio = gerarJasperPrint( ctx, dwFacade, jdbc, caracteristicasVO.asBigDecimal( "NUMCONTRATO" ), codEmp, tiposQuebra, projetarQuebraTecnica, dataProjetada );
                    } else {
                        List rel = gerarJasperPrint( ctx, dwFacade, jdbc, caracteristicasVO.asBigDecimal( "NUMCONTRATO" ), codEmp, tiposQuebra, projetarQuebraTecnica, dataProjetada ).getPages();
                        for (int i = 0; i < rel.size(); i++) {
                            relatorio.addPage( ( JRPrintPage ) rel.get( i ) );
                        }
                    }
                }
            }

            // No matching contract leaves relatorio null, and that is reported as CORE_E07897
            // instead of returning an empty PDF.
            if (relatorio != null) {

                byte[] data = JasperExportManager.exportReportToPdf( relatorio );
                ctx.setResponseData( data );
            } else {
                throw ( Exception ) SKError.registry( TSLevel.ERROR, "CORE_E07897", new Exception( NAO_FORAM_ENCONTRADOS_RESULTADOS ) );
            }
        } catch (Exception e) {
            // Every failure, including the IllegalArgumentException from validarListaSql, is
            // passed to MGEModelException.throwMe. The finally block still closes the Jape
            // session.
            MGEModelException.throwMe( e );
        } finally {
            JapeSession.close( hnd );
        }
    }

	public static BigDecimal calcularPesoCorrigido(EntityFacade dwfFacade, BigDecimal numPesagem, BigDecimal pesLiq,
			BigDecimal pesCorr, BigDecimal pesRateio, boolean isRomaneio) throws Exception {

		Collection<DynamicVO> itensPesagem = dwfFacade.findByDynamicFinderAsVO(
				new FinderWrapper("ItensPesagem", " this.NUMPESAGEM = ? ", new Object[] { numPesagem }));
		BigDecimal nunContrato = BigDecimalUtil.ZERO_VALUE;
		// Keeps the NUMCONTRATO of the last non-null item. With no items the contract stays zero.
		for (Iterator iterator = itensPesagem.iterator(); iterator.hasNext();) {
			DynamicVO pesagemItemVO = (DynamicVO) iterator.next();
			if (pesagemItemVO != null) {
				nunContrato = pesagemItemVO.asBigDecimal("NUMCONTRATO");
			}

		}
		// The impurity quantity replaces the weight only when the parameter is on and this is not
		// a romaneio. Otherwise the apportioned weight wins when positive, else pesCorr.
		if (MGECoreParameter.getParameterAsBoolean("mgearmazem.emite.nota.impureza") && !isRomaneio ) {
			DadosImpureza dados = new DadosImpureza();
			BigDecimal pesLiqa = pesLiq;

			if(pesRateio != null && pesRateio.compareTo(BigDecimalUtil.ZERO_VALUE) > 0 ) {
				// Scales the net weight by the apportioned share, e.g. pesLiq 1000, pesRateio 400,
				// pesCorr 800 gives 500. pesCorr must be nonzero here.
				pesLiqa = pesLiq.multiply(pesRateio, BigDecimalUtil.MATH_CTX).divide(pesCorr, BigDecimalUtil.MATH_CTX);		
				
				dados = gerarDadosNotaImpureza(dwfFacade, pesLiqa, nunContrato, NativeSql.getBigDecimal("NUCLL", "TGACLL", "NUMPESAGEM = :NUMPESAGEM", numPesagem));
				return getTruncarValores(dados.getQtd(),0);
				
			}else {
				dados = gerarDadosNotaImpureza(dwfFacade, pesLiq, nunContrato, NativeSql.getBigDecimal("NUCLL", "TGACLL", "NUMPESAGEM = :NUMPESAGEM", numPesagem));
				return getTruncarValores(dados.getQtd(), 0);
			}				
			
		}else if(pesRateio != null && pesRateio.compareTo(BigDecimalUtil.ZERO_VALUE) > 0 ) {
			return getTruncarValores(pesRateio, 0);
		}else {
			return getTruncarValores(pesCorr,0);
		}
		

	}

	/**
	 * Returns true only when codparc is absent from the collection. compareTo ignores scale, so 5
	 * and 5.00 match.
	 */
	public static boolean verificaParceiro(Collection<BigDecimal> parceiro, BigDecimal codparc) {
		for (BigDecimal bigDecimal : parceiro) {
			if (bigDecimal.compareTo(codparc) == 0) {
				return false;
			}
		}
		return true;
	}

	static DadosImpureza gerarDadosNotaImpureza(EntityFacade dwfFacade, BigDecimal vlrTotal, BigDecimal numContrato,
			BigDecimal nuCll) throws Exception {
		DadosImpureza dados = new DadosImpureza();

		if (MGECoreParameter.getParameterAsBoolean("mgearmazem.emite.nota.impureza")) {
			int codProdImpureza = MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codProd");
			// A zero parameter counts as not configured and stops note generation.
			if (codProdImpureza == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07052",
						new Exception(PARAMETRO_CODPRODIMPUREZA));
			}
			int codImpureza = MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codImpureza");
			if (codImpureza == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07053",
						new Exception(PARAMETRO_CODIMPUREZA));
			}
			BigDecimal vlrDescontar = BigDecimalUtil.ZERO_VALUE;
			Collection<DynamicVO> itenslaudo = dwfFacade.findByDynamicFinderAsVO(
					new FinderWrapper("ItemLaudo", " this.NUCLL = ? ", new Object[] { nuCll }));
			for (Iterator iterator = itenslaudo.iterator(); iterator.hasNext();) {
				DynamicVO laudoItemVO = (DynamicVO) iterator.next();
				// When several laudo items carry the impurity code, the last one read sets the
				// discount percentage.
				if (codImpureza == laudoItemVO.asBigDecimal("CODCLC").intValue()) {
					vlrDescontar = laudoItemVO.asBigDecimal("DESCONTAR");
				}
			}

			dados.setCodProd(BigDecimalUtil.valueOf(codProdImpureza));
			// DESCONTAR is a percentage of vlrTotal, e.g. 1000 with DESCONTAR 2.5 gives 25 before
			// getTruncarValores with scale 0. With no matching laudo item the quantity is 0.
			dados.setQtd(getTruncarValores(vlrTotal.multiply(vlrDescontar.divide(BigDecimalUtil.CEM_VALUE), BigDecimalUtil.MATH_CTX), 0));
			dados.setVlrUnit(getValorUinitario(numContrato, dwfFacade));
			dados.setVlrTotal(dados.getQtd().multiply(dados.getVlrUnit(), BigDecimalUtil.MATH_CTX));

		}
		return dados;
	}

	public static Element atribuiListaNotas(BigDecimal nunota) {
		Element notaElement = new Element("nota").setText(nunota.toString()).setAttribute("message",
				nunota.toString());
		Element notaContainer = new Element("notas");
		notaContainer.addContent(notaElement);
		return notaContainer;
	}

	public static void atualizaNotasItensPesagem(BigDecimal numPesagem, BigDecimal numContrato, BigDecimal nunota) {

		JapeSession.SessionHandle hnd = null;
		hnd = JapeSession.open();
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					JdbcWrapper jdbc = null;
					try {

						jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
						jdbc.openSession();
						Collection<PersistentLocalEntity> itensPesagem = EntityFacadeFactory.getDWFFacade()
								.findByDynamicFinder(new FinderWrapper("ItensPesagem", "this.NUMPESAGEM = ?",
										numPesagem));
						for (PersistentLocalEntity rom : itensPesagem) {
							DynamicVO romVO = (DynamicVO)rom.getValueObject();
							// BigDecimal.equals is scale-sensitive, so a contract of 5 does not
							// match 5.0 and that item keeps its NUNOTA.
							if (romVO.asBigDecimal("NUMCONTRATO").equals(numContrato)) {
								romVO.setProperty("NUNOTA", nunota);
								rom.setValueObject((EntityVO) romVO);
							}
						}
					} catch (Exception ex) {

						ex.printStackTrace();
						// Any failure cancels the whole transaction. The outer catch only prints
						// it, so the caller gets no exception.
						throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "ARM_E00034",
								new JapeSession.CanceledTransactionException());
					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public static void gerarNaVarComercializacao(EntityFacade dwfFacade, BigDecimal nuNota, BigDecimal qtd,
			BigDecimal seq, BigDecimal nuNotaOrig, BigDecimal seqOrig) throws Exception {

		JapeSession.SessionHandle hnd = null;
		hnd = JapeSession.open();
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {

					try {
						// A missing sequence defaults to 1.
						gerarNaVar(dwfFacade, nuNota, qtd, (seq != null ? seq : new BigDecimal(1)), nuNotaOrig,
								seqOrig);
					} catch (Exception ex) {

						ex.printStackTrace();
						throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "ARM_E00034",
								new JapeSession.CanceledTransactionException());
					}

				}
			});
		} finally {
			JapeSession.close(hnd);
		}

	}

	public static BigDecimal criarNotaComercializacaoVenda(JdbcWrapper jdbc, EntityFacade dwfFacade,
			BigDecimal numContrato, Map<String, Object> paramsGerarNota, Float ValorTotal, BigDecimal nuNotaOrig) throws Exception {
		JapeSession.SessionHandle hnd = null;
		hnd = JapeSession.open();
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {

					try {
						// A local variable cannot be assigned from inside the TX block, so the
						// result passes through the static field.
						nonuta = criarNotaComercializacao(jdbc, dwfFacade, numContrato, paramsGerarNota, ValorTotal, null, nuNotaOrig);
					} catch (Exception ex) {

						throw ex;
					}

				}
			});
		} finally {
			JapeSession.close(hnd);
		}
		return nonuta;
	}

	public static BigDecimal excluirNotaComercializacao(ServiceContext ctx, Collection<BigDecimal> notasFaturar)
			throws Exception {
		JapeSession.SessionHandle hnd = null;
		hnd = JapeSession.open();
		try {
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					CACHelper cacHelper2 = new CACHelper();
					try {
						for (BigDecimal notaFatura : notasFaturar) {
							Element notas = new Element("notas");
							Element nota = new Element("nota");
							XMLUtils.addAttributeElement(nota, "NUNOTA", notaFatura);
							notas.addContent(nota);
							// Body content 0 is replaced on each pass, so excluirNotas receives
							// one note per call.
							ctx.getRequestBody().setContent(0, notas);
							cacHelper2.excluirNotas(ctx);
						}

					} catch (Exception e) {
						MGEModelException.throwMe(e);
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}

		return nonuta;
	}

	public static BigDecimal criarNotaComercializacao(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal numContrato,
			Map<String, Object> paramsGerarNota, Float valorTotal, BigDecimal valorUnitario) throws Exception {
		// Passes no originating note.
		return criarNotaComercializacao(jdbc, dwfFacade, numContrato, paramsGerarNota, valorTotal, valorUnitario, null);
	}

	public static BigDecimal criarNotaComercializacao(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal numContrato,
			Map<String, Object> paramsGerarNota, Float valorTotal, BigDecimal valorUnitario, BigDecimal nuNotaOrig) throws Exception {
		CACHelper cacHelper = new CACHelper();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		// DTEMISSAO is read as dd/MM/yyyy text. When absent, all four note dates use the current
		// time.
		Timestamp dateEmissao = paramsGerarNota.get("DTEMISSAO") != null
				? new Timestamp(sdf.parse(paramsGerarNota.get("DTEMISSAO").toString()).getTime())
				: null;
		DynamicVO top = getTop(((BigDecimal) paramsGerarNota.get("CODTIPOPER")).intValue(), jdbc);
		String serie = (String) paramsGerarNota.get("SERIE");
		BigDecimal codLocal = (BigDecimal) paramsGerarNota.get("CODLOCAL");
		String controle = (String) paramsGerarNota.get("CONTROLE");
		DynamicVO cabVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
		Timestamp now = TimeUtils.getNow();
		DynamicVO contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral",
				new Object[] { numContrato });

		cabVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
		cabVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
		cabVO.setProperty("DTNEG", (dateEmissao != null ? dateEmissao : now));
		cabVO.setProperty("DTFATUR", (dateEmissao != null ? dateEmissao : now));
		cabVO.setProperty("DTENTSAI", (dateEmissao != null ? dateEmissao : now));
		cabVO.setProperty("DTMOV", (dateEmissao != null ? dateEmissao : now));
		// HRMOV always takes the current time, even when DTEMISSAO supplies the date.
		cabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
		cabVO.setProperty("CODTIPOPER", top.asBigDecimal("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", top.asTimestamp("DHALTER"));
		cabVO.setProperty("TIPMOV", top.asString("TIPMOV"));
		cabVO.setProperty("PENDENTE", top.asString("PENDENTE"));
		cabVO.setProperty("CODUSU", authInfo.getUserID());
		cabVO.setProperty("ORDEMCARGA", BigDecimalUtil.ZERO_VALUE);
		cabVO.setProperty("STATUSNOTA", "L");
		cabVO.setProperty("NUMCONTRATO", numContrato);
		cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUS"));
		cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNAT"));
		cabVO.setProperty("CODPROJ", contratoVO.getProperty("CODPROJ"));
		cabVO.setProperty("VOLUME", "KILOS");
		cabVO.setProperty("CODTIPVENDA", contratoVO.getProperty("CODTIPVENDA"));
		cabVO.setProperty("SERIENOTA", serie);

		cabVO.setProperty("CODVEICULO", (BigDecimal) paramsGerarNota.get("CODVEICULO"));
		cabVO.setProperty("CODMOTORISTA", (BigDecimal) paramsGerarNota.get("CODMOTORISTA"));

		cacHelper.incluirAlterarCabecalho(authInfo,
				PrePersistEntityState.build(dwfFacade, "CabecalhoNota", cabVO, null, null));
		BigDecimal vlrUnit = BigDecimalUtil.ZERO_VALUE;
		// Unit price per kilo is the sack price divided by UNICONVSC, e.g. VALNEGSC 120 and
		// UNICONVSC 60 give 2. The division runs in double, so the result can carry binary
		// rounding digits. A null or zero UNICONVSC leaves the price at 0.
		if (contratoVO.asBigDecimal("UNICONVSC") != null
				&& !contratoVO.asBigDecimal("UNICONVSC").equals(BigDecimal.ZERO)) {

			// Only type B contracts take the supplied unit price, and only when one is given.
			if ("B".equals(contratoVO.asString("TIPCON")) && valorUnitario != null) {
				vlrUnit = BigDecimal
						.valueOf(valorUnitario.doubleValue() / contratoVO.asBigDecimal("UNICONVSC").doubleValue());
			} else {
				vlrUnit = BigDecimal
						.valueOf(contratoVO.asBigDecimal("VALNEGSC").doubleValue() / contratoVO.asBigDecimal("UNICONVSC").doubleValue());
			}
		} else {
			vlrUnit = BigDecimal.ZERO;
		}

		// new BigDecimal(float) keeps the float's exact binary value, so 0.1f becomes
		// 0.100000001490116... rather than 0.1.
		BigDecimal qtdNeg = ((valorTotal != null) ? new BigDecimal(valorTotal.floatValue()) : contratoVO.asBigDecimal("QTDNEG"));
		BigDecimal codProd = contratoVO.asBigDecimal("CODPROD");
		// The item total is qtdNeg times vlrUnit rounded to 2 places, e.g. 30 × 2 = 60.00.
		createItensNota(new CentralItemNota(), cacHelper, dwfFacade, cabVO, vlrUnit, qtdNeg,
				BigDecimalUtil.getRounded(qtdNeg.multiply(vlrUnit, BigDecimalUtil.MATH_CTX), 2), codProd, codLocal,
				controle, nuNotaOrig);

		// NAOINCCONF comes from the latest version of the operation type, the one with the highest
		// DHALTER. The note is confirmed only when it is "N".
		String atuaEst = NativeSql.getString("TGFTOP.NAOINCCONF ", "TGFTOP",
				" TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?",
				top.asBigDecimal("CODTIPOPER"));

		if ("N".equals(atuaEst)) {
			// confirma a nota
			boolean confirmarMesmoComAvisos = true;
			BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class,
					"regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
			// The previous value is restored in finally, so skipping approval does not outlast
			// this confirmation.
			Boolean oldValue = (Boolean) JapeSession.getProperty("ignorar.liberacao.alcada");
			try {
				if (confirmarMesmoComAvisos) {
					JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
				}

				ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento, confirmarMesmoComAvisos);
			} finally {
				if (confirmarMesmoComAvisos) {
					JapeSession.putProperty("ignorar.liberacao.alcada", oldValue);
				}
			}
		}

		return cabVO.asBigDecimal("NUNOTA");
	}

    /**
     * Nota complemento
     */
    public static BigDecimal criarNotaComplemento(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal numContrato, Map<String, Object> paramsGerarNota, Float valorTotal, BigDecimal valorUnitario, ServiceContext ctx, BigDecimal notaOrigem, BigDecimal vlrTotalComplemento, BigDecimal valorNotaVar) throws Exception {
        // Creates a complement note for the contract: header, a single item of the contract's
        // product, conditional confirmation, then gerarNaVar. Returns the new NUNOTA. CODTIPOPER
        // must be present as a BigDecimal, DTEMISSAO, if present, must be a java.util.Date, and
        // the contract must exist, or this throws before anything is saved.
        CACHelper cacHelper = new CACHelper();

        // Without DTEMISSAO, all four note dates fall back to the same "now" instant.
        Timestamp dateEmissao = paramsGerarNota.get("DTEMISSAO") != null ? new Timestamp(((Date) paramsGerarNota.get("DTEMISSAO")).getTime()) : null;
        DynamicVO top = getTop(((BigDecimal) paramsGerarNota.get("CODTIPOPER")).intValue(), jdbc);
        String serie = (String) paramsGerarNota.get("SERIE");
        BigDecimal codLocal = (BigDecimal) paramsGerarNota.get("CODLOCAL");

        DynamicVO cabVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
        AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
        Timestamp now = TimeUtils.getNow();

        DynamicVO contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[]{numContrato});

        cabVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
        cabVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
        cabVO.setProperty("DTNEG", dateEmissao != null ? dateEmissao : now);
        cabVO.setProperty("DTFATUR", dateEmissao != null ? dateEmissao : now);
        cabVO.setProperty("DTENTSAI", dateEmissao != null ? dateEmissao : now);
        cabVO.setProperty("DTMOV", dateEmissao != null ? dateEmissao : now);
        // Always the current clock time, even when DTEMISSAO gives another day.
        cabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
        cabVO.setProperty("CODTIPOPER", top.asBigDecimal("CODTIPOPER"));
        // Ties the note to the operation-type version returned by getTop.
        cabVO.setProperty("DHTIPOPER", top.asTimestamp("DHALTER"));
        cabVO.setProperty("TIPMOV", top.asString("TIPMOV"));
        cabVO.setProperty("PENDENTE", top.asString("PENDENTE"));
        cabVO.setProperty("CODUSU", authInfo.getUserID());
        cabVO.setProperty("ORDEMCARGA", BigDecimalUtil.ZERO_VALUE);
        cabVO.setProperty("CODVEICULO", BigDecimalUtil.ZERO_VALUE);
        cabVO.setProperty("STATUSNOTA", "L");
        cabVO.setProperty("NUMCONTRATO", numContrato);
        cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUS"));
        cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNAT"));
        cabVO.setProperty("CODPROJ", contratoVO.getProperty("CODPROJ"));
        cabVO.setProperty("VOLUME", "KILOS");
        cabVO.setProperty("CODTIPVENDA", contratoVO.getProperty("CODTIPVENDA"));
        cabVO.setProperty("SERIENOTA", serie);

        // NUNOTA is read from cabVO only after this call, so the items, confirmation and
        // gerarNaVar all depend on the header being persisted first.
        cacHelper.incluirAlterarCabecalho(authInfo, PrePersistEntityState.build(dwfFacade, "CabecalhoNota", cabVO, null, null));
        CentralItemNota centralItemNota = new CentralItemNota();

        BigDecimal vlrUnit = valorUnitario;
        // The item quantity is the complement total that was passed in, not a count derived from
        // valorUnitario.
        BigDecimal qtdNeg = vlrTotalComplemento;
        BigDecimal codProd = contratoVO.asBigDecimal("CODPROD");

        createItensNota(centralItemNota, cacHelper, dwfFacade,  cabVO, vlrUnit, BigDecimal.ZERO, qtdNeg, codProd, codLocal, " ");

        // Reads NAOINCCONF from the latest DHALTER version of the operation type; only "N"
        // confirms the note here, while any other value or no row leaves it with the "L" status
        // set on the header.
        String atuaEst = NativeSql.getString("TGFTOP.NAOINCCONF ", "TGFTOP", " TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?", top.asBigDecimal("CODTIPOPER"));
        if ("N".equals(atuaEst)) {
            boolean confirmarMesmoComAvisos = true;
            BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());

            // The previous value is captured so the finally block can put it back, even when it
            // was null; without the restore, approval limits would stay bypassed for the rest of
            // the session after this note is confirmed.
            Boolean oldValue = (Boolean) JapeSession.getProperty("ignorar.liberacao.alcada");
            try {
                if (confirmarMesmoComAvisos) {
                    JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.valueOf(true));
                }
                ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento, confirmarMesmoComAvisos);
            } finally {

                // This runs even if confirmarNota throws, so a failed confirmation never leaves
                // the bypass flag set.
                if (confirmarMesmoComAvisos) {
                    JapeSession.putProperty("ignorar.liberacao.alcada", oldValue);
                }
            }
        }
        // Runs whether or not the note was confirmed above.
        gerarNaVar(dwfFacade, cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO, BigDecimalUtil.valueOf(1L), notaOrigem, BigDecimalUtil.valueOf(1L));
        return cabVO.asBigDecimal("NUNOTA");
    }

    /**
     * Builds a return note with the same steps as criarNotaComplemento; the only difference is
     * that the item quantity comes from vlrTotalDevolucao. The same input rules apply.
     */
    public static BigDecimal criarNotaDevolucao(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal numContrato, Map<String, Object> paramsGerarNota, Float valorTotal, BigDecimal valorUnitario, ServiceContext ctx, BigDecimal notaOrigem, BigDecimal vlrTotalDevolucao, BigDecimal valorNotaVar) throws Exception {
        CACHelper cacHelper = new CACHelper();

        Timestamp dateEmissao = paramsGerarNota.get("DTEMISSAO") != null ? new Timestamp(((Date) paramsGerarNota.get("DTEMISSAO")).getTime()) : null;
        DynamicVO top = getTop(((BigDecimal) paramsGerarNota.get("CODTIPOPER")).intValue(), jdbc);
        String serie = (String) paramsGerarNota.get("SERIE");
        BigDecimal codLocal = (BigDecimal) paramsGerarNota.get("CODLOCAL");

        DynamicVO cabVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
        AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
        Timestamp now = TimeUtils.getNow();

        DynamicVO contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[]{numContrato});

        cabVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
        cabVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
        cabVO.setProperty("DTNEG", dateEmissao != null ? dateEmissao : now);
        cabVO.setProperty("DTFATUR", dateEmissao != null ? dateEmissao : now);
        cabVO.setProperty("DTENTSAI", dateEmissao != null ? dateEmissao : now);
        cabVO.setProperty("DTMOV", dateEmissao != null ? dateEmissao : now);
        cabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
        cabVO.setProperty("CODTIPOPER", top.asBigDecimal("CODTIPOPER"));
        cabVO.setProperty("DHTIPOPER", top.asTimestamp("DHALTER"));
        cabVO.setProperty("TIPMOV", top.asString("TIPMOV"));
        cabVO.setProperty("PENDENTE", top.asString("PENDENTE"));
        cabVO.setProperty("CODUSU", authInfo.getUserID());
        cabVO.setProperty("ORDEMCARGA", BigDecimalUtil.ZERO_VALUE);
        cabVO.setProperty("CODVEICULO", BigDecimalUtil.ZERO_VALUE);
        cabVO.setProperty("STATUSNOTA", "L");
        cabVO.setProperty("NUMCONTRATO", numContrato);
        cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUS"));
        cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNAT"));
        cabVO.setProperty("CODPROJ", contratoVO.getProperty("CODPROJ"));
        cabVO.setProperty("VOLUME", "KILOS");
        cabVO.setProperty("CODTIPVENDA", contratoVO.getProperty("CODTIPVENDA"));
        cabVO.setProperty("SERIENOTA", serie);

        cacHelper.incluirAlterarCabecalho(authInfo, PrePersistEntityState.build(dwfFacade, "CabecalhoNota", cabVO, null, null));

        CentralItemNota centralItemNota = new CentralItemNota();
        BigDecimal vlrUnit = valorUnitario;
        // The return total that was passed in is used as the item quantity.
        BigDecimal qtdNeg = vlrTotalDevolucao;
        BigDecimal codProd = contratoVO.asBigDecimal("CODPROD");

        createItensNota(centralItemNota, cacHelper, dwfFacade, cabVO, vlrUnit, BigDecimal.ZERO, qtdNeg, codProd, codLocal, " ");

        // Only "N" in the latest version of the operation type triggers confirmation; any other
        // value or no row skips it.
        String atuaEst = NativeSql.getString("TGFTOP.NAOINCCONF ", "TGFTOP", " TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?", top.asBigDecimal("CODTIPOPER"));
        if ("N".equals(atuaEst)) {
            boolean confirmarMesmoComAvisos = true;
            BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());

            // Same save-and-restore of the approval-limit bypass as in criarNotaComplemento; the
            // finally block restores the previous value, null included, even when confirmation
            // fails.
            Boolean oldValue = (Boolean) JapeSession.getProperty("ignorar.liberacao.alcada");
            try {
                if (confirmarMesmoComAvisos) {
                    JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.valueOf(true));
                }
                ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento, confirmarMesmoComAvisos);
            } finally {
                if (confirmarMesmoComAvisos) {
                    JapeSession.putProperty("ignorar.liberacao.alcada", oldValue);
                }
            }
        }
        // Runs whether or not the note was confirmed above.
        gerarNaVar(dwfFacade, cabVO.asBigDecimal("NUNOTA"), BigDecimal.ZERO, BigDecimalUtil.valueOf(1L), notaOrigem, BigDecimalUtil.valueOf(1L));
        return cabVO.asBigDecimal("NUNOTA");
    }

    /**
     * Sends the Jasper report as a single copy to PrintManager and raises CORE_E05131 when print
     * reports failure.
     */
    public static void imprimirRelatorioExtrato(ServiceContext ctx, JasperPrint relatorio) throws Exception {
        // The name comes from the current AuthenticationInfo while the ID comes from ctx, so both
        // must refer to the same user.
        String userName = AuthenticationInfo.getCurrent().getName();
        BigDecimal userID = ((AuthenticationInfo)ctx.getAutentication()).getUserID();

        byte[] conteudo = PrintConversionService.getInstance().convert(relatorio, byte[].class);

        // The current milliseconds are appended to the job name, so jobs differ unless two start
        // in the same millisecond.
        PrintInfo printInfo = new PrintInfo(conteudo,
                DocTaste.JASPER,
                DocType.RELATORIO,
                "Extrato do Produtor",
                "Extrato do Produtor",
                1,
                userID,
                userName,
                null,
                "TESTE_IMP_" + System.currentTimeMillis());

        boolean imprimiu = PrintManager.getInstance().print(printInfo);

        if(!imprimiu){
            throw SKError.registry(TSLevel.ERROR, "CORE_E05131",
                    new Exception(NAO_FOI_POSSIVEL_REALIZAR_A_IMPRESSAO));
        }
    }

    public static class Quebra{

        String movimento;
        String dataMovimento;
        BigDecimal nunota;
        BigDecimal entradas;
        BigDecimal saidas;
        BigDecimal quebras;
        BigDecimal quebraIsenta;
        BigDecimal quebraAcu;
        BigDecimal umiConsi;
        BigDecimal quebraTrans;
        BigDecimal saldo;


        /**
         * quebraIsenta is the last parameter even though its field follows quebras, so callers
         * passing values by position must keep to this order.
         */
        public Quebra(String movimento, String dataMovimento, BigDecimal nunota, BigDecimal entradas, BigDecimal saidas, BigDecimal quebras, BigDecimal quebraAcu, BigDecimal umiConsi, BigDecimal quebraTrans, BigDecimal saldo, BigDecimal quebraIsenta) {
            this.movimento = movimento;
            this.dataMovimento = dataMovimento;
            this.nunota = nunota;
            this.entradas = entradas;
            this.saidas = saidas;
            this.quebras = quebras;
            this.quebraIsenta = quebraIsenta;
            this.quebraAcu = quebraAcu;
            this.umiConsi = umiConsi;
            this.quebraTrans = quebraTrans;
            this.saldo = saldo;
        }

        /**
         * Same as the full constructor with quebraIsenta set to zero.
         */
        public Quebra(String movimento, String dataMovimento, BigDecimal nunota, BigDecimal entradas, BigDecimal saidas, BigDecimal quebras, BigDecimal quebraAcu, BigDecimal umiConsi, BigDecimal quebraTrans, BigDecimal saldo) {
            this(movimento, dataMovimento, nunota, entradas, saidas, quebras, quebraAcu, umiConsi, quebraTrans, saldo, BigDecimal.ZERO);
        }

        public String getMovimento() {
            return movimento;
        }

        public void setMovimento(String movimento) {
            this.movimento = movimento;
        }

        public String getDataMovimento() {
            return dataMovimento;
        }

        public void setDataMovimento(String dataMovimento) {
            this.dataMovimento = dataMovimento;
        }

        public BigDecimal getNunota() {
            return nunota;
        }

        public void setNunota(BigDecimal nunota) {
            this.nunota = nunota;
        }

        public BigDecimal getEntradas() {
            return entradas;
        }

        public void setEntradas(BigDecimal entradas) {
            this.entradas = entradas;
        }

        public BigDecimal getSaidas() {
            return saidas;
        }

        public void setSaidas(BigDecimal saidas) {
            this.saidas = saidas;
        }

        public BigDecimal getQuebras() {
            return quebras;
        }

        public void setQuebras(BigDecimal quebras) {
            this.quebras = quebras;
        }

        public BigDecimal getQuebraAcu() {
            return quebraAcu;
        }

        public void setQuebraAcu(BigDecimal quebraAcu) {
            this.quebraAcu = quebraAcu;
        }

        public BigDecimal getUmiConsi() {
            return umiConsi;
        }

        public void setUmiConsi(BigDecimal umiConsi) {
            this.umiConsi = umiConsi;
        }

        public BigDecimal getQuebraTrans() {
            return quebraTrans;
        }

        public void setQuebraTrans(BigDecimal quebraTrans) {
            this.quebraTrans = quebraTrans;
        }

        public BigDecimal getSaldo() {
            return saldo;
        }

        public void setSaldo(BigDecimal saldo) {
            this.saldo = saldo;
        }

        public BigDecimal getQuebraIsenta() {
            return quebraIsenta;
        }

        public void setQuebraIsenta(BigDecimal quebraIsenta) {
            this.quebraIsenta = quebraIsenta;
        }
    }

    /**
     * Builds one Quebra per entry of "servicosItens", shaped by tipoContrato (B, M, T or I); any
     * other type returns an empty collection. Outside type T, a missing key makes get return null
     * and the call that follows throws.
     */
    private static Collection buildQuebrasDataSource(BigDecimal numContrato, String tipoContrato, Date data, Boolean projetarQuebraTecnica, Timestamp dataProjetada) throws Exception {

        Collection result = new ArrayList();
        // The discount percentage comes from the contract's PERDESC in TCSCON.
        JsonObject list = ArmazensGeraisHelper.getDetailFatContQuebraTec(numContrato,data,new Date(),null, NativeSql.getString("PERDESC","TCSCON", "NUMCONTRATO = :NUMCONTRATO", numContrato), projetarQuebraTecnica, dataProjetada);
        JsonArray listQuebrasss = list.getAsJsonArray("servicosItens");
        for (JsonElement jsonElement : listQuebrasss) {
            JsonObject ultQuebra = jsonElement.getAsJsonObject();
            if("B".equals(tipoContrato)){
                 // TIPO equal to the entry label fills entradas; any other value fills saidas, so
                 // each row counts on one side only.
                 if(ENTRADA.equals(ultQuebra.get("TIPO").getAsString())){
                     // Positional mapping: TRASTOTAL goes to quebras, QUEBRACUM to quebraAcu,
                     // VLQUEBRA to quebraTrans, and umiConsi is zero.
                     result.add(new Quebra(ultQuebra.get("TIPO").getAsString(),ultQuebra.get("DTMOV").getAsString(),ultQuebra.get("NUMNOTA").getAsBigDecimal()
                         ,ultQuebra.get("QUANTIDADE").getAsBigDecimal(),BigDecimalUtil.ZERO_VALUE,ultQuebra.get("TRASTOTAL").getAsBigDecimal()
                         ,ultQuebra.get("QUEBRACUM").getAsBigDecimal(), BigDecimalUtil.ZERO_VALUE,ultQuebra.get("VLQUEBRA").getAsBigDecimal()
                         ,ultQuebra.get("SALDO").getAsBigDecimal()));
                 }else{
                     result.add(new Quebra(ultQuebra.get("TIPO").getAsString(),ultQuebra.get("DTMOV").getAsString(),ultQuebra.get("NUMNOTA").getAsBigDecimal()
                             ,BigDecimalUtil.ZERO_VALUE,ultQuebra.get("QUANTIDADE").getAsBigDecimal(),ultQuebra.get("TRASTOTAL").getAsBigDecimal()
                             ,ultQuebra.get("QUEBRACUM").getAsBigDecimal(), BigDecimalUtil.ZERO_VALUE,ultQuebra.get("VLQUEBRA").getAsBigDecimal()
                             ,ultQuebra.get("SALDO").getAsBigDecimal()));
                 }
            }else if("M".equals(tipoContrato)){
                // Total entry and exit weights come straight from the row, and only humidity
                // (UMICONSID) and the balance are carried; all break fields are zero.
                result.add(new Quebra(ultQuebra.get("TIPO").getAsString(),ultQuebra.get("DTMOV").getAsString(),ultQuebra.get("NUMNOTA").getAsBigDecimal()
                        ,ultQuebra.get("PESOTOTALENTRADAS").getAsBigDecimal(),ultQuebra.get("PESOTOTALSAIDAS").getAsBigDecimal(),BigDecimalUtil.ZERO_VALUE
                        ,BigDecimalUtil.ZERO_VALUE, ultQuebra.get("UMICONSID").getAsBigDecimal(),BigDecimalUtil.ZERO_VALUE
                        ,ultQuebra.get("SALDO").getAsBigDecimal()));
            }else if("T".equals(tipoContrato)){
                // This type reads MOVIMENTO instead of TIPO and goes through validJson for every
                // number, and it is the only one that fills quebraIsenta through the 11-argument
                // constructor.
                result.add(new Quebra(ultQuebra.get("MOVIMENTO").getAsString(),ultQuebra.get("DTMOV").getAsString(),validJson(ultQuebra.get("NUMNOTA"))
                        ,validJson(ultQuebra.get("PESOTOTALENTRADAS")),validJson(ultQuebra.get("PESOTOTALSAIDAS")),validJson(ultQuebra.get("QUEBRA"))
                        ,validJson(ultQuebra.get("QUEBRACUM")), BigDecimalUtil.ZERO_VALUE,BigDecimalUtil.ZERO_VALUE
                        ,validJson(ultQuebra.get("SALDO")),validJson(ultQuebra.get("QUEBRAISENTA"))));
            }
            else if("I".equals(tipoContrato)){
                // Uses total weights as B does, but leaves quebras zero and takes the break from
                // QUEBRACUM and VLQUEBRA.
                result.add(new Quebra(ultQuebra.get("TIPO").getAsString(),ultQuebra.get("DTMOV").getAsString(),ultQuebra.get("NUMNOTA").getAsBigDecimal()
                        ,ultQuebra.get("PESOTOTALENTRADAS").getAsBigDecimal(),ultQuebra.get("PESOTOTALSAIDAS").getAsBigDecimal(),BigDecimalUtil.ZERO_VALUE
                        ,ultQuebra.get("QUEBRACUM").getAsBigDecimal(), BigDecimalUtil.ZERO_VALUE,ultQuebra.get("VLQUEBRA").getAsBigDecimal()
                        ,ultQuebra.get("SALDO").getAsBigDecimal()));
            }
        }
        return result;
    }

	/**
	 * Turns one JSON value into a BigDecimal, treating null, blank and "0" as zero and parsing
	 * anything else.
	 */
	private static BigDecimal validJson(JsonElement valor) {

		// A missing element (Java null) and an explicit JSON null both read as zero, so callers
		// cannot tell them apart.
		if (valor == null || valor.isJsonNull()) {
			return BigDecimalUtil.ZERO_VALUE;
		} else {
			// A blank or whitespace-only string counts as zero instead of failing to parse. A JSON
			// object is not accepted here, because getAsString throws for it.
			if ("".equals(valor.getAsString().trim())) {
				return BigDecimalUtil.ZERO_VALUE;
			}
			// Only the exact text "0" returns the shared zero here. "0.00" or "00" goes on to the
			// parse below and keeps its own scale, so callers may see zeros of different scale.
			if ("0".equals(valor.getAsString())) {
				return BigDecimalUtil.ZERO_VALUE;
			}
			// The text is parsed exactly as given, so "12.50" becomes 12.50 with scale 2. Text
			// that is not a number, such as "abc" or true, throws NumberFormatException to the
			// caller.
			return valor.getAsBigDecimal();
		}
	}

	//********************************************************
	// Classe Pesagem
	//********************************************************
	public static class Pesagem {

		/**
		 * Fields are package-private and start as null rather than zero, so arithmetic on an unset
		 * weight throws NullPointerException. Code in this package may also bypass the accessors.
		 */
		BigDecimal numPesagem;
		BigDecimal pesoLiq;
		BigDecimal pesoDesc;
		BigDecimal pesoCorr;
		String trangenia;

		public BigDecimal getNumPesagem() {
			return numPesagem;
		}

		public void setNumPesagem(BigDecimal numPesagem) {
			this.numPesagem = numPesagem;
		}

		public BigDecimal getPesoLiq() {
			return pesoLiq;
		}

		public void setPesoLiq(BigDecimal pesoLiq) {
			this.pesoLiq = pesoLiq;
		}

		public BigDecimal getPesoDesc() {
			return pesoDesc;
		}

		public void setPesoDesc(BigDecimal pesoDesc) {
			this.pesoDesc = pesoDesc;
		}

		public BigDecimal getPesoCorr() {
			return pesoCorr;
		}

		public void setPesoCorr(BigDecimal pesoCorr) {
			this.pesoCorr = pesoCorr;
		}
		
		public String getTrangenia() {
			return trangenia;
		}

		public void setTrangenia(String trangenia) {
			this.trangenia = trangenia;
		}
	}

	//********************************************************
	// Classe apuracao de quebra
	//********************************************************
	public static class ApuracaoQubrTec implements Comparable<ApuracaoQubrTec> {

		/**
		 * Every BigDecimal and Date here starts as null, and the two flags start as false.
		 * compareTo needs dataMov set before any sort.
		 */
		BigDecimal nuNota;
		BigDecimal numNota;
		BigDecimal vlrQuebra;
		Date dataMov;
		Date dataInicio;
		Date dataFinal;
		Date dataProj;
		BigDecimal qtdEntrada;
		BigDecimal qtdSaida;
		BigDecimal vlrDia;
		BigDecimal qtdDia;
		BigDecimal vlrQuebraAcum;
		BigDecimal vlrSaldo;
		String tipMov;
		BigDecimal qtdApurada;
		BigDecimal perQuebra;
		BigDecimal vlrProxQ;
		/**
		 * The accessors for this flag are isCarencia and setCarencia, so bean-style tools see the
		 * property as "carencia".
		 */
		boolean isCarencia;
		/**
		 * The accessors for this flag are isTipIsensao and setTipIsensao, so bean-style tools see
		 * the property as "tipIsensao".
		 */
		boolean isTipIsensao;

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public BigDecimal getNumNota() {
			return numNota;
		}

		public void setNumNota(BigDecimal numNota) {
			this.numNota = numNota;
		}

		public BigDecimal getVlrQuebra() {
			return vlrQuebra;
		}

		public void setVlrQuebra(BigDecimal vlrQuebra) {
			this.vlrQuebra = vlrQuebra;
		}

		public Date getDataMov() {
			return dataMov;
		}

		public void setDataMov(Date dataMov) {
			this.dataMov = dataMov;
		}

		public Date getDataInicio() {
			return dataInicio;
		}

		public void setDataInicio(Date dataInicio) {
			this.dataInicio = dataInicio;
		}

		public Date getDataFinal() {
			return dataFinal;
		}

		public void setDataFinal(Date dataFinal) {
			this.dataFinal = dataFinal;
		}

		public BigDecimal getQtdEntrada() {
			return qtdEntrada;
		}

		public void setQtdEntrada(BigDecimal qtdEntrada) {
			this.qtdEntrada = qtdEntrada;
		}

		public BigDecimal getQtdSaida() {
			return qtdSaida;
		}

		public void setQtdSaida(BigDecimal qtdSaida) {
			this.qtdSaida = qtdSaida;
		}

		public BigDecimal getVlrDia() {
			return vlrDia;
		}

		public void setVlrDia(BigDecimal vlrDia) {
			this.vlrDia = vlrDia;
		}

		public BigDecimal getVlrQuebraAcum() {
			return vlrQuebraAcum;
		}

		public void setVlrQuebraAcum(BigDecimal vlrQuebraAcum) {
			this.vlrQuebraAcum = vlrQuebraAcum;
		}

		public BigDecimal getVlrSaldo() {
			return vlrSaldo;
		}

		public void setVlrSaldo(BigDecimal vlrSaldo) {
			this.vlrSaldo = vlrSaldo;
		}

		public String getTipMov() {
			return tipMov;
		}

		public void setTipMov(String tipMov) {
			this.tipMov = tipMov;
		}

		public BigDecimal getQtdApurada() {
			return qtdApurada;
		}

		public void setQtdApurada(BigDecimal qtdApurada) {
			this.qtdApurada = qtdApurada;
		}

		public BigDecimal getQtdDia() {
			return qtdDia;
		}

		public void setQtdDia(BigDecimal qtdDia) {
			this.qtdDia = qtdDia;
		}

		public boolean isCarencia() {
			return isCarencia;
		}

		public void setCarencia(boolean isCarencia) {
			this.isCarencia = isCarencia;
		}

		public BigDecimal getPerQuebra() {
			return perQuebra;
		}

		public void setPerQuebra(BigDecimal perQuebra) {
			this.perQuebra = perQuebra;
		}

		public Date getDataProj() {
			return dataProj;
		}

		public void setDataProj(Date dataProj) {
			this.dataProj = dataProj;
		}

		public BigDecimal getVlrProxQ() {
			return vlrProxQ;
		}

		public void setVlrProxQ(BigDecimal vlrProxQ) {
			this.vlrProxQ = vlrProxQ;
		}

		public boolean isTipIsensao() {
			return isTipIsensao;
		}

		public void setTipIsensao(boolean isTipIsensao) {
			this.isTipIsensao = isTipIsensao;
		}

		/**
		 * Entries are ordered by dataMov alone, so sorting a list of them puts the movements in
		 * date order. A null dataMov on either side throws NullPointerException. Two entries on
		 * the same date compare as 0, so a TreeSet or TreeMap keyed on this class keeps only one
		 * of them. Collections.sort keeps such entries in their incoming order.
		 */
		@Override
		public int compareTo(ApuracaoQubrTec o) {
			return getDataMov().compareTo(o.getDataMov());
		}

	}

	public static class Referencia {
		BigDecimal codServ;
		Date dtReferenciaInicio;
		Date dtReferenciaFinal;
		BigDecimal valorServ;

		/**
		 * All four values are stored as passed. The Date objects are shared with the caller, and
		 * changing one later shifts this reference period.
		 */
		public Referencia(BigDecimal codServ, Date dtReferenciaInicio, Date dtReferenciaFinal, BigDecimal valorServ) {
			this.codServ = codServ;
			this.dtReferenciaInicio = dtReferenciaInicio;
			this.dtReferenciaFinal = dtReferenciaFinal;
			this.valorServ = valorServ;
		}

		public BigDecimal getCodServ() {
			return codServ;
		}

		public void setCodServ(BigDecimal codServ) {
			this.codServ = codServ;
		}

		public Date getDtReferenciaInicio() {
			return dtReferenciaInicio;
		}

		public void setDtReferenciaInicio(Date dtReferenciaInicio) {
			this.dtReferenciaInicio = dtReferenciaInicio;
		}

		public Date getDtReferenciaFinal() {
			return dtReferenciaFinal;
		}

		public void setDtReferenciaFinal(Date dtReferenciaFinal) {
			this.dtReferenciaFinal = dtReferenciaFinal;
		}

		public BigDecimal getValorServ() {
			return valorServ;
		}

		public void setValorServ(BigDecimal valorServ) {
			this.valorServ = valorServ;
		}

	}

	//********************************************************
	// Classe NotaGerada
	//********************************************************
	public static class NotaGerada {

		BigDecimal numContrato;
		Date dataInicio;
		Date dataFinal;
		BigDecimal codTop;
		String serie;
		/**
		 * The emission date is held as text, unlike dataInicio and dataFinal, and no format is
		 * checked here.
		 */
		String dtEmissao;
		/**
		 * This is a primitive int, so an unset value reads as 0 rather than null.
		 */
		int chkTipFat;
		BigDecimal codProd;
		BigDecimal nuNota;
		BigDecimal vlrTotal;
		BigDecimal nfOrig;
		BigDecimal vlrUnitario;
		BigDecimal quantidade;
		BigDecimal codLocal;

		String tipCob;
		String tipApurPerc;
		BigDecimal nuCll;
		BigDecimal pesoRateio;
		BigDecimal pesoCorrigo;

		String controle;

		/**
		 * The map is keyed by BigDecimal, whose equals also compares scale. A HashMap therefore
		 * treats 1 and 1.0 as different keys, so keys must be built with a consistent scale. The
		 * map is null until set.
		 */
		Map<BigDecimal, BigDecimal> itensEditados;

		public BigDecimal getNumContrato() {
			return numContrato;
		}

		public void setNumContrato(BigDecimal numContrato) {
			this.numContrato = numContrato;
		}

		public Date getDataInicio() {
			return dataInicio;
		}

		public void setDataInicio(Date dataInicio) {
			this.dataInicio = dataInicio;
		}

		public Date getDataFinal() {
			return dataFinal;
		}

		public void setDataFinal(Date dataFinal) {
			this.dataFinal = dataFinal;
		}

		public String getSerie() {
			return serie;
		}

		public void setSerie(String serie) {
			this.serie = serie;
		}

		public String getDtEmissao() {
			return dtEmissao;
		}

		public void setDtEmissao(String dtEmissao) {
			this.dtEmissao = dtEmissao;
		}

		public int getChkTipFat() {
			return chkTipFat;
		}

		public void setChkTipFat(int chkTipFat) {
			this.chkTipFat = chkTipFat;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public BigDecimal getNfOrig() {
			return nfOrig;
		}

		public void setNfOrig(BigDecimal nfOrig) {
			this.nfOrig = nfOrig;
		}

		public Map<BigDecimal, BigDecimal> getItensEditados() {
			return itensEditados;
		}

		/**
		 * The map is stored as passed, so later changes the caller makes to it show up here.
		 */
		public void setItensEditados(Map<BigDecimal, BigDecimal> itensEditados) {
			this.itensEditados = itensEditados;
		}

		public BigDecimal getVlrUnitario() {
			return vlrUnitario;
		}

		public void setVlrUnitario(BigDecimal vlrUnitario) {
			this.vlrUnitario = vlrUnitario;
		}

		public BigDecimal getCodTop() {
			return codTop;
		}

		public void setCodTop(BigDecimal codTop) {
			this.codTop = codTop;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public BigDecimal getVlrTotal() {
			return vlrTotal;
		}

		public void setVlrTotal(BigDecimal vlrTotal) {
			this.vlrTotal = vlrTotal;
		}

		public BigDecimal getQuantidade() {
			return quantidade;
		}

		public void setQuantidade(BigDecimal quantidade) {
			this.quantidade = quantidade;
		}

		public BigDecimal getCodLocal() {
			return codLocal;
		}

		public void setCodLocal(BigDecimal codLocal) {
			this.codLocal = codLocal;
		}

		public String getTipCob() {
			return tipCob;
		}

		public void setTipCob(String tipCob) {
			this.tipCob = tipCob;
		}

		public String getTipApurPerc() {
			return tipApurPerc;
		}

		public void setTipApurPerc(String tipApurPerc) {
			this.tipApurPerc = tipApurPerc;
		}

		public BigDecimal getNuCll() {
			return nuCll;
		}

		public void setNuCll(BigDecimal nuCll) {
			this.nuCll = nuCll;
		}

		public BigDecimal getPesoRateio() {
			return pesoRateio;
		}

		public void setPesoRateio(BigDecimal pesoRateio) {
			this.pesoRateio = pesoRateio;
		}

		public BigDecimal getPesoCorrigo() {
			return pesoCorrigo;
		}

		public void setPesoCorrigo(BigDecimal pesoCorrigo) {
			this.pesoCorrigo = pesoCorrigo;
		}

		public String getControle() {
			return controle;
		}

		public void setControle(String controle) {
			this.controle = controle;
		}
	}

	//********************************************************
	// Classe NotaDifBal
	//********************************************************
	public static class NotaDifBal {
		/**
		 * These fields are private, unlike the other holders in this class, so they can only be
		 * reached through the accessors.
		 */
		private BigDecimal nuNota;
		private BigDecimal sequencia;
		private BigDecimal codProd;
		private BigDecimal vlrUnit;
		private BigDecimal nuNotaOrig;
		private BigDecimal total;

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public BigDecimal getSequencia() {
			return sequencia;
		}

		public void setSequencia(BigDecimal sequencia) {
			this.sequencia = sequencia;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public BigDecimal getVlrUnit() {
			return vlrUnit;
		}

		public void setVlrUnit(BigDecimal vlrUnit) {
			this.vlrUnit = vlrUnit;
		}

		public BigDecimal getNuNotaOrig() {
			return nuNotaOrig;
		}

		public void setNuNotaOrig(BigDecimal nuNotaOrig) {
			this.nuNotaOrig = nuNotaOrig;
		}

		public BigDecimal getTotal() {
			return total;
		}

		public void setTotal(BigDecimal total) {
			this.total = total;
		}
	}

	//********************************************************
	//Classe de armanezagem itens
	//********************************************************	
	public static class ArmazenagemItens {

		String tipo;
		String tipoQuebra;

		BigDecimal nuNota;
		BigDecimal numNota;
		Date dtMov;
		Date dtProj;
		BigDecimal pesoLiq;
		BigDecimal pesoDesc;
		BigDecimal pesoCor;
		BigDecimal uniConvSc;
		BigDecimal pesoSacos;
		BigDecimal sacos;

		BigDecimal total;

		BigDecimal saldo;
		BigDecimal vlrSaco;

		public String getTipo() {
			return tipo;
		}

		public void setTipo(String tipo) {
			this.tipo = tipo;
		}

		public void setTipoQuebra(String tipoQuebra) {
			this.tipoQuebra = tipoQuebra;
		}

		public String getTipoQuebra() {
			return tipoQuebra;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}

		public BigDecimal getNumNota() {
			return numNota;
		}

		public void setNumNota(BigDecimal numNota) {
			this.numNota = numNota;
		}

		public Date getDtMov() {
			return dtMov;
		}

		/**
		 * The value passed in is stored as dtMov.
		 */
		public void setDtMov(Date dataEntrada) {
			this.dtMov = dataEntrada;
		}

		public Date getDtProj() {
			return dtProj;
		}

		/**
		 * The value passed in is stored as dtProj.
		 */
		public void setDtProj(Date dataFinal) {
			this.dtProj = dataFinal;
		}

		public BigDecimal getPesoLiq() {
			return pesoLiq;
		}

		public void setPesoLiq(BigDecimal pesoLiq) {
			this.pesoLiq = pesoLiq;
		}

		public BigDecimal getPesoDesc() {
			return pesoDesc;
		}

		public void setPesoDesc(BigDecimal pesoDesc) {
			this.pesoDesc = pesoDesc;
		}

		public BigDecimal getPesoCor() {
			return pesoCor;
		}

		public void setPesoCor(BigDecimal pesoCor) {
			this.pesoCor = pesoCor;
		}

		public BigDecimal getUniConvSc() {
			return uniConvSc;
		}

		public void setUniConvSc(BigDecimal uniConvSc) {
			this.uniConvSc = uniConvSc;
		}

		public BigDecimal getPesoSacos() {
			return pesoSacos;
		}

		public void setPesoSacos(BigDecimal pesoSacos) {
			this.pesoSacos = pesoSacos;
		}

		public BigDecimal getSacos() {
			return sacos;
		}

		public void setSacos(BigDecimal sacos) {
			this.sacos = sacos;
		}

		public BigDecimal getTotal() {
			return total;
		}

		public void setTotal(BigDecimal total) {
			this.total = total;
		}

		public BigDecimal getSaldo() {
			return saldo;
		}

		public void setSaldo(BigDecimal saldo) {
			this.saldo = saldo;
		}

		public BigDecimal getVlrSaco() {
			return vlrSaco;
		}

		public void setVlrSaco(BigDecimal vlrSaco) {
			this.vlrSaco = vlrSaco;
		}

	}

	//********************************************************
	//Classe de armanezagem
	//********************************************************	
	public static class Armazenagem {

		/**
		 * All fields start as null, so totals and dates must be set before anything reads them.
		 */
		BigDecimal numContrato;
		BigDecimal codParc;
		String nome;
		BigDecimal codProd;
		String descrProd;
		BigDecimal codServ;
		String perCobra;
		String tipCob;
		Date dataInicio;
		Date dataFinal;
		Date dataProje;
		BigDecimal pesoTotal;
		BigDecimal sacosTotal;
		BigDecimal total;
		String grupo;

		public BigDecimal getNumContrato() {
			return numContrato;
		}

		public void setNumContrato(BigDecimal numContrato) {
			this.numContrato = numContrato;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public String getNome() {
			return nome;
		}

		public void setNome(String nome) {
			this.nome = nome;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public String getDescrProd() {
			return descrProd;
		}

		public void setDescrProd(String descrProd) {
			this.descrProd = descrProd;
		}

		public BigDecimal getCodServ() {
			return codServ;
		}

		public void setCodServ(BigDecimal codServ) {
			this.codServ = codServ;
		}

		public String getPerCobra() {
			return perCobra;
		}

		public void setPerCobra(String perCobra) {
			this.perCobra = perCobra;
		}

		public String getTipCob() {
			return tipCob;
		}

		public void setTipCob(String tipCob) {
			this.tipCob = tipCob;
		}

		public Date getDataInicio() {
			return dataInicio;
		}

		public void setDataInicio(Date dataInicio) {
			this.dataInicio = dataInicio;
		}

		public Date getDataFinal() {
			return dataFinal;
		}

		public void setDataFinal(Date dataFinal) {
			this.dataFinal = dataFinal;
		}

		public Date getDataProje() {
			return dataProje;
		}

		public void setDataProje(Date dataProje) {
			this.dataProje = dataProje;
		}

		public BigDecimal getPesoTotal() {
			return pesoTotal;
		}

		public void setPesoTotal(BigDecimal pesoTotal) {
			this.pesoTotal = pesoTotal;
		}

		public BigDecimal getSacosTotal() {
			return sacosTotal;
		}

		public void setSacosTotal(BigDecimal sacosTotal) {
			this.sacosTotal = sacosTotal;
		}

		public BigDecimal getTotal() {
			return total;
		}

		public void setTotal(BigDecimal total) {
			this.total = total;
		}

		public String getGrupo() {
			return grupo;
		}

		public void setGrupo(String grupo) {
			this.grupo = grupo;
		}

	}

    /**
     * This is a plain holder for contract billing values. It does no validation, and its fields
     * are package-visible, so code in this package may bypass the setters.
     */
    public static class FaturamentoContratos {
        BigDecimal codFatCont;
        BigDecimal numContrato;
        BigDecimal nuNota;
        BigDecimal codParc;
        BigDecimal totalSacas;
        String     nome;
        String     tipCobr;
        String     perConbr;
        Timestamp  dataInicio;
        Timestamp  dataFinal;
        BigDecimal valorServ;
        BigDecimal pesoTotal;
        BigDecimal codServ;
        BigDecimal vlrFat;
        BigDecimal vlrDes;
        BigDecimal vlrTrans;
        BigDecimal vlrLiq;
        BigDecimal codTransOrig;
        BigDecimal codMovOrig;
        BigDecimal qtdTransOrig;

        public BigDecimal getNumContrato() {
            return numContrato;
        }

        public BigDecimal getCodFatCont() {
            return codFatCont;
        }

        public void setCodFatCont(BigDecimal codFatCont) {
            this.codFatCont = codFatCont;
        }

        public void setNumContrato(BigDecimal numContrato) {
            this.numContrato = numContrato;
        }

        public BigDecimal getNuNota() {
            return nuNota;
        }

        public void setNuNota(BigDecimal nuNota) {
            this.nuNota = nuNota;
        }

        public BigDecimal getCodParc() {
            return codParc;
        }

        public void setCodParc(BigDecimal codParc) {
            this.codParc = codParc;
        }

        public String getNome() {
            return nome;
        }

        public void setNome(String nome) {
            this.nome = nome;
        }

        public String getTipCobr() {
            return tipCobr;
        }

        public void setTipCobr(String tipCobr) {
            this.tipCobr = tipCobr;
        }

        public Timestamp getDataInicio() {
            return dataInicio;
        }

        public void setDataInicio(Timestamp dataInicio) {
            this.dataInicio = dataInicio;
        }

        public Timestamp getDataFinal() {
            return dataFinal;
        }

        public void setDataFinal(Timestamp dataFinal) {
            this.dataFinal = dataFinal;
        }

        public BigDecimal getValorServ() {
            return valorServ;
        }

        public void setValorServ(BigDecimal valorServ) {
            this.valorServ = valorServ;
        }

        public BigDecimal getPesoTotal() {
            return pesoTotal;
        }

        public void setPesoTotal(BigDecimal pesoTotal) {
            this.pesoTotal = pesoTotal;
        }

        public BigDecimal getTotalSacas() {
            return totalSacas;
        }

        public void setTotalSacas(BigDecimal totalSacas) {
            this.totalSacas = totalSacas;
        }

        public BigDecimal getCodServ() {
            return codServ;
        }

        public void setCodServ(BigDecimal codServ) {
            this.codServ = codServ;
        }

        public String getPerConbr() {
            return perConbr;
        }

        public void setPerConbr(String perConbr) {
            this.perConbr = perConbr;
        }

        public BigDecimal getVlrFat() {
            return vlrFat;
        }

        public void setVlrFat(BigDecimal vlrFat) {
            this.vlrFat = vlrFat;
        }

        public BigDecimal getVlrDes() {
            return vlrDes;
        }

        public void setVlrDes(BigDecimal vlrDes) {
            this.vlrDes = vlrDes;
        }

        public BigDecimal getVlrTrans() {
            return vlrTrans;
        }

        public void setVlrTrans(BigDecimal vlrTrans) {
            this.vlrTrans = vlrTrans;
        }

        public BigDecimal getVlrLiq() {
            return vlrLiq;
        }

        public void setVlrLiq(BigDecimal vlrLiq) {
            this.vlrLiq = vlrLiq;
        }

        public BigDecimal getCodTransOrig() {
            return codTransOrig;
        }

        public void setCodTransOrig(BigDecimal codTransOrig) {
            this.codTransOrig = codTransOrig;
        }

        public BigDecimal getCodMovOrig() {
            return codMovOrig;
        }

        public void setCodMovOrig(BigDecimal codMovOrig) {
            this.codMovOrig = codMovOrig;
        }

        public BigDecimal getQtdTransOrig() {
            return qtdTransOrig;
        }

        public void setQtdTransOrig(BigDecimal qtdTransOrig) {
            this.qtdTransOrig = qtdTransOrig;
        }
    }

    /**
     * Objeto utilizado na rotina de Faturamento de Pedidos (NFs)
     */
    public static class FaturamentoPedido {
        /**
         * itensEditados and notasFaturar start empty instead of null. The setters store the
         * reference they are given, so a caller that passes null brings null back.
         */
        private BigDecimal                                  numContrato;
        private BigDecimal                                  codParcDest;
        private BigDecimal                                  valor;
        Map<String, BigDecimal> itensEditados = new HashMap<>();
        Collection<BigDecimal> notasFaturar   = new ArrayList<>();

        public BigDecimal getNumContrato() {
            return numContrato;
        }

        public void setNumContrato(BigDecimal numContrato) {
            this.numContrato = numContrato;
        }

        public BigDecimal getValor() {
            return valor;
        }

        public void setValor(BigDecimal valor) {
            this.valor = valor;
        }

        public BigDecimal getCodParcDest() {
            return codParcDest;
        }

        public void setCodParcDest(BigDecimal codParcDest) {
            this.codParcDest = codParcDest;
        }

        public Map<String, BigDecimal> getItensEditados() {
            return itensEditados;
        }

        public void setItensEditados(Map<String, BigDecimal> itensEditados) {
            this.itensEditados = itensEditados;
        }

        public Collection<BigDecimal> getNotasFaturar() {
            return notasFaturar;
        }

        public void setNotasFaturar(Collection<BigDecimal> notasFaturar) {
            this.notasFaturar = notasFaturar;
        }
    }

    /**
     * Objeto usado como parâmetros para Rotina de Faturamento de Notas
     */
    public static class ParamFaturamento {
        /**
         * Parameters for note billing. Unlike FaturamentoPedido, itensEditados starts null here,
         * and nuNota is package-visible.
         */
        private ServiceContext                              serviceCtx;
        private JapeSession.SessionHandle                   hnd;
        Collection<BigDecimal>                 nuNota;
        private BigDecimal                                  codTipOper;
        private BigDecimal                                  codLocal;
        private Map<String, BigDecimal> itensEditados;
        private String                                      serie;
        private Timestamp                                   dtemissao;
        private BigDecimal                                  codObsPadrao;
        private BigDecimal numPesagem;

        private BigDecimal parceiroDest;

        public ServiceContext getServiceCtx() {
            return serviceCtx;
        }

        public void setServiceCtx(ServiceContext serviceCtx) {
            this.serviceCtx = serviceCtx;
        }

        public JapeSession.SessionHandle getHnd() {
            return hnd;
        }

        public void setHnd(JapeSession.SessionHandle hnd) {
            this.hnd = hnd;
        }

        public Collection<BigDecimal> getNuNota() {
            return nuNota;
        }

        public void setNuNota(Collection<BigDecimal> nuNota) {
            this.nuNota = nuNota;
        }

        public BigDecimal getCodTipOper() {
            return codTipOper;
        }

        public void setCodTipOper(BigDecimal codTipOper) {
            this.codTipOper = codTipOper;
        }

        public BigDecimal getCodLocal() {
            return codLocal;
        }

        public void setCodLocal(BigDecimal codLocal) {
            this.codLocal = codLocal;
        }

        public Map<String, BigDecimal> getItensEditados() {
            return itensEditados;
        }

        public void setItensEditados(Map<String, BigDecimal> itensEditados) {
            this.itensEditados = itensEditados;
        }

        public String getSerie() {
            return serie;
        }

        public void setSerie(String serie) {
            this.serie = serie;
        }

        public Timestamp getDtemissao() {
            return dtemissao;
        }

        public void setDtemissao(Timestamp dtemissao) {
            this.dtemissao = dtemissao;
        }

        public BigDecimal getCodObsPadrao() {
            return codObsPadrao;
        }

        public void setCodObsPadrao(BigDecimal codObsPadrao) {
            this.codObsPadrao = codObsPadrao;
        }

        public BigDecimal getNumPesagem() {
            return numPesagem;
        }

        public void setNumPesagem(BigDecimal numPesagem) {
            this.numPesagem = numPesagem;
        }

        public BigDecimal getParceiroDest() {
            return parceiroDest;
        }

        public void setParceiroDest(BigDecimal parceiroDest) {
            this.parceiroDest = parceiroDest;
        }
    }

    /**
     * Carries either a value object or an error message; both start null.
     */
    public static class Dinamic{
        DynamicVO    vo;
        String erro;
        public DynamicVO getVo() {
            return vo;
        }
        public void setVo(DynamicVO vo) {
            this.vo = vo;
        }
        public String getErro() {
            return erro;
        }
        public void setErro(String erro) {
            this.erro = erro;
        }

    }

    /**
     * Builds one JSON object with three keys: "contrato", "lancamentos" and "difFisicoFiscal". The
     * contract lookup receives the caller's jdbc and facade, but the listing opens its own
     * session.
     */
    public static JsonObject getContratoComercializacao(JdbcWrapper jdbc, EntityFacade dwfEntityFacade,
                                                        BigDecimal numContrato, String sitCont) throws Exception{
        JsonObject list = new JsonObject();
        list.add("contrato", getInfoContrato(jdbc, dwfEntityFacade, numContrato, sitCont, true));
        list.add("lancamentos", getLancamentoContratosComercializacao(numContrato));
        list.add("difFisicoFiscal", getDifFisicoFiscalComercializacao(numContrato));
        return list;
    }

    /**
     * Lists the stock-moving notes of one contract and appends a totals object as the last array
     * element, so readers must treat the final element as the summary, not as a note. It opens and
     * closes its own JDBC session from the DWF facade and does not use any session the caller
     * holds.
     */
    public static JsonArray getLancamentoContratosComercializacao(BigDecimal numContrato) throws Exception{
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rset = null;

        JsonArray listTaskArray = new JsonArray();
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            new BigDecimal(MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codTipOper"));
            sql = new NativeSql(jdbc);
            DynamicVO contrato = getInfoContrato(numContrato);

            // Only confirmed notes (STATUSNOTA 'L') are selected. The operation type is matched on
            // both code and version (DHTIPOPER = DHALTER), so each note uses the TOP version it
            // was issued with. Sales contracts take TIPMOV V/D, and C/B contracts take C/E. ORDER
            // BY 2 sorts by NUNOTA. The weighing and lab joins are outer joins, so notes without a
            // weighing still appear, with null weights.
            sql.appendSql(
                    " SELECT CAB.NUMNOTA, " +
                            "        CAB.NUNOTA, " +
                            "        CAB.DTNEG, " +
                            "        ITE.QTDNEG, " +
                            "        CAB.TIPMOV, " +
                            "        ITE.CODLOCALORIG, " +
                            " \t   LOC.DESCRLOCAL, " +
                            "        ITE.CONTROLE, " +
                            " \t   VEI.PLACA, " +
                            "        CAB.CODMOTORISTA,  " +
                            " \t   PAR.NOMEPARC AS MOTORISTA,  " +
                            "        TIO.ATUALEST,  " +
                            " \t   PES.PESOLIQ, " +
                            " \t   PES.PESODESCONTO, " +
                            " \t   PES.PESOCORRIGIDO, " +
                            " \t   LAU.TRANSGENIA,  " +
                            " \t   PESI.PESOROMANEIO, " +
                            " \t   TIO.ARMTIPAPU, " +
                            " \t   ITE.VLRTOT ," +
                            " \t   ITE.VLRUNIT ," +
                            " \t   TIO.ATUALLIVFIS ," +
                            " \t   TIO.COMPLEMENTO ," +
                            " \t   (SELECT COUNT(*) FROM TGAPESI WHERE NUMPESAGEM = PES.NUMPESAGEM) AS TOTAL " +
                            " FROM TGFCAB CAB " +
                            " \t INNER JOIN TCSCON CON ON (CON.NUMCONTRATO = CAB.NUMCONTRATO) " +
                            " \t LEFT JOIN TGFPAR PAR ON (PAR.CODPARC = CAB.CODMOTORISTA) " +
                            " \t LEFT JOIN TGFVEI VEI ON (VEI.CODVEICULO = CAB.CODVEICULO), " +
                            "      TGFTOP TIO, " +
                            " \t TGFLOC LOC, " +
                            " \t TGFITE ITE  " +
                            " \t LEFT JOIN TGAPESI PESI ON (ITE.NUNOTA = PESI.NUNOTA) " +
                            " \t LEFT JOIN TGAPES PES ON ( PES.NUMPESAGEM = PESI.NUMPESAGEM ) " +
                            " \t LEFT JOIN TGACLL LAU ON ( LAU.NUNOTA = PESI.NUNOTA ) " +
                            " WHERE ITE.NUNOTA = CAB.NUNOTA " +
                            "   AND ((CON.TIPCON = 'V' AND CAB.TIPMOV IN ('V', 'D')) OR (CON.TIPCON IN ('C', 'B') AND CAB.TIPMOV IN ('C', 'E'))) " +
                            "   AND CAB.STATUSNOTA = 'L' " +
                            "   AND CAB.CODTIPOPER = TIO.CODTIPOPER " +
                            "   AND CAB.DHTIPOPER = TIO.DHALTER " +
                            "   AND TIO.ARMTIPAPU IN ('V', 'C', '1')" +
                            "   AND CAB.NUMCONTRATO = :NUMCONTRATO " +
                            "   AND LOC.CODLOCAL = ITE.CODLOCALORIG " +
                            " ORDER BY 2 ");
            sql.setNamedParameter("NUMCONTRATO", numContrato);
            rset = sql.executeQuery();
            BigDecimal qtdEntregue = BigDecimalUtil.ZERO_VALUE;
            BigDecimal valtTotEntregue = BigDecimalUtil.ZERO_VALUE;
            BigDecimal entradaFiscal = BigDecimalUtil.ZERO_VALUE;
            BigDecimal saidaFiscal = BigDecimalUtil.ZERO_VALUE;
            // This is true when TIPCON is "C" or "B", the same contract types the query pairs with
            // TIPMOV C/E.
            boolean isContratoCompra = "C-B".indexOf(contrato.asString("TIPCON")) >= 0;
            // The formatter is created per call, so concurrent calls never share one instance.
            SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");
            while (rset.next()) {
                // Rows whose operation does not move stock (ATUALEST N) are left out of the
                // listing but can still feed the totals below.
                if (!"N".equals(rset.getString("ATUALEST"))) {
                    JsonObject listTask = new JsonObject();
                    listTask.addProperty("TIPO", getDescrByTipMov(rset.getString("TIPMOV"), rset.getString("ARMTIPAPU")));
                    listTask.addProperty("NUMNOTA", rset.getString("NUMNOTA"));
                    listTask.addProperty("NUNOTA", rset.getString("NUNOTA"));
                    listTask.addProperty("DTNEG", formatador.format(rset.getDate("DTNEG")));
                    listTask.addProperty("QTDNEG", rset.getString("QTDNEG"));
                    listTask.addProperty("CODLOCALORIG", rset.getString("CODLOCALORIG"));
                    listTask.addProperty("DESCRLOCAL", rset.getString("DESCRLOCAL"));
                    listTask.addProperty("CONTROLE", rset.getString("CONTROLE"));
                    listTask.addProperty("PLACA", rset.getString("PLACA"));
                    listTask.addProperty("CODMOTORISTA", rset.getString("CODMOTORISTA"));
                    listTask.addProperty("MOTORISTA", rset.getString("MOTORISTA"));
                    listTask.addProperty("VLRTOT", rset.getString("VLRTOT"));
                    listTask.addProperty("VLRUNIT", rset.getString("VLRUNIT"));
                    ArmazensGeraisHelper.Pesagem pesagem = new ArmazensGeraisHelper.Pesagem();

                    // TOTAL counts the TGAPESI rows that share this weighing, so TOTAL > 1 means
                    // one weighing is split across several notes. In that case the weights are
                    // prorated by this row's PESOROMANEIO. This branch divides by PESOLIQ and
                    // PESOCORRIGIDO, so a null or zero in either throws instead of defaulting to
                    // zero. Example: PESOLIQ 30000, PESOCORRIGIDO 28000, PESOROMANEIO 14000 and
                    // PESODESCONTO 2000 give PESOLIQ 15000, PESODESCONTO 1000, and PESOCORRIGIDO
                    // 28000 * (1 + 2000/30000) ≈ 29866.67.
                    if(rset.getBigDecimal("TOTAL").compareTo(new BigDecimal(1))>=1){
                        BigDecimal mediaPeso = rset.getBigDecimal("PESOLIQ").subtract(rset.getBigDecimal("PESOCORRIGIDO")).divide(rset.getBigDecimal("PESOLIQ"), BigDecimalUtil.MATH_CTX);
                        BigDecimal mediaPesow = rset.getBigDecimal("PESOLIQ").multiply(rset.getBigDecimal("PESOROMANEIO")).divide(rset.getBigDecimal("PESOCORRIGIDO"), BigDecimalUtil.MATH_CTX);
                        BigDecimal mediaPesoww = rset.getBigDecimal("PESODESCONTO").multiply(rset.getBigDecimal("PESOROMANEIO")).divide(rset.getBigDecimal("PESOCORRIGIDO"), BigDecimalUtil.MATH_CTX);
                        pesagem.setPesoLiq(mediaPesow);
                        pesagem.setPesoCorr(rset.getBigDecimal("PESOCORRIGIDO").add(rset.getBigDecimal("PESOCORRIGIDO").multiply(mediaPeso)));
                        pesagem.setPesoDesc(mediaPesoww);
                    }else{
                        // A single weighing, or none, uses the stored weights as they are, with
                        // null read as zero.
                        pesagem.setPesoLiq(rset.getBigDecimal("PESOLIQ") == null ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("PESOLIQ"));
                        pesagem.setPesoCorr(rset.getBigDecimal("PESOCORRIGIDO") == null ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("PESOCORRIGIDO"));
                        pesagem.setPesoDesc(rset.getBigDecimal("PESODESCONTO") == null ? BigDecimalUtil.ZERO_VALUE : rset.getBigDecimal("PESODESCONTO"));
                    }

                    // A missing lab result is stored as an empty marker before being passed to
                    // getTransgenia.
                    pesagem.setTrangenia(rset.getString("TRANSGENIA") == null ? "" : rset.getString("TRANSGENIA"));
                    listTask.addProperty("TRANGENIA", getTransgenia(pesagem.getTrangenia()));
                    listTask.addProperty("PESOLIQ", pesagem.getPesoLiq());
                    listTask.addProperty("PESODESCONTO", pesagem.getPesoDesc());
                    listTask.addProperty("PESOCORRIGIDO", pesagem.getPesoCorr());

                    listTaskArray.add(listTask);
                }

                // Fiscal totals only apply to purchase contracts. Fiscal entries (TIPMOV C writing
                // E to the fiscal book) add, and fiscal exits (TIPMOV E writing S) subtract. This
                // check does not look at ATUALEST, so notes that skip stock still count.
                if (isContratoCompra) {
                    if ("C".equals(rset.getString("TIPMOV")) && "C".equals(rset.getString("ARMTIPAPU")) && "E".equals(rset.getString("ATUALLIVFIS"))) {
                        entradaFiscal = entradaFiscal.add(rset.getBigDecimal("QTDNEG"));
                    } else if ("E".equals(rset.getString("TIPMOV")) && "C".equals(rset.getString("ARMTIPAPU")) && "S".equals(rset.getString("ATUALLIVFIS"))) {
                        saidaFiscal = saidaFiscal.add(rset.getBigDecimal("QTDNEG"));
                    }
                }
                // The first test reverses a movement: purchase-type returns (ARMTIPAPU C, TIPMOV
                // E, ATUALEST B) and sales-type returns (V, D, E) subtract quantity and value. Any
                // other row that moves stock adds to both. A sales complement that does not move
                // stock (ATUALEST N, COMPLEMENTO S) adds value only, never quantity. This runs for
                // every row, including rows left out of the listing above.
                if (("C".equals(rset.getString("ARMTIPAPU")) && "E".equals(rset.getString("TIPMOV")) && "B".equals(rset.getString("ATUALEST")))
                        || ("V".equals(rset.getString("ARMTIPAPU")) && "D".equals(rset.getString("TIPMOV")) && "E".equals(rset.getString("ATUALEST")))) {
                    qtdEntregue = qtdEntregue.subtract(rset.getBigDecimal("QTDNEG"));
                    valtTotEntregue = valtTotEntregue.subtract(rset.getBigDecimal("VLRTOT"));
                } else if (!"N".equals(rset.getString("ATUALEST"))) {
                    qtdEntregue = qtdEntregue.add(rset.getBigDecimal("QTDNEG"));
                    valtTotEntregue = valtTotEntregue.add(rset.getBigDecimal("VLRTOT"));
                } else if ("N".equals(rset.getString("ATUALEST")) &&
                        "S".equals(rset.getString("COMPLEMENTO")) &&
                        "V".equals(rset.getString("ARMTIPAPU"))) {
                    valtTotEntregue = valtTotEntregue.add(rset.getBigDecimal("VLRTOT"));
                }
            }


            // Every total is rounded to two places. The pending values are negotiated minus
            // delivered, so an over-delivery gives a negative result rather than being clamped at
            // zero.
            JsonObject total = new JsonObject();
            total.addProperty("QTDENTREGUE", BigDecimalUtil.getRounded(qtdEntregue, 2));
            total.addProperty("QTDNEGOCIADA", BigDecimalUtil.getRounded(contrato.asBigDecimal("QTDNEG"), 2));
            total.addProperty("QTDPENDENTE", BigDecimalUtil.getRounded(contrato.asBigDecimal("QTDNEG").subtract(qtdEntregue), 2));
            total.addProperty("VLRTOTENTREGUE", BigDecimalUtil.getRounded(valtTotEntregue, 2));
            total.addProperty("VLRTOTNEG", BigDecimalUtil.getRounded(contrato.asBigDecimal("TOTNEG"), 2));
            total.addProperty("VLRTOTPENDENTE", BigDecimalUtil.getRounded(contrato.asBigDecimal("TOTNEG").subtract(valtTotEntregue), 2));
            // The fiscal fields exist only for purchase contracts. DIFFISICOFISCAL is physical
            // minus fiscal. Example: 1000 delivered, 900 fiscal in and 50 fiscal out give
            // QTDFISCALENTREGUE 850 and DIFFISICOFISCAL 150.
            if (isContratoCompra) {
                BigDecimal qtdFiscalEntregue = entradaFiscal.subtract(saidaFiscal);
                total.addProperty("QTDFISCALENTREGUE", BigDecimalUtil.getRounded(qtdFiscalEntregue, 2));
                total.addProperty("DIFFISICOFISCAL", BigDecimalUtil.getRounded(qtdEntregue.subtract(qtdFiscalEntregue), 2));
            }
            listTaskArray.add(total);

        } finally {
            // Resources are released even when the query or a row fails. closeSession pairs with
            // the openSession above.
            NativeSql.releaseResources(sql);
            JdbcUtils.closeResultSet(rset);
            JdbcWrapper.closeSession(jdbc);
        }

        return listTaskArray;
    }

	public static JsonArray getDifFisicoFiscalComercializacao(BigDecimal numContrato) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		JsonArray listTaskArray = new JsonArray();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			new BigDecimal(MGECoreParameter.getParameterAsInt("mgearmazem.gerar.nf.impureza.codTipOper"));
			sql = new NativeSql(jdbc);
			sql.loadSql(ArmazensGeraisHelper.class, "ArmazensGeraisHelper_difFisicoFiscal.sql");

			DynamicVO contrato = getInfoContrato(numContrato);
			StringBuffer where = new StringBuffer();

			where.append("  :NUMCONTRATO  ");
			sql.setNamedParameter("NUMCONTRATO", numContrato);

			// Edits the loaded SQL buffer in place, so it has to run before executeQuery.
			StringUtils.replaceString("/*{where}*/", where.toString(), sql.getSqlBuf());
			rset = sql.executeQuery();
			// TIPCON values "C" and "B" match, and so would any other substring of "C-B"; a
			// missing contract or null TIPCON throws here.
			boolean isContratoCompra = "C-B".indexOf(contrato.asString("TIPCON")) >= 0;
			SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");

			while (rset.next()) {
				JsonObject listTask = new JsonObject();

				// Every row needs both DTMOVROMANEIO and DTMOVNF, since formatting a null date
				// throws.
				listTask.addProperty("DTMOV", formatador.format(rset.getDate("DTMOVROMANEIO")));
				listTask.addProperty("NUNOTA", rset.getString("NUNOTAORIG"));
				listTask.addProperty("NUMNOTA", rset.getString("NUMNOTAORIG"));
				listTask.addProperty("QTDNEG", rset.getString("ROMANEIO"));
				listTask.addProperty("DTNEGNF", formatador.format(rset.getDate("DTMOVNF")));
				listTask.addProperty("NUNOTANF", rset.getString("NUNOTA"));
				listTask.addProperty("NUMNOTANF", rset.getString("NUMNOTA"));
				listTask.addProperty("QTDNEGNF", rset.getString("NFCOMPRA"));
				listTask.addProperty("QTDDIF", rset.getString("TOTALATENDIDO"));
				listTask.addProperty("CLASSIFICACAO", getClassificao(rset.getBigDecimal("TOTALATENDIDO"), rset.getString("TIPO")));
				listTask.addProperty("ISCONTRATOCOMPRA", isContratoCompra);
				listTaskArray.add(listTask);
			}

			JsonObject total = new JsonObject();

			// An empty object is always appended last, so the array has at least one element even
			// when the query returns no rows.
			listTaskArray.add(total);
		} finally {
			// Statement resources are released before the session that owns them is closed.
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
		return listTaskArray;
	}

	/**
	 * Maps the row TIPO to a label; for "F" a negative difference means the fiscal side is larger,
	 * while zero or positive means the physical side is. A null tipo, or a null difference with
	 * "F", throws.
	 */
	private static String getClassificao(BigDecimal diferenca, String tipo) {
		if (tipo.equals("F")) {
			if (diferenca.compareTo(BigDecimal.ZERO) < 0) {
				return "Fiscal a Maior";
			} else {
				return "Físico a Maior";
			}
		} else if (tipo.equals("C")) {
			return "Complemento Fiscal";
		} else if (tipo.equals("D")) {
			return "Devolução Fiscal";
		} else if (tipo.equals("R")) {
			return "Romaneio sem NF Compra";
		} else {
			return "";
		}
	}

	private static DynamicVO getInfoContrato(BigDecimal numContrato) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Returns null when no contract has this key.
		DynamicVO contrato = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] { numContrato });
		return contrato;
	}

	private static String getDescrByTipMov(String tipo, String armTipApu) {
		switch (tipo) {
		case "V":
			return "NF Venda";
		case "D":
			return "Devolução de Venda";
		case "C":
			if ("1".equals(armTipApu)) {
				return "Romaneio";
			} else {
				return "NF Compra";
			}
		case "E":
			return "Devolução de Compra";
		default:
			return "";
		}
	}

	/**
	 * Builds a temporary invoice for the contract, confirms it when the operation type asks for
	 * it, reads its VLRINSS and then deletes it, returning that value.
	 */
	public static BigDecimal criarNotaComercializacaoTemporaria(JdbcWrapper jdbc, EntityFacade dwfFacade,
																BigDecimal numContrato, Map<String, Object> paramsGerarNota,
																Float valorTotal, BigDecimal valorUnitario, ServiceContext ctx)
			throws Exception {

		CACHelper cacHelper = new CACHelper();
		// DTEMISSAO, when present, must be a java.util.Date; when absent, all four header dates
		// take the current time.
		Timestamp dateEmissao = (paramsGerarNota.get("DTEMISSAO") != null) ? new Timestamp(((Date) paramsGerarNota.get("DTEMISSAO")).getTime()) : null;
		// CODTIPOPER must be present and a BigDecimal, or this line throws.
		DynamicVO top = ArmazensGeraisHelper.getTop(((BigDecimal) paramsGerarNota.get("CODTIPOPER")).intValue(), jdbc);
		String serie = (String) paramsGerarNota.get("SERIE");
		BigDecimal codLocal = (BigDecimal) paramsGerarNota.get("CODLOCAL");
		DynamicVO cabVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
		Timestamp now = TimeUtils.getNow();

		DynamicVO contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[] { numContrato });

		cabVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
		cabVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
		cabVO.setProperty("DTNEG", (dateEmissao != null) ? dateEmissao : now);
		cabVO.setProperty("DTFATUR", (dateEmissao != null) ? dateEmissao : now);
		cabVO.setProperty("DTENTSAI", (dateEmissao != null) ? dateEmissao : now);
		cabVO.setProperty("DTMOV", (dateEmissao != null) ? dateEmissao : now);
		cabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
		cabVO.setProperty("CODTIPOPER", top.asBigDecimal("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", top.asTimestamp("DHALTER"));
		cabVO.setProperty("TIPMOV", top.asString("TIPMOV"));
		cabVO.setProperty("PENDENTE", top.asString("PENDENTE"));
		cabVO.setProperty("CODUSU", authInfo.getUserID());
		cabVO.setProperty("ORDEMCARGA", BigDecimalUtil.ZERO_VALUE);
		cabVO.setProperty("CODVEICULO", BigDecimalUtil.ZERO_VALUE);
		cabVO.setProperty("STATUSNOTA", "L");
		cabVO.setProperty("NUMCONTRATO", numContrato);
		cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUS"));
		cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNAT"));
		cabVO.setProperty("CODPROJ", contratoVO.getProperty("CODPROJ"));
		cabVO.setProperty("VOLUME", "KILOS");
		cabVO.setProperty("CODTIPVENDA", contratoVO.getProperty("CODTIPVENDA"));
		cabVO.setProperty("SERIENOTA", serie);

		cacHelper.incluirAlterarCabecalho(authInfo, PrePersistEntityState.build(dwfFacade, "CabecalhoNota", cabVO, null, null));

		BigDecimal vlrUnit = valorUnitario;
		// The float's exact binary value becomes the quantity, so 0.1f turns into
		// 0.100000001490116119384765625 while 1000.5f stays exact; only the line total passed
		// below is rounded to 2 places.
		BigDecimal qtdNeg = new BigDecimal(valorTotal.floatValue());
		BigDecimal codProd = contratoVO.asBigDecimal("CODPROD");

		ArmazensGeraisHelper.createItensNota(new CentralItemNota(), cacHelper, dwfFacade, cabVO, vlrUnit, qtdNeg,
				BigDecimalUtil.getRounded(qtdNeg.multiply(vlrUnit, BigDecimalUtil.MATH_CTX), 2), codProd, codLocal, null);

		// Reads NAOINCCONF from the TGFTOP row with the latest DHALTER for this operation type;
		// the note is confirmed only when that value is "N".
		String atuaEst = NativeSql.getString("TGFTOP.NAOINCCONF ", "TGFTOP", " TGFTOP.DHALTER = ( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) AND TGFTOP.CODTIPOPER = ?",
				top.asBigDecimal("CODTIPOPER"));

		if ("N".equals(atuaEst)) {
			boolean confirmarMesmoComAvisos = true;

			BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml", AuthenticationInfo.getCurrent());
			// The session's previous value is saved here and written back in the finally block, so
			// it is restored even when the confirmation throws.
			Boolean oldValue = (Boolean) JapeSession.getProperty("ignorar.liberacao.alcada");

			try {
				if (confirmarMesmoComAvisos) {
					JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
				}
				ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento, confirmarMesmoComAvisos);
			} finally {
				if (confirmarMesmoComAvisos) {
					JapeSession.putProperty("ignorar.liberacao.alcada", oldValue);
				}
			}
		}

		Collection<BigDecimal> notasFaturar = new ArrayList<BigDecimal>();
		BigDecimal funrural = BigDecimal.ZERO;
		NativeSql sql = null;
		ResultSet rset = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT VLRINSS FROM TGFCAB WHERE NUNOTA = ? ");
			sql.addParameter(cabVO.asBigDecimal("NUNOTA"));
			rset = sql.executeQuery();
			// NUNOTA identifies one header, so at most one row comes back; with no row the result
			// stays ZERO, and a null VLRINSS is returned as null.
			if (rset != null) {
				while (rset.next()) {
					funrural = rset.getBigDecimal("VLRINSS");
				}
			}
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		// The invoice only serves to compute the INSS value; it is deleted afterwards.
		notasFaturar.add(cabVO.asBigDecimal("NUNOTA"));

		for (BigDecimal notaFatura : notasFaturar) {

			Element notas = new Element("notas");
			Element nota = new Element("nota");

			XMLUtils.addAttributeElement(nota, "NUNOTA", notaFatura);
			notas.addContent(nota);
			// Replaces the first content of the caller's request body, so ctx no longer carries
			// what it held before this call.
			ctx.getRequestBody().setContent(0, notas);
			cacHelper.excluirNotas(ctx);

		}

		return funrural;
	}

	/**
	 * Builds and keeps a note the same way, then passes each origin element to gerarNaVarFixacao;
	 * returns the new NUNOTA.
	 */
	public static BigDecimal criarNotaFixacao(JdbcWrapper jdbc, EntityFacade dwfFacade,
			BigDecimal numContrato, Map<String, Object> paramsGerarNota,
			Float valorTotal, BigDecimal valorUnitario, ServiceContext ctx,
			Collection<Element> notaOrigem) throws Exception {

		CACHelper cacHelper = new CACHelper();
		Timestamp dateEmissao = (paramsGerarNota.get("DTEMISSAO") != null) ? new Timestamp(((Date) paramsGerarNota.get("DTEMISSAO")).getTime()) : null;
		DynamicVO top = ArmazensGeraisHelper.getTop(((BigDecimal) paramsGerarNota.get("CODTIPOPER")).intValue(), jdbc);
		String serie = (String) paramsGerarNota.get("SERIE");
		BigDecimal codLocal = (BigDecimal) paramsGerarNota.get("CODLOCAL");
		DynamicVO cabVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrent();
		Timestamp now = TimeUtils.getNow();

		DynamicVO contratoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContratoArmazenagemGeral", new Object[] { numContrato });

		cabVO.setProperty("CODPARC", contratoVO.asBigDecimal("CODPARC"));
		cabVO.setProperty("CODEMP", contratoVO.asBigDecimal("CODEMP"));
		cabVO.setProperty("DTNEG", (dateEmissao != null) ? dateEmissao : now);
		cabVO.setProperty("DTFATUR", (dateEmissao != null) ? dateEmissao : now);
		cabVO.setProperty("DTENTSAI", (dateEmissao != null) ? dateEmissao : now);
		cabVO.setProperty("DTMOV", (dateEmissao != null) ? dateEmissao : now);
		cabVO.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));
		cabVO.setProperty("CODTIPOPER", top.asBigDecimal("CODTIPOPER"));
		cabVO.setProperty("DHTIPOPER", top.asTimestamp("DHALTER"));
		cabVO.setProperty("TIPMOV", top.asString("TIPMOV"));
		cabVO.setProperty("PENDENTE", top.asString("PENDENTE"));
		cabVO.setProperty("CODUSU", authInfo.getUserID());
		cabVO.setProperty("ORDEMCARGA", BigDecimalUtil.ZERO_VALUE);
		cabVO.setProperty("CODVEICULO", BigDecimalUtil.ZERO_VALUE);
		cabVO.setProperty("STATUSNOTA", "L");
		cabVO.setProperty("NUMCONTRATO", numContrato);
		cabVO.setProperty("CODCENCUS", contratoVO.getProperty("CODCENCUS"));
		cabVO.setProperty("CODNAT", contratoVO.getProperty("CODNAT"));
		cabVO.setProperty("CODPROJ", contratoVO.getProperty("CODPROJ"));
		cabVO.setProperty("VOLUME", "KILOS");
		cabVO.setProperty("CODTIPVENDA", contratoVO.getProperty("CODTIPVENDA"));
		cabVO.setProperty("SERIENOTA", serie);

		cacHelper.incluirAlterarCabecalho(authInfo, PrePersistEntityState.build(dwfFacade, "CabecalhoNota", cabVO, null, null));

		BigDecimal vlrUnit = valorUnitario;
		BigDecimal qtdNeg = new BigDecimal(valorTotal.floatValue());
		BigDecimal codProd = contratoVO.asBigDecimal("CODPROD");

		ArmazensGeraisHelper.createItensNota(new CentralItemNota(), cacHelper, dwfFacade, cabVO, vlrUnit, qtdNeg,
				BigDecimalUtil.getRounded(qtdNeg.multiply(vlrUnit, BigDecimalUtil.MATH_CTX), 2), codProd, codLocal, null);

		String atuaEst = NativeSql.getString("TGFTOP.NAOINCCONF ", "TGFTOP", " TGFTOP.DHALTER = " +
				"( SELECT MAX(T2.DHALTER) FROM TGFTOP T2 WHERE TGFTOP.CODTIPOPER = T2.CODTIPOPER ) " +
				"AND TGFTOP.CODTIPOPER = ?", top.asBigDecimal("CODTIPOPER"));

		if ("N".equals(atuaEst)) {
			boolean confirmarMesmoComAvisos = true;

			BarramentoRegra barramento = BarramentoRegra.build(CentralFaturamento.class, "regrasConfirmacaoSilenciosa.xml",
					AuthenticationInfo.getCurrent());
			Boolean oldValue = (Boolean) JapeSession.getProperty("ignorar.liberacao.alcada");

			try {
				if (confirmarMesmoComAvisos) {
					JapeSession.putProperty("ignorar.liberacao.alcada", Boolean.TRUE);
				}
				ConfirmacaoNotaHelper.confirmarNota(cabVO.asBigDecimal("NUNOTA"), barramento, confirmarMesmoComAvisos);
			} finally {
				if (confirmarMesmoComAvisos) {
					JapeSession.putProperty("ignorar.liberacao.alcada", oldValue);
				}
			}
		}
		for (Element e: notaOrigem) {

			// Each element must have "nota" and "qtd" attributes holding decimal numbers; a
			// missing attribute makes getAttribute return null and this line throws.
			BigDecimal notaVar = new BigDecimal(e.getAttribute("nota").getValue().toString());
			BigDecimal qtdVar = new BigDecimal(e.getAttribute("qtd").getValue().toString());
			ArmazensGeraisHelper.gerarNaVarFixacao(dwfFacade, cabVO.asBigDecimal("NUNOTA"), qtdVar,
					BigDecimalUtil.valueOf(1L), notaVar, BigDecimalUtil.valueOf(1L), "S");
		}

		return cabVO.asBigDecimal("NUNOTA");
	}

	/**
	 * True when any TGAFXC row has the item's note as either NUNOTA or NUNOTADC.
	 */
	public static boolean ehNotaFixacao(DynamicVO itemVO, JdbcWrapper jdbc) throws Exception {
		boolean possuiNota = false;
		NativeSql sql = null;
		ResultSet rset = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT NUNOTA FROM TGAFXC WHERE (NUNOTA = :NUNOTA OR NUNOTADC = :NUNOTA ) ");
			sql.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			rset = sql.executeQuery();
			if (rset != null) {
				if (rset.next()) {
					possuiNota = true;
				}
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}

		return possuiNota;
	}

	/**
	 * Returns NUACERTO from the first matching TGAFXC row; gives ZERO when there is no row or the
	 * value is null or zero.
	 */
	public static BigDecimal possuiCompensacao(DynamicVO itemVO, JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;
		ResultSet rset = null;
		BigDecimal nuacerto = BigDecimal.ZERO;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT NUACERTO FROM TGAFXC WHERE (NUNOTA = :NUNOTA OR NUNOTADC = :NUNOTA ) ");
			sql.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			rset = sql.executeQuery();
			if (rset != null) {
				if (rset.next()) {
					nuacerto = rset.getBigDecimal("NUACERTO");
					if ((nuacerto == null) || (nuacerto.compareTo(BigDecimal.ZERO) == 0)) {
						nuacerto = BigDecimal.ZERO;
					}
				}
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}

		return nuacerto;

	}

	/**
	 * Returns null when numPesagem is null or no row matches, and only the first row is used. Any
	 * failure is rethrown through MGEModelException.throwMe.
	 */
	public static JsonObject getDadosCancelamento(BigDecimal numPesagem) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql query = null;
		ResultSet resultSet = null;
		JsonObject dadosDetalhes = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			query = new NativeSql(jdbc);
			query.loadSql(ArmazensGeraisHelper.class, "ArmazensGeraisHelper_dadosDetalhesCancelamentoPesagem.sql");

			if (numPesagem != null) {
				query.setNamedParameter("NUMPESAGEM", numPesagem);
				resultSet = query.executeQuery();

				if (resultSet.next()) {
					dadosDetalhes = new JsonObject();
					dadosDetalhes.addProperty("nomeCancelamento", resultSet.getString("NOMEUSUCANCEL"));
					dadosDetalhes.addProperty("dataCancelamento", resultSet.getString("DHCANCEL"));
					dadosDetalhes.addProperty("motivoCancelamento", resultSet.getString("MOTIVOCANCEL"));
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			NativeSql.releaseResources(query);
			com.meldaria.util.JdbcUtils.closeResultSet(resultSet);
			JdbcWrapper.closeSession(jdbc);
		}
		return dadosDetalhes;
	}
}
