/*
 * Runs user-configured callbacks for a named endpoint. The parameter "call_back.<endpoint>" lists
 * entries of the form module@class separated by ';'. Each class is loaded from its module through
 * CustomModuleLoader, instantiated, and called in list order with the same data map. fire returns
 * the value from the last callback, and any exception is rethrown wrapped in
 * IllegalStateException.
 */
package br.com.meldaria.modelcore.custommodule;

import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CustomCallBackUtils
{

	/**
	 * Chama todos os callbacks registrados para o endPointName.
	 * Os dados são informados em pares chave/valor.
	 */
	public static Object fire( String endPointName, Object[] data )
	{
		Map<String, Object> m = new HashMap<String, Object>();
		if( data != null && data.length > 0 )
		{
			// The array must alternate String key and value and have even length. An odd length
			// fails at data[i + 1], and a non-String key fails the cast. For example,
			// {"a",1,"b",2} becomes {a=1,b=2}. A repeated key keeps its last value.
			for( int i = 0; i < data.length; i += 2 )
			{
				m.put( ( String ) data[i], data[i + 1] );
			}
		}
		return fire( endPointName, m );
	}
	
	/**
	 * Chama todos os callbacks registrados para o endPointName
	 * e retorna o resultado do último deles.
	 */
	public static Object fire( String endPointName, Map<String, Object> data )
	{
		try
		{
			String param = MGECoreParameter.getParameterAsString( "call_back." + endPointName );

			// A missing parameter means no callbacks run and the result is null.
			if( param == null )
			{
				return null;
			}

			Collection<ICustomCallBack> lst = buildCallBacks( param );
			// Stays null if the list is empty, for example when every entry lacks "@".
			Object r = null;
			for( ICustomCallBack cb : lst )
			{
				// Every callback gets the same map instance and an earlier result is overwritten,
				// so only the last return value survives.
				r = cb.call( endPointName, data );
			}
			return r;
		}
		catch( Exception e )
		{
			throw new IllegalStateException( e );
		}
	}

	/**
	 * Constroi os callbacks a partir do parâmetro no formato
	 * "modulo@classe;modulo@classe".
	 */
	private static Collection<ICustomCallBack> buildCallBacks( String param ) throws Exception
	{
		Collection<ICustomCallBack> lst = new ArrayList<ICustomCallBack>();
		for( String moduleConfig : param.split( ";" ) )
		{
			// Empty entries and entries without "@" are skipped silently. For "1@A;;B", only "1@A"
			// is used.
			if( StringUtils.isNotEmpty( moduleConfig ) && moduleConfig.indexOf( "@" ) > -1 )
			{
				// Only the first two parts are read. "1@A@B" gives module "1" and class "A".
				String[] vItem = moduleConfig.split( "@" );
				String strModuleID = vItem[0];
				String className = vItem[1];
				try
				{
					Class clazz = CustomModuleLoader.getClass( EntityFacadeFactory.getDWFFacade(), BigDecimalUtil.valueOf( strModuleID ), className );
					if( clazz != null )
					{
						// Needs a no-argument constructor the caller can access, and the class
						// must implement ICustomCallBack or the cast fails. A null class from the
						// loader is skipped.
						lst.add( ( ICustomCallBack ) clazz.newInstance() );
					}
				}
				catch( ClassNotFoundException e )
				{
					// Only ClassNotFoundException is rewrapped with this message. Other failures
					// propagate unchanged and are wrapped later by fire.
					throw new Exception( String.format( "CustomCallBack: Não foi possível carregar a classe (%s) do módulo java %s", className, strModuleID ) );
				}
			}
		}
		return lst;
	}
}
