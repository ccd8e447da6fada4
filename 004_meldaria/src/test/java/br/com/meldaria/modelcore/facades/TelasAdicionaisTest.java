package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J178: the fields of a user table that may still become part of its key. */
public class TelasAdicionaisTest extends JobTestCase {

	@Test
	public void listsTheFieldsThatAreNotYetKeys() throws Exception {
		sql("INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (17801, 'AD_TAB17801', 'CODIGO')",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (17802, 'AD_TAB17801', 'DESCRICAO')",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (17803, 'AD_TAB17801', 'VALOR')",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (17804, 'AD_OUTRA17801', 'VALOR')",
				"INSERT INTO TDDPCO (NUCAMPO, NOME, VALOR) VALUES (17801, 'PKOrder', '1')");
		Element campos = callXml("TelasAdicionais.carregarCamposTabela", "<table nomeTab=\"AD_TAB17801\"/>").getChild("CAMPOS");
		List<String> nomes = new ArrayList<String>();
		for (Object campo : campos.getChildren("CAMPO")) {
			nomes.add(((Element) campo).getAttributeValue("NOMECAMPO"));
		}
		Collections.sort(nomes);
		assertEquals("[DESCRICAO, VALOR]", nomes.toString());
	}

	@Test
	public void renumbersTheRemainingKeyFieldsInTheirNumericOrder() throws Exception {
		sql("INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (17811, 'AD_TAB17811', 'A')",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (17812, 'AD_TAB17811', 'B')",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (17813, 'AD_TAB17811', 'C')",
				"INSERT INTO TDDPCO (NUCAMPO, NOME, VALOR) VALUES (17811, 'PKOrder', '1')", "INSERT INTO TDDPCO (NUCAMPO, NOME, VALOR) VALUES (17812, 'PKOrder', '2')",
				"INSERT INTO TDDPCO (NUCAMPO, NOME, VALOR) VALUES (17813, 'PKOrder', '10')");
		callXml("TelasAdicionais.removerCampoPK", "<params nuCampo=\"17811\" nomeTab=\"AD_TAB17811\"/>");
		assertEquals("17812=1,17813=2", value("SELECT LISTAGG(NUCAMPO || '=' || VALOR, ',') WITHIN GROUP (ORDER BY NUCAMPO) FROM TDDPCO WHERE NUCAMPO BETWEEN 17811 AND 17813"));
	}
}
