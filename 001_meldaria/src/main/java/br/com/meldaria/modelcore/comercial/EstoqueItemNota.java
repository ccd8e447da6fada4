/*
 * Reads a product's stock figure using one of four SQL queries, loaded from files named
 * queVALEST_<key>.sql beside ItemNotaCrudListener and chosen by a stock-type code. getInstance
 * keeps one object per JapeSession. Its constructor closes the shared JDBC wrapper when that
 * session closes, and prepared queries are cached per key for reuse within the session.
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

    private JdbcWrapper jdbc;
    private Map< String, NativeSql > queries;

    private EstoqueItemNota() throws Exception
    {
	jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	queries = new HashMap< String, NativeSql >();

	JapeSession.getCurrentSession().addCloseListener( new Runnable()
	{
	    @Override
	    public void run()
	    {
		try
		{
		    jdbc.closeSession();
		}
		catch ( Exception e )
		{
		} // Não tratar erros aqui
	    }
	} );
    }

    public static EstoqueItemNota getInstance() throws Exception
    {
	// Key example: "session.instance:br.com.meldaria.modelcore.comercial.EstoqueItemNota".
	String sessionKey = "session.instance:" + EstoqueItemNota.class.getName();
	EstoqueItemNota instance = ( EstoqueItemNota ) JapeSession.getProperty( sessionKey );
	if ( instance == null )
	{
	    instance = new EstoqueItemNota();
	    JapeSession.putProperty( sessionKey, instance );
	}
	return instance;
    }

    public BigDecimal getEstoque( String valEst, BigDecimal codProd, String controle, BigDecimal codEmp, BigDecimal codLocal ) throws Exception
    {
	NativeSql nativeSql = null;
	ResultSet rset = null;

	try
	{
	    // Any substring of "A-E", such as "A" or "E", picks query E; valEst must not be null,
	    // since toUpperCase is called on it first.
	    if ( "A-E".indexOf( valEst.toUpperCase() ) > -1 )
	    {
		nativeSql = getQuery( "E" );
	    }
	    else if ( "S".equalsIgnoreCase( valEst ) )
	    {
		nativeSql = getQuery( "S" );
	    }
	    else if ( "L".equalsIgnoreCase( valEst ) )
	    {
		nativeSql = getQuery( "L" );
		// Only the L query takes a location, so CODLOCAL is bound just on this branch.
		nativeSql.setNamedParameter( "CODLOCAL", codLocal );
	    }
	    else
	    {
		nativeSql = getQuery( "G" );
	    }
	    nativeSql.setNamedParameter( "CODEMP", codEmp );
	    // A null or empty lot control is bound as a single space, never as null.
	    nativeSql.setNamedParameter( "CONTROLE", StringUtils.isEmpty( controle ) ? " " : controle );
	    nativeSql.setNamedParameter( "CODPROD", codProd );

	    // Both settings are read on each call and applied to the cached query object for the
	    // chosen key.
	    if ( MGECoreParameter.getParameterAsBoolean( "com.desconsiderar.estoque.doca.wms" ) )
	    {
		nativeSql.removeSQLComment( "SUBESTDOCAWMS" );
	    }
	    if ( MGECoreParameter.getParameterAsBoolean( "wms.subtrair.wmsbloqueado.do.estoque.disponivel" ) )
	    {
		nativeSql.removeSQLComment( "WMSDESCONESTBLQ" );
	    }

	    rset = nativeSql.executeQuery();
	    // No row yields null, which differs from a zero stock result.
	    if ( !rset.next() )
	    {
		return null;
	    }
	    return rset.getBigDecimal( "ESTOQUE" );
	}
	finally
	{
	    JdbcUtils.closeResultSet( rset );
	}
    }

    private NativeSql getQuery( String key ) throws Exception
    {
	NativeSql sql = queries.get( key );
	if ( sql == null )
	{
	    // Built once per key and kept for this instance's life; for example, "L" loads
	    // queVALEST_L.sql.
	    sql = new NativeSql( jdbc, ItemNotaCrudListener.class, "queVALEST_" + key + ".sql" );
	    sql.setReuseStatements( true );
	    queries.put( key, sql );
	}
	return sql;
    }

}
