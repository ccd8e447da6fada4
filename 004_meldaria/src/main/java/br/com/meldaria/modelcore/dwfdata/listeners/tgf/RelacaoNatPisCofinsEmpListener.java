/*
 * Checks a company's link to a PIS/COFINS nature against that nature's validity period before the
 * link row is saved. On insert it always checks, and on update only when CODEMP changes.
 * validarEmpresaPeriodoDeValidade reads the parent TGFNATPC row by NUNATPISCOF. It then passes the
 * nature code and validity dates, together with this row's company, to
 * RelacaoNatPisCofinsEmpHelper, which decides whether to reject the link.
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

public class RelacaoNatPisCofinsEmpListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        validarEmpresaPeriodoDeValidade(vo);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        ModifingFields modFields = event.getModifingFields();
        DynamicVO vo = (DynamicVO) event.getVo();

        // Edits that leave CODEMP unchanged skip the lookup, because the nature and its dates are
        // read from TGFNATPC rather than from this row.
        if (modFields.isModifingAny("CODEMP")) {
            validarEmpresaPeriodoDeValidade(vo);
        }
    }

    /**
     * The company comes from the row being saved, but CODNAT and both validity dates come from the
     * parent nature row, so the helper sees the nature's window.
     */
    private void validarEmpresaPeriodoDeValidade(DynamicVO vo) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        NativeSql sqlNATPC = null;
        ResultSet rsNATPC = null;
        RelacaoNatPisCofinsEmpHelper relacaoNatPisCofinsEmpHelper = new RelacaoNatPisCofinsEmpHelper();

        try {
            sqlNATPC = new NativeSql(dwfEntityFacade.getJdbcWrapper());
            sqlNATPC.resetSqlBuf();

            sqlNATPC.appendSql("SELECT CODNAT, DTINIVALIDADE, DTFIMVALIDADE FROM TGFNATPC WHERE NUNATPISCOF = :NUNATPISCOF");

            sqlNATPC.setNamedParameter("NUNATPISCOF", vo.asBigDecimal("NUNATPISCOF"));

            rsNATPC = sqlNATPC.executeQuery();

            // Only the first matching row is used; when no TGFNATPC row has this NUNATPISCOF, no
            // validation happens and the save goes ahead.
            if (rsNATPC.next()) {
                relacaoNatPisCofinsEmpHelper.validarNaturezaPisCofinsEmpresaPeriodoDeValidade(vo.asBigDecimal("CODEMP"),
                        rsNATPC.getBigDecimal("CODNAT"), vo.asBigDecimal("NUNATPISCOF"), rsNATPC.getTimestamp("DTINIVALIDADE"),
                        rsNATPC.getTimestamp("DTFIMVALIDADE"));
            }
        } finally {
            // Runs on success and on exceptions, closing the cursor before the statement resources
            // are released.
            JdbcUtils.closeResultSet(rsNATPC);
            NativeSql.releaseResources(sqlNATPC);
        }
    }

}
