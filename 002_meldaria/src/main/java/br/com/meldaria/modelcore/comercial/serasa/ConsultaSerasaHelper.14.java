package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.serasa.dto.Column;
import br.com.meldaria.modelcore.comercial.serasa.dto.ColunaPojo;
import br.com.meldaria.modelcore.comercial.serasa.dto.DataResult;
import br.com.meldaria.modelcore.comercial.serasa.dto.Field;
import br.com.meldaria.modelcore.comercial.serasa.dto.Form;
import br.com.meldaria.modelcore.comercial.serasa.dto.Grid;
import br.com.meldaria.modelcore.comercial.serasa.dto.MultiLayout;
import br.com.meldaria.modelcore.comercial.serasa.dto.QuadroPojo;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConsultaSerasaHelper {
	
	private boolean usaConfJob;
	
	private void getBlocoProtesto(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj, Boolean isSocioAdministrador) throws Exception {
		// Exactly one of the commented filters is enabled by getBlocoAnotacoes; the other stays a
		// comment and is ignored by the database.
		String sql = "SELECT \n"
					+"T.QTDPROTESTO "
					+", MAX(T.DATAPROTESTO) AS DATAPROTESTO"
					+ ", T.CPFCNPJ"
					+ ",T.VALORTOTAL\n"
					+"FROM  TSERPROT T\n"
					+"WHERE T.NUCONSULTA  = :NUCONSULTA\n"
					+"/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n"
					+"/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
					+"GROUP BY T.NUCONSULTA, T.QTDPROTESTO, T.CPFCNPJ, T.VALORTOTAL \n" ;
					getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql,
								"Protesto",
								"QTDPROTESTO",
								"VALORTOTAL",
								"DATAPROTESTO",
								isSocioAdministrador);
		
		}
	
	private void getBlocoPefin(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj, Boolean isSocioAdministrador) throws Exception, SQLException {
		String sql = "SELECT \n"
				+ "T.QTDPENDENCIA "
				+ ",MAX(T.DTOCORRENCIA)  AS DTOCORRENCIA "
				+ ", T.VALORTOTAL, T.CPFCNPJ\n"
				+ "FROM TSERPFIN T\n"
				+ "WHERE T.NUCONSULTA  = :NUCONSULTA\n"
				+ "/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n"
				+ "/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
				+ "GROUP BY T.NUCONSULTA, T.QTDPENDENCIA ,T.VALORTOTAL,  T.CPFCNPJ\n";
				getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql,
							"Pefin",
							"QTDPENDENCIA",
							"VALORTOTAL",
							"DTOCORRENCIA",
							isSocioAdministrador);
	}
	
	/**
	 * Adds exactly one QuadroPojo per call, titled by Coluna. isSocioAdministrador is unboxed, so
	 * it must not be null. Only the socio query carries the date (linha3) into the quadro.
	 */
	private void getBlocoAnotacoes(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj, String paramSql, 
			String Coluna, String linha1, String linha2, String linha3, Boolean isSocioAdministrador) throws Exception, SQLException {
		NativeSql sql = new NativeSql(jdbc);
		ResultSet rs = null;
		try {
			sql.appendSql(paramSql);
			// activates the CPF/CNPJ filter that matches the kind of query
			if (isSocioAdministrador) {
				sql.removeSQLComment("SOMENTESOCIOADMINISTRADOR");
			}else {
				sql.removeSQLComment("SOMENTECNPJCONSULTADO");
			}
			sql.setNamedParameter("NUCONSULTA", nuConsulta);
			sql.setNamedParameter("CNPJ", cpfCnpj);
			sql.setReuseStatements(true);
	        rs = sql.executeQuery();
	        
	        // Only the first row is used, even if the GROUP BY returns several.
	        if(rs.next()){
	        	if (isSocioAdministrador) {
	        		quadros.add(
		        			new QuadroPojo(
		        					Coluna,
			        				linha1 == null ? null : rs.getBigDecimal(linha1),
			        				linha2 == null ? null : rs.getBigDecimal(linha2),
			        				linha3 == null ? null : rs.getTimestamp(linha3)
			        				)
		        			);
	        	}else {
		        	quadros.add(
		        			new QuadroPojo(
		        					Coluna,
			        				linha1 == null ? null : rs.getBigDecimal(linha1),
			        				linha2 == null ? null : rs.getBigDecimal(linha2)
			        				)
		        			);
	        	}
			} else {
				// With no rows, the quadro keeps only its title, so every bloco still gets an
				// entry.
				quadros.add(new QuadroPojo(Coluna));
			}
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
			}
			if (rs != null) {
				JdbcUtils.closeResultSet(rs);
			}
		}
	}
	
	/**
	 * Each column is titled with its own name.
	 */
	private void createGridContent(MultiLayout quadroMaisCompleto, Grid grid, List<String> columnHeaders) {
		Map<String, String> columnTitles = new HashMap<>();
		for(String column : columnHeaders) {
			columnTitles.put(column, column);
		}
		createGridContent(quadroMaisCompleto, grid, columnHeaders, columnTitles);
	}
	
	/**
	 * validaColunasDaGrid runs first, so afterwards columns.get(0) holds only the requested
	 * columns. A column missing from columnTitles gets a null label.
	 */
	private void createGridContent(MultiLayout quadroMaisCompleto, Grid grid, List<String> columnHeaders, Map<String, String> columnTitles) {
		validaColunasDaGrid(grid, columnHeaders);
		for(Column column : grid.columns.get(0)) {
			column.label = columnTitles.get(column.nome);
		}
		quadroMaisCompleto.blocks.add(grid);
	}
	
	private void createGridHeader(MultiLayout quadroMaisCompleto, String header) {
		Form form = new Form();
		form.fields.add(new Field("", header, 0, 0, null));
		quadroMaisCompleto.blocks.add(form);
	}
	
	/**
	 * Matches names ignoring case and returns the first match, or null when none matches.
	 */
	private Integer getColPosition(Grid grid, String nome) {
		List<Column> coluns = grid.columns.get(0);
	    for (int i = 0; i < coluns.size(); i++) {
	        if(coluns.get(i).nome.equalsIgnoreCase(nome)) {
	            return i;
	        }
	    }
	    return null;
	}
	
	/**
	 * Keeps only the columns whose nome appears in headers and orders them by their position in
	 * headers. The rows are rebuilt to match. A header name that matches no column is skipped.
	 */
	private void validaColunasDaGrid(Grid grid, List<String> headers) {
		List<ColunaPojo> colunas = new ArrayList<> ();
		for(ArrayList<Column> columns : grid.columns) {
			for(Column column : columns) {
			if(headers.contains(column.nome)) {
					int colPosition = columns.indexOf(column);
					List<String> celulas = new ArrayList<>();
					for(ArrayList<String> row : grid.rows) {
						if(row.size() > colPosition) {
							celulas.add(row.get(colPosition)); 
						}
					}
					colunas.add(new ColunaPojo(headers.indexOf(column.nome), column, celulas));
				}
			}
		}
		ordernaColunasByOrdem(colunas);
		ArrayList<Column> columns = new ArrayList<Column>();
		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>> ();
		for (int posColumn = 0; posColumn < colunas.size(); posColumn++) {
			ColunaPojo colunaPojo = colunas.get(posColumn);
			columns.add(colunaPojo.getColuna());
			
			List<String> celulas = colunaPojo.getLinhas();
			// The first column after sorting decides how many rows exist. Later columns append
			// their cells to those rows by index.
			if(rows.isEmpty()) {
				for(String valor : celulas) {
					ArrayList<String> linha = new ArrayList<String>();
					linha.add(valor);
					rows.add(linha);
				}
			}else {
				for (int posRow = 0; posRow < celulas.size(); posRow++) {
					rows.get(posRow).add(celulas.get(posRow));
				}
			}
		}
		// Any multi-level header is replaced by a single header row.
		grid.columns.clear();
		grid.columns.add(columns);
		grid.rows.clear();
		grid.rows.addAll(rows);		
	}

	/**
	 * perfil financeiro quadro  tabela tserperf
	 */
	private DataResult montarPerfilFinanceiro(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult) throws Exception {
		String title	= "Perfil Financeiro";
		MultiLayout quadroPerfilFinanceiro = new MultiLayout();
		quadroPerfilFinanceiro.title	= title;
		Form form	= getFormPerfilFinanceiro(jdbc, nuConsulta);
		if(form != null) {
			quadroPerfilFinanceiro.blocks.add(form);
			
			// Any of these grids is null when its account type has no rows.
			Grid gridAtivos		= getGridContasPerfilFinanceiroByTipo("ATIVO", "Ativo", jdbc, nuConsulta);
			Grid gridPassivos	= getGridContasPerfilFinanceiroByTipo("PASSIVO", "Passivo", jdbc, nuConsulta);
			Grid gridDre		= getGridContasPerfilFinanceiroByTipo("DRE", "Demonstração de Resultado", jdbc, nuConsulta);
			quadroPerfilFinanceiro.blocks.addAll(Arrays.asList(gridAtivos, gridPassivos, gridDre));
			Grid gridIndices	= getGridIndicesPerfilFinanceiro(jdbc, nuConsulta);
			if(gridIndices != null) {
				quadroPerfilFinanceiro.blocks.add(gridIndices);
			}
			
			dataResult.data.add(quadroPerfilFinanceiro);
		}
		return dataResult;
	}
	
	private Grid getGridIndicesPerfilFinanceiro(JdbcWrapper jdbc, BigDecimal nuConsulta) throws Exception {
		NativeSql	ns	= null;
		ResultSet	rs	= null;
		try {
			ns	= new NativeSql(jdbc);
			ns.appendSql("SELECT * FROM TSERIND WHERE NUCONSULTA = :NUCONSULTA");
			ns.setNamedParameter("NUCONSULTA", nuConsulta);
			ns.setReuseStatements(true);
			rs = ns.executeQuery();
			if(!rs.next()) return null;

			List<String> fields	= new ArrayList<>();
			fields.add("INDICE");
			fields.add("EMPRESA");
			fields.add("PADRAO");
			Map<String, Integer> columnFields	= new HashMap<>();
			for(String fieldName : fields) columnFields.put(fieldName, 0);
			
			// The cursor is already on the first row here, because rs.next() was called above.
			Grid gridIndices = buildGrid(rs, "IndiceFinanceiro", columnFields, new ArrayList<>());
			
			// Each of FORMA, EMPRESA and PADRAO must be in the grid. getColPosition returns null
			// when a name is absent, and that null cannot be unboxed into an int.
			int colForma	= getColPosition(gridIndices, "FORMA");
			int colEmpresa	= getColPosition(gridIndices, "EMPRESA");
			int colPadrao	= getColPosition(gridIndices, "PADRAO");
			
			// percentage indices are shown as whole numbers followed by " %"; the FORMA column is then dropped
			for(ArrayList<String> row : gridIndices.rows) {
				String forma	= row.get(colForma);
				if(forma.toUpperCase().startsWith("P")) {
					// Percentage values arrive with "." for thousands and "," for decimals, so
					// "12.345,67" becomes "12345.67". intValue() then truncates it to 12345, shown
					// as "12345 %".
					row.set(colEmpresa, BigDecimalUtil.valueOf(row.get(colEmpresa).replace(".","").replace(",", ".")).intValue() + " %");
					row.set(colPadrao, BigDecimalUtil.valueOf(row.get(colPadrao).replace(".","").replace(",", ".")).intValue() + " %");
				}
				// colForma is an int, so List.remove(int) removes by position. It runs after
				// EMPRESA and PADRAO are rewritten, so their indexes are still valid for this row.
				row.remove(colForma);
			}
			gridIndices.columns.get(0).remove(colForma);

			return gridIndices;
		}finally {
			NativeSql.releaseResources(ns);
			JdbcUtils.closeResultSet(rs);
		}
	}

	/**
	 * The map is keyed only by tipo, so the loop builds at most one grid. The result is null when
	 * the type has no rows.
	 */
	private Grid getGridContasPerfilFinanceiroByTipo(String tipo, String title, JdbcWrapper jdbc, BigDecimal nuConsulta) throws Exception {
		NativeSql	ns	= null;
		ResultSet	rs	= null;
		Grid grid	= null;
		try {
			ns	= new NativeSql(jdbc);
			ns.appendSql("SELECT * FROM TSERCNT WHERE NUCONSULTA = :NUCONSULTA AND TIPO = :TIPO");
			ns.setNamedParameter("NUCONSULTA", nuConsulta);
			ns.setNamedParameter("TIPO", tipo);
			ns.setReuseStatements(true);
			rs = ns.executeQuery();
			
			Map<String, ArrayList<ArrayList<String>>> linhasAgrupadas = new HashMap<>();
			
			while(rs.next()) {
				ArrayList<String> row	= new ArrayList<>();
				// each row holds the account name and its formatted value
				row.add(rs.getString("NOMECONTA"));
				row.add(BigDecimalUtil.formatCurrency(rs.getBigDecimal("VLRCONTA"), 0));
				
				// The first row of the group is a subtitle row holding the title (or tipo when the
				// title is empty) and a blank value.
				ArrayList<ArrayList<String>> rowRegister	= linhasAgrupadas.get(tipo);
				if(rowRegister == null) {
					rowRegister = new ArrayList<>();
					ArrayList<String> subTitle	= new ArrayList<>();
					subTitle.add(title == null || title.isEmpty() ? tipo : title);
					subTitle.add("");
					rowRegister.add(subTitle);
				}
				
				rowRegister.add(row);
				
				linhasAgrupadas.put(tipo, rowRegister);
			}

			for (String key : linhasAgrupadas.keySet()) {
				grid	= buildGrid(key, Arrays.asList("Grupo", "Valores"), linhasAgrupadas.get(key));
			}
			
		}finally {
			NativeSql.releaseResources(ns);
			JdbcUtils.closeResultSet(rs);
		}
		return grid;
	}

	/**
	 * When columnHeaders is null, the grid has no header row. The row lists are added as given,
	 * not copied.
	 */
	private Grid buildGrid(String title, List<String> columnHeaders, ArrayList<ArrayList<String>> rows) {
		Grid grid = new Grid();
		grid.title	= title;
		grid.subTitle	= title;
		
		if(columnHeaders != null) {
			grid.columns.add(new ArrayList<>());
			for(String colHeader : columnHeaders) {
				Column col	= new Column(colHeader, colHeader);
				col.colspan	= 0;
				grid.columns.get(0).add(col);
			}
		}
		
		grid.rows.addAll(rows);

		return grid;
	}

	private Form getFormPerfilFinanceiro(JdbcWrapper jdbc, BigDecimal nuConsulta) throws Exception, SQLException {
		NativeSql ns = null;
		ResultSet rs = null;
		try {
			ns	= new NativeSql(jdbc);
			ns.appendSql("SELECT * FROM TSERPERF WHERE NUCONSULTA = :NUCONSULTA");
			ns.setNamedParameter("NUCONSULTA", nuConsulta);
			ns.setReuseStatements(true);
			rs = ns.executeQuery();
			// With no profile row, null is returned and montarPerfilFinanceiro adds no quadro at
			// all.
			if(!rs.next()) return null;
			
			Collection<String> fields	= new ArrayList<>();
			fields.add("CNPJ");
			fields.add("RAZAO");
			fields.add("DTBALANCO");
			fields.add("TIPOBALANCO");
			fields.add("DEMONSTRATIVO");
			fields.add("PERIODO");
			fields.add("UNIDADE");
			
			Map<String, Integer> columnFields	= new HashMap<>();
			for(String fieldName : fields) columnFields.put(fieldName, 3);
			
			Form form	= buildForm(rs, "", "PerfilFinanceiro", columnFields, fields);
			
			// keeps only the date part of the "Data" field
			for (Field field : form.fields) {
				// Keeps the first 10 characters of the "Data" value. Shorter values are left as
				// they are.
				if(field.label.equalsIgnoreCase("Data") && field.value.length() > 10)
					field.value	= field.value.substring(0, 10); 
			}
			
			return form;

		}finally {
			NativeSql.releaseResources(ns);
			JdbcUtils.closeResultSet(rs);
		}
	}
	
	private void ordernaColunasByOrdem(List<ColunaPojo> colunas) {
	    // Sorts ascending by ordem. Collections.sort is stable, so columns with equal ordem keep
	    // the order in which they were scanned.
	    Collections.sort(colunas, new Comparator<Object>() {
	        @Override
	        public int compare(Object o1, Object o2) {
	        	final ColunaPojo q1 = (ColunaPojo) o1;
	        	final ColunaPojo q2 = (ColunaPojo) o2;
	            if(q1.getOrdem() > q2.getOrdem()){
	                return 1;
	            }
	            else if(q1.getOrdem() < q2.getOrdem()){
	                return -1;
	            }
	            else{
	                return 0;
	            }
	        }
	    });
	}
	
	private void ordernaQuadrosByOrdem(List<QuadroPojo> quadros, List<String> columnHeaders) {
		//ordem dos quadros
		for(QuadroPojo quadro : quadros) {
			// indexOf gives -1 for a title not in columnHeaders, so such quadros sort before all
			// the listed ones.
			quadro.setOrdem(columnHeaders.indexOf(quadro.getTitulo()));
		}
		
	    Collections.sort(quadros, new Comparator<Object>() {
	        @Override
	        public int compare(Object o1, Object o2) {
	        	final QuadroPojo q1 = (QuadroPojo) o1;
	        	final QuadroPojo q2 = (QuadroPojo) o2;
	            if(q1.getOrdem() > q2.getOrdem()){
	                return 1;
	            }
	            else if(q1.getOrdem() < q2.getOrdem()){
	                return -1;
	            }
	            else{
	                return 0;
	            }
	        }
	    });
	}

	public boolean isUsaConfJob() {
		return usaConfJob;
	}

	public void setUsaConfJob(boolean usaConfJob) {
		this.usaConfJob = usaConfJob;
	}
}
