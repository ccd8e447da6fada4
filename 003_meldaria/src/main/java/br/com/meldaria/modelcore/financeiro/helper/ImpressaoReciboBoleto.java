/*
 * Prepares the print environment for the bank-slip receipt of one financial title. It takes the
 * title and its bank account from the shared helper and has BoletoHelper compute the "nosso
 * número" and the next remittance code. When a number results and the account class allows it, the
 * barcode and digitable line are written back into the persisted title. It then publishes the
 * receipt variables to the environment, including the amount in words split over two lines, and
 * registers the title as record 1.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.processors.AmbienteImpressaoFinanceiroHelper;
import br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Extenso;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

/**
 * Helper para a impressão do recibo do boleto, conforme configuração da conta bancária
 */
public class ImpressaoReciboBoleto implements AmbienteImpressaoFinanceiroHelper.ImpressaoFinanceiro
{
    @Override
    public void prepararAmbiente( AmbienteImpressaoFinanceiroHelper ambImp ) throws Exception
    {
        final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        final EnvironmentProcessor env = ambImp.getEnvironment();
        DynamicVO finVO = ambImp.getFinVO();
        BigDecimal nuFin = ambImp.getNuFin();
        BoletoHelper.Boleto boleto = new BoletoHelper.Boleto();
        BoletoHelper.InfoBoleto infoBoleto = new BoletoHelper.InfoBoleto();
        
        // busca a conta bancaria e o titulo do PK passado
        DynamicVO contaBancariaVO = finVO.asDymamicVO( "ContaBancaria" );
        infoBoleto.setContaBancariaVO( contaBancariaVO );
        infoBoleto.setFinVO( finVO );

        // The print queue is looked up through the same DWF facade used for the entity lookups
        // below.
        infoBoleto.setFilaImpressaoVO(ImpressaoUtils.getFilaImpressao(dwfEntityFacade));

        // nessa parte lida somente com carteira no titulo

        if( infoBoleto.isCalcularPelaNatureza() )
        {
            // Only the path where the portfolio comes from the title is handled; a nature-based
            // calculation aborts with an exception.
            throw new Exception( "Erro interno: NaturezaCtaBancariaVO nula!" );
        }
        else
        {
            infoBoleto.setNaturezaCtaBancariaVO( null );
    
            // ** gera o bolhetao **
            PersistentLocalEntity finEntity = dwfEntityFacade.findEntityByPrimaryKey( "Financeiro", new Object[] { nuFin } );
            // The persistent entity is kept both in infoBoleto and locally, so the barcode write
            // below updates the stored title.
            infoBoleto.setPersistentFinVO( finEntity );
            int proxCodRemessa = 0;
            // The caller's flag value is saved so the finally block can restore it; FALSE is used
            // when the session holds no value.
            boolean baixando = ( Boolean )JapeSessionContext.getProperty( "mov.financeiro.baixando",
                                                                          Boolean.FALSE );
            try
            {
                // The flag is forced to FALSE only around the number calculation; the finally
                // block restores the caller's value even when the calculation throws.
                JapeSessionContext.putProperty( "mov.financeiro.baixando",
                                                Boolean.FALSE );
                proxCodRemessa = BoletoHelper.preparaCalculoNossoNumero( boleto,
                                                                         infoBoleto ).intValue();
            }
            finally
            {
                JapeSessionContext.putProperty( "mov.financeiro.baixando",
                                                baixando );
            }

            String classe = StringUtils.getNullAsEmpty( contaBancariaVO.asString( "CLASSE" ) );
            // This is a substring test, not a range: classes such as "X", "-", "Z" or "X-Z" skip
            // the barcode, and so does an empty class, because indexOf of "" returns 0.
            if( ( boleto.getNossoNumero() != null ) && ( "X-Z".indexOf( classe ) < 0 )  )
            {
                BoletoHelper.calcularLinDigitavelCodBarra( infoBoleto,
                                                           boleto );
                finVO.setProperty( "CODIGOBARRA", boleto.getCodBarra() );
                finVO.setProperty( "LINHADIGITAVEL", boleto.getLinhaDigitavel() );
                // Pushes the changed VO into the entity, so the two new fields are stored on the
                // title.
                finEntity.setValueObject( ( EntityVO )finVO );
            }
            
            // recibo boleto
            if( contaBancariaVO.asInt( "CONVENIO" ) == -1 )
            {
                // Convention -1 prints the duplicate number right-padded to three characters, with
                // a missing NUMDUPL becoming 0; any other convention gets a three-character blank.
                env.putVariable( "digito", StringUtils.padr( BigDecimalUtil.getValueOrZero( finVO.asBigDecimal( "NUMDUPL" ) ), 3 ) );
            }
            else
            {
                env.putVariable( "digito", AmbienteImpressaoHelper.VAZIO_03 );
            }

            env.putVariable( "codbarnro", StringUtils.getNullAsEmpty( finVO.asString( "CODBARRA" ) ) );
            env.putVariable( "nosnum", StringUtils.getNullAsEmpty( finVO.asString( "NOSSONUM" ) ) );
            env.putVariable( "lindig", StringUtils.getNullAsEmpty( finVO.asString( "LINHADIGITAVEL" ) ) );
            // proxCodRemessa stays 0 when the calculation did not run, and is printed left-padded
            // to six characters.
            env.putVariable( "numdup", StringUtils.padl( proxCodRemessa, 6 ) );
            // valor por extenso, dividido em duas linhas
            BigDecimal vlrFinanceiro = BoletoHelper.getValorBoleto( finVO.asString( "TIPJURO" ), finVO.asBigDecimal( "VLRDESDOB" ),
                                                                    finVO.asBigDecimal( "VLRJURO" ) );
            // Padding to 250 characters with '#' keeps the substring calls below in bounds even
            // for a short amount in words; any unused tail prints as '#'.
            String extenso = StringUtils.padr( Extenso.getExtenso( vlrFinanceiro ), 250, '#' );
            env.putVariable( "extenso", extenso );
            // The first line holds characters 0 to 64 and the second holds characters 66 to 69.
            env.putVariable( "extensoL1", extenso.substring( 0, 65 ) );
            env.putVariable( "extensoL2", extenso.substring( 66, 70 ) );

            // Registers the title as record 1 of the print.
            ambImp.addFinanceiro( 1, finVO );
        }
    }
}
