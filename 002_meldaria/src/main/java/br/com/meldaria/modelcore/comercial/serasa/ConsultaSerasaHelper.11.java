package br.com.meldaria.modelcore.comercial.serasa;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.serasa.dto.Column;
import br.com.meldaria.modelcore.comercial.serasa.dto.Custom;
import br.com.meldaria.modelcore.comercial.serasa.dto.DataResult;
import br.com.meldaria.modelcore.comercial.serasa.dto.FieldCustom;
import br.com.meldaria.modelcore.comercial.serasa.dto.Grid;
import br.com.meldaria.modelcore.comercial.serasa.dto.GridFooter;
import br.com.meldaria.modelcore.comercial.serasa.dto.GridFooterField;
import br.com.meldaria.modelcore.comercial.serasa.dto.LineGroupBuilder;
import br.com.meldaria.modelcore.comercial.serasa.dto.ValueFooterReducer;
import br.com.meldaria.modelcore.comercial.serasa.dto.ValueGetter;
import br.com.meldaria.modelcore.comercial.serasa.resources.LoadSql;
import br.com.meldaria.modelcore.comercial.serasa.util.SerasaUtils;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import meldaria.crypt.Base64;

public class ConsultaSerasaHelper {

	private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");
	private static SimpleDateFormat DDMMYYYY_HHMMSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	private DataResult montarProtestos(JdbcWrapper jdbc, final BigDecimal nuConsulta, DataResult dataResult) throws Exception {
		final String cnpj = this.buscaCnpjConsultado(jdbc, nuConsulta);

		NativeSql queTSERPROT = new NativeSql(jdbc);
		queTSERPROT.loadSql(LoadSql.class, "queTSERPROT.sql");
		queTSERPROT.setNamedParameter("NUCONSULTA", nuConsulta);
		queTSERPROT.setNamedParameter("CNPJ", cnpj);
		queTSERPROT.setReuseStatements(true);
		ResultSet rsTSERPROT = queTSERPROT.executeQuery();

		// A Protestos grid is added only when at least one row exists, which satisfies buildGrid's
		// positioned-cursor precondition.
		if (rsTSERPROT.next()) {
			Grid gridProtesto = new Grid();
			gridProtesto.classNames = "fixed";
			gridProtesto.title = "Protestos";
			gridProtesto.footer = new GridFooter();
			gridProtesto.footer.getFields().put("QTDPROTESTO", new GridFooterField("Total de ocorrências", new ValueFooterReducer(), false));
			gridProtesto.footer.getFields().put("VALORTOTAL", new GridFooterField("Total das dívidas", new ValueFooterReducer(), true));

			dataResult.data.add(buildGrid(gridProtesto, rsTSERPROT, "Protestos", SerasaUtils.getColumnsColspan(), SerasaUtils.getListColumnGroup(), null, null));
		}

		NativeSql.releaseResources(queTSERPROT);
		JdbcUtils.closeResultSet(rsTSERPROT);

		return dataResult;
	}

	/**
	 * Linear rescale using integer division. mapValues(5, 0, 10, 0, 100) = 50, and mapValues(1, 0,
	 * 3, 0, 10) = 3 because 10/3 is truncated. in_min equal to in_max throws ArithmeticException.
	 */
	private int mapValues(int value, int in_min, int in_max, int out_min, int out_max) {
		return (value - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
	}

	/**
	 * Monta uma tabela (Grid) de acordo com o resultado de uma query (ResultSet).
	 * 
	 * @param rset
	 *            Resultado de uma query.
	 * @param entity
	 *            Entidade da tabela a ser utilizada para determinar o data type.
	 * @param mapColspan
	 *            Mapa de colspan que será utilizado na primeira linha.
	 * @param colunsGroup
	 *            Colunas que serão agrupadas.
	 * @return Grid construído pelo ResultSet.
	 * @throws Exception
	 */
	public Grid buildGrid(ResultSet rset, String entity, Map<String, Integer> mapColspan, List<String> colunsGroup) throws Exception {
		// Same precondition as the full overload: rset must already be on a row and colunsGroup
		// must be non-null.
		return buildGrid(null, rset, entity, mapColspan, colunsGroup, null, null);
	}

	private Grid buildGrid(Grid grid, ResultSet rset, String entity, Map<String, Integer> mapColspan, List<String> colunsGroup, LineGroupBuilder lineGroupBuilder,
			List<String> includeInvisible) throws Exception {
		return buildGrid(grid, rset, entity, mapColspan, colunsGroup, lineGroupBuilder, includeInvisible, null);
	}

	/*
	 * Monta um Grid a partir de um ResultSet.
	 */
	private Grid buildGrid(Grid grid, ResultSet rset, String entity, Map<String, Integer> mapColspan, List<String> colunsGroup, LineGroupBuilder lineGroupBuilder,
			List<String> includeInvisible, List<String> removeVisible) throws Exception {
		if (grid == null) grid = new Grid();
		ArrayList<Column> colunas = new ArrayList<Column>();
		ArrayList<Column> colunasWithFooter = new ArrayList<Column>();
		ArrayList<Column> colunasGroup = new ArrayList<Column>();
		final Map<String, Integer> colunasIndex = new HashMap<>();
		List<FieldMetadata> lFm = DataDictionaryUtils.getFieldsMetadata(entity);
		// Columns follow the metadata order. Collections.sort is stable, so fields with equal
		// order keep their original relative position.
		Collections.sort(lFm, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				FieldMetadata fm1 = (FieldMetadata) o1;
				FieldMetadata fm2 = (FieldMetadata) o2;

				if (fm1.getOrder() > fm2.getOrder()) { return 1; }
				if (fm1.getOrder() < fm2.getOrder()) { return -1; }
				return 0;
			}
		});
		for (FieldMetadata fm : lFm) {
			if (!fm.isVisible() && (includeInvisible == null || !includeInvisible.contains(fm.getName()))) {
				continue;
			}

			Boolean isRemoveVisible = false;

			if (fm.isVisible() && removeVisible != null && removeVisible.contains(fm.getName())) {
				isRemoveVisible = true;
			}

			Column column = new Column();
			column.label = fm.getDescription();
			column.nome = fm.getName();
			column.sqlType = fm.getEntityType();
			column.userType = fm.getUserType();
			column.isOption = !fm.getOptions().isEmpty();
			column.table = fm.getTableName();
			column.visible = fm.isVisible();

			if (mapColspan != null && mapColspan.containsKey(fm.getName())) {
				column.colspan = mapColspan.get(fm.getName());
			}

			// Group columns go only into the second header row and never into colunasWithFooter,
			// so no cell is written for them in data rows.
			if (colunsGroup.contains(fm.getName())) {

				if (!isRemoveVisible) {
					colunasGroup.add(column);
				}
				continue;

			} else {
				// Footer columns stay out of the visible header but still reach colunasWithFooter,
				// so their values feed the footer reducers without becoming cells.
				if (!SerasaUtils.getColunmsFooter().contains(fm.getName())) {

					if (!isRemoveVisible) {

						colunas.add(column);
						// Records the column's position within colunas, which the lineGroupBuilder
						// getter uses to pick a cell from a row.
						colunasIndex.put(column.nome, colunas.size() - 1);
					}

				}
			}
			colunasWithFooter.add(column);
		}
		grid.columns.add(colunas);
		if (!colunasGroup.isEmpty()) grid.columns.add(colunasGroup);

		ArrayList<ArrayList<String>> linhas = new ArrayList<ArrayList<String>>();
		ResultSetMetaData rsMD = rset.getMetaData();
		// This is a do-while so that the row the caller already moved to with next() is the first
		// one emitted.
		do {
			ArrayList<String> linha = new ArrayList<String>();
			for (Column column : colunasWithFooter) {
				boolean formatNumber = true;

				if (SerasaUtils.getListFieldNotFormatToNumber().contains(column.nome)) {
					formatNumber = false;
				}

				if (!SerasaUtils.getColunmsFooter().contains(column.nome)) {
					if (column.isOption) {
						linha.add(DataDictionaryUtils.getFieldOptionPorValor(column.table, column.nome, rset.getString(column.nome)).getDescription());
					} else {

						Object valor = convertToPrimitiveType(rset, rsMD, rset.findColumn(column.nome), column.nome);

						// CPFCNPJ must be read as a String by convertToPrimitiveType; a numeric
						// SQL type would make this cast fail.
						if ("CPFCNPJ".equals(column.nome)) {
							valor = StringUtils.formataCgcCpf((String) valor);
						}

						linha.add(SerasaUtils.formatField(valor, column.sqlType, column.userType, 0, formatNumber));
					}
				}
				if (grid.footer != null) {
					GridFooterField footerField = grid.footer.getFields().get(column.nome);
					if (footerField != null) {
						footerField.resolver.reduce(column.nome, footerField, rset);
					}
				}
			}
			linhas.add(linha);
		} while (rset.next());
		if (lineGroupBuilder != null) {
			// HashMap gives no fixed group order. Each group's rows are followed by a single-cell
			// line holding the group key.
			Map<String, ArrayList<ArrayList<String>>> groups = new HashMap<String, ArrayList<ArrayList<String>>>();
			for (final ArrayList<String> linha : linhas) {
				String groupValue = lineGroupBuilder.getLineGroup(new ValueGetter() {

					@Override
					public String getValue(String fieldName) {
						// fieldName must be a key of colunasIndex; otherwise get returns null and
						// unboxing it throws NullPointerException.
						return linha.get(colunasIndex.get(fieldName));
					}
				});
				ArrayList<ArrayList<String>> group = groups.get(groupValue);
				if (group == null) groups.put(groupValue, group = new ArrayList<ArrayList<String>>());
				group.add(linha);
			}
			linhas = new ArrayList<ArrayList<String>>();
			for (Map.Entry<String, ArrayList<ArrayList<String>>> group : groups.entrySet()) {
				linhas.addAll(group.getValue());
				ArrayList<String> groupLine = new ArrayList<String>();
				groupLine.add(group.getKey());
				linhas.add(groupLine);
			}
		}
		grid.rows.addAll(linhas);
		// Footer values are read only after every row has been passed to its reducer.
		if (grid.footer != null) {
			for (Map.Entry<String, GridFooterField> footerFieldEntry : grid.footer.getFields().entrySet()) {
				grid.footer.getValues().put(footerFieldEntry.getKey(), footerFieldEntry.getValue().resolver.getValue());
			}
		}
		return grid;
	}

	/**
	 * @param vos
	 *            Colelction ordenada de VO's.
	 * @param entity
	 *            Entity dos VOs.
	 * @param columns
	 *            Nome dos campos dos VOs que serão usados como colunas. A ordem deve ser a mesma dos VOs.
	 * @param groups
	 *            Nome das colunas que contém os valores de agrupamento.
	 * @param flat
	 *            Caso true reúne todos os grupos em uma única linha.
	 * @return Grid conforme os VOs passados.
	 * @throws Exception
	 */
	private Grid buildGridTable(Collection<Map<String, Object>> vos, String entity, String[] columns, List<String> groups, boolean flat) throws Exception {
		Grid grid = new Grid();
		ArrayList<Column> colunas = new ArrayList<Column>();
		ArrayList<Column> colunasAgrupamento = new ArrayList<Column>();

		// Cria as colunas que recebem valores dos VOs
		// Cria as colunas que agrupam linhas
		for (String colName : columns) {
			FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entity, colName);
			Column column = new Column(colName);
			column.sqlType = fm.getEntityType();
			column.label = fm.getDescription();
			column.userType = fm.getUserType();

			if (groups.contains(column.nome)) {
				colunasAgrupamento.add(column);
				// One header row per group column, so grid.columns.get(i) below lines up with the
				// i-th group value.
				grid.columns.add(new ArrayList<Column>());
			} else {
				colunas.add(column);
			}
		}

		// Associa os grupos com seus dados
		Map<String, Map<String, Object>> groupData = new LinkedHashMap<String, Map<String, Object>>();
		for (Map<String, Object> vo : vos) {
			String groupHash = getGroupHash(vo, colunasAgrupamento);
			// Each combination of group values may appear only once; a repeated key is registered
			// as CORE_E03519 and thrown.
			if (groupData.containsKey(groupHash)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03519", new IllegalArgumentException("Foram encontradas mais de uma linha com o agrupamento: " + groupHash));
			}
			groupData.put(groupHash, vo);
		}

		ArrayList<String> linha = null;
		// With flat, one row is shared by every group and holds all their values in group order.
		if (flat) {
			linha = new ArrayList<String>();
		}
		// Cria a tabela exibindo os agrupamentos com seus dados
		for (Map.Entry<String, Map<String, Object>> entry : groupData.entrySet()) {
			String groupHash = entry.getKey();
			// Group values must not contain ':'; otherwise split yields more parts than header
			// rows. split also drops trailing empty parts.
			String[] colsValues = groupHash.split(":");

			// Cria as colunas com os valores dos agrupamentos
			for (int i = 0; i < colsValues.length; i++) {
				String colValue = colsValues[i];
				ArrayList<Column> colLine = grid.columns.get(i);
				// Da coluna maior para a menor
				// Se for a última coluna sempre adiciona uma nova coluna
				if (i == colsValues.length - 1) {
					Column col = new Column(colValue);
					col.label = colValue;
					col.sqlType = 2;
					colLine.add(col);
					// Se não for a última, verifica se já existe uma coluna com o valor e incrementa o colspan
				} else {
					// Verifica se a coluna já existe
					Column col = getColumn(colLine, colValue);
					// Caso não exista adiciona
					if (col == null) {
						col = new Column(colValue);
						col.colspan = 1;
						col.label = colValue;
						col.sqlType = 2;
						colLine.add(col);
						// Caso exista incrementa o colspan
					} else {
						col.colspan++;
					}
				}
			}

			Map<String, Object> vo = entry.getValue();
			if (!flat) {
				linha = new ArrayList<String>();
			}
			// Cria as linhas da tabela com os dados
			for (Column column : colunas) {
				linha.add(getValueAsString(vo, column));
			}

			if (!flat && linha != null) {
				grid.rows.add(linha);
			}
		}
		if (flat && linha != null) {
			grid.rows.add(linha);
		}
		return grid;
	}

	public Column getColumn(ArrayList<Column> columns, String colName) {
		for (int i = 0; i < columns.size(); i++) {
			Column col = columns.get(i);
			if (col.nome.equals(colName)) { return col; }
		}
		return null;
	}

	public String getValueAsString(Map<String, Object> vo, Column col) throws Exception {
		return EntityDAO.getFieldAsString(vo.get(col.nome), col.sqlType, col.userType);
	}

	/*
	 * Cria um hash de agurpamento ex: "911031:100027:925200"
	 */
	private String getGroupHash(Map<String, Object> vo, ArrayList<Column> groupColumns) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (Column col : groupColumns) {
			if (sb.length() > 0) {
				sb.append(":");
			}
			sb.append(getValueAsString(vo, col));
		}
		return sb.toString();
	}

	/*
	 * Faz a conversão do tipo do ResultSet para um Object em Java.
	 */
	private Object convertToPrimitiveType(ResultSet rSet, ResultSetMetaData rsMD, int i, String fieldNameOrig) throws SQLException {
		Object valor = null;
		// The type is read by column index but the value by name, so both must refer to the same
		// column.
		switch (rsMD.getColumnType(i)) {
			case Types.BIGINT:
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE: // Double deve ser BigDecimal, pois somente BigDecimal
				// possui
				// a escala/precisão do campo em SQL
				valor = rSet.getBigDecimal(fieldNameOrig);
				break;
			// DATE is read as a Timestamp so that any time part is kept.
			case Types.DATE: // Deve retornar timestamp para manter data/hora
			case Types.TIMESTAMP:
				valor = rSet.getTimestamp(fieldNameOrig);
				break;
			case Types.VARCHAR:
				valor = rSet.getString(fieldNameOrig);
				break;
			default:
				valor = rSet.getString(fieldNameOrig);
				break;
		}
		return valor;
	}

	/**
	 * Only the first row is read. urlenvio is present only when URLENVIO is non-null and is
	 * Base64-decoded. A SQLException is printed and yields an empty or partial map. The ResultSet
	 * is always closed.
	 */
	public Map<String, String> processaResultTSERACS(ResultSet resultTSERACS, String urlEnvio, String resposta) {

		Map<String, String> map = new HashMap<>();

		try {
			if (resultTSERACS.next()) {
				if (resultTSERACS.getString("URLENVIO") != null) {
					map.put("urlenvio", Base64.decodeToString(resultTSERACS.getString("URLENVIO")));
				}
				// RESPOSTA must be non-null, because trim is called on it directly.
				map.put("resposta", resultTSERACS.getString("RESPOSTA").trim());
			}
		} catch (SQLException e) {

			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(resultTSERACS);
		}

		return map;
	}

	public void processaRsTSERMSGCONS(ResultSet rsTSERMSGCONS, DynamicVO msgVO, String urlEnvio, String resposta, Custom customErro, DataResult dataResult,
			NativeSql queTSERMSGCONS) {

		try {
			// next() is evaluated first, so the cursor advances even when msgVO is null. Only
			// CODOPCAO RTME, RTMI or T999 produce the error block.
			if (rsTSERMSGCONS.next() && msgVO != null
					&& (("RTME".equals(msgVO.asString("CODOPCAO"))) || ("RTMI".equals(msgVO.asString("CODOPCAO"))) || ("T999".equals(msgVO.asString("CODOPCAO"))))) {
				String msgErro = msgVO.asString("MSG");

				// Reassigning the parameter does not change the caller's reference; the result
				// reaches the caller only through dataResult.
				customErro = new Custom("Mensage de Erro", "dadosErro", null, "MensagemConsultaSerasa", rsTSERMSGCONS);

				customErro.addCustomField("MSG", new FieldCustom("Mensgam Retorno "), msgErro);
				customErro.addCustomField("URLENVIO", new FieldCustom("URLENVIO"), urlEnvio);
				customErro.addCustomField("RESPOSTA", new FieldCustom("RESPOSTA"), resposta);

				dataResult.data.add(customErro);

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Query and ResultSet are released whether or not an exception occurred.
			NativeSql.releaseResources(queTSERMSGCONS);

			JdbcUtils.closeResultSet(rsTSERMSGCONS);

		}
	}

	public void processaRsTSERACS(ResultSet rsTSERACS, NativeSql queTSERACS, DataResult dataResult, Custom custom, JdbcWrapper jdbc) {
		try {
			if (rsTSERACS.next()) {
				dataResult.dataConsulta = DDMMYYYY.format(rsTSERACS.getTimestamp("DHCONSULTA"));
				dataResult.dataExpiraCons = DDMMYYYY.format(rsTSERACS.getTimestamp("DTLIMITE"));

				NativeSql queTSIUSU = new NativeSql(jdbc);
				queTSIUSU.loadSql(LoadSql.class, "queTSIUSU.sql");
				queTSIUSU.setNamedParameter("CODUSU", rsTSERACS.getBigDecimal("CODUSU"));
				queTSIUSU.setReuseStatements(true);

				ResultSet rsTSIUSU = queTSIUSU.executeQuery();
				// Stays empty when no user matches CODUSU.
				String nomeUsuario = "";
				if (rsTSIUSU.next()) {
					nomeUsuario = rsTSIUSU.getString("NOMEUSU");
				}

				// As with customErro, the caller only sees this object through dataResult.data.
				custom = new Custom("Dados da consulta", "dadosConsulta", null, "AnaliseCreditoSerasa", rsTSERACS);
				custom.addCustomField("NOMEUSU", new FieldCustom("Consultado por "), nomeUsuario);
				custom.addCustomField("DHEXPIRA", new FieldCustom("Consulta expira em "), DDMMYYYY.format(rsTSERACS.getTimestamp("DTLIMITE")));
				custom.addCustomField("DHCONSULTA", new FieldCustom("Data da consulta "), DDMMYYYY_HHMMSS.format(rsTSERACS.getTimestamp("DHCONSULTA")));
				dataResult.data.add(custom);
				NativeSql.releaseResources(queTSIUSU);
				JdbcUtils.closeResultSet(rsTSIUSU);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(queTSERACS);
			JdbcUtils.closeResultSet(rsTSERACS);

		}

	}
}
