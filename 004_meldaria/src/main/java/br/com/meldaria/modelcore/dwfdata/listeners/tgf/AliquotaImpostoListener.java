/*
 * Validates tax-rate records before they are inserted or updated, and rejects the change by
 * throwing an exception when a rule fails. On insert every check runs. On update only the checks
 * tied to the modified fields ALIQUOTA, REDBASE and TPIRRFEXT run; after them CALCULAR is forced
 * to "S" for types R and G, and the per-item financial check runs last. Checks gated by the
 * session property CALCBASEMENSAL delegate to AliquotaImpostoHelper. The GILRAT/SENAR ceilings and
 * the decimal-places rule load the parent "Imposto" entity by CODIMP to read its TIPOIMPOSTO.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.impostos.AliquotaImpostoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class AliquotaImpostoListener extends PersistenceEventAdapter {

	/**
	 * GILRAT and SENAR are compared against the parent tax's TIPOIMPOSTO in
	 * validarAliquotaGilratSenar.
	 */
	public static final int GILRAT = 10;
	public static final int SENAR = 11;
	/**
	 * The ceilings are checked with compareTo(...) > 0, so a rate equal to the limit passes: for
	 * GILRAT, 0.1 passes and 0.11 is rejected.
	 */
	public static final BigDecimal MAX_ALIQ_GILRAT = BigDecimal.valueOf(0.1);
	public static final BigDecimal MAX_ALIQ_SENAR = BigDecimal.valueOf(0.25);

	public static final Map<String, Integer> DESC_TIPO_IMP = new HashMap<String, Integer>();

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO aliquotaImpostoVO = (DynamicVO) event.getVo();
		// Each check throws on failure, so the first failing rule aborts the insert and the checks
		// after it never run.
		validaAliquotasCalcBaseMensal(aliquotaImpostoVO, true);
		temReducao(aliquotaImpostoVO, true); // Metodo para validar se nao e possivel salvar registros duplicados, onde nao tem
											 // Reducao, e salvar Registro com Reducao quando tem um registro sem reducao
		validarAliquotaGilratSenar(aliquotaImpostoVO);
		validaAliquotaCalcFinancPorItemNota(aliquotaImpostoVO);
		validaAliqImpostosCasasDec(aliquotaImpostoVO);
		validaTributacaoIRRF(aliquotaImpostoVO);
	}

	/**
	 * Applies when TIPO is R, G or S and IMPFINORIGEST is -1. The record must then match the
	 * stored rate and base reduction of the same CODIMP, and IMPNOTA must be 0.
	 */
	private void validaAliquotaCalcFinancPorItemNota(DynamicVO aliquotaImpostoVO) throws Exception {

		/* Caso o imposto seja calculado por item da nota financeiro de origem estoque deve permitir apenas
		 * uma aliquota com esta opção para cada nota
		 * */

		if("R-G-S".indexOf(aliquotaImpostoVO.asString("TIPO")) > -1 && aliquotaImpostoVO.asInt("IMPFINORIGEST") == -1) {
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

				// Only the first returned row is compared; the query has no ORDER BY, so the
				// database decides which row that is. If there are no rows, this check passes.
				if(rsValidaAliquota.next()) {
					// The doubles are compared for exact equality: 5.0 against a stored 5.0
					// passes, while 5.0 against 5.01 is rejected.
					if(aliquotaImpostoVO.asDouble("ALIQUOTA") != rsValidaAliquota.getDouble("ALIQUOTA") ||
							aliquotaImpostoVO.asDouble("REDBASE") != rsValidaAliquota.getDouble("REDBASE")) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E01887", new Exception("Quando o imposto \u00e9 por Grupo de Produto, Produto ou Servi\u00e7o e tiver o campo 'No Financeiro de Origem Estoque' = 'Subtrair' todos os registros devem ter a mesma al\u00edquota e redu\u00e7\u00e3o de base."));
					}
				}

			} finally {
				// Runs even when the exception above is thrown, so the result set and the session
				// are always released.
				JdbcUtils.closeResultSet(rsValidaAliquota);
				JdbcWrapper.closeSession(jdbc);
			}
		}

		// This is independent of the query, so it applies even to the first record of a tax. Any
		// IMPNOTA other than 0 is rejected under the same TIPO and IMPFINORIGEST condition.
		if("R-G-S".indexOf(aliquotaImpostoVO.asString("TIPO")) > -1
				&& aliquotaImpostoVO.asInt("IMPFINORIGEST") == -1 && aliquotaImpostoVO.asInt("IMPNOTA") != 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01888", new Exception("Quando o imposto \u00e9 por Grupo de Produto, Produto ou Servi\u00e7o e tiver o campo 'No Financeiro de Origem Estoque' = 'Subtrair', o campo 'Na Nota' deve ser marcado como 'J\u00e1 Incluso'."));
		}

	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {

		ModifingFields modField = event.getModifingFields();
		DynamicVO aliquotaImpostoVO = (DynamicVO) event.getVo();

		// When the rate is unchanged on update, the monthly-base, GILRAT/SENAR and decimal-places
		// checks are all skipped.
		if (modField.isModifing("ALIQUOTA")) {
			validaAliquotasCalcBaseMensal(aliquotaImpostoVO, false);
			validarAliquotaGilratSenar(aliquotaImpostoVO);
			validaAliqImpostosCasasDec(aliquotaImpostoVO);
		}

		if (modField.isModifing("REDBASE")) {
			temReducao(aliquotaImpostoVO, false);
		}

		// "R-G" leaves out S, so S records keep whatever CALCULAR they were saved with. R and G
		// are overwritten even when CALCULAR was not among the modified fields.
		if("R-G".indexOf(aliquotaImpostoVO.asString("TIPO")) > -1) {
			/*
			Caso o usuario esteja alterando manualmente
			o campo calcular para N, será retornado para S
			*/
			aliquotaImpostoVO.setProperty("CALCULAR", "S");
		}
		
		if(modField.isModifing("TPIRRFEXT"))
		{
			validaTributacaoIRRF(aliquotaImpostoVO);
		}

		// Runs on every update, whichever fields changed, because it depends on TIPO,
		// IMPFINORIGEST, IMPNOTA, ALIQUOTA and REDBASE together.
		validaAliquotaCalcFinancPorItemNota(aliquotaImpostoVO);
	}

	/**
	 * Only active when CALCBASEMENSAL is "S" and TIPO is T or E. The insert flag lets the helper
	 * tell a new rate apart from a change to an existing one.
	 */
	private void validaAliquotasCalcBaseMensal(DynamicVO aliquotaImpostoVO, boolean insert) throws Exception {
		/*
		Faz a validacao de possibilidade de alterar aliquota quando ha pagamentos em meses anteriores
		ou caso se tente inserir nova aliquota
		*/
		String CALCBASEMENSAL = (String) JapeSession.getProperty("CALCBASEMENSAL");

		if ("S".equals(CALCBASEMENSAL) && "T-E".indexOf(aliquotaImpostoVO.asString("TIPO")) > -1) {
			BigDecimal codImp = aliquotaImpostoVO.asBigDecimal("CODIMP");
			double aliquotaAtual = aliquotaImpostoVO.asDouble("ALIQUOTA");

			AliquotaImpostoHelper.validaAliquotasCalcBaseMensal(codImp, aliquotaAtual, insert);
		}

	}
	
	/**
	 * Uses the same CALCBASEMENSAL and T/E gate as the rate check, but passes TPIRRFEXT to the
	 * helper instead of the rate.
	 */
	private void validaTributacaoIRRF(DynamicVO aliquotaImpostoVO) throws Exception {
		/*
		Faz a validacao de possibilidade de alterar a Tributacao do IRRF quando ha pagamentos em meses anteriores
		*/
		String CALCBASEMENSAL = (String) JapeSession.getProperty("CALCBASEMENSAL");

		if ("S".equals(CALCBASEMENSAL) && "T-E".indexOf(aliquotaImpostoVO.asString("TIPO")) > -1) {
			BigDecimal codImp = aliquotaImpostoVO.asBigDecimal("CODIMP");
			BigDecimal TributacaoAtual = aliquotaImpostoVO.asBigDecimal("TPIRRFEXT");

			AliquotaImpostoHelper.validaTributacaoIRRF(codImp, TributacaoAtual);
		}

	}

	/**
	 * Unlike the other monthly-base checks, this one is not limited to T/E types; any TIPO is
	 * checked once CALCBASEMENSAL is "S".
	 */
	private void temReducao(DynamicVO aliquotaImpostoVO, boolean insert) throws Exception
	{
		/*
		  Metodo para validar se nao e possivel salvar registros duplicados, onde nao tem
	     Reducao, e salvar Registro com Reducao quando tem um registro sem reducao
		 */
		String CALCBASEMENSAL = (String) JapeSession.getProperty("CALCBASEMENSAL");

		if ("S".equals(CALCBASEMENSAL)) {
			BigDecimal codImp = aliquotaImpostoVO.asBigDecimal("CODIMP");
			double reducaoAtual = aliquotaImpostoVO.asDouble("REDBASE");

			AliquotaImpostoHelper.temReducao(codImp, reducaoAtual, insert);
		}
	}

	private void validarAliquotaGilratSenar(DynamicVO aliquotaImpostoVO) throws Exception {

		DynamicVO impostoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Imposto",
				aliquotaImpostoVO.asBigDecimal("CODIMP"));

		int tipoImposto = impostoVO.asInt("TIPOIMPOSTO");

		// A missing rate becomes zero, which is below both ceilings, so it always passes here.
		BigDecimal aliquota = aliquotaImpostoVO.asBigDecimalOrZero("ALIQUOTA");

		if (tipoImposto == GILRAT && aliquota.compareTo(MAX_ALIQ_GILRAT) > 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01890", new Exception(
					"Para o Tipo de Imposto GILRAT, a al\u00edquota dever\u00e1 ser menor ou igual a 0,1%. Verifique o C\u00f3digo do Imposto: "+aliquotaImpostoVO.asBigDecimalOrZero("CODIMP")+"."));
		}

		if (tipoImposto == SENAR && aliquota.compareTo(MAX_ALIQ_SENAR) > 0) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01889", new Exception(
					"Para o Tipo de Imposto SENAR, a al\u00edquota dever\u00e1 ser menor ou igual a 0,25%. Verifique o C\u00f3digo do Imposto: "+aliquotaImpostoVO.asBigDecimalOrZero("CODIMP")+"."));
		}
	}

	/**
	 * A blank or missing parameter turns this rule off. Otherwise, a rate with more than two
	 * decimals is accepted only when the parent tax's type name appears in the parameter. Because
	 * contains is a substring match, the name may sit anywhere in a list such as "PIS,COFINS".
	 */
	public static void validaAliqImpostosCasasDec(DynamicVO aliquotaImpostoVO) throws Exception {

		String validaAliqImpComTresCasDec = StringUtils
				.getNullAsEmpty((String) MGECoreParameter.getParameter("mge.aliq.imp.com.tres.casas.dec")).trim().toUpperCase();

		int quantidadeCasasDec = getQtdDecimaisAliqImposto(aliquotaImpostoVO);
		// Example: a rate of 1.125 gives 3 decimals, so the parent tax is looked up, while 1.12
		// skips the lookup entirely.
		if (quantidadeCasasDec > 2 && validaAliqImpComTresCasDec.trim().length() > 0) {
			DynamicVO impostoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Imposto",
					aliquotaImpostoVO.asBigDecimal("CODIMP"));

			BigDecimal tipoImposto = impostoVO.asBigDecimalOrZero("TIPOIMPOSTO");
			String nomeImposto = ComercialUtils.TipoAliquotaImposto
					.getNomeTipoAliquotaImposto(tipoImposto.intValue());

			if (!(validaAliqImpComTresCasDec.contains(nomeImposto))) {
				throw new Exception(
						"O imposto '" + nomeImposto + "' n\u00e3o pode conter tr\u00eas casas decimais na al\u00edquota!");
			}
		}
	}

	/**
	 * The count comes from the BigDecimal's textual form, so it follows the stored scale and not
	 * the numeric value: 1.50 counts 2, 1.500 counts 3.
	 */
	private static int getQtdDecimaisAliqImposto(DynamicVO aliquotaImpostoVO) throws Exception {
		final BigDecimal aliquota = aliquotaImpostoVO.asBigDecimalOrZero("ALIQUOTA");
		int quantidadeCasasDec = 0;

		/*
		 * Counts the characters after the decimal separator in the textual form of the value
		 */

		String[] validaCasasDecimais = aliquota.toString().replace(',', '.').split("\\.");
		// An integral rate such as 5 has no separator, so split yields one element and the count
		// stays 0.
		if(validaCasasDecimais.length > 1)
		{
			quantidadeCasasDec = validaCasasDecimais[1].length();
		}

		return quantidadeCasasDec;
	}
}
