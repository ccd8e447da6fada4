/*
 * Validates tax rate records before they are saved, throwing registered errors to block the save.
 * An insert runs four checks in order. Two of them are a monthly-base rate check and a
 * base-reduction check, each handed to AliquotaImpostoHelper while the session property
 * CALCBASEMENSAL is "S". The others are a ceiling for the GILRAT and SENAR tax types, read through
 * the Imposto entity, and a consistency rule for types R, G and S. An update reruns the ALIQUOTA
 * or REDBASE checks only when that field changes, sets CALCULAR to "S" for types R and G, and
 * always reruns the R/G/S rule.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.impostos.AliquotaImpostoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class AliquotaImpostoListener extends PersistenceEventAdapter {

    /**
     * These codes are matched against TIPOIMPOSTO on the parent Imposto, and each MAX constant is
     * the inclusive ceiling on ALIQUOTA for its type.
     */
    public static final int GILRAT = 10;
    public static final int SENAR = 11;
    public static final BigDecimal MAX_ALIQ_GILRAT = BigDecimal.valueOf(0.1);
    public static final BigDecimal MAX_ALIQ_SENAR = BigDecimal.valueOf(0.25);

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO aliquotaImpostoVO = (DynamicVO) event.getVo();
        this.validaAliquotasCalcBaseMensal(aliquotaImpostoVO, true);
        this.temReducao(aliquotaImpostoVO, true);
        this.validarAliquotaGilratSenar(aliquotaImpostoVO);
        this.validaAliquotaCalcFinancPorItemNota(aliquotaImpostoVO);
    }
    
    private void validaAliquotaCalcFinancPorItemNota(DynamicVO aliquotaImpostoVO) throws Exception {
		// The test passes when TIPO is found inside "R-G-S". For example, "G" gives index 2 and
		// enters the block, while "T" gives -1 and skips it.
		if("R-G-S".indexOf(aliquotaImpostoVO.asString("TIPO")) > -1) {
			// With IMPFINORIGEST at -1, rows of type R, G or S for the same CODIMP must share
			// ALIQUOTA and REDBASE. The new values are compared with the first row returned, and
			// when no row exists there is nothing to compare and the check passes.
			if(aliquotaImpostoVO.asInt("IMPFINORIGEST") == -1) {
				JdbcWrapper jdbc = null;
				ResultSet rsValidaAliquota = null;
				
				try {
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					
					NativeSql queValidaAliquota = new NativeSql(jdbc);
					queValidaAliquota.appendSql("SELECT ALIQUOTA, REDBASE ");
					queValidaAliquota.appendSql("FROM TGFIMA ");
					queValidaAliquota.appendSql("WHERE CODIMP = :CODIMP ");
					queValidaAliquota.appendSql("AND TIPO IN ('G','R','S') ");
					queValidaAliquota.setNamedParameter("CODIMP", aliquotaImpostoVO.asBigDecimal("CODIMP"));
					rsValidaAliquota = queValidaAliquota.executeQuery();
					
					if (rsValidaAliquota.next()) {
						if (aliquotaImpostoVO.asDouble("ALIQUOTA") != rsValidaAliquota.getDouble("ALIQUOTA") ||
							aliquotaImpostoVO.asDouble("REDBASE") != rsValidaAliquota.getDouble("REDBASE")) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E01887", new Exception("Quando o imposto é por Grupo de Produto, Produto ou Serviço e tiver o campo 'No Financeiro de Origem Estoque' = 'Subtrair' todos os registros devem ter a mesma alíquota e redução de base."));
						}
					}
				} finally {
					// Runs on success and on failure, closing the result set before the JDBC
					// session it was read from.
					JdbcUtils.closeResultSet(rsValidaAliquota);
					JdbcWrapper.closeSession(jdbc);
				}
			}
		}

		// Same TIPO and IMPFINORIGEST test as above, but here IMPNOTA must be 0 or the save is
		// rejected.
		if("R-G-S".indexOf(aliquotaImpostoVO.asString("TIPO")) > -1) {
			if(aliquotaImpostoVO.asInt("IMPFINORIGEST") == -1) {
				if(aliquotaImpostoVO.asInt("IMPNOTA") != 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E01888", new Exception("Quando o imposto é por Grupo de Produto, Produto ou Serviço e tiver o campo 'No Financeiro de Origem Estoque' = 'Subtrair', o campo 'Na Nota' deve ser marcado como 'Já Incluso'."));
				}
			}
		}
	}

	/** Verifica se a aliquota alterada é válida. */
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        ModifingFields modField = event.getModifingFields();
        DynamicVO aliquotaImpostoVO = (DynamicVO) event.getVo();

        if (modField.isModifing("ALIQUOTA")) {
            this.validaAliquotasCalcBaseMensal(aliquotaImpostoVO, false);
            this.validarAliquotaGilratSenar(aliquotaImpostoVO);

        }

        if (modField.isModifing("REDBASE")) {
            this.temReducao(aliquotaImpostoVO, false);
        }

        //Onde tipo for R ou G, marca o campo Calcular.
        if ("R-G".indexOf(aliquotaImpostoVO.asString("TIPO")) > -1) {
            aliquotaImpostoVO.setProperty("CALCULAR", "S");
        }
        
        // Runs on every update, not only when ALIQUOTA or REDBASE change, so edits to any field
        // are still held to the R/G/S rules.
        this.validaAliquotaCalcFinancPorItemNota(aliquotaImpostoVO);
    }

    private void validaAliquotasCalcBaseMensal(DynamicVO aliquotaImpostoVO, boolean insert) throws Exception {
        // The property is read from the session on each call, so these checks follow its current
        // value.
        String CALCBASEMENSAL = (String) JapeSession.getProperty("CALCBASEMENSAL");

        // Only types found in "T-E", such as "T" or "E", reach the helper. The insert flag is true
        // when called from beforeInsert and false when called from beforeUpdate.
        if ("S".equals(CALCBASEMENSAL) && "T-E".indexOf(aliquotaImpostoVO.asString("TIPO")) > -1) {
            BigDecimal codImp = aliquotaImpostoVO.asBigDecimal("CODIMP");
            double aliquotaAtual = aliquotaImpostoVO.asDouble("ALIQUOTA");
            AliquotaImpostoHelper.validaAliquotasCalcBaseMensal(codImp, aliquotaAtual, insert);
        }
    }

    private void temReducao(DynamicVO aliquotaImpostoVO, boolean insert) throws Exception {
        String CALCBASEMENSAL = (String) JapeSession.getProperty("CALCBASEMENSAL");

        if ("S".equals(CALCBASEMENSAL)) {
            BigDecimal codImp = aliquotaImpostoVO.asBigDecimal("CODIMP");
            double reducaoAtual = aliquotaImpostoVO.asDouble("REDBASE");
            AliquotaImpostoHelper.temReducao(codImp, reducaoAtual, insert);
        }
    }

    private void validarAliquotaGilratSenar(DynamicVO aliquotaImpostoVO) throws Exception {
        // Loads the parent Imposto by CODIMP only to learn its TIPOIMPOSTO, while the rate itself
        // comes from the record being saved.
        DynamicVO impostoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
            .findEntityByPrimaryKeyAsVO("Imposto", aliquotaImpostoVO.asBigDecimal("CODIMP"));

        int tipoImposto = impostoVO.asInt("TIPOIMPOSTO");
        BigDecimal aliquota = aliquotaImpostoVO.asBigDecimalOrZero("ALIQUOTA");

        // Because compareTo must be above 0 to fail, the ceiling is inclusive: a GILRAT rate of
        // 0.1 passes and 0.11 throws. A missing ALIQUOTA counts as zero and passes.
        if (tipoImposto == GILRAT && aliquota.compareTo(MAX_ALIQ_GILRAT) > 0) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E01890", new Exception(
                "Para o Tipo de Imposto GILRAT, a alíquota deverá ser menor ou igual a 0,1%. Verifique o Código do Imposto: "
                + aliquotaImpostoVO.asBigDecimalOrZero("CODIMP") + "."));
        }

        if (tipoImposto == SENAR && aliquota.compareTo(MAX_ALIQ_SENAR) > 0) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E01889", new Exception(
                "Para o Tipo de Imposto SENAR, a alíquota deverá ser menor ou igual a 0,25%. Verifique o Código do Imposto: "
                + aliquotaImpostoVO.asBigDecimalOrZero("CODIMP") + "."));
        }
    }
}
