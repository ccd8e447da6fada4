/*
 * Rejects the insert of a PIS/COFINS credit-utilisation row unless its period PER_UTI_CRED falls
 * on day 1 of a month, using the same day rule as the assessment period in
 * CreditoPisCofinsListener; only insert is checked here.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Calendar;

public class CreditoUtilizadoPisCofinsListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO credUtilizacaoPisCofinsVO = (DynamicVO) event.getVo();
		validarPeriodoUtilizacao(credUtilizacaoPisCofinsVO);
	}

	private void validarPeriodoUtilizacao(DynamicVO credUtilizacaoPisCofinsVO) throws Exception {
		Calendar calendar = Calendar.getInstance();
		// The day comes from the default-time-zone calendar, so only DAY_OF_MONTH matters: day 1
		// at any hour passes, and any other day throws CORE_E00281.
		calendar.setTime(credUtilizacaoPisCofinsVO.asTimestamp("PER_UTI_CRED"));
		if (calendar.get(Calendar.DAY_OF_MONTH) != 1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00281", new Exception("Dia para \"Período de utilização do crédito\" deve ser 01."));
		}
	}

}
