/*
 * Hooks the tax-per-note record. Each insert and update first runs OutrosImpostosUtil's check on
 * the typed values. Then, only when the session property named by the constant is true, it runs
 * the special INSS calculation for entity "ImpostoNota".
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosUtil;

public class ImpostoNotaListener extends PersistenceEventAdapter {
  /**
   * The concatenation gives the key "validacao.calculo.inss.especial.origem.popup.tgfimn". The
   * lookups default to false, so the calculation is skipped unless the key is set.
   */
  private static final String VALIDACAO_CALCULO_INSS_ESPECIAL_ORIGEM_POPUP_TGFIMN = "validacao.calculo" + ".inss.especial.origem.popup.tgfimn";

  @Override
  public void beforeInsert(PersistenceEvent event) throws Exception {
    DynamicVO newVO = (DynamicVO) event.getVo();
    OutrosImpostosUtil.validaOutrosImpostosQuandoDigitado(newVO);

    if (JapeSession.getPropertyAsBoolean(VALIDACAO_CALCULO_INSS_ESPECIAL_ORIGEM_POPUP_TGFIMN, false)) {
      OutrosImpostosUtil.processarCalculoInssEspecial(newVO, null, "ImpostoNota");
    }
  }

  @Override
  public void beforeUpdate(PersistenceEvent event) throws Exception {
    DynamicVO newVO = (DynamicVO) event.getVo();
    OutrosImpostosUtil.validaOutrosImpostosQuandoDigitado(newVO);

    if (JapeSession.getPropertyAsBoolean(VALIDACAO_CALCULO_INSS_ESPECIAL_ORIGEM_POPUP_TGFIMN, false)) {
      // Insert passes null here, while update hands over the modified-field set so the calculation
      // can see which fields changed.
      ModifingFields modFields = event.getModifingFields();

      OutrosImpostosUtil.processarCalculoInssEspecial(newVO, modFields, "ImpostoNota");

    }
  }

}
