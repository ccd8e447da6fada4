/*
 * Validates rows before they are stored and rewrites the date of recurring ones. On insert, the
 * scope code in NACIONAL decides which location field must be non-zero. A recurring row then has
 * DTFERIADO replaced by updateRecorrenteDate, and finally an empty description is refused. On
 * update only the date rewrite runs, and only when RECORRENTE is itself among the changed fields
 * and is now S.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class FeriadoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// asBigDecimalOrZero turns a missing code into 0, so an absent code and a zero code are
		// refused alike. A NACIONAL value other than N, E or M requires no location field.
		if ("N".equals(vo.asString("NACIONAL")) && vo.asBigDecimalOrZero("CODPAIS").intValue() == 0) {

			throw SKError.registry(TSLevel.ERROR, "CORE_E03719",
					new PersistenceException("O campo \"Pais\" deve ser informado."));

		} else if ("E".equals(vo.asString("NACIONAL")) && vo.asBigDecimalOrZero("CODUF").intValue() == 0) {

			throw SKError.registry(TSLevel.ERROR, "CORE_E03718",
					new PersistenceException("O campo \"Estado\" deve ser informado."));

		} else if ("M".equals(vo.asString("NACIONAL")) && vo.asBigDecimalOrZero("CODCID").intValue() == 0) {

			throw SKError.registry(TSLevel.ERROR, "CORE_E03717",
					new PersistenceException("O campo \"Cidade\" deve ser informado."));

		}
		if ("S".equals(vo.asString("RECORRENTE"))) {
			updateRecorrenteDate(vo);
		}

		// getEmptyAsNull makes an empty description fail like a null one. This check runs after
		// the date rewrite, so a refused insert may already have had DTFERIADO changed in its
		// value object.
		if (StringUtils.getEmptyAsNull(vo.asString("DESCRFERIADO")) == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E03720",
					new PersistenceException("Por favor preecha o campo \"Descrição\""));
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		// Location and description rules are not rechecked on update.
		if (event.getModifingFields().containsKey("RECORRENTE") && "S".equals(vo.asString("RECORRENTE"))) {
			updateRecorrenteDate(vo);
			// DTFERIADO was changed here after the modified fields were gathered, so they are
			// flagged for reevaluation.
			event.getModifingFields().setReavaliate(true);
		}
	}

	public void updateRecorrenteDate(DynamicVO vo) {
		Timestamp dtFeriado = vo.asTimestamp("DTFERIADO");
		Timestamp date = new Timestamp(TimeUtils.set(dtFeriado.getTime(), 1900, 1));
		vo.setProperty("DTFERIADO", date);
	}

}
