/*
 * Builds an in-memory gadget model from a stored record and prepares that gadget's SQL before it
 * runs. getGadgetFromVO decrypts the record's CONFIG XML and walks it into parameters, local
 * variables and levels, with each level collecting components whose fields pick up labels and
 * colors from matching series. An SQL-backed parameter runs its query while being parsed, to load
 * its selectable items. The fill methods then replace ":NAME"-style placeholders through
 * replaceQueryVariable, using Oracle or SQL Server date syntax according to the isOracle flag, and
 * applyMask formats result values by field type. Every member is static, and the only class-level
 * state is the set of default mask strings.
 */
package br.com.meldaria.modelcore.bia.v3.resolver;

import br.com.meldaria.DashboardDecriptUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.bia.v3.BiaUtils;
import br.com.meldaria.modelcore.bia.v3.model.BiaInformationParameter;
import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaComponent;
import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaComponentField;
import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaComponentFieldType;
import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaComponentSerie;
import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaComponentSerieType;
import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaExpression;
import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaExpressionType;
import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaGadget;
import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaLevel;
import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaLocalVar;
import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaParameter;
import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaParameterItem;
import br.com.meldaria.modelcore.bia.v3.model.gadget.BiaParameterType;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.facades.GadgetResolver;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;

public class BiaGadgetResolver {

	/**
	 * Default DecimalFormat and SimpleDateFormat patterns that applyMask uses when a field has no
	 * mask of its own; in the number patterns the comma marks grouping, and the symbols actually
	 * rendered come from the instance BiaUtils supplies.
	 */
	private static String DEFAULT_MASK_CURRENCY = "###,###,##0.00";
	private static String DEFAULT_MASK_DECIMAL = "##0.00";
	private static String DEFAULT_MASK_INTEGER = "##0";
	private static String DEFAULT_MASK_DATE = "dd/MM/yyyy";
	private static String DEFAULT_MASK_DATE_TIME = "dd/MM/yyyy HH:mm";

	/**
	 * Null passes through; replace is literal rather than regex, so every "$" is removed.
	 */
	public static String normalizeFieldName(String fieldName) {
		if (fieldName == null) {
			return null;
		}

		return fieldName.replace("$", ""); //$DS_RAZAOSOCIAL
	}

	public static String normalizeSerieName(String serieName) {
		if (serieName == null) {
			return null;
		}

		// Removes each "$" token made of word characters and then trims, so "Invoices Count
		// $NUNOTA" becomes "Invoices Count"; the result serves as a display label.
		return serieName.replaceAll("\\$[0-9_\\w]+", "").trim(); //Invoices Count $NUNOTA
	}

	public static boolean isCalculatedField(BiaComponentField field) {
		if (field == null) {
			return false;
		}

		return field.isCalculated();
	}

	/**
	 * Takes the text between "entity:" and the first "@", so "entity:Product@CODPROD" gives
	 * "Product"; without an "@" the whole remainder is returned, and metadata must not be null.
	 */
	public static String getEntityNameFromMetadata(String metadata) {
		String entity = metadata.replace("entity:", "");
		String name = entity.split("@")[0];
		return name;
	}

	/**
	 * A JapeSession stays open for the whole substitution and is closed in finally, which covers
	 * the lookup of the logged user's seller at the end.
	 */
	public static String fillQueryWithGadgetParameters(String query, List<BiaParameter> parameters, boolean isOracle) throws Exception {
		JapeSession.SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			if (parameters != null && !parameters.isEmpty()) {
				for (BiaParameter parameter : parameters) {
					// A parameter with a value is substituted according to its type; a parameter
					// without a value leaves its placeholder untouched, except MULTI_LIST, which
					// falls back to all of its items.
					if (parameter.hasValue()) {
						switch (parameter.getType()) {
							case BOOLEAN: {
								// Boolean.valueOf is true only for "true" in any letter case, so
								// every other value becomes 'N'.
								String value = Boolean.valueOf(parameter.getValue()).booleanValue() ? "S" : "N";
								query = replaceQueryVariable(query, parameter.getId(), "'" + value + "'");
								break;
							}
							case DATE: {
								if (isOracle) {
									// The value is expected in day/month/year form to match the
									// DD/MM/YYYY pattern or SQL Server style 103.
									query = replaceQueryVariable(query, parameter.getId(), "TO_DATE('" + escapeSqlLiteral(parameter.getValue()) + "', 'DD/MM/YYYY')");
								} else {
									query = replaceQueryVariable(query, parameter.getId(), "CONVERT(VARCHAR(10), '" + escapeSqlLiteral(parameter.getValue()) + "', 103)");
								}
								break;
							}
							case DATE_PERIOD: {
								// The value holds two comma-separated dates: the first replaces
								// ":ID.INI" and the second replaces ":ID.FIN", so the value must
								// contain both parts.
								String[] dateValues = parameter.getValue().split(",");
								if (isOracle) {
									query = replaceQueryVariable(query, parameter.getId() + ".INI", "TO_DATE('" + escapeSqlLiteral(dateValues[0]) + "', 'DD/MM/YYYY')");
									query = replaceQueryVariable(query, parameter.getId() + ".FIN", "TO_DATE('" + escapeSqlLiteral(dateValues[1]) + "', 'DD/MM/YYYY')");
								} else {
									query = replaceQueryVariable(query, parameter.getId() + ".INI", "CONVERT(VARCHAR(10), '" + escapeSqlLiteral(dateValues[0]) + "', 103)");
									query = replaceQueryVariable(query, parameter.getId() + ".FIN", "CONVERT(VARCHAR(10), '" + escapeSqlLiteral(dateValues[1]) + "', 103)");
								}
								break;
							}
							case MULTI_LIST: {
								// Each comma-separated value is quoted and the list is wrapped in
								// parentheses for an IN clause, so "A,B" becomes "('A','B')".
								String[] listValues = parameter.getValue().split(",");
								String values = null;
								for (String listValue : listValues) {
									values = values == null ? "'" + escapeSqlLiteral(listValue) + "'" : values + ",'" + escapeSqlLiteral(listValue) + "'";
								}

								query = replaceQueryVariable(query, parameter.getId(), "(" + values + ")");
								break;
							}
							default: {
								// Any other type, such as integer, single list or entity, is
								// inserted as one quoted literal.
								query = replaceQueryVariable(query, parameter.getId(), "'" + escapeSqlLiteral(parameter.getValue()) + "'");
							}
						}
					} else if (parameter.getType() == BiaParameterType.MULTI_LIST) {
						// With no chosen value, every item's value is listed, so the query filters
						// on all available options.
						String value = null;
						for (BiaParameterItem item : parameter.getItems()) {
							value = value == null ? "'" + escapeSqlLiteral(item.getValue()) + "'" : value + ",'" + escapeSqlLiteral(item.getValue()) + "'";
						}

						query = replaceQueryVariable(query, parameter.getId(), "(" + value + ")");
					}
				}
			}

			// Session variables are filled after the gadget parameters and go in unquoted through
			// toString(); if a lookup returns null, replaceQueryVariable leaves that placeholder
			// as it is.
			final AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();

			if (authInfo != null) {
				query = replaceQueryVariable(query, "CODUSU_LOG", authInfo.getUserID());
				query = replaceQueryVariable(query, "CODGRU_LOG", authInfo.getGroupID());
				query = replaceQueryVariable(query, "CODPARC_B2B", authInfo.getCodParc());
				query = replaceQueryVariable(query, "CODVEN_LOG", ComercialUtils.getVendedorUsuLogado(authInfo.getUserID()));
			}

			return query;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Each local variable computes its value from the current parameters; a null value leaves the
	 * placeholder unchanged, and any other value is inserted as a quoted literal.
	 */
	public static String fillQueryWithGadgetLocalVars(String query, List<BiaLocalVar> localVars, List<BiaParameter> parameters) throws Exception {
		if (localVars != null && !localVars.isEmpty()) {
			for (BiaLocalVar localVar : localVars) {
				String value = localVar.getValue(parameters);
				if (value != null) {
					query = replaceQueryVariable(query, localVar.getId(), "'" + escapeSqlLiteral(value) + "'");
				}
			}
		}

		return query;
	}

	public static String fillQueryWithInformationParameters(String query, List<BiaInformationParameter> parameters, boolean isOracle) {
		if (parameters != null && !parameters.isEmpty()) {
			// The authentication is read once, before the loop, and is used only by CURRENT_USER.
			AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();
			for (BiaInformationParameter parameter : parameters) {
				switch (parameter.getType()) {
					case TEXT:
					case NUMBER: {
						query = replaceQueryVariable(query, parameter.getName(), "'" + escapeSqlLiteral(parameter.getValue()) + "'");
						break;
					}
					case DATE_TIME: {
						if (isOracle) {
							// Date-times go through TO_DATE on Oracle and CONVERT with style 131
							// on SQL Server; the value keeps its quotes doubled.
							query = replaceQueryVariable(query, parameter.getName(), "TO_DATE('" + escapeSqlLiteral(parameter.getValue()) + "', 'DD/MM/YYYY HH:MI:SS')");
						} else {
							query = replaceQueryVariable(query, parameter.getName(), "CONVERT(VARCHAR(19), '" + escapeSqlLiteral(parameter.getValue()) + "', 131)");
						}
						break;
					}
					case CURRENT_USER: {
						query = replaceQueryVariable(query, parameter.getName(), authInfo.getUserID());
						break;
					}
					case CURRENT_DATE: {
						// The current moment is formatted as yyyy-MM-dd HH:mm:ss and wrapped in
						// the database-specific conversion below.
						Date date = new Date();
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String formattedDate = dateFormat.format(date);

						if (isOracle) {
							query = replaceQueryVariable(query, parameter.getName(), "TO_DATE('" + formattedDate + "', 'YYYY-MM-DD HH:MI:SS')");
						} else {
							query = replaceQueryVariable(query, parameter.getName(), "CONVERT(VARCHAR(19), '" + formattedDate + "', 131)");
						}

						break;
					}
					// NULL and NOT NULL are inserted bare, so "X IS :P" becomes "X IS NULL" or "X
					// IS NOT NULL".
					case NULL: {
						query = replaceQueryVariable(query, parameter.getName(), "NULL");
						break;
					}
					case NOT_NULL: {
						query = replaceQueryVariable(query, parameter.getName(), "NOT NULL");
						break;
					}
					case EMPTY: {
						query = replaceQueryVariable(query, parameter.getName(), "''");
						break;
					}
					// Other types leave their placeholder untouched.
					default: {
					}
				}
			}
		}

		return query;
	}

	// Doubles single quotes so a value cannot close the SQL string literal it is placed in.
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	public static String replaceQueryVariable(String query, String variable, Object value) {
		if (value != null) {
			query = query.replaceAll("(?i)(')?:(@|#)?" + variable + "('|\\b)", Matcher.quoteReplacement(value.toString()));
		}

		return query;
	}
	
	public static List<String> getUnfilledVariables(String query) {
		// Uses the same shape as replaceQueryVariable, but a name consists only of letters and
		// underscores, so digits end it. The whole match, including quotes and colon, is
		// collected: "':A' and :b" yields "':A'" and ":b", and BiaUtils.removeDuplicates drops
		// repeats.
		Pattern pattern = Pattern.compile("(')?:(@|#)?[a-zA-Z_]+('|\\b)", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(query);

		List<String> variables = new ArrayList<String>();
		while (matcher.find()) {
		  variables.add(matcher.group());
		}

		return BiaUtils.removeDuplicates(variables);
	}

	/**
	 * A null field returns the value unchanged, and STRING or UNKNOWN fields also return it as is.
	 * Any exception inside, including a pattern that cannot be applied, is rethrown as registered
	 * error CORE_E06908 carrying the field label.
	 */
	public static String applyMask(String value, BiaComponentField field) throws Exception {
		if (field != null) {
			try {
				DecimalFormat decimalFormat = BiaUtils.getDecimalFormatInstance();
				SimpleDateFormat simpleDateFormat = BiaUtils.getSimpleDateFormatInstance();

				if (field.getType() == BiaComponentFieldType.CURRENCY) {
					// A mask set on the field is first converted from Flex syntax by
					// GadgetResolver. An empty converted mask becomes null through getEmptyAsNull,
					// so applying it fails and the catch below reports an invalid mask.
					String mask = StringUtils.getEmptyAsNull(field.getMask() != null ? GadgetResolver.convertMaskNumberFlexToJava(field.getMask()) : DEFAULT_MASK_CURRENCY);
					decimalFormat.applyPattern(mask);
					// The value passes through BiaUtils.getValueOrZero before DecimalFormat
					// formats it.
					return decimalFormat.format(BiaUtils.getValueOrZero(value));
				} else if (field.getType() == BiaComponentFieldType.DECIMAL) {
					String mask = StringUtils.getEmptyAsNull(field.getMask() != null ? GadgetResolver.convertMaskNumberFlexToJava(field.getMask()) : DEFAULT_MASK_DECIMAL);
					decimalFormat.applyPattern(mask);
					return decimalFormat.format(BiaUtils.getValueOrZero(value));
				} else if (field.getType() == BiaComponentFieldType.INTEGER) {
					String mask = StringUtils.getEmptyAsNull(field.getMask() != null ? GadgetResolver.convertMaskNumberFlexToJava(field.getMask()) : DEFAULT_MASK_INTEGER);
					decimalFormat.applyPattern(mask);
					return decimalFormat.format(BiaUtils.getValueOrZero(value));
				} else if (field.getType() == BiaComponentFieldType.DATE) {
					if (value == null) {
						// A missing date is shown as an underscore placeholder instead of being
						// formatted.
						return "__/__/____";
					} 

					String mask = StringUtils.getEmptyAsNull(field.getMask() != null ? GadgetResolver.convertMaskDateFlexToJava(field.getMask()) : DEFAULT_MASK_DATE);
					simpleDateFormat.applyPattern(mask);
					return simpleDateFormat.format(value);
				} else if (field.getType() == BiaComponentFieldType.DATE_TIME) {
					if (value == null) {
						return "__/__/____ __:__";
					}

					String mask = StringUtils.getEmptyAsNull(field.getMask() != null ? GadgetResolver.convertMaskDateFlexToJava(field.getMask()) : DEFAULT_MASK_DATE_TIME);
					simpleDateFormat.applyPattern(mask);

					return simpleDateFormat.format(value);
				} else if (field.getType() == BiaComponentFieldType.TIME) {
					// TIME ignores any mask and relies on TimeUtils.getDisplayableTime.
					return TimeUtils.getDisplayableTime(BiaUtils.getValueOrZero(value));
				}

				return value;
			} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06908", new Exception("Máscara inválida: " + field.getLabel()));
			}
		}

		return value;
	}

	/**
	 * Loads the logged user's saved prompt values for a resource. The ConfiguracaoRecurso key is
	 * resourceId followed by "prompt-values" (for example "dash1" becomes "dash1prompt-values"),
	 * with type "T" and the user id. Null is returned when nobody is authenticated or no record
	 * exists.
	 */
	public static Element getConfigElementByResourceId(String resourceId) throws Exception {
		AuthenticationInfo authInfo = (AuthenticationInfo) ServiceContext.getCurrent().getAutentication();

		if (authInfo != null) {
			String key = String.format("%sprompt-values", resourceId);
			String type = "T";

			JapeSession.SessionHandle hnd = null;

			try {
				hnd = JapeSession.open();

				JapeWrapper dao = JapeFactory.dao("ConfiguracaoRecurso");
				DynamicVO vo = dao.findByPK(new Object[] { key, type, authInfo.getUserID() });

				if (vo != null) {
					// CONFIG is read as a char array and parsed as XML; detachRootElement returns
					// the root on its own, without its Document.
					final Document document = XMLUtils.buildDocumentFromString(new String((char[]) vo.getProperty("CONFIG")));
					return document.detachRootElement();
				}
			} finally {
				JapeSession.close(hnd);
			}
		}

		return null;
	}

	/**
	 * Looks for the first <param> whose id equals the given id, ignoring case, and returns its
	 * value in the shapes that the fill methods split on commas.
	 */
	public static String getConfigParameterValueByIdAndConfigElement(String id, Element configElement) {
		List<Element> parametersElement = configElement.getChildren("param"); //$NON-NLS-1$

		if (parametersElement == null || parametersElement.isEmpty()) {
			return null;
		}

		for (Element parameterElement : parametersElement) {
			if (parameterElement.getAttributeValue("id").equalsIgnoreCase(id)) { //$NON-NLS-1$
				final Element iniElement = parameterElement.getChild("ini");
				final Element finElement = parameterElement.getChild("fin");
				final List<Element> valuesElement = parameterElement.getChildren("value");

				if (iniElement != null && finElement != null) {
					// <ini> and <fin> become "ini,fin", matching the split that DATE_PERIOD
					// performs.
					return iniElement.getValue() + "," + finElement.getValue();
				} else if (valuesElement != null && !valuesElement.isEmpty()) {
					// Several <value> children are joined with commas and stripped of single
					// quotes, so <value>'A'</value><value>'B'</value> gives "A,B" for MULTI_LIST.
					String value = null;
					for (Element valueElement : valuesElement) {
						value = value == null ? valueElement.getValue() : value + "," + valueElement.getValue();
					}
					return value.replace("'", "");
				} else {
					return parameterElement.getValue();
				}
			}
		}

		return null;
	}

	/**
	 * Requires NUGDG, TITULO and a CONFIG that decrypts through DashboardDecriptUtils; if any is
	 * missing the result is null. Entries the helpers reject return null and are skipped, so a
	 * malformed parameter, variable or level drops out silently while the rest of the gadget is
	 * still built.
	 */
	public static BiaGadget getGadgetFromVO(DynamicVO vo) throws Exception {
		if (vo != null) {
			final BigDecimal id = vo.asBigDecimal("NUGDG"); //$NON-NLS-1$
			final String title = vo.asString("TITULO"); //$NON-NLS-1$
			final String config = DashboardDecriptUtils.dashboardDecript(vo.asClob("CONFIG")); //$NON-NLS-1$

			if (id == null || title == null || config == null) {
				return null;
			}

			final BiaGadget gadget = new BiaGadget(id, title);

			final Element gadgetElement = XMLUtils.buildDocumentFromString(config).getRootElement();
			final Element parametersElement = gadgetElement.getChild("prompt-parameters"); //$NON-NLS-1$
			final Element localVarsElement = gadgetElement.getChild("local-vars"); //$NON-NLS-1$
			// Only <level> elements directly under the root are read; nested components are found
			// later inside each level.
			final List<Element> levelsElement = gadgetElement.getChildren("level"); //$NON-NLS-1$

			if (parametersElement != null) {
				for (Object content : parametersElement.getContent()) {
					if (content instanceof Element) {
						BiaParameter parameter = getGadgetParameterFromElement((Element) content);
						if (parameter != null) {
							gadget.addParameter(parameter);
						}
					}
				}
			}

			if (localVarsElement != null) {
				for (Object content : localVarsElement.getContent()) {
					if (content instanceof Element) {
						BiaLocalVar localVar = getGadgetLocalVarFromElement((Element) content);
						if (localVar != null) {
							gadget.addLocalVar(localVar);
						}
					}
				}
			}

			if (levelsElement != null) {
				for (Element levelElement : levelsElement) {
					final BiaLevel level = getGadgetLevelFromElement(levelElement);
					if (level != null) {
						gadget.addLevel(level);
					}
				}
			}

			return gadget;
		}

		return null;
	}

	/**
	 * Reads direct children named "parameters" and parses each one as a parameter; with no element
	 * or no such children it returns Collections.emptyList(), which is immutable.
	 */
	public static List<BiaParameter> getGadgetParametersFromElement(Element element) throws Exception {
		if (element == null) {
			return Collections.emptyList();
		}

		List<Element> parametersElement = element.getChildren("parameters");
		if (parametersElement != null && !parametersElement.isEmpty()) {
			List<BiaParameter> parameters = new ArrayList<BiaParameter>();

			for (Element parameterElement : parametersElement) {
				final BiaParameter parameter = getGadgetParameterFromElement(parameterElement);
				if (parameter != null) {
					parameters.add(parameter);
				}
			}

			return parameters;
		}

		return Collections.emptyList();
	}

	/**
	 * Needs id, description, metadata, required and a type recognized from metadata, or it returns
	 * null. keep-last and value are optional, and a missing keep-last makes Boolean.valueOf give
	 * false.
	 */
	private static BiaParameter getGadgetParameterFromElement(Element element) throws Exception {
		final String id = element.getAttributeValue("id"); //$NON-NLS-1$
		final String description = element.getAttributeValue("description"); //$NON-NLS-1$
		final String metadata = element.getAttributeValue("metadata"); //$NON-NLS-1$
		final String required = element.getAttributeValue("required"); //$NON-NLS-1$
		final String keepLast = element.getAttributeValue("keep-last"); //$NON-NLS-1$
		final String value = element.getAttributeValue("value"); //$NON-NLS-1$
		final BiaParameterType type = getGadgetParameterTypeFromMetadata(metadata);

		if (id == null || description == null || type == null || metadata == null || required == null) {
			return null;
		}

		final BiaParameter parameter = new BiaParameter(id, description, type, metadata, Boolean.valueOf(required), Boolean.valueOf(keepLast), value);

		// Except for ENTITY, each child element with both value and label attributes becomes a
		// static item; other children, such as <expression>, give null and are skipped.
		if (parameter.getType() != BiaParameterType.ENTITY) {
			for (Object content : element.getContent()) {
				if (content instanceof Element) {
					BiaParameterItem item = getGadgetParameterItemFromElement((Element) content);
					if (item != null) {
						parameter.addItem(item);
					}
				}
			}
		}

		if (parameter.getType() != BiaParameterType.SINGLE_LIST || parameter.getType() != BiaParameterType.MULTI_LIST) {
			final Element expressionElement = element.getChild("expression"); //$NON-NLS-1$
			if (expressionElement != null) {
				final BiaExpression expression = getGadgetExpressionFromElement(expressionElement);
				if (expression != null) {
					parameter.setExpression(expression);

					// An SQL expression is run here, while the gadget is being parsed, and its
					// rows are appended after any static items.
					if (expression.getType() == BiaExpressionType.SQL) {
						final List<BiaParameterItem> items = getGadgetParameterItemsFromExpression(expression);
						parameter.addItems(items);
					}
				}
			}
		}

		return parameter;
	}

	/**
	 * The expression query runs on the default DWF data source or on the named one, depending on
	 * DataSourceDescriptor.isDefaultDs. A 300-second timeout is set on the default wrapper.
	 */
	private static List<BiaParameterItem> getGadgetParameterItemsFromExpression(BiaExpression expression) throws Exception {
		List<BiaParameterItem> items = new ArrayList<BiaParameterItem>();

		final String dataSource = expression.getDataSource();
		final String query = expression.getValue();

		NativeSql nSql = null;
		JdbcWrapper jdbc = null;
		JdbcWrapper otherJdbc = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			jdbc.setQueryTimeout(300);

			if (DataSourceDescriptor.isDefaultDs(dataSource)) {
				nSql = new NativeSql(jdbc);
			} else {
				otherJdbc = EntityFacade.getJdbcWrapperFromOtherDataSource(dataSource);
				nSql = new NativeSql(otherJdbc);
			}

			nSql.appendSql(query);
			// Named parameters left in the query are filled with null, so an option query that
			// refers to prompts can still run at parse time.
			nSql.setFillNamedParametersWithNull(true);

			final ResultSet resultSet = nSql.executeQuery();

			while (resultSet.next() == true) {
				final String label = resultSet.getString("LABEL"); //$NON-NLS-1$
				final String value = resultSet.getString("VALUE"); //$NON-NLS-1$

				// Only rows with both LABEL and VALUE columns non-null become items.
				if (label != null && value != null) {
					items.add(new BiaParameterItem(value, label));
				}
			}

			return items;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JdbcWrapper.closeSession(otherJdbc);
		}
	}

	/**
	 * "datePeriod" has to be tested before "date" because the shorter prefix also matches it; in
	 * the other order a period parameter would parse as DATE. An unknown or null prefix returns
	 * null, and the parameter is then dropped.
	 */
	private static BiaParameterType getGadgetParameterTypeFromMetadata(String metadata) {
		if (metadata != null) {
			if (metadata.startsWith("datePeriod")) { //$NON-NLS-1$
				return BiaParameterType.DATE_PERIOD;
			} else if (metadata.startsWith("date")) { //$NON-NLS-1$
				return BiaParameterType.DATE;
			} else if (metadata.startsWith("singleList")) { //$NON-NLS-1$
				return BiaParameterType.SINGLE_LIST;
			} else if (metadata.startsWith("multiList")) { //$NON-NLS-1$
				return BiaParameterType.MULTI_LIST;
			} else if (metadata.startsWith("integer")) { //$NON-NLS-1$
				return BiaParameterType.INTEGER;
			} else if (metadata.startsWith("boolean")) { //$NON-NLS-1$
				return BiaParameterType.BOOLEAN;
			} else if (metadata.startsWith("entity")) { //$NON-NLS-1$
				return BiaParameterType.ENTITY;
			}
		}

		return null;
	}

	private static BiaParameterItem getGadgetParameterItemFromElement(Element element) {
		final String value = element.getAttributeValue("value"); //$NON-NLS-1$
		final String label = element.getAttributeValue("label"); //$NON-NLS-1$

		if (value == null || label == null) {
			return null;
		}

		final BiaParameterItem item = new BiaParameterItem(value, label);
		return item;
	}

	/**
	 * A local variable needs both an <expression> child that parses and an id attribute.
	 */
	private static BiaLocalVar getGadgetLocalVarFromElement(Element element) {
		final Element expressionElement = element.getChild("expression"); //$NON-NLS-1$
		if (expressionElement == null) {
			return null;
		}

		final String id = element.getAttributeValue("id"); //$NON-NLS-1$
		final BiaExpression expression = getGadgetExpressionFromElement(expressionElement);

		if (id == null || expression == null) {
			return null;
		}

		final BiaLocalVar localVar = new BiaLocalVar(id, expression);
		return localVar;
	}

	/**
	 * Requires id and description; the level's components are then gathered from anywhere in its
	 * subtree.
	 */
	private static BiaLevel getGadgetLevelFromElement(Element element) {
		final String id = element.getAttributeValue("id"); //$NON-NLS-1$
		final String description = element.getAttributeValue("description"); //$NON-NLS-1$

		if (id == null || description == null) {
			return null;
		}

		final BiaLevel level = new BiaLevel(id, description);

		extractGadgetLevelComponentsFromElement(element, level);

		return level;
	}

	/**
	 * A depth-first search. The element itself is tested first; when it forms a component, its
	 * subtree is not searched further, and otherwise every child is searched the same way.
	 */
	private static void extractGadgetLevelComponentsFromElement(Element element, BiaLevel level) {
		final BiaComponent component = getGadgetLevelComponentFromElement(element);

		if (component != null) {
			level.addComponent(component);
		} else {
			List<Element> children = element.getChildren();
			if (children != null && !children.isEmpty()) {
				for (Element child : children) {
					extractGadgetLevelComponentsFromElement(child, level);
				}
			}
		}
	}

	/**
	 * An element counts as a component only when it has an <expression> child that parses and an
	 * id. Series are parsed before metadata so each field can find its series.
	 */
	private static BiaComponent getGadgetLevelComponentFromElement(Element element) {
		final Element expressionElement = element.getChild("expression"); //$NON-NLS-1$
		final Element seriesElement = element.getChild("series"); //$NON-NLS-1$
		final Element metadataElement = element.getChild("metadata"); //$NON-NLS-1$

		if (expressionElement == null) {
			return null;
		}

		final String id = element.getAttributeValue("id"); //$NON-NLS-1$
		final String suggestionToDraw = getSuggestionToDrawFromElement(element);
		final BiaExpression expression = getGadgetExpressionFromElement(expressionElement);

		if (id == null || expression == null) {
			return null;
		}

		final BiaComponent component = new BiaComponent(id, expression, suggestionToDraw);

		if (seriesElement != null) {
			extractGadgetLevelComponentSeriesFromElement(seriesElement, component);
		}

		if (metadataElement != null) {
			for (Object content : metadataElement.getContent()) {
				if (content instanceof Element) {
					BiaComponentField field = getGadgetLevelComponentFieldFromElement((Element) content);
					if (field != null) {
						// A field named VLRNOTA matches the series whose yField is "$VLRNOTA", and
						// takes that series' display text, stripped of "$" tokens, as its label,
						// plus the series color.
						String yField = "$" + field.getName();
						BiaComponentSerie serie = component.getSerieByYField(yField);
						if (serie != null) {
							field.setLabel(normalizeSerieName(serie.getDisplay()));
							field.setColor(serie.getColor());
						}

						component.addField(field);
					}
				}
			}
		}

		return component;
	}

	/**
	 * Maps the element to a drawing hint: simple-value gives card; chart of type bar or column
	 * gives bar_chart, pizza or donut gives pie_chart, and line gives line_chart; anything else
	 * gives table.
	 */
	private static String getSuggestionToDrawFromElement(Element element) {
		final String name = element.getName();
		final String type = element.getAttributeValue("type");

		if (name.equalsIgnoreCase("simple-value")) {
			return "card";
		} else if (name.equalsIgnoreCase("chart")) {
			if (type.equalsIgnoreCase("bar") || type.equalsIgnoreCase("column")) {
				return "bar_chart";
			} else if (type.equalsIgnoreCase("pizza") || type.equalsIgnoreCase("donut")) {
				return "pie_chart";
			} else if (type.equalsIgnoreCase("line")) {
				return "line_chart";
			}
		}

		return "table";
	}

	/**
	 * When a <calculated> child exists it must contain a <formula>, or the field is dropped; name,
	 * label and a known type letter are also required, while mask may be null.
	 */
	private static BiaComponentField getGadgetLevelComponentFieldFromElement(Element element) {
		final Element calculatedElement = element.getChild("calculated"); //$NON-NLS-1$

		String formula = null;
		if (calculatedElement != null) {
			final Element formulaElement = calculatedElement.getChild("formula"); //$NON-NLS-1$
			if (formulaElement == null) {
				return null;
			}

			formula = formulaElement.getValue();
		}

		BiaComponentFieldType type;
		final String name = element.getAttributeValue("name"); //$NON-NLS-1$
		final String label = element.getAttributeValue("label"); //$NON-NLS-1$
		final String mask = element.getAttributeValue("mask"); //$NON-NLS-1$

		type = getGadgetLevelComponentFieldTypeFromValue(element.getAttributeValue("type")); //$NON-NLS-1$

		if (name == null || label == null || type == null) {
			return null;
		}

		final BiaComponentField field = new BiaComponentField(name, label, type, mask, formula);
		return field;
	}

	/**
	 * Type letters compare ignoring case; any letter outside this set returns null, which drops
	 * the field.
	 */
	private static BiaComponentFieldType getGadgetLevelComponentFieldTypeFromValue(String value) {
		if (value != null) {
			if (value.equalsIgnoreCase("I")) { //$NON-NLS-1$
				return BiaComponentFieldType.INTEGER;
			} else if (value.equalsIgnoreCase("S")) { //$NON-NLS-1$
				return BiaComponentFieldType.STRING;
			} else if (value.equalsIgnoreCase("F")) { //$NON-NLS-1$
				return BiaComponentFieldType.DECIMAL;
			} else if (value.equalsIgnoreCase("D")) { //$NON-NLS-1$
				return BiaComponentFieldType.DATE;
			} else if (value.equalsIgnoreCase("T")) { //$NON-NLS-1$
				return BiaComponentFieldType.DATE_TIME;
			} else if (value.equalsIgnoreCase("H")) { //$NON-NLS-1$
				return BiaComponentFieldType.TIME;
			} else if (value.equalsIgnoreCase("C")) { //$NON-NLS-1$
				return BiaComponentFieldType.CURRENCY;
			} else if (value.equalsIgnoreCase("X")) { //$NON-NLS-1$
				return BiaComponentFieldType.UNKNOWN;
			}
		}

		return null;
	}

	/**
	 * Uses the same depth-first search as level components: a valid series is kept without
	 * searching its children, and otherwise the search goes down through every child.
	 */
	private static void extractGadgetLevelComponentSeriesFromElement(Element element, BiaComponent component) {
		final BiaComponentSerie serie = getGadgetLevelComponentSerieFromElement(element);

		if (serie != null) {
			component.addSerie(serie);
		} else {
			List<Element> children = element.getChildren();
			if (children != null && !children.isEmpty()) {
				for (Element child : children) {
					extractGadgetLevelComponentSeriesFromElement(child, component);
				}
			}
		}
	}

	/**
	 * Requires xField, yField and display child texts. A color such as "0xFF0000" becomes
	 * "#FF0000" and is kept only if BiaUtils.isHexColor accepts it. An unknown series type stays
	 * null.
	 */
	private static BiaComponentSerie getGadgetLevelComponentSerieFromElement(Element element) {
		final String xField = element.getChildText("xField"); 
		final String yField = element.getChildText("yField"); //$NON-NLS-1$
		final String display = element.getChildText("display"); //$NON-NLS-1$
		String color = element.getChildText("color"); //$NON-NLS-1$
		final BiaComponentSerieType type = getGadgetLevelComponentSerieTypeFromValue(element.getAttributeValue("type")); //$NON-NLS-1$

		if (xField == null || yField == null || display == null) {
			return null;
		}

		if (color != null) {
			color = color.replace("0x", "#");
		}

		if (!BiaUtils.isHexColor(color)) {
			color = null;
		}

		final BiaComponentSerie serie = new BiaComponentSerie(xField, yField, display, type, color);
		return serie;
	}

	private static BiaComponentSerieType getGadgetLevelComponentSerieTypeFromValue(String value) {
		if (value != null) {
			if (value.equalsIgnoreCase("bar")) { //$NON-NLS-1$
				return BiaComponentSerieType.BAR;
			} else if (value.equalsIgnoreCase("line")) { //$NON-NLS-1$
				return BiaComponentSerieType.LINE;
			}
		}

		return null;
	}

	/**
	 * The trimmed element text is the query; data-source is optional and is later checked by
	 * DataSourceDescriptor.isDefaultDs.
	 */
	private static BiaExpression getGadgetExpressionFromElement(Element element) {
		final String dataSource = element.getAttributeValue("data-source"); //$NON-NLS-1$
		final String value = element.getTextTrim(); 
		final BiaExpressionType type = getGadgetExpressionTypeFromValue(element.getAttributeValue("type"));

		if (type == null || value == null) {
			return null;
		}

		final BiaExpression expression = new BiaExpression(type, dataSource, value);
		return expression;
	}

	/**
	 * Only SQL, in any letter case, is recognized. Any other type gives null, which drops the
	 * owning local variable or component and leaves a parameter without an expression.
	 */
	private static BiaExpressionType getGadgetExpressionTypeFromValue(String value) {
		if (value.equalsIgnoreCase("SQL")) { //$NON-NLS-1$
			return BiaExpressionType.SQL;
		}

		return null;
	}

}
