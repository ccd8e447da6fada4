/*
 * Validates course entries on insert and update. DATINICIO must lie in the past, and when DATFIM
 * is also set it must come strictly after DATINICIO. A failed check throws before the adapter's
 * hook runs.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tfc;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

public class CursoCurriculoListener extends PersistenceEventAdapter {

	private static final Logger logger = Logger.getLogger(CursoCurriculoListener.class);

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validation(event);
		super.beforeInsert(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validation(event);
		super.beforeUpdate(event);
	}

	private void validation(PersistenceEvent event) throws Exception {

		DynamicVO curriculoVO = (DynamicVO) event.getVo();

		Timestamp dataNascimento = curriculoVO.asTimestamp("DATINICIO");
		// DATINICIO must be strictly before the current instant, so a course starting now or later
		// is rejected.
		validate(dataNascimento.before(new Date()), "erroValidacaoDataInicio");

		Timestamp dtFinal = curriculoVO.asTimestamp("DATFIM");
		Timestamp dtInicial = curriculoVO.asTimestamp("DATINICIO");

		if (dtFinal != null && dtInicial != null) {
			// Identical timestamps give compareTo 0 and fail, so the end must be later than the
			// start.
			validate(dtFinal.compareTo(dtInicial) == 1, "erroValidacaoPeriodoCurso");
		}
	}

	/**
	 * Looks up the message for the key, logs it, and throws it registered under CORE_E00936.
	 */
	private void validate(boolean check, String exceptionKey) throws Exception {
		if (!check) {
			String msg = I18nServerSideBundle.getString(exceptionKey, CursoCurriculoListener.class);
			logger.error(msg);
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00936", new Exception(msg));
		}
	}
}
