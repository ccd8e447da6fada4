/*
 * Drives three advance and loan operations through the service layer, each against rows and
 * parameters written first and removed in a finally block. Working-day counting reads the day-off
 * flags and the day count from the parameter table. Instalment splitting takes one expense row and
 * returns the rows it creates. Printing fills a text template from a models folder and leaves the
 * result in the HTTP session under a returned key. Parameter caches are cleared after changes so
 * the service reads the current values.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import com.meldaria.util.SessionFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J13: an advance falls due the set number of working days after its date, days off skipped; an expense is split into
 * monthly instalments of equal value; an advance prints through its numbering's text model with the loan's total and each
 * instalment. */
public class AdiantamentoEmprestimoSPTest extends JobTestCase {

	@Test
	public void addsTheWorkingDaysSkippingTheWeekend() throws Exception {
		// Only Saturday and Sunday are marked as days off; the merge overwrites any value a key
		// already had.
		for (String dia : new String[] { "segunda", "terca", "quarta", "quinta", "sexta", "sabado", "domingo" }) {
			sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('folga." + dia + "', 0, 'L', '"
					+ (dia.equals("sabado") || dia.equals("domingo") ? "S" : "N") + "')");
		}
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('fin.adiantamento.dias.uteis', 0, 'I', 3)");
		// Saturday 12 and Sunday 13 are skipped, so Monday 14, Tuesday 15 and Wednesday 16 are
		// counted, which gives 16/12/2026.
		try {
			// Friday 11/12/2026 plus three working days
			assertEquals("16/12/2026", callXml("AdiantamentoEmprestimoSP.calculaDiasUteis",
					"<diasUteis codigoEmpresa=\"1\" dataInicial=\"11/12/2026\"/>").getChildText("dataResultado"));
		} finally {
			sql("DELETE FROM TSIPAR WHERE CODUSU = 0 AND (CHAVE LIKE 'folga.%' OR CHAVE = 'fin.adiantamento.dias.uteis')");
			// Without this, cached parameter values would outlive the deleted rows and reach later
			// tests.
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	@Test
	public void splitsAnExpenseIntoMonthlyInstalments() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (1301, 'FUNCIONARIO')");
		try {
			// Two instalments at zero interest split the single expense of 1000 into 500 each; the
			// second row's value is parsed as a decimal and truncated before the comparison.
			List<?> parcelas = callXml("AdiantamentoEmprestimoSP.parcelarDespesa", "<params><parcelamento numeroParcelas=\"2\" taxaJuros=\"0\""
					+ " tipoParcelamento=\"1\" tipoJuros=\"EMBUTIDO\" frequencia=\"1\" dataBase=\"10/02/2026\"/><parcela><CODEMP>1</CODEMP>"
					+ "<CODPARC>1301</CODPARC><VLRDESDOB>1000</VLRDESDOB><RECDESP>1</RECDESP><DTNEG>10/01/2026</DTNEG><DTVENC>10/02/2026</DTVENC>"
					+ "</parcela></params>").getChild("despesas").getChildren("ROW");
			assertEquals(2, parcelas.size());
			assertEquals(500, Double.valueOf(((Element) parcelas.get(1)).getChildText("VLRDESDOB")).intValue());
		} finally {
			sql("DELETE FROM TGFPAR WHERE CODPARC = 1301");
		}
	}

	@Test
	public void printsTheAdvanceThroughItsTextModel() throws Exception {
		// Made absolute so the path stored in the models parameter does not depend on the current
		// directory.
		File modelos = new File("target/modelos1302").getAbsoluteFile();
		modelos.mkdirs();
		// The template is written in ISO-8859-1, the charset the printed bytes are decoded with
		// below; &numdup, &totemp and &vrlven02 are the fields the print fills in.
		Files.write(new File(modelos, "adiant1302.txt").toPath(), "***SIADE***\nADIANT &numdup VALOR &totemp PARC &vrlven02\n".getBytes(StandardCharsets.ISO_8859_1));
		// Keeps the merged keys in one place so the cleanup deletes exactly these.
		String[] chaves = { "os.diretorio.modelos", "fin.taxa.diaria.permanencia.titulo", "fin.percentual.multa", "mge.mascara.centro.resultado",
				"mge.mascara.natureza", "mge.mascara.projeto" };
		// Numbering ADIANT1302 uses model 1302, whose path names the template. Title 13021
		// (RECDESP -1) carries the total of 500, and 13022 and 13023 (RECDESP 1) carry the two
		// instalments of 250, all under duplicate 1302.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('os.diretorio.modelos', 0, 'T', '" + modelos.getPath() + "')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) KEY (CHAVE, CODUSU) VALUES ('fin.taxa.diaria.permanencia.titulo', 0, 'F', 0)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) KEY (CHAVE, CODUSU) VALUES ('fin.percentual.multa', 0, 'F', 0)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.mascara.centro.resultado', 0, 'T', '9.99.999')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.mascara.natureza', 0, 'T', '9.99.999')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.mascara.projeto', 0, 'T', '9.99.999')",
				"INSERT INTO TGFMON (CODMODNF, CAMINHO, TIPOIMPRESSORA) VALUES (1302, 'adiant1302.txt', '1')",
				"INSERT INTO TGFNUM (ARQUIVO, CODEMP, SERIE, MODNOTAFIS, ULTCOD) VALUES ('ADIANT1302', 1, ' ', 1302, 0)",
				"INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (1302, 'VENDEDOR')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (1302, 'FUNCIONARIO')",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP) VALUES (1302, 'CAIXA', 'S', 1)",
				"INSERT INTO TGFFIN (NUFIN, CODVEND, CODEMP, CODPARC, NUMDUPL, DESDOBDUPL, DTNEG, DTVENC, VLRDESDOB, RECDESP, CODCTABCOINT)"
						+ " VALUES (13021, 1302, 1, 1302, 1302, 'ZZ', DATE '2026-11-01', DATE '2026-11-01', 500, -1, 1302)",
				"INSERT INTO TGFFIN (NUFIN, CODVEND, CODEMP, CODPARC, NUMDUPL, DESDOBDUPL, DTNEG, DTVENC, VLRDESDOB, RECDESP, CODCTABCOINT)"
						+ " VALUES (13022, 1302, 1, 1302, 1302, 'ZZ', DATE '2026-11-01', DATE '2026-12-01', 250, 1, 1302)",
				"INSERT INTO TGFFIN (NUFIN, CODVEND, CODEMP, CODPARC, NUMDUPL, DESDOBDUPL, DTNEG, DTVENC, VLRDESDOB, RECDESP, CODCTABCOINT)"
						+ " VALUES (13023, 1302, 1, 1302, 1302, 'ZZ', DATE '2026-11-01', DATE '2027-01-01', 250, 1, 1302)");
		// Cleared after the merges so the service picks up the new models folder and masks.
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// The answer carries only a key; the printed file itself is kept as a session
			// attribute under that key.
			String chave = callXml("AdiantamentoEmprestimoSP.imprimirDespesaAdiantamento", "<impressao numeroDuplicata=\"1302\" nomeArquivo=\"ADIANT1302\"/>")
					.getChild("impressao").getAttributeValue("chave");
			SessionFile impresso = (SessionFile) ApplicationServer.httpSession().getAttribute(chave);
			// Duplicate 1302 comes out right-aligned after ADIANT, the total as R$ 500,00 and the
			// instalment as R$ 250,00, both with a decimal comma.
			assertEquals("ADIANT   1302 VALOR R$ 500,00 PARC R$ 250,00", new String(impresso.get(), StandardCharsets.ISO_8859_1).trim());
			// a file with no numbering control is not printed
			String erro = failXml("AdiantamentoEmprestimoSP.imprimirDespesaAdiantamento", "<impressao numeroDuplicata=\"1302\" nomeArquivo=\"ADIANT1399\"/>");
			assertTrue(erro, erro.startsWith("N\u00e3o h\u00e1 controle de numera\u00e7\u00e3o\npara o arquivo ADIANT1399."));
		} finally {
			// Titles are removed before the account, partner and vendor rows they point to.
			sql("DELETE FROM TGFFIN WHERE NUFIN IN (13021, 13022, 13023)", "DELETE FROM TSICTA WHERE CODCTABCOINT = 1302", "DELETE FROM TGFPAR WHERE CODPARC = 1302",
					"DELETE FROM TGFVEN WHERE CODVEND = 1302", "DELETE FROM TGFNUM WHERE ARQUIVO = 'ADIANT1302'", "DELETE FROM TGFMON WHERE CODMODNF = 1302",
					"DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN ('" + String.join("', '", chaves) + "')");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
