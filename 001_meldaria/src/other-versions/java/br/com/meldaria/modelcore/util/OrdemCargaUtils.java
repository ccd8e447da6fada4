/*
 * Totals weight, volume and the amount still to deliver for a note, and writes them back as
 * properties on the same note value object, which is also returned. Notes that
 * ComercialUtils.ehCTE accepts are summed from their UnidadeMedida children. Any other note is
 * summed from its item rows, which getItens queries by NUNOTA and joins to the product's gross
 * weight. getEmpresaOC stands apart: it resolves a company's CODEMPOC and caches the answer in the
 * current JapeSession.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class OrdemCargaUtils {
	public static DynamicVO calculaAtributosItensNota(DynamicVO notaVO) {
		double pesoBrutoItens = 0.0;
		double pesoAEntregar = 0.0;
		double m3Itens = 0.0;
		double m3AEntregar = 0.0;
		int codLocalOrig = 0;
		
		// These notes carry measurements instead of items. Quantities with code "01" add to the
		// weight as they are, "02" quantities are multiplied by 1000 first, "00" quantities add to
		// the volume, and other codes are ignored. The amount to deliver is set to the running
		// total, so nothing counts as already delivered.
		if (ComercialUtils.ehCTE(notaVO)) {
			Collection<?> unidadesMedidaNota = notaVO.asCollection("UnidadeMedida");
			if (unidadesMedidaNota != null) {
				Iterator<?> ite = unidadesMedidaNota.iterator();
				while (ite.hasNext()) {
					DynamicVO unmVO = (DynamicVO)ite.next();
					if ("01".equals(unmVO.asString("UNMED"))) {
						pesoBrutoItens += unmVO.asDouble("QTDMED");
						pesoAEntregar = pesoBrutoItens;
					} else if ("02".equals(unmVO.asString("UNMED"))) {
						pesoBrutoItens += unmVO.asDouble("QTDMED") * 1000;
						pesoAEntregar = pesoBrutoItens;
					} else if ("00".equals(unmVO.asString("UNMED"))) {
						m3Itens += unmVO.asDouble("QTDMED");
						m3AEntregar = m3Itens;
					}
				}
			}
		} else {
			ResultSet rs = getItens(notaVO.asBigDecimalOrZero("NUNOTA"));
			
			try {
				while (rs.next()) {
					// Rows with SEQUENCIA not above zero or with zero QTDNEG are skipped, which
					// also keeps m3 / qtdNeg below from dividing by zero. CODLOCALORIG ends as the
					// largest value among the counted rows, or 0 when none is counted or the note
					// is a CTE.
					if (rs.getInt("SEQUENCIA") > 0) {
						if (rs.getDouble("QTDNEG") != 0D) {
							if (rs.getInt("CODLOCALORIG") > codLocalOrig) {
								codLocalOrig = rs.getInt("CODLOCALORIG");
							}
							
							double qtdNeg = rs.getDouble("QTDNEG");
							double pesoBruto = rs.getDouble("PESOBRUTO");
							double m3 = rs.getDouble("M3");
							// QTDNEG is signed in the gross-weight total but taken as an absolute
							// value here. Example: QTDNEG 10, PESOBRUTO 2, QTDENTREGUE 3,
							// QTDCONFERIDA 1 and M3 5 give aEntregar 10 - 3 - 1 = 6. That row adds
							// 20 to the gross weight, 12 to the weight to deliver, 5 to M3 and 6 *
							// (5 / 10) = 3 to M3AENTREGAR.
							double aEntregar = Math.abs(qtdNeg) - Math.abs(rs.getDouble("QTDENTREGUE")) - rs.getDouble("QTDCONFERIDA");
							
							pesoBrutoItens += qtdNeg * pesoBruto;
							pesoAEntregar += aEntregar * pesoBruto;
							m3Itens += m3;
							m3AEntregar += aEntregar * (m3 / qtdNeg);
						}
					}
				}
			} catch (Exception e) {
				IllegalStateException error = (IllegalStateException)SKError
					.registry(TSLevel.ERROR, "CORE_E05472", new IllegalStateException()); //Erro ao calcular atributos dos itens da nota
				error.initCause(e);
				throw error;
			} finally {
				// getItens hands back an open result set, so it is closed here on both success and
				// failure.
				JdbcUtils.closeResultSet(rs);
			}
		}
		
		notaVO.setProperty("CODLOCALORIG", BigDecimal.valueOf(codLocalOrig));
		notaVO.setProperty("PESOBRUTOITENS", BigDecimal.valueOf(pesoBrutoItens));
		notaVO.setProperty("PESOAENTREGAR", BigDecimal.valueOf(pesoAEntregar));
		notaVO.setProperty("M3", BigDecimal.valueOf(m3Itens));
		notaVO.setProperty("M3AENTREGAR", BigDecimal.valueOf(m3AEntregar));
		
		return notaVO;
	}
	
	/**
	 * Returns an open ResultSet that the caller must close. The statement is cached under a fixed
	 * id and reused between calls. Any failure is registered and rethrown as an
	 * IllegalStateException with the original as its cause.
	 */
	private static ResultSet getItens(BigDecimal nuNota) {
		NativeSql queItens = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
		queItens.setReuseStatements(true);
		queItens.setIdStatementFromCache(OrdemCargaUtils.class.getName() + "getQueItens@cache");
		queItens.appendSql("SELECT ");
		queItens.appendSql("   I.SEQUENCIA, I.QTDNEG, I.CODLOCALORIG, I.M3, I.QTDENTREGUE, I.QTDCONFERIDA, P.PESOBRUTO");
		queItens.appendSql(" FROM TGFITE I");
		queItens.appendSql("    INNER JOIN TGFPRO P ON(P.CODPROD = I.CODPROD)");
		queItens.appendSql(" WHERE I.NUNOTA = :NUNOTA");
		
		try {
			queItens.setNamedParameter("NUNOTA", nuNota);
			return queItens.executeQuery();
		} catch (Exception e) {
			IllegalStateException error = (IllegalStateException)SKError
				.registry(TSLevel.ERROR, "CORE_E05473", new IllegalStateException()); //Erro ao consultar itens da nota
			error.initCause(e);
			throw error;
		}
	}
	
	public static BigDecimal getEmpresaOC(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {
		// The key includes codEmp, so each company has its own cached entry within the session.
		String cacheKey = OrdemCargaUtils.class.getName() + "getEmpresaOC@cache"  + codEmp;
		BigDecimal codEmpOC = null;
		
		if (JapeSession.hasCurrentSession()) {
			codEmpOC = (BigDecimal)JapeSession.getProperty(cacheKey);
		}
		
		if (codEmpOC == null) {
			codEmpOC = NativeSql.getBigDecimal("CODEMPOC", "TGFEMP", "CODEMP = ?", new Object[] {codEmp});
			
			// When TGFEMP holds no CODEMPOC for the company, the company itself is used. That
			// fallback is cached too, so the query is not repeated for the same company.
			codEmpOC = codEmpOC != null ? codEmpOC : codEmp;
			
			JapeSession.putProperty(cacheKey, codEmpOC);
		}
		
		return codEmpOC;
	}
}
