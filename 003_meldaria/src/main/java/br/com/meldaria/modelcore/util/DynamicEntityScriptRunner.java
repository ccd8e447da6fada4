/*
 * Runs BeanShell scripts through one shared static interpreter, with caches that sit beside it.
 * The static block builds the interpreter with default imports and an erro helper.
 * prepareObjectScriptSet loads the field records of a table and declares a script class for them,
 * caching them under "INS_" plus the table name. buildScriptedInstance depends on that entry, so
 * prepareObjectScriptSet must run first. evalFormula compiles formula bodies into CachedFormula
 * objects cached by id, and both script runners bind parameters as interpreter variables around
 * the run. The public methods are static synchronized, so they share one class lock.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityDAOListener;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import bsh.Interpreter;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*
 * Classe que roda scripts, a função prepareObjectScriptSet prepara o ambiente para rodar scripts baseados na estrutura da tabela passada como parâmetro.
 */
public class DynamicEntityScriptRunner {
	private static Interpreter bsh;
	private static MetadataCache metadataCache;
	private static Map formulas;

	static {
		try {
			metadataCache = new MetadataCache();
			formulas = new HashMap();

			bsh = new Interpreter();
			prepareInterpreter(bsh);
		} catch (Exception e) {
		}
	}

	/**
	 * Evaluates a preamble once, so every later script sees these imports and an erro(msg)
	 * function that throws IllegalStateException carrying msg.
	 */
	private static void prepareInterpreter(Interpreter i) throws Exception {
		StringBuffer buf = new StringBuffer();

		buf.append("import java.lang.*;\n");
		buf.append("import java.math.*;\n");
		buf.append("import java.util.*;\n");
		buf.append("import java.sql.*;\n");
		buf.append("import com.meldaria.util.*;\n");

		buf.append("public void erro(String msg){\n");
		buf.append("\t  throw new IllegalStateException(msg);");
		buf.append("\n}\n");

		i.eval(buf.toString());
	}

	/**
	 * Looks the cache up under the exact name given, with no "INS_" prefix added, and returns null
	 * when nothing is stored.
	 */
	public static synchronized Collection getObjectFields(String nomeTabela)
			throws Exception {
		FieldsByEntity fbe = (FieldsByEntity) metadataCache.camposPorTabela
				.get(nomeTabela);
		return fbe == null ? null : fbe.fields;
	}

	public static synchronized Object buildScriptedInstance(String nomeTabela,
			DynamicVO vo) throws Exception {
		// Builds the same key that prepareObjectScriptSet writes: table "PEDIDO" gives
		// "INS_PEDIDO".
		String nomeInstancia = new StringBuilder().append("INS_").append(
				nomeTabela).toString();

		FieldsByEntity fbe = (FieldsByEntity) metadataCache.camposPorTabela
				.get(nomeInstancia);
		// Reached when prepareObjectScriptSet was never called for this table, or its entry was
		// removed by invalidateObjectCache.
		if (fbe == null) {
			throw new Exception(new StringBuilder().append(
					"Não existe um conjunto de scripts preparados para a tabela '").append(
					nomeTabela).append("'.").toString());
		}
		return BSHUtils.buildScriptInstance(nomeTabela, vo, bsh, fbe.fields);
	}

	public static synchronized void evalFormula(String idFormula,
			String scriptBody, Map parameters) throws Exception {
		FormulaInfo formulaInfo = (FormulaInfo) formulas.get(idFormula);
		// On the first call for an id, only the text is stored and formula stays null, so the
		// check below compiles it.
		if (formulaInfo == null) {
			formulaInfo = new FormulaInfo();
			formulaInfo.text = scriptBody;
			formulas.put(idFormula, formulaInfo);
		}

		// Recompiles when nothing is compiled yet or the body changed under the same id. The
		// wrapper makes the interpreter return an anonymous CachedFormula whose evalFormula runs
		// the body, so repeat calls with unchanged text skip parsing.
		if ((formulaInfo.formula == null)
				|| (!formulaInfo.text.equals(scriptBody))) {
			StringBuffer buf = new StringBuffer();
			buf.append("return new ").append(CachedFormula.class.getName())
					.append("(){\n");
			buf.append("   void evalFormula(){\n");
			buf.append(scriptBody);
			buf.append("}");
			buf.append("}");

			formulaInfo.formula = ((CachedFormula) bsh.eval(buf.toString()));
			formulaInfo.text = scriptBody;
		}

		// Parameters become interpreter variables that the body reads by name. The loop after the
		// call unsets them, so they do not carry over into later scripts.
		for (Iterator ite = parameters.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry) ite.next();
			bsh.set((String) entry.getKey(), entry.getValue());
		}
		formulaInfo.formula.evalFormula();

		for (Iterator ite = parameters.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry) ite.next();
			bsh.unset((String) entry.getKey());
		}
	}

	/**
	 * Parses scriptBody on every call, without caching, and returns the value the interpreter
	 * yields for it.
	 */
	public static synchronized Object executePlainScript(String scriptBody,
			Map parameters) throws Exception {
		for (Iterator ite = parameters.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry) ite.next();
			bsh.set((String) entry.getKey(), entry.getValue());
		}
		Object result = bsh.eval(scriptBody);

		for (Iterator ite = parameters.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry) ite.next();
			bsh.unset((String) entry.getKey());
		}
		return result;
	}

	/**
	 * Runs the runnable while holding the same class lock as the script methods, so it cannot
	 * interleave with them.
	 */
	public static synchronized void executeSynchronized(Runnable runnable) {
		runnable.run();
	}

	public static synchronized void invalidateFormulaCache(String idFormula) {
		formulas.remove(idFormula);
	}

	/**
	 * The name must be the full cache key, such as "INS_PEDIDO" from prepareObjectScriptSet.
	 */
	public static synchronized void invalidateObjectCache(String nomeInstancia) {
		metadataCache.camposPorTabela.remove(nomeInstancia);
	}

	public static synchronized void prepareObjectScriptSet(String nomeTabela)
			throws Exception {
		String nomeInstancia = new StringBuilder().append("INS_").append(
				nomeTabela).toString();

		FieldsByEntity fbe = (FieldsByEntity) metadataCache.camposPorTabela
				.get(nomeInstancia);
		// A cached entry is kept only if it was loaded after the DAO instance for the same key was
		// created; an older entry is reloaded.
		if (fbe != null) {
			EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance(
					nomeInstancia);
			if (fbe.loadTime < dao.getDaoInstanceCreationTime()) {
				fbe = null;
			}

		}

		if (fbe == null) {
			// Fetches the dd.Campo rows whose nomeTabela matches, declares the script class from
			// them, then caches them with a fresh loadTime.
			Collection campoVOs = EntityFacadeFactory
					.getCoreFacade()
					.findByDynamicFinderAsVO(
							new FinderWrapper("dd.Campo",
									"this.nomeTabela = ?",
									new Object[] { nomeTabela }));

			BSHUtils.declareScriptClass(nomeTabela, bsh, campoVOs);

			fbe = new FieldsByEntity();
			fbe.fields = campoVOs;
			metadataCache.camposPorTabela.put(nomeInstancia, fbe);
		}
	}

	public static interface CachedFormula extends Serializable {
		public abstract void evalFormula();
	}

	private static class FieldsByEntity {
		Collection fields;
		long loadTime = System.currentTimeMillis();
	}

	private static class FormulaInfo {
		CachedFormula formula;
		String text;
	}

	private static class MetadataCache implements Serializable,
			EntityDAOListener {
		private Map camposPorTabela = new HashMap();

		/**
		 * Drops the cache entry whose key equals the finalized DAO's entity name.
		 */
		public void daoFinalized(EntityDAO dao) {
			DynamicEntityScriptRunner
					.invalidateObjectCache(dao.getEntity().getName());
		}

		public void daoInitialized(EntityDAO dao) {
		}
	}
}
