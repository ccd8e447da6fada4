/*
 * Prints a renegotiation report for one renegotiation number. It loads the titles that went into
 * the renegotiation (origin) and the titles it produced (destination), publishes both lists under
 * macro names, and fills company and partner variables from the first origin row. A macro listener
 * then runs for each printed row of either list, keeping running totals and reloading the
 * financial, company and partner data for that row. The JDBC session opened here is closed in the
 * finally block; the listener does its own lookups through the facade rather than through that
 * session.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoFinanceiroHelper;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.comercial.processors.TextPlainProcessor;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Classe para imprimir somente as renegociações
 */
public class ImpressaoRenegociacao implements AmbienteImpressaoFinanceiroHelper.ImpressaoFinanceiro
{
    // nome da macro de renegociacao origem
    private final String MACRO_RENEGOCIACAO_ORIGEM = "RENEG ORIGEM";
    // nome da macro de renegociacao destino
    private final String MACRO_RENEGOCIACAO_DESTINO = "RENEG DESTINO";

    // numero da renegociacao
    private BigDecimal nuReneg;

    /**
     * The renegotiation number must not be null, because prepararAmbiente calls intValue on it.
     */
    public ImpressaoRenegociacao( final BigDecimal p_nuReneg )
    {
        this.nuReneg = p_nuReneg;
    }

    @Override
    public void prepararAmbiente( AmbienteImpressaoFinanceiroHelper ambImp ) throws Exception
    {
        // The session is declared outside the try so the finally block can close it; if the facade
        // lookup fails, closeSession receives null.
        JdbcWrapper jdbc = null;

        try
        {
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            final EnvironmentProcessor env = ambImp.getEnvironment();
            jdbc = dwfEntityFacade.getJdbcWrapper();

            // monta a lista de renegociacoes origem
            final NativeSql queRenegOrigem = new NativeSql( jdbc );
            // The SQL text is loaded from a resource kept beside this class.
            queRenegOrigem.loadSql( getClass(), "queRenegOrigem.sql" );
            queRenegOrigem.setNamedParameter( "NURENEG1", nuReneg );
            // The query receives the number with both signs, and intValue drops any fraction, so
            // 123 gives NURENEG1 = 123 and NURENEG2 = -123.
            queRenegOrigem.setNamedParameter( "NURENEG2", BigDecimal.valueOf( nuReneg.intValue() * -1 ) );
            final ResultSet rsQueRenegOrigem = queRenegOrigem.executeQuery();
            final Collection<Map<String, Object>> renegsOrig = new ArrayList<Map<String, Object>>();

            Map<String, Object> item;

            while( rsQueRenegOrigem.next() )
            {
                item = new HashMap<String, Object>();
                // Monetary columns are turned from null into zero, so the listener's BigDecimal
                // casts and doubleValue calls never meet null; the lower-case keys are the ones
                // the listener reads.
                item.put( "nufin", rsQueRenegOrigem.getBigDecimal( "NUFIN" ) );
                item.put( "nureneg", rsQueRenegOrigem.getBigDecimal( "NURENEG" ) );
                item.put( "codemp", rsQueRenegOrigem.getBigDecimal( "CODEMP" ) );
                item.put( "codparc", rsQueRenegOrigem.getBigDecimal( "CODPARC" ) );
                item.put( "vlrdesdob", BigDecimalUtil.getValueOrZero( rsQueRenegOrigem.getBigDecimal( "VLRDESDOB" ) ) );
                item.put( "vlrjuro", BigDecimalUtil.getValueOrZero( rsQueRenegOrigem.getBigDecimal( "VLRJURO" ) ) );
                item.put( "vlrdesc", BigDecimalUtil.getValueOrZero( rsQueRenegOrigem.getBigDecimal( "VLRDESC" ) ) );
                item.put( "vlrmulta", BigDecimalUtil.getValueOrZero( rsQueRenegOrigem.getBigDecimal( "VLRMULTA" ) ) );
                item.put( "vlrbaixa", BigDecimalUtil.getValueOrZero( rsQueRenegOrigem.getBigDecimal( "VLRBAIXA" ) ) );
                renegsOrig.add( item );
            }

            // Without an origin title there is nothing to take the company and partner from, so
            // the print is refused; the first-item lookup below depends on this check.
            if( renegsOrig.isEmpty() )
            {
                throw new IllegalStateException( "Título original da renegociação não foi encontrado!" );
            }

            // The list is stored under the same macro name that the listener compares against in
            // each event.
            env.putVariable( MACRO_RENEGOCIACAO_ORIGEM, renegsOrig );

            // monta a lista de renegociacoes destino
            final NativeSql queRenegDestino = new NativeSql( jdbc );
            queRenegDestino.loadSql( getClass(), "queRenegDestino.sql" );
            queRenegDestino.setNamedParameter( "NURENEG1", nuReneg );
            queRenegDestino.setNamedParameter( "NURENEG2", BigDecimal.valueOf( nuReneg.intValue() * -1 ) );
            final ResultSet rsQueRenegDestino = queRenegDestino.executeQuery();
            final Collection<Map<String, Object>> renegsDest = new ArrayList<Map<String, Object>>();

            // An empty destination list is accepted and simply stored as empty.
            while( rsQueRenegDestino.next() )
            {
                item = new HashMap<String, Object>();
                item.put( "nufin", rsQueRenegDestino.getBigDecimal( "NUFIN" ) );
                item.put( "nureneg", rsQueRenegDestino.getBigDecimal( "NURENEG" ) );
                item.put( "codemp", rsQueRenegDestino.getBigDecimal( "CODEMP" ) );
                item.put( "codparc", rsQueRenegDestino.getBigDecimal( "CODPARC" ) );
                item.put( "vlrdesdob", BigDecimalUtil.getValueOrZero( rsQueRenegDestino.getBigDecimal( "VLRDESDOB" ) ) );
                item.put( "vlrjuro", BigDecimalUtil.getValueOrZero( rsQueRenegDestino.getBigDecimal( "VLRJURO" ) ) );
                item.put( "vlrdesc", BigDecimalUtil.getValueOrZero( rsQueRenegDestino.getBigDecimal( "VLRDESC" ) ) );
                item.put( "vlrmulta", BigDecimalUtil.getValueOrZero( rsQueRenegDestino.getBigDecimal( "VLRMULTA" ) ) );
                item.put( "vlrbaixa", BigDecimalUtil.getValueOrZero( rsQueRenegDestino.getBigDecimal( "VLRBAIXA" ) ) );
                renegsDest.add( item );
            }

            env.putVariable( MACRO_RENEGOCIACAO_DESTINO, renegsDest );

            // seta os dados genericos o primeiro item da renegociacao origem
            final Map<String, Object> firstItem = renegsOrig.iterator().next();

            final DynamicVO empresaVO = ( DynamicVO )dwfEntityFacade.findEntityByPrimaryKeyAsVO( "Empresa", firstItem.get( "codemp" ) );
            final DynamicVO parceiroVO = ( DynamicVO )dwfEntityFacade.findEntityByPrimaryKeyAsVO( "Parceiro", firstItem.get( "codparc" ) );

            // Header company and partner variables come from the first origin title; the listener
            // overwrites them for each printed row.
            ambImp.variaveisEmpresa( empresaVO );
            ambImp.variaveisParceiro( parceiroVO, "" );

            // Called once here for the header and again for each row inside the listener.
            ambImp.addFinanceiroLimpo( 1 );

            // adiciona o observador da macro
            ambImp.addMacroEventListener( new TextPlainProcessor.MacroIterateEventListener()
            {
                @Override
                public void execute( TextPlainProcessor.MacroIterateEvent event ) throws Exception
                {
                    // Only the two renegotiation macros are handled; events from any other macro
                    // are ignored.
                    if( MACRO_RENEGOCIACAO_ORIGEM.equals( event.getMacroName() ) || MACRO_RENEGOCIACAO_DESTINO.equals( event.getMacroName() ) )
                    {
                        final Map<String, Object> item = event.getItem();
                        final EnvironmentProcessor env = ambImp.getEnvironment();

                        // Values are converted to double, so the totals are floating-point sums
                        // rather than BigDecimal sums.
                        final double vlrDesdob = ( ( BigDecimal )item.get( "vlrdesdob" ) ).doubleValue();
                        final double vlrJuro = ( ( BigDecimal )item.get( "vlrjuro" ) ).doubleValue();
                        final double vlrDesc = ( ( BigDecimal )item.get( "vlrdesc" ) ).doubleValue();
                        final double vlrMulta = ( ( BigDecimal )item.get( "vlrmulta" ) ).doubleValue();
                        final double vlrBaixa = ( ( BigDecimal )item.get( "vlrbaixa" ) ).doubleValue();

                        // Line index 1 restarts the totals, so the first row of each macro resets
                        // them; both macros share the same five total variables. Later rows add to
                        // the stored Double, so rows of 100.00 and 50.00 leave totvlrven at 150.0.
                        // This addition relies on a line-1 event having stored a Double first.
                        if( event.getLineIndex() == 1 )
                        {
                            env.putVariable( "totvlrven", vlrDesdob );
                            env.putVariable( "totjuro", vlrJuro );
                            env.putVariable( "totmulta", vlrMulta );
                            env.putVariable( "totdesc", vlrDesc );
                            env.putVariable( "totbaixa", vlrBaixa );
                        }
                        else
                        {
                            env.putVariable( "totvlrven", vlrDesdob + ( ( Double )env.getVariableValue( "totvlrven" ) ).doubleValue() );
                            env.putVariable( "totjuro", vlrJuro + ( ( Double )env.getVariableValue( "totjuro" ) ).doubleValue() );
                            env.putVariable( "totmulta", vlrMulta + ( ( Double )env.getVariableValue( "totmulta" ) ).doubleValue() );
                            env.putVariable( "totdesc", vlrDesc + ( ( Double )env.getVariableValue( "totdesc" ) ).doubleValue() );
                            env.putVariable( "totbaixa", vlrBaixa + ( ( Double )env.getVariableValue( "totbaixa" ) ).doubleValue() );
                        }

                        final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

                        // Loads the row's own title by NUFIN, so the financial variables describe
                        // that row.
                        ambImp.setFinVO( ( DynamicVO )dwfEntityFacade.findEntityByPrimaryKeyAsVO( "Financeiro", event.getItem().get( "nufin" ) ) );

                        final DynamicVO empresaVO = ( DynamicVO )dwfEntityFacade.findEntityByPrimaryKeyAsVO( "Empresa", item.get( "codemp" ) );
                        final DynamicVO parceiroVO = ( DynamicVO )dwfEntityFacade.findEntityByPrimaryKeyAsVO( "Parceiro", item.get( "codparc" ) );

                        ambImp.variaveisEmpresa( empresaVO );
                        ambImp.variaveisParceiro( parceiroVO, "" );

                        ambImp.addFinanceiroLimpo( 1 );
                    }
                }
            } );
        }
        finally
        {
            // Closes the session whether the preparation succeeded or threw.
            JdbcWrapper.closeSession( jdbc );
        }
    }
}
