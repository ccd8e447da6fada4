/*
 * Fills a service invoice XML template (RPS) and a cancellation request in the ABRASF layout. It
 * draws its data from the note header (cabVO), the company records and summaries provided by the
 * parent class. preencheDadosRPS locates Rps and InfRps, stamps an Id, writes identification, date
 * and flags, then calls section fillers for service values, provider, taker, intermediary and
 * construction data. Optional tags are dropped from the template rather than left empty, and many
 * protected hooks with fixed defaults let subclasses keep, drop or reshape single tags. Whether
 * ABRASF 2.02 rules apply is decided per company city from a parameter list.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * ABRASF padrão de dados.
 */
public abstract class GeradorXmlNfseAbrasf100 extends GeradorXmlNfse {

    /**
     * Used only in preencherCpfCnpj to tell a CNPJ from a CPF.
     */
    private NfseUtils nfseUtils = new NfseUtils();

    public GeradorXmlNfseAbrasf100(final DynamicVO cabVO) {
        super(cabVO);
    }

    /**
     * The Rps element is the first Rps descendant of the root, so the template is expected to hold
     * a single RPS. Header-level tags are searched with .// from Rps, while the section fillers
     * receive InfRps. Summary, provider and taker are read once up front and shared by the fillers
     * below.
     */
    @Override
    protected void preencheDadosRPS(final JdbcWrapper jdbc, final Document xmlDoc) throws Exception {
        final Element rootElem = xmlDoc.getRootElement();
        final Element rpsElem = getRpsElement(rootElem);
        final Element infRpsElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "InfRps"); // MetodoEnviarLoteRpsEnvio/LoteRps/ListaRps/Rps/InfRps ou GerarNfseEnvio/Rps/InfRps

        final ResumoServicos resumoServicos = getResumoDeServicos();
        final Pessoa prestador = getDadosPrestador();
        final Pessoa tomador = getDadosTomador();

        // The Id must be stamped first so the RPS can be identified inside the batch.
        setIdAttributeId(rpsElem); // setando atributo Id p/ identificar a RPS no lote

        preencherIdentificacaoRPs(rpsElem);
        setDataEmissao(rpsElem);
        setElementText(rpsElem, ".//NaturezaOperacao", getNaturezaOperacaoExigibilidade());

        if (temRegimeEspecial()) {
            resolverRegimeEspecial(infRpsElem);
        }

        // The company SIMPLES flag is coded 1 for yes and 2 for no; IncentivadorCultural and
        // IssRetido use the same 1/2 coding.
        setElementText(rpsElem, ".//OptanteSimplesNacional", empresaVO.asBoolean("SIMPLES") ? "1" : "2");
        setElementText(rpsElem, ".//IncentivadorCultural", prestador.getIncentivadorCultural() ? "1" : "2");
        setElementText(rpsElem, ".//Status", "1"); // Status da Nota: “1” Normal ou “2” Cancelado

        // When a subclass keeps the substitution template, the whole substitution check is skipped
        // and the RpsSubstituido tag is left untouched.
        if (!usarTemplateRpsSubstituido()) {
            resolverRpsSubstituido(infRpsElem);
        }


        preencherServico(infRpsElem, resumoServicos);
        preencherPrestador(infRpsElem, prestador);
        preencherTomador(infRpsElem, tomador);
        preencherIntermediarioServico(infRpsElem);
        preencherConstrucaoCivil(infRpsElem);
    }

    /**
     * Default hook that makes preencheDadosRPS write RegimeEspecialTributacao.
     */
    protected boolean temRegimeEspecial() {
        return true;
    }

    /**
     * Returning true leaves the RpsSubstituido tag exactly as it is in the template.
     */
    protected boolean usarTemplateRpsSubstituido() {
        return false;
    }

    protected void resolverRegimeEspecial(final Element infRpsElem) throws Exception {
	    // Writes the regime code through setElementSeNuloRemove into the RegimeEspecialTributacao
	    // child of InfRps.
	    setElementSeNuloRemove(infRpsElem, "RegimeEspecialTributacao", getRegimeEspecialTributacao());
    }


    /**
     * Keeps the construction block when either CODOBRA or CODART is filled. A missing one is
     * written as an empty string, so CODOBRA "123" with no CODART gives CodigoObra "123" and Art
     * "".
     */
    protected void preencherConstrucaoCivil(final Element rpsElem) throws Exception{
        if (StringUtils.isNotEmpty(cabVO.asString("CODOBRA")) || StringUtils.isNotEmpty(cabVO.asString("CODART"))) {
            setElementText(rpsElem, ".//" + construcaoCivilTagName() + "/CodigoObra", StringUtils.getNullAsEmpty(cabVO.asString("CODOBRA")));
            setElementText(rpsElem, ".//" + construcaoCivilTagName() + "/Art", StringUtils.getNullAsEmpty(cabVO.asString("CODART")));
        } else {
            // remove a tag de construção civil se não tiver CODOBRA nem CODART
            XMLUtils.removeChildIgnoringNameSpace(rpsElem, construcaoCivilTagName());
        }
    }

    /**
     * Hook for the tag name, used both for the lookup path and for the removal, so an override
     * changes both.
     */
    protected String construcaoCivilTagName(){
        return "ConstrucaoCivil";
    }

    /**
     * The intermediary tag is always removed here; a subclass must override this method to send
     * one.
     */
    protected void preencherIntermediarioServico(final Element rpsElem){
        // remove a tag IntermediarioServico por padrão
        XMLUtils.removeChildIgnoringNameSpace(rpsElem, "IntermediarioServico");
    }

    /**
     * Expects a Tomador child under InfRps and fills identification, company name, address and
     * contact in that order.
     */
    protected void preencherTomador(final Element rpsElem, final Pessoa tomador) throws Exception{
        final Element tomadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Tomador"); // MetodoEnviarLoteRpsEnvio/LoteRps/ListaRps/Rps/InfRps/Tomador

        preencherIdentificacaoTomador(tomadorElem, tomador);
        setElementText(tomadorElem, "RazaoSocial", tomador.getRazaoSocial());
        preencherEnderedoTomador(tomadorElem, tomador);
        preencherContatoTomador(tomadorElem, tomador);
    }

    protected void preencherContatoTomador(final Element tomadorElem, final Pessoa tomador) throws Exception{
        // Contato is kept when either phone or email is non-null; otherwise the whole block is
        // removed.
        if (tomador.getTelefone() != null || tomador.getEmail() != null) {

            final Element contatoElem = XMLUtils.SimpleXPath.selectSingleNode(tomadorElem, "Contato"); // MetodoEnviarLoteRpsEnvio/LoteRps/ListaRps/Rps/InfRps/Tomador/Contato
            setElementSeNuloRemove(contatoElem, "Telefone", tomador.getTelefone());
            if (StringUtils.getNullAsEmpty(paramMunUnicoEmailTomador).indexOf(String.valueOf(codMunicipioPrestador())) > -1) {
                // An empty or null email becomes null at this step.
                final String emailTomador = StringUtils.isNotEmpty(tomador.getEmail())?tomador.getEmail().split(";")[0]:null;
                setElementSeNuloRemove(contatoElem, "Email", emailTomador);
            } else {
                setElementSeNuloRemove(contatoElem, "Email", tomador.getEmail());
            }
        } else {
            XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "Contato");
        }
    }

    /**
     * Assumes tomador.getEndereco() returns an object and that the template has an Endereco child;
     * Complemento is the only field sent through setElementSeNuloRemove.
     */
    protected void preencherEnderedoTomador(final Element tomadorElem, final Pessoa tomador) throws Exception{
        final Element enderecoElem = XMLUtils.SimpleXPath.selectSingleNode(tomadorElem, "Endereco"); // MetodoEnviarLoteRpsEnvio/LoteRps/ListaRps/Rps/InfRps/Tomador/Endereco
        final Endereco endereco = tomador.getEndereco();
        setElementText(enderecoElem, "Endereco", endereco.getLogradouro());
        setElementText(enderecoElem, "Numero", endereco.getNumero());
        setElementSeNuloRemove(enderecoElem, "Complemento", endereco.getComplemento());
        setElementText(enderecoElem, "Bairro", endereco.getBairro());
        setElementText(enderecoElem, "CodigoMunicipio", endereco.getCodigoMunicipio());
        setElementText(enderecoElem, "Uf", endereco.getUf());
        // CodigoPais is written only while the hook returns true, which is the default.
        if(temTagCodigoPais()) {
            setElementText(enderecoElem, "CodigoPais", getCodigoPais());
        }

        // By default Cep is dropped for a foreign taker and written for everyone else.
        if (removeCepEnderecoTomador()) {
            XMLUtils.removeChildIgnoringNameSpace(enderecoElem, "Cep");
        } else {
            setElementText(enderecoElem, "Cep", endereco.getCep());
        }
    }

    /**
     * Ties Cep removal to ehTomadorEstrangeiro; override to change it independently.
     */
    protected boolean removeCepEnderecoTomador() {
        return ehTomadorEstrangeiro();
    }

    protected boolean temTagCodigoPais() {
        return true;
    }

    /**
     * The identification block stays when either CPF/CNPJ or the municipal registration is
     * non-null. If only the registration is set, the null CPF/CNPJ reaches preencherCpfCnpj and
     * raises CORE_E01439.
     */
    protected void preencherIdentificacaoTomador(final Element tomadorElem, final Pessoa tomador) throws Exception{
        final Element identificacaoTomadorElem = XMLUtils.SimpleXPath.selectSingleNode(tomadorElem, "IdentificacaoTomador"); // MetodoEnviarLoteRpsEnvio/LoteRps/ListaRps/Rps/InfRps/Tomador/IdentificacaoTomador

        if (tomador.getCpfCnpj() != null || tomador.getInscricaoMunicipal() != null) {
            preencherCpfCnpj(XMLUtils.SimpleXPath.selectSingleNode(identificacaoTomadorElem, "CpfCnpj"), tomador.getCpfCnpj()); // MetodoEnviarLoteRpsEnvio/LoteRps/ListaRps/Rps/InfRps/Tomador/IdentificacaoTomador/CpfCnpj
            setElementSeNuloRemove(identificacaoTomadorElem, "InscricaoMunicipal", tomador.getInscricaoMunicipal());
        } else {
            // The block is removed from Tomador itself, not from IdentificacaoTomador.
            XMLUtils.removeChildIgnoringNameSpace(tomadorElem, "IdentificacaoTomador");
         }
    }

    /**
     * The element is a CpfCnpj wrapper holding both a Cnpj and a Cpf child. The one that matches
     * the value is filled and the other is removed, and a null value raises the registered error
     * CORE_E01439.
     */
    protected void preencherCpfCnpj(final Element elemento, final String valor) throws Exception {
        if (valor == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01439",
                new Exception("Valor para preencher a tag 'CpfCnpj' esta NULO."));
        }

       if (nfseUtils.ehCnpj(valor)) {
            setElementText(elemento, "Cnpj", valor);
            XMLUtils.removeChildIgnoringNameSpace(elemento, "Cpf");
        } else {
            // Pessoa física (CPF)
            setElementText(elemento, "Cpf", valor);
            XMLUtils.removeChildIgnoringNameSpace(elemento, "Cnpj");
        }
    }

    /**
     * The provider document is always written into the Cnpj tag; this method has no CPF branch.
     */
    protected void preencherPrestador(final Element rpsElem, final Pessoa prestador) throws Exception{
        final Element prestadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Prestador"); // MetodoEnviarLoteRpsEnvio/LoteRps/ListaRps/Rps/InfRps/Prestador

        setElementText(prestadorElem, "Cnpj", prestador.getCpfCnpj());
        setElementText(prestadorElem, "InscricaoMunicipal", prestador.getInscricaoMunicipal());
    }

    /**
     * The service block is filled as values, list item, CNAE, description, municipal tax code and
     * municipality. The place-of-service municipality is looked up even when the incidence code is
     * used instead.
     */
    protected void preencherServico(final Element rpsElem, final ResumoServicos resumoServicos) throws Exception{
        final Element servicoElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, "Servico"); // MetodoEnviarLoteRpsEnvio/LoteRps/ListaRps/Rps/InfRps/Servico
        final GeradorXmlNfse.CodigoMunicipio codMunicipioPrestacao = getCodMunicipioPrestacao();

        preencherValores(servicoElem, resumoServicos);
        preencherItemListaServico(servicoElem, resumoServicos);

        if(temCodigoCnae()){
            // With the nine-digit option for this header, the CNAE is padded with zeros to nine
            // characters by padr; otherwise it is sent as stored.
            setElementText(servicoElem, ".//CodigoCnae", (exibeCnaeComNoveDigitos(cabVO)) ? StringUtils.padr(resumoServicos.cnae, 9, "0") : resumoServicos.cnae);
        }

        setElementText(servicoElem, ".//Discriminacao", resumoServicos.descricaoServicos);

        if(temCodigoTributacaoMunicipio()) {
            // The tax code tag is only touched when temCodigoTributacaoMunicipio is true, and then
            // it is either removed or written.
            if (removeCodigoTributacaoMunicipio()) {
                XMLUtils.removeChildIgnoringNameSpace(servicoElem, "CodigoTributacaoMunicipio");
            } else {
                setElementText(servicoElem, ".//CodigoTributacaoMunicipio", resumoServicos.codTribMun);
            }
        }

        // By default CodigoMunicipio takes the incidence municipality computed from the summary;
        // otherwise it takes the IBGE code of the place of service.
        if (usaCodigoMunicipioIncidenciaParaCodigoMunicipio()) {
            setElementText(servicoElem, ".//CodigoMunicipio", String.valueOf(getCodMunicipioIncidencia(resumoServicos)));
        } else {
            setElementText(servicoElem, ".//CodigoMunicipio",String.valueOf(codMunicipioPrestacao.getCodigoIBGE()));
        }
    }

    protected boolean temCodigoTributacaoMunicipio() {
        return true;
    }

    protected boolean temCodigoCnae() {
        return true;
    }

    /**
     * When dots are removed in an ABRASF 2.02 city, items shorter than four digits are left-padded
     * with zeros. For example, "1.05" becomes "105" and then "0105", while "14.01" becomes "1401"
     * unchanged. Without dot removal the raw itemLista field is sent.
     */
    protected void preencherItemListaServico(final Element servicoElem, final ResumoServicos resumoServicos) throws Exception{
        if(removerPontoListaServico()) {
            if(isAbrasf202() && resumoServicos.getItemLista().replace(".", "").length() < 4) {
                setElementText(servicoElem, ".//ItemListaServico", StringUtils.padl(resumoServicos.getItemLista().replace(".", ""), 4, '0'));
            } else {
                setElementText(servicoElem, ".//ItemListaServico", resumoServicos.getItemLista().replace(".", ""));
            }
        } else {
            setElementText(servicoElem, ".//ItemListaServico", resumoServicos.itemLista);
        }
    }

    /**
     * By default dots are stripped only for cities listed as ABRASF 2.02.
     */
    protected boolean removerPontoListaServico() {
        return isAbrasf202();
    }

    /**
     * Amounts are formatted with getDecimalFormatValor, but ValorLiquidoNfse and both discount
     * tags use getDecimalFormatAliquota. The final check may strip Aliquota and ValorIss after
     * they have already been written.
     */
    protected void preencherValores(final Element servicoElem, final ResumoServicos resumoServicos) throws Exception{
        final Element valoresElem = XMLUtils.SimpleXPath.selectSingleNode(servicoElem, "Valores"); // MetodoEnviarLoteRpsEnvio/LoteRps/ListaRps/Rps/InfRps/Servico/Valores
        setElementText(valoresElem, ".//ValorServicos", getDecimalFormatValor().format(resumoServicos.valorServicos));
        setElementText(valoresElem, ".//ValorDeducoes", getDecimalFormatValor().format(resumoServicos.deducoesISS));
        setElementText(valoresElem, ".//ValorPis", getDecimalFormatValor().format(resumoServicos.valorPIS));
        setElementText(valoresElem, ".//ValorCofins", getDecimalFormatValor().format(resumoServicos.valorCOFINS));
        setElementText(valoresElem, ".//ValorInss", getDecimalFormatValor().format(resumoServicos.valorINSS));
        setElementText(valoresElem, ".//ValorIr", getDecimalFormatValor().format(resumoServicos.valorIRF));
        setElementText(valoresElem, ".//ValorCsll", getDecimalFormatValor().format(resumoServicos.valorCSLL));
        // IssRetido uses the same coding as the other flags: 1 for withheld, 2 for not withheld.
        setElementText(valoresElem, ".//IssRetido", resumoServicos.issRetido ? "1" : "2");

        if (removeValorIss(resumoServicos)) {
            XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorIss");
        } else {
            setElementText(valoresElem, ".//ValorIss", getDecimalFormatValor().format(resumoServicos.valorISS));
        }

        if (removeValorIssRetido(resumoServicos)) {
            XMLUtils.removeChildIgnoringNameSpace(valoresElem, "ValorIssRetido");
        } else {
            setElementText(valoresElem, ".//ValorIssRetido", getDecimalFormatValor().format(resumoServicos.valorISSRetido));
        }

        resolverOutrasRetencoes(valoresElem, resumoServicos);

        setElementText(valoresElem, ".//BaseCalculo", getDecimalFormatValor().format(getBaseCalculo(resumoServicos)));
        setElementText(valoresElem, ".//Aliquota",getDecimalFormatAliquota().format(getAliquota(resumoServicos)));
        setElementText(valoresElem, ".//ValorLiquidoNfse", getDecimalFormatAliquota().format(resumoServicos.valorTotalLiq));
        resolverDescontoIncondicionado(valoresElem, resumoServicos);

        if (removeDescontoCondicionado()) {
            XMLUtils.removeChildIgnoringNameSpace(valoresElem, "DescontoCondicionado");
        } else {
            setElementText(valoresElem, ".//DescontoCondicionado", getDecimalFormatAliquota().format(resumoServicos.valorDescontoCondicionado));
        }

       // The hook runs last, so removerAliquotaEValorISS overrides the values written above.
       if (ehRemoveAliquotaEValorISS(resumoServicos)) {
            removerAliquotaEValorISS(valoresElem);
       }

    }

    /**
     * Default keeps DescontoCondicionado.
     */
    protected boolean removeDescontoCondicionado() {
        return Boolean.FALSE;
    }

    /**
     * Default keeps ValorIss.
     */
    protected boolean removeValorIss(final ResumoServicos resumoServicos) {
        return Boolean.FALSE;
    }

    /**
     * Default keeps ValorIssRetido.
     */
    protected boolean removeValorIssRetido(final ResumoServicos resumoServicos) {
        return Boolean.FALSE;
    }

    /**
     * When the company financial flag CONSVLRLIQNFSE is "S", zero is sent as the unconditional
     * discount instead of the summary value.
     */
    protected void resolverDescontoIncondicionado(final Element valoresElem, final ResumoServicos resumoServicos) throws Exception{
        double valorDescontoIncodicionado = resumoServicos.valorDescontoIncodicionado;
        if ("S".equals(cabVO.asString("Empresa.EmpresaFinanceiro.CONSVLRLIQNFSE"))) {
            valorDescontoIncodicionado = 0;
        }
        setElementText(valoresElem, ".//DescontoIncondicionado", getDecimalFormatAliquota().format(valorDescontoIncodicionado));
    }

    /**
     * When the company city code appears in paramMunicipiosAliquotaPercentual, the rate is sent as
     * stored; otherwise it is divided by 100, so 5 becomes 0.05.
     */
    protected double getAliquota(final ResumoServicos resumos) {
        if(StringUtils.isNotEmpty(paramMunicipiosAliquotaPercentual) &&
                paramMunicipiosAliquotaPercentual.contains(String.valueOf(empresaVO.asInt("Cidade.CODMUNFIS")))) {
            return resumos.aliquotaISS;
        } else {
            return resumos.aliquotaISS/100;
        }
    }

    /**
     * With SERNAOTRIBBASEISS set, the base is services minus deductions minus the unconditional
     * discount, so 1000 - 100 - 50 gives 850. Otherwise the summary's baseISS is used.
     */
    protected double getBaseCalculo(final ResumoServicos resumoServicos) {
        if (empresaFinanceiroVO.asBoolean("SERNAOTRIBBASEISS")) {
            return resumoServicos.valorServicos
                    - resumoServicos.deducoesISS
                    - getValorDescontoIncondicionado(resumoServicos);
        } else {
            return resumoServicos.baseISS;
        }
    }

    /**
     * Mirrors resolverDescontoIncondicionado: with CONSVLRLIQNFSE set, the discount does not
     * reduce the base.
     */
    protected double getValorDescontoIncondicionado(final ResumoServicos resumoServicos){
        if (empresaFinanceiroVO.asBoolean("CONSVLRLIQNFSE")) {
            return 0.0;
        } else {
            return resumoServicos.valorDescontoIncodicionado;
        }
    }

    protected void resolverOutrasRetencoes(final Element valoresElem, final ResumoServicos resumoServicos) throws Exception{
        // OutrasRetencoes is removed only when the hook allows it and the value is zero or
        // negative; otherwise it is written even when zero.
        if (removeOutrasRetencoesSeZero() && resumoServicos.valorOutrasRetencoes <= 0) {
            XMLUtils.removeChildIgnoringNameSpace(valoresElem, "OutrasRetencoes");
        } else {
            setElementText(valoresElem, ".//OutrasRetencoes", getDecimalFormatValor().format(resumoServicos.valorOutrasRetencoes));
        }
    }

    protected boolean removeOutrasRetencoesSeZero() {
        return Boolean.FALSE;
    }

    /**
     * The substitution tags are written only when NUNOTASUB is non-zero, the company city supports
     * NFS-e substitution and a previous RPS is found. A null NUNOTASUB also counts as non-zero
     * here, and BigDecimal.equals compares scale, so 0.00 is not equal to ZERO.
     */
    protected void resolverRpsSubstituido(final Element rpsElem) throws Exception{
        final BigDecimal nunotasub = cabVO.asBigDecimal("NUNOTASUB");
        final boolean ehNotaSubstituta = !BigDecimal.ZERO.equals(nunotasub);

        final DynamicVO cidadeVO = empresaVO.asDymamicVO("Cidade");
        final CidadeComSubstituicaoNfse cidadeComSubstituicaoNfse = new CidadeComSubstituicaoNfse(cidadeVO);
        final boolean essaCidadeTemSubstituicaoDeNfse = cidadeComSubstituicaoNfse.isSubstituicaoNfse();

        // The lookup runs before the condition, even for notes that do not substitute another one.
        final GeradorXmlNfse.IdentificacaoRPS rpsSubstituido = getRpsSubstituido(nunotasub);

        if (ehNotaSubstituta && essaCidadeTemSubstituicaoDeNfse && (rpsSubstituido != null)) {
            setElementText(rpsElem, ".//RpsSubstituido/Numero", rpsSubstituido.numero);
            setElementText(rpsElem, ".//RpsSubstituido/Serie", rpsSubstituido.serie);
            setElementText(rpsElem, ".//RpsSubstituido/Tipo", rpsSubstituido.tipo);
        } else {
            removerRpsSubstituido(rpsElem);
        }
    }

    /**
     * Receives the InfRps element, even though the caller's parameter is named rpsElem.
     */
    protected void removerRpsSubstituido(final Element infRpsElem){
         // remove a tag RpsSubstituido por padrão
         XMLUtils.removeChildIgnoringNameSpace(infRpsElem, "RpsSubstituido");
    }

    /**
     * DTNEG is formatted with getDateFormat, which uses local date and time without a timezone.
     */
    protected void setDataEmissao(final Element rpsElem) throws Exception {
        setElementText(rpsElem, ".//DataEmissao", getDateFormat().format(cabVO.asTimestamp("DTNEG")));
    }

    /**
     * The RPS type is 3 for a fiscal coupon and 1 otherwise; Numero is NUMNOTA read as an int.
     */
    protected void preencherIdentificacaoRPs(final Element rpsElem) throws Exception{
        setElementText(rpsElem, ".//IdentificacaoRps/Numero", String.valueOf(cabVO.asInt("NUMNOTA")));
        setElementText(rpsElem, ".//IdentificacaoRps/Tipo", ehCupomFiscal() ? "3" : "1");
        setElementText(rpsElem, ".//IdentificacaoRps/Serie", cabVO.asString("SERIENOTA"));
    }

    /**
     * The Id is "rps:" followed by indiceRps, so index 0 gives "rps:0".
     */
    protected void setIdAttributeId(final Element rpsElem){
        final Element infRpsElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElem, ".//InfRps"); // MetodoEnviarLoteRpsEnvio/LoteRps/ListaRps/Rps/InfRps
        infRpsElem.setAttribute("Id", "rps:" + indiceRps); // setando atributo Id p/ identificar a RPS no lote
    }

    /**
     * Returns the first Rps found at any depth below the root.
     */
    protected Element getRpsElement(final Element rootElem){
        return XMLUtils.SimpleXPath.selectSingleNode(rootElem, ".//Rps"); // MetodoEnviarLoteRpsEnvio/LoteRps/ListaRps/Rps
    }

    /**
     * A new SimpleDateFormat is built on each call because that class is not thread-safe to share.
     */
    @Override
    protected DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    }

    /**
     * Each path matches the first element with that name anywhere in the cancellation document, so
     * the first Cnpj found receives the company CGC. The municipality source is chosen by
     * getCodMunicipioEmpresa.
     */
    @Override
    protected void preencheDadosCancelamento(final JdbcWrapper jdbc, final Document xmlDoc, final String motivo) throws Exception {

        setElementText(xmlDoc.getRootElement(), ".//IdentificacaoNfse/Numero",
				cabVO.asString("NUMNFSE"));

        setElementText(xmlDoc.getRootElement(), ".//Cnpj", empresaVO.asString(
				"CGC"));

        setElementText(xmlDoc.getRootElement(), ".//InscricaoMunicipal",
				empresaVO.asString("INSCMUN"));


        if(getCodMunicipioEmpresa()) {
            setElementText(xmlDoc.getRootElement(), ".//CodigoMunicipio", getCodigoMunicipioPrestador());
        } else {
           setElementText(xmlDoc.getRootElement(), ".//CodigoMunicipio", getCodigoMunicipioParaCancelamento());
        }

        setElementText(xmlDoc.getRootElement(), ".//CodigoCancelamento", motivo);
    }

    /**
     * With the default false, the cancellation takes its municipality from
     * getCodigoMunicipioParaCancelamento.
     */
    protected boolean getCodMunicipioEmpresa() {
        return false;
    }

    /**
     * Returns the IBGE code of the place of service as text.
     */
    protected String getCodigoMunicipioParaCancelamento() {
        return String.valueOf(getCodMunicipioPrestacao().getCodigoIBGE());
    }

    /**
     * The six operation natures this layout accepts.
     */
    @Override
    protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas(){
        return Arrays.asList(NaturezaOperacaoExigibilidade.TRIBUTACAO_NO_MUNICIPIO,
                             NaturezaOperacaoExigibilidade.TRIBUTACAO_FORA_DO_MUNICIPIO,
                             NaturezaOperacaoExigibilidade.ISENCAO,
                             NaturezaOperacaoExigibilidade.IMUNE_EXPORTACAO,
                             NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_DECISAO_JUDICIAL,
                             NaturezaOperacaoExigibilidade.EXIGIBILIDADE_SUSPENSA_POR_PROCEDIMENTO_ADMINISTRATIVO);
    }

    /**
     * Turns on the parent's operation nature check.
     */
    @Override
    protected boolean validaNaturezaOperacaoExigibilidade() {
        return true;
    }

    /**
     * Turns on the parent's special regime check.
     */
    @Override
    protected boolean validaRegimeEspecialTributacao() {
        return true;
    }

    /**
     * The six special regimes this layout accepts.
     */
    @Override
    protected List<RegimeEspecial> getRegimeEspecialAceitos(){
        return Arrays.asList(RegimeEspecial.MICROEMPRESA_MUNICIPAL,
                             RegimeEspecial.ESTIMATIVA,
                             RegimeEspecial.SOCIEDADE_DE_PROFISSIONAIS,
                             RegimeEspecial.COOPERATIVA,
                             RegimeEspecial.MEI,
                             RegimeEspecial.ME_EPP);
    }

    /**
     * Default keeps CodigoTributacaoMunicipio.
     */
    protected boolean removeCodigoTributacaoMunicipio(){
        return Boolean.FALSE;
    }

    /**
     * Default makes CodigoMunicipio use the incidence municipality.
     */
    protected boolean usaCodigoMunicipioIncidenciaParaCodigoMunicipio() {
        return Boolean.TRUE;
    }

    protected boolean enviaAliquotaISS(final ResumoServicos resumoServicos) throws Exception{
        return true;
    }

    /**
     * Parameter mge.nfse.abrasf.202 holds municipality codes and is searched as plain text for the
     * company city's CODMUNFIS. Any failure while reading, such as a missing Empresa or Cidade,
     * yields false.
     */
    protected boolean isAbrasf202(){
        try {
            final String paramNfseAbrasf202 = StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("mge.nfse.abrasf.202"));
            final int codMunicipioIBGE = this.cabVO.asDymamicVO("Empresa").asDymamicVO("Cidade").asInt("CODMUNFIS");
            return paramNfseAbrasf202.indexOf(String.valueOf(codMunicipioIBGE)) > -1;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * Same test as isAbrasf202, against the list in mge.nfse.abrasf.204.
     */
    protected boolean isAbrasf204(){
        try {
            final String paramNfseAbrasf204 = StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString("mge.nfse.abrasf.204"));
            final int codMunicipioIBGE = this.cabVO.asDymamicVO("Empresa").asDymamicVO("Cidade").asInt("CODMUNFIS");
            return paramNfseAbrasf204.indexOf(String.valueOf(codMunicipioIBGE)) > -1;
        } catch (Exception e) {
            return Boolean.FALSE;
        }
    }

    /**
     * Allows the special regime to be left out.
     */
    @Override
    protected boolean permiteNaoInformarRegimeEspecial() {
        return Boolean.TRUE;
    }
}
