/*
 * Builds the IPMSistemas-layout RPS XML for a service invoice (NFS-e), and its cancellation
 * request, by filling a template document held in the inherited rpsElement. For emission,
 * preencheDadosRPS reads the service summary once and then fills the prestador, tomador, rps, nf
 * totals and one cloned lista element per service row of a SQL query, in that order; that last
 * step closes the JDBC session. For cancellation, preencheDadosCancelamento loads the XML saved at
 * emission from the ArquivoNFSe entity and copies its totals, parties and item lists into the
 * cancel document, marked with situation C. Two system parameters read in the constructor decide
 * whether item observations extend the item description and how units become codes. Money uses a
 * two-decimal comma format, and Bento Gonçalves, Araquari and Palhoça get special totals, item
 * values or unit codes.
 */
package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.nfse.enuns.LocalTributacao;
import br.com.meldaria.modelcore.comercial.nfse.enuns.MunicipioIBGE;
import br.com.meldaria.modelcore.comercial.nfse.enuns.NaturezaOperacaoExigibilidade;
import br.com.meldaria.modelcore.comercial.nfse.enuns.RegimeEspecial;
import br.com.meldaria.modelcore.comercial.nfse.ipmsistemas.NFSeIPMSistemasResourceLoarder;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Gerador do XML de RPS para a NFS-e do padrão IPMSistemas.
 */
public class GeradorXmlNfseIPMSistemas extends GeradorXmlNfse {

    private int paramDescricaoNFSe; // com.nfse.obsite.rps: valor 2 complementa a discriminacao com a observacao do item

    /**
     * Unit translation text in the form "UNIDADE:CODIGO;UNIDADE:CODIGO", read from parameter
     * com.nfse.conversao.unid.ipm.sistemas; it stays null if the parameter could not be read.
     */
    private String paramConversaoUnidadeIpmSistemasNFSe;

    /**
     * Values written to tomador/tipo; preencherDadosTomador picks J when the CPF/CNPJ is longer
     * than 11 characters, otherwise F.
     */
    public static final String PESSOA_FISICA = "F";
    public static final String PESSOA_JURIDICA = "J";

    /**
     * Values of tributa_municipio_prestador: "0" means the service is taxed in the tomador's city
     * and "1" in the prestador's city, as chosen by resolveMunicipioTributacao.
     */
    public static final String TRIBUTADO_TOMADOR = "0";
    public static final String TRIBUTADO_PRESTADOR = "1";

    /**
     * Value written to nf/situacao in the cancellation XML.
     */
    public static final String CANCELADA = "C";

    public static final Locale BRAZIL = new Locale("pt", "BR");

    /*
     * DecimalFormatSymbols para a atribuição de ,(V&iacute;rgula) para o separador
     * decimal.
     */
    public static final DecimalFormatSymbols DS_COMMA = new DecimalFormatSymbols(BRAZIL);
    /**
     * Shared two-decimal formatter with a comma decimal separator and no grouping, so 1234.5 is
     * written as "1234,50" and 0 as "0,00"; every monetary and quantity field in this layout goes
     * through it.
     */
    public static final DecimalFormat dfValor2_pt = new DecimalFormat("#0.00", DS_COMMA);

    /**
     * The base class builds its state from cabVO first; the IPMSistemas parameters are then loaded
     * so they are set before any fill method runs.
     */
    public GeradorXmlNfseIPMSistemas(DynamicVO cabVO) {
        super(cabVO);
        carregarParametrosIPMSistemas();
    }

    /**
     * Recupera os parâmetros que são usados pela IPMSistemas.
     */
    private void carregarParametrosIPMSistemas() {
        try {
            // If either parameter read throws, paramDescricaoNFSe falls back to 0, which leaves
            // item descriptions without observations; if the failure is in the second read, the
            // unit translation stays null and no unit code is ever sent.
            paramDescricaoNFSe = ((BigDecimal) MGECoreParameter.getParameter("com.nfse.obsite.rps")).intValue();
            paramConversaoUnidadeIpmSistemasNFSe = MGECoreParameter.getParameterAsString("com.nfse.conversao.unid.ipm.sistemas");
        } catch (Exception e) {
            // mantém valor padrão
            paramDescricaoNFSe = 0;
        }
    }

    @Override
    protected Class getClassResourceLoarder() {
        // Tells the base class which class to use as the anchor for loading this layout's
        // resources.
        return NFSeIPMSistemasResourceLoarder.class;
    }

    @Override
    protected void preencheDadosRPS(JdbcWrapper jdbc, Document xmlDoc) throws Exception {
        // The summary is computed once and passed to both the totals and the items, so nf values
        // and item values come from the same figures. Items go last because preencherItens closes
        // the jdbc session in its finally block, so nothing after it may use that connection.
        ResumoServicos resumoServicos = getResumoDeServicos();

        this.preencherDadosPrestador();
        this.preencherDadosTomador();
        this.preencherDadosRPS();
        this.preencherDadosValores(resumoServicos);
        this.preencherItens(jdbc, resumoServicos);
    }

    /**
     * Preenche todos os dados do prestador a partir dos dados do cabecalho da nota.
     *
     * @throws Exception
     */
    protected void preencherDadosPrestador() throws Exception {
        Pessoa prestador = this.getDadosPrestador();
        Endereco enderecoPrestador = this.getEnderecoPrestador();

        // Only the CPF/CNPJ and the SIAFI municipality code of the prestador are written; the rest
        // of the prestador element keeps the template's content.
        Element prestadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElement, "prestador");
        setElementText(prestadorElem, "cpfcnpj", prestador.getCpfCnpj());
        setElementText(prestadorElem, "cidade", enderecoPrestador.getCodigoMunicipioSiafi());
    }

    /**
     * Preenche todos os dados do tomador a partir dos dados do cabecalho da nota.
     *
     * @throws Exception
     */
    protected void preencherDadosTomador() throws Exception {
        Pessoa tomador = this.getDadosTomador();
        Endereco enderecoTomador = tomador.getEndereco();

        // The element is tomador despite the variable name. Every field below is written only when
        // it is non-empty, so a missing value leaves the template tag untouched rather than
        // writing an empty text.
        Element prestadorElem = XMLUtils.SimpleXPath.selectSingleNode(rpsElement, "tomador");

        String cpfCnpj = tomador.getCpfCnpj();
        if (StringUtils.isNotEmpty(cpfCnpj)) {
            // Length decides the person type: an 11-digit CPF such as 12345678901 gives F, a
            // 14-digit CNPJ gives J.
            if (cpfCnpj.length() > 11) {
                setElementText(prestadorElem, "tipo", PESSOA_JURIDICA);
            } else {
                setElementText(prestadorElem, "tipo", PESSOA_FISICA);
            }
            setElementText(prestadorElem, "cpfcnpj", cpfCnpj);
        }

        String inscEstadual = tomador.getInscricaoEstadual();
        if (StringUtils.isNotEmpty(inscEstadual)) {
            setElementText(prestadorElem, "ie", inscEstadual);
        }

        String razaoSocial = tomador.getRazaoSocial();
        if (StringUtils.isNotEmpty(razaoSocial)) {
            setElementText(prestadorElem, "nome_razao_social", razaoSocial);
        }

        String logradouro = enderecoTomador.getLogradouro();
        if (StringUtils.isNotEmpty(logradouro)) {
            setElementText(prestadorElem, "logradouro", logradouro);
        }

        String email = tomador.getEmail();
        if (StringUtils.isNotEmpty(email)) {
            setElementText(prestadorElem, "email", email);
        }

        String complemento = enderecoTomador.getComplemento();
        if (StringUtils.isNotEmpty(complemento)) {
            setElementText(prestadorElem, "complemento", complemento);
        }

        String bairro = enderecoTomador.getBairro();
        if (StringUtils.isNotEmpty(bairro)) {
            setElementText(prestadorElem, "bairro", bairro);
        }

        String codigoMunicipioSiafi = enderecoTomador.getCodigoMunicipioSiafi();
        if (StringUtils.isNotEmpty(codigoMunicipioSiafi)) {
            setElementText(prestadorElem, "cidade", codigoMunicipioSiafi);
        }

        String cep = enderecoTomador.getCep();
        if (StringUtils.isNotEmpty(cep)) {
            setElementText(prestadorElem, "cep", cep);
        }

        // telefone no formato "DDD NUMERO"; sem espaço vai apenas o número
        String fone = tomador.getTelefone();
        if (StringUtils.isNotEmpty(fone)) {
            // Only the first two space-separated parts are used: "51 33334444" sends DDD 51 and
            // number 33334444, while "33334444" sends just the number and no DDD.
            String[] dadosTel = fone.trim().split(" ");
            if (dadosTel.length > 1) {
                setElementText(prestadorElem, "ddd_fone_comercial", dadosTel[0]);
                setElementText(prestadorElem, "fone_comercial", dadosTel[1]);
            } else {
                setElementText(prestadorElem, "fone_comercial", dadosTel[0]);
            }
        }
    }

    /**
     * Preenche todos os dados referentes ao RPS a partir dos dados do cabecalho da nota.
     *
     * @throws Exception
     */
    private void preencherDadosRPS() throws Exception {
        Element rps = XMLUtils.SimpleXPath.selectSingleNode(rpsElement, "rps");

        // A single timestamp feeds both date and time, so the two fields always describe the same
        // instant, even when generation happens around midnight.
        Timestamp now = TimeUtils.getNow();

        // Seta o número da nota na tag do Recibo Provisório de Serviço
        setElementText(rps, "nro_recibo_provisorio", String.valueOf(cabVO.asInt("NUMNOTA")));
        // A null series is sent as an empty text instead of failing.
        setElementText(rps, "serie_recibo_provisorio", StringUtils.getNullAsEmpty(cabVO.asString("SERIENOTA")));
        setElementText(rps, "data_emissao_recibo_provisorio", StringUtils.formatTimestamp(now, "dd/MM/yyyy"));
        setElementText(rps, "hora_emissao_recibo_provisorio", StringUtils.formatTimestamp(now, "HH:mm:ss"));
    }

    /**
     * Preenche os dados referentes aos valores dos servicos.
     *
     * @param resumoServicos
     * @throws Exception
     */
    protected void preencherDadosValores(ResumoServicos resumoServicos) throws Exception {
        Element nf = XMLUtils.SimpleXPath.selectSingleNode(rpsElement, "nf");
        double valorTotal;

        // Para Bento Gonçalves o valor total é ValorServicos-DeducoesISS, sem abater os descontos incondicionais.
        if (this.empresaVO.asInt("Cidade.CODMUNFIS") == MunicipioIBGE.BENTO_GONCALVES.getValue()) {
            valorTotal = resumoServicos.valorServicos - resumoServicos.deducoesISS;
        } else {
            valorTotal = resumoServicos.valorServicos - resumoServicos.valorDescontoIncodicionado - resumoServicos.deducoesISS;
        }

        // The total is rounded to two decimals before formatting; the other values are formatted
        // directly from the summary.
        setElementText(nf, "valor_total", dfValor2_pt.format(BigDecimalUtil.getRoundedDouble(valorTotal, 2)));
        setElementText(nf, "valor_desconto", dfValor2_pt.format(resumoServicos.valorDescontoIncodicionado));
        setElementText(nf, "valor_ir", dfValor2_pt.format(resumoServicos.valorIRF));
        setElementText(nf, "valor_inss", dfValor2_pt.format(resumoServicos.valorINSS));
        setElementText(nf, "valor_contribuicao_social", dfValor2_pt.format(resumoServicos.valorCSLL));
        // valor_rps is always sent as "0,00".
        setElementText(nf, "valor_rps", dfValor2_pt.format(0));
        setElementText(nf, "valor_pis", dfValor2_pt.format(resumoServicos.valorPIS));
        setElementText(nf, "valor_cofins", dfValor2_pt.format(resumoServicos.valorCOFINS));

        // The header observation is sent only when present; otherwise the template's observacao
        // tag stays as it was.
        String observacao = getObservacaoCabecalhoNota();
        if (StringUtils.isNotEmpty(observacao)) {
            setElementText(nf, "observacao", observacao);
        }
    }

    /**
     * Preenche todos os itens do RPS.
     *
     * @param jdbc
     * @param resumoServicos
     * @throws Exception
     */
    protected void preencherItens(JdbcWrapper jdbc, ResumoServicos resumoServicos) throws Exception {
        NativeSql queItens = null;
        ResultSet queItensRset = null;
        // The first lista inside itens is used as a row template: it is detached, and after
        // removal of lista children the itens element is empty, so it ends up with one lista clone
        // per service row and none when the query returns no rows.
        Element itens = XMLUtils.SimpleXPath.selectSingleNode(rpsElement, ".//itens");

        Element lista = (Element) XMLUtils.SimpleXPath.selectSingleNode(itens, ".//lista").detach();
        XMLUtils.removeChildIgnoringNameSpace(itens, ".//lista");
        try {

            queItens = new NativeSql(jdbc);
            // The query is loaded from a resource next to this class and bound to the note's
            // NUNOTA.
            queItens.loadSql(this.getClass(), "queServicosNFSeIPMSistemas.sql");
            queItens.setNamedParameter("NUNOTA", this.cabVO.asBigDecimal("NUNOTA"));
            queItensRset = queItens.executeQuery();
            while (queItensRset.next()) {
                // Each row works on its own clone, so values written for one service never leak
                // into another.
                Element curItem = (Element) lista.clone();

                // Usa o CODMUNSIAFI do item, se existir.
                // Senão, com ISS retido vai o codmunsiafi da cidade do tomador;
                // sem ISS retido vai o codmunsiafi da cidade do prestador.
                BigDecimal codMunSiafi = queItensRset.getBigDecimal("CODMUNSIAFI");
                // The item's own CODMUNSIAFI wins; without it, retained ISS points to the
                // tomador's city and non-retained ISS to the prestador's city.
                if (codMunSiafi != null) {
                    setElementText(curItem, "codigo_local_prestacao_servico", codMunSiafi.toString());
                } else {
                    if (resumoServicos.issRetido) {
                        Pessoa tomador = this.getDadosTomador();
                        Endereco enderecoTomador = tomador.getEndereco();
                        setElementText(curItem, "codigo_local_prestacao_servico",
                                enderecoTomador.getCodigoMunicipioSiafi());
                    } else {
                        Pessoa prestador = this.getDadosPrestador();
                        Endereco enderecoPrestador = prestador.getEndereco();
                        setElementText(curItem, "codigo_local_prestacao_servico",
                                enderecoPrestador.getCodigoMunicipioSiafi());
                    }
                }

                // A null service-list code is sent as "0".
                setElementText(curItem, "codigo_item_lista_servico",
                        BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("CODLST")).toString());
                // Description comes from DESCRSERVICO, optionally extended with the item
                // observation and cut to 250 characters by montaDiscriminacaoItem.
                setElementText(curItem, "descritivo", this.montaDiscriminacaoItem(
                        StringUtils.getNullAsEmpty(queItensRset.getString("DESCRSERVICO")),
                        queItensRset.getInt("CODOBSPADRAO"), queItensRset.getString("OBSERVACAO")));
                setElementText(curItem, "aliquota_item_lista_servico",
                        dfValor2_pt.format(BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("ALIQUOTA"))));

                // The numeric code comes from getSituacaoTributaria and may raise an error that
                // stops the whole generation.
                int sitTributaria = this.getSituacaoTributaria(queItensRset, resumoServicos);
                setElementText(curItem, "situacao_tributaria", Integer.toString(sitTributaria));

                // Para Bento Gonçalves o desconto incondicional é somado de volta ao valor tributável.
                if (this.empresaVO.asInt("Cidade.CODMUNFIS") == MunicipioIBGE.BENTO_GONCALVES.getValue()) {
                    // The note-level unconditional discount is added to each item's taxable value,
                    // e.g. 450 plus a discount of 50 is sent as 500,00; this matches the Bento
                    // Gonçalves total above, which does not subtract the discount.
                    setElementText(curItem, "valor_tributavel", dfValor2_pt.format(BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("VALOR_TRIBUTAVEL")
                            .add(BigDecimal.valueOf(resumoServicos.valorDescontoIncodicionado)))));
                } else {
                    setElementText(curItem, "valor_tributavel", dfValor2_pt.format(BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("VALOR_TRIBUTAVEL"))));
                }

                setElementText(curItem, "valor_deducao", dfValor2_pt.format(BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("DEDUCOES_ISS"))));

                // ISS value is sent only when ISS is retained; otherwise the field is "0,00".
                if (resumoServicos.issRetido) {
                    setElementText(curItem, "valor_issrf", dfValor2_pt.format(BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("VALOR_ISS"))));
                } else {
                    setElementText(curItem, "valor_issrf", dfValor2_pt.format(0));
                }

                // Same value for every item, since it depends only on the note summary.
                setElementText(curItem, "tributa_municipio_prestador", this.resolveMunicipioTributacao(resumoServicos));
                setElementText(curItem, "unidade_quantidade", dfValor2_pt.format(BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("QTDNEG"))));

                String unidade = queItensRset.getString("CODVOL");
                if (StringUtils.isNotEmpty(unidade)) {
                    // A unit code is sent only for Araquari and Palhoça, and only when the unit
                    // parameter maps this CODVOL; otherwise unidade_codigo keeps the template
                    // content.
                    if (this.empresaVO.asInt("Cidade.CODMUNFIS") == MunicipioIBGE.ARAQUARI.getValue()
                            || this.empresaVO.asInt("Cidade.CODMUNFIS") == MunicipioIBGE.PALHOCA.getValue()) {
                        String codUnidade = this.resolveCodUnidadeParam(unidade);
                        if (StringUtils.isNotEmpty(codUnidade)) {
                            setElementText(curItem, "unidade_codigo", codUnidade);
                        }
                    }
                }

                setElementText(curItem, "unidade_valor_unitario",
                        dfValor2_pt.format(BigDecimalUtil.getValueOrZero(queItensRset.getBigDecimal("VLRUNIT"))));

                // The clone is appended after all its fields are set, in the query's row order.
                itens.addContent(curItem);
            }

        } finally {
            // Cleanup runs even when a row fails, and it also closes the jdbc session received
            // from preencheDadosRPS, so the caller cannot reuse it afterwards.
            JdbcUtils.closeResultSet(queItensRset);
            NativeSql.releaseResources(queItens);
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Um serviço fornecido pode ter sua situação tributária específica,
     * independentemente da nota conter vários ou apenas um. Portanto
     * ao finalizar, estamos retornando um inteiro conforme uma tabela para que
     * a situação tributária seja enviada de acordo com o serviço prestado
     * daquela nota
     */
    private int getSituacaoTributaria(ResultSet queItensRset, ResumoServicos resumoServicos) throws Exception {
        // Mapping by CODTRIBISS: 6 gives ISENTA (6); 7 gives 10 for a service list that requires
        // the work code, else 8 or 9 by the company's special regime, else an error. Any other
        // code gives 3, 4 or 5 when ISS deductions are non-zero and 0, 1 or 2 when they are zero,
        // with ORGPUBLNFSE = S checked before ISS retention; 0 stays when neither applies.
        int tributacaoMunicipio = 0;
        if (queItensRset.getInt("CODTRIBISS") == 6) {
            tributacaoMunicipio = SituacaoTributaria.ISENTA;
        } else if (queItensRset.getInt("CODTRIBISS") == 7) {

            // An empty regime is turned into null before lookup, so it matches neither
            // TRIBUTAVEL_FIXO nor ESTIMATIVA and leads to the error below.
            String codRegime = StringUtils.getEmptyAsNull(this.empresaFinanceiroVO.asString("REGIMEESPTRIBISS"));
            if ("S".equals(queItensRset.getString("INFORMACODOBRA"))) {
                tributacaoMunicipio = SituacaoTributaria.NAO_TRIBUTADA_ISS_CONSTRUCAO_CIVIL;
            } else if (RegimeEspecial.getRegimeEspecial(codRegime) == RegimeEspecial.TRIBUTAVEL_FIXO) {
                tributacaoMunicipio = SituacaoTributaria.NAO_TRIBUTADA_ISS_REGIME_FIXO;
            } else if (RegimeEspecial.getRegimeEspecial(codRegime) == RegimeEspecial.ESTIMATIVA) {
                tributacaoMunicipio = SituacaoTributaria.NAO_TRIBUTADA_ISS_REGIME_ESTIMATIVA;
            } else {
                // The error is registered under code CORE_E04813 and thrown, aborting the RPS,
                // because a not-taxed service has no valid code without a work code or one of the
                // two regimes.
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04813", new Exception("Segundo definição da prefeitura de " + this.empresaVO.asString("Cidade.NOMECID")
                        + ", para serviços com Cód. trib. ISS igual a \"Não Tributado\", é necessário que a "
                        + "Lista de Serviços informada Exija o Cód. da Obra ou que "
                        + "a empresa utilize Regime esp. tributação ISS (NFS-e) igual a \"Estimativa\" ou \"Tributável Fixo\". Verifique os cadastros."));
            }
        } else {
            // Example: deductions of 100 with ISS retained and no public-body flag give
            // TRIBUTADO_REDUCAO_BASE_ST, i.e. 5.
            if (queItensRset.getBigDecimal("DEDUCOES_ISS").compareTo(BigDecimal.ZERO) != 0) {
                if ("S".equals(queItensRset.getString("ORGPUBLNFSE"))) {
                    tributacaoMunicipio = SituacaoTributaria.TRIBUTADO_REDUCAO_BASE_ISSRF;
                } else if (resumoServicos.issRetido) {
                    tributacaoMunicipio = SituacaoTributaria.TRIBUTADO_REDUCAO_BASE_ST;
                } else {
                    tributacaoMunicipio = SituacaoTributaria.TRIBUTADO_REDUCAO_BASE;
                }
            } else {
                if ("S".equals(queItensRset.getString("ORGPUBLNFSE"))) {
                    tributacaoMunicipio = SituacaoTributaria.TRIBUTADO_INTEGRALMENTE_ISSRF;
                } else if (resumoServicos.issRetido) {
                    tributacaoMunicipio = SituacaoTributaria.TRIBUTADO_INTEGRALMENTE_ST;
                }
            }
        }
        return tributacaoMunicipio;
    }

    /**
     * A descricao do item eh composta pela descricao do produto, eventualmente incrementada
     * com o complemento do identificador OBS.PADRAO.
     *
     * @param descrProduto
     * @param codObsPadrao
     * @param observacao
     * @return a descricao montada
     * @throws Exception
     */
    private String montaDiscriminacaoItem(String descrProduto, int codObsPadrao, String observacao) throws Exception {
        // The product description is trimmed first so leading blanks do not count toward the
        // 250-character limit.
        StringBuilder buf = new StringBuilder();
        buf.append(descrProduto.trim());

        if (this.paramDescricaoNFSe == 2) // COMPLEMENTAR
        {
            // The observation is appended directly, with no separator added here.
            buf.append(getObservacaoItemNota(codObsPadrao, observacao));
        }

        // Cuts to at most 250 characters, then trims again so a cut that lands on blanks leaves no
        // trailing spaces.
        return buf.substring(0, Math.min(250, buf.length())).trim();
    }

    @Override
    protected void preencheDadosCancelamento(JdbcWrapper jdbc, Document xmlDoc, String motivo) throws Exception {
        DynamicVO nfseVO = null;
        try {
            // A missing record surfaces as FinderException, which is swallowed so the null check
            // below reports it with a clear message.
            nfseVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ArquivoNFSe", new Object[]{this.cabVO.asBigDecimal("NUNOTA")});
        } catch (FinderException e) {
            // sem registro, tratado abaixo
        }

        // Cancelling needs the XML sent at emission; without the entity or its XMLRPS field, error
        // CORE_E04814 is raised.
        if (nfseVO == null || nfseVO.getProperty("XMLRPS") == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04814",
                    new Exception("Não foi possível encontrar o XML de envio da NFS-e na tabela de arquivos eletrônicos (TGFNFSE)."
                            + " Não é possível cancelar a nota sem os dados de envio."));
        }

        char[] sourceXmlRps = (char[]) (char[]) nfseVO.getProperty("XMLRPS");
        org.jdom.Element xmlRps = null;

        try {
            // Any parse failure is turned into null and reported as error CORE_E04815 just below.
            xmlRps = XMLUtils.buildDocumentFromString(StringUtils.getEmptyAsNull(new String(sourceXmlRps))).getRootElement();
        } catch (Exception e) {
            // Não consegue converter valor do nó XMLRPS
            xmlRps = null;
        }

        if (xmlRps == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04815",
                    new Exception("Erro interno: Não foi possível converter o valor do campo XMLRPS da NFS-e para um XML válido."));
        }

        // document
        this.rpsElement = xmlDoc.getRootElement();

        // nf
        org.jdom.Element nf = XMLUtils.SimpleXPath.selectSingleNode(this.rpsElement, "nf");
        // Number comes from NUMNFSE of the header; situation C and the motive prefix mark the
        // request as a cancellation.
        this.setElementText(nf, "numero", this.cabVO.asString("NUMNFSE"));
        this.setElementText(nf, "situacao", CANCELADA);
        this.setElementText(nf, "observacao", "Motivo do cancelamento: " + motivo);

        org.jdom.Element nfSource = XMLUtils.SimpleXPath.selectSingleNode(xmlRps, "nf");
        // Totals are copied as text from the emitted XML, not recomputed, so the cancellation
        // repeats exactly what was sent; tags missing in the source become empty text.
        if (nfSource != null) {
            this.setElementText(nf, "valor_total", this.getContentAsString(nfSource, "valor_total"));
            this.setElementText(nf, "valor_desconto", this.getContentAsString(nfSource, "valor_desconto"));
            this.setElementText(nf, "valor_ir", this.getContentAsString(nfSource, "valor_ir"));
            this.setElementText(nf, "valor_inss", this.getContentAsString(nfSource, "valor_inss"));
            this.setElementText(nf, "valor_contribuicao_social", this.getContentAsString(nfSource, "valor_contribuicao_social"));
            this.setElementText(nf, "valor_rps", this.getContentAsString(nfSource, "valor_rps"));
            this.setElementText(nf, "valor_pis", this.getContentAsString(nfSource, "valor_pis"));
            this.setElementText(nf, "valor_cofins", this.getContentAsString(nfSource, "valor_cofins"));
        }

        // prestador
        org.jdom.Element prestador = XMLUtils.SimpleXPath.selectSingleNode(this.rpsElement, "prestador");
        org.jdom.Element prestadorSource = XMLUtils.SimpleXPath.selectSingleNode(xmlRps, "prestador");
        // If the source has no prestador element, the template's prestador is left unchanged;
        // tomador below follows the same rule.
        if (prestadorSource != null) {
            this.setElementText(prestador, "cpfcnpj", this.getContentAsString(prestadorSource, "cpfcnpj"));
            this.setElementText(prestador, "cidade", this.getContentAsString(prestadorSource, "cidade"));
        }

        // tomador
        org.jdom.Element tomador = XMLUtils.SimpleXPath.selectSingleNode(this.rpsElement, "tomador");
        org.jdom.Element tomadorSource = XMLUtils.SimpleXPath.selectSingleNode(xmlRps, "tomador");
        if (tomadorSource != null) {
            this.setElementText(tomador, "tipo", this.getContentAsString(tomadorSource, "tipo"));
            this.setElementText(tomador, "cpfcnpj", this.getContentAsString(tomadorSource, "cpfcnpj"));
            this.setElementText(tomador, "ie", this.getContentAsString(tomadorSource, "ie"));
            this.setElementText(tomador, "nome_razao_social", this.getContentAsString(tomadorSource, "nome_razao_social"));
            this.setElementText(tomador, "sobrenome_nome_fantasia", this.getContentAsString(tomadorSource, "sobrenome_nome_fantasia"));
            this.setElementText(tomador, "logradouro", this.getContentAsString(tomadorSource, "logradouro"));
            this.setElementText(tomador, "email", this.getContentAsString(tomadorSource, "email"));
            this.setElementText(tomador, "complemento", this.getContentAsString(tomadorSource, "complemento"));
            this.setElementText(tomador, "ponto_referencia", this.getContentAsString(tomadorSource, "ponto_referencia"));
            this.setElementText(tomador, "bairro", this.getContentAsString(tomadorSource, "bairro"));
            this.setElementText(tomador, "cidade", this.getContentAsString(tomadorSource, "cidade"));
            this.setElementText(tomador, "cep", this.getContentAsString(tomadorSource, "cep"));
            this.setElementText(tomador, "ddd_fone_comercial", this.getContentAsString(tomadorSource, "ddd_fone_comercial"));
            this.setElementText(tomador, "fone_comercial", this.getContentAsString(tomadorSource, "fone_comercial"));
            this.setElementText(tomador, "ddd_fone_residencial", this.getContentAsString(tomadorSource, "ddd_fone_residencial"));
            this.setElementText(tomador, "fone_residencial", this.getContentAsString(tomadorSource, "fone_residencial"));
            this.setElementText(tomador, "ddd_fax", this.getContentAsString(tomadorSource, "ddd_fax"));
            this.setElementText(tomador, "fone_fax", this.getContentAsString(tomadorSource, "fone_fax"));
        }

        // item lista de servicos
        org.jdom.Element itens = XMLUtils.SimpleXPath.selectSingleNode(this.rpsElement, "itens");
        org.jdom.Element itensSource = XMLUtils.SimpleXPath.selectSingleNode(xmlRps, "itens");
        List<org.jdom.Element> listas = (List) XMLUtils.SimpleXPath.selectNodes(itensSource, "lista");
        // Template lista children are removed only when the source has at least one lista; each
        // source lista is cloned so the emitted document's nodes are not moved.
        if (listas != null && !listas.isEmpty()) {
            XMLUtils.removeChildIgnoringNameSpace(itens, "lista");
            for (Element lista : listas) {
                org.jdom.Element curLista = (Element) lista.clone();
                itens.addContent(curLista);
            }
        }
    }

    /**
     * Returns the text of the first child of that name, or an empty string when the child is
     * absent, so copies never receive null.
     */
    private String getContentAsString(org.jdom.Element sourceElement, String contentName) {
        org.jdom.Element content = XMLUtils.SimpleXPath.selectSingleNode(sourceElement, contentName);
        if (content == null) {
            return "";
        }
        return content.getText();
    }

    /**
     * Retorna o código da unidade a partir da tradução repassada no parâmetro
     * (pares "UNIDADE:CODIGO" separados por ";").
     *
     * @param unidadeSistema
     * @return código referente à unidade no sistema do gestor
     */
    private String resolveCodUnidadeParam(String unidadeSistema) {
        // Pairs are scanned in order and the first key equal to the unit, ignoring case, wins:
        // with "UN:1;KG:2" the unit "kg" resolves to "2". A matching pair without a colon raises
        // an index error that is caught, and the result stays null.
        String valorUnidade = null;
        if (StringUtils.isNotEmpty(this.paramConversaoUnidadeIpmSistemasNFSe)) {
            try {
                String[] unidades = this.paramConversaoUnidadeIpmSistemasNFSe.split(";");

                for (int i = 0; i < unidades.length; i++) {
                    String unidade = unidades[i];
                    String[] arrChaveValor = unidade.split(":");
                    String chaveUnidade = arrChaveValor[0];

                    if (StringUtils.isNotEmpty(chaveUnidade) && chaveUnidade.equalsIgnoreCase(unidadeSistema)) {
                        valorUnidade = arrChaveValor[1];
                        break;
                    }
                }
            } catch (Exception e) {
                // não fazer nada
            }
        }

        return valorUnidade;
    }

    /**
     * Traduz o Local de Tributação do resumo de serviços para o valor
     * esperado pelo sistema do gestor.
     *
     * @param resumoServicos
     * @return
     */
    private String resolveMunicipioTributacao(ResumoServicos resumoServicos) {
        // INDETERMINADO depends on ISS retention ("0" when retained, "1" otherwise);
        // CIDADE_TOMADOR gives "0"; any other value, null included, gives "1".
        String munTrib = null;
        if (LocalTributacao.INDETERMINADO.getValue().equals(resumoServicos.localTributacao)) {
            munTrib = (resumoServicos.issRetido) ? TRIBUTADO_TOMADOR : TRIBUTADO_PRESTADOR;
        } else if (LocalTributacao.CIDADE_TOMADOR.getValue().equals(resumoServicos.localTributacao)) {
            munTrib = TRIBUTADO_TOMADOR;
        } else {
            munTrib = TRIBUTADO_PRESTADOR;
        }

        return munTrib;
    }

    @Override
    protected boolean buscaDetalhesDoServico() {

        // Only Araquari asks the base class for service details; every other municipality gets
        // false.
        if (this.empresaVO.asInt("Cidade.CODMUNFIS") == MunicipioIBGE.ARAQUARI.getValue()) {
            return true;
        }

        return false;
    }

    @Override
    protected List<NaturezaOperacaoExigibilidade> getNaturezaOperacaoExigibilidadeAceitas() {
        // Returns null; together with validaNaturezaOperacaoExigibilidade returning false, this
        // layout supplies no accepted nature/exigibility list.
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
     * Codes written as situacao_tributaria through Integer.toString; getSituacaoTributaria returns
     * one of 0 to 6 or 8 to 10.
     */
    public interface SituacaoTributaria {
        public final int TRIBUTADO_INTEGRALMENTE = 0;
        public final int TRIBUTADO_INTEGRALMENTE_ISSRF = 1;
        public final int TRIBUTADO_INTEGRALMENTE_ST = 2;
        public final int TRIBUTADO_REDUCAO_BASE = 3;
        public final int TRIBUTADO_REDUCAO_BASE_ISSRF = 4;
        public final int TRIBUTADO_REDUCAO_BASE_ST = 5;
        public final int ISENTA = 6;
        public final int IMUNE = 7;
        public final int NAO_TRIBUTADA_ISS_REGIME_FIXO = 8;
        public final int NAO_TRIBUTADA_ISS_REGIME_ESTIMATIVA = 9;
        public final int NAO_TRIBUTADA_ISS_CONSTRUCAO_CIVIL = 10;
        public final int NAO_TRIBUTADA_ATO_COOPERADO = 15;
    }

}
