/*
 * Before each insert and update, normalizes MES, derives the final balance and its sign from
 * entries and exits, and sets DIGITADO to "S" unless it already is or PROCESSADO is present.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

public class LivroCDProdutorRuralRQ200Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO livroCDProdutorRuralRQ200VO = (DynamicVO) event.getVo();
		this.ajustarRegistroQ200(livroCDProdutorRuralRQ200VO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO livroCDProdutorRuralRQ200VO = (DynamicVO) event.getVo();
		this.ajustarRegistroQ200(livroCDProdutorRuralRQ200VO);
	}
	
	private void ajustarRegistroQ200(DynamicVO livroCDProdutorRuralRQ200VO) {
		// MES is moved to the start of its month, so any day within one month stores the same
		// value.
		livroCDProdutorRuralRQ200VO.setProperty("MES", TimeUtils.getMonthStart(livroCDProdutorRuralRQ200VO.asTimestamp("MES")));

		// SLDFIN keeps the magnitude and NATSLDFIN the sign: VLENTRADA 100 and VLSAIDA 150 give
		// -50, stored as 50 with "N". A zero balance gets "P", and the magnitude passes through a
		// double.
		BigDecimal sldFin = livroCDProdutorRuralRQ200VO.asBigDecimal("VLENTRADA").subtract(livroCDProdutorRuralRQ200VO.asBigDecimal("VLSAIDA"));
		livroCDProdutorRuralRQ200VO.setProperty("SLDFIN", BigDecimal.valueOf(Math.abs(sldFin.doubleValue())));
		livroCDProdutorRuralRQ200VO.setProperty("NATSLDFIN", sldFin.compareTo(BigDecimal.ZERO) == -1 ? "N" : "P");
		
		if(!"S".equals(livroCDProdutorRuralRQ200VO.asString("DIGITADO")) && !livroCDProdutorRuralRQ200VO.containsProperty("PROCESSADO")) {
			livroCDProdutorRuralRQ200VO.setProperty("DIGITADO", "S");
		}
	}
}
