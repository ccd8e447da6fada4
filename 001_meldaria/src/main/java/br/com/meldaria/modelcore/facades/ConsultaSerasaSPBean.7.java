package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.serasa.ProcessadorSerasa;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.io.IOException;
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
import javax.ejb.SessionBean;

public class ConsultaSerasaSPBean implements SessionBean {
	private static SimpleDateFormat DDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");
	private static SimpleDateFormat DDMMYYYY_HHMMSS = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private static final List<String> LIST_FIELD_NOT_FORMAT_TO_NUMBER;
	private static final List<String> COLUNMS_FOOTER;
	private static final Map<String, String> FORMAT_FIELDS;

	public class Grid extends Layout {

		public ArrayList<ArrayList<Column>> columns;
		public ArrayList<ArrayList<String>> rows;
		public GridFooter footer;

		public Grid() {
			super();
			type = "GRID";
			columns = new ArrayList<ArrayList<Column>>();
			rows = new ArrayList<ArrayList<String>>();
		}
	}

	public class GridFooterField {
		public GridFooterField(String label, GridFooterReducer resolver, boolean formatNumber) {
			this.label = label;
			this.resolver = resolver;
			this.formatNumber = formatNumber;
		}

		public String label;
		public transient GridFooterReducer resolver;
		public transient boolean formatNumber;

	}

	public class Form extends Layout {

		public ArrayList<Field> fields;

		public Form() {
			super();
			type = "FORM";
			fields = new ArrayList<Field>();
		}
	}

	public class GroupedForm extends Layout {

		public ArrayList<Group> groups;

		public GroupedForm() {
			super();
			type = "GROUPEDFORM";
		}
	}

	public class Group {
		public String name;
		public ArrayList<Field> fields;

		public Group(String name) {
			this.name = name;
			this.fields = new ArrayList<Field>();
		}
	}

	public class Field {
		private String value;
		private String label;
		private int columns;
		private int order;
		private String group;

		public Field(String label, String value, int columns, int order, String group) {
			super();
			this.label = label;
			this.value = value;
			this.columns = columns;
			this.order = order;
			this.group = group;
		}
	}

	public class Column {

		public String label;
		public String nome;
		public int colspan;
		public int sqlType;
		public transient String userType;
		public transient boolean isOption;
		public transient String table;
		public boolean visible = true;
		public String align;

		public Column() {

		}

		public Column(String nome) {
			this.nome = nome;
		}

		public Column(String nome, String label) {
			this.label = label;
			this.nome = nome;
		}
	}

	public interface LineGroupBuilder {

		public String getLineGroup(ValueGetter line);

	}

	public interface ValueGetter {

		public String getValue(String campo);

	}

	/**
	 * Converte linearmente o valor do intervalo de entrada para o intervalo de saida.
	 */
	private int mapValues(int value, int in_min, int in_max, int out_min, int out_max) {
		// Integer arithmetic truncates: value 5 from 0..10 into 0..100 gives 50, and value 3 from
		// 0..7 into 0..10 gives 4, not 4.28. If in_min equals in_max, this throws
		// ArithmeticException.
		return (value - in_min) * (out_max - out_min) / (in_max - in_min) + out_min;
	}

	private Grid buildGrid(final ResultSet rset, String entity, Map<String, Integer> mapColspan,
			List<String> colunsGroup) throws Exception {
		return buildGrid(null, rset, entity, mapColspan, colunsGroup, null, null);
	}

	/**
	 * The rows are read with do/while, so rset must already be on its first row (the caller has
	 * called next() and got true). colunsGroup must not be null. grid may be null, and a new one
	 * is then created.
	 */
	private Grid buildGrid(Grid grid, final ResultSet rset, String entity, Map<String, Integer> mapColspan,
			List<String> colunsGroup, LineGroupBuilder lineGroupBuilder, List<String> includeInvisible)
			throws Exception {

		if (grid == null)
			grid = new Grid();

		final ArrayList<Column> colunas = new ArrayList<Column>();
		final ArrayList<Column> colunasWithFooter = new ArrayList<Column>();
		final ArrayList<Column> colunasGroup = new ArrayList<Column>();
		final Map<String, Integer> colunasIndex = new HashMap<String, Integer>();

		List<FieldMetadata> lFm = DataDictionaryUtils.getFieldsMetadata(entity);
		Collections.sort(lFm, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				FieldMetadata fm1 = (FieldMetadata) o1;
				FieldMetadata fm2 = (FieldMetadata) o2;
				if (fm1.getOrder() > fm2.getOrder()) {
					return 1;
				} else if (fm1.getOrder() < fm2.getOrder()) {
					return -1;
				} else {
					return 0;
				}
			}

		});

		for (FieldMetadata fm : lFm) {

			// Hidden fields are skipped unless they are named in includeInvisible.
			if (!fm.isVisible() && (includeInvisible == null || !includeInvisible.contains(fm.getName())))
				continue;

			Column column = new Column();
			column.label = fm.getDescription();
			column.nome = fm.getName();
			column.sqlType = fm.getEntityType();
			column.userType = fm.getUserType();
			column.isOption = !fm.getOptions().isEmpty();
			column.table = fm.getTableName();
			column.visible = fm.isVisible();

			if (mapColspan != null && mapColspan.containsKey(fm.getName()))
				column.colspan = mapColspan.get(fm.getName());

			if (colunsGroup.contains(fm.getName())) {
				colunasGroup.add(column);
			} else {
				// Footer-only columns are not shown in rows, but they stay in colunasWithFooter so
				// the footer reducers still see them for each row.
				if (!COLUNMS_FOOTER.contains(fm.getName())) {
					colunas.add(column);
					// The index covers only the shown non-group columns. ValueGetter.getValue for
					// any other name fails on unboxing a null index.
					colunasIndex.put(column.nome, colunas.size() - 1);
				}
				colunasWithFooter.add(column);
			}
		}

		grid.columns.add(colunas);

		if (!colunasGroup.isEmpty())
			grid.columns.add(colunasGroup);

		ArrayList<ArrayList<String>> linhas = new ArrayList<ArrayList<String>>();
		ResultSetMetaData rsMD = rset.getMetaData();
		// This is a do/while because the cursor is already on the first row. A while loop would
		// skip that row.
		do {
			ArrayList<String> linha = new ArrayList<String>();
			for (Column column : colunasWithFooter) {

				boolean formatNumber = true;
				if (LIST_FIELD_NOT_FORMAT_TO_NUMBER.contains(column.nome)) {
					formatNumber = false;
				}

				if (!COLUNMS_FOOTER.contains(column.nome)) {
					if (column.isOption) {
						linha.add(DataDictionaryUtils
								.getFieldOptionPorValor(column.table, column.nome, rset.getString(column.nome))
								.getDescription());
					} else {
						Object valor = convertToPrimitiveType(rset, rsMD, rset.findColumn(column.nome), column.nome);
						linha.add(formatField(valor, column.sqlType, column.userType, 0, formatNumber));
					}
				}

				// Footer reducers run once per column per row, before the row is stored. They read
				// the raw ResultSet, not the formatted text.
				if (grid.footer != null) {
					final GridFooterField footerField = grid.footer.fields.get(column.nome);
					if (footerField != null) {
						footerField.resolver.reduce(column.nome, footerField, rset);
					}
				}
			}
			linhas.add(linha);
		} while (rset.next());

		if (lineGroupBuilder != null) {
			Map<String, ArrayList<ArrayList<String>>> groups = new HashMap<String, ArrayList<ArrayList<String>>>();
			for (final ArrayList<String> linha : linhas) {
				String groupValue = lineGroupBuilder.getLineGroup(new ValueGetter() {

					@Override
					public String getValue(String campo) {
						return linha.get(colunasIndex.get(campo));
					}

				});
				ArrayList<ArrayList<String>> group = groups.get(groupValue);
				if (group == null) {
					groups.put(groupValue, group = new ArrayList<ArrayList<String>>());
				}

				group.add(linha);
			}

			linhas = new ArrayList<ArrayList<String>>();

			// groups is a HashMap, so group order is not stable. Each group's rows are followed by
			// a one-cell line holding the group key.
			for (Map.Entry<String, ArrayList<ArrayList<String>>> group : groups.entrySet()) {
				linhas.addAll(group.getValue());
				ArrayList<String> groupLine = new ArrayList<String>();
				groupLine.add(group.getKey());
				linhas.add(groupLine);
			}
		}

		grid.rows.addAll(linhas);

		if (grid.footer != null) {
			// Footer values are taken only after every row has been reduced.
			for (Map.Entry<String, GridFooterField> footerFieldEntry : grid.footer.fields.entrySet()) {
				grid.footer.values.put(footerFieldEntry.getKey(), footerFieldEntry.getValue().resolver.getValue());
			}
		}

		return grid;
	}

	/**
	 * A precision of 0 means 2. value must match fieldType: 0 is a date (with time when userType
	 * is "H"), 2 is a BigDecimal, 4 is a char[], and anything else is cast to String. A mismatch
	 * throws ClassCastException.
	 */
	private String formatField(final Object value, int fieldType, String userType, int precisao,
			boolean isFormatNumber) {
		if (value == null) {
			return "";
		}
		if (precisao == 0) {
			precisao = 2;
		}

		String ret = null;
		switch (fieldType) {
		case 0:
			if ("H".equals(userType)) {
				ret = DDMMYYYY_HHMMSS.format(value);
			} else {
				ret = DDMMYYYY.format(value);
			}
			break;
		case 2:
			if (isFormatNumber) {
				ret = BigDecimalUtil.formatCurrency((BigDecimal) value, precisao).toString();
			} else {
				ret = ((BigDecimal) value).toString();
			}
			break;
		case 4:
			ret = new String((char[]) value);
			break;
		default:
			ret = (String) value;
		}

		return ret;
	}

	/**
	 * Each group column adds one header line to grid.columns, in the order of columns. Part i of
	 * the group hash goes to header line i. Group values must not contain ':', or the split gives
	 * more parts than there are header lines. With flat set, all vos go into one row; otherwise
	 * each vo gets its own row.
	 */
	private Grid buildGridTable(Collection<Map<String, Object>> vos, String entity, String[] columns,
			List<String> groups, boolean flat) throws Exception {
		Grid grid = new Grid();

		ArrayList<Column> colunas = new ArrayList<Column>();
		ArrayList<Column> colunasAgrupamento = new ArrayList<Column>();

		for (String colName : columns) {
			FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entity, colName);
			Column column = new Column(colName);
			column.sqlType = fm.getEntityType();
			column.label = fm.getDescription();
			column.userType = fm.getUserType();

			if (groups.contains(column.nome)) {
				colunasAgrupamento.add(column);
				grid.columns.add(new ArrayList<Column>());
			} else {
				colunas.add(column);
			}
		}

		Map<String, Map<String, Object>> groupData = new LinkedHashMap<String, Map<String, Object>>();
		for (Map<String, Object> vo : vos) {

			String groupHash = getGroupHash(vo, colunasAgrupamento);
			if (groupData.containsKey(groupHash)) {
				// Each combination of group values may appear only once. With no group columns
				// every hash is "", so more than one vo throws.
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03519",
						new IllegalArgumentException(
								"Foram encontradas mais de uma linha com o agrupamento: " + groupHash));
			}

			groupData.put(groupHash, vo);
		}

		ArrayList<String> linha = null;
		if (flat) {
			linha = new ArrayList<String>();
		}

		for (Map.Entry<String, Map<String, Object>> entry : groupData.entrySet()) {
			String groupHash = entry.getKey();
			String[] colsValues = groupHash.split(":");

			for (int i = 0; i < colsValues.length; i++) {
				String colValue = colsValues[i];

				ArrayList<Column> colLine = grid.columns.get(i);
				// Each entry gets its own column on the last header line. On the upper lines, an
				// equal value found anywhere on that line is widened. For example, "A:X" then
				// "A:Y" gives A with colspan 2 above X and Y.
				if (i == colsValues.length - 1) {
					Column col = new Column(colValue);
					col.label = colValue;
					col.sqlType = 2;
					colLine.add(col);
				} else {
					Column col = getColumn(colLine, colValue);
					if (col == null) {
						col = new Column(colValue);
						col.colspan = 1;
						col.label = colValue;
						col.sqlType = 2;
						colLine.add(col);
					} else {
						col.colspan++;
					}
				}
			}

			Map<String, Object> vo = entry.getValue();
			if (!flat) {
				linha = new ArrayList<String>();
			}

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

	/**
	 * This returns the first column whose nome equals colName, or null.
	 */
	public Column getColumn(ArrayList<Column> columns, String colName) {
		for (int i = 0; i < columns.size(); i++) {
			Column col = columns.get(i);
			if (col.nome.equals(colName)) {
				return col;
			}
		}

		return null;
	}

	public String getValueAsString(Map<String, Object> vo, Column col) throws Exception {
		return EntityDAO.getFieldAsString(vo.get(col.nome), col.sqlType, col.userType);
	}

	/**
	 * Values are joined with ':' in the order of groupColumns, for example "A:X".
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

	/**
	 * Groups keep the order in which they are first met in the sorted form fields. Fields with no
	 * UIGroupName fall into a single group named null.
	 */
	private GroupedForm buildGroupedForm(ResultSet rSet, String title, String entityName,
			Map<String, Integer> mapFields, Collection<String> fields) throws Exception {
		Form fm = buildForm(rSet, title, entityName, mapFields, fields);
		Map<String, Group> groupsMap = new HashMap<String, Group>();
		ArrayList<Group> groups = new ArrayList<Group>();

		for (Field field : fm.fields) {
			String groupName = field.group;
			Group group = groupsMap.get(groupName);
			if (group == null) {
				groupsMap.put(groupName, group = new Group(groupName));
				groups.add(group);
			}
			group.fields.add(field);
		}

		GroupedForm gForm = new GroupedForm();
		gForm.groups = groups;
		return gForm;
	}

	/**
	 * This reads only the row rSet is currently on. A column label "ENT.FIELD" reads metadata from
	 * entity ENT, and fields filters by the bare field name. mapFields must not be null. A width
	 * that is missing or 0 becomes 1.
	 */
	private Form buildForm(final ResultSet rSet, String title, String entityName, Map<String, Integer> mapFields,
			Collection<String> fields) throws Exception {

		Form form = new Form();
		form.title = title;

		ResultSetMetaData rsMD = rSet.getMetaData();

		for (int i = 1; i <= rsMD.getColumnCount(); i++) {

			String entidade = entityName;

			String fieldName = rsMD.getColumnLabel(i);
			String fieldNameOrig = fieldName;

			if (fieldName.contains(".")) {
				String[] parts = fieldName.split("\\.");
				entidade = parts[0];
				fieldName = parts[1];
			}

			if (fields != null && !fields.contains(fieldName))
				continue;

			FieldMetadata fm = DataDictionaryUtils.getFieldMetadata(entidade, fieldName);
			
			if(!fm.isVisible()) continue;

			Integer columns = mapFields.get(fm.getName());
			if (columns == null || columns == 0) {
				columns = 1;
			}

			boolean formatNumber = true;
			if (LIST_FIELD_NOT_FORMAT_TO_NUMBER.contains(fm.getName())) {
				formatNumber = false;
			}

			String value = null;
			FieldOption fo = null;
			// A value that matches a field option is shown by its description. Otherwise the raw
			// value is formatted.
			if (rSet.getObject(fieldNameOrig) != null) {
				fo = DataDictionaryUtils.getFieldOptionPorValor(fm.getTableName(), fm.getName(),
						rSet.getObject(fieldNameOrig).toString());
			}

			if (fo != null) {
				value = fo.getDescription();
			} else {
				Object valor = convertToPrimitiveType(rSet, rsMD, i, fieldNameOrig);
				value = formatField(valor, fm.getEntityType(), fm.getUserType(), 0, formatNumber);
			}

			// Fields whose text is null or empty are left out of the form.
			if (StringUtils.getEmptyAsNull(value) != null) {
				if (FORMAT_FIELDS.containsKey(fieldName)) {
					String typeFormat = FORMAT_FIELDS.get(fieldName);
					if ("cpfcnpj".equals(typeFormat)) {
						value = StringUtils.formataCgcCpf(value);
					}
				}
				Field fiels = new Field(fm.getDescription(), value, columns, fm.getOrder(),
						StringUtils.getEmptyAsNull(fm.getProperty("UIGroupName")));
				form.fields.add(fiels);
			}
		}

		// Fields are ordered by their data dictionary order, ascending.
		Collections.sort(form.fields, new Comparator<Field>() {
			@Override
			public int compare(Field o1, Field o2) {
				return o1.order - o2.order;
			}
		});

		return form;
	}

	/**
	 * The SQL type is read by index and the value by name. Numeric types become BigDecimal, DATE
	 * and TIMESTAMP become Timestamp, and everything else becomes String. This matches the types
	 * formatField casts to.
	 */
	private Object convertToPrimitiveType(final ResultSet rSet, final ResultSetMetaData rsMD, int i,
			String fieldNameOrig) throws SQLException {
		Object valor = null;

		switch (rsMD.getColumnType(i)) {
		case Types.BIGINT:
		case Types.DECIMAL:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.INTEGER:
		case Types.NUMERIC:
		case Types.REAL:
		case Types.SMALLINT:
			valor = rSet.getBigDecimal(fieldNameOrig);
			break;
		case Types.TIMESTAMP:
		case Types.DATE:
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
 * The Serasa query runs before anything is stored. The processor then stores the result and
 * returns its NUCONSULTA.
 */
private BigDecimal novaConsulta(JdbcWrapper jdbc, EntityFacade dwfEntityFacade,
			String cpfCnpj, String produtoSerasa, BigDecimal codParc, BigDecimal codPap, BigDecimal codUsuLogado)
			throws MGEModelException, Exception, IOException {
		String queryUrl = buildParametersUrl(dwfEntityFacade, codUsuLogado, cpfCnpj, produtoSerasa);
		Map<String, String> retornoSerasa = consultaUrlSerasa(queryUrl);
		ProcessadorSerasa processor = new ProcessadorSerasa();
		BigDecimal nuConsulta = processor.processar(jdbc, dwfEntityFacade, retornoSerasa, produtoSerasa, cpfCnpj, codParc,
				codPap);
		return nuConsulta;
	}

	/**
	 * The filter used is CODPARC if present, otherwise CODPAP, otherwise the document. Only the
	 * highest NUCONSULTA for that key is considered. If it has expired (DTLIMITE before today),
	 * the result is null even when an older one is still valid.
	 */
	private BigDecimal getUltConsulta(JdbcWrapper jdbc, String cpfCnpj, BigDecimal codParc, BigDecimal codProspect)
			throws Exception {
		BigDecimal nuConsulta = null;

		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT NUCONSULTA");
			sql.appendSql("  FROM TSERACS");
			sql.appendSql(" WHERE ");
			
			// The same named parameter serves both the outer filter and the subquery, so it is
			// bound only once, below.
			if (codParc != null) {
				sql.appendSql("CODPARC =:CODPARC");
				
			} else if (codProspect != null) {
				sql.appendSql("CODPAP =:CODPAP");
				
			} else {
				sql.appendSql("DOCUMENTO =:CPFCNPJ");
				
			}

			sql.appendSql(" AND NUCONSULTA = ");
			sql.appendSql("(SELECT MAX (NUCONSULTA) AS CONSULTA ");
			sql.appendSql("   FROM TSERACS ");
			sql.appendSql(" WHERE ");
			
			if (codParc != null) {
				sql.appendSql("CODPARC =:CODPARC");
				sql.setNamedParameter("CODPARC", codParc);
				
			} else if (codProspect != null) {		
				sql.appendSql("CODPAP =:CODPAP");
				sql.setNamedParameter("CODPAP", codProspect);
				
			} else {
				sql.appendSql("DOCUMENTO =:CPFCNPJ");
				sql.setNamedParameter("CPFCNPJ", cpfCnpj);
				
			}

			sql.appendSql(" )");

			sql.appendSql(" AND DTLIMITE >= onlydate(dbDate())");
			rs = sql.executeQuery();
			if (rs.next()) {
				nuConsulta = rs.getBigDecimal("NUCONSULTA");
			}
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03520", new Exception(e));
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
		}

		return nuConsulta;
	}
}
