/*
 * Fills a record's M3 field with its volume in cubic metres, computed from ALTURA, LARGURA and
 * COMPRIMENTO before each insert and update. Both hooks call calculaMetroCubico, and beforeUpdate
 * then sets setReavaliate(true) on the event's modified fields.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class TipoCaixaListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		calculaMetroCubico((DynamicVO) event.getVo());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		calculaMetroCubico((DynamicVO) event.getVo());
		event.getModifingFields().setReavaliate(true);
	}

	private void calculaMetroCubico(DynamicVO vo) {
		BigDecimal metrosCubicos = BigDecimal.ZERO;
		String unidade = vo.asString("UNIDADE");
		// Converte as medidas para milímetros
		BigDecimal multiplicador = BigDecimal.ONE;
		// The unit check is exact and case-sensitive. Any other UNIDADE, null included, keeps
		// factor 1, so those dimensions are taken as millimetres.
		if ("M".equals(unidade)) {
			multiplicador = BigDecimal.valueOf(1000);
		} else if ("CM".equals(unidade)) {
			multiplicador = BigDecimal.TEN;
		}
		
		double altura = vo.asBigDecimalOrZero("ALTURA")
						  .multiply(multiplicador)
						  .doubleValue();
		
		double largura = vo.asBigDecimalOrZero("LARGURA")
						   .multiply(multiplicador)
						   .doubleValue();
		
		double comprimento = vo.asBigDecimalOrZero("COMPRIMENTO")
							   .multiply(multiplicador)
							   .doubleValue();
		
		// A zero or missing dimension leaves M3 at zero.
		if (altura != 0 && comprimento != 0 && largura != 0) {
			// Dividing the mm³ product by 10^9 gives m³. For example, CM with 50, 40 and 30 gives
			// 500 × 400 × 300 = 60,000,000, which becomes 0.06 and is rounded to scale 8.
			metrosCubicos = BigDecimalUtil.getRounded(altura * largura * comprimento / 1000000000, 8);
		}
		vo.setProperty("M3", metrosCubicos);
	}

}
