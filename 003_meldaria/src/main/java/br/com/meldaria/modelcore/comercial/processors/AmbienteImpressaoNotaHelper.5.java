package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;

/**
 * Loads print-environment variables for a note (CFOP, ISS and cost center) from cabVO, padded to
 * fixed widths for text layouts.
 */
public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {

	/**
	 * Divisions go through this context so a non-terminating quotient is rounded instead of
	 * throwing ArithmeticException.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private static final String VAZIO_15 = StringUtils.padr("", 15);
	private static final String VAZIO_50 = StringUtils.padr("", 50);
	private DynamicVO cabVO;
	private TextPlainProcessor.PreparedTextPlain pTextPlain;
	private String mascCenCus;

	private boolean temKitRevenda() throws Exception {
		JdbcWrapper jdbc = null;
		boolean temKitRevenda = false;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT COUNT(1) AS CONT");
			buf.append(" FROM TGFITE");
			buf.append(" WHERE NUNOTA = :NUNOTA");
			buf.append(" AND USOPROD = 'D'");
			buf.append(" AND QTDNEG <> 0");
			
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
			ResultSet rset = sql.executeQuery(buf);

			if (rset.next()){
				// True when at least one item with USOPROD 'D' has a nonzero quantity.
				temKitRevenda = rset.getBigDecimal("CONT").intValue() > 0;
			}
		}finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
		return temKitRevenda;
	}

	private void variaveisCFOP() throws Exception {
		env.putVariable("ecodcfo", StringUtils.padr("",5)); // CODIGO DO CFOP DA EMPRESA
		env.putVariable("codcfo", StringUtils.padr("",5));  // CODIGO DO CFOP DE VENDA
		env.putVariable("descfo", StringUtils.padr("",30)); // DESCRICAO DO CFOP
		
		// Defaults for all ten CFOP slots, so the layout has values when no items match or neither
		// CFOP flag is set.
		for (int i = 1; i<=10; i++) {
			String indice = StringUtils.stringZero(i, 2);
			env.putVariable("vcfo_c"+indice, StringUtils.stringZero("0",5)); // CODIGO DO CFOP
			env.putVariable("vdcf_c"+indice, StringUtils.padr("",30)); 		 // DESCRICAO DO CFOP
		}
		
		if (pTextPlain.getCarregaCodCFOP() || pTextPlain.getCarregaDescCFOP()) {

			// Complement notes take a single CFOP from the tax helper instead of reading the
			// items.
			if ("S".equals(cabVO.asString("TipoOperacao.COMPLEMENTO"))) {
				ImpostosHelpper impostoHelper = new ImpostosHelpper();
				impostoHelper.carregarNota(cabVO);
				int codCFO = impostoHelper.getCFONota();
				// Codes of four or more digits and shorter codes use different masks.
				if (codCFO >= 1000) {
					env.putVariable("ecodcfo", StringUtils.formataCfop("#-###", codCFO));
					env.putVariable("codcfo", StringUtils.formataCfop("#-###", codCFO));
				} else {
					env.putVariable("ecodcfo", StringUtils.formataCfop("##-##", codCFO));
					env.putVariable("codcfo", StringUtils.formataCfop("##-##", codCFO));
				}
				
				if (pTextPlain.getCarregaDescCFOP()) {
					DynamicVO CFOPVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ClassificacaoFiscalOperacao", new Object[]{BigDecimalUtil.valueOf(codCFO)});
					env.putVariable("descfo", StringUtils.padr(CFOPVO.asString("DESCRCFO"),30));
				}
			} else {

				JdbcWrapper jdbc = null;
				try {
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					NativeSql sql = new NativeSql(jdbc);
					
					StringBuffer buf = new StringBuffer();
					buf.append(" SELECT DISTINCT");
					buf.append(" ITE.CODCFO");
					buf.append(" /*inicio*/ ,CFO.DESCRCFO /*fim*/");
					buf.append(" FROM");
					buf.append(" TGFITE ITE");
					buf.append(" /*inicio*/ ,TGFCFO CFO /*fim*/");
					buf.append(" WHERE ITE.NUNOTA = :NUNOTA");
					buf.append(" AND ITE.SEQUENCIA > 0");
					buf.append(" AND ITE.CODCFO <> 0");
					buf.append(" /*inicio*/ AND CFO.CODCFO = ITE.CODCFO /*fim*/");
					buf.append(" ORDER BY 1");
					
					if (pTextPlain.getCarregaDescCFOP()) {
						StringUtils.replaceString(" /* ", "/*inicio*/", buf, true);
						StringUtils.replaceString(" */ ", "/*fim*/", buf, true);
					} else {
						// Turning the markers into bare comment open and close marks hides the
						// description column, the TGFCFO table and its join, so only item CFOP
						// codes are read.
						StringUtils.replaceString("/*inicio*/", " /* ", buf, true);
						StringUtils.replaceString("/*fim*/", " */ ", buf, true);
					}

					sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
					ResultSet rset = sql.executeQuery(buf);
					
					// ORDER BY 1 makes ecodcfo/codcfo the lowest item CFOP when there are at most
					// ten.
					boolean hasRegister = rset.next();
					
					while (hasRegister) {
						// pega ecodcfo
						if (rset.getInt("CODCFO") >= 1000) {
							env.putVariable("ecodcfo", StringUtils.formataCfop("#-###", rset.getInt("CODCFO")));
							env.putVariable("codcfo", StringUtils.formataCfop("#-###", rset.getInt("CODCFO")));
						} else {
							env.putVariable("ecodcfo", StringUtils.formataCfop("##-##", rset.getInt("CODCFO")));
							env.putVariable("codcfo", StringUtils.formataCfop("##-##", rset.getInt("CODCFO")));
						}
						
						// pega o descfo
						if (pTextPlain.getCarregaDescCFOP()) {
							env.putVariable("descfo", StringUtils.padr(rset.getString("DESCRCFO"), 30));
						}
						
						// Each pass fills slots 01 to 10 with one row each. An eleventh row starts
						// a new outer pass that overwrites from slot 01, and ecodcfo/codcfo/descfo
						// then take that row. Unfilled slots keep the defaults set above.
						for (int i = 1; i<=10; i++) {
							String indice = StringUtils.stringZero(i, 2);
							// pega vcfo_cxx
							if (rset.getInt("CODCFO") >= 1000) {
								env.putVariable("vcfo_c"+indice, StringUtils.formataCfop("#-###", rset.getInt("CODCFO")));
							} else {
								env.putVariable("vcfo_c"+indice, StringUtils.formataCfop("##-##", rset.getInt("CODCFO")));
							}
							
							// pega vdcf_cxx
							if (pTextPlain.getCarregaDescCFOP()) {
								env.putVariable("vdcf_c"+indice, StringUtils.padr(rset.getString("DESCRCFO"), 30));
							}
							
							// Verifica se tem mais registros para carregar
							hasRegister = rset.next();
							if (!hasRegister) {
								break;
							}
						}

					}
				} finally {
					if (jdbc != null) {
						jdbc.closeSession();
					}
				}
			}
		}
	}
	
	private BigDecimal getTotServico() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);

			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT SUM((QTDNEG * VLRUNIT) - VLRDESC) as TOTSERV");
			buf.append(" FROM TGFITE ITE");
			buf.append(" WHERE ITE.NUNOTA = :NUNOTA");
			buf.append(" AND ITE.SEQUENCIA > 0");
			buf.append(" AND ITE.USOPROD = 'S'");
						
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
			ResultSet rset = sql.executeQuery(buf);

			if (rset.next()) {
				// SUM yields NULL when no service item exists, and that becomes zero here.
				return BigDecimalUtil.getValueOrZero(rset.getBigDecimal("TOTSERV"));
			} else {
				return BigDecimal.ZERO;
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	private void variaveisIss(int cidOrigem, double dobDescServ) throws Exception {
		// Procura se tem ISS retido por tributo
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade()
					.getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbc);

			// The first SELECT uses rates set per product for the city. The second uses the city
			// row with CODPROD 0 for TEMISS products that have no product row of their own.
			// Ordered by rate.
			StringBuffer buf = new StringBuffer();
			buf.append(" SELECT ISS.PERCINSS");
			buf.append(" , SUM((QTDNEG * VLRUNIT) - VLRDESC) as BASEISS");
			buf.append(" FROM TGFITE ITE");
			buf.append(" , TGFISS ISS");
			buf.append(" WHERE ITE.NUNOTA = :NUNOTA");
			buf.append(" AND ITE.SEQUENCIA > 0");
			buf.append(" AND ITE.USOPROD = 'S'");
			buf.append(" AND ITE.CODPROD = ISS.CODPROD");
			buf.append(" AND ISS.CODCID = :CODCID");
			buf.append(" GROUP BY ISS.PERCINSS");
			buf.append(" union all");
			buf.append(" SELECT ISS.PERCINSS");
			buf.append(" , SUM((QTDNEG * VLRUNIT) - VLRDESC) as BASEISS");
			buf.append(" FROM TGFITE ITE");
			buf.append(" , TGFISS ISS");
			buf.append(" , TGFPRO PRO");
			buf.append(" WHERE ITE.NUNOTA = :NUNOTA");
			buf.append(" AND ITE.SEQUENCIA > 0");
			buf.append(" AND ITE.USOPROD = 'S'");
			buf.append(" AND ISS.CODCID = :CODCID");
			buf.append(" AND ISS.CODPROD = 0");
			buf.append(" AND ITE.CODPROD = PRO.CODPROD");
			buf.append(" AND PRO.TEMISS = 'S'");
			buf.append(" AND NOT EXISTS");
			buf.append(" (SELECT 1 FROM TGFISS IS0");
			buf.append(" WHERE IS0.CODCID = :CODCID");
			buf.append(" AND IS0.CODPROD = ITE.CODPROD)");
			buf.append(" GROUP BY ISS.PERCINSS");
			buf.append(" order by 1");
			
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimalOrZero("NUNOTA"));
			sql.setNamedParameter("CODCID", BigDecimal.valueOf(cidOrigem));
			ResultSet rset = sql.executeQuery(buf);

			// Fills at most nine slots, matching the nine reset in variaveisAliquotaIss.
			// rset.next() runs before the bound check, so a tenth row is fetched but not used.
			for (int i = 1; (rset.next()) && (i < 10); i++) {
				env.putVariable("vbiss"+i,
						StringUtils.formatNumeric("###,###,##0.00",
								BigDecimalUtil.getRounded(
										BigDecimalUtil.getValueOrZero(
												rset.getBigDecimal("BASEISS")).multiply(
														BigDecimal.valueOf(dobDescServ)), 2)));

				// Rounded base times rate over 100. For a base of 1000.00, a factor of 0.9 and
				// PERCINSS 5, this gives 900.00 * 5 / 100 = 45.00.
				env.putVariable("vviss"+i,
						StringUtils.formatNumeric("###,###,##0.00",
								BigDecimalUtil.getRounded(
										BigDecimalUtil.getValueOrZero(rset.getBigDecimal("BASEISS")).multiply(BigDecimal.valueOf(dobDescServ)),
										2).multiply(BigDecimalUtil.getValueOrZero(rset.getBigDecimal("PERCINSS")))
						.divide(BigDecimal.valueOf(100L), AmbienteImpressaoNotaHelper.mathCtx)));

				env.putVariable("vpiss"+i,
						StringUtils.formatNumeric("#0.0",
								BigDecimalUtil.getValueOrZero(rset.getBigDecimal("PERCINSS"))));
			}
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	private void variaveisAliquotaIss() throws Exception {
		// Defaults for all nine slots, so every template variable exists even when BASEISS is not
		// positive or fewer rows come back.
		for (int n = 1; n <= 9; ++n) {
			env.putVariable("vbiss"+n,
					StringUtils.formatNumeric("###,###,##0.00",
							Integer.valueOf(0)));
			env.putVariable("vviss"+n, StringUtils.formatNumeric(
					"###,###,##0.00", Integer.valueOf(0)));
			env.putVariable("vpiss"+n, " 0.0");
		}

		if (cabVO.asDouble("BASEISS") > 0.0)

		{
			// Busca o ISSRetido e a aliquota de ISS relacionada:
			if (cabVO.asInt("NUMCONTRATO") != 0) {
				// Calcula a aliquota
				BigDecimal curAliq = BigDecimalUtil.getRounded(
						cabVO.asBigDecimalOrZero("VLRISS")
								.divide(cabVO.asBigDecimalOrZero("BASEISS"),
										AmbienteImpressaoNotaHelper.mathCtx)

								.multiply(BigDecimal.valueOf(100L)), 1);

				// verifica se essa aliquota e fixa
				if (curAliq.doubleValue() == 2.4D) {
					BigDecimal curBase = BigDecimalUtil.getRounded(
							cabVO.asBigDecimalOrZero("BASEISS")
									.multiply(BigDecimal.valueOf(0.6D)), 2);

					BigDecimal curValor = BigDecimalUtil
							.getRounded(curBase.multiply(BigDecimal
									.valueOf(0.02D)), 2);

					env.putVariable("vbiss1",
							StringUtils.formatNumeric("###,###,##0.00", Double
									.valueOf(curBase.doubleValue())));
					env.putVariable("vviss1",
							StringUtils.formatNumeric("###,###,##0.00", Double
									.valueOf(curValor.doubleValue())));
					env.putVariable("vpiss1", " 2.0");

					env.putVariable("vbiss2",
							StringUtils.formatNumeric("###,###,##0.00", Double
									.valueOf(cabVO.asDouble("BASEISS")
											- curBase.doubleValue())));
					env.putVariable("vviss2",
							StringUtils.formatNumeric("###,###,##0.00", Double
									.valueOf(cabVO.asDouble("VLRISS")
											- curValor.doubleValue())));
					env.putVariable("vpiss2", " 3.0");
				} else {
					env.putVariable("vbiss1",
							StringUtils.formatNumeric("###,###,##0.00", Double
									.valueOf(cabVO.asDouble("BASEISS"))));
					env.putVariable("vviss1",
							StringUtils.formatNumeric("###,###,##0.00", Double
									.valueOf(cabVO.asDouble("VLRISS"))));
					env.putVariable("vpiss1", StringUtils.formatNumeric(
							"#0.0", curAliq));
				}
			} else {
				double dobDescServ = 1.0D;

				if (cabVO.asDouble("VLRDESCSERV") > 0.0D) {
					// Factor applied to each ISS base. With VLRDESCSERV 50 and a service total of
					// 500, the ratio rounds to 0.10 and the factor is 0.9. Rounding to two places
					// limits it to whole percents.
					dobDescServ = (1.0D - BigDecimalUtil.getRounded(
									cabVO.asBigDecimalOrZero("VLRDESCSERV")
											.divide(getTotServico(), AmbienteImpressaoNotaHelper.mathCtx), 2)
											.doubleValue());
				}

				int cidOrigem = 0;


				// ISS is grouped by the partner's city when the partner retains it, otherwise by
				// the company's city.
				if ("S".equals(cabVO.asString("Parceiro.RETEMISS")))
					cidOrigem = cabVO.asInt("Parceiro.CODCID");
				else {
					cidOrigem = cabVO.asInt("Empresa.CODCID");
				}

				variaveisIss(cidOrigem, dobDescServ);
			}
		}
	}

	private void variaveisCResultado() throws Exception {
		// Without a cost center, blank padding keeps the fixed-width positions of the following
		// fields.
		env.putVariable("descre",
				cabVO.asLong("CODCENCUS") == 0L ? VAZIO_50
						: StringUtils.padr(cabVO
								.asString("CentroResultado.DESCRCENCUS"),
								50));

		env.putVariable("cenres",
				cabVO.asLong("CODCENCUS") == 0L ? VAZIO_15 :

						MGEUtils.applyMask(BuilderHierarqUtil
								.buildMascara(mascCenCus),
								cabVO.asBigDecimalOrZero("CODCENCUS")));
	}
}
