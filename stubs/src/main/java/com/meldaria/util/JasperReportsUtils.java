// Replacement for com.meldaria.util.JasperReportsUtils: compiling JasperReports designs.
package com.meldaria.util;

import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRCompiler;
import net.sf.jasperreports.engine.design.JRJdk13Compiler;
import net.sf.jasperreports.engine.design.JasperDesign;

public class JasperReportsUtils {

	/** Where a report runs, and the total height of its bands (sub-reports included). */
	public static class JasperReportProfile {

		public enum Environment {
			MELDARIA, JIVA
		}

		public Environment environment = Environment.MELDARIA;

		public int totalHeightBands;
	}

	public static JasperReport compileReport(JasperDesign design) throws JRException {
		return JasperCompileManager.compileReport(design);
	}

	/** The profile goes into the report as the properties "meldaria.environment" and "meldaria.totalHeightBands". */
	public static JasperReport compileReport(JasperDesign design, JasperReportProfile profile) throws JRException {
		applyProfile(design, profile);
		return compileReport(design);
	}

	public static JasperReport compileReport(JasperDesign design, JasperReportProfile profile, JRCompiler compiler) throws JRException {
		applyProfile(design, profile);
		return compiler == null ? compileReport(design) : compiler.compileReport(design);
	}

	private static void applyProfile(JasperDesign design, JasperReportProfile profile) {
		if (profile != null) {
			design.setProperty("meldaria.environment", profile.environment.name());
			design.setProperty("meldaria.totalHeightBands", String.valueOf(profile.totalHeightBands));
		}
	}

	/** The Java compiler of reports (the JDK's compiler; the Eclipse one is not on the class path). */
	public static JRCompiler getJRJdtCompiler() {
		return new JRJdk13Compiler();
	}

	/** Band name -> height of the bands the design has (groups as "<group>.header"/"<group>.footer"). */
	public static Map<String, Integer> getHeightValidBands(JasperDesign design) {
		Map<String, Integer> result = new HashMap<String, Integer>();
		put(result, "title", design.getTitle());
		put(result, "pageHeader", design.getPageHeader());
		put(result, "columnHeader", design.getColumnHeader());
		if (design.getDetailSection() != null && design.getDetailSection().getBands() != null) {
			JRBand[] details = design.getDetailSection().getBands();
			for (int i = 0; i < details.length; i++) {
				put(result, "detail" + (i == 0 ? "" : String.valueOf(i)), details[i]);
			}
		}
		put(result, "columnFooter", design.getColumnFooter());
		put(result, "pageFooter", design.getPageFooter());
		put(result, "lastPageFooter", design.getLastPageFooter());
		put(result, "summary", design.getSummary());
		if (design.getGroups() != null) {
			for (JRGroup g : design.getGroups()) {
				if (g.getGroupHeaderSection() != null && g.getGroupHeaderSection().getBands() != null) {
					for (JRBand b : g.getGroupHeaderSection().getBands()) {
						put(result, g.getName() + ".header", b);
					}
				}
				if (g.getGroupFooterSection() != null && g.getGroupFooterSection().getBands() != null) {
					for (JRBand b : g.getGroupFooterSection().getBands()) {
						put(result, g.getName() + ".footer", b);
					}
				}
			}
		}
		return result;
	}

	private static void put(Map<String, Integer> map, String name, JRBand band) {
		if (band != null && band.getHeight() > 0) {
			map.merge(name, Integer.valueOf(band.getHeight()), (a, b) -> Integer.valueOf(a.intValue() + b.intValue()));
		}
	}
}
