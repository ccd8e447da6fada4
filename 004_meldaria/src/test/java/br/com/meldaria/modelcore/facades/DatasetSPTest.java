package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** J169: records of a parent-child entity laid out as a tree, the parents of the chosen ones included; a record saved, changed and loaded
 * by its key, an empty field as empty text. */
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

	@Test
	public void aClassificationCharacteristicRowCarriesItsQuantityDecimals() throws Exception {
		sql("INSERT INTO TGACLC (CODCLC, DECQTD) VALUES (197071, 3)");
		try {
			JsonObject metadados = call("DatasetSP.loadRowMetadata", "{\"entityName\":\"CaracteristicaClassificacao\",\"metadataName\":\"CLCRMP\",\"fieldName\":\"CODCLC\","
					+ "\"fields\":[\"CODCLT\",\"CODCLC\"],\"record\":{\"values\":{\"0\":\"1\",\"1\":\"197071\"}}}").getAsJsonObject("_rmd");
			assertEquals("CLCRMP", metadados.get("provider").getAsString());
			assertEquals(3, metadados.getAsJsonObject("CODCLC").get("decQtd").getAsInt());
		} finally {
			sql("DELETE FROM TGACLC WHERE CODCLC = 197071");
		}
	}

	@Test
	public void savesANewRecordThenOnlyTheValuesSentAndLoadsItByItsKeyWithItsEmptyFields() throws Exception {
		try {
			call("DatasetSP.save", "{\"entityName\":\"Projeto\",\"fields\":[\"CODPROJ\",\"IDENTIFICACAO\",\"CODPROJPAI\"],"
					+ "\"records\":[{\"values\":{\"0\":\"16911\",\"1\":\"OBRA NOVA\"}}]}");
			call("DatasetSP.save", "{\"entityName\":\"Projeto\",\"fields\":[\"CODPROJ\",\"IDENTIFICACAO\",\"CODPROJPAI\"],"
					+ "\"records\":[{\"pk\":{\"CODPROJ\":\"16911\"},\"values\":{\"1\":\"OBRA ALTERADA\"}}]}");
			assertEquals("[[\"16911\",\"OBRA ALTERADA\",\"\"]]", call("DatasetSP.loadRecord", "{\"entityName\":\"Projeto\","
					+ "\"fields\":[\"CODPROJ\",\"IDENTIFICACAO\",\"CODPROJPAI\"],\"pks\":[{\"CODPROJ\":\"16911\"}]}").get("result").toString());
		} finally {
			sql("DELETE FROM TCSPRJ WHERE CODPROJ = 16911");
		}
	}
}
