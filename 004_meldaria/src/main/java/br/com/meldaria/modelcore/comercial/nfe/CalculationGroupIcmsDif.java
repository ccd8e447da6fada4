/*
 * Splits an item's ICMS operation value into its deferred part and its remaining part, and sets
 * the percentage that links them, working on a cloned ImpostoItem. perParameterDifDigitado runs
 * one fixed rounding path that the processing flag adjusts. dynamically tries up to three rounding
 * strategies in turn, moving on only while any of the three rejection checks still fails on the
 * result. Those checks compare the base times rate, the operation times percentage, and the
 * operation minus valor against the stored values, each with a tolerance of 0.01.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

/**
 * The constructor stores a clone, so the setters here act on that copy.
 * resetImpostoIcmsForRecalculation re-clones the field, so each strategy in resolveDiferral
 * restarts from the field's state, including changes made by resolvePercDiferimentIfIsTotal.
 */
public class CalculationGroupIcmsDif {
    
    private ImpostoItem impostoIcms;
    private boolean paramProcessaDifIcmsXmlNfe;

    
    public CalculationGroupIcmsDif(ImpostoItem impostoIcms, boolean paramProcessaDifIcmsXmlNfe) {
        this.impostoIcms = (ImpostoItem) impostoIcms.clone();
        this.paramProcessaDifIcmsXmlNfe = paramProcessaDifIcmsXmlNfe;
    }

  
    /**
     * A zero percDiferimento means it must be derived from the values. Example: valorICMSOperacao
     * 100, valor 80 gives valorICMSDiferimento 20.00, percDiferimento 20.0000 and an unrounded
     * deferral of 20. The unrounded operation value is then 80 + 20 = 100, the difference is 0,
     * the else branch runs and the deferral stays 100 - 80 = 20.
     */
    public ImpostoItem perParameterDifDigitado() {
        if (impostoIcms.percDiferimento == 0) {
            impostoIcms.valorICMSDiferimento = BigDecimalUtil.truncate(BigDecimal.valueOf(impostoIcms.valorICMSOperacao).subtract(BigDecimal.valueOf(impostoIcms.valor)),2).doubleValue();
            double valorICMSOperacao = BigDecimalUtil.truncate(impostoIcms.valorICMSOperacao, 2).doubleValue();
            // When valor is 0 the whole operation is deferred, so the percentage is fixed at
            // exactly 100 and no division is done.
            if (impostoIcms.valorICMSDiferimento == valorICMSOperacao) {
                impostoIcms.percDiferimento = 100.0;
            } else if (paramProcessaDifIcmsXmlNfe) {
                impostoIcms.percDiferimento = BigDecimalUtil.getRoundedDouble(((impostoIcms.valorICMSDiferimento / impostoIcms.valorICMSOperacao) * 100), 4);
            } else {
                impostoIcms.percDiferimento = BigDecimalUtil.truncate(((impostoIcms.valorICMSDiferimento / impostoIcms.valorICMSOperacao) * 100), 4).doubleValue();
            }

            impostoIcms.valorIcmsDiferimentoSemArred = (impostoIcms.valorICMSOperacao * impostoIcms.percDiferimento) / 100;
        }

        impostoIcms.valorIcmsOperacaoSemArred = BigDecimal.valueOf(impostoIcms.valor).add(BigDecimal.valueOf(impostoIcms.valorIcmsDiferimentoSemArred)).doubleValue();

        final double diffIcmsOperacao = BigDecimal.valueOf(impostoIcms.valorICMSOperacao).subtract(BigDecimal.valueOf(impostoIcms.valorIcmsOperacaoSemArred)).doubleValue();
        // Only a positive gap above 0.01 takes this branch. The operation is then rebuilt as valor
        // plus the deferral, so that operation minus valor equals the deferral exactly.
        if (( diffIcmsOperacao )> 0.01) {
            if (paramProcessaDifIcmsXmlNfe) {
                impostoIcms.valorICMSDiferimento = BigDecimalUtil.getRoundedDouble(((impostoIcms.percDiferimento * impostoIcms.valorICMSOperacao) / 100), 2);
            }

            impostoIcms.valorICMSOperacao = BigDecimal.valueOf(impostoIcms.valor).add(BigDecimal.valueOf(impostoIcms.valorICMSDiferimento)).doubleValue();
        } else {
            // Within tolerance, the operation is rounded to 2 decimals and the deferral is taken
            // as the remainder. With the flag set, that remainder is replaced by the
            // percentage-based amount.
            impostoIcms.valorICMSOperacao = BigDecimalUtil.getRoundedDouble(impostoIcms.valorICMSOperacao, 2);
            impostoIcms.valorICMSDiferimento = BigDecimal.valueOf(impostoIcms.valorICMSOperacao).subtract(BigDecimal.valueOf(impostoIcms.valor)).doubleValue();

            if (paramProcessaDifIcmsXmlNfe) {
                impostoIcms.valorICMSDiferimento = BigDecimalUtil.getRoundedDouble(((impostoIcms.percDiferimento * impostoIcms.valorICMSOperacao) / 100), 2);
            }
        }

        return impostoIcms;
    }

    /**
     * Order matters. resolvePercDiferimentIfIsTotal changes the shared field before
     * resolveDiferral clones it, so every later reset keeps the rounded operation and the derived
     * deferral.
     */
    public ImpostoItem dynamically() {
        resolvePercDiferimentIfIsTotal();

        return resolveDiferral();
    }

    /**
     * This changes the stored values only when percDiferimento is 0, and it sets 100 only when
     * valor is 0 after rounding. Otherwise the percentage stays 0 and the resolvePercDif methods
     * derive it later.
     */
    private void resolvePercDiferimentIfIsTotal() {
        if (impostoIcms.percDiferimento == 0) {
            impostoIcms.valorICMSOperacao = BigDecimalUtil.getRoundedDouble(impostoIcms.valorICMSOperacao, 2);
            impostoIcms.valorICMSDiferimento = BigDecimalUtil.truncate(BigDecimal.valueOf(impostoIcms.valorICMSOperacao).subtract(BigDecimal.valueOf(impostoIcms.valor)),2).doubleValue();

            if ( impostoIcms.valorICMSDiferimento == impostoIcms.valorICMSOperacao ) {
                impostoIcms.percDiferimento = 100.0;
            }
        }
    }

    /**
     * Strategy order is round/round first, then trunc/trunc, then round on the deferral with trunc
     * on the operation. A later strategy runs only when verifyRulesSefaz reports a failure, and
     * the last one's result is returned even if it still fails.
     */
    private ImpostoItem resolveDiferral() {
        ImpostoItem ImpResult = (ImpostoItem) impostoIcms.clone();
        ImpResult = recalculatedVIcmsDifAndVIcmsOpWithRound(ImpResult);

        if (verifyRulesSefaz(ImpResult)) {
            ImpResult = resetImpostoIcmsForRecalculation();
            ImpResult = recalculatedVIcmsDifAndVIcmsOpWithTrunc(ImpResult);

            if (verifyRulesSefaz(ImpResult)) {
                ImpResult = resetImpostoIcmsForRecalculation();
                ImpResult = recalculatedVIcmsDifRoundAndVIcmsOpTrunc(ImpResult);
            }
        }

        return ImpResult;
    }

    /**
     * True when any one of the three checks is off by 0.01 or more. Short-circuit evaluation stops
     * at the first failure.
     */
    private boolean verifyRulesSefaz(ImpostoItem ImpResult) {
        return verifyRuleRejection353Sefaz(ImpResult) || verifyRuleRejection352Sefaz(ImpResult) || verifyRuleRejection351Sefaz(ImpResult);
    }

    private ImpostoItem resetImpostoIcmsForRecalculation() {
        return (ImpostoItem) impostoIcms.clone();
    }

    /**
     * Derives the percentage by rounding if it is still 0, then computes the deferral as
     * round(operation × perc / 100, 2). The operation is rebuilt as valor plus that deferral, so
     * the 353 check holds by construction.
     */
    private ImpostoItem recalculatedVIcmsDifAndVIcmsOpWithRound(ImpostoItem impostoIcms) {
        resolvePercDifCalculatedWithRound(impostoIcms);

        convertVIcmsOpToRoundTwoDecimals(impostoIcms);

        impostoIcms.valorICMSDiferimento = recalculateVIcmsDifRoundTwoDecimals(impostoIcms);
        impostoIcms.valorICMSOperacao = BigDecimal.valueOf(impostoIcms.valor).add(BigDecimal.valueOf(impostoIcms.valorICMSDiferimento)).doubleValue();

        return impostoIcms;
    }

    private ImpostoItem recalculatedVIcmsDifAndVIcmsOpWithTrunc(ImpostoItem impostoIcms) {
        resolvePercDifCalculatedWithTrunc(impostoIcms);

        convertVIcmsOpTotruncTwoDecimals(impostoIcms);

        impostoIcms.valorICMSDiferimento = recalculateVIcmsDifTruncTwoDecimals(impostoIcms);
        impostoIcms.valorICMSOperacao = BigDecimal.valueOf(impostoIcms.valor).add(BigDecimal.valueOf(impostoIcms.valorICMSDiferimento)).doubleValue();

        return impostoIcms;
    }

    /**
     * When this mix still fails a check, it restarts from a fresh clone. It recomputes with
     * truncation only if that clone's percentage is 0; otherwise the untouched clone is returned.
     */
    private ImpostoItem recalculatedVIcmsDifRoundAndVIcmsOpTrunc(ImpostoItem impostoIcms) {
        resolvePercDifCalculatedWithRound(impostoIcms);

        impostoIcms.valorICMSDiferimento = recalculateVIcmsDifRoundTwoDecimals(impostoIcms);

        convertVIcmsOpTotruncTwoDecimals(impostoIcms);

        if (verifyRulesSefaz(impostoIcms)) {

            impostoIcms = resetImpostoIcmsForRecalculation();

            if (hasCalculatePercDiferido(impostoIcms)) {
                resolvePercDifCalculatedWithTrunc(impostoIcms);

                impostoIcms.valorICMSDiferimento = recalculateVIcmsDifTruncTwoDecimals(impostoIcms);

                convertVIcmsOpTotruncTwoDecimals(impostoIcms);
            }
        }

        return impostoIcms;
    }

    private boolean hasCalculatePercDiferido(ImpostoItem impostoIcms) {
        return impostoIcms.percDiferimento == 0;
    }

    /**
     * Compares round(baseReduzida × aliquota / 100, 4) with the operation value. Example: base
     * 1000 at 18 gives 180.0000, so an operation of 179.99 fails and 180.00 passes.
     */
    private boolean verifyRuleRejection351Sefaz(ImpostoItem impostoIcms) {
        return Math.abs(BigDecimalUtil.getRounded((impostoIcms.baseReduzida * impostoIcms.aliquota / 100), 4).subtract(BigDecimal.valueOf(impostoIcms.valorICMSOperacao)).doubleValue()) >= 0.01;
    }

    private boolean verifyRuleRejection352Sefaz(ImpostoItem impostoIcms) {
        return Math.abs(BigDecimalUtil.getRounded((impostoIcms.valorICMSOperacao * impostoIcms.percDiferimento / 100), 4).subtract(BigDecimal.valueOf(impostoIcms.valorICMSDiferimento)).doubleValue()) >= 0.01;
    }

    /**
     * The 4-decimal rounding of operation minus valor absorbs double-subtraction noise before the
     * comparison with the deferral.
     */
    private boolean verifyRuleRejection353Sefaz(ImpostoItem impostoIcms) {
        return Math.abs(BigDecimalUtil.getRounded((impostoIcms.valorICMSOperacao - impostoIcms.valor), 4).subtract(BigDecimal.valueOf(impostoIcms.valorICMSDiferimento)).doubleValue()) >= 0.01;
    }

    /**
     * The percentage is the deferral's share of the operation, truncated to 4 decimals, and it is
     * set only when it is still 0. A zero operation value makes the double division yield NaN or
     * infinity.
     */
    private void resolvePercDifCalculatedWithTrunc(ImpostoItem impostoIcms) {
        if (hasCalculatePercDiferido(impostoIcms)) {
            impostoIcms.percDiferimento = BigDecimalUtil.truncate(((impostoIcms.valorICMSDiferimento / impostoIcms.valorICMSOperacao) * 100), 4).doubleValue();
        }
    }

    private void resolvePercDifCalculatedWithRound(ImpostoItem impostoIcms) {
        if (hasCalculatePercDiferido(impostoIcms)) {
            impostoIcms.percDiferimento = BigDecimalUtil.getRoundedDouble(((impostoIcms.valorICMSDiferimento / impostoIcms.valorICMSOperacao) * 100), 4);
        }
    }

    private double recalculateVIcmsDifTruncTwoDecimals(ImpostoItem impostoIcms) {
        return BigDecimalUtil.truncate((impostoIcms.valorICMSOperacao * impostoIcms.percDiferimento / 100), 2).doubleValue();
    }

    private double recalculateVIcmsDifRoundTwoDecimals(ImpostoItem impostoIcms) {
        return BigDecimalUtil.getRoundedDouble((impostoIcms.valorICMSOperacao * impostoIcms.percDiferimento / 100), 2);
    }

    private double convertVIcmsOpToRoundTwoDecimals(ImpostoItem impostoIcms) {
        return BigDecimalUtil.getRoundedDouble(impostoIcms.valorICMSOperacao, 2);
    }

    private void convertVIcmsOpTotruncTwoDecimals(ImpostoItem impostoIcms) {
        impostoIcms.valorICMSOperacao = BigDecimalUtil.truncate(impostoIcms.valorICMSOperacao, 2).doubleValue();
    }

}
