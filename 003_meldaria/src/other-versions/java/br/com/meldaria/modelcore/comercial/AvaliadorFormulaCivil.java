/*
 * Evaluates a financial formula for one title and contract, returning a double. setFinanceiro
 * binds the title in the evaluator under its type name and setContrato stores the contract; both
 * must come before avalia when the formula needs them. avalia scans the formula text for each
 * known variable name and fills only those found into a shared VariaveisCC holder, by database
 * query, currency quote or title history. It then exposes the holder's fields to the evaluator and
 * parses the result as a number.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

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
		// registra funções estáticas
		avaliador.registryAllStaticFunctions();
		avaliador.registryAllInstanceFunctions();
		// registra objeto FIN se existir
		EntityDAO finDAO = dwfFacade.getDAOInstance("Financeiro");
		avaliador.registryType("queTGFFIN", finDAO);
	}

	/**
	 * Looks up the quote for titles carrying the contract's CODCC, joining each title's note
	 * currency to quotes whose DTMOV falls in the same month and year as the title's DTNEG; the
	 * first row wins and zero is returned when none matches. Reads contratoVO, so setContrato must
	 * come first.
	 */
	private BigDecimal getCotacaoVenda() throws Exception {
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

	public BigDecimal getCotacaoMoeda() throws Exception {
	   return ComercialUtils.getCotacaoMoeda(moeda, dtAtualizacao);
		
	}

	private void inicializaVariaveis() throws Exception {
		// A null or empty formula touches no variable. Each check is a plain substring test, so
		// any name that merely contains a variable name also triggers its lookup; variables not
		// refreshed here keep whatever an earlier avalia on this instance set.
		if (!StringUtils.isEmpty(formula)) {

			// variaveis com cotação de moeda de venda
			if (formula.indexOf("VLRMOEVENDA") >= 0) {
				variaveisCC.VLRMOEVENDA = getCotacaoVenda();
			}

			// variaveis com cotação de moeda de vencimento
			if (formula.indexOf("VLRMOEVENCIMENTO") >= 0) {
				variaveisCC.VLRMOEVENCIMENTO = getCotacaoMoeda();
			}
			
			// calcula indice de moeda
			if (formula.indexOf("INDICEMOEDA") >= 0) {				
				BigDecimal vlrMoeda = getCotacaoMoeda();	
				// Turns a percentage quote into a multiplier: a quote of 5 gives 5 / 100 + 1 =
				// 1.05.
				variaveisCC.INDICEMOEDA = Double.valueOf(vlrMoeda.doubleValue()) / 100 + 1;				
			}	
			
			//verifica o valor que contem na negociacao ou no financeiro
			if (formula.indexOf("VLRULTREAJUST") >= 0) {
				// carrega histórico desse financeiro
				DynamicVO histFinVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("FinanceiroCivil",
						new Object[] { financeiroVO.asBigDecimal("CODCC"), financeiroVO.asBigDecimal("NUFIN") });
				// Without the PROVIVAR flag on the linked negotiation, the title's own
				// VLRVARCAMBIAL is used. With it, a positive NUFIN in the history row points to
				// another title whose VLRDESDOB is taken, and otherwise the value is 0.
				if(!histFinVO.asBoolean("NegociacaoCivil.PROVIVAR")){
					variaveisCC.VLRULTREAJUST = financeiroVO.asDouble("VLRVARCAMBIAL");
				}else if ( histFinVO.asInt("NUFIN") > 0){					
					DynamicVO titulovarVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Financeiro", 
							new Object[] { histFinVO.asBigDecimal("NUFIN") });
					variaveisCC.VLRULTREAJUST = titulovarVO.asDouble("VLRDESDOB");			
				}else{
					variaveisCC.VLRULTREAJUST = 0;
				}
			}

		}
	}

	public double avalia(String textFormula, final BigDecimal cdMoeda, final Timestamp dtAtualizacao) throws Exception {
		this.formula = textFormula;
		this.moeda = cdMoeda;
		this.dtAtualizacao = dtAtualizacao;
		inicializaVariaveis();

		// Variables are filled just before this call so the evaluator sees values for the current
		// formula, title and contract.
		avaliador.setPlainFields(variaveisCC, VariaveisCC.class);
		// A null result becomes an empty string, which fails parsing below and is reported
		// together with the formula text.
		String strValue = StringUtils.getNullAsEmpty(avaliador.avalia(textFormula));
		double dblValue = 0;
		try {
			dblValue = Double.parseDouble(strValue);
		} catch (NumberFormatException e) {
			throw new Exception("A fórmula seguinte não retorna resultado numérico: \n" + textFormula);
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

	public static class VariaveisCC {
		public BigDecimal VLRMOEVENDA = BigDecimal.ZERO;
		public BigDecimal VLRMOEVENCIMENTO = BigDecimal.ZERO;
		public double INDICEMOEDA = 0;
		public double VLRULTREAJUST = 0;
	}
}
