/*
 * Builds an output XML document by walking a JDOM template whose elements carry directives in a
 * `_meta` attribute, `_when` Groovy conditions, and child `_meta` elements that declare SQL data
 * sets. Callers set variables, the template, a QueryExecutor and an optional ResourceProvider
 * through the chained setters, then call generate. generate clears per-run state and recursively
 * copies each template element, runs the declared queries, repeats elements per data set row and
 * fills leaf text from variables, formulas or data set columns. Formatters and the implicit data
 * set live on stacks that are pushed per template level and popped when that level ends. Content
 * violations are collected as messages and make generate return null, while malformed templates
 * throw.
 */
package br.com.meldaria.modelcore.fiscal.xml;

import static com.meldaria.util.StringUtils.getEmptyAsNull;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Not meant for concurrent use: every run mutates the shared stacks, maps and formula binding held
 * in the fields below.
 */
public class XMLGenerator {

	/**
	 * Entries set through global survive clearVars and are copied over the per-run variables at
	 * the start of every generate.
	 */
	private Map<String, Object> globalVariables = new HashMap<String, Object>();

	/**
	 * Keys are upper-cased names; read by $v{} references in eval and by plain named SQL
	 * parameters in fetchData.
	 */
	private Map<String, Object> variables = new HashMap<String, Object>();
	private Document templateDoc;
	private QueryExecutor queryExecutor;
	private ResourceProvider resourceProvider;
	/**
	 * Data sets visible at the current template level, keyed by upper-cased alias; each entry is
	 * removed by a finalization task when its declaring level ends.
	 */
	private Map<String, DataSet> dataSetsByAlias = new HashMap<String, DataSet>();
	/**
	 * The top entry is the implicit data set that leaves without data.from read from; it is pushed
	 * for scope 'ahead' declarations and for the duration of each iteration.
	 */
	private Stack<DataSet> dataSetScope = new Stack<DataSet>();
	/**
	 * Scoped locale symbols from mask-locale; the innermost declaration is the one peeked, and a
	 * number-mask declared later picks it up.
	 */
	private Stack<DecimalFormatSymbols> decimalFormatSymbolsScope = new Stack<DecimalFormatSymbols>();
	private Stack<DateFormat> dateFormatterScope = new Stack<DateFormat>();
	private Stack<DecimalFormat> numberFormatterScope = new Stack<DecimalFormat>();
	/**
	 * Holds the levelCounter value of each active for.each or content.for.each, so injectDataSets
	 * can tell when a declaration sits directly below one.
	 */
	private Stack<Integer> forEachLevelControl = new Stack<Integer>();
	/**
	 * A Set, so an identical message raised by several rows is kept once; any entry makes generate
	 * return null.
	 */
	private Set<String> collectedErros = new HashSet<String>();
	/**
	 * Compiled val/xval patterns keyed by their regex text; kept across runs because resetState
	 * does not clear it.
	 */
	private Map<String, Pattern> preCompiledRegex = new HashMap<String, Pattern>();
	private FormulaExecutor formulaExecutor = new FormulaExecutor();
	private ExpressionEvaluer expressionEvaluer;
	/**
	 * Depth of the traverse call in progress: raised on entry and lowered in its finally block, so
	 * it stays balanced when exceptions escape.
	 */
	private int levelCounter;
	/**
	 * Aliases whose rows are being iterated right now; DatasetIterator uses it to refuse iterating
	 * the same alias again inside itself.
	 */
	private Set<String> loopingDatasets = new HashSet<String>();

	public XMLGenerator() {
		expressionEvaluer = new ExpressionEvaluer();
	}

	/**
	 * Each entry goes through _var, so keys are upper-cased and non-empty arrays expanded exactly
	 * as with the single-value overload.
	 */
	public XMLGenerator var(Map<String, Object> m) {
		Iterator<Entry<String, Object>> ite = m.entrySet().iterator();
		while (ite.hasNext()) {
			Entry<String, Object> e = ite.next();
			_var(variables, e.getKey(), e.getValue());
		}

		return this;
	}

	public XMLGenerator var(String name, Object value) {
		_var(variables, name, value);
		return this;
	}

	public XMLGenerator global(String name, Object value) {
		_var(globalVariables, name, value);
		return this;
	}

	/**
	 * Upper-cases the name so template lookups, which also upper-case, match regardless of case. A
	 * non-empty array is expanded into indexed entries: var("cod", new int[]{7, 9}) stores COD_0=7
	 * and COD_1=9 in the map and no COD entry. An empty array throws. Other values, including
	 * null, are stored under the name and bound for formulas.
	 */
	private void _var(Map<String, Object> varSet, String name, Object value) {
		name = name.toUpperCase();

		if (value != null) {
			Class clazz = value.getClass();
			
			if (clazz.isArray()) {
				int vlen = Array.getLength(value);

				if(vlen == 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E07413",
							new IllegalStateException(
									"Impossível usar um array vazio como variável: " + name));
				}
				
				for (int i = 0; i < vlen; i++) {
					String n = name + "_" + i;
					varSet.put(n, Array.get(value, i));
					formulaExecutor.setVariable(n, value);
				}

				return;
			}
		}

		// A null value is still stored, so containsKey succeeds and a $v{} reference to it
		// evaluates to an empty string instead of throwing.
		varSet.put(name, value);
		formulaExecutor.setVariable(name, value);
	}

	public XMLGenerator template(Document doc) {
		templateDoc = doc;
		return this;
	}

	public XMLGenerator resourceProvider(ResourceProvider r) {
		resourceProvider = r;
		return this;
	}

	public XMLGenerator queryExecutor(QueryExecutor e) {
		queryExecutor = e;
		return this;
	}

	/**
	 * Requires a template and a QueryExecutor. The output keeps the template's doctype and base
	 * URI, and its root is a copy of the template root filled by traverse. The document is
	 * returned only when the root received content and no message was collected; otherwise the
	 * result is null and getCollectedErros holds the reasons.
	 */
	public Document generate() throws Exception {
		if (templateDoc == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07414",
					new IllegalStateException("Um template de XML deve ser fornecido"));
		}

		if (queryExecutor == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07415",
					new IllegalStateException("Um QueryExecutor deve ser fornecido"));
		}

		// Order matters: resetState replaces the formula binding, and prepareVariables then
		// refills it with the current variables.
		resetState();
		prepareVariables();

		Document workDoc = new Document();
		workDoc.setDocType(templateDoc.getDocType());
		workDoc.setBaseURI(templateDoc.getBaseURI());

		Element workRoot = copyElementIgnoringContent(templateDoc.getRootElement());

		// Starts depth counting at zero so the root's traverse runs at level 1 and the for.each
		// level checks in injectDataSets line up.
		levelCounter = 0;
		traverse(templateDoc.getRootElement(), workRoot);

		if (workRoot.getContentSize() > 0 && collectedErros.isEmpty()) {
			XMLUtils.setNamespaceRecursively(workRoot, workRoot.getNamespace());
			workDoc.addContent(workRoot);
			return workDoc;
		} else {
			return null;
		}
	}

	/**
	 * Globals are copied over the per-run map, so a global overrides a per-run variable of the
	 * same name; every resulting entry is then bound into the formula binding under its
	 * upper-cased name.
	 */
	private void prepareVariables() {
		variables.putAll(globalVariables);
		Iterator<Entry<String, Object>> ite = variables.entrySet().iterator();
		while (ite.hasNext()) {
			Entry<String, Object> e = ite.next();
			formulaExecutor.setVariable(e.getKey(), e.getValue());
		}
	}

	/**
	 * Returns the live set, which the next generate clears, so callers must copy it if they need
	 * it later.
	 */
	public Collection<String> getCollectedErros() {
		return collectedErros;
	}

	/**
	 * Clears only run state; variables, compiled formulas and cached regex patterns are kept for
	 * the next run.
	 */
	private void resetState() {
		dataSetsByAlias.clear();
		dataSetScope.clear();
		loopingDatasets.clear();
		forEachLevelControl.clear();
		numberFormatterScope.clear();
		dateFormatterScope.clear();
		decimalFormatSymbolsScope.clear();

		collectedErros.clear();

		formulaExecutor.reset();
	}

	/**
	 * Global variables stay and are merged back on the next generate; the formula binding is
	 * rebuilt there too.
	 */
	public XMLGenerator clearVars() {
		variables.clear();
		return this;
	}

	public XMLGenerator clearAllVars() {
		variables.clear();
		globalVariables.clear();
		return this;
	}

	/**
	 * Copies the name, namespace and attributes but no children or text. An attribute is dropped
	 * when its name occurs inside "|_meta|_when|" as a substring, which keeps the _meta and _when
	 * directives out of the output.
	 */
	private Element copyElementIgnoringContent(Element elem) {
		Element copy = new Element(elem.getName(), elem.getNamespace());

		List<Attribute> attLst = elem.getAttributes();

		if (attLst != null && !attLst.isEmpty()) {
			for (Attribute att : attLst) {

				if ("|_meta|_when|".indexOf(att.getName()) < 0) {
					copy.setAttribute(att.getName(), att.getValue(), att.getNamespace());
				}
			}
		}

		return copy;
	}

	/**
	 * Processes one template level in a fixed order: parse the element's _meta attribute and push
	 * its formatters, evaluate _when, evaluate expressions in the copied attributes, then either
	 * fill the leaf or inject the declared data sets and build the children. Tasks posted by
	 * processMetaAttributes and injectDataSets run in the finally block, so scopes are undone even
	 * when _when is false or an exception escapes.
	 */
	private void traverse(Element templateElem, Element workElem) throws Exception {
		// A copy is taken so the _meta children can be removed without touching the template,
		// which stays reusable across runs.
		List<Element> templateChildren = new ArrayList<Element>(templateElem.getChildren());

		Element _metaElem = null;
		Iterator<Element> ite = templateChildren.iterator();
		while (ite.hasNext()) {
			Element elem = ite.next();
			if (elem.getName().equals("_meta")) {
				if (_metaElem == null) {
					_metaElem = elem;
				} else {
					// A second _meta child throws, so each level has at most one set of data set
					// declarations.
					InternalUtils.error(templateElem, "Mais de um elemento _meta declarado como filho");
				}

				ite.remove();
			}
		}

		LevelFinalizationTasks levelEndTasks = new LevelFinalizationTasks();

		try {
			++levelCounter;
			MetaAttributes ma = MetaAttributes.build(templateElem);
			processMetaAttributes(ma, levelEndTasks);

			// A false condition leaves workElem empty, and processChildren then drops it unless
			// when.empty:keep is declared.
			if (!evalWhenCondition(templateElem)) return;
			
			// Runs after processMetaAttributes so masks declared on this same element already
			// apply to values substituted into attributes.
			replaceVariablesOnAttributes(workElem, ma);
			
			// An element whose only children were _meta elements counts as a leaf, and its _meta
			// declarations are then not processed.
			if (templateChildren.isEmpty()) {
				
				processLeafElem(ma, templateElem, workElem);

			} else {
				
				if (_metaElem != null) {
					// Data sets are registered before the children are built so nested leaves,
					// conditions and for.each directives can refer to them.
					MetaElement me = MetaElement.build(_metaElem, templateElem, this);
					injectDataSets(levelEndTasks, me, templateElem);
				}

				// content.for.each repeats all children inside this one element for each row,
				// whereas for.each on a child, handled in processChildren, repeats the child
				// element itself.
				if (ma.get("content.for.each") != null) {
					processContentForEachOnDataSet(ma, templateElem, templateChildren, workElem);
				} else {
					processChildren(workElem, templateChildren);
				}
			}
		} finally {
			--levelCounter;
			levelEndTasks.executeTasks();
		}
	}

	/**
	 * A missing or empty _when counts as true. The formula must yield a Boolean; any failure,
	 * including a non-Boolean result, is rethrown as error 401 carrying the element path.
	 */
	private boolean evalWhenCondition(Element templateElem) {
		try {
			String condition = getEmptyAsNull(templateElem.getAttributeValue("_when"));
			if (condition == null) {
				return true;
			}

			Object result = formulaExecutor.execute(condition);
			if(!(result instanceof Boolean)) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07416",
						new IllegalStateException("Formula deve retornar 'boolean', porêm retornou '" + result.getClass().getName() + "'"));
			}
			
			return (boolean) result;
		} catch (Exception e) {
			InternalUtils.error(401, templateElem, e.getMessage());
			return false;
		}
	}
	
	/**
	 * Builds all template children once per row of the referenced data set, appending every pass
	 * into the same workElem. count holds the number of rows, whatever the passes produced. Zero
	 * rows always records message 301; otherwise the lim bounds are checked, so lim:1-3 with five
	 * rows records 303 with "5 > 3".
	 */
	private void processContentForEachOnDataSet(MetaAttributes ma, Element templateElem, final List<Element> templateChildren, final Element workElem) throws Exception {
		// DataSet definido no atributo "content.for.each" do elemento de templat
		DatasetIterator dsIterator = new DatasetIterator(this, templateElem);

		try {
			// Pushes this element's level so declarations in the repeated children, which run one
			// level deeper, can be checked; popped in finally even when iteration throws.
			forEachLevelControl.push(levelCounter);

			String refAlias = ma.get("content.for.each");
			Limits lim = Limits.build(ma.get("lim"), workElem);

			final int[] count = new int[1]; // count precisa ser declarado como int[] para poder ser praticada dentro da
											// closure
			dsIterator.iterate(refAlias,
					new DatasetIterator.EventListener() {
						public void whenEmpty() {
						}

						public void onNext(DataSet dr) throws Exception {
							++count[0];
							processChildren(workElem, templateChildren);
						}
					});

			if (count[0] == 0) {
				collectedErros.add(InternalUtils.msg(301, workElem,
						"DataSet '" + refAlias + "' estÃ¡ vazio, portanto impossÃ\u00advel gerar o elemento"));

			} else {
				if (count[0] < lim.min) {
					collectedErros.add(InternalUtils.msg(302, workElem, "Limite inferior nÃ£o respeitado: " + count[0]
							+ " < " + lim.min + ". O Registro Pai " + workElem + " nÃ£o pode ser construido por falta de informaÃ§Ã£o para campo. Por isso XML nÃ£o foi gerado. Verifique a DocumentaÃ§Ã£o do Sistema."));
				}

				if (count[0] > lim.max) {
					collectedErros.add(InternalUtils.msg(303, workElem,
							"Limite superior nÃ£o respeitado: " + count[0] + " > " + lim.max));
				}
			}

		} finally {
			forEachLevelControl.pop();
		}
	}

	/**
	 * Evaluates $v{} and $e{} expressions inside the copied element's attribute values and
	 * namespace URIs; empty attribute values are left as they are. A namespace is replaced only
	 * when evaluation changed its URI.
	 */
	private void replaceVariablesOnAttributes(Element workElem, MetaAttributes ma) throws Exception {
		List<Attribute> attLst = workElem.getAttributes();
		if(attLst != null && !attLst.isEmpty()) {
			for(Attribute att : attLst) {
				String value = getEmptyAsNull(att.getValue());
				
				if(value == null) {
					continue;
				}
				
				value = expressionEvaluer.eval(value, ma, workElem);
				att.setValue(value);
			}
		}
		
		Namespace mainNs = workElem.getNamespace();
		if(mainNs != null) {
			String text = mainNs.getURI();
			String ntext = expressionEvaluer.eval(text, ma, workElem);
			
			if(!ntext.equals(text)) {
				Namespace ns = Namespace.getNamespace(ntext);
				workElem.setNamespace(ns);
			}
		}
		
		// Iterates over a copy because the loop removes and adds declarations on the element while
		// walking them.
		@SuppressWarnings("unchecked")
		List<Namespace> addNs = new ArrayList<Namespace>(workElem.getAdditionalNamespaces());
		
		if(!addNs.isEmpty()) {
			for(Namespace ns : addNs) {
				String text = ns.getURI();
				String ntext = expressionEvaluer.eval(text, ma, workElem);
				
				if(!ntext.equals(text)) {
					workElem.removeNamespaceDeclaration(ns);
					ns = Namespace.getNamespace(ns.getPrefix(), ntext);
					workElem.addNamespaceDeclaration(ns);
				}
			}
		}
	}

	/**
	 * Reads the three formatting directives of one element; each push gets a matching pop posted
	 * to the level's tasks, so the formatter is visible to this element and its descendants only.
	 */
	private void processMetaAttributes(MetaAttributes ma, LevelFinalizationTasks lft) {
		// -------------
		// mask-locale
		// -------------
		if (ma.get("mask-locale") != null) {
			// The value must contain exactly one hyphen: "pt-BR" becomes new Locale("pt", "BR"),
			// while "pt" or "pt-BR-x" throws.
			String maskLocale = ma.get("mask-locale").trim();
			String[] v = maskLocale.split("-");

			if (v.length != 2) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07417",
						new IllegalStateException("'mask-locale' com padrÃ£o incorreto: '" + maskLocale));
			}

			Locale loc = new Locale(v[0].trim(), v[1].trim());
			decimalFormatSymbolsScope.push(new DecimalFormatSymbols(loc));

			lft.post(new Runnable() {
				public void run() {
					decimalFormatSymbolsScope.pop();
				}
			});
		}

		// -------------
		// date-mask
		// -------------
		if (ma.get("date-mask") != null) {
			// The pattern is passed straight to SimpleDateFormat, so an invalid date-mask fails
			// with its IllegalArgumentException.
			SimpleDateFormat sdf = new SimpleDateFormat(ma.get("date-mask"));
			dateFormatterScope.push(sdf);
			lft.post(new Runnable() {
				public void run() {
					dateFormatterScope.pop();
				}
			});
		}

		// -------------
		// number-mask
		// -------------
		if (ma.get("number-mask") != null) {
			// The default constructor uses the default locale's symbols; they are swapped for the
			// scoped mask-locale symbols when one exists, which includes a mask-locale declared on
			// this same element because it was pushed above.
			DecimalFormat df = new DecimalFormat();

			DecimalFormatSymbols dfs = decimalFormatSymbolsScope.isEmpty() ? null : decimalFormatSymbolsScope.peek();
			if (dfs != null) {
				df.setDecimalFormatSymbols(dfs);
			}

			df.applyPattern(ma.get("number-mask"));
			numberFormatterScope.push(df);

			lft.post(new Runnable() {
				public void run() {
					numberFormatterScope.pop();
				}
			});
		}
	}

	/**
	 * For each child: a for.each directive hands the child to processForEachOnDataSet; otherwise
	 * the child is copied and traversed. The copy is appended only when it received content or
	 * when.empty:keep is set, so failed _when conditions and empty leaves vanish from the output.
	 */
	private void processChildren(final Element workElem, List<Element> templateChildren) throws Exception {
		for (Element child : templateChildren) {
			MetaAttributes ma = MetaAttributes.build(child);

			if (ma.get("for.each") != null) {
				processForEachOnDataSet(ma.get("for.each"), ma, child, workElem);
				continue;
			}

			Element childCopy = copyElementIgnoringContent(child);
			traverse(child, childCopy);

			// Content counts text or child elements; attributes alone do not keep an element.
			if (childCopy.getContentSize() > 0 || "keep".equals(ma.get("when.empty"))) {
				workElem.addContent(childCopy);
			}
		}
	}

	/**
	 * Repeats the child element once per row of refAlias. Unlike content.for.each, count grows
	 * only for copies that are actually appended, so rows producing empty copies do not count
	 * toward lim. No message is recorded for an empty data set unless lim sets a minimum: lim:1
	 * with no kept copies records 202 with "0 < 1".
	 */
	private void processForEachOnDataSet(String refAlias, final MetaAttributes ma, final Element child, final Element workElem) throws Exception {
		try {
			// The level pushed is the parent's, so the child's traverse runs at that level plus
			// one, which injectDataSets compares against.
			forEachLevelControl.push(levelCounter);

			Limits lim = Limits.build(ma.get("lim"), child);

			final int[] count = new int[1]; // count precisa ser declarado como int[] para poder ser praticada dentro da
											// closure
			DatasetIterator dsIterator = new DatasetIterator(this, child);

			dsIterator.iterate(refAlias, new DatasetIterator.EventListener() {
				public void whenEmpty() {
				}

				public void onNext(DataSet dr) throws Exception {
					Element childCopy = copyElementIgnoringContent(child);
					traverse(child, childCopy);

					if (childCopy.getContentSize() > 0 || "keep".equals(ma.get("when.empty"))) {
						// Count ++
						++count[0];

						workElem.addContent(childCopy);
					}
				}
			});

			if (count[0] > lim.max) {

				collectedErros.add(InternalUtils.msg(201, child, "Limite superior nÃ£o respeitado: " + count[0] + " > "
						+ lim.max+ ". O Registro Pai " + child + " nÃ£o pode ser construido por falta de informaÃ§Ã£o para campo. Por isso XML nÃ£o foi gerado. Verifique a DocumentaÃ§Ã£o do Sistema."));
			}

			if (lim.min > count[0]) {
				collectedErros.add(
						InternalUtils.msg(202, child, "Limite inferior nÃ£o respeitado: " + count[0] + " < " + lim.min));
			}

		} finally {
			forEachLevelControl.pop();
		}
	}

	private void injectDataSets(LevelFinalizationTasks levelFinalTasks, MetaElement me, Element parentElem) throws Exception {
		int aheadCount = 0;

		for (DataSetDeclaration dsd : me.dataSetDeclarations) {
			DataSet ds = fetchData(dsd, parentElem);

			DataSet oldDs = dataSetsByAlias.put(dsd.alias.toUpperCase(), ds);
			if (oldDs != null) {
				InternalUtils.error(parentElem, "JÃ¡ existe um DataSet com esse alias no escopo: '" + dsd.alias + "'");
			}

			// Advancing here lets leaves, @alias.field references and formulas read the first row
			// without any iteration; an empty data set is only logged, and only when the system
			// property esocial.xmlgen.log_empty_dataset is "true".
			boolean empty = !ds.next();
			if (empty) {
				
				if (Boolean.getBoolean("esocial.xmlgen.log_empty_dataset")) {
					System.out.println(InternalUtils.msg(parentElem, "DataSet '" + dsd.alias + "' estÃ¡ vazio!"));
				}
			}

			// Bind os campos do DataSet para uso em formulas
			formulaExecutor.bindDataSetFields(dsd.alias, ds);

			// Scope 'none' skips the push, so such a data set is reached only through data.from,
			// @alias.field, formulas or for.each.
			if (dsd.scope.contentEquals("ahead")) {
				// Throws on the second 'ahead' declaration, so dataSetScope gets at most one push
				// per level and one pop task balances it.
				if (++aheadCount > 1) {
					InternalUtils.error(parentElem,
							"Quando mÃºltiplos DataSets, apenas um deles pode ter escopo = 'ahead'");
				}

				// Example: a for.each recorded at level 2 builds children whose traverse runs at
				// level 3; an 'ahead' declaration there throws because the iteration is already
				// pushing rows onto dataSetScope.
				if (!forEachLevelControl.isEmpty() && forEachLevelControl.peek() + 1 == levelCounter) {
					InternalUtils.error(parentElem, "DataSets filhos diretos de elemento com for.each sÃ³ podem ser declarados com scope='none'");
				}

				dataSetScope.push(ds);
				levelFinalTasks.post(new Runnable() {
					public void run() {
						dataSetScope.pop();
					}
				});
			}

			// Posted for every scope, so the alias disappears when the declaring element has been
			// built.
			levelFinalTasks.post(new Runnable() {
				public void run() {
					dataSetsByAlias.remove(dsd.alias.toUpperCase());
				}
			});
		}
	}

	/**
	 * Turns the declaration text into parameterised SQL: QueryParametersParser replaces each named
	 * parameter in the buffer with "?", and a value list is built in order of appearance. For "a =
	 * :cod or b = :cod" the SQL becomes "a = ? or b = ?" and the list holds the COD parameter
	 * twice. Names beginning with @ read a field of an already registered data set; others read
	 * variables, and a missing variable throws.
	 */
	private DataSet fetchData(DataSetDeclaration dc, Element parentElem) throws Exception {
		StringBuffer sql = new StringBuffer(dc.text);
		QueryParametersParser.QueryParametersInfo params = QueryParametersParser.parse(sql);
		List<QueryExecutor.Parameter> paramValues = new ArrayList<QueryExecutor.Parameter>();

		if (!params.ordered.isEmpty()) {
			Map<String, QueryExecutor.Parameter> valuesByName = new HashMap<String, QueryExecutor.Parameter>();

			for (String name : params.unique) {
				QueryExecutor.Parameter param = new QueryExecutor.Parameter();

				// Caso inicie-se com "@", entÃ£o provavelmente se trata de uma referencia a um
				// campo de uma DataRow porÃ©m isso somente sera confirmado em tempo de execuÃ§Ã£o
				// portanto nÃ£o podemos validar
				if (name.startsWith("@")) {
					DataSetFieldValue dsfv = resolveDataSetField(dc, parentElem, name.substring(1));
					param.value = dsfv.value;
					param.type = dsfv.type;
				} else {
					// Names arrive upper-cased from the parser, matching the upper-cased keys that
					// _var stores.
					if (!variables.containsKey(name)) {
						InternalUtils.error(parentElem, "DataSet '" + dc.alias
								+ "' faz referÃªncia a variÃ¡vel inexistente: '" + name + "'" + ". Contate o Suporte.");
					}

					Object v = variables.get(name);
					param.value = v;
				}

				valuesByName.put(name, param);
			}

			for (String name : params.ordered) {
				paramValues.add(valuesByName.get(name));
			}
		}
		
		try {
			// Any query failure prints its stack trace and is rethrown as error 301 naming the
			// alias.
			return queryExecutor.getData(dc.alias, sql.toString(), paramValues, dc.jdbcTypes);
		} catch (Exception e) {
			e.printStackTrace();
			InternalUtils.error(301, parentElem,
					"Erro ao buscar dados para o DataSet '" + dc.alias + "': " + e.getMessage());
			return null;
		}
	}

	/**
	 * Splits a reference such as "EMP.ID" into alias EMP and field ID; a field written with a
	 * leading "!" is required and a null value then throws. The alias must already be registered
	 * and non-empty, and the value comes from that data set's current row.
	 */
	private DataSetFieldValue resolveDataSetField(DataSetDeclaration dc, Element parentElem, String name) {
		String[] vFieldRef = name.split("\\.");
		if (vFieldRef.length != 2) {
			InternalUtils.error(parentElem, "DataSet '" + dc.alias + "' com parametro em formato invÃ¡lido: '" + name
					+ "'. Contate o Suporte.");
		}

		String refAlias = vFieldRef[0].trim();
		String fieldName = vFieldRef[1].trim();
		boolean required = false;

		if (fieldName.startsWith("!")) {
			fieldName = fieldName.substring(1);
			required = true;
		}

		DataSet dr = dataSetsByAlias.get(refAlias);
		if (dr == null) {
			InternalUtils.error(parentElem, "DataSet '" + refAlias + "' nÃ£o existe. Contate o Suporte.");

		}

		if (dr.size() <= 0) {
			InternalUtils.error(parentElem, "DataSet '" + refAlias + "' estÃ¡ vazio. Contate o Suporte.");
		}

		DataSetFieldValue dsfv = new DataSetFieldValue();
		dsfv.value = dr.asObject(fieldName);

		if (dsfv.value == null && required) {
			InternalUtils.error(parentElem, "DataSet '" + refAlias + "' requer '" + refAlias + "." + fieldName
					+ "', porÃ©m ele estÃ¡ nulo");
		}

		return dsfv;
	}

	/**
	 * Fills one leaf. Template text is evaluated by eval, which masks its own substitutions;
	 * without text the value comes from a data set column, and only then is the element's mask or
	 * scoped mask applied here. A null or empty value records 101 when lim has a minimum above
	 * zero, when len starts with "*" or when xval is present, and leaves the element empty.
	 * Otherwise pad, len and val/xval are applied to the string form, which is written as the
	 * element's text even when a message was recorded.
	 */
	private void processLeafElem(MetaAttributes tma, Element templateElem, Element workElement) throws Exception {
		Object value = null;

		String text = getEmptyAsNull(templateElem.getText());
		boolean dataCameFromDataSet = false;

		// Se Ã© uma cÃ©lula que contem um conteÃºdo de texto entÃ£o prossiga
		if (text != null) {

			// Faz a substituiÃ§Ã£o de variÃ¡veis
			value = expressionEvaluer.eval(text, tma, templateElem);
		} else {

			// Se Ã© uma folha, entÃ£o come parÃ¢metro no modelo apontam para coluna em um
			// DataSet contido no escopo
			value = getContentFromDataSet(tma, templateElem);

			// Marca o dado para que seja aplicado o mask em tempo posteriormente
			dataCameFromDataSet = true;
		}

		// Anula a string vazia
		if (value instanceof String) {
			// Empty strings become null so the required checks below treat them as missing.
			value = getEmptyAsNull((String) value);
		}

		// Se o valor (seja ele nulo ou vazio) for nulo entÃ£o.. bem, note que nulo
		// significa nulo
		if (value == null) {
			Limits lim = Limits.build(tma.get("lim"), templateElem);

			// Leaf Element com o parÃ¢metro "lim" fica marcado como requerido
			if (lim.min > 0) {
				collectedErros.add(InternalUtils.msg(101, templateElem,
						"Elemento obrigatÃ³rio estÃ¡ vazio. Reveja o manual ou a DocumentaÃ§Ã£o do sistema."));
			}

			Limits len = Limits.build(tma.get("len"), templateElem);

			// Leaf Elements com parÃ¢metro len="*" ou xval sÃ£o tambÃ©m marcados como requeridos
			// implicitamente
			if (len.required || tma.get("xval") != null) {
				collectedErros.add(InternalUtils.msg(101, templateElem,
						"Elemento obrigatÃ³rio vazio. Reveja o manual ou a DocumentaÃ§Ã£o do sistema."));
			}

			return;
		}

		// Se Ã© um leaf elem entÃ£o vamos processa os parÃ¢metros de mÃ¡scara e
		// preenchimento

		// Parametros pad e mask nÃ£o podem ser usados juntos
		if (tma.get("pad") != null) {
			// pad and mask on the same element throw error 105.
			if (tma.get("mask") != null) {
				InternalUtils.error(105, templateElem,
						"As propriedades 'pad' e 'mask' nÃ£o podem ser usadas em conjunto");
			}

			// Padding applies to text and data set values alike.
			value = Padding.apply(templateElem, value, tma.get("pad"));

		} else {

			// SÃ³ vamos considerar se a propriedade mask se o dado veio do DataSet
			if (dataCameFromDataSet) {
				value = applyMask(templateElem, tma, value);
			}
		}

		String asStr = value.toString();

		if (tma.get("len") != null) {
			Limits len = Limits.build(tma.get("len"), templateElem);
			// Example: len:2-5 with "ABCDEF" records 102 with "6 > 5"; a single number such as
			// len:3 sets only the minimum length.
			if (asStr.length() > len.max) {
				collectedErros.add(InternalUtils.msg(102, templateElem,
						"ConteÃºdo com largura acima do mÃ¡ximo: " + asStr.length() + " > " + len.max+ "O tamanho da informaÃ§Ã£o inserida no campo do cadastro Ã© maior do que aquela prevista no layout do e-social. Reveja a sua configuraÃ§Ã£o."));
			}

			if (asStr.length() < len.min) {
				collectedErros.add(InternalUtils.msg(103, templateElem,
						"ConteÃºdo com largura abaixo do mÃ\u00adnimo: " + asStr.length() + " < " + len.min+ "O tamanho da informaÃ§Ã£o inserida no campo do cadastro Ã© menor do que aquela prevista no layout do e-social. Reveja a sua configuraÃ§Ã£o."));
			}
		}

		// When both are declared, val is used because getAny returns the first name present.
		String valRegex = tma.getAny("val", "xval");
		if (valRegex != null) {
			// Se nÃ£o bateu com algum pattern entÃ£o erro
			if (validateWithRegex(valRegex, asStr) == false) {
				collectedErros.add(InternalUtils.msg(104, templateElem,
						"ConteÃºdo fora da especificaÃ§Ã£o '" + valRegex + "': " + asStr + "Contate o Suporte."));
			}
		}

		workElement.setText(asStr);
	}

	/**
	 * Reads the column from the data set named by data.from, or else from the top of dataSetScope.
	 * The column defaults to the element's name and is upper-cased, so <cpf/> reads column CPF. A
	 * missing data set or one positioned past its last row yields null, which makes the leaf
	 * empty.
	 */
	private Object getContentFromDataSet(MetaAttributes tma, Element templateElem) {
		String elemName = templateElem.getName();
		DataSet rs = dataSetScope.isEmpty() ? null : dataSetScope.peek();

		String dataFrom = tma.get("data.from");
		if (dataFrom != null) {
			rs = dataSetsByAlias.get(dataFrom.toUpperCase());
			if (rs == null) {
				InternalUtils.error(templateElem,
						"data.from aponta para DataSet que nÃ£o existe: " + dataFrom + "Contate o suporte.");
			}
		}

		if (rs == null || rs.eof()) {
			return null;
		}

		String columnName = tma.get("data.col");
		if (columnName == null) {
			columnName = elemName;
		}

		return rs.asObject(columnName.toUpperCase());
	}

	/**
	 * Matching uses find, so the value passes when any part of it matches unless the pattern
	 * itself is anchored; matching ignores case.
	 */
	private boolean validateWithRegex(String regex, String value) {
		Pattern p = preCompiledRegex.get(regex);
		if (p == null) {
			p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
			preCompiledRegex.put(regex, p);
		}

		Matcher m = p.matcher(value);

		return m.find();
	}

	/**
	 * Without a mask directive, only Number and Date values get the scoped masks and other types
	 * pass through unchanged. With one, a Date is formatted by SimpleDateFormat and a Number by
	 * DecimalFormat using the scoped locale symbols; any other type throws error 106.
	 */
	private Object applyMask(Element templateElem, MetaAttributes ma, Object value) {
		// Como o "mask" nÃ£o estÃ¡ declarado neste Leaf entÃ£o vamos usar a mÃ¡scara
		// definida no escopo
		String mask = ma.get("mask");

		if (mask == null) {

			if (value instanceof Number) {
				value = applyScopeNumberMask(value);
			} else if (value instanceof Date) {
				value = applyScopeDateMask(value);
			}
		} else {
			// Caso a propriedade 'mask' esteja declarada entÃ£o deve-se ser usada
			// A tipagem nÃ£o Ã© forte
			if (value instanceof Date) {
				SimpleDateFormat sdf = new SimpleDateFormat(mask);
				value = sdf.format((Date) value);
			} else if (value instanceof Number) {
				DecimalFormatSymbols dfs = decimalFormatSymbolsScope.isEmpty() ? null : decimalFormatSymbolsScope.peek();
				DecimalFormat df = new DecimalFormat();

				if (dfs != null) {
					df.setDecimalFormatSymbols(dfs);
				}

				df.applyPattern(mask);

				value = df.format(value);
			} else {
				InternalUtils.error(106, templateElem,
						"Para usar a propriedade 'mask' o tipo de dado deve ser Date ou Number: '"
								+ value.getClass().getName() + "'");
			}
		}

		return value;
	}

	private Object applyScopeDateMask(Object value) {
		// Without a date-mask in scope, a date for the 5th of March 2021 becomes "05/03/2021".
		DateFormat sdf = dateFormatterScope.isEmpty() ? new SimpleDateFormat("dd/MM/yyyy") : dateFormatterScope.peek();
		return sdf.format((Date) value);
	}

	/**
	 * Integer and Long values are returned unchanged even when a number-mask is in scope. Other
	 * numbers use the innermost number-mask; without one, a decimal part made only of zeros is
	 * dropped, so 12.00 becomes the string "12" while 12.50 stays the original Number.
	 */
	private Object applyScopeNumberMask(Object value) {
		if (value instanceof Integer || value instanceof Long) {
			return value;
		}

		DecimalFormat gdf = numberFormatterScope.isEmpty() ? null : numberFormatterScope.peek();

		if (gdf != null) {
			value = gdf.format(value);
		} else {
			String asString = value.toString();

			// Regra defensiva: descarta a parte decimal composta apenas de zeros
			if (asString.indexOf('.') > -1) {
				String[] vp = asString.split("\\.");
				if (vp.length == 2) {
					if (vp[1].replaceAll("0", "").trim().length() == 0) {
						value = vp[0];
					}
				}
			}
		}

		return value;
	}

	/**
	 * Receives SQL with "?" placeholders, parameters in placeholder order, and the column types
	 * declared in the _meta/data types attribute keyed by upper-cased column name.
	 */
	public interface QueryExecutor {
		DataSet getData(String alias, String sql, List<Parameter> paramValues, Map<String, Integer> typeByColumnName) throws Exception;

		/**
		 * type keeps its VARCHAR default unless assigned; fetchData assigns it only for @
		 * references.
		 */
		static class Parameter {
			public int type = Types.VARCHAR;
			public Object value;
		}
	}

	/**
	 * Consulted only for _meta/data elements with a res attribute; a null stream makes that
	 * declaration throw.
	 */
	public interface ResourceProvider {
		InputStream getResourceAsStream(String resourceUri);
	}

	/**
	 * Parses the _meta attribute as "name:value" items separated by ";", so "for.each:EMP;
	 * lim:1-3" yields for.each=EMP and lim=1-3. Each item must split into exactly two parts on
	 * ":", so values cannot contain a colon; an empty attribute throws.
	 */
	private static class MetaAttributes {
		Map<String, String> prop = new HashMap<String, String>();

		static MetaAttributes build(Element elem) throws Exception {
			MetaAttributes m = new MetaAttributes();

			Attribute _metaAtt = elem.getAttribute("_meta");

			if (_metaAtt != null) {
				String content = getEmptyAsNull(_metaAtt.getValue());
				if (content == null) {
					InternalUtils.error(elem, "Atributo '_meta' vazio");
				}

				String[] vp = content.split(";");
				if (vp.length == 0) {
					InternalUtils.error(elem, "Atributo '_meta' com conteÃºdo incorreto: " + content);
				}

				for (String item : vp) {
					String[] vNV = item.split(":");
					if (vNV.length != 2) {
						InternalUtils.error(elem, "Item do atributo '_meta' com conteÃºdo incorreto: " + item);
					}

					String name = vNV[0].trim();
					String value = vNV[1].trim();
					m.prop.put(name, value);
				}
			}

			return m;
		}

		private String get(String name) {
			return prop.get(name);
		}

		/**
		 * Returns the value of the first listed name present in the map.
		 */
		private String getAny(String... vatt) {
			for (String s : vatt) {
				if (prop.containsKey(s)) return prop.get(s);
			}

			return null;
		}
	}

	/**
	 * Parses "N" or "N-M", optionally prefixed with "*" to mark required. "*1-3" gives required,
	 * min 1, max 3; "2" gives min 2 and no upper bound; a null string gives 0 to
	 * Integer.MAX_VALUE. Non-numeric parts throw.
	 */
	private static class Limits {
		int min = 0, max = Integer.MAX_VALUE;
		boolean required;

		static Limits build(String s, Element elem) {
			Limits r = new Limits();

			if (s != null) {
				try {
					if(s.startsWith("*")) {
						r.required = true;
						s = s.substring(1).trim();
					}
					
					if (s.indexOf('-') > -1) {
						String[] v = s.split("-");
						if (v.length != 2) {
							InternalUtils.error(elem, "_meta.lim com formato invÃ¡lido: " + s);
						}

						r.min = Integer.parseInt(v[0].trim());
						r.max = Integer.parseInt(v[1].trim());

					} else {
						r.min = Integer.parseInt(s.trim());
					}
				} catch (NumberFormatException e) {
					InternalUtils.error(elem, "_meta.lim deve possuir apenas nÃºmeros: " + s);
				}
			}

			return r;
		}
	}
	
	/**
	 * Compares local names only and ignores case, so <data>, <DATA> and a prefixed data element
	 * all match.
	 */
	private List<Element> getChildrenIgnoringNameSpace(Element elem, String name) {
		@SuppressWarnings("unchecked")
		List<Element> allChildren = elem.getChildren();
		List<Element> result = new ArrayList<Element>();
		for(Element child : allChildren) {
			if(child.getName().equalsIgnoreCase(name)) {
				result.add(child);
			}
		}
		
		return result;
	}

	/**
	 * Builds one declaration per data child of a _meta element. The alias is required, scope
	 * defaults to 'ahead', and the SQL text comes from the res resource when given, otherwise from
	 * the element's text. The types attribute maps columns to java.sql.Types codes:
	 * "VL,QT:decimal;DT:date" gives VL and QT DECIMAL and DT DATE.
	 */
	private static class MetaElement {
		List<DataSetDeclaration> dataSetDeclarations = new ArrayList<DataSetDeclaration>();
		private static final Map<String, Integer> TYPES_MAP = new HashMap<String, Integer>();

		static {
			TYPES_MAP.put("integer", Types.INTEGER);
			TYPES_MAP.put("text", Types.VARCHAR);
			TYPES_MAP.put("decimal", Types.DECIMAL);
			TYPES_MAP.put("date", Types.DATE);
		}

		static MetaElement build(Element metaElem, Element parentElem, XMLGenerator gen) throws Exception {
			MetaElement me = new MetaElement();
			List<Element> dataElemLst = gen.getChildrenIgnoringNameSpace(metaElem, "data");
			for (Element dataElem : dataElemLst) {
				DataSetDeclaration dc = new DataSetDeclaration();
				me.dataSetDeclarations.add(dc);

				dc.alias = getEmptyAsNull(dataElem.getAttributeValue("alias"));
				if (dc.alias == null) {
					InternalUtils.error(parentElem, "Atributo 'alias' do elemento _meta/data Ã© obrigatÃ³rio");
				}

				dc.scope = dataElem.getAttributeValue("scope");
				if (dc.scope == null) {
					dc.scope = "ahead";
				}

				// Checked by substring search within "none|ahead", so 'none' and 'ahead' pass and
				// unrelated words throw.
				if ("none|ahead".indexOf(dc.scope) < 0) {
					InternalUtils.error(parentElem,
							"DataSet '" + dc.alias + "' com atributo 'scope' desconhecido: '" + dc.scope + "'");
				}

				String resourceUri = getEmptyAsNull(dataElem.getAttributeValue("res"));
				if (resourceUri != null) {
					if (gen.resourceProvider == null) {
						InternalUtils.error(parentElem, "Atributo '_meta/data@res' exije um ResourceProvider");
					}

					InputStream in = gen.resourceProvider.getResourceAsStream(resourceUri);
					if (in == null) {
						InternalUtils.error(parentElem,
								"DataSet '" + dc.alias + "' aponta para um resource vazio: '" + resourceUri + "'");
					}

					// The stream is read fully as lines joined by "\n" and then closed.
					dc.text = InternalUtils.readStreamAsString(in);
					in.close();

				} else {
					dc.text = getEmptyAsNull(dataElem.getText());
				}

				if (dc.text == null) {
					InternalUtils.error(parentElem, "DataSet '" + dc.alias
							+ "' nÃ£o possui conteÃºdo nem referÃªncia a um resource");
				}

				String types = dataElem.getAttributeValue("types");
				if (types != null) {
					String[] vtypes = types.split(";");
					for (String colDef : vtypes) {
						String[] vDefBody = colDef.split(":");
						String colNamePart = vDefBody[0].trim();
						String colType = vDefBody[1].trim();

						String[] vNames = colNamePart.split(",");

						Integer jdbcType = TYPES_MAP.get(colType);
						if (jdbcType == null) {
							InternalUtils.error(parentElem, "DataSet '" + dc.alias
									+ "' com declaraÃ§Ã£o de tipo invÃ¡lido para coluna '" + colNamePart + "': " + colType);
						}

						for (String cName : vNames) {
							dc.jdbcTypes.put(cName.toUpperCase(), jdbcType);
						}
					}
				}
			}

			return me;
		}
	}

	private static class DataSetDeclaration {
		String alias, text, scope;

		Map<String, Integer> jdbcTypes = new HashMap<String, Integer>();
	}

	/**
	 * Formats messages prefixed by a code and the element path; the error overloads wrap them in a
	 * registered IllegalStateException and never return normally, so code after a call to them is
	 * only reached when no error was raised.
	 */
	private static class InternalUtils {
		private static FaqXml faq = new FaqXml();

		/**
		 * Reads with the platform default charset; line terminators become "\n" and no newline is
		 * added after the last line.
		 */
		private static String readStreamAsString(InputStream in) throws Exception {
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			StringBuffer buf = new StringBuffer();
			String line = null;

			while ((line = r.readLine()) != null) {
				if (buf.length() > 0) {
					buf.append("\n");
				}

				buf.append(line);
			}

			return buf.toString();
		}

		/**
		 * Follows parent links up to the root, so an element inside a document gives
		 * "[root/child/leaf]" while a detached one gives only its own name.
		 */
		private static String getElementPath(Element elem) {
			StringBuffer buf = new StringBuffer();

			List<Element> lst = new ArrayList<Element>();
			lst.add(elem);

			for (Element parent = elem.getParentElement(); parent != null; parent = parent.getParentElement()) {
				lst.add(parent);
			}

			Collections.reverse(lst);

			boolean first = true;
			buf.append("[");
			for (Element item : lst) {
				if (!first) {
					buf.append("/");
				}

				first = false;
				buf.append(item.getName());
			}
			buf.append("]");

			return buf.toString();
		}

		/**
		 * Messages without an explicit code use 999.
		 */
		private static String msg(Element elem, String msg) {
			return msg(999, elem, msg);
		}

		/**
		 * When the FAQ lookup for the element path returns text, that text replaces the caller's
		 * message, as in "Erro -  101 [a/b] text" because %4d pads the code to four characters.
		 * Otherwise the code is zero-padded, as in "E0101 [a/b] message". Lookup failures are
		 * printed and ignored.
		 */
		private static String msg(int code, Element elem, String msg) {

			StringBuffer b = new StringBuffer();

			String pathEsocial = getElementPath(elem);

			String msgFaq = null;
			try {
				msgFaq = faq.faq(pathEsocial);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (msgFaq != null) {
				b.append(String.format("Erro - %4d ", code)).append(getElementPath(elem)).append(" ").append(msgFaq);

			} else {

				pathEsocial = getElementPath(elem);

				b.append(String.format("E%04d ", code)).append(getElementPath(elem)).append(" ").append(msg);
			}
			return b.toString();
		}

		private static void error(int code, Element elem, String msg) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07418", new IllegalStateException(msg(code, elem, msg)));
		}

		private static void error(Element elem, String msg) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E07419", new IllegalStateException(msg(elem, msg)));
		}
	}

	/**
	 * Tasks run in posting order. Each level pushes at most one entry on each scope stack, so
	 * running pops in that order restores the stacks correctly.
	 */
	private static class LevelFinalizationTasks {
		Collection<Runnable> lst = new ArrayList<Runnable>();

		void post(Runnable r) {
			lst.add(r);
		}

		void executeTasks() {
			for (Runnable r : lst) {
				r.run();
			}
		}
	}

	private static class QueryParametersParser {
		private static final Pattern NAMED_PARAMS_REGEX = Pattern
				.compile(":[@]{0,1}\\b\\w+(\\.\\w+)?\\b", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		static QueryParametersInfo parse(StringBuffer buf) {
			QueryParametersInfo result = new QueryParametersInfo();

			// Preventativamente remover comentÃ¡rios, assim evita que possivos parÃ¢metros
			// estejam em comentÃ¡rio
			Matcher comments = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE).matcher(buf);

			while (comments.find()) {
				buf.replace(comments.start(), comments.end(), "");
				// Each replacement shifts the text, so the matcher restarts from the start; the
				// loop ends because every found comment is deleted.
				comments.reset();
			}

			// Coletar e remover texto literal para evitar que tÃ­tulos ou valores confundam
			// o parser
			Map literals = StringUtils.removeTokens(buf, "''", "literal_str");

			Matcher m = NAMED_PARAMS_REGEX.matcher(buf);

			while (m.find()) {
				String pName = m.group();
				pName = pName.substring(1).toUpperCase().trim();

				result.ordered.add(pName);
				result.unique.add(pName);

				// Replacing the match with "?" and restarting means each parameter is consumed
				// exactly once, and ordered receives names in the order the placeholders appear.
				buf.replace(m.start(), m.end(), "?");
				m.reset();
			}

			// Depois de processado retornar a string literal de volta
			StringUtils.rollbackTokens(buf, literals, "literal_str");

			return result;
		}

		/**
		 * ordered keeps one entry per placeholder, repeats included; unique holds each distinct
		 * name once so its value is resolved only once.
		 */
		static class QueryParametersInfo {
			List<String> ordered = new ArrayList<String>();
			Set<String> unique = new HashSet<String>();
		}
	}

	/**
	 * Walks the rows of a registered data set for a callback. An unknown alias throws, and an
	 * empty data set calls whenEmpty without pushing anything. Otherwise the data set is rewound,
	 * pushed as the implicit data set and marked as looping; each row rebinds the formula fields
	 * before onNext runs, and the finally block undoes both marks.
	 */
	private static class DatasetIterator {
		XMLGenerator outter;
		Element contextElem;

		DatasetIterator(XMLGenerator outter, Element contextElem) {
			this.outter = outter;
			this.contextElem = contextElem;
		}

		public void iterate(String alias, EventListener lstnr) throws Exception {
			// DataSet de onde virÃ¡ os dados
			DataSet dr = outter.dataSetsByAlias.get(alias.toUpperCase());

			if (dr == null) {
				InternalUtils.error(contextElem, "Faz referÃªncia a um DataSet inexistente: '" + alias + "'");
			}

			if (dr.size() <= 0) {
				lstnr.whenEmpty();

			} else {
				// Se o dataset jÃ¡ foi bindado e portanto faz sentido acusar o erro
				if (outter.loopingDatasets.contains(alias)) {
					// Prevents a nested element from iterating the alias that an enclosing element
					// is already walking.
					InternalUtils.error(contextElem, "DataSet '" + alias
							+ "' jÃ¡ estÃ¡ em iteraÃ§Ã£o em elemento anterior");
				}

				// Reseta antes de varrer
				dr.rewind();

				try {
					outter.dataSetScope.push(dr);
					outter.loopingDatasets.add(alias);

					// Binding before onNext ensures formulas in the repeated content see the
					// current row rather than the first one bound by injectDataSets.
					while (dr.next()) {
						outter.formulaExecutor.bindDataSetFields(alias, dr);
						lstnr.onNext(dr);
					}

				} finally {
					outter.loopingDatasets.remove(alias);
					outter.dataSetScope.pop();
				}
			}
		}

		public interface EventListener {
			void onNext(DataSet dataSet) throws Exception;

			void whenEmpty() throws Exception;
		}
	}
	
	/**
	 * A row cursor: injectDataSets advances it once at registration, DatasetIterator rewinds and
	 * walks it, and readers use the current row's values by column name.
	 */
	public interface DataSet {
		boolean next();
		int size();
		int currentLine();
		void rewind();
		boolean eof();
		boolean contains(String columnName);
		String asString(String columnName);
		Number asNumber(String columnName);
		Timestamp asTimestamp(String columnName);
		Object asObject(String columnName);
		int getColumnType(String columnName);
		Collection<String> getColumns();
	}
	
	private static class DataSetFieldValue {
		Object value;
		int type;
	}

	/**
	 * Runs _when conditions and $e{} expressions as Groovy. Formula text is rewritten, merged into
	 * the basicGroovyScriptBody.js resource at ${formula.body}, compiled once per distinct source
	 * and run against one shared Binding. The binding holds variables and data set fields under
	 * upper-cased names; reset replaces it while the compiled cache is kept.
	 */
	private static class FormulaExecutor {
		private Binding globalBinding = new Binding();
		/**
		 * Matches $v{name}, $v{alias.field} and the same forms with a leading @, capturing the
		 * name without that @.
		 */
		private static final Pattern VARIABLES_REGEX = Pattern
				.compile("\\$v\\{[@]{0,1}(\\b\\w+\\b|[@]{0,1}\\b\\w+\\b\\.\\b\\w+\\b)\\}",
						Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		private static final Pattern LOGICAL_OPERATORS_REGEX = Pattern.compile("\\b(and|or)\\b",
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		private Map<String, CompiledFormula> fcache = new HashMap<String, CompiledFormula>();

		/**
		 * Compiled scripts are reused across runs, so the current binding is attached before every
		 * execution; reset may have replaced it since the last one.
		 */
		private Object execute(String source) throws Exception {
			CompiledFormula cf = fcache.get(source);
			if (cf == null) {
				fcache.put(source, cf = compile(source));
			}

			cf.script.setBinding(globalBinding);
			try {
				return cf.execute();
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("Groovy source: " + cf.groovySource);
				throw SKError.registry(TSLevel.ERROR, "CORE_E07420",
						new IllegalStateException("Erro ao executar formula: " + e.getMessage()));
			}
		}

		private void reset() {
			globalBinding = new Binding();
		}

		private void setVariable(String name, Object value) {
			globalBinding.setVariable(name.toUpperCase(), value);
		}

		/**
		 * The generated class must expose a public no-argument execute method, found by reflection
		 * and invoked on a new Script instance; every failure is printed and rethrown as an
		 * IllegalStateException.
		 */
		private CompiledFormula compile(String source) throws Exception {
			try {
				source = preProcessFormula(source);
				CompiledFormula cf = new CompiledFormula();
				StringBuffer sb = new StringBuffer();
				sb.append(InternalUtils.readStreamAsString(XMLGenerator.class.getResourceAsStream("basicGroovyScriptBody.js")));
				StringUtils.replaceString("${formula.body}", source.toString(), sb, true);

				cf.groovySource = sb.toString();

				Class clazz = new GroovyClassLoader().parseClass(cf.groovySource);

				cf.method = clazz.getMethod("execute");
				cf.script = (Script) clazz.newInstance();
				cf.method = cf.script.getClass().getMethod("execute");

				return cf;
			} catch (Exception e) {
				e.printStackTrace();
				throw SKError.registry(TSLevel.ERROR, "CORE_E07421",
						new IllegalStateException("Erro ao compilar formula: " + e.getMessage()));
			}
		}

		private String preProcessFormula(String source) {
			StringBuffer bSource = new StringBuffer();
			bSource.append(source);

			StringUtils.replaceString("&lt;", "<", bSource, true);
			StringUtils.replaceString("&gt;", ">", bSource, true);
			// "&amp;" is decoded last, so "&amp;lt;" ends as the text "&lt;" rather than "<".
			StringUtils.replaceString("&amp;", "&", bSource, true);

			// Essa e a lÃ³gica para referÃªncial variÃ¡veis
			Matcher m = VARIABLES_REGEX.matcher(bSource);

			while (m.find()) {
				String varEntry = m.group(1);
				// Delimitar DATASET_FIELD por "_" em vez de "."
				if (varEntry.indexOf(".") > -1) {
					// Matches the names bindDataSetFields creates: "$v{emp._size}" becomes
					// "EMP__SIZE", the size entry bound for alias EMP.
					varEntry = varEntry.replaceAll("\\.", "_");
				}
				varEntry = varEntry.toUpperCase();
				bSource.replace(m.start(), m.end(), varEntry);
				// The buffer changed length, so matching restarts from its beginning; the replaced
				// text no longer starts with "$v{".
				m.reset(bSource);
			}

			// Substitui operadores lÃ³gicos por groovy
			m = LOGICAL_OPERATORS_REGEX.matcher(bSource);

			// The \b boundaries replace only whole words, so a name like "brand" keeps its "and".
			while (m.find()) {
				String item = m.group(1);
				if ("and".equalsIgnoreCase(item)) {
					item = "&&";
				} else if ("or".equalsIgnoreCase(item)) {
					item = "||";
				} else {
					throw SKError.registry(TSLevel.ERROR, "CORE_E07422",
							new IllegalStateException(FormulaExecutor.class.getName()
									+ ".preProcessFormula() com grupo inválido no regex de operadores lógicos: "
									+ source));
				}

				bSource.replace(m.start(), m.end(), item);
				m.reset(bSource);
			}

			return bSource.toString();
		}

		/**
		 * Binds every column of the current row as ALIAS_COLUMN, so alias emp with column ID
		 * yields EMP_ID, plus ALIAS__SIZE and ALIAS__CUR_LINE; it must run again after each row
		 * change for formulas to see new values.
		 */
		private void bindDataSetFields(String alias, DataSet ds) throws Exception {
			String dsName = alias.toUpperCase();

			for (String cName : ds.getColumns()) {
				StringBuffer buf = new StringBuffer();
				buf.append(dsName).append("_").append(cName);
				globalBinding.setVariable(buf.toString(), ds.asObject(cName));
			}

			globalBinding.setVariable(dsName + "__SIZE", ds.size());
			globalBinding.setVariable(dsName + "__CUR_LINE", ds.currentLine());
		}
	}

	private static class CompiledFormula {
		String groovySource;
		Script script;
		Method method;

		/**
		 * Errors thrown inside the script arrive wrapped in InvocationTargetException and are
		 * rethrown with the underlying cause attached.
		 */
		private Object execute() throws Exception {
			try {
				return method.invoke(script, (Object[]) null);
			} catch (InvocationTargetException e) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E07423", new IllegalStateException(e.getTargetException()));
			}
		}
	}

	private static class Padding {
		private static final Pattern p = Pattern.compile("(\\d+)(E|D)(\\w)",
				Pattern.MULTILINE | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

		/**
		 * Reads a width, a side and a filler from anywhere in the pad value: "10E0" calls
		 * StringUtils.padl with width 10 and filler '0', while "5D_" calls padr with width 5 and
		 * '_'. The filler must be a single word character for the pattern to match; otherwise
		 * error 106 is thrown.
		 */
		@SuppressWarnings("unchecked")
		private static Object apply(Element elem, Object value, String exp) {
			Matcher m = p.matcher(exp);

			if (m.find()) {
				int qtd = Integer.parseInt(m.group(1));
				String tipo = m.group(2);
				char filler = m.group(3).charAt(0);

				if (tipo.equalsIgnoreCase("E")) {
					value = StringUtils.padl(value, qtd, filler);
				} else {
					value = StringUtils.padr(value, qtd, filler);
				}
			} else {
				InternalUtils.error(106, elem,
						"Formato da propriedade 'pad' deve seguir o padrÃ£o L[E|D]X, onde: N = largura, E|D = Direita ou Esquerda e X = caractere de preenchimento (pode ser um espaÃ§o em branco): "
								+ exp);
			}

			return value;
		}
	}

	// Motor que processa expressÃµes e substitui variÃ¡veis e/ou formulas
	private class ExpressionEvaluer {
		/**
		 * Substitutes $v{} variable references first and $e{} formula results second inside text,
		 * applying masks to each substituted value. It is an inner class because it reads the
		 * generator's variables, data sets, formula executor and mask scopes.
		 */
		final Pattern EXP_REGEX = Pattern.compile("\\$e\\{(.*)\\}",
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		final Pattern VAR_REGEX = Pattern.compile("\\$v\\{([@]{0,1}\\b\\w+\\b|[@]{0,1}\\b\\w+\\b\\.\\b\\w+\\b)\\}",
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);

		/**
		 * Because $v{} runs first, a reference inside a formula is replaced by its text before
		 * compilation: "$e{$v{qtd} > 0}" with QTD=5 runs the formula "5 > 0". Null values become
		 * empty strings and the final result is trimmed.
		 */
		private String eval(String text, MetaAttributes tma, Element templateElem) throws Exception {
			StringBuffer buf = new StringBuffer(text);

			Matcher m = VAR_REGEX.matcher(buf);

			while (m.find()) {
				String name = m.group(1).toUpperCase();
				Object value = null;

				// Se inicia-se com "@" entÃ£o dever ser subtituido por uma referencia a um
				// campo de DataRow
				if (name.startsWith("@")) {
					value = replaceDataSetTypeVariables(name.substring(1), templateElem);

				} else {
					if (!variables.containsKey(name)) {
						InternalUtils.error(templateElem,
								"Faz referÃªncia a uma variÃ¡vel nÃ£o declarada: '" + name + "'");
					}

					value = variables.get(name);
				}

				// applyMask uses the mask of the element being evaluated, or the scoped masks when
				// it has none.
				value = applyMask(templateElem, tma, value);
				buf.replace(m.start(0), m.end(0), value != null ? value.toString() : "");
				m.reset(buf);
			}

			m = EXP_REGEX.matcher(buf);
			while (m.find()) {
				String body = m.group(1);
				Object value = formulaExecutor.execute(body);

				value = applyMask(templateElem, tma, value);
				buf.replace(m.start(0), m.end(0), value != null ? value.toString() : "");
				m.reset(buf);
			}

			return buf.toString().trim();
		}

		private Object replaceDataSetTypeVariables(String name, Element templateElem) {
			String[] vn = name.split("\\.");

			if (vn.length != 2) {
				InternalUtils.error(templateElem,
						"ReferÃªncia a uma variÃ¡vel de DataSet com formato de nome invÃ¡lido: '" + name + "'");
			}

			String dsName = vn[0];
			String varName = vn[1];

			DataSet dr = dataSetsByAlias.get(dsName);
			if (dr == null) {
				InternalUtils.error(templateElem, "Tentou usar um DataSet inexistente: '" + dsName + "'");
			}

			Object value = null;

			if ("_SIZE".equals(varName)) {
				value = dr.size();
			} else if ("_CUR_LINE".equals(varName)) {
				value = dr.currentLine();
			} else {
				if (!dr.contains(varName)) {
					InternalUtils.error(templateElem, "VariÃ¡vel de DataSet invÃ¡lida: '" + varName + "'");
				}

				value = dr.asObject(varName);

				if (value instanceof Number) {
					value = applyScopeNumberMask(value);

				} else if (value instanceof Date) {
					value = applyScopeDateMask(value);
				}
			}

			return value;
		}
	}

}
