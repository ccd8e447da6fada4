/*
 * Specializes the shared ABRASF 2.01 NFS-e XML generator for PublicSoft by overriding its hooks
 * rather than building the document itself. Templates are loaded through the package's marker
 * interface, and the GerarNfseEnvio template is used for the RPS. The base class fills the service
 * block, and this class then checks or removes the CNAE tag in it. The RPS identification is
 * rebuilt from the note header (cabVO), and the country-code step is switched off.
 */
package br.com.meldaria.modelcore.comercial.nfse.publicsoft;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf201;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.util.Arrays;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXMLNFSePublicSoft extends GeradorXMLNfseAbrasf201 {
	
	public GeradorXMLNFSePublicSoft(DynamicVO cabVO) {
		super(cabVO);
	}

	@Override
	protected Class getClassResourceLoarder() {
		// The empty interface from this package is returned so template files are resolved next to
		// it instead of next to the shared base class.
		return NFSePublicSoftResourceLoarder.class;
	}
	
	@Override
	protected Document getTemplateRPS() throws Exception {
		return getTemplate("NFSe-template-GerarNfseEnvio.xml");
	}
	
	@Override
	protected void preencherServico(Element rpsElem, ResumoServicos resumoServicos) throws Exception {
		super.preencherServico(rpsElem, resumoServicos);
		
		// Looked up only after super has filled the service, so the CodigoCnae node from the
		// template is already present.
		Element servicoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Servico");
		
		if(removeTagCodigoCnae()){
			XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoCnae");
		} else {
			// The length test counts every character after trimming, so a formatted code such as
			// 6201-5/01 (9 characters) fails while 6201501 passes.
			String cnae = StringUtils.trim(resumoServicos.getCnae());
			// Estou realizando este tratamento pois o provedor nao aceita CNAe com mais de 7 digitos.
			if(cnae.length() > 7){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03484", new Exception("O provedor PublicSoft não aceita Código CNAE com mais de 7 dígitos. Verifique o cadastro do serviço."));
			}
			setElementText(servicoElem, "CodigoCnae", cnae);
		}
	}
	
	@Override
	protected void preencherIdentificacaoRPs(Element rpsElem) throws Exception {
		// Joins a value taken from the negotiation date (field 1 of getValueFieldTimestamp) with
		// NUMNOTA zero-filled to 11 characters.
		String numero = TimeUtils.getValueFieldTimestamp(cabVO.asTimestamp("DTNEG"), 1) + StringUtils.stringZero(String.valueOf(cabVO.asInt("NUMNOTA")), 11);
		setElementText(rpsElem, ".//IdentificacaoRps/Numero", numero);
		// Tipo is 3 when the note is a fiscal coupon and 1 otherwise.
		setElementText(rpsElem, ".//IdentificacaoRps/Tipo", ehCupomFiscal() ? "3" : "1");
		setElementText(rpsElem, ".//IdentificacaoRps/Serie", cabVO.asString("SERIENOTA"));
		setDataEmissao(rpsElem);
		setElementText(rpsElem, ".//Status", "1");
		// Runs last, after number, series, date and status are written.
		resolverRpsSubstituido(rpsElem);
	}
	
	@Override
	protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas() {
		// Arrays.asList gives a fixed-size list, so callers cannot add to it.
		return Arrays.asList(
			NaturezaOperacaoExigibilidade.EXIGIVEL
			, NaturezaOperacaoExigibilidade.NAO_INCIDENCIA
			, NaturezaOperacaoExigibilidade.ISENCAO
			, NaturezaOperacaoExigibilidade.IMUNE_EXPORTACAO
			, NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_DECISAO_JUDICIAL
			, NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_PROCEDIMENTO_ADMINISTRATIVO
		);
	}
	
	@Override
	protected boolean removeCodigoPais() {
		return true;
	}
	
	@Override
	protected void resolverCodigoPais(Element servicoElem) throws Exception {
	}
	
	@Override
	protected boolean getCodMunicipioEmpresa() {
		return true;
	}
	
}
