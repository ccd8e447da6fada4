package br.com.meldaria.modelcore.comercial.serasa;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.serasa.dto.DataResult;
import br.com.meldaria.modelcore.comercial.serasa.dto.Grid;
import br.com.meldaria.modelcore.comercial.serasa.dto.MultiLayout;
import br.com.meldaria.modelcore.comercial.serasa.dto.QuadroPojo;
import br.com.meldaria.modelcore.comercial.serasa.util.SerasaUtils;
import com.meldaria.util.JdbcUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds the Serasa consultation layout. Each section adds Grid blocks to the MultiLayout in the
 * order it runs.
 */
public class ConsultaSerasaHelper {

	/**
	 * Adds one block group per distinct administrator of the consultation: a header with the name,
	 * a data grid, and the grids of negative annotations for that CPF/CNPJ.
	 */
	private void montaQuadroDosAdministradores(MultiLayout quadroMaisCompleto, DataResult dataResult,
			JdbcWrapper jdbc, BigDecimal nuConsulta) throws Exception, SQLException {

		NativeSql queTSERQRA = new NativeSql(jdbc);
		// DISTINCT makes each administrator get a single grid even when the consultation holds
		// several rows for the same CPF/CNPJ.
		queTSERQRA.appendSql(
				 "SELECT DISTINCT(CPFCNPJ) FROM TSERQRA\n"+
				 " WHERE NUCONSULTA = :NUCONSULTA AND VINCULO = 'ADMINISTRADOR'"
				);

		queTSERQRA.setNamedParameter("NUCONSULTA",nuConsulta);
		queTSERQRA.setReuseStatements(true);
		ResultSet rsTSERQRA =  queTSERQRA.executeQuery();
		//Obtem o result set da tabela TSERQRA
		List<String> cpfCnpjList = new LinkedList<String>();
					
		//Preenche a lista com os CPF/CNPJ dos administradores
		while(rsTSERQRA.next()) {
			cpfCnpjList.add(rsTSERQRA.getString("CPFCNPJ"));
		}
		
		//Ir administrador por administrador e montar seu grid
		if(!cpfCnpjList.isEmpty()) {
			// One query per administrator, each released before the next.
			for(String cpfCnpj : cpfCnpjList) {
				NativeSql sql1 = new NativeSql(jdbc);

				sql1.appendSql("SELECT * FROM TSERQRA\n"+
								" WHERE NUCONSULTA = :NUCONSULTA\n"+
								" AND CPFCNPJ = :CPFCNPJ AND VINCULO = 'ADMINISTRADOR'");

				sql1.setNamedParameter("NUCONSULTA",nuConsulta);
				sql1.setNamedParameter("CPFCNPJ", cpfCnpj);
				sql1.setReuseStatements(true);
				ResultSet rs = sql1.executeQuery();

			// Only the first row per CPF/CNPJ is read. buildGrid receives rs already positioned on
			// that row.
			if(rs.next()) {
				String socio = rs.getString("NOME");
				createGridHeader(quadroMaisCompleto, socio);
				
				List<String> columnHeaders = new LinkedList<String>();
				columnHeaders.add("CPFCNPJ");
				columnHeaders.add("IDENTIDADE");
				columnHeaders.add("DTNASCIMENTO");
				columnHeaders.add("ESTADOCIVIL");
				columnHeaders.add("NATURALDE");
				columnHeaders.add("NACIONALIDADE");
				columnHeaders.add("TELEFONE");
				columnHeaders.add("VINCULO");
				columnHeaders.add("CARGO");
				columnHeaders.add("DTADMISSAO");
				columnHeaders.add("MANDATO");
				columnHeaders.add("ENDERECO");
				//Titulos das colunas
				Map<String, String> columnTitles = new HashMap<String, String>();
				// A 14-character value is titled "CPF" and any other length "CNPJ"; the title
				// comes from the loop value, not from the row.
				columnTitles.put("CPFCNPJ", cpfCnpj.length() == 14 ? "CPF" : "CNPJ");
				columnTitles.put("IDENTIDADE", "Identidade");
				columnTitles.put("DTNASCIMENTO", "Data Nasc");
				columnTitles.put("ESTADOCIVIL", "Estado Civil");
				columnTitles.put("NATURALDE", "Natural de");
				columnTitles.put("NACIONALIDADE", "Nacionalidade");
				columnTitles.put("TELEFONE", "Telefone");
				columnTitles.put("VINCULO", "Vínculo");
				columnTitles.put("CARGO", "Cargo");
				columnTitles.put("DTADMISSAO", "Data de Entrada");
				columnTitles.put("MANDATO", "Mandato");
				columnTitles.put("ENDERECO", "Endereço");

				//Montar grid, mostrando o administrador e as informações adicionais dele
				Grid grid = buildGrid(null, rs, "QuadroAdministrativo",
						SerasaUtils.getColumnsColspan(),
					    SerasaUtils.getListColumnGroup(), null,null);


				//monta o grid no MultiLayout
				createGridContent(quadroMaisCompleto, grid, columnHeaders, columnTitles);

				//Criar a tabela com as anotacoes negativas para este socio consultado
				createGridFooter(quadroMaisCompleto, jdbc, nuConsulta, cpfCnpj, true);
			}
			// Released inside the loop, so at most one inner statement stays open at a time.
			NativeSql.releaseResources(sql1);
			JdbcUtils.closeResultSet(rs);
		}
		}
	        // The outer result set stays open through the loop and is closed only after every
	        // administrator is done.
	        NativeSql.releaseResources(queTSERQRA);
			JdbcUtils.closeResultSet(rsTSERQRA);
	}	
	
	/**
	 * The consulted document uses the non-admin block set, which includes Falência/Rec. Judicial,
	 * Cheques and Recheques.
	 */
	private void montaQuadroAnotacoesNegativas(MultiLayout quadroMaisCompleto, DataResult dataResult,
			JdbcWrapper jdbc, BigDecimal nuConsulta, String cpfCnpj) throws Exception, SQLException {

	  createGridFooter(quadroMaisCompleto, jdbc, nuConsulta, cpfCnpj, false);
	}
	
	/**
	 * Runs eight block queries into quadros, then splits the results by title into two grids of
	 * four columns.
	 */
	private void createGridFooter(MultiLayout quadroMaisCompleto, JdbcWrapper jdbc, BigDecimal nuConsulta, String cpfCnpj, Boolean isSocioAdministrador) throws Exception {
		
		List<QuadroPojo> quadros = new ArrayList<>();
		
		// Unboxing a null flag here throws NullPointerException. The flag chooses both which
		// blocks are read and which header lists they must match in the grids below.
		if (isSocioAdministrador) {
			/*MONTAR GRID COM PEFIN, PROTESTO, CHEQUES SUSTADOS E CANCELADOS E PARTICIPACAO EM FALENCIA*/
			getBlocoPefin(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
			getBlocoProtesto(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
			getBlocoChequeSusCanc(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
			getBlocoPartFalen(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
			
			getBlocoRefin(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
			getBlocoAcaoJudic(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
			getBlocoChequeSemFundo(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
			getBlocoDivVencidas(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
			
		}else {
		    /*MONTAR GRID COM REFIN, PEFIN, DIVIDAS VENCIDAS E FALENCIA/REC. JUDICIAL*/
		    getBlocoRefin(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
		    getBlocoPefin(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
		    getBlocoDivVencidas(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
		    getBlocoFalenRec(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
		    /*MONTAR GRID COM ACAO JUDICIAL, PROTESTO, CHEQUES E RECHEQUES*/
		    getBlocoAcaoJudic(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
		    getBlocoProtesto(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
		    getBlocoCheques(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
		    getBlocoRecheques(jdbc, quadros, nuConsulta, cpfCnpj, isSocioAdministrador);
		}
		
		/*ADICIONAR ELEMENTOS ESTATISTICOS AO GRID*/
		if (!quadros.isEmpty()) {
			// Two grids of three rows each are built: faixa, quantidade and percentual. Both are
			// added to the layout only when at least one block returned data.
			Grid grid =  new Grid();
			
			/*Dados da primeira linha - faixa de cada bloco*/
			ArrayList<String> linha1 = new ArrayList<String>();
			
			/*Dados da segunda linha - quantidade de cada bloco*/
			ArrayList<String> linha2 = new ArrayList<String>();
			
			/*Dados da terceira linha - percentual de cada bloco*/
			ArrayList<String> linha3 = new ArrayList<String>();
			
			
			/*PRIMEIRO GRID*/
			grid.columns.add(new ArrayList());
			// Column list 0 is created just above, so montarCabecalhoGrid has an index 0 to write
			// these headers into.
			List<String> headersGrid = new ArrayList<>();
			if (isSocioAdministrador) {
				headersGrid = Arrays.asList("Pefin","Protesto","Cheque Sustado e Cancelado","Participação em Falência");
			}else {
				headersGrid = Arrays.asList("Refin","Pefin","Dívida Vencida","Falência/Rec. Judicial");
			}
			
			grid = montarCabecalhoGrid(grid, 0, headersGrid);
			
			for (QuadroPojo quadro : quadros) {
				// Cells are appended in the order of quadros, not header order, so the call order
				// in createGridFooter must match each header list. A title that differs from its
				// header by even one character, or a block that adds no entry, drops its cells and
				// shifts the rest of the row left.
				if (headersGrid.contains(quadro.getTitulo())) {
					linha1.add(quadro.getFaixa());
					linha2.add(quadro.getQuantidade());
					linha3.add(quadro.getPercentual());	
				}
			}
			
			grid.rows.add(linha1);
			grid.rows.add(linha2);
			grid.rows.add(linha3);
			quadroMaisCompleto.blocks.add(grid);
			
			/*SEGUNDO GRID*/
			Grid grid2 =  new Grid();
			// Column list 0 must exist before montarCabecalhoGrid is called with index 0.
			grid2.columns.add(new ArrayList());
			List<String> headersGrid2 = new ArrayList<>();
			if (isSocioAdministrador) {
				headersGrid2 = Arrays.asList("Refin","Ação Judicial","Cheque sem Fundo","Dívida Vencida");
			}else {
				headersGrid2 = Arrays.asList("Ação Judicial","Protesto","Cheques","Recheques");
			}
			grid2 = montarCabecalhoGrid(grid2, 0, headersGrid2);
			// New lists are needed because the previous ones now belong to the first grid's rows.
			linha1 = new ArrayList<String>();
			linha2 = new ArrayList<String>();
			linha3 = new ArrayList<String>();
			
			for (QuadroPojo quadro : quadros) {
				if (headersGrid2.contains(quadro.getTitulo())) {
					linha1.add(quadro.getFaixa());
					linha2.add(quadro.getQuantidade());
					linha3.add(quadro.getPercentual());
				}
			}
			
			grid2.rows.add(linha1);
			grid2.rows.add(linha2);
			grid2.rows.add(linha3);
			quadroMaisCompleto.blocks.add(grid2);
		}
		
	}
	
	/* BLOCOS DE ANOTACOES
	 * PEFIN
	 * PROTESTO
	 * CHEQUE SUSTADO E CANCELADO
	 * PARTICIPACAO EM FALENCIA
	 * REFIN
	 * ACAO JUDICIAL
	 * CHEQUE SEM FUNDO
	 * DIVIDA VENCIDA
	 * FALENCIAS RECUP.JUDICIAL
	 * CHEQUE
	 * RECHEQUE
	 *  */

	private void getBlocoDivVencidas(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj,
			Boolean isSocioAdministrador) throws Exception {
		
		// The :CNPJ filters sit inside SQL comments tagged by name. Keep the tag text intact,
		// since nothing else in this query binds :CNPJ. The same pair appears in every block
		// query.
		String sql = "SELECT \n"
				+ "T.QTDEOCORR , MAX(T.DTOCORR) AS DTOCORR, T.CPFCNPJ ,\n"
				+ "(SELECT R.VALORTOTAL FROM TSERRESU R WHERE R.NUCONSULTA= T.NUCONSULTA AND R.CPFCNPJ=T.CPFCNPJ AND R.GRUPORESUMO='DIVIDA VENCIDA') AS VALORTOTAL\n"
				+ "FROM TSERDVENC T\n"
				+ "WHERE T.NUCONSULTA  = :NUCONSULTA\n"
				+ "/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
				+ "GROUP BY T.NUCONSULTA, T.QTDEOCORR, T.CPFCNPJ\n";
		getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql, "Dívida Vencida", "QTDEOCORR", "VALORTOTAL","DTOCORR", isSocioAdministrador);
	}

	private void getBlocoChequeSemFundo(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj, Boolean isSocioAdministrador)
			throws Exception {
		
		// Reads the same table as getBlocoChequeSusCanc and getBlocoCheques. CCF = 'N' here and
		// 'S' there keeps the two sets apart, while getBlocoCheques takes both.
		String sql = "SELECT \n"
				+ "T.QTDEOCOR , MAX(T.DATAOCOR) AS DATAOCOR, T.CPFCNPJ ,\n"
				+ "(SELECT R.VALORTOTAL FROM TSERRESU R WHERE R.NUCONSULTA= T.NUCONSULTA AND R.CPFCNPJ=T.CPFCNPJ AND R.GRUPORESUMO='ACAO JUDICIAL') AS VALORTOTAL\n"
				+ "FROM TSERCSFU T\n"
				+ "WHERE T.NUCONSULTA  = :NUCONSULTA\n"
				+ "/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
				+ "AND T.CCF = 'N'\n"
				+ "GROUP BY T.NUCONSULTA, T.QTDEOCOR, T.CPFCNPJ\n";
		// No value column is passed, so only count and date are read for this block.
		getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql, "Cheque sem Fundo", "QTDEOCOR", null,"DATAOCOR", isSocioAdministrador);
	}

	private void getBlocoCheques(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj,Boolean isSocioAdministrador)
			throws Exception {
		
		String sql = "SELECT \n"
				+ "T.QTDEOCOR , T.CPFCNPJ ,\n"
				+ "(SELECT R.VALORTOTAL FROM TSERRESU R WHERE R.NUCONSULTA= T.NUCONSULTA AND R.CPFCNPJ=T.CPFCNPJ AND R.GRUPORESUMO='ACAO JUDICIAL') AS VALORTOTAL\n"
				+ "FROM TSERCSFU T\n"
				+ "WHERE T.NUCONSULTA  = :NUCONSULTA\n"
				+ "/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
				+ "GROUP BY T.NUCONSULTA, T.QTDEOCOR, T.CPFCNPJ\n";
		getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql, "Cheques", "QTDEOCOR", null,"DATAOCOR", isSocioAdministrador);
	}
	
	private void getBlocoRecheques(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj,Boolean isSocioAdministrador)
			throws Exception {
		
		String sql = "SELECT \n"
				+ "T.QTDULTOCO , T.CPFCNPJ \n"
				+ "FROM TSERRECHE T\n"
				+ "WHERE T.NUCONSULTA  = :NUCONSULTA\n"
				+ "/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
				+ "GROUP BY T.NUCONSULTA, T.QTDULTOCO , T.CPFCNPJ \n";
		// Neither value nor date column is passed, so only the count is read.
		getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql, "Recheques", "QTDULTOCO", null,null, isSocioAdministrador);
	}

	private void getBlocoAcaoJudic(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj,
			Boolean isSocioAdministrador) throws Exception {
		
		String sql = "SELECT \n"
				+ "T.QTDACOES, MAX(T.DATAACAO) AS DATAACAO, T.CPFCNPJ, \n"
				+ "(SELECT R.VALORTOTAL FROM TSERRESU R WHERE R.NUCONSULTA = T.NUCONSULTA AND R.CPFCNPJ=T.CPFCNPJ AND R.GRUPORESUMO='ACAO JUDICIAL') AS VALORTOTAL\n"
				+ "FROM TSERACJ T\n"
				+ "WHERE T.NUCONSULTA  = :NUCONSULTA\n"
				+ "/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
				+ "GROUP BY T.NUCONSULTA, T.CPFCNPJ, T.QTDACOES \n";
		getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql, "Ação Judicial", "QTDACOES", "VALORTOTAL", "DATAACAO", isSocioAdministrador);

	}
	
	private void getBlocoRefin(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj, Boolean isSocioAdministrador)
			throws Exception {
		
		String sql = "SELECT \n"
			+ "T.QTDREFERENCIA, MAX(T.DTOCORRENCIA) AS DTOCORRENCIA, T.VALORTOTAL, T.CPFCNPJ\n"
			+ "FROM TSERRFIN T\n"
			+ "WHERE T.NUCONSULTA  = :NUCONSULTA\n"
			+ "/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
			+ "GROUP BY T.NUCONSULTA, T.QTDREFERENCIA, T.VALORTOTAL,  T.CPFCNPJ\n";
		// VALORTOTAL comes from the block's own table here rather than from TSERRESU, and it is
		// part of the GROUP BY.
		getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql, "Refin", "QTDREFERENCIA", "VALORTOTAL", "DTOCORRENCIA", isSocioAdministrador);
	}
	
	private void getBlocoPartFalen(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj, Boolean isSocioAdministrador)
			throws Exception {
		
		String sql = "SELECT \n"
				+ "T.QTDEOCOR , MAX(T.DATAOCOR) AS DATAOCOR , T.CPFCNPJ\n"
				+ "FROM TSERPFAL T\n"
				+ "WHERE T.NUCONSULTA  = :NUCONSULTA\n"
				+ "/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
				+ "GROUP BY T.NUCONSULTA, T.QTDEOCOR , T.CPFCNPJ\n";
		getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql, "Participação em Falência", "QTDEOCOR", null, "DATAOCOR", isSocioAdministrador);
	
	}
	
	/**
	 * Runs the same query as getBlocoPartFalen. Only the title differs, and the title decides
	 * which header list, and so which grid, picks up the counts.
	 */
	private void getBlocoFalenRec(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta, String cpfCnpj, Boolean isSocioAdministrador)
			throws Exception {
		
		String sql = "SELECT \n"
				+ "T.QTDEOCOR , MAX(T.DATAOCOR) AS DATAOCOR , T.CPFCNPJ\n"
				+ "FROM TSERPFAL T\n"
				+ "WHERE T.NUCONSULTA  = :NUCONSULTA\n"
				+ "/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n"
				+ "/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
				+ "GROUP BY T.NUCONSULTA, T.QTDEOCOR , T.CPFCNPJ\n";
		getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql, "Falência/Rec. Judicial", "QTDEOCOR", null, "DATAOCOR", isSocioAdministrador);
	
	}
	
	private void getBlocoChequeSusCanc(JdbcWrapper jdbc, List<QuadroPojo> quadros, BigDecimal nuConsulta,
			String cpfCnpj, Boolean isSocioAdministrador) throws Exception {
		
		String sql = "SELECT \n"
				+ "T.QTDEOCOR , MAX(T.DATAOCOR) AS DATAOCOR , T.CPFCNPJ\n"
				+ "FROM TSERCSFU T\n"
				+ "WHERE T.NUCONSULTA  = :NUCONSULTA\n"
				+ "/*SOMENTESOCIOADMINISTRADOR AND T.CPFCNPJ = :CNPJ SOMENTESOCIOADMINISTRADOR*/ \n/*SOMENTECNPJCONSULTADO AND (T.CPFCNPJ = :CNPJ OR T.CPFCNPJ IS NULL OR T.CPFCNPJ LIKE '00000000000000') SOMENTECNPJCONSULTADO*/ \n"
				+ "AND T.CCF = 'S'\n"
				+ "GROUP BY T.NUCONSULTA, T.QTDEOCOR , T.CPFCNPJ\n";
		getBlocoAnotacoes(jdbc, quadros, nuConsulta, cpfCnpj, sql, "Cheque Sustado e Cancelado", "QTDEOCOR", null, "DATAOCOR", isSocioAdministrador);
	}
	
}
