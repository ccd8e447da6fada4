/*
 * Holds where a module's embedded dashboard and gadget descriptor XML files live, which class
 * loader reads them, and the module's ID band. DEFAULT_CONFIG describes the core module's own
 * resources; EmbeddedDashboardConfigLoader builds configs for other modules. Each descriptor
 * getter keeps a path that starts with "/" as it is and joins any other path onto basePackage.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;

import com.google.common.base.Supplier;

import groovy.transform.ToString;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;

@ToString
@Builder
@AllArgsConstructor
public class EmbeddedDashboardConfig {

	/**
	 * Built during class initialization, so the profile check in getAbsoluteDashboardPackage runs
	 * once and its result stays fixed for this constant.
	 */
	public static final EmbeddedDashboardConfig DEFAULT_CONFIG = EmbeddedDashboardConfig.builder()
			.basePackage(getAbsoluteDashboardPackage()).dashboardDescritorPath("embedded-dashboards.xml")
			.gadgetDescritorPath("embedded-gadgets.xml").classLoaderSupplier(EmbeddedDashboardConfig.class::getClassLoader)
			.idOffset(EmbeddedDashboardIdOffset.MGECORE).build();

	@Getter
	@NonNull
	private final String basePackage;

	@Getter
	@NonNull
	private final String dashboardDescritorPath;

	@Getter
	@NonNull
	private final String gadgetDescritorPath;

	@Getter
	@NonNull
	private final EmbeddedDashboardIdOffset idOffset;

	@NonNull
	private final Supplier<ClassLoader> classLoaderSupplier;

	/**
	 * For example, basePackage "/a/res" with "x.xml" yields "/a/res/x.xml", while "/x.xml" is
	 * returned unchanged.
	 */
	public String getDashboardDescriptorRealPath() {
		if (dashboardDescritorPath.startsWith("/")) {
			return dashboardDescritorPath;
		} else {
			return EmbeddedDashboardUtils.mergePaths(basePackage, dashboardDescritorPath);
		}
	}

	public String getGadgetDescriptorRealPath() {
		if (gadgetDescritorPath.startsWith("/")) {
			return gadgetDescritorPath;
		} else {
			return EmbeddedDashboardUtils.mergePaths(basePackage, gadgetDescritorPath);
		}
	}

	/**
	 * The supplier is called on every call, so no loader is cached here.
	 */
	public ClassLoader getClassLoader() {
		return classLoaderSupplier.get();
	}

	/**
	 * Yields "/br/com/meldaria/modelcore/dashboard/resources/", or ".../dashboard/jivaw/resources/"
	 * under the JivaW profile.
	 */
	private static String getAbsoluteDashboardPackage() {
		// Dots in the package name become slashes, and the path gets both a leading and a trailing
		// slash.
		String dashBoardPackage = "/" + EmbeddedDashboards.class.getPackage().getName().replace(".", "/") + "/";

		if (ApplicationProfileManager.getInstance().isJivaW()) {
			dashBoardPackage += "jivaw/";
		}

		return dashBoardPackage += "resources/";
	}

}
