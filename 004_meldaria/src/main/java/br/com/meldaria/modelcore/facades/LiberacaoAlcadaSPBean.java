/*
 * Serves requests on release rows stored as LiberacaoLimite, each holding a liberator (CODUSULIB),
 * a release time (DHLIB) and current, previous and released values. Every public method opens a
 * JapeSession, reads its parameters from the XML request body, works through the DWF entity facade
 * and closes the session in its finally block. getLiberacoesPendentes and notificarLiberadores
 * only read rows. editarLiberacoes, liberarEvento, liberarEventoNotas and excluiLiberacoes change
 * rows, and on any exception they mark the container transaction rollback-only through
 * throwsMGEModelExceptionRollingBack, so a failure midway undoes earlier writes of the same call.
 * Rows that need a liberator's attention are grouped per liberator and passed to
 * LiberacaoAlcadaHelper.enviarNotificacoes. The rollback path relies on the container calling
 * setSessionContext before any business method.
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
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class LiberacaoAlcadaSPBean implements SessionBean {

    /**
     * Container-supplied context, set in setSessionContext and used only to mark the transaction
     * rollback-only when a modifying method fails.
     */
    private SessionContext ctx;

    /**
     * Token appended to the permission query just before each adicionaCriterioCentralCertificacao
     * call, which substitutes " AND " plus the user's central certification filter, or an empty
     * string when the user has no rule.
     */
    private static String CHAVE_WHERE_CERTIFICACAO = "${WHERE_CENTRAL_CERTIFICACAO}";

    /**
     * Value each CASE column in editarLiberacoes yields when the user may act on that part of the
     * note; any other value, such as 0, counts as a restriction.
     */
    private static int SIM = 1;

    /**
     * Lists the releases of note nuNota that still need action: rows with no DHLIB, or rows whose
     * VLRANTERIOR is non-zero and differs from VLRATUAL. For example, a row released earlier with
     * VLRANTERIOR 800 and VLRATUAL now 1000 is listed again. Each row becomes a
     * LiberacaoSolicitada, and the helper renders them all as XML into the response body. The
     * method only reads, so a failure is rethrown without marking rollback.
     */
    public void getLiberacoesPendentes(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(params, "nuNota");
            Collection liberacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ViewLiberacaoLimite", "this.NUNOTA = ? AND (this.DHLIB IS NULL OR (this.VLRANTERIOR<>0 AND this.VLRANTERIOR<>this.VLRATUAL))", new Object[] { nuNota }), LiberacaoLimiteVO.class);
            Collection<LiberacaoSolicitada> liberacoesToResult = new ArrayList<LiberacaoSolicitada>();
            Iterator ite = liberacoes.iterator();
            while (ite.hasNext()) {
                LiberacaoLimiteVO liberacaoVO = (LiberacaoLimiteVO) ite.next();
                LiberacaoSolicitada liberacao = buildLiberacaoSolicitadaFromVO(liberacaoVO);
                liberacoesToResult.add(liberacao);
            }
            ctx.getBodyElement().addContent(LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(liberacoesToResult));
        } catch (Exception e) {
            // Any failure is wrapped as MGEModelException, and the finally block still runs to
            // close the session.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Starts from an empty LiberacaoSolicitada and loads the row into it. A row that sits at a
     * cascade level (sequence non-zero, with null read as 0) is marked so its liberator cannot be
     * edited. A level-0 row keeps whatever loadLiberacaoVO set.
     */
    private LiberacaoSolicitada buildLiberacaoSolicitadaFromVO(LiberacaoLimiteVO libVO) {
        LiberacaoSolicitada liberacao = new LiberacaoSolicitada(null, null, 0, null);
        liberacao.loadLiberacaoVO(libVO);
        if (BigDecimalUtil.getValueOrZero(liberacao.getSequenciaCascata()).intValue() != 0)
            liberacao.setPermiteEditarLiberador(false);
        return liberacao;
    }

    /**
     * Applies client edits to a batch of release rows: new liberator, observation and, optionally,
     * a new current value. Each row is found by its six-part key, with seqMP taken from nucll and
     * 0 when that is absent. It is then checked against the hash the client received earlier and
     * permission-checked when it belongs to a note. After that it is updated in place and, when a
     * notice is due, queued under its new liberator. Stale rows are skipped inside the loop but
     * fail the whole call afterwards.
     */
    public void editarLiberacoes(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            Element liberacoesElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "liberacoes");
            List<?> liberacoes = liberacoesElem.getChildren("liberacao");
            Element liberacaoElement = null;
            HashMap<BigDecimal, ArrayList<DynamicVO>> liberadores = new HashMap<BigDecimal, ArrayList<DynamicVO>>();
            boolean haEventoJaLiberado = false;
            boolean notificar = true;
            boolean validarEventoJaLiberado = true;
            // Both flags default to true when the attribute is missing. When the attribute is
            // present, only the exact value "S" keeps the flag true, so "s" or "N" turns it off.
            if (XMLUtils.getAttributeAsString(liberacoesElem, "notificarLiberadores") != null)
                notificar = ("S".equals(XMLUtils.getAttributeAsString(liberacoesElem, "notificarLiberadores")));
            if (XMLUtils.getAttributeAsString(liberacoesElem, "validarEventoJaLiberado") != null)
                validarEventoJaLiberado = ("S".equals(XMLUtils.getAttributeAsString(liberacoesElem, "validarEventoJaLiberado")));
            for (Iterator<?> iterator = liberacoes.iterator(); iterator.hasNext(); ) {
                liberacaoElement = (Element) iterator.next();
                BigDecimal chave = XMLUtils.getRequiredAttributeAsBigDecimal(liberacaoElement, "chave");
                BigDecimal evento = XMLUtils.getRequiredAttributeAsBigDecimal(liberacaoElement, "evento");
                BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(liberacaoElement, "sequencia");
                BigDecimal seqCascata = XMLUtils.getRequiredAttributeAsBigDecimal(liberacaoElement, "seqCascata");
                String tabela = XMLUtils.getRequiredAttributeAsString(liberacaoElement, "tabela");
                String hashLiberacaoOLD = XMLUtils.getRequiredAttributeAsString(liberacaoElement, "hashLiberacao");
                BigDecimal seqMP = XMLUtils.getAttributeAsBigDecimalOrZero(liberacaoElement, "nucll");
                PersistentLocalEntity entity = dwfEntityFacade.findEntityByPrimaryKey("LiberacaoLimite", new Object[] { chave, tabela, evento, sequencia, seqCascata, seqMP });
                DynamicVO solLibVO = (DynamicVO) entity.getValueObject();
                Timestamp dhLib = solLibVO.asTimestamp("DHLIB");
                String descricao = StringUtils.getNullAsEmpty(solLibVO.asString("OBSERVACAO"));
                String liberador = BigDecimalUtil.getValueOrZero(solLibVO.asBigDecimal("CODUSULIB")).toString();
                BigDecimal valorAtual = BigDecimalUtil.getValueOrZero(solLibVO.asBigDecimal("VLRATUAL"));
                BigDecimal valorLiberado = BigDecimalUtil.getValueOrZero(solLibVO.asBigDecimal("VLRLIBERADO"));
                // Optimistic check: the hash is recomputed from the row's stored liberator,
                // observation, current value and released value, with nulls read as 0 or empty,
                // and compared with the hash the client sent. A change made by someone else since
                // the client read the row makes the two differ.
                String hashLiberacaoNEW = LiberacaoAlcadaHelper.getHashLiberacao(liberador, descricao, valorAtual, valorLiberado);
                // A mismatch counts only when validarEventoJaLiberado is on. The row is then left
                // untouched and the loop carries on; the error is raised once the loop ends, and
                // the rollback discards everything written in the meantime.
                if (!hashLiberacaoOLD.equals(hashLiberacaoNEW) && validarEventoJaLiberado) {
                    haEventoJaLiberado = true;
                    continue;
                }
                // New liberator from the request. Unlike the key attributes it is optional, and
                // the note permission check below is made for this user, not for the logged-in
                // one.
                BigDecimal codUsuLib = XMLUtils.getAttributeAsBigDecimal(liberacaoElement, "liberador");
                // Only note headers and items are permission-checked; for them chave is the note
                // number, bound as NUNOTA in every subquery.
                if ("TGFCAB".equals(tabela) || "TGFITE".equals(tabela)) {
                    // Builds one SELECT FROM DUAL with six CASE WHEN EXISTS columns, one for each
                    // restricted dimension: company, result center, nature, project, partner and
                    // operation type. Each subquery reads the note header under its own alias and
                    // is narrowed by the certification rule for that dimension. A column is
                    // therefore 1 only if the note passes that rule.
                    NativeSql sqlNota = new NativeSql(jdbc);
                    Collection<Object> params = new ArrayList<Object>();
                    sqlNota.appendSql(" SELECT");
                    sqlNota.appendSql(" \tCASE WHEN EXISTS(SELECT CABEMPRESA.CODEMP FROM TGFCAB CABEMPRESA WHERE CABEMPRESA.NUNOTA = :NUNOTA ");
                    // The placeholder must be appended before the call below, which rewrites it
                    // inside the buffer returned by getSqlBuf; the same order repeats for each of
                    // the six columns.
                    sqlNota.appendSql(CHAVE_WHERE_CERTIFICACAO);
                    adicionaCriterioCentralCertificacao(codUsuLib, new CentralCertificacaoInfo("EMPRESA", "CABEMPRESA", "CODEMP"), params, sqlNota.getSqlBuf());
                    sqlNota.appendSql(") THEN 1 ELSE 0 END AS PODEEMPRESA,");
                    sqlNota.setNamedParameter("NUNOTA", chave);
                    sqlNota.appendSql(" \tCASE WHEN EXISTS(SELECT CABCR.CODCENCUS FROM TGFCAB CABCR WHERE CABCR.NUNOTA = :NUNOTA ");
                    sqlNota.appendSql(CHAVE_WHERE_CERTIFICACAO);
                    adicionaCriterioCentralCertificacao(codUsuLib, new CentralCertificacaoInfo("CENTRO DE RESULTADO", "CABCR", "CODCENCUS"), params, sqlNota.getSqlBuf());
                    sqlNota.appendSql(") THEN 1 ELSE 0 END AS PODECR,");
                    sqlNota.setNamedParameter("NUNOTA", chave);
                    sqlNota.appendSql(" \tCASE WHEN EXISTS(SELECT CABNATUREZA.CODNAT FROM TGFCAB CABNATUREZA WHERE CABNATUREZA.NUNOTA = :NUNOTA ");
                    sqlNota.appendSql(CHAVE_WHERE_CERTIFICACAO);
                    adicionaCriterioCentralCertificacao(codUsuLib, new CentralCertificacaoInfo("NATUREZA", "CABNATUREZA", "CODNAT"), params, sqlNota.getSqlBuf());
                    sqlNota.appendSql(") THEN 1 ELSE 0 END AS PODENATUREZA,");
                    sqlNota.setNamedParameter("NUNOTA", chave);
                    sqlNota.appendSql(" \tCASE WHEN EXISTS(SELECT CABPROJETO.CODPROJ FROM TGFCAB CABPROJETO WHERE CABPROJETO.NUNOTA = :NUNOTA ");
                    sqlNota.appendSql(CHAVE_WHERE_CERTIFICACAO);
                    adicionaCriterioCentralCertificacao(codUsuLib, new CentralCertificacaoInfo("PROJETO", "CABPROJETO", "CODPROJ"), params, sqlNota.getSqlBuf());
                    sqlNota.appendSql(") THEN 1 ELSE 0 END AS PODEPROJETO,");
                    sqlNota.setNamedParameter("NUNOTA", chave);
                    sqlNota.appendSql(" \tCASE WHEN EXISTS(SELECT CABPARCEIRO.CODPARC FROM TGFCAB CABPARCEIRO WHERE CABPARCEIRO.NUNOTA = :NUNOTA ");
                    sqlNota.appendSql(CHAVE_WHERE_CERTIFICACAO);
                    adicionaCriterioCentralCertificacao(codUsuLib, new CentralCertificacaoInfo("PARCEIRO", "CABPARCEIRO", "CODPARC"), params, sqlNota.getSqlBuf());
                    sqlNota.appendSql(") THEN 1 ELSE 0 END AS PODEPARCEIRO,");
                    sqlNota.setNamedParameter("NUNOTA", chave);
                    sqlNota.appendSql(" \tCASE WHEN EXISTS(SELECT CABTOP.CODTIPOPER FROM TGFCAB CABTOP WHERE CABTOP.NUNOTA = :NUNOTA ");
                    sqlNota.appendSql(CHAVE_WHERE_CERTIFICACAO);
                    adicionaCriterioCentralCertificacao(codUsuLib, new CentralCertificacaoInfo("TOP", "CABTOP", "CODTIPOPER"), params, sqlNota.getSqlBuf());
                    sqlNota.appendSql(") THEN 1 ELSE 0 END AS PODETOP");
                    sqlNota.setNamedParameter("NUNOTA", chave);
                    sqlNota.appendSql(" FROM");
                    sqlNota.appendSql(" \tDUAL");
                    // The checks run in the order empresa, CR, natureza, projeto, parceiro, TOP,
                    // and the first column not equal to SIM throws its own error code. For
                    // example, PODEEMPRESA 1 with PODECR 0 raises CORE_E00255. If no row comes
                    // back, no check fails.
                    ResultSet rset = sqlNota.executeQuery();
                    if (rset.next()) {
                        if (rset.getInt("PODEEMPRESA") != SIM) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00254", new Exception("Usuário possui restrição para realizar liberação para EMPRESA da nota!"));
                        } else if (rset.getInt("PODECR") != SIM) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00255", new Exception("Usuário possui restrição para realizar liberação para CR da nota!"));
                        } else if (rset.getInt("PODENATUREZA") != SIM) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00256", new Exception("Usuário possui restrição para realizar liberação para NATUREZA da nota!"));
                        } else if (rset.getInt("PODEPROJETO") != SIM) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00257", new Exception("Usuário possui restrição para realizar liberação para PROJETO da nota!"));
                        } else if (rset.getInt("PODEPARCEIRO") != SIM) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00258", new Exception("Usuário possui restrição para realizar liberação para PARCEIRO da nota!"));
                        } else if (rset.getInt("PODETOP") != SIM) {
                            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00259", new Exception("Usuário possui restrição para realizar liberação para TOP da nota!"));
                        }
                    }
                    JdbcUtils.closeResultSet(rset);
                }
                // The observation is overwritten on every row with the request's descricao
                // attribute, which this code reads without requiring it.
                solLibVO.setProperty("OBSERVACAO", XMLUtils.getAttributeAsString(liberacaoElement, "descricao"));
                // A row that is already released (CODUSULIB non-zero and DHLIB set) and is handed
                // to a different liberator starts over: its previous and released values go to
                // zero and DHLIB is cleared. For example, a row released by user 5 and sent with
                // liberador 7 is reset. Because dhLib is also nulled here, that row qualifies for
                // a notice below. Reassigning a row to the same user keeps its release.
                if ((solLibVO.asDouble("CODUSULIB") != 0.0) && (solLibVO.asTimestamp("DHLIB") != null)
                        && (solLibVO.asDouble("CODUSULIB") != codUsuLib.doubleValue())) {
                    solLibVO.setProperty("VLRANTERIOR", BigDecimal.ZERO);
                    solLibVO.setProperty("PERCANTERIOR", BigDecimal.ZERO);
                    solLibVO.setProperty("VLRLIBERADO", BigDecimal.ZERO);
                    solLibVO.setProperty("DHLIB", null);
                    dhLib = null;
                }
                solLibVO.setProperty("CODUSULIB", codUsuLib);
                // VLRATUAL changes only when valorAtual is sent. The local valorAtual still holds
                // the value read before this edit, and that old value is what the notice rule
                // below compares.
                BigDecimal novoValorAtual = XMLUtils.getAttributeAsBigDecimal(liberacaoElement, "valorAtual");
                if (novoValorAtual != null)
                    solLibVO.setProperty("VLRATUAL", novoValorAtual);
                // A notice is queued only when enviaNotif is "S" (case ignored) and the row is
                // either unreleased or its pre-edit value exceeds the released value, for example
                // 1500 against 1000. Rows are grouped per liberator code. BigDecimal keys also
                // compare by scale, so 7 and 7.0 form separate groups.
                if ((dhLib == null || valorAtual.compareTo(valorLiberado) > 0) && "S".equalsIgnoreCase(XMLUtils.getAttributeAsString(liberacaoElement, "enviaNotif"))) {
                    ArrayList<DynamicVO> vosPorLib = liberadores.get(codUsuLib);
                    if (vosPorLib == null) {
                        vosPorLib = new ArrayList<DynamicVO>();
                        liberadores.put(codUsuLib, vosPorLib);
                    }
                    vosPorLib.add(solLibVO);
                }
                // Every row that passed the hash check is written back here, whether or not it was
                // queued for a notice.
                entity.setValueObject((EntityVO) solLibVO);
            }
            // Raised only after the loop, so one stale row fails the whole batch, and the rollback
            // discards the rows written above.
            if (haEventoJaLiberado)
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00260", new Exception("Um ou mais eventos foram editados ou possivelmente liberados por outro usuário." + "\nTente confirmar novamente o documento."));
            // Notices go out only after every row has succeeded. With notificarLiberadores set to
            // anything but "S" the grouped rows are dropped, and the helper is called even when
            // nothing was queued.
            if (notificar)
                LiberacaoAlcadaHelper.enviarNotificacoes(liberadores, jdbc);
        } catch (Exception e) {
            throwsMGEModelExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Sends notices for a batch without changing any row. Each row is read by its key with seqMP
     * fixed at 0 and queued under the requested liberator, using the same rule editarLiberacoes
     * applies. No hash or permission check is made, and the helper is skipped when nothing was
     * queued.
     */
    public void notificarLiberadores(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            Element liberacoesElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "liberacoes");
            List<?> liberacoes = liberacoesElem.getChildren("liberacao");
            Element liberacaoElement = null;
            HashMap<BigDecimal, ArrayList<DynamicVO>> liberadores = new HashMap<BigDecimal, ArrayList<DynamicVO>>();
            for (Iterator<?> iterator = liberacoes.iterator(); iterator.hasNext(); ) {
                liberacaoElement = (Element) iterator.next();
                BigDecimal chave = XMLUtils.getRequiredAttributeAsBigDecimal(liberacaoElement, "chave");
                BigDecimal evento = XMLUtils.getRequiredAttributeAsBigDecimal(liberacaoElement, "evento");
                BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(liberacaoElement, "sequencia");
                BigDecimal seqCascata = XMLUtils.getRequiredAttributeAsBigDecimal(liberacaoElement, "seqCascata");
                String tabela = XMLUtils.getRequiredAttributeAsString(liberacaoElement, "tabela");
                DynamicVO solLibVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LiberacaoLimite", new Object[] { chave, tabela, evento, sequencia, seqCascata, BigDecimal.ZERO });
                Timestamp dhLib = solLibVO.asTimestamp("DHLIB");
                BigDecimal valorAtual = BigDecimalUtil.getValueOrZero(solLibVO.asBigDecimal("VLRATUAL"));
                BigDecimal valorLiberado = BigDecimalUtil.getValueOrZero(solLibVO.asBigDecimal("VLRLIBERADO"));
                BigDecimal codUsuLib = XMLUtils.getAttributeAsBigDecimal(liberacaoElement, "liberador");
                if ((dhLib == null || valorAtual.compareTo(valorLiberado) > 0) && "S".equalsIgnoreCase(XMLUtils.getAttributeAsString(liberacaoElement, "enviaNotif"))) {
                    ArrayList<DynamicVO> vosPorLib = liberadores.get(codUsuLib);
                    if (vosPorLib == null) {
                        vosPorLib = new ArrayList<DynamicVO>();
                        liberadores.put(codUsuLib, vosPorLib);
                    }
                    vosPorLib.add(solLibVO);
                }
            }
            if (!liberadores.isEmpty())
                LiberacaoAlcadaHelper.enviarNotificacoes(liberadores, jdbc);
        } catch (Exception e) {
            throwsMGEModelExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * These lifecycle callbacks do nothing, because the only instance state is the session
     * context.
     */
    public void ejbActivate() throws EJBException, RemoteException {}

    public void ejbPassivate() throws EJBException, RemoteException {}

    public void ejbRemove() throws EJBException, RemoteException {}

    /**
     * Releases one row for the logged-in user. The user must own a LimiteLiberacao record for the
     * event (keyed user, 0, event) and must be the row's CODUSULIB. The release time is set to now
     * and the released value comes from the request. For a cascade level that is not rejected, the
     * helper inserts the next level. If libVO then shows no DHLIB, the row is returned as a
     * pending release so the client can go on.
     */
    public void liberarEvento(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            Element liberacaoElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "liberacao");
            BigDecimal nuChave = XMLUtils.getRequiredAttributeAsBigDecimal(liberacaoElem, "nuChave");
            String tabela = XMLUtils.getRequiredAttributeAsString(liberacaoElem, "tabela");
            BigDecimal evento = XMLUtils.getRequiredAttributeAsBigDecimal(liberacaoElem, "evento");
            BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(liberacaoElem, "sequencia");
            BigDecimal seqCascata = XMLUtils.getRequiredAttributeAsBigDecimal(liberacaoElem, "seqCascata");
            BigDecimal vlrLiberado = XMLUtils.getRequiredAttributeAsBigDecimal(liberacaoElem, "vlrLiberado");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            try {
                // Serves only as an existence check: a missing record surfaces as FinderException
                // and becomes CORE_E00261, and the returned limit is not used.
                dwfEntityFacade.findEntityByPrimaryKeyAsVO("LimiteLiberacao", new Object[] { codUsu, BigDecimal.ZERO, evento });
            } catch (FinderException fe) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00261", new Exception("O usuário não tem permissão de liberação para o evento " + evento));
            }
            PersistentLocalEntity libEntity = dwfEntityFacade.findEntityByPrimaryKey("LiberacaoLimite", new Object[] { nuChave, tabela, evento, sequencia, seqCascata, BigDecimal.ZERO });
            DynamicVO libVO = (DynamicVO) libEntity.getValueObject();
            // Both sides are compared as ints. A row assigned to another user fails with
            // CORE_E00262 before anything is written.
            if (codUsu.intValue() != libVO.asInt("CODUSULIB"))
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00262", new Exception("Usuário logado não é o usuário liberador."));
            libVO.setProperty("DHLIB", new Timestamp(System.currentTimeMillis()));
            libVO.setProperty("VLRLIBERADO", vlrLiberado);
            libEntity.setValueObject((EntityVO) libVO);
            // REPROVADO must be exactly "N"; a null or any other value skips the cascade step. The
            // JDBC wrapper is fetched only in this branch.
            if (libVO.asInt("SEQCASCATA") != 0 && "N".equals(libVO.asString("REPROVADO")) && libVO.asTimestamp("DHLIB") != null) {
                jdbc = dwfEntityFacade.getJdbcWrapper();
                LiberacaoAlcadaHelper.inserirLiberacaoCascata(dwfEntityFacade, jdbc, libVO);
                // DHLIB is read again after the helper has worked on libVO, and the
                // pending-release XML is added to the response only when it is null at that point.
                if (libVO.getProperty("DHLIB") == null) {
                    LiberacaoSolicitada libSolicitada = buildLiberacaoSolicitadaFromVO((LiberacaoLimiteVO) libVO.wrapInterface(LiberacaoLimiteVO.class));
                    Element libSolicitadaElem = LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(libSolicitada);
                    serviceCtx.getBodyElement().addContent(libSolicitadaElem);
                }
            }
        } catch (Exception e) {
            throwsMGEModelExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Removes, for note nuChave, every TGFCAB release row that is still pending (no DHLIB).
     * Released rows and rows of other tables stay, and a note with no pending rows leaves nothing
     * to remove.
     */
    public void excluiLiberacoes(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            Element liberacaoElem = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "liberacao");
            BigDecimal nuChave = XMLUtils.getRequiredAttributeAsBigDecimal(liberacaoElem, "nuChave");
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            FinderWrapper finder = new FinderWrapper("LiberacaoLimite", "NUCHAVE = ? AND TABELA = 'TGFCAB' AND DHLIB IS NULL", new Object[] { nuChave });
            dwfEntityFacade.removeByCriteria(finder);
        } catch (Exception e) {
            throwsMGEModelExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Batch form of liberarEvento for one event shared by all rows. The permission record is
     * checked once, then each listed row is released with its own value. One row assigned to
     * another user fails the whole call, and the rollback undoes rows already released. Pending
     * cascade levels are added to the response, one element for each row that needs one.
     */
    public void liberarEventoNotas(ServiceContext serviceCtx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
            Element lib = XMLUtils.getRequiredChild(serviceCtx.getRequestBody(), "liberacoes");
            BigDecimal evento = XMLUtils.getRequiredAttributeAsBigDecimal(lib, "evento");
            try {
                dwfEntityFacade.findEntityByPrimaryKeyAsVO("LimiteLiberacao", new Object[] { codUsu, BigDecimal.ZERO, evento });
            } catch (FinderException fe) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00263", new Exception("O usuário não tem permissão de liberação para o evento " + evento));
            }
            List<?> liberacoes = lib.getChildren("liberacao");
            Element liberacaoElem = null;
            for (Iterator<?> iterator = liberacoes.iterator(); iterator.hasNext();) {
                liberacaoElem = (Element) iterator.next();
                BigDecimal nuChave = XMLUtils.getRequiredAttributeAsBigDecimal(liberacaoElem, "chave");
                String tabela = XMLUtils.getRequiredAttributeAsString(liberacaoElem, "tabela");
                BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(liberacaoElem, "sequencia");
                BigDecimal seqCascata = XMLUtils.getRequiredAttributeAsBigDecimal(liberacaoElem, "seqCascata");
                BigDecimal vlrLiberado = XMLUtils.getRequiredAttributeAsBigDecimal(liberacaoElem, "vlrLiberado");
                PersistentLocalEntity libEntity = dwfEntityFacade.findEntityByPrimaryKey("LiberacaoLimite", new Object[] { nuChave, tabela, evento, sequencia, seqCascata, BigDecimal.ZERO });
                DynamicVO libVO = (DynamicVO) libEntity.getValueObject();
                if (codUsu.intValue() != libVO.asInt("CODUSULIB"))
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00264", new Exception("Usuário logado não é o usuário liberador."));
                libVO.setProperty("DHLIB", new Timestamp(System.currentTimeMillis()));
                libVO.setProperty("VLRLIBERADO", vlrLiberado);
                libEntity.setValueObject((EntityVO) libVO);
                if (libVO.asInt("SEQCASCATA") != 0 && "N".equals(libVO.asString("REPROVADO")) && libVO.asTimestamp("DHLIB") != null) {
                    jdbc = dwfEntityFacade.getJdbcWrapper();
                    LiberacaoAlcadaHelper.inserirLiberacaoCascata(dwfEntityFacade, jdbc, libVO);
                    if (libVO.getProperty("DHLIB") == null) {
                        LiberacaoSolicitada libSolicitada = buildLiberacaoSolicitadaFromVO((LiberacaoLimiteVO) libVO.wrapInterface(LiberacaoLimiteVO.class));
                        Element libSolicitadaElem = LiberacaoAlcadaHelper.buildXMLLiberacoesPendentes(libSolicitada);
                        serviceCtx.getBodyElement().addContent(libSolicitadaElem);
                    }
                }
            }
        } catch (Exception e) {
            throwsMGEModelExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.ctx = ctx;
    }

    /**
     * Marks the container transaction rollback-only before rethrowing, so every entity change made
     * earlier in the call is discarded; setSessionContext must already have run.
     */
    private void throwsMGEModelExceptionRollingBack(Throwable t) throws MGEModelException {
        this.ctx.setRollbackOnly();
        MGEModelException.throwMe(t);
    }

    // Replaces the certification placeholder in the query with the user's central certification filter, if any.
    private void adicionaCriterioCentralCertificacao(BigDecimal codUsu, CentralCertificacaoInfo infoEntidade, Collection params, StringBuffer query) throws Exception {
        StringBuffer whereCentral = new StringBuffer();
        // The rule is built for the liberator passed in, using the dimension's entity name, the
        // subquery alias and the selected column, so the returned WHERE text refers to that
        // subquery's table. Its parameters are collected into params.
        CentralCertificacaoUtils.FiltroCentral filtroCentral = CentralCertificacaoUtils.buildRegraCentral(codUsu, infoEntidade.getNomeInstanciaEstrangeira(), infoEntidade.getAlias(), infoEntidade.getCampoFK());
        if (filtroCentral.getWhere() != null) {
            whereCentral.append(" AND ").append(filtroCentral.getWhere());
            params.addAll(filtroCentral.getParametros());
        }
        // An empty replacement is used when the user has no rule, so that subquery then only
        // requires the note to exist; a rule W instead turns the token into " AND W".
        StringUtils.replaceString(CHAVE_WHERE_CERTIFICACAO, whereCentral.length() > 0 ? whereCentral.toString() : "", query, false);
    }

    /**
     * Describes one restricted dimension for the certification rule: the entity name, the alias
     * the subquery gives TGFCAB, and the column that subquery selects.
     */
    private class CentralCertificacaoInfo {

        private String nomeInstanciaEstrangeira;

        private String alias;

        private String campoFK;

        public CentralCertificacaoInfo(String instanciaEstrangeira, String alias, String campoFK) {
            this.nomeInstanciaEstrangeira = instanciaEstrangeira;
            this.alias = alias;
            this.campoFK = campoFK;
        }

        public String getNomeInstanciaEstrangeira() {
            return nomeInstanciaEstrangeira;
        }

        public void setNomeInstanciaEstrangeira(String nomeInstanciaEstrangeira) {
            this.nomeInstanciaEstrangeira = nomeInstanciaEstrangeira;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public String getCampoFK() {
            return campoFK;
        }

        public void setCampoFK(String campoFK) {
            this.campoFK = campoFK;
        }
    }
}
