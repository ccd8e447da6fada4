/*
 * Keeps the tax base of a financial title in step with the deduction amounts of its dependents.
 * Inserts subtract the new VLRDEDUCAO, deletes add it back, and updates subtract only the
 * difference between the new and old values. All three paths run one UPDATE on the TGFIMF rows of
 * the same NUFIN whose tax has TIPOIMPOSTO 8. That UPDATE recomputes VALOR from the adjusted BASE
 * and ALIQUOTA.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class DepenFinancDeducaoListener extends PersistenceEventAdapter {
    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        DynamicVO dependVO = (DynamicVO) event.getVo();
        this.recalcularBaseDeducao(dependVO.asBigDecimal("NUFIN"), dependVO.asBigDecimal("VLRDEDUCAO"), false);
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        boolean ehDelecao = true;
        DynamicVO dependVO = (DynamicVO) event.getVo();
        this.recalcularBaseDeducao(dependVO.asBigDecimal("NUFIN"), dependVO.asBigDecimal("VLRDEDUCAO"), ehDelecao);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO newDependVo = (DynamicVO) event.getVo();
        DynamicVO oldDependVo = (DynamicVO) event.getOldVO();
        ModifingFields modifingFields = event.getModifingFields();
        if (modifingFields.isModifing("VLRDEDUCAO")) {
            // Passing the difference keeps the base consistent. Old 100 and new 150 subtract 50,
            // while a new null counts as zero and subtracts -150, which adds 150 back.
            this.recalcularBaseDeducao(newDependVo.asBigDecimal("NUFIN"), BigDecimalUtil.getValueOrZero(newDependVo.asBigDecimal("VLRDEDUCAO")).subtract(oldDependVo.asBigDecimal("VLRDEDUCAO")), false);
        }

    }

    private void recalcularBaseDeducao(BigDecimal nuFin, BigDecimal vlrDeducao, boolean ehDelecao) throws Exception {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            // The facade's JDBC wrapper is closed in the finally block whether or not the update
            // succeeds.
            jdbc = entityFacade.getJdbcWrapper();
            NativeSql queUpdateVlrDeducao = new NativeSql(jdbc);
            queUpdateVlrDeducao.appendSql("UPDATE TGFIMF");
            // SQL evaluates every SET expression against the row as it was before the update, so
            // VALOR is computed from the adjusted base. For example, BASE 1000, deduction 189.59
            // and ALIQUOTA 7.5 give BASE 810.41 and VALOR 60.78.
            if (ehDelecao) {
                queUpdateVlrDeducao.appendSql(" SET BASE = BASE + :VLRDEDUCAO, VALOR = ROUND((BASE + :VLRDEDUCAO) * ALIQUOTA / 100, 2)");
            } else {
                queUpdateVlrDeducao.appendSql(" SET BASE = BASE - :VLRDEDUCAO, VALOR = ROUND((BASE - :VLRDEDUCAO) * ALIQUOTA / 100, 2)");
            }

            // The subquery limits the update to tax codes of type 8 linked to this NUFIN, and the
            // outer NUFIN filter leaves other titles that share those codes untouched.
            queUpdateVlrDeducao.appendSql(" WHERE CODIMP IN (");
            queUpdateVlrDeducao.appendSql(" SELECT IMF.CODIMP");
            queUpdateVlrDeducao.appendSql(" FROM TGFIMF IMF");
            queUpdateVlrDeducao.appendSql(" INNER JOIN TGFIMC IMC ON IMF.CODIMP = IMC.CODIMP");
            queUpdateVlrDeducao.appendSql(" WHERE IMF.NUFIN = :NUFIN");
            queUpdateVlrDeducao.appendSql(" AND IMC.TIPOIMPOSTO = 8) AND NUFIN = :NUFIN");
            // The deduction is rounded to two places before binding, so the base and the value use
            // the same amount.
            queUpdateVlrDeducao.setNamedParameter("VLRDEDUCAO", BigDecimalUtil.getRounded(vlrDeducao, 2));
            queUpdateVlrDeducao.setNamedParameter("NUFIN", nuFin);
            queUpdateVlrDeducao.executeUpdate();
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

    }
}
