/*
 * Validates accounting batches against company settings. validaNumLote reads the company's TCBEMP
 * row and, when numbering is manual ("M"), checks NUMLOTE against the configured minimum and
 * maximum. validaEdicaoLote rejects a batch whose reference date lies outside the company's
 * accounting period.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class MestreLoteUtils {
	 public static void validaNumLote(DynamicVO loteContabilVO, JdbcWrapper jdbc) throws Exception{
		// The statement comes from the caller's JdbcWrapper; only the result set is closed here.
		PreparedStatement pstmNumeracao = jdbc.getPreparedStatement("SELECT * FROM TCBEMP WHERE CODEMP = ?");
		pstmNumeracao.setBigDecimal(1, loteContabilVO.asBigDecimal("CODEMP"));
		
		ResultSet rsetNumeracao = null;
		try{
			rsetNumeracao = pstmNumeracao.executeQuery();
			
			BigDecimal numLote = loteContabilVO.asBigDecimal("NUMLOTE");
			
			String tipoNumeracao = null;
			// With no company row, tipoNumeracao stays null and no check runs.
			BigDecimal numLoteMin = BigDecimal.ZERO;
			BigDecimal numLoteMax = BigDecimal.ZERO;
			
			if (rsetNumeracao.next()) {
				tipoNumeracao = rsetNumeracao.getString("NUMLOTESAUT");
				numLoteMin = rsetNumeracao.getBigDecimal("NROLOTEMNUALINI");
				numLoteMax = rsetNumeracao.getBigDecimal("NROLOTEMNUALFIM");
			}
			
			if ("M".equals(tipoNumeracao)) {
				// With both limits set and nonzero the range is inclusive; for example min 100 and
				// max 200 accept 100 and 200 and reject 201.
				if (numLoteMin != null && numLoteMax != null && numLoteMin.signum() != 0 && numLoteMax.signum() != 0) {
					if (numLoteMin.compareTo(numLote) > 0 || numLoteMax.compareTo(numLote) < 0) {
						throw  (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00825", new PersistenceException("O número do lote deve estar entre a faixa: " + numLoteMin.toString() + " e " + numLoteMax.toString() + "."));
					}
				} else {
					// With only one limit set, null or zero counts as unset; the minimum is
					// checked if present, otherwise the maximum.
					if (BigDecimalUtil.getValueOrZero(numLoteMin).intValue() != 0) {
						if (numLoteMin.compareTo(numLote) > 0) {
							throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00824", new PersistenceException("O número do lote deve ser maior ou igual a " + numLoteMin.toString() + "."));
						}
						
					} else if (BigDecimalUtil.getValueOrZero(numLoteMax).intValue() != 0) {
						if (numLoteMax.compareTo(numLote) < 0) {
							throw  (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E00823", new PersistenceException("O número do lote deve ser menor ou igual a " + numLoteMax.toString() + "."));
						}
					}
				}
			}
		} finally {
			JdbcUtils.closeResultSet(rsetNumeracao);
		}
		
	}
	 
	public static void validaEdicaoLote(DynamicVO loteVO, EntityFacade dwfEntityFacade) throws Exception{
		// Looks up the company's accounting settings by CODEMP.
		DynamicVO empresaContabilidadeVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaContabilidade", new Object[] {loteVO.asBigDecimal("CODEMP")});
		
		// Dates are compared without time and both ends are inclusive, so a reference equal to the
		// period start or end passes.
		if(!(TimeUtils.compareOnlyDates(loteVO.asTimestamp("REFERENCIA"), empresaContabilidadeVO.asTimestamp("DTINICPERCTB")) >= 0  && TimeUtils.compareOnlyDates(loteVO.asTimestamp("REFERENCIA"), empresaContabilidadeVO.asTimestamp("DTFIMPERCTB")) <= 0)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00826", new Exception("Lote: " + loteVO.asBigDecimal("NUMLOTE")+"; Empresa: " + loteVO.asBigDecimal("CODEMP") + ". Não é possível inserir, alterar ou excluir um lote com referência fora do período contábil."));
		}
	}
}
