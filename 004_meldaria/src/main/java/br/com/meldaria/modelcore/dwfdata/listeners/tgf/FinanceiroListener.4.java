package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.commons.controller.util.DateUtil;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;

import javax.ejb.FinderException;

public class FinanceiroListener extends PersistenceEventAdapter {

    // Reverses the INSS withholding (RPA) accumulated for the partner in the month of the title
    private void RemoveRegistroInssRPA(DynamicVO FinanVO) throws Exception {
        DynamicVO inssRPAVO = null;
        PersistentLocalEntity inssRPAEntity = null;
        NativeSql qryImp = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // The competence key is the first day of the month of DTNEG, formatted and re-parsed with
        // dd/MM/yyyy so it becomes a midnight Timestamp. A title negotiated on day 17 of a month
        // maps to day 01 of that month.
        String dataCompetencia = DateUtil.dataFormat(TimeUtils.getInicioPeriodo(FinanVO.asTimestamp("DTNEG"), TimeUtils.TipoPeriodo.MES), DateUtil.DATA);

        try {
            qryImp = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
            qryImp.setReuseStatements(true);
            qryImp.appendSql("SELECT SUM(IMF.VALOR) AS VALOR, SUM(IMF.BASE) AS BASE ");
            qryImp.appendSql("FROM TGFIMF IMF ");
            qryImp.appendSql("INNER JOIN TGFIMC IMC ON (IMC.CODIMP = IMF.CODIMP) ");
            // Only tax type 5 with a positive VLRMAXINSS counts. An aggregate without GROUP BY
            // always returns one row, with NULL sums when nothing matches, which is why the sums
            // below go through getValueOrZero.
            qryImp.appendSql("WHERE IMF.NUFIN = :NUFIN AND IMC.TIPOIMPOSTO = :TIPOIMPOSTO AND IMC.VLRMAXINSS > 0");
            qryImp.setNamedParameter("NUFIN", FinanVO.asBigDecimal("NUFIN"));
            qryImp.setNamedParameter("TIPOIMPOSTO", 5);
            ResultSet rset = qryImp.executeQuery();

            if (rset.next()) {
                inssRPAEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("InssRPA", new Object[] {FinanVO.asBigDecimal("CODPARC"), new Timestamp(sdf.parse(dataCompetencia).getTime())});
                inssRPAVO = (DynamicVO) inssRPAEntity.getValueObject();

                if (inssRPAVO != null) {
                    // When this title's withholding is at least the value accumulated for the
                    // month, the monthly record is deleted instead of being left at zero or
                    // negative.
                    if (BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR")).compareTo(inssRPAVO.asBigDecimalOrZero("VLRIMP")) >= 0) {
                        JapeWrapper inssRPAWrapper = JapeFactory.dao("InssRPA");
                        inssRPAWrapper.deleteByCriteria("this.CODPARC = ? AND this.COMPETENCIA = ?", new Object[] {FinanVO.asBigDecimal("CODPARC"), new Timestamp(sdf.parse(dataCompetencia).getTime())});
                    } else {
                        // Otherwise only this title's share of base and tax is subtracted from the
                        // monthly totals.
                        inssRPAVO.setProperty("BASE", inssRPAVO.asBigDecimal("BASE").subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("BASE"))));
                        inssRPAVO.setProperty("VLRIMP", inssRPAVO.asBigDecimal("VLRIMP").subtract(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VALOR"))));
                        inssRPAEntity.setValueObject((EntityVO) inssRPAVO);
                    }
                }
            }
        } catch (FinderException fe) {
            // A missing InssRPA record for the partner and month means there is nothing to
            // reverse, so the exception is not rethrown.
            inssRPAVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("InssRPA");
        }
    }



    /**
     * Reopens the title by clearing its settlement date, settled value and settlement operation
     * type.
     */
    private void estornoDespesaDevCheque(DynamicVO financeiroVO) throws Exception, PersistenceException {
        EntityFacadeFactory.getDWFFacade();
        PersistentLocalEntity financeiro = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Financeiro", new Object[] { financeiroVO

                        .asBigDecimalOrZero("NUFIN") });
        financeiroVO.setProperty("DHBAIXA", null);
        financeiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
        financeiroVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
        financeiro.setValueObject((EntityVO) financeiroVO);
    }

    private void excluirAcertoFrete(DynamicVO financeiroVO, JdbcWrapper jdbc) throws Exception {

        // Unless the parameter allows it, a title that is a partial-settlement pending (TIPACERTO
        // 'P') blocks the removal.
        if (!MGECoreParameter.getParameterAsBoolean("wms.permite.exclusao.financeiro.pendencia.baixa.parcial")) {
            NativeSql queTemAcertoBaixaParcial = new NativeSql(jdbc);
            queTemAcertoBaixaParcial.appendSql("SELECT * FROM TGFFRE WHERE NUFIN = :NUFIN AND TIPACERTO = 'P'");
            ResultSet rset = null;

            try {
                queTemAcertoBaixaParcial.setNamedParameter("NUFIN", financeiroVO.asBigDecimal("NUFIN"));
                rset = queTemAcertoBaixaParcial.executeQuery();

                if (rset.next()) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02389", new Exception("O t\u00edtulo de financeiro com n\u00famero \u00danico " + financeiroVO.asBigDecimal("NUFIN") + " n\u00e3o pode ser exclu\u00eddo por ser uma pend\u00eancia de baixa parcial. Para exclu\u00ed-lo, estorne o t\u00edtulo original."));
                }
            } finally {
                // Closed even when the exception above is thrown.
                JdbcUtils.closeResultSet(rset);
            }
        }

        // Runs only after the check, removing every freight adjustment of the title.
        EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("AcertoFrete", "this.NUFIN = ?", new Object[] { financeiroVO.asBigDecimal("NUFIN") }));
    }

    /**
     * Unlinks the divergence records from the title instead of deleting them. No matches means no
     * change.
     */
    private void desvincularFinanceiroApuracaoDivergenciaICMSST(DynamicVO finVO) throws Exception {
        EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
        FinderWrapper finderApuracaoDivergencia = new FinderWrapper("ApuracaoDivergenciaICMSST", "this.NUFIN = ?",
                new Object[]{finVO.asBigDecimal("NUFIN")});

        Collection<DynamicVO> apuDivICMSSTCollection = dwf.findByDynamicFinderAsVO(finderApuracaoDivergencia);

        for (DynamicVO vo : apuDivICMSSTCollection) {
            vo.setProperty("NUFIN", null);
            dwf.saveEntity("ApuracaoDivergenciaICMSST", (EntityVO) vo);
        }
    }

}
