/*
 * Holds a filter expression with its parameter values read from an XML element, and compiles them
 * against the DAO of a named entity, passing along any table aliases registered first.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;

import com.meldaria.util.XMLUtils;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public final class PersonalFilter
{
	public final String expression;
	public final Object[] params;
	private final Map<String, String> aliases;
	
	/**
	 * Returns null for a null element. The expression comes from the expression child, and the
	 * values come from the parameters child, in their document order.
	 */
	public static PersonalFilter buildFromXml(Element filterXml) throws Exception
	{
		if (filterXml == null)
		{
			return null;
		}
		String exp = XMLUtils.getContentChildAsString(filterXml, "expression");
		Object[] params = ParameterUtils.processParameters(filterXml.getChild("parameters")).toArray();
		PersonalFilter personalFilter = new PersonalFilter(exp, params);
		return personalFilter;
	}
	
	private PersonalFilter(String expression, Object[] params)
	{
		this.expression = expression;
		this.params = params;
		this.aliases = new HashMap<String, String>();
	}
	
	/**
	 * Gets the DAO through the facade from EntityFacadeFactory and passes the aliases collected so
	 * far, so setAlias must be called before compiling for an alias to take effect.
	 */
	public EntityDAO.CompiledCriteria compile(String entityName)
			throws Exception
	{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO entityDao = dwfFacade.getDAOInstance(entityName);
		EntityDAO.CompiledCriteria criteria = entityDao.buildCompiledCriteria(expression, aliases, params);
		return criteria;
	}
	
	/**
	 * A later call with the same entity name replaces the earlier table name.
	 */
	public void setAlias(String entityName, String tableName)
	{
		aliases.put(entityName, tableName);
	}
	
	public String getExpression()
	{
		return expression;
	}
	
	public Object[] getParams()
	{
		return params;
	}
}
