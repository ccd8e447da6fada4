/*
 * Before a discount row is inserted or updated, checks the totals from the queTotaisFinanc.sql
 * query for its NUFIN. Each discount code those totals list must also appear among the
 * DescontoFinanceiroAplicado rows of that NUFIN, with an equal VLRDESC. After an insert, a running
 * discount total is written into the Financeiro entity's VLRDESC. The total is kept in the
 * instance field somaVlrDesconto, which validaDescontos fills during beforeInsert and afterInsert
 * reads. Both hooks must therefore run on the same listener instance, in that order.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class DescontoFinanceiroListener extends PersistenceEventAdapter {

    /**
     * Running total that validaDescontos adds to and afterInsert writes out as a BigDecimal.
     */
    double somaVlrDesconto;
    
    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        // Loads the parent financial record by the inserted row's NUFIN and saves it back with the
        // accumulated total as its VLRDESC.
        PersistentLocalEntity persistentLocalEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Financeiro", vo.asBigDecimal("NUFIN"));
        DynamicVO financeiroVO = (DynamicVO) persistentLocalEntity.getValueObject();
        financeiroVO.setProperty("VLRDESC", BigDecimal.valueOf(this.somaVlrDesconto));
        persistentLocalEntity.setValueObject((EntityVO) financeiroVO);
    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        validaDescontos(event.getJdbcWrapper(), (DynamicVO) event.getVo());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        validaDescontos(event.getJdbcWrapper(), (DynamicVO) event.getVo());
    }

    /**
     * Método que valida descontos de acordo com o financeiro
     */
    private void validaDescontos(JdbcWrapper jdbc, DynamicVO vo) throws Exception {
        Collection descFinanAplica = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("DescontoFinanceiroAplicado", "this.NUFIN = ?", vo.asBigDecimal("NUFIN")));

        NativeSql sql = new NativeSql(jdbc);
        sql.loadSql(this.getClass(), "queTotaisFinanc.sql");
        sql.setNamedParameter("NUFIN", vo.asBigDecimal("NUFIN"));

        ResultSet rs = sql.executeQuery();
        while (rs.next()) {
            boolean possuiCodDesc = false;
            int codDesc = rs.getInt("CODDESC");
            for (Object obj : descFinanAplica) {
                DynamicVO descFinanAplicVO = (DynamicVO) obj;
                if (descFinanAplicVO.asInt("CODDESC") == codDesc) {
                    // compareTo ignores scale, so 10.0 and 10.00 count as equal here.
                    if (descFinanAplicVO.asBigDecimal("VLRDESC").compareTo(rs.getBigDecimal("VLRDESC")) != 0) {
                        throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00819", new IllegalArgumentException("Código de Desconto: " + codDesc + "\nSoma dos descontos das notas é diferente do valor informado no financeiro."));
                    }
                    possuiCodDesc = true;
                }
                this.somaVlrDesconto = this.somaVlrDesconto + descFinanAplicVO.asDouble("VLRDESC");
            }
            // Only codes returned by the query are checked; an applied discount with no matching
            // query row raises no error.
            if (!possuiCodDesc) {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E00820", new IllegalArgumentException("Código de Desconto: " + codDesc + "\nEstá informado nas notas e não está informado no financeiro."));
            }
        }
    }
}
