/*
 * Generates destination documents in bulk from confirmed origin documents, then records each
 * outcome per lot and note in TGFRFT. faturar runs a loop over the origin headers and calls
 * inicializarVariaveis first. The private incluir* steps share the instance's DAOs, base value
 * objects and reusable NativeSqlWrapper queries, and each one copies origin rows into a batched
 * INSERT in which a DynamicBean overrides chosen columns. Static helpers fill and read the queue,
 * prune old rows, and apply deferred origin-quantity updates through the temporary link table.
 * ResumoFaturamento collects counts, timings and per-note errors during a run and rewrites the
 * lot's TGFLFT rows when the run ends.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.acaoagendada.ScheduledActionsUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.metadata.EntityKey;
import br.com.meldaria.jape.metadata.EntityKeyMember;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.NullParameter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.modelcore.dwfdata.keygen.tgf.FinanceiroKeyGen;
import br.com.meldaria.modelcore.facades.ProcessadorLigacoesPendentes;
import br.com.meldaria.modelcore.util.EmbeddedJobID;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.LockTableUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class FaturamentoGrandesVolumes {
    /**
     * Read once when the class loads. Boolean.parseBoolean is true only for "true" in any case, so
     * an absent or different value turns the option off. When it is on, the stored procedure is
     * switched around each note, temporary links are written, and the billed items are pushed to
     * ProcessadorLigacoesPendentes after the loop.
     */
    private static final boolean ADIAR_ATUALIZACAO_DOC_ORIG =
        Boolean.parseBoolean(System.getProperty("fat.grandes.volumes.adiar.atualizacao.origem", "FALSE"));
    /**
     * Read once when the class loads. It only decides whether ResumoFaturamento.finalizar prints
     * the console summary; the TGFLFT error rows are written either way.
     */
    private static final boolean LOG = Boolean.parseBoolean(System.getProperty("fat.grandes.volumes.log", "FALSE"));
    /**
     * Status an origin header must carry to pass validarDocumento, and the status given to every
     * destination header. getProvisao and incluirItens compare against the same literal "L".
     */
    private static final String DOC_CONFIRMADO = "L";

    /**
     * Besides serving every DAO lookup, this field marks that inicializarVariaveis has already
     * run.
     */
    private EntityFacade dwfFacade;
    /**
     * Default value object reused for every header key generation. incluirCabecalho clears its key
     * and NUNOTA before each use, so the key generator never sees the previous note's number.
     */
    private DynamicVO cabBaseVO;
    /**
     * Same reuse pattern as cabBaseVO, but for financial entries; incluirFinanceiros clears it
     * before generating each NUFIN.
     */
    private DynamicVO finBaseVO;
    private TgfNumKeyGen cabKeyGen;
    private FinanceiroKeyGen finKeyGen;
    /**
     * These DAOs supply entity metadata (table name, persistent fields, insert and remove SQL) to
     * NativeSqlWrapper. Rows are written through the wrappers, not through the DAOs themselves.
     */
    private EntityDAO cabDAO;
    private EntityDAO itemDAO;
    private EntityDAO finDAO;
    private EntityDAO ratDAO;
    private EntityDAO ratVeiDAO;
    private EntityDAO varDAO;
    private EntityDAO ligtDAO;
    private EntityDAO dinDAO;
    private EntityDAO topDAO;
    private EntityDAO resumoDAO;
    private EntityDAO serieDAO;
    private EntityDAO empDAO;
    private EntityDAO loteNfeDAO;
    /**
     * Built once per faturar call by init, then reused for every note by rebinding parameters.
     * faturar releases them in its finally block, after which any use throws "not initialized"
     * until the next init.
     */
    private NativeSqlWrapper selectTGFCAB;
    private NativeSqlWrapper selectTGFCABRAT;
    private NativeSqlWrapper selectTGFCABRATVEI;
    private NativeSqlWrapper selectTGFITE;
    private NativeSqlWrapper selectTGFDIN;
    private NativeSqlWrapper selectTGFFIN;
    private NativeSqlWrapper selectTGFTOPFAT;
    private NativeSqlWrapper selectTGFRFT;
    private NativeSqlWrapper selectTGFSPE;
    private NativeSqlWrapper selectTSIEMP;
    /**
     * Both flags are loaded only on the first inicializarVariaveis call, so later changes to the
     * parameters do not affect an instance that is already initialized.
     */
    private boolean geraLoteAssincrono;
    private boolean geraImpressaoRepositorioAssincrona;

    /**
     * Does nothing; all state is loaded lazily by inicializarVariaveis.
     */
    public FaturamentoGrandesVolumes() throws Exception {
    }

    /**
     * Returns at once after the first successful run, so faturar can call it on every run at
     * little cost. The private helpers use the DAOs and wrappers without checking them, so this
     * must run before any of them.
     */
    public void inicializarVariaveis() throws Exception {
        if (dwfFacade != null) {
            return;
        }

        dwfFacade = EntityFacadeFactory.getDWFFacade();
        cabDAO = dwfFacade.getDAOInstance("CabecalhoNota");
        cabBaseVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("CabecalhoNota");
        cabKeyGen = new TgfNumKeyGen("CabecalhoNota", "TGFCAB", "NUNOTA");
        finDAO = dwfFacade.getDAOInstance("Financeiro");
        finBaseVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("Financeiro");
        finKeyGen = new FinanceiroKeyGen();
        itemDAO = dwfFacade.getDAOInstance("ItemNota");
        ratDAO = dwfFacade.getDAOInstance("RateioRecDesp");
        ratVeiDAO = dwfFacade.getDAOInstance("RateioVeiculo");
        varDAO = dwfFacade.getDAOInstance("CompraVendavariosPedido");
        ligtDAO = dwfFacade.getDAOInstance("LigacaoPedidoNotaTemp");
        dinDAO = dwfFacade.getDAOInstance("ImpostoItemNota");
        topDAO = dwfFacade.getDAOInstance("TipoOperacao");
        resumoDAO = dwfFacade.getDAOInstance("ResumoLoteFaturamento");
        serieDAO = dwfFacade.getDAOInstance("SerieEmpresa");
        empDAO = dwfFacade.getDAOInstance("Empresa");
        loteNfeDAO = dwfFacade.getDAOInstance("NotasPendentesLote");
        // Created empty; a wrapper holds no SQL until init is called on it inside faturar.
        selectTGFCAB = new NativeSqlWrapper();
        selectTGFCABRAT = new NativeSqlWrapper();
        selectTGFCABRATVEI = new NativeSqlWrapper();
        selectTGFITE = new NativeSqlWrapper();
        selectTGFDIN = new NativeSqlWrapper();
        selectTGFFIN = new NativeSqlWrapper();
        selectTGFTOPFAT = new NativeSqlWrapper();
        selectTGFRFT = new NativeSqlWrapper();
        selectTGFSPE = new NativeSqlWrapper();
        selectTSIEMP = new NativeSqlWrapper();
        geraLoteAssincrono =
            MGECoreParameter.getParameterAsBoolean("mgecom.meldaria.faturamento.grandes.volumes.geracao.lote.assincrono");
        geraImpressaoRepositorioAssincrona =
            MGECoreParameter
                .getParameterAsBoolean("mgecom.meldaria.faturamento.grandes.volumes.geracao.impressao.assincrono");
    }

    /**
     * Método principal que realiza o faturamento.
     * 
     * @param numLote
     * @param documentos
     * @param registrarFilaFat
     * @throws Exception
     */
    public void faturar(final BigDecimal numLote, final Collection<BigDecimal> documentos,
        final boolean registrarFilaFat) throws Exception {
        // Created outside the try block so that the outer finally can always call finalizar, which
        // writes the run's errors to TGFLFT even when the run fails early.
        final ResumoFaturamento resumo = new ResumoFaturamento();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;

        try {
            // Turns off the session timeout for the whole loop, so a long run is not cut off by
            // it.
            hnd = JapeSession.open();
            hnd.setCanTimeout(false);
            resumo.iniciar(numLote);
            inicializarVariaveis();
            jdbcWrapper = dwfFacade.getJdbcWrapper();
            // This outer connection serves only the shared select wrappers. Each transaction block
            // below opens its own JdbcWrapper for its writes.
            jdbcWrapper.openSession();

            // An empty collection is turned into a registered error and thrown. The outer catch
            // records its message as a general error under key zero, so no header is read, but
            // finalizar still writes the log.
            if (documentos.isEmpty()) {
                StringBuilder msg = new StringBuilder();

                if (CollectionUtils.isEmpty(documentos)) {
                    msg.append("Não encontramos nenhum documento do lote ").append(numLote).append(" para faturamento.");
                } else {
                    msg.append("Nenhum documento foi informado para o faturamento do lote ").append(numLote)
                        .append(".");
                }

                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02633", new Exception(msg.toString()));
            }

            resumo.setDocsFaturamento(documentos);
            // Decided once per run from system parameters. It selects which apportionment select
            // gets initialized here and which branch incluirRateio follows.
            final TipoCopiaRateio copiaRateio = buildRateio();
            // Filled only when ADIAR_ATUALIZACAO_DOC_ORIG is on, and only with the items of notes
            // whose whole processing block succeeded.
            final Collection<Item> itensAtualizacaoOrigem = new ArrayList<Item>();

            try {
                // Type 1 is NativeSqlWrapper.SELECT. Only the header query filters by the IN list
                // built from the requested numbers. The item, tax and financial queries bind one
                // origin NUNOTA per note.
                selectTGFCAB.init(1, jdbcWrapper, cabDAO, SQLUtils.buildINClauseByValues("NUNOTA", documentos));
                selectTGFITE.init(1, jdbcWrapper, itemDAO, " NUNOTA = ? ");
                selectTGFDIN.init(1, jdbcWrapper, dinDAO, " NUNOTA = ? ");
                selectTGFFIN.init(1, jdbcWrapper, finDAO, " NUNOTA = ? ");
                // The TOP query takes two parameters, the origin CODTIPOPER and DHTIPOPER. The
                // clause comes from getWhereTopFaturamento.
                selectTGFTOPFAT.init(1, jdbcWrapper, topDAO, getWhereTopFaturamento());
                selectTGFRFT.init(1, jdbcWrapper, resumoDAO, " NUMLOTE = ? AND NUNOTA = ? ");
                // The series query matches the destination TOP and either a company-neutral series
                // (CODEMP null or 0) or the note's own company.
                selectTGFSPE.init(1, jdbcWrapper, serieDAO,
                    " CODTIPOPER = ? AND ((nullValue(CODEMP, 0) = 0) OR (nullValue(CODEMP, 0) = ?)) ");
                selectTSIEMP.init(1, jdbcWrapper, empDAO, " CODEMP = ? ");

                // Only the select matching copiaRateio is initialized. incluirRateio tests the
                // same enum, so it never uses the other one.
                if (TipoCopiaRateio.RATEIO_REC_DESP.equals(copiaRateio)) {
                    selectTGFCABRAT.init(1, jdbcWrapper, ratDAO, "ORIGEM = 'E' AND NUFIN = ?");
                } else if (TipoCopiaRateio.RATEIO_POR_VEICULO.equals(copiaRateio)) {
                    selectTGFCABRATVEI.init(1, jdbcWrapper, ratVeiDAO, "this.ORIGEM = 'E' and this.NUFIN = ?");
                }

                // Percorre todas as notas.
                ResultSet rsCab = selectTGFCAB.executeQuery();

                while (rsCab.next()) {
                    final ResultSetWrapper notaOrigem = new ResultSetWrapper(rsCab);
                    final BigDecimal nuNotaOrigem = notaOrigem.asBigDecimalOrZero("NUNOTA");
                    // Taken before the queue and validation steps, so the elapsed time recorded
                    // for a generated note includes them.
                    final Timestamp tempoProcessamento = TimeUtils.getNow();
                    // Every header row read counts as processed, including rows later rejected by
                    // validation or failing during processing.
                    resumo.addDocProcessado(notaOrigem.asBigDecimalOrZero("NUNOTA"));

                    // Registra a nota na fila de faturamento, caso ainda não esteja registrada.
                    if (registrarFilaFat) {
                        hnd.execWithTX(new JapeSession.TXBlock() {
                            @Override
                            public void doWithTx() throws Exception {
                                JdbcWrapper jdbc = null;

                                try {
                                    jdbc = dwfFacade.getJdbcWrapper();
                                    jdbc.openSession();
                                    incluirResumoFaturamento(jdbc, numLote, notaOrigem.asBigDecimalOrZero("NUNOTA"),
                                        StatusLoteFaturamento.PENDENTE.getSigla());
                                } finally {
                                    JdbcWrapper.closeSession(jdbc);
                                }
                            }
                        });
                    }

                    // Checa se a nota não é válida para o faturamento.
                    if (!validarDocumento(notaOrigem, resumo)) {
                        // Nota inválida.
                        hnd.execWithTX(new JapeSession.TXBlock() {
                            @Override
                            public void doWithTx() throws Exception {
                                JdbcWrapper jdbc = null;

                                try {
                                    jdbc = dwfFacade.getJdbcWrapper();
                                    jdbc.openSession();
                                    atualizarResumoFaturamento(jdbc, numLote, nuNotaOrigem,
                                        StatusLoteFaturamento.AGUARDANDO_CORRECAO.getSigla());
                                } finally {
                                    JdbcWrapper.closeSession(jdbc);
                                }
                            }
                        });

                        continue;
                    }

                    // An anonymous block can only capture effectively final locals, so this holder
                    // carries the failure flag out of the processing block. It is set to TRUE in
                    // the catch and read right after the block.
                    final FinalWrapper<Boolean> erroFaturamento = new FinalWrapper<Boolean>();
                    erroFaturamento.setWrapperReference(Boolean.FALSE);

                    // Inicia o processamento.
                    hnd.execWithTX(new JapeSession.TXBlock() {
                        @Override
                        public void doWithTx() throws Exception {
                            JdbcWrapper jdbc = null;

                            try {
                                jdbc = dwfFacade.getJdbcWrapper();
                                jdbc.openSession();
                                // Locks the origin note in the database before anything derived
                                // from it is written.
                                LockTableUtils.lockNotaBD(nuNotaOrigem);
                                // Liga o adiamento da atualização do documento de origem, quando habilitado.
                                adiarAtualizacaoDocumentoOrigem(jdbc, true);
                                // Inicia a atualização provisória dos parceiros em lote.
                                ComercialUtils.ligaProvisaoFinBatch(jdbc);
                                // getTipoOperacaoFaturamento and getEmpresa throw when nothing is
                                // found, which sends the note to the catch below. getSerieEmpresa
                                // may return null, in which case the header keeps the origin's
                                // SERIENOTA.
                                final DynamicVO topFaturaVO =
                                    getTipoOperacaoFaturamento(selectTGFTOPFAT, notaOrigem.asBigDecimal("CODTIPOPER"),
                                        notaOrigem.asTimestamp("DHTIPOPER"));
                                final DynamicVO empresaVO = getEmpresa(selectTSIEMP, notaOrigem.asBigDecimal("CODEMP"));
                                final DynamicVO serieVO =
                                    getSerieEmpresa(selectTGFSPE, topFaturaVO.asBigDecimalOrZero("CODTIPOPER"),
                                        notaOrigem.asBigDecimalOrZero("CODEMP"));
                                // 1-Inclui o cabeçalho destino.
                                final DynamicBean notaDestino =
                                    incluirCabecalho(jdbc, topFaturaVO, empresaVO, serieVO, notaOrigem);
                                final BigDecimal nuNotaDestino = notaDestino.asBigDecimal("NUNOTA");
                                // 2-Inclui o rateio da nota destino, substituindo as informações da nota origem do rateio por do destino.
                                incluirRateio(jdbc, copiaRateio, notaOrigem, notaDestino);
                                // 3-Inclui os itens do documento destino.
                                final Map<String, Item> itensDestino =
                                    incluirItens(jdbc, notaOrigem, notaDestino, topFaturaVO);
                                // 4-Inclui a ligação entre o documento origem e destino.
                                incluirLigacaoDocumento(jdbc, itensDestino);
                                // 5-Inclui a ligação apenas na tabela temporária, para atualizar os saldos do documento origem de maneira
                                // assíncrona.
                                incluirLigacaoDocumentoTemporaria(jdbc, itensDestino);
                                // 6-Inclui os impostos do documento destino.
                                incluirImpostosItem(jdbc, itensDestino, nuNotaOrigem);
                                // 7-Inclui os financeiros do documento destino.
                                incluirFinanceiros(jdbc, topFaturaVO, notaOrigem, notaDestino);
                                // Faz a atualização provisória dos parceiros.
                                ComercialUtils.processaProvisaoFinBatch(jdbc);
                                // 8-Indica que a nota poderá ser processada pelos processos de geração de lote.
                                incluirNotaParaGeracaoLote(jdbc, nuNotaDestino);
                                // 9-Indica que o PDF da nota será gerado de maneira assincrona.
                                incluirNotaParaImpressao(jdbc, nuNotaDestino);
                                // Atualiza o resumo do faturamento.
                                atualizarResumoFaturamento(jdbc, numLote, nuNotaOrigem,
                                    StatusLoteFaturamento.FATURADO.getSigla());
                                resumo.addDocGerado(nuNotaDestino);
                                // Elapsed milliseconds for this note. For example, starting at
                                // 10:00:00.000 and ending at 10:00:02.500 gives 2500.
                                resumo.setMaiorMenorTempo(nuNotaDestino, TimeUtils.getNow().getTime()
                                    - tempoProcessamento.getTime());

                                // Only items of a fully processed note are queued for the later
                                // origin update.
                                if (ADIAR_ATUALIZACAO_DOC_ORIG) {
                                    itensAtualizacaoOrigem.addAll(itensDestino.values());
                                }
                            } catch (Exception ex) {
                                // The stack trace is printed, the flag is set, and a message is
                                // recorded against the origin note, with the exception text after
                                // a line break when it is non-empty. Throwing
                                // CanceledTransactionException then ends this block.
                                erroFaturamento.setWrapperReference(Boolean.TRUE);
                                ex.printStackTrace();
                                StringBuilder msg = new StringBuilder();
                                msg.append("Não foi possível faturar o documento ").append(nuNotaOrigem).append(".");

                                if (StringUtils.getEmptyAsNull(ex.getMessage()) != null) {
                                    msg.append(" Veja o erro:\n").append(ex.getMessage());
                                }

                                resumo.addErroDocOrigem(nuNotaOrigem, msg.toString());
                                throw new JapeSession.CanceledTransactionException();
                            } finally {
                                // Runs on success and on failure alike, so deferral is never left
                                // switched on for the next note.
                                adiarAtualizacaoDocumentoOrigem(jdbc, false);
                                JdbcWrapper.closeSession(jdbc);
                            }
                        }
                    });

                    // The correction status is written in a new transaction after the failed
                    // processing block has ended, not inside it.
                    if (erroFaturamento.getWrapperReference()) {
                        // Registra o status de aguardando correção no resumo do faturamento para a nota que não foi faturada.
                        hnd.execWithTX(new JapeSession.TXBlock() {
                            @Override
                            public void doWithTx() throws Exception {
                                JdbcWrapper jdbc = null;

                                try {
                                    jdbc = dwfFacade.getJdbcWrapper();
                                    jdbc.openSession();
                                    atualizarResumoFaturamento(jdbc, numLote, nuNotaOrigem,
                                        StatusLoteFaturamento.AGUARDANDO_CORRECAO.getSigla());
                                } finally {
                                    JdbcWrapper.closeSession(jdbc);
                                }
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();

                if (ex.getMessage() != null) {
                    resumo.addErroGeral(ex.getMessage());
                }
            } finally {
                // Every wrapper is released, including the apportionment wrapper that was never
                // initialized. Each release clears its query, so the same instance can be
                // initialized again by a later faturar call.
                selectTGFTOPFAT.releaseResources();
                selectTGFFIN.releaseResources();
                selectTGFDIN.releaseResources();
                selectTGFITE.releaseResources();
                selectTGFCABRAT.releaseResources();
                selectTGFCABRATVEI.releaseResources();
                selectTGFCAB.releaseResources();
                selectTGFRFT.releaseResources();
                selectTGFSPE.releaseResources();
                selectTSIEMP.releaseResources();

                // Se existem itens faturados, indica, via fila, o processamento posterior dos documentos de origem desses itens.
                if (!itensAtualizacaoOrigem.isEmpty()) {
                    ProcessadorLigacoesPendentes.push(itensAtualizacaoOrigem);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            if (ex.getMessage() != null) {
                resumo.addErroGeral(ex.getMessage());
            }
        } finally {
            // finalizar runs last because it opens its own session to write the log.
            JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
            resumo.finalizar();
        }
    }

    /**
     * Método responsável por retornar o resumo do faturamento da nota.
     * 
     * @param numLote
     * @param documentos
     * @return
     * @throws Exception
     */
    public static JsonObject getResumoFaturamento(final BigDecimal numLote, final Collection<BigDecimal> documentos)
        throws Exception {
        // Builds the JSON status report from TGFRFT, following links to destination headers, NF-e
        // data and log rows. Every query is released in the finally block; the JDBC session opened
        // here is not closed in it.
        JdbcWrapper jdbc = null;
        NativeSql queLote = null;
        NativeSql queCab = null;
        NativeSql queLog = null;
        NativeSql queLink = null;
        NativeSql queOcorrencia = null;
        NativeSql queTGFNPG = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            // A lot counts as given only when it is non-null and non-zero; both null and 0 leave
            // the report filtered by documents alone.
            boolean informouLote = BigDecimalUtil.getValueOrZero(numLote).compareTo(BigDecimal.ZERO) != 0;
            boolean informouDocumentos = CollectionUtils.isNotEmpty(documentos);
            StringBuilder where = new StringBuilder();
            Collection<Object> parameters = new ArrayList<Object>();

            // For example, lot 7 with documents [10, 11] gives "NUMLOTE = ? AND" followed by the
            // IN clause, with 7 as the only bound parameter.
            if (informouLote) {
                where.append(" NUMLOTE = ?");
                parameters.add(numLote);
            }

            if (informouDocumentos) {
                if (where.length() > 0) {
                    where.append(" AND ");
                }

                where.append(SQLUtils.buildINClauseByValues("NUNOTA", documentos));
            }

            // queLote binds positionally. The other queries use named parameters and are reused
            // for every row, with cleanParameters called before each new binding.
            queLote = new NativeSql(jdbc);
            queLote.setReuseStatements(true);
            queLote.appendSql("SELECT * FROM TGFRFT WHERE ");
            queLote.appendSql(where.toString());
            queLote.addParameter(parameters);
            queCab = new NativeSql(jdbc);
            queCab.setReuseStatements(true);
            queCab.appendSql("SELECT");
            queCab.appendSql("   NUNOTA,STATUSNFE,STATUSNFSE,CHAVENFE,CHAVENFSE");
            queCab.appendSql(" FROM TGFCAB");
            queCab.appendSql(" WHERE");
            // Finds the destination header through the TGFVAR links whose origin is the given
            // note. Only the first row returned is read.
            queCab.appendSql("    NUNOTA IN(SELECT V.NUNOTA FROM TGFVAR V WHERE V.NUNOTAORIG = :NUNOTA)");
            queLog = new NativeSql(jdbc);
            queLog.setReuseStatements(true);
            queLog.appendSql("SELECT L.* FROM TGFLFT L");
            queLog.appendSql(" WHERE");
            queLog.appendSql(" 	  L.NUMLOTE = :NUMLOTE");
            queLog.appendSql(" 	  AND L.NUNOTA = :NUNOTA");
            // Keeps only the log row with the latest DHALTER for the lot and note pair.
            queLog
                .appendSql("    AND L.DHALTER = (SELECT MAX(L2.DHALTER) FROM TGFLFT L2 WHERE L2.NUMLOTE = L.NUMLOTE AND L2.NUNOTA = L.NUNOTA)");
            queLink = new NativeSql(jdbc);
            queLink.setReuseStatements(true);
            queLink.appendSql("SELECT LINKNFE FROM TGFLKN WHERE NUNOTA = :NUNOTA");
            queOcorrencia = new NativeSql(jdbc);
            queOcorrencia.setReuseStatements(true);
            queOcorrencia.appendSql("SELECT OCORRENCIAS FROM TGFACT C");
            queOcorrencia.appendSql(" WHERE");
            queOcorrencia.appendSql("    C.NUNOTA = :NUNOTA");
            queOcorrencia.appendSql("    AND C.DIGITADO = 'N'");
            // Picks, among the note's TGFACT rows with DIGITADO = 'N', the one with the highest
            // SEQUENCIA.
            queOcorrencia
                .appendSql("    AND C.SEQUENCIA = (SELECT MAX(A.SEQUENCIA) FROM TGFACT A WHERE A.NUNOTA = C.NUNOTA AND A.DIGITADO='N')");
            queTGFNPG = new NativeSql(jdbc);
            queTGFNPG.setReuseStatements(true);
            queTGFNPG.appendSql("SELECT COUNT(*) FROM TGFNPG WHERE NUNOTA = :NUNOTA");
            // Starts with every requested number and loses each one found in TGFRFT. Whatever
            // remains gets a placeholder entry after the loop.
            Collection<BigDecimal> docsNaoEncontradas = new ArrayList<BigDecimal>();

            if (informouDocumentos) {
                docsNaoEncontradas.addAll(documentos);
            }

            // A local instance, used only by this call.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            JsonArray notas = new JsonArray();
            ResultSet rsLote = queLote.executeQuery();

            // Percorre todos os documentos informados.
            while (rsLote.next()) {
                final BigDecimal nuNotaOrigem = rsLote.getBigDecimal("NUNOTA");
                // An unrecognised status maps to NENHUM. NENHUM matches neither branch below, so
                // such an entry carries only the base fields and an empty mensagens array.
                final StatusLoteFaturamento status =
                    StatusLoteFaturamento.getInstance(rsLote.getString("STATUS"));
                docsNaoEncontradas.remove(nuNotaOrigem);
                JsonArray messages = new JsonArray();
                // Preenche o json com o resumo do faturamento.
                JsonObject nota = new JsonObject();
                nota.addProperty("numLote", rsLote.getBigDecimal("NUMLOTE"));
                nota.addProperty("nuNotaOrigem", nuNotaOrigem);
                nota.addProperty("statusFaturamentoSigla", status.getSigla());
                nota.addProperty("statusFaturamentoDescr", status.getDescricao());
                nota.addProperty("dhInclusao", sdf.format(rsLote.getTimestamp("DHINCLUSAO")));

                // Se o status é para correção, preenche o json com a mensagem de problema registrada no log do faturamento.
                if (StatusLoteFaturamento.AGUARDANDO_CORRECAO.equals(status)) {
                    Timestamp dhUltTentativa = rsLote.getTimestamp("DHULTTENTA");

                    if (dhUltTentativa != null) {
                        nota.addProperty("dhUltTentativaFat", sdf.format(rsLote.getTimestamp("DHULTTENTA")));
                    }

                    queLog.cleanParameters();
                    queLog.setNamedParameter("NUMLOTE", numLote);
                    queLog.setNamedParameter("NUNOTA", nuNotaOrigem);
                    ResultSet rsLog = null;

                    try {
                        rsLog = queLog.executeQuery();

                        if (rsLog.next()) {
                            String erro = StringUtils.getEmptyAsNull(rsLog.getString("MSG"));

                            if (erro != null) {
                                erro = StringUtils.replaceAccentuatedChars(erro);
                                JsonObject msg = new JsonObject();
                                msg.addProperty("msg", erro);
                                messages.add(msg);
                            }
                        }
                    } finally {
                        JdbcUtils.closeResultSet(rsLog);
                    }
                } else if (StatusLoteFaturamento.FATURADO.equals(status)
                    || StatusLoteFaturamento.IMPRESSA.equals(status)
                    || StatusLoteFaturamento.ERRO_IMPRESSAO.equals(status)) {
                    // Se o status é de faturado, impresso ou erro de impressão, então preenche o json com informações do documento gerado.
                    ResultSet rsCab = null;

                    try {
                        queCab.cleanParameters();
                        queCab.setNamedParameter("NUNOTA", rsLote.getBigDecimal("NUNOTA"));
                        rsCab = queCab.executeQuery();

                        if (rsCab.next()) {
                            BigDecimal nuNotaDestino = rsCab.getBigDecimal("NUNOTA");
                            nota.addProperty("nuNotaDestino", nuNotaDestino);

                            // Se foi gerado um documento fiscal, preenche o json com o resumo do documento fiscal e, quando não
                            // aprovado, com a última ocorrência.
                            String chave = StringUtils.getEmptyAsNull(rsCab.getString("CHAVENFE"));

                            if (chave != null) {
                                // Any unrecognised or null status maps to NAO_ENVIADA.
                                StatusNFE statusNfe = StatusNFE.getInstance(rsCab.getString("STATUSNFE"));
                                String link = null;

                                // An approved NF-e gets its link from TGFLKN. Any other status
                                // gets the latest occurrence text as a message instead.
                                if (StatusNFE.APROVADA.equals(statusNfe)) {
                                    ResultSet rsLink = null;

                                    try {
                                        queLink.cleanParameters();
                                        queLink.setNamedParameter("NUNOTA", nuNotaDestino);
                                        rsLink = queLink.executeQuery();

                                        if (rsLink.next()) {
                                            link = rsLink.getString("LINKNFE");
                                        }
                                    } finally {
                                        JdbcUtils.closeResultSet(rsLink);
                                    }
                                } else {
                                    ResultSet rsOcorrencia = null;

                                    try {
                                        queOcorrencia.cleanParameters();
                                        queOcorrencia.setNamedParameter("NUNOTA", nuNotaDestino);
                                        rsOcorrencia = queOcorrencia.executeQuery();

                                        if (rsOcorrencia.next()) {
                                            String ocorrencia =
                                                StringUtils.getEmptyAsNull(rsOcorrencia.getString("OCORRENCIAS"));

                                            if (ocorrencia != null) {
                                                ocorrencia = StringUtils.replaceAccentuatedChars(ocorrencia);
                                                JsonObject msg = new JsonObject();
                                                msg.addProperty("msg", ocorrencia);
                                                messages.add(msg);
                                            }
                                        }
                                    } finally {
                                        JdbcUtils.closeResultSet(rsOcorrencia);
                                    }
                                }

                                nota.addProperty("chaveNfe", chave);
                                nota.addProperty("statusNfeSigla", statusNfe.getSigla());
                                nota.addProperty("statusNfeDescr", statusNfe.getDescricao());

                                if (link != null) {
                                    nota.addProperty("linkNfe", link);
                                }
                            }

                            // Verifica se é status pós geração do pedido ou da NFe.
                            if (!StatusLoteFaturamento.FATURADO.equals(status)
                                && !StatusLoteFaturamento.IMPRESSA.equals(status)) {
                                queLog.cleanParameters();

                                if (StatusLoteFaturamento.ERRO_IMPRESSAO.equals(status)) {
                                    queLog.setNamedParameter("NUMLOTE", BigDecimal.ZERO);
                                    queLog.setNamedParameter("NUNOTA", nuNotaDestino);
                                } else {
                                    queLog.setNamedParameter("NUMLOTE", numLote);
                                    queLog.setNamedParameter("NUNOTA", nuNotaOrigem);
                                }

                                ResultSet rsLog = null;

                                try {
                                    rsLog = queLog.executeQuery();

                                    if (rsLog.next()) {
                                        String erro = StringUtils.getEmptyAsNull(rsLog.getString("MSG"));

                                        if (erro != null) {
                                            erro = StringUtils.replaceAccentuatedChars(erro);
                                            JsonObject msg = new JsonObject();
                                            msg.addProperty("msg", erro);
                                            messages.add(msg);
                                        }
                                    }
                                } finally {
                                    JdbcUtils.closeResultSet(rsLog);
                                }
                            } else {
                                // Counts the TGFNPG rows for the destination note, then reads the
                                // latest log row stored under lot zero for that destination.
                                queTGFNPG.cleanParameters();
                                queTGFNPG.setNamedParameter("NUNOTA", nuNotaDestino);
                                ResultSet rsNPG = null;

                                try {
                                    rsNPG = queTGFNPG.executeQuery();

                                    if (rsNPG.next()) {
                                        ResultSet rsLog = null;

                                        try {
                                            queLog.cleanParameters();
                                            queLog.setNamedParameter("NUMLOTE", BigDecimal.ZERO);
                                            queLog.setNamedParameter("NUNOTA", nuNotaDestino);
                                            rsLog = queLog.executeQuery();

                                            if (rsLog.next()) {
                                                String erro = StringUtils.getEmptyAsNull(rsLog.getString("MSG"));

                                                if (erro != null) {
                                                    erro = StringUtils.replaceAccentuatedChars(erro);
                                                    JsonObject msg = new JsonObject();
                                                    msg.addProperty("msg", erro);
                                                    messages.add(msg);
                                                }
                                            }
                                        } finally {
                                            JdbcUtils.closeResultSet(rsLog);
                                        }
                                    }
                                } finally {
                                    JdbcUtils.closeResultSet(rsNPG);
                                }
                            }
                        }
                    } finally {
                        JdbcUtils.closeResultSet(rsCab);
                    }
                }

                nota.add("mensagens", messages);
                notas.add(nota);
            }

            // Placeholders are added only when specific documents were requested. Each one says no
            // billing record exists for that number.
            if (informouDocumentos && !docsNaoEncontradas.isEmpty()) {
                for (BigDecimal nuNota : docsNaoEncontradas) {
                    JsonObject nota = new JsonObject();
                    nota.addProperty("nuNotaOrigem", nuNota);
                    JsonObject msg = new JsonObject();
                    msg.addProperty("msg", "Não existe registro de faturamento para esse documento.");
                    JsonArray messages = new JsonArray();
                    messages.add(msg);
                    nota.add("mensagens", messages);
                    notas.add(nota);
                }
            }

            JsonObject response = new JsonObject();

            // A non-empty result returns numLote (only when a lot was given) and the notas array.
            // Otherwise only an erro field is returned.
            if (notas.size() > 0) {
                if (informouLote) {
                    response.addProperty("numLote", numLote);
                }

                response.add("notas", notas);
            } else {
                String erro = null;

                // Without a lot the message is fixed. With a lot, the lot-wide log row stored
                // under NUNOTA 0 is used, which is where addErroGeral's messages end up. If that
                // row is absent too, a default text naming the lot is used.
                if (!informouLote) {
                    erro = "Não existe registro de faturamento para os documentos informados.";
                } else {
                    queLog.cleanParameters();
                    queLog.setNamedParameter("NUMLOTE", numLote);
                    queLog.setNamedParameter("NUNOTA", BigDecimal.ZERO);
                    ResultSet rsLog = null;

                    try {
                        rsLog = queLog.executeQuery();

                        if (rsLog.next()) {
                            erro = StringUtils.getEmptyAsNull(rsLog.getString("MSG"));

                            if (erro != null) {
                                erro = StringUtils.replaceAccentuatedChars(erro);
                            }
                        }
                    } finally {
                        JdbcUtils.closeResultSet(rsLog);
                    }
                }

                response.addProperty("erro", erro != null ? erro : "Lote " + numLote
                    + " não existe ou ainda não foi processado.");
            }

            return response;
        } finally {
            NativeSql.releaseResources(queLote);
            NativeSql.releaseResources(queCab);
            NativeSql.releaseResources(queLog);
            NativeSql.releaseResources(queLink);
            NativeSql.releaseResources(queOcorrencia);
            NativeSql.releaseResources(queTGFNPG);
        }
    }

    /**
     * Método responsável por incluir uma nota na fila de faturamento.
     * 
     * @param numLote
     * @param documentos
     * @return
     * @throws Exception
     */
    public static boolean incluirFilaFaturamento(BigDecimal numLote, Collection<BigDecimal> documentos)
        throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql queDocsPorLote = null;
        NativeSql queFila = null;
        NativeSql updateFila = null;
        NativeSql insertFila = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            // Becomes true only when at least one insert or update is added to a batch.
            boolean incluiu = false;
            // Usa os documentos informados ou, na falta deles, os documentos ainda não faturados do lote.
            Collection<BigDecimal> docsPorLote = new ArrayList<BigDecimal>();

            if (CollectionUtils.isNotEmpty(documentos)) {
                docsPorLote.addAll(documentos);
            } else {
                // Excludes the siglas of FATURADO, IMPRESSA and ERRO_IMPRESSAO, so PENDENTE,
                // AGUARDANDO_CORRECAO and any other status of the lot are queued again.
                queDocsPorLote = new NativeSql(jdbc);
                queDocsPorLote.appendSql(
                    "SELECT NUNOTA FROM TGFRFT WHERE NUMLOTE = ? AND STATUS NOT IN('F', 'I', 'E')");
                queDocsPorLote.addParameter(numLote);
                ResultSet rs = queDocsPorLote.executeQuery();

                while (rs.next()) {
                    docsPorLote.add(rs.getBigDecimal("NUNOTA"));
                }
            }

            if (!docsPorLote.isEmpty()) {
                // Verifica se atualmente a fila de faturamento está com documentos.
                // Caso a fila não esteja vazia o processo de fila de faturamento, já está em execução.
                boolean temFilaAnterior = temFilaFaturamento();
                queFila = new NativeSql(jdbc);
                queFila.setReuseStatements(true);
                queFila.appendSql("SELECT STATUS FROM TGFRFT WHERE NUMLOTE = :NUMLOTE AND NUNOTA = :NUNOTA");
                insertFila = new NativeSql(jdbc);
                insertFila.setReuseStatements(true);
                // Both statements are batched 100 at a time. The tail flush after the loop sends
                // whatever the batch size has not already sent.
                insertFila.setBatchUpdateSize(100);
                insertFila
                    .appendSql("INSERT INTO TGFRFT(NUMLOTE, NUNOTA, STATUS, DHINCLUSAO) VALUES(:NUMLOTE, :NUNOTA, :STATUS, :DHINCLUSAO)");
                updateFila = new NativeSql(jdbc);
                updateFila.setReuseStatements(true);
                updateFila.setBatchUpdateSize(100);
                updateFila.appendSql("UPDATE TGFRFT SET STATUS = :STATUS WHERE NUMLOTE = :NUMLOTE AND NUNOTA = :NUNOTA");

                // Inclui ou atualiza os documentos do lote.
                for (BigDecimal nuNota : docsPorLote) {
                    ResultSet rs = null;

                    try {
                        // Verifica se a nota já está na fila de faturamento.
                        queFila.cleanParameters();
                        queFila.setNamedParameter("NUMLOTE", numLote);
                        queFila.setNamedParameter("NUNOTA", nuNota);
                        rs = queFila.executeQuery();

                        // Three cases. A row in AGUARDANDO_CORRECAO goes back to PENDENTE. A row
                        // with any other status is left untouched. A missing row is inserted as
                        // PENDENTE with the current time.
                        if (rs.next()) {
                            if (StatusLoteFaturamento.AGUARDANDO_CORRECAO.getSigla().equals(rs.getString("STATUS"))) {
                                // A nota aguardando correção volta a ficar pendente de faturamento.
                                updateFila.cleanParameters();
                                updateFila.setNamedParameter("NUMLOTE", numLote);
                                updateFila.setNamedParameter("NUNOTA", nuNota);
                                updateFila.setNamedParameter("STATUS", StatusLoteFaturamento.PENDENTE.getSigla());
                                updateFila.addBatch();
                                incluiu = true;
                            }
                        } else {
                            // Inclui as notas na fila de faturamento.
                            insertFila.cleanParameters();
                            insertFila.setNamedParameter("NUMLOTE", numLote);
                            insertFila.setNamedParameter("NUNOTA", nuNota);
                            insertFila.setNamedParameter("STATUS", StatusLoteFaturamento.PENDENTE.getSigla());
                            insertFila.setNamedParameter("DHINCLUSAO", TimeUtils.getNow());
                            insertFila.addBatch();
                            incluiu = true;
                        }
                    } finally {
                        JdbcUtils.closeResultSet(rs);
                    }
                }

                // Flush no final para garantir que todo lote será processado.
                updateFila.flushBatchTail();
                insertFila.flushBatchTail();

                // Se a fila estava vazia, reativa os jobs de faturamento e de geração do PDF.
                if (!temFilaAnterior) {
                    // Job ids come from EmbeddedJobID and are converted to BigDecimal for
                    // ScheduledActionsUtils.
                    ScheduledActionsUtils.refreshInternalJob(BigDecimal.valueOf(EmbeddedJobID
                        .FATURAMENTO_GRANDES_VOLUMES.intValue()));
                    ScheduledActionsUtils.refreshInternalJob(BigDecimal.valueOf(EmbeddedJobID.GERADOR_PDF_NOTA
                        .intValue()));
                }
            }

            // For example, with three documents where one is absent, one is 'C' and one is 'P',
            // one insert and one update are batched and the result is true. An empty document list
            // returns false.
            return incluiu;
        } finally {
            NativeSql.releaseResources(queDocsPorLote);
            NativeSql.releaseResources(queFila);
            NativeSql.releaseResources(insertFila);
            NativeSql.releaseResources(updateFila);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Remove o log do faturamento baseado no parametro principal do sistema:
     * mgecom.meldaria.faturamento.grandes.volumes.dias.manter.log.faturamento.
     * 
     * @throws Exception
     */
    public static void limparLogFaturamento() throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            BigDecimal qtdDiasManterLog =
                BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter
                    .getParameter("mgecom.meldaria.faturamento.grandes.volumes.dias.manter.log.faturamento"));

            // The parameter is cut to an int before the test. With 30, rows whose DHALTER is at or
            // before dbDate() minus 30 are deleted. With 0.5, absent or negative, nothing is
            // deleted.
            if (qtdDiasManterLog.intValue() > 0) {
                sql = new NativeSql(jdbc);
                sql.appendSql("DELETE FROM TGFLFT WHERE DHALTER <= (dbDate() - :QTDDIASLOG)");
                sql.setNamedParameter("QTDDIASLOG", qtdDiasManterLog);
                sql.executeUpdate();
            }
        } finally {
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Remove o resumo do faturamento baseado no parâmetro principal do sistema:
     * mgecom.meldaria.faturamento.grandes.volumes.dias.manter.resumo.faturamento.
     * 
     * @throws Exception
     */
    public static void limparResumoFaturamento() throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            BigDecimal qtdDiasManterResumo =
                BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter
                    .getParameter("mgecom.meldaria.faturamento.grandes.volumes.dias.manter.resumo.faturamento"));

            // Same rule as limparLogFaturamento, applied to TGFRFT by DHINCLUSAO; a value under 1
            // after truncation deletes nothing.
            if (qtdDiasManterResumo.intValue() > 0) {
                sql = new NativeSql(jdbc);
                sql.appendSql("DELETE FROM TGFRFT WHERE DHINCLUSAO <= (dbDate() - :QTDDIASRES)");
                sql.setNamedParameter("QTDDIASRES", qtdDiasManterResumo);
                sql.executeUpdate();
            }
        } finally {
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Verifica se existe algum registro na fila de faturamento.
     * 
     * @return boolean - true se encontrou registros na fila.
     * @throws Exception
     */
    public static boolean temFilaFaturamento() throws Exception {
        // Counts TGFRFT rows whatever their status, so rows already billed keep this true until
        // limparResumoFaturamento removes them.
        return NativeSql.getBigDecimal("COUNT(*)", "TGFRFT", null).intValue() > 0;
    }

    /**
     * Indica se o log do faturamento está habilitado.
     * 
     * @return boolean
     */
    public static boolean isLogFaturamento() {
        return LOG;
    }

    /**
     * Atualiza a quantidade atendida do item do documento origem e remove a ligação temporária.
     * 
     * @param item
     */
    public static void atualizarItemOrigem(final Item item) {
        // Each item gets its own session and transaction, so one failing item does not undo the
        // others. The method never throws; errors are only printed.
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            hnd.execWithTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    JdbcWrapper jdbc = null;
                    NativeSql queUpdateTGFITE = null;
                    NativeSqlWrapper deleteTGFLIGT = new NativeSqlWrapper();

                    try {
                        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                        jdbc = dwfFacade.getJdbcWrapper();
                        jdbc.openSession();
                        queUpdateTGFITE = new NativeSql(jdbc);
                        queUpdateTGFITE.appendSql("UPDATE TGFITE ");
                        // The update is rounded to 9 decimals. With FIXACAO bound to 'N',
                        // QTDENTREGUE grows by qtdAtendida and QTDFIXADA gets 0 added (null counts
                        // as 0). For example, 2.5 plus 1.25 gives 3.75.
                        queUpdateTGFITE
                            .appendSql("   SET QTDENTREGUE = ROUND(QTDENTREGUE + (CASE  WHEN :FIXACAO = 'S' THEN 0 ELSE :QTDATENDIDA END),9),");
                        queUpdateTGFITE
                            .appendSql("   QTDFIXADA = nullValue(QTDFIXADA, 0) + (CASE  WHEN :FIXACAO = 'S' THEN :QTDATENDIDA ELSE 0 END)");
                        queUpdateTGFITE.appendSql(" WHERE (NUNOTA = :NUNOTAORIG)");
                        queUpdateTGFITE.appendSql("    AND (SEQUENCIA = :SEQUENCIAORIG)");
                        queUpdateTGFITE.setNamedParameter("FIXACAO", "N");
                        queUpdateTGFITE.setNamedParameter("QTDATENDIDA", item.getQtdAtendida());
                        queUpdateTGFITE.setNamedParameter("NUNOTAORIG", item.getNuNotaOrig());
                        queUpdateTGFITE.setNamedParameter("SEQUENCIAORIG", item.getSequenciaOrig());
                        queUpdateTGFITE.executeUpdate();
                        EntityDAO ligTempDAO =
                            dwfFacade.getDAOInstance("LigacaoPedidoNotaTemp");
                        // A null where clause builds the key-based remove SQL. The four values are
                        // bound positionally, so their order must match that statement's key
                        // columns.
                        deleteTGFLIGT.init(NativeSqlWrapper.DELETE, jdbc, ligTempDAO);
                        deleteTGFLIGT.addParameter(item.getNuNota());
                        deleteTGFLIGT.addParameter(item.getSequencia());
                        deleteTGFLIGT.addParameter(item.getNuNotaOrig());
                        deleteTGFLIGT.addParameter(item.getSequenciaOrig());
                        deleteTGFLIGT.executeUpdate();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        throw new JapeSession.CanceledTransactionException();
                    } finally {
                        NativeSql.releaseResources(queUpdateTGFITE);
                        deleteTGFLIGT.releaseResources();
                        JdbcWrapper.closeSession(jdbc);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Obtém a quantidade atendida dos itens do documento origem que não foram atualizada durante a geração da nota.
     * 
     * @return Map<BigDecimal, Collection<Item>>
     * @throws Exception
     */
    public static Map<BigDecimal, Collection<Item>> getItensOrigemPendentes() throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            hnd.setCanTimeout(false);
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            // The TreeMap sorts entries by destination NUNOTA, and the ORDER BY keeps each list in
            // SEQUENCIA order.
            Map<BigDecimal, Collection<Item>> ligacoesPorNota = new TreeMap<BigDecimal, Collection<Item>>();
            NativeSqlWrapper selectTGFLIGT = new NativeSqlWrapper();

            try {
                EntityDAO ligTempDAO =
                    dwfFacade.getDAOInstance("LigacaoPedidoNotaTemp");
                selectTGFLIGT.init(NativeSqlWrapper.SELECT, jdbc, ligTempDAO);
                // The wrapper was built without a WHERE clause, so the ORDER BY goes straight
                // after the FROM clause.
                selectTGFLIGT.appendSql(" ORDER BY NUNOTA, SEQUENCIA");
                ResultSet rs = null;

                try {
                    rs = selectTGFLIGT.executeQuery();

                    while (rs.next()) {
                        ResultSetWrapper ligTemporaria = new ResultSetWrapper(rs);
                        BigDecimal nuNota = ligTemporaria.asBigDecimal("NUNOTA");
                        Item item = new Item();
                        item.setNuNota(nuNota);
                        item.setSequencia(ligTemporaria.asBigDecimal("SEQUENCIA"));
                        item.setNuNotaOrig(ligTemporaria.asBigDecimal("NUNOTAORIG"));
                        item.setSequenciaOrig(ligTemporaria.asBigDecimal("SEQUENCIAORIG"));
                        item.setQtdAtendida(ligTemporaria.asBigDecimal("QTDATENDIDA"));
                        item.setStatusNota(ligTemporaria.asString("STATUSNOTA"));
                        // Groups rows by destination note. For example, rows (500,1), (500,2) and
                        // (501,1) give {500: two items, 501: one item}.
                        Collection<Item> ligacoes = ligacoesPorNota.get(nuNota);

                        if (ligacoes == null) {
                            ligacoes = new ArrayList<Item>();
                            ligacoesPorNota.put(nuNota, ligacoes);
                        }

                        ligacoes.add(item);
                    }

                    return ligacoesPorNota;
                } finally {
                    JdbcUtils.closeResultSet(rs);
                }
            } finally {
                selectTGFLIGT.releaseResources();
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    private DynamicBean incluirCabecalho(JdbcWrapper jdbc, DynamicVO topFaturaVO, DynamicVO empresaVO,
        DynamicVO serieVO, ResultSetWrapper notaOrigem) throws Exception {
        NativeSqlWrapper insertTGFCAB = new NativeSqlWrapper();

        try {
            // Gera uma nova nunota.
            cabBaseVO.setPrimaryKey(null);
            cabBaseVO.setProperty("NUNOTA", null);
            BigDecimal nuNotaDestino =
                (BigDecimal)cabKeyGen.generateKey(new KeyGenerateEvent(cabDAO, jdbc, (EntityVO)cabBaseVO));
            DynamicBean notaDestino = new DynamicBean();
            notaDestino.setProperty("NUNOTA", nuNotaDestino);
            notaDestino.setProperty("STATUSNOTA", DOC_CONFIRMADO);
            // These are set explicitly to null so that addInsertParameter writes a typed null
            // instead of copying the origin value. Any column not named in the bean is copied from
            // the origin row.
            anularCampos(notaDestino, Arrays.asList("NUCONFATUAL", "DANFE", "CHAVENFE", "NUMALEATORIO", "NUMPROTOC",
                "DHPROTOC", "NULOTENFE", "STATUSNFE", "TPEMISNFE", "NUMREGDPEC", "DHREGDPEC", "CODMAQ", "NUNOTAPEDFRET",
                "NUREM", "CODMODDOCNOTA", "CONFIRMNOTAFAT", "AGRUPFINNOTA"));
            zerarCampos(notaDestino, Arrays.asList("NROREDZ", "CODUSU", "CODUSUINC", "NUMNOTA"));
            Timestamp dateTimeNow = TimeUtils.getNow();
            // DTNEG, DTMOV and DTENTSAI get today's date value, while HRENTSAI, DTFATUR and
            // DTALTER get the full current timestamp.
            Timestamp dateNow = new Timestamp(TimeUtils.getToday());
            notaDestino.setProperty("CODTIPOPER", topFaturaVO.getProperty("CODTIPOPER"));
            // DHTIPOPER takes the DHALTER of the TOP version that was found, so the header points
            // at that exact version.
            notaDestino.setProperty("DHTIPOPER", topFaturaVO.getProperty("DHALTER"));
            notaDestino.setProperty("TIPMOV", topFaturaVO.getProperty("TIPMOV"));
            notaDestino.setProperty("PENDENTE", topFaturaVO.asString("PENDENTE"));
            notaDestino.setProperty("APROVADO", "N");
            notaDestino.setProperty("DTPREVENT", notaOrigem.asTimestamp("DTPREVENT"));
            notaDestino.setProperty("DTNEG", dateNow);
            notaDestino.setProperty("DTMOV", dateNow);
            notaDestino.setProperty("DTENTSAI", dateNow);
            notaDestino.setProperty("HRENTSAI", dateTimeNow);
            notaDestino.setProperty("DTFATUR", dateTimeNow);
            notaDestino.setProperty("DTALTER", dateTimeNow);
            // Stores the clock time as a number in HHmmss form; for example, 14:05:09 becomes
            // 140509.
            notaDestino.setProperty("HRMOV", BigDecimalUtil.valueOf(TimeUtils.getNow("HHmmss")));

            // Without a series row, SERIENOTA is not in the bean and is copied from the origin
            // header.
            if (serieVO != null) {
                notaDestino.setProperty("SERIENOTA", serieVO.getProperty("SERIE"));
            }

            // A forecast date earlier than today is dropped. For example, an origin DTPREVENT of
            // yesterday becomes null, while today or a later date is kept.
            if ((notaDestino.asTimestamp("DTPREVENT") != null)
                && (notaDestino.asTimestamp("DTPREVENT").getTime() < TimeUtils.getToday())) {
                notaDestino.setProperty("DTPREVENT", null);
            }

            insertTGFCAB.init(NativeSqlWrapper.INSERT, jdbc, cabDAO);
            insertTGFCAB.addInsertParameter(notaOrigem, notaDestino);
            insertTGFCAB.executeUpdate();
            // Later steps read NUNOTA, STATUSNOTA, the dates, SERIENOTA and the TOP fields from
            // this bean, not from the database.
            return notaDestino;
        } finally {
            insertTGFCAB.releaseResources();
        }
    }

    private void incluirRateio(JdbcWrapper jdbc, TipoCopiaRateio copiaRateio, ResultSetWrapper notaOrigem,
        DynamicBean notaDestino) throws Exception {
        // Se for definido não copiar, interrompe o método.
        if (TipoCopiaRateio.NENHUM.equals(copiaRateio)) {
            return;
        }

        final BigDecimal nuNotaOrigem = notaOrigem.asBigDecimal("NUNOTA");
        final BigDecimal nuNotaDestino = notaDestino.asBigDecimal("NUNOTA");
        NativeSqlWrapper selectRAT = null;
        NativeSqlWrapper insertRAT = new NativeSqlWrapper();

        // Define se faz rateio por recurso despesa ou por veículo.
        if (TipoCopiaRateio.RATEIO_REC_DESP.equals(copiaRateio)) {
            selectRAT = selectTGFCABRAT;
            insertRAT.init(NativeSqlWrapper.INSERT, jdbc, ratDAO, 100);
        } else if (TipoCopiaRateio.RATEIO_POR_VEICULO.equals(copiaRateio)) {
            selectRAT = selectTGFCABRATVEI;
            insertRAT.init(NativeSqlWrapper.INSERT, jdbc, ratVeiDAO, 100);
        }

        // Percorre o(s) rateio(s).
        selectRAT.cleanParameters();
        // The origin NUNOTA is bound to the NUFIN filter of the apportionment select.
        selectRAT.addParameter(nuNotaOrigem);
        ResultSet rsRat = null;

        try {
            rsRat = selectRAT.executeQuery();

            while (rsRat.next()) {
                final ResultSetWrapper rateioOrigem = new ResultSetWrapper(rsRat);
                // Inclui o rateio na nota destino.
                final DynamicBean rateioDestino = new DynamicBean();
                // Only NUFIN is replaced, with the destination NUNOTA; every other apportionment
                // column is copied from the origin row.
                rateioDestino.setProperty("NUFIN", nuNotaDestino);
                insertRAT.cleanParameters();
                insertRAT.addInsertParameter(rateioOrigem, rateioDestino);
                insertRAT.addBatch();
            }
        } finally {
            // The tail flush and release run in the finally block, so the batch statement is
            // released even when reading fails.
            insertRAT.flushBatchTail();
            insertRAT.releaseResources();
            JdbcUtils.closeResultSet(rsRat);
        }
    }

    private Map<String, Item> incluirItens(JdbcWrapper jdbc, ResultSetWrapper notaOrigem, DynamicBean notaDestino,
        DynamicVO topFaturaVO) throws Exception {
        final BigDecimal nuNotaOrigem = notaOrigem.asBigDecimal("NUNOTA");
        final BigDecimal nuNotaDestino = notaDestino.asBigDecimal("NUNOTA");
        final String statusNota = notaDestino.asString("STATUSNOTA");
        // Keyed "origin NUNOTA:origin SEQUENCIA". Insertion order is kept, so links are written in
        // the same order as the items.
        Map<String, Item> itens = new LinkedHashMap<String, Item>();
        NativeSqlWrapper insertTGFITE = new NativeSqlWrapper();
        ResultSet rsIte = null;

        try {
            insertTGFITE.init(NativeSqlWrapper.INSERT, jdbc, itemDAO, 100);
            // cria a variável sequência apenas para os itens destino. Desacopla o sequenciamento da nota origem por eles não estarem
            // diretamente relacionados.
            BigDecimal sequenciaDestino = BigDecimal.ZERO;
            selectTGFITE.cleanParameters();
            selectTGFITE.addParameter(nuNotaOrigem);
            rsIte = selectTGFITE.executeQuery();

            // Percorre os itens.
            while (rsIte.next()) {
                final ResultSetWrapper itemOrigem = new ResultSetWrapper(rsIte);
                final BigDecimal sequenciaOrigem = itemOrigem.asBigDecimal("SEQUENCIA");
                sequenciaDestino = sequenciaDestino.add(BigDecimal.ONE);
                DynamicBean itemDestino = new DynamicBean();
                itemDestino.setProperty("NUNOTA", nuNotaDestino);
                itemDestino.setProperty("SEQUENCIA", sequenciaDestino);
                itemDestino.setProperty("STATUSNOTA", statusNota);
                anularCampos(itemDestino,
                    Arrays.asList("PRODUTONFE", "ORIGPROD", "CODPRODPAIMP", "SEQUENCIAFISCAL"));
                zerarCampos(itemDestino,
                    Arrays.asList("QTDCONFERIDA", "QTDENTREGUE", "QTDWMS", "QTDFIXADA", "VLRTROCA"));
                // STATUSLOTE is derived by EstoqueHelpper from the TOP's STATUSBAIXAEST. PENDENTE
                // comes from the TOP, and FATURAR is always "S".
                itemDestino.setProperty("STATUSLOTE",
                    EstoqueHelpper.getStatusLote(topFaturaVO.asString("STATUSBAIXAEST")));
                itemDestino.setProperty("PENDENTE", topFaturaVO.asString("PENDENTE"));
                itemDestino.setProperty("FATURAR", "S");
                itemDestino.setProperty("USOPROD", itemOrigem.asString("USOPROD"));

                // A TOP with TIPMOV "D" clears NUTAB, and ATUALTRANSG 0 clears GRUPOTRANSG;
                // otherwise both are copied from the origin item.
                if ("D".equals(topFaturaVO.asString("TIPMOV"))) {
                    itemDestino.setProperty("NUTAB", null);
                }

                if (topFaturaVO.asInt("ATUALTRANSG") == 0) {
                    itemDestino.setProperty("GRUPOTRANSG", null);
                }

                // RESERVA is "S" only when the TOP's ATUALEST is "R".
                if ("R".equals(topFaturaVO.asString("ATUALEST"))) {
                    itemDestino.setProperty("RESERVA", "S");
                } else {
                    itemDestino.setProperty("RESERVA", "N");
                }

                // When ComercialUtils.usaAutalestMP accepts the item's USOPROD and RESERVA, the
                // TOP's ATUALESTMP is used. Otherwise ATUALEST "B" maps to -1, "R" or "E" to 1,
                // and anything else to 0.
                if (ComercialUtils.usaAutalestMP(itemDestino.asString("USOPROD"), itemDestino.asString("RESERVA"))) {
                    itemDestino.setProperty("ATUALESTOQUE", topFaturaVO.getProperty("ATUALESTMP"));
                } else {
                    BigDecimal atualEst = null;

                    if ("B".equals(topFaturaVO.asString("ATUALEST"))) {
                        atualEst = BigDecimal.valueOf(-1);
                    } else if ("R".equals(topFaturaVO.asString("ATUALEST")) || "E".equals(topFaturaVO.asString("ATUALEST"))) {
                        atualEst = BigDecimal.ONE;
                    } else {
                        atualEst = BigDecimal.ZERO;
                    }

                    itemDestino.setProperty("ATUALESTOQUE", atualEst);
                }

                // With ADIARATUALEST "S", an item whose status is not "L", with non-zero
                // ATUALESTOQUE and RESERVA "N", gets status "P" and ATUALESTOQUE 0.
                if ("S".equals(topFaturaVO.asString("ADIARATUALEST"))) {
                    if (!"L".equals(itemDestino.asString("STATUSNOTA"))) {
                        if ((itemDestino.asInt("ATUALESTOQUE") != 0) && "N".equals(itemDestino.asString("RESERVA"))) {
                            itemDestino.setProperty("STATUSNOTA", "P");
                            itemDestino.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
                        }
                    }
                }

                insertTGFITE.cleanParameters();
                insertTGFITE.addInsertParameter(itemOrigem, itemDestino);
                insertTGFITE.addBatch();
                // Records the link for the later steps. The full QTDNEG of the origin item, or 0
                // when null, is taken as the quantity fulfilled.
                Item item = new Item();
                item.nuNotaOrig = nuNotaOrigem;
                item.sequenciaOrig = sequenciaOrigem;
                item.nuNota = nuNotaDestino;
                item.sequencia = sequenciaDestino;
                item.qtdAtendida = itemOrigem.asBigDecimalOrZero("QTDNEG");
                item.statusNota = notaDestino.asString("STATUSNOTA");
                // For example, origin note 1001 item 5 gives the key "1001:5". incluirImpostosItem
                // builds its lookup key the same way.
                itens.put(String.format("%s:%s", nuNotaOrigem, sequenciaOrigem), item);
            }
        } finally {
            insertTGFITE.flushBatchTail();
            insertTGFITE.releaseResources();
            JdbcUtils.closeResultSet(rsIte);
        }

        return itens;
    }

    private void incluirLigacaoDocumento(JdbcWrapper jdbc, Map<String, Item> itens) throws Exception {
        NativeSqlWrapper insertTGFVAR = new NativeSqlWrapper();

        try {
            // Writes one TGFVAR row per item, tying the destination note and sequence to the
            // origin. getResumoFaturamento later follows these links to find the destination.
            insertTGFVAR.init(NativeSqlWrapper.INSERT, jdbc, varDAO, 100);
            Iterator<Map.Entry<String, Item>> it = itens.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, Item> entry = it.next();
                Item destino = entry.getValue();
                DynamicBean varDestino = new DynamicBean();
                varDestino.setProperty("NUNOTA", destino.nuNota);
                varDestino.setProperty("SEQUENCIA", destino.sequencia);
                varDestino.setProperty("NUNOTAORIG", destino.nuNotaOrig);
                varDestino.setProperty("SEQUENCIAORIG", destino.sequenciaOrig);
                varDestino.setProperty("QTDATENDIDA", destino.qtdAtendida);
                varDestino.setProperty("CUSATEND", null);
                varDestino.setProperty("ORDEMPROD", null);
                varDestino.setProperty("STATUSNOTA", destino.statusNota);
                insertTGFVAR.cleanParameters();
                insertTGFVAR.addInsertParameter(varDestino);
                insertTGFVAR.addBatch();
            }
        } finally {
            insertTGFVAR.flushBatchTail();
            insertTGFVAR.releaseResources();
        }
    }

    private void incluirLigacaoDocumentoTemporaria(JdbcWrapper jdbc, Map<String, Item> itens) throws Exception {
        // Só inclui a ligação temporária se a opção estiver habilitada.
        if (!ADIAR_ATUALIZACAO_DOC_ORIG) {
            return;
        }

        final NativeSqlWrapper deleteTGFLIGT = new NativeSqlWrapper();
        final NativeSqlWrapper insertTGFLIGT = new NativeSqlWrapper();

        try {
            insertTGFLIGT.init(NativeSqlWrapper.INSERT, jdbc, ligtDAO, 100);
            deleteTGFLIGT.init(NativeSqlWrapper.DELETE, jdbc, ligtDAO);
            Iterator<Map.Entry<String, Item>> it = itens.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, Item> entry = it.next();
                Item destino = entry.getValue();
                // Any existing row with the same four-part key is deleted immediately, before the
                // batched insert, so a repeated run does not fail on a duplicate link.
                deleteTGFLIGT.cleanParameters();
                deleteTGFLIGT.addParameter(destino.getNuNota());
                deleteTGFLIGT.addParameter(destino.getSequencia());
                deleteTGFLIGT.addParameter(destino.getNuNotaOrig());
                deleteTGFLIGT.addParameter(destino.getSequenciaOrig());
                deleteTGFLIGT.executeUpdate();
                final DynamicBean ligacao = new DynamicBean();
                ligacao.setProperty("NUNOTA", destino.nuNota);
                ligacao.setProperty("SEQUENCIA", destino.sequencia);
                ligacao.setProperty("NUNOTAORIG", destino.nuNotaOrig);
                ligacao.setProperty("SEQUENCIAORIG", destino.sequenciaOrig);
                ligacao.setProperty("QTDATENDIDA", destino.qtdAtendida);
                ligacao.setProperty("CUSATEND", null);
                ligacao.setProperty("ORDEMPROD", null);
                ligacao.setProperty("STATUSNOTA", destino.statusNota);
                insertTGFLIGT.cleanParameters();
                insertTGFLIGT.addInsertParameter(ligacao);
                insertTGFLIGT.addBatch();
            }
        } finally {
            insertTGFLIGT.flushBatchTail();
            insertTGFLIGT.releaseResources();
            deleteTGFLIGT.releaseResources();
        }
    }

    private void incluirImpostosItem(JdbcWrapper jdbc, Map<String, Item> itens, BigDecimal nuNotaOrigem)
        throws Exception {
        NativeSqlWrapper insertTGFDIN = new NativeSqlWrapper();
        ResultSet rsDin = null;

        try {
            insertTGFDIN.init(NativeSqlWrapper.INSERT, jdbc, dinDAO, 100);
            selectTGFDIN.cleanParameters();
            selectTGFDIN.addParameter(nuNotaOrigem);
            rsDin = selectTGFDIN.executeQuery();

            while (rsDin.next()) {
                ResultSetWrapper impostoOrigem = new ResultSetWrapper(rsDin);
                // A tax row's NUNOTA and SEQUENCIA are origin values, which is how incluirItens
                // keyed the map. Tax rows with no matching item are skipped.
                Item itemDestino =
                    itens.get(
                        String.format("%s:%s", impostoOrigem.asBigDecimal("NUNOTA"),
                            impostoOrigem.asBigDecimal("SEQUENCIA")));

                if (itemDestino != null) {
                    DynamicBean impostoDestino = new DynamicBean();
                    impostoDestino.setProperty("NUNOTA", itemDestino.nuNota);
                    impostoDestino.setProperty("SEQUENCIA", itemDestino.sequencia);
                    insertTGFDIN.cleanParameters();
                    insertTGFDIN.addInsertParameter(impostoOrigem, impostoDestino);
                    insertTGFDIN.addBatch();
                }
            }
        } finally {
            insertTGFDIN.flushBatchTail();
            insertTGFDIN.releaseResources();
            JdbcUtils.closeResultSet(rsDin);
        }
    }

    private void incluirFinanceiros(JdbcWrapper jdbc, DynamicVO topFaturaVO, ResultSetWrapper notaOrigem,
        DynamicBean notaDestino) throws Exception {
        // Se a atualização do financeiro não for definida nas TOP de faturamento, então interrompe o método.
        if (topFaturaVO.asInt("ATUALFIN") == 0) {
            return;
        }

        final BigDecimal nuNotaOrigem = notaOrigem.asBigDecimal("NUNOTA");
        final BigDecimal nuNotaDestino = notaDestino.asBigDecimal("NUNOTA");
        final String statusNota = notaDestino.asString("STATUSNOTA");
        NativeSqlWrapper insertTGFFIN = new NativeSqlWrapper();
        ResultSet rsFin = null;

        try {
            insertTGFFIN.init(NativeSqlWrapper.INSERT, jdbc, finDAO, 100);
            // Cached in the session, so the default payment-operation TOP is queried at most once
            // per session.
            final DynamicVO topBaixaVO = getTipoOperacaoBaixaPadrao(jdbc);
            selectTGFFIN.cleanParameters();
            selectTGFFIN.addParameter(nuNotaOrigem);
            rsFin = selectTGFFIN.executeQuery();

            // Percorre os financeiros da nota.
            while (rsFin.next()) {
                final ResultSetWrapper financeiroOrigem = new ResultSetWrapper(rsFin);
                // Each origin entry gets a fresh NUFIN. The shared base VO is cleared first, just
                // as for headers.
                finBaseVO.setPrimaryKey(null);
                finBaseVO.setProperty("NUFIN", null);
                final BigDecimal nuFinDestino =
                    (BigDecimal)finKeyGen.generateKey(new KeyGenerateEvent(finDAO, jdbc, (EntityVO)finBaseVO));
                DynamicBean financeiroDestino = new DynamicBean();
                financeiroDestino.setProperty("NUFIN", nuFinDestino);
                financeiroDestino.setProperty("NUNOTA", nuNotaDestino);
                // Computed by getProvisao from the TOP's TIPATUALFIN and TIPMOV and the
                // destination status.
                financeiroDestino.setProperty("PROVISAO", getProvisao(topFaturaVO.asString("TIPATUALFIN"),
                    topFaturaVO.asString("TIPMOV"), statusNota));
                // Anula os campos de informações, mantendo somente as informações contábeis do financeiro.
                anularCampos(financeiroDestino, Arrays.asList("LINHADIGITAVEL", "CODIGOBARRA", "NOSSONUM", "MONIOCOREM",
                    "DTBAIXAPREV", "NUMDUPL", "TPAGNFCE", "VLRCHEQUE", "DHBAIXA", "CODUSUBAIXA", "CODTIPOPERBAIXA",
                    "DHTIPOPERBAIXA", "CODEMPBAIXA", "NUBCO", "NURENEG", "NUCOMPENS", "NUDEV", "RECEBCARTAO",
                    "ABATIMENTO", "ABATIMENTOCAN", "NUCHQ"));
                zerarCampos(financeiroDestino, Arrays.asList("CODUSU", "VLRBAIXA"));
                Timestamp now = TimeUtils.getNow();
                // A data de movimentação e de alteração devem ser as mesma.
                financeiroDestino.setProperty("DHMOV", now);
                financeiroDestino.setProperty("DTALTER", now);
                // Atualiza com o tipo de operação de baixa padrão.
                financeiroDestino.setProperty("CODTIPOPERBAIXA", topBaixaVO.getProperty("CODTIPOPER"));
                financeiroDestino.setProperty("DHTIPOPERBAIXA", topBaixaVO.getProperty("DHALTER"));
                financeiroDestino.setProperty("RATEADO", "N");
                financeiroDestino.setProperty("AUTORIZADO", "N");
                // NUMNOTA is set to 0. DTNEG, DTENTSAI, SERIENOTA and the TOP are taken from the
                // destination header bean, so each entry matches its new header.
                financeiroDestino.setProperty("NUMNOTA", BigDecimal.ZERO);
                financeiroDestino.setProperty("DTNEG", notaDestino.asTimestamp("DTNEG"));
                financeiroDestino.setProperty("DTENTSAI", notaDestino.asTimestamp("DTENTSAI"));
                financeiroDestino.setProperty("SERIENOTA", notaDestino.asString("SERIENOTA"));
                financeiroDestino.setProperty("CODTIPOPER", notaDestino.getProperty("CODTIPOPER"));
                financeiroDestino.setProperty("DHTIPOPER", notaDestino.getProperty("DHTIPOPER"));
                insertTGFFIN.cleanParameters();
                insertTGFFIN.addInsertParameter(financeiroOrigem, financeiroDestino);
                insertTGFFIN.addBatch();
            }
        } finally {
            insertTGFFIN.flushBatchTail();
            insertTGFFIN.releaseResources();
            JdbcUtils.closeResultSet(rsFin);
        }
    }

    private void incluirResumoFaturamento(JdbcWrapper jdbc, BigDecimal numLote, BigDecimal nuNotaOrigem, String status)
        throws Exception {
        ResultSet rs = null;

        try {
            selectTGFRFT.cleanParameters();
            selectTGFRFT.addParameter(numLote);
            selectTGFRFT.addParameter(nuNotaOrigem);
            rs = selectTGFRFT.executeQuery();

            // Inserts only when no row exists for the lot and note; an existing row keeps its
            // status and counters.
            if (!rs.next()) {
                // Registra no resumo do faturamento que a nota será faturada.
                final DynamicBean resumo = new DynamicBean();
                resumo.setProperty("NUMLOTE", numLote);
                resumo.setProperty("NUNOTA", nuNotaOrigem);
                resumo.setProperty("STATUS", status);
                NativeSqlWrapper insertTGFRFT = new NativeSqlWrapper();

                try {
                    insertTGFRFT.init(NativeSqlWrapper.INSERT, jdbc, resumoDAO);
                    insertTGFRFT.addInsertParameter(resumo);
                    insertTGFRFT.executeUpdate();
                } finally {
                    insertTGFRFT.releaseResources();
                }
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
        }
    }

    /**
     * Atualiza o status do faturamento da nota já registrada na fila de geração.
     * 
     * @param jdbc
     * @param numLote
     * @param nuNotaOrigem
     * @param status
     * @throws Exception
     */
    private void atualizarResumoFaturamento(JdbcWrapper jdbc, BigDecimal numLote, BigDecimal nuNotaOrigem, String status)
        throws Exception {
        // When no row exists for the lot and note, the update changes nothing.
        NativeSql updateTGFRFT = null;

        try {
            updateTGFRFT = new NativeSql(jdbc);
            updateTGFRFT.appendSql("UPDATE TGFRFT");
            updateTGFRFT
                .appendSql(" SET STATUS = :STATUS, DHULTTENTA = :DHULTTENTA, QTDTENTFAT = (QTDTENTFAT+ :QTDTENTFAT)");
            updateTGFRFT.appendSql(" WHERE NUMLOTE = :NUMLOTE AND NUNOTA = :NUNOTA");
            updateTGFRFT.setNamedParameter("NUMLOTE", numLote);
            updateTGFRFT.setNamedParameter("NUNOTA", nuNotaOrigem);
            updateTGFRFT.setNamedParameter("STATUS", status);
            updateTGFRFT.setNamedParameter("DHULTTENTA", TimeUtils.getNow());
            // QTDTENTFAT grows by one per call; for example, 2 becomes 3, while DHULTTENTA is set
            // to the current time.
            updateTGFRFT.setNamedParameter("QTDTENTFAT", BigDecimal.ONE);
            updateTGFRFT.executeUpdate();
        } finally {
            NativeSql.releaseResources(updateTGFRFT);
        }
    }

    private void incluirNotaParaGeracaoLote(JdbcWrapper jdbc, BigDecimal nuNota) throws Exception {
        // Does nothing unless the asynchronous lot-generation parameter was on at initialization.
        // Otherwise it adds a row with QTDENVIO 0 to the entity behind loteNfeDAO.
        if (!geraLoteAssincrono) {
            return;
        }

        NativeSqlWrapper insertTGFRFT = new NativeSqlWrapper();

        try {
            DynamicBean bean = new DynamicBean();
            bean.setProperty("NUNOTA", nuNota);
            bean.setProperty("QTDENVIO", BigDecimal.ZERO);
            bean.setProperty("DHINCLUSAO", TimeUtils.getNow());
            insertTGFRFT.init(NativeSqlWrapper.INSERT, jdbc, loteNfeDAO);
            insertTGFRFT.addInsertParameter(bean);
            insertTGFRFT.executeUpdate();
        } finally {
            insertTGFRFT.releaseResources();
        }
    }

    private void incluirNotaParaImpressao(JdbcWrapper jdbc, BigDecimal nuNota) throws Exception {
        // Does nothing unless the asynchronous printing parameter was on. The TGFLKN row is
        // created with the PENDENTE sigla of StatusImpressaoDocumento, and getResumoFaturamento
        // later reads LINKNFE from this table.
        if (!geraImpressaoRepositorioAssincrona) {
            return;
        }

        NativeSql insertTGFLKN = null;

        try {
            insertTGFLKN = new NativeSql(jdbc);
            insertTGFLKN
                .appendSql("INSERT INTO TGFLKN(NUNOTA, STATUS, DHINCLUSAO) VALUES(:NUNOTA, :STATUS, :DHINCLUSAO)");
            insertTGFLKN.setNamedParameter("NUNOTA", nuNota);
            insertTGFLKN.setNamedParameter("STATUS", StatusImpressaoDocumento.PENDENTE.getSigla());
            insertTGFLKN.setNamedParameter("DHINCLUSAO", TimeUtils.getNow());
            insertTGFLKN.executeUpdate();
        } finally {
            NativeSql.releaseResources(insertTGFLKN);
        }
    }

    /**
     * Obtém todos os documentos faturados via fila de faturamento.
     * 
     * @return Collection<DynamicVO>
     * @throws Exception
     */
    public static Collection<DynamicVO> getDocumentosFaturados() throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql queDocs = null;

        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            queDocs = new NativeSql(jdbc);
            // 'F' is the sigla of FATURADO. The query spans every lot.
            queDocs.appendSql("SELECT * FROM TGFRFT WHERE STATUS = 'F'");
            return queDocs.asVOCollection("ResumoLoteFaturamento");
        } finally {
            NativeSql.releaseResources(queDocs);
        }
    }

    /**
     * Valida se o documento atende as mínimas condições para o faturamento.
     * 
     * @param notaOrigem
     * @param resumo
     * @return
     * @throws Exception
     */
    private boolean validarDocumento(ResultSetWrapper notaOrigem, ResumoFaturamento resumo) throws Exception {
        BigDecimal nuNotaOrigem = notaOrigem.asBigDecimalOrZero("NUNOTA");

        // Só fatura nota confirmada.
        if (!DOC_CONFIRMADO.equals(notaOrigem.asString("STATUSNOTA"))) {
            StringBuilder msg = new StringBuilder();
            msg.append("O documento ").append(nuNotaOrigem)
                .append(" não está confirmado. Apenas documentos confirmados podem ser faturados.");
            resumo.addErroDocOrigem(nuNotaOrigem, msg.toString());
            return false;
        }

        // Pula registros de pedido já atendido.
        if (("P-O-J".indexOf(notaOrigem.asString("TIPMOV")) > -1) && !notaOrigem.asBoolean("PENDENTE")) {
            StringBuilder msg = new StringBuilder();
            msg.append("O documento de Nro. único ").append(nuNotaOrigem).append(" não esta pendente.");
            resumo.addErroDocOrigem(nuNotaOrigem, msg.toString());
            return false;
        }

        return true;
    }

    /**
     * Storing an explicit null makes containsProperty true, so addInsertParameter binds a typed
     * null instead of copying the origin column.
     */
    private void anularCampos(DynamicBean bean, Collection<String> campos) throws Exception {
        for (String campo : campos) {
            bean.setProperty(campo, null);
        }
    }

    /**
     * Sets each named column to 0, which likewise overrides the origin value.
     */
    private void zerarCampos(DynamicBean bean, Collection<String> campos) throws Exception {
        for (String campo : campos) {
            bean.setProperty(campo, BigDecimal.ZERO);
        }
    }

    /**
     * TIPATUALFIN "P" always gives "S". Otherwise TIPMOV "V" or "C" with a status other than "L"
     * gives "S", and everything else gives "N". For example, "I", "V", "L" gives "N".
     */
    private String getProvisao(String tipAtualFin, String tipMov, String statusNota) throws Exception {
        if ("P".equals(tipAtualFin)) {
            return "S";
        } else {
            if (("V".equals(tipMov) || "C".equals(tipMov)) && !"L".equals(statusNota)) {
                return "S";
            }
        }

        return "N";
    }

    private String getWhereTopFaturamento() {
        // The first parameter is the origin CODTIPOPER and the second is the origin TOP's DHALTER;
        // together they pick CODTIPOPERDESTINO. The second subquery keeps the latest DHALTER of
        // that destination TOP, through an unaliased TGFTOP reference that resolves against the
        // outer table.
        StringBuilder where = new StringBuilder();
        where
            .append(" CODTIPOPER =  (SELECT T1.CODTIPOPERDESTINO FROM TGFTOP T1 WHERE T1.CODTIPOPER = ? AND T1.DHALTER = ?) ");
        where
            .append(" AND DHALTER = (SELECT MAX(TPO.DHALTER) FROM TGFTOP TPO WHERE TPO.CODTIPOPER = TGFTOP.CODTIPOPER)");
        return where.toString();
    }

    private DynamicVO getTipoOperacaoFaturamento(NativeSqlWrapper queTipOper, BigDecimal codTipOper, Timestamp dhAlter)
        throws Exception {
        // The cache key combines code and version, so each origin TOP version is looked up at most
        // once per session.
        String cacheKey = NativeSqlWrapper.class.getName() + ".getTipoOperacaoFaturamento:" + codTipOper + ":"
            + dhAlter;
        DynamicVO vo = null;

        if (JapeSession.hasCurrentSession()) {
            vo = (DynamicVO)JapeSession.getProperty(cacheKey);
        }

        if (vo == null) {
            queTipOper.cleanParameters();
            queTipOper.addParameter(codTipOper);
            queTipOper.addParameter(dhAlter);
            Collection<DynamicVO> tops = queTipOper.asVOCollection();

            if (!tops.isEmpty()) {
                vo = tops.iterator().next();
            }

            // A null result is stored too, but a stored null reads as a miss, so the query runs
            // again on the next call.
            if (JapeSession.hasCurrentSession()) {
                JapeSession.putProperty(cacheKey, vo);
            }
        }

        // A missing destination TOP throws, which fails only the current note inside faturar's
        // processing block.
        if (vo == null) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02635", new Exception(
                new StringBuilder("A TOP de destino não foi definida para a TOP ").append(codTipOper).append(".")
                    .toString()));
        }

        return vo;
    }

    private DynamicVO getSerieEmpresa(NativeSqlWrapper queSerie, BigDecimal codTipOper, BigDecimal codEmp)
        throws Exception {
        // Unlike the other lookups, a missing series is returned as null; incluirCabecalho then
        // keeps the origin series.
        String cacheKey = NativeSqlWrapper.class.getName() + ".getSerieEmpresa:" + codTipOper + ":" + codEmp;
        DynamicVO vo = null;

        if (JapeSession.hasCurrentSession()) {
            vo = (DynamicVO)JapeSession.getProperty(cacheKey);
        }

        if (vo == null) {
            queSerie.cleanParameters();
            queSerie.addParameter(codTipOper);
            queSerie.addParameter(codEmp);
            Collection<DynamicVO> series = queSerie.asVOCollection();

            if (!series.isEmpty()) {
                vo = series.iterator().next();
            }

            if (JapeSession.hasCurrentSession()) {
                JapeSession.putProperty(cacheKey, vo);
            }
        }

        return vo;
    }

    private DynamicVO getEmpresa(NativeSqlWrapper queEmpresa, BigDecimal codEmp) throws Exception {
        // Cached per company code. A missing company throws.
        String cacheKey = NativeSqlWrapper.class.getName() + ".getEmpresa:" + codEmp;
        DynamicVO vo = null;

        if (JapeSession.hasCurrentSession()) {
            vo = (DynamicVO)JapeSession.getProperty(cacheKey);
        }

        if (vo == null) {
            queEmpresa.cleanParameters();
            queEmpresa.addParameter(codEmp);
            Collection<DynamicVO> empresas = queEmpresa.asVOCollection();

            if (!empresas.isEmpty()) {
                vo = empresas.iterator().next();
            }

            if (JapeSession.hasCurrentSession()) {
                JapeSession.putProperty(cacheKey, vo);
            }
        }

        if (vo == null) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02636", new Exception(String.format(
                "Empresa %s não existe.", codEmp)));
        }

        return vo;
    }

    // Obtém a TOP de baixa padrão (código 0) mais recente.
    private DynamicVO getTipoOperacaoBaixaPadrao(JdbcWrapper jdbc) throws Exception {
        // The default payment-operation TOP has code 0. Its latest version with DHALTER strictly
        // before now is chosen, and the result is cached per session like the other lookups.
        BigDecimal codTipOper = BigDecimal.ZERO;
        String cacheKey = NativeSqlWrapper.class.getName() + ".getTipoOperacaoBaixaPadrao:" + codTipOper;
        DynamicVO topVO = null;

        if (JapeSession.hasCurrentSession()) {
            topVO = (DynamicVO)JapeSession.getProperty(cacheKey);
        }

        if (topVO == null) {
            String fields = "CODTIPOPER,DHALTER";
            NativeSql queTop =
                new NativeSql(
                    jdbc,
                    fields,
                    "TGFTOP",
                    "CODTIPOPER = ? AND DHALTER = (SELECT MAX( TPO.DHALTER ) FROM TGFTOP TPO WHERE TPO.CODTIPOPER = ? AND TPO.DHALTER < ?)",
                    new Object[] { codTipOper, codTipOper, TimeUtils.getNow() });
            Collection<DynamicVO> vos = queTop.asVOCollection("TipoOperacao", fields);
            topVO = !vos.isEmpty() ? vos.iterator().next() : null;

            if (JapeSession.hasCurrentSession()) {
                JapeSession.putProperty(cacheKey, topVO);
            }
        }

        if (topVO == null) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02637", new Exception(
                "Tipo de Operação de baixa [0] não existe."));
        }

        return topVO;
    }

    private TipoCopiaRateio buildRateio() throws Exception {
        // Copying on with vehicle apportionment gives RATEIO_POR_VEICULO, copying on without it
        // gives RATEIO_REC_DESP, and copying off gives NENHUM whatever the vehicle flag says.
        boolean copiarRateio = MGECoreParameter.getParameterAsBoolean("com.copia.rateio.faturamento.devolucao");
        boolean usaRateioPorVeiculo = MGECoreParameter.getParameterAsBoolean("mge.usar.rateio.por.veiculo");

        if (copiarRateio) {
            return (usaRateioPorVeiculo) ? TipoCopiaRateio.RATEIO_POR_VEICULO : TipoCopiaRateio.RATEIO_REC_DESP;
        }

        return TipoCopiaRateio.NENHUM;
    }

    private void adiarAtualizacaoDocumentoOrigem(JdbcWrapper jdbc, boolean ligar) throws Exception {
        // Does nothing when the deferral option is off; otherwise it calls the procedure with "S"
        // to switch on or "N" to switch off.
        if (ADIAR_ATUALIZACAO_DOC_ORIG) {
            CallableStatement cstm = null;

            try {
                cstm = jdbc.getConnection().prepareCall("{call STP_ADIARATUALIZACAOORIGEM(?)}");
                cstm.setString(1, (ligar) ? "S" : "N");
                cstm.execute();
            } finally {
                JdbcUtils.closeStatement(cstm);
            }
        }
    }

    /**
     * A thin view of whatever row the ResultSet currently points at. Values change as soon as
     * next() is called on the underlying set.
     */
    private static class ResultSetWrapper {
        private ResultSet delegate;

        ResultSetWrapper(ResultSet rs) {
            this.delegate = rs;
        }

        public ResultSet getResultSet() {
            return delegate;
        }

        /**
         * Null gives false and any value other than "N" gives true; for example, " n " trims and
         * upper-cases to "N" and gives false, while "S" gives true.
         */
        public boolean asBoolean(String columnName) throws Exception {
            String s = delegate.getString(columnName);
            return s != null && !s.toUpperCase().trim().equals("N");
        }

        public BigDecimal asBigDecimal(String columnName) throws Exception {
            return delegate.getBigDecimal(columnName);
        }

        public BigDecimal asBigDecimalOrZero(String columnName) throws Exception {
            // A null column becomes zero.
            return BigDecimalUtil.getValueOrZero(delegate.getBigDecimal(columnName));
        }

        public String asString(String columnName) throws Exception {
            return delegate.getString(columnName);
        }

        public Timestamp asTimestamp(String columnName) throws Exception {
            return delegate.getTimestamp(columnName);
        }
    }

    /**
     * An ordered-less bag of column overrides. A key set to null is still present, which is what
     * lets anularCampos override origin values.
     */
    private static class DynamicBean {
        private Map<String, Object> data = new HashMap<String, Object>();

        public void setProperty(String name, Object value) {
            data.put(name, value);
        }

        public Object getProperty(String name) {
            return data.get(name);
        }

        /**
         * Tells an explicit null apart from an absent key; HashMap.get alone returns null in both
         * cases.
         */
        public boolean containsProperty(String name) {
            return data.containsKey(name);
        }

        public boolean asBoolean(String name) {
            String s = (String)getProperty(name);
            // Same rule as ResultSetWrapper.asBoolean, and the value must be a String or the cast
            // throws.
            return s != null && !s.toUpperCase().trim().equals("N");
        }

        public int asInt(String name) {
            // Null gives 0, and intValue drops any fraction; for example, 2.7 gives 2.
            BigDecimal b = asBigDecimal(name);
            return b == null ? 0 : b.intValue();
        }

        public BigDecimal asBigDecimal(String name) {
            // A value stored under another type makes this cast throw ClassCastException.
            return (BigDecimal)getProperty(name);
        }

        public BigDecimal asBigDecimalOrZero(String name) {
            return BigDecimalUtil.getValueOrZero(asBigDecimal(name));
        }

        public String asString(String name) {
            return (String)getProperty(name);
        }

        public Timestamp asTimestamp(String columnName) {
            return (Timestamp)getProperty(columnName);
        }
    }

    /**
     * Builds SELECT, INSERT or DELETE SQL from an entity's metadata and binds values column by
     * column. One instance holds one statement at a time, and init may be called again after
     * release.
     */
    private static class NativeSqlWrapper {
        private static final int SELECT = 1;
        private static final int INSERT = 2;
        private static final int DELETE = 3;

        private NativeSql query;
        private EntityDAO dao;
        private String tableName;
        private String entityName;
        private int type;
        /**
         * The column order of this map decides both the SQL column list and the order in which
         * addInsertParameter binds values, so the two always line up.
         */
        private Map<String, EntityPropertyDescriptor> epds;
        /**
         * Set only when buildDelete builds the key-based statement. addDeleteParameter requires
         * it.
         */
        private boolean deleteByPK;

        /**
         * All overloads funnel into the seven-argument init; the defaults are no where clause,
         * batch size 0, no row limit and all persistent columns.
         */
        public void init(int type, JdbcWrapper jdbc, EntityDAO dao) throws Exception {
            init(type, jdbc, dao, null);
        }

        public void init(int type, final JdbcWrapper jdbc, final EntityDAO dao, final String where) throws Exception {
            init(type, jdbc, dao, where, 0, 0, null);
        }

        public void init(int type, final JdbcWrapper jdbc, final EntityDAO dao, int batchUpdateSize) throws Exception {
            init(type, jdbc, dao, null, batchUpdateSize, 0, null);
        }

        public void init(int type, final JdbcWrapper jdbc, final EntityDAO dao, final String where,
            Collection<String> columns) throws Exception {
            init(type, jdbc, dao, where, 0, 0, columns);
        }

        public void init(final int type, final JdbcWrapper jdbc, final EntityDAO dao, final String where,
            final int batchUpdateSize, final int maxLines, Collection<String> columns) throws Exception {
            final EntityMetaData em = dao.getEntity();
            this.type = type;
            this.dao = dao;
            this.tableName = em.getEntityObject(em.getMainObject()).getTable();
            this.entityName = dao.getEntityName();

            // With an explicit column list, names that are not persistent fields are skipped
            // silently. The TreeMap sorts the rest by name.
            if (CollectionUtils.isEmpty(columns)) {
                this.epds = dao.getSQLProvider().getPersistentFieldsByName();
            } else {
                this.epds = new TreeMap<String, EntityPropertyDescriptor>();

                for (String column : columns) {
                    final EntityPropertyDescriptor epd =
                        (EntityPropertyDescriptor)dao.getSQLProvider().getPersistentFieldsByName().get(column);

                    if (epd != null) {
                        epds.put(column, epd);
                    }
                }
            }

            // A wrapper that is already initialized releases its previous statement before
            // building the new one.
            if (query != null) {
                releaseResources();
            }

            // Any type other than DELETE or INSERT builds a SELECT.
            if (type == NativeSqlWrapper.DELETE) {
                buildDelete(jdbc, where, batchUpdateSize);
            } else if (type == NativeSqlWrapper.INSERT) {
                buildInsert(jdbc, where, batchUpdateSize);
            } else {
                buildSelect(jdbc, where, maxLines);
            }
        }

        private void buildSelect(JdbcWrapper jdbc, String where, int maxLines) throws Exception {
            // Generated SQL is cached in session properties, keyed by entity, the where clause's
            // hash and maxLines, so repeat inits within a session skip rebuilding.
            String cacheKey =
                NativeSqlWrapper.class.getName() + ".buildSelect:" + entityName + ":"
                    + (where != null ? where.hashCode() : 0) + ":" + maxLines;
            String select = null;

            if (JapeSession.hasCurrentSession()) {
                select = JapeSession.getPropertyAsString(cacheKey);
            }

            if (select == null) {
                StringBuilder sb = new StringBuilder();
                sb.append("SELECT ");

                // O dialeto 1 limita as linhas com TOP; o dialeto 0, com ROWNUM.
                if ((maxLines > 0) && (1 == jdbc.getDialect())) {
                    sb.append(" TOP ").append(maxLines).append(" ");
                }

                // Columns are listed in epds order, separated by commas.
                Iterator<String> it = epds.keySet().iterator();

                while (it.hasNext()) {
                    sb.append(it.next());

                    if (it.hasNext()) {
                        sb.append(",");
                    }
                }

                sb.append(" FROM ");
                sb.append(tableName);
                where = StringUtils.getEmptyAsNull(where);

                if (where != null) {
                    sb.append(" WHERE ").append(where);
                }

                // On dialect 0, for example, where "X = ?" with maxLines 10 gives "... WHERE X = ?
                // AND ROWNUM <= 10", and no where clause gives "WHERE ROWNUM <= 10".
                if ((maxLines > 0) && (0 == jdbc.getDialect())) {
                    if (where != null) {
                        sb.append(" AND ");
                    } else {
                        sb.append(" WHERE ");
                    }

                    sb.append(" ROWNUM <= ").append(maxLines);
                }

                select = sb.toString();

                if (JapeSession.hasCurrentSession()) {
                    JapeSession.putProperty(cacheKey, select);
                }
            }

            query = new NativeSql(jdbc);
            query.setReuseStatements(true);
            query.appendSql(select);
        }

        private NativeSql buildInsert(JdbcWrapper jdbc, String where, int batchUpdateSize) throws Exception {
            String cacheKey =
                NativeSqlWrapper.class.getName() + ".buildInsert:" + entityName + ":"
                    + (where != null ? where.hashCode() : 0) + ":" + batchUpdateSize;
            String insert = null;

            if (JapeSession.hasCurrentSession()) {
                insert = JapeSession.getPropertyAsString(cacheKey);
            }

            if (insert == null) {
                StringBuilder sb = new StringBuilder();
                // The provider's insert SQL is built over epds.values(), the same order
                // addInsertParameter later walks.
                sb.append(dao.getSQLProvider().buildInsertEntitySQL(epds.values()));
                where = StringUtils.getEmptyAsNull(where);

                if (where != null) {
                    sb.append(" WHERE ").append(where);
                }

                insert = sb.toString();

                if (JapeSession.hasCurrentSession()) {
                    JapeSession.putProperty(cacheKey, insert);
                }
            }

            // The batch size comes from init; 100 is used by the incluir* methods and 0 by the
            // single-row inserts.
            query = new NativeSql(jdbc);
            query.setReuseStatements(true);
            query.setBatchUpdateSize(batchUpdateSize);
            query.appendSql(insert);
            return query;
        }

        public NativeSql buildDelete(JdbcWrapper jdbc, String where, int batchUpdateSize) throws Exception {
            String cacheKey =
                NativeSqlWrapper.class.getName() + ".buildDelete:" + entityName + ":"
                    + (where != null ? where.hashCode() : 0) + ":" + batchUpdateSize;
            String delete = null;

            if (JapeSession.hasCurrentSession()) {
                delete = JapeSession.getPropertyAsString(cacheKey);
            }

            if (delete == null) {
                StringBuilder sb = new StringBuilder();
                where = StringUtils.getEmptyAsNull(where);

                // Permite deletar pela PK.
                if (where == null) {
                    sb.append(dao.getSQLProvider().getRemoveEntitySQL());
                    deleteByPK = true;
                } else {
                    sb.append("DELETE FROM ").append(tableName);
                    sb.append(" WHERE ").append(where);
                }

                delete = sb.toString();

                if (JapeSession.hasCurrentSession()) {
                    JapeSession.putProperty(cacheKey, delete);
                }
            }

            query = new NativeSql(jdbc);
            query.setReuseStatements(true);
            query.setBatchUpdateSize(batchUpdateSize);
            query.appendSql(delete);
            return query;
        }

        /**
         * Appends raw SQL to the built statement, as getItensOrigemPendentes does to add an ORDER
         * BY.
         */
        public NativeSqlWrapper appendSql(String s) throws Exception {
            validInitialization();
            query.appendSql(s);
            return this;
        }

        /**
         * Only for SELECT. The field list is rebuilt from epds so it matches the columns
         * buildSelect emitted.
         */
        public Collection<DynamicVO> asVOCollection() throws Exception {
            validInitialization();
            validTypeSelect();
            StringBuilder fieldList = new StringBuilder();
            Iterator<Map.Entry<String, EntityPropertyDescriptor>> it = epds.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, EntityPropertyDescriptor> entry = it.next();
                fieldList.append(entry.getKey());

                if (it.hasNext()) {
                    fieldList.append(",");
                }
            }

            return query.asVOCollection(entityName, fieldList.toString());
        }

        public ResultSet executeQuery() throws Exception {
            validInitialization();
            return query.executeQuery();
        }

        public boolean executeUpdate() throws Exception {
            validInitialization();
            return query.executeUpdate();
        }

        public void addBatch() throws Exception {
            validInitialization();
            query.addBatch();
        }

        public void flushBatchTail() throws Exception {
            validInitialization();
            query.flushBatchTail();
        }

        /**
         * Setting query to null is what makes every later call fail validInitialization until init
         * runs again.
         */
        public void releaseResources() {
            NativeSql.releaseResources(query);
            query = null;
        }

        public void cleanParameters() throws Exception {
            validInitialization();
            query.cleanParameters();
        }

        public void addParameter(Object value) throws Exception {
            validInitialization();
            query.addParameter(value);
        }

        private void addInsertParameter(DynamicBean bean) throws Exception {
            addInsertParameter(null, bean);
        }

        /**
         * For each column, a value present in the bean wins, then the origin row's column read
         * through the DAO, and otherwise a typed null. For example, a bean with NUNOTA 900 and
         * CHAVENFE null over an origin row with CODEMP 1 binds 900, a null of CHAVENFE's type and
         * 1.
         */
        private void addInsertParameter(ResultSetWrapper rs, DynamicBean bean) throws Exception {
            validInitialization();
            validTypeInsert();
            Iterator<Map.Entry<String, EntityPropertyDescriptor>> it = epds.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, EntityPropertyDescriptor> entry = it.next();
                String columnName = entry.getKey();
                EntityPropertyDescriptor epd = entry.getValue();
                Object value = null;

                // Prioriza o DynamicBean.
                if (bean != null && bean.containsProperty(columnName)) {
                    value = bean.getProperty(columnName);
                } else if (rs != null) {
                    value = dao.getColumnFromResultSet(rs.getResultSet(), epd, columnName);
                }

                // The NullParameter carries the column's SQL type, so a null is always bound with
                // a type.
                if (value == null) {
                    value = new NullParameter(epd.getField().getSqlType());
                }

                query.addParameter(value);
            }
        }

        /**
         * Only for a wrapper built with the key-based delete. It binds the bean's values in the
         * order of the entity's key members.
         */
        private void addDeleteParameter(DynamicBean bean) throws Exception {
            validInitialization();
            validTypeDelete();

            if (!deleteByPK) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02638", new Exception(
                    "Método com suporte apenas para deleção de registro pela PK."));
            }

            EntityKey entityKey = dao.getEntity().getEntityKey();
            Collection<EntityKeyMember> keyMembers = entityKey.getMembers();
            Iterator<EntityKeyMember> it = keyMembers.iterator();

            while (it.hasNext()) {
                EntityKeyMember key = it.next();
                query.addParameter(bean.getProperty(key.getFieldName()));
            }
        }

        /**
         * Guards every public operation, so using a wrapper before init or after releaseResources
         * raises a registered error instead of a NullPointerException.
         */
        private void validInitialization() throws Exception {
            if (query == null) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02639", new Exception(
                    "NativeSql não foi inicializado."));
            }
        }

        private void validTypeInsert() throws Exception {
            if (type != NativeSqlWrapper.INSERT) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02640", new Exception(
                    "Método suportado apenas para script de INSERT."));
            }
        }

        private void validTypeSelect() throws Exception {
            if (type != NativeSqlWrapper.SELECT) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02641", new Exception(
                    "Método suportado apenas para script de SELECT."));
            }
        }

        private void validTypeDelete() throws Exception {
            if (type != NativeSqlWrapper.DELETE) {
                throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E02642", new Exception(
                    "Método suportado apenas para script de DELETE."));
            }
        }
    }

    /**
     * Collects one run's statistics in memory. faturar calls iniciar at the start and finalizar in
     * its outer finally block.
     */
    private static class ResumoFaturamento {
        private BigDecimal numLote;
        private Timestamp inicio;
        private Timestamp fim;
        private long maiorTempo;
        private long menorTempo;
        private BigDecimal documentoMaiorTempo;
        private BigDecimal documentoMenorTempo;
        /**
         * Replaced by the caller's collection itself through setDocsFaturamento, so its size is
         * the number of documents requested.
         */
        private Collection<BigDecimal> documentosFaturamento = new ArrayList<BigDecimal>();
        private Collection<BigDecimal> documentosProcessados = new ArrayList<BigDecimal>();
        private Collection<BigDecimal> documentosGerados = new ArrayList<BigDecimal>();
        /**
         * Keyed by origin note. General errors go under BigDecimal.ZERO, which becomes the NUNOTA
         * 0 log row.
         */
        private Map<BigDecimal, Collection<String>> errosPorDocumentoOrigem =
            new HashMap<BigDecimal, Collection<String>>();

        private void iniciar(BigDecimal numLote) {
            this.numLote = numLote;
            inicio = TimeUtils.getNow();
            // Starts far above any realistic time, so the first generated note replaces it. When
            // no note is generated, the printed summary shows 999999999 ms and a null document.
            menorTempo = 999999999;
        }

        private void finalizar() {
            fim = TimeUtils.getNow();

            if (isLogFaturamento()) {
                // For example, 125000 ms over 50 processed documents prints 2 min, 125 s and
                // 125000 ms in total, and 2500 ms as the average; with none processed the average
                // is 0.
                long tempoTotalFat = fim.getTime() - inicio.getTime();
                long tempoMedioFat =
                    documentosProcessados.size() > 0 ? (tempoTotalFat / (long)documentosProcessados.size()) : 0;
                StringBuilder sb = new StringBuilder();
                sb.append("[Resumo faturamento - Lote: ").append(numLote).append("]");
                sb.append("\nQtd. documentos informados para faturamento: ").append(documentosFaturamento.size());
                sb.append("\nQtd. documentos processados: ").append(documentosProcessados.size());
                sb.append("\nQtd. documentos gerados: ").append(documentosGerados.size());
                sb.append("\nQtd. documentos com erro/aviso: ").append(errosPorDocumentoOrigem.size());
                sb.append("\nTempo total do faturamento em (min): ").append((tempoTotalFat / 1000L / 60L))
                    .append(", em (seg): ").append((tempoTotalFat / 1000L)).append(", em (ms): ").append(tempoTotalFat);
                sb.append("\nTempo médio por documento processado em (min): ").append((tempoMedioFat / 1000L / 60L))
                    .append(", em (seg): ").append((tempoMedioFat / 1000L)).append(", em (ms): ").append(tempoMedioFat);
                sb.append("\nMaior tempo de processamento [").append(documentoMaiorTempo).append("] em (min): ")
                    .append((maiorTempo / 1000L / 60L)).append(", em (seg): ").append((maiorTempo / 1000L))
                    .append(", em (ms): ").append(maiorTempo);
                sb.append("\nMenor tempo de processamento [").append(documentoMenorTempo).append("] em (min): ")
                    .append((menorTempo / 1000L / 60L)).append(", em (seg): ").append((menorTempo / 1000L))
                    .append(", em (ms): ").append(menorTempo);
                System.out.println(sb.toString());
            }

            // Runs whether or not console logging is on.
            registrarLog();
        }

        private void registrarLog() {
            JapeSession.SessionHandle hnd = null;
            JdbcWrapper jdbc = null;
            NativeSql insertLog = null;
            NativeSql deleteLog = null;

            // Opens its own session so it can still log after faturar has closed its own. Any
            // failure is only printed.
            try {
                hnd = JapeSession.open();
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                jdbc.openSession();
                deleteLog = new NativeSql(jdbc);
                // All TGFLFT rows of the lot are deleted before rewriting, so each rerun of a lot
                // leaves only the latest run's errors.
                deleteLog.appendSql("DELETE FROM TGFLFT WHERE NUMLOTE = ?");
                deleteLog.addParameter(numLote);
                deleteLog.executeUpdate();
                insertLog = new NativeSql(jdbc);
                insertLog.setReuseStatements(true);
                insertLog.setBatchUpdateSize(100);
                insertLog.appendSql("INSERT INTO TGFLFT(NUMLOTE, NUNOTA, DHALTER, MSG)");
                insertLog.appendSql(" VALUES(:NUMLOTE, :NUNOTA, :DHALTER, :MSG)");
                Iterator<Map.Entry<BigDecimal, Collection<String>>> it = errosPorDocumentoOrigem.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<BigDecimal, Collection<String>> entry = it.next();
                    BigDecimal nuNota = entry.getKey();
                    Collection<String> msgs = entry.getValue();
                    StringBuilder msg = new StringBuilder();

                    // A note's messages are joined with a newline after each one.
                    for (String s : msgs) {
                        msg.append(s + "\n");
                    }

                    if (msg.length() > 0) {
                        // Limita a mensagem gravada a 4000 caracteres.
                        if (msg.length() > 4000) {
                            insertLog.setNamedParameter("MSG", msg.substring(0, 4000));
                        } else {
                            insertLog.setNamedParameter("MSG", msg.toString());
                        }

                        insertLog.setNamedParameter("NUMLOTE", numLote);
                        insertLog.setNamedParameter("NUNOTA", nuNota);
                        insertLog.setNamedParameter("DHALTER", TimeUtils.getNow());
                        insertLog.addBatch();
                    }
                }

                insertLog.flushBatchTail();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                NativeSql.releaseResources(insertLog);
                JapeSession.close(hnd);
            }
        }

        /**
         * The two checks are independent, so the first call can set both. For example, times 2500
         * and then 1200 give a maximum of 2500 and a minimum of 1200; a time of 0 never becomes
         * the maximum.
         */
        private void setMaiorMenorTempo(BigDecimal nuNota, long time) {
            if (time > maiorTempo) {
                maiorTempo = time;
                documentoMaiorTempo = nuNota;
            }

            if (time < menorTempo) {
                menorTempo = time;
                documentoMenorTempo = nuNota;
            }
        }

        private void setDocsFaturamento(Collection<BigDecimal> documentosAlvo) {
            documentosFaturamento = documentosAlvo;
        }

        private void addDocProcessado(BigDecimal nuNota) {
            documentosProcessados.add(nuNota);
        }

        private void addDocGerado(BigDecimal nuNota) {
            documentosGerados.add(nuNota);
        }

        private void addErroGeral(String erro) {
            // Stores lot-wide messages under note zero, the same key getResumoFaturamento reads
            // when a lot has no billing rows.
            BigDecimal nuNotaOrigem = BigDecimal.ZERO;
            Collection<String> erros = errosPorDocumentoOrigem.get(nuNotaOrigem);

            if (erros == null) {
                erros = new ArrayList<String>();
                errosPorDocumentoOrigem.put(nuNotaOrigem, erros);
            }

            erros.add(erro);
        }

        private void addErroDocOrigem(BigDecimal nuNotaOrigem, String erro) {
            Collection<String> erros = errosPorDocumentoOrigem.get(nuNotaOrigem);

            if (erros == null) {
                erros = new ArrayList<String>();
                errosPorDocumentoOrigem.put(nuNotaOrigem, erros);
            }

            erros.add(erro);
        }
    }

    /**
     * NENHUM skips copying in incluirRateio. The other two values pick the RateioRecDesp or the
     * RateioVeiculo entity.
     */
    private enum TipoCopiaRateio {
        NENHUM, RATEIO_REC_DESP, RATEIO_POR_VEICULO
    }

    /**
     * Carries one origin-to-destination item link. incluirItens fills it directly, and
     * getItensOrigemPendentes and atualizarItemOrigem use it through the accessors.
     */
    public static class Item {
        private BigDecimal nuNotaOrig;
        private BigDecimal sequenciaOrig;
        private BigDecimal nuNota;
        private BigDecimal sequencia;
        private BigDecimal qtdAtendida;
        private String statusNota;

        public BigDecimal getNuNotaOrig() {
            return nuNotaOrig;
        }

        public void setNuNotaOrig(BigDecimal nuNotaOrig) {
            this.nuNotaOrig = nuNotaOrig;
        }

        public BigDecimal getSequenciaOrig() {
            return sequenciaOrig;
        }

        public void setSequenciaOrig(BigDecimal sequenciaOrig) {
            this.sequenciaOrig = sequenciaOrig;
        }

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

        public BigDecimal getQtdAtendida() {
            return qtdAtendida;
        }

        public void setQtdAtendida(BigDecimal qtdAtendida) {
            this.qtdAtendida = qtdAtendida;
        }

        public String getStatusNota() {
            return statusNota;
        }

        public void setStatusNota(String statusNota) {
            this.statusNota = statusNota;
        }

        @Override
        public String toString() {
            // The origin note and sequence are not included in the text.
            return "Item [nuNota=" + nuNota + ", sequencia=" + sequencia + ", qtdAtendida=" + qtdAtendida
                + ", statusNota=" + statusNota + "]";
        }
    }

    /**
     * These siglas are the STATUS values in TGFRFT, and the literals 'F', 'I' and 'E' in the SQL
     * of this class are the siglas of FATURADO, IMPRESSA and ERRO_IMPRESSAO.
     */
    public static enum StatusLoteFaturamento {
        AGUARDANDO_CORRECAO("C", "Aguardando correção"),
        ERRO_IMPRESSAO("E", "Erro de impressão"),
        FATURADO("F", "Documento faturado"),
        IMPRESSA("I", "NF-e impressa"),
        PENDENTE("P", "Pendente"),
        NENHUM("-1", "Nenhum");

        private String sigla;
        private String descricao;

        StatusLoteFaturamento(String sigla, String descricao) {
            this.sigla = sigla;
            this.descricao = descricao;
        }

        public String getSigla() {
            return sigla;
        }

        public String getDescricao() {
            return descricao;
        }

        public static StatusLoteFaturamento getInstance(String sigla) {
            // Checked one by one; null or any unknown sigla gives NENHUM.
            if (StatusLoteFaturamento.PENDENTE.getSigla().equals(sigla)) {
                return StatusLoteFaturamento.PENDENTE;
            }

            if (StatusLoteFaturamento.AGUARDANDO_CORRECAO.getSigla().equals(sigla)) {
                return StatusLoteFaturamento.AGUARDANDO_CORRECAO;
            }

            if (StatusLoteFaturamento.FATURADO.getSigla().equals(sigla)) {
                return StatusLoteFaturamento.FATURADO;
            }

            if (StatusLoteFaturamento.IMPRESSA.getSigla().equals(sigla)) {
                return StatusLoteFaturamento.IMPRESSA;
            }

            if (StatusLoteFaturamento.ERRO_IMPRESSAO.getSigla().equals(sigla)) {
                return StatusLoteFaturamento.ERRO_IMPRESSAO;
            }

            return StatusLoteFaturamento.NENHUM;
        }
    }

    /**
     * Read from STATUSNFE of the destination header in getResumoFaturamento, which reports its
     * sigla and description.
     */
    @SuppressWarnings("unused")
    private static enum StatusNFE {
        DENEGADA("D", "DENEGADA"),
        APROVADA("A", "Aprovada"),
        AGUARDANDO_AUTORIZACAO("E", "Aguardando autorização"),
        ENVIADA("I", "Enviada"),
        AGUARDANDO_CORRECAO("R", "Aguardando correção"),
        COM_ERRO_VALIDACAO("V", "Com erro de validação"),
        PENDENTE_RETORNO("P", "Pendente de retorno"),
        ENVIADA_DPEC("S", "Enviada EPEC"),
        NAO_ENVIADA("N", "Não enviada"),
        AGUARDANDO_ENVIO("G", "Aguardando envio do lote");

        private String sigla;
        private String descricao;

        StatusNFE(String sigla, String descricao) {
            this.sigla = sigla;
            this.descricao = descricao;
        }

        public String getSigla() {
            return sigla;
        }

        public String getDescricao() {
            return descricao;
        }

        public static StatusNFE getInstance(String sigla) {
            // NAO_ENVIADA is the fallback, so "N", null and any unknown sigla all map to it.
            if (StatusNFE.DENEGADA.getSigla().equals(sigla)) {
                return StatusNFE.DENEGADA;
            }

            if (StatusNFE.APROVADA.getSigla().equals(sigla)) {
                return StatusNFE.APROVADA;
            }

            if (StatusNFE.AGUARDANDO_AUTORIZACAO.getSigla().equals(sigla)) {
                return StatusNFE.AGUARDANDO_AUTORIZACAO;
            }

            if (StatusNFE.ENVIADA.getSigla().equals(sigla)) {
                return StatusNFE.ENVIADA;
            }

            if (StatusNFE.AGUARDANDO_CORRECAO.getSigla().equals(sigla)) {
                return StatusNFE.AGUARDANDO_CORRECAO;
            }

            if (StatusNFE.COM_ERRO_VALIDACAO.getSigla().equals(sigla)) {
                return StatusNFE.COM_ERRO_VALIDACAO;
            }

            if (StatusNFE.PENDENTE_RETORNO.getSigla().equals(sigla)) {
                return StatusNFE.PENDENTE_RETORNO;
            }

            if (StatusNFE.ENVIADA_DPEC.getSigla().equals(sigla)) {
                return StatusNFE.ENVIADA_DPEC;
            }

            if (StatusNFE.AGUARDANDO_ENVIO.getSigla().equals(sigla)) {
                return StatusNFE.AGUARDANDO_ENVIO;
            }

            return StatusNFE.NAO_ENVIADA;
        }
    }

    /**
     * incluirNotaParaImpressao writes PENDENTE into TGFLKN.
     */
    public static enum StatusImpressaoDocumento {
        PENDENTE("P", "Pendente"),
        IMPRESSO("I", "Impresso"),
        ERRO_IMPRESSAO("E", "Erro de impressão"),
        NENHUM("N", "Nenhum");

        private String sigla;
        private String descricao;

        StatusImpressaoDocumento(String sigla, String descricao) {
            this.sigla = sigla;
            this.descricao = descricao;
        }

        public String getSigla() {
            return sigla;
        }

        public String getDescricao() {
            return descricao;
        }

        public static StatusImpressaoDocumento getInstance(String sigla) {
            // Null or any unknown sigla gives NENHUM.
            if (PENDENTE.getSigla().equals(sigla)) {
                return PENDENTE;
            }

            if (IMPRESSO.getSigla().equals(sigla)) {
                return IMPRESSO;
            }

            if (ERRO_IMPRESSAO.getSigla().equals(sigla)) {
                return ERRO_IMPRESSAO;
            }

            return NENHUM;
        }
    }
}
