/*
 * Looks up translated descriptions for tables, fields, field options, instances, menu controls and
 * free text keys, and caches each answer per locale in one process-wide singleton. A lookup first
 * checks whether i18n is switched off on the current JapeSession. If it is on, the lookup
 * upper-cases the locale, finds or creates that locale's cache map, and runs a query only on a
 * miss. Most lookups read the base dictionary table for the default locale and the matching I18N
 * table for any other locale. When no row exists, the caller's descricao is returned and a marker
 * is cached. The invalidate methods drop single entries and clearAllCaches drops everything;
 * overloads taking a JdbcWrapper or no locale only supply the connection or the current user's
 * locale before delegating.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class I18nManager {
	// instancia singleton
	private static final I18nManager singleton = new I18nManager();
	/**
	 * A distinct String instance, cached as the answer for a key that has no row. getDescricao
	 * compares it by identity (==), so it can never be confused with a text read from the
	 * database, even an equal one.
	 */
	private static final String nullValue = new String();
	/**
	 * Shared marker stored in cacheOpcoes for a field whose option query returned no rows.
	 * getDescricaoOpcoes recognises it by identity and returns null without querying again; it is
	 * never filled, so it is sized at 1.
	 */
	private static final ConcurrentHashMap<String, String> nullMap = new ConcurrentHashMap<String, String>(1, 1, 1);

	/**
	 * Keys are upper case, so localeSuportado upper-cases its argument before the lookup; values
	 * keep the usual language_COUNTRY casing.
	 */
	private static final Map<String, String> mapLocaleSuportados;

	static {
		mapLocaleSuportados = new HashMap<>();
		mapLocaleSuportados.put("PT_BR", "pt_BR");
		mapLocaleSuportados.put("EN_US", "en_US");
		mapLocaleSuportados.put("ES_ES", "es_ES");
	}

	public static final String DEFAULT_LOCALE = "pt_BR";
	/**
	 * Every locale parameter is upper-cased before use, so default-locale checks compare against
	 * "PT_BR" rather than DEFAULT_LOCALE itself.
	 */
	private static final String DEFAULT_LOCALE_UC = DEFAULT_LOCALE.toUpperCase();

	/**
	 * Each cache is keyed first by the upper-cased locale (for example "EN_US") and then by the
	 * lookup key; the per-locale inner maps are created lazily with capacity 500 on first use.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> cacheTabelas;
	private ConcurrentHashMap<String, ConcurrentHashMap<BigDecimal, String>> cacheCampos;
	/**
	 * Three levels: locale, then field number, then option value to translated text; an inner
	 * value may be the nullMap marker.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<BigDecimal, ConcurrentHashMap<String, String>>> cacheOpcoes;
	private ConcurrentHashMap<String, ConcurrentHashMap<BigDecimal, String>> cacheInstancias;
	private ConcurrentHashMap<String, ConcurrentHashMap<BigDecimal, String>> cacheMenu;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> cacheOutros;
	// Pre-carregar todas as descrições do menu
	private boolean preloadMenu = false;
	/**
	 * Serialises preloadDescricaoMenu so that only one thread runs the preload query and sets
	 * preloadMenu.
	 */
	private Object preloadMenuLock = new Object();

	// contrutor já inicializando os map
	private I18nManager() {
		// capacidade inicial dos maps
		this.cacheTabelas = new ConcurrentHashMap<>(4);
		this.cacheCampos = new ConcurrentHashMap<>(4);
		this.cacheOpcoes = new ConcurrentHashMap<>(4);
		this.cacheInstancias = new ConcurrentHashMap<>(4);
		this.cacheMenu = new ConcurrentHashMap<>(4);
		this.cacheOutros = new ConcurrentHashMap<>(4);
	}

	// retorna a instancia singleton
	public static I18nManager getInstance() {
		return singleton;
	}

	public static Locale getLocale() throws Exception {
		// Builds the Locale from the locale of the current ServiceContext, or from DEFAULT_LOCALE
		// when there is none.
		return getLocale(getStrLocale());
	}

	public static Locale getLocale(String locale) throws Exception {
		// The string must be exactly five characters; only the first two and the last two are used
		// and the separator at index 2 is not checked. For example "en-us" gives Locale("en",
		// "US") just as "en_US" does, while a null value or "pt" throws.
		if (locale == null || locale.length() != 5) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00755",
					new IllegalStateException(String.format("Erro interno: Locale inválido: \"%s\".", locale)));
		}
		return new Locale(locale.substring(0, 2).toLowerCase(), locale.substring(3).toUpperCase());
	}

	public static String getStrLocale() throws Exception {
		String locale = DEFAULT_LOCALE;
		ServiceContext sc = ServiceContext.getCurrent();
		// Unlike getLocaleAtual, an empty locale is not replaced here, so an empty string is
		// returned as it is and getLocale() would reject it for its length.
		if (sc != null && ((AuthenticationInfo) sc.getAutentication()).getLocale() != null) {
			locale = ((AuthenticationInfo) sc.getAutentication()).getLocale();
		}
		return locale;
	}

	public static boolean localeSuportado(String locale) {
		boolean result = false;
		if (StringUtils.getEmptyAsNull(locale) != null) {
			// Case-insensitive: "pt_br" becomes "PT_BR" and is found. When getEmptyAsNull yields
			// null the result stays false.
			result = mapLocaleSuportados.containsKey(locale.toUpperCase());
		}
		return result;
	}

	private boolean isI18NEnabledOnSession() {
		// Translation is on when there is no current JapeSession, or when the session property
		// "i18n" is anything but "disabled" in any letter case; otherwise every lookup returns the
		// caller's fallback untouched.
		return !JapeSession.hasCurrentSession() || !"disabled".equalsIgnoreCase(JapeSession.getPropertyAsString("i18n"));
	}

	public void invalidateDescricaoTabela(String nomeTab, String locale) throws Exception {
		// Upper-cased to match the keys used by getDescricaoTabela; a null locale throws here.
		locale = locale.toUpperCase();
		ConcurrentHashMap<String, String> cache = this.cacheTabelas.get(locale);
		if (cache != null)
			cache.remove(nomeTab);
	}

	public void invalidateDescricaoTabela(String nomeTab) throws Exception {
		// getLocaleAtual returns mixed case such as "pt_BR"; the overload above upper-cases it.
		invalidateDescricaoTabela(nomeTab, getLocaleAtual());
	}

	/**
	 * Returns the cached text for the table, or queries it on a miss. For an unknown table it
	 * returns descricao and caches the marker. When i18n is disabled it returns descricao without
	 * touching the cache or the connection.
	 */
	public String getDescricaoTabela(Connection c, String nomeTab, String locale, String descricao) throws Exception {
		PreparedStatement query = null;
		String result;
		try {
			if (!isI18NEnabledOnSession()) {
				result = descricao;
			} else {
				locale = locale.toUpperCase();
				// Lazy, race-tolerant creation: if two threads miss together, putIfAbsent keeps
				// only the first map and the losing thread adopts it, so both end up writing to
				// the same cache.
				ConcurrentHashMap<String, String> cache = this.cacheTabelas.get(locale);
				if (cache == null) {
					ConcurrentHashMap<String, String> newCache = new ConcurrentHashMap<>(500);
					cache = this.cacheTabelas.putIfAbsent(locale, newCache);
					if (cache == null) {
						cache = newCache;
					}
				}
				result = cache.get(nomeTab);
				// An empty cached entry counts as a miss here, so the query runs again on each
				// call for that key.
				if (result == null || result.isEmpty()) {
					if (DEFAULT_LOCALE_UC.equals(locale)) {
						// 1003 and 1007 are the JDBC constants for a forward-only, read-only
						// result set. The column is aliased TEXTO so both branches read the same
						// column name.
						query = c.prepareStatement("SELECT DESCRTAB AS TEXTO FROM TDDTAB WHERE NOMETAB=?", 1003, 1007);
						query.setString(1, nomeTab);
					} else {
						query = c.prepareStatement("SELECT TEXTO FROM TDDTABI18N WHERE NOMETAB=? AND LOCALE=?", 1003,
								1007);
						query.setString(1, nomeTab);
						query.setString(2, locale);
					}
					// The result set is not closed explicitly; closing the statement in the
					// finally block closes it under JDBC rules.
					ResultSet rset = query.executeQuery();
					if (rset.next()) {
						result = rset.getString("TEXTO");
						// putIfAbsent keeps whatever entry is already stored under this key,
						// whether from another thread or from an earlier miss.
						cache.putIfAbsent(nomeTab, result);
					} else {
						result = descricao;
						cache.putIfAbsent(nomeTab, nullValue);
					}
				}
			}
		} finally {
			if (query != null) {
				query.close();
			}
		}
		return result;
	}

	public String getDescricaoTabela(Connection c, String nomeTab, String descricao) throws Exception {
		return getDescricaoTabela(c, nomeTab, getLocaleAtual(), descricao);
	}

	public String getDescricaoTabela(JdbcWrapper jdbc, String nomeTab, String locale, String descricao)
			throws Exception {
		// Uses the wrapper's current connection as it is; unlike the getDescricao overloads, no
		// openSession call is made first.
		return getDescricaoTabela(jdbc.getConnection(), nomeTab, locale, descricao);
	}

	public String getDescricaoTabela(JdbcWrapper jdbc, String nomeTab, String descricao) throws Exception {
		return getDescricaoTabela(jdbc.getConnection(), nomeTab, getLocaleAtual(), descricao);
	}

	public void invalidateDescricaoCampo(BigDecimal nuCampo, String locale) throws Exception {
		locale = locale.toUpperCase();
		ConcurrentHashMap<BigDecimal, String> cache = this.cacheCampos.get(locale);
		if (cache != null)
			cache.remove(nuCampo);
	}

	public void invalidateDescricaoCampo(BigDecimal nuCampo) throws Exception {
		invalidateDescricaoCampo(nuCampo, getLocaleAtual());
	}

	/**
	 * Field lookup with the same shape as getDescricaoTabela. A null nuCampo bypasses the cache
	 * completely, so every such call queries the database.
	 */
	public String getDescricaoCampo(Connection c, BigDecimal nuCampo, String nomeTab, String nomeCampo, String locale,
			String descricao) throws Exception {
		PreparedStatement query = null;
		ResultSet rset = null;
		String result;
		try {
			if (!isI18NEnabledOnSession()) {
				result = descricao;
			} else {
				locale = locale.toUpperCase();
				ConcurrentHashMap<BigDecimal, String> cache = this.cacheCampos.get(locale);
				if (cache == null) {
					ConcurrentHashMap<BigDecimal, String> newCache = new ConcurrentHashMap<>(500);
					cache = this.cacheCampos.putIfAbsent(locale, newCache);
					if (cache == null) {
						cache = newCache;
					}
				}
				// ConcurrentHashMap rejects null keys, so a null nuCampo skips the cache read here
				// and the cache writes below.
				result = (nuCampo != null) ? cache.get(nuCampo) : null;
				if (result != null && !result.isEmpty()) {
					// Returning from inside the try still runs the finally block, which closes
					// nothing here because no statement was opened yet.
					return result;
				}
				if (DEFAULT_LOCALE_UC.equals(locale)) {
					query = c.prepareStatement("SELECT DESCRCAMPO AS TEXTO FROM TDDCAM WHERE NUCAMPO=?", 1003, 1007);
					query.setBigDecimal(1, nuCampo);
				} else if ((nomeCampo != null) && (nomeTab != null)) {
					query = c.prepareStatement(
							"SELECT TEXTO FROM TDDCAMI18N WHERE NOMETAB=? AND NOMECAMPO=? AND LOCALE=?", 1003, 1007);
					query.setString(1, nomeTab);
					query.setString(2, nomeCampo);
					query.setString(3, locale);
				} else {
					// Without names, the join resolves NOMETAB and NOMECAMPO from TDDCAM by
					// NUCAMPO. The locale sits in the join condition, so its parameter comes first
					// and nuCampo second.
					StringBuffer sql = new StringBuffer();
					sql.append("SELECT TEXTO ");
					sql.append("FROM TDDCAM C ");
					sql.append(" RIGHT JOIN TDDCAMI18N I ON I.NOMETAB = C.NOMETAB AND I.NOMECAMPO = C.NOMECAMPO AND I.LOCALE = ? ");
					sql.append("WHERE C.NUCAMPO = ?");
					query = c.prepareStatement(sql.toString(), 1003, 1007);
					query.setString(1, locale);
					query.setBigDecimal(2, nuCampo);
				}
				rset = query.executeQuery();
				if (rset.next()) {
					result = rset.getString("TEXTO");
					if (nuCampo != null)
						cache.putIfAbsent(nuCampo, result);
				} else {
					result = descricao;
					if (nuCampo != null) {
						cache.putIfAbsent(nuCampo, nullValue);
					}
				}
			}
		} finally {
			// The result set is closed before its statement, in both the normal and the
			// exceptional path.
			JdbcUtils.closeResultSet(rset);
			if (query != null) {
				query.close();
			}
		}
		return result;
	}

	public String getDescricaoCampo(Connection c, BigDecimal nuCampo, String nomeTab, String nomeCampo,
			String descricao) throws Exception {
		return getDescricaoCampo(c, nuCampo, nomeTab, nomeCampo, getLocaleAtual(), descricao);
	}

	public String getDescricaoCampo(Connection c, BigDecimal nuCampo, String locale, String descricao) throws Exception {
		// Passing null names means a non-default locale always goes through the join query.
		return getDescricaoCampo(c, nuCampo, null, null, locale, descricao);
	}

	public String getDescricaoCampo(Connection c, BigDecimal nuCampo, String descricao) throws Exception {
		return getDescricaoCampo(c, nuCampo, null, null, getLocaleAtual(), descricao);
	}

	public String getDescricaoCampo(JdbcWrapper jdbc, BigDecimal nuCampo, String nomeTab, String nomeCampo,
			String locale, String descricao) throws Exception {
		return getDescricaoCampo(jdbc.getConnection(), nuCampo, nomeTab, nomeCampo, locale, descricao);
	}

	public String getDescricaoCampo(JdbcWrapper jdbc, BigDecimal nuCampo, String nomeTab, String nomeCampo,
			String descricao) throws Exception {
		return getDescricaoCampo(jdbc.getConnection(), nuCampo, nomeTab, nomeCampo, getLocaleAtual(), descricao);
	}

	public String getDescricaoCampo(JdbcWrapper jdbc, BigDecimal nuCampo, String locale, String descricao)
			throws Exception {
		return getDescricaoCampo(jdbc.getConnection(), nuCampo, null, null, locale, descricao);
	}

	public String getDescricaoCampo(JdbcWrapper jdbc, BigDecimal nuCampo, String descricao) throws Exception {
		return getDescricaoCampo(jdbc.getConnection(), nuCampo, null, null, getLocaleAtual(), descricao);
	}

	public void invalidateDescricaoOpcoes(BigDecimal nuCampo, String locale) throws Exception {
		locale = locale.toUpperCase();
		// getDescricaoOpcoes never caches the default locale, so there is nothing to remove for
		// it.
		if (DEFAULT_LOCALE_UC.equals(locale)) {
			return;
		}
		ConcurrentHashMap<BigDecimal, ConcurrentHashMap<String, String>> cache = this.cacheOpcoes.get(locale);
		if (cache != null)
			cache.remove(nuCampo);
	}

	public void invalidateDescricaoOpcoes(BigDecimal nuCampo) throws Exception {
		invalidateDescricaoOpcoes(nuCampo, getLocaleAtual());
	}

	/**
	 * Returns the option map for a field (stored value to translated text) as the cached instance
	 * itself, so a caller that modifies it changes the cache. It returns null when i18n is
	 * disabled, for the default locale, or when the field has no option rows, so callers must fall
	 * back themselves.
	 */
	public ConcurrentHashMap<String, String> getDescricaoOpcoes(Connection c, BigDecimal nuCampo, String nomeTab,
			String nomeCampo, String locale) throws Exception {
		PreparedStatement query = null;
		try {
			if (!isI18NEnabledOnSession()) {
				return null;
			}
			locale = locale.toUpperCase();
			if (DEFAULT_LOCALE_UC.equals(locale)) {
				return null;
			}
			ConcurrentHashMap<BigDecimal, ConcurrentHashMap<String, String>> cacheCampo = this.cacheOpcoes.get(locale);
			if (cacheCampo == null) {
				ConcurrentHashMap<BigDecimal, ConcurrentHashMap<String, String>> newCache = new ConcurrentHashMap<>(
						500);
				cacheCampo = this.cacheOpcoes.putIfAbsent(locale, newCache);
				if (cacheCampo == null) {
					cacheCampo = newCache;
				}
			}
			ConcurrentHashMap<String, String> cache = cacheCampo.get(nuCampo);
			if (cache == null) {
				// Both names must be non-empty in getEmptyAsNull's terms to use the direct query;
				// otherwise the join resolves them from nuCampo.
				if ((StringUtils.getEmptyAsNull(nomeTab) != null) && (StringUtils.getEmptyAsNull(nomeCampo) != null)) {
					query = c.prepareStatement(
							"SELECT I.TEXTO, I.VALOR FROM TDDOPCI18N I WHERE I.NOMETAB = ? AND I.NOMECAMPO = ? AND I.LOCALE = ? ",
							1003, 1007);
					query.setString(1, nomeTab);
					query.setString(2, nomeCampo);
					query.setString(3, locale);
				} else {
					StringBuilder sql = new StringBuilder();
					sql.append("SELECT I.TEXTO, I.VALOR ");
					sql.append("FROM TDDCAM C ");
					sql.append(" RIGHT JOIN TDDOPCI18N I ON I.NOMETAB = C.NOMETAB AND I.NOMECAMPO = C.NOMECAMPO AND I.LOCALE = ? ");
					sql.append("WHERE C.NUCAMPO = ?");
					query = c.prepareStatement(sql.toString(), 1003, 1007);
					query.setString(1, locale);
					query.setBigDecimal(2, nuCampo);
				}
				ResultSet rset = query.executeQuery();
				if (!rset.next()) {
					// Caching nullMap records "no options" for this field, so the next call
					// returns null at the identity check below instead of querying again.
					cacheCampo.putIfAbsent(nuCampo, nullMap);
					return null;
				}
				ConcurrentHashMap<String, String> newCache = new ConcurrentHashMap<>();
				// A do-while is used because the rset.next() in the check above already moved onto
				// the first row. If two rows share a VALOR, putIfAbsent keeps the first one read.
				do {
					String valor = rset.getString("VALOR");
					String texto = rset.getString("TEXTO");
					newCache.putIfAbsent(valor, texto);
				} while (rset.next());
				// If another thread stored a map for the field meanwhile, its map wins and this
				// one is discarded.
				cache = cacheCampo.putIfAbsent(nuCampo, newCache);
				if (cache == null) {
					cache = newCache;
				}
			} else if (cache == nullMap) {
				return null;
			}
			return cache;
		} finally {
			if (query != null) {
				query.close();
			}
		}
	}

	public ConcurrentHashMap<String, String> getDescricaoOpcoes(Connection c, BigDecimal nuCampo, String nomeTab,
			String nomeCampo) throws Exception {
		return getDescricaoOpcoes(c, nuCampo, nomeTab, nomeCampo, getLocaleAtual());
	}

	public ConcurrentHashMap<String, String> getDescricaoOpcoes(JdbcWrapper jdbc, BigDecimal nuCampo, String nomeTab,
			String nomeCampo, String locale) throws Exception {
		return getDescricaoOpcoes(jdbc.getConnection(), nuCampo, nomeTab, nomeCampo, locale);
	}

	public ConcurrentHashMap<String, String> getDescricaoOpcoes(JdbcWrapper jdbc, BigDecimal nuCampo, String nomeTab,
			String nomeCampo) throws Exception {
		return getDescricaoOpcoes(jdbc.getConnection(), nuCampo, nomeTab, nomeCampo, getLocaleAtual());
	}

	public void invalidateDescricaoOpcao(BigDecimal nuCampo, String chave, String locale) throws Exception {
		locale = locale.toUpperCase();
		// Removes one option from a field's map. The field stays cached, so the next lookup of
		// that option falls back to descricao until the whole field is invalidated.
		ConcurrentHashMap<BigDecimal, ConcurrentHashMap<String, String>> cacheCampo = this.cacheOpcoes.get(locale);
		if (cacheCampo != null) {
			ConcurrentHashMap<String, String> cache = cacheCampo.get(nuCampo);
			if (cache != null)
				cache.remove(chave);
		}
	}

	public String getDescricaoOpcao(Connection c, BigDecimal nuCampo, String chave, String nomeTab, String nomeCampo,
			String locale, String descricao) throws Exception {
		// For example, with options {"A" -> "Active"} a chave of "A" gives "Active", while "B" or
		// a null map gives descricao.
		ConcurrentHashMap<String, String> cache = getDescricaoOpcoes(c, nuCampo, nomeTab, nomeCampo, locale);
		if (cache == null) {
			return descricao;
		}
		String result = cache.get(chave);
		return (result != null) ? result : descricao;
	}

	public String getDescricaoOpcao(Connection c, BigDecimal nuCampo, String chave, String nomeTab, String nomeCampo,
			String descricao) throws Exception {
		return getDescricaoOpcao(c, nuCampo, chave, nomeTab, nomeCampo, getLocaleAtual(), descricao);
	}

	public String getDescricaoOpcao(JdbcWrapper jdbc, BigDecimal nuCampo, String chave, String nomeTab,
			String nomeCampo, String locale, String descricao) throws Exception {
		return getDescricaoOpcao(jdbc.getConnection(), nuCampo, chave, nomeTab, nomeCampo, locale, descricao);
	}

	public String getDescricaoOpcao(JdbcWrapper jdbc, BigDecimal nuCampo, String chave, String nomeTab,
			String nomeCampo, String descricao) throws Exception {
		return getDescricaoOpcao(jdbc.getConnection(), nuCampo, chave, nomeTab, nomeCampo, getLocaleAtual(), descricao);
	}

	public String getDescricaoOpcao(Connection c, BigDecimal nuCampo, String chave, String locale, String descricao)
			throws Exception {
		return getDescricaoOpcao(c, nuCampo, chave, null, null, locale, descricao);
	}

	public String getDescricaoOpcao(Connection c, BigDecimal nuCampo, String chave, String descricao) throws Exception {
		return getDescricaoOpcao(c, nuCampo, chave, null, null, getLocaleAtual(), descricao);
	}

	public String getDescricaoOpcao(JdbcWrapper jdbc, BigDecimal nuCampo, String chave, String locale, String descricao)
			throws Exception {
		return getDescricaoOpcao(jdbc.getConnection(), nuCampo, chave, null, null, locale, descricao);
	}

	public String getDescricaoOpcao(JdbcWrapper jdbc, BigDecimal nuCampo, String chave, String descricao)
			throws Exception {
		return getDescricaoOpcao(jdbc.getConnection(), nuCampo, chave, null, null, getLocaleAtual(), descricao);
	}

	public void invalidateDescricaoInstancia(BigDecimal nuInstancia, String locale) throws Exception {
		locale = locale.toUpperCase();
		ConcurrentHashMap<BigDecimal, String> cache = this.cacheInstancias.get(locale);
		if (cache != null)
			cache.remove(nuInstancia);
	}

	public void invalidateDescricaoInstancia(BigDecimal nuInstancia) throws Exception {
		invalidateDescricaoInstancia(nuInstancia, getLocaleAtual());
	}

	public String getDescricaoInstancia(Connection c, BigDecimal nuInstancia, String nomeInstancia, String locale,
			String descricao) throws Exception {
		PreparedStatement query = null;
		String result;
		try {
			if (!isI18NEnabledOnSession()) {
				result = descricao;
			} else {
				locale = locale.toUpperCase();
				ConcurrentHashMap<BigDecimal, String> cache = this.cacheInstancias.get(locale);
				if (cache == null) {
					ConcurrentHashMap<BigDecimal, String> newCache = new ConcurrentHashMap<>(500);
					cache = this.cacheInstancias.putIfAbsent(locale, newCache);
					if (cache == null) {
						cache = newCache;
					}
				}
				result = cache.get(nuInstancia);
				if (result == null || result.isEmpty()) {
					if (DEFAULT_LOCALE_UC.equals(locale)) {
						query = c.prepareStatement(
								"SELECT DESCRINSTANCIA AS TEXTO FROM TDDINS WHERE NOMEINSTANCIA=?", 1003, 1007);
						query.setString(1, nomeInstancia);
					} else {
						query = c.prepareStatement(
								"SELECT TEXTO FROM TDDINSI18N WHERE NOMEINSTANCIA=? AND LOCALE=?", 1003, 1007);
						query.setString(1, nomeInstancia);
						query.setString(2, locale);
					}
					ResultSet rset = query.executeQuery();
					if (rset.next()) {
						result = rset.getString("TEXTO");
						cache.putIfAbsent(nuInstancia, result);
					} else {
						result = descricao;
						cache.putIfAbsent(nuInstancia, nullValue);
					}
				}
			}
		} finally {
			if (query != null) {
				query.close();
			}
		}
		return result;
	}

	public String getDescricaoInstancia(Connection c, BigDecimal nuInstancia, String nomeInstancia, String descricao)
			throws Exception {
		return getDescricaoInstancia(c, nuInstancia, nomeInstancia, getLocaleAtual(), descricao);
	}

	public String getDescricaoInstancia(JdbcWrapper jdbc, BigDecimal nuInstancia, String nomeInstancia, String locale,
			String descricao) throws Exception {
		return getDescricaoInstancia(jdbc.getConnection(), nuInstancia, nomeInstancia, locale, descricao);
	}

	public String getDescricaoInstancia(JdbcWrapper jdbc, BigDecimal nuInstancia, String nomeInstancia, String descricao)
			throws Exception {
		return getDescricaoInstancia(jdbc.getConnection(), nuInstancia, nomeInstancia, getLocaleAtual(), descricao);
	}

	public void invalidateDescricaoMenu(BigDecimal nuControle, String locale) throws Exception {
		locale = locale.toUpperCase();
		ConcurrentHashMap<BigDecimal, String> cache = this.cacheMenu.get(locale);
		if (cache != null)
			cache.remove(nuControle);
	}

	public void invalidateDescricaoMenu(BigDecimal nuControle) throws Exception {
		invalidateDescricaoMenu(nuControle, getLocaleAtual());
	}

	/**
	 * Fills a freshly created menu cache with every translated control text for one locale,
	 * joining translation rows to controls by name.
	 */
	private void preloadDescricaoMenu(Connection c, ConcurrentHashMap<BigDecimal, String> cache, String locale)
			throws Exception {
		PreparedStatement query = null;
		synchronized (this.preloadMenuLock) {
			// preloadMenu is a single flag for all locales: once any locale has been preloaded,
			// calls for other locales skip the query until clearAllCaches resets it.
			if (!this.preloadMenu) {
				try {
					StringBuilder sql = new StringBuilder();
					sql.append("SELECT I.TEXTO, C.NUCONTROLE ");
					sql.append("FROM TRDCONI18N I ");
					sql.append(" INNER JOIN TRDCON C ON I.NOMECONTROLE = C.NOME ");
					sql.append("WHERE I.LOCALE = ?");
					query = c.prepareStatement(sql.toString(), 1003, 1007);
					query.setString(1, locale);
					ResultSet rset = query.executeQuery();
					while (rset.next()) {
						String result = rset.getString("TEXTO");
						BigDecimal nuControle = rset.getBigDecimal("NUCONTROLE");
						// putIfAbsent leaves alone any entry that a concurrent getDescricaoMenu
						// call has already stored.
						cache.putIfAbsent(nuControle, result);
					}
					// Set only after every row is read; if the query throws, the flag stays false
					// and the exception reaches getDescricaoMenu.
					this.preloadMenu = true;
				} finally {
					if (query != null) {
						query.close();
					}
				}
			}
		}
	}

	public String getDescricaoMenu(Connection c, BigDecimal nuControle, String nomeControle, String locale,
			String descricao) throws Exception {
		PreparedStatement query = null;
		String result;
		try {
			if (!isI18NEnabledOnSession()) {
				result = descricao;
			} else {
				locale = locale.toUpperCase();
				ConcurrentHashMap<BigDecimal, String> cache = this.cacheMenu.get(locale);
				if (cache == null) {
					ConcurrentHashMap<BigDecimal, String> newCache = new ConcurrentHashMap<>(500);
					cache = this.cacheMenu.putIfAbsent(locale, newCache);
					if (cache == null) {
						cache = newCache;
						// Only the thread whose new map won putIfAbsent runs the preload. Other
						// threads may read the map while it is still filling and fall back to the
						// single-row query below.
						preloadDescricaoMenu(c, cache, locale);
					}
				}
				result = cache.get(nuControle);
				if (result == null || result.isEmpty()) {
					// The default locale looks up the base text by number, while other locales
					// look up the translation by control name, so both nuControle and nomeControle
					// must be supplied.
					if (DEFAULT_LOCALE_UC.equals(locale)) {
						query = c.prepareStatement(
								"SELECT DESCRCONTROLE AS TEXTO FROM TRDCON WHERE NUCONTROLE=?", 1003, 1007);
						query.setBigDecimal(1, nuControle);
					} else {
						query = c.prepareStatement("SELECT TEXTO FROM TRDCONI18N WHERE NOMECONTROLE=? AND LOCALE=?",
								1003, 1007);
						query.setString(1, nomeControle);
						query.setString(2, locale);
					}
					ResultSet rset = query.executeQuery();
					if (rset.next()) {
						result = rset.getString("TEXTO");
						cache.putIfAbsent(nuControle, result);
					} else {
						result = descricao;
						cache.putIfAbsent(nuControle, nullValue);
					}
				}
			}
		} finally {
			if (query != null) {
				query.close();
			}
		}
		return result;
	}

	public String getDescricaoMenu(Connection c, BigDecimal nuControle, String nomeControle, String descricao)
			throws Exception {
		return getDescricaoMenu(c, nuControle, nomeControle, getLocaleAtual(), descricao);
	}

	public String getDescricaoMenu(JdbcWrapper jdbc, BigDecimal nuControle, String nomeControle, String locale,
			String descricao) throws Exception {
		return getDescricaoMenu(jdbc.getConnection(), nuControle, nomeControle, locale, descricao);
	}

	public String getDescricaoMenu(JdbcWrapper jdbc, BigDecimal nuControle, String nomeControle, String descricao)
			throws Exception {
		return getDescricaoMenu(jdbc.getConnection(), nuControle, nomeControle, getLocaleAtual(), descricao);
	}

	public void invalidateDescricao(String chave, String locale) throws Exception {
		// Upper-cased to match the keys of cacheOutros used by getDescricao.
		locale = locale.toUpperCase();
		ConcurrentHashMap<String, String> cache = this.cacheOutros.get(locale);
		if (cache != null)
			cache.remove(chave);
	}

	public void invalidateDescricao(String chave) throws Exception {
		invalidateDescricao(chave, getLocaleAtual());
	}

	public static ResourceI18n parseResString(String value) {
		// Returns null when the value is not in the "@res:" form.
		return ResourceI18n.parse(value);
	}

	/**
	 * Free-key lookup. Unlike the other lookups it has no default-locale branch and always reads
	 * TDDI18N.
	 */
	public String getDescricao(Connection c, String chave, String locale, String descricao) throws Exception {
		PreparedStatement query = null;
		String result;
		try {
			if (!isI18NEnabledOnSession()) {
				result = descricao;
			} else {
				locale = locale.toUpperCase();
				ConcurrentHashMap<String, String> cache = this.cacheOutros.get(locale);
				if (cache == null) {
					ConcurrentHashMap<String, String> newCache = new ConcurrentHashMap<>(500);
					cache = this.cacheOutros.putIfAbsent(locale, newCache);
					if (cache == null) {
						cache = newCache;
					}
				}
				result = cache.get(chave);
				// Identity check on the marker: a key already known to have no row returns the
				// fallback without a new query, and text read from the database is never mistaken
				// for it.
				if (result == nullValue)
					return descricao;
				if (result != null) {
					return result;
				}
				query = c.prepareStatement("SELECT TEXTO FROM TDDI18N WHERE CHAVE=? AND LOCALE=?", 1003, 1007);
				query.setString(1, chave);
				query.setString(2, locale);
				ResultSet rset = query.executeQuery();
				if (rset.next()) {
					result = rset.getString("TEXTO");
					cache.putIfAbsent(chave, result);
				} else {
					result = descricao;
					cache.putIfAbsent(chave, nullValue);
				}
			}
		} finally {
			if (query != null) {
				query.close();
			}
		}
		return result;
	}

	public String getDescricao(Connection c, String chave, String descricao) throws Exception {
		return getDescricao(c, chave, getLocaleAtual(), descricao);
	}

	public String getDescricao(JdbcWrapper jdbc, String chave, String locale, String descricao) throws Exception {
		// The session is opened before getConnection is called, which the other JdbcWrapper
		// overloads in this class do not do.
		jdbc.openSession();
		return getDescricao(jdbc.getConnection(), chave, locale, descricao);
	}

	public String getDescricao(JdbcWrapper jdbc, String chave, String descricao) throws Exception {
		jdbc.openSession();
		return getDescricao(jdbc.getConnection(), chave, getLocaleAtual(), descricao);
	}

	public String getDescricao(JdbcWrapper jdbc, ResourceI18n resource) throws Exception {
		jdbc.openSession();
		// First tries the user's locale with the resource's own default value as fallback; that
		// default is null when the resource string had no "::" part.
		String descricao = getDescricao(jdbc.getConnection(), resource.resourceKey, getLocaleAtual(), resource.defaultValue);
		// The comparison is case-sensitive, so a user locale stored as "PT_BR" also triggers the
		// retry. For example, for "@res:k" under en_US with no en_US row, the first call gives
		// null, the retry in pt_BR gives its text or "i18n: k", and that becomes the result.
		if (descricao == null && !DEFAULT_LOCALE.equals(getLocaleAtual())) {
			descricao = getDescricao(jdbc.getConnection(), resource.resourceKey, DEFAULT_LOCALE, "i18n: " + resource.resourceKey);
		}
		return descricao != null ? descricao : "i18n: " + resource.resourceKey;
	}

	/**
	 * Returns the authenticated user's locale, or DEFAULT_LOCALE when there is no user or
	 * getEmptyAsNull turns the locale into null; the value is not upper-cased here.
	 */
	public String getLocaleAtual() {
		String result = null;
		AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
		if (authInfo != null) {
			result = StringUtils.getEmptyAsNull(authInfo.getLocale());
		}
		if (result == null) {
			result = DEFAULT_LOCALE;
		}
		return result;
	}

	/**
	 * Resetting preloadMenu lets the next newly created menu cache be preloaded again. Lookups
	 * running at the same time may refill entries between the clear calls.
	 */
	public void clearAllCaches() {
		cacheCampos.clear();
		cacheInstancias.clear();
		cacheMenu.clear();
		cacheOpcoes.clear();
		cacheOutros.clear();
		cacheTabelas.clear();
		preloadMenu = false;
	}

	public static class ResourceI18n {
		private static final Pattern PATTERN_RESOURCE_STRING;
		String resourceKey;
		String defaultValue;

		public String getResourceKey() {
			return this.resourceKey;
		}

		public void setResourceKey(String resourceKey) {
			this.resourceKey = resourceKey;
		}

		public String getDefaultValue() {
			return this.defaultValue;
		}

		public void setDefaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
		}

		public static ResourceI18n parse(String value) {
			ResourceI18n instance = null;
			Matcher matcher = PATTERN_RESOURCE_STRING.matcher(value);
			if (matcher.matches()) {
				instance = new ResourceI18n();
				instance.setResourceKey(matcher.group(1));
				instance.setDefaultValue(matcher.group(2));
			}
			return instance;
		}

		static {
			// The lazy key group stops at the first "::", so "@res:a::b::c" gives key "a" and
			// default "b::c". The whole input must match because of the anchors.
			PATTERN_RESOURCE_STRING = Pattern.compile("^@res:(.*?)(?:\\:\\:(.*?)?)?$");
		}
	}
}
