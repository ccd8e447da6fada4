/*
 * Builds Uberaba NFS-e XML on the GeradorXMLNfseAbrasf202 generator. After the base class fills
 * the service, only one of the ISS value tags is kept. The base class is pointed at the ABRASF
 * 2.02 cancel and batch-send templates.
 */
package br.com.meldaria.modelcore.comercial.nfse.uberaba;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf202;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;

import com.meldaria.util.XMLUtils;

import org.jdom.Element;

public class GeradorXMLNfseUberaba extends GeradorXMLNfseAbrasf202 {

	public GeradorXMLNfseUberaba(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override protected Class getClassResourceLoarder()
	{
		return NFSeUberabaResourceLoarder.class;
	}
    
    @Override protected void preencherServico(Element rpsElem, ResumoServicos resumoServicos)
        throws Exception
    {
        // The superclass fills the service first, because the pruning below selects
        // .//Servico/Valores inside the already populated rpsElem.
        super.preencherServico(rpsElem, resumoServicos);

        // se o iss for retido
        if (resumoServicos.isIssRetido()) {
            // remove a tag ValorIss; caso contrário, remove a tag ValorIssRetido
            XMLUtils.removeChildIgnoringNameSpace(XMLUtils.SimpleXPath.selectSingleNode(rpsElem, (((".//Servico/Valores"))) ), "ValorIss");
        } else {
            XMLUtils.removeChildIgnoringNameSpace(XMLUtils.SimpleXPath.selectSingleNode(rpsElem, (((".//Servico/Valores"))) ), "ValorIssRetido");
        }
    }

	/**
	 * Both template names point at the shared ABRASF 2.02 files, not at names specific to this
	 * municipality.
	 */
	@Override protected String getNameFileCancelamento() {
		return "NFSe-template-Cancelar-Abrasf202.xml";
	}

    @Override protected String getNameFileRPSEnvioLote() {
        return "NFSe-template-RPSEnvioLote-Abrasf202.xml";
    }
}
