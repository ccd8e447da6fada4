/*
 * Static helpers for the sales-forecast module: counting execution rows with native SQL, checking
 * whether the executions entity can be queried, detecting the database dialect, wrapping JSON
 * values, computing a month boundary date and scheduling an execution code. The counting helpers
 * run on a JdbcWrapper the caller supplies and close the ResultSet they open. The entity helpers
 * go through JapeFactory DAOs.
 */
package br.com.meldaria.modelcore.labs.previsao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceError;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.ParseException;
import java.util.Date;

public class PredictionUtils {

	/**
	 * Counts TSLIPV rows joined to TSLIPX on CODEXEC whose DIRETORIO equals prevision_date. When
	 * real is set, rows whose TIPO contains 'teste' are left out. COUNT(*) returns one row even
	 * when nothing matches, so no match gives 0.
	 */
	public static int getPredictionsNumber(JdbcWrapper jdbc, String prevision_date, boolean real) throws Exception {
		int predictionsNumber = 0;

		NativeSql query = new NativeSql(jdbc);
		query.appendSql(
				"SELECT COUNT(*) FROM TSLIPV IPV INNER JOIN TSLIPX IPX ON IPV.CODEXEC = IPX.CODEXEC WHERE DIRETORIO = :DIR");

		if (real)
			query.appendSql(" AND TIPO NOT LIKE '%teste%'");

		query.setNamedParameter("DIR", prevision_date);

		ResultSet rSet = query.executeQuery();
		if (rSet.next())
			predictionsNumber = rSet.getBigDecimal(1).intValue();

		JdbcUtils.closeResultSet(rSet);
		return predictionsNumber;
	}

	public static int getPredictionsNumber(JdbcWrapper jdbc, String prevision_date) throws Exception {
		return getPredictionsNumber(jdbc, prevision_date, false);
	}

	/**
	 * Counts every TSLIPX row, with no filter.
	 */
	public static int getExecutionsNumber(JdbcWrapper jdbc) throws Exception {
		int predictionsNumber = 0;

		NativeSql query = new NativeSql(jdbc);
		query.appendSql("SELECT COUNT(*) FROM TSLIPX");

		ResultSet rSet = query.executeQuery();
		if (rSet.next())
			predictionsNumber = rSet.getBigDecimal(1).intValue();

		JdbcUtils.closeResultSet(rSet);
		return predictionsNumber;
	}

	/**
	 * Returns true when findOne with an empty condition on the PrevisaoVendasExecucoes DAO
	 * completes, whether or not it finds a row. A PersistenceError or NullPointerException from
	 * that lookup is read as the entity not being available.
	 */
	public static boolean isTableExists(JapeSession.SessionHandle hnd) throws Exception {
		JapeWrapper table = JapeFactory.dao("PrevisaoVendasExecucoes");
		try {
			table.findOne("");
			return true;
		} catch (PersistenceError e) {
			return false;
		} catch (NullPointerException e) {
			return false;
		}
	}

	/**
	 * Lets callers treat a single JSON value and an array the same way. An array is returned as it
	 * is, and any other element becomes a one-element array, so {"a":1} becomes [{"a":1}].
	 */
	public static JsonArray getJsonArray(JsonElement element) {
		if (element.isJsonArray()) {
			return element.getAsJsonArray();
		} else {
			JsonArray jsonArray = new JsonArray();
			jsonArray.add(element);
			return jsonArray;
		}
	}

	/**
	 * Treats dialect code 0 from the DWF facade's data source descriptor as Oracle. Any failure
	 * while reading the dialect is rethrown through MGEModelException.
	 */
	public static boolean isOracleDb() throws MGEModelException {
		boolean isOracleDb = false;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			int dialectDB = dwfFacade.getDSDescriptor().getDialect();
			isOracleDb = 0 == dialectDB;
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}

		return isOracleDb;
	}

	/**
	 * Returns the last day of the month before the given one, formatted with
	 * {@link Prediction#FORMATTER_DAY}.
	 * 
	 * @param month The referenced month, parsed with
	 *        {@link Prediction#FORMATTER_MONTH}
	 * @return A string of the formatted date, or null if the month can't be parsed
	 */
	public static String getLastDayFromPreviousMonth(String month) {
		Date d;
		try {
			d = Prediction.FORMATTER_MONTH.parse(month);
			// Subtracting one millisecond from the parsed start of the month moves the date into
			// the month before. For example, a month parsed as midnight of March 1 formats as the
			// last day of February.
			return Prediction.FORMATTER_DAY.format(new Date(d.getTime() - 1));
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Runs in its own transaction and inserts a PrevisaoVendasAgendamento row only when none
	 * exists for codexec, so repeated calls leave one row per code.
	 */
	public static void addPredictionToSchedule(JapeSession.SessionHandle hnd, BigDecimal codexec) throws Exception {
		hnd.execWithTX(new JapeSession.TXBlock() {

			@Override
			public void doWithTx() throws Exception {

				JapeWrapper agendamentoDAO = JapeFactory.dao("PrevisaoVendasAgendamento");
				DynamicVO exec = agendamentoDAO.findOne("CODEXEC = ?", codexec);
				if (exec == null) {
					((FluidCreateVO) agendamentoDAO.create().set("CODEXEC", codexec)).save();
				}
			}
		});
	}
}
