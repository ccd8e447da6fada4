/*
 * Builds the ABRASF 2.04 NFS-e XML for Uberlândia by overriding hooks of the shared generator:
 * flag methods switch template tags on or off, and fill methods write or remove elements in the
 * loaded template. buscaCodigoMunicipio stores the chosen city in cidadeMunicipioVO. getCodigoPais
 * and isMunicipioPrestadorResponsavelPeloIss read that field, so the service municipality must be
 * resolved before either runs. ISS decisions combine Simples Nacional status, ISS withholding, the
 * ENVINFISSSOMDEVIDO flag and the municipality of incidence. These decisions drive which value
 * tags are kept and how much ISS is taken out of the tax total. Substitution and cancellation
 * requests reuse the RPS filling and then set the Id attributes from the filled numbers.
 */
package br.com.meldaria.modelcore.comercial.nfse.uberlandia;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.Endereco;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf204;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.LocalTributacao;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class GeradorXmlNfseUberlandia extends GeradorXMLNfseAbrasf204 {
	int municipio = empresaVO.asInt("Cidade.CODMUNFIS");

	/**
	 * Uses pt-BR symbols, so the decimal separator is a comma and the pattern pads to two integer
	 * and two fraction digits, e.g. 5.5 becomes "05,50".
	 */
	private DecimalFormat decFormat2CasasVirgula = new DecimalFormat("00.00", new DecimalFormatSymbols(new Locale("pt", "BR")));

	private boolean paramAtualizaTomadorForaLimeira;
	DynamicVO cidadeMunicipioVO;
	

	public GeradorXmlNfseUberlandia(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		return NFSeUberlandiaResourceLoader.class;
	}

	@Override
	protected boolean removeCodigoPais() {
		return true;
	}
	
	@Override
	protected boolean temTagCodigoPais() {
		return false;
	}

	/**
	 * Ignores the tomador and always removes the country code, the same as the no-argument
	 * version.
	 */
	@Override
	protected boolean removeCodigoPais(Pessoa tomador) {
		return removeCodigoPais();
	}

	protected boolean temTagIntegridade() {
		return false;
	}

	@Override
	protected boolean removeCodTributacao(ResumoServicos resumoServicos) {
		return false;
	}

	@Override
	protected boolean temTagRegimeEspecialTributacao() {
		return true;
	}

	@Override
	protected boolean temTagOptanteSimplesNacional() {
		return true;
	}

	@Override
	protected boolean temTagIncentivoFiscal() {
		return true;
	}

	@Override
	protected boolean enviarTagValTotTributos() {
		return true;
	}

	@Override
	protected boolean enviarTagNifTomador() {
		return true;
	}

	@Override
	protected boolean usarTemplateRpsSubstituido() {
		return true;
	}

	@Override
	public boolean temServicoEspecificoSubstituicaoNfse() {
		return true;
	}

	@Override
	protected Document getTemplateRPS() throws Exception {
		return getTemplate("NFSe-template-GerarNfseEnvio.xml");
	}

	@Override
	protected boolean temTagExigibilidadeISS() {
		return true;
	}

	/**
	 * Strips every character outside printable ASCII (0x20 to 0x7E) and then all spaces, e.g. "A
	 * B\tC" becomes "ABC".
	 */
	private static String replaceHash(String texto) {
		texto = texto.replaceAll("[^\\x20-\\x7E]+", "");
		texto = texto.replaceAll("[ ]+", "");
		return texto;
	}

	@Override
	protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
		// The parent fills the RPS first; only Competencia is then overwritten, with the first day
		// of DTNEG's month, e.g. a sale dated on the 17th yields the 1st of that month.
		super.preencheDadosRPS(jdbc, xmlDoc);
		Element rootElem = xmlDoc.getRootElement();
		Element rpsElem = getRpsElement(rootElem);
		Element infDeclaracaoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "InfDeclaracaoPrestacaoServico");
		setElementText(infDeclaracaoElem, ".//Competencia", getDateFormat().format(TimeUtils.getMonthStart(cabVO.asTimestamp("DTNEG"))));
	}

	@Override
	protected void preencherEnderedoTomador(Element tomadorElem, Pessoa tomador) throws Exception {
        Element enderecoElem = XMLUtils.SimpleXPath.selectSingleNode(tomadorElem, "Endereco");
		Element enderecoExteriorElem = XMLUtils.SimpleXPath.selectSingleNode(tomadorElem, "EnderecoExterior");
		Endereco endereco = tomador.getEndereco();
		// UF "EX" marks a foreign address: only EnderecoExterior is kept, with the country code
		// left-padded to four digits (e.g. "58" becomes "0058") and one text line built by
		// montaEndereco.
		if (!"EX".equals(endereco.getUf())) {
			XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "EnderecoExterior");
			setElementText(enderecoElem, "Endereco", endereco.getLogradouro());
			setElementText(enderecoElem, "Numero", endereco.getNumero());
			setElementSeNuloRemove(enderecoElem, "Complemento", endereco.getComplemento());
			setElementText(enderecoElem, "Bairro", endereco.getBairro());
			setElementText(enderecoElem, "CodigoMunicipio", endereco.getCodigoMunicipio());
			setElementText(enderecoElem, "Uf", endereco.getUf());
		} else {
			XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "Endereco");
			setElementText(enderecoExteriorElem, "CodigoPais", StringUtils.padl(endereco.getCodigoPaisFis(), 4, '0'));
			setElementText(enderecoExteriorElem, "EnderecoCompletoExterior", montaEndereco(endereco));
		}
		// Cep is decided by ehTomadorEstrangeiro, not by the UF test above, so the two checks can
		// differ for the same tomador.
		if (ehTomadorEstrangeiro()) {
			XMLUtils.removeChildIgnoringNameSpace(enderecoElem, "Cep");
		} else {
			setElementText(enderecoElem, "Cep", endereco.getCep());
		}			
	}

	 private String montaEndereco(Endereco endereco) {
			// Joins tipo, logradouro, number, bairro and município as "Rua X, Nr. 10, Centro,
			// Cidade"; null parts appear as the text "null".
			return endereco.getTipoLogradouro() + " " + endereco.getLogradouro() + ", Nr. " + endereco.getNumero() + ", " + endereco.getBairro() + ", " + endereco.getMunicipio();
	    }

	@Override
	protected void preencherServico(Element rpsElem, ResumoServicos resumoServicos) throws Exception {
		super.preencherServico(rpsElem, resumoServicos);
        // Itens is kept only when this company's CODEMP text appears anywhere in the parameter
        // string; otherwise the template's Itens element is removed.
        String multItemNfseUdi = MGECoreParameter.getParameterAsString("mgecom.lista.emp.mult.item.nfse.udi");
        Element servicoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Servico");
		if (multItemNfseUdi.contains(cabVO.asBigDecimal("CODEMP").toString())) {
			preencheItens(servicoElem);
		} else {
			XMLUtils.removeChildIgnoringNameSpace(servicoElem, "Itens");
		}
	}

	@Override
	protected String getCodigoPais() {
		// Depends on cidadeMunicipioVO, which buscaCodigoMunicipio sets. A fiscal municipality
		// code of 9999999 returns the UF's country code (zero when the UF has no country); any
		// other code returns "1058".
		DynamicVO ufVO = cidadeMunicipioVO.asDymamicVO("UnidadeFederativa");
		BigDecimal codPais = (ufVO.asDymamicVO("Pais") != null) ? ufVO.asBigDecimalOrZero("Pais.CODPAISFIS") : BigDecimalUtil.ZERO_VALUE;
		BigDecimal codMunFiscal = cidadeMunicipioVO.asBigDecimalOrZero("CODMUNFIS");
		return (new BigDecimal(9999999).compareTo(codMunFiscal) == 0) ? codPais.toString() : "1058";
	}

	@Override
	protected void buscaCodigoMunicipio(ResumoServicos resumoServicos, Element servicoElem, GeradorXmlNfse.CodigoMunicipio codMunicipioPrestacao) throws Exception {
		// Priority is the note's Cidade, then CidadeTrabalho, each only when its CODMUNFIS is
		// filled, and finally the company's city.
		DynamicVO cidadeVO = empresaVO.asDymamicVO("Cidade");
        if ((cabVO.asDymamicVO("Cidade") != null) && (cabVO.asBigDecimal("Cidade.CODMUNFIS") != null)) {
        	cidadeVO = cabVO.asDymamicVO("Cidade");
        } else if((cabVO.asDymamicVO("CidadeTrabalho") != null) && (cabVO.asBigDecimal("CidadeTrabalho.CODMUNFIS") != null)) {
        	cidadeVO = cabVO.asDymamicVO("CidadeTrabalho");
    	} 
        // Kept in the field for getCodigoPais and isMunicipioPrestadorResponsavelPeloIss, which
        // read it later in the same generation.
        cidadeMunicipioVO = cidadeVO;
		setElementText(servicoElem, "CodigoMunicipio", String.valueOf(cidadeVO.asBigDecimalOrZero("CODMUNFIS")));
	}

	@Override
	protected Boolean ehRemoveAliquotaEValorISS(ResumoServicos resumoServicos) throws Exception {
		// For a Simples Nacional company, Aliquota and ValorIss are removed unless the ISS is
		// withheld; other companies defer to the municipality-responsibility check.
		if (ehEmpresaSimplesNacional()) {
			return !resumoServicos.isIssRetido();
		} else {
			return isMunicipioPrestadorResponsavelPeloIss(resumoServicos);
		}
	}

	protected boolean isMunicipioPrestadorResponsavelPeloIss(ResumoServicos resumoServicos) throws Exception {
		// With ENVINFISSSOMDEVIDO off, the result is always true. With it on, only a municipality
		// of incidence that differs from the prestador's, under an exigibility that has one,
		// reaches the inner check; every other path returns true.
		if (empresaFinanceiroVO.asBoolean("ENVINFISSSOMDEVIDO")) {
			String codMunicipioPrestacao = String.valueOf(cidadeMunicipioVO.asInt("CODMUNFIS"));
			String codMunicipioIncidencia = getCodMunicipioIncidencia(resumoServicos);			
			if (!getDadosPrestador().getEndereco().getCodigoMunicipio().equals(codMunicipioIncidencia) && hasMunicipioIncidencia()) {
				boolean cidadesIguaisEdiferenteDoPrestador = codMunicipioPrestacao.equals(codMunicipioIncidencia) && getDadosPrestador().getEndereco().getCodigoMunicipio().equals(codMunicipioIncidencia);
				return ((codMunicipioIncidencia != null) && cidadesIguaisEdiferenteDoPrestador);
			} 
		} else {
			return true;
		}
		return true;
	}

	@Override
	protected String getCodMunicipioIncidencia(ResumoServicos resumoServicos) throws Exception {
		String codMunicipio = null;
		Pessoa prestador = getDadosPrestador();
		DynamicVO tomadorVO = cabVO.asDymamicVO("Parceiro");

		// Chooses the city by local de tributação. INDETERMINADO uses the tomador's city when ISS
		// is withheld and the prestador's city otherwise. Work location falls back from
		// CidadeTrabalho to Cidade to the tomador's city, skipping zero codes. An unmatched value
		// returns null.
		if (LocalTributacao.INDETERMINADO.getValue().equals(resumoServicos.getLocalTributacao())) {
			if (resumoServicos.isIssRetido()) {
				codMunicipio = String.valueOf(tomadorVO.asInt("Cidade.CODMUNFIS"));
			} else {
		    	codMunicipio = prestador.getEndereco().getCodigoMunicipio();
			}
		} else if (LocalTributacao.CIDADE_PRESTADOR.getValue().equals(resumoServicos.getLocalTributacao())) {
			codMunicipio = prestador.getEndereco().getCodigoMunicipio();

		} else if (LocalTributacao.CIDADE_TOMADOR.getValue().equals(resumoServicos.getLocalTributacao())) {
			codMunicipio = String.valueOf(tomadorVO.asInt("Cidade.CODMUNFIS"));

		} else if (LocalTributacao.CIDADE_PRESTACAO.getValue().equals(resumoServicos.getLocalTributacao())) {
			codMunicipio = (cabVO.asInt("CidadeTrabalho.CODMUNFIS") != 0 ? String.valueOf(cabVO.asInt("CidadeTrabalho.CODMUNFIS")) : 
				(cabVO.asInt("Cidade.CODMUNFIS") != 0 ? String.valueOf(cabVO.asInt("Cidade.CODMUNFIS")) : String.valueOf(tomadorVO.asInt("Cidade.CODMUNFIS"))));		 
		}
		return codMunicipio;
	}

	private void preencheItens(Element servicoElem) {
		Element itensElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, "Itens");
		// Each ItemNota becomes one Item in the ABRASF namespace, with Descricao, Quantidade,
		// ValorUnitario and OpcaoItemTributavel in that order. Without the namespace the new
		// elements would not match the template's elements.
		Collection<DynamicVO> itensVO = cabVO.asCollection("ItemNota");
		Namespace namespace = Namespace.getNamespace("http://www.abrasf.org.br/nfse.xsd");
		for (DynamicVO itemVO : itensVO) {
    		Element item = new Element("Item", namespace);
    		Element descricao = new Element("Descricao", namespace);
    		descricao.addContent(itemVO.asString("Produto.DESCRPROD"));
    		Element quantidade = new Element("Quantidade", namespace);
    		quantidade.addContent(itemVO.asBigDecimalOrZero("QTDNEG").toString());
    		Element vlrUnitario = new Element("ValorUnitario", namespace);
    		// Uses the net unit value VLRUNITLIQ when CONSVLRLIQNFSE is "S", otherwise the gross
    		// VLRUNIT; missing values become zero.
    		vlrUnitario.addContent(("S".equals(empresaFinanceiroVO.asString("CONSVLRLIQNFSE")) ? itemVO.asBigDecimalOrZero("VLRUNITLIQ").toString() : itemVO.asBigDecimalOrZero("VLRUNIT").toString()));
    		Element opcaoItemTributavel = new Element("OpcaoItemTributavel", namespace);
    		opcaoItemTributavel.addContent(getOpcaoItemTributavel(itemVO.asBigDecimalOrZero("CODTRIBISS")));
    		item.addContent(descricao);
    		item.addContent(quantidade);
    		item.addContent(vlrUnitario);
    		item.addContent(opcaoItemTributavel);
			itensElem.addContent(item);
		}
	}

	private String getOpcaoItemTributavel(BigDecimal codTribIss) {
		// compareTo(...) < 1 means the value is at most one, so CODTRIBISS 0 or 1 gives "1", and 2
		// or more gives "2".
		return (codTribIss.compareTo(BigDecimal.ONE) < 1 ? "1" : "2");
	}

	@Override
	protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		super.preencherValores(servicoElem, resumoServicos);
		Element valoresElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, "Valores");
		
		String tipoPessoa = cabVO.asDymamicVO("Parceiro").asString("TIPPESSOA");
		// For a partner with TIPPESSOA "F", deductions, federal retentions, the tax total and both
		// discounts are dropped from Valores after the parent has filled them.
		if ("F".equals(tipoPessoa)) {
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorDeducoes");
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorPis");
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorCofins");
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorInss");
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorIr");
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorCsll");
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "OutrasRetencoes");
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValTotTributos");
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "DescontoIncondicionado");
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "DescontoCondicionado");
		}

		// Either both ISS tags go, or Aliquota is written with the shared aliquota format and
		// ValorIss is still removed when the prestador's municipality is responsible for the ISS.
		if (ehRemoveAliquotaEValorISS(resumoServicos)) {
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "Aliquota");
			XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorIss");
		}
			else {
				setElementText(valoresElem, ".//Aliquota",  getDecimalFormatAliquota().format(getAliquota(resumoServicos)));
				if (isMunicipioPrestadorResponsavelPeloIss(resumoServicos)) {
					XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorIss");
				}
			}
		}

public boolean isParamAtualizaTomadorForaLimeira() {
	return paramAtualizaTomadorForaLimeira;
}

public void setParamAtualizaTomadorForaLimeira(boolean paramAtualTomadorForaLimeira) {
	this.paramAtualizaTomadorForaLimeira = paramAtualTomadorForaLimeira;
}

    @Override
	protected void preencherTomador(Element rpsElem, Pessoa tomador) throws Exception {
		Element tomadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "TomadorServico");
		preencherIdentificacaoTomador(tomadorElem, tomador);
		setElementText(tomadorElem, "RazaoSocial", tomador.getRazaoSocial());
		preencherEnderedoTomador(tomadorElem, tomador);
		preencherContatoTomador(tomadorElem, tomador);
		if (enviarTagNifTomador()) {
			if (ehTomadorEstrangeiro()) {
				String idEstrangeiro = cabVO.asDymamicVO("Parceiro").asString("IDESTRANGEIRO");
				setElementText(tomadorElem, "NifTomador", StringUtils.isEmpty(idEstrangeiro) ? "0" : idEstrangeiro);
			} else {
				XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "NifTomador");
			}
		} else {
			XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "NifTomador");
		}
	}
	
	@Override
	protected String codigoCancelamentoSubstituicaoNfse() {
		return "1";
	}

	@Override
	protected void preencheSubstituicao(JdbcWrapper jdbc, Document xmlDoc) throws Exception {

		Element rootElem = xmlDoc.getRootElement();
		Element SubElem = getSubstituicaoElement(rootElem);
		Element infSubstituicaoElem = XMLUtils.SimpleXPath.selectSingleNode(SubElem, "Pedido/InfPedidoCancelamento");

		// The identification and cancellation code are set before preencheDadosRPS, whose output
		// is then read back to build the Id values.
		preencherIdentificacaoSubstituicao(SubElem);
		setElementText(infSubstituicaoElem, ".//CodigoCancelamento", codigoCancelamentoSubstituicaoNfse());
       

		preencheDadosRPS(jdbc, xmlDoc);

		String numero = XMLUtils.SimpleXPath.selectSingleNode(xmlDoc.getRootElement(), "./SubstituicaoNfse/Rps/InfDeclaracaoPrestacaoServico/Rps/IdentificacaoRps/Numero").getValue();

		String serie = XMLUtils.SimpleXPath.selectSingleNode(xmlDoc.getRootElement(), "./SubstituicaoNfse/Rps/InfDeclaracaoPrestacaoServico/Rps/IdentificacaoRps/Serie").getValue();

		String tipo = XMLUtils.SimpleXPath.selectSingleNode(xmlDoc.getRootElement(), "./SubstituicaoNfse/Rps/InfDeclaracaoPrestacaoServico/Rps/IdentificacaoRps/Tipo").getValue();

		// The signature Id is the concatenation of the RPS number, series and type, e.g. number
		// 15, series "A" and type 1 give "ID_15A1".
		String idAssinaturaUdi = numero + serie + tipo;

		String numeroIdSub = XMLUtils.SimpleXPath.selectSingleNode(xmlDoc.getRootElement(), "./SubstituicaoNfse/Pedido/InfPedidoCancelamento/IdentificacaoNfse/Numero").getValue();

		Element infDeclaracaoPrestacaoServico = XMLUtils.SimpleXPath.selectSingleNode(xmlDoc.getRootElement(), "./SubstituicaoNfse/Rps/InfDeclaracaoPrestacaoServico");
		// remove o CodigoPais do elemento Servico do RPS substituto
		XMLUtils.removeChildIgnoringNameSpace(XMLUtils.SimpleXPath.selectSingleNode(xmlDoc.getRootElement(), "./SubstituicaoNfse/Rps/InfDeclaracaoPrestacaoServico/Servico"), "CodigoPais");
		// SubstituicaoNfse gets the replaced NFS-e number as its Id, and the cancellation request
		// gets "ID_PEDIDO_CANCELAMENTO_" followed by the same number.
		XMLUtils.SimpleXPath.selectSingleNode(xmlDoc.getRootElement(), "./SubstituicaoNfse").setAttribute("Id", numeroIdSub);
		infDeclaracaoPrestacaoServico.setAttribute("Id", "ID_" + idAssinaturaUdi);
		infSubstituicaoElem.setAttribute("Id", "ID_PEDIDO_CANCELAMENTO_" + XMLUtils.SimpleXPath.selectSingleNode(SubElem, "Pedido/InfPedidoCancelamento/IdentificacaoNfse/Numero").getValue());
	}
 

	@Override
	protected void resolverRpsSubstituido(Element rpsElem) throws Exception {
		// Substitution here always drops the RpsSubstituido block instead of filling it.
		removerRpsSubstituido(rpsElem);
	}

	@Override
	protected void preencherIdentificacaoSubstituicao(Element subElem) throws Exception {
		super.preencherIdentificacaoSubstituicao(subElem);
		cabVO.asBigDecimal("NUNOTASUB");

		// After the parent fills the identification, its CodigoMunicipio is overwritten with the
		// prestador's municipality code.
		setElementText(subElem, ".//IdentificacaoNfse/CodigoMunicipio", getCodigoMunicipioPrestador());
		
	}

	@Override
	protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
		String codCancelamento;
		// Maps the motive text to the municipal cancellation code: emission error 1, service not
		// provided 2, duplicate note 4. Any other text, including a different accent or case, is
		// registered as CORE_E07765 and thrown before the XML is touched.
		switch (motivo) {
		case "Erro na emissão":
			codCancelamento = "1";
			break;
		case "Servico nao prestado":
			codCancelamento = "2";
			break;
		case "Duplicidade da nota":
			codCancelamento = "4";
			break;
		default:
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07765", new Exception("Motivo do Cancelamento diferente do esperado pela Prefeitura."));
		}

		// The .//-style paths write to the first matching element anywhere under the root.
		setElementText(xmlDoc.getRootElement(), ".//IdentificacaoNfse/Numero", cabVO.asString("NUMNFSE"));
		setElementText(xmlDoc.getRootElement(), ".//Cnpj", empresaVO.asString("CGC"));
		setElementText(xmlDoc.getRootElement(), ".//InscricaoMunicipal", empresaVO.asString("INSCMUN"));
		setElementText(xmlDoc.getRootElement(), ".//CodigoMunicipio", getCodigoMunicipioPrestador());
		setElementText(xmlDoc.getRootElement(), ".//CodigoCancelamento", codCancelamento);

		Element infPedidoCancelamento = XMLUtils.SimpleXPath.selectSingleNode(xmlDoc.getRootElement(), ".//Pedido/InfPedidoCancelamento");
		// The request Id uses the NFS-e number, the same format that preencheSubstituicao uses.
		infPedidoCancelamento.setAttribute("Id", "ID_PEDIDO_CANCELAMENTO_" + cabVO.asString("NUMNFSE"));

	}

	@Override
	protected void resolverMunicipioIncidencia(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		// MunicipioIncidencia is written only for the exigibility codes accepted by
		// hasMunicipioIncidencia; otherwise the tag is removed, because getCodMunicipioIncidencia
		// may return null.
		if (hasMunicipioIncidencia()) {
			setElementText(servicoElem, "MunicipioIncidencia", getCodMunicipioIncidencia(resumoServicos));
		} else {
			XMLUtils.removeChildIgnoringNameSpace(servicoElem, "MunicipioIncidencia");
		}
	}

	@Override
	protected double getValorTotalTributos(ResumoServicos resumoServicos) throws Exception {
		double total = super.getValorTotalTributos(resumoServicos);
		return subtrairValorIssDoTotalTributos(total, resumoServicos);
	}

	protected double subtrairValorIssDoTotalTributos(double total, ResumoServicos resumoServicos) throws Exception {
		// ISS is subtracted for a Simples Nacional company without withholding, or when the
		// prestador's municipality is responsible, e.g. a total of 100.0 with ISS 5.0 becomes
		// 95.0.
		if ((ehEmpresaSimplesNacional() && !resumoServicos.isIssRetido()) || (isMunicipioPrestadorResponsavelPeloIss(resumoServicos))) {
			total -= resumoServicos.getValorISS();
		}
		return total;
	}

	private boolean hasMunicipioIncidencia() throws Exception {
		// Only exigibility values "1", "3", "5", "6" and "7" count as having a municipality of
		// incidence.
		return Arrays.asList("1", "3", "5", "6", "7").contains(getNaturezaOperacaoExigibilidade());
	}
}
