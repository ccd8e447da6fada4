package br.com.meldaria.test;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.jape.core.Jape;
import br.com.meldaria.parameter.client.ParameterManagerFactory;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.junit.BeforeClass;

/** The program as the start joins it, on an in-memory database created from the schema script. */
public abstract class JobTestCase {

	@BeforeClass
	public static void deployInMemory() throws Exception {
		System.setProperty("meldaria.jdbc.url", "jdbc:h2:mem:meldaria;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
		ApplicationServer.deploy();
	}

	/** Calls a service through the start and answers its response, checking the status the host reports. */
	protected static JsonObject call(String serviceName, String jsonBody, int expectedStatus) throws Exception {
		JsonObject response = JsonParser.parseString(ApplicationServer.callService(serviceName, jsonBody)).getAsJsonObject();
		assertEquals(response.toString(), String.valueOf(expectedStatus), response.get("status").getAsString());
		return response;
	}

	protected static JsonObject call(String serviceName, String jsonBody) throws Exception {
		return call(serviceName, jsonBody, 1).getAsJsonObject("responseBody");
	}

	/** Calls a service with an XML body and answers its response body, checking that the host reports success. */
	protected static Element callXml(String serviceName, String xmlBody) throws Exception {
		return respondXml(serviceName, xmlBody, 1).getChild("responseBody");
	}

	/** Calls a service with an XML body that must fail, and answers the host's status message. */
	protected static String failXml(String serviceName, String xmlBody) throws Exception {
		return new String(Base64.getDecoder().decode(respondXml(serviceName, xmlBody, 0).getChildText("statusMessage")), StandardCharsets.UTF_8);
	}

	private static Element respondXml(String serviceName, String xmlBody, int expectedStatus) throws Exception {
		Element response = new SAXBuilder().build(new StringReader(ApplicationServer.callService(serviceName, xmlBody))).getRootElement();
		assertEquals(new XMLOutputter().outputString(response), String.valueOf(expectedStatus), response.getAttributeValue("status"));
		return response;
	}

	/** The file repository's base folder, set in the parameter that names it (a value read before is forgotten). */
	protected static File repository() throws Exception {
		File base = new File("target/repositorio").getAbsoluteFile();
		base.mkdirs();
		try (Connection conn = Jape.getSingleton().openConnection(); PreparedStatement ps = conn.prepareStatement(
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('file.repository.base.folder', 0, 'T', ?)")) {
			ps.setString(1, base.getPath());
			ps.execute();
		}
		ParameterManagerFactory.getInstance().clearAllCaches();
		return base;
	}

	protected static void sql(String... statements) throws Exception {
		try (Connection conn = Jape.getSingleton().openConnection(); Statement st = conn.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
	}

	protected static Object value(String query, Object... params) throws Exception {
		try (Connection conn = Jape.getSingleton().openConnection(); PreparedStatement ps = conn.prepareStatement(query)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getObject(1) : null;
			}
		}
	}
}
