/*
 * Checks price-range rows on insert and update with one routine. QTDFINAL may not be below
 * QTDINICIAL, and PRECOUNIT and VLRFATMIN may not be negative. An insert also stores the logged-in
 * user in CODUSU. An update stamps DTALTER and flags the fields for reevaluation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class PrecoPorFaixaListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		BigDecimal codUsu = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
		
		validations(vo);
		vo.setProperty("CODUSU", codUsu);
		
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		
		vo.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		
		validations(vo);
		modifingFields.setReavaliate(true);
	
	}
	
	public void validations(DynamicVO vo) throws PersistenceException{
		// Quantities are compared after intValue drops their fractions, so 5.2 to 5.7 compares as
		// 5 to 5 and passes. Equal values pass too.
		if(vo.asBigDecimal("QTDFINAL").intValue() < vo.asBigDecimal("QTDINICIAL").intValue())
			throw new PersistenceException("Qtd.Final deve ser maior ou igual a Qtd.Inicial.");
		if(vo.asBigDecimal("PRECOUNIT").doubleValue() < 0)
			throw new PersistenceException("Preço Unitário deve ser maior que zero.");
		// Zero is allowed, and only negative values are refused.
		if(vo.asBigDecimal("VLRFATMIN").doubleValue() < 0)
			throw new PersistenceException("Faturamento Mínimo deve ser maior ou igual a zero.");
	}

}
