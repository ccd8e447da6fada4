/*
 * Maintains questions and their answers (RespostaPergunta). Before insert, a question can inherit
 * the answers and settings of the question named in CODPERGTAB. After insert, when the session
 * asks for duplication, the answers of an older question are copied to the new one. Updates
 * enforce type rules: no switching into or out of types 7 and 8, no default answer unless the type
 * is 3, and at most one answer for types 0 and 1. Inserts, and updates that change the group,
 * validate it through checkGrupo, and both stamp DHALTER and CODUSU. Deletion is refused while a
 * questionnaire still links the question.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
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
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public class PerguntaListener extends PersistenceEventAdapter {

    /**
     * These session properties are read in afterInsert. Duplication happens only when the first
     * holds the string "true" and the second holds a non-empty old CODPERG.
     */
    private static String NOME_PROPRIEDADE_DUPLICAR_PERGUNTAS = "Pesquisa.duplicar.respostas";
    private static String NOME_PROPRIEDADE_OLD_CODPERG = "Pesquisa.pergunta.old.CODPERG";

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        boolean duplicarPerguntas = "true".equals((String) JapeSession.getProperty(NOME_PROPRIEDADE_DUPLICAR_PERGUNTAS));
        String oldCodigoPerguntaStr = StringUtils.getEmptyAsNull((String) JapeSession.getProperty(NOME_PROPRIEDADE_OLD_CODPERG));
        if (duplicarPerguntas && oldCodigoPerguntaStr != null) {
            //copia as respostas da pergunta de origem para a nova pergunta
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            BigDecimal oldCodigoPergunta = BigDecimalUtil.valueOf(oldCodigoPerguntaStr);
            BigDecimal newCodigoPergunta = ((DynamicVO) event.getVo()).asBigDecimal("CODPERG");
            // The source question is reloaded by primary key. Each of its answers then becomes a
            // new row by clearing its primary key and pointing CODPERG at the newly inserted
            // question.
            DynamicVO perguntaOrigemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Pergunta", new Object[]{oldCodigoPergunta});
            Collection perguntaRespostaVOCollection = perguntaOrigemVO.asCollection("RespostaPergunta");
            for (Iterator ite = perguntaRespostaVOCollection.iterator(); ite.hasNext(); ) {
                DynamicVO perguntaRespostaVO = (DynamicVO) ite.next();
                perguntaRespostaVO.setPrimaryKey(null);
                perguntaRespostaVO.setProperty("CODPERG", newCodigoPergunta);
                dwfFacade.createEntity("RespostaPergunta", (EntityVO) perguntaRespostaVO);
            }
            // The OBRIGATORIA check runs only on this duplicating path, and only after the copies
            // were created, so the copied answers are in place before the check queries TPQRES.
            checkPerguntaObrigatoria(vo, event.getJdbcWrapper());
        }
    }

    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        // Any PerguntaQuestionario row with this CODPERG blocks the delete, whatever the
        // questionnaire.
        if (!EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("PerguntaQuestionario", "this.CODPERG = ?", new Object[]{vo.getProperty("CODPERG")})).isEmpty()) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01743", new PersistenceException("Não é possível apagar esta pergunta pois está vinculada a pelo menos um questionário."));
        }
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        BigDecimal codPergTab = (BigDecimal) vo.getProperty("CODPERGTAB");

        // With CODPERGTAB set, the referenced question acts as a template. Its answers are
        // detached (no primary key, no references, no CODPERG) and attached to this record's
        // RespostaPergunta, and eight of its settings overwrite whatever the caller sent.
        if (codPergTab != null) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            DynamicVO perguntaTabelaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Pergunta", new Object[]{codPergTab});
            Collection<DynamicVO> respostas = (Collection<DynamicVO>) perguntaTabelaVO.getProperty("RespostaPergunta");
            for (DynamicVO respostaVO : respostas) {
                respostaVO.setPrimaryKey(null);
                respostaVO.clearReferences();
                respostaVO.setProperty("CODPERG", null);
            }
            vo.setProperty("RespostaPergunta", respostas);

            vo.setProperty("CODGRUPOPERG", perguntaTabelaVO.getProperty("CODGRUPOPERG"));
            vo.setProperty("QTDMAXLINHAS", perguntaTabelaVO.getProperty("QTDMAXLINHAS"));
            vo.setProperty("TIPO", perguntaTabelaVO.getProperty("TIPO"));
            vo.setProperty("QTDMAXESCOLHAS", perguntaTabelaVO.getProperty("QTDMAXESCOLHAS"));
            vo.setProperty("NROTENTATIVAS", perguntaTabelaVO.getProperty("NROTENTATIVAS"));
            vo.setProperty("PERMITEANEXO", perguntaTabelaVO.getProperty("PERMITEANEXO"));
            vo.setProperty("TEMPOPARARESPOSTA", perguntaTabelaVO.getProperty("TEMPOPARARESPOSTA"));
            vo.setProperty("ACEITAOBSERVACAO", perguntaTabelaVO.getProperty("ACEITAOBSERVACAO"));
        } else if (ehTabela((String) vo.getProperty("TIPO"))) {
            vo.setProperty("NROTENTATIVAS", BigDecimalUtil.valueOf(1L));
            vo.setProperty("QTDMAXLINHAS", BigDecimalUtil.valueOf(1L));
        }

        // The group check runs after the template copy, so a CODGRUPOPERG taken from the template
        // is validated as well.
        checkGrupo((BigDecimal) vo.getProperty("CODGRUPOPERG"), event.getJdbcWrapper());
        vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
        vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        // Type rules apply only when TIPO changes. It may not become null, and it may not cross
        // between the ehTabela types and the rest: 7 to 8 passes, 7 to 2 fails with CORE_E01745,
        // and 2 to 7 fails with CORE_E01744.
        if (event.getModifingFields().isModifing("TIPO")) {
            String tipoAtual = (String) ((DynamicVO) event.getVo()).getProperty("TIPO");
            if (tipoAtual == null) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01746", new PersistenceException("É necessário escolher o tipo de pergunta."));
            }
            String tipoAntigo = (String) ((DynamicVO) event.getOldVO()).getProperty("TIPO");
            if (ehTabela(tipoAntigo)) {
                if (!ehTabela(tipoAtual)) {
                    throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01745", new PersistenceException("Não é possível mudar uma pergunta do tipo 'Tabela' para outro tipo."));
                }
            } else if (ehTabela(tipoAtual)) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01744", new PersistenceException("Não é possível mudar uma pergunta comum para o tipo 'Tabela'."));
            }

            // Once the type passes, the answers' PADRAO flags are checked against it, and then
            // types 0 and 1 are limited to one answer. For example, "0-1".indexOf("1") is 2, so a
            // type 1 question with two answers is rejected.
            checkTipoRespostaPadrao(vo, event.getJdbcWrapper());

            if ("0-1".indexOf(tipoAtual) > -1) {
                if (vo.asCollection("RespostaPergunta").size() > 1) {
                    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01747", new MGEModelException("Essa pergunta tem mais de uma resposta. Perguntas do tipo 'Texto' só podem ter uma resposta."));
                }
            }
        }

        // Group and OBRIGATORIA checks also run only for changed fields, and only after the TIPO
        // checks, so a single update can fail on any of them in this order.
        if (event.getModifingFields().isModifing("CODGRUPOPERG")) {
            checkGrupo((BigDecimal) vo.getProperty("CODGRUPOPERG"), event.getJdbcWrapper());
        }

        if (event.getModifingFields().isModifing("OBRIGATORIA")) {
            checkPerguntaObrigatoria(vo, event.getJdbcWrapper());
        }

        vo.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
        vo.setProperty("CODUSU", JapeSessionContext.getProperty("usuario_logado"));
        event.getModifingFields().setReavaliate(true);
    }

    /**
     * Type 3 returns at once. For any other type, finding even one active answer marked PADRAO =
     * 'S' in TPQRES rejects the question.
     */
    private void checkTipoRespostaPadrao(DynamicVO pergVO, JdbcWrapper jdbc) throws Exception {
        if ("3".equals(pergVO.getProperty("TIPO"))) {
            return;
        }
        ResultSet rs = null;
        NativeSql query = null;
        try {
            query = new NativeSql(jdbc);
            query.appendSql("SELECT 1 AS PADRAO");
            query.appendSql(" FROM TPQRES");
            query.appendSql(" WHERE ATIVO = 'S' AND");
            query.appendSql(" PADRAO = 'S' AND");
            query.appendSql(" CODPERG = :CODPERG");
            query.setNamedParameter("CODPERG", pergVO.getProperty("CODPERG"));
            rs = query.executeQuery();
            if (rs.next()) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01748", new MGEModelException("Só é permitido ter o check Padrão marcado, caso a pergunta seja do tipo Opções em colunas (Única escolha)."));
            }
        } finally {
            NativeSql.releaseResources(query);
            JdbcUtils.closeResultSet(rs);
        }
    }

    /**
     * Applies the same rule as for questionnaire groups, but against TPQGRP. Only an existing
     * group with ANALITICO or ATIVO other than 'S' fails; an unknown or null code matches no row
     * and passes.
     */
    private void checkGrupo(BigDecimal codGrupo, JdbcWrapper jdbc) throws Exception {
        jdbc.openSession();
        PreparedStatement pstm = jdbc.getPreparedStatement("SELECT 1 FROM TPQGRP WHERE CODGRUPOPERG = ? AND (ANALITICO <> 'S' OR ATIVO <> 'S')");
        pstm.setBigDecimal(1, codGrupo);
        if (pstm.executeQuery().next()) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E01749", new PersistenceException("Grupo inválido. O grupo de perguntas não é analítico ou não está ativo."));
        }
    }

    /**
     * Types "7" and "8" are the two that the error messages call 'Tabela'. The comparison is
     * exact, so null yields false.
     */
    private boolean ehTabela(String tipo) {
        return "7".equals(tipo) || "8".equals(tipo);
    }

    /**
     * Nothing is checked unless OBRIGATORIA is 'S'. In that case at least one TPQRES row with
     * ATIVO = 'S' must exist for the question, and inactive answers do not count.
     */
    private void checkPerguntaObrigatoria(DynamicVO pergVO, JdbcWrapper jdbc) throws Exception {
        ResultSet rs = null;
        if ("S".equals(pergVO.getProperty("OBRIGATORIA"))) {
            try {
                NativeSql query = new NativeSql(jdbc);
                query.appendSql("SELECT 1 AS QTDRES");
                query.appendSql(" FROM TPQRES");
                query.appendSql(" WHERE ATIVO = 'S' AND");
                query.appendSql(" CODPERG = :CODPERG");
                query.setNamedParameter("CODPERG", pergVO.getProperty("CODPERG"));
                rs = query.executeQuery();
                if (!rs.next()) {
                    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01750", new MGEModelException("Pergunta obrigatória deve conter pelo menos uma resposta ativa."));
                }
            } finally {
                JdbcUtils.closeResultSet(rs);
            }
        }
    }
}
