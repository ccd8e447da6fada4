package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Collection;
import java.util.Iterator;

// This file is an excerpt of the class CentralItemNota. It covers the item-level discount
// logic: validating discounts against the negotiation-type formula, evaluating the maximum
// discount formula, and summing discount results across the items of a note.
// Members used here, declared elsewhere in the class:
//   public CalculoDescontoInfo calculaDesconto(DynamicVO itemNotaVO, boolean somarPrecoDigitado) throws Exception
//   private BigDecimal getVlrTotal(BigDecimal qtd, BigDecimal vlrUnit)
//   public void inicializaNota(BigDecimal nuNota, BigDecimal codProd) throws Exception
//   public void inicializaContextoFormula() throws Exception
//   public void validaDescontoMensagens(CalculoDescontoInfo descInfo, DynamicVO itemNotaVO) throws Exception
//   public void limpaImpostos(DynamicVO itemVO) throws Exception
//   private void recalculaValorDesconto(DynamicVO itemVO, boolean volumeAlternativo) throws Exception
//   private void recalculaValorDescontoPromocional(DynamicVO itemVO, boolean alterandoPercentual, boolean volumeAlternativo) throws Exception
//   private int getCasasDecimais(boolean volumeAlternativo) throws Exception
public class CentralItemNota {
    /**
     * All totals start at zero so per-item results can be added without null checks.
     */
    public static class CalculoDescontoInfo {
        public BigDecimal curDesc;
        public BigDecimal curDescDistribuido;
        public BigDecimal curDescMax;
        public BigDecimal curDif;
        public BigDecimal curTotTab;

        public CalculoDescontoInfo() {
            this.curDesc = BigDecimal.ZERO;
            this.curDescDistribuido = BigDecimal.ZERO;
            this.curDescMax = BigDecimal.ZERO;
            this.curDif = BigDecimal.ZERO;
            this.curTotTab = BigDecimal.ZERO;
        }
    }

    /**
     * Variables handed to the formula evaluator. CTIP and CVGP are not set in this method and stay
     * 0.
     */
    public static class VariaveisDesconto {
        public double CPROG = 0.0D;
        public double CPROV = 0.0D;
        public double CTIP = 0.0D;
        public double CVGP = 0.0D;
        public double LIQ = 0.0D;
        public double MIN = 0.0D;
        public double TAB = 0.0D;
    }

    /**
     * Sixty-four digits with HALF_UP. divide() needs a MathContext, because a quotient like
     * 100/900 does not terminate and would otherwise throw ArithmeticException.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private AvaliadorFormula avaliador;
    private BigDecimal nunotaCargaAvaliador;
    private Boolean ehCFOForaEstado;
    private Collection liberacoesSolicitadas;
    private Collection mensagens;
    private DynamicVO cabVO;
    private DynamicVO parcVO;
    private DynamicVO prodVO;
    private DynamicVO tpvVO;
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    private ImpostosHelpper impostosHelpper;
    private ProcessorUtils.RegistryInfo regInfoCab;
    private ProcessorUtils.RegistryInfo regInfoItens;
    private ProcessorUtils.RegistryInfo regInfoProd;
    private StringBuffer sbCid;
    private StringBuffer sbEmp;
    private StringBuffer sbGrupo;
    private StringBuffer sbNota;
    private StringBuffer sbParcDM;
    private StringBuffer sbProd;
    private StringBuffer sbRegiao;
    private StringBuffer sbTipNeg;
    private StringBuffer sbUsuario;
    private StringBuffer sbVendDM;
    private boolean ehCupomFiscal;
    private boolean paramDistribuiDescontoConfirmacao;
    private boolean paramEditMPSomaExt;
    private boolean paramEditMPSomaPreco;
    private int paramValidaDescMaximo;
    private boolean paramConfKitInd;

    public void validarDescontoPorFormulaTipoNegociacao(DynamicVO itemNotaVO, DynamicVO oldItemNotaVO) throws Exception {
    	inicializaNota(itemNotaVO.asBigDecimal("NUNOTA"),itemNotaVO.asBigDecimal("CODPROD"));
        // Pending, unreleased requests for this item are cleared first, so re-validating does not
        // pile up requests.
        LiberacaoAlcadaHelper.removeSolicitacoesNaoLiberadas(cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 27);
        if (oldItemNotaVO != null) {
          String controleNovo = StringUtils.getNullAsEmpty(itemNotaVO.asString("CONTROLE"));
          String controleAnt = StringUtils.getNullAsEmpty(oldItemNotaVO.asString("CONTROLE"));
          // An approval granted for another product, origin location or control must not carry
          // over, so its released value is zeroed. A null CONTROLE is compared as empty.
          if (oldItemNotaVO.asLong("CODPROD") != itemNotaVO.asLong("CODPROD") || oldItemNotaVO.asInt("CODLOCALORIG") != itemNotaVO.asInt("CODLOCALORIG") || 
            !controleAnt.equals(controleNovo)) {
            LiberacaoAlcadaHelper.zerarValorLiberado(cabVO.asBigDecimal("NUNOTA"), "TGFITE", itemNotaVO.asBigDecimal("SEQUENCIA"), 27, prodVO.asString("DESCRPROD"));
          }
        } 
        // This check runs before the quantity test, so it applies to negative quantities too.
        if (ehCupomFiscal && itemNotaVO.asDouble("VLRDESC") < 0.0D)
          throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02011", new Exception("TOP de Cupom Fiscal não pode ter Desconto negativo.")); 
        // Negative quantities skip the maximum-discount check.
        if (itemNotaVO.asDouble("QTDNEG") < 0.0D)
          return; 
        // Only movement types P, V and L are checked.
        if ("P-V-L".indexOf(cabVO.asString("TIPMOV")) < 0)
          return; 
        // Validation happens only when the negotiation type has a maximum-discount formula code
        // above zero.
        if (tpvVO.asInt("CODFORMDESCMAXITENS") > 0) {
          BigDecimal descMax = avaliaFormulaDescontoMaximoItens(itemNotaVO);

          BigDecimal tabela = BigDecimal.ZERO;
          // Reference price: with NUTAB set and VLRCUS zero, the price is looked up. With NUTAB
          // set and VLRCUS nonzero, VLRCUS is used. When NUTAB is absent or the result is zero,
          // VLRUNIT is used.
          if (itemNotaVO.getProperty("NUTAB") != null)
            if (itemNotaVO.asDouble("VLRCUS") == 0.0D) {
              ComercialUtils.PrecoTabela precoTabela = ComercialUtils.obtemPreco(cabVO.asBigDecimal("CODEMP"), cabVO.asBigDecimal("CODPARC"), cabVO.asBigDecimal("CODVEND"), cabVO.asBigDecimal("CODTIPVENDA"), itemNotaVO.asBigDecimalOrZero("CODPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"), cabVO.asTimestamp("DTNEG"), itemNotaVO.asString("CONTROLE"), cabVO.asString("TIPMOV"), cabVO.asString("CIF_FOB"));
              tabela = precoTabela.getValorVenda();
            } else {
              tabela = itemNotaVO.asBigDecimal("VLRCUS");
            }  
          if (tabela.compareTo(BigDecimal.ZERO) == 0)
            tabela = itemNotaVO.asBigDecimal("VLRUNIT"); 
          tabela = BigDecimalUtil.getRounded(tabela, prodVO.asInt("DECVLR"));

          // Worked example: table price 10 and QTDNEG 5 give totTab 50. VLRTOT 48 with VLRDESC 3
          // gives totUni 45, so desc is 5, which is then compared with the formula maximum.
          BigDecimal totTab = BigDecimalUtil.getRounded(tabela.multiply(itemNotaVO.asBigDecimal("QTDNEG"), mathCtx), 2).abs();

          BigDecimal totUni = itemNotaVO.asBigDecimal("VLRTOT").abs().subtract(itemNotaVO.asBigDecimal("VLRDESC"));
          // When the price is locked by the mix/kit parameters, for products whose USOPROD is not
          // M, D or S, a unit price equal to VLRCUS counts as no discount.
          boolean travarPreco = ((paramEditMPSomaPreco || paramEditMPSomaExt) && !paramConfKitInd && "M-D-S".indexOf(prodVO.asString("USOPROD")) < 0);
          if (travarPreco && itemNotaVO.asDouble("VLRCUS") == itemNotaVO.asDouble("VLRUNIT"))
            totUni = totTab; 

          BigDecimal desc = BigDecimalUtil.getRounded(totTab.subtract(totUni), 2);
          descMax = BigDecimalUtil.getRounded(descMax, 2);
          // With parameter value 1 an excess only adds a message. Any other value raises an
          // approval request for event 27 on this item, and only requests left pending are
          // recorded.
          if (desc.doubleValue() > descMax.doubleValue())
            if (paramValidaDescMaximo == 1) {
              this.mensagens.add("Desconto do item acima do permitido na fórmula do Tipo de Negociação!!");
            } else {
              LiberacaoSolicitada ls = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFITE", 27, itemNotaVO.asBigDecimal("SEQUENCIA"));
              ls.setVlrLimite(descMax);
              ls.setVlrAtual(desc);
              ls.setVlrTotal(totTab);
              ls.setDescricao(getDescricaoLiberacaoProduto(itemNotaVO));
              ls.setLiberador(BigDecimal.ZERO);
              ls.setSolicitante(AuthenticationInfo.getCurrent().getUserID());
              ls.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
              ls.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
              LiberacaoAlcadaHelper.processarLiberacao(ls);
              if (ls.isPendente()) {
                this.liberacoesSolicitadas.add(ls);
                this.mensagens.add("Liberação pendente: desconto do item acima do permitido na fórmula do Tipo de Negociação.");
              } 
            }   
        } 
      }

      private void adicionaQueryAvaliador(String nomeTipo, AvaliadorFormula avaliador, NativeSql sql) throws Exception {   adicionaQueryAvaliador(nomeTipo, avaliador, sql, null);  }
      private void adicionaQueryAvaliador(String nomeTipo, AvaliadorFormula avaliador, NativeSql sql, ProcessorUtils.RegistryInfo regInfo) throws Exception {
        // Every query reuses the same NativeSql. Parameters and buffer are cleared after execution
        // so the next append starts empty. Only the first row is used, and no row means the type
        // is not instantiated.
        sql.removeSQLBlock("AVALFORM_SQL");
        sql.removeSQLBlock("AVALFORM_ORACLE");
        sql.removeSQLComment("NORMAL");
        ResultSet rset = sql.executeQuery();
        if (rset.next()) {
          ResultSetMetaData rsmd = rset.getMetaData();
          avaliador.instantiateType(nomeTipo, rsmd, rset, regInfo);
        } 
        sql.cleanParameters();
        sql.resetSqlBuf();
        NativeSql.releaseResources(sql);
      }
      private BigDecimal avaliaFormulaDescontoMaximoItens(DynamicVO itemNotaVO) throws Exception {
        // The evaluator is built once per instance, together with its context and static
        // functions. Instance functions are registered again on each evaluation after the
        // variables are set.
        if (this.avaliador == null) {
          this.avaliador = new AvaliadorFormula();
          inicializaContextoFormula();
          this.avaliador.registryAllStaticFunctions();
        } 
        BigDecimal nuNota = itemNotaVO.asBigDecimal("NUNOTA");

        JdbcWrapper jdbcWrapper = null;
        try {
          jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
          NativeSql sql = new NativeSql(jdbcWrapper);

          EntityDAO daoItemNota = this.dwfEntityFacade.getDAOInstance("ItemNota");
          this.avaliador.instantiateType("queItens", daoItemNota, itemNotaVO, this.regInfoItens);

          // The header-level query types are reloaded only when this item's note differs from the
          // last one loaded, so the items of one note reuse them. A null note number on either
          // side counts as zero. The product and group types below change per item and are always
          // reloaded.
          boolean notaMudou = (BigDecimalUtil.getValueOrZero(nuNota).longValue() != BigDecimalUtil.getValueOrZero(this.nunotaCargaAvaliador).longValue());
          if (notaMudou) {
            sql.appendSql(this.sbNota.toString());
            sql.addParameter(nuNota);
            adicionaQueryAvaliador("queCab", this.avaliador, sql, this.regInfoCab);

            sql.appendSql(this.sbRegiao.toString());
            sql.addParameter(this.parcVO.asBigDecimal("CODREG"));
            adicionaQueryAvaliador("queRegiao", this.avaliador, sql);

            sql.appendSql(this.sbCid.toString());
            sql.addParameter(this.parcVO.asBigDecimal("CODCID"));
            adicionaQueryAvaliador("queCidade", this.avaliador, sql);

            sql.appendSql(this.sbVendDM.toString());
            sql.addParameter(this.cabVO.asBigDecimal("CODVEND"));
            adicionaQueryAvaliador("queVendDM", this.avaliador, sql);

            sql.appendSql(this.sbParcDM.toString());
            sql.addParameter(this.cabVO.asBigDecimal("CODPARC"));
            adicionaQueryAvaliador("queParcDM", this.avaliador, sql);

            this.nunotaCargaAvaliador = nuNota;
          } 

          sql.appendSql(this.sbProd.toString());
          sql.addParameter(itemNotaVO.asBigDecimal("CODPROD"));
          adicionaQueryAvaliador("queProd", this.avaliador, sql, this.regInfoProd);

          sql.appendSql(this.sbGrupo.toString());
          sql.addParameter(this.prodVO.asBigDecimal("CODGRUPOPROD"));
          adicionaQueryAvaliador("queGrupo", this.avaliador, sql);

          if (notaMudou) {
            sql.appendSql(this.sbTipNeg.toString());
            sql.addParameter(this.cabVO.asBigDecimal("CODTIPVENDA"));
            sql.addParameter(this.cabVO.asTimestamp("DHTIPVENDA"));
            adicionaQueryAvaliador("queTipNeg", this.avaliador, sql);

            sql.appendSql(this.sbUsuario.toString());
            sql.addParameter(this.cabVO.asBigDecimal("CODUSU"));
            adicionaQueryAvaliador("queUsuario", this.avaliador, sql);

            sql.appendSql(this.sbEmp.toString());
            sql.addParameter(this.cabVO.asBigDecimal("CODEMP"));
            adicionaQueryAvaliador("queEmp", this.avaliador, sql);
          } 

          VariaveisDesconto variaveisDesconto = new VariaveisDesconto();
          variaveisDesconto.CPROV = this.prodVO.asDouble("COMVEND");
          variaveisDesconto.CPROG = this.prodVO.asDouble("COMGER");

          DynamicVO regVO = this.parcVO.asDymamicVO("Regiao");
          // -1 marks "no minimum table found". MIN then stays 0.
          BigDecimal nuTab = BigDecimal.valueOf(-1L);
          // Picks the table version in force on the note date: the latest DTVIGOR not after DTNEG.
          if (regVO.asBigDecimal("CODTABMIN") != null) {
            sql.appendSql("SELECT T.NUTAB ");
            sql.appendSql("FROM TGFTAB T ");
            sql.appendSql("WHERE T.CODTAB = :CODTAB ");
            sql.appendSql("  AND T.DTVIGOR = (SELECT MAX(M.DTVIGOR) ");
            sql.appendSql("                   FROM TGFTAB M ");
            sql.appendSql("                   WHERE T.CODTAB = M.CODTAB ");
            sql.appendSql("                   AND M.DTVIGOR <= :DTNEG) ");
            sql.setNamedParameter("CODTAB", regVO.asBigDecimal("CODTABMIN"));
            sql.setNamedParameter("DTNEG", this.cabVO.asTimestamp("DTNEG"));
            ResultSet rset = sql.executeQuery();
            if (rset.next())
              nuTab = (rset.getBigDecimal("NUTAB") == null) ? nuTab : rset.getBigDecimal("NUTAB"); 
          } 
          BigDecimal precoMin = BigDecimal.ZERO;
          if (BigDecimal.valueOf(-1L).compareTo(nuTab) != 0)
            precoMin = ComercialUtils.obtemPreco3(nuTab, itemNotaVO.asBigDecimal("CODPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"), this.cabVO.asTimestamp("DTNEG"), itemNotaVO.asString("CONTROLE")); 
          variaveisDesconto.MIN = BigDecimalUtil.getValueOrZero(precoMin).doubleValue();
          variaveisDesconto.TAB = itemNotaVO.asDouble("VLRCUS");
          // LIQ is the item net value, VLRTOT + VLRIPI + VLRSUBST - VLRDESC, reduced by the header
          // discount's share of the gross note. For example, with VLRNOTA 900 and VLRDESCTOT 100
          // the factor is 1 - 100/1000 = 0.9, so an item net of 200 becomes 180.
          BigDecimal liq = itemNotaVO.asBigDecimalOrZero("VLRTOT").add(itemNotaVO.asBigDecimalOrZero("VLRIPI")).add(itemNotaVO.asBigDecimalOrZero("VLRSUBST")).subtract(itemNotaVO.asBigDecimalOrZero("VLRDESC"));
          // The guard keeps the divisor above zero. Without it, a note with no value and no
          // discount would divide by zero.
          if (this.cabVO.asDouble("VLRNOTA") + this.cabVO.asDouble("VLRDESCTOT") > 0.0D) {
            liq = liq.multiply(BigDecimal.ONE.subtract(this.cabVO.asBigDecimalOrZero("VLRDESCTOT").divide(this.cabVO.asBigDecimalOrZero("VLRNOTA").add(this.cabVO.asBigDecimalOrZero("VLRDESCTOT")), mathCtx)));
          }
          variaveisDesconto.LIQ = liq.doubleValue();

          this.avaliador.setPlainFields(variaveisDesconto, VariaveisDesconto.class);
          this.avaliador.registryAllInstanceFunctions();
          DynamicVO formulaVO = this.tpvVO.asDymamicVO("FormulaCalcDescMaxItens");
          Object descontoMaxItens = this.avaliador.avalia(formulaVO.asString("FORMULA"));
          // The formula result is converted through its text form.
          return BigDecimalUtil.valueOf(descontoMaxItens.toString());
        } finally {
          // The session is closed even when a query or the formula throws.
          JdbcWrapper.closeSession(jdbcWrapper);
        } 
      }
      /**
       * Sums the discount figures of every item. Messages are produced only when validar is true.
       * When distribution on confirmation is on, an item with a zero maximum contributes no table
       * total.
       */
      private CalculoDescontoInfo calculaDescontoItensNota(Collection itens, boolean validar, boolean somarPrecoDigitado) throws Exception {
        CalculoDescontoInfo result = new CalculoDescontoInfo();
        Iterator ite = itens.iterator();
        while (ite.hasNext()) {
          DynamicVO itemNotaVO = (DynamicVO)ite.next();
          CalculoDescontoInfo descItem = calculaDesconto(itemNotaVO, somarPrecoDigitado);
          if (validar) {
            validaDescontoMensagens(descItem, itemNotaVO);
          }
          if (this.paramDistribuiDescontoConfirmacao && descItem.curDescMax.doubleValue() == 0.0D) {
            descItem.curTotTab = BigDecimal.ZERO;
            result.curDescDistribuido = descItem.curDescDistribuido.add(descItem.curDesc);
          } 
          result.curTotTab = result.curTotTab.add(descItem.curTotTab);
          result.curDescMax = result.curDescMax.add(descItem.curDescMax);
          result.curDesc = result.curDesc.add(descItem.curDesc);
          result.curDif = result.curDif.add(descItem.curDif);
        } 
        return result;
      }
    private void calcularValorTotal(boolean recalculaDesconto, DynamicVO itemVO) throws Exception {   calcularValorTotal(recalculaDesconto, itemVO, false);  }
    private void calcularValorTotal(boolean recalculaDesconto, DynamicVO itemVO, boolean alterandoPercentual) throws Exception { calcularValorTotal(recalculaDesconto, itemVO, alterandoPercentual, false); }
      /**
       * VLRTOT is kept when VLRTOT_XML is present. Taxes are kept when EXPLODIRLOTE is present.
       * The promotional recalculation runs before the regular one, and only when some promotional
       * or typed discount is nonzero.
       */
      private void calcularValorTotal(boolean recalculaDesconto, DynamicVO itemVO, boolean alterandoPercentual, boolean volumeAlternativo) throws Exception {
        if (!itemVO.containsProperty("VLRTOT_XML")) {
          int decVlr = getCasasDecimais(volumeAlternativo);
          itemVO.setProperty("VLRTOT", getVlrTotal(itemVO.asBigDecimalOrZero("QTDNEG"), BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNIT"), decVlr)));
          } 
        if (!itemVO.containsProperty("EXPLODIRLOTE")) {
          limpaImpostos(itemVO);
          } 
        // The flag counts only when the property exists and is true.
        boolean ignorarRecalculoDesconto = (itemVO.containsProperty("IGNORARRECALCDESC") && itemVO.asBoolean("IGNORARRECALCDESC"));
        if (recalculaDesconto && !ignorarRecalculoDesconto) {
          if (itemVO.asDouble("PERCDESCTGFDES") != 0.0D || itemVO.asDouble("PERCDESCDIGITADO") != 0.0D || itemVO.asDouble("VLRDESCDIGITADO") != 0.0D) {
        	    recalculaValorDescontoPromocional(itemVO, alterandoPercentual, volumeAlternativo);
      	  }
          recalculaValorDesconto(itemVO, volumeAlternativo);
      	}
      }
      /**
       * Computed on first use and cached. A null value means it has not been computed yet.
       */
      private boolean ehCFOForaEstado() throws Exception {
        if (this.ehCFOForaEstado == null) {
          this.ehCFOForaEstado = getImpostosHelpper().getCFOForaEstado();
        }
        return this.ehCFOForaEstado.booleanValue();
      }
    /**
     * Example result: "Emp.: 1 Prod.: X Local: 101 Controle: L1". Local is omitted when 0, and
     * Controle when null or empty.
     */
    private String getDescricaoLiberacaoProduto(DynamicVO itemNotaVO) throws Exception {
      StringBuffer buf = new StringBuffer();
      buf.append("Emp.: ").append(itemNotaVO.asInt("CODEMP")).append(" Prod.: ").append(this.prodVO.asString("DESCRPROD"));
      if (itemNotaVO.asInt("CODLOCALORIG") != 0)
        buf.append(" Local: ").append(itemNotaVO.asInt("CODLOCALORIG")); 
      if (StringUtils.getEmptyAsNull(itemNotaVO.asString("CONTROLE")) != null)
        buf.append(" Controle: ").append(itemNotaVO.asString("CONTROLE")); 
      return buf.toString();
    }
    /**
     * The helper is created once, but the current note is reloaded into it on every call.
     */
    private ImpostosHelpper getImpostosHelpper() throws Exception {
      if (this.impostosHelpper == null)
        this.impostosHelpper = new ImpostosHelpper(); 
      this.impostosHelpper.carregarNota(this.cabVO);
      return this.impostosHelpper;
    }
}
