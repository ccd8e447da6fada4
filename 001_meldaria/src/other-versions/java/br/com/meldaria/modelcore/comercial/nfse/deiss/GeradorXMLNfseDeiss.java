/*
 * Adapts the ABRASF 2.03 generator for DEISS by overriding its hooks. It names
 * NFSeDeissResourceLoarder as the resource loader, sends the total-taxes tag, uses "1" as the
 * cancellation code for substitution and enables the substituted-RPS template. It decides when the
 * ISS rate and value are sent.
 */
package br.com.meldaria.modelcore.comercial.nfse.deiss;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf203;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;

public class GeradorXMLNfseDeiss extends GeradorXMLNfseAbrasf203{

    public GeradorXMLNfseDeiss( DynamicVO cabVO )
    {
        super(cabVO);
    }

    @Override
    protected Class getClassResourceLoarder()
    {
        return NFSeDeissResourceLoarder.class;
    }
    
    @Override
    protected boolean enviarTagValTotTributos()
    {
        return true;
    }
    
    @Override
    protected String codigoCancelamentoSubstituicaoNfse()
    {
      return "1";
    }
    
	@Override
    protected boolean usarTemplateRpsSubstituido( )
    {
        return true;
    }
    
    @Override
    protected boolean removeAliquotaEValorISS( ResumoServicos resumoServicos ) throws Exception
    {
        // This is always the negation of enviaAliquotaISS, so the rate and value are removed
        // exactly when they are not sent.
        return ! this.enviaAliquotaISS(resumoServicos);
    }
    
    @Override
    protected boolean enviaAliquotaISS( ResumoServicos resumoServicos ) throws Exception
    {
        Pessoa prestador = this.getDadosPrestador();
        // The rate is sent when the incidence municipality differs from the prestador's address
        // municipality, or when a Simples Nacional prestador has ISS withheld.
        return ! this.getCodMunicipioIncidencia( resumoServicos ).equals( prestador.getEndereco().getCodigoMunicipio() )  ||
                (getDadosPrestador().getOptanteSimples() && resumoServicos.isIssRetido());
    } 
    
    @Override
    public boolean temServicoEspecificoSubstituicaoNfse()
    {
      return true;
    }
    
}
