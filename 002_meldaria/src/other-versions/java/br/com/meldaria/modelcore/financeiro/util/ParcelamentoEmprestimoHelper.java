/*
 * Splits selected financial titles into installment records. parcelar loads and checks the titles,
 * then clones the first one once per installment with new keys and a due date from
 * montaVencimento. prepararParcelamento then spreads the signed total over those clones and sets
 * principal, interest, fine and embedded amounts, and clears tax fields. preparaEntrada builds a
 * separate down-payment record. calculaCorrecao computes the correction on one title up to the
 * base due date. All inputs come from DadosParcelamento; the only shared state is the constant
 * MathContext.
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

public class ParcelamentoEmprestimoHelper {

  /**
   * Uses 64 digits with HALF_UP so that divisions such as rate/30 end. BigDecimal.divide without a
   * context throws on non-terminating results such as 1/3.
   */
  private static final MathContext MATH_CTX = new MathContext(64, RoundingMode.HALF_UP);

  public static Collection parcelar(DadosParcelamento dadosParcelamento, Collection titulos) throws Exception {
    return parcelar(dadosParcelamento, titulos, true);
  }

  /**
   * With persistent true, titulos holds NUFIN keys that are loaded from the database. Otherwise
   * titulos must already hold FinanceiroVO objects. The size check rejects the call when fewer
   * records come back than were requested.
   */
  @SuppressWarnings("unchecked")
  public static Collection parcelar(DadosParcelamento dadosParcelamento, Collection titulos, boolean persistent) throws Exception {
    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    Collection titulosOriginaisVO = titulos;

    if (persistent) {
      FinderWrapper find = new FinderWrapper("Financeiro", null, "this.NUFIN inCollection[0]", new Object[] {titulos});
      // This ordering decides which title comes first, and that first title becomes the template
      // for every installment.
      find.setOrderBy("Financeiro.RECDESP desc,Financeiro.DTVENC");
      titulosOriginaisVO = dwfFacade.findByDynamicFinderAsVO(find, FinanceiroVO.class);
    }

    if (titulosOriginaisVO.isEmpty()) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00879", new MGEModelException("Os títulos selecionados não foram encontrados."));
    }

    if (titulosOriginaisVO.size() != titulos.size()) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00880", new MGEModelException("Nem todos os títulos selecionados foram encontrados. Favor reaplicar o filtro."));
    }

    FinanceiroVO tituloBaseVO = (FinanceiroVO) titulosOriginaisVO.iterator().next();
    Collection parcelados = new ArrayList();
    ValueObjectManager voManager = ValueObjectManager.getSingleton();
    // All installments share one negotiation date and one movement timestamp.
    Timestamp dtNegociacao = new Timestamp(TimeUtils.getToday());
    Timestamp dhMovimento = new Timestamp(System.currentTimeMillis());

    for (int i = 0; i < dadosParcelamento.getQtdParcelas(); i++) {
      FinanceiroVO tituloParcelado = (FinanceiroVO) dwfFacade.getDefaultValueObjectInstance("Financeiro", FinanceiroVO.class);
      voManager.copyValueObject(tituloBaseVO, tituloParcelado);
      tituloParcelado.setDHMOV(dhMovimento);
      tituloParcelado.setDTNEG(dtNegociacao);
      // Offset 0 here means that, unless incPrazoPrimeiraParcela is set, installment i=0 falls on
      // the base date itself. Monthly example: 10 Jan, then 10 Feb, then 10 Mar.
      tituloParcelado.setDTVENC(montaVencimento(dadosParcelamento, i, tituloBaseVO, 0));
      // NUFIN and the primary key are cleared so each clone is inserted as a new record.
      // DESDOBRAMENTO numbers them from 1 to n.
      tituloParcelado.setNUFIN(null);
      tituloParcelado.setDESDOBRAMENTO(String.valueOf(i + 1));
      tituloParcelado.setCODNAT(dadosParcelamento.getCodigoNatureza());
      //Limpo o pk do DynamicVO, para que ele seja inserido como um novo registro.
      ((DynamicVO) tituloParcelado).setPrimaryKey(null);
      parcelados.add(tituloParcelado);
    }

    // Values are filled in place on the clones. Nothing is saved here; the caller receives the
    // unsaved records.
    prepararParcelamento(parcelados, titulosOriginaisVO, dadosParcelamento);
    return parcelados;
  }

  /**
   * Método responsável por preparar o FinanceiroVO da entrada.
   */
  public static FinanceiroVO preparaEntrada(DadosParcelamento dadosParcelamento, Collection titulos) throws Exception {
    // A zero down payment yields null, which callers must handle. Otherwise titulos must hold
    // FinanceiroVO objects, since the first element is cast.
    if (dadosParcelamento.getValorEntrada() == 0d) {
      return null;
    }

    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
    ValueObjectManager voManager = ValueObjectManager.getSingleton();
    FinanceiroVO tituloBaseVO = (FinanceiroVO) titulos.iterator().next();

    FinanceiroVO entradaVO = (FinanceiroVO) dwfFacade.getDefaultValueObjectInstance("Financeiro", FinanceiroVO.class);
    voManager.copyValueObject(tituloBaseVO, entradaVO);
    entradaVO.setNUFIN(null);
    ((DynamicVO) entradaVO).setPrimaryKey(null);
    entradaVO.setVLRDESDOB(BigDecimal.valueOf(dadosParcelamento.getValorEntrada()));
    entradaVO.setHISTORICO("Entrada");

    // Interest and fine fields copied from the base title are zeroed, so the entry carries only
    // its principal.
    entradaVO.setVLRJURO(BigDecimal.ZERO);
    entradaVO.setVLRJUROEMBUT(BigDecimal.ZERO);
    entradaVO.setVLRJURONEGOC(BigDecimal.ZERO);
    entradaVO.setVLRMULTA(BigDecimal.ZERO);
    entradaVO.setVLRMULTAEMBUT(BigDecimal.ZERO);
    return entradaVO;
  }

  /**
   * Counts the days between the base due date and the title's DTVENC; a negative count gives zero.
   * The daily rate is the monthly percentage / 30 / 100. Example: rate 3, 30 days, 1000: the daily
   * rate is 0.001. Type 1 gives 1000*1.001^30 - 1000 ≈ 30.44, and type 4 gives 1000*0.001*30 = 30.
   * Any other type returns 0.
   */
  public static BigDecimal calculaCorrecao(DadosParcelamento dadosParcelamento, DynamicVO financeiroVO) {
    int diasCorrecao = TimeUtils.getDifference(dadosParcelamento.getDataBaseVencimento(), financeiroVO.asTimestamp("DTVENC"));

    if (diasCorrecao < 0) {
      return BigDecimal.ZERO;
    }

    BigDecimal valorOriginal = financeiroVO.asBigDecimal("VLRDESDOB");
    BigDecimal txDiariaJurSimples = BigDecimal.valueOf(dadosParcelamento.getTaxaJuros()).divide(BigDecimal.valueOf(30), MATH_CTX).divide(BigDecimal.valueOf(100.0), MATH_CTX);
    BigDecimal totalCorrigido = BigDecimal.ZERO;

    switch (dadosParcelamento.getTipoParcelamento()) {
      case 1: // Juros compostos
        totalCorrigido = valorOriginal.multiply(BigDecimal.ONE.add(txDiariaJurSimples).pow(diasCorrecao));
        totalCorrigido = totalCorrigido.subtract(valorOriginal);
        break;

      case 2: //Prestações fixas (Tabela Price)
        // The compound rate over the whole period goes into the Price calculation, and the
        // principal is then subtracted so that only the interest part remains.
        BigDecimal juros = BigDecimal.ONE.add(txDiariaJurSimples).pow(diasCorrecao).subtract(BigDecimal.ONE);
        totalCorrigido = CalculoJuros.getValorPrestacaoSistemaPrice(valorOriginal, BigDecimal.ZERO, BigDecimal.ONE, juros);
        totalCorrigido = totalCorrigido.subtract(valorOriginal);

        break;

      case 4: //Juros Decrescentes (Uso do método SAC - Sistema de Amortizações Constantes)
        totalCorrigido = valorOriginal.multiply(txDiariaJurSimples).multiply(BigDecimal.valueOf(diasCorrecao), MATH_CTX);
        break;

      default:
        break;
    }

    return BigDecimalUtil.getRounded(totalCorrigido, 2);
  }

  /**
   * Nulls the tax fields that the installment inherited from the base title copy.
   */
  private static void limpaValoresImpostos(DynamicVO vo) {
    String[] properties = new String[] {"ALIQICMS", "BASEICMS", "VLRICMS", "VLRINSS", "VLRIRF", "VLRISS", "VLRVENDOR"};

    for (int i = 0; i < properties.length; i++) {
      vo.setProperty(properties[i], null);
    }

  }

  private static Timestamp montaVencimento(DadosParcelamento dadosParcelamento, int desdobramento, FinanceiroVO tituloBase) {
    return montaVencimento(dadosParcelamento, desdobramento, tituloBase, 1);
  }

  /**
   * The base date is taken first from an explicit dataBaseVencimento (time cleared). Otherwise
   * tipoBaseVencimento picks 0 = DTVENC, 1 = DTNEG or 2 = today. A null DTVENC or DTNEG leaves
   * baseDate at 0, the epoch.
   */
  private static Timestamp montaVencimento(DadosParcelamento dadosParcelamento, int desdobramento, FinanceiroVO tituloBase, int offSetDesdob) {
    Calendar cal = new GregorianCalendar();
    long baseDate = 0;

    if (dadosParcelamento.getDataBaseVencimento() != null) {
      baseDate = TimeUtils.clearTime(dadosParcelamento.getDataBaseVencimento().getTime());
    } else {
      switch (dadosParcelamento.getTipoBaseVencimento()) {
        case 0:
          if (tituloBase.getDTVENC() != null) {
            baseDate = tituloBase.getDTVENC().getTime();
          }

          break;

        case 1:
          if (tituloBase.getDTNEG() != null) {
            baseDate = tituloBase.getDTNEG().getTime();
          }

          break;

        case 2:
          baseDate = TimeUtils.getToday();
          break;

        default:
          throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05610", new IllegalArgumentException("Tipo de base de vencimento desconhecido: " + dadosParcelamento.getTipoBaseVencimento()));
      }
    }

    cal.setTimeInMillis(baseDate);

    int fieldId = Calendar.DAY_OF_MONTH;
    int amount = 0;
    // A positive intervalo overrides the frequency and is always counted in days.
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
          throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05611", new IllegalArgumentException("Tipo de frequência desconhecida: " + dadosParcelamento.getTipoFrequencia()));
      }
    }

    // This forces the first installment one step past the base date, overriding the caller's
    // offset.
    if (dadosParcelamento.incPrazoPrimeiraParcela()) {
      offSetDesdob = 1;
    }

    // Example: frequency 5 (monthly), offset 0, desdobramento 2 gives base + 2 months.
    // GregorianCalendar clamps the day, so 31 Jan + 1 month becomes the end of February.
    cal.add(fieldId, amount * (desdobramento + offSetDesdob));
    return new Timestamp(cal.getTimeInMillis());
  }

  /**
   * Fills the values of each installment in iteration order. The last installment absorbs
   * rounding, and each type decides how interest is computed.
   */
  @SuppressWarnings("unchecked")
  private static void prepararParcelamento(Collection parcelas, Collection titulosOriginais, DadosParcelamento dadosParcelamento) throws Exception {
    double somaValores = 0d;
    double totalJurosAteData = 0d;
    double totalMultaAteData = 0d;
    Iterator ite = titulosOriginais.iterator();
    while (ite.hasNext()) {
      FinanceiroVO tituloVO = (FinanceiroVO) ite.next();
      double valorDesdob = tituloVO.getVLRDESDOB().doubleValue();
      // RECDESP is a multiplier, so titles with opposite signs offset each other in the sums.
      int recDesp = tituloVO.getRECDESP().intValue();

      if (dadosParcelamento.isCalcularJuros()) {
        totalJurosAteData += CalculoJuros.calculaJuros(tituloVO) * recDesp;
        totalMultaAteData += CalculoJuros.calculaMulta(tituloVO) * recDesp;
      }

      somaValores += valorDesdob * recDesp;
    }

    // A net sum that rounds to zero is rejected. For example, RECDESP 1 and -1 titles of 100 each
    // give 0.
    if (BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(somaValores), 2).doubleValue() == 0d) {
      throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00881", new MGEModelException("Soma dos desdobramentos não pode ser zero."));
    }


    totalJurosAteData = Math.abs(totalJurosAteData);
    totalMultaAteData = Math.abs(totalMultaAteData);

    int qtdParcelas = dadosParcelamento.getQtdParcelas();

    // Example: net 1000 with down payment 100 gives valorBase 900.
    double valorBase = BigDecimalUtil.getRoundedDouble(Math.abs(somaValores) - dadosParcelamento.getValorEntrada(), 2);
    double taxa = dadosParcelamento.getTaxaJuros() / 100.0;
    double valorAmortizado = 0d;
    int iDesdob = 1;

    Iterator ite1 = parcelas.iterator();
    while (ite1.hasNext()) {
      FinanceiroVO parcelaVO = (FinanceiroVO) ite1.next();
      // Each share is the base divided evenly and rounded, and the last share takes the remainder.
      // 100 over 3 gives 33.33, 33.33 and then 100 - 66.66 = 33.34.
      double valorParcela = BigDecimalUtil.getRoundedDouble(valorBase / qtdParcelas, 2);

      if (iDesdob == qtdParcelas) {
        valorParcela = BigDecimalUtil.getRoundedDouble(valorBase - valorAmortizado, 2);
      }

      double valorJuro = 0d;

      // Interest depends on the type. Type 0 applies a flat rate to the share and type 1 compounds
      // by installment index. Type 2 takes the Price payment minus the share. Type 4 (SAC) charges
      // interest on the balance still outstanding: for 900 in 3 installments at 2% that is 18, 12
      // and 6. Type 3 sets the installment to the whole signed sum with no interest. Any other
      // value throws.
      switch (dadosParcelamento.getTipoParcelamento()) {
        case 0: //Livre
          valorJuro = valorParcela * taxa;
          break;
          
        case 1: // Juros compostos
          valorJuro = CalculoJuros.getJurosComposto(valorParcela, dadosParcelamento.getTaxaJuros(), iDesdob);
          break;

        case 2: //Prestações fixas (Tabela Price)
          valorJuro = CalculoJuros.getValorPrestacaoSistemaPrice(valorBase, qtdParcelas, dadosParcelamento.getTaxaJuros()) - valorParcela;
          
          break;

        case 4: //Juros Decrescentes (Uso do método SAC - Sistema de Amortizações Constantes)
          valorJuro = (valorBase - valorAmortizado) * taxa;
          break;

        case 3: //Cascata (paga todo principio antes de comecar a amortizar os juros)
          valorParcela = somaValores;
          break;

        default:
          throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05612", new IllegalArgumentException("Tipo de parcelamento desconhecido: " + dadosParcelamento.getTipoParcelamento()));
      }

      // Only the principal accumulates, before interest and fines are added, so the remainder for
      // the last installment stays principal-based.
      valorAmortizado += BigDecimalUtil.getRoundedDouble(valorParcela, 2);
      // Overdue interest and overdue fines computed earlier are spread evenly across the
      // installments.
      valorJuro += totalJurosAteData / qtdParcelas;

      double valorMulta = (valorBase / qtdParcelas) * (dadosParcelamento.getTaxaMulta() / 100.0);
      valorMulta += totalMultaAteData / qtdParcelas;

      double valorJuroEmbutido = 0d;
      if (dadosParcelamento.isJurosEmbutido()) {
        valorParcela += valorJuro;
        valorJuroEmbutido = valorJuro;
      }

      BigDecimal valorJuroNegociado = BigDecimal.ZERO;
      if (dadosParcelamento.isJurosNegoc()) {
        valorJuroNegociado = BigDecimal.valueOf(valorJuro);
      }

      // This runs before valorJuro is zeroed, so the fine takes the interest amount even when that
      // interest is embedded or negotiated.
      if (dadosParcelamento.isCobrarJurosComoMulta()) {
        valorMulta = valorJuro;
      }

      // Embedded or negotiated interest is stored in its own field, so VLRJURO is cleared to avoid
      // counting it twice.
      if (dadosParcelamento.isJurosEmbutido() || dadosParcelamento.isJurosNegoc()) {
        valorJuro = 0d;
      }

      double valorMultaEmbutido = 0d;

      // An embedded fine is added to the installment value, and TIPMULTA is set to 1 only when the
      // fine is positive.
      if (dadosParcelamento.isMultaEmbutido()) {
        if (valorMulta > 0d) {
          parcelaVO.setTIPMULTA(String.valueOf(1));
        }

        valorParcela += valorMulta;
        valorMultaEmbutido = valorMulta;
        valorMulta = 0d;
      }

      parcelaVO.setTIPJURO(String.valueOf(1));
      parcelaVO.setVLRDESDOB(BigDecimalUtil.getRounded(valorParcela, 2));
      parcelaVO.setVLRJURO(BigDecimalUtil.getRounded(valorJuro, 2));
      parcelaVO.setVLRJUROEMBUT(BigDecimalUtil.getRounded(valorJuroEmbutido, 2));
      parcelaVO.setVLRJURONEGOC(BigDecimalUtil.getRounded(valorJuroNegociado, 2));
      parcelaVO.setVLRMULTA(BigDecimalUtil.getRounded(valorMulta, 2));
      parcelaVO.setVLRMULTAEMBUT(BigDecimalUtil.getRounded(valorMultaEmbutido, 2));

      // Appends a marker such as " - Par. 2/3" to the copied history, or uses it alone when the
      // history is null.
      if (dadosParcelamento.isParcelaNoHistorico()) {
        parcelaVO.setHISTORICO(parcelaVO.getHISTORICO() != null ? parcelaVO.getHISTORICO() + " - Par. " + iDesdob + "/" + qtdParcelas : "Par. " + iDesdob + "/" + qtdParcelas);
      }

      limpaValoresImpostos(parcelaVO);

      iDesdob++;
    }
  }
}
