/*
 * Rejects certain special-situation codes on ECD responsible-institution records. On insert the
 * check always runs; on update it runs only when CODISE is among the modified fields, so edits to
 * other fields keep an existing code. The check throws a localized sitEspecInvalida error when
 * CODISE is "7" or "0" and DTMOV is on or after a fixed cutoff built with TimeUtils.buildData.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import com.meldaria.util.TimeUtils;

import java.util.Arrays;

/**
 * Class: Tela TCBIRE - Validações específicas para Instituições responsáveis
 * da escrituração da ECD
 *
 */
public class InstituicaoResponsavelECDListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO instResponsavelVO = (DynamicVO) event.getVo();
		validarSituacaoEspecial(instResponsavelVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO instResponsavelVO = (DynamicVO) event.getVo();
		ModifingFields fields = event.getModifingFields();
		if (fields.isModifing("CODISE")) {
			validarSituacaoEspecial(instResponsavelVO);
		}

	}

	private void validarSituacaoEspecial(DynamicVO instResponsavelVO) throws Exception {

		// CODISE is matched as a string, so it must equal "7" or "0" exactly; the date comparison
		// ignores time of day.
		if (Arrays.asList("7", "0").contains(instResponsavelVO.asString("CODISE"))
				&& TimeUtils.compareOnlyDates(instResponsavelVO.asTimestamp("DTMOV"),
						TimeUtils.buildData(1, 0, 2017)) >= 0) {
			throw new Exception(I18nServerSideBundle.getString("sitEspecInvalida", InstituicaoResponsavelECDListener.class));
		}

	}

}
