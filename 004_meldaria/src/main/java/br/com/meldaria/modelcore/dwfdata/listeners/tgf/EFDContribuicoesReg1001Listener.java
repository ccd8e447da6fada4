/*
 * Attaches persistence hooks to rows of record "1001". Inserts and updates go through the same
 * shared filler and edit resolution as the other record listeners. On delete, the record must
 * first pass the confirmed-file validation. After that, rows of seven dependent record codes are
 * removed through EFDContribuicoesUtil, all using the event's JDBC wrapper.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.EFDContribuicoesUtil;

public class EFDContribuicoesReg1001Listener extends PersistenceEventAdapter {
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg1001VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.preencherRegistroEFDContribuicoes(efdContribuicoesReg1001VO, "1001", event.getJdbcWrapper());
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg1001VO = (DynamicVO) event.getVo();
		EFDContribuicoesUtil.resolverEdicaoRegistroEFDContribuicoes(efdContribuicoesReg1001VO);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO efdContribuicoesReg1001VO = (DynamicVO) event.getVo();
		// Validation runs before any removal, so a delete it refuses leaves every child row in
		// place.
		EFDContribuicoesUtil.validarArquivoConfirmado(efdContribuicoesReg1001VO);
		// Children are removed one code at a time in this fixed order: 1010, 1020, 1100, 1300,
		// 1500, 1700, 1900. If one removal throws, the later codes are not reached.
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg1001VO, "1010");
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg1001VO, "1020");
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg1001VO, "1100");
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg1001VO, "1300");
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg1001VO, "1500");
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg1001VO, "1700");
		EFDContribuicoesUtil.removerRegistroFilho(event.getJdbcWrapper(), efdContribuicoesReg1001VO, "1900");
	}
}
