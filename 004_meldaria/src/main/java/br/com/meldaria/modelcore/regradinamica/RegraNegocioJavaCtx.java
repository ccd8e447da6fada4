/*
 * Supplies the ContextoAcaoProgramada hooks for Java business rules: the interface to search for,
 * the script languages offered, a procedure stub built from a SQL resource, and the procedure name
 * stored on the rule record.
 */
package br.com.meldaria.modelcore.regradinamica;

import br.com.meldaria.extensions.regrasnegocio.RegraNegocioJava;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.acaoprogramada.ContextoAcaoProgramada;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class RegraNegocioJavaCtx implements ContextoAcaoProgramada
{
	
	@Override
	public Class<?> getInterfaceToSearch()
	{
		return RegraNegocioJava.class;
	}

	
	@Override
	public Map<String, String> getLinguagensToScript()
	{
		// Each call returns a new map that holds only javascript mapped to JavaScript.
		Map<String, String> map = new HashMap<>();
		map.put("javascript", "JavaScript");
		return map;
	}

	
	@Override
	public String getProcedureStub(EntityFacade dwf, String procName, Element actElem) throws Exception
	{
		JdbcWrapper jdbc = null;
	
		try
		{
			jdbc = dwf.getJdbcWrapper();
			// Dialect code 0 selects RNGSTUBORCL.sql and any other code selects RNGSTUBMSSQL.sql,
			// both loaded relative to ContextoRegraNota; the ${NOMEPROC} placeholder then takes
			// procName.
			StringBuffer sb = NativeSql.getStringBufferSQLFromResource(ContextoRegraNota.class, (jdbc.getDialect() == 0) ? "RNGSTUBORCL.sql" : "RNGSTUBMSSQL.sql");
			StringUtils.replaceString("${NOMEPROC}", procName, sb);
			
			return sb.toString();
		}
		finally
		{
			// The wrapper's session is closed even when loading the resource fails.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	
	@Override
	public String getProcName(Element actElem, EntityFacade dwf) throws Exception
	{
		// NURNG is the primary key of a RegraNegocio record, whose EXPRESSAO is returned trimmed,
		// so " MYPROC " becomes "MYPROC".
		BigDecimal nuRng = XMLUtils.getAttributeAsBigDecimal(actElem, "NURNG");
		DynamicVO regraVO = (DynamicVO) dwf.findEntityByPrimaryKeyAsVO("RegraNegocio", new Object[] { nuRng });
		return StringUtils.trim(regraVO.asString("EXPRESSAO"));
	}

}
