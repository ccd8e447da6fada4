/*
 * Adds up weight and M3 over the counted ItemNota lines of a note VO and writes the totals back as
 * properties of that same VO, along with the highest CODLOCALORIG among those lines. It also
 * resolves a company code through its EmpresaFinanceiro record.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

public class OrdemCargaUtils {

	public static DynamicVO calculaAtributosItensNota (DynamicVO notaVO) {
		Collection<?> itensNota = notaVO.asCollection("ItemNota");
		double pesoBrutoItens = 0;
		double pesoAEntregar = 0;
		double m3Itens = 0;
		double m3AEntregar = 0;
		int codLocalOrig = 0;
		for (Iterator<?> ite = itensNota.iterator(); ite.hasNext();) {
			DynamicVO itemNotaVO = (DynamicVO) ite.next();
			// Lines with SEQUENCIA not above zero or with zero QTDNEG are skipped; the zero check
			// also keeps m3 / qtdNeg below from dividing by zero.
			if (itemNotaVO.asInt("SEQUENCIA") > 0 && itemNotaVO.asDouble("QTDNEG") != 0) {
				DynamicVO produtoVO = itemNotaVO.asDymamicVO("Produto");
				if (itemNotaVO.asInt("CODLOCALORIG") > codLocalOrig) {
					codLocalOrig = itemNotaVO.asInt("CODLOCALORIG");
				}
				double qtdNeg = itemNotaVO.asDouble("QTDNEG");
				double pesoBruto = produtoVO.asDouble("PESOBRUTO"); 
				double m3 = itemNotaVO.asDouble("M3");
				// Example: QTDNEG 10, QTDENTREGUE 4 and QTDCONFERIDA 1 leave 5 to deliver. With
				// PESOBRUTO 2 and a line M3 of 5, that adds 10 to PESOAENTREGAR and 5 × (5/10) =
				// 2.5 to M3AENTREGAR.
				double aEntregar = Math.abs(qtdNeg) - Math.abs(itemNotaVO.asDouble("QTDENTREGUE")) - itemNotaVO.asDouble("QTDCONFERIDA");
				
				pesoBrutoItens += qtdNeg * pesoBruto;
				pesoAEntregar += aEntregar * pesoBruto; 
				m3Itens += m3;
				m3AEntregar += aEntregar * (m3 / qtdNeg);
			}
		}
		// Totals are stored on the VO passed in, which is also the one returned.
		notaVO.setProperty("CODLOCALORIG", BigDecimal.valueOf(codLocalOrig));
		notaVO.setProperty("PESOBRUTOITENS", BigDecimal.valueOf(pesoBrutoItens));
		notaVO.setProperty("PESOAENTREGAR", BigDecimal.valueOf(pesoAEntregar));
		notaVO.setProperty("M3", BigDecimal.valueOf(m3Itens));
		notaVO.setProperty("M3AENTREGAR", BigDecimal.valueOf(m3AEntregar));
		
		return notaVO;
	}
	
	public static BigDecimal getEmpresaOC(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO empresaVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", codEmp);
		BigDecimal codEmpOC = empresaVO.asBigDecimal("CODEMPOC");

		// Falls back to the given code when the company record has no CODEMPOC.
		return codEmpOC != null ? codEmpOC : codEmp; 
	}
}
