package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.junit.Test;

/** J49: the planned revenue of a goal is set per month and pivot value, creating the months that have no row yet, and
 * the goals of the planned year are read back as a tree of the pivot's values, among the active monthly financial goals offered
 * with the pivots they use; a goals file is imported. */
public class PlanejamentoOrcamentarioSPTest extends JobTestCase {

	@Test
	public void updatesThePlannedMonthAndCreatesTheMissingOne() throws Exception {
		sql("INSERT INTO TGMMET (CODMETA, DTREF, CODEMP, CODNAT, PREVREC, PREVDESP) VALUES (4901, DATE '2026-03-01', 1, 4901, 100, 7)");
		callXml("PlanejamentoOrcamentarioSP.atualizarMetas", "<param><configuracoesMetas CODMETA=\"4901\" TIPOMETA=\"Receita\""
				+ " FIELDNAMEPIVOT=\"NATUREZA\" ANOPLANEJAMENTO=\"2026\" CODEMP=\"1\" CODPARC=\"0\" CODPROJ=\"0\" CODCENCUS=\"0\" CODUF=\"0\""
				+ " CODCID=\"0\" CODPAIS=\"0\" CODTIPPARC=\"0\" CODGRUPONAT=\"0\">"
				+ "<meta codigoPivot=\"4901\" mes=\"3\" valor=\"1500\"/><meta codigoPivot=\"4901\" mes=\"4\" valor=\"1600\"/>"
				+ "</configuracoesMetas></param>");
		assertEquals(0, new BigDecimal(1500).compareTo((BigDecimal) value("SELECT PREVREC FROM TGMMET WHERE CODMETA = 4901 AND DTREF = DATE '2026-03-01'")));
		assertEquals(0, new BigDecimal(7).compareTo((BigDecimal) value("SELECT PREVDESP FROM TGMMET WHERE CODMETA = 4901 AND DTREF = DATE '2026-03-01'")));
		assertEquals(0, new BigDecimal(1600).compareTo((BigDecimal) value("SELECT PREVREC FROM TGMMET WHERE CODMETA = 4901 AND DTREF = DATE '2026-04-01' AND CODNAT = 4901 AND CODEMP = 1")));
		// a row's own nature type chooses the planned column over the goal's
		callXml("PlanejamentoOrcamentarioSP.atualizarMetas", "<param><configuracoesMetas CODMETA=\"4901\" TIPOMETA=\"Receita\""
				+ " FIELDNAMEPIVOT=\"NATUREZA\" ANOPLANEJAMENTO=\"2026\" CODEMP=\"1\" CODPARC=\"0\" CODPROJ=\"0\" CODCENCUS=\"0\" CODUF=\"0\""
				+ " CODCID=\"0\" CODPAIS=\"0\" CODTIPPARC=\"0\" CODGRUPONAT=\"0\"><meta codigoPivot=\"4901\" mes=\"3\" valor=\"9\" tipoNatureza=\"D\"/>"
				+ "</configuracoesMetas></param>");
		assertEquals("1500:9", value("SELECT CAST(PREVREC AS INT) || ':' || CAST(PREVDESP AS INT) FROM TGMMET WHERE CODMETA = 4901 AND DTREF = DATE '2026-03-01'"));
	}

	@Test
	public void readsTheGoalsOfThePlannedYear() throws Exception {
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO, TIPMETA, ATIVO, PAIS, EMPRESA) VALUES (4902, 'META POR PAIS', 4, 'F', 'S', 1, 0)",
				"INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO, TIPMETA, ATIVO) VALUES (4903, 'META SEMANAL', 1, 'F', 'S')",
				"INSERT INTO TSIPAI (CODPAIS, DESCRICAO) VALUES (4902, 'PAIS DA META')",
				"INSERT INTO TGMMET (CODMETA, DTREF, CODEMP, CODNAT, CODPARC, CODPROJ, CODCENCUS, CODUF, CODCID, CODPAIS, CODTIPPARC, CODGRUPONAT, PREVREC, PREVDESP)"
				+ " VALUES (4902, DATE '2026-05-01', 1, 0, 0, 0, 0, 0, 0, 4902, 0, 0, 321, 0)",
				"INSERT INTO TGMMET (CODMETA, DTREF, CODEMP, CODNAT, CODPARC, CODPROJ, CODCENCUS, CODUF, CODCID, CODPAIS, CODTIPPARC, CODGRUPONAT, PREVREC, PREVDESP)"
				+ " VALUES (4902, DATE '2025-05-01', 1, 0, 0, 0, 0, 0, 0, 4902, 0, 0, 999, 0)");
		try {
			String metas = callXml("PlanejamentoOrcamentarioSP.buscarMetas", "<param><configuracoesMetas CODMETA=\"4902\" FIELDNAMEPIVOT=\"PAIS\""
					+ " ANOPLANEJAMENTO=\"2026\" CODEMP=\"1\" TIPOMOVIMENTO=\"0\"/></param>").getChildText("metaJson");
			// the previous year's goal stays out of the total
			assertTrue(metas, metas.contains("\"VALORTOTALPREVISTO\":321,"));
			// only active monthly financial goals are offered, each with the pivots its configuration uses
			String oferecidas = "";
			for (Object meta : callXml("PlanejamentoOrcamentarioSP.buscarConfiguracoesMeta", "<param/>").getChild("ConfiguracoesMeta").getChildren("Meta")) {
				oferecidas += " " + ((org.jdom.Element) meta).getChildText("CODMETA");
			}
			assertTrue(oferecidas, oferecidas.contains(" 4902") && !oferecidas.contains(" 4903"));
			assertEquals("PAIS", callXml("PlanejamentoOrcamentarioSP.buscarPivots", "<param codMeta=\"4902\"/>").getChild("Pivots").getChild("Pivot").getChildText("fieldName"));
		} finally {
			sql("DELETE FROM TGMMET WHERE CODMETA = 4902", "DELETE FROM TSIPAI WHERE CODPAIS = 4902", "DELETE FROM TGMCFG WHERE CODMETA IN (4902, 4903)");
		}
	}

	/** A goal's file: its header names the goal, the nature and the year; each line a month, pivot and value; a line of an unknown
	 * pivot value is logged against its number, and the import is recorded under the user. */
	@Test
	public void importsTheGoalsFileAndLogsTheLinesOfUnknownPivots() throws Exception {
		java.io.File arquivo = java.io.File.createTempFile("meta4902", ".txt");
		java.nio.file.Files.write(arquivo.toPath(), "MET4902|NAT4902|ANO2025|20250101120000\n1|1|1500,50\n2|4999|10\n".getBytes("UTF-8"));
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, PERIODO, EMPRESA, NATUREZA, TIPMETA, ATIVO, ARQIMPORTPO) VALUES (4902, 'IMPORTADA', 4, 1, 1, 'F', 'S', '" + arquivo.getPath() + "')",
				"INSERT INTO TGFNAT (CODNAT, DESCRNAT, TIPNAT) VALUES (4902, 'VENDAS', 'R')");
		try {
			String nuImport = callXml("PlanejamentoOrcamentarioSP.importarPlanejamento", "<param CODMETA=\"4902\"><configuracoesMetas FIELDNAMEPIVOT=\"EMPRESA\""
					+ " ANOPLANEJAMENTO=\"2025\" TIPOMOVIMENTO=\"0\" CODNAT=\"4902\"/></param>").getAttributeValue("nuImport");
			assertEquals(0, new BigDecimal("1500.50").compareTo((BigDecimal) value("SELECT PREVREC FROM TGMMET WHERE CODMETA = 4902 AND DTREF = DATE '2025-01-01' AND CODEMP = 1 AND CODNAT = 4902")));
			assertEquals("3", callXml("PlanejamentoOrcamentarioSP.getLogImportacao", "<param codMeta=\"4902\" nuImport=\"" + nuImport + "\"/>").getChild("logList").getChild("log")
					.getAttributeValue("nroLinha"));
			assertEquals(0, ((Number) value("SELECT CODUSU FROM TGFIPO WHERE CODMETA = 4902")).intValue());
		} finally {
			sql("DELETE FROM TGFIPOLOG WHERE NUIMPORT IN (SELECT NUIMPORT FROM TGFIPO WHERE CODMETA = 4902)", "DELETE FROM TGFIPO WHERE CODMETA = 4902",
					"DELETE FROM TGMMET WHERE CODMETA = 4902", "DELETE FROM TGFNAT WHERE CODNAT = 4902", "DELETE FROM TGMCFG WHERE CODMETA = 4902");
			arquivo.delete();
		}
	}
}
