package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.MovimentoBancarioVO;
import br.com.meldaria.modelcore.financeiro.util.CalculoValorPresente;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class BaixaHelper implements Serializable {

    private static class DespesaPendenteParam {
        private BigDecimal nuAcerto;
        private BigDecimal vlrDesdob;
        private String     nossoNum;
        boolean            ehVariosTipTitulos;
    }

    private static class CreditoBaixadoParam {
        private BigDecimal nuAcerto;
        private BigDecimal nuBco;
        private FinanceiroVO finVOVariosTitulos;
        private BigDecimal vlrDesdob;
        private boolean ehVariosTipTitulos;
        private BigDecimal vlrCheque;
        private Timestamp dhBaixa;

        private String nossoNum;
    }

    private BigDecimal usuarioLogado;
    private Collection<BigDecimal> lstTitulosEmBaixa;
    private Collection lstVariosTipTitulos;
    private Collection rateioTituloEmBaixa;
    private DadosBaixa dadosBaixa;
    private FinanceiroVO tituloEmBaixaVO;
    private PersistentLocalEntity tituloEmBaixa;
    private double valorCalculadoBaixa;
    private double valorPendencia;
    private double valorTroco;
    private double valorCredito;
    private BigDecimal numeroPendencia;
    private EntityFacade dwfFacade;
    private boolean incluirMovimentoBancario;
    private boolean paramPropJuroMultaEmbBaixaParcial;

    private DadosOriginais dadosOriginais;

    private boolean paramUsaRecebimentoComCartao;

    /**
     * Settles one title across several título types. The original title takes the entry with
     * NUFIN, and every other entry becomes a new title cloned from it. Listener 0 runs before each
     * title is filled and listener 1 after it is saved.
     */
    private void baixaComVariosTipTitulos() throws Exception {
        executeListener(0, tituloEmBaixaVO);
        ordernarListaVariosTipTitulos();

        FinanceiroVO baixaPorTipoTituloOriginalVO = null;
        BigDecimal numeroAcertoFrete;
        Collection acertos;
        DynamicVO pendenciaVO;
        double vlrTotalOutrosImpostos;
        Collection<CalculoValorPresente.FinanceiroBaixa> financeirosBaixa;

        AjusteJuroMultaEmbut ajusteJuroMultaEmbut = new AjusteJuroMultaEmbut(tituloEmBaixaVO);
        boolean validaRestricaoTipoTitulo = true;

        Iterator ite = lstVariosTipTitulos.iterator();
        while (ite.hasNext()) {
            FinanceiroVO vo = (FinanceiroVO) ite.next();
            // Checked before the original entry is removed, so a null or zero value is rejected
            // for every entry, the original included.
            if (BigDecimalUtil.getValueOrZero(vo.getVLRBAIXA()).doubleValue() == 0) {
                throw new MGEModelException("O valor da baixa deve ser informado para todos os títulos!");
            }

            // The entry carrying NUFIN describes the original title's type. It is removed so the
            // second loop only handles the other types. If several entries carry NUFIN, all are
            // removed and the last one is used.
            if (vo.getNUFIN() != null) {
                baixaPorTipoTituloOriginalVO = vo;
                ite.remove();
            }

            // Only entries reached after the original entry are checked against its CODTIPTIT, so
            // which entries get checked depends on the order set by the sort above.
            if (baixaPorTipoTituloOriginalVO != null) {
                FinanceiroUtils.validaRestricaoTipoTitulo(usuarioLogado, baixaPorTipoTituloOriginalVO.asBigDecimal("CODTIPTIT"), vo.asBigDecimal("CODTIPTIT"));
            }

        }

        // Without an entry carrying NUFIN there is nothing to apply to the original title.
        if (baixaPorTipoTituloOriginalVO == null) {
            throw new IllegalStateException("Informações sobre o tipo de título orignal não encontradas!");
        }

        numeroAcertoFrete = null;
        acertos = null;
        // With neither pendency nor credit, the acerto number is fixed here. The pendency and
        // credit branches obtain their own numbers.
        if (valorPendencia == 0 && valorCredito == 0) {
            acertos = getAcertosPorNuFin(dwfFacade, tituloEmBaixaVO.asBigDecimal("NUFIN"));
            numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade, acertos);
        }

        pendenciaVO = null;
        financeirosBaixa = new ArrayList<>();
        if (valorPendencia > 0) {
            // Set in the session before the pendency is created.
            JapeSession.putProperty("BaixaHelper.baixa.parcial.com.pendencia", Boolean.TRUE);
            acertos = getAcertosPorNuFin(dwfFacade, tituloEmBaixaVO.asBigDecimal("NUFIN"));
            numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade, acertos);
            pendenciaVO = this.incluirPendencia(tituloEmBaixaVO, numeroAcertoFrete);
            financeirosBaixa.add(new CalculoValorPresente.FinanceiroBaixa(this.numeroPendencia, valorPendencia, false));
        }


        // Captured before any change to the original title, because divideTCBINT at the end needs
        // the desdobramento as it was.
        double vlrDesdobOriginalTitBaixa = tituloEmBaixaVO.asDouble("VLRDESDOB");

        aplicaInformacoesTipoTitulo(tituloEmBaixaVO, baixaPorTipoTituloOriginalVO);

        if (baixaPorTipoTituloOriginalVO.getCODBCO_CMC7() != null) {
            aplicaInformacoesDeCmc7(tituloEmBaixaVO, baixaPorTipoTituloOriginalVO);
        } else {
            limparInformacoesDeCmc7(tituloEmBaixaVO);
        }

        // Holds the amount as typed, before change or excess credit is taken off.
        tituloEmBaixaVO.setVLRCHEQUE(tituloEmBaixaVO.getVLRBAIXA());

        Timestamp dtBaixa;
        MovimentoBancarioVO movBancoVO;
        // A date given on the type entry takes precedence over the general payment date.
        dtBaixa = (baixaPorTipoTituloOriginalVO.getDHBAIXA() == null) ? dadosBaixa.getDataBaixa() : baixaPorTipoTituloOriginalVO.getDHBAIXA();
        tituloEmBaixaVO.setDHBAIXA(dtBaixa);

        BigDecimal valorLcto;

        boolean tituloOriginalBaixado = false;
        // Posted before the credit adjustment, so with credit the bank movement carries the full
        // amount paid. Change is discounted: 100 paid with 5 change posts 95.
        if (dadosBaixa.isIncluirMovimentoBancario() && isBaixaTitulo(baixaPorTipoTituloOriginalVO)) {
            valorLcto = tituloEmBaixaVO.getVLRBAIXA();

            if (valorTroco > 0) {
                valorLcto = valorLcto.subtract(BigDecimal.valueOf(valorTroco));
            }

            movBancoVO = incluirMovimentoBancario(tituloEmBaixaVO, valorLcto, nossoNumero2NumeroDocumento(tituloEmBaixaVO.getNOSSONUM()), dadosBaixa.getDataBaixa(), dtBaixa);
            tituloEmBaixaVO.setNUBCO(movBancoVO.getNUBCO());
        }

        // calcula os valores do troco e do credito a compensar
        boolean proporcionalizar = true;
        if (valorCredito != 0) {
            carregarPreferenciasCredCompensar();

            // When the payment covers the calculated value, other values are not prorated and
            // other taxes are not computed, for the original or for any new title.
            if (tituloEmBaixaVO.getVLRBAIXA().doubleValue() >= valorCalculadoBaixa) {
                proporcionalizar = false;
            }

            // Overpayment with credit to compensate. Example: VLRBAIXA 120, valorCalculadoBaixa
            // 100 gives vlrDiferenca 20. The original keeps 100, and a credit and a pending
            // expense of 20 are registered under the same acerto with "X".
            if (tituloEmBaixaVO.getVLRBAIXA().doubleValue() > valorCalculadoBaixa) {
                if (numeroAcertoFrete == null) {
                    numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade);
                }

                // CREDITO A COMPENSAR

                // Salva o valor que de fato foi dado em dinheiro na baixa!
                BigDecimal vlrCheque = tituloEmBaixaVO.getVLRBAIXA();
                BigDecimal vlrDiferenca;

                // Agora que tem-se o valor em dinheiro, deve-se calcular o valor da diferença
                vlrDiferenca = tituloEmBaixaVO.getVLRBAIXA().subtract(BigDecimal.valueOf(valorCalculadoBaixa));

                // atualiza o valor da baixa por tipo de título para o valor correto
                tituloEmBaixaVO.setVLRBAIXA(BigDecimal.valueOf(valorCalculadoBaixa));

                CreditoBaixadoParam creditoBaixadoParam = new CreditoBaixadoParam();
                creditoBaixadoParam.nuAcerto = numeroAcertoFrete;
                creditoBaixadoParam.finVOVariosTitulos = tituloEmBaixaVO;
                creditoBaixadoParam.vlrDesdob = vlrDiferenca;
                creditoBaixadoParam.vlrCheque = vlrCheque;
                creditoBaixadoParam.ehVariosTipTitulos = true;
                creditoBaixadoParam.nuBco = tituloEmBaixaVO.getNUBCO();
                creditoBaixadoParam.dhBaixa = tituloEmBaixaVO.getDHBAIXA();
                creditoBaixadoParam.nossoNum = tituloEmBaixaVO.getNOSSONUM();

                DespesaPendenteParam despesaPendenteParam = new DespesaPendenteParam();
                despesaPendenteParam.nuAcerto = numeroAcertoFrete;
                despesaPendenteParam.vlrDesdob = vlrDiferenca;
                despesaPendenteParam.nossoNum = tituloEmBaixaVO.getNOSSONUM();
                despesaPendenteParam.ehVariosTipTitulos = true;

                FinanceiroVO creditoVO = gerarCreditoBaixado(creditoBaixadoParam);
                registraAcertoFrete(creditoVO, numeroAcertoFrete, "X");

                FinanceiroVO despesaPendenteVO = gerarDespesaPendente(despesaPendenteParam);

                registraAcertoFrete(despesaPendenteVO, numeroAcertoFrete, "X");

                tituloOriginalBaixado = true;
            } else {
                if (numeroAcertoFrete == null) {
                    acertos = getAcertosPorNuFin(dwfFacade, tituloEmBaixaVO.asBigDecimal("NUFIN"));
                    numeroAcertoFrete = getProximoNumeroAcertoFrete(dwfFacade, acertos);
                }
            }
        } else {
            // Subtrai o valor do troco
            tituloEmBaixaVO.setVLRBAIXA(BigDecimalUtil.getRounded(tituloEmBaixaVO.getVLRBAIXA().doubleValue() - valorTroco, 2));
        }

        /** INICIO ( TRATAMENTO DO TITULO ORIGINAL )**/

        dadosOriginais.tituloBase = (FinanceiroVO) tituloEmBaixaVO.buildClone();


        vlrTotalOutrosImpostos = 0;
        if (proporcionalizar) {
            ratearOutrosValores(tituloEmBaixaVO);
            vlrTotalOutrosImpostos = this.incluirAlterarOutrosImpostos(tituloEmBaixaVO, false);
        }

        tituloEmBaixaVO.setVLRDESDOB(calculaValorDesdobramento(tituloEmBaixaVO, tituloEmBaixaVO.getVLRBAIXA().doubleValue(), vlrTotalOutrosImpostos));

        // Running total of what has been applied, starting from the original's adjusted baixa.
        // Later types add to it.
        BigDecimal acumuladoBaixa = tituloEmBaixaVO.getVLRBAIXA();

        this.aplicarInformacoesCartao(tituloEmBaixaVO, baixaPorTipoTituloOriginalVO);

        // The original must keep a positive desdobramento after proration and taxes.
        if (tituloEmBaixaVO.getVLRDESDOB().doubleValue() <= 0) {
            throw new MGEModelException("O valor do desdobramento original não pode ser zero ou negativo!");
        }

        if (ajusteJuroMultaEmbut.isAjustar()) {
            if (pendenciaVO != null) {
                // A partial payment with pendency splits the embedded interest and fine, either
                // proportionally or interest and fine first, depending on the parameter. The
                // pendency is then left out of the totals and saved.
                if (this.paramPropJuroMultaEmbBaixaParcial) {
                    ajusteJuroMultaEmbut.ajustarProporcional(tituloEmBaixaVO);
                    ajusteJuroMultaEmbut.ajustarProporcional(pendenciaVO);
                } else {
                    ajusteJuroMultaEmbut.ajustarPriorizandoJuroMulta(tituloEmBaixaVO, pendenciaVO);
                }
                ajusteJuroMultaEmbut.desconsiderarPendenciaValoresTotais(pendenciaVO);

                // With other types still to be processed, the original is adjusted proportionally
                // once more.
                if (!lstVariosTipTitulos.isEmpty()) {
                    ajusteJuroMultaEmbut.ajustarProporcional(tituloEmBaixaVO);
                }
                this.atualizarFinanceiro(pendenciaVO);
                ajusteJuroMultaEmbut.addFinanceirosAjustados(pendenciaVO);
            } else {
                ajusteJuroMultaEmbut.ajustarProporcional(tituloEmBaixaVO);
            }
            ajusteJuroMultaEmbut.addFinanceirosAjustados(tituloEmBaixaVO);
        }

        this.configurarCamposBaixa(tituloEmBaixaVO);

        if (this.paramUsaRecebimentoComCartao && tituloEmBaixaVO.asBoolean("RECEBCARTAO") && tituloEmBaixaVO.containsProperty("DADOS_RECEBIMENTO")) {
            this.gravarTEF(tituloEmBaixaVO.asBigDecimal("NUFIN"), (RecebimentoComCartaoHelper.DadosRecebimento)tituloEmBaixaVO.getProperty("DADOS_RECEBIMENTO"));
        }

        this.tituloEmBaixa.setValueObject(tituloEmBaixaVO);

        // Grava na tabela auxiliar
        // Verfica se na lógica acima já foi gerado um crédito para compensar. Caso positivo,
        // repete informações gravadas do acerto anterior. Caso negativo, cria um novo acerto.
        if (tituloOriginalBaixado) {
            registraAcertoFrete(tituloEmBaixaVO, numeroAcertoFrete, "X");
        } else if (CollectionUtils.isEmpty(acertos) && !lstVariosTipTitulos.isEmpty()) {
            registraAcertoFrete(tituloEmBaixaVO, numeroAcertoFrete);
        }
        executeListener(1, tituloEmBaixaVO);

        // FIM ( TRATAMENTO DO TITULO ORIGINAL )

        // INICIO ( TRATAMENTO DOS DEMAIS TIPOS DE TITULO )
        boolean podeGerarCreditoACompensar = !tituloOriginalBaixado && acumuladoBaixa.doubleValue() != valorCalculadoBaixa;

        // The loop can still produce a credit only if the original did not, and the accumulated
        // total differs from the calculated value.
        ite = lstVariosTipTitulos.iterator();
        while (ite.hasNext()) {
            boolean gerouCreditoCompensar;
            FinanceiroVO novoTituloVO;
            FinanceiroVO baixaPorTipoTituloVO;
            PersistentLocalEntity novoTitulo;
            boolean gerouAdiantamento;
            BigDecimal valorBaixa;
            BigDecimal topBaixa;
            BigDecimal numeroAcertoFreteACompensar;
            Timestamp dhTopBaixa;
            Timestamp dataBaixa;

            // Adiciona dados do título original
            baixaPorTipoTituloVO = (FinanceiroVO) ite.next();
            // Every new title starts from the snapshot taken after the change or credit
            // adjustment, but before the original's own rateio, tax and desdobramento changes.
            novoTituloVO = (FinanceiroVO) dadosOriginais.tituloBase.buildClone();

            // Limpa a chave para que seja criada uma nova instância
            novoTituloVO.setNUFIN(null);
            ((DynamicVO) novoTituloVO).setPrimaryKey(null);
            ((DynamicVO) novoTituloVO).clearReferences();

            executeListener(0, novoTituloVO);

            this.aplicaInformacoesTipoTitulo(novoTituloVO, baixaPorTipoTituloVO);

            if (baixaPorTipoTituloVO.getCODBCO_CMC7() != null) {
                this.aplicaInformacoesDeCmc7(novoTituloVO, baixaPorTipoTituloVO);
            } else {
                this.limparInformacoesDeCmc7(novoTituloVO);
            }

            // Each new title gets its own copy of the original's rateio.
            if (rateioTituloEmBaixa != null) {
                novoTituloVO.setRateioRecDesp(
                        ValueObjectManager.getSingleton().cloneValueObjectCollection(rateioTituloEmBaixa));
            }

            if (proporcionalizar) {
                ratearOutrosValores(novoTituloVO);
            } else {
                // Without proration, other values are zeroed on the new title.
                ratearOutrosValores(novoTituloVO, 0);
            }
            novoTituloVO.setVLRDESDOB(calculaValorDesdobramento(novoTituloVO, novoTituloVO.getVLRBAIXA().doubleValue(), 0));

            this.aplicarInformacoesCartao(novoTituloVO, baixaPorTipoTituloVO);

            novoTituloVO.setVLRCHEQUE(novoTituloVO.getVLRBAIXA());
            valorBaixa = novoTituloVO.getVLRBAIXA();
            topBaixa = novoTituloVO.getCODTIPOPERBAIXA();
            dhTopBaixa = novoTituloVO.getDHTIPOPERBAIXA();
            dataBaixa = (baixaPorTipoTituloVO.getDHBAIXA() == null) ? dadosBaixa.getDataBaixa() : baixaPorTipoTituloVO.getDHBAIXA();

            if (dadosBaixa.isIncluirMovimentoBancario() && isBaixaTitulo(novoTituloVO)) {
                movBancoVO = this.incluirMovimentoBancario(novoTituloVO, valorBaixa, nossoNumero2NumeroDocumento(novoTituloVO.getNOSSONUM()), dadosBaixa.getDataBaixa(), dataBaixa);
                novoTituloVO.setNUBCO(movBancoVO.getNUBCO());
            }

            // Verifica se há crédito a compensar ou adiantamento
            gerouCreditoCompensar = false;
            gerouAdiantamento = false;
            // Defaults to the original's acerto. It is replaced only when an advance or a credit
            // is generated.
            numeroAcertoFreteACompensar = numeroAcertoFrete;

            if (valorCredito != 0) {
                // Se não é possível compensar nenhum valor, deve-se gerar um adiantamento
                if (!(podeGerarCreditoACompensar)) {
                    // Once the calculated value has been reached or already exceeded, the whole
                    // amount of this type becomes an advance (pending expense) under its own
                    // acerto, marked "A".
                    gerouAdiantamento = true;

                    // atualiza o numero do acerto de frete
                    numeroAcertoFreteACompensar = getProximoNumeroAcertoFrete(dwfFacade);

                    DespesaPendenteParam despesaPendenteParam = new DespesaPendenteParam();
                    despesaPendenteParam.nuAcerto = numeroAcertoFreteACompensar;
                    despesaPendenteParam.vlrDesdob = valorBaixa;
                    despesaPendenteParam.nossoNum = novoTituloVO.getNOSSONUM();
                    despesaPendenteParam.ehVariosTipTitulos = true;

                    FinanceiroVO despesaPendenteVO = gerarDespesaPendente(despesaPendenteParam);
                    registraAcertoFrete(despesaPendenteVO, numeroAcertoFreteACompensar, "A");
                } else {
                    // Se já compensou parte do valor total, verifica se já alcançou o limite dos valores de nota.
                    if (acumuladoBaixa.add(valorBaixa).doubleValue() > valorCalculadoBaixa) {
                        BigDecimal vlrDiferenca;
                        gerouCreditoCompensar = true;

                        // Se o valor acumulado da baixa ultrapassou a soma dos valres da notas, deve-se gerar um crédito
                        vlrDiferenca = acumuladoBaixa.add(valorBaixa).subtract(BigDecimal.valueOf(valorCalculadoBaixa));

                        // atualiza o numero do acerto de frete
                        numeroAcertoFreteACompensar = getProximoNumeroAcertoFrete(dwfFacade);

                        CreditoBaixadoParam creditoBaixadoParam = new CreditoBaixadoParam();
                        creditoBaixadoParam.nuAcerto = numeroAcertoFreteACompensar;
                        creditoBaixadoParam.finVOVariosTitulos = novoTituloVO;
                        creditoBaixadoParam.vlrDesdob = vlrDiferenca;
                        creditoBaixadoParam.vlrCheque = novoTituloVO.getVLRBAIXA();
                        creditoBaixadoParam.ehVariosTipTitulos = true;
                        creditoBaixadoParam.nuBco = novoTituloVO.getNUBCO();
                        creditoBaixadoParam.dhBaixa = dataBaixa;
                        creditoBaixadoParam.nossoNum = novoTituloVO.getNOSSONUM();

                        DespesaPendenteParam despesaPendenteParam = new DespesaPendenteParam();
                        despesaPendenteParam.nuAcerto = numeroAcertoFreteACompensar;
                        despesaPendenteParam.vlrDesdob = vlrDiferenca;
                        despesaPendenteParam.nossoNum = novoTituloVO.getNOSSONUM();
                        despesaPendenteParam.ehVariosTipTitulos = true;

                        FinanceiroVO creditoVO = gerarCreditoBaixado(creditoBaixadoParam);
                        registraAcertoFrete(creditoVO, numeroAcertoFreteACompensar, "X");

                        FinanceiroVO despesaPendenteVO = gerarDespesaPendente(despesaPendenteParam);
                        registraAcertoFrete(despesaPendenteVO, numeroAcertoFreteACompensar, "X");

                        // Limita o valor da baixa ao que falta para alcançar o valor calculado
                        valorBaixa = BigDecimal.valueOf(valorCalculadoBaixa).subtract(acumuladoBaixa);

                        podeGerarCreditoACompensar = false;
                    } else if (podeGerarCreditoACompensar && acumuladoBaixa.add(valorBaixa).doubleValue() == valorCalculadoBaixa) {
                        // Para que o sistema não tente gerar o crédito de novo.
                        podeGerarCreditoACompensar = false;
                    }
                }
            }

            // Acumula os valores das baixas parciais
            acumuladoBaixa = acumuladoBaixa.add(valorBaixa);

            // Seta os valores que definirão a baixa se foi total ou parcial.
            novoTituloVO.setVLRBAIXA(null);
            novoTituloVO.setCODTIPOPERBAIXA(null);
            novoTituloVO.setDHTIPOPERBAIXA(null);
            novoTituloVO.setDHBAIXA(null);

            novoTituloVO.setCODUSU(this.usuarioLogado);

            // The new title is inserted with the baixa fields cleared just above, so it is created
            // as an open title. The values kept in valorBaixa, topBaixa, dhTopBaixa and dataBaixa
            // are put back on the rewrapped VO and only saved by setValueObject further down.
            novoTitulo = this.dwfFacade.createEntity("Financeiro", novoTituloVO);
            novoTituloVO = (FinanceiroVO) ((DynamicVO) novoTitulo.getValueObject()).wrapInterface(FinanceiroVO.class);

            this.lstTitulosEmBaixa.add(novoTituloVO.getNUFIN());

            // Seta os valores que definirão a baixa se foi total ou parcial.
            novoTituloVO.setDHBAIXA(dataBaixa);
            novoTituloVO.setCODTIPOPERBAIXA(topBaixa);
            novoTituloVO.setDHTIPOPERBAIXA(dhTopBaixa);
            novoTituloVO.setVLRBAIXA(valorBaixa);

            copiaLiberacoesEvento24(novoTituloVO);


            /** calcula o valor do desdobramento **/
            vlrTotalOutrosImpostos = 0;
            if (proporcionalizar) {
                // The flag is true only for the last entry.
                vlrTotalOutrosImpostos = incluirAlterarOutrosImpostos(novoTituloVO, !ite.hasNext());
            }

            novoTituloVO.setVLRDESDOB(calculaValorDesdobramento(novoTituloVO, novoTituloVO.getVLRBAIXA().doubleValue(), vlrTotalOutrosImpostos));

            calculaInssIrpf(novoTituloVO);

            if (ajusteJuroMultaEmbut.isAjustar()) {
                ajusteJuroMultaEmbut.ajustarProporcional(novoTituloVO);
                ajusteJuroMultaEmbut.addFinanceirosAjustados(novoTituloVO);
            }

            this.configurarCamposBaixa(novoTituloVO);

            // Card data is read from the type entry, because the clone does not carry it.
            if (this.paramUsaRecebimentoComCartao && novoTituloVO.asBoolean("RECEBCARTAO") && baixaPorTipoTituloVO.containsProperty("DADOS_RECEBIMENTO")) {
                this.gravarTEF(novoTituloVO.asBigDecimal("NUFIN"), (RecebimentoComCartaoHelper.DadosRecebimento)baixaPorTipoTituloVO.getProperty("DADOS_RECEBIMENTO"));
            }

            novoTitulo.setValueObject(novoTituloVO);

            // Only new titles are added here, with their final desdobramento. The original is not
            // listed, and the pendency was added with false.
            financeirosBaixa.add(new CalculoValorPresente.FinanceiroBaixa(novoTituloVO.asBigDecimal("NUFIN"), novoTituloVO.asDouble("VLRDESDOB"), true));

            // Grava na tabela auxiliar
            if (gerouAdiantamento) {
                registraAcertoFrete(novoTituloVO, numeroAcertoFreteACompensar, "A");
            } else if (gerouCreditoCompensar) {
                registraAcertoFrete(novoTituloVO, numeroAcertoFreteACompensar, "X");
            } else {
                registraAcertoFrete(novoTituloVO, numeroAcertoFreteACompensar);
            }

            executeListener(1, novoTituloVO);
            // FIM ( TRATAMENTO DO TITULO GERADO PELOS DEMAIS TIPOS DE TITULO )
        }

        if (ajusteJuroMultaEmbut.isAjustar()) {
            // Leftover rounding from the proportional adjustments is placed on the original, which
            // is saved again only if something changed.
            if (ajusteJuroMultaEmbut.ajustarDiferencaArredondamento(tituloEmBaixaVO)) {
                this.atualizarFinanceiro(tituloEmBaixaVO);
            }
        }

        CalculoValorPresente.divideTCBINT(this.dadosBaixa.getDataBaixa(), tituloEmBaixaVO, financeirosBaixa,
                vlrDesdobOriginalTitBaixa);
    }

}
