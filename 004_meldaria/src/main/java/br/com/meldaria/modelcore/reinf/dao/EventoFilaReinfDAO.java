/*
 * Reads and updates the Reinf event queue table EVTFILAREINF, and the source tables that mirror
 * each event's status, receipt and return totals. A caller gets a package from
 * getEventosAhProcessar, which picks the first company and environment that hold queued rows.
 * Queue rows are then saved through merge or the mudaSituacao methods. When returns arrive,
 * updateStatusEvent, updateStatusEventFechamento and updateDadosResumoFechamento write status,
 * receipts and totals back, with the SQL chosen by event type and by layout version strings
 * compared as text. After a closing event, atualizarDadosReferenciaAtual moves the company's
 * reference date and enviarNotificacaoConclusaoFechamento queues emails and an in-app notice.
 * Three methods wrap their work in a JapeSession transaction; only updateStatusEvent also takes
 * its own JdbcWrapper from the DWF facade, and everything else uses the inherited getJdbc and
 * getDwf.
 */
package br.com.meldaria.modelcore.reinf.dao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PKNullElementError;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.reinf.PacoteEnvio;
import br.com.meldaria.modelcore.reinf.ReinfInternalUtils;
import br.com.meldaria.modelcore.reinf.ReinfService;
import br.com.meldaria.modelcore.reinf.SituacaoEvento;
import br.com.meldaria.modelcore.reinf.eventos.ResumoEvento;
import br.com.meldaria.modelcore.reinf.eventos.v010300.ResumoEventoR2010;
import br.com.meldaria.modelcore.reinf.eventos.v010300.ResumoEventoR2020;
import br.com.meldaria.modelcore.reinf.eventos.v010300.ResumoEventoR2050;
import br.com.meldaria.modelcore.reinf.eventos.v010300.ResumoEventoR2060;
import br.com.meldaria.modelcore.reinf.eventos.v010300.ResumoEventoR2099;
import br.com.meldaria.modelcore.reinf.eventos.v010302.InfoCRTomV010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.RComlV010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.RCprbV010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.RRecRepADV010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2010V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2020V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2040V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2050V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2060V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010302.ResumoEventoR2099V010302;
import br.com.meldaria.modelcore.reinf.eventos.v010500.RAquisV010500;
import br.com.meldaria.modelcore.reinf.eventos.v010500.ResumoEventoR2055V010500;
import br.com.meldaria.modelcore.reinf.eventos.v010500.ResumoEventoR2099V010500;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

/**
 * Every query here runs on the connection from the inherited getJdbc, and every entity call goes
 * through getDwf, except the update inside updateStatusEvent, which opens a wrapper of its own.
 */
public class EventoFilaReinfDAO extends DAO {
    /* Constantes de Ambiente */
    private final int AMBIENTE_PRODUCAO = 1;
    private final int AMBIENTE_TESTE = 2;

    /* Constantes de mensagens */
    public static final String ASSUNTO_MSG = "Notificação de Fechamento da Referência da EFD - Reinf";
    /**
     * The single %s receives the reference month formatted as MM/yyyy, in both the queued email
     * body and the in-app notice text.
     */
    public static final String MENSAGEM = "A entrega da obrigação acessória EFD - Reinf referente o período %s foi finalizada com sucesso. Para mais detalhes, acesse o Meldaria-W na tela EFD - Reinf e gere o relatório Conferência de Totais.";
    /**
     * Written to TSIAVI.IDENTIFICADOR when the in-app closing notice is inserted.
     */
    public static final String ID_AVISO = "PERSONALIZADO";
    /**
     * Bound as IMPORTANCIA of the in-app notice; ASSUNTO_MSG is reused both as that notice's title
     * and as the email subject.
     */
    public static final int IMPORTANCIA_MEDIA = 2;

    // Ambientes q este adapter está "cuidando"
    private int[] ambientes = {
            AMBIENTE_PRODUCAO, AMBIENTE_TESTE
    };


    public EventoFilaReinfDAO() throws SQLException, Exception {
        super();
    }

    public EventoFilaReinfDAO(EntityFacade dwf, JdbcWrapper jdbc) throws SQLException, Exception {
        super(dwf, jdbc);
    }

    /**
     * Public entry for one send cycle. Any failure reaches the caller as an IllegalStateException
     * wrapping the cause. An empty queue gives a package with company 0, environment 0 and no
     * events, never null.
     */
    public PacoteEnvio<EventoFilaReinf> getEventosAhProcessar() throws SQLException, Exception {
        return getEventosAhProcessarReinf();
    }

    // Buscando na tabela EVTFILAREINF, independende da ordem de entrada, o primeiro
// evento que esteja aguardando e a partir dai busque todos os outros eventos
// da mesma empresa n mesmo ambiente
    private PacoteEnvio<EventoFilaReinf> getEventosAhProcessarReinf() throws SQLException, Exception {
        // Stays null only when the try block throws, and in that case the method leaves by the
        // rethrow rather than by the return.
        PacoteEnvio<EventoFilaReinf> pacoteEnvio = null;
        // Rows are appended only for the first company and environment pair that yields any,
        // because both loops break right after, so the package never mixes pairs.
        Collection<EventoFilaReinf> lista = new ArrayList<EventoFilaReinf>();

        // Defaults kept when no pair returns rows, so an empty package carries zero for both
        // company and environment.
        BigDecimal codEmpresa = BigDecimal.ZERO;
        Integer tipoAmbiente = 0;

        NativeSql queUpdate = null;
        ResultSet rs = null;
        try {
            queUpdate = new NativeSql(getJdbc());
            // The query text is a resource loaded next to ReinfService; it has to declare the
            // named parameters CODEMP and TPAMB that are bound inside the loops.
            queUpdate.loadSql(ReinfService.class, "sql/ConsultaEventosReinf.sql");
            // The tag passed is ORACLE or MSSQL, chosen from the connected database, so one
            // resource file serves both databases.
            queUpdate.removeSQLComment(getJdbc().isOracle() ? "ORACLE" : "MSSQL");
            // The same NativeSql is executed once per company and environment pair with new
            // parameter values, which is why statement reuse is turned on.
            queUpdate.setReuseStatements(true);

            // Companies with at least one queue row in situation P, in ascending CODEMP order;
            // that order decides which company is served first in a cycle.
            List<BigDecimal> listCodEmp = getListCodEmp();

            // Percorrendo as empresas com eventos agurando processamento
            for (BigDecimal codEmp : listCodEmp) {
                // percorrendo os ambientes que serão considerados
                for (int ambiente : ambientes) {
                    // Debug trace only; the search result does not depend on it.
                    ReinfService.getInstance().printFromDebug(String.format("Buscando eventos para ENVIO para empresa [%s] no ambiente [%s]...", codEmp.toString(), ambiente));

                    // CODEMP is bound as text and TPAMB as the int from ambientes, where
                    // production (1) is always tried before test (2) for the same company.
                    queUpdate.setNamedParameter("CODEMP", codEmp.toString());
                    queUpdate.setNamedParameter("TPAMB", ambiente);

                    // Example: if company 10 has no rows in production but has rows in test, the
                    // first query returns nothing, the second fills lista, and the package becomes
                    // company 10, environment 2 with those rows.
                    rs = queUpdate.executeQuery();
                    while (rs.next()) {
                        lista.add(buildEventoFilaReinfFromResultSet(rs));
                    }

                    // Stops looking at further environments of this company as soon as one
                    // environment produced rows.
                    if (!lista.isEmpty()) {
                        // encontrou algo no ambiente corrente, interrompa as buscas por ambiente
                        // e jogue para a frente
                        codEmpresa = codEmp;
                        tipoAmbiente = ambiente;
                        break;
                    } else {
                        ReinfService.getInstance().printFromDebug(String.format("Nenhum evento no ambiente [%s]", ambiente));
                    }
                }

                // Stops looking at further companies once a pair was found; otherwise the next
                // CODEMP is tried.
                if (!lista.isEmpty()) {
                    // encorntrou algo, não viasualize outras empresas
                    break;
                } else {
                    ReinfService.getInstance().printFromDebug(String.format("Nenhum evento para empresa [%s]", codEmp.toString()));
                }
            }


            // sem eventos encontrados, empresa e ambiente ficam com zero
            pacoteEnvio = new PacoteEnvio<EventoFilaReinf>(codEmpresa, tipoAmbiente, lista);
        } catch (Exception e) {
            ReinfService.getInstance().printFromDebug(String.format("Erro ao buscar lotes a processar: %s", e.getMessage()));
            // Logs through printFromDebug first and then rethrows with the cause attached, so the
            // stack of the original SQL error is kept.
            throw new IllegalStateException("Erro ao buscar lotes a processar", e);
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(queUpdate);
        }

        return pacoteEnvio;
    }

    public void gravarRetornoXml(EventoFilaReinf eventoFila, String situacao,
                                 String nrRecibo, BigDecimal codRetorno, String xmlRetorno, String msg) {
    }

    /**
     * Maps the current row of an EVTFILAREINF query to an EventoFilaReinf. Each query feeding it
     * must return every column read here, because asking a ResultSet for a missing column throws
     * SQLException.
     */
    private EventoFilaReinf buildEventoFilaReinfFromResultSet(ResultSet rs) throws Exception {
        EventoFilaReinf eventoFilaReinf = new EventoFilaReinf();
        eventoFilaReinf.setAcao(rs.getString("ACAO"));
        eventoFilaReinf.setChave(rs.getString("CHAVE"));
        eventoFilaReinf.setChaveEvento(rs.getString("CHAVEEVENTO"));
        eventoFilaReinf.setCodEmp(rs.getBigDecimal("CODEMP"));
        eventoFilaReinf.setCodRetorno(rs.getBigDecimal("CODRETORNO"));
        eventoFilaReinf.setCodUsuInc(rs.getBigDecimal("CODUSUINC"));
        // TipoEvento is set here from DESCREVT and set again further down from TIPOEVENTO, so the
        // TIPOEVENTO value is the one the object keeps.
        eventoFilaReinf.setTipoEvento(rs.getString("DESCREVT"));
        eventoFilaReinf.setDhInc(rs.getTimestamp("DHINC"));
        eventoFilaReinf.setDhProc(rs.getTimestamp("DHPROC"));
        eventoFilaReinf.setFimValid(rs.getTimestamp("FIMVALID"));
        eventoFilaReinf.setIndApuracao(rs.getBigDecimal("INDAPURACAO"));
        eventoFilaReinf.setIndRetif(rs.getBigDecimal("INDRETIF"));
        eventoFilaReinf.setIniValid(rs.getTimestamp("INIVALID"));
        // Each CLOB column is first tested for SQL NULL through getClob, so a null column stays
        // null; otherwise the content is read back with getString.
        eventoFilaReinf.setMsg(rs.getClob("MSG") == null ? null : rs.getString("MSG"));
        eventoFilaReinf.setNroProtLote(rs.getString("NROPROTLOTE"));
        eventoFilaReinf.setNrRecibo(rs.getString("NRORECIBO"));
        eventoFilaReinf.setNulote(rs.getBigDecimal("NULOTE"));
        eventoFilaReinf.setOrigem(rs.getString("ORIGEM"));
        eventoFilaReinf.setReferencia(rs.getTimestamp("REFERENCIA"));
        eventoFilaReinf.setSeqEvento(rs.getBigDecimal("SEQEVENTO"));
        eventoFilaReinf.setSequencia(rs.getBigDecimal("SEQUENCIA"));
        eventoFilaReinf.setSituacao(rs.getString("SITUACAO"));
        eventoFilaReinf.setTipoEvento(rs.getString("TIPOEVENTO"));
        eventoFilaReinf.setTpAmb(rs.getBigDecimal("TPAMB"));
        eventoFilaReinf.setVerProc(rs.getString("VERPROC"));
        eventoFilaReinf.setXmlEvento(rs.getClob("XMLEVENTO") == null ? null : rs.getString("XMLEVENTO"));
        eventoFilaReinf.setXmlRetorno(rs.getClob("XMLRETORNO") == null ? null : rs.getString("XMLRETORNO"));
        // A null VERSAOLAYOUT becomes zero through getValueOrZero, so callers always get a number
        // for the layout version.
        eventoFilaReinf.setVersaoLayout(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VERSAOLAYOUT")));
        return eventoFilaReinf;
    }

    /**
     * Upserts the EvtFilaReinf entity for fila. The primary key is taken from the dynamic VO that
     * fila builds; when an entity with that key is found it is updated from fila and saved,
     * otherwise a fresh VO is created. The VO that was saved or created is returned.
     */
    public EntityVO merge(EventoFilaReinf fila) throws Exception {
        EntityVO eVO = null;
        boolean exists = false;
        try {
            // PKNullElementError, raised when part of the key is null, and FinderException, raised
            // when no entity matches, both leave exists false and send the call down the create
            // path; any other exception propagates to the caller.
            EntityPrimaryKey key = getDwf().getDAOInstance("EvtFilaReinf").getPrimaryKeyFromValueObject(fila.buildDynamicVO());
            eVO = getDwf().findEntityByPrimaryKeyAsVO("EvtFilaReinf", key);
            // Reached only when the lookup returned without throwing, so exists true always means
            // eVO holds the stored entity.
            exists = true;
        } catch (PKNullElementError e) {
        } catch (FinderException e) {
        }
        if (exists) {
            // The found VO is handed to buildEntityVO so fila's values are applied on top of the
            // stored entity instead of on a blank one.
            eVO = fila.buildEntityVO(eVO);
            getDwf().saveEntity("EvtFilaReinf", eVO);
        } else {
            eVO = fila.buildEntityVO();
            getDwf().createEntity("EvtFilaReinf", eVO);
        }
        return eVO;
    }

    /**
     * Only the keys of eventosExcecao are tested against each event's getChaveEvento; its values
     * are ignored. Every other event gets the new situation code and lot number and is persisted
     * with one merge call. Example: three events with one key listed produce two merges.
     */
    public void mudaSituacaoEventos(Collection<EventoFilaReinf> eventos,
                                    Map<String, Object> eventosExcecao, SituacaoEvento situacao, BigDecimal nuLote) throws Exception {
        for (EventoFilaReinf eventoFila : eventos) {
            if (!eventosExcecao.containsKey(eventoFila.getChaveEvento())) {
                eventoFila.setSituacao(situacao.getSituacao());
                eventoFila.setNulote(nuLote);
                merge(eventoFila);
            }
        }
    }

    /**
     * Same filtering as mudaSituacaoEventos, but the lot number already on each event is left
     * untouched and only the situation changes.
     */
    public void mudaSituacaoEventosComErro(Collection<EventoFilaReinf> eventos,
                                           Map<String, Object> eventosExcecao, SituacaoEvento situacao) throws Exception {
        for (EventoFilaReinf eventoFila : eventos) {
            if (!eventosExcecao.containsKey(eventoFila.getChaveEvento())) {
                eventoFila.setSituacao(situacao.getSituacao());
                merge(eventoFila);
            }
        }
    }

    /**
     * Returns the queue row with this CHAVEEVENTO, or null when none exists.
     */
    public EventoFilaReinf getEventoFromChave(final String chaveEvento) throws Exception {
        NativeSql queGetEvento = null;
        ResultSet rset = null;
        try {
            queGetEvento = new NativeSql(getJdbc());
            queGetEvento.appendSql("SELECT E.* FROM EVTFILAREINF E WHERE E.CHAVEEVENTO = ?");
            // At most one row is fetched; if several rows shared the key, which one comes back is
            // left to the database.
            queGetEvento.setMaxRows(1);
            queGetEvento.addParameter(chaveEvento);
            rset = queGetEvento.executeQuery();

            return rset.next() ? buildEventoFilaReinfFromResultSet(rset) : null;
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queGetEvento);
        }
    }

    /**
     * Looks only at R2099 rows of the given lot and returns the first one, or null when the lot
     * has none.
     */
    public EventoFilaReinf getEventoFromNuLote(final BigDecimal nuLote) throws Exception {
        NativeSql queGetEvento = null;
        ResultSet rset = null;
        try {
            queGetEvento = new NativeSql(getJdbc());
            queGetEvento.appendSql("SELECT E.* FROM EVTFILAREINF E WHERE E.NULOTE = ? AND E.TIPOEVENTO = ?");
            queGetEvento.setMaxRows(1);
            queGetEvento.addParameter(nuLote);
            queGetEvento.addParameter("R2099");
            rset = queGetEvento.executeQuery();

            return rset.next() ? buildEventoFilaReinfFromResultSet(rset) : null;
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queGetEvento);
        }
    }


    /**
     * Distinct companies having queue rows in situation P, sorted by CODEMP. An empty list makes
     * getEventosAhProcessarReinf build an empty package without running the main query.
     */
    private List<BigDecimal> getListCodEmp() throws Exception {
        List<BigDecimal> listCodEmp = new ArrayList<BigDecimal>();

        NativeSql queGetEmpresas = null;
        ResultSet rs = null;
        try {
            StringBuffer strQuery = new StringBuffer();
            strQuery.append(" SELECT DISTINCT EF.CODEMP FROM EVTFILAREINF EF WHERE EF.SITUACAO = :SITUACAO ORDER BY CODEMP ");

            queGetEmpresas = new NativeSql(getJdbc());
            queGetEmpresas.appendSql(strQuery.toString());
            // The situation is hard-wired to P here rather than taken from SituacaoEvento.
            queGetEmpresas.setNamedParameter("SITUACAO", "P");

            rs = queGetEmpresas.executeQuery();
            while (rs.next()) {
                listCodEmp.add(rs.getBigDecimal("CODEMP"));
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
            NativeSql.releaseResources(queGetEmpresas);
        }

        return listCodEmp;
    }

    /**
     * Status-only overload: no receipt and no summary. Since getQueryUpdate compares the version
     * only when a summary is present, version may be null on this path.
     */
    public void updateStatusEvent(final EventoFilaReinf evtFila, final String status, final String version) throws Exception {
        updateStatusEvent(evtFila, status, version, null, null);
    }

    /**
     * Writes status, receipt, message, XMLs and, when resumoEvento is given, its totals into the
     * source table named by evtFila.getOrigem, in a transaction of its own.
     */
    public void updateStatusEvent(final EventoFilaReinf evtFila, String status, final String version, final String nroRecibo, final ResumoEvento resumoEvento) throws Exception {
        // Contributor-removal events are skipped entirely, so no source table row is written for
        // them.
        if (ReinfInternalUtils.isRemocaoContribuinte(evtFila)) {
            return;
        }

        ReinfService.getInstance().printFromDebug(String.format("Atualizando status do evento = [%s], status = [%s], nroRecibo = [%s]", evtFila.getChaveEvento(), status, nroRecibo));
        // Status mapping before the write: Finalizado_com_Erro or Erro_Validacao become A,
        // Aguardando_Processamento becomes E, Iniciado returns without writing, and any other code
        // is written as received.
        if (Arrays.asList(SituacaoEvento.Finalizado_com_Erro.getSituacao(), SituacaoEvento.Erro_Validacao.getSituacao()).contains(status)) {
            status = "A";
        } else if (SituacaoEvento.Aguardando_Processamento.getSituacao().equals(status)) {
            status = "E"; // Evento Eviado

        } else if (SituacaoEvento.Iniciado.getSituacao().equals(status)) {
            return;
        }
        // A final copy is required because the anonymous TXBlock below captures it, and status
        // itself was reassigned above.
        final String finalStatus = status;

        JapeSession.SessionHandle hnd = null;
        try {
            // The update runs inside execEnsuringTX on a freshly opened session handle, closed in
            // the outer finally.
            hnd = JapeSession.open();
            hnd.execEnsuringTX(new JapeSession.TXBlock() {
                public void doWithTx() throws Exception {
                    JdbcWrapper jdbcWrapper = null;
                    NativeSql queUpdate = null;
                    try {
                        // The wrapper comes from the DWF facade rather than the DAO's getJdbc; its
                        // session is opened here and closed in the finally block only after the
                        // statement has been released.
                        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                        jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                        jdbcWrapper.openSession();

                        // Building the statement with this wrapper keeps the update on the session
                        // opened just above.
                        queUpdate = getQueryUpdate(jdbcWrapper, evtFila, finalStatus, version, nroRecibo, resumoEvento);
                        queUpdate.executeUpdate();
                    } finally {
                        NativeSql.releaseResources(queUpdate);
                        JdbcWrapper.closeSession(jdbcWrapper);
                    }
                }
            });
        } catch (final Exception ignored) {
            System.out.println(ignored.getMessage());
            // Failures are printed to standard output with their stack trace and not rethrown, so
            // a caller cannot tell from this method whether the row was updated.
            ignored.printStackTrace();
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Updates the TRIFEP row of a closing event. It applies the same status mapping as
     * updateStatusEvent, but takes the status from the event itself, stores the lot's XMLs, runs
     * on the DAO's own connection without opening a transaction, and lets errors propagate.
     */
    public void updateStatusEventFechamento(final EventoFilaReinf evtFila,
                                            final EventoLoteReinf evtLote)
            throws Exception {
        ReinfService.getInstance().printFromDebug(String.format("Atualizando status do evento = [%s], status = [%s], nroRecibo = [%s]", evtFila.getChaveEvento(), evtFila.getSituacao(), evtFila.getNrRecibo()));
        String status = evtFila.getSituacao();

        NativeSql queUpdate = null;
        try {
            if (Arrays.asList(SituacaoEvento.Finalizado_com_Erro.getSituacao(), SituacaoEvento.Erro_Validacao.getSituacao()).contains(status)) {
                status = "A";
            } else if (SituacaoEvento.Aguardando_Processamento.getSituacao().equals(status)) {
                status = "E"; // Evento Eviado
            } else if (SituacaoEvento.Iniciado.getSituacao().equals(status)) {
                // Returning here skips the update; the finally block still runs, with queUpdate
                // still null.
                return;
            }

            // The mapped status is passed down explicitly, so the situation stored on evtFila
            // itself is not changed.
            queUpdate = getQueryUpdateFechamento(evtFila, evtLote, status);
            queUpdate.executeUpdate();
        } finally {
            NativeSql.releaseResources(queUpdate);
        }
    }

    /**
     * Stores the totals of a closing return in one transaction, chosen by version string. From
     * 1_05_00 on only the R2055 totals are written; from 1_03_02 on, TRIRES plus the R2010, R2020,
     * R2040, R2050 and R2060 tables; before that, TRIRES plus R2010, R2020, R2050 and R2060.
     * Strings compare character by character: 1_04_00 is below 1_05_00 and above 1_03_02, so it
     * takes the middle branch.
     */
    public void updateDadosResumoFechamento(final EventoFilaReinf evtFila,
                                            final ResumoEvento resumoEvento,
                                            final String version)
            throws Exception {
        ReinfService.getInstance().printFromDebug(String.format("Atualizando resumo do fechamento = [%s], status = [%s], nroRecibo = [%s]", evtFila.getChaveEvento(), evtFila.getSituacao(), evtFila.getNrRecibo()));

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execEnsuringTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    // resumoEvento must be the summary class of the branch taken, because each
                    // helper below casts it and a mismatch throws ClassCastException.
                    if (version.compareTo("1_05_00") >= 0) {
                        updateDadosResumoR2055V010500(evtFila, resumoEvento);
                    } else if (version.compareTo("1_03_02") >= 0) {
                        // TRIRES is written first, then the per-event summary tables, all in the
                        // same transaction.
                        updateDadosResumo(evtFila, resumoEvento, version);
                        updateDadosResumoR2010V010302(evtFila, resumoEvento);
                        updateDadosResumoR2020V010302(evtFila, resumoEvento);
                        updateDadosResumoR2040V010302(evtFila, resumoEvento);
                        updateDadosResumoR2050V010302(evtFila, resumoEvento);
                        updateDadosResumoR2060V010302(evtFila, resumoEvento);
                    } else {
                        updateDadosResumo(evtFila, resumoEvento, version);
                        updateDadosResumoR2010(evtFila, resumoEvento);
                        updateDadosResumoR2020(evtFila, resumoEvento);
                        updateDadosResumoR2050(evtFila, resumoEvento);
                        updateDadosResumoR2060(evtFila, resumoEvento);
                    }
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Writes processing time, event id, base receipt number and the existence flag into TRIRES for
     * the company, reference date and environment, narrowed to the event's sequence only when it
     * has one.
     */
    private void updateDadosResumo(EventoFilaReinf evtFila, ResumoEvento resumoEvento, String version) throws Exception {
        NativeSql queUpdate = null;
        try {
            StringBuffer sbQueryUpdate = new StringBuffer();
            sbQueryUpdate.append("UPDATE ");
            sbQueryUpdate.append(" TRIRES ");
            sbQueryUpdate.append(" SET ");
            sbQueryUpdate.append("   DHPROCESS = :DHPROCESS ");
            sbQueryUpdate.append("  ,IDEV = :IDEV ");
            sbQueryUpdate.append("  ,NRRECARQBASE = :NRRECARQBASE ");
            sbQueryUpdate.append("  ,INDEXISTINFO = :INDEXISTINFO ");
            sbQueryUpdate.append(" WHERE CODEMP = :CODEMP ");
            sbQueryUpdate.append(" 	AND DTREF = :DTREF ");
            sbQueryUpdate.append(" 	AND TPAMB = :TPAMB ");

            // This condition and the parameter binding near the end are guarded by the same null
            // test; they have to change together so that every placeholder in the SQL gets a
            // value.
            if (evtFila.getSequencia() != null) {
                sbQueryUpdate.append(" 	AND SEQUENCIA = :SEQUENCIA ");
            }

            queUpdate = new NativeSql(getJdbc());
            queUpdate.appendSql(sbQueryUpdate.toString());

            queUpdate.setNamedParameter("CODEMP", evtFila.getCodEmp());
            queUpdate.setNamedParameter("DTREF", evtFila.getReferencia());
            // TPAMB is bound as the BigDecimal's toString text, matching the text binding used by
            // the other update methods.
            queUpdate.setNamedParameter("TPAMB", evtFila.getTpAmb().toString());

            // From 1_03_02 on, the summary must be a ResumoEventoR2099V010302, before that a
            // ResumoEventoR2099; the other type throws ClassCastException.
            if (version.compareTo("1_03_02") >= 0) {
                queUpdate.setNamedParameter("DHPROCESS", ((ResumoEventoR2099V010302) resumoEvento).getDhProcessamento());
                queUpdate.setNamedParameter("IDEV", ((ResumoEventoR2099V010302) resumoEvento).getIdEvento());
                queUpdate.setNamedParameter("NRRECARQBASE", ((ResumoEventoR2099V010302) resumoEvento).getNrRecArqBase());
                queUpdate.setNamedParameter("INDEXISTINFO", ((ResumoEventoR2099V010302) resumoEvento).getIndExistInfo());
            } else {
                queUpdate.setNamedParameter("DHPROCESS", ((ResumoEventoR2099) resumoEvento).getDhProcessamento());
                queUpdate.setNamedParameter("IDEV", ((ResumoEventoR2099) resumoEvento).getIdEvento());
                queUpdate.setNamedParameter("NRRECARQBASE", ((ResumoEventoR2099) resumoEvento).getNrRecArqBase());
                queUpdate.setNamedParameter("INDEXISTINFO", ((ResumoEventoR2099) resumoEvento).getIndExistInfo());
            }

            if (evtFila.getSequencia() != null) {
                queUpdate.setNamedParameter("SEQUENCIA", evtFila.getSequencia());
            }

            // A single UPDATE, not batched; zero matching rows is not treated as an error.
            queUpdate.executeUpdate();
        } finally {
            NativeSql.releaseResources(queUpdate);
        }
    }

    /**
     * Copies the five retention totals of each R2010 summary entry into TRIRCSTRES, matching rows
     * by company, reference date, environment and CNPJPRESTADOR. Nothing runs when the list is
     * empty.
     */
    private void updateDadosResumoR2010(EventoFilaReinf evtFila, ResumoEvento resumoEvento) throws Exception {
        List<ResumoEventoR2010> listResumoEvento2010 = ((ResumoEventoR2099) resumoEvento).getListResumoEvento2010();
        if (!listResumoEvento2010.isEmpty()) {
            NativeSql queUpdate = null;
            try {
                StringBuffer sbQueryUpdate = new StringBuffer();
                sbQueryUpdate.append("UPDATE ");
                sbQueryUpdate.append(" TRIRCSTRES ");
                sbQueryUpdate.append(" SET ");
                sbQueryUpdate.append("   VLRTOTALBASERETRET = :VLRTOTALBASERETRET ");
                sbQueryUpdate.append("  ,VLRTOTALRETPRINCRET = :VLRTOTALRETPRINCRET ");
                sbQueryUpdate.append("  ,VLRTOTALRETADICRET = :VLRTOTALRETADICRET ");
                sbQueryUpdate.append("  ,VLRTOTALNRETPRINCRET = :VLRTOTALNRETPRINCRET ");
                sbQueryUpdate.append("  ,VLRTOTALNRETADICRET = :VLRTOTALNRETADICRET ");
                sbQueryUpdate.append(" WHERE CODEMP = :CODEMP ");
                sbQueryUpdate.append(" 	AND DTREF = :DTREF ");
                sbQueryUpdate.append(" 	AND TPAMB = :TPAMB ");
                sbQueryUpdate.append(" 	AND CNPJPRESTADOR = :CNPJPRESTADOR ");
                // When the event has no sequence, the bound null makes the second test true, so
                // rows of every sequence match; otherwise only that sequence does. Example:
                // sequence 3 touches only rows with SEQUENCIA 3.
                sbQueryUpdate.append(" 	AND (SEQUENCIA = :SEQUENCIA OR :SEQUENCIA IS NULL) ");

                queUpdate = new NativeSql(getJdbc());
                queUpdate.appendSql(sbQueryUpdate.toString());
                // One statement is reused for every entry; rows are queued with addBatch and
                // flushBatchTail after the loop sends whatever is still queued.
                queUpdate.setReuseStatements(true);
                queUpdate.setBatchUpdateSize(1000);

                for (ResumoEventoR2010 resumoEventoR2010 : listResumoEvento2010) {
                    queUpdate.setNamedParameter("VLRTOTALBASERETRET", resumoEventoR2010.getVlrTotalBaseRet());
                    queUpdate.setNamedParameter("VLRTOTALRETPRINCRET", resumoEventoR2010.getVlrTotalRetPrinc());
                    queUpdate.setNamedParameter("VLRTOTALRETADICRET", resumoEventoR2010.getVlrTotalRetAdic());
                    queUpdate.setNamedParameter("VLRTOTALNRETPRINCRET", resumoEventoR2010.getVlrTotalNRetPrinc());
                    queUpdate.setNamedParameter("VLRTOTALNRETADICRET", resumoEventoR2010.getVlrTotalNRetAdic());

                    // The row keys are set again on each pass, so every queued row carries the
                    // full parameter set.
                    queUpdate.setNamedParameter("CODEMP", evtFila.getCodEmp());
                    queUpdate.setNamedParameter("DTREF", evtFila.getReferencia());
                    queUpdate.setNamedParameter("TPAMB", evtFila.getTpAmb().toString());
                    queUpdate.setNamedParameter("CNPJPRESTADOR", resumoEventoR2010.getCnpjPrestador());
                    queUpdate.setNamedParameter("SEQUENCIA", evtFila.getSequencia());

                    queUpdate.addBatch();
                }

                // Without this call the entries added since the last batch execution would not
                // reach the table.
                queUpdate.flushBatchTail();
            } finally {
                NativeSql.releaseResources(queUpdate);
            }
        }
    }

    /**
     * Same pattern as the R2010 method, for TRIRCSPRES, with each row matched by the tomador's
     * inscription type and number.
     */
    private void updateDadosResumoR2020(EventoFilaReinf evtFila, ResumoEvento resumoEvento) throws Exception {
        List<ResumoEventoR2020> listResumoEvento2020 = ((ResumoEventoR2099) resumoEvento).getListResumoEvento2020();
        if (!listResumoEvento2020.isEmpty()) {
            NativeSql queUpdate = null;
            try {
                StringBuffer sbQueryUpdate = new StringBuffer();
                sbQueryUpdate.append("UPDATE ");
                sbQueryUpdate.append(" TRIRCSPRES ");
                sbQueryUpdate.append(" SET ");
                sbQueryUpdate.append("   VLRTOTALBASERETRET = :VLRTOTALBASERETRET ");
                sbQueryUpdate.append("  ,VLRTOTALRETPRINCRET = :VLRTOTALRETPRINCRET ");
                sbQueryUpdate.append("  ,VLRTOTALRETADICRET = :VLRTOTALRETADICRET ");
                sbQueryUpdate.append("  ,VLRTOTALNRETPRINCRET = :VLRTOTALNRETPRINCRET ");
                sbQueryUpdate.append("  ,VLRTOTALNRETADICRET = :VLRTOTALNRETADICRET ");
                sbQueryUpdate.append(" WHERE CODEMP = :CODEMP ");
                sbQueryUpdate.append(" 	AND DTREF = :DTREF ");
                sbQueryUpdate.append(" 	AND TPAMB = :TPAMB ");
                sbQueryUpdate.append(" 	AND TPINSCTOMADOR = :TPINSCTOMADOR ");
                sbQueryUpdate.append(" 	AND NRINSCTOMADOR = :NRINSCTOMADOR ");
                sbQueryUpdate.append(" 	AND (SEQUENCIA = :SEQUENCIA OR :SEQUENCIA IS NULL) ");

                queUpdate = new NativeSql(getJdbc());
                queUpdate.appendSql(sbQueryUpdate.toString());
                queUpdate.setReuseStatements(true);
                queUpdate.setBatchUpdateSize(1000);

                for (ResumoEventoR2020 resumoEventoR2020 : listResumoEvento2020) {
                    queUpdate.setNamedParameter("VLRTOTALBASERETRET", resumoEventoR2020.getVlrTotalBaseRet());
                    queUpdate.setNamedParameter("VLRTOTALRETPRINCRET", resumoEventoR2020.getVlrTotalRetPrinc());
                    queUpdate.setNamedParameter("VLRTOTALRETADICRET", resumoEventoR2020.getVlrTotalRetAdic());
                    queUpdate.setNamedParameter("VLRTOTALNRETPRINCRET", resumoEventoR2020.getVlrTotalNRetPrinc());
                    queUpdate.setNamedParameter("VLRTOTALNRETADICRET", resumoEventoR2020.getVlrTotalNRetAdic());

                    queUpdate.setNamedParameter("CODEMP", evtFila.getCodEmp());
                    queUpdate.setNamedParameter("DTREF", evtFila.getReferencia());
                    queUpdate.setNamedParameter("TPAMB", evtFila.getTpAmb().toString());
                    queUpdate.setNamedParameter("TPINSCTOMADOR", resumoEventoR2020.getTpInscTomador());
                    queUpdate.setNamedParameter("NRINSCTOMADOR", resumoEventoR2020.getNrInscTomador());
                    queUpdate.setNamedParameter("SEQUENCIA", evtFila.getSequencia());

                    queUpdate.addBatch();
                }

                queUpdate.flushBatchTail();
            } finally {
                NativeSql.releaseResources(queUpdate);
            }
        }
    }

    /**
     * Writes R2050 totals into TRICPPRRES. SEQEVENTO is always bound to 1, so only rows with
     * SEQEVENTO 1 are touched. The keys do not vary between entries, so each entry updates the
     * same rows and a later entry replaces the values written by an earlier one.
     */
    private void updateDadosResumoR2050(EventoFilaReinf evtFila, ResumoEvento resumoEvento) throws Exception {
        List<ResumoEventoR2050> listResumoEvento2050 = ((ResumoEventoR2099) resumoEvento).getListResumoEvento2050();
        if (!listResumoEvento2050.isEmpty()) {
            NativeSql queUpdate = null;
            try {
                StringBuffer sbQueryUpdate = new StringBuffer();
                sbQueryUpdate.append("UPDATE ");
                sbQueryUpdate.append(" TRICPPRRES ");
                sbQueryUpdate.append(" SET ");
                sbQueryUpdate.append("   VLRCPAPURRET = :VLRCPAPURRET ");
                sbQueryUpdate.append("  ,VLRRATAPURRET = :VLRRATAPURRET ");
                sbQueryUpdate.append("  ,VLRSENARAPURRET = :VLRSENARAPURRET ");
                sbQueryUpdate.append("  ,VLRCPSUSPTOTALRET = :VLRCPSUSPTOTALRET ");
                sbQueryUpdate.append("  ,VLRRATSUSPTOTALRET = :VLRRATSUSPTOTALRET ");
                sbQueryUpdate.append("  ,VLRSENARSUSPTOTALRET = :VLRSENARSUSPTOTALRET ");
                sbQueryUpdate.append(" WHERE CODEMP = :CODEMP ");
                sbQueryUpdate.append(" 	AND DTREF = :DTREF ");
                sbQueryUpdate.append(" 	AND TPAMB = :TPAMB ");
                sbQueryUpdate.append(" 	AND SEQEVENTO = :SEQEVENTO ");
                sbQueryUpdate.append(" 	AND (SEQUENCIA = :SEQUENCIA OR :SEQUENCIA IS NULL) ");

                queUpdate = new NativeSql(getJdbc());
                queUpdate.appendSql(sbQueryUpdate.toString());
                queUpdate.setReuseStatements(true);
                queUpdate.setBatchUpdateSize(1000);

                for (ResumoEventoR2050 resumoEventoR2050 : listResumoEvento2050) {
                    queUpdate.setNamedParameter("VLRCPAPURRET", resumoEventoR2050.getVlrCpApur());
                    queUpdate.setNamedParameter("VLRRATAPURRET", resumoEventoR2050.getVlrRatApur());
                    queUpdate.setNamedParameter("VLRSENARAPURRET", resumoEventoR2050.getVlrSenarApur());
                    queUpdate.setNamedParameter("VLRCPSUSPTOTALRET", resumoEventoR2050.getVlrCpSuspTotal());
                    queUpdate.setNamedParameter("VLRRATSUSPTOTALRET", resumoEventoR2050.getVlrRatSuspTotal());
                    queUpdate.setNamedParameter("VLRSENARSUSPTOTALRET", resumoEventoR2050.getVlrSenarSuspTotal());

                    queUpdate.setNamedParameter("CODEMP", evtFila.getCodEmp());
                    queUpdate.setNamedParameter("DTREF", evtFila.getReferencia());
                    queUpdate.setNamedParameter("TPAMB", evtFila.getTpAmb().toString());
                    queUpdate.setNamedParameter("SEQEVENTO", BigDecimal.ONE);
                    queUpdate.setNamedParameter("SEQUENCIA", evtFila.getSequencia());

                    queUpdate.addBatch();
                }

                queUpdate.flushBatchTail();
            } finally {
                NativeSql.releaseResources(queUpdate);
            }
        }
    }

    /**
     * Writes the two R2060 totals into TRICPRBRES, one row set per CODRECEITA of each entry.
     */
    private void updateDadosResumoR2060(EventoFilaReinf evtFila, ResumoEvento resumoEvento) throws Exception {
        List<ResumoEventoR2060> listResumoEvento2060 = ((ResumoEventoR2099) resumoEvento).getListResumoEvento2060();
        if (!listResumoEvento2060.isEmpty()) {
            NativeSql queUpdate = null;
            try {
                StringBuffer sbQueryUpdate = new StringBuffer();
                sbQueryUpdate.append("UPDATE ");
                sbQueryUpdate.append(" TRICPRBRES ");
                sbQueryUpdate.append(" SET ");
                sbQueryUpdate.append("   VLRCPAPURTOTALRET = :VLRCPAPURTOTALRET ");
                sbQueryUpdate.append("  ,VLRCPRBSUSPTOTALRET = :VLRCPRBSUSPTOTALRET ");
                sbQueryUpdate.append(" WHERE CODEMP = :CODEMP ");
                sbQueryUpdate.append(" 	AND DTREF = :DTREF ");
                sbQueryUpdate.append(" 	AND TPAMB = :TPAMB ");
                sbQueryUpdate.append(" 	AND CODRECEITA = :CODRECEITA ");
                sbQueryUpdate.append(" 	AND (SEQUENCIA = :SEQUENCIA OR :SEQUENCIA IS NULL) ");

                queUpdate = new NativeSql(getJdbc());
                queUpdate.appendSql(sbQueryUpdate.toString());
                queUpdate.setReuseStatements(true);
                queUpdate.setBatchUpdateSize(1000);

                for (ResumoEventoR2060 resumoEventoR2060 : listResumoEvento2060) {
                    queUpdate.setNamedParameter("VLRCPAPURTOTALRET", resumoEventoR2060.getVlrCpApurTotal());
                    queUpdate.setNamedParameter("VLRCPRBSUSPTOTALRET", resumoEventoR2060.getVlrCprbSuspTotal());

                    queUpdate.setNamedParameter("CODEMP", evtFila.getCodEmp());
                    queUpdate.setNamedParameter("DTREF", evtFila.getReferencia());
                    queUpdate.setNamedParameter("TPAMB", evtFila.getTpAmb().toString());
                    queUpdate.setNamedParameter("CODRECEITA", resumoEventoR2060.getCodReceita());
                    queUpdate.setNamedParameter("SEQUENCIA", evtFila.getSequencia());

                    queUpdate.addBatch();
                }

                queUpdate.flushBatchTail();
            } finally {
                NativeSql.releaseResources(queUpdate);
            }
        }
    }

    /**
     * Layout 1_03_02 variant for TRIRCSTRES: the base total plus two contribution sums computed by
     * preencherParametrosTotalizadoresR2010V010302, which also binds the prestador CNPJ used as
     * the row key.
     */
    private void updateDadosResumoR2010V010302(EventoFilaReinf evtFila, ResumoEvento resumoEvento) throws Exception {
        List<ResumoEventoR2010V010302> listResumoEventoR2010V010302 = ((ResumoEventoR2099V010302) resumoEvento).getListResumoEventoR2010V010302();
        if (!listResumoEventoR2010V010302.isEmpty()) {
            NativeSql queUpdate = null;
            try {
                StringBuffer sbQueryUpdate = new StringBuffer();
                sbQueryUpdate.append("UPDATE ");
                sbQueryUpdate.append(" TRIRCSTRES ");
                sbQueryUpdate.append(" SET ");
                sbQueryUpdate.append("   VLRTOTALBASERETRET = :VLRTOTALBASERETRET ");
                sbQueryUpdate.append("  ,VLRCRTOMRET = :VLRCRTOMRET ");
                sbQueryUpdate.append("  ,VLRCRTOMSUSPRET = :VLRCRTOMSUSPRET ");
                sbQueryUpdate.append(" WHERE CODEMP = :CODEMP ");
                sbQueryUpdate.append(" 	AND DTREF = :DTREF ");
                sbQueryUpdate.append(" 	AND TPAMB = :TPAMB ");
                // The placeholder is CNPJPRESTADORRET because that is the name the helper binds;
                // renaming one side alone leaves the WHERE clause without a value.
                sbQueryUpdate.append(" 	AND CNPJPRESTADOR = :CNPJPRESTADORRET ");
                sbQueryUpdate.append(" 	AND (SEQUENCIA = :SEQUENCIA OR :SEQUENCIA IS NULL) ");

                queUpdate = new NativeSql(getJdbc());
                queUpdate.appendSql(sbQueryUpdate.toString());
                queUpdate.setReuseStatements(true);
                queUpdate.setBatchUpdateSize(1000);

                for (ResumoEventoR2010V010302 resumoEventoR2010V010302 : listResumoEventoR2010V010302) {
                    // The helper binds the key and the three totals; the row keys common to every
                    // entry are set right after.
                    preencherParametrosTotalizadoresR2010V010302(queUpdate, resumoEventoR2010V010302);

                    queUpdate.setNamedParameter("CODEMP", evtFila.getCodEmp());
                    queUpdate.setNamedParameter("DTREF", evtFila.getReferencia());
                    queUpdate.setNamedParameter("TPAMB", evtFila.getTpAmb().toString());
                    queUpdate.setNamedParameter("SEQUENCIA", evtFila.getSequencia());

                    queUpdate.addBatch();
                }

                queUpdate.flushBatchTail();
            } finally {
                NativeSql.releaseResources(queUpdate);
            }
        }
    }

    /**
     * Layout 1_03_02 variant for TRIRCSPRES; the helper binds the tomador keys and all five totals
     * straight from each entry.
     */
    private void updateDadosResumoR2020V010302(EventoFilaReinf evtFila, ResumoEvento resumoEvento) throws Exception {
        List<ResumoEventoR2020V010302> listResumoEventoR2020V010302 = ((ResumoEventoR2099V010302) resumoEvento).getListResumoEventoR2020V010302();
        if (!listResumoEventoR2020V010302.isEmpty()) {
            NativeSql queUpdate = null;
            try {
                StringBuffer sbQueryUpdate = new StringBuffer();
                sbQueryUpdate.append("UPDATE ");
                sbQueryUpdate.append(" TRIRCSPRES ");
                sbQueryUpdate.append(" SET ");
                sbQueryUpdate.append("   VLRTOTALBASERETRET = :VLRTOTALBASERETRET ");
                sbQueryUpdate.append("  ,VLRTOTALRETPRINCRET = :VLRTOTALRETPRINCRET ");
                sbQueryUpdate.append("  ,VLRTOTALRETADICRET = :VLRTOTALRETADICRET ");
                sbQueryUpdate.append("  ,VLRTOTALNRETPRINCRET = :VLRTOTALNRETPRINCRET ");
                sbQueryUpdate.append("  ,VLRTOTALNRETADICRET = :VLRTOTALNRETADICRET ");
                sbQueryUpdate.append(" WHERE CODEMP = :CODEMP ");
                sbQueryUpdate.append(" 	AND DTREF = :DTREF ");
                sbQueryUpdate.append(" 	AND TPAMB = :TPAMB ");
                sbQueryUpdate.append(" 	AND TPINSCTOMADOR = :TPINSCTOMADOR ");
                sbQueryUpdate.append(" 	AND NRINSCTOMADOR = :NRINSCTOMADOR ");
                sbQueryUpdate.append(" 	AND (SEQUENCIA = :SEQUENCIA OR :SEQUENCIA IS NULL) ");

                queUpdate = new NativeSql(getJdbc());
                queUpdate.appendSql(sbQueryUpdate.toString());
                queUpdate.setReuseStatements(true);
                queUpdate.setBatchUpdateSize(1000);

                for (ResumoEventoR2020V010302 resumoEventoR2020V010302 : listResumoEventoR2020V010302) {
                    preencherParametrosTotalizadoresR2020V010302(queUpdate, resumoEventoR2020V010302);

                    queUpdate.setNamedParameter("CODEMP", evtFila.getCodEmp());
                    queUpdate.setNamedParameter("DTREF", evtFila.getReferencia());
                    queUpdate.setNamedParameter("TPAMB", evtFila.getTpAmb().toString());
                    queUpdate.setNamedParameter("SEQUENCIA", evtFila.getSequencia());

                    queUpdate.addBatch();
                }

                queUpdate.flushBatchTail();
            } finally {
                NativeSql.releaseResources(queUpdate);
            }
        }
    }

    /**
     * Writes the repass totals into TRIRRADRES keyed by CNPJASSOCDESP, taking values and key from
     * the first RRecRepAD item of each entry only.
     */
    private void updateDadosResumoR2040V010302(EventoFilaReinf evtFila, ResumoEvento resumoEvento) throws Exception {
        List<ResumoEventoR2040V010302> listResumoEventoR2040V010302 = ((ResumoEventoR2099V010302) resumoEvento).getListResumoEventoR2040V010302();
        if (!listResumoEventoR2040V010302.isEmpty()) {
            NativeSql queUpdate = null;
            try {
                StringBuffer sbQueryUpdate = new StringBuffer();
                sbQueryUpdate.append("UPDATE ");
                sbQueryUpdate.append(" TRIRRADRES ");
                sbQueryUpdate.append(" SET ");
                sbQueryUpdate.append("   VLRTOTALREPRET = :VLRTOTALREPRET ");
                sbQueryUpdate.append("  ,VLRTOTALRETRET = :VLRTOTALRETRET ");
                sbQueryUpdate.append("  ,VLRTOTALNRETRET = :VLRTOTALNRETRET ");
                sbQueryUpdate.append(" WHERE CODEMP = :CODEMP ");
                sbQueryUpdate.append(" 	AND DTREF = :DTREF ");
                sbQueryUpdate.append(" 	AND TPAMB = :TPAMB ");
                sbQueryUpdate.append(" 	AND CNPJASSOCDESP = :CNPJASSOCDESP ");
                sbQueryUpdate.append(" 	AND (SEQUENCIA = :SEQUENCIA OR :SEQUENCIA IS NULL) ");

                queUpdate = new NativeSql(getJdbc());
                queUpdate.appendSql(sbQueryUpdate.toString());
                queUpdate.setReuseStatements(true);
                queUpdate.setBatchUpdateSize(1000);

                for (ResumoEventoR2040V010302 resumoEventoR2040V010302 : listResumoEventoR2040V010302) {
                    // Each entry has to carry at least one item, because get(0) on an empty list
                    // throws IndexOutOfBoundsException.
                    RRecRepADV010302 rRecRepAD = resumoEventoR2040V010302.getListRRecRepADV010302().get(0);
                    queUpdate.setNamedParameter("VLRTOTALREPRET", rRecRepAD.getVlrTotalRep());
                    queUpdate.setNamedParameter("VLRTOTALRETRET", rRecRepAD.getVlrCRRecRepAD());
                    queUpdate.setNamedParameter("VLRTOTALNRETRET", rRecRepAD.getVlrCRRecRepADSusp());

                    queUpdate.setNamedParameter("CODEMP", evtFila.getCodEmp());
                    queUpdate.setNamedParameter("DTREF", evtFila.getReferencia());
                    queUpdate.setNamedParameter("TPAMB", evtFila.getTpAmb().toString());
                    queUpdate.setNamedParameter("CNPJASSOCDESP", rRecRepAD.getCnpjAssocDesp());
                    queUpdate.setNamedParameter("SEQUENCIA", evtFila.getSequencia());

                    queUpdate.addBatch();
                }

                queUpdate.flushBatchTail();
            } finally {
                NativeSql.releaseResources(queUpdate);
            }
        }
    }

    /**
     * Adds the first RComl item's amounts of each entry to the values already stored in TRICPPRRES
     * instead of replacing them.
     */
    private void updateDadosResumoR2050V010302(EventoFilaReinf evtFila, ResumoEvento resumoEvento) throws Exception {
        List<ResumoEventoR2050V010302> listResumoEventoR2050V010302 = ((ResumoEventoR2099V010302) resumoEvento).getListResumoEventoR2050V010302();
        if (!listResumoEventoR2050V010302.isEmpty()) {
            NativeSql queUpdate = null;
            try {
                StringBuffer sbQueryUpdate = new StringBuffer();
                sbQueryUpdate.append("UPDATE ");
                sbQueryUpdate.append(" TRICPPRRES ");
                sbQueryUpdate.append(" SET ");
                if (getJdbc().isOracle()) {
                    // NVL on Oracle and ISNULL on other databases treat a stored null as 0 before
                    // adding. Example: a stored null and two entries of 10 and 5 hitting the same
                    // row give 0 + 10, then 10 + 5 = 15.
                    sbQueryUpdate.append("   VLRCPAPURRET = NVL(VLRCPAPURRET, 0) + :VLRCPAPURRET ");
                    sbQueryUpdate.append("  ,VLRCPSUSPTOTALRET = NVL(VLRCPSUSPTOTALRET, 0) + :VLRCPSUSPTOTALRET ");
                } else {
                    sbQueryUpdate.append("   VLRCPAPURRET = ISNULL(VLRCPAPURRET, 0) + :VLRCPAPURRET ");
                    sbQueryUpdate.append("  ,VLRCPSUSPTOTALRET = ISNULL(VLRCPSUSPTOTALRET, 0) + :VLRCPSUSPTOTALRET ");
                }

                sbQueryUpdate.append(" WHERE CODEMP = :CODEMP ");
                sbQueryUpdate.append(" 	AND DTREF = :DTREF ");
                sbQueryUpdate.append(" 	AND TPAMB = :TPAMB ");
                sbQueryUpdate.append(" 	AND SEQEVENTO = :SEQEVENTO ");
                sbQueryUpdate.append(" 	AND (SEQUENCIA = :SEQUENCIA OR :SEQUENCIA IS NULL) ");

                queUpdate = new NativeSql(getJdbc());
                queUpdate.appendSql(sbQueryUpdate.toString());
                queUpdate.setReuseStatements(true);
                queUpdate.setBatchUpdateSize(1000);

                for (ResumoEventoR2050V010302 resumoEventoR2050V010302 : listResumoEventoR2050V010302) {
                    // Only the first RComl item of each entry is used; any further items of that
                    // entry are not added here.
                    RComlV010302 rComlV010302 = resumoEventoR2050V010302.getListRComlV010302().get(0);
                    queUpdate.setNamedParameter("VLRCPAPURRET", rComlV010302.getVlrCRComl());
                    queUpdate.setNamedParameter("VLRCPSUSPTOTALRET", rComlV010302.getVlrCRComlSusp());

                    queUpdate.setNamedParameter("CODEMP", evtFila.getCodEmp());
                    queUpdate.setNamedParameter("DTREF", evtFila.getReferencia());
                    queUpdate.setNamedParameter("TPAMB", evtFila.getTpAmb().toString());
                    queUpdate.setNamedParameter("SEQEVENTO", BigDecimal.ONE);
                    queUpdate.setNamedParameter("SEQUENCIA", evtFila.getSequencia());

                    queUpdate.addBatch();
                }

                queUpdate.flushBatchTail();
            } finally {
                NativeSql.releaseResources(queUpdate);
            }
        }
    }

    /**
     * Same accumulation as the R2050 1_03_02 variant, but into TRIAQPRRES, using the first RAquis
     * item of each entry; the WHERE clause matches rows by company, reference date and
     * environment.
     */
    private void updateDadosResumoR2055V010500(EventoFilaReinf evtFila, ResumoEvento resumoEvento) throws Exception {
        List<ResumoEventoR2055V010500> listResumoEventoR2055V010500 = ((ResumoEventoR2099V010500) resumoEvento).getListResumoEventoR2055V010500();
        if (!listResumoEventoR2055V010500.isEmpty()) {
            NativeSql queUpdate = null;

            try {
                StringBuffer sbQueryUpdate = new StringBuffer();
                sbQueryUpdate.append("UPDATE ");
                sbQueryUpdate.append(" TRIAQPRRES ");
                sbQueryUpdate.append(" SET ");
                if (getJdbc().isOracle()) {
                    sbQueryUpdate.append("   VLRCPAPURRET = NVL(VLRCPAPURRET, 0) + :VLRCPAPURRET ");
                    sbQueryUpdate.append("  ,VLRCPSUSPTOTALRET = NVL(VLRCPSUSPTOTALRET, 0) + :VLRCPSUSPTOTALRET ");
                } else {
                    sbQueryUpdate.append("   VLRCPAPURRET = ISNULL(VLRCPAPURRET, 0) + :VLRCPAPURRET ");
                    sbQueryUpdate.append("  ,VLRCPSUSPTOTALRET = ISNULL(VLRCPSUSPTOTALRET, 0) + :VLRCPSUSPTOTALRET ");
                }

                sbQueryUpdate.append(" WHERE CODEMP = :CODEMP ");
                sbQueryUpdate.append(" 	AND DTREF = :DTREF ");
                sbQueryUpdate.append(" 	AND TPAMB = :TPAMB ");

                queUpdate = new NativeSql(getJdbc());
                queUpdate.appendSql(sbQueryUpdate.toString());
                queUpdate.setReuseStatements(true);
                queUpdate.setBatchUpdateSize(1000);

                for (ResumoEventoR2055V010500 resumoEventoR2055V010500 : listResumoEventoR2055V010500) {
                    // As in the other first-item updates, an entry with an empty item list throws
                    // IndexOutOfBoundsException here.
                    RAquisV010500 rAquisV010500 = resumoEventoR2055V010500.getListRAquisV010500().get(0);
                    queUpdate.setNamedParameter("VLRCPAPURRET", rAquisV010500.getVlrCRAquis());
                    queUpdate.setNamedParameter("VLRCPSUSPTOTALRET", rAquisV010500.getVlrCRAquisSusp());

                    queUpdate.setNamedParameter("CODEMP", evtFila.getCodEmp());
                    queUpdate.setNamedParameter("DTREF", evtFila.getReferencia());
                    queUpdate.setNamedParameter("TPAMB", evtFila.getTpAmb().toString());
                    queUpdate.setNamedParameter("SEQEVENTO", BigDecimal.ONE);
                    queUpdate.setNamedParameter("SEQUENCIA", evtFila.getSequencia());

                    queUpdate.addBatch();
                }

                queUpdate.flushBatchTail();
            } finally {
                NativeSql.releaseResources(queUpdate);
            }
        }
    }

    /**
     * Overwrites the TRICPRBRES totals for each entry's CODRECEITA with the amounts of that
     * entry's first RCprb item.
     */
    private void updateDadosResumoR2060V010302(EventoFilaReinf evtFila, ResumoEvento resumoEvento) throws Exception {
        List<ResumoEventoR2060V010302> listResumoEventoR2060V010302 = ((ResumoEventoR2099V010302) resumoEvento).getListResumoEventoR2060V010302();
        if (!listResumoEventoR2060V010302.isEmpty()) {
            NativeSql queUpdate = null;
            try {
                StringBuffer sbQueryUpdate = new StringBuffer();
                sbQueryUpdate.append("UPDATE ");
                sbQueryUpdate.append(" TRICPRBRES ");
                sbQueryUpdate.append(" SET ");
                sbQueryUpdate.append("   VLRCPAPURTOTALRET = :VLRCPAPURTOTALRET ");
                sbQueryUpdate.append("  ,VLRCPRBSUSPTOTALRET = :VLRCPRBSUSPTOTALRET ");
                sbQueryUpdate.append(" WHERE CODEMP = :CODEMP ");
                sbQueryUpdate.append(" 	AND DTREF = :DTREF ");
                sbQueryUpdate.append(" 	AND TPAMB = :TPAMB ");
                sbQueryUpdate.append(" 	AND CODRECEITA = :CODRECEITA ");
                sbQueryUpdate.append(" 	AND (SEQUENCIA = :SEQUENCIA OR :SEQUENCIA IS NULL) ");

                queUpdate = new NativeSql(getJdbc());
                queUpdate.appendSql(sbQueryUpdate.toString());
                queUpdate.setReuseStatements(true);
                queUpdate.setBatchUpdateSize(1000);

                for (ResumoEventoR2060V010302 resumoEventoR2060V010302 : listResumoEventoR2060V010302) {
                    RCprbV010302 rCprbV010302 = resumoEventoR2060V010302.getListRCprbV010302().get(0);
                    queUpdate.setNamedParameter("VLRCPAPURTOTALRET", rCprbV010302.getVlrCRCPRB());
                    queUpdate.setNamedParameter("VLRCPRBSUSPTOTALRET", rCprbV010302.getVlrCRCPRBSusp());

                    queUpdate.setNamedParameter("CODEMP", evtFila.getCodEmp());
                    queUpdate.setNamedParameter("DTREF", evtFila.getReferencia());
                    queUpdate.setNamedParameter("TPAMB", evtFila.getTpAmb().toString());
                    queUpdate.setNamedParameter("CODRECEITA", rCprbV010302.getCrCprb());
                    queUpdate.setNamedParameter("SEQUENCIA", evtFila.getSequencia());

                    queUpdate.addBatch();
                }

                queUpdate.flushBatchTail();
            } finally {
                NativeSql.releaseResources(queUpdate);
            }
        }
    }

    /* Preencher parâmentros de Querys */
    private void preencherParametrosTotalizadoresR2010V010302(NativeSql query, ResumoEventoR2010V010302 resumoEventoR2010V010302) throws Exception {
        // Sums the contribution amount and its suspended counterpart only over InfoCRTom items
        // whose code is one of the two listed; other items are ignored. Example: listed items of
        // 100 and 40 plus an unlisted one of 7 give 140, and an empty list gives 0. A null amount
        // on a listed item makes add throw NullPointerException.
        BigDecimal vlrContribPrev = BigDecimal.ZERO;
        BigDecimal vlrContribPrevSuspensa = BigDecimal.ZERO;
        for (InfoCRTomV010302 infoCRTomV010302 : resumoEventoR2010V010302.getListInfoCRTom()) {
            if (Arrays.asList("114106", "116201").contains(infoCRTomV010302.getCrTom())) {
                vlrContribPrev = vlrContribPrev.add(infoCRTomV010302.getVlrCRTom());
                vlrContribPrevSuspensa = vlrContribPrevSuspensa.add(infoCRTomV010302.getVlrCRTomSusp());
            }
        }

        // Also binds CNPJPRESTADORRET, which both getQueryUpdate and updateDadosResumoR2010V010302
        // use as a placeholder.
        query.setNamedParameter("CNPJPRESTADORRET", resumoEventoR2010V010302.getCnpjPrestador());
        query.setNamedParameter("VLRTOTALBASERETRET", resumoEventoR2010V010302.getVlrTotalBaseRet());
        query.setNamedParameter("VLRCRTOMRET", vlrContribPrev);
        query.setNamedParameter("VLRCRTOMSUSPRET", vlrContribPrevSuspensa);
    }

    /* Preencher parâmentros de Querys */
    private void preencherParametrosTotalizadoresR2020V010302(NativeSql query, ResumoEventoR2020V010302 resumoEventoR2020V010302) throws Exception {
        // Binds values straight from the summary with no filtering; the names match the 1_03_02
        // R2020 block of getQueryUpdate and the WHERE and SET placeholders of
        // updateDadosResumoR2020V010302.
        query.setNamedParameter("TPINSCTOMADOR", resumoEventoR2020V010302.getTpInscTomador());
        query.setNamedParameter("NRINSCTOMADOR", resumoEventoR2020V010302.getNrInscTomador());
        query.setNamedParameter("VLRTOTALBASERETRET", resumoEventoR2020V010302.getVlrTotalBaseRet());
        query.setNamedParameter("VLRTOTALRETPRINCRET", resumoEventoR2020V010302.getVlrTotalRetPrinc());
        query.setNamedParameter("VLRTOTALRETADICRET", resumoEventoR2020V010302.getVlrTotalRetAdic());
        query.setNamedParameter("VLRTOTALNRETPRINCRET", resumoEventoR2020V010302.getVlrTotalNRetPrinc());
        query.setNamedParameter("VLRTOTALNRETADICRET", resumoEventoR2020V010302.getVlrTotalNRetAdic());
    }

    /* Preencher parâmentros de Querys */
    private void preencherParametrosTotalizadoresR2040V010302(NativeSql query, ResumoEventoR2040V010302 resumoEventoR2040V010302) throws Exception {
        // Three running sums, starting at zero, over the items whose receipt code equals the
        // single listed value.
        BigDecimal vlrTotalRepasse = BigDecimal.ZERO;
        BigDecimal vlrTotalRetencao = BigDecimal.ZERO;
        BigDecimal vlrTotalRetencaoNaoEfetuada = BigDecimal.ZERO;

        for (RRecRepADV010302 rRecRepADV010302 : resumoEventoR2040V010302.getListRRecRepADV010302()) {
            // Calling equals on the literal means an item with a null code is simply skipped
            // rather than throwing.
            if ("115102".equals(rRecRepADV010302.getCrRecRepAD())) {
                vlrTotalRepasse = vlrTotalRepasse.add(rRecRepADV010302.getVlrTotalRep());
                vlrTotalRetencao = vlrTotalRetencao.add(rRecRepADV010302.getVlrCRRecRepAD());
                vlrTotalRetencaoNaoEfetuada = vlrTotalRetencaoNaoEfetuada.add(rRecRepADV010302.getVlrCRRecRepADSusp());
            }
        }

        query.setNamedParameter("VLRTOTALREPRET", vlrTotalRepasse);
        query.setNamedParameter("VLRTOTALRETRET", vlrTotalRetencao);
        query.setNamedParameter("VLRTOTALNRETRET", vlrTotalRetencaoNaoEfetuada);
    }

    /* Preencher parâmentros de Querys */
    private void preencherParametrosTotalizadoresR2050V010302(NativeSql query, ResumoEventoR2050V010302 resumoEventoR2050V010302) throws Exception {
        // Same summing scheme as the R2010 helper, over items whose code is one of the six listed;
        // the result replaces the two R2050 columns in getQueryUpdate.
        BigDecimal vlrContribPrev = BigDecimal.ZERO;
        BigDecimal vlrContribPrevSuspensa = BigDecimal.ZERO;

        for (RComlV010302 rComlV010302 : resumoEventoR2050V010302.getListRComlV010302()) {
            if (Arrays.asList("121302", "164605", "165701", "121304", "164606", "165702").contains(rComlV010302.getCrComl())) {
                vlrContribPrev = vlrContribPrev.add(rComlV010302.getVlrCRComl());
                vlrContribPrevSuspensa = vlrContribPrevSuspensa.add(rComlV010302.getVlrCRComlSusp());
            }
        }

        query.setNamedParameter("VLRCPAPURRET", vlrContribPrev);
        query.setNamedParameter("VLRCPSUSPTOTALRET", vlrContribPrevSuspensa);
    }

    /* Preencher parâmentros de Querys */
    private void preencherParametrosTotalizadoresR2055V010500(NativeSql query, ResumoEventoR2055V010500 resumoEventoR2055V010500) throws Exception {
        // Same scheme over the ten listed codes; its result fills the two R2055 placeholders of
        // getQueryUpdate.
        BigDecimal vlrContribPrev = BigDecimal.ZERO;
        BigDecimal vlrContribPrevSuspensa = BigDecimal.ZERO;

        for (RAquisV010500 rAquisV010500 : resumoEventoR2055V010500.getListRAquisV010500()) {
            if (Arrays.asList("165601", "165602", "165603", "165604", "164603", "164604", "164607", "164608", "121306", "121307").contains(rAquisV010500.getCrAquis())) {
                vlrContribPrev = vlrContribPrev.add(rAquisV010500.getVlrCRAquis());
                vlrContribPrevSuspensa = vlrContribPrevSuspensa.add(rAquisV010500.getVlrCRAquisSusp());
            }
        }

        query.setNamedParameter("VLRCPAPURRET", vlrContribPrev);
        query.setNamedParameter("VLRCPSUSPTOTALRET", vlrContribPrevSuspensa);
    }

    /* Preencher parâmentros de Querys */
    private void preencherParametrosTotalizadoresR2060V010302(NativeSql query, ResumoEventoR2060V010302 resumoEventoR2060V010302) throws Exception {
        // Same scheme over the four listed codes; items with other codes add nothing, so an entry
        // with only unlisted codes binds zero for both totals.
        BigDecimal vlrContribPrevRecButa = BigDecimal.ZERO;
        BigDecimal vlrContribPrevSuspensa = BigDecimal.ZERO;

        for (RCprbV010302 rCprbV010302 : resumoEventoR2060V010302.getListRCprbV010302()) {
            if (Arrays.asList("298501", "298504", "298506", "299101").contains(rCprbV010302.getCrCprb())) {
                vlrContribPrevRecButa = vlrContribPrevRecButa.add(rCprbV010302.getVlrCRCPRB());
                vlrContribPrevSuspensa = vlrContribPrevSuspensa.add(rCprbV010302.getVlrCRCPRBSusp());
            }
        }

        query.setNamedParameter("VLRCPAPURTOTALRET", vlrContribPrevRecButa);
        query.setNamedParameter("VLRCPRBSUSPTOTALRET", vlrContribPrevSuspensa);
    }

    // Retorna os eventos relacionados a um evento anterior de envio. Ex: Se foi passado um R1000, vai buscar os
    //R2010 e R2020 (que estiverem pendentes de envio nesta mesma sequencia) relacionados.
    public Collection<EventoFilaReinf> getEventosRelacionados(EventoFilaReinf evento) throws SQLException, Exception {
        // Three cases, tested in order, each limited to rows of the same company, reference,
        // environment and sequence, in situation P and other than the event itself; an event
        // matching none of them gets an empty collection.
        NativeSql queGetEventosRelacionados = null;
        ResultSet rset = null;
        Collection<EventoFilaReinf> eventosRelacionados = new ArrayList<>();
        StringBuffer strQuery = new StringBuffer();
        try {
            queGetEventosRelacionados = new NativeSql(getJdbc());
            // Decoded from the stored ACAO so that an R1070 exclusion can be told apart from the
            // first case.
            ReinfInternalUtils.AcaoEvento acao = ReinfInternalUtils.AcaoEvento.buildFromDb(evento.getAcao());

            // Non-exclusion R1000 or R1070 collects every other pending row, whatever its type; an
            // R1070 exclusion fails this test and goes on to the later ones.
            if (acao != ReinfInternalUtils.AcaoEvento.EXCLUSAO && Arrays.asList("R1000", "R1070").contains(evento.getTipoEvento())) {
                strQuery.append(" SELECT * ");
                strQuery.append(" FROM EVTFILAREINF ");
                strQuery.append(" WHERE CODEMP = :CODEMP ");
                strQuery.append(" 	AND REFERENCIA = :REFERENCIA ");
                strQuery.append(" 	AND TPAMB = :TPAMB ");
                // If the event has no sequence, SEQUENCIA = null is never true in SQL, so this
                // query and the two below return no rows.
                strQuery.append(" 	AND SEQUENCIA = :SEQUENCIA ");
                strQuery.append(" 	AND CHAVEEVENTO <> :CHAVEEVENTO ");
                strQuery.append(" 	AND SITUACAO = 'P' ");

                queGetEventosRelacionados.appendSql(strQuery.toString());

                queGetEventosRelacionados.setNamedParameter("CODEMP", evento.getCodEmp());
                queGetEventosRelacionados.setNamedParameter("REFERENCIA", evento.getReferencia());
                // TPAMB is bound as the BigDecimal itself here, unlike the text binding used by
                // the update methods.
                queGetEventosRelacionados.setNamedParameter("TPAMB", evento.getTpAmb());
                queGetEventosRelacionados.setNamedParameter("SEQUENCIA", evento.getSequencia());
                queGetEventosRelacionados.setNamedParameter("CHAVEEVENTO", evento.getChaveEvento());

                rset = queGetEventosRelacionados.executeQuery();

                while (rset.next()) {
                    eventosRelacionados.add(buildEventoFilaReinfFromResultSet(rset));
                }
            } else if (ReinfInternalUtils.isMovimento(evento.getTipoEvento())) {
                // Busca os eventos do grupo 'C' com ação 'E' pendentes de envio na mesma sequencia

                strQuery.append(" SELECT * ");
                strQuery.append(" FROM EVTFILAREINF F ");
                // The join to TRIEVT is what allows filtering on the event group below.
                strQuery.append(" 	 INNER JOIN TRIEVT EVT ON EVT.TIPOEVENTO = F.TIPOEVENTO ");
                strQuery.append(" WHERE F.CODEMP = :CODEMP ");
                strQuery.append(" 	AND F.REFERENCIA = :REFERENCIA ");
                strQuery.append(" 	AND F.TPAMB = :TPAMB ");
                strQuery.append(" 	AND F.SEQUENCIA = :SEQUENCIA ");
                strQuery.append(" 	AND F.CHAVEEVENTO <> :CHAVEEVENTO ");
                strQuery.append(" 	AND EVT.GRUPO = 'C' ");
                strQuery.append(" 	AND F.ACAO = 'E' ");
                strQuery.append(" 	AND F.SITUACAO = 'P' ");

                queGetEventosRelacionados.appendSql(strQuery.toString());

                queGetEventosRelacionados.setNamedParameter("CODEMP", evento.getCodEmp());
                queGetEventosRelacionados.setNamedParameter("REFERENCIA", evento.getReferencia());
                queGetEventosRelacionados.setNamedParameter("TPAMB", evento.getTpAmb());
                queGetEventosRelacionados.setNamedParameter("SEQUENCIA", evento.getSequencia());
                queGetEventosRelacionados.setNamedParameter("CHAVEEVENTO", evento.getChaveEvento());

                rset = queGetEventosRelacionados.executeQuery();

                while (rset.next()) {
                    eventosRelacionados.add(buildEventoFilaReinfFromResultSet(rset));
                }
            } else if (acao == ReinfInternalUtils.AcaoEvento.EXCLUSAO && "R1070".equals(evento.getTipoEvento())) {
                // Na exclusão de um R1070, busca os R1000 com ação 'E' que estão pendentes.
                strQuery.append(" SELECT * ");
                strQuery.append(" FROM EVTFILAREINF ");
                strQuery.append(" WHERE CODEMP = :CODEMP ");
                strQuery.append(" 	AND REFERENCIA = :REFERENCIA ");
                strQuery.append(" 	AND TPAMB = :TPAMB ");
                strQuery.append(" 	AND SEQUENCIA = :SEQUENCIA ");
                strQuery.append(" 	AND CHAVEEVENTO <> :CHAVEEVENTO ");
                // Only R1000 rows with ACAO E are returned in this case.
                strQuery.append(" 	AND TIPOEVENTO = 'R1000' ");
                strQuery.append(" 	AND ACAO = 'E' ");
                strQuery.append(" 	AND SITUACAO = 'P' ");

                queGetEventosRelacionados.appendSql(strQuery.toString());

                queGetEventosRelacionados.setNamedParameter("CODEMP", evento.getCodEmp());
                queGetEventosRelacionados.setNamedParameter("REFERENCIA", evento.getReferencia());
                queGetEventosRelacionados.setNamedParameter("TPAMB", evento.getTpAmb());
                queGetEventosRelacionados.setNamedParameter("SEQUENCIA", evento.getSequencia());
                queGetEventosRelacionados.setNamedParameter("CHAVEEVENTO", evento.getChaveEvento());

                rset = queGetEventosRelacionados.executeQuery();

                while (rset.next()) {
                    eventosRelacionados.add(buildEventoFilaReinfFromResultSet(rset));
                }
            }
        } catch (Exception e) {
            // Exceptions are caught and not rethrown, so the caller gets the rows collected before
            // the failure, possibly none.
            e.getStackTrace();
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queGetEventosRelacionados);
        }

        return eventosRelacionados;
    }

    /**
     * After an R2099 or R2098 event, stores a reference date in the TGFEMP column tied to the
     * event's environment; every other event type returns at once.
     */
    public void atualizarDadosReferenciaAtual(EventoFilaReinf evento) throws Exception {
        if (!Arrays.asList("R2099", "R2098").contains(evento.getTipoEvento())) {
            return;
        }

        NativeSql queUpdate = null;
        try {
            // Pegando o campo de atualização
            String columForUpdate = "";
            // Environment 1 uses the production column, 2 the test column and 3 a third column;
            // any other value leaves the name empty and nothing is updated.
            switch (evento.getTpAmb().intValue()) {
                case AMBIENTE_PRODUCAO:
                    columForUpdate = "DTREFPRODREINF";
                    break;
                case AMBIENTE_TESTE:
                    columForUpdate = "DTREFPREPRODREAISREINF";
                    break;
                case 3: // pre-prod
                    columForUpdate = "DTREFPREPRODFICTREINF";
                    break;
            }

            if (StringUtils.isNotEmpty(columForUpdate)) {
                queUpdate = new NativeSql(getJdbc());
                StringBuffer queryUpdate = new StringBuffer();

                // For R2099 the new value is day 1 of the month after the latest DTREF of finished
                // TRIFEP rows (STATUSREG F) in the current TRICAB sequence for this company and
                // environment; with no such row, the month after the event's own reference.
                // Example: a latest finished date inside month M gives day 1 of month M+1.
                if ("R2099".equals(evento.getTipoEvento())) {
                    queryUpdate.append(" UPDATE TGFEMP ");
                    queryUpdate.append(" SET ");
                    queryUpdate.append(columForUpdate);
                    if (getJdbc().isOracle()) {
                        queryUpdate.append(" = ( SELECT ADD_MONTHS(TRUNC(NVL(MAX(F.DTREF), :DTREF), 'MM'), 1) AS MAXREFFECHADA ");
                    } else {
                        // A schema-qualified database function truncates to the month on SQL
                        // Server, standing in for Oracle's TRUNC with MM, and DATEADD adds the
                        // month.
                        queryUpdate.append(" = ( SELECT DATEADD(MONTH, 1, meldaria.SNK_TRUNC_DATE(ISNULL(MAX(F.DTREF), :DTREF), 'MM')) AS MAXREFFECHADA ");
                    }
                    queryUpdate.append(" 		 FROM TRIFEP F");
                    queryUpdate.append(" 		 	INNER JOIN TRICAB C ON C.CODEMP = F.CODEMP AND C.DTREF = F.DTREF AND C.TPAMB = F.TPAMB ");
                    queryUpdate.append("  		 WHERE F.SEQUENCIA = C.SEQUENCIAATUAL ");
                    queryUpdate.append("  			AND F.CODEMP = :CODEMP ");
                    queryUpdate.append("  			AND F.TPAMB = :TPAMB ");
                    queryUpdate.append("  			AND F.STATUSREG = 'F' ");
                    queryUpdate.append("   	   ) ");
                    queryUpdate.append(" WHERE CODEMP = :CODEMP ");

                    queUpdate.appendSql(queryUpdate.toString());
                    // DTREF is only the fallback inside NVL or ISNULL, while CODEMP is used both
                    // in the subquery and in the outer WHERE.
                    queUpdate.setNamedParameter("DTREF", evento.getReferencia());
                    queUpdate.setNamedParameter("CODEMP", evento.getCodEmp());
                    queUpdate.setNamedParameter("TPAMB", evento.getTpAmb().toString());

                    queUpdate.executeUpdate();
                } else {
                    // For R2098 the event's own reference date is stored as is, with no month
                    // added and no lookup in TRIFEP.
                    queryUpdate.append(" UPDATE TGFEMP ");
                    queryUpdate.append(" SET ");
                    queryUpdate.append(columForUpdate);
                    queryUpdate.append(" = :DTREF");
                    queryUpdate.append(" WHERE CODEMP = :CODEMP ");

                    queUpdate.appendSql(queryUpdate.toString());
                    queUpdate.setNamedParameter("DTREF", evento.getReferencia());
                    queUpdate.setNamedParameter("CODEMP", evento.getCodEmp());

                    queUpdate.executeUpdate();
                }
            }
        } finally {
            NativeSql.releaseResources(queUpdate);
        }
    }

    /**
     * Builds the UPDATE for the event's source table, whose name comes from getOrigem and is
     * concatenated into the SQL; rows are matched by company, reference date, environment,
     * IDEVENTO holding the event key, and sequence when present. With a summary, the SET list
     * grows by event type and version, and the parameter names bound below have to mirror each SQL
     * branch exactly.
     */
    private NativeSql getQueryUpdate(JdbcWrapper jdbc, EventoFilaReinf evtFila, String status,
                                     String version, String nroRecibo, ResumoEvento resumoEvento) throws Exception {
        // An R2099 whose status still equals Aguardando_Processamento is written as E.
        status = "R2099".equals(evtFila.getTipoEvento()) && status.equals(SituacaoEvento.Aguardando_Processamento.getSituacao()) ? "E" : status;
        NativeSql queUpdate = null;
        StringBuffer sbQueryUpdate = new StringBuffer();
        sbQueryUpdate.append("UPDATE ");
        sbQueryUpdate.append(evtFila.getOrigem());
        sbQueryUpdate.append(" SET ");
        sbQueryUpdate.append("   STATUSREG = :STATUS ");
        sbQueryUpdate.append("  ,NRORECIBO = :NRORECIBO ");
        sbQueryUpdate.append("  ,MSG = :MSG ");
        sbQueryUpdate.append("  ,XMLEVENTO = :XMLEVENTO ");
        sbQueryUpdate.append("  ,XMLRETORNO = :XMLRETORNO ");
        if (resumoEvento != null) {
            // A 1_05_00 or later version passes this test and also the 1_03_02 test below, since
            // 1_05_00 sorts after 1_03_02; R2055 is absent from that later chain, so an R2055
            // event gets only these two columns.
            if ((version.compareTo("1_05_00") >= 0) && (Arrays.asList("R2055").contains(evtFila.getTipoEvento()))) {
                sbQueryUpdate.append("  ,VLRCPAPURRET = :VLRCPAPURRET ");
                sbQueryUpdate.append("  ,VLRCPSUSPTOTALRET = :VLRCPSUSPTOTALRET ");
            }
            // Placeholders in this branch end in RET to match the names bound by the preencher
            // helpers.
            if (version.compareTo("1_03_02") >= 0) {
                if ("R2010".equals(evtFila.getTipoEvento())) {
                    sbQueryUpdate.append("  ,CNPJPRESTADORRET = :CNPJPRESTADORRET ");
                    sbQueryUpdate.append("  ,VLRTOTALBASERETRET = :VLRTOTALBASERETRET ");
                    sbQueryUpdate.append("  ,VLRCRTOMRET = :VLRCRTOMRET ");
                    sbQueryUpdate.append("  ,VLRCRTOMSUSPRET = :VLRCRTOMSUSPRET ");
                } else if ("R2020".equals(evtFila.getTipoEvento())) {
                    sbQueryUpdate.append("  ,TPINSCTOMADORRET = :TPINSCTOMADOR ");
                    sbQueryUpdate.append("  ,NRINSCTOMADORRET = :NRINSCTOMADOR ");
                    sbQueryUpdate.append("  ,VLRTOTALBASERETRET = :VLRTOTALBASERETRET ");
                    sbQueryUpdate.append("  ,VLRTOTALRETPRINCRET = :VLRTOTALRETPRINCRET ");
                    sbQueryUpdate.append("  ,VLRTOTALRETADICRET = :VLRTOTALRETADICRET ");
                    sbQueryUpdate.append("  ,VLRTOTALNRETPRINCRET = :VLRTOTALNRETPRINCRET ");
                    sbQueryUpdate.append("  ,VLRTOTALNRETADICRET = :VLRTOTALNRETADICRET ");
                } else if ("R2040".equals(evtFila.getTipoEvento())) {
                    sbQueryUpdate.append("  ,VLRTOTALREPRET = :VLRTOTALREPRET ");
                    sbQueryUpdate.append("  ,VLRTOTALRETRET = :VLRTOTALRETRET ");
                    sbQueryUpdate.append("  ,VLRTOTALNRETRET = :VLRTOTALNRETRET ");
                } else if ("R2050".equals(evtFila.getTipoEvento())) {
                    sbQueryUpdate.append("  ,VLRCPAPURRET = :VLRCPAPURRET ");
                    sbQueryUpdate.append("  ,VLRCPSUSPTOTALRET = :VLRCPSUSPTOTALRET ");
                } else if ("R2060".equals(evtFila.getTipoEvento())) {
                    sbQueryUpdate.append("  ,VLRCPAPURTOTALRET = :VLRCPAPURTOTALRET ");
                    sbQueryUpdate.append("  ,VLRCPRBSUSPTOTALRET = :VLRCPRBSUSPTOTALRET ");
                }
            } else {
                if ("R2010".equals(evtFila.getTipoEvento())) {
                    // Older layout: the target columns still end in RET, but the placeholders drop
                    // it and are bound inline further down.
                    sbQueryUpdate.append("  ,CNPJPRESTADORRET = :CNPJPRESTADOR ");
                    sbQueryUpdate.append("  ,VLRTOTALBASERETRET = :VLRTOTALBASERET ");
                    sbQueryUpdate.append("  ,VLRTOTALRETPRINCRET = :VLRTOTALRETPRINC ");
                    sbQueryUpdate.append("  ,VLRTOTALRETADICRET = :VLRTOTALRETADIC ");
                    sbQueryUpdate.append("  ,VLRTOTALNRETPRINCRET = :VLRTOTALNRETPRINC ");
                    sbQueryUpdate.append("  ,VLRTOTALNRETADICRET = :VLRTOTALNRETADIC ");
                } else if ("R2020".equals(evtFila.getTipoEvento())) {
                    sbQueryUpdate.append("  ,TPINSCTOMADORRET = :TPINSCTOMADOR ");
                    sbQueryUpdate.append("  ,NRINSCTOMADORRET = :NRINSCTOMADOR ");
                    sbQueryUpdate.append("  ,VLRTOTALBASERETRET = :VLRTOTALBASERET ");
                    sbQueryUpdate.append("  ,VLRTOTALRETPRINCRET = :VLRTOTALRETPRINC ");
                    sbQueryUpdate.append("  ,VLRTOTALRETADICRET = :VLRTOTALRETADIC ");
                    sbQueryUpdate.append("  ,VLRTOTALNRETPRINCRET = :VLRTOTALNRETPRINC ");
                    sbQueryUpdate.append("  ,VLRTOTALNRETADICRET = :VLRTOTALNRETADIC ");
                } else if ("R2050".equals(evtFila.getTipoEvento())) {
                    sbQueryUpdate.append("  ,VLRCPAPURRET = :VLRCPAPUR ");
                    sbQueryUpdate.append("  ,VLRRATAPURRET = :VLRRATAPUR ");
                    sbQueryUpdate.append("  ,VLRSENARAPURRET = :VLRSENARAPUR ");
                    sbQueryUpdate.append("  ,VLRCPSUSPTOTALRET = :VLRCPSUSPTOTAL ");
                    sbQueryUpdate.append("  ,VLRRATSUSPTOTALRET = :VLRRATSUSPTOTAL ");
                    sbQueryUpdate.append("  ,VLRSENARSUSPTOTALRET = :VLRSENARSUSPTOTAL ");
                } else if ("R2060".equals(evtFila.getTipoEvento())) {
                    // Only the older R2060 branch also writes CODRECEITA.
                    sbQueryUpdate.append("  ,CODRECEITA = :CODRECEITA ");
                    sbQueryUpdate.append("  ,VLRCPAPURTOTALRET = :VLRCPAPURTOTAL ");
                    sbQueryUpdate.append("  ,VLRCPRBSUSPTOTALRET = :VLRCPRBSUSPTOTAL ");
                }
            }
        }
        sbQueryUpdate.append(" WHERE CODEMP = :CODEMP ");
        sbQueryUpdate.append(" 	AND DTREF = :DTREF ");
        sbQueryUpdate.append(" 	AND TPAMB = :TPAMB ");
        sbQueryUpdate.append(" 	AND IDEVENTO = :IDEVENTO ");

        // Same paired guard as in updateDadosResumo: the SEQUENCIA condition and its binding share
        // one null test.
        if (evtFila.getSequencia() != null) {
            sbQueryUpdate.append(" 	AND SEQUENCIA = :SEQUENCIA ");
        }

        queUpdate = new NativeSql(jdbc);
        queUpdate.appendSql(sbQueryUpdate.toString());

        queUpdate.setNamedParameter("STATUS", status);
        queUpdate.setNamedParameter("NRORECIBO", nroRecibo);
        // Message and XML strings go through getEmptyAsNull before binding.
        queUpdate.setNamedParameter("MSG", StringUtils.getEmptyAsNull(evtFila.getMsg()));
        queUpdate.setNamedParameter("XMLEVENTO", StringUtils.getEmptyAsNull(evtFila.getXmlEvento()));
        queUpdate.setNamedParameter("XMLRETORNO", StringUtils.getEmptyAsNull(evtFila.getXmlRetorno()));
        queUpdate.setNamedParameter("CODEMP", evtFila.getCodEmp());
        queUpdate.setNamedParameter("DTREF", evtFila.getReferencia());
        queUpdate.setNamedParameter("TPAMB", evtFila.getTpAmb().toString());
        // The event key is matched against IDEVENTO in the source table.
        queUpdate.setNamedParameter("IDEVENTO", evtFila.getChaveEvento());

        if (evtFila.getSequencia() != null) {
            queUpdate.setNamedParameter("SEQUENCIA", evtFila.getSequencia());
        }

        if (resumoEvento != null) {
            // The summary object is cast to the per-event class in each branch; a summary of
            // another type throws ClassCastException.
            if ((version.compareTo("1_05_00") >= 0) && (Arrays.asList("R2055").contains(evtFila.getTipoEvento()))) {
                preencherParametrosTotalizadoresR2055V010500(queUpdate, (ResumoEventoR2055V010500) resumoEvento);
            }
            if (version.compareTo("1_03_02") >= 0) {
                if ("R2010".equals(evtFila.getTipoEvento())) {
                    preencherParametrosTotalizadoresR2010V010302(queUpdate, (ResumoEventoR2010V010302) resumoEvento);
                } else if ("R2020".equals(evtFila.getTipoEvento())) {
                    preencherParametrosTotalizadoresR2020V010302(queUpdate, (ResumoEventoR2020V010302) resumoEvento);
                } else if ("R2040".equals(evtFila.getTipoEvento())) {
                    preencherParametrosTotalizadoresR2040V010302(queUpdate, (ResumoEventoR2040V010302) resumoEvento);
                } else if ("R2050".equals(evtFila.getTipoEvento())) {
                    preencherParametrosTotalizadoresR2050V010302(queUpdate, (ResumoEventoR2050V010302) resumoEvento);
                } else if ("R2060".equals(evtFila.getTipoEvento())) {
                    preencherParametrosTotalizadoresR2060V010302(queUpdate, (ResumoEventoR2060V010302) resumoEvento);
                }
            } else {
                if ("R2010".equals(evtFila.getTipoEvento())) {
                    ResumoEventoR2010 resumoEventoR2010 = (ResumoEventoR2010) resumoEvento;
                    queUpdate.setNamedParameter("CNPJPRESTADOR", resumoEventoR2010.getCnpjPrestador());
                    queUpdate.setNamedParameter("VLRTOTALBASERET", resumoEventoR2010.getVlrTotalBaseRet());
                    queUpdate.setNamedParameter("VLRTOTALRETPRINC", resumoEventoR2010.getVlrTotalRetPrinc());
                    queUpdate.setNamedParameter("VLRTOTALRETADIC", resumoEventoR2010.getVlrTotalRetAdic());
                    queUpdate.setNamedParameter("VLRTOTALNRETPRINC", resumoEventoR2010.getVlrTotalNRetPrinc());
                    queUpdate.setNamedParameter("VLRTOTALNRETADIC", resumoEventoR2010.getVlrTotalNRetAdic());
                } else if ("R2020".equals(evtFila.getTipoEvento())) {
                    ResumoEventoR2020 resumoEventoR2020 = (ResumoEventoR2020) resumoEvento;
                    queUpdate.setNamedParameter("TPINSCTOMADOR", resumoEventoR2020.getTpInscTomador());
                    queUpdate.setNamedParameter("NRINSCTOMADOR", resumoEventoR2020.getNrInscTomador());
                    queUpdate.setNamedParameter("VLRTOTALBASERET", resumoEventoR2020.getVlrTotalBaseRet());
                    queUpdate.setNamedParameter("VLRTOTALRETPRINC", resumoEventoR2020.getVlrTotalRetPrinc());
                    queUpdate.setNamedParameter("VLRTOTALRETADIC", resumoEventoR2020.getVlrTotalRetAdic());
                    queUpdate.setNamedParameter("VLRTOTALNRETPRINC", resumoEventoR2020.getVlrTotalNRetPrinc());
                    queUpdate.setNamedParameter("VLRTOTALNRETADIC", resumoEventoR2020.getVlrTotalNRetAdic());
                } else if ("R2050".equals(evtFila.getTipoEvento())) {
                    ResumoEventoR2050 resumoEventoR2050 = (ResumoEventoR2050) resumoEvento;
                    queUpdate.setNamedParameter("VLRCPAPUR", resumoEventoR2050.getVlrCpApur());
                    queUpdate.setNamedParameter("VLRRATAPUR", resumoEventoR2050.getVlrRatApur());
                    queUpdate.setNamedParameter("VLRSENARAPUR", resumoEventoR2050.getVlrSenarApur());
                    queUpdate.setNamedParameter("VLRCPSUSPTOTAL", resumoEventoR2050.getVlrCpSuspTotal());
                    queUpdate.setNamedParameter("VLRRATSUSPTOTAL", resumoEventoR2050.getVlrRatSuspTotal());
                    queUpdate.setNamedParameter("VLRSENARSUSPTOTAL", resumoEventoR2050.getVlrSenarSuspTotal());
                } else if ("R2060".equals(evtFila.getTipoEvento())) {
                    ResumoEventoR2060 resumoEventoR2060 = (ResumoEventoR2060) resumoEvento;
                    queUpdate.setNamedParameter("CODRECEITA", resumoEventoR2060.getCodReceita());
                    queUpdate.setNamedParameter("VLRCPAPURTOTAL", resumoEventoR2060.getVlrCpApurTotal());
                    queUpdate.setNamedParameter("VLRCPRBSUSPTOTAL", resumoEventoR2060.getVlrCprbSuspTotal());
                }
            }
        }

        return queUpdate;
    }

    /**
     * Targets the TRIFEP row of the closing event, storing the event's status and message and the
     * lot's consultation and return XMLs.
     */
    private NativeSql getQueryUpdateFechamento(EventoFilaReinf evtFila, EventoLoteReinf evtLote, String status) throws Exception {
        NativeSql queUpdate = null;
        StringBuffer sbQueryUpdate = new StringBuffer();
        sbQueryUpdate.append("UPDATE ");
        sbQueryUpdate.append(" TRIFEP ");
        sbQueryUpdate.append(" SET ");
        sbQueryUpdate.append("   STATUSREG = :STATUS ");
        sbQueryUpdate.append("  ,MSG = :MSG ");
        sbQueryUpdate.append("  ,XMLCONSULTA = :XMLCONSULTA ");
        sbQueryUpdate.append("  ,XMLRETORNOCONSULTA = :XMLRETORNOCONSULTA ");
        sbQueryUpdate.append(" WHERE CODEMP = :CODEMP ");
        sbQueryUpdate.append(" 	AND DTREF = :DTREF ");
        sbQueryUpdate.append(" 	AND TPAMB = :TPAMB ");
        sbQueryUpdate.append(" 	AND IDEVENTO = :IDEVENTO ");
        if (evtFila.getSequencia() != null) {
            sbQueryUpdate.append(" 	AND SEQUENCIA = :SEQUENCIA ");
        }

        queUpdate = new NativeSql(getJdbc());
        queUpdate.appendSql(sbQueryUpdate.toString());
        queUpdate.setNamedParameter("STATUS", status);

        // On Oracle the message is bound as null whenever getEmptyAsNull returns null, and the lot
        // XMLs are bound as they are; on other databases each of the three values goes through
        // getNullAsEmpty.
        if (getJdbc().isOracle()) {
            queUpdate.setNamedParameter("MSG", (StringUtils.getEmptyAsNull(evtFila.getMsg()) == null ? null : evtFila.getMsg()));
            queUpdate.setNamedParameter("XMLCONSULTA", (evtLote.getXmlEvento() == null ? null : evtLote.getXmlEvento()));
            queUpdate.setNamedParameter("XMLRETORNOCONSULTA", (evtLote.getXmlRetorno() == null ? null : evtLote.getXmlRetorno()));
        } else {
            queUpdate.setNamedParameter("MSG", StringUtils.getNullAsEmpty(evtFila.getMsg()));
            queUpdate.setNamedParameter("XMLCONSULTA", StringUtils.getNullAsEmpty(evtLote.getXmlEvento()));
            queUpdate.setNamedParameter("XMLRETORNOCONSULTA", StringUtils.getNullAsEmpty(evtLote.getXmlRetorno()));
        }
        queUpdate.setNamedParameter("CODEMP", evtFila.getCodEmp());
        queUpdate.setNamedParameter("DTREF", evtFila.getReferencia());
        queUpdate.setNamedParameter("TPAMB", evtFila.getTpAmb().toString());
        queUpdate.setNamedParameter("IDEVENTO", evtFila.getChaveEvento());
        if (evtFila.getSequencia() != null) {
            queUpdate.setNamedParameter("SEQUENCIA", evtFila.getSequencia());
        }

        return queUpdate;
    }

    /**
     * Reads NRORECIBOANT of the TRIFEP row matching the closing event; returns null when no row
     * exists, and also on any exception, which is caught and not rethrown.
     */
    public String getNroReciboAnteriorEventoFechamento(EventoFilaReinf evtFila) {
        NativeSql queGetNroReciboAnteriorEventoFechamento = null;
        ResultSet rset = null;
        String nroReciboAnterior = null;
        try {
            queGetNroReciboAnteriorEventoFechamento = new NativeSql(getJdbc());

            StringBuffer sbQuery = new StringBuffer();
            sbQuery.append(" SELECT NRORECIBOANT ");
            sbQuery.append(" FROM TRIFEP ");
            sbQuery.append(" WHERE CODEMP = :CODEMP ");
            sbQuery.append(" 	  AND DTREF = :DTREF ");
            sbQuery.append(" 	  AND TPAMB = :TPAMB ");
            sbQuery.append(" 	  AND SEQUENCIA = :SEQUENCIA ");
            sbQuery.append(" 	  AND IDEVENTO = :IDEVENTO ");

            queGetNroReciboAnteriorEventoFechamento.appendSql(sbQuery.toString());

            queGetNroReciboAnteriorEventoFechamento.setMaxRows(1);
            queGetNroReciboAnteriorEventoFechamento.setNamedParameter("CODEMP", evtFila.getCodEmp());
            queGetNroReciboAnteriorEventoFechamento.setNamedParameter("DTREF", evtFila.getReferencia());
            // TPAMB is bound as the text of intValue, so a value with a scale, such as 1.0, still
            // binds as 1, whereas toString would give 1.0.
            queGetNroReciboAnteriorEventoFechamento.setNamedParameter("TPAMB", String.valueOf(evtFila.getTpAmb().intValue()));
            queGetNroReciboAnteriorEventoFechamento.setNamedParameter("SEQUENCIA", evtFila.getSequencia());
            queGetNroReciboAnteriorEventoFechamento.setNamedParameter("IDEVENTO", evtFila.getChaveEvento());

            rset = queGetNroReciboAnteriorEventoFechamento.executeQuery();

            nroReciboAnterior = rset.next() ? rset.getString("NRORECIBOANT") : null;
        } catch (Exception e) {
            e.getStackTrace();
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queGetNroReciboAnteriorEventoFechamento);
        }

        return nroReciboAnterior;
    }

    /**
     * Only R2099 events produce notices: emails first, then the in-app notice, both inside one
     * transaction; a failure in the in-app step propagates out of execEnsuringTX.
     */
    public void enviarNotificacaoConclusaoFechamento(final EventoFilaReinf eventoFechamento) throws Exception {
        if (!"R2099".equals(eventoFechamento.getTipoEvento())) {
            return;
        }

        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.execEnsuringTX(new JapeSession.TXBlock() {
                @Override
                public void doWithTx() throws Exception {
                    enviarEmailNotificaoFechamento(eventoFechamento);
                    enviarNotificacaoFechamentoParaUsuarioResponsavel(eventoFechamento);
                }
            });
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Faz o envio dos emails de notificação para conclusão do fechamento para todos os usuários listados na empresa.
     */
    private void enviarEmailNotificaoFechamento(EventoFilaReinf eventoFechamento) throws Exception {
        // The company field holds addresses separated by semicolons; an empty or missing value
        // queues nothing.
        String emailsNotificaoFechamento = getStringFieldFromEmpresa("EMAILNOTFECREINF", eventoFechamento.getCodEmp());

        if (StringUtils.isNotEmpty(emailsNotificaoFechamento)) {
            String[] emails = emailsNotificaoFechamento.split(";");

            Set<String> listEmailNotificaoFechamento = new HashSet<String>();
            for (String email : emails) {
                // Lowercasing and trimming before adding to the set collapse duplicates, so an
                // address listed twice with a different case or extra spaces is queued once.
                listEmailNotificaoFechamento.add(email.toLowerCase().trim());
            }

            if (!listEmailNotificaoFechamento.isEmpty()) {
                // The message text and the SMTP code are computed once, outside the loop, and
                // shared by every queued email.
                String msgFormatada = String.format(MENSAGEM, StringUtils.formatTimestamp(eventoFechamento.getReferencia(), "MM/yyyy"));
                BigDecimal codSmtp = getBigDecimalFieldFromEmpresa("CODSMTP", eventoFechamento.getCodEmp());
                for (String email : listEmailNotificaoFechamento) {
                    try {
                        // Each address becomes one MSDFilaMensagem row with status Pendente, send
                        // type E, at most 3 send attempts and the company's SMTP code; a failure
                        // for one address is swallowed so the others are still queued.
                        MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) getDwf().getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
                        filaVO.setCODCON(BigDecimal.ZERO);
                        filaVO.setCODMSG(null);
                        filaVO.setEMAIL(email);
                        filaVO.setSTATUS("Pendente");
                        filaVO.setTIPOENVIO("E");
                        filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
                        filaVO.setMENSAGEM(msgFormatada.toCharArray());
                        filaVO.setASSUNTO(ASSUNTO_MSG);
                        filaVO.setCODSMTP(codSmtp);
                        getDwf().createEntity("MSDFilaMensagem", filaVO);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Envia in-app para o usuário responsável pelo fechamento
     */
    private void enviarNotificacaoFechamentoParaUsuarioResponsavel(EventoFilaReinf eventoFechamento) throws Exception {
        // Looks up the user on the closing event's TRIFEP row, then inserts one TSIAVI notice for
        // that user.
        NativeSql queUpdate = null;
        ResultSet rset = null;
        try {
            queUpdate = new NativeSql(getJdbc());
            queUpdate.appendSql(" SELECT CODUSU ");
            queUpdate.appendSql(" FROM TRIFEP ");
            queUpdate.appendSql(" WHERE CODEMP = :CODEMP ");
            queUpdate.appendSql(" 	  AND DTREF = :DTREF ");
            queUpdate.appendSql(" 	  AND TPAMB = :TPAMB ");
            queUpdate.appendSql(" 	  AND SEQUENCIA = :SEQUENCIA ");
            queUpdate.appendSql(" 	  AND IDEVENTO = :IDEVENTO ");
            queUpdate.setNamedParameter("CODEMP", eventoFechamento.getCodEmp());
            queUpdate.setNamedParameter("DTREF", eventoFechamento.getReferencia());
            queUpdate.setNamedParameter("TPAMB", String.valueOf(eventoFechamento.getTpAmb().intValue()));
            queUpdate.setNamedParameter("SEQUENCIA", eventoFechamento.getSequencia());
            queUpdate.setNamedParameter("IDEVENTO", eventoFechamento.getChaveEvento());

            rset = queUpdate.executeQuery();
            // With no matching row, or a null CODUSU, the notice is addressed to user 0.
            BigDecimal usuarioResponsavelFechamento = BigDecimalUtil.getValueOrZero(rset.next() ? rset.getBigDecimal("CODUSU") : null);

            String msgFormatada = String.format(MENSAGEM, StringUtils.formatTimestamp(eventoFechamento.getReferencia(), "MM/yyyy"));

            queUpdate.resetSqlBuf();
            // The insert is built on a fresh NativeSql; this variable then holds the insert
            // statement, which is the one the finally block releases.
            queUpdate = new NativeSql(getJdbc());
            queUpdate.appendSql("INSERT INTO TSIAVI (NUAVISO, TITULO, DESCRICAO, IDENTIFICADOR, IMPORTANCIA, CODUSU, TIPO, CODUSUREMETENTE, DHCRIACAO) ");

            if (getJdbc().isOracle()) {
                // NUAVISO is the current maximum plus one, or 1 for an empty table through NVL or
                // ISNULL; e.g. a maximum of 41 gives 42.
                queUpdate.appendSql("VALUES ((SELECT NVL(MAX(NUAVISO), 0) + 1 FROM TSIAVI), :TITULO, :DESCRICAO, :IDENTIFICADOR, :IMPORTANCIA, :CODUSU, :TIPO, :CODUSUREMETENTE, :DHCRIACAO) ");
            } else {
                queUpdate.appendSql("VALUES ((SELECT ISNULL(MAX(NUAVISO), 0) + 1 FROM TSIAVI), :TITULO, :DESCRICAO, :IDENTIFICADOR, :IMPORTANCIA, :CODUSU, :TIPO, :CODUSUREMETENTE, :DHCRIACAO) ");
            }

            queUpdate.setNamedParameter("TITULO", ASSUNTO_MSG);
            queUpdate.setNamedParameter("DESCRICAO", msgFormatada);
            queUpdate.setNamedParameter("IDENTIFICADOR", ID_AVISO);
            queUpdate.setNamedParameter("IMPORTANCIA", IMPORTANCIA_MEDIA);
            queUpdate.setNamedParameter("CODUSU", BigDecimalUtil.getValueOrZero(usuarioResponsavelFechamento));
            // Type P and sender user 0 are fixed values, and the creation time is taken from
            // TimeUtils when the insert is built.
            queUpdate.setNamedParameter("TIPO", "P");
            queUpdate.setNamedParameter("CODUSUREMETENTE", BigDecimal.ZERO);
            queUpdate.setNamedParameter("DHCRIACAO", TimeUtils.getNow());
            queUpdate.executeUpdate();
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queUpdate);
        }
    }

    /**
     * The column name is formatted into the SQL text, while the company code goes in as a bound
     * parameter; the callers here pass literal column names. Returns null when the company has no
     * row.
     */
    private String getStringFieldFromEmpresa(String field, BigDecimal codEmpresa) throws Exception {
        NativeSql queGetStringFieldFromEmpresa = null;
        ResultSet rset = null;
        try {
            String query = String.format("SELECT %s AS GET_FIELD FROM TGFEMP WHERE CODEMP = :CODEMP", field);
            queGetStringFieldFromEmpresa = new NativeSql(getJdbc());
            queGetStringFieldFromEmpresa.appendSql(query);
            queGetStringFieldFromEmpresa.setNamedParameter("CODEMP", codEmpresa);

            rset = queGetStringFieldFromEmpresa.executeQuery();

            return rset.next() ? rset.getString("GET_FIELD") : null;
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queGetStringFieldFromEmpresa);
        }
    }

    /**
     * Same lookup as getStringFieldFromEmpresa, reading the column as BigDecimal; used for the
     * company's SMTP code.
     */
    private BigDecimal getBigDecimalFieldFromEmpresa(String field, BigDecimal codEmpresa) throws Exception {
        NativeSql queGetBigDecimalFieldFromEmpresa = null;
        ResultSet rset = null;
        try {
            String query = String.format("SELECT %s AS GET_FIELD FROM TGFEMP WHERE CODEMP = :CODEMP", field);
            queGetBigDecimalFieldFromEmpresa = new NativeSql(getJdbc());
            queGetBigDecimalFieldFromEmpresa.appendSql(query);
            queGetBigDecimalFieldFromEmpresa.setNamedParameter("CODEMP", codEmpresa);

            rset = queGetBigDecimalFieldFromEmpresa.executeQuery();

            return rset.next() ? rset.getBigDecimal("GET_FIELD") : null;
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queGetBigDecimalFieldFromEmpresa);
        }
    }

    /**
     * Reads DATA from the TSIPAR row whose key is fixed in the query. When that key has no row, a
     * fixed date built by TimeUtils.buildData is returned instead, while a row with a null DATA
     * yields null.
     */
    public Timestamp getDataAtualizacaoLayoutProducao() throws Exception {
        NativeSql queGetDataAtualizacaoLayoutProducao = null;
        ResultSet rset = null;
        try {
            StringBuffer sbQuery = new StringBuffer();
            sbQuery.append(" SELECT DATA ");
            sbQuery.append(" FROM TSIPAR ");
            sbQuery.append(" WHERE CHAVE = 'DTALTREINFLAY14' ");

            queGetDataAtualizacaoLayoutProducao = new NativeSql(getJdbc());
            queGetDataAtualizacaoLayoutProducao.appendSql(sbQuery.toString());

            rset = queGetDataAtualizacaoLayoutProducao.executeQuery();

            return rset.next() ? rset.getTimestamp("DATA") : TimeUtils.buildData(29, 9, 2018);
        } finally {
            JdbcUtils.closeResultSet(rset);
            NativeSql.releaseResources(queGetDataAtualizacaoLayoutProducao);
        }
    }

}
