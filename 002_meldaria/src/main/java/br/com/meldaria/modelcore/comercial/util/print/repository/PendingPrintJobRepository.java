package br.com.meldaria.modelcore.comercial.util.print.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.util.print.model.PendingPrinter;
import br.com.meldaria.modelcore.comercial.util.print.model.PendingPrintingJobData;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sps.enumeration.DocType;
import br.com.meldaria.sps.print.PrinterLocation;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Queries pending jobs (JOBSTATUS 'PENDENTE') in TSIJPR. Every method takes its own JdbcWrapper
 * and closes it, with its ResultSet, in finally.
 */
public class PendingPrintJobRepository {

	/**
	 * <p>
	 * Verifica se existem impressões pendentes para o usuário informado ou para
	 * todos os usuários.
	 * </p>
	 * 
	 * @param codusu
	 *            Deve ser informado como "0" caso deseje verificar para todos os
	 *            usuários, ou somente o código do usuário logado.
	 * @return "true" caso exista impressão pendente para o usuário específico ou
	 *         para todos, vai depender do parâmetro 'codusu'.
	 */
	public boolean hasPendingPrinting(final BigDecimal codusu) {
		// The cast selects the Collection overload over the Multimap one. A null list adds no
		// group filter, so this counts all pending jobs for codusu.
		return hasPendingPrinting(codusu, (List<String>) null);
	}

	/**
	 * <p>
	 * Verifica se existem impressões pendentes para um "grupo de impressão"
	 * específico. O "grupo de impressão" é formado por todos os itens que
	 * compartilham o mesmo iidentificador de transação.
	 * </p>
	 * 
	 * @param codusu
	 *            Deve ser informado como "0" caso deseje verificar para todos os
	 *            usuários, ou somente o código do usuário logado.
	 * @param transactionId
	 *            Identificador do grupo de impressão.
	 */
	public boolean hasPendingPrinting(final BigDecimal codusu, final String transactionId) {
		List<String> transactionIds = Lists.newArrayList(transactionId);
		return hasPendingPrinting(codusu, transactionIds);
	}

	/**
	 * <p>
	 * Verifica se existem impressões pendentes com base em um grupo agrupado por
	 * tipo de documento, e respectiva impressora.
	 * </p>
	 * 
	 * @param codusu
	 *            Deve ser informado como "0" caso deseje verificar para todos os
	 *            usuários, ou somente o código do usuário logado.
	 * @param groups
	 *            Informações referente as impressões feitas por grupo agrupado por
	 *            tipo de documento.
	 */
	public boolean hasPendingPrinting(final BigDecimal codusu, final Multimap<String, String> groups) {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;

		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT COUNT(1) FROM TSIJPR P ");
			// CODUSU is bound once and used twice. A value of 0 makes the second test true, which
			// matches every user.
			sql.appendSql("WHERE P.JOBSTATUS = 'PENDENTE' AND (P.CODUSU = :CODUSU OR 0 = :CODUSU) ");

			// Null or empty groups leave only the user and status filter.
			if (groups != null && groups.size() > 0) {

				sql.appendSql(" AND ( ");
				Map<String, Collection<String>> groupAsMap = groups.asMap();

				for (Map.Entry<String, Collection<String>> entry : groupAsMap.entrySet()) {
					for (String printerName : entry.getValue()) {
						// Each type and printer pair ends with OR. With groups {"A": ["p1", "p2"]}
						// the output is AND ( (A,p1) OR (A,p2) OR (0 = 1) ).
						sql.appendSql(
								" (P.TIPODOC = '" + escapeSqlLiteral(entry.getKey()) + "' AND " + "P.ORIGINALPRINTER = '"
										+ escapeSqlLiteral(printerName) + "') " + "OR ");
					}
				}

				// The always-false term closes the trailing OR without changing the result.
				sql.appendSql(" (0 = 1) ");
				sql.appendSql(" ) ");
			}

			sql.setNamedParameter("CODUSU", codusu);
			rs = sql.executeQuery();

			// COUNT always yields one row. The extra next() check guards the read.
			return rs.next() && rs.getLong(1) > 0;
		} catch (Exception e) {
			// The cast assumes registry returns the exception it receives.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00447", new IllegalStateException(e));
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * <p>
	 * Verifica se existem impressões pendentes para um "grupo de impressão"
	 * específico. O "grupo de impressão" é formado por todos os itens que
	 * compartilham o mesmo identificador de transação.
	 * </p>
	 * 
	 * @param codusu
	 *            Deve ser informado como "0" caso deseje verificar para todos os
	 *            usuários, ou somente o código do usuário logado.
	 * @param transactionIds
	 *            Identificador do grupo de impressão.
	 */
	public boolean hasPendingPrinting(final BigDecimal codusu, final Collection<String> transactionIds) {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;

		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT COUNT(1) FROM TSIJPR P ");
			// No trailing space here. The IN fragment below adds its own leading space.
			sql.appendSql("WHERE P.JOBSTATUS = 'PENDENTE' AND (P.CODUSU = :CODUSU OR 0 = :CODUSU)");

			if (transactionIds != null && transactionIds.size() > 0) {
				String inClause = SQLUtils.buildINClauseByValues("P.IDGRUPOJOB", transactionIds, 1000, true);

				sql.appendSql(" AND " + inClause);
			}

			sql.setNamedParameter("CODUSU", codusu);
			rs = sql.executeQuery();

			return rs.next() && rs.getLong(1) > 0;
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00447", new IllegalStateException(e));
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * <p>
	 * Recupera as informações das impressões pendentes, agrupado por tipo de
	 * documento.
	 * </p>
	 * 
	 * @param codusu
	 *            Deve ser informado como "0" caso deseje verificar para todos os
	 *            usuários, ou somente o código do usuário logado.
	 * @param transactionIds
	 *            Identificadores dos grupos de impressões.
	 * @return Dados das impressões pendentes e das impressoras acessíveis ao
	 *         usuário.
	 */
	public PendingPrintingJobData findPendingPrintingDataByCodusuAndTransactionIds(final BigDecimal codusu,
			final Collection<String> transactionIds) {
		// Pending counts and the printers the user can access are gathered together. The access
		// lookup also receives codusu, even when it is 0.
		PrinterRepository printerRepository = new PrinterRepository();
		Collection<PendingPrinter> pendingPrinters = new ArrayList<>();
		PendingPrintingJobData pendingJobData = new PendingPrintingJobData();

		pendingJobData.setCodusu(codusu);

		pendingPrinters = findPendingPrinterByCodusuAndTransactionIds(codusu, transactionIds);
		pendingJobData.setPendingPrinterNames(pendingPrinters);

		Collection<PrinterLocation> printerLocationsAccessibleToTheUser = printerRepository
				.findPrinterLocationsAccessibleToTheUser(codusu);
		pendingJobData.setPrinterLocationsAccessibleToTheUser(printerLocationsAccessibleToTheUser);

		return pendingJobData;
	}

	/**
	 * <p>
	 * Recupera as informações das impressões pendentes para um "grupo de impressão"
	 * específico.
	 * </p>
	 * 
	 * @param codusu
	 *            Deve ser informado como "0" caso deseje verificar para todos os
	 *            usuários, ou somente o código do usuário logado.
	 * @param transactionId
	 *            Identificador do grupo de impressão.
	 */
	public PendingPrintingJobData findPendingPrintingDataByCodusuAndTransactionId(final BigDecimal codusu,
			final String transactionId) {
		List<String> transactionIds = new ArrayList<>();
		transactionIds.add(transactionId);

		return findPendingPrintingDataByCodusuAndTransactionIds(codusu, transactionIds);
	}

	/**
	 * <p>
	 * Retorna uma coleção de objetos que possuem informações referentes a contagem
	 * de impressões, por impressora, e por tipo de documento.
	 * </p>
	 * 
	 * @param codusu
	 *            Deve ser informado como "0" caso deseje verificar para todos os
	 *            usuários, ou somente o código do usuário logado.
	 * @param transactionIds
	 *            Se informado 'NULL' será retornado todas as impressões pendentes
	 *            disponíveis.
	 */
	private Collection<PendingPrinter> findPendingPrinterByCodusuAndTransactionIds(final BigDecimal codusu,
			final Collection<String> transactionIds) {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;

		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT P.ORIGINALPRINTER, P.TIPODOC, COUNT(*) as JOBCOUNT ");
			// The inner join drops jobs whose CODUSU has no TSIUSU row. The hasPendingPrinting
			// counts have no such join.
			sql.appendSql(" FROM TSIJPR P INNER JOIN TSIUSU U ON (P.CODUSU=U.CODUSU) ");
			sql.appendSql(" WHERE P.JOBSTATUS = 'PENDENTE' AND (P.CODUSU = :CODUSU OR 0 = :CODUSU) ");

			if (transactionIds != null && transactionIds.size() > 0) {
				String inClause = SQLUtils.buildINClauseByValues("P.IDGRUPOJOB", transactionIds, 1000, true);
				// Relies on the trailing space of the WHERE line above.
				sql.appendSql("AND " + inClause);
			}

			// There is one row per printer and document type, so a printer with two types yields
			// two PendingPrinter entries.
			sql.appendSql(" GROUP BY P.ORIGINALPRINTER, P.TIPODOC ");
			// Sorting by printer keeps all entries of one printer next to each other.
			sql.appendSql(" ORDER BY P.ORIGINALPRINTER ");

			sql.setNamedParameter("CODUSU", codusu);
			rs = sql.executeQuery();

			Collection<PendingPrinter> pendingPrinters = new ArrayList<>();
			PendingPrinter pendingPrinter = null;

			while (rs.next()) {
				pendingPrinter = new PendingPrinter();
				pendingPrinter.setOriginalPrinterName(rs.getString("ORIGINALPRINTER"));
				pendingPrinter.setPrintJobCount(rs.getLong("JOBCOUNT"));
				// A TIPODOC that is null or not a DocType constant fails here and surfaces as
				// CORE_E00448.
				pendingPrinter.setDocType(DocType.valueOf(rs.getString("TIPODOC")));
				pendingPrinters.add(pendingPrinter);
			}

			return pendingPrinters;
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00448", new IllegalStateException(e));
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * @param codusu
	 *            Deve ser informado como "0" caso deseje buscar para todos os
	 *            usuários.
	 */
	public PendingPrintingJobData findPendingPrintingDataByPrintGroups(BigDecimal codusu,
			Multimap<String, String> groups) {
		PrinterRepository printerRepository = new PrinterRepository();
		Collection<PendingPrinter> pendingPrinters = new ArrayList<>();
		PendingPrintingJobData pendingJobData = new PendingPrintingJobData();

		pendingJobData.setCodusu(codusu);

		pendingPrinters = findPendingPrintersByPrintGroups(codusu, groups);
		pendingJobData.setPendingPrinterNames(pendingPrinters);

		Collection<PrinterLocation> printerLocationsAccessibleToTheUser = printerRepository
				.findPrinterLocationsAccessibleToTheUser(codusu);
		pendingJobData.setPrinterLocationsAccessibleToTheUser(printerLocationsAccessibleToTheUser);

		return pendingJobData;
	}

	private Collection<PendingPrinter> findPendingPrintersByPrintGroups(BigDecimal codusu,
			Multimap<String, String> groups) {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;

		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT P.ORIGINALPRINTER, P.TIPODOC, COUNT(*) as JOBCOUNT ");
			sql.appendSql(" FROM TSIJPR P INNER JOIN TSIUSU U ON (P.CODUSU=U.CODUSU) ");
			sql.appendSql(" WHERE P.JOBSTATUS = 'PENDENTE' AND (P.CODUSU = :CODUSU OR 0 = :CODUSU) ");

			// Same OR chain as the group check above. Null or empty groups return counts for every
			// pending job of codusu.
			if (groups != null && groups.size() > 0) {

				sql.appendSql(" AND ( ");
				Map<String, Collection<String>> groupAsMap = groups.asMap();

				for (Map.Entry<String, Collection<String>> entry : groupAsMap.entrySet()) {
					for (String printerName : entry.getValue()) {
						sql.appendSql(
								" (P.TIPODOC = '" + escapeSqlLiteral(entry.getKey()) + "' AND " + "P.ORIGINALPRINTER = '"
										+ escapeSqlLiteral(printerName) + "') " + "OR ");
					}
				}

				// The false term absorbs the last OR. See the group example above.
				sql.appendSql(" (0 = 1) ");
				sql.appendSql(" ) ");
			}

			sql.appendSql(" GROUP BY P.ORIGINALPRINTER, P.TIPODOC ");
			sql.appendSql(" ORDER BY P.ORIGINALPRINTER ");

			sql.setNamedParameter("CODUSU", codusu);
			rs = sql.executeQuery();

			Collection<PendingPrinter> pendingPrinters = new ArrayList<>();
			PendingPrinter pendingPrinter = null;

			while (rs.next()) {
				pendingPrinter = new PendingPrinter();
				pendingPrinter.setOriginalPrinterName(rs.getString("ORIGINALPRINTER"));
				pendingPrinter.setPrintJobCount(rs.getLong("JOBCOUNT"));
				// An unknown or null TIPODOC aborts the whole read, reported as CORE_E00449.
				pendingPrinter.setDocType(DocType.valueOf(rs.getString("TIPODOC")));
				pendingPrinters.add(pendingPrinter);
			}

			return pendingPrinters;
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00449", new IllegalStateException(e));
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	/**
	 * Escapa aspas simples para uso seguro do valor dentro de um literal SQL.
	 */
	private static String escapeSqlLiteral(String value) {
		// Doubling quotes keeps a value such as O'Neil inside its literal, as O''Neil.
		return value == null ? null : value.replace("'", "''");
	}

}
