/*
 * Finds the price table (CODTAB) that applies to an operation type by querying TGFPPT, narrowed by
 * item kind, company and project. Callers pass codTipOper to the constructor, optionally set
 * codEmp, codProj and tipo, then call getTabelaPrecoPelaTop, which runs one ranked query per call
 * and keeps the best row. topTemTabelaDePreco is a separate existence check that first tests the
 * parameter usa.precificacao.pela.top. getTabelasPrecoPorTipo reuses one instance, changing tipo
 * between calls, to fetch the service, product and catch-all 'A' tables in turn.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class PrecificadorTopHelper
{
	private BigDecimal codTipOper;
	private BigDecimal codEmp;
	/**
	 * When null, the TIPO parameter is bound as null, so under SQL null comparison only rows whose
	 * TIPO is 'A' pass the filter.
	 */
	private Tipo tipo;
	private BigDecimal codProj;
	
	public PrecificadorTopHelper(BigDecimal codTipOper)
	{
		this.codTipOper = codTipOper;
	}
	
	public BigDecimal getCodTipOper()
	{
		return codTipOper;
	}
	public void setCodTipOper(BigDecimal codTipOper)
	{
		this.codTipOper = codTipOper;
	}
	public BigDecimal getCodEmp()
	{
		return codEmp;
	}
	public void setCodEmp(BigDecimal codEmp)
	{
		this.codEmp = codEmp;
	}
	public Tipo getTipo()
	{
		return tipo;
	}
	public void setTipo(Tipo tipo)
	{
		this.tipo = tipo;
	}
	public BigDecimal getCodProj()
	{
		return codProj;
	}
	public void setCodProj(BigDecimal codProj)
	{
		this.codProj = codProj;
	}
	
	/**
	 * Returns the CODTAB of the first row in the ranked query, or null when no row matches. Only
	 * codTipOper is required; codEmp, codProj and tipo only narrow or rank the rows.
	 */
	public BigDecimal getTabelaPrecoPelaTop() throws Exception
	{
		if (codTipOper == null)
		{
			// A missing TOP is registered through SKError with its error code before the exception
			// is thrown.
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E03394", new IllegalArgumentException(" [Precificação pela TOP] Informe o código da TOP!"));
		}
		BigDecimal codTab = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try
		{
			// The session and JDBC wrapper opened here are both released in the finally block,
			// even if the query throws.
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT ");
			sql.appendSql("   CODTAB ,");
			// Each CASE column scores 0 for an exact match and 1 for a wildcard row ('A' type or
			// null company/project), so the ORDER BY below ranks specific rows first.
			sql.appendSql("   (CASE WHEN TIPO = :TIPO THEN 0 ELSE 1 END) AS TIPO,");
			sql.appendSql("   (CASE WHEN CODEMP = :CODEMP THEN 0 ELSE 1 END) AS CODEMP,");
			sql.appendSql("   (CASE WHEN CODPROJ = :CODPROJ THEN 0 ELSE 1 END) AS CODPROJ");
			sql.appendSql(" FROM  ");
			sql.appendSql("   TGFPPT ");
			sql.appendSql(" WHERE ");
			sql.appendSql("   CODTIPOPER =  :CODTIPOPER ");
			sql.appendSql("   AND (TIPO = 'A' OR TIPO = :TIPO) ");
			sql.appendSql("   AND (CODPROJ IS NULL OR CODPROJ = :CODPROJ) ");
			sql.appendSql("   AND (CODEMP IS NULL OR CODEMP = :CODEMP) ");
			// The sort goes by type score, then company, then project. Example: for PRODUTO and
			// company 1, a row (TIPO 'P', CODEMP null) scores (0,1) and beats a row (TIPO 'A',
			// CODEMP 1) scoring (1,0), so type match outweighs company match.
			sql.appendSql("   ORDER BY 2,3,4 ");
			sql.setNamedParameter("CODTIPOPER", codTipOper);
			if (tipo == null)
			{
				sql.setNamedParameter("TIPO", null);
			} else
			{
				sql.setNamedParameter("TIPO", tipo.getValue());
			}
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODPROJ", codProj);
			ResultSet rs = sql.executeQuery();
			// Only the first, best-ranked row is read; any other matching rows are ignored.
			if (rs.next())
			{
				codTab = rs.getBigDecimal("CODTAB");
			}
			rs.close();
		}
		finally
		{
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
		return codTab;
	}

	public enum Tipo {
		  SERVICO("S"), PRODUTO("P");
		  
		  private String value;
			
		  Tipo(String value)
		  {
			  this.value = value;
		  }

		  public boolean equals(String value)
		  {
			  return this.value.equals(value);
		  }
		  
		  public String getValue()
		  {
			  return value;
		  }
	}
	
	/**
	 * Returns false without querying when usa.precificacao.pela.top is off; otherwise true if
	 * TGFPPT has any row for the TOP. Unlike getTabelaPrecoPelaTop it opens no JapeSession.
	 */
	public static boolean topTemTabelaDePreco(BigDecimal codTipOper) throws Exception
	{
		JdbcWrapper jdbc = null;
		boolean result = false;
		try
		{
			
			//se a parametrização de usar a precificação pela TOP não esta ativa não precisa continuar verificando
			if (!MGECoreParameter.getParameterAsBoolean("usa.precificacao.pela.top")) return result;
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) FROM TGFPPT WHERE CODTIPOPER = :CODTIPOPER");
			sql.setNamedParameter("CODTIPOPER", codTipOper);
			ResultSet rset = sql.executeQuery();
			// COUNT(1) yields one row, so the result is true exactly when that count is above
			// zero.
			result = (rset.next()) && (rset.getInt(1) > 0);
			rset.close();
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
		return result;
	}
	
	/**
	 * The map always has the keys "S", "P" and "A", and a value is null when no table matched for
	 * that kind. Each put runs a separate query.
	 */
	public static Map<String, BigDecimal> getTabelasPrecoPorTipo(BigDecimal codTipOper, BigDecimal codEmp, BigDecimal codProj) throws Exception
	{
		PrecificadorTopHelper ppt = new PrecificadorTopHelper(codTipOper);
		ppt.setCodEmp(codEmp);
		ppt.setCodProj(codProj);
		
		Map<String, BigDecimal> tabelas = new HashMap<String, BigDecimal>();
		
		//Para Serviço...
		ppt.setTipo(Tipo.SERVICO);
		tabelas.put(Tipo.SERVICO.getValue(), ppt.getTabelaPrecoPelaTop()); 

		//Para Produto...
		ppt.setTipo(Tipo.PRODUTO);
		tabelas.put(Tipo.PRODUTO.getValue(), ppt.getTabelaPrecoPelaTop());
		
		//Para tabela 'A' que engloba qualquer tipo (Serviço e/ou Produto)...
		ppt.setTipo(null);
		// With tipo null, only rows typed 'A' can qualify, so this entry is the catch-all table
		// alone.
		tabelas.put("A", ppt.getTabelaPrecoPelaTop());
		
		return tabelas;
	}
}
