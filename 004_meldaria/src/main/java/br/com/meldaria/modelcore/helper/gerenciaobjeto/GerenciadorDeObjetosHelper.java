/*
 * For one table, generates a PL/SQL package of NEW_/OLD_ column variables and BEFORE and AFTER row
 * triggers that copy :NEW and :OLD values into it, and can drop them again. Table names come from
 * TSIRGB, columns come from user_tab_columns, and trigger text comes from SQL resource templates
 * whose placeholders are replaced. Around each DDL statement the set of invalid objects in
 * user_objects is captured, and objects that became invalid afterwards are recompiled in three
 * passes. Query helpers open their own JdbcWrapper session, release it in finally, print errors
 * and answer false or null.
 */
package br.com.meldaria.modelcore.helper.gerenciaobjeto;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.gerenciadorobjetos.model.ObjetoBancoTipo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GerenciadorDeObjetosHelper {

	/**
	 * A blank name, or a table absent from user_tables, does nothing. With buscarTsirgb set, the
	 * table also needs a TSIRGB row. The package is compiled first because the generated trigger
	 * lines assign to its PKG_DSP_ variables, and both triggers are built on this method's jdbc
	 * session, which is closed in finally.
	 */
	public static void criarPkgTrgDisp(String nomeTabela, boolean buscarTsirgb) throws MGEModelException {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		NativeSql natSql = null;
		natSql = new NativeSql(jdbc);

		if (StringUtils.getNullAsEmpty(nomeTabela).isEmpty()) {
			return;
		}

		if (!existeTabela(nomeTabela)) {
			NativeSql.releaseResources(natSql);
			JdbcWrapper.closeSession(jdbc);
			return;
		}

		if (buscarTsirgb && !buscarTabelaTSIRGB(nomeTabela, natSql)) {
			return;
		}

		String pkg = null;
		List<String> campos = null;
		// Snapshot of objects already invalid before any DDL, so compareListCompile retries only
		// the objects that this run made invalid.
		ArrayList<ObjetoBancoTipo> objDescompABefore = buscarObjsDescompilados();

		campos = buscarCamposTabela(nomeTabela);

		if (campos != null) {
			pkg = montarPackageDispatcher(campos, nomeTabela.toUpperCase());

			try {
				natSql.executeUpdate(pkg);

				compareListCompile(objDescompABefore, false);

				montarTrgBeforeDisp(campos, nomeTabela.toUpperCase(), jdbc);

				montarTrgAfterDisp(campos, nomeTabela.toUpperCase(), jdbc);
			} catch (Exception e) {
				e.printStackTrace();

				// Any failure in the package or in either trigger is reported as one
				// MGEModelException registered under CORE_E06575.
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E06575",
						new MGEModelException("Erro na compilao." + e.getMessage()));
			} finally {
				NativeSql.releaseResources(natSql);
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	/**
	 * True when TSIRGB has at least one row for this exact table name; ROWNUM = 1 stops the scan
	 * at the first match. Opens its own session, and any error yields false.
	 */
	private static boolean buscarTabelaTSIRGB(String nomeTabela, NativeSql natSql) {
		JdbcWrapper jdbc = null;
		NativeSql query = null;
		ResultSet rset = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			query = new NativeSql(jdbc);

			query.appendSql("SELECT 1 FROM TSIRGB WHERE TABELA = :TABELA AND ROWNUM = 1");
			query.setNamedParameter("TABELA", nomeTabela);
			rset = query.executeQuery();

			if (!rset.next()) {
				return false;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
		}
		return false;
	}

	/**
	 * user_tables lists only the connected schema's tables, and the name is upper-cased before
	 * matching, so "pedido" finds PEDIDO. Errors yield false.
	 */
	private static boolean existeTabela(String nomeTabela) {
		JdbcWrapper jdbc = null;
		NativeSql query = null;
		ResultSet rset = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			query = new NativeSql(jdbc);

			query.appendSql("SELECT 1 FROM user_tables WHERE TABLE_NAME = :TABLE_NAME");
			query.setNamedParameter("TABLE_NAME", nomeTabela.toUpperCase());
			rset = query.executeQuery();

			return rset.next();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
		}
		return false;
	}

	/**
	 * Reads every distinct table name in TSIRGB first, then builds the package and triggers for
	 * each table with the TSIRGB check on. An exception from one table ends the loop; it is
	 * printed and not rethrown.
	 */
	public static void criarPkgTrgDisp() throws MGEModelException {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		ResultSet rset = null;

		List<String> tabelas = new ArrayList<String>();

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);

			nativeSql.appendSql("SELECT DISTINCT TABELA FROM TSIRGB");

			rset = nativeSql.executeQuery();
			while (rset.next()) {
				tabelas.add(rset.getString("TABELA"));
			}

			for (String tabela : tabelas) {
				criarPkgTrgDisp(tabela, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Example: table PEDIDO with columns [ID, NOME] gives "CREATE OR REPLACE PACKAGE
	 * PKG_DSP_PEDIDO AS", then "NEW_ID PEDIDO.ID%TYPE;", "OLD_ID PEDIDO.ID%TYPE;", the same pair
	 * for NOME, "EVENTO VARCHAR2(10);" and "END;". An empty column list still yields a package
	 * holding only EVENTO.
	 */
	private static String montarPackageDispatcher(List<String> campos, String nomeTabela) {
		String pkg = "CREATE OR REPLACE PACKAGE " + "PKG_DSP_" + nomeTabela + " AS" + System.lineSeparator();

		for (String campo : campos) {
			pkg += "NEW_" + campo + " " + nomeTabela + "." + campo + "%TYPE;" + System.lineSeparator();
			pkg += "OLD_" + campo + " " + nomeTabela + "." + campo + "%TYPE;" + System.lineSeparator();
		}
		pkg += "EVENTO VARCHAR2(10);" + System.lineSeparator();
		pkg += "END;";

		return pkg;
	}

	/**
	 * Fills the BEFORE template. --GET_NEW and --GET_OLD become assignments into the package
	 * variables, --SET_NEW copies them back into :NEW, and the name, table and event placeholders
	 * take the table name, for example TRG_DSP_PEDIDO_BEFORE on PEDIDO. The DDL runs through a
	 * plain Statement on the caller's connection, and only the statement is closed here.
	 */
	private static void montarTrgBeforeDisp(List<String> campos, String tabela, JdbcWrapper jdbc) throws Exception {
		// The snapshot is taken again here because compiling the package may already have changed
		// the set of invalid objects.
		ArrayList<ObjetoBancoTipo> objDescompABefore = buscarObjsDescompilados();

		Connection con = jdbc.getConnection();
		String sql = NativeSql.loadSQLFromResource(GerenciadorDeObjetosHelper.class, "TRG_DSP_GENERICA_BEFORE.sql");
		StringBuffer sb = new StringBuffer(sql);

		StringUtils.replaceString("--GET_NEW", newSbTriggerDisp(campos, tabela), sb, true);
		StringUtils.replaceString("--GET_OLD", oldSbTriggerDisp(campos, tabela), sb, true);
		StringUtils.replaceString("--SET_NEW", setSbTriggerDisp(campos, tabela), sb, true);

		StringUtils.replaceString("--TRG_DSP_GENERICA_BEFORE", "TRG_DSP_" + tabela + "_BEFORE", sb, true);

		StringUtils.replaceString("--TABELA", tabela, sb, true);
		StringUtils.replaceString("--P_TABELA;", "'" + tabela + "';", sb, true);

		StringUtils.replaceString("--PKG_DSP_GENERICA.EVENTO := 'INSERTING';",
				"PKG_DSP_" + tabela + ".EVENTO := 'INSERTING';", sb, true);
		StringUtils.replaceString("--PKG_DSP_GENERICA.EVENTO := 'UPDATING';",
				"PKG_DSP_" + tabela + ".EVENTO := 'UPDATING';", sb, true);
		StringUtils.replaceString("--PKG_DSP_GENERICA.EVENTO := 'DELETING';",
				"PKG_DSP_" + tabela + ".EVENTO := 'DELETING';", sb, true);

		Statement ps = con.createStatement();

		try {
			ps.execute(sb.toString());

			GerenciadorDeObjetosHelper.compareListCompile(objDescompABefore, false);
		} catch (Exception e) {
			e.printStackTrace();

			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E06576",
					new MGEModelException("Erro ao criar trigger de Before"));
		} finally {
			ps.close();
		}
	}

	/**
	 * Same substitutions as the BEFORE builder, except that no --SET_NEW fragment is inserted. The
	 * error is registered under CORE_E06577 instead of CORE_E06576.
	 */
	private static void montarTrgAfterDisp(List<String> campos, String tabela, JdbcWrapper jdbc) throws Exception {
		ArrayList<ObjetoBancoTipo> objDescompABefore = buscarObjsDescompilados();

		Connection con = jdbc.getConnection();
		String sql = NativeSql.loadSQLFromResource(GerenciadorDeObjetosHelper.class, "TRG_DSP_GENERICA_AFTER.sql");
		StringBuffer sb = new StringBuffer(sql);

		StringUtils.replaceString("--GET_NEW", newSbTriggerDisp(campos, tabela), sb, true);
		StringUtils.replaceString("--GET_OLD", oldSbTriggerDisp(campos, tabela), sb, true);
		StringUtils.replaceString("--TRG_DSP_GENERICA_AFTER", "TRG_DSP_" + tabela + "_AFTER", sb, true);

		StringUtils.replaceString("--TABELA", tabela, sb, true);
		StringUtils.replaceString("--P_TABELA;", "'" + tabela + "';", sb, true);

		StringUtils.replaceString("--PKG_DSP_GENERICA.EVENTO := 'INSERTING';",
				"PKG_DSP_" + tabela + ".EVENTO := 'INSERTING';", sb, true);
		StringUtils.replaceString("--PKG_DSP_GENERICA.EVENTO := 'UPDATING';",
				"PKG_DSP_" + tabela + ".EVENTO := 'UPDATING';", sb, true);
		StringUtils.replaceString("--PKG_DSP_GENERICA.EVENTO := 'DELETING';",
				"PKG_DSP_" + tabela + ".EVENTO := 'DELETING';", sb, true);

		Statement ps = con.createStatement();

		try {
			ps.execute(sb.toString());

			GerenciadorDeObjetosHelper.compareListCompile(objDescompABefore, false);
		} catch (Exception e) {
			e.printStackTrace();

			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E06577",
					new MGEModelException("Erro ao criar trigger de After"));
		} finally {
			ps.close();
		}
	}

	/**
	 * Example: columns [ID] on PEDIDO give "PKG_DSP_PEDIDO.NEW_ID := :NEW.ID;". Each line is
	 * indented with four spaces and a tab and ends with the platform line separator.
	 */
	private static String newSbTriggerDisp(List<String> campos, String tabela) {
		String trigger = "";

		for (String campo : campos) {
			trigger += "    \tPKG_DSP_" + tabela + "." + "NEW_" + campo + " := " + ":" + "NEW." + campo + ";"
					+ System.lineSeparator();
		}

		return trigger;
	}

	/**
	 * Mirrors newSbTriggerDisp for :OLD, for example "PKG_DSP_PEDIDO.OLD_ID := :OLD.ID;".
	 */
	private static String oldSbTriggerDisp(List<String> campos, String tabela) {
		String trigger = "";

		for (String campo : campos) {
			trigger += "    \tPKG_DSP_" + tabela + "." + "OLD_" + campo + " := " + ":" + "OLD." + campo + ";"
					+ System.lineSeparator();
		}

		return trigger;
	}

	/**
	 * Reverse direction of newSbTriggerDisp, for example ":NEW.ID := PKG_DSP_PEDIDO.NEW_ID;". It
	 * is used only in the BEFORE template.
	 */
	private static String setSbTriggerDisp(List<String> campos, String tabela) {
		String trigger = "";

		for (String campo : campos) {
			trigger += "    \t:NEW." + campo + " := " + "PKG_DSP_" + tabela + "." + "NEW_" + campo + ";"
					+ System.lineSeparator();
		}

		return trigger;
	}

	/**
	 * LONG, BLOB, NCLOB, CLOB and BFILE columns are excluded, so they get no package variables or
	 * trigger assignments. The query has no ORDER BY. It returns an empty list when no columns
	 * match and null on error, and the caller skips all DDL when it gets null.
	 */
	private static List<String> buscarCamposTabela(String nomeTabela) {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		ResultSet rset = null;

		List<String> campos = new ArrayList<String>();

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);

			nativeSql.appendSql(
					"SELECT COLUMN_NAME FROM user_tab_columns WHERE TABLE_NAME = :TABLE_NAME AND DATA_TYPE NOT IN('LONG','BLOB','NCLOB','CLOB','BFILE')");
			nativeSql.setNamedParameter("TABLE_NAME", nomeTabela);
			rset = nativeSql.executeQuery();
			while (rset.next()) {
				campos.add(rset.getString("COLUMN_NAME"));
			}

			return campos;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return null;
	}

	/**
	 * Each entry pairs the object's name and type for every user object whose status is not VALID.
	 * Returns null on error.
	 */
	public static ArrayList<ObjetoBancoTipo> buscarObjsDescompilados() {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		ResultSet rset = null;

		ArrayList<ObjetoBancoTipo> objsDescompilados = new ArrayList<ObjetoBancoTipo>();

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);

			nativeSql.appendSql("SELECT object_type, object_name FROM user_objects WHERE status != 'VALID'");

			rset = nativeSql.executeQuery();
			while (rset.next()) {
				objsDescompilados
						.add(new ObjetoBancoTipo(rset.getString("object_name"), rset.getString("object_type")));
			}
			return objsDescompilados;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return null;
	}

	/**
	 * Issues "ALTER <valor> <nome> COMPILE" in its own session. Returns true when the statement
	 * ran and false, after printing the trace, when it threw.
	 */
	private static boolean recObjDescomp(ObjetoBancoTipo obj) {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);

			nativeSql.appendSql("ALTER " + obj.getValor() + " " + obj.getNome() + " " + "COMPILE");
			nativeSql.executeUpdate();

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;

		} finally {
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Runs three passes; each pass compiles every object in objs, so [A, B] costs six ALTER
	 * statements. auxObjs starts as a copy so objects can be removed from it while objs is
	 * iterated. A message comes back only when flagExec is set and something is still invalid that
	 * was not in before. Otherwise the result is null.
	 */
	private static String execRotinaRecomp(ArrayList<ObjetoBancoTipo> objs, boolean flagExec,
			ArrayList<ObjetoBancoTipo> before) throws Exception {
		int count = 0;
		ArrayList<ObjetoBancoTipo> auxObjs = (ArrayList<ObjetoBancoTipo>) objs.clone();

		if (!objs.isEmpty()) {
			while (count < 3) {
				for (ObjetoBancoTipo obj : objs) {
					if (recObjDescomp(obj)) {
						auxObjs.remove(obj);
					}
				}
				count++;
			}

			// auxObjs is replaced by a fresh diff against before, so the message reflects the
			// database after the passes and not the per-call results.
			auxObjs = comparaObjDescomp(before, buscarObjsDescompilados());
			if (!auxObjs.isEmpty()) {
				if (flagExec) {
					return ("Objetos descompilados: " + montarMsgErro(auxObjs));
				}
			}
		}
		return null;
	}

	/**
	 * Example: objects named A and B give a line separator, then " A", a separator, " B" and a
	 * final separator.
	 */
	private static String montarMsgErro(List<ObjetoBancoTipo> objs) {
		String msgErro = System.lineSeparator();

		for (ObjetoBancoTipo objMsg : objs) {
			msgErro += (" " + objMsg.getNome() + System.lineSeparator());
		}

		return msgErro;
	}

	/**
	 * Returns null unless flagExec is true and newly invalid objects survive recompilation. Every
	 * call in this class passes false.
	 */
	public static String compareListCompile(ArrayList<ObjetoBancoTipo> before, boolean flagExec) throws Exception {
		ArrayList<ObjetoBancoTipo> after;
		ArrayList<ObjetoBancoTipo> afterDescomp = null;

		after = buscarObjsDescompilados();

		// The diff runs only when something is invalid now; otherwise afterDescomp stays null and
		// nothing is recompiled.
		if (!after.isEmpty()) {
			afterDescomp = comparaObjDescomp(before, after);
		}

		if (afterDescomp != null && !afterDescomp.isEmpty()) {
			return execRotinaRecomp(afterDescomp, flagExec, before);
		}
		return null;
	}

	/**
	 * Returns depois minus antes by ObjetoBancoTipo equality, without changing either input. For
	 * example, antes [X] and depois [X, Y] give [Y]. Each element of antes removes at most one
	 * matching entry.
	 */
	public static ArrayList<ObjetoBancoTipo> comparaObjDescomp(List<ObjetoBancoTipo> antes,
			List<ObjetoBancoTipo> depois) {
		ArrayList<ObjetoBancoTipo> newList = new ArrayList<ObjetoBancoTipo>(depois);
		for (ObjetoBancoTipo element : antes) {
			if (newList.contains(element)) {
				newList.remove(element);
			}
		}
		return newList;
	}

	/**
	 * Returns true when at least one TSIRGB row names the table. No count is taken, and errors
	 * yield false.
	 */
	public static boolean quantRegistroTabela(String tabela) {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		ResultSet rset = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);

			nativeSql.appendSql("SELECT TIPOREGRA FROM TSIRGB WHERE TABELA = :TABELA");
			nativeSql.setNamedParameter("TABELA", tabela);

			rset = nativeSql.executeQuery();
			if (rset.next())
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return false;
	}

	/**
	 * Runs "DROP <tipo> <objNome>". Failures are printed and not rethrown, so dropping an object
	 * that does not exist does not interrupt a loop of drops.
	 */
	public static void deletarObjetoGenerico(String tipo, String objNome) {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);

			nativeSql.appendSql("DROP " + tipo + " " + objNome);

			nativeSql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * The query runs inside a JapeSession opened here and closed in finally. Returns true only
	 * when TSIPAR holds key ATIVGEREOBJ with LOGICO 'S', and returns false on any exception.
	 */
	public static boolean isGerenciadorRegrasAtivo() {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rset = null;

		try {
			hnd = JapeSession.open();

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			rset = sql.executeQuery("SELECT 1 FROM TSIPAR WHERE CHAVE = 'ATIVGEREOBJ' AND LOGICO = 'S'");

			if (!rset.next())
				return false;
			return true;
		} catch (Exception e) {
			System.out.println(
					"Erro na reinicializa\u00e7\u00e3o dos avisos de sistema. N\u00e3o foi poss\u00edvel remover os avisos existentes:");
			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);

			JapeSession.close(hnd);
		}
		return false;
	}

	/**
	 * For each table in TSIRGB, drops the package and both triggers that listObjetos names.
	 * Because deletarObjetoGenerico does not throw, one failed drop does not stop the rest.
	 */
	public static void dropPkgTrgDisp() {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		ResultSet rset = null;

		List<String> tabelas = new ArrayList<String>();

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			nativeSql = new NativeSql(jdbc);

			nativeSql.appendSql("SELECT DISTINCT TABELA FROM TSIRGB");

			rset = nativeSql.executeQuery();
			while (rset.next()) {
				tabelas.add(rset.getString("TABELA"));
			}

			if (tabelas.isEmpty()) {
				return;
			}

			for (String tabela : tabelas) {
				Map<String, String> objs = listObjetos(tabela);

				for (Map.Entry<String, String> obj : objs.entrySet()) {
					deletarObjetoGenerico(obj.getValue(), obj.getKey());
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Keys are object names and values are the DROP type. For PEDIDO the entries are
	 * PKG_DSP_PEDIDO as PACKAGE, and TRG_DSP_PEDIDO_AFTER and TRG_DSP_PEDIDO_BEFORE as TRIGGER,
	 * which are the names criarPkgTrgDisp creates.
	 */
	public static HashMap<String, String> listObjetos(String tabela) {
		HashMap<String, String> objs = new HashMap<String, String>();

		objs.put("PKG_DSP_" + tabela, "PACKAGE");
		objs.put("TRG_DSP_GENERICA_AFTER".replace("GENERICA", tabela), "TRIGGER");
		objs.put("TRG_DSP_GENERICA_BEFORE".replace("GENERICA", tabela), "TRIGGER");

		return objs;
	}

	/**
	 * The dialect code is read before the session opens. Inside a transaction with timeout
	 * disabled, the parameter is saved as S when that code equals 0 and as N otherwise.
	 */
	public static void ativarGerenciadorIsOracle() throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		boolean isOracle = (dwfEntityFacade.getJdbcWrapper().getDialect() == 0);

		JapeSession.SessionHandle hnd = JapeSession.open();

		try {
			hnd.setCanTimeout(false);
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					if (isOracle) {
						MGECoreParameter.saveParameter("br.com.meldaria.mge.ativgereobj", "S");
					} else {
						MGECoreParameter.saveParameter("br.com.meldaria.mge.ativgereobj", "N");
					}
				}
			});
		} catch (Exception e) {
			new Exception("Ocorreu um salvar novo par\u00e2metro");
		} finally {
			JapeSession.close(hnd);
		}
	}
}
