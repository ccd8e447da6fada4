/*
 * Holds one execution's sales and margin figures keyed by codexec, built either from JSON or from
 * stored rows, and writes them to the PrevisaoVendasDados entity. getExecutions loads every stored
 * row, so the inherited persistData(Collection) can skip codes that are already in the database.
 */
package br.com.meldaria.modelcore.labs.previsao.execution;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.modelcore.MGEModelException;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ExecutionData extends AbstractExecution {

	private final BigDecimal vendas, margem;

	/**
	 * Expects the keys CODEXEC, VENDAS and MARGEM. If a key is missing, json.get returns null and
	 * the getter call on it throws.
	 */
	public ExecutionData(JsonObject json) {
		super(json.get("CODEXEC").getAsBigDecimal());

		vendas = json.get("VENDAS").getAsBigDecimal();
		margem = json.get("MARGEM").getAsBigDecimal();
	}

	public ExecutionData(BigDecimal codexec, BigDecimal vendas, BigDecimal margem) {
		super(codexec);
		this.vendas = vendas;
		this.margem = margem;
	}

	@Override
	public BigDecimal[] persistData(boolean bypass) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		// Holds -1 until the key is read, then is returned as a one-element array to match the
		// inherited signature.
		BigDecimal[] codexec = { new BigDecimal(-1) };
		try {
			hnd = JapeSession.open();
			JapeWrapper jape = JapeFactory.dao("PrevisaoVendasDados");

			codexec[0] = getCodexec();
			BigDecimal vendas = getVendas();
			BigDecimal margem = getMargem();

			DynamicVO exec = null;
			try {
				// A NullPointerException from the lookup is handled like an absent row, so the
				// insert still runs.
				exec = jape.findOne("CODEXEC = ?", codexec[0]);
			} catch (NullPointerException e) {
				exec = null;
			}

			// Inserts when no row has this CODEXEC. Setting bypass forces the insert even when a
			// row already exists.
			if (exec == null || bypass) {
				((FluidCreateVO) ((FluidCreateVO) ((FluidCreateVO) jape.create().set("CODEXEC", codexec[0]))
						.set("VENDAS", vendas))
								.set("MARGEM", margem))
										.save();
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Closes the session opened above on every path, including the path that reaches
			// throwMe.
			JapeSession.close(hnd);
		}
		return codexec;
	}

	@Override
	public final Object[] getPrimaryKey() {
		final int PRIMARY_KEYS = 1;
		Object[] pk = new Object[PRIMARY_KEYS];

		pk[0] = getCodexec();

		return pk;
	}

	public static ArrayList<AbstractExecution> getExecutions(JdbcWrapper jdbc) throws Exception {

		// Loads every row with an empty condition and rebuilds one ExecutionData per row. It reads
		// the same three columns that persistData writes.
		JapeWrapper agendamentoDAO = JapeFactory.dao("PrevisaoVendasDados");
		ArrayList<DynamicVO> dynamicVOs = (ArrayList<DynamicVO>) agendamentoDAO.find("");
		ArrayList<AbstractExecution> executions = new ArrayList<>();

		for (DynamicVO vo : dynamicVOs) {
			BigDecimal codexec = vo.asBigDecimal("CODEXEC"),
					vendas = vo.asBigDecimal("VENDAS"),
					margem = vo.asBigDecimal("MARGEM");

			executions.add(new ExecutionData(codexec, vendas, margem));
		}

		return executions;
	}

	public final BigDecimal getVendas() {
		return vendas;
	}

	public final BigDecimal getMargem() {
		return margem;
	}

}
