package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.serasa.dto.DataResult;
import br.com.meldaria.modelcore.comercial.serasa.dto.Grid;
import br.com.meldaria.modelcore.comercial.serasa.dto.GridFooter;
import br.com.meldaria.modelcore.comercial.serasa.dto.GridFooterField;
import br.com.meldaria.modelcore.comercial.serasa.dto.MultiLayout;
import br.com.meldaria.modelcore.comercial.serasa.dto.ValueFooterReducer;
import br.com.meldaria.modelcore.comercial.serasa.resources.LoadSql;
import br.com.meldaria.modelcore.comercial.serasa.util.SerasaUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.JdbcUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the report sections of a Serasa query (last queries, payment commitments,
 * references, debts, bounced checks) and appends each non-empty section to the result.
 */
public class ConsultaSerasaHelper {

	/**
	 * Adds the last-queries section as a MultiLayout holding one grid. The DataResult passed in is
	 * changed in place and returned.
	 */
	private DataResult montarUltimosRegistroConsultas(final JdbcWrapper jdbc, final BigDecimal nuConsulta,
			final DataResult dataResult) throws Exception {
		MultiLayout registroConsultas = new MultiLayout();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		String title = "Ultimas 5 consultas realizadas";
		registroConsultas.title = title;

		NativeSql queTSERULC = new NativeSql(jdbc);
		queTSERULC.loadSql(LoadSql.class, "queTSERULCUltimos.sql");
		// On dialect 0 the AVALFORM_ORACLE marker is passed to removeSQLComment, and on every
		// other dialect AVALFORM_SQL is passed instead. Only one of the two variants in
		// queTSERULCUltimos.sql is handled per run, and any new dialect value falls into the
		// second branch.
		if (dwfEntityFacade.getDSDescriptor().getDialect() == 0) {
			queTSERULC.removeSQLComment("AVALFORM_ORACLE");
		} else {
			queTSERULC.removeSQLComment("AVALFORM_SQL");
		}

		queTSERULC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERULC.setReuseStatements(true);
		ResultSet rsTSERULC = queTSERULC.executeQuery();
		// next() already puts the cursor on the first row before buildGrid gets the result set. An
		// empty result adds no grid, so the section gets no blocks and is left out.
		if (rsTSERULC.next()) {
			Grid gridUltCons = buildGrid(rsTSERULC, "UltimaConsultaSerasa", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup());
			gridUltCons.classNames = "fixed";
			registroConsultas.blocks.add(gridUltCons);
		}

		if (!registroConsultas.blocks.isEmpty())
			dataResult.data.add(registroConsultas);

		// Resources are released only after buildGrid has read the rows it needs from the result
		// set.
		NativeSql.releaseResources(queTSERULC);
		JdbcUtils.closeResultSet(rsTSERULC);

		return dataResult;
	}

	/**
	 * Adds the query count per year and month. MESCONS is also grouped so the ORDER BY can sort
	 * months by number while only the description is shown. For example, two source rows for the
	 * same year and month with QTDCONS 2 and 3 come out as one row with 5.
	 */
	private DataResult montarRegistroConsultas(final JdbcWrapper jdbc, final BigDecimal nuConsulta,
			final DataResult dataResult) throws Exception {
		MultiLayout registroConsultas = new MultiLayout();
		registroConsultas.title = "Consultas à Serasa";

		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("" + "SELECT ANOCONS, MESDESCOM, SUM(QTDCONS) AS QTDCONS "
				+ "FROM TSERRGC WHERE NUCONSULTA = :NUCONSULTA "
				+ "GROUP BY ANOCONS, MESCONS, MESDESCOM ORDER BY ANOCONS DESC, MESCONS DESC");

		sql.setNamedParameter("NUCONSULTA", nuConsulta);

		ResultSet rs = sql.executeQuery();
		ArrayList<Map<String, Object>> rows = new ArrayList<>();
		while (rs.next()) {
			Map<String, Object> row = new HashMap<>();
			row.put("ANOCONS", rs.getBigDecimal("ANOCONS"));
			row.put("MESDESCOM", rs.getString("MESDESCOM"));
			row.put("QTDCONS", rs.getBigDecimal("QTDCONS"));
			rows.add(row);
		}
		rs.close();

		// Both arrays stay null when there are no rows, because no grid is built then.
		String[] columns = null;
		String[] groupColumns = null;

		if (!rows.isEmpty()) {
			columns = new String[] { "ANOCONS", "MESDESCOM", "QTDCONS" };
			groupColumns = new String[] { "ANOCONS", "MESDESCOM" };

			// The row maps use the same keys as columns, so a column added here must also be put
			// into each row map above.
			Grid gridRegCons = buildGridTable(rows, "RegistroConsultaSerasa", columns, Arrays.asList(groupColumns),
					true);
			gridRegCons.classNames = "fixed";
			registroConsultas.blocks.add(gridRegCons);
		}

		if (!registroConsultas.blocks.isEmpty())
			dataResult.data.add(registroConsultas);

		return dataResult;
	}

	/**
	 * When tipoRelato is "1", three sections are added, read from TSEREVCFS, TSEREVCFI and
	 * TSEREVCFC in that order. Any other value, null included, adds one section from
	 * queTSEREVCF.sql.
	 */
	private DataResult montarCompromissoFornecedor(final JdbcWrapper jdbc, final BigDecimal nuConsulta,
			DataResult dataResult, String tipoRelato) throws Exception {
		NativeSql queTSEREVC = null;
		ResultSet rsTSEREVC = null;
		String title = "";
		String entity = "";
		try {
			queTSEREVC = new NativeSql(jdbc);
			// Writing "1".equals sends a null tipoRelato to the else branch instead of throwing.
			if ("1".equals(tipoRelato)) {
				title = "Evolução de compromissos com fornecedores";
				entity = "EvolucaoCompFornecedorSum";
				queTSEREVC.appendSql("" + "SELECT * FROM TSEREVCFS "
						+ "WHERE NUCONSULTA = :NUCONSULTA ORDER BY SEQUENCIA ASC");
				queTSEREVC.setNamedParameter("NUCONSULTA", nuConsulta);
				queTSEREVC.setReuseStatements(true);

				rsTSEREVC = queTSEREVC.executeQuery();
				dataResult = montarGradeGenérico(dataResult, rsTSEREVC, entity, title);

				title = "Evolução de compromissos com fornecedores - Individual";
				entity = "EvolucaoCompFornecedorInd";
				// The SQL buffer is cleared before the next SELECT is appended, otherwise the new
				// text would follow the previous statement. NUCONSULTA is then bound again for the
				// new statement.
				queTSEREVC.resetSqlBuf();
				queTSEREVC.appendSql("" + "SELECT * FROM TSEREVCFI "
						+ "WHERE NUCONSULTA = :NUCONSULTA ORDER BY SEQUENCIA ASC");
				queTSEREVC.setNamedParameter("NUCONSULTA", nuConsulta);
				queTSEREVC.setReuseStatements(true);

				rsTSEREVC = queTSEREVC.executeQuery();
				dataResult = montarGradeGenérico(dataResult, rsTSEREVC, entity, title);

				queTSEREVC.resetSqlBuf();
				title = "Evolução de compromissos com fornecedores - Visão Cedente";
				entity = "EvolucaoCompFornecedorCed";
				queTSEREVC.appendSql("" + "SELECT * FROM TSEREVCFC "
						+ "WHERE NUCONSULTA = :NUCONSULTA ORDER BY SEQUENCIA ASC");
				queTSEREVC.setNamedParameter("NUCONSULTA", nuConsulta);
				queTSEREVC.setReuseStatements(true);

				rsTSEREVC = queTSEREVC.executeQuery();
				dataResult = montarGradeGenérico(dataResult, rsTSEREVC, entity, title);
			} else {
				title = "Evolução de compromissos com fornecedores";
				entity = "EvolucaoCompromissoFornecedor";
				queTSEREVC.loadSql(LoadSql.class, "queTSEREVCF.sql");
				queTSEREVC.setNamedParameter("NUCONSULTA", nuConsulta);
				queTSEREVC.setReuseStatements(true);

				rsTSEREVC = queTSEREVC.executeQuery();
				dataResult = montarGradeGenérico(dataResult, rsTSEREVC, entity, title);
			}
		} finally {
			if (queTSEREVC != null)
				NativeSql.releaseResources(queTSEREVC);
			if (rsTSEREVC != null)
				JdbcUtils.closeResultSet(rsTSEREVC);
		}
		return dataResult;
	}

	/**
	 * Follows the same layout as montarCompromissoFornecedor. With tipoRelato "1" a summary and an
	 * individual section are added; otherwise one section comes from queTSERRFN.sql.
	 */
	private DataResult montarReferenciasNegocio(final JdbcWrapper jdbc, final BigDecimal nuConsulta,
			DataResult dataResult, String tipoRelato) throws Exception {
		NativeSql queTSERRFN = null;
		ResultSet rsTSERRFN = null;
		String title = "";
		String entity = "";

		try {
			queTSERRFN = new NativeSql(jdbc);
			if ("1".equals(tipoRelato)) {
				title = "Referenciais de negócios";
				entity = "ReferencialNegocioSum";
				queTSERRFN.appendSql("" + "SELECT * FROM TSERRFNS "
						+ "WHERE NUCONSULTA = :NUCONSULTA ORDER BY SEQUENCIA ASC");
				queTSERRFN.setNamedParameter("NUCONSULTA", nuConsulta);
				queTSERRFN.setReuseStatements(true);

				rsTSERRFN = queTSERRFN.executeQuery();
				dataResult = montarGradeGenérico(dataResult, rsTSERRFN, entity, title);

				// The buffer is cleared for the same reason as in montarCompromissoFornecedor.
				queTSERRFN.resetSqlBuf();
				title = "Referenciais de negócios - Individual";
				entity = "ReferencialNegocioInd";
				queTSERRFN.appendSql("" + "SELECT * FROM TSERRFNI "
						+ "WHERE NUCONSULTA = :NUCONSULTA ORDER BY SEQUENCIA ASC");
				queTSERRFN.setNamedParameter("NUCONSULTA", nuConsulta);
				queTSERRFN.setReuseStatements(true);

				rsTSERRFN = queTSERRFN.executeQuery();
				dataResult = montarGradeGenérico(dataResult, rsTSERRFN, entity, title);
			} else {
				title = "Referenciais de negócios";
				entity = "ReferencialNegocio";
				queTSERRFN.loadSql(LoadSql.class, "queTSERRFN.sql");
				queTSERRFN.setNamedParameter("NUCONSULTA", nuConsulta);
				queTSERRFN.setReuseStatements(true);

				rsTSERRFN = queTSERRFN.executeQuery();
				dataResult = montarGradeGenérico(dataResult, rsTSERRFN, entity, title);
			}
		} finally {
			if (queTSERRFN != null)
				NativeSql.releaseResources(queTSERRFN);
			if (rsTSERRFN != null)
				JdbcUtils.closeResultSet(rsTSERRFN);
		}
		return dataResult;
	}

	/**
	 * Adds the grid directly to dataResult.data rather than inside a MultiLayout, so the title is
	 * set on the grid itself. Nothing is added when rs has no rows, and buildGrid receives the
	 * cursor already on the first row.
	 */
	private DataResult montarGradeGenérico(final DataResult dataResult, ResultSet rs, String entity, String title)
			throws Exception {
		Grid grid;
		if (rs.next()) {
			grid = buildGrid(rs, entity, SerasaUtils.getColumnsColspan(), SerasaUtils.getListColumnGroup());
			grid.classNames = "fixed";
			grid.title = title;
			dataResult.data.add(grid);
		}
		return dataResult;

	}

	/**
	 * Adds the PEFIN section with footer totals. The footer keys are written as column names. The
	 * occurrence count is registered with false and the amount with true, the same pairing every
	 * footer in this class uses.
	 */
	private DataResult montarPefin(final JdbcWrapper jdbc, final BigDecimal nuConsulta, final DataResult dataResult)
			throws Exception {
		NativeSql queTSERPFIN = new NativeSql(jdbc);
		queTSERPFIN.loadSql(LoadSql.class, "queTSERPFIN.sql");
		queTSERPFIN.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERPFIN.setReuseStatements(true);

		ResultSet rsTSERPFIN = queTSERPFIN.executeQuery();
		if (rsTSERPFIN.next()) {
			Grid gridPFin = new Grid();

			gridPFin.title = "Dívidas em Outros Segmentos";
			gridPFin.subTitle = "PEFIN (Ocorrências mais recentes - até cinco)";
			gridPFin.footer = new GridFooter();
			gridPFin.footer.getFields().put("QTDPENDENCIA",
					new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));
			gridPFin.footer.getFields().put("VALORTOTAL",
					new GridFooterField("Total das dívidas", new ValueFooterReducer(), true));

			dataResult.data.add(buildGrid(gridPFin, rsTSERPFIN, "PendenciasFinanceiras",
					SerasaUtils.getColumnsColspan(), SerasaUtils.getListColumnGroup(), null, null));
		}

		NativeSql.releaseResources(queTSERPFIN);
		JdbcUtils.closeResultSet(rsTSERPFIN);

		return dataResult;

	}

	/**
	 * This is the REFIN counterpart of montarPefin. Its count key is QTDREFERENCIA instead of
	 * QTDPENDENCIA.
	 */
	private DataResult montarRefin(final JdbcWrapper jdbc, final BigDecimal nuConsulta, final DataResult dataResult)
			throws Exception {
		NativeSql queTSERRFIN = new NativeSql(jdbc);
		queTSERRFIN.loadSql(LoadSql.class, "queTSERRFIN.sql");
		queTSERRFIN.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERRFIN.setReuseStatements(true);

		ResultSet rsTSERRFIN = queTSERRFIN.executeQuery();
		if (rsTSERRFIN.next()) {
			Grid gridRFin = new Grid();
			gridRFin.title = "Dívidas em Instituições Financeiras";
			gridRFin.subTitle = "REFIN (Ocorrências mais recentes - até cinco)";
			gridRFin.footer = new GridFooter();
			gridRFin.footer.getFields().put("QTDREFERENCIA",
					new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));
			gridRFin.footer.getFields().put("VALORTOTAL",
					new GridFooterField("Total das dívidas", new ValueFooterReducer(), true));

			dataResult.data.add(buildGrid(gridRFin, rsTSERRFIN, "ReferenciaFinanceira", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup(), null, null));
		}

		NativeSql.releaseResources(queTSERRFIN);
		JdbcUtils.closeResultSet(rsTSERRFIN);

		return dataResult;

	}

	private DataResult montarDividaVencida(final JdbcWrapper jdbc, final BigDecimal nuConsulta,
			final DataResult dataResult) throws Exception {
		// The CNPJ is looked up for this consultation and bound alongside NUCONSULTA.
		// montarParticipacaoFalancia and montarFalenciaConcordata each repeat the same lookup for
		// their own queries.
		String cnpj = buscaCnpjConsultado(jdbc, nuConsulta);

		NativeSql queTSERDVENC = new NativeSql(jdbc);
		queTSERDVENC.loadSql(LoadSql.class, "queTSERDVENC.sql");
		queTSERDVENC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERDVENC.setNamedParameter("CNPJ", cnpj);
		queTSERDVENC.setReuseStatements(true);

		ResultSet rsTSERDVENC = queTSERDVENC.executeQuery();
		if (rsTSERDVENC.next()) {
			Grid grid = new Grid();
			// The count key here is QTDEOCORR and the amount key is VALORGERAL, unlike the
			// QTDEOCOR and VALORTOTAL keys used in the other sections.
			grid.title = "Dívidas Vencidas (Ocorrências mais recentes - até cinco)";
			grid.footer = new GridFooter();
			grid.footer.getFields().put("QTDEOCORR",
					new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));
			grid.footer.getFields().put("VALORGERAL",
					new GridFooterField("Total das dívidas", new ValueFooterReducer(), true));

			dataResult.data.add(buildGrid(grid, rsTSERDVENC, "DividaVencida", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup(), null, null));
		}

		NativeSql.releaseResources(queTSERDVENC);
		JdbcUtils.closeResultSet(rsTSERDVENC);

		return dataResult;

	}

	/**
	 * The footer only counts occurrences; no amount total is registered for this section.
	 */
	private DataResult montarParticipacaoFalancia(final JdbcWrapper jdbc, final BigDecimal nuConsulta,
			final DataResult dataResult) throws Exception {
		String cnpj = buscaCnpjConsultado(jdbc, nuConsulta);

		NativeSql queTSERPFAL = new NativeSql(jdbc);
		queTSERPFAL.loadSql(LoadSql.class, "queTSERPFAL.sql");
		queTSERPFAL.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERPFAL.setNamedParameter("CNPJ", cnpj);
		queTSERPFAL.setReuseStatements(true);

		ResultSet rsTSERPFAL = queTSERPFAL.executeQuery();
		if (rsTSERPFAL.next()) {
			Grid grid = new Grid();
			grid.title = "Participação em Falência";
			grid.footer = new GridFooter();
			grid.footer.getFields().put("QTDEOCOR",
					new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));

			dataResult.data.add(buildGrid(grid, rsTSERPFAL, "ParticipacaoFalencia", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup(), null, null));
		}

		NativeSql.releaseResources(queTSERPFAL);
		JdbcUtils.closeResultSet(rsTSERPFAL);

		return dataResult;

	}

	/**
	 * Like montarParticipacaoFalancia, this section has a count-only footer, here keyed OCORFAC.
	 */
	private DataResult montarFalenciaConcordata(final JdbcWrapper jdbc, final BigDecimal nuConsulta,
			final DataResult dataResult) throws Exception {
		String cnpj = buscaCnpjConsultado(jdbc, nuConsulta);

		NativeSql queTSERFCONC = new NativeSql(jdbc);
		queTSERFCONC.loadSql(LoadSql.class, "queTSERFCONC.sql");
		queTSERFCONC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERFCONC.setNamedParameter("CNPJ", cnpj);
		queTSERFCONC.setReuseStatements(true);

		ResultSet rsTSERFCONC = queTSERFCONC.executeQuery();
		if (rsTSERFCONC.next()) {
			Grid grid = new Grid();
			grid.title = "Falência, Recuperação Judicial / Extrajudicial e Concordata";
			grid.footer = new GridFooter();
			grid.footer.getFields().put("OCORFAC",
					new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));

			dataResult.data.add(buildGrid(grid, rsTSERFCONC, "FalenciaConcordata", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup(), null, null));
		}

		NativeSql.releaseResources(queTSERFCONC);
		JdbcUtils.closeResultSet(rsTSERFCONC);

		return dataResult;

	}

	/**
	 * Adds the cheque section with both an occurrence count and an amount total. No CNPJ is bound,
	 * only NUCONSULTA.
	 */
	private DataResult montarCheques(final JdbcWrapper jdbc, final BigDecimal nuConsulta, final DataResult dataResult)
			throws Exception {
		NativeSql queTSERCSFU = new NativeSql(jdbc);
		queTSERCSFU.loadSql(LoadSql.class, "queTSERCSFU.sql");
		queTSERCSFU.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERCSFU.setReuseStatements(true);

		ResultSet rsTSERCSFU = queTSERCSFU.executeQuery();
		if (rsTSERCSFU.next()) {
			Grid grid = new Grid();
			grid.title = "Cheques";
			grid.footer = new GridFooter();
			grid.footer.getFields().put("QTDEOCOR",
					new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));
			grid.footer.getFields().put("VALORTOTAL",
					new GridFooterField("Total das dívidas", new ValueFooterReducer(), true));

			dataResult.data.add(buildGrid(grid, rsTSERCSFU, "ChequeSemFundoAchei", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup(), null, null));
		}

		NativeSql.releaseResources(queTSERCSFU);
		JdbcUtils.closeResultSet(rsTSERCSFU);

		return dataResult;

	}

	/**
	 * Adds the recheque section with a count-only footer keyed QTDULTOCO. Like montarCheques, it
	 * binds only NUCONSULTA.
	 */
	private DataResult montarRecheque(final JdbcWrapper jdbc, final BigDecimal nuConsulta, final DataResult dataResult)
			throws Exception {
		NativeSql queTSERRECHE = new NativeSql(jdbc);
		queTSERRECHE.loadSql(LoadSql.class, "queTSERRECHE.sql");
		queTSERRECHE.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERRECHE.setReuseStatements(true);

		ResultSet rsTSERRECHE = queTSERRECHE.executeQuery();
		if (rsTSERRECHE.next()) {
			Grid grid = new Grid();
			grid.title = "Informações do Recheque - Cheques Extraviados / Sustados";
			grid.footer = new GridFooter();
			grid.footer.getFields().put("QTDULTOCO",
					new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));

			dataResult.data.add(buildGrid(grid, rsTSERRECHE, "Recheque", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup(), null, null));
		}

		NativeSql.releaseResources(queTSERRECHE);
		JdbcUtils.closeResultSet(rsTSERRECHE);

		return dataResult;

	}
}
