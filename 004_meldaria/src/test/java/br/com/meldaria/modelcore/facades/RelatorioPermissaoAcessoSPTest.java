/*
 * Builds the access-permission report for one screen's action buttons through the service, then
 * reads the PDF it stores in the HTTP session and checks which user names appear in its text.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.meldaria.util.SessionFile;

import java.io.ByteArrayInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.Test;

/**
 * J234: the report of the users holding the checked action buttons of a screen, through their own access or their
 * group's; in simultaneous mode only those holding every checked button.
 */
public class RelatorioPermissaoAcessoSPTest extends JobTestCase {

	@Test
	public void listsTheUsersHoldingTheCheckedButtonsOfAScreen() throws Exception {
		// User 2341 holds button 2341 through its own TDDPER row and button 2342 through group
		// 2341. User 2342 holds only button 2342, through the group. So both users appear when any
		// checked button counts, and only AMBOS2341 appears in simultaneous mode.
		sql("INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (2341, 'GRUPO 2341')",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (2341, 'AMBOS2341', 2341)",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (2342, 'GRUPO2342', 2341)",
				"INSERT INTO TSIBTA (IDBTNACAO, DESCRICAO, RESOURCEID, CONTROLAACESSO) VALUES (2341, 'Aprovar 2341', 'br.com.tela2341', 'S')",
				"INSERT INTO TSIBTA (IDBTNACAO, DESCRICAO, RESOURCEID, CONTROLAACESSO) VALUES (2342, 'Recusar 2342', 'br.com.tela2341', 'S')",
				"INSERT INTO TDDPER (IDACESSO, CODUSU, CODGRUPO, ACESSO) VALUES ('br.com.tela2341.2341', 2341, 0, '200')",
				"INSERT INTO TDDPER (IDACESSO, CODUSU, CODGRUPO, ACESSO) VALUES ('br.com.tela2341.2342', 0, 2341, '200')");
		try {
			String todos = relatorio(false);
			assertTrue(todos, todos.contains("AMBOS2341") && todos.contains("GRUPO2342"));
			String simultaneos = relatorio(true);
			assertTrue(simultaneos, simultaneos.contains("AMBOS2341"));
			assertFalse(simultaneos, simultaneos.contains("GRUPO2342"));
		} finally {
			sql("DELETE FROM TDDPER WHERE IDACESSO LIKE 'br.com.tela2341.%'", "DELETE FROM TSIBTA WHERE IDBTNACAO IN (2341, 2342)",
					"DELETE FROM TSIUSU WHERE CODUSU IN (2341, 2342)", "DELETE FROM TSIGRU WHERE CODGRUPO = 2341");
		}
	}

	/**
	 * Asks for the report with both buttons named by their descriptions. The answer carries only a
	 * key, under which the HTTP session holds the PDF as a SessionFile.
	 */
	private static String relatorio(boolean simultaneo) throws Exception {
		String chave = callXml("RelatorioPermissaoAcessoSP.usuarioAcessoPorTela", "<request><permissoes resourceID=\"br.com.tela2341\" nuControle=\"2341\""
				+ " isSimultaneo=\"" + simultaneo + "\"><acessoBotaoAcao descricao=\"Aprovar 2341\"/><acessoBotaoAcao descricao=\"Recusar 2342\"/>"
				+ "</permissoes><siglas/></request>").getChild("chave").getAttributeValue("valor");
		SessionFile pdf = (SessionFile) ApplicationServer.httpSession().getAttribute(chave);
		// PDFBox loads the session file's bytes, and PDFTextStripper turns the document into plain
		// text for the contains checks.
		try (PDDocument documento = PDDocument.load(new ByteArrayInputStream(pdf.get()))) {
			return new PDFTextStripper().getText(documento);
		}
	}
}
