/*
 * Blocks deletion of cancelled-note records tied to electronic documents. If any NF-e/CT-e field
 * is filled, the delete always throws: CORE_E01830 for document model 57, else CORE_E01829.
 * Otherwise it throws CORE_E01831 when the note's NFS-e file has a verification code, or when the
 * linked excluded header carries an NFS-e number.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import javax.ejb.FinderException;

public class NotaCanceladaListener extends PersistenceEventAdapter {
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO notaCanceladaVO = (DynamicVO) event.getVo();

		// All seven NF-e/CT-e fields being null means the record is neither an NF-e nor a CT-e, so
		// only the NFS-e checks below apply.
		if ((notaCanceladaVO.asString("TPAMBNFE") == null) && (notaCanceladaVO.asString("CHAVENFE") == null)
				&& (notaCanceladaVO.asBigDecimal("TPEMISNFE") == null)
				&& (notaCanceladaVO.asString("NUMPROTOCNFE") == null)
				&& (notaCanceladaVO.asString("NUMREGDPEC") == null)
				&& (notaCanceladaVO.asString("NUMPROTOCCAN") == null)
				&& (notaCanceladaVO.asString("NUMPROTOCESPONT") == null)) {
			// With no NUNOTA there is nothing to look up, and the delete proceeds.
			if (notaCanceladaVO.asBigDecimal("NUNOTA") != null) {
				try {
					DynamicVO nfseVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
							"ArquivoNFSe", notaCanceladaVO.asBigDecimal("NUNOTA"));

					if (nfseVO.asString("CODVERIFNFSE") != null) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E01831",
								new PersistenceException("NFS-e cancelada não pode ser excluída."));
					}
				} catch (FinderException e) {
					// nota sem arquivo de NFS-e
				}

				// Even without an NFS-e file, the related excluded header may still hold an NFS-e
				// number, which also blocks the delete.
				DynamicVO notaExcluidaVo = notaCanceladaVO.asDymamicVO("CabecalhoNotaExcluida");
				if ((notaExcluidaVo != null) && (notaExcluidaVo.asString("NUMNFSE") != null)) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E01831",
							new PersistenceException("NFS-e cancelada não pode ser excluída."));
				}
			}
			return;
		}

		// Model 57 selects the CT-e message; every other model gets the NF-e one.
		if (notaCanceladaVO.asInt("CODMODDOC") == 57) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01830",
					new PersistenceException("CT-e cancelado não pode ser excluído."));
		}
		throw SKError.registry(TSLevel.ERROR, "CORE_E01829",
				new PersistenceException("NF-e cancelada não pode ser excluída."));
	}
}
