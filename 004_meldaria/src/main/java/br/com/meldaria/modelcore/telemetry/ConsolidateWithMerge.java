/*
 * Consolidates one command with a single native MERGE statement loaded from
 * queMergeConsolidate.sql, found next to this class, and binds every command field as a named
 * parameter. Unlike the entity-based variant, exceptions reach the caller. The finally block
 * releases the statement and closes the session whether the update succeeds or fails.
 */
package br.com.meldaria.modelcore.telemetry;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ConsolidateWithMerge 
implements ConsolidateRepository 
{	
					
	@Override
	public void consolidate(CommandToConsolid command) throws Exception 
	{
		EntityFacade dwfEntityFacade = null;
		JdbcWrapper jdbc = null;
		NativeSql query = null;
				
		try 
		{
			dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
			query = new NativeSql(jdbc);
			
			query.loadSql(ConsolidateWithMerge.class, "queMergeConsolidate.sql"); 
			
			// dialeto 1 = SQL Server, que exige ';' ao final do MERGE
			boolean isMSSQL = jdbc.getDialect() == 1;
			
			if(isMSSQL) 
			{
				query.appendSql(";");
			}
			
			query.setNamedParameter("MD5", command.getMd5());
			query.setNamedParameter("DATA", new Timestamp(command.getDate().getTime()));
			// The command text is sent as bytes in the platform default charset.
			query.setNamedParameter("COMANDO", command.getCommand().getBytes());
			query.setNamedParameter("TIPOCOMANDO", command.getTypeCommand());
			query.setNamedParameter("SID", BigDecimal.valueOf(command.getSid()));
			// UNIQUEID receives the same MD5 value as the MD5 parameter.
			query.setNamedParameter("UNIQUEID", command.getMd5());
			query.setNamedParameter("ORIGEM", command.getOrigin());
			query.setNamedParameter("NMEXECUTOR", command.getExecutorName());
			query.setNamedParameter("DBUSERNAME", command.getDbUserName());
			query.setNamedParameter("NMTHREAD", command.getThreadName());
			query.setNamedParameter("STACKTRACE", command.getStacktrace());
			query.setNamedParameter("USERID", command.getUserId());			
			// The count is bound through longValue and the timing figures below through
			// floatValue, each wrapped in BigDecimal.
			query.setNamedParameter("QTDVEZES", BigDecimal.valueOf(command.getAmountOfTimes().longValue()));
			query.setNamedParameter("MAIORTEMPO", BigDecimal.valueOf(command.getLongerTime().floatValue()));
			query.setNamedParameter("MENORTEMPO", BigDecimal.valueOf(command.getShorterTime().floatValue()));
			query.setNamedParameter("TOTALIZADORTEMPO", BigDecimal.valueOf(command.getSumTime().floatValue()));
			query.setNamedParameter("MEDIA", BigDecimal.valueOf(command.getAverage().floatValue()));
			query.setNamedParameter("MEDIASEMMAIORMENORTEMPO", BigDecimal.valueOf(command.getAverageWithoutLongestAndShortestTime().floatValue()));
			query.setNamedParameter("DTCOMMAND", new Timestamp(command.getDtCommand().getTime()));
			query.setNamedParameter("CALLID", command.getCallID());
						
			query.executeUpdate();
		}  
		finally 
		{
			// Runs even when loading or executing failed, so the statement and session are not
			// left open.
			NativeSql.releaseResources(query);
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
