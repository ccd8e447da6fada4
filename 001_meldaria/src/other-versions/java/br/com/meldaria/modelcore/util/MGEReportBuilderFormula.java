/*
 * Evaluates report formula expressions with BeanShell. Each thread gets its own Interpreter,
 * preloaded with uppercase script functions that call this class through a variable named
 * "functions". resolveFormula rewrites the expression, binds the current row's columns, DATE and
 * "functions", evaluates it, and then unbinds them. The injected functions work only while that
 * binding exists. Numeric results come back as BigDecimal. The stock balance helper can cancel the
 * running service to ask the client for a date, and resolveFormula passes that cancellation on.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.report.CustomReportUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import bsh.Interpreter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class MGEReportBuilderFormula {
	/**
	 * A per-thread interpreter keeps one evaluation's bound variables from being seen by another
	 * thread. The functions are injected once, on the first get() on each thread.
	 */
	static private ThreadLocal currentInterpreter = new ThreadLocal() {
		protected synchronized Object initialValue() {
			Interpreter interpreter = new Interpreter();
			injectFunctions(interpreter);
			return interpreter;
		}
	};

	/**
	 * Client event and context attribute used by saldoEst to get a stock date from the client.
	 */
	static final public String CLIENT_EVENT_PEGA_DATA_ESTOQUE = "br.com.meldaria.modelcor.util.MGEReportBuilderFormula.pegadataestoque";

	static final public String DATA_SALDO_ESTOQUE = "dataSaldoEstoque";

	/**
	 * After remove, the next get() on this thread builds a fresh interpreter and injects the
	 * functions again.
	 */
	static public void removeInterpreter() {
		currentInterpreter.remove();
	}

	public static BigDecimal preco(double nuTab, double codProd, Timestamp datAux)
			throws Exception {
		return preco(nuTab, codProd, datAux, 0, null);
	}

	public static BigDecimal preco(double nuTab, double codProd,
			Timestamp datAux, double codLocal, String controle) throws Exception {
		// Finds the unique table number valid at datAux for nuTab and then asks obtemPreco3 for
		// the price. The doubles are turned into BigDecimal through BigDecimalUtil.valueOf.
		return ComercialUtils.obtemPreco3(ComercialUtils
				.getNumeroUnicoTabela(datAux, BigDecimalUtil.valueOf(nuTab)),
				BigDecimalUtil.valueOf(codProd), BigDecimalUtil
						.valueOf(codLocal), datAux, controle);
	}

	public static Object resolveFormula(String expressao,
			String fieldDefault, JRDataSetMeldaria dataSet) throws Exception {

		Object result = null;
		// An empty or null expression skips evaluation and returns null.
		expressao = StringUtils.getEmptyAsNull(expressao);
		Map dataValues = dataSet.getValuesCurrentRow();
		if (expressao != null) {
			if (MGEReportBuilder.getMGEReportCurrent() != null) {
				Map campos = MGEReportBuilder.getMGEReportCurrent()
						.getCacheCamposRelatorio();
				StringBuffer buf = new StringBuffer(expressao);
				// Each cached field that has an SQL name has its description and its uppercased
				// SQL name passed to replaceString on the buffer.
				for (Iterator ite = campos.entrySet().iterator(); ite.hasNext();) {
					Map.Entry entry = (Map.Entry) ite.next();
					String descricao = (String) entry.getKey();
					MGEReportBuilder.MGECampoRelatorioWrapper campoWrapper = (MGEReportBuilder.MGECampoRelatorioWrapper) entry
							.getValue();
					if (campoWrapper.getSQLName() != null) {
						StringUtils.replaceString(descricao, campoWrapper
								.getSQLName().toUpperCase(), buf, true);
					}
				}
				expressao = buf.toString();
			}
			// Everything is uppercased, string literals included, to match the uppercased variable
			// and function names. For example, "%s * 2" with fieldDefault "qtd" becomes "QTD * 2".
			expressao = expressao.toUpperCase().replaceAll("%S",
					fieldDefault.toUpperCase());
			Interpreter in = (Interpreter) currentInterpreter.get();
			try {

				setVariables(in, dataValues);
				// The "return " prefix makes a bare expression yield its value from eval.
				result = in.eval("return " + expressao);
			} catch (Exception e) {
				// A cancellation thrown inside a script call arrives wrapped by BeanShell, so it
				// is recognised by its class name in the text and thrown again as a plain
				// ServiceCanceledException.
				if (e.toString().contains(ServiceCanceledException.class.getName())) {
					throw new ServiceCanceledException();
				}
				throw e;
			} finally {
				// Unbinding in finally keeps one row's values from showing up in the next
				// evaluation on this thread's interpreter.
				unsetVariables(in, dataValues);
			}
		}
		// Any Number, such as a Double from a bound column or an int from INT, is rebuilt from its
		// string form. For example, Double 2.5 becomes "2.5" and then BigDecimal 2.5.
		if (result instanceof Number) {
			result = BigDecimalUtil.valueOf(result.toString());
		}
		return result;
	}

	public BigDecimal saldo(Double cta, Date date) throws Exception {
		// This is an instance method because the injected SALDO calls it on the bound "functions"
		// object. cta is truncated to int.
		return new BigDecimal(CustomReportUtils.SALDO(
				Integer.valueOf(cta.intValue()), date).doubleValue());
	}

	
	public static BigDecimal saldoBco(Integer conta, Date data) throws Exception {
		return new BigDecimal(CustomReportUtils.SALDOBCO(conta, data)
				.doubleValue());
	}

	/**
	 * This overload matches formula values, because setVariables binds BigDecimal columns as
	 * Double.
	 */
	public static BigDecimal saldoBco(Double conta, Date data) throws Exception {
		return new BigDecimal(CustomReportUtils.SALDOBCO(
				Integer.valueOf(conta.intValue()), data).doubleValue());
	}

	public static BigDecimal saldoEst(Double codEmp, Double codLocal,
			Double codProd, char atuEst, String controle) throws Exception {

		ServiceContext ctx = ServiceContext.getCurrent();
		Timestamp dtSaldo = null;
		// The handshake runs only when a context exists and the client registered the event.
		// Otherwise dtSaldo stays null.
		if (ctx != null
				&& ctx
						.clientEventIsRegistered(CLIENT_EVENT_PEGA_DATA_ESTOQUE)) {
			Object dtSaldoAttribute = ctx.getAttribute(DATA_SALDO_ESTOQUE);
			if (dtSaldoAttribute == null) {
				// With no date yet, the event is queued for the client and the service is
				// cancelled, so the client can supply the date attribute and run again.
				ctx.addClientEvent(CLIENT_EVENT_PEGA_DATA_ESTOQUE, new Element(
						"event"));
				throw new ServiceCanceledException();
			} else {
				dtSaldo = TimeUtils.buildTimestamp(String
						.valueOf(dtSaldoAttribute));
			}
		}
		return new BigDecimal(CustomReportUtils.SALDOEST(
				Integer.valueOf(codEmp.intValue()),
				Integer.valueOf(codLocal.intValue()),
				Integer.valueOf(codProd.intValue()), String.valueOf(atuEst),
				controle, null, dtSaldo).doubleValue());
	}

	public double getAsDouble(double v) throws Exception {
		return v;
	}

	/**
	 * A null Number counts as 0, so formula functions accept null column values.
	 */
	public double getAsDouble(Number v) throws Exception {
		double result = 0;
		if (v != null) {
			result = v.doubleValue();
		}
		return result;
	}

	public static BigDecimal obtemPreco(double nuTab, double codProd, Timestamp data)
		throws Exception {
		JdbcWrapper jdbcWrapper = null;
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			Connection conn = jdbcWrapper.getConnection();
			// Parameters 1 to 3 are inputs, and parameter 4 is the price output. A null output
			// becomes zero.
			CallableStatement cstmt = conn.prepareCall("{call STP_OBTEM_PRECO2(?,?,?,?)}");
			cstmt.setDouble(1, nuTab);
			cstmt.setDouble(2, codProd);
			cstmt.setTimestamp(3, data);
			cstmt.registerOutParameter(4, Types.DOUBLE);
			cstmt.execute();
			return BigDecimalUtil.getValueOrZero(cstmt.getBigDecimal(4));
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	private static void setVariables(Interpreter in, Map map) throws Exception {
		// DATE is today with the time cleared.
		Timestamp data = new Timestamp(TimeUtils.clearTime(System
				.currentTimeMillis()));
		in.set("DATE", data);
		in.set("functions", new MGEReportBuilderFormula());
		for (Iterator ite = map.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry) ite.next();
			JRDataSetMeldaria.ColumnReportMetadata metadata = (JRDataSetMeldaria.ColumnReportMetadata) entry
					.getValue();
			Object value = metadata.getValue();
			// BigDecimal columns are bound as Double so formula arithmetic works on primitive
			// values. resolveFormula converts a numeric result back.
			if ((value != null) && (value instanceof BigDecimal)) {
				value = new Double(((BigDecimal) value).doubleValue());
			}
			in.set(((String) entry.getKey()).toUpperCase(), value);
		}
	}

	private static void unsetVariables(Interpreter in, Map map) throws Exception {
		in.unset("DATE");
		in.unset("functions");
		for (Iterator ite = map.entrySet().iterator(); ite.hasNext();) {
			Map.Entry entry = (Map.Entry) ite.next();
			in.unset(((String) entry.getKey()).toUpperCase());
		}
	}

	/**
	 * The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
	 */
	public static int INT(double value) {
		return (int) value;
	}

	/**
	 * Any error while injecting is registered as CORE_E02855 and thrown from initialValue, that
	 * is, from the first get() on the thread.
	 */
	private static void injectFunctions(Interpreter interpreter) {
		StringBuffer buf = new StringBuffer();
		buf.append("java.math.BigDecimal PRECO(nuTab,codProd,datAux)"
				+ "{functions.preco(functions.getAsDouble(nuTab),functions.getAsDouble(codProd),datAux); }\n");
		buf.append("java.math.BigDecimal PRECO(nuTab,codProd,datAux,codLocal,controle)"
				+ "{functions.preco(functions.getAsDouble(nuTab),functions.getAsDouble(codProd),datAux,functions.getAsDouble(codLocal),controle);}\n");
		buf.append("java.lang.String SIMNAO(value)"
				+ "{br.com.meldaria.modelcore.report.CustomReportUtils.SIMNAO(value);}\n");
		buf.append("java.math.BigDecimal SALDO(cta, value)"
				+ "{functions.saldo(cta, value);}\n");
		buf.append("java.math.BigDecimal SALDOBCO(cta, value)"
				+ "{functions.saldoBco(cta, value);}\n");
		buf.append("java.math.BigDecimal SALDOEST(codEmp, codLocal, codProd, atuEst, controle)"
				+ "{functions.saldoEst(codEmp, codLocal, codProd, atuEst, controle);}\n");
		// INT passes through getAsDouble, so primitives and Number objects are both accepted, and
		// a null becomes 0.
		buf.append("int INT(value){functions.INT(functions.getAsDouble(value));}\n");
		try {
			interpreter.eval(buf.toString());
		} catch (Exception e) {
			IllegalStateException error = (IllegalStateException) SKError
					.registry(TSLevel.ERROR, "CORE_E02855",
							new IllegalStateException(e.getMessage()));
			error.initCause(e);
			throw error;
		}
	}
}
