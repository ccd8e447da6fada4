/*
 * Adapts GeradorXMLNfseAbrasf203 to one provider by overriding its hooks. Resources come from
 * NFSeTiplan2ResourceLoarder, substitution uses cancellation code 1 with the substituted-RPS
 * template, and CodigoPais is always removed from the service element. The ISS rate and amount are
 * sent only when the municipality of incidence differs from the provider's municipality, and
 * removeAliquotaEValorISS is the exact negation of that test.
 */
package br.com.meldaria.modelcore.comercial.nfse.tiplan2;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf203;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;

import com.meldaria.util.XMLUtils;

import org.jdom.Element;

public class GeradorXMLNfseTiplan2 extends GeradorXMLNfseAbrasf203
{

	@SuppressWarnings("rawtypes")
	public GeradorXMLNfseTiplan2( DynamicVO cabVO ) {
		super( cabVO );
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	protected Class getClassResourceLoarder()
	{
		return NFSeTiplan2ResourceLoarder.class;
	}

	@Override
	protected String codigoCancelamentoSubstituicaoNfse( )
	{
		return "1";
	}
	@Override
	protected boolean usarTemplateRpsSubstituido( )
	{
		return true;
	}
	@Override
	public boolean temServicoEspecificoSubstituicaoNfse( )
	{
		return true;
	}
	@Override
	protected void resolverCodigoPais( Element servicoElem ) throws Exception
	{
		XMLUtils.removeChildIgnoringNameSpace( servicoElem, "CodigoPais" );
	}
	
	@Override
	protected boolean removeCodigoPais() {
		return true;
	}
	   
	@Override
	protected boolean removeAliquotaEValorISS( ResumoServicos resumoServicos )  throws Exception{
		return !enviaAliquotaISS( resumoServicos );
	}

	@Override
	protected boolean enviaAliquotaISS( ResumoServicos resumoServicos ) throws Exception
	{
		Pessoa prestador = this.getDadosPrestador();
		// Codes are compared as strings: incidence 1234567 against provider 1234567 gives false,
		// so rate and ISS value are removed. A null incidence code throws NullPointerException.
		return !getCodMunicipioIncidencia( resumoServicos ).equals( prestador.getEndereco().getCodigoMunicipio() );
	}
	
}
