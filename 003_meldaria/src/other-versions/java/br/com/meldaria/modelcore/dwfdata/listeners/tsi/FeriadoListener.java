/*
 * Validates holidays on insert and normalizes recurring ones. NACIONAL selects which location
 * field must be filled: 'N' needs CODPAIS, 'E' needs CODUF and 'M' needs CODCID, each treating
 * null as zero. For recurring holidays (RECORRENTE 'S'), updateRecorrenteDate rewrites the date on
 * insert, and on update when RECORRENTE is among the modified fields. Update performs no other
 * check.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class FeriadoListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		if ("N".equals(vo.asString("NACIONAL")) && vo.asBigDecimalOrZero("CODPAIS").intValue() == 0)
			throw new PersistenceException("O campo \"Pais\" deve ser informado.");
		if ("E".equals(vo.asString("NACIONAL")) && vo.asBigDecimalOrZero("CODUF").intValue() == 0)
			throw new PersistenceException("O campo \"Estado\" deve ser informado.");
		if ("M".equals(vo.asString("NACIONAL")) && vo.asBigDecimalOrZero("CODCID").intValue() == 0)
			throw new PersistenceException("O campo \"Cidade\" deve ser informado.");
		
		// The date is rewritten before the description check, so an insert rejected for a blank
		// description has already had its VO changed.
		if ("S".equals(vo.asString("RECORRENTE"))) 
			updateRecorrenteDate(vo);
		
		if (StringUtils.getEmptyAsNull(vo.asString("DESCRFERIADO")) == null)
			throw new PersistenceException("Por favor preecha o campo \"Descrição\"");
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		
		// Only a change to RECORRENTE triggers the rewrite; editing DTFERIADO alone on a recurring
		// holiday keeps the date as given. setReavaliate flags the rewritten date for
		// re-evaluation.
		if (event.getModifingFields().containsKey("RECORRENTE")) 
			if ("S".equals(vo.asString("RECORRENTE"))) {
				updateRecorrenteDate(vo);
				event.getModifingFields().setReavaliate(true);
			}
	}
	
	public void updateRecorrenteDate(DynamicVO vo) {
		// DTFERIADO must be present, since its time value is passed straight to TimeUtils.set.
		Timestamp dtFeriado = vo.asTimestamp("DTFERIADO");
		// Feriado recorrente: a data é gravada com o ano fixo 1900
		Timestamp date = new Timestamp(TimeUtils.set(dtFeriado.getTime(), 1900, 1));
		vo.setProperty("DTFERIADO", date);
	}

}
