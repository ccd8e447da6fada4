/*
 * Tests the bank data-interchange facade IntercambioEletronicoDadosBancarioSP by seeding layout,
 * account and title rows, calling its services through callXml or failXml, and checking answers,
 * failure texts or rows written. Layouts are trees of TSIREM rows for remittance and TSIRET rows
 * for returns: a root with CODPAI -999999999, then header, detail and trailer children whose
 * TSIIRE or TSIIRT items give each field's size or its start and end positions. The return test
 * places the file in the HTTP session under a key that the request names. Each test deletes its
 * rows in finally, children before parents.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J25: a remittance layout offers the columns of its selection query, each with the type its values take; its items are copied
 * to another layout and its screen configuration is answered back; generating a remittance file from a layout's header, detail
 * and trailer records, by hand or by a schedule, goes up to marking the chosen title as sent, whose save ends at the licence
 * check, and a detail record longer than the layout declares is refused; a return file uploaded to the session is read by its layout and a
 * line whose occurrence the layout does not know is logged as not processed. */
public class IntercambioEletronicoDadosBancarioSPTest extends JobTestCase {

	/**
	 * Checks that getCamposFiltro answers one campo per selected column, with the column name and
	 * a one-letter type.
	 */
	@Test
	public void listsTheColumnsOfTheLayoutQueryWithTheirTypes() throws Exception {
		// The query joins titles to partners and selects a number, a date, a value and a name, so
		// each type letter appears once.
		Element resposta = callXml("IntercambioEletronicoDadosBancarioSP.getCamposFiltro",
				"<criteria query=\"SELECT FIN.NUFIN, FIN.DTVENC, FIN.VLRDESDOB, PAR.NOMEPARC FROM TGFFIN FIN, TGFPAR PAR WHERE PAR.CODPARC = FIN.CODPARC\"/>");
		List<String> campos = new ArrayList<String>();
		// Each campo is turned into "descricao:tipo" so that order and types are checked in one
		// comparison.
		for (Object campo : resposta.getChildren("campo")) {
			campos.add(((Element) campo).getAttributeValue("descricao") + ":" + ((Element) campo).getAttributeValue("tipo"));
		}
		assertEquals("[NUFIN:I, DTVENC:D, VLRDESDOB:F, NOMEPARC:S]", campos.toString());
	}

	@Test
	public void copiesTheItemsOfALayoutAndAnswersItsConfiguration() throws Exception {
		// Layout 25001 in module B has one item, NOSSONUM, and a CONF XML with
		// usaParametrosNaTelaGeracao set to true.
		sql("INSERT INTO TSIIRE (MODULO, CODIGO, SEQUENCIA, CAMPO, TAMANHO, TIPO) VALUES ('B', 25001, 1, 'NOSSONUM', 10, 'N')",
				"INSERT INTO TSIREM (CODIGO, TITULO, MODULO, CONF) VALUES (25001, 'CNAB', 'B', '<config><usaParametrosNaTelaGeracao>true</usaParametrosNaTelaGeracao></config>')");
		try {
			// ItemRemessa names the kind of item copied; the copy keeps module and sequence and
			// only changes the layout code.
			callXml("IntercambioEletronicoDadosBancarioSP.copiarItensLayout", "<param layoutOrigem=\"25001\" layoutDestino=\"25002\" modulo=\"B\" instancia=\"ItemRemessa\"/>");
			assertEquals("NOSSONUM", value("SELECT CAMPO FROM TSIIRE WHERE MODULO = 'B' AND CODIGO = 25002 AND SEQUENCIA = 1"));
			// The configuration answer parses CONF, so the flag comes back as the text "true"
			// under config.
			assertEquals("true", callXml("IntercambioEletronicoDadosBancarioSP.getConfiguracoesDoLayoutRemessa", "<param codLayout=\"25001\"/>")
					.getChild("config").getChildText("usaParametrosNaTelaGeracao"));
		} finally {
			sql("DELETE FROM TSIIRE WHERE CODIGO IN (25001, 25002)", "DELETE FROM TSIREM WHERE CODIGO = 25001");
		}
	}

	/**
	 * Copies a return layout's details and checks that the configuration answer lists the layout's
	 * accounts, companies and title types.
	 */
	@Test
	public void copiesAReturnLayoutsDetailsAndBuildsTheConfigurationFromTheLayoutsAccountsCompaniesAndTitleTypes() throws Exception {
		// The detail item belongs to return layout 25011, while layout 25013 gets one account
		// (2501), one company (1) and one title type (4) through the three link tables.
		sql("INSERT INTO TSIIRT (CODIGO, SEQUENCIA, NOME, POSINI, POSFIM, IDLINHA) VALUES (25011, 1, 'NUFIN', 2, 11, 'N')",
				"INSERT INTO TSIREM (CODIGO, TITULO, MODULO, CONF) VALUES (25013, 'CNAB', 'B', '<config><usaParametrosNaTelaGeracao>false</usaParametrosNaTelaGeracao></config>')",
				"INSERT INTO TGFFCT (CODFORMREM, CODCTABCOINT, MODULO) VALUES (25013, 2501, 'B')", "INSERT INTO TGFFEM (CODFORMREM, CODEMP) VALUES (25013, 1)",
				"INSERT INTO TGFFTT (CODFORMREM, CODTIPTIT) VALUES (25013, 4)");
		try {
			// With the DetalheRetornoMovimentoBco instance the copy works on TSIIRT rows, and no
			// modulo is passed.
			callXml("IntercambioEletronicoDadosBancarioSP.copiarItensLayout", "<param layoutOrigem=\"25011\" layoutDestino=\"25012\" instancia=\"DetalheRetornoMovimentoBco\"/>");
			assertEquals("NUFIN", value("SELECT NOME FROM TSIIRT WHERE CODIGO = 25012 AND SEQUENCIA = 1"));
			Element config = callXml("IntercambioEletronicoDadosBancarioSP.getConfiguracoesDoLayoutRemessa", "<param codLayout=\"25013\"/>").getChild("config");
			// The first child of each list is joined with spaces, so "2501 1 4" checks account,
			// company and title type in that order.
			assertEquals("2501 1 4", config.getChild("contas").getChildText("conta") + " " + config.getChild("empresas").getChildText("empresa") + " "
					+ config.getChild("tipoTitulos").getChildText("tipoTitulo"));
		} finally {
			sql("DELETE FROM TSIIRT WHERE CODIGO IN (25011, 25012)", "DELETE FROM TGFFCT WHERE CODFORMREM = 25013", "DELETE FROM TGFFEM WHERE CODFORMREM = 25013",
					"DELETE FROM TGFFTT WHERE CODFORMREM = 25013", "DELETE FROM TSIREM WHERE CODIGO = 25013");
		}
	}

	/**
	 * The request asks for a remittance file into session key remessa25501, from account 2501 with
	 * layout 25100, for title 25501 only.
	 */
	private static final String REMESSA = "<param chaveSessaoArquivo=\"remessa25501\" contaBancaria=\"2501\" layout=\"25100\" strRecDesp=\"1\">"
			+ "<titulo>25501</titulo></param>";

	@Test
	public void generatingTheRemittanceFileEndsAtTheLicenceCheckWhenTheTitleIsMarkedSent() throws Exception {
		// The layout root 25100 has a header (size 6), a detail (size 12) and a trailer (size 6).
		// Each record's items add up to its size: 4 + 2 = 6 for header and trailer, and 10 + 2 =
		// 12 for the detail, with FIMLINHA supplying the last 2 of each. Title 25501 (1500, due in
		// ten days) is in account 2501 and listed in VGFFREM, so the filter finds it.
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (25501, 'SACADO')",
				"MERGE INTO TSIAGE (CODAGE, CODBCO) KEY (CODAGE, CODBCO) VALUES ('2501', 1)",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODEMP, CODBCO, CODAGE, CODCTABCO, CLASSE) VALUES (2501, 'COBRANCA', 'S', 1, 1, '2501', '250101', 'C')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTNEG, DTVENC, VLRDESDOB, RECDESP, CODCTABCOINT, CODBCO) "
						+ "VALUES (25501, 1, 25501, DATE '2026-11-01', TRUNC(SYSDATE) + 10, 1500, 1, 2501, 1)",
				"INSERT INTO VGFFREM (NUFIN, TIPO, CODEMP, CODCTABCOINT, RECDESP, DTNEG, DTVENC, VLRDESDOB, PROVISAO) "
						+ "VALUES (25501, 'E', 1, 2501, 1, DATE '2026-11-01', TRUNC(SYSDATE) + 10, 1500, 'N')",
				"INSERT INTO AGENDADORREMESSABANCARIA (CODIGO, ATIVA, CODCTABCOINT, CODIGOLAYOUT, TIPORECDESP, TIPOPERIODO, DIASPERFIM, DIRDESTINO, NOMEARQ)"
						+ " VALUES (25100, 'S', 2501, 25100, 'R', 'V', 30, 'remessa25100', 'REM25100.TXT')",
				"INSERT INTO TSIREM (MODULO, CODIGO, TITULO, ATIVO, ANALITICO, GRAU, CODPAI, TAMREGISTRO) VALUES ('B', 25100, 'CNAB', 'S', 'N', 1, -999999999, 0)",
				"INSERT INTO TSIREM (MODULO, CODIGO, TITULO, ATIVO, ANALITICO, GRAU, CODPAI, TAMREGISTRO) VALUES ('B', 25110, 'HEADER', 'S', 'N', 2, 25100, 6)",
				"INSERT INTO TSIREM (MODULO, CODIGO, TITULO, ATIVO, ANALITICO, GRAU, CODPAI, TAMREGISTRO) VALUES ('B', 25120, 'DETALHE', 'S', 'S', 2, 25100, 12)",
				"INSERT INTO TSIREM (MODULO, CODIGO, TITULO, ATIVO, ANALITICO, GRAU, CODPAI, TAMREGISTRO) VALUES ('B', 25130, 'TRAILER', 'S', 'N', 2, 25100, 6)",
				"INSERT INTO TSIIRE (MODULO, CODIGO, SEQUENCIA, CAMPO, TAMANHO, TIPO) VALUES ('B', 25110, 1, '1', 4, 'A')",
				"INSERT INTO TSIIRE (MODULO, CODIGO, SEQUENCIA, CAMPO, TAMANHO, TIPO) VALUES ('B', 25120, 1, 'NUMERO_UNICO_FINANCEIRO', 10, 'A')",
				"INSERT INTO TSIIRE (MODULO, CODIGO, SEQUENCIA, CAMPO, TAMANHO, TIPO) VALUES ('B', 25130, 1, '9', 4, 'A')",
				"INSERT INTO TSIIRE (MODULO, CODIGO, SEQUENCIA, CAMPO, TAMANHO, TIPO) SELECT 'B', CODIGO, 2, 'FIMLINHA', 2, 'E' FROM TSIREM WHERE MODULO = 'B' AND CODIGO IN (25110, 25120, 25130)");
		try {
			// With sizes consistent, generation runs as far as saving the title as sent and fails
			// there, which the error shows as a profile initialisation failure.
			String erro = failXml("IntercambioEletronicoDadosBancarioSP.gerarArquivoRemessa", REMESSA);
			assertTrue(erro, erro.contains("Erro ao inicializar profile Meldaria"));

			// Running the schedule 25100 goes through the same generation and fails at the same
			// point.
			erro = failXml("IntercambioEletronicoDadosBancarioSP.executarAgendamentoRemessa", "<params agendamento=\"25100\"/>");
			assertTrue(erro, erro.contains("Erro ao inicializar profile Meldaria"));

			// The detail now declares 14 while its items still add up to 12, so the next
			// generation is refused with a message naming record 25120.
			sql("UPDATE TSIREM SET TAMREGISTRO = 14 WHERE MODULO = 'B' AND CODIGO = 25120");
			erro = failXml("IntercambioEletronicoDadosBancarioSP.gerarArquivoRemessa", REMESSA);
			assertTrue(erro, erro.contains("O Tamanho do Registro 25120"));
			// no title of the account is chosen
			erro = failXml("IntercambioEletronicoDadosBancarioSP.gerarArquivoRemessa", REMESSA.replace("<titulo>25501</titulo>", "").replace("\"2501\"", "\"2599\""));
			assertTrue(erro, erro.contains("N\u00e3o foram encontrados titulos para o filtro utilizado."));
		} finally {
			// The earlier failed runs may have left rows in FINANCEIROREMESSA, LOGREMESSA and
			// TGFHRE, so those are cleared too.
			sql("DELETE FROM FINANCEIROREMESSA WHERE NUFIN = 25501", "DELETE FROM LOGREMESSA WHERE CODLAYOUT = 25100", "DELETE FROM TGFHRE WHERE CODREM = 25100", "DELETE FROM AGENDADORREMESSABANCARIA WHERE CODIGO = 25100",
					"DELETE FROM TSIIRE WHERE MODULO = 'B' AND CODIGO BETWEEN 25100 AND 25130", "DELETE FROM TSIREM WHERE MODULO = 'B' AND CODIGO BETWEEN 25100 AND 25130",
					"DELETE FROM VGFFREM WHERE NUFIN = 25501", "DELETE FROM TGFFIN WHERE NUFIN = 25501", "DELETE FROM TSICTA WHERE CODCTABCOINT = 2501", "DELETE FROM TGFPAR WHERE CODPARC = 25501");
		}
	}

	/**
	 * Checks that an uploaded return file is processed by its layout and that a line with an
	 * unknown occurrence is logged.
	 */
	@Test
	public void readsAnUploadedReturnFileByItsLayoutAndLogsAnUnknownOccurrence() throws Exception {
		// The header is recognised by '0' in position 1 and the detail by '1'. The detail reads
		// NUFIN from positions 2 to 11, OCORRENCIA from 12 to 13 and VALORBAIXA from 14 to 26; no
		// occurrence is registered for the layout.
		sql("INSERT INTO TSIRET (CODIGO, CODPAI, GRAU, TITULO, ANALITICO, ATIVO) VALUES (25701, -999999999, 1, 'Retorno', 'N', 'S')",
				"INSERT INTO TSIRET (CODIGO, CODPAI, GRAU, TITULO, ANALITICO, ATIVO) VALUES (25702, 25701, 2, 'Header', 'N', 'S')",
				"INSERT INTO TSIRET (CODIGO, CODPAI, GRAU, TITULO, ANALITICO, ATIVO) VALUES (25703, 25702, 3, 'Detalhe', 'S', 'S')",
				"INSERT INTO TSIIRT (CODIGO, SEQUENCIA, NOME, IDVALOR, POSINI, POSFIM, IDLINHA) VALUES (25702, 1, 'TIPOREG', '0', 1, 1, 'S')",
				"INSERT INTO TSIIRT (CODIGO, SEQUENCIA, NOME, IDVALOR, POSINI, POSFIM, IDLINHA) VALUES (25703, 1, 'TIPOREG', '1', 1, 1, 'S')",
				"INSERT INTO TSIIRT (CODIGO, SEQUENCIA, NOME, POSINI, POSFIM, IDLINHA) VALUES (25703, 2, 'NUFIN', 2, 11, 'N')",
				"INSERT INTO TSIIRT (CODIGO, SEQUENCIA, NOME, POSINI, POSFIM, IDLINHA) VALUES (25703, 3, 'OCORRENCIA', 12, 13, 'N')",
				"INSERT INTO TSIIRT (CODIGO, SEQUENCIA, NOME, POSINI, POSFIM, IDLINHA) VALUES (25703, 4, 'VALORBAIXA', 14, 26, 'N')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, DTNEG, DTVENC, VLRDESDOB, RECDESP) VALUES (25701, 1, 0, DATE '2024-01-01', DATE '2024-01-31', 100, 1)");
		// The file item stands for the upload; its content is written next and kept by the
		// factory.
		FileItem arquivo = new DiskFileItemFactory().createItem("arquivo", "text/plain", false, "retorno25701.ret");
		try (OutputStream out = arquivo.getOutputStream()) {
			out.write("0HEADER\r\n10000025701990000000010000\r\n".getBytes("ISO-8859-1"));
		}
		// The service finds the file by the session attribute whose name the request passes as
		// chave.
		ApplicationServer.httpSession().setAttribute("retorno25701", arquivo);
		try {
			Element resposta = callXml("IntercambioEletronicoDadosBancarioSP.processarArquivoRetorno", "<param chave=\"retorno25701\" layout=\"25701\" previa=\"false\"/>");
			// The run still reports success even though one line was not processed; that line is
			// recorded in the log instead.
			assertTrue(resposta.getChildText("mensagem"), resposta.getChildText("mensagem").startsWith("Processamento realizado com sucesso."));
			assertEquals(1L, value("SELECT COUNT(1) FROM TSIOBCLOG WHERE NUFIN = 25701 AND NROLINHA = 2 AND CODMSGERRO = 9"));
			// no file was uploaded under the key
			assertEquals("Arquivo de retorno n\u00e3o encontrado.", failXml("IntercambioEletronicoDadosBancarioSP.processarArquivoRetorno", "<param chave=\"retorno25799\" layout=\"25701\"/>"));
		} finally {
			// The session attribute is removed before the rows so a later test cannot pick up this
			// file.
			ApplicationServer.httpSession().removeAttribute("retorno25701");
			sql("DELETE FROM TSIOBCLOG WHERE NUFIN = 25701", "DELETE FROM TGFFIN WHERE NUFIN = 25701", "DELETE FROM TSIIRT WHERE CODIGO BETWEEN 25701 AND 25703",
					"DELETE FROM TSIRET WHERE CODIGO BETWEEN 25701 AND 25703");
		}
	}
}
