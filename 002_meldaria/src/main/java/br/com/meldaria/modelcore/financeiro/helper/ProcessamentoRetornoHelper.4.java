package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import java.math.BigDecimal;
import java.util.Set;

public class ProcessamentoRetornoHelper {

private BigDecimal codUsuarioLogado;
private Set<BigDecimal> ignorarNossoNum;

private EntityFacade dwfEntityFacade;

/**
 * Creates two titles cloned from finVO, both for vlrDesdob: one with RECDESP 1 and one with
 * RECDESP -1. Only the NUFIN of the RECDESP 1 title is returned.
 */
private BigDecimal incluirTituloCartao(DynamicVO finVO, BigDecimal vlrDesdob) throws Exception {
			/*Cria o titulo de receita com o valor da fatura a partir do titulo de origem*/
			DynamicVO novoTituloReceita = finVO.buildClone();
			// Key and NUFIN are cleared so createEntity stores a new row; the new NUFIN is read
			// back from its value object.
			novoTituloReceita.setPrimaryKey(null);
			novoTituloReceita.setProperty("NUFIN", null);
			// When RECDESP is 0, the settlement fields are kept as cloned even if DHBAIXA is set.
			if(finVO.asInt("RECDESP")==0){
				novoTituloReceita.setProperty("HISTORICO", "Pgto Fat. cartão após data de corte NUFIN="+finVO.asBigDecimal("NUFIN"));
			} else {
				if(finVO.asTimestamp("DHBAIXA")!=null){
					// tiluilo de despesa já está baixado
					novoTituloReceita.setProperty("HISTORICO", "Pgto com Fat. cartão já paga NUFIN="+finVO.asBigDecimal("NUFIN"));
					// The origin is settled, so its settlement data is removed and the clone is
					// created unsettled.
					novoTituloReceita.setProperty("VLRVARCAMBIAL", null);
					novoTituloReceita.setProperty("VLRMOEDABAIXA", null);
					novoTituloReceita.setProperty("VLRCHEQUE", null);
					novoTituloReceita.setProperty("EmpresaBaixa", null);
					novoTituloReceita.setProperty("VLRMULTALIB", null);
					novoTituloReceita.setProperty("CODEMPBAIXA", null);
					novoTituloReceita.setProperty("CTABCOBAIXA", null);
					novoTituloReceita.setProperty("VLRMULTANEGOC", null);
					novoTituloReceita.setProperty("VLRJUROLIB", null);
					novoTituloReceita.setProperty("VLRJURONEGOC", null);
					novoTituloReceita.setProperty("DHBAIXA", null);
					novoTituloReceita.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
				} else {
					novoTituloReceita.setProperty("HISTORICO", "Pgto Fat. cartão a maior NUFIN="+finVO.asBigDecimal("NUFIN"));
				}
			}

			novoTituloReceita.clearReferences();
			novoTituloReceita.setProperty("RECDESP", BigDecimal.ONE);
			novoTituloReceita.setProperty("NURENEG", null);
			novoTituloReceita.setProperty("CODUSU", codUsuarioLogado);
			// Only the RECDESP -1 title carries the origin's VLRFATCARTAO.
			novoTituloReceita.setProperty("VLRFATCARTAO", null);
			novoTituloReceita.setProperty("NOSSONUM", null);
			novoTituloReceita.setProperty("VLRJURO", BigDecimal.ZERO);
			novoTituloReceita.setProperty("VLRMULTA", BigDecimal.ZERO);
			novoTituloReceita.setProperty("VLRDESC", BigDecimal.ZERO);
			novoTituloReceita.setProperty("DESPCART", BigDecimal.ZERO);
			novoTituloReceita.setProperty("VLRDESDOB", vlrDesdob);

			PersistentLocalEntity persistentTituloCartao = dwfEntityFacade.createEntity("Financeiro", (EntityVO) novoTituloReceita);
			novoTituloReceita = (DynamicVO) persistentTituloCartao.getValueObject();
			// Uses the VLRDESDOB as stored by createEntity, not the argument.
			registraValoresFatCartao(novoTituloReceita.asBigDecimal("NUFIN"),novoTituloReceita.asBigDecimal("VLRDESDOB"));
			// Adding the same NUFIN twice leaves the set unchanged.
			ignorarNossoNum.add(novoTituloReceita.asBigDecimal("NUFIN"));

			/*Deixa o titulo de despesa para alocar o credito do valor*/
			DynamicVO novoTituloDespesa = finVO.buildClone();
			novoTituloDespesa.setPrimaryKey(null);
			novoTituloDespesa.setProperty("NUFIN", null);

			// Depends only on DHBAIXA, whatever the origin's RECDESP.
			if(finVO.asTimestamp("DHBAIXA")!=null){
				// titulo de origem já está baixado
				novoTituloDespesa.setProperty("VLRVARCAMBIAL", null);
				novoTituloDespesa.setProperty("VLRMOEDABAIXA", null);
				novoTituloDespesa.setProperty("VLRCHEQUE", null);
				novoTituloDespesa.setProperty("EmpresaBaixa", null);
				novoTituloDespesa.setProperty("VLRMULTALIB", null);
				novoTituloDespesa.setProperty("CODEMPBAIXA", null);
				novoTituloDespesa.setProperty("CTABCOBAIXA", null);
				novoTituloDespesa.setProperty("VLRMULTANEGOC", null);
				novoTituloDespesa.setProperty("VLRJUROLIB", null);
				novoTituloDespesa.setProperty("VLRJURONEGOC", null);
				novoTituloDespesa.setProperty("DHBAIXA", null);
				novoTituloDespesa.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
			}

			novoTituloDespesa.clearReferences();
			novoTituloDespesa.setProperty("RECDESP", BigDecimal.ONE.negate());
			novoTituloDespesa.setProperty("HISTORICO", "Crédito a compensar Fat. cartão NUFIN="+finVO.asBigDecimal("NUFIN"));
			novoTituloDespesa.setProperty("NURENEG", null);
			novoTituloDespesa.setProperty("CODUSU", codUsuarioLogado);
			novoTituloDespesa.setProperty("VLRFATCARTAO", finVO.asBigDecimal("VLRFATCARTAO"));
			novoTituloDespesa.setProperty("NOSSONUM", null);
			novoTituloDespesa.setProperty("VLRJURO", BigDecimal.ZERO);
			novoTituloDespesa.setProperty("VLRMULTA", BigDecimal.ZERO);
			novoTituloDespesa.setProperty("VLRDESC", BigDecimal.ZERO);
			novoTituloDespesa.setProperty("DESPCART", BigDecimal.ZERO);
			novoTituloDespesa.setProperty("VLRDESDOB", vlrDesdob);

			persistentTituloCartao = dwfEntityFacade.createEntity("Financeiro", (EntityVO) novoTituloDespesa);

			// This is the first title created, not the RECDESP -1 one.
			return novoTituloReceita.asBigDecimal("NUFIN");
		}

}
