/*
 * Guards a PIS/COFINS nature's validity window (DTINIVALIDADE to DTFIMVALIDADE). On insert it only
 * checks that the dates are in order. On update, when a validity date changes, it repeats that
 * check. It then re-validates every company already linked in TGFNATPCEMP against the new window,
 * using the same RelacaoNatPisCofinsEmpHelper as the company-link listener.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.RelacaoNatPisCofinsEmpHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;

public class RelacaoNatPisCofinsListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        validarPeriodoDeValidade(vo);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        ModifingFields modFields = event.getModifingFields();
        DynamicVO vo = (DynamicVO) event.getVo();

        // Date order is checked before the company links, so a reversed window is rejected without
        // querying TGFNATPCEMP.
        if (modFields.isModifingAny("DTINIVALIDADE,DTFIMVALIDADE")) {
            validarPeriodoDeValidade(vo);

            validarEmpresaPeriodoDeValidade(vo);
        }
    }

    private void validarPeriodoDeValidade(DynamicVO vo) throws Exception {
        // A null end date means no end and always passes; the check fails only when the end is
        // strictly earlier, e.g. start day 10 with end day 9 fails, while end day 10 passes
        // because compareTo returns 0.
        if (vo.asTimestamp("DTFIMVALIDADE") != null && vo.asTimestamp("DTFIMVALIDADE").compareTo(vo.asTimestamp("DTINIVALIDADE")) < 0) {
            throw new Exception("A data fim de validade deve estar vazia ou maior ou igual a data início de validade.");
        }
    }

    /**
     * Unlike the company-link listener, the nature values and dates come from the row being saved,
     * so linked companies are checked against the edited window rather than the stored one.
     */
    private void validarEmpresaPeriodoDeValidade(DynamicVO vo) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        NativeSql sqlNATPCE = null;
        ResultSet rsNATPCE = null;
        RelacaoNatPisCofinsEmpHelper relacaoNatPisCofinsEmpHelper = new RelacaoNatPisCofinsEmpHelper();

        try {
            sqlNATPCE = new NativeSql(dwfEntityFacade.getJdbcWrapper());
            sqlNATPCE.resetSqlBuf();

            sqlNATPCE.appendSql("SELECT CODEMP FROM TGFNATPCEMP WHERE NUNATPISCOF = :NUNATPISCOF");

            sqlNATPCE.setNamedParameter("NUNATPISCOF", vo.asBigDecimal("NUNATPISCOF"));

            rsNATPCE = sqlNATPCE.executeQuery();

            // Calls the helper once per linked company; with no linked rows nothing is checked,
            // and an exception from any call stops the loop and the save.
            while (rsNATPCE.next()) {
                relacaoNatPisCofinsEmpHelper.validarNaturezaPisCofinsEmpresaPeriodoDeValidade(rsNATPCE.getBigDecimal("CODEMP"),
                        vo.asBigDecimal("CODNAT"), vo.asBigDecimal("NUNATPISCOF"), vo.asTimestamp("DTINIVALIDADE"),
                        vo.asTimestamp("DTFIMVALIDADE"));
            }
        } finally {
            JdbcUtils.closeResultSet(rsNATPCE);
            NativeSql.releaseResources(sqlNATPCE);
        }
    }

}
