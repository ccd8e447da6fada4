/*
 * Static helper functions for accounting formulas: reading columns from row maps, converting and
 * rounding values, fetching one value with generated SQL, and reading tax base, rate or amount for
 * a movement. State lives in a per-thread map. Callers place a JdbcWrapper and prepared NativeSql
 * queries there under the SESSION_DATA keys before using the tax lookups, and the methods add
 * their own caches and a hit counter to the same map. cleanSessionData drops the whole map, caches
 * included; until then cached values stay visible to later calls on the same thread. The
 * getVlr*Item and getVlr*Nota helpers skip the session and open their own connection on each call.
 */
package br.com.meldaria.modelcore.ctbz.model;

import br.com.meldaria.MethodInfo.MethodInfo;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class FuncoesContabilizacao {
	
	/**
	 * Optional key for a JdbcWrapper that pdes reuses instead of opening and closing its own
	 * session.
	 */
	public static final String SESSION_DATA_JDBC_CONN = "jdbc.conn";
	
	/**
	 * Keys for NativeSql queries the caller must prepare; the tax lookups read them as required
	 * data and throw IllegalStateException if they are absent.
	 */
	public static final String SESSION_DATA_TGFIMN = "query.tgfimn";
	public static final String SESSION_DATA_IMPOSTO_NOTA = "query.imposto.nota";
	public static final String SESSION_DATA_TGFIMF = "query.tgfimf";
	/**
	 * Keys under which the tax lookups store their DadosImposto caches, one per query kind.
	 */
	public static final String SESSION_DATA_TGFIMN_CACHE = "query.tgfimn.cache";
	public static final String SESSION_DATA_IMPOSTO_NOTA_CACHE = "query.imposto.nota.cache";
	public static final String SESSION_DATA_TGFIMF_CACHE = "query.tgfimf.cache";
	
	/**
	 * Each thread gets its own HashMap on first access, so data stored by one thread is never seen
	 * by another.
	 */
	private static final ThreadLocal<Map> currentSession = new ThreadLocal<Map>() {
		protected Map initialValue() {
			return new HashMap();
		}
	};
	
	/**
	 * Removing the value means the next access on this thread starts from a new empty map,
	 * discarding every cache kept so far.
	 */
	public static void cleanSessionData() {
		currentSession.remove();
	}
				
	public static Object getSessionData(String name) {
		return getSessionData(name, true);
	}
	
	/**
	 * With required false a missing entry returns null, which callers use to detect that a cache
	 * or connection is not present yet.
	 */
	public static Object getSessionData(String name, boolean required) {
		Object value = currentSession.get().get(name);
		if (value == null && required) {
			throw new IllegalStateException("Erro interno. SessionData não informado: " + name);  
		}
		return value;
	}	
	
	@MethodInfo(name="", description="Busca um determinado campo na consulta informada.",arguments={"queryName","column"},category="Outra")
	public static String getColunaConsulta(Map valores, String nomeCol) {		
		// Keys in the row map are expected in upper case, so "codimp" finds the entry stored as
		// "CODIMP"; a missing column or null value gives "".
		Object o = valores.get(nomeCol.toUpperCase());
		return o == null ? "" : o.toString();
	}
	
	@MethodInfo(name="", description="Busca um determinado campo na consulta informada considerando a chave auxiliar.",arguments={"queryName","column","auxiliaryKey"},category="Outra")
	public static String getColunaConsultaComChaveAux(Map valores, String nomeCol, Object chaveAux) {
		// The outer map holds one row map per auxiliary key, looked up by the key's string form; a
		// missing or empty row yields "".
		Map row = (Map) valores.get(chaveAux.toString());
		
		Object col = null;
		if (row != null && !row.isEmpty()) {
			col = row.get(nomeCol.toUpperCase());
		}
		
		return col == null ? "" : col.toString();
	}
	
	@MethodInfo(name="", description="Busca um determinado campo em qualquer tabela.",arguments={"sCol","sTable","sWhere"},category="Outra")
	public static String pdes(String sCol, String sTable, String sWhere) throws Exception {
		
		boolean newJdbcWrapper = false;
		
		// A wrapper found in the session belongs to the caller and is left open; only a wrapper
		// opened here is closed in the finally block.
		JdbcWrapper jdbc = (JdbcWrapper) getSessionData(SESSION_DATA_JDBC_CONN, false);
		if (jdbc == null) {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			newJdbcWrapper = true;
		}
		int oldMaxRows = jdbc.getMaxRows();
		
		PreparedStatement ps = null;
		try {
			StringBuffer sSQL = new StringBuffer("");
			String sResult = null;
			sSQL.append(" SELECT ");
			sSQL.append(sCol);
			sSQL.append(" FROM ");
			sSQL.append(sTable);
			if (sWhere.length() > 0) {
				sSQL.append(" WHERE ");
				sSQL.append(sWhere);
			}

			// returns from cache if already query it
			String sql = sSQL.toString();
			// Results are cached per thread keyed by the full SQL text, so repeating the same
			// column, table and filter runs the query once until the session is cleaned. Empty
			// results are cached as well.
			Map pdesCache = (Map) getSessionData("pdes.cache", false);
			if (pdesCache == null) {
				pdesCache = new HashMap();
				putSessionData("pdes.cache", pdesCache);
			}
			if (pdesCache.containsKey(sql)) {
				return (String) pdesCache.get(sql);
			}
			// Only the first row is read, and the previous max-rows setting is restored in the
			// finally block.
			jdbc.setMaxRows(10);
			ps = jdbc.getPreparedStatementForSearch(sSQL.toString());
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				sResult = rs.getString(1);
			}
			String result = sResult == null ? "" : sResult;

			// cache result
			pdesCache.put(sql, result);
			return result;

		} catch (Exception e) {
			// Any failure, including a cached-path error, is rethrown as IllegalArgumentException
			// carrying the original exception as its cause.
			IllegalArgumentException ie = new IllegalArgumentException();
			ie.initCause(e);
			e.printStackTrace();

			throw ie;
		} finally {
			jdbc.setMaxRows(oldMaxRows);
			if (ps != null) {
				try {
					ps.close();
				} catch (Exception e) {
				}
			}
			if (newJdbcWrapper) {
				JdbcWrapper.closeSession(jdbc);
			}
		}		
	}
	
	public static void putSessionData(String name, Object value) {
		Map sessionData = currentSession.get();
		sessionData.put(name, value);
	}
	
	@MethodInfo(name="", description="Arredonda um valor.",arguments={"rawValue","intScale"},category="Outra")
	public static double round(Number rawValue, Number intScale) throws Exception {
		// A null value rounds to 0 and a null scale means 0 decimal places.
		if (rawValue == null) return 0;
		if (intScale == null) intScale = 0;
		
		return BigDecimalUtil.getRoundedDouble(rawValue.doubleValue(), intScale.intValue());
	}
	
	@MethodInfo(name="", description="Converte uma objeto para uma String.",arguments={"objeto"},category="Outra")
	public static String str(Object objeto) throws Exception {
		// String.valueOf turns null into the text "null", not an empty string.
		String result = String.valueOf(objeto);
		return result;
	}
	
	@MethodInfo(name="", description="Converte um obj no valor númerico.",arguments={"obj"},category="Outra")
	public static double val(Object obj) {
		double result = 0;
		if (obj != null) {
			try {
				result = new BigDecimal(obj.toString()).doubleValue();
			} catch (Exception e) {
				;;
			}
		}
		return result;
	}
	
	@MethodInfo(name="", description="Cód.Imp,(Base|Valor|Aliq.)",arguments={},category="Outra")
	public static double impostoNota(Number intCodImp, Number intNunota) throws Exception {
		// Negative inputs return -1 without querying; otherwise this reads the amount ("V")
		// through the separate imposto-nota query and cache.
		if (intCodImp.intValue() < 0 || intNunota.longValue() < 0) return -1;
		return buscarValorImpostoCab(intCodImp, intNunota, "V", true);
	}
	
	/**
	 * Returns -1 for negative codes or a null field; otherwise the field is read from the cached
	 * tax set for the movement.
	 */
	public static double valorImpostoCab(Number intCodImp, Number intNunota, String campo) throws Exception {
		if (intCodImp.intValue() < 0 || intNunota.longValue() < 0 || campo == null) {
			return -1;
		}
		
		return buscarValorImpostoCab(intCodImp, intNunota, campo);
	}
	
	public static double valorImpostoFin(Number intCodImp, Number intNufin, String campo) throws Exception {
		if (intCodImp.intValue() < 0 || intNufin.longValue() < 0 || campo == null) return -1;
		
		return buscarValorImpostoFin(intCodImp, intNufin, campo);
		
	}
	
	private static double buscarValorImpostoCab(Number intCodImp, Number intNunota, String campo) throws Exception {
		return buscarValorImpostoCab(intCodImp, intNunota, campo, false);
	}
	
	/**
	 * The impostoNota flag selects which prepared query and cache key are used; the lookup logic
	 * is the same for both.
	 */
	private static double buscarValorImpostoCab(Number intCodImp, Number intNunota, String campo, boolean impostoNota) throws Exception {
		double result = 0;
		
		DadosImposto dadosImp = null;
		if (!impostoNota) {
			dadosImp = (DadosImposto) getSessionData(SESSION_DATA_TGFIMN_CACHE, false);
		}
		else {
			dadosImp = (DadosImposto) getSessionData(SESSION_DATA_IMPOSTO_NOTA_CACHE, false);
		}
		DadosImposto.Imposto imp = null;
		
		// The query runs again when there is no cache yet, the movement number changed, or the
		// requested tax code is not in the map. For example, after loading movement 100, another
		// code on movement 100 is served from memory, while movement 101 clears the map and
		// reloads.
		if (dadosImp == null || dadosImp.nuMovimento != intNunota.longValue() || !dadosImp.impostos.containsKey(intCodImp)) {
			
			if (dadosImp == null) {
				dadosImp = new DadosImposto();
				
			}
			else if (dadosImp.nuMovimento != intNunota.longValue()) {
				dadosImp.impostos.clear();
			}
			
			dadosImp.nuMovimento = intNunota.longValue();
			
			NativeSql pstmQUERY_TGFIMN = null;
			
			if (!impostoNota) {
				pstmQUERY_TGFIMN = (NativeSql) getSessionData(SESSION_DATA_TGFIMN);
			}
			else {
				pstmQUERY_TGFIMN = (NativeSql) getSessionData(SESSION_DATA_IMPOSTO_NOTA);
			}
			
			// The query takes the movement number as its only parameter and returns every tax row
			// for it; each row replaces any entry with the same code.
			pstmQUERY_TGFIMN.cleanParameters();
			pstmQUERY_TGFIMN.addParameter(intNunota);
			ResultSet rsTGFIMN = pstmQUERY_TGFIMN.executeQuery();
			
			while (rsTGFIMN.next()) {
				
				imp = new DadosImposto.Imposto();
				imp.codImposto = rsTGFIMN.getInt("CODIMP"); 
				imp.aliq = rsTGFIMN.getDouble("ALIQUOTA"); 
				imp.valor = rsTGFIMN.getDouble("VALOR");
				imp.base = rsTGFIMN.getDouble("BASE");
				
				dadosImp.impostos.put(rsTGFIMN.getInt("CODIMP"), imp);
			}
			
			// A code the query did not return is stored as an empty entry with zero values, so
			// repeated requests for it count as cache hits and return 0.
			imp = (DadosImposto.Imposto) dadosImp.impostos.get(intCodImp);
			if (imp == null) {
				imp = new DadosImposto.Imposto();
				imp.codImposto = intCodImp.intValue();
				dadosImp.impostos.put(intCodImp, imp);
			}
			
			if (!impostoNota) {
				putSessionData(SESSION_DATA_TGFIMN_CACHE, dadosImp);
			}
			else {
				putSessionData(SESSION_DATA_IMPOSTO_NOTA_CACHE, dadosImp);
			}
			
			rsTGFIMN.close();
		}
		else {
			imp = (DadosImposto.Imposto) dadosImp.impostos.get(intCodImp);
			
			// cache hit
			Integer cacheHit = (Integer) getSessionData("cache.hit", false);
			if (cacheHit == null) cacheHit = new Integer(0);
			cacheHit++;
			putSessionData("cache.hit", cacheHit);
						
		}

		// "B" selects the base, "A" the rate and "V" the amount; any other field leaves the result
		// at 0.
		if (imp != null) {
			if ("B".equals(campo)) {
				result = imp.base;
			}
			else if ("A".equals(campo)) {
				result = imp.aliq;
			}
			else if ("V".equals(campo)) {
				result = imp.valor;
			}
		}
		
		return result;		
	}
	
	private static double buscarValorImpostoFin(Number intCodImp, Number intNufin, String campo) throws Exception {
		double result = 0;
		
		DadosImposto dadosImp = (DadosImposto) getSessionData(SESSION_DATA_TGFIMF_CACHE, false);
		DadosImposto.Imposto imp = null;
		if (dadosImp == null || dadosImp.nuMovimento != intNufin.longValue() || !dadosImp.impostos.containsKey(intCodImp)) {
						
			if (dadosImp == null) {
				dadosImp = new DadosImposto();
			}
			else if (dadosImp.nuMovimento != intNufin.longValue()) {
				dadosImp.impostos.clear();
			}
			
			dadosImp.nuMovimento = intNufin.longValue();
			
			// The financial query is bound to the record number and then the tax code twice, and
			// only its first row is read.
			NativeSql pstmQUERY_TGFIMF = (NativeSql) getSessionData(SESSION_DATA_TGFIMF);
			pstmQUERY_TGFIMF.cleanParameters();
			pstmQUERY_TGFIMF.addParameter(intNufin);
			pstmQUERY_TGFIMF.addParameter(intCodImp);
			pstmQUERY_TGFIMF.addParameter(intCodImp);
			ResultSet rsTGFIMF = pstmQUERY_TGFIMF.executeQuery();
			
			// The entry is put in the map before the row is read, so a code with no row keeps zero
			// values.
			imp = new DadosImposto.Imposto();
			imp.codImposto = intCodImp.intValue();
			dadosImp.impostos.put(intCodImp, imp);
			
			if (rsTGFIMF.next()) {
				imp.aliq = rsTGFIMF.getDouble("ALIQUOTA");
				imp.valor = rsTGFIMF.getDouble("VALOR");
				imp.base = rsTGFIMF.getDouble("BASE");
				
				// The cache is stored in the session only when a row was found; on a first lookup
				// with no row, the next call queries again.
				putSessionData(SESSION_DATA_TGFIMF_CACHE, dadosImp);
			}
			
			rsTGFIMF.close();
		}
		else {
			imp = (DadosImposto.Imposto) dadosImp.impostos.get(intCodImp);
			
			// cache hit
			Integer cacheHit = (Integer) getSessionData("cache.hit", false);
			if (cacheHit == null) cacheHit = new Integer(0);
			cacheHit++;
			putSessionData("cache.hit", cacheHit);
			
		}
		
		if (dadosImp != null) {
			if ("B".equals(campo)) {
				result = imp.base;
			}
			else if ("A".equals(campo)) {
				result = imp.aliq;
			}
			else if ("V".equals(campo)) {
				result = imp.valor;
			}
		}
		
		return result;
	}
	
	@SuppressWarnings("unused")
	private static class DadosImposto {
		private long nuMovimento;
		private Map impostos = new HashMap();
		@SuppressWarnings("unused")
		private static class Imposto {
			private double aliq;
			private double base;
			private double valor;
			private int codImposto;
		}
	}
	
	@MethodInfo(name="", description="Retorna o valor do COFINS para o item.",arguments={"nunota", "sequencia"},category="Outra")	
	public static double getVlrCofinsItem(Number nunota, Number sequencia) throws Exception {
		
		// Passes the fixed code 7 to the shared item lookup.
		return getVlrImpostoItem(nunota, sequencia, 7);
	}
	
	@MethodInfo(name="", description="Retorna o valor do CSLL para o item.",arguments={"nunota", "sequencia"},category="Outra")	
	public static double getVlrCSLLItem(Number nunota, Number sequencia) throws Exception {
		
		return getVlrImpostoItem(nunota, sequencia, 9);
	}
	
	@MethodInfo(name="", description="Retorna o valor do PIS para o item.",arguments={"nunota", "sequencia"},category="Outra")	
	public static double getVlrPisItem(Number nunota, Number sequencia) throws Exception {
		
		return getVlrImpostoItem(nunota, sequencia, 6);
	}
	
	/**
	 * Negative note or sequence numbers give -1 without querying. Otherwise a new wrapper runs
	 * queTGFDINItem.sql, loaded next to this class, with the three values bound as BigDecimal
	 * named parameters. The VALOR of the first row is returned, or 0 when no row matches, and
	 * nothing is cached.
	 */
	private static double getVlrImpostoItem(Number nunota, Number sequencia, int codImp) throws Exception {
		double result = 0;

		JdbcWrapper jdbc = null;
		
		if ((nunota.longValue() < 0) || (sequencia.intValue() < 0)) {
			result = -1;
		} 
		else {
			ResultSet rsetImpostoItem = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql queImpostoItem = new NativeSql(jdbc);
				queImpostoItem.loadSql(FuncoesContabilizacao.class, "queTGFDINItem.sql");
				queImpostoItem.setNamedParameter("NUNOTA", BigDecimal.valueOf(nunota.longValue()));
				queImpostoItem.setNamedParameter("SEQUENCIA", BigDecimal.valueOf(sequencia.intValue()));
				queImpostoItem.setNamedParameter("CODIMP", BigDecimal.valueOf(codImp));
				rsetImpostoItem = queImpostoItem.executeQuery();
				
				if (rsetImpostoItem.next()) {
					result = rsetImpostoItem.getDouble("VALOR");
				}
			} 
			finally {
				JdbcUtils.closeResultSet(rsetImpostoItem);				
				JdbcWrapper.closeSession(jdbc);
			}
		}
		
		
		return result;
	}
	
	@MethodInfo(name="", description="Retorna o valor do COFINS para a nota.",arguments={"nunota"},category="Outra")	
	public static double getVlrCofinsNota(Number nunota) throws Exception {
		
		return getVlrImpostoNota(nunota, 7);
	}
	
	@MethodInfo(name="", description="Retorna o valor do CSLL para a nota.",arguments={"nunota"},category="Outra")	
	public static double getVlrCSLLNota(Number nunota) throws Exception {
		
		return getVlrImpostoNota(nunota, 9);
	}
	
	@MethodInfo(name="", description="Retorna o valor do PIS para a nota.",arguments={"nunota"},category="Outra")	
	public static double getVlrPisNota(Number nunota) throws Exception {
		
		return getVlrImpostoNota(nunota, 6);
	}
	
	/**
	 * Works like the item lookup but uses queTGFDINNota.sql and binds only the note number and tax
	 * code; -1 for a negative note, 0 when no row matches.
	 */
	private static double getVlrImpostoNota(Number nunota, int codImp) throws Exception {
		double result = 0;

		JdbcWrapper jdbc = null;
		
		if (nunota.longValue() < 0) {
			result = -1;
		} 
		else {
			ResultSet rsetImpostoNota = null;
			
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql queImpostoNota = new NativeSql(jdbc);
				queImpostoNota.loadSql(FuncoesContabilizacao.class, "queTGFDINNota.sql");
				queImpostoNota.setNamedParameter("NUNOTA", BigDecimal.valueOf(nunota.longValue()));
				queImpostoNota.setNamedParameter("CODIMP", BigDecimal.valueOf(codImp));
				rsetImpostoNota = queImpostoNota.executeQuery();
				
				if (rsetImpostoNota.next()) {
					result = rsetImpostoNota.getDouble("VALOR");
				}
			} 
			finally {
				JdbcUtils.closeResultSet(rsetImpostoNota);				
				JdbcWrapper.closeSession(jdbc);
			}		
		}

		return result;
	}
}
