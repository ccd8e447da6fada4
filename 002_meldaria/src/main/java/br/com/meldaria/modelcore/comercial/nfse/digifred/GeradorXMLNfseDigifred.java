/*
 * Adapts the ABRASF 2.00 generator to the Digifred layout. It keeps Aliquota and ValorISS, drops
 * the retention-responsible tag when ISS is not withheld, and strips CodigoPais and NumeroProcesso
 * from the service element. Lot sending uses the GerarNfseEnvio template file name.
 */
package br.com.meldaria.modelcore.comercial.nfse.digifred;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf200;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;

import com.meldaria.util.XMLUtils;

import org.jdom.Element;

public class GeradorXMLNfseDigifred extends GeradorXMLNfseAbrasf200 {
	
	/**
	 * The company's fiscal city code, read by a field initializer, which runs after super(cabVO)
	 * returns.
	 */
	int municipio = empresaVO.asInt("Cidade.CODMUNFIS"); 

	public GeradorXMLNfseDigifred(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected boolean removeAliquotaEValorISS(ResumoServicos resumoServicos) throws Exception {
		// Returning false keeps Aliquota and ValorISS in every case.
		return false;
	}
	@Override
	protected boolean removeRespRetencaoIssNaoRetido() {
		return true;
	}
	
	@Override
	protected boolean removeCodigoPais() {
		return true;
	}
	
	@Override
	protected void resolverCodigoPais(Element servicoElem) throws Exception {
		XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoPais");
	}
	

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeDigifredResourceLoarder.class;
	}
	
	@Override
	protected String getNameFileRPSEnvioLote() {
		return "NFSe-template-GerarNfseEnvio.xml";
	}
	
	@Override
	protected void resolverNumeroProcesso(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		XMLUtils.removeChildIgnoringNameSpace(servicoElem, "NumeroProcesso");
	}

}
