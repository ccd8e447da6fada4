/*
 * Stores and reads REINF lot records in EVTLOTEREINF through the entity facade and native SQL.
 * merge picks between an update and an insert by first trying a primary-key lookup, and
 * mergeAndReturnNuLote gives the lot a new number from getNextNumeroLote before merging.
 * getListConsultaLote first collects the companies that have lots due for query. It then probes
 * each company in environment 1 and then 2, and returns a package for the first pair that yields
 * rows. recuperaCiclosInterrompidos runs a fixed series of SQL resource scripts, and each script
 * runs only after a counting pass.
 */
package br.com.meldaria.modelcore.reinf.dao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PKNullElementError;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.reinf.PacoteEnvio;
import br.com.meldaria.modelcore.reinf.ReinfService;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.ejb.FinderException;

public class EventoLoteReinfDAO extends DAO
{

	private final int AMBIENTE_PRODUCAO = 1;
	private final int AMBIENTE_TESTE = 2;
	/**
	 * Sets the probe order in getListConsultaLote: environment 1 is always tried before 2 for each
	 * company.
	 */
	private int[] ambientes = new int[]{ AMBIENTE_PRODUCAO, AMBIENTE_TESTE };

	public EventoLoteReinfDAO() throws SQLException, Exception
	{
		super();
	}

	public EventoLoteReinfDAO(EntityFacade dwf, JdbcWrapper jdbc) throws SQLException, Exception
	{
		super(dwf, jdbc);
	}

	/**
	 * Any other exception from the lookup propagates and nothing is written. The VO passed in is
	 * returned unchanged.
	 */
	public EntityVO merge(EntityVO lote) throws Exception
	{
		boolean exists = false;
		try
		{
			// A PKNullElementError (key incomplete) or a FinderException (no row found) leaves
			// exists false, so the record is created instead of saved.
			EntityPrimaryKey key = this.getDwf().getDAOInstance("EvtLoteReinf").getPrimaryKeyFromValueObject((DynamicVO) (DynamicVO) lote);
			this.getDwf().findEntityByPrimaryKeyAsVO("EvtLoteReinf", key);
			exists = true;
		}
		catch (PKNullElementError ignored)
		{
		}
		catch (FinderException ignored)
		{
		}
		if (exists)
		{
			this.getDwf().saveEntity("EvtLoteReinf", lote);
		}
		else
		{
			this.getDwf().createEntity("EvtLoteReinf", lote);
		}
		return lote;
	}

	public EventoLoteReinf merge(EventoLoteReinf lote) throws Exception
	{
		// The domain object is returned as given; values the facade sets on the built VO are not
		// copied back.
		merge(lote.buildEntityVO());
		return lote;
	}

	/**
	 * Returns each company once (DISTINCT) that has queue rows linked to a lot in status 'T' with
	 * a protocol number and DHPREVCONSULTA at or before the given date. The list is empty, never
	 * null, when nothing matches.
	 */
	private List<BigDecimal> getListCodEmp(Date data) throws Exception
	{
		List<BigDecimal> listCodEmp = new ArrayList<BigDecimal>();
		NativeSql queGetEmpresas = null;
		ResultSet rs = null;
		try
		{
			StringBuffer strQuery = new StringBuffer();
			strQuery.append(" SELECT DISTINCT EF.CODEMP ");
			strQuery.append("	FROM EVTLOTEREINF EL ");
			strQuery.append("	INNER JOIN EVTFILAREINF EF ON EF.NULOTE = EL.NULOTE ");
			strQuery.append(" WHERE EL.STATUS = 'T' ");
			strQuery.append("	AND EL.NROPROTLOTE IS NOT NULL ");
			strQuery.append("	AND EL.DHPREVCONSULTA <= :TODAY ");

			queGetEmpresas = new NativeSql(this.getJdbc());
			queGetEmpresas.appendSql(strQuery.toString());
			queGetEmpresas.setNamedParameter("TODAY", new java.sql.Date(data.getTime()));
			rs = queGetEmpresas.executeQuery();

			while(rs.next())
			{
				listCodEmp.add(rs.getBigDecimal("CODEMP"));
			}
		}
		finally
		{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(queGetEmpresas);
		}

		return listCodEmp;
	}

	/**
	 * For example, with companies [10, 20]: company 10 returns no rows in environment 1 or 2, then
	 * company 20 returns 3 rows in environment 1. The result is a package of (20, 1, those 3
	 * lots), and environment 2 of company 20 is never queried.
	 */
	public PacoteEnvio<EventoLoteReinf> getListConsultaLote() throws Exception
	{
		PacoteEnvio<EventoLoteReinf> pacoteEnvio = null;
		BigDecimal codEmpresa = BigDecimal.ZERO;
		Integer tipoAmbiente = Integer.valueOf(0);
		Collection<EventoLoteReinf> lista = new ArrayList<EventoLoteReinf>();

		Timestamp agora = TimeUtils.getNow();
		List<BigDecimal> listCodEmp = this.getListCodEmp(agora);

		NativeSql queGetLote = null;
		ResultSet rset = null;

		try
		{
			queGetLote = new NativeSql(this.getJdbc());
			queGetLote.appendSql(getQueFinderLote().toString());
			// One statement is reused for every company/environment pair; only the three named
			// parameters change between executions.
			queGetLote.setReuseStatements(true);
			// Each execution returns at most 30 lots, so later lots wait for a later call.
			queGetLote.setMaxRows(30);

			if (listCodEmp != null)
			{
				// Stops at the first company/environment pair that has lots to query
				for (BigDecimal codEmp : listCodEmp)
				{
					for (int ambiente : this.ambientes)
					{
						ReinfService.getInstance().printFromDebug(String.format("Buscando Lotes para CONSULTA para empresa [%s] no ambiente [%s]...", new Object[] { codEmp.toString(), Integer.valueOf(ambiente) }));
						queGetLote.setNamedParameter("CODEMP", codEmp);
						queGetLote.setNamedParameter("TPAMB", BigDecimalUtil.valueOf(ambiente));
						queGetLote.setNamedParameter("DHPREVCONSULTA", agora);
						rset = queGetLote.executeQuery();
						while (rset.next())
						{
							lista.add(this.buildEventoLoteReinfFromResultSet(rset));
						}
						// lista only grows, so once a pair adds rows it stays non-empty. The break
						// below then leaves the inner loop, and the check after it leaves the
						// outer loop.
						if (lista.isEmpty())
						{
							ReinfService.getInstance().printFromDebug(String.format("Nenhum evento no ambiente [%s]", new Object[] { Integer.valueOf(ambiente) }));
							continue;
						}
						codEmpresa = codEmp;
						tipoAmbiente = Integer.valueOf(ambiente);
						break;
					}
					if (!lista.isEmpty())
					{
						break;
					}
					ReinfService.getInstance().printFromDebug(String.format("Nenhum evento para empresa [%s]", new Object[] { codEmp.toString() }));
				}

				// When no pair yields rows, the package carries company 0, environment 0 and an
				// empty list rather than null.
				pacoteEnvio = new PacoteEnvio<EventoLoteReinf>(codEmpresa, tipoAmbiente, lista);
			}

		}
		finally
		{
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queGetLote);
		}
		return pacoteEnvio;
	}

	/**
	 * Reads the environment from the queue table EVTFILAREINF, not from the lot row itself.
	 */
	public BigDecimal getTpAmbUrl(BigDecimal nuLote) throws Exception
	{
		return NativeSql.getBigDecimal("TPAMB", "EVTFILAREINF", "NULOTE = ?", new Object[] { nuLote });
	}

	public BigDecimal getVersaoLayout(BigDecimal nuLote) throws Exception
	{
		return NativeSql.getBigDecimal("VERSAOLAYOUT", "EVTFILAREINF", "NULOTE = ?", new Object[] { nuLote });
	}

	/**
	 * The number is fetched before the merge and written into the VO, so a fresh value normally
	 * sends merge down its create path.
	 */
	public BigDecimal mergeAndReturnNuLote(EntityVO lote) throws Exception
	{
		try
		{
			BigDecimal nuLote = this.getNextNumeroLote();
			((DynamicVO) lote).setProperty("NULOTE", nuLote);
			merge(lote);
			return nuLote;
		}
		catch (Exception e)
		{
			throw e;
		}
	}

	/**
	 * EXISTS keeps each lot to one row even when several of the company's queue rows point to it.
	 * Callers must bind CODEMP, TPAMB and DHPREVCONSULTA.
	 */
	private StringBuilder getQueFinderLote()
	{
		StringBuilder query = new StringBuilder();
		query.append(" SELECT * FROM EVTLOTEREINF EL ");
		query.append(" WHERE EL.STATUS = 'T' ");
		query.append("	AND EXISTS (SELECT 1 ");
		query.append("			 	FROM EVTFILAREINF EF ");
		query.append("				WHERE EF.NULOTE = EL.NULOTE ");
		query.append("				AND EF.CODEMP = :CODEMP ) ");
		query.append(" AND EL.NROPROTLOTE IS NOT NULL ");
		query.append(" AND EL.TPAMB = :TPAMB ");
		query.append(" AND EL.DHPREVCONSULTA <= :DHPREVCONSULTA ");
		return query;
	}

	public BigDecimal getNextNumeroLote() throws Exception
	{
		if (this.getJdbc().isOracle())
		{
			// On Oracle the number comes from the sequence, so no row is added to EVTLOTEREINFPK.
			return NativeSql.getBigDecimal("SEQ_EVTLOTEREINF_NULOTE.NEXTVAL", "DUAL", " 1 = 1");
		}
		// Without a sequence, the number comes from inserting into the key table
		NativeSql sql = null;
		try
		{
			sql = new NativeSql(this.getJdbc());
			sql.executeUpdate("INSERT INTO EVTLOTEREINFPK (NROPROTLOTE) VALUES ('S')");
			// The number returned is the highest CODIGO in the table after the insert above.
			return NativeSql.getBigDecimal("MAX(CODIGO)", "EVTLOTEREINFPK", " 1 = 1");
		}
		finally
		{
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * The nine scripts run in this fixed order, and an exception from any script stops the ones
	 * after it.
	 */
	public void recuperaCiclosInterrompidos() throws Exception
	{
		this.executaScriptRecuperacao("sql/recuperaEnviosIniciados_passo1_Reinf.sql");
		this.executaScriptRecuperacao("sql/recuperaEnviosIniciados_passo2_Reinf.sql");
		this.executaScriptRecuperacao("sql/desvinculaEventosDeLotesInvalidos_Reinf.sql");
		this.executaScriptRecuperacao("sql/desvinculaEventosDeLotesErroComunicaoEnvioLote_Reinf.sql");
		this.executaScriptRecuperacao("sql/recuperaConsultasIniciadas_passo1_Reinf.sql");
		this.executaScriptRecuperacao("sql/recuperaConsultasIniciadas_passo2_Reinf.sql");
		this.executaScriptRecuperacao("sql/reativaLotesFinalizados_passo1_Reinf.sql");
		this.executaScriptRecuperacao("sql/reativaLotesFinalizados_passo2_Reinf.sql");
		this.executaScriptRecuperacao("sql/reativaLotesFinalizados_passo3_Reinf.sql");
	}

	// Runs the COUNTER block first; the SCRIPT block only runs when it reports affected rows
	private void executaScriptRecuperacao(String file) throws Exception
	{
		NativeSql sqlScript = null;
		int rowsAffected = 0;
		try
		{
			// The first pass drops the SCRIPT block and uncomments COUNTER. Its update count alone
			// decides whether the file is reloaded for the second pass.
			sqlScript = new NativeSql(this.getJdbc(), ReinfService.class, file);
			sqlScript.removeSQLBlock("SCRIPT");
			sqlScript.removeSQLComment("COUNTER");
			sqlScript.executeUpdate();
			rowsAffected = sqlScript.getLastUpdateCount();
			ReinfService.getInstance().printFromDebug("Script recuperacao REINF '" + file + "': " + rowsAffected + " linhas.");
			if (rowsAffected > 0)
			{
				// The file is reloaded because the first instance had its SCRIPT block removed.
				// Here the counter block is dropped and the SCRIPT part is uncommented instead.
				sqlScript = new NativeSql(this.getJdbc(), ReinfService.class, file);
				sqlScript.removeSQLBlock("COUNTER");
				sqlScript.removeSQLComment("SCRIPT");
				sqlScript.executeUpdate();
			}
		}
		finally
		{
			NativeSql.releaseResources(sqlScript);
		}
	}

	private EventoLoteReinf buildEventoLoteReinfFromResultSet(ResultSet rs) throws Exception
	{
		EventoLoteReinf eventoLoteReinf = new EventoLoteReinf();
		// Column DHINC fills the reception timestamp. XMLENVLOTE and XMLRETLOTE fill the sent and
		// returned XML.
		eventoLoteReinf.setDataHoraRecpcao(rs.getTimestamp("DHINC"));
		eventoLoteReinf.setDhPrevConsulta(rs.getTimestamp("DHPREVCONSULTA"));
		eventoLoteReinf.setMsg(rs.getString("MSG"));
		eventoLoteReinf.setNumeroLote(rs.getBigDecimal("NULOTE"));
		eventoLoteReinf.setStatus(rs.getString("STATUS"));
		eventoLoteReinf.setXmlEvento(rs.getClob("XMLENVLOTE").toString());
		eventoLoteReinf.setXmlRetorno(StringUtils.getNullAsEmpty(rs.getClob("XMLRETLOTE")));
		eventoLoteReinf.setTpAmb(rs.getBigDecimal("TPAMB"));
		eventoLoteReinf.setProtocolo(rs.getString("NROPROTLOTE"));
		return eventoLoteReinf;
	}
}
