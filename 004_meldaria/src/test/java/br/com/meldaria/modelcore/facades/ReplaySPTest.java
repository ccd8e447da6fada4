/*
 * Covers the Replay export and the map import. An export takes a map code, a source table and a
 * condition, and writes the matching rows, plus those reached through the map's links, as JSON
 * entries in a zip under REPLAY_EXPORT in the repository. It logs the condition in TRPLOG, and a
 * table the map does not hold is refused with no log row. Tests find their zips by table-name
 * prefix and delete them.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;

/** J290: "Replay" export: the rows chosen from a mapped table go, as JSON, into a zip in the repository, and the run is logged. */
public class ReplaySPTest extends JobTestCase {
	@Test
	public void exportarDadosZipsTheChosenRowsAndLogsTheRun() throws Exception {
		File base = repository();
		// Map 29001 links TSIEMP to itself by CODEMP, so TSIEMP is a table the map holds.
		sql("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (29001, 'Replay Ltda')",
				"INSERT INTO TRPMAP (CODMAPA, DESCRICAO) VALUES (29001, 'Empresas')",
				"INSERT INTO TRPTAB (NULIGACAO, CODMAPA, TABORIGEM, TABDESTINO) VALUES (29001, 29001, 'TSIEMP', 'TSIEMP')",
				"INSERT INTO TRPCAM (NULIGACAO, SEQUENCIA, CAMPOORIGEM, CAMPODESTINO) VALUES (29001, 1, 'CODEMP', 'CODEMP')");
		call("ReplaySP.exportarDados", "{\"numOS\": 29001, \"codMapa\": 29001, \"tabela\": \"TSIEMP\", \"condicao\": \"CODEMP = 29001\","
				+ " \"expRegPad\": false, \"expCamAd\": false, \"expTabPar\": false, \"expEvtPerson\": false, \"expTrgPerson\": false}");
		// Export files are named after the table, with a TSIEMP_ prefix and a .zip suffix.
		File[] zips = new File(base, "REPLAY_EXPORT").listFiles((dir, name) -> name.startsWith("TSIEMP_") && name.endsWith(".zip"));
		try {
			assertEquals(1, zips.length);
			try (ZipFile zip = new ZipFile(zips[0])) {
				assertTrue(zip.stream().anyMatch(e -> e.getName().contains("TABELA_TSIEMP")));
			}
		} finally {
			// The zip is deleted even when an assertion fails, so the next run still finds exactly
			// one.
			for (File z : zips) {
				z.delete();
			}
		}
		// The run's log row keeps the condition exactly as it was sent.
		assertEquals("CODEMP = 29001", value("SELECT CONDICAO FROM TRPLOG WHERE NUMOS = 29001 AND TABELA = 'TSIEMP'"));
	}

	@Test
	public void exportarDadosFollowsTheLinkOfEachChosenRow() throws Exception {
		File exportados = new File(repository(), "REPLAY_EXPORT");
		// Each partner has one note, and map 29011 links TGFPAR to TGFCAB by CODPARC. Exporting
		// both partners must therefore also export notes 290111 and 290131.
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (29011, 'REPLAY UM')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (29013, 'REPLAY TRES')",
				"INSERT INTO TGFCAB (NUNOTA, CODPARC) VALUES (290111, 29011)", "INSERT INTO TGFCAB (NUNOTA, CODPARC) VALUES (290131, 29013)",
				"INSERT INTO TRPMAP (CODMAPA, DESCRICAO) VALUES (29011, 'Parceiros e notas')",
				"INSERT INTO TRPTAB (NULIGACAO, CODMAPA, TABORIGEM, TABDESTINO) VALUES (29011, 29011, 'TGFPAR', 'TGFCAB')",
				"INSERT INTO TRPCAM (NULIGACAO, SEQUENCIA, CAMPOORIGEM, CAMPODESTINO) VALUES (29011, 1, 'CODPARC', 'CODPARC')");
		// Zips already present are noted first, so only the ones this export adds are read and
		// deleted.
		List<File> antes = zips(exportados);
		call("ReplaySP.exportarDados", "{\"numOS\": 29011, \"codMapa\": 29011, \"tabela\": \"TGFPAR\", \"condicao\": \"CODPARC IN (29011, 29013)\","
				+ " \"expRegPad\": false, \"expCamAd\": false, \"expTabPar\": false, \"expEvtPerson\": false, \"expTrgPerson\": false}");
		List<File> novos = zips(exportados);
		novos.removeAll(antes);
		StringBuilder notas = new StringBuilder();
		try {
			for (File z : novos) {
				try (ZipFile zip = new ZipFile(z)) {
					for (ZipEntry e : Collections.list(zip.entries())) {
						if (e.getName().contains("TABELA_TGFCAB")) {
							// Only entries named for TGFCAB are read, as UTF-8, and their text is
							// gathered for the check below.
							notas.append(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
						}
					}
				}
			}
		} finally {
			for (File z : novos) {
				z.delete();
			}
		}
		// the notes of both partners: the second partner's query differs from the first's only in its bound value
		assertTrue(notas.toString(), notas.indexOf("290111") >= 0 && notas.indexOf("290131") >= 0);
	}

	private static List<File> zips(File dir) {
		File[] found = dir.listFiles((d, name) -> name.startsWith("TGFPAR_") && name.endsWith(".zip"));
		// A missing directory gives null, which becomes an empty list. The copy into an ArrayList
		// is what lets removeAll be called on the result.
		return found == null ? new ArrayList<File>() : new ArrayList<File>(Arrays.asList(found));
	}

	@Test
	public void exportarDadosRefusesATableTheMapDoesNotHold() throws Exception {
		// Map 29002 has no TRPTAB rows, so TSIEMP is not among its tables.
		sql("INSERT INTO TRPMAP (CODMAPA, DESCRICAO) VALUES (29002, 'Vazio')");
		JsonObject resposta = call("ReplaySP.exportarDados", "{\"numOS\": 29002, \"codMapa\": 29002, \"tabela\": \"TSIEMP\", \"condicao\": \"1 = 1\","
				+ " \"expRegPad\": false, \"expCamAd\": false, \"expTabPar\": false, \"expEvtPerson\": false, \"expTrgPerson\": false}", 0);
		assertTrue(resposta.toString(), resposta.get("statusMessage").getAsString().contains("TSIEMP"));
		// The refused export writes no log row.
		assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TRPLOG WHERE NUMOS = 29002")).intValue());
	}

	/** The standard logistics map (6) is loaded from its script: its header, each table it copies and their key fields. */
	@Test
	public void importarMapaPadraoLoadsTheStandardMapOfItsArea() throws Exception {
		call("ReplaySP.importarMapaPadrao", "{\"codMapa\": 6}");
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TRPMAP WHERE CODMAPA = 6")).intValue());
		// The expected counts are one header, three tables, and two key fields for the TGFORD
		// link.
		assertEquals(3, ((Number) value("SELECT COUNT(*) FROM TRPTAB WHERE CODMAPA = 6")).intValue());
		assertEquals(2, ((Number) value("SELECT COUNT(*) FROM TRPCAM C, TRPTAB T WHERE C.NULIGACAO = T.NULIGACAO AND T.TABORIGEM = 'TGFORD' AND T.CODMAPA = 6")).intValue());
	}
}
