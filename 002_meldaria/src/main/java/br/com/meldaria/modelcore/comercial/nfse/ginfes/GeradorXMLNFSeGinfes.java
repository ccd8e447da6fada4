/*
 * Specializes the Abrasf 1.0 NFS-e generator by editing the XML the parent builds. Each decision
 * is keyed on the fiscal municipality code read from the company's city. Every override calls
 * super first, so value changes and tag removals act on Valores and Servico after the parent has
 * filled them. ISS is zeroed for Simples Nacional companies without retained ISS, discount and
 * retention tags are dropped for listed municipalities, and the aliquot format switches between
 * four and two decimals.
 */
package br.com.meldaria.modelcore.comercial.nfse.ginfes;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfseAbrasf100;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Gerador de XML NFS-e Ginfes, padrão Abrasf 1.0.
 */
public class GeradorXMLNFSeGinfes extends GeradorXmlNfseAbrasf100{
	
	public GeradorXMLNFSeGinfes(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeGinfesResourceLoarder.class;
	}
	
	@Override
	protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		// The parent must build Valores first; every step below rewrites or removes its children.
		super.preencherValores(servicoElem, resumoServicos);		
		int municipio = empresaVO.asInt("Cidade.CODMUNFIS"); 
		
		Element valoresElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, "Valores");
		
		// When the inherited check says the aliquot and ISS value are to be removed, the zeroing
		// below is skipped, but the tag removals further down still run.
		if (!this.ehRemoveAliquotaEValorISS(resumoServicos)) {
			// Rio Claro adds one condition: a null regime code counts as not "2", so it still
			// reaches the Simples check.
			if (MunicipioIBGE.RIO_CLARO.getValue() == municipio) {				
				// Rio Claro: qualquer regime tributario, menos o 2
				if (!"2".equals(this.getCodRegimeTributacao())) {
					// Retained ISS keeps the value the parent wrote; only a Simples company whose
					// ISS is not retained gets zero in the value format.
					if (empresaVO.asBoolean("SIMPLES") && !resumoServicos.isIssRetido()) {
						// Simples Nacional => Valor do ISS = 0
						setElementText(valoresElem, "ValorIss", this.getDecimalFormatValor().format(0));
					}
				}
			} 
			else {
				if (empresaVO.asBoolean("SIMPLES") && !resumoServicos.isIssRetido()) {
					// Simples Nacional => Valor do ISS = 0
					setElementText(valoresElem, "ValorIss", this.getDecimalFormatValor().format(0));
				}	
			}
		}
		
		// Returns false here, so ValorIssRetido stays unless a subclass overrides the hook.
		if (this.removeTagIssRetido(resumoServicos)) {
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorIssRetido");
		}
		
		if (this.removeDescCondicionalEIncondicional()) {
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "DescontoCondicionado");
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "DescontoIncondicionado");
		}
		
		if (this.removeOutrasRetencoes()) {
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "OutrasRetencoes");
		}
	}
	
	@Override
	protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo)throws Exception {
		// The motivo argument is not written; only identifiers from the company record and the
		// header's NFS-e number go into the request.
		setElementText(xmlDoc.getRootElement(), ".//Cnpj", empresaVO.asString("CGC"));
		setElementText(xmlDoc.getRootElement(), ".//InscricaoMunicipal", empresaVO.asString("INSCMUN"));	
		setElementText(xmlDoc.getRootElement(), ".//NumeroNfse", cabVO.asString("NUMNFSE") );	
	}

	@Override
	protected void preencherServico(Element rpsElem, ResumoServicos resumoServicos) throws Exception {
		super.preencherServico(rpsElem, resumoServicos);
		
		int municipio = empresaVO.asInt("Cidade.CODMUNFIS");
		Element servicoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Servico");
		// CodigoCnae is removed for every municipality, not only the two below.
		XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoCnae");
		
		if (MunicipioIBGE.SAO_JOSE_DA_LAPA.getValue() == municipio ||
			MunicipioIBGE.HORTOLANDIA.getValue() == municipio) {
			// For these two cities the service list item code doubles as the municipal tax code.
			setElementText(servicoElem, ".//CodigoTributacaoMunicipio", resumoServicos.getItemLista());
		}
	}
	
	@Override
	protected DecimalFormat getDecimalFormatAliquota() {
		int municipio = empresaVO.asInt("Cidade.CODMUNFIS");
		
		// && binds tighter than ||, so the parameter test is one operand; contains is a substring
		// match on the code's text, so a parameter "1111111,2222222" selects four decimals for
		// municipality 2222222.
		if(StringUtils.isNotEmpty(paramMunicipiosAliquotaDecimal4) && paramMunicipiosAliquotaDecimal4.contains(String.valueOf(municipio)) 
				|| MunicipioIBGE.CONTAGEM.getValue() == municipio
				|| MunicipioIBGE.RIBEIRAO_PRETO.getValue() == municipio
				|| MunicipioIBGE.BETIM.getValue() == municipio){
			// The en_US symbols give a dot separator, so an aliquot of 5 becomes "5.0000" here and
			// "5.00" in the other branch; the result is also kept in decFormatAliq.
			decFormatAliq = new DecimalFormat("0.0000", new DecimalFormatSymbols(new Locale("en","US")));			
		} else {
			decFormatAliq = new DecimalFormat("0.00", new DecimalFormatSymbols(new Locale("en","US")));
		}
		
		return decFormatAliq;
	}
	
	@Override
	protected boolean temTagCodigoPais() {
		return false;
	}
	
	@Override
	protected boolean removeCodigoTributacaoMunicipio() {
		return false;
	}
	
	protected boolean removeTagIssRetido(ResumoServicos resumoServicos) {
		return false;
	}

	/**
	 * Six municipalities drop both discount tags from Valores.
	 */
	protected boolean removeDescCondicionalEIncondicional() {
		return MunicipioIBGE.PAULINIA.getValue() == empresaVO.asInt("Cidade.CODMUNFIS") ||
				MunicipioIBGE.RIO_CLARO.getValue() == empresaVO.asInt("Cidade.CODMUNFIS") ||
				MunicipioIBGE.CONTAGEM.getValue() == empresaVO.asInt("Cidade.CODMUNFIS") ||
				MunicipioIBGE.HORTOLANDIA.getValue() == empresaVO.asInt("Cidade.CODMUNFIS") ||
				MunicipioIBGE.BETIM.getValue() == empresaVO.asInt("Cidade.CODMUNFIS") ||
				MunicipioIBGE.MACEIO.getValue() == empresaVO.asInt("Cidade.CODMUNFIS");
	}

	protected boolean removeOutrasRetencoes() {
		return MunicipioIBGE.PAULINIA.getValue() == empresaVO.asInt("Cidade.CODMUNFIS") ||
				MunicipioIBGE.RIO_CLARO.getValue() == empresaVO.asInt("Cidade.CODMUNFIS") ||
				MunicipioIBGE.CONTAGEM.getValue() == empresaVO.asInt("Cidade.CODMUNFIS");
	}
}
