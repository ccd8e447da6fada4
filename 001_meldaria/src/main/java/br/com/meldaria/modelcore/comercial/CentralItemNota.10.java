package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.FinderException;

public class CentralItemNota {
    /**
     * Every BigDecimal division here passes this context, so non-terminating quotients such as 1/3
     * are rounded to 64 digits instead of throwing ArithmeticException.
     */
    private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
    private static final BigDecimal BIGD_100 = BigDecimalUtil.valueOf(100L);

    private DynamicVO cabVO;

    private DynamicVO topVO;

    private DynamicVO tpvVO;

    private DynamicVO parcVO;

    private DynamicVO prodVO;

    private BigDecimal codProdPaiMP;

    private Boolean ehCFOForaEstado;

    private Collection liberacoesSolicitadas;

    private Collection mensagens;

    private boolean calcPrecoICMS;

    private boolean descFOB;

    private boolean ehCompra;

    private boolean ehCupomFiscal;

    private boolean ehOracle;

    private boolean ehTransf;

    private boolean ehComplemento;

    private boolean ehVenda;

    private boolean paramAceitaDescontoEmProduto;

    private boolean paramArredondaDesconto2CasasDecimais;

    private boolean paramArredondaVlrDesc;

    private boolean paramCalcPercDescSemImpostos;

    private boolean paramCalcPrecoICMS;

    private boolean paramDigitarQtdXValorTranf;

    private boolean paramDistribuiDescontoConfirmacao;

    private boolean paramEditMPSomaApenasKit;

    private boolean paramEditMPSomaExt;

    private boolean paramEditMPSomaPreco;

    private boolean paramEditMPSomaCusto;

    private boolean paramSuporteKitSW;

    private boolean paramIcmsProdutoAcabadoMPs;

    private boolean paramPodeAlterarSemFin;

    private boolean paramPodeAlterarVlrLiq;

    private boolean paramPrecoUnidAlt;

    private boolean paramRepeteUltimoControle;

    private boolean paramTaxaInclusaCusto;

    private boolean paramTruncaVlrTotal;

    private boolean paramUsaDescontoBonificacao;

    private boolean paramUsaDescontoFOB;

    private boolean paramUsaDescontoPorRegiaoFOB;

    private boolean paramUsaLiberacaoLimites;

    private boolean paramUsaSTEmbutidoPreco;

    private boolean paramUsaSimulacaoFormasPagamento;

    private boolean paramUsaZerarDescontoTipNeg;

    private boolean paramUtilizaControle;

    private boolean paramExcluiUtilizaControle;

    private boolean paramUtilizaLocal;

    private boolean paramPrecoPorControle;

    private boolean paramControlaCustoPorControle;

    private boolean paramPrecoPorLocal;

    private boolean paramUsaTabelaCompraPorCR;

    private boolean paramUsaMultiplicadorDeValorSoEmVendas;

    private boolean paramTemMpRequisicao;

    private boolean paramTemMpTransferencia;

    private boolean paramTemMpCompra;

    private boolean paramTemMpVenda;

    private boolean usaDescontoBonificacao;

    private boolean usaDescontoPromocional;

    private boolean usaProdutoPorReferenciaNaCentral;

    private int paramAliqDesc;

    private int paramDecCusto;

    private int paramDecPreco;

    private int paramDecVlrVolAlt;

    private int paramRecalculaPrecoAlteraTipNeg;

    private int paramTipoTabela;

    private int paramValidaDescMaximo;

    private Collection<BigDecimal> paramTOPsCompraCustoFornecedor;

    private boolean usaTabelaPorFornecedorCR;

    private boolean usaTabelaPorTOP;

    private boolean paramUSATABALTERN;

    private boolean utilizaControleCustoParaPreco;

    private boolean paramConfKitInd;

    private boolean paramUsaPercDescFobVenda;

    private boolean paramStIpiEmbutidoComoDescontoItem;

    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    /**
     * Returns the maximum discount as a fraction of the price. For example, a product DESCMAX of
     * 15 yields 0.15. A promotional product under validation mode 3 gets 1 (the whole price).
     * Purchases use only the product's DESCMAX. Other movements take the first nonzero of: the
     * negotiation type's special rate, the product's DESCMAX, or the FOB group maximum. The
     * promotional rate is then combined in for sales.
     */
    private BigDecimal getMultDescMax(DynamicVO itemNotaVO) throws Exception {
        BigDecimal result;
        if (("S".equals(prodVO.asString("PROMOCAO")) && paramValidaDescMaximo == 3)) {
            result = BigDecimal.ONE;
        } else if (ehCompra) {
            result = prodVO.asBigDecimalOrZero("DESCMAX").divide(BIGD_100, mathCtx);
        } else {
            BigDecimal taxa = BigDecimal.ZERO;
            // Negotiation types with TIPJURO "I" never contribute a special rate. The rate that is
            // found is used as returned, without division by 100.
            if (!"I".equals(tpvVO.asString("TIPJURO"))) {
                taxa = ComercialUtils.getTaxaEspecialTipoNegociacao(prodVO.asBigDecimal("CODPROD"), tpvVO.asBigDecimal("CODTIPVENDA"));
            }
            result = BigDecimal.ZERO;
            // A nonzero special rate wins over the product and group limits.
            if (taxa.doubleValue() != 0) {
                result = taxa;
            } else if (prodVO.asDouble("DESCMAX") > 0) {
                result = prodVO.asBigDecimal("DESCMAX").divide(BIGD_100, mathCtx);
            } else if (descFOB) {
                result = ComercialUtils.getDescontoMaximoGrupoProduto(cabVO.asBigDecimal("CODEMP"), prodVO.asBigDecimal("CODGRUPOPROD"), cabVO.asTimestamp("DTNEG"), itemNotaVO.asBigDecimalOrZero("NUTAB")).divide(BIGD_100, mathCtx);
            }
            if (!"N".equals(tpvVO.asString("DESCPROM"))) {
                if (ehVenda) {
                    if (usaDescontoPromocional) {
                        // With DESCPROM "D" and no product limit, the base becomes the negotiation
                        // type's own DESCMAX, taken as stored.
                        if (("D".equals(tpvVO.asString("DESCPROM")) && prodVO.asInt("DESCMAX") == 0)) {
                            result = BigDecimalUtil.getValueOrZero(tpvVO.asBigDecimal("DESCMAX"));
                        }
                        ComercialUtils.ParametrosPercentualPromocao params = new ComercialUtils.ParametrosPercentualPromocao();
                        params.data = cabVO.asTimestamp("DTNEG");
                        params.codParc = cabVO.asBigDecimal("CODPARC");
                        params.codProd = prodVO.asBigDecimal("CODPROD");
                        params.codEmp = cabVO.asBigDecimal("CODEMP");
                        params.codLocal = itemNotaVO.asBigDecimalOrZero("CODLOCALORIG");
                        params.finalidade = 0;
                        params.tpvVO = tpvVO;
                        params.nutab = BigDecimalUtil.getValueOrZero(itemNotaVO.asBigDecimal("NUTAB"));
                        params.qtdNeg = itemNotaVO.asBigDecimal("QTDNEG");
                        params.codVend = cabVO.asBigDecimal("CODVEND");
                        ComercialUtils.DescontoPromocao dp = ComercialUtils.getPercentualPromocao(params);

                        BigDecimal taxaPromo = BigDecimal.ZERO;
                        // Type 0 treats dp.valor as an amount over the item cost. For example,
                        // valor 5 with VLRCUS 50 gives 10 (%). A zero cost leaves the promotional
                        // rate at zero instead of dividing by zero.
                        if (dp.tipo == 0) {
                            if (itemNotaVO.asDouble("VLRCUS") != 0) {
                                taxaPromo = BigDecimalUtil.getRounded(dp.valor.divide(itemNotaVO.asBigDecimalOrZero("VLRCUS"), mathCtx).multiply(BIGD_100), 2);
                            }
                        } else if (dp.getTipo() == 2) {
                            // Type 2 derives the rate from the promotional sale price. For
                            // example, VLRUNIT 100 with valorVenda 90 gives 10.000000 (%). A zero
                            // unit price leaves the rate at zero.
                            if (itemNotaVO.asDouble("VLRUNIT") != 0) {
                                taxaPromo = BigDecimalUtil.getRounded(itemNotaVO.asBigDecimalOrZero("VLRUNIT").subtract(dp.valorVenda).divide(itemNotaVO.asBigDecimalOrZero("VLRUNIT"), mathCtx).multiply(BigDecimal.valueOf(100)), 6);
                            }
                            // A promotional price above the unit price gives a negative rate, and
                            // the session is marked to accept it. Otherwise, when the item's
                            // PERCDESC stays within the promotional rate and the unit price is not
                            // below the promotional price, the maximum-discount check is skipped
                            // for the session.
                            if (BigDecimalUtil.getValueOrZero(taxaPromo).compareTo(BigDecimal.ZERO) < 0) {
                                JapeSession.putProperty("permite.desconto.negativo.desconto.promocional.valor.venda", Boolean.TRUE);
                            } else if ((itemNotaVO.asBigDecimalOrZero("PERCDESC").compareTo(taxaPromo) <= 0) && (itemNotaVO.asBigDecimalOrZero("VLRUNIT").compareTo(dp.valorVenda) >= 0)) {
                                JapeSession.putProperty("ignora.validacao.desconto.maximo", Boolean.TRUE);
                            }
                        } else {
                            taxaPromo = dp.valor;
                        }
                        // Every branch above yields a percentage, so the rate is turned into a
                        // fraction here to match result. For example, 10 becomes 0.10.
                        taxaPromo = taxaPromo.divide(BIGD_100, mathCtx);
                        if (taxaPromo.doubleValue() != 0) {
                            // DESCPROM "O" adds the promotion to the base limit, "M" keeps the
                            // larger of the two, and any other value (other than "N", filtered
                            // above) replaces the base limit.
                            if ("O".equals(tpvVO.asString("DESCPROM"))) {
                                result = result.add(taxaPromo);
                            } else if ("M".equals(tpvVO.asString("DESCPROM"))) {
                                if (taxaPromo.doubleValue() > result.doubleValue()) {
                                    result = taxaPromo;
                                }
                            } else {
                                result = taxaPromo;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Método utilizado para recuperar o VO do produto na tabela {@code TGFPRO}
     * referente aquele item na tabela {@code TGFITE}.
     *
     * @param itemNotaVO VO do item de nota referente a este produto.
     */
    private DynamicVO getProdutoDoItem(DynamicVO itemNotaVO) throws Exception {
        // Uses the product already attached to the item when present; only otherwise does it load
        // it by CODPROD.
        if (itemNotaVO.asDymamicVO("Produto") == null) {
            return (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemNotaVO.asBigDecimal("CODPROD")});
        } else {
            return (DynamicVO) itemNotaVO.asDymamicVO("Produto");
        }
    }

    /**
     * Método utilizado para recuperar o produto-pai de uma MP,
     * retorna null para o caso de o produto em questão não ser uma MP,
     * ou seja, não possuir um produto-pai.
     */
    private DynamicVO getProdutoPaiMP() throws Exception {
        // Each call queries the product again; nothing is cached.
        if (codProdPaiMP == null) {
            return null;
        } else {
            return (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProdPaiMP});
        }
    }

    /**
     * Método utilizado para recuperar o valor total do item, para ser utilizado
     * em cálculos de desconto; sem valor total, parte do valor unitário e da
     * quantidade do produto.
     */
    private BigDecimal getValorTotalParaDesconto(DynamicVO itemVO) throws Exception {
        // Service value of the kit's components is taken out of the base, so the discount applies
        // only to the product's own share.
        BigDecimal curTotServ = BigDecimal.ZERO;
        // USOPROD is tested by substring against "M-D-S", so a null value throws
        // NullPointerException.
        if (!paramConfKitInd && paramEditMPSomaApenasKit && "M-D-S".indexOf(prodVO.asString("USOPROD")) < 0) {
            if ("D".equals(ComercialUtils.getInfoProdutoEmpresa(3, cabVO.asInt("CODEMP"), prodVO.asBigDecimalOrZero("CODPROD")))) {
                JdbcWrapper jdbc = null;
                try {
                    jdbc = dwfEntityFacade.getJdbcWrapper();
                    NativeSql queSoma = new NativeSql(jdbc);
                    queSoma.loadSql(getClass(), "queSoma.sql");
                    queSoma.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
                    queSoma.setNamedParameter("SEQUENCIA", itemVO.asBigDecimalOrZero("SEQUENCIA"));
                    ResultSet queSomaRset = queSoma.executeQuery();
                    if (queSomaRset.next()) {
                        curTotServ = BigDecimalUtil.getValueOrZero(queSomaRset.getBigDecimal("TOTSERVICO"));
                    }
                } finally {
                    // The session is closed even when loading or running the query throws.
                    JdbcWrapper.closeSession(jdbc);
                }
            }
        }

        BigDecimal result;
        // IPI is counted unless SOMARIPI is exactly "N"; a null flag counts as summing.
        BigDecimal vlrIPI = !"N".equals(topVO.asString("SOMARIPI")) ? itemVO.asBigDecimalOrZero("VLRIPI") : BigDecimal.ZERO;

        if (paramCalcPercDescSemImpostos)
            result = itemVO.asBigDecimalOrZero("VLRTOT").subtract(curTotServ);
        else if (paramTipoTabela == 9 && !ehCompra) {
            // For price table type 9 outside purchases, the base includes IPI and ST and excludes
            // VLRREPRED. For example, VLRTOT 1000, IPI 50, ST 30, services 100 and VLRREPRED 20
            // give 960.
            result = itemVO.asBigDecimalOrZero("VLRTOT").add(vlrIPI).add(itemVO.asBigDecimalOrZero("VLRSUBST")).subtract(curTotServ).subtract(itemVO.asBigDecimalOrZero("VLRREPRED"));
        } else if (!"N".equals(topVO.asString("SOMASUBST")))
            result = itemVO.asBigDecimalOrZero("VLRTOT").add(vlrIPI).add(itemVO.asBigDecimalOrZero("VLRSUBST")).subtract(curTotServ);
        else
            result = itemVO.asBigDecimalOrZero("VLRTOT").add(vlrIPI).subtract(curTotServ);

        // A zero base falls back to quantity times unit price. For example, 3 × 12.50 gives 37.50.
        if (result.doubleValue() == 0) result = itemVO.asBigDecimalOrZero("QTDNEG").multiply(itemVO.asBigDecimalOrZero("VLRUNIT"), BigDecimalUtil.MATH_CTX);

        return result;
    }

    /**
     * Carrega os parâmetros do sistema utilizados nos cálculos dos itens.
     */
    private void inicializaParametros() throws Exception {
        paramUtilizaLocal = ((Boolean) MGECoreParameter.getParameter("com.utiliza.local")).booleanValue();
        paramUtilizaControle = ((Boolean) MGECoreParameter.getParameter("com.utiliza.controle")).booleanValue();
        paramDigitarQtdXValorTranf = ((Boolean) MGECoreParameter.getParameter("com.digita.qtdxvlr.transferencia")).booleanValue();
        paramPodeAlterarVlrLiq = ((Boolean) MGECoreParameter.getParameter("com.edita.vlrliq.itens")).booleanValue();
        paramAceitaDescontoEmProduto = ((Boolean) MGECoreParameter.getParameter("com.aceita.desconto.produto")).booleanValue();
        paramRepeteUltimoControle = ((Boolean) MGECoreParameter.getParameter("com.repete.ultimo.controle.digitado")).booleanValue();
        paramCalcPercDescSemImpostos = ((Boolean) MGECoreParameter.getParameter("com.calc.perc.desc.sem.impostos")).booleanValue();
        paramTipoTabela = ((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
        paramArredondaVlrDesc = ((Boolean) MGECoreParameter.getParameter("com.arredonda.vlr.desc.uni.item")).booleanValue();
        paramCalcPrecoICMS = ((Boolean) MGECoreParameter.getParameter("com.calc.preco.icms")).booleanValue();
        paramUsaDescontoFOB = ((Boolean) MGECoreParameter.getParameter("com.usa.desconto.fob")).booleanValue();
        paramUsaDescontoPorRegiaoFOB = ((Boolean) MGECoreParameter.getParameter("com.usa.perc.desconto.regiao.fob")).booleanValue();
        paramUsaZerarDescontoTipNeg = ((Boolean) MGECoreParameter.getParameter("com.usa.zerar.desconto.tipneg")).booleanValue();
        paramTaxaInclusaCusto = ((Boolean) MGECoreParameter.getParameter("com.taxa.negociacao.afeta.top")).booleanValue();
        paramUsaDescontoBonificacao = ((Boolean) MGECoreParameter.getParameter("com.usa.desconto.bonificacao")).booleanValue();
        paramUsaLiberacaoLimites = ((Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite")).booleanValue();
        paramDistribuiDescontoConfirmacao = ((Boolean) MGECoreParameter.getParameter("com.dist.desconto.confirmacao.nota")).booleanValue();
        paramValidaDescMaximo = ((BigDecimal) MGECoreParameter.getParameter("com.valida.desconto.maximo")).intValue();
        paramAliqDesc = ((BigDecimal) MGECoreParameter.getParameter("com.aliq.sem.desconto")).intValue();
        paramIcmsProdutoAcabadoMPs = ((Boolean) MGECoreParameter.getParameter("com.icms.produto.acabado.pelas.mps")).booleanValue();
        paramPrecoUnidAlt = ((Boolean) MGECoreParameter.getParameter("com.preco.unidade.alternativa")).booleanValue();
        paramDecVlrVolAlt = UnidadeProdutoUtils.getDecimaisVOA();
        paramDecCusto = ((BigDecimal) MGECoreParameter.getParameter("com.decimais.custo")).intValue();
        paramUsaSTEmbutidoPreco = ((Boolean) MGECoreParameter.getParameter("com.usa.st.embutido.no.preco")).booleanValue();
        paramEditMPSomaExt = ((Boolean) MGECoreParameter.getParameter("com.soma.preco.mp.extras")).booleanValue();
        paramEditMPSomaCusto = ((Boolean) MGECoreParameter.getParameter("com.soma.custo.mp.no.pa")).booleanValue();
        paramSuporteKitSW = ((Boolean) MGECoreParameter.getParameter("com.habilitar.suporte.kit.sw")).booleanValue();
        paramConfKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
        paramArredondaDesconto2CasasDecimais = ((Boolean) MGECoreParameter.getParameter("com.arredonda.desc.2.casas")).booleanValue();
        paramTruncaVlrTotal = ((Boolean) MGECoreParameter.getParameter("com.impfiscal.trunca.vlrtot")).booleanValue();
        // This must run after paramEditMPSomaExt is read. Summing raw-material prices into the
        // finished product only applies when extras summing is off, so the two flags are never
        // both true.
        paramEditMPSomaPreco = !paramEditMPSomaExt && ((Boolean) MGECoreParameter.getParameter("com.soma.preco.mp.no.pa")).booleanValue();
        paramRecalculaPrecoAlteraTipNeg = ((BigDecimal) MGECoreParameter.getParameter("com.recalcula.preco.altera.tipneg")).intValue();
        paramPodeAlterarSemFin = ((Boolean) MGECoreParameter.getParameter("com.altera.fat.sem.financeiro")).booleanValue();
        paramUsaSimulacaoFormasPagamento = ((Boolean) MGECoreParameter.getParameter("com.usa.simulacao.formas.pagamento")).booleanValue();
        paramPrecoPorControle = ((Boolean) MGECoreParameter.getParameter("com.preco.por.controle")).booleanValue();
        paramPrecoPorLocal = ((Boolean) MGECoreParameter.getParameter("com.preco.por.local")).booleanValue();
        paramControlaCustoPorControle = MGECoreParameter.getParameterAsBoolean("controla.custo.controle");
        paramUsaTabelaCompraPorCR = ((Boolean) MGECoreParameter.getParameter("com.tabela.compra.servico.centro.resultado")).booleanValue();
        paramUsaMultiplicadorDeValorSoEmVendas = MGECoreParameter.getParameterAsBoolean("com.usa.multiplicador.de.valor.so.em.vendas");
        paramTemMpRequisicao = ((Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.requisicao")).booleanValue();
        paramTemMpTransferencia = ((Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.transferencia")).booleanValue();
        paramTemMpCompra = ((Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.compra")).booleanValue();
        paramTemMpVenda = ((Boolean) MGECoreParameter.getParameter("com.tem.mat.prima.venda")).booleanValue();
        paramExcluiUtilizaControle = ((Boolean) MGECoreParameter.getParameter("com.exclui.preco.por.controle")).booleanValue();
        ehOracle = dwfEntityFacade.getDSDescriptor().getDialect() == 0;
        // Price decimals follow cost decimals, but are capped at 4 when cost uses more than 4, ST
        // is not embedded in the price and the dialect is not 0. For example, 6 cost decimals give
        // 4 price decimals, or 6 on dialect 0. This relies on paramDecCusto and
        // paramUsaSTEmbutidoPreco being read above.
        paramDecPreco = ((paramDecCusto > 4) && (!paramUsaSTEmbutidoPreco) && (!ehOracle)) ? 4 : paramDecCusto;
        paramUSATABALTERN = ((Boolean) MGECoreParameter.getParameter("com.usar.tabela.preco.alternativa.empresa")).booleanValue();

        // When the EDITMPSOMPRECO row is missing, the flag keeps its current value (false on first
        // load).
        try {
            DynamicVO paramSomaPrecoMPVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParametroSistema", new Object[]{"EDITMPSOMPRECO", BigDecimal.ZERO});
            paramEditMPSomaApenasKit = paramSomaPrecoMPVO.asInt("INTEIRO") == 1;
        } catch (FinderException ignored) {
        }
        usaDescontoPromocional = ComercialUtils.usaDescontoPromocional();
        int paramProdPorRef = ((BigDecimal) MGECoreParameter.getParameter("com.pesquisar.por.codigo.produto.ou.referencia")).intValue();
        // Values 1 and 2 both enable product lookup by reference; any other value disables it.
        usaProdutoPorReferenciaNaCentral = (paramProdPorRef == 1) || (paramProdPorRef == 2);
        // An empty parameter is turned into null before the list is built.
        paramTOPsCompraCustoFornecedor = ListBuilder.buildNumericListFromParameter(StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("com.tops.preco.fornecedor")));

        paramUsaPercDescFobVenda = MGECoreParameter.getParameterAsBoolean("mgecom.usa.perc.desconto.fob.cabecalho.nota.venda");
        paramStIpiEmbutidoComoDescontoItem = MGECoreParameter.getParameterAsBoolean("st.ipi.embutido.desconto.item");
    }

    private void inicializaVariaveis(DynamicVO vo) throws Exception {
        // Cleared so a value computed for the previous header is not reused for this one.
        ehCFOForaEstado = null;

        cabVO = vo;
        topVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");
        tpvVO = (DynamicVO) cabVO.asDymamicVO("TipoNegociacao");
        parcVO = (DynamicVO) cabVO.asDymamicVO("Parceiro");

        // TIPMOV is tested by substring. Codes C, O, E mark a purchase and P, V, D a sale, and a
        // null TIPMOV throws NullPointerException.
        ehCompra = "C-O-E".indexOf(cabVO.asString("TIPMOV")) != -1;
        ehVenda = "P-V-D".indexOf(cabVO.asString("TIPMOV")) != -1;

        ehTransf = "T".equals(topVO.asString("TIPMOV"));

        ehCupomFiscal = ("CF".equals(cabVO.asString("SERIENOTA")) || topVO.asBoolean("CUPOMFISCAL") || ("A".equals(topVO.asString("BASENUMERACAO")) || ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, (DynamicVO) cabVO.asDymamicVO("TipoOperacao"))));

        // This narrows the loaded parameter in place. After one header whose TIPMOV is not "P",
        // the flag stays false for later headers until inicializaParametros runs again.
        paramPodeAlterarSemFin = ("P".equals(cabVO.asString("TIPMOV")) && paramPodeAlterarSemFin);
        ehComplemento = "S".equals(topVO.asString("COMPLEMENTO"));
        calcPrecoICMS = (paramCalcPrecoICMS && paramPodeAlterarVlrLiq && ehVenda);
        descFOB = (paramUsaDescontoFOB && ehVenda);
        usaDescontoBonificacao = (paramUsaDescontoBonificacao && ehVenda);

        // Messages and release requests from the previous header are discarded. Both collections
        // must already exist at this point.
        mensagens.clear();
        liberacoesSolicitadas.clear();

        // The supplier/result-centre purchase table applies only when all four conditions hold: a
        // purchase, the parameter, the partner flag and the operation-type flag.
        usaTabelaPorFornecedorCR = (ehCompra && paramUsaTabelaCompraPorCR && "S".equals(parcVO.asString("USATABCRFORN"))) && "S".equals(topVO.asString("VALTBCOMPCR"));
        usaTabelaPorTOP = PrecificadorTopHelper.topTemTabelaDePreco(topVO.asBigDecimal("CODTIPOPER"));
        // The emptiness check must come first: "R-L-E-S-G-M-Z-V".indexOf("") returns 0, so an
        // empty USARPRECOCUSTO would otherwise count as a match, and a null one would throw
        // NullPointerException.
        utilizaControleCustoParaPreco = paramControlaCustoPorControle && (StringUtils.getEmptyAsNull(topVO.asString("USARPRECOCUSTO")) != null) && ("R-L-E-S-G-M-Z-V".indexOf(topVO.asString("USARPRECOCUSTO")) > -1);
    }
}
