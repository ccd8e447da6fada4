/*
 * Holds the process-wide ApplicationProfile, created lazily by trying SWApplicationProfile and
 * then JWApplicationProfile through the context class loader. One manager instance registers at
 * class load for the sasserver registration-init message. Each such message discards the current
 * profile and builds a new one.
 */
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.util.concurrent.LazyReference;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.message.Message;
import com.meldaria.util.message.MessageBroadcaster;
import com.meldaria.util.message.MessageReceiver;

public class ApplicationProfileManager implements MessageReceiver {
	private static ApplicationProfileManager app = new ApplicationProfileManager();

	static {
		MessageBroadcaster.getSingleton().addReceiver("sasserver", "sasserver.registration.init", app);
	}

	private static LazyReference<ApplicationProfile> instance = new LazyReference<ApplicationProfile>(
			ApplicationProfile.class) {
		@Override
		protected ApplicationProfile create() throws Exception {
			Class<ApplicationProfile> c = null;

			// A failed class lookup is swallowed so that the next candidate can be tried.
			try {
				c = ClasspathUtils
						.getClassFromContextClassLoader("br.com.meldaria.modelcore.profile.SWApplicationProfile");
			} catch (Exception e) {
			}

			// Once a class is found, a failure to instantiate it throws a registered
			// IllegalStateException instead of falling back to the next candidate.
			if (c != null) {
				try {
					return c.newInstance();
				} catch (Exception e) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03261",
							new IllegalStateException("Erro ao inicializar profile Meldaria", e));
				}
			}

			try {
				c = ClasspathUtils.getClassFromContextClassLoader("br.com.meldaria.modelcore.profile.JWApplicationProfile");
			} catch (Exception e) {
			}

			if (c != null) {
				try {
					return c.newInstance();
				} catch (Exception e) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03260",
							new IllegalStateException("Erro ao inicializar profile Jiva", e));
				}
			}

			// Reached only when neither class could be loaded.
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03259",
					new IllegalStateException("Não foi possível determinar o profile da aplicação."));
		}
	};

	public static ApplicationProfile getInstance() {
		return (ApplicationProfile) instance.get();
	}

	@Override
	public void receive(Message msg) {
		// Calling get right after reset builds the new profile while the message is handled rather
		// than on the next getInstance call.
		instance.reset();

		instance.get();
	}
}
