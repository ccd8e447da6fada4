/*
 * Evaluates the user-defined formulas that give the CST, base, rate and value of one PIS or COFINS
 * entry for one document item in Register 1011 of the EFD Contribuições. The constructor registers
 * four record types whose fields come from the column metadata of four SQL files.
 * getValoresDasFormulas then reruns those same SQL files for the item, binds one row of each to
 * its type, and evaluates the formulas stored for the process step and tax. Results go back
 * through the mutable arguments. Every error is rethrown with the process, step, tax and the stage
 * that failed.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;

import org.apache.commons.lang.mutable.MutableDouble;
import org.apache.commons.lang.mutable.MutableInt;

public class AvaliadorFormulaEfdContribuicoesReg1011 {
	private AvaliadorFormula avaliador;
	private EntityFacade            dwfEntityFacade;

	/**
	 * Tax codes for the CODIMP filter of the three per-tax queries; the two EFD codes further down
	 * are the only codImposto values accepted for evaluation.
	 */
	private final int IMPOSTO_ICMS                     = 1;
	private final int IMPOSTO_PIS_DIN                  = 6;
	private final int IMPOSTO_COFINS_DIN               = 7;
	private final int TIPO_IMPOSTO_PIS_EFD             = 20;
	private final int TIPO_IMPOSTO_COFINS_EFD          = 21;
	/**
	 * Groups of formula fields for which formulas are evaluated; any other GRUCAMFORMULA leaves
	 * every output at zero.
	 */
	private final String GRU_CAM_FORMULA_ESCRITURACAO    = "E";
	private final String GRU_CAM_FORMULA_DECISAOJUDICIAL = "D";

	private final String METADATA_ITEM_NOTA   = "ITEM_NOTA";
	private final String METADATA_ICMS_DIN    = "ICMS_DIN";
	private final String METADATA_PIS_DIN     = "PIS_DIN";
	private final String METADATA_COFINS_DIN  = "COFINS_DIN";

    public AvaliadorFormulaEfdContribuicoesReg1011() throws Exception {
        dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		avaliador = new AvaliadorFormula();
        inicializaContexto();
	}

	/**
	 * Registration order matters: functions and types must exist before any formula is parsed, and
	 * each type name here must match the one later bound in getValoresDasFormulas.
	 */
	private void inicializaContexto() throws Exception {
		avaliador.registryStaticFunctions(AvaliadorFormulaIcms.AvaliadorFormulaIcmsUtil.class);
		avaliador.registryAllStaticFunctions();
		avaliador.registryAllInstanceFunctions();
		registerMetaData(METADATA_ITEM_NOTA,  "queITE_FormulaReg1011.sql");
		registerMetaData(METADATA_ICMS_DIN,  "queVGF_ICMS_DIN_FormulaReg1011.sql");
		registerMetaData(METADATA_PIS_DIN,  "queVGF_PIS_DIN_FormulaReg1011.sql");
		registerMetaData(METADATA_COFINS_DIN,  "queVGF_COFINS_DIN_FormulaReg1011.sql");
	}

	/**
	 * Defines a formula type from the columns of a query without fetching data. The contradictory
	 * WHERE makes the result set empty, so only its ResultSetMetaData reaches registryType.
	 */
	private void registerMetaData(String typeName, String queryNameSql) throws Exception {
		NativeSql sql = null;
		ResultSet rset = null;
		try {
			sql = new NativeSql(dwfEntityFacade.getJdbcWrapper());
			sql.loadSql(getClass(), queryNameSql);
			// Garante que a query retorne vazia mesmo
			sql.appendSql("WHERE NUNOTA = 0 AND NUNOTA = 1 /* para ficar vazia mesmo */");
			rset = sql.executeQuery();
			// The metadata must be read before the finally block closes the result set.
			avaliador.registryType(typeName, rset.getMetaData());
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rset);
		}
	}

	public AvaliadorFormula getAvaliador() {
		return avaliador;
	}

	@SuppressWarnings("static-access")
	private Object avaliar(String textFormula) throws Exception {
		if (StringUtils.isNotEmpty(textFormula)) {
			try {
				return avaliador.avalia(textFormula);
			} catch (Exception e) {
				throw new Exception(e.getMessage());
			}
		}
		return null;
	}

	/**
	 * Outputs are cleared first, so a caller that reuses the holders never sees values left from
	 * an earlier item. The method fills them only when every query in the chain finds a row.
	 * Example: with codImposto 20 and positive keys, but no ICMS row for the item, only
	 * GruCamFormula is set and cst, base, aliquota and valor stay 0.
	 */
	public void getValoresDasFormulas(BigDecimal nunota, BigDecimal sequencia, BigDecimal nuProcesso,
								  	  BigDecimal seqProcesso, int codImposto,
								  	  StringBuilder GruCamFormula,
								  	  MutableInt cst, MutableDouble base, MutableDouble aliquota, MutableDouble valor	) throws Exception {
		GruCamFormula.setLength(0);
		cst.setValue(0.0);
		base.setValue(0.0);
		aliquota.setValue(0.0);
		valor.setValue(0.0);

		// Null keys count as zero through getValueOrZero, so a null or non-positive key, or a tax
		// other than 20 or 21, skips all queries. This also keeps nuProcesso and seqProcesso
		// non-null for the error message below.
		boolean podeAvaliar = BigDecimalUtil.getValueOrZero(nunota).compareTo(BigDecimal.ZERO) > 0 &&
							  BigDecimalUtil.getValueOrZero(sequencia).compareTo(BigDecimal.ZERO) > 0 &&
							  BigDecimalUtil.getValueOrZero(nuProcesso).compareTo(BigDecimal.ZERO) > 0 &&
							  BigDecimalUtil.getValueOrZero(seqProcesso).compareTo(BigDecimal.ZERO) > 0 &&
							  Arrays.asList(TIPO_IMPOSTO_PIS_EFD, TIPO_IMPOSTO_COFINS_EFD).contains(Integer.valueOf(codImposto));
		if (podeAvaliar) {
			NativeSql       sqlTRIPIMP = null;
			NativeSql       sqlITEM_NOTA = null;
			NativeSql       sqlICMS_DIN = null;
			NativeSql       sqlPIS_DIN = null;
			NativeSql       sqlCOFINS_DIN = null;
			ResultSet   rsetTRIPIMP = null;
			ResultSet   rsetITEM_NOTA = null;
			ResultSet   rsetICMS_DIN = null;
			ResultSet   rsetPIS_DIN = null;
			ResultSet   rsetCOFINS_DIN = null;
			String      tipoDoErro = null;
			String      causaDoErro = null;

			// Read before the try block, so a failure in this lookup is not wrapped in the
			// Register 1011 message.
			String descricaoImposto = DataDictionaryUtils.getFieldOptionPorValor("TRIPIMP","TIPOIMPOSTO",Integer.toString(codImposto)).getDescription();

			try {
				// Obter o tipo GRUCAMFORMULA e as fórmulas de TRIPIMP
				sqlTRIPIMP = new NativeSql(dwfEntityFacade.getJdbcWrapper());
				sqlTRIPIMP.loadSql(getClass(), "queTRIPIMP_FormulaReg1011.sql");
				sqlTRIPIMP.setNamedParameter("NUPROCESSO", nuProcesso);
				sqlTRIPIMP.setNamedParameter("SEQUENCIA", seqProcesso);
				sqlTRIPIMP.setNamedParameter("TIPOIMPOSTO", codImposto);
				rsetTRIPIMP = sqlTRIPIMP.executeQuery();
				// Only the first TRIPIMP row is used. The same row later supplies the four formula
				// texts, so rsetTRIPIMP must stay open until evaluation ends.
				if (rsetTRIPIMP.next()) {
					GruCamFormula.append(rsetTRIPIMP.getString("GRUCAMFORMULA"));
					if (GRU_CAM_FORMULA_ESCRITURACAO.equals(GruCamFormula.toString()) ||
						GRU_CAM_FORMULA_DECISAOJUDICIAL.equals(GruCamFormula.toString())) {
						tipoDoErro = "Executando Metadata: ";
						causaDoErro = METADATA_ITEM_NOTA;
						// Each of these nested queries uses the same SQL file as its
						// registerMetaData call, with a real WHERE clause appended. causaDoErro is
						// updated before each step so the message names the query that failed.
						sqlITEM_NOTA = new NativeSql(dwfEntityFacade.getJdbcWrapper());
						sqlITEM_NOTA.loadSql(getClass(), "queITE_FormulaReg1011.sql");
						sqlITEM_NOTA.appendSql("WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
						sqlITEM_NOTA.setNamedParameter("NUNOTA", nunota);
						sqlITEM_NOTA.setNamedParameter("SEQUENCIA", sequencia);
						rsetITEM_NOTA = sqlITEM_NOTA.executeQuery();
						if (rsetITEM_NOTA.next()) {
							causaDoErro = METADATA_ICMS_DIN;
							sqlICMS_DIN = new NativeSql(dwfEntityFacade.getJdbcWrapper());
							sqlICMS_DIN.loadSql(getClass(), "queVGF_ICMS_DIN_FormulaReg1011.sql");
							sqlICMS_DIN.appendSql("WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA AND CODIMP = :CODIMP");
							sqlICMS_DIN.setNamedParameter("NUNOTA", nunota);
							sqlICMS_DIN.setNamedParameter("SEQUENCIA", sequencia);
							sqlICMS_DIN.setNamedParameter("CODIMP", IMPOSTO_ICMS);
							rsetICMS_DIN = sqlICMS_DIN.executeQuery();
							if (rsetICMS_DIN.next()) {
								causaDoErro = METADATA_PIS_DIN;
								sqlPIS_DIN = new NativeSql(dwfEntityFacade.getJdbcWrapper());
								sqlPIS_DIN.loadSql(getClass(), "queVGF_PIS_DIN_FormulaReg1011.sql");
								sqlPIS_DIN.appendSql("WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA AND CODIMP = :CODIMP");
								sqlPIS_DIN.setNamedParameter("NUNOTA", nunota);
								sqlPIS_DIN.setNamedParameter("SEQUENCIA", sequencia);
								sqlPIS_DIN.setNamedParameter("CODIMP", IMPOSTO_PIS_DIN);
								rsetPIS_DIN = sqlPIS_DIN.executeQuery();
								if (rsetPIS_DIN.next()) {
									causaDoErro = METADATA_COFINS_DIN;
									sqlCOFINS_DIN = new NativeSql(dwfEntityFacade.getJdbcWrapper());
									sqlCOFINS_DIN.loadSql(getClass(), "queVGF_COFINS_DIN_FormulaReg1011.sql");
									sqlCOFINS_DIN.appendSql("WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA AND CODIMP = :CODIMP");
									sqlCOFINS_DIN.setNamedParameter("NUNOTA", nunota);
									sqlCOFINS_DIN.setNamedParameter("SEQUENCIA", sequencia);
									sqlCOFINS_DIN.setNamedParameter("CODIMP", IMPOSTO_COFINS_DIN);
									rsetCOFINS_DIN = sqlCOFINS_DIN.executeQuery();
									if (rsetCOFINS_DIN.next()) {
										tipoDoErro = "Instanciando Metadata: ";
										causaDoErro = METADATA_ITEM_NOTA;
										// All four types are bound to their current rows before
										// any formula runs, so a formula can refer to fields of
										// the item and of its ICMS, PIS and COFINS rows.
										avaliador.instantiateType(METADATA_ITEM_NOTA, rsetITEM_NOTA.getMetaData(), rsetITEM_NOTA);
										causaDoErro = METADATA_ICMS_DIN;
										avaliador.instantiateType(METADATA_ICMS_DIN, rsetICMS_DIN.getMetaData(), rsetICMS_DIN);
										causaDoErro = METADATA_PIS_DIN;
										avaliador.instantiateType(METADATA_PIS_DIN, rsetPIS_DIN.getMetaData(), rsetPIS_DIN);
										causaDoErro = METADATA_COFINS_DIN;
										avaliador.instantiateType(METADATA_COFINS_DIN, rsetCOFINS_DIN.getMetaData(), rsetCOFINS_DIN);

										Object resultFormula = null;
								                BigDecimal dobValorFormula = BigDecimal.ZERO;
										int intValorFormula = 0;

										tipoDoErro = "Fórmula avaliada: ";
										causaDoErro = "Fórmula para código da situação tributária";
										// The CST result must print as a plain integer. A result
										// such as "50.0" makes parseInt throw, and the error is
										// reported against the CST formula. A result of 0 or below
										// leaves cst at 0.
										resultFormula = avaliar(rsetTRIPIMP.getString("FORMULACST"));
										if (resultFormula != null) {
											intValorFormula = Integer.parseInt(resultFormula.toString());
							                if (intValorFormula > 0) {
							                   	cst.setValue(intValorFormula);
							                }
										}
										causaDoErro = "Fórmula para a base de cálculo";
                        				resultFormula = avaliar(rsetTRIPIMP.getString("FORMULABASE"));
							            if (resultFormula != null) {
							            	// The result goes through its string form and a
							            	// double, so "12.5" becomes 12.5. A zero result leaves
							            	// base untouched, and it is already 0.
							            	dobValorFormula = BigDecimal.valueOf(Double.parseDouble(resultFormula.toString()));
							                if (!BigDecimalUtil.isNullOrZero(dobValorFormula)) {
							                    base.setValue(dobValorFormula);
							                }
										}
										causaDoErro = "Fórmula para a alíquota";
                                        resultFormula = avaliar(rsetTRIPIMP.getString("FORMULAALIQUOTA"));
										if (resultFormula != null) {
											dobValorFormula = BigDecimal.valueOf(Double.parseDouble(resultFormula.toString()));
											if (!BigDecimalUtil.isNullOrZero(dobValorFormula)) {
													aliquota.setValue(dobValorFormula);
											}
										}
										causaDoErro = "Fórmula para o valor";
										resultFormula = avaliar(rsetTRIPIMP.getString("FORMULAVALOR"));
										if (resultFormula != null) {
											dobValorFormula = BigDecimal.valueOf(Double.parseDouble(resultFormula.toString()));
											if (!BigDecimalUtil.isNullOrZero(dobValorFormula)) {
													valor.setValue(dobValorFormula);
												}
										}
										// Cleared once evaluation succeeds, so nothing left from
										// these stages can appear in a later message.
										tipoDoErro = null;
										causaDoErro = null;
									}
								}
							}
						}
					}
				}
			} catch (Exception e){
				throw new Exception("Avaliação das fórmulas para cálculo do Registro 1011 do EFD Contribuições:\n" +
									"Número do processo: " + nuProcesso.intValue() + "\n" +
									"Sequência: " + seqProcesso.intValue() + "\n" +
									("".equals(descricaoImposto) ? "" : "Imposto: " + descricaoImposto + "\n") +
								    (tipoDoErro == null || "".equals(tipoDoErro) ? "" : tipoDoErro + causaDoErro + "\n") + 
									"Mensagem de erro: " + e.getMessage());

			} finally {
				// Closes every result set and releases every statement on all paths. Entries still
				// null, because the chain stopped earlier, are passed along as well.
				JdbcUtils.closeResultSet(rsetTRIPIMP);
				JdbcUtils.closeResultSet(rsetITEM_NOTA);
				JdbcUtils.closeResultSet(rsetICMS_DIN);
				JdbcUtils.closeResultSet(rsetPIS_DIN);
				JdbcUtils.closeResultSet(rsetCOFINS_DIN);

				NativeSql.releaseResources(sqlTRIPIMP);
				NativeSql.releaseResources(sqlITEM_NOTA);
				NativeSql.releaseResources(sqlICMS_DIN);
				NativeSql.releaseResources(sqlPIS_DIN);
				NativeSql.releaseResources(sqlCOFINS_DIN);
			}
		}
	}

}
