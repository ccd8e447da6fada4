/*
 * Tests the report viewer service and the report register over TSIRFE. It covers listing a
 * screen's reports, scheduling a report for a recipient, saving one through the generic CRUD
 * service, offering reports by an instance filter, and searching recipients. Each test seeds rows
 * in its own code range, calls a service through its XML entry point, then checks the XML answer
 * or the stored row. Most tests delete what they added in a finally block.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J156: the formatted reports of a screen, as the report viewer offers them. */
public class VisualizadorRelatoriosSPTest extends JobTestCase {

	@Test
	public void listsTheReportsOfAScreen() throws Exception {
		// Two reports sit on different screen ids; only the one whose IDTELA equals the asked
		// resource id must be listed.
		sql("INSERT INTO TSIRFE (CODRFE, NURFE, DESCRICAO, IDTELA) VALUES (15601, 15601, 'Pedido de compra', 'br.com.meldaria.tela15601')",
				"INSERT INTO TSIRFE (CODRFE, NURFE, DESCRICAO, IDTELA) VALUES (15602, 15602, 'Outra tela', 'br.com.meldaria.tela15602')");
		Element reports = callXml("VisualizadorRelatoriosSP.getRelatoriosPorResourceID", "<resourceID id=\"br.com.meldaria.tela15601\"/>").getChild("reports");
		// Each report is reduced to "nuRfe label" and the whole list compared, so an extra report
		// and a wrong label both fail.
		List<String> listed = new ArrayList<String>();
		// JDOM's getChildren returns a raw List here, hence the Object loop variable and the
		// casts.
		for (Object report : reports.getChildren("report")) {
			listed.add(((Element) report).getAttributeValue("nuRfe") + " " + ((Element) report).getAttributeValue("label"));
		}
		assertEquals("[15601 Pedido de compra]", listed.toString());
	}

	/** A report scheduled for a recipient keeps the recipient, who is listed with the schedule; a schedule whose next run falls after its end is refused. */
	@Test
	public void schedulesAReportForItsRecipients() throws Exception {
		sql("INSERT INTO TSIRFE (CODRFE, NURFE, DESCRICAO) VALUES (15611, 15611, 'Vendas do dia')", "INSERT INTO TMDCON (CODCON, NOMECON, EMAIL) VALUES (15611, 'ANA', 'ana@empresa')");
		// %s is the end date. The schedule runs daily at 8:00, only in month 1, from a fixed
		// start, so each format call supplies a different end.
		String agendamento = "<dados><agendamento><hora horas=\"8\" min=\"0\"/><dias todoDia=\"true\"/><meses><mes>1</mes></meses></agendamento>"
				+ "<NURFE>15611</NURFE><SEQUENCIA/><DHINI>15/12/2026 10:00:00</DHINI><DHFIM>%s 10:00:00</DHFIM><EXECUNICA>N</EXECUNICA><DESCRICAO>DIARIO</DESCRICAO>"
				+ "<destinatarios><destinatario><CODDEST>15611</CODDEST></destinatario></destinatarios></dados>";
		try {
			// With the end one day after the start, the next 8:00 run in month 1 falls past the
			// end, so the save is refused with the adjust-dates message.
			assertTrue(failXml("VisualizadorRelatoriosSP.salvarAgendamento", String.format(agendamento, "16/12/2026")).endsWith("Ajuste as datas do agendamento."));
			// A distant end leaves room for that run, so this save is stored and receives a
			// SEQUENCIA.
			callXml("VisualizadorRelatoriosSP.salvarAgendamento", String.format(agendamento, "31/12/2099"));
			// The sequence is read from the table and, together with NURFE, keys the recipient
			// lookup.
			Object sequencia = value("SELECT SEQUENCIA FROM AGENDAMENTORELATORIOFORMATADO WHERE NURFE = 15611");
			Element destinatario = callXml("VisualizadorRelatoriosSP.getDestinatariosDefinidos", "<criterio NURFE=\"15611\" SEQUENCIA=\"" + sequencia + "\"/>")
					.getChild("destinatarios").getChild("destinatario");
			assertEquals("15611", destinatario.getChildText("CODDEST"));
		} finally {
			// Recipients go first, then schedules, because both hang on the report and the contact
			// deleted after them.
			sql("DELETE FROM DESTINATARIORELATORIOFORMATADO WHERE NURFE = 15611", "DELETE FROM AGENDAMENTORELATORIOFORMATADO WHERE NURFE = 15611",
					"DELETE FROM TMDCON WHERE CODCON = 15611", "DELETE FROM TSIRFE WHERE CODRFE = 15611");
		}
	}

	/** A report saved through the register records who saved it; a report tied both to an entity and to a screen id is refused. */
	@Test
	public void recordsWhoSavesAReportAndRefusesOneTiedToEntityAndScreen() throws Exception {
		// A CRUD dataSet for the Relatorio entity: the first %s takes the local fields, the second
		// the key CODRFE.
		String salvar = "<dataSet rootEntity=\"Relatorio\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>%s</localFields>"
				+ "<key><CODRFE>%s</CODRFE></key></dataRow></dataSet>";
		try {
			callXml("CRUDServiceProvider.saveRecord", String.format(salvar, "<NURFE>15631</NURFE><DESCRICAO>Estoque</DESCRICAO>", "15631"));
			// CODUSU is 0, the signed-in user in these tests, showing the register stamps who
			// saved the report.
			assertEquals(0, ((Number) value("SELECT CODUSU FROM TSIRFE WHERE CODRFE = 15631")).intValue());
			// Filling both NUINSTANCIA and IDTELA is refused with the message that they cannot be
			// used together.
			assertTrue(failXml("CRUDServiceProvider.saveRecord", String.format(salvar,
					"<NURFE>15632</NURFE><DESCRICAO>Vendas</DESCRICAO><NUINSTANCIA>1</NUINSTANCIA><IDTELA>br.com.meldaria.tela15632</IDTELA>", "15632"))
					.contains("não podem ser utilizados em conjunto"));
		} finally {
			sql("DELETE FROM TSIRFE WHERE CODRFE IN (15631, 15632)");
		}
	}

	/** A report with a filter of its instance is offered only for a row that the filter takes. */
	@Test
	public void offersAReportOnlyForTheRowsItsFilterTakes() throws Exception {
		// The instance number is taken from TDDINS by the name Parceiro, so no fixed number is
		// assumed. The filter takes only partners with CLIENTE 'S'; the doubled quotes escape the
		// inner quotes in SQL.
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, CLIENTE) VALUES (15641, 'CLIENTE', 'S')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC, CLIENTE) VALUES (15642, 'FORNECEDOR', 'N')",
				"INSERT INTO TSIRFE (CODRFE, NURFE, DESCRICAO, NUINSTANCIA, EXPFILTROINSTANCIA) SELECT 15641, 15641, 'Ficha do cliente', NUINSTANCIA, 'this.CLIENTE = ''S''' FROM TDDINS WHERE NOMEINSTANCIA = 'Parceiro'");
		try {
			String pedido = "<instancia nome=\"Parceiro\"><pk name=\"CODPARC\">%s</pk></instancia>";
			// Partner 15641 is a client, so the filter takes it and one report is offered. For
			// 15642, which is not, none is offered.
			assertEquals(1, callXml("VisualizadorRelatoriosSP.getRelatoriosDisponiveisPorInstancia", String.format(pedido, "15641")).getChild("relatorios").getChildren().size());
			assertEquals(0, callXml("VisualizadorRelatoriosSP.getRelatoriosDisponiveisPorInstancia", String.format(pedido, "15642")).getChild("relatorios").getChildren().size());
		} finally {
			sql("DELETE FROM TSIRFE WHERE CODRFE = 15641", "DELETE FROM TGFPAR WHERE CODPARC IN (15641, 15642)");
		}
	}

	/** The recipients offered for a schedule are the active contacts whose name holds the typed text. */
	@Test
	public void offersTheActiveRecipientsWhoseNameHoldsTheText() throws Exception {
		// Both contacts are active and only MARIANA contains rian, so JOAO shows that non-matching
		// names are left out.
		sql("INSERT INTO TMDCON (CODCON, NOMECON, EMAIL, ATIVO) VALUES (15651, 'MARIANA', 'mariana@empresa', 'S')",
				"INSERT INTO TMDCON (CODCON, NOMECON, ATIVO) VALUES (15652, 'JOAO', 'S')");
		try {
			Element destinatarios = callXml("VisualizadorRelatoriosSP.getDestinatarios", "<criterio FILTRO=\"rian\"/>").getChild("destinatarios");
			assertEquals(1, destinatarios.getChildren().size());
			// NOMEDEST joins the name and the e-mail with ' - '.
			assertEquals("MARIANA - mariana@empresa", destinatarios.getChild("destinatario").getChildText("NOMEDEST"));
		} finally {
			sql("DELETE FROM TMDCON WHERE CODCON IN (15651, 15652)");
		}
	}
}
