/*
 * Saves two cube visions for user SUP under one configuration key and cube id. It reads them back
 * as a map from vision name to that vision's field attribute maps, expecting the unnamed one to be
 * numbered "seleção número: 1".
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.naming.InitialContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;

/** J142: the visions saved for a cube are kept in the user's configuration, a vision with no name numbered by its order, and listed with their fields. */
public class CubeViewerTest extends JobTestCase {

	/**
	 * Parses the XML text as UTF-8 and answers its root element, the form saveCubeVision takes.
	 */
	private static Element config(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	@Test
	public void savedVisionsAreListedWithTheirFields() throws Exception {
		AuthenticationInfo user = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, Integer.valueOf(1));
		CubeViewerHome home = (CubeViewerHome) new InitialContext().lookup(CubeViewerHome.JNDI_NAME);
		CubeViewer cubeViewer = home.create();
		cubeViewer.saveCubeVision(user, "cubo.visoes.14201", "14201", config("<config><view name=\"Vendas\" order=\"0\"><field name=\"VLRNOTA\" agg=\"sum\"/></view></config>"));
		// This vision has an empty name and no order attribute, so the listing has to name it
		// itself.
		cubeViewer.saveCubeVision(user, "cubo.visoes.14201", "14201", config("<config><view name=\"\"><field name=\"QTDNEG\"/></view></config>"));

		Map<String, List<Map<String, String>>> visoes = cubeViewer.getVisionslist(user, "cubo.visoes.14201", "14201");
		// A TreeSet sorts the keys, so the check does not depend on the map's iteration order.
		assertEquals("[Vendas, seleção número: 1]", new TreeSet<String>(visoes.keySet()).toString());
		assertEquals("sum", visoes.get("Vendas").get(0).get("agg"));
		assertEquals("QTDNEG", visoes.get("seleção número: 1").get(0).get("name"));
	}
}
