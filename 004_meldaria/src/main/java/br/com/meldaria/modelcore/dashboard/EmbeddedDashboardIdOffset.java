/*
 * Maps each module context name to a band of negative IDs for its embedded dashboards and gadgets,
 * counting down from rangeBegin to rangeEnd. Static helpers find the module by name and check an
 * ID against its band. They log a warning and return false for an empty or unknown name. Two fixed
 * lists of migrated IDs pass the check for every module.
 */
package br.com.meldaria.modelcore.dashboard;

import com.meldaria.util.StringUtils;

import java.util.Arrays;
import java.util.Collection;

import org.apache.log4j.Logger;

public enum EmbeddedDashboardIdOffset {

	/**
	 * Bands are inclusive and descending, with rangeBegin the value nearest zero; MGEPES, for
	 * example, accepts -22000 through -23999.
	 */
	MGECORE("mge", -1, -21999),
	MGEPES("mgepes", -22000, -23999),
	MGELIV("mgeliv", -24000, -25999),
	MGECONTAB("mgecontab", -26000, -27999),
	MGEWMS("mgewms", -28000, -29999),
	MGEPROD("mgeprod", -30000, -31999);

	private static final Logger log = Logger.getLogger(EmbeddedDashboardIdOffset.class);

	/**
	 * IDs de dashboards aceitos em qualquer módulo, mesmo fora do intervalo
	 * do módulo.
	 */
	private final static Collection<Integer> MIGRATED_DASHBOARD_IDS = Arrays.asList(-16, -18, -19, -45, -47, -48, -51,
			-52, -53, -54, -55, -56);

	/**
	 * IDs de gadgets aceitos em qualquer módulo, mesmo fora do intervalo do
	 * módulo.
	 */
	private final static Collection<Integer> MIGRATED_GADGET_IDS = Arrays.asList(-42, -45, -46, -86, -88, -89, -92, -93,
			-94, -95, -96, -97);

	/**
	 * jobUid is the dashboard ID that is checked.
	 */
	public static boolean isDashboardIDAllowedForModule(int jobUid, String moduleCtx) {
		return isIDAllowedForModule(jobUid, moduleCtx, MIGRATED_DASHBOARD_IDS);
	}

	public static boolean isGadgetIDAllowedForModule(int jobUid, String moduleCtx) {
		return isIDAllowedForModule(jobUid, moduleCtx, MIGRATED_GADGET_IDS);
	}

	/**
	 * Each of the three failure paths logs a warning and then returns false.
	 */
	private static boolean isIDAllowedForModule(int id, String moduleCtx, Collection<Integer> migratedIds) {
		if (StringUtils.isEmpty(moduleCtx)) {
			log.warn("Erro: o contexto do módulo não pode ser nulo.");
			return false;
		}

		EmbeddedDashboardIdOffset offsetByModule = getOffsetByModule(moduleCtx);

		if (offsetByModule == null) {
			log.warn(String.format("Erro: o módulo '%s' não foi encontrado.", moduleCtx));
			return false;
		}

		if (!offsetByModule.isIdAllowed(id, migratedIds)) {

			log.warn(String.format(
					"Dashboard/Gadget '%d' possui numeração fora do intervalo permitido para o módulo '%s': %d até %d.",
					id, moduleCtx, offsetByModule.rangeBegin, offsetByModule.rangeEnd));

			return false;
		}

		return true;
	}

	public static EmbeddedDashboardIdOffset getOffsetByModule(String moduleCtx) {
		for (EmbeddedDashboardIdOffset offset : values()) {
			// Exact, case-sensitive match; a null name matches nothing and yields null.
			if (offset.moduleCtx.equals(moduleCtx)) {
				return offset;
			}
		}

		return null;
	}

	private final int rangeBegin;
	private final int rangeEnd;
	private final String moduleCtx;

	private EmbeddedDashboardIdOffset(String moduleCtx, int rangeBegin, int rangeEnd) {
		this.moduleCtx = moduleCtx;
		this.rangeBegin = rangeBegin;
		this.rangeEnd = rangeEnd;
	}

	/**
	 * Unlike the static variants, this skips the module lookup and does no logging.
	 */
	public boolean isDashboardIdAllowed(int id) {
		return isIdAllowed(id, MIGRATED_DASHBOARD_IDS);
	}

	public boolean isGadgetIdAllowed(int id) {
		return isIdAllowed(id, MIGRATED_GADGET_IDS);
	}

	private boolean isIdAllowed(int id, Collection<Integer> migratedIds) {
		// Migrated IDs are checked first, so MGEPES accepts dashboard -45 even though it lies
		// outside -22000..-23999.
		if (migratedIds.contains(id)) {
			return true;
		}

		// For MGELIV, -25000 passes because -25000 <= -24000 and -25000 >= -25999, while -1 fails
		// the first test.
		return id <= this.rangeBegin && id >= this.rangeEnd;
	}

	public int getRangeBegin() {
		return rangeBegin;
	}

	public int getRangeEnd() {
		return rangeEnd;
	}

}
