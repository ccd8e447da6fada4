/*
 * Turns formula text into BeanShell code and evaluates it in one interpreter held by each
 * instance. Callers bind record types, values and helper functions in that interpreter
 * (registryType/instantiateType, set, setPlainFields, the registry methods) before calling avalia,
 * because formulas read those names when they run. avalia registers the static function classes on
 * first use. compile then rewrites the formula in preparaFormula (operators, IF, '&' prefixes),
 * wraps it in an anonymous CompiledFormula and caches it by its raw text. When evaluation fails on
 * an undefined variable, the kept script source is scanned again to print which names could not be
 * resolved.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.DBColumnMetadata;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.processors.IFProcessor;
import br.com.meldaria.modelcore.comercial.processors.PrintModelFunctions;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.construtor.expressoes.FuncoesImplementadas;
import br.com.meldaria.modelcore.construtor.expressoes.FuncoesNaoImplementadas;
import br.com.meldaria.modelcore.construtor.expressoes.ManutencaoVariaveis;
import br.com.meldaria.modelcore.ctbz.model.FuncoesContabilizacao;
import br.com.meldaria.modelcore.util.NumberFunctions;

import bsh.EvalError;
import bsh.Interpreter;

import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.regex.Regex;
import com.meldaria.util.regex.RegexMatcher;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AvaliadorFormula {

	private static final Regex regexOPAnd = Regex.compile("\\bAND\\b|\\.AND\\.", 34);
	private static final Regex regexOPDiferente = Regex.compile("<>|#", 34);
	private static final Regex regexOPNot = Regex.compile("\\bNOT\\b", 34);
	private static final Regex regexOPOr = Regex.compile("\\bOR\\b|\\.OR\\.", 34);
	/**
	 * Matches a '&'-prefixed name with an optional single '.member', such as "&X" or "&TAB.CAMPO";
	 * preparaFormula uses it to strip the '&'.
	 */
	private static final Regex regexVariable = Regex.compile("&\\w+(\\.\\w+)?", 34);
	/**
	 * Group 1 is a lone '=' that has no '!', '>', '<' or '=' before it and no '=' after it, so
	 * "!=", ">=", "<=" and "==" are left as they are. A '=' at the very start or end of the text
	 * has no neighbour on that side and is not matched.
	 */
	private static final Regex regexOPIgual = Regex.compile("[^!><=](=)[^=]", 34);
	/**
	 * Picks identifier-like tokens, dotted or plain, along with surrounding quotes, dots or an
	 * opening parenthesis, out of a generated script; isItemValid then rejects the quoted, dotted
	 * and call-shaped ones.
	 */
	private static final Regex regexFieldsScript = Regex.compile("\\s*[.'\"]*\\w+\\.\\w+[(.'\"]*\\s*|\\s*['\".]*\\w+[(.'\"]*\\s*");
	/**
	 * The scanned source is the whole generated script, which contains the wrapper words return,
	 * new and Object, so items matching this as a whole are not probed as variables.
	 */
	private static final Regex regexIgnoredMatch = Regex.compile("(\\d+.\\d)|\\d+|return|new|Object|__blk_");

	private Interpreter bsh;
	/**
	 * Maps the raw formula text, as passed in before any rewriting, to its SourceCompiledFormula;
	 * entries are never removed for the life of this instance.
	 */
	private Map formulasCompiladas;
	private Regex regexAspasSimples = Regex.compile("'", 34);
	/**
	 * Type names already registered; registryType with overrideType false returns early for a name
	 * in this set.
	 */
	private Set<String> setRegisteredTypes;
	/**
	 * Processed column label to original label, filled by the ResultSetMetaData registryType; a
	 * later label that processes to the same key overwrites the earlier one.
	 */
	private Map<String,String> mapAlias;
	/**
	 * Set only at the end of registryAllStaticFunctions, so if one registration throws, the next
	 * avalia retries all of them.
	 */
	private boolean staticFuncionsRegistered;
	/**
	 * Handed to IFProcessor during preparation; a formula already in the cache keeps the rewriting
	 * done with the value in force when it was first compiled.
	 */
	private boolean useEqualsResolver;

	public AvaliadorFormula() {
		bsh = new Interpreter();
		// The compatibility variable starts as TRUE, and avalia puts it back to TRUE after every
		// call. A failure is rethrown unchecked, carrying the EvalError's cause.
		try {
			bsh.set("__snkUseFormulaCompatibility", Boolean.TRUE);
		} catch (EvalError e) {
			IllegalStateException ie = new IllegalStateException("Não foi possível setar a veriável __snkUseFormulaCompatibility.");
			ie.initCause(e.getCause());
			throw ie;
		}
		formulasCompiladas = new HashMap();
		setRegisteredTypes = new HashSet<String>();
		mapAlias = new HashMap<String,String>();
	}

	/**
	 * Returns the live interpreter; anything set through it is visible to every later formula of
	 * this instance.
	 */
	public Interpreter getBsh() {
		return bsh;
	}

	public Map<String, String> getMapAlias() {
		return mapAlias;
	}

	public Object avalia(String formula) throws Exception {
		return avalia(formula, true);
	}

	/**
	 * The Boolean is unboxed, so it must not be null. false binds the compatibility variable to
	 * null only while this one formula is evaluated.
	 */
	public Object avalia(String formula, Boolean useFormulaCompatibility) throws Exception {
		assertStaticFunctionsRegistered();

		formula = StringUtils.getEmptyAsNull(formula);
		if (formula == null) {
			return null;
		} else {
			try {
				bsh.set("__snkUseFormulaCompatibility", useFormulaCompatibility ? Boolean.TRUE : null);
				CompiledFormula cf = compile(formula);
				try {
					return cf.evaluate();
				} catch (Exception e) {
					// Only failures caused by an EvalError are reworded with the formula text and
					// the cause's message; any other exception propagates unchanged.
					if (ExceptionIterator.isCausedBy(e, EvalError.class)) {
						e.printStackTrace();
						if (cf instanceof SourceCompiledFormula) {
							dumpVariables((SourceCompiledFormula) cf, e);
						}
						throw new Exception("Erro ao avaliar a fórmula: " + formula + "\n\nMensagem do avaliador: " + e.getCause().getMessage());
					} else {
						throw e;
					}
				}
			} finally {
				// Runs on success, error and the early-compile failure alike, so a false flag
				// never leaks into the next call.
				bsh.set("__snkUseFormulaCompatibility", Boolean.TRUE);
			}
		}
	}

	/**
	 * Probes each name in the failing script to find the first one the interpreter cannot resolve.
	 * Each dotted token is tried prefix by prefix: for "queItens.VLRCUS" it evaluates "queItens"
	 * and then "queItens.VLRCUS". The shared catch ends the loop on the first failure and prints
	 * that prefix. The rest of the script is still scanned.
	 */
	private void dumpVariables(SourceCompiledFormula cf, Exception e) throws Exception {
		// Names are probed only when the evaluator's message mentions an undefined variable; other
		// EvalErrors produce no dump.
		if (StringUtils.getNullAsEmpty(e.getCause().getMessage()).indexOf("undefined variable") > -1) {
			RegexMatcher mFieldsScript = AvaliadorFormula.regexFieldsScript.matcher(cf.getSource());
			String script = "return new " + CompiledFormula.class.getName() + "(){\n   public Object evaluate(){\n return {campo} ;\n}\n}";
			while (mFieldsScript.find()) {
				String item = mFieldsScript.group();
				if (isItemValid(item.trim())) {
					RegexMatcher mIgnored = AvaliadorFormula.regexIgnoredMatch.matcher(item);
					if (!mIgnored.matches()) {
						String[] queCampo = item.split("\\.");
						String nome = null;
						try {
							for (String campo : queCampo) {
								if (nome == null) {
									nome = campo;
								} else {
									nome = nome.concat(".").concat(campo);
								}
								// Each probe is compiled and run in the same interpreter, so it
								// sees exactly the variables the failed formula saw.
								CompiledFormula cf2 = (CompiledFormula) bsh.eval(script.replace("{campo}", nome));
								cf2.evaluate();
							}
						} catch (Exception ev) {
							System.out.println("Variável/Campo não declarado ou iniciado: '" + nome + "'");
						}
					}
				}
			}
		}
	}

	private void assertStaticFunctionsRegistered() throws Exception {
		if (!staticFuncionsRegistered) {
			registryAllStaticFunctions();
		}
	}

	public void instantiateType(String typeName, ResultSetMetaData rsmd, ResultSet rset) throws Exception {
		ProcessorUtils.instantiateType(typeName, rsmd, rset, bsh, null);
	}

	public void instantiateType(String typeName, ResultSetMetaData rsmd, ResultSet rset, ProcessorUtils.RegistryInfo regInfo) throws Exception {
		ProcessorUtils.instantiateType(typeName, rsmd, rset, bsh, regInfo);
	}

	public void instantiateType(String typeName, EntityDAO dao, DynamicVO vo, ProcessorUtils.RegistryInfo regInfo) throws Exception {
		ProcessorUtils.instantiateType(typeName, dao, vo, bsh, regInfo);
	}
	
	public void instantiateType(String typeName, EntityDAO dao, DynamicVO vo) throws Exception {
		ProcessorUtils.instantiateType(typeName, dao, vo, bsh);
	}

	/**
	 * Expects a class named CLASS_<TYPE> already defined by registryTypeBsh2 under the same name,
	 * uppercased here. Each public field is filled from the value object's property of the same
	 * name and is also bound as a top-level variable. Fields of any type other than double, int,
	 * long, Timestamp or String are left at their defaults.
	 */
	public void instantiateTypeBsh2(String typeName, DynamicVO vo) throws Exception {
		typeName = typeName.toUpperCase();
		Object instance = bsh.eval("return new CLASS_" + typeName + "();");

		Class clazz = instance.getClass();
		Field[] fields = clazz.getFields();

		for (int i = 0; i < fields.length; i++) {

			Field f = fields[i];
			Class fType = f.getType();

			if (double.class.equals(fType)) {
				double value = vo.asDouble(f.getName());
				f.set(instance, value);
				bsh.set(f.getName(), value);
			} else if (int.class.equals(fType)) {
				int value = vo.asInt(f.getName());
				f.set(instance, value);
				bsh.set(f.getName(), value);
			} else if (long.class.equals(fType)) {
				// long values go through BigDecimal, with a missing value read as zero, before
				// narrowing with longValue.
				long value = vo.asBigDecimalOrZero(f.getName()).longValue();
				f.set(instance, value);
				bsh.set(f.getName(), value);
			} else if (Timestamp.class.equals(fType)) {
				Timestamp value = vo.asTimestamp(f.getName());
				f.set(instance, value);
				bsh.set(f.getName(), value);
			} else if (String.class.equals(fType)) {
				// A missing text value becomes "" so formulas can compare or concatenate it
				// without a null.
				String value = vo.asString(f.getName()) == null ? "" : vo.asString(f.getName());
				f.set(instance, value);
				bsh.set(f.getName(), value);
			}
		}


	}

	/**
	 * Same filling as the DynamicVO overload, but reads the columns of the ResultSet's current row
	 * by field name. At the end the instance is also bound under the uppercased type name.
	 */
	public void instantiateTypeBsh2(String typeName, ResultSet rset) throws Exception {

		typeName = typeName.toUpperCase();
		Object instance = bsh.eval("return new CLASS_" + typeName + "();");

		Class clazz = instance.getClass();
		Field[] fields = clazz.getFields();

		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			Class fType = f.getType();

			if (double.class.equals(fType)) {
				double value = rset.getDouble(f.getName());
				f.set(instance, value);
				bsh.set(f.getName(), value);
			} else if (int.class.equals(fType)) {
				int value = rset.getInt(f.getName());
				f.set(instance, value);
				bsh.set(f.getName(), value);
			} else if (long.class.equals(fType)) {
				long value = rset.getLong(f.getName());
				f.set(instance, value);
				bsh.set(f.getName(), value);
			} else if (Timestamp.class.equals(fType)) {
				Timestamp value = rset.getTimestamp(f.getName());
				f.set(instance, value);
				bsh.set(f.getName(), value);
			} else if (String.class.equals(fType)) {
				String value = rset.getString(f.getName()) == null ? "" : rset.getString(f.getName());
				f.set(instance, value);
				bsh.set(f.getName(), value);
			}
		}

		bsh.set(typeName, instance);

	}

	/**
	 * Builds an evaluator and evaluates a sixteen-level nested IF formula without binding
	 * queParcDM or queItens first.
	 */
	public static void main(String[] args) throws Exception {
		AvaliadorFormula af = new AvaliadorFormula();
		String s = "IF(queParcDM.CODTAB=3,(queItens.VLRCUS*queItens.QTDNEG*0.101),"
				+ "IF(queParcDM.CODTAB=2,(queItens.VLRCUS*queItens.QTDNEG*0.101),"
				+ "IF(queParcDM.CODTAB=1,(queItens.VLRCUS*queItens.QTDNEG*0.101),"
				+ "IF(queParcDM.CODTAB=26,(queItens.VLRCUS*queItens.QTDNEG*0.101),"
				+ "IF(queParcDM.CODTAB=39,(queItens.VLRCUS*queItens.QTDNEG*0.101),"
				+ "IF(queParcDM.CODTAB=35,(queItens.VLRCUS*queItens.QTDNEG*0.101),"
				+ "IF(queParcDM.CODTAB=8,(queItens.VLRCUS*queItens.QTDNEG*0.101),"
				+ "IF(queParcDM.CODTAB=9,(queItens.VLRCUS*queItens.QTDNEG*0.101),"
				+ "IF(queParcDM.CODTAB=11,(queItens.VLRCUS*queItens.QTDNEG*0.101),"
				+ "IF(queParcDM.CODTAB=13,(queItens.VLRCUS*queItens.QTDNEG*0.101),"
				+ "IF(queParcDM.CODTAB=17,(queItens.VLRCUS*queItens.QTDNEG*0.101),"
				+ "IF(queParcDM.CODTAB=19,(queItens.VLRCUS*queItens.QTDNEG*0.101),"
				+ "IF(queParcDM.CODTAB=28,(queItens.VLRCUS*queItens.QTDNEG*0.101),"
				+ "IF(queParcDM.CODTAB=32,(queItens.VLRCUS*queItens.QTDNEG*0.101),"
				+ "IF(queParcDM.CODTAB=33,(queItens.VLRCUS*queItens.QTDNEG*0.101),"
				+ "IF(queParcDM.CODTAB=37,(queItens.VLRCUS*queItens.QTDNEG*0.101),999999))))))))))))))))";
		
		af.avalia(s);
	}

	/**
	 * Registers only the ManutencaoVariaveis delegate; avalia never calls this, so callers that
	 * need it must invoke it themselves.
	 */
	public void registryAllInstanceFunctions() throws Exception {

		registryInstanceFunctions(new ManutencaoVariaveis("VARS_BANC"));

	}


	public void registryAllStaticFunctions() throws Exception {

		registryStaticFunctions(StringUtils.class);
		registryStaticFunctions(TimeUtils.class);
		registryStaticFunctions(PrintModelFunctions.class);
		registryStaticFunctions(NumberFunctions.class);
		registryStaticFunctions(FuncoesContabilizacao.class);
		registryStaticFunctions(FuncoesImplementadas.class);
		registryStaticFunctions(FuncoesNaoImplementadas.class);
		staticFuncionsRegistered = true;
	}

	public void registryInstanceFunctions(Object delegate) throws Exception {
		ProcessorUtils.registryInstanceFunctions(delegate, bsh);
	}

	public void registryStaticFunctions(Class delegateClass) throws Exception {
		ProcessorUtils.registryStaticFunctions(delegateClass, bsh);
	}	

	public void registryType(String typeName, ResultSetMetaData rsmd) throws Exception {
		this.registryType(typeName, rsmd, true);
	}
	
	public void registryType(String typeName, ResultSetMetaData rsmd, boolean overrideType) throws Exception {
		this.registryType(typeName, rsmd, overrideType, null);
	}
	
	/**
	 * overrideType true re-registers even a known name. Every column label is recorded in mapAlias
	 * before delegating, and the name is added to the set only after ProcessorUtils succeeds.
	 */
	public void registryType(String typeName, ResultSetMetaData rsmd, boolean overrideType, ProcessorUtils.RegistryInfo regInfo) throws Exception {
		if (!overrideType) {
			if (setRegisteredTypes.contains(typeName)) {
				return;
			}
		}
		
		for (int i=1; i<=rsmd.getColumnCount(); i++) {
			String label = rsmd.getColumnLabel(i);
			String labelProcessado = ProcessorUtils.processColumnLabel(label);
			mapAlias.put(labelProcessado, label);
		}

		ProcessorUtils.registryType(typeName, rsmd, bsh, regInfo);
		setRegisteredTypes.add(typeName);
	}
	
	public Set<String> getSetRegisteredTypes() {
		return setRegisteredTypes;
	}
	
	public void registryType(String typeName, EntityDAO dao, ProcessorUtils.RegistryInfo regInfo) throws Exception {
		setRegisteredTypes.add(typeName);
		ProcessorUtils.registryType(typeName, dao, bsh, regInfo);
	}
	
	public void registryType(String typeName, EntityDAO dao) throws Exception {
		setRegisteredTypes.add(typeName);
		ProcessorUtils.registryType(typeName, dao, bsh);
	}
	
	/**
	 * Generates BeanShell source for a class CLASS_<TYPE> with one public field per entity
	 * property, named in uppercase, and evaluates it to define the class. The Jape type picks the
	 * field type. A column with no case here hits continue, which also skips its ";\n", so it gets
	 * no field.
	 */
	public void registryTypeBsh2(String typeName, EntityDAO dao) throws Exception {
		Map<?,?> fieldsByName = dao.getSQLProvider().getAllFieldsByName();
		StringBuffer classScript = new StringBuffer();
		String className = "CLASS_" + typeName.toUpperCase();

		classScript.append("public class " + className + "{\n");

		Iterator<?> ite = fieldsByName.entrySet().iterator();
		while(ite.hasNext()) {
			Map.Entry entry = (Map.Entry) ite.next();
			String fieldName = ((String)entry.getKey()).toUpperCase();
			EntityPropertyDescriptor epd = (EntityPropertyDescriptor) entry.getValue();
			DBColumnMetadata cmd = epd.getColumnMetadata();

			// tipos Jape: 0 = data, 1 = texto, 2 = numero
			switch (cmd.getJapeType()) {
			case 0:
				classScript.append("public java.sql.Timestamp " + fieldName );
				break;
			case 1:
				classScript.append("public String " + fieldName );
				break;
			case 2:
				switch (cmd.getSqlDataType()) {
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					classScript.append("public double " + fieldName );
					break;
				default:
					// Nine digits always fit an int, while ten may not (2,147,483,647 has ten). A
					// size of 10 gives long and a size of 9 gives int.
					if (cmd.getColumnSize() > 9){
						classScript.append("public long " + fieldName );
					} else {
						classScript.append("public int " + fieldName );
					}
				}
				break;
			default:
				continue;
			}

			classScript.append(";\n");
		}

		classScript.append("}\n");

		bsh.eval(classScript.toString());
	}

	/**
	 * Builds the class from query metadata. Numbers with a non-zero scale become double; integers
	 * with precision up to 9 become int, and longer ones long. Dates become Timestamp, strings
	 * String, and other columns are skipped. Field names keep the column labels as given, while
	 * the class name is uppercased.
	 */
	public void registryTypeBsh2(String typeName, ResultSetMetaData rsmd) throws Exception {

		StringBuffer classScript = new StringBuffer();
		String className = "CLASS_" + typeName.toUpperCase();

		classScript.append("public class " + className + "{\n");

		for (int i=1;i<=rsmd.getColumnCount();i++) {

			String col   = rsmd.getColumnLabel(i);
			Class  type  = Class.forName(rsmd.getColumnClassName(i));

			if (Number.class.isAssignableFrom(type)) {
				if (rsmd.getScale(i)!=0) {
					classScript.append("public double " + col );
				} else {
					if (rsmd.getPrecision(i) <= 9){
						classScript.append("public int " + col );						
					} else {
						classScript.append("public long " + col );
					}
				}             	
			} else {
				if (Date.class.isAssignableFrom(type)) {
					classScript.append("public java.sql.Timestamp " + col );
				} else {
					if (String.class.isAssignableFrom(type)) {
						classScript.append("public String " + col );
					} else {
						continue;
					}
				}
			}

			classScript.append(";\n");
		}
		classScript.append("}\n");

		bsh.eval(classScript.toString());

	}

	public void set(String name, Object value) throws Exception {
		bsh.set(name, value);
	}

	public void setUseEqualsResolver(boolean useEqualsResolver) {
		this.useEqualsResolver = useEqualsResolver;
	}

	/**
	 * Binds each declared field of type, not inherited ones, as an interpreter variable named in
	 * uppercase. int fields are bound as Integer. double and BigDecimal fields become Double
	 * through their text form, so BigDecimal 12.50 becomes 12.5 and a null BigDecimal becomes 0.0.
	 * Other types are bound unchanged, null included.
	 */
	public void setPlainFields(Object obj, Class type) throws Exception {
		Field[] fields = type.getDeclaredFields();
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			String name = f.getName().toUpperCase();
			f.setAccessible(true);
			Class clazz = f.getType();
			Object value = f.get(obj);
			if(int.class.equals(clazz)){
				bsh.set(name, value == null ? new Integer(0) : (Integer) value);
			}else if(double.class.equals(clazz) || BigDecimal.class.equals(clazz)){
				bsh.set(name, value == null ? new Double(0) : new Double(((Number) value).toString()));
			}else{
				bsh.set(name, value);	
			}
		}

	}

	/**
	 * The cache is looked up with the unprepared text, so the same formula is rewritten and
	 * evaluated by BeanShell only once per instance. The prepared text becomes the body of
	 * evaluate() in an anonymous CompiledFormula class, so it must contain its own return
	 * statement.
	 */
	private CompiledFormula compile(String formula) throws Exception {
		CompiledFormula cf = (CompiledFormula) formulasCompiladas.get(formula);

		if (cf == null) {
			String preparedFormula = preparaFormula(formula);
			StringBuffer script = new StringBuffer();
			script.append("return new ")
			.append(CompiledFormula.class.getName())
			.append("(){\n   public Object evaluate(){\n")
			.append(preparedFormula)
			.append("\n}\n}");

			try {
				cf = new SourceCompiledFormula(script.toString(), (CompiledFormula) bsh.eval(script.toString()));
				formulasCompiladas.put(formula, cf);
			} catch (EvalError err) {
				// The generated script is printed so the rewritten code that failed to parse can
				// be seen next to the original formula in the message.
				System.out.println(script.toString());
				throw new Exception("Erro ao compilar formula. Verifique a sintaxe:\n" + formula, err);
			}
		}

		return cf;
	}

	/**
	 * The order matters. The whole formula is uppercased first, so double-quoted literals are
	 * uppercased too. The literals are then pulled out so that operator rewriting and IF
	 * processing cannot alter their contents, and they are restored afterwards.
	 */
	private String preparaFormula(String formula) throws Exception {

		if (!StringUtils.isDelimitersBalanced(formula, '(', ')')){
			throw new Exception("Fórmula com parenteses desbalanceados.");
		}


		StringBuffer buf = new StringBuffer(formula.toUpperCase());

		StringUtils.replaceString("\n", " ", buf);
		StringUtils.replaceString("\t", " ", buf);
		StringUtils.replaceString("\r", " ", buf);


		Map stringLiterais = StringUtils.removeQuotes(buf, '"');

		// Runs before IFProcessor, so the '=' produced from "[attrib]" below is never turned into
		// '=='.
		trocaOperadores(buf);

		IFProcessor ip = new IFProcessor();
		ip.setUseEqualsResolver(this.useEqualsResolver);

		buf = new StringBuffer(ip.run(buf.toString()));

		StringUtils.replaceString("[attrib]", "=", buf, true);


		StringUtils.rollbackTokens(buf, stringLiterais, "S");


		// remove o '&' que prefixa cada variável
		RegexMatcher mVariable = regexVariable.matcher(buf);
		// The '&' at each match start is deleted and the matcher reset, because the buffer
		// shifted; "&X.Y + 1" becomes "X.Y + 1", and the loop ends once no '&' names remain.
		while (mVariable.find()) {
			buf.replace(mVariable.start(), mVariable.start() + 1, "");
			mVariable.reset();
		}
		
		replaceWithRegex(buf, regexVariable.matcher(buf), "");
		

		return buf.toString();
	}
	
	
	/**
	 * Resets after each replacement and rescans from the start, since positions shift. The loop
	 * ends only when the pattern no longer matches, so the replacement text must not itself match.
	 */
	private void replaceWithRegex(StringBuffer buf, RegexMatcher m, String replaceWith) {
		while (m.find()) {
			buf.replace(m.start(), m.end(), replaceWith);
			m.reset();
		}
	}
	
	/**
	 * Replaces only the chosen group, keeping the characters the pattern needed around it, such as
	 * the neighbours of a lone '='.
	 */
	private void replaceWithRegex(StringBuffer buf, RegexMatcher m, String replaceWith, int group) {
		while (m.find()) {
			buf.replace(m.start(group), m.end(group), replaceWith);
			m.reset();
		}
	}

	/**
	 * "<>" and "#" become "!=" before the '=' step, and the '!' then keeps that '=' from matching
	 * regexOPIgual. For example, "A<>1 AND B=2" becomes "A!=1 && B==2".
	 */
	private void trocaOperadores(StringBuffer input) throws Exception {
		replaceWithRegex(input, AvaliadorFormula.regexOPDiferente.matcher(input), "!=");
		replaceWithRegex(input, AvaliadorFormula.regexOPAnd.matcher(input), "&&");
		replaceWithRegex(input, AvaliadorFormula.regexOPOr.matcher(input), "||");
		replaceWithRegex(input, AvaliadorFormula.regexOPNot.matcher(input), "!");
		replaceWithRegex(input, AvaliadorFormula.regexOPIgual.matcher(input), "==", 1);
	}

	/**
	 * Pairs the compiled object with the exact script text it came from, so dumpVariables can scan
	 * that text after an evaluation error.
	 */
	public static class SourceCompiledFormula implements CompiledFormula {

		private CompiledFormula delegate;
		private String source;

		SourceCompiledFormula(String source, CompiledFormula delegate) {
			this.delegate = delegate;
			this.source = source;
		}

		public String getSource() {
			return source;
		}

		public Object evaluate() {
			return delegate.evaluate();
		}
	}
	
	/**
	 * Rejects quote-delimited or dot-edged fragments and items ending in "(", which are calls
	 * rather than variables. For example, "FOO(" is rejected and "queItens.VLRCUS" is kept.
	 */
	private boolean isItemValid(String group) {
		boolean isValid = true;
		if (group.startsWith("'") ||
			group.startsWith("\"") ||
			group.startsWith(".") ||
			group.endsWith("'") ||
			group.endsWith("\"") ||
			group.endsWith(".") ||
			group.endsWith("(")) {
			isValid = false;
		}
		return isValid;
	}
}
