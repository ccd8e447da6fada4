/*
 * Splits the value (VLRDESDOB) of one or more freight financial entries into PIS and COFINS lines
 * of ImpostosItemFinanceiro, in proportion to the per-item bases that a SQL file returns. It then
 * queues cost recalculation for the affected notes. Construction loads four SQL files and runs
 * queValidaTopEmpresa over the given NUFINs; only the NUFINs it returns are kept.
 * verificaAliquotaCST stops on mixed rates or CST. calcularProporcao deletes earlier lines for
 * each entry, writes new ones and releases every statement in finally, so it is the last call an
 * instance can make on its queries.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.TXManagerUtil;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.regras.PrecoCusto;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CalculoFreteProporcional {

	private JdbcWrapper jdbc;
	private EntityFacade dwfEntityFacade;
	NativeSql queBuscaValorTotalPorImposto;
	NativeSql queBuscaValorPorImposto;
	NativeSql queVerificaAliquotaCST;
	NativeSql queValidaTopEmpresa;
	/**
	 * Holds the NUFINs that queValidaTopEmpresa returned, not the ones passed in. If it is empty,
	 * both public methods release the statements and return without doing anything.
	 */
	private Set<BigDecimal> nufins = new HashSet<>();
	private MathContext math = BigDecimalUtil.MATH_CTX;
	/**
	 * Entries in query order, each paired with the freight value that calcularProporcao
	 * apportions.
	 */
	private List<FinanceiroValor> listFinanceiroValor = new ArrayList<>();

	public CalculoFreteProporcional(EntityFacade dwfEntityFacade, Set<BigDecimal> nufins, JdbcWrapper jdbc) throws Exception {
		this.dwfEntityFacade = dwfEntityFacade;
		this.jdbc = jdbc;
		// Must run before atribuirFinanceiros, which executes queValidaTopEmpresa.
		inicializaQuerys();
		atribuirFinanceiros(nufins);
	}

	public CalculoFreteProporcional(EntityFacade dwfEntityFacade, BigDecimal nufin, JdbcWrapper jdbc) throws Exception {
		this.dwfEntityFacade = dwfEntityFacade;
		this.jdbc = jdbc;
		inicializaQuerys();
		Set<BigDecimal> nufins = new HashSet<>();
		nufins.add(nufin);
		atribuirFinanceiros(nufins);
	}

	private void atribuirFinanceiros(Set<BigDecimal> nufins) throws Exception {
		// Rewrites the statement's SQL text in place, turning the placeholder into an IN list over
		// FIN.NUFIN.
		StringUtils.replaceString("/*NUFINS*/", SQLUtils.buildINClauseByValues("FIN.NUFIN", nufins), queValidaTopEmpresa.getSqlBuf(), true);
		ResultSet rs = queValidaTopEmpresa.executeQuery();
		while (rs.next()) {
			FinanceiroValor financeiroValor = new FinanceiroValor();
			financeiroValor.nufin = rs.getBigDecimal("NUFIN");
			financeiroValor.vlrdesdob = rs.getBigDecimal("VLRDESDOB");
			// The set removes repeated NUFINs, but the list keeps one entry per returned row.
			this.nufins.add(rs.getBigDecimal("NUFIN"));
			listFinanceiroValor.add(financeiroValor);
		}
	}

	/**
	 * On the passing path (no rows) the statements stay open, so calcularProporcao can still run
	 * afterwards. The failing path releases them before throwing.
	 */
	public void verificaAliquotaCST() throws Exception {
		if (this.nufins.isEmpty()) {
			releaseResources();
			return;
		}

		ResultSet rs = null;

		try {
			StringUtils.replaceString("/*NUFINS*/", SQLUtils.buildINClauseByValues("FNF.NUFIN", this.nufins), queVerificaAliquotaCST.getSqlBuf(), true);
			rs = queVerificaAliquotaCST.executeQuery();

			// A single row is enough to reject the whole set of entries.
			if (rs.next()) {
				releaseResources();
				throw (IllegalAccessException) SKError.registry(TSLevel.ERROR, "CORE_E06904", new IllegalAccessException("O processo não pode ser executado, pois foi encontrado o cálculo do PIS e COFINS com alíquotas e/ou CST diferentes."));
			}
		} finally {
			JdbcUtils.closeResultSet(rs);
		}
	}

	/**
	 * For each entry, the bases of all rows except the last two are shares of each tax's total,
	 * rounded to 2 places. The last two rows take what is left of vlrFrete after the bases already
	 * added for their tax, so each tax's base lines add up to the freight value.
	 */
	public void calcularProporcao() throws Exception {
		if (this.nufins.isEmpty()) {
			releaseResources();
			return;
		}

		BigDecimal vlrFrete = BigDecimal.ZERO;

		BigDecimal percRateioBase = BigDecimal.ZERO;
		BigDecimal percRateioBaseRed = BigDecimal.ZERO;

		BigDecimal vlrBasePisTot = BigDecimal.ZERO;
		BigDecimal vlrBaseRedPisTot = BigDecimal.ZERO;

		BigDecimal vlrBaseCofinsTot = BigDecimal.ZERO;
		BigDecimal vlrBaseRedCofinsTot = BigDecimal.ZERO;

		BigDecimal acumBasePis = BigDecimal.ZERO;
		BigDecimal acumBaseRedPis = BigDecimal.ZERO;

		BigDecimal acumBaseCofins = BigDecimal.ZERO;
		BigDecimal acumBaseRedCofins = BigDecimal.ZERO;

		BigDecimal qtdLinhas = BigDecimal.ZERO;

		BigDecimal vlrBaseFrete = BigDecimal.ZERO;
		BigDecimal vlrBaseRedFrete = BigDecimal.ZERO;
		BigDecimal vlrImpFrete = BigDecimal.ZERO;

		try {
			for (FinanceiroValor financeiroValor : listFinanceiroValor) {
				BigDecimal nufin = financeiroValor.nufin;
				vlrFrete =  financeiroValor.vlrdesdob;
				Set<BigDecimal> nunotas = new HashSet<>();
				
				//Verificando se o financeiro de frete já contém um imposto inserido.
				if (existeImpostoItemFinanceiro(nufin)){
					//Excluindo o PIS/Cofins de frete já inserido.
					this.excluirFinanceiros(nufin);
				}				
					
				// Totals and the row count come from the last row this query returns.
				queBuscaValorTotalPorImposto.setNamedParameter("NUFIN", nufin);
				ResultSet rs = queBuscaValorTotalPorImposto.executeQuery();
	
				while (rs.next()) {
					vlrBasePisTot = rs.getBigDecimal("BASEPISTOT");
					vlrBaseRedPisTot = rs.getBigDecimal("BASEREDPISTOT");
	
					vlrBaseCofinsTot = rs.getBigDecimal("BASECOFINSTOT");
					vlrBaseRedCofinsTot = rs.getBigDecimal("BASEREDCOFINSTOT");
	
					qtdLinhas = rs.getBigDecimal("QTDLINHAS");
				}
	
				rs.close();
	
				queBuscaValorPorImposto.setNamedParameter("NUFIN", nufin);
				rs = queBuscaValorPorImposto.executeQuery();
	
				int contador = 1;
	
				// Example: vlrFrete 100 with a PIS base total of 300 and 4 rows. Row 1 (PIS, base
				// 100) gets 100 × 100/300 = 33.33, and row 2 (COFINS) is handled alike. Rows 3 and
				// 4 get 100 − 33.33 = 66.67 each.
				while (rs.next()) {
					//Nas duas últimas linhas a base é o saldo restante do frete.
					if (contador != qtdLinhas.intValue() && contador != (qtdLinhas.intValue() - 1)) {
						if (rs.getInt("CODIMP") == 6) {
							if (vlrBasePisTot.compareTo(BigDecimal.ZERO) > 0) {
								// The MathContext keeps divide from throwing ArithmeticException
								// on non-terminating quotients such as 100/300.
								percRateioBase = rs.getBigDecimal("BASE").divide(vlrBasePisTot, math);
							} else {
								// A zero or negative total gives a zero share instead of dividing
								// by zero.
								percRateioBase = BigDecimal.ZERO;
							}
	
							if (vlrBaseRedPisTot.compareTo(BigDecimal.ZERO) > 0) {
								percRateioBaseRed = rs.getBigDecimal("BASERED").divide(vlrBaseRedPisTot, math);
							} else {
								percRateioBaseRed = BigDecimal.ZERO;
							}
	
							vlrBaseFrete = BigDecimalUtil.getRounded(vlrFrete.multiply(percRateioBase), 2);
							vlrBaseRedFrete = BigDecimalUtil.getRounded(vlrFrete.multiply(percRateioBaseRed), 2);
						} else {
							if (vlrBaseCofinsTot.compareTo(BigDecimal.ZERO) > 0) {
								percRateioBase = rs.getBigDecimal("BASE").divide(vlrBaseCofinsTot, math);
							} else {
								percRateioBase = BigDecimal.ZERO;
							}
							if (vlrBaseRedCofinsTot.compareTo(BigDecimal.ZERO) > 0) {
								percRateioBaseRed = rs.getBigDecimal("BASERED").divide(vlrBaseRedCofinsTot, math);
							} else {
								percRateioBaseRed = BigDecimal.ZERO;
							}
	
							vlrBaseFrete = BigDecimalUtil.getRounded(vlrFrete.multiply(percRateioBase), 2);
							vlrBaseRedFrete = BigDecimalUtil.getRounded(vlrFrete.multiply(percRateioBaseRed), 2);
						}
					} else {
						if (rs.getInt("CODIMP") == 6) {
							// CODIMP 6 uses the PIS accumulators; any other code uses the COFINS
							// ones.
							vlrBaseFrete = BigDecimalUtil.getRounded(vlrFrete.subtract(acumBasePis), 2);
							vlrBaseRedFrete = BigDecimalUtil.getRounded(vlrFrete.subtract(acumBaseRedPis), 2);
						} else {
							vlrBaseFrete = BigDecimalUtil.getRounded(vlrFrete.subtract(acumBaseCofins), 2);
							vlrBaseRedFrete = BigDecimalUtil.getRounded(vlrFrete.subtract(acumBaseRedCofins), 2);
						}
					}
	
					if (rs.getInt("CODIMP") == 6) {
						// The tax is the reduced base times ALIQUOTA over 100, rounded to 5
						// places. Example: 66.67 × 7.6 / 100 = 5.06692.
						vlrImpFrete = BigDecimalUtil.getRounded(vlrBaseRedFrete.multiply(rs.getBigDecimal("ALIQUOTA")).divide(BigDecimalUtil.CEM_VALUE, math), 5);
						inserirPis(nufin, vlrBaseFrete, vlrBaseRedFrete, vlrImpFrete, rs);
						acumBasePis = acumBasePis.add(vlrBaseFrete);
						acumBaseRedPis = acumBaseRedPis.add(vlrBaseRedFrete);
					} else {
						vlrImpFrete = BigDecimalUtil.getRounded(vlrBaseRedFrete.multiply(rs.getBigDecimal("ALIQUOTA")).divide(BigDecimalUtil.CEM_VALUE, math), 5);
						inserirCofins(nufin, vlrBaseFrete, vlrBaseRedFrete, vlrImpFrete, rs);
						acumBaseCofins = acumBaseCofins.add(vlrBaseFrete);
						acumBaseRedCofins = acumBaseRedCofins.add(vlrBaseRedFrete);
					}
					// Notes touched by this entry, collected so costs are recalculated once per
					// note.
					nunotas.add(rs.getBigDecimal("NUNOTA"));
					contador++;
				}
	
				if (!nunotas.isEmpty()) {
					recalcularCusto(nunotas);
				}
			}
		} finally {
			// Runs on success and on exception, closing all four statements.
			releaseResources();
		}
	}

	/**
	 * Reads NUNOTA, SEQUENCIA, CODIMP, ALIQUOTA and CST from rs, so the result set must be on the
	 * row being inserted. The line is marked TIPBASE "V" and DIGITADO "N".
	 */
	private void inserirCofins(BigDecimal nufin, BigDecimal vlrBaseCofinsFrete, BigDecimal vlrBaseRedCofinsFrete, BigDecimal vlrImpCofinsFrete, ResultSet rs) throws Exception {
		DynamicVO impostoItemFinanceiroCofinsVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ImpostosItemFinanceiro");
		impostoItemFinanceiroCofinsVO.setProperty("NUFIN", nufin);
		impostoItemFinanceiroCofinsVO.setProperty("NUNOTA", rs.getBigDecimal("NUNOTA"));
		impostoItemFinanceiroCofinsVO.setProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
		impostoItemFinanceiroCofinsVO.setProperty("CODIMP", rs.getBigDecimal("CODIMP"));
		impostoItemFinanceiroCofinsVO.setProperty("BASE", vlrBaseCofinsFrete);
		impostoItemFinanceiroCofinsVO.setProperty("BASERED", vlrBaseRedCofinsFrete);
		impostoItemFinanceiroCofinsVO.setProperty("ALIQUOTA", rs.getBigDecimal("ALIQUOTA"));
		impostoItemFinanceiroCofinsVO.setProperty("VALOR", vlrImpCofinsFrete);
		impostoItemFinanceiroCofinsVO.setProperty("CST", rs.getBigDecimal("CST"));
		impostoItemFinanceiroCofinsVO.setProperty("TIPBASE", "V");
		impostoItemFinanceiroCofinsVO.setProperty("DIGITADO", "N");
		this.dwfEntityFacade.createEntity("ImpostosItemFinanceiro", (EntityVO) impostoItemFinanceiroCofinsVO);
	}

	/**
	 * Same record layout as inserirCofins; the CODIMP copied from rs is what tells the two tax
	 * lines apart.
	 */
	private void inserirPis(BigDecimal nufin, BigDecimal vlrBasePisFrete, BigDecimal vlrBaseRedPisFrete, BigDecimal vlrImpPisFrete, ResultSet rs) throws Exception {
		DynamicVO impostoItemFinanceiroPisVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("ImpostosItemFinanceiro");
		impostoItemFinanceiroPisVO.setProperty("NUFIN", nufin);
		impostoItemFinanceiroPisVO.setProperty("NUNOTA", rs.getBigDecimal("NUNOTA"));
		impostoItemFinanceiroPisVO.setProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
		impostoItemFinanceiroPisVO.setProperty("CODIMP", rs.getBigDecimal("CODIMP"));
		impostoItemFinanceiroPisVO.setProperty("BASE", vlrBasePisFrete);
		impostoItemFinanceiroPisVO.setProperty("BASERED", vlrBaseRedPisFrete);
		impostoItemFinanceiroPisVO.setProperty("ALIQUOTA", rs.getBigDecimal("ALIQUOTA"));
		impostoItemFinanceiroPisVO.setProperty("VALOR", vlrImpPisFrete);
		impostoItemFinanceiroPisVO.setProperty("CST", rs.getBigDecimal("CST"));
		impostoItemFinanceiroPisVO.setProperty("TIPBASE", "V");
		impostoItemFinanceiroPisVO.setProperty("DIGITADO", "N");
		this.dwfEntityFacade.createEntity("ImpostosItemFinanceiro", (EntityVO) impostoItemFinanceiroPisVO);
	}

	/**
	 * Deletes every tax line of the entry, so the new split replaces it instead of adding to it.
	 */
	private void excluirFinanceiros(BigDecimal nufin) throws Exception {
		FinderWrapper finder = new FinderWrapper("ImpostosItemFinanceiro", " NUFIN = ? ", new Object[]{nufin});
		dwfEntityFacade.removeByCriteria(finder);		
	}
	
	/**
	 * Counts TGFIIF rows through a static query, not the instance's jdbc. A null count is treated
	 * as zero.
	 */
	public static boolean existeImpostoItemFinanceiro(BigDecimal nufin) throws Exception {
		BigDecimal count = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal(" COUNT(1) ", "TGFIIF", " NUFIN = ?", new Object[]{nufin}));
		return count.compareTo(BigDecimal.ZERO) != 0;
	}
	
	/**
	 * Selects notes whose operation type both moves cost and prices. The cost insert is queued for
	 * each one instead of being run inline.
	 */
	private void recalcularCusto(Collection<BigDecimal> notas) throws Exception {
		Collection<PersistentLocalEntity> notasEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(
				new FinderWrapper("CabecalhoNota", "$IN{this.NUNOTA}IN$ inCollection[0]", new Object[] { notas }));
		
		if (notasEntity==null || notasEntity.isEmpty()) {
			return;
		}

		for (PersistentLocalEntity notaEntity : notasEntity) {
			DynamicVO notaVO = (DynamicVO)notaEntity.getValueObject();
			DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao"); 
			String tipMov = topVO.asString("TIPMOV");
			String precifica = topVO.asString("PRECIFICA");
			// These are substring tests. Example: TIPMOV "C" is found at index 2, so costs apply;
			// PRECIFICA "S" is absent from "N-A", so the routine runs, while "N" or "A" skips it.
			boolean booCustos = "O-C-E-T-D-N-Q-L".indexOf(tipMov) > -1;
			boolean executarRotinaCustoPreco = "N-A".indexOf(precifica) == -1;

			if (executarRotinaCustoPreco && booCustos) {
				DynamicVO finalCabVO = notaVO;
				// Registered as a success listener of the current transaction, so
				// PrecoCusto.insertOnTGFCCA runs through TXManagerUtil and not during this loop.
				TXManagerUtil.addOnSucessListener(new Runnable() {
					
					@Override
					public void run() {
						PrecoCusto.insertOnTGFCCA(finalCabVO, "E", null);
					}
				});
			}
		}
	}

	private void inicializaQuerys() throws Exception {
		queBuscaValorTotalPorImposto = new NativeSql(jdbc);
		queBuscaValorTotalPorImposto.loadSql(CalculoFreteProporcional.class, "queBuscaValorTotalPorImposto.sql");
		// Statement reuse suits the two queries that are re-executed for every financial entry.
		queBuscaValorTotalPorImposto.setReuseStatements(true);
        queBuscaValorPorImposto = new NativeSql(jdbc);
        queBuscaValorPorImposto.loadSql(CalculoFreteProporcional.class, "queBuscaValorPorImposto.sql");
        queBuscaValorPorImposto.setReuseStatements(true);
        queVerificaAliquotaCST = new NativeSql(jdbc);
        queVerificaAliquotaCST.loadSql(CalculoFreteProporcional.class, "VerificaAliquotaECST.sql");
        queValidaTopEmpresa = new NativeSql(jdbc);
        queValidaTopEmpresa.loadSql(CalculoFreteProporcional.class, "queValidaTopEmpresa.sql");
	}

	/**
	 * Releases all four statements, including any that were never executed.
	 */
	private void releaseResources() {
		NativeSql.releaseResources(queBuscaValorTotalPorImposto);
		NativeSql.releaseResources(queBuscaValorPorImposto);
		NativeSql.releaseResources(queVerificaAliquotaCST);
		NativeSql.releaseResources(queValidaTopEmpresa);
	}

	/**
	 * One row of queValidaTopEmpresa: the entry number and the freight value to split.
	 */
	class FinanceiroValor {
		BigDecimal nufin;
		BigDecimal vlrdesdob;
	}
}
