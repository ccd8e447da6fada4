/*
 * Serves two production dashboard cards. Each reads a per-user JSON configuration and turns its
 * "empresa" setting into an EMP filter for ProducaoCardHelper, then Gson serialises the helper's
 * result into the ServiceContext JSON response. Each method opens its own JDBC and Jape sessions
 * and closes both in finally, so calls share no state, and any exception is rethrown through
 * MGEModelException.throwMe.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.ProducaoCardHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.ConfigUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import javax.ejb.SessionBean;

public class ProducaoCardSPBean extends BaseSPBean implements SessionBean {

	public void getIndicadorStatusOpAtual(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc  = null;
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			hnd = JapeSession.open();
			
			// The configuration key is fixed for this card and looked up for the logged-in user;
			// an absent or empty string leaves configuracoes null.
			String config = ConfigUtils.getConfigAsString(AuthenticationInfo.getCurrent().getUserID(), "br.com.meldaria.evo.cards.statusOP");
			
			JsonObject configuracoes = null;
			if(config != null && !"".equals(config)) 
				configuracoes = JsonUtils.convertStringToJsonObject(config);
			
			Map<String, Object> treatedFiltros = new HashMap<String, Object>();
			treatedFiltros.put("EMP", JsonUtils.getString(configuracoes, "empresa"));
			
			ProducaoCardHelper helper = new ProducaoCardHelper(jdbc);
			// toJsonTree output is cast to JsonObject, so the helper result must serialise to a
			// JSON object, not an array or a primitive.
			ctx.setJsonResponse((JsonObject) new Gson().toJsonTree(helper.getStatusOpAtual(treatedFiltros)));
		}catch(Exception e) {
			MGEModelException.throwMe(e);
		}finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public void getTopMPEstoque(ServiceContext ctx)
			throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc  = null;
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			hnd = JapeSession.open();
			
			JsonObject params = ctx.getJsonRequestBody().getAsJsonObject("params");
			// Without a params object the card defaults to highest stock; with params, only a TIPO
			// of "maior" (any case) picks highest, so "menor", a missing TIPO or any other text
			// selects lowest.
			boolean isMaior = (params != null)? "maior".equalsIgnoreCase(JsonUtils.getString(params, "TIPO")) : true;

			String resourceID = (isMaior)? "br.com.meldaria.evo.cards.topMPMaiorEstoque" : "br.com.meldaria.evo.cards.topMPMenorEstoque";
			String config = ConfigUtils.getConfigAsString(AuthenticationInfo.getCurrent().getUserID(), resourceID);
			
			JsonObject configuracoes = null;
			Map<String, Object> treatedFiltros = new HashMap<String, Object>();
			
			// Unlike the status card, EMP is put only when a configuration exists, so the helper
			// may receive an empty map.
			if(config != null && !"".equals(config)) {
				configuracoes = JsonUtils.convertStringToJsonObject(config);
				treatedFiltros.put("EMP", JsonUtils.getString(configuracoes, "empresa"));
			}
			
			ProducaoCardHelper helper = new ProducaoCardHelper(jdbc);
			ctx.setJsonResponse((JsonObject) new Gson().toJsonTree(helper.getTopMPEstoque(treatedFiltros, isMaior)));
		}catch(Exception e) {
			MGEModelException.throwMe(e);
		}finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
}
