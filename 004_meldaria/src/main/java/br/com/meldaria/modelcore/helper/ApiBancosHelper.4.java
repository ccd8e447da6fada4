package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.BoletoRapidoHelper;
import br.com.meldaria.modelcore.financeiro.helper.BaixaHelper;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ApiBancosHelper {
	private static String MSG_SUCESSO_BAIXA_VIA_API = "Título Baixado Automaticamente via API";
	private static String MSG_ERRO_BAIXA_VIA_API = "Não foi possível realizar a baixa automática.";
	
	/**
	 * Serialized by Jackson through its getters, so the property names are the JSON keys the API
	 * receives.
	 */
	public static class ApiBoletoPix {
		private Integer numeroTituloBeneficiario;
		private String numeroTituloCliente;
		
		public Integer getNumeroTituloBeneficiario() {
			return numeroTituloBeneficiario;
		}
		
		public String getNumeroTituloCliente() {
			return numeroTituloCliente;
		}
		
		public void setNumeroTituloBeneficiario(final Integer numeroTituloBeneficiario) {
			this.numeroTituloBeneficiario = numeroTituloBeneficiario;
		}
		
		public void setNumeroTituloCliente(final String numeroTituloCliente) {
			this.numeroTituloCliente = numeroTituloCliente;
		}
	}
	
	/**
	 * Asks the bank API for the PIX EMV of each slip and stores it in EMVPIX of the matching
	 * title; an empty or null list makes no call.
	 */
	private static void setBoletoSemEmvpix(List<ApiBoletoPix> boletosEnviar) {
		if(CollectionUtils.isEmpty(boletosEnviar)) return;
		
		InspetorResponse response = null;
		ApiBancosConnection apiBancosConnection = new ApiBancosConnection();
		ObjectMapper object = new ObjectMapper();
		
		try {
			String jsonStr = object.writeValueAsString(boletosEnviar);
			response = apiBancosConnection.doPost(jsonStr, "boleto/getEmvpix");
			
			// Boolean.TRUE.equals also treats a null status as not ok.
			if(Boolean.TRUE.equals(response.isOk())) {
				JsonArray listBoletos = new JsonParser().parse(response.getResponseBody()).getAsJsonArray();
				for (JsonElement item : listBoletos) {
					try {
						BigDecimal numeroTituloBeneficiario = JsonUtils.getBigDecimal(item.getAsJsonObject(),"numeroTituloBeneficiario");
						String emv = JsonUtils.getString(item.getAsJsonObject(), "emv");
						
						// Items without a title number or EMV are skipped; a failure on one item
						// does not stop the others.
						if(numeroTituloBeneficiario != null && StringUtils.isNotEmpty(emv)) {
							JapeWrapper finDAO = JapeFactory.dao("Financeiro");
							finDAO.prepareToUpdateByPK(numeroTituloBeneficiario)
								.set("EMVPIX", emv)
							.update();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Checks one bank slip against its title and settles it when the account's API rules allow;
	 * the JSON must carry numeroTituloBeneficiario and idapibanco that match an existing title and
	 * account.
	 */
	public static void verificarStatusBoleto(JsonObject boleto,StringBuilder sb) throws Exception {
		JapeWrapper finDAO = JapeFactory.dao("Financeiro");
		DynamicVO finVO = finDAO.findByPK(boleto.get("numeroTituloBeneficiario").getAsBigDecimal());
		
		JapeWrapper contaDAO = JapeFactory.dao("ContaBancaria");
		DynamicVO contaVO = contaDAO.findOne("IDAPIBANCO = ?", boleto.get("idapibanco").getAsBigDecimal());
		
		/**
		 * Caso o titulo ja tenha sido baixado ele não ira entrar na verificação abaixo
		 */
		if(finVO.asTimestamp("DHBAIXA") != null) return;
		
		if("B".equals(contaVO.asString("TIPOAPIBOLETO"))) {
			
			// JSON null amounts count as zero, but each key must be present, since Gson returns
			// null for a missing key.
			BigDecimal desconto = boleto.get("desconto").isJsonNull() ? BigDecimal.ZERO : boleto.get("desconto").getAsBigDecimal();
			BigDecimal valorJuros = boleto.get("valorJuroMoraRecebido").isJsonNull() ? BigDecimal.ZERO : boleto.get("valorJuroMoraRecebido").getAsBigDecimal();
			BigDecimal valorMulta = boleto.get("valorMultaRecebido").isJsonNull() ? BigDecimal.ZERO : boleto.get("valorMultaRecebido").getAsBigDecimal();
			BigDecimal valorTaxa = BigDecimalUtil.ZERO_VALUE;
			
			// The bank sends dates with dots, and swapping them for slashes lets the dd/MM/yyyy
			// format below parse them; a JSON null becomes "" and skips the branch that needs it.
			String dataRecebimentoTitulo = boleto.get("dataRecebimentoTitulo").isJsonNull() ? "" : boleto.get("dataRecebimentoTitulo").getAsString().replace(".", "/");
			String dataCreditoLiquidacao = boleto.get("dataCreditoLiquidacao").isJsonNull() ? "" : boleto.get("dataCreditoLiquidacao").getAsString().replace(".", "/");
			String apiBaixaAutomatica = contaVO.asString("APIBAIXAAUTOMATICA"); // (R)ealizada ou (C)onfirmada
			String apiConciliacaoAutomatica = contaVO.asString("APICONCILIACAOAUTOMATICA"); // (N)ão conciliar, (R)ealizada, (C)onfirmada
			DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
			
			BoletoBaixaAPI boletoApi = new BoletoBaixaAPI();
			boletoApi.setFinVO(finVO);
			boletoApi.setContaVO(contaVO);
			boletoApi.setVlrTaxa(valorTaxa);
			boletoApi.setVlrJuro(valorJuros);
			boletoApi.setVlrMulta(valorMulta);
			boletoApi.setVlrDesconto(desconto);
			
			// Baixa Recebimento
			if(apiBaixaAutomatica.equals("R") && !dataRecebimentoTitulo.equals("")) {
				java.util.Date newDataRecebimentoTitulo = dateFormat.parse(dataRecebimentoTitulo);
				Timestamp timeStampDataBaixa = new Timestamp(newDataRecebimentoTitulo.getTime());
				Timestamp timeStampDataConciliacao = TimeUtils.getNow(); // Data atual
				
				try {
					boletoApi.setDtBaixa(timeStampDataBaixa);
					
					if(apiConciliacaoAutomatica.equals("N")) { // Não conciliar, data de conciliação é a data atual
						boletoApi.setDtConsiliacao(timeStampDataConciliacao);
					} else if(apiConciliacaoAutomatica.equals("R")) { // (R)ealizada, faz baixa e conciliação na msm data do recebimento
						timeStampDataConciliacao  = new Timestamp(newDataRecebimentoTitulo.getTime());
						boletoApi.setDtConsiliacao(timeStampDataConciliacao);
					} else if(apiConciliacaoAutomatica.equals("C") && !dataCreditoLiquidacao.equals("")) { // (C)onfirmada, faz baixa a data de recebimento e concilia na data de credito
						java.util.Date newDataCreditoLiquidacao = dateFormat.parse(dataCreditoLiquidacao);
						timeStampDataConciliacao = new Timestamp(newDataCreditoLiquidacao.getTime());
						boletoApi.setDtConsiliacao(timeStampDataConciliacao);
					}
					
					baixarTitulo(boletoApi);
					
					if(boleto.get("numeroTituloBeneficiario").getAsBigDecimal() != null) {						
						finDAO.prepareToUpdateByPK(boleto.get("numeroTituloBeneficiario").getAsBigDecimal())
							.set("BAIXAAPI", MSG_SUCESSO_BAIXA_VIA_API)
						.update();
					}
				} catch (Exception e) {
					sb.append(e.getMessage());
					// The message is kept in sb for the caller and the error is rethrown under
					// code CORE_E07766, so one failed slip stops the caller unless it catches.
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07766", new Exception(e.getMessage()));
				}
				
			// Baixa Creditação
			} else if(apiBaixaAutomatica.equals("C") && !dataCreditoLiquidacao.equals("")) {
				java.util.Date newDataCreditoLiquidacao = dateFormat.parse(dataCreditoLiquidacao);
				Timestamp timeStampDataBaixa = new Timestamp(newDataCreditoLiquidacao.getTime());
				Timestamp timeStampDataConciliacao = TimeUtils.getNow(); // Data atual
				
				try {
					boletoApi.setDtBaixa(timeStampDataBaixa);
					
					if(apiConciliacaoAutomatica.equals("N")) { // Não conciliar, data de conciliação é a data atual
						boletoApi.setDtConsiliacao(timeStampDataConciliacao);
					} else if(apiConciliacaoAutomatica.equals("R")) { // (R)ealizada, concilia na data de credito
						java.util.Date newDatadataRecebimentoTitulo = dateFormat.parse(dataCreditoLiquidacao);
						timeStampDataConciliacao  = new Timestamp(newDatadataRecebimentoTitulo.getTime());
						boletoApi.setDtConsiliacao(timeStampDataConciliacao);
					} else if(apiConciliacaoAutomatica.equals("C") && !dataCreditoLiquidacao.equals("")) { // (C)onfirmada, faz baixa/liquidação e concilia na data de credito
						timeStampDataConciliacao = new Timestamp(newDataCreditoLiquidacao.getTime());
						boletoApi.setDtConsiliacao(timeStampDataConciliacao);
					}
					
					baixarTitulo(boletoApi);
					
					if(boleto.get("numeroTituloBeneficiario").getAsBigDecimal() != null) {						
						finDAO.prepareToUpdateByPK(boleto.get("numeroTituloBeneficiario").getAsBigDecimal())
							.set("BAIXAAPI", MSG_SUCESSO_BAIXA_VIA_API)
						.update();
					}
				} catch (Exception e) {
					sb.append(e.getMessage());
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07766", new Exception(e.getMessage()));
				}
			}
			
		} else if("S".equals(contaVO.asString("BJBBAIBOLPAG"))) {
			BigDecimal valorAbatimento = boleto.get("valorAbatimento").isJsonNull() ? BigDecimal.ZERO : boleto.get("valorAbatimento").getAsBigDecimal(); 
			BigDecimal desconto = boleto.get("desconto").isJsonNull() ? BigDecimal.ZERO : boleto.get("desconto").getAsBigDecimal();
			BigDecimal valor = BigDecimalUtil.ZERO_VALUE;
			
			try {
				BoletoRapidoHelper.baixarTitulo(finVO, contaVO, TimeUtils.getNow(), TimeUtils.getNow(), valorAbatimento, valor, desconto);
				
				if(boleto.get("numeroTituloBeneficiario").getAsBigDecimal() != null) {						
					finDAO.prepareToUpdateByPK(boleto.get("numeroTituloBeneficiario").getAsBigDecimal())
						.set("BAIXAAPI", MSG_SUCESSO_BAIXA_VIA_API)
					.update();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void baixarTitulo(BoletoBaixaAPI boletoApi) throws Exception {
		BaixaHelper baixaHelper = new BaixaHelper(boletoApi.getFinVO().asBigDecimal("NUFIN"), AuthenticationInfo.getCurrent().getUserID());
		baixaHelper.setImprimirComprovanteCartao(false);
		baixaHelper.setBaixandoBoletoRapido(true);
		DadosBaixa dadosBaixa = baixaHelper.montaDadosBaixa(boletoApi.getDtBaixa(), false);
		dadosBaixa.getDadosAdicionais().setCodEmpresa(boletoApi.getContaVO().asBigDecimal("CODEMP"));
		dadosBaixa.getDadosBancarios().setCodConta(boletoApi.getContaVO().asBigDecimal("CODCTABCOINT"));
		
		//Atribui Lançamento Padrão
		if (boletoApi.getContaVO().asBigDecimal("CODLANCBAIXABOLRAP") == null) {
			DynamicVO empVO = boletoApi.getFinVO().asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro");
			dadosBaixa.getDadosBancarios().setCodLancamento(empVO.asBigDecimal("CODLANCBCOREC"));
		} else {
			dadosBaixa.getDadosBancarios().setCodLancamento(boletoApi.getContaVO().asBigDecimal("CODLANCBAIXABOLRAP"));
		}
		
		//Atribui Top
		if (boletoApi.getContaVO().asBigDecimal("CODTIPOPERBAIXABOLRAP") == null) {
			BigDecimal topBaixaRecebimentos = (BigDecimal)MGECoreParameter.getParameter("RCBTOPBAIXA");
			dadosBaixa.getDadosAdicionais().setCodTipoOperacao(topBaixaRecebimentos);
		} else {
			dadosBaixa.getDadosAdicionais().setCodTipoOperacao(boletoApi.getContaVO().asBigDecimal("CODTIPOPERBAIXABOLRAP"));
		}
		
		//Atribui Conciliação conforme parâmetro na conta
		if (boletoApi.getContaVO().asBoolean("PJBCONBAIXCRED") && boletoApi.getDtConsiliacao() != null) {
			dadosBaixa.getDadosBancarios().setConciliado("S");
			dadosBaixa.getDadosBancarios().setDataConciliacao(boletoApi.getDtConsiliacao());
		}
		
		//Atribui Conciliação conforme parâmetro API
		if((boletoApi.getContaVO().asString("APICONCILIACAOAUTOMATICA").equals("R") || boletoApi.getContaVO().asString("APICONCILIACAOAUTOMATICA").equals("C")) && boletoApi.getDtConsiliacao() != null) {
			dadosBaixa.getDadosBancarios().setConciliado("S");
			dadosBaixa.getDadosBancarios().setDataConciliacao(boletoApi.getDtConsiliacao());
		}
		
		boolean isParamCalculaVlrLiqBoleto = (Boolean) MGECoreParameter.getParameter("fin.calcula.valor.liquido.boleta");
		// With the parameter fin.calcula.valor.liquido.boleta on, the discount comes from the
		// title's own VLRDESC and the discount reported by the bank is ignored.
		BigDecimal desconto = isParamCalculaVlrLiqBoleto ? boletoApi.getFinVO().asBigDecimal("VLRDESC") : boletoApi.getVlrDesconto();
		// Interest and fine add the bank's received amount to what the title already holds, so
		// 2.50 received on a title with VLRJURO 1.00 is posted as 3.50.
		BigDecimal juros = boletoApi.getVlrJuro().add(boletoApi.getFinVO().asBigDecimal("VLRJURO"));
		BigDecimal multa = boletoApi.getVlrMulta().add(boletoApi.getFinVO().asBigDecimal("VLRMULTA"));
		
		dadosBaixa.getDadosBancarios().setNumDocumento(boletoApi.getFinVO().asBigDecimal("NUMNOTA"));
		dadosBaixa.getValoresBaixa().setTaxaAdm(boletoApi.getVlrTaxa().doubleValue());
		dadosBaixa.getValoresBaixa().setVlrMulta(multa.doubleValue());
		dadosBaixa.getValoresBaixa().setVlrJuros(juros.doubleValue());
		dadosBaixa.getValoresBaixa().setVlrDesconto(desconto.doubleValue());
		
		// The total is computed from the values set just above, so it has to stay after every
		// setter on ValoresBaixa.
		dadosBaixa.getValoresBaixa().setVlrTotal(BaixaHelper.calculaValorBaixa(dadosBaixa, boletoApi.getFinVO().asDouble("VLRDESDOB"), dadosBaixa.getImpostos().getOutrosImpostos(), boletoApi.getFinVO().asInt("CODMOEDA")));

		baixaHelper.baixar(dadosBaixa);
	}
	
	private static void setErroCampoBaixaApi(JapeWrapper finDAO, DynamicVO finVO, Exception erro) {
		try {
			// History is timestamp, fixed message and error text, cut to 255 characters, so a
			// 300-character text keeps only its first 255.
			String historico = TimeUtils.getNow("dd/MM/yyyy HH:mm:ss").concat(" ").concat(MSG_ERRO_BAIXA_VIA_API).concat(" ").concat(StringUtils.isEmpty(erro.getMessage()) ? "Erro desconhecido" : erro.getMessage());
			
			finDAO.prepareToUpdateByPK(finVO.getPrimaryKey())
			.set("BAIXAAPI", historico.length() > 255 ? historico.substring(0, 255) : historico)
			.update();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Makes sure the bank account has one change configuration with default occurrence codes, then
	 * that it lists the four permitted fields.
	 */
	public static void criaOcorrencia(DynamicVO vo) throws Exception {
		JapeWrapper ocorrenciaDAO = JapeFactory.dao("ConfRegAlteracaoFinanceiro");
		
		DynamicVO ocorrenciaVO = ocorrenciaDAO.findOne("CODCTABCOINT  = ?", vo.asBigDecimal("CODCTABCOINT"));
		
		if(ocorrenciaVO == null) {
			ocorrenciaVO = criarCabecalho(vo);
		} else {
			// Preenche as ocorrências padrão que estiverem vazias
			ocorrenciaDAO.prepareToUpdateByPK(ocorrenciaVO.getProperty("NUCRAF"))
		
			.set("OCORRENCIA_ENTRADA", ocorrenciaVO.getProperty("OCORRENCIA_ENTRADA") == null ? "01" : ocorrenciaVO.getProperty("OCORRENCIA_ENTRADA"))
			.set("OCORRENCIA_BAIXA", ocorrenciaVO.getProperty("OCORRENCIA_BAIXA") == null ? "02" : ocorrenciaVO.getProperty("OCORRENCIA_BAIXA"))
			.set("OCORRENCIA_EXCLUSAO", ocorrenciaVO.getProperty("OCORRENCIA_EXCLUSAO") == null ? "03" : ocorrenciaVO.getProperty("OCORRENCIA_EXCLUSAO"))
			.update();
		}
		
		compararItensOcorrencia(ocorrenciaVO);

	}

	private static DynamicVO criarCabecalho(DynamicVO vo) throws Exception{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO ocorrenciaVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ConfRegAlteracaoFinanceiro");
		ocorrenciaVO.setProperty("CODCTABCOINT", vo.asBigDecimal("CODCTABCOINT"));
		ocorrenciaVO.setProperty("OCORRENCIA_BAIXA", "02");
		ocorrenciaVO.setProperty("OCORRENCIA_ENTRADA", "01");
		ocorrenciaVO.setProperty("OCORRENCIA_EXCLUSAO", "03");
		dwfFacade.createEntity("ConfRegAlteracaoFinanceiro", (EntityVO) ocorrenciaVO);
		return ocorrenciaVO;
	}

	/**
	 * Adds only the permitted fields not yet present, so running it again creates no duplicates.
	 */
	private static void compararItensOcorrencia(DynamicVO ocorrenciaVo) throws Exception {
		BigDecimal nucraf = ocorrenciaVo.asBigDecimal("NUCRAF");

		Collection<EntityVO> itens = ocorrenciaVo.asCollection("OcorrAlteracaoFinanceiro");
		List<String> itensPermissao = new ArrayList<String>();
		itensPermissao.add("ABATIMENTO");
		itensPermissao.add("VLRDESC");
		itensPermissao.add("DTVENC");
		itensPermissao.add("ABATIMENTOCAN");

		for (EntityVO itemVO: itens) {
			String nomeItem = ((DynamicVO) itemVO).asString("NOMECAMPO");
			
			if (itensPermissao.contains(nomeItem)) {
				itensPermissao.remove(nomeItem);
			}
		}

		if (!itensPermissao.isEmpty() && itensPermissao.size() > 0) {
			inserirPermissoesOcorrencia(itensPermissao, nucraf);
		}
	}

	private static void inserirPermissoesOcorrencia(List<String> itensPermissao, BigDecimal nucraf) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade(); 
		
		for (String item: itensPermissao) {
			DynamicVO itemVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("OcorrAlteracaoFinanceiro");
			itemVO.setProperty("NUCRAF", nucraf);
			itemVO.setProperty("NOMECAMPO", item);
			// New permission items always get occurrence code 99.
			itemVO.setProperty("OCORRENCIA", "99");
			dwfFacade.createEntity("OcorrAlteracaoFinanceiro", (EntityVO) itemVO);
		}
	}
	
	/**
	 * True for JSON null or an empty string; the key must exist, and a non-primitive value counts
	 * as not empty.
	 */
	public static Boolean isVazio(JsonObject object,String value) {
		return object.get(value).isJsonNull() || (object.get(value).isJsonPrimitive() && "".equals(object.get(value).getAsString()));
	} 
}
