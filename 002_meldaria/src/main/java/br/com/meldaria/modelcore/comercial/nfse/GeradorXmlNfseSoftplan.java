/*
 * Builds the Softplan-style NFS-e RPS XML for one note header (cabVO), plus its cancellation
 * request. preencheDadosRPS drives the run: it loads one service summary per CNAE, derives a CFPS
 * code from where the ISS is due compared with the provider and customer locations, fills header
 * and customer fields, then calls preencherItens once per CNAE group and finally
 * preencherDadosValores. Item rows are cloned from a template itemServico node cached in
 * itens/modeloItem. ISS totals flow through a shared ValoresISS holder, and service totals flow
 * through valorTotalServicosAcum, both of which preencherDadosValores reads after every item has
 * been written.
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class GeradorXmlNfseSoftplan extends GeradorXmlNfse {

    /**
     * Container itensServico of the current rpsElement and the detached itemServico template; both
     * are looked up on the first preencherItens call after preencheDadosRPS nulls them, and each
     * item row is a clone of modeloItem.
     */
    private Element itens = null;
    private Element modeloItem = null;

    /**
     * Read from a parameter at the start of preencheDadosRPS; when true, item base, total and unit
     * price come from VLRTOT instead of QTDNEG times VLRUNIT, and the RPS total comes from
     * valorTotalServicosAcum.
     */
    private boolean paramConsiderarVlrUnitCalculado = false;
    /**
     * Sum of item bases written while paramConsiderarVlrUnitCalculado is true; it starts at zero
     * when the instance is built, and preencherDadosValores reads it as the total service value.
     */
    private double valorTotalServicosAcum = 0.00;


    public GeradorXmlNfseSoftplan(DynamicVO cabVO) {
        super(cabVO);
    }

    @Override
    protected Class getClassResourceLoarder() {
        // Supplies the Softplan resource loader class to the base generator.
        return NFSeSoftplanResourceLoarder.class;
    }

    /**
     * Runs the base summary query, filtered by the note's natureza when the operation type flag
     * NFSEPORNAT is "S". It builds one ResumoServicos per row, keyed by its cnae. When no row
     * comes back it raises CORE_E06676, so a returned map always holds at least one entry. The
     * JDBC session it opens here is closed in the finally block.
     */
    private Map<String, ResumoServicos> getResumoDeServicosPorCNAE() throws Exception {
        JdbcWrapper jdbc = this.dwfEntityFacade.getJdbcWrapper();
        ResultSet queServicosNFSeRset = null;
        Map<String, ResumoServicos> resumoServicosPorCNAE = new HashMap<>();
        try {
            // Comparing against the literal keeps a null flag false, so a missing flag means no
            // natureza filter.
            boolean nfsePorNatureza = "S".equals(this.cabVO.asString("TipoOperacao.NFSEPORNAT"));
            DynamicVO natVO = this.cabVO.asDymamicVO("Natureza");

            queServicosNFSeRset = executeQueryResumoServicos(nfsePorNatureza, natVO, jdbc);

            ResumoServicos resumoServicos = null;
            boolean temServico = false;
            while (queServicosNFSeRset.next()) {
                temServico = true;
                resumoServicos = buildResumoServicos(nfsePorNatureza, natVO, queServicosNFSeRset, jdbc);
                // Rows sharing a CNAE overwrite each other, so only the last row read for a CNAE
                // is kept.
                resumoServicosPorCNAE.put(resumoServicos.cnae, resumoServicos);
            }

            if (!temServico) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06676", new Exception("Não existem serviços na nota " + this.cabVO.asInt("NUNOTA") + " corretamente configurados para a emissão da Nota Fiscal Eletrônica de Serviços, verifique a nota e o cadastro de serviços. Leia o manual NFS-e."));
            }

            return resumoServicosPorCNAE;
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JdbcUtils.closeResultSet(queServicosNFSeRset);
        }
    }

    /**
     * Order matters here. The parameter is read first because item and total filling depend on it.
     * The CFPS is computed once and reused for every item's CST. The AEDF-e check aborts before
     * any customer or item data is written. The item loop must finish before
     * preencherDadosValores, which reads the accumulated ISS and totals.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {

        paramConsiderarVlrUnitCalculado = MGECoreParameter.getParameterAsBoolean("mgecom.calcula.vlrunit.nfse.provedor.softplan");
        Map<String, ResumoServicos> resumoServicosPorCNAE = getResumoDeServicosPorCNAE();

        if (resumoServicosPorCNAE.isEmpty()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06677", new Exception("Não há itens para a nota de serviço com número único: " + this.cabVO.asLong("NUNOTA")));
        }

        // Pegando o primeiro item para ver qual somente qual é o CFPS e
        // apresentar idCNAE no nó correto
        ResumoServicos resumoServicos = resumoServicosPorCNAE.entrySet().iterator().next().getValue();

        String cfps = getCFPS(jdbc, resumoServicos);
        // One accumulator is shared by every preencherItens call, so ISS base and value add up
        // across all CNAE groups.
        ValoresISS valoresISS = new ValoresISS();

        setElementText(this.rpsElement, "cfps", cfps);
        // An empty note observation removes the dadosAdicionais node rather than leaving it empty
        // in the template.
        String dadosAdicionais = getObservacaoCabecalhoNota();
        if (StringUtils.isNotEmpty(dadosAdicionais)) {
            setElementText(this.rpsElement, "dadosAdicionais", dadosAdicionais);
        } else {
            XMLUtils.removeChildIgnoringNameSpace(this.rpsElement, "dadosAdicionais");
        }

        setElementText(this.rpsElement, "dataEmissao", getDateFormat().format(this.cabVO.asTimestamp("DTNEG")));
        setElementText(this.rpsElement, "identificacao", String.valueOf(this.cabVO.asBigDecimal("NUMNOTA")));
        String numeroAEDFE = this.cabVO.asString("Empresa.EmpresaFinanceiro.AEDFE");
        // A missing AEDF-e number stops generation with CORE_E03393 and names the provider's
        // municipality in the message.
        if (StringUtils.isEmpty(numeroAEDFE)) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03393", new Exception("Para o municipio de " + getMunicipioPrestador() + " é necessário preencher o campo AEDF-e nas preferências da Empresa."));
        }
        setElementText(this.rpsElement, "numeroAEDF", numeroAEDFE);

        preencherDadosTomador();

        // Clearing the cached nodes makes the first preencherItens call look up itensServico in
        // this run's rpsElement and detach a fresh template.
        itens = null;
        modeloItem = null;

        // Laço necessário para preencher cnae singular para cada item
        // separadamente
        for (Map.Entry<String, ResumoServicos> resumoServicosPorCnae : resumoServicosPorCNAE.entrySet()) {
            preencherItens(jdbc, resumoServicosPorCnae.getValue(), cfps, valoresISS);
        }

        preencherDadosValores(resumoServicosPorCNAE, valoresISS);
    }

    /**
     * Looks up the note's CNAE and asks the base for the taxation place. It then picks the city
     * where the service counts as rendered and maps it to a CFPS code. If that city is the
     * provider's municipality: a foreign customer gives 9204, a customer in the same municipality
     * gives 9201, one in the same state gives 9202, and otherwise 9203. If it is any other city: a
     * foreign customer gives 9207, one in the same state gives 9205, and otherwise 9206.
     */
    protected String getCFPS(JdbcWrapper jdbc, ResumoServicos resumoServicos) throws Exception {
        String cfps = null;
        DynamicVO cidadePrestacaoVO = null;
        String cnae = null;
        NativeSql queCnae = null;
        ResultSet rsQueCnae = null;

        try {
            queCnae = new NativeSql(jdbc);
            // MAX collapses all items into one row; a note whose items have no CNAE yields a null
            // cnae.
            queCnae.appendSql("SELECT MAX(PRO.CNAE) AS CNAE ");
            queCnae.appendSql("FROM TGFITE ITE ");
            queCnae.appendSql("INNER JOIN TGFPRO PRO ON PRO.CODPROD = ITE.CODPROD ");
            queCnae.appendSql("WHERE NUNOTA = :NUNOTA ");
            queCnae.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
            rsQueCnae = queCnae.executeQuery();

            if (rsQueCnae.next()) {
                cnae = rsQueCnae.getString("CNAE");
            }

            String localTributacao = getLocalTributacao(this.cabVO.asBigDecimal("CODEMP"), cnae, resumoServicos.issRetido);

            if (LocalTributacao.CIDADE_PRESTACAO.getValue().equals(localTributacao)) {
                // Uses the note's own city when set, falling back to the company city.
                cidadePrestacaoVO = this.cabVO.asDymamicVO("Cidade") != null ? this.cabVO.asDymamicVO("Cidade") : this.empresaVO.asDymamicVO("Cidade");
            } else if (LocalTributacao.CIDADE_PRESTADOR.getValue().equals(localTributacao)) {
                cidadePrestacaoVO = this.empresaVO.asDymamicVO("Cidade");
            } else if (LocalTributacao.CIDADE_TOMADOR.getValue().equals(localTributacao)) {
                cidadePrestacaoVO = this.tomadorVO.asDymamicVO("Cidade");
            } else {
                // Any other taxation place value goes to the override below, which depends on ISS
                // retention.
                cidadePrestacaoVO = getCidadePrestacaoLocalIndeterminado(resumoServicos);
            }

            if (cidadePrestacaoVO.asInt("CODMUNFIS") == this.empresaVO.asInt("Cidade.CODMUNFIS")) {
                if (ehTomadorEstrangeiro()) {
                    cfps = "9204";
                } else if (this.tomadorVO.asInt("Cidade.CODMUNFIS") == this.empresaVO.asInt("Cidade.CODMUNFIS")) {
                    cfps = "9201";
                } else if (this.tomadorVO.asString("Cidade.UnidadeFederativa.UF").equals(this.empresaVO.asString("Cidade.UnidadeFederativa.UF"))) {
                    cfps = "9202";
                } else {
                    cfps = "9203";
                }
            } else {
                if (ehTomadorEstrangeiro()) {
                    cfps = "9207";
                } else if (this.tomadorVO.asString("Cidade.UnidadeFederativa.UF").equals(this.empresaVO.asString("Cidade.UnidadeFederativa.UF"))) {
                    cfps = "9205";
                } else {
                    cfps = "9206";
                }
            }
            return cfps;
        } finally {
            JdbcUtils.closeResultSet(rsQueCnae);
            NativeSql.releaseResources(queCnae);
        }
    }

    @Override
    protected DynamicVO getCidadePrestacaoLocalIndeterminado(ResumoServicos resumo) {
        // Retained ISS places the service in the customer's city; otherwise it is placed in the
        // provider's city.
        return resumo.issRetido ? this.tomadorVO.asDymamicVO("Cidade") : this.empresaVO.asDymamicVO("Cidade");
    }

    /**
     * Fills the cancellation document by searching from its root for each target node. The
     * verification code comes from the ArquivoNFSe record keyed by NUNOTA, and the AEDF-e and
     * NFS-e number come from the note header.
     */
    @Override
    protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
        Element xml = xmlDoc.getRootElement();

        DynamicVO nfseVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ArquivoNFSe", new Object[]{this.cabVO.asBigDecimal("NUNOTA")});

        setElementText(xml, ".//motivoCancelamento", motivo);
        setElementText(xml, ".//nuAedf", this.cabVO.asString("Empresa.EmpresaFinanceiro.AEDFE"));
        setElementText(xml, ".//nuNotaFiscal", this.cabVO.asString("NUMNFSE"));
        setElementText(xml, ".//codigoVerificacao", nfseVO.asString("CODVERIFNFSE"));
    }

    /**
     * Copies customer data into the RPS, removing optional nodes when their value is null so the
     * template does not send them empty. A foreign customer gets no municipality code and no UF,
     * but does get the municipality name. The e-mail node is written only when an e-mail exists
     * and is left as is otherwise.
     */
    protected void preencherDadosTomador() throws Exception {
        // dados do tomador
        Pessoa tomador = getDadosTomador();
        Endereco endereco = tomador.getEndereco();
        setElementText(this.rpsElement, "bairroTomador", endereco.getBairro());
        String codMunTomador = endereco.getCodigoMunicipio();
        if ((codMunTomador != null) && !ehTomadorEstrangeiro()) {
            setElementText(this.rpsElement, "codigoMunicipioTomador", codMunTomador);
        } else {
            XMLUtils.removeChildIgnoringNameSpace(this.rpsElement, "codigoMunicipioTomador");
        }
        setElementText(this.rpsElement, "codigoPostalTomador", endereco.getCep());
        if (endereco.getComplemento() != null) {
            setElementText(this.rpsElement, "complementoEnderecoTomador", endereco.getComplemento());
        } else {
            XMLUtils.removeChildIgnoringNameSpace(this.rpsElement, "complementoEnderecoTomador");
        }
        if (tomador.getEmail() != null) {
            setElementText(this.rpsElement, "emailTomador", ajustaEmail(tomador.getEmail()));
        }
        setElementText(this.rpsElement, "identificacaoTomador", tomador.getCpfCnpj());
        if (tomador.getInscricaoMunicipal() != null) {
            setElementText(this.rpsElement, "inscricaoMunicipalTomador", tomador.getInscricaoMunicipal());
        } else {
            XMLUtils.removeChildIgnoringNameSpace(this.rpsElement, "inscricaoMunicipalTomador");
        }
        setElementText(this.rpsElement, "logradouroTomador", endereco.getLogradouro());
        if (ehTomadorEstrangeiro()) {
            setElementText(this.rpsElement, "nomeMunicipioTomador", endereco.getMunicipio());
        } else {
            XMLUtils.removeChildIgnoringNameSpace(this.rpsElement, "nomeMunicipioTomador");
        }
        // The address's fiscal country code wins; when it is empty, the generator's default
        // country code is used.
        String codigoPais = StringUtils.isNotEmpty(endereco.getCodigoPaisFis()) ? endereco.getCodigoPaisFis() : getCodigoPais();
        setElementText(this.rpsElement, "numeroEnderecoTomador", endereco.getNumero());
        setElementText(this.rpsElement, "paisTomador", codigoPais);
        setElementText(this.rpsElement, "razaoSocialTomador", tomador.getRazaoSocial());
        if (tomador.getTelefone() != null) {
            setElementText(this.rpsElement, "telefoneTomador", tomador.getTelefone());
        } else {
            XMLUtils.removeChildIgnoringNameSpace(this.rpsElement, "telefoneTomador");
        }
        if (ehTomadorEstrangeiro()) {
            XMLUtils.removeChildIgnoringNameSpace(this.rpsElement, "ufTomador");
        } else {
            setElementText(this.rpsElement, "ufTomador", endereco.getUf());
        }
    }

    /**
     * The service total is either the per-item sum built in preencherItens, when the parameter is
     * on, or the sum of valorServicos over the CNAE summaries; for example, summaries of 100.00
     * and 50.50 give 150.50. The ISS fields come from the shared accumulator, and both
     * substitution fields are always written as zero.
     */
    protected void preencherDadosValores(Map<String, ResumoServicos> resumoServicosPorCNAE, ValoresISS valoresISS) throws Exception {
        double valorTotalServicos = 0.00;

        if (paramConsiderarVlrUnitCalculado) {
            valorTotalServicos = valorTotalServicosAcum;
        } else {
            for (Map.Entry<String, ResumoServicos> resumoServicos : resumoServicosPorCNAE.entrySet()) {
                valorTotalServicos += resumoServicos.getValue().valorServicos;
            }

        }

        setElementText(this.rpsElement, "valorISSQN", getDecimalFormatValor().format(valoresISS.valorISS));
        setElementText(this.rpsElement, "valorISSQNSubstituicao", getDecimalFormatValor().format(0));
        setElementText(this.rpsElement, "valorTotalServicos", getDecimalFormatValor().format(valorTotalServicos));
        setElementText(this.rpsElement, "baseCalculo", getDecimalFormatValor().format(valoresISS.baseISS));
        setElementText(this.rpsElement, "baseCalculoSubstituicao", getDecimalFormatValor().format(0));
    }

    /**
     * Adds one cloned itemServico per row of queServicosNFSeSoftplan.sql for the given note and
     * CNAE. It converts the rate to a fraction, derives the CST, computes the item base, and adds
     * to the ISS accumulator and the service total.
     */
    private void preencherItens(JdbcWrapper jdbc, ResumoServicos resumoServicos, String cfps, ValoresISS valoresISS) throws Exception {
        NativeSql queItens = null;
        ResultSet queItensRset = null;

        if (itens == null && modeloItem == null) {
            this.itens = (Element) XMLUtils.SimpleXPath.selectSingleNode(this.rpsElement, ".//itensServico");
            this.modeloItem = (Element) XMLUtils.SimpleXPath.selectSingleNode(this.itens, ".//itemServico").detach();
        }

        XMLUtils.removeChildIgnoringNameSpace(this.itens, ".//itemServico");

        try {
            queItens = new NativeSql(jdbc);
            // The SQL resource is loaded relative to the runtime class, so a subclass resolves it
            // from its own package.
            queItens.loadSql(this.getClass(), "queServicosNFSeSoftplan.sql");
            queItens.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
            queItens.setNamedParameter("CNAE", resumoServicos.cnae);
            queItensRset = queItens.executeQuery();
            boolean leiTransparencia = MGECoreParameter.getParameterAsBoolean("com.aplicar.lei.transparencia.nfse");
            while (queItensRset.next()) {
                Element curItem = (Element) this.modeloItem.clone();
                BigDecimal aliquota = BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("ALIQUOTA"));
                // The stored rate is a percentage; 5 becomes 0.05 before formatting as "0.0500",
                // while a null rate is treated as zero and left untouched.
                if (aliquota.doubleValue() > 0.0) {
                    aliquota = aliquota.divide(BigDecimalUtil.CEM_VALUE, mathCtx);
                }

                String cst = getCst(resumoServicos, queItensRset, cfps);
                // The default base is quantity times unit price, for example 3 × 12.50 = 37.5;
                // with the parameter on, VLRTOT rounded to 4 places replaces it.
                double baseCalculoItem = queItensRset.getDouble("QTDNEG") * queItensRset.getDouble("VLRUNIT");
                if (paramConsiderarVlrUnitCalculado) {
                    baseCalculoItem = BigDecimalUtil.getRoundedDouble(queItensRset.getDouble("VLRTOT"), 4);
                }

                // Services taxed outside the provider's municipality (CFPS 9205 to 9207), and CSTs
                // 1, 12, 13 and 14, are sent with zero rate and base and add nothing to the ISS
                // totals.
                if ("9205".equals(cfps) || "9206".equals(cfps) || "9207".equals(cfps) || "1".equals(cst) || "12".equals(cst)
                        || "13".equals(cst) || "14".equals(cst)) {
                    aliquota = BigDecimal.ZERO;
                    baseCalculoItem = 0;
                } else {
                    // Taxed items add VALOR_ISS to the ISS value; the base added is the computed
                    // item base when the parameter is on, otherwise the BASE_ISS column.
                    valoresISS.valorISS += queItensRset.getDouble("VALOR_ISS");
                    if (paramConsiderarVlrUnitCalculado) {
                        valoresISS.baseISS += baseCalculoItem;
                    } else {
                        valoresISS.baseISS += queItensRset.getDouble("BASE_ISS");
                    }
                }

                setElementText(curItem, "aliquota", getDecimalFormatAliquota().format(aliquota.doubleValue()));
                // US symbols force a dot separator regardless of server locale, so 37.5 becomes
                // "37.5000".
                setElementText(curItem, "baseCalculo", new DecimalFormat("0.0000", new DecimalFormatSymbols(new Locale("en", "US"))).format(baseCalculoItem));

                if (cst != null) {
                    setElementText(curItem, "cst", cst);
                } else {
                    XMLUtils.removeChildIgnoringNameSpace(curItem, "cst");
                }

                String descricaoServico = queItensRset.getString("DESCR_SERVICO");
                // With the transparency-law parameter on, the item is reloaded by NUNOTA and
                // SEQUENCIA so the tax-transparency text can be appended to its description.
                if (leiTransparencia) {
                    DynamicVO itemVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
                            new Object[]{this.cabVO.asBigDecimal("NUNOTA"), queItensRset.getBigDecimal("SEQUENCIA")});
                    descricaoServico += GeradorXmlNfse.montaObservacaoLeiTransparencia(null, itemVO);
                }
                setElementText(curItem, "descricaoServico", descricaoServico);
                setElementText(curItem, "idCNAE", String.valueOf(queItensRset.getInt("CODIDCNAE")));
                setElementText(curItem, "quantidade", getDecimalFormatValor().format(queItensRset.getDouble("QTDNEG")));

                // The unit price is derived as VLRTOT over QTDNEG rounded to 4 places, for example
                // 100 / 3 gives 33.3333. A zero quantity keeps VLRUNIT to avoid dividing by zero.
                if (paramConsiderarVlrUnitCalculado) {
                    double valorUnitario = queItensRset.getDouble("VLRUNIT");

                    if (queItensRset.getDouble("QTDNEG") > 0) {
                        valorUnitario = BigDecimalUtil.getRoundedDouble(queItensRset.getDouble("VLRTOT") / queItensRset.getDouble("QTDNEG"), 4);
                    }

                    setElementText(curItem, "valorTotal", new DecimalFormat("0.0000", new DecimalFormatSymbols(new Locale("en", "US"))).format(baseCalculoItem));
                    setElementText(curItem, "valorUnitario", new DecimalFormat("0.0000", new DecimalFormatSymbols(new Locale("en", "US"))).format(valorUnitario));

                    valorTotalServicosAcum += baseCalculoItem;

                } else {
                    // Without the parameter, valorTotal is recomputed from QTDNEG and VLRUNIT and
                    // does not reflect the zeroed base above.
                    setElementText(curItem, "valorTotal", new DecimalFormat("0.0000", new DecimalFormatSymbols(new Locale("en", "US"))).format(queItensRset.getDouble("QTDNEG")
                            * queItensRset.getDouble("VLRUNIT")));
                    setElementText(curItem, "valorUnitario", new DecimalFormat("0.0000", new DecimalFormatSymbols(new Locale("en", "US"))).format(queItensRset.getDouble("VLRUNIT")));
                }

                this.itens.addContent(curItem);

            }

        } finally {
            JdbcUtils.closeResultSet(queItensRset);
            NativeSql.releaseResources(queItens);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Maps the CFPS and item data to a Softplan CST. Under 9201, a partner that substitutes ISS
     * gives 4. Otherwise CODTRIBISS 6 gives 12 and 7 gives 13. Deductions give 9 for public
     * bodies, 10 when retained, and 8 otherwise. A Simples Nacional company gives 3, 6 or 1 in the
     * same order. Otherwise a public body gives 2, the fixed-tax regime gives 14, and the rest
     * give 0.
     */
    protected String getCst(ResumoServicos resumoServicos, ResultSet queItensRset, String cfps) throws SQLException {
        String cst = null;
        int codTribIss = queItensRset.getInt("CODTRIBISS");
        // Any positive ISS deduction counts as a base reduction and takes precedence over the
        // Simples and regime checks.
        boolean temDeducaoBase = queItensRset.getDouble("DEDUCOES_ISS") > 0;
        boolean ehParceiroOrgaoPublico = this.cabVO.asBoolean("Parceiro.ORGPUBLNFSE");
        boolean ehParcSubstIss = this.cabVO.asBoolean("Parceiro.PARCSUBSTISS");

        if ("9201".equals(cfps)) {
            if (ehParcSubstIss) {
                cst = "4";
            } else {
                if (codTribIss == 6) {
                    cst = CST.ISENTA_IMUNE;
                } else if (codTribIss == 7) {
                    cst = CST.NAO_TRIBUTADA;
                } else {
                    if (temDeducaoBase) {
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
                    } else {
                        if (ehParceiroOrgaoPublico) {
                            cst = "2";
                        } else if (RegimeEspecial.TRIBUTAVEL_FIXO.getCodigo().equals(this.empresaFinanceiroVO.asString("REGIMEESPTRIBISS"))) {
                            cst = CST.TRIB_IMPOSTO_FIXO;
                        } else {
                            cst = "0";
                        }
                    }
                }
            }
        } else if ("9202".equals(cfps) || "9203".equals(cfps) || "9204".equals(cfps)) {
            // For 9202 to 9204, exempt and non-taxed codes are checked first; for example,
            // deductions then give 8, Simples gives 1, and the fixed regime gives 14.
            if (codTribIss == 6) {
                cst = CST.ISENTA_IMUNE;
            } else if (codTribIss == 7) {
                cst = CST.NAO_TRIBUTADA;
            } else if (temDeducaoBase) {
                cst = CST.TRIB_REDUCAO_BASE_OU_ALIQUOTA;
            } else if (ehEmpresaSimplesNacional()) {
                cst = CST.TRIB_INTEGRALMENTE_SIMPLES;
            } else {
                if (RegimeEspecial.TRIBUTAVEL_FIXO.getCodigo().equals(this.empresaFinanceiroVO.asString("REGIMEESPTRIBISS"))) {
                    cst = CST.TRIB_IMPOSTO_FIXO;
                } else {
                    cst = "0";
                }
            }

        } else if ("9205".equals(cfps) || "9206".equals(cfps) || "9207".equals(cfps)) {
            // For services taxed elsewhere, only the company's regime matters; CODTRIBISS and
            // deductions are ignored.
            if (ehEmpresaSimplesNacional()) {
                cst = CST.TRIB_INTEGRALMENTE_SIMPLES;
            } else if (RegimeEspecial.TRIBUTAVEL_FIXO.getCodigo().equals(this.empresaFinanceiroVO.asString("REGIMEESPTRIBISS"))) {
                cst = CST.TRIB_IMPOSTO_FIXO;
            } else {
                cst = "0";
            }
        }
        // Any CFPS outside these groups returns null, which makes preencherItens drop the cst
        // node.
        return cst;
    }

    /**
     * Códigos da tributação do CST utilizados pelo portal softplan.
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
     * Whole-number format with a dot separator; under DecimalFormat's default half-even rounding,
     * 2.6 becomes "3".
     */
    protected DecimalFormat getDecimalFormatQuantidade() {
        return new DecimalFormat("0", new DecimalFormatSymbols(new Locale("en", "US")));
    }

    /**
     * Mutable holder passed through every preencherItens call so the ISS base and value total
     * across all CNAE groups.
     */
    class ValoresISS {
        double baseISS = 0;
        double valorISS = 0;
    }

    @Override
    protected boolean buscaDetalhesDoServico() {
        return false;
    }

    @Override
    protected boolean agruparPorCNAE() {
        // Sobrescrita por causa dos itens com CNAE vínculados.
        // Se um item tiver um CNAE em específico, ele deve estar separado dos
        // demais.
        return true;
    }

    @Override
    protected DecimalFormat getDecimalFormatAliquota() {
        // Four-decimal rate with a dot separator; a fraction of 0.05 is written as "0.0500".
        return new DecimalFormat("0.0000", new DecimalFormatSymbols(new Locale("en", "US")));
    }

    @Override
    protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas() {
        return null;
    }

    /**
     * Natureza and special-regime validation are both switched off here, which goes with the
     * accepted-list getters returning null.
     */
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
