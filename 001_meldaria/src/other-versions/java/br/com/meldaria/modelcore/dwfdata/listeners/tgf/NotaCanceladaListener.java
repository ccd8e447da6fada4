/*
 * Blocks deleting a cancelled-note record that still carries electronic-document evidence, raising
 * a registered error that wraps a PersistenceException, and returns normally otherwise.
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
        // Any one of these seven fields being non-null is enough to refuse the delete.
        if (notaCanceladaVO.asString("TPAMBNFE") != null || notaCanceladaVO.asString("CHAVENFE") != null || notaCanceladaVO.asBigDecimal("TPEMISNFE") != null
                || notaCanceladaVO.asString("NUMPROTOCNFE") != null || notaCanceladaVO.asString("NUMREGDPEC") != null || notaCanceladaVO.asString("NUMPROTOCCAN") != null
                || notaCanceladaVO.asString("NUMPROTOCESPONT") != null) {
            // Se possuir algum desses campos significa que a nota foi digitada e assinada
            if (notaCanceladaVO.asInt("CODMODDOC") == 57) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E01830", new PersistenceException("CT-e cancelado não pode ser excluído."));
            }

            throw SKError.registry(TSLevel.ERROR, "CORE_E01829", new PersistenceException("NF-e cancelada não pode ser excluída."));

        } else {
            // With a null NUNOTA neither NFS-e check runs and the delete is allowed.
            if (notaCanceladaVO.asBigDecimal("NUNOTA") != null) {
                // A FinderException from the ArquivoNFSe lookup means no NFS-e file exists for
                // NUNOTA and is ignored, so the check moves on to the related excluded-header
                // record.
                try {
                    DynamicVO nfseVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ArquivoNFSe", notaCanceladaVO.asBigDecimal("NUNOTA"));
                    if (nfseVO.asString("CODVERIFNFSE") != null)
                        throw SKError.registry(TSLevel.ERROR, "CORE_E01831", new PersistenceException("NFS-e cancelada não pode ser excluída."));
                } catch (FinderException fe) {
                    // não faz nada, NFS-e não existente
                }
                // The CabecalhoNotaExcluida relation is a second source: a non-null NUMNFSE there
                // raises the same CORE_E01831 error.
                DynamicVO notaExcluidaVo = notaCanceladaVO.asDymamicVO("CabecalhoNotaExcluida");
                if (notaExcluidaVo != null && notaExcluidaVo.asString("NUMNFSE") != null)
                    throw SKError.registry(TSLevel.ERROR, "CORE_E01831", new PersistenceException("NFS-e cancelada não pode ser excluída."));
            }
        }
    }
}
