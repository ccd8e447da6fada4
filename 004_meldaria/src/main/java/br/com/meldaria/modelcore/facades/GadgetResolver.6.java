package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.dashboard.EmbeddedDashboards;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import bsh.Interpreter;
import bsh.TargetError;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jdom.Element;

public class GadgetResolver {
	public static class TupleMetadata {
		public Collection columns = new ArrayList(), calculatedColumns = new ArrayList();
		private Map columnsByNormalizedName = new HashMap();

		TupleMetadata() {
		}

		public boolean useCustomFormatter() {
			if (this.columns == null || this.columns.size() == 0) {
				return false;
			}

			Iterator ite = this.columns.iterator();
			while (ite.hasNext()) {
				TupleColumnMetadata col = (TupleColumnMetadata) ite.next();
				if (col.useCustomFormatter) {
					return true;
				}
			}

			Iterator calcIte = this.calculatedColumns.iterator();
			while (calcIte.hasNext()) {
				TupleColumnMetadata col = (TupleColumnMetadata) calcIte.next();
				if (col.useCustomFormatter) {
					return true;
				}
			}
			return false;
		}
	}

	public static class TupleColumnMetadata {
		public String normalizedName, label, mask, uiType;
		private Class classType;
		private int columnIndex;
		private String accumulatedFrom;
		private BigDecimal accumulatedValue;
		private ConditionalFormatter conditionalFormatter, calcFieldsProcessor;
		private ConditionalAggregator conditionalAggregator;
		private boolean useCustomFormatter = false;
		public Element calculatedField;
		private ColorScale colorScale;
	}

	private static class LeafNavigator {
		Navigator nav;

		LeafNavigator(Navigator nav) {
			this.nav = nav;
		}

		void traverse(Element elem) throws Exception {
			if (!this.nav.canTraverse(elem)) {
				return;
			}

			List children = elem.getChildren();
			if (children.isEmpty()) {
				this.nav.onLeaf(elem);
			} else {
				Iterator ite = children.iterator();

				while (ite.hasNext()) {
					traverse((Element) ite.next());
				}
			}
		}

		private interface Navigator {
			boolean canTraverse(Element elem);

			void onLeaf(Element elem) throws Exception;
		}
	}

	private static class DataAcess {
		private JdbcWrapper jdbc;
		private String command;
		private boolean canClose;

		private static void close(DataAcess da) {
			if (da != null && da.canClose) {
				JdbcWrapper.closeSession(da.jdbc);
			}
		}
	}

	private boolean replaceTag;
	private Element gadgetElem;
	private JdbcWrapper jdbc;
	private JdbcWrapper translatedJdbc;
	private String gadgetTitle;
	private SimpleDateFormat dateFormat = new SimpleDateFormat();
	private Calendar calendar = new GregorianCalendar();
	private Map resolvedLocalVars;
	private Map resolvedUILocalVars;
	private DecimalFormat decimalFormat = new DecimalFormat();
	private boolean isEmbeddedGadGet;
	private String gadgetModule;
	private static Pattern REGEX_PARAMS = Pattern.compile("[:$]\\b[\\w\\.]+\\b", 42);
	private static Pattern REGEX_FONT = Pattern.compile("(<font[^>]*>)(.*?)</font>", 32);
	private static Pattern REGEX_FONT_ATT = Pattern.compile("([\\w]+)=[\"']([^\"']+)[\"']");
	private static Pattern REGEX_SPECIAL_PARAMS = Pattern.compile(":[@,#,\\$]\\b\\w+(\\.\\w+)?\\b", 42);
	private static String DEFAULT_MASK_CURRENCY = "###,###,##0.00";
	private static String DEFAULT_MASK_DECIMAL = "##0.00";
	private static String DEFAULT_MASK_INTEGER = "##0";
	private static String DEFAULT_MASK_ddMMyyyy = "dd/MM/yyyy";
	private static String DEFAULT_MASK_ddMMyyyyHHmm = "dd/MM/yyyy HH:mm";
	private static String translatedDefaultDatasourceName = StringUtils
			.getEmptyAsNull(System.getProperty("skw.datasource.gadget"));

	private Element processChartGauge(Element uiElem) throws Exception {
		uiElem = (Element) uiElem.clone();
		Element expElem = uiElem.getChild("expression");
		if (expElem != null) {
			expElem.detach();
		}

		ParameterReplacer replacer = new DefaultParameterReplacer();

		if (expElem == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05328",
					new Exception("Expressão (SQL/Java BeanShell) não definida"));
		}
		String expType = XMLUtils.getRequiredAttributeAsString(expElem, "type");
		if ("SQL".equalsIgnoreCase(expType)) {
			Element metadataElem = uiElem.getChild("metadata");
			if (metadataElem == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05327",
						new Exception("Erro interno: Verifique as configurações da Expressão (SQL/Java BeanShell)"));
			}
			TupleMetadata md = buildTupleMetadata(metadataElem);
			this.resolvedUILocalVars.putAll(execSingleLineExpression(expElem, md));
		} else if ("BSH".equalsIgnoreCase(expType)) {
			this.resolvedUILocalVars.putAll(execSingleLineExpression(expElem, null));
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05326",
					new Exception("Erro interno: 'chart->expression[type]' desconhecido para o gadget '"
							+ this.gadgetTitle + "': " + expType));
		}

		LeafNavigator nav = new LeafNavigator(new LeafNavigator.Navigator() {
			public boolean canTraverse(Element elem) {
				return ("metadata;data-provider;value-field".indexOf(elem.getName()) < 0);
			}

			public void onLeaf(Element elem) throws Exception {
				GadgetResolver.this.replaceOcurrencesOnElementText(elem, replacer);
			}
		});
		nav.traverse(uiElem);

		Element valueElem = uiElem.getChild("value-field");
		if (valueElem == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05329",
					new Exception("Erro interno: Elemento 'chart->value-field' faltando para o gadget '"
							+ this.gadgetTitle + "'."));
		}

		String valueText = null;

		valueText = StringUtils.getEmptyAsNull(valueElem.getTextTrim());
		if (valueText != null) {
			if (!valueText.startsWith("$")) {
				valueText = "$" + valueText;
			}
			valueText = replaceOcurrencesOnText(valueText, replacer, true);
		}

		XMLUtils.addContentElement(uiElem, "value", valueText);

		return uiElem;
	}

	private String replaceOcurrencesOnText(String source, ParameterReplacer replacer) throws Exception {
		return replaceOcurrencesOnText(source, replacer, false);
	}

	private String replaceOcurrencesOnText(String source, ParameterReplacer replacer, boolean nullAsEmpty)
			throws Exception {
		StringBuffer buf = new StringBuffer(source);
		Matcher m = REGEX_PARAMS.matcher(source);

		while (m.find()) {
			String pName = m.group();
			String original = m.group();

			String pSufix = pName.substring(0, 1);
			pName = pName.substring(1);

			String newValue = replacer.onParameter(pName, pSufix);
			if (nullAsEmpty) {
				newValue = StringUtils.getNullAsEmpty(newValue);
			}
			if (newValue == null) {
				continue;
			}

			StringUtils.replaceString(original, newValue, buf, false);
		}

		return this.replaceTag ? replaceTagFontToSpan(buf.toString()) : buf.toString();
	}

	private String replaceTagFontToSpan(String result) {
		Matcher tagMatcher = REGEX_FONT.matcher(result);
		while (tagMatcher.find()) {
			String fontElement = tagMatcher.group();
			String fontOpen = tagMatcher.group(1);
			String fontContent = tagMatcher.group(2);
			String size = null;
			String color = null;
			String face = null;

			Matcher attMatcher = REGEX_FONT_ATT.matcher(fontOpen);
			while (attMatcher.find()) {
				String attName = attMatcher.group(1);
				String attValue = attMatcher.group(2);

				if ("color".equalsIgnoreCase(attName)) {
					color = attValue;
				} else if ("size".equalsIgnoreCase(attName)) {
					size = attValue;
				} else if ("face".equalsIgnoreCase(attName)) {
					face = attValue;
				}
			}

			StringBuffer sb = new StringBuffer("<span style=\"");
			if (size != null) {
				sb.append("font-size:").append(size).append("px;");
			}
			if (color != null) {
				sb.append("color:").append(color).append(";");
			}
			if (face != null) {
				sb.append("font-family:").append(face).append(";");
			}
			sb.append("\">").append(fontContent).append("</span>");

			result = result.replace(fontElement, sb.toString());
		}
		return result;
	}

	private Object convertColumnValueToString(Object value, TupleColumnMetadata col) throws Exception {
		try {
			if ("C".equalsIgnoreCase(col.uiType)) {
				String mask = StringUtils.getEmptyAsNull(col.mask) != null ? convertMaskNumberFlexToJava(col.mask)
						: DEFAULT_MASK_CURRENCY;
				this.decimalFormat.applyPattern(mask);
				return this.decimalFormat.format(BigDecimalUtil.getValueOrZero((BigDecimal) value));
			}
			if ("F".equalsIgnoreCase(col.uiType)) {
				String mask = StringUtils.getEmptyAsNull(col.mask) != null ? convertMaskNumberFlexToJava(col.mask)
						: DEFAULT_MASK_DECIMAL;
				this.decimalFormat.applyPattern(mask);
				return this.decimalFormat.format(BigDecimalUtil.getValueOrZero((BigDecimal) value));
			}
			if ("I".equalsIgnoreCase(col.uiType)) {
				String mask = StringUtils.getEmptyAsNull(col.mask) != null ? convertMaskNumberFlexToJava(col.mask)
						: DEFAULT_MASK_INTEGER;
				this.decimalFormat.applyPattern(mask);
				return this.decimalFormat.format(BigDecimalUtil.getValueOrZero((BigDecimal) value));
			}
			if ("D".equalsIgnoreCase(col.uiType)) {
				String mask = StringUtils.getEmptyAsNull(col.mask) != null ? convertMaskDateFlexToJava(col.mask)
						: DEFAULT_MASK_ddMMyyyy;
				this.dateFormat.applyPattern(mask);
				return (value == null) ? "  /  /    " : this.dateFormat.format(value);
			}
			if ("T".equalsIgnoreCase(col.uiType)) {
				String mask = StringUtils.getEmptyAsNull(col.mask) != null ? convertMaskDateFlexToJava(col.mask)
						: DEFAULT_MASK_ddMMyyyyHHmm;
				this.dateFormat.applyPattern(mask);
				return (value == null) ? "  /  /      :  " : this.dateFormat.format(value);
			}
			if ("H".equalsIgnoreCase(col.uiType)) {
				return TimeUtils.getDisplayableTime(BigDecimalUtil.getValueOrZero((BigDecimal) value));
			}
			if ("X".equalsIgnoreCase(col.uiType)) {
				if (value == null) {
					return "";
				}
				if (Date.class.isAssignableFrom(value.getClass())) {
					String mask = StringUtils.getEmptyAsNull(col.mask) != null ? convertMaskDateFlexToJava(col.mask)
							: DEFAULT_MASK_ddMMyyyy;
					this.dateFormat.applyPattern(mask);
					return this.dateFormat.format(value);
				}
				return value.toString();
			}
			return (value == null) ? "" : value.toString();
		} catch (Exception e) {

			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05330",
					new Exception("Mascara inválida para o campo " + col.label));
		}
	}

	private void processLocalVars() throws Exception {
		this.resolvedLocalVars = new HashMap();

		Element vars = this.gadgetElem.getChild("local-vars");
		if (vars != null) {
			List varLst = vars.getChildren();
			Interpreter bsh1 = initializeInterpreter();

			Iterator ite = varLst.iterator();
			while (ite.hasNext()) {
				Element varElem = (Element) ite.next();
				String id = varElem.getAttributeValue("id");

				Element expElem = varElem.getChild("expression");
				String type = expElem.getAttributeValue("type");

				if ("SQL".equalsIgnoreCase(type)) {
					try {
						String query = StringUtils.getEmptyAsNull(expElem.getTextTrim());
						if (query == null) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05333",
									new Exception("Expressão SQL vazia"));
						}

						String dsName = StringUtils.getEmptyAsNull(expElem.getAttributeValue("data-source"));
						this.resolvedLocalVars.put(id, execSingleValueSQL(query, dsName));
					} catch (Exception e) {
						Exception error = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05332",
								new Exception("Erro ao resolver local-var " + id + " para o gadget " + this.gadgetTitle
										+ ": " + e.getMessage()));
						error.initCause(e);
						throw error;
					}
				} else if ("BSH".equalsIgnoreCase(type)) {
					try {
						this.resolvedLocalVars.put(id, evalBshExpression(expElem, bsh1));
					} catch (Exception e) {
						Exception error = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05332",
								new Exception("Erro ao resolver local-var " + id + " para o gadget " + this.gadgetTitle
										+ ": " + e.getMessage()));
						error.initCause(e);
						throw error;
					} finally {
						((EasySQL) bsh1.get("sql")).reset();
					}

				} else {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05331",
							new Exception("Tipo de expressão desconhecido para local-var " + id + ": " + type));
				}
			}
		}
	}

	private Object evalBshExpression(Element expElem, Interpreter bsh1) throws Exception {

		ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
		try {

			String bshExp = StringUtils.getEmptyAsNull(expElem.getTextTrim());
			if (bshExp == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05334",
						new Exception("Expressão BSH vazia"));
			}

			if (bsh1 == null) {
				bsh1 = initializeInterpreter();
			}

			Optional.ofNullable(this.gadgetModule).map(EmbeddedDashboards::getDashboardConfigByModule)
					.map(config -> config.getClassLoader())
					.ifPresent(classLoader -> Thread.currentThread().setContextClassLoader(classLoader));

			return bsh1.eval(bshExp);
		} catch (TargetError e) {
			Throwable t = e.getTarget();
			if (t instanceof java.sql.SQLException) {
				SQLException err = (SQLException) SKError.registry(TSLevel.ERROR, "CORE_E06001",
						new SQLException(((SQLException) t).getMessage() + " | SQLState: "
								+ ((SQLException) t).getSQLState()
								+ ". Utilize o monitor de consultas para validar sua query."));
				err.initCause(e);
				throw err;
			} else if (t instanceof Exception) {
				Exception err = (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06002",
						new Exception(t.getMessage()));
				err.initCause(e);
				throw err;
			} else {
				throw e;
			}
		} finally {
			Thread.currentThread().setContextClassLoader(currentClassLoader);
		}
	}

	private Interpreter initializeInterpreter() throws Exception {
		Interpreter result = new Interpreter();
		result.set("__env", new BSHEnv());
		StringBuffer commandBuf = new StringBuffer();
		commandBuf.append("Object param( String nome){\n");
		commandBuf.append(" return __env.getParam(nome);\n");
		commandBuf.append("}\n\n");

		commandBuf.append("Object var( String nome){\n");
		commandBuf.append("  return __env.getVar(nome);\n");
		commandBuf.append("}\n\n");

		commandBuf.append("void var( nome, val){\n");
		commandBuf.append("  __env.setVar(nome,val);\n");
		commandBuf.append("}");

		commandBuf.append("org.jdom.Element uiElement(){\n");
		commandBuf.append("  return __env.uiElement;\n");
		commandBuf.append("}");

		result.eval(commandBuf.toString());

		JdbcWrapper xjdbc = this.jdbc;

		if (translatedDefaultDatasourceName != null && !this.isEmbeddedGadGet) {
			xjdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(translatedDefaultDatasourceName);
			this.translatedJdbc = xjdbc;
		}

		EasySQL sql = new EasySQL(xjdbc);
		result.set("sql", sql);
		result.set("jdbc", xjdbc);

		return result;
	}

	private Object execSingleValueSQL(String query, String dsName) throws Exception {
		NativeSql sql = null;
		JapeSession.SessionHandle hnd = null;
		DataAcess da = null;
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);

			da = getDataAcess(dsName, query);

			sql = new NativeSql(da.jdbc);
			sql.appendSql(da.command);
			sql.setFillNamedParametersWithNull(true);
			injectEnvParametersOnSQL(sql);
			removeCommentByBank(sql);
			ResultSet rset = sql.executeQuery();

			if (!rset.next()) {
				return null;
			}
			ResultSetMetaData rsmd = rset.getMetaData();
			Class resultType = Class.forName(rsmd.getColumnClassName(1));

			return getColumnFromResultSet(1, resultType, rset);

		} finally {
			NativeSql.releaseResources(sql);
			DataAcess.close(da);
			JapeSession.close(hnd);
		}
	}

	private Object getColumnFromResultSet(int index, Class type, ResultSet rset) throws Exception {
		if (Number.class.isAssignableFrom(type)) {
			return rset.getBigDecimal(index);
		} else if (Date.class.isAssignableFrom(type)) {
			return rset.getTimestamp(index);
		} else if (Clob.class.isAssignableFrom(type)) {
			return rset.getString(index);
		} else {
			return rset.getObject(index);
		}
	}

	private String buildLiteralParamValue(String pKey, Object pValue, boolean escapeValues, boolean doubleQuotes,
			boolean ehOracle) {
		String asString = null;
		if (pValue == null) {
			asString = "NULL";
		} else if (doubleQuotes && pValue instanceof String) {
			asString = "'" + pValue.toString().replaceAll("'", "''") + "'";
		} else if (escapeValues && pValue instanceof String) {
			asString = "'" + pValue.toString().replaceAll("'", "''") + "'";
		} else if (pValue instanceof Date) {
			this.calendar.setTimeInMillis(((java.util.Date) pValue).getTime());
			String pattern = null;

			if (escapeValues) {
				pattern = "''dd/MM/yyyy''";
			} else {
				pattern = "dd/MM/yyyy";
			}
			if (ehOracle && this.calendar.get(11) + this.calendar.get(12) == 0) {
				this.dateFormat.applyPattern(pattern);
				asString = this.dateFormat.format(this.calendar.getTime());
			} else {
				asString = ":" + pKey;
			}

		} else {
			asString = pValue.toString();
		}
		return asString;
	}

	private void replaceLiteralParams(NativeSql sql, String pKey, Object pValue) throws Exception {
		StringBuffer sqlBuf = sql.getSqlBuf();

		boolean ehOracle = (sql.getConn().getDialect() == 0);
		Matcher m = REGEX_SPECIAL_PARAMS.matcher(sqlBuf);
		pKey = pKey.toUpperCase();
		while (m.find()) {
			String pName = m.group();
			boolean escapeValues = (pName.indexOf(":#") > -1);
			boolean doubleQuotes = (pName.indexOf(":$") > -1);
			pName = pName.substring(2).toUpperCase();
			if (pName.equals(pKey)) {
				sqlBuf.replace(m.start(), m.end(),
						buildLiteralParamValue(pKey, pValue, escapeValues, doubleQuotes, ehOracle));
				m.reset();
			}
		}
	}

	private interface ParameterReplacer {
		String onParameter(String name, String prefix) throws Exception;
	}
}
