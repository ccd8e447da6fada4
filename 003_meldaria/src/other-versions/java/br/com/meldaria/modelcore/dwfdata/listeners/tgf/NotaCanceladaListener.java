/*
 * Refuses to delete a cancelled-note record when it carries electronic invoice data. If any of the
 * seven NF-e fields is filled, deletion fails with the CT-e message for CODMODDOC 57 and the NF-e
 * message otherwise. If all are null and NUNOTA is set, it fails when the linked ArquivoNFSe has a
 * CODVERIFNFSE or the excluded header has a NUMNFSE.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import javax.ejb.FinderException;

public class NotaCanceladaListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO notaCanceladaVO = (DynamicVO) event.getVo();
		if (notaCanceladaVO.asString("TPAMBNFE") == null
				&& notaCanceladaVO.asString("CHAVENFE") == null
				&& notaCanceladaVO.asBigDecimal("TPEMISNFE") == null
				&& notaCanceladaVO.asString("NUMPROTOCNFE") == null
				&& notaCanceladaVO.asString("NUMREGDPEC") == null
				&& notaCanceladaVO.asString("NUMPROTOCCAN") == null 
				&& notaCanceladaVO.asString("NUMPROTOCESPONT") == null) {
			// With a null NUNOTA neither NFS-e check runs and the delete goes ahead.
			if (notaCanceladaVO.asBigDecimal("NUNOTA") != null) {
				try {
					// A FinderException from this lookup is caught with no action, so a note
					// without an NFS-e file moves on to the header check below.
					DynamicVO nfseVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
							.findEntityByPrimaryKeyAsVO("ArquivoNFSe", notaCanceladaVO.asBigDecimal("NUNOTA"));
					if (nfseVO.asString("CODVERIFNFSE") != null) {
						throw new PersistenceException("NFS-e cancelada não pode ser excluída.");
					}
				} catch(FinderException e) {
				} 

				//Validacao para nao permitir deletar NFS-e autorizada
				DynamicVO notaExcluidaVo = notaCanceladaVO.asDymamicVO("CabecalhoNotaExcluida");
				if(null != notaExcluidaVo && null != notaExcluidaVo.asString("NUMNFSE")) {
					throw new PersistenceException("NFS-e cancelada não pode ser excluída.");
				}
			}
		} else {
			if (notaCanceladaVO.asInt("CODMODDOC") == 57) {
				throw new PersistenceException("CT-e cancelado não pode ser excluído.");
			} else {
				throw new PersistenceException("NF-e cancelada não pode ser excluída.");
			}
		}
	}
}
