/*
 * Covers the TelasAdicionais services that manage user tables in the data dictionary: field rows
 * in TDDCAM, field properties in TDDPCO (including PKOrder), links in TDDLIG and TDDLGC, options
 * in TDDOPC and table records in TDDTAB and TDDINS. Each test inserts rows with numbers of its
 * own, calls the service and reads the outcome back with SQL. Many checks use LISTAGG with a fixed
 * order so several rows compare as one string. Cleanup in finally removes dependent rows and
 * tables before the rows or tables they refer to.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J178: the fields of a user table that may still become part of its key; a user table linked to another by a pair of fields
 * gets the link and its foreign key, and the same fields are not linked twice; a new user table keeps its fields, their
 * options and attributes, and its auto-numbered field, and its presentation field is the one an attribute names. */
public class TelasAdicionaisTest extends JobTestCase {

	/**
	 * Of AD_TAB17801's three fields, CODIGO already has a PKOrder property and is excluded. The
	 * VALOR field of the other table is excluded by its table name. That leaves DESCRICAO and
	 * VALOR.
	 */
	@Test
	public void listsTheFieldsThatAreNotYetKeys() throws Exception {
		sql("INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (17801, 'AD_TAB17801', 'CODIGO')",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (17802, 'AD_TAB17801', 'DESCRICAO')",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (17803, 'AD_TAB17801', 'VALOR')",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (17804, 'AD_OUTRA17801', 'VALOR')",
				"INSERT INTO TDDPCO (NUCAMPO, NOME, VALOR) VALUES (17801, 'PKOrder', '1')");
		try {
			Element campos = callXml("TelasAdicionais.carregarCamposTabela", "<table nomeTab=\"AD_TAB17801\"/>").getChild("CAMPOS");
			// The names are sorted before comparing, because the test does not rely on the order
			// of the answer.
			List<String> nomes = new ArrayList<String>();
			for (Object campo : campos.getChildren("CAMPO")) {
				nomes.add(((Element) campo).getAttributeValue("NOMECAMPO"));
			}
			Collections.sort(nomes);
			assertEquals("[DESCRICAO, VALOR]", nomes.toString());
		} finally {
			sql("DELETE FROM TDDPCO WHERE NUCAMPO = 17801", "DELETE FROM TDDCAM WHERE NUCAMPO BETWEEN 17801 AND 17804");
		}
	}

	/**
	 * PKOrder is stored as text with values 1, 2 and 10. Removing 17811 must leave 17812 as 1 and
	 * 17813 as 2. A text sort would put 10 before 2 and give 17813=1, so this data proves the
	 * order is numeric.
	 */
	@Test
	public void renumbersTheRemainingKeyFieldsInTheirNumericOrder() throws Exception {
		sql("INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (17811, 'AD_TAB17811', 'A')",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (17812, 'AD_TAB17811', 'B')",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (17813, 'AD_TAB17811', 'C')",
				"INSERT INTO TDDPCO (NUCAMPO, NOME, VALOR) VALUES (17811, 'PKOrder', '1')", "INSERT INTO TDDPCO (NUCAMPO, NOME, VALOR) VALUES (17812, 'PKOrder', '2')",
				"INSERT INTO TDDPCO (NUCAMPO, NOME, VALOR) VALUES (17813, 'PKOrder', '10')");
		try {
			callXml("TelasAdicionais.removerCampoPK", "<params nuCampo=\"17811\" nomeTab=\"AD_TAB17811\"/>");
			// Ordering by NUCAMPO builds the fixed string 17812=1,17813=2.
			assertEquals("17812=1,17813=2", value("SELECT LISTAGG(NUCAMPO || '=' || VALOR, ',') WITHIN GROUP (ORDER BY NUCAMPO) FROM TDDPCO WHERE NUCAMPO BETWEEN 17811 AND 17813"));
		} finally {
			sql("DELETE FROM TDDPCO WHERE NUCAMPO BETWEEN 17811 AND 17813", "DELETE FROM TDDCAM WHERE NUCAMPO BETWEEN 17811 AND 17813");
		}
	}

	@Test
	public void linksTwoUserTablesByAPairOfFieldsOnce() throws Exception {
		// Real tables with primary keys are created so that a foreign key can be added. CODPAIS203
		// is part of AD_CLI203's key.
		sql("CREATE TABLE AD_PAIS203 (CODPAIS203 INT NOT NULL, CONSTRAINT PK_AD_PAIS203 PRIMARY KEY (CODPAIS203))",
				"CREATE TABLE AD_CLI203 (CODCLI INT NOT NULL, CODPAIS203 INT NOT NULL, CONSTRAINT PK_AD_CLI203 PRIMARY KEY (CODCLI, CODPAIS203))",
				"INSERT INTO TDDTAB (NOMETAB, DESCRTAB, ADICIONAL) VALUES ('AD_PAIS203', 'Paises', 'S')", "INSERT INTO TDDTAB (NOMETAB, DESCRTAB, ADICIONAL) VALUES ('AD_CLI203', 'Clientes', 'S')",
				"INSERT INTO TDDINS (NUINSTANCIA, NOMEINSTANCIA, NOMETAB, DESCRINSTANCIA, ADICIONAL) VALUES (203901, 'AD_PAIS203', 'AD_PAIS203', 'Paises', 'S')",
				"INSERT INTO TDDINS (NUINSTANCIA, NOMEINSTANCIA, NOMETAB, DESCRINSTANCIA, ADICIONAL) VALUES (203902, 'AD_CLI203', 'AD_CLI203', 'Clientes', 'S')",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO, DESCRCAMPO, TIPCAMPO, ADICIONAL) VALUES (203901, 'AD_PAIS203', 'CODPAIS203', 'Codigo', 'I', 'S')",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO, DESCRCAMPO, TIPCAMPO, ADICIONAL) VALUES (203902, 'AD_CLI203', 'CODCLI', 'Codigo', 'I', 'S')",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO, DESCRCAMPO, TIPCAMPO, ADICIONAL) VALUES (203903, 'AD_CLI203', 'CODPAIS203', 'Pais', 'I', 'S')");
		// The local instance 203902 (clients) is linked to the target 203901, pairing field 203903
		// with field 203901.
		String ligacao = "<relationship localInstanceNum=\"203902\" targetInstanceNum=\"203901\"><field localField=\"203903\" targetField=\"203901\"/></relationship>";
		try {
			callXml("TelasAdicionais.createUserRelationship", ligacao);
			// The field pair is recorded in TDDLGC as origin=destination.
			assertEquals("203903=203901", value("SELECT NUCAMPOORIG || '=' || NUCAMPODEST FROM TDDLGC WHERE NUINSTORIG = 203902 AND NUINSTDEST = 203901"));
			// The link name saved in TDDLIG must be the same as the name of the foreign key
			// constraint created on AD_CLI203.
			assertEquals(value("SELECT NOMELIGACAO FROM TDDLIG WHERE NUINSTORIG = 203902 AND NUINSTDEST = 203901"),
					value("SELECT CONSTRAINT_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS WHERE TABLE_NAME = 'AD_CLI203' AND CONSTRAINT_TYPE = 'FOREIGN KEY'"));
			// Repeating the same link is refused with a message that the fields are already used
			// in another link.
			assertTrue(failXml("TelasAdicionais.createUserRelationship", ligacao).contains("utilizados em outra ligação"));
		} finally {
			// AD_CLI203 is dropped before AD_PAIS203 because its foreign key references that
			// table.
			sql("DROP TABLE AD_CLI203", "DROP TABLE AD_PAIS203", "DELETE FROM TDDLGC WHERE NUINSTORIG = 203902", "DELETE FROM TDDLIG WHERE NUINSTORIG = 203902",
					"DELETE FROM TDDCAM WHERE NUCAMPO BETWEEN 203901 AND 203903", "DELETE FROM TDDINS WHERE NUINSTANCIA IN (203901, 203902)",
					"DELETE FROM TDDTAB WHERE NOMETAB IN ('AD_PAIS203', 'AD_CLI203')");
		}
	}

	@Test
	public void createsAUserTableWithItsFieldsOptionsAndAttributes() throws Exception {
		// This subquery finds the new table's fields. It is reused in cleanup to delete their
		// options and properties.
		String campos = "SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = 'AD_T178C'";
		try {
			// The lower-case name t178c becomes the table AD_T178C, and field ids become
			// upper-case names, as the queries below expect. autoNumField marks codfrota as the
			// auto-numbered field.
			callXml("TelasAdicionais.createUserTable", "<table name=\"t178c\" description=\"Frota\"><pk autoNumField=\"codfrota\">"
					+ "<field id=\"codfrota\" type=\"I\" presentationType=\"P\" description=\"Codigo\"><attribute name=\"apresentacao\" value=\"TIPO\"/></field>"
					+ "<field id=\"placa\" type=\"S\" presentationType=\"P\" description=\"Placa\"/>"
					+ "<field id=\"tipo\" type=\"S\" presentationType=\"O\" description=\"Tipo\" defaultOption=\"C\"><option value=\"C\" description=\"Carro\"/>"
					+ "<option value=\"M\" description=\"Moto\"/></field></pk></table>");
			assertEquals("CODFROTA,PLACA,TIPO", value("SELECT LISTAGG(NOMECAMPO, ',') WITHIN GROUP (ORDER BY NOMECAMPO) FROM TDDCAM WHERE NOMETAB = 'AD_T178C'"));
			// Only C is named as defaultOption, so its PADRAO is S and M's is N.
			assertEquals("TIPO:C=Carro/S,TIPO:M=Moto/N", value("SELECT LISTAGG(C.NOMECAMPO || ':' || O.VALOR || '=' || O.OPCAO || '/' || O.PADRAO, ',') WITHIN GROUP (ORDER BY O.VALOR)"
					+ " FROM TDDOPC O INNER JOIN TDDCAM C ON C.NUCAMPO = O.NUCAMPO WHERE C.NOMETAB = 'AD_T178C'"));
			// The apresentacao attribute is stored as a property of the CODFROTA field.
			assertEquals("CODFROTA:apresentacao=TIPO", value("SELECT LISTAGG(C.NOMECAMPO || ':' || P.NOME || '=' || P.VALOR, ',') FROM TDDPCO P"
					+ " INNER JOIN TDDCAM C ON C.NUCAMPO = P.NUCAMPO WHERE C.NOMETAB = 'AD_T178C'"));
			// TDDTAB's NUCAMPONUMERACAO must point to the CODFROTA field.
			assertEquals("CODFROTA", value("SELECT C.NOMECAMPO FROM TDDTAB T INNER JOIN TDDCAM C ON C.NUCAMPO = T.NUCAMPONUMERACAO WHERE T.NOMETAB = 'AD_T178C'"));
			// the presentation field named by the key field's attribute is the second text field (Placa, Tipo)
			assertEquals("1", callXml("TelasAdicionais.carregarCamposApresentacao", "<carregarCamposApresentacao nomeEntidadeRelacionada=\"AD_T178C\" nuCampoOrigem=\""
					+ value("SELECT NUCAMPO FROM TDDCAM WHERE NOMETAB = 'AD_T178C' AND NOMECAMPO = 'CODFROTA'") + "\"/>").getChild("campos").getAttributeValue("defaultSelected"));
		} finally {
			// IF EXISTS lets cleanup run even if creation failed. The option and property deletes
			// must run before the TDDCAM delete, because their subquery reads TDDCAM.
			sql("DROP TABLE IF EXISTS AD_T178C", "DELETE FROM TDDOPC WHERE NUCAMPO IN (" + campos + ")", "DELETE FROM TDDPCO WHERE NUCAMPO IN (" + campos + ")",
					"DELETE FROM TDDCAM WHERE NOMETAB = 'AD_T178C'", "DELETE FROM TDDINS WHERE NOMETAB = 'AD_T178C'", "DELETE FROM TDDTAB WHERE NOMETAB = 'AD_T178C'");
		}
	}
}
