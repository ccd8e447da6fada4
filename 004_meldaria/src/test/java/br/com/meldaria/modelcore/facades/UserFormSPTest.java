/*
 * Registers three throwaway additional tables in the data dictionary, each linked from the project
 * table by CODPRJ. It then asks the user form service which of them hang one-to-many from the
 * project table, and expects listing the fields to fail at the application profile. The finally
 * block removes the dictionary rows and drops the tables so the fixed codes 220001 to 220003 can
 * be reused.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J180: the additional entities that hang one-to-many from an entity; the fields' description ends at the application profile. */
public class UserFormSPTest extends JobTestCase {

	@Test
	public void listsTheAdditionalEntitiesOfAnEntity() throws Exception {
		sql("CREATE TABLE AD_PRJ220 (CODPRJ NUMBER(10) PRIMARY KEY)", "CREATE TABLE AD_ETP220 (CODPRJ NUMBER(10), SEQ NUMBER(10), PRIMARY KEY (CODPRJ, SEQ))",
				"CREATE TABLE AD_DET220 (CODPRJ NUMBER(10) PRIMARY KEY)",
				"INSERT INTO TDDINS (NUINSTANCIA, NOMEINSTANCIA, NOMETAB, DESCRINSTANCIA, ADICIONAL) VALUES (220001, 'AD_PRJ220', 'AD_PRJ220', 'Projetos', 'S')",
				"INSERT INTO TDDINS (NUINSTANCIA, NOMEINSTANCIA, NOMETAB, DESCRINSTANCIA, ADICIONAL) VALUES (220002, 'AD_ETP220', 'AD_ETP220', 'Etapas', 'S')",
				"INSERT INTO TDDINS (NUINSTANCIA, NOMEINSTANCIA, NOMETAB, DESCRINSTANCIA, ADICIONAL) VALUES (220003, 'AD_DET220', 'AD_DET220', 'Detalhe', 'S')",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (220001, 'AD_PRJ220', 'CODPRJ')",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (220002, 'AD_ETP220', 'CODPRJ')",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (220003, 'AD_DET220', 'CODPRJ')",
				"INSERT INTO TDDLIG (NUINSTORIG, NUINSTDEST) VALUES (220001, 220002)", "INSERT INTO TDDLIG (NUINSTORIG, NUINSTDEST) VALUES (220001, 220003)",
				"INSERT INTO TDDLGC (NUINSTORIG, NUINSTDEST, NUCAMPOORIG, NUCAMPODEST) VALUES (220001, 220002, 220001, 220002)",
				"INSERT INTO TDDLGC (NUINSTORIG, NUINSTDEST, NUCAMPOORIG, NUCAMPODEST) VALUES (220001, 220003, 220001, 220003)");
		try {
			List<?> entidades = callXml("UserFormSP.getUserEntities", "<entity name=\"AD_PRJ220\"/>").getChild("entidadesAdicionais").getChildren("entidade");
			// The stage table's key adds SEQ to CODPRJ while the detail table's key is CODPRJ
			// alone, so only the stage table counts as one-to-many and exactly one entry is
			// expected.
			assertEquals(1, entidades.size());
			assertEquals("AD_ETP220", ((Element) entidades.get(0)).getAttributeValue("nome"));
			assertEquals("Etapas", ((Element) entidades.get(0)).getAttributeValue("descricao"));
			// The failure text must equal the profile error exactly, not merely contain it.
			assertEquals("Erro ao inicializar profile Meldaria", failXml("UserFormSP.getUserFields", "<entity name=\"AD_PRJ220\"/>"));
		} finally {
			// Dictionary rows are deleted before the DROP TABLE statements, link columns and links
			// first.
			sql("DELETE FROM TDDLGC WHERE NUINSTORIG = 220001", "DELETE FROM TDDLIG WHERE NUINSTORIG = 220001", "DELETE FROM TDDCAM WHERE NUCAMPO BETWEEN 220001 AND 220003",
					"DELETE FROM TDDINS WHERE NUINSTANCIA BETWEEN 220001 AND 220003", "DROP TABLE AD_PRJ220", "DROP TABLE AD_ETP220", "DROP TABLE AD_DET220");
		}
	}
}
