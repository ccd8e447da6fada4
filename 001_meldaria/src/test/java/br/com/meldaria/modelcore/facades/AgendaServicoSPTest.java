/*
 * Drives the agenda service through XML calls against rows inserted directly into the agenda,
 * item, company, executant, partner and parameter tables, then reads the outcome back with SQL.
 * Every test except the first wraps its checks in try/finally, so the rows it inserted are deleted
 * even when an assertion fails. Tests that touch the shared company 1 first record whether it
 * existed. The finally block then either resets only the changed columns, to NULL or to a value
 * read beforehand, or deletes the row the MERGE created. The parameter caches are cleared after
 * each TSIPAR change so the service reads the new values.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J109: deleting an appointment of a series also deletes the later ones still open, and keeps those already attended; a new
 * appointment over another is fitted in, and one over a blocked slot is refused; the history shows a missed appointment as an
 * absence with its cancellation note; the day's agenda of an executant shows the hours outside the work schedule and the
 * bookings; the services of an agenda, and the customers to bill, are priced by the company's model note under its operation
 * type's latest version, and billing an attended agenda in a note copied from the model ends at the base's registration and
 * company licence check that each note save runs first; a service takes as many agenda slots as its time needs, the executants
 * and services of a customer's agendas are listed for billing, a service's hours are saved and the customer's open agendas are
 * marked attended; a person from the quick form needs the CPF the company asks for, and its save ends at the application profile.
 */
public class AgendaServicoSPTest extends JobTestCase {

	@Test
	public void deletesTheAppointmentAndTheLaterOpenOnesOfItsSeries() throws Exception {
		// Four agendas a week apart form one series: the first has no origin and the other three
		// point to it through NUAGENDAORIGEM; their statuses are '1', '2', '4' and '1'.
		sql("INSERT INTO TGFCAS (NUAGENDA, NUAGENDAORIGEM, DTAGENDA, STATUS) VALUES (10901, NULL, DATE '2026-03-02', '1')",
				"INSERT INTO TGFCAS (NUAGENDA, NUAGENDAORIGEM, DTAGENDA, STATUS) VALUES (10902, 10901, DATE '2026-03-09', '2')",
				"INSERT INTO TGFCAS (NUAGENDA, NUAGENDAORIGEM, DTAGENDA, STATUS) VALUES (10903, 10901, DATE '2026-03-16', '4')",
				"INSERT INTO TGFCAS (NUAGENDA, NUAGENDAORIGEM, DTAGENDA, STATUS) VALUES (10904, 10901, DATE '2026-03-23', '1')");
		callXml("AgendaServicoSP.excluirAgendamento", "<params nuAgenda=\"10901\" excluirTodos=\"true\"/>");
		// LISTAGG joins the surviving keys in order. A single survivor shows that deleting the
		// head with excluirTodos removed the head and both later rows not in status '4', while the
		// status-'4' row stayed.
		assertEquals("10903", String.valueOf(value("SELECT LISTAGG(NUAGENDA, ',') WITHIN GROUP (ORDER BY NUAGENDA) FROM TGFCAS WHERE NUAGENDA BETWEEN 10901 AND 10904")));
	}

	@Test
	public void deletesALaterAppointmentWithTheRestOfItsSeriesAndRefusesAnAttendedOne() throws Exception {
		// Same series shape as above, with the status-'4' row now last, so that the deletion below
		// can start in the middle of the series.
		sql("INSERT INTO TGFCAS (NUAGENDA, NUAGENDAORIGEM, DTAGENDA, STATUS) VALUES (10911, NULL, DATE '2026-03-02', '1')",
				"INSERT INTO TGFCAS (NUAGENDA, NUAGENDAORIGEM, DTAGENDA, STATUS) VALUES (10912, 10911, DATE '2026-03-09', '2')",
				"INSERT INTO TGFCAS (NUAGENDA, NUAGENDAORIGEM, DTAGENDA, STATUS) VALUES (10913, 10911, DATE '2026-03-16', '1')",
				"INSERT INTO TGFCAS (NUAGENDA, NUAGENDAORIGEM, DTAGENDA, STATUS) VALUES (10914, 10911, DATE '2026-03-23', '4')");
		try {
			// Starting from the second row, excluirTodos removes that row and the following open
			// one, but not the earlier head.
			callXml("AgendaServicoSP.excluirAgendamento", "<params nuAgenda=\"10912\" excluirTodos=\"true\"/>");
			// Expected survivors are the head, which lies before the starting row, and the
			// status-'4' row.
			assertEquals("10911,10914", String.valueOf(value("SELECT LISTAGG(NUAGENDA, ',') WITHIN GROUP (ORDER BY NUAGENDA) FROM TGFCAS WHERE NUAGENDA BETWEEN 10911 AND 10914")));
			// Deleting the status-'4' row on its own is refused, and the expected text names the
			// status that blocked it.
			assertEquals("N\u00e3o foi poss\u00edvel excluir este agendamento. Status do agendamento n\u00e3o permite a exclus\u00e3o: 4",
					failXml("AgendaServicoSP.excluirAgendamento", "<params nuAgenda=\"10914\"/>"));
		} finally {
			sql("DELETE FROM TGFCAS WHERE NUAGENDA BETWEEN 10911 AND 10914");
		}
	}

	@Test
	public void fitsInAnAppointmentOverAnotherAndRefusesOneOverABlockedSlot() throws Exception {
		// hadCompany decides the cleanup: an existing company 1 only gets its hours nulled,
		// otherwise the row the MERGE created is deleted.
		boolean hadCompany = ((Number) value("SELECT COUNT(*) FROM TGFEMP WHERE CODEMP = 1")).intValue() > 0;
		// Company hours run from 8 to 18. Agenda times are hhmm integers (900 = 09:00): 10905
		// holds 900–1000 for the customer with status '0', and 10906 holds 1400–1500 with status
		// '2'.
		sql("MERGE INTO TGFEMP (CODEMP, HORAINICIAL, HORAFINAL) KEY (CODEMP) VALUES (1, 8, 18)",
				"INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (10905, 'EXECUTANTE AGENDA')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (10905, 'CLIENTE AGENDA')",
				"INSERT INTO TGFCAS (NUAGENDA, CODEMP, CODEXEC, CODPARC, DTAGENDA, HRAGENDA, HRFINALAGENDA, STATUS) VALUES (10905, 1, 10905, 10905, DATE '2026-03-02', 900, 1000, '0')",
				"INSERT INTO TGFCAS (NUAGENDA, CODEMP, CODEXEC, DTAGENDA, HRAGENDA, HRFINALAGENDA, STATUS) VALUES (10906, 1, 10905, DATE '2026-03-02', 1400, 1500, '2')");
		try {
			// Booking 930–1030 overlaps 10905 by half an hour. The save still succeeds, and the
			// returned warnings JSON mentions the customer's name.
			String avisos = callXml("AgendaServicoSP.salvarAgendamento", "<params codParc=\"10905\" codExec=\"10905\" dtAgenda=\"02/03/2026\" hrAgenda=\"930\" hrFinal=\"1030\" status=\"0\"/>").getChildText("json");
			assertTrue(avisos, avisos.contains("CLIENTE AGENDA"));
			// The fitted-in booking is stored with status '3', not the requested '0'.
			assertEquals("3", value("SELECT STATUS FROM TGFCAS WHERE CODEXEC = 10905 AND HRAGENDA = 930"));
			// 1430–1530 overlaps agenda 10906, whose status '2' makes its slot blocked, so this
			// save is refused outright.
			assertEquals("Agendamento em horário bloqueado não é permitido.", failXml("AgendaServicoSP.salvarAgendamento",
					"<params codParc=\"10905\" codExec=\"10905\" dtAgenda=\"02/03/2026\" hrAgenda=\"1430\" hrFinal=\"1530\" status=\"0\"/>"));
			// a series fixed from before the appointment, and the pricing of a company with no model note, are refused
			assertEquals("Data inicial para fixar o agendamento deve ser maior ou igual a data do agendamento original.", failXml("AgendaServicoSP.salvarAgendamento",
					"<params codParc=\"10905\" codExec=\"10905\" dtAgenda=\"02/03/2026\" hrAgenda=\"1100\" hrFinal=\"1200\" status=\"0\"><fixar dtInicioFixar=\"01/03/2026\" dtFinalFixar=\"30/03/2026\"/></params>"));
			// Only the quoted name of the missing setting is checked, not the full message.
			assertTrue(failXml("AgendaServicoSP.getItensHistorico", "<params nuAgenda=\"10905\"/>").contains("'Modelo de nota e pedidos'"));
		} finally {
			// The company statement picked by hadCompany is last, after the agenda, executant and
			// partner rows are gone.
			sql("DELETE FROM TGFCAS WHERE CODEXEC = 10905", "DELETE FROM TGFVEN WHERE CODVEND = 10905", "DELETE FROM TGFPAR WHERE CODPARC = 10905",
					hadCompany ? "UPDATE TGFEMP SET HORAINICIAL = NULL, HORAFINAL = NULL WHERE CODEMP = 1" : "DELETE FROM TGFEMP WHERE CODEMP = 1");
		}
	}

	@Test
	public void showsAMissedAppointmentInTheHistoryAsAnAbsenceWithItsNote() throws Exception {
		// Two missed agendas from yesterday for the same executant, both status '6'. They differ
		// only in MOTIVOCANCELADO ('2' against '0') and in their notes.
		sql("INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (10907, 'EXECUTANTE FALTA')",
				"INSERT INTO TGFCAS (NUAGENDA, CODEMP, CODEXEC, CODPARC, DTAGENDA, HRAGENDA, STATUS, MOTIVOCANCELADO, OBSCANCELADO) VALUES (10907, 1, 10907, 10907, SYSDATE - 1, 900, '6', '2', 'NAO VEIO')",
				"INSERT INTO TGFCAS (NUAGENDA, CODEMP, CODEXEC, CODPARC, DTAGENDA, HRAGENDA, STATUS, MOTIVOCANCELADO, OBSCANCELADO) VALUES (10908, 1, 10907, 10907, SYSDATE - 1, 1000, '6', '0', 'DESMARCOU')");
		try {
			// status F with qtdDias 30 asks for the last thirty days of absences, a window that
			// includes yesterday.
			String historico = callXml("AgendaServicoSP.getExecutantesHistorico", "<params codParc=\"10907\" qtdDias=\"30\" status=\"F\"/>").getChildText("json");
			// Only the row with reason '2' is listed. Its note appears and the other row's note
			// does not, so the reason code decides which cancelled rows count as absences.
			assertTrue(historico, historico.contains("\"status\":\"Falta\"") && historico.contains("NAO VEIO") && !historico.contains("DESMARCOU"));
		} finally {
			sql("DELETE FROM TGFCAS WHERE CODEXEC = 10907", "DELETE FROM TGFVEN WHERE CODVEND = 10907");
		}
	}

	@Test
	public void showsAnExecutantsDayWithTheHoursOutsideTheScheduleAndTheBookings() throws Exception {
		boolean hadCompany = ((Number) value("SELECT COUNT(*) FROM TGFEMP WHERE CODEMP = 1")).intValue() > 0;
		// The executant's workload has two shifts on DIASEM 2, 800–1200 and 1300–1700, inside
		// company hours 8 to 18, with one booking at 900–1000.
		sql("MERGE INTO TGFEMP (CODEMP, HORAINICIAL, HORAFINAL) KEY (CODEMP) VALUES (1, 8, 18)",
				"INSERT INTO TGFVEN (CODVEND, APELIDO, CODEMP, TIPVEND, CODCARGAHOR) VALUES (10909, 'EXECUTANTE DIA', 1, 'E', 10909)",
				"INSERT INTO TFPHOR (CODCARGAHOR, DIASEM, TURNO, ENTRADA, SAIDA) VALUES (10909, 2, 1, 800, 1200)",
				"INSERT INTO TFPHOR (CODCARGAHOR, DIASEM, TURNO, ENTRADA, SAIDA) VALUES (10909, 2, 2, 1300, 1700)",
				"INSERT INTO TGFCAS (NUAGENDA, CODEMP, CODEXEC, DTAGENDA, HRAGENDA, HRFINALAGENDA, STATUS) VALUES (10909, 1, 10909, DATE '2026-03-02', 900, 1000, '0')");
		try {
			String dia = callXml("AgendaServicoSP.getAgendamentos", "<params dtIni=\"02/03/2026\" executantes=\"10909\"/>").getChildText("json");
			// Expected gaps: 12:00–13:00 between the shifts, and 17:00–18:00 from the last exit to
			// company close. The first entry equals the company start, so no morning gap appears,
			// and the booking is listed by its number.
			assertTrue(dia, dia.contains("{\"horaInicial\":\"12:00\",\"horaFinal\":\"13:00\"") && dia.contains("{\"horaInicial\":\"17:00\",\"horaFinal\":\"18:00\"")
					&& dia.contains("\"nuAgenda\":10909"));
		} finally {
			sql("DELETE FROM TGFCAS WHERE NUAGENDA = 10909", "DELETE FROM TFPHOR WHERE CODCARGAHOR = 10909", "DELETE FROM TGFVEN WHERE CODVEND = 10909",
					hadCompany ? "UPDATE TGFEMP SET HORAINICIAL = NULL, HORAFINAL = NULL WHERE CODEMP = 1" : "DELETE FROM TGFEMP WHERE CODEMP = 1");
		}
	}
	@Test
	public void pricesTheAgendasServicesByTheCompanysModelNoteAndItsBillingEndsAtTheLicenceCheck() throws Exception {
		boolean hadCompany = ((Number) value("SELECT COUNT(*) FROM TGFEMP WHERE CODEMP = 1")).intValue() > 0;
		// Company 1 names note 10910 as its agenda model. Operation type 10910 has two versions,
		// and the model's header points to the earlier one, while the sales type has a single
		// version. The price table sets product 10910 at 55.
		sql("MERGE INTO TGFEMP (CODEMP, NOTAMODELODAGENDA) KEY (CODEMP) VALUES (1, 10910)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('os.tipo.tabela.preco', 0, 'I', 1)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.decimais.custo', 0, 'I', 2)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.tipo.custo', 0, 'I', 1)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('com.mascara.perc.desc', 0, 'T', '#,##0.00')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (10910, TIMESTAMP '2025-01-01 00:00:00', 'P')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (10910, TIMESTAMP '2026-01-01 00:00:00', 'P')",
				"UPDATE TGFTOP SET RATAUTPROD = 'N' WHERE CODTIPOPER = 10910",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (10910, TIMESTAMP '2026-01-01 00:00:00')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (10910, 'CLIENTE FATURAR')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, USOPROD, CODVOL) VALUES (10910, 'CORTE', 'S', 'UN')",
				"INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (10910, 0, DATE '2026-01-01')",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (10910, 10910, 0, ' ', 55)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, CODTIPVENDA, DHTIPVENDA, TIPMOV, DTNEG) VALUES (10910, 1, 10910, 10910, TIMESTAMP '2025-01-01 00:00:00', 10910, TIMESTAMP '2026-01-01 00:00:00', 'P', DATE '2026-01-02')",
				"INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (10910, 'EXECUTANTE FATURAR')",
				"INSERT INTO TGFCAS (NUAGENDA, CODEMP, CODPARC, CODEXEC, DTAGENDA, HRAGENDA, STATUS) VALUES (10910, 1, 10910, 10910, DATE '2026-03-02', 900, '1')",
				"INSERT INTO TGFIAS (NUAGENDA, SEQUENCIA, CODSERV) VALUES (10910, 1, 10910)");
		// The four parameters merged above are only seen once the caches are cleared.
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// The agenda's single service is priced at 55 from the TGFEXC row, and the products
			// list is empty.
			assertEquals("{\"servicos\":[{\"valor\":\"55\",\"servico\":\"CORTE\"}],\"produtos\":[]}",
					callXml("AgendaServicoSP.getItensHistorico", "<params nuAgenda=\"10910\"/>").getChildText("json"));
			// For this customer in the one-day window, both totals equal the single 55 service.
			assertEquals("{\"clientes\":[{\"totalGeral\":\"55\",\"totalFatura\":\"55\",\"codParc\":\"10910\",\"nome\":\"CLIENTE FATURAR\",\"status\":\"N\"}]}",
					callXml("AgendaServicoSP.getClientesFaturar", "<params codParc=\"10910\" dataIni=\"02/03/2026\" dataFim=\"02/03/2026\"/>").getChildText("json"));
			// The agenda is marked attended first, so the billing call that follows has an
			// attended agenda to bill.
			callXml("AgendaServicoSP.marcarAgendamentosComoAtendido", "<params nuAgendas=\"10910\" atendido=\"S\"/>");
			String erro = failXml("AgendaServicoSP.faturar", "<params dataIni=\"02/03/2026\" dataFim=\"02/03/2026\"><parceiros><parceiro codParc=\"10910\"/></parceiros></params>");
			assertTrue(erro, erro.contains("Erro ao inicializar profile Meldaria"));
		} finally {
			// The TGFITE and TGFCAB deletes match on the customer, which also covers any note the
			// billing copied from the model before it failed.
			sql("DELETE FROM TGFIAS WHERE NUAGENDA = 10910", "DELETE FROM TGFCAS WHERE NUAGENDA = 10910", "DELETE FROM TGFITE WHERE NUNOTA IN (SELECT NUNOTA FROM TGFCAB WHERE CODPARC = 10910)",
					"DELETE FROM TGFCAB WHERE CODPARC = 10910",
					"DELETE FROM TGFEXC WHERE NUTAB = 10910", "DELETE FROM TGFTAB WHERE NUTAB = 10910", "DELETE FROM TGFPRO WHERE CODPROD = 10910",
					"DELETE FROM TGFPAR WHERE CODPARC = 10910", "DELETE FROM TGFVEN WHERE CODVEND = 10910", "DELETE FROM TGFTPV WHERE CODTIPVENDA = 10910", "DELETE FROM TGFTOP WHERE CODTIPOPER = 10910",
					"DELETE FROM TSIPAR WHERE CHAVE IN ('os.tipo.tabela.preco', 'com.decimais.custo', 'com.tipo.custo', 'com.mascara.perc.desc')",
					hadCompany ? "UPDATE TGFEMP SET NOTAMODELODAGENDA = NULL WHERE CODEMP = 1" : "DELETE FROM TGFEMP WHERE CODEMP = 1");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
	@Test
	public void listsTheExecutantsAndServicesToBillSavesTheHoursAndMarksTheCustomersAttended() throws Exception {
		boolean hadCompany = ((Number) value("SELECT COUNT(*) FROM TGFEMP WHERE CODEMP = 1")).intValue() > 0;
		// The old INTERVALO is read for the restore; a null value concatenates as null, which SQL
		// reads as NULL.
		Object intervalo = value("SELECT INTERVALO FROM TGFEMP WHERE CODEMP = 1");
		// Slots are 30 minutes, and the service time of 1h40 is kept as the time of day in a
		// TEMPOSERV timestamp.
		sql("MERGE INTO TGFEMP (CODEMP, INTERVALO) KEY (CODEMP) VALUES (1, 30)", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (10911, 'CLIENTE ATENDIDO')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, USOPROD, TEMPOSERV) VALUES (10911, 'CORTE', 'S', TIMESTAMP '2000-01-01 01:40:00')",
				"INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (10911, 'EXECUTANTE')",
				"INSERT INTO TGFCAS (NUAGENDA, CODEMP, CODPARC, CODEXEC, DTAGENDA, HRAGENDA, STATUS) VALUES (10911, 1, 10911, 10911, DATE '2026-03-02', 900, '1')",
				"INSERT INTO TGFIAS (NUAGENDA, SEQUENCIA, CODSERV) VALUES (10911, 1, 10911)");
		try {
			// a service of 1h40 takes four slots of 30 minutes
			String modulos = callXml("AgendaServicoSP.getModulosServico", "<params codServ=\"10911\"/>").getChildText("json");
			// 100 minutes / 30 = 3.33, rounded up to 4 slots.
			assertTrue(modulos, modulos.contains("\"qtdModulos\":\"4\""));
			// This fragment closes the params element, so each call appends it after its own
			// attributes.
			String periodo = " dataIni=\"02/03/2026\" dataFim=\"02/03/2026\" status=\"N\"/>";
			String executantes = callXml("AgendaServicoSP.getExecutantesFaturar", "<params codParc=\"10911\"" + periodo).getChildText("json");
			// The agenda's HRAGENDA 900 comes back formatted as 09:00 next to the date.
			assertTrue(executantes, executantes.contains("\"horario\":\"02/03/2026 09:00\""));
			// Sets item 1 to 900–1040; the next read shows the end as 10:40.
			callXml("AgendaServicoSP.salvarHorarioServico", "<params nuAgenda=\"10911\" sequencia=\"1\" horaInicial=\"900\" horaFinal=\"1040\"/>");
			String servicos = callXml("AgendaServicoSP.getServicosFaturar", "<params nuAgenda=\"10911\"/>").getChildText("json");
			assertTrue(servicos, servicos.contains("\"horaFinal\":\"10:40\""));
			callXml("AgendaServicoSP.marcarClientesComoAtendido", "<params codParcs=\"10911\"" + periodo);
			// All of the customer's open agendas in the period go to status '4'.
			assertEquals("4", value("SELECT STATUS FROM TGFCAS WHERE NUAGENDA = 10911"));
		} finally {
			sql("DELETE FROM TGFIAS WHERE NUAGENDA = 10911", "DELETE FROM TGFCAS WHERE NUAGENDA = 10911", "DELETE FROM TGFVEN WHERE CODVEND = 10911",
					"DELETE FROM TGFPRO WHERE CODPROD = 10911", "DELETE FROM TGFPAR WHERE CODPARC = 10911",
					hadCompany ? "UPDATE TGFEMP SET INTERVALO = " + intervalo + " WHERE CODEMP = 1" : "DELETE FROM TGFEMP WHERE CODEMP = 1");
		}
	}

	@Test
	public void aPersonFromTheQuickFormNeedsTheCpfTheCompanyAsksAndEndsAtTheProfileAndACustomersOverdueDebtIsShown() throws Exception {
		boolean hadCompany = ((Number) value("SELECT COUNT(*) FROM TGFEMP WHERE CODEMP = 1")).intValue() > 0;
		// VALIDACPFCNPJ and the company city are read first so the finally block can put them
		// back.
		Object valida = value("SELECT VALIDACPFCNPJ FROM TGFEMP WHERE CODEMP = 1");
		Object cidade = value("SELECT CODCID FROM TSIEMP WHERE CODEMP = 1");
		sql("MERGE INTO TGFEMP (CODEMP, VALIDACPFCNPJ) KEY (CODEMP) VALUES (1, 'S')", "INSERT INTO TSICID (CODCID, NOMECID) VALUES (10912, 'CIDADE')",
				"UPDATE TSIEMP SET CODCID = 10912 WHERE CODEMP = 1", "MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mge.critica.inscricao.estadual', 0, 'I', 0)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, COMOCONHECEU) VALUES (10912, 'CLIENTE AGENDA', 'Indicacao 10912')");
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// A name and a phone but no CPF: the company's VALIDACPFCNPJ 'S' refuses the save.
			assertEquals("Configura\u00e7\u00e3o da empresa determina que o CPF deve ser informado.",
					failXml("AgendaServicoSP.inserirParceiro", "<params fone=\"1199\"><nome>CLIENTE RAPIDO</nome></params>"));
			// the partner's save asks whether the checkout is installed
			assertEquals("Erro ao inicializar profile Meldaria", failXml("AgendaServicoSP.inserirParceiro", "<params cpf=\"12345678909\"><nome>CLIENTE RAPIDO</nome></params>"));
			// The search "INDICACAO 1091" finds 'Indicacao 10912', so it matches a leading part of
			// the text regardless of case.
			assertTrue(callXml("AgendaServicoSP.getComoConheceu", "<criteria><query>INDICACAO 1091</query></criteria>").getChildText("json").contains("Indicacao 10912"));
			// One receivable (RECDESP 1) of 100 that fell due yesterday puts the customer in
			// debit.
			sql("INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, RECDESP, VLRDESDOB, DTVENC) VALUES (10912, 1, 10912, 1, 100, SYSDATE - 1)");
			assertEquals("{\"observacao\":\"\",\"emDebito\":\"true\"}", callXml("AgendaServicoSP.getInfoCliente", "<params codParc=\"10912\"/>").getChildText("json"));
		} finally {
			// A null city becomes the NULL literal, and a stored VALIDACPFCNPJ is re-quoted as
			// text.
			sql("DELETE FROM TGFFIN WHERE NUFIN = 10912", "DELETE FROM TGFPAR WHERE CODPARC = 10912", "DELETE FROM TSIPAR WHERE CHAVE = 'mge.critica.inscricao.estadual'",
					"UPDATE TSIEMP SET CODCID = " + (cidade == null ? "NULL" : cidade) + " WHERE CODEMP = 1", "DELETE FROM TSICID WHERE CODCID = 10912",
					hadCompany ? "UPDATE TGFEMP SET VALIDACPFCNPJ = " + (valida == null ? "NULL" : "'" + valida + "'") + " WHERE CODEMP = 1" : "DELETE FROM TGFEMP WHERE CODEMP = 1");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
