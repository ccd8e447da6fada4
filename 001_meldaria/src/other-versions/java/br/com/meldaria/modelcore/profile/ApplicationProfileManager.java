/*
 * Picks the ApplicationProfile implementation the program runs with. The reference's create()
 * first looks up SWApplicationProfile through the context class loader and, only if that class is
 * absent, JWApplicationProfile. If neither can be loaded or instantiated, it throws an error
 * registered through SKError. getInstance is the entry point other code uses.
 */
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.util.concurrent.LazyReference;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ClasspathUtils;

public class ApplicationProfileManager{

	private static LazyReference<ApplicationProfile> instance = new LazyReference<ApplicationProfile>(ApplicationProfile.class)
	{
		protected ApplicationProfile create() throws Exception{
			Class<ApplicationProfile> c = null;
			try{
				// A failed lookup is swallowed, so c stays null and the next candidate is tried.
				c = ClasspathUtils.getClassFromContextClassLoader("br.com.meldaria.modelcore.profile.SWApplicationProfile");
			}catch(Exception ex){
				;//ok
			}
			if(c != null){
				try{
					// Once the first class is found, its instantiation either returns or throws,
					// so the second class is never tried after that.
					return c.newInstance();
				}catch(Exception ex){
					throw SKError.registry(TSLevel.ERROR, "CORE_E03261", new IllegalStateException("Erro ao inicializar profile Meldaria",ex));
				}
			}
			
			try{
				c = ClasspathUtils.getClassFromContextClassLoader("br.com.meldaria.modelcore.profile.JWApplicationProfile");
			}catch(Exception ex){
				;//ok
			}
			if(c != null){
				try{
					return c.newInstance();
				}catch(Exception ex){
					throw SKError.registry(TSLevel.ERROR, "CORE_E03260", new IllegalStateException("Erro ao inicializar profile Jiva",ex));
				}
			}
			
			// Reached only when both lookups left c null.
			throw SKError.registry(TSLevel.ERROR, "CORE_E03259", new IllegalStateException("Não foi possível determinar o profile da aplicação."));
		}
	};
	
	
	public static ApplicationProfile getInstance(){
		return instance.get();
	}
}
