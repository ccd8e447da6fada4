/*
 * Hands a fiscal unit record's UF code, description, and validity start and end to
 * UnidadesFiscaisPorUFHelper for period validation, on every insert and on updates that change the
 * end date.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.UnidadesFiscaisPorUFHelper;

public class UnidadesFiscaisPorUFListener extends PersistenceEventAdapter {

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception
	{
		// A change to DTINIVALID alone does not trigger revalidation.
		if(event.getModifingFields().isModifing("DTFIMVALID")){
			validarPeriodoDeValidade((DynamicVO)event.getVo());
		}
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception
	{
		validarPeriodoDeValidade((DynamicVO)event.getVo());
	}

	private void validarPeriodoDeValidade(DynamicVO vo) throws Exception
	{
		new UnidadesFiscaisPorUFHelper().validarPeriodoDeValidade(
				vo.asBigDecimal("CODUF"),
				vo.asString("DESCRICAO"),
				vo.asTimestamp("DTINIVALID"),
				vo.asTimestamp("DTFIMVALID"));
	}
}
