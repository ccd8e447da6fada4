/*
 * Reads product stock for note items through one instance per Jape session, stored as a session
 * property. The instance keeps one JDBC wrapper and builds a reusable NativeSql per stock-mode key
 * on first use, from SQL resources loaded relative to ItemNotaCrudListener. A close listener on
 * the session closes the wrapper when the session ends. getEstoque picks a query from the
 * valuation flag and binds company, control, product and, for mode L, location. It returns the
 * ESTOQUE column, or null when no row comes back.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class EstoqueItemNota
{
	private JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	private Map<String, NativeSql> queries = new HashMap();
	
	private EstoqueItemNota()
	{
		// Needs a current JapeSession. Errors while closing the wrapper are swallowed so they do
		// not interrupt session shutdown.
		JapeSession.getCurrentSession().addCloseListener(new Runnable()
		{
			public void run()
			{
				try
				{
					EstoqueItemNota.this.jdbc.closeSession();
				}
				catch (Exception e) {}
			}
		});
	}
	
	public static EstoqueItemNota getInstance()
		throws Exception
	{
		// The key is built from the class name, so every call within one session returns the same
		// instance and reuses its cached queries.
		String sessionKey = "session.instance:" + EstoqueItemNota.class.getName();
		EstoqueItemNota instance = (EstoqueItemNota)JapeSession.getProperty(sessionKey);
		if (instance == null)
		{
			instance = new EstoqueItemNota();
			JapeSession.putProperty(sessionKey, instance);
		}
		return instance;
	}
	
	public BigDecimal getEstoque(String valEst, BigDecimal codProd, String controle, BigDecimal codEmp, BigDecimal codLocal)
		throws Exception
	{
		NativeSql nativeSql = null;
		ResultSet rset = null;
		try
		{
			// This is a substring test against "A-E", so values such as "A" or "E" take query E.
			// Otherwise "S", "L" or the G fallback is chosen. valEst must not be null, because
			// toUpperCase is called on it first.
			if ("A-E".indexOf(valEst.toUpperCase()) > -1) {
				nativeSql = getQuery("E");
			} else if ("S".equalsIgnoreCase(valEst)) {
				nativeSql = getQuery("S");
			} else if ("L".equalsIgnoreCase(valEst))
			{
				nativeSql = getQuery("L");
				nativeSql.setNamedParameter("CODLOCAL", codLocal);
			}
			else
			{
				nativeSql = getQuery("G");
			}
			nativeSql.setNamedParameter("CODEMP", codEmp);
			// An empty or null control is bound as a single space.
			nativeSql.setNamedParameter("CONTROLE", StringUtils.isEmpty(controle) ? " " : controle);
			nativeSql.setNamedParameter("CODPROD", codProd);
			if (MGECoreParameter.getParameterAsBoolean("com.desconsiderar.estoque.doca.wms")) {
				nativeSql.removeSQLComment("SUBESTDOCAWMS");
			}
			if (MGECoreParameter.getParameterAsBoolean("wms.subtrair.wmsbloqueado.do.estoque.disponivel")) {
				nativeSql.removeSQLComment("WMSDESCONESTBLQ");
			}
			rset = nativeSql.executeQuery();
			if (!rset.next()) {
				return null;
			}
			return rset.getBigDecimal("ESTOQUE");
		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
		}
	}
	
	private NativeSql getQuery(String key)
		throws Exception
	{
		NativeSql sql = (NativeSql)this.queries.get(key);
		if (sql == null)
		{
			// Resource names follow queVALEST_<key>.sql, so key L loads queVALEST_L.sql. Each
			// statement is built once, then reused.
			sql = new NativeSql(this.jdbc, ItemNotaCrudListener.class, "queVALEST_" + key +".sql");
			sql.setReuseStatements(true);
			this.queries.put(key, sql);
		}
		return sql;
	}
}
