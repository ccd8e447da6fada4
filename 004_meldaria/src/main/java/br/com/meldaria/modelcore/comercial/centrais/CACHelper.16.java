package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.HashSet;

public class CACHelper {

	private static final String CAMPO_MOEDA_UNITARIO = "VLRUNITMOE";
	private static final String CAMPO_MOEDA_UNITARIO_DEC = "VLRUNIT_DEC";
	private static final String CAMPO_MOEDA_TOTAL = "VLRTOTMOE";
	private static final String CAMPO_MOEDA_TOTAL_LIQ = "VLRTOTLIQMOE";
	private static final String CAMPO_MOEDA_DESCONTO = "VLRDESCMOE";
	private static final String CAMPO_REAL_UNITARIO = "VLRUNIT";
	private static final String CAMPO_REAL_UNITARIO_LIQ = "VLRUNITLIQ";
	private static final String CAMPO_REAL_UNITARIO_LIQ_MOE = "VLRUNITLIQMOE";
	private static final String CAMPO_REAL_TOTAL = "VLRTOT";
	private static final String CAMPO_REAL_TOTAL_LIQ = "VLRTOTLIQ";
	private static final String CAMPO_REAL_DESCONTO = "VLRDESC";
	private static final String CAMPO_REAL_PERCENTUAL_DESCONTO = "PERCDESC";
	private static final String CAMPO_REAL_ALIQUOTA_IPI = "ALIQIPI";
	private static final String CAMPO_REAL_VALOR_ICMS = "VLRICMS";
	private static final String CAMPO_REAL_BASE_ICMS = "BASEICMS";
	private static final String CAMPO_QUANTIDADE = "QTDNEG";
	private static final String CAMPO_TIPO_OPERACAO = "TipoOperacao";
	private static final String CAMPO_COMPLEMENTO = "COMPLEMENTO";
	private static final String CAMPO_VLRTOTLIQREF = "VLRTOTLIQREF";

	private static final String NUNOTA_PARAM = "NUNOTA";

	/**
	 * A fixed precision lets division of non-terminating quotients, such as 1/3, return instead of
	 * throwing.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	public static void calculaNovoValorMoeda(DynamicVO itemVO, String nomeCampo, BigDecimal valorNovoEmReais,
			BigDecimal valorAntigoEmReais, BigDecimal valorEmMoeda) {
		calculaNovoValorMoeda(itemVO, nomeCampo, valorNovoEmReais, valorAntigoEmReais, valorEmMoeda, null);
	}

	/**
	 * Recalculates the item's currency and real fields from the field named in campoAlterado,
	 * which must not be null. Currency values times the rate give reais, and reais divided by the
	 * rate give currency. Null fields are read as zero.
	 */
	public static void recalcularValoresMoeda(DynamicVO cabVO, DynamicVO itemVO, String campoAlterado, BigDecimal vlrCotacaoMoeda, DecimaisGerais decimaisGerais) throws Exception {

		// Nothing is recalculated unless the exchange rate is positive. This also keeps the
		// real-to-currency conversion at 141 from dividing by zero.
		if (vlrCotacaoMoeda.doubleValue() > 0) {
			// Permitir o uso de campos transientes no vo.
			itemVO.setAceptTransientProperties(true);

			// Empresa está habilitada ao parâmetro com.impfiscal.trunca.vlrtot
			boolean paramTruncaVlrTotal = (boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot");

			// É cupom fiscal, pré-venda ou DAV?
			boolean ehCupomFiscal = ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, cabVO.asDymamicVO(CAMPO_TIPO_OPERACAO));

			BigDecimal qtdNegociada = itemVO.asBigDecimalOrZero(CAMPO_QUANTIDADE);
			BigDecimal vlrTotalMoeda = itemVO.asBigDecimalOrZero(CAMPO_MOEDA_TOTAL);

			// Aplica o arredondamento sempre dos decimais mais atuais do sistema
			qtdNegociada = BigDecimalUtil.getRounded(qtdNegociada, decimaisGerais.decimaisQtdNegociada);

			// Na hora de recalcular primeiro deve analizar o parâmetro "Top Qtd. Zero" (top.qtd.zero)
			// antes do parâmetro "Aceita Qtd. Zero?" (aceita.qtd.zero.nota.complementar);
			HashSet<Integer> topsQtdZero = new HashSet<Integer>();
			String topQtdZero = (String) MGECoreParameter.getParameter("top.qtd.zero");

			// Parsing stops at the first entry that is not an integer. TOPs read before it stay in
			// the set; the rest are dropped. Spaces are not trimmed, so " 20" fails. An empty or
			// null parameter leaves the set empty.
			try {
				// Verificando se há alguma TOP parametrizada para permitir a quantidade zerada
				for (String top : topQtdZero.replaceAll("\n", ",").replaceAll(";", ",").split(",")) {
					topsQtdZero.add(Integer.valueOf(top));
				}
			} catch (Exception e) {
				// Não faz nada, quer dizer que tentou "parsear" o valor do parâmetro ou algum outro processo e encontrou algum
				// dado invalido no parâmetro;
			}

			boolean aceitaZeroNotaComplementar = (boolean) MGECoreParameter.getParameter("aceita.qtd.zero.nota.complementar");

			// VO para checar se é Complementar/Complementar Retroativa
			DynamicVO topVO = (DynamicVO) cabVO.asDymamicVO(CAMPO_TIPO_OPERACAO);

			// Checar se é Complementar/Complementar Retroativa
			boolean isComplemento = "S".equals(topVO.asString(CAMPO_COMPLEMENTO));

			// Checar se a TOP está parametrizada para aceitar QTD zero;
			boolean isTopsQtdZero = topsQtdZero.contains(Integer.valueOf(topVO.asBigDecimal("CODTIPOPER").intValue()));

			// Quantidade auxiliar obtida do Valor Total dividido pelo Unitário (ou 1 quando algum deles for zero),
			// usada quando o item é de nota complementar com quantidade zero
			BigDecimal qtdNegAux = BigDecimal.ZERO, vlrTotAux = itemVO.asBigDecimalOrZero(CAMPO_REAL_TOTAL), vlrUnitAux = itemVO.asBigDecimalOrZero(CAMPO_REAL_UNITARIO);

			// Example: VLRTOT 150 and VLRUNIT 50 give 3. When either of them is zero, the
			// auxiliary quantity is 1.
			if (vlrTotAux.doubleValue() != 0 && vlrUnitAux.doubleValue() != 0) {
				qtdNegAux = BigDecimalUtil.getRounded(vlrTotAux.divide(vlrUnitAux, MATH_CTX), decimaisGerais.decimaisQtdNegociada);
			} else {
				qtdNegAux = BigDecimalUtil.getRounded(BigDecimal.ONE, decimaisGerais.decimaisQtdNegociada);
			}

			// Caso o item atendar todos esses critérios, deve seguir por um cálculo diferente, porém bem parecido com o
			// usado quando a alteração é feita em "Moeda";
			if (isNotaComplementarMoedaQtdeZero(campoAlterado, aceitaZeroNotaComplementar, isComplemento, isTopsQtdZero, qtdNegociada)) {

				// In this case the auxiliary quantity stands in for the zero quantity in every
				// total and division.
				if (campoAlterado.equals(CAMPO_MOEDA_UNITARIO)) {
					// Aplicar Valor Unitário Moeda e o Unitário

					// Calcula novo valor Unitário
					aplicaVlrMoedaCampo(itemVO, campoAlterado, CAMPO_REAL_UNITARIO, vlrCotacaoMoeda, decimaisGerais.decimaisVlrUnitario);

					vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegAux, itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO), decimaisGerais.decimaisVlrUnitario);
					BigDecimal vlrDescontoMoeda = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(CAMPO_MOEDA_DESCONTO).divide(qtdNegAux,MATH_CTX), decimaisGerais.decimaisVlrDesconto);

					itemVO.setProperty(CAMPO_MOEDA_TOTAL, vlrTotalMoeda);
					itemVO.setProperty(CAMPO_MOEDA_TOTAL_LIQ, vlrTotalMoeda.subtract(vlrDescontoMoeda));

					// Calcula o Valor Total Líquido em reais
					aplicaVlrMoedaCampo(itemVO, CAMPO_MOEDA_TOTAL_LIQ, CAMPO_REAL_TOTAL_LIQ, vlrCotacaoMoeda);

				} else if (CAMPO_MOEDA_TOTAL.equals(campoAlterado)) {
					// Aplicar Valor Unitário Moeda e o Unitário

					itemVO.setProperty(CAMPO_MOEDA_UNITARIO, BigDecimalUtil.getRounded(vlrTotalMoeda.divide(qtdNegAux, MATH_CTX), decimaisGerais.decimaisVlrUnitario));

					// Calcula novo valor Unitário
					aplicaVlrMoedaCampo(itemVO, CAMPO_MOEDA_UNITARIO, CAMPO_REAL_UNITARIO, vlrCotacaoMoeda, decimaisGerais.decimaisVlrUnitario);

					vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegAux, itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO), decimaisGerais.decimaisVlrUnitario);
					BigDecimal vlrDescontoMoeda = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(CAMPO_MOEDA_DESCONTO).divide(qtdNegAux,MATH_CTX), decimaisGerais.decimaisVlrDesconto);

					itemVO.setProperty(CAMPO_MOEDA_TOTAL, vlrTotalMoeda);
					itemVO.setProperty(CAMPO_MOEDA_TOTAL_LIQ, vlrTotalMoeda.subtract(vlrDescontoMoeda));

					// Calcula o Valor Total Líquido em reais
					aplicaVlrMoedaCampo(itemVO, CAMPO_MOEDA_TOTAL_LIQ, CAMPO_REAL_TOTAL_LIQ, vlrCotacaoMoeda);
				}

			} else {
				if (campoAlterado.equals(CAMPO_REAL_UNITARIO)) {
					// Calcula novo valor Unitário Moeda
					aplicaVlrMoedaCampo(itemVO, campoAlterado, CAMPO_MOEDA_UNITARIO, vlrCotacaoMoeda, null, true);

					// Example: quantity 2 and currency unit 10.555 with 2 decimals give 21.11.
					vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegociada, itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO), decimaisGerais.decimaisVlrUnitario);
					BigDecimal vlrDescontoMoeda = BigDecimal.ZERO;
					// The guard avoids division by zero. A zero or negative quantity leaves the
					// discount out of the net total.
					if (qtdNegociada.doubleValue() > 0) {
						vlrDescontoMoeda = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(CAMPO_MOEDA_DESCONTO).divide(qtdNegociada,MATH_CTX), decimaisGerais.decimaisVlrDesconto);
					}

					itemVO.setProperty(CAMPO_MOEDA_TOTAL, vlrTotalMoeda);
					itemVO.setProperty(CAMPO_MOEDA_TOTAL_LIQ, vlrTotalMoeda.subtract(vlrDescontoMoeda));

				} else if (campoAlterado.equals(CAMPO_MOEDA_UNITARIO)) {
					aplicaVlrMoedaCampo(itemVO, campoAlterado, CAMPO_REAL_UNITARIO, vlrCotacaoMoeda, decimaisGerais.decimaisVlrUnitario);

					// Verifica parâmetro de atualizar campo decimal
					boolean ajustaMoeda = MGECoreParameter.getParameterAsBoolean("com.ajusta.dec.calc.moeda");
					// The transient VLRUNIT_DEC takes the currency unit times the rate, rounded to
					// 9 decimals, and is preferred at 233.
					if (ajustaMoeda) {
						itemVO.setAceptTransientProperties(true);
						aplicaVlrMoedaCampo(itemVO, campoAlterado, CAMPO_MOEDA_UNITARIO_DEC, vlrCotacaoMoeda, 9);
					}

					vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegociada, itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO), decimaisGerais.decimaisVlrUnitario);

					BigDecimal vlrDescontoMoeda = BigDecimal.ZERO;
					if (qtdNegociada.doubleValue() > 0) {
						vlrDescontoMoeda = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(CAMPO_MOEDA_DESCONTO).divide(qtdNegociada,MATH_CTX), decimaisGerais.decimaisVlrDesconto);
					}

					itemVO.setProperty(CAMPO_MOEDA_TOTAL, vlrTotalMoeda);
					itemVO.setProperty(CAMPO_MOEDA_TOTAL_LIQ, vlrTotalMoeda.subtract(vlrDescontoMoeda));

					// Calcula o Valor Total Líquido em reais
					aplicaVlrMoedaCampo(itemVO, CAMPO_MOEDA_TOTAL_LIQ, CAMPO_REAL_TOTAL_LIQ, vlrCotacaoMoeda);
				} else if (campoAlterado.equals(CAMPO_MOEDA_DESCONTO)) {
					// A changed currency discount only converts the discount into reais.
					aplicaVlrMoedaCampo(itemVO, campoAlterado, CAMPO_REAL_DESCONTO, vlrCotacaoMoeda, decimaisGerais.decimaisVlrDesconto);
				} else if (CAMPO_QUANTIDADE.equals(campoAlterado) || CAMPO_MOEDA_TOTAL.equals(campoAlterado)) {
					// Calcula novo valor do Total Moeda

					if (CAMPO_QUANTIDADE.equals(campoAlterado)) {
						// A changed total already carries the new currency total. Only a quantity
						// change rebuilds it from the unit value.
						vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegociada, itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO), decimaisGerais.decimaisVlrUnitario);
					}

					// Aplicar Valor Unitário Moeda e o Unitário
					if (qtdNegociada.doubleValue() > 0) {
						// The currency unit value stays unrounded until 214. This lets the totals
						// at 197 and 211 use the exact quotient. Example: total 10 over quantity
						// 3.
						itemVO.setProperty(CAMPO_MOEDA_UNITARIO, vlrTotalMoeda.divide(qtdNegociada, MATH_CTX));
					}

					aplicaVlrMoedaCampo(itemVO, CAMPO_MOEDA_UNITARIO, CAMPO_REAL_UNITARIO, vlrCotacaoMoeda, null);

					// Verifica parâmetro de atualizar campo decimal
					boolean ajustaMoeda = MGECoreParameter.getParameterAsBoolean("com.ajusta.dec.calc.moeda");
					if (ajustaMoeda) {
						itemVO.setAceptTransientProperties(true);
						// VLRUNIT_DEC takes VLRUNIT before it is rounded at 206, so the total at
						// 233 uses the finer value.
						itemVO.setProperty(CAMPO_MOEDA_UNITARIO_DEC, itemVO.asBigDecimalOrZero(CAMPO_REAL_UNITARIO));
					}

					vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegociada, itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO), decimaisGerais.decimaisVlrUnitario);
					BigDecimal vlrDescontoMoeda = BigDecimal.ZERO;
					if (qtdNegociada.doubleValue() > 0) {
						vlrDescontoMoeda = itemVO.asBigDecimalOrZero(CAMPO_MOEDA_DESCONTO).divide(qtdNegociada,MATH_CTX);
					}

					itemVO.setProperty(CAMPO_MOEDA_TOTAL, vlrTotalMoeda);

					// Atualiza o campo unitário real com o valor arredondado
					itemVO.setProperty(CAMPO_REAL_UNITARIO, BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(CAMPO_REAL_UNITARIO), decimaisGerais.decimaisVlrUnitario));

					itemVO.setProperty(CAMPO_MOEDA_TOTAL_LIQ, vlrTotalMoeda.subtract(vlrDescontoMoeda));

					// Calcula o Valor Total Líquido em reais
					aplicaVlrMoedaCampo(itemVO, CAMPO_MOEDA_TOTAL_LIQ, CAMPO_REAL_TOTAL_LIQ, vlrCotacaoMoeda);

					// Atualiza o campo unitário Moeda com os decimais do Unitário
					itemVO.setProperty(CAMPO_MOEDA_UNITARIO,BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO), decimaisGerais.decimaisVlrUnitario));
				} else if (CAMPO_REAL_PERCENTUAL_DESCONTO.equals(campoAlterado)) {
					// The currency total and the real total each feed their own discount
					// recalculation below.
					vlrTotalMoeda = getVlrTotalItemMoeda(qtdNegociada, itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO), decimaisGerais.decimaisVlrUnitario);
					recalculaValorDesconto(cabVO, itemVO, vlrTotalMoeda, CAMPO_MOEDA_DESCONTO, decimaisGerais.decimaisVlrUnitario);

					BigDecimal vlrTotalEmReais = BigDecimal.ZERO;

					if (itemVO.containsProperty(CAMPO_MOEDA_UNITARIO_DEC) && BigDecimal.ZERO.compareTo(itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO_DEC)) != 0) {
						vlrTotalEmReais = getVlrTotalItem(qtdNegociada, itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO_DEC), ehCupomFiscal, paramTruncaVlrTotal);
					} else {
						vlrTotalEmReais = getVlrTotalItem(qtdNegociada, itemVO.asBigDecimalOrZero(CAMPO_REAL_UNITARIO), ehCupomFiscal, paramTruncaVlrTotal);
					}

					recalculaValorDesconto(cabVO, itemVO, vlrTotalEmReais, CAMPO_REAL_DESCONTO, decimaisGerais.decimaisVlrUnitario);
				}
			}

			// Calcular o Valor Total Real
			BigDecimal vlrTotalEmReais = BigDecimal.ZERO, vlrUnitDec = BigDecimal.ZERO;
			// A nonzero VLRUNIT_DEC takes precedence over VLRUNIT when computing the real total.
			if (itemVO.containsProperty(CAMPO_MOEDA_UNITARIO_DEC) && BigDecimal.ZERO.compareTo(itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO_DEC)) != 0) {

				vlrUnitDec = itemVO.asBigDecimalOrZero(CAMPO_MOEDA_UNITARIO_DEC);
			} else {
				vlrUnitDec = itemVO.asBigDecimalOrZero(CAMPO_REAL_UNITARIO);
			}

			// Em nota complementar com quantidade zero o total é calculado sobre a quantidade auxiliar
			if (isNotaComplementarMoedaQtdeZero(campoAlterado, aceitaZeroNotaComplementar, isComplemento, isTopsQtdZero, qtdNegociada)) {
				vlrTotalEmReais = getVlrTotalItem(qtdNegAux, vlrUnitDec, ehCupomFiscal, paramTruncaVlrTotal);
			} else {
				vlrTotalEmReais = getVlrTotalItem(qtdNegociada, vlrUnitDec, ehCupomFiscal, paramTruncaVlrTotal);
			}

			// O Valor Total só é atualizado quando a alteração foi no Unitário Moeda, no Total Moeda ou na Quantidade
			if ((CAMPO_MOEDA_UNITARIO.equals(campoAlterado) || CAMPO_MOEDA_TOTAL.equals(campoAlterado) || CAMPO_QUANTIDADE.equals(campoAlterado))) {
				itemVO.setProperty(CAMPO_REAL_TOTAL, vlrTotalEmReais);
			}

			// The whole discount is subtracted, not a per-unit share.
			itemVO.setProperty(CAMPO_REAL_TOTAL_LIQ, vlrTotalEmReais.subtract(itemVO.asBigDecimalOrZero(CAMPO_REAL_DESCONTO)));
			itemVO.setProperty(CAMPO_MOEDA_TOTAL_LIQ, vlrTotalMoeda.subtract(itemVO.asBigDecimalOrZero(CAMPO_MOEDA_DESCONTO)));

			if (isNotaComplementarMoedaQtdeZero(campoAlterado, aceitaZeroNotaComplementar, isComplemento, isTopsQtdZero, qtdNegociada)) {
				// In this case the auxiliary quantity replaces the zero quantity as divisor.
				itemVO.setProperty(CAMPO_REAL_UNITARIO_LIQ_MOE, itemVO.asBigDecimalOrZero(CAMPO_MOEDA_TOTAL_LIQ).divide(qtdNegAux, MATH_CTX));
				// VLRTOTLIQ was set at 252, so it is not null here.
				itemVO.setProperty(CAMPO_REAL_UNITARIO_LIQ, itemVO.asBigDecimal(CAMPO_REAL_TOTAL_LIQ).divide(qtdNegAux, MATH_CTX));

			} else {

				// A zero quantity sets both net unit values to zero instead of dividing.
				if (qtdNegociada.doubleValue() == 0) {
					itemVO.setProperty(CAMPO_REAL_UNITARIO_LIQ, BigDecimal.ZERO);
					itemVO.setProperty(CAMPO_REAL_UNITARIO_LIQ_MOE, BigDecimal.ZERO);
				} else {
					itemVO.setProperty(CAMPO_REAL_UNITARIO_LIQ_MOE, itemVO.asBigDecimalOrZero(CAMPO_MOEDA_TOTAL_LIQ).divide(qtdNegociada, MATH_CTX));
					itemVO.setProperty(CAMPO_REAL_UNITARIO_LIQ, itemVO.asBigDecimal(CAMPO_REAL_TOTAL_LIQ).divide(qtdNegociada, MATH_CTX));
				}
			}

		}
	}

	/**
	 * True only when all of these hold: the changed field is one of those listed, the parameter
	 * allows zero quantity, the TOP is complementary, the TOP is not in "top.qtd.zero", and the
	 * quantity is exactly zero.
	 */
	private static boolean isNotaComplementarMoedaQtdeZero(String campoAlterado, boolean aceitaZeroNotaComplementar, boolean isComplemento, boolean isTopsQtdZero, BigDecimal qtdeNegociada) {
		// Aqui vamos destrinchar passo a passo dessa "grande" condição.
		// campoAlterado => O campo alterado deve ser um dos campos tratados aqui;
		// aceitaZeroNotaComplementar => Parâmetro que indica se é possível trabalhar com quantidade zerada;
		// isComplemento => Verifica se a TOP está marcada como "Complementar";
		// isTopsQtdZero => A TOP não pode estar no parâmetro "Top Qtd. Zero";
		// qtdeNegociada => A quantidade negociada do item deve ser 0;
		// caso todos os critérios forem atendidos, quer dizer que ele poderá seguir com o tratamento especial nesse item;

		if (!CAMPO_MOEDA_TOTAL.equals(campoAlterado) && !CAMPO_MOEDA_UNITARIO.equals(campoAlterado) && !CAMPO_QUANTIDADE.equals(campoAlterado)
				&& !CAMPO_REAL_BASE_ICMS.equals(campoAlterado) && !CAMPO_REAL_VALOR_ICMS.equals(campoAlterado) && !CAMPO_REAL_ALIQUOTA_IPI.equals(campoAlterado)
				&& !CAMPO_VLRTOTLIQREF.equals(campoAlterado))
			return false;

		// doubleValue treats 0.00 as zero as well.
		if (!aceitaZeroNotaComplementar || !isComplemento || isTopsQtdZero || qtdeNegociada.doubleValue() != 0)
			return false;

		return true;
	}

	/**
	 * Returns "S" when the order has a print occurrence and "N" when it does not. Returns "" when
	 * the registration parameter is off.
	 */
	public static String getPedidoImpresso(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		boolean registraImpressaoPedido = MGECoreParameter.getParameterAsBoolean("com.registrar.impressao.pedido");

		if (registraImpressaoPedido) {
			NativeSql sqlVerificaPedido = getSqlVerificaPedido(jdbc);

			// Adicionando parâmetros no NativeSql
			sqlVerificaPedido.setNamedParameter(NUNOTA_PARAM, nuNota);

			// Executando query para verificar se o pedido ja foi impresso
			ResultSet rset = sqlVerificaPedido.executeQuery();

			// Any matching row means the order was printed.
			String ehPedidoImpresso = rset.next() ? "S" : "N";

			// liberando recursos da query
			NativeSql.releaseResources(sqlVerificaPedido);

			return ehPedidoImpresso;
		} else {
			return "";
		}
	}

	private static NativeSql getSqlVerificaPedido(JdbcWrapper jdbc) {
		NativeSql sqlVerificaPedido = new NativeSql(jdbc);
		sqlVerificaPedido.appendSql(" SELECT CAB.NUNOTA");
		sqlVerificaPedido.appendSql("  FROM TGFCAB CAB ");
		sqlVerificaPedido.appendSql(" WHERE  CAB.TIPMOV = 'P'");
		sqlVerificaPedido.appendSql(" AND CAB.NUNOTA = :NUNOTA");
		// Matches occurrences by prefix, so text after the fixed phrase is ignored.
		sqlVerificaPedido.appendSql(" AND EXISTS (SELECT 1 FROM TGFACT ACT WHERE ACT.NUNOTA = CAB.NUNOTA AND ACT.OCORRENCIAS LIKE 'IMPRESSÃO DE PEDIDO%')");
		sqlVerificaPedido.setReuseStatements(true);
		return sqlVerificaPedido;
	}

	private static BigDecimal getVlrTotalItem(BigDecimal qtd, BigDecimal vlrUnit, boolean ehCupomFiscal, boolean paramTruncaVlrTotal) {
		// Example: 3 × 10.555 = 31.665, which truncates to 31.66 and rounds to 31.67.
		BigDecimal result = qtd.multiply(vlrUnit, MATH_CTX);
		return aplicarCasasDecimaisVlrTotal(result, ehCupomFiscal, paramTruncaVlrTotal);
	}

	private static BigDecimal getVlrTotalItemMoeda(BigDecimal qtd, BigDecimal vlrUnit, int decimaisValorUnitario) {
		// The product is exact and is rounded only once, to the unit-value decimals.
		return BigDecimalUtil.getRounded(qtd.multiply(vlrUnit), decimaisValorUnitario);
	}

	/**
	 * Aplica 2 casas decimais ao Valor Total: trunca quando for cupom fiscal e o parâmetro Impressora fiscal trunca
	 * valor total de itens (com.impfiscal.trunca.vlrtot) estiver habilitado; caso contrário, arredonda.
	 */
	private static BigDecimal aplicarCasasDecimaisVlrTotal(BigDecimal valor, boolean ehCupomFiscal, boolean paramTruncaVlrTotal) {

		// Truncation needs both a fiscal-receipt operation and the parameter. Every other case is
		// rounded.
		if (ehCupomFiscal && paramTruncaVlrTotal) {
			valor = BigDecimalUtil.truncate(valor, 2);
		} else {
			valor = BigDecimalUtil.getRounded(valor, 2);
		}
		return valor;
	}

	private static void aplicaVlrMoedaCampo(DynamicVO itemVO, String nomeCampoMoeda, String nomeCampo, BigDecimal valorMoeda) {
		aplicaVlrMoedaCampo(itemVO, nomeCampoMoeda, nomeCampo, valorMoeda, null, false);
	}

	private static void aplicaVlrMoedaCampo(DynamicVO itemVO, String nomeCampoMoeda, String nomeCampo, BigDecimal valorMoeda, Integer numeroCasasDecimais) {
		aplicaVlrMoedaCampo(itemVO, nomeCampoMoeda, nomeCampo, valorMoeda, numeroCasasDecimais, false);
	}

	/**
	 * divide=true converts reais to currency; otherwise currency is multiplied into reais. A null
	 * decimal count stores the value unrounded.
	 */
	private static void aplicaVlrMoedaCampo(DynamicVO itemVO, String nomeCampoMoeda, String nomeCampo, BigDecimal valorMoeda, Integer numeroCasasDecimais, boolean divide) {
		BigDecimal valor = null;

		if (divide) {
			valor = itemVO.asBigDecimalOrZero(nomeCampoMoeda).divide(valorMoeda, MATH_CTX);
		} else {
			valor = itemVO.asBigDecimalOrZero(nomeCampoMoeda).multiply(valorMoeda, MATH_CTX);
		}

		// Arredondamento com as casas decimais informadas
		if (numeroCasasDecimais != null) {
			valor = BigDecimalUtil.getRounded(valor, numeroCasasDecimais);
		}

		itemVO.setProperty(nomeCampo, valor);
	}
}
