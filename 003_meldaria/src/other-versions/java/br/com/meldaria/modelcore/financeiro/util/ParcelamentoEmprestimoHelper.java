/*
 * Splits one or more financial titles into a set number of new installment titles, with an
 * optional down payment and a correction amount. parcelar loads the originals when asked and
 * copies the first one as a template for every installment. It gives each installment a due date
 * from montaVencimento, then hands the list to prepararParcelamento, which sums the originals and
 * writes value, interest and fine fields into each installment. preparaEntrada builds a separate
 * down-payment title from the same template. calculaCorrecao computes interest owed between the
 * base date and a title's due date. Every title built here is returned with NUFIN and primary key
 * cleared.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class ParcelamentoEmprestimoHelper {

	/**
	 * Sixty-four digits with HALF_UP lets the divide-by-30 daily rate terminate instead of
	 * throwing ArithmeticException on a non-terminating decimal.
	 */
	private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

	public static Collection parcelar(DadosParcelamento dadosParcelamento, Collection titulos) throws Exception {
		return parcelar(dadosParcelamento, titulos, true);
	}

	/**
	 * When persistent is true, titulos holds NUFIN keys and the VOs are reloaded sorted by RECDESP
	 * descending, then DTVENC. When false, titulos must already hold FinanceiroVO objects and is
	 * used in its own order. Either way the first element becomes the template.
	 */
	public static Collection parcelar(DadosParcelamento dadosParcelamento, Collection titulos, boolean persistent) throws Exception {
		EntityFacade dwfFacade = br.com.meldaria.modelcore.util.EntityFacadeFactory.getDWFFacade();
		Collection titulosOriginaisVO = titulos;
		if (persistent) {
			FinderWrapper find = new FinderWrapper("Financeiro", null, "this.NUFIN inCollection[0]", new Object[] { titulos });
			find.setOrderBy("Financeiro.RECDESP desc,Financeiro.DTVENC");
			titulosOriginaisVO = dwfFacade.findByDynamicFinderAsVO(find, FinanceiroVO.class);
		}

		if (titulosOriginaisVO.isEmpty())
			throw new MGEModelException("Os títulos selecionados não foram encontrados.");
		// A size mismatch means some requested keys returned no row, so the split would not cover
		// every selected title.
		if (titulosOriginaisVO.size() != titulos.size())
			throw new MGEModelException("Nem todos os títulos selecionados foram encontrados. Favor reaplicar o filtro.");

		FinanceiroVO tituloBaseVO = (FinanceiroVO)titulosOriginaisVO.iterator().next();

		//novos titulos
		Collection parcelados = new ArrayList();
		ValueObjectManager voManager = ValueObjectManager.getSingleton();
		// Both timestamps are taken once, so every installment of one call shares the same
		// negotiation and movement dates.
		Timestamp dtNegociacao = new Timestamp(TimeUtils.getToday());
		Timestamp dhMovimento = new Timestamp(System.currentTimeMillis());

		for (int i = 0; i < dadosParcelamento.getQtdParcelas(); i++) {
			FinanceiroVO tituloParcelado = (FinanceiroVO)dwfFacade.getDefaultValueObjectInstance("Financeiro", FinanceiroVO.class);
			voManager.copyValueObject(tituloBaseVO, tituloParcelado);
			//dados valores devem ser setados apos a copia do titulo base para nao serem copiados para o novo titulo
			tituloParcelado.setDHMOV(dhMovimento);
			tituloParcelado.setDTNEG(dtNegociacao);
			tituloParcelado.setDTVENC(montaVencimento(dadosParcelamento, i, tituloBaseVO));
			// Clearing NUFIN and the primary key makes each copy a new record rather than a clone
			// of the template's identity; DESDOBRAMENTO numbers them 1..n.
			tituloParcelado.setNUFIN(null);
			tituloParcelado.setDESDOBRAMENTO(String.valueOf(i + 1));
			((DynamicVO)tituloParcelado).setPrimaryKey(null);

			parcelados.add(tituloParcelado);
		}
		
		// Values are filled in list order, which matches the order of DESDOBRAMENTO, so the final
		// installment gets the rounding remainder.
		prepararParcelamento(parcelados, titulosOriginaisVO, dadosParcelamento);

		return parcelados;
	}

	/**
	 * Returns null when no down payment was requested, so callers must check. The first element of
	 * titulos is read directly, so titulos must hold FinanceiroVO objects, not keys.
	 */
	public static FinanceiroVO preparaEntrada(DadosParcelamento dadosParcelamento, Collection titulos) throws Exception {
		if (dadosParcelamento.getValorEntrada() == 0D)
			return null;

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		ValueObjectManager voManager = ValueObjectManager.getSingleton();

		FinanceiroVO tituloBaseVO = (FinanceiroVO)titulos.iterator().next();
		FinanceiroVO entradaVO = (FinanceiroVO)dwfFacade.getDefaultValueObjectInstance("Financeiro", FinanceiroVO.class);
		voManager.copyValueObject(tituloBaseVO, entradaVO);
		entradaVO.setNUFIN(null);
		((DynamicVO)entradaVO).setPrimaryKey(null);
		entradaVO.setVLRDESDOB(BigDecimal.valueOf(dadosParcelamento.getValorEntrada()));
		entradaVO.setHISTORICO("Entrada");
		// Interest and fine are zeroed so the down payment carries only its principal.
		entradaVO.setVLRJURO(BigDecimal.ZERO);
		entradaVO.setVLRJUROEMBUT(BigDecimal.ZERO);
		entradaVO.setVLRJURONEGOC(BigDecimal.ZERO);
		entradaVO.setVLRMULTA(BigDecimal.ZERO);
		entradaVO.setVLRMULTAEMBUT(BigDecimal.ZERO);

		return entradaVO;
	}

	/**
	 * The monthly rate percentage is turned into a daily rate, e.g. 3 gives 3/30/100 = 0.001. With
	 * 1000 over 10 days, type 1 (compound) gives 1000*(1.001^10-1) = 10.05 and type 4 (simple)
	 * gives 10.00. Type 2 runs a one-period Price payment on the compounded rate. Any other type
	 * and a negative day count yield zero.
	 */
	public static BigDecimal calculaCorrecao(DadosParcelamento dadosParcelamento, DynamicVO financeiroVO) {
		int diasCorrecao = TimeUtils.getDifference(dadosParcelamento.getDataBaseVencimento(), (Timestamp)financeiroVO.asTimestamp("DTVENC"));
		if (diasCorrecao < 0)
			return BigDecimal.ZERO;

		BigDecimal valorOriginal = (BigDecimal)financeiroVO.asBigDecimal("VLRDESDOB");
		BigDecimal txDiariaJurSimples = BigDecimal.valueOf(dadosParcelamento.getTaxaJuros()).divide(BigDecimal.valueOf(30L), MATH_CTX).divide(
		    BigDecimal.valueOf(100D), MATH_CTX);
		BigDecimal totalCorrigido = BigDecimal.ZERO;
		BigDecimal juros;
		
		switch (dadosParcelamento.getTipoParcelamento()) {
		    case 1:
			    // montante = x * (1 + taxa) ^ diasCorrecao;
			    totalCorrigido = valorOriginal.multiply(BigDecimal.ONE.add(txDiariaJurSimples).pow(diasCorrecao));
			    totalCorrigido = totalCorrigido.subtract(valorOriginal);
			    break;
		    case 2:
			    juros = BigDecimal.ONE.add(txDiariaJurSimples).pow(diasCorrecao).subtract(BigDecimal.ONE);
			    totalCorrigido = CalculoJuros.getValorPrestacaoSistemaPrice(valorOriginal, BigDecimal.ZERO, BigDecimal.ONE, juros);
			    totalCorrigido = totalCorrigido.subtract(valorOriginal);
			    break;
		    case 4:
			    //juros = saldo * taxa * prazo
			    //saldo é o valor presente, taxa é a txDiariaJurSimples, prazo é o dia de correcao
			    totalCorrigido = valorOriginal.multiply(txDiariaJurSimples).multiply(BigDecimal.valueOf(diasCorrecao), MATH_CTX); 
			    break;
		}

		// The result is rounded to cents only at the end, so the intermediate pow result keeps
		// full precision.
		return BigDecimalUtil.getRounded(totalCorrigido, 2);
	}

	/**
	 * Tax fields copied from the template are cleared because they belonged to the original title,
	 * not to the new installment.
	 */
	private static void limpaValoresImpostos(DynamicVO vo) {
		String[] properties = new String[] { "ALIQICMS", "BASEICMS", "VLRICMS", "VLRINSS", "VLRIRF", "VLRISS", "VLRVENDOR" };
		for (int i = 0; i < properties.length; i++) {
			vo.setProperty(properties[i], null);
		}
	}

	/**
	 * With no explicit base date, the base comes from the template's DTVENC (0), its DTNEG (1) or
	 * today (2). If the chosen field is null, baseDate stays 0, the epoch. A positive intervalo is
	 * a count of days and overrides the frequency.
	 */
	private static Timestamp montaVencimento(DadosParcelamento dadosParcelamento, int desdobramento, FinanceiroVO tituloBase) {
		Calendar cal = new GregorianCalendar();
		long baseDate = 0L;
		if (dadosParcelamento.getDataBaseVencimento() != null) {
			baseDate = TimeUtils.clearTime(dadosParcelamento.getDataBaseVencimento().getTime());
		} else {
			switch (dadosParcelamento.getTipoBaseVencimento()) {
			case 0:
				if (tituloBase.getDTVENC() != null)
					baseDate = tituloBase.getDTVENC().getTime();
				break;
			case 1:
				if (tituloBase.getDTNEG() != null)
					baseDate = tituloBase.getDTNEG().getTime();
				break;
			case 2:
				baseDate = TimeUtils.getToday();
				break;
			default:
				throw new IllegalArgumentException(new StringBuilder().append("Tipo de base de vencimento desconhecido: ").append(dadosParcelamento
				    .getTipoBaseVencimento()).toString());
			}
		}

		cal.setTimeInMillis(baseDate);
		// 5 = Calendar.DAY_OF_MONTH, 2 = Calendar.MONTH, 1 = Calendar.YEAR
		int fieldId = 5;
		int amount = 0;
		if (dadosParcelamento.getIntervalo() > 0) {
			amount = dadosParcelamento.getIntervalo();
		} else {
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
				fieldId = 2;
				amount = 1;
				break;
			case 6:
				fieldId = 2;
				amount = 2;
				break;
			case 7:
				fieldId = 2;
				amount = 3;
				break;
			case 8:
				fieldId = 2;
				amount = 4;
				break;
			case 9:
				fieldId = 2;
				amount = 6;
				break;
			case 10:
				fieldId = 1;
				amount = 1;
				break;
			default:
				throw new IllegalArgumentException(new StringBuilder().append("Tipo de frequência desconhecida: ").append(dadosParcelamento
				    .getTipoFrequencia()).toString());
			}
		}

		// Installment index i lands (i+1) steps after the base, so the first due date is one full
		// step away. Monthly from Jan 31: i=0 gives the last day of February, since Calendar
		// clamps the day, and i=1 gives Mar 31.
		cal.add(fieldId, amount * (desdobramento + 1));

		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Originals are weighted by RECDESP so titles of opposite sign offset each other. The net
	 * principal (absolute sum minus down payment) is split evenly, and interest and fine are built
	 * per installment under the option flags.
	 */
	private static void prepararParcelamento(Collection parcelas, Collection titulosOriginais, DadosParcelamento dadosParcelamento)
	    throws Exception {
		double somaValores = 0D;
		double totalJurosAteData = 0D;
		double totalMultaAteData = 0D;
		FinanceiroVO tituloVO = null;
		for (Iterator ite = titulosOriginais.iterator(); ite.hasNext();) {

			tituloVO = (FinanceiroVO)ite.next();
			double valorDesdob = tituloVO.getVLRDESDOB().doubleValue();
			int recDesp = tituloVO.getRECDESP().intValue();
			if (dadosParcelamento.isCalcularJuros()) {
				totalJurosAteData += CalculoJuros.calculaJuros(tituloVO) * recDesp;
				totalMultaAteData += CalculoJuros.calculaMulta(tituloVO) * recDesp;
			}
			somaValores += (valorDesdob * recDesp);
		}

		// Rounding before the zero check treats sub-cent residues from double arithmetic as zero.
		if (BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(somaValores), 2).doubleValue() == 0D)
			throw new MGEModelException("Soma dos desdobramentos não pode ser zero.");

		// Accrued amounts may be negative when the net is negative, and installments always carry
		// positive charges.
		totalJurosAteData = Math.abs(totalJurosAteData);
		totalMultaAteData = Math.abs(totalMultaAteData);

		int qtdParcelas = dadosParcelamento.getQtdParcelas();
		double valorBase = BigDecimalUtil.getRoundedDouble(Math.abs(somaValores) - dadosParcelamento.getValorEntrada(), 2);
		double taxa = dadosParcelamento.getTaxaJuros() / 100D;

		double valorAmortizado = 0D;
		int iDesdob = 1;
		for (Iterator ite = parcelas.iterator(); ite.hasNext();) {
			FinanceiroVO parcelaVO = (FinanceiroVO)ite.next();

			//calculando valor da parcela
			double valorParcela;
			// Example: base 100 over 3 gives 33.33, 33.33, then 100 - 66.66 = 33.34 for the last,
			// so the parts add up exactly to the base.
			valorParcela = BigDecimalUtil.getRoundedDouble(valorBase / qtdParcelas, 2);
			if (iDesdob == qtdParcelas)
				valorParcela = BigDecimalUtil.getRoundedDouble((valorBase - valorAmortizado), 2);

			//valores de juros sem considerar juros anteriores.
			double valorJuro = 0;
			// Type 0 charges simple interest on the installment, type 1 compound over iDesdob
			// periods, type 2 the Price payment minus the straight share, and type 4 interest on
			// the still-unpaid balance. Type 3 charges no interest and sets the value to the
			// signed, unrounded sum.
			switch (dadosParcelamento.getTipoParcelamento()) {
			case 0:
				valorJuro = valorParcela * taxa;
				break;
			case 1:
				valorJuro = CalculoJuros.getJurosComposto(valorParcela, dadosParcelamento.getTaxaJuros(), iDesdob);
				break;
			case 2:
				valorJuro = CalculoJuros.getValorPrestacaoSistemaPrice(valorBase, qtdParcelas, dadosParcelamento.getTaxaJuros()) - valorParcela;
				break;
			case 3:
				valorParcela = somaValores;
				break;
			case 4:
				valorJuro = (valorBase - valorAmortizado) * taxa;
				break;
			default:
				throw new IllegalArgumentException(new StringBuilder().append("Tipo de parcelamento desconhecido: ").append(dadosParcelamento
				    .getTipoParcelamento()).toString());
			}
			// Only the principal share is accumulated, before interest or fine is added, so the
			// last installment's remainder covers principal alone.
			valorAmortizado += BigDecimalUtil.getRoundedDouble(valorParcela, 2);

			// adiciona os juros antes do parcelamento
			valorJuro += (totalJurosAteData / qtdParcelas);

			// calcula multa
			double valorMulta = (valorBase / qtdParcelas) * (dadosParcelamento.getTaxaMulta() / 100D);
			// The fine is the taxaMulta percentage of the straight share plus an equal part of the
			// originals' accrued fines.
			valorMulta += (totalMultaAteData / qtdParcelas);

			// adicionando juros na parcela
			double valorJuroEmbutido = 0D;
			if (dadosParcelamento.isJurosEmbutido()) {
				valorParcela += valorJuro;
				valorJuroEmbutido = valorJuro;
			}
			
			BigDecimal valorJuroNegociado = BigDecimal.ZERO;
			if (dadosParcelamento.isJurosNegoc()) {
				valorJuroNegociado = BigDecimal.valueOf(valorJuro);
			}

			// This must read valorJuro before it is zeroed below. It replaces the whole fine,
			// including the accrued-fine share.
			if (dadosParcelamento.isCobrarJurosComoMulta()) {
				valorMulta = valorJuro;
			}
			
			// Interest already embedded in the value or recorded as negotiated is not also kept as
			// separate interest.
			if (dadosParcelamento.isJurosEmbutido() || dadosParcelamento.isJurosNegoc()){
				valorJuro = 0D;
			}

			// adicionando multa na parcela
			double valorMultaEmbutido = 0D;
			// An embedded fine moves into the value and the separate fine becomes zero; TIPMULTA
			// is marked only when a positive fine was embedded.
			if (dadosParcelamento.isMultaEmbutido()) {
				if (valorMulta > 0) {
					parcelaVO.setTIPMULTA(String.valueOf(1));
				}
				valorParcela += valorMulta;
				valorMultaEmbutido = valorMulta;
				valorMulta = 0D;
			}
			
			parcelaVO.setTIPJURO(String.valueOf(1)); //sempre seta como incluso

			parcelaVO.setVLRDESDOB(BigDecimalUtil.getRounded(valorParcela, 2));
			parcelaVO.setVLRJURO(BigDecimalUtil.getRounded(valorJuro, 2));
			parcelaVO.setVLRJUROEMBUT(BigDecimalUtil.getRounded(valorJuroEmbutido, 2));
			parcelaVO.setVLRJURONEGOC(BigDecimalUtil.getRounded(valorJuroNegociado, 2));
			parcelaVO.setVLRMULTA(BigDecimalUtil.getRounded(valorMulta, 2));
			parcelaVO.setVLRMULTAEMBUT(BigDecimalUtil.getRounded(valorMultaEmbutido, 2));

			//setando historico
			if(dadosParcelamento.isParcelaNoHistorico())
				parcelaVO.setHISTORICO(new StringBuilder().append("Par. ").append(iDesdob).append("/").append(qtdParcelas).toString());
			
			// This runs last so any tax values copied from the template are cleared on every
			// installment.
			limpaValoresImpostos(parcelaVO);
			iDesdob++;
		}
	}
}
