package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.AcertoFreteVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.exceptions.ValorBaixaMaiorException;
import br.com.meldaria.modelcore.financeiro.exceptions.ValorBaixaMenorException;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils;
import br.com.meldaria.modelcore.financeiro.util.TipoJurosMulta;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the state of one payment across its steps: validation, calculated and paid amounts,
 * handling of any difference, and apportioning among the titles.
 */
public class BaixaHelper implements Serializable {

    private BigDecimal usuarioLogado;

    private Collection                          lstVariosTipTitulos;                // Titulos com baixa em multiplos tipos de titulos

    private Collection                          rateioTituloEmBaixa;                // Conjunto de rateio do titulo em baixa

    private Collection                          rateioVeiculoTituloEmBaixa;         // Conjunto de rateio (Veiculo) do titulo em baixa

    private DadosBaixa                     dadosBaixa;                              // Container que agrega dados relevantes a baixa

    private FinanceiroVO                        tituloEmBaixaVO;                    // O titulo que esta sendo baixado

    private MontantesBaixa                 montantesBaixa;                          // Container que agrega todos os montantes referentes a baixa

    private Map<String, Object>                 montantesBaixaRateador;             // Montantes da baixa ainda a ratear entre os titulos

    private double                               baseDevidaOutrosImpostosMensais;
    private double                               totalOutrosImpostos;               // Soma dos Outros Impostos

    private double                               valorCalculadoBaixa;
    private double                               valorInformadoBaixa;
    private double                               valorLiquidoBaixa;
    private double                               valorPendencia;
    private double                               valorTroco;
    private double                               valorCredito;

    private EntityFacade                        dwfFacade;

    /**
     * Copies taxes and payment values into montantesBaixa, which then serve as the totals
     * apportioned among titles.
     */
    private void iniciaMontantesBaixa() {
        montantesBaixa = new MontantesBaixa();

        final DadosBaixa.Impostos imp = dadosBaixa.getImpostos();
        final DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();

        montantesBaixa.inssRetido = imp.isInssRetido();
        montantesBaixa.issRetido = imp.isIssRetido();
        montantesBaixa.irrfRetido = imp.isIrrfRetido();
        montantesBaixa.outrosImpostos = imp.getOutrosImpostos();
        montantesBaixa.outrosImpostosMensais = imp.getOutrosImpostosMensais();
        montantesBaixa.vlrInss = imp.getVlrInss();
        montantesBaixa.vlrIss = imp.getVlrIss();
        montantesBaixa.vlrIrrf = imp.getVlrIrrf();
        montantesBaixa.vlrVendor = imp.getVlrVendor();

        montantesBaixa.tipoJuro = valoresBaixa.getTipoJuros();
        montantesBaixa.tipoMulta = valoresBaixa.getTipoMulta();
        montantesBaixa.vlrJuros = valoresBaixa.getVlrJuros();
        montantesBaixa.vlrMulta = valoresBaixa.getVlrMulta();
        montantesBaixa.vlrTaxAdm = valoresBaixa.getTaxaAdm();
        montantesBaixa.vlrDesconto = valoresBaixa.getVlrDesconto();
        montantesBaixa.vlrDespCartorio = valoresBaixa.getVlrDespesasCartorio();
        montantesBaixa.vlrJurosNeg = valoresBaixa.getVlrJurosNeg();
        montantesBaixa.vlrMultaNeg = valoresBaixa.getVlrMultaNeg();
        montantesBaixa.vlrJurosLib = valoresBaixa.getVlrJurosLib();
        montantesBaixa.vlrMultaLib = valoresBaixa.getVlrMultaLib();
        montantesBaixa.vlrVarCambial = valoresBaixa.getVlrVarCambial();

    }

    private ValorBaixaMenorException montarErroValorMenor() {
        final DadosBaixa.DadosPendencia dadosPendencia = dadosBaixa.getDadosPendencia();
        final DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
        final DadosBaixa.Impostos imp = dadosBaixa.getImpostos();

        // The minimum payment is the notary costs, plus interest and fine when they are of type
        // INCLUSO, plus the absolute value of Outros Impostos.
        double vlrBaixaMinimo = valoresBaixa.getVlrDespesasCartorio();
        double proporcaoBaixa = 1D;

        boolean multaInclusa = valoresBaixa.getTipoMulta().equals(TipoJurosMulta.INCLUSO);
        boolean juroIncluso = valoresBaixa.getTipoJuros().equals(TipoJurosMulta.INCLUSO);

        if (juroIncluso) {
            vlrBaixaMinimo += valoresBaixa.getVlrJuros();
        }
        if (multaInclusa) {
            vlrBaixaMinimo += valoresBaixa.getVlrMulta();
        }
        vlrBaixaMinimo += Math.abs(dadosBaixa.getImpostos().getOutrosImpostos());

        // Se nao atingiu o valor minimo, calcula-se a proporcao
        // que o valor da baixa representa do valor calculado.
        if (vlrBaixaMinimo > valorInformadoBaixa) {
            // When the amount paid does not reach this minimum, each pending amount below is
            // scaled by paid over calculated. For example, paying 50.00 of 200.00 gives 0.25, so
            // an INSS of 40.00 becomes 10.00. When the minimum is reached, the proportion stays 1
            // and the full amounts carry over.
            proporcaoBaixa = valorInformadoBaixa / valorCalculadoBaixa;
        }
        // Inss
        dadosPendencia.setVlrInss((imp.isInssRetido()) ? BigDecimalUtil.getRounded(imp.getVlrInss() * proporcaoBaixa, 2).doubleValue() : 0);
        // Iss
        dadosPendencia.setVlrIss((imp.isIssRetido()) ? BigDecimalUtil.getRounded(imp.getVlrIss() * proporcaoBaixa, 2).doubleValue() : 0);
        // Irf
        dadosPendencia.setVlrIrf((imp.isIrrfRetido()) ? BigDecimalUtil.getRounded(imp.getVlrIrrf() * proporcaoBaixa, 2).doubleValue() : 0);
        // Vendor
        dadosPendencia.setVlrVendor(BigDecimalUtil.getRounded(imp.getVlrVendor() * proporcaoBaixa, 2).doubleValue());
        // Juro
        dadosPendencia.setVlrJuroIncluso((juroIncluso) ? BigDecimalUtil.getRounded(valoresBaixa.getVlrJuros() * proporcaoBaixa, 2).doubleValue() : 0);
        // Multa
        dadosPendencia.setVlrMultaInclusa((multaInclusa) ? BigDecimalUtil.getRounded(valoresBaixa.getVlrMulta() * proporcaoBaixa, 2).doubleValue() : 0);
        // Despesas de cartorio
        dadosPendencia.setVlrDespesaCartorio(BigDecimalUtil.getRounded(valoresBaixa.getVlrDespesasCartorio() * proporcaoBaixa, 2).doubleValue());
        // Descontos
        dadosPendencia.setVlrDesconto(BigDecimalUtil.getRounded(valoresBaixa.getVlrDesconto() * proporcaoBaixa, 2).doubleValue());
        // Taxa de administracao
        dadosPendencia.setVlrTaxaAdm(BigDecimalUtil.getRounded(valoresBaixa.getTaxaAdm() * proporcaoBaixa, 2).doubleValue());
        // Outros Impostos
        dadosPendencia.setVlrOutrosImpostos(imp.getOutrosImpostos());
        dadosPendencia.setVlrOutrosImpostosMensais(imp.getOutrosImpostosMensais());

        // Pending total is the amount paid plus retained taxes, discount and admin fee, minus
        // included interest, fine, notary costs, vendor and Outros Impostos. Each part was already
        // rounded to 2 places above.
        double valorTotal = valorInformadoBaixa + dadosPendencia.getVlrInss() + dadosPendencia.getVlrIrf() + dadosPendencia.getVlrIss() + dadosPendencia.getVlrDesconto()
                + dadosPendencia.getVlrTaxaAdm();
        valorTotal -= dadosPendencia.getVlrJuroIncluso() + dadosPendencia.getVlrMultaInclusa() + dadosPendencia.getVlrDespesaCartorio() + dadosPendencia.getVlrVendor()
                + totalOutrosImpostos;
        dadosPendencia.setVlrTotal(valorTotal);

        dadosPendencia.setProporcaoBaixa(proporcaoBaixa);

        final ValorBaixaMenorException erro = (ValorBaixaMenorException) SKError.registry(TSLevel.ERROR, "CORE_E01721", new ValorBaixaMenorException("Valor da baixa menor que o calculado!"));
        // The difference is always positive here, because this is only thrown when the amount paid
        // is below the calculated amount.
        erro.setValorDiferenca(valorCalculadoBaixa - valorInformadoBaixa);
        erro.setDadosBaixa(dadosBaixa);

        return erro;
    }

    /**
     * Returns null when the text does not convert to a number, rather than propagating the error.
     */
    private BigDecimal nossoNumero2NumeroDocumento(final String s) {
        try {
            return BigDecimalUtil.valueOf(s);
        } catch (Exception e) {
            return null;
        }
    }

    private void preparaValorLiquido() throws Exception {
        if (valorInformadoBaixa < valorCalculadoBaixa) // Valor da Baixa
                                                       // menor que o valor
                                                       // calculado
        {
            // Monthly Outros Impostos block any smaller payment, whatever decision was taken.
            if (dadosBaixa.getImpostos().getOutrosImpostosMensais() != 0) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01723", new MGEModelException("Titulos com Outros Impostos de base mensal n\u00e3o podem ser baixados com valor a menor!"));
            }
            // Decisions for a smaller amount paid: 0 rejects and returns the pending data, 4
            // leaves the remainder pending, 5 turns the remainder into discount. Any other code is
            // an error.
            switch (dadosBaixa.getDescisaoBaixa().getDescisao()) {
                case 0:
                    throw montarErroValorMenor();
                case 4:
                    // Reads the total that montarErroValorMenor stores in dadosPendencia; this
                    // path does not compute it itself.
                    valorPendencia = BigDecimalUtil.getRoundedDouble(dadosBaixa.getDadosPendencia().getVlrTotal(), 2);
                    break;
                case 5:
                    dadosBaixa.getValoresBaixa().setVlrDesconto(BigDecimalUtil.getRoundedDouble(dadosBaixa.getValoresBaixa().getVlrDesconto() + BigDecimalUtil.subtractDouble(valorCalculadoBaixa, valorInformadoBaixa), 2));
                    // montantesBaixa already copied the old discount in iniciaMontantesBaixa, so
                    // it must be refreshed here or the apportioning would use the stale value.
                    montantesBaixa.vlrDesconto = dadosBaixa.getValoresBaixa().getVlrDesconto();
                    break;
                default:
                    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05642", new MGEModelException("Decis\u00e3o em rela\u00e7\u00e3o ao valor a menor desconhecida: " + dadosBaixa.getDescisaoBaixa().getDescisao()));
            }

        } else if (valorInformadoBaixa > valorCalculadoBaixa) // Valor da
                                                              // Baixa maior
                                                              // que o
                                                              // valor
                                                              // calculado
        {
            // Decisions for a larger amount paid: 0 rejects, 1 adds the excess to interest, 2
            // returns it as change, 3 keeps it as credit. When the amounts are equal, no decision
            // is consulted.
            switch (dadosBaixa.getDescisaoBaixa().getDescisao()) {
                case 0:
                    ValorBaixaMaiorException erro = (ValorBaixaMaiorException) SKError.registry(TSLevel.ERROR, "CORE_E01722", new ValorBaixaMaiorException("Valor da baixa maior que o calculado!"));
                    erro.setValorDiferenca(BigDecimalUtil.subtractDouble(valorInformadoBaixa, valorCalculadoBaixa));
                    throw erro;
                case 1:
                    dadosBaixa.getValoresBaixa().setVlrJuros(BigDecimalUtil.getRoundedDouble(dadosBaixa.getValoresBaixa().getVlrJuros() + BigDecimalUtil.subtractDouble(valorInformadoBaixa, valorCalculadoBaixa), 2));
                    montantesBaixa.vlrJuros = dadosBaixa.getValoresBaixa().getVlrJuros();
                    break;
                case 2:
                    valorTroco = BigDecimalUtil.subtractDouble(valorInformadoBaixa, valorCalculadoBaixa);
                    break;
                case 3:
                    valorCredito = BigDecimalUtil.subtractDouble(valorInformadoBaixa, valorCalculadoBaixa);
                    break;
                default:
                    throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E05641", new MGEModelException("Decis\u00e3o em rela\u00e7\u00e3o ao valor a maior desconhecida: " + dadosBaixa.getDescisaoBaixa().getDescisao()));
            }
        }

        // Only decision 2 sets valorTroco, so in every other case the net value equals the amount
        // paid. Credit stays inside the net value.
        valorLiquidoBaixa = BigDecimalUtil.subtractDouble(valorInformadoBaixa, valorTroco);

    }

    private void prepararBaixa(final Boolean antecipacao) throws Exception {
        validaBaixa(antecipacao);

        validarMoeda();

        // Caso informados varios tipos de titulos, a colecao sera nao
        // vazia
        final Collection variosTiposTitulos = dadosBaixa.getVariosTiposTitulos();

        if (!variosTiposTitulos.isEmpty()) {
            lstVariosTipTitulos = variosTiposTitulos;
        }

        // Determina o calculo dos Outros Impostos Diarios
        if ((Boolean) JapeSessionContext.getProperty("possuiCalcBaseDia", false)) {
            totalOutrosImpostos += getTotalOutrosImpostos(dadosBaixa, 1, "D");
        }

        // Stored back into dadosBaixa so montarErroValorMenor and the minimum check read the same
        // Outros Impostos total.
        dadosBaixa.getImpostos().setOutrosImpostos(totalOutrosImpostos);

        // Determina o calculo dos Outros Impostos Mensais
        if (ehDespesa()) {
            // Verifica se a base sofreu alteracoes depois de calculada pela
            // interface
            if (!BigDecimalUtil.getRounded(baseDevidaOutrosImpostosMensais, 2).equals(BigDecimalUtil.getRounded(dadosBaixa.getImpostos().getBaseDevidaOutrosImpostosMensais(), 2))) {
                throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01724", new MGEModelException("A base de Outros Impostos Mensais foi alterada ap\u00f3s o in\u00edcio desta baixa. Favor refazer a baixa!"));
            }

            dadosBaixa.getImpostos().setOutrosImpostosMensais(getTotalOutrosImpostos(dadosBaixa, 1, "M"));
        }

        // 1. Calculando o valor desta baixa
        //
        final double vlrDesdob = tituloEmBaixaVO.getVLRDESDOB().doubleValue();

        valorCalculadoBaixa = BaixaHelper.calculaValorBaixa(dadosBaixa, vlrDesdob, totalOutrosImpostos, tituloEmBaixaVO.getCODMOEDA().intValue());

        // Verificando o valorInformadoBaixa
        if (lstVariosTipTitulos.isEmpty()) { // Situacao de baixa de um unico
                                             // titulo
            valorInformadoBaixa = Double.valueOf(BigDecimalUtil.getRounded(dadosBaixa.getValoresBaixa().getVlrTotal(), 2).toString());
        } else { // Situacao de baixa de multiplos titulos, o valorBaixa deve ser a
                 // soma de todos eles
            final Iterator ite = lstVariosTipTitulos.iterator();
            while (ite.hasNext()) {
                final FinanceiroVO vo = (FinanceiroVO) ite.next();
                // A null VLRBAIXA counts as zero. The sum is rounded to 2 places after each title,
                // not only at the end.
                final double vlrBaixa = BigDecimalUtil.getValueOrZero(vo.getVLRBAIXA()).doubleValue();
                valorInformadoBaixa = Double.valueOf(BigDecimalUtil.getRounded(valorInformadoBaixa + vlrBaixa, 2).toString());
            }
        }

        // 2. Iniciando os montantes da baixa
        //
        iniciaMontantesBaixa();

        // Must run after iniciaMontantesBaixa, since decisions 1 and 5 rewrite the interest and
        // discount already copied there. It must also run before buildMap, so the apportioned
        // amounts include those adjustments.
        preparaValorLiquido();

        processaRateio();

        // The map holds, per field, the amount still left to apportion; getValorProporcionalizado
        // reduces it title by title.
        montantesBaixaRateador = montantesBaixa.buildMap();

    }

    private void processaRateio() throws Exception {
        // Vehicle apportioning takes precedence; when it exists, the revenue/expense apportioning
        // is not cloned.
        if (!tituloEmBaixaVO.getRateioVeiculo().isEmpty()) { // Caso o titulo
                                                             // tenha rateio
                                                             // (Veiculo)
            rateioVeiculoTituloEmBaixa = FinanceiroUtils.cloneRateio(tituloEmBaixaVO, true);
        } else if (!tituloEmBaixaVO.getRateioRecDesp().isEmpty()) { // Caso o
                                                                    // titulo
                                                                    // tenha
                                                                    // rateio
            rateioTituloEmBaixa = FinanceiroUtils.cloneRateio(tituloEmBaixaVO);
        }
    }

    /**
     * The proportion comes from getProporcaoBaixa, and the title is treated as not being the last.
     */
    private void ratearOutrosValores(final FinanceiroVO tituloVO) throws Exception {
        ratearOutrosValores(tituloVO, getProporcaoBaixa(tituloVO), false);
    }

    private void ratearOutrosValores(final FinanceiroVO tituloVO, final boolean ehUltimoTitulo) throws Exception {
        ratearOutrosValores(tituloVO, getProporcaoBaixa(tituloVO), ehUltimoTitulo);
    }

    private void ratearOutrosValores(final FinanceiroVO tituloVO, final double proporcaoBaixa) throws Exception {
        ratearOutrosValores(tituloVO, proporcaoBaixa, false);
    }

    /**
     * Each title's share is the value times the proportion, rounded to 2 places and capped at what
     * remains. The last title receives whatever remains, so the shares add up to the total. For
     * example, 10.00 split in thirds gives 3.33, 3.33 and 3.34. The map must already hold a Double
     * under campo.
     */
    private BigDecimal getValorProporcionalizado(final Map<String, Object> montantesRateados, final double valor, final double proporcao, final String campo, final boolean ehUltimoTitulo) {
        double calculado = BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(valor * proporcao), 2).doubleValue();
        final double montante = (Double) montantesRateados.get(campo);

        // Ajusta as aproximacoes, uma vez que os valores sao doubles
        if (montante < calculado) {
            calculado = montante;
        }

        // On the last title the remainder is left in place rather than zeroed.
        montantesRateados.put(campo, (ehUltimoTitulo) ? montante : montante - calculado);
        return BigDecimalUtil.valueOf((ehUltimoTitulo) ? montante : calculado);
    }

    private void ratearOutrosValores(final FinanceiroVO tituloVO, final double proporcaoBaixa, final boolean ehUltimoTitulo) throws Exception {
        // Juros
        tituloVO.setVLRJURO(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrJuros, proporcaoBaixa, "vlrJuros", ehUltimoTitulo), 2));

        // Desconto
        tituloVO.setVLRDESC(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrDesconto, proporcaoBaixa, "vlrDesconto", ehUltimoTitulo), 2));

        // Multa
        tituloVO.setVLRMULTA(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrMulta, proporcaoBaixa, "vlrMulta", ehUltimoTitulo), 2));

        // Taxa de Administracao
        tituloVO.setCARTAODESC(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrTaxAdm, proporcaoBaixa, "vlrTaxAdm", ehUltimoTitulo), 2));

        // Despesa de Cartorio
        tituloVO.setDESPCART(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrDespCartorio, proporcaoBaixa, "vlrDespCartorio", ehUltimoTitulo), 2));

        // Imposto Renda Fonte
        tituloVO.setVLRIRF(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrIrrf, proporcaoBaixa, "vlrIrrf", ehUltimoTitulo), 2));

        // Imposto sobre Servico
        tituloVO.setVLRISS(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrIss, proporcaoBaixa, "vlrIss", ehUltimoTitulo), 2));

        // Previdencia
        tituloVO.setVLRINSS(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrInss, proporcaoBaixa, "vlrInss", ehUltimoTitulo), 2));

        // Vendor
        tituloVO.setVLRVENDOR(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrVendor, proporcaoBaixa, "vlrVendor", ehUltimoTitulo), 2));

        // Juro de Negociacao
        tituloVO.setVLRJURONEGOC(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrJurosNeg, proporcaoBaixa, "vlrJurosNeg", ehUltimoTitulo), 2));

        // Multa de Negociacao
        tituloVO.setVLRMULTANEGOC(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrMultaNeg, proporcaoBaixa, "vlrMultaNeg", ehUltimoTitulo), 2));

        // Liberacao de Juros
        tituloVO.setVLRJUROLIB(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrJurosLib, proporcaoBaixa, "vlrJurosLib", ehUltimoTitulo), 2));

        // Liberacao de Multa
        tituloVO.setVLRMULTALIB(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrMultaLib, proporcaoBaixa, "vlrMultaLib", ehUltimoTitulo), 2));

        // Variacao Cambial
        tituloVO.setVLRVARCAMBIAL(BigDecimalUtil.getRounded(getValorProporcionalizado(montantesBaixaRateador, montantesBaixa.vlrVarCambial, proporcaoBaixa, "vlrVarCambial", ehUltimoTitulo), 2));

        // Desdobramento
        tituloVO.setVLRDESDOB(BigDecimalUtil.getRounded(tituloVO.getVLRDESDOB().doubleValue() * proporcaoBaixa, 2));

        // Retention flags are stored as "S" or "N".
        tituloVO.setINSSRETIDO((montantesBaixa.inssRetido ? "S" : "N"));
        tituloVO.setISSRETIDO((montantesBaixa.issRetido ? "S" : "N"));
        tituloVO.setIRFRETIDO((montantesBaixa.irrfRetido ? "S" : "N"));

        // Tipo de Juro
        tituloVO.setTIPJURO(montantesBaixa.tipoJuro.getTipo());

        // Tipo de Multa
        tituloVO.setTIPMULTA(montantesBaixa.tipoMulta.getTipo());
    }

    private void registraAcertoFrete(final FinanceiroVO tituloVO, final BigDecimal nuAcerto) throws Exception {
        // When no type is given, the type of settlement is "P".
        registraAcertoFrete(tituloVO, nuAcerto, "P");
    }

    private void registraAcertoFrete(final FinanceiroVO tituloVO, final BigDecimal nuAcerto, final String tipAcerto) throws Exception {
        final Timestamp agora = new Timestamp(System.currentTimeMillis());

        final AcertoFreteVO acertoFreteVO = (AcertoFreteVO) dwfFacade.getDefaultValueObjectInstance("AcertoFrete", AcertoFreteVO.class);

        acertoFreteVO.setNUACERTO(nuAcerto);
        acertoFreteVO.setNUFIN(tituloVO.getNUFIN());
        acertoFreteVO.setCODUSU(usuarioLogado);
        acertoFreteVO.setDHALTER(agora);
        acertoFreteVO.setTIPACERTO(tipAcerto);

        // Salva o Acerto de Frete
        dwfFacade.createEntity("AcertoFrete", acertoFreteVO);
    }

    /**
     * Settlement of type "N" that also records the NUFIN of the original title.
     */
    private void registraAcertoFreteAntBx(final BigDecimal numFreAnt, final BigDecimal nuFin, final BigDecimal nuFinOrig) throws Exception {
        final Timestamp agora = new Timestamp(System.currentTimeMillis());

        final AcertoFreteVO acertoFreteVO = (AcertoFreteVO) dwfFacade.getDefaultValueObjectInstance("AcertoFrete", AcertoFreteVO.class);

        acertoFreteVO.setNUACERTO(numFreAnt);
        acertoFreteVO.setNUFIN(nuFin);
        acertoFreteVO.setNUFINORIG(nuFinOrig);
        acertoFreteVO.setCODUSU(usuarioLogado);
        acertoFreteVO.setDHALTER(agora);
        acertoFreteVO.setTIPACERTO("N");

        // Salva o Acerto de Frete
        dwfFacade.createEntity("AcertoFrete", acertoFreteVO);
    }

}
