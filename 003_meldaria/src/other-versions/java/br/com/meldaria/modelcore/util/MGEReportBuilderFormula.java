/*
 * Evaluates report formula expressions with a BeanShell Interpreter. Each thread has its own
 * interpreter, preloaded with script functions (PRECO, SIMNAO, SALDO, SALDOBCO, SALDOEST, INT)
 * that call back into an instance bound as "functions". resolveFormula rewrites field descriptions
 * to SQL names, substitutes %S, and binds the current row's columns as uppercase variables. It
 * then evaluates the expression and unbinds the variables. Numeric results are returned as
 * BigDecimal.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.report.CustomReportUtils;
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

public class MGEReportBuilderFormula
{
	/**
	 * Interpreter variables are set per evaluation, so each thread needs its own instance.
	 * initialValue injects the script functions once per thread.
	 */
	private static ThreadLocal currentInterpreter = new ThreadLocal() {
		protected synchronized Object initialValue()
		{
			Interpreter interpreter = new Interpreter();
			injectFunctions(interpreter);
			return interpreter;
		}};
	/**
	 * The next get on this thread builds a fresh interpreter and injects the functions again.
	 */
	public static void removeInterpreter()
	{currentInterpreter.remove();}

	/**
	 * Delegates with codLocal 0 and a null controle.
	 */
	public static BigDecimal preco(double nuTab, double codProd, Timestamp datAux) throws Exception
	{return preco(nuTab, codProd, datAux, 0, null);}

	public static BigDecimal preco(double nuTab, double codProd, Timestamp datAux, double codLocal, String controle) throws Exception
	{
		// The table number is first resolved for the date datAux, then the price is looked up with
		// the double arguments converted to BigDecimal.
		return ComercialUtils.obtemPreco3(ComercialUtils.getNumeroUnicoTabela(datAux, BigDecimalUtil.valueOf(nuTab)), BigDecimalUtil.valueOf(codProd), BigDecimalUtil.valueOf(codLocal), datAux, controle);
	}

	public static Object resolveFormula(String expressao, String fieldDefault, JRDataSetMeldaria dataSet) throws Exception
	{
		Object result = null;
		// A blank expression becomes null, which skips evaluation and returns null.
		expressao = StringUtils.getEmptyAsNull(expressao);
		Map dataValues = dataSet.getValuesCurrentRow(); 
		if(expressao != null)
		{
			// With a current report, each cached field description in the expression text is
			// replaced by that field's SQL name in uppercase.
			if(MGEReportBuilder.getMGEReportCurrent() != null)
			{
				Map campos = MGEReportBuilder.getMGEReportCurrent().getCacheCamposRelatorio();
				StringBuffer buf = new StringBuffer(expressao);
				Iterator ite = campos.entrySet().iterator();
				while(ite.hasNext())
				{
					Map.Entry entry = (Map.Entry)ite.next();
					String descricao = (String)entry.getKey();
					MGEReportBuilder.MGECampoRelatorioWrapper campoWrapper = (MGEReportBuilder.MGECampoRelatorioWrapper)entry.getValue();
					if(campoWrapper.getSQLName() != null)
					{StringUtils.replaceString(descricao, campoWrapper.getSQLName().toUpperCase(), buf, true);}
				}
				expressao = buf.toString();
			}

			// The whole expression is uppercased, including any string literals, before %S is
			// replaced by the default field. For example, "%s + 1" with fieldDefault "vlrnota"
			// becomes "VLRNOTA + 1". fieldDefault must be non-null.
			expressao = expressao.toUpperCase().replaceAll("%S", fieldDefault.toUpperCase());
			Interpreter in = (Interpreter)currentInterpreter.get();
			try
			{
				setVariables(in, dataValues);
				// The "return " prefix makes the expression's value the result of eval.
				result = in.eval("return " + expressao);
			}
			catch(Exception e)
			{
				// BeanShell wraps exceptions thrown inside scripts, so a cancellation is
				// recognised by its class name in the text. It is rethrown as a real
				// ServiceCanceledException so the client event raised by saldoEst reaches the
				// caller.
				if(e.toString().contains("br.com.meldaria.ws.ServiceCanceledException")) {throw new ServiceCanceledException();}
				throw e;
			}
			finally
			{
				// Unbinding in finally keeps the next evaluation on this thread from seeing the
				// previous row's values.
				unsetVariables(in, dataValues);
			}
		}
		// Any Number is converted through its string form, so a Double 1.5 becomes BigDecimal 1.5.
		if(result instanceof Number) {result = BigDecimalUtil.valueOf(result.toString());}
        return result;
	}
	
	/**
	 * This is an instance method because scripts reach it through the "functions" object. The
	 * double constructor keeps the exact binary value, so 0.1 becomes
	 * 0.1000000000000000055511151231257827021181583404541015625.
	 */
	public BigDecimal saldo(Double cta, Date date) throws Exception
	{return new BigDecimal(CustomReportUtils.SALDO(cta.intValue(), date).doubleValue());}

	public static BigDecimal saldoBco(Integer conta, Date data) throws Exception
	{return new BigDecimal(CustomReportUtils.SALDOBCO(conta, data).doubleValue());}

	/**
	 * Row values arrive as Double, so BeanShell picks this overload; the account number is
	 * truncated to int.
	 */
	public static BigDecimal saldoBco(Double conta, Date data) throws Exception
	{return new BigDecimal(CustomReportUtils.SALDOBCO(conta.intValue(), data).doubleValue());}

    /**
     *
     * @param codEmp C&oacute;digo da empresa
     * @param codLocal C&oacute;digo do local do estoque
     * @param codProd C&oacute;digo do produto
     * @param atuEst Indicador de atualiza&ccedil;&atilde;o de estoque
     * @param controle Controle do produto
     * @return BigDecimal
     * @throws Exception
     */
	public static BigDecimal saldoEst(Double codEmp, Double codLocal, Double codProd, char atuEst, String controle) throws Exception
	{
		// With no context, or when the client has not registered the stock-date event, dtSaldo
		// stays null. When the event is registered but the date attribute is absent, the event is
		// queued and the service is cancelled.
		ServiceContext ctx = ServiceContext.getCurrent();
		Timestamp dtSaldo = null;
		
		if(ctx != null && ctx.clientEventIsRegistered(CLIENT_EVENT_PEGA_DATA_ESTOQUE))
		{
			Object dtSaldoAttribute = ctx.getAttribute(DATA_SALDO_ESTOQUE);
			
			if(dtSaldoAttribute == null) {
				ctx.addClientEvent(CLIENT_EVENT_PEGA_DATA_ESTOQUE, new Element("event"));
				throw new ServiceCanceledException();
			} else {
				dtSaldo = TimeUtils.buildTimestamp(String.valueOf(dtSaldoAttribute));
			}
		}
		
		// All codes are truncated to int, and atuEst is passed as a one-character string.
		return new BigDecimal(CustomReportUtils.SALDOEST(codEmp.intValue(), codLocal.intValue(), codProd.intValue(), String.valueOf(atuEst), controle, null, dtSaldo).doubleValue());
	}
	
	public double getAsDouble(double v) throws Exception
	{return v;}

	/**
	 * A null Number yields 0.
	 */
	public double getAsDouble(Number v) throws Exception
	{
		double result = 0;
		if(v != null)
			result = v.doubleValue();
		return result;
	}

	/**
	 * Calls the stored procedure STP_OBTEM_PRECO2 with output parameter 4. A null output becomes
	 * zero, and the JDBC session is closed in finally.
	 */
	public static BigDecimal obtemPreco(double nuTab, double codProd, Timestamp data) throws Exception
	{
		JdbcWrapper jdbcWrapper = null;
		try
		{
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			Connection conn = jdbcWrapper.getConnection();
			
			CallableStatement cstmt = conn.prepareCall("{call STP_OBTEM_PRECO2(?,?,?,?)}");
			cstmt.setDouble(1, nuTab);
			cstmt.setDouble(2, codProd);
			cstmt.setTimestamp(3, data);
			cstmt.registerOutParameter(4, Types.DOUBLE);
			cstmt.execute();
			return BigDecimalUtil.getValueOrZero(cstmt.getBigDecimal(4));
		}
		finally
		{
			if(jdbcWrapper != null)
				jdbcWrapper.closeSession();
		}
	}

	private static void setVariables(Interpreter in, Map map) throws Exception
	{
		// DATE is bound to today's date with the time cleared to midnight.
		Timestamp data = new Timestamp(TimeUtils.clearTime(System.currentTimeMillis()));
		in.set("DATE", data);
		in.set("functions", new MGEReportBuilderFormula());
		Iterator ite = map.entrySet().iterator();
		while(ite.hasNext())
		{
			Map.Entry entry = (Map.Entry)ite.next();
			JRDataSetMeldaria.ColumnReportMetadata metadata = (JRDataSetMeldaria.ColumnReportMetadata)entry.getValue();
			Object value = metadata.getValue();
			// BigDecimal column values are handed to scripts as Double; other types are bound
			// unchanged. Names are uppercased to match the uppercased expression.
			if(value != null && (value instanceof BigDecimal))
				value = new Double(((BigDecimal)value).doubleValue());
			in.set(((String)entry.getKey()).toUpperCase(), value);
		}
	}

	private static void unsetVariables(Interpreter in, Map map) throws Exception
	{
		in.unset("DATE");
		in.unset("functions");
		Iterator ite = map.entrySet().iterator();
		while(ite.hasNext())
		{
			Map.Entry entry = (Map.Entry)ite.next();
			in.unset(((String)entry.getKey()).toUpperCase());
		}
	}

	/**
	 * Truncates toward zero, so INT(-2.7) is -2.
	 */
	public static int INT(double value)
	{return (int)value;}

	/**
	 * PRECO is defined twice, once with 3 and once with 5 parameters. A script parse failure
	 * becomes an IllegalStateException, which surfaces from the ThreadLocal's initialValue.
	 */
	private static void injectFunctions(Interpreter interpreter)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("java.math.BigDecimal PRECO(nuTab,codProd,datAux){functions.preco(functions.getAsDouble(nuTab),functions.getAsDouble(codProd),datAux); }\n");
		buf.append("java.math.BigDecimal PRECO(nuTab,codProd,datAux,codLocal,controle){functions.preco(functions.getAsDouble(nuTab),functions.getAsDouble(codProd),datAux,functions.getAsDouble(codLocal),controle);}\n");
		buf.append("java.lang.String SIMNAO(value){br.com.meldaria.modelcore.report.CustomReportUtils.SIMNAO(value);}\n");
		buf.append("java.math.BigDecimal SALDO(cta, value){functions.saldo(cta, value);}\n");
		buf.append("java.math.BigDecimal SALDOBCO(cta, value){functions.saldoBco(cta, value);}\n");
		buf.append("java.math.BigDecimal SALDOEST(codEmp, codLocal, codProd, atuEst, controle){functions.saldoEst(codEmp, codLocal, codProd, atuEst, controle);}\n");
		buf.append("int INT(value){functions.INT(functions.getAsDouble(value));}\n");
		try
		{interpreter.eval(buf.toString());}		
		catch(Exception e)
		{
			IllegalStateException error = new IllegalStateException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}
	
	
	/**
	 * The client event name SALDOEST raises, and the context attribute from which it reads the
	 * stock date.
	 */
	public static final String CLIENT_EVENT_PEGA_DATA_ESTOQUE = "br.com.meldaria.modelcor.util.MGEReportBuilderFormula.pegadataestoque";
	public static final String DATA_SALDO_ESTOQUE = "dataSaldoEstoque";
	
}
