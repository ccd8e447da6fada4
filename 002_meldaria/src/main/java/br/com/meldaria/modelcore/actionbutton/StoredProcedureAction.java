/*
 * Runs a named stored procedure as an action, passing each parameter cell of each row as a typed
 * input, then the user id, the caller's execution id and the selected-row count. The procedure's
 * single output message becomes the action's result, or null when it is empty.
 */
package br.com.meldaria.modelcore.actionbutton;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.ProcedureCaller;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Map;

public class StoredProcedureAction extends AbstractAction implements ActitonExecutor {
	private String procName;
	private JdbcWrapper jdbc;

	public StoredProcedureAction(String name, JdbcWrapper jdbc) {
		procName = name;
		this.jdbc = jdbc;
	}

	@Override
	public String execute() throws Exception {
		jdbc.openSession();
		ProcedureCaller caller = new ProcedureCaller(procName);
		for (Integer i : params.keySet()) {
		    Map<String, Object> row = params.get(i);
			for (String name : row.keySet()) {
				Object value = row.get(name);
				String type = null;
				// Integers and longs become BigDecimal with code I, doubles become BigDecimal with
				// F, and timestamps keep their value with D; anything else, including null, goes
				// unchanged as S.
				if (value instanceof Integer) {
					type = "I";
					value = new BigDecimal((Integer) value);
				} else if (value instanceof Long) {
					type = "I";
					value = BigDecimal.valueOf((Long) value);
				} else if (value instanceof Double) {
					type = "F";
					value = BigDecimal.valueOf((Double) value); 
				} else if (value instanceof Timestamp) {
					type = "D";
				} else {
					type = "S";
				}
				caller.addDBInputParameter(jdbc.getConnection(), type, i, name, value);
			}
		}
		caller.addInputParameter(userId);
		caller.addInputParameter(caller.getExecucutionId());
		caller.addInputParameter(new BigDecimal(this.selectedRowsSize));
		caller.addOutputParameter(12, "SUCESSMESSAGE");
		caller.execute(jdbc.getConnection());

		return StringUtils.getEmptyAsNull(caller.resultAsString("SUCESSMESSAGE"));
	}
}
