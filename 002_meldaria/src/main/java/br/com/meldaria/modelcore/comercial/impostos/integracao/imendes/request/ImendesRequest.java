/*
 * Groups the issuer, profile and product parts of a request.
 */
package br.com.meldaria.modelcore.comercial.impostos.integracao.imendes.request;

import br.com.meldaria.modelcore.facades.IntegracaoImpostosBean;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.util.List;

public class ImendesRequest {
	
	EmitenteImendes emit;
	PerfilImendes perfil;
	List<ProdutoImendes> produtos;
	
	/**
	 * The parts are built in order from one bean and the given CFOP; only the product step reaches
	 * the database.
	 */
	public static ImendesRequest buildOf(IntegracaoImpostosBean bean, String cfop) throws Exception {
		ImendesRequest req = new ImendesRequest();
		req.setEmit(EmitenteImendes.buildOf(bean));
		req.setPerfil(PerfilImendes.buildOf(bean, cfop));
		// ProdutoImendes.buildOf catches its own query failures, so this can receive an empty or
		// partial list instead of an exception.
		req.setProdutos(ProdutoImendes.buildOf(bean));
		return req;
	}
	public static ImendesRequest buildImendesRequest(IntegracaoImpostosBean bean) {
		
		return null;
	}
	public static ImendesRequest buildImendesRequest(String body) throws Exception {
		return buildImendesRequest(JsonUtils.convertStringToJsonObject(body));
	}
	public static ImendesRequest buildImendesRequest(JsonObject obj) throws Exception {
		ImendesRequest req = new ImendesRequest();
		return req;
	}
	public void setEmit(EmitenteImendes emit) {
		this.emit = emit;
	}
	public void setProdutos(List<ProdutoImendes> produtos) {
		this.produtos = produtos;
	}
	public PerfilImendes getPerfil() {
		return perfil;
	}
	public void setPerfil(PerfilImendes perfil) {
		this.perfil = perfil;
	}
	public EmitenteImendes getEmit() {
		return emit;
	}
	
}
