/*
 * Builds the municipal NFS-e request XML by filling a template document passed in as xmlDoc. For
 * issuing, preencheDadosRPS writes the managing unit, provider identification, RPS identity,
 * taker, ISSQN exigibility, incidence municipality, one DadosServico per service item and the
 * totals. For cancelling, preencheDadosCancelamento writes the note identification and the reason
 * code. Data come from the inherited cabVO and empresaVO records and from the base class getters
 * for taker, provider and service summary. Template elements are found by path and either given
 * text or removed, so optional blocks remain only when their condition holds; the exigibility
 * value "3" or "03" drives several of these choices.
 */
package br.com.meldaria.modelcore.comercial.nfse.agiliblue;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.Endereco;
import br.com.meldaria.modelcore.comercial.nfse.GeradorXmlNfse;
import br.com.meldaria.modelcore.comercial.nfse.ItemServico;
import br.com.meldaria.modelcore.comercial.nfse.NfseUtils;
import br.com.meldaria.modelcore.comercial.nfse.Pessoa;
import br.com.meldaria.modelcore.comercial.nfse.ResumoServicos;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXmlNfseAgiliBlue extends GeradorXmlNfse {
    /**
     * Date-only pattern used for DataEmissao; each generator instance owns its own formatter.
     */
    private DateFormat yyyymmdd = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Used only by preencherCpfCnpj to choose between the Cnpj and Cpf tags.
     */
    private NfseUtils nfseUtils = new NfseUtils();

    public GeradorXmlNfseAgiliBlue(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected Class getClassResourceLoarder() {
        // Hands the base class this package's marker interface as the class for resource lookup.
        return NFSeAgiliBlueResourceLoader.class;
    }

    /**
     * Fills the issuing template in place. UnidadeGestora is written on the root first, and
     * DeclaracaoPrestacaoServico then acts as the RPS scope for most later paths. Taker, summary,
     * provider and exigibility are read once up front and shared by the helpers below.
     */
    @Override
    protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
        Element rootElem = xmlDoc.getRootElement();

        preencheUnidadeGestora(rootElem);

        Element rpsElem = getRpsElement(rootElem);

        Pessoa tomador = getDadosTomador();
        ResumoServicos resumoServicos = getResumoDeServicos();
        Pessoa prestador = getDadosPrestador();
        // The exigibility code is mapped by preencherExigibilidadeISSQN, and its "3"/"03" case
        // also governs the incidence municipality, BeneficioProcesso and the two ISSQN value tags.
        String exigibilidade = getNaturezaOperacaoExigibilidade();

        // Preenchendo IdentificacaoPrestador
        preencheDadosIdentificacaoPrestador(rootElem, prestador);

        //Preenchendo IdentificacaoRps
        preencherIdentificacaoRPs(rpsElem);

        // Preenchendo Tomador
        preencherTomador(rpsElem, tomador);

        // Preenchendo ExigibilidadeISSQN
        preencherExigibilidadeISSQN(rpsElem, exigibilidade, resumoServicos);

        // Preenchendo MunicipioIncidencia
        preencherMunicipioIncidencia(rpsElem, resumoServicos, exigibilidade);

        // Preenchendo Servicos
        preencherServico(XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "ListaServico"), jdbc, resumoServicos);

        // Setando demais campos
        setElementText(rpsElem, ".//OptanteSimplesNacional", (empresaVO.asBoolean("SIMPLES") ? "1" : "0"));
        // The flag is "1" only when the company's CLASSTRIB equals 4; any other value gives "0".
        setElementText(rpsElem, ".//OptanteMEISimei", (empresaVO.asInt("CLASSTRIB") == 4 ? "1" : "0"));
        setElementText(rpsElem, ".//ISSQNRetido", (resumoServicos.isIssRetido() ? "1" : "0"));
        setElementText(rpsElem, ".//ItemLei116AtividadeEconomica", resumoServicos.getItemLista());
        // All money and rate fields go through the base class decimal format, so services,
        // discounts, federal retentions, ISS base and rate share one representation.
        setElementText(rpsElem, ".//ValorServicos", getDecimalFormatValor().format(resumoServicos.getValorServicos()));
        setElementText(rpsElem, ".//ValorDescontos", getDecimalFormatValor().format(resumoServicos.getValorDescontoCondicionado()));
        setElementText(rpsElem, ".//ValorPis", getDecimalFormatValor().format(resumoServicos.getValorPIS()));
        setElementText(rpsElem, ".//ValorCofins", getDecimalFormatValor().format(resumoServicos.getValorCOFINS()));
        setElementText(rpsElem, ".//ValorInss", getDecimalFormatValor().format(resumoServicos.getValorINSS()));
        setElementText(rpsElem, ".//ValorIrrf", getDecimalFormatValor().format(resumoServicos.getValorIRF()));
        setElementText(rpsElem, ".//ValorCsll", getDecimalFormatValor().format(resumoServicos.getValorCSLL()));
        setElementText(rpsElem, ".//ValorOutrasRetencoes", getDecimalFormatValor().format(resumoServicos.getValorOutrasRetencoes()));
        setElementText(rpsElem, ".//ValorBaseCalculoISSQN", getDecimalFormatValor().format(resumoServicos.getBaseISS()));
        setElementText(rpsElem, ".//AliquotaISSQN", getDecimalFormatValor().format(resumoServicos.getAliquotaISS()));

        // This is the same exigibility test as in preencherMunicipioIncidencia. For "3" or "03"
        // the computed ISS is written and the amount to collect is forced to zero; any other code
        // removes both tags from the template instead.
        if ("3".equals(exigibilidade) || "03".equals(exigibilidade)) {
            setElementText(rpsElem, ".//ValorISSQNCalculado", getDecimalFormatValor().format(resumoServicos.getValorISS()));
            setElementText(rpsElem, ".//ValorISSQNRecolher", getDecimalFormatValor().format(BigDecimalUtil.ZERO_VALUE));
        } else {
            XMLUtils.removeChildIgnoringNameSpace(rpsElem, "ValorISSQNCalculado");
            XMLUtils.removeChildIgnoringNameSpace(rpsElem, "ValorISSQNRecolher");
        }

        setElementText(rpsElem, ".//ValorLiquido", getDecimalFormatValor().format(resumoServicos.getValorTotalLiq()));
        setElementText(rpsElem, ".//Versao", "1.00");
    }

    /**
     * This mirrors the ISSQN value tags. MunicipioIncidencia keeps its IBGE code only when
     * exigibility is neither "3" nor "03", and is removed otherwise.
     */
    private void preencherMunicipioIncidencia(Element rpsElem, ResumoServicos resumoServicos, String exigibilidade) throws Exception {
        if (!("3".equals(exigibilidade) || "03".equals(exigibilidade))) {
            Element municipioInc = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "MunicipioIncidencia");
            setElementText(municipioInc, "CodigoMunicipioIBGE", getCodMunicipioIncidencia(resumoServicos));
        } else {
            XMLUtils.removeChildIgnoringNameSpace(rpsElem, "MunicipioIncidencia");
        }
    }

    /**
     * Turns the first DadosServico under ListaServico into a prototype. It is detached, then
     * cloned once for each service item of the note (NUNOTA), filled and appended. With no items,
     * the list ends with no DadosServico at all.
     */
    private void preencherServico(Element listaServico, JdbcWrapper jdbc, ResumoServicos resumoServicos) throws Exception {
        Collection<ItemServico> itens = getItensServico(cabVO.asBigDecimal("NUNOTA"), jdbc, resumoServicos);
        Element servicoElem = (Element) XMLUtils.SimpleXPath.selectSingleNode(listaServico, ".//DadosServico").detach();
        XMLUtils.removeChildIgnoringNameSpace(listaServico, ".//DadosServico");

        for (ItemServico itemServico : itens) {
            Element curServico = (Element) servicoElem.clone();
            // Discriminacao is the item description followed by its note observation, cut to at
            // most 2000 characters. A 2500-character text keeps characters 0 to 1999; a
            // 300-character one is left whole.
            String observacaoItem = itemServico.getDescricao() + getObservacaoItemNota(0, itemServico.getObservacao());
            setElementText(curServico, ".//Quantidade", itemServico.getQuantidade());
            setElementText(curServico, ".//Discriminacao", observacaoItem.substring(0, Math.min(2000, observacaoItem.length())));
            setElementText(curServico, ".//ValorServico", itemServico.getValorUnitario());
            setElementText(curServico, ".//ValorDesconto", itemServico.getValorDesconto());
            setElementText(curServico, ".//CodigoCnae", itemServico.getCnae());
            listaServico.addContent(curServico);
        }
    }

    /**
     * Numero is the note number rendered as an int. Tipo is "-5" when the note is a fiscal coupon
     * and "-2" otherwise. DataEmissao is DTNEG as year-month-day.
     */
    protected void preencherIdentificacaoRPs(Element rpsElem) throws Exception {
        setElementText(rpsElem, ".//Rps/IdentificacaoRps/Numero", String.valueOf(cabVO.asInt("NUMNOTA")));
        setElementText(rpsElem, ".//Rps/IdentificacaoRps/Tipo", (ehCupomFiscal() ? "-5" : "-2"));
        setElementText(rpsElem, ".//Rps/IdentificacaoRps/Serie", cabVO.asString("SERIENOTA"));
        setElementText(rpsElem, ".//Rps/DataEmissao", yyyymmdd.format(cabVO.asTimestamp("DTNEG")));
    }

    private void preencheUnidadeGestora(Element rootElem) throws Exception {
        setElementText(rootElem, "UnidadeGestora", empresaVO.asString("CNPJPREFEITURA"));
    }

    /**
     * Maps the two-digit exigibility code to the negative code the layout expects: "01" gives "-1"
     * and so on through "09" giving "-9", with "3" also giving "-3". Any other value, such as "1"
     * or "10", falls to "-1". A null code makes the string switch throw NullPointerException.
     */
    private void preencherExigibilidadeISSQN(Element rpsElem, String naturezaOperacaoExigibilidade, ResumoServicos resumoServicos) throws Exception {
        Element exigISSQNElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, ".//ExigibilidadeISSQN");
        String codigo;
        switch (naturezaOperacaoExigibilidade) {
            case "01":
                codigo = "-1";
                break;
            case "02":
                codigo = "-2";
                break;
            case "03":
            case "3":
                codigo = "-3";
                break;
            case "04":
                codigo = "-4";
                break;
            case "05":
                codigo = "-5";
                break;
            case "06":
                codigo = "-6";
                break;
            case "07":
                codigo = "-7";
                break;
            case "08":
                codigo = "-8";
                break;
            case "09":
                codigo = "-9";
                break;
            default:
                codigo = "-1";
        }

        // BeneficioProcesso is kept only when there is a non-empty process number and the
        // exigibility is "3" or "03"; in every other case the tag is removed.
        if (StringUtils.isNotEmpty(resumoServicos.getNroProcesso()) && ("3".equals(naturezaOperacaoExigibilidade) || "03".equals(naturezaOperacaoExigibilidade))) {
            setElementText(rpsElem, ".//BeneficioProcesso", resumoServicos.getNroProcesso());
        } else {
            XMLUtils.removeChildIgnoringNameSpace(rpsElem, "BeneficioProcesso");
        }

        setElementText(exigISSQNElem, "Codigo", codigo);
    }

    /**
     * Fills the first IdentificacaoPrestador found under the given element with the company's
     * digital key, the document number via preencherCpfCnpj and the municipal registration. The
     * cancellation path reuses this method with IdentificacaoNfse as the scope.
     */
    protected void preencheDadosIdentificacaoPrestador(Element rootElem, Pessoa prestador) throws Exception {
        Element idPrest = XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//IdentificacaoPrestador");
        String chaveDigital = empresaVO.asString("EmpresaFinanceiro.CHAVEDIGITALAGILIBLUE");

        setElementText(idPrest, ".//ChaveDigital", chaveDigital);
        preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(idPrest, "CpfCnpj"), prestador.getCpfCnpj());
        setElementText(idPrest, ".//InscricaoMunicipal", prestador.getInscricaoMunicipal());
    }

    private void preencheDadosIdPrestNaLista(Element listaRps, String chaveDigital, Pessoa tomador) throws Exception {
        Element declPrestServico = XMLUtils.SimpleXPath.selectSingleNode(listaRps, ".//DeclaracaoPrestacaoServico");
        Element idPrest = XMLUtils.SimpleXPath.selectSingleNode(declPrestServico, ".//IdentificacaoPrestador");

        setElementText(idPrest, ".//ChaveDigital", chaveDigital);
        preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(idPrest, "CpfCnpj"), tomador.getCpfCnpj());
    }

    /**
     * Keeps one of the Cnpj/Cpf children. The number goes to Cnpj when NfseUtils classifies it as
     * a CNPJ, otherwise to Cpf, and the other child is removed. A null number is registered as
     * error CORE_E01439 and thrown before the element is touched.
     */
    protected void preencherCpfCnpj(Element elemento, String valor) throws Exception {
        if (valor == null) throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01439", new Exception("Valor para preencher a tag 'CpfCnpj' esta NULO."));
        if (nfseUtils.ehCnpj(valor)) {
            setElementText(elemento, "Cnpj", valor);
            XMLUtils.removeChildIgnoringNameSpace(elemento, "Cpf");
        } else {
            setElementText(elemento, "Cpf", valor);
            XMLUtils.removeChildIgnoringNameSpace(elemento, "Cnpj");
        }
    }

    /**
     * IdentificacaoTomador is searched from the whole RPS, not only inside DadosTomador.
     * LocalEndereco is always written as "1" before the address is filled.
     */
    protected void preencherTomador(Element rpsElem, Pessoa tomador) throws Exception {
        Element tomadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, ".//DadosTomador");
        Element idTomador = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, ".//IdentificacaoTomador");

        setElementText(idTomador, "InscricaoMunicipal", tomador.getInscricaoMunicipal());
        preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(idTomador, "CpfCnpj"), tomador.getCpfCnpj());
        setElementText(tomadorElem, "RazaoSocial", tomador.getRazaoSocial());
        setElementText(tomadorElem, "LocalEndereco", "1");
        preencherEnderedoTomador(tomadorElem, tomador);
    }

    /**
     * Writes the taker's street, CEP, street type, number and district. It then writes the IBGE
     * code inside Municipio and the BACEN country code inside Pais.
     */
    protected void preencherEnderedoTomador(Element tomadorElem, Pessoa tomador) throws Exception {
        Element enderecoElem = XMLUtils.SimpleXPath.selectSingleNode(tomadorElem, "Endereco");
        Endereco endereco = tomador.getEndereco();
        setElementText(enderecoElem, "Logradouro", endereco.getLogradouro());
        setElementText(enderecoElem, "Cep", endereco.getCep());
        setElementText(enderecoElem, "TipoLogradouro", endereco.getTipoLogradouro());
        setElementText(enderecoElem, "Numero", endereco.getNumero());
        setElementText(enderecoElem, "Bairro", endereco.getBairro());
        Element municipioElem = XMLUtils.SimpleXPath.selectSingleNode(enderecoElem, "Municipio");
        setElementText(municipioElem, "CodigoMunicipioIBGE", endereco.getCodigoMunicipio());
        preencherCodPais(enderecoElem, endereco.getCodigoPaisFis());
    }

    private void preencherCodPais(Element enderecoElem, String codigoPais) throws Exception {
        Element municipioElem = XMLUtils.SimpleXPath.selectSingleNode(enderecoElem, "Pais");
        setElementText(municipioElem, "CodigoPaisBacen", codigoPais);
    }

    /**
     * Reports that the CEP should be dropped exactly when the taker is foreign.
     */
    protected boolean removeCepEnderecoTomador() {
        return ehTomadorEstrangeiro();
    }

    /**
     * When the taker has neither a document number nor a municipal registration, the whole
     * IdentificacaoTomador block is removed. Otherwise CpfCnpj is filled, which throws if only the
     * document number is null, and InscricaoMunicipal goes through setElementSeNuloRemove.
     */
    protected void preencherIdentificacaoTomador(Element tomadorElem, Pessoa tomador) throws Exception {
        Element identificacaoTomadorElem = XMLUtils.SimpleXPath.selectSingleNode(tomadorElem, "IdentificacaoTomador");

        if (tomador.getCpfCnpj() == null && tomador.getInscricaoMunicipal() == null) {
            XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "IdentificacaoTomador");
        } else {
            preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(identificacaoTomadorElem, "CpfCnpj"), tomador.getCpfCnpj());
            setElementSeNuloRemove(identificacaoTomadorElem, "InscricaoMunicipal", tomador.getInscricaoMunicipal());
        }
    }

    /**
     * Exigibility and special regime validation are both switched off here, and their accepted
     * lists are null.
     */
    @Override
    protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas() { return null; }

    /**
     * Uses DeclaracaoPrestacaoServico as the RPS scope; the first match in document order wins.
     */
    protected Element getRpsElement(Element rootElem) {
        return XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//DeclaracaoPrestacaoServico");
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
    protected List<RegimeEspecial> getRegimeEspecialAceitos() { return null; }

    /**
     * Fills the cancellation template: UnidadeGestora on the root, then, inside
     * PedidoCancelamento, the note identification, the reason text, its code and the version. The
     * reason must be exactly "Erro na emissao", "Servico nao prestado" or "Duplicidade da nota",
     * giving codes "1", "2" and "3". Any other text, including a different case or accents, is
     * registered as CORE_E07765 and thrown after the justification has already been written.
     */
    @Override
    protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
        Element rootElem = xmlDoc.getRootElement();
        String codCancelamento;

        setElementText(rootElem, "UnidadeGestora", empresaVO.asString("CNPJPREFEITURA"));
        Element pedidoCancelamento = XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//PedidoCancelamento");
        preencheIdentificacaoNfse(XMLUtils.SimpleXPath.selectSingleNode(pedidoCancelamento, "./IdentificacaoNfse"));
        setElementText(pedidoCancelamento, "JustificativaCancelamento", motivo);

        switch (motivo) {
            case "Erro na emissao":
                codCancelamento = "1";
                break;
            case "Servico nao prestado":
                codCancelamento = "2";
                break;
            case "Duplicidade da nota":
                codCancelamento = "3";
                break;
            default:
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07765", new Exception("Motivo do Cancelamento diferente do esperado pela Prefeitura."));
        }

        setElementText(pedidoCancelamento, "CodigoCancelamento", codCancelamento);
        setElementText(pedidoCancelamento, "Versao", "1.00");
    }

    /**
     * Numero is the internal NUNOTA, not NUMNOTA. The rest of the block is filled through
     * preencheDadosIdentificacaoPrestador with the data returned by getDadosTomador.
     */
    private void preencheIdentificacaoNfse(Element identificacaoNfse) throws Exception {
        Pessoa tomador = getDadosTomador();

        setElementText(identificacaoNfse, "Numero", cabVO.asBigDecimal("NUNOTA").toString());
        preencheDadosIdentificacaoPrestador(identificacaoNfse, tomador);
    }
}
