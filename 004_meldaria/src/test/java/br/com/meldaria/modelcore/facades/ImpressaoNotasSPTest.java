/*
 * Tests the document-printing facade ImpressaoNotasSP by seeding rows with sql, calling the
 * service through callXml, failXml or call, and checking the answer, the failure text or the rows
 * it leaves behind. Tests that change TSIPAR settings clear the parameter caches before calling so
 * the new values are read, and clear them again in finally after deleting what they inserted. The
 * print helper writes a text model into a directory registered as the models directory, prints
 * note 15202 through it, then reads the printed text back from TSIATA and keeps only the NOTA and
 * ITEM lines.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.Test;

/**
 * J152: the password check of the document printing: the user's code for the right password, a refusal for a wrong one;
 * a note printed through its operation type's text model, item by item, or one line per product and location when the
 * model groups by location, an order's printing recorded in its tracking when the printing of orders is registered; the PDF
 * kept of a printed note is answered back.
 */
public class ImpressaoNotasSPTest extends JobTestCase {

	/**
	 * Checks the password check three ways against user 15201: the right password, a wrong one,
	 * and the right one with gerentePortais set.
	 */
	@Test
	public void answersTheUserOfTheRightPasswordAndRefusesAWrongOne() throws Exception {
		// The user's INTERNO column holds the password the requests compare against, and the login
		// setting is forced to NULL so a value left by another test cannot change the outcome.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, CODEMP, ATIVO, INTERNO) VALUES (15201, 'CAIXA15201', 0, 1, 'S', 'SEGREDO15201')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.config.login', 0, 'T', NULL)");
		// The right password answers the user's code as the text of the codUsu attribute, so it is
		// compared as "15201" rather than as a number.
		assertEquals("15201", callXml("ImpressaoNotasSP.validarSenhaUsuario", "<params nomeUsu=\"CAIXA15201\" senhaUsu=\"\u00a4SEGREDO15201\"/>").getAttributeValue("codUsu"));
		assertEquals("Usuário/Senha inválido.", failXml("ImpressaoNotasSP.validarSenhaUsuario", "<params nomeUsu=\"CAIXA15201\" senhaUsu=\"\u00a4OUTRA\"/>"));
		// The same correct password is refused once gerentePortais is true, so that flag adds a
		// check beyond the password for this user.
		assertEquals("Usuário deve ser gerente dos portais!", failXml("ImpressaoNotasSP.validarSenhaUsuario",
				"<params nomeUsu=\"CAIXA15201\" senhaUsu=\"\u00a4SEGREDO15201\" gerentePortais=\"true\"/>"));
	}

	/** The print settings the text model's environment reads and no declaration gives a default. */
	private static final String[] SETTINGS = {
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) KEY (CHAVE, CODUSU) VALUES ('fin.taxa.diaria.permanencia.titulo', 0, 'F', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) KEY (CHAVE, CODUSU) VALUES ('fin.percentual.multa', 0, 'F', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.top.impressao.cupomfiscal', 0, 'I', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('procedimento.com.moeda', 0, 'I', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('procedimento.com.moeda.inexistente', 0, 'I', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('tamanho.variavel.vclas', 0, 'I', 10)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('obs.padrao.isento.icms', 0, 'I', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('obs.padrao.reducao.icms', 0, 'I', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) KEY (CHAVE, CODUSU) VALUES ('peso.padrao.caixa.cn48', 0, 'F', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('imprimir.itens.nota.nfe', 0, 'I', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('com.mascara.quantidade', 0, 'T', '#,##0.000')",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('com.mascara.valor.venda', 0, 'T', '#,##0.00')" };

	/**
	 * Prints one note three times: item by item, grouped by product and location, and as an order
	 * with printing registered, checking the tracking row the last print writes.
	 */
	@Test
	public void printsANoteThroughItsTextModelItemByItemOrGroupedByLocation() throws Exception {
		// The path is made absolute because it is stored as a setting and read by the service,
		// which may not resolve relative paths from the same directory.
		File modelos = new File("target/modelos15202").getAbsoluteFile();
		// The directory must exist before print writes the model file into it.
		modelos.mkdirs();
		sql(SETTINGS);
		// Note 15202, number 77, has two items of the same product, both from location 0: 3 at 10
		// (30) and 2 at 10 (20), for a note total of 50. The operation type links the note to
		// model 15202, whose CAMINHO names the file print writes.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('os.diretorio.modelos', 0, 'T', '" + modelos.getPath() + "')",
				"INSERT INTO TGFMON (CODMODNF, CAMINHO, TIPOIMPRESSORA) VALUES (15202, 'nota15202.txt', '1')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, RATAUTPROD, CODMODNF, BASENUMERACAO, TIPONUMERACAO) VALUES (15202, DATE '2020-01-01', 'V', 'N', 15202, 'V', 'F')",
				"INSERT INTO TGFNUM (ARQUIVO, CODEMP, SERIE, ULTCOD) VALUES ('VENDA', 1, ' ', 77)",
				"INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (15202, 'CIDADE 15202', 15202)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL, TIPPESSOA, CODCID) VALUES (15202, 'CLIENTE 15202', 'CLIENTE 15202 LTDA', 'J', 15202)",
				"INSERT INTO TGFVOL (CODVOL, DESCRVOL) VALUES ('U2', 'UNIDADE')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (15202, 'PARAFUSO 15202', 'U2')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, TIPMOV, DTNEG, VLRNOTA, STATUSNOTA) VALUES (15202, 77, 1, 15202, 15202, DATE '2020-01-01', 'V', TRUNC(SYSDATE), 50, 'L')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, QTDNEG, VLRUNIT, VLRTOT, USOPROD, CODEMP, CODLOCALORIG, CONTROLE) VALUES (15202, 1, 15202, 'U2', 3, 10, 30, 'R', 1, 0, ' ')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, QTDNEG, VLRUNIT, VLRTOT, USOPROD, CODEMP, CODLOCALORIG, CONTROLE) VALUES (15202, 2, 15202, 'U2', 2, 10, 20, 'R', 1, 0, ' ')");
		// The TSIPAR rows were written straight to the table, so cached values must be dropped for
		// the models directory and the settings to take effect.
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// Without grouping each item gives its own ITEM line. The spaces after NOTA and ITEM
			// show the number and sequence coming out padded to a fixed width.
			assertEquals("NOTA     77|ITEM      1 PARAFUSO 15202|ITEM      2 PARAFUSO 15202", print(modelos, "***SIADE*** ORDEM=3"));
			// AGRUPA=L groups by product and location, and both items share product 15202 and
			// location 0. They therefore print as one line, labelled with sequence 1.
			assertEquals("NOTA     77|ITEM      1 PARAFUSO 15202", print(modelos, "***SIADE*** ORDEM=3 AGRUPA=L"));
			// Turning the note into an order (TIPMOV P) and switching on order-print registration
			// makes the next print write a tracking row.
			sql("UPDATE TGFCAB SET TIPMOV = 'P' WHERE NUNOTA = 15202",
					"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('com.registrar.impressao.pedido', 0, 'L', 'S')");
			// The new registration setting is only seen after the caches are cleared again.
			ParameterManagerFactory.getInstance().clearAllCaches();
			// The printed lines are not checked here; the call is made only for the tracking row
			// it writes.
			print(modelos, "***SIADE*** ORDEM=3");
			// The first tracking row of the note (sequence 1) carries the order-print occurrence.
			assertEquals("1:IMPRESSÃO DE PEDIDO", value("SELECT SEQUENCIA || ':' || OCORRENCIAS FROM TGFACT WHERE NUNOTA = 15202"));
		} finally {
			// Child rows are deleted before the rows they refer to, and every TSIPAR key set by
			// SETTINGS or this test is removed by name.
			sql("DELETE FROM TSIATA WHERE CODATA = 15202", "DELETE FROM TGFACT WHERE NUNOTA = 15202", "DELETE FROM TGFITE WHERE NUNOTA = 15202", "DELETE FROM TGFCAB WHERE NUNOTA = 15202",
					"DELETE FROM TGFPRO WHERE CODPROD = 15202", "DELETE FROM TGFVOL WHERE CODVOL = 'U2'", "DELETE FROM TGFPAR WHERE CODPARC = 15202",
					"DELETE FROM TSICID WHERE CODCID = 15202", "DELETE FROM TGFNUM WHERE ARQUIVO = 'VENDA' AND CODEMP = 1",
					"DELETE FROM TGFTOP WHERE CODTIPOPER = 15202", "DELETE FROM TGFMON WHERE CODMODNF = 15202",
					"DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN ('os.diretorio.modelos', 'fin.taxa.diaria.permanencia.titulo', 'fin.percentual.multa',"
							+ " 'com.top.impressao.cupomfiscal', 'procedimento.com.moeda', 'procedimento.com.moeda.inexistente', 'tamanho.variavel.vclas',"
							+ " 'obs.padrao.isento.icms', 'obs.padrao.reducao.icms', 'peso.padrao.caixa.cn48', 'imprimir.itens.nota.nfe',"
							+ " 'com.mascara.quantidade', 'com.mascara.valor.venda', 'com.registrar.impressao.pedido')");
			// Cleared again so later tests do not read the deleted settings from the cache.
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	/**
	 * Checks two refusals of imprimeDocumentos: a note whose operation type is the configured
	 * pre-sale type, and a request with no notes.
	 */
	@Test
	public void refusesAPreSaleOfThePreSaleOperationTypeAndAnEmptyBatch() throws Exception {
		// Operation type 15203 is made the pre-sale type, and note 15203 is given that type, which
		// is enough for the print to be refused.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mge.cod.top.pre.venda', 0, 'I', 15203)",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODTIPOPER, SERIENOTA, TIPMOV, STATUSNOTA) VALUES (15203, 5, 1, 0, 15203, 'PV', 'P', 'L')");
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			assertEquals("Nota 15203 \u00e9 utilizada como pr\u00e9-venda, e a SEFAZ n\u00e3o permite impress\u00e3o da mesma.",
					failXml("ImpressaoNotasSP.imprimeDocumentos", "<notas><nota nuNota=\"15203\" tipoImp=\"1\"/></notas>"));
			// An empty notas element is refused with its own message before any note is looked at.
			assertEquals("N\u00e3o h\u00e1 documentos para imprimir!", failXml("ImpressaoNotasSP.imprimeDocumentos", "<notas/>"));
		} finally {
			// The pre-sale setting is reset to 0 rather than deleted, leaving the key in place for
			// later tests.
			sql("DELETE FROM TGFCAB WHERE NUNOTA = 15203", "UPDATE TSIPAR SET INTEIRO = 0 WHERE CODUSU = 0 AND CHAVE = 'mge.cod.top.pre.venda'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	/** Prints note 15202 through a model of the given first line, answering the printed lines joined by '|'. */
	private static String print(File modelos, String cabecalho) throws Exception {
		// The model's first line is the header passed by the caller, carrying its options. The
		// NOTA line and the item block between the start and end markers follow it, written in
		// ISO-8859-1.
		Files.write(new File(modelos, "nota15202.txt").toPath(), (cabecalho
				+ "\nNOTA &numnot\n***INICIO ITENS***\nITEM &sequencia &TGFPRO.DESCRPROD\n***FIM ITENS***\n").getBytes(StandardCharsets.ISO_8859_1));
		// a reprint first removes the earlier print, whose removal reads the field metadata behind the hidden profile
		sql("DELETE FROM TSIATA WHERE CODATA = 15202");
		// A single note with tipoImp 1 is printed; the earlier attachment was deleted just before
		// so the read below finds only this print.
		Element resposta = callXml("ImpressaoNotasSP.imprimeDocumentos", "<notas><nota nuNota=\"15202\" tipoImp=\"1\"/></notas>");
		// The answer's first impressao must describe the text model by its file name. If
		// impressoes is missing, the null comparison fails with the full answer XML as the message
		// instead of throwing.
		assertEquals(new XMLOutputter().outputString(resposta), "modeloNotaTXTnota15202.txt",
				resposta.getChild("impressoes") == null ? null : resposta.getChild("impressoes").getChild("impressao").getAttributeValue("descricao"));
		// The printed text is the type 'I' attachment kept under code 15202.
		String impresso = (String) value("SELECT UTF8TOSTRING(CONTEUDO) FROM TSIATA WHERE CODATA = 15202 AND TIPO = 'I'");
		StringBuilder linhas = new StringBuilder();
		for (String linha : impresso.split("\n")) {
			// indexOf gives -1 for a missing word, so the larger index is whichever of NOTA or
			// ITEM the line holds. A line holding neither stays at -1 and is skipped. For example,
			// "   ITEM      1 PARAFUSO 15202 " becomes "ITEM      1 PARAFUSO 15202".
			int inicio = Math.max(linha.indexOf("NOTA"), linha.indexOf("ITEM"));
			if (inicio >= 0) {
				// A '|' is put only between kept lines, so one line gives no separator and none
				// yields an empty string.
				linhas.append(linhas.length() > 0 ? "|" : "").append(linha.substring(inicio).trim());
			}
		}
		return linhas.toString();
	}

	/**
	 * Checks that getDocumentData answers a note's stored PDF and reports when a note has none.
	 */
	@Test
	public void answersTheKeptPdfOfANote() throws Exception {
		// A few raw bytes are enough; the service encodes them without checking that they form a
		// whole PDF.
		sql("INSERT INTO ARQUIVOPDF (NUNOTA, PDFDANFE) VALUES (15201, X'255044462D')");
		try {
			// The stored bytes come back base64-encoded after a data-URI prefix naming the PDF
			// media type, under the PDF key.
			assertEquals("data:application/pdf;base64,JVBERi0=", call("ImpressaoNotasSP.getDocumentData", "{\"params\":{\"NUNOTA\":15201}}").get("PDF").getAsString());
			// Note 15202 has no ARQUIVOPDF row. The call is made with the extra argument 0, and
			// the answer's statusMessage carries the not-found text.
			assertEquals("Nenhum conte\u00fado encontrado para a nota fornecida!", call("ImpressaoNotasSP.getDocumentData", "{\"params\":{\"NUNOTA\":15202}}", 0)
					.get("statusMessage").getAsString());
		} finally {
			// Only the row this test inserted is removed.
			sql("DELETE FROM ARQUIVOPDF WHERE NUNOTA = 15201");
		}
	}
}
