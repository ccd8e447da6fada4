package br.com.meldaria.modelcore.comercial.serasa;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.comercial.serasa.dto.Column;
import br.com.meldaria.modelcore.comercial.serasa.dto.Custom;
import br.com.meldaria.modelcore.comercial.serasa.dto.DataResult;
import br.com.meldaria.modelcore.comercial.serasa.dto.FieldCustom;
import br.com.meldaria.modelcore.comercial.serasa.dto.Grid;
import br.com.meldaria.modelcore.comercial.serasa.dto.LineGroupBuilder;
import br.com.meldaria.modelcore.comercial.serasa.dto.MultiLayout;
import br.com.meldaria.modelcore.comercial.serasa.dto.RangeInadimplencia;
import br.com.meldaria.modelcore.comercial.serasa.dto.ValueGetter;
import br.com.meldaria.modelcore.comercial.serasa.resources.LoadSql;
import br.com.meldaria.modelcore.comercial.serasa.util.SerasaUtils;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Builds the sections of a consultation result. Each method appends at most one section per data
 * source to the DataResult it receives, only when the required fields are present, and returns
 * that same object.
 */
public class ConsultaSerasaHelper {

	private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");
	
	private DataResult montarMonitore(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult, ResultSet rsTSERRLT) throws Exception {
		if (rsTSERRLT.getString("CODIGODERETORNO") != null && rsTSERRLT.getString("MENSAGEMGERENCIE") != null) {
			dataResult.data.add(new Custom("Monitore Gerencie Carteira", "monitore", new String[] { "CODIGODERETORNO", "MENSAGEMGERENCIE" }, "Relato", rsTSERRLT));
		}
		return dataResult;
	}
	
	private DataResult montarScoreSocietario(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult) {
		String[] campos = null;
		NativeSql TSERSCRS = null;
		ResultSet rs = null;
		List<Object> rows = new ArrayList<Object>();
		try {
			TSERSCRS = new NativeSql(jdbc);
			TSERSCRS.loadSql(LoadSql.class, "queTSERSCRS.sql");
			TSERSCRS.setNamedParameter("NUCONSULTA", nuConsulta);
			rs = TSERSCRS.executeQuery();
			while (rs.next()) {
				if (rs.getString("RCSFATOR") != null) { 
					campos = new String[] { "RCSFATOR" };
				}
				// Each partner row becomes its own section, titled with the partner name.
				Custom rcs = new Custom("Score de Socios (" + rs.getString("NOME") + ")", "scoresocios", campos, "ScoreSocios", rs);
				rcs.addCustomField("TAXA", rs, "TAXA", 2);
				rcs.addCustomField("NOME", new FieldCustom("NOME"), rs.getString("NOME"));
				rcs.addCustomField("CGC", new FieldCustom("CGC"), rs.getString("CGC"));
				RangeInadimplencia faixaScore = RangeInadimplencia.getInadimplencia(new BigDecimal(rs.getString("RCSFATOR")));
				rcs.addCustomField("RANGEMIN", new FieldCustom("RANGEMIN"), Integer.valueOf(faixaScore.getRangeMin()).toString());
				rcs.addCustomField("RANGEMAX", new FieldCustom("RANGEMAX"), Integer.valueOf(faixaScore.getRangeMax()).toString());
				rcs.addCustomField("CHANCE", new FieldCustom("CHANCE"), faixaScore.getChance());
				dataResult.data.add(rcs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return dataResult;
	}

	private DataResult montarLimiteCredito(String[] campos, ResultSet rsTSERRLT, DataResult dataResult) throws Exception {
		// The credit limit is stored on dataResult only when both the value and the observation
		// are present.
		if (rsTSERRLT.getBigDecimal("LIMCREDVALOR") != null && rsTSERRLT.getString("LIMCREDOBS") != null) {
			Custom limiteCredito = new Custom("Limite de crédito", "layoutrelato", campos, "Relato", rsTSERRLT);
			limiteCredito.addCustomField("LIMCREDVALOR", rsTSERRLT, "VALOR", 2);
			limiteCredito.addCustomField("LIMCREDOBS", rsTSERRLT, "OBSERVACAO", 0);
			limiteCredito.addCustomField("PREOBS", new FieldCustom("Metodologia Utilizada"), "");
			dataResult.limiteCredito = rsTSERRLT.getBigDecimal("LIMCREDVALOR");
			dataResult.data.add(limiteCredito);
		}
		return dataResult;
	}
	
	private DataResult montarFaturamentoPresumido(String[] campos, ResultSet rsTSERRLT, DataResult dataResult) throws Exception {
		if (rsTSERRLT.getString("VLFATP") != null && rsTSERRLT.getString("FATPRESFRASENCALC") != null) {
			Custom faturamentoPresumido = new Custom("Faturamento estimado com positivo", "fatpresumido", campos, "Relato", rsTSERRLT);
			faturamentoPresumido.addCustomField("VLFATP", rsTSERRLT, "VALOR", 2);
			faturamentoPresumido.addCustomField("FATPRESFRASENCALC", rsTSERRLT, "OBSERVACAO", 0);
			String txtInterpretacao = "";
			if (!BigDecimalUtil.isEmpty(rsTSERRLT.getBigDecimal("VLFATP"))) {
				txtInterpretacao = "";
			} else {
				// The guard above already requires FATPRESFRASENCALC to be non-null, so this text
				// is set only when VLFATP is empty and the phrase is an empty string.
				if (StringUtils.getEmptyAsNull(rsTSERRLT.getString("FATPRESFRASENCALC")) == null) {
					txtInterpretacao = "NO FOI POSSVEL O CALCULO.";
				}
			}
			faturamentoPresumido.addCustomField("PREOBS", new FieldCustom("Metodologia Utilizada"), txtInterpretacao);
			dataResult.data.add(faturamentoPresumido);
		}
		return dataResult;
	}

	private DataResult montarAlertaNegociosPj(ResultSet rsTSERRLT, DataResult dataResult) throws Exception {
		// Both fields are required because the date is formatted into the display text.
		if (rsTSERRLT.getString("FRASEALERTA") != null && rsTSERRLT.getTimestamp("DATAALERTA") != null) {
			Custom alertaNegociosPj = new Custom("Alerta em negócios PJ", "alertaneg", null, "Relato", rsTSERRLT);
			alertaNegociosPj.addCustomField("FRASEALERTA", new FieldCustom(""), rsTSERRLT.getString("FRASEALERTA"));
			alertaNegociosPj.addCustomField("DATAALERTA", new FieldCustom(""), "Informação Atualizada em " + DDMMYYYY.format(rsTSERRLT.getTimestamp("DATAALERTA")));
			dataResult.data.add(alertaNegociosPj);
		}
		return dataResult;
	}
	
	private DataResult montarAlertaIdentidadePj(ResultSet rsTSERRLT, DataResult dataResult) throws Exception {
		if (rsTSERRLT.getString("IDPJFRASE") != null) {
			dataResult.data.add(new Custom("Alerta de identidade PJ", "alertaident", new String[] { "IDPJFRASE" }, "Relato", rsTSERRLT));
		}
		return dataResult;
	}
	
	private DataResult montaIndicadorRecuperacaoCredito(ResultSet rsTSERRLT, DataResult dataResult) throws Exception {
		if (rsTSERRLT.getString("IRCCLASSE") != null && rsTSERRLT.getString("IRCINTERPRETACAO") != null) {
			String[] campos = { "IRCCLASSE", "IRCINTERPRETACAO" };
			dataResult.data.add(new Custom("Indicador de recuperação de crédito", "collectionscore", campos, "Relato", rsTSERRLT));
		}
		return dataResult;
	}

	private DataResult montarMosaicBusiness(JdbcWrapper jdbc, BigDecimal nuConsulta, ResultSet rsTSERRLT, DataResult dataResult) throws Exception {
		NativeSql queTSERINGR = null;
		ResultSet rs = null;
		try{
			queTSERINGR = new NativeSql(jdbc);
			queTSERINGR.loadSql(LoadSql.class, "queTSERINGR.sql");
			queTSERINGR.setNamedParameter("NUCONSULTA", nuConsulta);
			queTSERINGR.setReuseStatements(true);
			rs = queTSERINGR.executeQuery();

			// Only the first row of the query is used.
			if(rs.next()){
				Timestamp dtAtualizacao = rs.getTimestamp("DTATUALIZACAO");
				String codMosaic = rs.getString("CODMOSAIC");
				String msgMosaic = rs.getString("MSGMOSAIC");

				// The section needs both the date and the code, but the message may be null.
				if(dtAtualizacao != null && codMosaic != null){
					String title = "Mosaic Business";
					MultiLayout quadro = new MultiLayout();
					quadro.title = title;
					//3a linha - cabecalho alinhado a esquerda
					String dataFormatada = SerasaUtils.getDDMMYYYY().format(dtAtualizacao);
					createGridHeader(quadro, "Informação atualizada em "+dataFormatada);

					//4a linha - grade com codigo e mensagem
					Grid grid = new Grid();
					// A single header row at index 0 is used, and the cells of each row are added
					// in the same order as these columns.
					grid.columns.add(new ArrayList());
					grid.columns.get(0).add(new Column("CODMOSAIC", "Código"));
					grid.columns.get(0).add(new Column("MSGMOSAIC", "Mensagem"));

					ArrayList linha = new ArrayList();
					linha.add(codMosaic);
					linha.add(msgMosaic);

					grid.rows.add(linha);
					quadro.blocks.add(grid);
					dataResult.data.add(quadro);
				}
			}
		}finally {
			NativeSql.releaseResources(queTSERINGR);
			JdbcUtils.closeResultSet(rs);
		}
		return dataResult;
	}

	private DataResult montarIndiceRelacionamentoMercado(ResultSet rsTSERRLT, DataResult dataResult) throws Exception {

		if (rsTSERRLT.getString("IRMVALOR") != null && rsTSERRLT.getString("IRMFRASE") != null) {
			String[] campos = { "IRMFRASE" };
			String indice = null;
			String nivel = null;
			String descricao = null;

			if ("SR".equals(rsTSERRLT.getString("IRMVALOR"))) {
				indice = rsTSERRLT.getString("IRMVALOR");
				nivel = "0";
				descricao = "Sem Relacionamento";
			} else {
				// Any IRMVALOR other than "SR" must have at least two characters: the first is the
				// index letter and the second the level, so "B3" gives indice "B" and nivel "3".
				indice = rsTSERRLT.getString("IRMVALOR").substring(0, 1);
				nivel = rsTSERRLT.getString("IRMVALOR").substring(1, 2);
				if ("B".equals(indice)) {
					descricao = "Baixo índice de relacionamento";
				} else if ("M".equals(indice)) {
					descricao = "Médio índce de relacionamento";
				} else {
					descricao = "Alto índice de relacionamento";
				}
			}

			Integer nIndice = (Integer) SerasaUtils.getIndiceToValue().get(rsTSERRLT.getString("IRMVALOR"));
			// The index looked up from the full IRMVALOR code is given with an input range of 1 to
			// 10 and a gauge range of -180 to 0.
			int gauge = mapValues(nIndice, 1, 10, -180, 0);
			Custom irm = new Custom("Índice de relacionamento com o mercado", "irm", campos, "Relato", rsTSERRLT);
			irm.addCustomField("INDICE", new FieldCustom("Índice"), indice);
			irm.addCustomField("DESCRINDICE", new FieldCustom("Descrição"), descricao);
			irm.addCustomField("NIVEL", new FieldCustom("Nível"), nivel);
			irm.addCustomField("GAUGE", new FieldCustom("Gauge"), String.valueOf(gauge));
			dataResult.data.add(irm);
		}
		return dataResult;
	}
	
	private DataResult montarRiscoCreditoSetor(ResultSet rsTSERRLT, DataResult dataResult) throws Exception {
		String[] campos = null;
		// RCSMSGFRASE is preferred, and RCSFATOR is used only when it is null; the section is
		// added only if the chosen field has a value.
		if (rsTSERRLT.getString("RCSMSGFRASE") != null) {
			campos = new String[] { "RCSMSGFRASE" };
		} else {
			campos = new String[] { "RCSFATOR" };
		}
		String valor = rsTSERRLT.getString(campos[0]);
		if (valor != null) {
			Custom rcs = new Custom("Risco de crédito do setor", "alertacred", campos, "Relato", rsTSERRLT);
			rcs.addCustomField("RCSPRINY", rsTSERRLT, "PRINY", 2);
			dataResult.data.add(rcs);
		}
		return dataResult;
	}
	
	private DataResult montarPrincipalFornecedor(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult) throws Exception {
		NativeSql queTSERPRCFORN = new NativeSql(jdbc);
		queTSERPRCFORN.loadSql(LoadSql.class, "queTSERPRCFORN.sql");
		queTSERPRCFORN.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERPRCFORN.setReuseStatements(true);
		ResultSet rsTSERPRCFORN = queTSERPRCFORN.executeQuery();
		
		// The cursor is already on the first row when it is handed to buildGrid, and the section
		// is added only when the query returns a row.
		if (rsTSERPRCFORN.next()) {
			Grid grid = buildGrid(rsTSERPRCFORN, "PrincipalFornecedor", SerasaUtils.getColumnsColspan(), SerasaUtils.getListColumnGroup());
			grid.title = "Principais fornecedores";
			
			// Header and every data row are reversed together so each cell stays under its own
			// column.
			Collections.reverse(grid.columns.get(0));
			for (ArrayList<String> row : grid.rows) { 
				Collections.reverse(row);
			}
			
			dataResult.data.add(grid);
		}

		NativeSql.releaseResources(queTSERPRCFORN);
		JdbcUtils.closeResultSet(rsTSERPRCFORN);
		return dataResult;
	}
	
	private DataResult montarQuadroSocietario(JdbcWrapper jdbc, BigDecimal nuConsulta, ResultSet rsTSERRLT, DataResult dataResult) throws Exception {
		NativeSql queTSERQRS = new NativeSql(jdbc);
		queTSERQRS.loadSql(LoadSql.class, "queTSERQRS.sql");
		queTSERQRS.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERQRS.setReuseStatements(true);
		ResultSet rsTSERQRS = queTSERQRS.executeQuery();
		
		if (rsTSERQRS.next()) {
			MultiLayout quadroSocietario = new MultiLayout();
			quadroSocietario.title = "Quadro social";
			Collection<String> fields = new ArrayList<String>();
			fields.add("DATAULTATCS");
			fields.add("VRCAPSOCCS");
			fields.add("VRCAPREACS");
			fields.add("VRCAPAUTCS");
			fields.add("DESCDNACS");
			fields.add("DESCDCRAOCS");
			fields.add("DESCPARCS");

			// The form comes from the main result row, while the grid below comes from the partner
			// rows of this query.
			quadroSocietario.blocks.add(buildForm(rsTSERRLT, "", "Relato", SerasaUtils.getColumnsFieldsTgfingr() , fields));
			Grid grid = buildGrid(rsTSERQRS, "QuadroSocietario", SerasaUtils.getColumnsColspan(), SerasaUtils.getListColumnGroup());
			List<String> columnHeaders = new LinkedList();
			
			columnHeaders.add("CPFCNPJ");
			columnHeaders.add("SOCIOS");
			columnHeaders.add("DHADMISSAO");
			columnHeaders.add("NACIONALIDADE");
			columnHeaders.add("PERCENTUALVOTANTE");
			columnHeaders.add("PERCENTUAL");
			validaColunasDaGrid(grid,columnHeaders);

			quadroSocietario.blocks.add(grid);
			dataResult.data.add(quadroSocietario);
		}

		NativeSql.releaseResources(queTSERQRS);
		JdbcUtils.closeResultSet(rsTSERQRS);
		return dataResult;
	}
	
	private DataResult montarQuadroAdminstrativo(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult) throws Exception {
		NativeSql queTSERQRA = new NativeSql(jdbc);
		queTSERQRA.loadSql(LoadSql.class, "queTSERQRA.sql");
		queTSERQRA.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERQRA.setReuseStatements(true);
		ResultSet rsTSERQRA = queTSERQRA.executeQuery();
		if (rsTSERQRA.next()) {
			Grid gridQuadroAdm = buildGrid(rsTSERQRA, "QuadroAdministrativo", SerasaUtils.getColumnsColspan(), SerasaUtils.getListColumnGroup());
			gridQuadroAdm.title = "Quadro administrativo";
			List<String> columnHeaders = new LinkedList();

			columnHeaders.add("CPFCNPJ");
			columnHeaders.add("NOME");
			columnHeaders.add("CARGO");
			columnHeaders.add("NACIONALIDADE");
			columnHeaders.add("ESTADOCIVIL");
			columnHeaders.add("DTADMISSAO");
			columnHeaders.add("MANDATO");

			validaColunasDaGrid(gridQuadroAdm,columnHeaders);
			dataResult.data.add(gridQuadroAdm);
		}

		NativeSql.releaseResources(queTSERQRA);
		JdbcUtils.closeResultSet(rsTSERQRA);
		return dataResult;
	}
	
	private DataResult montarParticipacoes(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult) throws Exception {
		NativeSql queTSERPART = new NativeSql(jdbc);
		queTSERPART.loadSql(LoadSql.class, "queTSERPART.sql");
		queTSERPART.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERPART.setReuseStatements(true);
		ResultSet rsTSERPART = queTSERPART.executeQuery();
		if (rsTSERPART.next()) {
			Grid gridParticipacao = buildGrid(null, rsTSERPART, "Participacoes", SerasaUtils.getColumnsColspan(), SerasaUtils.getListColumnGroup(), new LineGroupBuilder() {
				@Override
				public String getLineGroup(ValueGetter getter) {
					String strGroup = null;
					// Each part of the group line is appended only when non-empty, for example
					// "NAME  Cnpj: 123 Cidade/UF: CITY/UF".
					if (StringUtils.getEmptyAsNull(getter.getValue("EMPRESAPARTICIPADA")) != null) {
						strGroup = getter.getValue("EMPRESAPARTICIPADA");
					}
					if (StringUtils.getEmptyAsNull(getter.getValue("CNPJCPFPARTICIPADA")) != null) {
						strGroup += "  Cnpj: " + getter.getValue("CNPJCPFPARTICIPADA");
					}
					if (StringUtils.getEmptyAsNull(getter.getValue("MUNICIPIO")) != null) {
						strGroup += " Cidade/UF: " + getter.getValue("MUNICIPIO");
					}
					if (StringUtils.getEmptyAsNull(getter.getValue("UF")) != null) {
						strGroup += "/" + getter.getValue("UF");
					}
					return strGroup;
				}
			}, Arrays.asList("EMPRESAPARTICIPADA", "CNPJCPFPARTICIPADA", "MUNICIPIO", "UF"));
			
			gridParticipacao.title = "Participações";
			// The CNPJ column is dropped from the header first, so the size check below compares
			// against the reduced header.
			int posColumn = getColPosition(gridParticipacao,  "CNPJCPFPARTICIPADA");
			gridParticipacao.columns.get(0).remove(posColumn);
			for (ArrayList<String> row : gridParticipacao.rows) {
				// Only rows still longer than the header lose the cell at the same position, so
				// shorter rows keep all their cells.
				if (row.size() > gridParticipacao.columns.get(0).size()) {
					row.remove(posColumn);
				}
			}
			// Rows are shown in the reverse of the order the query returned them.
			Collections.reverse(gridParticipacao.rows);
			dataResult.data.add(gridParticipacao);
		}
		NativeSql.releaseResources(queTSERPART);
		JdbcUtils.closeResultSet(rsTSERPART);
		return dataResult;
	}
	
	private DataResult montarRelacionamentoFornecedores(JdbcWrapper jdbc, BigDecimal nuConsulta, DataResult dataResult) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		// Quantities are summed per period and sequence and ordered by sequence, so periods appear
		// in sequence order and the grand total is computed in the loop below.
		sql.appendSql("SELECT DESCRPERIODO, SUM(QUANTIDADE) AS QUANTIDADE, SEQUENCIA FROM TSERRELFORN WHERE NUCONSULTA = :NUCONSULTA GROUP BY DESCRPERIODO, SEQUENCIA ORDER BY SEQUENCIA");
		sql.setNamedParameter("NUCONSULTA", nuConsulta);
		ResultSet rs = sql.executeQuery();
		ArrayList<Map<String,Object>> rows = new ArrayList<>();
		BigDecimal qtd;
		Map<String,Object> row;
		BigDecimal totalFontesConsultas = BigDecimal.ZERO;
		while(rs.next()) {
			qtd = rs.getBigDecimal("QUANTIDADE");
			totalFontesConsultas = totalFontesConsultas.add(qtd);
			row = new HashMap<>();
			row.put("DESCRPERIODO", rs.getString("DESCRPERIODO"));
			row.put("QUANTIDADE", qtd);
			rows.add(row);
		}
		rs.close();
		String[] columns= null, groupColumns = null;
		// The total row is appended only when at least one period was read, and always last, for
		// example periods of 3 and 5 give a "FONTES CONSULTADAS" row of 8.
		if(!rows.isEmpty()) {
			try {
			row = new HashMap<>();
			row.put("DESCRPERIODO", "FONTES CONSULTADAS");
			row.put("QUANTIDADE", totalFontesConsultas);
			rows.add(row);
			columns = new String[]{"DESCRPERIODO", "QUANTIDADE"};
			groupColumns = new String[]{"DESCRPERIODO"};
			Grid gridRelForn = buildGridTable(rows, "RelacionamentoFornecedor", columns, Arrays.asList(groupColumns), true);
			gridRelForn.classNames = "fixed";
			gridRelForn.title= "Relacionamento com os fornecedores";
			dataResult.data.add(gridRelForn);
			} catch(Exception ex) {
				
			} 
		}
		return dataResult;
	}
}
