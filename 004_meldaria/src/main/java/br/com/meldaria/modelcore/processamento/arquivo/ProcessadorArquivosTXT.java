/*
 * Reads and writes text files by a stored layout, either delimited or fixed-width. To read, a
 * layout comes from the database query queInformacoesLayout.sql (keyed by NUARC) or from a LAYOUT
 * XML element. Each record (SEQREG) becomes a RowParser registered on a FileParser, and every
 * input line is offered to that FileParser, keeping the non-null Rows. To export, exportData
 * builds a LayoutInformation from the same query and runs the layout's master query. For each
 * master row it writes every record either from that row or from the rows of the record's own
 * query. getLayoutInformation writes the layout as XML using the element and attribute names the
 * XML reader expects.
 */
package br.com.meldaria.modelcore.processamento.arquivo;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.NullParameter;
import br.com.meldaria.modelcore.fileparser.FieldDescriptor;
import br.com.meldaria.modelcore.fileparser.FileParser;
import br.com.meldaria.modelcore.fileparser.Row;
import br.com.meldaria.modelcore.fileparser.RowParser;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.BusinessException;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;

public class ProcessadorArquivosTXT {

	/**
	 * A TIPARQ of "D" marks a delimited layout; any other value, null included, is handled as
	 * fixed-width.
	 */
	private static final String DELIMITADO = "D";

	public static Collection<Row> parse(JdbcWrapper jdbc, BigDecimal nuLayout, FileItem file) throws Exception {
		Collection<Row> rows = new ArrayList<Row>();
		FileParser fp = buildFileParser(jdbc, nuLayout, null);
		if (fp != null) {
			BufferedReader reader = null;
			try {
				// No charset is given, so the upload is decoded with the platform default
				// encoding.
				reader = new BufferedReader(new InputStreamReader(file.getInputStream()));
				String line = null;
				while ((line = reader.readLine()) != null) {
					Row r = fp.parse(line);
					if (r != null) {
						rows.add(r);
					}
				}
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}
		return rows;
	}

	public static Collection<Row> parse(JdbcWrapper jdbc, BigDecimal nuLayout, String fileName) throws Exception {
		Collection<Row> rows = new ArrayList<Row>();
		FileParser fp = buildFileParser(jdbc, nuLayout, null);
		if (fp != null) {
			BufferedReader reader = null;
			try {
				if (fileName.toUpperCase().startsWith("REPO://")) {
					reader = new BufferedReader(new FileReader(SWRepositoryUtils.getFile(fileName)));
				} else {
					reader = new BufferedReader(new FileReader(new File(fileName)));
				}
				String line = null;
				while ((line = reader.readLine()) != null) {
					Row r = fp.parse(line);
					if (r != null) {
						rows.add(r);
					}
				}
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
		}
		return rows;
	}

	public static Collection<Row> parse(JdbcWrapper jdbc, BigDecimal nuLayout, StringBuffer dataSource, FileParser.RowFilter filter) throws Exception {
		FileParser fp = buildFileParser(jdbc, nuLayout, filter);
		return buildRows(fp, dataSource);
	}

	public static Collection<Row> parse(Element layoutElem, StringBuffer dataSource, FileParser.RowFilter filter) throws Exception {
		FileParser fp = buildFileParser(layoutElem, filter);
		return buildRows(fp, dataSource);
	}

	/**
	 * StringTokenizer never returns empty tokens, so blank lines are skipped. With CRLF data the
	 * "\r" stays at the end of each line handed to the parser.
	 */
	private static Collection<Row> buildRows(FileParser fp, StringBuffer dataSource) throws Exception {
		Collection<Row> rows = new ArrayList<Row>();
		if ((fp != null) && (dataSource != null)) {
			StringTokenizer tokenizer = new StringTokenizer(dataSource.toString(), "\n");
			while (tokenizer.hasMoreTokens()) {
				String line = tokenizer.nextToken();
				if (line != null) {
					Row r = fp.parse(line);
					if (r != null) {
						rows.add(r);
					}
				}
			}
		}
		return rows;
	}

	/**
	 * Opens a new RowParser each time SEQREG differs from the previous result row. The query must
	 * therefore return a record's fields together: a SEQREG that reappears after another one gets
	 * a second parser.
	 */
	private static FileParser buildFileParser(JdbcWrapper jdbc, BigDecimal nuLayout, FileParser.RowFilter filter) throws Exception {
		NativeSql query = null;
		FileParser fp = null;
		try {
			query = getQueryLayout(jdbc);
			query.removeSQLComment("ORDER_IDENTIFICADORES");
			query.setNamedParameter("NUARC", nuLayout);
			fp = new FileParser();
			fp.setRowFilter(filter);
			LinkedHashMap<String, FieldDescriptor> fields = null;
			// -1 is a sentinel so the first result row always opens a parser, as long as no record
			// uses SEQREG -1.
			int registroAtual = -1;
			ResultSet rs = null;
			try {
				rs = query.executeQuery();
				while (rs.next()) {
					int registro = rs.getInt("SEQREG");
					if (registroAtual != registro) {
						registroAtual = registro;
						// The empty map is handed to the parser before it is filled. Later puts in
						// this loop reach the parser through that shared reference until the next
						// SEQREG starts a new map.
						fields = new LinkedHashMap<String, FieldDescriptor>();
						if (DELIMITADO.equals(rs.getString("TIPARQ"))) {
							String delimitador = rs.getString("CARACTERESEP");
							fp.addParser(new DelimitadoParser(delimitador, fields));
						} else {
							fp.addParser(new LarguraFixaParser(fields));
						}
					}
					FieldDescriptor f = buildFieldDescriptor(rs);
					// Index is the 0-based position within its own record. The map is keyed by
					// name, so for fields A, B, A the third one gets index 2, replaces the first A
					// in the map and keeps A's original place in the insertion order.
					f.setIndex(fields.size());
					fields.put(f.getName(), f);
				}
			} finally {
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			NativeSql.releaseResources(query);
		}
		return fp;
	}

	private static FieldDescriptor buildFieldDescriptor(ResultSet rs) throws Exception {
		// The CAMPO column is passed as both of the first two constructor arguments.
		FieldDescriptor f = new FieldDescriptor(rs.getString("CAMPO"), rs.getString("CAMPO"), FieldDescriptor.getDataType(rs.getString("TIPOCAMPO")));
		f.setLimits(rs.getInt("INICIO"), rs.getInt("LARGURA"));
		f.setIdentifier(rs.getString("VALORIDENT"));
		f.setMask(rs.getString("MASCARA"));
		return f;
	}

	/**
	 * Same construction from XML: each REGISTRO child of REGISTROS gets one parser. TIPARQ and
	 * CARACTERESEP are read from the LAYOUT element, so every record shares the layout's type and
	 * separator. Without REGISTROS the FileParser has no RowParsers.
	 */
	private static FileParser buildFileParser(final Element layoutElem, FileParser.RowFilter filter) throws Exception {
		Element regsElem = layoutElem.getChild("REGISTROS");
		final FileParser fp = new FileParser();
		fp.setRowFilter(filter);
		if (regsElem != null) {
			XMLUtils.iterateOnChildren("REGISTRO", regsElem, new XMLUtils.ChildIterator() {
				@Override
				public void nextChild(Element regElem) throws Exception {
					final LinkedHashMap<String, FieldDescriptor> fields = new LinkedHashMap<String, FieldDescriptor>();
					if (DELIMITADO.equals(XMLUtils.getContentChildAsString(layoutElem, "TIPARQ"))) {
						String delimitador = XMLUtils.getContentChildAsString(layoutElem, "CARACTERESEP");
						fp.addParser(new DelimitadoParser(delimitador, fields));
					} else {
						fp.addParser(new LarguraFixaParser(fields));
					}
					Element camposElem = regElem.getChild("CAMPOS");
					if (camposElem != null) {
						XMLUtils.iterateOnChildren("CAMPO", camposElem, new XMLUtils.ChildIterator() {
							@Override
							public void nextChild(Element campoElem) throws Exception {
								// The element text is the field name, and the TIPO attribute
								// selects the data type.
								FieldDescriptor f = new FieldDescriptor(campoElem.getText(), campoElem.getText(),
										FieldDescriptor.getDataType(campoElem.getAttributeValue("TIPO")));
								f.setLimits(XMLUtils.getAttributeAsBigDecimalOrZero(campoElem, "INICIO").intValue(), XMLUtils.getAttributeAsBigDecimalOrZero(campoElem, "LARGURA").intValue());
								f.setIdentifier(XMLUtils.getAttributeAsString(campoElem, "VALORIDENT"));
								f.setMask(XMLUtils.getAttributeAsString(campoElem, "MASCARA"));
								f.setIndex(fields.size());
								fields.put(f.getName(), f);
							}
						});
					}
				}
			});
		}
		return fp;
	}

	/**
	 * Parses one line split by a separator string into the fields of one record.
	 */
	private static class DelimitadoParser implements RowParser {
		private String delimitador;
		private LinkedHashMap<String, FieldDescriptor> campos;

		private DelimitadoParser(String delimitador, LinkedHashMap<String, FieldDescriptor> campos) {
			this.delimitador = delimitador;
			this.campos = campos;
		}

		@Override
		public Row parse(String source) {
			// A line that is empty, or holds only separators (such as ";;;" with ";"), yields no
			// Row. A null delimitador makes String.replace throw NullPointerException.
			if (StringUtils.isEmpty(source.replace(delimitador, ""))) {
				return null;
			}
			Row r = new Row(source, delimitador, campos);
			// Returning null tells the caller the line does not belong to this record.
			if (!r.matches())
				return null;
			return r;
		}
	}

	/**
	 * Parses one line by the fixed positions and widths of one record's fields.
	 */
	private static class LarguraFixaParser implements RowParser {
		private LinkedHashMap<String, FieldDescriptor> campos;

		private LarguraFixaParser(LinkedHashMap<String, FieldDescriptor> campos) {
			this.campos = campos;
		}

		@Override
		public Row parse(String source) {
			Row r = new Row(source, campos);
			if (!r.matches())
				return null;
			return r;
		}
	}

	/**
	 * Returns null when the layout query yields no rows.
	 */
	public static Element getLayoutInformation(JdbcWrapper jdbc, BigDecimal nuLayout) throws Exception {
		LayoutInformation li = LayoutInformation.buildLayoutInformation(jdbc, nuLayout);
		return li == null ? null : li.buildElement();
	}

	/**
	 * The SQL is loaded from a resource next to this class. Each call makes a new NativeSql that
	 * the caller must release.
	 */
	private static NativeSql getQueryLayout(JdbcWrapper jdbc) throws Exception {
		NativeSql query = null;
		query = new NativeSql(jdbc);
		query.loadSql(ProcessadorArquivosTXT.class, "queInformacoesLayout.sql");
		return query;
	}

	/**
	 * Validates the layout, then streams the export to out. Extra data-source connections and
	 * cached record queries are closed or released in the finally block; the default connection is
	 * left open.
	 */
	@SuppressWarnings({ "rawtypes" })
	public static void exportData(OutputStream out, JdbcWrapper defaultJdbc, BigDecimal nuLayout, Map<String, Object> params) throws Exception {


		// Null means the layout query returned no rows.
		LayoutInformation li = LayoutInformation.buildLayoutInformation(defaultJdbc, nuLayout);

		if (li == null) {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01179", new BusinessException("O layout \"" + nuLayout + "\" parece estar incompleto. Verifique se existem linhas com colunas."));
		} else if (li.masterQuery == null) {
			throw (BusinessException) SKError.registry(TSLevel.ERROR, "CORE_E01180", new BusinessException("O layout \"" + nuLayout + "\" não permite exportação, pois a query de exportação não foi definida."));
		}

		// One wrapper per non-default data source name, opened on first use and closed in the
		// finally block.
		Map<String, JdbcWrapper> connectionsByDS = new HashMap<String, JdbcWrapper>();


		// Record queries are cached by rowId and reused for every master row, with statement reuse
		// switched on.
		Map<BigDecimal, NativeSql> queries = new HashMap<BigDecimal, NativeSql>();

		JdbcWrapper jdbc = null;
		try {

			if (DataSourceDescriptor.isDefaultDs(li.masterQueryDS)) {
				jdbc = defaultJdbc;
			} else {
				jdbc = connectionsByDS.get(li.masterQueryDS);
				if (jdbc == null) {
					jdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(li.masterQueryDS);
					connectionsByDS.put(li.masterQueryDS, jdbc);
				}
			}

			NativeSql queryPrincipal = new NativeSql(jdbc);
			queryPrincipal.appendSql(li.masterQuery);
			// A null value is bound as a VARCHAR null. A Collection is written into the SQL text
			// as a list by processInClause. Any other value is bound as a named parameter.
			for (String name : params.keySet()) {
				Object value = params.get(name);
				if (value == null) {
					value = new NullParameter(Types.VARCHAR);
					queryPrincipal.setNamedParameter(name, value);
				} else if (value instanceof Collection) {
					processInClause((Collection) value, queryPrincipal.getSqlBuf(), name);
				} else {
					queryPrincipal.setNamedParameter(name, value);
				}
			}

			ResultSet rs = queryPrincipal.executeQuery();
			Collection<ParamResolver> paramResolvers = new ArrayList<ParamResolver>();
			HashSet<String> availableFields = new HashSet<String>();
			while (rs.next()) {
				processRSMetaData(rs, paramResolvers, availableFields);
				// Records are visited in the order their SEQREG first appeared in the layout
				// query, since rowsInformation is a LinkedHashMap.
				for (LayoutRow ri : li.rowsInformation.values()) {
					String rowQuery = ri.rowQuery;
					// A record without its own query is written from the master row. If it has
					// IDENTIFIER fields, every one must equal the master column of the same name.
					// For example, an identifier "10" on field TIPO writes the record only when
					// TIPO is "10". A record with no identifier fields is written for every master
					// row.
					if (rowQuery == null) {
						boolean hasIdentifier = false;
						boolean rowMatches = true;
						for (FieldDescriptor fd : ri.fieldsDescriptors) {
							if (fd.getType() != FieldDescriptor.DataType.IDENTIFIER) {
								continue;
							}
							String fieldName = fd.getName();
							// An identifier field must be a column of the master query, otherwise
							// error CORE_E01181 is raised.
							if (!availableFields.contains(fieldName)) {
								throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01181", new IllegalStateException("O campo \"" + fieldName + "\" não está disponível na consulta de exportação."));
							}
							hasIdentifier = true;
							if (!fd.getIdentifier().equals(rs.getString(fieldName))) {
								rowMatches = false;
								break;
							}
						}
						if (hasIdentifier && !rowMatches) {
							continue;
						}

						ri.parse(rs, out, li.columnSeparator, li.getLineTerminator(), availableFields);
					} else {
						// jdbc is reassigned here; the master query already holds its own
						// connection.
						if (DataSourceDescriptor.isDefaultDs(ri.rowQueryDS)) {
							jdbc = defaultJdbc;
						} else {
							jdbc = connectionsByDS.get(ri.rowQueryDS);
							if (jdbc == null) {
								jdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(ri.rowQueryDS);
								connectionsByDS.put(ri.rowQueryDS, jdbc);
							}
						}

						NativeSql queryLinha = queries.get(ri.rowId);
						if (queryLinha == null) {
							queryLinha = new NativeSql(jdbc);
							queryLinha.appendSql(rowQuery);
							queryLinha.setReuseStatements(true);
							queries.put(ri.rowId, queryLinha);
						}
						// Each master column gathered by processRSMetaData is bound to the record
						// query by its upper-case label. Null values become a NullParameter of the
						// column's JDBC type.
						for (ParamResolver p : paramResolvers) {
							Object value = p.getValue(rs);
							if (value == null) {
								value = new NullParameter(p.type);
							}
							queryLinha.setNamedParameter(p.name, value);
						}

						ResultSet rsLinha = queryLinha.executeQuery();
						HashSet<String> detailAvailableFields = new HashSet<String>();
						// Only column names are collected here; record queries feed no parameters
						// onward.
						processRSMetaData(rsLinha, null, detailAvailableFields);
						while (rsLinha.next()) {
							ri.parse(rsLinha, out, li.columnSeparator, li.getLineTerminator(), detailAvailableFields);
						}
						// Each detail row from the record query becomes one output line of this
						// record.
						rsLinha.close();
					}
				}
			}
			rs.close();
			NativeSql.releaseResources(queryPrincipal);
			// The stream is only flushed, never closed; the caller keeps ownership of out.
			out.flush();
		} finally {
			for (NativeSql q : queries.values()) {
				NativeSql.releaseResources(q);
			}
			for (JdbcWrapper connection : connectionsByDS.values()) {
				JdbcWrapper.closeSession(connection);
			}
		}

	}

	@SuppressWarnings("rawtypes")
	private static void processInClause(Collection params, StringBuffer query, String paramName) {
		StringBuilder paramsList = new StringBuilder();
		if (params == null || params.isEmpty()) {
			paramsList.append("NULL");
		} else {
			// values already wrapped in quotes are inserted as they are
			Pattern patter = Pattern.compile("[']\\s*\\w+\\s*[']", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
			for (Iterator it = params.iterator(); it.hasNext();) {
				Object param = it.next();
				Matcher matter = patter.matcher(param.toString());
				boolean usarAspas = !matter.matches();
				if (usarAspas) {
					paramsList.append("'").append(param.toString().replace("'", "''")).append("'");
				} else {
					paramsList.append(param);
				}
				if (it.hasNext()) {
					paramsList.append(", ");
				}
			}
		}
		StringUtils.replaceString(":" + paramName, paramsList.toString(), query, true);
	}

	/**
	 * Labels are upper-cased so they match field names. BLOB and CLOB columns never become
	 * parameter resolvers but are still listed as available. Either collection may be null to skip
	 * it.
	 */
	private static void processRSMetaData(ResultSet rs, Collection<ParamResolver> paramResolvers, HashSet<String> availableFields) throws Exception {
		ResultSetMetaData metaData = rs.getMetaData();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			int type = metaData.getColumnType(i);
			String fieldName = metaData.getColumnLabel(i).toUpperCase();

			if ((type != Types.BLOB) && (type != Types.CLOB) && (paramResolvers != null)) {
				ParamResolver pr = new ParamResolver();
				pr.name = fieldName;
				pr.type = type;
				paramResolvers.add(pr);
			}

			if (availableFields != null) {
				availableFields.add(fieldName);
			}
		}
	}

	/**
	 * Reads one master column by name and JDBC type so it can be bound as a parameter of a record
	 * query.
	 */
	private static class ParamResolver {
		private int type;
		private String name;

		/**
		 * CHAR and VARCHAR are read as String, the listed numeric types as BigDecimal, and DATE
		 * and TIMESTAMP as Timestamp. Any other type, such as BIGINT or TIME, yields null, which
		 * the caller binds as a NullParameter of that type.
		 */
		private Object getValue(ResultSet rs) throws Exception {
			switch (type) {
			case Types.CHAR:
			case Types.VARCHAR:
				return rs.getString(name);
			case Types.NUMERIC:
			case Types.DECIMAL:
			case Types.INTEGER:
			case Types.SMALLINT:
			case Types.FLOAT:
			case Types.DOUBLE:
				return rs.getBigDecimal(name);
			case Types.DATE:
			case Types.TIMESTAMP:
				return rs.getTimestamp(name);
			default:
				return null;
			}
		}

	}

	/**
	 * Holds the layout header, taken from the first row of the layout query, and its records keyed
	 * by SEQREG in first-seen order.
	 */
	private static class LayoutInformation {
		private String description;
		private String type;
		private String terminatorType;
		private String terminator;
		private String masterQuery;
		private String masterQueryDS;
		private String columnSeparator;
		private String paramsConfig;
		private LinkedHashMap<BigDecimal, LayoutRow> rowsInformation = new LinkedHashMap<BigDecimal, LayoutRow>();

		/**
		 * Record attributes come only from the first row seen for a SEQREG; later rows only add a
		 * field. type must already be set, because delimited is derived from it.
		 */
		private void addFieldInfo(ResultSet rs) throws Exception {
			BigDecimal rowId = rs.getBigDecimal("SEQREG");
			LayoutRow ri = rowsInformation.get(rowId);
			if (ri == null) {
				ri = new LayoutRow();
				ri.delimited = DELIMITADO.equals(type);
				ri.type = rs.getString("TIPO");
				ri.required = "S".equals(rs.getString("OBRIGATORIO"));
				ri.length = rs.getInt("LARGURALINHA");
				ri.rowId = rowId;
				ri.rowQuery = rs.getString("ROWQUERY");
				ri.rowQueryDS = rs.getString("ROWQUERYDS");
				ri.paramsConfig = rs.getString("CONFIGSQLROW");
				rowsInformation.put(rowId, ri);
			}
			ri.fieldsDescriptors.add(buildFieldDescriptor(rs));
		}

		/**
		 * "E" uses the stored terminator, which may be null; "U" gives "\n" and "W" gives "\r\n".
		 * Any other value gives "", so the lines run together.
		 */
		public String getLineTerminator() {
			if ("E".equals(terminatorType)) {
				return terminator;
			} else if ("U".equals(terminatorType)) {
				return "\n";
			} else if ("W".equals(terminatorType)) {
				return "\r\n";
			}
			return "";
		}

		/**
		 * Values that getEmptyAsNull maps to null produce no element at all. Text that may hold
		 * SQL or control characters goes in CDATA.
		 */
		private static void addElement(Element elem, String name, String value, boolean useCDATA) {
			if (StringUtils.getEmptyAsNull(value) != null) {
				if (useCDATA) {
					XMLUtils.addCDATAContentElement(elem, name, value);
				} else {
					XMLUtils.addContentElement(elem, name, value);
				}
			}
		}

		private Element buildElement() {
			Element layoutElem = new Element("LAYOUT");
			addElement(layoutElem, "DESCRICAO", this.description, false);
			addElement(layoutElem, "TIPARQ", this.type, false);
			addElement(layoutElem, "CARACTERESEP", this.columnSeparator, false);
			addElement(layoutElem, "TIPOTERMREG", this.terminatorType, false);
			addElement(layoutElem, "CHRTERMREG", this.terminator, true);
			addElement(layoutElem, "QUERYEXPORTACAO", this.masterQuery, true);
			addElement(layoutElem, "DATASOURCE", this.masterQueryDS, true);
			addElement(layoutElem, "SQLPARAMS", this.paramsConfig, true);

			// REGISTROS is created lazily, so a layout without records has no REGISTROS child.
			Element registrosElem = null;
			for (LayoutRow row : rowsInformation.values()) {
				if (registrosElem == null) {
					registrosElem = new Element("REGISTROS");
					layoutElem.addContent(registrosElem);
				}
				registrosElem.addContent(row.buildElement());
			}
			return layoutElem;
		}

		/**
		 * Header fields are read once, from the first row. Every row, the first included, then
		 * adds one field.
		 */
		private static LayoutInformation buildLayoutInformation(JdbcWrapper jdbc, BigDecimal nuLayout) throws Exception {
			LayoutInformation li = null;
			NativeSql query = null;
			try {
				query = getQueryLayout(jdbc);
				query.setNamedParameter("NUARC", nuLayout);

				ResultSet rs = null;
				rs = query.executeQuery();
				while (rs.next()) {
					if (li == null) {
						li = new LayoutInformation();
						li.description = rs.getString("DESCRARQ");
						li.type = rs.getString("TIPARQ");
						li.terminatorType = rs.getString("TIPOTERMREG");
						li.terminator = rs.getString("CHRTERMREG");
						li.masterQuery = rs.getString("MASTERQUERY");
						li.masterQueryDS = rs.getString("MASTERQUERYDS");
						li.columnSeparator = rs.getString("CARACTERESEP");
						li.paramsConfig = rs.getString("CONFIGSQLMASTER");
					}
					li.addFieldInfo(rs);
				}
				JdbcUtils.closeResultSet(rs);
			} finally {
				NativeSql.releaseResources(query);
			}
			return li;
		}
	}

	/**
	 * One record of an export layout: its fields, an optional query of its own and its data
	 * source, and the line width used for fixed-width output.
	 */
	private static class LayoutRow {
		public boolean required;
		public String type;
		private BigDecimal rowId;
		private String rowQuery;
		private String rowQueryDS;
		private int length;
		private boolean delimited;
		private String paramsConfig;
		private ArrayList<FieldDescriptor> fieldsDescriptors = new ArrayList<FieldDescriptor>();

		/**
		 * Writes one output line for this record from the current row of rs.
		 */
		public void parse(ResultSet rs, OutputStream out, String columnSeparator, String lineTerminator, HashSet<String> availableFields) throws Exception {
			boolean isFirstColumn = true;
			StringBuffer line = new StringBuffer();
			// For fixed-width output the line starts as length spaces, and each value then
			// overwrites its own slot.
			if (!delimited) {
				while (line.length() < length) {
					line.append(" ");
				}
			}
			for (FieldDescriptor fd : fieldsDescriptors) {
				String fieldName = fd.getName().trim().toUpperCase();
				// IDENTIFIER fields carry a constant value, so they need no column in the result
				// set.
				if (!availableFields.contains(fieldName) && (fd.getType() != FieldDescriptor.DataType.IDENTIFIER)) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01182", new IllegalStateException("O campo \"" + fieldName + "\" não está disponível na consulta de exportação."));
				}

				// The separator goes before every field but the first, and only when it is
				// non-empty.
				if (delimited && !isFirstColumn && StringUtils.getEmptyAsNull(columnSeparator) != null) {
					line.append(columnSeparator);
				}
				Object value = null;
				switch (fd.getType()) {
				case IDENTIFIER:
					value = fd.getIdentifier();
					break;
				case DECIMAL:
				case INTEGER:
					value = rs.getBigDecimal(fieldName);
					break;
				case DATE:
				case DATETIME:
					value = rs.getTimestamp(fieldName);
					break;
				default:
					value = rs.getString(fieldName);
					break;
				}
				String normalizedValue = fd.normalize(value);
				if (delimited) {
					line.append(normalizedValue);
				} else {
					// replace writes past the current end when needed. With length 10, a field
					// whose getPosition() is 8 and whose value is "XYZ" ends at 11, and the check
					// below then raises CORE_E01183 (11 > 10).
					int start = fd.getPosition();
					int end = start + normalizedValue.length();
					line.replace(start, end, normalizedValue);
				}

				isFirstColumn = false;
			}
			// Delimited lines are padded to length too; when length is 0 no padding happens.
			while (line.length() < length) {
				line.append(" ");
			}
			// The width check applies only to fixed-width lines and only when a positive length is
			// set.
			if (!delimited && (line.length() > length) && (length > 0)) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01183", new IllegalStateException(String.format("O tamanho máximo da linha foi ultrapassado (%s > %s).", line.length(), length)));
			}
			if (lineTerminator != null) {
				line.append(lineTerminator);
			}
			// getBytes uses the platform default charset.
			out.write(line.toString().getBytes());
		}

		/**
		 * Builds the REGISTRO element in the form the XML reader of this class consumes.
		 */
		public Element buildElement() {
			Element registroElem = new Element("REGISTRO");
			LayoutInformation.addElement(registroElem, "TIPO", this.type, false);
			LayoutInformation.addElement(registroElem, "OBRIGATORIO", this.required ? "S" : "N", false);
			// LARGTOTAL is written only for a positive width.
			if (this.length > 0) {
				LayoutInformation.addElement(registroElem, "LARGTOTAL", String.valueOf(this.length), false);
			}
			LayoutInformation.addElement(registroElem, "QUERYEXPORTACAO", this.rowQuery, true);
			LayoutInformation.addElement(registroElem, "DATASOURCE", this.rowQueryDS, true);
			LayoutInformation.addElement(registroElem, "SQLPARAMS", this.paramsConfig, true);

			Element camposElem = null;
			for (FieldDescriptor f : fieldsDescriptors) {
				if (camposElem == null) {
					camposElem = new Element("CAMPOS");
					registroElem.addContent(camposElem);
				}

				Element campoElem = new Element("CAMPO");
				campoElem.addContent(f.getName());
				XMLUtils.setAttibuteValueIfNotEmpty(campoElem, "TIPO", f.getType().getKey());
				if (f.getType() == FieldDescriptor.DataType.IDENTIFIER) {
					XMLUtils.setAttibuteValueIfNotEmpty(campoElem, "VALORIDENT", f.getIdentifier());
				}
				XMLUtils.setAttibuteValueIfNotEmpty(campoElem, "MASCARA", f.getMask());
				// INICIO and LARGURA are written whenever this record's TIPO is not "D".
				if (!DELIMITADO.equals(this.type)) {
					XMLUtils.setAttibuteValue(campoElem, "INICIO", f.getPosition());
					XMLUtils.setAttibuteValue(campoElem, "LARGURA", f.getLength());
				}
				camposElem.addContent(campoElem);
			}
			return registroElem;
		}
	}
}
