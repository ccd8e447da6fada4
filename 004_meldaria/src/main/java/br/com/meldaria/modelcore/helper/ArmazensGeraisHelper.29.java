package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import org.springframework.jdbc.support.JdbcUtils;

public class ArmazensGeraisHelper {
	/**
	 * Looked up once when the class loads, so every request reuses the same message text.
	 */
	private static final String PARA_PROSSEGUIR_COM_A_CONSULTA_PELO_MENOS_UM_DOS_FILTROS_DEVE_SER_INFORMADO = I18nServerSideBundle
			.getString("msgSelecionaFiltro", ArmazensGeraisHelper.class);
	/**
	 * Division needs a MathContext: without one, BigDecimal.divide throws ArithmeticException on a
	 * non-terminating quotient such as 1/3. Results are rounded to 64 digits, HALF_UP.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Monta a visão ampla do armazém, com os saldos de um contrato ou dos contratos
	 * que atendem aos filtros informados.
	 */
	public static JsonObject getVisaoAmplaArmazem(JdbcWrapper jdbc, EntityFacade dwfFacade, BigDecimal numContrato,
			BigDecimal codEmp, BigDecimal codParc, BigDecimal codSaf, BigDecimal codProd, String sitCont,
			String optionsListGrupo) throws Exception {

		JsonArray listTaskArray = new JsonArray();

		// Only these five numeric filters count toward the "at least one filter" rule. sitCont and
		// optionsListGrupo alone are not enough.
		if ((BigDecimalUtil.ZERO_VALUE.compareTo(numContrato) == 0 && BigDecimalUtil.ZERO_VALUE.compareTo(codEmp) == 0
				&& BigDecimalUtil.ZERO_VALUE.compareTo(codParc) == 0
				&& BigDecimalUtil.ZERO_VALUE.compareTo(codSaf) == 0
				&& BigDecimalUtil.ZERO_VALUE.compareTo(codProd) == 0)) {
			Exception exc = new Exception(PARA_PROSSEGUIR_COM_A_CONSULTA_PELO_MENOS_UM_DOS_FILTROS_DEVE_SER_INFORMADO);
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07047", exc);
		}

		try {
			// A non-zero contract number takes precedence. The empresa, parceiro, safra, produto
			// and grupo filters are then ignored. The result is added even if it is empty.
			if (BigDecimalUtil.ZERO_VALUE.compareTo(numContrato) != 0) {
				listTaskArray.add(getSaldosPorContratos(jdbc, dwfFacade, numContrato, sitCont));
			} else {
				Object[] obj = new Object[0];
				// The parameters in temp must stay in the same order as the ? markers appended
				// below. Reordering these blocks without moving the matching temp.add breaks the
				// binding.
				String query = "this.ATIVO = 'S' AND this.TIPOARM = 'A' AND this.MODALIDADE = 'A'";
				ArrayList<Object> temp = new ArrayList<Object>(Arrays.asList(obj));

				if (BigDecimalUtil.ZERO_VALUE.compareTo(codParc) != 0) {
					temp.add(codParc);
					query += " AND this.CODPARC = ?";
				}

				if (BigDecimalUtil.ZERO_VALUE.compareTo(codEmp) != 0) {
					temp.add(codEmp);
					query += " AND this.CODEMP = ?";
				}

				if (BigDecimalUtil.ZERO_VALUE.compareTo(codSaf) != 0) {
					temp.add(codSaf);
					query += " AND this.CODSAF = ?";
				}

				if (BigDecimalUtil.ZERO_VALUE.compareTo(codProd) != 0) {
					temp.add(codProd);
					query += " AND this.NUMCONTRATO IN "
							+ "(SELECT PSC.NUMCONTRATO FROM TCSPSC PSC WHERE  PSC.CODPROD = ?) /* ${WHERE_FILTRO} */";
				}

				// GRUPO
				if (optionsListGrupo != null && !optionsListGrupo.isEmpty()) {
					// The whole grupo condition is wrapped in its own parentheses, so an added OR
					// cannot escape the AND chain. For example: AND (this.GRUPO IN ( ?, ? ) OR
					// this.GRUPO IS NULL ).
					query += " AND (this.GRUPO IN ( " + adicionarParametrosGrupo(optionsListGrupo, temp) + " ) ";
					// The ${NULL} entry also matches contracts with no grupo. It is still bound as
					// an ordinary value by adicionarParametrosGrupo.
					if (optionsListGrupo.contains("${NULL}")) {
						query += " OR this.GRUPO IS NULL )";
					} else {
						query += ")";
					}
				}

				Collection<PersistentLocalEntity> itensSemResultado = dwfFacade
						.findByDynamicFinder(new FinderWrapper("ContratoArmazenagemGeral", query, temp.toArray()));

				for (PersistentLocalEntity persistentLocalEntity : itensSemResultado) {
					DynamicVO caractersiticasVO = (DynamicVO) persistentLocalEntity.getValueObject();
					JsonObject listTask = getSaldosPorContratos(jdbc, dwfFacade,
							caractersiticasVO.asBigDecimal("NUMCONTRATO"), sitCont);
					// Contracts with no movement data come back as an empty object without
					// CONTRATO and are left out of the list.
					if (listTask != null && listTask.get("CONTRATO") != null) {
						listTaskArray.add(listTask);
					}

				}
			}
		} catch (Exception e) {
			// Any failure is rethrown with the transaction marked for rollback.
			SPBeanUtils.throwExceptionRollingBack(e, null);
		}

		JsonObject list = new JsonObject();
		list.add("itens", listTaskArray);

		return list;

	}

	/**
	 * Converte a lista de grupos em parâmetros da consulta, retornando os marcadores.
	 */
	private static String adicionarParametrosGrupo(String optionsListGrupo, ArrayList<Object> params) {
		StringBuilder marcadores = new StringBuilder();
		for (String item : optionsListGrupo.split(",")) {
			String valor = item.trim();
			if (valor.length() >= 2 && valor.startsWith("'") && valor.endsWith("'")) {
				valor = valor.substring(1, valor.length() - 1).replace("''", "'");
			}
			if (marcadores.length() > 0) {
				marcadores.append(", ");
			}
			marcadores.append("?");
			params.add(valor);
		}
		return marcadores.toString();
	}

	/**
	 * Método responsável para montar a estrutura da visão ampla do armazém.
	 */
	private static JsonObject getSaldosPorContratos(JdbcWrapper jdbc, EntityFacade dwfFacad, BigDecimal numContrato,
			String sitCont) throws Exception {
		BigDecimal totalQuebra = BigDecimalUtil.ZERO_VALUE;
		JsonObject listTask = new JsonObject();
		JsonObject list = getMovimentacao(jdbc, dwfFacad, numContrato, sitCont);
		JsonObject apuracoesFaturarServico = null;
		JsonObject apuracoesFaturarArmazenagem = null;
		SimpleDateFormat formatador = new SimpleDateFormat("yyyy-MM-dd");

		if (list.getAsJsonArray("contrato").size() > 0) {

			JsonArray listQuebrasss = list.getAsJsonArray("contrato");
			JsonObject infContrato = listQuebrasss.get(0).getAsJsonObject();

			Date dtCont = formatador.parse(infContrato.get("DTCONTRATO").getAsString());

			listTask.addProperty("PARCEIRO", infContrato.get("NOMEPARC").getAsString());
			listTask.addProperty("CODEMP", infContrato.get("CODEMP").getAsString());
			listTask.addProperty("CODPARC", infContrato.get("CODPARC").getAsString());
			listTask.addProperty("CODSAFRA",
					infContrato.get("CODSAFRA").isJsonNull() ? "" : infContrato.get("CODSAFRA").getAsString());
			listTask.addProperty("CODPROD", infContrato.get("CODPROD").getAsString());
			listTask.addProperty("RAZAOSOCIAL", infContrato.get("RAZAOSOCIAL").getAsString());
			listTask.addProperty("CNPJ",
					infContrato.get("CGC_CPF").isJsonNull() ? "" : infContrato.get("CGC_CPF").getAsString());
			listTask.addProperty("INCRICAO", infContrato.get("INSCESTADNAUF").isJsonNull() ? ""
					: infContrato.get("INSCESTADNAUF").getAsString());
			listTask.addProperty("ENDERECO",
					infContrato.get("NOMEEND").isJsonNull() ? "" : infContrato.get("NOMEEND").getAsString());
			listTask.addProperty("CONTRATO",
					infContrato.get("NUMCONTRATO").isJsonNull() ? BigDecimalUtil.ZERO_VALUE
							: infContrato.get("NUMCONTRATO").getAsBigDecimal());
			listTask.addProperty("PRODUTO",
					infContrato.get("DESCRPROD").isJsonNull() ? "" : infContrato.get("DESCRPROD").getAsString());
			listTask.addProperty("SAFRA",
					infContrato.get("DESCRSAFRA").isJsonNull() ? "" : infContrato.get("DESCRSAFRA").getAsString());

			listTask.addProperty("TIPOQUEBRASIGLA",
					infContrato.get("TIPQUEBRA").isJsonNull() ? "" : infContrato.get("TIPQUEBRA").getAsString());
			listTask.addProperty("TIPOQUEBRA", getLabelTipoQuebra(infContrato.get("TIPQUEBRA").getAsString()));

			listTask.addProperty("DIASISEN",
					infContrato.get("DIACARENC").isJsonNull() ? "0" : infContrato.get("DIACARENC").getAsString());
			listTask.addProperty("COBRARPROP",
					infContrato.get("COBPROQUE").isJsonNull() ? I18nServerSideBundle.getString("msgNao", ArmazensGeraisHelper.class) : infContrato.get("COBPROQUE").getAsString());
			// Reformats the yyyy-MM-dd value read above into dd/MM/yyyy for display.
			listTask.addProperty("DTCONTRATO", infContrato.get("DTCONTRATO").isJsonNull() ? ""
					: new SimpleDateFormat("dd/MM/yyyy").format(dtCont));
			listTask.addProperty("PERDESC",
					infContrato.get("PERDESC").isJsonNull() ? "" : infContrato.get("PERDESC").getAsString());
			listTask.addProperty("QTDEPREVISTA", infContrato.get("QTDEPREVISTA").isJsonNull() ? ""
					: infContrato.get("QTDEPREVISTA").getAsString());
			listTask.addProperty("SITCONT", infContrato.get("SITCONT").getAsString());
			listTask.addProperty("DEFTIPA",
					infContrato.get("DEFTIPA").isJsonNull() ? "" : infContrato.get("DEFTIPA").getAsString());
			listTask.addProperty("IDENTINSCESTAD",
					infContrato.get("IDENTINSCESTAD").isJsonNull() ? "" : infContrato.get("IDENTINSCESTAD").getAsString());
			listTask.addProperty("GRUPO", infContrato.get("GRUPO").isJsonNull() ? "" : infContrato.get("GRUPO").getAsString());

			JsonObject quebras = getInfoFatContQuebraTec(numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE);
			JsonArray listQuebras = quebras.getAsJsonArray("contrato");

			// Quantidade de quebra conforme o tipo de quebra do contrato
			BigDecimal qtd = BigDecimalUtil.ZERO_VALUE;
			String tipoQuebra = infContrato.get("TIPQUEBRA").getAsString(); 
			// The quebra quantity is taken from the first quebra row. The field used depends on
			// TIPQUEBRA: R uses SALDO, T uses VALORQUEBRA, B uses TOTALQUEBRATRANS. Any other type
			// uses TOTALQUEBRA and also exposes the unit fields.
			if (!listQuebras.isJsonNull() && listQuebras.size() > 0) {
				JsonObject ultQuebra = listQuebras.get(0).getAsJsonObject();
				if ("R".equals(tipoQuebra)) {
					qtd = ultQuebra.get("SALDO").getAsBigDecimal(); 
				} else if ("T".equals(tipoQuebra)) {
					qtd = ultQuebra.get("VALORQUEBRA").getAsBigDecimal();

				} else if ("B".equals(tipoQuebra)) {
					qtd = ultQuebra.get("TOTALQUEBRATRANS").getAsBigDecimal(); 
				} else {
					if(!ultQuebra.isJsonNull()) {
						listTask.addProperty("UMIMEDSAID", validJson(ultQuebra.get("UNIMEDSAIDA"))); 
						listTask.addProperty("UMIMEDENTR", validJson(ultQuebra.get("UNIMEDENTRA"))); 
						listTask.addProperty("UMIMEDPOND", validJson(ultQuebra.get("MEDIAPONDER"))); 
						listTask.addProperty("SALDOUMIDA", validJson(ultQuebra.get("TOTALQUEBRA"))); 
					}
					qtd = ultQuebra.get("TOTALQUEBRA").getAsBigDecimal();
				}
			}

			JsonArray listEntradas = list.getAsJsonArray("entradasList");
			JsonArray listSaidas = list.getAsJsonArray("saidasList");
			JsonArray listQuebrass = list.getAsJsonArray("quebraTecList");
			JsonArray listArmazem = list.getAsJsonArray("armazemList");
			JsonArray listServico = list.getAsJsonArray("kitServicoList");
			JsonArray listPedidos = list.getAsJsonArray("pedidosList");
			JsonArray vinculoList = list.getAsJsonArray("vinculoList");

			// For each movement list, the total is read from its last element. An absent or empty
			// list counts as zero.
			BigDecimal qtdE = listEntradas != null && listEntradas.size() > 0
					? listEntradas.get(listEntradas.size() - 1).getAsJsonObject().get("TOTALENTRADAS").getAsBigDecimal()
					: BigDecimalUtil.ZERO_VALUE;
			BigDecimal qtdS = listSaidas != null && listSaidas.size() > 0
					? listSaidas.get(listSaidas.size() - 1).getAsJsonObject().get("TOTALSAIDAS").getAsBigDecimal()
					: BigDecimalUtil.ZERO_VALUE;
			BigDecimal qtdA = BigDecimalUtil.ZERO_VALUE;
			BigDecimal qtdK = BigDecimalUtil.ZERO_VALUE;
			BigDecimal totalVlrLiqApFatServico = BigDecimalUtil.ZERO_VALUE;
			BigDecimal totalVlrLiqApFatArmazenagem = BigDecimalUtil.ZERO_VALUE;
			BigDecimal qtdVinculadaApFatServico = BigDecimalUtil.ZERO_VALUE;
			BigDecimal qtdVinculadaApFatArmazenagem = BigDecimalUtil.ZERO_VALUE;
			Boolean isValidServico = MGECoreParameter.getParameterAsBoolean("mgearmazem.vinculo.exp.arm.saldo");
			Boolean vinculaServFatSaldo = MGECoreParameter.getParameterAsBoolean("mgearmazem.vincula.serv.fat.saldo");

			// When mgearmazem.vinculo.exp.arm.saldo is on, armazenagem and serviço stay zero and
			// are not subtracted from the saldo. In each loop, the last element that has the total
			// field wins.
			if (!isValidServico) {
				if (listArmazem != null && listArmazem.size() > 0) {
					for (JsonElement obj : listArmazem) {
						if (obj.getAsJsonObject() != null && obj.getAsJsonObject().get("TOTALARMAZEM") != null) {
							qtdA = obj.getAsJsonObject().get("TOTALARMAZEM").getAsBigDecimal();
						}
					}
				}

				if (listServico != null && listServico.size() > 0) {
					for (JsonElement obj : listServico) {
						if (obj.getAsJsonObject() != null && obj.getAsJsonObject().get("TOTALKITSERV") != null) {
							qtdK = obj.getAsJsonObject().get("TOTALKITSERV").getAsBigDecimal();
						}
					}
				}
			}

			/*
			 * Se o parâmetro mgearmazem.vincula.serv.fat.saldo estiver marcado,
			 * obter total das apurações financeiras já faturadas, da guia de serviço e
			 * armazenagem para compor em vinculo e diminuir do saldo.
			 */
			if (vinculaServFatSaldo) {
				// Apurações in statuses A, F and P are summed. Only their VLRLIQFAT is used.
				apuracoesFaturarServico = getInfoFatCont(numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, "'A', 'F', 'P'", null, null, null);
				apuracoesFaturarArmazenagem = getInfoFatContArmazenagem(numContrato, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, BigDecimalUtil.ZERO_VALUE, "'A', 'F', 'P'", null, null, null);

				JsonArray listApuracoesServico = apuracoesFaturarServico.getAsJsonArray("contrato");
				JsonArray listApuracoesArmazenagem = apuracoesFaturarArmazenagem.getAsJsonArray("contrato");

				for (int i=0; i<listApuracoesServico.size(); i++) {
					totalVlrLiqApFatServico = totalVlrLiqApFatServico.add(listApuracoesServico.get(i).getAsJsonObject().get("VLRLIQFAT").getAsBigDecimal());
				}

				for (int i=0; i<listApuracoesArmazenagem.size(); i++) {
					totalVlrLiqApFatArmazenagem = totalVlrLiqApFatArmazenagem.add(listApuracoesArmazenagem.get(i).getAsJsonObject().get("VLRLIQFAT").getAsBigDecimal());
				}

				// Money is converted to quantity only when the list has exactly two elements,
				// using COTACAO and UNICONVSC from the last one. For example, VLRLIQFAT 500 with
				// COTACAO 10 and UNICONVSC 60 gives 500 / 10 * 60 = 3000. A zero COTACAO throws
				// ArithmeticException.
				if (listServico.size() == 2) {
					qtdVinculadaApFatServico = totalVlrLiqApFatServico.divide(listServico.get(listServico.size() - 1).getAsJsonObject().get("COTACAO").getAsBigDecimal(), MATH_CTX).multiply(listServico.get(listServico.size() - 1).getAsJsonObject().get("UNICONVSC").getAsBigDecimal(), MATH_CTX);
				}

				if (listArmazem.size() == 2) {
					qtdVinculadaApFatArmazenagem = totalVlrLiqApFatArmazenagem.divide(listArmazem.get(listArmazem.size() - 1).getAsJsonObject().get("COTACAO").getAsBigDecimal(), MATH_CTX).multiply(listArmazem.get(listArmazem.size() - 1).getAsJsonObject().get("UNICONVSC").getAsBigDecimal(), MATH_CTX);
				}

				// Apenas se a Flag de serviço não estiver marcada.
				if (!isValidServico) {
					qtdA = qtdA.add(qtdVinculadaApFatArmazenagem);					
					qtdK = qtdK.add(qtdVinculadaApFatServico);
				}
			}

			BigDecimal qtdP = listPedidos != null && listPedidos.size() > 0
					? listPedidos.get(listPedidos.size() - 1).getAsJsonObject().get("TOTALPEDIDOS").getAsBigDecimal()
					: BigDecimalUtil.ZERO_VALUE;
			BigDecimal qtdQ = listQuebrass != null && listQuebrass.size() > 0 ? listQuebrass.get(listQuebrass.size() - 1)
					.getAsJsonObject().get("TOTALQUEBRASTEC").getAsBigDecimal() : BigDecimalUtil.ZERO_VALUE;
			BigDecimal qtdV = vinculoList != null && vinculoList.size() > 0
					? vinculoList.get(vinculoList.size() - 1).getAsJsonObject().get("TOTALVINCULO").getAsBigDecimal()
					: BigDecimalUtil.ZERO_VALUE;

			// SALDO = entradas − saídas − armazenagem − serviço − pedidos − quebras técnicas −
			// vínculos. For example, 1000 − 200 − 50 − 30 − 100 − 20 − 0 = 600. The result can be
			// negative.
			totalQuebra = qtdE.subtract(qtdS).subtract(qtdA).subtract(qtdK).subtract(qtdP).subtract(qtdQ).subtract(qtdV);

			listTask.addProperty("ENTRADAS", qtdE);
			listTask.addProperty("SAIDAS", qtdS);
			listTask.addProperty("ARMAZENAGEM", qtdA);
			listTask.addProperty("SERVICO", qtdK);
			listTask.addProperty("PEDIDOS", qtdP);
			listTask.addProperty("TTQUEBRA", qtdQ);
			listTask.addProperty("VINCULOS", qtdV);
			listTask.addProperty("SALDO", totalQuebra);
			// QUEBRA is reported separately and is not part of the SALDO above.
			listTask.addProperty("QUEBRA", qtd);
		}

		return listTask;
	}

	/**
	 * Net quantity for the contract's released notes (STATUSNOTA L). TIPMOV 1 adds when
	 * ATUALLIVFIS is E. TIPMOV 3 subtracts when ATUALEST is N and ATUALLIVFIS is S. Other rows
	 * returned by the query do not change the sum. With no rows, the result is zero.
	 */
	public static BigDecimal getNotadasNaoFisicasEntrda(BigDecimal numContrato)
			throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rset = null;
		try {

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql(" \tCAB.TIPMOV,");
			sql.appendSql(" \tSUM(ITE.QTDNEG) AS TOTAL, TPO.ATUALLIVFIS, TPO.ATUALEST");
			sql.appendSql(" FROM ");
			sql.appendSql(" \tTGFCAB CAB, ");
			sql.appendSql(" \tTGFITE ITE, ");
			sql.appendSql(" \tTGFTOP TPO ");
			sql.appendSql(" WHERE ");
			sql.appendSql(" \tITE.NUNOTA = CAB.NUNOTA ");
			sql.appendSql(" \tAND CAB.TIPMOV IN ('1','3') ");
			sql.appendSql(" \tAND CAB.STATUSNOTA = 'L' ");
			sql.appendSql(" \tAND CAB.CODTIPOPER = TPO.CODTIPOPER AND CAB.DHTIPOPER = TPO.DHALTER");
			sql.appendSql("     AND CAB.NUMCONTRATO = :NUMCONTRATO ");
			sql.appendSql("     AND ( ");
			sql.appendSql("     CAB.TIPMOV = 1 ");
			sql.appendSql("     OR ( ");
			sql.appendSql("     TPO.ATUALESTTERC = 'N' ");
			sql.appendSql("     AND CAB.TIPMOV = 3 ");
			sql.appendSql("     AND TPO.ATUALLIVFIS = 'S' ");
			sql.appendSql("     AND TPO.ATUALEST = 'N'");
			sql.appendSql("             )");
			sql.appendSql("     ) ");
			// Grouping also on QTDNEG yields one row per distinct quantity. The loop sums all
			// rows, so the total is the same as grouping without it.
			sql.appendSql("     GROUP BY CAB.TIPMOV, ITE.QTDNEG, TPO.ATUALLIVFIS, TPO.ATUALEST");
			sql.setNamedParameter("NUMCONTRATO", numContrato);

			rset = sql.executeQuery();
			BigDecimal sumEntradas = BigDecimalUtil.ZERO_VALUE;
			while (rset.next()) {
				if ("3".equals(rset.getString("TIPMOV"))
					&& "N".equals(rset.getString("ATUALEST")) && "S".equals(rset.getString("ATUALLIVFIS"))) {
					sumEntradas = sumEntradas.subtract(rset.getBigDecimal("TOTAL"));
				} else if ("1".equals(rset.getString("TIPMOV"))
							&& "E".equals(rset.getString("ATUALLIVFIS"))) {
					sumEntradas = sumEntradas.add(rset.getBigDecimal("TOTAL"));
				} 
			}
			return sumEntradas;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(sql);
		}

	}

}
