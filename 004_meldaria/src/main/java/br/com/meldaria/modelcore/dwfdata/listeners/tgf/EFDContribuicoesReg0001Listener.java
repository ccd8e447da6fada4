/*
 * Delegates register 0001 rows to EFDContribuicoesUtil, using the code "0001" on insert. Its
 * delete also clears child registers: after validarArquivoConfirmado, it calls
 * removerRegistroFilho for seven codes, from 0035 through 0600, each with the event's JDBC
 * wrapper.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

public class EFDContribuicoesReg0001Listener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		final DynamicVO efdContribuicoesReg0001VO = (DynamicVO) event.getVo();
		// The event's JDBC wrapper is handed along, so the fill runs on the event's own
		// connection.
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg0001VO, "0001",
				event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		final DynamicVO efdContribuicoesReg0001VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg0001VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		final DynamicVO efdContribuicoesReg0001VO = (DynamicVO) event.getVo();
		// Validation comes first. If it throws, none of the seven removerRegistroFilho calls below
		// run.
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg0001VO);

		// The calls run in the order listed. An exception from one of them propagates and stops
		// the calls after it.
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg0001VO, "0035");
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg0001VO, "0100");
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg0001VO, "0110");
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg0001VO, "0120");
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg0001VO, "0140");
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg0001VO, "0500");
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg0001VO, "0600");
	}

}
