/*
 * Handles product trial requests only while the SAS link is up: isSasConnected gates both public
 * methods, and when it is false they return with no response or side effect. getProductTrialInfo
 * asks ProductTrialHelper for the requested productID's trial and embeds its Gson JSON in a CDATA
 * "json" element of the response body. sendEmailTrial builds a message from the purchase details
 * and the requester and inserts it into the MSDFilaMensagem queue inside a transaction. It then
 * calls ProductTrialManager's update for that product.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.evo.trial.ProductTrialHelper;
import br.com.meldaria.modelcore.evo.trial.ProductTrialManager;
import br.com.meldaria.modelcore.evo.trial.dto.ProductTrial;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import javax.ejb.SessionBean;

public class ProductTrialSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	/**
	 * Comma-separated list of recipients written to the EMAIL column of each queued message.
	 */
	private static final String PAYMENT_REQUEST_EMAIL = "faturamento@vendor.example,comercial@vendor.example";
	
	public void getProductTrialInfo(ServiceContext ctx) throws MGEModelException {
		try {
			JsonObject params = JsonUtils.getJsonObject(ctx.getJsonRequestBody(), "params");
			
			if(isSasConnected()) {
				ProductTrial productTrial = ProductTrialHelper.getProductTrialInfo(SASComm.getId(), JsonUtils.getString(params, "productID"));
				Gson gson = new Gson();
				
				XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(productTrial));
			}
		}catch(Exception e) {
			MGEModelException.throwMe(e);
		}
	}
	
	private boolean isSasConnected() {
		// Requires both a working connection and non-null pattern info; if either fails, the
		// callers skip all work.
		return SASComm.isConnectionOK() && SASComm.getPatternInfo() != null;
	}
	
	public void sendEmailTrial(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		
		try {
			if(isSasConnected()) {
				// The Jape session is opened only inside the connected branch, so hnd can still be
				// null when finally closes it.
				hnd = JapeSession.open();
				
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
				JsonObject params = JsonUtils.getJsonObject(ctx.getJsonRequestBody(), "params");
				
				String productID = JsonUtils.getString(params, "productID");
				BigDecimal preco = JsonUtils.getBigDecimal(params, "preco");
				int qtdCnpj = JsonUtils.getInt(params, "qtdCnpj");
				
				StringBuffer mensagem = new StringBuffer();
				
				mensagem.append("<b>Compra realizada</b>").append("\n\n"); 
				mensagem.append("ID SAS: ").append(SASComm.getId()).append("\n");
				mensagem.append("Produto selecionado: ").append(productID).append("\n");
				mensagem.append("Valor: ").append(preco).append("\n");
				mensagem.append("Quantidade de CNPJ(s) selecionado(s): ").append(qtdCnpj).append("\n");
				mensagem.append("Data da solicita\u00e7\u00e3o: ").append(TimeUtils.getNow("dd/MM/yyyy HH:mm")).append("\n");
				
				// Requester details come from the thread's current ServiceContext rather than ctx;
				// with no authentication the requester section is left out, and the e-mail line is
				// added only when one is known.
				AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
				
				if(authInfo != null) {
					mensagem.append("\n<b>Informa\u00e7\u00f5es do solicitante</b>").append("\n\n");
					mensagem.append("Usu\u00e1rio: ").append(authInfo.getName()).append("\n");
					mensagem.append("IP: ").append(ctx.getHttpRequest().getRemoteAddr()).append("\n");
					
					if(authInfo.getEmail() != null)
						mensagem.append("E-mail: ").append(authInfo.getEmail()).append("\n");
				}
				
				final DynamicVO emailVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
				
				emailVO.setProperty("EMAIL", PAYMENT_REQUEST_EMAIL);
				emailVO.setProperty("ASSUNTO", "Solicita\u00e7\u00e3o de ades\u00e3o a Trial - Produto Exemplo");
				emailVO.setProperty("MENSAGEM", StringUtils.getNullAsEmpty(mensagem).toCharArray());
				emailVO.setProperty("TIPOENVIO", "E");
				emailVO.setProperty("CODMSG", null); 
				emailVO.setProperty("CODCON", BigDecimal.ZERO); 
				// Queued with status Pendente and at most three send attempts; TIPOENVIO "E", a
				// null CODMSG and a zero CODCON are fixed for every trial request.
				emailVO.setProperty("MAXTENTENVIO", BigDecimal.valueOf(3));
				emailVO.setProperty("STATUS", "Pendente"); 
				
				// Only the insert runs in the transaction; emailVO is final so the anonymous
				// TXBlock can capture it.
				hnd.execWithTX(new JapeSession.TXBlock() {
					public void doWithTx() throws Exception {
						dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) emailVO);
					}
				});
				
				// Reached only after execWithTX returns, so an exception from the insert skips
				// this update and is rethrown through throwMe.
				ProductTrialManager.get().update(productID);
			}
		}catch(Exception e) {
			MGEModelException.throwMe(e);
		}finally {
			JapeSession.close(hnd);
		}
	}
}
