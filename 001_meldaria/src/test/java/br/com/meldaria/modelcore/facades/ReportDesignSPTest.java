/*
 * Drives the report-design service: one test sends a query and reads back the name and Java class
 * of each field, the other saves a JRXML document and reads it back. The save test points
 * user.home at a folder under target and restores it afterwards, so the file the service writes
 * there lands in that folder and not in the real home.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;
import org.junit.Test;

/** J155: the report fields of a query, each with the Java class of its column; a designed report is saved and read back. */
public class ReportDesignSPTest extends JobTestCase {

	@Test
	public void answersTheFieldsOfAQueryWithTheirClasses() throws Exception {
		// The four columns cover an integer key, text, a decimal cast to NUMBER(10,2) and a date,
		// expected to map to Integer, String, Double and Date in that order.
		Element fields = callXml("ReportDesignSP.getFieldsFromQuery", "<query>SELECT CODUSU, NOMEUSU, CAST(1.5 AS NUMBER(10,2)) AS FATOR, SYSDATE AS HOJE FROM TSIUSU</query>")
				.getChild("fields");
		List<String> described = new ArrayList<String>();
		for (Object field : fields.getChildren("field")) {
			described.add(((Element) field).getAttributeValue("name") + ":" + ((Element) field).getAttributeValue("className"));
		}
		assertEquals("[CODUSU:java.lang.Integer, NOMEUSU:java.lang.String, FATOR:java.lang.Double, HOJE:java.util.Date]", described.toString());
	}
	@Test
	public void savesTheDesignedReportInTheUsersHomeAndReadsItBack() throws Exception {
		String home = System.getProperty("user.home");
		File pasta = new File("target/report-design").getAbsoluteFile();
		pasta.mkdirs();
		// The property is changed before the save so both the save and the read use the test
		// folder.
		System.setProperty("user.home", pasta.getPath());
		try {
			callXml("ReportDesignSP.saveJRXML", "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"relatorio15501\"><title/></jasperReport>");
			assertEquals("relatorio15501", callXml("ReportDesignSP.getJRXML", "<x/>").getChild("jasperReport", Namespace.getNamespace("http://jasperreports.sourceforge.net/jasperreports"))
					.getAttributeValue("name"));
		} finally {
			// Only meuReport.jrxml, the file the save leaves in the folder, is removed; the
			// property is then put back to the value read at the start.
			new File(pasta, "meuReport.jrxml").delete();
			System.setProperty("user.home", home);
		}
	}
}
