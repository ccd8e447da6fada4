/*
 * Loads classes from additional modules stored as jar blobs in the database. The first request for
 * a module id reads the ModuloAdicional entity and its ArquivoModulo children. Each blob is
 * written to a temporary jar, its class names are indexed, and one URLClassLoader over all the
 * jars is cached by id. Later lookups reuse that loader until invalidateModule removes it.
 */
package br.com.meldaria.modelcore.custommodule;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.SessionFile;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipException;

public class CustomModuleLoader
{
	/**
	 * Each single map operation is synchronized. The lookup and insert in getModule are two
	 * separate calls.
	 */
	private static Map<BigDecimal,JavaModule> modules = Collections.synchronizedMap(new HashMap<BigDecimal, JavaModule>());
	
	private static JavaModule getModule(EntityFacade dwfFacade, BigDecimal moduleID) throws Exception
	{
		// On a cache hit the same loader is reused, so repeated lookups of a class name return the
		// same Class object.
		JavaModule module = modules.get(moduleID);
		if(module == null)
		{
			module = new JavaModule(dwfFacade, moduleID);
			modules.put(moduleID,module);
		}
		return module;
	}
	
	/**
	 * After removal, the next request for this id reads the entity again and builds a new loader.
	 * Classes from that loader are distinct Class objects from earlier ones.
	 */
	public static void invalidateModule(BigDecimal moduleID)
	{
		if(modules.containsKey(moduleID))
		{
			modules.remove(moduleID);
		}
	}
	
	public static Class<?> getClass(EntityFacade dwfFacade, BigDecimal moduleID, String className) throws Exception
	{
		JavaModule module = getModule(dwfFacade, moduleID);
		return module.getClass(className);
	}
	
	public static Collection<Class<?>> getAllImplementorsForModule(EntityFacade dwfFacade, BigDecimal moduleID, Class<?> interfaceClass) throws Exception
	{
		JavaModule module = getModule(dwfFacade, moduleID);
		return module.getImplementorsForInterface(interfaceClass);
	}
	
	private static class JavaModule
	{
		private String name;
		private BigDecimal id;
		private URLClassLoader classLoader;
		private Collection<String> classNames;
		
		public JavaModule(EntityFacade dwfFacade, BigDecimal moduleId) throws Exception
		{
			// If no entity exists for the id, moduloVo is null and the next line throws
			// NullPointerException.
			DynamicVO moduloVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ModuloAdicional", new Object[] { moduleId });
			id = moduleId;
			name = moduloVo.asString("DESCRMODULO");
			classNames = new ArrayList<String>();
			
			Collection<DynamicVO> arquivos = moduloVo.asCollection("ArquivoModulo");
			Collection<URL> files = new ArrayList<URL>();
			for(DynamicVO vo : arquivos){
				// Every blob becomes its own temporary file, and its URL is added to the class
				// path before the file is read as a jar.
				File tempFile = SessionFile.buildTempFile(vo.asBlob("ARQUIVO"),"jar");
				files.add(tempFile.toURI().toURL());
				
				try
				{
					JarFile jarFile = new JarFile(tempFile);
					Enumeration<JarEntry> entries = jarFile.entries();
					while(entries.hasMoreElements()) {
						JarEntry entry = entries.nextElement();
						if(entry.isDirectory() || !entry.getName().endsWith(".class")) {
							continue;
						}
						String entryName = entry.getName();
						// Turns an entry path into a binary class name, for example
						// "com/x/Foo$Bar.class" becomes "com.x.Foo$Bar".
						String className = entryName.substring(0, entryName.length() - ".class".length()).replaceAll("/", ".");
						classNames.add(className);
					}
					jarFile.close();
				}
				catch( ZipException ignored) { }
			}
						
			URL[] urls = files.toArray(new URL[files.size()]);
			// The parent is the context class loader of the thread building the module. Standard
			// URLClassLoader delegation checks the parent first.
			classLoader = new URLClassLoader(urls, Thread.currentThread().getContextClassLoader());
		}
		
		public Class<?> getClass(String name) throws Exception
		{
			// Passing true runs the class's static initializers on first load.
			return Class.forName(name, true, classLoader);
		}
		
		public Collection<Class<?>> getImplementorsForInterface(Class<?> interfaceClass) throws Exception
		{
			ArrayList<Class<?>> implementors = new ArrayList<Class<?>>();
			for(String className : classNames)
			{
				// Loads and initializes every indexed class. Any failure aborts the whole search
				// with that exception.
				Class<?> c = Class.forName(className, true, classLoader);
				// Only interfaces the class declares directly are compared. A class that gets
				// interfaceClass through a superclass or a subinterface is not included.
				for(Class<?> i : c.getInterfaces())
				{
					if(i.equals(interfaceClass))
					{
						implementors.add(c);
						break;
					}
				}
			}
			return implementors;
		}
	}
}
