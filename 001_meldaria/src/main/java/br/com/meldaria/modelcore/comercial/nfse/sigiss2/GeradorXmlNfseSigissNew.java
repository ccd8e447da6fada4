/*
 * Builds the SIGISS XML for issuing and cancelling a service invoice from the note header (cabVO),
 * the issuing company (empresaVO) and the partner data. preencheDadosRPS fills the DescricaoRps
 * node of the GerarNfseEnvio template with the provider's credentials, the tax amounts, the
 * operation nature, municipality codes, the tomador's data and the RPS identification.
 * preencheDadosCancelamento fills DescricaoCancelaNota with the same credentials plus the note
 * number and reason. adicionarDadosLogin supplies the login pair to both. The superclass's nature
 * and special-regime hooks are answered with null or false, and the nature comes from
 * getCodigoNaturezaOperacaoISS instead.
 */
package br.com.meldaria.modelcore.comercial.nfse.sigiss2;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialNFEUtils;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaISSSigiss;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;
import br.com.meldaria.modelcore.comercial.nfse.enuns.TipoPessoa;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXmlNfseSigissNew extends GeradorXmlNfse {

    protected Pessoa prestador;
    protected ResumoServicos resumoServicos;

    public GeradorXmlNfseSigissNew(DynamicVO cabVO) {
        super(cabVO);
    }
    
    @Override
    protected Class getClassResourceLoarder() {
        return NFSeSigiss2ResourceLoarder.class;
    }
    
    @Override
    protected String getNameFileRPSEnvioLote() {
        // Template file name that the superclass resolves through the resource loader class
        // returned above.
        return "NFSe-template-GerarNfseEnvio.xml";
    }
    
    @Override
    protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {

        // Assigned first so the ISENTA branch further down can read the cultural-incentive flag
        // from the field.
        prestador = getDadosPrestador();
        DynamicVO cidadeTomadorVO = this.tomadorVO.asDymamicVO("Cidade");
        ResumoServicos resumoServicos = getResumoDeServicos();
        Element descricaoRpsElement;
        Element rootElement = xmlDoc.getRootElement();

        // .//GerarNfseEnvio/Rps/DescricaoRps
        descricaoRpsElement = XMLUtils.SimpleXPath.selectSingleNode(rootElement, ".//DescricaoRps");

        // Dados Prestador de Servico
        setElementText(descricaoRpsElement, ".//ccm", empresaVO.asString("EmpresaFinanceiro.CCM"));

        setElementText(descricaoRpsElement, ".//cnpj", empresaVO.asString("CGC"));

        // Credentials go through a map filled by adicionarDadosLogin, and the keys read below must
        // match the ones it writes.
        Map<String, String> dadosLogin = new HashMap<String, String>();
        adicionarDadosLogin(dadosLogin);

        setElementText(descricaoRpsElement, ".//cpf", dadosLogin.get("cpf"));
        setElementText(descricaoRpsElement, ".//senha", dadosLogin.get("senha"));

        // Dados do RPS
        setElementText(descricaoRpsElement, ".//servico", resumoServicos.getItemLista().replace(".", ""));
        // The rate and every amount below pass through alteraPontoPorVirgula before being written
        // as text.
        setElementText(descricaoRpsElement, ".//aliquota", alteraPontoPorVirgula(resumoServicos.getAliquotaISS()));

        // Both construction tags are written together when either code exists, and the missing one
        // becomes an empty string through getNullAsEmpty.
        if (StringUtils.isNotEmpty(cabVO.asString("CODOBRA")) || StringUtils.isNotEmpty(cabVO.asString("CODART"))) {
            setElementText(descricaoRpsElement, ".//codigo_obra", StringUtils.getNullAsEmpty(cabVO.asString("CODOBRA")));
            setElementText(descricaoRpsElement, ".//obra_art", StringUtils.getNullAsEmpty(cabVO.asString("CODART")));
        }

        String naturezaIss = getCodigoNaturezaOperacaoISS(cabVO);
        // A retained flag with a zero ISS value counts as not retained, so neither the retention
        // tag nor the error below applies.
        boolean issRetido = (resumoServicos.isIssRetido() && resumoServicos.getValorISS() > 0);

        setElementText(descricaoRpsElement, ".//situacao", naturezaIss);

        setElementText(descricaoRpsElement, ".//valor", alteraPontoPorVirgula(resumoServicos.getValorServicos()));
        setElementText(descricaoRpsElement, ".//base", alteraPontoPorVirgula(resumoServicos.getBaseISS()));
        setElementText(descricaoRpsElement, ".//ir", alteraPontoPorVirgula(resumoServicos.getValorIRF()));
        setElementText(descricaoRpsElement, ".//pis", alteraPontoPorVirgula(resumoServicos.getValorPIS()));
        setElementText(descricaoRpsElement, ".//cofins", alteraPontoPorVirgula(resumoServicos.getValorCOFINS()));
        setElementText(descricaoRpsElement, ".//csll", alteraPontoPorVirgula(resumoServicos.getValorCSLL()));
        setElementText(descricaoRpsElement, ".//inss", alteraPontoPorVirgula(resumoServicos.getValorINSS()));

        // The retained ISS amount is only sent when the nature is NAO_TRIBUTADA.
        if (issRetido && naturezaIss.equals(NaturezaISSSigiss.NAO_TRIBUTADA.getValue())) {
            setElementText(descricaoRpsElement, ".//retencao_iss", String.valueOf(alteraPontoPorVirgula(resumoServicos.getValorISSRetido())));
        }

        // Retained ISS with any nature other than NAO_TRIBUTADA or TRIBUTADO_TOMADOR aborts
        // generation with CORE_E00753, registered through SKError, before any tomador data is
        // written.
        if (issRetido && ((!naturezaIss.equals(NaturezaISSSigiss.NAO_TRIBUTADA.getValue()) && (!naturezaIss.equals(NaturezaISSSigiss.TRIBUTADO_TOMADOR.getValue()))))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00753", new Exception("Para o município de Londrina, é permitido a retenção de ISS no parceiro apenas quando a natureza da operação for 'nt' - Outro município ou 'tt' - Tributada no tomador."));
        }
        
        // Only exempt operations carry the incentive tag: "1" when the provider is a cultural
        // incentivator, otherwise "2". The nature comparison ignores case.
        if (NaturezaISSSigiss.ISENTA.getValue().equalsIgnoreCase(naturezaIss)) {
            setElementText(descricaoRpsElement, "incentivo_fiscal", (prestador.getIncentivadorCultural() ? "1" : "2"));
        }

        // Looked up for every nature, but it is only used in the non-export branch.
        DynamicVO cidadePrestacaoVO = getCidadePrestacaoVO(resumoServicos);
        // Export operations force 9999999 for both the place-of-service and the incidence
        // municipality. Otherwise each code comes from its own lookup.
        if (NaturezaISSSigiss.EXPORTACAO.getValue().equalsIgnoreCase(naturezaIss)) {
            setElementText(descricaoRpsElement, "cod_municipio_prestacao_servico", "9999999");
        } else {
            setElementText(descricaoRpsElement, "cod_municipio_prestacao_servico", getCodigoLocalPrestacao(cidadePrestacaoVO));
        }

        // The country code is written only when getCodMunicipioPrestacao returns 9999999.
        if (getCodMunicipioPrestacao().equals("9999999")) {
            setElementText(descricaoRpsElement, "cod_pais_prestacao_servico", getCodigoPais());
        }

        if (NaturezaISSSigiss.EXPORTACAO.getValue().equalsIgnoreCase(naturezaIss)) {
            setElementText(descricaoRpsElement, "cod_municipio_incidencia", "9999999");
        } else {
            setElementText(descricaoRpsElement, "cod_municipio_incidencia", getCodMunicipioIncidencia(resumoServicos));
        }

        setElementText(descricaoRpsElement, ".//descricaoNF", resumoServicos.getDescricao());

        // Dados do tomador
        DynamicVO tomadorVO = cabVO.asDymamicVO("Parceiro");
        // Mapping: "F" gives PESSOA_FISICA. "J" is split by the tomador city's CODMUNFIS into
        // LONDRINA, 9999999 or any other municipality. Any other TIPPESSOA leaves null, which
        // becomes an empty tag.
        Integer tipoPessoa = null;
        if (tomadorVO.asString("TIPPESSOA").equalsIgnoreCase("F")) {
            tipoPessoa = TipoPessoa.PESSOA_FISICA.getValue();
        } else if (tomadorVO.asString("TIPPESSOA").equalsIgnoreCase("J")) {
            if (MunicipioIBGE.LONDRINA.getValue() == cidadeTomadorVO.asInt("CODMUNFIS")) {
                tipoPessoa = TipoPessoa.JURIDICA_DO_MUNICIPIO.getValue();
            } else if (9999999 == cidadeTomadorVO.asInt("CODMUNFIS")) {
                tipoPessoa = TipoPessoa.JURIDICA_DE_FORA_PAIS.getValue();
            } else {
                tipoPessoa = TipoPessoa.JURIDICA_DE_FORA.getValue();
            }
        }

        setElementText(descricaoRpsElement, ".//tomador_tipo", (tipoPessoa == null ? "" : tipoPessoa.toString()));
        setElementText(descricaoRpsElement, ".//tomador_cnpj", tomadorVO.asString("CGC_CPF"));
        setElementText(descricaoRpsElement, ".//tomador_email", tomadorVO.asString("EMAIL"));
        setElementText(descricaoRpsElement, ".//tomador_ie", tomadorVO.asString("INSCESTADNAUF"));
        setElementText(descricaoRpsElement, ".//tomador_im", tomadorVO.asString("INSCMUN"));
        setElementText(descricaoRpsElement, ".//tomador_razao", tomadorVO.asString("RAZAOSOCIAL"));

        // An empty postal description counts as missing, and the street name NOMEEND is used
        // instead.
        String enderecoTomador = StringUtils.getEmptyAsNull(tomadorVO.asString("Endereco.DESCRICAOCORREIO"));
        if (enderecoTomador == null) {
            enderecoTomador = tomadorVO.asString("Endereco.NOMEEND");
        }
        setElementText(descricaoRpsElement, ".//tomador_endereco", enderecoTomador);
        setElementText(descricaoRpsElement, ".//tomador_numero", tomadorVO.asString("NUMEND"));
        setElementText(descricaoRpsElement, ".//tomador_complemento", ComercialNFEUtils.trocaCaracterPorEspaco(StringUtils.getEmptyAsNull(tomadorVO.asString("COMPLEMENTO"))));
        setElementText(descricaoRpsElement, ".//tomador_bairro", tomadorVO.asString("Bairro.NOMEBAI"));
        setElementText(descricaoRpsElement, ".//tomador_CEP", tomadorVO.asString("CEP"));
        // The city code and the extension below are null-guarded, so a missing value is passed as
        // null instead of being converted.
        setElementText(descricaoRpsElement, ".//tomador_cod_cidade", (cidadeTomadorVO.asBigDecimal("CODMUNFIS") != null ? cidadeTomadorVO.asBigDecimal("CODMUNFIS").toString() : null));
        setElementText(descricaoRpsElement, ".//tomador_fone", tomadorVO.asString("TELEFONE"));
        setElementText(descricaoRpsElement, ".//tomador_ramal", (tomadorVO.asBigDecimal("RAMAL") != null ? tomadorVO.asBigDecimal("RAMAL").toString() : null));
        setElementText(descricaoRpsElement, ".//tomador_fax", tomadorVO.asString("FAX"));

        // Dados RPS
        setElementText(descricaoRpsElement, ".//rps_num", String.valueOf(cabVO.asInt("NUMNOTA")));
        setElementText(descricaoRpsElement, ".//rps_serie", cabVO.asString("SERIENOTA"));
        // The RPS type is always "1".
        setElementText(descricaoRpsElement, ".//rps_tipo", "1");
        // DTNEG is split into separate tags: a two-digit day, a two-digit month and a four-digit
        // year, each formatted from the same timestamp.
        setElementText(descricaoRpsElement, ".//rps_dia", new SimpleDateFormat("dd").format(cabVO.asTimestamp("DTNEG")));
        setElementText(descricaoRpsElement, ".//rps_mes", new SimpleDateFormat("MM").format(cabVO.asTimestamp("DTNEG")));
        setElementText(descricaoRpsElement, ".//rps_ano", new SimpleDateFormat("yyyy").format(cabVO.asTimestamp("DTNEG")));

        // Nota substituta quando NUNOTASUB for diferente de zero
        BigDecimal nunotasub = cabVO.asBigDecimalOrZero("NUNOTASUB");
        // asBigDecimalOrZero turns a missing NUNOTASUB into zero, so only a non-zero value marks a
        // substitute note and adds the two substitution tags.
        boolean ehNotaSubstituta = !BigDecimal.ZERO.equals(nunotasub);

        if (ehNotaSubstituta) {
            setElementText(descricaoRpsElement, ".//nfse_substituida", String.valueOf(nunotasub));
            setElementText(descricaoRpsElement, ".//rps_substituido", String.valueOf(getRpsSubstituido(nunotasub)));
        }
    }

    /**
     * Reads the same credentials as issuing, then sends NUMNFSE as the note, the caller's motivo
     * as the cancellation code, and the email from the inherited tomadorVO field.
     */
    @Override
    protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {

        Element cancelarElement = xmlDoc.getRootElement();
        Element dadosCancelaNotaElement = XMLUtils.SimpleXPath.selectSingleNode(cancelarElement, ".//DescricaoCancelaNota");
        Map<String, String> params = new HashMap<String, String>();
        adicionarDadosLogin(params);

        setElementText(dadosCancelaNotaElement, ".//ccm", empresaVO.asString("EmpresaFinanceiro.CCM"));
        setElementText(dadosCancelaNotaElement, ".//cnpj", empresaVO.asString("CGC"));
        setElementText(dadosCancelaNotaElement, ".//cpf", params.get("cpf"));
        setElementText(dadosCancelaNotaElement, ".//senha", params.get("senha"));

        setElementText(dadosCancelaNotaElement, ".//nota", cabVO.asString("NUMNFSE"));
        setElementText(dadosCancelaNotaElement, ".//cod_cancelamento", motivo);
        setElementText(dadosCancelaNotaElement, ".//email", tomadorVO.asString("EMAIL"));

    }

    /**
     * This hook and the three below return null or false. The operation nature for this layout is
     * taken from getCodigoNaturezaOperacaoISS in preencheDadosRPS.
     */
    @Override
	protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas() {
		// Não se aplica a essa abrasf
		return null;
	}

	@Override
	protected boolean validaNaturezaOperacaoExigibilidade() {
		return false;
	}
	
	@Override
	protected boolean validaRegimeEspecialTributacao() {
		return false;
	}

    @Override
    protected List<RegimeEspecial> getRegimeEspecialAceitos() {
        return null;
    }
    
    /**
     * Stores USUARIONFSE under "cpf" and the SENHANFSE value, decoded by decodeBase64SenhaNFSe,
     * under "senha". Both callers read exactly these keys.
     */
    private void adicionarDadosLogin(Map params) throws Exception {
        String cpf = empresaVO.asString("EmpresaFinanceiro.USUARIONFSE");
        String senha = decodeBase64SenhaNFSe(empresaVO.asString("EmpresaFinanceiro.SENHANFSE"));
        params.put("cpf", cpf);
        params.put("senha", senha);
    }
    
}
