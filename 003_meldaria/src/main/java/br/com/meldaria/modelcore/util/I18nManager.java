package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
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

/**
 * <P>
 * Gerencia a internacionaliza&ccedil;&atilde;o de recursos (nomes de tabelas, instancias, campos, op&ccedil;&otilde;es,
 * menus, etc.) tamb&eacute;m possui m&eacute;todos para obten&ccedil;&atilde;o da descri&ccedil;&atilde;o i18n para
 * tais recursos
 */
public class I18nManager {

	/**
	 * The constructor touches only instance fields, so creating the singleton before the static
	 * fields below are initialised is sound. This one instance holds the caches for every user of
	 * the process.
	 */
	private static final I18nManager singleton = new I18nManager();

	/**
	 * This sentinel instance marks a cached "no translation" result. It must be compared with ==,
	 * never with equals.
	 */
	private static final String nullValue = new String();
	/**
	 * This empty sentinel map marks fields with no translated options. It stays empty, hence the
	 * minimal size, capacity and concurrency arguments.
	 */
	private static final ConcurrentHashMap<String, String> nullMap = new ConcurrentHashMap<String, String>(1, 1, 1);

	/**
	 * The map is written only in the static block and only read afterwards, so a plain HashMap is
	 * shared without locking.
	 */
	private static final Map<String,String> mapLocaleSuportados = new HashMap<String,String>();

	static {
		mapLocaleSuportados.put("PT_BR","pt_BR");
		mapLocaleSuportados.put("EN_US","en_US");
		mapLocaleSuportados.put("ES_ES","es_ES");
	}

	/**
	 * Locale padrão do sistema
	 */
	public static final String DEFAULT_LOCALE = "pt_BR";
	/**
	 * Every cache key and default-locale check uses upper-cased locales, so "pt_br", "Pt_Br" and
	 * "pt_BR" all count as the default.
	 */
	private static final String DEFAULT_LOCALE_UC = DEFAULT_LOCALE.toUpperCase();

	/**
	 * Outer maps are keyed by upper-cased locale. Inner maps are created on first use and hold
	 * hits and misses alike, with no size limit, until an invalidate call or clearAllCaches
	 * removes them.
	 */
	private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> cacheTabelas;
	private ConcurrentHashMap<String, ConcurrentHashMap<BigDecimal, String>> cacheCampos;
	private ConcurrentHashMap<String, ConcurrentHashMap<BigDecimal, ConcurrentHashMap<String, String>>> cacheOpcoes;
	private ConcurrentHashMap<String, ConcurrentHashMap<BigDecimal, String>> cacheInstancias;
	private ConcurrentHashMap<String, ConcurrentHashMap<BigDecimal, String>> cacheMenu;
	private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> cacheOutros;

	private I18nManager() {
		// The small capacity fits the outer maps, which hold one entry per locale; the inner maps
		// start at 500.
		cacheTabelas = new ConcurrentHashMap<String, ConcurrentHashMap<String,String>>(4);
		cacheCampos = new ConcurrentHashMap<String, ConcurrentHashMap<BigDecimal,String>>(4);
		cacheOpcoes = new ConcurrentHashMap<String, ConcurrentHashMap<BigDecimal,ConcurrentHashMap<String,String>>>(4);
		cacheInstancias = new ConcurrentHashMap<String, ConcurrentHashMap<BigDecimal,String>>(4);
		cacheMenu = new ConcurrentHashMap<String, ConcurrentHashMap<BigDecimal,String>>(4);
		cacheOutros = new ConcurrentHashMap<String, ConcurrentHashMap<String,String>>(4);
	}

	/**
	 * Obtém a instancia singleton
	 *
	 * @return
	 */
	public static I18nManager getInstance() {
		return singleton;
	}

	/**
	 * Obt&eacute;m o locale atual do usu&aacute;rio conectado para utiliza&ccedil;&atilde;o na aplica&ccedil;&atilde;o
	 *
	 * @return
	 * @throws Exception
	 */
	public static Locale getLocale() throws Exception {
		return getLocale(getStrLocale());
	}

	/**
	 * Obt&eacute;m o Locale a partir do locale no formato string informado (Ex: <b>pt_BR</b>)
	 *
	 * @param locale
	 *            C&oacute;digo do locale
	 * @return Locale correspondente aos par&acirc;metros repassados
	 * @throws Exception
	 */
	public static Locale getLocale(String locale) throws Exception {
		// Only the length is checked. null, "pt" or "pt_BR.UTF8" throw IllegalStateException.
		if (locale == null || locale.length() != 5) {
			throw new IllegalStateException(String.format("Erro interno: Locale inválido: \"%s\".", locale));
		}
		// The separator character is not checked. "pt_br" gives Locale("pt","BR"), and "en-US"
		// gives Locale("en","US").
		return new Locale(locale.substring(0, 2).toLowerCase(), locale.substring(3).toUpperCase());
	}

	/**
	 * Obt&eacute;m o locale atual. Por padr&atilde;o &eacute; pt_BR caso o contexto atual n&atilde;o tenha locale
	 * definido.
	 *
	 * @return
	 * @throws Exception
	 */
	public static String getStrLocale() throws Exception {
    String locale = DEFAULT_LOCALE;
		ServiceContext sc = ServiceContext.getCurrent();
		// getAutentication must return an AuthenticationInfo, or the cast fails. This reads the
		// locale from ServiceContext, while getLocaleAtual reads
		// AuthenticationInfo.getCurrentOrNull, so the two can differ. With no context or a null
		// locale, pt_BR is kept.
		if (sc != null && ((AuthenticationInfo) sc.getAutentication()).getLocale() != null) {
			locale = ((AuthenticationInfo) sc.getAutentication()).getLocale();
		}
		return locale;
	}

	public static boolean localeSuportado(String locale){
		if (StringUtils.getEmptyAsNull(locale) != null){
			// Keys are stored upper-case, so the check ignores case: "en_us" and "EN_US" pass,
			// "fr_FR" does not. The map's values are not read here.
			return mapLocaleSuportados.containsKey(locale.toUpperCase());
		}
		return false;
	}

	/**
	 * Verifica se o i18n est&aacute; ativo na sess&atilde;o atual
	 *
	 * @return
	 */
	private boolean isI18NEnabledOnSession() {
		// i18n is off only when a current JapeSession has property "i18n" equal to "disabled" in
		// any case. With no session it stays on.
		if (JapeSession.hasCurrentSession() && "disabled".equalsIgnoreCase(JapeSession.getPropertyAsString("i18n")))
			return false;
		return true;
	}

	// ########################################
	// NOMES DE TABELAS
	// ########################################

	/**
	 * Inavalida a descri&ccedil;&atilde;o de uma tabela no cache (ser&aacute; carregada do banco na pr&oacute;xima
	 * necessidade
	 *
	 * @param nomeTab
	 * @param locale
	 * @throws Exception
	 */
	public void invalidateDescricaoTabela(String nomeTab, String locale) throws Exception {
		// locale must be non-null. The default locale is never cached, so there is nothing to
		// remove for it.
		locale = locale.toUpperCase();
		if (DEFAULT_LOCALE_UC.equals(locale)) {
			return; // não cacheia o default
		}
		ConcurrentHashMap<String, String> cache = cacheTabelas.get(locale);
		if (cache != null) {
			cache.remove(nomeTab);
		}
	}

	/**
	 * Inavalida a descri&ccedil;&atilde;o de uma tabela para o locale atual do contexto no cache (ser&aacute; carregada
	 * do banco na
	 * pr&oacute;xima necessidade)
	 *
	 * @param nomeTab
	 * @throws Exception
	 */
	public void invalidateDescricaoTabela(String nomeTab) throws Exception {
		// getLocaleAtual is used here, not getStrLocale, matching the locale the lookups cache
		// under.
		invalidateDescricaoTabela(nomeTab, getLocaleAtual());
	}

	/**
	 * M&eacute;todo principal obtem descri&ccedil;&atilde;o de uma tabela a partir do locale passado
	 *
	 * @param c
	 *            Connection do banco de dados
	 * @param nomeTab
	 *            Nome do tabela
	 * @param locale
	 *            locale a ser pesquisado
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original da tabela (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoTabela(Connection c, String nomeTab, String locale, String descricao) throws Exception {
		PreparedStatement query = null;
		try {
			if (!isI18NEnabledOnSession()) {
				return descricao;
			}

			locale = locale.toUpperCase();
			// For the default locale descricao is returned without a query, so PT_BR rows in
			// TDDTABI18N are never read by this method.
			if (DEFAULT_LOCALE_UC.equals(locale)) {
				return descricao; // não cacheia o default
			}

			ConcurrentHashMap<String, String> cache = cacheTabelas.get(locale);
			if (cache == null) {
				// putIfAbsent makes concurrent first callers for a locale share one map. A thread
				// whose newCache lost the race uses the winner's map.
				ConcurrentHashMap<String, String> newCache = new ConcurrentHashMap<String, String>(500);
				cache = cacheTabelas.putIfAbsent(locale, newCache);
				if (cache == null) {
					cache = newCache;
				}
			}
			// nomeTab must be non-null, since it is both the cache key and the query parameter.
			String result = cache.get(nomeTab);

			// nullValue is a private String instance that is compared by identity, so a cached "no
			// translation" entry is never confused with a TEXTO read from the database. A cached
			// miss returns the caller's descricao without another query until the entry is
			// invalidated.
			if (result == nullValue) {
				return descricao;
			} else if (result != null) {
				return result;
			}

			query = c.prepareStatement("SELECT TEXTO FROM TDDTABI18N WHERE NOMETAB=? AND LOCALE=?", ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			query.setString(1, nomeTab);
			query.setString(2, locale);
			ResultSet rset = query.executeQuery();
			if (rset.next()) {
				result = rset.getString("TEXTO");
				// putIfAbsent keeps a value another thread stored meanwhile, while this caller
				// still gets the text it just read. A null TEXTO would make ConcurrentHashMap
				// throw NullPointerException.
				cache.putIfAbsent(nomeTab, result);
			} else {
				result = descricao;
				// Misses are cached as well, so a table with no row for the locale costs one query
				// in total, not one per call.
				cache.putIfAbsent(nomeTab, nullValue);
			}
			return result;
		} finally {
			// Closing the statement also closes the ResultSet it produced, per JDBC.
			if (query != null) {
				query.close();
			}
		}
	}

	/**
	 * Obtem descri&ccedil;&atilde;o i18n para o locale atual para uma tabela
	 *
	 * @param c
	 *            Connection
	 * @param nomeTab
	 *            Nome da tabela
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original da tabela caso no haja i18n
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoTabela(Connection c, String nomeTab, String descricao) throws Exception {
		return getDescricaoTabela(c, nomeTab, getLocaleAtual(), descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <b>locale informado</b> para uma tabela
	 *
	 * @param jdbc
	 *            JdbcWrapper
	 * @param nomeTab
	 *            Nome do tabela
	 * @param locale
	 *            Locale atual
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original da tabela (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoTabela(JdbcWrapper jdbc, String nomeTab, String locale, String descricao) throws Exception {
		return getDescricaoTabela(jdbc.getConnection(), nomeTab, locale, descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <b>locale atual</b> para uma tabela
	 *
	 * @param jdbc
	 *            JdbcWrapper
	 * @param nomeTab
	 *            Nome do tabela
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original da tabela (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoTabela(JdbcWrapper jdbc, String nomeTab, String descricao) throws Exception {
		return getDescricaoTabela(jdbc.getConnection(), nomeTab, getLocaleAtual(), descricao);
	}

	// ########################################
	// NOMES DE CAMPOS
	// ########################################

	/**
	 * Inavalida a descri&ccedil;&atilde;o de um campo no cache (ser&aacute; carregada do banco na pr&oacute;xima
	 * necessidade)
	 *
	 * @param nuCampo
	 *            Número do TDDCAM do campo
	 * @param locale
	 *            Locale atual
	 * @throws Exception
	 */
	public void invalidateDescricaoCampo(BigDecimal nuCampo, String locale) throws Exception {
		locale = locale.toUpperCase();
		if (DEFAULT_LOCALE_UC.equals(locale)) {
			return; // não cacheia o default
		}
		ConcurrentHashMap<BigDecimal, String> cache = cacheCampos.get(locale);
		if (cache != null) {
			cache.remove(nuCampo);
		}
	}

	/**
	 * Inavalida a descri&ccedil;&atilde;o de um campo para o locale atual do contexto no cache (ser&aacute; carregada do
	 * banco na
	 * pr&oacute;xima necessidade)
	 *
	 * @param nuCampo
	 *            N&uacute;mero do TDDCAM do campo
	 * @throws Exception
	 */
	public void invalidateDescricaoCampo(BigDecimal nuCampo) throws Exception {
		invalidateDescricaoCampo(nuCampo, getLocaleAtual());
	}

	/**
	 * M&eacute;todo principal obtem descri&ccedil;&atilde;o de um campo a partir do locale passado
	 *
	 * @param c
	 *            Connection do banco de dados
	 * @param nuCampo
	 *            N&uacute;mero do TDDCAM do campo
	 * @param nomeTab
	 *            Nome do tabela a qual o campo pertence
	 * @param nomeCampo
	 *            Nome do campo (atributo)
	 * @param locale
	 *            Locale a ser pesquisado
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original do campo (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoCampo(Connection c, BigDecimal nuCampo, String nomeTab, String nomeCampo, String locale, String descricao) throws Exception {
		PreparedStatement query = null;
		ResultSet rset = null;
		try {
			if (!isI18NEnabledOnSession()) {
				return descricao;
			}

			locale = locale.toUpperCase();
			if (DEFAULT_LOCALE_UC.equals(locale)) {
				return descricao; // não cacheia o default
			}

			ConcurrentHashMap<BigDecimal, String> cache = cacheCampos.get(locale);
			if (cache == null) {
				ConcurrentHashMap<BigDecimal, String> newCache = new ConcurrentHashMap<BigDecimal, String>(500);
				cache = cacheCampos.putIfAbsent(locale, newCache);
				if (cache == null) {
					cache = newCache;
				}
			}
			String result = null;
			// ConcurrentHashMap rejects null keys. Without nuCampo the cache is neither read nor
			// written, and every call goes to the database.
			if (nuCampo != null) {
				result = cache.get(nuCampo);
			}

			if (result == nullValue) {
				return descricao;
			} else if (result != null) {
				return result;
			}

			// When both names are given they drive the query. Otherwise the field is found by
			// NUCAMPO through a join with TDDCAM, which costs an extra table per lookup.
			if (nomeCampo != null && nomeTab != null) {
				query = c.prepareStatement("SELECT TEXTO FROM TDDCAMI18N WHERE NOMETAB=? AND NOMECAMPO=? AND LOCALE=?",
						ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				query.setString(1, nomeTab);
				query.setString(2, nomeCampo);
				query.setString(3, locale);
			} else {
				StringBuffer sql = new StringBuffer();
				sql.append("SELECT TEXTO ");
				sql.append("FROM TDDCAM C ");
				sql.append(" RIGHT JOIN TDDCAMI18N I ON I.NOMETAB = C.NOMETAB AND I.NOMECAMPO = C.NOMECAMPO AND I.LOCALE = ? ");
				sql.append("WHERE C.NUCAMPO = ?");
				query = c.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				query.setString(1, locale);
				query.setBigDecimal(2, nuCampo);
			}
			rset = query.executeQuery();
			if (rset.next()) {
				result = rset.getString("TEXTO");
				if (nuCampo != null) {
					cache.putIfAbsent(nuCampo, result);
				}
			} else {
				result = descricao;
				if (nuCampo != null) {
					cache.putIfAbsent(nuCampo, nullValue);
				}
			}
			return result;
		} finally {
			// The ResultSet is closed before its statement.
			JdbcUtils.closeResultSet(rset);
			if (query != null) {
				query.close();
			}
		}
	}

	/**
	 * Obtem descri&ccedil;&atilde;o i18n para o locale atual de um campo. A performance dessa opera&ccedil;&atilde;o
	 * &eacute; inferior &agrave; opera&ccedil;&atilde;o de <code>getDescricaoCampo(Connection, BigDecimal, String)</code>
	 * e deve ser
	 * evitada. Prefira utilizar <code>getDescricaoCampo(Connection, BigDecimal, String, String, String)</code>
	 *
	 * @param c
	 *            Connection
	 * @param nuCampo
	 *            N&uacute;mero do campo (TDDCAM.NUCAMPO) para optimiza&ccedil;&atilde;o
	 * @param nomeTab
	 *            Nome da Tabela (Inst&acirc;ncia)
	 * @param nomeCampo
	 *            Nome do campo (atributo)
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original da tabela caso no haja i18n
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoCampo(Connection c, BigDecimal nuCampo, String nomeTab, String nomeCampo, String descricao) throws Exception {
		return getDescricaoCampo(c, nuCampo, nomeTab, nomeCampo, getLocaleAtual(), descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <b>locale informado</b> de um campo (será necessário fazer consulta ao banco)
	 *
	 * @param c
	 *            Connection
	 * @param nuCampo
	 *            Número do TDDCAM do campo
	 * @param locale
	 *            Locale a ser pesquisado
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original do campo (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoCampo(Connection c, BigDecimal nuCampo, String locale, String descricao) throws Exception {
		return getDescricaoCampo(c, nuCampo, null, null, locale, descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <B>locale atual</B> de um campo (será necessário fazer consulta ao banco)
	 *
	 * @param c
	 *            Connection
	 * @param nuCampo
	 *            Número do TDDCAM do campo
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original do campo (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoCampo(Connection c, BigDecimal nuCampo, String descricao) throws Exception {
		return getDescricaoCampo(c, nuCampo, null, null, getLocaleAtual(), descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <b>locale informado</b> para um campo. A performance dessa
	 * opera&ccedil;&atilde;o &eacute; inferior &agrave; opera&ccedil;&atilde;o de
	 * <code>getDescricaoCampo(JdbcWrapper, BigDecimal, String)</code> e deve ser evitada. Prefira utilizar
	 * <code>getDescricaoCampo(JdbcWrapper, BigDecimal, String, String, String)</code>
	 *
	 * @param jdbc
	 *            JdbcWrapper
	 * @param nuCampo
	 *            N&uacute;mero do campo (TDDCAM.NUCAMPO) pra optimiza&ccedil;&atilde;o. Pode ser nulo.
	 * @param nomeTab
	 *            Nome da tabela (inst&acirc;ncia)
	 * @param nomeCampo
	 *            Nome do campo (atributo)
	 * @param locale
	 *            Locale atual
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original da tabela caso no haja i18n
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoCampo(JdbcWrapper jdbc, BigDecimal nuCampo, String nomeTab, String nomeCampo, String locale, String descricao) throws Exception {
		return getDescricaoCampo(jdbc.getConnection(), nuCampo, nomeTab, nomeCampo, locale, descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <b>locale atual</b> para um campo. A performance dessa
	 * opera&ccedil;&atilde;o &eacute; inferior &agrave; opera&ccedil;&atilde;o de
	 * <code>getDescricaoCampo(JdbcWrapper, BigDecimal, String)</code> e deve ser evitada. Prefira utilizar
	 * <code>getDescricaoCampo(JdbcWrapper, BigDecimal, String, String, String, String)</code>
	 *
	 * @param jdbc
	 *            JdbcWrapper
	 * @param nuCampo
	 *            N&uacute;mero do campo (TDDCAM.NUCAMPO) pra optimiza&ccedil;&atilde;o. Pode ser nulo.
	 * @param nomeTab
	 *            Nome da tabela (inst&acirc;ncia)
	 * @param nomeCampo
	 *            Nome do campo (atributo)
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original da tabela caso no haja i18n
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoCampo(JdbcWrapper jdbc, BigDecimal nuCampo, String nomeTab, String nomeCampo, String descricao) throws Exception {
		return getDescricaoCampo(jdbc.getConnection(), nuCampo, nomeTab, nomeCampo, getLocaleAtual(), descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <b>locale informado</b> para um campo caso o nómero do campo é informado (nuCampo). A performance dessa
	 * opera&ccedil;&atilde;o &eacute; inferior &agrave; opera&ccedil;&atilde;o de
	 * <code>getDescricaoCampo(JdbcWrapper, BigDecimal, String, String, String, String)</code>
	 *
	 * @param jdbc
	 *            JdbcWrapper
	 * @param nuCampo
	 *            N&uacute;mero do campo (TDDCAM.NUCAMPO)
	 * @param locale
	 *            Locale a ser obtido
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original da tabela caso no haja i18n
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoCampo(JdbcWrapper jdbc, BigDecimal nuCampo, String locale, String descricao) throws Exception {
		return getDescricaoCampo(jdbc.getConnection(), nuCampo, null, null, locale, descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <b>locale atual</b> para um campo caso o nómero do campo é informado (nuCampo). A performance dessa
	 * opera&ccedil;&atilde;o &eacute; inferior &agrave; opera&ccedil;&atilde;o de
	 * <code>getDescricaoCampo(JdbcWrapper, BigDecimal, String, String, String, String)</code>
	 *
	 * @param jdbc
	 *            JdbcWrapper
	 * @param nuCampo
	 *            N&uacute;mero do campo (TDDCAM.NUCAMPO)
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original da tabela (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoCampo(JdbcWrapper jdbc, BigDecimal nuCampo, String descricao) throws Exception {
		return getDescricaoCampo(jdbc.getConnection(), nuCampo, null, null, getLocaleAtual(), descricao);
	}

	// ########################################
	// OPÇÕES DE CAMPO
	// ########################################

	/**
	 * Invalida o Hashmap de op&ccedil;&otilde;es de um campo
	 *
	 * @param nuCampo
	 *            Número do TDDCAM do campo
	 * @param locale
	 *            Locale atual
	 * @throws Exception
	 */
	public void invalidateDescricaoOpcoes(BigDecimal nuCampo, String locale) throws Exception {
		locale = locale.toUpperCase();
		if (DEFAULT_LOCALE_UC.equals(locale)) {
			return; // não cacheia o default
		}
		ConcurrentHashMap<BigDecimal, ConcurrentHashMap<String, String>> cache = cacheOpcoes.get(locale);
		if (cache != null) {
			cache.remove(nuCampo);
		}
	}

	/**
	 * Invalida o hashmap de op&ccedil;&otilde;es de um campo para o <b>locale atual</b>
	 *
	 * @param nuCampo
	 *            Número do TDDCAM do campo
	 * @throws Exception
	 */
	public void invalidateDescricaoOpcoes(BigDecimal nuCampo) throws Exception {
		invalidateDescricaoOpcoes(nuCampo, getLocaleAtual());
	}

	/**
	 * Obt&eacute;m um HashMap (VALOR -> TEXTO) contendo todas as op&ccedil;&otilde;es de um campo/atributo para o <b>locale informado</b>
	 *
	 * @param c
	 *            Connection
	 * @param nuCampo
	 *            Número do TDDCAM do campo (opcional)
	 * @param nomeTab
	 *            Nome da tabela (opcional)
	 * @param nomeCampo
	 *            Nome do campo (atributo)
	 * @param locale
	 *            Locale a ser obtido
	 *
	 */
	public ConcurrentHashMap<String, String> getDescricaoOpcoes(Connection c, BigDecimal nuCampo, String nomeTab, String nomeCampo, String locale)
			throws Exception {
		PreparedStatement query = null;
		try {
			if (!isI18NEnabledOnSession()) {
				return null;
			}

			locale = locale.toUpperCase();
			if (DEFAULT_LOCALE_UC.equals(locale)) {
				return null; // não cacheia o default
			}

			ConcurrentHashMap<BigDecimal, ConcurrentHashMap<String, String>> cacheCampo = cacheOpcoes.get(locale);
			if (cacheCampo == null) {
				ConcurrentHashMap<BigDecimal, ConcurrentHashMap<String, String>> newCache = new ConcurrentHashMap<BigDecimal, ConcurrentHashMap<String, String>>(
						500);
				cacheCampo = cacheOpcoes.putIfAbsent(locale, newCache);
				if (cacheCampo == null) {
					cacheCampo = newCache;
				}
			}
			// nuCampo is the cache key even when the names drive the query, so it must be
			// non-null: ConcurrentHashMap.get throws NullPointerException on a null key.
			ConcurrentHashMap<String, String> cache = cacheCampo.get(nuCampo);
			if (cache == null) {
				// The query goes by name only when both names are non-empty. Otherwise it falls
				// back to the NUCAMPO join.
				if (StringUtils.getEmptyAsNull(nomeTab) != null && StringUtils.getEmptyAsNull(nomeCampo) != null) {
					query = c.prepareStatement("SELECT I.TEXTO, I.VALOR FROM TDDOPCI18N I WHERE I.NOMETAB = ? AND I.NOMECAMPO = ? AND I.LOCALE = ? ",
							ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					query.setString(1, nomeTab);
					query.setString(2, nomeCampo);
					query.setString(3, locale);
				} else {
					StringBuilder sql = new StringBuilder();
					sql.append("SELECT I.TEXTO, I.VALOR ");
					sql.append("FROM TDDCAM C ");
					sql.append(" RIGHT JOIN TDDOPCI18N I ON I.NOMETAB = C.NOMETAB AND I.NOMECAMPO = C.NOMECAMPO AND I.LOCALE = ? ");
					sql.append("WHERE C.NUCAMPO = ?");
					query = c.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
					query.setString(1, locale);
					query.setBigDecimal(2, nuCampo);
				}

				ResultSet rset = query.executeQuery();
				if (rset.next()) {
					ConcurrentHashMap<String, String> newCache = new ConcurrentHashMap<String, String>();
					do {
						String valor = rset.getString("VALOR");
						String texto = rset.getString("TEXTO");
						// When VALOR repeats, the first TEXTO is kept. ConcurrentHashMap rejects
						// null keys and values, so a row with a null VALOR or TEXTO raises
						// NullPointerException here.
						newCache.putIfAbsent(valor, texto);
					} while (rset.next());
					// If another thread cached a map for this field first, that map is returned
					// and the one just built is dropped. Every caller therefore shares one
					// instance per field and locale.
					cache = cacheCampo.putIfAbsent(nuCampo, newCache);
					if (cache == null) {
						cache = newCache;
					}
				} else {
					// nullMap marks a field with no translated options, so later calls return null
					// without querying. It is recognised by identity below and never handed to
					// callers.
					cacheCampo.putIfAbsent(nuCampo, nullMap);
					return null;
				}
			} else if (cache == nullMap) {
				return null;
			}
			// The cached map itself is returned, not a copy. Any change a caller makes to it is
			// seen by every later lookup for this field and locale.
			return cache;
		} finally {
			if (query != null) {
				query.close();
			}
		}
	}

	/**
	 * Obt&eacute;m um HashMap (VALOR -> TEXTO) contendo todas as op&ccedil;&otilde;es de um campo/atributo para o
	 * <b>locale attual</b>
	 *
	 * @param c
	 *            Connection
	 * @param nuCampo
	 *            Número do TDDCAM do campo (opcional)
	 * @param nomeTab
	 *            Nome da tabela (opcional)
	 * @param nomeCampo
	 *            Nome do campo (atributo)
	 *
	 */
	public ConcurrentHashMap<String, String> getDescricaoOpcoes(Connection c, BigDecimal nuCampo, String nomeTab, String nomeCampo) throws Exception {
		return getDescricaoOpcoes(c, nuCampo, nomeTab, nomeCampo, getLocaleAtual());
	}

	/**
	 * Obt&eacute;m um HashMap (VALOR -> TEXTO) contendo todas as op&ccedil;&otilde;es de um campo/atributo para o
	 * <b>locale informado</b>
	 *
	 * @param jdbc
	 *            Jdbc
	 * @param nuCampo
	 *            Número do TDDCAM do campo (opcional)
	 * @param nomeTab
	 *            Nome da tabela (opcional)
	 * @param nomeCampo
	 *            Nome do campo (atributo)
	 * @param locale
	 *            Locale a ser obtido
	 *
	 */
	public ConcurrentHashMap<String, String> getDescricaoOpcoes(JdbcWrapper jdbc, BigDecimal nuCampo, String nomeTab, String nomeCampo, String locale)
			throws Exception {
		return getDescricaoOpcoes(jdbc.getConnection(), nuCampo, nomeTab, nomeCampo, locale);
	}

	/**
	 * Obt&eacute;m um HashMap (VALOR -> TEXTO) contendo todas as op&ccedil;&otilde;es de um campo/atributo para o
	 * <b>locale atual</b>
	 *
	 * @param jdbc
	 *            JdbcWrapper
	 * @param nuCampo
	 *            Número do TDDCAM do campo (opcional)
	 * @param nomeTab
	 *            Nome da tabela (opcional)
	 * @param nomeCampo
	 *            Nome do campo (atributo)
	 *
	 */
	public ConcurrentHashMap<String, String> getDescricaoOpcoes(JdbcWrapper jdbc, BigDecimal nuCampo, String nomeTab, String nomeCampo) throws Exception {
		return getDescricaoOpcoes(jdbc.getConnection(), nuCampo, nomeTab, nomeCampo, getLocaleAtual());
	}

	/**
	 * Invalida uma op&ccedil;&atilde;o de um campo no cache
	 *
	 * @param nuCampo
	 *            Número do TDDCAM do campo
	 * @param chave
	 *            VALOR para identifica&ccedil;&atilde;o da op&ccedil;&atilde;o
	 * @param locale
	 *            Locale atual
	 * @throws Exception
	 */
	public void invalidateDescricaoOpcao(BigDecimal nuCampo, String chave, String locale) throws Exception {
		locale = locale.toUpperCase();
		// The locale is upper-cased so it matches the keys written by getDescricaoOpcoes.
		ConcurrentHashMap<BigDecimal, ConcurrentHashMap<String, String>> cacheCampo = cacheOpcoes.get(locale);
		if (cacheCampo != null) {
			ConcurrentHashMap<String, String> cache = cacheCampo.get(nuCampo);
			if (cache != null) {
				// Removing one VALOR leaves the field's map cached. getDescricaoOpcao then returns
				// the caller's descricao for that VALOR instead of reloading it, until
				// invalidateDescricaoOpcoes drops the whole map. No default-locale check is
				// needed, since nothing is cached under PT_BR.
				cache.remove(chave);
			}
		}
	}

	/**
	 * M&eacute;todo principal obtem descri&ccedil;&atilde;o de uma op&ccedil;&atilde;o de um campo a partir do locale
	 * informado
	 *
	 * @param c
	 *            Connection do banco de dados
	 * @param nuCampo
	 *            N&uacute;mero do TDDCAM do campo (opcional)
	 * @param chave
	 *            VALOR para identificação da opçao
	 * @param nomeTab
	 *            Nome da tabela a qual o campo pertence
	 * @param nomeCampo
	 *            Nome do campo (atributo)
	 * @param locale
	 *            Locale a ser pesquisado
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original do campo (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoOpcao(Connection c, BigDecimal nuCampo, String chave, String nomeTab, String nomeCampo, String locale, String descricao)
			throws Exception {
		ConcurrentHashMap<String, String> cache = getDescricaoOpcoes(c, nuCampo, nomeTab, nomeCampo, locale);
		if (cache == null) {
			return descricao;
		}
		String result = cache.get(chave);
		if (result == null) {
			return descricao;
		}
		return result;
	}

	/**
	 * Obtem descri&ccedil;&atilde;o i18n para o locale atual de um campo. A performance dessa opera&ccedil;&atilde;o &eacute;
	 * inferior &agrave; opera&ccedil;&atilde;o de <code>getDescricaoOpcao(Connection, BigDecimal, String, String)</code> e deve ser
	 * evitada. Prefira utilizar <code>getDescricaoOpcao(Connection, BigDecimal, String, String, String)</code>
	 *
	 * @param c
	 *            Connection
	 * @param nuCampo
	 *            N&uacute;mero do campo (TDDCAM.NUCAMPO) para optimiza&ccedil;&atilde;o
	 * @param chave
	 *            Chave para identifica&ccedil;&atilde;o da op&ccedil;&atilde;o
	 * @param nomeTab
	 *            Nome da Tabela (Inst&acirc;ncia)
	 * @param nomeCampo
	 *            Nome do campo (atributo)
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original da tabela caso no haja i18n
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoOpcao(Connection c, BigDecimal nuCampo, String chave, String nomeTab, String nomeCampo, String descricao) throws Exception {
		return getDescricaoOpcao(c, nuCampo, chave, nomeTab, nomeCampo, getLocaleAtual(), descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <b>locale informado</b> de uma operção (será necessário fazer consulta ao banco)
	 *
	 * @param jdbc
	 *            JdbcWrapper
	 * @param nuCampo
	 *            N&uacute;mero do campo (TDDCAM.NUCAMPO) pra optimiza&ccedil;&atilde;o
	 * @param chave
	 *            Chave para identifica&ccedil;&atilde;o da op&ccedil;&atilde;o
	 * @param nomeTab
	 *            Nome da tabela (inst&acirc;ncia)
	 * @param nomeCampo
	 *            Nome do campo (atributo)
	 * @param locale
	 *            Locale a ser obtido
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original da tabela (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoOpcao(JdbcWrapper jdbc, BigDecimal nuCampo, String chave, String nomeTab, String nomeCampo, String locale, String descricao)
			throws Exception {
		return getDescricaoOpcao(jdbc.getConnection(), nuCampo, chave, nomeTab, nomeCampo, locale, descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <b>locale atual</b> de uma operção (será necessário fazer consulta ao banco)
	 *
	 * @param jdbc
	 *            JdbcWrapper
	 * @param nuCampo
	 *            N&uacute;mero do campo (TDDCAM.NUCAMPO) pra optimiza&ccedil;&atilde;o
	 * @param chave
	 *            Chave para identifica&ccedil;&atilde;o da op&ccedil;&atilde;o
	 * @param nomeTab
	 *            Nome da tabela (inst&acirc;ncia)
	 * @param nomeCampo
	 *            Nome do campo (atributo)
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original da tabela (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoOpcao(JdbcWrapper jdbc, BigDecimal nuCampo, String chave, String nomeTab, String nomeCampo, String descricao) throws Exception {
		return getDescricaoOpcao(jdbc.getConnection(), nuCampo, chave, nomeTab, nomeCampo, getLocaleAtual(), descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <b>locale informado</b> para uma operção (será necessário fazer consulta ao banco)
	 *
	 * @param c
	 *            Connection
	 * @param nuCampo
	 *            N&uacute;mero do campo (TDDCAM.NUCAMPO) pra optimiza&ccedil;&atilde;o
	 * @param chave
	 *            Chave para identifica&ccedil;&atilde;o da op&ccedil;&atilde;o
	 * @param locale
	 *            Locale a ser obtido
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original da tabela (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoOpcao(Connection c, BigDecimal nuCampo, String chave, String locale, String descricao) throws Exception {
		return getDescricaoOpcao(c, nuCampo, chave, null, null, locale, descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <b>locale atual</b> para uma operção (será necessário fazer consulta ao banco)
	 *
	 * @param c
	 *            Connection
	 * @param nuCampo
	 *            N&uacute;mero do campo (TDDCAM.NUCAMPO) pra optimiza&ccedil;&atilde;o
	 * @param chave
	 *            Chave para identifica&ccedil;&atilde;o da op&ccedil;&atilde;o
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original da tabela (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoOpcao(Connection c, BigDecimal nuCampo, String chave, String descricao) throws Exception {
		return getDescricaoOpcao(c, nuCampo, chave, null, null, getLocaleAtual(), descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <b>locale informado</b> de uma operção (será necessário fazer consulta ao banco)
	 *
	 * @param jdbc
	 *            JdbcWrapper
	 * @param nuCampo
	 *            N&uacute;mero do campo (TDDCAM.NUCAMPO) pra optimiza&ccedil;&atilde;o
	 * @param chave
	 *            Chave para identifica&ccedil;&atilde;o da op&ccedil;&atilde;o
	 * @param locale
	 *            Locale a ser obtido
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original da tabela (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoOpcao(JdbcWrapper jdbc, BigDecimal nuCampo, String chave, String locale, String descricao) throws Exception {
		return getDescricaoOpcao(jdbc.getConnection(), nuCampo, chave, null, null, locale, descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <b>locale atual</b> para uma operção (será necessário fazer consulta ao banco)
	 *
	 * @param jdbc
	 *            JdbcWrapper
	 * @param nuCampo
	 *            N&uacute;mero do campo (TDDCAM.NUCAMPO) pra optimiza&ccedil;&atilde;o
	 * @param chave
	 *            Chave para identifica&ccedil;&atilde;o da op&ccedil;&atilde;o
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original da tabela (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoOpcao(JdbcWrapper jdbc, BigDecimal nuCampo, String chave, String descricao) throws Exception {
		return getDescricaoOpcao(jdbc.getConnection(), nuCampo, chave, null, null, getLocaleAtual(), descricao);
	}

	// ########################################
	// NOMES DE INSTANCIAS
	// ########################################

	/**
	 * Inavalida a descri&ccedil;&atilde;o de uma instancia no cache (ser&aacute; carregada do banco na
	 * pr&oacute;xima necessidade)
	 *
	 * @param nuInstancia
	 *            Número do TDDCAM do instancia
	 * @param locale
	 *            Locale atual
	 * @throws Exception
	 */
	public void invalidateDescricaoInstancia(BigDecimal nuInstancia, String locale) throws Exception {
		locale = locale.toUpperCase();
		if (DEFAULT_LOCALE_UC.equals(locale)) {
			return; // não cacheia o default
		}
		ConcurrentHashMap<BigDecimal, String> cache = cacheInstancias.get(locale);
		if (cache != null) {
			cache.remove(nuInstancia);
		}
	}

	/**
	 * Inavalida a descri&ccedil;&atilde;o de uma instancia para o locale atual do contexto no cache (ser&aacute; carregada do
	 * banco na
	 * pr&oacute;xima necessidade)
	 *
	 * @param nuInstancia
	 *            N&uacute;mero do TDDCAM do instancia
	 * @throws Exception
	 */
	public void invalidateDescricaoInstancia(BigDecimal nuInstancia) throws Exception {
		invalidateDescricaoInstancia(nuInstancia, getLocaleAtual());
	}

	/**
	 * M&eacute;todo principal obtem descri&ccedil;&atilde;o de uma instancia a partir do locale passado
	 *
	 * @param c
	 *            Connection do banco de dados
	 * @param nuInstancia
	 *            O número do TDDINS da tabela
	 * @param nomeInstancia
	 *            Nome do instancia (atributo)
	 * @param locale
	 *            Locale a ser pesquisado
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original do instancia (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoInstancia(Connection c, BigDecimal nuInstancia, String nomeInstancia, String locale, String descricao) throws Exception {
		PreparedStatement query = null;
		try {
			if (!isI18NEnabledOnSession()) {
				return descricao;
			}

			locale = locale.toUpperCase();
			if (DEFAULT_LOCALE_UC.equals(locale)) {
				return descricao; // não cacheia o default
			}

			ConcurrentHashMap<BigDecimal, String> cache = cacheInstancias.get(locale);
			if (cache == null) {
				ConcurrentHashMap<BigDecimal, String> newCache = new ConcurrentHashMap<BigDecimal, String>(500);
				cache = cacheInstancias.putIfAbsent(locale, newCache);
				if (cache == null) {
					cache = newCache;
				}
			}
			// The entry is cached by nuInstancia but loaded by nomeInstancia, so a given
			// nuInstancia must always be paired with the same nomeInstancia. nuInstancia must be
			// non-null because ConcurrentHashMap rejects null keys.
			String result = cache.get(nuInstancia);

			if (result == nullValue) {
				return descricao;
			} else if (result != null) {
				return result;
			}

			query = c.prepareStatement("SELECT TEXTO FROM TDDINSI18N WHERE NOMEINSTANCIA=? AND LOCALE=?", ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			query.setString(1, nomeInstancia);
			query.setString(2, locale);
			ResultSet rset = query.executeQuery();
			if (rset.next()) {
				result = rset.getString("TEXTO");
				cache.putIfAbsent(nuInstancia, result);
			} else {
				result = descricao;
				cache.putIfAbsent(nuInstancia, nullValue);
			}
			return result;
		} finally {
			if (query != null) {
				query.close();
			}
		}
	}

	/**
	 * Obtem descri&ccedil;&atilde;o i18n para o locale atual de uma instancia
	 *
	 * @param c
	 *            Connection
	 * @param nuInstancia
	 *            N&uacute;mero da tabela
	 * @param nomeInstancia
	 *            Nome da instancia
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original da instancia caso no haja i18n
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoInstancia(Connection c, BigDecimal nuInstancia, String nomeInstancia, String descricao) throws Exception {
		return getDescricaoInstancia(c, nuInstancia, nomeInstancia, getLocaleAtual(), descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <b>locale informado</b> de uma instancia
	 *
	 * @param jdbc
	 *            JdbcWrapper
	 * @param nuInstancia
	 *            N&uacute;mero da tabela
	 * @param nomeInstancia
	 *            Nome da tabela
	 * @param locale
	 *            Locale atual
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original da tabela (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoInstancia(JdbcWrapper jdbc, BigDecimal nuInstancia, String nomeInstancia, String locale, String descricao) throws Exception {
		return getDescricaoInstancia(jdbc.getConnection(), nuInstancia, nomeInstancia, locale, descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <b>locale atual</b> de uma instancia
	 *
	 * @param jdbc
	 *            JdbcWrapper
	 * @param nuInstancia
	 *            N&uacute;mero da tabela
	 * @param nomeInstancia
	 *            Nome da tabela
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original da tabela (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoInstancia(JdbcWrapper jdbc, BigDecimal nuInstancia, String nomeInstancia, String descricao) throws Exception {
		return getDescricaoInstancia(jdbc.getConnection(), nuInstancia, nomeInstancia, getLocaleAtual(), descricao);
	}

	// ########################################
	// AÇÕES DO MENU
	// ########################################

	/**
	 * Inavalida a descri&ccedil;&atilde;o de um menu no cache (ser&aacute; carregada do banco na
	 * pr&oacute;xima necessidade)
	 *
	 * @param nuControle
	 *            NUCONTROLE do menu
	 * @param locale
	 *            Locale atual
	 * @throws Exception
	 */
	public void invalidateDescricaoMenu(BigDecimal nuControle, String locale) throws Exception {
		locale = locale.toUpperCase();
		if (DEFAULT_LOCALE_UC.equals(locale)) {
			return; // não cacheia o default
		}
		ConcurrentHashMap<BigDecimal, String> cache = cacheMenu.get(locale);
		if (cache != null) {
			cache.remove(nuControle);
		}
	}

	/**
	 * Inavalida a descri&ccedil;&atilde;o de um menu para o locale atual do contexto no cache (ser&aacute; carregada
	 * do banco na
	 * pr&oacute;xima necessidade)
	 *
	 * @param nuControle
	 *            NUCONTROLE do menu
	 * @throws Exception
	 */
	public void invalidateDescricaoMenu(BigDecimal nuControle) throws Exception {
		invalidateDescricaoMenu(nuControle, getLocaleAtual());
	}

	private Object preloadMenuLock = new Object();

	private boolean preloadMenu = false;

	/**
	 * Pr&eacute;-carrega as descri&ccedil;&otilde;es dos menus para o locale
	 *
	 * @param c
	 * @param cache
	 * @param locale
	 * @throws Exception
	 */
	private void preloadDescricaoMenu(Connection c, ConcurrentHashMap<BigDecimal, String> cache, String locale) throws Exception {
		PreparedStatement query = null;
		synchronized (preloadMenuLock) {
			// preloadMenu is one flag for the whole manager, not one per locale. Once any locale
			// has been preloaded, maps created later for other locales start empty and fill one
			// entry at a time through the single-row query in getDescricaoMenu. clearAllCaches
			// resets the flag.
			if (!preloadMenu) {
				try {
					StringBuilder sql = new StringBuilder();
					sql.append("SELECT I.TEXTO, C.NUCONTROLE ");
					sql.append("FROM TRDCONI18N I ");
					sql.append(" INNER JOIN TRDCON C ON I.NOMECONTROLE = C.NOME ");
					sql.append("WHERE I.LOCALE = ?");
					query = c.prepareStatement(sql.toString(), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

					query.setString(1, locale);
					ResultSet rset = query.executeQuery();
					while (rset.next()) {
						String result = rset.getString("TEXTO");
						BigDecimal nuControle = rset.getBigDecimal("NUCONTROLE");
						// putIfAbsent keeps an entry already stored by a concurrent single-row
						// lookup. If a NUCONTROLE repeats across rows, the first TEXTO wins.
						cache.putIfAbsent(nuControle, result);
					}
					preloadMenu = true;
				} finally {
					if (query != null) {
						query.close();
					}
				}
			}
		}
	}

	/**
	 * M&eacute;todo principal obtem descri&ccedil;&atilde;o de um menu a partir do locale informado
	 *
	 * @param c
	 *            Connection do banco de dados
	 * @param nuControle
	 *            O número do TRDCON do menu
	 * @param nomeControle
	 *            Nome do menu
	 * @param locale
	 *            Locale a ser pesquisado
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original do menu (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoMenu(Connection c, BigDecimal nuControle, String nomeControle, String locale, String descricao) throws Exception {
		PreparedStatement query = null;
		try {
			if (!isI18NEnabledOnSession()) {
				return descricao;
			}

			locale = locale.toUpperCase();
			// The default locale returns before any map is created, so the menu preload never runs
			// for PT_BR.
			if (DEFAULT_LOCALE_UC.equals(locale)) {
				return descricao; // não cacheia o default
			}

			ConcurrentHashMap<BigDecimal, String> cache = cacheMenu.get(locale);
			if (cache == null) {
				ConcurrentHashMap<BigDecimal, String> newCache = new ConcurrentHashMap<BigDecimal, String>(500);
				cache = cacheMenu.putIfAbsent(locale, newCache);
				if (cache == null) {
					cache = newCache;
					// Only the thread whose map won putIfAbsent runs the preload. Other threads
					// may read the map while it is still filling, and they fall through to the
					// single-row query for entries not loaded yet.
					preloadDescricaoMenu(c, cache, locale);
				}
			}
			// nuControle is the cache key, but the miss is loaded by nomeControle. Each nuControle
			// must therefore always come with the same nomeControle, or one menu's text is cached
			// under another's number. A null nuControle makes ConcurrentHashMap.get throw
			// NullPointerException.
			String result = cache.get(nuControle);

			if (nullValue.equals(result)) {
				return descricao;
			} else if (result != null) {
				return result;
			}

			query = c.prepareStatement("SELECT TEXTO FROM TRDCONI18N WHERE NOMECONTROLE=? AND LOCALE=?", ResultSet.TYPE_FORWARD_ONLY,
					ResultSet.CONCUR_READ_ONLY);

			query.setString(1, nomeControle);
			query.setString(2, locale);
			ResultSet rset = query.executeQuery();
			if (rset.next()) {
				result = rset.getString("TEXTO");
				cache.putIfAbsent(nuControle, result);
			} else {
				result = descricao;
				cache.putIfAbsent(nuControle, nullValue);
			}
			return result;
		} finally {
			if (query != null) {
				query.close();
			}
		}
	}

	/**
	 * Obtem descri&ccedil;&atilde;o i18n para o locale atual de um menu
	 *
	 * @param c
	 *            Connection
	 * @param nuControle
	 *            O número do TRDCON do menu
	 * @param nomeControle
	 *            Nome do menu
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original do menu caso no haja i18n
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoMenu(Connection c, BigDecimal nuControle, String nomeControle, String descricao) throws Exception {
		return getDescricaoMenu(c, nuControle, nomeControle, getLocaleAtual(), descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <b>locale informado</b> para um menu
	 *
	 * @param jdbc
	 *            JdbcWrapper
	 * @param nuControle
	 *            O número do TRDCON do menu
	 * @param nomeControle
	 *            Nome do menu
	 * @param locale
	 *            Locale atual
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original do menu (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoMenu(JdbcWrapper jdbc, BigDecimal nuControle, String nomeControle, String locale, String descricao) throws Exception {
		return getDescricaoMenu(jdbc.getConnection(), nuControle, nomeControle, locale, descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <b>locale atual</b> de um menu
	 *
	 * @param jdbc
	 *            JdbcWrapper
	 * @param nuControle
	 *            O número do TRDCON do menu
	 * @param nomeControle
	 *            Nome do menu
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original do menu (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricaoMenu(JdbcWrapper jdbc, BigDecimal nuControle, String nomeControle, String descricao) throws Exception {
		return getDescricaoMenu(jdbc.getConnection(), nuControle, nomeControle, getLocaleAtual(), descricao);
	}

	// ########################################
	// OUTROS (tabela TDDI18N)
	// ########################################

	/**
	 * Inavalida a descri&ccedil;&atilde;o de um item no cache com a chave informada no locale informado (ser&aacute;
	 * carregada
	 * do banco) na próxima necessidade)
	 *
	 * @param chave
	 *            Chave utilizada para o recurso.
	 * @param locale
	 *            Locale atual
	 * @throws Exception
	 */
	public void invalidateDescricao(String chave, String locale) throws Exception {
		locale = locale.toUpperCase();
		if (DEFAULT_LOCALE_UC.equals(locale)) {
			return; // não cacheia o default
		}
		ConcurrentHashMap<String, String> cache = cacheOutros.get(locale);
		if (cache != null) {
			cache.remove(chave);
		}
	}

	/**
	 * Inavalida a descri&ccedil;&atilde;o de um item no cache com a chave informada no locale atual do contexto (ser&aacute;
	 * carregada
	 * do banco na pr&ccedil;xima necessidade)
	 *
	 * @param chave
	 *            Chave utilizada para o recurso.
	 * @throws Exception
	 */
	public void invalidateDescricao(String chave) throws Exception {
		invalidateDescricao(chave, getLocaleAtual());
	}

	/**
	 * Verifica se a string recebida corresponde a uma string de recurso e a converte para um objeto Resource contendo a
	 * chave do recurso e o valor padrao a ser utilizado caso o locale i18n atual nao possua definicao.
	 *
	 * @param value
	 *            Expressao do recurso.
	 * @return Se a string de entrada for uma expressao valida de um recurso, retorna o objeto referente ao recurso. Se
	 *         nao, retorna null.
	 */
	public static ResourceI18n parseResString(String value) {
		// Returns null when value is not a resource expression.
		return ResourceI18n.parse(value);
	}

	/**
	 * M&eacute;todo principal obtem descri&ccedil;&atilde;o de um item para a chave informada usando o locale informado
	 *
	 * @param c
	 *            Connection do banco de dados
	 * @param chave
	 *            Chave para o item.
	 * @param locale
	 *            Locale a ser pesquisado
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original do item (caso n&atilde;o haja i18n)
	 * @return Descri&ccedil;&atilde;o i18n para a chave usando o locale informado
	 * @throws Exception
	 */
	public String getDescricao(Connection c, String chave, String locale, String descricao) throws Exception {
		PreparedStatement query = null;
		try {
			if (!isI18NEnabledOnSession()) {
				return descricao;
			}

			locale = locale.toUpperCase();
			// Unlike the other lookups, this one has no default-locale shortcut. PT_BR texts are
			// read from TDDI18N and cached like any other locale, and getDescricao(JdbcWrapper,
			// ResourceI18n) relies on this for its fallback.
			ConcurrentHashMap<String, String> cache = cacheOutros.get(locale);
			if (cache == null) {
				ConcurrentHashMap<String, String> newCache = new ConcurrentHashMap<String, String>(500);
				cache = cacheOutros.putIfAbsent(locale, newCache);
				if (cache == null) {
					cache = newCache;
				}
			}
			String result = cache.get(chave);

			if (result == nullValue) {
				return descricao;
			} else if (result != null) {
				return result;
			}

			query = c.prepareStatement("SELECT TEXTO FROM TDDI18N WHERE CHAVE=? AND LOCALE=?", ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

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
			return result;
		} finally {
			if (query != null) {
				query.close();
			}
		}
	}

	/**
	 * Obtem descri&ccedil;&atilde;o i18n de um item para a chave informada pro locale atual
	 *
	 * @param c
	 *            Connection
	 * @param chave
	 *            Chave do item.
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original do item (caso no haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricao(Connection c, String chave, String descricao) throws Exception {
		return getDescricao(c, chave, getLocaleAtual(), descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <b>locale informado</b> para um item
	 *
	 * @param jdbc
	 *            JdbcWrapper
	 * @param chave
	 *            Chave utilizada para o recurso.
	 * @param locale
	 *            Locale atual
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original do item (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricao(JdbcWrapper jdbc, String chave, String locale, String descricao) throws Exception {
		jdbc.openSession();
		return getDescricao(jdbc.getConnection(), chave, locale, descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <b>locale atual</b> para um item.
	 *
	 * @param jdbc
	 *            JdbcWrapper
	 * @param chave
	 *            Chave utilizada para o recurso.
	 * @param descricao
	 *            Descri&ccedil;&atilde;o original do menu (caso n&atilde;o haja i18n)
	 * @return
	 * @throws Exception
	 */
	public String getDescricao(JdbcWrapper jdbc, String chave, String descricao) throws Exception {
		jdbc.openSession();
		return getDescricao(jdbc.getConnection(), chave, getLocaleAtual(), descricao);
	}

	/**
	 * Obt&eacute;m descri&ccedil;&atilde;o i18n para o <b>locale atual</b> para um item, utilzando a chave concidaddcom
	 * o nome
	 * informado no objeto {@link ResourceI18n}. Caso n&atilde;o encontre descri&ccedil;&atilde;o para o locale atual,
	 * verifica se encontra descri&ccedil;&atilde;o para o locale padr&atilde;o (pt_BR), caso negativo retorna o valor padr&atilde;o definido no
	 * objeto {@link ResourceI18n}.
	 *
	 * @param jdbc
	 *            JdbcWrapper
	 * @param resource
	 *            Objeto utilizado para descrever o recurso a ser buscado.
	 * @return
	 * @throws Exception
	 */
	public String getDescricao(JdbcWrapper jdbc, ResourceI18n resource) throws Exception {
		jdbc.openSession();
		String descricao = getDescricao(jdbc.getConnection(), resource.resourceKey, getLocaleAtual(), resource.defaultValue);
		// getDescricao returns descricao on a miss, so null here means there is no row for the
		// current locale and the resource has no defaultValue. Example: "@res:k" in en_US with no
		// row gives null, then the PT_BR row is tried, and if that is missing too the result is
		// "i18n: k". The locale comparison is case-sensitive against the value from
		// getLocaleAtual.
		if (descricao == null && !DEFAULT_LOCALE.equals(getLocaleAtual())) {
			descricao = getDescricao(jdbc.getConnection(), resource.resourceKey, DEFAULT_LOCALE, "i18n: " + resource.resourceKey);
		}
		// When the current locale is already pt_BR the fallback is skipped, so null is returned
		// for a key with no row and no defaultValue.
		return descricao;
	}

	/**
	 * Obt&eacute;m o Locale atual a partir da sessionInfo
	 *
	 * @return
	 */
	public String getLocaleAtual() {
		String result = null;
		// With no current AuthenticationInfo the result is pt_BR. The locale is returned as
		// stored; the lookups upper-case it themselves.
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
	 * Remove todos os caches
	 */
	public void clearAllCaches() {
		cacheCampos.clear();
		cacheInstancias.clear();
		cacheMenu.clear();
		cacheOpcoes.clear();
		cacheOutros.clear();
		cacheTabelas.clear();
		// Resetting the flag makes the next newly created menu map, for any locale, run the bulk
		// preload again.
		preloadMenu = false;
	}

	/**
	 * Classe utilitaria para representar expressoes de recurso I18N.
	 * 
	 */
	public static class ResourceI18n {
		private static final Pattern PATTERN_RESOURCE_STRING = Pattern.compile("^@res:(.*?)(?:\\:\\:(.*?)?)?$");

		String resourceKey;
		String defaultValue;

		public String getResourceKey() {
			return resourceKey;
		}

		public void setResourceKey(String resourceKey) {
			this.resourceKey = resourceKey;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public void setDefaultValue(String defaultValue) {
			this.defaultValue = defaultValue;
		}

		public static ResourceI18n parse(String value) {
			ResourceI18n instance = null;
			// value must be non-null, because Pattern.matcher throws NullPointerException on null.
			// A string that does not match as a whole yields null, not an exception.
			Matcher matcher = PATTERN_RESOURCE_STRING.matcher(value);
			if (matcher.matches()) {
				instance = new ResourceI18n();
				instance.setResourceKey(matcher.group(1));
				instance.setDefaultValue(matcher.group(2));
			}
			return instance;
		}
	}

}
