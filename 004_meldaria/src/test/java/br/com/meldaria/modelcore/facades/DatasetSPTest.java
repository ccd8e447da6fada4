package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** J169: records of a parent-child entity laid out as a tree, the parents of the chosen ones included. */
public class DatasetSPTest extends JobTestCase {

	@Test
	public void laysOutTheChosenRecordsUnderTheirParents() throws Exception {
		sql("INSERT INTO TCSPRJ (CODPROJ, IDENTIFICACAO, CODPROJPAI) VALUES (16901, 'OBRAS', -999999999)",
				"INSERT INTO TCSPRJ (CODPROJ, IDENTIFICACAO, CODPROJPAI) VALUES (16902, 'PONTE', 16901)",
				"INSERT INTO TCSPRJ (CODPROJ, IDENTIFICACAO, CODPROJPAI) VALUES (16903, 'ESCOLA', 16901)",
				"INSERT INTO TCSPRJ (CODPROJ, IDENTIFICACAO, CODPROJPAI) VALUES (16904, 'OUTRO', -999999999)");
		JsonObject result = call("DatasetSP.getParametrosComoEstrutura", "{\"entityName\":\"Projeto\",\"expression\":\"CODPROJ IN (16902, 16903)\","
				+ "\"childName\":\"CODPROJ\",\"fatherName\":\"CODPROJPAI\",\"fields\":[\"CODPROJ\",\"IDENTIFICACAO\",\"CODPROJPAI\"]}");
		JsonObject raiz = result.getAsJsonObject("result").getAsJsonObject("node");
		assertEquals("OBRAS", raiz.get("f1").getAsString());
		List<String> filhos = new ArrayList<String>();
		for (JsonElement filho : raiz.getAsJsonArray("node")) {
			filhos.add(filho.getAsJsonObject().get("f1").getAsString());
		}
		Collections.sort(filhos);
		assertEquals("[ESCOLA, PONTE]", filhos.toString());
	}
}
