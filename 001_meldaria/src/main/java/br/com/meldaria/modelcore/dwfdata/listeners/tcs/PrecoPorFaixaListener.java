/*
 * Keeps price-band rows consistent. Insert and update run the same range and value checks. Insert
 * records the logged user in CODUSU, and update stamps DTALTER and marks the modified fields for
 * reevaluation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class PrecoPorFaixaListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {

		DynamicVO vo = (DynamicVO) event.getVo();

		BigDecimal codUsu = ((BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));

		validations(vo);

		// CODUSU is set only after the validations pass.
		vo.setProperty("CODUSU", codUsu);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modifingFields = event.getModifingFields();
		DynamicVO vo = (DynamicVO) event.getVo();
		vo.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		validations(vo);
		// DTALTER was changed by this listener, so the modified fields are flagged for
		// reevaluation.
		modifingFields.setReavaliate(true);
	}

	public void validations(DynamicVO vo) throws PersistenceException {
		// The comparison uses integer parts only: QTDINICIAL 5.7 and QTDFINAL 5.2 both become 5
		// and pass.
		if (vo.asBigDecimal("QTDFINAL").intValue() < (vo.asBigDecimal("QTDINICIAL").intValue())) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05534",
					new PersistenceException("Qtd.Final deve ser maior ou igual a Qtd.Inicial."));
		}

		// Only negative prices fail; a price of 0.0 passes.
		if (vo.asBigDecimal("PRECOUNIT").doubleValue() < 0.0D) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05535",
					new PersistenceException("Preço Unitário deve ser maior que zero."));
		}

		// The minimum billing value may be zero; for example, -0.01 fails.
		if (vo.asBigDecimal("VLRFATMIN").doubleValue() < 0.0D)
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E05536",
					new PersistenceException("Faturamento Mínimo deve ser maior ou igual a zero."));
	}
}
