/*
 * Answers chart-of-accounts questions: whether an account has entries, a company's project and
 * cost-center flags, the parent account for a hierarchical code, and the company accounting
 * record. The query methods get a JDBC wrapper from the DWF facade and close it in finally. All of
 * them except getCodigoPlanoContaPai also open and close a JapeSession. Failures are wrapped with
 * SKError.registry under a CORE code, or passed through MGEModelException.throwMe. checkValid and
 * checkInvalid turn a failed condition into a localized MGEModelException, except while the
 * COPIANDO_CONTAS session property is true.
 */
package br.com.meldaria.modelcore.contabilidade.repository;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PlanoDeContaUtils {
	private static final Logger logger = Logger.getLogger(PlanoDeContaUtils.class);

	/**
	 * A null account returns false without touching the database. The count comes from an SQL
	 * resource loaded relative to this class. No row leaves the count at 0, so the result is
	 * false. Any failure is rethrown as CORE_E04135.
	 */
	public boolean contaTemLancamentos(BigDecimal codctactb) throws Exception {
		if (codctactb == null) {
			return false;
		}
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rs = null;

		int lancamentosPorConta = 0;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(getClass(), "queryCountLancamentosPorConta.sql");
			sql.setNamedParameter("CODCTACTB", codctactb);
			rs = sql.executeQuery();
			if (rs.next()) {
				lancamentosPorConta = rs.getInt("LANCAMENTOS_POR_CONTA");
			}
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04135", new Exception(e));
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		return lancamentosPorConta > 0;
	}

	/**
	 * Only an exact "S" in VCBEMP.UTILPROJ gives true, so null or any other text is false. A null
	 * codemp is rejected before any session opens.
	 */
	public boolean utilizaProjeto(BigDecimal codemp) {
		if (codemp == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04136", new IllegalArgumentException("Código da empresa não pode ser nulo"));
		}
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM VCBEMP WHERE CODEMP = :CODEMP");
			sql.setNamedParameter("CODEMP", codemp);
			rs = sql.executeQuery();
			if (!rs.next()) {
				// This exception is thrown inside the try, so the catch below wraps it again under
				// CORE_E04137, with this one as the cause.
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04138", new IllegalStateException("Empresa " + codemp + " não foi encontrada."));
			}
			return "S".equals(rs.getString("UTILPROJ"));
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04137", new IllegalStateException(e));
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same flow as utilizaProjeto, but reads UTILCENCUS and uses codes E04139 (null), E04141 (not
	 * found) and E04140 (wrapper).
	 */
	public boolean utilizaCentroDeCusto(BigDecimal codemp) {
		if (codemp == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E04139", new IllegalArgumentException("Código da empresa não pode ser nulo"));
		}
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM VCBEMP WHERE CODEMP = :CODEMP");
			sql.setNamedParameter("CODEMP", codemp);
			rs = sql.executeQuery();
			if (!rs.next()) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04141", new IllegalStateException("Empresa " + codemp + " não foi encontrada."));
			}
			return "S".equals(rs.getString("UTILCENCUS"));
		} catch (Exception e) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04140", new IllegalStateException(e));
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Finds the account one level up. The previous level comes from MGEUtils.getNivelAnterior, is
	 * left-padded with zeros to the mask length and formatted by the mask. The lookup then tries
	 * both this full form and a trimmed form, for the given company. It returns the first match's
	 * CODCTACTB, or null when nothing matches.
	 */
	public BigDecimal getCodigoPlanoContaPai(int[] hierarchyMask, BigDecimal hierarchyValue, BigDecimal codemp) throws MGEModelException {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		try {
			BigDecimal nivelAnterior = MGEUtils.getNivelAnterior(hierarchyMask, hierarchyValue);
			int maskLength = BuilderHierarqUtil.maskLength(hierarchyMask);
			String strValue = StringUtils.leftPad(nivelAnterior.toString(), maskLength, "0");
			String maskedValue = BuilderHierarqUtil.toMaskedString(hierarchyMask, strValue);

			String maskedValueMGE = maskedValue;
			int contaZerosGrauSignificativo = 0;
			// Strips trailing all-zero groups but restores the zeros of the last significant
			// group. Example: "1.20.000" drops "000", resets the count at '.', drops one '0' and
			// stops at '2'. The count is 1, so the next loop appends '0', giving "1.20".
			for (int i = maskedValueMGE.length() - 1; i >= 0; i--) {
				char ultimoChar = maskedValueMGE.charAt(i);
				if ((ultimoChar != '0') && (ultimoChar != '.')) {
					break;
				}
				if (ultimoChar == '.') {
					contaZerosGrauSignificativo = 0;
				} else {
					contaZerosGrauSignificativo++;
				}
				maskedValueMGE = maskedValueMGE.substring(0, i);
			}

			for (int i = 0; i < contaZerosGrauSignificativo; i++) {
				maskedValueMGE = maskedValueMGE + '0';
			}

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			// Matching either form finds the parent whether it is stored at full mask width or
			// without trailing zero groups.
			FinderWrapper finder = new FinderWrapper("PlanoConta", "(this.CTACTB = ? OR this.CTACTB = ?) AND this.CODEMP = ?", new Object[] { maskedValue, maskedValueMGE, codemp });

			Collection<DynamicVO> result = dwfFacade.findByDynamicFinderAsVO(finder);

			if (result.isEmpty()) {
				return null;
			}

			// When several rows match, the first one in the collection's iteration order is used.
			DynamicVO planoDeConta = (DynamicVO) result.iterator().next();
			return planoDeConta.asBigDecimal("CODCTACTB");
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
		return null;
	}

	/**
	 * A null codemp returns null before any session opens. Otherwise it returns the first
	 * ViewEmpresaContabilidade record with that CODEMP, or null.
	 */
	public DynamicVO getEmpresa(BigDecimal codemp) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			if (codemp == null) {
				return null;
			}
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			Object[] param = { codemp };
			FinderWrapper finder = new FinderWrapper("ViewEmpresaContabilidade", "CODEMP = ?", param);
			Collection viewEmpresaContabilidadeList = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			if (viewEmpresaContabilidadeList.isEmpty()) {
				return null;
			}
			return (DynamicVO) viewEmpresaContabilidadeList.iterator().next();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return null;
	}

	/**
	 * Makes two lookups: first the company, then the company named in its CODEMPPLACTA. It returns
	 * null if the first company is missing or its CODEMPPLACTA is null.
	 */
	public DynamicVO getEmpresaDonaDoPlano(BigDecimal codemp) throws MGEModelException {
		DynamicVO empresaVo = getEmpresa(codemp);
		if (empresaVo == null) {
			return null;
		}
		DynamicVO empresaDoPlano = getEmpresa(empresaVo.asBigDecimal("CODEMPPLACTA"));

		return empresaDoPlano;
	}

	/**
	 * Throws only when check is false and COPIANDO_CONTAS is not true. The property is read with
	 * false as its default, so validation is skipped only while it is set.
	 */
	public void checkValid(boolean check, String exceptionKey, Class<?> clazz) throws Exception {
		if ((!JapeSession.getPropertyAsBoolean("COPIANDO_CONTAS", Boolean.valueOf(false))) && (!check)) {
			throwLocalizedMGEModelException(exceptionKey, clazz);
		}
	}

	/**
	 * Resolves the message for exceptionKey relative to clazz, filling in params. It logs the
	 * message at error level and throws it under CORE_E04142, the same code the no-params overload
	 * uses.
	 */
	public void throwLocalizedMGEModelException(String exceptionKey, Class<?> clazz, Object... params) throws MGEModelException {
		String msg = I18nServerSideBundle.getString(exceptionKey, clazz, params);
		logger.error(msg);
		throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04142", new MGEModelException(msg));
	}

	public void throwLocalizedMGEModelException(String exceptionKey, Class<?> clazz) throws MGEModelException {
		String msg = I18nServerSideBundle.getString(exceptionKey, clazz);
		logger.error(msg);
		throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E04142", new MGEModelException(msg));
	}

	/**
	 * Inverts the condition: throws when check is true, under the same COPIANDO_CONTAS exemption.
	 */
	public void checkInvalid(boolean check, String exceptionKey, Class<?> clazz) throws Exception {
		checkValid(!check, exceptionKey, clazz);
	}
}
