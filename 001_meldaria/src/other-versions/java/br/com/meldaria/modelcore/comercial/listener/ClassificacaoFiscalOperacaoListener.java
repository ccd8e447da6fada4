/*
 * Validates and completes fiscal operation classification records before they are saved, and
 * removes dependent rows before one is deleted. Inserts reuse the update path: CODCFO must be
 * readable as a number, and a missing GRUPOCFO is derived from that code. Deletion first clears
 * TermoAcordoApuracao rows that share the record's CODCFO.
 */
package br.com.meldaria.modelcore.comercial.listener;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class ClassificacaoFiscalOperacaoListener extends PersistenceEventAdapter{

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		beforeUpdate(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO cfopVO = (DynamicVO) event.getVo();

		BigDecimal codCfo = null;

		try {
			// A value that can't be read as a number is reported as a registered
			// IllegalArgumentException instead of the raw conversion error.
			codCfo = cfopVO.asBigDecimal("CODCFO");
		} catch (Exception e) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"CORE_E04280",
					new IllegalArgumentException("É necessário informar um valor numérico para o campo \"Código\""));
		}

		if (cfopVO.asBigDecimal("GRUPOCFO")==null){
			// The group is the code's first digit followed by "00"; for example, CODCFO 5102 gives
			// "5" + "00", so GRUPOCFO becomes 500. An existing GRUPOCFO is kept.
			cfopVO.setProperty("GRUPOCFO",new BigDecimal(codCfo.toString().substring(0,1)+"00"));
		}

	}

	public void beforeDelete(PersistenceEvent event) throws Exception{
		DynamicVO cfopVO = (DynamicVO)event.getVo();
		BigDecimal codCfo = cfopVO.asBigDecimal("CODCFO");

		// Runs in the before-delete hook, so the linked agreement rows are removed before the
		// classification row itself goes.
		EntityFacadeFactory.getDWFFacade().removeByCriteria(new FinderWrapper("TermoAcordoApuracao", "this.CODCFO = ? ", new Object[] { codCfo }));
	}
}
