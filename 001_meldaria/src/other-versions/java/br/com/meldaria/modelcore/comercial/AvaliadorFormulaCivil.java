/*
 * Evaluates a text formula for a financial record and returns its numeric value, after filling a
 * set of currency and adjustment variables that the formula may use. The constructor registers the
 * evaluator's functions and the "queTGFFIN" type once. setFinanceiro and setContrato must then
 * supply the records that the variable lookups read, before avalia is called. avalia stores the
 * formula, currency and date, computes only the variables whose names occur in the formula text,
 * hands the VariaveisCC fields to the evaluator and parses its string result as a double.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class AvaliadorFormulaCivil {
  /**
   * The facade and its JDBC wrapper are taken once per instance and shared by every query this
   * object runs.
   */
  private EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
  private JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
  private DynamicVO financeiroVO;
  private DynamicVO contratoVO;
  private AvaliadorFormula avaliador = new AvaliadorFormula();
  /**
   * Reused across avalia calls: a variable is rewritten only when the current formula names it, so
   * a variable not named keeps whatever value an earlier call left.
   */
  private final VariaveisCC variaveisCC = new VariaveisCC();
  private String formula;
  private BigDecimal moeda;
  private Timestamp dtAtualizacao;

  public AvaliadorFormulaCivil() throws Exception {
    this.inicializaContextoFormula();
  }

  private void inicializaContextoFormula() throws Exception {
    this.avaliador.registryAllStaticFunctions();
    this.avaliador.registryAllInstanceFunctions();
    EntityDAO finDAO = this.dwfFacade.getDAOInstance("Financeiro");
    this.avaliador.registryType("queTGFFIN", finDAO);
  }

  /**
   * Returns the COTACAO of the first row whose financial record, under the contract's CODCC,
   * belongs to a note whose currency has a quote in the same month and year as the negotiation
   * date. Returns zero when no row matches, and needs setContrato to have been called.
   */
  private BigDecimal getCotacaoVenda() throws Exception {
    BigDecimal result = BigDecimal.ZERO;
    NativeSql queCotacaoVenda = new NativeSql(this.jdbc);
    queCotacaoVenda.appendSql("SELECT DISTINCT COTACAO ");
    queCotacaoVenda.appendSql("FROM TGFFIN FIN ");
    queCotacaoVenda.appendSql(",TGFCAB CAB ");
    queCotacaoVenda.appendSql(",TSICOT COT ");
    queCotacaoVenda.appendSql("WHERE FIN.NUNOTA = CAB.NUNOTA ");
    queCotacaoVenda.appendSql("AND COT.CODMOEDA = CAB.CODMOEDA ");
    queCotacaoVenda.appendSql("AND FIN.CODCC = :CODCC ");
    queCotacaoVenda.appendSql("AND TO_CHAR(FIN.DTNEG,'mm/yyyy') = TO_CHAR(COT.DTMOV,'mm/yyyy')");
    queCotacaoVenda.setNamedParameter("CODCC", this.contratoVO.asBigDecimal("CODCC"));
    ResultSet rs = queCotacaoVenda.executeQuery();
    if (rs.next()) {
      result = rs.getBigDecimal("COTACAO");
    }
    return result;
  }

  public BigDecimal getCotacaoMoeda() throws Exception {
    return ComercialUtils.getCotacaoMoeda(this.moeda, this.dtAtualizacao);
  }

  /**
   * Detection is a plain substring test on the formula text, so a name that appears anywhere, even
   * inside a longer word or a string literal, triggers its lookup.
   */
  private void inicializaVariaveis() throws Exception {
    if (!StringUtils.isEmpty(this.formula)) {
      if (this.formula.indexOf("VLRMOEVENDA") >= 0) {
        this.variaveisCC.VLRMOEVENDA = getCotacaoVenda();
      }
      if (this.formula.indexOf("VLRMOEVENCIMENTO") >= 0) {
        this.variaveisCC.VLRMOEVENCIMENTO = getCotacaoMoeda();
      }
      if (this.formula.indexOf("INDICEMOEDA") >= 0) {
        BigDecimal vlrMoeda = getCotacaoMoeda();
        // The quote is treated as a percentage and turned into a multiplier: for example, 2.5
        // gives 2.5 / 100 + 1 = 1.025.
        this.variaveisCC.INDICEMOEDA = vlrMoeda.doubleValue() / 100.0D + 1.0D;
      }
      if (this.formula.indexOf("VLRULTREAJUST") >= 0) {
        // Reads the FinanceiroCivil row keyed by the current record's CODCC and NUFIN, so
        // setFinanceiro must come first.
        DynamicVO histFinVO = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("FinanceiroCivil", new Object[] { this.financeiroVO.asBigDecimal("CODCC"), this.financeiroVO.asBigDecimal("NUFIN") });
        // When PROVIVAR is false, the record's own VLRVARCAMBIAL is used. Otherwise VLRDESDOB is
        // taken from the Financeiro title whose NUFIN the history row points to, or zero is used
        // when that NUFIN is not positive.
        if (!histFinVO.asBoolean("NegociacaoCivil.PROVIVAR")) {
          this.variaveisCC.VLRULTREAJUST = this.financeiroVO.asDouble("VLRVARCAMBIAL");
        } else if (histFinVO.asInt("NUFIN") > 0) {
          DynamicVO titulovarVO = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { histFinVO.asBigDecimal("NUFIN") });
          this.variaveisCC.VLRULTREAJUST = titulovarVO.asDouble("VLRDESDOB");
        } else {
          this.variaveisCC.VLRULTREAJUST = 0.0D;
        }
      }
    }
  }

  public double avalia(String textFormula, BigDecimal cdMoeda, Timestamp dtAtualizacao) throws Exception {
    this.formula = textFormula;
    this.moeda = cdMoeda;
    this.dtAtualizacao = dtAtualizacao;
    inicializaVariaveis();
    // Publishes the public fields of variaveisCC under their names so that the formula can read
    // them.
    this.avaliador.setPlainFields(this.variaveisCC, VariaveisCC.class);
    // A null result becomes an empty string, which fails parsing below and is reported like any
    // other non-numeric result.
    String strValue = StringUtils.getNullAsEmpty(this.avaliador.avalia(textFormula));
    double dblValue = 0.0D;
    try {
      dblValue = Double.parseDouble(strValue);
    } catch (NumberFormatException e) {
      // Registered under CORE_E01899, with the formula text in the message.
      throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01899", new Exception("A fórmula seguinte não retorna resultado numérico: \n" + textFormula));
    }
    return dblValue;
  }

  /**
   * Binds the record to the "queTGFFIN" type registered in the constructor so that formulas can
   * reach its fields, and keeps it for the VLRULTREAJUST lookup.
   */
  public void setFinanceiro(DynamicVO financeiroVO) throws Exception {
    this.financeiroVO = financeiroVO;
    EntityDAO finDAO = this.dwfFacade.getDAOInstance("Financeiro");
    this.avaliador.instantiateType("queTGFFIN", finDAO, financeiroVO);
  }

  public void setContrato(DynamicVO contratoVO) throws Exception {
    this.contratoVO = contratoVO;
  }

  public AvaliadorFormula getAvaliador() {
    return this.avaliador;
  }

  /**
   * Each field stays zero until inicializaVariaveis sets it; formulas refer to these fields by
   * their exact names.
   */
  public static class VariaveisCC {
    public BigDecimal VLRMOEVENDA = BigDecimal.ZERO;

    public BigDecimal VLRMOEVENCIMENTO = BigDecimal.ZERO;

    public double INDICEMOEDA = 0.0D;

    public double VLRULTREAJUST = 0.0D;
  }
}
