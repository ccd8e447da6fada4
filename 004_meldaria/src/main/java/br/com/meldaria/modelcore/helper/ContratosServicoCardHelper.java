/*
 * Builds JSON figures for contract dashboard cards: contracts coming due within an alert window,
 * overdue contracts past a grace period, and contracts to readjust. Each query is loaded from a
 * named SQL file through getNativeSql, which enables the section for the connection's dialect.
 * When a company list is given, it is spliced into the SQL as an IN clause on CODEMP. Result sets
 * and statements are released in finally blocks, while the JdbcWrapper stays open and is owned by
 * the caller. The two boolean fields are loaded from system parameters by getContratosReajustar
 * and read only there.
 */
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ContratosServicoCardHelper
{

    /**
     * Set by buildParameters on every getContratosReajustar call. Until then it keeps its default
     * of false.
     */
    private boolean paramNovoReajusteContrato;

    private boolean paramDataBaseReajuste;

    private JdbcWrapper jdbc;

    public ContratosServicoCardHelper( JdbcWrapper jdbc )
    {
        this.jdbc = jdbc;
    }

    /**
     * Empty result object when the query returns no row.
     */
    public JsonObject getContratosVencer( String empresas, BigDecimal diasAlerta ) throws Exception
    {
        JsonObject result = new JsonObject();
        ResultSet resultSet = null;
        NativeSql sql = null;

        try
        {
            sql = getNativeSql( "contratosVencer.sql" );

            // When empresas is empty, neither marker is touched.
            if( StringUtils.isNotEmpty( empresas ) )
            {
                sql.removeSQLComment( "$EMP$" );
                sql.replaceSQLComment( "$CODEMP$", SQLUtils.buildINClauseByValues( "CODEMP", empresas ) );
            }

            sql.setNamedParameter( "DIAS_ALERTA", diasAlerta );

            resultSet = sql.executeQuery();

            // Every row rewrites the same keys, so only the last row's counts remain. The end date
            // is today plus diasAlerta days, e.g. 30 gives the date 30 days from now.
            while( resultSet.next() )
            {
                result.addProperty( "qtdContratosVencer", resultSet.getInt( "CONTRATOS_VENCER" ) );
                result.addProperty( "qtdContratosReceita", resultSet.getInt( "RECEITA" ) );
                result.addProperty( "qtdContratosDespesa", resultSet.getInt( "DESPESA" ) );
                result.addProperty( "diasAlerta", diasAlerta );
                result.addProperty( "dtVencFim", TimeUtils.formataDDMMYYYY( TimeUtils.dataAddDay( TimeUtils.getNow(), diasAlerta.intValue() ) ) );
            }
        }
        finally
        {
            JdbcUtils.closeResultSet( resultSet );
            NativeSql.releaseResources( sql );
        }

        return result;
    }

    public JsonObject getInadimplenciaContratos( String empresas, BigDecimal prazoCarencia, BigDecimal recDesp ) throws Exception
    {
        JsonObject result = new JsonObject();
        ResultSet resultSet = null;
        NativeSql sql = null;

        try
        {
            sql = getNativeSql( "ContratosServicoCard_queInadimpContratos.sql" );

            if( StringUtils.isNotEmpty( empresas ) )
            {
                sql.removeSQLComment( "$EMP$" );
                sql.replaceSQLComment( "$CODEMP$", SQLUtils.buildINClauseByValues( "CODEMP", empresas ) );
            }

            sql.setNamedParameter( "CARENCIA", prazoCarencia );
            sql.setNamedParameter( "RECDESP", recDesp );

            resultSet = sql.executeQuery();
            // Only the first row is read. With no row, both figures are written as 0, so the card
            // always receives both keys.
            if( resultSet.next() )
            {
                result.addProperty( "contratos", resultSet.getBigDecimal( "CONTRATOS" ) );
                result.addProperty( "total", resultSet.getBigDecimal( "TOTAL" ) );
            }
            else
            {
                result.addProperty( "contratos", 0 );
                result.addProperty( "total", 0 );
            }

            // Goes back in time: a grace period of 5 gives the date five days before today. It is
            // written even when the query returned no row.
            result.addProperty( "dtVencFim", TimeUtils.formataDDMMYYYY( TimeUtils.dataAddDay( TimeUtils.getNow(), prazoCarencia.intValue() * -1 ) ) );
        }
        finally
        {
            JdbcUtils.closeResultSet( resultSet );
            NativeSql.releaseResources( sql );
        }

        return result;
    }

    public JsonObject getContratosReajustar( String empresas ) throws Exception
    {
        // Must run before the OFFSET choice below, which reads the fields it sets.
        buildParameters();

        JsonObject result = new JsonObject();
        ResultSet resultSet = null;
        NativeSql sql = null;

        try
        {
            sql = getNativeSql( "ContratosServicoCard_queContratosReajustar.sql" );

            if( StringUtils.isNotEmpty( empresas ) )
            {
                sql.removeSQLComment( "$EMP$" );
                sql.replaceSQLComment( "$CODEMP$", SQLUtils.buildINClauseByValues( "CODEMP", empresas ) );
            }

            // OFFSET is 0 when readjusting from the base date. Otherwise it is 1 when the new
            // readjustment parameter is on and 2 when it is off.
            if( paramDataBaseReajuste )
            {
                sql.setNamedParameter( "OFFSET", 0 );
            }
            else
            {
                int qtdSomaMesesReaj = !paramNovoReajusteContrato ? 2 : 1;
                sql.setNamedParameter( "OFFSET", qtdSomaMesesReaj );
            }

            resultSet = sql.executeQuery();

            if( resultSet.next() )
            {
                result.addProperty( "qtdContratosReajustar", resultSet.getBigDecimal( "CONTRATOS" ) );
                result.addProperty( "qtdParceiros", resultSet.getBigDecimal( "PARCEIROS" ) );
                result.addProperty( "valorContratosReajustar", resultSet.getBigDecimal( "TOTAL" ) );
            }
            else
            {
                result.addProperty( "qtdContratosReajustar", 0 );
                result.addProperty( "qtdParceiros", 0 );
                result.addProperty( "valorContratosReajustar", 0 );
            }
        }
        finally
        {
            JdbcUtils.closeResultSet( resultSet );
            NativeSql.releaseResources( sql );
        }

        return result;
    }

    /**
     * Removes the marker of the active dialect's section, so only that variant of the SQL takes
     * effect. Any dialect code other than 1 takes the Oracle branch.
     */
    private NativeSql getNativeSql( String sqlName ) throws Exception
    {
        NativeSql sql = new NativeSql( jdbc, getClass(), sqlName );
        // dialect 1 is SQL Server
        boolean isSqlServer = ( jdbc.getDialect() == 1 );

        if( isSqlServer )
        {
            sql.removeSQLComment( "$sqlserver$" );
        }
        else
        {
            sql.removeSQLComment( "$oracle$" );
        }

        sql.setReuseStatements( true );

        return sql;
    }

    /**
     * Both values are re-read on each call, so parameter changes apply to the next readjustment
     * query without rebuilding the helper.
     */
    private void buildParameters() throws Exception
    {
        paramNovoReajusteContrato = MGECoreParameter.getParameterAsBoolean( "serv.permite.reajuste.contrato" );
        paramDataBaseReajuste = MGECoreParameter.getParameterAsBoolean( "serv.reajustar.contrato.apartir.data.base.reajuste" );
    }
}
