/*
 * Computes a freight value for a load order (TGFORD) or for a single invoice header (TGFCAB) and
 * spreads it over the invoice headers involved; it also generates accompanying and inter-company
 * invoices for a tree of load orders. The constructor opens the JDBC session, reads the user's
 * rights and the system parameters, and prepares the formula evaluator with its SQL-backed types.
 * Each public calcularFrete entry point loads the load order into ordemCargaVO and walks its
 * invoices in SEQCARGA order to build the shared Totais (distance, weights, value, route text). It
 * then takes a total from a manual value, a route category price or the vehicle's formula, and
 * hands it to ratearFrete, which writes VLRFRETE on every invoice, can recompute costs, and is
 * followed by flagging the load order FRETECALC. Fields such as ordemCargaVO, totais, codEmp,
 * numOrdemCarga, tipMov and transbordo carry state from one step to the next, so later steps read
 * what earlier steps stored on the same instance.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.construtor.expressoes.ConstrutorExpressoesHelper;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

@SuppressWarnings("unused")
public class CalculoFrete {
  
  /**
   * Selects the source of the total in the nuNota overload of calcularFrete; only MANUAL is tested
   * there, and every other value, or MANUAL on an invoice without a load order, goes through the
   * vehicle formula.
   */
  public enum TipoCalculo { ESCOLHA, FORMULA, ROTA, MANUAL }
  
  /**
   * Codes matched against the TIPCALCFRETE column. cod is a BigDecimal so it can be compared with
   * equals against asBigDecimal values; BigDecimal.equals also compares scale, so a match needs a
   * scale-zero value, for example 6 and not 6.0.
   */
  public enum TipoCalculoFrete {
    FORMULA_PESO(1), 
    FORMULA_VALOR(2),
    FORMULA_GANHOLOGISTICO(3),
    ROTA_PESO(4),
    ROTA_VALOR(5),
    MANUAL_PESO(6),
    MANUAL_VALOR(7),
    FIXO_MENSAL_TABELA(8);

    private final BigDecimal cod;

    TipoCalculoFrete(int cod) {
      this.cod = new BigDecimal(cod);
    }
    
    /**
     * Used where the code is compared as an int, as in calcularParamsGanhoLogistico and
     * validarFreteFixoMensalOrdemCarga, which avoids the scale rule that applies to equals.
     */
    public int intValue() {
      return this.cod.intValue();
    }
    
  }
  
  public static final String CADASTRAR_DISTANCIA_EVENT = "br.com.meldaria.mgecomercial.event.cadastrarDistancia"; 

  /**
   * The str codes "P" and "C" are the same tipDist values that other methods compare as literals;
   * calcularTotaisRotaIndividual is the place that reads them through the enum. Any other tipDist
   * value means both partner and city pairs are tried.
   */
  public enum TipoDistancia {
    PARCEIROS("P"), CIDADES("C");
    
    private final String str;
    
    TipoDistancia(String str) {
      this.str = str;
    }
  }

  /**
   * Chooses how ratearFrete splits the total: in proportion to gross item weight, to invoice
   * value, or to each invoice's own formula result.
   */
  public enum TipoRateio { PESO, VALOR_TOTAL, GANHO_LOGISTICO; }

  /**
   * codEmp, numOrdemCarga and tipMov are stored by inicializarCalculoFreteOrdemCarga or by the
   * nuNota overload, and ratearFrete rebuilds its invoice query from them, so they must describe
   * the calculation in progress.
   */
  private BigDecimal codEmp;
  private BigDecimal codUsu;
  private BigDecimal numOrdemCarga;
  private BigDecimal paramModeloNotaCompraInterCompany;

  private BigDecimal paramModeloNotaTransbordo;

  private BigDecimal paramModeloNotaVendaInterCompany;

  private BigDecimal paramTabPrecoInterCompany;
  
  /**
   * Keys of the load orders on the current recursion path of gerarFilhosOrdemCarga; a key met
   * again on the same path means a cycle.
   */
  private Collection<Object> ordemCargaRef;
  /**
   * Filled by calcularTotaisRotaGeral, or replaced per invoice in calcularParamsGanhoLogistico. It
   * is handed to the formula as TOTAIS and supplies the weight and value divisors in ratearFrete.
   */
  private Totais totais;
  /**
   * When set, gerarFilhosOrdemCarga leaves out the stored child with the same CODEMP and
   * ORDEMCARGA and attaches this object in its place under the matching parent.
   */
  private DynamicVO ordemCargaAlterada;

  /**
   * The load order of the current calculation. The nuNota overload leaves it null when the invoice
   * has no load order, and many methods branch on that null: avaliarFormula,
   * calcularTotaisRotaGeral, gravarTotaisRota, setFreteCalculado and temOrdemCarga.
   */
  private DynamicVO ordemCargaVO;
  private EntityFacade dwfEntityFacade;
  private JdbcWrapper jdbc;
  private String paramEmpresasColigadas;
  private String paramEmpresasInterCompany;
  private String paramLocaisInterCompany;
  private String tipMov;
  /**
   * Both dates start at the zero date in the constructor and are bound as the DTPREVSAIDA BETWEEN
   * range of the TotaisV query in avaliarFormula.
   */
  private Timestamp dtSaidaFinal;
  private Timestamp dtSaidaInicial;

  /**
   * paramCalcCusto turns on the cost recalculation at the end of ratearFrete; paramDeprezarEmpresa
   * turns on the company pairing in getCodEmp2.
   */
  private boolean paramCalcCusto;
  private boolean paramDeprezarEmpresa;
  /**
   * True when the user code is null or zero, or when the user's CONTACESSO contains "U"; when
   * false, recalculating an order flagged FRETECALC, or an invoice that already has freight, is
   * rejected.
   */
  private boolean podeRecalcularFrete; 
  /**
   * True only while gerarNotasAcompanhamento runs. It makes the route walks read each row's own
   * order origin and destination columns, and it makes getCodEmp2 return the company unchanged.
   */
  private boolean transbordo;
  /**
   * True when the parameter holding the model note is positive; montarCriterioEmpresas then leaves
   * the coligated companies out of the company filter.
   */
  private boolean cn48;

  private AvaliadorFormula avaliadorFormula;
  /**
   * SQL templates built once in inicializaContextoFormula and re-read on every avaliarFormula
   * call, so each call starts from the untouched template text.
   */
  private StringBuffer sbVeiculo;
  private StringBuffer sbOrdemCarga;
  private StringBuffer sbTotaisV;

  /**
   * The session is opened before anything else because inicializarParametros already runs a query
   * through this JdbcWrapper; parameters are read before the formula context is built.
   */
  public CalculoFrete(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
     this.jdbc = jdbc;
     this.codUsu = codUsu;
     this.jdbc.openSession();
     this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
     this.ordemCargaRef = new HashSet<>();
     this.dtSaidaInicial = new Timestamp(TimeUtils.getZeroDate());
     this.dtSaidaFinal = new Timestamp(TimeUtils.getZeroDate());
     
     inicializarParametros();
     inicializaContextoFormula();
   }

  /**
   * Builds three SQL templates with marked blocks: AVALFORM_SQL and AVALFORM_ORACLE blocks hold a
   * TOP 0 or ROWNUM < 1 form that returns no rows, and a NORMAL block holds the real filter.
   * avaliarFormula runs each template through removeBlockAndComments and binds one parameter per
   * placeholder of the NORMAL block.
   */
  private void inicializaContextoFormula() throws Exception {
    sbVeiculo = new StringBuffer();
    
    sbVeiculo.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ *");
    sbVeiculo.append(" FROM TGFVEI");
    sbVeiculo.append(" WHERE ");
    sbVeiculo.append(" /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/");
    sbVeiculo.append(" /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/");
    sbVeiculo.append(" /*NORMAL CODVEICULO = ? NORMAL*/");

    sbOrdemCarga = new StringBuffer();

    sbOrdemCarga.append("SELECT  /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/ *");
    sbOrdemCarga.append(" FROM TGFORD");
    sbOrdemCarga.append(" WHERE ");
    sbOrdemCarga.append(" /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/");
    sbOrdemCarga.append(" /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/");
    sbOrdemCarga.append(" /*NORMAL (CODEMP = ? OR CODEMP = ?)");
    sbOrdemCarga.append("  AND ORDEMCARGA = ? NORMAL*/ ");

    sbTotaisV = new StringBuffer();
    
    sbTotaisV.append("SELECT /*AVALFORM_SQL TOP 0 AVALFORM_SQL*/");
    sbTotaisV.append("  ORD.CODVEICULO");
    // Distance per vehicle is the sum over its orders of KMFIN minus KMINIC, with a null odometer
    // read as zero; for example KMINIC 1000 and KMFIN 1045 add 45.
    sbTotaisV.append("  ,SUM(nullValue(ORD.KMFIN,0) - nullValue(ORD.KMINIC,0)) AS KM");
    sbTotaisV.append("  ,SUM(CAB.VLRFRETE) AS VLRFRETE");
    sbTotaisV.append(" FROM");
    sbTotaisV.append("  TGFORD ORD");
    sbTotaisV.append("  ,TGFCAB CAB");
    sbTotaisV.append(" WHERE ");
    sbTotaisV.append(" /*AVALFORM_SQL 1 = 1 AVALFORM_SQL*/");
    sbTotaisV.append(" /*AVALFORM_ORACLE ROWNUM < 1 AVALFORM_ORACLE*/");
    sbTotaisV.append("/*NORMAL ORD.DTPREVSAIDA BETWEEN ? AND ?");
    sbTotaisV.append("  AND ORD.CODVEICULO = ?");
    sbTotaisV.append("  AND CAB.ORDEMCARGA = ORD.ORDEMCARGA");
    sbTotaisV.append("  AND CAB.SEQCARGA IS NOT NULL AND CAB.SEQCARGA > 0 ");
    // Placeholder that avaliarFormula replaces with " AND " plus the user's company filter on
    // CAB.CODEMP, or with nothing when that filter has no where text.
    sbTotaisV.append("  ${filtro.central.certificacao} NORMAL*/");
    sbTotaisV.append(" GROUP BY ORD.CODVEICULO");
    
    this.avaliadorFormula = new AvaliadorFormula();
    this.avaliadorFormula.registryAllStaticFunctions();
    this.avaliadorFormula.registryAllInstanceFunctions();
    
    // When cities may not be mixed, only the "queNotas" type is registered. Otherwise Veiculo,
    // OrdemCarga and TotaisV are registered up front; avaliarFormula registers those three again
    // whenever a row is found, whichever branch ran here.
    boolean misturarCidade = (boolean)MGECoreParameter.getParameter("com.misturar.cidades.formacao.carga");
    
    
    if (!misturarCidade) {
      // The GROUP BY and ORDER BY suffix is appended so the registered query has the same shape as
      // the one built by montarSqlNota and montarSqlNotas.
      StringBuffer sbQueNotas = new StringBuffer(ConstrutorExpressoesHelper.loadQueryFile(getClass(), "queNotas.sql"));
      ConstrutorExpressoesHelper.registryTypeSql(this.avaliadorFormula, "queNotas", sbQueNotas.append(montarAgrupamentoNotas()).toString());
    } else {
      ConstrutorExpressoesHelper.registryTypeSql(this.avaliadorFormula, "Veiculo", this.sbVeiculo.toString());
      ConstrutorExpressoesHelper.registryTypeSql(this.avaliadorFormula, "OrdemCarga", this.sbOrdemCarga.toString());
      ConstrutorExpressoesHelper.registryTypeSql(this.avaliadorFormula, "TotaisV", this.sbTotaisV.toString());
    }
  }
  
  /**
   * Returns the shared evaluator, which keeps the registered types and the values from the last
   * avaliarFormula call.
   */
  public AvaliadorFormula getAvaliadorFormula() {
    return this.avaliadorFormula;
  }

  /**
   * Goes through the private overload with a null load order, so the TIPDIST override for manual
   * types is not applied and only the vehicle formula decides the distance type.
   */
  public Collection<InfoCadastroDistancia> buscarDistanciasACadastrar(BigDecimal nuNota) throws Exception {
    return buscarDistanciasACadastrar(nuNota, null, null, null);
  }

  /**
   * Load-order variant; passing a load order enables the TIPDIST override for manual types 6 and
   * 7, with "P" as the fallback.
   */
  public Collection<InfoCadastroDistancia> buscarDistanciasACadastrar(BigDecimal codEmp, BigDecimal ordemCarga, String tipMov) throws Exception {
    return buscarDistanciasACadastrar(null, codEmp, ordemCarga, tipMov);
  }

  /**
   * Formula or manual calculation for a load order. The init step loads the order, applies the
   * recalculation and financial checks, counts deliveries and builds and saves the route totals.
   * Types 6 and 7 take the order's typed VLRFRETE; any other type runs the vehicle formula, which
   * yields 0 when the vehicle has no formula.
   */
  public void calcularFrete(BigDecimal codEmp, BigDecimal numOrdemCarga, TipoRateio tipoRateio, String tipMov) throws Exception {
    
    // Marks the Jape session with com.calculo.frete before any entity is written in this call.
    JapeSession.putProperty("com.calculo.frete", Boolean.TRUE);

    inicializarCalculoFreteOrdemCarga(codEmp, numOrdemCarga, tipMov);
    double valorTotalFrete = 0d;
    BigDecimal tipCalcFrete = this.ordemCargaVO.asBigDecimal("TIPCALCFRETE");
    
    if (TipoCalculoFrete.MANUAL_PESO.cod.equals(tipCalcFrete) || TipoCalculoFrete.MANUAL_VALOR.cod.equals(tipCalcFrete)) {
      valorTotalFrete = this.ordemCargaVO.asDouble("VLRFRETE");
    } else /*Calculo por formula mesmo*/ {
      valorTotalFrete = calcularFreteFormula(this.ordemCargaVO.asBigDecimalOrZero("CODVEICULO"));
    }
    
    ratearFrete(valorTotalFrete, tipoRateio);
    // getValueOrZero turns a null order number into zero, so the FRETECALC flag is set only for a
    // real load order.
    if(BigDecimalUtil.getValueOrZero(numOrdemCarga).intValue() != 0 ) {
     setFreteCalculado();
    }
    
  } 

  /**
   * Route-price calculation. The vehicle must be linked to the order with a non-zero CODVEICULO,
   * and its CATEGORIA picks the price row; historico asks for the price version recorded on the
   * order instead of the active one.
   */
  public void calcularFrete(BigDecimal codEmp, BigDecimal numOrdemCarga, BigDecimal codRota, TipoRateio tipoRateio, String tipMov, boolean historico) throws Exception {

    JapeSession.putProperty("com.calculo.frete", Boolean.TRUE);

    inicializarCalculoFreteOrdemCarga(codEmp, numOrdemCarga, tipMov);
    
      
      DynamicVO veiculoVO = this.ordemCargaVO.asDymamicVO("Veiculo");
    
      if (veiculoVO == null || veiculoVO.asInt("CODVEICULO") == 0) {
        throw new Exception("Não existe veículo configurado para a ordem de carga " + ordemCargaVO.asInt("ORDEMCARGA") + " e empresa " + ordemCargaVO.asInt("CODEMP") + " .");
      } 
      double valorTotalFrete = calcularFreteRota(codRota, veiculoVO.asString("CATEGORIA"), historico);
      ratearFrete(valorTotalFrete, tipoRateio);
      if(BigDecimalUtil.getValueOrZero(numOrdemCarga).intValue() != 0 ) {
       setFreteCalculado();
      }
  }

  /**
   * Calculation for one invoice. ordemCargaVO is reset first so an order left from an earlier call
   * on this instance cannot leak into this one. The fixed-monthly, recalculation and financial
   * checks run before any query; if the invoice query returns no row, the method ends without
   * writing anything.
   */
  public void calcularFrete(BigDecimal nuNota, TipoRateio tipoRateio, TipoCalculo tipoCalculo) throws Exception {

    JapeSession.putProperty("com.calculo.frete", Boolean.TRUE);

    this.ordemCargaVO = null;
    DynamicVO notaVO = buscarNota(nuNota);
    
    validarFreteFixoMensalNota(notaVO);
    validarFreteCalculadoNota(notaVO);
    
    // Freight counts as already calculated when the invoice's VLRFRETE is non-zero; only then is
    // the financial check run.
    boolean freteJaCalculado = notaVO.asDouble("VLRFRETE") != 0d;
    
    if (freteJaCalculado) {
      validarFreteComFinanceiro(nuNota, null, null);
    }
    
    NativeSql queNota = montarSqlNota(nuNota);
    ResultSet rset = queNota.executeQuery();
    double valorTotalFrete;
    
    if (rset.next()) {
      this.codEmp = rset.getBigDecimal("CODEMP");
      this.numOrdemCarga = rset.getBigDecimal("ORDEMCARGA");
      this.tipMov = notaVO.asString("TIPMOV");
      // The load order is loaded only when the invoice's ORDEMCARGA is non-zero; otherwise
      // ordemCargaVO stays null and the order-related steps below are skipped.
      if(BigDecimalUtil.getValueOrZero(numOrdemCarga).intValue() != 0 ) {
        this.ordemCargaVO = buscarOrdemCarga(this.codEmp, this.numOrdemCarga);
      }

      // A second query is run because the first ResultSet has already moved past its first row,
      // and calcularTotaisRotaGeral must see every row from the start.
      NativeSql sqlNota = montarSqlNota(nuNota);
      
      ResultSet rsetNota = sqlNota.executeQuery();
      calcularTotaisRotaGeral(rsetNota);
      
      if (temOrdemCarga()) {
        gravarTotaisRota(this.totais);
      }
      
      // MANUAL uses the typed VLRFRETE only when the invoice has a load order. Otherwise the
      // formula runs; avaliarFormula still prefers the order's CODVEICULO over the invoice's when
      // ordemCargaVO is set.
      if (tipoCalculo == TipoCalculo.MANUAL && temOrdemCarga()) {
        valorTotalFrete = this.ordemCargaVO.asDouble("VLRFRETE");
      } else {
        valorTotalFrete = calcularFreteFormula(notaVO.asBigDecimal("CODVEICULO"));
      }

      // Passing nuNota limits the split to this single invoice, whose own figures are also the
      // totals, so it receives the whole amount. For example, a total of 100 with PESOITE 40 and
      // an invoice PESOBRUTO of 40 gives 100.
      ratearFrete(valorTotalFrete, tipoRateio, nuNota);
      if (temOrdemCarga()) {
        setFreteCalculado();
      }
    } 
  }

  /**
   * Dispatcher for a load order. If VINCROT is "S" it links a route first, rejects type 8 (fixed
   * monthly), and refreshes QTDENTREGA. Types 4 and 5 go to the route overload with the order's
   * CODROTA; other types, or a route type without CODROTA, go to the formula/manual overload.
   */
  public void calcularFrete(BigDecimal codEmp, BigDecimal numOrdemCarga, String tipMov, boolean historico) throws Exception {

    JapeSession.putProperty("com.calculo.frete", Boolean.TRUE);
    
    this.ordemCargaVO = buscarOrdemCarga(codEmp, numOrdemCarga);

    vincularRotaAutomatico(this.ordemCargaVO);
    
    this.validarFreteFixoMensalOrdemCarga(ordemCargaVO);
    
    this.calcularQtdEntregas(codEmp, numOrdemCarga);

    BigDecimal tipCalcFrete = this.ordemCargaVO.asBigDecimal("TIPCALCFRETE");
    
    BigDecimal codRota = null;
    if (TipoCalculoFrete.ROTA_PESO.cod.equals(tipCalcFrete) || TipoCalculoFrete.ROTA_VALOR.cod.equals(tipCalcFrete)) {
      codRota = this.ordemCargaVO.asBigDecimal("CODROTA");
    } 
    // getTipoRateio maps types 1, 4 and 6 to weight, type 3 to per-invoice formula, and every
    // other code to value.
    TipoRateio tipoRateio = getTipoRateio(this.ordemCargaVO.asBigDecimal("TIPCALCFRETE"));
    if (codRota != null) {
      calcularFrete(codEmp, numOrdemCarga, codRota, tipoRateio, tipMov, historico);
    } else {
      calcularFrete(codEmp, numOrdemCarga, tipoRateio, tipMov);
    } 
  }

  /**
   * Builds the load order tree, generates an accompanying invoice for the root and for each
   * descendant reached through TEMTRANSBORDO children, and then the inter-company invoices.
   * transbordo is set for the whole run and reset in finally, even on failure, so later
   * calculations on this instance go back to normal company pairing.
   */
  public void gerarNotasAcompanhamento(BigDecimal codEmp, BigDecimal numOrdemCarga) throws Exception {
    try {
      this.transbordo = true;
      this.ordemCargaVO = buscarOrdemCarga(codEmp, numOrdemCarga);
      
      gerarFilhosOrdemCarga(this.ordemCargaVO);
      Collection<BigDecimal> notas = new ArrayList<>();
      gerarNotasAcompanhamento(this.ordemCargaVO, notas);
      gerarMovimentacaoInterCompany(this.ordemCargaVO);
      
    } finally {
      this.transbordo = false;
    }
  }

  /**
   * Returns the root order followed by its direct children. gerarFilhosOrdemCarga stores each
   * child's own children under that child's FILHOS, so grandchildren are not in this list.
   */
  public Collection<DynamicVO> getListaOrdemCarga(BigDecimal codEmp, BigDecimal numOrdemCarga) throws Exception {
    DynamicVO ordemCargaPaiVO = buscarOrdemCarga(codEmp, numOrdemCarga);
    gerarFilhosOrdemCarga(ordemCargaPaiVO);
    Collection<DynamicVO> lista = new ArrayList<>();
    lista.add(ordemCargaPaiVO);
    lista.addAll((Collection<DynamicVO>)ordemCargaPaiVO.asCollection("FILHOS"));
    return lista;
  }

  /**
   * Looks up RotaCarga for the partner pair or the city pair, each in either direction, and
   * returns the first DISTANCIA. With no row, equal cities or equal partners give 0, where -1
   * marks a pair as unused. Otherwise it throws DistanciaNaoCadastradaException carrying the
   * partner pair if the origin partner is set, else the city pair, else no codes.
   */
  private static Double calcularDistancia(BigDecimal codParcOrig, BigDecimal codParcDest, BigDecimal codCidOrig, BigDecimal codCidDest) throws Exception {
    StringBuffer sqlDistancia = new StringBuffer();
    
    sqlDistancia.append(" (this.CODPARCORIG = ? AND this.CODPARCDEST = ?)");
    sqlDistancia.append(" OR (this.CODPARCORIG = ? AND this.CODPARCDEST = ?)");
    sqlDistancia.append(" OR (this.CODCIDORIG = ? AND this.CODCIDDEST = ?)");
    sqlDistancia.append(" OR (this.CODCIDORIG = ? AND this.CODCIDDEST = ?)");
    
    // The eight values fill the four clauses in order: partners forward, partners reversed, cities
    // forward, cities reversed, so a distance registered A→B also serves B→A.
    Object[] params = new Object[] { codParcOrig, codParcDest, codParcDest, codParcOrig, codCidOrig, codCidDest, codCidDest, codCidOrig };
    
    FinderWrapper finder = new FinderWrapper("RotaCarga", sqlDistancia.toString(), params);
    
    // When several rows match, the one with the highest CODPARCORIG comes first, so a row keyed by
    // partner codes comes before one whose partner origin is -1.
    finder.setOrderBy("this.CODPARCORIG DESC");
    
    Collection<?> distancias = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
    
    if (!distancias.isEmpty()) {
      return ((DynamicVO)distancias.iterator().next()).asDouble("DISTANCIA");
    }
    
    // Zero is not the -1 marker, so two zero partner codes, which callers produce from null
    // columns, count as the same partner and yield distance 0.
    if ((codCidOrig.intValue() == codCidDest.intValue() && codCidOrig.intValue() != -1 && codCidDest.intValue() != -1) || (codParcOrig.intValue() == codParcDest.intValue() && codParcDest.intValue() != -1
        && codParcOrig.intValue() != -1))
      return Double.valueOf(0d);
    if (codParcOrig.intValue() != -1) {
      DistanciaNaoCadastradaException ex = new DistanciaNaoCadastradaException("Não foi possível calcular a distância entre os parceiros " + codParcOrig + " e " + codParcDest);
      
      ex.codParcOrig = codParcOrig;
      ex.codParcDest = codParcDest;
      
      throw ex;
    } 
    
    if (codCidOrig.intValue() != -1) {
      DistanciaNaoCadastradaException ex = new DistanciaNaoCadastradaException("Não foi possível calcular a distância entre as cidades " + codCidOrig + " e " + codCidDest);
      
      ex.codCidOrig = codCidOrig;
      ex.codCidDest = codCidDest;
      
      throw ex;
    } 

    throw new DistanciaNaoCadastradaException("Não foi possível calcular a distância.");
  }

  /**
   * Equal city codes short-circuit to 0 without a query; otherwise both partner codes are -1, so
   * only the city clauses and the city fallback can apply. For example, cities 10 and 20 with no
   * registered row throw with codCidOrig 10 and codCidDest 20.
   */
  public static Double calcularDistanciaCidade(BigDecimal codCidOrig, BigDecimal codCidDest) throws Exception {
    if (codCidOrig.equals(codCidDest)) {
      return Double.valueOf(0d);
    }

    return calcularDistancia(BigDecimalUtil.valueOf(-1L), BigDecimalUtil.valueOf(-1L), codCidOrig, codCidDest);
  }

  /**
   * Runs the vehicle's formula with Veiculo, OrdemCarga, TotaisV and TOTAIS filled in. A null or
   * empty formula yields 0, and the formula is upper-cased before evaluation. An Integer or Long
   * result is widened; any other non-Double result fails the final cast.
   */
  private double avaliarFormula(String formula, BigDecimal codVeiculoCab) throws Exception {
    if (StringUtils.getEmptyAsNull(formula) == null)
      return 0d; 
    formula = formula.toUpperCase();
    
    NativeSql sqlVeiculo = new NativeSql(this.jdbc);
    sqlVeiculo.appendSql(this.sbVeiculo.toString());
    ConstrutorExpressoesHelper.removeBlockAndComments(sqlVeiculo);
    
    // The load order's vehicle takes precedence; the invoice's CODVEICULO is used only when there
    // is no load order.
    BigDecimal codVeiculo = (this.ordemCargaVO != null) ? this.ordemCargaVO.asBigDecimal("CODVEICULO") : codVeiculoCab;
    
    sqlVeiculo.addParameter(codVeiculo);
    
    ResultSet rsetVeiculo = sqlVeiculo.executeQuery();
    
    NativeSql sqlOrdemCarga = new NativeSql(this.jdbc);
    sqlOrdemCarga.appendSql(this.sbOrdemCarga.toString());
    ConstrutorExpressoesHelper.removeBlockAndComments(sqlOrdemCarga);
    // ORDER BY CODEMP is appended after the template; when both paired company codes hold this
    // order number, the row of the lower code is the one read into OrdemCarga.
    sqlOrdemCarga.appendSql(" ORDER BY CODEMP");
    
    // Without a load order, -1 is bound in place of both the company code and the order number.
    BigDecimal codEmp = (this.ordemCargaVO != null) ? this.ordemCargaVO.asBigDecimal("CODEMP") : BigDecimal.ONE.negate();
    BigDecimal nuOrdemCarga = (this.ordemCargaVO != null) ? this.ordemCargaVO.asBigDecimal("ORDEMCARGA") : BigDecimal.ONE.negate();
    
    sqlOrdemCarga.addParameter(codEmp);
    sqlOrdemCarga.addParameter(getCodEmp2(codEmp));
    sqlOrdemCarga.addParameter(nuOrdemCarga);
    
    ResultSet rsetOrdemCarga = sqlOrdemCarga.executeQuery();
    
    CentralCertificacaoUtils.FiltroCentral filtroTotaisV = CentralCertificacaoUtils.buildRegraCentral(this.codUsu, "Empresa", "CAB", "CODEMP");
    NativeSql sqlTotaisV = new NativeSql(this.jdbc);
    sqlTotaisV.appendSql(this.sbTotaisV.toString());
    ConstrutorExpressoesHelper.removeBlockAndComments(sqlTotaisV);
    
    if (filtroTotaisV.getWhere() != null) {
      // The placeholder is replaced in the SQL buffer itself, so it must be done before the query
      // runs; the filter text lands after the CODVEICULO placeholder.
      StringUtils.replaceString("${filtro.central.certificacao}", new StringBuilder(" AND ").append(filtroTotaisV.getWhere()).toString(), sqlTotaisV.getSqlBuf(), true);
    } else {
      StringUtils.replaceString("${filtro.central.certificacao}", "", sqlTotaisV.getSqlBuf(), true);
    } 
    
    sqlTotaisV.addParameter(this.dtSaidaInicial);
    sqlTotaisV.addParameter(this.dtSaidaFinal);
    sqlTotaisV.addParameter(codVeiculo);
    
    // The filter's parameters are added after the two dates and the vehicle, matching the position
    // of its where text at the end of the NORMAL block.
    if (filtroTotaisV.getParametros() != null) {
      sqlTotaisV.addParameter(filtroTotaisV.getParametros());
    }
    
    ResultSet rsetTotaisV = sqlTotaisV.executeQuery();
    
    // A type is registered from the row's metadata only when a row exists; with no row, it is
    // instantiated from the metadata with a null ResultSet.
    if (rsetVeiculo.next()) {
      this.avaliadorFormula.registryType("Veiculo", rsetVeiculo.getMetaData());
      this.avaliadorFormula.instantiateType("Veiculo", rsetVeiculo.getMetaData(), rsetVeiculo);
    } else {
      this.avaliadorFormula.instantiateType("Veiculo", rsetVeiculo.getMetaData(), (ResultSet)null);
    } 
    
    if (rsetOrdemCarga.next()) {
      this.avaliadorFormula.registryType("OrdemCarga", rsetOrdemCarga.getMetaData());
      this.avaliadorFormula.instantiateType("OrdemCarga", rsetOrdemCarga.getMetaData(), rsetOrdemCarga);
    } else {
      this.avaliadorFormula.instantiateType("OrdemCarga", rsetOrdemCarga.getMetaData(), (ResultSet)null);
    } 
    
    if (rsetTotaisV.next()) {
      this.avaliadorFormula.registryType("TotaisV", rsetTotaisV.getMetaData());
      this.avaliadorFormula.instantiateType("TotaisV", rsetTotaisV.getMetaData(), rsetTotaisV);
    } else {
      this.avaliadorFormula.instantiateType("TotaisV", rsetTotaisV.getMetaData(), (ResultSet)null);
    } 
    
    // TOTAIS holds whatever totals the caller left in the field: the whole route from
    // calcularTotaisRotaGeral, or one invoice from calcularParamsGanhoLogistico.
    this.avaliadorFormula.set("TOTAIS", this.totais);
    
    Object result = this.avaliadorFormula.avalia(formula);
    
    if (result instanceof Integer)
      return ((Integer)result).doubleValue(); 
    if (result instanceof Long) {
      return ((Long)result).doubleValue();
    }
    
    return ((Double)result);
  }

  private DynamicVO buscarCidade(BigDecimal codCid) throws Exception {
    DynamicVO cidadeVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", codCid);
    
    return cidadeVO;
  }

  /**
   * Walks the invoices in SEQCARGA order, checking each leg from the previous stop to the next
   * destination, and collects the legs with no registered distance instead of throwing. Unlike
   * calcularTotaisRotaGeral, no closing leg back to the start is checked. The distance type comes
   * from the vehicle's formula, and for manual types 6 and 7 on a load order from the order's
   * TIPDIST, or "P" when that is empty.
   */
  private Collection<InfoCadastroDistancia> buscarDistanciasACadastrar(BigDecimal nuNota, BigDecimal codEmp, BigDecimal ordemCarga, String tipMov) throws Exception {
    Collection<InfoCadastroDistancia> distancias = new ArrayList<>();
    DynamicVO vo = null;
    if (nuNota == null) {
      vo = buscarOrdemCarga(codEmp, ordemCarga);
    } else {
      vo = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
    }

    BigDecimal codParcOrig = BigDecimal.ZERO;
    BigDecimal codCidOrig = BigDecimal.ZERO;

    // With no vehicle or no formula, tipDist is "", which means both partner and city pairs are
    // tried.
    DynamicVO formulaVO = buscarFormula(vo.asBigDecimalOrZero("CODVEICULO"));
    String tipDist = formulaVO != null ? formulaVO.asString("TIPDIST") : "";
    if (ordemCarga != null) {
      BigDecimal tipCalcFrete = vo.asBigDecimal("TIPCALCFRETE");
      if (TipoCalculoFrete.MANUAL_PESO.cod.equals(tipCalcFrete) || TipoCalculoFrete.MANUAL_VALOR.cod.equals(tipCalcFrete)) {
        if (StringUtils.getEmptyAsNull(vo.asString("TIPDIST")) != null) {
          tipDist = vo.asString("TIPDIST");
        } else {
          tipDist = "P";
        }
      } 
    } 
    // Without an invoice number, the query covers every invoice of the load order, filtered by
    // company criterion and tipMov; with one, only that invoice is read.
    NativeSql queNotas = (nuNota == null) ? montarSqlNotas(codEmp, ordemCarga, tipMov) : montarSqlNota(nuNota);
    ResultSet rset = queNotas.executeQuery();
    
    boolean primeiraLinha = true;
    while (rset.next()) {
      if (primeiraLinha) {
        // The first origin is the invoice's own origin when it has no load order (getInt returns 0
        // for SQL NULL); otherwise it is the order's origin partner, which must be non-zero.
        if (rset.getInt("ORDEMCARGA") == 0) {
          codParcOrig = rset.getBigDecimal("CODPARCORIG");
          codCidOrig = rset.getBigDecimal("CODCIDORIG");
        } else {
          if (rset.getInt("CODPARCORIGORD") == 0) {
            throw new Exception("O parceiro p/ origem da rota não foi informado na ordem de carga.");
          }
          codParcOrig = rset.getBigDecimal("CODPARCORIGORD");
          codCidOrig = rset.getBigDecimal("CODCIDORIGORD");
        } 
        primeiraLinha = false;
      } 

      BigDecimal codParcDest = rset.getBigDecimal("CODPARCDEST");
      // The delivery city replaces the destination city whenever it is set.
      BigDecimal codCidDest = getCidade(rset.getBigDecimal("CODCIDDEST"), rset.getBigDecimal("CODCIDENTREGA"));

      // Nulls are turned into zero so the intValue comparisons in calcularDistancia never see a
      // null.
      codParcOrig = BigDecimalUtil.getValueOrZero(codParcOrig);
      codParcDest = BigDecimalUtil.getValueOrZero(codParcDest);
      codCidOrig = BigDecimalUtil.getValueOrZero(codCidOrig);
      codCidDest = BigDecimalUtil.getValueOrZero(codCidDest);
      
      try {
        if ("P".equals(tipDist)) {
          calcularDistanciaParceiro(codParcOrig, codParcDest);
        } else if ("C".equals(tipDist)) {
          calcularDistanciaCidade(codCidOrig, codCidDest);
        } else {
          calcularDistancia(codParcOrig, codParcDest, codCidOrig, codCidDest);
        } 
      } catch (DistanciaNaoCadastradaException e) {
        InfoCadastroDistancia infoCadastroDistancia = new InfoCadastroDistancia();
        // For "P" the city codes are zeroed and for "C" the partner codes are zeroed, so equals,
        // which is chosen by tipDist, compares only the relevant pair.
        if ("P".equals(tipDist)) {
          infoCadastroDistancia.setCodParcOrig(codParcOrig);
          infoCadastroDistancia.setCodParcDest(codParcDest);
          infoCadastroDistancia.setCodCidOrig(BigDecimal.ZERO);
          infoCadastroDistancia.setCodCidDest(BigDecimal.ZERO);
        } else if ("C".equals(tipDist)) {
          infoCadastroDistancia.setCodParcOrig(BigDecimal.ZERO);
          infoCadastroDistancia.setCodParcDest(BigDecimal.ZERO);
          infoCadastroDistancia.setCodCidOrig(codCidOrig);
          infoCadastroDistancia.setCodCidDest(codCidDest);
        } else {
          infoCadastroDistancia.setCodParcOrig(codParcOrig);
          infoCadastroDistancia.setCodParcDest(codParcDest);
          infoCadastroDistancia.setCodCidOrig(codCidOrig);
          infoCadastroDistancia.setCodCidDest(codCidDest);
        } 
        infoCadastroDistancia.setTipDist(tipDist);

        try {
          // Each name lookup that fails with FinderException leaves an empty name; other
          // exceptions still propagate.
          DynamicVO parcVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParcOrig });
          infoCadastroDistancia.setNomeParcOrig(parcVO.asString("NOMEPARC"));
        } catch (FinderException ignored) {
          infoCadastroDistancia.setNomeParcOrig("");
        } 
        try {
          DynamicVO parcVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", new Object[] { codParcDest });
          infoCadastroDistancia.setNomeParcDest(parcVO.asString("NOMEPARC"));
        } catch (FinderException ignored) {
          infoCadastroDistancia.setNomeParcDest("");
        } 
        try {
          DynamicVO cidVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] { codCidOrig });
          infoCadastroDistancia.setNomeCidOrig(cidVO.asString("NOMECID"));
        } catch (FinderException ignored) {
          infoCadastroDistancia.setNomeCidOrig("");
        } 
        try {
          DynamicVO cidVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Cidade", new Object[] { codCidDest });
          infoCadastroDistancia.setNomeCidDest(cidVO.asString("NOMECID"));
        } catch (FinderException ignored) {
          infoCadastroDistancia.setNomeCidDest("");
        } 
        // equals treats A→B and B→A as the same leg, so a route that goes out and back reports the
        // missing distance once.
        if (!distancias.contains(infoCadastroDistancia)) {
          distancias.add(infoCadastroDistancia);
        }
      } 
      // The destination of this leg becomes the origin of the next, whether or not its distance
      // was found.
      codParcOrig = codParcDest;
      codCidOrig = codCidDest;
    } 
    return distancias;
  }

  /**
   * Returns the vehicle's Formula relation, or null when the vehicle is not found by primary key
   * or has no formula linked.
   */
  private DynamicVO buscarFormula(BigDecimal codVeiculo) throws Exception {
    DynamicVO veiculoVO = null;
    
    try {
      veiculoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] { codVeiculo });
    } catch (FinderException e) {
      return null;
    } 
    
    DynamicVO formulaVO = veiculoVO.asDymamicVO("Formula");
    
    if (formulaVO != null) {
      return formulaVO;
    }
      
    return null;
  }

  private DynamicVO buscarNota(BigDecimal nuNota) throws Exception {
    DynamicVO cabVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
    
    return cabVO;
  }

  /**
   * Matches the given company or its paired code from getCodEmp2, ordered by CODEMP so the lower
   * code wins. For example, with pairing on, company 3 searches 3 and 503 and returns company 3's
   * record if both exist. It throws when neither has the order.
   */
  private DynamicVO buscarOrdemCarga(BigDecimal codEmp, BigDecimal numOrdemCarga) throws Exception {
    StringBuffer where = new StringBuffer();
    
    where.append(" (this.CODEMP = ? OR this.CODEMP = ?) ");
    where.append("  AND this.ORDEMCARGA = ? ");
    
    Collection<Object> params = new ArrayList<>();
    
    params.add(codEmp);
    params.add(getCodEmp2(codEmp));
    params.add(numOrdemCarga);
    
    FinderWrapper finder = new FinderWrapper("OrdemCarga", where.toString(), params.toArray());
    
    finder.setOrderBy("this.CODEMP");
    
    Collection<DynamicVO> result = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
    
    if (!result.isEmpty()) {
      return result.iterator().next();
    }
    
    throw new Exception("Não foi possível encontrar a ordem de carga " + numOrdemCarga + " para a empresa " + codEmp);
  }

  /**
   * The city codes are set to -1, so only the partner clauses and the partner fallback apply.
   */
  private Double calcularDistanciaParceiro(BigDecimal codParcOrig, BigDecimal codParcDest) throws Exception {
    return calcularDistancia(codParcOrig, codParcDest, BigDecimalUtil.valueOf(-1L), BigDecimalUtil.valueOf(-1L));
  }

  /**
   * A vehicle without a formula contributes 0 instead of failing.
   */
  private double calcularFreteFormula(BigDecimal codVeiculo) throws Exception {
    DynamicVO formulaVO = buscarFormula(codVeiculo);
    
    if (formulaVO == null) {
      return 0d;
    }
    
    return avaliarFormula(formulaVO.asString("FORMULA"), codVeiculo);
  }

  /**
   * With historico and a stored DTALTERROTCAT, the exact price version from that date is used;
   * otherwise the active row for the route and category is used. A null category is searched as an
   * empty string.
   */
  private Double calcularFreteRota(BigDecimal codRota, String categoria, boolean historico) throws Exception {
    FinderWrapper finder = null;
    if (historico && this.ordemCargaVO.asTimestamp("DTALTERROTCAT") != null) {
      finder = new FinderWrapper("CategoriasRota", "this.CODROTA = ? and this.CATEGORIA = ? and this.DTALTER = ?", new Object[] { codRota, StringUtils.getNullAsEmpty(categoria), this.ordemCargaVO.asTimestamp("DTALTERROTCAT") });
    }
    else {
      finder = new FinderWrapper("CategoriasRota", "this.CODROTA = ? and this.CATEGORIA = ? and this.ATIVO = 'S'", new Object[] { codRota, StringUtils.getNullAsEmpty(categoria) });
    }

    Collection<DynamicVO> result = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);

    if (!result.isEmpty()) {
      DynamicVO rotaVO = result.iterator().next();
      // The DTALTERROTCAT of the price used is saved on the order, so a later historico run finds
      // the same version; this needs ordemCargaVO to be loaded.
      PersistentLocalEntity ordemCargaEntity = this.dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga",  new Object[] { this.ordemCargaVO.asBigDecimal("CODEMP"), this.ordemCargaVO.asBigDecimal("ORDEMCARGA") });
      DynamicVO persistentOrdemcargaVO = (DynamicVO) ordemCargaEntity.getValueObject();
      persistentOrdemcargaVO.setProperty("DTALTERROTCAT", rotaVO.asTimestamp("DTALTER"));
      ordemCargaEntity.setValueObject((EntityVO) persistentOrdemcargaVO);
      
      return rotaVO.asDouble("VALOR");
    } 
    
    throw new Exception("A rota " + codRota + " não possui valor cadastrado para a categoria de veículo '" + StringUtils.getNullAsEmpty(categoria) + "'.");
  }

  /**
   * Builds one formula result per NUNOTA, each from totals for that invoice alone, whose sum
   * ratearFrete uses to share out the total. Outside transbordo, the origin is read once from the
   * first row and kept, so every invoice is measured from the route start. For example, start A
   * with invoices to B (30 km) and C (50 km) gives round-trip distances of 60 and 100. Requires
   * ordemCargaVO, whose TIPCALCFRETE and CODVEICULO are read on every row.
   */
  private Map<BigDecimal, Double> calcularParamsGanhoLogistico(ResultSet rsetNotas) throws Exception {
    Map<BigDecimal, Double> params = new HashMap<>();
    
    BigDecimal codParcOrig = null;
    BigDecimal codCidOrig = null;
    BigDecimal codParcDest = null;
    BigDecimal codCidDest = null;
    
    boolean primeiraLinha = true;
    
    while (rsetNotas.next()) {
      if (primeiraLinha) {
        if (!this.transbordo) {
          if (rsetNotas.getBigDecimal("ORDEMCARGA") == null) {
            codParcOrig = rsetNotas.getBigDecimal("CODPARCORIG");
            codCidOrig = rsetNotas.getBigDecimal("CODCIDORIG");
          } else {
            if (rsetNotas.getBigDecimal("CODPARCORIGORD") == null) {
              throw new Exception("O parceiro p/origem da rota não foi informado na ordem de carga.");
            }
            
            codParcOrig = rsetNotas.getBigDecimal("CODPARCORIGORD");
            codCidOrig = rsetNotas.getBigDecimal("CODCIDORIGORD");
          }  } 
        primeiraLinha = false;
      } 
      
      // In transbordo mode, every row supplies its own order origin and destination, and a missing
      // origin partner stops the calculation.
      if (this.transbordo) {
        if (rsetNotas.getBigDecimal("CODPARCORIGORD") == null) {
          throw new Exception("O parceiro p/origem do transbordo não foi informado na ordem de carga " + this.numOrdemCarga);
        }
        
        codParcOrig = rsetNotas.getBigDecimal("CODPARCORIGORD");
        codCidOrig = rsetNotas.getBigDecimal("CODCIDORIGORD");
        codParcDest = rsetNotas.getBigDecimal("CODPARCDESTORD");
        codCidDest = rsetNotas.getBigDecimal("CODCIDDESTORD");
      } else {
        codParcDest = rsetNotas.getBigDecimal("CODPARCDEST");
        codCidDest = getCidade(rsetNotas.getBigDecimal("CODCIDDEST"), rsetNotas.getBigDecimal("CODCIDENTREGA"));
      } 
      
      int tipCalcFrete = this.ordemCargaVO.asBigDecimal("TIPCALCFRETE").intValue();
      
      String tipDist;
      if (tipCalcFrete == TipoCalculoFrete.MANUAL_PESO.intValue() || tipCalcFrete == TipoCalculoFrete.MANUAL_VALOR.intValue()) {
        tipDist = "P";
      } else {
        DynamicVO formulaVO = buscarFormula(this.ordemCargaVO.asBigDecimalOrZero("CODVEICULO"));
        
        tipDist = (formulaVO != null) ? formulaVO.asString("TIPDIST") : "";
      } 

      // this.totais is overwritten with the current invoice's totals before the formula runs,
      // because the formula reads TOTAIS from that field; after the loop it holds the last
      // invoice's totals.
      this.totais = calcularTotaisRotaIndividual(codParcOrig, codParcDest, codCidOrig, codCidDest, tipDist, rsetNotas);
      params.put(rsetNotas.getBigDecimal("NUNOTA"), Double.valueOf(calcularFreteFormula(this.ordemCargaVO.asBigDecimalOrZero("CODVEICULO"))));
    } 

    return params;
  }

  /**
   * Counts the distinct CODPARC values on invoices of the order with TIPMOV V or T and STATUSNOTA
   * L whose company equals the order's company or differs from it by 500. It then writes that
   * count to QTDENTREGA on every order record with this number that matches the company criterion.
   */
  private void calcularQtdEntregas(BigDecimal codEmp, BigDecimal numOrdemCarga) throws Exception {
    NativeSql sql = new NativeSql(this.jdbc);
    sql.appendSql("SELECT COUNT(DISTINCT CODPARC) AS QTDENTREGA");
    sql.appendSql(" FROM TGFCAB CAB, TGFORD ORD");
    sql.appendSql(" WHERE CAB.ORDEMCARGA = ORD.ORDEMCARGA");
    sql.appendSql(" AND CAB.TIPMOV IN ('V','T')");
    sql.appendSql(" AND CAB.CODEMP IN (ORD.CODEMP, ORD.CODEMP + 500, ORD.CODEMP - 500)");
    sql.appendSql(" AND CAB.STATUSNOTA = 'L'");
    sql.appendSql(" AND ORD.ORDEMCARGA = ? ");

    sql.appendSql(montarCriterioEmpresas(codEmp, "ORD"));

    sql.addParameter(numOrdemCarga);
    ResultSet rset = sql.executeQuery();
    BigDecimal qtdEntrega;
    // COUNT returns one row even when nothing matches, giving 0; the else branch keeps 0 if no row
    // comes back.
    if (rset.next()) {
      qtdEntrega = rset.getBigDecimal(1);
    } else {
      qtdEntrega = BigDecimal.ZERO;
    } 
    
    
    String where = new StringBuilder("this.ORDEMCARGA = ? ").append(montarCriterioEmpresas(codEmp, "this")).toString();
    FinderWrapper finder = new FinderWrapper("OrdemCarga", where, numOrdemCarga);
    
    Collection<PersistentLocalEntity> result = this.dwfEntityFacade.findByDynamicFinder(finder);
    
    for (PersistentLocalEntity ordemCargaEntity : result) {
      DynamicVO ordemCargaVO = (DynamicVO)ordemCargaEntity.getValueObject();      
      ordemCargaVO.setProperty("QTDENTREGA", qtdEntrega);
      ordemCargaEntity.setValueObject((EntityVO) ordemCargaVO);
    } 
  }

  /**
   * Builds the route totals as a closed tour: start, then each invoice destination in SEQCARGA
   * order, then back to the start. For example, legs A→B 10, B→C 15 and C→A 20 give DISTANCIA 45.
   * It also sums invoice count, PESO, PESOBRUTO and VALOR, builds the city route text and saves
   * the totals on the order. With no rows, the codes stay zero and the closing leg and route text
   * are worked out for code 0.
   */
  private void calcularTotaisRotaGeral(ResultSet rsetNotas) throws Exception {
    this.totais = new Totais();
    BigDecimal codParcOrig = BigDecimal.ZERO, codCidOrig = BigDecimal.ZERO;
    BigDecimal codParcInicial = BigDecimal.ZERO, codCidInicial = BigDecimal.ZERO;
    BigDecimal codParcDest = BigDecimal.ZERO, codCidDest = BigDecimal.ZERO;
    
    boolean primeiraLinha = true;
    DynamicVO formulaVO = null;
    
    String tipDist = null;
    Collection<BigDecimal> parceiros = null;
    StringBuffer rotaBuff = null;
    BigDecimal codCidAnt = null;
    while (rsetNotas.next()) {
    
      if (primeiraLinha) {
        // In transbordo mode, only the tour's starting point is taken here; each leg's origin and
        // destination are read per row further down.
        if (this.transbordo) {
          codParcInicial = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODPARCORIGORD"));
          codCidInicial = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODCIDORIGORD"));
        } else {
          if (rsetNotas.getInt("ORDEMCARGA") == 0) {
            codParcOrig = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODPARCORIG"));
            codCidOrig = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODCIDORIG"));
            
          } else {
            if (rsetNotas.getInt("CODPARCORIGORD") == 0) {
              throw new Exception("O parceiro p/ origem da rota não foi informado na ordem de carga.");
            }
            codParcOrig = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODPARCORIGORD"));
            codCidOrig = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODCIDORIGORD"));
          } 
          codParcInicial = codParcOrig;
          codCidInicial = codCidOrig;
        } 
        

        
        // The distance type comes from the formula of the order's vehicle, or of the invoice's
        // vehicle when there is no load order; for manual types 6 and 7 the order's TIPDIST wins
        // when it is not null, and "P" is used when it is null.
        formulaVO = buscarFormula((this.ordemCargaVO != null) ? this.ordemCargaVO.asBigDecimalOrZero("CODVEICULO") : BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODVEICULO")));
        tipDist = (formulaVO != null) ? formulaVO.asString("TIPDIST") : "";
        
        if (this.ordemCargaVO != null) {
          BigDecimal tipCalcFrete = this.ordemCargaVO.asBigDecimal("TIPCALCFRETE");
          
          if (TipoCalculoFrete.MANUAL_PESO.cod.equals(tipCalcFrete) || TipoCalculoFrete.MANUAL_VALOR.cod.equals(tipCalcFrete)) {
            if (this.ordemCargaVO.asString("TIPDIST") != null) {
              tipDist = this.ordemCargaVO.asString("TIPDIST");
            } else {
              tipDist = "P";
            } 
          } 
        } 
        parceiros = new HashSet<>();
        primeiraLinha = false;
      } 
      
      if (this.transbordo) {
        if (rsetNotas.getInt("CODPARCORIGORD") == 0) {
          throw new Exception("O parceiro p/origem do transbordo não foi informado na ordem de carga " + rsetNotas.getInt("ORDEMCARGA"));
        }
        
        codParcOrig = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODPARCORIGORD"));
        codCidOrig = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODCIDORIGORD"));
        codParcDest = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODPARCDESTORD"));
        codCidDest = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODCIDDESTORD"));
      } else {
        codParcDest = BigDecimalUtil.getValueOrZero(rsetNotas.getBigDecimal("CODPARCDEST"));
        codCidDest = getCidade(rsetNotas.getBigDecimal("CODCIDDEST"), rsetNotas.getBigDecimal("CODCIDENTREGA"));
      } 
      
      Double distancia;
      // A missing distance is not caught here, so one unregistered leg aborts the whole
      // calculation; buscarDistanciasACadastrar is the way to list such legs beforehand.
      if ("P".equals(tipDist)) {
        distancia = calcularDistanciaParceiro(codParcOrig, codParcDest);
      } else if ("C".equals(tipDist)) {
        distancia = calcularDistanciaCidade(codCidOrig, codCidDest);
      } else {
        distancia = calcularDistancia(codParcOrig, codParcDest, codCidOrig, codCidDest);
      } 
      
      BigDecimal qtdNF = BigDecimalUtil.getValueOrZero(this.totais.QTDNF);
      qtdNF = BigDecimal.valueOf(qtdNF.intValue() + 1);
      this.totais.QTDNF = qtdNF;
      
      double distanciaTotal = this.totais.DISTANCIA;
      distanciaTotal += distancia;
      this.totais.DISTANCIA = distanciaTotal;
      
      double pesoCab = this.totais.PESOCAB;
      pesoCab += rsetNotas.getDouble("PESO");
      this.totais.PESOCAB = pesoCab;
      
      double pesoIte = this.totais.PESOITE;
      pesoIte += rsetNotas.getDouble("PESOBRUTO");
      this.totais.PESOITE = pesoIte;
      
      double valor = this.totais.VALOR;
      valor += rsetNotas.getDouble("VALOR");
      this.totais.VALOR = valor;

      if (!parceiros.contains(rsetNotas.getBigDecimal("CODPARCDEST"))) {
        parceiros.add(rsetNotas.getBigDecimal("CODPARCDEST"));
      }
      
      // The origin city's name is appended only when it differs from the last city added, so
      // several stops in one city add one name; each name costs one Cidade lookup.
      if (!codCidOrig.equals(codCidAnt)) {
        String rota = this.totais.ROTA;
        rotaBuff = new StringBuffer();

        if (rota != null) {
          rotaBuff.append(rota);
          rotaBuff.append(", ");
        } 

        DynamicVO cidadeVO = buscarCidade(codCidOrig);
        rotaBuff.append(cidadeVO.asString("NOMECID"));
        codCidAnt = codCidOrig;
        this.totais.ROTA = rotaBuff.toString();
      }

      // The destination becomes the next origin, which chains the legs of the tour.
      codParcOrig = codParcDest;
      codCidOrig = codCidDest;
    } 
    
    // After the loop the last destination is still pending, so its city is added when it differs
    // from the last name appended.
    if (!codCidOrig.equals(codCidAnt)) {
      rotaBuff = new StringBuffer();
      rotaBuff.append(this.totais.ROTA);
      rotaBuff.append(", ");
      rotaBuff.append(buscarCidade(codCidOrig).asString("NOMECID"));
      this.totais.ROTA = rotaBuff.toString();
    } 
    
    // The closing leg returns from the last destination to the starting partner and city, which
    // completes the round trip.
    Double distancia;
    if ("P".equals(tipDist)) {
      distancia = calcularDistanciaParceiro(codParcOrig, codParcInicial);
    } else if ("C".equals(tipDist)) {
      distancia = calcularDistanciaCidade(codCidOrig, codCidInicial);
    } else {
      distancia = calcularDistancia(codParcOrig, codParcInicial, codCidOrig, codCidInicial);
    } 
    
    double distanciaToTal = this.totais.DISTANCIA;
    this.totais.DISTANCIA = distanciaToTal + distancia.doubleValue();
    
    gravarTotaisRota(this.totais);
  }

  /**
   * Totals for one invoice: QTDNF and QTDPARCEIRO are 1, weights and value come from the current
   * row, and the one-way distance is doubled to count the return trip, so 30 km becomes 60.
   */
  private Totais calcularTotaisRotaIndividual(BigDecimal codParcOrig, BigDecimal codParcDest, BigDecimal codCidOrig, BigDecimal codCidDest, String tipDist, ResultSet rsetNotas) throws Exception {
    Totais totais = new Totais();
    totais.QTDNF = BigDecimal.ONE;
    totais.PESOCAB = rsetNotas.getDouble("PESO");
    totais.PESOITE = rsetNotas.getDouble("PESOBRUTO");
    totais.VALOR = rsetNotas.getDouble("VALOR");
    totais.QTDPARCEIRO = BigDecimal.ONE;
    
    if (CalculoFrete.TipoDistancia.PARCEIROS.str.equals(tipDist)) {
      totais.DISTANCIA = Double.valueOf(calcularDistanciaParceiro(codParcOrig, codParcDest).doubleValue() * 2.0D);
    } else if (CalculoFrete.TipoDistancia.CIDADES.str.equals(tipDist)) {
      totais.DISTANCIA = Double.valueOf(calcularDistanciaCidade(codCidOrig, codCidDest).doubleValue() * 2.0D);
    } else {
      totais.DISTANCIA = Double.valueOf(calcularDistancia(codParcOrig, codParcDest, codCidOrig, codCidDest).doubleValue() * 2.0D);
    } 
    
    return totais;
  }

  /**
   * Bills the notes selected by where into a new invoice for the company's partner, taking TOP and
   * series from the model invoice nuNotaOrigem and location, vehicle, carrier and order from the
   * arguments. The company must have a partner. The NOT EXISTS clause leaves out items already
   * linked through TGFVAR to an invoice of the model's TOP.
   */
  private void faturarInterCompany(BigDecimal codEmp, BigDecimal codLocal, String where, DynamicVO ordemCargaVO, BigDecimal nuNotaOrigem) throws Exception {
    CentralFaturamento.ConfiguracaoFaturamento cfgFat = new CentralFaturamento.ConfiguracaoFaturamento();

    cfgFat.setInterCompany(true);
    cfgFat.setCodTabPrecoInterCompany(this.paramTabPrecoInterCompany);

    DynamicVO empresaVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmp);
    if (empresaVO.asInt("CODPARC") == 0) {
      throw new Exception("Parceiro da empresa " + codEmp + " não foi configurado");
    }
    
    DynamicVO cabModeloNotaVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaOrigem);
    DynamicVO topVO = ComercialUtils.getTipoOperacao(cabModeloNotaVO.asBigDecimal("CODTIPOPER"));
    
    cfgFat.setCodTipOper(cabModeloNotaVO.asBigDecimal("CODTIPOPER"));
    cfgFat.setDtEntSai(new Timestamp(System.currentTimeMillis()));
    cfgFat.setSerie(cabModeloNotaVO.asString("SERIENOTA"));
    cfgFat.setCodParcDestino(empresaVO.asBigDecimal("CODPARC"));
    cfgFat.setCodEmpOrdemCarga(codEmp);
    cfgFat.setOrdemCarga(ordemCargaVO.asBigDecimal("ORDEMCARGA"));
    cfgFat.setCodParcTransportadora(ordemCargaVO.asBigDecimal("CODPARCTRANSP"));
    cfgFat.setCodLocalItem(codLocal);
    cfgFat.setCodVeiculo(ordemCargaVO.asBigDecimal("CODVEICULO"));
    cfgFat.setTipMov(topVO.asString("TIPMOV"));
    
    CentralFaturamento centralFaturamento = new CentralFaturamento();
    centralFaturamento.setConfiguracaoFaturamento(cfgFat);

    NativeSql sql = new NativeSql(this.jdbc);
    sql.appendSql("SELECT NUNOTA");
    sql.appendSql("FROM TGFCAB");
    sql.appendSql(where);
    sql.appendSql(" AND NOT EXISTS (");
    sql.appendSql(" 	SELECT 1");
    sql.appendSql("     FROM TGFVAR V, TGFCAB C");
    sql.appendSql("     WHERE V.NUNOTAORIG = TGFITE.NUNOTA");
    sql.appendSql("		AND V.SEQUENCIAORIG = TGFITE.SEQUENCIA");
    sql.appendSql("		AND V.NUNOTA = C.NUNOTA");
    sql.appendSql("		AND C.CODTIPOPER = ? )");
    sql.addParameter(cabModeloNotaVO.asString("CODTIPOPER"));

    ResultSet rset = sql.executeQuery();
    Collection<BigDecimal> notas = new ArrayList<>();

    while (rset.next()) {
      notas.add(rset.getBigDecimal(1));
    }

    centralFaturamento.faturar(notas, nuNotaOrigem, this.jdbc);

  }

  /**
   * Starts the recursion at level 0.
   */
  private void gerarFilhosOrdemCarga(DynamicVO ordemCargaPaiVO) throws Exception {
    gerarFilhosOrdemCarga(ordemCargaPaiVO, 0);
  }

  /**
   * Loads, depth first, every order whose ORDEMCARGAPAI is this order's number, and adds each
   * child to a transient FILHOS collection after its own subtree is loaded. A key already on the
   * current path throws a circular-reference error. The key is removed in finally, so a cycle is
   * caught only along one path and the set is empty again after the top-level call. nivel grows by
   * one for each child with TEMTRANSBORDO and is passed down the recursion.
   */
  private void gerarFilhosOrdemCarga(DynamicVO ordemCargaPaiVO, int nivel) throws Exception {
    Object chave = ordemCargaPaiVO.getPrimaryKey();
    if (this.ordemCargaRef.contains(chave)) {
      throw new Exception("Erro de referência circular no cadastro da ordem de carga " + ordemCargaPaiVO.asBigDecimal("ORDEMCARGA") + " da empresa " + ordemCargaPaiVO.asBigDecimal("CODEMP"));
    }
    
    this.ordemCargaRef.add(chave);
    
    // FILHOS is created once per object, so calling this twice on the same object adds the
    // children a second time.
    if (!ordemCargaPaiVO.containsProperty("FILHOS")) {
      ordemCargaPaiVO.setAceptTransientProperties(true);
      ordemCargaPaiVO.setProperty("FILHOS", new ArrayList());
    } 
    
    try {
      // Children are matched by ORDEMCARGAPAI alone, whatever their company.
      FinderWrapper ordemCargaFilhaLocalFinder = new FinderWrapper("OrdemCarga", "this.ORDEMCARGAPAI = ?", ordemCargaPaiVO.asBigDecimal("ORDEMCARGA"));
      
      Collection<DynamicVO> ordensCargaFilhas = this.dwfEntityFacade.findByDynamicFinderAsVO(ordemCargaFilhaLocalFinder);
      
      for (DynamicVO ordemCargaFilhaVO : ordensCargaFilhas) {
        if (this.ordemCargaAlterada != null && this.ordemCargaAlterada.asBigDecimal("CODEMP").equals(ordemCargaFilhaVO.asBigDecimal("CODEMP")) && this.ordemCargaAlterada.asBigDecimal("ORDEMCARGA").equals(ordemCargaFilhaVO.asBigDecimal("ORDEMCARGA"))) {
          continue;
        }
        
        int nivelLocal;
        if (ordemCargaFilhaVO.asBoolean("TEMTRANSBORDO")) {
          nivelLocal = nivel + 1;
        } else {
          nivelLocal = nivel;
        } 
        
        gerarFilhosOrdemCarga(ordemCargaFilhaVO, nivelLocal);
        
        ((Collection<DynamicVO>)ordemCargaPaiVO.asCollection("FILHOS")).add(ordemCargaFilhaVO);
      } 
      
      if (this.ordemCargaAlterada != null && this.ordemCargaAlterada.asBigDecimal("CODEMP").equals(ordemCargaPaiVO.asBigDecimal("CODEMP")) && this.ordemCargaAlterada.asBigDecimal("NIVEL").equals(ordemCargaPaiVO.asBigDecimal("ORDEMCARGA"))) {
        gerarFilhosOrdemCarga(this.ordemCargaAlterada);
        ((Collection<DynamicVO>)ordemCargaPaiVO.asCollection("FILHOS")).add(this.ordemCargaAlterada);
      } 
    } finally {
      this.ordemCargaRef.remove(chave);
    } 
  }

  /**
   * Does nothing when no inter-company companies are configured; otherwise the model notes for
   * both sides and the location map are required. It lists the distinct companies of the order's
   * invoices that pass the user's six certification filters. For each company mapped in the
   * parameter, it bills one invoice for the mapped origin company and one for the company found,
   * each at its configured location.
   */
  private void gerarMovimentacaoInterCompany(DynamicVO ordemCargaVO) throws Exception {
    if (this.paramEmpresasInterCompany == null) {
      return;
    }
    
    if (this.paramModeloNotaVendaInterCompany == null) {
      throw new Exception("Parâmetro MODNOTAVENDAIC deve ser preenchido");
    }
    
    if (this.paramModeloNotaCompraInterCompany == null) {
      throw new Exception("Parâmetro MODNOTACOMPRAIC deve ser preenchido");
    }
    
    if (this.paramLocaisInterCompany == null) {
      throw new Exception("Parâmetro LOCAISINTERCOMP não está configurado");
    }

    // Both maps are built from parameter text by ListBuilder; the company map is keyed by the
    // company found on the invoices, and its value is the origin company used for billing.
    Map<BigDecimal, BigDecimal> empresasInterCompany = new HashMap<>((Map<? extends BigDecimal, ? extends BigDecimal>)ListBuilder.buildNumericMapFromParameter(this.paramEmpresasInterCompany));
    Map<BigDecimal, BigDecimal> locaisIterCompany = new HashMap<>((Map<? extends BigDecimal, ? extends BigDecimal>)ListBuilder.buildNumericMapFromParameter(this.paramLocaisInterCompany));
    
    NativeSql sqlEmpresa = new NativeSql(this.jdbc);
    sqlEmpresa.appendSql("SELECT DISTINCT CODEMP");
    sqlEmpresa.appendSql(" FROM TGFCAB");
    sqlEmpresa.appendSql(" WHERE ");

    // whereNotas is a NUNOTA IN list of the released V invoices of the order and its direct
    // children, excluding the order's CODTIPOPERTRANSB; it throws when that list is empty.
    String whereNotas = getListaNotaAsSqlIn(ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA"), ordemCargaVO.asBigDecimal("CODTIPOPERTRANSB"), null);

    sqlEmpresa.appendSql(whereNotas);

    Collection<CentralCertificacaoUtils.FiltroCentral> filtros = new ArrayList<>();
    CentralCertificacaoUtils.FiltroCentral filtroEmpresa = CentralCertificacaoUtils.buildRegraCentral(this.codUsu, "Empresa", "TGFCAB", "CODEMP");

    filtros.add(filtroEmpresa);
    CentralCertificacaoUtils.FiltroCentral filtroCentroResultado = CentralCertificacaoUtils.buildRegraCentral(this.codUsu, "Centro de Resultado", "TGFCAB", "CODCENCUS");
    filtros.add(filtroCentroResultado);
    CentralCertificacaoUtils.FiltroCentral filtroNatureza = CentralCertificacaoUtils.buildRegraCentral(this.codUsu, "Natureza", "TGFCAB", "CODNAT");
    filtros.add(filtroNatureza);
    CentralCertificacaoUtils.FiltroCentral filtroProjeto = CentralCertificacaoUtils.buildRegraCentral(this.codUsu, "Projeto", "TGFCAB", "CODPROJ");
    filtros.add(filtroProjeto);
    CentralCertificacaoUtils.FiltroCentral filtroParceiro = CentralCertificacaoUtils.buildRegraCentral(this.codUsu, "Parceiro", "TGFCAB", "CODPARC");
    filtros.add(filtroParceiro);
    CentralCertificacaoUtils.FiltroCentral filtroTipoOperacao = CentralCertificacaoUtils.buildRegraCentral(this.codUsu, "TOP", "TGFCAB", "CODTIPOPER");
    filtros.add(filtroTipoOperacao);

    for (CentralCertificacaoUtils.FiltroCentral filtroCentral : filtros) {
      
      // The where text is added only when non-empty, but the parameters are added whenever they
      // are non-null, so both must come from the same filter.
      if (StringUtils.getEmptyAsNull(filtroCentral.getWhere()) != null) {
        sqlEmpresa.appendSql(" AND ").appendSql(filtroCentral.getWhere());
      }
      if (filtroCentral.getParametros() != null) {
        sqlEmpresa.addParameter(filtroCentral.getParametros());
      }
    } 
    ResultSet rset = sqlEmpresa.executeQuery();
    
    while (rset.next()) {
      BigDecimal codEmpDest = rset.getBigDecimal("CODEMP");
      if (empresasInterCompany.containsKey(codEmpDest)) {
        BigDecimal codEmpOrig = empresasInterCompany.get(codEmpDest);
        if (!locaisIterCompany.containsKey(codEmpOrig))
          throw new Exception("Não encontrado no parâmetro LOCAISINTERCOMP o local padrão para a empresa intercompany " + codEmpOrig); 
        if (!locaisIterCompany.containsKey(codEmpDest))
          throw new Exception("Não encontrado no parâmetro LOCAISINTERCOMP o local padrão para a empresa intercompany " + codEmpDest); 
        BigDecimal codLocalOrig = locaisIterCompany.get(codEmpOrig);
        BigDecimal codLocalDest = locaisIterCompany.get(codEmpDest);
        gerarNotasInterCompany(codEmpOrig, codEmpDest, codLocalOrig, codLocalDest, whereNotas, ordemCargaVO);
      } 
    } 
  }

  /**
   * Creates one accompanying invoice for the given order from the model in MODNOTATRANSB, which
   * must be set and exist. The TOP is the one in the CODTIPOPERTRANSB of the order held in the
   * ordemCargaVO field, or the model's TOP when that is zero. Invoices already of that TOP are
   * left out of the selection, and the invoices produced are appended to notas.
   */
  private void gerarNotaAcompanhamento(DynamicVO ordemCargaPaiVO, BigDecimal seqCarga, Collection<BigDecimal> notas) throws Exception {
   
    if (this.paramModeloNotaTransbordo == null) {
      throw new Exception("O parâmetro 'MODNOTATRANSB', Modelo de nota para transbordo, deve ser configurado primeiro.");
    }
    
    DynamicVO cabVO;
    try {
      cabVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", this.paramModeloNotaTransbordo);
    } catch (FinderException e) {
      throw new Exception("Nota configurada no parâmetro 'MODNOTATRANSB' não existe: " + this.paramModeloNotaTransbordo);
    } 
    DynamicVO topVO;
    if (ordemCargaVO.asInt("CODTIPOPERTRANSB") == 0) {
      topVO = ComercialUtils.getTipoOperacao(cabVO.asBigDecimal("CODTIPOPER"));
    } else {
      topVO = ComercialUtils.getTipoOperacao(ordemCargaVO.asBigDecimal("CODTIPOPERTRANSB"));
    } 
    
    Collection<BigDecimal> notasSelecao = getListaNota(ordemCargaPaiVO.asBigDecimal("CODEMP"), ordemCargaPaiVO.asBigDecimal("ORDEMCARGA"), topVO.asBigDecimal("CODTIPOPER"));
    
    if (notasSelecao.isEmpty()) {
      throw new Exception("Nenhuma nota encontrada para geração de nota de acompanhamento.");
    }
    
    CentralFaturamento.ConfiguracaoFaturamento cfgFat = new CentralFaturamento.ConfiguracaoFaturamento();
    
    cfgFat.setCodTipOper(topVO.asBigDecimal("CODTIPOPER"));
    cfgFat.setDtEntSai(new Timestamp(System.currentTimeMillis()));
    cfgFat.setSerie(cabVO.asString("SERIENOTA"));
    // The destination partner, location, vehicle and carrier come from the order passed in, and
    // seqCarga numbers this invoice within the run.
    cfgFat.setCodParcDestino(ordemCargaPaiVO.asBigDecimal("CODPARCDEST"));
    cfgFat.setCodEmpOrdemCarga(ordemCargaPaiVO.asBigDecimal("CODEMP"));
    cfgFat.setOrdemCarga(ordemCargaPaiVO.asBigDecimal("ORDEMCARGA"));
    cfgFat.setCodParcTransportadora(ordemCargaPaiVO.asBigDecimal("CODPARCTRANSP"));
    cfgFat.setSeqCarga(seqCarga);
    cfgFat.setCodLocalItem(ordemCargaPaiVO.asBigDecimal("CODLOCAL"));
    cfgFat.setCodVeiculo(ordemCargaPaiVO.asBigDecimal("CODVEICULO"));
    cfgFat.setFaturarDestinatario(true);
    cfgFat.setFaturarTransbordo(true);
    cfgFat.setTipMov(topVO.asString("TIPMOV"));
    cfgFat.setTipMovDest(topVO.asString("TIPMOV"));
    
    CentralFaturamento centralFaturamento = new CentralFaturamento();
    centralFaturamento.setConfiguracaoFaturamento(cfgFat);
    
    centralFaturamento.fatura2(notasSelecao, this.paramModeloNotaTransbordo, this.jdbc);
    notas.addAll(centralFaturamento.getNotasFaturadas());
  }

  /**
   * seqCarga is the number of invoices generated so far: 0 for the root, then, for example, 1 for
   * the next order if the root produced one. Only children flagged TEMTRANSBORDO are visited, and
   * a child without the flag is skipped together with its subtree.
   */
  private void gerarNotasAcompanhamento(DynamicVO ordemCargaPaiVO, Collection<BigDecimal> notas) throws Exception {
    gerarNotaAcompanhamento(ordemCargaPaiVO, BigDecimal.valueOf(notas.size()), notas);
    
    for (Object ordemCargaFilhaObj : ordemCargaPaiVO.asCollection("FILHOS")) {
      DynamicVO ordemCargaFilhaVO = (DynamicVO)ordemCargaFilhaObj;
      
      if (ordemCargaFilhaVO.asBoolean("TEMTRANSBORDO")) {
        gerarNotasAcompanhamento(ordemCargaFilhaVO, notas);
      }
    } 
  }

  /**
   * The sale model bills the origin company at its location, then the purchase model bills the
   * destination company at its location, both over the same set of invoices.
   */
  private void gerarNotasInterCompany(BigDecimal codEmpOrig, BigDecimal codEmpDest, BigDecimal codLocalOrig, BigDecimal codLocalDest, String where, DynamicVO ordemCargaVO) throws Exception {
    faturarInterCompany(codEmpOrig, codLocalOrig, where, ordemCargaVO, this.paramModeloNotaVendaInterCompany);
    faturarInterCompany(codEmpDest, codLocalDest, where, ordemCargaVO, this.paramModeloNotaCompraInterCompany);
  }

  /**
   * Prefers the delivery city; a null or zero delivery city falls back to the destination city, so
   * (10, 0) gives 10 and (10, 25) gives 25.
   */
  private BigDecimal getCidade(BigDecimal codCid, BigDecimal codCidEntrega) {
    return (BigDecimalUtil.getValueOrZero(codCidEntrega).intValue() == 0) ? codCid : codCidEntrega;
  }

  // Empresa correspondente (código deslocado em 500) quando o parâmetro de desprezar empresa está ativo
  private BigDecimal getCodEmp2(BigDecimal codEmp) {
    // For example, with the parameter on outside transbordo, 3 maps to 503, 503 to 3 and 500 to 0;
    // otherwise the input is returned unchanged.
    return (this.transbordo || !this.paramDeprezarEmpresa) ? codEmp : BigDecimalUtil.valueOf((codEmp.intValue() >= 500) ? (codEmp.intValue() - 500) : (codEmp.intValue() + 500));
  }

  /**
   * Selects the released TIPMOV V invoices of the order and its direct children whose TOP differs
   * from codTopTransbordo. The root is always in the list, so the OR group inside the parentheses
   * is never empty.
   */
  private Collection<BigDecimal> getListaNota(BigDecimal codEmp, BigDecimal numOrdemCarga, BigDecimal codTopTransbordo) throws Exception {
    Collection<DynamicVO> ordensCarga = getListaOrdemCarga(codEmp, numOrdemCarga);
    NativeSql sql = new NativeSql(this.jdbc);
    sql.appendSql("SELECT NUNOTA");
    sql.appendSql(" FROM TGFCAB");
    sql.appendSql(" WHERE");
    sql.appendSql(" TIPMOV = 'V' AND STATUSNOTA = 'L'");
    sql.appendSql(" AND CODTIPOPER <> ?");
    sql.appendSql(" AND (");
    sql.addParameter(codTopTransbordo);
    boolean primeiro = true;
    for (DynamicVO ordemCargaVO : ordensCarga) {
      if (primeiro) {
        primeiro = false;
      } else {
        sql.appendSql(" OR ");
      } 
      sql.appendSql(" (CODEMP = ? AND ORDEMCARGA = ?) ");
      sql.addParameter(ordemCargaVO.asBigDecimal("CODEMP"));
      sql.addParameter(ordemCargaVO.asBigDecimal("ORDEMCARGA"));
    } 
    sql.appendSql(")");
    ResultSet rset = sql.executeQuery();
    Collection<BigDecimal> notas = new ArrayList<>();
    while (rset.next()) {
      notas.add(rset.getBigDecimal(1));
    }
    return notas;
  }

  /**
   * Turns the invoice numbers into a NUNOTA IN list, optionally prefixed with an alias, and throws
   * when there are none. After the numbers at positions 500, 1000 and so on (counting from zero),
   * the list is closed and a new OR NUNOTA IN group is opened, which keeps each group to about 500
   * numbers.
   */
  private String getListaNotaAsSqlIn(BigDecimal codEmp, BigDecimal numOrdemCarga, BigDecimal codTopTransbordo, String alias) throws Exception {
    Collection<BigDecimal> notas = getListaNota(codEmp, numOrdemCarga, codTopTransbordo);
    if (notas.isEmpty()) {
      throw new Exception("Nenhuma nota encontrada");
    }
    StringBuffer sb = new StringBuffer();
    if (alias != null) {
      sb.append(alias);
      sb.append(".");
    } 
    sb.append("NUNOTA IN ( ");
    int count = 0;
    for (BigDecimal nuNota : notas) {
      sb.append(nuNota);
      if (count > 0 && count % 500 == 0) {
        sb.append(" ) OR ");
        if (alias != null) {
          sb.append(alias);
          sb.append(".");
        } 
        sb.append("NUNOTA IN ( ");
      } else if (count < notas.size() - 1) {
        sb.append(", ");
      } 
      count++;
    } 
    sb.append(" )");
    return sb.toString();
  }

  /**
   * Reads TIPCALCFRETE from ordemCargaVO: types 1, 4 and 6 give PESO, type 3 gives
   * GANHO_LOGISTICO, and every other code, including null, gives VALOR_TOTAL.
   */
  private TipoRateio getTipoRateio(BigDecimal tipoCalcFrete) {
    TipoRateio tipoRateio = null;
    
    BigDecimal tipCalcFrete = this.ordemCargaVO.asBigDecimal("TIPCALCFRETE");
    
    if (TipoCalculoFrete.FORMULA_PESO.cod.equals(tipCalcFrete) || TipoCalculoFrete.ROTA_PESO.cod.equals(tipCalcFrete) || TipoCalculoFrete.MANUAL_PESO.cod.equals(tipCalcFrete)) {
      tipoRateio = TipoRateio.PESO;
    
    } else if (TipoCalculoFrete.FORMULA_GANHOLOGISTICO.cod.equals(tipCalcFrete)) {
      tipoRateio = TipoRateio.GANHO_LOGISTICO;
    } else {
      tipoRateio = TipoRateio.VALOR_TOTAL;
    } 
    
    return tipoRateio;
  }

  /**
   * Runs a TGFCAB query with the user's six certification filters and the given where text, and
   * returns the NUNOTA values found as a " NUNOTA IN (...)" string, which is "NUNOTA IN ()" when
   * nothing matches.
   */
  private String getWhereEmpresa(String where) throws Exception {
    NativeSql sql = new NativeSql(this.jdbc);
    sql.appendSql("SELECT NUNOTA");
    sql.appendSql(" FROM TGFCAB");
    sql.appendSql(" WHERE CODEMP = ?");

    Collection<CentralCertificacaoUtils.FiltroCentral> filtros = new ArrayList<>();
    CentralCertificacaoUtils.FiltroCentral filtroEmpresa = CentralCertificacaoUtils.buildRegraCentral(this.codUsu, "Empresa", "TGFCAB", "CODEMP");
    filtros.add(filtroEmpresa);
    CentralCertificacaoUtils.FiltroCentral filtroCentroResultado = CentralCertificacaoUtils.buildRegraCentral(this.codUsu, "Centro de Resultado", "TGFCAB", "CODCENCUS");
    filtros.add(filtroCentroResultado);
    CentralCertificacaoUtils.FiltroCentral filtroNatureza = CentralCertificacaoUtils.buildRegraCentral(this.codUsu, "Natureza", "TGFCAB", "CODNAT");
    filtros.add(filtroNatureza);
    CentralCertificacaoUtils.FiltroCentral filtroProjeto = CentralCertificacaoUtils.buildRegraCentral(this.codUsu, "Projeto", "TGFCAB", "CODPROJ");
    filtros.add(filtroProjeto);
    CentralCertificacaoUtils.FiltroCentral filtroParceiro = CentralCertificacaoUtils.buildRegraCentral(this.codUsu, "Parceiro", "TGFCAB", "CODPARC");
    filtros.add(filtroParceiro);
    CentralCertificacaoUtils.FiltroCentral filtroTipoOperacao = CentralCertificacaoUtils.buildRegraCentral(this.codUsu, "TOP", "TGFCAB", "CODTIPOPER");
    filtros.add(filtroTipoOperacao);
    for (CentralCertificacaoUtils.FiltroCentral filtroCentral : filtros) {
      sql.appendSql(filtroCentral.getWhere());
      sql.addParameter(filtroCentral.getParametros());
    } 
    sql.appendSql(where);
    StringBuffer whereEmpresaBuff = new StringBuffer();
    whereEmpresaBuff.append(" NUNOTA IN (");
    ResultSet rset = sql.executeQuery();
    boolean primeiro = true;
    while (rset.next()) {
      if (primeiro) {
        primeiro = false;
      } else {
        whereEmpresaBuff.append(", ");
      } 
      whereEmpresaBuff.append(rset.getBigDecimal(1));
    } 
    whereEmpresaBuff.append(")");
    return whereEmpresaBuff.toString();
  }

  /**
   * Does nothing without a load order. Otherwise KMFIN becomes KMINIC plus the route distance, for
   * example 1000 plus 45 gives 1045, and ROTEIRO becomes the route text. The whole ordemCargaVO is
   * then written onto the entity found by its key.
   */
  private void gravarTotaisRota(Totais totaisRota) throws Exception {
    if (this.ordemCargaVO != null) {
      BigDecimal tipCalcFrete = this.ordemCargaVO.asBigDecimal("TIPCALCFRETE");
      
      // For route types 4 and 5, the stored KMFIN replaces the computed route distance before
      // KMFIN is recomputed.
      if (TipoCalculoFrete.ROTA_PESO.cod.equals(tipCalcFrete) || TipoCalculoFrete.ROTA_VALOR.cod.equals(tipCalcFrete)) {
        totaisRota.DISTANCIA = Double.valueOf(this.ordemCargaVO.asDouble("KMFIN"));
      } 

      this.ordemCargaVO.setProperty("KMFIN", BigDecimal.valueOf(this.ordemCargaVO.asDouble("KMINIC") + totaisRota.DISTANCIA));

      this.ordemCargaVO.setProperty("ROTEIRO", totaisRota.ROTA);
      PersistentLocalEntity ordemCargaEntity = this.dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga",  new Object[] { this.ordemCargaVO.asBigDecimal("CODEMP"), this.ordemCargaVO.asBigDecimal("ORDEMCARGA") });
      ordemCargaEntity.setValueObject((EntityVO) this.ordemCargaVO);
    } 
  }

  /**
   * Loads the order and stores the calculation state in the fields. An order flagged FRETECALC is
   * rejected without recalculation rights and checked against the freight financial records
   * otherwise. QTDENTREGA is refreshed, then the route totals are built and saved from the order's
   * invoices.
   */
  private void inicializarCalculoFreteOrdemCarga(BigDecimal codEmp, BigDecimal numOrdemCarga, String tipMov) throws Exception {
    this.codEmp = codEmp;
    this.numOrdemCarga = numOrdemCarga;
    this.tipMov = tipMov;
    
    this.ordemCargaVO = buscarOrdemCarga(codEmp, numOrdemCarga);
    
    boolean freteJaCalculado = this.ordemCargaVO.asBoolean("FRETECALC");
    
    if (!this.podeRecalcularFrete && freteJaCalculado) {
      throw new Exception("Frete já foi calculado para esta ordem de carga.");
    }
    
    if (freteJaCalculado) {
      validarFreteComFinanceiro(null, codEmp, numOrdemCarga);
    }   
    
    calcularQtdEntregas(codEmp, numOrdemCarga);
    
    NativeSql sqlNotas = montarSqlNotas(codEmp, numOrdemCarga, tipMov);
    
    ResultSet rsetNotas = sqlNotas.executeQuery();
    calcularTotaisRotaGeral(rsetNotas);
  }

  /**
   * A null or zero user may always recalculate; any other user must exist in TSIUSU, and the right
   * comes from "U" in CONTACESSO, so a null CONTACESSO gives no right. The two Boolean parameters
   * are unboxed, so they must have a value.
   */
  private void inicializarParametros() throws Exception {
    if (BigDecimalUtil.getValueOrZero(this.codUsu).intValue() == 0) {
      this.podeRecalcularFrete = true;
    } else {
      NativeSql sql = new NativeSql(this.jdbc);
      sql.appendSql("SELECT CONTACESSO");
      sql.appendSql(" FROM TSIUSU");
      sql.appendSql(" WHERE CODUSU = ?");
      sql.addParameter(this.codUsu);
      
      ResultSet rset = sql.executeQuery();
      
      if (rset.next()) {
        String contAcesso = rset.getString(1);
        this.podeRecalcularFrete = (contAcesso == null) ? false : contAcesso.contains("U");
      } else {
        throw new Exception("Não foi possível encontrar o usuário " + this.codUsu);
      }
    } 
    
    this.paramDeprezarEmpresa = (Boolean) MGECoreParameter.getParameter("com.despreza.empresa.frete");
    this.paramEmpresasColigadas = (String) MGECoreParameter.getParameter("com.lista.empresas.coligadas.frete");
    this.paramCalcCusto = (Boolean) MGECoreParameter.getParameter("com.recalcular.custos.frete");
    this.paramEmpresasInterCompany = (String) MGECoreParameter.getParameter("com.intercompany.empresas");
    this.paramModeloNotaTransbordo = (BigDecimal) MGECoreParameter.getParameter("com.nota.transbordo");
    this.paramModeloNotaVendaInterCompany = (BigDecimal) MGECoreParameter.getParameter("com.intercompany.modelo.nota.venda");
    this.paramModeloNotaCompraInterCompany = (BigDecimal) MGECoreParameter.getParameter("com.intercompany.modelo.nota.compra");
    this.paramLocaisInterCompany = (String) MGECoreParameter.getParameter("com.intercompany.locais");
    this.paramTabPrecoInterCompany = (BigDecimal) MGECoreParameter.getParameter("com.intercompany.tab.preco");
  
    BigDecimal paramModeloNotaCN48 = (BigDecimal) MGECoreParameter.getParameter("com.modelo.nota.saida.caixas.cn48");
    // A null or non-positive model note leaves cn48 false.
    this.cn48 = paramModeloNotaCN48 != null && paramModeloNotaCN48.intValue() > 0;
  
  }

  /**
   * Groups by every non-aggregated column the queNotas query reads and orders by SEQCARGA. That
   * order is the stop sequence used by every route walk and by the share assignment in
   * ratearFrete.
   */
  private String montarAgrupamentoNotas() { 
    StringBuffer groupBy = new StringBuffer();
    groupBy.append(" GROUP BY CAB.SEQCARGA");
    groupBy.append(" ,CAB.NUNOTA");
    groupBy.append(" ,EMP.CODPARC");
    groupBy.append(" ,EMP.CODCID");
    groupBy.append(" ,ORD.CODPARCORIG");
    groupBy.append(" ,PARORIG.CODCID");
    groupBy.append(" ,CAB.CODPARC");
    groupBy.append(" ,PAR.CODCID");
    groupBy.append(" ,ORD.CODPARCDEST");
    groupBy.append(" ,PARDEST.CODCID");
    groupBy.append(" ,CAB.TIPFRETE");
    groupBy.append(" ,CAB.VLRFRETE");
    groupBy.append(" ,CAB.PESO");
    groupBy.append(" ,CAB.VLRNOTA");
    groupBy.append(" ,CAB.CODVEICULO");
    groupBy.append(" ,ORD.DTINIC");
    groupBy.append(" ,CAB.CODEMP");
    groupBy.append(" ,CAB.ORDEMCARGA");
    groupBy.append(" ,CAB.DTNEG");
    groupBy.append(" ,CAB.QTDVOL");
    groupBy.append(" ,CPL.CODCIDENTREGA");
    groupBy.append(" ,CAB.VLRFRETECPL");
    groupBy.append(" ,CAB.CODTIPOPER");
    groupBy.append(" ,TPO.CALCICMS");
    groupBy.append(" ,PAR.IPIINCICMS");
    groupBy.append(" ,TPO.SOMASUBST");
    groupBy.append(" ,TPO.PRECIFICA");
    groupBy.append(" ,CAB.STATUSNOTA");
    groupBy.append(" ,CAB.DTENTSAI");
    groupBy.append(" ,CAB.DTMOV");
    groupBy.append(" ,CAB.DTFATUR");
    groupBy.append(" ORDER BY CAB.SEQCARGA");
    return groupBy.toString();
  }

  /**
   * Builds a literal " AND (alias.CODEMP = ... )" clause with the company, its paired code when
   * different, and each coligated company with its paired code, unless cn48 is set. For example,
   * company 3 with pairing on and coligated 7 gives ORD.CODEMP = 3 OR 503 OR 7 OR 507. An empty
   * alias defaults to ORD, and a coligated list that cannot be parsed raises the EMPSCOLIGFRETE
   * message.
   */
  private String montarCriterioEmpresas(BigDecimal codEmp, String apelido) throws Exception {
    if (StringUtils.getEmptyAsNull(apelido) == null) {
      apelido = "ORD";
    }
    StringBuffer campo = new StringBuffer();
    campo.append(apelido);
    campo.append(".CODEMP = ");
    StringBuffer sb = new StringBuffer();
    sb.append(" AND (");
    sb.append(campo);
    sb.append(codEmp);
    BigDecimal codEmp2 = getCodEmp2(codEmp);
    if (!codEmp.equals(codEmp2)) {
      sb.append(" OR ");
      sb.append(campo);
      sb.append(codEmp2);
    } 
    
    if (!cn48 && !StringUtils.isEmpty(this.paramEmpresasColigadas)) {
      List<BigDecimal> empresas = null;
      try {
        empresas = ListBuilder.buildNumericListFromParameter(this.paramEmpresasColigadas);
      } catch (Exception e) {
        throw new Exception("Não foi possivel obter as \"Empresas coligadas para cálculo de frete\", parâmetro: EMPSCOLIGFRETE");
      } 
      for (BigDecimal codEmpColigada : empresas) {
        sb.append(" OR ");
        sb.append(campo);
        sb.append(codEmpColigada);
        sb.append(" OR ");
        sb.append(campo);
        sb.append(getCodEmp2(codEmpColigada));
      } 
    } 
    sb.append(" )");
    return sb.toString();
  }

  /**
   * Filters on the invoice number alone, with no company, order or SEQCARGA condition.
   */
  private NativeSql montarSqlNota(BigDecimal nuNota) throws Exception {
    NativeSql sqlNota = montarSqlNotasBase();
    sqlNota.appendSql(" AND CAB.NUNOTA = ?");
    sqlNota.appendSql(montarAgrupamentoNotas());
    sqlNota.addParameter(nuNota);
    return sqlNota;
  }

  /**
   * Restricts to the company criterion and the order number, to tipMov when it is non-empty, to
   * rows with a positive SEQCARGA and to rows whose TPO.CODMODDOC is not 8.
   */
  private NativeSql montarSqlNotas(BigDecimal codEmp, BigDecimal numOrdemCarga, String tipMov) throws Exception {
    NativeSql sqlNotas = montarSqlNotasBase();
    sqlNotas.appendSql(montarCriterioEmpresas(codEmp, null));
    sqlNotas.appendSql(" AND ORD.ORDEMCARGA = ?");
    sqlNotas.addParameter(numOrdemCarga);
    
    if (StringUtils.getEmptyAsNull(tipMov) != null) {
      sqlNotas.appendSql(" AND CAB.TIPMOV = ?");
      sqlNotas.addParameter(tipMov);
    } 
    sqlNotas.appendSql(" AND CAB.SEQCARGA IS NOT NULL AND CAB.SEQCARGA > 0");
    
    sqlNotas.appendSql(" AND TPO.CODMODDOC <> 8");
    sqlNotas.appendSql(montarAgrupamentoNotas());
    return sqlNotas;
  }

  /**
   * Loads queNotas.sql and appends the user's company filter with a leading AND, so the template's
   * text must end inside a WHERE clause for the conditions added by the callers to attach.
   */
  private NativeSql montarSqlNotasBase() throws Exception {
    CentralCertificacaoUtils.FiltroCentral filtro = CentralCertificacaoUtils.buildRegraCentral(this.codUsu, "Empresa", "CAB", "CODEMP");
    NativeSql sqlNotas = new NativeSql(this.jdbc);
    sqlNotas.loadSql(CalculoFrete.class, "queNotas.sql");
    ConstrutorExpressoesHelper.removeBlockAndComments(sqlNotas);
    if (filtro.getWhere() != null) {
      sqlNotas.appendSql(" AND ").appendSql(filtro.getWhere());
    }
    if (filtro.getParametros() != null) {
      sqlNotas.addParameter(filtro.getParametros());
    }
    return sqlNotas;
  }

  private void ratearFrete(double valorTotalFrete, TipoRateio tipRateio) throws Exception {
    ratearFrete(valorTotalFrete, tipRateio, null);
  }

  /**
   * Splits valorTotalFrete over the invoices, re-running the query for each pass. Each share is
   * rounded to 2 places; the rounding remainder is added to the invoice with the largest share and
   * to the VLRFRETECPL of the invoice after it. Each invoice gets TIPFRETE "N" and, as
   * VLRFRETECPL, the previous invoice's rounded share, 0 for the first. Invoices with TIPFRETE "S"
   * and positive freight are rejected.
   */
  private void ratearFrete(double valorTotalFrete, TipoRateio tipRateio, BigDecimal nuNotaCalc) throws Exception {
    NativeSql sqlNotas = (nuNotaCalc == null) ? montarSqlNotas(this.codEmp, this.numOrdemCarga, this.tipMov) : montarSqlNota(nuNotaCalc);
    ResultSet rsetNotas = sqlNotas.executeQuery();
    
    double indiceGanho = 0.0D;
    Map<BigDecimal, Double> paramsGanhoLogistico = null;
    // The per-invoice formula values are turned into a factor: a total of 300 over values 100 and
    // 200 gives a factor of 1, so the shares are 100 and 200. A zero sum gives a factor of 0 and
    // zero shares.
    if (tipRateio == TipoRateio.GANHO_LOGISTICO) {
      paramsGanhoLogistico = calcularParamsGanhoLogistico(rsetNotas);
      double sumGanhoLogistico = sumParams(paramsGanhoLogistico);
      
      if (sumGanhoLogistico != 0d) {
        indiceGanho = valorTotalFrete / sumGanhoLogistico;
      } else {
        indiceGanho = 0d;
      } 
    } 
    
    // The query runs again because the ganho logistico pass has already consumed the rows.
    rsetNotas = sqlNotas.executeQuery();
    
    boolean mudouMaiorValor = false;
    double valorFreteAcum = 0d, maiorValorFrete = 0d, valorFreteCpl = 0d;
    
    BigDecimal nuNota = null;
    BigDecimal nuNotaCpl = BigDecimal.ZERO;
    while (rsetNotas.next()) {
    
      // The invoice read just after the largest share so far becomes nuNotaCpl, since its
      // VLRFRETECPL holds that share.
      if (mudouMaiorValor) {
        nuNotaCpl = rsetNotas.getBigDecimal("NUNOTA");
        mudouMaiorValor = false;
      } 
      
      if ("S".equals(rsetNotas.getString("TIPFRETE")) && rsetNotas.getInt("VLRFRETE") > 0) {
        throw new Exception("Esta nota/pedido tem frete incluso, tem que ser alterada na Central");
      }
      
      PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", rsetNotas.getBigDecimal("NUNOTA"));
      DynamicVO cabVO = (DynamicVO)cabEntity.getValueObject();
      
      cabVO.setProperty("TIPFRETE", "N");
      
      double valorFrete;
      
      if (tipRateio == TipoRateio.GANHO_LOGISTICO) {
        valorFrete = ((Double)paramsGanhoLogistico.get(rsetNotas.getBigDecimal("NUNOTA"))).doubleValue() * indiceGanho;
      } else if (tipRateio == TipoRateio.PESO) {
        // A zero total gross weight only puts a warning in the service context with status 2; the
        // division still runs, and a 0/0 result is turned into 0 further down.
        if (this.totais.PESOITE.doubleValue() == 0d) {
          ServiceContext context = ServiceContext.getCurrent();
          context.setStatusMessage("Não há peso bruto para o(s) produto(s) da nota, para configurar basta ir até a aba medidas e estoque do cadastro do produto.");
          context.setStatus(2);
        } 
        if (this.totais != null) {
          // Weight share: the total divided by total PESOITE, times this invoice's PESOBRUTO; for
          // example 1000 / 400 × 100 gives 250.
          valorFrete = valorTotalFrete / this.totais.PESOITE.doubleValue() * rsetNotas.getDouble("PESOBRUTO");
        } else {
          valorFrete = 0d;
        } 
      } else if (this.totais != null) {
        // Value share: the total divided by total VALOR, times this invoice's VALOR, in the same
        // way as the weight share.
        valorFrete = valorTotalFrete / this.totais.VALOR.doubleValue() * rsetNotas.getDouble("VALOR");
      } else {
        valorFrete = 0d;
      } 
      
      if (Double.isNaN(valorFrete)) {
        valorFrete = 0d;
      }
      
      double vlrFrete = BigDecimalUtil.getRoundedDouble(valorFrete, 2);
      cabVO.setProperty("VLRFRETE", BigDecimal.valueOf(vlrFrete));
      valorFreteAcum += vlrFrete;
      
      // Only a strictly larger share replaces the largest, so among equal shares the first keeps
      // the remainder. For example, 100 over three equal invoices gives 33.33 each, the difference
      // is 0.01, and the first invoice ends with 33.34.
      if (vlrFrete > maiorValorFrete) {
        maiorValorFrete = vlrFrete;
        nuNota = rsetNotas.getBigDecimal("NUNOTA");
        mudouMaiorValor = true;
      } 
      
      cabVO.setProperty("VLRFRETECPL", BigDecimal.valueOf(valorFreteCpl));
      valorFreteCpl = vlrFrete;
      cabEntity.setValueObject((EntityVO)cabVO);
    } 
    
    // If the largest share was on the last invoice, no invoice follows it, and nuNotaCpl is reset
    // to zero.
    if (mudouMaiorValor) {
      nuNotaCpl = BigDecimal.ZERO;
    }
    
    double difValorFrete = BigDecimalUtil.getRoundedDouble(valorTotalFrete - valorFreteAcum, 2);
    
    if (difValorFrete != 0d && BigDecimalUtil.getValueOrZero(nuNota).intValue() != 0) {
      PersistentLocalEntity cabEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
      DynamicVO cabVO = (DynamicVO)cabEntity.getValueObject();
      cabVO.setProperty("VLRFRETE", BigDecimal.valueOf(cabVO.asBigDecimal("VLRFRETE").doubleValue() + difValorFrete));
      cabEntity.setValueObject((EntityVO)cabVO);
      if (nuNotaCpl != null) {
        PersistentLocalEntity cabCplEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNotaCpl);
        DynamicVO cabCplVO = (DynamicVO)cabCplEntity.getValueObject();
        cabCplVO.setProperty("VLRFRETECPL", BigDecimal.valueOf(cabCplVO.asBigDecimal("VLRFRETECPL").doubleValue() + difValorFrete));
        cabCplEntity.setValueObject((EntityVO)cabCplVO);
      } 
    } 
    
    // After the split, when cost recalculation is on, entry cost is recomputed for each released
    // invoice whose PRECIFICA is neither N nor A, followed by one average-cost run from dtIniCM to
    // today. The average-cost company is the first row's company, or zero once any row's company
    // differs from this.codEmp.
    if (this.paramCalcCusto) {
      BigDecimal codEmp = BigDecimal.ZERO;
      boolean calcCustoMedio = false;
      Timestamp dtIniCM = new Timestamp(TimeUtils.getZeroDate());
      rsetNotas = sqlNotas.executeQuery();
      PrecoCustoHelper precoCusto = new PrecoCustoHelper();
      
      while (rsetNotas.next()) {
      
        if (dtIniCM.getTime() == TimeUtils.getZeroDate()) {
          codEmp = rsetNotas.getBigDecimal("CODEMP");
          dtIniCM = rsetNotas.getTimestamp(precoCusto.getNomeCampoDtCusto());
        } 
        // dtIniCM is replaced by the row's date whenever TimeUtils.getDifference between the
        // current value and the row's date is positive.
        if (TimeUtils.getDifference(dtIniCM, rsetNotas.getTimestamp(precoCusto.getNomeCampoDtCusto()), false) > 0) {
          dtIniCM = rsetNotas.getTimestamp(precoCusto.getNomeCampoDtCusto());
        }
        if (codEmp.intValue() != this.codEmp.intValue()) {
          codEmp = BigDecimal.ZERO;
        }
        if ("N".equals(rsetNotas.getString("PRECIFICA")) || "A".equals(rsetNotas.getString("PRECIFICA")) || !"L".equals(rsetNotas.getString("STATUSNOTA")))
          continue; 
        precoCusto.calcularCustoEntradaNota(rsetNotas.getBigDecimal("NUNOTA"), this.jdbc);
        calcCustoMedio = true;
      } 
      if (calcCustoMedio) {
        PrecoCustoHelper.DadosCusto dadosCusto = new PrecoCustoHelper.DadosCusto();
        dadosCusto.setDtIni(dtIniCM);
        dadosCusto.setDtFim(new Timestamp(TimeUtils.getToday()));
        dadosCusto.setCodEmp(codEmp);
        precoCusto.calcularCustoMedio(dadosCusto, this.jdbc);
      } 
    } 
  }

  /**
   * Sets FRETECALC to "S" on every record with this order number under the company or its paired
   * code; it does nothing without a load order or when the loaded copy is already flagged.
   */
  private void setFreteCalculado() throws Exception {
    if (this.ordemCargaVO == null || "S".equals(this.ordemCargaVO.asString("FRETECALC")))
      return; 
    BigDecimal ordemCarga = this.ordemCargaVO.asBigDecimal("ORDEMCARGA");
    BigDecimal codEmp = this.ordemCargaVO.asBigDecimal("CODEMP");
    BigDecimal codEmp2 = getCodEmp2(codEmp);
   
    FinderWrapper finder = new FinderWrapper("OrdemCarga", "this.ORDEMCARGA = ? and this.CODEMP in (?, ?)", new Object[] { ordemCarga, codEmp, codEmp2 });
    Collection<PersistentLocalEntity> result = this.dwfEntityFacade.findByDynamicFinder(finder);   
    for (PersistentLocalEntity ordemCargaEntity : result) {
      DynamicVO ordemCargaPersistentVO = (DynamicVO) ordemCargaEntity.getValueObject();
      ordemCargaPersistentVO.setProperty("FRETECALC", "S");
      ordemCargaEntity.setValueObject((EntityVO) ordemCargaPersistentVO);
    }
  }

  /**
   * Adds up all per-invoice formula values; an empty map gives 0, which ratearFrete treats as a
   * zero factor.
   */
  private double sumParams(Map<BigDecimal, Double> params) {
    double sum = 0d;
    
    for (Map.Entry<BigDecimal, Double> entry : params.entrySet()) {
      sum += ((Double)entry.getValue()).doubleValue();
    }
    
    return sum;
  }

  /**
   * Rejects the change when TGFFRE has any row for the invoice or, without an invoice number, for
   * any invoice of the order under exactly this company code.
   */
  private void validarFreteComFinanceiro(BigDecimal nuNota, BigDecimal codEmp, BigDecimal numOrdemCarga) throws Exception {
    NativeSql sql = new NativeSql(this.jdbc);
    sql.appendSql("SELECT COUNT(NUNOTA)");
    sql.appendSql(" FROM TGFFRE FRE");
    sql.appendSql(" WHERE");
    if (nuNota != null) {
      sql.appendSql(" FRE.NUNOTA = ?");
      sql.addParameter(nuNota);
    } else {
      sql.appendSql(" FRE.NUNOTA IN ");
      sql.appendSql(" ( SELECT NUNOTA");
      sql.appendSql("    FROM TGFCAB");
      sql.appendSql("    WHERE CODEMP = ? AND ORDEMCARGA = ? )");
      sql.addParameter(codEmp);
      sql.addParameter(numOrdemCarga);
    } 

    ResultSet rset = sql.executeQuery();
    if (rset.next() && rset.getBigDecimal(1).intValue() > 0)
      throw new Exception("Frete não pode ser alterado, pois já foi gerado financeiro do frete desta nota/pedido."); 
  }

  /**
   * Only invoices with a non-zero ORDEMCARGA are checked, using the OrdemCarga relation of the
   * header.
   */
  private void validarFreteFixoMensalNota(DynamicVO cabVO) throws Exception {
    if (cabVO.asBigDecimalOrZero("ORDEMCARGA").intValue() != 0) {
      validarFreteFixoMensalOrdemCarga(cabVO.asDymamicVO("OrdemCarga"));
    }
  }
  
  /**
   * Type 8 (fixed monthly) is refused by every calculation path that calls this check.
   */
  private void validarFreteFixoMensalOrdemCarga(DynamicVO ordemCargaVO) throws Exception {
    if (ordemCargaVO.asBigDecimalOrZero("TIPCALCFRETE").intValue() == TipoCalculoFrete.FIXO_MENSAL_TABELA.intValue()) {
      throw new Exception("Não é permitido calcular frete do tipo 'Valor Fixo Mensal Tabela' nesta opção, para a Ordem de Carga: " + ordemCargaVO.asBigDecimal("ORDEMCARGA"));
    }
  }
  
  /**
   * Without recalculation rights, any non-zero VLRFRETE on the invoice blocks the calculation.
   */
  private void validarFreteCalculadoNota(DynamicVO cabVO) throws Exception {
    if (!this.podeRecalcularFrete && cabVO.asDouble("VLRFRETE") != 0d) { 
      throw new Exception("Frete já foi calculado para esta nota/pedido."); 
    }

  }

  /**
   * When VINCROT is "S", the persistent order's CODROTA is set to the single route that
   * getRotaPorCidades finds; ordemCargaVO itself is not changed here.
   */
  private void vincularRotaAutomatico(DynamicVO ordemCargaVO) throws Exception {
    if ("S".equals(ordemCargaVO.asString("VINCROT"))) {
      PersistentLocalEntity ordemCargaEntity = this.dwfEntityFacade.findEntityByPrimaryKey("OrdemCarga", new Object[] { ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA") });
      DynamicVO persistentOrdemCargaVO = (DynamicVO) ordemCargaEntity.getValueObject();
      persistentOrdemCargaVO.setProperty("CODROTA", getRotaPorCidades(ordemCargaVO.asBigDecimal("CODEMP"), ordemCargaVO.asBigDecimal("ORDEMCARGA")));
      ordemCargaEntity.setValueObject((EntityVO) persistentOrdemCargaVO);
    }
  }

  /**
   * Loads queAchaRota.sql, puts the company criterion in place of the COD_EMPRESAS marker and
   * binds ORDEMCARGA by name. Exactly one row is accepted: none throws with the company and order,
   * and several throw with a list of "code - description" lines.
   */
  private BigDecimal getRotaPorCidades(BigDecimal codEmpresa, BigDecimal ordemCarga) throws Exception {
    NativeSql sqlRota = new NativeSql(this.jdbc);
    sqlRota.loadSql(CalculoFrete.class, "queAchaRota.sql");
    
    String criterioEmpresas = montarCriterioEmpresas(codEmpresa, "CAB");
    
    StringUtils.replaceString("/*COD_EMPRESAS*/",
        criterioEmpresas, sqlRota.getSqlBuf(), true);
    
    sqlRota.setNamedParameter("ORDEMCARGA", ordemCarga);
    
    ResultSet rset = sqlRota.executeQuery();
    StringBuffer rotasBuff = new StringBuffer();
    
    int count = 0;
    BigDecimal codRota = BigDecimal.ZERO;
    while (rset.next()) {
      if (rotasBuff.length() > 0) {
        rotasBuff.append("\n");
      }
      rotasBuff.append(rset.getBigDecimal("CODROTA")).append(" - ").append(rset.getString("DESCRROTA"));
      count++;
      codRota = rset.getBigDecimal("CODROTA");
    } 
    
    if (count == 0) {
      throw new Exception(String.format("Não foi encontrado nenhuma rota compatível para esta ordem de carga.\nEmpresa: %d\nOrdem de Carga:%d", new Object[] { Integer.valueOf(codEmpresa.intValue()), Integer.valueOf(ordemCarga.intValue()) }));
    }
    if (count > 1) {
      throw new Exception(String.format("Foi encontrado mais de uma rota com as mesmas cidades.\n%s", new Object[] { rotasBuff.toString() }));
    }

    return codRota;
  }
  
  /**
   * True only when a load order is loaded and its ORDEMCARGA is non-zero.
   */
  private boolean temOrdemCarga() {
    if (this.ordemCargaVO != null && this.ordemCargaVO.asBigDecimalOrZero("ORDEMCARGA").intValue() != 0)
      return true; 
    return false;
  }
  

  
  /**
   * One leg with no registered distance, holding both partner and city codes and their names for
   * display, plus the tipDist that decides which pair matters for equality.
   */
  public static class InfoCadastroDistancia {
    private BigDecimal codCidDest = null;
    private BigDecimal codCidOrig = null;
    private BigDecimal codParcDest = null;
    private BigDecimal codParcOrig = null;
    private String nomeCidDest = null;
    private String nomeCidOrig = null;
    private String nomeParcDest = null;
    private String nomeParcOrig = null;

    private String tipDist = null;

    /**
     * Compares legs ignoring direction, so A→B equals B→A. With tipDist "P" only partners count,
     * with "C" only cities count, and with any other value either pair may match. A pair with a
     * null code never matches, and the comparison uses intValue.
     */
    @Override
    public boolean equals(Object o) {
      InfoCadastroDistancia cidade = (InfoCadastroDistancia)o;

      if (o == null) {
        return false;
      }

      boolean mesmoParceiro = (this.codParcOrig != null && this.codParcDest != null && cidade.codParcOrig != null && cidade.codParcDest != null && (this.codParcOrig.intValue() == cidade.codParcOrig.intValue() && this.codParcDest.intValue() == cidade.codParcDest.intValue() || (this.codParcOrig.intValue() == cidade.codParcDest.intValue() && this.codParcDest.intValue() == cidade.codParcOrig.intValue())));

      boolean mesmaCidade = (this.codCidOrig != null && this.codCidDest != null && cidade.codCidOrig != null && cidade.codCidDest != null && (this.codCidOrig.intValue() == cidade.codCidOrig.intValue() && this.codCidDest.intValue() == cidade.codCidDest.intValue() || (this.codCidOrig.intValue() == cidade.codCidDest.intValue() && this.codCidDest.intValue() == cidade.codCidOrig.intValue())));

      if ("P".equals(this.tipDist)) {
        if (mesmoParceiro)
          return true; 
      } else if ("C".equals(this.tipDist)) {
        if (mesmaCidade)
          return true; 
      } else if (mesmoParceiro || mesmaCidade) {
        return true;
      } 
      return false;
    }

    public BigDecimal getCodCidDest() {
      return this.codCidDest;
    }

    public BigDecimal getCodCidOrig() {
      return this.codCidOrig;
    }

    public BigDecimal getCodParcDest() {
      return this.codParcDest;
    }

    public BigDecimal getCodParcOrig() {
      return this.codParcOrig;
    }

    public String getNomeCidDest() {
      return this.nomeCidDest;
    }

    public String getNomeCidOrig() {
      return this.nomeCidOrig;
    }

    public String getNomeParcDest() {
      return this.nomeParcDest;
    }

    public String getNomeParcOrig() {
      return this.nomeParcOrig;
    }

    public String getTipDist() {
      return this.tipDist;
    }

    public void setCodCidDest(BigDecimal codCidDest) {
      this.codCidDest = codCidDest;
    }

    public void setCodCidOrig(BigDecimal codCidOrig) {
      this.codCidOrig = codCidOrig;
    }

    public void setCodParcDest(BigDecimal codParcDest) {
      this.codParcDest = codParcDest;
    }

    public void setCodParcOrig(BigDecimal codParcOrig) {
      this.codParcOrig = codParcOrig;
    }

    public void setNomeCidDest(String nomeCidDest) {
      this.nomeCidDest = nomeCidDest;
    }

    public void setNomeCidOrig(String nomeCidOrig) {
      this.nomeCidOrig = nomeCidOrig;
    }

    public void setNomeParcDest(String nomeParcDest) {
      this.nomeParcDest = nomeParcDest;
    }

    public void setNomeParcOrig(String nomeParcOrig) {
      this.nomeParcOrig = nomeParcOrig;
    }

    public void setTipDist(String tipDist) {
      this.tipDist = tipDist;
    }
  }

  /**
   * Carries the pair that had no distance: partner codes or city codes, with the other pair left
   * null; when neither origin is set, no codes are filled in.
   */
  public static class DistanciaNaoCadastradaException
    extends Exception {
    public BigDecimal codParcOrig;
    public BigDecimal codParcDest;
    public BigDecimal codCidOrig;
    public BigDecimal codCidDest;

    public DistanciaNaoCadastradaException(String message) {
      super(message);
    } }

  /**
   * Plain holder of per-city freight figures as public fields, with no behaviour of its own.
   */
  public static class MemCidades
  {
    public Integer codCid;
    public Integer distancia;
    public Double vlrFreteMin;
    public Double vlrFreteTon;
    public String tipoFrete;
    public Double qtdCid;
    public Double vlrFreteKm;
    public Double vlrTaxaEnt;
    public Double qtdVol;
  }

  /**
   * Upper-case public fields that a formula reads through TOTAIS. The constructor sets zeros and
   * an empty ROTA, so sums can add to them directly; QTDPARCEIRO is set only by
   * calcularTotaisRotaIndividual, to 1, and otherwise stays zero.
   */
  public static class Totais {
    public BigDecimal QTDNF;
    public BigDecimal QTDPARCEIRO;
    public Double DISTANCIA;

    public Totais() {
      this.QTDNF = BigDecimal.ZERO;
      this.QTDPARCEIRO = BigDecimal.ZERO;

      this.DISTANCIA = Double.valueOf(0.0D);
      this.PESOCAB = Double.valueOf(0.0D);
      this.PESOITE = Double.valueOf(0.0D);
      this.VALOR = Double.valueOf(0.0D);

      this.ROTA = "";
    }
    public Double PESOCAB;
    public Double PESOITE;
    public Double VALOR;
    public String ROTA;
  }

  /**
   * Plain holder of accumulated freight figures as public fields; every field starts as null.
   */
  public static class VariaveisCalculoFrete {
    public Double vlrFreteAcum;
    public Double vlrTaxaAcum;
    public Double qtdVolAcum;
    public Double qtdVolTotal;
    public Double nroCid;
    public Double qtdCid;
    public Double maiorDistancia;
    public Double vlrFreteMaiorDistancia;
    public Double vlrTaxaMaiorDistancia;
  }
}
