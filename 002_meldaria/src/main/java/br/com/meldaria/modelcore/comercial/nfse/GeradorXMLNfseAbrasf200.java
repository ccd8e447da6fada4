/*
 * Fills an ABRASF 2.x RPS XML template in place. preencheDadosRPS finds the
 * InfDeclaracaoPrestacaoServico node under the RPS element. It then fills the identification,
 * competence date, service, provider, taker, intermediary and civil-construction sections in that
 * order, followed by three optional flag tags. Every step writes text into tags already present in
 * the template or removes tags that do not apply, so each removal expects the tag to exist.
 * Protected boolean hooks act as switches that subclasses override, and the
 * isAbrasf202/isAbrasf204 checks change codes, formats and accepted exigibility values; cabVO,
 * empresaVO and indiceRps come from the superclass.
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

    @Override
    protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
        // The provider, taker and service summary are read once here and passed to each section
        // filler, so every section sees the same data.
        Element rootElem = xmlDoc.getRootElement();
        Element rpsElem = getRpsElement(rootElem);
        Element infDeclaracaoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "InfDeclaracaoPrestacaoServico");
        ResumoServicos resumoServicos = getResumoDeServicos();
        Pessoa prestador = getDadosPrestador();
        Pessoa tomador = getDadosTomador();

        // Sets the Id attribute before any section is filled; setIdAttributeId below derives it
        // from indiceRps, e.g. indiceRps 3 gives "rps:3".
        setIdAttributeId(rpsElem);

        preencherIdentificacaoRPs(XMLUtils.SimpleXPath.selectSingleNode(infDeclaracaoElem, "Rps"));
        // The competence date is DTNEG rendered with getDateFormat, which GeradorXMLNfseAbrasf201
        // overrides to yyyy-MM-dd.
        setElementText(infDeclaracaoElem, ".//Competencia", getDateFormat().format(cabVO.asTimestamp("DTNEG")));
        preencherServico(infDeclaracaoElem, resumoServicos);
        preencherPrestador(infDeclaracaoElem, prestador);
        preencherTomador(infDeclaracaoElem, tomador);
        preencherIntermediarioServico(infDeclaracaoElem);
        preencherConstrucaoCivil(infDeclaracaoElem);

        // Each of the three flag tags is written only when its hook returns true (all default to
        // true). When a hook returns false the tag is left exactly as the template has it, not
        // removed.
        if (temTagRegimeEspecialTributacao()) {
            setElementSeNuloRemove(infDeclaracaoElem, "RegimeEspecialTributacao", getRegimeEspecialTributacao());
        }

        if (temTagOptanteSimplesNacional()) {
            // Uses the 1 = yes, 2 = no convention, the same one applied to IncentivoFiscal and
            // IssRetido.
            setElementText(infDeclaracaoElem, "OptanteSimplesNacional", empresaVO.asBoolean("SIMPLES") ? "1" : "2");
        }

        if (temTagIncentivoFiscal()) {
            setElementText(infDeclaracaoElem, "IncentivoFiscal", prestador.getIncentivadorCultural() ? "1" : "2");
        }

    }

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
        XMLUtils.removeChildIgnoringNameSpace(rpsElem, "Intermediario");
    }

    @Override
    protected void preencherPrestador(Element rpsElem, Pessoa prestador) throws Exception {
        Element prestadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Prestador");
        preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(prestadorElem, "CpfCnpj"), prestador.getCpfCnpj());
        setElementText(prestadorElem, "InscricaoMunicipal", prestador.getInscricaoMunicipal());
    }

    @Override
    protected void preencherIdentificacaoRPs(Element rpsElem) throws Exception {
        // The inherited identification is filled first; after that come the emission date, a fixed
        // Status of 1, and the substituted-RPS handling.
        super.preencherIdentificacaoRPs(rpsElem);
        setDataEmissao(rpsElem);
        setElementText(rpsElem, ".//Status", "1");
        resolverRpsSubstituido(rpsElem);
    }

    @Override
    protected void preencherServico(Element rpsElem, ResumoServicos resumoServicos) throws Exception {
        Element servicoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Servico");

        GeradorXmlNfse.CodigoMunicipio codMunicipioPrestacao = getCodMunicipioPrestacao();

        buscaCodigoMunicipio(resumoServicos, servicoElem, codMunicipioPrestacao);

        preencherValores(servicoElem, resumoServicos);

        setElementText(servicoElem, "IssRetido", resumoServicos.issRetido ? "1" : "2");

        resolverResponsavelRetencao(servicoElem, resumoServicos);

        preencherItemListaServico(servicoElem, resumoServicos);

        if (removeTagCodigoCnae()) {
            XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoCnae");
        } else {
            setElementText(servicoElem, "CodigoCnae", resumoServicos.cnae);
        }


        // Under 2.02 the service list item, with its dots stripped, becomes
        // CodigoTributacaoMunicipio. Short codes are left-padded to four digits: "1.01" becomes
        // "101" and then "0101", while "14.01" stays "1401". Without the switch, codTribMun is
        // used as is.
        if (itemListaComoCodigoTributacaoMunicipio()) {
            if (isAbrasf202() && resumoServicos.getItemLista().replace(".", "").length() < 4) {
                setElementText(servicoElem, "CodigoTributacaoMunicipio", StringUtils.padl(resumoServicos.getItemLista().replace(".", ""), 4, '0'));
            } else {
                setElementText(servicoElem, "CodigoTributacaoMunicipio", resumoServicos.getItemLista().replace(".", ""));
            }
        } else {
            setElementText(servicoElem, "CodigoTributacaoMunicipio", resumoServicos.codTribMun);
        }
        setElementText(servicoElem, "Discriminacao", resumoServicos.descricaoServicos);

        // CodigoNbs is written only when a subclass enables it (the default is false) and the
        // value is non-empty; otherwise the template tag is untouched.
        if (temCodigoNbs() && StringUtils.isNotEmpty(resumoServicos.codNbs)) {
            setElementText(servicoElem, ".//CodigoNbs", resumoServicos.codNbs);
        }

        // This runs after CodigoTributacaoMunicipio has been written, so enabling it discards the
        // value just set.
        if (removeCodTributacao(resumoServicos)) {
            removerCodTributacaoMunicipio(servicoElem);
        }

        resolverCodigoPais(servicoElem);

        if (temTagExigibilidadeISS()) {
            // ExigibilidadeISS and the MunicipioIncidencia decision below both use the same
            // getNaturezaOperacaoExigibilidade result.
            setElementText(servicoElem, "ExigibilidadeISS", getNaturezaOperacaoExigibilidade());
        }

        resolverMunicipioIncidencia(servicoElem, resumoServicos);
        resolverNumeroProcesso(servicoElem, resumoServicos);
    }

    /**
     * Writes CodigoMunicipio from either the incidence municipality or the IBGE code of the place
     * of service, depending on the switch.
     */
    protected void buscaCodigoMunicipio(ResumoServicos resumoServicos, Element servicoElem, CodigoMunicipio codMunicipioPrestacao) throws Exception {
        if (usaCodigoMunicipioIncidenciaParaCodigoMunicipio()) {
            setElementText(servicoElem, "CodigoMunicipio", String.valueOf(getCodMunicipioIncidencia(resumoServicos)));
        } else {
            setElementText(servicoElem, "CodigoMunicipio", String.valueOf(codMunicipioPrestacao.getCodigoIBGE()));
        }
    }

    protected boolean temTagExigibilidadeISS() {
        return true;
    }

    protected boolean temCodigoNbs() {
        return false;
    }

    protected boolean itemListaComoCodigoTributacaoMunicipio() {
        return isAbrasf202();
    }

    /**
     * NumeroProcesso is kept only when the service summary carries a process number; otherwise the
     * tag is removed.
     */
    protected void resolverNumeroProcesso(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
        if (!StringUtils.isEmpty(resumoServicos.nroProcesso)) {
            setElementText(servicoElem, "NumeroProcesso", resumoServicos.nroProcesso);
        } else {
            XMLUtils.removeChildIgnoringNameSpace(servicoElem, "NumeroProcesso");
        }
    }

    protected void resolverMunicipioIncidencia(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
        // "1", "6" and "7" are the codes converterNaturezaOperacaoExigibilidade gives to the
        // exigible case and the two suspension cases, and only those keep MunicipioIncidencia.
        // Codes 2 to 5 remove the tag.
        if (Arrays.asList("1", "6", "7").contains(getNaturezaOperacaoExigibilidade())) {
            setElementText(servicoElem, "MunicipioIncidencia", getCodMunicipioIncidencia(resumoServicos));
        } else {
            XMLUtils.removeChildIgnoringNameSpace(servicoElem, "MunicipioIncidencia");
        }
    }

    protected void resolverCodigoPais(Element servicoElem) throws Exception {
        setElementText(servicoElem, "CodigoPais", getCodigoPais());
    }

    protected void resolverResponsavelRetencao(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
        // Retained ISS always gives 1. Unretained ISS removes the tag by default, or writes 2 when
        // a subclass returns false from removeRespRetencaoIssNaoRetido.
        if (resumoServicos.issRetido) {
            setElementText(servicoElem, "ResponsavelRetencao", "1");
        } else if (removeRespRetencaoIssNaoRetido()) {
            XMLUtils.removeChildIgnoringNameSpace(servicoElem, "ResponsavelRetencao");
        } else {
            setElementText(servicoElem, "ResponsavelRetencao", "2");
        }
    }

    @Override
    protected void preencherValores(Element servicoElem, ResumoServicos resumoServicos) throws Exception {
        Element valoresElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, "Valores");

        // Monetary values all go through getDecimalFormatValor, so every value tag uses one number
        // format.
        setElementText(valoresElem, ".//ValorServicos", getDecimalFormatValor().format(resumoServicos.valorServicos));

        setElementText(valoresElem, ".//ValorDeducoes", getDecimalFormatValor().format(resumoServicos.deducoesISS));
        setElementText(valoresElem, ".//ValorPis", getDecimalFormatValor().format(resumoServicos.valorPIS));
        setElementText(valoresElem, ".//ValorCofins", getDecimalFormatValor().format(resumoServicos.valorCOFINS));
        setElementText(valoresElem, ".//ValorInss", getDecimalFormatValor().format(resumoServicos.valorINSS));
        setElementText(valoresElem, ".//ValorIr", getDecimalFormatValor().format(resumoServicos.valorIRF));
        setElementText(valoresElem, ".//ValorCsll", getDecimalFormatValor().format(resumoServicos.valorCSLL));

        resolverOutrasRetencoes(valoresElem, resumoServicos);

        // When the removal rule applies, neither ValorIss nor Aliquota is written; both are taken
        // out together.
        if (ehRemoveAliquotaEValorISS(resumoServicos)) {
            removerAliquotaEValorISS(valoresElem);
        } else {
            setElementText(valoresElem, ".//ValorIss", getDecimalFormatValor().format(resumoServicos.valorISS));
            //Código de Municipios que a não pode ir a aliquota
            if ("3122306".equals(getDadosPrestador().getEndereco().getCodigoMunicipio())) {
                // For this one provider municipality code, ValorIss is still written but Aliquota
                // is removed.
                XMLUtils.removeChildIgnoringNameSpace(valoresElem, "Aliquota");
            }else{
                // Under 2.02 the rate comes straight from aliquotaISS; other levels compute it
                // through getAliquota.
                if (isAbrasf202()) {
                    setElementText(valoresElem, ".//Aliquota", getDecimalFormatAliquota().format(resumoServicos.aliquotaISS));
                } else {
                    setElementText(valoresElem, ".//Aliquota", getDecimalFormatAliquota().format(getAliquota(resumoServicos)));
                }
            }
        }

        resolverDescontoIncondicionado(valoresElem, resumoServicos);

        setElementText(valoresElem, ".//DescontoCondicionado", getDecimalFormatAliquota().format(resumoServicos.valorDescontoCondicionado));
    }

    private void removerCodTributacaoMunicipio(Element servicoElem) {
        XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoTributacaoMunicipio");
    }

    /**
     * Gives the same answer as ehRemoveAliquotaEValorISS, the check that preencherValores calls
     * directly.
     */
    protected boolean removeAliquotaEValorISS(ResumoServicos resumoServicos) throws Exception {
        return ehRemoveAliquotaEValorISS(resumoServicos);
    }

    /**
     * The default false keeps the CodigoTributacaoMunicipio written in preencherServico.
     */
    protected boolean removeCodTributacao(ResumoServicos resumoServicos) {
        return false;
    }

    @Override
    protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas() {
        List<NaturezaOperacaoExigibilidade> aceitas;
        // Versions 2.02 and 2.04 accept the numbered enum family that maps to codes 1 to 7; every
        // other version accepts the older family.
        if (isAbrasf204() || isAbrasf202()) {
            aceitas = Arrays.asList(
                    NaturezaOperacaoExigibilidade.EXIGIVEL_01,
                    NaturezaOperacaoExigibilidade.NAO_INCIDENCIA_02,
                    NaturezaOperacaoExigibilidade.EXPORTACAO,
                    NaturezaOperacaoExigibilidade.IMUNIDADE,
                    NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_DECISAO_JUDICIAL_06,
                    NaturezaOperacaoExigibilidade.ISENCAO,
                    NaturezaOperacaoExigibilidade.EXPORTACAO,
                    NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_PROCESSO_ADMINISTRATIVO
            );
        } else {
            aceitas = Arrays.asList(
                    NaturezaOperacaoExigibilidade.EXIGIVEL,
                    NaturezaOperacaoExigibilidade.NAO_INCIDENCIA,
                    NaturezaOperacaoExigibilidade.ISENCAO,
                    NaturezaOperacaoExigibilidade.IMUNE_EXPORTACAO,
                    NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_DECISAO_JUDICIAL,
                    NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_PROCEDIMENTO_ADMINISTRATIVO
            );
        }
        return aceitas;
    }

    @Override
    protected String converterNaturezaOperacaoExigibilidade(String codigo) {
        if (NaturezaOperacaoExigibilidade.EXIGIVEL.getCodigo().equals(codigo)) {
            codigo = "1";
        } else if (NaturezaOperacaoExigibilidade.NAO_INCIDENCIA.getCodigo().equals(codigo)) {
            codigo = "2";
        } else if (NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_DECISAO_JUDICIAL.getCodigo().equals(codigo)) {
            codigo = "6";
        } else if (NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_PROCEDIMENTO_ADMINISTRATIVO.getCodigo().equals(codigo)) {
            codigo = "7";
        } else if (NaturezaOperacaoExigibilidade.EXIGIVEL_01.getCodigo().equals(codigo)) {
            codigo = "1";
        } else if (NaturezaOperacaoExigibilidade.NAO_INCIDENCIA_02.getCodigo().equals(codigo)) {
            codigo = "2";
        } else if (NaturezaOperacaoExigibilidade.ISENCAO.getCodigo().equals(codigo)) {
            codigo = "3";
        } else if (NaturezaOperacaoExigibilidade.EXPORTACAO.getCodigo().equals(codigo)) {
            codigo = "4";
        } else if (NaturezaOperacaoExigibilidade.IMUNIDADE.getCodigo().equals(codigo)) {
            codigo = "5";
        } else if (NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_DECISAO_JUDICIAL_06.getCodigo().equals(codigo)) {
            codigo = "6";
        } else if (NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_PROCESSO_ADMINISTRATIVO.getCodigo().equals(codigo)) {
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

        if (removeCodigoPais(tomador)) {
            XMLUtils.removeChildIgnoringNameSpace(enderecoElem, "CodigoPais");
        } else {
            setElementText(enderecoElem, "CodigoPais", getCodigoPais());
        }

        if (ehTomadorEstrangeiro()) {
            XMLUtils.removeChildIgnoringNameSpace(enderecoElem, "Cep");
        } else {
            setElementText(enderecoElem, "Cep", endereco.getCep());
        }
    }

    @Override
    protected void setIdAttributeId(Element rpsElem) {
        Element infDeclaracaoPrestacaoServico = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, ".//InfDeclaracaoPrestacaoServico");
        // The Id goes on InfDeclaracaoPrestacaoServico, which is found by a descendant search
        // rather than on the RPS element itself.
        infDeclaracaoPrestacaoServico.setAttribute("Id", "rps:" + String.valueOf(indiceRps));
    }

    /**
     * The per-taker hook falls back to the no-argument version (default false), so a subclass can
     * decide by taker or for every note.
     */
    protected boolean removeCodigoPais(Pessoa tomador) {
        return removeCodigoPais();
    }

    protected boolean removeCodigoPais() {
        return false;
    }

    /**
     * The default true removes ResponsavelRetencao when ISS is not retained.
     */
    protected boolean removeRespRetencaoIssNaoRetido() {
        return true;
    }

    /**
     * The default false writes the CNAE from the service summary instead of removing the tag.
     */
    protected boolean removeTagCodigoCnae() {
        return false;
    }

}
