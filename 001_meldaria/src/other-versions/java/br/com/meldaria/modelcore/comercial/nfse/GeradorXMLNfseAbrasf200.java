/*
 * Fills an RPS XML document in the ABRASF 2.00 layout, building on the 1.00 generator.
 * preencheDadosRPS finds the Rps element and its InfDeclaracaoPrestacaoServico child, loads the
 * service summary, provider and customer once, and passes them to the fill methods in a fixed
 * order. Each fill method writes values into tags found by name and removes tags that do not
 * apply. The protected boolean methods are switches with defaults that subclasses override to add,
 * drop or reroute tags. Nature codes are converted to 1, 2, 6 and 7, and those values decide
 * whether MunicipioIncidencia is written.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.util.Arrays;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public abstract class GeradorXMLNfseAbrasf200 extends GeradorXmlNfseAbrasf100 {

	public GeradorXMLNfseAbrasf200(DynamicVO cabVO) {
		super(cabVO);
	}
	
	/**
	 * Summary, provider and customer are read once and the same objects go to every fill call.
	 * Prestador, Tomador and the other blocks receive InfDeclaracaoPrestacaoServico rather than
	 * Rps, because they sit beside Rps.
	 */
	@Override
	protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
		Element rootElem = xmlDoc.getRootElement();
		Element rpsElem = getRpsElement(rootElem);
		Element infDeclaracaoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "InfDeclaracaoPrestacaoServico");
		ResumoServicos resumoServicos = getResumoDeServicos();
		Pessoa prestador = getDadosPrestador();
		Pessoa tomador = getDadosTomador();
		
		setIdAttributeId(rpsElem);
		preencherIdentificacaoRPs(XMLUtils.SimpleXPath.selectSingleNode(infDeclaracaoElem, "Rps"));
		
		// Competencia is the header's DTNEG timestamp formatted with getDateFormat.
		setElementText(infDeclaracaoElem, ".//Competencia", getDateFormat().format(cabVO.asTimestamp("DTNEG")));
		preencherServico(infDeclaracaoElem, resumoServicos);
		preencherPrestador(infDeclaracaoElem, prestador);
		preencherTomador(infDeclaracaoElem, tomador);
		preencherIntermediarioServico(infDeclaracaoElem);
		preencherConstrucaoCivil(infDeclaracaoElem);
		
		if(temTagRegimeEspecialTributacao()) {
			setElementSeNuloRemove(infDeclaracaoElem, "RegimeEspecialTributacao", getRegimeEspecialTributacao());
		}
		
		if(temTagOptanteSimplesNacional()) {
			// Gives 1 when the company's SIMPLES flag is set and 2 otherwise. IncentivoFiscal
			// below follows the same 1/2 pattern with the provider's cultural-incentive flag.
			setElementText(infDeclaracaoElem, "OptanteSimplesNacional", empresaVO.asBoolean("SIMPLES") ? "1" : "2");
		}
		
		if(temTagIncentivoFiscal()) {
			setElementText(infDeclaracaoElem, "IncentivoFiscal", prestador.getIncentivadorCultural() ? "1" : "2");
		}
	}
	
	/**
	 * Defaults for the three optional tags written at the end of preencheDadosRPS; all three are
	 * on unless a subclass turns them off.
	 */
	protected boolean temTagIncentivoFiscal() {
		return true;
	}
	protected boolean temTagOptanteSimplesNacional() {
		return true;
	}
	protected boolean temTagRegimeEspecialTributacao() {
		return true;
	}
	
	@Override
	protected void preencherIntermediarioServico(Element rpsElem) {
		//O intermediário não é informado
		XMLUtils.removeChildIgnoringNameSpace(rpsElem, "Intermediario");
	}
	
	/**
	 * A tag Prestador não está aninhada dentro da tag Rps no xsd.
	 * 
	 * @param rpsElem
	 * @param prestador
	 * @throws Exception
	 */
	@Override
	protected void preencherPrestador(Element rpsElem, Pessoa prestador) throws Exception {
		// Only CpfCnpj and InscricaoMunicipal are written; other children of Prestador are left as
		// found.
		Element prestadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Prestador");
		
		preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(prestadorElem, "CpfCnpj"), prestador.getCpfCnpj());
		setElementText(prestadorElem, "InscricaoMunicipal", prestador.getInscricaoMunicipal());
	}
	
	@Override
	protected void preencherIdentificacaoRPs(Element rpsElem) throws Exception {
		// The 1.00 identification runs first. DataEmissao, Status and the substituted-RPS data are
		// then added to the same Rps element.
		super.preencherIdentificacaoRPs(rpsElem);
		
		setDataEmissao(rpsElem);
		//indica que o Rps gerado foi enviado
		setElementText(rpsElem, ".//Status", "1");
		resolverRpsSubstituido(rpsElem);
	}
	
	@Override
	protected void preencherServico(Element rpsElem, ResumoServicos resumoServicos) throws Exception {
		Element servicoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Servico");
		// Computed up front but used only when usaCodigoMunicipioIncidenciaParaCodigoMunicipio
		// returns false.
		GeradorXmlNfse.CodigoMunicipio codMunicipioPrestacao = getCodMunicipioPrestacao();
		
		preencherValores(servicoElem, resumoServicos);
		setElementText(servicoElem, "IssRetido", resumoServicos.issRetido ? "1" : "2");
		resolverResponsavelRetencao(servicoElem, resumoServicos);
		preencherItemListaServico(servicoElem, resumoServicos);
		
		if(removeTagCodigoCnae())
			XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoCnae");
		else
			setElementText(servicoElem, "CodigoCnae", resumoServicos.cnae);
		
		if(itemListaComoCodigoTributacaoMunicipio()) {
			// The service-list item with its dots stripped, e.g. 14.01 becomes 1401.
			setElementText(servicoElem, "CodigoTributacaoMunicipio", resumoServicos.getItemLista().replace(".", ""));
		} else {
			setElementText(servicoElem, "CodigoTributacaoMunicipio", resumoServicos.codTribMun);
		}
		
		setElementText(servicoElem, "Discriminacao", resumoServicos.descricaoServicos);
		if(usaCodigoMunicipioIncidenciaParaCodigoMunicipio()) {
			setElementText(servicoElem, "CodigoMunicipio", String.valueOf(getCodMunicipioIncidencia(resumoServicos)));
		} else {
			setElementText(servicoElem, "CodigoMunicipio", String.valueOf(codMunicipioPrestacao.getCodigoIBGE()));
		}
		
		// When the switch is on but codNbs is empty, the CodigoNbs tag is neither filled nor
		// removed.
		if(temCodigoNbs() && StringUtils.isNotEmpty(resumoServicos.codNbs)) {
			setElementText(servicoElem, ".//CodigoNbs", resumoServicos.codNbs);
		}
		
		// Runs after CodigoTributacaoMunicipio was filled above, so when the switch is on it
		// discards whichever value was written there.
		if(removeCodTributacao(resumoServicos)) {
			removerCodTributacaoMunicipio(servicoElem);
		}
		
		resolverCodigoPais(servicoElem);
		
		if(temTagExigibilidadeISS()) {
			setElementText(servicoElem, "ExigibilidadeISS", getNaturezaOperacaoExigibilidade());
		}
		
		resolverMunicipioIncidencia(servicoElem, resumoServicos);
		
		resolverNumeroProcesso(servicoElem, resumoServicos);
	}
	
	protected boolean temTagExigibilidadeISS() {
		return true;
	}
	
	/**
	 * NBS code is off by default, and the item-list substitution for CodigoTributacaoMunicipio is
	 * also off, so codTribMun is sent.
	 */
	protected boolean temCodigoNbs() {
		return false;
	}
	
	protected boolean itemListaComoCodigoTributacaoMunicipio() {
		return false;
	}
	
	protected void resolverNumeroProcesso(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		// An empty nroProcesso removes the tag instead of sending it blank.
		if(!StringUtils.isEmpty(resumoServicos.nroProcesso)) {
			setElementText(servicoElem, "NumeroProcesso", resumoServicos.nroProcesso);
		}else {
			XMLUtils.removeChildIgnoringNameSpace(servicoElem, "NumeroProcesso");
		}
	}

	protected void resolverMunicipioIncidencia(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		// 1, 6 and 7 are the values converterNaturezaOperacaoExigibilidade gives for EXIGIVEL and
		// the two suspended cases. For any other code, such as 2, the tag is dropped.
		if(java.util.Arrays.asList("1", "6", "7").contains(getNaturezaOperacaoExigibilidade())) {
			setElementText(servicoElem, "MunicipioIncidencia", getCodMunicipioIncidencia(resumoServicos));
		}else {
			XMLUtils.removeChildIgnoringNameSpace(servicoElem, "MunicipioIncidencia");
		}
	}

	protected void resolverCodigoPais(Element servicoElem) throws Exception {
		setElementText(servicoElem, "CodigoPais", getCodigoPais());
	}
	
	protected void resolverResponsavelRetencao(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		// With the default removeRespRetencaoIssNaoRetido of true, ISS that is not retained leaves
		// no ResponsavelRetencao tag; the value 2 is written only when a subclass returns false.
		if(resumoServicos.issRetido) {
			// 1 - Tomador
			setElementText(servicoElem, "ResponsavelRetencao", "1");
		} else {
			if(removeRespRetencaoIssNaoRetido()) {
				XMLUtils.removeChildIgnoringNameSpace(servicoElem, "ResponsavelRetencao");
			} else {
				// 2 - Prestador.
				setElementText(servicoElem, "ResponsavelRetencao", "2");
			}
		}
	}
	
	@Override
	protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
		Element valoresElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, "Valores");
		
		// Every amount is formatted with getDecimalFormatValor. OutrasRetencoes and
		// DescontoIncondicionado are handed to their own hooks.
		setElementText(valoresElem, ".//ValorServicos", getDecimalFormatValor().format(resumoServicos.valorServicos));
		setElementText(valoresElem, ".//ValorDeducoes", getDecimalFormatValor().format(resumoServicos.deducoesISS));
		setElementText(valoresElem, ".//ValorPis", getDecimalFormatValor().format(resumoServicos.valorPIS));
		setElementText(valoresElem, ".//ValorCofins", getDecimalFormatValor().format(resumoServicos.valorCOFINS));
		setElementText(valoresElem, ".//ValorInss", getDecimalFormatValor().format(resumoServicos.valorINSS));
		setElementText(valoresElem, ".//ValorIr", getDecimalFormatValor().format(resumoServicos.valorIRF));
		setElementText(valoresElem, ".//ValorCsll", getDecimalFormatValor().format(resumoServicos.valorCSLL));
		resolverOutrasRetencoes(valoresElem, resumoServicos);
		
		// With the default of false, ValorIss and Aliquota are written; a subclass returning true
		// drops both tags together.
		if(removeAliquotaEValorISS(resumoServicos)) {
			//Remove aliquota e valor ISS
			removerAliquotaEValorISS(valoresElem);
		} else {
			setElementText(valoresElem, ".//ValorIss", getDecimalFormatValor().format(resumoServicos.valorISS));
			setElementText(valoresElem, ".//Aliquota", getDecimalFormatAliquota().format(getAliquota(resumoServicos)));
		}
		resolverDescontoIncondicionado(valoresElem, resumoServicos);
		setElementText(valoresElem, ".//DescontoCondicionado", getDecimalFormatAliquota().format(resumoServicos.valorDescontoCondicionado));
	}

	private void removerAliquotaEValorISS(Element valoresElem) {
		XMLUtils.removeChildIgnoringNameSpace(valoresElem, "Aliquota");
		XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorIss");
	}
	
	private void removerCodTributacaoMunicipio(Element servicoElem) {
		XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoTributacaoMunicipio");
	}

	protected boolean removeAliquotaEValorISS(ResumoServicos resumoServicos) throws Exception {
		return false;
	}
	
	protected boolean removeCodTributacao(ResumoServicos resumoServicos) {
		return false;
	}
	
	@Override
	protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas(){
		List<NaturezaOperacaoExigibilidade> aceitas = Arrays.asList(
				NaturezaOperacaoExigibilidade.EXIGIVEL, 
				NaturezaOperacaoExigibilidade.NAO_INCIDENCIA,
				NaturezaOperacaoExigibilidade.ISENCAO, 
				NaturezaOperacaoExigibilidade.IMUNE_EXPORTACAO,
				NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_DECISAO_JUDICIAL,
				NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_PROCEDIMENTO_ADMINISTRATIVO
			);
		return aceitas;
	}
	
	@Override
	protected String converterNaturezaOperacaoExigibilidade(String codigo) {
		
		if(NaturezaOperacaoExigibilidade.EXIGIVEL.getCodigo().equals(codigo)) {
			codigo = "1";
		} else if(NaturezaOperacaoExigibilidade.NAO_INCIDENCIA.getCodigo().equals(codigo)) {
			codigo = "2";
		} else if(NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_DECISAO_JUDICIAL.getCodigo().equals(codigo)) {
			codigo = "6";
		} else if(NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_PROCEDIMENTO_ADMINISTRATIVO.getCodigo().equals(codigo)) {
			codigo = "7";
		}
		return codigo;
	}
	
	@Override
	protected void preencherEnderedoTomador(Element tomadorElem, Pessoa tomador) throws Exception {
		Element enderecoElem = XMLUtils.SimpleXPath.selectSingleNode(tomadorElem, "Endereco");
		Endereco endereco = tomador.getEndereco();
		
		setElementText(enderecoElem, "Endereco", endereco.getLogradouro());
		setElementText(enderecoElem, "Numero", endereco.getNumero());
		setElementSeNuloRemove(enderecoElem, "Complemento", endereco.getComplemento());
		setElementText(enderecoElem, "Bairro", endereco.getBairro());
		setElementText(enderecoElem, "CodigoMunicipio", endereco.getCodigoMunicipio());
		setElementText(enderecoElem, "Uf", endereco.getUf());
		
		// removeCodigoPais(Pessoa) only forwards to the no-argument version, so a subclass can
		// decide per customer or for all. Both default to keeping the tag.
		if(removeCodigoPais(tomador)){
			XMLUtils.removeChildIgnoringNameSpace(enderecoElem, "CodigoPais");
		}else{
			setElementText(enderecoElem, "CodigoPais", getCodigoPais());
		}
		
		// A foreign customer gets no Cep tag.
		if(ehTomadorEstrangeiro()){
			XMLUtils.removeChildIgnoringNameSpace(enderecoElem, "Cep");
		}else{
			setElementText(enderecoElem, "Cep", endereco.getCep());
		}
	}
	
	@Override
	protected void setIdAttributeId(Element rpsElem) {
		Element infDeclaracaoPrestacaoServico = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, ".//InfDeclaracaoPrestacaoServico");
		// For indiceRps 3 the attribute reads rps:3. The search uses a descendant path, so
		// InfDeclaracaoPrestacaoServico may sit at any depth under the element passed in.
		infDeclaracaoPrestacaoServico.setAttribute("Id", "rps:"+String.valueOf(indiceRps));
	}
	
	protected boolean removeCodigoPais(Pessoa tomador) {
		return removeCodigoPais();
	}
	
	protected boolean removeCodigoPais(){
		return false;
	}
	
	/**
	 * Defaults to true, which omits ResponsavelRetencao when ISS is not retained; CodigoCnae is
	 * kept by default.
	 */
	protected boolean removeRespRetencaoIssNaoRetido() {
		return true;
	}
	
	protected boolean removeTagCodigoCnae() {
		return false;
	}
}
