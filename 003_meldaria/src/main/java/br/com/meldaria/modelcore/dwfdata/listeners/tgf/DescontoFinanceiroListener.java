/*
 * Checks that the discounts applied to a financial record agree, code by code, with the totals
 * read by the SQL resource queTotaisFinanc.sql. After an insert it writes an accumulated discount
 * sum into the Financeiro entity. beforeInsert and beforeUpdate run validaDescontos with the
 * event's JDBC connection. The somaVlrDesconto field carries the sum from that validation to
 * afterInsert, so the two hooks depend on running on the same listener instance in that order.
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class DescontoFinanceiroListener extends PersistenceEventAdapter {

	// Acumulado em validaDescontos e gravado no financeiro em afterInsert
	double somaVlrDesconto;
	
	/**
	 * Loads Financeiro by the record's NUFIN and sets its VLRDESC from the field accumulated in
	 * validaDescontos.
	 */
	public void afterInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();		

		PersistentLocalEntity persistentLocalEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Financeiro", vo.asBigDecimal("NUFIN"));
		DynamicVO financeiroVO = (DynamicVO) persistentLocalEntity.getValueObject();
		financeiroVO.setProperty("VLRDESC",BigDecimal.valueOf(somaVlrDesconto));
		persistentLocalEntity.setValueObject((EntityVO)financeiroVO);
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		validaDescontos(event.getJdbcWrapper(), vo);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO)event.getVo();
		validaDescontos(event.getJdbcWrapper(), vo);
	}
	
	/**
	 * For each discount code the query returns, every applied discount with that code must have
	 * exactly the query's VLRDESC, and at least one must exist. The first mismatch or missing code
	 * throws IllegalArgumentException.
	 */
	private void validaDescontos(JdbcWrapper jdbc, DynamicVO vo) throws Exception {
		boolean possuiCodDesc;
		
		Collection descFinanAplica = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("DescontoFinanceiroAplicado", "this.NUFIN = ?", vo.asBigDecimal("NUFIN")));
		
		NativeSql sql = new NativeSql(jdbc);
		// The query text is read from a resource beside this class and must return CODDESC and
		// VLRDESC columns for the NUFIN parameter.
		sql.loadSql(this.getClass(), "queTotaisFinanc.sql");
		sql.setNamedParameter("NUFIN", vo.asBigDecimal("NUFIN"));
		
		ResultSet rs = sql.executeQuery();
		
		while (rs.next()) {
			possuiCodDesc = false;
			int codDesc = rs.getInt("CODDESC");
			
			Iterator iterator = descFinanAplica.iterator();
			while (iterator.hasNext()) {
				DynamicVO descFinanAplicVO = (DynamicVO)iterator.next();
				if (descFinanAplicVO.asInt("CODDESC") == codDesc) {
					// compareTo ignores scale, so 10.0 and 10.00 count as equal.
					if (descFinanAplicVO.asBigDecimal("VLRDESC").compareTo(rs.getBigDecimal("VLRDESC")) != 0) {
						throw new IllegalArgumentException("Código de Desconto: " + codDesc + "\nSoma dos descontos das notas é diferente do valor informado no financeiro.");
					} else {
						possuiCodDesc = true;
					}
				}

				// This runs for every applied discount, matching or not, on each pass of the outer
				// loop. With two query rows and applied discounts totalling 15, the field grows by
				// 30.
				somaVlrDesconto += descFinanAplicVO.asDouble("VLRDESC");		
			}
			// A code in the query result with no applied discount of that code is an error, while
			// applied codes absent from the query are not checked.
			if (!possuiCodDesc) {
				throw new IllegalArgumentException("Código de Desconto: " + codDesc + "\nEstá informado nas notas e não está informado no financeiro.");
			}
			
		}
	}
	
}
