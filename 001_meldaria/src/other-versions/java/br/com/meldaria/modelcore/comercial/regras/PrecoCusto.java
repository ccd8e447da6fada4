/*
 * Recomputes product cost and price after changes to invoice headers ("CabecalhoNota") or their
 * items ("ItemNota"), using PrecoCustoHelper. beforeUpdate saves the old DTENTSAI in the
 * JapeSession, and afterUpdate reads it back. afterUpdate and afterDelete then either run the
 * calculation inline or defer it, depending on an integer parameter. To defer, they register a
 * Runnable with TXManagerUtil.addOnSucessListener; that Runnable writes a typed row (E, P, X or Z)
 * into TGFCCA and drops a token on a static queue. A single daemon thread, started when the class
 * loads, waits on that queue and processes every TGFCCA row whose LOG is null. Rows it finishes
 * are deleted; rows that fail keep their stack trace in LOG.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAOLocator;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.aviso.tela.AvisoCustoMGE;
import br.com.meldaria.modelcore.aviso.tela.AvisoInicializacaoTelaLoader;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.PrecoCustoHelper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.confirmacao.lote.ResumoConfirmacaoLote;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcessLoggerHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.ejb.FinderException;

import org.jdom.Element;

public class PrecoCusto extends RegraAdapter {

    /**
     * Key of a JapeSession flag. When the flag is set and STATUSNOTA is "L", afterUpdate
     * recalculates even when the note is not being confirmed.
     */
    private static final String RECALCULO_PRECO_CUSTO_AUTOMATICO = "br.com.meldaria.mgefin.recalculo.custopreco.Automatico";
    /**
     * Wake-up signal for the worker thread. The objects put in it carry no data. Each token taken
     * makes the worker do one full pass over the pending TGFCCA rows, so several tokens can cause
     * extra passes that find nothing. The queue is unbounded, so add and put do not wait for
     * space.
     */
    private static final BlockingQueue<Object> custoAssincronoQueue = new LinkedBlockingQueue<>();

    static {
        // Seeds one token so the worker's first take returns at once and processes any rows
        // already pending in TGFCCA when the class loads.
        try {
            custoAssincronoQueue.put(new Object());
        } catch (InterruptedException ie) {
            // faça nada
        }

        // One worker per load of this class. It is a daemon thread, so it does not keep the JVM
        // alive at shutdown.
        Thread t = new Thread(new CustoAssincronoTask(), "Calculo de Custo Assíncrono");
        t.setDaemon(true);
        t.start();
    }

    /**
     * 0 means cost and price are calculated inline inside the rule. Any other value defers the
     * work through TGFCCA to the worker thread.
     */
    private int paramCalculoCustoAssincrono = 0;

    public PrecoCusto() {
        try {
            // Read once per instance. If reading the parameter throws, the field stays 0 and the
            // inline path is used.
            this.paramCalculoCustoAssincrono = MGECoreParameter.getParameterAsInt("br.com.meldaria.mgecom.calculo.custo.assincrono");
        } catch (Exception ex) {
            // faça nada
        }
    }

    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        // The old value is saved only when DTENTSAI is being changed and was not null. afterUpdate
        // uses it so the recalculation can also cover the previous date.
        DynamicVO cabOldVO = ctx.getPrePersistEntityState().getOldVO();
        if (ctx.getPrePersistEntityState().getModifingFields().isModifing("DTENTSAI")
                && cabOldVO.asTimestamp("DTENTSAI") != null) {
            // Guarda a data de entrada/saída anterior para o recálculo de custo e preço
            JapeSession.putProperty("alteracao.nota.calculo.preco.custo.old.dtentsai", cabOldVO.asTimestamp("DTENTSAI"));
        }
    }

    @Override
    public void afterUpdate(ContextoRegra ctx) throws Exception {
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // A note being confirmed is enough to recalculate. The automatic flag alone also needs
            // STATUSNOTA "L" (see podeRecalcular).
            boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
            boolean autoRecalcular = JapeSession.getPropertyAsBoolean(RECALCULO_PRECO_CUSTO_AUTOMATICO, Boolean.FALSE);

            // The same rule may be attached to the item entity or to the header entity. For an
            // item, the header is reached through its "CabecalhoNota" relation.
            String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
            DynamicVO cabVO = null;
            if ("ItemNota".equals(entityName))
                cabVO = ctx.getPrePersistEntityState().getNewVO().asDymamicVO("CabecalhoNota");
            else
                cabVO = ctx.getPrePersistEntityState().getNewVO();

            if (cabVO != null) {
                DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
                String tipMov = topVO.asString("TIPMOV");
                // A substring test on TIPMOV. For example, "C" is found at index 2, so booCustos
                // is true, while "F" is not in the string and goes to the production branch below.
                boolean booCustos = "O-C-E-T-D-N-Q".indexOf(tipMov) > -1;
                // && binds tighter than ||, so this reads as confirmando || (autoRecalcular &&
                // status "L"). For example, not confirming, automatic on and STATUSNOTA "A" gives
                // false.
                boolean podeRecalcular = confirmando || autoRecalcular && "L".equals(cabVO.asString("STATUSNOTA"));
                String precifica = topVO.asString("PRECIFICA");
                // A PRECIFICA of "N" or "A" is found in "N-A" and suppresses the routine. A value
                // such as "S" is not found and lets it run.
                boolean executarRotinaCustoPreco = "N-A".indexOf(precifica) == -1;

                ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "PRECIFICA: " + precifica);
                ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "TIPMOV: " + tipMov);
                if (executarRotinaCustoPreco && podeRecalcular && booCustos) {
                    Collection<String> msgAvisos = new ArrayList<>();
                    // If AvisoCustoMGE has a startup warning, its message goes first in the
                    // messages that are later pushed to the rule bus.
                    AvisoInicializacaoTelaLoader.AvisoInicializacaoTela aviso = (new AvisoCustoMGE()).loadAviso();
                    // Price-variation reporting applies only to purchases (TIPMOV "C") whose
                    // operation type has PRECIFICA "S", and only when the parameter is enabled.
                    boolean apresentaVariacaoPreco = "C".equals(tipMov) && "S".equals(precifica) && MGECoreParameter.getParameterAsBoolean("com.apresenta.variacao.preco.nota.compra");
                    if (aviso != null)
                        msgAvisos.add(aviso.message);

                    PrecoCustoHelper precoCusto = new PrecoCustoHelper();
                    ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "PrecoCusto: Calculando preço e custo...");

                    // The old date is passed on only when it falls on a different calendar day
                    // from the new DTENTSAI. If only the time changed, compareOnlyDates returns 0
                    // and the helper receives null.
                    Timestamp dtEntSaiAnt = (Timestamp) JapeSession.getProperty("alteracao.nota.calculo.preco.custo.old.dtentsai");
                    if (dtEntSaiAnt != null && TimeUtils.compareOnlyDates(dtEntSaiAnt, cabVO.asTimestamp("DTENTSAI")) == 0)
                        dtEntSaiAnt = null;
                    if (paramCalculoCustoAssincrono != 0) {
                        // inclui na TGFCCA para cálculo assíncrono em um processo a parte

                        final DynamicVO finalCabVO = cabVO;
                        // Written as "dtEntSaiAnt=" followed by the formatted date. The worker's
                        // parseParams reads it back from the PARAMS column under that same key.
                        final String params = (dtEntSaiAnt == null ? null : "dtEntSaiAnt=" + TimeUtils.formataDDMMYYYY(dtEntSaiAnt));
                        // The TGFCCA insert and the queue signal happen in the Runnable given to
                        // addOnSucessListener, not in this call.
                        TXManagerUtil.addOnSucessListener(new Runnable() {
                            @Override
                            public void run() {
                                // Type "E" is an entry-cost recalculation for the whole note. The
                                // worker reloads the header by NUNOTA and reads the previous date
                                // from the params.
                                insertOnTGFCCA(finalCabVO, "E", params);
                            }
                        });
                    } else {
                        // Inline path. The helper's messages are added after the startup warning,
                        // and the whole collection goes to the rule bus.
                        msgAvisos.addAll(precoCusto.calcularCustoEntradaNota(cabVO.asBigDecimal("NUNOTA"), jdbc, dtEntSaiAnt));
                        ctx.getBarramentoRegra().addMensagem(msgAvisos);

                        // Price variations are computed whenever the inline path runs. They are
                        // used only when apresentaVariacaoPreco is true.
                        Collection<PrecoCustoHelper.VariacaoPrecoCompra> variacoesPreco = precoCusto.getVariacaoPrecoCompra(cabVO.asBigDecimal("NUNOTA"), ComercialUtils.getDataVigorParaPrecoTabela(cabVO));

                        if (apresentaVariacaoPreco && !variacoesPreco.isEmpty()) {
                            // If the client has registered the event, it receives the variations
                            // as XML. Otherwise they go into the batch-confirmation summary held
                            // in the session. If neither exists, they are not shown.
                            if (ServiceContext.getCurrent().clientEventIsRegistered("br.com.meldaria.exibe.msg.variacao.preco")) {
                                // Builds one <produto> element per variation inside a <produtos>
                                // root. Dates use dd/MM/yyyy and money values are formatted by
                                // BigDecimalUtil.toCurrency.
                                Element variacoes = new Element("produtos");
                                for (PrecoCustoHelper.VariacaoPrecoCompra variacao : variacoesPreco) {
                                    Element variacaoElem = new Element("produto");
                                    XMLUtils.setAttibuteValue(variacaoElem, "codProd", variacao.getCodProd());
                                    XMLUtils.setAttibuteValue(variacaoElem, "descrProd", variacao.getDescrProd());
                                    XMLUtils.setAttibuteValue(variacaoElem, "complemento", variacao.getComplemento());
                                    XMLUtils.setAttibuteValue(variacaoElem, "controle", variacao.getControle());
                                    XMLUtils.setAttibuteValue(variacaoElem, "codTab", variacao.getCodTab());
                                    XMLUtils.setAttibuteValue(variacaoElem, "dtVigor", TimeUtils.formataDDMMYYYY(variacao.getDtVigor()));
                                    XMLUtils.setAttibuteValue(variacaoElem, "preco", BigDecimalUtil.toCurrency(variacao.getPreco()));
                                    XMLUtils.setAttibuteValue(variacaoElem, "percVariacao", BigDecimalUtil.toCurrency(variacao.getPercVariacao()));
                                    XMLUtils.setAttibuteValue(variacaoElem, "precoAnterior", BigDecimalUtil.toCurrency(variacao.getPrecoAnterior()));
                                    XMLUtils.setAttibuteValue(variacaoElem, "variacaoPreco", BigDecimalUtil.toCurrency(variacao.getVariacaoPreco()));
                                    variacoes.addContent(variacaoElem);
                                }
                                ServiceContext.getCurrent().addClientEvent("br.com.meldaria.exibe.msg.variacao.preco", variacoes);
                            } else {
                                ResumoConfirmacaoLote resumo = (ResumoConfirmacaoLote) JapeSession.getProperty("br.com.meldaria.modelcore.comercial.confirmacao.lote.RESUMO_CONFIRMACAO_LOTE");
                                if (resumo != null) {
                                    StringBuilder msgBuffer = new StringBuilder();
                                    msgBuffer.append("Houve variação de preço do(s) seguinte(s) produtos(s): \n");
                                    for (PrecoCustoHelper.VariacaoPrecoCompra variacao : variacoesPreco) {
                                        // One line per product: code, description and the absolute
                                        // price change.
                                        msgBuffer.append(variacao.getCodProd()).append(" - ").append(variacao.getDescrProd()).append(" variação de ").append(variacao.getVariacaoPreco()).append(" reais. \n");
                                    }

                                    ResumoConfirmacaoLote.Mensagem msg = new ResumoConfirmacaoLote.Mensagem(ResumoConfirmacaoLote.TipoMensagem.AVISO, msgBuffer.toString());
                                    resumo.addMensagem(cabVO.asBigDecimal("NUNOTA"), msg);
                                }
                            }
                        }


                        for (String strAviso : msgAvisos) ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", strAviso);

                        // E-mail notification needs both a note confirmed through WMS entry
                        // checking and apresentaVariacaoPreco being true. Otherwise only the log
                        // line below is written.
                        boolean confirmacaoWMS = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota.pela.conferencia.entrada.wms", Boolean.FALSE);
                        if (confirmacaoWMS && apresentaVariacaoPreco) {
                            ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "PrecoCusto: analisando variação de preços.");
                            // Recipients are users flagged AVISAVARPRECO = 'S' who have an EMAIL
                            // and whose access limit is null or not earlier than today.
                            Collection<DynamicVO> destinatarios = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Usuario", "this.AVISAVARPRECO = 'S' and this.EMAIL IS NOT NULL and (this.DTLIMACESSO IS NULL or this.DTLIMACESSO >= ?)", new Object[]{new Timestamp(TimeUtils.getToday())}));
                            if (!destinatarios.isEmpty()) {
                                // Recipients are checked first, then variations. Only when both
                                // exist is a message queued.
                                if (!variacoesPreco.isEmpty()) {
                                    ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "PrecoCusto: Foram encontradas variações de preço e serão enviadas notificações via e-mail.");
                                    enviaEmailsVariacaoPreco(variacoesPreco, destinatarios, cabVO, dwfEntityFacade);
                                } else {
                                    ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "PrecoCusto: Nenhuma variação de preço encontrada.");
                                }
                            } else {
                                ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "PrecoCusto: Não há destinatários para receber o aviso de variação de preço.");
                            }
                        } else {
                            ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "PrecoCusto: Não há configuração para envio de mensagens de variação de preço.");
                        }
                    }
                } else if (executarRotinaCustoPreco && podeRecalcular && "F".equals(tipMov)) {
                    if (paramCalculoCustoAssincrono != 0) {
                        // inclui na TGFCCA para cálculo assíncrono em um processo a parte
                        final DynamicVO finalCabVO = cabVO;
                        TXManagerUtil.addOnSucessListener(new Runnable() {
                            @Override
                            public void run() {
                                // Type "P" carries no params. The worker reloads the header by
                                // NUNOTA and skips the work if the header is not found.
                                insertOnTGFCCA(finalCabVO, "P", null);
                            }
                        });
                    } else {
                        PrecoCustoHelper precoCusto = new PrecoCustoHelper();
                        ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "PrecoCusto: Calculando preço e custo para produção...");
                        precoCusto.calcularCustoProducao(cabVO, jdbc);
                    }
                } else
                    ProcessLoggerHelper.log("br.com.meldaria.mgewms.model.services.MgeWmsSPBean.produtosConferidos.LOGGER_VAR_PRECO_WMS", "PrecoCusto: Não pode calcular preço/custo devido a configurações.");
            }
        } finally {
            // The session opened at the start is closed on every exit path, including exceptions
            // raised by the helper calls.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Replaces any pending request for the note with a new one, then wakes the worker. Only rows
     * with LOG null are deleted, so earlier failures and their logs stay. Any database error is
     * wrapped in an IllegalStateException registered with SKError and rethrown. In that case the
     * queue is not signalled.
     */
    protected void insertOnTGFCCA(DynamicVO cabVO, String tipo, String params) {
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
            new NativeSql(jdbc).executeUpdate("DELETE TGFCCA WHERE NUNOTA=? AND LOG IS NULL", Arrays.asList(new BigDecimal[]{nuNota}));
            // UUID identifies this particular row. gravaLogErro uses it together with NUNOTA to
            // write the error log on the right row.
            new NativeSql(jdbc).executeUpdate("INSERT INTO TGFCCA (NUNOTA, UUID, PARAMS, DHINCLUSAO, TIPO) VALUES (?, ?, ?, dbdate(), ?)", Arrays.asList(new Serializable[]{nuNota, UIDGenerator.getNextID(), params, tipo}));
        } catch (Exception ex) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01218", new IllegalStateException(ex));
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

        // Signalled only after the session has been closed. The worker reads the table on its own
        // connection.
        custoAssincronoQueue.add(new Object());
    }

    @Override
    public void afterDelete(ContextoRegra ctx) throws Exception {
        // Sets up the scope of the cost recalculation after a deletion. For an item, the scope is
        // that one product, and the company is the item's CODEMP only when
        // "controla.custo.empresa" is enabled, otherwise zero. For a header, transfers (TIPMOV
        // "T") use CODEMPNEGOC and every other type uses CODEMP.
        String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();
        DynamicVO cabVO = null;
        PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto();
        if ("ItemNota".equals(entityName)) {
            DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
            cabVO = itemVO.asDymamicVO("CabecalhoNota");
            dadosCusto.setCodEmp(MGECoreParameter.getParameterAsBoolean("controla.custo.empresa")
                    ? itemVO.asBigDecimalOrZero("CODEMP") : BigDecimal.ZERO);
            // For example, product 123 gives the filter " ALIAS.CODPROD = 123".
            dadosCusto.setFiltro(" ALIAS.CODPROD = " + itemVO.asBigDecimal("CODPROD"));
        } else {
            cabVO = ctx.getPrePersistEntityState().getNewVO();
            dadosCusto.setCodEmp("T".equals(cabVO.asString("TIPMOV")) ? cabVO.asBigDecimalOrZero("CODEMPNEGOC") : cabVO.asBigDecimalOrZero("CODEMP"));
        }
        // The range covers a single day: DTENTSAI, or DTNEG when DTENTSAI is null.
        dadosCusto.setDtIni(cabVO.asTimestamp("DTENTSAI") == null ? cabVO.asTimestamp("DTNEG") : cabVO.asTimestamp("DTENTSAI"));
        dadosCusto.setDtFim(dadosCusto.getDtIni());

        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        // Runs only for notes with STATUSNOTA "L" whose operation type's PRECIFICA is neither "N"
        // nor "A".
        if ("L".equals(cabVO.asString("STATUSNOTA")) && "N-A".indexOf(topVO.asString("PRECIFICA")) == -1) {
            if ("F".equals(cabVO.asString("TIPMOV"))) {
                if (paramCalculoCustoAssincrono != 0) {
                    // inclui na TGFCCA para cálculo assíncrono em um processo a parte

                    final DynamicVO finalCabVO = cabVO;
                    // Type "Z" carries the header fields as params because the worker builds its
                    // header from them instead of loading it by NUNOTA. Only non-null fields are
                    // written, each as "key=value;", for example "codemp=1;codtipoper=200;".
                    final StringBuffer buf = new StringBuffer();
                    final DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    // DHTIPOPER keeps the time down to the second. The worker parses it with the
                    // same "dd/MM/yyyy HH:mm:ss" pattern.
                    final DateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    final BigDecimal codEmp = cabVO.asBigDecimal("CODEMP");
                    final BigDecimal codTipOper = cabVO.asBigDecimal("CODTIPOPER");
                    final Timestamp dhTipOper = cabVO.asTimestamp("DHTIPOPER");
                    final Timestamp dtNeg = cabVO.asTimestamp("DTNEG");
                    final Timestamp dtEntSai = cabVO.asTimestamp("DTENTSAI");

                    if (codEmp != null) buf.append("codemp=").append(codEmp).append(";");
                    if (codTipOper != null) buf.append("codtipoper=").append(codTipOper).append(";");
                    if (dtNeg != null) buf.append("dtneg=").append(sdf.format(dtNeg)).append(";");
                    if (dhTipOper != null) buf.append("dhtipoper=").append(sdf2.format(dhTipOper)).append(";");
                    if (dtEntSai != null) buf.append("dtentsai=").append(sdf.format(dtEntSai)).append(";");

                    TXManagerUtil.addOnSucessListener(new Runnable() {
                        @Override
                        public void run() {
                            insertOnTGFCCA(finalCabVO, "Z", buf.toString());
                        }
                    });
                } else {
                    JdbcWrapper jdbc = null;
                    try {
                        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                        jdbc = dwfEntityFacade.getJdbcWrapper();
                        jdbc.openSession();
                        PrecoCustoHelper precoCusto = new PrecoCustoHelper();
                        precoCusto.calcularCustoProducao(cabVO, jdbc);
                    } finally {
                        JdbcWrapper.closeSession(jdbc);
                    }
                }
            } else {
                // Entry-cost recalculation of type "X", driven only by the DadosCusto scope built
                // above.
                if (paramCalculoCustoAssincrono != 0) {
                    // inclui na TGFCCA para cálculo assíncrono em um processo a parte

                    final DynamicVO finalCabVO = cabVO;
                    final StringBuffer buf = new StringBuffer();
                    // The company is written only when BigDecimalUtil.isEmpty is false. When the
                    // key is absent, the worker sets company zero.
                    if (!BigDecimalUtil.isEmpty(dadosCusto.getCodEmp()))
                        buf.append("codemp=").append(dadosCusto.getCodEmp()).append(";");
                    if (StringUtils.getEmptyAsNull(dadosCusto.getFiltro()) != null) {
                        StringBuffer fb = new StringBuffer(dadosCusto.getFiltro());
                        // parseParams turns "&eq;" back into "=" and ignores any item whose split
                        // on "=" does not give exactly two parts. So the filter value stored here
                        // must not contain a raw "=".
                        StringUtils.replaceString("=", "&eq;", fb, true);
                        buf.append("filtro=").append(fb.toString()).append(";");
                    }
                    final DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
                    if (dadosCusto.getDtIni() != null)
                        buf.append("dtini=").append(sdf.format(dadosCusto.getDtIni())).append(";");
                    if (dadosCusto.getDtFim() != null)
                        buf.append("dtfim=").append(sdf.format(dadosCusto.getDtFim())).append(";");

                    TXManagerUtil.addOnSucessListener(new Runnable() {
                        @Override
                        public void run() {
                            insertOnTGFCCA(finalCabVO, "X", buf.toString());
                        }
                    });
                } else {
                    JdbcWrapper jdbc = null;
                    try {
                        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                        jdbc = dwfEntityFacade.getJdbcWrapper();
                        jdbc.openSession();
                        PrecoCustoHelper precoCusto = new PrecoCustoHelper();
                        // Inline entry-cost recalculation for the company, filter and one-day
                        // range held in dadosCusto.
                        precoCusto.calcularCustoEntrada(dadosCusto, jdbc);
                    } finally {
                        JdbcWrapper.closeSession(jdbc);
                    }
                }
            }
        }
    }

    /**
     * Queues one e-mail for all recipients. The first recipient creates the MSDFilaMensagem entry
     * with the HTML body, and its generated CODFILA is kept. Each later recipient is added as an
     * MSDDestFilaMensagem row pointing at that CODFILA. With no recipients, nothing is created.
     */
    private void enviaEmailsVariacaoPreco(Collection<PrecoCustoHelper.VariacaoPrecoCompra> variacoesPreco, Collection<DynamicVO> destinatarios, DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
        BigDecimal codFila = null;
        Iterator<?> ite = destinatarios.iterator();
        while (ite.hasNext()) {
            DynamicVO usuVO = (DynamicVO) ite.next();
            String email = usuVO.asString("EMAIL");
            if (codFila == null) {
                DynamicVO filaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
                filaVO.setProperty("EMAIL", email);
                filaVO.setProperty("CODCON", BigDecimal.ZERO);
                filaVO.setProperty("CODMSG", null);
                filaVO.setProperty("STATUS", "Pendente");
                filaVO.setProperty("TIPOENVIO", "E");
                // Limits the number of send attempts for this queued message to 3.
                filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
                filaVO.setProperty("ASSUNTO", "Relação de produtos com variação de custo da nota: " + cabVO.asBigDecimalOrZero("NUMNOTA"));
                filaVO.setProperty("TIPODOC", "B");
                // Encoding to ISO-8859-1 and decoding with the same charset replaces any character
                // outside Latin-1 with '?' before the body is stored as a char array.
                filaVO.setProperty("MENSAGEM", new String(buildMsgVariacaoPreco(variacoesPreco, cabVO, dwfEntityFacade).getBytes("ISO-8859-1"), "ISO-8859-1").toCharArray());
                filaVO.setProperty("MIMETYPE", "text/html");

                PersistentLocalEntity filaEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", filaVO);
                filaVO = (DynamicVO) filaEntity.getValueObject();
                // CODFILA is read from the created entity's value object, which is where the
                // generated key appears. Later loop iterations link extra recipients to it.
                codFila = filaVO.asBigDecimal("CODFILA");
            } else {
                DynamicVO emailContatoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDDestFilaMensagem");
                emailContatoVO.setProperty("CODFILA", codFila);
                emailContatoVO.setProperty("EMAIL", email);
                dwfEntityFacade.createEntity("MSDDestFilaMensagem", emailContatoVO);
            }
        }
    }

    /**
     * Builds an HTML page with the note number, the supplier name and a table with one row per
     * variation. The price table column shows the code, followed by its name when the
     * NomeTabelasPreco lookup finds a non-empty NOMETAB.
     */
    private String buildMsgVariacaoPreco(Collection<PrecoCustoHelper.VariacaoPrecoCompra> variacoesPreco, DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
        StringBuffer msg = new StringBuffer();

        msg.append("<html><head><title></title></head><body>");

        msg.append("Houve alteração no preço do(s) produto(s) a seguir:<br><br>");
        msg.append("Número da Nota: ").append(cabVO.asBigDecimalOrZero("NUMNOTA")).append("<br>");
        msg.append("Fornecedor: ").append(cabVO.asString("Parceiro.NOMEPARC")).append("<br><br>");
        msg.append("<table border=\"1\">");
        msg.append("<tr><th>Produto</th><th>Controle</th><th>Tabela de Preço</th><th>Dada de Vigor</th><th>Preço</th><th>Variação (%)</th><th>Preço anterior</th><th>Variação do preço</th>");
        msg.append("</tr>");
        for (PrecoCustoHelper.VariacaoPrecoCompra variacaoPreco : variacoesPreco) {
            msg.append("<tr>");
            msg.append("<td>").append(variacaoPreco.getCodProd()).append(" - ").append(variacaoPreco.getDescrProd());
            msg.append(StringUtils.getEmptyAsNull(variacaoPreco.getComplemento()) == null
                    ? "" : " (" + variacaoPreco.getComplemento() + ")").append("</td>");
            // The stock-control value is trimmed by ComercialUtils and wrapped in literal double
            // quotes.
            msg.append("<td>\"").append(ComercialUtils.trimControleEstoque(variacaoPreco.getControle())).append("\"</td>");
            msg.append("<td>").append(variacaoPreco.getCodTab());
            try {
                // A price table that cannot be found leaves only its code in the cell. The
                // FinderException is ignored.
                DynamicVO ntpVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("NomeTabelasPreco", new Object[]{variacaoPreco.getCodTab()});
                if (StringUtils.getEmptyAsNull(ntpVO.asString("NOMETAB")) != null)
                    msg.append(" - ").append(ntpVO.asString("NOMETAB"));
            } catch (FinderException fe) {
                //faz nada
            }
            msg.append("</td>");
            // A new formatter is created for each row. SimpleDateFormat keeps internal state, so
            // it is not shared.
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            msg.append("<td align=\"center\">").append(df.format(variacaoPreco.getDtVigor())).append("</td>");
            msg.append("<td align=\"right\">").append(StringUtils.formatNumeric(variacaoPreco.getPreco())).append("</td>");
            msg.append("<td align=\"right\">").append(StringUtils.formatNumeric(variacaoPreco.getPercVariacao())).append("</td>");
            msg.append("<td align=\"right\">").append(StringUtils.formatNumeric(variacaoPreco.getPrecoAnterior())).append("</td>");
            msg.append("<td align=\"right\">").append(StringUtils.formatNumeric(variacaoPreco.getVariacaoPreco())).append("</td>");
            msg.append("</tr>");
        }
        msg.append("</table>");


        return msg.toString();
    }

    /**
     * Body of the daemon thread. It blocks until a token arrives, then processes the whole TGFCCA
     * backlog. Any Throwable raised inside one iteration is swallowed, and the loop waits for the
     * next token.
     */
    private static class CustoAssincronoTask implements Runnable {

        @Override
        public void run() {

            try {
                // The exit condition is checked only between iterations, after take has returned.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        custoAssincronoQueue.take();

                        processarFila();

                        Thread.yield();
                    } catch (Throwable ex2) {
                        // Faça nada
                    }
                }
            } catch (Throwable e) {
                // Reached only if something escapes the inner catch. It prints the thread name on
                // the way out.
                System.out.println(Thread.currentThread().getName() + " terminou.");
            }
        }

        /**
         * Reads every TGFCCA row with LOG null, oldest DHINCLUSAO first, and runs the calculation
         * its TIPO asks for. All rows share one connection from the worker's own JapeSession. A
         * failure is contained to its row: that row gets a LOG and stays, while a success deletes
         * the note's rows. Unknown types count as failures.
         */
        private void processarFila() throws Throwable {
            JapeSession.SessionHandle hnd = null;
            JdbcWrapper jdbc = null;
            ResultSet rsNotas = null;
            try {
                hnd = JapeSession.open();
                // Neither the session nor its queries may time out, because a pass may run many
                // long calculations.
                hnd.setCanTimeout(false);
                JapeSession.putProperty("jape.session.no.query.timeout", Boolean.TRUE);

                jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
                rsNotas = (new NativeSql(jdbc)).executeQuery("SELECT * FROM TGFCCA WHERE LOG IS NULL ORDER BY DHINCLUSAO");

                while (rsNotas.next()) {
                    boolean error = false;
                    BigDecimal nuNota = rsNotas.getBigDecimal("NUNOTA");
                    String uuid = rsNotas.getString("UUID");
                    String tipo = rsNotas.getString("TIPO");
                    long start = System.currentTimeMillis();
                    try {
                        DynamicVO cabVO = null;
                        try {
                            // If the header cannot be loaded, cabVO stays null. Types "E" and "P"
                            // then do nothing, and the row still counts as a success and is
                            // deleted.
                            cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
                        } catch (Exception e) {
                            // faça nada
                        }
                        // A null or empty PARAMS column gives an empty map, so every containsKey
                        // check below is false.
                        Map<String, String> mparam = parseParams(StringUtils.getEmptyAsNull(rsNotas.getString("PARAMS")));
                        PrecoCustoHelper precoCusto = new PrecoCustoHelper();
                        if ("E".equals(tipo)) {
                            if (cabVO != null) {
                                Timestamp dtEntSaiAnt = null;
                                if (mparam.containsKey("dtEntSaiAnt"))
                                    dtEntSaiAnt = new Timestamp(TimeUtils.toDate(mparam.get("dtEntSaiAnt")));

                                precoCusto.calcularCustoEntradaNota(nuNota, jdbc, dtEntSaiAnt);
                            }
                        } else if ("X".equals(tipo)) {
                            PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto();
                            // Without a "codemp" key the company is zero, matching rows where
                            // afterDelete skipped it.
                            if (mparam.containsKey("codemp")) dadosCusto.setCodEmp(new BigDecimal(mparam.get("codemp")));
                            else dadosCusto.setCodEmp(BigDecimal.ZERO);

                            if (mparam.containsKey("filtro")) dadosCusto.setFiltro(mparam.get("filtro"));
                            if (mparam.containsKey("dtini"))
                                dadosCusto.setDtIni(new Timestamp(TimeUtils.toDate(mparam.get("dtini"))));
                            if (mparam.containsKey("dtfim"))
                                dadosCusto.setDtFim(new Timestamp(TimeUtils.toDate(mparam.get("dtfim"))));

                            precoCusto.calcularCustoEntrada(dadosCusto, jdbc);
                        } else if ("P".equals(tipo)) {
                            if (cabVO != null) precoCusto.calcularCustoProducao(cabVO, jdbc);
                        } else if ("Z".equals(tipo)) {
                            // Type "Z" does not load the header by NUNOTA. It starts from a
                            // default CabecalhoNota value object, sets only the fields carried in
                            // PARAMS, and calls populateDeattachedValueObject before the
                            // production calculation.
                            cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("CabecalhoNota");
                            cabVO.setProperty("NUNOTA", nuNota);
                            if (mparam.containsKey("codemp"))
                                cabVO.setProperty("CODEMP", new BigDecimal(mparam.get("codemp")));
                            if (mparam.containsKey("codtipoper"))
                                cabVO.setProperty("CODTIPOPER", new BigDecimal(mparam.get("codtipoper")));
                            if (mparam.containsKey("dhtipoper"))
                                cabVO.setProperty("DHTIPOPER", new Timestamp(TimeUtils.toDate(mparam.get("dhtipoper"), "dd/MM/yyyy HH:mm:ss")));
                            if (mparam.containsKey("dtneg"))
                                cabVO.setProperty("DTNEG", new Timestamp(TimeUtils.toDate(mparam.get("dtneg"))));
                            if (mparam.containsKey("dtentsai"))
                                cabVO.setProperty("DTENTSAI", new Timestamp(TimeUtils.toDate(mparam.get("dtentsai"))));

                            EntityDAOLocator.getSingleton().findEntityDAOByName("mge-dwf:CabecalhoNota").populateDeattachedValueObject(cabVO, null, false, false, false, false);
                            precoCusto.calcularCustoProducao(cabVO, jdbc);
                        } else {
                            // An unknown TIPO is registered with SKError and thrown. The catch
                            // below then treats it like any other failure and logs it on the row.
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01219", new Exception("Tipo de cálculo de custo assíncrono inválido: " + tipo));
                        }
                    } catch (Throwable e) {
                        // Writing the stack trace into LOG removes the row from later passes,
                        // which select only LOG IS NULL. insertOnTGFCCA also does not delete it.
                        error = true;
                        e.printStackTrace();

                        gravaLogErro(nuNota, uuid, e);
                    } finally {
                        // On success every TGFCCA row for this NUNOTA is deleted, including rows
                        // holding an earlier error LOG. A failure here is printed and does not
                        // stop the loop.
                        if (!error) {
                            NativeSql delSql = null;
                            try {
                                delSql = new NativeSql(jdbc);
                                delSql.appendSql("DELETE TGFCCA WHERE NUNOTA= :PNUNOTA");
                                delSql.setNamedParameter("PNUNOTA", nuNota);
                                delSql.executeUpdate();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                NativeSql.releaseResources(delSql);
                            }
                        }

                        // Printed for every row, success or failure, with the elapsed time in
                        // milliseconds.
                        System.out.println("Custo assincrono: Tipo=" + tipo + ", nunota=" + nuNota + ", tempo=" + (System.currentTimeMillis() - start));
                    }
                }
            } finally {
                // Closed in reverse order of opening: result set, then connection, then the
                // JapeSession.
                JdbcUtils.closeResultSet(rsNotas);
                JdbcWrapper.closeSession(jdbc);
                JapeSession.close(hnd);
            }
        }

        /**
         * Turns "k=v;k2=v2;" into a map. Keys are trimmed and values are not, and "&eq;" in a
         * value becomes "=". For example, "codemp=1;filtro= ALIAS.CODPROD &eq; 123;" gives codemp
         * "1" and filtro " ALIAS.CODPROD = 123". An item with no "=" or with more than one is
         * dropped.
         */
        private Map<String, String> parseParams(String params) {
            Map<String, String> m = new HashMap<String, String>();

            if (StringUtils.getEmptyAsNull(params) != null) {
                String[] items = params.split(";");
                for (String item : items) {
                    String[] vp = item.split("=");
                    if (vp != null && vp.length == 2) {
                        m.put(vp[0].trim(), vp[1].replace("&eq;", "="));
                    }
                }
            }

            return m;
        }

        /**
         * Stores the error message and stack trace in the LOG of the TGFCCA row matched by NUNOTA
         * and UUID. It uses its own session and a transaction ensured by execEnsuringTX. If the
         * row no longer exists, nothing is written. Any exception here is printed and not
         * rethrown, so one row's logging failure does not stop the pass.
         */
        private void gravaLogErro(final BigDecimal nuNota, final String uuid, Throwable e) throws Exception {
            JapeSession.SessionHandle hnd = JapeSession.open();
            try {
                StackTraceElement[] stackElement = e.getStackTrace();
                final StringBuffer stackBuf = new StringBuffer();
                String message = e.getMessage();
                // A null exception message is replaced by a fixed text, so LOG is never left
                // without a first line.
                stackBuf.append(message == null ? "Sem mensagem de erro." : message).append("\n");
                for (int i = 0; i < stackElement.length; i++) {
                    stackBuf.append(stackElement[i].toString()).append("\n");
                }

                hnd.execEnsuringTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                        FinderWrapper finder = new FinderWrapper("CalculoCustoAssincrono", "NUNOTA = ? AND UUID = ?", new Object[]{nuNota, uuid});
                        Collection<?> cca = dwfEntityFacade.findByDynamicFinder(finder);
                        // Only the first match is updated. NUNOTA together with UUID is expected
                        // to single out the row that insertOnTGFCCA created.
                        if (!cca.isEmpty()) {
                            PersistentLocalEntity ccaEntity = (PersistentLocalEntity) cca.iterator().next();
                            DynamicVO ccaVO = (DynamicVO) ccaEntity.getValueObject();
                            ccaVO.setProperty("LOG", stackBuf.toString().toCharArray());
                            ccaEntity.setValueObject((EntityVO) ccaVO);
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                JapeSession.close(hnd);
            }
        }
    }
}
