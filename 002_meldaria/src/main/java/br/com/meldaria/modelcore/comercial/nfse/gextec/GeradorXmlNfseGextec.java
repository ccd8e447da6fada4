/*
 * Adapts the ABRASF 2.01 generator to the Gextec layout. It points at its own marker interface and
 * writes the customer identification, dropping the group or its parts when data is null. It
 * left-pads the service list code to four digits. It tells the base class to drop aliquota and ISS
 * value when the incidence municipality equals the provider's.
 */
package br.com.meldaria.modelcore.comercial.nfse.gextec;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf201;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import org.jdom.Element;

public class GeradorXmlNfseGextec extends GeradorXMLNfseAbrasf201 {

	public GeradorXmlNfseGextec(DynamicVO cabVO){
		super(cabVO);
	}
	
	@Override
	protected Class getClassResourceLoarder() {
		return NFSeGextecResourceLoarder.class;
	}
	
	/** 
	 *  Identificação do Tomador.  
	 */
	@Override
	protected void preencherIdentificacaoTomador(org.jdom.Element tomadorElem, Pessoa tomador) throws Exception {
		org.jdom.Element identificacaoTomadorElem = XMLUtils.SimpleXPath.selectSingleNode(tomadorElem, "IdentificacaoTomador");
		// Sem CPF/CNPJ e sem inscrição municipal o grupo de identificação é removido
		if(tomador.getCpfCnpj() == null && tomador.getInscricaoMunicipal() == null) {
			XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "IdentificacaoTomador");
		} else {		
			preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(identificacaoTomadorElem, "CpfCnpj"), tomador.getCpfCnpj());
			setElementSeNuloRemove(identificacaoTomadorElem, "InscricaoMunicipal", tomador.getInscricaoMunicipal());
			setElementSeNuloRemove(identificacaoTomadorElem, "InscricaoEstadual", tomador.getInscricaoEstadual());
		}
	}
	
	@Override
	protected String getItemListaServicos(String codLst){
		// Null or zero raises CORE_E05154 as a RuntimeException. Non-numeric text makes parseInt
		// throw NumberFormatException.
		if (codLst == null || Integer.parseInt(codLst) == 0){
			throw (RuntimeException) SKError.registry(TSLevel.ERROR, "CORE_E05154", new RuntimeException("Tipo de serviço deve ser informado no cadastro do serviço ou na aliquota de ISS." ));
		}
		if (Integer.parseInt(codLst) == 0){
			codLst = "0000";
		}
		final StringBuilder buf = new StringBuilder();
		buf.append(codLst);
		// Pads the original text on the left, so "701" becomes "0701". Codes of four or more
		// characters return unchanged.
		if(buf.length()<4){
			return StringUtils.padl(buf, 4, '0');			
		}
		return buf.toString();
	}
	
	@Override
    protected boolean removeAliquotaEValorISS(final ResumoServicos resumoServicos) throws Exception{
		return isMesmoMunicipio(resumoServicos);
    }

    private boolean isMesmoMunicipio(final ResumoServicos resumoServicos) throws Exception{
    	final Pessoa prestador = getDadosPrestador();
    	// Compares with equals, so both municipality codes must have the same type and format to
    	// match.
    	return (getCodMunicipioIncidencia(resumoServicos).equals(prestador.getEndereco().getCodigoMunicipio()));
    }
    
}
