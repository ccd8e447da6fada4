/*
 * Checks tax rates against the monthly base calculation option held in the Jape session under
 * CALCBASEMENSAL. When that option is S, the rate and the base reduction are handed to
 * AliquotaImpostoHelper, with a flag telling it whether this is an insert. Update calls each check
 * only when its own field changes and also forces CALCULAR to S for types R and G.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.impostos.AliquotaImpostoHelper;

import java.math.BigDecimal;

public class AliquotaImpostoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO aliquotaImpostoVO = (DynamicVO) event.getVo();
		validaAliquotasCalcBaseMensal(aliquotaImpostoVO, true);
		temReducao(aliquotaImpostoVO, true);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		ModifingFields modField = event.getModifingFields();
		DynamicVO aliquotaImpostoVO = (DynamicVO) event.getVo();
		if (modField.isModifing("ALIQUOTA")) {
			validaAliquotasCalcBaseMensal(aliquotaImpostoVO, false);
		}
		if (modField.isModifing("REDBASE")) {
			temReducao(aliquotaImpostoVO, false);
		}

		// A TIPO found inside the string R-G, such as R or G, always gets CALCULAR set to S on
		// update, whatever the caller sent.
		if ("R-G".indexOf(aliquotaImpostoVO.asString("TIPO")) > -1) {
			aliquotaImpostoVO.setProperty("CALCULAR", "S");
		}
	}

	private void validaAliquotasCalcBaseMensal(DynamicVO aliquotaImpostoVO, boolean insert) throws Exception {
		String CALCBASEMENSAL = (String) JapeSession.getProperty("CALCBASEMENSAL");
		if ("S".equals(CALCBASEMENSAL)) {
			// Only types T and E take part in the rate check; for example TIPO R skips it even
			// when CALCBASEMENSAL is S.
			if ("T-E".indexOf(aliquotaImpostoVO.asString("TIPO")) > -1) {
				BigDecimal codImp = aliquotaImpostoVO.asBigDecimal("CODIMP");
				double aliquotaAtual = aliquotaImpostoVO.asDouble("ALIQUOTA");
				AliquotaImpostoHelper.validaAliquotasCalcBaseMensal(codImp, aliquotaAtual, insert);
			}
		}
	}

	/**
	 * Unlike the rate check, the reduction check applies to every TIPO once CALCBASEMENSAL is S.
	 */
	private void temReducao(DynamicVO aliquotaImpostoVO, boolean insert) throws Exception {
		String CALCBASEMENSAL = (String) JapeSession.getProperty("CALCBASEMENSAL");
		if ("S".equals(CALCBASEMENSAL)) {
				BigDecimal codImp = aliquotaImpostoVO.asBigDecimal("CODIMP");
				double reducaoAtual = aliquotaImpostoVO.asDouble("REDBASE");
				AliquotaImpostoHelper.temReducao(codImp, reducaoAtual, insert);
		}
	}
}
