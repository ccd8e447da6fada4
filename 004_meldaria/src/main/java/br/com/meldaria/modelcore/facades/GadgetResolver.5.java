package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import bsh.Interpreter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.jdom.Element;

public class GadgetResolver {

	private String gadgetTitle;
	private Map resolvedPromptParams;
	private Map resolvedUILocalVars;
	private Map anaRelResolvedUILocalVars;

	static public class TupleMetadata {
		public Collection columns = new ArrayList();
		public Collection calculatedColumns = new ArrayList();
		private Map columnsByNormalizedName = new HashMap();

		TupleMetadata() {
		}

		/**
		 * True when any regular or calculated column asks for a custom formatter. With no regular
		 * columns it returns false without looking at the calculated ones.
		 */
		public boolean useCustomFormatter() {

			if (columns == null || columns.size() == 0)
				return false;

			TupleColumnMetadata col;
			for (Iterator ite = columns.iterator(); ite.hasNext();) {
				col = (TupleColumnMetadata) ite.next();
				if (col.useCustomFormatter) {
					return true;
				}
			}

			for (Iterator ite = calculatedColumns.iterator(); ite.hasNext();) {
				col = (TupleColumnMetadata) ite.next();
				if (col.useCustomFormatter) {
					return true;
				}
			}

			return false;
		}

	}

	static public class TupleColumnMetadata {
		public String normalizedName;
		public String label;
		public String mask;
		private Class classType;
		public String uiType;

		//
		// Index of the column on the ResultSet
		private int columnIndex;

		//
		// Column this one is accumulated from
		private String accumulatedFrom;

		//
		// Here goes the accumulated value
		private BigDecimal accumulatedValue;

		//
		// Conditional formatting, calculated fields and aggregation
		private ConditionalFormatter conditionalFormatter;
		private ConditionalFormatter calcFieldsProcessor;
		private ConditionalAggregator conditionalAggregator;

		//
		// Whether this column needs a custom formatter
		private boolean useCustomFormatter = false;

		public Element calculatedField;

		private ColorScale colorScale;

	}

	/**
	 * Depth-first walk that calls onLeaf only on elements without child elements. An element
	 * refused by canTraverse is skipped together with its whole subtree, and the text of elements
	 * that have children is never visited.
	 */
	static private class LeafNavigator {

		private interface Navigator {

			boolean canTraverse(Element elem);

			void onLeaf(Element elem) throws Exception;
		}

		Navigator nav;

		LeafNavigator(Navigator nav) {
			this.nav = nav;
		}

		void traverse(Element elem) throws Exception {
			if (!nav.canTraverse(elem))
				return;

			List children = elem.getChildren();

			if (children.isEmpty())
				nav.onLeaf(elem);
			else {
				Iterator ite = children.iterator();
				while (ite.hasNext()) {
					traverse((Element) ite.next());
				}
			}
		}
	}

	/**
	 * Holds a connection and the command to run on it. canClose tells whether close may end the
	 * connection's session.
	 */
	private static class DataAcess {
		private JdbcWrapper jdbc;
		private String command;
		private boolean canClose;

		/**
		 * Accepts null. The session is closed only when canClose is set, so a connection this
		 * holder does not own stays open.
		 */
		private static void close(DataAcess da) {
			if (da != null && da.canClose) {
				JdbcWrapper.closeSession(da.jdbc);
			}
		}
	}

	private interface ParameterReplacer {

		/**
		 * 
		 * @param paramName
		 * @param paramValue
		 * @return The value to be pushed to the gadget definition
		 * @throws Exception
		 */
		String onParameter(String paramName, String paramValue) throws Exception;
	}

	// This here executes one single expression to be used on single-value
	/**
	 * Retorna um Mapa contendo as 'variaveis' que deverão ser utilizadas no
	 * preenchimento do TITLE e do LABEL.
	 * 
	 * @param expElem
	 * @param md
	 * @return
	 * @throws Exception
	 */
	private Map execSingleLineExpression(Element expElem, TupleMetadata md)
			throws Exception {
		String type = XMLUtils.getRequiredAttributeAsString(expElem, "type");
		Map result = new HashMap();

		if ("SQL".equalsIgnoreCase(type)) {
			NativeSql sql = null;
			JapeSession.SessionHandle hnd = null;
			DataAcess da = null;

			// Pega a Query no XML
			String query = StringUtils.getEmptyAsNull(expElem.getTextTrim());
			if (query != null) {
				try {
					hnd = JapeSession.open();

					//
					// We do not really need the jdbc connection to be shared by
					// a thread (session)
					hnd.setReuseJDBCConnection(false);

					da = getDataAcess(StringUtils
							.getEmptyAsNull(expElem
									.getAttributeValue("data-source")),
							query);
					// Cria um NativeSql
					sql = new NativeSql(da.jdbc);
					sql.appendSql(da.command);

					sql.setFillNamedParametersWithNull(true);
					injectEnvParametersOnSQL(sql);
					//
					// Remove comments according to the database
					removeCommentByBank(sql);

					ResultSet rset = sql.executeQuery();

					// md is null for BSH callers and the rentabilidade chart; it is then built
					// from the ResultSet metadata alone.
					if (md == null) {
						md = new TupleMetadata();
					}
					completeTupleMetadata(rset.getMetaData(), md);

					// Only the first row is read. With no row, regular columns map to "" and
					// calculated columns to null, so every column name is still a key of the
					// result.
					boolean hasResult = rset.next();

					Iterator ite = md.columns.iterator();
					while (ite.hasNext()) {
						TupleColumnMetadata col = (TupleColumnMetadata) ite
								.next();

						Object value = "";
						if (hasResult) {
							value = getColumnFromResultSet(col.columnIndex,
									col.classType, rset);
							value = convertColumnValueToString(value, col);
						}
						result.put(col.normalizedName, value);
					}

					Iterator it = md.calculatedColumns.iterator();
					while (it.hasNext()) {
						TupleColumnMetadata col = (TupleColumnMetadata) it
								.next();

						Object value = null;
						if (hasResult) {
							// A result that does not parse as a number is kept as the raw
							// evaluated value, without formatting.
							try {
								value = col.calcFieldsProcessor
										.evalCalculatedColumn(null, rset);
								BigDecimal v = BigDecimalUtil.valueOf(value
										.toString());
								value = convertColumnValueToString(v, col);
							} catch (java.lang.NumberFormatException nfe) {
							}
						}
						result.put(col.normalizedName, value);
					}

				} finally {
					// Statement, session and data access are released in this order from the
					// finally, so a failed query still frees all three.
					NativeSql.releaseResources(sql);
					JapeSession.close(hnd);
					DataAcess.close(da);
				}
			}
		} else if ("BSH".equalsIgnoreCase(type)) {
			Interpreter bsh = null;
			try {
				bsh = initializeInterpreter();

				Object val = evalBshExpression(expElem, bsh);
				String environName = StringUtils
						.getEmptyAsNull(expElem.getAttributeValue("var-name"));
				//
				// The 'var-name' can be null
				result.put((environName == null ? "_unamed" : environName), val);
			} catch (Exception e) {
				e.printStackTrace();
				// The original message is folded into a new exception that names the gadget; the
				// original stack trace is only printed.
				throw (Exception) SKError
						.registry(TSLevel.ERROR, "CORE_E05319",
								new Exception(
										"Erro ao avaliar express\u00e3o para o gadget "
												+ this.gadgetTitle + ": "
												+ e.getMessage()));
			} finally {
				// The interpreter's "sql" object is reset even when evaluation fails.
				if (bsh != null) {
					((EasySQL) bsh.get("sql")).reset();
				}
			}
		} else {
			throw (Exception) SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E05318",
							new Exception(
									"Elemento expression com tipo ainda n\u00e3o suportado: "
											+ type));
		}
		return result;

	}

	/**
	 * Works on a clone, so the caller's element is not modified. Each of fat, cmv, gv, gf and
	 * resultado must exist and hold an expression, otherwise getChild(...).detach() throws a
	 * NullPointerException.
	 */
	private Element processChartAnaliseRentabilidade(Element uiElem)
			throws Exception {
		String[] elementNames = { "fat", "cmv", "gv", "gf", "resultado" };
		Element gElem;
		Element exprElem;

		uiElem = (Element) uiElem.clone();

		Element mainExpElem = uiElem.getChild("expression");
		// The main expression's results are merged into resolvedUILocalVars before the per-element
		// expressions run.
		if (mainExpElem != null) {
			mainExpElem = (Element) mainExpElem.detach();
			resolvedUILocalVars.putAll(execSingleLineExpression(mainExpElem,
					null));
		}

		ParameterReplacer replacer = new AnaliseRentabilidadeParameterReplacer();

		for (int i = 0; i < elementNames.length; i++) {
			gElem = uiElem.getChild(elementNames[i]);

			//
			// The value of this element will be used on the replaces below
			exprElem = (Element) gElem.getChild("expression").detach();
			// anaRelResolvedUILocalVars is replaced on each pass. After the loop it holds the
			// values of "resultado" when the title is replaced below.
			anaRelResolvedUILocalVars = execSingleLineExpression(exprElem, null);

			//
			// Transforming this in to a simple <value> element
			Element value = new Element("value");
			gElem.addContent(value);
			// Takes the first value in HashMap iteration order, so with more than one column it is
			// unspecified which value is used. An empty result becomes "0".
			value
					.setText(anaRelResolvedUILocalVars.isEmpty() ? "0"
							: anaRelResolvedUILocalVars.values().iterator()
									.next().toString());

			Element refreshDetailsElem = gElem.getChild("refresh-details");
			if (refreshDetailsElem != null) {
				// Detached and regenerated, so the generated element ends up as the last child of
				// gElem.
				refreshDetailsElem.detach();
				gElem.addContent(generateRefreshDetailsElement(
						refreshDetailsElem, replacer));
			}

			Element onClickElem = gElem.getChild("on-click");
			if (onClickElem != null) {
				onClickElem.detach();
				gElem.addContent(generateOnClickElement(onClickElem, replacer));
			}

			Element onClickLauncherElem = gElem.getChild("on-click-launcher");
			if (onClickLauncherElem != null) {
				onClickLauncherElem.detach();
				gElem.addContent(generateOnClickLauncherElement(
						onClickLauncherElem, replacer));
			}

		}

		// Fill blank spaces on title element
		if (uiElem.getChild("title") != null) {
			replaceOcurrencesOnElementText(uiElem.getChild("title"), replacer);
		}

		return uiElem;
	}

	private Element processGeomap(Element uiElem) throws Exception {

		// Works on a clone, so the caller's element is not modified.
		uiElem = (Element) uiElem.clone();

		String chaveGoogleMaps = (String) MGECoreParameter
				.getParameter("mge.chave.libera.mapa.google.gwt");

		// apikey is added only when the parameter is set.
		if (chaveGoogleMaps != null) {
			XMLUtils.addContentElement(uiElem, "apikey", chaveGoogleMaps);
		}

		Element metadataElem = uiElem.getChild("metadata");
		if (metadataElem == null) {
			throw (Exception) SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E05320",
							new Exception(
									"Erro interno: O gadget n\u00e3o foi configurado, "
											+ "por favor, configure e solicite a visualiza\u00e7\u00e3o"
											+ " novamente. "
											+ "(Elemento 'geomap->metadata')"));
		}
		TupleMetadata md = buildTupleMetadata(metadataElem);

		// The expression is required. Detaching it keeps its text out of the replacement walk
		// below.
		Element expElem = (Element) uiElem.getChild("expression").detach();
		String expType = expElem.getAttributeValue("type");

		//
		// It IS required
		Element dataProviderElem = new Element("data-provider");
		// Added before the provider is built, so an empty SQL query still leaves an empty
		// data-provider.
		uiElem.addContent(dataProviderElem);

		ParameterReplacer replacer = new DefaultParameterReplacer();

		if ("SQL".equalsIgnoreCase(expType)) {
			String query = StringUtils.getEmptyAsNull(expElem.getTextTrim());
			if (query != null) {
				buildDataProviderFromSQL(query, dataProviderElem, md,
						StringUtils.getEmptyAsNull(expElem
								.getAttributeValue("data-source")));
			}
		} else if ("MANUAL".equalsIgnoreCase(expType)) {
			buildManualDataProvider(expElem, dataProviderElem, replacer);
		} else if ("BSH".equalsIgnoreCase(expType)) {
			buildDataProviderFromBSH(expElem, dataProviderElem, uiElem);
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05321",
					new Exception(
							"Erro interno: 'geomap->expression[type]' desconhecido para o gadget '"
									+ gadgetTitle + "': " + expType));
		}

		// Filter the on-click
		Element onClickElem = uiElem.getChild("on-click");
		if (onClickElem != null) {
			onClickElem = (Element) onClickElem.detach();
			uiElem.addContent(generateOnClickElement(onClickElem, replacer));
		}

		Element onClickLauncherElem = uiElem.getChild("on-click-launcher");
		if (onClickLauncherElem != null) {
			onClickLauncherElem = (Element) onClickLauncherElem.detach();
			uiElem.addContent(generateOnClickLauncherElement(
					onClickLauncherElem, replacer));
		}

		Element refreshDetailsElem = uiElem.getChild("refresh-details");
		if (refreshDetailsElem != null) {
			refreshDetailsElem = (Element) refreshDetailsElem.detach();
			uiElem.addContent(generateRefreshDetailsElement(refreshDetailsElem,
					replacer));
		}

		// Fill blank spaces on all other texts
		LeafNavigator nav = new LeafNavigator(new LeafNavigator.Navigator() {
			@Override
			public boolean canTraverse(Element elem) {
				// Names are matched as substrings of this list, so an element named "data" or
				// "click" is skipped too. on-click-launcher and refresh-details are not in it, so
				// their leaves are traversed after being regenerated.
				return ("metadata;on-click;data-provider".indexOf(elem.getName()) < 0);
			}

			@Override
			public void onLeaf(Element elem) throws Exception {
				replaceOcurrencesOnElementText(elem, replacer);
			}
		});
		nav.traverse(uiElem);

		return uiElem;
	}

	private Element processGeochart(Element uiElem) throws Exception {
		// Same steps as processGeomap, without the apikey.
		uiElem = (Element) uiElem.clone();

		Element metadataElem = uiElem.getChild("metadata");
		if (metadataElem == null) {
			throw (Exception) SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E05322",
							new Exception(
									"Erro interno: O gadget n\u00e3o foi configurado, "
											+ "por favor, configure e solicite a visualiza\u00e7\u00e3o"
											+ " novamente. "
											+ "(Elemento 'geochart->metadata')"));
		}
		TupleMetadata md = buildTupleMetadata(metadataElem);

		Element expElem = (Element) uiElem.getChild("expression").detach();
		String expType = expElem.getAttributeValue("type");

		//
		// It IS required
		Element dataProviderElem = new Element("data-provider");
		uiElem.addContent(dataProviderElem);

		ParameterReplacer replacer = new DefaultParameterReplacer();

		if ("SQL".equalsIgnoreCase(expType)) {
			String query = StringUtils.getEmptyAsNull(expElem.getTextTrim());
			if (query != null) {
				buildDataProviderFromSQL(query, dataProviderElem, md,
						StringUtils.getEmptyAsNull(expElem
								.getAttributeValue("data-source")));
			}
		} else if ("MANUAL".equalsIgnoreCase(expType)) {
			buildManualDataProvider(expElem, dataProviderElem, replacer);
		} else if ("BSH".equalsIgnoreCase(expType)) {
			buildDataProviderFromBSH(expElem, dataProviderElem, uiElem);
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05323",
					new Exception(
							"Erro interno: 'geomap->expression[type]' desconhecido para o gadget '"
									+ gadgetTitle + "': " + expType));
		}

		//
		// Filter the on-click
		Element onClickElem = uiElem.getChild("on-click");
		if (onClickElem != null) {
			onClickElem = (Element) onClickElem.detach();
			uiElem.addContent(generateOnClickElement(onClickElem, replacer));
		}

		Element onClickLauncherElem = uiElem.getChild("on-click-launcher");
		if (onClickLauncherElem != null) {
			onClickLauncherElem = (Element) onClickLauncherElem.detach();
			uiElem.addContent(generateOnClickLauncherElement(
					onClickLauncherElem, replacer));
		}

		Element refreshDetailsElem = uiElem.getChild("refresh-details");
		if (refreshDetailsElem != null) {
			refreshDetailsElem = (Element) refreshDetailsElem.detach();
			uiElem.addContent(generateRefreshDetailsElement(refreshDetailsElem,
					replacer));
		}

		//
		// Fill blank spaces on all other texts
		LeafNavigator nav = new LeafNavigator(new LeafNavigator.Navigator() {
			@Override
			public boolean canTraverse(Element elem) {
				return ("metadata;on-click;data-provider".indexOf(elem
						.getName()) < 0);
			}

			@Override
			public void onLeaf(Element elem) throws Exception {
				replaceOcurrencesOnElementText(elem, replacer);
			}
		});
		nav.traverse(uiElem);

		return uiElem;
	}

	/**
	 * Returns a replaced copy, so the source title stays untouched, with null values written as
	 * empty text. Returns null when there is no title.
	 */
	private Element generateTitleElement(Element uiElem,
			ParameterReplacer replacer) throws Exception {
		Element title = uiElem.getChild("title");
		if (title != null) {
			title = (Element) title.clone();
			replaceOcurrencesOnElementText(title, replacer, true);
			return title;
		}
		return null;
	}

	private void replaceOcurrencesOnElementText(Element elem,
			ParameterReplacer replacer) throws Exception {
		replaceOcurrencesOnElementText(elem, replacer, false);
	}

	private void replaceOcurrencesOnElementText(Element elem,
			ParameterReplacer replacer, boolean nullAsEmpty) throws Exception {
		if (elem != null) {
			// Blank or whitespace-only text is left as is. Any other text is written back trimmed.
			String text = StringUtils.getEmptyAsNull(elem.getTextTrim());
			if (text != null) {
				text = replaceOcurrencesOnText(text, replacer, nullAsEmpty);
				elem.setText(text);
			}
		}
	}

	/**
	 * Builds a new element instead of cloning, so uiElem is never modified. The expression runs
	 * first, so its results are already in resolvedUILocalVars before label and value text are
	 * replaced.
	 */
	private Element processSimpleValue(Element uiElem) throws Exception {

		Element expElem = uiElem.getChild("expression");
		if (expElem != null) {
			String expType = XMLUtils.getRequiredAttributeAsString(expElem,
					"type");
			if ("SQL".equalsIgnoreCase(expType)) {
				Element metadataElem = uiElem.getChild("metadata");
				// SQL needs metadata to map the columns; BSH expressions do not.
				if (metadataElem == null) {
					throw (Exception) SKError
							.registry(
									TSLevel.ERROR,
									"CORE_E05325",
									new Exception(
											"Erro interno: "
													+ "Elemento 'simple-value->metadata' faltando para o "
													+ "gadget '" + gadgetTitle
													+ "'."));
				}

				TupleMetadata md = buildTupleMetadata(metadataElem);
				resolvedUILocalVars.putAll(execSingleLineExpression(expElem, md));

			}
			else if ("BSH".equalsIgnoreCase(expType)) {

				resolvedUILocalVars.putAll(execSingleLineExpression(expElem, null));
			} else {
				throw (Exception) SKError
						.registry(
								TSLevel.ERROR,
								"CORE_E05324",
								new Exception(
										"Erro interno: 'simple-value->expression[type]' desconhecido para o gadget '"
												+ gadgetTitle + "': " + expType));
			}
		}

		Element labelElem = uiElem.getChild("label");
		// Without a label, the title text is used as the label.
		if (labelElem == null) {
			Element titleElem = uiElem.getChild("title");
			if (titleElem != null) {
				labelElem = new Element("label");
				labelElem.addContent(titleElem.getTextTrim());
			}
		}

		ParameterReplacer replacer = new DefaultParameterReplacer();

		String labelText = null;
		if (labelElem != null) {
			labelText = StringUtils.getEmptyAsNull(labelElem.getTextTrim());
			if (labelText != null) {
				labelText = replaceOcurrencesOnText(labelText, replacer, true);
			}
		}

		Element resultElement = new Element("simple-value");

		resultElement.setAttribute("id", uiElem.getAttributeValue("id"));
		
		// tamTexto and nroColuna are copied only when present.
		if(uiElem.getAttributeValue("tamTexto") != null){
			resultElement.setAttribute("tamTexto", uiElem.getAttributeValue("tamTexto"));
		}
        if(uiElem.getAttributeValue("nroColuna") != null){
        	resultElement.setAttribute("nroColuna", uiElem.getAttributeValue("nroColuna"));
        }
		// valueText is optional
		Element expValueElem = uiElem.getChild("value-expression");
		String valueText = null;
		if (expValueElem != null) {
			valueText = StringUtils.getEmptyAsNull(expValueElem.getTextTrim());
			if (valueText != null) {
				valueText = replaceOcurrencesOnText(valueText, replacer, true);
			}
		}

		Element rsltLabel = new Element("label");
		if (labelText != null)
			rsltLabel.setText(labelText);

		Element rsltValue = new Element("value-field");
		if (valueText != null)
			rsltValue.setText(valueText);
		
	 	Element onClickElem = uiElem.getChild("on-click");
		if (onClickElem != null) {
			resultElement.addContent(generateOnClickElement(onClickElem, replacer));
		}

		Element onClickLauncherElem = uiElem.getChild("on-click-launcher");
		if (onClickLauncherElem != null) {
			resultElement.addContent(generateOnClickLauncherElement(onClickLauncherElem,replacer));
		}

		// Link elements come before label and value-field in the output.
		resultElement.addContent(rsltLabel);
		resultElement.addContent(rsltValue);

		return resultElement;
	}

	/**
	 * id and entryPoint are always written, and are empty when missing in the source.
	 */
	private Element processHtml5Component(Element uiElem) throws Exception {
		Element resultElement = new Element("html5component");

		//
		// Entrega qualquer coisa caso seja nulo
		resultElement.setAttribute("id", StringUtils.getNullAsEmpty(uiElem
				.getAttributeValue("id")));

		//
		// Entrega qualquer coisa caso seja nulo
		resultElement.setAttribute("entryPoint", StringUtils
				.getNullAsEmpty(uiElem.getAttributeValue("entryPoint")));

		//
		// Tratando os parametros
		if (resolvedPromptParams != null) {
			Element params = new Element("params");
			for (Iterator ite = resolvedPromptParams.entrySet().iterator(); ite
					.hasNext();)
			{
				Map.Entry item = (Map.Entry) ite.next();
				// Entries with a null value are skipped. JDOM rejects keys that are not valid XML
				// attribute names. setContent replaces any earlier content, so params is the only
				// child.
				if (resolvedPromptParams.get(item.getKey()) != null)
					params.setAttribute((item.getKey()).toString(),
							resolvedPromptParams.get(item.getKey()).toString());
			}
			resultElement.setContent(params);
		}
		return resultElement;
	}

	private Element processIReportComponent(Element uiElem) throws Exception {
		Element resultElement = new Element("ireportcomponent");

		//
		// Entrega qualquer coisa caso seja nulo
		resultElement.setAttribute("id", StringUtils.getNullAsEmpty(uiElem
				.getAttributeValue("id")));

		//
		// Entrega qualquer coisa caso seja nulo
		resultElement.setAttribute("report", StringUtils
				.getNullAsEmpty(uiElem.getAttributeValue("report")));

		//
		// Entrega qualquer coisa caso seja nulo
		resultElement.setAttribute("ignorePagination", StringUtils
				.getNullAsEmpty(uiElem.getAttributeValue("ignorePagination")));

		// Same rule as the html5 component: null values are skipped and params becomes the only
		// child.
		if (resolvedPromptParams != null) {
			Element params = new Element("params");
			for (Iterator ite = resolvedPromptParams.entrySet().iterator(); ite
					.hasNext();)
			{
				Map.Entry item = (Map.Entry) ite.next();
				if (resolvedPromptParams.get(item.getKey()) != null)
					params.setAttribute((item.getKey()).toString(),
							resolvedPromptParams.get(item.getKey()).toString());
			}
			resultElement.setContent(params);
		}

		return resultElement;
	}
}
