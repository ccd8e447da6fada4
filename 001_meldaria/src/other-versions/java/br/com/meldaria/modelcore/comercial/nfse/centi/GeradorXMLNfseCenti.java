/*
 * Adapts GeradorXMLNfseAbrasf200 for this provider. It picks the resource loader and the
 * GerarNfseEnvio template, drops the CNAE and country code tags, and overrides how the
 * municipality of incidence is chosen.
 */
package br.com.meldaria.modelcore.comercial.nfse.centi;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf200;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;

public class GeradorXMLNfseCenti extends GeradorXMLNfseAbrasf200
{
	public GeradorXMLNfseCenti(DynamicVO cabVO)
	{
		super(cabVO);
	}
			
	@Override
	protected Class getClassResourceLoarder()
	{		
		return NFSeCentiResourceLoarder.class;
	}	
				
	@Override
	protected String getNameFileRPSEnvioLote(){
		return "NFSe-template-GerarNfseEnvio.xml";
	}
		
	@Override
	protected boolean removeTagCodigoCnae(){
		return true;
	}
		
	@Override
	protected boolean removeCodigoPais(){
		return true;
	}

	@Override
	protected String getCodMunicipioIncidencia(ResumoServicos resumoServicos) throws Exception
	{
		String codMunicipio = null;
						
		// Rio Verde: com cidade de prestacao informada, usa o codigo fiscal da cidade de trabalho
		if((codMunicipioPrestador() == MunicipioIBGE.RIO_VERDE.getValue())&& (cabVO.asInt("CODCIDPREST") > 0)){
			// The int code read from the work city becomes text through String.valueOf, so 123
			// becomes "123".
			codMunicipio = String.valueOf(cabVO.asInt("CidadeTrabalho.CODMUNFIS"));					
		}else{
			codMunicipio = super.getCodMunicipioIncidencia(resumoServicos);
		}
									
		return codMunicipio;
	}
}
