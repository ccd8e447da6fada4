/*
 * On insert of an approved ("S") transfer note ("T"), and only when
 * com.exige.conferencia.transferencia is on, adds a rule message when the note's TOP has EXIGECONF
 * set. The header is populated through its DAO first so its TipoOperacao reference can be read.
 * The message goes to the rule bus rather than being thrown.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class ConfirmacaoExigeConferencia extends RegraAdapter {

	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		DynamicVO cabDynamicVO = ctx.getPrePersistEntityState().getNewVO();
		CabecalhoNotaVO cabVO = (CabecalhoNotaVO) cabDynamicVO.wrapInterface(CabecalhoNotaVO.class);
		boolean exigeConferenciaConfirmarTransferencia = (Boolean) MGECoreParameter.getParameter("com.exige.conferencia.transferencia");
		if ("S".equals(cabVO.getAPROVADO()) && "T".equals(cabVO.getTIPMOV()) && exigeConferenciaConfirmarTransferencia) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
			dao.populateDeattachedValueObject(cabDynamicVO, null, true);

			DynamicVO topVO = cabDynamicVO.asDymamicVO("TipoOperacao");
			if (topVO.asBoolean("EXIGECONF")) {
				ctx.getBarramentoRegra().addMensagem("Transferência não conferida.");
			}
		}
	}

}
