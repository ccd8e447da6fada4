/*
 * Keeps a Viagem record in step with its company and with the rows linked to it. On insert, the
 * company's TPAMBMDFE is copied into TIPAMB. When CODEMP changes, that value is written back
 * through a separately opened session. Setting CONTEMDOCTERC to S runs
 * queViagemPermiteDocTerceiro.sql, and clearing it runs queExisteMDFeVinculado.sql; in both cases
 * any returned row throws. A delete is refused when STATUSDOC is C, or when any OrdemCarga or
 * MotoristaMDF row has the same NUVIAG.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class ViagemListener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", vo.asBigDecimal("CODEMP"));
        // A null or "0" company value leaves TIPAMB as the inserted record already had it.
        if ((empVO.asString("TPAMBMDFE") != null) && !"0".equals(empVO.asString("TPAMBMDFE"))) {
            vo.setProperty("TIPAMB", empVO.asString("TPAMBMDFE"));
        }
        // Only S triggers the check; any other value, null included, inserts without it.
        if ("S".equals(vo.asString("CONTEMDOCTERC"))) {
            validaDocumentoDeTerceiro(event.getJdbcWrapper(), vo);
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        ModifingFields fields = event.getModifingFields();
        // Unlike the insert path, this branch copies TPAMBMDFE even when it is null or "0".
        if (fields.isModifing("CODEMP")) {
            JapeSession.SessionHandle hnd = null;
            JdbcWrapper jdbcWrapper = null;
            try {
                // Opens its own Jape session and JDBC session, reloads the Viagem by NUVIAG and
                // saves TIPAMB through the entity rather than the event's VO. In the finally block
                // the JDBC session closes before the Jape handle, even if the lookup throws.
                hnd = JapeSession.open();
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
                jdbcWrapper.openSession();
                DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", vo.asBigDecimal("CODEMP"));
                PersistentLocalEntity viagemEntity = dwfEntityFacade.findEntityByPrimaryKey("Viagem", new Object[] {vo.asBigDecimal("NUVIAG")});
                DynamicVO viagemVO = (DynamicVO) viagemEntity.getValueObject();
                viagemVO.setProperty("TIPAMB", empVO.asString("TPAMBMDFE"));
                viagemEntity.setValueObject((EntityVO) viagemVO);

            } finally {
                JdbcWrapper.closeSession(jdbcWrapper);
                JapeSession.close(hnd);
            }
        }
        // Reacts only to a change of CONTEMDOCTERC. A change to S validates third-party documents;
        // any other new value, null included, requires that no MDF-e is linked.
        if (fields.isModifing("CONTEMDOCTERC")) {
            if ("S".equals(vo.asString("CONTEMDOCTERC"))) {
                validaDocumentoDeTerceiro(event.getJdbcWrapper(), vo);
            } else {
                validaExistenciaMDFe(event.getJdbcWrapper(), vo);
            }
        }
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        // The status is checked before either finder runs, so no query is made for a record with
        // STATUSDOC C.
        if ("C".equals(vo.asString("STATUSDOC"))) {
            throw new Exception("NÃ£o Ã© possÃ­vel excluir viagem com Status Doc.: Confirmada.");
        }
        Collection<DynamicVO> ordemCarga = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("OrdemCarga", "this.NUVIAG = " + vo.asBigDecimal("NUVIAG")));
        // The loop throws on the first non-null row, so it acts as an existence check: one linked
        // row is enough to refuse the delete.
        for (DynamicVO ordemCargaVO : ordemCarga) {
            if (ordemCargaVO != null) {
                throw new Exception("NÃ£o Ã© possÃ­vel excluir viagem, existe ordem de carga vinculada a viagem selecionada.");
            }
        }
        // Same existence check, applied after the OrdemCarga check has passed.
        Collection<DynamicVO> motoristas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("MotoristaMDF", "this.NUVIAG = " + vo.asBigDecimal("NUVIAG")));
        for (DynamicVO motoristaVO : motoristas) {
            if (motoristaVO != null) {
                throw new Exception("NÃ£o Ã© possÃ­vel excluir viagem, existe motorista vinculado a viagem selecionada.");
            }
        }
    }

    /**
     * Loads the SQL file relative to this class and binds NUVIAG. Any row returned means the
     * Viagem may not hold third-party documents; the result set is closed in finally.
     */
    private void validaDocumentoDeTerceiro(JdbcWrapper jdbc, DynamicVO viagemVO) throws Exception {
        ResultSet rsetPermiteDocTerceiro = null;
        try {
            NativeSql sqlPermiteDocTerceiro = new NativeSql(jdbc);
            sqlPermiteDocTerceiro.loadSql(getClass(), "queViagemPermiteDocTerceiro.sql");
            sqlPermiteDocTerceiro.setNamedParameter("NUVIAG", viagemVO.asBigDecimal("NUVIAG"));
            rsetPermiteDocTerceiro = sqlPermiteDocTerceiro.executeQuery();

            if (rsetPermiteDocTerceiro.next()) {
                throw new Exception("Para possuir documentos de terceiros a Viagem não pode possuir Ordem de Carga e/ou MDF-e vinculados.");
            }
        } finally {
            JdbcUtils.closeResultSet(rsetPermiteDocTerceiro);
        }
    }

    /**
     * Same pattern as the third-party check. A returned row blocks clearing CONTEMDOCTERC while an
     * MDF-e is linked.
     */
    private void validaExistenciaMDFe(JdbcWrapper jdbcWrapper, DynamicVO viagemVO) throws Exception {
        ResultSet rsetExisteMDFe = null;
        try {
            NativeSql sqlExisteMDFe = new NativeSql(jdbcWrapper);
            sqlExisteMDFe.loadSql(getClass(), "queExisteMDFeVinculado.sql");
            sqlExisteMDFe.setNamedParameter("NUVIAG", viagemVO.asBigDecimal("NUVIAG"));
            rsetExisteMDFe = sqlExisteMDFe.executeQuery();

            if (rsetExisteMDFe.next()) {
                throw new Exception("Existe MDF-e vinculado a esta Viagem. Não é possível desmarcar o campo 'Contém documentos de terceiro?'.");
            }
        } finally {
            JdbcUtils.closeResultSet(rsetExisteMDFe);
        }
    }
}
