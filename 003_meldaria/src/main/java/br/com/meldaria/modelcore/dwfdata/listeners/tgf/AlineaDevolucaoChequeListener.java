/*
 * Rejects an insert or update of an ALINEACHEQDEV row when its code or its description holds only
 * whitespace. Both hooks call the same check, which throws before the row is saved.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

public class AlineaDevolucaoChequeListener extends PersistenceEventAdapter {

	public AlineaDevolucaoChequeListener() {
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validarAlinea(event);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validarAlinea(event);
	}

	private void validarAlinea(PersistenceEvent event) throws PersistenceException {
		DynamicVO alineaVO = (DynamicVO) event.getVo();
		
		String alinea = alineaVO.asString("ALINEACHEQDEV");
		// A null value passes this check. Only a non-null value that trims to empty, such as "
		// ", is refused, so a missing value is not rejected here.
		if (alinea != null && "".equals(alinea.trim())) {
			throw new PersistenceException("O campo 'Alínea' não parece ter um valor válido. Espaços em branco não são permitidos.");
		}
		
		String descricao = alineaVO.asString("DESCALINEACHEQDEV");
		if (descricao != null && "".equals(descricao.trim())) {
			throw new PersistenceException("O campo 'Descrição' não parece ter um valor válido. Espaços em branco não são permitidos.");
		}
	}

}
