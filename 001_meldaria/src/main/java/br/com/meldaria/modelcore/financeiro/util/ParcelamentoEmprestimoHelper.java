/*
 * Turns a group of financial titles into a new series of installment records built in memory.
 * parcelar loads the titles by key, or takes them as given, and copies the first one once per
 * installment. It sets the movement and negotiation dates, a due date from montaVencimento, a null
 * key and a sequence number on each copy. prepararParcelamento then splits the signed total,
 * interest and fine over the copies. preparaEntrada builds a separate down-payment record from the
 * first title, and calculaCorrecao computes a correction amount for one title. The only shared
 * state is the constant MathContext.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

public class ParcelamentoEmprestimoHelper
{
  /**
   * 64-digit HALF_UP context for the divisions in calculaCorrecao; without a MathContext, a
   * non-terminating quotient such as 1/30 would make BigDecimal.divide throw ArithmeticException.
   */
  private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

  public static Collection parcelar(DadosParcelamento dadosParcelamento, Collection titulos) throws Exception
  {
	// Delegates with persistent=true, so titulos is treated as a collection of NUFIN keys to look
	// up.
	return parcelar( dadosParcelamento, titulos, true );
  }

  /**
   * When persistent is false, titulos must already hold FinanceiroVO instances, and its first
   * element becomes the template for every installment, so its order matters. Returns
   * getQtdParcelas() new VOs with null keys, filled by prepararParcelamento.
   */
  public static Collection parcelar(DadosParcelamento dadosParcelamento, Collection titulos, boolean persistent) throws Exception
  {
    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

    Collection titulosOriginaisVO = titulos;

    if( persistent )
    {
      FinderWrapper find = new FinderWrapper("Financeiro", null, "this.NUFIN inCollection[0]", new Object[] { titulos });
      // The first record returned becomes the template, so this ordering makes it the one with the
      // highest RECDESP and, among those, the earliest due date.
      find.setOrderBy("Financeiro.RECDESP desc,Financeiro.DTVENC");
      titulosOriginaisVO = dwfFacade.findByDynamicFinderAsVO(find, FinanceiroVO.class);
    }

    if (titulosOriginaisVO.isEmpty())
      throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E00879", new MGEModelException("Os títulos selecionados não foram encontrados."));

    // A count mismatch means some keys matched no record; when persistent is false, both sides are
    // the same collection and this never fires.
    if (titulosOriginaisVO.size() != titulos.size())
    {
      throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E00880", new MGEModelException("Nem todos os títulos selecionados foram encontrados. Favor reaplicar o filtro."));
    }

    FinanceiroVO tituloBaseVO = (FinanceiroVO)titulosOriginaisVO.iterator().next();

    Collection parcelados = new ArrayList();

    ValueObjectManager voManager = ValueObjectManager.getSingleton();

    // All installments share the same negotiation date (today) and the same movement timestamp
    // (now).
    Timestamp dtNegociacao = new Timestamp(TimeUtils.getToday());
    Timestamp dhMovimento = new Timestamp(System.currentTimeMillis());

    for (int i = 0; i < dadosParcelamento.getQtdParcelas(); ++i)
    {
      FinanceiroVO tituloParcelado = (FinanceiroVO)dwfFacade.getDefaultValueObjectInstance("Financeiro", FinanceiroVO.class);

      voManager.copyValueObject(tituloBaseVO, tituloParcelado);

      tituloParcelado.setDHMOV(dhMovimento);
      tituloParcelado.setDTNEG(dtNegociacao);
      // Offset 0 means installment i (0-based) falls i intervals after the base date, so with a
      // monthly frequency the first one is due on the base date itself, unless
      // incPrazoPrimeiraParcela forces the offset to 1.
      tituloParcelado.setDTVENC(montaVencimento(dadosParcelamento, i, tituloBaseVO, 0));
      // NUFIN and the primary key are cleared so each copy is a new record rather than the
      // template's key; DESDOBRAMENTO runs 1..n.
      tituloParcelado.setNUFIN(null);
      tituloParcelado.setDESDOBRAMENTO(String.valueOf(i + 1));
      ((DynamicVO)tituloParcelado).setPrimaryKey(null);

      parcelados.add(tituloParcelado);
    }

    // Must run after the list is complete: it walks the list in order and numbers installments by
    // position.
    prepararParcelamento(parcelados, titulosOriginaisVO, dadosParcelamento);

    return parcelados;
  }

  /**
   * Returns null when the down payment is exactly 0. titulos must hold FinanceiroVO instances. The
   * result carries only the down-payment value, with interest and fine zeroed, and
   * prepararParcelamento subtracts the same value from the amount it splits.
   */
  public static FinanceiroVO preparaEntrada(DadosParcelamento dadosParcelamento, Collection titulos) throws Exception
  {
    if (dadosParcelamento.getValorEntrada() == 0.0D)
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

    entradaVO.setVLRJURO(BigDecimal.ZERO);
    entradaVO.setVLRJUROEMBUT(BigDecimal.ZERO);
    entradaVO.setVLRJURONEGOC(BigDecimal.ZERO);
    entradaVO.setVLRMULTA(BigDecimal.ZERO);
    entradaVO.setVLRMULTAEMBUT(BigDecimal.ZERO);

    return entradaVO;
  }

  /**
   * The daily rate is the monthly rate /30 /100, e.g. taxa 3 gives 0.001. With a value of 1000 and
   * 10 days, type 1 (compound) gives 1000*1.001^10-1000 ≈ 10.05 and type 4 (simple) gives
   * 1000*0.001*10 = 10.00. Types 0, 3 and any unmatched type leave zero, since the switch has no
   * default.
   */
  public static BigDecimal calculaCorrecao(DadosParcelamento dadosParcelamento, DynamicVO financeiroVO)
  {
    int diasCorrecao = TimeUtils.getDifference(dadosParcelamento.getDataBaseVencimento(), financeiroVO.asTimestamp("DTVENC"));
    // When TimeUtils reports a negative difference between the base date and DTVENC, no correction
    // applies.
    if (diasCorrecao < 0) {
      return BigDecimal.ZERO;
    }

    BigDecimal valorOriginal = financeiroVO.asBigDecimal("VLRDESDOB");

    BigDecimal txDiariaJurSimples = BigDecimal.valueOf(dadosParcelamento.getTaxaJuros()).divide(BigDecimal.valueOf(30L), MATH_CTX).divide(BigDecimal.valueOf(100.0D), MATH_CTX);

    BigDecimal totalCorrigido = BigDecimal.ZERO;

    switch (dadosParcelamento.getTipoParcelamento())
    {
    case 0:
      break;
    case 1:
      totalCorrigido = valorOriginal.multiply(BigDecimal.ONE.add(txDiariaJurSimples).pow(diasCorrecao));
      totalCorrigido = totalCorrigido.subtract(valorOriginal);
      break;
    case 2:
      // Type 2 compounds the daily rate over the period into one rate and prices a single
      // Price-system payment at it; only the excess over the original value is returned.
      BigDecimal juros = BigDecimal.ONE.add(txDiariaJurSimples).pow(diasCorrecao).subtract(BigDecimal.ONE);
      totalCorrigido = CalculoJuros.getValorPrestacaoSistemaPrice(valorOriginal, BigDecimal.ZERO, BigDecimal.ONE, juros);
      totalCorrigido = totalCorrigido.subtract(valorOriginal);
      break;
    case 3:
      break;
    case 4:
      totalCorrigido = valorOriginal.multiply(txDiariaJurSimples).multiply(BigDecimal.valueOf(diasCorrecao), MATH_CTX);
    }

    return BigDecimalUtil.getRounded(totalCorrigido, 2);
  }

  /**
   * Installments are copies of the template, so its tax fields would otherwise carry over onto
   * each one.
   */
  private static void limpaValoresImpostos(DynamicVO vo)
  {
    String[] properties = { "ALIQICMS", "BASEICMS", "VLRICMS", "VLRINSS", "VLRIRF", "VLRISS", "VLRVENDOR" };

    for (int i = 0; i < properties.length; ++i)
    {
      vo.setProperty(properties[i], null);
    }
  }

  private static Timestamp montaVencimento(DadosParcelamento dadosParcelamento, int desdobramento, FinanceiroVO tituloBase)
  {
    return montaVencimento(dadosParcelamento, desdobramento, tituloBase, 1);
  }

  /**
   * The base date comes from getDataBaseVencimento (time cleared) when set; otherwise type 0 uses
   * the title's DTVENC, 1 its DTNEG and 2 today. If the chosen title date is null, baseDate stays
   * 0, the epoch.
   */
  private static Timestamp montaVencimento(DadosParcelamento dadosParcelamento, int desdobramento, FinanceiroVO tituloBase, int offSetDesdob) {
    Calendar cal = new GregorianCalendar();

    long baseDate = 0L;
    if (dadosParcelamento.getDataBaseVencimento() != null) {
      baseDate = TimeUtils.clearTime(dadosParcelamento.getDataBaseVencimento().getTime());
    }
    else {
      switch (dadosParcelamento.getTipoBaseVencimento())
      {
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
        throw ((IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E05610", new IllegalArgumentException("Tipo de base de vencimento desconhecido: " + dadosParcelamento.getTipoBaseVencimento())));
      }
    }
    cal.setTimeInMillis(baseDate);

    // 5, 2 and 1 are Calendar.DAY_OF_MONTH, Calendar.MONTH and Calendar.YEAR. A positive
    // getIntervalo overrides the frequency and counts days. Frequency codes 0-4 are 1/7/10/15/30
    // days, 5-9 are 1/2/3/4/6 months and 10 is one year.
    int fieldId = 5;
    int amount = 0;

    if (dadosParcelamento.getIntervalo() > 0)
    {
      amount = dadosParcelamento.getIntervalo();
    }
    else {
      switch (dadosParcelamento.getTipoFrequencia())
      {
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
        throw ((IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E05611", new IllegalArgumentException("Tipo de frequência desconhecida: " + dadosParcelamento.getTipoFrequencia())));
      }
    }

    if (dadosParcelamento.incPrazoPrimeiraParcela()) {
      offSetDesdob = 1;
    }

    // The step grows with the installment index. Example: base Jan 31, monthly, index 0, offset 1
    // gives +1 month; GregorianCalendar then clamps to the last day of February.
    cal.add(fieldId, amount * (desdobramento + offSetDesdob));

    return new Timestamp(cal.getTimeInMillis());
  }

  private static void prepararParcelamento(Collection parcelas, Collection titulosOriginais, DadosParcelamento dadosParcelamento) throws Exception
  {
    double somaValores = 0.0D;

    double totalJurosAteData = 0.0D;
    double totalMultaAteData = 0.0D;

    // Each title's value, interest and fine are multiplied by its RECDESP, so titles with RECDESP
    // values of opposite sign offset each other in the sums.
    Iterator ite = titulosOriginais.iterator(); while (ite.hasNext())
    {
      FinanceiroVO tituloVO = (FinanceiroVO)ite.next();
      double valorDesdob = tituloVO.getVLRDESDOB().doubleValue();
      int recDesp = tituloVO.getRECDESP().intValue();

      if (dadosParcelamento.isCalcularJuros())
      {
        totalJurosAteData += CalculoJuros.calculaJuros(tituloVO) * recDesp;
        totalMultaAteData += CalculoJuros.calculaMulta(tituloVO) * recDesp;
      }

      somaValores += valorDesdob * recDesp;
    }

    // Compared after rounding to cents, so e.g. 100.00 and -100.00 in opposite directions are
    // rejected.
    if (BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(somaValores), 2).doubleValue() == 0.0D)
    {
      throw ((MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E00881", new MGEModelException("Soma dos desdobramentos não pode ser zero.")));
    }

    // Totals may be negative from the RECDESP weighting; only their size is spread over the
    // installments.
    totalJurosAteData = Math.abs(totalJurosAteData);
    totalMultaAteData = Math.abs(totalMultaAteData);

    int qtdParcelas = dadosParcelamento.getQtdParcelas();
    // Amount to split: |sum| minus the down payment, e.g. 1000 - 100 = 900.
    double valorBase = BigDecimalUtil.getRoundedDouble(Math.abs(somaValores) - dadosParcelamento.getValorEntrada(), 2);

    double taxa = dadosParcelamento.getTaxaJuros() / 100.0D;

    double valorAmortizado = 0.0D;
    int iDesdob = 1;

    Iterator ite1 = parcelas.iterator(); while (ite1.hasNext())
    {
      FinanceiroVO parcelaVO = (FinanceiroVO)ite1.next();
      // Example: 900 over 7 gives 128.57 each, and the last gets 900 - 6*128.57 = 128.58, so the
      // installments add up exactly to valorBase.
      double valorParcela = BigDecimalUtil.getRoundedDouble(valorBase / qtdParcelas, 2);

      if (iDesdob == qtdParcelas)
      {
        valorParcela = BigDecimalUtil.getRoundedDouble(valorBase - valorAmortizado, 2);
      }

      double valorJuro = 0.0D;

      // 0 applies the rate flat to each installment. 1 compounds by installment number. 2 takes
      // the Price payment minus the installment. 3 sets the installment to the signed sum with no
      // interest. 4 charges the rate on the outstanding balance, e.g. 900 in 3 at 2% gives 18, 12
      // and 6.
      switch (dadosParcelamento.getTipoParcelamento())
      {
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
        throw ((IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E05612", new IllegalArgumentException("Tipo de parcelamento desconhecido: " + dadosParcelamento.getTipoParcelamento())));
      }

      valorAmortizado += BigDecimalUtil.getRoundedDouble(valorParcela, 2);

      // Interest accrued on the original titles is added in equal shares to each installment.
      valorJuro += totalJurosAteData / qtdParcelas;

      // The fine is computed on the even share valorBase/qtd, not on the adjusted last
      // installment, plus an equal share of the accrued fine.
      double valorMulta = valorBase / qtdParcelas * (dadosParcelamento.getTaxaMulta() / 100.0D);
      valorMulta += totalMultaAteData / qtdParcelas;

      double valorJuroEmbutido = 0.0D;

      // Embedded interest is folded into VLRDESDOB and also recorded in VLRJUROEMBUT.
      if (dadosParcelamento.isJurosEmbutido())
      {
        valorParcela += valorJuro;
        valorJuroEmbutido = valorJuro;
      }

      BigDecimal valorJuroNegociado = BigDecimal.ZERO;

      if (dadosParcelamento.isJurosNegoc())
      {
        valorJuroNegociado = BigDecimal.valueOf(valorJuro);
      }

      // Replaces the computed fine with the interest amount, discarding the fine from
      // getTaxaMulta.
      if (dadosParcelamento.isCobrarJurosComoMulta())
      {
        valorMulta = valorJuro;
      }

      // Cleared only after valorJuro has been copied into the negotiated and fine values above, so
      // the interest shows only in its embedded or negotiated field.
      if ((dadosParcelamento.isJurosEmbutido()) || (dadosParcelamento.isJurosNegoc()))
      {
        valorJuro = 0.0D;
      }

      double valorMultaEmbutido = 0.0D;

      // Like embedded interest, the fine moves into the installment value and VLRMULTAEMBUT;
      // TIPMULTA is set only for a positive fine.
      if (dadosParcelamento.isMultaEmbutido())
      {
        if (valorMulta > 0.0D)
        {
          parcelaVO.setTIPMULTA(String.valueOf(1));
        }

        valorParcela += valorMulta;
        valorMultaEmbutido = valorMulta;
        valorMulta = 0.0D;
      }

      parcelaVO.setTIPJURO(String.valueOf(1));
      // Every amount is stored rounded to 2 decimals.
      parcelaVO.setVLRDESDOB(BigDecimalUtil.getRounded(valorParcela, 2));
      parcelaVO.setVLRJURO(BigDecimalUtil.getRounded(valorJuro, 2));
      parcelaVO.setVLRJUROEMBUT(BigDecimalUtil.getRounded(valorJuroEmbutido, 2));
      parcelaVO.setVLRJURONEGOC(BigDecimalUtil.getRounded(valorJuroNegociado, 2));
      parcelaVO.setVLRMULTA(BigDecimalUtil.getRounded(valorMulta, 2));
      parcelaVO.setVLRMULTAEMBUT(BigDecimalUtil.getRounded(valorMultaEmbutido, 2));

      if (dadosParcelamento.isParcelaNoHistorico())
      {
        // Example: "Par. 2/5" for the second of five installments.
        parcelaVO.setHISTORICO("Par. " + iDesdob + "/" + qtdParcelas);
      }

      limpaValoresImpostos(parcelaVO);

      ++iDesdob;
    }
  }
}
