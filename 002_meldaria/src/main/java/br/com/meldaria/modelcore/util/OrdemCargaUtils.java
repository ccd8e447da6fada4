/*
 * Computes load totals for a note header and writes them back onto the given DynamicVO as
 * BigDecimal properties: origin location, gross weight, weight still to deliver, volume, and
 * volume still to deliver. For notes that ComercialUtils.ehCTE accepts, the totals come from the
 * header's UnidadeMedida collection; otherwise they come from the item rows that getItens queries.
 * getEmpresaOC looks up a company's CODEMPOC column and caches the answer in the current
 * JapeSession.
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

	/**
	 * Calcula os atributos de Quantidades, pesos e volumes dos ITENS das NOTAS.
	 * 
	 * @param notaVO
	 *            ( CABECALHO )
	 * @return notaVO com CODLOCALORIG, pesos e volumes dos itens
	 */
	public static DynamicVO calculaAtributosItensNota(DynamicVO notaVO) {
		double pesoBrutoItens = 0, pesoAEntregar = 0, m3Itens = 0, m3AEntregar = 0;
		long codLocalOrig = 0;

		if (ComercialUtils.ehCTE(notaVO)) {
			@SuppressWarnings("unchecked")
			Collection<DynamicVO> unidadesMedidaNota = notaVO.asCollection("UnidadeMedida");
			if (unidadesMedidaNota != null) {
				Iterator<DynamicVO> ite = unidadesMedidaNota.iterator();
				while (ite.hasNext()) {
					DynamicVO unmVO = ite.next();
					if ("01".equals(unmVO.asString("UNMED"))) {

						pesoBrutoItens += unmVO.asDouble("QTDMED");

						pesoAEntregar = pesoBrutoItens;

					} else if ("02".equals(unmVO.asString("UNMED"))) {

						// Quantities under code 02 are multiplied by 1000 before they join the
						// same gross-weight total as code 01, so 1.5 adds 1500.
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
					// Skipping zero quantities also keeps the m3 / qtdNeg division below from
					// dividing by zero.
					if ((rs.getInt("SEQUENCIA") <= 0) || (rs.getDouble("QTDNEG") == 0)) {
						continue;
					}

					// Keeps the largest CODLOCALORIG among the counted items; the unit-based
					// branch leaves it at 0.
					if (rs.getLong("CODLOCALORIG") > codLocalOrig) {
						codLocalOrig = rs.getLong("CODLOCALORIG");
					}

					double qtdNeg = rs.getDouble("QTDNEG");
					double pesoBruto = rs.getDouble("PESOBRUTO");
					double m3 = rs.getDouble("M3");
					// Example: QTDNEG 10, QTDENTREGUE 3 and QTDCONFERIDA 2 leave 5 to deliver.
					// With PESOBRUTO 2, this adds 20 to the gross weight and 10 to the weight to
					// deliver; with M3 4, it adds 4 to the volume and 5 × 0.4 = 2 to the volume to
					// deliver.
					double aEntregar = Math.abs(qtdNeg) - Math.abs(rs.getDouble("QTDENTREGUE"))
							- rs.getDouble("QTDCONFERIDA");

					// Pesos
					pesoBrutoItens += qtdNeg * pesoBruto;
					pesoAEntregar += aEntregar * pesoBruto;

					// M3
					m3Itens += m3;
					m3AEntregar += aEntregar * (m3 / qtdNeg);
				}
			} catch (Exception e) {
				// Rethrows any failure as a registered IllegalStateException, keeping the original
				// exception as its cause; the finally block still closes the result set.
				IllegalStateException error = SKError.registry(TSLevel.ERROR, "CORE_E05472", new IllegalStateException());
				error.initCause(e);
				throw error;
			} finally {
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
	 * Returns an open ResultSet that the caller must close. The statement is reused under a fixed
	 * cache id, and NUNOTA is bound as a named parameter.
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
			IllegalStateException error = SKError.registry(TSLevel.ERROR, "CORE_E05473", new IllegalStateException());
			error.initCause(e);
			throw error;
		}
	}

	public static BigDecimal getEmpresaOC(BigDecimal codEmp, EntityFacade dwfEntityFacade) throws Exception {

		// The key includes codEmp's text form, so each company gets its own cache entry.
		String cacheKey = OrdemCargaUtils.class.getName() + "getEmpresaOC@cache" + codEmp;
		BigDecimal codEmpOC = null;
		if (JapeSession.hasCurrentSession()) {
			codEmpOC = (BigDecimal) JapeSession.getProperty(cacheKey);
		}

		if (codEmpOC == null) {
			codEmpOC = NativeSql.getBigDecimal("CODEMPOC", "TGFEMP", "CODEMP = ?", new Object[] { codEmp });
			// When the company row has no CODEMPOC, the company code itself is returned and
			// cached, so later calls in the same session skip the query.
			codEmpOC = codEmpOC != null ? codEmpOC : codEmp;
			JapeSession.putProperty(cacheKey, codEmpOC);
		}
		
		return codEmpOC;
	}
}
