/*
 * Manages Pix charges with a due date for financial titles. It creates a charge at the bank's Pix
 * API for a title, or fetches the one already stored, and records it in TransacaoPIX and in the
 * title's EMVPIX field. It also renders or prints the account's report model for the title.
 * Scheduled entry points do three jobs: they drain the FilaRevisaoPix queue that
 * enfileirarRevisaoCancelamentoPix fills, settle titles whose charges the API lists as CONCLUIDA,
 * and renew Pix API certificates, e-mailing the outcome. Every API call goes through a PIXService
 * built from one ContaBancaria row. Queue and certificate rows keep an attempt counter.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.comercial.util.print.PrintManager;
import br.com.meldaria.modelcore.comercial.util.print.converter.PrintConversionService;
import br.com.meldaria.modelcore.comercial.util.print.model.PrintInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.facades.util.BancoUtil;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.helper.ProcessamentoRetornoHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.snkpixclient.PIXService;
import br.com.meldaria.snkpixclient.dto.Abatimento;
import br.com.meldaria.snkpixclient.dto.CSRDTO;
import br.com.meldaria.snkpixclient.dto.Cobranca;
import br.com.meldaria.snkpixclient.dto.CobrancaComVencimentoDTO;
import br.com.meldaria.snkpixclient.dto.Desconto;
import br.com.meldaria.snkpixclient.dto.DescontoDataFixa;
import br.com.meldaria.snkpixclient.dto.InfoAdicional;
import br.com.meldaria.snkpixclient.dto.Juro;
import br.com.meldaria.snkpixclient.dto.Multa;
import br.com.meldaria.snkpixclient.dto.PagamentoPix;
import br.com.meldaria.snkpixclient.dto.PaginaCobranca;
import br.com.meldaria.snkpixclient.dto.Paginacao;
import br.com.meldaria.snkpixclient.dto.ParametrosDeConsultaDTO;
import br.com.meldaria.snkpixclient.dto.Transacao;
import br.com.meldaria.snkpixclient.dto.Valor;
import br.com.meldaria.snkpixclient.enums.Banco;
import br.com.meldaria.sps.enumeration.DocTaste;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Helper para cobrança Pix com data de vencimento
 */

public class PixComVencimentoHelper {
    /**
     * Page size sent to the API listing by getParametrosConsulta. atualizaStatusCobranca asks for
     * pages until the API's page count is reached, so this value changes only the number of calls,
     * not which charges are seen.
     */
    private static final int QTDITEMSPAG = 100;
    /**
     * Fallback endpoint that getUrlValidada returns when an account's URLPIX is null or empty, so
     * each PIXService is built with a non-empty URL.
     */
    private static final String URL_PIX_PADRAO = "https://pix-instantaneo.example";

    /**
     * Public entry for one title, run in its own Jape session. With no TransacaoPIX row for nufin
     * it creates the charge at the API; otherwise it fetches the existing charge by its stored
     * txid. updateDeCancelamento clears NUFIN on cancelled rows, and that is what lets a later
     * call here create a fresh charge for the same title.
     */
    public static Transacao registrarCobrancaComVencimento(BigDecimal nufin) throws Exception {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            Transacao tansacao = null;
            DynamicVO transacaoVO = getTransacaoVO(dwfFacade, nufin);

            if (transacaoVO == null) {
                tansacao = gerarCobrancaComVencimento(dwfFacade, nufin);
            } else {
                tansacao = consultarCobrancaComVencimento(dwfFacade, nufin);
            }
            return tansacao;
        } finally {
            // Closing in finally releases the session even when a validation in
            // gerarCobrancaComVencimento throws.
            JapeSession.close(hnd);
        }
    }

    /**
     * Scheduled job for revision events under the caller's session. It reads FilaRevisaoPix rows
     * with STATUS 'R' and fewer than three attempts. Each row is rebuilt into a full charge DTO
     * from the title's current data and sent to the API's revision call. On success the title's
     * queue rows up to that event time are deleted. On failure only the attempt counter grows, so
     * a row is retried on later runs until its third failure drops it out of the query.
     */
    public static void revisarCobrancasComVencimento(final JapeSession.SessionHandle hnd) throws Exception {
        NativeSql sqlBuscaRevisao = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            sqlBuscaRevisao = new NativeSql(jdbcWrapper);
            // CODFPX is in the GROUP BY, so each queue row comes back on its own, and the MAX
            // columns just carry its event time and transaction id.
            sqlBuscaRevisao.appendSql("SELECT CODFPX, NUFIN, CODCTABCOINT, MAX(DHEVENTO) AS DHEVENTO, MAX(IDTRANSACAO) AS IDTRANSACAO FROM TGFFPX WHERE STATUS = 'R' AND QTDTENTATIVAS < 3 GROUP BY CODFPX, NUFIN, CODCTABCOINT");
            ResultSet rs = sqlBuscaRevisao.executeQuery();
            try {
                while (rs.next()) {
                    final BigDecimal nuFin = rs.getBigDecimal("NUFIN");
                    final BigDecimal codCta = rs.getBigDecimal("CODCTABCOINT");
                    final BigDecimal codFpx = rs.getBigDecimal("CODFPX");
                    final String idTransacao = rs.getString("IDTRANSACAO");
                    final java.sql.Timestamp dhEvento = rs.getTimestamp("DHEVENTO");
                    // Built outside the transaction block. getCobrancaPix prints and swallows its
                    // own errors, and whatever it returns, null included, is handed to the API
                    // call below.
                    final CobrancaComVencimentoDTO cobranca = getCobrancaPix(nuFin, idTransacao, jdbcWrapper);
                    // Each row runs in its own transaction block. The catch inside the block keeps
                    // an API or delete failure from escaping and stopping the loop.
                    hnd.execEnsuringTX(new JapeSession.TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            try {
                                PIXService pixService = newPIXServiceByConta(dwfFacade, codCta);
                                pixService.revisarCobrancaComVencimento(cobranca, idTransacao);
                                // Deletes by title and time, not by CODFPX, so earlier events
                                // queued for the same title are cleared by this one successful
                                // call.
                                removeCobrancaFila(nuFin, dhEvento, dwfFacade);
                            } catch (Exception e) {
                                // The increment is what eventually moves the row out of the
                                // QTDTENTATIVAS < 3 filter.
                                incrementaTentativas(codFpx, dwfFacade);
                            }
                        }
                    });
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        } finally {
            NativeSql.releaseResources(sqlBuscaRevisao);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Scheduled job for cancellation events, built like revisarCobrancasComVencimento but
     * selecting STATUS 'C'. The API's revision call gets a DTO holding only the status
     * REMOVIDA_PELO_USUARIO_RECEBEDOR, plus the stored txid. After each block,
     * updateDeCancelamento detaches the local TransacaoPIX row whether or not the API call
     * succeeded. A failed row is therefore retried at the API while the local charge already reads
     * as cancelled.
     */
    public static void cancelaCobrancasComVencimento(final JapeSession.SessionHandle hnd) throws Exception {
        NativeSql sqlBuscaRevisao = null;
        JdbcWrapper jdbcWrapper = null;
        ResultSet rs = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            sqlBuscaRevisao = new NativeSql(jdbcWrapper);
            sqlBuscaRevisao.appendSql("SELECT CODFPX, NUFIN, CODCTABCOINT, MAX(DHEVENTO) AS DHEVENTO, MAX(IDTRANSACAO) AS IDTRANSACAO FROM TGFFPX WHERE STATUS = 'C' AND QTDTENTATIVAS < 3 GROUP BY CODFPX, NUFIN, CODCTABCOINT");
            rs = sqlBuscaRevisao.executeQuery();
            while (rs.next()) {
                final BigDecimal nuFin = rs.getBigDecimal("NUFIN");
                final BigDecimal codCta = rs.getBigDecimal("CODCTABCOINT");
                final BigDecimal codFpx = rs.getBigDecimal("CODFPX");
                final String idTransacao = rs.getString("IDTRANSACAO");
                final java.sql.Timestamp dhEvento = rs.getTimestamp("DHEVENTO");
                CobrancaComVencimentoDTO cobranca = new CobrancaComVencimentoDTO();
                // Only the status is set. The bank charge is identified by the idTransacao passed
                // beside the DTO.
                cobranca.setStatus("REMOVIDA_PELO_USUARIO_RECEBEDOR");

                hnd.execEnsuringTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        try {
                            PIXService pixService = newPIXServiceByConta(dwfFacade, codCta);
                            pixService.revisarCobrancaComVencimento(cobranca, idTransacao);
                            removeCobrancaFila(nuFin, dhEvento, dwfFacade);
                        } catch (Exception e) {
                            incrementaTentativas(codFpx, dwfFacade);
                        }
                    }
                });
                // Runs outside the block's try/catch, so an exception here stops the loop and
                // reaches the caller.
                updateDeCancelamento(dwfFacade, nuFin, idTransacao, hnd);
            }
        } finally {
            NativeSql.releaseResources(sqlBuscaRevisao);
            JdbcWrapper.closeSession(jdbcWrapper);
            JdbcUtils.closeResultSet(rs);
        }
    }

    /**
     * Finds the TransacaoPIX row matching title and txid. In a separate transaction it sets that
     * row's NUFIN to null and its STATUS to 'X'. Clearing NUFIN unlinks the row from the title, so
     * getTransacaoVO no longer returns it. With no match nothing happens; with several matches
     * only the first one returned is updated.
     */
    private static void updateDeCancelamento(EntityFacade dwfFacade, BigDecimal nuFin, String idTransacao, JapeSession.SessionHandle hnd) throws Exception {
        Collection<DynamicVO> transacoes = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TransacaoPIX", "this.NUFIN = ? AND this.IDTRANSACAO = ?", new Object[]{nuFin, idTransacao}));
        if (!(CollectionUtils.isEmpty(transacoes))) {
            final BigDecimal seqPix = ((DynamicVO) transacoes.iterator().next()).asBigDecimal("SEQPIX");
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    JapeWrapper dao = JapeFactory.dao("TransacaoPIX");
                    ((FluidUpdateVO)((FluidUpdateVO)dao.prepareToUpdateByPK(new Object[]{seqPix})
                            .set("NUFIN", null)).set("STATUS", "X")).update();
                }
            });
        }
    }

    /**
     * Scheduled job that settles titles paid by Pix. The SQL resource lists accounts together with
     * a start date and a receiving key, with TEMPOEXPIRACAO bound to 30. For each row, the API's
     * list of CONCLUIDA charges from that date is walked page by page, and each charge goes to
     * salvarDadosCobrancaRecebida.
     */
    public static void atualizaCobrancasConcluidas() throws Exception {
        NativeSql sql = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            sql = new NativeSql(jdbcWrapper, PixComVencimentoHelper.class, "PixComVenvimento_getContasPendentes.sql");

            sql.setNamedParameter("TEMPOEXPIRACAO", 30);

            ResultSet rs = sql.executeQuery();
            try {
                while (rs.next()) {
                    // A new PIXService is built for each row, because each row can name a
                    // different bank account with its own URL and credentials.
                    PIXService pixService = newPIXServiceByConta(dwfFacade, rs.getBigDecimal("CODCTABCOINT"));

                    atualizaStatusCobranca(rs.getTimestamp("DTINICIO"), dwfFacade, pixService, rs.getString("CHAVERECEBEDOR"));
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        } finally {
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Starts the page walk at page 0.
     */
    private static void atualizaStatusCobranca(Timestamp dtInicio, final EntityFacade dwfFacade, PIXService pixService, String chavePix) throws Exception {
        int pagInicial = 0;
        atualizaStatusCobranca(dtInicio, dwfFacade, pixService, chavePix, pagInicial);

    }

    /**
     * Recursive page walk: it processes page pagInicial, then recurses while the API's current
     * page plus one is below its page count. With three pages the calls are 0, 1 and 2; they stop
     * because 2 + 1 equals 3. The next page number comes from the local counter, not from the page
     * the API reports. Each page adds one level of recursion.
     */
    private static void atualizaStatusCobranca(Timestamp dtInicio, final EntityFacade dwfFacade, PIXService pixService, String chavePix, int pagInicial) throws Exception {
        Paginacao paginacao = atualizaStatusCobrancaPorPagina(dtInicio, dwfFacade, pixService, chavePix, pagInicial);

        if ((paginacao.getPaginaAtual().intValue() + 1) < paginacao.getQuantidadeDePaginas().intValue()) {
            pagInicial = pagInicial + 1;
            atualizaStatusCobranca(dtInicio, dwfFacade, pixService, chavePix, pagInicial);
        }
    }

    /**
     * Fetches one page of concluded charges and processes each charge in its own transaction,
     * inside a session opened here and closed in finally. A failure on one charge is printed and
     * rethrown as a CanceledTransactionException registered under CORE_E07191. Returns the page's
     * paging block for the caller's stop test.
     */
    private static Paginacao atualizaStatusCobrancaPorPagina(Timestamp dtInicio, final EntityFacade dwfFacade, PIXService pixService, String chavePix, int pagina) throws Exception {
        // The listing call is made before the session opens, so an API error leaves no session to
        // close.
        PaginaCobranca paginaCobrancas = pixService.listarCobrancasComVencimento(getParametrosConsulta(dtInicio, chavePix, pagina));
        List<Cobranca> cobrancas = paginaCobrancas.getCobs();
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            for (Cobranca cobranca : cobrancas) {
                hnd.execEnsuringTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        try {
                            salvarDadosCobrancaRecebida(dwfFacade, cobranca);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            throw (JapeSession.CanceledTransactionException)
                                    (SKError.registry(TSLevel.ERROR, "CORE_E07191", new JapeSession.CanceledTransactionException()));
                        }
                    }
                });
            }
        } finally {
            JapeSession.close(hnd);
        }
        return paginaCobrancas.getParametros().getPaginacao();
    }

    /**
     * Builds the query for one page: receiving key, page index, QTDITEMSPAG items per page and
     * status CONCLUIDA. The window starts at dtInicio.
     */
    private static ParametrosDeConsultaDTO getParametrosConsulta(Timestamp dtInicio, String chavePix, int pagina) {
        ParametrosDeConsultaDTO parametros = new ParametrosDeConsultaDTO();
        parametros.setChave(chavePix);
        parametros.setPaginacaoPaginaAtual(pagina);
        parametros.setPaginacaoItensPorPagina(QTDITEMSPAG);

        // The pattern writes the formatter's default-time-zone fields followed by a literal Z
        // character.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        parametros.setInicio(format.format(dtInicio));

        // The window ends 86400000 ms (24 hours) after the current time, so charges concluded up
        // to now fall inside it.
        Date tomorrow = new Date((new Date()).getTime() + 86400000L);

        Timestamp dtFim = new Timestamp(tomorrow.getTime());
        parametros.setFim(format.format(dtFim));
        parametros.setStatus("CONCLUIDA");

        return parametros;
    }

    /**
     * Settles one concluded charge inside the caller's transaction. The lookup skips TransacaoPIX
     * rows already at STATUS 'C'. Every run reopens the window from dtInicio, so a charge listed
     * again finds no row and is not settled twice. A match is set to C, gets the charge as JSON,
     * has its title settled, is saved, and gets a receipt history entry.
     */
    private static void salvarDadosCobrancaRecebida(EntityFacade dwfFacade, Cobranca cobranca) throws Exception {
        Collection<DynamicVO> transacoes = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TransacaoPIX", "this.IDTRANSACAO = ? AND STATUS <> 'C'", new Object[]{cobranca.getTxid()}));
        DynamicVO pix = null;
        if (!(CollectionUtils.isEmpty(transacoes))) {
            pix = ((DynamicVO) transacoes.iterator().next());
            if (pix != null) {
                Gson gson = new Gson();
                pix.setProperty("STATUS", "C");
                pix.setProperty("DADOSPAGAMENTO", gson.toJson(cobranca).toCharArray());
                DynamicVO finVO = getFinanceiroVO(dwfFacade, pix.asBigDecimal("NUFIN"));
                // The title is settled before the row is saved, so the row's new C status is only
                // written by the saveEntity that follows a successful settlement.
                baixarTitulo(dwfFacade, finVO, cobranca);
                dwfFacade.saveEntity("TransacaoPIX", (EntityVO) pix);
                gravarHistoricoRecebimento(dwfFacade, cobranca, finVO);
            }
        }
    }

    private static void gravarHistoricoRecebimento(EntityFacade dwfFacade, Cobranca cobranca, DynamicVO finVO) throws Exception {
        HistoricoCobrancaPixHelper.gravaHistoricoRecebimento(finVO, dwfFacade, cobranca.getTxid());
    }

    /**
     * Settles the title through BaixaHelper. This needs the EmpresaFinanceiro row for the
     * account's CODEMP and the fin.top.default.para.baixa parameter. If either is missing, the
     * method returns without settling and without an error. The settlement date is now. The bank
     * entry uses the company's CODLANCBCOREC and the title's account, and the document number is
     * the title's NUMNOTA.
     */
    private static void baixarTitulo(EntityFacade dwfFacade, DynamicVO finVO, Cobranca cobranca) throws Exception {
        DynamicVO contaVO = finVO.asDymamicVO("ContaBancaria");
        DynamicVO empVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", contaVO.asBigDecimal("CODEMP"));
        BigDecimal topBaixa = (BigDecimal) MGECoreParameter.getParameter("fin.top.default.para.baixa");

        if ((empVO != null) && (topBaixa != null)) {
            Timestamp dtBaixa = TimeUtils.getNow();
            Timestamp dtConsiliacao = TimeUtils.getNow();

            BaixaHelper baixaHelper = new BaixaHelper(finVO.asBigDecimal("NUFIN"), AuthenticationInfo.getCurrent().getUserID());
            baixaHelper.setImprimirComprovanteCartao(false);
            baixaHelper.setBaixandoBoletoRapido(true);

            DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(dtBaixa, false);

            dadosBaixa.getDadosAdicionais().setCodEmpresa(empVO
                    .asBigDecimal("CODEMP"));

            dadosBaixa.getDadosBancarios().setCodLancamento(empVO
                    .asBigDecimal("CODLANCBCOREC"));
            dadosBaixa.getDadosBancarios().setCodConta(contaVO
                    .asBigDecimal("CODCTABCOINT"));
            // Automatic conciliation applies for any non-null value other than "N"; the entry is
            // then marked conciliated as of now.
            if ((contaVO.asString("CONCAUTRECEBPIX") != null) && (!("N".equals(contaVO.asString("CONCAUTRECEBPIX"))))) {
                dadosBaixa.getDadosBancarios().setConciliado("S");
                dadosBaixa.getDadosBancarios().setDataConciliacao(dtConsiliacao);
            }
            dadosBaixa.getDadosAdicionais().setCodTipoOperacao(topBaixa);
            dadosBaixa.getDadosBancarios().setNumDocumento(finVO.asBigDecimal("NUMNOTA"));

            // The paid amount is split into interest, fine and discount before calculaValorBaixa
            // derives the total from VLRDESDOB and those values.
            dadosBaixa = calculaValrPago(dadosBaixa, cobranca.getPagamento(), cobranca.getValor());

            dadosBaixa.getValoresBaixa().setVlrTotal(
                    BaixaHelper.calculaValorBaixa(
                            dadosBaixa, finVO.asDouble("VLRDESDOB"),
                            dadosBaixa.getImpostos().getOutrosImpostos(), finVO.asInt("CODMOEDA")));

            baixaHelper.baixar(dadosBaixa);
            // After settlement the title's ABATIMENTO is cleared and the title is saved.
            zerarAbatimento(dwfFacade, finVO);
        }
    }

    /**
     * Works out which charges explain the amount paid. The discount, abatement included, comes
     * from the charge's terms and is subtracted from the original amount. The cases are tried in
     * order. An exact match means no fine and no interest. A match with interest alone sets only
     * interest. A match with fine alone sets only the fine. Otherwise the fine is kept, and
     * interest becomes the rest of the difference when that difference exceeds the fine.
     */
    private static DadosBaixa calculaValrPago(DadosBaixa dadosBaixa, PagamentoPix pagamento, Valor valor) {
        BigDecimal valorOriginal = valor.getOriginal();
        BigDecimal valorPago = pagamento.getValor();

        BigDecimal vlrJuro = getJuroByModalidade(valor.getJuros(), valorOriginal);
        BigDecimal vlrMulta = getMultaByModalidade(valor.getMulta(), valorOriginal);
        BigDecimal vlrDesconto = getDescontoByModalidade(valor.getDesconto(), valor.getAbatimento(), valorOriginal);

        BigDecimal valorOriginalDescontado = valorOriginal.subtract(vlrDesconto);

        // compareTo ignores scale, so 95.0 and 95.00 count as equal. Example: original 100.00,
        // discount 5.00, paid 95.00 gives fine 0 and interest 0.
        if ((valorOriginalDescontado == null) || (valorPago == null) || (valorOriginalDescontado.compareTo(valorPago) == 0)) {
            dadosBaixa.getValoresBaixa().setVlrMulta(0.0D);
            dadosBaixa.getValoresBaixa().setVlrJuros(0.0D);
        } else if (valorOriginalDescontado.add(vlrJuro).compareTo(valorPago) == 0) {
            dadosBaixa.getValoresBaixa().setVlrJuros(vlrJuro.doubleValue());
            dadosBaixa.getValoresBaixa().setVlrMulta(0.0D);
        } else if (valorOriginalDescontado.add(vlrMulta).compareTo(valorPago) == 0) {
            dadosBaixa.getValoresBaixa().setVlrMulta(vlrMulta.doubleValue());
            dadosBaixa.getValoresBaixa().setVlrJuros(0.0D);
        } else {
            // Example: original less discount is 95.00, the fine is 2.00 and 99.00 was paid. The
            // difference is 4.00, which is above the fine, so interest becomes 2.00 and the fine
            // stays 2.00.
            BigDecimal diff = valorPago.subtract(valorOriginalDescontado);
            if (vlrMulta.compareTo(diff) < 0) {
                vlrJuro = diff.subtract(vlrMulta);
            }
            dadosBaixa.getValoresBaixa().setVlrMulta(vlrMulta.doubleValue());
            dadosBaixa.getValoresBaixa().setVlrJuros(vlrJuro.doubleValue());
        }
        dadosBaixa.getValoresBaixa().setVlrDesconto(vlrDesconto.doubleValue());
        return dadosBaixa;
    }

    /**
     * Fine amount: modality 2 treats valorPerc as a percentage of the original amount; any other
     * modality treats it as a fixed amount. Both results are rounded to two decimals. Example:
     * modality 2 with "2" on 150.00 gives 3.00. valorPerc must parse as a double, and the Multa
     * must be non-null.
     */
    private static BigDecimal getMultaByModalidade(Multa multa, BigDecimal valOriginal) {
        if (BigDecimal.valueOf(2L).compareTo(multa.getModalidade()) == 0) {
            return BigDecimalUtil.getRounded(BigDecimal.valueOf(Double.parseDouble(multa.getValorPerc()) / 100.0D).multiply(valOriginal), 2);
        }

        return BigDecimalUtil.getRounded(BigDecimal.valueOf(Double.parseDouble(multa.getValorPerc())), 2);
    }

    private static void zerarAbatimento(EntityFacade dwfFacade, DynamicVO finVO) throws Exception {
        finVO.setProperty("ABATIMENTO", null);
        dwfFacade.saveEntity("Financeiro", (EntityVO) finVO);
    }

    /**
     * Sum of all discount-like reductions: desconto, each of its fixed-date entries, and
     * abatimento. Each adds zero for modality 0, a percentage of the original for modality 2, and
     * a fixed amount otherwise, each rounded to two decimals before adding. Example: original
     * 200.00 with desconto modality 2 "5" gives 10.00, and abatimento modality 1 "3" adds 3.00,
     * for 13.00. A null desconto or abatimento adds nothing.
     */
    private static BigDecimal getDescontoByModalidade(Desconto desconto, Abatimento abatimento, BigDecimal valOriginal) {
        BigDecimal totalDesconto = BigDecimal.ZERO;
        if (desconto != null) {
            if (BigDecimal.ZERO.compareTo(desconto.getModalidade()) == 0) {
                totalDesconto = totalDesconto.add(BigDecimal.ZERO);
            } else if (BigDecimal.valueOf(2L).compareTo(desconto.getModalidade()) == 0) {
                totalDesconto = totalDesconto.add(BigDecimalUtil.getRounded(BigDecimal.valueOf(Double.parseDouble(desconto.getValorPerc()) / 100.0D).multiply(valOriginal), 2));
            } else {
                totalDesconto = totalDesconto.add(BigDecimalUtil.getRounded(BigDecimal.valueOf(Double.parseDouble(desconto.getValorPerc())), 2));
            }

            // Fixed-date entries use the parent desconto's modality, and every listed entry is
            // added.
            if ((desconto.getDescontoDataFixa() != null) && (desconto.getDescontoDataFixa().size() > 0)) {
                for (DescontoDataFixa descontoDataFixa : desconto.getDescontoDataFixa()) {
                    if (BigDecimal.valueOf(2L).compareTo(desconto.getModalidade()) == 0) {
                        totalDesconto = totalDesconto.add(BigDecimalUtil.getRounded(BigDecimal.valueOf(Double.parseDouble(descontoDataFixa.getValorPerc()) / 100.0D).multiply(valOriginal), 2));
                    } else
                        totalDesconto = totalDesconto.add(BigDecimalUtil.getRounded(BigDecimal.valueOf(Double.parseDouble(descontoDataFixa.getValorPerc())), 2));
                }
            }
        }
        if (abatimento != null) {
            if (BigDecimal.ZERO.compareTo(abatimento.getModalidade()) == 0) {
                totalDesconto = totalDesconto.add(BigDecimal.ZERO);
            } else if (BigDecimal.valueOf(2L).compareTo(abatimento.getModalidade()) == 0) {
                totalDesconto = totalDesconto.add(BigDecimalUtil.getRounded(BigDecimal.valueOf(Double.parseDouble(abatimento.getValorPerc()) / 100.0D).multiply(valOriginal), 2));
            } else {
                totalDesconto = totalDesconto.add(BigDecimalUtil.getRounded(BigDecimal.valueOf(Double.parseDouble(abatimento.getValorPerc())), 2));
            }
        }
        return totalDesconto;
    }

    /**
     * Interest follows the same rule as the fine: modality 2 is a percentage of the original,
     * anything else a fixed amount, rounded to two decimals.
     */
    private static BigDecimal getJuroByModalidade(Juro juros, BigDecimal valOriginal) {
        if (BigDecimal.valueOf(2L).compareTo(juros.getModalidade()) == 0) {
            return BigDecimalUtil.getRounded(BigDecimal.valueOf(Double.parseDouble(juros.getValorPerc()) / 100.0D).multiply(valOriginal), 2);
        }

        return BigDecimalUtil.getRounded(BigDecimal.valueOf(Double.parseDouble(juros.getValorPerc())), 2);
    }

    /**
     * Rebuilds the full charge DTO that the revision job sends. The jdbcWrapper argument is
     * replaced by a fresh one from the facade. For each row of PixComVenvimento_informacoesPix,
     * the charge is fetched from the API by txid and a new DTO is filled, so the last row wins.
     * Exceptions are printed and swallowed. The result is therefore null when there is no row or
     * when the first row fails.
     */
    private static CobrancaComVencimentoDTO getCobrancaPix(BigDecimal nuFin, String idTransacao, JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql sqlBuscaPix = null;
        CobrancaComVencimentoDTO cobranca = null;
        ResultSet rs = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            sqlBuscaPix = getConsultaPix(jdbcWrapper, nuFin);
            rs = sqlBuscaPix.executeQuery();
            while (rs.next()) {
                CobrancaComVencimentoDTO consultaCobrancaComVencimento = new CobrancaComVencimentoDTO();
                consultaCobrancaComVencimento.setTxid(idTransacao);

                DynamicVO financeiroVO = getFinanceiroVO(dwfFacade, nuFin);
                DynamicVO contaBancariaVO = financeiroVO.asDymamicVO("ContaBancaria");
                PIXService pixService = newPIXServiceByConta(dwfFacade, contaBancariaVO.asBigDecimal("CODCTABCOINT"));

                // The API's current view of the charge supplies the fine and interest modalities
                // used further down.
                Transacao transacao = pixService.consultarCobrancaComVencimento(consultaCobrancaComVencimento);
                cobranca = new CobrancaComVencimentoDTO();
                cobranca.setChave(rs.getString("CHAVEPIX"));

                // The txid is put on the DTO only when the stored IDTRANSACAO differs from the one
                // the API returned; the revision job passes the id separately anyway.
                if (!(rs.getString("IDTRANSACAO").equals(transacao.getCobranca().getTxid()))) {
                    cobranca.setTxid(rs.getString("IDTRANSACAO"));
                }

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

                String dtVenc = format.format(((Timestamp) rs.getTimestamp("DTVENC").clone()));
                cobranca.setCalendarioDataDeVencimento(dtVenc);

                if (rs.getBigDecimal("QTDDIASVALPIX") != null) {
                    cobranca.setCalendarioValidadeAposVencimento(rs.getBigDecimal("QTDDIASVALPIX").intValue());
                }
                cobranca.setDevedorCpfCnpj(rs.getString("CGC_CPF"));
                // Debtor data is filled only when a CPF/CNPJ is present. The complement query then
                // replaces each address part for which it has a non-null value.
                if ((cobranca.getDevedorCpfCnpj() != null) && (!cobranca.getDevedorCpfCnpj().isEmpty())) {
                    cobranca.setDevedorNome(rs.getString("RAZAOSOCIAL"));
                    cobranca.setDevedorEmail(rs.getString("EMAIL"));

                    cobranca.setDevedorLogradouro(rs.getString("LOGADOURO"));
                    cobranca.setDevedorCidade(rs.getString("NOMECID"));
                    cobranca.setDevedorUf(rs.getString("UF"));
                    cobranca.setDevedorCep(rs.getString("CEP"));

                    cobranca = atualizaDadosComplementoCobranca(cobranca, nuFin);
                }
                // setScale(2) without a rounding mode throws ArithmeticException when VLRDESDOB
                // has more than two non-zero decimals; the catch below would swallow it.
                cobranca.setValorOriginal(rs.getBigDecimal("VLRDESDOB").setScale(2).toString());
                BigDecimal abatimento = BigDecimal.ZERO;
                if (rs.getBigDecimal("ABATIMENTO") != null) {
                    abatimento = abatimento.add(rs.getBigDecimal("ABATIMENTO"));
                }
                if (rs.getBigDecimal("VLRDESC") != null) {
                    abatimento = abatimento.add(rs.getBigDecimal("VLRDESC"));
                }

                // Abatement plus discount is sent as a percentage (modality 2) of VLRDESDOB. It is
                // computed in float and rounded half-up to two places. Example: VLRDESDOB 200,
                // ABATIMENTO 10 and VLRDESC 5 give 15 / 200 * 100 = 7.5, sent as "7.50". When both
                // are null or sum to zero, nothing is set.
                if (BigDecimal.ZERO.compareTo(abatimento) != 0) {
                    Float vlrDesdobramento = rs.getBigDecimal("VLRDESDOB").floatValue();
                    Float vlrAbatimento = abatimento.floatValue();
                    abatimento = BigDecimal.valueOf(vlrAbatimento.floatValue() / vlrDesdobramento.floatValue() * 100.0F);
                    cobranca.setValorAbatimentoModalidade(2);
                    cobranca.setValorAbatimentoValorPerc(abatimento.setScale(2, 4).toString());
                }
                // Fine and interest take their modality from the charge held by the API and their
                // percentage from the title's row. Each is skipped if the row value, or any step
                // of the API response, is null.
                if ((rs.getBigDecimal("PERCMULTA") != null) && (transacao.getCobranca() != null) && (transacao.getCobranca().getValor() != null) && (transacao.getCobranca().getValor().getMulta() != null) && (transacao.getCobranca().getValor().getMulta().getModalidade() != null)) {
                    cobranca.setValorMultaModalidade(transacao.getCobranca().getValor().getMulta().getModalidade().intValue());
                    cobranca.setValorMultaValorPerc(rs.getBigDecimal("PERCMULTA").toString());
                }
                if ((rs.getBigDecimal("PERCJURO") != null) && (transacao.getCobranca() != null) && (transacao.getCobranca().getValor() != null) && (transacao.getCobranca().getValor().getJuros() != null) && (transacao.getCobranca().getValor().getJuros().getModalidade() != null)) {
                    cobranca.setValorJuroModalidade(transacao.getCobranca().getValor().getJuros().getModalidade().intValue());
                    cobranca.setValorJuroValorPerc(rs.getBigDecimal("PERCJURO").toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            NativeSql.releaseResources(sqlBuscaPix);
            JdbcUtils.closeResultSet(rs);
        }

        return cobranca;
    }

    /**
     * Overlays address data from PixComVenvimento_getDadosComplemento onto the DTO, using its own
     * session and connection. Only non-null columns replace existing values, and the street only
     * when CODEND is non-null and non-zero. With several rows, the last non-null value wins.
     */
    private static CobrancaComVencimentoDTO atualizaDadosComplementoCobranca(CobrancaComVencimentoDTO cobranca, BigDecimal nuFin) throws Exception {
        NativeSql sqlBuscaComplemento = null;
        JdbcWrapper jdbcWrapper = null;
        JapeSession.SessionHandle hnd = null;
        ResultSet rs = null;

        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            sqlBuscaComplemento = getConsultaComplemento(jdbcWrapper, nuFin);
            rs = sqlBuscaComplemento.executeQuery();
            while (rs.next()) {
                if ((rs.getBigDecimal("CODEND") != null) && (BigDecimal.ZERO.compareTo(rs.getBigDecimal("CODEND")) != 0)) {
                    cobranca.setDevedorLogradouro(rs.getString("LOGADOURO"));
                }
                if (rs.getString("NOMECID") != null) {
                    cobranca.setDevedorCidade(rs.getString("NOMECID"));
                }
                if (rs.getString("UF") != null) {
                    cobranca.setDevedorUf(rs.getString("UF"));
                }
                if (rs.getString("CEP") != null)
                    cobranca.setDevedorCep(rs.getString("CEP"));
            }
        } finally {
            NativeSql.releaseResources(sqlBuscaComplemento);
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
            JdbcUtils.closeResultSet(rs);
        }

        return cobranca;
    }

    /**
     * Deletes every FilaRevisaoPix row of the title whose DHEVENTO is at or before dhEvento.
     */
    private static void removeCobrancaFila(BigDecimal nuFin, Timestamp dhEvento, EntityFacade dwfFacade) throws Exception {
        dwfFacade.removeByCriteria(new FinderWrapper("FilaRevisaoPix", "this.NUFIN = ? AND DHEVENTO <= ?", new Object[]{nuFin, dhEvento}));
    }

    /**
     * Adds one to the queue row's QTDTENTATIVAS; once it reaches 3, the job queries no longer
     * select the row. The stored count must be non-null.
     */
    private static void incrementaTentativas(BigDecimal codFpx, EntityFacade dwfFacade) throws Exception {
        DynamicVO voFila = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("FilaRevisaoPix", new Object[]{codFpx});
        BigDecimal qtdTentativas = voFila.asBigDecimal("QTDTENTATIVAS");
        qtdTentativas = qtdTentativas.add(BigDecimal.valueOf(1L));
        voFila.setProperty("QTDTENTATIVAS", qtdTentativas);
        dwfFacade.saveEntity("FilaRevisaoPix", (EntityVO) voFila);
    }

    /**
     * Loads the SQL resource and calls removeSQLComment with the $sqlserver$ marker for dialect
     * code 1 and the $oracle$ marker otherwise, then binds NUFIN. getConsultaCobranca,
     * getConsultaComplemento and getConsultaRenovacao follow the same dialect step for their own
     * resources.
     */
    private static NativeSql getConsultaPix(JdbcWrapper jdbcWrapper, BigDecimal nuFin) throws Exception {
        NativeSql sql = new NativeSql(jdbcWrapper, PixComVencimentoHelper.class, "PixComVenvimento_informacoesPix.sql");

        boolean isSqlServer = jdbcWrapper.getDialect() == 1;
        if (isSqlServer) {
            sql.removeSQLComment("$sqlserver$");
        } else {
            sql.removeSQLComment("$oracle$");
        }

        sql.setNamedParameter("NUFIN", nuFin);

        return sql;
    }

    /**
     * Feeds gerarCobrancaComVencimento. Its columns, such as VENCIMENTO, VALIDADE, ORIGINAL,
     * MULTA_PARCEIRO and INFO_TITULO, are copied onto the new charge DTO.
     */
    private static NativeSql getConsultaCobranca(JdbcWrapper jdbcWrapper, BigDecimal nuFin) throws Exception {
        NativeSql sql = new NativeSql(jdbcWrapper, PixComVencimentoHelper.class, "PixComVenvimento_criaCobranca.sql");

        boolean isSqlServer = jdbcWrapper.getDialect() == 1;
        if (isSqlServer) {
            sql.removeSQLComment("$sqlserver$");
        } else {
            sql.removeSQLComment("$oracle$");
        }

        sql.setNamedParameter("NUFIN", nuFin);

        return sql;
    }

    /**
     * Feeds atualizaDadosComplementoCobranca.
     */
    private static NativeSql getConsultaComplemento(JdbcWrapper jdbcWrapper, BigDecimal nuFin) throws Exception {
        NativeSql sql = new NativeSql(jdbcWrapper, PixComVencimentoHelper.class, "PixComVenvimento_getDadosComplemento.sql");

        boolean isSqlServer = jdbcWrapper.getDialect() == 1;
        if (isSqlServer) {
            sql.removeSQLComment("$sqlserver$");
        } else {
            sql.removeSQLComment("$oracle$");
        }

        sql.setNamedParameter("NUFIN", nuFin);

        return sql;
    }

    /**
     * Builds the API client from the bank account referenced by the title. The bank enum comes
     * from CODBCO, plus the account's key, client id, secret and API key; an empty URL falls back
     * to the default. newPIXServiceByConta does the same starting from an account code.
     */
    private static PIXService newPIXService(EntityFacade dwfFacade, BigDecimal nufin) throws Exception {
        DynamicVO financeiroVO = getFinanceiroVO(dwfFacade, nufin);
        DynamicVO contaBancariaVO = financeiroVO.asDymamicVO("ContaBancaria");

        Banco banco = BancoUtil.getEnumBanco(contaBancariaVO.asInt("CODBCO"));

        return new PIXService(
                getUrlValidada(contaBancariaVO.asString("URLPIX")),
                banco,
                contaBancariaVO.asString("CHAVEPIX"),
                contaBancariaVO.asString("IDCLIPIX"),
                contaBancariaVO.asString("SENCLIPIX"),
                contaBancariaVO.asString("CHAVEAPIPIX"));
    }

    /**
     * True only when the Pix key, client id and client secret are all non-empty; the API key and
     * URL are not checked.
     */
    private static boolean isContaPixValida(DynamicVO contaBancariaVO) {
        return (
                (!(StringUtils.isEmpty(contaBancariaVO.asString("CHAVEPIX"))))
                        && (!(StringUtils.isEmpty(contaBancariaVO.asString("IDCLIPIX"))))
                        && (!(StringUtils.isEmpty(contaBancariaVO.asString("SENCLIPIX")))));
    }

    /**
     * Returns the first TransacaoPIX row linked to the title, whatever its status, or null when
     * there is none.
     */
    private static DynamicVO getTransacaoVO(EntityFacade dwfFacade, BigDecimal nufin) throws Exception {
        Collection<DynamicVO> transacoes = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("TransacaoPIX", "this.NUFIN = ? ", new Object[]{nufin}));
        if (!(CollectionUtils.isEmpty(transacoes))) {
            return (transacoes.iterator().next());
        }

        return null;
    }

    /**
     * Looks up the title by its primary key NUFIN; the overload below does the same on the default
     * facade.
     */
    public static DynamicVO getFinanceiroVO(EntityFacade dwfFacade, BigDecimal nufin)
            throws Exception {
        return (DynamicVO) dwfFacade
                .findEntityByPrimaryKeyAsVO("Financeiro", nufin);
    }

    public static DynamicVO getFinanceiroVO(BigDecimal nufin)
            throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        return getFinanceiroVO(dwfFacade, nufin);
    }

    /**
     * Returns the company of the given bank account through its Empresa reference. The account
     * must exist.
     */
    public static DynamicVO getEmpresaVO(EntityFacade dwfFacade, BigDecimal codConta)
            throws Exception {
        DynamicVO contaVO = (DynamicVO) dwfFacade
                .findEntityByPrimaryKeyAsVO("ContaBancaria", codConta);
        return contaVO.asDymamicVO("Empresa");
    }

    public static DynamicVO getEmpresaFinanceiroVO(EntityFacade dwfFacade, DynamicVO empresaVO)
            throws Exception {
        return empresaVO.asDymamicVO("EmpresaFinanceiro");
    }

    /**
     * Creates the Pix charge for a title after a series of checks, each failure throwing its own
     * registered error. The title must be a receivable (RECDESP 1), real (PROVISAO "N") and open
     * (no DHBAIXA), and it must have a bank account. The account's TIPOBOLETO must be accepted.
     * For "P" the title must already hold an EMV code. The account must name a report model. The
     * DTO is then filled from the creation query, registered at the API, and the result stored.
     */
    private static Transacao gerarCobrancaComVencimento(EntityFacade dwfFacade, BigDecimal nufin) throws Exception {
        Transacao transacao = null;

        DynamicVO financeiroVO = getFinanceiroVO(dwfFacade, nufin);
        DynamicVO contaBancariaVO = financeiroVO.asDymamicVO("ContaBancaria");

        // Failing any one of the three conditions rejects the title, for example a payable title
        // or one already settled.
        if ((financeiroVO.asInt("RECDESP") != 1)
                || (!("N".equals(financeiroVO.asString("PROVISAO"))))
                || (financeiroVO.getProperty("DHBAIXA") != null)) {

            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07221", new Exception("A impressão de Cobrança PIX só é possível para títulos de Receita, Reais e Pendentes."));
        }

        if (contaBancariaVO == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07222", new Exception("A impressão de Cobrança PIX só é possível para títulos que possuem Conta Bancária informada."));
        }

        // Accepts any value that is a substring of "P-I", such as "P" or "I"; null is rejected.
        if ((contaBancariaVO.asString("TIPOBOLETO") == null) || ("P-I".indexOf(contaBancariaVO.asString("TIPOBOLETO")) == -1)) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07223", new Exception("Conta não preparada para Criação de Cobrança PIX via API. Impressão cancelada."));
        }

        if (("P".equals(contaBancariaVO.asString("TIPOBOLETO"))) && (StringUtils.isEmpty(financeiroVO.asString("EMVPIX")))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07224", new Exception("Para impressão da Cobrança PIX o campo 'Pix Copia e Cola' deve estar preenchido. Isso se dá por meio do 'Processamento do Arquivo de Retorno'. Verifique o título e tente novamente."));
        }

        if (contaBancariaVO.asBigDecimal("NURFEMODBOLETO") == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07225", new Exception("Número do relatório modelo não informado. Por favor preencha o campo 'Modelo Pix Cobrança'."));
        }

        JdbcWrapper jdbcWrapper = null;
        ResultSet rs = null;
        NativeSql sqlBuscaPix = null;
        try {
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            sqlBuscaPix = getConsultaCobranca(jdbcWrapper, nufin);
            rs = sqlBuscaPix.executeQuery();

            CobrancaComVencimentoDTO cobrancaComVencimento = new CobrancaComVencimentoDTO();
            BigDecimal desconto = null;
            // Every row overwrites the same DTO, so with several rows the last row's values are
            // sent; with no row, an empty DTO is registered.
            while (rs.next()) {
                cobrancaComVencimento.setCalendarioDataDeVencimento(String.valueOf(rs.getDate("VENCIMENTO")));
                cobrancaComVencimento.setCalendarioValidadeAposVencimento(rs.getInt("VALIDADE"));
                cobrancaComVencimento.setDevedorNome(rs.getString("NOME"));
                cobrancaComVencimento.setDevedorCpfCnpj(rs.getString("CPF_CNPJ"));
                cobrancaComVencimento.setDevedorEmail(rs.getString("EMAIL"));
                cobrancaComVencimento.setDevedorLogradouro(rs.getString("LOGRADOURO"));
                cobrancaComVencimento.setDevedorCidade(rs.getString("CIDADE"));
                cobrancaComVencimento.setDevedorUf(rs.getString("UF"));
                cobrancaComVencimento.setDevedorCep(rs.getString("CEP"));
                cobrancaComVencimento.setValorOriginal(String.valueOf(rs.getBigDecimal("ORIGINAL").setScale(2)));

                // ABATIMENTO and DESCONTO must both be non-null here. Their sum is sent as a fixed
                // amount (modality 1) only when it is positive.
                desconto = (rs.getBigDecimal("ABATIMENTO")).add(rs.getBigDecimal("DESCONTO"));
                if (desconto.compareTo(BigDecimal.ZERO) == 1) {
                    cobrancaComVencimento.setValorAbatimentoModalidade(1);
                    cobrancaComVencimento.setValorAbatimentoValorPerc(String.valueOf(desconto.setScale(2)));
                }
                // In each row, fine and interest are sent as percentages (modality 2). The
                // partner's value is used first, then the parameter value, and otherwise "0".
                cobrancaComVencimento.setValorMultaModalidade(2);
                if (rs.getBigDecimal("MULTA_PARCEIRO") != null) {
                    cobrancaComVencimento.setValorMultaValorPerc(String.valueOf(rs.getBigDecimal("MULTA_PARCEIRO").setScale(2)));
                } else if (rs.getBigDecimal("MULTA_PARAMETRO") != null) {
                    cobrancaComVencimento.setValorMultaValorPerc(String.valueOf(rs.getBigDecimal("MULTA_PARAMETRO").setScale(2)));
                } else {
                    cobrancaComVencimento.setValorMultaValorPerc("0");
                }
                cobrancaComVencimento.setValorJuroModalidade(2);
                if (rs.getBigDecimal("JUROS_PARCEIRO") != null) {
                    cobrancaComVencimento.setValorJuroValorPerc(String.valueOf(rs.getBigDecimal("JUROS_PARCEIRO").setScale(2)));
                } else if (rs.getBigDecimal("JUROS_PARAMETRO") != null) {
                    cobrancaComVencimento.setValorJuroValorPerc(String.valueOf(rs.getBigDecimal("JUROS_PARAMETRO").setScale(2)));
                } else {
                    cobrancaComVencimento.setValorJuroValorPerc("0");
                }

                // Additional info is added only when both the title and the value expressions are
                // non-empty. Each expression is evaluated against the DTO as filled so far.
                if ((!(StringUtils.isEmpty(rs.getString("INFO_TITULO")))) && (!(StringUtils.isEmpty(rs.getString("INFO_VALOR"))))) {
                    List<InfoAdicional> infoAdicionais = new ArrayList<InfoAdicional>();
                    InfoAdicional infoAdicional = new InfoAdicional();
                    infoAdicional.setNome(substituirExpressaoPorValores(rs.getString("INFO_TITULO"), cobrancaComVencimento));
                    infoAdicional.setValor(substituirExpressaoPorValores(rs.getString("INFO_VALOR"), cobrancaComVencimento));
                    infoAdicionais.add(infoAdicional);

                    cobrancaComVencimento.setInfoAdicionais(infoAdicionais);
                }
            }

            // The steps run in order: registration at the API, storage in TransacaoPIX, the
            // creation history, then the EMV code on the title. A failure at any step, even after
            // the API call succeeded, is reported as CORE_E07197 with the cause's message
            // appended.
            try {
                PIXService pixService = newPIXService(dwfFacade, nufin);
                transacao = pixService.registrarCobrancaComVencimento(cobrancaComVencimento);
                salvarCobranca(transacao, nufin);
                HistoricoCobrancaPixHelper.gravarHistoricoCriacao(getFinanceiroVO(dwfFacade, nufin), dwfFacade, transacao.getCobranca().getTxid());
                salvarEmvPix(transacao, nufin);
            } catch (Exception e) {
                e.printStackTrace();
                StringBuilder sb = new StringBuilder();
                sb.append("Não foi possível gerar o QR Code para recebimento.");
                sb.append(e.getMessage() != null ? " Veja o erro: \n" + e.getMessage() : "");
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07197", new Exception(sb.toString()));
            }

        } finally {
            NativeSql.releaseResources(sqlBuscaPix);
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return transacao;
    }

    /**
     * Fetches the current state of the title's existing charge from the API, identified by the
     * IDTRANSACAO of the first TransacaoPIX row. A failure becomes CORE_E07198 naming that txid.
     */
    private static Transacao consultarCobrancaComVencimento(EntityFacade dwfFacade, BigDecimal nufin) throws Exception {
        DynamicVO transacaoVO = getTransacaoVO(dwfFacade, nufin);
        Transacao transacao = null;

        CobrancaComVencimentoDTO consultaCobrancaComVencimento = new CobrancaComVencimentoDTO();
        consultaCobrancaComVencimento.setTxid(transacaoVO.asString("IDTRANSACAO"));

        try {
            PIXService pixService = newPIXService(dwfFacade, nufin);
            transacao = pixService.consultarCobrancaComVencimento(consultaCobrancaComVencimento);
        } catch (Exception e) {
            e.printStackTrace();
            StringBuilder sb = new StringBuilder();
            sb.append("Não foi possível consultar a transação PIX de chave: " + transacaoVO.asString("IDTRANSACAO"));
            sb.append(e.getMessage() != null ? " Veja o erro: \n" + e.getMessage() : "");
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07198", new Exception(sb.toString()));
        }

        return transacao;
    }

    /**
     * Inserts the TransacaoPIX row for a newly registered charge. It holds the txid, the original
     * value, the creation time parsed from the API calendar, the receiving key, the whole response
     * as JSON, the mapped status, and TIPOPIX "A".
     */
    private static void salvarCobranca(Transacao transacao, BigDecimal nufin) throws Exception {
        Timestamp dtTransacao = tratarDataTransacao(transacao);
        Gson gson = new Gson();
        String dadosCobranca = gson.toJson(transacao);
        char[] dadosCobranca_arr = dadosCobranca.toCharArray();

        JapeWrapper dao = JapeFactory.dao("TransacaoPIX");
        String status = getStatusByStatusPix(transacao.getCobranca().getStatus().toString());
        ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) dao
                .create()
                .set("NUFIN", nufin))
                .set("IDTRANSACAO", transacao.getCobranca().getTxid()))
                .set("VLRTRANSACAO", transacao.getCobranca().getValor().getOriginal()))
                .set("DTTRANSACAO", dtTransacao))
                .set("CHAVERECEBEDOR", transacao.getCobranca().getChave()))
                .set("DADOSCOBRANCA", dadosCobranca_arr))
                .set("STATUS", status))
                .set("TIPOPIX", "A")).save();
    }

    /**
     * Maps the API status to the local one: REMOVIDA_PELO_USUARIO_RECEBEDOR becomes X, CONCLUIDA
     * becomes C, and any other value becomes A.
     */
    private static String getStatusByStatusPix(String status) {
        if ("REMOVIDA_PELO_USUARIO_RECEBEDOR".equals(status))
            return "X";
        if ("CONCLUIDA".equals(status))
            return "C";
        return "A";
    }

    /**
     * Writes the copy-and-paste EMV code to the title's EMVPIX. It is taken from the charge when
     * non-empty, otherwise from the response's QR code block.
     */
    public static void salvarEmvPix(Transacao transacao, BigDecimal nufin) throws Exception {
        JapeWrapper dao = JapeFactory.dao("Financeiro");

        if (!(StringUtils.isEmpty(transacao.getCobranca().getEmv()))) {
            ((FluidUpdateVO) dao
                    .prepareToUpdateByPK(new Object[]{nufin})
                    .set("EMVPIX", transacao.getCobranca().getEmv())).update();
        } else {
            ((FluidUpdateVO) dao
                    .prepareToUpdateByPK(new Object[]{nufin})
                    .set("EMVPIX", transacao.getQrCodePIX().getEmv())).update();
        }
    }

    private static Timestamp tratarDataTransacao(Transacao transacao) throws Exception {
        return tratarDataTransacao(transacao.getCobranca().getCalendario().getCriacao());
    }

    /**
     * Tries an RFC 3339 parse first, then TimeUtils.buildTimestamp. Only when both fail is
     * CORE_E07226 thrown.
     */
    private static Timestamp tratarDataTransacao(String dhTransacao) throws Exception {
        Timestamp dtTransacao = null;

        try {
            dtTransacao = TimeUtils.buildTimestampRFC3339(dhTransacao);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                dtTransacao = TimeUtils.buildTimestamp(dhTransacao);
            } catch (Exception ex) {
                e.printStackTrace();
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07226", new Exception("Não foi possível converter a data de recebimento para gravar a transação PIX."));
            }
        }

        return dtTransacao;
    }

    /**
     * Overload without changed fields, which takes the cancellation path below.
     */
    public static void enfileirarRevisaoCancelamentoPix(JdbcWrapper jdbc, DynamicVO vo, String tipoEvento) throws Exception {
        enfileirarRevisaoCancelamentoPix(jdbc, vo, tipoEvento, null);
    }

    /**
     * Queues a revision or cancellation for the title's latest charge, the one with the highest
     * SEQPIX in TGFPIX. With no charge row for the title, nothing is queued. tipoEvento becomes
     * the queue row's STATUS, which the scheduled jobs select as 'R' or 'C'.
     */
    public static void enfileirarRevisaoCancelamentoPix(JdbcWrapper jdbc, DynamicVO vo, String tipoEvento, ModifingFields modifiedFIelds) throws Exception {
        NativeSql queBuscaPix = null;
        try {
            queBuscaPix = new NativeSql(jdbc);
            queBuscaPix.appendSql("SELECT IDTRANSACAO FROM TGFPIX WHERE NUFIN = :NUFIN ORDER BY SEQPIX DESC");
            queBuscaPix.setNamedParameter("NUFIN", vo.getProperty("NUFIN"));
            ResultSet rset = queBuscaPix.executeQuery();

            try {
                rset = queBuscaPix.executeQuery();
                if (rset.next()) {
                    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                    // With changed fields, one history record and one queue row are written for
                    // each change among DTVENC, CODPARC, VLRDESDOB, ABATIMENTO and VLRDESC, so
                    // changing two of them queues two rows. Other fields are ignored.
                    if (modifiedFIelds != null) {
                        int seconds = 0;
                        for (String key : modifiedFIelds.keySet()) {
                            if (("DTVENC".equals(key)) || ("CODPARC".equals(key)) ||
                                    ("VLRDESDOB".equals(key)) || ("ABATIMENTO".equals(key))
                                    || ("VLRDESC".equals(key))) {
                                DynamicVO voRegistroCobranca = HistoricoCobrancaPixHelper.gravaHistoricoRevisao(vo, rset.getString("IDTRANSACAO"), key, modifiedFIelds.getNewValue(key));
                                insereRegistroFla(dwfFacade, vo, tipoEvento, rset, voRegistroCobranca);
                            }
                        }
                    } else {
                        // Without changed fields, a cancellation history record and a queue row
                        // are written unless the first registered charge in the view already has
                        // SITCOBRANCA 'C'.
                        Collection<DynamicVO> registrosCobranca = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ViewRegistroCobrancasPix", "this.NUFIN = ? ", new Object[]{vo.getProperty("NUFIN")}));

                        if ((!(CollectionUtils.isEmpty(registrosCobranca))) && (!("C".equals(((DynamicVO) registrosCobranca.iterator().next()).asString("SITCOBRANCA"))))) {
                            DynamicVO voRegistroCobranca = HistoricoCobrancaPixHelper.gravaHistoricoCancelamento(vo, rset.getString("IDTRANSACAO"));
                            insereRegistroFla(dwfFacade, vo, tipoEvento, rset, voRegistroCobranca);
                        }
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rset);
            }
        } finally {
            NativeSql.releaseResources(queBuscaPix);
        }
    }

    /**
     * Creates the queue row with zero attempts, the current time, the title's account and the
     * CODMPX of the history record just written. The txid is read from the current result-set row,
     * so the set must still be positioned on it.
     */
    private static void insereRegistroFla(EntityFacade dwfFacade, DynamicVO vo, String tipoEvento, ResultSet rset, DynamicVO voRegistroCobranca) throws Exception {
        DynamicVO filaRevisaoPixVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("FilaRevisaoPix");
        DynamicVO contaBancaria = vo.asDymamicVO("ContaBancaria");
        filaRevisaoPixVO.setProperty("NUFIN", vo.getProperty("NUFIN"));
        filaRevisaoPixVO.setProperty("STATUS", tipoEvento);
        filaRevisaoPixVO.setProperty("DHEVENTO", TimeUtils.getNow());
        filaRevisaoPixVO.setProperty("QTDTENTATIVAS", BigDecimal.ZERO);
        filaRevisaoPixVO.setProperty("IDTRANSACAO", rset.getString("IDTRANSACAO"));
        filaRevisaoPixVO.setProperty("CODCTABCOINT", contaBancaria.getProperty("CODCTABCOINT"));
        filaRevisaoPixVO.setProperty("CODMPX", voRegistroCobranca.asBigDecimal("CODMPX"));
        filaRevisaoPixVO = (DynamicVO) dwfFacade.createEntity("FilaRevisaoPix", (EntityVO) filaRevisaoPixVO).getValueObject();
    }

    /**
     * Reports whether any TSICTA row has a Pix key. Any exception, a failed connection included,
     * is printed and yields false.
     */
    public static boolean temContaPix() {
        NativeSql sqlBuscaRevisao = null;
        JdbcWrapper jdbcWrapper = null;
        boolean temPix = false;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            sqlBuscaRevisao = new NativeSql(jdbcWrapper);
            sqlBuscaRevisao.appendSql("SELECT COUNT(1) AS QTDPIX FROM TSICTA WHERE CHAVEPIX IS NOT NULL");
            ResultSet rs = sqlBuscaRevisao.executeQuery();
            try {
                while (rs.next()) {
                    if (rs.getBigDecimal("QTDPIX").compareTo(BigDecimal.ZERO) > 0) {
                        temPix = true;
                    }
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        } catch (Exception e) {
            temPix = false;
            e.printStackTrace();
        } finally {
            NativeSql.releaseResources(sqlBuscaRevisao);
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return temPix;
    }

    private static PIXService newPIXServiceByConta(EntityFacade dwfFacade, BigDecimal codCta) throws Exception {
        DynamicVO contaBancariaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{codCta});
        Banco banco = BancoUtil.getEnumBanco(contaBancariaVO.asInt("CODBCO"));

        return new PIXService(
                getUrlValidada(contaBancariaVO.asString("URLPIX")),
                banco,
                contaBancariaVO.asString("CHAVEPIX"),
                contaBancariaVO.asString("IDCLIPIX"),
                contaBancariaVO.asString("SENCLIPIX"),
                contaBancariaVO.asString("CHAVEAPIPIX"));
    }

    public static BoletoHelper.Boleto gerarPix(BigDecimal nufin)
            throws Exception {
        // Creates or consults the title's charge. The Boleto returned carries only the account
        // code used, not the charge.
        registrarCobrancaComVencimento(nufin);

        DynamicVO financeiroVO = getFinanceiroVO(nufin);
        DynamicVO contaBancariaVO = financeiroVO.asDymamicVO("ContaBancaria");

        BoletoHelper.Boleto boleto = new BoletoHelper.Boleto();
        boleto.setCodContaUtilizada(contaBancariaVO.asBigDecimal("CODCTABCOINT"));

        return boleto;
    }

    /**
     * Renders the account's report model (NURFEMODBOLETO) for the title, on the wrapper's
     * connection with the parameters from buildReportParams. Every exception, the missing-model
     * one included, is rethrown as CORE_E07200 keeping only its message.
     */
    public static JasperPrint gerarJasperPrint(BigDecimal nufin) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        JasperPrint jasperPrint = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            DynamicVO financeiroVO = getFinanceiroVO(dwfFacade, nufin);
            DynamicVO contaBancariaVO = financeiroVO.asDymamicVO("ContaBancaria");

            BigDecimal nuRfe = contaBancariaVO.asBigDecimal("NURFEMODBOLETO");

            if (nuRfe == null) {
                throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01382", new BusinessException("Número do relatório modelo não informado.\n\nPor favor preencha o campo \"Modelo de boleto\"."));
            }

            Map<String, Object> reportParams = buildReportParams(jdbcWrapper, nufin);
            Report report = ReportManager.getInstance().getReport(nuRfe, dwfFacade);
            jasperPrint = report.buildJasperPrint(reportParams, jdbcWrapper.getConnection());
        } catch (Exception e) {
            e.printStackTrace();
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07200", new Exception(e.getMessage()));
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return jasperPrint;
    }

    /**
     * Builds the report through ProcessamentoRetornoHelper.buildRelatorio, converts it to bytes
     * and sends one copy to the print manager as a Jasper report. The job is tagged with the
     * current user and the report name.
     */
    public static void gerarImpressaoPix(BigDecimal nufin) throws Exception {
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO financeiroVO = getFinanceiroVO(dwfFacade, nufin);
        DynamicVO contaBancariaVO = financeiroVO.asDymamicVO("ContaBancaria");

        BigDecimal nuRfe = contaBancariaVO.asBigDecimal("NURFEMODBOLETO");
        if (nuRfe == null) {
            throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E07227", new BusinessException("Número do relatório modelo não informado.\n\nPor favor preencha o campo \"Modelo de boleto\"."));
        }

        JasperPrint jasperPrint = ProcessamentoRetornoHelper.buildRelatorio(nuRfe, financeiroVO);

        byte[] conteudo = PrintConversionService.getInstance().convert(jasperPrint, byte[].class);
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
        printInfo.setJobDescription(jobDescription);
        printInfo.setUserId(userId);
        printInfo.setUserName(userName);

        // The printer is the account's IMPBOLETA, or the literal "SEM IMPRESSORA" when that is
        // empty.
        if (StringUtils.isNotEmpty(contaBancariaVO.asString("IMPBOLETA"))) {
            printInfo.setLocalPrinterName(contaBancariaVO.asString("IMPBOLETA"));
        } else {
            printInfo.setLocalPrinterName("SEM IMPRESSORA");
        }

        printManager.print(printInfo);
    }

    /**
     * Renova os certificados de autenticação da API Pix que entraram no período de renovação. Cada
     * certificado é tratado em sua própria transação: sucesso grava o novo certificado e a nova
     * validade; falha soma uma tentativa. Nos dois casos o e-mail do certificado recebe o aviso.
     */
    public static void renovarCertificadoAutenticacao(final JapeSession.SessionHandle hnd) throws Exception {
        NativeSql sql = null;
        JdbcWrapper jdbcWrapper = null;
        ResultSet rs = null;
        try {
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            // The renewal query takes no parameters. Each row is one certificate, with its
            // account, notification e-mail and stored CSR JSON.
            sql = getConsultaRenovacao(jdbcWrapper);
            rs = sql.executeQuery();
            while (rs.next()) {
                final BigDecimal seqCert = rs.getBigDecimal("SEQCERT");
                final BigDecimal codCta = rs.getBigDecimal("CODCTABCOINT");
                final String email = rs.getString("EMAIL");
                // The CSR is read back from the JSON that salvarCertificado stored in
                // DADOSCERTIFICADO.
                final CSRDTO csrdto = new Gson().fromJson(rs.getString("DADOSCERTIFICADO"), CSRDTO.class);

                hnd.execWithTX(new JapeSession.TXBlock() {
                    @Override
                    public void doWithTx() throws Exception {
                        // The company is looked up before the try, so both the success and the
                        // failure e-mail can find a sender.
                        DynamicVO empresaVO = getEmpresaVO(dwfFacade, codCta);
                        try {
                            PIXService.Response response = newPIXServiceByConta(dwfFacade, codCta).gerarCertificadoItau(csrdto);
                            // Any status other than 200 becomes an exception carrying the body,
                            // which sends the row down the failure path.
                            if (response.statusCode != 200) {
                                throw new Exception(response.body);
                            }
                            // The new certificate is the string field "certificado" of the JSON
                            // body; a missing field also ends in the failure path.
                            String certificado = new JsonParser().parse(response.body).getAsJsonObject().get("certificado").getAsString();
                            // Dates and status are reset before the certificate is stored.
                            // getMsgSucesso then reads DTVENCIMENTO, so the e-mail shows the new
                            // expiry.
                            renovarCertificado(seqCert);
                            JapeFactory.dao("CertificadoPix").prepareToUpdateByPK(new Object[]{seqCert}).set("CERTIFICADO", certificado).update();
                            enviaEmailCertificadoPix(email, getMsgSucesso(dwfFacade, codCta, seqCert).toString(), "Renovação do certificado Pix", empresaVO, dwfFacade);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The failure path marks the row F and adds one attempt, then e-mails
                            // the error text. An exception thrown here escapes the block.
                            registraFalhaRenovacao(seqCert, dwfFacade);
                            enviaEmailCertificadoPix(email, getMsgErro(dwfFacade, codCta, seqCert).toString(), "Falha na renovação do certificado Pix", empresaVO, dwfFacade);
                        }
                    }
                });
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    private static NativeSql getConsultaRenovacao(JdbcWrapper jdbcWrapper) throws Exception {
        NativeSql sql = new NativeSql(jdbcWrapper, PixComVencimentoHelper.class, "PixComVenvimento_getDadosRenovacaoCertificado.sql");

        boolean isSqlServer = jdbcWrapper.getDialect() == 1;
        if (isSqlServer) {
            sql.removeSQLComment("$sqlserver$");
        } else {

            sql.removeSQLComment("$oracle$");
        }

        return sql;
    }

    /**
     * Stores a newly issued certificate for an account, with the CSR as JSON and today as
     * activation date. Expiry and renewal start are set 365 and 305 units after today through
     * TimeUtils.add with the same field code, so renewal starts 60 units before expiry. Status is
     * A with zero attempts. codConta must be numeric text, because new BigDecimal rejects anything
     * else.
     */
    public static void salvarCertificado(CSRDTO csrdto, String codConta, String email, String base64) throws Exception {
        Gson gson = new Gson();
        char[] dadosCertificado = gson.toJson(csrdto).toCharArray();
        Timestamp hoje = new Timestamp(TimeUtils.getToday());

        JapeWrapper dao = JapeFactory.dao("CertificadoPix");
        ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) dao
                .create()
                .set("CODCTABCOINT", new BigDecimal(codConta)))
                .set("DADOSCERTIFICADO", dadosCertificado))
                .set("DTATIVACAO", hoje))
                .set("DTVENCIMENTO", new Timestamp(TimeUtils.add(hoje.getTime(), 365, 6))))
                .set("DTINICIORENOVACAO", new Timestamp(TimeUtils.add(hoje.getTime(), 305, 6))))
                .set("STATUS", "A"))
                .set("QTDTENTATIVAS", new BigDecimal(0)))
                .set("EMAIL", email))
                .set("CERTIFICADO", base64)).save();
    }

    /**
     * After a successful renewal the dates are recomputed from today in the same way, the status
     * becomes R and the attempts go back to 0.
     */
    private static void renovarCertificado(BigDecimal seqCert) throws Exception {
        Timestamp hoje = new Timestamp(TimeUtils.getToday());

        JapeWrapper dao = JapeFactory.dao("CertificadoPix");
        ((FluidUpdateVO) ((FluidUpdateVO) ((FluidUpdateVO) ((FluidUpdateVO) ((FluidUpdateVO) dao
                .prepareToUpdateByPK(new Object[]{seqCert})
                .set("DTATIVACAO", hoje))
                .set("DTVENCIMENTO", new Timestamp(TimeUtils.add(hoje.getTime(), 365, 6))))
                .set("DTINICIORENOVACAO", new Timestamp(TimeUtils.add(hoje.getTime(), 305, 6))))
                .set("STATUS", "R"))
                .set("QTDTENTATIVAS", new BigDecimal(0))).update();
    }

    /**
     * Marks the certificate F and stores the attempt count from getQtdTentativasRenovacao, which
     * is the stored value plus one.
     */
    private static void registraFalhaRenovacao(BigDecimal seqCert, EntityFacade dwfFacade) throws Exception {
        BigDecimal qtdTentativas = getQtdTentativasRenovacao(seqCert, dwfFacade);
        JapeWrapper dao = JapeFactory.dao("CertificadoPix");
        ((FluidUpdateVO) ((FluidUpdateVO) dao
                .prepareToUpdateByPK(new Object[]{seqCert})
                .set("STATUS", "F"))
                .set("QTDTENTATIVAS", qtdTentativas)).update();
    }

    private static BigDecimal getQtdTentativasRenovacao(BigDecimal seqCert, EntityFacade dwfFacade) throws Exception {
        DynamicVO certificadoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CertificadoPix", new Object[]{seqCert});
        BigDecimal qtdTentativas = certificadoVO.asBigDecimal("QTDTENTATIVAS");
        // The stored QTDTENTATIVAS must be non-null. salvarCertificado and renovarCertificado both
        // set it to 0.
        return qtdTentativas.add(java.math.BigDecimal.valueOf(1L));
    }

    /**
     * Builds the success e-mail from the account's bank name, agency and account code, the
     * partner's name, and the certificate's DTVENCIMENTO as dd/MM/yyyy. getMsgErro uses the same
     * lookups and layout with failure wording.
     */
    private static StringBuilder getMsgSucesso(EntityFacade dwfFacade, BigDecimal codCta, BigDecimal seqCert) throws Exception {
        DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{codCta});
        DynamicVO bancoVO = contaVO.asDymamicVO("Banco");
        DynamicVO parceiroVO = contaVO.asDymamicVO("Parceiro");
        DynamicVO agenciaVO = contaVO.asDymamicVO("AgenciaBancaria");
        DynamicVO certificadoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CertificadoPix", new Object[]{seqCert});

        StringBuilder sb = new StringBuilder();
        sb.append("Prezado Cliente ");
        // When the partner name is empty, a comma and a blank line take its place.
        sb.append(StringUtils.isNotEmpty(parceiroVO.asString("RAZAOSOCIAL")) ? parceiroVO.asString("RAZAOSOCIAL") : ",\n\n");
        sb.append("Informamos que o certificado de autenticao de acesso a API Pix foi renovado com sucesso.\n\n");
        sb.append("Banco: " + bancoVO.asString("NOMEBCO") + "\nAgencia: " + agenciaVO.asString("CODAGE") + "\nConta: " + contaVO.asString("CODCTABCO") + "\n\n");
        sb.append("Sua nova data de validade  " + TimeUtils.buildPrintableTimestamp(certificadoVO.asTimestamp("DTVENCIMENTO").getTime(), "dd/MM/yyyy"));
        sb.append(".\n\nAtenciosamente, \n\nExemplo Sistemas");

        return sb;
    }

    private static StringBuilder getMsgErro(EntityFacade dwfFacade, BigDecimal codCta, BigDecimal seqCert) throws Exception {
        DynamicVO contaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[]{codCta});
        DynamicVO bancoVO = contaVO.asDymamicVO("Banco");
        DynamicVO parceiroVO = contaVO.asDymamicVO("Parceiro");
        DynamicVO agenciaVO = contaVO.asDymamicVO("AgenciaBancaria");
        DynamicVO certificadoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CertificadoPix", new Object[]{seqCert});

        StringBuilder sb = new StringBuilder();
        sb.append("Prezado Cliente ");
        sb.append(StringUtils.isNotEmpty(parceiroVO.asString("RAZAOSOCIAL")) ? parceiroVO.asString("RAZAOSOCIAL") : ",\n\n");
        sb.append("Informamos que não foi possível realizar a renovação do certificado de autenticação de acesso a API Pix.\n\n");
        sb.append("Banco: " + bancoVO.asString("NOMEBCO") + "\nAgencia: " + agenciaVO.asString("CODAGE") + "\nConta: " + contaVO.asString("CODCTABCO") + "\n\n");
        // Failure text: it names the expiry date read from DTVENCIMENTO.
        sb.append("Novas tentativas serão realizadas diariamente até a data de vencimento " + TimeUtils.buildPrintableTimestamp(certificadoVO.asTimestamp("DTVENCIMENTO").getTime(), "dd/MM/yyyy"));

        sb.append(".\n\nFavor revisar as credenciais de acesso com o Banco.");
        sb.append("\n\nAtenciosamente, \n\nExemplo Sistemas");

        return sb;
    }

    /**
     * Queues the e-mail in MSDFilaMensagem instead of sending it: status Pendente, type E, at most
     * 3 sending attempts, and the given subject and body. The SMTP server comes from
     * getEmailRemetente and can be null.
     */
    private static void enviaEmailCertificadoPix(String email, String conteudo, String assunto, DynamicVO empresaVO, EntityFacade dwfFacade) throws Exception {
        MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
        BigDecimal codSMTP = getEmailRemetente(empresaVO, dwfFacade);

        filaVO.setCODCON(BigDecimal.ZERO);
        filaVO.setEMAIL(email);
        filaVO.setCODMSG(null);
        filaVO.setCODSMTP(codSMTP);
        filaVO.setSTATUS("Pendente");
        filaVO.setTIPOENVIO("E");
        filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
        filaVO.setMENSAGEM(conteudo.toCharArray());
        filaVO.setASSUNTO(assunto);

        dwfFacade.createEntity("MSDFilaMensagem", filaVO);
    }

    /**
     * Chooses the SMTP server. The company's CODSMTP is used when set. Otherwise the MSDSMTPPROP
     * parameter is split on ';' and its third token is taken as the sender user of a ServidorSMTP
     * row. Returns null when the parameter is absent or no server matches.
     */
    private static BigDecimal getEmailRemetente(DynamicVO empVO, EntityFacade dwfFacade) throws Exception {
        if (empVO.asBigDecimal("CODSMTP") != null) {
            return empVO.asBigDecimal("CODSMTP");
        }

        String smtpProp;
        JdbcWrapper jdbcWrapper = null;
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbcWrapper.openSession();

            PreparedStatement pstm = jdbcWrapper.getPreparedStatement(
                    "SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'MSDSMTPPROP'");

            ResultSet rset = pstm.executeQuery();
            if (rset.next()) {
                smtpProp = rset.getString(1);
            } else {
                return null;
            }
            // The parameter must have at least three and at most six tokens to fit the fixed
            // array. Example: "a;b;c;d" gives remetente "c".
            StringTokenizer st = new StringTokenizer(smtpProp, ";");
            String[] smtpConfig = new String[6];
            int tokenAtual = 0;
            while (st.hasMoreTokens()) {
                smtpConfig[tokenAtual] = st.nextToken();
                tokenAtual++;
            }

            String remetente = smtpConfig[2];
            Collection<?> smtp = dwfFacade.findByDynamicFinder(
                    new FinderWrapper("ServidorSMTP", "this.USUARIO = ? ", new Object[]{remetente}));
            if (smtp.isEmpty()) {
                return null;
            }

            // findByDynamicFinder returns entities, so the value object is taken from the first
            // match.
            PersistentLocalEntity persistentSmtp = (PersistentLocalEntity) (smtp.iterator().next());
            DynamicVO smtpVO = (DynamicVO) persistentSmtp.getValueObject();
            return smtpVO.asBigDecimal("CODSMTP");
        } finally {
            jdbcWrapper.closeSession();
        }
    }

    /**
     * Report parameters: the connection, NUFIN as an Integer, the model directory parameter (null
     * when empty), and the current user's id and name.
     */
    private static Map<String, Object> buildReportParams(JdbcWrapper jdbcWrapper, BigDecimal nufin)
            throws Exception {
        Map reportParams = new HashMap();

        String pastaModelos = StringUtils.getEmptyAsNull((String) MGECoreParameter
                .getParameter("os.diretorio.modelos"));

        reportParams.put("REPORT_CONNECTION", jdbcWrapper.getConnection());
        reportParams.put("NUFIN", Integer.valueOf(nufin.intValue()));
        reportParams.put("PDIR_MODELO", StringUtils.getEmptyAsNull(pastaModelos));
        reportParams.put("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());
        reportParams.put("PNOMEUSULOGADO", AuthenticationInfo.getCurrent().getName());

        return reportParams;
    }

    /**
     * Returns the URL unchanged when non-empty, otherwise URL_PIX_PADRAO.
     */
    public static String getUrlValidada(String url) {
        return (StringUtils.isNotEmpty(url))
                ? url
                : URL_PIX_PADRAO;
    }

    /**
     * Evaluates an additional-info template. Line breaks are stripped and the header line "***
     * SIADE ***" is prepended. TextPlainProcessor then runs the text with the DTO values as
     * variables and static functions from StringUtils, TimeUtils and PrintModelFunctions. An empty
     * result is an error. Every error, that one included, is rethrown with the "Erro ao criar
     * informação adicional" message and the cause's text.
     */
    private static String substituirExpressaoPorValores(
            String expressao, CobrancaComVencimentoDTO cobrancaComVencimento
    ) throws Exception {

        expressao = StringUtils.getEmptyAsNull(expressao);
        InputStream in = null;

        try {
            expressao = StringUtils.replaceAll(expressao, "\n", "");
            expressao = StringUtils.replaceAll(expressao, "\r", "");
            StringBuffer texto = new StringBuffer();
            texto.append("*** SIADE ***\n");
            texto.append(expressao);

            in = new ByteArrayInputStream(texto.toString().getBytes());

            Map<String, Object> dados = buildVariaveis(cobrancaComVencimento);
            TextPlainProcessor processor = TextPlainProcessor.newInstance(in);
            DynamicTextBuilder builder = DynamicTextBuilder.build(dados);
            EnvironmentProcessor enviroment = builder.getEnvironment();

            Collection<TextPlainProcessor.MacroIterateEventListener> listeners = builder.getMacroEventLisneters();

            processor.addAllMacroIterateEventListener(listeners);
            TextPlainProcessor.TextPlainResult txtResult = processor.run(enviroment);
            // An output that is empty after processing becomes null and triggers the error below.
            expressao = StringUtils.getEmptyAsNull(txtResult.getDocument());
            if (expressao == null) {
                throw new Exception("A expressão para criar a informação adicional não resultou em uma mensagem válida. Expressão: " + expressao);
            }
            return expressao;
        } catch (Exception e) {
            throw new Exception("Erro ao criar informação adicional da cobrança. Veja o erro: " + e.getMessage());
        } finally {
            if (in != null)
                in.close();
        }
    }

    /**
     * Maps DTO fields to the variable names templates can use; for example TAXADIAATRASO carries
     * the interest percentage. Fields not yet set reach the template as null. When
     * gerarCobrancaComVencimento calls this, the key (CHAVEPIX) and VLRDESC have not been set on
     * the DTO.
     */
    private static Map<String, Object> buildVariaveis(CobrancaComVencimentoDTO cobrancaComVencimento) throws Exception {
        Map<String, Object> variaveis = new HashMap<String, Object>();

        variaveis.put("CHAVEPIX", cobrancaComVencimento.getChave());
        variaveis.put("DTVENC", cobrancaComVencimento.getCalendarioDataDeVencimento());
        variaveis.put("QTDDIASVALPIX", cobrancaComVencimento.getCalendarioValidadeAposVencimento());
        variaveis.put("CGC_CPF", cobrancaComVencimento.getDevedorCpfCnpj());
        variaveis.put("RAZAOSOCIAL", cobrancaComVencimento.getDevedorNome());
        variaveis.put("EMAIL", cobrancaComVencimento.getDevedorEmail());
        variaveis.put("VLRDESDOB", cobrancaComVencimento.getValorOriginal());
        variaveis.put("PERCMULTA", cobrancaComVencimento.getValorMultaValorPerc());
        variaveis.put("TAXADIAATRASO", cobrancaComVencimento.getValorJuroValorPerc());
        variaveis.put("ABATIMENTO", cobrancaComVencimento.getValorAbatimentoValorPerc());
        variaveis.put("VLRDESC", cobrancaComVencimento.getValorDescontoValorPerc());

        return variaveis;
    }

    /**
     * Holds the evaluation environment for one template run. The listener list starts empty and is
     * passed to the processor unchanged.
     */
    private static class DynamicTextBuilder {
        private EnvironmentProcessor environment = new EnvironmentProcessor();
        private Collection<TextPlainProcessor.MacroIterateEventListener> macroEventListeners = new ArrayList<TextPlainProcessor.MacroIterateEventListener>();

        /**
         * Variables are loaded before the static function classes are registered.
         */
        public static DynamicTextBuilder build(Map<String, Object> dados) throws Exception {
            DynamicTextBuilder builder = new DynamicTextBuilder();
            builder.initializeVariables(dados);
            builder.registryFunctions();
            return builder;
        }

        public EnvironmentProcessor getEnvironment() {
            return this.environment;
        }

        public Collection<TextPlainProcessor.MacroIterateEventListener> getMacroEventLisneters() {
            return this.macroEventListeners;
        }

        /**
         * Copies each map entry into the environment as a variable; null values are passed on.
         */
        private void initializeVariables(Map<String, Object> dados)
                throws Exception {
            Iterator it = dados.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                this.environment.putVariable((String) e.getKey(), e.getValue());

            }
        }

        /**
         * Makes the public static methods of these three classes callable from templates.
         */
        private void registryFunctions() throws Exception {
            this.environment.addStaticFunctions(StringUtils.class);
            this.environment.addStaticFunctions(TimeUtils.class);
            this.environment.addStaticFunctions(PrintModelFunctions.class);
        }
    }
}
