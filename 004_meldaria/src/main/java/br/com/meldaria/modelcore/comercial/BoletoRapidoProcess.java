/*
 * Loads the boletos for the bean's NUFINs, registers them through the banks API and writes each
 * outcome back to the database. It also publishes a JSON summary as the result message of the
 * current background task. processaBoletosHBA and processaBoletosMS each open their own Jape
 * session and transaction, and they share only the caller's list, so loading must run before
 * sending. Sending goes through registraBoletoApiBanco, which batches the list, and
 * getRegistroBoletoMS, which posts one batch and updates TGFHBA and TGFFIN for each returned item.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.facades.BoletoSPBean;
import br.com.meldaria.modelcore.helper.ApiBancosConnection;
import br.com.meldaria.modelcore.helper.ApiBancosHelper;
import br.com.meldaria.modelcore.helper.ConfigBoletoApiHelper;
import br.com.meldaria.modelcore.helper.InspetorResponse;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.TimeUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BoletoRapidoProcess {
	/**
	 * Holds the NUFINs to process; when it is null both phases do nothing.
	 */
	private BoletoSPBean.BoletoSCBean dimeSCBean;

	public BoletoRapidoProcess(BoletoSPBean.BoletoSCBean dimeSCBean) {
		this.dimeSCBean = dimeSCBean;
	}

	/**
	 * First phase: appends to the caller's list the boletos that ConfigBoletoApiHelper builds for
	 * the bean's NUFINs; an empty NUFIN collection leaves the list unchanged.
	 */
	public void processaBoletosHBA(final List<ApiBancosHelper.ApiBoleto> boletosEnviarMS) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execEnsuringTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					JdbcWrapper jdbcWrapper = null;
					try {
						final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
						jdbcWrapper = entityFacade.getJdbcWrapper();
						jdbcWrapper.openSession();
						jdbcWrapper.setQueryTimeout(0);
						if (dimeSCBean != null && !dimeSCBean.getNufins().isEmpty()) {
						List<ApiBancosHelper.ApiBoleto> boletosEnviar = new ArrayList<ApiBancosHelper.ApiBoleto>();
						boletosEnviar = ConfigBoletoApiHelper.getBoletoEnviaMS(jdbcWrapper, entityFacade, dimeSCBean.getNufins(), null, false);
						boletosEnviarMS.addAll(boletosEnviar);
						}
					} finally {
						JdbcWrapper.closeSession(jdbcWrapper);
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Second phase: registers the list filled by processaBoletosHBA inside its own transaction;
	 * with an empty list nothing is sent and no result message is set.
	 */
	public void processaBoletosMS(final List<ApiBancosHelper.ApiBoleto> boletosEnviarMS) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.execEnsuringTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					JdbcWrapper jdbcWrapper = null;
					try {
						final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
						jdbcWrapper = entityFacade.getJdbcWrapper();
						jdbcWrapper.openSession();
						jdbcWrapper.setQueryTimeout(0);
						if (dimeSCBean != null && !boletosEnviarMS.isEmpty()) {
							registraBoletoApiBanco(jdbcWrapper, entityFacade, boletosEnviarMS);
						}
					} finally {
						JdbcWrapper.closeSession(jdbcWrapper);
					}
				}
			});
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Splits the list into batches for getRegistroBoletoMS and publishes totals. When the list
	 * held more than 20 items, the batching loop removes them from the front, so the caller's list
	 * is empty afterwards.
	 */
	private void registraBoletoApiBanco(JdbcWrapper jdbc, EntityFacade entityFacade, List<ApiBancosHelper.ApiBoleto> boletosEnviar) throws Exception {
		EntityFacadeFactory.getDWFFacade();
		Integer totalBoletos = boletosEnviar.size();
		Integer boletosEnviados = 0;
		Integer boletosErro = 0;
		JsonArray boletos = new JsonArray();
		JsonObject result = new JsonObject();
		// acima de 20 boletos, o envio é feito em lotes de 20, acumulando o resultado parcial
		if (boletosEnviar.size() > 20) {
			List<ApiBancosHelper.ApiBoleto> boletosEnviarFila = new ArrayList<ApiBancosHelper.ApiBoleto>();
			
			// For 45 boletos the loop sends batches of 20, 20 and 5; each pass moves up to 20
			// items from the head of boletosEnviar into boletosEnviarFila.
			while (!boletosEnviar.isEmpty() && boletosEnviar.size() > 0) {
				for(int i = 0; i < 20; i ++) {
					if (!boletosEnviar.isEmpty() && boletosEnviar.size() > 0) {
					boletosEnviarFila.add(boletosEnviar.get(0));
					boletosEnviar.remove(0);
					} else {
						break;
					}
				}
					JsonObject resultAux = new JsonObject();
					resultAux = getRegistroBoletoMS(jdbc, boletosEnviarFila);
					// The queue is cleared after each call so the next batch starts empty; error
					// details were already copied into the batch result.
					boletosEnviarFila.clear();
					boletosEnviados += resultAux.get("enviados").getAsInt();
					boletosErro += resultAux.get("erros").getAsInt();
					for(JsonElement boleto : resultAux.get("boletos").getAsJsonArray()) {
						boletos.add(boleto);
					}
				
				// After each batch, the progress message shows the running counts and every error
				// detail gathered so far against the overall total.
				resultAux.addProperty("total", totalBoletos);
				resultAux.addProperty("enviados", boletosEnviados);
				resultAux.addProperty("erros", boletosErro);
				resultAux.add("boletos", boletos);
				BackgroundProcess.getInstance().getCurrent().info.setMsgResult(resultAux.toString());

			}
			result.addProperty("total", totalBoletos);
			result.addProperty("enviados", boletosEnviados);
			result.addProperty("erros", boletosErro);
			result.add("boletos", boletos);
			BackgroundProcess.getInstance().getCurrent().info.setMsgResult(result.toString());
		} else {
		// Up to 20 boletos go in a single call whose result is published as is.
		result = getRegistroBoletoMS(jdbc, boletosEnviar);
        BackgroundProcess.getInstance().getCurrent().info.setMsgResult(result.toString());
		}
	}

		/**
		 * Serializes the batch with Jackson, posts it to the banks API and walks the returned
		 * array, where each item carries a boleto object and a message. Returns an object with
		 * total, enviados, erros and the error details. It stays empty when the array is empty or
		 * an IOException occurs, and holds the parsed error body when the response is not OK.
		 */
		private JsonObject getRegistroBoletoMS(JdbcWrapper jdbc, List<ApiBancosHelper.ApiBoleto> boletosEnviar) throws Exception {
        	JsonObject result = new JsonObject();
        	JsonArray boletos = new JsonArray();
        	ObjectMapper Obj = new ObjectMapper();
        	Integer totalBoletos = 0;
			Integer boletosEnviados = 0;
			Integer boletosErro = 0;
        	ApiBancosConnection apiBancosConnection = new ApiBancosConnection();
			String jsonStr = "";
			InspetorResponse response;
			try {
				jsonStr = Obj.writeValueAsString(boletosEnviar);
				response = apiBancosConnection.doPostRegistraBoleto(jsonStr);
			    if (response.isOk()) {
			    	JsonArray listBoletos = new JsonParser().parse(response.getResponseBody().toString()).getAsJsonArray();
			    	if (listBoletos.size() > 0) {
			    		for(JsonElement item : listBoletos) {
			    			JsonObject boleto = item.getAsJsonObject().get("boleto").getAsJsonObject();
			    			Integer status = boleto.get("status").getAsInt();
			    			String mensagem = item.getAsJsonObject().get("message").getAsString();
			    			try {
								// An item counts as an error when the bank status is 0 or 100, or
								// when the message contains Erro or one of the listed 500, 404 or
								// 400 texts.
								if ((status != null && (status==0 || status==100))
			    						|| (mensagem != null && (mensagem.contains("Erro") 
			    												|| mensagem.contains("Status 500")
			    												|| mensagem.contains("Status 404")
			    												|| mensagem.contains("Status: 400")
			    												|| mensagem.contains("Status 400")))) {
			    					boletosErro ++;
			    					boletos.add(getDetailsBoleto(boletosEnviar, boleto, mensagem));
			    				} else {
			    					boletosEnviados ++;
			    					// Only accepted items store the returned EMV, using
			    					// numeroTituloBeneficiario as the NUFIN.
			    					atualizarEmvPix(jdbc, boleto.get("numeroTituloBeneficiario").getAsBigDecimal(), boleto.get("emv").getAsString());
			    				}
			    				// TGFHBA is updated for both outcomes, so rejected boletos also
			    				// get their bank status and message.
			    				atualizarRetorno(jdbc, boletosEnviar, boleto, mensagem);									
							} catch (IOException e) {
								System.out.println("[Boleto Hibrido] No foi possvel atualizar o boleto com NUFIN = ".concat(boleto.get("numeroTituloBeneficiario").getAsString()));
								e.printStackTrace();
							}
			    		}
			    		totalBoletos = boletosEnviados + boletosErro;
			    		result.addProperty("total", totalBoletos);
			    		result.addProperty("enviados", boletosEnviados);
			    		result.addProperty("erros", boletosErro);
			    		result.add("boletos", boletos);
			             BackgroundProcess.getInstance().getCurrent().info.setMsgResult(result.toString());
			    	}
			    } else {
			    	// A non-OK response body is parsed as a JSON object and becomes both the
			    	// result message and the return value.
			    	result = new JsonParser().parse(response.getResponseBody().toString()).getAsJsonObject();
			        BackgroundProcess.getInstance().getCurrent().info.setMsgResult(result.toString());
			    }
			} catch (IOException e) {
				System.out.println("[Boleto Hibrido] No foi possvel enviar os boletos para o MS");
				e.printStackTrace();
			}
			return result;
		}
		
		/**
		 * Finds every sent item whose title number equals the returned numeroTituloBeneficiario,
		 * compared as strings. Each match's TGFHBA row, found by IdHba, gets STATUS E, STATUSENVIO
		 * P, the bank status, the current time and the message.
		 */
		private void atualizarRetorno(JdbcWrapper jdbcWrapper, List<ApiBancosHelper.ApiBoleto> boletosEnviar, JsonObject boleto, String msg)throws Exception {
			NativeSql queUpdateHba = null;
			try {
			for(ApiBancosHelper.ApiBoleto item : boletosEnviar) {
				if(boleto.get("numeroTituloBeneficiario").getAsString().equals(item.getNumeroTituloBeneficiario().toString())) {
					queUpdateHba = new NativeSql(jdbcWrapper);
					queUpdateHba.appendSql("UPDATE TGFHBA SET STATUS=:STATUS, STATUSENVIO=:STATUSENVIO, STATUSBANCO=:STATUSBANCO, DHENVIOAPI=:DHENVIOAPI, MSGERRO=:MSGERRO WHERE ID=:ID");
					queUpdateHba.setNamedParameter("STATUS", "E");
					queUpdateHba.setNamedParameter("STATUSENVIO", "P");
					queUpdateHba.setNamedParameter("MSGERRO", msg.toString());
					queUpdateHba.setNamedParameter("STATUSBANCO", boleto.get("status").getAsInt());
					queUpdateHba.setNamedParameter("DHENVIOAPI", TimeUtils.getNow());
					queUpdateHba.setNamedParameter("ID", item.getIdHba().intValue());
					queUpdateHba.executeUpdate();
				}
			}
			} finally {				
				NativeSql.releaseResources(queUpdateHba);
			}
		}
		
		/**
		 * Stores the PIX EMV string on the TGFFIN row with the given NUFIN.
		 */
		private void atualizarEmvPix(JdbcWrapper jdbcWrapper, BigDecimal Nufin, String Emv)throws Exception {
			NativeSql queUpdate = null;
			try {
				queUpdate = new NativeSql(jdbcWrapper);
				queUpdate.appendSql("UPDATE TGFFIN SET EMVPIX=:EMVPIX WHERE NUFIN=:NUFIN");
				queUpdate.setNamedParameter("EMVPIX", Emv);
				queUpdate.setNamedParameter("NUFIN", Nufin);
				queUpdate.executeUpdate();
							
			} finally {		
				NativeSql.releaseResources(queUpdate);		
			}
		}
				
				
		/**
		 * Builds the error entry from the request item that matches the returned title number;
		 * with no match the object is empty, and with several matches the values of the last one
		 * remain.
		 */
		private JsonObject getDetailsBoleto(List<ApiBancosHelper.ApiBoleto> boletosEnviar, JsonObject boleto, String mensagem) {
			JsonObject response = new JsonObject();
			for(ApiBancosHelper.ApiBoleto boletoRequest : boletosEnviar) {
			if (boleto.get("numeroTituloBeneficiario").getAsString().equals((boletoRequest.getNumeroTituloBeneficiario().toString()))) {
				response.addProperty("NUMUNICO", boletoRequest.getNumeroTituloBeneficiario());
				response.addProperty("NUMNOTA", boletoRequest.getNumNota());
				response.addProperty("VLRDESD", boletoRequest.getValorOriginal());
				response.addProperty("STATUS", boletoRequest.getStatus());
				response.addProperty("PARCEIRO", boletoRequest.getIdParceiro());
				response.addProperty("NOMEPARC", boletoRequest.getNomeParceiro());
				response.addProperty("DESCRICAOERRO", mensagem);
			}
			}
			return response;
		}

}
