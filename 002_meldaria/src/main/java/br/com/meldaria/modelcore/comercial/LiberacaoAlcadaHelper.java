/*
 * Manages limit-release requests kept in the LiberacaoLimite entity (table TSILIB): it creates,
 * updates, removes, copies and validates request rows, works out cascade stages, and decides
 * whether an operation is still waiting for a release. processarLiberacao is the main path. It
 * loads the row through buscaTSILIB, may auto-release the first cascade level, and may add the
 * next stage through inserirLiberacaoCascata. It then compares the current, limit and released
 * values and calls inserirSolicitacao when a new request is needed. New stages go to
 * enviarNotificacoes, which queues e-mails and SMS in MSDFilaMensagem and schedules asynchronous
 * pushes. Several steps read or write JapeSession properties, which is how they share state within
 * one session.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.InstanceNotFoundException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.dwfdata.vo.tmd.MSDFilaMensagemVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.eventos.liberacao.EventosLiberacao;
import br.com.meldaria.modelcore.eventos.liberacao.LiberacaoHelper;
import br.com.meldaria.modelcore.labs.mobile.MobileMiddleware;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.AsyncAction;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.security.MessageDigest;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.ejb.CreateException;
import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * Every member is static. State that lasts between calls is held in the static tables below, in
 * the public permission fields, and in JapeSession properties.
 */
public class LiberacaoAlcadaHelper {

    /**
     * Maps a budget-transfer TIPO to the release event whose e-mail permission
     * enviarEmailLibOrcamento checks. Type "I" has no entry here; that method checks all three
     * mapped events for it, and any other unmapped type sends no e-mail.
     */
    private static final Map<String, BigDecimal> eventoPorTipoTransferencia = new HashMap<>();

    static {
        eventoPorTipoTransferencia.put("A", BigDecimal.valueOf(33));
        eventoPorTipoTransferencia.put("S", BigDecimal.valueOf(34));
        eventoPorTipoTransferencia.put("T", BigDecimal.valueOf(35));
    }

    /**
     * Events listed here keep the VLRATUAL filter of the cascade query commented out in
     * inserirLiberacaoCascata, so their next stage is picked by order alone, whatever the
     * requested value. The set holds Integer values, so lookups must pass an int or Integer, not a
     * BigDecimal.
     */
    private static final Set<Integer> eventosUnitarios;

    static {
        eventosUnitarios = new HashSet<>();
        eventosUnitarios.add(18);
    }

    /**
     * Key given to every AsyncAction.AsyncTask that enviarNotificacoes schedules to send push
     * messages to release approvers.
     */
    protected static final String ASYNC_TASK_LIB_MOBILE_PUSH = "LiberacaoAlcadaHelper.asyncTasks";

    /**
     * Session key that duplicaLib sets to TRUE before copying TSILIB rows between notes. This
     * class only sets the key and never reads it.
     */
    private static final String NAO_VALIDAR_ALCADA_USUARIO = "nao.validar.alcada.liberacao.limite.usuario";
    /**
     * Session key under which processarLiberacao expects to find a mutable List<Integer>. Rejected
     * events in the 85 to 88 range are appended to that list instead of raising an error, so the
     * caller must put the list in the session first.
     */
    private static final String EVENTOS_NEGADOS = "eventos.negados.divergencia.cadastro.produto";
    /**
     * Session flag read by duplicaLib. When true, only TGFCAB rows are copied, and the TGFITE part
     * of the copy query is disabled with AND 1=0.
     */
    private static final String FORCAR_COPIA_DE_LIGACOES_TGFCAB = "forcar.copia.de.ligacoes.tgfcab";

    /**
     * Bit flags that permissaoEvento combines with |. Test them with &: a result of 3 means both
     * e-mail and SMS, 1 means e-mail only, 2 means SMS only, and 0 means neither.
     */
    public static int PERMISSAO_EMAIL = 1;
    public static int PERMISSAO_SMS = 2;

    /**
     * Checked exception that validarLiberacoesPendentes wraps in SKError.registry to report a
     * rejected request, a pending request, or a request released below the asked value.
     */
    public static class LiberacaoPendenteException extends Exception {
        public LiberacaoPendenteException() {
            super();
        }

        public LiberacaoPendenteException(String message) {
            super(message);
        }

        public LiberacaoPendenteException(String message, Throwable cause) {
            super(message, cause);
        }

        public LiberacaoPendenteException(Throwable cause) {
            super(cause);
        }
    }

    /*
     * Adiciona à lista as liberações pendentes (sem liberação e sem observação do liberador) da chave informada
     * que ainda não estejam contempladas nela.
     */
    public static void adicionaLiberacoesPendentes(BigDecimal chave, Collection<LiberacaoSolicitada> liberacoes)
            throws Exception {
        // Reads the rows straight through the DWF facade, so the lookup sees what is already
        // persisted for this key, not requests that exist only in the caller's collection.
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // Pending here means not yet released and with no approver note, limited to note header
        // and item tables; a rejected row usually carries OBSLIB and is therefore left out.
        Collection<?> liberacoesPendentes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoLimite",
                "this.NUCHAVE = ? and this.DHLIB is null and this.OBSLIB is null and this.TABELA IN('TGFCAB','TGFITE')",
                new Object[]{chave}));

        DynamicVO liberacaoVO;
        Iterator<?> ite = liberacoesPendentes.iterator();
        while (ite.hasNext()) {
            liberacaoVO = (DynamicVO) ite.next();
            // Builds the candidate from the same four fields that identify a TSILIB row (key,
            // table, event, sequence). The contains check below depends on how
            // LiberacaoSolicitada.equals compares these.
            LiberacaoSolicitada liberacao = new LiberacaoSolicitada(liberacaoVO.asBigDecimal("NUCHAVE"), liberacaoVO.asString("TABELA"), liberacaoVO.asInt("EVENTO"), liberacaoVO.asBigDecimal("SEQUENCIA"));
            // Verifica se a liberação pendente acima não já está contemplada na lista de eventos a serem executados
            if (!liberacoes.contains(liberacao)) {
                // These values are copied only for rows that are not already in the list, so
                // entries the caller built keep their own values and are never overwritten from
                // the database.
                liberacao.setDescricao(liberacaoVO.asString("OBSERVACAO"));
                liberacao.setVlrLimite(liberacaoVO.asBigDecimal("VLRLIMITE"));
                liberacao.setVlrTotal(liberacaoVO.asBigDecimal("VLRTOTAL"));
                liberacao.setVlrAtual(liberacaoVO.asBigDecimal("VLRATUAL"));
                liberacao.setLiberador(liberacaoVO.asBigDecimal("CODUSULIB"));
                liberacao.setSolicitante(liberacaoVO.asBigDecimal("CODUSUSOLICIT"));
                liberacao.setPorcentagem(liberacaoVO.asBigDecimal("PERCLIMITE"));
                liberacao.setCodCenCus(liberacaoVO.asBigDecimal("CODCENCUS"));
                liberacao.setCodTipOper(liberacaoVO.asBigDecimal("CODTIPOPER"));
                liberacao.setSequenciaCascata(liberacaoVO.asBigDecimal("SEQCASCATA"));

                // Liberações em cascata não permitem alterar o liberador.
                if (BigDecimalUtil.getValueOrZero(liberacao.getSequenciaCascata()).intValue() != 0) {
                    liberacao.setPermiteEditarLiberador(false);
                }
                // Appends to the caller's collection in place; the method returns nothing, so the
                // caller sees the result only through this collection.
                liberacoes.add(liberacao);
            }
        }
    }

    /*
     * Apaga Registros de solicitação
     *
     * @param evento
     *            Evento para busca do evento
     * @param chave
     *            Chave da Liberacao
     *
     *
     * @see EventosLiberacao
     */
    public static void apagaSolicitacoEvento(int evento, BigDecimal chave, String tabela) throws Exception {
        // Delegates with sequence zero, which is the value rows without an explicit sequence are
        // stored and searched with.
        apagaSolicitacoEvento(evento, chave, tabela, BigDecimal.ZERO);
    }

    /*
     * Apaga Registros de solicitação
     *
     * @param evento
     *            Evento para busca do evento @param chave Chave da Liberacao @param sequencia Sequencia da Liberacao
     *            do Evento
     *
     * @see EventosLiberacao
     */
    public static void apagaSolicitacoEvento(int evento, BigDecimal chave, String tabela, BigDecimal sequencia) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        try {
            // A null sequence becomes zero, so this matches the same rows buscaTSILIB would find
            // for that key, table and event.
            FinderWrapper finder = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA = ? and this.EVENTO = ? AND this.SEQUENCIA = ? ", new Object[]{chave, tabela, BigDecimal.valueOf(evento), BigDecimalUtil.getValueOrZero(sequencia)});

            // Deletes every row matching the four fields in one call; cascade rows that share them
            // but differ in SEQCASCATA are all removed together.
            dwfEntityFacade.removeByCriteria(finder);
        } catch (FinderException e) {
            // A FinderException means there was nothing to remove and is swallowed, so deleting a
            // request that does not exist is not an error.
            return;
        }
    }

    /**
     * Convenience form for a single request; it wraps it in a one-element list so both forms
     * produce the same <liberacoes> root.
     */
    public static Element buildXMLLiberacoesPendentes(LiberacaoSolicitada liberacaoPendente) throws Exception {
        Collection<LiberacaoSolicitada> libs = new ArrayList<LiberacaoSolicitada>();
        libs.add(liberacaoPendente);
        return buildXMLLiberacoesPendentes(libs);
    }
        
    /**
     * Builds one <liberacao> child per request, in iteration order. Numeric fields go through
     * getValueOrZero so null values are written as "0" instead of failing.
     */
    public static Element buildXMLLiberacoesPendentes(Collection<LiberacaoSolicitada> liberacoesPendentes) throws Exception {
    	// Recebe a lista de todas as liberações que devem ser pedidas para os usuários
        
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        
        Element liberacoes = new Element("liberacoes");
        
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        
        try {
            // A Jape session and a JDBC session are opened only because
            // EventosLiberacao.getDescricao needs a JdbcWrapper to resolve each event description.
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Iterator<LiberacaoSolicitada> ite = liberacoesPendentes.iterator();
            while (ite.hasNext()) {
                LiberacaoSolicitada liberacaoSolicitada = ite.next();
                Element libElem = new Element("liberacao");
                libElem.setAttribute("chave", BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getChave()).toString());
                libElem.setAttribute("evento", String.valueOf(liberacaoSolicitada.getEvento()));
                libElem.setAttribute("descricaoEvento", EventosLiberacao.getDescricao(liberacaoSolicitada.getEvento(), jdbc));
                libElem.setAttribute("tabela", liberacaoSolicitada.getTabela());
                libElem.setAttribute("sequencia", BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getSequencia()).toString());
                libElem.setAttribute("seqCascata", BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getSequenciaCascata()).toString());
                // getDhSolicitacao must not be null here, because SimpleDateFormat.format throws
                // on a null date; only the release date below is null-checked.
                libElem.setAttribute("dhSolicitacao", df.format(liberacaoSolicitada.getDhSolicitacao()));
                // An unreleased request gets an empty string, so the attribute is always present
                // and readers need not check for it.
                libElem.setAttribute("dhLiberacao", liberacaoSolicitada.getDhLiberacao() != null ? df.format(liberacaoSolicitada.getDhLiberacao()) : "");

                String descricao = liberacaoSolicitada.getDescricao();
                // XMLUtils.setAttibuteValue is used for the free-text fields, which may be null,
                // while plain setAttribute is used where the value was already made non-null.
                XMLUtils.setAttibuteValue(libElem, "descricao", descricao);

                String liberador = BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getLiberador()).toString();
                libElem.setAttribute("liberador", liberador);

                libElem.setAttribute("limite", BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getVlrLimite()).toString());
                libElem.setAttribute("solicitante", BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getSolicitante()).toString());
                libElem.setAttribute("valorTotal", BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getVlrTotal()).toString());

                BigDecimal valorAtual = BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getVlrAtual());
                libElem.setAttribute("valorAtual", valorAtual.toString());

                BigDecimal valorLiberado = BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getVlrLiberado());
                libElem.setAttribute("valorLiberado", valorLiberado.toString());

                libElem.setAttribute("vlrSolicitadoAnterior", BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getVlrSolicitadoAnterior()).toString());

                libElem.setAttribute("porcentagem", BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getPorcentagem()).toString());
                libElem.setAttribute("porcentagemAnterior", BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getPorcentagemAnterior()).toString());
                libElem.setAttribute("tipoEvento", liberacaoSolicitada.getTipoEvento());
                libElem.setAttribute("editaLiberador", String.valueOf(liberacaoSolicitada.isPermiteEditarLiberador()));
                libElem.setAttribute("editaVlrAtual", String.valueOf(liberacaoSolicitada.isPermiteEditarVlrAtual()));
                XMLUtils.setAttibuteValue(libElem, "obsLiberador", liberacaoSolicitada.getObsLiberador());

                // The hash is built from the same liberador string and zero-defaulted values
                // written above, so it changes whenever the approver, the description, the current
                // value or the released value changes.
                String hashLiberacao = getHashLiberacao(liberador, descricao, valorAtual, valorLiberado);
                XMLUtils.setAttibuteValue(libElem, "hashLiberacao", hashLiberacao);

                // Only TPRAPO requests carry the nucll attribute; other tables leave it out of the
                // element.
                if ("TPRAPO".equals(liberacaoSolicitada.getTabela())) {
                    libElem.setAttribute("nucll", String.valueOf(liberacaoSolicitada.getNucll()));
                }

                liberacoes.addContent(libElem);
            }
        } finally {
            // Both sessions are closed in finally, so an exception while building an element still
            // releases them; the partly built XML is discarded.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
        return liberacoes;
    }

    /**
     * Joins approver, description (null becomes empty), current value and released value with ";"
     * and hashes the result. For example, approver 12 with no description gives "12;;" followed by
     * the two values rounded to two places and separated by ";".
     */
    public static String getHashLiberacao(String liberador, String descricao, BigDecimal valorAtual, BigDecimal valorLiberado) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");

        StringBuffer strCamposHashLiberacao = new StringBuffer();
        strCamposHashLiberacao.append(liberador).append(";").append(StringUtils.getNullAsEmpty(descricao)).append(";").append(BigDecimalUtil.getRounded(valorAtual, 2).toString()).append(";").append(BigDecimalUtil.getRounded(valorLiberado, 2).toString());
        // getBytes uses the platform default charset, so descriptions with accented letters hash
        // the same only on hosts with the same default encoding.
        return StringUtils.toHexString(md5.digest(strCamposHashLiberacao.toString().getBytes()));
    }

    /*
     * Obtem dados de uma liberação de limite.
     *
     * @param nuChave Nota única da liberação @param tabela Tabela em que a liberação está explicada - TGFCAB, TGFITE,
     * etc... @param evento Código do evento da liberação
     *
     * @return A liberação encontrada, ou null se não existir
     */
    public static LiberacaoLimiteVO carregaLiberacao(BigDecimal nuChave, String tabela, int evento, BigDecimal sequencia) throws Exception {
        // Goes through buscaTSILIB, so among several matching rows it returns the same first row
        // chosen by that method's ordering.
        PersistentLocalEntity lib = buscaTSILIB(nuChave, tabela, evento, sequencia);
        if (lib != null) {
            // The entity's value object is wrapped in LiberacaoLimiteVO so callers get typed
            // getters such as getDHLIB and getREPROVADO.
            return (LiberacaoLimiteVO) ((DynamicVO) lib.getValueObject()).wrapInterface(LiberacaoLimiteVO.class);
        } else {
            return null;
        }
    }

    /**
     * Finds the TSILIB entity for key, table, event and sequence (null sequence becomes 0). It
     * returns null when there is no row or when the finder fails.
     */
    public static PersistentLocalEntity buscaTSILIB(BigDecimal nuChave, String tabela, int evento, BigDecimal sequencia) throws Exception {

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper finder = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA = ? and this.EVENTO = ? AND this.SEQUENCIA = ? ", new Object[]{nuChave, tabela, BigDecimal.valueOf(evento), BigDecimalUtil.getValueOrZero(sequencia)});
            // Rows marked REPROVADO 'S' sort before 'N' under DESC, then the highest cascade
            // sequence, then the lowest released and current values. The first row is therefore a
            // rejected one whenever any exists, otherwise the latest cascade stage.
            finder.setOrderBy("this.REPROVADO DESC, this.SEQCASCATA DESC, this.VLRLIBERADO, this.VLRATUAL");
            Collection c = dwfEntityFacade.findByDynamicFinder(finder);
            if (c.isEmpty()) {
                return null;
            } else {
                // Only the first row of the ordered result is returned; any other matching cascade
                // rows are ignored by callers of this method.
                return (PersistentLocalEntity) c.iterator().next();
            }
        } catch (FinderException e) {
            return null;
        }
    }

    /*
     * Insere ou atualiza uma solicitação de liberação de limite a partir dos dados da liberação solicitada.
     *
     * @return A entidade da liberação, ou null quando a alçada é ignorada ou o solicitante é o último da cascata
     */
    public static PersistentLocalEntity inserirSolicitacao(LiberacaoSolicitada liberacao) throws Exception {
        // Creates or updates the TSILIB row for a request and copies the stored values back into
        // it. It returns null without writing when the session says to ignore limits or when the
        // requester is the last approver of the cascade.
        BigDecimal solicitante;
        double percLimite = 0;
        PersistentLocalEntity lib = null;

        // Checked first, so with the session flag set nothing is read or written and callers
        // receive null.
        if (ignorarLiberacaoAlcada()) {
            return lib;
        }

        // The limit percentage is limit divided by total, times 100. For example, limit 500 and
        // total 2000 give 25.0. With a zero or null total the percentage stays 0 and the request's
        // porcentagem is left unchanged.
        if (BigDecimalUtil.getValueOrZero(liberacao.getVlrTotal()).doubleValue() != 0.0) {
            percLimite = BigDecimalUtil.getValueOrZero(liberacao.getVlrLimite()).doubleValue() / liberacao.getVlrTotal().doubleValue() * 100.0;
            liberacao.setPorcentagem(BigDecimal.valueOf(percLimite));
        }

        DynamicVO liberacaoVO = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        solicitante = liberacao.getSolicitante();

        // An existing row is reused so that its cascade sequence and order survive;
        // verificarLibecaraCascata below only recomputes them while SEQCASCATA is 0 or 1.
        lib = buscaTSILIB(liberacao.getChave(), liberacao.getTabela(), liberacao.getEvento(), liberacao.getSequencia());
        if (lib != null) {
            liberacaoVO = ((DynamicVO) lib.getValueObject()).wrapInterface(LiberacaoLimiteVO.class);
            // Preserva a sequência e a ordem da cascata já gravadas
            liberacao.setSequenciaCascata(liberacaoVO.asBigDecimal("SEQCASCATA"));
            liberacao.setOrdem(liberacaoVO.asBigDecimal("ORDEM"));
        }



        // May overwrite liberador, ordem, sequenciaCascata and the edit flag from the cascade
        // setup, so the insert and update below store the approver chosen for this value, not the
        // caller's.
        verificarLibecaraCascata(liberacao);
        // When the requester is the last approver of the cascade, no row is written and the
        // request is marked not pending.
        if (liberacao.isLastUserCascata()) {
            liberacao.setPendente(false);
            return null;
        }

        // Value rounding is always applied on SQL Server. On other databases events 40 and 81 keep
        // their full precision: event 40 on Oracle is stored unrounded, while any other event, or
        // any event on SQL Server, is rounded to 2 places.
        boolean isMsSqlServer = dwfEntityFacade.getJdbcWrapper().isSQLServer();
        boolean round = isMsSqlServer || !(liberacao.getEvento() == 40 || liberacao.getEvento() == 81);

        // No existing row: a new one is built from the entity's default values and filled entirely
        // from the request, including a zero previous value and previous percentage.
        if (liberacaoVO == null) {
            liberacaoVO = ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LiberacaoLimite")).wrapInterface(LiberacaoLimiteVO.class);
            liberacaoVO.setProperty("NUCHAVE", liberacao.getChave());
            liberacaoVO.setProperty("TABELA", liberacao.getTabela());
            liberacaoVO.setProperty("EVENTO", BigDecimalUtil.valueOf(liberacao.getEvento()));
            liberacaoVO.setProperty("SEQUENCIA", liberacao.getSequencia());
            liberacaoVO.setProperty("SEQCASCATA", liberacao.getSequenciaCascata());
            liberacaoVO.setProperty("CODUSUSOLICIT", solicitante);
            liberacaoVO.setProperty("DHSOLICIT", liberacao.getDhSolicitacao());
            liberacaoVO.setProperty("VLRATUAL", getRoundedOrNot(liberacao.getVlrAtual(), 2, round));
            liberacaoVO.setProperty("VLRLIMITE", getRoundedOrNot(liberacao.getVlrLimite(), 2, round));
            // A null total is stored as null instead of being turned into a rounded zero, unlike
            // the current and limit values, which getRoundedOrNot defaults to zero when rounding.
            liberacaoVO.setProperty("VLRTOTAL", liberacao.getVlrTotal() == null ? null : getRoundedOrNot(liberacao.getVlrTotal(), 2, round));
            liberacaoVO.setProperty("PERCLIMITE", BigDecimal.valueOf(percLimite));
            liberacaoVO.setProperty("OBSERVACAO", liberacao.getDescricao());
            liberacaoVO.setProperty("OBSLIB", liberacao.getObsLiberador());
            liberacaoVO.setProperty("VLRANTERIOR", BigDecimal.ZERO);
            liberacaoVO.setProperty("PERCANTERIOR", BigDecimal.ZERO);
            liberacaoVO.setProperty("CODTIPOPER", liberacao.getCodTipOper());
            liberacaoVO.setProperty("CODCENCUS", liberacao.getCodCenCus());
            // A missing approver is stored as 0, the same code enviarNotificacoes skips when
            // grouping notifications by approver.
            liberacaoVO.setProperty("CODUSULIB", BigDecimalUtil.getValueOrZero(liberacao.getLiberador()));
            liberacaoVO.setProperty("ORDEM", liberacao.getOrdem());
            liberacaoVO.setProperty("NURNG", liberacao.getNuRng());
            // createEntity persists the new row at once. The local lib now refers to it, and the
            // update branch below is skipped.
            lib = dwfEntityFacade.createEntity("LiberacaoLimite", (EntityVO) liberacaoVO);
        } else {
            // The comparison is done on doubles, so values that differ only beyond double
            // precision count as equal and keep the original request time and requester.
            if (liberacaoVO.asDouble("VLRATUAL") != BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual()).doubleValue()) {
                // Regera a data/hora e o solicitante quando o valor solicitado muda
                liberacaoVO.setProperty("DHSOLICIT", new Timestamp(System.currentTimeMillis()));
                liberacaoVO.setProperty("CODUSUSOLICIT", solicitante);
            }

            // For a row that was already released, only the value fields change, and only when the
            // value changed. Limit, description and approver keep what was approved.
            if (liberacaoVO.asTimestamp("DHLIB") != null) { // Já liberado anteriormente

                // Valor solicitado diferente do já gravado
                if (liberacaoVO.asDouble("VLRATUAL") != BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual()).doubleValue()) {
                    // Guarda os dados anteriores à liberação para futura recuperação.
                    if (liberacaoVO.asDouble("VLRANTERIOR") == 0 && liberacaoVO.asDouble("PERCANTERIOR") == 0) {
                        // Para evitar erro de divisão por zero
                        if (liberacaoVO.asDouble("VLRTOTAL") == 0) {
                            liberacaoVO.setProperty("PERCANTERIOR", BigDecimal.ZERO);
                        } else {
                            // The previous percentage is current over total, times 100, rounded to
                            // 2 places. For example, 300 of 1200 gives 25.00.
                            liberacaoVO.setProperty("PERCANTERIOR", BigDecimalUtil.getRounded(liberacaoVO.asBigDecimalOrZero("VLRATUAL").divide(liberacaoVO.asBigDecimalOrZero("VLRTOTAL"), BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
                        }
                        liberacaoVO.setProperty("VLRANTERIOR", liberacaoVO.asBigDecimal("VLRATUAL"));
                    }
                    liberacaoVO.setProperty("VLRATUAL", getRoundedOrNot(liberacao.getVlrAtual(), 2, round));
                    liberacaoVO.setProperty("VLRTOTAL", getRoundedOrNot(liberacao.getVlrTotal(), 2, round));
                }
                // After a release the approver may be changed but the current value may not, and
                // these flags reach the XML as editaLiberador and editaVlrAtual.
                liberacao.setPermiteEditarLiberador(true);
                liberacao.setPermiteEditarVlrAtual(false);
            } else { // ainda não foi liberado nenhum processo então preenche os dados da solicitação da liberação
                // A row not yet released is refreshed with every requested field, so a request
                // that is asked again always reflects the latest value and approver.
                liberacaoVO.setProperty("VLRATUAL", getRoundedOrNot(liberacao.getVlrAtual(), 2, round));
                liberacaoVO.setProperty("VLRLIMITE", getRoundedOrNot(liberacao.getVlrLimite(), 2, round));
                liberacaoVO.setProperty("VLRTOTAL", getRoundedOrNot(liberacao.getVlrTotal(), 2, round));
                liberacaoVO.setProperty("PERCLIMITE", BigDecimal.valueOf(percLimite));
                liberacaoVO.setProperty("OBSERVACAO", liberacao.getDescricao());
                liberacaoVO.setProperty("CODUSULIB", BigDecimalUtil.getValueOrZero(liberacao.getLiberador()));
            }
            // Written in both cases so that the cascade order and sequence chosen by
            // verificarLibecaraCascata always end up on the stored row.
            liberacaoVO.setProperty("CODTIPOPER", liberacao.getCodTipOper());
            liberacaoVO.setProperty("CODCENCUS", liberacao.getCodCenCus());
            liberacaoVO.setProperty("SEQCASCATA", liberacao.getSequenciaCascata());
            liberacaoVO.setProperty("ORDEM", liberacao.getOrdem());
            liberacaoVO.setProperty("CODUSUSOLICIT", solicitante);
            // Marks in the session that this helper is the one modifying a release, and sets the
            // mark before the update is written.
            JapeSession.putProperty("liberacao.alcada.helper.modificando.liberacao", true);
            lib.setValueObject((EntityVO) liberacaoVO);
        }

        // Copies the stored values back, including any rounded VLRATUAL and the final approver, so
        // the caller's object matches the row.
        atualizaLiberacaoFromVO(liberacao, liberacaoVO);

        return lib;
    }

    /**
     * Loads the cascade approvers for an event, operation type and result center, in query order.
     * Each row's minimum and maximum become absolute amounts, so callers compare them directly
     * with request values.
     */
    private static Collection<LiberacaoCascata> getEstruturaCascata(JdbcWrapper jdbc, BigDecimal codEvento, BigDecimal codTipOper, BigDecimal codCenCus, BigDecimal vlrRef) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        // The result-center code is split by the configured mask into its values at levels 1 to 5.
        // This lets the query match a cascade set up at any level of the center's hierarchy.
        int[] maskCentroResultado = MGEUtils.getMascaraPorParametro("mge.mascara.centro.resultado");
        sql.loadSql(LiberacaoAlcadaHelper.class, "LiberacaoAlcadaHelper_queLibCascata.sql");
        sql.setNamedParameter("CODTIPOPER", codTipOper);
        sql.setNamedParameter("EVENTO", codEvento);
        sql.setNamedParameter("ORDEM", BigDecimal.ZERO);
        sql.setNamedParameter("CODCENCUS1", MGEUtils.getValueFromGrau(maskCentroResultado, codCenCus, 1));
        sql.setNamedParameter("CODCENCUS2", MGEUtils.getValueFromGrau(maskCentroResultado, codCenCus, 2));
        sql.setNamedParameter("CODCENCUS3", MGEUtils.getValueFromGrau(maskCentroResultado, codCenCus, 3));
        sql.setNamedParameter("CODCENCUS4", MGEUtils.getValueFromGrau(maskCentroResultado, codCenCus, 4));
        sql.setNamedParameter("CODCENCUS5", MGEUtils.getValueFromGrau(maskCentroResultado, codCenCus, 5));
        ResultSet rs = sql.executeQuery();
        Collection<LiberacaoCascata> liberacoes = new ArrayList<>();
        while ( rs.next() ) {
            LiberacaoCascata libCascata = new LiberacaoCascata();
            libCascata.ordem = rs.getInt("ORDEM");
            libCascata.codUsuLib = rs.getInt("CODUSULIB");

            // The approver's own TSILIM setup for this event decides whether the cascade bounds
            // are percentages or amounts.
            String tipoEvento = getTipoEventoUsuario(new BigDecimal(libCascata.codUsuLib), codEvento);

            // An approver placed in a cascade without a TSILIM limit for the event stops the whole
            // lookup with an error, instead of being skipped.
            if (tipoEvento == null) {
                String msg = "Usuário " + libCascata.codUsuLib + " está configurado na liberação de cascata do evento ";
                msg += codEvento + " porém não possui configuração de limite de liberação.";
                throw SKError.registry(TSLevel.ERROR, "CORE_E05937", new IllegalStateException(msg));
            }

            // With type P the bounds are percentages of the reference value. For example,
            // reference 2000 with VLRMIN 10 and VLRMAX 50 gives 200.0 and 1000.0.
            if ( "P".equals(tipoEvento)) {
                libCascata.vlrMinimo = vlrRef.multiply((rs.getBigDecimal("VLRMIN").divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX))).doubleValue();
                libCascata.vlrMaximo = vlrRef.multiply(rs.getBigDecimal("VLRMAX").divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)).doubleValue();
            } else {
                // Any other type uses the stored bounds as amounts, unchanged.
                libCascata.vlrMinimo = rs.getDouble("VLRMIN");
                libCascata.vlrMaximo = rs.getDouble("VLRMAX");
            }
            liberacoes.add(libCascata);
        }
        return liberacoes;
    }

    /**
     * Verifica se a liberação faz parte de uma estrutura de cascata e, nesse caso, define o liberador e a ordem
     * conforme a faixa de valores de cada etapa.
     *
     * @param liberacao    Vo de liberação de alçada corrente.
     * @throws Exception
     */
    private static void verificarLibecaraCascata(LiberacaoSolicitada liberacao) throws Exception {
        // Só trata solicitações novas (sequência cascata 0) ou a primeira etapa da cascata (sequência 1).
        if (BigDecimalUtil.getValueOrZero(liberacao.getSequenciaCascata()).intValue() <= 1) {
            // The JDBC session is opened only on this path and is always closed in the finally
            // block below.
            JdbcWrapper jdbc = null;
            try {
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                jdbc.openSession();
                BigDecimal codEvento = BigDecimal.valueOf(liberacao.getEvento());
                BigDecimal codTipOper = BigDecimalUtil.getValueOrZero(liberacao.getCodTipOper());
                BigDecimal codCenCus = BigDecimalUtil.getValueOrZero(liberacao.getCodCenCus());
                // The total, not the current value, is the reference for percentage bounds, while
                // the range tests below compare against the current value.
                BigDecimal vlrReferencia = BigDecimalUtil.getValueOrZero(liberacao.getVlrTotal());

                Collection<LiberacaoCascata> liberacoes = getEstruturaCascata(jdbc, codEvento, codTipOper, codCenCus, vlrReferencia);

                // With no cascade configured, the request keeps its liberador, order and sequence
                // untouched.
                if (liberacoes.isEmpty()) {
                    return;
                }

                // The last approver is taken from the full query result before any rows are
                // removed, so a requester at the end of the cascade can still be recognised after
                // every row is filtered out.
                LiberacaoCascata lastUserCascata = (LiberacaoCascata) liberacoes.toArray()[liberacoes.size() - 1];

                // Approver is cleared and made editable first, so if every row is filtered out the
                // request has no fixed approver.
                liberacao.setLiberador(BigDecimal.ZERO);
                liberacao.setPermiteEditarLiberador(true);


                // Se o solicitante já liberou e é liberador de alguma etapa da cascata, guarda a ordem dele e o
                // remove da lista quando possui alçada para o valor.
                int ordem = 0;
                // ordem stays 0 for a new request, so every cascade row has a higher order and is
                // tested against its value range below.
                boolean possuiLiberadorDentroDaFaixa = false;
                for (Iterator<LiberacaoCascata> ite = liberacoes.iterator(); ite.hasNext(); ) {
                    LiberacaoCascata libCascata = ite.next();
                    // Only a requester who has already released this request and appears in the
                    // cascade moves the starting order. If that requester also has enough limit
                    // for the current value, that row is removed.
                    if (liberacao.getSolicitante().intValue() == libCascata.codUsuLib && liberacao.getDhLiberacao() != null) {
                        ordem = libCascata.ordem;
                        if (LiberacaoHelper.usuarioPossuiAlcada(jdbc, liberacao.getSolicitante(), codEvento.intValue(), liberacao.getVlrAtual())) {
                            ite.remove();
                        }
                    }
                }

                // When this parameter is on, the last row of the same order is kept even if the
                // value is outside its range, so an approver is always found.
                boolean paramLibLimSempreDefine = Boolean.valueOf(MGECoreParameter.getParameterAsBoolean("com.liberacao.cascata.sempre.define"));

                // Walks the rows in order and removes those that cannot release the current value.
                // For example, with rows order 1 range 0 to 1000 and order 2 range 1000 to 5000, a
                // new request of 3000 drops order 1, keeps order 2 and sets the in-range flag.
                for (Iterator<LiberacaoCascata> ite = liberacoes.iterator(); ite.hasNext(); ) {
                    LiberacaoCascata libCascata = ite.next();

                    // Rows below the requester's own order are dropped, so the cascade continues
                    // after the stage that requester already covered.
                    if (libCascata.ordem < ordem) {
                        ite.remove();
                    } else if (libCascata.ordem == ordem
                            && (ite.hasNext() || !paramLibLimSempreDefine)
                            && (libCascata.vlrMinimo > BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual()).doubleValue() || libCascata.vlrMaximo < BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual()).doubleValue())) {
                        // Na mesma ordem, remove quem está fora da faixa, exceto o último elemento quando o
                        // parâmetro de sempre definir o liberador está ativo.
                        ite.remove();

                    } else if (libCascata.ordem > ordem
                            && (libCascata.vlrMinimo > BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual()).doubleValue() || libCascata.vlrMaximo < BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual()).doubleValue())) {
                        // Verifica se o valor a ser solicitado está dentro do limite para liberação
                        // caso contrário será removido o usuário corrente da lista
                        ite.remove();

                    } else if (libCascata.ordem > ordem
                            && libCascata.vlrMinimo <= BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual()).doubleValue()
                            && libCascata.vlrMaximo > BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual()).doubleValue()) {

                        // Set only for rows whose minimum is at most the value and whose maximum
                        // is above it. A value equal to the maximum keeps the row but does not set
                        // this flag.
                        possuiLiberadorDentroDaFaixa = true;
                    }
                }

                // The first remaining row becomes the approver. The in-range pass below runs only
                // when a strictly in-range row exists and the first row is past the requester's
                // order.
                if (!liberacoes.isEmpty()) {
                    LiberacaoCascata libCascata = (LiberacaoCascata) liberacoes.iterator().next();
                    if (possuiLiberadorDentroDaFaixa && libCascata.ordem > ordem) {
                        // Mantém apenas os liberadores cujo intervalo contém o valor solicitado
                        for (Iterator<LiberacaoCascata> ite = liberacoes.iterator(); ite.hasNext(); ) {
                            LiberacaoCascata libCascata2 = ite.next();

                            if ((libCascata2.vlrMinimo > BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual()).doubleValue()) || (libCascata2.vlrMaximo < BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual()).doubleValue())) {
                                // Verifica se o valor a ser solicitado está dentro do limite para liberação
                                // caso contrário será removido o usuário corrente da lista
                                ite.remove();
                            }
                        }
                        // After the second filter the first remaining row is taken again; since
                        // the flag guarantees an in-range row, the list is not empty here.
                        libCascata = liberacoes.iterator().next();
                    }

                    // The chosen stage is stored as sequence 1. Later passes with sequence above 1
                    // skip this method and keep what is already stored.
                    liberacao.setLiberador(BigDecimal.valueOf(libCascata.codUsuLib));
                    liberacao.setOrdem(BigDecimal.valueOf(libCascata.ordem));
                    liberacao.setSequenciaCascata(BigDecimal.ONE);
                    liberacao.setPermiteEditarLiberador(false);
                } else if (liberacao.getSolicitante().intValue() == lastUserCascata.codUsuLib) {
                    // O solicitante é o último liberador da cascata
                    liberacao.setLastUserCascata(true);
                }
            } finally {
                // Closes the JDBC session opened above even when the lookup throws, including the
                // error for an approver without a limit.
                JdbcWrapper.closeSession(jdbc);
            }
        }
    }

    /**
     * Returns the TIPOEVENTO of the first TSILIM row for the user and event, or null when the user
     * has no limit setup for that event.
     */
    private static String getTipoEventoUsuario(BigDecimal codUsuLib, BigDecimal codEvento) throws Exception {
        Collection<DynamicVO> tipEvento = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("LimiteLiberacao", "this.CODUSU = ? AND this.EVENTO = ?", new Object[]{codUsuLib, codEvento}));
        if (!tipEvento.isEmpty()) {
            DynamicVO limVO = (DynamicVO) tipEvento.iterator().next();
            return limVO.asString("TIPOEVENTO");
        }

        return null;
    }

    /**
     * @param evento Recebe o evento referente a liberação de limite
     * @return true -> evento possui usuário cadastrado na alçada do evento <br> false -> caso contrário.
     * @throws Exception
     */
    public static boolean eventoTemUsuarioLiberador(int evento) throws Exception {
        // Returns true when at least one TSILIM row exists for the event; which user it belongs to
        // and what limit it has are not looked at.
        JdbcWrapper jdbcWrapper = null;
        NativeSql sql;

        boolean existeUsuarioLiberador = false;
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            sql = new NativeSql(jdbcWrapper);

            // COUNT(1) always returns one row, so rset.next() is true and the result depends only
            // on the count.
            sql.appendSql("SELECT COUNT(1) FROM TSILIM WHERE EVENTO = :EVENTO ");
            sql.setNamedParameter("EVENTO", evento);

            ResultSet rset = sql.executeQuery();
            if (rset.next()) {
                existeUsuarioLiberador = (rset.getInt(1) > 0);
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return existeUsuarioLiberador;
    }

    /**
     * Verifica se existe liberação pendente, reprovada ou com valor liberado inferior ao atual para a chave
     * informada, independente da tabela.
     *
     * @param nuChave Ex.: NUFIN, NUCONTRATO, etc...
     * @return true -> Possui liberação pendente <br> false -> Não possui liberação pendente
     * @throws Exception
     */
    public static boolean temLiberacaoPendente(BigDecimal nuChave) throws Exception {
        // Looks at every table for the key, unlike validarLiberacoesPendentes, which checks only
        // TGFCAB and TGFITE.
        JdbcWrapper jdbcWrapper = null;
        NativeSql sql;

        boolean temPendente = false;
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            sql = new NativeSql(jdbcWrapper);

            // A row counts when it is not released, is rejected, or was released below its current
            // value. Any single such row makes the method return true.
            sql.appendSql("SELECT COUNT(1) FROM TSILIB WHERE NUCHAVE = :NUCHAVE AND " + "(DHLIB IS NULL OR REPROVADO = 'S' OR VLRATUAL > VLRLIBERADO)");
            sql.setNamedParameter("NUCHAVE", nuChave);

            ResultSet rset = sql.executeQuery();
            if (rset.next()) {
                temPendente = (rset.getInt(1) > 0);
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }

        return temPendente;
    }


    /*
     * Insere (ou atualiza) uma solicitação de limite já liberada, com a data atual como data de solicitação e de
     * liberação.
     *
     * @return Valor objeto representando a liberação gravada
     */
    public static LiberacaoLimiteVO inserirSolicitacaoLiberada(LiberacaoSolicitada liberacaoSolicitada) throws Exception {
        // Writes a request that is already released, using the current time for both request and
        // release. An existing row for the same key, table, event and sequence is updated instead
        // of duplicated.
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        PersistentLocalEntity liberacao = null;
        DynamicVO liberacaoVO = null;
        Timestamp dataAtual = new Timestamp(System.currentTimeMillis());


        liberacao = buscaTSILIB(liberacaoSolicitada.getChave(), liberacaoSolicitada.getTabela(), liberacaoSolicitada.getEvento(), liberacaoSolicitada.getSequencia());
        if (liberacao != null) {
            liberacaoVO = (DynamicVO) liberacao.getValueObject();
            // The stored cascade sequence replaces the request's own value, so updating an
            // existing row never moves it to another cascade stage.
            liberacaoSolicitada.setSequenciaCascata(liberacaoVO.asBigDecimal("SEQCASCATA"));
        } else {
            liberacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LiberacaoLimite");
            liberacaoVO.setProperty("NUCHAVE", liberacaoSolicitada.getChave());
            liberacaoVO.setProperty("TABELA", liberacaoSolicitada.getTabela());
            liberacaoVO.setProperty("EVENTO", BigDecimalUtil.valueOf(liberacaoSolicitada.getEvento()));
            liberacaoVO.setProperty("SEQUENCIA", liberacaoSolicitada.getSequencia());
            liberacaoVO.setProperty("SEQCASCATA", liberacaoSolicitada.getSequenciaCascata());
            // A new row starts as not rejected with zero previous value and percentage; an
            // existing row keeps whatever it already holds in those fields.
            liberacaoVO.setProperty("REPROVADO", "N");
            liberacaoVO.setProperty("VLRANTERIOR", BigDecimal.ZERO);
            liberacaoVO.setProperty("PERCANTERIOR", BigDecimal.ZERO);
        }

        // Only event 40 skips rounding here, on every database, unlike inserirSolicitacao, which
        // also exempts event 81 and rounds everything on SQL Server.
        boolean round = !(liberacaoSolicitada.getEvento() == 40);

        liberacaoVO.setProperty("CODTIPOPER", liberacaoSolicitada.getCodTipOper());
        liberacaoVO.setProperty("CODCENCUS", liberacaoSolicitada.getCodCenCus());

        liberacaoVO.setProperty("CODUSUSOLICIT", liberacaoSolicitada.getSolicitante());
        // The same timestamp is used for DHSOLICIT and DHLIB, so the row reads as requested and
        // released at the same instant.
        liberacaoVO.setProperty("DHSOLICIT", dataAtual);
        liberacaoVO.setProperty("VLRLIMITE", getRoundedOrNot(liberacaoSolicitada.getVlrLimite(), 2, round));
        liberacaoVO.setProperty("VLRATUAL", getRoundedOrNot(liberacaoSolicitada.getVlrAtual(), 2, round));
        // The released value is stored as given, without rounding, while the limit, current and
        // total values go through getRoundedOrNot.
        liberacaoVO.setProperty("VLRLIBERADO", liberacaoSolicitada.getVlrLiberado());
        liberacaoVO.setProperty("CODUSULIB", BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getLiberador()));
        liberacaoVO.setProperty("DHLIB", dataAtual);
        liberacaoVO.setProperty("VLRTOTAL", getRoundedOrNot(liberacaoSolicitada.getVlrTotal(), 2, round));
        liberacaoVO.setProperty("OBSLIB", liberacaoSolicitada.getObsLiberador());
        liberacaoVO.setProperty("ORDEM", liberacaoSolicitada.getOrdem());
        // getVlrTotal must not be null here, since doubleValue is called on it directly. A zero
        // total stores a zero percentage.
        if (liberacaoSolicitada.getVlrTotal().doubleValue() == 0.0) {
            liberacaoVO.setProperty("PERCLIMITE", BigDecimalUtil.ZERO_VALUE);
        } else {
            // The percentage is limit divided by total, times 100, rounded to 2 places. For
            // example, limit 150 and total 600 give 25.00.
            liberacaoVO.setProperty("PERCLIMITE", BigDecimalUtil.getRounded(liberacaoSolicitada.getVlrLimite().doubleValue() / liberacaoSolicitada.getVlrTotal().doubleValue() * 100.0, 2));
        }
        if (liberacao == null) {
            liberacao = dwfFacade.createEntity("LiberacaoLimite", (EntityVO) liberacaoVO);
        } else {
            liberacao.setValueObject((EntityVO) liberacaoVO);
        }

        // Returns the entity's value as stored after create or update, wrapped for typed access.
        return (LiberacaoLimiteVO) ((DynamicVO) liberacao.getValueObject()).wrapInterface(LiberacaoLimiteVO.class);
    }

    /**
     * Processa a liberação solicitada: carrega a liberação existente (ou libera automaticamente o primeiro nível
     * da cascata quando o solicitante é o próprio liberador), avança a cascata quando a etapa atual foi liberada e
     * compara o valor liberado com o valor atual, gravando nova solicitação quando necessário. O resultado fica em
     * {@code liberacao.setPendente(...)}.
     *
     * @param liberacao Valor objeto representando a liberação
     * @throws Exception
     */
    public static void processarLiberacao(final LiberacaoSolicitada liberacao) throws Exception {

        // Runs inside its own Jape and JDBC sessions, which the finally block closes on every
        // path, including the early returns.
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // When limits are ignored in this session, the request is simply not pending and
            // nothing is read or written.
            if (ignorarLiberacaoAlcada()) {
                liberacao.setPendente(false);
                return;
            }

            // Loads the current row for the exact key, table, event and sequence, using
            // buscaTSILIB's ordering.
            LiberacaoLimiteVO liberacaoVO = carregaLiberacao(liberacao.getChave(), liberacao.getTabela(), liberacao.getEvento(), liberacao.getSequencia());

            if (liberacaoVO == null) {
                // With no row, the requester may be auto-released as first approver of the
                // cascade; otherwise this stays null.
                liberacaoVO = inserirNivel1Liberado(dwfEntityFacade, jdbc, liberacao);
            }

            if (liberacaoVO != null) {
                DynamicVO liberacaoLimiteVO = (DynamicVO) liberacaoVO;
                // Only cascade rows (SEQCASCATA not 0) can move to the next stage, and only when
                // the current stage is released and not rejected.
                if (liberacaoLimiteVO.asInt("SEQCASCATA") != 0) {
                    // Etapa da cascata liberada e não reprovada: insere a próxima etapa
                    if ("N".equals(liberacaoLimiteVO.asString("REPROVADO")) && liberacaoLimiteVO.asTimestamp("DHLIB") != null) {
                        // After the next stage is added, the row is reloaded so the checks below
                        // see the newest stage that buscaTSILIB ranks first.
                        inserirLiberacaoCascata(dwfEntityFacade, jdbc, liberacaoLimiteVO);
                        liberacaoVO = carregaLiberacao(liberacao.getChave(), liberacao.getTabela(), liberacao.getEvento(), liberacao.getSequencia());
                    }
                }
            }

            // With still no row, a new request is written and the method returns. The pending flag
            // is left as it was, except that inserirSolicitacao sets it false when the requester
            // is the last cascade approver.
            if (liberacaoVO == null) {
                // Não há registro em TSILIB: registra uma nova solicitação e aguarda a liberação.
                inserirSolicitacao(liberacao);
                return;
            }
            liberacao.setSequenciaCascata(liberacaoVO.getSEQCASCATA());

            // Starts as not pending; the value comparison below sets it back to true only when a
            // new request has to be written.
            liberacao.setPendente(false);

            // Event 16 is never treated as rejected here. It falls through to the value comparison
            // below even when REPROVADO is 'S'.
            if (liberacao.getEvento() != 16 && "S".equals(liberacaoVO.getREPROVADO())) {
                // Rejections of events 85 to 88 are collected in the session list instead of
                // thrown, so the caller can handle them after this method returns.
                if (Arrays.asList(85, 86, 87, 88).contains(liberacao.getEvento())) {
                    List<Integer> eventos = (ArrayList<Integer>) JapeSession.getProperty(EVENTOS_NEGADOS);
                    eventos.add(liberacao.getEvento());
                } else {
                    // Any other rejected event stops processing with an error that shows the event
                    // code and its description.
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03064", new IllegalStateException("Solicitação de Liberação reprovada:\n" + liberacao.getEvento() + " - " + EventosLiberacao.getDescricao(liberacao.getEvento(), jdbc)));
                }
            } else {
                // Copies release data from the row into the request, turning null notes into empty
                // strings so the XML and hash see "" instead of null.
                liberacao.setVlrLiberado(liberacaoVO.getVLRLIBERADO());
                liberacao.setDhLiberacao(liberacaoVO.getDHLIB());
                liberacao.setDhSolicitacao(liberacaoVO.getDHSOLICIT());
                liberacao.setObsLiberador(liberacaoVO.getOBSLIB() == null ? "" : liberacaoVO.getOBSLIB());
                liberacao.setLiberador(liberacaoVO.getCODUSULIB());
                // A caller that asks to keep its own description (isAtualizaDescricao true) keeps
                // it; otherwise the stored OBSERVACAO replaces it.
                if (!liberacao.isAtualizaDescricao()) {
                    liberacao.setDescricao(liberacaoVO.getOBSERVACAO() == null ? "" : liberacaoVO.getOBSERVACAO());
                }

                // For a cascade request the approver is locked and the request is written again,
                // so the next-level row is created or refreshed before the value check.
                if (BigDecimalUtil.getValueOrZero(liberacao.getSequenciaCascata()).intValue() != 0) { // é uma solicitação em cascata - solicita próximo nível
                    liberacao.setPermiteEditarLiberador(false);
                    inserirSolicitacao(liberacao);
                }

                // Permite liberação automática sem nova solicitação após x dias conforme parâmetro
                int paramDiasToleranciaAtrasoCredito = ((BigDecimal) MGECoreParameter.getParameter("com.dias.tolerancia.atraso.credito")).intValue();
                // The tolerance applies only to events 3 and 8, only when the parameter is above
                // zero, and only to a request that was released.
                if (paramDiasToleranciaAtrasoCredito > 0 && (liberacao.getEvento() == 3 || liberacao.getEvento() == 8) && liberacaoVO.getDHLIB() != null) {
                    boolean validaData = true;
                    if (liberacao.getEvento() == 3) {
                        BigDecimal vlrLiberado = BigDecimalUtil.getValueOrZero(liberacaoVO.getVLRLIBERADO());
                        BigDecimal vlrAtual = BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual());
                        // No evento 3 a tolerância só vale se o valor atual for igual ao liberado
                        validaData = (vlrAtual.compareTo(vlrLiberado) == 0);
                    }

                    if (validaData) {
                        // The window ends that many days after the release. For example, with 5
                        // days and a release on the 10th, it ends on the 15th at the same time of
                        // day.
                        Timestamp maxDate = new Timestamp(TimeUtils.add(liberacaoVO.getDHLIB().getTime(), paramDiasToleranciaAtrasoCredito, Calendar.DAY_OF_MONTH));
                        // A positive difference between the window's end and now is taken to mean
                        // the window is still open, so the request is not pending and no new
                        // request is written.
                        if (TimeUtils.getDifference(maxDate, new Timestamp(System.currentTimeMillis())) > 0) {
                            // ainda existe tolerância de x dias...
                            liberacao.setPendente(false);
                            return;
                        }
                    }
                }

                // getVLRLIBERADO is used directly, so a null released value on the row would fail
                // the comparisons below.
                BigDecimal vlrLiberado = liberacaoVO.getVLRLIBERADO();
                // For events 72 and 48, a release with value zero becomes -1. The negative-sign
                // branch ignores a zero released value but does take -1 into account, so it then
                // uses -1 as the limit.
                if (((liberacao.getEvento() == 72) || (liberacao.getEvento() == 48)) && liberacaoVO.getDHLIB() != null && vlrLiberado.compareTo(BigDecimal.ZERO) == 0) {
                    vlrLiberado = BigDecimal.ONE.negate();
                }

                // A negative sign means the operation lowers a value, so the request is needed
                // when the current value falls below the limit.
                if (liberacao.getSinal() < 0) { // se for sinal de negativo (diminuir valor)
                    BigDecimal vlrLimite = liberacao.getVlrLimite();
                    // se houve uma liberação menor (não nula) do que o vlr. limite, é ela que deve ser considerada
                    if (vlrLiberado.compareTo(BigDecimal.ZERO) != 0 && vlrLiberado.compareTo(vlrLimite) < 0) {
                        // A smaller non-zero release replaces the limit. For example, limit 1000
                        // with release 800 becomes 800, and a current value of 700 then writes a
                        // new request and sets pending.
                        vlrLimite = vlrLiberado;
                    }
                    if (liberacao.getVlrAtual().compareTo(vlrLimite) < 0) {
                        liberacao.setVlrLimite(vlrLimite);
                        inserirSolicitacao(liberacao);
                        liberacao.setPendente(true);
                    } else {
                        liberacao.setPendente(false);
                    }
                } else {
                    // Se o valor liberado for maior que o vlr. limite, ele passa a ser o limite
                    if (vlrLiberado.compareTo(liberacao.getVlrLimite()) > 0) {
                        // A larger release raises the limit. For example, limit 1000 with release
                        // 1500 becomes 1500, so a current value of 1200 is within it.
                        liberacao.setVlrLimite(vlrLiberado);
                    }

                    // Both sides are rounded to 2 places before comparing, so differences below a
                    // cent never create a request.
                    if (BigDecimalUtil.getRounded(liberacao.getVlrAtual(), 2).compareTo(BigDecimalUtil.getRounded(liberacao.getVlrLimite(), 2)) > 0) {
                        // Even above the limit, a budget overrun that Metas reports as released
                        // clears the pending state without writing a request.
                        if (Metas.isEstouroDeOrcamentoLiberado(liberacao, liberacao.getVlrLimite().doubleValue())) {
                            liberacao.setPendente(false);
                        } else {
                            // When the caller asks to keep the current value of an existing
                            // request, nothing is written, and pending stays false from the line
                            // above.
                            if (!liberacao.hasKeepCurrentValueOfExistingSolicitation()) {
                                inserirSolicitacao(liberacao);
                                liberacao.setPendente(true);
                            }
                        }
                    } else {
                        // Within the limit, a released row gets its current value updated,
                        // recording the previous figures once, before pending is cleared.
                        atualizaVlrAtualFromLiberacao(liberacao);
                        liberacao.setPendente(false);
                    }
                }

                // This return ends every path that reaches the value comparison; all results are
                // reported through the request's pending flag.
                return;
            }
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    // Libera automaticamente o primeiro nível da cascata quando o solicitante é o próprio liberador com alçada
    private static LiberacaoLimiteVO inserirNivel1Liberado(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, LiberacaoSolicitada liberacao) throws Exception {
        // Returns the released row it wrote, or null when the cascade is empty or the requester is
        // not its first approver with enough limit.
        BigDecimal codEvento = BigDecimal.valueOf(liberacao.getEvento());
        BigDecimal codTipOper = BigDecimalUtil.getValueOrZero(liberacao.getCodTipOper());
        BigDecimal codCenCus = BigDecimalUtil.getValueOrZero(liberacao.getCodCenCus());

        // Recuperando o menor participante da cascata
        Collection<LiberacaoCascata> liberacoes = getEstruturaCascata(jdbc, codEvento, codTipOper, codCenCus, BigDecimal.ZERO);

        // The cascade is loaded with a zero reference value, so percentage bounds become 0. Only
        // the first row's approver is used here and its bounds are not checked.
        LiberacaoLimiteVO vo = null;
        if (!liberacoes.isEmpty()) {
            // The first row in query order is treated as the lowest level of the cascade.
            LiberacaoCascata libCascata = liberacoes.iterator().next();
            BigDecimal codSolicitante = liberacao.getSolicitante();
            // Auto-release happens only when the requester is that first approver and
            // LiberacaoHelper confirms their limit covers the current value.
            if (codSolicitante.intValue() == libCascata.codUsuLib && LiberacaoHelper.usuarioPossuiAlcada(jdbc, codSolicitante, codEvento.intValue(), liberacao.getVlrAtual())) {
                liberacao.setObsLiberador("Liberado automaticamente, pois o solicitante é o próprio liberador.");
                liberacao.setOrdem(new BigDecimal(libCascata.ordem));
                liberacao.setLiberador(codSolicitante);
                liberacao.setVlrLiberado(liberacao.getVlrAtual());
                // The new row gets the next free cascade sequence for this key, event, sequence
                // and table, so it does not clash with existing stages.
                liberacao.setSequenciaCascata(getProximaSequenciaCascata(jdbc, liberacao.getChave(), codEvento, liberacao.getSequencia(), liberacao.getTabela()));
                // Writes the row as already released with the full current value, so
                // processarLiberacao can then add the next stage for it.
                vo = inserirSolicitacaoLiberada(liberacao);
            }
        }
        return vo;
    }

    /**
     * Remove as solicitações de limite não liberadas para um determinado valor-chave. Útil em situações onde as
     * liberações são dependentes umas das outras e há solicitação retroagida (como na reversão de desconto).
     *
     * @param chave      Chave das solicitações de limite.
     * @param nomeTabela Tabela das solicitações de limite.
     * @param codEvento  Código do evento causador da insatisfação.
     * @throws Exception
     */
    public static void removeSolicitacoesNaoLiberadas(BigDecimal chave, String nomeTabela, BigDecimal sequencia, int codEvento) throws Exception {
        // Removes only rows that are neither released nor annotated by an approver. Rejected rows
        // carry OBSLIB and therefore stay in place.
        JdbcWrapper jdbc = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbc);
            // The count statement is cached under a fixed id and reused across calls, so its SQL
            // text must stay the same for every call.
            sql.setReuseStatements(true);
            sql.setIdStatementFromCache("Liberacoes.removeSolicitacoesNaoLiberadas.sql");
            // A null sequence is compared as 0, matching rows stored with the default sequence.
            sql.appendSql("SELECT COUNT(1) AS QTD "
                    + "FROM TSILIB this "
                    + "WHERE this.NUCHAVE = :NUCHAVE and this.TABELA = :TABELA and this.EVENTO = :EVENTO and this.SEQUENCIA = nullValue(:SEQUENCIA,0) and this.DHLIB is null and this.OBSLIB is null");

            sql.setNamedParameter("NUCHAVE", chave);
            sql.setNamedParameter("TABELA", nomeTabela);
            sql.setNamedParameter("EVENTO", BigDecimalUtil.valueOf(codEvento));
            sql.setNamedParameter("SEQUENCIA", sequencia);

            ResultSet rset = sql.executeQuery();
            // The delete runs only when the count finds something, so calls for keys without
            // pending rows skip the removal.
            if (rset.next() && rset.getInt("QTD") > 0) {
                // The delete compares upper(TABELA) with the given name, so nomeTabela must be
                // passed in upper case to match, while the count above compares the column as
                // stored.
                FinderWrapper delCriteria = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? and upper(this.TABELA) = ? and this.EVENTO = ? and this.SEQUENCIA = nullValue(?,0) and this.DHLIB is null and this.OBSLIB is null");
                delCriteria.setFinderArguments(new Object[]{chave, nomeTabela, BigDecimalUtil.valueOf(codEvento), sequencia});
                EntityFacadeFactory.getDWFFacade().removeByCriteria(delCriteria);
            }

            // The result set is closed here, but the session closes in finally even if the count
            // or delete throws.
            rset.close();
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Redefine o valor liberado para -1 e grava a observação informada nas liberações encontradas.
     *
     * @param chave      Chave da solicitação de limite.
     * @param nomeTabela Tabela das solicitações de limite.
     * @param codEvento  Código do evento causador da insatisfação.
     * @param observacao Observação gravada na liberação.
     * @throws Exception
     */
    public static void zerarValorLiberado(BigDecimal chave, String nomeTabela, BigDecimal sequencia, int codEvento, String observacao) throws Exception {
        // Unlike removeSolicitacoesNaoLiberadas, a null sequence is not turned into 0 here, and
        // the table name must be upper case because of upper(TABELA).
        FinderWrapper finder = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? and upper(this.TABELA) = ? and this.EVENTO = ? and this.SEQUENCIA = ?");
        finder.setFinderArguments(new Object[]{chave, nomeTabela, BigDecimalUtil.valueOf(codEvento), sequencia});
        Iterator ite = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder).iterator();
        while (ite.hasNext()) {
            PersistentLocalEntity libEntity = (PersistentLocalEntity) ite.next();
            DynamicVO libVO = (DynamicVO) libEntity.getValueObject();
            // Every matching row, released or not, gets -1 as its released value and the given
            // note; with a positive current value, temLiberacaoPendente then counts it as pending.
            libVO.setProperty("VLRLIBERADO", BigDecimalUtil.valueOf(-1L));
            libVO.setProperty("OBSERVACAO", observacao);
            libEntity.setValueObject((EntityVO) libVO);
        }
    }

    /**
     * Irá procurar se algum dos itens de liberação foi reprovado.
     *
     * @param nuNota - Nota a ser verificada
     * @throws Exception
     */
    public static void verificaLiberacoesReprovadas(BigDecimal nuNota) throws Exception {
        // Throws for the first rejected row found for the note in header, item, TPRAPO or TPRIATV
        // tables, and returns normally when there is none.
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            Collection liberacoesNegadas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA IN ('TGFCAB','TGFITE', 'TPRAPO', 'TPRIATV') AND this.REPROVADO = 'S' ", new Object[]{nuNota}));
            if (!liberacoesNegadas.isEmpty()) {
                DynamicVO liberacaoVO = null;
                liberacaoVO = (DynamicVO) liberacoesNegadas.iterator().next();
                BigDecimal evento = liberacaoVO.asBigDecimal("EVENTO");
                // Only one rejected event is named in the message, even when several rows are
                // rejected.
                throw SKError.registry(TSLevel.ERROR, "CORE_E03065", new Exception("Solicitação de Liberação reprovada:\n" + evento + " - " + EventosLiberacao.getDescricao(evento.intValue(), jdbc)));
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Copies back approver, description, current value, released value and request time, so the
     * caller sees the rounded and kept values actually stored.
     */
    private static void atualizaLiberacaoFromVO(LiberacaoSolicitada liberacao, DynamicVO liberacaoVO) {
        liberacao.setLiberador(liberacaoVO.asBigDecimal("CODUSULIB"));
        liberacao.setDescricao(liberacaoVO.asString("OBSERVACAO"));
        liberacao.setVlrAtual(liberacaoVO.asBigDecimal("VLRATUAL"));
        liberacao.setVlrLiberado(liberacaoVO.asBigDecimal("VLRLIBERADO"));
        liberacao.setDhSolicitacao(liberacaoVO.asTimestamp("DHSOLICIT"));
    }

    /**
     * Updates the current and total values on a released row after the request came in within its
     * limit, keeping the first previous value and percentage for later recovery.
     */
    private static void atualizaVlrAtualFromLiberacao(LiberacaoSolicitada liberacao) throws Exception {
        PersistentLocalEntity liberacaoEntity = buscaTSILIB(liberacao.getChave(), liberacao.getTabela(), liberacao.getEvento(), liberacao.getSequencia());
        if (liberacaoEntity != null) {
            DynamicVO liberacaoVO = ((DynamicVO) liberacaoEntity.getValueObject()).wrapInterface(LiberacaoLimiteVO.class);

            if (liberacaoVO != null && liberacaoVO.asTimestamp("DHLIB") != null) { // se liberado...

                if (liberacaoVO.asDouble("VLRATUAL") != BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual()).doubleValue()) { // valor atual diferente do gravado
                    // Guarda os dados anteriores à liberação para futura recuperação.
                    if (liberacaoVO.asDouble("VLRANTERIOR") == 0 && liberacaoVO.asDouble("PERCANTERIOR") == 0) {
                        // Para evitar erro de divisão por zero
                        if (liberacaoVO.asDouble("VLRTOTAL") == 0) {
                            liberacaoVO.setProperty("PERCANTERIOR", BigDecimal.ZERO);
                        } else {
                            liberacaoVO.setProperty("PERCANTERIOR", BigDecimalUtil.getRounded(liberacaoVO.asBigDecimalOrZero("VLRATUAL").divide(liberacaoVO.asBigDecimalOrZero("VLRTOTAL"), BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
                        }
                        liberacaoVO.setProperty("VLRANTERIOR", liberacaoVO.asBigDecimal("VLRATUAL"));
                    }
                    // Only event 40 keeps full precision here, on every database, matching
                    // inserirSolicitacaoLiberada rather than inserirSolicitacao.
                    boolean round = !(liberacao.getEvento() == 40);
                    liberacaoVO.setProperty("VLRATUAL", getRoundedOrNot(liberacao.getVlrAtual(), 2, round));
                    liberacaoVO.setProperty("VLRTOTAL", getRoundedOrNot(liberacao.getVlrTotal(), 2, round));

                    // The update is written only when the value changed, so an unchanged request
                    // does not touch the row.
                    liberacaoEntity.setValueObject((EntityVO) liberacaoVO);
                }
            }
        }
    }

    /**
     * With rounding, null becomes a zero rounded to scale. Without rounding, the value is returned
     * unchanged, including null.
     */
    private static BigDecimal getRoundedOrNot(BigDecimal value, int scale, boolean round) {
        if (round) {
            return BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(value), scale);
        } else {
            return value;
        }
    }

    /**
     * Quando não há liberação pendente ou reprovada para o evento, insere as solicitações dos usuários da próxima
     * ordem da cascata (referente ao evento, tipo de operação e centro de resultado) e envia as notificações.
     *
     * @param dwfEntityFacade
     * @param jdbc
     * @param liberacaoVO
     * @throws Exception
     */
    public static void inserirLiberacaoCascata(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, DynamicVO liberacaoVO) throws Exception {
        // Adds the next cascade stage only when no row for this key, event, table and sequence is
        // still unreleased or rejected.
        String where = "this.NUCHAVE = ? AND this.EVENTO = ? AND this.TABELA = ? AND this.SEQUENCIA = ? AND (this.DHLIB IS NULL OR this.REPROVADO = 'S')";
        // SEQCASCATA is not part of the filter, so every stage of the same request must be
        // released and not rejected before the next order is queried.
        Object[] params = new Object[]{liberacaoVO.asBigDecimal("NUCHAVE"), liberacaoVO.asBigDecimal("EVENTO"), liberacaoVO.asString("TABELA"), liberacaoVO.asBigDecimal("SEQUENCIA")};
        Collection liberacoesPendentes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("LiberacaoLimite", where, params));
        if (liberacoesPendentes.isEmpty()) { // Sem liberação pendente ou reprovada: insere a próxima ordem da cascata
            BigDecimal codCencus = liberacaoVO.asBigDecimalOrZero("CODCENCUS");
            NativeSql sqlLibCascata = new NativeSql(jdbc);
            int[] maskCentroResultado = MGEUtils.getMascaraPorParametro("mge.mascara.centro.resultado");
            sqlLibCascata.loadSql(LiberacaoAlcadaHelper.class, "LiberacaoAlcadaHelper_queLibCascata.sql");
            sqlLibCascata.setNamedParameter("CODTIPOPER", liberacaoVO.asBigDecimal("CODTIPOPER"));
            sqlLibCascata.setNamedParameter("EVENTO", liberacaoVO.asBigDecimal("EVENTO"));
            // The query asks for the order after the stored one. For example, a row at order 2
            // leads to approvers configured at order 3.
            sqlLibCascata.setNamedParameter("ORDEM", liberacaoVO.asBigDecimalOrZero("ORDEM").add(BigDecimal.ONE));

            // For events outside eventosUnitarios the commented VLRATUAL condition is enabled, so
            // only approvers whose range fits the current value are returned.
            if (!eventosUnitarios.contains(liberacaoVO.asInt("EVENTO"))) {
                sqlLibCascata.removeSQLComment("VLRATUAL");
                sqlLibCascata.setNamedParameter("VLRATUAL", liberacaoVO.asBigDecimalOrZero("VLRATUAL"));
            }
            sqlLibCascata.setNamedParameter("CODCENCUS1", MGEUtils.getValueFromGrau(maskCentroResultado, codCencus, 1));
            sqlLibCascata.setNamedParameter("CODCENCUS2", MGEUtils.getValueFromGrau(maskCentroResultado, codCencus, 2));
            sqlLibCascata.setNamedParameter("CODCENCUS3", MGEUtils.getValueFromGrau(maskCentroResultado, codCencus, 3));
            sqlLibCascata.setNamedParameter("CODCENCUS4", MGEUtils.getValueFromGrau(maskCentroResultado, codCencus, 4));
            sqlLibCascata.setNamedParameter("CODCENCUS5", MGEUtils.getValueFromGrau(maskCentroResultado, codCencus, 5));

            ResultSet rsLibCascata = sqlLibCascata.executeQuery();
            BigDecimal ordem = null;
            Timestamp now = TimeUtils.getNow();
            HashMap<BigDecimal, ArrayList<DynamicVO>> liberadores = new HashMap<>();
            while ( rsLibCascata.next() ) {
                // The first row's order becomes the stage being created; rows with any other order
                // returned by the query are skipped.
                if (ordem == null) {
                    ordem = BigDecimalUtil.getValueOrZero(rsLibCascata.getBigDecimal("ORDEM"));
                }

                if (ordem.intValue() == rsLibCascata.getInt("ORDEM")) {
                    BigDecimal codUsuLiberador = rsLibCascata.getBigDecimal("CODUSULIB");

                    // Clearing the primary key and references makes the same value object create a
                    // new row on each pass instead of updating the previous one.
                    liberacaoVO.setPrimaryKey(null);
                    liberacaoVO.clearReferences();
                    // The sequence is computed again for each approver, so two approvers in the
                    // same order get consecutive sequences, for example 3 and 4.
                    liberacaoVO.setProperty("SEQCASCATA", getProximaSequenciaCascata(jdbc, liberacaoVO.asBigDecimal("NUCHAVE"), liberacaoVO.asBigDecimal("EVENTO"), liberacaoVO.asBigDecimal("SEQUENCIA"), liberacaoVO.asString("TABELA")));
                    liberacaoVO.setProperty("CODUSULIB", codUsuLiberador);
                    liberacaoVO.setProperty("ORDEM", ordem);
                    liberacaoVO.setProperty("OBSLIB", null);
                    liberacaoVO.setProperty("DHLIB", null);
                    liberacaoVO.setProperty("VLRLIBERADO", BigDecimal.ZERO);
                    // Every row created in this call shares the same request time.
                    liberacaoVO.setProperty("DHSOLICIT", now);

                    // When this parameter is on, an approver who has already released any stage of
                    // this key, table and event is released again straight away with their earlier
                    // released value.
                    Boolean liberaUnicaVez = MGECoreParameter.getParameterAsBoolean("mgecom.libera.nota.unica.vez.cascata");
                    if ( liberaUnicaVez ) {
                        Object[] paramsLiberacao = new Object[] { liberacaoVO.asBigDecimal("NUCHAVE"),
                                                                  liberacaoVO.asString("TABELA"),
                                                                  liberacaoVO.asBigDecimal("EVENTO"),
                                                                  codUsuLiberador };

                        FinderWrapper finderLiberacao = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? and this.TABELA = ? and this.EVENTO = ? and this.CODUSULIB = ?", paramsLiberacao );
                        Collection<DynamicVO> c = dwfEntityFacade.findByDynamicFinderAsVO(finderLiberacao);

                        if ( !c.isEmpty() ) {
                            DynamicVO libAntVO = (DynamicVO) c.iterator().next();
                            liberacaoVO.setProperty("DHLIB", now);
                            liberacaoVO.setProperty("VLRLIBERADO", libAntVO.asBigDecimalOrZero("VLRLIBERADO"));
                            // Setting ordem to null skips the notification for this auto-released
                            // row. The next row then takes its own ORDEM at the top of the loop as
                            // the stage.
                            ordem = null;
                        }
                    }

                    // Each stage row is created right away, so getProximaSequenciaCascata on the
                    // next pass already counts it.
                    dwfEntityFacade.createEntity("LiberacaoLimite", (EntityVO) liberacaoVO);

                    if (ordem != null) {
                        // Only approvers flagged to receive e-mail in the cascade result are
                        // grouped for notification, keyed by approver code.
                        if ("S".equals(rsLibCascata.getString("ENVIAREMAIL"))) {
                            ArrayList<DynamicVO> vosPorLib = liberadores.get(codUsuLiberador);
                            if (vosPorLib == null) {
                                vosPorLib = new ArrayList<>();
                                liberadores.put(codUsuLiberador, vosPorLib);
                            }
                            vosPorLib.add(liberacaoVO);
                        }
                    }
                }
            }
            // Sends the grouped notifications once, after every row of the stage has been created.
            enviarNotificacoes(liberadores, jdbc);
        }
    }

    /**
     * Returns the highest stored cascade sequence plus one, or 1 when there is none. For example,
     * a maximum of 3 gives 4.
     */
    private static BigDecimal getProximaSequenciaCascata(JdbcWrapper jdbc, BigDecimal nuChave, BigDecimal evento, BigDecimal sequencia, String tabela) throws Exception {
        NativeSql sqlMax = new NativeSql(jdbc);
        sqlMax.loadSql(LiberacaoAlcadaHelper.class, "LiberacaoAlcadaHelper_queMaxCascata.sql");
        sqlMax.setNamedParameter("NUCHAVE", nuChave);
        sqlMax.setNamedParameter("EVENTO", evento);
        sqlMax.setNamedParameter("SEQUENCIA", sequencia);
        sqlMax.setNamedParameter("TABELA", tabela);
        ResultSet rs = sqlMax.executeQuery();
        BigDecimal result = BigDecimal.ZERO;
        if (rs.next()) {
            result = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1));
        }
        return result.add(BigDecimal.ONE);
    }

    /*
     * Verifica se a aplicação deve ou não ignorar a Alçada de liberação para este processo.
     *
     * @return true -> Ignora a alçada; false -> Não ignora a alçada
     *
     * @see br.com.meldaria.jape.core.JapeSession
     */
    public static boolean ignorarLiberacaoAlcada() {
        // Reads the session flag with FALSE as the default, so limits are enforced unless a caller
        // sets the property in the current JapeSession.
        return (Boolean) JapeSession.getProperty("ignorar.liberacao.alcada", Boolean.FALSE);
    }

    /**
     * One cascade row in use. vlrMinimo and vlrMaximo are amounts already converted from
     * percentages when the approver's type is P.
     */
    private static class LiberacaoCascata {
        int ordem;
        double vlrMinimo;
        double vlrMaximo;
        int codUsuLib;
    }

    /**
     * Returns <resultado> with a <periodo> and an <ano> element. Each starts with every figure at
     * zero and is filled only when codMeta is not null; <ano> is filled only when calcularAno is
     * true.
     */
    public static Element montaResultadoOrcamentoMeta(JdbcWrapper jdbc, BigDecimal codMeta, Timestamp dtInicio, Timestamp dtFinal, Boolean calcularAno, Element params) throws Exception {
        Element periodoXML = new Element("periodo");
        // Zero defaults make every attribute present even when no goal is given or a query returns
        // no row.
        XMLUtils.addAttributeElement(periodoXML, "orcado", 0.0);
        XMLUtils.addAttributeElement(periodoXML, "suplementacao", 0.0);
        XMLUtils.addAttributeElement(periodoXML, "antecipacao", 0.0);
        XMLUtils.addAttributeElement(periodoXML, "transferencias", 0.0);
        XMLUtils.addAttributeElement(periodoXML, "transferenciaDeSaldo", 0.0);
        XMLUtils.addAttributeElement(periodoXML, "realizado", 0.0);
        XMLUtils.addAttributeElement(periodoXML, "compromisso", 0.0);
        XMLUtils.addAttributeElement(periodoXML, "saldo", 0.0);
        XMLUtils.addAttributeElement(periodoXML, "pendenteDeConfirmacao", 0.0);

        Element anoXML = new Element("ano");
        XMLUtils.addAttributeElement(anoXML, "orcado", 0.0);
        XMLUtils.addAttributeElement(anoXML, "suplementacao", 0.0);
        XMLUtils.addAttributeElement(anoXML, "antecipacao", 0.0);
        XMLUtils.addAttributeElement(anoXML, "transferencias", 0.0);
        XMLUtils.addAttributeElement(anoXML, "transferenciaDeSaldo", 0.0);
        XMLUtils.addAttributeElement(anoXML, "realizado", 0.0);
        XMLUtils.addAttributeElement(anoXML, "compromisso", 0.0);
        XMLUtils.addAttributeElement(anoXML, "saldo", 0.0);
        XMLUtils.addAttributeElement(anoXML, "pendenteDeConfirmacao", 0.0);

        if (codMeta != null) {

            // Each query is loaded from its own SQL resource next to this class and kept so the
            // yearly pass can reuse it with new date bounds.
            NativeSql quePrevisao = new NativeSql(jdbc, LiberacaoAlcadaHelper.class, "LiberacaoAlcadaHelper_quePrev.sql");
            NativeSql queComprometido = new NativeSql(jdbc, LiberacaoAlcadaHelper.class, "LiberacaoAlcadaHelper_queComprom.sql");
            NativeSql quePendente = new NativeSql(jdbc, LiberacaoAlcadaHelper.class, "LiberacaoAlcadaHelper_quePend.sql");

            quePrevisao.setNamedParameter("CODMETA", codMeta);
            quePrevisao.setNamedParameter("DATINI", dtInicio);
            quePrevisao.setNamedParameter("DATFIM", dtFinal);

            // Filters missing from params are passed as zero; the SQL resources are expected to
            // read zero as no filter.
            quePrevisao.setNamedParameter("CODEMP", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODEMP"));
            quePrevisao.setNamedParameter("CODPROD", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODPROD"));
            quePrevisao.setNamedParameter("CODGRUPOPROD", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODGRUPOPROD"));
            quePrevisao.setNamedParameter("CODLOCAL", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODLOCAL"));
            quePrevisao.setNamedParameter("CODPROJ", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODPROJ"));
            quePrevisao.setNamedParameter("CODCENCUS", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODCENCUS"));
            quePrevisao.setNamedParameter("CODNAT", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODNAT"));
            quePrevisao.setNamedParameter("CODREG", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODREG"));
            quePrevisao.setNamedParameter("CODGER", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODGER"));
            quePrevisao.setNamedParameter("CODVEND", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODVEND"));
            quePrevisao.setNamedParameter("CODPARC", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODPARC"));
            quePrevisao.setNamedParameter("CODUF", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODUF"));
            quePrevisao.setNamedParameter("CODCID", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODCID"));
            quePrevisao.setNamedParameter("CODPAIS", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODPAIS"));
            quePrevisao.setNamedParameter("CODTIPPARC", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODTIPPARC"));
            quePrevisao.setNamedParameter("CODGRUPONAT", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODGRUPONAT"));

            queComprometido.setNamedParameter("CODMETA", codMeta);
            queComprometido.setNamedParameter("DATINI", dtInicio);
            queComprometido.setNamedParameter("DATFIM", dtFinal);

            queComprometido.setNamedParameter("CODEMP", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODEMP"));
            queComprometido.setNamedParameter("CODPROD", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODPROD"));
            queComprometido.setNamedParameter("CODGRUPOPROD", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODGRUPOPROD"));
            queComprometido.setNamedParameter("CODLOCAL", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODLOCAL"));
            queComprometido.setNamedParameter("CODPROJ", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODPROJ"));
            queComprometido.setNamedParameter("CODCENCUS", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODCENCUS"));
            queComprometido.setNamedParameter("CODNAT", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODNAT"));
            queComprometido.setNamedParameter("CODREG", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODREG"));
            queComprometido.setNamedParameter("CODGER", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODGER"));
            queComprometido.setNamedParameter("CODVEND", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODVEND"));
            queComprometido.setNamedParameter("CODPARC", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODPARC"));
            queComprometido.setNamedParameter("CODUF", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODUF"));
            queComprometido.setNamedParameter("CODCID", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODCID"));
            queComprometido.setNamedParameter("CODPAIS", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODPAIS"));
            queComprometido.setNamedParameter("CODTIPPARC", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODTIPPARC"));
            queComprometido.setNamedParameter("CODGRUPONAT", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODGRUPONAT"));

            quePendente.setNamedParameter("CODMETA", codMeta);
            quePendente.setNamedParameter("DATINI", dtInicio);
            quePendente.setNamedParameter("DATFIM", dtFinal);

            quePendente.setNamedParameter("CODEMP", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODEMP"));
            quePendente.setNamedParameter("CODPROD", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODPROD"));
            quePendente.setNamedParameter("CODGRUPOPROD", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODGRUPOPROD"));
            quePendente.setNamedParameter("CODLOCAL", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODLOCAL"));
            quePendente.setNamedParameter("CODPROJ", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODPROJ"));
            quePendente.setNamedParameter("CODCENCUS", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODCENCUS"));
            quePendente.setNamedParameter("CODNAT", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODNAT"));
            quePendente.setNamedParameter("CODREG", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODREG"));
            quePendente.setNamedParameter("CODGER", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODGER"));
            quePendente.setNamedParameter("CODVEND", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODVEND"));
            quePendente.setNamedParameter("CODPARC", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODPARC"));
            quePendente.setNamedParameter("CODUF", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODUF"));
            quePendente.setNamedParameter("CODCID", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODCID"));
            quePendente.setNamedParameter("CODPAIS", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODPAIS"));
            quePendente.setNamedParameter("CODTIPPARC", XMLUtils.getAttributeAsBigDecimalOrZero(params, "CODTIPPARC"));

            // All three period queries run before any result is read, and each result set is
            // closed after the balance is computed.
            ResultSet rsetQuePrevPeriodo = quePrevisao.executeQuery();
            ResultSet rsetQueCompromPeriodo = queComprometido.executeQuery();
            ResultSet rsetQuePendPeriodo = quePendente.executeQuery();

            if (rsetQuePrevPeriodo.next()) {
                XMLUtils.addAttributeElement(periodoXML, "orcado", rsetQuePrevPeriodo.getBigDecimal("PREVDESP"));
                XMLUtils.addAttributeElement(periodoXML, "suplementacao", rsetQuePrevPeriodo.getBigDecimal("SUPLEMENTODESP"));
                XMLUtils.addAttributeElement(periodoXML, "antecipacao", rsetQuePrevPeriodo.getBigDecimal("ANTECIPDESP"));
                XMLUtils.addAttributeElement(periodoXML, "transferencias", rsetQuePrevPeriodo.getBigDecimal("TRANSFDESP"));
                XMLUtils.addAttributeElement(periodoXML, "transferenciaDeSaldo", rsetQuePrevPeriodo.getBigDecimal("TRANSFSALDODESP"));
            }

            BigDecimal realizadoPeriodo = BigDecimal.ZERO;
            // The actual amount is computed only for a non-zero goal code and is negated before
            // display, so expenses are shown as negative figures.
            if (!codMeta.equals(BigDecimal.ZERO)) {
                realizadoPeriodo = new BigDecimal(-1).multiply(calculaRealizadoMeta(jdbc, codMeta, dtInicio, dtFinal, params));
                XMLUtils.addAttributeElement(periodoXML, "realizado", realizadoPeriodo);
            }

            BigDecimal compromissoPeriodo = BigDecimal.ZERO;
            if (rsetQueCompromPeriodo.next()) {
                // Commitment is negated for display like the actual amount; a null sum counts as
                // zero.
                compromissoPeriodo = new BigDecimal(-1).multiply(BigDecimalUtil.getValueOrZero(rsetQueCompromPeriodo.getBigDecimal(1)));
                XMLUtils.addAttributeElement(periodoXML, "compromisso", compromissoPeriodo);
            }

            if (rsetQuePendPeriodo.next()) {
                BigDecimal pendentePeriodo = new BigDecimal(-1).multiply(BigDecimalUtil.getValueOrZero(rsetQuePendPeriodo.getBigDecimal(1)));
                XMLUtils.addAttributeElement(periodoXML, "pendenteDeConfirmacao", pendentePeriodo);
            }

            BigDecimal saldoPeriodo = BigDecimal.ZERO;
            // Balance is budget plus supplement, advance, transfers and balance transfers, minus
            // the absolute actual and commitment. For example, 1000 + 200 - 300 - 100 gives 800.
            saldoPeriodo = saldoPeriodo.add(BigDecimalUtil.getValueOrZero(rsetQuePrevPeriodo.getBigDecimal("PREVDESP"))).add(BigDecimalUtil.getValueOrZero(rsetQuePrevPeriodo.getBigDecimal("SUPLEMENTODESP"))).add(BigDecimalUtil.getValueOrZero(rsetQuePrevPeriodo.getBigDecimal("ANTECIPDESP"))).add(BigDecimalUtil.getValueOrZero(rsetQuePrevPeriodo.getBigDecimal("TRANSFDESP"))).add(BigDecimalUtil.getValueOrZero(rsetQuePrevPeriodo.getBigDecimal("TRANSFSALDODESP"))).subtract(realizadoPeriodo.abs()).subtract(compromissoPeriodo.abs());

            XMLUtils.addAttributeElement(periodoXML, "saldo", saldoPeriodo);

            rsetQuePrevPeriodo.close();
            rsetQueCompromPeriodo.close();
            rsetQuePendPeriodo.close();

            ResultSet rsetQuePrevAno = null;
            ResultSet rsetQueCompromAno = null;
            ResultSet rsetQuePendAno = null;

            // The same queries are run again with the bounds widened to the whole year of
            // dtInicio.
            if (calcularAno) {
                GregorianCalendar calendar = new GregorianCalendar();

                // Início do ano relativo à data de início
                calendar.setTimeInMillis(dtInicio.getTime());
                // Fields are set by their java.util.Calendar numbers: 5 is DAY_OF_MONTH, 2 is
                // MONTH (zero-based, so 0 is January), 10 is HOUR, 12 MINUTE, 13 SECOND and 14
                // MILLISECOND. The year of dtInicio is kept.
                calendar.set(5, 1);
                calendar.set(2, 0);
                calendar.set(10, 0);
                calendar.set(12, 0);
                calendar.set(13, 0);
                calendar.set(14, 0);
                Timestamp dtInicioAno = new Timestamp(calendar.getTimeInMillis());

                // Only the date parameters change; every other named parameter set for the period
                // is kept for the yearly run.
                quePrevisao.setNamedParameter("DATINI", dtInicioAno);
                queComprometido.setNamedParameter("DATINI", dtInicioAno);
                quePendente.setNamedParameter("DATINI", dtInicioAno);

                // Final do ano: último dia (31) do último mês (11)
                calendar.set(5, 31);
                calendar.set(2, 11);
                calendar.set(10, 23);
                calendar.set(12, 59);
                calendar.set(13, 59);
                calendar.set(14, 999);
                Timestamp dtFinalAno = new Timestamp(calendar.getTimeInMillis());

                quePrevisao.setNamedParameter("DATFIM", dtFinalAno);
                queComprometido.setNamedParameter("DATFIM", dtFinalAno);
                quePendente.setNamedParameter("DATFIM", dtFinalAno);

                rsetQuePrevAno = quePrevisao.executeQuery();
                rsetQueCompromAno = queComprometido.executeQuery();
                rsetQuePendAno = quePendente.executeQuery();

                if (rsetQuePrevAno.next()) {
                    XMLUtils.addAttributeElement(anoXML, "orcado", rsetQuePrevAno.getBigDecimal("PREVDESP"));
                    XMLUtils.addAttributeElement(anoXML, "suplementacao", rsetQuePrevAno.getBigDecimal("SUPLEMENTODESP"));
                    XMLUtils.addAttributeElement(anoXML, "antecipacao", rsetQuePrevAno.getBigDecimal("ANTECIPDESP"));
                    XMLUtils.addAttributeElement(anoXML, "transferencias", rsetQuePrevAno.getBigDecimal("TRANSFDESP"));
                    XMLUtils.addAttributeElement(anoXML, "transferenciaDeSaldo", rsetQuePrevAno.getBigDecimal("TRANSFSALDODESP"));
                }

                // The yearly actual amount uses the same calculation as the period, only with the
                // year bounds.
                BigDecimal realizadoAno = BigDecimal.ZERO;
                if (!codMeta.equals(BigDecimal.ZERO)) {
                    realizadoAno = BigDecimal.valueOf(-1).multiply(calculaRealizadoMeta(jdbc, codMeta, dtInicioAno, dtFinalAno, params));
                    XMLUtils.addAttributeElement(anoXML, "realizado", realizadoAno);
                }

                BigDecimal compromissoAno = BigDecimal.ZERO;
                if (rsetQueCompromAno.next()) {
                    BigDecimal resultado = rsetQueCompromAno.getBigDecimal(1);
                    // A null yearly commitment leaves zero, and the attribute is still written
                    // whenever the query returns a row.
                    if (resultado != null) {
                        compromissoAno = BigDecimal.valueOf(-1).multiply(resultado);
                    }

                    XMLUtils.addAttributeElement(anoXML, "compromisso", compromissoAno);
                }

                if (rsetQuePendAno.next()) {
                    BigDecimal pendente = BigDecimalUtil.getValueOrZero(rsetQuePendAno.getBigDecimal(1));
                    XMLUtils.addAttributeElement(anoXML, "pendenteDeConfirmacao", pendente);
                }

                // The yearly balance follows the same formula as the period balance, using the
                // yearly figures.
                BigDecimal saldoAno = BigDecimal.ZERO;
                saldoAno = saldoAno.add(BigDecimalUtil.getValueOrZero(rsetQuePrevAno.getBigDecimal("PREVDESP"))).add(BigDecimalUtil.getValueOrZero(rsetQuePrevAno.getBigDecimal("SUPLEMENTODESP"))).add(BigDecimalUtil.getValueOrZero(rsetQuePrevAno.getBigDecimal("ANTECIPDESP"))).add(BigDecimalUtil.getValueOrZero(rsetQuePrevAno.getBigDecimal("TRANSFDESP"))).add(BigDecimalUtil.getValueOrZero(rsetQuePrevAno.getBigDecimal("TRANSFSALDODESP"))).subtract(realizadoAno.abs()).subtract(compromissoAno.abs());
                XMLUtils.addAttributeElement(anoXML, "saldo", saldoAno);

                rsetQuePrevAno.close();
                rsetQueCompromAno.close();
                rsetQuePendAno.close();
            }
        }
        Element resultadoXML = new Element("resultado");

        resultadoXML.addContent(periodoXML);
        resultadoXML.addContent(anoXML);

        return resultadoXML;
    }

    /**
     * Sums the actual expense of a goal from TGFFIN rows linked to the goal's operation types. It
     * runs the base query and then its rateio variants, rewriting the SQL text between runs, and
     * adds each result into realizado.
     */
    private static BigDecimal calculaRealizadoMeta(JdbcWrapper jdbc, BigDecimal codMeta, Timestamp dtInicio, Timestamp dtFinal, Element params) throws Exception {
        BigDecimal realizado = BigDecimal.ZERO;

        // Zero or null goal codes return zero without any query.
        if (codMeta != null && !codMeta.equals(BigDecimal.ZERO)) {
            DynamicVO configMetaVO = null;
            try {
                configMetaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoMeta", codMeta);
            } catch (InstanceNotFoundException e) {
            }

            boolean temCriterio = false;
            boolean consideraImpostoRetido = MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota");
            // When all three approval levels are configured, the requisition part is skipped;
            // otherwise it is included only if the goal has an operation type with TIPMOV J or Q.
            boolean temNivelAprovacao = MGECoreParameter.getParameterAsInt("com.aprov.suplementacao.orcamento") > 0
                    && MGECoreParameter.getParameterAsInt("com.aprov.antecipacao.orcamento") > 0
                    && MGECoreParameter.getParameterAsInt("com.aprov.transferencia.orcamento") > 0;

            boolean temRequisicao;
            if (temNivelAprovacao) {
                temRequisicao = false;
            } else {
                StringBuilder sqlTemTopReq = new StringBuilder();
                sqlTemTopReq.append("SELECT TME.CODMETA ");
                sqlTemTopReq.append("FROM TGFTME TME ");
                sqlTemTopReq.append("WHERE TME.CODMETA = :CODMETA ");
                sqlTemTopReq.append("      AND EXISTS (SELECT 1");
                sqlTemTopReq.append("                  FROM TGFTOP");
                sqlTemTopReq.append("                  WHERE CODTIPOPER = TME.CODTIPOPER");
                sqlTemTopReq.append("                        AND TIPMOV in ('J','Q'))");

                NativeSql queTemTopReq = new NativeSql(jdbc);
                queTemTopReq.appendSql(sqlTemTopReq.toString());
                queTemTopReq.setNamedParameter("CODMETA", codMeta);
                ResultSet rsetTemTopReq = queTemTopReq.executeQuery();
                if (rsetTemTopReq.next()) {
                    BigDecimal result = rsetTemTopReq.getBigDecimal(1);
                    temRequisicao = (result != null && !result.equals(BigDecimal.ZERO));
                } else {
                    temRequisicao = false;
                }
                rsetTemTopReq.close();
            }

            StringBuffer strQueRealFinanceiro = new StringBuffer();

            // With VALORBRUTO 'S', each installment is divided by the note's share of its value
            // net of withheld taxes, plus withheld financial taxes. With consideraImpostoRetido,
            // INSS, IRF and ISS withheld on the note are also added inside that factor.
            if (configMetaVO.asString("VALORBRUTO").equals("S")) {
                strQueRealFinanceiro.append("SELECT SUM(FIN.VLRDESDOB / ");
                strQueRealFinanceiro.append("\t\t\t\t\t\t\tCASE WHEN FIN.NUNOTA > 0 ");
                strQueRealFinanceiro.append("\t\t\t\t\t\t\tTHEN (SELECT (VLRNOTA / ");
                strQueRealFinanceiro.append("\t\t\t\t\t\t\t                        (VLRNOTA + nullValue((SELECT SUM(VALOR) FROM TGFIMN I WHERE I.NUNOTA = FIN.NUNOTA AND I.TIPIMP = -1),0)))");
                if (consideraImpostoRetido) {
                    strQueRealFinanceiro.append("\t\t\t\t\t\t                        + CASE WHEN INSSRETIDO = 'S'");
                    strQueRealFinanceiro.append("\t\t\t\t\t\t                          THEN VLRINSS ELSE 0 END ");
                    strQueRealFinanceiro.append("\t\t\t\t\t\t                        + VLRIRF + CASE WHEN ISSRETIDO = 'S' ");
                    strQueRealFinanceiro.append("\t\t\t\t\t\t                                   THEN VLRISS ELSE 0 END ");
                }
                strQueRealFinanceiro.append("\t\t\t\t\t\t\t      FROM TGFCAB WHERE NUNOTA = FIN.NUNOTA) ");
                strQueRealFinanceiro.append("                           ELSE 1 END + ");
                strQueRealFinanceiro.append("                           nullValue((SELECT SUM(VALOR) FROM TGFIMF I WHERE I.NUFIN = FIN.NUFIN AND I.TIPIMP = -1),0)) AS VALOR ");
            } else {
                strQueRealFinanceiro.append("SELECT SUM(FIN.VLRDESDOB) AS VALOR ");
            }

            // The double space in "FROM  TGFFIN FIN " is matched exactly by the replaceString
            // calls below, so this text must not be changed on its own.
            strQueRealFinanceiro.append("FROM  TGFFIN FIN ");
            strQueRealFinanceiro.append("     , TGFTME TME ");

            StringBuilder strQueRealFinanceiroWhere = new StringBuilder();
            // Monta o WHERE de acordo com o tipo de data da Configuração de Meta
            if (configMetaVO.asString("TIPODATA").equals("V")) {
                // TIPODATA picks the date column: V due date, L movement date, E entry or exit
                // date, and any other value the negotiation date.
                strQueRealFinanceiroWhere.append("WHERE FIN.DTVENC BETWEEN :DATINI AND :DATFIM ");
            } else if (configMetaVO.asString("TIPODATA").equals("L")) {
                strQueRealFinanceiroWhere.append("WHERE FIN.DHMOV BETWEEN :DATINI AND :DATFIM ");
            } else if (configMetaVO.asString("TIPODATA").equals("E")) {
                strQueRealFinanceiroWhere.append("WHERE FIN.DTENTSAI BETWEEN :DATINI AND :DATFIM ");
            } else {
                strQueRealFinanceiroWhere.append("WHERE FIN.DTNEG BETWEEN :DATINI AND :DATFIM ");
            }
            // The FROM and WHERE parts are built separately, so a joined table can be added to
            // FROM while its join condition is added to WHERE.
            strQueRealFinanceiroWhere.append("      AND FIN.CODTIPOPER = TME.CODTIPOPER");
            strQueRealFinanceiroWhere.append("      AND TME.CODMETA = :CODMETA");

            if (configMetaVO != null) {

                // The partner table is joined when the goal filters by region, city, state,
                // country or profile, since those filters read PAR columns.
                if (!configMetaVO.asBigDecimalOrZero("REGIAO").equals(BigDecimal.ZERO) || !configMetaVO.asBigDecimalOrZero("CIDADE").equals(BigDecimal.ZERO) || !configMetaVO.asBigDecimalOrZero("UF").equals(BigDecimal.ZERO) || !configMetaVO.asBigDecimalOrZero("PAIS").equals(BigDecimal.ZERO) || !configMetaVO.asBigDecimalOrZero("PERFIL").equals(BigDecimal.ZERO)) {
                    strQueRealFinanceiro.append("      , TGFPAR PAR ");
                    strQueRealFinanceiroWhere.append("      AND FIN.CODPARC = PAR.CODPARC ");
                }

                // The city table is joined for state or country filters, and the state table below
                // only for country, each hanging off the previous join.
                if (!configMetaVO.asBigDecimalOrZero("UF").equals(BigDecimal.ZERO) || !configMetaVO.asBigDecimalOrZero("PAIS").equals(BigDecimal.ZERO)) {
                    strQueRealFinanceiro.append("      , TSICID CID ");
                    strQueRealFinanceiroWhere.append("      AND PAR.CODCID = CID.CODCID ");
                }

                if (!configMetaVO.asBigDecimalOrZero("PAIS").equals(BigDecimal.ZERO)) {
                    strQueRealFinanceiro.append("      , TSIUFS UFS ");
                    strQueRealFinanceiroWhere.append("      AND CID.UF = UFS.CODUF ");
                }

                // The seller table is joined only when the goal filters by manager, the only
                // filter that reads VEN.
                if (!configMetaVO.asBigDecimalOrZero("CODGER").equals(BigDecimal.ZERO)) {
                    strQueRealFinanceiro.append("      , TGFVEN VEN");
                    strQueRealFinanceiroWhere.append("      AND FIN.CODVEND = VEN.CODVEND ");
                }

                // Inclui no WHERE os filtros opcionais digitados pelo usuário ao solicitar o cálculo de orçamento
                if (params != null) {
                    // Each optional filter is added only when the goal configuration has that
                    // field active; see getFiltroOpcional for how the value and a substitute
                    // column are applied.
                    strQueRealFinanceiroWhere.append(getFiltroOpcional("EMPRESA", " AND FIN.CODEMP = ", XMLUtils.getAttributeAsString(params, "CODEMP"), configMetaVO));
                    strQueRealFinanceiroWhere.append(getFiltroOpcional("NATUREZA", " AND FIN.CODNAT = ", XMLUtils.getAttributeAsString(params, "CODNAT"), configMetaVO));
                    strQueRealFinanceiroWhere.append(getFiltroOpcional("CENTRORESULTADO", " AND FIN.CODCENCUS = ", XMLUtils.getAttributeAsString(params, "CODCENCUS").toString(), configMetaVO));
                    strQueRealFinanceiroWhere.append(getFiltroOpcional("PROJETO", " AND FIN.CODPROJ = ", XMLUtils.getAttributeAsString(params, "CODPROJ"), configMetaVO));
                    strQueRealFinanceiroWhere.append(getFiltroOpcional("CODGER", " AND VEN.CODGER = ", XMLUtils.getAttributeAsString(params, "CODGER"), configMetaVO));
                    strQueRealFinanceiroWhere.append(getFiltroOpcional("VENDEDOR", " AND FIN.CODVEND = ", XMLUtils.getAttributeAsString(params, "CODVEND"), configMetaVO));
                    strQueRealFinanceiroWhere.append(getFiltroOpcional("CODPARC", " AND FIN.CODPARC = ", XMLUtils.getAttributeAsString(params, "CODPARC"), configMetaVO));
                    strQueRealFinanceiroWhere.append(getFiltroOpcional("CIDADE", " AND PAR.CODCID = ", XMLUtils.getAttributeAsString(params, "CODCID"), configMetaVO));
                    strQueRealFinanceiroWhere.append(getFiltroOpcional("UF", " AND CID.UF = ", XMLUtils.getAttributeAsString(params, "CODUF"), configMetaVO));
                    strQueRealFinanceiroWhere.append(getFiltroOpcional("PAIS", " AND UFS.CODPAIS = ", XMLUtils.getAttributeAsString(params, "CODPAIS"), configMetaVO));
                    strQueRealFinanceiroWhere.append(getFiltroOpcional("PERFIL", " AND PAR.CODTIPPARC = ", XMLUtils.getAttributeAsString(params, "CODTIPPARC"), configMetaVO));
                    strQueRealFinanceiroWhere.append(getFiltroOpcional("REGIAO", " AND PAR.CODREG = ", XMLUtils.getAttributeAsString(params, "CODREG"), configMetaVO));
                }
                // Trecho exclusivo do financeiro, comentado em getRealRequisicao
                strQueRealFinanceiroWhere.append("/*SoFinInit*/");
                // The part between the SoFinInit and SoFinEnd markers applies only to TGFFIN.
                // getRealRequisicao turns it into an SQL comment when it rewrites the query for
                // TGFCAB.
                strQueRealFinanceiroWhere.append(" AND FIN.RECDESP = -1 ");
                // With approval levels only real, non-provisional installments count; otherwise an
                // unsettled provisional installment also counts.
                if (temNivelAprovacao) {
                    strQueRealFinanceiroWhere.append(" AND FIN.PROVISAO = 'N' ");
                } else {
                    strQueRealFinanceiroWhere.append(" AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL) ");
                }
                strQueRealFinanceiroWhere.append("/*SoFinEnd*/");

                // The base query leaves out installments and notes that have rateio rows; the
                // rateio passes below add them back with their apportioned share.
                strQueRealFinanceiroWhere.append(" AND NOT EXISTS (SELECT R1.NUFIN FROM TGFRAT R1 WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN) ");
                strQueRealFinanceiroWhere.append(" AND (FIN.NUNOTA IS NULL OR NOT EXISTS (SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E' AND R2.NUFIN = FIN.NUNOTA)) ");


                // Exclui os lançamentos cobertos por critério de rateio automático
                if (temCriterio) {
                    strQueRealFinanceiroWhere.append(" AND NOT EXISTS (SELECT 1 FROM TGFCRI C1 ");
                    strQueRealFinanceiroWhere.append("                 WHERE C1.AUTOMATICO = 'S' ");
                    strQueRealFinanceiroWhere.append("                       AND C1.CODNAT = FIN.CODNAT ");
                    strQueRealFinanceiroWhere.append("                       AND C1.CODCENCUS = FIN.CODCENCUS ");
                    strQueRealFinanceiroWhere.append("                       AND C1.CODPROJ = FIN.CODPROJ) ");
                }

                strQueRealFinanceiro.append(strQueRealFinanceiroWhere);

                // The first run totals installments without rateio; its SQL buffer is then
                // rewritten in place for each following pass.
                NativeSql queRealFinanceiro = new NativeSql(jdbc);
                queRealFinanceiro.appendSql(strQueRealFinanceiro.toString());
                queRealFinanceiro.setNamedParameter("DATINI", dtInicio);
                queRealFinanceiro.setNamedParameter("DATFIM", dtFinal);
                queRealFinanceiro.setNamedParameter("CODMETA", codMeta);

                ResultSet rsetQueRealFinanceiro = queRealFinanceiro.executeQuery();

                if (rsetQueRealFinanceiro.next()) {
                    realizado = BigDecimalUtil.getValueOrZero(rsetQueRealFinanceiro.getBigDecimal(1));
                }
                rsetQueRealFinanceiro.close();

                // The requisition pass uses a copy of the current SQL, so getRealRequisicao's
                // rewrite does not alter queRealFinanceiro.
                if (temRequisicao) {
                    NativeSql queRealCAB = new NativeSql(jdbc);
                    queRealCAB.appendSql(queRealFinanceiro.getSqlBuf().toString());

                    queRealCAB.setNamedParameter("DATINI", dtInicio);
                    queRealCAB.setNamedParameter("DATFIM", dtFinal);
                    queRealCAB.setNamedParameter("CODMETA", codMeta);
                    realizado = realizado.add(getRealRequisicao(queRealCAB));
                }

                // Considera o rateio efetuado na tabela de movimentação financeira
                StringUtils.replaceString("SUM(", "SUM (RAT.PERCRATEIO/100.00* ", queRealFinanceiro.getSqlBuf());
                // Together with the SUM rewrite above, the sum is weighted by PERCRATEIO and the
                // result center, nature and project filters read the rateio row instead of the
                // installment.
                StringUtils.replaceString("FIN.CODCENCUS", "RAT.CODCENCUS", queRealFinanceiro.getSqlBuf());
                StringUtils.replaceString("FIN.CODNAT", "RAT.CODNAT", queRealFinanceiro.getSqlBuf());
                StringUtils.replaceString("FIN.CODPROJ", "RAT.CODPROJ", queRealFinanceiro.getSqlBuf());

                if (temCriterio) {

                    StringUtils.replaceString("FROM  TGFFIN FIN ", "FROM TGFFIN FIN, TGFRAT RAT, TGFCRI CRI", queRealFinanceiro.getSqlBuf());
                    StringUtils.replaceString("AND NOT EXISTS (SELECT 1 FROM TGFCRI C1 WHERE C1.AUTOMATICO = 'S' AND C1.CODNAT = FIN.CODNAT AND C1.CODCENCUS = FIN.CODCENCUS AND C1.CODPROJ = FIN.CODPROJ)", "AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = FIN.CODNAT AND CRI.CODCENCUS = FIN.CODCENCUS AND CRI.CODPROJ = FIN.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'", queRealFinanceiro.getSqlBuf());

                    ResultSet rsetQueRealCriterio = queRealFinanceiro.executeQuery();
                    if (rsetQueRealCriterio.next()) {
                        realizado.add(BigDecimalUtil.getValueOrZero(rsetQueRealFinanceiro.getBigDecimal(1)));
                    }
                    rsetQueRealCriterio.close();

                    if (temRequisicao) {
                        NativeSql queRealCAB = new NativeSql(jdbc);
                        queRealCAB.appendSql(queRealFinanceiro.getSqlBuf().toString());

                        queRealCAB.setNamedParameter("DATINI", dtInicio);
                        queRealCAB.setNamedParameter("DATFIM", dtFinal);
                        queRealCAB.setNamedParameter("CODMETA", codMeta);
                        realizado.add(BigDecimalUtil.getValueOrZero(getRealRequisicao(queRealCAB)));
                    }

                    StringUtils.replaceString(", TGFCRI CRI", "", queRealFinanceiro.getSqlBuf());
                    StringUtils.replaceString("AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = FIN.CODNAT AND CRI.CODCENCUS = FIN.CODCENCUS AND CRI.CODPROJ = FIN.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'", "", queRealFinanceiro.getSqlBuf());

                } else {
                    // On this path the rateio table is only added to FROM; the join to it comes
                    // from the origin conditions swapped in below.
                    StringUtils.replaceString("FROM  TGFFIN FIN ", "FROM TGFFIN FIN, TGFRAT RAT ", queRealFinanceiro.getSqlBuf());
                }

                // The stock-origin pass replaces the exclusion with a join. For example, a note
                // whose rateio has origin E now counts each of its rateio lines weighted by
                // percentage.
                StringUtils.replaceString("AND (FIN.NUNOTA IS NULL OR NOT EXISTS (SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E' AND R2.NUFIN = FIN.NUNOTA))", "AND (RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN)", queRealFinanceiro.getSqlBuf());

                // Adds the stock-origin rateio share to the total.
                ResultSet rsetQueRealFinRateioEstoque = queRealFinanceiro.executeQuery();
                if (rsetQueRealFinRateioEstoque.next()) {
                    realizado = realizado.add(BigDecimalUtil.getValueOrZero(rsetQueRealFinRateioEstoque.getBigDecimal(1)));
                }
                rsetQueRealFinRateioEstoque.close();

                // Removes the stock-origin join so the next pass starts from the base conditions
                // again.
                StringUtils.replaceString("AND (RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN)", "", queRealFinanceiro.getSqlBuf());

                // The financial-origin pass swaps the NUFIN exclusion for a join on rateio rows
                // with origin F; this text must match exactly what was appended earlier.
                StringUtils.replaceString("AND NOT EXISTS (SELECT R1.NUFIN FROM TGFRAT R1 WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN)", "AND (RAT.ORIGEM = 'F' AND FIN.NUFIN = RAT.NUFIN)", queRealFinanceiro.getSqlBuf());

                // Adds the financial-origin rateio share.
                ResultSet rsetQueRealFinRateioFinanceiro = queRealFinanceiro.executeQuery();
                if (rsetQueRealFinRateioFinanceiro.next()) {
                    realizado = realizado.add(BigDecimalUtil.getValueOrZero(rsetQueRealFinRateioFinanceiro.getBigDecimal(1)));
                }
                rsetQueRealFinRateioFinanceiro.close();

                // Runs the requisition variant of the financial-origin rateio query, again on a
                // separate copy of the SQL.
                if (temRequisicao) {
                    NativeSql queRealCAB = new NativeSql(jdbc);
                    queRealCAB.appendSql(queRealFinanceiro.getSqlBuf().toString());

                    queRealCAB.setNamedParameter("DATINI", dtInicio);
                    queRealCAB.setNamedParameter("DATFIM", dtFinal);
                    queRealCAB.setNamedParameter("CODMETA", codMeta);
                    realizado = realizado.add(BigDecimalUtil.getValueOrZero(getRealRequisicao(queRealCAB)));
                }
            }
        }
        return realizado;
    }

    /**
     * Rewrites a copy of the finance query so it sums TGFCAB notes instead of installments, then
     * runs it and returns zero when no row comes back.
     */
    private static BigDecimal getRealRequisicao(NativeSql queRealCAB) throws Exception {
        BigDecimal resultado = BigDecimal.ZERO;

        // Turns the finance-only block into an SQL comment, which removes the RECDESP and PROVISAO
        // conditions that TGFCAB cannot satisfy.
        StringUtils.replaceString("/*SoFinInit*/", "/*SoFinInit ", queRealCAB.getSqlBuf());
        StringUtils.replaceString("/*SoFinEnd*/", " SoFinEnd*/", queRealCAB.getSqlBuf());
        // Replaces the table name only; the alias stays FIN, so every other FIN reference now
        // points at TGFCAB.
        StringUtils.replaceString("TGFFIN", "TGFCAB", queRealCAB.getSqlBuf());
        // The note value is multiplied by the goal's RECDESP and -1, giving the same sign the
        // finance query gets from installment values.
        StringUtils.replaceString("FIN.VLRDESDOB", "VLRNOTA * TME.RECDESP * -1", queRealCAB.getSqlBuf());
        StringUtils.replaceString("(SELECT SUM(VALOR) FROM TGFIMF I WHERE I.NUFIN = FIN.NUFIN AND I.TIPIMP = -1)", "0", queRealCAB.getSqlBuf()); // Requisição não tem imposto de financeiro
        // Rateio subqueries and joins are moved from NUFIN to NUNOTA, so they find the note's own
        // rateio rows.
        StringUtils.replaceString("FIN.NUFIN", "FIN.NUNOTA", queRealCAB.getSqlBuf());
        // TGFCAB is filtered by negotiation date where the finance query used the movement date.
        StringUtils.replaceString("FIN.DHMOV", "FIN.DTNEG", queRealCAB.getSqlBuf());
        // Rateio of origin F belongs to installments, so it becomes origin E to match note rateio.
        StringUtils.replaceString("ORIGEM = 'F'", "ORIGEM = 'E'", queRealCAB.getSqlBuf());
        // Only operation types that do not update finance are counted, so notes already counted
        // through their installments are not counted twice.
        queRealCAB.getSqlBuf().append(" AND EXISTS (SELECT 1 FROM TGFTOP T WHERE T.CODTIPOPER = FIN.CODTIPOPER AND T.DHALTER = FIN.DHTIPOPER AND T.ATUALFIN = 0) "); // Apenas TOPs que não geram financeiro
        queRealCAB.getSqlBuf().append(" AND FIN.STATUSNOTA = 'L' "); // Apenas notas liberadas

        // One aggregate row is expected; a null sum counts as zero.
        ResultSet rsetQueRealCAB = queRealCAB.executeQuery();
        if (rsetQueRealCAB.next()) {
            resultado = BigDecimalUtil.getValueOrZero(rsetQueRealCAB.getBigDecimal(1));
        }
        rsetQueRealCAB.close();

        return resultado;
    }

    /**
     * Monta o filtro opcional de um campo da Configuração de Meta. Se o campo estiver ativo na configuração, usa o
     * campo substituto cadastrado (quando houver) ou a condição informada; caso contrário retorna vazio.
     *
     * @param strCampo
     * @param strCondicao
     * @param strConteudo
     * @param configMetaVO
     * @return String filtroOpcional
     */
    private static String getFiltroOpcional(String strCampo, String strCondicao, String strConteudo, DynamicVO configMetaVO) throws Exception {
        // Returns an SQL condition, or an empty string when the goal does not use this field or
        // has it set to 0.
        String filtroOpcional = "";

        // Fields absent from the configuration value object never add a filter.
        if (configMetaVO.containsProperty(strCampo)) {
            if (configMetaVO.asInt(strCampo) != 0) {
                // A non-empty value is normalized through BigDecimal. For example, " 007 " becomes
                // "7", and with no substitute CODEMP 7 gives " AND FIN.CODEMP = 7".
                String valorFiltro = StringUtils.getEmptyAsNull(strConteudo) == null ? strConteudo : new BigDecimal(strConteudo.trim()).toPlainString();

                Collection<DynamicVO> camposSubstitutos = null;
                // A substitute column set for this goal and field replaces the default condition.
                FinderWrapper finderCampoSubstituto = new FinderWrapper("CampoSubstituto", "CODMETA = ? AND CODCAMPO = ?", new Object[]{configMetaVO.asBigDecimal("CODMETA"), strCampo});
                camposSubstitutos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderCampoSubstituto);

                // Only the first substitute found is used, even when several are configured for
                // the same field.
                if (!camposSubstitutos.isEmpty()) {
                    for (DynamicVO campoSubstitutoVO : camposSubstitutos) {
                        if (filtroOpcional == "") {
                            filtroOpcional = " AND " + campoSubstitutoVO.asString("CAMPOSUBSTITUTO") + " = " + valorFiltro;
                        }
                    }
                } else {
                    // Without substitutes the given condition is used with the normalized value
                    // appended.
                    filtroOpcional = strCondicao + valorFiltro;
                }
            }
        }
        return filtroOpcional;
    }

    public static void removeSolicitacoesPendentes(BigDecimal chave, String nomeTabela) throws Exception {
        // Remove as liberações de limite ainda não liberadas da chave e tabela informadas
        FinderWrapper delCriteria = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? and upper(this.TABELA) = ? and this.DHLIB is null");
        // The table comparison uses upper(TABELA), so nomeTabela must be in upper case. Only rows
        // without DHLIB are removed, whatever their note or rejection state.
        delCriteria.setFinderArguments(new Object[]{chave, nomeTabela});
        EntityFacadeFactory.getDWFFacade().removeByCriteria(delCriteria);
    }

    /**
     * Splits each approver's requests by their e-mail and SMS permission, schedules a push task
     * per approver key, then queues SMS and e-mail messages. Lookup failures skip an approver,
     * while missing contact data raises an error.
     */
    public static void enviarNotificacoes(final HashMap<BigDecimal, ArrayList<DynamicVO>> liberadores, JdbcWrapper jdbc) throws Exception {
        HashMap<BigDecimal, ArrayList<DynamicVO>> libEmail = new HashMap<>();
        HashMap<BigDecimal, ArrayList<DynamicVO>> libSms = new HashMap<>();
        for (final BigDecimal codUsuLib : liberadores.keySet()) {
            // Approver code 0 is never placed in the e-mail or SMS groups; it is still reached by
            // the push task below.
            if ( BigDecimalUtil.getValueOrZero(codUsuLib).intValue() != 0 ) {
                for (DynamicVO solLibVO : liberadores.get(codUsuLib)) {
                    // Permission is read per request because it depends on each request's event,
                    // so one approver can get e-mail for some events and SMS for others.
                    int perm = permissaoEvento(jdbc, codUsuLib, solLibVO.asBigDecimal("EVENTO"));
                    if ((perm & PERMISSAO_EMAIL) != 0) {
                        ArrayList<DynamicVO> vosPorLib = libEmail.get(codUsuLib);
                        if (vosPorLib == null) {
                            vosPorLib = new ArrayList<>();
                            libEmail.put(codUsuLib, vosPorLib);
                        }

                        vosPorLib.add(solLibVO);
                    }
                    if ((perm & PERMISSAO_SMS) != 0) {
                        ArrayList<DynamicVO> vosPorLib = libSms.get(codUsuLib);
                        if (vosPorLib == null) {
                            vosPorLib = new ArrayList<>();
                            libSms.put(codUsuLib, vosPorLib);
                        }

                        vosPorLib.add(solLibVO);
                    }
                }
            }

            // One push task is created per approver key, inside the loop, and runs after this
            // method returns, outside the current call.
            final AsyncAction.AsyncTask taskEnviarEmails = new AsyncAction.AsyncTask(ASYNC_TASK_LIB_MOBILE_PUSH, true, true);
            taskEnviarEmails.setTaskBody(new Runnable() {
                @Override
                public void run() {
                    try {
                        String title = "Nova Solicitação de Liberação";
                        String body = "";
                        // The task reads the map given by the caller, so that map must not be
                        // changed after this call.
                        for (DynamicVO solLibVO : liberadores.get(codUsuLib)) {
                            BigDecimal evento = solLibVO.asBigDecimal("EVENTO");
                            String descrevento = JapeFactory.dao("ViewEventoLiberacao").findByPK(evento).asString("DESCRICAO");
                            String nomeUsu = JapeFactory.dao("Usuario").findByPK(solLibVO.asBigDecimal("CODUSUSOLICIT")).asString("NOMEUSU");
                            body = nomeUsu + " solicitou \"" + descrevento + "\"";

                            Map<String, String> parameters = new HashMap<String, String>();
                            parameters.put("nuChave", String.valueOf(solLibVO.asBigDecimal("NUCHAVE")));
                            parameters.put("evento", String.valueOf(evento));
                            parameters.put("tabela", solLibVO.asString("TABELA"));

                            // A real approver gets a direct push. For approver 0, the push goes to
                            // every active user whose TSILIM limit for the event covers the
                            // request.
                            if ( BigDecimalUtil.getValueOrZero(codUsuLib).intValue() != 0) {
                                MobileMiddleware.sendPush(ApplicationProfileManager.getInstance().isJivaW() ? "20506" : "30745", codUsuLib, title, body, parameters);
                            } else {
                                ArrayList<BigDecimal> liberadoresPush = new ArrayList<>();
                                JapeWrapper usuarioDAO = JapeFactory.dao("Usuario");
                                BigDecimal vlrTotal = solLibVO.asBigDecimalOrZero("VLRTOTAL");
                                String query = "(DTLIMACESSO IS NULL OR DTLIMACESSO >= ?) AND EXISTS (SELECT 1 FROM TSILIM LIM WHERE LIM.CODUSU = this.CODUSU AND LIM.EVENTO = ? AND ((LIM.TIPOEVENTO = 'P' AND LIM.LIMITE >= 0 AND LIM.LIMITE >= ?) OR (LIM.TIPOEVENTO = 'V' AND LIM.LIMITE >= 0 AND LIM.LIMITE >= ?) OR (LIM.TIPOEVENTO = 'V' AND LIM.LIMITE < 0 AND LIM.LIMITE < ?)))";

                                // The percentage passed is current value over total, times 100, or
                                // 0 when the total is zero. For example, 300 of 1200 gives 25 for
                                // type P limits, while type V limits compare the amount directly.
                                Collection<DynamicVO> dynamicVOs =   usuarioDAO.find(query, TimeUtils.getNow(), evento , BigDecimal.ZERO.compareTo(vlrTotal) == 0 ? Integer.valueOf(0) : solLibVO.asBigDecimalOrZero("VLRATUAL").divide( vlrTotal, BigDecimalUtil.MATH_CTX).multiply(new BigDecimal(100)), solLibVO.asBigDecimalOrZero("VLRATUAL"), solLibVO.asBigDecimalOrZero("VLRATUAL") );

                                for (Iterator<DynamicVO> it = dynamicVOs.iterator(); it.hasNext();) {
                                    DynamicVO vo = it.next();
                                    liberadoresPush.add(vo.asBigDecimal("CODUSU"));
                                }

                                MobileMiddleware.sendPush(ApplicationProfileManager.getInstance().isJivaW() ? "20506" : "30745", liberadoresPush, title, body, parameters);
                            }
                        }
                    } catch (Exception e) {
                        // Errors in the push task are only printed, so a failed push never affects
                        // the requests already written.
                        e.printStackTrace();
                    }
                }
            });

            // Queued with AsyncAction; nothing waits for it here.
            AsyncAction.addTask(taskEnviarEmails);

        }
        EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
        // SMS is queued per approver, not per request, with a fixed message key.
        for (BigDecimal codUsuLib : libSms.keySet()) {
            try {
                FinderWrapper finder = new FinderWrapper("MSDDestinatario", "this.CODUSU = ? and this.CELULAR IS NOT NULL", new Object[]{codUsuLib});
                Collection<DynamicVO> c = dwfEntity.findByDynamicFinderAsVO(finder);

                // Sem destinatário com celular, o contato permanece nulo.
                BigDecimal codContato = null;
                // The user is loaded first so the error message can include the approver's name
                // when no contact is found.
                DynamicVO usuarioVO = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuLib});
                if (!c.isEmpty()) {
                    DynamicVO destVO = (DynamicVO) c.iterator().next();
                    codContato = destVO.asBigDecimal("CODCON");
                }

                // An approver allowed SMS but without a recipient that has a mobile number stops
                // the rest of the notifications with an error.
                if (codContato == null) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03070", new Exception(String.format("Não é possível enviar a notificação com as solicitações de liberação pois o liberador \"%d - %s\" não está cadastrado como destinatário de SMS.\nVerifique se está cadastrado na tela de Destinatários e preencha o campo \"Celular\".", codUsuLib.intValue(), usuarioVO.asString("NOMEUSU"))));
                }

                enviaSMS(codContato, "meldaria.notify.lib");
            } catch (FinderException e) {
            }
        }

        for (BigDecimal codUsuLib : libEmail.keySet()) {
            try {
                DynamicVO usuarioVO = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuLib});
                String emailSolLiberacao = usuarioVO.asString("EMAILSOLLIB");

                // Requests are split by the SMTP server of each note's company, so each group is
                // sent as a separate e-mail.
                Map<BigDecimal, ArrayList<DynamicVO>> eventosPorSmtp = agruparPorSmtp(libEmail.get(codUsuLib));

                for (Map.Entry<BigDecimal, ArrayList<DynamicVO>> entry : eventosPorSmtp.entrySet()) {
                    // A company without an SMTP server (key 0) is sent with a null server, which
                    // enviaEmail passes on as CODSMTP.
                    BigDecimal codSmtp = BigDecimal.ZERO.equals(entry.getKey()) ? null : entry.getKey();
                    String msg = montarMensagemNotificacao(jdbc, entry.getValue(), codUsuLib);

                    // The approver's own request-notification e-mail takes precedence; a
                    // registered recipient's e-mail is the fallback.
                    if (StringUtils.getEmptyAsNull(emailSolLiberacao) == null) {
                        FinderWrapper finder = new FinderWrapper("MSDDestinatario", "this.CODUSU = ? and this.EMAIL IS NOT NULL", new Object[]{codUsuLib});
                        Collection<DynamicVO> c = dwfEntity.findByDynamicFinderAsVO(finder);
                        if (!c.isEmpty()) {
                            DynamicVO destVO = (DynamicVO) c.iterator().next();
                            emailSolLiberacao = destVO.asString("EMAIL");
                        }
                    }
                    // With neither address, sending stops with an error naming the approver.
                    if (StringUtils.getEmptyAsNull(emailSolLiberacao) == null) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E03071", new Exception(String.format("Não é possível enviar a notificação com as solicitações de liberação pois o liberador \"%d - %s\" não possui e-mail cadastrado.\nVerifique se está cadastrado na tela de Destinatários e preencha o campo \"E-mail\".", codUsuLib.intValue(), usuarioVO.asString("NOMEUSU"))));
                    }

                    // The subject gets a suffix only when the group holds exactly one request and
                    // its event code is 79.
                    String complementoTitulo = "";
                    ArrayList<DynamicVO> listEvents = (entry != null) ? entry.getValue() : null;
                    if (listEvents != null && listEvents.size() == 1) {
                        DynamicVO libLimVO = listEvents.get(0);
                        if (libLimVO != null) {
                            BigDecimal evento = libLimVO.asBigDecimal("EVENTO");
                            if (BigDecimalUtil.getValueOrZero(evento).intValue() == 79) {
                                complementoTitulo = " - Fechamento Contábil/Fiscal";
                            }
                        }
                    }

                    enviaEmail(emailSolLiberacao, "Meldaria-W - Solicitação de liberações" + complementoTitulo, msg, codSmtp);
                }
            } catch (FinderException e) {
            }
        }

    }

    /**
     * Groups requests by the CODSMTP of the company behind each key, with 0 for a company without
     * one. Requests on TGFFIN are looked up as Financeiro and every other table as CabecalhoNota.
     */
    private static Map<BigDecimal, ArrayList<DynamicVO>> agruparPorSmtp(ArrayList<DynamicVO> eventos) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        Map<BigDecimal, ArrayList<DynamicVO>> eventosPorSmtp = new HashMap<BigDecimal, ArrayList<DynamicVO>>();
        String entityName = null;

        for (DynamicVO eventoVO : eventos) {
            BigDecimal nuChave = eventoVO.asBigDecimal("NUCHAVE");
            String tabela = eventoVO.asString("TABELA");

            if ("TGFFIN".equals(tabela)) {
                entityName = "Financeiro";
            } else {
                entityName = "CabecalhoNota";
            }

            DynamicVO cabFinVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, nuChave);
            // The owning company comes from the note or installment's CODEMP; a missing record
            // makes the lookup throw, and enviarNotificacoes skips that approver when the
            // exception is a FinderException.
            DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", cabFinVO.asBigDecimal("CODEMP"));
            BigDecimal codSmtp = empresaVO.asBigDecimalOrZero("CODSMTP");

            if (!eventosPorSmtp.containsKey(codSmtp)) {
                eventosPorSmtp.put(codSmtp, new ArrayList<DynamicVO>());
            }

            eventosPorSmtp.get(codSmtp).add(eventoVO);
        }

        return eventosPorSmtp;
    }

    /**
     * Builds the HTML body: a table with one row per request and a link that opens the release
     * list on the external address.
     */
    public static String montarMensagemNotificacao(JdbcWrapper jdbc, ArrayList<DynamicVO> eventos, BigDecimal codUsuLib) throws Exception {
        String enderecoExterno = (String) ParameterUtils.getParameter("endereco.acesso.externo.wge");
        if ((null != enderecoExterno) && !enderecoExterno.isEmpty()) {
            if (!enderecoExterno.startsWith("http://") && !enderecoExterno.startsWith("https://")) {
                enderecoExterno = "http://" + enderecoExterno;
            }
            if (!enderecoExterno.endsWith("/")) {
                enderecoExterno += "/";
            }
            if (!enderecoExterno.endsWith("mge/")) {
                enderecoExterno += "mge/";
            }
        }
        // Without an external address no link can be built, so no message is produced and an error
        // is raised.
        if (StringUtils.getEmptyAsNull(enderecoExterno) == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E03066", new IllegalArgumentException("Não foi possível gerar o link para o acesso externo: o parâmetro 'Endereço para acesso externo ao WGE' não foi cadastrado no sistema."));
        }

        StringBuilder result = new StringBuilder();

        SimpleDateFormat sdfData = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        SimpleDateFormat sdfDataISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        // Values use Brazilian grouping and decimals, so 1234.5 is written as 1.234,50.
        DecimalFormat dfValor = new DecimalFormat("###,##0.00", DecimalFormatSymbols.getInstance(new Locale("pt", "BR")));

        result.append("<h1>Solicitações pendentes:</h1>");
        result.append("<table border>");

        result.append("<tr bgcolor=\"#CCCCCC\"> <td><b>Evento</b></td> <td><b>Nro. Único</b></td> <td><b>Num. Nota</b></td> <td><b>Parceiro</b></td> <td><b>Data da solicitação</b></td> <td><b>Solicitado</b></td> <td><b>Limite atual</b></td> <td><b>Solicitante</b></td> <td><b>Observação</b></td> </tr>");
        // Each request adds one table row; note number, partner and note text are looked up for
        // every row.
        for (DynamicVO evento : eventos) {
            result.append("<tr><td>").append(EventosLiberacao.getDescricao(evento.asInt("EVENTO"), jdbc));
            result.append("</td><td>").append(evento.asBigDecimal("NUCHAVE"));
            result.append("</td><td>").append(getNumNota(evento.asBigDecimal("NUCHAVE"), evento.asString("TABELA")));
            result.append("</td><td>").append(getNomeParc(jdbc, evento.asBigDecimal("NUCHAVE"), evento.asString("TABELA")).trim());
            result.append("</td><td align=\"center\">").append(sdfData.format(evento.asTimestamp("DHSOLICIT")));
            result.append("</td><td align=\"right\">").append(dfValor.format(evento.asDouble("VLRATUAL")));
            result.append("</td><td align=\"right\">").append(dfValor.format(evento.asDouble("VLRLIMITE")));
            result.append("</td><td align=\"center\">").append(getSolicitante(jdbc, evento.asBigDecimal("CODUSUSOLICIT")));
            result.append("</td><td>").append(getObservacao(evento.asBigDecimal("NUCHAVE"), evento.asString("TABELA"), evento.asString("OBSERVACAO")));
            result.append("</td></tr>");
        }
        result.append("</table>");

        // The link carries everything in one pb64 parameter; the plain parameters are built in the
        // buffer below.
        result.append("<a href=\"").append(enderecoExterno).append("/MGEIntegracao?");
        StringBuffer pb64Buf = new StringBuffer();
        pb64Buf.append("servico=").append("guestacess");
        pb64Buf.append("&codUsuConvidado=").append(codUsuLib);
        pb64Buf.append("&senhaUsuConvidado=").append(getInternoUsu(codUsuLib));
        // The access expires 15 days after the message is built, written in yyyy-MM-dd'T'HH:mm
        // format.
        Calendar cData = Calendar.getInstance();
        cData.setTimeInMillis(System.currentTimeMillis());
        cData.add(Calendar.DAY_OF_MONTH, 15);
        pb64Buf.append("&timeout=").append(sdfDataISO.format(cData.getTime()));
        pb64Buf.append("&redirect=").append("ListaLiberacoes.mge");
        // The encoded string has carriage returns and line feeds stripped so it stays a single
        // query parameter.
        String pb64 = Base64Impl.encode(pb64Buf.toString().getBytes());
        pb64 = pb64.replaceAll("\\r", "").replaceAll("\\n", "");
        result.append("pb64=").append(pb64);

        result.append("\">Clique aqui para liberar/negar as solicitações</a>");
        return result.toString();
    }

    /**
     * Returns the note number for TGFCAB, TGFITE or TGFFIN keys, and an empty string for other
     * tables or records that are not found.
     */
    private static String getNumNota(BigDecimal nuChave, String tabela) throws Exception {
        String entityName = null;
        String result = "";

        // indexOf on "TGFCAB-TGFITE" is a substring test, so either table name selects the note
        // header entity.
        if ("TGFCAB-TGFITE".indexOf(tabela) > -1) {
            entityName = "CabecalhoNota";
        } else if ("TGFFIN".equals(tabela)) {
            entityName = "Financeiro";
        }

        if (entityName != null) {
            try {
                DynamicVO cabFinVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(entityName, nuChave);
                result = StringUtils.getNullAsEmpty(cabFinVO.asBigDecimal("NUMNOTA"));
            } catch (FinderException e) {
            }
        }

        return result;
    }

    /**
     * For BLOQCTB a non-empty note passed in is used as is. Otherwise the text comes from the
     * note's OBSERVACAO or the installment's HISTORICO, or is empty.
     */
    private static String getObservacao(BigDecimal nuChave, String tabela, String observacao) throws Exception {
        String entityName = null;
        String campoObservacao = null;
        String result = "";

        // For any other table the observacao argument is not used; the text always comes from the
        // linked record.
        if (!StringUtils.isEmpty(observacao) && "BLOQCTB".equals(tabela)) {
            result = observacao;
        } else {
            if ("TGFCAB-TGFITE".indexOf(tabela) > -1) {
                entityName = "CabecalhoNota";
                campoObservacao = "OBSERVACAO";
            } else if ("TGFFIN".equals(tabela)) {
                entityName = "Financeiro";
                campoObservacao = "HISTORICO";
            }

            if (entityName != null) {
                try {
                    DynamicVO cabFinVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(entityName, nuChave);
                    result = StringUtils.getNullAsEmpty(cabFinVO.asString(campoObservacao));
                } catch (FinderException e) {
                }
            }
        }

        return result;
    }

    /**
     * Returns the requester's name, or an empty string when no code is given; an unknown code
     * makes the lookup throw.
     */
    private static String getSolicitante(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
        String solicitante = "";

        if (codUsu != null) {
            DynamicVO usuVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", codUsu);
            solicitante = usuVO.asString("NOMEUSU");
        }

        return solicitante;
    }

    /**
     * Returns the partner name of the key through the join that fits its table, or "(parceiro
     * desconhecido)" when no row has a name.
     */
    private static String getNomeParc(JdbcWrapper jdbc, BigDecimal nuChave, String tabela) throws Exception {
        NativeSql nsRequest = null;

        try {
            nsRequest = new NativeSql(jdbc);
            nsRequest.appendSql("SELECT ");
            nsRequest.appendSql("(CASE ");
            nsRequest.appendSql("   WHEN LIB.TABELA = 'TCSCON' THEN ");
            nsRequest.appendSql("       (SELECT NOMEPARC FROM TGFPAR PAR WHERE PAR.CODPARC=CON.CODPARC) ");
            nsRequest.appendSql("   WHEN LIB.TABELA = 'TGFFIN' THEN ");
            nsRequest.appendSql("       (SELECT NOMEPARC FROM TGFPAR PAR WHERE PAR.CODPARC=FIN.CODPARC) ");
            nsRequest.appendSql("   ELSE ");
            nsRequest.appendSql("       (SELECT NOMEPARC FROM TGFPAR PAR WHERE PAR.CODPARC=CAB.CODPARC) ");
            nsRequest.appendSql("END) AS NOMEPARC ");
            nsRequest.appendSql("FROM TSILIB LIB ");
            // The joins depend on the table, so only the one matching LIB.TABELA supplies CODPARC
            // and the others stay null.
            nsRequest.appendSql("  LEFT JOIN TGFCAB CAB ON LIB.TABELA IN ('TGFCAB', 'TGFITE') AND LIB.NUCHAVE = CAB.NUNOTA ");
            nsRequest.appendSql("  LEFT JOIN TGFFIN FIN ON LIB.TABELA IN ('TGFFIN') AND LIB.NUCHAVE = FIN.NUFIN ");
            nsRequest.appendSql("  LEFT JOIN TCSCON CON ON LIB.TABELA IN ('TCSCON') AND LIB.NUCHAVE = CON.NUMCONTRATO ");
            nsRequest.appendSql("WHERE NUCHAVE=:CHAVE AND ");
            nsRequest.appendSql("\t   TABELA=:TABELA");
            nsRequest.setNamedParameter("CHAVE", nuChave);
            nsRequest.setNamedParameter("TABELA", tabela);

            ResultSet rsResult = nsRequest.executeQuery();

            String nome = null;
            // The first non-null name wins; several TSILIB rows for the same key and table can
            // return the same partner.
            while (rsResult.next()) {
                nome = rsResult.getString("NOMEPARC");
                if (nome != null)
                    return nome;
            }

            return "(parceiro desconhecido)";
        } finally {
            // Releases the statement on every path, including the early return from inside the
            // loop.
            NativeSql.releaseResources(nsRequest);
        }
    }

    /*
     * Obtém o campo INTERNO do usuário liberador, usado no link de acesso externo enviado por e-mail.
     */
    private static String getInternoUsu(BigDecimal codUsuLib) throws Exception {
        // Reads the approver's INTERNO field for the guestacess link in the notification e-mail.
        DynamicVO usuarioVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuLib});
        return usuarioVO.asString("INTERNO");
    }

    /*
     * Envia um sms para um destinatário configurado através da tela 'Destinatários'
     */
    public static void enviaSMS(BigDecimal contato, String msg) throws Exception {
        // Queues an SMS for a recipient contact: status Pendente, type C, up to 3 send attempts,
        // with the text stored as a character array.
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
        filaVO.setCODCON(contato);
        filaVO.setCODMSG(null);
        filaVO.setSTATUS("Pendente");
        filaVO.setTIPOENVIO("C"); // Celular
        filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
        filaVO.setMENSAGEM(msg.toCharArray());
        dwfEntityFacade.createEntity("MSDFilaMensagem", filaVO);
    }

    /*
     * Coloca na fila de mensagens um e-mail com os dados informados
     */
    public static void enviaEmail(DadosEmail dadosEmail) throws Exception {
        // Sends to the recipient address with the title and body built in the buffers; the sender
        // fields are not passed on.
        enviaEmail(dadosEmail.emailDestinatario, dadosEmail.titulo.toString(), dadosEmail.mensagem.toString());
    }

    public static void enviaEmail(String email, String title, String msg) throws Exception {
        enviaEmail(email, title, msg, null);
    }
    
    /**
     * Queues an HTML e-mail with no contact (code 0), up to 3 attempts, and the given SMTP server,
     * which may be null.
     */
    public static void enviaEmail(String email, String title, String msg, BigDecimal codSmtp) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
        filaVO.setCODCON(BigDecimalUtil.ZERO_VALUE);
        filaVO.setCODMSG(null);
        filaVO.setSTATUS("Pendente");
        filaVO.setTIPOENVIO("E"); // E-mail
        filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
        filaVO.setMENSAGEM(msg.toCharArray());
        filaVO.setASSUNTO(title);
        filaVO.setTIPODOC("L");
        filaVO.setEMAIL(email);
        filaVO.setMIMETYPE("text/html");
        filaVO.setCODSMTP(codSmtp);

        dwfEntityFacade.createEntity("MSDFilaMensagem", filaVO);
    }

    /**
     * Checks every header and item row of the note and throws on the first problem found, so a
     * note passes only when all its requests are released at their full value.
     */
    public static void validarLiberacoesPendentes(BigDecimal nuNota) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Collection liberacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoLimite", " this.NUCHAVE = ? AND this.TABELA IN ('TGFCAB','TGFITE')", new Object[]{nuNota}));
            Iterator ite = liberacoes.iterator();
            int evento;

            while (ite.hasNext()) {
                DynamicVO liberacaoVO = (DynamicVO) ite.next();
                evento = liberacaoVO.asInt("EVENTO");


                // The order of the checks decides which message is shown: rejection first, then
                // not released, then released below the requested value.
                if ("S".equals(liberacaoVO.asString("REPROVADO"))) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03067", new LiberacaoPendenteException(String.format("Pedido/Nota %s, com solicitação de liberação reprovada:\n%d - %s", nuNota.toString(), evento, EventosLiberacao.getDescricao(evento, jdbc))));
                }
                if (liberacaoVO.asTimestamp("DHLIB") == null) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03068", new LiberacaoPendenteException(String.format("Pedido/Nota %s com solicitação de liberação pendente:\n%d - %s", nuNota.toString(), evento, EventosLiberacao.getDescricao(evento, jdbc))));
                }
                // Compared as doubles; for example, requested 1000.00 and released 800.00 raises
                // the error showing both values with two decimals.
                if (liberacaoVO.asDouble("VLRATUAL") > liberacaoVO.asDouble("VLRLIBERADO")) {
                    throw SKError.registry(TSLevel.ERROR, "CORE_E03069", new LiberacaoPendenteException(String.format("Pedido/Nota %s com solicitação de liberação com valor liberado inferior ao valor solicitado.\nEvento: %d - %s \nValor solicitado: %.2f\nValor liberado: %.2f", nuNota.toString(), evento, EventosLiberacao.getDescricao(evento, jdbc), liberacaoVO.asDouble("VLRATUAL"), liberacaoVO.asDouble("VLRLIBERADO"))));
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Small builder for e-mail data. The append methods return this so calls can be chained, and
     * newLine adds "\n" to the body only.
     */
    private static class DadosEmail {
        public String emailRemetente;
        public String nomeRemetente;
        public String emailDestinatario;
        public String nomeDestinatario;

        private StringBuffer titulo = new StringBuffer();
        private StringBuffer mensagem = new StringBuffer();

        public DadosEmail appendTitulo(Object line) {
            titulo.append(line);
            return this;
        }

        public DadosEmail appendMsg(Object line) {
            mensagem.append(line);
            return this;
        }

        public DadosEmail newLine() {
            mensagem.append("\n");
            return this;
        }
    }

    /**
     * Envia um e-mail ao liberador (CODUSULIB) da transferência de orçamento, quando ele tem permissão de e-mail
     * para o evento correspondente ao tipo da transferência.
     *
     * @param transferenciaVO
     */
    public static void enviarEmailLibOrcamento(DynamicVO transferenciaVO) throws Exception {
        // Sends an e-mail to the transfer's approver only when their TSILIM setup allows e-mail
        // for the transfer's event. It stops quietly when no permission is found, no event is
        // mapped, or the approver has no request e-mail.
        JdbcWrapper jdbc = null;
        String tipo = transferenciaVO.asString("TIPO");
        // Type "I" is checked against all three mapped events, and one permission for any of them
        // is enough.
        if ("I".equals(tipo)) {
            boolean temPermicao = false;
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            for (BigDecimal codEvento : eventoPorTipoTransferencia.values()) {
                if ((permissaoEvento(jdbc, transferenciaVO.asBigDecimal("CODUSULIB"), codEvento) & PERMISSAO_EMAIL) == 1) {
                    temPermicao = true;
                    break;
                }
            }
            if ( !temPermicao ) {
                return;
            }
        } else {
            // Any type other than "I" that is not in the map is not a notified transfer, and
            // nothing is sent.
            BigDecimal codEvento = eventoPorTipoTransferencia.get(tipo);
            if (codEvento == null) {
                return;
            }
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            if ( (permissaoEvento(jdbc, transferenciaVO.asBigDecimal("CODUSULIB"), codEvento) & PERMISSAO_EMAIL) == 0) {
                return;
            }
        }

        BigDecimal codUsuRemetente = transferenciaVO.asBigDecimal("CODUSU");
        BigDecimal codUsuDestinatario = transferenciaVO.asBigDecimal("CODUSULIB");

        NativeSql queDadosEmail = new NativeSql(jdbc);
        queDadosEmail.appendSql("SELECT CODUSU ");
        queDadosEmail.appendSql(", NOMEUSU ");
        queDadosEmail.appendSql(", EMAIL ");
        queDadosEmail.appendSql(", EMAILSOLLIB ");
        queDadosEmail.appendSql("FROM TSIUSU ");
        // One query loads both users. The rows are told apart by comparing CODUSU with the
        // approver, so any other row is taken as the sender.
        queDadosEmail.appendSql("WHERE CODUSU IN (:REMETENTE, :DESTINATARIO) ");
        queDadosEmail.setNamedParameter("REMETENTE", codUsuRemetente);
        queDadosEmail.setNamedParameter("DESTINATARIO", codUsuDestinatario);
        ResultSet rs = null;

        DadosEmail dadosEmail = new DadosEmail();
        try {
            rs = queDadosEmail.executeQuery();
            while (rs.next()) {
                // The approver's address is EMAILSOLLIB, not EMAIL; the sender's plain EMAIL is
                // only read for the DadosEmail fields.
                if (codUsuDestinatario.equals(rs.getBigDecimal("CODUSU"))) {
                    dadosEmail.nomeDestinatario = StringUtils.isNotEmpty(rs.getString("NOMEUSU")) ? rs.getString("NOMEUSU").trim() : null;
                    dadosEmail.emailDestinatario = StringUtils.isNotEmpty(rs.getString("EMAILSOLLIB")) ? rs.getString("EMAILSOLLIB").trim() : null;
                } else {
                    dadosEmail.nomeRemetente = StringUtils.isNotEmpty(rs.getString("NOMEUSU")) ? rs.getString("NOMEUSU").trim() : null;
                    dadosEmail.emailRemetente = StringUtils.isNotEmpty(rs.getString("EMAIL")) ? rs.getString("EMAIL").trim() : null;
                }
            }
        } finally {
            // The JDBC session is closed right after the user query; the later lookups go through
            // the facade.
            JdbcWrapper.closeSession(jdbc);
        }

        // No approver address means no e-mail.
        if (StringUtils.isEmpty(dadosEmail.emailDestinatario)) {
            return;
        }

        dadosEmail.appendTitulo("Solicitação de Liberação - Número: ");
        // The title shows the note number and operation description when NUNOTA is set, otherwise
        // the installment number.
        if (transferenciaVO.asInt("NUNOTA") != 0) {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{transferenciaVO.asBigDecimal("NUNOTA")});
            dadosEmail.appendTitulo(transferenciaVO.asInt("NUNOTA")).appendTitulo(" ").appendTitulo(cabVO.asString("TipoOperacao.DESCROPER"));
        } else {
            dadosEmail.appendTitulo(transferenciaVO.asInt("NUFIN"));
        }

        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        dadosEmail.appendMsg("Data: ").appendMsg(df.format(transferenciaVO.asTimestamp("DTALTER"))).newLine();

        // The requested value, partner, result center and nature lines are added only when
        // non-zero.
        if (transferenciaVO.asDouble("VALOR") != 0) {
            dadosEmail.appendMsg("Valor Solicitado: ").appendMsg(BigDecimalUtil.formatCurrency(transferenciaVO.asBigDecimal("VALOR"), 2)).newLine();
        }

        // The company name is added only when it is filled and differs from the partner name, so
        // it never appears twice.
        if (transferenciaVO.asInt("CODPARC") != 0) {
            DynamicVO parceiroVO = transferenciaVO.asDymamicVO("Parceiro");
            dadosEmail.appendMsg("Parceiro: ").appendMsg(parceiroVO.asBigDecimal("CODPARC")).appendMsg(" - ").appendMsg(parceiroVO.asString("NOMEPARC"));

            if (StringUtils.isNotEmpty(parceiroVO.asString("RAZAOSOCIAL")) && !parceiroVO.asString("NOMEPARC").equals(parceiroVO.asString("RAZAOSOCIAL"))) {
                dadosEmail.appendMsg(" ").appendMsg(parceiroVO.asString("RAZAOSOCIAL"));
            }
            dadosEmail.newLine();
        }

        if (transferenciaVO.asLong("CODCENCUS") != 0) {
            dadosEmail.appendMsg("C.Resultado: ").appendMsg(transferenciaVO.asString("CentroResultado.DESCRCENCUS")).newLine();
        }

        if (transferenciaVO.asLong("CODNAT") != 0) {
            dadosEmail.appendMsg("Natureza: ").appendMsg(transferenciaVO.asString("Natureza.DESCRNAT")).newLine();
        }
        dadosEmail.appendMsg("Solicitante: ").appendMsg(dadosEmail.nomeRemetente).newLine();

        if (StringUtils.isNotEmpty(transferenciaVO.asString("OBSERVACAO"))) {
            dadosEmail.appendMsg("Observação: ").newLine();
            dadosEmail.appendMsg(transferenciaVO.asString("OBSERVACAO")).newLine();
        }

        // Queues the message through enviaEmail, with no contact and the default SMTP server.
        enviaEmail(dadosEmail);
    }

    /*
     * Retorna as permissões de notificação (e-mail e/ou SMS) do usuário para o evento, conforme a configuração de
     * limite de liberação (TSILIM).
     */
    public static int permissaoEvento(JdbcWrapper jdbc, BigDecimal codUsu, BigDecimal evento) throws Exception {
        // Combines ENVIAREMAIL and ENVIARSMS from the first TSILIM row into the permission bits,
        // ignoring case. With no row the result is 0.
        int result = 0;
        NativeSql nsRequest = null;

        try {
            nsRequest = new NativeSql(jdbc);
            nsRequest.appendSql("SELECT LIM.ENVIAREMAIL, LIM.ENVIARSMS FROM TSILIM LIM WHERE LIM.CODUSU=:CODUSU AND LIM.EVENTO=:EVENTO");
            nsRequest.setNamedParameter("CODUSU", codUsu);
            nsRequest.setNamedParameter("EVENTO", evento);

            ResultSet rsResult = nsRequest.executeQuery();
            if (rsResult.next()) {
                if ("S".equalsIgnoreCase(rsResult.getString("ENVIAREMAIL"))) {
                    result |= PERMISSAO_EMAIL;
                }
                if ("S".equalsIgnoreCase(rsResult.getString("ENVIARSMS"))) {
                    result |= PERMISSAO_SMS;
                }
            }
        } finally {
            NativeSql.releaseResources(nsRequest);
        }

        return result;
    }

    /**
     * Copies release data from one note to another. With limit releases on, TSILIB rows are copied
     * through the queTSILIB query; otherwise LiberacaoBloqueio rows are copied when the operation
     * type asks for it.
     */
    public static void duplicaLib(JdbcWrapper jdbcWrapper, BigDecimal nuNotaOrig, BigDecimal nuNotaDest, DynamicVO topVO) throws Exception {
        // The parameter must exist and be a Boolean; the value is unboxed with no default.
        boolean paramUsaLibLim = ((Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite")).booleanValue();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        if (paramUsaLibLim) {
            // Nothing is copied when the operation type neither copies releases nor has
            // per-operation release rules.
            if ("N".equals(topVO.asString("COPIARLIBER")) && topVO.asCollection("LiberacaoPorTipoOperacao").isEmpty()) {
                return;
            }

            // The flag is set before the rows are created and is not cleared here, so it stays on
            // for the rest of the session.
            JapeSession.putProperty(NAO_VALIDAR_ALCADA_USUARIO, Boolean.TRUE);

            NativeSql queTSILIB = new NativeSql(jdbcWrapper);
            queTSILIB.loadSql(CentralFaturamento.class, "queTSILIB.sql");
            queTSILIB.setNamedParameter("NUNOTA", nuNotaOrig);
            queTSILIB.setNamedParameter("NUNOTADEST", nuNotaDest);
            queTSILIB.setNamedParameter("CODTIPOPER", topVO.asBigDecimal("CODTIPOPER"));
            // By default header and item rows are copied. With the forced header copy, only TGFCAB
            // rows are copied and the second query part is turned off with 1=0.
            if (JapeSession.getPropertyAsBoolean(FORCAR_COPIA_DE_LIGACOES_TGFCAB, false)) {
                queTSILIB.replaceSQLComment("TABELAS1", "AND L1.TABELA = 'TGFCAB'");
                queTSILIB.replaceSQLComment("TABELAS2", "AND 1=0");
            } else {
                queTSILIB.replaceSQLComment("TABELAS1", "AND L1.TABELA IN ('TGFCAB', 'TGFITE')");
                queTSILIB.replaceSQLComment("TABELAS2", "AND L1.TABELA = 'TGFITE'");
            }

            ResultSet rset = queTSILIB.executeQuery();
            DynamicVO libVO;
            ResultSetMetaData rsetmd;

            while ( rset.next() ) {
                libVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LiberacaoLimite");

                rsetmd = rset.getMetaData();
                // Each column label becomes a property of the new row, so the query's aliases must
                // match LiberacaoLimite field names.
                for (int i = 1; i <= rsetmd.getColumnCount(); i++) {
                    String property = rsetmd.getColumnLabel(i);
                    Object value = rset.getObject(property);
                    if (value != null) {
                        // Any numeric column is read again as BigDecimal and any java.sql.Date as
                        // Timestamp, the types the value object uses.
                        if (Number.class.isAssignableFrom(value.getClass())) {
                            value = rset.getBigDecimal(property);
                        }
                        if (Date.class.isAssignableFrom(value.getClass())) {
                            value = rset.getTimestamp(property);
                        }
                    }
                    libVO.setProperty(property, value);
                }

                // A CreateException for one row, for example a row that already exists, is
                // ignored, and copying continues with the next row.
                try {
                    dwfEntityFacade.createEntity("LiberacaoLimite", (EntityVO) libVO);
                } catch (CreateException e) {
                }
            }
        } else {
            // Without limit releases only COPIARLIBER 'S' copies; each LiberacaoBloqueio value
            // object gets the new NUNOTA and is created as a new row.
            if ("S".equals(topVO.asString("COPIARLIBER"))) {
                Collection<?> liberacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoBloqueio", "this.NUNOTA = ?", new Object[]{nuNotaOrig}));
                Iterator<?> ite = liberacoes.iterator();
                DynamicVO libVO;
                while (ite.hasNext()) {
                    libVO = (DynamicVO) ite.next();
                    libVO.setProperty("NUNOTA", nuNotaDest);
                    dwfEntityFacade.createEntity("LiberacaoBloqueio", (EntityVO) libVO);
                }
            }
        }
    }

    /**
     * atualiza as liberações pendentes de acordo com as já aprovadas no processo original
     *
     * @param jdbcWrapper
     * @param nuNotaOrig
     * @param nuNotaDest
     * @param topVO
     * @param copiarLiberadoDaOrigem
     * @throws Exception
     */
    public static void duplicaLib(JdbcWrapper jdbcWrapper, BigDecimal nuNotaOrig, BigDecimal nuNotaDest, DynamicVO topVO, boolean copiarLiberadoDaOrigem) throws Exception {
        // Copies the rows first, so the destination requests exist before their released values
        // are carried over.
        duplicaLib(jdbcWrapper, nuNotaOrig, nuNotaDest, topVO);

        // When asked, destination requests still pending take the approver, total, released value
        // and release time from the matching released request of the origin note.
        if (copiarLiberadoDaOrigem) {
            EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
            String tabela = "TGFCAB";

            // Only TGFCAB releases are carried over, and only for events the destination still has
            // pending.
            StringBuilder sqlPendentes = new StringBuilder( " this.NUCHAVE = ? AND this.TABELA = ? AND this.DHLIB IS NOT NULL ");
            sqlPendentes.append(" AND EXISTS ( SELECT 1 FROM TSILIB LIB2 ");
            sqlPendentes.append("\t\t\t\tWHERE LIB2.NUCHAVE = ? ");
            sqlPendentes.append("\t\t\t\tAND LIB2.TABELA = ? ");
            sqlPendentes.append("\t\t\t\tAND LIB2.EVENTO = this.EVENTO ");
            sqlPendentes.append("\t\t\t\tAND LIB2.DHLIB IS NULL) ");
            FinderWrapper finderPendentes = new FinderWrapper("LiberacaoLimite", sqlPendentes.toString() );
            finderPendentes.setFinderArguments( new Object[] { nuNotaOrig, tabela, nuNotaDest, tabela } );
            Collection<DynamicVO> collectionPendentesVO = dwf.findByDynamicFinderAsVO( finderPendentes );

            for ( DynamicVO libAprovadaVO : collectionPendentesVO ) {
                // The destination row is found by the full six-part key, with SEQUENCIA,
                // SEQCASCATA and NUCLL taken from the origin row, so only a row at the same
                // cascade position is updated.
                Object[] pk = { nuNotaDest,
                                tabela,
                                libAprovadaVO.getProperty("EVENTO"),
                                libAprovadaVO.getProperty("SEQUENCIA"),
                                libAprovadaVO.getProperty("SEQCASCATA"),
                                libAprovadaVO.getProperty("NUCLL")};

                // When no destination row has that exact key the FinderException is ignored and
                // the request is left pending.
                try {
                    DynamicVO libPendenteVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("LiberacaoLimite", pk );

                    libPendenteVO.setProperty("VLRTOTAL", libAprovadaVO.getProperty("VLRTOTAL"));
                    libPendenteVO.setProperty("CODUSULIB", libAprovadaVO.getProperty("CODUSULIB"));
                    libPendenteVO.setProperty("VLRLIBERADO", libAprovadaVO.getProperty("VLRLIBERADO"));
                    libPendenteVO.setProperty("DHLIB", libAprovadaVO.getProperty("DHLIB"));

                    dwf.saveEntity( "LiberacaoLimite", (EntityVO) libPendenteVO );
                } catch (FinderException e) {
                }
            }
        }
    }

}
