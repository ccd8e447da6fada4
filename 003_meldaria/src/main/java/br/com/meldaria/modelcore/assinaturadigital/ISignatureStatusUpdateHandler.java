/*
 * Defines a callback that receives a signed-document record together with its new signature status
 * code.
 */
package br.com.meldaria.modelcore.assinaturadigital;

import br.com.meldaria.modelcore.dwfdata.vo.tsi.DocumentoAssinadoVO;

public interface ISignatureStatusUpdateHandler {
	
	public void statusUpdateHandler(DocumentoAssinadoVO vo, String signStatusCode) throws Exception;
	
}
