/*
 * Reports the saved tour version of the form config for a user as a JSON primitive under a fixed
 * key. It finds the ConfiguracaoRecurso record keyed by that constant and the user ID, parses its
 * CONFIG characters as XML and reads the root's version attribute. A persistence or finder failure
 * yields 0, any other failure -1.
 */
package br.com.meldaria.modelcore.helper.dynaform.initloaders;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformConfig;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitMetadata;
import br.com.meldaria.modelcore.helper.dynaform.DynaformInitializeHelper.DynaformInitializeConfigLoader;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.google.gson.JsonPrimitive;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;

import javax.ejb.FinderException;

import org.jdom.Document;

public class DynaformFormConfigTour implements DynaformInitializeConfigLoader {
	
	/**
	 * Serves both as the result key and as the first primary-key value of the record looked up.
	 */
	private static final String CONFIG_KEY = "br.com.meldaria.formconfig.tourversion";
	
	@Override
	public String getKey(BigDecimal userID, String resourceID, String entityName) {
		return CONFIG_KEY;
	}

	@Override
	public DynaformConfig loadConfig(BigDecimal userID, String resourceID, String entityName, DynaformInitMetadata metadata) {
		SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			try {
				DynamicVO confVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ConfiguracaoRecurso", new Object[]{CONFIG_KEY, "", userID});
				// CONFIG is read as a char array and turned into a String before parsing; a null
				// record or property ends in the catch below with -1.
				Document doc = XMLUtils.buildDocumentFromString(new String((char[])confVO.getProperty("CONFIG")));
				return new DynaformConfig(CONFIG_KEY, new JsonPrimitive(doc.getRootElement().getAttributeValue("version"))); 
			} catch(Exception e) {
				// E.g. a missing record reported by the finder gives 0, while malformed XML gives
				// -1.
				if (e instanceof PersistenceException || e instanceof FinderException) {
					return new DynaformConfig(CONFIG_KEY, new JsonPrimitive(0));	
				}
				return new DynaformConfig(CONFIG_KEY, new JsonPrimitive(-1));	
			}
		} catch (Exception e) {
			// Reached when opening the session fails; the finally block still closes the handle.
			return new DynaformConfig(CONFIG_KEY, new JsonPrimitive(-1));	
		} finally {
			JapeSession.close(hnd);
		}
	}
}
