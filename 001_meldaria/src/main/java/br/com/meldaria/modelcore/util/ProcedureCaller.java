package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.DataSourceDescriptor;
import br.com.meldaria.jape.dao.EntityDAO;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Esta classe permite a execução de SPs de forma semelhante a passagens de 
 * parâmetros de SQLs normais, ou seja, não é necessário manipular o objeto 
 * {@link java.sql.CallableStatement}, pois ele é feito internamente com base 
 * na lista passada para esta classe.<p/>
 * 
 * Exemplo de uso:<p/>
 * 
 * <pre>
 * 	JapeSession.SessionHandle hnd = null;
 * 	try
 * 	{
 * 		hnd = JapeSession.open();
 * 		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
 * 		Connection conn = dwfFacade.getJdbcWrapper().getConnection();
 * 		<b>ProcedureCaller caller = new ProcedureCaller("SP_PROC")</b>;
 * 		caller.addDBInputParameter(conn, ProcedureCaller.DB_PARAM_TEXT, "PARAM1_STR", "ABC");
 * 		caller.addInputParameter(new BigDecimal(25));
 * 		caller.addInputParameter(null);
 * 		<b>caller.addOutputParameter(java.sql.Types.VARCHAR, "PARAM_STR");		
 * 		caller.addOutputParameter(java.sql.Types.INTEGER, "PARAM_INT");		
 * 		caller.addOutputParameter(java.sql.Types.DECIMAL, "PARAM_DEC");</b>
 * 		<b>caller.execute(conn);</b> // -- A SP já foi executada
 * 		<i>// Obtém os parâmetros de saída retornados pela SP:</i>
 * 		String paramStr = <b>caller.resultAsString("PARAM_STR")</b>;
 * 		BigDecimal paramInt = <b>caller.resultAsBigDecimal("PARAM_INT")</b>;
 * 		BigDecimal paramDec = <b>caller.resultAsBigDecimal("PARAM_DEC")</b>; 
 * 		// -- <i>faz o que precisar...</i>
 * 	}
 * 	finally
 * 	{
 * 		JapeSession.close(hnd);
 * 	}
 * </pre> 
 */
public class ProcedureCaller
{
	private String name;
	/**
	 * Unique per instance. It is written as IDSESSAO on every EXECPARAMS row, so the procedure and
	 * the final delete see only this call's parameters.
	 */
	private String execucutionId;
	/**
	 * Holds one "?" per added parameter, comma-separated, in add order. Three parameters give "?,
	 * ?, ?".
	 */
	private StringBuffer placeHolders;
	private Collection<ProcedureParam> params;
	private Map<String, Object> returns;
	
	private int timeout;
	
	public static final String DB_PARAM_TEXT = "S";
	public static final String DB_PARAM_NUMINT = "I";
	public static final String DB_PARAM_NUMDEC = "F";
	public static final String DB_PARAM_DATE = "D";
	
	public ProcedureCaller(String name)
	{
		this.name = name;
		this.execucutionId = UIDGenerator.getNextID();
		this.placeHolders = new StringBuffer();
		this.params = new ArrayList<ProcedureParam>();
		this.returns = new HashMap<String, Object>();
	}
	
	/**
	 * Positions are 1-based and follow the order of add calls across inputs and outputs, so that
	 * order must match the procedure signature. Results are looked up by name, and a repeated name
	 * keeps only the last value.
	 */
	public void addOutputParameter(int type, String name)
	{
		this.addParam(new ProcedureParam(this.params.size() + 1, true, null, type, name));
	}
	
	/**
	 * A positive value sets the statement timeout in seconds. A negative value sets 0, which means
	 * no limit in JDBC. Zero leaves the driver default.
	 */
	public void setTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	/** 
	 * Atenção: uma procedure que recebe parâmetro em modo DB, ou seja, que 
	 * utiliza a tabela EXECPARAMS deve sempre ser: <br>
	 * - chamada com o método addDBInputParameter e; <br>
	 * - ter uma variável em EXECPARAMS para cada fetchInto dentro do CURSOR; <br>
	 * - ser a primera SP a receber parâmetros naquela sessão(conexão); <br>
	 * - setar o sequencialPrimários na tabela temporária com o valor passado aqui;<br>
	 * <br>
	 * Exceção: a classe ProcedureCaller detecta que um parâmetro foi passado 
	 * como string, porém apenas com números, e seu tamanho corresponde a um
	 * valor que pode ser convertido para INTEGER, então este valor é inserido
	 * simultânemente no tipo numérico inteiro e também como texto.
	 */
	public void addDBInputParameter(Connection connection, String type, String name, Object value) throws Exception {
		addDBInputParameter(connection, type, 0, name, value);
	}

	/**
	 * The row is inserted at once and never goes into the placeholder list. It is keyed by this
	 * caller's id and the given row number, which is 0 from the shorter overload.
	 */
	public void addDBInputParameter(Connection connection, String type, int row, String name, Object value) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		// Dialect 0 is treated as Oracle. It only decides the numeric ceiling used for digit-only
		// text below.
		boolean isOracle = dwfFacade.getJdbcWrapper().getDialect() == 0;
		
		PreparedStatement pstm = connection.prepareStatement(
			"INSERT INTO EXECPARAMS(IDSESSAO, SEQUENCIA, NOME, TIPO, NUMINT, NUMDEC, TEXTO, DTA) VALUES(?, ?, ?, ?, ?, ?, ?, ?)"
		);
		pstm.setString(1, execucutionId);
		pstm.setBigDecimal(2, new BigDecimal(row));
		pstm.setString(3, name);
		pstm.setString(4, type);
		// Every value column starts as null, so only the column for the given type is filled.
		pstm.setNull(5, java.sql.Types.NUMERIC);
		pstm.setNull(6, java.sql.Types.NUMERIC);
		pstm.setNull(7, java.sql.Types.VARCHAR);
		pstm.setNull(8, java.sql.Types.TIMESTAMP);
		if (DB_PARAM_NUMINT.equals(type))
		{											
			pstm.setBigDecimal(5, (BigDecimal) value);
		}
		else if (DB_PARAM_NUMDEC.equals(type))
		{			
			pstm.setBigDecimal(6, (BigDecimal) value);
		}
		else if (DB_PARAM_TEXT.equals(type))
		{
			pstm.setString(7, (String)value);

			if(value != null) {
				final boolean isFullNumber = valueIsFullNumber((String)value);
				// Digit-only text also fills NUMINT and NUMDEC when small enough: up to 2147483647
				// on dialect 0, otherwise up to 32767. "40000" gets both numeric columns on
				// dialect 0 but stays text-only elsewhere. More than 19 digits fails
				// Long.parseLong and stays text-only.
				if(isFullNumber) {
					try {
						final long longValue = Long.parseLong((String)value);
						if(isOracle) {
							if(longValue <= Integer.MAX_VALUE) {
								BigDecimal numericValue = StringUtils.convertToBigDecimal((String)value);
								pstm.setBigDecimal(5, numericValue);
								pstm.setBigDecimal(6, numericValue);
							}
						} else {
							if(longValue <= Short.MAX_VALUE) {
								BigDecimal numericValue = StringUtils.convertToBigDecimal((String)value);
								pstm.setBigDecimal(5, numericValue);
								pstm.setBigDecimal(6, numericValue);
							}
						}
					} catch(NumberFormatException ignored) {}
				}
			}
		}
		else if (DB_PARAM_DATE.equals(type))
		{			
			pstm.setTimestamp(8, (Timestamp) value);
		}
		pstm.executeUpdate();
	}
	
	/**
	 * Verifica se o valor passado contém apenas 0-9.
	 * 
	 * @param value o valor do parâmetro.
	 * @return <code>true</code> - se o valor é considerado numérico.  
	 */
	private boolean valueIsFullNumber(String value) {
		// True only when every character is an ASCII digit, so signs, spaces and decimal points
		// fail.
		return value.matches("[0-9]{" + value.length() + "}");
	}

	public void addInputParameter(Object value)
	{
		this.addParam(new ProcedureParam(this.params.size() + 1, false, value, 0, null));
	}
	
	public Object result(String param)
	{
		return this.returns.get(param);
	}
	
	public String resultAsString(String param)
	{
		return (String) this.result(param);
	}
	
	public BigDecimal resultAsBigDecimal(String param)
	{
		return (BigDecimal) this.result(param);
	}

    public Timestamp resultAsTimestamp(String param) {
        return (Timestamp) this.result(param);
    }
	
	private void addParam(ProcedureParam param)
	{
		this.params.add(param);
		if (this.placeHolders.length() > 0)
		{
			this.placeHolders.append(", ");
		}
		this.placeHolders.append("?");
	}
	
	public void execute(Connection connection) throws Exception
	{
		CallableStatement cstmt = null;
		PreparedStatement pstm = null;
		try
		{
			EntityDAO dao = EntityFacadeFactory.getDWFFacade().getDAOInstance("Usuario");
			DataSourceDescriptor dsDescriptor = dao.getDataSourceDescriptor();
			boolean isSQLServer = dsDescriptor.getDialect() == 1;
			// Example: "{call SP_PROC(?, ?)}". On dialect 1 the name is qualified with the
			// database user name, as in "{call USER.SP_PROC(?, ?)}".
			String sql = String.format("{call %s(%s)}", this.name, this.placeHolders.toString());
			if (isSQLServer)
			{
				sql = String.format("{call %s.%s(%s)}", dsDescriptor.getDatabaseUserName(), this.name, this.placeHolders.toString());
			}
			cstmt = connection.prepareCall(sql);
			if (this.timeout > 0)
			{
				cstmt.setQueryTimeout(this.timeout);
			}
			else if (this.timeout < 0)
			{
				cstmt.setQueryTimeout(0);
			}
			for (ProcedureParam param : this.params)
			{
				if (param.output)
				{
					cstmt.registerOutParameter(param.index, param.type);
				}
				else
				{
					if (param.value == null)
					{
						cstmt.setObject(param.index, param.value);
					}
					else if (param.value.getClass() == BigDecimal.class)
					{
						cstmt.setBigDecimal(param.index, (BigDecimal) param.value);
					}
					else if (param.value.getClass() == String.class)
					{
						cstmt.setString(param.index, (String) param.value);
					}
					else if (param.value.getClass() == Timestamp.class)
					{
						cstmt.setTimestamp(param.index, (Timestamp) param.value);
					}
					else
					{
						cstmt.setObject(param.index, param.value);
					}
				}
			}
			cstmt.execute();
			// Outputs can only be read after execute. They are copied by name so the result
			// methods still work after the statement is closed.
			for (ProcedureParam param : this.params)
			{
				if (param.output)
				{
					this.returns.put(param.name, param.getValue(cstmt));
				}
			}

			// Limpa os parametros DB usados pela SP
			pstm = connection.prepareStatement("DELETE EXECPARAMS WHERE IDSESSAO = ?");
			// This runs only when the call succeeded. If execute throws, the EXECPARAMS rows for
			// this id stay in the table.
			pstm.setString(1, this.execucutionId);
			pstm.executeUpdate();
		}
		finally
		{			
			JdbcUtils.closeStatement(cstmt);
			JdbcUtils.closeStatement(pstm);
		}
	}
	
	private class ProcedureParam
	{
		int index;
		int type;
		boolean output;
		Object value;
		String name;
		
		ProcedureParam(int index, boolean output, Object value, int type, String name)
		{
			this.index = index;
			this.type = type;
			this.output = output;
			this.value = value;
			this.name = name;
		}
		
		/**
		 * Every numeric JDBC type, INTEGER included, comes back as BigDecimal and every date or
		 * time type as Timestamp, matching the resultAs casts. Any other type goes through
		 * getObject.
		 */
		Object getValue(CallableStatement cstmt) throws Exception
		{
			switch (this.type)
			{
				case Types.CHAR:
				case Types.VARCHAR:
					return cstmt.getString(this.index);
					
				case Types.NUMERIC:
				case Types.INTEGER:
				case Types.DECIMAL:
				case Types.DOUBLE:
				case Types.FLOAT:
					return cstmt.getBigDecimal(this.index);

				case Types.DATE:
				case Types.TIME:
				case Types.TIMESTAMP:
					return cstmt.getTimestamp(this.index);
			}
			return cstmt.getObject(this.index);
		}
	}

	public String getExecucutionId() {
		return execucutionId;
	}
}
