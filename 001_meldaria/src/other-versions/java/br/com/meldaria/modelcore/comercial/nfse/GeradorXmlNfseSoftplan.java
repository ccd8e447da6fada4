/*
 * Builds the RPS section of an NFS-e XML document by filling fields on an inherited template
 * element, rpsElement, and also fills the cancellation request. preencheDadosRPS first works out a
 * CFPS code from where the service is taxed and how the provider, service and customer cities and
 * states compare. It then writes the header fields and the customer fields. Next it clones a
 * template service item once for each sale line and picks a CST code per line from that CFPS. Each
 * line's ISS base and value are summed into a ValoresISS that preencherDadosValores then writes as
 * totals, so items must be filled before totals.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.enuns.LocalTributacao;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;
import br.com.meldaria.modelcore.comercial.nfse.softplan.NFSeSoftplanResourceLoarder;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Subclass of GeradorXmlNfse that supplies this layout's resource loader, its CFPS and CST rules,
 * and number formats, and returns false or null from the nature-of-operation and special-regime
 * hooks.
 */
public class GeradorXmlNfseSoftplan extends GeradorXmlNfse {
    public GeradorXmlNfseSoftplan(DynamicVO cabVO) {
        super(cabVO);
    }
    @Override
    protected Class getClassResourceLoarder() {
        return NFSeSoftplanResourceLoarder.class;
    }
    @Override
    protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
        // Verifica qual será o CFPS
        ResumoServicos resumoServicos = this.getResumoDeServicos();
        // The CFPS is needed before the items, because both the CST choice and the zeroing of each
        // item's rate depend on it.
        String cfps = this.getCFPS(jdbc, resumoServicos);
        // Starts at zero, is summed by preencherItens and is read afterwards by
        // preencherDadosValores.
        ValoresISS valoresISS = new ValoresISS();
        this.setElementText(this.rpsElement, "cfps", cfps);
        // Inicia as informações
        String dadosAdicionais = this.getObservacaoCabecalhoNota();
        // An empty observation removes the template element instead of leaving an empty tag.
        if (StringUtils.isNotEmpty(dadosAdicionais))
            this.setElementText(this.rpsElement, "dadosAdicionais", dadosAdicionais);
        else
            XMLUtils.removeChildIgnoringNameSpace(this.rpsElement, "dadosAdicionais");
        this.setElementText(this.rpsElement, "dataEmissao", this.getDateFormat().format(this.cabVO.asTimestamp("DTNEG")));
        this.setElementText(this.rpsElement, "identificacao", String.valueOf(this.cabVO.asBigDecimal("NUMNOTA")));
        String numeroAEDFE = this.cabVO.asString("Empresa.EmpresaFinanceiro.AEDFE");
        // Generation stops here when the company has no AEDF-e number, with the error registered
        // under its code and the municipality named in the message.
        if (StringUtils.isEmpty(numeroAEDFE))
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03393", new Exception("Para o municipio de " + this.getMunicipioPrestador() + " é necessário preencher o campo AEDF-e nas preferências da Empresa."));
        this.setElementText(this.rpsElement, "numeroAEDF", numeroAEDFE);
        // The customer fields are written before the items, and preencherItens closes the JDBC
        // session, so no database call may follow it in this method.
        this.preencherDadosTomador();
        // Preenche os itens da nota
        this.preencherItens(jdbc, resumoServicos, cfps, valoresISS);
        // Própriedades da nota
        this.preencherDadosValores(resumoServicos, valoresISS);
    }
    /**
     * Works out the CFPS from the city where the service is taxed, comparing its fiscal
     * municipality code with the company's and comparing the customer's state with the company's.
     */
    protected String getCFPS(JdbcWrapper jdbc, ResumoServicos resumoServicos) throws Exception {
        String cfps = null;
        DynamicVO cidadePrestacaoVO = null;
        String cnae = null;
        NativeSql queCnae = null;
        ResultSet rsQueCnae = null;
        try {
            queCnae = new NativeSql(jdbc);
            // MAX collapses all item CNAEs into a single value, so a note whose products carry
            // different CNAEs uses only the greatest one.
            queCnae.appendSql("SELECT MAX(PRO.CNAE) AS CNAE ");
            queCnae.appendSql("FROM TGFITE ITE ");
            queCnae.appendSql("INNER JOIN TGFPRO PRO ON PRO.CODPROD = ITE.CODPROD ");
            queCnae.appendSql("WHERE NUNOTA = :NUNOTA ");
            queCnae.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
            rsQueCnae = queCnae.executeQuery();
            // With no rows, or no CNAE on any product, cnae stays null and is passed on as null.
            if (rsQueCnae.next())
                cnae = rsQueCnae.getString("CNAE");
            String localTributacao = getLocalTributacao(this.cabVO.asBigDecimal("CODEMP"), cnae, resumoServicos.issRetido);
            // For the service city, the note's own city is used when present, otherwise the
            // company's. Any value other than the three known ones falls back to
            // getCidadePrestacaoLocalIndeterminado.
            if (LocalTributacao.CIDADE_PRESTACAO.getValue().equals(localTributacao))
                cidadePrestacaoVO = (this.cabVO.asDymamicVO("Cidade") != null) ? this.cabVO.asDymamicVO("Cidade") : this.empresaVO.asDymamicVO("Cidade");
            else if (LocalTributacao.CIDADE_PRESTADOR.getValue().equals(localTributacao))
                cidadePrestacaoVO = this.empresaVO.asDymamicVO("Cidade");
            else if (LocalTributacao.CIDADE_TOMADOR.getValue().equals(localTributacao)) {
                cidadePrestacaoVO = this.tomadorVO.asDymamicVO("Cidade");
            } else {
                cidadePrestacaoVO = this.getCidadePrestacaoLocalIndeterminado(resumoServicos);
            }
            // Verifica o código do CFPS
            if (cidadePrestacaoVO.asInt("CODMUNFIS") == this.empresaVO.asInt("Cidade.CODMUNFIS")) {
                if (this.tomadorVO.asInt("Cidade.CODMUNFIS") == this.empresaVO.asInt("Cidade.CODMUNFIS"))
                    cfps = "9201";
                else if (this.tomadorVO.asString("Cidade.UnidadeFederativa.UF").equals(this.empresaVO.asString("Cidade.UnidadeFederativa.UF"))) {
                    cfps = "9202";
                } else
                    cfps = "9203";
            } else if (this.tomadorVO.asString("Cidade.UnidadeFederativa.UF").equals(this.empresaVO.asString("Cidade.UnidadeFederativa.UF"))) {
                cfps = "9205";
            } else {
                cfps = "9206";
            }
            return cfps;
        } finally {
            JdbcUtils.closeResultSet(rsQueCnae);
            NativeSql.releaseResources(queCnae);
        }
    }
    
    /**
     * With withheld ISS the customer's city is used, otherwise the company's city.
     */
    @Override
    protected DynamicVO getCidadePrestacaoLocalIndeterminado(ResumoServicos resumo) {
        return resumo.issRetido ? this.tomadorVO.asDymamicVO("Cidade") : this.empresaVO.asDymamicVO("Cidade");
    }
    
    @Override
    protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
        Element xml = xmlDoc.getRootElement();
        // The NFS-e file record is looked up by NUNOTA only to read its verification code.
        DynamicVO nfseVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ArquivoNFSe", new Object[] { this.cabVO
                .asBigDecimal("NUNOTA") });
        // The paths start with .// so each field is found at any depth under the root.
        setElementText(xml, ".//motivoCancelamento", motivo);
        setElementText(xml, ".//nuAedf", this.cabVO.asString("Empresa.EmpresaFinanceiro.AEDFE"));
        setElementText(xml, ".//nuNotaFiscal", this.cabVO.asString("NUMNFSE"));
        setElementText(xml, ".//codigoVerificacao", nfseVO.asString("CODVERIFNFSE"));
    }
    
    /**
     * Optional customer fields that are null have their template element removed. The e-mail is
     * written only when present but is never removed, so a null e-mail keeps whatever the template
     * holds.
     */
    protected void preencherDadosTomador() throws Exception {
        Pessoa tomador = getDadosTomador();
        Endereco endereco = tomador.getEndereco();
        setElementText(this.rpsElement, "bairroTomador", endereco.getBairro());
        String codMunTomador = endereco.getCodigoMunicipio();
        if (codMunTomador != null)
            setElementText(this.rpsElement, "codigoMunicipioTomador", codMunTomador);
        else
            XMLUtils.removeChildIgnoringNameSpace(this.rpsElement, "codigoMunicipioTomador");
        setElementText(this.rpsElement, "codigoPostalTomador", endereco.getCep());
        if (endereco.getComplemento() != null)
            setElementText(this.rpsElement, "complementoEnderecoTomador", endereco.getComplemento());
        else
            XMLUtils.removeChildIgnoringNameSpace(this.rpsElement, "complementoEnderecoTomador");
        if (tomador.getEmail() != null)
            setElementText(this.rpsElement, "emailTomador", ajustaEmail(tomador.getEmail()));
        setElementText(this.rpsElement, "identificacaoTomador", tomador.getCpfCnpj());
        if (tomador.getInscricaoMunicipal() != null)
            setElementText(this.rpsElement, "inscricaoMunicipalTomador", tomador.getInscricaoMunicipal());
        else
            XMLUtils.removeChildIgnoringNameSpace(this.rpsElement, "inscricaoMunicipalTomador");
        setElementText(this.rpsElement, "logradouroTomador", endereco.getLogradouro());
        // The municipality name is sent only for a foreign customer, and is removed for everyone
        // else.
        if (ehTomadorEstrangeiro()) {
            setElementText(this.rpsElement, "nomeMunicipioTomador", endereco.getMunicipio());
        } else {
            XMLUtils.removeChildIgnoringNameSpace(this.rpsElement, "nomeMunicipioTomador");
        }
        setElementText(this.rpsElement, "numeroEnderecoTomador", endereco.getNumero());
        setElementText(this.rpsElement, "paisTomador", getCodigoPais());
        setElementText(this.rpsElement, "razaoSocialTomador", tomador.getRazaoSocial());
        if (tomador.getTelefone() != null) {
            setElementText(this.rpsElement, "telefoneTomador", tomador.getTelefone());
        } else {
            XMLUtils.removeChildIgnoringNameSpace(this.rpsElement, "telefoneTomador");
        }
        setElementText(this.rpsElement, "ufTomador", endereco.getUf());
    }

    /**
     * The substitution value and base are always written as zero. The ISS value and base come from
     * the sums built in preencherItens, so calling this first would write zeros.
     */
    protected void preencherDadosValores(ResumoServicos resumoServicos, ValoresISS valoresISS) throws Exception {
        // Valores
        setElementText(this.rpsElement, "valorISSQN", getDecimalFormatValor().format(valoresISS.valorISS));
        setElementText(this.rpsElement, "valorISSQNSubstituicao", getDecimalFormatValor().format(0l));
        setElementText(this.rpsElement, "valorTotalServicos", getDecimalFormatValor().format(resumoServicos.valorServicos));
        setElementText(this.rpsElement, "baseCalculo", getDecimalFormatValor().format(valoresISS.baseISS));
        setElementText(this.rpsElement, "baseCalculoSubstituicao", getDecimalFormatValor().format(0l));
    }

    protected void preencherItens(JdbcWrapper jdbc, ResumoServicos resumoServicos, String cfps, ValoresISS valoresISS) throws Exception {
        NativeSql queItens = null;
        ResultSet queItensRset = null;
        Element itens = XMLUtils.SimpleXPath.selectSingleNode(this.rpsElement, ".//itensServico");
        // The first itemServico is kept as a detached model, and any left in the list are removed,
        // so the output holds only the clones made for each row.
        Element modeloItem = (Element) XMLUtils.SimpleXPath.selectSingleNode(itens, ".//itemServico").detach();
        XMLUtils.removeChildIgnoringNameSpace(itens, ".//itemServico");
        try {
            queItens = new NativeSql(jdbc);
            queItens.loadSql(this.getClass(), "queServicosNFSeSoftplan.sql");
            queItens.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
            queItensRset = queItens.executeQuery();
            // The transparency-law parameter is read once for the whole loop, not once per row.
            boolean leiTransparencia = MGECoreParameter.getParameterAsBoolean("com.aplicar.lei.transparencia.nfse");
            while (queItensRset.next()) {
                Element curItem = (Element) modeloItem.clone();
                BigDecimal aliquota = BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("ALIQUOTA"));
                // No Meldaria, a alíquota está de forma inteira, e aqui deverá
                // estar de forma decimal
                if (aliquota.doubleValue() > 0) {
                    // Example: an ALIQUOTA of 5 becomes 0.05, which is written as "0.0500". A zero
                    // or negative rate is not divided.
                    aliquota = aliquota.divide(BigDecimalUtil.CEM_VALUE, this.mathCtx);
                }
                String cst = getCst(resumoServicos, queItensRset, cfps);
                // Example: QTDNEG 2 and VLRUNIT 150.5 give a base of 301.0, written as "301.0000".
                double baseCalculoItem = queItensRset.getDouble("QTDNEG") * queItensRset.getDouble("VLRUNIT");
                // Services taxed outside the company's city (9205, 9206) and CSTs 1, 12, 13 and 14
                // are reported with zero rate and zero base, and do not add to the ISS totals.
                if (("9205".equals(cfps)) || ("9206".equals(cfps)) || ("1".equals(cst)) || ("12".equals(cst)) || ("13".equals(cst)) || ("14".equals(cst))) {
                    aliquota = BigDecimal.ZERO;
                    baseCalculoItem = 0d;
                } else {
                    // The totals use the query's VALOR_ISS and BASE_ISS columns, not the item base
                    // computed above.
                    valoresISS.valorISS += queItensRset.getDouble("VALOR_ISS");
                    valoresISS.baseISS += queItensRset.getDouble("BASE_ISS");
                }
                /** aliquota */
                setElementText(curItem, "aliquota", getDecimalFormatAliquota().format(aliquota.doubleValue()));
                /** baseCalculo */
                setElementText(curItem, "baseCalculo", new DecimalFormat("0.0000", new DecimalFormatSymbols(new Locale("en", "US"))).format(baseCalculoItem));
                /** cst */
                if (cst != null)
                    setElementText(curItem, "cst", cst);
                else {
                    XMLUtils.removeChildIgnoringNameSpace(curItem, "cst");
                }
                /** descricaoServico */
                String descricaoServico = queItensRset.getString("DESCR_SERVICO");
                if (leiTransparencia) {
                    // Each row costs one extra ItemNota lookup, keyed by NUNOTA and SEQUENCIA,
                    // when the transparency parameter is on.
                    DynamicVO itemVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { this.cabVO
                            .asBigDecimal("NUNOTA"), queItensRset.getBigDecimal("SEQUENCIA") });
                    descricaoServico = descricaoServico + GeradorXmlNfse.montaObservacaoLeiTransparencia(null, itemVO);
                }
                setElementText(curItem, "descricaoServico", descricaoServico);
                /** idCNAE */
                setElementText(curItem, "idCNAE", String.valueOf(queItensRset.getInt("CODIDCNAE")));
                /** quantidade */
                setElementText(curItem, "quantidade", getDecimalFormatValor().format(queItensRset.getDouble("QTDNEG")));
                /** valorTotal */
                setElementText(curItem, "valorTotal", new DecimalFormat("0.0000", new DecimalFormatSymbols(new Locale("en", "US"))).format(queItensRset.getDouble("QTDNEG")
                        * queItensRset.getDouble("VLRUNIT")));
                /** valorUnitario */
                setElementText(curItem, "valorUnitario", new DecimalFormat("0.0000", new DecimalFormatSymbols(new Locale("en", "US"))).format(queItensRset.getDouble("VLRUNIT")));
                itens.addContent(curItem);
            }
        } finally {
            JdbcUtils.closeResultSet(queItensRset);
            NativeSql.releaseResources(queItens);
            // This also closes the session of the JdbcWrapper that the caller passed in.
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Picks the item's CST by checking conditions in a fixed order, where the first match wins.
     * For 9201 the order is ISS substitute partner, tax code 6 or 7, base deductions, Simples
     * Nacional, public-body partner, fixed-tax regime, and finally "0". Example: 9201 with
     * deductions, a private partner and withheld ISS gives "10". Any CFPS outside 9201 to 9206
     * returns null, and preencherItens then removes the cst element.
     */
    protected String getCst(ResumoServicos resumoServicos, ResultSet queItensRset, String cfps) throws SQLException {
        String cst = null;
        int codTribIss = queItensRset.getInt("CODTRIBISS");
        boolean temDeducaoBase = queItensRset.getDouble("DEDUCOES_ISS") > 0;
        boolean ehParceiroOrgaoPublico = this.cabVO.asBoolean("Parceiro.ORGPUBLNFSE");
        boolean ehParcSubstIss = this.cabVO.asBoolean("Parceiro.PARCSUBSTISS");
        if ("9201".equals(cfps)) {
            if (ehParcSubstIss) {
                cst = "4";
            } else if (codTribIss == 6) {
                cst = "12";
            } else if (codTribIss == 7) {
                cst = "13";
            } else if (temDeducaoBase) {
                if (ehParceiroOrgaoPublico) {
                    cst = "9";
                } else if (resumoServicos.issRetido) {
                    cst = "10";
                } else {
                    cst = "8";
                }
            } else if (ehEmpresaSimplesNacional()) {
                if (ehParceiroOrgaoPublico) {
                    cst = "3";
                } else if (resumoServicos.issRetido) {
                    cst = "6";
                } else {
                    cst = "1";
                }
            } else if (ehParceiroOrgaoPublico) {
                cst = "2";
            } else if (this.empresaFinanceiroVO.asString("REGIMEESPTRIBISS").equals(RegimeEspecial.TRIBUTAVEL_FIXO.getCodigo())) {
                cst = "14";
            } else {
                cst = "0";
            }
        } else if (("9202".equals(cfps)) || ("9203".equals(cfps))) {
            if (codTribIss == 6) {
                cst = "12";
            } else if (codTribIss == 7) {
                cst = "13";
            } else if (temDeducaoBase) {
                cst = "8";
            } else if (ehEmpresaSimplesNacional()) {
                cst = "1";
            } else if (this.empresaFinanceiroVO.asString("REGIMEESPTRIBISS").equals(RegimeEspecial.TRIBUTAVEL_FIXO.getCodigo())) {
                cst = "14";
            } else {
                cst = "0";
            }
        } else if (("9205".equals(cfps)) || ("9206".equals(cfps))) {
            // For 9205 and 9206, CODTRIBISS and deductions are not consulted. Only the Simples
            // Nacional and fixed-regime checks apply.
            if (ehEmpresaSimplesNacional()) {
                cst = "1";
            } else if (this.empresaFinanceiroVO.asString("REGIMEESPTRIBISS").equals(RegimeEspecial.TRIBUTAVEL_FIXO.getCodigo())) {
                cst = "14";
            } else {
                cst = "0";
            }
        }
        return cst;
    }

    /**
     * Names the CST values that getCst writes as literals. Codes 5, 7 and 11 have no constant
     * here.
     */
    protected interface CST {
        String TRIB_INTEGRALMENTE = "0";
        String TRIB_INTEGRALMENTE_SIMPLES = "1";
        String TRIB_INTEGRALMENTE_RETIDO = "2";
        String TRIB_INTEGRALMENTE_SIMPLES_RETIDO = "3";
        String TRIB_INTEGRALMENTE_ST = "4";
        String TRIB_INTEGRALMENTE_SIMPLES_ST = "6";
        String TRIB_REDUCAO_BASE_OU_ALIQUOTA = "8";
        String TRIB_REDUCAO_BASE_OU_ALIQUOTA_RETIDO = "9";
        String TRIB_REDUCAO_BASE_OU_ALIQUOTA_ST = "10";
        String ISENTA_IMUNE = "12";
        String NAO_TRIBUTADA = "13";
        String TRIB_IMPOSTO_FIXO = "14";
    }

    /**
     * Per-note accumulators, both starting at 0.0. As a non-static inner class, each instance is
     * tied to its generator.
     */
    class ValoresISS {
        double baseISS = 0d;
        double valorISS = 0d;
    }
    
    protected DecimalFormat getDecimalFormatQuantidade() {
        // The "0" pattern drops the decimals using DecimalFormat's default half-even rounding.
        // Example: 2.5 gives "2" and 3.5 gives "4".
        return new DecimalFormat("0", new DecimalFormatSymbols(new Locale("en", "US")));
    }
    
    @Override
    protected boolean buscaDetalhesDoServico() {
        return false;
    }
    
    @Override
    protected DecimalFormat getDecimalFormatAliquota() {
        // Four decimals with a '.' separator whatever the server locale. Example: 0.05 gives
        // "0.0500".
        return new DecimalFormat("0.0000", new DecimalFormatSymbols(new Locale("en", "US")));
    }
    
    @Override
    protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas() {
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
}
