/*
 * Builds the RPS XML for this NFS-e layout on top of the ABRASF 2.04 generator, changing how the
 * superclass fills the provider, taker, series, service item and values. preencheDadosRPS runs the
 * superclass fill first, then serializes the finished Rps element and writes a SHA-512 integrity
 * hash into the root when the company's municipality code matches Limeira's. The Limeira code also
 * decides temServicoEspecificoSubstituicaoNfse. When getTipoAmbiente() returns 2, fixed document
 * numbers replace the real ones and the tax rate and ISS value are removed.
 */
package br.com.meldaria.modelcore.comercial.nfse.iiBrasil;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf204;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.xml.bind.DatatypeConverter;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class GeradorXMLNfseIIBrasil extends GeradorXMLNfseAbrasf204 {

	/**
	 * Field initializers run after super(cabVO) returns, so empresaVO must already be set by the
	 * superclass constructor.
	 */
	int municipio = empresaVO.asInt("Cidade.CODMUNFIS");
	/**
	 * The pt-BR symbols make the decimal separator a comma; for example 7.2 formats as "07,20".
	 */
	private DecimalFormat decFormat2CasasVirgula = new DecimalFormat("00.00", new DecimalFormatSymbols(new Locale("pt", "BR")));
	private boolean paramAtualizaTomadorForaLimeira;

	public GeradorXMLNfseIIBrasil(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
		super.preencheDadosRPS(jdbc, xmlDoc);

		Element rootElem = xmlDoc.getRootElement();
		//Se tem tag integridade
		if (temTagIntegridade()) {
			String token = empresaFinanceiroVO.asString("CHAVEACESSONFSE");//Token da chave integrity
			// When the company has no key, a fixed placeholder is hashed instead, so the tag is
			// still filled.
			if(StringUtils.isEmpty(token)){
				token = "CHAVE_ACESSO_NFSE_PLACEHOLDER";
			}
			// The Rps element is serialized in compact UTF-8 form after the superclass fill, so
			// the hash covers every value already written.
			Element corpoRps = XMLUtils.SimpleXPath.selectSingleNode(xmlDoc.getRootElement(), ".//Rps");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			XMLOutputter outter = new XMLOutputter();
			Format format = Format.getCompactFormat();
			format.setEncoding("UTF-8");
			outter.setFormat( format );
			outter.output(corpoRps, out);
			out.flush();
			String corpoRps2 = out.toString("UTF-8");

			// The serialized child keeps the default namespace declaration, which is stripped so
			// only the bare element text is hashed.
			corpoRps2 = corpoRps2.replace("xmlns=\"http://www.abrasf.org.br/nfse.xsd\"","");


			setElementText(rootElem, "Integridade", montarHashTagIntegridade(token, replaceHash(corpoRps2)));
		} else {
			//se n tem tag integridade
			XMLUtils.removeChildIgnoringNameSpace(rootElem, "Integridade");
		}
	}

	private String montarHashTagIntegridade(String token, String conteudoRPS) throws NoSuchAlgorithmException {

		// The token is appended after the cleaned RPS text, so the digest covers content followed
		// by key.
		String hash = conteudoRPS + token;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			// After replaceHash the content is printable ASCII only, so its bytes do not depend on
			// the default charset.
			md.update(hash.getBytes());
			byte[] byteData = md.digest();
			// The 64-byte digest becomes 128 lowercase hex characters.
			return DatatypeConverter.printHexBinary(byteData).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			System.out.println("Algoritmo SHA-512 n\u00e3o encontrado");
			throw e;
		}
	}

	@Override
	protected void preencherPrestador(Element rpsElem, Pessoa prestador) throws Exception {
		String tagName = "Prestador";
		Element prestadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, tagName);
		// With environment 2 the provider gets fixed CNPJ and municipal registration values
		// instead of the real ones.
		if (getTipoAmbiente() == 2) {
			this.preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(prestadorElem, "CpfCnpj"), "88888888888888");
			setElementText(prestadorElem, "InscricaoMunicipal", "123456");
		} else {
			this.preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(prestadorElem, "CpfCnpj"), prestador.getCpfCnpj());
			setElementText(prestadorElem, "InscricaoMunicipal", prestador.getInscricaoMunicipal());
		}

	}

	@Override
	protected void preencherIdentificacaoTomador(Element tomadorElem, Pessoa tomador) throws Exception {
		Element identificacaoTomadorElem = XMLUtils.SimpleXPath.selectSingleNode(tomadorElem, "IdentificacaoTomador");
		// With neither CPF/CNPJ nor municipal registration, the whole identification block is
		// dropped.
		if (tomador.getCpfCnpj() == null && tomador.getInscricaoMunicipal() == null) {
			XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "IdentificacaoTomador");
		} else {
			if (getTipoAmbiente() == 2) {
				this.preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(identificacaoTomadorElem, "CpfCnpj"), "55555555555555");
			} else {

				this.preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(identificacaoTomadorElem, "CpfCnpj"), tomador.getCpfCnpj());
			}
			setElementSeNuloRemove(identificacaoTomadorElem, "InscricaoMunicipal", tomador.getInscricaoMunicipal());
		}

	}

	@Override
	protected void preencherTomador(Element rpsElem, Pessoa tomador) throws Exception {
		super.preencherTomador(rpsElem, tomador);

		// Read again on every call and stored, overwriting any value passed to the setter.
		paramAtualizaTomadorForaLimeira = MGECoreParameter.getParameterAsBoolean("mgecom.nfse.atualiza.tomador.limeira");

		Element tomadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "TomadorServico");

		// "1" is sent only when the parameter is on and the taker is outside Limeira; otherwise
		// "2".
		if (paramAtualizaTomadorForaLimeira && !ehTomadorLimeira(tomador)) {
			setElementText(tomadorElem, "AtualizaTomador", "1");
		} else {
			setElementText(tomadorElem, "AtualizaTomador", "2");
		}

		setElementText(tomadorElem, "TomadorExterior", ehTomadorEstrangeiro() ? "1" : "2");
	}

	@Override
	protected void preencherIdentificacaoRPs(Element rpsElem) throws Exception{
		super.preencherIdentificacaoRPs(rpsElem);
		// Only the series "RPS" is renamed, and only when the inherited flag is set; any other
		// series passes through unchanged.
		if(paramTrocarSerieRPSParaRPSL && "RPS".equals(cabVO.asString("SERIENOTA"))){
			setElementText(rpsElem, ".//IdentificacaoRps/Serie", "RPSL");
		} else{
			setElementText(rpsElem, ".//IdentificacaoRps/Serie", cabVO.asString("SERIENOTA"));
		}
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeIIBrasilResourceLoarder.class;
	}

	@Override
	protected boolean removeCodigoPais() {
		return true;
	}

	protected boolean temTagIntegridade(){
		// Only the company's own municipality decides this, not the taker's.
		if(MunicipioIBGE.LIMEIRA.getValue() == municipio){
			return true;
		}else{
			return false;
		}
	}

	protected boolean ehTomadorLimeira(Pessoa tomador){
		// Integer.parseInt throws NumberFormatException if the taker's municipality code is null
		// or not numeric.
		int municipioTomador = Integer.parseInt(tomador.getEndereco().getCodigoMunicipio());
		if(MunicipioIBGE.LIMEIRA.getValue() == municipioTomador){
			return true;
		}else{
			return false;
		}
	}

	@Override
	protected boolean removeCodTributacao(ResumoServicos resumoServicos) {
		return true;
	}

	@Override
	protected boolean temTagRegimeEspecialTributacao() {
		return false;
	}

	@Override
	protected boolean temTagOptanteSimplesNacional() {
		return false;
	}

	@Override
	protected boolean temTagIncentivoFiscal() {
		return false;
	}

	@Override
	protected boolean enviarTagValTotTributos() {
		return true;
	}

	@Override
	protected boolean enviarTagNifTomador() {
		return false;
	}

	@Override
	protected boolean usarTemplateRpsSubstituido() {
		return true;
	}

	@Override
	public boolean temServicoEspecificoSubstituicaoNfse() {
		// Returns the inverse of temTagIntegridade for the same municipality code.
		if(MunicipioIBGE.LIMEIRA.getValue() == municipio){
			return false;
		}else{
			return true;
		}
	}

	@Override
	protected Document getTemplateRPS() throws Exception {
		return getTemplate("NFSe-template-GerarNfseEnvio.xml");
	}

	@Override
	protected boolean temTagExigibilidadeISS() {
		return false;
	}

	//Esse metodo so faz alguns replaces no xml da nota que ficará entre a tag <RPS> e </RPS> com a finalidade de gerar o codigo de integridade
    private static String replaceHash(String texto) {
        // Drops every character outside 0x20 to 0x7E, such as newlines, tabs and accented letters,
        // then every space. For example, "<Valor> 1 </Valor>" becomes "<Valor>1</Valor>", and "<a
        // b=\"c\">" becomes "<ab=\"c\">".
        texto = texto.replaceAll("[^\\x20-\\x7E]+", "");
        texto = texto.replaceAll("[ ]+", "");
        return texto;
    }
    
    @Override
    protected void preencherItemListaServico(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
    	
		if(removerPontoListaServico()) {
			// Strips all dots, so "7.02" becomes "702".
			setElementText(servicoElem, ".//ItemListaServico", resumoServicos.getItemLista().replace(".", ""));
		} else {
			setElementText(servicoElem, ".//ItemListaServico",
					decFormat2CasasVirgula.format(Double.valueOf(resumoServicos.getItemLista())).replace(",", "."));
		}
    }

    @Override
    protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
        super.preencherValores(servicoElem, resumoServicos);

        Element valoresElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, "Valores");
        // Runs after the superclass fill, so these tags are removed even if the superclass wrote
        // them.
        if (getTipoAmbiente() == 2) {
            XMLUtils.removeChildIgnoringNameSpace(valoresElem, "Aliquota");
            XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorIss");
        }
    }

	/**
	 * Holds whatever the last preencherTomador call or the setter stored.
	 */
	public boolean isParamAtualizaTomadorForaLimeira() {
		return paramAtualizaTomadorForaLimeira;
	}

	public void setParamAtualizaTomadorForaLimeira(boolean paramAtualTomadorForaLimeira) {
		this.paramAtualizaTomadorForaLimeira = paramAtualTomadorForaLimeira;
	}

}
