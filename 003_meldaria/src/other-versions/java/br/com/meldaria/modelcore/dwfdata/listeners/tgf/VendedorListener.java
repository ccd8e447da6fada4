/*
 * Guards the Vendedor entity's lifecycle. A delete is refused while any of five tables still holds
 * rows for its CODVEND; each table is checked by its own query on a JDBC wrapper that beforeDelete
 * opens and closes. Both insert and a CODPARC change on update refuse a partner already used by
 * another Vendedor, unless a system parameter allows repeats. An insert can also copy the group
 * commissions of an earlier Vendedor named in the session. Any update to the record whose stored
 * code is 0 is refused.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import javax.naming.OperationNotSupportedException;

public class VendedorListener extends PersistenceEventAdapter {
    /**
     * The checks run in a fixed order, and the first one that finds a row throws, so later checks
     * are skipped. The message therefore reports only the first blocking relation.
     */
    public void beforeDelete(PersistenceEvent event) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO vendVO = (DynamicVO) event.getVo();
        JdbcWrapper jdbc = null;

        try {
            jdbc = entityFacade.getJdbcWrapper();

            BigDecimal codVend = vendVO.asBigDecimal("CODVEND");

            validaExistenciaComissaoVendedorGrupo(codVend, jdbc);
            validaExistenciaRelacaoParceiros(codVend, jdbc);
            validaExistenciaFormulaComissaoPremiacao(codVend, jdbc);
            validaExistenciaRelacaoGrupoProduto(codVend, jdbc);
            validaExistenciaExecutanteAgendaServicos(codVend, jdbc);

        } finally {
            // Runs even when a check throws, so a refused delete still releases the wrapper it
            // obtained.
            JdbcWrapper.closeSession(jdbc);
        }
    }


    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO vo = (DynamicVO) event.getVo();

        // The partner check runs first, so a duplicate partner stops the insert before any
        // commissions are copied.
        verificaSeParceiroEhOutroVendedor(vo.asBigDecimal("CODPARC"), vo.asBigDecimal("CODVEND"), event.getJdbcWrapper());

        // The property defaults to "0", which skips the copy. A value such as "12" gives
        // oldCodVend 12, and the group commissions of Vendedor 12 are copied.
        BigDecimal oldCodVend = BigDecimalUtil.valueOf((String) JapeSession.getProperty("vendedor.old.codvend", "0"));
        if (oldCodVend.intValue() > 0) {
            DynamicVO vendedorVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Vendedor", new Object[] {oldCodVend});
            Collection comissaoVOs = (Collection) vendedorVO.getProperty("ComissaoVendedorGrupo");
            Iterator ite = comissaoVOs.iterator();
            while (ite.hasNext()) {
                DynamicVO itemVO = (DynamicVO) ite.next();
                // Clearing the primary key and CODVEND means the copied rows keep no link to the
                // old Vendedor when they are attached to the new record.
                itemVO.setPrimaryKey(null);
                itemVO.setProperty("CODVEND", null);
            }
            vo.setProperty("ComissaoVendedorGrupo", comissaoVOs);
            // SALDODISP and PROVACRESC are zeroed only on this copy path; a plain insert keeps the
            // values it arrived with.
            clearFieldsVO(vo);
        }
    }


    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        ModifingFields modifing = event.getModifingFields();

        // Tests the stored CODVEND, not the new one, so even an edit that moves the code away from
        // 0 is refused.
        if (BigDecimal.ZERO.equals(modifing.getOldValue("CODVEND"))) {
            throw new OperationNotSupportedException("Não é permitido fazer alterações no Vendedor 0.");
        }

        // The partner check reruns only when CODPARC itself changes.
        if (modifing.isModifing("CODPARC")) {
            DynamicVO vo = (DynamicVO) event.getVo();
            verificaSeParceiroEhOutroVendedor(vo.asBigDecimal("CODPARC"), vo.asBigDecimal("CODVEND"), event.getJdbcWrapper());
        }
    }

    private void verificaSeParceiroEhOutroVendedor(BigDecimal codParc, BigDecimal codVend, JdbcWrapper jdbc) throws Exception {
        // A null or zero partner skips the query, and so does the parameter being true. For
        // example, several Vendedor records can all carry CODPARC 0.
        if (!BigDecimalUtil.getValueOrZero(codParc).equals(BigDecimalUtil.ZERO_VALUE) && !(Boolean) MGECoreParameter.getParameter("mge.permite.repetir.parceiro.vendedor")) {
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql(" SELECT 1 FROM TGFVEN");
            // Excluding the record's own CODVEND lets an update keep the partner it already has.
            sql.appendSql(" WHERE CODVEND <> ?");
            sql.appendSql(" AND CODPARC = ?");
            sql.addParameter(codVend);
            sql.addParameter(codParc);

            ResultSet rs = sql.executeQuery();
            if (rs.next()) {
                throw new Exception("Parceiro já é outro vendedor");
            }
        }
    }

    /**
     * Each validaExistencia method follows the same pattern: SELECT 1 bound to the code, one row
     * is enough to throw, and the result set is closed in finally.
     */
    private void validaExistenciaFormulaComissaoPremiacao(BigDecimal codVend, JdbcWrapper jdbc) throws Exception {
        ResultSet rset = null;
        try {
            NativeSql queTemFormulaComissaoPremiacao = new NativeSql(jdbc);
            // SELECT 1 reads no columns; only whether any row exists matters.
            queTemFormulaComissaoPremiacao.appendSql("SELECT 1 FROM TGFFCV WHERE CODVEND = :CODVEND");
            queTemFormulaComissaoPremiacao.setNamedParameter("CODVEND", codVend);
            rset = queTemFormulaComissaoPremiacao.executeQuery();
            if (rset.next()) {
                throw new Exception("Há fórmula(s) de comissão para premiação cadastrada(s). Remova-as antes de remover o vendedor.");
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
    }

    private void validaExistenciaComissaoVendedorGrupo(BigDecimal codVend, JdbcWrapper jdbc) throws Exception {
        ResultSet rset = null;
        try {
            NativeSql queTemComissaoVendedorGrupo = new NativeSql(jdbc);
            queTemComissaoVendedorGrupo.appendSql("SELECT 1 FROM TGFCVG WHERE CODVEND = :CODVEND");
            queTemComissaoVendedorGrupo.setNamedParameter("CODVEND", codVend);
            rset = queTemComissaoVendedorGrupo.executeQuery();
            if (rset.next()) {
                throw new Exception("Há comissões por grupo/perfil relacionadas a esse vendedor. Remova-as antes de remover o vendedor.");
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
    }

    private void validaExistenciaExecutanteAgendaServicos(BigDecimal codVend, JdbcWrapper jdbc) throws Exception {
        ResultSet rset = null;
        try {
            NativeSql queTemRelacaoGrupoProduto = new NativeSql(jdbc);
            // This table is matched on CODEXEC, although the code is bound through the parameter
            // named CODVEND.
            queTemRelacaoGrupoProduto.appendSql("SELECT 1 FROM TGFCAS WHERE CODEXEC = :CODVEND");
            queTemRelacaoGrupoProduto.setNamedParameter("CODVEND", codVend);
            rset = queTemRelacaoGrupoProduto.executeQuery();
            if (rset.next()) {
                throw new Exception("Há um agendamento de serviço para este vendedor. Transfira-os para outro vendedor antes de remover.");
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
    }

    private void validaExistenciaRelacaoParceiros(BigDecimal codVend, JdbcWrapper jdbc) throws Exception {
        ResultSet rset = null;
        try {
            NativeSql queTemRelacaoParceiros = new NativeSql(jdbc);
            queTemRelacaoParceiros.appendSql("SELECT 1 FROM TGFRPV WHERE CODVEND = :CODVEND");
            queTemRelacaoParceiros.setNamedParameter("CODVEND", codVend);
            rset = queTemRelacaoParceiros.executeQuery();

            if (rset.next()) {
                throw new Exception("Há parceiros vinculados a esse vendedor. Remova-os antes de remover o vendedor.");
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
    }

    private void validaExistenciaRelacaoGrupoProduto(BigDecimal codVend, JdbcWrapper jdbc) throws Exception {
        ResultSet rset = null;
        try {
            NativeSql queTemRelacaoGrupoProduto = new NativeSql(jdbc);
            queTemRelacaoGrupoProduto.appendSql("SELECT 1 FROM TGFRGV WHERE CODVEND = :CODVEND");
            queTemRelacaoGrupoProduto.setNamedParameter("CODVEND", codVend);
            rset = queTemRelacaoGrupoProduto.executeQuery();

            if (rset.next()) {
                throw new Exception("Há um ou mais grupos de produtos relacionados a esse vendedor. Remova-os antes de remover o vendedor.");
            }
        } finally {
            JdbcUtils.closeResultSet(rset);
        }
    }

    /**
     * Does nothing for null. For a non-null record, SALDODISP and PROVACRESC are set to zero
     * whatever they held.
     */
    private void clearFieldsVO(DynamicVO vendedorVO) throws Exception {
        if (vendedorVO != null) {
            vendedorVO.setProperty("SALDODISP", BigDecimal.ZERO);
            vendedorVO.setProperty("PROVACRESC", BigDecimal.ZERO);
        }
    }

}
