package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.serasa.dto.Column;
import br.com.meldaria.modelcore.comercial.serasa.dto.DataResult;
import br.com.meldaria.modelcore.comercial.serasa.dto.Grid;
import br.com.meldaria.modelcore.comercial.serasa.dto.GridFooter;
import br.com.meldaria.modelcore.comercial.serasa.dto.GridFooterField;
import br.com.meldaria.modelcore.comercial.serasa.dto.LineGroupBuilder;
import br.com.meldaria.modelcore.comercial.serasa.dto.MultiLayout;
import br.com.meldaria.modelcore.comercial.serasa.dto.ValueFooterReducer;
import br.com.meldaria.modelcore.comercial.serasa.dto.ValueGetter;
import br.com.meldaria.modelcore.comercial.serasa.resources.LoadSql;
import br.com.meldaria.modelcore.comercial.serasa.util.SerasaUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ConsultaSerasaHelper {
	/**
	 * Método responsável por montar as anotações do SPC de sócios e administradores,
	 * exibidas somente quando houver registro.
	 */
	private DataResult montarAnotacoesSpc(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult)
			throws Exception {
		NativeSql queTSERASPC = new NativeSql(jdbc);
		queTSERASPC.loadSql(LoadSql.class, "queTSERASPC.sql");
		queTSERASPC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERASPC.setReuseStatements(true);
		ResultSet rsTSERASPC = queTSERASPC.executeQuery();
		// The grid is only added when there is at least one row, and the cursor is already on that
		// first row when it is passed to buildGrid.
		if (rsTSERASPC.next()) {
			Grid gridAnotacoes = new Grid();
			gridAnotacoes.title = "Anotações SPC Sócios e Administradores";
			gridAnotacoes.footer = new GridFooter();
			gridAnotacoes.footer.getFields().put("QTDOCOR",
					new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));
			gridAnotacoes.footer.getFields().put("TOTDEB",
					new GridFooterField("Total", new ValueFooterReducer(), true));
			gridAnotacoes = buildGrid(gridAnotacoes, rsTSERASPC, "AnotacoesSPC", SerasaUtils.getColumnsColspan(),
					SerasaUtils.getListColumnGroup(), new LineGroupBuilder() {
						@Override
						public String getLineGroup(ValueGetter getter) {
							return "Associado Credor: " + getter.getValue("NOMASS") + " - Origem: "
									+ getter.getValue("ORIGEM");
						}
					}, Arrays.asList("NOMASS", "ORIGEM"));
			dataResult.data.add(gridAnotacoes);
		}

		// Frees the statement before closing the result set, both when there are rows and when
		// there are none.
		NativeSql.releaseResources(queTSERASPC);
		JdbcUtils.closeResultSet(rsTSERASPC);
		return dataResult;
	}

	private DataResult montarRegistroConsultaSpc(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult)
			throws Exception {
		MultiLayout consultaSpc = new MultiLayout();
		consultaSpc.title = "Registro de consultas SPC";
		/* Consumo por mês
		 * MONTAR CONSUMO POR MES
		 */
		NativeSql sql = new NativeSql(jdbc);
		// MESCONS is in the GROUP BY, so QTDCONS is summed per year and month number, not just per
		// month description.
		sql.appendSql("SELECT ANOCONS, MESDESCR, SUM(QTDCONS) AS QTDCONS FROM TSERTCM"
			+ " WHERE NUCONSULTA = :NUCONSULTA GROUP BY ANOCONS, MESCONS, MESDESCR ORDER BY ANOCONS DESC, MESDESCR DESC");
		sql.setNamedParameter("NUCONSULTA", nuConsulta);
		ResultSet rs = sql.executeQuery();
		ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		while(rs.next()) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("ANOCONS", rs.getBigDecimal("ANOCONS"));
			row.put("MESDESCR", rs.getString("MESDESCR"));
			row.put("QTDCONS", rs.getBigDecimal("QTDCONS"));
			rows.add(row);
		}
		String[] columns = null;
		String[] groupColumns = null;
		// The monthly consumption block is only added when the query returned rows.
		if(rows.isEmpty() == false){
			/* MONTAR NOVO BLOCO CONSUMO */
			columns = new String[] { "ANOCONS", "MESDESCR", "QTDCONS" };
			groupColumns = new String[] { "ANOCONS", "MESDESCR" };
			consultaSpc.blocks.add(buildGridTable(rows, "TotalConsumoMes", columns, Arrays.asList(groupColumns), true));
		}
		
		/* MONTAR REGISTRO DE CONSULTAS */
		NativeSql queTSERRCSPC = new NativeSql(jdbc);
		queTSERRCSPC.loadSql(LoadSql.class, "queTSERRCSPC.sql");
		queTSERRCSPC.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERRCSPC.setReuseStatements(true);
		ResultSet rsTSERRCSPC = queTSERRCSPC.executeQuery();
		if (rsTSERRCSPC.next()) {
			consultaSpc.blocks.add(
					buildGrid(rsTSERRCSPC, "RegistroConsultaSPC", SerasaUtils.getColumnsColspan(), 
					SerasaUtils.getListColumnGroup()));
		}
		// The layout is only shown when at least one of its two blocks has rows.
		if (!consultaSpc.blocks.isEmpty()) {
			dataResult.data.add(consultaSpc);
		}
		NativeSql.releaseResources(queTSERRCSPC);
		JdbcUtils.closeResultSet(rsTSERRCSPC);
		return dataResult;
	}

	/**
	 * Builds header row 0, so grid.columns must already hold index 0. With usarSomentePeriodo,
	 * COLUMN_MES is never added and COLUMN_TOTAL only appears when usarTotalizadorAnual is set,
	 * labelled "Últimos 12 meses". Otherwise every value is added, and all but COLUMN_MES span
	 * colSpan.
	 */
	private Grid montarCabecalhoGrid(Grid grid, int colSpan, boolean usarSomentePeriodo ,boolean usarTotalizadorAnual) {
		for (ConstantesSerasa.ColunasPeriodoCabecalho coluna : ConstantesSerasa.ColunasPeriodoCabecalho.values()) {
			if (usarSomentePeriodo && (coluna.name().equals(ConstantesSerasa.ColunasPeriodoCabecalho.COLUMN_MES.name()) ||
					coluna.name().equals(ConstantesSerasa.ColunasPeriodoCabecalho.COLUMN_TOTAL.name()))) {
				if (!coluna.name().equals(ConstantesSerasa.ColunasPeriodoCabecalho.COLUMN_MES.name())) {
					if (usarTotalizadorAnual && coluna.name().equals(ConstantesSerasa.ColunasPeriodoCabecalho.COLUMN_TOTAL.name())) {
						Column column = new Column(coluna.name());
						column.label = "Últimos 12 meses";
						column.sqlType = Types.VARCHAR;
						column.userType = "S";
						column.colspan = colSpan;
						grid.columns.get(0).add(column);
					}
				}
			} else {
				Column column = new Column(coluna.name());
				column.label = coluna.getDescricao();
				column.sqlType = Types.VARCHAR;
				column.userType = "S";
				if (!coluna.name().equals(ConstantesSerasa.ColunasPeriodoCabecalho.COLUMN_MES.name())) {
					column.colspan = colSpan;
				}
				grid.columns.get(0).add(column);
			}
		}
		return grid;
	}

	/**
	 * Adds one header column per name, in the order given, each labelled through ConstantesSerasa
	 * and spanning colSpan.
	 */
	private Grid montarCabecalhoGrid(Grid grid, int colSpan, List<String> colunasOrdenadas) {
		for (String coluna : colunasOrdenadas) {
			Column column = new Column(coluna);
			column.label = ConstantesSerasa.getLabel(coluna);
			column.sqlType = Types.VARCHAR;
			column.userType = "S";
			column.colspan = colSpan;
			grid.columns.get(0).add(column);
		}
		return grid;
	}

	/**
	 * Builds header row 1 under the periods of row 0, so grid.columns must already hold two lists.
	 * For each period from index count on, it adds an empty column that centres the row 0 title,
	 * then "Valores (R$)", then "%" when usarPercentual is set. Example: 4 period values, no
	 * usarSomentePeriodo, with percentages, gives 1 + 3 * 3 = 10 columns.
	 */
	private Grid montarSubCabecalhoGrid(Grid grid, boolean usarSomentePeriodo ,boolean usarPercentual, boolean periodoComTotalizador) {
		/*
		 * no primeiro cabeçalho o valor "MES" ocupa uma linha inteira, por isso nao
		 * estar contemplado na montagem do
		 * subcabeçalho
		 */
		Column column = new Column();
		int count = 1;
		// Without usarSomentePeriodo the leading empty column sits under MES and the loop starts
		// at 1. With it and no totalizer the loop starts at 2, so one more period value gets no
		// sub-columns.
		if (usarSomentePeriodo) {
			if (!periodoComTotalizador) {
				count = 2;
			}
		} else {
			grid.columns.get(1).add(column);
		}
		for (int i = count; i < ConstantesSerasa.ColunasPeriodoCabecalho.values().length; i++) {
			/* isso serve para centralizar os subtitulos das colunas do primeiro cabecalho */
			column = new Column();
			grid.columns.get(1).add(column);
			/* aqui é o subtitulo propriamente dito */
			column = new Column("VALORES");
			column.label = "Valores (R$)";
			column.sqlType = Types.VARCHAR;
			column.userType = "S";
			grid.columns.get(1).add(column);
			if (usarPercentual) {
				column = new Column("PERC");
				column.label = "%";
				column.sqlType = Types.VARCHAR;
				column.userType = "S";
				grid.columns.get(1).add(column);
			}
		}
		return grid;
	}

	private DataResult montarHistoricoPagamentosValoresSumarizado(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult, String tipoRelato) throws Exception{
		NativeSql sql = new NativeSql(jdbc);
		ResultSet rs = null;
		try {
			// Report type "1" shows two grids, a summary from TSERHPVS and an individual one from
			// TSERHPVI. Any other value, including null, shows the monthly table from TSERHPV.
			if ("1".equals(tipoRelato)) {
				sql.appendSql("SELECT MES, DESCRICAO, CODFAIXA, DESCRFAIXA, PERCFAIXA FROM TSERHPVS WHERE NUCONSULTA = :NUCONSULTA");
				sql.setNamedParameter("NUCONSULTA", nuConsulta);
				rs = sql.executeQuery();
				dataResult = montarGradeHistoricoPagamento(dataResult, rs, "Histórico de pagamentos (Valores em Reais)");
				// Clears the first SQL text so the second query replaces it instead of being
				// appended, which is why the parameter is set again.
				sql.resetSqlBuf();
				sql.appendSql(
						"SELECT MES, DESCRICAO, CODFAIXA, DESCRFAIXA, PERCFAIXA FROM TSERHPVI WHERE NUCONSULTA = :NUCONSULTA ORDER BY MES DESC, SEQUENCIA ASC");
				sql.setNamedParameter("NUCONSULTA", nuConsulta);
				rs = sql.executeQuery();
				dataResult = montarGradeHistoricoPagamento(dataResult, rs,
						"Histórico de pagamentos valores - Individual (Valores em Reais)");
			} else {
				// Months are shown as an abbreviated Brazilian Portuguese month name and a
				// two-digit year.
				SimpleDateFormat df2 = new SimpleDateFormat("MMM/yy", new Locale("pt", "BR"));
				// This replaces the statement created at the start of the method, and the finally
				// block releases only the one sql refers to at that point.
				sql = new NativeSql(jdbc);
				sql.appendSql(
						"SELECT MES,DESCR1,VALOR1,PERC1,DESCR2,VALOR2,PERC2,DESCR3,VALOR3,PERC3,DESCR4,VALOR4,PERC4,DESCR5,VALOR5,PERC5,DESCR6,VALOR6,PERC6,DESCR7,VALOR7,PERC7,TOTAL FROM TSERHPV WHERE NUCONSULTA = :NUCONSULTA ORDER BY MES DESC");
				sql.setNamedParameter("NUCONSULTA", nuConsulta);
				rs = sql.executeQuery();
				ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				/*ACUMULADORES PARA O CALCULO DAS MEDIAS*/
				BigDecimal medValor1 = BigDecimal.ZERO;
				BigDecimal medPerc1 = BigDecimal.ZERO;
				BigDecimal medValor2 = BigDecimal.ZERO;
				BigDecimal medPerc2 = BigDecimal.ZERO;
				BigDecimal medValor3 = BigDecimal.ZERO;
				BigDecimal medPerc3 = BigDecimal.ZERO;
				BigDecimal medValor4 = BigDecimal.ZERO;
				BigDecimal medPerc4 = BigDecimal.ZERO;
				BigDecimal medValor5 = BigDecimal.ZERO;
				BigDecimal medPerc5 = BigDecimal.ZERO;
				BigDecimal medValor6 = BigDecimal.ZERO;
				BigDecimal medPerc6 = BigDecimal.ZERO;
				BigDecimal medValor7 = BigDecimal.ZERO;
				BigDecimal medPerc7 = BigDecimal.ZERO;
				BigDecimal medTotal = BigDecimal.ZERO;

				int qtdRegistros = 0;
				while (rs.next()) {
					Map<String, Object> row = new HashMap<String, Object>();
					row.put("MES", df2.format(rs.getTimestamp("MES")));
					row.put("VALOR1", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR1"), 2));
					row.put("PERC1", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC1"), 2));
					row.put("VALOR2", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR2"), 2));
					row.put("PERC2", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC2"), 2));
					row.put("VALOR3", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR3"), 2));
					row.put("PERC3", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC3"), 2));
					row.put("VALOR4", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR4"), 2));
					row.put("PERC4", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC4"), 2));
					row.put("VALOR5", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR5"), 2));
					row.put("PERC5", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC5"), 2));
					row.put("VALOR6", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR6"), 2));
					row.put("PERC6", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC6"), 2));
					row.put("VALOR7", BigDecimalUtil.formatCurrency(rs.getBigDecimal("VALOR7"), 2));
					row.put("PERC7", BigDecimalUtil.formatCurrency(rs.getBigDecimal("PERC7"), 2));
					row.put("TOTAL", BigDecimalUtil.formatCurrency(rs.getBigDecimal("TOTAL"), 2));
					rows.add(row);

					// The accumulators read the raw values again from the result set, because the
					// row map already holds them as formatted strings.
					medValor1 = medValor1.add(rs.getBigDecimal("VALOR1"));
					medPerc1 = medPerc1.add(rs.getBigDecimal("PERC1"));
					medValor2 = medValor2.add(rs.getBigDecimal("VALOR2"));
					medPerc2 = medPerc2.add(rs.getBigDecimal("PERC2"));
					medValor3 = medValor3.add(rs.getBigDecimal("VALOR3"));
					medPerc3 = medPerc3.add(rs.getBigDecimal("PERC3"));
					medValor4 = medValor4.add(rs.getBigDecimal("VALOR4"));
					medPerc4 = medPerc4.add(rs.getBigDecimal("PERC4"));
					medValor5 = medValor5.add(rs.getBigDecimal("VALOR5"));
					medPerc5 = medPerc5.add(rs.getBigDecimal("PERC5"));
					medValor6 = medValor6.add(rs.getBigDecimal("VALOR6"));
					medPerc6 = medPerc6.add(rs.getBigDecimal("PERC6"));
					medValor7 = medValor7.add(rs.getBigDecimal("VALOR7"));
					medPerc7 = medPerc7.add(rs.getBigDecimal("PERC7"));
					medTotal = medTotal.add(rs.getBigDecimal("TOTAL"));
					qtdRegistros++;
				}
				// The average row is only built when the query returned months, which also keeps
				// qtdRegistros above zero for the divisions. It is added after the months, so it
				// is the last line.
				if (rows.isEmpty() == false){
					Map<String, Object> row = new HashMap<String, Object>();
					row.put("MES", "Média");
					row.put("VALOR1", BigDecimalUtil
							.formatCurrency(medValor1.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX),
									2));
					// The percentage in the average row is the share of this band in the sum of
					// all totals, not the mean of the monthly percentages. Example: VALOR1 of 100
					// and 300 with TOTAL of 400 and 600 gives an average value of 200 and a
					// percentage of 400 / 1000 * 100 = 40.
					row.put("PERC1",
							BigDecimalUtil.formatCurrency(
									medValor1.divide(medTotal, BigDecimalUtil.MATH_CTX)
											.multiply(BigDecimalUtil.CEM_VALUE),
									2));
					row.put("VALOR2", BigDecimalUtil
							.formatCurrency(medValor2.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX),
									2));
					row.put("PERC2",
							BigDecimalUtil.formatCurrency(
									medValor2.divide(medTotal, BigDecimalUtil.MATH_CTX)
											.multiply(BigDecimalUtil.CEM_VALUE),
									2));
					row.put("VALOR3", BigDecimalUtil
							.formatCurrency(medValor3.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX),
									2));
					row.put("PERC3",
							BigDecimalUtil.formatCurrency(
									medValor3.divide(medTotal, BigDecimalUtil.MATH_CTX)
											.multiply(BigDecimalUtil.CEM_VALUE),
									2));
					row.put("VALOR4", BigDecimalUtil
							.formatCurrency(medValor4.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX),
									2));
					row.put("PERC4",
							BigDecimalUtil.formatCurrency(
									medValor4.divide(medTotal, BigDecimalUtil.MATH_CTX)
											.multiply(BigDecimalUtil.CEM_VALUE),
									2));
					row.put("VALOR5", BigDecimalUtil
							.formatCurrency(medValor5.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX),
									2));
					row.put("PERC5",
							BigDecimalUtil.formatCurrency(
									medValor5.divide(medTotal, BigDecimalUtil.MATH_CTX)
											.multiply(BigDecimalUtil.CEM_VALUE),
									2));
					row.put("VALOR6", BigDecimalUtil
							.formatCurrency(medValor6.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX),
									2));
					row.put("PERC6",
							BigDecimalUtil.formatCurrency(
									medValor6.divide(medTotal, BigDecimalUtil.MATH_CTX)
											.multiply(BigDecimalUtil.CEM_VALUE),
									2));
					row.put("VALOR7", BigDecimalUtil
							.formatCurrency(medValor7.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX),
									2));
					row.put("PERC7",
							BigDecimalUtil.formatCurrency(
									medValor7.divide(medTotal, BigDecimalUtil.MATH_CTX)
											.multiply(BigDecimalUtil.CEM_VALUE),
									2));
					row.put("TOTAL", BigDecimalUtil.formatCurrency(
							medTotal.divide(new BigDecimal(qtdRegistros), BigDecimalUtil.MATH_CTX),
							2));
					rows.add(row);
					Grid gridHistValor = new Grid();
					gridHistValor.title = "Histórico de pagamentos por valores";
					/* PRIMEIRO CABECALHO */
					gridHistValor.columns.add(new ArrayList<Column>());
					/* SEGUNDO CABECALHO */
					gridHistValor.columns.add(new ArrayList<Column>());
					String[] columns = new String[] { "DESCR1", "DESCR2", "DESCR3", "DESCR4", "DESCR5", "DESCR6", "DESCR7" };
					// An empty header column sits above MES, and another is added after the
					// descriptions, above TOTAL.
					Column column = new Column();
					gridHistValor.columns.get(0).add(column);
					for (String colName : columns) {
						FieldMetadata fm = DataDictionaryUtils.getFieldMetadata("HistoricoPagamentoValores", colName);
						column = new Column(colName);
						column.label = fm.getDescription();
						column.sqlType = fm.getSqlType();
						column.userType = fm.getUserType();
						// DESCR1 to DESCR5 each span a value and a percentage column below. DESCR6
						// and DESCR7 span one column.
						if (!"DESCR6".equals(colName) && !"DESCR7".equals(colName)) {
							column.colspan = 2;
						}
						gridHistValor.columns.get(0).add(column);
					}
					column = new Column();
					gridHistValor.columns.get(0).add(column);
					columns = new String[] { "MES", "VALOR1", "PERC1", "VALOR2", "PERC2", "VALOR3", "PERC3", "VALOR4",
							"PERC4", "VALOR5", "PERC5", "PERC6", "VALOR7", "TOTAL" };

					for (String colName : columns) {
						FieldMetadata fm = DataDictionaryUtils.getFieldMetadata("HistoricoPagamentoValores", colName);
						column = new Column(colName);
						column.label = fm.getDescription();
						// Only MES keeps the dictionary type. The other columns are marked NUMERIC
						// even though their cells hold formatted text.
						if ("MES".equals(colName)) {
							column.sqlType = fm.getSqlType();
						} else {
							column.sqlType = Types.NUMERIC;
						}
						column.userType = fm.getUserType();
						gridHistValor.columns.get(1).add(column);
					}
					// Cells are added in the same order as the columns of the second header, so
					// both lists must change together. A missing value becomes an empty string.
					for(Map<String, Object> rowValue : rows) {
						ArrayList<String> linha = new ArrayList<String>();
						linha.add(rowValue.get("MES")!=null?rowValue.get("MES").toString():"");
						linha.add(rowValue.get("VALOR1")!=null?rowValue.get("VALOR1").toString():"");
						linha.add(rowValue.get("PERC1")!=null?rowValue.get("PERC1").toString():"");
						linha.add(rowValue.get("VALOR2")!=null?rowValue.get("VALOR2").toString():"");
						linha.add(rowValue.get("PERC2")!=null?rowValue.get("PERC2").toString():"");
						linha.add(rowValue.get("VALOR3")!=null?rowValue.get("VALOR3").toString():"");
						linha.add(rowValue.get("PERC3")!=null?rowValue.get("PERC3").toString():"");
						linha.add(rowValue.get("VALOR4")!=null?rowValue.get("VALOR4").toString():"");
						linha.add(rowValue.get("PERC4")!=null?rowValue.get("PERC4").toString():"");
						linha.add(rowValue.get("VALOR5")!=null?rowValue.get("VALOR5").toString():"");
						linha.add(rowValue.get("PERC5")!=null?rowValue.get("PERC5").toString():"");
						linha.add(rowValue.get("PERC6")!=null?rowValue.get("PERC6").toString():"");
						linha.add(rowValue.get("VALOR7")!=null?rowValue.get("VALOR7").toString():"");
						linha.add(rowValue.get("TOTAL")!=null?rowValue.get("TOTAL").toString():"");
						gridHistValor.rows.add(linha);
					}
					dataResult.data.add(gridHistValor);
				}
			}
		}finally {
			// Runs even when a query or formatting throws, so statements and the result set are
			// released in every case.
			if (sql != null) {
				NativeSql.releaseResources(sql);
			}
			if (rs != null) {
				JdbcUtils.closeResultSet(rs);
			}
		}
		return dataResult;
	}
}
