package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;

/**
 * 
 * Preenche a quantidade minima de respostas da cotação quando não informada
 * 
 */
public class ItemCotacaoListener extends PersistenceEventAdapter {
	private static final long serialVersionUID = 1L;

	/**
	 * Método responsável por verificar se o o campo RESPMINCOT está nulo, e caso
	 * esteja busca o parametro mge.cotacao.minimo.respostas
	 * 
	 */
	@SuppressWarnings("unused")
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Only a null RESPMINCOT is filled, so an explicit value, zero included, is kept. A null
		// parameter leaves the field null.
		if (vo.getProperty("RESPMINCOT") == null){
			vo.setProperty("RESPMINCOT", (BigDecimal) MGECoreParameter
					.getParameter("mge.cotacao.minimo.respostas"));
		}
	}
}
