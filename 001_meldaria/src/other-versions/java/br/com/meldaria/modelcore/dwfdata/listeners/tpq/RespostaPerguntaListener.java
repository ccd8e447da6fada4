/*
 * Keeps answers (RespostaPergunta) consistent across questions linked by CODPERGTAB, and enforces
 * answer rules through persistence event callbacks. Before insert and update it validates the
 * default flag (validaRespostaPadrao), stamps DHALTER and CODUSU, applies question-type rules, and
 * blocks an inactive answer from leaving a mandatory question without an active one
 * (inativarResposta, which is told the calling event by BEFORE_INSERT or BEFORE_UPDATE). After
 * insert and update it copies the answer, or its edited fields, to questions whose CODPERGTAB
 * equals the answered question's CODPERG. Before delete it refuses removal while surveys tied to
 * service orders use the answer, and otherwise deletes the copies.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;

public class RespostaPerguntaListener extends PersistenceEventAdapter {

    /**
     * Passed to inativarResposta to select the insert rule; it is only compared with == against
     * BEFORE_UPDATE.
     */
    private static final int BEFORE_INSERT = 0;

    private static final int BEFORE_UPDATE = 1;

    @Override
    public void afterInsert(final PersistenceEvent event) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO vo = (DynamicVO) event.getVo();
        // The question is loaded through the facade, but its own CODPERG is read back. codPergTab
        // is therefore the key of the answered question, used below as the CODPERGTAB value of
        // dependent questions.
        DynamicVO perguntaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pergunta", new Object[] { vo.getProperty("CODPERG") });
        BigDecimal codPergTab = (BigDecimal) perguntaVO.getProperty("CODPERG");
        if (codPergTab != null) {
            // Each question whose CODPERGTAB points at the answered question receives a copy of
            // the new answer.
            Collection<DynamicVO> topicos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Pergunta", "this.CODPERGTAB = ?", new Object[] { codPergTab }));
            DynamicVO respostaVO;
            for (DynamicVO topicoVO : topicos) {
                // The clone loses its primary key and references before createEntity. Only CODPERG
                // is replaced, so CODRESP and every other value is carried over as inserted.
                respostaVO = vo.buildClone();
                respostaVO.setPrimaryKey(null);
                respostaVO.clearReferences();
                respostaVO.setProperty("CODPERG", topicoVO.getProperty("CODPERG"));
                dwfEntityFacade.createEntity("RespostaPergunta", (EntityVO) respostaVO);
            }
        }
    }

    @Override
    public void afterUpdate(final PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO perguntaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pergunta", new Object[] { vo.getProperty("CODPERG") });
        BigDecimal codPergTab = (BigDecimal) perguntaVO.getProperty("CODPERG");
        if (codPergTab != null) {
            // Copies are matched by the same CODRESP under any question whose CODPERGTAB is this
            // question's CODPERG. This mirrors how afterInsert created them.
            Collection<PersistentLocalEntity> respostas = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("RespostaPergunta", "CODRESP = ? AND Pergunta->CODPERGTAB = ?", new Object[] { vo.getProperty("CODRESP"),
                    codPergTab }));
            DynamicVO respostaVO;
            for (PersistentLocalEntity resposta : respostas) {
                respostaVO = (DynamicVO) resposta.getValueObject();
                // Only these five fields are propagated. Other edits, such as ATIVO or PADRAO,
                // stay on the edited answer alone.
                respostaVO.setProperty("DESCRRESP", vo.getProperty("DESCRRESP"));
                respostaVO.setProperty("TAMANHOMAX", vo.getProperty("TAMANHOMAX"));
                respostaVO.setProperty("VALORMAX", vo.getProperty("VALORMAX"));
                respostaVO.setProperty("VALORMIN", vo.getProperty("VALORMIN"));
                respostaVO.setProperty("NOTA", vo.getProperty("NOTA"));
                // Writing the value object back through the entity stores the changes on each
                // copy.
                resposta.setValueObject((EntityVO) respostaVO);
            }
        }
    }

    @Override
    public void beforeDelete(final PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // Finds PesquisaOrdemServico rows with a CODFLD whose survey (NUPESQ) has a TPQRPE row for
        // this question and answer. Any match blocks the delete.
        Collection<DynamicVO> pesquisasPorOS = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("PesquisaOrdemServico", "this.CODFLD IS NOT NULL AND " + "this.NUPESQ IN(SELECT NUPESQ FROM TPQRPE WHERE CODPERG = ? AND " + "CODRESP = ?)", new Object[] { vo.getProperty("CODPERG"),
                vo.getProperty("CODRESP") }));
        if (!pesquisasPorOS.isEmpty()) {
            String msg;
            // With several matches the NUMOS values are joined with commas; orders 10 and 12 give
            // '...negociações: 10, 12'. A single match uses the singular message.
            if (pesquisasPorOS.size() > 1) {
                final StringBuffer buf = new StringBuffer();
                for (DynamicVO posVO : pesquisasPorOS) {
                    if (buf.length() > 0) {
                        buf.append(", ");
                    }
                    buf.append(posVO.asBigDecimal("NUMOS"));
                }
                buf.insert(0, "Impossível remover. Essa resposta está sendo utilizada nas seguintes negociações: ");
                msg = buf.toString();
            } else {
                msg = "Impossível remover. Essa resposta está sendo utilizada na negociação " + ((DynamicVO) pesquisasPorOS.iterator().next()).asBigDecimal("NUMOS");
            }
            throw SKError.registry(TSLevel.ERROR, "CORE_E01954", new MGEModelException(msg));
        }
        // Reached only when no order uses the answer. It removes the copies in dependent
        // questions, matched by CODPERGTAB and CODRESP, before this row itself is deleted.
        dwfEntityFacade.removeByCriteria(new FinderWrapper("RespostaPergunta", "Pergunta->CODPERGTAB = ? AND this.CODRESP = ?", new Object[] { vo.getProperty("CODPERG"), vo.getProperty("CODRESP") }));
    }

    @Override
    public void beforeInsert(final PersistenceEvent event) throws Exception {
        final DynamicVO vo = (DynamicVO) event.getVo();
        // The default-flag check runs on every insert, whereas beforeUpdate runs it only when
        // PADRAO or SEQAGRUPA change.
        validaRespostaPadrao(event.getJdbcWrapper(), vo);
        vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
        vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));
        final JdbcWrapper jdbc = event.getJdbcWrapper();
        jdbc.openSession();
        // Returns the question's TIPO and how many answers it already has in TPQRES. Because this
        // runs before insert, the count excludes the row being inserted.
        final PreparedStatement pstm = jdbc.getPreparedStatement("SELECT PER.TIPO, (SELECT COUNT(CODRESP) FROM TPQRES RES WHERE RES.CODPERG = PER.CODPERG) " + "FROM TPQPER PER " + "WHERE PER.CODPERG = ?");
        pstm.setBigDecimal(1, (BigDecimal) vo.getProperty("CODPERG"));

        final ResultSet rs = pstm.executeQuery();
        if (rs.next()) {
            final String tipo = rs.getString(1);
            // TIPO is tested as a substring of '7-8', so '7' or '8' match. Such answers get
            // TAMANHOMAX, VALORMAX and VALORMIN forced to zero, whatever values were sent.
            if ("7-8".indexOf(tipo) > -1) {
                vo.setProperty("TAMANHOMAX", BigDecimalUtil.valueOf(0L));
                vo.setProperty("VALORMAX", BigDecimalUtil.valueOf(0L));
                vo.setProperty("VALORMIN", BigDecimalUtil.valueOf(0L));
            } else if (("0-1".indexOf(tipo) > -1) && (rs.getInt(2) > 0)) {
                // Reached when TIPO is found in '0-1' (e.g. '0' or '1') and the question already
                // has an answer, so these questions hold at most one answer.
                throw SKError.registry(TSLevel.ERROR, "CORE_E01955", new MGEModelException("Perguntas do tipo 'Texto' só podem ter uma resposta."));
            }
        }
        // Runs even when no question row was found, checking the mandatory-question rule for
        // inserts of inactive answers.
        inativarResposta(jdbc, vo, RespostaPerguntaListener.BEFORE_INSERT);
    }

    @Override
    public void beforeUpdate(final PersistenceEvent event) throws Exception {
        final DynamicVO vo = (DynamicVO) event.getVo();
        final ModifingFields mf = event.getModifingFields();
        // The duplicate-default check repeats only when a field it depends on changes. Editing
        // other columns of an existing default answer does not trigger it.
        if (mf.isModifingAny("PADRAO,SEQAGRUPA")) {
            validaRespostaPadrao(event.getJdbcWrapper(), vo);
        }
        vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
        vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));
        // The active-answer rule applies only when ATIVO itself changes.
        if (mf.isModifingAny("ATIVO")) {
            inativarResposta(event.getJdbcWrapper(), vo, RespostaPerguntaListener.BEFORE_UPDATE);
        }
        // Called last, after DHALTER and CODUSU were set on the value object during this event.
        mf.setReavaliate(true);
    }

    /**
     * Acts only when PADRAO is 'S'. The question must be of TIPO '3' (this check is skipped if the
     * question is not found). No other answer of the same question may already be the default
     * within the same SEQAGRUPA group. Either violation throws.
     */
    private void validaRespostaPadrao(final JdbcWrapper jdbc, final DynamicVO respostaVO) throws Exception {
        final NativeSql query = new NativeSql(jdbc);
        if ("S".equals(respostaVO.getProperty("PADRAO"))) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO perguntaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pergunta", new Object[] { respostaVO.getProperty("CODPERG") });
            if ((perguntaVO != null) && !"3".equals(perguntaVO.getProperty("TIPO"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E01956", new MGEModelException("Só é permitido ter o check Padrão marcado, caso a pergunta seja do tipo Opções em colunas (Única escolha)."));
            }
            final BigDecimal codPerg = respostaVO.asBigDecimal("CODPERG");
            final BigDecimal codResp = respostaVO.asBigDecimal("CODRESP");
            final BigDecimal agrupamento = respostaVO.asBigDecimal("SEQAGRUPA");
            // CODRESP <> :CODRESP keeps the answer being updated from matching itself.
            query.appendSql(" SELECT 1 FROM TPQRES WHERE PADRAO = 'S' AND CODPERG = :CODPERG AND CODRESP <> :CODRESP ");
            query.setNamedParameter("CODPERG", codPerg);
            query.setNamedParameter("CODRESP", codResp);
            // A null group must be compared with IS NULL, since SEQAGRUPA = NULL matches no row in
            // SQL. Answers without a group thus form one shared group.
            if (agrupamento == null) {
                query.appendSql(" AND SEQAGRUPA IS NULL ");
            } else {
                query.appendSql(" AND SEQAGRUPA = :AGRUPAMENTO ");
                query.setNamedParameter("AGRUPAMENTO", agrupamento);
            }
            final ResultSet rs = query.executeQuery();
            if (rs.next()) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E01957", new MGEModelException("Já existe um padrão para este grupo de respostas."));
            }
        }
    }

    /**
     * Does nothing unless ATIVO is 'N'. For BEFORE_UPDATE it rejects the change when the mandatory
     * question has exactly one active answer stored. For BEFORE_INSERT it rejects the row when the
     * mandatory question has no active answer yet.
     */
    private void inativarResposta(final JdbcWrapper jdbc, final DynamicVO respostaVO, final int acao) throws Exception {
        if ("N".equals(respostaVO.getProperty("ATIVO"))) {
            ResultSet rs = null;
            try {
                // Conta as respostas ativas da pergunta, caso ela seja obrigatória
                final NativeSql query = new NativeSql(jdbc);
                final BigDecimal codPerg = respostaVO.asBigDecimal("CODPERG");
                // COUNT without GROUP BY always yields one row, so rs.next() succeeds even when
                // nothing matches. Because the join filters on OBRIGATORIA = 'S', a zero also
                // comes back for questions that are not mandatory.
                query.appendSql("SELECT COUNT(RES.CODRESP) AS QTDRES");
                query.appendSql(" FROM TPQRES RES INNER JOIN TPQPER PER ON (RES.CODPERG = PER.CODPERG)");
                query.appendSql(" WHERE RES.ATIVO = 'S' AND");
                query.appendSql(" RES.CODPERG = :CODPERG AND");
                query.appendSql(" PER.OBRIGATORIA = 'S'");
                query.setNamedParameter("CODPERG", codPerg);
                rs = query.executeQuery();
                if (rs.next()) {
                    if ((rs.getBigDecimal("QTDRES").compareTo(BigDecimal.ONE) == 0) && (acao == RespostaPerguntaListener.BEFORE_UPDATE)) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E01958", new MGEModelException("Pergunta obrigatória deve conter pelo menos uma resposta ativa."));
                    }
                    if ((rs.getBigDecimal("QTDRES").compareTo(BigDecimal.ZERO) == 0) && (acao == RespostaPerguntaListener.BEFORE_INSERT)) {
                        // A zero count cannot tell a non-mandatory question from a mandatory one
                        // with no active answers, so OBRIGATORIA is read again before throwing.
                        final PreparedStatement pstm = jdbc.getPreparedStatement("SELECT OBRIGATORIA FROM TPQPER PER WHERE PER.CODPERG = ?");
                        pstm.setBigDecimal(1, (BigDecimal) respostaVO.getProperty("CODPERG"));
                        rs = null;
                        rs = pstm.executeQuery();
                        if ((rs.next()) && rs.getString("OBRIGATORIA").equals("S")) {
                            throw SKError.registry(TSLevel.ERROR, "CORE_E01958", new MGEModelException("Pergunta obrigatória deve conter pelo menos uma resposta ativa."));
                        }
                    }
                }
            } finally {
                // Closes whichever result set rs refers to last.
                JdbcUtils.closeResultSet(rs);
            }
        }
    }

}
