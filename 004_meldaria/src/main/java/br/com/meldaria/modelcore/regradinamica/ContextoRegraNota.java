/*
 * Holds what a business-rule script sees for one note item. The constructor takes the note number,
 * sequence, logged-in user and a JDBC wrapper, and the script sets the results mensagem, sucesso
 * and codUsuLib, which getters expose; sucesso starts as true.
 */
package br.com.meldaria.modelcore.regradinamica;

import br.com.meldaria.extensions.actionbutton.QueryExecutor;
import br.com.meldaria.extensions.regrasnegocio.ContextoRegra;
import br.com.meldaria.extensionsdefaults.CommonScriptContext;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.EasySQL;
import br.com.meldaria.modelcore.actionbutton.ServerSideAction;

import java.math.BigDecimal;

public class ContextoRegraNota extends CommonScriptContext implements ContextoRegra
{
	private BigDecimal nuNota;
	private BigDecimal sequencia;
	private JdbcWrapper jdbc;
	private String mensagem;
	private BigDecimal codUsu;
	private BigDecimal codUsuLib;
	private boolean sucesso = true;

	public ContextoRegraNota(BigDecimal nuNota, BigDecimal sequencia, BigDecimal codUsu, JdbcWrapper jdbc)
	{
		this.nuNota = nuNota;
		this.sequencia = sequencia;
		this.codUsu = codUsu;
		this.jdbc = jdbc;
	}

	public void setCodUsuLib(Number codUsuLib)
	{
		// Only the integer part is kept, so 12.7 becomes 12, and a null argument throws
		// NullPointerException.
		this.codUsuLib = BigDecimal.valueOf(codUsuLib.longValue());
	}


	public void setMensagem(String mensagem)
	{
		this.mensagem = mensagem;
	}

	
	public void setSucesso(boolean sucesso)
	{
		this.sucesso = sucesso;
	}

	
	public BigDecimal getNunota()
	{
		return nuNota;
	}

	
	public BigDecimal getSequencia()
	{
		return sequencia;
	}

	
	public BigDecimal getUsuarioLogado()
	{
		return codUsu;
	}


	@Override
	public JdbcWrapper getJdbcWrapper()
	{
		return this.jdbc;
	}


	@Override
	public QueryExecutor getQuery()
	{
		// Each call builds a new EasySQL over the shared wrapper, so executors from separate calls
		// share no query state.
		EasySQL sql = new EasySQL(this.jdbc);
		sql.setMaxRows(0);
		return new ServerSideAction.QueryExecutorImpl(sql);
	}


	public String getMensagem()
	{
		return mensagem;
	}

	
	public BigDecimal getCodUsuLib()
	{
		return codUsuLib;
	}

	
	public boolean isSucesso()
	{
		return sucesso;
	}
	
}
