/*
 * Loads Java classes from jar files stored as blobs on a module record, keeping one JavaModule per
 * module id in a static synchronized map. The first request for an id builds the module: it reads
 * the ModuloAdicional entity and its ArquivoModulo rows, writes each blob to a temporary jar,
 * lists the jar's class names and hashes the contents into a signature. Later calls reuse that
 * module until invalidateModule drops it. Lookups go through a ClpClassLoader over those jars,
 * which asks its parent first, then the jars, then ClasspathUtils.
 */
package br.com.meldaria.modelcore.custommodule;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.SessionFile;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipException;

import org.cranberry.project.ASDXFev;
import org.cranberry.project.CBLogger;

public class CustomModuleLoader {
    /**
     * Read once from the system property "valida.classe.pertece.modulo", default false. When it is
     * true and ASDXFev.isOn() also holds, getClass rejects any class not defined by the module's
     * own loader.
     */
    private static final boolean VALIDA_CLASSE_CLASSLOADER = Boolean.valueOf(System.getProperty("valida.classe.pertece.modulo","false"));
    private static Map<BigDecimal, JavaModule> modules = Collections.synchronizedMap(new HashMap<>());
    
    /**
     * The map makes each get and put atomic, but not the pair. Two threads asking for a new id at
     * once may each build a JavaModule, and the later put replaces the earlier one.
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
     * After removal, the next request for this id rebuilds the module from the stored files.
     * ASDXFev.resetAll() runs only when an entry was actually cached.
     */
    public static void invalidateModule(BigDecimal moduleID) {
        if (modules.containsKey(moduleID)) {
            modules.remove(moduleID);
            ASDXFev.resetAll();
        }
    }
    
    public static Class<?> getClass(EntityFacade dwfFacade, BigDecimal moduleID, String className) throws Exception {
        JavaModule module = getModule(dwfFacade, moduleID);
        return module.getClass(className);
    }
    
    /**
     * Class.forName with initialize set to true loads every class listed in the jars and runs its
     * static initializers. Only interfaces a class declares directly are compared, not inherited
     * ones.
     */
    public static Collection<Class<?>> getAllImplementorsForModule(EntityFacade dwfFacade, BigDecimal moduleID, Class<?> interfaceClass) throws Exception {
        JavaModule module = getModule(dwfFacade, moduleID);
        return module.getImplementorsForInterface(interfaceClass);
    }

    public static String getSignature(EntityFacade dwfFacade, BigDecimal moduleID) throws Exception {
        JavaModule module = getModule(dwfFacade, moduleID);
        return module.getSignature();
    }
    
    private static class JavaModule {    
        private String name;
        private BigDecimal id;
        private URLClassLoader classLoader;
        private Collection<String> classNames;
        private String signature;
        
        public JavaModule(EntityFacade dwfFacade, BigDecimal moduleId) throws Exception {
            // The module is looked up by primary key, and its description and ArquivoModulo rows
            // are read from the returned record.
            DynamicVO moduloVo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ModuloAdicional", new Object[]{moduleId});
            this.id = moduleId;
            this.name = moduloVo.asString("DESCRMODULO");
            this.classNames = new ArrayList<>();
            Collection<DynamicVO> arquivos = moduloVo.asCollection("ArquivoModulo");
            Collection<URL> files = new ArrayList<>();
            StringBuilder signBuff = new StringBuilder();
            File tempFile = null;
            // One digest object serves every file: digest() resets it after each call, so each
            // file's hash is independent of the previous ones.
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            
            for (DynamicVO vo: arquivos) {
                byte[] content = vo.asBlob("ARQUIVO");
                if (content != null) {                
                    // The signature joins the Base64 SHA-256 of each non-null blob in row order
                    // and hashes the result again at the end. For example, two files give two
                    // 44-character strings, which become an 88-character text hashed into one
                    // 44-character value.
                    signBuff.append(Base64.getEncoder().encodeToString(sha256.digest(content)));
                }
                // Each row goes to buildTempFile, and its URL joins the class path before the jar
                // is read. A file that throws ZipException therefore stays on the path but adds no
                // class names.
                tempFile = SessionFile.buildTempFile(content, "jar");
                files.add(tempFile.toURI().toURL());
                try {
                    JarFile jarFile = new JarFile(tempFile);
                    Enumeration<JarEntry> entries = jarFile.entries();                
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
                            // Entry paths become class names, e.g. "com/x/Cb.class" becomes
                            // "com.x.Cb". Nested classes keep their '$'.
                            String className = entry.getName().replaceAll("/", ".").replace(".class", "");
                            classNames.add(className);
                        }
                    }                
                    jarFile.close();
                } catch (ZipException ze) {
                }
            }
            
            this.signature = Base64.getEncoder().encodeToString(sha256.digest(signBuff.toString().getBytes()));

            URL[] urls = files.toArray(new URL[files.size()]);
            // The parent loader is the context class loader of the thread that first builds the
            // module, not of later callers.
            this.classLoader = new ClpClassLoader(urls);
        }
        
        public Class<?> getClass(String name) throws Exception { 
        	Class c = ClasspathUtils.getClassFromContextClassLoader(name, classLoader);
        	// Compares the loader that actually defined the class. Because lookup asks the parent
        	// first, a name also present on the parent's path resolves outside the module.
        	if( VALIDA_CLASSE_CLASSLOADER
        			&& ASDXFev.isOn()
        			&& !c.getClassLoader().equals(classLoader)) {
        		CBLogger.info(String.format("classe %s não pertence ao módulo: %s loader: %s",name,id.toString(),c.getClassLoader().toString()));
        		// The log line names the class, module id and defining loader before the
        		// registered error is thrown.
        		throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07843", new IllegalStateException("FORBIDDEN") );
        	}
        	return c;
        }
        
        public Collection<Class<?>> getImplementorsForInterface(Class<?> interfaceClass) throws Exception {
            ArrayList<Class<?>> implementors = new ArrayList<>();
            
            for (String className: classNames) {
                Class<?> c = Class.forName(className, true, classLoader);
                for (Class<?> i: c.getInterfaces()) {
                    if (i.equals(interfaceClass)) {
                        implementors.add(c);
                        break;
                    }
                }
            }
            
            return implementors;
        }
        
        public String getSignature() {
            return this.signature;
        }
    }
    
    private static class ClpClassLoader extends URLClassLoader {
        public ClpClassLoader(URL[] urls, ClassLoader parent) {
            super(urls, parent);
        }
        
        public ClpClassLoader(URL[] urls) {
            super(urls, Thread.currentThread().getContextClassLoader());
        }
        
        public ClpClassLoader(URL[] urls, ClassLoader parent, URLStreamHandlerFactory factory) {
            super(urls, parent, factory);
        }

        /**
         * This runs only after parent delegation in loadClass has failed. It tries the module
         * jars, then ClasspathUtils. A ClassNotFoundException passes through unchanged; any other
         * failure is registered under CORE_E07816 and reported as ClassNotFoundException.
         */
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            Class<?> c = null;
            try {
                c = super.findClass(name);
            } catch (ClassNotFoundException e){}
            if (c == null) {
                try {
                    c = ClasspathUtils.getClassFromContextClassLoader(name, null, true);
                } catch (ClassNotFoundException e) {
                    throw e;
                } catch (Exception e) {
                    throw (ClassNotFoundException) SKError.registry(
                            TSLevel.ERROR, "CORE_E07816", new ClassNotFoundException(name)
                    );
                }
            }
            return c;
        }
    }
}
