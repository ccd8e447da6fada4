/*
 * Before each insert and update, derives the final balance and its sign from entries and exits,
 * then sets DIGITADO to "S" unless it already is or PROCESSADO is present.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class LivroCDProdutorRuralRQ100Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO livroCDProdutorRuralRQ100VO = (DynamicVO) event.getVo();
		this.ajustarRegistroQ100(livroCDProdutorRuralRQ100VO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO livroCDProdutorRuralRQ100VO = (DynamicVO) event.getVo();
		this.ajustarRegistroQ100(livroCDProdutorRuralRQ100VO);
	}
	
	private void ajustarRegistroQ100(DynamicVO livroCDProdutorRuralRQ100VO) {
		// SLDFIN keeps the magnitude and NATSLDFIN the sign: VLENTRADA 80 and VLSAIDA 30 give 50,
		// stored as 50 with "P". A negative difference gets "N", and zero counts as "P".
		BigDecimal sldFin = livroCDProdutorRuralRQ100VO.asBigDecimal("VLENTRADA").subtract(livroCDProdutorRuralRQ100VO.asBigDecimal("VLSAIDA"));
		livroCDProdutorRuralRQ100VO.setProperty("SLDFIN", BigDecimal.valueOf(Math.abs(sldFin.doubleValue())));
		livroCDProdutorRuralRQ100VO.setProperty("NATSLDFIN", sldFin.compareTo(BigDecimal.ZERO) == -1 ? "N" : "P");
		
		// A PROCESSADO property present in any form, or DIGITADO already "S", keeps the flag as it
		// is.
		if(!"S".equals(livroCDProdutorRuralRQ100VO.asString("DIGITADO")) && !livroCDProdutorRuralRQ100VO.containsProperty("PROCESSADO")) {
			livroCDProdutorRuralRQ100VO.setProperty("DIGITADO", "S");
		}
	}
}
