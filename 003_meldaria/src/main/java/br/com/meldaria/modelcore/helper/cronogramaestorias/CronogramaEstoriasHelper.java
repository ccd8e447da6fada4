/*
 * Builds a per-story daily schedule of planned and actual effort points for one sprint and team.
 * carregarEstorias runs the story query and turns each story's start and end timestamps into a
 * list of weekday dates with getAllDatesInRange. For every one of those days it then runs the
 * planned-points query and the actual-points query. The results are packed into CronogramaEstorias
 * objects whose lists line up index by index with the day list. The three NativeSql objects are
 * loaded once in the constructor and reused, with their parameters set again before every run, so
 * calls on one instance must not overlap.
 */
package br.com.meldaria.modelcore.helper.cronogramaestorias;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CronogramaEstoriasHelper {

	private static final String VOID = "";
	private static final String NA = "N/A";
	/**
	 * Turns the story timestamps into day strings; getAllDatesInRange uses its own local formatter
	 * with the same pattern.
	 */
	private static final SimpleDateFormat ddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
	private JdbcWrapper jdbc;
	private NativeSql queEstorias;
	private NativeSql quePontosPrevistos;
	private NativeSql quePontosRealizados;

	/**
	 * Loads each query's SQL text using this class and the named .sql file; a load failure
	 * propagates out of the constructor.
	 */
	public CronogramaEstoriasHelper(JdbcWrapper jdbc) throws Exception {
		this.jdbc = jdbc;

		this.queEstorias = new NativeSql(jdbc);
		this.queEstorias.loadSql(getClass(), "CronogramaEstoriasHelper_queEstorias.sql");

		this.quePontosPrevistos = new NativeSql(jdbc);
		this.quePontosPrevistos.loadSql(getClass(), "CronogramaEstoriasHelper_quePontosPrevistos.sql");

		this.quePontosRealizados = new NativeSql(jdbc);
		this.quePontosRealizados.loadSql(getClass(), "CronogramaEstoriasHelper_quePontosRealizados.sql");
	}

	/**
	 * Returns one CronogramaEstorias per row of the story query, in row order, so an empty story
	 * result gives an empty list.
	 */
	public List<CronogramaEstorias> carregarEstorias(BigDecimal numSprint, String time) throws Exception {

		queEstorias.setNamedParameter("NUMSPRINT", numSprint);
		queEstorias.setNamedParameter("TIME", time);
		ResultSet rsQueEstorias = this.queEstorias.executeQuery();
		List<CronogramaEstorias> estorias = new ArrayList<CronogramaEstorias>();
		List<String> diasSprint = new ArrayList<String>();
		while (rsQueEstorias.next()) {
			List<String> pontosPrevistos = new ArrayList<String>();
			List<String> pontosRealizados = new ArrayList<String>();
			List<String> tipoPrevisto = new ArrayList<String>();
			List<String> tipoRealizado = new ArrayList<String>();

			String cliente = rsQueEstorias.getString("CLIENTE");
			String estoria = rsQueEstorias.getString("ESTORIA");
			String executante = rsQueEstorias.getString("EXECUTANTE");
			// Formatting to dd/MM/yyyy drops the time of day, so the day walk in
			// getAllDatesInRange runs from midnight to midnight and its equality test can include
			// the end day.
			String dataIni = ddMMyyyy.format(rsQueEstorias.getTimestamp("DATAINI"));
			String dataFim = ddMMyyyy.format(rsQueEstorias.getTimestamp("DATAFIM"));
			String sprint = rsQueEstorias.getString("NUMSPRINT");
			int numOs = rsQueEstorias.getInt("NUMOS");
			int donoDev = rsQueEstorias.getInt("DONODEV");
			int donoTeste = rsQueEstorias.getInt("DONOTESTE");
			// Each call returns a new list, so every story keeps its own days even though the
			// variable is declared outside the loop.
			diasSprint = getAllDatesInRange(dataIni, dataFim);

			// Runs two queries per weekday per story: a story spanning two working weeks (10
			// weekdays) costs 20 queries on top of the story query.
			for (int i = 0; i < diasSprint.size(); i++) {
				// All five parameters are set again on each pass because the same NativeSql object
				// is shared by every day and every story; DATA receives the dd/MM/yyyy string.
				this.quePontosPrevistos.setNamedParameter("CODUSUDEV", donoDev);
				this.quePontosPrevistos.setNamedParameter("CODUSUTESTE", donoTeste);
				this.quePontosPrevistos.setNamedParameter("NUMSPRINT", sprint);
				this.quePontosPrevistos.setNamedParameter("NUMOS", numOs);
				this.quePontosPrevistos.setNamedParameter("DATA", diasSprint.get(i));
				ResultSet rsQuePontosPrevistos = this.quePontosPrevistos.executeQuery();
				// Only the first row is read; when there is none, the VOID and NA placeholders are
				// appended so that position i still matches diasSprint[i].
				if (rsQuePontosPrevistos.next()) {
					pontosPrevistos.add(rsQuePontosPrevistos.getBigDecimal("ESFORCO").toString());
					tipoPrevisto.add(rsQuePontosPrevistos.getString("TIPO"));
				} else {
					pontosPrevistos.add(VOID);
					tipoPrevisto.add(NA);
				}
				this.quePontosRealizados.setNamedParameter("CODUSUDEV", donoDev);
				this.quePontosRealizados.setNamedParameter("CODUSUTESTE", donoTeste);
				this.quePontosRealizados.setNamedParameter("NUMSPRINT", sprint);
				this.quePontosRealizados.setNamedParameter("NUMOS", numOs);
				this.quePontosRealizados.setNamedParameter("DATA", diasSprint.get(i));
				ResultSet rsQuePontosRealizados = this.quePontosRealizados.executeQuery();
				// Same rule as the planned points: first row only, placeholders when empty,
				// keeping the actual lists aligned with the days.
				if (rsQuePontosRealizados.next()) {
					pontosRealizados.add(rsQuePontosRealizados.getBigDecimal("ESFORCO").toString());
					tipoRealizado.add(rsQuePontosRealizados.getString("TIPO"));
				} else {
					pontosRealizados.add(VOID);
					tipoRealizado.add(NA);
				}
			}

			CronogramaEstorias cronogramaEstorias = new CronogramaEstorias();
			cronogramaEstorias.numOs = numOs;
			cronogramaEstorias.cliente = cliente;
			cronogramaEstorias.estoria = estoria;
			cronogramaEstorias.executante = executante;
			cronogramaEstorias.diasSprint = diasSprint;
			cronogramaEstorias.pontosPrevistos = pontosPrevistos;
			cronogramaEstorias.tipoPrevisto = tipoPrevisto;
			cronogramaEstorias.pontosRealizados = pontosRealizados;
			cronogramaEstorias.tipoRealizado = tipoRealizado;
			estorias.add(cronogramaEstorias);
		}

		return estorias;
	}

	/**
	 * Lists every Monday-to-Friday date from startDate to endDate inclusive, as dd/MM/yyyy
	 * strings. Example: a Friday start and the following Tuesday end give three entries: Friday,
	 * Monday, Tuesday. An end before the start gives an empty list. If either string fails to
	 * parse, the stack trace is printed and the empty list is returned.
	 */
	private List<String> getAllDatesInRange(String startDate, String endDate) {
		List<String> listDates = new ArrayList<String>();
		SimpleDateFormat ddMMyyyy = new SimpleDateFormat("dd/MM/yyyy");
		Timestamp dateA = null;
		Timestamp dateB = null;
		try {
			dateA = new Timestamp(ddMMyyyy.parse(startDate).getTime());
			dateB = new Timestamp(ddMMyyyy.parse(endDate).getTime());

			Calendar cal = Calendar.getInstance();
			cal.setTime(dateA);

			Date current = new Date(cal.getTimeInMillis());
			// current is rebuilt from the calendar after each step, so the before/equals test
			// compares it with dateB at the same time of day.
			while (current.before(dateB) || current.equals(dateB)) {
				int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
				if (dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY) {
					listDates.add(ddMMyyyy.format(current));
				}
				// Adding one to DAY_OF_YEAR lets the calendar roll over month and year ends.
				cal.add(Calendar.DAY_OF_YEAR, 1);
				current = new Date(cal.getTimeInMillis());
			}
			return listDates;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return listDates;
	}

	/**
	 * One story's schedule: diasSprint, pontosPrevistos, tipoPrevisto, pontosRealizados and
	 * tipoRealizado all have the same length, and index i in each refers to the same day.
	 */
	public static class CronogramaEstorias {
		int numOs;
		String cliente; // CLIENTE
		String estoria; // ESTORIA
		String executante;
		List<String> tipoPrevisto;
		List<String> tipoRealizado;

		List<String> diasSprint;
		List<String> pontosPrevistos;
		List<String> pontosRealizados;
	}
}
