package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.RegraDinamicaHelper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.util.LoteAutomaticoHelper;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.ResultSetDecorator;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import javax.ejb.FinderException;

public class CentralFaturamento {
  /**
   * All BigDecimal arithmetic here uses 64 significant digits with HALF_UP rounding.
   */
  private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

  private BigDecimal seq;
  private Collection<String> mensagens;
  private Collection<String> produtosContagem;
  private Collection<String> servicosContagem;
  private ConfiguracaoFaturamento cfg;
  private DynamicVO cabOrigemVO;
  private DynamicVO topFaturaVO;
  private EntityFacade dwfEntityFacade;
  private JdbcWrapper jdbcWrapper;
  private String paramCodVolProibido;
  private String statusNota;
  private boolean faturaPeloEstWMS;
  private boolean paramAceitaProdRepetido;
  private boolean paramAgruparFatCompra;
  private boolean paramAgruparSempre;
  private boolean paramDescIndenizacao;
  private boolean paramDtValRecalcPreco;
  private boolean paramEditMPSomaApenasKit;
  private boolean paramConfKitInd;
  private boolean paramEstoqueMenosReserva;
  private boolean paramPreservaQtdVol;
  private boolean paramSomaPesoMetroCubico;
  private boolean paramQuebraTecAnual;
  private boolean paramSTEmbut;
  private boolean paramUtilizaLocal;
  private boolean paramDevolverCompraCompleta;
  private boolean producaoOtica;
  private boolean recalculaFin;
  private boolean transfVendaCompra;
  private double totalDescIndenizacao;
  private int paramTopBrinde;
  private int paramTopBrindeNF;
  private int paramTopTransfICMS;

  private Timestamp ultimaDtValidade;
  private boolean paramVlrTotalEhPrioridade;
  private boolean paramUsaDescontoEspecialParceiro;
  private BigDecimal vlrOutrosDescontosParceiro;
  private String serieEspecifica;

  /**
   * Must be non-null before doIncluirItens, which reads and fills it.
   */
  private Map<String, ResumoItemFaturado> resumoOrigemRemessa;
  private Map<BigDecimal, Collection<ConferenciaHelper.LoteConferencia>> lotesConferencia;
  private int qtdItensIgnoradosFaltaEstoque;
  private int qtdItensParciaisFaltaEstoque;
  private boolean faturarPelaConferencia;

  private boolean paramStIpiEmbutidoComoDescontoItem;

  /**
   * Tracks, per origin key, how much was pending on the origin note and how much has been billed
   * so far.
   */
  public static class ResumoItemFaturado {
    private BigDecimal qtdNotaOrigem;
    private BigDecimal qtdFaturada;

    public ResumoItemFaturado() {
      qtdNotaOrigem = BigDecimal.ZERO;
      qtdFaturada = BigDecimal.ZERO;
    }

    /**
     * Compared as doubles. It returns true while the billed quantity is below the origin quantity:
     * 5 vs 3 is true, 5 vs 5 is false.
     */
    public boolean podeTentarFaturar() {
      return (qtdNotaOrigem.doubleValue() > qtdFaturada.doubleValue());
    }

    public void addQtdFaturada(BigDecimal qtd) {
      qtdFaturada = qtdFaturada.add(qtd, mathCtx);
    }
  }

  public static class Pair<F, S> {
    private F first;
    private S second;

    public Pair(F first, S second) {
      this.first = first;
      this.second = second;
    }

    public F getFirst() {
      return first;
    }

    public S getSecond() {
      return second;
    }
  }

  /**
   * Creates the billing note's items from the origin rows in queSomaIte, which must be ordered so
   * that rows merged into one item are adjacent. It then adds kit links, volume and weight, and
   * the footer discount.
   */
  private void doIncluirItens (DynamicVO cabVO, ResultSet queSomaIte, NativeSql queSomaIteGrupo, int totalServicosNota, int totalItensNota, Collection<BigDecimal> notasSelecao) throws Exception, SQLException, PersistenceException {
    String tipMov = cabOrigemVO.asString("TIPMOV");
    DynamicVO topOrigemVO = cabOrigemVO.asDymamicVO("TipoOperacao");

    boolean ehTransfICMS = (paramTopTransfICMS == cabVO.asInt("CODTIPOPER"));
    Pair<Boolean, String> podeIncluir;
    boolean avanca;
    recalculaFin = false;
    servicosContagem = new HashSet<String>();
    produtosContagem = new HashSet<String>();
    ItemNotaVO itemParaCalculoStIpiEmbutidoVO = null;
    ResultSet queSomaIteGrupoRset = null;
    boolean isQueSomaIteGrupoAtiva = false;
    boolean queSomaIteEOF = false;
    ResultSetDecorator decorator = new ResultSetDecorator(queSomaIte);
    boolean isExplodindoLote = false;

    try {

    double total = 0, baseICMS = 0, vlrICMS = 0;
    int antNuNota = 0;
    int antSequencia = 0;
    boolean alterouItemOrigem = false;
    BigDecimal qtdOri = BigDecimal.ZERO;
    BigDecimal qtdEnt = BigDecimal.ZERO;
    double transfICMS = 0, totTransfICMS = 0;

    String campoQtd = "QTDNEG";
    BigDecimal nuTab = null;
    String nomeContagem = null;

    boolean refazerDesconto = false;
    BigDecimal reducaoDevidoIpiStEmbutido = BigDecimal.ZERO;
    BigDecimal parcelaReducaoDevidoIpiStEmbutido = BigDecimal.ZERO;
    DynamicVO itemVO;
    // Reset on every call, so totals never carry over from a previous note.
    seq = BigDecimal.ZERO;
    totalDescIndenizacao = 0.0;
    // This must be decided before the loop, because every row branches on isUmaNotaPorPedido.
    // Billing to the recipient forces one note per order. Otherwise purchases ("C") split when
    // grouping of purchase billing is off, and other movements split when repeated products are
    // accepted.
    if ((!cfg.isFaturarTransbordo() && (!paramAgruparSempre || cfg.isFaturamentoRemessa())) || ehCupomFiscal(cabVO)) {
      if (cfg.isFaturarDestinatario()) {
        cfg.setUmaNotaPorPedido(true);
      } else {
        cfg.setUmaNotaPorPedido(cfg.isUmaNotaPorPedido() || ("C".equals(cabVO.asString("TIPMOV")) ? !paramAgruparFatCompra : paramAceitaProdRepetido));
      }
    } else {
      // Grouping overrides a one-note-per-order request here. The session property tells the note
      // copy to keep the header links when grouping always applies and one note per order was
      // requested.
      JapeSession.putProperty("forcar.copia.de.ligacoes.tgfcab", paramAgruparSempre && cfg.isUmaNotaPorPedido());
      cfg.setUmaNotaPorPedido(false);
    }

    // With an origin TOP that reserves ("R") and the reserve-deducting parameter off, billing from
    // stock validates against stock only. Transfers ("T") for CODEMP 1 get the same setting. The
    // reserve-deducting parameter on together with stock billing is rejected.
    if (("R".equals(topOrigemVO.asString("ATUALEST")) && !paramEstoqueMenosReserva) && cfg.isFaturaEmEstoque()) {
      JapeSession.getCurrentSession().addTxProperty("SOESTOQUE", "S");
      ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ONE);
    } else if ("T".equals(cabVO.asString("TIPMOV")) && cabVO.asInt("CODEMP")==1) {
      JapeSession.getCurrentSession().addTxProperty("SOESTOQUE", "S");
      ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ONE);
    } else {
      if (("R".equals(topOrigemVO.asString("ATUALEST")) && paramEstoqueMenosReserva) && cfg.isFaturaEmEstoque()) {
        throw SKError.registry(TSLevel.ERROR, "CORE_E04663", new Exception("Quando faturando pelo estoque não é permitido a TOP de origem reservar e o parâmetro FATEST-RESERV estar ligado."));
      }
      ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ZERO);
    }
    // The cursor is advanced only at lines 194, 826, 1001 and 1006. When atualizaControle returns
    // false, avanca stays false and the row is not advanced, so the next pass handles the same
    // source row again with isExplodindoLote set and takes QTDNEG straight from campoQtd.
    while (!queSomaIteEOF) {
      podeIncluir = podeIncluir((ResultSet) decorator, totalServicosNota, totalItensNota);

      nomeContagem = podeIncluir.getSecond();

      if (!podeIncluir.getFirst()) {
        queSomaIteEOF = !((ResultSet) decorator).next();
        continue;
      }
      itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
      inicializaItemNota((ResultSet) decorator, itemVO, cabVO);

      String keySequenciaFaturada = getKeySequenciaFaturada((ResultSet) decorator);
      if (!resumoOrigemRemessa.containsKey(keySequenciaFaturada)) {
        ResumoItemFaturado resumoItem = new ResumoItemFaturado();
        // Only the first row seen for a key sets the pending origin quantity, as QTDNEG -
        // QTDENTREGUE - QTDCONFERIDA: 10 - 3 - 2 = 5. Later rows with the same key keep this
        // value, and line 839 adds each billed quantity against it.
        resumoItem.qtdNotaOrigem = ((ResultSet) decorator).getBigDecimal("QTDNEG").subtract(((ResultSet) decorator).getBigDecimal("QTDENTREGUE"),
            mathCtx).subtract(((ResultSet) decorator).getBigDecimal("QTDCONFERIDA"), mathCtx);

        resumoOrigemRemessa.put(keySequenciaFaturada, resumoItem);
      }

      DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.getProperty("CODPROD") });

      if ("A".equals(topFaturaVO.asString("CALCICMS")) || "G".equals(topFaturaVO.asString("CALCICMS"))) {
        this.zerarIPI(itemVO);
        this.zeraICMS(itemVO);
      }

      BigDecimal qtdNeg = BigDecimal.ZERO;

      // As colunas abaixo só existem em algumas variações da consulta
      boolean temQTDTGFCOI = false;
      boolean temQTDSEPWMS = false;
      boolean temQTDESTCONF = false;
      boolean calculouDescontoST = false;
      try {
        ((ResultSet) decorator).findColumn("QTDTGFCOI");
        temQTDTGFCOI = true;
      } catch (SQLException ex) {
        //não faz nada
      }
      try {
        ((ResultSet) decorator).findColumn("QTDSEPWMS");
        temQTDSEPWMS = true;
      } catch (SQLException ex) {
        //não faz nada
      }
      try {
        ((ResultSet) decorator).findColumn("QTDESTCONF");
        temQTDESTCONF = true;
      } catch (SQLException ex) {
        //não faz nada
      }

      //As TOPs de origem e de faturamento tratam IPI embutido de forma diferente e há IPI embutido no faturamento
      boolean desembutirIpi = (!topOrigemVO.asString("IPIEMBUT").equals(topFaturaVO.asString("IPIEMBUT")) && ImpostosHelpper.temIpiEmbutido(topFaturaVO, cabVO, prodVO));

      if (cfg.getCodLocalDestTransf() != null) {
        itemVO.setProperty("CODLOCALDEST", cfg.getCodLocalDestTransf());
      }

      if (cfg.isUmaNotaPorPedido()) {
        if (cfg.getItensQtdFaturar() != null) {
          // The map is indexed by NUNOTA, then SEQUENCIA, and must hold the current row's NUNOTA.
          qtdNeg = cfg.getItensQtdFaturar().get(((ResultSet) decorator).getBigDecimal("NUNOTA")).get(((ResultSet) decorator).getBigDecimal("SEQUENCIA"));
        } else {
          qtdNeg = BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal(campoQtd));
        }

        // A new NUNOTA/SEQUENCIA pair marks a new origin item. qtdOri then holds that item's full
        // quantity, and line 343 rebuilds the ST calculation clone from it.
        if ((((ResultSet) decorator).getInt("NUNOTA") == antNuNota && ((ResultSet) decorator).getInt("SEQUENCIA") == antSequencia)) {
          alterouItemOrigem = false;
        } else {
          if (cfg.getItensQtdFaturar() != null) {
            qtdOri = BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal(campoQtd));
          } else {
            qtdOri = qtdNeg;
          }
          alterouItemOrigem = true;
        }
        antNuNota = ((ResultSet) decorator).getInt("NUNOTA");
        antSequencia = ((ResultSet) decorator).getInt("SEQUENCIA");

        // When any of the alternative quantity columns is present, the delivered quantity is zero,
        // because QTDNEG is then set from that column at lines 572-607. Otherwise delivered plus
        // checked is subtracted at line 611: 10 - (2 + 1) = 7.
        if (temQTDTGFCOI) {
          qtdEnt = BigDecimal.ZERO;
        } else if (temQTDSEPWMS) {
          qtdEnt = BigDecimal.ZERO;
        } else if (temQTDESTCONF) {
          qtdEnt = BigDecimal.ZERO;
        } else {
          qtdEnt = BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal("QTDENTREGUE")).add(((ResultSet) decorator).getBigDecimal("QTDCONFERIDA"));
        }

        boolean retirarSTVenda =
            "S".equals(cabVO.asDymamicVO("Parceiro").asString("RETSTVENDA")) || "A".equals(cabVO.asDymamicVO("Parceiro").asString("RETSTVENDA"));
        // For a remittance partner billed with USARPRECOCUSTO "Q", ST and IPI are added into the
        // total, discount and the VLRREPRED reduction are subtracted, and the result is multiplied
        // by INDITENS. Example: (100 + 10 + 5 - 2 - 3) × 0.5 = 55.00. With quantity 4, VLRUNIT
        // becomes 13.7500. The tax and discount fields are then zeroed so they are not counted
        // twice.
        if (cfg.getCodParcRemessa() != null && "Q".equals(topFaturaVO.asString("USARPRECOCUSTO"))) {
          //Busca o índice de itens da nota de origem
          NativeSql sqlCab = new NativeSql(jdbcWrapper);

          sqlCab.appendSql(" SELECT ");
          sqlCab.appendSql(" INDITENS ");
          sqlCab.appendSql(" FROM VGFCAB ");
          sqlCab.appendSql(" WHERE NUNOTA = :NUNOTA ");

          sqlCab.setNamedParameter("NUNOTA", ((ResultSet) decorator).getBigDecimal("NUNOTA"));

          ResultSet rs = sqlCab.executeQuery();
          double indItens = 0.0;
          if (rs.next()) {
            indItens = rs.getDouble("INDITENS");
          }
          JdbcUtils.closeResultSet(rs);

          if (((ResultSet) decorator).getDouble("VLRSUBST") != 0 || ((ResultSet) decorator).getDouble("VLRIPI") != 0 || itemVO.asDouble("VLRDESC") != 0
              || ((ResultSet) decorator).getDouble("VLRREPRED") != 0 || indItens != 1) {
            itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded((itemVO.asDouble("VLRTOT") + ((ResultSet) decorator).getDouble("VLRSUBST")
                + ((ResultSet) decorator).getDouble("VLRIPI") - (itemVO.asDouble("VLRDESC")) - (((ResultSet) decorator).getDouble("VLRREPRED")))
                * indItens, 2));
            if (qtdNeg.doubleValue() != 0 && itemVO.asDouble("VLRTOT") != itemVO.asDouble("VLRUNIT") * qtdNeg.doubleValue()) {
              itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRTOT") / qtdNeg.doubleValue(), 4));
            }
          }
          //Os impostos e descontos já estão incluídos no valor total
          itemVO.setProperty("PERCDESC", BigDecimal.ZERO);
          itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
          itemVO.setProperty("VLRREPRED", BigDecimal.ZERO);
          itemVO.setProperty("BASESUBSTIT", BigDecimal.ZERO);
          itemVO.setProperty("VLRSUBST", BigDecimal.ZERO);
          itemVO.setProperty("ALIQICMS", BigDecimal.ZERO);
          itemVO.setProperty("ALIQICMSRED", BigDecimal.ZERO);
          itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
          itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
          itemVO.setProperty("ALIQIPI", BigDecimal.ZERO);
          itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
          itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
        } else {
          //Ainda não há suporte para buscar o preço médio pela TOP de origem
          if ("O".equals(topFaturaVO.asString("USARPRECOCUSTO")) && !topFaturaVO.asString("USARPRECOCUSTO").equals(topOrigemVO.asString("USARPRECOCUSTO"))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04666",
                new Exception("Ainda não há suporte no SistemaW para buscar preço médio da top de origem."));
          }

          // VLRUNIT absorbs the ST: (100 + 18) / 4 = 29.50, rounded to the product's unit-price
          // decimals.
          if (paramSTEmbut && !(ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) && ((ResultSet) decorator).getDouble("VLRSUBST") != 0 && qtdNeg.doubleValue() != 0) {
            itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded((((ResultSet) decorator).getDouble("VLRTOT") + ((ResultSet) decorator).getDouble("VLRSUBST"))
                / qtdNeg.doubleValue(), getDecVlrUnit(itemVO, prodVO)));
          } else if (ComercialUtils.ehVenda(cabVO.asString("TIPMOV"))
              && retirarSTVenda
              && !topOrigemVO.asBoolean("TEMICMS")
              && ImpostosHelpper.temICMS(cabVO, itemVO.asBigDecimalOrZero("CODPROD"))
              && !paramStIpiEmbutidoComoDescontoItem) {

            ImpostosHelpper impostosHelpper = new ImpostosHelpper();
            impostosHelpper.setAtualizaImpostos(false);
            impostosHelpper.setCalcularTudo(false);
            // Taken before the ST values overwrite VLRUNIT and VLRTOT, so the difference stored at
            // line 353 is the reduction caused by embedded ST/IPI.
            BigDecimal vlrTotAnterior = itemVO.asBigDecimalOrZero("VLRUNIT").multiply(qtdOri);

            //O cálculo do ST embutido usa a quantidade total do item de origem
            if (itemParaCalculoStIpiEmbutidoVO == null || alterouItemOrigem) {
              itemParaCalculoStIpiEmbutidoVO = (ItemNotaVO) itemVO.buildClone().wrapInterface(ItemNotaVO.class);
              itemParaCalculoStIpiEmbutidoVO.setQTDNEG(qtdOri);
            }
            ImpostosHelpper.ValoresSt valoresSt = impostosHelpper.calculaDescontoSTEmbutido(itemParaCalculoStIpiEmbutidoVO, desembutirIpi);
            if (valoresSt != null) {
              itemVO.setProperty("VLRUNIT", valoresSt.vlrUnitCalc);
              itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), valoresSt.vlrUnit));
              itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(valoresSt.vlrDesc, 2));

              parcelaReducaoDevidoIpiStEmbutido = vlrTotAnterior.subtract(itemVO.asBigDecimal("VLRTOT"));
              if (itemVO.asDouble("VLRUNITMOE") > 0) {
                itemVO.setProperty("VLRUNITMOE", valoresSt.vlrUnitCalcMoeda);
                itemVO.setProperty("VLRTOTMOE", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), valoresSt.vlrUnitMoeda));
                itemVO.setProperty("VLRDESCMOE", BigDecimalUtil.getRounded(valoresSt.vlrDescMoeda, 2));
              }
            } else {
              if (desembutirIpi) {
                try {
                  desembutirIpi(qtdNeg, cabVO, itemVO, prodVO);
                  parcelaReducaoDevidoIpiStEmbutido = vlrTotAnterior.subtract(itemVO.asBigDecimalOrZero("VLRTOT"));
                } catch (FinderException ex) {
                  ex.printStackTrace();
                }
              }
            }
          } else if (desembutirIpi && !paramStIpiEmbutidoComoDescontoItem) {
            BigDecimal vlrTotAnterior = itemVO.asBigDecimalOrZero("VLRTOT");

            desembutirIpi(qtdNeg, cabVO, itemVO, prodVO);
            parcelaReducaoDevidoIpiStEmbutido = vlrTotAnterior.subtract(itemVO.asBigDecimalOrZero("VLRTOT"));

          } else if (ehCupomFiscal(cabVO)) {
            itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
          } else {
            // VLRTOT is the origin total rounded to 2 places. VLRUNIT is changed only when unit ×
            // quantity misses it: 3.33 × 3 = 9.99 ≠ 10.00, so the unit becomes 10 / 3 at the
            // product's decimals.
            itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal("VLRTOT")), 2));

            //Ajusta o valor unitário quando não bate com o valor total
            if (BigDecimalUtil.getValueOrZero(qtdNeg).doubleValue() != 0) {
              if (BigDecimalUtil.getRoundedDouble(itemVO.asDouble("VLRTOT"), 2) != BigDecimalUtil
                  .getRoundedDouble(itemVO.asDouble("VLRUNIT") * BigDecimalUtil.getValueOrZero(qtdNeg).doubleValue(), 2)) {
                itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRTOT") / BigDecimalUtil.getValueOrZero(qtdNeg).doubleValue(),
                    getDecVlrUnit(itemVO, prodVO)));
              }
            }
          }
        }
        // Runs after every price branch above and overrides it. With explicit quantities, the unit
        // price is the origin's, and the total is unit × qtdNeg at 2 places.
        if (cfg.getItensQtdFaturar() != null) {
          itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(((ResultSet) decorator).getDouble("VLRUNIT"), getDecVlrUnit(itemVO, prodVO)));
          itemVO.setProperty("VLRTOT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT") * qtdNeg.doubleValue(), 2));
        }
      } else {
        //Itens agrupados: a consulta de grupo é refeita para cada produto
        if (paramQuebraTecAnual || !("1".equals(tipMov)) || !isQueSomaIteGrupoAtiva) {
          queSomaIteGrupo.setNamedParameter("CODPROD", ((ResultSet) decorator).getBigDecimal("CODPROD"));
          if (!cfg.isFaturarTransbordo()) {
            queSomaIteGrupo.setNamedParameter("CODLOCAL", itemVO.asBigDecimal("CODLOCALORIG"));
            // A blank or empty CONTROLE is bound as a single space.
            if (StringUtils.getEmptyAsNull(itemVO.asString("CONTROLE")) == null) {
              queSomaIteGrupo.setNamedParameter("CONTROLE", " ");
            } else {
              queSomaIteGrupo.setNamedParameter("CONTROLE", itemVO.asString("CONTROLE"));
            }
          }
          // This is a substring test. "1", "2", "-", "1-", "-2" and "1-2" all match, and so does
          // an empty tipMov, since indexOf("") is 0. A null tipMov throws.
          if ("1-2".indexOf(cfg.getTipMov()) > -1) {
            if (paramQuebraTecAnual) {
              queSomaIteGrupo.setNamedParameter("VLRUNIT", itemVO.asBigDecimal("VLRUNIT"));
              queSomaIteGrupo.setNamedParameter("CONTROLE", itemVO.asBigDecimal("CONTROLE"));
            } else if ("2".equals(cfg.getTipMov())) {
              queSomaIteGrupo.setNamedParameter("VLRUNIT", itemVO.asBigDecimal("VLRUNIT"));
            }
          }
          // PRODUTO_PAI and USOPROD are bound only when the source row has both columns. If the
          // first findColumn throws, neither is bound.
          try {
            ((ResultSet) decorator).findColumn("PRODUTO_PAI");
            ((ResultSet) decorator).findColumn("USOPROD");
            queSomaIteGrupo.setNamedParameter("PRODUTO_PAI", ((ResultSet) decorator).getString("PRODUTO_PAI"));
            queSomaIteGrupo.setNamedParameter("USOPROD", ((ResultSet) decorator).getString("USOPROD"));
          } catch (SQLException ex) {
            //coluna não existe... não faz nada.
          }

          queSomaIteGrupoRset = queSomaIteGrupo.executeQuery();

          //Limita a quantidade de itens e reabre a consulta após a contagem
          if ("1-2".indexOf(cfg.getTipMov()) > -1) {
            int itensArmazem = 0;
            while (queSomaIteGrupoRset.next()) {
              itensArmazem++;
              if (itensArmazem > 8) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04664", new Exception("Limite de itens ( 8 ) atingido. Escolha um número menor de notas de depósito."));
              }
            }
            queSomaIteGrupoRset = queSomaIteGrupo.executeQuery();
          }

          // With no grouped row, the quantities and totals below fall back to zero.
          isQueSomaIteGrupoAtiva = queSomaIteGrupoRset.next();
        } else {
          isQueSomaIteGrupoAtiva = queSomaIteGrupoRset.next();
        }

        if (!cfg.isFaturarTransbordo()) {
          // Any CODVOL value above 1 in the grouped row aborts grouping.
          if (queSomaIteGrupoRset.getInt("CODVOL") > 1) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04665", new Exception("Não podemos agrupar produtos com unidades diferentes."));
          }
        }

        if (cfg.getItensQtdFaturar() != null) {
          qtdNeg = cfg.getItensQtdFaturar().get(((ResultSet) decorator).getBigDecimal("NUNOTA")).get(((ResultSet) decorator).getBigDecimal("SEQUENCIA"));
        } else if (temQTDSEPWMS && isQueSomaIteGrupoAtiva) {
          //Desconta o que já foi entregue e conferido
          BigDecimal qtdeFaturar = BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"))
              .subtract(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDENTREGUE"))
                  .add(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDCONFERIDA"))));
          // The mismatch is only reported through mensagens, and billing goes on.
          if (qtdeFaturar.doubleValue() != queSomaIteGrupoRset.getDouble("QTDSEPWMS")) {
            String msg = "Erro no processo de faturamento com WMS. Produto: " + itemVO.asBigDecimal("CODPROD") + " Qtde pendente de faturamento: " + qtdeFaturar +
                " Qtde separada no WMS: " + queSomaIteGrupoRset.getDouble("QTDSEPWMS") + ". Faturamento ajustado para qtde separada no WMS.";
            mensagens.add(msg);
          }
          qtdNeg = BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"));
        } else if (temQTDESTCONF && isQueSomaIteGrupoAtiva) {
          qtdNeg = BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"));
        } else {
          qtdNeg = isQueSomaIteGrupoAtiva ? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG")) : BigDecimal.ZERO;
        }

        qtdOri = qtdNeg;

        if (producaoOtica) {
          qtdEnt = BigDecimal.ZERO;
        } else if (temQTDSEPWMS) {
          // With QTDSEPWMS, qtdEnt is what was not separated, so line 611 leaves exactly the
          // separated quantity: 10 - (10 - 8) = 8. The QTDESTCONF branch below works the same way
          // with the checked stock quantity.
          qtdEnt = isQueSomaIteGrupoAtiva
              ? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"))
                  .subtract(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDSEPWMS"))) : BigDecimal.ZERO;
        } else if (temQTDESTCONF) {
          qtdEnt = isQueSomaIteGrupoAtiva
              ? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDNEG"))
                  .subtract(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDESTCONF"))) : BigDecimal.ZERO;
        } else {
          qtdEnt = isQueSomaIteGrupoAtiva
              ? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("QTDENTREGUE")).add(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset
                  .getBigDecimal("QTDCONFERIDA")))
              : BigDecimal.ZERO;
        }

        boolean retirarSTVenda =
            "S".equals(cabVO.asDymamicVO("Parceiro").asString("RETSTVENDA")) || "A".equals(cabVO.asDymamicVO("Parceiro").asString("RETSTVENDA"));

        //Substituição tributária
        if (isQueSomaIteGrupoAtiva && paramSTEmbut && !(ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) && queSomaIteGrupoRset.getDouble("VLRSUBST") != 0 && qtdNeg.doubleValue() != 0) {
          itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded((queSomaIteGrupoRset.getDouble("VLRTOT") + queSomaIteGrupoRset.getDouble("VLRSUBST"))
              / qtdNeg.doubleValue(), getDecVlrUnit(itemVO, prodVO)));
        } else if (ComercialUtils.ehVenda(cabVO.asString("TIPMOV")) && retirarSTVenda
            && !topOrigemVO.asBoolean("TEMICMS")
            && ImpostosHelpper.temICMS(cabVO, itemVO.asBigDecimalOrZero("CODPROD"))) {
          ImpostosHelpper impostosHelpper = new ImpostosHelpper();
          impostosHelpper.setAtualizaImpostos(false);
          impostosHelpper.setCalcularTudo(false);
          // Unlike the per-order path, the grouped ST calculation uses a fresh clone carrying the
          // item's current quantity.
          ImpostosHelpper.ValoresSt valoresSt = impostosHelpper.calculaDescontoSTEmbutido((ItemNotaVO) itemVO.buildClone().wrapInterface(ItemNotaVO.class), desembutirIpi);

          BigDecimal vlrTotAnterior = itemVO.asBigDecimalOrZero("VLRUNIT").multiply(qtdOri);
          if (valoresSt != null) {
            itemVO.setProperty("VLRUNIT", valoresSt.vlrUnitCalc);
            itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), valoresSt.vlrUnit));
            itemVO.setProperty("VLRDESC", BigDecimalUtil.getRounded(valoresSt.vlrDesc, 2));

            // Keeps the loop at line 562 from overwriting the ST-adjusted totals with the grouped
            // sums.
            calculouDescontoST = true;

            if (itemVO.asDouble("VLRUNITMOE") > 0) {
              itemVO.setProperty("VLRUNITMOE", valoresSt.vlrUnitCalcMoeda);
              itemVO.setProperty("VLRTOTMOE", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), valoresSt.vlrUnitMoeda));
              itemVO.setProperty("VLRDESCMOE", BigDecimalUtil.getRounded(valoresSt.vlrDescMoeda, 2));
            }

          } else {
            if (desembutirIpi) {
              try {
                desembutirIpi(qtdNeg, cabVO, itemVO, prodVO);
                parcelaReducaoDevidoIpiStEmbutido = vlrTotAnterior.subtract(itemVO.asBigDecimalOrZero("VLRTOT"));
              } catch (FinderException ex) {
                ex.printStackTrace();
              }
            }
          }
        } else if (desembutirIpi && !paramStIpiEmbutidoComoDescontoItem) {
          BigDecimal vlrTotAnterior = itemVO.asBigDecimalOrZero("VLRTOT");
          try {
            DynamicVO aliqIpiVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI", new Object[] { prodVO.getProperty("CODIPI") });
            double vlrUnitSomaIte = isQueSomaIteGrupoAtiva ? queSomaIteGrupoRset.getDouble("VLRUNIT") : 0;
            // Removes IPI from the grouped unit price: 110 / (1 + 10 / 100) = 100. If no
            // AliquotaIPI is found, VLRUNIT stays as it was, but VLRTOT is still recomputed at
            // line 539.
            itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded((vlrUnitSomaIte) / (1 + aliqIpiVO.asDouble("PERCENTUAL") / 100), getDecVlrUnit(
                itemVO, prodVO)));
            if (itemVO.asDouble("VLRUNITMOE") > 0) {
              itemVO.setProperty("VLRUNITMOE", BigDecimalUtil.getRounded((vlrUnitSomaIte) / (1 + aliqIpiVO.asDouble("PERCENTUAL") / 100), getDecVlrUnit(
                  itemVO, prodVO)));
            }
          } catch (FinderException ex) {
          }

          itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
          parcelaReducaoDevidoIpiStEmbutido = vlrTotAnterior.subtract(itemVO.asBigDecimalOrZero("VLRTOT"));
          if (itemVO.asDouble("VLRUNITMOE") > 0) {
            itemVO.setProperty("VLRTOTMOE", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNITMOE")));
          }
        } else {
          BigDecimal vlrTotal = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("VLRTOT")), 2);
          BigDecimal vlrUnitario = itemVO.asBigDecimalOrZero("VLRUNIT");

          //Preço e quantidade podem variar; ajusta o preço para ficar proporcional à quantidade total do item.
          if ((qtdNeg.doubleValue() != 0)
              && (vlrTotal.compareTo(BigDecimalUtil.getRounded(vlrUnitario.multiply(qtdNeg, mathCtx), 2)) != 0)) {
            vlrUnitario = BigDecimalUtil.getRounded(vlrTotal.divide(qtdNeg, mathCtx), getDecVlrUnit(itemVO, prodVO));
          }

          if (!paramVlrTotalEhPrioridade) {
            vlrTotal = getVlrTotal(cabVO, qtdNeg, vlrUnitario);
          }

          itemVO.setProperty("VLRUNIT", vlrUnitario);
          itemVO.setProperty("VLRTOT", vlrTotal);
        }

        // The total fields come from the grouped sums, or are zero when no grouped row is active.
        if (!calculouDescontoST) {
          for (int i = 0; i < CAMPOS_TOTAL_ITEM.length; i++) {
            itemVO.setProperty(CAMPOS_TOTAL_ITEM[i],
                (isQueSomaIteGrupoAtiva
                    ? BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal(CAMPOS_TOTAL_ITEM[i]))
                    : BigDecimal.ZERO));
          }
        }
      }

      // Pending = QTDNEG - (delivered + checked), for example 10 - (2 + 1) = 7. When the product
      // is WMS-managed, and so is the origin location if locations are in use, and both the
      // separated and pending quantities are positive, the separated quantity (for example 6)
      // becomes QTDNEG. Otherwise the pending quantity does.
      if (temQTDSEPWMS && cfg.isUmaNotaPorPedido()) {
        BigDecimal qtdeFaturar = BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal("QTDNEG"))
            .subtract(BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal("QTDENTREGUE")).add(BigDecimalUtil.getValueOrZero(((ResultSet) decorator)
                .getBigDecimal("QTDCONFERIDA"))));

        boolean validarQtdWMS = prodVO.asBoolean("UTILIZAWMS");
        //Devemos validar no local (se o parâmetro de local estiver ativo)
        if (paramUtilizaLocal && itemVO.asInt("CODLOCALORIG") > 0 && validarQtdWMS) {
          DynamicVO localVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("LocalFinanceiro", itemVO.asBigDecimal("CODLOCALORIG"));
          validarQtdWMS = localVO.asBoolean("UTILIZAWMS");
        }
        BigDecimal qtdSepWMS = BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal("QTDSEPWMS"));
        if (validarQtdWMS && qtdSepWMS.doubleValue() > 0 && qtdeFaturar.doubleValue() > 0) {
          if (qtdeFaturar.doubleValue() != ((ResultSet) decorator).getDouble("QTDSEPWMS")) {
            String msg =
                "Erro no processo de faturamento com WMS. Produto: " + ((ResultSet) decorator).getLong("CODPROD") + " Qtde pendente de faturamento: "
                    + qtdeFaturar +
                    " Qtde separada no WMS: " + ((ResultSet) decorator).getDouble("QTDSEPWMS") + ". Faturamento ajustado para qtde separada no WMS.";
            mensagens.add(msg);
          }

          itemVO.setProperty("QTDNEG", qtdSepWMS);
        } else {
          itemVO.setProperty("QTDNEG", qtdeFaturar);
        }
      }
      //Atualiza o QTDNEG do item pela quantidade em QTDESTCONF
      else if (temQTDESTCONF && cfg.isUmaNotaPorPedido()) {
        BigDecimal qtdEstConf = BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal("QTDESTCONF"));

        // A zero QTDESTCONF leaves QTDNEG as inicializaItemNota set it.
        if (qtdEstConf.compareTo(BigDecimal.ZERO) != 0) {
          itemVO.setProperty("QTDNEG", isExplodindoLote ? ((ResultSet) decorator).getBigDecimal(campoQtd) : qtdEstConf);
        }

      } else if (temQTDTGFCOI) {
        itemVO.setProperty("QTDNEG", BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal("QTDTGFCOI")));
      } else if (cfg.getItensQtdFaturar() != null) {
        itemVO.setProperty("QTDNEG", qtdNeg);
      } else {
        itemVO.setProperty("QTDNEG", (isExplodindoLote ? ((ResultSet) decorator).getBigDecimal(campoQtd) : qtdNeg.subtract(qtdEnt)));
      }
      // Cleared right after QTDNEG is set, so only the single pass that follows an
      // atualizaControle returning false reads the row's quantity as is.
      isExplodindoLote = false;
      //Atualização dos preços
      if (cfg.isFaturarTransbordo() || (topFaturaVO.asInt("CODTIPOPER") == paramTopBrinde && "S".equals(topFaturaVO.asString("ATUALPRECOFAT")))
          || (topFaturaVO.asInt("CODTIPOPER") == paramTopBrindeNF && "S".equals(topFaturaVO.asString("ATUALPRECOFAT"))) || this.tratarPrecoCusto(topOrigemVO)) {
        BigDecimal antVlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
        BigDecimal vlrUnit;
        if (cfg.isInterCompany()) {
          if (BigDecimalUtil.getValueOrZero(cfg.getCodTabPrecoInterCompany()).intValue() != 0) {
            vlrUnit =
                getPrecoTabelaIntercompany(itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE"), cabVO
                    .asTimestamp("DTNEG"));
          } else {
            vlrUnit = getPrecoMedioVenda(itemVO.asBigDecimal("CODPROD"), notasSelecao);
          }
        } else if ("P".equals(topFaturaVO.asString("USARPRECOCUSTO"))) {
          //Preço pela tabela de preços
          nuTab = ComercialUtils.getNumeroUnicoTabela(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"), cabVO
              .asBigDecimal("CODTIPVENDA"), itemVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"));
          if (nuTab == null) {
            vlrUnit = BigDecimal.ZERO;
          } else {
            vlrUnit =
                BigDecimalUtil.getValueOrZero(ComercialUtils.obtemPreco3(nuTab, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), cabVO
                    .asTimestamp("DTNEG"), itemVO.asString("CONTROLE")));
          }
        } else {
          vlrUnit =
              BigDecimalUtil.getValueOrZero(ComercialUtils.obtemPrecoCusto(topFaturaVO.asString("USARPRECOCUSTO"), itemVO.asString("CONTROLE"), cabVO
                  .asBigDecimal("CODEMP"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asBigDecimal("CODPROD")));
        }

        // A zero price is refused unless the note accepts a zero unit value.
        if (vlrUnit.doubleValue() == 0 && !ComercialUtils.aceitaVlrUnitZero(cabVO)) {
          throw SKError.registry(TSLevel.ERROR, "CORE_E04667", new Exception("Preço de venda não pode ser zero. Produto: " + itemVO.asBigDecimal("CODPROD")));
        }

        // Price fields change only when the price did. A percentage discount is then flagged to be
        // recomputed at line 834, after any proportional adjustment.
        if (antVlrUnit.doubleValue() != vlrUnit.doubleValue()) {
          itemVO.setProperty("VLRUNIT", vlrUnit);
          itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, qtdNeg, itemVO.asBigDecimalOrZero("VLRUNIT")));
          itemVO.setProperty("VLRCUS", vlrUnit);
          if (itemVO.asDouble("PERCDESC") != 0) {
            refazerDesconto = true;
          }
        }

      } else if ("S".equals(topFaturaVO.asString("ATUALPRECOFAT")) && (!paramDtValRecalcPreco || this.cabOrigemVO.getProperty("DTVAL") == null || this.cabOrigemVO
          .asTimestamp("DTVAL").getTime() < cabVO.asTimestamp("DTNEG").getTime())) {
        refazerDesconto = recalcularPreco(cabVO, itemVO, this.cabOrigemVO, topFaturaVO);
      } else if (("D".equals(topOrigemVO.asString("USARPRECOCUSTO"))) && ("P".equals(topFaturaVO.asString("USARPRECOCUSTO")))) {
        refazerDesconto = recalcularPreco(cabVO, itemVO, this.cabOrigemVO, topFaturaVO);
      }

      if ("S".equals(topFaturaVO.asString("SOLCOMPRA"))) {
        itemVO.setProperty("SOLCOMPRA", "S");
      }

      avanca = true;
      ultimaDtValidade = null;

      boolean alterouStatusLote = EstoqueHelpper.isDifferentStatusLote(topOrigemVO.asString("STATUSBAIXAEST"), topFaturaVO.asString("STATUSBAIXAEST"));
      String novoStatusLote = alterouStatusLote ? EstoqueHelpper.getStatusLote(topFaturaVO.asString("STATUSBAIXAEST")) : null;

      // && binds tighter than ||. Lots are validated when the company uses automatic lots, the
      // product is lot-controlled ("L"), and either ATUALESTOQUE is -1 or all of the reserve
      // parameter, RESERVA = "S", VALEST not "N" and ATUALESTOQUE = 1 hold.
      boolean validarLote = LoteAutomaticoHelper.empUsaLoteAutomatico(cabVO) && (itemVO.asInt("ATUALESTOQUE") == -1 || (paramEstoqueMenosReserva && "S"
          .equals(itemVO.asString("RESERVA"))) && !"N".equals(topFaturaVO.asString("VALEST")) && itemVO.asInt("ATUALESTOQUE") == 1)
          && "L".equals(prodVO.asString("TIPCONTEST"));
      // hasControle is false only when the trimmed control equals a single space.
      boolean hasControle = !" ".equals(ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")));

      if ("D".equals(topFaturaVO.asString("TIPMOV")) && "L".equals(prodVO.asString("TIPCONTEST")) && "S".equals(prodVO.asString("USASTATUSLOTE"))) {
        String statusLoteAtual =
            NativeSql.getString("STATUSLOTE", "TGFEST", "CODPROD = ? AND CODEMP = ? AND CONTROLE = ? AND STATUSLOTE IS NOT NULL", new Object[] {
                (itemVO.asBigDecimal("CODPROD")), (itemVO.asBigDecimal("CODEMP")), (itemVO.asString("CONTROLE")) });
        if (statusLoteAtual != null) {
          itemVO.setProperty("STATUSLOTE", statusLoteAtual);
        }
      }

      if (validarLote && hasControle) {
        validarLoteVencido(itemVO);
      }

      boolean adiarAtualEstoque = (itemVO.asInt("ATUALESTOQUE") == 0 && "S".equals(topFaturaVO.asString("ADIARATUALEST")));

      boolean controlePorLote = "L".equals(prodVO.asString("TIPCONTEST"));
      // Rejected because the TOP defers the stock update while the lots would come from the
      // conferência.
      if (controlePorLote && !hasControle && isLoteDaConferencia() && adiarAtualEstoque) {
        DynamicVO configConferenciaVO = topOrigemVO.asDymamicVO("ConfiguracaoConferencia");
        throw SKError.registry(TSLevel.ERROR, "CORE_E04668", new Exception(
            "Não é posível faturar para uma TOP que adia atualização do estoque quando a Conferência aponta os lotes. \n[Top: " +
                topFaturaVO.asBigDecimal("CODTIPOPER").toString() + " - " + topFaturaVO.asString("DESCROPER").toString() + ", " +
                "Configuração da conferência: " + configConferenciaVO.asBigDecimal("NUCCO").toString() + " - " + configConferenciaVO.asString("DESCRICAO") +
                "]."));
      }

      // Lot-validated items with no control take the else branch, where atualizaControle picks the
      // lot.
      if (!validarLote || hasControle) {
        if ("S".equals(((ResultSet) decorator).getString("RESERVA")) && !"N".equals(topOrigemVO.asString("VALEST"))) {
          //Checagem de estoque antes do faturamento, somente para venda
          if (cfg.isValidarEstoqueAntes() && "V".equals(cabVO.asString("TIPMOV"))) {
            itemVO.setProperty("QTDNEG", estoqueEmpresaOuQtdNeg(itemVO));
          } else if (!paramEstoqueMenosReserva && cfg.isFaturaEmEstoque()) {
            ComercialUtils.ResultadoValidaEstoque rve =
                ComercialUtils.validaEstoque(itemVO.asBigDecimal("CODEMP"), itemVO
                    .asBigDecimal("CODLOCALORIG"), itemVO.asBigDecimal("CODPROD"), itemVO.asString("CONTROLE"), itemVO.asString("STATUSLOTE"));
            if (!"N".equals(rve.valEst)) {
              if (rve.qtdEst.doubleValue() <= 0) {
                itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
                qtdItensIgnoradosFaltaEstoque++;
              } else if (rve.qtdEst.doubleValue() < itemVO.asDouble("QTDNEG")) {
                itemVO.setProperty("QTDNEG", rve.qtdEst);
                qtdItensParciaisFaltaEstoque++;
              }
            }
          } else {
            if (alterouStatusLote) {
              EstoqueHelpper.validarStatusLote(itemVO, novoStatusLote);
            }
          }
        } else {
          if (cfg.isValidarEstoqueAntes() && "V".equals(cabVO.asString("TIPMOV"))) {
            itemVO.setProperty("QTDNEG", estoqueEmpresaOuQtdNeg(itemVO));
          } else {
            String valEst = null;
            BigDecimal qtdEst = BigDecimal.ZERO;

            // WMS-driven billing, billing by conferência, and configurations that ignore
            // validation skip the stock check.
            if (faturaPeloEstWMS || faturarPelaConferencia || cfg.isIgnorarValidacaoEstoque()) {
              valEst = "N";
            } else {
              avanca = tratarLocalCuringa(prodVO, itemVO, cabVO, (ResultSet) decorator, avanca);

              itemVO.setAceptTransientProperties(true);
              itemVO.setProperty("NUNOTAORIG", ((ResultSet) decorator).getBigDecimal("NUNOTA"));

              ComercialUtils.ResultadoValidaEstoque rve = validaEstoque(itemVO, cabVO);
              valEst = rve.valEst;
              qtdEst = rve.qtdEst;
            }

            // A full purchase return ("E") skips the check when validation returns "A".
            if ("A".equals(valEst) && paramDevolverCompraCompleta && "E".equals(cabVO.asString("TIPMOV"))) {
              valEst = "N";
            }

            if (!"N".equals(valEst) && cfg.isFaturaEmEstoque() && qtdEst.doubleValue() < itemVO.asDouble("QTDNEG")) {
              if (qtdEst.doubleValue() <= 0) {
                itemVO.setProperty("QTDNEG", BigDecimal.ZERO);
                qtdItensIgnoradosFaltaEstoque++;
              } else {
                if ("S".equals(topFaturaVO.asString("VALIDAAGRUPMIN"))) {
                  double agrupMin = prodVO.asDouble("AGRUPMIN");
                  if (!ComercialUtils.agrupamentoMinimoValido(agrupMin, qtdEst.doubleValue())) {
                    //Fatura somente múltiplos do agrupamento mínimo
                    qtdEst = BigDecimalUtil.valueOf(BigDecimalUtil.truncate(qtdEst.doubleValue() / agrupMin, 0).intValue() * agrupMin);
                    mensagens.add(String.format("O estoque disponível do produto %s não é compatível com seu agrupamento mínimo, foi faturado somente o suficiente para respeitá-lo.",
                        itemVO.asBigDecimal("CODPROD").toString()));
                  }
                }

                itemVO.setProperty("QTDNEG", qtdEst);
                qtdItensParciaisFaltaEstoque++;
              }

              if ("E".equals(cabVO.asString("TIPMOV"))) {
                mensagens.add("Estamos ajustando a qtd da devolução para a qtd em estoque. Cód.Produto: " + itemVO.asBigDecimal("CODPROD"));
              }
            }
          }
        }
      } else {
        //Lote automático: o controle é definido ao atualizar o estoque
        avanca = atualizaControle(campoQtd, itemVO, (ResultSet) decorator, cabVO);
        isExplodindoLote = !avanca;
      }

      avanca = tratarLocalCuringa(prodVO, itemVO, cabVO, (ResultSet) decorator, avanca);


      // An indemnity kit item whose whole total is discount moves that discount into
      // totalDescIndenizacao. Line 813 keeps such items even at zero quantity.
      if (paramDescIndenizacao && "D".equals(itemVO.asString("USOPROD")) && itemVO.asDouble("VLRTOT") == itemVO.asDouble("VLRDESC")
          && itemVO.asDouble("VLRDESC") != 0) {
        totalDescIndenizacao += Math.abs(itemVO.asDouble("VLRDESC"));
        itemVO.setProperty("VLRDESC", BigDecimal.ZERO);
        //Se a quantidade ou o total mudaram, refaz o total do item.
      } else if (!"D".equals(itemVO.asString("USOPROD")) &&
          (itemVO.asDouble("QTDNEG") != qtdOri.doubleValue() || (isQueSomaIteGrupoAtiva && queSomaIteGrupoRset != null
              && BigDecimalUtil.getValueOrZero(queSomaIteGrupoRset.getBigDecimal("VLRTOT")).compareTo(itemVO.asBigDecimalOrZero("VLRTOT")) != 0))) {
        itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
      } else if ((paramConfKitInd && "D".equals(itemVO.asString("USOPROD")) && itemVO.asDouble("QTDNEG") != qtdOri.doubleValue())) {
        //Kits com quantidade alterada também têm o total refeito.
        itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
      }

      //Venda cupom fiscal (pré venda)
      if (ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, this.topFaturaVO)) {
        ComercialUtils.validarCasasDecimaisPreVendaDAV(itemVO);

        if (!isVolumeAlternativo(itemVO, prodVO)) {
          itemVO.setProperty("QTDNEG", BigDecimalUtil.getRounded(itemVO.asDouble("QTDNEG"), prodVO.asInt("DECQTD")));
          itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(itemVO.asDouble("VLRUNIT"), getDecVlrUnit(itemVO, prodVO)));
          itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimal("VLRUNIT")));
        }
      }


      //Quantidades zeradas ou negativas
      qtdNeg = itemVO.asBigDecimalOrZero("QTDNEG");
      // A zero or negative quantity creates no item. It removes the item from the counts and, when
      // billing from stock without leaving items pending, marks the origin item PENDENTE = "N".
      if (qtdNeg.doubleValue() <= 0
          && !(paramDescIndenizacao && "D".equals(itemVO.asString("USOPROD")))) {
        descontarContado(nomeContagem, ((ResultSet) decorator).getString("USOPROD"));
        if (!cfg.isDeixarItemPendente() && cfg.isFaturaEmEstoque()) {
          PersistentLocalEntity itemEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
              new Object[] { ((ResultSet) decorator).getBigDecimal("NUNOTA"), ((ResultSet) decorator).getBigDecimal("SEQUENCIA") });
          DynamicVO itemUpdVO = (DynamicVO) itemEntity.getValueObject();
          itemUpdVO.setProperty("PENDENTE", "N");
          recalcularValoresEmMoeda(itemUpdVO);
          itemEntity.setValueObject((EntityVO) itemUpdVO);
          itemUpdVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { itemUpdVO.asBigDecimal("NUNOTA"), itemUpdVO.asBigDecimal("SEQUENCIA") });
        }

        queSomaIteEOF = !((ResultSet) decorator).next();
      } else {
        if (qtdNeg.doubleValue() != qtdOri.doubleValue()) {
          proporcional(itemVO, qtdOri, qtdNeg);
          // The reduction is scaled to the quantity actually billed: 12.00 / 10 × 7 = 8.40.
          parcelaReducaoDevidoIpiStEmbutido =
              BigDecimalUtil.getRounded(parcelaReducaoDevidoIpiStEmbutido.doubleValue() / qtdOri.doubleValue() * qtdNeg.doubleValue(), 2);
        }
        if (refazerDesconto) {
          refazVlrDesc(itemVO, prodVO);
        }

        arrumarCSTIPI(cabVO.asString("TIPMOV"), itemVO, cabVO);
        // Never null here, because line 206 has already stored this key in the same pass.
        ResumoItemFaturado resumoItem = resumoOrigemRemessa.get(keySequenciaFaturada);
        resumoItem.addQtdFaturada(qtdNeg);

        PersistentLocalEntity itemEntity;

        if (itemVO.asString("CODVOL").equals(prodVO.asString("CODVOL"))) {
          itemVO.setProperty("M3", itemVO.asBigDecimal("QTDNEG").multiply(prodVO.asBigDecimalOrZero("M3")));
          if (transfVendaCompra && paramUtilizaLocal) {
            itemVO.setProperty("CODLOCALORIG", cfg.getCodLocalDestino());
          }
        } else {
          //Unidades de venda alternativas
          DynamicVO volAltVO =
              UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"));
          if (volAltVO != null) {
            BigDecimal vlrDigitado =
                BigDecimalUtil.getRounded(UnidadeProdutoUtils.getQuantidadeVolumeAlternativo(itemVO.asBigDecimal("QTDNEG"), volAltVO),
                    UnidadeProdutoUtils.getDecimaisVOA());
            itemVO.setProperty("M3", vlrDigitado.multiply(volAltVO.asBigDecimalOrZero("M3")));
          }
          if (cfg.isFaturarTransbordo()) {
            itemVO.setProperty("CODLOCALORIG", cfg.getCodLocalItem());
          } else if (transfVendaCompra && paramUtilizaLocal) {
            itemVO.setProperty("CODLOCALORIG", cfg.getCodLocalDestino());
          }

          //Tratamento para não utilizar o volume proibido
          if ((StringUtils.getEmptyAsNull(paramCodVolProibido)) != null) {
            try {
              DynamicVO cplParcVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ComplementoParc", new Object[] { cabVO.asBigDecimal("CODPARC") });
              if (StringUtils.getEmptyAsNull(cplParcVO.asString("CODVOLFAT")) != null) {
                DynamicVO volFatVO =
                    UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), cplParcVO.asString("CODVOLFAT"), itemVO.asString("CONTROLE"));
                if (volFatVO != null && !cplParcVO.asString("CODVOLFAT").equals(itemVO.asString("CODVOL"))) {
                  itemVO.setProperty("CODVOL", cplParcVO.asString("CODVOLFAT"));
                }
              }
            } catch (FinderException ex) {
            }
          }
          itemVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
          itemVO.setProperty("CODUSU", (AuthenticationInfo.getCurrent().getUserID()));
        }

        // Any item already stored under this key is removed first, so createEntity replaces it
        // instead of colliding with it.
        try {
          itemEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
              new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
          itemEntity.remove();
        } catch (FinderException ex) {
          // Não há item de nota a ser removido
        }
        recalcularValoresEmMoeda(itemVO);

        itemEntity = dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO);

        if ((Boolean) MGECoreParameter.getParameter("br.com.meldaria.validar.regra.negocio.faturamento")) {
          RegraDinamicaHelper regrasDinamicas = new RegraDinamicaHelper("TGFITE", RegraDinamicaHelper.PORTAIS, RegraDinamicaHelper.SALVAR_ITEM);
          regrasDinamicas.setPk1(itemVO.asBigDecimal("NUNOTA"));
          regrasDinamicas.setPk2(itemVO.asBigDecimal("SEQUENCIA"));
          regrasDinamicas.executarRegrasDaTop(cabVO.asBigDecimal("CODTIPOPER"), itemVO.asBigDecimalOrZero("VLRTOT"));
        }

        // Reloaded so the totals below use the values as persisted after creation.
        itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });

        if (ehTransfICMS) {
          transfICMS += itemVO.asDouble("QTDNEG") * itemVO.asDouble("VLRICMS") / itemVO.asDouble(campoQtd);
          totTransfICMS += itemVO.asDouble("VLRICMS");
        }

        // Kit components (USOPROD "D") stay out of the note totals. Example: 100 + 5 - 2 - 3 =
        // 100, plus 10 when the TOP adds ST.
        if (!"D".equals(itemVO.asString("USOPROD"))) {
          total += (itemVO.asDouble("VLRTOT") +  itemVO.asDouble("VLRIPI")) - (itemVO.asDouble("VLRDESC")) - (itemVO.asDouble("VLRREPRED"));

          if (topFaturaVO.asBoolean("SOMASUBST")) {
            total += itemVO.asDouble("VLRSUBST");
          }

          baseICMS += itemVO.asDouble("BASEICMS");
          vlrICMS += itemVO.asDouble("VLRICMS");
        }

        //Chave do item atual, considerando produtos com kits
        long codProd = ((ResultSet) decorator).getLong("CODPROD");
        int codLocal = ((ResultSet) decorator).getInt("CODLOCALORIG");
        String controle = ComercialUtils.trimControleEstoque(((ResultSet) decorator).getString("CONTROLE"));
        String chaveProdutoPai;
        boolean temProdutoPai = false;
        try {
          ((ResultSet) decorator).findColumn("PRODUTO_PAI");
          temProdutoPai = true;
        } catch (SQLException ex) {
          //não é kit... não faz nada
        }
        if (temProdutoPai) {
          chaveProdutoPai = ((ResultSet) decorator).getString("PRODUTO_PAI");
          if (StringUtils.isEmpty(chaveProdutoPai)) {
            chaveProdutoPai = "*";
          }
        } else {
          chaveProdutoPai = "*";
        }

        while (!queSomaIteEOF &&
            (("*".equals(chaveProdutoPai)) || (StringUtils.getNullAsEmpty(chaveProdutoPai).equals(((ResultSet) decorator).getString("PRODUTO_PAI")))) &&
            (codProd == ((ResultSet) decorator).getLong("CODPROD")) &&
            (cfg.isFaturarTransbordo() || (codLocal == ((ResultSet) decorator).getInt("CODLOCALORIG"))) &&
            (controle.equals(ComercialUtils.trimControleEstoque(((ResultSet) decorator).getString("CONTROLE"))) ||
                ((itemVO.asLong("CODPROD")) != (((ResultSet) decorator).getLong("CODPROD")))) &&
            ((
                ("1-2".indexOf(tipMov) < 0) ||
                    ("1-2".indexOf(tipMov) >= 0) &&
                        ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")).equals(ComercialUtils.trimControleEstoque(((ResultSet) decorator)
                            .getString("CONTROLE"))) &&
                        BigDecimalUtil.getRoundedDouble(itemVO.asDouble("VLRUNIT"), getDecVlrUnit(itemVO, prodVO)) == BigDecimalUtil.getRoundedDouble(((ResultSet) decorator)
                            .getDouble("VLRUNIT"), getDecVlrUnit(itemVO, prodVO)))
            )
            ) {
          // In grouped billing, each origin row is linked with its own pending quantity: campoQtd
          // - QTDENTREGUE - QTDCONFERIDA. The whole remainder is taken when the delivered quantity
          // exceeds the negotiated one. The remainder also caps the row when billing from stock or
          // with WMS/checked quantities.
          if (!cfg.isUmaNotaPorPedido() && !isExplodindoLote) {
            if (producaoOtica) {
              qtdEnt = BigDecimal.ZERO;
            } else {
              qtdEnt = BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal(campoQtd))
                  .subtract(BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal("QTDENTREGUE")))
                  .subtract(BigDecimalUtil.getValueOrZero(((ResultSet) decorator).getBigDecimal("QTDCONFERIDA")));

              if (Math.abs(((ResultSet) decorator).getDouble("QTDENTREGUE")) > Math.abs(BigDecimalUtil.getValueOrZero(((ResultSet) decorator)
                  .getBigDecimal(campoQtd)).doubleValue())) {
                qtdEnt = qtdNeg;
              }

              if ((cfg.isFaturaEmEstoque() || temQTDSEPWMS || temQTDESTCONF) && qtdEnt.doubleValue() > qtdNeg.doubleValue()) {
                qtdEnt = qtdNeg;
              }
            }
          } else if (temQTDTGFCOI || producaoOtica) {
            qtdEnt = BigDecimal.ZERO;
          } else {
            // With one note per order, the origin row is linked with the item's full quantity.
            qtdEnt = itemVO.asBigDecimalOrZero("QTDNEG");
          }

          // qtdNeg becomes what is still unassigned to origin rows.
          qtdNeg = qtdNeg.subtract(qtdEnt);

          incluiVarSer(cabVO, itemVO, ((ResultSet) decorator).getBigDecimal("NUNOTA"),
              ((ResultSet) decorator).getBigDecimal("SEQUENCIA"),
              qtdEnt, !"N".equals(((ResultSet) decorator).getString("FATURAR")), false);

          if (!"T".equals(topOrigemVO.asString("TIPMOV")) && "E".equals(prodVO.asString("TIPCONTEST"))) {
            if (NumeroSerieGlobalHelper.usaSerieGlobal()) {
              DynamicVO newTopVO = cabVO.asDymamicVO("TipoOperacao");
              if (("D-E".indexOf(cabVO.asString("TIPMOV")) == -1) && "E-B".indexOf(newTopVO.asString("ATUALEST")) > -1) {
                int qtdSerInc = incluirSerie(cabVO.asString("TIPMOV"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"),
                    ((ResultSet) decorator).getBigDecimal("NUNOTA"), ((ResultSet) decorator).getBigDecimal("SEQUENCIA"));
                if (qtdSerInc == 0) {
                  dwfEntityFacade.getDAOInstance("ItemNota").populateDeattachedValueObject(itemVO, null, true, false, false);
                  NumeroSerieGlobalHelper.ajustarSeries(itemVO, serieEspecifica);
                }
              }
            } else {
              incluirSerie(cabVO.asString("TIPMOV"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"),
                  ((ResultSet) decorator).getBigDecimal("NUNOTA"), ((ResultSet) decorator).getBigDecimal("SEQUENCIA"));
            }
          }

          // For tipMov "1", exactly one origin row is merged per item.
          if ("1".equals(tipMov)) {
            queSomaIteEOF = !((ResultSet) decorator).next();
            break;
          }

          // When avanca is false, the row is not advanced, so it is handled again on the next
          // pass.
          if (avanca) {
            queSomaIteEOF = !((ResultSet) decorator).next();
          }

          if (cfg.isUmaNotaPorPedido() && LoteAutomaticoHelper.empUsaLoteAutomatico(cabVO) && ultimaDtValidade != null) {
            atualizaDtValidade(itemVO);
          }

          // One note per order, or a row that is not advanced, ends the merge after a single row.
          if (cfg.isUmaNotaPorPedido() || !avanca) {
            break;
          }
        }

        boolean atualizouItem = false;
        if ("X".equals(statusNota)) {
          Collection<?> itensPendentes = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
              "this.NUNOTA = ? and this.SEQUENCIA = ? and this.STATUSNOTA = ?",
              new Object[] { cabVO.asBigDecimal("NUNOTA"), seq, "P" }));
          if (!itensPendentes.isEmpty()) {
            PersistentLocalEntity itemUpdEntity = (PersistentLocalEntity) itensPendentes.iterator().next();
            DynamicVO itemUpdVO = (DynamicVO) itemUpdEntity.getValueObject();


            itemUpdVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));

            // Stock effect for the item: ATUALESTMP for raw material, -1 for "B", 1 for "R" or
            // "E", otherwise 0.
            if (ComercialUtils.usaAutalestMP(itemVO.asString("USOPROD"), itemVO.asString("RESERVA"))) {
              itemUpdVO.setProperty("ATUALESTOQUE", (topFaturaVO.getProperty("ATUALESTMP")));
            } else if ("B".equals(topFaturaVO.asString("ATUALEST"))) {
              itemUpdVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(-1L));
            } else if ("R".equals(topFaturaVO.asString("ATUALEST")) || ("E".equals(topFaturaVO.asString("ATUALEST")))) {
              itemUpdVO.setProperty("ATUALESTOQUE", BigDecimal.valueOf(1L));
            } else {
              itemUpdVO.setProperty("ATUALESTOQUE", (BigDecimal.ZERO));
            }
            if ("N".equals(topFaturaVO.asString("ATUALESTTERC")) | "S".equals(itemVO.asString("USOPROD")) | "S".equals(topFaturaVO.asString(
                "COMPLEMENTO"))) {
              // não atualiza estoque de terceiros
            } else if ("P".equals(topFaturaVO.asString("ATUALESTTERC")) || "T".equals(topFaturaVO.asString("ATUALESTTERC"))) {
              itemUpdVO.setProperty("TERCEIROS", "S");
              itemUpdVO.setProperty("ATUALESTTERC", topFaturaVO.asString("ATUALESTTERC"));
            } else {
              ComercialUtils.preparaAtualizaoEstoqueTerceirosItemNota(itemUpdVO, cabVO.asBigDecimal("CODPARC"), topFaturaVO.asString(
                  "ATUALESTTERC"), dwfEntityFacade);
            }
            recalcularValoresEmMoeda(itemUpdVO);
            itemUpdEntity.setValueObject((EntityVO) itemUpdVO);
            atualizouItem = true;
          }
        }

        if (!atualizouItem) {
          itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
        }
      }

      // Each item's share of the ST/IPI reduction adds up here, and the sum is passed to
      // calcularDescPeDaNota at the end.
      reducaoDevidoIpiStEmbutido = reducaoDevidoIpiStEmbutido.add(parcelaReducaoDevidoIpiStEmbutido);

      //Desconto especial do parceiro
      if ("V".equals(cabVO.asString("TIPMOV")) && paramUsaDescontoEspecialParceiro) {
        DynamicVO parceiroVO = (DynamicVO) cabVO.asDymamicVO("Parceiro");
        BigDecimal percDescEspecial = parceiroVO.asBigDecimalOrZero("PERCDESCESPECIAL");
        if (percDescEspecial.doubleValue() != 0) {
          PersistentLocalEntity persistentItemNota = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
              new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") });
          itemVO = (DynamicVO) persistentItemNota.getValueObject();

          BigDecimal vlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");

          BigDecimal oldVlrTotLiq = CamposCalculadosItemNota.calculaValorTotalLiquido(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("VLRTOT"), itemVO.asBigDecimal("VLRDESC"), itemVO.asBigDecimal("VLRREPRED"), itemVO.asBigDecimal("VLRSUBST"), itemVO.asBigDecimal("VLRIPI"));

          // The percentage becomes a fraction rounded to 2 places: 5 gives 0.05. A unit of 20.00
          // then loses 1.00 and becomes 19.00.
          percDescEspecial = BigDecimalUtil.getRounded(percDescEspecial.divide(BigDecimalUtil.CEM_VALUE, mathCtx), 2);
          BigDecimal vlrDescEspecial = BigDecimalUtil.getRounded(vlrUnit.multiply(percDescEspecial, mathCtx), 2);

          itemVO.setProperty("VLRUNIT", BigDecimalUtil.getRounded(vlrUnit.subtract(vlrDescEspecial), getDecVlrUnit(itemVO, prodVO)));
          itemVO.setProperty("VLRTOT", getVlrTotal(cabVO, itemVO.asBigDecimalOrZero("QTDNEG"), itemVO.asBigDecimalOrZero("VLRUNIT")));
          this.refazVlrDesc(itemVO, prodVO);
          BigDecimal newVlrTotLiq = CamposCalculadosItemNota.calculaValorTotalLiquido(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("VLRTOT"), itemVO.asBigDecimal("VLRDESC"), itemVO.asBigDecimal("VLRREPRED"), itemVO.asBigDecimal("VLRSUBST"), itemVO.asBigDecimal("VLRIPI"));

          recalcularValoresEmMoeda(itemVO);
          persistentItemNota.setValueObject((EntityVO) itemVO);

          if (vlrOutrosDescontosParceiro == null) {
            vlrOutrosDescontosParceiro = BigDecimal.ZERO;
          }
          // Accumulates the drop in net item value caused by the partner discount. It starts from
          // zero when unset.
          vlrOutrosDescontosParceiro = vlrOutrosDescontosParceiro.add(oldVlrTotLiq.subtract(newVlrTotLiq));

        }
      }

      distribuiValorSTAoFaturar(topOrigemVO, cabVO, prodVO, itemVO);
    }

    // Conferência lots apply only to this call.
    lotesConferencia = null;

    //Inclui as ligações dos itens de kit
    NativeSql sql = new NativeSql(jdbcWrapper);
    // Kit links are inserted after every item exists, so the query sees all of them.
    sql.loadSql(CentralFaturamento.class, "queInsVARKit.sql");
    sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
    ResultSet varRset = sql.executeQuery();
    while (varRset.next()) {
      DynamicVO varVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
      varVO.setProperty("NUNOTA", varRset.getBigDecimal("NUNOTA"));
      varVO.setProperty("SEQUENCIA", varRset.getBigDecimal("SEQUENCIA"));
      varVO.setProperty("NUNOTAORIG", varRset.getBigDecimal("NUNOTAORIG"));
      varVO.setProperty("SEQUENCIAORIG", varRset.getBigDecimal("SEQUENCIAORIG"));
      varVO.setProperty("QTDATENDIDA", varRset.getBigDecimal("QTDATENDIDA"));
      varVO.setProperty("CUSATEND", varRset.getBigDecimal("CUSATEND"));
      varVO.setProperty("ORDEMPROD", varRset.getBigDecimal("ORDEMPROD"));
      dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) varVO);
    }

    if (paramEditMPSomaApenasKit && !paramConfKitInd) {
      somarPrecoMP(cabVO.asBigDecimal("NUNOTA"));
    }

    if (!paramPreservaQtdVol) {
      BigDecimal qtdVol = ComercialUtils.getQtdVol(cabVO.asBigDecimal("NUNOTA"), dwfEntityFacade, jdbcWrapper);
      // The volume count is rounded to the nearest whole number: 2.5 gives 3 and 2.4 gives 2.
      cabVO.setProperty("QTDVOL", BigDecimal.valueOf(Math.round(qtdVol.doubleValue())));
    }

    if (paramSomaPesoMetroCubico) {
      NativeSql sqlVol = new NativeSql(jdbcWrapper);

      sqlVol.appendSql(" SELECT ");
      sqlVol.appendSql(" SUM(C.M3) AS SOMAM3, ");
      sqlVol.appendSql(" SUM(C.PESOBRUTO) AS SOMAPESO ");
      sqlVol.appendSql(" FROM TGFCAB C ");
      sqlVol.appendSql(" WHERE ");
      // Adds up M3 and gross weight of the origin headers linked to this note. It must run after
      // the links are created.
      sqlVol.appendSql(" EXISTS(SELECT 1 FROM TGFVAR V WHERE V.NUNOTA = :NUNOTA AND V.NUNOTAORIG = C.NUNOTA) ");

      sqlVol.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
      ResultSet rs = sqlVol.executeQuery();
      if (rs.next()) {
        cabVO.setProperty("M3", rs.getBigDecimal("SOMAM3"));
        cabVO.setProperty("PESOBRUTO", rs.getBigDecimal("SOMAPESO"));
      }
    }

    calcularDescPeDaNota(cabVO, total, baseICMS, vlrICMS, transfICMS, reducaoDevidoIpiStEmbutido);

  } finally {
    JapeSession.getCurrentSession().addTxProperty("SOESTOQUE", "N");
    ComercialUtils.setTipoValidacaoEstoque(BigDecimal.ZERO, BigDecimal.ZERO);
  }

}
}
