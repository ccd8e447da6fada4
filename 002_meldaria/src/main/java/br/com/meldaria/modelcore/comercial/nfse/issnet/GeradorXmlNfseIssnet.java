/*
 * Builds the NFS-e XML for this provider by overriding the hooks of GeradorXMLNfseAbrasf204,
 * editing JDOM elements in place. Values come from the note header (cabVO) and the company record
 * (empresaVO), and tags that do not apply are removed. Examples are the domestic or foreign
 * tomador address, NifTomador, CodigoPais and MunicipioIncidencia. The municipio field, read once
 * from the company's city, decides whether NifTomador is handled and which CodigoMunicipio a
 * cancellation carries. Cancellation and substitution both write the issuer's CGC into CpfCnpj and
 * keep only the Cnpj or Cpf child that matches it.
 */
package br.com.meldaria.modelcore.comercial.nfse.issnet;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.Endereco;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXMLNfseAbrasf204;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.NfseUtils;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXmlNfseIssnet extends GeradorXMLNfseAbrasf204 {

    /**
     * Field initializers run after super(cabVO) returns, so empresaVO must already be set by the
     * parent constructor; the value is read once per instance.
     */
    int municipio = empresaVO.asInt("Cidade.CODMUNFIS");

    private NfseUtils nfseUtils = new NfseUtils();

    public GeradorXmlNfseIssnet(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected boolean enviarTagNifTomador() {
        // True only for the Brasília and Cuiabá codes; when false, preencherTomador leaves
        // NifTomador as the parent wrote it.
        boolean municipioValido = MunicipioIBGE.BRASILIA.getValue() == municipio ||
                MunicipioIBGE.CUIABA.getValue() == municipio;
        return municipioValido;
    }

    @Override
    protected Class<?> getClassResourceLoarder() {
        // Hands the parent the class of the member-less NFSeIssNetResourceLoader interface.
        return NFSeIssNetResourceLoader.class;
    }

    @Override
    protected void preencherEnderedoTomador(Element tomadorElem, Pessoa tomador) throws Exception {
        Element enderecoElem = XMLUtils.SimpleXPath.selectSingleNode(tomadorElem, "Endereco");
        Element enderecoExteriorElem = XMLUtils.SimpleXPath.selectSingleNode(tomadorElem, "EnderecoExterior");
        Endereco endereco = tomador.getEndereco();

        // A UF of "EX" marks a foreign address: the domestic Endereco block is filled and
        // EnderecoExterior removed, or the reverse.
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
            setElementText(enderecoExteriorElem, "CodigoPais", getCodigoPais());
            setElementText(enderecoExteriorElem, "EnderecoCompletoExterior", montaEndereco(endereco));
        }

        // Cep is decided by ehTomadorEstrangeiro, independently of the UF test above.
        if (ehTomadorEstrangeiro()) {
            XMLUtils.removeChildIgnoringNameSpace(enderecoElem, "Cep");
        } else {
            setElementText(enderecoElem, "Cep", endereco.getCep());
        }
    }

    /**
     * Joins the fields with fixed separators, e.g. "Rua", "Alfa", "10", "Centro", "Lins" gives
     * "Rua Alfa, Nr. 10, Centro, Lins"; a null field is concatenated as the text "null".
     */
    private String montaEndereco(Endereco endereco) {
        return endereco.getTipoLogradouro() + " " + endereco.getLogradouro() + ", Nr. " + endereco.getNumero() + ", " +
                endereco.getBairro() + ", " + endereco.getMunicipio();
    }

    @Override
    protected void resolverCodigoPais(Element servicoElem) throws Exception {
        // temTagCodigoPais returns false in this class, so nothing is written here unless a
        // subclass overrides it; preencherServico handles CodigoPais instead.
        if (temTagCodigoPais()) {
            setElementText(servicoElem, "CodigoPais", getCodigoPais());
        }
    }

    @Override
    protected void resolverRpsSubstituido(Element rpsElem) throws Exception {
        BigDecimal nunotasub = cabVO.asBigDecimal("NUNOTASUB");
        // A nonzero NUNOTASUB marks this note as replacing another, and in that case the
        // RpsSubstituido block is removed from the RPS.
        boolean ehNotaSubstituta = !BigDecimal.ZERO.equals(nunotasub);

        if (ehNotaSubstituta) {
            removerRpsSubstituido(rpsElem);
        }
    }

    @Override
    protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
        // Uses the stored NFS-e number; the caller's motivo is written unchanged into
        // CodigoCancelamento at the end.
        setElementText(xmlDoc.getRootElement(), ".//IdentificacaoNfse/Numero", cabVO.asString("NUMNFSE"));

        Element cpfCnpjElem = XMLUtils.SimpleXPath.selectSingleNode(xmlDoc.getRootElement(), ".//CpfCnpj");
        // The CGC is classified by nfseUtils.ehCnpj; the matching child receives it and the other
        // child is removed, so only one remains.
        if (nfseUtils.ehCnpj(empresaVO.asString("CGC"))) {
            setElementText(cpfCnpjElem, ".//Cnpj", empresaVO.asString("CGC"));
            XMLUtils.removeChildIgnoringNameSpace(cpfCnpjElem, "Cpf");

        } else {
            setElementText(xmlDoc.getRootElement(), ".//CpfCnpj/Cpf", empresaVO.asString("CGC"));
            XMLUtils.removeChildIgnoringNameSpace(cpfCnpjElem, "Cnpj");
        }


        setElementText(xmlDoc.getRootElement(), ".//InscricaoMunicipal", empresaVO.asString("INSCMUN"));

        // Precedence: EmpresaFinanceiro.NFSE equal to "2" forces a fixed code. Otherwise
        // getCodMunicipioEmpresa, or a Brasília or Cuiabá company, selects the provider's
        // municipality. Any other case uses getCodigoMunicipioParaCancelamento.
        if ("2".equals(empresaVO.asString("EmpresaFinanceiro.NFSE"))) {
            setElementText(xmlDoc.getRootElement(), ".//CodigoMunicipio", "5002704");
        } else if (getCodMunicipioEmpresa() ||
                MunicipioIBGE.BRASILIA.getValue() == municipio ||
                MunicipioIBGE.CUIABA.getValue() == municipio) {
            setElementText(xmlDoc.getRootElement(), ".//CodigoMunicipio", getCodigoMunicipioPrestador());
        } else {
            setElementText(xmlDoc.getRootElement(), ".//CodigoMunicipio", getCodigoMunicipioParaCancelamento());
        }

        setElementText(xmlDoc.getRootElement(), ".//CodigoCancelamento", motivo);


    }

    @Override
    protected void preencherIdentificacaoSubstituicao(Element subElem) throws Exception {
        BigDecimal nunotasub = cabVO.asBigDecimal("NUNOTASUB");
        // The replaced note is looked up through NUNOTASUB to obtain its NFS-e number.
        GeradorXmlNfse.IdentificacaoRPS rpsSubstituido = getRpsSubstituido(nunotasub);
        Element cpfCnpjElem = XMLUtils.SimpleXPath.selectSingleNode(subElem, ".//CpfCnpj");
        setElementText(subElem, ".//IdentificacaoNfse/Numero", rpsSubstituido.getNumeroNFSe());
        // Cnpj is written before the branch below, which rewrites it or removes it, so a CPF
        // issuer ends with only Cpf.
        setElementText(subElem, ".//IdentificacaoNfse/CpfCnpj/Cnpj", empresaVO.asString("CGC"));

        if (nfseUtils.ehCnpj(empresaVO.asString("CGC"))) {
            setElementText(cpfCnpjElem, ".//Cnpj", empresaVO.asString("CGC"));
            XMLUtils.removeChildIgnoringNameSpace(cpfCnpjElem, "Cpf");

        } else {
            setElementText(cpfCnpjElem, ".//Cpf", empresaVO.asString("CGC"));
            XMLUtils.removeChildIgnoringNameSpace(cpfCnpjElem, "Cnpj");
        }


        setElementText(subElem, ".//IdentificacaoNfse/InscricaoMunicipal", empresaVO.asString("INSCMUN"));

        // Same choice as in cancellation, except that Brasília and Cuiabá get no special case
        // here.
        if ("2".equals(empresaVO.asString("EmpresaFinanceiro.NFSE"))) {
            setElementText(subElem, ".//IdentificacaoNfse/CodigoMunicipio", "5002704");
        } else if (getCodMunicipioEmpresa()) {
            setElementText(subElem, ".//IdentificacaoNfse/CodigoMunicipio", getCodigoMunicipioPrestador());
        } else {
            setElementText(subElem, ".//IdentificacaoNfse/CodigoMunicipio", getCodigoMunicipioParaCancelamento());
        }
    }

    @Override
    protected void preencherTomador(Element rpsElem, Pessoa tomador) throws Exception {
        super.preencherTomador(rpsElem, tomador);

        Element tomadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "TomadorServico");

        // In NifTomador cities a foreign tomador with IDESTRANGEIRO gets the tag with that id. A
        // foreign tomador without one, or any domestic tomador, has the tag removed.
        if (enviarTagNifTomador()) {
            if (ehTomadorEstrangeiro()) {
            	String idEstrangeiro = cabVO.asString("Parceiro.IDESTRANGEIRO");
            	if (StringUtils.isNotEmpty(idEstrangeiro)) {
            		setElementText(tomadorElem, "NifTomador", idEstrangeiro); 
            	} else {
            		XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "NifTomador");
            	}
            } else XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "NifTomador");
        }
    }

    @Override
    protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
        List<NaturezaOperacaoExigibilidade> aceitas = Arrays.asList(
                NaturezaOperacaoExigibilidade.EXIGIVEL,
                NaturezaOperacaoExigibilidade.NAO_INCIDENCIA,
                NaturezaOperacaoExigibilidade.NAO_INCIDENCIA_02,
                NaturezaOperacaoExigibilidade.ISENCAO,
                NaturezaOperacaoExigibilidade.EXPORTACAO,
                NaturezaOperacaoExigibilidade.IMUNIDADE,
                NaturezaOperacaoExigibilidade.IMUNE_EXPORTACAO,
                NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_DECISAO_JUDICIAL,
                NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_PROCEDIMENTO_ADMINISTRATIVO);
        return aceitas;
    }

    @Override
    protected void preencheSubstituicao(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
        Element rootElem = xmlDoc.getRootElement();
        // Order: identification first, then the cancellation code from
        // codigoCancelamentoSubstituicaoNfse, then the RPS data in the same document via
        // preencheDadosRPS.
        Element SubElem = getSubstituicaoElement(rootElem);
        Element infSubstituicaoElem = XMLUtils.SimpleXPath.selectSingleNode(SubElem, "Pedido/InfPedidoCancelamento");
        preencherIdentificacaoSubstituicao(SubElem);
        setElementText(infSubstituicaoElem, ".//CodigoCancelamento", codigoCancelamentoSubstituicaoNfse());
        preencheDadosRPS(jdbc, xmlDoc);
    }

    @Override
    protected void preencherServico(Element rpsElem, ResumoServicos resumoServicos) throws Exception {
        super.preencherServico(rpsElem, resumoServicos);

        Element servicoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Servico");

        // asBigDecimalOrZero turns missing codes into zero, so the zero checks below treat absent
        // and zero alike.
        BigDecimal codCidPrest = cabVO.asBigDecimalOrZero("CODCIDPREST");
        BigDecimal codCid = cabVO.asBigDecimalOrZero("CODCID");

        if (servicoElem !=null) {
            Element exibilidadeISSElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, ".//Servico/ExigibilidadeISS");
            // Only when the parent wrote the IMUNE_EXPORTACAO code into ExigibilidadeISS does
            // Servico get the fixed municipality code and the country of the service city;
            // otherwise CodigoPais is removed.
            if (exibilidadeISSElem != null && NaturezaOperacaoExigibilidade.IMUNE_EXPORTACAO.getCodigo().equals(exibilidadeISSElem.getText())) {
                setElementText(servicoElem, "CodigoMunicipio", "9999999");
                setElementText(servicoElem, "CodigoPais", getCidadePrestacaoVO(resumoServicos).asBigDecimal("UnidadeFederativa.Pais.CODPAISFIS").toString());
            } else {
                XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoPais");
            }
        }

        // Runs after the export branch, so a nonzero CODCIDPREST replaces CodigoMunicipio with
        // that city's CODMUNFIS even for exports.
        if (!BigDecimal.ZERO.equals(codCidPrest)) {
            DynamicVO codCidadePrestacaoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Cidade", new Object[]{codCidPrest});
            setElementText(servicoElem, "CodigoMunicipio", String.valueOf(codCidadePrestacaoVO.asBigDecimal("CODMUNFIS")));
        }

        // With natureza code 1, 6 or 7 and a nonzero CODCID, MunicipioIncidencia is overwritten
        // with that city's CODMUNFIS after the parent has filled the service.
        if (!BigDecimal.ZERO.equals(codCid) && Arrays.asList("1", "6","7").contains(getNaturezaOperacaoExigibilidade())) {
            DynamicVO codCidadeVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Cidade", new Object[]{codCid});
            setElementText(servicoElem, "MunicipioIncidencia", String.valueOf(codCidadeVO.asBigDecimal("CODMUNFIS")));

        }

    }

    @Override
    protected String getCodigoPais() {
        // The country code is read through the tomador's chain Parceiro, Cidade,
        // UnidadeFederativa, Pais, and toString renders it as plain decimal text.
        return cabVO.asBigDecimal("Parceiro.Cidade.UnidadeFederativa.Pais.CODPAISFIS").toString();
    }

    @Override
    protected boolean temTagCodigoPais() {
        return false;
    }

    @Override
    protected String codigoCancelamentoSubstituicaoNfse() {
        return "1";
    }

    @Override
    protected boolean temCodigoNbs() {
        return true;
    }

    @Override
    protected void resolverMunicipioIncidencia(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
        // Natureza codes 1, 4, 6 and 7 keep MunicipioIncidencia, filled by
        // getCodMunicipioIncidencia; any other code removes it. Unlike preencherServico, this list
        // includes 4.
        if (Arrays.asList("1", "4", "6","7").contains(getNaturezaOperacaoExigibilidade())) {
            setElementText(servicoElem, "MunicipioIncidencia", getCodMunicipioIncidencia(resumoServicos));
        } else {
            XMLUtils.removeChildIgnoringNameSpace(servicoElem, "MunicipioIncidencia");
        }
    }

}
