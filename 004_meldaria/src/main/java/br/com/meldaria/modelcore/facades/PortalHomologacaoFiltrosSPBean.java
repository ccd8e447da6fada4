/*
 * Answers filter lookups for a homologation portal as EJB service methods. Each method reads a
 * JSON body from the ServiceContext and writes a JSON response, or an error status, back into it.
 * Some requests are forwarded to remote portal endpoints through
 * PortalHomologacaoConnectionStream.doPost. Others are answered locally through FiltrosHelper or
 * the two native SQL query methods at the end, which getFiltroCliente picks by filter type. A
 * missing required field gives status 400 with an error body, and a failed remote call gives 500
 * with the remote error detail.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.commons.model.KeyValueObject;
import br.com.meldaria.modelcore.conn.PortalHomologacaoConnectionStream;
import br.com.meldaria.modelcore.conn.PortalHomologacaoResponse;
import br.com.meldaria.modelcore.conn.Response;
import br.com.meldaria.modelcore.fap.model.dto.KeyValueObjectSubList;
import br.com.meldaria.modelcore.fap.model.dto.TipoFiltroEnum;
import br.com.meldaria.modelcore.helper.FiltrosHelper;
import br.com.meldaria.modelcore.homologacao.portal.model.FiltroExibidosDTO;
import br.com.meldaria.modelcore.homologacao.portal.model.Parametro;
import br.com.meldaria.modelcore.labs.homologacao.InspetorUtils;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.PortalHomologacaoUtils;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionBean;

public class PortalHomologacaoFiltrosSPBean extends BaseSPBean implements SessionBean {

	
	private static final long serialVersionUID = 1L;

	/**
	 * Modo de uso:
	 * 	data -> json:
	 * 	{
	 * 		"filtro": "PARCEIRO"
	 * 	}
	 * 
	 * 	Response -> List<KeyValueObject> em json
	 *
	 * @throws MGEModelException
	 * 
	 * */
	@SuppressWarnings("unchecked")
	public void getListaStatus(ServiceContext ctx) throws MGEModelException {
		JsonObject requestBody = ctx.getJsonRequestBody();
		System.out.println(requestBody.toString());
		
		String tipo = PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("filtro")) ? null : String.valueOf(requestBody.get("filtro"));
		if(tipo == null) {
			ctx.setStatus(400);
			ctx.setJsonResponse(Response.buildReponseError("Tipo do filtro não informado!", 400));
		}else {
			TipoFiltroEnum filtro = InspetorUtils.getGson().fromJson(tipo, TipoFiltroEnum.class);
			
			FiltroExibidosDTO filtroExibidos = new FiltroExibidosDTO();
			// Posts an empty FiltroExibidosDTO and an empty header map; the filter value is
			// concatenated into the endpoint path.
			PortalHomologacaoResponse<List<KeyValueObject>> response = PortalHomologacaoConnectionStream.doPost("/portal-homologacao/filtro/"+filtro, null, new HashMap<String, String>(), filtroExibidos, "UTF-8");
			
			// On success the remote list is relayed as KeyValueObject resources; on any other
			// result the status is 500 and the body is the remote error detail.
			if(response.isOk()) {
	    		ctx.setJsonResponse(response.getListedResources(KeyValueObject.class).getAsJsonObject());
	    	}else {
	    		ctx.setStatus(500);
				ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
	    	}
		}
	}
	
	/**
	 * Modo de uso:
	 * 	data -> json:
	 * 	{
	 * 		"tipo": "CLIENTE",
	 * 		"id": null,
	 * 		"descricao": null,
	 * 		"parceiro": null,
	 * 		"projeto": null,
	 * 		"pacote": null
	 * 	}
	 * 
	 * 	Response -> List<KeyValueObject> em json
	 * 
	 * */
	@SuppressWarnings("unchecked")
	public void getFiltro(ServiceContext ctx) {
		ArrayList<KeyValueObjectSubList> filtros = new ArrayList<>();
		JsonObject requestBody = ctx.getJsonRequestBody();
		
		if(PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("tipo"))) {
			ctx.setStatus(400);
			ctx.setJsonResponse(Response.buildReponseError("Tipo de filtro não informado!", 400));
		}else {
			// valueOf throws IllegalArgumentException for an unknown name and nothing here catches
			// it, so only a missing or empty "tipo" gets the 400 above.
			TipoFiltroEnum filtro = TipoFiltroEnum.valueOf(requestBody.get("tipo").getAsString());
			BigDecimal id = PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("id")) ? null : requestBody.get("id").getAsBigDecimal();
			String descricao = PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("descricao")) ? null : requestBody.get("descricao").getAsString();
			
			if(TipoFiltroEnum.PARCEIRO.equals(filtro)) {
				// PARCEIRO is answered locally instead of remotely; an absent id is passed on as
				// null rather than converted.
				filtros = FiltrosHelper.getFiltroParceiro((id != null ? id.longValue() : null), descricao);
				ctx.setJsonResponse(Response.buildResponseListedResources(filtros));
			}else {
				// Only fields present in the request are set on Parametro, so absent ones stay at
				// whatever Parametro defaults to.
				Parametro params = new Parametro();
				if(!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("id")))
					params.setId(requestBody.get("id").getAsLong());
				if(!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("descricao")))
					params.setDescricao(requestBody.get("descricao").getAsString());
				if(!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("parceiro")))
					params.setParceiro(requestBody.get("parceiro").getAsLong());
				if(!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("projeto")))
					params.setProjeto(requestBody.get("projeto").getAsLong());
				if(!PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("pacote")))
					params.setPacote(requestBody.get("pacote").getAsLong());
				
				FiltroExibidosDTO filtroExibidos = new FiltroExibidosDTO();
				filtroExibidos.setParams(params);
				
				// Unlike getListaStatus, this call targets the admin path and passes null instead
				// of an empty header map.
				PortalHomologacaoResponse<List<KeyValueObject>> response = PortalHomologacaoConnectionStream.doPost("/portal-homologacao/admin/filtro/"+filtro, null, null, filtroExibidos, "UTF-8");
				
				if(response.isOk()) {
		    		ctx.setJsonResponse(response.getListedResources(KeyValueObject.class).getAsJsonObject());
		    	}else {
		    		ctx.setStatus(500);
					ctx.setJsonResponse(response.getDetalheErroAsJsonObject());
		    	}
			}
		}		
	}
	
	/**
	 * Modo de uso:
	 * 	data -> json:
	 * 	{
	 * 		"tipo": "CLIENTE",
	 * 		"id": null,
	 * 		"descricao": null,
	 * 		"codparc": 1
	 * 	}
	 * 
	 * 	Response -> List<KeyValueObject> em json
	 * 
	 * */
	@SuppressWarnings("unchecked")
	public void getFiltroCliente(ServiceContext ctx) {
		ArrayList<KeyValueObjectSubList> filtros = new ArrayList<>();
		
		JsonObject requestBody = ctx.getJsonRequestBody();
				
		if(PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("tipo"))) {
			ctx.setStatus(400);
			ctx.setJsonResponse(Response.buildReponseError("Tipo de filtro não informado!", 400));
		}else {
			// Same unknown-name behaviour as in getFiltro: valueOf throws for a name that is not
			// in the enum.
			TipoFiltroEnum tipoFiltro = TipoFiltroEnum.valueOf(requestBody.get("tipo").getAsString());
			BigDecimal id = PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("id")) ? null : requestBody.get("id").getAsBigDecimal();
			String descricao = PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("descricao")) ? null : requestBody.get("descricao").getAsString();
			
			if(TipoFiltroEnum.PRODUTO_FAP.equals(tipoFiltro)){
				// nufap takes precedence. For {"tipo":"PRODUTO_FAP","nufap":5,"codparc":1},
				// codparc is never read and the products of FAP 5 come from getFiltroProdutosFap.
				BigDecimal nuFap = PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("nufap")) ? null : requestBody.get("nufap").getAsBigDecimal();
				
				if(nuFap == null) {
					BigDecimal codParc = PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("codparc")) ? null : requestBody.get("codparc").getAsBigDecimal();
					
					if(codParc == null){ //parceiro null é erro
						ctx.setStatus(400);
						ctx.setJsonResponse(Response.buildReponseError("Parceiro não informado!", 400));
					}else { //parceiro não null é ok. FAP->produto
						filtros = FiltrosHelper.getProdutosByParceiro(codParc);
					}
				}else {//nufap não null é ok: produtos da FAP
					filtros = getFiltroProdutosFap(id, descricao, nuFap);
				}
			}else if(TipoFiltroEnum.PROCESSOS.equals(tipoFiltro)){
				// PROCESSOS needs both codprod and grau; pai is passed as null, so no parent
				// condition is added to the query.
				BigDecimal codProd = PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("codprod")) ? null : requestBody.get("codprod").getAsBigDecimal();
				BigDecimal grau = PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("grau")) ? null : requestBody.get("grau").getAsBigDecimal();
				
				if(codProd == null) { //produto null é erro
					ctx.setStatus(400);
					ctx.setJsonResponse(Response.buildReponseError("Produto não informado!", 400));
				}else {
					if(grau == null) { //grau null é erro
						ctx.setStatus(400);
						ctx.setJsonResponse(Response.buildReponseError("Grau não informado!", 400));
					}else
						filtros = getFiltroAtividades(id, descricao, codProd, grau, null);
				}
			}else if(TipoFiltroEnum.SUB_PROCESSOS.equals(tipoFiltro)){
				// SUB_PROCESSOS needs grau and pai; codProd is passed as null.
				BigDecimal grau = PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("grau")) ? null : requestBody.get("grau").getAsBigDecimal();
				BigDecimal pai = PortalHomologacaoUtils.jsonElementIsEmptyOrNull(requestBody.get("pai")) ? null : requestBody.get("pai").getAsBigDecimal();
				
				if(grau == null) { //grau null é erro
					ctx.setStatus(400);
					ctx.setJsonResponse(Response.buildReponseError("Grau não informado!", 400));
				}else {
					if(pai == null) { //pai null é erro
						ctx.setStatus(400);
						ctx.setJsonResponse(Response.buildReponseError("Processo não informado!", 400));
					}else
						filtros = getFiltroAtividades(id, descricao, null, grau, pai);
				}	
			}else if(TipoFiltroEnum.PARCEIRO.equals(tipoFiltro)) {
				// Filter types with no branch here leave filtros as the empty list created at the
				// top.
				filtros = FiltrosHelper.getFiltroParceiro((id != null ? id.longValue() : null), descricao);
			}
			
			// The list is written only when the status reads 1. Every error branch above sets 400,
			// so it keeps its error body instead of being overwritten.
			if("1".equals(String.valueOf(ctx.getStatus())))
				ctx.setJsonResponse(Response.buildResponseListedResources(filtros));
		}		
	}
	
	/**
	 * Lists active products linked to the given FAP number, optionally narrowed to one product
	 * code and to a description substring. It returns null when nuFap is null. On an exception it
	 * prints the stack trace and returns the rows collected so far, which may be none.
	 */
	public ArrayList<KeyValueObjectSubList> getFiltroProdutosFap(BigDecimal id, String descricao, BigDecimal nuFap){
		if(nuFap == null)
			return null;
		
		JapeSession.SessionHandle hnd = null;
		NativeSql nsql = null;
		ResultSet resultSet = null;
		JdbcWrapper jdbcWrapper = null;
		ArrayList<KeyValueObjectSubList> produtos = new ArrayList<>();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			nsql = new NativeSql(jdbcWrapper);
			// The FAP number and the active flag sit in the join condition. The CHAVE and
			// DESCRICAO aliases give each row the column names the KeyValueObjectSubList
			// constructor reads.
			nsql.appendSql("SELECT PRO.CODPROD AS CHAVE, PRO.DESCRPROD AS DESCRICAO FROM TCSFPR FAP"
							+ " INNER JOIN TGFPRO PRO ON PRO.CODPROD = FAP.CODPROD AND FAP.NUFAP = :NUFAP AND PRO.ATIVO = 'S'");
			nsql.setNamedParameter("NUFAP", nuFap);
			
			if(id != null) {
				nsql.appendSql(" AND PRO.CODPROD = :CODPROD");
				nsql.setNamedParameter("CODPROD", id);
			}
			if(descricao != null) {
				nsql.appendSql(" AND UPPER(PRO.DESCRPROD) LIKE  UPPER(:DESCRPROD)");
				// Wrapping in % on both sides and applying UPPER to both operands makes this a
				// case-insensitive substring match. For example, "parafuso" matches "PARAFUSO M6".
				nsql.setNamedParameter("DESCRPROD", "%"+descricao+"%");
			}
			
			resultSet = nsql.executeQuery();
			while (resultSet.next()) {
				produtos.add(new KeyValueObjectSubList(resultSet, null));
			}
			
			if (resultSet != null)
				resultSet.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Resources are released in the reverse order of opening, in finally, so this runs
			// after both success and failure.
			NativeSql.releaseResources(nsql);
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}

		return produtos;
	}
	
	/**
	 * Lists active rows of AD_TCPARV at the given grau, optionally narrowed by exact number,
	 * description substring, parent number and, for grau 2, product. Unlike getFiltroProdutosFap,
	 * it returns null rather than a list when an exception occurs.
	 */
	public ArrayList<KeyValueObjectSubList> getFiltroAtividades(BigDecimal id, String descricao, BigDecimal codProd, BigDecimal grau, BigDecimal pai){
		JapeSession.SessionHandle hnd = null;
		NativeSql nsql = null;
		ResultSet resultSet = null;
		JdbcWrapper jdbcWrapper = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			nsql = new NativeSql(jdbcWrapper);
			nsql.appendSql("SELECT NUMATV AS CHAVE, DESCRICAO FROM AD_TCPARV WHERE GRAU = :GRAU AND ATV = 'S' ");
			
			if(id != null) {
				nsql.appendSql(" AND NUMATV = :NUMATV");
				nsql.setNamedParameter("NUMATV", id);
			}
			if(descricao != null) {
				nsql.appendSql(" AND UPPER(DESCRICAO) LIKE  UPPER(:DESCRICAO)");
				nsql.setNamedParameter("DESCRICAO", "%"+descricao+"%");
			}
			if(pai != null) {
				nsql.appendSql(" AND NUMATVPAI = :NUMATVPAI");
				nsql.setNamedParameter("NUMATVPAI", pai);
			}
			// Only grau 2 adds the product condition. With grau 2 and codProd 10 the query gains
			// "AND CODPROD = :CODPROD" bound to 10, while grau 1 ignores codProd entirely.
			if(BigDecimal.valueOf(2).equals(grau)) { //Se for grau == 2, coloca o codProd
				nsql.appendSql(" AND CODPROD = :CODPROD");
				nsql.setNamedParameter("CODPROD", codProd);
			}
			// GRAU is bound last, which works because its placeholder is already in the base
			// SELECT text. Named parameters do not depend on the order in which they are set.
			nsql.setNamedParameter("GRAU", grau);
			
			resultSet = nsql.executeQuery();
			ArrayList<KeyValueObjectSubList> atividades = new ArrayList<>();
			while (resultSet.next()) {
				atividades.add(new KeyValueObjectSubList(resultSet, null));
			}
			
			if (resultSet != null)
				resultSet.close();
			
			return atividades;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(nsql);
			JdbcWrapper.closeSession(jdbcWrapper);
			JapeSession.close(hnd);
		}
		return null;
	}
}
