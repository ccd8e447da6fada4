/*
 * Recomputes the derived IRPJ and CSLL columns of a tax assessment record from its input columns
 * before each insert or update, and writes the results back into the same value object so they are
 * saved with it. The private method first sets REFERENCIA to the start of its month. It then
 * builds the adjusted IRPJ base, the 15% and 10% portions, the PAT deduction, the net tax and the
 * final amount due, and afterwards runs a similar chain for CSLL at 9%. FORMAAPUR equal to T
 * selects the quarterly rules, which change the 10% limit and limit the final amounts to months 3,
 * 6, 9 and 12. Each step reads fields set by earlier steps, so their order matters.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcb;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApuracaoIRPJListener extends PersistenceEventAdapter {

    /**
     * Months that close a quarter; in quarterly mode only these months get a computed
     * IMPOSTOARECOLHERFINAL and IMPOSTOARECOLHERFINAL_CSLL, and the others get zero.
     */
    private final Integer[] listFinalTrimestre = {3,6,9,12};
    private final List<Integer> mesFinalTrimestre = new ArrayList<Integer>(Arrays.asList(listFinalTrimestre));

    /**
     * Insert and update run the same recalculation, so the derived fields are rebuilt whichever
     * inputs changed.
     */
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        atualizarTabela((DynamicVO) event.getVo());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        atualizarTabela((DynamicVO) event.getVo());
    }

    private void atualizarTabela(DynamicVO vo) throws Exception {
		// Any FORMAAPUR other than T, including null, follows the non-quarterly rules.
		Boolean isTrimestral = "T".equals(vo.asString("FORMAAPUR"));

        // O campo referencia é apenas por mes e ano, desconsideramos qualquer valor passado dos dias ou hora, trazemos ele zerado
		vo.setProperty("REFERENCIA", TimeUtils.getMonthStart(vo.asTimestamp("REFERENCIA")));
        // The adjusted result is profit before tax plus additions minus exclusions, with each null
        // read as zero; it must be written before the next line reads RESLIQAJUS back from the
        // record.
        vo.setProperty("RESLIQAJUS", vo.asBigDecimalOrZero("LUCROANTESIR").add(vo.asBigDecimalOrZero("TOTALADICOES")).subtract(vo.asBigDecimalOrZero("TOTALEXCLUSOES")));
        vo.setProperty("BASEAJUSTADA", vo.asBigDecimalOrZero("RESLIQAJUS").subtract(vo.asBigDecimalOrZero("COMPPREJUFIS")));

        vo.setProperty("RESLIQAJUS_CSLL", vo.asBigDecimalOrZero("LUCROANTESIR_CSLL").add(vo.asBigDecimalOrZero("TOTALADICOES_CSLL")).subtract(vo.asBigDecimalOrZero("TOTALEXCLUSOES_CSLL")));
        vo.setProperty("BASEAJUSTADA_CSLL", vo.asBigDecimalOrZero("RESLIQAJUS_CSLL").subtract(vo.asBigDecimalOrZero("COMPPREJUFIS")));

		// A zero base still runs the calculation and yields zero tax, while a negative base takes
		// the else branch, which zeroes every IRPJ field.
		if(vo.asBigDecimalOrZero("BASEAJUSTADA").compareTo(BigDecimal.ZERO) >= 0){
			// IRPJ à Alíquota de 15%
			vo.setProperty("IRPJ15", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("BASEAJUSTADA").multiply(BigDecimal.valueOf(0.15)), 2));

			// IRPJ Adicional de 10%
			if ((vo.asBigDecimalOrZero("BASEAJUSTADA").compareTo(BigDecimal.valueOf(20000).multiply(BigDecimal.valueOf(TimeUtils.getMonth(vo.asTimestamp("REFERENCIA")))))) == 1) {
				// The 10% applies only to the part of the base above 20000 per month: the
				// non-quarterly rules count every month up to REFERENCIA, so May gives a limit of
				// 100000; the quarterly rules use (month - 1) mod 3 + 1, so May gives 2, a limit
				// of 40000, and a base of 100000 yields 60000 x 0.1 = 6000.
				if (!isTrimestral) {
                    vo.setProperty("IRPJ10", BigDecimalUtil.getRounded((vo.asBigDecimalOrZero("BASEAJUSTADA").subtract(BigDecimal.valueOf(20000).multiply(BigDecimal.valueOf(TimeUtils.getMonth(vo.asTimestamp("REFERENCIA"))))).multiply(BigDecimal.valueOf(0.1))), 2));
				} else {
				    // No regime trimestral o limite considera apenas os meses do trimestre corrente
					vo.setProperty("IRPJ10", BigDecimalUtil.getRounded((vo.asBigDecimalOrZero("BASEAJUSTADA").subtract(BigDecimal.valueOf(20000).multiply(BigDecimal.valueOf(TimeUtils.getMonth(vo.asTimestamp("REFERENCIA")))
                            .subtract(BigDecimal.ONE).remainder(new BigDecimal("3")).add(BigDecimal.ONE)))
                            .multiply(BigDecimal.valueOf(0.1))), 2));
				}
			} else {
				// A base equal to or below the limit gets an explicit zero, so IMPOSTODEVIDO below
				// adds zero for this portion.
				vo.setProperty("IRPJ10", BigDecimal.ZERO);
			}

			// IRPJ15 and IRPJ10 are read back from the record here, so both must be set above.
			vo.setProperty("IMPOSTODEVIDO", vo.asBigDecimalOrZero("IRPJ15").add(vo.asBigDecimalOrZero("IRPJ10")));

			// Benefício fiscal PAT 4% (Programa de alimentação do trabalhador)
			// Limitado a 4% do imposto devido quando DEDUZPAT10 = 'S', senão a 4% do IRPJ 15%
			BigDecimal valorPat4 = vo.asBigDecimalOrZero("VALORPAT");
			// The PAT credit is 15% of VALORPAT, capped at 4% of the tax chosen here; for example
			// VALORPAT 1000 with IRPJ15 15000 gives 150 against a cap of 600, so the deduction is
			// 150. A VALORPAT of zero or less gives no deduction, and a DEDUZPAT10 other than S
			// uses IRPJ15 for the cap.
			if ("S".equals(vo.asString("DEDUZPAT10"))) {
                if(valorPat4.compareTo(BigDecimal.ZERO) < 1){
                    vo.setProperty("DEDUCAOPAT", BigDecimal.ZERO);
                } else if (BigDecimalUtil.getRounded((valorPat4.multiply(BigDecimal.valueOf(0.15))),2).compareTo(BigDecimalUtil.getRounded((vo.asBigDecimalOrZero("IMPOSTODEVIDO").multiply(BigDecimal.valueOf(0.04))),2)) < 0) {
                    vo.setProperty("DEDUCAOPAT", BigDecimalUtil.getRounded((valorPat4.multiply(BigDecimal.valueOf(0.15))), 2));
                } else {
                    vo.setProperty("DEDUCAOPAT", BigDecimalUtil.getRounded((vo.asBigDecimalOrZero("IMPOSTODEVIDO").multiply(BigDecimal.valueOf(0.04))), 2));
                }
            } else {
                if(valorPat4.compareTo(BigDecimal.ZERO) < 1){
                    vo.setProperty("DEDUCAOPAT", BigDecimal.ZERO);
                } else if (BigDecimalUtil.getRounded((valorPat4.multiply(BigDecimal.valueOf(0.15))),2).compareTo(BigDecimalUtil.getRounded((vo.asBigDecimalOrZero("IRPJ15").multiply(BigDecimal.valueOf(0.04))),2)) < 0) {
                    vo.setProperty("DEDUCAOPAT", BigDecimalUtil.getRounded((valorPat4.multiply(BigDecimal.valueOf(0.15))), 2));
                } else {
                    vo.setProperty("DEDUCAOPAT", BigDecimalUtil.getRounded((vo.asBigDecimalOrZero("IRPJ15").multiply(BigDecimal.valueOf(0.04))), 2));
                }
            }

			// The net tax subtracts the PAT deduction and DEDUOUTINC; SALDOARECOLHER then
			// subtracts TOTALRECOLHIDO and can be negative.
			vo.setProperty("IMPOSTODEVIDOLIQ", vo.asBigDecimalOrZero("IMPOSTODEVIDO").subtract(vo.asBigDecimalOrZero("DEDUCAOPAT")).subtract(vo.asBigDecimalOrZero("DEDUOUTINC")));
			vo.setProperty("SALDOARECOLHER", vo.asBigDecimalOrZero("IMPOSTODEVIDOLIQ").subtract(vo.asBigDecimalOrZero("TOTALRECOLHIDO")));

			// Quarterly: the final amount also subtracts VLRIRPJCOMPPREJ, and it is computed
			// without the positive-balance test used in the other branch, so it can come out
			// negative.
			if (isTrimestral == true) {
                Integer mesReferencia = TimeUtils.getMonth(vo.asTimestamp("REFERENCIA"));
				if (mesFinalTrimestre.contains(mesReferencia)) {
                    BigDecimal deduzPrejuizo = isTrimestral ? vo.asBigDecimalOrZero("VLRIRPJCOMPPREJ") : BigDecimal.ZERO;
                    vo.setProperty("IMPOSTOARECOLHERFINAL", vo.asBigDecimalOrZero("SALDOARECOLHER").subtract(vo.asBigDecimalOrZero("COMPENSACOES")).subtract(vo.asBigDecimalOrZero("IRPJRETIDO")).subtract(vo.asBigDecimalOrZero("VLRIRPJRETCOMP")).subtract(deduzPrejuizo));
				} else {
					vo.setProperty("IMPOSTOARECOLHERFINAL",  BigDecimal.ZERO);
				}
			} else {
				// Compensations and withholdings are subtracted only from a positive balance; a
				// zero or negative balance gives a final amount of zero.
				if (vo.asBigDecimalOrZero("SALDOARECOLHER").compareTo(BigDecimal.ZERO) > 0) {
					vo.setProperty("IMPOSTOARECOLHERFINAL", vo.asBigDecimalOrZero("SALDOARECOLHER").subtract(vo.asBigDecimalOrZero("COMPENSACOES")).subtract(vo.asBigDecimalOrZero("IRPJRETIDO")).subtract(vo.asBigDecimalOrZero("VLRIRPJRETCOMP")));
				} else {
					vo.setProperty("IMPOSTOARECOLHERFINAL", BigDecimal.ZERO);
				}
			}

		} else {
			// Besides the results, this branch also zeroes input amounts (PAT, other incentives,
			// payments, compensations, withholdings, RECOLHIMENTOAVULSO), so the saved record
			// carries no IRPJ amounts at all.
			vo.setProperty("IRPJ15", BigDecimal.ZERO);
			vo.setProperty("IRPJ10", BigDecimal.ZERO);
			vo.setProperty("IMPOSTODEVIDO", BigDecimal.ZERO);
			vo.setProperty("IMPOSTODEVIDOLIQ", BigDecimal.ZERO);
			vo.setProperty("VALORPAT", BigDecimal.ZERO);
			vo.setProperty("DEDUCAOPAT", BigDecimal.ZERO);
			vo.setProperty("DEDUOUTINC", BigDecimal.ZERO);
			vo.setProperty("TOTALRECOLHIDO", BigDecimal.ZERO);
			vo.setProperty("SALDOARECOLHER",BigDecimal.ZERO);
			vo.setProperty("COMPENSACOES", BigDecimal.ZERO);
			vo.setProperty("IRPJRETIDO", BigDecimal.ZERO);
			vo.setProperty("VLRIRPJRETCOMP", BigDecimal.ZERO);
			vo.setProperty("VLRIRPJCOMPPREJ", BigDecimal.ZERO);
			vo.setProperty("IMPOSTOARECOLHERFINAL", BigDecimal.ZERO);
			vo.setProperty("RECOLHIMENTOAVULSO", BigDecimal.ZERO);
		}
		
		// The CSLL base used below is set here, with COMPBCNEG_CSLL as the offset.
		vo.setProperty("RESLIQAJUS_CSLL", vo.asBigDecimalOrZero("LUCROANTESIR_CSLL").add(vo.asBigDecimalOrZero("TOTALADICOES_CSLL")).subtract(vo.asBigDecimalOrZero("TOTALEXCLUSOES_CSLL")));
		vo.setProperty("BASEAJUSTADA_CSLL", vo.asBigDecimalOrZero("RESLIQAJUS_CSLL").subtract(vo.asBigDecimalOrZero("COMPBCNEG_CSLL")));

        // CSLL has a flat 9% rate and no 10% or PAT step; a negative base skips this block, and
        // the CSLL result fields keep whatever values the record already has.
        if(vo.asBigDecimalOrZero("BASEAJUSTADA_CSLL").compareTo(BigDecimal.ZERO) >= 0){
            // CSLL à Alíquota de 9%
            vo.setProperty("CSLL9", BigDecimalUtil.getRounded(vo.asBigDecimalOrZero("BASEAJUSTADA_CSLL").multiply(BigDecimal.valueOf(0.09)), 2));

            vo.setProperty("SALDOARECOLHER_CSLL",vo.asBigDecimalOrZero("CSLL9").subtract(vo.asBigDecimalOrZero("TOTALRECOLHIDO_CSLL")));

            // Same quarterly rule as for IRPJ: only quarter-closing months get a final amount,
            // which is also reduced by VLRIRPJCOMPPREJ_CSLL.
            if (isTrimestral == true) {
                Integer mesReferencia = TimeUtils.getMonth(vo.asTimestamp("REFERENCIA"));
                if (mesFinalTrimestre.contains(mesReferencia)) {
                    BigDecimal deduzPrejuizo = isTrimestral ? vo.asBigDecimalOrZero("VLRIRPJCOMPPREJ_CSLL") : BigDecimal.ZERO;
                    vo.setProperty("IMPOSTOARECOLHERFINAL_CSLL", vo.asBigDecimalOrZero("SALDOARECOLHER_CSLL").subtract(vo.asBigDecimalOrZero("COMPENSACOES_CSLL")).subtract(vo.asBigDecimalOrZero("CSLLRETIDO")).subtract(vo.asBigDecimalOrZero("VLRCSLLRETCOMP")).subtract(deduzPrejuizo));
                } else {
                    vo.setProperty("IMPOSTOARECOLHERFINAL_CSLL",  BigDecimal.ZERO);
                }
            } else {
                // compareTo equal to 1 here means the balance is strictly positive.
                if ( (vo.asBigDecimalOrZero("SALDOARECOLHER_CSLL")).compareTo(BigDecimal.ZERO) == 1) {
                    vo.setProperty("IMPOSTOARECOLHERFINAL_CSLL", (vo.asBigDecimalOrZero("SALDOARECOLHER_CSLL")).subtract(vo.asBigDecimalOrZero("COMPENSACOES_CSLL")).subtract(vo.asBigDecimalOrZero("CSLLRETIDO")).subtract(vo.asBigDecimalOrZero("VLRCSLLRETCOMP")));
                } else {
                    vo.setProperty("IMPOSTOARECOLHERFINAL_CSLL",BigDecimal.ZERO);
                }
            }
        }
	}

}
