/*
 * Before insert and update, fills M3 from ALTURA, LARGURA and COMPRIMENTO, scaled by a factor
 * chosen from UNIDADE. On update it also flags the event's modifying fields for reevaluation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgw;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

@SuppressWarnings("unchecked")
public class ValidaCapacidadeUMAListener extends PersistenceEventAdapter {

	public void beforeInsert(PersistenceEvent event) throws Exception {
		this.calculaMetroCubico((DynamicVO) event.getVo());
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		this.calculaMetroCubico(vo);
		// Reevaluation is requested only on update, after M3 has been overwritten.
		event.getModifingFields().setReavaliate(true);
	}

	private void calculaMetroCubico(final DynamicVO vo) {
		BigDecimal metrosCubicos = BigDecimal.ZERO;
		String unidade = vo.asString("UNIDADE");

		BigDecimal multiplicador = BigDecimal.ONE;

		// "MM" gives 0.001, "CM" gives 0.1, and any other unit or null keeps 1. For example, CM
		// with 10×20×30 gives 6000×0.1 = 600.
		if ("MM".equals(unidade)) {
			multiplicador = multiplicador.divide(BigDecimal.valueOf(1000));
		} else if ("CM".equals(unidade)) {
			multiplicador = multiplicador.divide(BigDecimal.TEN);
		}

		BigDecimal altura = vo.asBigDecimalOrZero("ALTURA");
		BigDecimal largura = vo.asBigDecimalOrZero("LARGURA");
		BigDecimal comprimento = vo.asBigDecimalOrZero("COMPRIMENTO");

		// Any zero or missing dimension leaves M3 at zero instead of a partial product.
		if (BigDecimal.ZERO.compareTo(altura) != 0 && BigDecimal.ZERO.compareTo(comprimento) != 0
				&& BigDecimal.ZERO.compareTo(largura) != 0) {
			// The product is rounded to 6 decimal places.
			metrosCubicos = BigDecimalUtil.getRounded(altura.multiply(largura).multiply(comprimento)
					.multiply(multiplicador), 6);
		}

		vo.setProperty("M3", metrosCubicos);
	}
}
