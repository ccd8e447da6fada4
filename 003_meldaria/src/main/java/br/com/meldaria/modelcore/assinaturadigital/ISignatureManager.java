/*
 * Defines the contract to request or revoke a digital signature for a service context, given a URL
 * and a password.
 */
package br.com.meldaria.modelcore.assinaturadigital;

import br.com.meldaria.ws.ServiceContext;

public interface ISignatureManager {
	
	public void requestSignature(ServiceContext svcCtx, String secUrl, String password) throws Exception;
	public void revokeSignature(ServiceContext svcCtx, String secUrl, String password) throws Exception;
	
}
