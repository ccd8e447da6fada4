/*
 * Fills slot-numbered variables for printing renegotiated duplicates. Fifty numbered slots, each
 * with four variables, are first set to blanks. Slots from 01 upward are then filled from each
 * title with RECDESP 0 that shares the given title's renegotiation number. If no such title
 * exists, slot 01 is filled from the given title itself. The variables are written into an
 * EnvironmentProcessor created inside this method.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoFinanceiroHelper;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.util.Collection;

/**
 * Classe para imprimir somente as renegociações
 */
public class ImpressaoRenegociacaoDuplicata implements AmbienteImpressaoFinanceiroHelper.ImpressaoFinanceiro
{
    private DynamicVO financeiroVO = null;

    public ImpressaoRenegociacaoDuplicata( DynamicVO p_financeiroVO )
    {
        financeiroVO = p_financeiroVO;
    }

    @Override
    public void prepararAmbiente( AmbienteImpressaoFinanceiroHelper ambImp ) throws Exception
    {
        EnvironmentProcessor env = new EnvironmentProcessor();

        // Blanks of widths 8, 6, 14 and 2 keep every slot from 01 to 50 defined even when fewer
        // titles are found.
        for( int i = 1; i <= 50; i++ )
        {
            String strI = StringUtils.padl( i, 2, '0' );
            env.putVariable( "bdatneg" + strI, StringUtils.pad( "", 8 ) );
            env.putVariable( "bnumnot" + strI, StringUtils.pad( "", 6 ) );
            env.putVariable( "bvlrven" + strI, StringUtils.pad( "", 14 ) );
            env.putVariable( "bdesdob" + strI, StringUtils.pad( "", 2 ) );
        }

        // carrega os títulos renegociados a partir do número da negociação do título atual
        FinderWrapper finder = new FinderWrapper( "Financeiro", "this.RECDESP = 0 AND this.NURENEG = abs(?)" );
        finder.setFinderArguments( new Object[] { financeiroVO.asBigDecimalOrZero( "NURENEG" ) } );

        Collection<DynamicVO> titulosRenegociados = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO( finder );

        int numeroTitulosRenegociacao = 0;

        for( DynamicVO tituloVO : titulosRenegociados )
        {
            // The slot suffix is the 1-based count padded with zeros to two digits, so the third
            // title fills slot "03".
            String strI = StringUtils.padl( numeroTitulosRenegociacao + 1, 2, '0' );
            env.putVariable( "bdatneg" + strI, StringUtils.padl( tituloVO.asBigDecimal( "NUMNOTA" ), 8, ' ' ) );
            env.putVariable( "bnumnot" + strI, StringUtils.formatNumeric( "#,##0.00", tituloVO.asBigDecimal( "VLRDESDOB" ) ) );
            env.putVariable( "bvlrven" + strI, StringUtils.formatTimestamp( tituloVO.asTimestamp( "DTNEG" ), "dd/MM/yyyy" ) );
            env.putVariable( "bdesdob" + strI, StringUtils.padl( tituloVO.asString( "DESDOBRAMENTO" ), 8, ' ' ) );

            numeroTitulosRenegociacao++;
        }

        // When no renegotiated title was found, slot 01 describes the current title instead.
        if( numeroTitulosRenegociacao == 0 )
        {
            env.putVariable( "bdatneg" + "01", StringUtils.padl( financeiroVO.asBigDecimal( "NUMNOTA" ), 8, ' ' ) );
            env.putVariable( "bnumnot" + "01", StringUtils.formatNumeric( "#,##0.00", financeiroVO.asBigDecimal( "VLRDESDOB" ) ) );
            env.putVariable( "bvlrven" + "01", StringUtils.formatTimestamp( financeiroVO.asTimestamp( "DTNEG" ), "dd/MM/yyyy" ) );
            env.putVariable( "bdesdob" + "01", StringUtils.padl( financeiroVO.asString( "DESDOBRAMENTO" ), 8, ' ' ) );
        }
    }

}
