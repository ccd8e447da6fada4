/*
 * Session bean facade for address lookups that answers in XML, adding any data it finds as a child
 * of the response body element. One method builds a location from stored address and city rows by
 * their codes. The other resolves a CEP through PesquisaCepHelper, but only when the core
 * parameter for automatic CEP lookup is non-zero, and it passes that value on as the lookup type.
 * Failures in either method become MGEModelException; the CEP lookup also registers each one
 * through SKError with an error code.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.PesquisaCepHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.SessionBean;

import org.apache.log4j.Logger;
import org.jdom.Element;

/**
 * Fachada de serviços para a pesquisa de CEP
 */
public class PesquisaCepSPBean extends BaseSPBean implements SessionBean
{
    private static Logger log = Logger.getLogger( PesquisaCepHelper.class.getName() );


    public void obterDadosLocalizacao( ServiceContext ctx ) throws MGEModelException {
        JdbcWrapper jdbc = null;

        try {
            EntityFacade entity = EntityFacadeFactory.getDWFFacade();
            jdbc = entity.getJdbcWrapper();
            jdbc.openSession();

            // Any failure while reading params, codend or codcid lands in the catch below and is
            // rethrown through MGEModelException.throwMe.
            Element params = XMLUtils.getRequiredChild( ctx.getRequestBody(), "params" );
            BigDecimal codEnd = XMLUtils.getRequiredContentChildAsBigDecimal( params, "codend" );
            BigDecimal codCid = XMLUtils.getRequiredContentChildAsBigDecimal( params, "codcid" );

            NativeSql sql = new NativeSql( jdbc );
            sql.appendSql( "SELECT" );
            sql.appendSql( "  UFS.UF," );
            sql.appendSql( "  CID.NOMECID," );
            sql.appendSql( "  EDR.NOMEEND," );
            sql.appendSql( "  EDR.TIPO " );
            sql.appendSql( "FROM TSIEND EDR " );
            // The city row is picked by the codcid parameter alone, not through the address row.
            // The LEFT JOINs keep the address row when no city or state matches, leaving NOMECID
            // or UF null.
            sql.appendSql( "  LEFT JOIN TSICID CID ON CID.CODCID=:CODCID " );
            sql.appendSql( "  LEFT JOIN TSIUFS UFS ON UFS.CODUF=CID.UF " );
            sql.appendSql( "WHERE EDR.CODEND=:CODEND" );
            sql.setNamedParameter( "CODEND", codEnd );
            sql.setNamedParameter( "CODCID", codCid );
            ResultSet rset = sql.executeQuery();

            // Only the first row is used; when codend matches no address, nothing is appended to
            // the response body.
            if( rset.next() ) {
                // The raw TIPO value goes through PesquisaCepHelper.descricaoTipoLogradouro, and
                // the returned text is what the response carries.
                String tipo = PesquisaCepHelper.descricaoTipoLogradouro( rset.getString( "TIPO" ) );

                Element localizacao = new Element( "localizacao" );
                XMLUtils.addContentElement( localizacao, "UF", rset.getString( "UF" ) );
                XMLUtils.addContentElement( localizacao, "NOMECID", rset.getString( "NOMECID" ) );
                XMLUtils.addContentElement( localizacao, "NOMEEND", rset.getString( "NOMEEND" ) );
                XMLUtils.addContentElement( localizacao, "TIPO", tipo );
                ctx.getBodyElement().addContent( localizacao );
            }
        } catch( Exception e ) {
            MGEModelException.throwMe( e );
        } finally {
            // Closes the session opened at the start of the try, on success or failure.
            JdbcWrapper.closeSession( jdbc );
        }
    }


    /**
     * Obtem dados de endereco de acordo com um cep
     * @throws MGEModelException 
     */
    public void obterDadosDoCep( ServiceContext ctx ) throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;
        
        try
        {   
            // The parameter both enables the lookup and chooses the lookup type. With 0 the method
            // returns before opening a session and leaves the response untouched. Any other value,
            // say 2, is passed unchanged as the first argument to obterDadosCep.
            Integer tipoConsultaCep = MGECoreParameter.getParameterAsInt("mge.core.tipo.consulta.automatica.cep");
            if(tipoConsultaCep == 0){ 
                // nao preencher quando a consulta automatica nao esta habilitada
                return;
            }
            hnd = JapeSession.open();
            Element request = ctx.getRequestBody();
            String cep = request.getChildText("cep");
            // The value returned by validaCep replaces the raw text, and that value is what gets
            // looked up and quoted in the error message.
            cep = PesquisaCepHelper.validaCep( cep );

            Element endereco = null;
            try
            {
                endereco = PesquisaCepHelper.obterDadosCep(tipoConsultaCep, cep );
            }
            catch ( Exception error )
            {
                // Lookup failures are registered under CORE_E04351 with the original message; a
                // null result is registered separately under CORE_E04352.
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04351",
                        new MGEModelException(error.getMessage()));
                   
            }
            if ( endereco == null )
            {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04352",
                        new MGEModelException("Não foi possivel resolver o CEP " + cep));
            }

            // The helper's element is appended exactly as returned.
            ctx.getBodyElement().addContent( endereco );
        }
        catch ( Exception e )
        {
            // Every exception from the try, including the two registered above, is registered
            // again under CORE_E04348 with its message prefixed, and that outer exception is what
            // callers receive.
            throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04348",
                    new MGEModelException("Erro ao obter dados do CEP: " + e.getMessage()));
        } 
        finally
        {
           JapeSession.close(hnd);
        }
    }
}
