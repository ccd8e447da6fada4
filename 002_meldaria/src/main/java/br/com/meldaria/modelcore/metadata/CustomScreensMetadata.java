/*
 * Reads every table instance flagged ADICIONAL = 'S' from the database, together with the
 * additional instances linked to it. It groups them by screen resource ID and registers one data
 * domain per non-empty ID in DataDomainModel. loadMetadata drives the sequence: it opens a JDBC
 * session, prepares both queries, loads the grouped map, builds the domains, then releases the
 * queries and the session. The grouped map stays in this singleton afterwards, so
 * insertCustomScreenIntoMap can add entries once loading has created it; such entries do not
 * produce new domains.
 */
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.al.DataDomainModel;
import br.com.meldaria.ws.al.Domain;
import br.com.meldaria.ws.al.Resource;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CustomScreensMetadata
{
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static CustomScreensMetadata instance;
	
	private NativeSql queResourceId = null;
	private NativeSql queTabelasRelacionadas = null;
	
	/**
	 * Null until loadCustomScreenData succeeds; each key is a resource ID and each list holds the
	 * tables grouped under it.
	 */
	private Map<String, List<CustomScreenData>> customScreenDataByResourceId;
	
	private CustomScreensMetadata()
	{
	}

	public static CustomScreensMetadata getInstance()
	{
		if( instance == null )
			instance = new CustomScreensMetadata();
		return instance;
	}
	
	/**
	 * The order matters: the queries must exist before loading, and the domains are built from the
	 * map the load produced. The finally block releases both queries and the session even if a
	 * step throws.
	 */
	public void loadMetadata() throws Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			initQueries( jdbc );
			
			loadCustomScreenData();
			saveDataDomains();
			
		}
		finally
		{
			NativeSql.releaseResources( queResourceId );
			NativeSql.releaseResources( queTabelasRelacionadas );
			
			JdbcWrapper.closeSession( jdbc );
		}
	}

	private void saveDataDomains()
	{
		DataDomainModel dataDomainModel = DataDomainModel.getInstance();
		// Counts only saved domains, so names run CustomScreen1, CustomScreen2 and so on, in the
		// map's key iteration order; entries with an empty resource ID are skipped without using a
		// number.
		int customScreenId = 1;
		
		for( String resourceId : customScreenDataByResourceId.keySet() )
		{
			if( StringUtils.isEmpty( resourceId ) )
				continue;
			
			String domainName = "CustomScreen" + String.valueOf( customScreenId );
			Domain domain = new Domain();
			domain.setName( domainName );
			
			for( CustomScreenData data : customScreenDataByResourceId.get( resourceId ) )
			{
				domain.addTable( data.getNomeTab() );
			}
			
			domain.addResource( new Resource( resourceId, null, null ) );
			dataDomainModel.addDomain( domain );
			customScreenId++;
		}
	}

	/**
	 * The related-tables query reads the resource ID from the origin instance through a subquery,
	 * so linked tables are grouped under the screen of the instance they come from. Statement
	 * reuse lets it run once per origin with only the parameter changed.
	 */
	private void initQueries( JdbcWrapper jdbc )
	{
		queResourceId = new NativeSql( jdbc );
		queResourceId.setReuseStatements( true );
		queResourceId.appendSql( " SELECT NOMETAB, RESOURCEID, NUINSTANCIA " );
		queResourceId.appendSql( " FROM TDDINS " );
		queResourceId.appendSql( " WHERE ADICIONAL = 'S'" );
		
		// Tabelas relacionadas
		queTabelasRelacionadas = new NativeSql( jdbc );
		queTabelasRelacionadas.setReuseStatements( true );
		queTabelasRelacionadas.appendSql( " SELECT  INS.NOMETAB, (SELECT RESOURCEID FROM TDDINS WHERE NUINSTANCIA = :NUINSTORIG) AS RESOURCEID, INS.NUINSTANCIA " );
		queTabelasRelacionadas.appendSql( " FROM TDDINS INS " );
		queTabelasRelacionadas.appendSql( " INNER JOIN TDDLIG LIG ON INS.NUINSTANCIA = LIG.NUINSTDEST" );
		queTabelasRelacionadas.appendSql( " WHERE INS.ADICIONAL = 'S' " );
		queTabelasRelacionadas.appendSql( " AND LIG.NUINSTORIG = :NUINSTORIG" );
		
	}

	private void loadCustomScreenData()
	{
		List<CustomScreenData> customScreensData = new ArrayList<CustomScreenData>();
		ResultSet rs = null;
		ResultSet rsTabelasRelacionadas = null;
		try
		{
			// Tabelas que possuem a instancia customizada direto na tela 
			rs = queResourceId.executeQuery();
			
			while( rs.next() )
				customScreensData.add( new CustomScreenData( rs.getString( "NOMETAB" ), rs.getString( "NUINSTANCIA" ), StringUtils.blankWhenEmpty( rs.getString( "RESOURCEID" ) ) ) );
			
			// Tabelas relacionadas as tabelas da instancia
			List<CustomScreenData> dataTabelasRelacionadas = new ArrayList<CustomScreenData>();
			for( CustomScreenData customScreenData : customScreensData )
			{
				queTabelasRelacionadas.setNamedParameter( "NUINSTORIG", customScreenData.getNuInstancia() );
				rsTabelasRelacionadas = queTabelasRelacionadas.executeQuery();
				
				while( rsTabelasRelacionadas.next() )
					dataTabelasRelacionadas.add( new CustomScreenData( rsTabelasRelacionadas.getString( "NOMETAB" ), rsTabelasRelacionadas.getString( "NUINSTANCIA" ), StringUtils.blankWhenEmpty( rsTabelasRelacionadas.getString( "RESOURCEID" ) ) ) );
			}
			
			customScreensData.addAll( dataTabelasRelacionadas );
			// groupingBy builds a new map, replacing any earlier one along with the entries added
			// to it through insertCustomScreenIntoMap.
			customScreenDataByResourceId = customScreensData.stream().collect( Collectors.groupingBy( CustomScreenData::getResourceId ) );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			JdbcUtils.closeResultSet( rs );
			JdbcUtils.closeResultSet( rsTabelasRelacionadas );
		}
	}
	
    /**
     * Does nothing before a successful load. Duplicates are detected with CustomScreenData.equals,
     * so an entry with the same table and instance under that resource ID is not added twice.
     */
    public void insertCustomScreenIntoMap( CustomScreenData data )
    {
        if( customScreenDataByResourceId == null )
            return; 
        
        String resourceId = data.resourceId;
        if( !customScreenDataByResourceId.containsKey( data.resourceId ) )
            customScreenDataByResourceId.put( resourceId, new ArrayList<>() );
        
        List<CustomScreenData> customScreenList = customScreenDataByResourceId.get( resourceId );
        if( !customScreenList.contains( data ) )
            customScreenList.add( data );
    }
	
	public static class CustomScreenData
	{
		private String nomeTab;
		private String nuInstancia;
		private String resourceId;
		
		public CustomScreenData( String nomeTab, String nuInstancia, String resourceId )
		{
			this.nomeTab = nomeTab;
			this.nuInstancia = nuInstancia;
			this.resourceId = resourceId;
		}

		public String getNomeTab()
		{
			return nomeTab;
		}

		public String getNuInstancia()
		{
			return nuInstancia;
		}

		public String getResourceId()
        {
            return resourceId;
        }

        @Override
		public boolean equals( Object obj )
		{
			if( obj == null )
				return false;
			
			// Equality uses only the table name and the instance number; the resource ID is
			// ignored.
			CustomScreenData data = (CustomScreenData)obj;
			return this.nomeTab.equals( data.nomeTab ) && this.nuInstancia.equals( data.nuInstancia );
		}
	}
}
