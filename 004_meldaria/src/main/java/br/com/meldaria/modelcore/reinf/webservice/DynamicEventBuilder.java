/*
 * Turns a queued event into an XML tree by loading SQL templates from resources, binding named
 * parameters, running the query and mapping each result column to an element or attribute as
 * directed by the template's METADATA block. The public process overloads choose the template from
 * the event type and action, then call the private recursive process, which recurses into
 * dependent contexts for each row. Once the tree is built, it is wrapped in an envelope template
 * and given the envelope's namespace. Static state shared by all calls: the global variable map,
 * one JavaScript engine for conditional expressions, the last built element and a debug counter.
 */
package br.com.meldaria.modelcore.reinf.webservice;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.reinf.ReinfInternalUtils;
import br.com.meldaria.modelcore.reinf.ReinfService;
import br.com.meldaria.modelcore.reinf.dao.EventoFilaReinf;
import br.com.meldaria.modelcore.reinf.templates.TemplateConstants;
import br.com.meldaria.modelcore.reinf.templates.VariablesProperties;
import br.com.meldaria.modelcore.reinf.util.ReinfSqlHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

import org.jdom.Document;
import org.jdom.Element;

public class DynamicEventBuilder {

	/**
	 * Matches named parameters such as ":codEmp" or ":$EVENT.CODIGO", optionally ending in one
	 * single-digit index like "[3]". getListParametros drops the leading colon and upper-cases the
	 * match, so ":$event.codigo" becomes "$EVENT.CODIGO".
	 */
	private static final Pattern regexNamedParams = Pattern.compile(":\\$?\\b\\w+(\\.\\w+(?:\\[(\\d)\\])?)?",
			Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

	public static final String MAIN_ELEM_NAME = "main";

	/**
	 * Counts every private process call in the JVM while debug is on and is never reset.
	 */
	private static int qtdExecProcess = 0;
	/**
	 * Keys are kept wrapped as "${name}", so a String column whose whole value equals such a key
	 * is swapped for the variable's value.
	 */
	private static Map<String, String> globalVariables = new HashMap<String, String>();
	/**
	 * One engine is shared by all calls. Each row gets its own bindings from getBindingsForRow, so
	 * values do not carry over between rows.
	 */
	private static ScriptEngine jsEngine = new ScriptEngineManager().getEngineByName("javascript");
	/**
	 * Holds the event element from the most recent top-level process call, before it is wrapped in
	 * the envelope.
	 */
	private static Element crrElement;
	static {

		/*
		 * registra automaticamente todas as variaveis do arquivo properties.
		 */
		for (Map.Entry<Object, Object> prop : VariablesProperties.getInstance().entrySet()) {
			// Runs once at class load. A later addGlobalVariable with the same name overwrites the
			// property's value.
			addGlobalVariable(prop.getKey().toString(), prop.getValue().toString());
		}
	}

	/**
	 * cadastra uma variavel global
	 * 
	 * @param name
	 * @param value
	 */
	public static void addGlobalVariable(String name, String value) {
		// For example, name "processo.emissao" is stored under "${processo.emissao}", which is the
		// key getIdeEventoElem reads.
		globalVariables.put(new StringBuilder().append("${").append(name).append("}").toString(), value);
	}

	/**
	 * processa o xml do evento.
	 * 
	 * @param evento
	 * @param options
	 * @return
	 * @throws Exception
	 */
	public static Element process(EventoFilaReinf evento, BuilderOptions options) throws Exception {
		// With null params, the SQL parameters are resolved by DynamicEventParameterProcessor.
		// With a null connection, one is opened and closed here.
		return process(evento, null, options, null);
	}

	/**
	 * processa o xml do evento.
	 * 
	 * @param evento
	 * @param options
	 * @param c
	 * @return
	 * @throws Exception
	 */
	public static Element process(EventoFilaReinf evento, BuilderOptions options, Connection c) throws Exception {
		// Like the two-argument overload, but reuses the caller's connection, which is left open.
		return process(evento, null, options, c);
	}

	/**
	 * processa o xml do evento.
	 * 
	 * @param evento
	 * @param params
	 * @param options
	 * @param c
	 * @return
	 * @throws Exception
	 */
	public static Element process(EventoFilaReinf evento, Map<String, Object> params, BuilderOptions options,
			Connection c) throws Exception {
		// Set only when the connection is opened here, so the finally block never closes a
		// caller's connection.
		boolean closeConn = false;

		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = dwf.getJdbcWrapper();

		try {
			if (c == null) {

				c = jdbc.getConnection();
				closeConn = true;

			}

			// Checked before buildFromDb so the error message can name the event key.
			if (evento.getAcao() == null) {
				throw new IllegalArgumentException(
						"A ação do evento não pode ser nula. [" + evento.getChave() + "]");
			}

			ReinfInternalUtils.AcaoEvento acao = ReinfInternalUtils.AcaoEvento.buildFromDb(evento.getAcao());

			String sqlName = null;

			// Chooses the template. R1000/R1070 map the action to inc, del or upd. R2098/R2099
			// always use inc.sql. Other types use del.sql only for EXCLUSAO. For example, an R2010
			// event with EXCLUSAO loads del.sql.
			if (Arrays.asList("R1000", "R1070").contains(evento.getTipoEvento())) {
				if (acao == ReinfInternalUtils.AcaoEvento.INCLUSAO) {
					sqlName = "inc.sql";
				} else if (acao == ReinfInternalUtils.AcaoEvento.EXCLUSAO) {
					sqlName = "del.sql";
				} else {
					sqlName = "upd.sql";
				}
			} else if (Arrays.asList("R2098", "R2099").contains(evento.getTipoEvento())) {
				sqlName = "inc.sql";
			} else {
				if (acao == ReinfInternalUtils.AcaoEvento.EXCLUSAO) {
					sqlName = "del.sql";
				} else {
					sqlName = "inc.sql";
				}
			}

			// The top-level context's element name is "main". The private process gives it the id
			// attribute.
			BuilderContext ctx = new BuilderContext(sqlName, MAIN_ELEM_NAME, c, evento, options);

			Element eventElem = process(ctx, params, evento);

			// Stored statically so callers can get it back with getElement.
			setElement(eventElem);

			eventElem.getName();

			// The envelope resource contains ${name} and ${version} placeholders, which are filled
			// in place below.
			StringBuffer rootElemSb = NativeSql.getStringBufferSQLFromResource(TemplateConstants.class,
					"templateEvento.xml");

			String eventName = ReinfInternalUtils.convertEventName(eventElem.getName());

			StringUtils.replaceString("${name}", eventName, rootElemSb);
			StringUtils.replaceString("${version}", options.namespaceVersionEvent, rootElemSb);

			try {
				Document doc = XMLUtils.buildDocumentFromString(rootElemSb.toString());
				Element rootElem = doc.getRootElement();

				// Copies the envelope namespace onto the event subtree before attaching it, so all
				// descendants share that namespace.
				XMLUtils.setNamespaceRecursively(eventElem, rootElem.getNamespace());

				// JDOM addContent returns the parent, so the caller gets the envelope root, not
				// the event element.
				return rootElem.addContent(eventElem);
			} catch (Exception e) {
				ReinfService.getInstance()
						.printFromDebug(" ******************************* DynamicEventBuilder Exception " + e.getMessage(), e);
				throw e;
			}
		} finally {
			// Runs on success and on failure.
			if (closeConn) {
				EnvironmentUtil.close(c);
			}
		}
	}

	public static void setElement(Element e) {
		crrElement = e;
	}

	public static Element getElement() {
		return crrElement;
	}

	/**
	 * ideEvento block: tpAmb is empty when null. procEmi comes from the "${processo.emissao}"
	 * global variable.
	 */
	private static Element getIdeEventoElem(EventoFilaReinf evento, BuilderOptions options) {

		Element ideEventoElem = new Element("ideEvento");

		XMLUtils.addContentElement(ideEventoElem, "tpAmb", evento.getTpAmb() != null ? evento.getTpAmb().toString() : "");
		XMLUtils.addContentElement(ideEventoElem, "procEmi", globalVariables.get("${processo.emissao}"));
		XMLUtils.addContentElement(ideEventoElem, "verProc", evento.getVerProc());

		return ideEventoElem;

	}

	/**
	 * processa um contexto.
	 * 
	 * @param ctx
	 * @param params
	 * @param evento
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	private static Element process(BuilderContext ctx, Map<String, Object> params, EventoFilaReinf evento)
			throws Exception {

		// The template path is the context's sqlPath prefix followed by the chosen file name, such
		// as inc.sql.
		String sqlPath = new StringBuilder(ctx.sqlPath).append(ctx.sqlName).toString();
		StringBuffer sqlBuff = new StringBuffer(NativeSql.loadSQLFromResource(TemplateConstants.class, sqlPath));

		StringBuffer metadata = ReinfSqlHelper.onlySQLBlock(sqlBuff, "METADATA");
		String rootElemName = ctx.elemName;

		if(ReinfService.getInstance().isDebugParam()) {
			qtdExecProcess++;
			ReinfService.getInstance().printFromDebug("** rootElemName:" + rootElemName + " Qtd execução da process() "+ qtdExecProcess);
		}
		
		// Metadata is parsed only when the block is non-empty and the context has no dependent
		// contexts yet.
		if (metadata.length() > 0 && ctx.depCtxs == null) {
			ctx.parseMetadata(metadata);
		}

		if (ctx.parentCtx == null) {
			rootElemName = ctx.elemName;
		}

		boolean isExclusaoMovimentoDoReinf = false;
		boolean isPointSeparator = false;

		ReinfInternalUtils.AcaoEvento acao = ReinfInternalUtils.AcaoEvento.buildFromDb(evento.getAcao());

		// For example, an exclusion of an R2010 event sets this flag, while an exclusion of an
		// R1000 event does not. Flagged events also get the ideEvento header.
		if (acao == ReinfInternalUtils.AcaoEvento.EXCLUSAO
				&& !Arrays.asList("R1000", "R1070", "R2098", "R2099").contains(evento.getTipoEvento())) {
			isExclusaoMovimentoDoReinf = true;
		}
		Element rootElem = null;

		EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
		JdbcWrapper jdbc = null;
		try {

			jdbc = dwf.getJdbcWrapper();
			// This session belongs to this call only. The outer finally closes it even if the
			// query fails.
			jdbc.openSession();

			ReinfSqlHelper sqlHelper = new ReinfSqlHelper(jdbc);
			sqlHelper.setSqlBuffer(sqlBuff);
			// The dialect tag passed here comes from whether the wrapper reports Oracle.
			sqlHelper.removeSQLComment(jdbc.isOracle() ? "ORACLE" : "MSSQL");

			// With caller params, the resolver runs only when at least one required name is
			// missing. The loop stops at the first missing name, so tryToResolve ends true only in
			// that case. An empty list leaves it false. The resolver is given the same map, so
			// resolved values are added to it.
			if (params != null) {

				List<String> requiredParamlist = getListParametros(sqlHelper);

				boolean tryToResolve = false;

				for (String requiredParam : requiredParamlist) {
					tryToResolve = !params.containsKey(requiredParam);

					if (tryToResolve) {
						break;
					}
				}

				if (tryToResolve) {
					DynamicEventParameterProcessor.processParameters(ctx.evento, requiredParamlist, params,
							ctx.conn);
				}
			} else {
				// With no caller params, the resolver builds the whole map from the names found in
				// the SQL.
				params = DynamicEventParameterProcessor.processParameters(ctx.evento, getListParametros(sqlHelper),
						ctx.conn);
			}

			ReinfService.getInstance().printFromDebug(sqlBuff.toString() + "\n params : " + params);

			// Every map entry is bound, including ones the SQL does not use.
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				sqlHelper.setNamedParameter(entry.getKey(), entry.getValue());
			}

			ResultSet rs = null;

			// For the top-level context the element gets the event id. For subqueries it is the
			// container for one element per row.
			rootElem = new Element(rootElemName.trim());
			if (ctx.parentCtx == null) {
				rootElem.setAttribute("id", ctx.evento.getChaveEvento());
				if (Arrays.asList("R1000", "R1070").contains(evento.getTipoEvento())
				|| isExclusaoMovimentoDoReinf) {
					rootElem.addContent(getIdeEventoElem(ctx.evento, ctx.options));
				}
			}
			
			try {
				rs = sqlHelper.executeQuery();

				boolean hasNext = rs.next();

				if (hasNext) {
					int numOcorr = 0;
					ResultSetMetaData rsmd = rs.getMetaData();
					// do-while because the first next() already moved to the first row.
					do {
						// Cache is per row, so each row builds its own intermediate path elements.
						Map<String, Element> pathCache = new HashMap<String, Element>();
						numOcorr++;
						ReinfService.getInstance().printFromDebug("** rootElemName:" + rootElemName + " numOcorr " + numOcorr);

						Element rowElem = null;
						Map<String, Object> rowMap = new LinkedHashMap<String, Object>();

						// Subquery rows each get their own element. Top-level rows all write into
						// the same root element.
						if (ctx.parentCtx != null) {
							if (ctx.rootMD == null) {
								throw new Exception("Em subqueries o metadado $ROOT.name é obrigatório.");
							}

							// For example, with maxOcor 2 the third row makes numOcorr 3 and
							// throws. A maxOcor of 0 disables the limit.
							if (ctx.md != null && ctx.md.maxOcor > 0) {
								if (numOcorr > ctx.md.maxOcor) {
									throw new Exception("A subquery retornou mais linhas do que o permitido. ["
											+ numOcorr + "," + ctx.md.maxOcor + "]");
								}
							}

							rowElem = new Element(ctx.elemName);
							rootElem.addContent(rowElem);
						} else {
							rowElem = rootElem;
						}

						// Values by column type: Number to BigDecimal, Date subclasses to
						// Timestamp, String after global-variable substitution and character
						// cleanup. Other types are filled only from a param named "$EVENT.<LABEL>"
						// and are skipped otherwise.
						for (int i = 1; i <= rsmd.getColumnCount(); i++) {
							String colName = rsmd.getColumnLabel(i);
							String colParam = "$EVENT." + colName.toUpperCase();

							Class<?> type = Class.forName(rsmd.getColumnClassName(i));

							Object value = null;

							// For nmRazao/classTrib with tpAmb 2 and the CLEAN_ALL action, the
							// database value is replaced by a fixed value.
							if ((colName.equals("nmRazao") || colName.equals("classTrib")) && evento.getTpAmb().compareTo(BigDecimal.valueOf(2)) == 0 
									&& evento.getAcao().equals(ReinfInternalUtils.AcaoEvento.CLEAN_ALL.getAcao())) {
								value = getValueElementToCleanAllEvent(colName);

								rowMap.put(colName, value);
							} else {
								if (Number.class.isAssignableFrom(type)) {
									value = rs.getBigDecimal(i);
								} else if (Date.class.isAssignableFrom(type)) {
									value = rs.getTimestamp(i);
								} else if (String.class.isAssignableFrom(type)) {
									value = rs.getString(i);

									String varValue = globalVariables.get(value);

									if (varValue != null) {
										value = varValue;
									}

									if (value != null) {
										value = removeCaracteresEspeciais(value.toString());
									}

								} else if (params.containsKey(colParam)) {
									value = params.get(colParam);
								} else {
									continue;
								}

								rowMap.put(colName, value);
							}
						}

						// A conditional path whose expression is false for this row is
						// blacklisted. Any column whose metadata path starts with it is dropped.
						// For example, blacklisting "ideContri" drops "ideContri/infoContri".
						Collection<BuilderContext.PathMD> conditionalPaths = ctx.conditionalPaths.values();
						Collection<String> pathsBlackList = new ArrayList<String>();
						Bindings bindingsForRow = getBindingsForRow(rowMap);
						for (BuilderContext.PathMD condPath : conditionalPaths) {
							if (!evaluateExp(condPath.ifClause, bindingsForRow)) {
								pathsBlackList.add(condPath.name);
							}
						}

						// Per column, in order: skipped if ignored, skipped if its path is
						// blacklisted, skipped if its own condition is false, then formatted by
						// asString. Empty optional values are skipped. Empty required values set a
						// message on the event but are still written.
						blackListCheck: for (Map.Entry<String, Object> entry : rowMap.entrySet()) {
							String mdName = entry.getKey();
							Object value = entry.getValue();

							BuilderContext.ColumnMD md = ctx.getColumnMD(mdName);
							if (md != null && md.ignore)
								continue;

							if (md != null && md.path != null) {
								if (pathsBlackList.size() > 0) {
									for (String path : pathsBlackList) {
										if (md.path.startsWith(path)) {
											continue blackListCheck;
										}
									}
								}
							}

							if (md != null && StringUtils.isNotEmpty(md.ifClause)) {
								if (!evaluateExp(md.ifClause, bindingsForRow)) {
									continue;
								}
							}

							if (md != null) {
								value = md.asString(mdName, value, isPointSeparator);
							}

							if (StringUtils.isEmpty(value)) {
								if (md != null && md.required) {
									String msgErro = "Campo obrigatório com valor não informado. [" + mdName + "]";
									evento.setMsg(msgErro);
								} else {
									continue;
								}
							}

							String colName;
							// A metadata name overrides the column label as the XML name.
							if (md != null && md.name != null) {
								colName = md.name;
							} else {
								colName = mdName;
							}

							if (md != null && "ATTR".equals(md.type)) {
								XMLUtils.setAttibuteValue(getPathElement(rowElem, md, pathCache), colName, value);
							} else {

								XMLUtils.addContentElement(getPathElement(rowElem, md, pathCache), colName, value);
							}
						}

						// Each dependent context runs once per row. childMD.params maps each
						// sub-query parameter name to a column of this row, for example {":ID" ->
						// "idCol"} binds the row's idCol value.
						if (ctx.depCtxs != null) {
							for (BuilderContext depCtx : ctx.depCtxs) {
								Map<String, Object> depParams = new HashMap<String, Object>();
								BuilderContext.ColumnMD childMD = ctx.getColumnMD(depCtx.elemName);

								if (childMD.params != null) {
									for (Map.Entry<String, Object> entry : childMD.params.entrySet()) {
										depParams.put(entry.getKey(), rowMap.get(entry.getValue()));
									}
								}

								Element depElem = process(depCtx, depParams, evento);

								Element pathElem = getPathElement(rowElem, childMD, pathCache);

								// PSQ moves the child's row elements directly under the path
								// element, dropping the child's wrapper. Its condition is checked
								// after the sub-query has already run.
								if ("PSQ".equals(childMD.type)) {
									ReinfService.getInstance().printFromDebug("** rootElemName:" + rootElemName + " CAMPO TIPO \"PSQ\": path="
											+ childMD.path + " sql=" + childMD.sql);
									List<Element> childs = new ArrayList<Element>();

									if (StringUtils.isNotEmpty(childMD.ifClause)) {
										if (!evaluateExp(childMD.ifClause, bindingsForRow)) {
											continue;
										}
									}

									// Children are copied to a list first because detach changes
									// the live child list being iterated.
									for (Object o : depElem.getChildren()) {
										if (!childs.contains((Element) o)) {
											childs.add((Element) o);
										}
									}

									for (Element c : childs) {
										pathElem.addContent(c.detach());
									}
								} else {
									pathElem.addContent(depElem);
								}
							}
						}

						hasNext = rs.next();

						if (hasNext && ctx.parentCtx == null) {

						}
					} while (hasNext);

					if (ctx.parentCtx != null) {
						if (ctx.md != null && ctx.md.minOcor > 0) {
							if (numOcorr < ctx.md.minOcor) {

							}
						}
					}
				}
			} catch (Exception e) {
				// The full stack trace goes to the debug output, and a short message is stored on
				// the event before rethrowing.
				StringWriter errors = new StringWriter();

				e.printStackTrace(new PrintWriter(errors));
				ReinfService.getInstance().printFromDebug(String.format(" ***************** Falha ao processar o evento. Elemento [%s]. Error: \n %s",
						ctx.elemName, errors.toString()), e);
				String msgErro = String.format("Falha ao processar o evento. Elemento [%s]. Error: %s", ctx.elemName,
						e.getMessage());
				evento.setMsg(msgErro);

				throw e;
			} finally {
				// Runs on success and on failure, releasing statement resources and the result
				// set.
				NativeSql.releaseResources(sqlHelper.getNativeSql());
				JdbcUtils.closeResultSet(rs);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		// With no rows, the element has no row data. For the top level it still has the id and,
		// where applicable, ideEvento.
		return rootElem;
	}

	/**
	 * retorna a lista de parametros de uma consulta.
	 * 
	 * @param sql
	 * @return
	 */
	private static List<String> getListParametros(ReinfSqlHelper sql) throws Exception {

		// The set removes duplicates. ":codEmp" and ":CODEMP" both become "CODEMP". The returned
		// order follows the HashSet, not the SQL.
		Set<String> namedParameters = new HashSet<String>();

		// Works on a copy so removing literals does not change the SQL to be executed.
		StringBuffer sqlBuf = new StringBuffer(sql.getSqlBuffer());

		// remove as strings.
		StringUtils.removeTokens(sqlBuf, "''", "literal_str");

		Matcher m = regexNamedParams.matcher(sqlBuf);

		while (m.find()) {
			String pName = m.group();

			pName = pName.substring(1).toUpperCase();

			namedParameters.add(pName);
		}

		return Arrays.asList(namedParameters.toArray(new String[] {}));
	}

	/**
	 * cria o escopo de script com os valores da linha.
	 */
	private static Bindings getBindingsForRow(Map<String, Object> rowMap) {
		// Column labels become script variable names, so a condition like "classTrib == '00'"
		// reads the row's value.
		ScriptContext newContext = new SimpleScriptContext();
		newContext.setBindings(jsEngine.createBindings(), ScriptContext.ENGINE_SCOPE);
		Bindings engineScope = newContext.getBindings(ScriptContext.ENGINE_SCOPE);

		for (Map.Entry<String, Object> entry : rowMap.entrySet()) {
			engineScope.put(entry.getKey(), entry.getValue());
		}

		return engineScope;
	}

	/**
	 * avalia uma expressao javascript como booleano.
	 */
	private static boolean evaluateExp(String expression, Bindings scope) {
		// A null result is false. Otherwise only a string equal to "true", ignoring case, is true,
		// so a numeric result of 1 counts as false. Script errors are rethrown with the expression
		// text.
		try {
			Object o = jsEngine.eval(expression, scope);

			if (o == null) {
				return false;
			} else {
				return Boolean.valueOf(o.toString());
			}
		} catch (Exception e) {
			IllegalArgumentException exc = new IllegalArgumentException(
					String.format("Erro ao executar expressão;\r\n %s.", expression));
			exc.initCause(e);

			throw exc;
		}
	}

	/**
	 * retorna o elemento do caminho do metadado, criando os intermediarios.
	 */
	private static Element getPathElement(Element rootElem, BuilderContext.ColumnMD md, Map<String, Element> pathCache) {
		// For path "a/b", the first existing child named "a" is reused or created, then "b" under
		// it. The final element is cached by the full path string for the rest of the row.
		if (md != null && md.path != null) {
			Element pathElem = pathCache.get(md.path);

			if (pathElem == null) {
				pathElem = rootElem;
				String[] pathArr = md.path.split("/");

				for (String path : pathArr) {
					path = path.trim();

					Element childElem = pathElem.getChild(path);

					if (childElem == null) {
						childElem = new Element(path);
						pathElem.addContent(childElem);
					}
					pathElem = childElem;
				}

				pathCache.put(md.path, pathElem);
			}

			return pathElem;
		} else {
			return rootElem;
		}
	}

	/**
	 * classe com as opções do build;
	 *
	 */
	public static class BuilderOptions {
		/**
		 * Processo de emissão: 1 - Aplicativo gerador do evento.
		 */
		public int procEmi = 1;

		/**
		 * Versão do schema.
		 */
		public String schemaVersion = "i201";
		/**
		 * Namespace da versão do evento.
		 */
		public String namespaceVersionEvent = "02_02_00";

		/**
		 * Namespace da versão do lote.
		 */
		public String namespaceVersionLote = "1_1_1";
	}

	/**
	 * Método responsável por obter valor a ser inserido na tag
	 * @param nameElement Nome do elemento Xml a ter seu valor retornado
	 * @return O valor a ser inserido no elemento.
	 */
	private static String getValueElementToCleanAllEvent(String nameElement) {
		// Only called with nmRazao or classTrib. Any other name yields null.
		String valueElement = null;
		if (nameElement.equals("nmRazao")) {
			valueElement = "RemoverEmpregadorDaBaseDeDadosDaProducaoRestrita";
		} else if (nameElement.equals("classTrib")) {
			valueElement = "00";
		}
		return valueElement;
	}

	/**
	 * Remove todos os caracteres especiais de uma <code>String</code>.
	 *
	 * @param text
	 *            texto com caracteres especiais.
	 * @return texto operacionalizado sem caracteres especiais.
	 */
	private static String removeCaracteresEspeciais(String text) throws Exception {
		// Null is passed through unchanged. Otherwise the library cleanup runs first, then the
		// listed symbols are removed, and ª, º and ° become "." (so "1º" turns into "1."), then
		// accents are replaced and the result is trimmed.
		if (text == null) {
			return null;
		}

		text = StringUtils.removerCaracteresEspeciais(text);

		StringBuffer newText = new StringBuffer(text);

		StringUtils.replaceString("?", "", newText, true);
		StringUtils.replaceString("¹", "", newText, true);
		StringUtils.replaceString("²", "", newText, true);
		StringUtils.replaceString("³", "", newText, true);
		StringUtils.replaceString("£", "", newText, true); // remover Cifrao moeda Libra.
		StringUtils.replaceString("¢", "", newText, true); // remover Cifrao moeda centavo.
		StringUtils.replaceString("¬", "", newText, true);
		StringUtils.replaceString("§", "", newText, true);
		StringUtils.replaceString("ª", ".", newText, true);
		StringUtils.replaceString("º", ".", newText, true);
		StringUtils.replaceString("°", ".", newText, true);
		StringUtils.replaceString("´", "", newText, true);

		StringUtils.replaceAccentuatedChars(newText);

		return newText.toString().trim();
	}

}
