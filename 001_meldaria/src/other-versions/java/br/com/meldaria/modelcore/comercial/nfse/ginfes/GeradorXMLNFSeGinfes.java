/*
 * Builds the GINFES RPS and cancellation XML on top of the ABRASF 1.00 generator, refining what
 * the base class writes into the Servico and Valores elements according to the company's fiscal
 * city code (CODMUNFIS). Each RPS override first lets the base class fill the elements and then
 * zeroes ISS, removes optional tags or rewrites the service code for specific municipalities. The
 * removal rules live in protected predicates that subclasses may override.
 */
package br.com.meldaria.modelcore.comercial.nfse.ginfes;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfseAbrasf100;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;

import com.meldaria.util.XMLUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXMLNFSeGinfes extends GeradorXmlNfseAbrasf100 {

	public GeradorXMLNFSeGinfes(DynamicVO cabVO) {
		super(cabVO);
	}
 
	@Override
	protected Class getClassResourceLoarder() {
		return NFSeGinfesResourceLoarder.class;
	}

	@Override
	protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		// Runs first so the Valores element and its children exist before they are overwritten or
		// removed below.
		super.preencherValores(servicoElem, resumoServicos);
		
		int municipio = empresaVO.asInt("Cidade.CODMUNFIS");
		
		Element valoresElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, "Valores");

		// Simples companies without retained ISS send ValorIss as zero; in Rio Claro this applies
		// only when the regime code is not "2".
		if (MunicipioIBGE.RIO_CLARO.getValue() == municipio) {
			if (!"2".equals(getCodRegimeTributacao())) {
				if(empresaVO.asBoolean("SIMPLES") && !resumoServicos.isIssRetido()) {
					setElementText(valoresElem, "ValorIss", getDecimalFormatValor().format(0L));
				}
			}
		} else {
			if (empresaVO.asBoolean("SIMPLES") && !resumoServicos.isIssRetido()) {
				setElementText(valoresElem, "ValorIss", getDecimalFormatValor().format(0L));
			}
		}
		
		if (removeTagIssRetido(resumoServicos)) {
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorIssRetido");
		}
		
		if (removeDescCondicionalEIncondicional()) {
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "DescontoCondicionado");
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "DescontoIncondicionado");
		}

		if (removeOutrasRetencoes()) {
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "OutrasRetencoes");
		}
	}

	@Override
	protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
		// These XPath expressions match anywhere in the document, filling the company CNPJ, the
		// municipal registration and the NFS-e number recorded on the header.
		setElementText(xmlDoc.getRootElement(), ".//Cnpj", empresaVO.asString("CGC"));
		setElementText(xmlDoc.getRootElement(), ".//InscricaoMunicipal", empresaVO.asString("INSCMUN"));
		setElementText(xmlDoc.getRootElement(), ".//NumeroNfse", cabVO.asString("NUMNFSE"));
	}
	
	 @Override
	 protected void preencherServico(Element rpsElem, ResumoServicos resumoServicos) throws Exception {
		 super.preencherServico(rpsElem, resumoServicos);
		 
		 int municipio = empresaVO.asInt("Cidade.CODMUNFIS");
			Element servicoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Servico");
			
			// CodigoCnae is removed for every municipality after the base class fills it.
			XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoCnae");
			
			if (MunicipioIBGE.SAO_JOSE_DA_LAPA.getValue() == municipio) {
				setElementText(servicoElem, ".//CodigoTributacaoMunicipio", resumoServicos.getItemLista());
			}
	 }
	 
	 @Override
	protected DecimalFormat getDecimalFormatAliquota() {
		int municipio = empresaVO.asInt("Cidade.CODMUNFIS");
		
		if (MunicipioIBGE.CONTAGEM.getValue() == municipio || MunicipioIBGE.RIBEIRAO_PRETO.getValue() == municipio) {
			// Contagem and Ribeirão Preto get four decimals and every other city gets two, so 0.05
			// becomes "0.0500" or "0.05". The US symbols force a dot as separator, and each call
			// also overwrites the decFormatAliq field.
			decFormatAliq = new DecimalFormat("0.0000",new DecimalFormatSymbols(new Locale("en", "US")));
		} else {
			decFormatAliq = new DecimalFormat("0.00",new DecimalFormatSymbols(new Locale("en", "US")));
		}
		
		return decFormatAliq;
	}
	 
	/**
	 * Retorna se a tag ValorIssRetido deve ser removida
	 */
	protected boolean removeTagIssRetido(ResumoServicos resumoServicos) {
		return false;
	}
	
	protected boolean removeDescCondicionalEIncondicional() {
		// Both discount tags are dropped for Paulínia, Rio Claro, Contagem, Hortolândia, Betim and
		// Maceió.
		return MunicipioIBGE.PAULINIA.getValue() == empresaVO.asInt("Cidade.CODMUNFIS") || 
				MunicipioIBGE.RIO_CLARO.getValue() == empresaVO.asInt("Cidade.CODMUNFIS") ||
				MunicipioIBGE.CONTAGEM.getValue() == empresaVO.asInt("Cidade.CODMUNFIS") ||
				MunicipioIBGE.HORTOLANDIA.getValue() == empresaVO.asInt("Cidade.CODMUNFIS") ||
				MunicipioIBGE.BETIM.getValue() == empresaVO.asInt("Cidade.CODMUNFIS") ||
				MunicipioIBGE.MACEIO.getValue() == empresaVO.asInt("Cidade.CODMUNFIS");
	}
	
	protected boolean removeOutrasRetencoes() {
		// OutrasRetencoes is dropped for a narrower set of cities than the discount tags:
		// Paulínia, Rio Claro and Contagem.
		return MunicipioIBGE.PAULINIA.getValue() == empresaVO.asInt("Cidade.CODMUNFIS") || 
				MunicipioIBGE.RIO_CLARO.getValue() == empresaVO.asInt("Cidade.CODMUNFIS") ||
				MunicipioIBGE.CONTAGEM.getValue() == empresaVO.asInt("Cidade.CODMUNFIS");
	}
	
	@Override
	protected boolean temTagCodigoPais() {
		return false;
	}
	
	@Override
	protected boolean removeCodigoTributacaoMunicipio() {
		return MunicipioIBGE.HORTOLANDIA.getValue() == empresaVO.asInt("Cidade.CODMUNFIS");
	}
}
