package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.helper.pesquisa.PesquisaHelper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;

public class ConsultaSerasaSPBean implements SessionBean {

	// COLUMNS GRID
	private static final Map<String, Integer> COLUMNS_COLSPAN;

	// Lista de Colunas Agrupadora
	private static final List<String> LIST_COLUMN_GROUP;

	/**
	 * A footer reducer for one column. It keeps the column's value from the result set row it is
	 * given and renders it on demand.
	 */
	public class ValueFooterReducer implements GridFooterReducer {

		BigDecimal sum = BigDecimal.ZERO;
		boolean formatNumber = false;

		@Override
		public void reduce(String fieldName, GridFooterField field, ResultSet rset) throws SQLException {
			formatNumber = field.formatNumber;
			sum = rset.getBigDecimal(fieldName);
		}

		@Override
		public String getValue() {
			// The flag comes from the field last passed to reduce, so getValue depends on reduce
			// having been called first.
			if (formatNumber)
				return formatField(sum, 2, "N", 2, true);

			return sum.toString();
		}

	}

	// CLASSES
	public class GridFooter {
		/**
		 * Footer fields are keyed by result set column name, and values holds the rendered text
		 * under the same keys.
		 */
		private Map<String, GridFooterField> fields = new HashMap<String, GridFooterField>();
		private Map<String, String> values = new HashMap<String, String>();
	}

	public class GridFooterField {
		public String label;
		/**
		 * Being transient keeps the reducer and the format flag out of Java serialization, so only
		 * label is carried with the field.
		 */
		public transient GridFooterReducer resolver;
		public transient boolean formatNumber;

		public GridFooterField(String label, GridFooterReducer resolver, boolean formatNumber) {
			this.label = label;
			this.resolver = resolver;
			this.formatNumber = formatNumber;
		}
	}


	public class Grid extends Layout {
		public ArrayList<ArrayList<Column>> columns;
		public ArrayList<ArrayList<String>> rows;
		public GridFooter footer;

		public Grid() {
			super();
			// The "GRID" type tag marks this layout as a grid, as opposed to the Custom
			// placeholders used for empty sections.
			type = "GRID";
			columns = new ArrayList<ArrayList<Column>>();
			rows = new ArrayList<ArrayList<String>>();
		}
	}

	/**
	 * This lets a LineGroupBuilder read a column of the current row by name without touching the
	 * ResultSet itself.
	 */
	public interface ValueGetter {
		public String getValue(String fieldName);
	}

	public static interface LineGroupBuilder {
		public String getLineGroup(ValueGetter getter);
	}

	/**
	 * This collects everything one credit query returns. The data entries are kept in the order in
	 * which the sections are added.
	 */
	public class DataResult {
		public PesquisaHelper.ResultSearch cartao;
		public List<Layout> data = new ArrayList<Layout>();
		public Map<String, String> info = new HashMap<String, String>();
		public BigDecimal limiteCredito, limiteCreditoAtual, qtdDiasExpira, nuConsulta;
		public String dataConsulta, dataExpiraCons;
	}

	// Runs each bureau query and adds a grid, or an empty placeholder, per section
	private void montaRetornoBureau(BigDecimal nuConsulta, EntityFacade dwfEntityFacade, JdbcWrapper jdbc, DataResult dataResult) throws Exception, SQLException {
		// Each section below adds exactly one entry to dataResult.data, either a grid or an empty
		// Custom. That gives 13 entries in this fixed order, all filtered by the same NUCONSULTA.
		NativeSql queTSERCCC = new NativeSql(jdbc);
		queTSERCCC.loadSql(getClass(), "queTSERCCC.sql");
		queTSERCCC.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERCCC.setReuseStatements(true);
		ResultSet rsTSERCCC = queTSERCCC.executeQuery();
		if (rsTSERCCC.next()) {
			// next() has already moved to the first row, so buildGrid gets the result set
			// positioned on it. The branch only says whether any row exists.
			Grid grid = buildGrid(rsTSERCCC, "ConsultaCreditoCheque", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Registro de Consultas Realizadas para o CPF na Serasa Experian";
			dataResult.data.add(grid);
		} else {
			// An empty section still adds one entry under the same title, so the section is never
			// dropped from the result.
			dataResult.data.add(new Custom("Registro de Consultas Realizadas para o CPF na Serasa Experian", "empty"));
		}

		NativeSql.releaseResources(queTSERCCC);
		JdbcUtils.closeResultSet(rsTSERCCC);

		NativeSql queTSERDRE = new NativeSql(jdbc);
		queTSERDRE.loadSql(getClass(), "queTSERDRE.sql");
		queTSERDRE.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERDRE.setReuseStatements(true);
		ResultSet rsTSERDRE = queTSERDRE.executeQuery();
		if (rsTSERDRE.next()) {
			Grid grid = buildGrid(rsTSERDRE, "DocRoubadosFurtadosExtraviados", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Documentos Roubados/Furtados/Extraviados";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Documentos Roubados/Furtados/Extraviados", "empty"));
		}

		NativeSql.releaseResources(queTSERDRE);
		JdbcUtils.closeResultSet(rsTSERDRE);
		NativeSql.releaseResources(queTSERCCC);
		JdbcUtils.closeResultSet(rsTSERCCC);

		NativeSql queTSERPSC = new NativeSql(jdbc);
		queTSERPSC.loadSql(getClass(), "queTSERPSC.sql");
		queTSERPSC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERPSC.setReuseStatements(true);

		ResultSet rsTSERPSC = queTSERPSC.executeQuery();
		if (rsTSERPSC.next()) {
			// SITUACAO, DTINIPARTIC and DTULTATU, listed as the last argument, are the columns
			// folded into the group label below. The grid is passed as null, unlike the footer
			// section further down, where a prebuilt grid is passed in.
			Grid grid = buildGrid(null, rsTSERPSC, "ParticipacaoSocietaria", COLUMNS_COLSPAN, LIST_COLUMN_GROUP, new LineGroupBuilder() {
				@Override
				public String getLineGroup(ValueGetter getter) {
					// Builds one label from whichever of the three values are non-empty. For
					// example, "ATIVA", "01/02/2010" and "" give "ATIVA    -    Desde:
					// 01/02/2010". If all three are empty the label is null.
					String strGroup = null;
					if(StringUtils.getEmptyAsNull(getter.getValue("SITUACAO")) != null) 
						strGroup = getter.getValue("SITUACAO");
					if(StringUtils.getEmptyAsNull(getter.getValue("DTINIPARTIC")) != null) {
						// When SITUACAO is empty, the label starts with the separator itself, as
						// in "    -    Desde: 01/02/2010".
						if(strGroup == null) 
							strGroup = "    -    Desde: " + getter.getValue("DTINIPARTIC");
						else
							strGroup += "    -    Desde: " + getter.getValue("DTINIPARTIC");
					}
					if(StringUtils.getEmptyAsNull(getter.getValue("DTULTATU")) != null) {
						if(strGroup == null) 
							strGroup = "    -     Última atualização: " + getter.getValue("DTULTATU");
						else
							strGroup += "    -     Última atualização: " + getter.getValue("DTULTATU");
					}
					return strGroup;
				}
			}, Arrays.<String>asList("SITUACAO", "DTINIPARTIC", "DTULTATU"));
			grid.title = "Participação societária";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Participação societária", "empty"));
		}

		NativeSql.releaseResources(queTSERPSC);
		JdbcUtils.closeResultSet(rsTSERPSC);

		NativeSql queTSERRCH = new NativeSql(jdbc);
		queTSERRCH.loadSql(getClass(), "queTSERRCH.sql");
		queTSERRCH.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERRCH.setReuseStatements(true);
		ResultSet rsTSERRCH = queTSERRCH.executeQuery();
		if (rsTSERRCH.next()) {
			Grid grid = buildGrid(rsTSERRCH, "ChequeRecheque", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Cheque/Recheque";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Cheque/Recheque", "empty"));
		}

		NativeSql.releaseResources(queTSERRCH);
		JdbcUtils.closeResultSet(rsTSERRCH);

		NativeSql queTSERSUS = new NativeSql(jdbc);
		queTSERSUS.loadSql(getClass(), "queTSERSUS.sql");
		queTSERSUS.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERSUS.setReuseStatements(true);
		ResultSet rsTSERSUS = queTSERSUS.executeQuery();
		if (rsTSERSUS.next()) {
			Grid grid = buildGrid(rsTSERSUS, "ContumanciaSustacao", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Contumácia sustação";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Contumácia sustação", "empty"));
		}

		NativeSql.releaseResources(queTSERSUS);
		JdbcUtils.closeResultSet(rsTSERSUS);

		NativeSql queTSERRCNC = new NativeSql(jdbc);
		queTSERRCNC.loadSql(getClass(), "queTSERRCNC.sql");
		queTSERRCNC.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERRCNC.setReuseStatements(true);
		ResultSet rsTSERRCNC = queTSERRCNC.executeQuery();
		if (rsTSERRCNC.next()) {
			Grid grid = buildGrid(rsTSERRCNC, "ResumoConcentre", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Resumo concentre";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Resumo concentre", "empty"));
		}

		NativeSql.releaseResources(queTSERRCNC);
		JdbcUtils.closeResultSet(rsTSERRCNC);

		NativeSql queTSERPPAG = new NativeSql(jdbc);
		queTSERPPAG.loadSql(getClass(), "queTSERPPAG.sql");
		queTSERPPAG.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERPPAG.setReuseStatements(true);
		ResultSet rsTSERPPAG = queTSERPPAG.executeQuery();
		if (rsTSERPPAG.next()) {
			// The grid and its footer are created here, before buildGrid, so the footer field is
			// attached when the rows are passed in. The footer key QTDEOCORR has to match a column
			// name of this query.
			Grid grid = new Grid();
			grid.footer = new GridFooter();
			
			// The false flag makes getValue return the plain toString of the value instead of the
			// two-decimal number format.
			grid.footer.fields.put("QTDEOCORR", new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));
			
			grid.title = "Detalhes pendências de pagamento";
			
			dataResult.data.add(buildGrid(grid, rsTSERPPAG, "DetalhePendenciaPagamento", COLUMNS_COLSPAN, LIST_COLUMN_GROUP, null, null));
			
		} else {
			dataResult.data.add(new Custom("Detalhes pendências de pagamento", "empty"));
		}

		NativeSql.releaseResources(queTSERPPAG);
		JdbcUtils.closeResultSet(rsTSERPPAG);

		NativeSql queTSERDCHQ = new NativeSql(jdbc);
		queTSERDCHQ.loadSql(getClass(), "queTSERDCHQ.sql");
		queTSERDCHQ.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERDCHQ.setReuseStatements(true);
		ResultSet rsTSERDCHQ = queTSERDCHQ.executeQuery();
		if (rsTSERDCHQ.next()) {
			Grid grid = buildGrid(rsTSERDCHQ, "ChequeSemFundo", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Cheque sem fundo";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Cheque sem fundo", "empty"));
		}
		
		NativeSql.releaseResources(queTSERDCHQ);
		JdbcUtils.closeResultSet(rsTSERDCHQ);

		NativeSql queTSERDPROT = new NativeSql(jdbc);
		queTSERDPROT.loadSql(getClass(), "queTSERDPROT.sql");
		queTSERDPROT.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERDPROT.setReuseStatements(true);
		ResultSet rsTSERDPROT = queTSERDPROT.executeQuery();
		if (rsTSERDPROT.next()) {
			Grid grid = buildGrid(rsTSERDPROT, "DetalheProtestoBureau", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Protesto";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Protesto", "empty"));
		}

		NativeSql.releaseResources(queTSERDPROT);
		JdbcUtils.closeResultSet(rsTSERDPROT);

		NativeSql queTSERDAJ = new NativeSql(jdbc);
		queTSERDAJ.loadSql(getClass(), "queTSERDAJ.sql");
		queTSERDAJ.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERDAJ.setReuseStatements(true);
		ResultSet rsTSERDAJ = queTSERDAJ.executeQuery();
		if (rsTSERDAJ.next()) {
			Grid grid = buildGrid(rsTSERDAJ, "DetalheAcoesJudiciaisBureau", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Ação Judicial";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Ação Judicial", "empty"));
		}

		NativeSql.releaseResources(queTSERDAJ);
		JdbcUtils.closeResultSet(rsTSERDAJ);

		NativeSql queTSERFLC = new NativeSql(jdbc);
		queTSERFLC.loadSql(getClass(), "queTSERFLC.sql");
		queTSERFLC.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERFLC.setReuseStatements(true);
		ResultSet rsTSERFLC = queTSERFLC.executeQuery();
		if (rsTSERFLC.next()) {
			Grid grid = buildGrid(rsTSERFLC, "Falência", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Falencia";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Falência", "empty"));
		}

		NativeSql.releaseResources(queTSERFLC);
		JdbcUtils.closeResultSet(rsTSERFLC);

		NativeSql queTSERDVENC = new NativeSql(jdbc);
		queTSERDVENC.loadSql(getClass(), "queTSERDVENC.sql");
		queTSERDVENC.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERDVENC.setReuseStatements(true);
		ResultSet rsTSERDVENC = queTSERDVENC.executeQuery();
		if (rsTSERDVENC.next()) {
			Grid grid = buildGrid(rsTSERDVENC, "DividaVencida", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Dívida vencida";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Dívida vencida", "empty"));
		}

		NativeSql.releaseResources(queTSERDVENC);
		JdbcUtils.closeResultSet(rsTSERDVENC);

		NativeSql queTSERALT = new NativeSql(jdbc);
		queTSERALT.loadSql(getClass(), "queTSERALT.sql");
		queTSERALT.setNamedParameter("NUCONSULTA", nuConsulta);

		queTSERALT.setReuseStatements(true);
		ResultSet rsTSERALT = queTSERALT.executeQuery();
		if (rsTSERALT.next()) {
			Grid grid = buildGrid(rsTSERALT, "EndTelAlternativo", COLUMNS_COLSPAN, LIST_COLUMN_GROUP);
			grid.title = "Telefone alternativo";
			dataResult.data.add(grid);
		} else {
			dataResult.data.add(new Custom("Telefone alternativo", "empty"));
		}

		NativeSql.releaseResources(queTSERALT);
		JdbcUtils.closeResultSet(rsTSERALT);
	}

}
