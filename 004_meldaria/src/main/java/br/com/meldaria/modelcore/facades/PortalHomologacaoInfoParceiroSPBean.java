/*
 * Answers two partner and user lookups as EJB service methods. Each method opens a JapeSession,
 * calls setupContext, reads the JSON request body and writes a response or an error status into
 * the context. The JapeSession is closed in finally. Exceptions are only printed, so a failing
 * call sets no status or body here.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.conn.Response;
import br.com.meldaria.modelcore.helper.FiltrosHelper;
import br.com.meldaria.modelcore.model.GenericObject;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

import javax.ejb.SessionBean;

public class PortalHomologacaoInfoParceiroSPBean extends BaseSPBean implements SessionBean{
	
	private static final long serialVersionUID = 1L;

	public void getCentroResultado(ServiceContext ctx){
		JapeSession.SessionHandle hnd = null;
		
		try{
			hnd = JapeSession.open();
			
			setupContext(ctx);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			// A missing codparc gives 400; otherwise the result of
			// FiltrosHelper.getCentroResultadoByParceiro is wrapped as the response.
			BigDecimal codParc = JsonUtils.getBigDecimal(requestBody, "codparc");
			
			if(codParc == null){
				ctx.setStatus(400);
				ctx.setJsonResponse(Response.buildReponseError("Parceiro não informado!", 400));
			}else{
				ctx.setJsonResponse(Response.buildReponse(FiltrosHelper.getCentroResultadoByParceiro(codParc)));
			}			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			JapeSession.close(hnd);
		}
	}
	
	public void getNomeUsuByCodUsuEnc(ServiceContext ctx){
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = null;
		
		try{
			hnd = JapeSession.open();

			setupContext(ctx);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			String codUsuEnc = JsonUtils.getString(requestBody, "codusu");
			
			if(StringUtils.isEmpty(codUsuEnc)){
				ctx.setStatus(400);
				ctx.setJsonResponse(Response.buildReponseError("Usuário não informado!", 400));
			}else{
				// codusu arrives Base64-encoded. Its decoded UTF-8 text must be a decimal number,
				// or new BigDecimal throws and the catch only prints the error.
				byte[] codUsuDecode = Base64Impl.decode(codUsuEnc);
				String codUsu = new String(codUsuDecode, "UTF-8");
				
				dwfFacade = EntityFacadeFactory.getDWFFacade();
				
				JapeWrapper usuarioDAO = JapeFactory.dao("Usuario");
				DynamicVO usuarioVO = usuarioDAO.findOne("CODUSU = "+new BigDecimal(codUsu));
				
				// Returns 404 both when no user matches and when the record lacks NOMEUSU;
				// otherwise the response echoes the decoded code with the name.
				if(usuarioVO != null && usuarioVO.containsProperty("NOMEUSU")){
					GenericObject retorno = new GenericObject();
					retorno.put("codusu", new BigDecimal(codUsu));
					retorno.put("nomeusu", usuarioVO.asString("NOMEUSU"));
					ctx.setJsonResponse(Response.buildReponse(retorno));
				}else{
					ctx.setStatus(404);
					ctx.setJsonResponse(Response.buildReponseError("Usuário não encontrado!", 404));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			JapeSession.close(hnd);
		}
	}
}
