/*
 * Shares the Prodata resource loader with GeradorXmlNfseProdata but also overrides how the ISS
 * rate is chosen.
 */
package br.com.meldaria.modelcore.comercial.nfse.prodata;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf201;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;

public class GeradorXmlNfseProdataQuirinopolis extends GeradorXMLNfseAbrasf201 {

	public GeradorXmlNfseProdataQuirinopolis(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeProdataResourceLoarder.class;
	}

	/**
	 * Returns the service summary's own ISS rate directly in place of the inherited getAliquota,
	 * so whatever rate the summary holds is used as-is.
	 */
	@Override
	protected double getAliquota(ResumoServicos resumos) {
		return resumos.getAliquotaISS();
	}
}
