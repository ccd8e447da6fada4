/*
 * Builds localized error messages for trigger setup; each one is looked up in the server-side
 * bundle by key, with CreateTriggersHelper as the owning class and the given names as message
 * arguments.
 */
package br.com.meldaria.modelcore.gateway.persistencelogs.setup;

import br.com.meldaria.modelcore.gateway.persistencelogs.helper.CreateTriggersHelper;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class CreateTriggersErrors {

	/**
	 * The constructor registers an error and throws, so this static holder cannot be instantiated
	 * even through reflection.
	 */
	private CreateTriggersErrors() {
		throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E07773", new IllegalStateException("Utility class"));
	}

	public static String buildPkFieldNotFoundError(String tableName) {
		return I18nServerSideBundle.getString("errorPkFieldNotFound", CreateTriggersHelper.class, null, new Object[] { tableName });
	}

	/**
	 * The argument order, trigger name first and then table name, decides which message
	 * placeholder each value fills.
	 */
	public static String buildTriggerBodyNotBuildedError(String triggerName, String tableName) {
		return I18nServerSideBundle.getString("errorTriggerBodyNotBuilded", CreateTriggersHelper.class, null, new Object[] { triggerName, tableName });
	}

	public static String buildInsertTableError(String tableName) {
		return I18nServerSideBundle.getString("errorInsertTable", CreateTriggersHelper.class, null, new Object[] { tableName });
	}

	public static String buildEnableTriggerError(String triggerName) {
		return I18nServerSideBundle.getString("errorEnableTrigger", CreateTriggersHelper.class, null, new Object[] { triggerName });
	}

	public static String buildCreateTriggerError(String triggerName) {
		return I18nServerSideBundle.getString("errorCreateTrigger", CreateTriggersHelper.class, null,new Object[] { triggerName });
	}
}
