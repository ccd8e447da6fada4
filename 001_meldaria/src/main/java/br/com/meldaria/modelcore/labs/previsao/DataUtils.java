/*
 * Runs the forecasting queries against Oracle or SQL Server and returns their results as text.
 * getTopProds builds a product column list, and getVendasMensais and getVendasDiarias splice that
 * list into their SQL in place of {PRODS}. Each method loads an SQL resource or literal, binds the
 * date range and any day count, and prints every result row as CSV with a header taken from the
 * result set metadata. Each method closes its result set and releases its query before returning,
 * so calls do not depend on one another's state.
 */
package br.com.meldaria.modelcore.labs.previsao;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.JdbcUtils;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.lang.StringUtils;

public class DataUtils {

	/**
	 * Builds the product list that later replaces {PRODS}, from the top products in the date range
	 * plus any codes in addProducts. addProducts must not be null, because size() is called on it;
	 * pass an empty list when there are none.
	 */
	public static String getTopProds(JdbcWrapper jdbc, String dtInit, String dtFim, Integer maxProds, boolean oracle,
			ArrayList<BigDecimal> addProducts) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		String prods = "";
		// For an empty list the join yields an empty string, but the branches below then remove
		// the whole NOT IN clause, so the empty text is never spliced into the SQL.
		String add = StringUtils.join(addProducts, ",");

		if (oracle) {
			query.loadSql(DataUtils.class, "consultas/queListTopProds.sql");
			if (addProducts.size() > 0) {
				// The extra products are spliced in as literal text before execution, presumably
				// so the ranking query leaves them out. This stops them from appearing twice once
				// they are appended after the loop.
				com.meldaria.util.StringUtils.replaceString(":ADDPRODS", add, query.getSqlBuf(), false);
			} else {
				// The whole clause is blanked rather than left with an empty IN list. An empty
				// list would leave the SQL with an empty "NOT IN ()".
				com.meldaria.util.StringUtils.replaceString("AND CODPROD NOT IN (:ADDPRODS)", " ", query.getSqlBuf(), false);
			}
		} else {
			query.loadSql(DataUtils.class, "consultas/queListTopProdsSqlServer.sql");
			// In the SQL Server text, :MAXPRODS is replaced by fixed literal text before binding,
			// so the maxProds value is not used at that spot. It still applies through setMaxRows
			// below.
			com.meldaria.util.StringUtils.replaceString(":MAXPRODS", "230", query.getSqlBuf(), false);
			if (addProducts.size() > 0) {
				com.meldaria.util.StringUtils.replaceString(":ADDPRODS", add, query.getSqlBuf(), false);
			} else {
				com.meldaria.util.StringUtils.replaceString("AND ITE.CODPROD NOT IN (:ADDPRODS)", " ", query.getSqlBuf(), false);
			}
		}
		query.setNamedParameter("DTINIT", dtInit);
		query.setNamedParameter("DTFIM", dtFim);
		query.setNamedParameter("MAXPRODS", maxProds);
		// Caps the rows the driver returns at maxProds. This holds for both dialects, even though
		// the SQL Server branch reads only the first row.
		query.setMaxRows(maxProds);

		ResultSet rSet = query.executeQuery();

		if (oracle) {
			// Oracle returns one product code per row, and each one becomes "code AS PD_code,".
			// For example, rows 10 and 25 with addProducts [7] give "10 AS PD_10,25 AS PD_25,7 AS
			// PD_7," before the trailing comma is cut.
			while (rSet.next()) {
				int codprod = rSet.getInt("CODPROD");
				String prod = codprod + " AS " + "PD_" + codprod + ",";
				prods += prod;
			}
			for (BigDecimal product : addProducts) {
				String codprod = product.toString();
				prods += codprod + " AS " + "PD_" + codprod + ",";
			}
		} else {
			// SQL Server returns the whole list as one string in the first column of the first
			// row. Extra products are then appended in bracketed form, as "[7],".
			if (rSet.next()) {
				prods = rSet.getString(1);
			}
			for (BigDecimal product : addProducts) {
				String codprod = "[" + product.toString() + "]" + ",";
				prods += codprod;
			}
		}

		JdbcUtils.closeResultSet(rSet);
		NativeSql.releaseResources(query);

		// Drops the final character, the trailing comma. If the query gave nothing and addProducts
		// is empty, prods is empty, length minus one is negative, and substring throws.
		prods = prods.substring(0, prods.length() - 1);
		return prods;
	}
	
	/**
	 * Same as the full overload but with no extra products, so the NOT IN clause is removed from
	 * the SQL.
	 */
	public static String getTopProds(JdbcWrapper jdbc, String dtInit, String dtFim, Integer maxProds, boolean oracle)
		throws Exception {
		
		return getTopProds(jdbc, dtInit, dtFim, maxProds, oracle, new ArrayList<BigDecimal>());
	}

	/**
	 * Gets the monthly sales values in comma separated format
	 *<p>
	 * 
	 * @param jdbc JDBC Wrapper
	 * @param dtInit Start date
	 * @param dtFim  End Date
	 * @param prods  Products (must be listed comma separated format)
	 * @param oracle Whether the database is Oracle
	 * 
	 * @throws Exception Exception to be threw up
	 */

	public static String getVendasMensais(JdbcWrapper jdbc, String dtInit, String dtFim, String prods, boolean oracle)
			throws Exception {
		NativeSql query = new NativeSql(jdbc);
		
		// Only the SQL Server text has an {ALIAS} placeholder to fill. The Oracle list from
		// getTopProds already carries "AS PD_" aliases.
		if(oracle) {
			query.loadSql(DataUtils.class, "consultas/queVendasMensais.sql");
		} else {
			query.loadSql(DataUtils.class, "consultas/queVendasMensaisSqlServer.sql");
			String alias = getAlias(prods);
			com.meldaria.util.StringUtils.replaceString("{ALIAS}", alias, query.getSqlBuf(), false);
		}
		
		query.setNamedParameter("DTINIT", dtInit);
		query.setNamedParameter("DTFIM", dtFim);
		// prods is spliced in as raw SQL text, not bound, so it must be the exact column-list
		// format that getTopProds produces for the same dialect.
		com.meldaria.util.StringUtils.replaceString("{PRODS}", prods, query.getSqlBuf(), false);
		ResultSet rSet = query.executeQuery();

		// withNullString("0") prints SQL NULL values as 0, so months without sales come out as
		// zero instead of an empty field.
		CSVFormat format = CSVFormat.DEFAULT.withHeader(rSet).withRecordSeparator("\n").withNullString("0");
		StringWriter sw = new StringWriter();
		CSVPrinter csvPrinter = new CSVPrinter(sw, format);
		csvPrinter.printRecords(rSet);
		// Closing the printer flushes its buffer into the StringWriter. It must happen before
		// sw.toString(), or the output could be incomplete.
		csvPrinter.close();

		JdbcUtils.closeResultSet(rSet);
		NativeSql.releaseResources(query);
		sw.close();

		String vendasMensais = sw.toString();
		return vendasMensais;
	}
	
	/**
	 * Turns a bracketed SQL Server list into "column alias" pairs by stripping the square brackets
	 * from each item to form the PD_ name. For example, the item "[10]" becomes "[10] PD_10".
	 */
	private static String getAlias(String prods) {
		final Collection<String> array = com.meldaria.util.StringUtils.commaSeparetedToCollection(prods);
		final ArrayList<String> r = new ArrayList<>();
		array.forEach(s -> {
			r.add(s + " PD_" + s.replaceAll("[\\[\\]]", ""));
		});
		
		return com.meldaria.util.StringUtils.getCollectionCommaSeparated(r);
	}

	/**
	 * Gets the daily sales values in comma separated format
	 *<p>
	 * 
	 * @param jdbc JDBC Wrapper
	 * @param dtInit Start date
	 * @param dtFim End date
	 * @param prods Products (must be listed comma separated format)
	 * @param previsionDays Prevision days
	 * 
	 * @throws Exception Exception to be threw up
	 */

	public static String getVendasDiarias(JdbcWrapper jdbc, String dtInit, String dtFim, String prods,
			int previsionDays, boolean oracle) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		
		if(oracle) {
			query.loadSql(DataUtils.class, "consultas/queVendasDiarias.sql");
		} else {
			query.loadSql(DataUtils.class, "consultas/queVendasDiariasSqlServer.sql");
			String alias = getAlias(prods);
			com.meldaria.util.StringUtils.replaceString("{ALIAS}", alias, query.getSqlBuf(), false);
		}
		
		query.setNamedParameter("DTINIT", dtInit);
		query.setNamedParameter("DTFIM", dtFim);
		query.setNamedParameter("PREVISIONDAYS", previsionDays);
		// The same {PRODS} splice as the monthly query, but here the helper's final flag is true
		// where the other calls pass false.
		com.meldaria.util.StringUtils.replaceString("{PRODS}", prods, query.getSqlBuf(), true);
		ResultSet rSet = query.executeQuery();

		CSVFormat format = CSVFormat.DEFAULT.withHeader(rSet).withRecordSeparator("\n").withNullString("0");
		StringWriter sw = new StringWriter();
		CSVPrinter csvPrinter = new CSVPrinter(sw, format);
		csvPrinter.printRecords(rSet);
		csvPrinter.close();

		JdbcUtils.closeResultSet(rSet);
		NativeSql.releaseResources(query);
		sw.close();

		String vendasDiarias = sw.toString();
		return vendasDiarias;
	}

	/**
	 * Gets how many new clients has joined the business
	 *<p>
	 * 
	 * @param jdbc JDBC Wrapper
	 * @param dtInit Start date
	 * @param dtFim End date
	 * @param previsionDays Prevision days
	 * 
	 * @throws Exception Exception to be threw up
	 */

	public static String getNovosClientes(JdbcWrapper jdbc, String dtInit, String dtFim, Integer previsionDays, boolean oracle)
			throws Exception {
		
		NativeSql query = new NativeSql(jdbc);
		
		// The query file is chosen by PredictionUtils.isOracleDb(), not by the oracle parameter.
		if(PredictionUtils.isOracleDb()) {
			query.loadSql(DataUtils.class, "consultas/queNovosClientes.sql");
		} else {
			query.loadSql(DataUtils.class, "consultas/queNovosClientesSqlServer.sql");
		}
		
		query.setNamedParameter("DTINIT", dtInit);
		query.setNamedParameter("DTFIM", dtFim);
		// previsionDays is bound under the name DELAY that the SQL expects.
		query.setNamedParameter("DELAY", previsionDays);
		
		ResultSet rSet = query.executeQuery();
		CSVFormat format = CSVFormat.DEFAULT.withHeader(rSet).withRecordSeparator("\n").withNullString("0");
		StringWriter sw = new StringWriter();
		
		CSVPrinter csvPrinter = new CSVPrinter(sw, format);
		csvPrinter.printRecords(rSet);
		csvPrinter.close();

		JdbcUtils.closeResultSet(rSet);
		NativeSql.releaseResources(query);
		sw.close();

		String novosClientes = sw.toString();
		return novosClientes;
	}

	public static String getNumVendedores(JdbcWrapper jdbc, String dtInit, String dtFim, Integer lookback, boolean oracle)
		throws Exception {
		
		NativeSql query = new NativeSql(jdbc);
		
		if(oracle) {
			query.loadSql(DataUtils.class, "consultas/queNumVendedores.sql");
		} else {
			query.loadSql(DataUtils.class, "consultas/queNumVendedoresSqlServer.sql");
		}
		
		query.setNamedParameter("DTINIT", dtInit);
		query.setNamedParameter("DTFIM", dtFim);
		// lookback fills the same DELAY parameter that the other queries use for their day count.
		query.setNamedParameter("DELAY", lookback);
		
		ResultSet rSet = query.executeQuery();
		CSVFormat format = CSVFormat.DEFAULT.withHeader(rSet).withRecordSeparator("\n").withNullString("0");
		StringWriter sw = new StringWriter();
		
		CSVPrinter csvPrinter = new CSVPrinter(sw, format);
		csvPrinter.printRecords(rSet);
		csvPrinter.close();

		JdbcUtils.closeResultSet(rSet);
		NativeSql.releaseResources(query);
		sw.close();

		String numVendedores = sw.toString();
		return numVendedores;
	}

	public static String getNovasAtivacoesClientes(JdbcWrapper jdbc, String dtInit, String dtFim, Integer lookback, boolean oracle)
		throws Exception {
		
		NativeSql query = new NativeSql(jdbc);
		
		if(oracle) {
			query.loadSql(DataUtils.class, "consultas/queNovasAtivacoesClientes.sql");
		} else {
			query.loadSql(DataUtils.class, "consultas/queNovasAtivacoesClientesSqlServer.sql");
		}
		
		query.setNamedParameter("DTINIT", dtInit);
		query.setNamedParameter("DTFIM", dtFim);
		// As in getNumVendedores, lookback is bound as DELAY.
		query.setNamedParameter("DELAY", lookback);
		
		ResultSet rSet = query.executeQuery();
		CSVFormat format = CSVFormat.DEFAULT.withHeader(rSet).withRecordSeparator("\n").withNullString("0");
		StringWriter sw = new StringWriter();
		
		CSVPrinter csvPrinter = new CSVPrinter(sw, format);
		csvPrinter.printRecords(rSet);
		csvPrinter.close();

		JdbcUtils.closeResultSet(rSet);
		NativeSql.releaseResources(query);
		sw.close();

		String novasAtivacoes = sw.toString();
		return novasAtivacoes;
	}

	public static String getNumFuncionarios(JdbcWrapper jdbc, String dtInit, String dtFim, boolean oracle) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		
		if(oracle) {
			query.loadSql(DataUtils.class, "consultas/queNumFuncionarios.sql");
		} else {
			query.loadSql(DataUtils.class, "consultas/queNumFuncionariosSqlServer.sql");
		}
		// Only DTINIT is bound for this query. dtFim is used only in the CSV format below.
		query.setNamedParameter("DTINIT", dtInit);
		ResultSet rSet = query.executeQuery();
		// Here SQL NULL is printed as the dtFim text instead of 0. A row whose value is NULL,
		// presumably an open end date, therefore shows the end of the range.
		CSVFormat format = CSVFormat.DEFAULT.withHeader(rSet).withRecordSeparator("\n").withNullString(dtFim);
		StringWriter sw = new StringWriter();
		CSVPrinter csvPrinter = new CSVPrinter(sw, format);
		csvPrinter.printRecords(rSet);
		csvPrinter.close();

		JdbcUtils.closeResultSet(rSet);
		NativeSql.releaseResources(query);
		sw.close();

		String numFuncionarios = sw.toString();
		return numFuncionarios;
	}

	public static String getExternalMonthly(JdbcWrapper jdbc, boolean oracle) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		
		if(oracle) {
			// Formats MES as MM/YYYY on Oracle and as the first seven characters of style 20
			// (YYYY-MM) on SQL Server. Callers must accept either month format.
			query.appendSql(
					"SELECT TO_CHAR(MES, 'MM/YYYY') MES, CHAVE, VALOR FROM TSLIVM ORDER BY TO_DATE(MES, 'MM/YYYY')");
		} else {
			query.appendSql("SELECT CONVERT(VARCHAR(7), MES, 20) MES, CHAVE, VALOR FROM TSLIVM ORDER BY MES");
		}
		query.executeQuery();
		
		ResultSet rSet = query.executeQuery();
		// No null string is set here, so NULL values are written as empty fields.
		CSVFormat format = CSVFormat.DEFAULT.withHeader(rSet).withRecordSeparator("\n");
		StringWriter sw = new StringWriter();
		CSVPrinter csvPrinter = new CSVPrinter(sw, format);
		csvPrinter.printRecords(rSet);
		csvPrinter.close();

		JdbcUtils.closeResultSet(rSet);
		NativeSql.releaseResources(query);
		sw.close();

		String externalMonthly = sw.toString();
		return externalMonthly;
	}

	public static String getExternalDaily(JdbcWrapper jdbc, boolean oracle) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		if(oracle) {
			// Days come out as DD/MM/YYYY on Oracle and as YYYY-MM-DD, the first ten characters of
			// style 20, on SQL Server.
			query.appendSql("SELECT TO_CHAR(DIA, 'DD/MM/YYYY') DIA, CHAVE, VALOR FROM TSLIVD ORDER BY TO_DATE(DIA, 'DD/MM/YYYY')");
		} else {
			query.appendSql("SELECT CONVERT(VARCHAR(10), DIA, 20) DIA, CHAVE, VALOR FROM TSLIVD ORDER BY DIA");
		}
		
		ResultSet rSet = query.executeQuery();
		CSVFormat format = CSVFormat.DEFAULT.withHeader(rSet).withRecordSeparator("\n");
		StringWriter sw = new StringWriter();
		CSVPrinter csvPrinter = new CSVPrinter(sw, format);
		csvPrinter.printRecords(rSet);
		csvPrinter.close();

		JdbcUtils.closeResultSet(rSet);
		NativeSql.releaseResources(query);
		sw.close();

		String externalDaily = sw.toString();
		return externalDaily;
	}
}
