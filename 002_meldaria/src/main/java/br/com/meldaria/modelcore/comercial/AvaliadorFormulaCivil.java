/*
 * Evaluates a text formula to a double for a contract's financial entry, first filling a few
 * currency and readjustment variables that the formula names. The constructor registers the
 * evaluator's functions and the queTGFFIN type. setFinanceiro binds that type to an entry and
 * setContrato stores the contract, and they must be called before avalia when the formula uses
 * VLRULTREAJUST or VLRMOEVENDA. avalia stores its arguments, computes the named variables, passes
 * them to the evaluator and parses the result.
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

	private EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	private JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
	private DynamicVO financeiroVO;
	private DynamicVO contratoVO;
	private AvaliadorFormula avaliador = new AvaliadorFormula();
	private final VariaveisCC variaveisCC = new VariaveisCC();
	private String formula;
	private BigDecimal moeda;
	private Timestamp dtAtualizacao;


	public AvaliadorFormulaCivil() throws Exception {
		inicializaContextoFormula();
	}

	private void inicializaContextoFormula() throws Exception {
		avaliador.registryAllStaticFunctions();
		avaliador.registryAllInstanceFunctions();

		// Registra os campos do financeiro
		EntityDAO finDAO = dwfFacade.getDAOInstance("Financeiro");

		avaliador.registryType("queTGFFIN", finDAO);

	}

	/**
	 * Returns the first COTACAO of the note currency that was quoted in the same month and year as
	 * the negotiation date of a financial entry with the contract's CODCC, or zero when no row
	 * matches. The query has no ordering, so when there are several distinct quotes, which one
	 * comes first is not fixed.
	 */
	private BigDecimal getCotacaoVenda() throws Exception{
		BigDecimal result = BigDecimal.ZERO;
		NativeSql queCotacaoVenda = new NativeSql(jdbc);
		queCotacaoVenda.appendSql("SELECT DISTINCT COTACAO ");
		queCotacaoVenda.appendSql("FROM TGFFIN FIN ");
		queCotacaoVenda.appendSql(",TGFCAB CAB ");
		queCotacaoVenda.appendSql(",TSICOT COT ");
		queCotacaoVenda.appendSql("WHERE FIN.NUNOTA = CAB.NUNOTA ");
		queCotacaoVenda.appendSql("AND COT.CODMOEDA = CAB.CODMOEDA ");
		queCotacaoVenda.appendSql("AND FIN.CODCC = :CODCC ");
		queCotacaoVenda.appendSql("AND TO_CHAR(FIN.DTNEG,'mm/yyyy') = TO_CHAR(COT.DTMOV,'mm/yyyy')");
		queCotacaoVenda.setNamedParameter("CODCC", contratoVO.asBigDecimal("CODCC"));
		ResultSet rs = queCotacaoVenda.executeQuery();
		if (rs.next()) {
			result = rs.getBigDecimal("COTACAO"); 
		}

		return result;
	}

	/**
	 * Reads the currency and date stored by the latest avalia call.
	 */
	public BigDecimal getCotacaoMoeda() throws Exception {
		return ComercialUtils.getCotacaoMoeda(moeda, dtAtualizacao);
	}

	private void inicializaVariaveis() throws Exception {
		//Inicializando as vari\u00E1veis que ser\u00E3o utilizadas no contexto da f\u00F3rmula
		if (StringUtils.isEmpty(formula)) {
			return;
		}

		// A variable is computed only when its name occurs anywhere in the formula text.
		if (formula.indexOf("VLRMOEVENDA") >= 0) {
			variaveisCC.VLRMOEVENDA = getCotacaoVenda();
		}
		if (formula.indexOf("VLRMOEVENCIMENTO") >= 0) {
			variaveisCC.VLRMOEVENCIMENTO = getCotacaoMoeda();			
		}
		if (formula.indexOf("INDICEMOEDA") >= 0) {
			BigDecimal vlrMoeda = getCotacaoMoeda();			
			// Turns a percentage quote into a multiplier; for example, a quote of 5 gives 5 / 100
			// + 1 = 1.05.
			variaveisCC.INDICEMOEDA = (vlrMoeda.doubleValue() / 100) + 1;
		}	
		if (formula.indexOf("VLRULTREAJUST") >= 0) {
			DynamicVO histFinVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("FinanceiroCivil", 
					new Object[] { financeiroVO.asBigDecimal("CODCC"), financeiroVO.asBigDecimal("NUFIN") });			
			// When the linked negotiation lacks PROVIVAR, the entry's own exchange variation is
			// used. Otherwise the value is VLRDESDOB of the Financeiro record whose NUFIN the
			// history row holds, or 0.0 when that number is not positive.
			if (!histFinVO.asBoolean("NegociacaoCivil.PROVIVAR")) { 
				variaveisCC.VLRULTREAJUST = financeiroVO.asDouble("VLRVARCAMBIAL");
			} else {			
				if (histFinVO.asInt("NUFIN") > 0) {
					DynamicVO titulovarVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { histFinVO.asBigDecimal("NUFIN") });
					variaveisCC.VLRULTREAJUST = titulovarVO.asDouble("VLRDESDOB");
				} else {
					variaveisCC.VLRULTREAJUST = 0.0;
				}
			}
		}
	}

	public double avalia(String textFormula, BigDecimal cdMoeda, final Timestamp dtAtualizacao) throws Exception {
		this.formula = textFormula;
		this.moeda = cdMoeda;
		this.dtAtualizacao = dtAtualizacao;
		inicializaVariaveis();
		avaliador.setPlainFields(variaveisCC, VariaveisCC.class);
		Object objValue = avaliador.avalia(textFormula);
		String strValue = StringUtils.getNullAsEmpty(objValue);
		String errorMsg = "";
		// A NaN result is cleared so that the parse below fails and the error message adds a hint
		// about division by zero.
		if ("NaN".equals(strValue)) {
			strValue = "";
			errorMsg = "\n\nVerifique se a f\u00F3rmula tem alguma divis\u00E3o por 0.";
		}
		double dblValue = 0;
		try {
			dblValue = Double.parseDouble(strValue);
		} catch (NumberFormatException e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01899", new Exception(
					"<b>A f\u00F3rmula n\u00E3o retornou resultado num\u00E9rico.\n\nFormula: </b>" + textFormula + "\n\n<b>Valor retornado:</b> " + objValue + errorMsg));
		}

		return dblValue;
	}

	public void setFinanceiro(DynamicVO financeiroVO) throws Exception {
		this.financeiroVO = financeiroVO;		
		EntityDAO finDAO = dwfFacade.getDAOInstance("Financeiro");	
		avaliador.instantiateType("queTGFFIN", finDAO, financeiroVO);	
	}	

	public void setContrato(DynamicVO contratoVO) throws Exception {
		this.contratoVO = contratoVO;	
	}
	
	public AvaliadorFormula getAvaliador() {
		return avaliador;
	}

	/**
	 * The public field names are the variable names that formulas use; each field stays zero until
	 * inicializaVariaveis sets it.
	 */
	public static class VariaveisCC {
		public BigDecimal VLRMOEVENDA = BigDecimal.ZERO;
		public BigDecimal VLRMOEVENCIMENTO = BigDecimal.ZERO;
		public double INDICEMOEDA = 0;
		public double VLRULTREAJUST = 0;
	}
}
