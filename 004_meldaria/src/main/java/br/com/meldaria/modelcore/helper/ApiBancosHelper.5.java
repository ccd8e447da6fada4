package br.com.meldaria.modelcore.helper;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApiBancosHelper {

	public enum BANCO {
		BANCO_BRASIL(1),
		ITAU(341),
		SANTANDER(33);

		private Integer codBanco;

		private BANCO(Integer banco) {
			this.codBanco = banco;
		}

		public Integer getBanco() {
			return this.codBanco;
		}
	}

	public static void associaBoletos() throws Exception {
		List<ApiBoleto> boletos = new ArrayList<>();
		ApiBancosConnection apiBancosConnection = new ApiBancosConnection();
		try {
			InspetorResponse response = apiBancosConnection.doGet("boleto/getBoletoSemNufin");
			try {
				if (Boolean.TRUE.equals(response.isOk())) {
					JsonArray listBoletos = new JsonParser().parse(response.getResponseBody()).getAsJsonArray();

					for (JsonElement item : listBoletos) {
						JsonObject itemBoleto = item.getAsJsonObject();
						BigDecimal codcta = itemBoleto.get("codcta").getAsBigDecimal();

						JsonObject boleto = item.getAsJsonObject().get("boleto").getAsJsonObject();
						if (boleto != null && codcta != null && !isVazio(boleto, "numeroConvenio")
								&& !isVazio(boleto, "numeroTituloCliente") && !isVazio(boleto, "dataVencimento")) {
							Integer removedSize = ("000" + boleto.get("numeroConvenio").getAsBigDecimal()).length();
							String nossonumSemAspas = boleto.get("numeroTituloCliente").toString();
							String nossonum = nossonumSemAspas.substring(1, nossonumSemAspas.length() - 1);
							SimpleDateFormat dataVencimento = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							Timestamp dtVenc = new Timestamp(dataVencimento
									.parse(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
											.format(new SimpleDateFormat("dd.MM.yyyy")
													.parse(boleto.get("dataVencimento").getAsString())))
									.getTime());

							if (boleto.get("valorOriginal").getAsBigDecimal() != null && dtVenc != null) {
								JapeWrapper finDAO = JapeFactory.dao("Financeiro");
								DynamicVO finVO = finDAO.findOne(
										"NOSSONUM = ? AND CODCTABCOINT = ? AND VLRDESDOB = ? AND DTVENC = ?",
										new Object[] { nossonum.substring(removedSize), codcta,
												boleto.get("valorOriginal").getAsBigDecimal(), dtVenc });
								if (finVO != null) {
									ApiBoleto boletoRequest = new ApiBoleto();
									boletoRequest.setNumeroTituloCliente(boleto.get("numeroTituloCliente").getAsString());
									boletoRequest
											.setNumeroTituloBeneficiario(finVO.asBigDecimalOrZero("NUFIN").intValue());
									boletoRequest.setIdapibanco(boleto.get("idapibanco").getAsInt());
									boletos.add(boletoRequest);
								}
							}
						}
					}

					if (!boletos.isEmpty()) {
						inserirAlterarBoletoApiBanco(boletos, false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07281",
						new IllegalStateException(e.getMessage()));
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static double getTaxaDiariaJuros(DynamicVO parceiroVO) throws Exception {
		double taxaDiariaJuros = 0.0D;
		if (parceiroVO.asBigDecimal("PERCJURO") != null) {
			taxaDiariaJuros = parceiroVO.asDouble("PERCJURO");
		} else {
			taxaDiariaJuros =
					BigDecimalUtil.getValueOrZero((BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso"))
							.doubleValue();
		}

		return taxaDiariaJuros;
	}

	public static JsonObject getDetailBoletos(JdbcWrapper jdbc, BoletosRequest boletoParams,
			BigDecimal Page) throws Exception {

		List<BoletosResponse> boletosResponse = new ArrayList<>();
		List<BoletosResponse> boletosMeldaRia = new ArrayList<>();
		JsonArray boletos = new JsonArray();
		NativeSql queDisponibilidadeRepo = null;
		JsonObject pageBoletos = new JsonObject();;

		try {
			queDisponibilidadeRepo = new NativeSql(jdbc);
			queDisponibilidadeRepo.setReuseStatements(true);
			queDisponibilidadeRepo.loadSql(ApiBancosHelper.class, "ApiBancosHelper_queBoletos.sql");

			if (!boletoParams.getContas().isEmpty() && boletoParams.getContas().size() > 0) {
				StringBuilder queryContas = new StringBuilder();
				queryContas.append(" AND CTA.CODCTABCOINT IN (" + StringUtils.getCollectionCommaSeparated(boletoParams.getContas()) + ")");
				queDisponibilidadeRepo.appendSql(queryContas.toString());
			}

			if (!BigDecimalUtil.isNullOrZero(boletoParams.getNumUnico())) {
				StringBuilder queryNufin = new StringBuilder();
				queryNufin.append(" AND F.NUFIN = " + boletoParams.getNumUnico());
				queDisponibilidadeRepo.appendSql(queryNufin.toString());
			}

			if (!BigDecimalUtil.isNullOrZero(boletoParams.getNumNota())) {
				StringBuilder queryNumNota = new StringBuilder();
				queryNumNota.append(" AND F.NUMNOTA = " + boletoParams.getNumNota());
				queDisponibilidadeRepo.appendSql(queryNumNota.toString());
			}

			if (!BigDecimalUtil.isNullOrZero(boletoParams.getCodParc())) {
				StringBuilder queryCodParc = new StringBuilder();
				queryCodParc.append(" AND P.CODPARC = " + boletoParams.getCodParc());
				queDisponibilidadeRepo.appendSql(queryCodParc.toString());
			}

			if (boletoParams.getBancos() != null && boletoParams.getBancos().size() > 0) {
				StringBuffer queryBancos = new StringBuffer();
				queryBancos.append(" AND CTA.CODBCO IN (" + StringUtils.getCollectionCommaSeparated(boletoParams.getBancos()) + ")");
				queDisponibilidadeRepo.appendSql(queryBancos.toString());
			}

			appendDateFilter(queDisponibilidadeRepo, boletoParams.getDataVencimentoInicial(), "DTVENC", ">=", true);
			appendDateFilter(queDisponibilidadeRepo, boletoParams.getDataVencimentoFinal(), "DTVENC", "<=", true);
			appendDateFilter(queDisponibilidadeRepo, boletoParams.getDataEmissaoInicial(), "DTNEG", ">=", true);
			appendDateFilter(queDisponibilidadeRepo, boletoParams.getDataEmissaoFinal(), "DTNEG", "<=", true);
			appendDateFilter(queDisponibilidadeRepo, boletoParams.getDataBaixaInicial(), "DHBAIXA", ">=", false);
			appendDateFilter(queDisponibilidadeRepo, boletoParams.getDataBaixaFinal(), "DHBAIXA", "<=", false);

			ResultSet rs = queDisponibilidadeRepo.executeQuery();

			Set<Integer> idApiBancos = new HashSet<>();
			List<BigDecimal> nufins = new ArrayList<>();
			String codParc = null;

			while (rs.next()) {
				BoletosResponse boleto = new BoletosResponse();
				BigDecimal nufin = rs.getBigDecimal("NUFIN");
				Integer idapibanco = rs.getInt("IDAPIBANCO");
				codParc = rs.getString("CGC_CPF");

				boleto.setNumUnico(nufin);
				boleto.setNumNota(rs.getBigDecimal("NUMNOTA"));
				boleto.setNossoNumero(rs.getString("NOSSONUM"));
				boleto.setDthEmissao(rs.getString("DTNEG"));
				boleto.setDthBaixa(rs.getString("DHBAIXA"));
				boleto.setVlrDesd(rs.getBigDecimal("VLRDESDOB"));
				boleto.setParceiro(rs.getInt("CODPARC"));
				boleto.setEmpresa(rs.getInt("CODEMP"));
				boleto.setNomeEmpresa(rs.getString("RAZAOSOCIAL"));
				boleto.setNomeParceiro(rs.getString("NOMEPARC"));
				boleto.setDescricaoBco(rs.getString("DESCRICAOBCO"));
				boleto.setCodBco(rs.getInt("CODBCO"));

				nufins.add(nufin);
				if (idapibanco != null && idapibanco > 0) {
					idApiBancos.add(idapibanco);
				}

				boletosMeldaRia.add(boleto);
			}

			if (!boletosMeldaRia.isEmpty() && boletosMeldaRia.size() > 0) {
				BoletosRequest boletoRequestMS = new BoletosRequest();

				boletoRequestMS.setNumeroTituloBeneficiario(nufins);
				boletoRequestMS.setStatus(boletoParams.getStatus());
				boletoRequestMS.setIdApiBanco(idApiBancos);
				boletoRequestMS.setContas(boletoParams.getContas());
				boletoRequestMS.setNumeroTituloCliente(boletoParams.getNumeroTituloCliente());
				boletoRequestMS.setDataVencimentoInicial(boletoParams.getDataVencimentoInicial());
				boletoRequestMS.setDataVencimentoFinal(boletoParams.getDataVencimentoFinal());
				boletoRequestMS.setDataEmissaoInicial(boletoParams.getDataEmissaoInicial());
				boletoRequestMS.setDataEmissaoFinal(boletoParams.getDataEmissaoFinal());
				boletoRequestMS.setDataRegistroInicial(boletoParams.getDataRegistroInicial());
				boletoRequestMS.setDataRegistroFinal(boletoParams.getDataRegistroFinal());
				boletoRequestMS.setDataBaixaInicial(boletoParams.getDataBaixaInicial());
				boletoRequestMS.setDataBaixaFinal(boletoParams.getDataBaixaFinal());

				if (!BigDecimalUtil.isNullOrZero(boletoParams.getCodParc())) {
					boletoRequestMS.setNumeroInscricaoPagador(codParc);
				} else {
					boletoRequestMS.setNumeroInscricaoPagador(null);
				}

				pageBoletos = getBoletos(boletoRequestMS, Page);

				if (pageBoletos == null) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07237", new IllegalStateException(
							"Não foi possível obter os boletos, a resposta do Micro Serviço está nula. Por favor, tente novamente!"));
				}

				boletos = pageBoletos.getAsJsonObject().get("content").getAsJsonArray();

				if (boletos != null && boletos.size() > 0) {

					for (JsonElement item : boletos) {
						BoletosResponse boletoResp = new BoletosResponse();
						JsonObject boleto = item.getAsJsonObject();

						BoletosResponse boletoComp = associaBoleto(boleto, boletosMeldaRia);
						String nossonumSemAspas = boleto.get("numeroTituloCliente").toString();
						String nossonumCompleto = nossonumSemAspas.substring(1, nossonumSemAspas.length() - 1);
						String nossonum = nossonumSemAspas.substring(1, nossonumSemAspas.length() - 1);
						if (boletoComp != null && boletoComp.getCodBco() != null
								&& BANCO.BANCO_BRASIL.getBanco().equals(boletoComp.getCodBco())) {
							Integer removedSize = ("000" + boleto.get("numeroConvenio").getAsBigDecimal()).length();
							nossonum = nossonum.substring(removedSize);
						}

						String status = boleto.get("status").getAsInt() != 100
								? boleto.get("status").getAsString() + " - "
										+ boleto.get("descricaoStatus").getAsString()
										: boleto.get("descricaoStatus").getAsString();

						if (!boleto.get("numeroTituloBeneficiario").isJsonNull()) {
							boletoResp.setNumUnico(boleto.get("numeroTituloBeneficiario").getAsBigDecimal());
						} else {
							boletoResp.setNumUnico(null);
						}

						boletoResp.setNossoNumero(nossonum);
						boletoResp.setNossoNumeroCompleto(nossonumCompleto);
						boletoResp.setConvenio(boleto.get("numeroConvenio").getAsString());
						boletoResp.setIdapibanco(boleto.get("idapibanco").getAsInt());
						boletoResp.setDthVenc(new SimpleDateFormat("dd/MM/yyyy").format(
								new SimpleDateFormat("dd.MM.yyyy").parse(boleto.get("dataVencimento").getAsString())));
						boletoResp.setDthEmissao(new SimpleDateFormat("dd/MM/yyyy").format(
								new SimpleDateFormat("dd.MM.yyyy").parse(boleto.get("dataEmissao").getAsString())));
						if (boleto.has("dataRegistro") && !boleto.get("dataRegistro").isJsonNull()) {
							boletoResp.setDthRegistro(new SimpleDateFormat("dd/MM/yyyy").format(
									new SimpleDateFormat("dd.MM.yyyy").parse(boleto.get("dataRegistro").getAsString())));
						}
						if (boleto.has("boletoId") && !boleto.get("boletoId").isJsonNull()) {
							boletoResp.setBoletoId(boleto.get("boletoId").getAsBigDecimal());
						}
						boletoResp.setVlrLiquido(boleto.get("valorOriginal").getAsBigDecimal());
						boletoResp.setStatus(status);

						if (boletoComp != null) {
							boletoResp.setNumNota(boletoComp.getNumNota());
							boletoResp.setParceiro(boletoComp.getParceiro());
							boletoResp.setNomeParceiro(boletoComp.getNomeParceiro());

							if (boletoComp.getDthBaixa() != null) {
								SimpleDateFormat dthBaixa = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
								boletoResp.setDthBaixa(
										new SimpleDateFormat("dd/MM/yyyy").format(dthBaixa.parse(boletoComp.getDthBaixa())));
							}

							boletoResp.setEmpresa(boletoComp.getEmpresa());
							boletoResp.setNomeEmpresa(boletoComp.getNomeEmpresa());
							boletoResp.setDescricaoBco(boletoComp.getDescricaoBco());
							boletoResp.setCodBco(boletoComp.getCodBco());
							boletoResp.setIsFin(true);
							boletoResp.setVlrDesd(boletoComp.getVlrDesd());
						} else {
							boletoResp.setNumNota(null);
							boletoResp.setParceiro(null);
							boletoResp.setNomeParceiro(null);
							boletoResp.setDthBaixa(null);
							boletoResp.setEmpresa(null);
							boletoResp.setNomeEmpresa(null);
							boletoResp.setIsFin(false);
						}

						if ((StringUtils.isNotEmpty(boletoParams.getDataBaixaInicial())
								|| StringUtils.isNotEmpty(boletoParams.getDataBaixaFinal()))
								&& (boletoComp == null)) {
							continue;
						} else {
							boletosResponse.add(boletoResp);
						}

					}

					pageBoletos.add("boletos", converteListaBoletoResponseEmJsonArray(boletosResponse));

					// Verifica se o tamanho de boletos do sistema retornados com os criterios é menor que o tamanho de boletos do Micro Servico
					// Caso seja, o retorno do tamanho dos boletos tem que ser feito com base no retorno do sistema e nao do Micro Servico
					if ((StringUtils.isNotEmpty(boletoParams.getDataBaixaInicial())
							|| StringUtils.isNotEmpty(boletoParams.getDataBaixaFinal()))
							&& (boletosMeldaRia.size() < boletosResponse.size())) {
						// Tamanho da lista de boletos
						pageBoletos.addProperty("totalElements", boletosMeldaRia.size());

						// Número de elementos retornandos na página atual
						JsonObject pageable = pageBoletos.getAsJsonObject("pageable");
						int offset = pageable.get("offset").getAsInt();
						int numberOfElements = Math.min(pageBoletos.get("size").getAsInt(),
								boletosMeldaRia.size() - offset);
						pageBoletos.addProperty("numberOfElements", numberOfElements);

						// Número de páginas
						double totalPages = (double) boletosMeldaRia.size() / pageBoletos.get("size").getAsInt();
						pageBoletos.addProperty("totalPages", (int) Math.ceil(totalPages));
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(queDisponibilidadeRepo);
		}
		return pageBoletos;
	}

	private static void appendDateFilter(NativeSql queDisponibilidadeRepo, String date, String column,
			String operator, boolean convertDateTime) throws ParseException {
		if (StringUtils.isNotEmpty(date)) {
			SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("dd.MM.yyyy");
			String formattedDate = convertDateTime
					? "converttodatetime('"
							+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateTimeFormatter.parse(date)) + "')"
							: "converttodatetime('" + date.replace("'", "''") + "')";
							queDisponibilidadeRepo.appendSql(" AND " + column + " " + operator + " " + formattedDate);
		}
	}

	public static BoletosResponse associaBoleto(JsonObject boleto, List<BoletosResponse> boletosMeldaRia) {
		BoletosResponse boletoResponse = new BoletosResponse();

		for (BoletosResponse boletoRow : boletosMeldaRia) {
			if (!boleto.get("numeroTituloBeneficiario").isJsonNull()
					&& boleto.get("numeroTituloBeneficiario").getAsBigDecimal().equals(boletoRow.getNumUnico())) {

				boletoResponse.setNumNota(boletoRow.getNumNota());
				boletoResponse.setDthBaixa(boletoRow.getDthBaixa());
				boletoResponse.setParceiro(boletoRow.getParceiro());
				boletoResponse.setNomeParceiro(boletoRow.getNomeParceiro());
				boletoResponse.setEmpresa(boletoRow.getEmpresa());
				boletoResponse.setNomeEmpresa(boletoRow.getNomeEmpresa());
				boletoResponse.setDescricaoBco(boletoRow.getDescricaoBco());
				boletoResponse.setCodBco(boletoRow.getCodBco());
				boletoResponse.setVlrDesd(boletoRow.getVlrDesd());

				return boletoResponse;
			}

		}

		return null;
	}

	public static JsonObject getBoletos(BoletosRequest boletoRequest, BigDecimal pagina) throws Exception {
		InspetorResponse response = null;
		JsonObject content = null;
		String jsonStr = "";
		ApiBancosConnection apiBancosConnection = new ApiBancosConnection();
		ObjectMapper object = new ObjectMapper();

		try {
			jsonStr = object.writeValueAsString(boletoRequest);
			Map<String, String> params = new HashMap<>();
			params.put("page", pagina.toString());

			response = apiBancosConnection.doPost(jsonStr, "boleto/buscaBoletosFiltrados", params);

			if (Boolean.TRUE.equals(response.isOk())) {
				content = new JsonParser().parse(response.getResponseBody()).getAsJsonObject();
			}
			return content;

		} catch (IOException e) {
			e.printStackTrace();
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07282",
					new IllegalStateException(e.getMessage()));
		}
	}

}
