/*
 * Loads Java classes from jar blobs stored with a ModuloAdicional entity and caches one class
 * loader per module id. On first use, getModule builds a JavaModule: it writes each ArquivoModulo
 * blob to a temporary jar, records the class names inside, and chains a URLClassLoader over those
 * jars. getClass and getAllImplementorsForModule answer through that cached loader until
 * invalidateModule drops the entry.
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

public class CustomModuleLoader {

	/**
	 * Cache keyed by module id; synchronizing the map keeps each single get, put or remove atomic.
	 */
	private static Map<BigDecimal, JavaModule> modules = Collections.synchronizedMap(new HashMap<BigDecimal, JavaModule>());
	
	/**
	 * Builds the module from the database on a cache miss; later calls reuse it and don't read the
	 * entity again.
	 */
	private static JavaModule getModule(EntityFacade dwfFacade, BigDecimal moduleID) throws Exception {
		JavaModule module = modules.get(moduleID);
		if (module == null) {
			module = new JavaModule(dwfFacade, moduleID);
			modules.put(moduleID, module);
		}
		return module;
	}

	/**
	 * After removal, the next lookup rebuilds the module and writes fresh temp jars, while classes
	 * already handed out stay tied to the old loader.
	 */
	public static void invalidateModule(BigDecimal moduleID) {
		if (modules.containsKey(moduleID)) {
			modules.remove(moduleID);
		}
	}
	
	public static Class<?> getClass(EntityFacade dwfFacade, BigDecimal moduleID, String className) throws Exception {
		JavaModule module = getModule(dwfFacade, moduleID);
		return module.getClass(className);
	}
	
	public static Collection<Class<?>> getAllImplementorsForModule(EntityFacade dwfFacade, BigDecimal moduleID, Class<?> interfaceClass) throws Exception {
		JavaModule module = getModule(dwfFacade, moduleID);
		return module.getImplementorsForInterface(interfaceClass);
	}
	
	
	private static class JavaModule {
		
		private String name;
		private BigDecimal id;
		private URLClassLoader classLoader;
		private Collection<String> classNames;
		
		public JavaModule(EntityFacade dwfFacade, BigDecimal moduleId) throws Exception {
			
			// Both the module description and its file collection come from this one entity lookup
			// by primary key.
			DynamicVO moduloVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ModuloAdicional", new Object[] {moduleId});
			
			this.id = moduleId;
			this.name = moduloVo.asString("DESCRMODULO");
			this.classNames = new ArrayList<String>();
			
			Collection<DynamicVO> arquivos = moduloVo.asCollection("ArquivoModulo");
			Collection<URL> files = new ArrayList<URL>();
			
			for (DynamicVO vo: arquivos) {
				// Each blob becomes its own temp .jar file, and its URL goes on the class path.
				File tempFile = SessionFile.buildTempFile(vo.asBlob("ARQUIVO"), "jar");
				files.add(tempFile.toURI().toURL());
				
				// Mapeando cada arquivo .class para verificar se possui amarração com a interface
				try {
					JarFile jarFile = new JarFile(tempFile);
					Enumeration<JarEntry> entries = jarFile.entries();
	
					while (entries.hasMoreElements()) {
						JarEntry entry = entries.nextElement();
	
						if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
	
							// Turns entry paths into binary class names, e.g.
							// "com/x/Foo$Bar.class" becomes "com.x.Foo$Bar", which Class.forName
							// accepts.
							String className = entry.getName().replaceAll("/", ".").replace(".class", "");
							classNames.add(className);
						}
					}
					// Only the scan is closed; the jar stays on the loader's class path via its
					// URL, and a blob that isn't a readable zip adds its URL but no class names.
					jarFile.close();
				}
				catch (ZipException e) {
				}
			}

			URL[] urls = files.toArray(new URL[files.size()]);
			// The parent is the thread context loader at construction time, so module classes can
			// resolve platform types such as the interface passed to getImplementorsForInterface.
			classLoader = new URLClassLoader(urls, Thread.currentThread().getContextClassLoader());
			
		}
		
		/**
		 * Loads and initializes the class, so its static initializers run on first request.
		 */
		public Class<?> getClass(String name) throws Exception {
			return Class.forName(name, true, classLoader);
		}

		/**
		 * Loads and initializes every class found in the module's jars, then keeps the classes
		 * that list interfaceClass among their directly declared interfaces; implementations
		 * inherited from a superclass or through a sub-interface are not matched.
		 */
		public Collection<Class<?>> getImplementorsForInterface(Class<?> interfaceClass) throws Exception {
			ArrayList<Class<?>> implementors = new ArrayList<Class<?>>();
			
			for (String className: classNames) {
				Class<?> c = Class.forName(className, true, classLoader);
				for (Class<?> implemented : c.getInterfaces()) {
					if (implemented.equals(interfaceClass)) {
						implementors.add(c);
						break;
					}
				}
			}
			
			return implementors;
		}

	}
	
}
