/*
 * Represents a forecast execution group with a code, name and description, stored in the
 * PrevisaoVendasGrupo entity. A group can be built from JSON, from explicit values, or from the
 * current maximum group code in TSLIPG. persistData inserts the group only when its code is not
 * yet stored, and returns that code.
 */
package br.com.meldaria.modelcore.labs.previsao.execution;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.previsao.PredictionUtils;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ExecutionGroup {

	private final BigDecimal codgrupo;

	private final String nomegrupo, descrgrupo;

	/**
	 * Reads the keys CODGRUPO, NOMEGRUPO and DESCRGRUPO. If a key is missing, get returns null and
	 * the conversion call on it throws.
	 */
	public ExecutionGroup(JsonObject json) {
		this.codgrupo = json.get("CODGRUPO").getAsBigDecimal();
		this.nomegrupo = json.get("NOMEGRUPO").getAsString();
		this.descrgrupo = json.get("DESCRGRUPO").getAsString();
	}

	public ExecutionGroup(BigDecimal codgrupo, String nomegrupo, String descrgrupo) {
		this.codgrupo = codgrupo;
		this.nomegrupo = nomegrupo;
		this.descrgrupo = descrgrupo;
	}

	/**
	 * Parses codgrupo as a decimal string, so "12" becomes 12 and a non-numeric string throws
	 * NumberFormatException.
	 */
	public ExecutionGroup(String codexec, String codgrupo, String nomegrupo, String descrgrupo) {
		this.codgrupo = new BigDecimal(codgrupo);
		this.nomegrupo = nomegrupo;
		this.descrgrupo = descrgrupo;
	}

	public ExecutionGroup(BigDecimal codgrupo, String nomegrupo) {
		this(codgrupo, nomegrupo, null);
	}

	/**
	 * Uses the current maximum group code as this group's code. For example, it is 7 when TSLIPG
	 * holds codes 3 and 7, and 0 when the table is empty.
	 */
	public ExecutionGroup(JdbcWrapper jdbc, String nomegrupo, String descrgrupo) throws Exception {
		this(getLastCodgrupo(jdbc), nomegrupo, descrgrupo);
	}

	public ExecutionGroup(JdbcWrapper jdbc, String nomegrupo) throws Exception {
		this(getLastCodgrupo(jdbc), nomegrupo, null);
	}

	public static BigDecimal getLastCodgrupo(JdbcWrapper jdbc) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		// Oracle and SQL Server name the null-replacing function differently, so NVL or ISNULL is
		// chosen by dialect. That function turns the NULL that MAX returns on an empty table into
		// 0.
		query.appendSql("SELECT " + (PredictionUtils.isOracleDb() ? "NVL" : "ISNULL") + "(MAX(CODGRUPO), 0) FROM TSLIPG");

		ResultSet rSet = query.executeQuery();
		if (rSet.next()) {
			return rSet.getBigDecimal(1);
		}

		return new BigDecimal(0);
	}

	public BigDecimal[] persistData() throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		BigDecimal[] codgrupo = { new BigDecimal(-1) };
		try {
			hnd = JapeSession.open();
			JapeWrapper jape = JapeFactory.dao("PrevisaoVendasGrupo");

			codgrupo[0] = getCodgrupo();
			String nomegrupo = getNomegrupo(),
					descrgrupo = getDescrgrupo();

			DynamicVO exec = null;
			try {
				exec = jape.findOne("CODGRUPO = ?", codgrupo[0]);
			} catch (NullPointerException e) {
				exec = null;
			}

			// Inserts only when no row has this CODGRUPO, and a NullPointerException from the
			// lookup counts as no row. A group that already exists is left unchanged.
			if (exec == null) {
				((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) jape.create().set("CODGRUPO", codgrupo[0]))
						.set("NOMEGRUPO", nomegrupo)).set("DESCRGRUPO", descrgrupo)).save();
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		return codgrupo;
	}

	/**
	 * The key is the single column codgrupo, the same column that persistData checks before
	 * inserting.
	 */
	public final Object[] getPrimaryKey() {
		final int PRIMARY_KEYS = 1;
		Object[] pk = new Object[PRIMARY_KEYS];

		pk[0] = getCodgrupo();

		return pk;
	}

	public final BigDecimal getCodgrupo() {
		return codgrupo;
	}

	public final String getNomegrupo() {
		return nomegrupo;
	}

	public final String getDescrgrupo() {
		return descrgrupo;
	}

}
