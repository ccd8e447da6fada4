/*
 * Turns the cash-flow statement (DFC) query result into display rows. The query text is chosen by
 * database type, company filters are injected as subqueries on the company chart-of-accounts
 * codes, and then the period and company parameters are bound. A first pass over the rows copies
 * each one into an array while summing the initial, final and "4"-situation values. A second pass
 * overwrites VALOR on the total row and the resulting-availability row, because those figures are
 * only complete after every row has been read.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DFCDashboardHelper {

	/**
	 * Método para transformar resultados do DFC em objetos para montar
	 * o demonstrativo
	 * 
	 * @param jdbc                - Conexão JDBC
	 * @param codEmp              - Códido da empresa
	 * @param dtIniFatoGerador    - Data inicial para geração do período
	 * @param dtFinFatoGerador    - Data final para geração do período
	 * @param codigoDispInicial   - Código de demonstrativo - disponibilidade inicial
	 * @param codigoDispFinal     - Código de demonstrativo - disponibilidade final
	 * @param codigoDispResultant - Código de demonstrativo - disponibilidade
	 *                            resultante
	 * @return Coleção de Objetos para montar o demonstrativo
	 * @throws Exception
	 */
	public static Collection<Object[]> getDemonstrativoContas(JdbcWrapper jdbc, String codEmp,
			Timestamp dtIniFatoGerador, Timestamp dtFinFatoGerador, String codigoDispInicial,
			String codigoDispFinal, String codigoDispResultant) throws Exception {
		
		Collection<Object[]> resultado = new ArrayList<Object[]>();
		NativeSql queDFC = null;

		try {
			queDFC = new NativeSql(jdbc);
			// Turns on statement reuse for this NativeSql instance before the query is loaded.
			queDFC.setReuseStatements(true);

			if (jdbc.isOracle()) {
				queDFC.loadSql(DFCDashboardHelper.class, "DFCDashboardHelper_queDFC.sql");
			} else {
				queDFC.loadSql(DFCDashboardHelper.class, "DFCDashboardHelper_queDFC_SQL.sql");
			}

			Collection<BigDecimal> empresas = buildFiltroEmpresa(codEmp);

			if (CollectionUtils.isNotEmpty(empresas)) {
				// Subquery that maps the chosen companies to their EMP.CODEMPPLACTA values. Both
				// CDM.CODEMP and DMT.CODEMP are then restricted to its result.
				String queryBuscaCodEmpPlaCta = "SELECT EMP.CODEMPPLACTA " + "FROM TCBEMP EMP " + "WHERE "
						+ SQLUtils.buildINClauseByValues("EMP.CODEMP", empresas);

				StringUtils.replaceString("/*${FILTRO_EMPRESA1}*/",
						" AND " + SQLUtils.buildINClauseByValues("CDM.CODEMP", queryBuscaCodEmpPlaCta),
						queDFC.getSqlBuf(), false);
				StringUtils.replaceString("/*${FILTRO_EMPRESA2}*/",
						" AND " + SQLUtils.buildINClauseByValues("DMT.CODEMP", queryBuscaCodEmpPlaCta),
						queDFC.getSqlBuf(), false);
			}

			// CODEMP is bound with the raw comma-separated string, not the parsed list.
			queDFC.setNamedParameter("CODEMP", codEmp);
			queDFC.setNamedParameter("DTINI", dtIniFatoGerador);
			queDFC.setNamedParameter("DTFIN", dtFinFatoGerador);

			ResultSet rs = null;
			try {
				rs = queDFC.executeQuery();
				Integer i = 0;
				List<Object> listaDeObjetosAux = new ArrayList<Object>();
				List<Object> listaDeObjetos = null;
				BigDecimal totalizador = BigDecimal.ZERO;
				BigDecimal dispInicial = BigDecimal.ZERO;
				BigDecimal dispFinal = BigDecimal.ZERO;
				BigDecimal dispResult = null;

				// Each code ends up as a non-null string, so the equals calls below cannot fail on
				// a missing parameter.
				codigoDispInicial = StringUtils.getEmptyAsNull(codigoDispInicial);
				codigoDispInicial = StringUtils.getNullAsEmpty(codigoDispInicial);

				codigoDispFinal = StringUtils.getEmptyAsNull(codigoDispFinal);
				codigoDispFinal = StringUtils.getNullAsEmpty(codigoDispFinal);

				codigoDispResultant = StringUtils.getEmptyAsNull(codigoDispResultant);
				codigoDispResultant = StringUtils.getNullAsEmpty(codigoDispResultant);

				// Row arrays hold, in order: CODIGO, DESCRICAO, ATIVO, ANALITICO,
				// GRUPO_DEMONSTRATIVO, BKCOLOR, SITUACAO, VALOR (7), ACUMULADO, COD_DEMONSTRATIVO
				// (9), COD_SITUACAO (10), and the resulting availability (11).
				while (rs.next()) {
					if (codigoDispInicial
							.equals(StringUtils.getEmptyAsNull(rs.getString("CODIGO")))) {
						dispInicial = dispInicial.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR")));
					}

					if (codigoDispFinal.equals(
							StringUtils.getEmptyAsNull(rs.getString("CODIGO")))) {
						dispFinal = dispFinal.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR")));
					}

					if (codigoDispResultant
							.equals(StringUtils.getEmptyAsNull(rs.getString("CODIGO")))) {
						// Uses the totals accumulated up to this row. With an initial total of 100
						// and a final total of 250 read earlier, the value is 150, so the initial
						// and final rows must precede the resultant row in the query order.
						dispResult = dispFinal.subtract(dispInicial);
					}

					// Every row whose situation is "4" adds its VALOR to the total used by the
					// second pass.
					if ("4".equals(rs.getString("COD_SITUACAO"))) {
						totalizador = totalizador.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR")));
					}

					listaDeObjetosAux.add(new Object[] { rs.getString("CODIGO"), rs.getString("DESCRICAO"),
							rs.getString("ATIVO"), rs.getString("ANALITICO"), rs.getString("GRUPO_DEMONSTRATIVO"),
							rs.getString("BKCOLOR"), rs.getString("SITUACAO"), rs.getBigDecimal("VALOR"),
							rs.getBigDecimal("ACUMULADO"), rs.getString("COD_DEMONSTRATIVO"),
							rs.getString("COD_SITUACAO"), dispResult });
					// Reset after each row so that only the row carrying the resultant code gets a
					// non-null slot 11.
					dispResult = null;
				}

				// Second pass, done once every total is final.
				for (int j = 0; j < listaDeObjetosAux.size(); j++) {
					Object[] result = ((Object[]) listaDeObjetosAux.get(j));
					String grupo = (String) result[9];
					String situacao = (String) result[10];
					// The variable named grupo holds COD_DEMONSTRATIVO (slot 9). For the row where
					// both codes are "4", a total of 1000 with an initial of 100 and a final of
					// 250 gives VALOR 650.
					if ("4".equals(grupo) && "4".equals(situacao)) {
						result[7] = totalizador.subtract(dispInicial).subtract(dispFinal);
					} else if (result[11] != null) {
						result[7] = result[11];
					}

					resultado.add(result);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				throw ex;
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			// Releases the statement even when loading the SQL or running the query throws.
			NativeSql.releaseResources(queDFC);
		}

		return resultado;
	}

	/**
	 * Splits a comma-separated list of company codes into BigDecimals; a null or empty input gives
	 * an empty list.
	 */
	private static Collection<BigDecimal> buildFiltroEmpresa(String filtroEmpresa) throws Exception {
		if (StringUtils.isEmpty(filtroEmpresa))
			return new ArrayList();
		Collection<BigDecimal> empresas = StringUtils.buildTokens(filtroEmpresa, ",",
				new StringUtils.TokenBuilder() {
					public Object buildToken(String token) {
						// Single quotes are stripped so that a quoted list such as '1','2' also
						// parses. Any token that is not numeric throws out of the method.
						token = token.replace("'", "");
						return new BigDecimal(StringUtils.getEmptyAsNull(token));
					}
				});
		return empresas;
	}

}
