/*
 * Rejects an ALINEACHEQDEV or DESCALINEACHEQDEV value made only of whitespace, before both inserts
 * and updates, by throwing a registered PersistenceException.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class AlineaDevolucaoChequeListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		this.validarAlinea(event);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		this.validarAlinea(event);	
	}
	
	private void validarAlinea(PersistenceEvent event) throws PersistenceException {
		DynamicVO alineaVO = (DynamicVO) event.getVo();

		// Null values pass, so either field may be absent. "  " trims to "" and fails, while " 12
		// " passes and is saved untrimmed, because the trimmed text is used only for the check.
		String alinea = alineaVO.asString("ALINEACHEQDEV");
		if (alinea != null && "".equals(alinea.trim()))
			throw SKError.registry(TSLevel.ERROR, "CORE_E00366", new PersistenceException("O campo 'Alínea' não parece ter um valor válido. Espaços em branco não são permitidos."));

		String descricao = alineaVO.asString("DESCALINEACHEQDEV");
		if (descricao != null && "".equals(descricao.trim()))
			throw SKError.registry(TSLevel.ERROR, "CORE_E00367", new PersistenceException("O campo 'Descrição' não parece ter um valor válido. Espaços em branco não são permitidos."));
	}
}
