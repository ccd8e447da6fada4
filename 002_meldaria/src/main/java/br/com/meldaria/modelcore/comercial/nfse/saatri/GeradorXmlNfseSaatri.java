/*
 * Adapts the shared ABRASF 2.01 generator for Saatri. It points template loading at this package,
 * names the batch RPS template, and translates internal operation-nature codes into the provider's
 * numbers. It also takes the cancellation municipality from the company's city and pads the
 * service list item to a fixed width.
 */
package br.com.meldaria.modelcore.comercial.nfse.saatri;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf201;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;

import com.meldaria.util.StringUtils;

import org.jdom.Element;

public class GeradorXmlNfseSaatri extends GeradorXMLNfseAbrasf201 {

	public GeradorXmlNfseSaatri(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeSaatriResourceLoarder.class;
	}

	@Override
	protected String getNameFileRPSEnvioLote() {
		return "NFSe-template-RPSEnvioLote.xml";
	}
	
	@Override
	protected String converterNaturezaOperacaoExigibilidade(String codigo) {
		if(NaturezaOperacaoExigibilidade.EXIGIVEL.getCodigo().equals(codigo)){
			codigo = "1";
		} else if(NaturezaOperacaoExigibilidade.NAO_INCIDENCIA.getCodigo().equals(codigo)){
			codigo = "2";
		} else if(NaturezaOperacaoExigibilidade.ISENCAO.getCodigo().equals(codigo)){
			codigo = "3";
		} else if(NaturezaOperacaoExigibilidade.IMUNE_EXPORTACAO.getCodigo().equals(codigo)){
			codigo = "5";
		} else if(NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_DECISAO_JUDICIAL.getCodigo().equals(codigo)){
			codigo = "6";
		} else if(NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_PROCEDIMENTO_ADMINISTRATIVO.getCodigo().equals(codigo)){
			codigo = "7";
		}
		
		return codigo;
	}
	
	@Override
	protected String getCodigoMunicipioParaCancelamento() {
		// Reads CODMUNFIS through the company's Cidade relation as an int, so the result is plain
		// digits with no leading zeros.
		return String.valueOf(this.empresaVO.asInt("Cidade.CODMUNFIS"));
	}
	
	@Override
	protected void preencherItemListaServico(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		// A null item becomes an empty string, so the indexOf below cannot throw.
		String itemLista = StringUtils.getNullAsEmpty(resumoServicos.getItemLista());
		
		boolean temSeparador = itemLista.indexOf('.') >= 0;
		
		// The dot counts toward the width, so a dotted item such as 1.05 is filled to 5 characters
		// and an undotted one such as 105 to 4.
		itemLista = StringUtils.stringZero(itemLista, temSeparador ? 5 : 4, false);
		
		setElementText(servicoElem, ".//ItemListaServico", itemLista);

	}

}
