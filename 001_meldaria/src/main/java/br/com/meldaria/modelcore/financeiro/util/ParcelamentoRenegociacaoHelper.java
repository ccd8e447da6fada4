/*
 * Splits one or more financial titles (receivables and payables) into a set of new installment
 * titles and persists the result, with checks that block some renegotiations.
 * montaDadosParcelamento turns the request XML into a DadosParcelamento. parcelar then totals the
 * originals through calcularImpostosJurosMultas and copies a template title once per installment,
 * spreading values, taxes, interest, fines and dates over the copies. confirmarParcelamentoTitulo
 * writes the first installment over the first original title and creates the others. The buildXML
 * methods return originals and installments as XML, and the valida and verifica methods run SQL
 * checks on commissions and other taxes.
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

import org.jdom.CDATA;
import org.jdom.Element;

public class ParcelamentoRenegociacaoHelper {

	/**
	 * Precision for the BigDecimal divisions in calculaCorrecao: 64 significant digits with
	 * HALF_UP rounding, so the daily rate keeps enough digits before pow is applied.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	/**
	 * Returns only the correction (the increase) on VLRDESDOB, not the corrected total, for the
	 * days from the base due date to the title's DTVENC. The monthly percentage is turned into a
	 * daily fraction by dividing by 30 and by 100. For example, 3% gives 0.001 a day. Parcelling
	 * types other than 1, 2 and 4 fall through the switch and return zero.
	 */
	public static BigDecimal calculaCorrecao(DadosParcelamento dadosParcelamento, DynamicVO financeiroVO) {
		// calcula quantidade de dias
		int diasCorrecao = TimeUtils.getDifference(dadosParcelamento.getDataBaseVencimento(), financeiroVO.asTimestamp("DTVENC"));

		// A negative day count returns zero correction, so no negative value is ever produced.
		if (diasCorrecao < 0) {
			return BigDecimal.ZERO;
		}

		BigDecimal valorOriginal = financeiroVO.asBigDecimal("VLRDESDOB");

		// valor da taxa diária considerando juros simples
		BigDecimal txDiariaJurSimples = BigDecimal.valueOf(dadosParcelamento.getTaxaJuros()).divide(BigDecimal.valueOf(30L), MATH_CTX).divide(BigDecimal.valueOf(100.0), MATH_CTX);
		BigDecimal totalCorrigido = BigDecimal.ZERO;

		switch (dadosParcelamento.getTipoParcelamento()) {
			case 1:
				// Compound growth: 1000 over 10 days at 0.001 a day is 1000 × 1.001^10 ≈ 1010.045.
				// Subtracting the original then leaves 10.05 after rounding.
				totalCorrigido = valorOriginal.multiply(BigDecimal.ONE.add(txDiariaJurSimples).pow(diasCorrecao));
				totalCorrigido = totalCorrigido.subtract(valorOriginal);
				break;

			case 2:
				// The daily factor is compounded over the whole period into one rate, and a
				// single-period Price instalment is taken at that rate. The original is then
				// subtracted to keep only the increase.
				BigDecimal juros = BigDecimal.ONE.add(txDiariaJurSimples).pow(diasCorrecao).subtract(BigDecimal.ONE);
				totalCorrigido = CalculoJuros.getValorPrestacaoSistemaPrice(valorOriginal, BigDecimal.ZERO, BigDecimal.ONE, juros);
				totalCorrigido = totalCorrigido.subtract(valorOriginal);
				break;

			case 4:
				// Simple interest: 1000 × 0.001 × 10 = 10.00.
				totalCorrigido = valorOriginal.multiply(txDiariaJurSimples).multiply(BigDecimal.valueOf(diasCorrecao), MATH_CTX);
				break;
		}

		// The result is rounded to two decimals whatever branch produced it.
		return BigDecimalUtil.getRounded(totalCorrigido, 2);
	}

	@SuppressWarnings("rawtypes")
	public static Collection<DynamicVO> parcelar(DadosParcelamento dadosParcelamento) throws Exception {
		// Passing null makes parcelar load the titles from dadosParcelamento.getTitulos() and base
		// the total on the first one found.
		return parcelar(dadosParcelamento, null);
	}

	@SuppressWarnings( { "cast", "unchecked", "rawtypes" })
	public static Collection<DynamicVO> parcelar(DadosParcelamento dadosParcelamento, Collection titulosOriginais) throws Exception {
		// The cast unboxes the parameter, so that parameter must be set, or a NullPointerException
		// is thrown. When it is on, VLRVARCAMBIAL is carried into the installments. When it is
		// off, that field is cleared.
		boolean usaMeldariaCivil = (boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");		
		boolean permiteRenegParceiroDif = MGECoreParameter.getParameterAsBoolean("usa.parceiro.diferente.renegociacao");
		boolean permiteMultiplasEmpresasReneg = MGECoreParameter.getParameterAsBoolean("fin.multi.empresa.reneg.titulos");		
		boolean paramConsiderarQtdParcelasNoCalcJuroSimples = MGECoreParameter.getParameterAsBoolean("mgefin.considera.qtd.parcelas.calc.juro.simples");

		boolean calculouPriceComJuroMultaDesconto = false;		
		BigDecimal vlrDesdobTotal = null;
		BigDecimal recDespDestino = null;

		if (titulosOriginais == null) {
			// The titles are ordered by RECDESP descending and then by DTVENC. The first element,
			// which becomes the template and the source of the total, is therefore a receivable
			// with the earliest due date when one exists.
			FinderWrapper find = new FinderWrapper("Financeiro", null, "this.NUFIN inCollection[0]", new Object[] { dadosParcelamento.getTitulos() });
			find.setOrderBy("Financeiro.RECDESP desc,Financeiro.DTVENC");
			titulosOriginais = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(find);

			// o valor total parte do primeiro título encontrado
			if (!titulosOriginais.isEmpty()) {
				DynamicVO tituloVO = (DynamicVO) titulosOriginais.iterator().next();
				// Net value of the first title: VLRDESDOB minus VLRDESC. Exchange variation,
				// interest and fine are added only when their flags allow. For example, 1000 − 50,
				// with TIPJURO "1" and VLRJURO 20, gives 970.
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
				
				// The sign of the new titles follows this first title.
				recDespDestino = tituloVO.asBigDecimal("RECDESP");
				// The template's amounts are zeroed before the totals are computed. It is
				// therefore copied into every installment without its old values, and its own juro
				// and multa are computed from zero. Its value is not lost: vlrDesdobTotal already
				// holds it and replaces the accumulated total below.
				limparCampos(tituloVO);
			}
		}

		// Fires both when the lookup finds nothing and when the caller passes an empty collection.
		// Every step below assumes at least one title.
		if (titulosOriginais.isEmpty()) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00937", new MGEModelException("Os títulos selecionados não foram encontrados!"));
		}
		
		int qtdParcelas = dadosParcelamento.getQtdParcelas();
		// Rates arrive as percentages and become fractions here: 2.0 becomes 0.02.
		double taxaJuro = dadosParcelamento.getTaxaJuros() / 100;
		double taxaMulta = dadosParcelamento.getTaxaMulta() / 100;

		double vlrTotalDesdob = 0;
		double vlrParcelaBase = 0;
		double vlrDescontoCalc = 0D;
		double vlrMultaCalc = 0D;
		double vlrJuroCalc = 0D;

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

		double vlrJuroSomadoBasePrice = 0D;
		double vlrMultaSomadoBasePrice = 0D;
		double vlrDescontoSomadoBasePrice = 0D;

		int desdobInicial = dadosParcelamento.getDesdobramentoInicial();
		// Last installment number used in the history text when numbering starts above 1. For
		// example, start 3 with 2 installments gives 4.
		int qtdParcelasDesdobInicial = (desdobInicial + qtdParcelas - 1);

		ImpostoJuroMulta impostoJuroMulta = calcularImpostosJurosMultas(dadosParcelamento, titulosOriginais, dadosParcelamento.isCalcularJuros());
		if (vlrDesdobTotal != null) {
			// When the titles were loaded here, the total is the first title's net value rather
			// than the sum built by calcularImpostosJurosMultas.
			impostoJuroMulta.vlrTotalDesdob = vlrDesdobTotal.doubleValue();
		}

		// Subtrai da qtdParcelas quantidade de parcelas para o valor da entrada
		if (dadosParcelamento.getValorEntrada() > 0) {			
			qtdParcelas -= 1;
			// A negative total means the payables outweigh the receivables. Obligatory interest
			// and fine are then subtracted, which widens the magnitude, and the down payment is
			// added back. For example, −1000 with interest 20 and entry 100 gives −920. A positive
			// total mirrors this: 1000 + 20 − 100 = 920.
			if (impostoJuroMulta.vlrTotalDesdob < 0) {
				vlrTotalDesdob = impostoJuroMulta.vlrTotalDesdob - impostoJuroMulta.vlrTotalJuroObrig - impostoJuroMulta.vlrTotalMultaObrig
						+ dadosParcelamento.getValorEntrada();
			} else {
				vlrTotalDesdob = impostoJuroMulta.vlrTotalDesdob + impostoJuroMulta.vlrTotalJuroObrig + impostoJuroMulta.vlrTotalMultaObrig
						- dadosParcelamento.getValorEntrada();
			}
		} else {
			if (impostoJuroMulta.vlrTotalDesdob < 0) {
				vlrTotalDesdob = impostoJuroMulta.vlrTotalDesdob - impostoJuroMulta.vlrTotalJuroObrig - impostoJuroMulta.vlrTotalMultaObrig;
			} else {
				vlrTotalDesdob = impostoJuroMulta.vlrTotalDesdob + impostoJuroMulta.vlrTotalJuroObrig + impostoJuroMulta.vlrTotalMultaObrig;
			}
		}

		if (impostoJuroMulta.vlrTotalDesdob < 0) {
			// The base installment is the magnitude of the total net of the down payment, without
			// obligatory interest, divided by the remaining count. For example, 1000 with entry
			// 100 and 4 installments gives 900 / 3 = 300.00. That interest is added later per
			// installment.
			vlrParcelaBase = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalDesdob + dadosParcelamento.getValorEntrada()) / qtdParcelas, 2);
		} else {
			vlrParcelaBase = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalDesdob - dadosParcelamento.getValorEntrada()) / qtdParcelas, 2);
		}

		// Each per-installment share is rounded to cents. The last installment later absorbs the
		// rounding difference for the embedded and negotiated amounts.
		vlrJuroObrigParcela = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalJuroObrig) / qtdParcelas, 2);
		vlrMultaObrigParcela = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalMultaObrig) / qtdParcelas, 2);

		vlrJuroEmbut = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalJuroEmbut) / qtdParcelas, 2);
		vlrMultaEmbut = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalMultaEmbut) / qtdParcelas, 2);

		vlrTaxaAdm = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalTaxaAdm) / qtdParcelas, 2);
		vlrDespCart = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalDespCart) / qtdParcelas, 2);

		// Mode 1 spreads the totals of fine, discount and interest evenly, for example 90 over 3
		// as 30.00 each. Mode 2 puts the full totals on every installment. Mode 0 adds nothing and
		// only checks that the Price option is compatible.
		if (dadosParcelamento.getTipoCalcDescMulta() == 1) {

			vlrMultaCalc = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalMulta / qtdParcelas), 2);
			vlrDescontoCalc = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalDesc / qtdParcelas), 2);

			vlrJuroCalc = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalJuro / qtdParcelas), 2);

		} else if (dadosParcelamento.getTipoCalcDescMulta() == 2) {

			vlrMultaCalc = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalMulta), 2);
			vlrDescontoCalc = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalDesc), 2);

			vlrJuroCalc = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalJuro), 2);

		} else if (dadosParcelamento.getTipoCalcDescMulta() == 0) {

			if (dadosParcelamento.getTipoParcelamento() == 2) {
				if (dadosParcelamento.isPriceJurMulDesc()) {
					// With tipo 2 and mode 0, the Price-with-interest-fine-discount option is
					// rejected.
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00938", new Exception(
							"Não é possível parcelar combinando as opções:\n\n'<b>Parcelar considerando juros, multas e descontos?'</b>\n(Popup Parcelamento)\n\n<b>'Zerar descontos, multas e juros?'</b>\n(Outras opções->Preferências)"));
				}
			}
		}

		double somaVlrIrf = 0;
		double somaVlrInss = 0;
		double somaVlrIss = 0;

		// Tax shares per installment. The last installment later takes total minus what was
		// assigned, so rounding never changes the total.
		double vlrIrf = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalIrf / qtdParcelas), 2);
		double vlrInss = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalInss / qtdParcelas), 2);
		double vlrIss = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalIss / qtdParcelas), 2);

		// Only when the caller supplied the titles: the destination sign comes from the value
		// weighted by RECDESP. For example, receivable 500 (1) and payable 800 (−1) give −300, so
		// the new titles are payables (−1). Zero also gives −1.
		if(recDespDestino == null) {
			double valorBase = 0;
			for( Object tituloOriginalVO : titulosOriginais) {
				valorBase += ((DynamicVO) tituloOriginalVO).asDouble("VLRDESDOB") * ((DynamicVO) tituloOriginalVO).asDouble("RECDESP");
			}
			recDespDestino = valorBase > 0 ? BigDecimal.ONE : BigDecimal.ONE.negate();
		}
		ValueObjectManager voManager = ValueObjectManager.getSingleton();
		// The first title is the template copied into each installment, so its partner, rateio and
		// other fields carry over.
		DynamicVO tituloOriginalVO = (DynamicVO) titulosOriginais.iterator().next();

		// lista de campos não copiados

		List<String> fieldsToClear = new ArrayList<String>();
		// These fields are set to null in every copy, while the fields in fieldsToReset are set to
		// zero.
		fieldsToClear.add("BASEICMS");
		fieldsToClear.add("VLRICMS");
		fieldsToClear.add("VLRISS");
		fieldsToClear.add("NUFIN");
		fieldsToClear.add("NOSSONUM");
		fieldsToClear.add("ABATIMENTO");
		fieldsToClear.add("ABATIMENTOCAN");
		fieldsToClear.add("NUCHQ");
		
		// Ao renegociar mais de um título e flag "mge.fin.mantem.data.entsai.renegociacoes" estiver "S" (Trazer a data de Entrada/Saída da nota original) manter a maior data;

		if (MGECoreParameter.getParameterAsBoolean("mge.fin.mantem.data.entsai.renegociacoes")) {

			// Every title, the template included, must have a DTENTSAI in the same month and year
			// as the running latest date. The latest one is written back into the template so all
			// installments carry it. A null date in a later title, once a date is known, is
			// rejected as a different competence.
			Timestamp dtEntSaiMaior = (Timestamp) tituloOriginalVO.asTimestamp("DTENTSAI");

			for( Object titulo : titulosOriginais) {
				DynamicVO tituloVO = (DynamicVO) titulo;

				Timestamp dtEntSai = tituloVO.asTimestamp("DTENTSAI");

				if(dtEntSaiMaior == null) {
					dtEntSaiMaior = dtEntSai;
				}
				else {
					Calendar calendarEntSaiMaior = Calendar.getInstance();
					calendarEntSaiMaior.setTimeInMillis(dtEntSaiMaior.getTime());

					Calendar calendarEntSai = Calendar.getInstance();

					if(dtEntSai != null) {
						calendarEntSai.setTimeInMillis(dtEntSai.getTime());
					}

					// The month and the year are compared separately, so 15/03 and 28/03 of the
					// same year pass, while 31/03 against 01/04 throws.
					if(dtEntSai == null || !(calendarEntSai.get(Calendar.MONTH) == calendarEntSaiMaior.get(Calendar.MONTH) && calendarEntSai.get(Calendar.YEAR) == calendarEntSaiMaior.get(Calendar.YEAR))) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00939", new Exception("Não é Permitido renegociação com títulos de competências (Mês/Ano) diferentes."));
					}

					if(dtEntSaiMaior != null && dtEntSaiMaior.before(dtEntSai)) {
						dtEntSaiMaior = dtEntSai;
					}
				}
			}
			tituloOriginalVO.setProperty("DTENTSAI", dtEntSaiMaior);
		}

		if (usaMeldariaCivil) {
			vlrTotalCambial = impostoJuroMulta.vlrTotalCambial;
			// The exchange-variation share per installment. The last installment takes the
			// remainder, as with taxes.
			vlrParcelaCambial = BigDecimalUtil.getRoundedDouble(Math.abs(vlrTotalCambial / qtdParcelas), 2);
		} else {
			fieldsToClear.add("VLRVARCAMBIAL");
		}

		// NUNOTA is kept in the copies only when the request asks to keep it.
		if (!dadosParcelamento.isManterNunota()) {
			fieldsToClear.add("NUNOTA");
		}

		String[] fieldsToReset = { "ALIQICMS", "VLRINSS", "VLRVENDOR" };

		Timestamp hoje = new Timestamp(TimeUtils.getToday());

		Collection<DynamicVO> parcelados = new ArrayList<DynamicVO>();

		Collection rateiosOriginal = null;
		
		// Unboxing requires this parameter to be set. It picks which rateio collection is used
		// here, in the loop and in confirmarParcelamentoTitulo.
		Boolean rateioPorVeiculo = ((Boolean) MGECoreParameter.getParameter("mge.usar.rateio.por.veiculo")).booleanValue();

		if (dadosParcelamento.isCopiarRateioParcelas()) {
			// When rateio by vehicle is on, the RateioVeiculo collection replaces RateioRecDesp.
			// The chosen one is stripped of keys once and then cloned for each installment.
			rateiosOriginal = tituloOriginalVO.asCollection("RateioRecDesp");
			if (rateioPorVeiculo) {
				rateiosOriginal = tituloOriginalVO.asCollection("RateioVeiculo");
			}
			inicializarRateioOriginalVO(rateiosOriginal);
		}

		DynamicVO parceiroVO = tituloOriginalVO.asDymamicVO("Parceiro");

		// For every type except 3, partner rates override the request when PERCJURO is set and
		// Zerar Juro/Multa is off. The parcelling type is then switched to 0 (simple) when TIPJURO
		// is "S", and to 1 (compound) otherwise. This changes the case taken in the switch below.
		if (dadosParcelamento.getTipoParcelamento() != 3) {			

			if (parceiroVO.asBigDecimal("PERCJURO") != null && !dadosParcelamento.isZerarJuroMulta()) {

				dadosParcelamento.setTaxaJuros(parceiroVO.asDouble("PERCJURO"));
				taxaJuro = dadosParcelamento.getTaxaJuros() / 100;

				dadosParcelamento.setTaxaMulta(parceiroVO.asDouble("PERCMULTA"));
				taxaMulta = dadosParcelamento.getTaxaMulta() / 100;

				dadosParcelamento.setTipoParcelamento("S".equals(parceiroVO.asString("TIPJURO")) ? 0 : 1);
			}
		}

		// gera as parcelas negociadas
		for (int iDesdob = 1; iDesdob <= dadosParcelamento.getQtdParcelas(); iDesdob++) {
			// A fresh default VO per installment keeps copies independent. The template's values
			// are copied into it before the per-installment fields are overwritten.
			DynamicVO tituloParceladoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("Financeiro");
			// copia os dados do título original para a parcela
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

			// Every installment except the last receives the rounded share. A down-payment
			// installment receives zero taxes and adds nothing to the running sums.
			if (iDesdob < dadosParcelamento.getQtdParcelas()) {
				if (iDesdob == 1 && dadosParcelamento.getValorEntrada() > 0) {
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
				// The last installment closes the total. For example, IRF 100.00 over 3
				// installments gives 33.33, 33.33 and 33.34.
				tituloParceladoVO.setProperty("VLRIRF", BigDecimalUtil.getRounded(impostoJuroMulta.vlrTotalIrf - somaVlrIrf, 2));
				tituloParceladoVO.setProperty("VLRINSS", BigDecimalUtil.getRounded(impostoJuroMulta.vlrTotalInss - somaVlrInss, 2));
				tituloParceladoVO.setProperty("VLRISS", BigDecimalUtil.getRounded(impostoJuroMulta.vlrTotalIss - somaVlrIss, 2));
			}

			if (usaMeldariaCivil) {
				if (iDesdob < dadosParcelamento.getQtdParcelas()) {
					tituloParceladoVO.setProperty("VLRVARCAMBIAL", BigDecimal.valueOf(vlrParcelaCambial));
					vlrSomaParcelaCambial += vlrParcelaCambial;
				}
				else {
					tituloParceladoVO.setProperty("VLRVARCAMBIAL", BigDecimal.valueOf(vlrTotalCambial - vlrSomaParcelaCambial));
				}
			}

			// Ajusta o rateio para a nova parcela
			if (rateiosOriginal != null && !rateiosOriginal.isEmpty()) {
				@SuppressWarnings("rawtypes")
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

			double vlrJuro = 0; // calculado a partir do vlrParcela
			double vlrMulta = 0; // calculado a partir do vlrParcela

			// Calcula o vencimento da parcela
			Timestamp dtVenc = montaVencimento(dadosParcelamento, iDesdob, tituloOriginalVO);
			
			// The due date is adjusted by FeriadoUtil before it is used both as DTNEG (type 4) and
			// as DTVENC, so the two stay equal.
			dtVenc = FeriadoUtil.vencimentoParaSegunda(dtVenc, tituloParceladoVO.asBigDecimalOrZero("CODPARC"), false);

			// Negotiation-date base: 2 uses today, 4 uses the installment's due date, and 0 keeps
			// the original DTNEG. Any other value stops the whole parcelling.
			if (dadosParcelamento.getTipoBaseNegociacao() == 2) {
				tituloParceladoVO.setProperty("DTNEG", hoje);
			} else if (dadosParcelamento.getTipoBaseNegociacao() == 4) {
				tituloParceladoVO.setProperty("DTNEG", dtVenc);
			} else if (dadosParcelamento.getTipoBaseNegociacao() == 0) {
				tituloParceladoVO.setProperty("DTNEG", tituloOriginalVO.asTimestamp("DTNEG"));
			} else {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00940",
						new IllegalStateException("Base de data da negociação desconhecido: " + dadosParcelamento.getTipoBaseNegociacao()));
			}

			double vlrEntradaAcimaVlrOriginalTitulo = 0;
			// The down-payment installment is worth exactly the entry value. It carries no
			// embedded, negotiated or card amounts, and no interest or fine is computed for it.
			if (iDesdob == 1 && dadosParcelamento.getValorEntrada() > 0D) {
				vlrParcela = dadosParcelamento.getValorEntrada();
				tituloParceladoVO.setProperty("VLRJUROEMBUT", BigDecimal.ZERO);
				tituloParceladoVO.setProperty("VLRMULTAEMBUT", BigDecimal.ZERO);
				tituloParceladoVO.setProperty("VLRJURONEGOC", BigDecimal.ZERO);
				tituloParceladoVO.setProperty("VLRMULTANEGOC", BigDecimal.ZERO);
				tituloParceladoVO.setProperty("CARTAODESC", BigDecimal.ZERO);
				tituloParceladoVO.setProperty("DESPCART", BigDecimal.ZERO);
			} else {
				// The rounding difference goes to the first installment (tipo diferença 0) or the
				// last (1). For example, 1000 over 3 gives base 333.33, and the chosen installment
				// gets 1000 − 333.33 × 2 = 333.34.
				if ((iDesdob == 1 && dadosParcelamento.getTipoDiferencaParcelamento() == 0) || (iDesdob == dadosParcelamento.getQtdParcelas() && dadosParcelamento.getTipoDiferencaParcelamento() == 1)) {
					double vlrParcelaAgora = vlrParcelaBase * (qtdParcelas - 1);

					if (vlrTotalDesdob < 0D) {
						vlrParcela = (Math.abs(impostoJuroMulta.vlrTotalDesdob + dadosParcelamento.getValorEntrada())) - vlrParcelaAgora;
					} else {
						vlrParcela = (impostoJuroMulta.vlrTotalDesdob - dadosParcelamento.getValorEntrada()) - vlrParcelaAgora;
					}

					// When the entry exceeds the value the difference installment would absorb,
					// that installment drops to zero. The excess is later subtracted from its
					// final value.
					if (vlrParcela < 0) {
						vlrEntradaAcimaVlrOriginalTitulo = -vlrParcela;
						vlrParcela = 0;
					}
				}

				switch (dadosParcelamento.getTipoParcelamento()) {
					case 0:
						
						// Simple interest on the installment: 300 × 0.02 = 6.00. With the quantity
						// parameter on, this is multiplied by the remaining count, so 3
						// installments give 18.00.
						if (paramConsiderarQtdParcelasNoCalcJuroSimples) {
							vlrJuro = vlrParcela * taxaJuro * qtdParcelas;
						}
						else {
							vlrJuro = vlrParcela * taxaJuro;
						}
					
						break;
					case 1:
						// Compound interest over n periods, where n is the installment number. It
						// is one less when there is a down payment or when the original title
						// counts as the entry, so the first financed installment then uses one
						// period fewer.
						vlrJuro = CalculoJuros.getJurosComposto(vlrParcela, dadosParcelamento.getTaxaJuros(),
								((dadosParcelamento.getValorEntrada() == 0D && !dadosParcelamento.isUsaTituloOriginalComoEntrada()) ? iDesdob : (iDesdob - 1)));
						break;
					case 2:
						// With a single remaining installment, Price reduces to compound interest
						// on one value. With the juro/multa/desconto option, that value is the
						// total magnitude plus interest and fine minus discount.
						if (qtdParcelas == 1) {
							if (dadosParcelamento.isPriceJurMulDesc()) {
								double vlrBase = Math.abs(vlrTotalDesdob);
								vlrBase += impostoJuroMulta.vlrTotalJuro + impostoJuroMulta.vlrTotalMulta - impostoJuroMulta.vlrTotalDesc;
								vlrJuro = CalculoJuros.getJurosComposto(vlrBase, dadosParcelamento.getTaxaJuros(),
										((dadosParcelamento.getValorEntrada() == 0D && !dadosParcelamento.isUsaTituloOriginalComoEntrada()) ? iDesdob : (iDesdob - 1)));
								calculouPriceComJuroMultaDesconto = true;
							} else {
								vlrJuro = CalculoJuros.getJurosComposto(vlrParcela, dadosParcelamento.getTaxaJuros(),
										((dadosParcelamento.getValorEntrada() == 0D && !dadosParcelamento.isUsaTituloOriginalComoEntrada()) ? iDesdob : (iDesdob - 1)));
							}
						} else {
							// With several installments, the interest is the Price instalment on
							// the signed total minus the base installment. The installment's share
							// of interest and fine, net of discount, is then taken out so it is
							// not counted twice. The obligatory interest share is then adjusted by
							// the total's sign.
							double vlrBase = vlrTotalDesdob;
							if (dadosParcelamento.isPriceJurMulDesc()) {
								vlrBase += impostoJuroMulta.vlrTotalJuro + impostoJuroMulta.vlrTotalMulta - impostoJuroMulta.vlrTotalDesc;
								calculouPriceComJuroMultaDesconto = true;
								if (iDesdob == dadosParcelamento.getQtdParcelas()) {
									// The last installment takes total minus the previous share
									// times the other installments. For example, interest 100 over
									// 3 gives 33.33 earlier and 33.34 last.
									vlrJuroSomadoBasePrice = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalJuro) - (vlrJuroSomadoBasePrice * (qtdParcelas - 1)), 2);
									vlrMultaSomadoBasePrice = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalMulta) - (vlrMultaSomadoBasePrice * (qtdParcelas - 1)), 2);
									vlrDescontoSomadoBasePrice = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalDesc) - (vlrDescontoSomadoBasePrice * (qtdParcelas - 1)), 2);
								}
								else {
									vlrJuroSomadoBasePrice = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalJuro / qtdParcelas), 2);
									vlrMultaSomadoBasePrice = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalMulta / qtdParcelas), 2);
									vlrDescontoSomadoBasePrice = BigDecimalUtil.getRoundedDouble(Math.abs(impostoJuroMulta.vlrTotalDesc / qtdParcelas), 2);
								}
							}
							vlrJuro = CalculoJuros.getValorPrestacaoSistemaPrice(vlrBase, qtdParcelas, dadosParcelamento.getTaxaJuros(), dadosParcelamento.isUsaTituloOriginalComoEntrada())
									- vlrParcela;

							vlrJuro -= (vlrJuroSomadoBasePrice + vlrMultaSomadoBasePrice - vlrDescontoSomadoBasePrice);

							if (impostoJuroMulta.vlrTotalDesdob < 0D) {
								vlrJuro += vlrJuroObrigParcela + vlrMultaObrigParcela;
							} else {
								vlrJuro -= (vlrJuroObrigParcela - vlrMultaObrigParcela);
							}
						}
						break;
					case 3:
						// Type 3 applies no interest, and each financed installment is worth the
						// whole total's magnitude.
						vlrParcela = Math.abs(vlrTotalDesdob);
						break;
					default:
						throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05613",
								new IllegalArgumentException("Tipo de parcelamento desconhecido: " + dadosParcelamento.getTipoParcelamento()));
				}

				if (taxaMulta > 0D) {
					// The fine is the rate applied to the installment before interest is added:
					// 300 × 0.02 = 6.00.
					vlrMulta = BigDecimalUtil.getRoundedDouble(vlrParcela * taxaMulta, 2);
				}

				// On the last installment, embedded and negotiated amounts become total minus the
				// per-installment value times the others. vlrJuroNeg and vlrMultaNegoc are zero
				// until here, so the last installment receives the whole negotiated totals.
				if (iDesdob == dadosParcelamento.getQtdParcelas()) {
					vlrJuroEmbut = BigDecimalUtil.getRoundedDouble(BigDecimalUtil.valueOf(Math.abs(impostoJuroMulta.vlrTotalJuroEmbut))
							.subtract(BigDecimalUtil.valueOf(vlrJuroEmbut).multiply(BigDecimalUtil.valueOf((qtdParcelas - 1))), BigDecimalUtil.MATH_CTX).doubleValue(), 2);
					vlrMultaEmbut = BigDecimalUtil.getRoundedDouble(BigDecimalUtil.valueOf(Math.abs(impostoJuroMulta.vlrTotalMultaEmbut))
							.subtract(BigDecimalUtil.valueOf(vlrMultaEmbut).multiply(BigDecimalUtil.valueOf((qtdParcelas - 1))), BigDecimalUtil.MATH_CTX).doubleValue(), 2);
					vlrJuroNeg = BigDecimalUtil.getRoundedDouble(BigDecimalUtil.valueOf(Math.abs(impostoJuroMulta.vlrTotalJuroNegoc))
							.subtract(BigDecimalUtil.valueOf(vlrJuroNeg).multiply(BigDecimalUtil.valueOf((qtdParcelas - 1))), BigDecimalUtil.MATH_CTX).doubleValue(), 2);
					vlrMultaNegoc = BigDecimalUtil.getRoundedDouble(BigDecimalUtil.valueOf(Math.abs(impostoJuroMulta.vlrTotalMultaNegoc))
							.subtract(BigDecimalUtil.valueOf(vlrMultaNegoc).multiply(BigDecimalUtil.valueOf((qtdParcelas - 1))), BigDecimalUtil.MATH_CTX).doubleValue(), 2);
				}

				tituloParceladoVO.setProperty("VLRJUROEMBUT", BigDecimal.valueOf(vlrJuroEmbut));
				tituloParceladoVO.setProperty("VLRMULTAEMBUT", BigDecimal.valueOf(vlrMultaEmbut));
				tituloParceladoVO.setProperty("VLRJURONEGOC", BigDecimal.valueOf(vlrJuroNeg));
				tituloParceladoVO.setProperty("VLRMULTANEGOC", BigDecimal.valueOf(vlrMultaNegoc));
				tituloParceladoVO.setProperty("CARTAODESC", BigDecimalUtil.getRounded(vlrTaxaAdm, 2));
				tituloParceladoVO.setProperty("DESPCART", BigDecimalUtil.getRounded(vlrDespCart, 2));

				// With this parameter on, obligatory interest is spread in proportion to the
				// installment's value. For example, 300 of 900 with 30 of interest gives 10.00.
				// The last installment takes 30 minus the sum so far.
				if (MGECoreParameter.getParameterAsBoolean("br.com.considera.juro.multa.neg.calculo.juro.mora")) {
					if (iDesdob == dadosParcelamento.getQtdParcelas()) {
						vlrJuroObrigParcela = BigDecimalUtil.getRoundedDouble(impostoJuroMulta.vlrTotalJuroObrig - vlrJurosSomados, 2);
					} else {
						vlrJuroObrigParcela = BigDecimalUtil.getRoundedDouble(((vlrParcela / impostoJuroMulta.vlrTotalDesdob) * impostoJuroMulta.vlrTotalJuroObrig), 2);
						vlrJurosSomados += vlrJuroObrigParcela;
					}
				}

				if (dadosParcelamento.getTipoParcelamento() != 3) {
					// Interest destination: embedded interest also raises the installment value,
					// negotiated interest is only recorded, and otherwise it goes to VLRJURO. The
					// embedded and negotiated fields set just above are overwritten here to add
					// this installment's interest.
					if (dadosParcelamento.isJurosEmbutido()) {
						double vlr = BigDecimalUtil.getRoundedDouble(vlrJuroEmbut + (vlrJuro + vlrJuroObrigParcela), 2);
						tituloParceladoVO.setProperty("VLRJUROEMBUT", BigDecimal.valueOf(vlr));
						vlrParcela += BigDecimalUtil.getRoundedDouble(vlrJuro + vlrJuroObrigParcela, 2);
					} else if (dadosParcelamento.isJurosNegoc()) {
						double vlr = BigDecimalUtil.getRoundedDouble(vlrJuroNeg + (vlrJuro + vlrJuroObrigParcela), 2);
						tituloParceladoVO.setProperty("VLRJURONEGOC", BigDecimal.valueOf(vlr));
					} else {
						double vlr = BigDecimalUtil.getRoundedDouble(vlrJuro + vlrJuroObrigParcela, 2);
						tituloParceladoVO.setProperty("VLRJURO", BigDecimal.valueOf(vlr));
					}

					// TIPMULTA becomes "1" whenever a fine rate or an obligatory fine share
					// exists. The fine then follows the same three destinations as interest.
					if (taxaMulta > 0D || vlrMultaObrigParcela > 0D) {
						tituloParceladoVO.setProperty("TIPMULTA", String.valueOf(1));
						if (dadosParcelamento.isMultaEmbutido()) {
							double vlr = BigDecimalUtil.getRoundedDouble((vlrMultaEmbut + vlrMulta + vlrMultaObrigParcela), 2);
							tituloParceladoVO.setProperty("VLRMULTAEMBUT", BigDecimal.valueOf(vlr));
							vlrParcela += BigDecimalUtil.getRoundedDouble(vlrMulta + vlrMultaObrigParcela, 2);
						} else if (dadosParcelamento.isMultaNegoc()) {
							double vlr = BigDecimalUtil.getRoundedDouble((vlrMultaNegoc + vlrMulta + vlrMultaObrigParcela), 2);
							tituloParceladoVO.setProperty("VLRMULTANEGOC", BigDecimal.valueOf(vlr));
						} else {
							double vlr = BigDecimalUtil.getRoundedDouble((vlrMulta + vlrMultaObrigParcela), 2);
							tituloParceladoVO.setProperty("VLRMULTA", BigDecimal.valueOf(vlr));
						}
					}
				}
			}
			// Uses the excess of the entry found in the difference step, so the sum of the
			// installments still matches the total.
			vlrParcela -= vlrEntradaAcimaVlrOriginalTitulo;
			// With the Price juro/multa/desconto option and mode 1, the shares computed for Price
			// replace the even shares from before the loop.
			if (calculouPriceComJuroMultaDesconto && dadosParcelamento.getTipoCalcDescMulta() == 1) {
				vlrMultaCalc = vlrMultaSomadoBasePrice;
				vlrJuroCalc = vlrJuroSomadoBasePrice;
				vlrDescontoCalc = vlrDescontoSomadoBasePrice;
			}
			// The spread fine, discount and interest are added to each installment except a down
			// payment. They accumulate on whatever the branches above already set.
			if (iDesdob != 1 || !(dadosParcelamento.getValorEntrada() > 0)) {
				tituloParceladoVO.setProperty("VLRMULTA", BigDecimalUtil.getRounded(tituloParceladoVO.asDouble("VLRMULTA") + vlrMultaCalc, 2));
				tituloParceladoVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(tituloParceladoVO.asDouble("VLRDESC") + vlrDescontoCalc, 2));
				tituloParceladoVO.setProperty("VLRJURO", BigDecimalUtil.getRounded(tituloParceladoVO.asDouble("VLRJURO") + vlrJuroCalc, 2));
			}

			if (dadosParcelamento.isParcelaNoHistorico()) {
				StringBuffer historico = new StringBuffer(StringUtils.getNullAsEmpty(tituloParceladoVO.asString("HISTORICO")));

				// When numbering starts above 1, the text uses the start counter before it is
				// incremented below. For example, start 3 with 2 installments gives "Par. 3/4" and
				// then "Par. 4/4". Otherwise it reads "Par. 2/5".
				if (desdobInicial > 1) {
					historico.append(" Par. ").append(desdobInicial).append('/').append(qtdParcelasDesdobInicial);
				} else {
					historico.append(" Par. ").append(iDesdob).append('/').append(dadosParcelamento.getQtdParcelas());
				}
				tituloParceladoVO.setProperty("HISTORICO", historico.toString());
			}
			
			if (desdobInicial > 1) {
				tituloParceladoVO.setProperty("DESDOBRAMENTO", String.valueOf(desdobInicial++));
			} else {
				tituloParceladoVO.setProperty("DESDOBRAMENTO", String.valueOf(iDesdob));
			}
			
			tituloParceladoVO.setProperty("DTVENC", dtVenc);
			tituloParceladoVO.setProperty("DHMOV", hoje);

			tituloParceladoVO.setProperty("TIPJURO", String.valueOf(1));
			if (usaMeldariaCivil && dadosParcelamento.isVarCambialJurosMulta()) {
				// The exchange variation is kept in its own field, so it is taken out of
				// VLRDESDOB.
				tituloParceladoVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrParcela, 2).subtract(tituloParceladoVO.asBigDecimalOrZero("VLRVARCAMBIAL")));
			} else {
				tituloParceladoVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrParcela, 2));
			}			
			tituloParceladoVO.setProperty("RECDESP", recDespDestino);
			// A null key makes each installment a new title when it is created.
			tituloParceladoVO.setPrimaryKey(null);

			// Partner and company are replaced only when their parameter allows it and the request
			// names a new value.
			if (permiteRenegParceiroDif && dadosParcelamento.getParceiroNovosTitulos() != null) {
				tituloParceladoVO.setProperty("CODPARC", dadosParcelamento.getParceiroNovosTitulos());
			}

			if (permiteMultiplasEmpresasReneg && dadosParcelamento.getEmpresaNovosTitulos() != null) {
				tituloParceladoVO.setProperty("CODEMP", dadosParcelamento.getEmpresaNovosTitulos());
			}

			// conta bancária padrão do usuário
			BigDecimal codContaPadrao = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.conta.padrao.financeiro", AuthenticationInfo.getCurrent().getUserID().intValue()));
			if (!(codContaPadrao.intValue() == 0)) {
				DynamicVO contaBcaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ContaBancaria", codContaPadrao);
				tituloParceladoVO.setProperty("CODCTABCOINT", codContaPadrao);
				if (contaBcaVO.getProperty("CODBCO") != null) {
					tituloParceladoVO.setProperty("CODBCO", contaBcaVO.asBigDecimal("CODBCO"));
				}
			}

			// A zero installment fails the whole parcelling. This can happen, for example, when an
			// entry covers all of the difference installment.
			if (BigDecimal.ZERO.compareTo(tituloParceladoVO.asBigDecimalOrZero("VLRDESDOB")) == 0) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00941", new IllegalStateException("Valor Desdobramento não pode ser zero."));
			}

			EntityDAO entityDAO = EntityFacadeFactory.getDWFFacade().getDAOInstance("Financeiro");
			
			String entityRateio;
			
			if (rateioPorVeiculo) {
				entityRateio = "RateioVeiculo";
			} else {
				entityRateio = "RateioRecDesp";
			}

			// The rateio reference is read before populate and set back afterwards, so the cloned
			// entries remain on the VO returned to the caller.
			Collection rateio = tituloParceladoVO.asCollection(entityRateio);
			
			// preserva o rateio da parcela durante o populate do VO
			entityDAO.populateDeattachedValueObject(tituloParceladoVO, null, true, false, false, false);
			tituloParceladoVO.setProperty(entityRateio, rateio);

			parcelados.add(tituloParceladoVO);
		}

		return parcelados;
	}

	@SuppressWarnings({ "rawtypes", "deprecation" })
	private static void inicializarRateioOriginalVO(Collection rateiosOriginal) throws Exception {
		DynamicVO ratVO;
		Iterator ite2 = rateiosOriginal.iterator();
			
		// remover informações principais do rateio
		while (ite2.hasNext()) {
			ratVO = (DynamicVO) ite2.next();
			ratVO.setPrimaryKey(null);
			ratVO.setProperty("NUFIN", null);
		}
	}

	// zera os valores do título usado como base das parcelas
	private static void limparCampos(DynamicVO tituloVO) {
		// The template is reused, so every amount listed here starts at zero in each installment
		// unless set again.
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
	 * Accumulator filled by calcularImpostosJurosMultas in a single pass over the titles.
	 * vlrTotalDesdob carries the RECDESP sign, while the other totals add the raw field values.
	 */
	private static class ImpostoJuroMulta {
		double vlrTotalDesc, vlrTotalDesdob, vlrTotalINSSDespesa, vlrTotalINSSRETIDODespesa, vlrTotalINSSRETIDOReceita, vlrTotalINSSReceita, vlrTotalIRFDespesa, vlrTotalIRFRETIDODespesa,
				vlrTotalIRFRETIDOReceita, vlrTotalIRFReceita, vlrTotalISSDespesa, vlrTotalISSRETIDODespesa, vlrTotalISSRETIDOReceita, vlrTotalISSReceita, vlrTotalJuro, vlrTotalJuroEmbut,
				vlrTotalJuroNegoc, vlrTotalJuroObrig, vlrTotalMulta, vlrTotalMultaEmbut, vlrTotalMultaNegoc, vlrTotalMultaObrig, vlrTotalTaxaAdm, vlrTotalCambial, vlrTotalDespCart, vlrTotalIrf, vlrTotalInss, vlrTotalIss;
	}

	/**
	 * Compounds the monthly rates returned by queTSICOT.sql for the currency into one factor,
	 * starting at 1. The loop stops at the first row whose month is before the due month. For
	 * example, rows of 0.5 and 1.0 give 1.005 × 1.01 = 1.01505, which is returned rounded to 1.02.
	 */
	public static double calcularFatorCorrecaoIGPM(BigDecimal codMoeda, Timestamp dtFim, Timestamp dtVenc) throws Exception {
		JdbcWrapper jdbc = null;
		double vlrIGPM = 1.0D;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queTSICOT = new NativeSql(jdbc);
			queTSICOT.loadSql(ParcelamentoRenegociacaoHelper.class, "queTSICOT.sql");

			SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
			// A fixed lower bound date bound as DATFIX, with DATFIM as the upper bound.
			Timestamp dtFix = new Timestamp(dtFormat.parse("01/01/2001").getTime());
			Timestamp dtVencRef = new Timestamp(TimeUtils.clear(dtVenc.getTime(), Calendar.DAY_OF_MONTH));

			queTSICOT.setNamedParameter("CODMOEDA", codMoeda);
			queTSICOT.setNamedParameter("DATFIX", dtFix);
			queTSICOT.setNamedParameter("DATFIM", dtFim);

			ResultSet rsQueTSICOT = queTSICOT.executeQuery();

			while (rsQueTSICOT.next()) {
				Timestamp dtMov = new Timestamp(TimeUtils.clear(rsQueTSICOT.getTimestamp("DTMOV").getTime(), Calendar.DAY_OF_MONTH));

				if (dtMov.before(dtVencRef))
					break;

				vlrIGPM = (vlrIGPM * (1 + (rsQueTSICOT.getDouble("COTACAO") / 100.0)));
			}

		} finally {
			// The session is closed even when the query or the parsing fails.
			JdbcWrapper.closeSession(jdbc);
		}

		return BigDecimalUtil.getRoundedDouble(vlrIGPM, 2);
	}

	@SuppressWarnings({ "unchecked", "cast" })
	private static ImpostoJuroMulta calcularImpostosJurosMultas(DadosParcelamento dadosParcelamento, Collection<DynamicVO> titulosOriginais, boolean calcularJuros) throws Exception {
		double percMulta = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("fin.percentual.multa")).doubleValue();
		boolean booRENEGTIPTIT = (Boolean) MGECoreParameter.getParameter("fin.calcula.multa.juros.tipo.titulo");
		boolean ehJuroSimples = (Boolean) MGEFinParameter.getParameter("calculo.juros.simples");

		// valor referente ao percentual diário de juros por atraso.
		double taxaDiariaJurosPorAtraso = BigDecimalUtil.getValueOrZero((BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso")).doubleValue();

		boolean usaMeldariaCivil = (boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");
		Boolean paramJUROSPCP = (Boolean) MGECoreParameter.getParameter("JUROSPCP");
		boolean booJUROSPCP = paramJUROSPCP != null ? paramJUROSPCP.booleanValue() : false;

		// se for PCP -- Não implementado
		if (dadosParcelamento.isUsaParamJUROSPCP() && booJUROSPCP) {
			throw (UnsupportedOperationException) SKError.registry(TSLevel.ERROR, "CORE_E00942",
					new UnsupportedOperationException("O uso do parâmetro 'JUROSPCP' ainda não foi implementado no MeldariaW."));
		}

		ParametrosJurosMensais params = new ParametrosJurosMensais();
		// Only parcelling type 0 asks for simple monthly interest. Any other type uses compound
		// interest.
		if (dadosParcelamento.getTipoParcelamento() == 0) {
			params.setTipoJuro(ParametrosJurosMensais.TipoJuro.SIMPLES);
		} else {
			params.setTipoJuro(ParametrosJurosMensais.TipoJuro.COMPOSTO);
		}
		params.setPercMulta(percMulta);

		ImpostoJuroMulta impostoJuroMulta = new ImpostoJuroMulta();

		// acumula os totais dos títulos originais
		for( DynamicVO tituloVO : titulosOriginais) {

			// usa as taxas do parceiro, se informadas e se não for para zerar juro/multa
			DynamicVO parceiroVO = tituloVO.asDymamicVO("Parceiro");

			if (parceiroVO.asBigDecimal("PERCJURO") != null && !dadosParcelamento.isZerarJuroMulta()) {
				
				taxaDiariaJurosPorAtraso = parceiroVO.asDouble("PERCJURO");
				percMulta = parceiroVO.asDouble("PERCMULTA");
				params.setPercMulta(percMulta);
				params.setTipoJuro("S".equals(parceiroVO.asString("TIPJURO")) ? ParametrosJurosMensais.TipoJuro.SIMPLES : ParametrosJurosMensais.TipoJuro.COMPOSTO);
			}

			CalculoJurosMensais calcJurosMes = new CalculoJurosMensais(params);
			int recDesp = tituloVO.asInt("RECDESP");

			// The base adds negotiated fine and interest to VLRDESDOB, and the exchange variation
			// only when both flags are on.
			double vlrDesdobNeg = tituloVO.asDouble("VLRDESDOB") + tituloVO.asDouble("VLRMULTANEGOC") + tituloVO.asDouble("VLRJURONEGOC");
			
			if (usaMeldariaCivil && dadosParcelamento.isVarCambialJurosMulta()) {
				vlrDesdobNeg += tituloVO.asDouble("VLRVARCAMBIAL");
			}			
			
			if(usaMeldariaCivil) {
				impostoJuroMulta.vlrTotalCambial += tituloVO.asDouble("VLRVARCAMBIAL");
			}

			calcJurosMes.setVlr(vlrDesdobNeg);
			int nuReneg = tituloVO.asInt("NURENEG");

			// A title with RECDESP 0 takes its sign from NURENEG. For example, NURENEG −5 gives
			// −1. RECDESP 0 with NURENEG 0 leaves the sign at 0, so that title adds nothing to
			// vlrTotalDesdob.
			if (nuReneg != 0) {
				if (recDesp == 0) // título renegociado: o sinal vem do NURENEG
					recDesp = nuReneg < 0 ? -1 : 1;
			}

			impostoJuroMulta.vlrTotalDesdob += vlrDesdobNeg * recDesp;
			impostoJuroMulta.vlrTotalTaxaAdm += tituloVO.asDouble("CARTAODESC");
			impostoJuroMulta.vlrTotalDespCart += tituloVO.asDouble("DESPCART");

			// Calcula juros
			Timestamp dtVencBase = dadosParcelamento.getTipoBaseVencimento() == 3 ? dadosParcelamento.getDataBaseVencimento() : new Timestamp(TimeUtils.getToday());

			// Calcula a quantidade de dias de atraso
			Timestamp dtVenc = tituloVO.asTimestamp("DTVENC");
			// Days overdue are measured up to the chosen base date (type 3) or up to today. A
			// title without a due date counts as not overdue.
			int diasAtraso = dtVenc != null ? TimeUtils.getDifference(dtVencBase, dtVenc, false) : 0;

			// se tem atraso e não foi usada a flag "Zerar Juro/Multa"
			if (diasAtraso > 0 && !dadosParcelamento.isZerarJuroMulta()) {
				BigDecimal codMoeda = tituloVO.asBigDecimalOrZero("CODMOEDA");
				// A title with a currency that is not of value type goes through the monthly
				// calculator. Its result becomes the obligatory interest and fine. This path is
				// skipped when the exchange-variation flag is on.
				if (codMoeda.intValue() != 0 && !ehMoedaTipoValor(codMoeda) && !usaMeldariaCivil) { // se possuir moeda

					calcJurosMes.eliminarNaoCtbz(tituloVO.asBigDecimal("NUFIN"), dtVencBase);
					calcJurosMes.checarDataPosterior(tituloVO.asBigDecimal("NUFIN"), dtVencBase);
					calcJurosMes.calcularMensal(tituloVO, dtVencBase);
					tituloVO.setProperty("VLRMULTA", BigDecimal.valueOf(calcJurosMes.getVlrMulta()));
					tituloVO.setProperty("VLRJURO", BigDecimal.valueOf(calcJurosMes.getVlrJuro()));
					calcJurosMes.incluirJurosMultasMensais();

					// para renegociacao
					impostoJuroMulta.vlrTotalJuroObrig += tituloVO.asDouble("VLRJURO");
					impostoJuroMulta.vlrTotalMultaObrig += tituloVO.asDouble("VLRMULTA");

				} else if (tituloVO.asInt("RECDESP") == 0 && nuReneg > 0 && booRENEGTIPTIT) {
					impostoJuroMulta.vlrTotalJuroObrig += tituloVO.asDouble("VLRJURO");

				} else if (tituloVO.asInt("RECDESP") == 1 && booRENEGTIPTIT) {
					double fatorCorrecaoIGPM = 1;

					// A currency on the type of title adds an index correction: the factor minus 1
					// times the value. For example, a factor of 1.02 on 1000 adds 20, which is
					// added to the interest base and later to VLRJURO.
					if (tituloVO.asInt("TipoTitulo.CODMOEDA") != 0) {
						fatorCorrecaoIGPM = calcularFatorCorrecaoIGPM(tituloVO.asBigDecimal("TipoTitulo.CODMOEDA"), dtVencBase, dtVenc);
					}

					double vlrIGPM = ((fatorCorrecaoIGPM - 1) * tituloVO.asDouble("VLRDESDOB"));

					double baseJuros = tituloVO.asDouble("VLRDESDOB") + vlrIGPM;
					if (usaMeldariaCivil && dadosParcelamento.isVarCambialJurosMulta()) {
						baseJuros += tituloVO.asDouble("VLRVARCAMBIAL");
					}

					double taxaJuros = 0.0D;
					// When the type of title has no rate, the daily parameter rate is used. When
					// it has one, the monthly rate is divided by 30: 3% becomes 0.1 a day.
					if (tituloVO.asDouble("TipoTitulo.PERCJUROS") == 0.0D) {
						taxaJuros = taxaDiariaJurosPorAtraso;
					} else {
						taxaJuros = tituloVO.asDouble("TipoTitulo.PERCJUROS") / 30.0D;
					}

					if (ehJuroSimples) {
						// Simple interest: 10 days × 0.1 × 1020 / 100 = 10.20.
						double value = BigDecimalUtil.getRoundedDouble((diasAtraso * taxaJuros * baseJuros) / 100.0D, 2);
						tituloVO.setProperty("VLRJURO", BigDecimal.valueOf(value));
					} else {
						double value = BigDecimalUtil.getRoundedDouble((Math.pow(1.0D + taxaJuros / 100.0D, diasAtraso) * baseJuros - baseJuros) * 100.0D / 100.0D, 2);
						tituloVO.setProperty("VLRJURO", BigDecimal.valueOf(value));
					}

					tituloVO.setProperty("VLRJURO", BigDecimal.valueOf(tituloVO.asDouble("VLRJURO") + vlrIGPM));
					impostoJuroMulta.vlrTotalJuroObrig += tituloVO.asDouble("VLRJURO");

					double baseMulta = tituloVO.asDouble("VLRDESDOB");
					if (usaMeldariaCivil && dadosParcelamento.isVarCambialJurosMulta()) {
						baseMulta += tituloVO.asDouble("VLRVARCAMBIAL");
					}
					
					double taxaMulta = 0.0D;
					if (tituloVO.asDouble("TipoTitulo.PERCMULTA") == 0.0D) {
						taxaMulta = percMulta;
					} else {
						taxaMulta = tituloVO.asDouble("TipoTitulo.PERCMULTA");
					}
					// The fine base excludes the index correction. With 2%, a base of 1000 gives
					// 20.00.
					tituloVO.setProperty("VLRMULTA", BigDecimal.valueOf(BigDecimalUtil.getRoundedDouble((taxaMulta / 100.0D) * baseMulta, 2)));
					impostoJuroMulta.vlrTotalMultaObrig += tituloVO.asDouble("VLRMULTA");
					
				} else if (calcularJuros && ehTituloDeReceita(tituloVO)) {
					
					// Receivables in the general case use the daily rate on VLRDESDOB. Negotiated
					// amounts are included only with the parameter, and the exchange variation
					// only with both flags.
					double valorBaseCalculoJuroObrigatorio = tituloVO.asDouble("VLRDESDOB");

					if (MGECoreParameter.getParameterAsBoolean("br.com.considera.juro.multa.neg.calculo.juro.mora")) {
						valorBaseCalculoJuroObrigatorio += tituloVO.asDouble("VLRJURONEGOC") + tituloVO.asDouble("VLRMULTANEGOC");
					}
					
					if (usaMeldariaCivil && dadosParcelamento.isVarCambialJurosMulta()) {
						valorBaseCalculoJuroObrigatorio += tituloVO.asDouble("VLRVARCAMBIAL");
					}
					
					if (ehJuroSimples) {
						// sem juros compostos
						double valorJuroObrigatorio = valorBaseCalculoJuroObrigatorio * ((diasAtraso * taxaDiariaJurosPorAtraso) / 100.0D);
						impostoJuroMulta.vlrTotalJuroObrig += BigDecimalUtil.getRoundedDouble(valorJuroObrigatorio, 2);
						
					} else {
						// juros compostos
						double valorJuroObrigatorio = Math.pow((1.0D + taxaDiariaJurosPorAtraso / 100.0D), diasAtraso) * valorBaseCalculoJuroObrigatorio - valorBaseCalculoJuroObrigatorio;
						impostoJuroMulta.vlrTotalJuroObrig += BigDecimalUtil.getRoundedDouble(valorJuroObrigatorio, 2);
						
					}

					// The fine is computed in this branch only when the request flag is set, and
					// it overwrites VLRMULTA on the title.
					if (dadosParcelamento.isConsiderarEntradaCalcJuroMulta()) {
						double taxaMulta = 0.0D;
						if (tituloVO.asDouble("TipoTitulo.PERCMULTA") == 0.0D) {
							taxaMulta = percMulta;
						} else {
							taxaMulta = tituloVO.asDouble("TipoTitulo.PERCMULTA");
						}
						tituloVO.setProperty("VLRMULTA", BigDecimal.valueOf(BigDecimalUtil.getRoundedDouble((taxaMulta / 100.0D) * valorBaseCalculoJuroObrigatorio, 2)));
						impostoJuroMulta.vlrTotalMultaObrig += tituloVO.asDouble("VLRMULTA");
					}
				}
			}

			// These totals read the fields after any rewrite above, so recalculated interest and
			// fine are the ones summed.
			impostoJuroMulta.vlrTotalJuro += tituloVO.asDouble("VLRJURO");
			impostoJuroMulta.vlrTotalMulta += tituloVO.asDouble("VLRMULTA");
			impostoJuroMulta.vlrTotalJuroEmbut += tituloVO.asDouble("VLRJUROEMBUT");
			impostoJuroMulta.vlrTotalMultaEmbut += tituloVO.asDouble("VLRMULTAEMBUT");
			impostoJuroMulta.vlrTotalIrf += tituloVO.asDouble("VLRIRF");
			impostoJuroMulta.vlrTotalInss += tituloVO.asDouble("VLRINSS");
			impostoJuroMulta.vlrTotalIss += tituloVO.asDouble("VLRISS");

			// Taxes are split by sign and by the retained flag. A title with sign 0 enters none of
			// these buckets, though it is still counted in the general tax totals.
			if (recDesp == 1) {

				if ("S".equals(tituloVO.asString("INSSRETIDO"))) {
					impostoJuroMulta.vlrTotalINSSRETIDOReceita += tituloVO.asDouble("VLRINSS");
				} else {
					impostoJuroMulta.vlrTotalINSSReceita += tituloVO.asDouble("VLRINSS");
				}

				if ("S".equals(tituloVO.asString("ISSRETIDO"))) {
					impostoJuroMulta.vlrTotalISSRETIDOReceita += tituloVO.asDouble("VLRISS");
				} else {
					impostoJuroMulta.vlrTotalISSReceita += tituloVO.asDouble("VLRISS");
				}

				if ("S".equals(tituloVO.asString("IRFRETIDO"))) {
					impostoJuroMulta.vlrTotalIRFRETIDOReceita += tituloVO.asDouble("VLRIRF");
				} else {
					impostoJuroMulta.vlrTotalIRFReceita += tituloVO.asDouble("VLRIRF");
				}

			} else if (recDesp == -1) {
				if ("S".equals(tituloVO.asString("INSSRETIDO"))) {
					impostoJuroMulta.vlrTotalINSSRETIDODespesa += tituloVO.asDouble("VLRINSS");
				} else {
					impostoJuroMulta.vlrTotalINSSDespesa += tituloVO.asDouble("VLRINSS");
				}

				if ("S".equals(tituloVO.asString("ISSRETIDO"))) {
					impostoJuroMulta.vlrTotalISSRETIDODespesa += tituloVO.asDouble("VLRISS");
				} else {
					impostoJuroMulta.vlrTotalISSDespesa += tituloVO.asDouble("VLRISS");
				}

				if ("S".equals(tituloVO.asString("IRFRETIDO"))) {
					impostoJuroMulta.vlrTotalIRFRETIDODespesa += tituloVO.asDouble("VLRIRF");
				} else {
					impostoJuroMulta.vlrTotalIRFDespesa += tituloVO.asDouble("VLRIRF");
				}
			}

			impostoJuroMulta.vlrTotalDesc += tituloVO.asDouble("VLRDESC");
		}
		return impostoJuroMulta;
	}

	private static boolean ehTituloDeReceita(DynamicVO tituloVO) {
		// True for RECDESP 1, or for RECDESP 0 with a positive NURENEG. A renegotiated title with
		// a negative NURENEG is not a receivable here.
		return (tituloVO.asInt("RECDESP") == 0 && tituloVO.asInt("NURENEG") > 0) || (tituloVO.asInt("RECDESP") == 1);
	}

	private static boolean ehMoedaTipoValor(BigDecimal codMoeda) throws Exception {
		// The currency must exist, since its TIPMOEDA is read directly.
		DynamicVO moedaVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Moeda", codMoeda);
		return "V".equals(moedaVO.asString("TIPMOEDA"));
	}

	/**
	 * Due date of installment number desdobramento. An explicit base date wins and has its time
	 * cleared. Otherwise the base is DTVENC (0), DTNEG (1) or today (2). Type 0 or 1 without that
	 * date leaves the base at 0 milliseconds.
	 */
	private static Timestamp montaVencimento(DadosParcelamento dadosParcelamento, int desdobramento, DynamicVO tituloOriginal) {

		Calendar cal = new GregorianCalendar();

		long baseDate = 0;

		if (dadosParcelamento.getDataBaseVencimento() != null) {
			baseDate = TimeUtils.clearTime(dadosParcelamento.getDataBaseVencimento().getTime());
		} else {
			switch (dadosParcelamento.getTipoBaseVencimento()) {
				case 0:
					if (tituloOriginal.getProperty("DTVENC") != null) {						
						baseDate = tituloOriginal.asTimestamp("DTVENC").getTime();
					}
					break;
				case 1:					

					if (tituloOriginal.getProperty("DTNEG") != null) {
						baseDate = tituloOriginal.asTimestamp("DTNEG").getTime();
					}
					break;
				case 2:
					baseDate = TimeUtils.getToday();
					break;
				default:
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05614",
							new IllegalArgumentException("Tipo de base de vencimento desconhecido: " + dadosParcelamento.getTipoBaseVencimento() + "!"));
			}
		}
		// With a down payment, the first installment falls on the base date itself and the rest
		// are shifted back one step.
		if (dadosParcelamento.isComEntrada()) {
			desdobramento--;
		}

		cal.setTimeInMillis(baseDate);
		int fieldId = Calendar.DAY_OF_MONTH;
		int amount = 0;

		// A positive interval always means days and overrides the frequency. Frequency 11 requires
		// it.
		if (dadosParcelamento.getIntervalo() > 0) {
			amount = dadosParcelamento.getIntervalo();
		} else {
			if (dadosParcelamento.getTipoFrequencia() == 11) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05585",
						new IllegalArgumentException("O Intervalo de dias deve ser informado se a Frequência é personalizada."));
			}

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
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05615",
							new IllegalArgumentException("Tipo de frequência desconhecida: " + dadosParcelamento.getTipoFrequencia() + "!"));
			}
		}

		// Calendar.add clamps to the end of the month. With a monthly frequency and a base of
		// 31/01, installment 1 falls on the last day of February.
		cal.add(fieldId, amount * desdobramento);

		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Wraps each original title in an "originais" element holding only NUFIN, VLRJURO and
	 * VLRMULTA.
	 */
	public static org.jdom.Element buildXMLTitulosOriginais(Collection titulosOriginais) {
		Element recordsElem = new Element("originais");

		String fieldsToConvert = new String("NUFIN,VLRJURO,VLRMULTA");

		DynamicVO tituloOrig;
		Iterator ite = titulosOriginais.iterator();
		while (ite.hasNext()) {
			tituloOrig = (DynamicVO) ite.next();
			recordsElem.addContent(ValueObjectManager.getSingleton().buildElementFromValueObject(tituloOrig, fieldsToConvert));
		}

		return recordsElem;
	}

	/**
	 * Wraps each installment in a "parcelados" element with the fields listed below. Presentation
	 * values of partner, company, account and bank are added as CDATA.
	 */
	public static org.jdom.Element buildXMLTitulosParcelados(Collection titulosParcelados) {
		Element recordsElem = new Element("parcelados");

		String fieldsToConvert = new String("DHMOV,DTNEG,DTVENC,NUFIN,DESDOBRAMENTO,TIPMULTA,TIPJURO,VLRDESDOB,VLRJURO,VLRJUROEMBUT,VLRJURONEGOC,VLRMULTA,VLRMULTAEMBUT,VLRMULTANEGOC"
				+ ",HISTORICO,ALIQICMS,BASEICMS,VLRICMS,VLRINSS,VLRIRF,VLRISS,VLRVENDOR,VLRVARCAMBIAL,CARTAODESC,VLRDESC,CODPARC,CODEMP,DTENTSAI,DESPCART,NOSSONUM,RECDESP" + "," +"ABATIMENTO,ABATIMENTOCAN");

		DynamicVO tituloParcelado;
		Iterator ite = titulosParcelados.iterator();
		while (ite.hasNext()) {
			tituloParcelado = (DynamicVO) ite.next();

			Element row = ValueObjectManager.getSingleton().buildElementFromValueObject(tituloParcelado, fieldsToConvert);

			try {
				// The presentation field names are looked up again for every row. Any failure in
				// these lookups or reads is reported as one IllegalStateException.
				String parceiroPresField = DataDictionaryUtils.getPresentationField(EntityFacadeFactory.getDWFFacade(), "Parceiro");
				String empresaPresField = DataDictionaryUtils.getPresentationField(EntityFacadeFactory.getDWFFacade(), "Empresa");
				String contaPresField = DataDictionaryUtils.getPresentationField(EntityFacadeFactory.getDWFFacade(), "ContaBancaria");
				String bancoPresField = DataDictionaryUtils.getPresentationField(EntityFacadeFactory.getDWFFacade(), "Banco");

				row.addContent(new Element("Parceiro_NOMEPARC").setContent(new CDATA(tituloParcelado.asString("Parceiro" + "." + parceiroPresField))));
				row.addContent(new Element("Empresa_NOMEFANTASIA").setContent(new CDATA(tituloParcelado.asString("Empresa" + "." + empresaPresField))));
				row.addContent(new Element("ContaBancaria_DESCRICAO").setContent(new CDATA(tituloParcelado.asString("ContaBancaria" + "." + contaPresField))));
				row.addContent(new Element("Banco_NOMEBCO").setContent(new CDATA(tituloParcelado.asString("Banco" + "." + bancoPresField))));
			} catch (Exception e) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00943",
						new IllegalStateException("Falha ao carregar descrições das entidades Parceiro ou Empresa."));
			}

			recordsElem.addContent(row);
		}

		return recordsElem;
	}

	/**
	 * Parses the request element into a DadosParcelamento. Required attributes and children fail
	 * through XMLUtils when missing. Optional flags are true only when the value is exactly "S".
	 */
	public static DadosParcelamento montaDadosParcelamento(Element parcelElem) throws Exception {

		DadosParcelamento dadosParcelamento = new DadosParcelamento();

		dadosParcelamento.setSave("S".equals(XMLUtils.getAttributeAsString(parcelElem, "save")));
		dadosParcelamento.setCopiarRateioParcelas("S".equals(XMLUtils.getAttributeAsString(parcelElem, "cpyrat")));

		// Com entrada ou não
		final boolean isComEntrada = "S".equals(StringUtils.getEmptyAsNull(XMLUtils.getAttributeAsString(parcelElem, "chkComEntrada")));

		// Quantidade de parcelas
		int qtdParcelas = XMLUtils.getRequiredAttributeAsBigDecimal(parcelElem, "nroparcel").intValue();

		// Zero installments are rejected. Counts of 100 or more are also validated by
		// ComercialUtils. Negative counts pass this check.
		if (qtdParcelas == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00944", new Exception("Quantidade de parcelas deve ser diferente de zero!"));
		} else if (qtdParcelas >= 100) {
			ComercialUtils.validarTamanhoDesdobramento(EntityFacadeFactory.getDWFFacade(), qtdParcelas);
		}
		dadosParcelamento.setQtdParcelas(qtdParcelas);

		// Taxa juro e multa, não necessariamente preenchidas
		dadosParcelamento.setTaxaJuros(BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(parcelElem, "txjur")).doubleValue());
		dadosParcelamento.setTaxaMulta(BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(parcelElem, "txmul")).doubleValue());

		dadosParcelamento.setParcelaNoHistorico("S".equals(StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parcelElem, "hist"))));
		dadosParcelamento.setCalcularJuros("S".equals(StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parcelElem, "calc"))));
		dadosParcelamento.setTipoCalcDescMulta(XMLUtils.getRequiredAttributeAsBigDecimal(parcelElem, "calcDesc").intValue());

		// Tipo do parcelamento (tipo de juros)
		dadosParcelamento.setTipoParcelamento(XMLUtils.getRequiredAttributeAsBigDecimal(parcelElem, "tip").intValue());
		// The same "jur" and "mul" codes set two flags: 1 means embedded and 3 means negotiated.
		// Any other value sets neither, and parcelar then writes plain VLRJURO and VLRMULTA.
		dadosParcelamento.setJurosEmbutido(XMLUtils.getRequiredAttributeAsBigDecimal(parcelElem, "jur").intValue() == 1);
		dadosParcelamento.setMultaEmbutido(XMLUtils.getRequiredAttributeAsBigDecimal(parcelElem, "mul").intValue() == 1);
		dadosParcelamento.setJurosNegoc(XMLUtils.getRequiredAttributeAsBigDecimal(parcelElem, "jur").intValue() == 3);
		dadosParcelamento.setMultaNegoc(XMLUtils.getRequiredAttributeAsBigDecimal(parcelElem, "mul").intValue() == 3);

		dadosParcelamento.setUsaParamJUROSPCP("S".equals(StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(parcelElem, "usaParamJUROSPCP"))));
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

		if(desdobInicial != null) {
			dadosParcelamento.setDesdobramentoInicial(desdobInicial.intValue());
		}

		// Valor de entrada

		Element entElem = parcelElem.getChild("ent");
		// Without the "ent" child there is no entry value and comEntrada stays off, even when
		// chkComEntrada is "S".
		if (entElem != null) {

			double valorEntrada = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(entElem, "value")).doubleValue();
			dadosParcelamento.setValorEntrada(valorEntrada);

			if (isComEntrada) {
				dadosParcelamento.setComEntrada(true);
				// "With entry" and a value of 0 make the original title count as the entry.
				// parcelar then uses one period fewer in compound interest.
				if (valorEntrada == 0D) {
					// caso a entrada seja 0, considerar o título original como entrada
					dadosParcelamento.setUsaTituloOriginalComoEntrada(true);
				}
			}
		}

		// Tipo de frequencia (padrão, dias, meses, etc)
		Element freqElem = XMLUtils.getRequiredChild(parcelElem, "freq");
		int tipoParcelamento = XMLUtils.getRequiredAttributeAsBigDecimal(freqElem, "value").intValue();
		dadosParcelamento.setTipoFrequencia(tipoParcelamento);

		// Frequencies 0 to 10 are fixed steps. Any other code, including 11, reads the "dias"
		// attribute as the interval.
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
				break;
		}

		// Base de data de vencimento os primeiros títulos
		Element vencElem = XMLUtils.getRequiredChild(parcelElem, "venc");
		int tipoVencimento = XMLUtils.getRequiredAttributeAsBigDecimal(vencElem, "value").intValue();
		dadosParcelamento.setTipoBaseVencimento(tipoVencimento);

		// Types 0 and 1 leave the base date null, so montaVencimento uses the original's DTVENC or
		// DTNEG. Type 3 reads the "nova" timestamp.
		switch (tipoVencimento) {
			case 0:
				break;
			case 1:
				break;
			case 2:
				dadosParcelamento.setDataBaseVencimento(new Timestamp(TimeUtils.getToday()));
				break;
			case 3:
				dadosParcelamento.setDataBaseVencimento(XMLUtils.getRequiredAttributeAsTimestamp(vencElem, "nova"));
				break;
			default:
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05616",
						new IllegalArgumentException("Tipo de Base de Vencimento inválida: " + tipoVencimento));
		}

		// Base da data de negociação dos primeiros títulos
		Element negocElem = XMLUtils.getRequiredChild(parcelElem, "negoc");
		// Not range-checked here. parcelar accepts only 0, 2 and 4.
		int tipoNegociacao = XMLUtils.getRequiredAttributeAsBigDecimal(negocElem, "value").intValue();
		dadosParcelamento.setTipoBaseNegociacao(tipoNegociacao);

		// Lista de títulos
		Element titulosElem = XMLUtils.getRequiredChild(parcelElem, "tits");

		// NUFIN list separated by commas. StringTokenizer skips empty tokens, so "1,,2" yields two
		// titles.
		StringTokenizer nufis = new StringTokenizer(XMLUtils.getRequiredAttributeAsString(titulosElem, "nufins"), ",");
		while (nufis.hasMoreTokens()) {
			BigDecimal nufin = BigDecimalUtil.valueOf(nufis.nextToken());
			dadosParcelamento.addTitulo(nufin);
		}
		return dadosParcelamento;
	}

	@SuppressWarnings({ "rawtypes", "unchecked", "deprecation" })
	public static void confirmarParcelamentoTitulo(DadosParcelamento dadosParcelamento, Collection titulosParcelados) throws Exception {

		// preparar primeiro título original para atualizar
		PersistentLocalEntity persistentLocalEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Financeiro", dadosParcelamento.getTitulos().iterator().next());
		DynamicVO tituloOriginalVO = (DynamicVO) persistentLocalEntity.getValueObject();
		Object tituloOrigPK = tituloOriginalVO.getPrimaryKey();
		BigDecimal tituloOrigNuFin = tituloOriginalVO.asBigDecimal("NUFIN");

		// preparar outros títulos para inserir
		Iterator ite = titulosParcelados.iterator();
		DynamicVO parcelaVO;

		DynamicVO primeiraParcelaVO = (DynamicVO) ite.next();
		String entityName = "RateioRecDesp"; 
		
		Boolean rateioPorVeiculo = ((Boolean) MGECoreParameter.getParameter("mge.usar.rateio.por.veiculo")).booleanValue();
		
		if (rateioPorVeiculo) {
			entityName = "RateioVeiculo";
		}		

		// Retira os rateios da parcela da memória
		primeiraParcelaVO.setProperty(entityName, null);
		
		if (tituloOriginalVO.getProperty(entityName) != null && !tituloOriginalVO.asCollection(entityName).isEmpty()) {
			primeiraParcelaVO.setProperty("RATEADO", "S");
		}
		
		ValueObjectManager.getSingleton().copyValueObject(primeiraParcelaVO, tituloOriginalVO);

		// devolve a pk original para permitir atualização
		tituloOriginalVO.setPrimaryKey(tituloOrigPK);
		tituloOriginalVO.setProperty("NUFIN", tituloOrigNuFin);

		if (dadosParcelamento.isRecalcularTaxaAdministradora()) {
			// With this flag, the card fee is recalculated on the merged VO before it is saved.
			FinanceiroUtils.calculaTaxaTipoNegociacao(tituloOriginalVO);
		}

		persistentLocalEntity.setValueObject((EntityVO) tituloOriginalVO);

		// Copies the saved values, including NUFIN, back into the first installment, so the
		// caller's collection reflects the record that was written.
		ValueObjectManager.getSingleton().copyValueObject(tituloOriginalVO, primeiraParcelaVO);
		// parcelas seguintes são criadas do zero
		while (ite.hasNext()) {
			parcelaVO = (DynamicVO) ite.next();
			EntityFacadeFactory.getDWFFacade().createEntity("Financeiro", (EntityVO) parcelaVO);
		}
	}

	/**
	 * Two passes. The first finds a title with commission originating in the financial module
	 * (NUFINORIG, NUNOTAORIG = 0). Only if one exists does the second look for any title whose
	 * NUNOTA has commission originating from invoices (NUFIN = 0). Finding both throws. The
	 * message names the title found in the first pass, because the loop stops there.
	 */
	public static void validaComissao(JdbcWrapper jdbcWrapper, Collection vos) throws Exception, SQLException {
		NativeSql nativeSql;
		ResultSet rset;
		StringBuffer erro = new StringBuffer();
		BigDecimal nufin = BigDecimal.ZERO;

		boolean temFinan = false;

		Iterator ite = vos.iterator();
		while (ite.hasNext()) {
			nativeSql = new NativeSql(jdbcWrapper);
			nufin = ((DynamicVO) ite.next()).asBigDecimal("NUFIN");

			nativeSql.appendSql(" SELECT 1 FROM TGFCOM COM");
			nativeSql.appendSql(" WHERE COM.NUFINORIG = :NUFINORIG");
			nativeSql.appendSql(" AND COM.NUNOTAORIG = 0");

			nativeSql.setNamedParameter("NUFINORIG", nufin);

			rset = nativeSql.executeQuery();

			if (rset.next()) {
				temFinan = true;
				break;
			}
		}

		if (temFinan) {
			Iterator ite1 = vos.iterator();
			while (ite1.hasNext()) {
				nativeSql = new NativeSql(jdbcWrapper);
				BigDecimal nunota = ((DynamicVO) ite1.next()).asBigDecimal("NUNOTA");

				nativeSql.appendSql(" SELECT NUFIN FROM TGFCOM COM");
				nativeSql.appendSql(" WHERE COM.NUNOTAORIG = :NUNOTAORIG");
				nativeSql.appendSql(" AND COM.NUFIN = 0");

				nativeSql.setNamedParameter("NUNOTAORIG", nunota);

				rset = nativeSql.executeQuery();

				if (rset.next()) {
					erro.append("O título ").append(nufin);
					erro.append(" tem sua comissão com origem no financeiro.\n");
					erro.append("Ele não pode ser renegociado junto com o título ").append(rset.getBigDecimal(1));
					erro.append(" , porque este possui comissão a ser paga com origem nas notas fiscais!");

					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00945", new Exception(erro.toString()));
				}
			}
		}
	}
	
	/**
	 * Throws only when at least one receivable (1) and one payable (−1) both have TGFIMF records.
	 * All titles with records are listed. For example, titles 10 and 20 give "Títulos: 10, 20"
	 * after the trailing separator is cut.
	 */
	public static void validaTitulosOutrosImpostos(JdbcWrapper jdbcWrapper, Collection vos) throws Exception, SQLException {
		NativeSql nativeSql = new NativeSql(jdbcWrapper);
		ResultSet rset;
		StringBuffer erro;
		StringBuffer titComImp;

		boolean recTemImp = false;		
		boolean despTemImp = false; 

		titComImp = new StringBuffer();
		for(Object obj : vos) {
			DynamicVO finVO = (DynamicVO) obj;
			BigDecimal nufin = finVO.asBigDecimal("NUFIN");
			int recDesp = finVO.asInt("RECDESP");
			// One NativeSql is reused, so parameters and SQL text are reset before each title.
			nativeSql.cleanParameters();
			nativeSql.resetSqlBuf();
			nativeSql.appendSql("SELECT 1 FROM TGFIMF WHERE NUFIN = :NUFIN");
			nativeSql.setNamedParameter("NUFIN", nufin);
			rset = nativeSql.executeQuery();
			if(rset.next()) {
				if (!recTemImp && recDesp == 1) {
					recTemImp = true;
				} else if  (!despTemImp && recDesp == -1) {
					despTemImp = true;
				}
				titComImp.append(nufin).append(", ");
			}
		}
		
		if(recTemImp && despTemImp) {
			erro = new StringBuffer("Não é possivel renegociar receitas com despesas que possuam outros impostos.\n");
			erro.append("Títulos: ").append(titComImp.substring(0, titComImp.length() - 2));
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00946", new Exception(erro.toString()));
		}
	}
	
	/**
	 * Blocks parcelling when the first requested title has commission originating in the financial
	 * module. Other titles in the request are not checked here.
	 */
	public static void verificaTitulo(JdbcWrapper jdbcWrapper, DadosParcelamento dadosParcelamento) throws Exception {
		NativeSql nativeSql = new NativeSql(jdbcWrapper);
		ResultSet rset;

		nativeSql.appendSql(" SELECT 1");
		nativeSql.appendSql(" FROM TGFCOM COM");
		nativeSql.appendSql(" WHERE COM.NUFINORIG = :NUFINORIG");
		nativeSql.appendSql(" AND COM.NUNOTAORIG = 0");

		nativeSql.setNamedParameter("NUFINORIG", dadosParcelamento.getTitulos().iterator().next());

		rset = nativeSql.executeQuery();

		if (rset.next()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00947", new Exception("Não pode Parcelar este título porque existe comissão com origem no financeiro."));
		}
	}
	
}
