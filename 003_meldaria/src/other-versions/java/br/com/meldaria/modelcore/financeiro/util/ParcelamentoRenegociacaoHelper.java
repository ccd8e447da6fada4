/*
 * Turns a set of financial titles into a schedule of new installment titles for a renegotiation,
 * then persists that schedule. montaDadosParcelamento reads the request from an XML element into
 * DadosParcelamento. parcelar totals the originals through calcularImpostosJurosMultas, which can
 * write computed interest and fines back onto those value objects, then spreads the totals, taxes
 * and charges across the installments and gets each due date from montaVencimento.
 * confirmarParcelamentoTitulo overwrites the first original title with the first installment and
 * creates the others. The validation methods query commission and other-tax tables through a
 * JdbcWrapper supplied by the caller, and the XML builders serialize originals and installments.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FeriadoUtil;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Stateless helper: every member is static, and the money arithmetic is done mostly in double,
 * rounded to two decimals at each step that produces a stored value. The only shared state is the
 * constant MathContext. Per-batch totals travel between methods inside an ImpostoJuroMulta
 * instance.
 */
@SuppressWarnings("rawtypes")
public class ParcelamentoRenegociacaoHelper {

	/**
	 * Sixty-four significant digits with half-up rounding lets the daily-rate division finish for
	 * rates like 1 / 30, which does not terminate. BigDecimal.divide without a context would throw
	 * an ArithmeticException there.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Returns only the correction amount, not the corrected total. The monthly percentage rate
	 * becomes a daily fraction, and the number of days between the base due date and the title's
	 * DTVENC drives the formula chosen by getTipoParcelamento. The result is rounded to two
	 * decimals. Example: taxa 3 gives 3 / 30 / 100 = 0.001 per day.
	 */
	public static BigDecimal calculaCorrecao(DadosParcelamento dadosParcelamento, DynamicVO financeiroVO) {
		int diasCorrecao = TimeUtils.getDifference(dadosParcelamento.getDataBaseVencimento(), financeiroVO.asTimestamp("DTVENC"));

		// A negative day count yields no correction, so the chosen formula is never applied to a
		// negative exponent or multiplier.
		if (diasCorrecao < 0) {
			return BigDecimal.ZERO;
		}

		BigDecimal valorOriginal = financeiroVO.asBigDecimal("VLRDESDOB");
		// taxa de juros (%) convertida para BigDecimal e dividida por 30 e por 100,
		// obtendo a taxa diária
		BigDecimal txDiariaJurSimples = BigDecimal.valueOf(dadosParcelamento.getTaxaJuros()).divide(BigDecimal.valueOf(30), MATH_CTX).divide(BigDecimal.valueOf(100.0), MATH_CTX);
		// Stays zero for any type other than 1, 2 or 4, so those types return 0.00 after rounding.
		BigDecimal totalCorrigido = BigDecimal.ZERO;

		switch (dadosParcelamento.getTipoParcelamento()) {
		// Example: 1000 at 0.001 per day over 10 days gives 1000 × 1.001^10 ≈ 1010.045. After
		// subtracting 1000 and rounding, the result is 10.05.
		case 1:
			// VALOR ORIGINAL X ((1 + TAXA DE JUROS DIARIO) ELEVADO A DIAS CORRIDOS)
			totalCorrigido = valorOriginal.multiply(BigDecimal.ONE.add(txDiariaJurSimples).pow(diasCorrecao));

			// TOTAL CORRIGIDO - VALOR ORIGINAL
			totalCorrigido = totalCorrigido.subtract(valorOriginal);
			break;
		// Example: 1000 × 0.001 × 10 = 10.00. No compounding, so this case gives a slightly lower
		// value than case 1 for the same inputs.
		case 4:
			// VALOR ORIGINAL X TAXA DE JUROS DIARIO X DIAS CORRIDOS
			totalCorrigido = valorOriginal.multiply(txDiariaJurSimples).multiply(BigDecimal.valueOf(diasCorrecao), MATH_CTX);
			break;
		case 2:
			// JUROS COMPOSTO ADAPTADO PARA A TABELA PRICE, fórmula abaixo:
			// VP = VF. (1 + r)ˉn
			// VP: Valor Principal ou Presente;
			// VF: Valor Futuro/Montante;
			// r: taxa de juros;
			// n: prazo/tempo
			BigDecimal juros = BigDecimal.ONE.add(txDiariaJurSimples).pow(diasCorrecao).subtract(BigDecimal.ONE);
			// The day-compounded rate accumulated over the whole period is passed as the rate
			// argument, with the other two arguments fixed at zero and one. The original value is
			// subtracted afterwards so that only the increment is returned.
			totalCorrigido = CalculoJuros.getValorPrestacaoSistemaPrice(valorOriginal, BigDecimal.ZERO, BigDecimal.ONE, juros);

			// TOTAL CORRIGIDO - VALOR ORIGINAL
			totalCorrigido = totalCorrigido.subtract(valorOriginal);
			break;
		}

		// Two-decimal rounding happens once at the end, so the 64-digit intermediate precision
		// carries through the power and multiplication steps.
		return BigDecimalUtil.getRounded(totalCorrigido, 2);
	}

	/**
	 * Passes null for the originals, which makes the two-argument overload load the titles itself
	 * and take its base values from the first one found.
	 */
	public static Collection<DynamicVO> parcelar(DadosParcelamento dadosParcelamento) throws Exception {
		return parcelar(dadosParcelamento, null);
	}

	/**
	 * Builds one unsaved Financeiro value object per requested installment, without persisting any
	 * of them. Batch totals come from calcularImpostosJurosMultas and are divided by the
	 * installment count, reduced by one when there is a down payment. The last installment takes
	 * the remainder for taxes, exchange variation and embedded charges, and interest and fines are
	 * added according to getTipoParcelamento. The method can change dadosParcelamento (interest
	 * rate, fine rate, type) and, when it loads the titles itself, the first loaded title.
	 */
	public static Collection<DynamicVO> parcelar(DadosParcelamento dadosParcelamento, Collection titulosOriginais) throws Exception {
		boolean usaMeldariaCivil = (Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");
		boolean permiteRenegParceiroDif = MGECoreParameter.getParameterAsBoolean("usa.parceiro.diferente.renegociacao");
		boolean permiteMultiplasEmpresasReneg = MGECoreParameter.getParameterAsBoolean("fin.multi.empresa.reneg.titulos");
		boolean paramConsiderarQtdParcelasNoCalcJuroSimples = MGECoreParameter.getParameterAsBoolean("mgefin.considera.qtd.parcelas.calc.juro.simples");

		boolean calculouPriceComJuroMultaDesconto = false;

		BigDecimal vlrDesdobTotal = null;
		BigDecimal recDespDestino = null;
		// Only in this branch are the titles loaded, the first one's net value captured and
		// recDespDestino fixed from that title. Otherwise both stay null and are derived later.
		if (titulosOriginais == null) {
			FinderWrapper find = new FinderWrapper("Financeiro", null, "this.NUFIN inCollection[0]", new Object[] { dadosParcelamento.getTitulos() });
			find.setOrderBy("Financeiro.RECDESP desc,Financeiro.DTVENC");
			titulosOriginais = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(find);

			// The order RECDESP descending then DTVENC puts the highest RECDESP value first,
			// earliest due date within it. Example: 1000 with 50 discount and TIPJURO "1" with 20
			// interest gives a base of 970.
			DynamicVO tituloVO = (DynamicVO) titulosOriginais.iterator().next();
			vlrDesdobTotal = tituloVO.asBigDecimal("VLRDESDOB").subtract(tituloVO.asBigDecimalOrZero("VLRDESC"));
			if (usaMeldariaCivil && dadosParcelamento.isVarCambialJurosMulta()) {
				vlrDesdobTotal = vlrDesdobTotal.add(tituloVO.asBigDecimalOrZero("VLRVARCAMBIAL"));
			}
			if ("1".equals(tituloVO.asString("TIPJURO"))) {
				vlrDesdobTotal = vlrDesdobTotal.add(tituloVO.asBigDecimalOrZero("VLRJURO"));
			}
			if ("1".equals(tituloVO.asString("TIPMULTA"))) {
				vlrDesdobTotal = vlrDesdobTotal.add(tituloVO.asBigDecimalOrZero("VLRMULTA"));
			}

			recDespDestino = tituloVO.asBigDecimal("RECDESP");
			// Clearing happens after the base value is captured. calcularImpostosJurosMultas then
			// reads the zeroed amounts for this title, and its summed vlrTotalDesdob is replaced
			// by the captured value right after the call.
			limparCampos(tituloVO);
		}

		// Rejects an empty collection, since every later step reads the first title as the
		// template for the installments.
		if (titulosOriginais.isEmpty()) {
			throw new MGEModelException("Os títulos selecionados não foram encontrados!");
		}

		int qtdParcelas = dadosParcelamento.getQtdParcelas();
		// Percentages become fractions here, for example 2 becomes 0.02. They are recomputed if
		// the partner overrides the rates further down.
		double taxaJuro = dadosParcelamento.getTaxaJuros() / 100;
		double taxaMulta = dadosParcelamento.getTaxaMulta() / 100;
		double vlrTotalDesdob = 0;
		double vlrParcelaBase = 0;
		double vlrDescontoCalc = 0;
		double vlrMultaCalc = 0;
		double vlrJuroCalc = 0;
		double vlrJuroEmbut = 0;
		double vlrMultaEmbut = 0;
		double vlrTaxaAdm = 0;
		double vlrJuroNeg = 0;
		double vlrMultaNegoc = 0;
		double vlrJuroObrigParcela = 0;
		double vlrMultaObrigParcela = 0;
		double vlrParcelaCambial = 0;
		double vlrSomaParcelaCambial = 0;
		double vlrTotalCambial = 0;
		double vlrDespCart = 0;
		double vlrJurosSomados = 0;

		double vlrJuroSomadoBasePrice = 0;
		double vlrMultaSomadoBasePrice = 0;
		double vlrDescontoSomadoBasePrice = 0;

		int desdobInicial = dadosParcelamento.getDesdobramentoInicial();
		// Last label number when numbering starts above one. Example: start 3 with 4 installments
		// gives 3 + 4 - 1 = 6, so histories read 3/6 through 6/6.
		int qtdParcelasDesdobInicial = desdobInicial + qtdParcelas - 1;

		ImpostoJuroMulta impostoJuroMulta = calcularImpostosJurosMultas(dadosParcelamento, titulosOriginais, dadosParcelamento.isCalcularJuros());
		if (vlrDesdobTotal != null) {
			impostoJuroMulta.vlrTotalDesdob = vlrDesdobTotal.doubleValue();
		}

		// With a down payment, the first installment is the down payment and the rest are split
		// over one fewer installment. Example: total 1000, mandatory interest 30, down payment 200
		// gives 1000 + 30 - 200 = 830. A negative (payable) total uses the mirrored signs.
		if (dadosParcelamento.getValorEntrada() > 0) {
			qtdParcelas--;

			if (impostoJuroMulta.vlrTotalDesdob < 0) {
				vlrTotalDesdob = impostoJuroMulta.vlrTotalDesdob - impostoJuroMulta.vlrTotalJuroObrig - impostoJuroMulta.vlrTotalMultaObrig
						+ dadosParcelamento.getValorEntrada();
			} else {
				vlrTotalDesdob = impostoJuroMulta.vlrTotalDesdob + impostoJuroMulta.vlrTotalJuroObrig + impostoJuroMulta.vlrTotalMultaObrig
						- dadosParcelamento.getValorEntrada();
			}
		} else {
			if (impostoJuroMulta.vlrTotalDesdob < 0)
				vlrTotalDesdob = impostoJuroMulta.vlrTotalDesdob - impostoJuroMulta.vlrTotalJuroObrig - impostoJuroMulta.vlrTotalMultaObrig;
			else
				vlrTotalDesdob = impostoJuroMulta.vlrTotalDesdob + impostoJuroMulta.vlrTotalJuroObrig + impostoJuroMulta.vlrTotalMultaObrig;
		}

		// The base share ignores mandatory interest and fine and divides only the net value.
		// Example: |1000 - 200| / 2 = 400.00 for three installments with a down payment.
		if (impostoJuroMulta.vlrTotalDesdob < 0)
			vlrParcelaBase = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalDesdob + dadosParcelamento.getValorEntrada()) / qtdParcelas, 2);
		else {
			vlrParcelaBase = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalDesdob - dadosParcelamento.getValorEntrada()) / qtdParcelas, 2);
		}

		// Each charge is divided evenly and rounded. Where the loop reassigns the last
		// installment's value, rounding gaps end up in that installment.
		vlrJuroObrigParcela = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalJuroObrig) / qtdParcelas, 2);
		vlrMultaObrigParcela = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalMultaObrig) / qtdParcelas, 2);
		vlrJuroEmbut = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalJuroEmbut) / qtdParcelas, 2);
		vlrMultaEmbut = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalMultaEmbut) / qtdParcelas, 2);
		vlrTaxaAdm = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalTaxaAdm) / qtdParcelas, 2);
		vlrDespCart = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalDespCart) / qtdParcelas, 2);

		// Mode 1 spreads total fine, discount and interest per installment. Mode 2 puts the full
		// totals on every installment. Mode 0 leaves them at zero and cannot be combined with
		// Price (type 2) when priceJurMulDesc is set.
		if (dadosParcelamento.getTipoCalcDescMulta() == 1) {
			vlrMultaCalc = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalMulta / qtdParcelas), 2);
			vlrDescontoCalc = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalDesc / qtdParcelas), 2);
			vlrJuroCalc = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalJuro / qtdParcelas), 2);
		} else if (dadosParcelamento.getTipoCalcDescMulta() == 2) {
			vlrMultaCalc = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalMulta), 2);
			vlrDescontoCalc = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalDesc), 2);
			vlrJuroCalc = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalJuro), 2);
		} else if (dadosParcelamento.getTipoCalcDescMulta() == 0 && dadosParcelamento.getTipoParcelamento() == 2
				&& dadosParcelamento.isPriceJurMulDesc()) {
			throw new Exception("Não é possível parcelar combinando as opções:\n\n" + "'<b>Parcelar considerando juros, multas e descontos?'</b>\n" + "(Popup Parcelamento)\n\n" + "<b>'Zerar descontos, multas e juros?'</b>\n"
					+ "(Outras opções->Preferências)");
		}

		double somaVlrIrf = 0;
		double somaVlrInss = 0;
		double somaVlrIss = 0;

		// Per-installment tax shares. Example: total IRF 100 over 3 installments gives 33.33, and
		// the last installment later receives 100 - 66.66 = 33.34.
		double vlrIrf = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalIrf / qtdParcelas), 2);
		double vlrInss = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalInss / qtdParcelas), 2);
		double vlrIss = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalIss / qtdParcelas), 2);

		// Reached when the caller supplied the originals. The sign of the sum of value × RECDESP
		// sets the direction of every new title. Example: receivable 500 and payable 800 give
		// -300, so -1.
		if (recDespDestino == null) {
			double valorBase = 0;
			for (Object tituloOriginalVO : titulosOriginais) {
				valorBase += (((DynamicVO) tituloOriginalVO).asDouble("VLRDESDOB") * ((DynamicVO) tituloOriginalVO).asDouble("RECDESP"));
			}
			recDespDestino = (valorBase > 0) ? BigDecimal.ONE : BigDecimal.ONE.negate();
		}

		ValueObjectManager voManager = ValueObjectManager.getSingleton();
		DynamicVO tituloOriginalVO = (DynamicVO) titulosOriginais.iterator().next();
		// These fields are nulled on every copy, so the installments do not inherit the template's
		// key, bank number, ICMS/ISS values or rebates. NUNOTA and exchange variation are added to
		// the list conditionally below.
		List<String> fieldsToClear = new ArrayList<String>();

		fieldsToClear.add("BASEICMS");
		fieldsToClear.add("VLRICMS");
		fieldsToClear.add("VLRISS");
		fieldsToClear.add("NUFIN");
		fieldsToClear.add("NOSSONUM");
		fieldsToClear.add("ABATIMENTO");
		fieldsToClear.add("ABATIMENTOCAN");

		// With this parameter on, every title must share the month and year of DTENTSAI, and the
		// latest date is kept on the template. Leading null dates are skipped. A null date after a
		// non-null one raises the competence error.
		if (MGECoreParameter.getParameterAsBoolean("mge.fin.mantem.data.entsai.renegociacoes")) {
			Timestamp dtEntSaiMaior = tituloOriginalVO.asTimestamp("DTENTSAI");
			for (Object titulo : titulosOriginais) {
				DynamicVO tituloVO = (DynamicVO) titulo;
				Timestamp dtEntSai = tituloVO.asTimestamp("DTENTSAI");
				if (dtEntSaiMaior == null) {

					dtEntSaiMaior = dtEntSai;

				} else {
					Calendar calendarEntSaiMaior = Calendar.getInstance();
					calendarEntSaiMaior.setTimeInMillis(dtEntSaiMaior.getTime());
					Calendar calendarEntSai = Calendar.getInstance();

					if (dtEntSai != null) {
						calendarEntSai.setTimeInMillis(dtEntSai.getTime());
					}

					if (dtEntSai == null || (calendarEntSai.get(Calendar.MONTH) != calendarEntSaiMaior.get(Calendar.MONTH) || calendarEntSai.get(Calendar.YEAR) != calendarEntSaiMaior.get(Calendar.YEAR))) {
						throw new Exception("Não é Permitido renegociação com títulos de competências (Mês/Ano) diferentes.");
					}

					if (dtEntSaiMaior != null && dtEntSaiMaior.before(dtEntSai)) {
						dtEntSaiMaior = dtEntSai;
					}
				}
			}
			tituloOriginalVO.setProperty("DTENTSAI", dtEntSaiMaior);
		}

		// Exchange variation is split like the taxes only when usaMeldariaCivil is on. Otherwise
		// VLRVARCAMBIAL is cleared on the copies.
		if (usaMeldariaCivil) {
			vlrTotalCambial = impostoJuroMulta.vlrTotalCambial;
			vlrParcelaCambial = BigDecimalUtil.getRoundedDouble(Math.abs(vlrTotalCambial / qtdParcelas), 2);
		} else {
			fieldsToClear.add("VLRVARCAMBIAL");
		}

		if (!dadosParcelamento.isManterNunota()) {
			fieldsToClear.add("NUNOTA");
		}

		// Reset to zero rather than null, so these amounts stay numeric on the new titles.
		String[] fieldsToReset = new String[] { "ALIQICMS", "VLRINSS", "VLRVENDOR" };

		Timestamp hoje = new Timestamp(TimeUtils.getToday());
		Collection<DynamicVO> parcelados = new ArrayList<DynamicVO>();

		Collection rateiosOriginal = null;

		// Apportionments are taken from the template only when copying is requested. The parameter
		// chooses between the two rateio collections, and their keys and NUFIN are cleared once so
		// every clone is free to be saved.
		Boolean rateioPorVeiculo = ((Boolean) MGECoreParameter.getParameter("mge.usar.rateio.por.veiculo")).booleanValue();
		if (dadosParcelamento.isCopiarRateioParcelas()) {
			rateiosOriginal = tituloOriginalVO.asCollection("RateioRecDesp");
			if (rateioPorVeiculo) {
				rateiosOriginal = tituloOriginalVO.asCollection("RateioVeiculo");
			}

			inicializarRateioOriginalVO(rateiosOriginal);
		}

		// A partner with its own PERCJURO, when charges are not being zeroed, replaces the
		// request's rates and forces type 0 when its TIPJURO is "S", or type 1 otherwise. This
		// also changes the caller's DadosParcelamento.
		DynamicVO parceiroVO = tituloOriginalVO.asDymamicVO("Parceiro");
		if ((parceiroVO.asBigDecimal("PERCJURO") != null) && !dadosParcelamento.isZerarJuroMulta()) {
			dadosParcelamento.setTaxaJuros(parceiroVO.asDouble("PERCJURO"));
			taxaJuro = dadosParcelamento.getTaxaJuros() / 100;

			dadosParcelamento.setTaxaMulta(parceiroVO.asDouble("PERCMULTA"));
			taxaMulta = dadosParcelamento.getTaxaMulta() / 100;

			dadosParcelamento.setTipoParcelamento((("S".equals(parceiroVO.asString("TIPJURO")))) ? 0 : 1);
		}

		// Loops over the full requested count, while qtdParcelas may be one less because of a down
		// payment. Index 1 is then the down payment.
		for (int iDesdob = 1; iDesdob <= dadosParcelamento.getQtdParcelas(); iDesdob++) {
			DynamicVO tituloParceladoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("Financeiro");
			voManager.copyValueObject(tituloOriginalVO, tituloParceladoVO);

			for (String fieldToClear : fieldsToClear) {
				tituloParceladoVO.setProperty(fieldToClear, null);
			}
			for (int j = 0; j < fieldsToReset.length; j++) {
				tituloParceladoVO.setProperty(fieldsToReset[j], BigDecimal.ZERO);
			}

			tituloParceladoVO.setProperty("VLRJURO", BigDecimal.ZERO);
			tituloParceladoVO.setProperty("VLRMULTA", BigDecimal.ZERO);
			tituloParceladoVO.setProperty("VLRDESC", BigDecimal.ZERO);

			// All but the last installment get the fixed share, or zero for a down payment. The
			// last installment gets total minus what was already assigned, so the sum matches the
			// batch total exactly.
			if (iDesdob < dadosParcelamento.getQtdParcelas()) {
				if ((iDesdob == 1) && (dadosParcelamento.getValorEntrada() > 0.0)) {
					tituloParceladoVO.setProperty("VLRIRF", BigDecimal.ZERO);
					tituloParceladoVO.setProperty("VLRINSS", BigDecimal.ZERO);
					tituloParceladoVO.setProperty("VLRISS", BigDecimal.ZERO);
				} else {
					tituloParceladoVO.setProperty("VLRIRF", BigDecimal.valueOf(vlrIrf));
					tituloParceladoVO.setProperty("VLRINSS", BigDecimal.valueOf(vlrInss));
					tituloParceladoVO.setProperty("VLRISS", BigDecimal.valueOf(vlrIss));
					somaVlrIrf += vlrIrf;
					somaVlrInss += vlrInss;
					somaVlrIss += vlrIss;
				}
			} else {
				tituloParceladoVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(impostoJuroMulta.vlrTotalIrf - somaVlrIrf, 2));
				tituloParceladoVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(impostoJuroMulta.vlrTotalInss - somaVlrInss, 2));
				tituloParceladoVO.setProperty("VLRISS", BigDecimalUtil.getRounded(impostoJuroMulta.vlrTotalIss - somaVlrIss, 2));
			}

			// Same remainder rule as the taxes: non-last installments take the rounded share, and
			// the last one takes total minus the running sum.
			if (usaMeldariaCivil) {
				if (iDesdob < dadosParcelamento.getQtdParcelas()) {
					tituloParceladoVO.setProperty("VLRVARCAMBIAL", BigDecimal.valueOf(vlrParcelaCambial));
					vlrSomaParcelaCambial += vlrParcelaCambial;
				} else {
					tituloParceladoVO.setProperty("VLRVARCAMBIAL", BigDecimal.valueOf(vlrTotalCambial - vlrSomaParcelaCambial));
				}
			}

			// Each installment gets its own clone of the apportionment list, so the installments
			// never share rateio objects. RATEADO reflects whether any were copied.
			if ((rateiosOriginal != null) && (!rateiosOriginal.isEmpty())) {
				Collection rateiosParcela = ValueObjectManager.getSingleton().cloneValueObjectCollection(rateiosOriginal);
				if (rateioPorVeiculo) {
					tituloParceladoVO.setProperty("RateioVeiculo", rateiosParcela);
				} else {
					tituloParceladoVO.setProperty("RateioRecDesp", rateiosParcela);
				}

				tituloParceladoVO.setProperty("RATEADO", "S");
			} else {
				tituloParceladoVO.setProperty("RATEADO", "N");
			}

			double vlrParcela = vlrParcelaBase;
			double vlrJuro = 0;
			double vlrMulta = 0;

			// Due date from the base date and frequency, then passed through FeriadoUtil for this
			// installment's partner.
			Timestamp dtVenc = montaVencimento(dadosParcelamento, iDesdob, tituloOriginalVO);
			dtVenc = FeriadoUtil.vencimentoParaSegunda(dtVenc, tituloParceladoVO.asBigDecimalOrZero("CODPARC"), false);

			// Base 2 uses today, 4 uses the installment's adjusted due date, and 0 keeps the
			// template's DTNEG. Any other value aborts the whole batch.
			if (dadosParcelamento.getTipoBaseNegociacao() == 2)
				tituloParceladoVO.setProperty("DTNEG", hoje);
			else if (dadosParcelamento.getTipoBaseNegociacao() == 4)
				tituloParceladoVO.setProperty("DTNEG", dtVenc);
			else if (dadosParcelamento.getTipoBaseNegociacao() == 0) // data de negociacao original
				tituloParceladoVO.setProperty("DTNEG", tituloOriginalVO.asTimestamp("DTNEG"));
			else
				throw new IllegalStateException("Base de data da negociação desconhecido: " + dadosParcelamento.getTipoBaseNegociacao());

			// A down-payment installment carries exactly the down-payment value, with all
			// embedded, negotiated, card and cartório charges at zero. It skips the interest
			// branch entirely.
			double vlrEntradaAcimaVlrOriginalTitulo = 0;
			if ((iDesdob == 1) && (dadosParcelamento.getValorEntrada() > 0.0)) {
				vlrParcela = dadosParcelamento.getValorEntrada();
				tituloParceladoVO.setProperty("VLRJUROEMBUT", BigDecimal.ZERO);
				tituloParceladoVO.setProperty("VLRMULTAEMBUT", BigDecimal.ZERO);
				tituloParceladoVO.setProperty("VLRJURONEGOC", BigDecimal.ZERO);
				tituloParceladoVO.setProperty("VLRMULTANEGOC", BigDecimal.ZERO);

				tituloParceladoVO.setProperty("CARTAODESC", BigDecimal.ZERO);
				tituloParceladoVO.setProperty("DESPCART", BigDecimal.ZERO);
			} else {
				// The installment chosen by getTipoDiferencaParcelamento (first for 0, last for 1)
				// absorbs the rounding difference. Example: 1000 over 3 gives 333.33 twice, and
				// this one 1000 - 666.66 = 333.34.
				if (((iDesdob == 1) && (dadosParcelamento.getTipoDiferencaParcelamento() == 0))
						|| ((iDesdob == dadosParcelamento.getQtdParcelas()) && (dadosParcelamento.getTipoDiferencaParcelamento() == 1))) {
					double vlrParcelaAgora = vlrParcelaBase * (qtdParcelas - 1);
					if (vlrTotalDesdob < 0)
						vlrParcela = (Math.abs(impostoJuroMulta.vlrTotalDesdob + dadosParcelamento.getValorEntrada()) - vlrParcelaAgora);
					else
						vlrParcela = (impostoJuroMulta.vlrTotalDesdob - dadosParcelamento.getValorEntrada() - vlrParcelaAgora);

					if (vlrParcela < 0) { // entrada acima do saldo: o excedente é abatido da parcela
						// The excess is kept and taken off only after interest and fines are
						// added. The charges for this installment are therefore computed on a zero
						// base.
						vlrEntradaAcimaVlrOriginalTitulo = -vlrParcela;
						vlrParcela = 0;
					}
				}

				// Interest per installment by type. Type 3 replaces the installment value with the
				// whole absolute total and adds no interest, and an unknown type aborts.
				switch (dadosParcelamento.getTipoParcelamento()) {
				case 0:
					// Simple interest on the installment value. Example: 333.33 at 0.02 gives 6.67
					// after rounding. With the parameter on it is multiplied by the installment
					// count, so for 3 installments about 20.00.
					if (paramConsiderarQtdParcelasNoCalcJuroSimples) {
						vlrJuro = (vlrParcela * taxaJuro) * qtdParcelas;
					} else {
						vlrJuro = (vlrParcela * taxaJuro);
					}
					break;
				case 1:
					// The period argument is the installment index, reduced by one when a down
					// payment or the original title counts as the first installment. The first
					// financed installment is then treated as period zero.
					vlrJuro = CalculoJuros.getJurosComposto(vlrParcela, dadosParcelamento.getTaxaJuros(), (((dadosParcelamento.getValorEntrada() == 0.0) && (!dadosParcelamento.isUsaTituloOriginalComoEntrada())) ? iDesdob : iDesdob - 1));
					break;
				case 2:
					// With a single financed installment, Price is replaced by the
					// compound-interest call with the same period rule as type 1.
					if (qtdParcelas == 1) {
						vlrJuro = CalculoJuros.getJurosComposto(vlrParcela, dadosParcelamento.getTaxaJuros(),
								((dadosParcelamento.getValorEntrada() == 0.0 && !dadosParcelamento.isUsaTituloOriginalComoEntrada()) ? iDesdob : iDesdob - 1));
					} else {
						double vlrBase = vlrTotalDesdob;

						// Adds total interest and fine minus discount to the Price base, and
						// tracks each one's per-installment share. The last installment gets the
						// total minus the previous share × (n - 1), so the shares add up to the
						// totals.
						if (dadosParcelamento.isPriceJurMulDesc()) {
							vlrBase += impostoJuroMulta.vlrTotalJuro + impostoJuroMulta.vlrTotalMulta - impostoJuroMulta.vlrTotalDesc;
							calculouPriceComJuroMultaDesconto = true;

							if (iDesdob == dadosParcelamento.getQtdParcelas()) {
								vlrJuroSomadoBasePrice = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalJuro) - (vlrJuroSomadoBasePrice * (qtdParcelas - 1)), 2);
								vlrMultaSomadoBasePrice = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalMulta) - (vlrMultaSomadoBasePrice * (qtdParcelas - 1)), 2);
								vlrDescontoSomadoBasePrice = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalDesc) - (vlrDescontoSomadoBasePrice * (qtdParcelas - 1)), 2);
							} else {
								vlrJuroSomadoBasePrice = BigDecimalUtil.getRoundedDouble((Math.abs(impostoJuroMulta.vlrTotalJuro / qtdParcelas)), 2);
								vlrMultaSomadoBasePrice = BigDecimalUtil.getRoundedDouble((Math.abs(impostoJuroMulta.vlrTotalMulta / qtdParcelas)), 2);
								vlrDescontoSomadoBasePrice = BigDecimalUtil.getRoundedDouble((Math.abs(impostoJuroMulta.vlrTotalDesc / qtdParcelas)), 2);
							}
						}

						// Interest is the Price installment minus the plain share, less the charge
						// shares already folded into the base. This keeps them from being counted
						// again when mode 1 adds them further down.
						vlrJuro = CalculoJuros.getValorPrestacaoSistemaPrice(vlrBase, qtdParcelas, dadosParcelamento.getTaxaJuros(),
								dadosParcelamento.isUsaTituloOriginalComoEntrada()) - vlrParcela;

						vlrJuro -= (vlrJuroSomadoBasePrice + vlrMultaSomadoBasePrice - vlrDescontoSomadoBasePrice);
					}
					break;
				case 3:
					vlrParcela = Math.abs(vlrTotalDesdob);
					break;
				default:
					throw new IllegalArgumentException("Tipo de parcelamento desconhecido: " + dadosParcelamento.getTipoParcelamento());
				}

				// The fine percentage applies to the installment value, for example 400 × 0.02 =
				// 8.00, and only when a fine rate is set.
				if (taxaMulta > 0.0) {
					vlrMulta = BigDecimalUtil.getRoundedDouble((vlrParcela * taxaMulta), 2);
				}

				// Only on the last installment are the embedded and negotiated values recomputed,
				// as total minus earlier share × (n - 1) in BigDecimal. Earlier installments keep
				// the evenly divided values.
				if (iDesdob == dadosParcelamento.getQtdParcelas()) {
					vlrJuroEmbut = BigDecimalUtil.valueOf(Math.abs(impostoJuroMulta.vlrTotalJuroEmbut)).subtract(BigDecimalUtil.valueOf(vlrJuroEmbut).multiply(BigDecimalUtil.valueOf(qtdParcelas - 1)), BigDecimalUtil.MATH_CTX)
							.doubleValue();
					vlrMultaEmbut = BigDecimalUtil.valueOf(Math.abs(impostoJuroMulta.vlrTotalMultaEmbut)).subtract(BigDecimalUtil.valueOf(vlrMultaEmbut).multiply(BigDecimalUtil.valueOf(qtdParcelas - 1)), BigDecimalUtil.MATH_CTX)
							.doubleValue();

					vlrJuroNeg = BigDecimalUtil.valueOf(Math.abs(impostoJuroMulta.vlrTotalJuroNegoc)).subtract(BigDecimalUtil.valueOf(vlrJuroNeg).multiply(BigDecimalUtil.valueOf(qtdParcelas - 1)), BigDecimalUtil.MATH_CTX)
							.doubleValue();
					vlrMultaNegoc = BigDecimalUtil.valueOf(Math.abs(impostoJuroMulta.vlrTotalMultaNegoc)).subtract(BigDecimalUtil.valueOf(vlrMultaNegoc).multiply(BigDecimalUtil.valueOf(qtdParcelas - 1)), BigDecimalUtil.MATH_CTX)
							.doubleValue();
				}

				tituloParceladoVO.setProperty("VLRJUROEMBUT", BigDecimal.valueOf(vlrJuroEmbut));
				tituloParceladoVO.setProperty("VLRMULTAEMBUT", BigDecimal.valueOf(vlrMultaEmbut));
				tituloParceladoVO.setProperty("VLRJURONEGOC", BigDecimal.valueOf(vlrJuroNeg));
				tituloParceladoVO.setProperty("VLRMULTANEGOC", BigDecimal.valueOf(vlrMultaNegoc));

				tituloParceladoVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(vlrTaxaAdm, 2));
				tituloParceladoVO.setProperty("DESPCART", BigDecimalUtil.getRounded(vlrDespCart, 2));

				// Under this parameter, mandatory interest follows each installment's weight in
				// the total. Example: 500 of 1000 with 40 mandatory gives 20.00. The last
				// installment takes the remainder.
				if (MGECoreParameter.getParameterAsBoolean("br.com.considera.juro.multa.neg.calculo.juro.mora")) {
					if (iDesdob == dadosParcelamento.getQtdParcelas())
						vlrJuroObrigParcela = BigDecimalUtil.getRoundedDouble((impostoJuroMulta.vlrTotalJuroObrig - vlrJurosSomados), 2);
					else {
						vlrJuroObrigParcela = BigDecimalUtil.getRoundedDouble(((vlrParcela / impostoJuroMulta.vlrTotalDesdob) * (impostoJuroMulta.vlrTotalJuroObrig)), 2);
						vlrJurosSomados += vlrJuroObrigParcela;
					}
				}

				// Type 3 gets no interest or fine fields. Otherwise interest goes into the
				// embedded field (also raising the installment value), the negotiated field, or
				// plain VLRJURO, in that order of precedence.
				if (dadosParcelamento.getTipoParcelamento() != 3) {
					if (dadosParcelamento.isJurosEmbutido()) {
						double value = BigDecimalUtil.getRoundedDouble(vlrJuroEmbut + (vlrJuro + vlrJuroObrigParcela), 2);
						tituloParceladoVO.setProperty("VLRJUROEMBUT", BigDecimal.valueOf(value));
						vlrParcela += BigDecimalUtil.getRoundedDouble((vlrJuro + vlrJuroObrigParcela), 2);
					} else {
						if (dadosParcelamento.isJurosNegoc()) {
							double value = BigDecimalUtil.getRoundedDouble(vlrJuroNeg + (vlrJuro + vlrJuroObrigParcela), 2);
							tituloParceladoVO.setProperty("VLRJURONEGOC", BigDecimal.valueOf(value));
						} else {
							double value = BigDecimalUtil.getRoundedDouble(vlrJuro + vlrJuroObrigParcela, 2);
							tituloParceladoVO.setProperty("VLRJURO", BigDecimal.valueOf(value));
						}
					}

					// TIPMULTA is set only when some fine exists. As with interest, embedding adds
					// the fine to the installment value and the other two targets leave the value
					// unchanged.
					if ((taxaMulta > 0.0) || (vlrMultaObrigParcela > 0)) {
						tituloParceladoVO.setProperty("TIPMULTA", String.valueOf(1));

						if (dadosParcelamento.isMultaEmbutido()) {
							double value = BigDecimalUtil.getRoundedDouble(vlrMultaEmbut + vlrMulta + vlrMultaObrigParcela, 2);
							tituloParceladoVO.setProperty("VLRMULTAEMBUT", BigDecimal.valueOf(value));
							vlrParcela += BigDecimalUtil.getRoundedDouble((vlrMulta + vlrMultaObrigParcela), 2);
						} else {
							if (dadosParcelamento.isMultaNegoc()) {
								double value = BigDecimalUtil.getRoundedDouble(vlrMultaNegoc + vlrMulta + vlrMultaObrigParcela, 2);
								tituloParceladoVO.setProperty("VLRMULTANEGOC", BigDecimal.valueOf(value));
							} else {
								double value = BigDecimalUtil.getRoundedDouble(vlrMulta + vlrMultaObrigParcela, 2);
								tituloParceladoVO.setProperty("VLRMULTA", BigDecimal.valueOf(value));
							}
						}
					}
				}
			}

			// Takes off any down-payment excess after interest and fines have raised the value.
			vlrParcela -= vlrEntradaAcimaVlrOriginalTitulo;

			// When Price included the charges and mode 1 is active, the per-installment Price
			// shares replace the evenly divided fine, interest and discount computed earlier.
			if (calculouPriceComJuroMultaDesconto && dadosParcelamento.getTipoCalcDescMulta() == 1) {
				vlrMultaCalc = vlrMultaSomadoBasePrice;
				vlrJuroCalc = vlrJuroSomadoBasePrice;
				vlrDescontoCalc = vlrDescontoSomadoBasePrice;
			}

			// The down-payment installment never receives the spread fine, discount or interest.
			// Every other installment adds them to whatever the interest routing above already
			// stored.
			if (!((iDesdob == 1) && (dadosParcelamento.getValorEntrada() > 0))) {
				tituloParceladoVO.setProperty("VLRMULTA", BigDecimal.valueOf(tituloParceladoVO.asDouble("VLRMULTA") + vlrMultaCalc));
				tituloParceladoVO.setProperty("VLRDESC", BigDecimal.valueOf(tituloParceladoVO.asDouble("VLRDESC") + vlrDescontoCalc));
				tituloParceladoVO.setProperty("VLRJURO", BigDecimal.valueOf(tituloParceladoVO.asDouble("VLRJURO") + vlrJuroCalc));
			}

			// Appends an installment label to the history. When numbering starts above one, the
			// label uses the current start value, which is read before the DESDOBRAMENTO step
			// increments it.
			if (dadosParcelamento.isParcelaNoHistorico()) {
				StringBuffer historico = new StringBuffer(StringUtils.getNullAsEmpty(tituloParceladoVO.asString("HISTORICO")));
				if (desdobInicial > 1) {
					historico.append(" Par. ").append(desdobInicial).append('/').append(qtdParcelasDesdobInicial);
				} else {
					historico.append(" Par. ").append(iDesdob).append('/').append(dadosParcelamento.getQtdParcelas());
				}
				tituloParceladoVO.setProperty("HISTORICO", historico.toString());
			}
			// The post-increment keeps the history label and DESDOBRAMENTO in step. Example: start
			// 3 gives "3" on the first installment, then 4, 5 and so on.
			if (desdobInicial > 1) {
				tituloParceladoVO.setProperty("DESDOBRAMENTO", String.valueOf(desdobInicial++));
			} else {
				tituloParceladoVO.setProperty("DESDOBRAMENTO", String.valueOf(iDesdob));
			}
			tituloParceladoVO.setProperty("DTVENC", dtVenc);
			tituloParceladoVO.setProperty("DHMOV", hoje);
			tituloParceladoVO.setProperty("TIPJURO", String.valueOf(1));
			if (usaMeldariaCivil) {
				if (dadosParcelamento.isVarCambialJurosMulta()) {
					tituloParceladoVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrParcela, 2).subtract(tituloParceladoVO.asBigDecimalOrZero("VLRVARCAMBIAL")));
				} else {
					tituloParceladoVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrParcela, 2));
				}
			} else {
				tituloParceladoVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrParcela, 2));
			}
			// Every installment shares one direction, taken from the first loaded title or from
			// the sign of the summed values.
			tituloParceladoVO.setProperty("RECDESP", recDespDestino);
			// A null key marks the copy as a new record, so the copied template key is not reused.
			tituloParceladoVO.setPrimaryKey(null);

			if (permiteRenegParceiroDif && (dadosParcelamento.getParceiroNovosTitulos() != null)) {
				tituloParceladoVO.setProperty("CODPARC", dadosParcelamento.getParceiroNovosTitulos());
			}

			if (permiteMultiplasEmpresasReneg && (dadosParcelamento.getEmpresaNovosTitulos() != null)) {
				tituloParceladoVO.setProperty("CODEMP", dadosParcelamento.getEmpresaNovosTitulos());
			}

			// Caso haja conta padrão configurada para o usuário, ela é usada nos títulos gerados.
			BigDecimal codContaPadrao = (BigDecimal) BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.conta.padrao.financeiro", AuthenticationInfo.getCurrent().getUserID().intValue()));
			// A zero parameter value means no default account, so CODCTABCOINT and CODBCO keep the
			// template's values.
			if (codContaPadrao.intValue() != 0) {
				DynamicVO contaBcaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ContaBancaria", codContaPadrao);
				tituloParceladoVO.setProperty("CODCTABCOINT", codContaPadrao);
				if (contaBcaVO.getProperty("CODBCO") != null) {
					tituloParceladoVO.setProperty("CODBCO", contaBcaVO.asBigDecimal("CODBCO"));
				}
			}

			// Rejects the batch rather than produce an installment with zero value, for example
			// when a down payment equals the full total.
			if (BigDecimal.ZERO.compareTo(tituloParceladoVO.asBigDecimalOrZero("VLRDESDOB")) == 0) {
				throw new IllegalStateException("Valor Desdobramento não pode ser zero.");
			}

			EntityDAO entityDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("Financeiro");
			String entityRateio;
			if (rateioPorVeiculo) {
				entityRateio = "RateioVeiculo";
			} else {
				entityRateio = "RateioRecDesp";
			}

			// The rateio list is held aside and put back after populateDeattachedValueObject, so
			// the installment ends up with the clone set earlier.
			Collection rateio = tituloParceladoVO.asCollection(entityRateio);
			entityDAO.populateDeattachedValueObject(tituloParceladoVO, null, true, false, false, false);
			tituloParceladoVO.setProperty(entityRateio, rateio);

			parcelados.add(tituloParceladoVO);
		}

		return parcelados;
	}

	/**
	 * Clears each apportionment's key and NUFIN in place, so clones made from these objects can be
	 * inserted under new titles. An empty collection is a no-op.
	 */
	@SuppressWarnings("unchecked")
	private static void inicializarRateioOriginalVO(Collection rateiosOriginal) throws Exception {
		Iterator iteRateio = rateiosOriginal.iterator();
		while (iteRateio.hasNext()) {
			DynamicVO ratVO = (DynamicVO) iteRateio.next();
			ratVO.setPrimaryKey(null);
			ratVO.setProperty("NUFIN", null);
		}
	}

	/**
	 * Zeroes the amount fields on the title used as the base, in place. parcelar calls it only
	 * after that title's net value has been captured.
	 */
	private static void limparCampos(DynamicVO tituloVO) {
		// Zera os valores do título usado como base da renegociação.
		tituloVO.setProperty("VLRJURO", BigDecimal.ZERO);
		tituloVO.setProperty("VLRMULTA", BigDecimal.ZERO);
		tituloVO.setProperty("VLRDESDOB", BigDecimal.ZERO);
		tituloVO.setProperty("VLRJUROLIB", BigDecimal.ZERO);
		tituloVO.setProperty("VLRMULTALIB", BigDecimal.ZERO);
		tituloVO.setProperty("VLRJURONEGOC", BigDecimal.ZERO);
		tituloVO.setProperty("VLRMULTANEGOC", BigDecimal.ZERO);
		tituloVO.setProperty("VLRMOEDA", BigDecimal.ZERO);
		tituloVO.setProperty("VLRMULTAEMBUT", BigDecimal.ZERO);
		tituloVO.setProperty("VLRJUROEMBUT", BigDecimal.ZERO);
		tituloVO.setProperty("VLRDESCEMBUT", BigDecimal.ZERO);
		tituloVO.setProperty("VLRVARCAMBIAL", BigDecimal.ZERO);
		tituloVO.setProperty("CARTAODESC", BigDecimal.ZERO);
		tituloVO.setProperty("VLRCHEQUE", BigDecimal.ZERO);
		tituloVO.setProperty("VLRDESC", BigDecimal.ZERO);
		tituloVO.setProperty("DESPCART", BigDecimal.ZERO);
	}

	/**
	 * Builds a compound correction factor from the quotes returned by queTSICOT.sql for the
	 * currency up to dtFim. Each quote adds (1 + quote / 100), for example 1 and 2 give 1.01 ×
	 * 1.02 = 1.0302, rounded to 1.03. The JDBC session is closed in the finally block even when
	 * the query fails.
	 */
	private static double calcularFatorCorrecaoIGPM(BigDecimal codMoeda, Timestamp dtFim, Timestamp dtVenc) throws Exception {
		JdbcWrapper jdbc = null;
		double vlrIGPM = 1;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queTSICOT = new NativeSql(jdbc);
			queTSICOT.loadSql(ParcelamentoRenegociacaoHelper.class, "queTSICOT.sql");
			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
			Timestamp dtFix = new Timestamp(dtFormat.parse("01/01/2001").getTime());

			Timestamp dtVencRef = new Timestamp(TimeUtils.clear(dtVenc.getTime(), Calendar.DAY_OF_MONTH));

			queTSICOT.setNamedParameter("CODMOEDA", codMoeda);
			queTSICOT.setNamedParameter("DATFIX", dtFix);
			queTSICOT.setNamedParameter("DATFIM", dtFim);

			ResultSet rsQueTSICOT = queTSICOT.executeQuery();
			// Reading stops at the first row whose month is earlier than the due month, so only
			// rows returned before that point count. Dates are compared at the start of the month,
			// so days within a month do not matter.
			while (rsQueTSICOT.next()) {
				Timestamp dtMov = new Timestamp(TimeUtils.clear(rsQueTSICOT.getTimestamp("DTMOV").getTime(), Calendar.DAY_OF_MONTH));
				if (dtMov.before(dtVencRef)) {
					break;
				}
				vlrIGPM *= (1 + rsQueTSICOT.getDouble("COTACAO") / 100);
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		// The factor is rounded to two decimals, so increments below half a cent per unit of
		// factor disappear. With no qualifying rows it stays 1.
		return BigDecimalUtil.getRoundedDouble(vlrIGPM, 2);
	}

	/**
	 * Walks the originals once and accumulates values, taxes, charges and mandatory interest and
	 * fines into a new ImpostoJuroMulta. For overdue titles it may overwrite VLRJURO and VLRMULTA
	 * on the value objects themselves, and those values then feed the running totals.
	 */
	private static ImpostoJuroMulta calcularImpostosJurosMultas(DadosParcelamento dadosParcelamento, Collection<DynamicVO> titulosOriginais, boolean calcularJuros) throws Exception {
		double percMulta = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("fin.percentual.multa")).doubleValue();
		boolean booRENEGTIPTIT = ((Boolean) MGECoreParameter.getParameter("fin.calcula.multa.juros.tipo.titulo")).booleanValue();
		boolean ehJuroSimples = ((Boolean) MGEFinParameter.getParameter("calculo.juros.simples")).booleanValue();
		double taxaDiariaJurosPorAtraso = BigDecimalUtil.getValueOrZero((BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso")).doubleValue();
		boolean usaMeldariaCivil = ((Boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil")).booleanValue();
		Boolean paramJUROSPCP = (Boolean) MGECoreParameter.getParameter("JUROSPCP");
		boolean booJUROSPCP = paramJUROSPCP != null ? paramJUROSPCP.booleanValue() : false;

		// When the request asks for JUROSPCP and the parameter is on, the method throws
		// UnsupportedOperationException before any total is computed.
		if (dadosParcelamento.isUsaParamJUROSPCP() && booJUROSPCP) {
			throw new UnsupportedOperationException("O uso do parâmetro 'JUROSPCP' ainda não foi implementado no MeldariaW.");
		}

		ParametrosJurosMensais params = new ParametrosJurosMensais();

		// Type 0 selects simple interest for the monthly calculator and any other type selects
		// compound. A partner override below can change this.
		if (dadosParcelamento.getTipoParcelamento() == 0) {
			params.setTipoJuro(ParametrosJurosMensais.TipoJuro.SIMPLES);
		} else {
			params.setTipoJuro(ParametrosJurosMensais.TipoJuro.COMPOSTO);
		}

		params.setPercMulta(percMulta);

		ImpostoJuroMulta impostoJuroMulta = new ImpostoJuroMulta();
		for (DynamicVO tituloVO : titulosOriginais) {
			DynamicVO parceiroVO = tituloVO.asDymamicVO("Parceiro");
			// A partner override changes the shared params and the daily rate variable, and
			// neither is reset. Later titles without their own PERCJURO keep the last override
			// instead of the parameter defaults.
			if ((parceiroVO.asBigDecimal("PERCJURO") != null) && !dadosParcelamento.isZerarJuroMulta()) {
				taxaDiariaJurosPorAtraso = parceiroVO.asDouble("PERCJURO");
				percMulta = parceiroVO.asDouble("PERCMULTA");

				params.setPercMulta(percMulta);
				params.setTipoJuro(("S".equals(parceiroVO.asString("TIPJURO"))) ? ParametrosJurosMensais.TipoJuro.SIMPLES : ParametrosJurosMensais.TipoJuro.COMPOSTO);
			}
			CalculoJurosMensais calcJurosMes = new CalculoJurosMensais(params);

			int recDesp = tituloVO.asInt("RECDESP");
			// The negotiable base is value plus negotiated fine and interest, plus exchange
			// variation when that option is on. It is signed by RECDESP before being added to the
			// total.
			double vlrDesdobNeg = tituloVO.asDouble("VLRDESDOB") + tituloVO.asDouble("VLRMULTANEGOC") + tituloVO.asDouble("VLRJURONEGOC");
			if (usaMeldariaCivil && dadosParcelamento.isVarCambialJurosMulta()) {
				vlrDesdobNeg += tituloVO.asDouble("VLRVARCAMBIAL");
			}

			if (usaMeldariaCivil) {
				impostoJuroMulta.vlrTotalCambial += tituloVO.asDouble("VLRVARCAMBIAL");
			}

			calcJurosMes.setVlr(vlrDesdobNeg);

			int nuReneg = tituloVO.asInt("NURENEG");
			// A title with RECDESP 0 that belongs to a renegotiation takes its sign from NURENEG:
			// negative gives -1, otherwise 1.
			if ((nuReneg != 0) && (recDesp == 0)) {
				recDesp = nuReneg < 0 ? -1 : 1;
			}

			impostoJuroMulta.vlrTotalDesdob += (vlrDesdobNeg * recDesp);
			impostoJuroMulta.vlrTotalTaxaAdm += tituloVO.asDouble("CARTAODESC");
			impostoJuroMulta.vlrTotalDespCart += tituloVO.asDouble("DESPCART");

			// Data base para o cálculo dos dias de atraso
			Timestamp dtVencBase = (dadosParcelamento.getTipoBaseVencimento() == 3 ? dadosParcelamento.getDataBaseVencimento() : new Timestamp(TimeUtils.getToday()));
			Timestamp dtVenc = tituloVO.asTimestamp("DTVENC");
			// Days overdue are counted from the due date to the chosen base date. A title with no
			// due date counts as zero days, so no interest or fine is computed for it.
			int diasAtraso = dtVenc != null ? TimeUtils.getDifference(dtVencBase, dtVenc, false) : 0;

			if ((diasAtraso > 0) && !dadosParcelamento.isZerarJuroMulta()) {
				BigDecimal codMoeda = tituloVO.asBigDecimalOrZero("CODMOEDA");
				// Titles in a non-zero currency whose TIPMOEDA is not "V" go through the monthly
				// calculator, unless usaMeldariaCivil is on. It sets VLRMULTA and VLRJURO on the
				// title before the mandatory totals are summed.
				if ((codMoeda.intValue() != 0) && (!ehMoedaTipoValor(codMoeda)) && !usaMeldariaCivil) {
					calcJurosMes.eliminarNaoCtbz(tituloVO.asBigDecimal("NUFIN"), dtVencBase);
					calcJurosMes.checarDataPosterior(tituloVO.asBigDecimal("NUFIN"), dtVencBase);
					calcJurosMes.calcularMensal(tituloVO, dtVencBase);

					tituloVO.setProperty("VLRMULTA", BigDecimal.valueOf(calcJurosMes.getVlrMulta()));
					tituloVO.setProperty("VLRJURO", BigDecimal.valueOf(calcJurosMes.getVlrJuro()));
					calcJurosMes.incluirJurosMultasMensais();

					impostoJuroMulta.vlrTotalJuroObrig += tituloVO.asDouble("VLRJURO");
					impostoJuroMulta.vlrTotalMultaObrig += tituloVO.asDouble("VLRMULTA");

				} else if ((tituloVO.asInt("RECDESP") == 0) && (nuReneg > 0) && booRENEGTIPTIT) {
					impostoJuroMulta.vlrTotalJuroObrig += tituloVO.asDouble("VLRJURO");
				} else if ((tituloVO.asInt("RECDESP") == 1) && booRENEGTIPTIT) {
					// contas a receber com juros
					double fatorCorrecaoIGPM = 1;
					// Receivables under the title-type parameter are corrected by the currency
					// factor of their title type when one is set. Otherwise the factor stays 1 and
					// the correction below is zero.
					if (tituloVO.asInt("TipoTitulo.CODMOEDA") != 0) {
						fatorCorrecaoIGPM = calcularFatorCorrecaoIGPM(tituloVO.asBigDecimal("TipoTitulo.CODMOEDA"), dtVencBase, dtVenc);
					}

					// Correction amount and interest base. Example: factor 1.03 on 1000 gives a
					// correction of 30 and a base of 1030.
					double vlrIGPM = ((fatorCorrecaoIGPM - 1) * (tituloVO.asDouble("VLRDESDOB")));
					double baseJuros = tituloVO.asDouble("VLRDESDOB") + vlrIGPM;
					if (usaMeldariaCivil && dadosParcelamento.isVarCambialJurosMulta())
						baseJuros += tituloVO.asDouble("VLRVARCAMBIAL");

					double taxaJuros = 0;
					// The title type's rate is monthly and is turned into a daily rate by dividing
					// by 30, so 3 becomes 0.1. When the type has no rate, the parameter or partner
					// daily rate is used.
					if (tituloVO.asDouble("TipoTitulo.PERCJUROS") == 0.0) {
						taxaJuros = taxaDiariaJurosPorAtraso;
					} else {
						taxaJuros = (tituloVO.asDouble("TipoTitulo.PERCJUROS")) / 30;
					}

					// Example with base 1000, 0.1 per day and 30 days: simple gives 30 × 0.1 ×
					// 1000 / 100 = 30.00, compound gives 1000 × (1.001^30 - 1) ≈ 30.44.
					if (ehJuroSimples) {
						double value = BigDecimalUtil.getRoundedDouble(diasAtraso * taxaJuros * baseJuros / 100, 2);
						tituloVO.setProperty("VLRJURO", BigDecimal.valueOf(value));
					} else {
						double value = BigDecimalUtil.getRoundedDouble((Math.pow(1 + taxaJuros / 100, diasAtraso) * baseJuros - baseJuros) * 100 / 100, 2);
						tituloVO.setProperty("VLRJURO", BigDecimal.valueOf(value));
					}

					// The currency correction is added on top of the computed interest, so both
					// count as mandatory interest.
					tituloVO.setProperty("VLRJURO", BigDecimal.valueOf(tituloVO.asDouble("VLRJURO") + vlrIGPM));
					impostoJuroMulta.vlrTotalJuroObrig += tituloVO.asDouble("VLRJURO");
					// lida com as multas
					double baseMulta = tituloVO.asDouble("VLRDESDOB");
					if (usaMeldariaCivil && dadosParcelamento.isVarCambialJurosMulta())
						baseMulta += tituloVO.asDouble("VLRVARCAMBIAL");

					double taxaMulta = 0;
					if (tituloVO.asDouble("TipoTitulo.PERCMULTA") == 0.0) {
						taxaMulta = percMulta;
					} else {
						taxaMulta = tituloVO.asDouble("TipoTitulo.PERCMULTA");
					}
					// The fine is computed on the plain value, without the currency correction.
					// Example: rate 2 on 1000 gives 20.00. The title type's rate wins over the
					// general percentage.
					tituloVO.setProperty("VLRMULTA", BigDecimal.valueOf(BigDecimalUtil.getRoundedDouble(taxaMulta / 100 * baseMulta, 2)));
					impostoJuroMulta.vlrTotalMultaObrig += tituloVO.asDouble("VLRMULTA");

				} else if (calcularJuros && ehTituloDeReceita(tituloVO)) {
					double valorBaseCalculoJuroObrigatorio = tituloVO.asDouble("VLRDESDOB");
					if (MGECoreParameter.getParameterAsBoolean("br.com.considera.juro.multa.neg.calculo.juro.mora")) {
						valorBaseCalculoJuroObrigatorio += tituloVO.asDouble("VLRJURONEGOC") + tituloVO.asDouble("VLRMULTANEGOC");
					}
					if (usaMeldariaCivil && dadosParcelamento.isVarCambialJurosMulta())
						valorBaseCalculoJuroObrigatorio += tituloVO.asDouble("VLRVARCAMBIAL");

					if (ehJuroSimples) {
						double valorJuroObrigatorio = valorBaseCalculoJuroObrigatorio * (((diasAtraso * taxaDiariaJurosPorAtraso) / 100));
						impostoJuroMulta.vlrTotalJuroObrig += BigDecimalUtil.getRoundedDouble(valorJuroObrigatorio, 2);
					} else {
						double valorJuroObrigatorio = (Math.pow(1 + (taxaDiariaJurosPorAtraso / 100), diasAtraso)) * valorBaseCalculoJuroObrigatorio - valorBaseCalculoJuroObrigatorio;
						impostoJuroMulta.vlrTotalJuroObrig += BigDecimalUtil.getRoundedDouble(valorJuroObrigatorio, 2);
					}

					// In this fallback a fine is written onto the title only when the down-payment
					// option is set, using the same rate precedence as the branch above.
					if (dadosParcelamento.isConsiderarEntradaCalcJuroMulta()) {
						double taxaMulta = 0;
						if (tituloVO.asDouble("TipoTitulo.PERCMULTA") == 0.0) {
							taxaMulta = percMulta;
						} else {
							taxaMulta = tituloVO.asDouble("TipoTitulo.PERCMULTA");
						}
						tituloVO.setProperty("VLRMULTA", BigDecimal.valueOf(BigDecimalUtil.getRoundedDouble(taxaMulta / 100 * valorBaseCalculoJuroObrigatorio, 2)));
						impostoJuroMulta.vlrTotalMultaObrig += tituloVO.asDouble("VLRMULTA");
					}
				}

			}

			// These sums run for every title, overdue or not, and include any interest or fine
			// just written above. They are what parcelar divides into per-installment shares.
			impostoJuroMulta.vlrTotalJuro += tituloVO.asDouble("VLRJURO");
			impostoJuroMulta.vlrTotalMulta += tituloVO.asDouble("VLRMULTA");
			impostoJuroMulta.vlrTotalJuroEmbut += tituloVO.asDouble("VLRJUROEMBUT");
			impostoJuroMulta.vlrTotalMultaEmbut += tituloVO.asDouble("VLRMULTAEMBUT");

			impostoJuroMulta.vlrTotalIrf += tituloVO.asDouble("VLRIRF");
			impostoJuroMulta.vlrTotalInss += tituloVO.asDouble("VLRINSS");
			impostoJuroMulta.vlrTotalIss += tituloVO.asDouble("VLRISS");

			// Taxes are split by direction and withheld flag only for RECDESP 1 or -1. Other
			// values contribute only to the undivided tax totals.
			if (recDesp == 1) {
				if ("S".equals(tituloVO.asString("INSSRETIDO")))
					impostoJuroMulta.vlrTotalINSSRETIDOReceita += tituloVO.asDouble("VLRINSS");
				else {
					impostoJuroMulta.vlrTotalINSSReceita += tituloVO.asDouble("VLRINSS");
				}
				if ("S".equals(tituloVO.asString("ISSRETIDO")))
					impostoJuroMulta.vlrTotalISSRETIDOReceita += tituloVO.asDouble("VLRISS");
				else {
					impostoJuroMulta.vlrTotalISSReceita += tituloVO.asDouble("VLRISS");
				}
				if ("S".equals(tituloVO.asString("IRFRETIDO")))
					impostoJuroMulta.vlrTotalIRFRETIDOReceita += tituloVO.asDouble("VLRIRF");
				else {
					impostoJuroMulta.vlrTotalIRFReceita += tituloVO.asDouble("VLRIRF");
				}
			} else if (recDesp == -1) {
				if ("S".equals(tituloVO.asString("INSSRETIDO")))
					impostoJuroMulta.vlrTotalINSSRETIDODespesa += tituloVO.asDouble("VLRINSS");
				else {
					impostoJuroMulta.vlrTotalINSSDespesa += tituloVO.asDouble("VLRINSS");
				}
				if ("S".equals(tituloVO.asString("ISSRETIDO")))
					impostoJuroMulta.vlrTotalISSRETIDODespesa += tituloVO.asDouble("VLRISS");
				else {
					impostoJuroMulta.vlrTotalISSDespesa += tituloVO.asDouble("VLRISS");
				}
				if ("S".equals(tituloVO.asString("IRFRETIDO")))
					impostoJuroMulta.vlrTotalIRFRETIDODespesa += tituloVO.asDouble("VLRIRF");
				else {
					impostoJuroMulta.vlrTotalIRFDespesa += tituloVO.asDouble("VLRIRF");
				}
			}
			impostoJuroMulta.vlrTotalDesc += tituloVO.asDouble("VLRDESC");
		}
		return impostoJuroMulta;
	}

	/**
	 * True for RECDESP 1, or for RECDESP 0 with a positive NURENEG. This is the same test used for
	 * the renegotiated-title branch above.
	 */
	private static boolean ehTituloDeReceita(DynamicVO tituloVO) {
		if (((tituloVO.asInt("RECDESP") == 0) && (tituloVO.asInt("NURENEG") > 0)) || (tituloVO.asInt("RECDESP") == 1)) {
			return true;
		}
		return false;
	}

	/**
	 * Looks the currency up by primary key and compares its TIPMOEDA with "V". A currency with
	 * that type skips the monthly calculator.
	 */
	private static boolean ehMoedaTipoValor(BigDecimal codMoeda) throws Exception {
		DynamicVO moedaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Moeda", codMoeda);
		return ("V".equals(moedaVO.asString("TIPMOEDA")));
	}

	/**
	 * Returns the due date for one installment: the base date plus the frequency step times the
	 * installment index, reduced by one when there is a down payment, so the down payment falls on
	 * the base date.
	 */
	private static Timestamp montaVencimento(DadosParcelamento dadosParcelamento, int desdobramento, DynamicVO tituloOriginal) {
		Calendar cal = new GregorianCalendar();

		long baseDate = 0;
		// An explicit base date wins, with its time of day cleared. Otherwise the template's
		// DTVENC (0), DTNEG (1) or today (2) is used, and a missing original date leaves the base
		// at epoch zero.
		if (dadosParcelamento.getDataBaseVencimento() != null) {
			// insere a data inicial para base do vencimento do titulo.
			baseDate = TimeUtils.clearTime(dadosParcelamento.getDataBaseVencimento().getTime());
		} else {
			switch (dadosParcelamento.getTipoBaseVencimento()) {
			case 0:
				if (tituloOriginal.getProperty("DTVENC") != null)
					baseDate = tituloOriginal.asTimestamp("DTVENC").getTime();
				break;
			case 1:
				if (tituloOriginal.getProperty("DTNEG") != null)
					baseDate = tituloOriginal.asTimestamp("DTNEG").getTime();
				break;
			case 2:
				baseDate = TimeUtils.getToday();
				break;
			default:
				throw new IllegalArgumentException("Tipo de base de vencimento desconhecido: " + dadosParcelamento.getTipoBaseVencimento() + "!");
			}
		}

		// Shifts numbering so that, with a down payment, installment 1 gets offset zero and
		// installment 2 one step.
		if (dadosParcelamento.isComEntrada()) {
			desdobramento--;
		}

		cal.setTimeInMillis(baseDate);
		int fieldId = Calendar.DAY_OF_MONTH;
		int amount = 0;
		// A positive custom interval in days overrides the frequency table. Codes 5 to 10 step in
		// months or years instead of days.
		if (dadosParcelamento.getIntervalo() > 0)
			amount = dadosParcelamento.getIntervalo();
		else {
			switch (dadosParcelamento.getTipoFrequencia()) {
			case 0:
				amount = 1;
				break;
			case 1:
				amount = 7;
				break;
			case 2:
				amount = 10;
				break;
			case 3:
				amount = 15;
				break;
			case 4:
				amount = 30;
				break;
			case 5:
				fieldId = Calendar.MONTH;
				amount = 1;
				break;
			case 6:
				fieldId = Calendar.MONTH;
				amount = 2;
				break;
			case 7:
				fieldId = Calendar.MONTH;
				amount = 3;
				break;
			case 8:
				fieldId = Calendar.MONTH;
				amount = 4;
				break;
			case 9:
				fieldId = Calendar.MONTH;
				amount = 6;
				break;
			case 10:
				fieldId = Calendar.YEAR;
				amount = 1;
				break;
			default:
				throw new IllegalArgumentException("Tipo de frequência desconhecida: " + dadosParcelamento.getTipoFrequencia() + "!");
			}
		}

		// Example: base 10 January with frequency 5 and index 2 gives 10 March. Frequency 4 with
		// index 3 adds 90 days.
		cal.add(fieldId, amount * desdobramento);
		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Wraps each original title in an "originais" element, serializing only NUFIN, VLRJURO and
	 * VLRMULTA.
	 */
	public static Element buildXMLTitulosOriginais(Collection titulosOriginais) {
		Element recordsElem = new Element("originais");
		String fieldsToConvert = new String("NUFIN,VLRJURO,VLRMULTA");
		for (Iterator ite = titulosOriginais.iterator(); ite.hasNext();) {
			DynamicVO tituloOrig = (DynamicVO) ite.next();
			recordsElem.addContent(ValueObjectManager.getSingleton().buildElementFromValueObject(tituloOrig, fieldsToConvert));
		}

		return recordsElem;
	}

	/**
	 * Per-batch accumulator filled by calcularImpostosJurosMultas and read by parcelar. All fields
	 * start at zero and only ever have amounts added to them within one call.
	 */
	private static class ImpostoJuroMulta {
		double vlrTotalDesc;
		double vlrTotalDesdob;
		double vlrTotalInss;
		double vlrTotalINSSDespesa;
		double vlrTotalINSSRETIDODespesa;
		double vlrTotalINSSRETIDOReceita;
		double vlrTotalINSSReceita;
		double vlrTotalIrf;
		double vlrTotalIRFDespesa;
		double vlrTotalIRFRETIDODespesa;
		double vlrTotalIRFRETIDOReceita;
		double vlrTotalIRFReceita;
		double vlrTotalIss;
		double vlrTotalISSDespesa;
		double vlrTotalISSRETIDODespesa;
		double vlrTotalISSRETIDOReceita;
		double vlrTotalISSReceita;
		double vlrTotalJuro;
		double vlrTotalJuroEmbut;
		double vlrTotalJuroNegoc;
		double vlrTotalJuroObrig;
		double vlrTotalMulta;
		double vlrTotalMultaEmbut;
		double vlrTotalMultaNegoc;
		double vlrTotalMultaObrig;
		double vlrTotalTaxaAdm;
		double vlrTotalCambial;
		double vlrTotalDespCart;
	}

	/**
	 * Serializes each installment's listed fields and appends the presentation field of the
	 * related partner, company, bank account and bank as CDATA elements with fixed names.
	 */
	public static Element buildXMLTitulosParcelados(Collection titulosParcelados) {
		Element recordsElem = new Element("parcelados");
		String fieldsToConvert = new String(
				"DHMOV,DTNEG,DTVENC,NUFIN,DESDOBRAMENTO,TIPMULTA,TIPJURO,VLRDESDOB,VLRJURO,VLRJUROEMBUT,VLRJURONEGOC,VLRMULTA,VLRMULTAEMBUT,VLRMULTANEGOC,HISTORICO,ALIQICMS,BASEICMS,VLRICMS,VLRINSS,VLRIRF,VLRISS,VLRVENDOR,VLRVARCAMBIAL,CARTAODESC,VLRDESC,CODPARC,CODEMP,DTENTSAI,DESPCART,NOSSONUM,RECDESP,ABATIMENTO,ABATIMENTOCAN");
		for (Iterator ite = titulosParcelados.iterator(); ite.hasNext();) {
			DynamicVO tituloParcelado = (DynamicVO) ite.next();
			Element row = ValueObjectManager.getSingleton().buildElementFromValueObject(tituloParcelado, fieldsToConvert);
			try {
				String parceiroPresField = DataDictionaryUtils.getPresentationField(EntityFacadeFactory.getDWFFacade(), "Parceiro");
				String empresaPresField = DataDictionaryUtils.getPresentationField(EntityFacadeFactory.getDWFFacade(), "Empresa");
				String contaPresField = DataDictionaryUtils.getPresentationField(EntityFacadeFactory.getDWFFacade(), "ContaBancaria");
				String bancoPresField = DataDictionaryUtils.getPresentationField(EntityFacadeFactory.getDWFFacade(), "Banco");

				row.addContent(new Element("Parceiro_NOMEPARC").setContent(new org.jdom.CDATA(tituloParcelado.asString("Parceiro." + parceiroPresField))));
				row.addContent(new Element("Empresa_NOMEFANTASIA").setContent(new org.jdom.CDATA(tituloParcelado.asString("Empresa." + empresaPresField))));
				row.addContent(new Element("ContaBancaria_DESCRICAO").setContent(new org.jdom.CDATA(tituloParcelado.asString("ContaBancaria." + contaPresField))));
				row.addContent(new Element("Banco_NOMEBCO").setContent(new org.jdom.CDATA(tituloParcelado.asString("Banco." + bancoPresField))));

			} catch (Exception e) {
				// Any failure while reading those descriptions is turned into an
				// IllegalStateException, and the original exception is not kept.
				throw new IllegalStateException("Falha ao carregar descrições das entidades Parceiro ou Empresa.");
			}
			recordsElem.addContent(row);
		}

		return recordsElem;
	}

	/**
	 * Reads the request attributes and children into a new DadosParcelamento. Required attributes
	 * and children go through XMLUtils required accessors. A "S" string is the true value for
	 * every flag attribute.
	 */
	public static DadosParcelamento montaDadosParcelamento(Element parcelElem) throws Exception {
		DadosParcelamento dadosParcelamento = new DadosParcelamento();
		dadosParcelamento.setSave("S".equals(XMLUtils.getAttributeAsString(parcelElem, "save")));

		dadosParcelamento.setCopiarRateioParcelas("S".equals(XMLUtils.getAttributeAsString(parcelElem, "cpyrat")));

		boolean isComEntrada = "S".equals(StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(parcelElem, "chkComEntrada")));

		int qtdParcelas = XMLUtils.getRequiredAttributeAsBigDecimal(parcelElem, "nroparcel").intValue();
		// A zero count is rejected, and 100 or more installments are first checked by
		// ComercialUtils.validarTamanhoDesdobramento.
		if (qtdParcelas == 0) {
			throw new Exception("Quantidade de parcelas deve ser diferente de zero!");
		}

		if (qtdParcelas >= 100) {
			ComercialUtils.validarTamanhoDesdobramento(EntityFacadeFactory.getDWFFacade(), qtdParcelas);
		}

		dadosParcelamento.setQtdParcelas(qtdParcelas);

		dadosParcelamento.setTaxaJuros(BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(parcelElem, "txjur")).doubleValue());
		dadosParcelamento.setTaxaMulta(BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(parcelElem, "txmul")).doubleValue());
		dadosParcelamento.setParcelaNoHistorico("S".equals(StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parcelElem, "hist"))));
		dadosParcelamento.setCalcularJuros("S".equals(StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parcelElem, "calc"))));
		dadosParcelamento.setTipoCalcDescMulta(XMLUtils.getRequiredAttributeAsBigDecimal(parcelElem, "calcDesc").intValue());

		dadosParcelamento.setTipoParcelamento(XMLUtils.getRequiredAttributeAsBigDecimal(parcelElem, "tip").intValue());
		// The same "jur" and "mul" codes feed two flags each: 1 means embedded and 3 means
		// negotiated, and any other code leaves both false.
		dadosParcelamento.setJurosEmbutido(XMLUtils.getRequiredAttributeAsBigDecimal(parcelElem, "jur").intValue() == 1);
		dadosParcelamento.setMultaEmbutido(XMLUtils.getRequiredAttributeAsBigDecimal(parcelElem, "mul").intValue() == 1);
		dadosParcelamento.setJurosNegoc(XMLUtils.getRequiredAttributeAsBigDecimal(parcelElem, "jur").intValue() == 3);
		dadosParcelamento.setMultaNegoc(XMLUtils.getRequiredAttributeAsBigDecimal(parcelElem, "mul").intValue() == 3);
		dadosParcelamento.setUsaParamJUROSPCP(("S".equals(StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parcelElem, "usaParamJUROSPCP")))));
		dadosParcelamento.setZerarJuroMulta("S".equals(StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parcelElem, "zerarJuroMulta"))));
		dadosParcelamento.setvarCambialJurosMulta("S".equals(StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parcelElem, "varCambialJurMult"))));
		dadosParcelamento.setConsiderarEntradaCalcJuroMulta("S".equals(StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parcelElem, "considerarEntradaCalcJuroMulta"))));
		dadosParcelamento.setRecalcularTaxaAdministradora("S".equals(StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parcelElem, "recalcularTaxaAdministradora"))));
		dadosParcelamento.setPriceJurMulDesc("S".equals(StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parcelElem, "priceJurMulDesc"))));

		Element parcElem = parcelElem.getChild("parceiroNovosTitulos");
		BigDecimal parceiroNovosTitulos = null;
		if (parcElem != null) {
			parceiroNovosTitulos = XMLUtils.getAttributeAsBigDecimal(parcElem, "value");
		}
		dadosParcelamento.setParceiroNovosTitulos(parceiroNovosTitulos);

		Element empElem = parcelElem.getChild("empresaNovosTitulos");
		BigDecimal empresaNovosTitulos = null;
		if (empElem != null) {
			empresaNovosTitulos = XMLUtils.getAttributeAsBigDecimal(empElem, "value");
		}
		dadosParcelamento.setEmpresaNovosTitulos(empresaNovosTitulos);

		BigDecimal desdobInicial = XMLUtils.getAttributeAsBigDecimal(parcelElem, "desdobInicial");
		if (desdobInicial != null) {
			dadosParcelamento.setDesdobramentoInicial(desdobInicial.intValue());
		}
		// The down-payment flag is set only when the "ent" child exists and chkComEntrada is "S".
		// A zero value then means the original title acts as the down payment.
		Element entElem = parcelElem.getChild("ent");
		if (entElem != null) {
			double valorEntrada = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(entElem, "value")).doubleValue();
			dadosParcelamento.setValorEntrada(valorEntrada);
			if (isComEntrada) {
				dadosParcelamento.setComEntrada(true);

				if (valorEntrada == 0.0) {
					dadosParcelamento.setUsaTituloOriginalComoEntrada(true);
				}
			}
		}

		// The local variable holds the frequency code. Codes 0 to 10 use the fixed table in
		// montaVencimento, and any other code requires a "dias" interval.
		Element freqElem = XMLUtils.getRequiredChild(parcelElem, "freq");
		int tipoParcelamento = XMLUtils.getRequiredAttributeAsBigDecimal(freqElem, "value").intValue();
		dadosParcelamento.setTipoFrequencia(tipoParcelamento);

		switch (tipoParcelamento) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			break;
		default:
			dadosParcelamento.setIntervalo(XMLUtils.getRequiredAttributeAsBigDecimal(freqElem, "dias").intValue());
		}

		Element vencElem = XMLUtils.getRequiredChild(parcelElem, "venc");
		int tipoVencimento = XMLUtils.getRequiredAttributeAsBigDecimal(vencElem, "value").intValue();
		dadosParcelamento.setTipoBaseVencimento(tipoVencimento);

		// Base 2 stores today's date and base 3 requires the "nova" date. An unknown base aborts
		// parsing.
		switch (tipoVencimento) {
		case 0:
		case 1:
			break;
		case 2:
			dadosParcelamento.setDataBaseVencimento(new Timestamp(TimeUtils.getToday()));
			break;
		case 3:
			dadosParcelamento.setDataBaseVencimento(XMLUtils.getRequiredAttributeAsTimestamp(vencElem, "nova"));
			break;
		default:
			throw new IllegalArgumentException("Tipo de Base de Vencimento inválida: " + tipoVencimento);
		}

		Element negocElem = XMLUtils.getRequiredChild(parcelElem, "negoc");

		int tipoNegociacao = XMLUtils.getRequiredAttributeAsBigDecimal(negocElem, "value").intValue();
		dadosParcelamento.setTipoBaseNegociacao(tipoNegociacao);

		Element titulosElem = XMLUtils.getRequiredChild(parcelElem, "tits");
		// Title numbers come as a comma-separated list and are added in order. The first one is
		// the title that confirmarParcelamentoTitulo later overwrites.
		StringTokenizer nufis = new StringTokenizer(XMLUtils.getRequiredAttributeAsString(titulosElem, "nufins"), ",");
		while (nufis.hasMoreTokens()) {
			BigDecimal nufin = BigDecimalUtil.valueOf(nufis.nextToken());
			dadosParcelamento.addTitulo(nufin);
		}

		return dadosParcelamento;
	}

	/**
	 * Persists a schedule built by parcelar. The first listed original becomes the first
	 * installment, keeping its own key and NUFIN, and every further installment is created as a
	 * new Financeiro entity. The collection must contain at least one installment.
	 */
	public static void confirmarParcelamentoTitulo(DadosParcelamento dadosParcelamento, Collection titulosParcelados) throws Exception {
		PersistentLocalEntity persistentLocalEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Financeiro", dadosParcelamento.getTitulos().iterator().next());
		DynamicVO tituloOriginalVO = (DynamicVO) persistentLocalEntity.getValueObject();
		Object tituloOrigPK = tituloOriginalVO.getPrimaryKey();
		BigDecimal tituloOrigNuFin = tituloOriginalVO.asBigDecimal("NUFIN");

		Iterator ite = titulosParcelados.iterator();

		DynamicVO primeiraParcelaVO = (DynamicVO) ite.next();

		String entityName = "RateioRecDesp";
		Boolean rateioPorVeiculo = ((Boolean) MGECoreParameter.getParameter("mge.usar.rateio.por.veiculo")).booleanValue();
		if (rateioPorVeiculo) {
			entityName = "RateioVeiculo";
		}

		// The cloned rateio is removed from the first installment so that copying it does not
		// replace the original title's apportionment. RATEADO follows whether the original already
		// has one.
		primeiraParcelaVO.setProperty(entityName, null);
		if ((tituloOriginalVO.getProperty(entityName) != null) && (!tituloOriginalVO.asCollection(entityName).isEmpty())) {
			primeiraParcelaVO.setProperty("RATEADO", "S");
		}

		// Copying overwrites the original's fields, so the saved key and NUFIN are put back before
		// the entity is updated.
		ValueObjectManager.getSingleton().copyValueObject(primeiraParcelaVO, tituloOriginalVO);
		tituloOriginalVO.setPrimaryKey(tituloOrigPK);
		tituloOriginalVO.setProperty("NUFIN", tituloOrigNuFin);

		if (dadosParcelamento.isRecalcularTaxaAdministradora()) {
			FinanceiroUtils.calculaTaxaTipoNegociacao(tituloOriginalVO);
		}

		persistentLocalEntity.setValueObject((EntityVO) tituloOriginalVO);
		// Copied back so that the first installment in the caller's collection reflects what was
		// stored, including any recalculated fee.
		ValueObjectManager.getSingleton().copyValueObject(tituloOriginalVO, primeiraParcelaVO);

		while (ite.hasNext()) {
			DynamicVO parcela = (DynamicVO) ite.next();

			EntityFacadeFactory.getDWFFacade().createEntity("Financeiro", (EntityVO) parcela);
		}
	}

	/**
	 * Rejects mixing a title whose commission originates in the financial module with titles whose
	 * sales document has commission still to be paid. The first loop stops at the first
	 * financial-origin commission it finds, and the second loop checks every title's NUNOTA.
	 */
	public static void validaComissao(JdbcWrapper jdbcWrapper, Collection vos) throws Exception, SQLException {

		new StringBuffer();
		BigDecimal nufin = BigDecimal.ZERO;
		boolean temFinan = false;

		// Verifica se algum título possui comissão com origem no financeiro.
		Iterator ite = vos.iterator();
		while (ite.hasNext()) {
			NativeSql nativeSql = new NativeSql(jdbcWrapper);
			nufin = ((DynamicVO) ite.next()).asBigDecimal("NUFIN");
			nativeSql.appendSql(" SELECT 1 FROM TGFCOM COM");
			nativeSql.appendSql(" WHERE COM.NUFINORIG = :NUFINORIG");
			nativeSql.appendSql(" AND COM.NUNOTAORIG = 0");
			nativeSql.setNamedParameter("NUFINORIG", nufin);
			ResultSet rset = nativeSql.executeQuery();
			if (rset.next()) {
				temFinan = true;
				break;
			}
		}

		// apenas se achou uma comissão com origem no financeiro...
		if (temFinan) {
			// Runs only after a financial-origin commission was found. The break above leaves that
			// title's NUFIN in nufin for the message.
			ite = vos.iterator();
			while (ite.hasNext()) {
				NativeSql nativeSql = new NativeSql(jdbcWrapper);
				BigDecimal nunota = ((DynamicVO) ite.next()).asBigDecimal("NUNOTA");
				nativeSql.appendSql(" SELECT NUFIN FROM TGFCOM COM");
				nativeSql.appendSql(" WHERE COM.NUNOTAORIG = :NUNOTAORIG");
				nativeSql.appendSql(" AND COM.NUFIN = 0");
				nativeSql.setNamedParameter("NUNOTAORIG", nunota);
				ResultSet rset = nativeSql.executeQuery();
				if (rset.next()) {
					StringBuffer erro = new StringBuffer("O título ").append(nufin);
					erro.append(" tem sua comissão com origem no financeiro.\n");
					erro.append("Ele não pode ser renegociado junto com o título ").append(rset.getBigDecimal(1));
					erro.append(" , porque este possui comissão a ser paga com origem nas notas fiscais!");
					throw new Exception(erro.toString());
				}
			}
		}

	}

	/**
	 * Throws when at least one receivable and one payable among the titles both have rows in
	 * TGFIMF. The message lists every title that has such rows.
	 */
	public static void validaTitulosOutrosImpostos(JdbcWrapper jdbcWrapper, Collection vos) throws Exception, SQLException {
		NativeSql nativeSql = new NativeSql(jdbcWrapper);
		StringBuffer titComImp = new StringBuffer();
		boolean recTemImp = false;
		boolean despTemImp = false;

		Iterator ite = vos.iterator();
		while (ite.hasNext()) {
			DynamicVO finVO = (DynamicVO) ite.next();

			BigDecimal nufin = finVO.asBigDecimal("NUFIN");
			int recDesp = finVO.asInt("RECDESP");

			// One NativeSql is reused, so parameters and SQL text are cleared before each title's
			// query is built.
			nativeSql.cleanParameters();
			nativeSql.resetSqlBuf();
			nativeSql.appendSql("SELECT 1 FROM TGFIMF WHERE NUFIN = :NUFIN");
			nativeSql.setNamedParameter("NUFIN", nufin);

			ResultSet rset = nativeSql.executeQuery();
			if (rset.next()) {
				if (recTemImp == false && recDesp == 1)
					recTemImp = true;
				else if (despTemImp == false && recDesp == -1)
					despTemImp = true;

				// Pega os números dos títulos que possuem outros impostos vinculados.
				titComImp.append(nufin).append(", ");
			}
		}

		// Having other taxes on one side only is allowed. The substring drops the trailing ", "
		// from the list, which is non-empty whenever both flags are set.
		if (recTemImp == true && despTemImp == true) {
			StringBuffer erro = new StringBuffer("Não é possivel renegociar receitas com despesas que possuam outros impostos.\n");
			erro.append("Títulos: ").append(titComImp.substring(0, (titComImp.length() - 2)));
			throw new Exception(erro.toString());
		}
	}

	/**
	 * Blocks installments when the first requested title has a commission whose origin is the
	 * financial module, with NUNOTAORIG 0. Later titles in the request are not checked here.
	 */
	public static void verificaTitulo(JdbcWrapper jdbcWrapper, DadosParcelamento dadosParcelamento) throws Exception {

		NativeSql nativeSql = new NativeSql(jdbcWrapper);
		nativeSql.appendSql(" SELECT 1");
		nativeSql.appendSql(" FROM TGFCOM COM");
		nativeSql.appendSql(" WHERE COM.NUFINORIG = :NUFINORIG");
		nativeSql.appendSql(" AND COM.NUNOTAORIG = 0");
		nativeSql.setNamedParameter("NUFINORIG", dadosParcelamento.getTitulos().iterator().next());
		ResultSet rset = nativeSql.executeQuery();
		if (rset.next()) {
			throw new Exception("Não pode Parcelar este título porque existe comissão com origem no financeiro.");
		}

	}

}
