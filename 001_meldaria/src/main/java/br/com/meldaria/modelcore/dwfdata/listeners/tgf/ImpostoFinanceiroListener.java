/*
 * Validates typed-in other-tax values on every insert and update of the financial tax record, and
 * runs the special INSS calculation only when the session property named by the constant is true,
 * with false as the default. Inserts pass null modified fields to that calculation while updates
 * pass the event's modified fields, so only updates give it change details.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosUtil;

public class ImpostoFinanceiroListener extends PersistenceEventAdapter{

	/**
	 * Key of the session property that switches the special INSS calculation on for this entity.
	 */
	public static final String VALIDACAO_CALCULO_INSS_ESPECIAL_ORIGEM_POPUP_TGFIMF = "validacao.calculo.inss.especial.origem.popup.tgfimf";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		final DynamicVO newVO = (DynamicVO) event.getVo();

		OutrosImpostosUtil.validaOutrosImpostosQuandoDigitado( newVO );

		if(JapeSession.getPropertyAsBoolean(VALIDACAO_CALCULO_INSS_ESPECIAL_ORIGEM_POPUP_TGFIMF, false)) {
			OutrosImpostosUtil.processarCalculoInssEspecial(newVO, null, "ImpostoFinanceiro");
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		final DynamicVO newVO = (DynamicVO) event.getVo();

		OutrosImpostosUtil.validaOutrosImpostosQuandoDigitado( newVO );

		if(JapeSession.getPropertyAsBoolean(VALIDACAO_CALCULO_INSS_ESPECIAL_ORIGEM_POPUP_TGFIMF, false)) {
			ModifingFields modFields = event.getModifingFields();
			OutrosImpostosUtil.processarCalculoInssEspecial(newVO, modFields, "ImpostoFinanceiro");
		}
	}

}
