/*
 * Keeps approval requests in the LiberacaoLimite entity, keyed by chave, tabela, evento and
 * sequência, and decides whether a LiberacaoSolicitada still needs approval. processarLiberacao
 * drives the flow. It loads the stored row through buscaTSILIB, may auto-approve the first cascade
 * level, opens the next level after an approval, compares the requested value with the limit or
 * released value, and records pending requests through inserirSolicitacao. Approvers are notified
 * by e-mail or SMS rows queued in MSDFilaMensagem and by mobile pushes. Budget-goal totals are
 * built as XML from SQL that is rewritten by text replacement, and a JapeSession property lets a
 * session skip the approval checks.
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
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

import org.jdom.Element;

public class LiberacaoAlcadaHelper {

    /**
     * Maps a transfer TIPO letter to the event code whose e-mail permission
     * enviarEmailLibOrcamento checks. Type "I" is not a key: it checks all three values. Any other
     * letter missing from the map makes that method return without sending.
     */
    private static final Map<String, BigDecimal> eventoPorTipoTransferencia;
    /**
     * Events listed here keep their cascade query without the VLRATUAL part in
     * inserirLiberacaoCascata, so the next level is chosen without filtering by the current value.
     * Only event 18 is in the set.
     */
    private static final Set<Integer> eventosUnitarios;

    static {
        eventoPorTipoTransferencia = new HashMap<String, BigDecimal>();
        eventoPorTipoTransferencia.put("A", BigDecimal.valueOf(33));
        eventoPorTipoTransferencia.put("S", BigDecimal.valueOf(34));
        eventoPorTipoTransferencia.put("T", BigDecimal.valueOf(35));

        eventosUnitarios = new HashSet<Integer>();
        eventosUnitarios.add(18);
    }

    /**
     * Appends to the caller's collection the stored requests for this chave that have neither a
     * release date nor an approver note, limited to TGFCAB and TGFITE rows. A request already in
     * the collection, by LiberacaoSolicitada's own equality on the four-part key it is built from,
     * is skipped, so entries the caller added keep their values and are not overwritten by the
     * stored row.
     */
    public static void adicionaLiberacoesPendentes(BigDecimal chave, Collection<LiberacaoSolicitada> liberacoes) throws Exception{
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Collection<?> liberacoesPendentes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? and this.DHLIB is null and this.OBSLIB is null and this.TABELA IN('TGFCAB','TGFITE')", new Object[] { chave }));
        Iterator<?> ite = liberacoesPendentes.iterator();
        while (ite.hasNext()) {
            DynamicVO liberacaoVO = (DynamicVO) ite.next();
            LiberacaoSolicitada liberacao = new LiberacaoSolicitada(liberacaoVO.asBigDecimal("NUCHAVE"), liberacaoVO.asString("TABELA"), liberacaoVO.asInt("EVENTO"), liberacaoVO.asBigDecimal("SEQUENCIA"));
            if (!liberacoes.contains(liberacao)) {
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
                // A non-zero SEQCASCATA means the cascade chose the approver, so the approver is
                // locked. A null SEQCASCATA counts as zero and leaves the default editability.
                if (BigDecimalUtil.getValueOrZero(liberacao.getSequenciaCascata()).intValue() != 0) {
                    liberacao.setPermiteEditarLiberador(false);
                }
                liberacoes.add(liberacao);
            }
        }
    }

    /**
     * Same as the four-argument form with sequência zero, the value buscaTSILIB also uses for a
     * null sequência.
     */
    public static void apagaSolicitacoEvento(int evento, BigDecimal chave, String tabela) throws Exception {
        apagaSolicitacoEvento(evento, chave, tabela, BigDecimal.ZERO);
    }

    /**
     * Deletes every row matching the four-part key. A null sequência is turned into zero exactly
     * as buscaTSILIB does, so both address the same rows. A FinderException is swallowed, so
     * asking to delete a request that does not exist does nothing.
     */
    public static void apagaSolicitacoEvento(int evento, BigDecimal chave, String tabela, BigDecimal sequencia) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        try {
            FinderWrapper finder = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA = ? and this.EVENTO = ? AND this.SEQUENCIA = ? ", new Object[] { chave, tabela, BigDecimal.valueOf(evento), BigDecimalUtil.getValueOrZero(sequencia) });
            dwfEntityFacade.removeByCriteria(finder);
        } catch (FinderException e) {
            //não encontrou a liberacao
        }
    }

    /**
     * Wraps the single request in a one-element list so both overloads produce the same
     * <liberacoes> root.
     */
    public static Element buildXMLLiberacoesPendentes(LiberacaoSolicitada liberacaoPendente) throws Exception {
        Collection<LiberacaoSolicitada> libs = new ArrayList<LiberacaoSolicitada>();
        libs.add(liberacaoPendente);
        return buildXMLLiberacoesPendentes(libs);
    }

    /**
     * Emits one <liberacao> element per request, in the collection's iteration order. The Jape and
     * JDBC sessions are opened only so EventosLiberacao can resolve event descriptions. The
     * finally block closes both even when an attribute fails. Null numeric fields are written as
     * "0". dhSolicitacao is formatted without a null check, so each request must carry a request
     * date.
     */
    public static Element buildXMLLiberacoesPendentes(Collection<LiberacaoSolicitada> liberacoesPendentes) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        Element liberacoes = new Element("liberacoes");

        // Kept local to the call because SimpleDateFormat holds mutable state and must not be
        // shared between threads. The pattern gives, for example, 05/03/2024 14:30 style text.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            for (LiberacaoSolicitada liberacaoSolicitada : liberacoesPendentes) {
                Element libElem = new Element("liberacao");
                libElem.setAttribute("chave", BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getChave()).toString());
                libElem.setAttribute("evento", String.valueOf(liberacaoSolicitada.getEvento()));
                libElem.setAttribute("descricaoEvento", EventosLiberacao.getDescricao(liberacaoSolicitada.getEvento(), jdbc));
                libElem.setAttribute("tabela", liberacaoSolicitada.getTabela());
                libElem.setAttribute("sequencia", BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getSequencia()).toString());
                libElem.setAttribute("seqCascata", BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getSequenciaCascata()).toString());
                libElem.setAttribute("dhSolicitacao", df.format(liberacaoSolicitada.getDhSolicitacao()));
                // A request that has not been released yet gets an empty dhLiberacao attribute
                // instead of failing on a null date.
                libElem.setAttribute("dhLiberacao", liberacaoSolicitada.getDhLiberacao() != null ? df.format(liberacaoSolicitada.getDhLiberacao()) : "");

                String descricao = liberacaoSolicitada.getDescricao();
                XMLUtils.setAttibuteValue(libElem, "descricao", descricao);

                // The approver code is turned into a string once and reused both for the attribute
                // and for the hash below, so the two always agree.
                String liberador = BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getLiberador()).toString();
                libElem.setAttribute("liberador", liberador);
                libElem.setAttribute("limite", BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getVlrLimite()).toString());
                libElem.setAttribute("solicitante", BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getSolicitante()).toString());
                libElem.setAttribute("valorTotal", BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getVlrTotal()).toString());

                // The zero-defaulted values are kept in variables because the same values must
                // feed both the attributes and getHashLiberacao.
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
                // The hash is computed from exactly the liberador, descricao, valorAtual and
                // valorLiberado values written into this element. Recomputing getHashLiberacao
                // from those attribute values therefore gives the same digest, and any change to
                // one of them gives a different one.
                String hashLiberacao = getHashLiberacao(liberador, descricao, valorAtual, valorLiberado);
                XMLUtils.setAttibuteValue(libElem, "hashLiberacao", hashLiberacao);

                // Only TPRAPO requests carry the nucll attribute. For other tables it is omitted,
                // not written empty.
                if ("TPRAPO".equals(liberacaoSolicitada.getTabela())) {
                    libElem.setAttribute("nucll", String.valueOf(liberacaoSolicitada.getNucll()));
                }
                liberacoes.addContent(libElem);
            }
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
        return liberacoes;
    }

    /**
     * Joins approver, description (null becomes empty), current value and released value with ";"
     * separators. Both values are rounded to two decimals first, so values that differ only beyond
     * the second decimal produce the same text. The text is then hashed with MD5 and returned as
     * hex. Changing the order, the separator or the rounding changes every hash already handed
     * out.
     */
    public static String getHashLiberacao(String liberador, String descricao, BigDecimal valorAtual, BigDecimal valorLiberado) throws Exception {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        StringBuffer strCamposHashLiberacao = new StringBuffer();
        strCamposHashLiberacao.append(liberador).append(";").append(StringUtils.getNullAsEmpty(descricao)).append(";").append(BigDecimalUtil.getRounded(valorAtual, 2).toString()).append(";").append(BigDecimalUtil.getRounded(valorLiberado, 2).toString());

        return StringUtils.toHexString(md5.digest(strCamposHashLiberacao.toString().getBytes()));
    }

    /**
     * Returns the stored row as a LiberacaoLimiteVO, or null when buscaTSILIB finds nothing. When
     * several rows share the key, the choice follows buscaTSILIB's ordering.
     */
    public static LiberacaoLimiteVO carregaLiberacao(BigDecimal nuChave, String tabela, int evento, BigDecimal sequencia) throws Exception {
        PersistentLocalEntity lib = buscaTSILIB(nuChave, tabela, evento, sequencia);
        if (lib != null) {
            return (LiberacaoLimiteVO) ((DynamicVO) lib.getValueObject()).wrapInterface(LiberacaoLimiteVO.class);
        } else {
            return null;
        }
    }

    /**
     * Several rows can share the four-part key, one per cascade level. The ORDER BY decides which
     * one callers see. REPROVADO DESC puts a rejected 'S' row ahead of 'N' rows, then the highest
     * SEQCASCATA wins, then the lowest released and current values. Example: level 1 approved and
     * level 2 pending, both 'N', returns level 2. No match or a FinderException yields null.
     */
    public static PersistentLocalEntity buscaTSILIB(BigDecimal nuChave, String tabela, int evento, BigDecimal sequencia) throws Exception {
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper finder = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA = ? and this.EVENTO = ? AND this.SEQUENCIA = ? ", new Object[] { nuChave, tabela, BigDecimal.valueOf(evento), BigDecimalUtil.getValueOrZero(sequencia) });
            finder.setOrderBy("this.REPROVADO DESC, this.SEQCASCATA DESC, this.VLRLIBERADO, this.VLRATUAL");
            
            Collection c = dwfEntityFacade.findByDynamicFinder(finder);
            if (c.isEmpty())
                return null;
            else
                return (PersistentLocalEntity) c.iterator().next();
        } catch (FinderException e) {
            return null;
        }
    }

    /**
     * Returns null without touching the database when the session ignores approvals, or when the
     * cascade shows the requester is the last approver. Otherwise it creates the row or updates
     * the one buscaTSILIB returns, copies the stored values back into the request, and returns the
     * entity.
     */
    public static PersistentLocalEntity inserirSolicitacao(LiberacaoSolicitada liberacao) throws Exception {
        double percLimite = 0;
        PersistentLocalEntity liberacaoEntity = null;
        
        if (ignorarLiberacaoAlcada()) {
            return liberacaoEntity;
        }
        // PERCLIMITE is the limit as a percentage of the total, computed in double. Example: limit
        // 500 and total 2000 give 500 / 2000 * 100 = 25.0. With a zero or null total the division
        // is skipped, percLimite stays 0 and the request's porcentagem is left unchanged.
        if (BigDecimalUtil.getValueOrZero(liberacao.getVlrTotal()).doubleValue() != 0) {
            percLimite = BigDecimalUtil.getValueOrZero(liberacao.getVlrLimite()).doubleValue() / liberacao.getVlrTotal().doubleValue() * 100;
        
            liberacao.setPorcentagem(BigDecimal.valueOf(percLimite));
        }
        
        DynamicVO liberacaoVO = null;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // The stored SEQCASCATA and ORDEM are copied into the request before the cascade check.
        // verificarLibecaraCascata then recomputes the approver only while SEQCASCATA is at most
        // 1, so later cascade levels keep the approver already assigned.
        liberacaoEntity = buscaTSILIB(liberacao.getChave(), liberacao.getTabela(), liberacao.getEvento(), liberacao.getSequencia());
        if (liberacaoEntity != null) {
            liberacaoVO = ((DynamicVO) liberacaoEntity.getValueObject()).wrapInterface(LiberacaoLimiteVO.class);
            liberacao.setSequenciaCascata(liberacaoVO.asBigDecimal("SEQCASCATA"));
            liberacao.setOrdem(liberacaoVO.asBigDecimal("ORDEM"));
        }
        
        //Verifica os liberadores por usuário e faixa de valor em cascata
        verificarLibecaraCascata(liberacao);
        //Atribui a pendência da liberação conforme condições acima
        if (liberacao.isLastUserCascata()) {
            // When the requester is the last approver of the cascade, nothing is stored and the
            // request is marked not pending. Callers must accept a null entity here.
            liberacao.setPendente(false);
            return null;
        }
                   
        // New row: previous value and percentage start at zero, which later marks that no snapshot
        // has been taken yet. A null approver is stored as zero, and monetary fields are rounded
        // to two decimals.
        if (liberacaoVO == null) {
            liberacaoVO = ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("LiberacaoLimite")).wrapInterface(LiberacaoLimiteVO.class);
            liberacaoVO.setProperty("NUCHAVE", liberacao.getChave());
            liberacaoVO.setProperty("TABELA", liberacao.getTabela());
            liberacaoVO.setProperty("EVENTO", BigDecimalUtil.valueOf(liberacao.getEvento()));
            liberacaoVO.setProperty("SEQUENCIA", liberacao.getSequencia());
            liberacaoVO.setProperty("SEQCASCATA", liberacao.getSequenciaCascata());
            liberacaoVO.setProperty("CODUSUSOLICIT", liberacao.getSolicitante());
            liberacaoVO.setProperty("DHSOLICIT", liberacao.getDhSolicitacao());
            liberacaoVO.setProperty("VLRATUAL", BigDecimalUtil.getRounded(liberacao.getVlrAtual(), 2));
            liberacaoVO.setProperty("VLRLIMITE", BigDecimalUtil.getRounded(liberacao.getVlrLimite(), 2));
            liberacaoVO.setProperty("VLRTOTAL", BigDecimalUtil.getRounded(liberacao.getVlrTotal(), 2));
            liberacaoVO.setProperty("PERCLIMITE", BigDecimal.valueOf(percLimite));
            liberacaoVO.setProperty("OBSERVACAO", liberacao.getDescricao());
            liberacaoVO.setProperty("OBSLIB", liberacao.getObsLiberador());
            liberacaoVO.setProperty("VLRANTERIOR", BigDecimal.ZERO);
            liberacaoVO.setProperty("PERCANTERIOR", BigDecimal.ZERO);
            liberacaoVO.setProperty("CODTIPOPER", liberacao.getCodTipOper());
            liberacaoVO.setProperty("CODCENCUS", liberacao.getCodCenCus());
            liberacaoVO.setProperty("CODUSULIB", BigDecimalUtil.getValueOrZero(liberacao.getLiberador()));
            liberacaoVO.setProperty("ORDEM", liberacao.getOrdem());
            
            liberacaoEntity = dwfEntityFacade.createEntity("LiberacaoLimite", (EntityVO) liberacaoVO);
        }
        else {
            // Row already released. Only a change in the current value matters, compared as exact
            // doubles. The first such change takes a one-time snapshot of the released state into
            // VLRANTERIOR and PERCANTERIOR.
            if (liberacaoVO.asTimestamp("DHLIB") != null) {
                if (liberacaoVO.asDouble("VLRATUAL") != BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual()).doubleValue()) {
                    // The snapshot is taken only while both previous fields are still zero, so
                    // later changes keep the first released value. Example: stored VLRATUAL 300
                    // and VLRTOTAL 1200 give PERCANTERIOR 25.00 and VLRANTERIOR 300. A zero total
                    // stores a zero percentage instead of dividing.
                    if ((liberacaoVO.asDouble("VLRANTERIOR") == 0) && (liberacaoVO.asDouble("PERCANTERIOR") == 0)) {
                        if (liberacaoVO.asDouble("VLRTOTAL") == 0) {
                            liberacaoVO.setProperty("PERCANTERIOR", BigDecimal.ZERO);
                        }
                        else {
                            liberacaoVO.setProperty("PERCANTERIOR", BigDecimalUtil.getRounded(liberacaoVO.asBigDecimalOrZero("VLRATUAL").divide(liberacaoVO.asBigDecimalOrZero("VLRTOTAL"), BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
                        }
                        liberacaoVO.setProperty("VLRANTERIOR", liberacaoVO.asBigDecimal("VLRATUAL"));
                    }
                    
                    liberacaoVO.setProperty("VLRATUAL", BigDecimalUtil.getRounded(liberacao.getVlrAtual(), 2));
                    liberacaoVO.setProperty("VLRTOTAL", BigDecimalUtil.getRounded(liberacao.getVlrTotal(), 2));
                }
                // After release, the approver may be changed but the current value may not be
                // edited.
                liberacao.setPermiteEditarLiberador(true);
                liberacao.setPermiteEditarVlrAtual(false);
            }
            else {
                // Not yet released: value fields, description and approver are overwritten with
                // the request's values, with no snapshot.
                liberacaoVO.setProperty("VLRATUAL", BigDecimalUtil.getRounded(liberacao.getVlrAtual(), 2));
                liberacaoVO.setProperty("VLRLIMITE", BigDecimalUtil.getRounded(liberacao.getVlrLimite(), 2));
                liberacaoVO.setProperty("VLRTOTAL", BigDecimalUtil.getRounded(liberacao.getVlrTotal(), 2));
                liberacaoVO.setProperty("PERCLIMITE", BigDecimal.valueOf(percLimite));
                liberacaoVO.setProperty("OBSERVACAO", liberacao.getDescricao());
                liberacaoVO.setProperty("CODUSULIB", BigDecimalUtil.getValueOrZero(liberacao.getLiberador()));
            }
            // These fields are refreshed on every update, released or not, including a new
            // DHSOLICIT taken from the request.
            liberacaoVO.setProperty("CODTIPOPER", liberacao.getCodTipOper());
            liberacaoVO.setProperty("CODCENCUS", liberacao.getCodCenCus());
            liberacaoVO.setProperty("SEQCASCATA", liberacao.getSequenciaCascata());
            liberacaoVO.setProperty("ORDEM", liberacao.getOrdem());
            liberacaoVO.setProperty("DHSOLICIT", liberacao.getDhSolicitacao());
            
            // The session property is set before the entity is saved, so code that reads it during
            // the save can tell the update came from this method. Nothing in this class resets it.
            JapeSession.putProperty("liberacao.alcada.helper.modificando.liberacao", true);
            liberacaoEntity.setValueObject((EntityVO) liberacaoVO);
        }

        // Copies the approver, description, current value and released value from the VO back into
        // the request, so the caller sees the stored, rounded values. This runs for both new and
        // updated rows.
        atualizaLiberacaoFromVO(liberacao, liberacaoVO);
        return liberacaoEntity;
    }

    /**
     * Monta a estrutura de liberadores em cascata do evento, com as faixas de valor de cada liberador.
     * Para liberadores com limite percentual, a faixa é calculada sobre o valor de referência.
     */
    private static Collection<LiberacaoCascata> getEstruturaCascata(JdbcWrapper jdbc, BigDecimal codEvento, BigDecimal codTipOper, BigDecimal codCenCus, BigDecimal vlrRef) throws Exception {
        // Loads the approver cascade for the event, operation type and cost center from the SQL
        // resource. Rows keep the query's order, which the callers depend on: the first row is the
        // lowest level and the last one is the final approver.
        NativeSql sql = new NativeSql(jdbc);
        int[] maskCentroResultado = MGEUtils.getMascaraPorParametro("mge.mascara.centroresultado");
        sql.loadSql(LiberacaoAlcadaHelper.class, "LiberacaoAlcadaHelper_queLibCascata.sql");        
        sql.setNamedParameter("CODTIPOPER", codTipOper);
        sql.setNamedParameter("EVENTO", codEvento);
        // ORDEM is bound to zero here. inserirLiberacaoCascata binds the stored order plus one to
        // the same resource instead.
        sql.setNamedParameter("ORDEM", BigDecimal.ZERO);
        // The same cost center is passed through getValueFromGrau with levels 1 to 5 and the mask
        // from the "mge.mascara.centroresultado" parameter, giving one value for each of
        // CODCENCUS1 to CODCENCUS5.
        sql.setNamedParameter("CODCENCUS1", MGEUtils.getValueFromGrau(maskCentroResultado, codCenCus, 1));
        sql.setNamedParameter("CODCENCUS2", MGEUtils.getValueFromGrau(maskCentroResultado, codCenCus, 2));
        sql.setNamedParameter("CODCENCUS3", MGEUtils.getValueFromGrau(maskCentroResultado, codCenCus, 3));
        sql.setNamedParameter("CODCENCUS4", MGEUtils.getValueFromGrau(maskCentroResultado, codCenCus, 4));
        sql.setNamedParameter("CODCENCUS5", MGEUtils.getValueFromGrau(maskCentroResultado, codCenCus, 5));
        
        ResultSet rs = sql.executeQuery();       
        Collection<LiberacaoCascata> liberacoes = new ArrayList<LiberacaoCascata>();
        while (rs.next()) {            
            LiberacaoCascata libCascata = new LiberacaoCascata();
            libCascata.ordem = rs.getInt("ORDEM");
            libCascata.codUsuLib = rs.getInt("CODUSULIB");
            // Every user in the cascade needs a LimiteLiberacao row for the event. One user
            // without it raises IllegalStateException, and no structure is returned for the
            // request.
            String tipoEvento = getTipoEventoUsuario(new BigDecimal(libCascata.codUsuLib), codEvento); 
            if(tipoEvento == null) {
                String msg = "Usuário " + libCascata.codUsuLib + " está configurado na liberação de cascata do evento ";
                msg += codEvento +" porém não possui configuração de limite de liberação.";
                throw new IllegalStateException(msg);
            }
            // For type "P" the VLRMIN and VLRMAX columns are percentages of vlrRef. Example:
            // vlrRef 2000 with VLRMIN 10 and VLRMAX 50 gives a band from 200.0 to 1000.0. With
            // vlrRef zero, as inserirNivel1Liberado passes, every percentage band becomes 0 to 0.
            // Other types read the columns as absolute amounts.
            if ("P".equals(tipoEvento)){
                libCascata.vlrMinimo = vlrRef.multiply(rs.getBigDecimal("VLRMIN").divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)).doubleValue();
                libCascata.vlrMaximo = vlrRef.multiply(rs.getBigDecimal("VLRMAX").divide(BigDecimalUtil.CEM_VALUE, BigDecimalUtil.MATH_CTX)).doubleValue();
            }else{
                libCascata.vlrMinimo = rs.getDouble("VLRMIN");
                libCascata.vlrMaximo = rs.getDouble("VLRMAX");
            }
            liberacoes.add(libCascata);
        }
        return liberacoes;
    }

    /**
     * Chooses the next approver from the cascade. It runs only while SEQCASCATA is at most 1 (null
     * counts as 0), so requests already further along keep their approver. An empty cascade leaves
     * the request untouched. Otherwise the method either assigns an approver with SEQCASCATA 1 or
     * flags the requester as the last approver.
     */
    private static void verificarLibecaraCascata(LiberacaoSolicitada liberacao) throws Exception {
        if (BigDecimalUtil.getValueOrZero(liberacao.getSequenciaCascata()).intValue() <= 1) {
            JdbcWrapper jdbc = null; 
            try {                               
                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();                                       
                jdbc.openSession();
                BigDecimal codEvento = BigDecimal.valueOf((liberacao.getEvento()));
                BigDecimal codTipOper = BigDecimalUtil.getValueOrZero(liberacao.getCodTipOper());
                BigDecimal codCenCus = BigDecimalUtil.getValueOrZero(liberacao.getCodCenCus());
                BigDecimal vlrReferencia = BigDecimalUtil.getValueOrZero(liberacao.getVlrTotal());
             
                Collection<LiberacaoCascata> liberacoes = getEstruturaCascata(jdbc, codEvento, codTipOper, codCenCus, vlrReferencia);                   
                
                if(!liberacoes.isEmpty()) { 
                    // The last cascade row is captured before any removal. If the lists below end
                    // up empty, it tells whether the requester is the final approver.
                    LiberacaoCascata lastUserCascata = (LiberacaoCascata) liberacoes.toArray()[liberacoes.size() - 1]; 
                    // The approver is reset to zero and left editable. Both stay that way only if
                    // the cascade is non-empty but no candidate remains and the requester is not
                    // the last approver.
                    liberacao.setLiberador(BigDecimal.ZERO);
                    liberacao.setPermiteEditarLiberador(true);      
                    int ordem = 0;
                    boolean possuiLiberadorDentroDaFaixa = false;
                    //Identificar a ordem do solicitante e remover o solicitante, caso a alçada dele atenda o valor atual
                    for (Iterator<LiberacaoCascata> ite = liberacoes.iterator(); ite.hasNext();) {
                        // Every row belonging to the requester sets ordem, so with several such
                        // rows the last one's order wins. A row is dropped when the requester's
                        // own limit already covers the current value. getSolicitante must not be
                        // null.
                        LiberacaoCascata libCascata = (LiberacaoCascata) ite.next();
                        if (liberacao.getSolicitante().intValue() == libCascata.codUsuLib) {
                            //A partir desta ordem serão analisados os liberadores acima
                            ordem = libCascata.ordem;

                            if (LiberacaoHelper.usuarioPossuiAlcada(jdbc, liberacao.getSolicitante(), codEvento.intValue(), liberacao.getVlrAtual())) {
                                ite.remove();    
                          }
                        }
                    }
                    // Second pass over what remains. Rows below the requester's order are dropped.
                    // At the requester's order, rows whose band excludes the current value are
                    // dropped, except the final element, because ite.hasNext() is false for it.
                    // Above that order, a band that strictly contains the value sets the flag.
                    // Example: value 800 and band 500 to 1000 at a higher order set it, while a
                    // value of exactly 1000 would not.
                    for (Iterator<LiberacaoCascata> ite = liberacoes.iterator(); ite.hasNext();) {
                        LiberacaoCascata libCascata = (LiberacaoCascata) ite.next();
                        if (libCascata.ordem < ordem) {
                            //Removendo todos aqueles que possuem a ordem inferior ao solicitante
                            ite.remove();                                        
                        }
                        else if (libCascata.ordem == ordem && ite.hasNext() && (libCascata.vlrMinimo > BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual()).doubleValue() || libCascata.vlrMaximo  < BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual()).doubleValue())){
                        	//Liberador na mesma ordem do solicitante cuja faixa não contempla o valor não deverá ser considerado
                            ite.remove(); 
                        }  
                        else if (libCascata.ordem > ordem && libCascata.vlrMinimo < BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual()).doubleValue() && libCascata.vlrMaximo > BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual()).doubleValue()) {                        
                            //Identifica quando há um liberador que possui alçada superior ao solicitante e contempla o valor
                            possuiLiberadorDentroDaFaixa = true;                       
                        }
                    }
                    
                    // The first remaining row becomes the approver, unless the flag is set and
                    // that row lies above the requester. In that case every band that does not
                    // include the value (inclusive bounds) is pruned first. The flagged row
                    // survives this pruning because its band strictly contains the value, so the
                    // list cannot become empty.
                    if(!liberacoes.isEmpty()) {
                        LiberacaoCascata libCascata = (LiberacaoCascata) liberacoes.iterator().next();
                        if(possuiLiberadorDentroDaFaixa && libCascata.ordem > ordem) {
                            //Remover os liberadores cuja faixa não atende o valor atual
                            for (Iterator<LiberacaoCascata> ite2 = liberacoes.iterator(); ite2.hasNext();) {
                                LiberacaoCascata libCascata2 = (LiberacaoCascata) ite2.next();        
                                if(libCascata2.vlrMinimo > BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual()).doubleValue() || libCascata2.vlrMaximo < BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual()).doubleValue()){
                                    ite2.remove();
                                }
                            }   
                            libCascata = (LiberacaoCascata) liberacoes.iterator().next();
                        }
                        // The chosen row fixes the approver and its order, starts the cascade at
                        // sequence 1 and locks the approver against editing.
                        liberacao.setLiberador(BigDecimal.valueOf(libCascata.codUsuLib));
                        liberacao.setOrdem(BigDecimal.valueOf(libCascata.ordem));
                        liberacao.setSequenciaCascata(BigDecimal.ONE);
                        liberacao.setPermiteEditarLiberador(false);  
                    }else {
                    	//Identifica se o solicitante é o último liberador da cascata
                        if (liberacao.getSolicitante().intValue() == lastUserCascata.codUsuLib) {
	                        liberacao.setLastUserCascata(true);                       
	                    }
                    }
                }                
            }finally {
                // The JDBC session opened above is closed on every path, including when
                // getEstruturaCascata throws.
                JdbcWrapper.closeSession(jdbc);            
            }
        }
    }

	/**
	 * Returns TIPOEVENTO from the first LimiteLiberacao row for this user and event, or null when
	 * none exists. getEstruturaCascata treats null as a configuration error. The finder has no
	 * ordering, so with several rows the one returned is not defined by this code.
	 */
	private static String getTipoEventoUsuario(BigDecimal codUsuLib, BigDecimal codEvento) throws Exception {
		Collection<DynamicVO> tipEvento = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("LimiteLiberacao", "this.CODUSU = ? AND this.EVENTO = ?", new Object[] { codUsuLib , codEvento }));      
        //Verificar o tipo de evento para poder buscar a faixa de valor pretendida.
        if(!tipEvento.isEmpty()) {
        	DynamicVO limVO = tipEvento.iterator().next();
        	return limVO.asString("TIPOEVENTO");
        }
        //Liberador sem limite cadastrado
        return null;
	}

    /**
     * Counts TSILIM rows for the event and returns true when there is at least one. Any query
     * failure propagates after the session is closed.
     */
    public static boolean eventoTemUsuarioLiberador(int evento) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        boolean existeUsuarioLiberador = false;
        try {
            jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            NativeSql sql = new NativeSql(jdbcWrapper);
            sql.appendSql("SELECT COUNT(1) FROM TSILIM WHERE EVENTO = :EVENTO ");
            sql.setNamedParameter("EVENTO", evento);
            ResultSet rset = sql.executeQuery();
            if (rset.next()) {
                existeUsuarioLiberador = rset.getInt(1) > 0;
            }
        } finally {
            JdbcWrapper.closeSession(jdbcWrapper);
        }
        return existeUsuarioLiberador;
    }

    /**
     * Grava a solicitação já liberada, criando ou atualizando o registro de liberação.
     */
    public static LiberacaoLimiteVO inserirSolicitacaoLiberada(LiberacaoSolicitada liberacaoSolicitada) throws Exception {
        // Stores a request that is already released. Both DHSOLICIT and DHLIB get the same current
        // time. An existing row keeps its key fields and REPROVADO and gives its SEQCASCATA back
        // to the request. A new row starts with REPROVADO 'N' and zero previous value and
        // percentage. The VO is re-read from the entity before it is returned.
        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        PersistentLocalEntity liberacao = null;
        DynamicVO liberacaoVO = null;
        Timestamp dataAtual = new Timestamp(System.currentTimeMillis());

        liberacao = buscaTSILIB(liberacaoSolicitada.getChave(), liberacaoSolicitada.getTabela(), liberacaoSolicitada.getEvento(), liberacaoSolicitada.getSequencia());
        if (liberacao != null) {
            liberacaoVO = (DynamicVO) liberacao.getValueObject();
            liberacaoSolicitada.setSequenciaCascata(liberacaoVO.asBigDecimal("SEQCASCATA"));
        }
        else {
            liberacaoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LiberacaoLimite");
            liberacaoVO.setProperty("NUCHAVE", liberacaoSolicitada.getChave());
            liberacaoVO.setProperty("TABELA", liberacaoSolicitada.getTabela());
            liberacaoVO.setProperty("EVENTO", BigDecimalUtil.valueOf(liberacaoSolicitada.getEvento()));
            liberacaoVO.setProperty("SEQUENCIA", liberacaoSolicitada.getSequencia());
            liberacaoVO.setProperty("SEQCASCATA", liberacaoSolicitada.getSequenciaCascata());
            liberacaoVO.setProperty("REPROVADO", "N");
            liberacaoVO.setProperty("VLRANTERIOR", BigDecimal.ZERO);
            liberacaoVO.setProperty("PERCANTERIOR", BigDecimal.ZERO);
        }

        liberacaoVO.setProperty("CODTIPOPER", liberacaoSolicitada.getCodTipOper());
        liberacaoVO.setProperty("CODCENCUS", liberacaoSolicitada.getCodCenCus());
        liberacaoVO.setProperty("CODUSUSOLICIT", liberacaoSolicitada.getSolicitante());
        liberacaoVO.setProperty("DHSOLICIT", dataAtual);
        liberacaoVO.setProperty("VLRLIMITE", BigDecimalUtil.getRounded(liberacaoSolicitada.getVlrLimite(), 2));
        liberacaoVO.setProperty("VLRATUAL", BigDecimalUtil.getRounded(liberacaoSolicitada.getVlrAtual(), 2));
        liberacaoVO.setProperty("VLRLIBERADO", liberacaoSolicitada.getVlrLiberado());
        liberacaoVO.setProperty("CODUSULIB", BigDecimalUtil.getValueOrZero(liberacaoSolicitada.getLiberador()));
        liberacaoVO.setProperty("DHLIB", dataAtual);
        liberacaoVO.setProperty("VLRTOTAL", BigDecimalUtil.getRounded(liberacaoSolicitada.getVlrTotal(), 2));
        liberacaoVO.setProperty("OBSLIB", liberacaoSolicitada.getObsLiberador());
        liberacaoVO.setProperty("ORDEM", liberacaoSolicitada.getOrdem());

        // getVlrTotal is dereferenced without a null default, so the request must carry a total. A
        // zero total stores a zero percentage.
        if (liberacaoSolicitada.getVlrTotal().doubleValue() == 0) {
            liberacaoVO.setProperty("PERCLIMITE", BigDecimalUtil.ZERO_VALUE);
        } else {
            // Example: limit 150 and total 600 give 150 / 600 * 100 = 25, stored rounded to two
            // decimals.
            liberacaoVO.setProperty("PERCLIMITE", BigDecimalUtil.getRounded(liberacaoSolicitada.getVlrLimite().doubleValue() / liberacaoSolicitada.getVlrTotal().doubleValue() * 100, 2));
        }

        if (liberacao == null) {
            liberacao = dwfFacade.createEntity("LiberacaoLimite", (EntityVO) liberacaoVO);
        } else {
            liberacao.setValueObject((EntityVO) liberacaoVO);
        }

        return (LiberacaoLimiteVO) ((DynamicVO) liberacao.getValueObject()).wrapInterface(LiberacaoLimiteVO.class);
    }

    /**
     * Decides whether the request is pending and records it when needed. A rejected stored row
     * throws, except for event 16. An approved cascade level opens the next level. Events 3 and 8
     * may pass through a tolerance window after release. Otherwise the current value is compared
     * with the limit, widened by the released value, using the request's sign to choose floor or
     * ceiling. Sessions opened here are closed in finally.
     */
    public static void processarLiberacao(LiberacaoSolicitada liberacao) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null; 
        
        try {
            // The sessions are opened before the ignore check, so the finally block also closes
            // them on that early return.
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();  
            jdbc.openSession();
            if (ignorarLiberacaoAlcada()) {
                liberacao.setPendente(false);
                return;
            }
           
            // With no stored row, inserirNivel1Liberado may store level one as released when the
            // requester is the first approver. It can still return null.
            LiberacaoLimiteVO liberacaoVO = carregaLiberacao(liberacao.getChave(), liberacao.getTabela(), liberacao.getEvento(), liberacao.getSequencia());
            //Sem liberação registrada: libera o primeiro nível da cascata quando o solicitante é o próprio liberador
            if(liberacaoVO == null) {
            	liberacaoVO = inserirNivel1Liberado(dwfEntityFacade, jdbc, liberacao);
            }

            if (liberacaoVO != null) { 
                DynamicVO liberacaoLimiteVO = (DynamicVO) liberacaoVO;
                // A released, non-rejected row that belongs to a cascade opens the next level. The
                // reload then returns the new pending row, because buscaTSILIB orders by
                // SEQCASCATA descending.
                if (liberacaoLimiteVO.asInt("SEQCASCATA") != 0 && "N".equals(liberacaoLimiteVO.asString("REPROVADO")) && liberacaoLimiteVO.asTimestamp("DHLIB") != null) {
                	inserirLiberacaoCascata(dwfEntityFacade, jdbc, liberacaoLimiteVO);
                	liberacaoVO = carregaLiberacao(liberacao.getChave(), liberacao.getTabela(), liberacao.getEvento(), liberacao.getSequencia());
                }
            }                
            // Still nothing stored: the request is recorded through inserirSolicitacao and the
            // method returns. pendente changes only in inserirSolicitacao's last-approver case.
            if (liberacaoVO == null) {
                inserirSolicitacao(liberacao);
                return;
            }

            // Provisionally not pending. The checks below either return, throw, or set pendente
            // again.
            liberacao.setSequenciaCascata(liberacaoVO.getSEQCASCATA());
            liberacao.setPendente(false);

            //Liberação reprovada
            if ((liberacao.getEvento() != 16) && "S".equals(liberacaoVO.getREPROVADO())) {                  
                // A rejected row aborts with an error that includes the event description. Event
                // 16 is exempt and continues to the value checks.
                throw (IllegalStateException) SKError.registry(TSLevel.ERROR,"CORE_E03064",new IllegalStateException("Solicitação de Liberação reprovada:\n" + liberacao.getEvento() + " - " + EventosLiberacao.getDescricao(liberacao.getEvento(),jdbc)));
            }
            
            liberacao.setVlrLiberado(liberacaoVO.getVLRLIBERADO());
            liberacao.setDhLiberacao(liberacaoVO.getDHLIB());
            liberacao.setDhSolicitacao(new Timestamp(System.currentTimeMillis()));
            liberacao.setObsLiberador((liberacaoVO.getOBSLIB()==null)?"":liberacaoVO.getOBSLIB());
            liberacao.setLiberador((liberacaoVO.getCODUSULIB()));
            // The request's own description is kept only when isAtualizaDescricao is set.
            // Otherwise the stored OBSERVACAO, or empty, replaces it.
            if(!liberacao.isAtualizaDescricao()){
                liberacao.setDescricao(liberacaoVO.getOBSERVACAO()==null?"":liberacaoVO.getOBSERVACAO());
            }
            // Cascade rows are stored again every time through inserirSolicitacao, with the
            // approver locked, so their values follow the request's current ones.
            if (BigDecimalUtil.getValueOrZero(liberacao.getSequenciaCascata()).intValue() != 0) {
                liberacao.setPermiteEditarLiberador(false);
                inserirSolicitacao(liberacao);
            }

            // The tolerance window applies only when the parameter is positive and only to events
            // 3 and 8 that already have a release date. For event 3 the current value must equal
            // the released value; compareTo ignores scale, so 100.0 equals 100.00.
            int paramDiasToleranciaAtrasoCredito = ((BigDecimal) MGECoreParameter.getParameter("com.dias.tolerancia.atraso.credito")).intValue();
            if (paramDiasToleranciaAtrasoCredito > 0) {
                if ((liberacao.getEvento() == 3 || liberacao.getEvento() == 8) && (liberacaoVO.getDHLIB() != null)) {
                    boolean validaData = true;
                    if (liberacao.getEvento() == 3) {
                        //Valida data verificando atraso somente com lim. crédito liberado
                        BigDecimal vlrLiberado = BigDecimalUtil.getValueOrZero(liberacaoVO.getVLRLIBERADO());
                        BigDecimal vlrAtual = BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual());
                        validaData = vlrAtual.compareTo(vlrLiberado) == 0;
                    }
                       
                    if (validaData) {
                        // The window end is DHLIB advanced by the parameter's value through
                        // TimeUtils.add. When getDifference between that end and now is positive,
                        // the request is not pending and the value checks below are skipped.
                        Timestamp maxDate = new Timestamp(TimeUtils.add(liberacaoVO.getDHLIB().getTime(), paramDiasToleranciaAtrasoCredito, 5));                    
                        if (TimeUtils.getDifference(maxDate, new Timestamp(System.currentTimeMillis())) > 0) {
                            liberacao.setPendente(false);
                            return;
                        }
                    }
                }
            }

            BigDecimal vlrLiberado = liberacaoVO.getVLRLIBERADO();
            // For events 72 and 48, a release with value zero becomes -1. Example with a negative
            // sign and limit 100: -1 is non-zero and below 100, so the floor drops to -1 and any
            // current value of -1 or more is not pending.
            if ((liberacao.getEvento() == 72 || liberacao.getEvento() == 48) && (liberacaoVO.getDHLIB() != null) &&  vlrLiberado.compareTo(BigDecimal.ZERO) == 0)
            {
                vlrLiberado = BigDecimal.ONE.negate();
            }

            // A negative sign makes the limit a floor. A non-zero released value below the limit
            // lowers that floor. Example: limit 100 and released 80 give a floor of 80. A current
            // value of 90 is not pending. A current value of 70 stores the floor 80 as the limit
            // and stays pending.
            if (liberacao.getSinal() < 0) {
                BigDecimal vlrLimite = liberacao.getVlrLimite();
                if (vlrLiberado.compareTo(BigDecimal.ZERO) != 0 && (vlrLiberado.compareTo(vlrLimite) < 0))
                    vlrLimite = vlrLiberado;
                
                if (liberacao.getVlrAtual().compareTo(vlrLimite) < 0) {
                    liberacao.setVlrLimite(vlrLimite);
                    inserirSolicitacao(liberacao);
                    liberacao.setPendente(true);
                }
                else {
                    liberacao.setPendente(false);
                }
            }
            else {
                // A non-negative sign makes the limit a ceiling, raised by a larger released
                // value. Example: limit 1000 and released 1500 give a ceiling of 1500. A current
                // value of 1200 is not pending. A current value of 1800 is pending unless the
                // budget check below accepts it.
                if (vlrLiberado.compareTo(liberacao.getVlrLimite()) > 0) {
                    liberacao.setVlrLimite(vlrLiberado);
                }
                
                if (liberacao.getVlrAtual().compareTo(liberacao.getVlrLimite()) > 0) {
                    // When Metas.isEstouroDeOrcamentoLiberado returns true for this request and
                    // ceiling, the overrun is accepted. Nothing is stored and the request is not
                    // pending.
                    if (Metas.isEstouroDeOrcamentoLiberado(liberacao,
                            liberacao.getVlrLimite().doubleValue())) {
                        liberacao.setPendente(false);
                        return;
                    }
                    inserirSolicitacao(liberacao);
                    liberacao.setPendente(true);
                } else {
                    // Within the ceiling, a released row gets the new current value recorded, with
                    // the previous-value snapshot taken once, before the request is cleared.
                    atualizaVlrAtualFromLiberacao(liberacao);
                    liberacao.setPendente(false);
                }
            }
            
        } finally {
            // Closes the Jape session and then the JDBC session on every path, including the early
            // returns and the thrown rejection.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

	/**
	 * Libera automaticamente o primeiro nível da cascata quando o solicitante é o primeiro liberador e possui alçada.
	 * @return a liberação gravada, ou null se o solicitante não for o primeiro liberador ou não possuir alçada
	 */
	private static LiberacaoLimiteVO inserirNivel1Liberado(EntityFacade dwfEntityFacade, JdbcWrapper jdbc,
			LiberacaoSolicitada liberacao) throws Exception {
		//GERAR A PRIMEIRA CASCATA LIBERADA
		BigDecimal codEvento = BigDecimal.valueOf((liberacao.getEvento()));
		BigDecimal codTipOper = BigDecimalUtil.getValueOrZero(liberacao.getCodTipOper());
		BigDecimal codCenCus = BigDecimalUtil.getValueOrZero(liberacao.getCodCenCus());
		// vlrRef is zero, so percentage bands collapse to zero. Only the first row's user and
		// order are used, so the bands do not matter here.
		Collection<LiberacaoCascata> liberacoes = getEstruturaCascata(jdbc, codEvento, codTipOper, codCenCus, BigDecimal.ZERO);
		LiberacaoLimiteVO vo = null;
		
		if(!liberacoes.isEmpty()) {
			LiberacaoCascata libCascata = (LiberacaoCascata) liberacoes.iterator().next();
			BigDecimal codSolicitante = liberacao.getSolicitante(); 
			// Auto-release requires both conditions: the requester is the first row's user, and
			// their limit covers the current value. Otherwise null is returned and nothing is
			// stored.
			if(codSolicitante.intValue() == libCascata.codUsuLib 
				&& LiberacaoHelper.usuarioPossuiAlcada(jdbc, codSolicitante, codEvento.intValue(), liberacao.getVlrAtual())) {
				//Liberar a primeira cascata do usuário liberador.
				liberacao.setObsLiberador("Liberado automaticamente, pois o solicitante é o próprio liberador.");
				// The released value equals the current value, and the note text records that the
				// requester released it.
				liberacao.setOrdem(new BigDecimal(libCascata.ordem));
				liberacao.setLiberador(codSolicitante);
				liberacao.setVlrLiberado(liberacao.getVlrAtual());
				// The next sequence is the highest stored SEQCASCATA for the key plus one, so the
				// first row becomes 1.
				liberacao.setSequenciaCascata(getProximaSequenciaCascata(jdbc, liberacao.getChave(), codEvento, liberacao.getSequencia(), liberacao.getTabela()));
				vo = inserirSolicitacaoLiberada(liberacao);
			}
		}
		
		return vo;
	}

    /**
     * Deletes only rows with neither a release date nor an approver note. TABELA is compared
     * upper-cased, so nomeTabela must be given in upper case. nullValue(?,0) lets a null sequência
     * match rows stored with zero.
     */
    public static void removeSolicitacoesNaoLiberadas(BigDecimal chave, String nomeTabela, BigDecimal sequencia, int codEvento) throws Exception{
        FinderWrapper delCriteria = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? and upper(this.TABELA) = ? and this.EVENTO = ? and this.SEQUENCIA = nullValue(?,0) and this.DHLIB is null and this.OBSLIB is null");
        delCriteria.setFinderArguments(new Object[] { chave, nomeTabela, BigDecimalUtil.valueOf(codEvento), sequencia });
        EntityFacadeFactory.getDWFFacade().removeByCriteria(delCriteria);
    }

    /**
     * Sets VLRLIBERADO to -1 and replaces OBSERVACAO on every row with this key, one entity update
     * each. Without nullValue here, a null sequência matches no row.
     */
    public static void zerarValorLiberado(BigDecimal chave, String nomeTabela, BigDecimal sequencia, int codEvento, String observacao) throws Exception {
        FinderWrapper finder = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? and upper(this.TABELA) = ? and this.EVENTO = ? and this.SEQUENCIA = ?");
        finder.setFinderArguments(new Object[] { chave, nomeTabela, BigDecimalUtil.valueOf(codEvento), sequencia });
        Iterator ite = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder).iterator();

        while (ite.hasNext()) {
            PersistentLocalEntity libEntity = (PersistentLocalEntity) ite.next();
            DynamicVO libVO = (DynamicVO) libEntity.getValueObject();
            libVO.setProperty("VLRLIBERADO", BigDecimalUtil.valueOf(-1L));
            libVO.setProperty("OBSERVACAO", observacao);
            libEntity.setValueObject((EntityVO) libVO);
        }
    }

    /**
     * Throws on the first rejected row found for the key across TGFCAB, TGFITE, TPRAPO and
     * TPRIATV. The message names that row's event. The finder has no ordering, so with several
     * rejected rows which one is reported is not fixed.
     */
    public static void verificaLiberacoesReprovadas(BigDecimal nuNota) throws Exception{
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            Collection liberacoesNegadas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? AND this.TABELA IN ('TGFCAB','TGFITE', 'TPRAPO', 'TPRIATV') AND this.REPROVADO = 'S' ", new Object[] { nuNota }));

            if (!liberacoesNegadas.isEmpty()) {
                DynamicVO liberacaoVO = (DynamicVO) liberacoesNegadas.iterator().next();
                BigDecimal evento = liberacaoVO.asBigDecimal("EVENTO");                   
                throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E03065",new Exception("Solicitação de Liberação reprovada:\n" + evento + " - " + EventosLiberacao.getDescricao(evento.intValue(), jdbc)));
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Reads the session flag, defaulting to false. The property must hold a Boolean, or the cast
     * fails.
     */
    public static boolean ignorarLiberacaoAlcada() {
        return ((Boolean) JapeSession.getProperty("ignorar.liberacao.alcada", Boolean.FALSE)).booleanValue();
    }

    /**
     * Bit value for e-mail, combined with PERMISSAO_SMS by bitwise OR in permissaoEvento.
     */
    public static int  PERMISSAO_EMAIL = 1;

    /**
     * Bit value for SMS. With both flags the result is 1 | 2 = 3.
     */
    public static int  PERMISSAO_SMS   = 2;

    /**
     * Builds a bit mask from the user's TSILIM row for the event. "S" is compared ignoring case,
     * so "s" also counts. Example: ENVIAREMAIL "S" and ENVIARSMS "N" give 1. No row gives 0, and
     * only the first row is read.
     */
    public static int permissaoEvento(JdbcWrapper jdbc, BigDecimal codUsu, BigDecimal evento)  throws Exception {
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
                    result = result | PERMISSAO_EMAIL;
                }

                if ("S".equalsIgnoreCase(rsResult.getString("ENVIARSMS"))) {
                    result = result | PERMISSAO_SMS;
                }
            }

        }
        finally {
            // Releases the statement's resources whether the query succeeded or not.
            NativeSql.releaseResources(nsRequest);
        }
        return result;
    }

    /**
     * Returns NUMNOTA as text for nota and financial tables, or "" for other tables or a missing
     * record. The table test is a substring search in "TGFCAB-TGFITE", so both "TGFCAB" and
     * "TGFITE" map to CabecalhoNota.
     */
    private static String getNumNota(BigDecimal nuChave, String tabela) throws Exception {
        String entityName = null;
        String result = "";
        if ("TGFCAB-TGFITE".indexOf(tabela) > -1) {
            entityName = "CabecalhoNota";
        } else if ("TGFFIN".equals(tabela)) {
            entityName = "Financeiro";
        }
        if (entityName != null) {
            DynamicVO cabFinVO;
            try {
                cabFinVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(entityName, nuChave);
                result = StringUtils.getNullAsEmpty(cabFinVO.asBigDecimal("NUMNOTA"));
            } catch (FinderException e) {
            }
        }
        return result;
    }

    /**
     * BLOQCTB requests with a non-empty observation return that observation as is. Other tables
     * read OBSERVACAO from the nota or HISTORICO from the financial record. Unknown tables or
     * missing records give "".
     */
    private static String getObservacao(BigDecimal nuChave, String tabela, String observacao) throws Exception {
        String entityName = null;
        String campoObservacao = null;
        String result = "";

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
                DynamicVO cabFinVO;
                try {
                    cabFinVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(entityName, nuChave);
                    result = StringUtils.getNullAsEmpty(cabFinVO.asString(campoObservacao));
                } catch (FinderException e) {
                }
            }
        }
        return result;
    }

    /**
     * Returns the user's name, or "" for a null code. A missing user surfaces as the facade's
     * lookup exception.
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
     * The CASE picks the partner through the join that matches the request's table: contract,
     * financial record, or nota for any other table. The first non-null name among the matching
     * rows is returned. "(parceiro desconhecido)" is the fallback when none has a name.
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
            nsRequest.appendSql("  LEFT JOIN TGFCAB CAB ON LIB.TABELA IN ('TGFCAB', 'TGFITE') AND LIB.NUCHAVE = CAB.NUNOTA ");
            nsRequest.appendSql("  LEFT JOIN TGFFIN FIN ON LIB.TABELA IN ('TGFFIN') AND LIB.NUCHAVE = FIN.NUFIN ");
            nsRequest.appendSql("  LEFT JOIN TCSCON CON ON LIB.TABELA IN ('TCSCON') AND LIB.NUCHAVE = CON.NUMCONTRATO ");

            nsRequest.appendSql("WHERE NUCHAVE=:CHAVE AND ");
            nsRequest.appendSql("\t   TABELA=:TABELA");

            nsRequest.setNamedParameter("CHAVE", nuChave);
            nsRequest.setNamedParameter("TABELA", tabela);
            ResultSet rsResult = nsRequest.executeQuery();

            String nome;
            while (rsResult.next()) {
                nome = rsResult.getString("NOMEPARC");
                if (nome != null) {
                    return nome;
                }
            }
        } finally {
            NativeSql.releaseResources(nsRequest);
        }
        return "(parceiro desconhecido)";
    }

    /**
     * Reads the INTERNO column of the approver, which montarMensagemNotificacao places in the
     * access link.
     */
    private static String getInternoUsu(BigDecimal codUsuLib) throws Exception {
        DynamicVO usuarioVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsuLib } );
        return usuarioVO.asString("INTERNO");
    }

    /**
     * Builds the HTML e-mail body: one table row per request, then a link to MGEIntegracao on the
     * external address. The link's guest-access parameters are Base64-encoded into pb64 and carry
     * a timeout 15 days ahead. A missing external address throws before any HTML is built.
     */
    public static String montarMensagemNotificacao(JdbcWrapper jdbc, ArrayList<DynamicVO> eventos, BigDecimal codUsuLib) throws Exception {
        String enderecoExterno = (String) ParameterUtils.getParameter("endereco.acesso.externo.wge");
        if (StringUtils.getEmptyAsNull(enderecoExterno) == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"CORE_E03066",new IllegalArgumentException("Não foi possível gerar o link para o acesso externo: o parâmetro 'Endereço para acesso externo ao WGE' não foi cadastrado no sistema."));
        }

        StringBuilder result = new StringBuilder();
        SimpleDateFormat sdfData = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        SimpleDateFormat sdfDataISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
		// pt-BR symbols give "." for grouping and "," for decimals, so 1234.5 is shown as
		// 1.234,50.
		DecimalFormat dfValor = new DecimalFormat("###,##0.00", DecimalFormatSymbols.getInstance(new Locale("pt", "BR")));

        result.append("<h1>Solicitações pendentes:</h1>");
        result.append("<table border>");
        result.append("<tr bgcolor=\"#CCCCCC\">");
        result.append(" <td><b>Evento</b></td>");
        result.append(" <td><b>Nro. Único</b></td>");
        result.append(" <td><b>Num. Nota</b></td>");
        result.append(" <td><b>Parceiro</b></td>");
        result.append(" <td><b>Data da solicitação</b></td>");
        result.append(" <td><b>Solicitado</b></td>");
        result.append(" <td><b>Limite atual</b></td>");
        result.append(" <td><b>Solicitante</b></td>");
        result.append(" <td><b>Observação</b></td>");
        result.append(" </tr>");

        DynamicVO evento;
        for (Iterator<DynamicVO> it = eventos.iterator(); it.hasNext();) {
            evento = it.next();

            result.append("<tr>");

            result.append("<td>");
            // Each cell below triggers its own lookups (description, note number, partner,
            // requester, observation), so a list of N requests costs several queries per row.
            result.append(EventosLiberacao.getDescricao(evento.asInt("EVENTO"), jdbc));
            result.append("</td>");

            result.append("<td>");
            result.append(evento.asBigDecimal("NUCHAVE"));
            result.append("</td>");

            result.append("<td>");
            result.append(getNumNota(evento.asBigDecimal("NUCHAVE"), evento.asString("TABELA")));
            result.append("</td>");

            result.append("<td>");
            result.append(getNomeParc(jdbc, evento.asBigDecimal("NUCHAVE"), evento.asString("TABELA")).trim());
            result.append("</td>");

            result.append("<td align=\"center\">");
            result.append(sdfData.format(evento.asTimestamp("DHSOLICIT")));
            result.append("</td>");

            result.append("<td align=\"right\">");
            result.append(dfValor.format(evento.asDouble("VLRATUAL")));
            result.append("</td>");

            result.append("<td align=\"right\">");
            result.append(dfValor.format(evento.asDouble("VLRLIMITE")));
            result.append("</td>");

            result.append("<td align=\"center\">");
            result.append(getSolicitante(jdbc, evento.asBigDecimal("CODUSUSOLICIT")));
            result.append("</td>");

			result.append("<td>");
			result.append(getObservacao(evento.asBigDecimal("NUCHAVE"), evento.asString("TABELA"), evento.asString("OBSERVACAO")));
			result.append("</td>");

			result.append("</tr>");

		}
        result.append("</table>");

        result.append("<a href=\"");
        result.append(enderecoExterno);
        result.append("/MGEIntegracao?");

        StringBuffer pb64Buf = new StringBuffer();

        pb64Buf.append("servico=guestacess");
        pb64Buf.append("&codUsuConvidado=");
        pb64Buf.append(codUsuLib);
        pb64Buf.append("&senhaUsuConvidado=");
        pb64Buf.append(getInternoUsu(codUsuLib));
        
        // The timeout is now plus 15 calendar days, written as yyyy-MM-ddTHH:mm by sdfDataISO.
        Calendar cData = Calendar.getInstance();
        cData.setTimeInMillis(System.currentTimeMillis());
        cData.add(Calendar.DAY_OF_MONTH, 15);
        pb64Buf.append("&timeout=");
        pb64Buf.append(sdfDataISO.format(cData.getTime()));
        pb64Buf.append("&redirect=/mge/ListaLiberacoes.mge");

        String pb64 = Base64Impl.encode(pb64Buf.toString().getBytes());
        // Carriage returns and line feeds that the encoder inserts are stripped so the encoded
        // value stays on one unbroken URL.
        pb64 = pb64.replaceAll("\\r", "").replaceAll("\\n", "");
        result.append("pb64=").append(pb64);

        result.append("\">");
        result.append("Clique aqui para liberar/negar as solicitações");
        result.append("</a>");
        return result.toString();
    }

    /**
     * Queues an SMS as a pending MSDFilaMensagem row of type "C" for the given contact, with at
     * most three send attempts. No message template is linked (CODMSG null).
     */
    public static void enviaSMS(BigDecimal contato, String msg) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO)dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
        filaVO.setCODCON(contato);
        filaVO.setCODMSG(null);
        filaVO.setSTATUS("Pendente");
        filaVO.setTIPOENVIO("C");
        filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
        filaVO.setMENSAGEM(msg.toCharArray());

        dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
    }

    /**
     * Sends to the recipient address with the accumulated title and body buffers.
     */
    public static void enviaEmail(DadosEmail dadosEmail) throws Exception {
        enviaEmail(dadosEmail.emailDestinatario, dadosEmail.titulo.toString(), dadosEmail.mensagem.toString());
    }

    /**
     * Same as the four-argument form with no SMTP code.
     */
    public static void enviaEmail(String email, String title, String msg) throws Exception {
    	
    	enviaEmail(email, title, msg, null);
	}
	
	/**
	 * Queues an HTML e-mail as a pending row of type "E" with at most three attempts and contact
	 * zero. A null codSmtp is stored as is.
	 */
	public static void enviaEmail(String email, String title, String msg, BigDecimal codSmtp) throws Exception {
    	
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        MSDFilaMensagemVO filaVO = (MSDFilaMensagemVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem", MSDFilaMensagemVO.class);
        filaVO.setCODCON(BigDecimalUtil.ZERO_VALUE);
        filaVO.setCODMSG(null);
        filaVO.setSTATUS("Pendente");
        filaVO.setTIPOENVIO("E");
        filaVO.setMAXTENTENVIO(BigDecimalUtil.valueOf(3L));
        filaVO.setMENSAGEM(msg.toCharArray());
        filaVO.setASSUNTO(title);
        filaVO.setTIPODOC("L");
        filaVO.setEMAIL(email);
        filaVO.setMIMETYPE("text/html");
        filaVO.setCODSMTP(codSmtp);

        dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
    }

    /**
     * Checks every request of the nota in TGFCAB or TGFITE and throws LiberacaoPendenteException
     * on the first problem. Checks run in order: rejected, then not yet released, then current
     * value above released value. Example: VLRATUAL 1200 with VLRLIBERADO 1000 raises the third
     * error.
     */
    public static void validarLiberacoesPendentes(BigDecimal nuNota) throws Exception{
        JdbcWrapper jdbc = null;        
        try {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            
            Collection liberacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("LiberacaoLimite", " this.NUCHAVE = ? AND this.TABELA IN ('TGFCAB','TGFITE')", new Object[] { nuNota }));
            for (Iterator ite = liberacoes.iterator(); ite.hasNext();) {
                DynamicVO liberacaoVO = (DynamicVO) ite.next();
                int evento = liberacaoVO.asInt("EVENTO");
                
                if ("S".equals(liberacaoVO.asString("REPROVADO"))) {     
                    throw (LiberacaoPendenteException) SKError.registry(TSLevel.ERROR, "CORE_E03067", new LiberacaoPendenteException(String.format("Pedido/Nota %s, com solicitação de liberação reprovada:\n%d - %s", nuNota.toString(), evento, EventosLiberacao.getDescricao(evento, jdbc))));
                }
                if(liberacaoVO.asTimestamp("DHLIB") == null) {    
                    throw (LiberacaoPendenteException)SKError.registry(TSLevel.ERROR,"CORE_E03068",new LiberacaoPendenteException(String.format("Pedido/Nota %s com solicitação de liberação pendente:\n%d - %s", nuNota.toString(), evento, EventosLiberacao.getDescricao(evento, jdbc))));
                }
                else if(liberacaoVO.asDouble("VLRATUAL") > liberacaoVO.asDouble("VLRLIBERADO")) {
                    throw (LiberacaoPendenteException) SKError.registry(TSLevel.ERROR, "CORE_E03069", new LiberacaoPendenteException(String.format("Pedido/Nota %s com solicitação de liberação com valor liberado inferior ao valor solicitado.\nEvento: %d - %s \nValor solicitado: %.2f\nValor liberado: %.2f", nuNota.toString(), evento, EventosLiberacao.getDescricao(evento, jdbc), liberacaoVO.asDouble("VLRATUAL"), liberacaoVO.asDouble("VLRLIBERADO"))));
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Notifies approvers keyed by user code. A non-zero key gets each request grouped by that
     * user's e-mail and SMS permissions. Every key gets mobile pushes. SMS and then e-mail are
     * sent from the grouped maps. A user with no SMS contact or no e-mail address raises an
     * exception that stops the remaining sends.
     */
    public static void enviarNotificacoes(HashMap<BigDecimal, ArrayList<DynamicVO>> liberadores, JdbcWrapper jdbc) throws Exception {
        HashMap<BigDecimal, ArrayList<DynamicVO>> libEmail = new HashMap<BigDecimal, ArrayList<DynamicVO>>();
        HashMap<BigDecimal, ArrayList<DynamicVO>> libSms = new HashMap<BigDecimal, ArrayList<DynamicVO>>();
        
    	//Buscar a configuração dos usuários para decidir a forma de notificar o liberador
        for (BigDecimal codUsuLib : liberadores.keySet()) {
        	int perm;
    		// Key zero means no specific approver, so no e-mail or SMS is grouped for it. It is
    		// handled only by the push branch below.
    		if (BigDecimalUtil.getValueOrZero(codUsuLib).intValue()!= 0) {
    			for (DynamicVO solLibVO : liberadores.get(codUsuLib)) {
    	            perm = permissaoEvento(jdbc, codUsuLib, solLibVO.asBigDecimal("EVENTO"));
    	            if ((perm & PERMISSAO_EMAIL) != 0) {
    	                ArrayList<DynamicVO> vosPorLib = libEmail.get(codUsuLib);
    	                if (vosPorLib == null) {
    	                    vosPorLib = new ArrayList<DynamicVO>();
    	                    libEmail.put(codUsuLib, vosPorLib);
    	                }
    	                
    	                vosPorLib.add(solLibVO);
    	            }
    	
    	            if ((perm & PERMISSAO_SMS) != 0) {
    	                ArrayList<DynamicVO> vosPorLib = libSms.get(codUsuLib);
    	                if (vosPorLib == null) {
    	                    vosPorLib = new ArrayList<DynamicVO>();
    	                    libSms.put(codUsuLib, vosPorLib);
    	                }
    	                
    	                vosPorLib.add(solLibVO);
    	            }
    	        }
    		}
			//Notificação push: ao liberador informado ou, sem liberador, aos usuários com limite para o evento
			try {
	    		// Push failures are printed and swallowed. A failure ends the pushes for this
	    		// key's remaining requests but does not stop other keys, SMS or e-mail.
	    		String title = "Nova Solicitação de Liberação";
	    		for (DynamicVO solLibVO : liberadores.get(codUsuLib)) {
	    			BigDecimal evento = solLibVO.asBigDecimal("EVENTO");
	    			String descrevento = JapeFactory.dao("ViewEventoLiberacao").findByPK(new Object[] { evento }).asString("DESCRICAO");
	    			String nomeUsu = JapeFactory.dao("Usuario").findByPK(new Object[] { solLibVO.asBigDecimal("CODUSUSOLICIT") }).asString("NOMEUSU");
	    			String body = nomeUsu + " solicitou \"" + descrevento +  "\"";

	    			Map<String, String> parameters = new HashMap<String, String>();
	    			parameters.put("nuChave", String.valueOf(solLibVO.asBigDecimal("NUCHAVE")));
	    			parameters.put("evento", String.valueOf(evento));
	    			parameters.put("tabela", solLibVO.asString("TABELA"));
	    			
					// A known approver gets the push directly. For key zero the recipients are
					// looked up from the limit table instead.
					if(BigDecimalUtil.getValueOrZero(codUsuLib).intValue()!= 0) {
						MobileMiddleware.sendPush(
		    				ApplicationProfileManager.getInstance().isJivaW() ? "20506" : "30745",
		    				codUsuLib,
		    				title,
		    				body,
		    				parameters
		    			);
					}else {
						ArrayList<BigDecimal> liberadoresPush = new ArrayList<BigDecimal>();
						JapeWrapper usuarioDAO = JapeFactory.dao("Usuario");
						BigDecimal vlrTotal = solLibVO.asBigDecimalOrZero("VLRTOTAL");
						// Selects users whose access date has not expired and who hold a TSILIM
						// limit for the event covering the request. That means a "P" limit at
						// least the request's percentage, a non-negative "V" limit at least the
						// current value, or a negative "V" limit below it.
						String query = "(DTLIMACESSO IS NULL OR DTLIMACESSO >= ?) AND EXISTS ("
							+ "SELECT 1 FROM TSILIM LIM WHERE LIM.CODUSU = this.CODUSU"
							+ " AND LIM.EVENTO = ?"
							+ " AND (("
									+ "LIM.TIPOEVENTO = 'P'"
									+ " AND LIM.LIMITE >= 0"
									+ " AND LIM.LIMITE >= ?)"
								+ " OR ("
									+ "LIM.TIPOEVENTO = 'V'"
									+ " AND LIM.LIMITE >= 0"
									+ " AND LIM.LIMITE >= ?)"
								+ " OR ("
									+ "LIM.TIPOEVENTO = 'V'"
									+ " AND LIM.LIMITE < 0"
									+ " AND LIM.LIMITE < ?)"
								+ ")"
							+ ")";
						
						// The percentage argument is current / total * 100. Example: current 300
						// and total 1200 give 25, so a "P" limit of 30 qualifies. A "V" limit of
						// 250 does not, since 250 < 300. A zero total passes 0.
						Collection<DynamicVO> dynamicVOs = usuarioDAO.find(query, new Object[] {
								TimeUtils.getNow(),
								evento,
								BigDecimal.ZERO.compareTo(vlrTotal) == 0 ? Integer.valueOf(0) : solLibVO.asBigDecimalOrZero("VLRATUAL").divide(vlrTotal, BigDecimalUtil.MATH_CTX).multiply(new BigDecimal(100)),
								solLibVO.asBigDecimalOrZero("VLRATUAL"),
								solLibVO.asBigDecimalOrZero("VLRATUAL")
						});
	
						for (Iterator<DynamicVO> it = dynamicVOs.iterator(); it.hasNext();) {
							DynamicVO vo = it.next();
							
							liberadoresPush.add(vo.asBigDecimal("CODUSU"));
						}
						
						MobileMiddleware.sendPush(
							ApplicationProfileManager.getInstance().isJivaW() ? "20506" : "30745",
							liberadoresPush,
							title,
							body,
							parameters
						);						
					}
	    		}		    			
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        //Enviar sms
        EntityFacade dwfEntity = EntityFacadeFactory.getDWFFacade();
        // SMS needs an MSDDestinatario row with a mobile number for the user. Its absence raises
        // CORE_E03070, which is not a FinderException, so it leaves the method before any e-mail
        // is sent.
        for (BigDecimal codUsuLib : libSms.keySet()) {
            try {
                FinderWrapper finder = new FinderWrapper("MSDDestinatario", "this.CODUSU = ? and this.CELULAR IS NOT NULL", new Object[] { codUsuLib });
                Collection<DynamicVO> c = dwfEntity.findByDynamicFinderAsVO(finder);
                BigDecimal codContato = null;
                DynamicVO usuarioVO = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsuLib });
                if (!c.isEmpty()) {
                    DynamicVO destVO = c.iterator().next();
                    codContato = destVO.asBigDecimal("CODCON");
                }
    
                if (codContato == null) {
                    throw (Exception) SKError.registry(TSLevel.ERROR,"CORE_E03070",new Exception(String.format("Não é possível enviar a notificação com as solicitações de liberação pois o liberador \"%d - %s\" não está cadastrado como destinatário de SMS.\nVerifique se está cadastrado na tela de Destinatários e preencha o campo \"Celular\".",codUsuLib.intValue() ,usuarioVO.asString("NOMEUSU"))));
                }
    
                // The queued SMS carries this fixed text, not the list of requests.
                enviaSMS(codContato, "meldaria.notify.lib");
            } catch (FinderException e) {
                //não faz nada
            }
        }
        
        //Enviar e-mail
        for (BigDecimal codUsuLib : libEmail.keySet()) {
            try {

                // The user's EMAILSOLLIB address is preferred. The first MSDDestinatario e-mail is
                // the fallback, looked up per SMTP group.
                DynamicVO usuarioVO = (DynamicVO) dwfEntity.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsuLib });
                String emailSolLiberacao = usuarioVO.asString("EMAILSOLLIB");
                
                // Requests are split by the SMTP code of the company behind each nota or financial
                // record, and one e-mail is sent per group.
                Map<BigDecimal, ArrayList<DynamicVO>> eventosPorSmtp = agruparPorSmtp(libEmail.get(codUsuLib));

                for (Map.Entry<BigDecimal, ArrayList<DynamicVO>> entry : eventosPorSmtp.entrySet()) {
                	// Zero stands for a company without an SMTP code and is sent as a null
                	// codSmtp.
                	BigDecimal codSmtp = BigDecimal.ZERO.equals(entry.getKey()) ? null : entry.getKey();
                	
                	// Each message lists only the requests of its own SMTP group.
                	String msg = montarMensagemNotificacao(jdbc, entry.getValue(), codUsuLib);
                
	                if(StringUtils.getEmptyAsNull(emailSolLiberacao) == null) {
	                    FinderWrapper finder = new FinderWrapper("MSDDestinatario", "this.CODUSU = ? and this.EMAIL IS NOT NULL", new Object[] { codUsuLib });
	                    Collection<DynamicVO> c = dwfEntity.findByDynamicFinderAsVO(finder);
	                    if (!c.isEmpty()) {
	                        DynamicVO destVO = c.iterator().next();
	                        emailSolLiberacao = destVO.asString("EMAIL");
	                    }
	                }
	
	                if(StringUtils.getEmptyAsNull(emailSolLiberacao) == null) {
	                    throw (Exception)SKError.registry(TSLevel.ERROR,"CORE_E03071",new Exception(String.format("Não é possível enviar a notificação com as solicitações de liberação pois o liberador \"%d - %s\" não possui e-mail cadastrado.\nVerifique se está cadastrado na tela de Destinatários e preencha o campo \"E-mail\".",codUsuLib.intValue() ,usuarioVO.asString("NOMEUSU"))));
	                }
	                
	                String complementoTitulo = "";
	                ArrayList<DynamicVO> listEvents = entry != null ? entry.getValue() : null;
	                // The title gets a suffix only when the group holds exactly one request and
	                // that request's event is 79.
	                if(listEvents != null && listEvents.size() == 1) {
	                	DynamicVO libLimVO = listEvents.get(0);
	                	if(libLimVO != null) {
	                		BigDecimal evento = libLimVO.asBigDecimal("EVENTO");
	                		if(BigDecimalUtil.getValueOrZero(evento).intValue() == 79) {
	                			complementoTitulo = " - Fechamento Contábil/Fiscal";
	                		}
	                	}
	                }
	                
	                enviaEmail(emailSolLiberacao, "Meldaria-W - Solicitação de liberações" + complementoTitulo, msg, codSmtp);
                }
            } catch (FinderException e) {
                //não faz nada
            }
        }
    }
    
    /**
     * E-mails the approver about a budget transfer. Type "I" needs e-mail permission on any mapped
     * event. Other types need it on their own mapped event, and unmapped types return at once.
     * Names and addresses of requester and approver come from TSIUSU. Nothing is sent when the
     * approver has no EMAILSOLLIB.
     */
    public static void enviarEmailLibOrcamento(DynamicVO transferenciaVO) throws Exception {
		JdbcWrapper jdbc = null;
		String tipo = transferenciaVO.asString("TIPO");
		
		if("I".equals(tipo)) {
			boolean temPermicao = false;
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			for (BigDecimal codEvento : eventoPorTipoTransferencia.values()) {
				// The check stops at the first mapped event with the e-mail bit. HashMap iteration
				// gives no fixed order, which does not change the result.
				if((permissaoEvento(jdbc, transferenciaVO.asBigDecimal("CODUSULIB"), codEvento) & PERMISSAO_EMAIL) == 1) {
					temPermicao = true;
					break;
				}
			}
			
			if(!temPermicao) {
				return;
			}
			
		} else {
			BigDecimal codEvento = eventoPorTipoTransferencia.get(tipo);

			if (codEvento == null) {
				return;
			}

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			if ((permissaoEvento(jdbc, transferenciaVO.asBigDecimal("CODUSULIB"), codEvento) & PERMISSAO_EMAIL) == 0) {
				return;
			}
		}
		        
        // CODUSU is the requester and CODUSULIB the approver. One query returns both users' rows.
        BigDecimal codUsuRemetente = transferenciaVO.asBigDecimal("CODUSU");
        BigDecimal codUsuDestinatario = transferenciaVO.asBigDecimal("CODUSULIB");
        
        NativeSql queDadosEmail = new NativeSql(jdbc);
        queDadosEmail.appendSql("SELECT CODUSU ");
        queDadosEmail.appendSql(", NOMEUSU ");
        queDadosEmail.appendSql(", EMAIL ");
        queDadosEmail.appendSql(", EMAILSOLLIB ");
        queDadosEmail.appendSql("FROM TSIUSU ");
        queDadosEmail.appendSql("WHERE CODUSU IN (:REMETENTE, :DESTINATARIO) ");
        queDadosEmail.setNamedParameter("REMETENTE",codUsuRemetente);
        queDadosEmail.setNamedParameter("DESTINATARIO", codUsuDestinatario);
        
        ResultSet rs = null;
        DadosEmail dadosEmail = new DadosEmail();
        try {
            rs = queDadosEmail.executeQuery();
            while(rs.next()) {
                // Rows are told apart by matching the approver's code. If requester and approver
                // are the same user, the single row fills only the approver's fields and the
                // requester name stays null.
                if (codUsuDestinatario.equals(rs.getBigDecimal("CODUSU"))) {
                    dadosEmail.nomeDestinatario = StringUtils.isNotEmpty(rs.getString("NOMEUSU")) ? rs.getString("NOMEUSU").trim() : null;
                    dadosEmail.emailDestinatario = StringUtils.isNotEmpty(rs.getString("EMAILSOLLIB")) ? rs.getString("EMAILSOLLIB").trim() : null;
                } else {
                    dadosEmail.nomeRemetente = StringUtils.isNotEmpty(rs.getString("NOMEUSU")) ? rs.getString("NOMEUSU").trim() : null;
                    dadosEmail.emailRemetente = StringUtils.isNotEmpty(rs.getString("EMAIL")) ? rs.getString("EMAIL").trim() : null; 
                }
            }
            
        } finally {
            // The JDBC session is closed right after the query. The lookups below use the entity
            // facade instead.
            JdbcWrapper.closeSession(jdbc);
        }
        
        // Only EMAILSOLLIB is read for the approver, with no fallback. An empty one means no
        // e-mail.
        if (StringUtils.isEmpty(dadosEmail.emailDestinatario)) {
            return;
        }
        
        dadosEmail.appendTitulo("Solicitação de Liberação - Número: ");
        // The title shows the nota number with its operation description, or the financial number
        // when NUNOTA is zero.
        if(transferenciaVO.asInt("NUNOTA") != 0) {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { transferenciaVO.asBigDecimal("NUNOTA") });
            dadosEmail.appendTitulo(transferenciaVO.asInt("NUNOTA")).appendTitulo(" ").appendTitulo(cabVO.asString("TipoOperacao.DESCROPER"));
        } else {
            dadosEmail.appendTitulo(transferenciaVO.asInt("NUFIN"));
        }
        
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        dadosEmail.appendMsg("Data: ").appendMsg(df.format(transferenciaVO.asTimestamp("DTALTER"))).newLine();
        // Each optional line appears only when its source field is non-zero or non-empty. The
        // razão social is added only when it differs from the partner name.
        if (transferenciaVO.asDouble("VALOR") != 0) {
        	dadosEmail.appendMsg("Valor Solicitado: ").appendMsg(BigDecimalUtil.formatCurrency(transferenciaVO.asBigDecimal("VALOR"), 2)).newLine();
        }
        if (transferenciaVO.asInt("CODPARC") != 0) {
            DynamicVO parceiroVO = transferenciaVO.asDymamicVO("Parceiro");
            dadosEmail.appendMsg("Parceiro: ").appendMsg(parceiroVO.asBigDecimal("CODPARC"))
                .appendMsg(" - ").appendMsg(parceiroVO.asString("NOMEPARC"));
            if (StringUtils.isNotEmpty(parceiroVO.asString("RAZAOSOCIAL"))
                    && !parceiroVO.asString("NOMEPARC").equals(parceiroVO.asString("RAZAOSOCIAL"))) {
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
        
        enviaEmail(dadosEmail);
    }

    /**
     * Holds the sender and recipient of the budget e-mail and builds the title and body through
     * chained append calls. newLine adds "\n" to the body only, never to the title.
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
     * Copies the approver, description, current value and released value from the stored VO into
     * the request.
     */
    private static void atualizaLiberacaoFromVO(LiberacaoSolicitada liberacao, DynamicVO liberacaoVO) {
        liberacao.setLiberador(liberacaoVO.asBigDecimal("CODUSULIB"));
        liberacao.setDescricao(liberacaoVO.asString("OBSERVACAO"));
        liberacao.setVlrAtual(liberacaoVO.asBigDecimal("VLRATUAL"));
        liberacao.setVlrLiberado(liberacaoVO.asBigDecimal("VLRLIBERADO"));
    }


    /**
     * Records a new current value on an already released row. The first change takes the one-time
     * snapshot of the previous value and percentage, exactly as inserirSolicitacao does. Example:
     * stored 300 of 1200 becomes VLRANTERIOR 300 and PERCANTERIOR 25.00. The entity is saved only
     * when the value actually differs.
     */
    private static void atualizaVlrAtualFromLiberacao(LiberacaoSolicitada liberacao) throws Exception{
        PersistentLocalEntity liberacaoEntity = buscaTSILIB(liberacao.getChave(), liberacao.getTabela(), liberacao.getEvento(), liberacao.getSequencia());
        if (liberacaoEntity != null) {
            DynamicVO liberacaoVO = ((DynamicVO) liberacaoEntity.getValueObject()).wrapInterface(LiberacaoLimiteVO.class);
            if (liberacaoVO != null) {
                if(liberacaoVO.asTimestamp("DHLIB") != null) {
                    if (liberacaoVO.asDouble("VLRATUAL") != BigDecimalUtil.getValueOrZero(liberacao.getVlrAtual()).doubleValue()) {
                        if ((liberacaoVO.asDouble("VLRANTERIOR") == 0) && (liberacaoVO.asDouble("PERCANTERIOR") == 0)) {
                            if (liberacaoVO.asDouble("VLRTOTAL") == 0) {
                                liberacaoVO.setProperty("PERCANTERIOR", BigDecimal.ZERO);
                            }
                            else {
                                liberacaoVO.setProperty("PERCANTERIOR", BigDecimalUtil.getRounded(liberacaoVO.asBigDecimalOrZero("VLRATUAL").divide(liberacaoVO.asBigDecimalOrZero("VLRTOTAL"), BigDecimalUtil.MATH_CTX).multiply(BigDecimalUtil.CEM_VALUE), 2));
                            }
                            liberacaoVO.setProperty("VLRANTERIOR", liberacaoVO.asBigDecimal("VLRATUAL"));
                        }
                        
                        liberacaoVO.setProperty("VLRATUAL", BigDecimalUtil.getRounded(liberacao.getVlrAtual(), 2));
                        liberacaoVO.setProperty("VLRTOTAL", BigDecimalUtil.getRounded(liberacao.getVlrTotal(), 2));
                        liberacaoEntity.setValueObject((EntityVO) liberacaoVO);
                    }
                } 
            }
        }
    }
    
    /**
     * Opens the next cascade level after an approval, but only when no row for the key is still
     * pending or rejected, so repeated calls do not duplicate levels. New rows are built by
     * reusing liberacaoVO as a template, which changes the caller's VO. Approvers marked for
     * e-mail are notified at the end.
     */
    public static void inserirLiberacaoCascata(EntityFacade dwfEntityFacade, JdbcWrapper jdbc, DynamicVO liberacaoVO) throws Exception {
        String where = "this.NUCHAVE = ? AND this.EVENTO = ? AND this.TABELA = ? AND this.SEQUENCIA = ? AND (this.DHLIB IS NULL OR this.REPROVADO = 'S')";
        Object[] params = { liberacaoVO.asBigDecimal("NUCHAVE"), liberacaoVO.asBigDecimal("EVENTO"), liberacaoVO.asString("TABELA"), liberacaoVO.asBigDecimal("SEQUENCIA") };
        Collection liberacoesPendentes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("LiberacaoLimite", where, params));
        if (liberacoesPendentes.isEmpty()) {
            BigDecimal codCencus = liberacaoVO.asBigDecimalOrZero("CODCENCUS");

            int[] maskCentroResultado = MGEUtils.getMascaraPorParametro("mge.mascara.centroresultado");
            NativeSql sqlLibCascata = new NativeSql(jdbc);

            sqlLibCascata.loadSql(LiberacaoAlcadaHelper.class, "LiberacaoAlcadaHelper_queLibCascata.sql");
            
            sqlLibCascata.setNamedParameter("CODTIPOPER", liberacaoVO.asBigDecimal("CODTIPOPER"));
            sqlLibCascata.setNamedParameter("EVENTO", liberacaoVO.asBigDecimal("EVENTO"));
            // The query asks for levels after the stored order. Example: a stored ORDEM of 2 binds
            // 3, and a null ORDEM binds 1.
            sqlLibCascata.setNamedParameter("ORDEM", liberacaoVO.asBigDecimalOrZero("ORDEM").add(BigDecimal.ONE));

            // For events outside eventosUnitarios, the VLRATUAL part of the SQL is activated and
            // bound to the current value.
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

            HashMap<BigDecimal, ArrayList<DynamicVO>> liberadores = new HashMap<BigDecimal, ArrayList<DynamicVO>>();                                                     
            while (rsLibCascata.next()) {
                // The first row's ORDEM fixes the level to open. Only rows with that same order
                // create new requests.
                if (ordem == null) {
                    ordem = BigDecimalUtil.getValueOrZero(rsLibCascata.getBigDecimal("ORDEM"));
                }
                    
                if (ordem.intValue() == rsLibCascata.getInt("ORDEM")) {
                    BigDecimal codUsuLiberador = rsLibCascata.getBigDecimal("CODUSULIB");

                    // Clearing the key and the references lets the same VO serve as the template
                    // for each new row instead of pointing at the approved one.
                    liberacaoVO.setPrimaryKey(null);
                    liberacaoVO.clearReferences();

                    // Each new row gets the next free SEQCASCATA, recomputed per row, so parallel
                    // approvers of one level get consecutive sequences.
                    liberacaoVO.setProperty("SEQCASCATA", getProximaSequenciaCascata(jdbc, liberacaoVO.asBigDecimal("NUCHAVE"), liberacaoVO.asBigDecimal("EVENTO"), liberacaoVO.asBigDecimal("SEQUENCIA"), liberacaoVO.asString("TABELA")));

                    liberacaoVO.setProperty("CODUSULIB", codUsuLiberador);

                    liberacaoVO.setProperty("ORDEM", ordem);

                    liberacaoVO.setProperty("OBSLIB", null);

                    liberacaoVO.setProperty("DHLIB", null);

                    liberacaoVO.setProperty("VLRLIBERADO", BigDecimal.ZERO);
                    liberacaoVO.setProperty("DHSOLICIT", now);
                    
                    Boolean liberaUnicaVez = MGECoreParameter.getParameterAsBoolean("mgecom.libera.nota.unica.vez.cascata");
                    // With the single-release parameter on, an approver who already has any row
                    // for this nota, table and event gets the new row released at once with that
                    // row's value. Setting ordem to null skips the notification and lets the next
                    // result row set a new level. Example: level 2 auto-released, so a following
                    // level 3 row is opened in the same pass.
                    if (liberaUnicaVez){
                    	
                    	Object[] paramsLiberacao = { liberacaoVO.asBigDecimal("NUCHAVE"), liberacaoVO.asString("TABELA"), liberacaoVO.asBigDecimal("EVENTO"), codUsuLiberador };
                    	FinderWrapper finderLiberacao = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? and this.TABELA = ? and this.EVENTO = ? and this.CODUSULIB = ?", paramsLiberacao);
                    	Collection<DynamicVO> c = dwfEntityFacade.findByDynamicFinderAsVO(finderLiberacao);
                    	if (!c.isEmpty()){
                    		DynamicVO libAntVO = c.iterator().next();
                    		liberacaoVO.setProperty("DHLIB", now);
                    		liberacaoVO.setProperty("VLRLIBERADO", libAntVO.asBigDecimalOrZero("VLRLIBERADO"));
                    		ordem = null;
                    	}
                    }
                    
                    dwfEntityFacade.createEntity("LiberacaoLimite", (EntityVO) liberacaoVO);
                    // Only rows still pending and marked ENVIAREMAIL "S" are collected for
                    // notification.
                    if (ordem != null && "S".equals(rsLibCascata.getString("ENVIAREMAIL"))) {
                        ArrayList<DynamicVO> vosPorLib = liberadores.get(codUsuLiberador);
                        if (vosPorLib == null) {
                            vosPorLib = new ArrayList<DynamicVO>();
                            liberadores.put(codUsuLiberador, vosPorLib);
                        }
                        vosPorLib.add(liberacaoVO);
                    }
                }
            }        
            
            // An empty map sends nothing.
            enviarNotificacoes(liberadores, jdbc);
        }
    }

    /**
     * @return a maior sequência de cascata existente (zero se não existir) + 1
     */
    private static BigDecimal getProximaSequenciaCascata(JdbcWrapper jdbc, BigDecimal nuChave, BigDecimal evento, BigDecimal sequencia, String tabela) throws Exception {
        // Example: stored sequences 1 and 2 give 3. No rows, or a null maximum, give 1.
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

    /**
     * One cascade row. The order is the level, and the band is in currency units, already
     * converted from percentages for type "P".
     */
    private static class LiberacaoCascata {
        int ordem;
        double vlrMinimo;
        double vlrMaximo;
        int codUsuLib;
    }

    /**
     * Returns <resultado> with <periodo> and <ano>, each pre-filled with zeros so a null goal or a
     * skipped year still yields every attribute. Budget parts come from the forecast SQL,
     * commitments and pending confirmations from their own SQL, and the realized amount from
     * calculaRealizadoMeta. Missing filter attributes in params are bound as zero.
     */
    public static Element montaResultadoOrcamentoMeta(JdbcWrapper jdbc, BigDecimal codMeta, Timestamp dtInicio, Timestamp dtFinal, Boolean calcularAno, Element params) throws Exception {
        Element periodoXML = new Element("periodo");
        XMLUtils.addAttributeElement(periodoXML, "orcado", 0.0d);
        XMLUtils.addAttributeElement(periodoXML, "suplementacao", 0.0d);
        XMLUtils.addAttributeElement(periodoXML, "antecipacao", 0.0d);
        XMLUtils.addAttributeElement(periodoXML, "transferencias", 0.0d);
        XMLUtils.addAttributeElement(periodoXML, "transferenciaDeSaldo", 0.0d);
        XMLUtils.addAttributeElement(periodoXML, "realizado", 0.0d);
        XMLUtils.addAttributeElement(periodoXML, "compromisso", 0.0d);
        XMLUtils.addAttributeElement(periodoXML, "saldo", 0.0d);
        XMLUtils.addAttributeElement(periodoXML, "pendenteDeConfirmacao", 0.0d);

        Element anoXML = new Element("ano");            
        XMLUtils.addAttributeElement(anoXML, "orcado", 0.0d);
        XMLUtils.addAttributeElement(anoXML, "suplementacao", 0.0d);
        XMLUtils.addAttributeElement(anoXML, "antecipacao", 0.0d);
        XMLUtils.addAttributeElement(anoXML, "transferencias", 0.0d);
        XMLUtils.addAttributeElement(anoXML, "transferenciaDeSaldo", 0.0d);
        XMLUtils.addAttributeElement(anoXML, "realizado", 0.0d);
        XMLUtils.addAttributeElement(anoXML, "compromisso", 0.0d);
        XMLUtils.addAttributeElement(anoXML, "saldo", 0.0d);
        XMLUtils.addAttributeElement(anoXML, "pendenteDeConfirmacao", 0.0d);

        if (codMeta != null) {

            NativeSql quePrevisao = new NativeSql(jdbc, LiberacaoAlcadaHelper.class, "LiberacaoAlcadaHelper_quePrev.sql");
            NativeSql queComprometido = new NativeSql(jdbc, LiberacaoAlcadaHelper.class, "LiberacaoAlcadaHelper_queComprom.sql");
            NativeSql quePendente = new NativeSql(jdbc, LiberacaoAlcadaHelper.class, "LiberacaoAlcadaHelper_quePend.sql");

            quePrevisao.setNamedParameter("CODMETA", codMeta);
            quePrevisao.setNamedParameter("DATINI", dtInicio);
            quePrevisao.setNamedParameter("DATFIM", dtFinal);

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

            ResultSet rsetQuePrevPeriodo = quePrevisao.executeQuery();
            ResultSet rsetQueCompromPeriodo = queComprometido.executeQuery();
            ResultSet rsetQuePendPeriodo = quePendente.executeQuery();

            // Budget attributes are overwritten only when the forecast query returns a row.
            if (rsetQuePrevPeriodo.next()) {
                XMLUtils.addAttributeElement(periodoXML, "orcado", rsetQuePrevPeriodo.getBigDecimal("PREVDESP"));
                XMLUtils.addAttributeElement(periodoXML, "suplementacao", rsetQuePrevPeriodo.getBigDecimal("SUPLEMENTODESP"));
                XMLUtils.addAttributeElement(periodoXML, "antecipacao", rsetQuePrevPeriodo.getBigDecimal("ANTECIPDESP"));
                XMLUtils.addAttributeElement(periodoXML, "transferencias", rsetQuePrevPeriodo.getBigDecimal("TRANSFDESP"));
                XMLUtils.addAttributeElement(periodoXML, "transferenciaDeSaldo", rsetQuePrevPeriodo.getBigDecimal("TRANSFSALDODESP"));
            }

            BigDecimal realizadoPeriodo = BigDecimal.ZERO;
            // The realized amount is computed only for a non-zero goal and stored negated.
            if (!codMeta.equals(BigDecimal.ZERO)) {
                realizadoPeriodo = new BigDecimal(-1).multiply(calculaRealizadoMeta(jdbc, codMeta, dtInicio, dtFinal, params));
                XMLUtils.addAttributeElement(periodoXML, "realizado", realizadoPeriodo);
            }

            BigDecimal compromissoPeriodo = BigDecimal.ZERO;
            if (rsetQueCompromPeriodo.next()) {
                // Commitment and pending amounts are stored negated, with null treated as zero.
                compromissoPeriodo = new BigDecimal(-1).multiply(BigDecimalUtil.getValueOrZero(rsetQueCompromPeriodo.getBigDecimal(1)));
                XMLUtils.addAttributeElement(periodoXML, "compromisso", compromissoPeriodo);
            }

            if (rsetQuePendPeriodo.next()) {
                BigDecimal pendentePeriodo = new BigDecimal(-1).multiply(BigDecimalUtil.getValueOrZero(rsetQuePendPeriodo.getBigDecimal(1)));
                XMLUtils.addAttributeElement(periodoXML, "pendenteDeConfirmacao", pendentePeriodo);
            }

            BigDecimal saldoPeriodo = BigDecimal.ZERO;
            // Balance = forecast + supplement + anticipation + transfers + balance transfers −
            // |realized| − |commitment|. Example: 1000 + 200 with realized 300 and commitment 100
            // gives 800. Pending amounts are not subtracted.
            saldoPeriodo = saldoPeriodo.add(BigDecimalUtil.getValueOrZero(rsetQuePrevPeriodo.getBigDecimal("PREVDESP"))).add(BigDecimalUtil.getValueOrZero(rsetQuePrevPeriodo.getBigDecimal("SUPLEMENTODESP"))).add(BigDecimalUtil.getValueOrZero(rsetQuePrevPeriodo.getBigDecimal("ANTECIPDESP"))).add(BigDecimalUtil.getValueOrZero(rsetQuePrevPeriodo.getBigDecimal("TRANSFDESP"))).add(BigDecimalUtil.getValueOrZero(rsetQuePrevPeriodo.getBigDecimal("TRANSFSALDODESP"))).subtract(realizadoPeriodo.abs()).subtract(compromissoPeriodo.abs());
            XMLUtils.addAttributeElement(periodoXML, "saldo", saldoPeriodo);

            rsetQuePrevPeriodo.close();
            rsetQueCompromPeriodo.close();
            rsetQuePendPeriodo.close();

            ResultSet rsetQuePrevAno = null;
            ResultSet rsetQueCompromAno = null;
            ResultSet rsetQuePendAno = null;
            // The same three queries run again over the year of dtInicio, rebinding only DATINI
            // and DATFIM.
            if (calcularAno) {
                GregorianCalendar calendar = new GregorianCalendar();
                calendar.setTimeInMillis(dtInicio.getTime());
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, Calendar.JANUARY);
                calendar.set(Calendar.HOUR, 0);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                Timestamp dtInicioAno = new Timestamp(calendar.getTimeInMillis());

                quePrevisao.setNamedParameter("DATINI", dtInicioAno);
                queComprometido.setNamedParameter("DATINI", dtInicioAno);
                quePendente.setNamedParameter("DATINI", dtInicioAno);

                // The year end is 31 December at 23:59:59.999 of the same year.
                calendar.set(Calendar.DAY_OF_MONTH, 31);
                calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                calendar.set(Calendar.HOUR, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 999);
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

                BigDecimal realizadoAno = BigDecimal.ZERO;
                if (!codMeta.equals(BigDecimal.ZERO)) {
                    // The yearly realized amount uses the same calculation over the yearly range,
                    // negated.
                    realizadoAno = BigDecimal.valueOf(-1L).multiply(calculaRealizadoMeta(jdbc, codMeta, dtInicioAno, dtFinalAno, params));
                    XMLUtils.addAttributeElement(anoXML, "realizado", realizadoAno);
                }

                BigDecimal compromissoAno = BigDecimal.ZERO;
                if (rsetQueCompromAno.next()) {
                    BigDecimal resultado = rsetQueCompromAno.getBigDecimal(1);

                    if (resultado != null) {
                        compromissoAno = BigDecimal.valueOf(-1L).multiply(resultado);
                    }
                    XMLUtils.addAttributeElement(anoXML, "compromisso", compromissoAno);
                }
                if (rsetQuePendAno.next()) {
                    BigDecimal pendente = BigDecimalUtil.getValueOrZero(rsetQuePendAno.getBigDecimal(1));
                    XMLUtils.addAttributeElement(anoXML, "pendenteDeConfirmacao", pendente);
                }

                BigDecimal saldoAno = BigDecimal.ZERO;
                // The yearly balance uses the same formula as the period balance.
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
     * Sums realized expense for the goal in the date range: financial records without
     * apportionment, plus apportioned shares of nota origin and of financial origin, plus matching
     * notas when the goal has requisition operations. A null or zero goal returns zero. The SQL is
     * built once and reshaped by exact text replacement, so the appended fragments must keep their
     * exact text, including spacing.
     */
    private static BigDecimal calculaRealizadoMeta(JdbcWrapper jdbc, BigDecimal codMeta, Timestamp dtInicio, Timestamp dtFinal, Element params) throws Exception {
        BigDecimal realizado = BigDecimal.ZERO;
        if ((codMeta != null) && !codMeta.equals(BigDecimal.ZERO)) {
            DynamicVO configMetaVO = null;
            try {
                configMetaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoMeta", codMeta);
            } catch (InstanceNotFoundException e) {
            }

            boolean temCriterio = false;

            boolean consideraImpostoRetido = MGECoreParameter.getParameterAsBoolean("mge.com.considera.imposto.retido.nota");
            boolean temRequisicao;
            // When all three approval parameters are positive, requisitions are not counted and
            // only non-provisional records are summed.
            boolean temNivelAprovacao = MGECoreParameter.getParameterAsInt("com.aprov.suplementacao.orcamento") > 0 && 
            		MGECoreParameter.getParameterAsInt("com.aprov.antecipacao.orcamento") > 0 && 
            		MGECoreParameter.getParameterAsInt("com.aprov.transferencia.orcamento") > 0; 
            if (temNivelAprovacao) {
            	temRequisicao = false;
            } else  {
	            // Without approval levels, requisitions count when any operation type of the goal
	            // has TIPMOV J or Q.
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
	                temRequisicao = (result != null) && !result.equals(BigDecimal.ZERO);
	            } else temRequisicao = false;
	            
	            rsetTemTopReq.close();
            }

            /* QUERY DO VALOR REALIZADO DO FINANCEIRO*/
            StringBuffer strQueRealFinanceiro = new StringBuffer();
            // With VALORBRUTO "S", each installment is scaled by the nota's gross factor, which
            // includes retained taxes when that parameter is on, and financial tax rows are added.
            // Otherwise installments are summed as stored.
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
            strQueRealFinanceiro.append("FROM  TGFFIN FIN ");
            strQueRealFinanceiro.append("     , TGFTME TME ");

            StringBuilder strQueRealFinanceiroWhere = new StringBuilder();
            // TIPODATA picks the date column: V due date, L movement date, E entry/exit date,
            // anything else negotiation date.
            if (configMetaVO.asString("TIPODATA").equals("V")) {
                strQueRealFinanceiroWhere.append("WHERE FIN.DTVENC BETWEEN :DATINI AND :DATFIM ");
            } else if (configMetaVO.asString("TIPODATA").equals("L")) {
                strQueRealFinanceiroWhere.append("WHERE FIN.DHMOV BETWEEN :DATINI AND :DATFIM ");
            } else if (configMetaVO.asString("TIPODATA").equals("E")) {
                strQueRealFinanceiroWhere.append("WHERE FIN.DTENTSAI BETWEEN :DATINI AND :DATFIM ");
            } else {
                strQueRealFinanceiroWhere.append("WHERE FIN.DTNEG BETWEEN :DATINI AND :DATFIM ");
            }
            strQueRealFinanceiroWhere.append("      AND FIN.CODTIPOPER = TME.CODTIPOPER");
            strQueRealFinanceiroWhere.append("      AND TME.CODMETA = :CODMETA");

            if (configMetaVO != null) {
                // The partner, city, state and seller tables are joined only when the goal
                // configuration uses a field that needs them.
                if (!configMetaVO.asBigDecimalOrZero("REGIAO").equals(BigDecimal.ZERO) || !configMetaVO.asBigDecimalOrZero("CIDADE").equals(BigDecimal.ZERO) || !configMetaVO.asBigDecimalOrZero("UF").equals(BigDecimal.ZERO)
                        || !configMetaVO.asBigDecimalOrZero("PAIS").equals(BigDecimal.ZERO) || !configMetaVO.asBigDecimalOrZero("PERFIL").equals(BigDecimal.ZERO)) {
                    strQueRealFinanceiro.append("      , TGFPAR PAR ");
                    strQueRealFinanceiroWhere.append("      AND FIN.CODPARC = PAR.CODPARC ");
                }
                if (!configMetaVO.asBigDecimalOrZero("UF").equals(BigDecimal.ZERO) || !configMetaVO.asBigDecimalOrZero("PAIS").equals(BigDecimal.ZERO)) {
                    strQueRealFinanceiro.append("      , TSICID CID ");
                    strQueRealFinanceiroWhere.append("      AND PAR.CODCID = CID.CODCID ");
                }
                if (!configMetaVO.asBigDecimalOrZero("PAIS").equals(BigDecimal.ZERO)) {
                    strQueRealFinanceiro.append("      , TSIUFS UFS ");
                    strQueRealFinanceiroWhere.append("      AND CID.UF = UFS.CODUF ");
                }
                if (!configMetaVO.asBigDecimalOrZero("CODGER").equals(BigDecimal.ZERO)) {
                	strQueRealFinanceiro.append("      , TGFVEN VEN");
                	strQueRealFinanceiroWhere.append("      AND FIN.CODVEND = VEN.CODVEND ");
                }
                if (params != null) {
                	// Each optional filter is appended only when the goal configuration enables
                	// that field, as decided by getFiltroOpcional.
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
                
                // The markers bracket the RECDESP and PROVISAO conditions so getRealRequisicao can
                // turn the block into an SQL comment for the nota query.
                strQueRealFinanceiroWhere.append("/*SoFinInit*/");
                strQueRealFinanceiroWhere.append(" AND FIN.RECDESP = -1 ");
                if (temNivelAprovacao) {
                	strQueRealFinanceiroWhere.append(" AND FIN.PROVISAO = 'N' ");
                } else {
                	strQueRealFinanceiroWhere.append(" AND (FIN.PROVISAO = 'N' OR FIN.DHBAIXA IS NULL) ");
                }
                strQueRealFinanceiroWhere.append("/*SoFinEnd*/");
                // The base query leaves out financial records with financial-origin apportionment
                // and those whose nota has nota-origin apportionment. Those are summed by the
                // rewritten queries below, so nothing is counted twice.
                strQueRealFinanceiroWhere.append(" AND NOT EXISTS (SELECT R1.NUFIN FROM TGFRAT R1 WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN) ");
                /* Exclui financeiros de notas com rateio de origem nota */
                strQueRealFinanceiroWhere.append(" AND (FIN.NUNOTA IS NULL OR FIN.NUNOTA NOT IN (SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E')) ");

                if (temCriterio) {
                    strQueRealFinanceiroWhere.append(" AND NOT EXISTS (SELECT 1 FROM TGFCRI C1 ");
                    strQueRealFinanceiroWhere.append("                 WHERE C1.AUTOMATICO = 'S' ");
                    strQueRealFinanceiroWhere.append("                       AND C1.CODNAT = FIN.CODNAT ");
                    strQueRealFinanceiroWhere.append("                       AND C1.CODCENCUS = FIN.CODCENCUS ");
                    strQueRealFinanceiroWhere.append("                       AND C1.CODPROJ = FIN.CODPROJ) ");
                }
                strQueRealFinanceiro.append(strQueRealFinanceiroWhere);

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
                // queRealCAB copies the current text, so the rewriting in getRealRequisicao does
                // not alter the financial query.
                if (temRequisicao) {
                    NativeSql queRealCAB = new NativeSql(jdbc);
                    queRealCAB.appendSql(queRealFinanceiro.getSqlBuf().toString());

                    queRealCAB.setNamedParameter("DATINI", dtInicio);
                    queRealCAB.setNamedParameter("DATFIM", dtFinal);
                    queRealCAB.setNamedParameter("CODMETA", codMeta);

                    realizado = realizado.add(getRealRequisicao(queRealCAB));
                }

                // From here the base query's buffer is edited in place. The sum becomes the
                // apportioned share and the class fields switch to the apportionment row. Example:
                // 1000 apportioned 40% gives 400.
                StringUtils.replaceString("SUM(", "SUM (RAT.PERCRATEIO/100.00* ", queRealFinanceiro.getSqlBuf());
                StringUtils.replaceString("FIN.CODCENCUS", "RAT.CODCENCUS", queRealFinanceiro.getSqlBuf());
                StringUtils.replaceString("FIN.CODNAT", "RAT.CODNAT", queRealFinanceiro.getSqlBuf());
                StringUtils.replaceString("FIN.CODPROJ", "RAT.CODPROJ", queRealFinanceiro.getSqlBuf());

                /* Buscar financeiro que foram rateados por critérios */
                if (temCriterio) {
                    StringUtils.replaceString("FROM  TGFFIN FIN ", "FROM TGFFIN FIN, TGFRAT RAT, TGFCRI CRI", queRealFinanceiro.getSqlBuf());
                    StringUtils.replaceString(
                            "AND NOT EXISTS (SELECT 1 FROM TGFCRI C1 WHERE C1.AUTOMATICO = 'S' AND C1.CODNAT = FIN.CODNAT AND C1.CODCENCUS = FIN.CODCENCUS AND C1.CODPROJ = FIN.CODPROJ)",
                            "AND CRI.AUTOMATICO = 'S' AND CRI.CODNAT = FIN.CODNAT AND CRI.CODCENCUS = FIN.CODCENCUS AND CRI.CODPROJ = FIN.CODPROJ AND CRI.CODCRITERIO = RAT.NUFIN AND RAT.ORIGEM = 'C'",
                            queRealFinanceiro.getSqlBuf());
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
                    // Adds TGFRAT to the FROM clause. The match relies on the two spaces in "FROM
                    // TGFFIN FIN ".
                    StringUtils.replaceString("FROM  TGFFIN FIN ", "FROM TGFFIN FIN, TGFRAT RAT ", queRealFinanceiro.getSqlBuf());
                }

                /* Buscar financeiros que foram rateados pela origem nota */
                StringUtils.replaceString("AND (FIN.NUNOTA IS NULL OR FIN.NUNOTA NOT IN (SELECT R2.NUFIN FROM TGFRAT R2 WHERE R2.ORIGEM = 'E'))", "AND (RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN)", queRealFinanceiro.getSqlBuf());

                // The nota-origin exclusion has been swapped for a join on nota-origin
                // apportionment, so this query sums only those shares.
                ResultSet rsetQueRealFinRateioEstoque = queRealFinanceiro.executeQuery();
                if (rsetQueRealFinRateioEstoque.next()) {
                    realizado = realizado.add(BigDecimalUtil.getValueOrZero(rsetQueRealFinRateioEstoque.getBigDecimal(1)));
                }
                rsetQueRealFinRateioEstoque.close();

                /* Buscar financeiros que foram rateados pela origem financeiro */
                StringUtils.replaceString("AND (RAT.ORIGEM = 'E' AND FIN.NUNOTA = RAT.NUFIN)", "", queRealFinanceiro.getSqlBuf());
                // Now the financial-origin exclusion becomes a join, and the nota-origin condition
                // is removed, so this pass sums financial-origin shares.
                StringUtils.replaceString("AND NOT EXISTS (SELECT R1.NUFIN FROM TGFRAT R1 WHERE R1.ORIGEM = 'F' AND R1.NUFIN = FIN.NUFIN)", "AND (RAT.ORIGEM = 'F' AND FIN.NUFIN = RAT.NUFIN)", queRealFinanceiro.getSqlBuf());
                ResultSet rsetQueRealFinRateioFinanceiro = queRealFinanceiro.executeQuery();
                if (rsetQueRealFinRateioFinanceiro.next()) {
                    realizado = realizado.add(BigDecimalUtil.getValueOrZero(rsetQueRealFinRateioFinanceiro.getBigDecimal(1)));
                }
                rsetQueRealFinRateioFinanceiro.close();

                // Requisition notas are added for the financial-origin pass as well, using the
                // same rewriting.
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
     * Retargets the financial query at notas. It comments out the marked block, reads TGFCAB under
     * the same FIN alias, values notas as VLRNOTA * TME.RECDESP * -1, drops the financial tax
     * subquery and maps fields. The order matters: the tax subquery contains FIN.NUFIN, so it is
     * replaced before FIN.NUFIN becomes FIN.NUNOTA.
     */
    private static BigDecimal getRealRequisicao(NativeSql queRealCAB) throws Exception {
        BigDecimal resultado = BigDecimal.ZERO;
        StringUtils.replaceString("/*SoFinInit*/", "/*SoFinInit ", queRealCAB.getSqlBuf());
        StringUtils.replaceString("/*SoFinEnd*/", " SoFinEnd*/", queRealCAB.getSqlBuf());
        StringUtils.replaceString("TGFFIN", "TGFCAB", queRealCAB.getSqlBuf());
        StringUtils.replaceString("FIN.VLRDESDOB", "VLRNOTA * TME.RECDESP * -1", queRealCAB.getSqlBuf());
        StringUtils.replaceString("(SELECT SUM(VALOR) FROM TGFIMF I WHERE I.NUFIN = FIN.NUFIN AND I.TIPIMP = -1)", "0", queRealCAB.getSqlBuf());
        StringUtils.replaceString("FIN.NUFIN", "FIN.NUNOTA", queRealCAB.getSqlBuf());
        StringUtils.replaceString("FIN.DHMOV", "FIN.DTNEG", queRealCAB.getSqlBuf());
        StringUtils.replaceString("ORIGEM = 'F'", "ORIGEM = 'E'", queRealCAB.getSqlBuf());

        // Counts only released notas (STATUSNOTA 'L') whose operation version has ATUALFIN 0.
        queRealCAB.getSqlBuf().append(" AND EXISTS (SELECT 1 FROM TGFTOP T WHERE T.CODTIPOPER = FIN.CODTIPOPER AND T.DHALTER = FIN.DHTIPOPER AND T.ATUALFIN = 0) ");
        queRealCAB.getSqlBuf().append(" AND FIN.STATUSNOTA = 'L' ");

        ResultSet rsetQueRealCAB = queRealCAB.executeQuery();
        if (rsetQueRealCAB.next()) {
            resultado = BigDecimalUtil.getValueOrZero(rsetQueRealCAB.getBigDecimal(1));
        }
        rsetQueRealCAB.close();
        return resultado;
    }

    /**
     * Returns a filter only when the goal configuration has the field set to non-zero. The first
     * CampoSubstituto row found for the goal and field replaces the default column. Example:
     * EMPRESA enabled, no substitute and value "3" give " AND FIN.CODEMP = 3".
     */
    private static String getFiltroOpcional(String strCampo, String strCondicao, String strConteudo, DynamicVO configMetaVO) throws Exception {
        String filtroOpcional = "";
        if (configMetaVO.containsProperty(strCampo) && configMetaVO.asInt(strCampo) != 0) {
        	Collection<DynamicVO> camposSubstitutos = null;
        	FinderWrapper finderCampoSubstituto = new FinderWrapper("CampoSubstituto", "CODMETA = ? AND CODCAMPO = ?", new Object[] { configMetaVO.asBigDecimal("CODMETA"), strCampo });
        	
        	camposSubstitutos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderCampoSubstituto);
        	
        	if (!camposSubstitutos.isEmpty()) {
        		for (DynamicVO campoSubstitutoVO : camposSubstitutos) {
        			if (filtroOpcional == "") {
        				filtroOpcional = " AND " + campoSubstitutoVO.asString("CAMPOSUBSTITUTO") + " = " + strConteudo;
        			}
        		}
        	} else {
        		filtroOpcional = strCondicao + strConteudo;
        	}
        }
        return filtroOpcional;
    }

    /**
     * Checked exception raised by validarLiberacoesPendentes for rejected, pending or
     * under-released requests.
     */
    @SuppressWarnings("serial")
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

    /**
     * Remove as liberações ainda não liberadas (sem DHLIB) da chave e tabela informadas.
     */
    public static void removeSolicitacoesPendentes(BigDecimal chave, String nomeTabela) throws Exception {
        // Deletes every unreleased row of the key and table, for any event and sequência. Unlike
        // removeSolicitacoesNaoLiberadas, rows with an approver note are also removed. nomeTabela
        // must be upper case.
        FinderWrapper delCriteria = new FinderWrapper("LiberacaoLimite", "this.NUCHAVE = ? and upper(this.TABELA) = ? and this.DHLIB is null");
        delCriteria.setFinderArguments(new Object[] { chave, nomeTabela });
        EntityFacadeFactory.getDWFFacade().removeByCriteria(delCriteria);
    }

    /**
     * Agrupa a lista de eventos pelo servidor SMTP da empresa da nota ou do financeiro de cada evento.
     */
    private static Map<BigDecimal, ArrayList<DynamicVO>> agruparPorSmtp(ArrayList<DynamicVO> eventos) throws Exception {
    	// TGFFIN requests read the financial record and every other table reads the nota, then the
    	// company's CODSMTP, zero when empty, becomes the group key. Missing records raise the
    	// facade's lookup exception. Groups come from a HashMap, so their order is not fixed.
    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    	Map<BigDecimal, ArrayList<DynamicVO>> eventosPorSmtp = new HashMap<BigDecimal, ArrayList<DynamicVO>>();
    	BigDecimal nuChave;
    	String tabela;
    	String entityName = null;
    	
    	for (DynamicVO eventoVO : eventos) {
    		
    		nuChave = eventoVO.asBigDecimal("NUCHAVE");
    		tabela = eventoVO.asString("TABELA");
    		if ("TGFFIN".equals(tabela)) {
    			entityName = "Financeiro";
    		} else {
    			entityName = "CabecalhoNota";
    		}

    		DynamicVO cabFinVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, nuChave);
    		DynamicVO empresaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", cabFinVO.asBigDecimal("CODEMP"));
    		
    		BigDecimal codSmtp = empresaVO.asBigDecimalOrZero("CODSMTP");
        	if (!eventosPorSmtp.containsKey(codSmtp)) {
				eventosPorSmtp.put(codSmtp, new ArrayList<DynamicVO>());
			}
			eventosPorSmtp.get(codSmtp).add(eventoVO);

		}

    	return eventosPorSmtp;
	}
}
