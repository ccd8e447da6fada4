/*
 * Builds the Fiorilli NFS-e XML on top of the ABRASF 2.01 generator, loading the GerarNfseEnvio
 * template and adjusting the hooks for the tomador's country code and for issuing companies whose
 * fiscal city is Pradópolis.
 */
package br.com.meldaria.modelcore.comercial.nfse.fiorilliNew;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf201;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;

import com.meldaria.util.StringUtils;

import org.jdom.Element;

public class GeradorXMLNfseFiorilliNew extends GeradorXMLNfseAbrasf201 {

	public GeradorXMLNfseFiorilliNew(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeFiorilliNewResourceLoarder.class;
	}

	@Override
	protected String getNameFileRPSEnvioLote() {
		return "NFSe-template-GerarNfseEnvio.xml";
	}

	@Override
	protected boolean permiteNaoInformarRegimeEspecial() {
		return true;
	}
	
	@Override
	protected boolean removeCodigoPais(Pessoa tomador) {
		// Keeps the country code only when the tomador's municipality code is "9999999"; any other
		// code, null included, asks for its removal.
		return !"9999999".equals(tomador.getEndereco().getCodigoMunicipio());
	}
	
	@Override
	protected boolean getCodMunicipioEmpresa() {
		// Answers whether the company's fiscal city (CODMUNFIS) is Pradópolis.
		int municipio = empresaVO.asInt("Cidade.CODMUNFIS");
		
		return MunicipioIBGE.PRADOPOLIS.getValue() == municipio;
	}
	
	@Override
	protected void preencherItemListaServico(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		// The dot-removal rule is checked first and wins over the Pradópolis padding, so "1.05"
		// becomes "105". Otherwise, in Pradópolis the item is left-padded with '0' to five
		// characters, so "1.05" becomes "01.05". Elsewhere it is sent unchanged.
		if (removerPontoListaServico()) {
			setElementText(servicoElem, ".//ItemListaServico", resumoServicos.getItemLista().replace(".", ""));
		} else if (empresaVO.asInt("Cidade.CODMUNFIS") == MunicipioIBGE.PRADOPOLIS.getValue()) {
			setElementText(servicoElem, ".//ItemListaServico", StringUtils.padl(resumoServicos.getItemLista(), 5, '0'));
		} else {
			setElementText(servicoElem, ".//ItemListaServico", resumoServicos.getItemLista());
		}
	}
}
