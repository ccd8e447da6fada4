/*
 * Each test saves or removes records through CRUDServiceProvider with requests built by save and
 * remove. Because the requests name no crudListener, the listeners bound to each entity are the
 * ones that apply. Results are checked either as stored columns read through value or as the error
 * message failXml answers. Keys sit around 31901 so the finally blocks can delete exactly what
 * each test created, including rows the listeners write on their own. Tests that change TSIPAR
 * clear the parameter caches before and after use.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * Registry listeners (part 003's and those bound later), bound to their entities and reached through the CRUD service's saves
 * (J168): the rules each applies on a good save and on a mistaken one.
 */
public class CadastroListenersTest extends JobTestCase {

	/**
	 * Builds a saveRecord request: local holds the field elements to write and key the key
	 * elements. An empty key gives an empty key element, which the payroll company and course
	 * category saves use, carrying their identifiers among the local fields instead.
	 */
	private static String save(String entity, String local, String key) {
		return "<dataSet rootEntity=\"" + entity + "\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>" + local
				+ "</localFields><key>" + key + "</key></dataRow></dataSet>";
	}

	/**
	 * Builds a removeRecord request whose id element holds the key fields of the record to remove.
	 */
	private static String remove(String entity, String id) {
		return "<entity rootEntity=\"" + entity + "\"><id>" + id + "</id></entity>";
	}

	@Test
	public void agencyEmailIsStoredInLowerCaseAndMustBeValid() throws Exception {
		try {
			// The mixed-case address is saved as given and read back in lower case.
			callXml("CRUDServiceProvider.saveRecord", save("AgenciaBancaria", "<NOMEAGE>AGENCIA</NOMEAGE><EMAIL>Contato@Banco.COM.BR</EMAIL>", "<CODAGE>31901</CODAGE><CODBCO>1</CODBCO>"));
			assertEquals("contato@banco.com.br", value("SELECT EMAIL FROM TSIAGE WHERE CODAGE = 31901"));
			// A second save on the same key with an address containing no @ is refused.
			assertEquals("Informe um E-Mail válido.",
					failXml("CRUDServiceProvider.saveRecord", save("AgenciaBancaria", "<EMAIL>sem-arroba</EMAIL>", "<CODAGE>31901</CODAGE><CODBCO>1</CODBCO>")));
		} finally {
			sql("DELETE FROM TSIAGE WHERE CODAGE = 31901");
		}
	}

	@Test
	public void taxAdjustmentsAreNumberedInTheirPeriodAndTheirCodeMatchesTheirType() throws Exception {
		// Fields shared by every adjustment below: company 1, period 01/01/2026, TIPAPURACAO 2 and
		// tax type I.
		String comum = "<CODEMP>1</CODEMP><DTREF>01/01/2026</DTREF><TIPAPURACAO>2</TIPAPURACAO><TIPIMPOSTO>I</TIPIMPOSTO>";
		try {
			callXml("CRUDServiceProvider.saveRecord", save("AjusteApuracao", comum + "<CODAJUSTE>021</CODAJUSTE>", "<NUAJA>31901</NUAJA>"));
			callXml("CRUDServiceProvider.saveRecord", save("AjusteApuracao", comum + "<CODAJUSTE>022</CODAJUSTE>", "<NUAJA>31902</NUAJA>"));
			// Adjustments 31901 and 31902 share company, period and type, so the second is
			// numbered 2 after the first's 1.
			assertEquals(new BigDecimal(2), value("SELECT SEQUENCIA FROM TGFAJA WHERE NUAJA = 31902"));
			// Code 031 is refused under the shared fields that accepted 021 and 022. Only the
			// start of the message is fixed.
			assertTrue(failXml("CRUDServiceProvider.saveRecord", save("AjusteApuracao", comum + "<CODAJUSTE>031</CODAJUSTE>", "<NUAJA>31903</NUAJA>"))
					.startsWith("Cód.Ajuste não confere com o Tipo Ajuste"));
			// With tax type D and no UF field, the save is refused and asks for the adjustment's
			// UF.
			assertEquals("Informe a UF do ajuste de apuração.", failXml("CRUDServiceProvider.saveRecord", save("AjusteApuracao",
					"<CODEMP>1</CODEMP><DTREF>01/01/2026</DTREF><TIPAPURACAO>2</TIPAPURACAO><TIPIMPOSTO>D</TIPIMPOSTO>", "<NUAJA>31904</NUAJA>")));
		} finally {
			sql("DELETE FROM TGFAJA WHERE NUAJA BETWEEN 31901 AND 31904");
		}
	}

	@Test
	public void managerialUnitsHangUnderTheirParentLevelAndKeepTheirChildren() throws Exception {
		// The mask '99.99' gives unit codes two levels of two digits each, such as 31.00 and 31.01
		// below.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.mascara.unidadegerencial', 0, 'T', '99.99')");
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// The first level is saved first so that 31.01 finds its parent.
			callXml("CRUDServiceProvider.saveRecord", save("UnidadeGerencial", "<UNIDADE>31.00</UNIDADE>", "<CODUNG>31901</CODUNG>"));
			callXml("CRUDServiceProvider.saveRecord", save("UnidadeGerencial", "<UNIDADE>31.01</UNIDADE>", "<CODUNG>31902</CODUNG>"));
			// 31.01 hangs under the unit saved as 31.00 (CODUNG 31901), and its GRAU is stored as
			// 3.
			assertEquals(new BigDecimal(31901), value("SELECT CODUNGPAI FROM TMIUNG WHERE CODUNG = 31902"));
			assertEquals(new BigDecimal(3), value("SELECT GRAU FROM TMIUNG WHERE CODUNG = 31902"));
			// No unit 32.00 exists, so 32.01 has no parent and is refused.
			assertTrue(failXml("CRUDServiceProvider.saveRecord", save("UnidadeGerencial", "<UNIDADE>32.01</UNIDADE>", "<CODUNG>31903</CODUNG>"))
					.startsWith("Registro pai não encontrado."));
			// 31901 still has child 31902, so its removal is refused.
			assertEquals("Esse registro possui filhos, eles devem ser excluídos primeiro.",
					failXml("CRUDServiceProvider.removeRecord", remove("UnidadeGerencial", "<CODUNG>31901</CODUNG>")));
		} finally {
			sql("DELETE FROM TMIUNG WHERE CODUNG BETWEEN 31901 AND 31903", "DELETE FROM TSIPAR WHERE CHAVE = 'mge.mascara.unidadegerencial'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	@Test
	public void timeClockRecordsTheShiftsMissedSinceTheLastPunch() throws Exception {
		// Workload 31901 has shifts 1 and 2 on each weekday 1 to 7, which SYSTEM_RANGE generates,
		// with no weekly rest day, so every day has two shifts to punch.
		sql("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CODCARGAHOR) VALUES (1, 31901, 'FUNCIONARIO', 31901)",
				"INSERT INTO TFPHOR (CODCARGAHOR, DIASEM, TURNO, DESCANSOSEM) SELECT 31901, X, 1, 'N' FROM SYSTEM_RANGE(1, 7)",
				"INSERT INTO TFPHOR (CODCARGAHOR, DIASEM, TURNO, DESCANSOSEM) SELECT 31901, X, 2, 'N' FROM SYSTEM_RANGE(1, 7)");
		String ponto = "<ENTRADA>800</ENTRADA><SAIDA>1200</SAIDA>";
		try {
			// Dates are day first, so the two punches fall on the 5th and the 7th, both in shift
			// 1.
			callXml("CRUDServiceProvider.saveRecord", save("ControlePonto", ponto,
					"<CODEMP>1</CODEMP><CODFUNC>31901</CODFUNC><DTMOV>05/01/2026</DTMOV><TURNO>1</TURNO>"));
			callXml("CRUDServiceProvider.saveRecord", save("ControlePonto", ponto,
					"<CODEMP>1</CODEMP><CODFUNC>31901</CODFUNC><DTMOV>07/01/2026</DTMOV><TURNO>1</TURNO>"));
			// the second shift of the 5th and both shifts of the 6th were missed
			assertEquals(3L, ((Number) value("SELECT COUNT(*) FROM TFPPON WHERE CODFUNC = 31901 AND FALTA = 'S'")).longValue());
		} finally {
			sql("DELETE FROM TFPPON WHERE CODFUNC = 31901", "DELETE FROM TFPHOR WHERE CODCARGAHOR = 31901", "DELETE FROM TFPFUN WHERE CODFUNC = 31901");
		}
	}

	/** A course's lessons are numbered in it; removing a course with an enrolment reaches the enrolment's removal, which ends at
	 * the application profile (the enrolments' table has dictionary fields). */
	@Test
	public void removingACourseWithAnEnrolmentEndsAtTheApplicationProfile() throws Exception {
		try {
			callXml("CRUDServiceProvider.saveRecord", save("CursoUniversidade", "<NAME>CURSO</NAME><CATEGORY>31901</CATEGORY>", "<ID>31901</ID>"));
			callXml("CRUDServiceProvider.saveRecord", save("AulaUniversidade", "<ID_CURSO>31901</ID_CURSO>", "<ID>31901</ID>"));
			callXml("CRUDServiceProvider.saveRecord", save("AulaUniversidade", "<ID_CURSO>31901</ID_CURSO>", "<ID>31902</ID>"));
			// Lessons are numbered within their course, so the second lesson saved gets SORTORDER
			// 2.
			assertEquals(new BigDecimal(2), value("SELECT SORTORDER FROM AULAS WHERE ID = 31902"));
			// The enrolment, student and course-user rows go in by SQL after the lessons exist, so
			// the course removal reaches them.
			sql("INSERT INTO AULA_ALUNOS (ID_AULA, ALUNO, TEMPO_PERMANECIDO) VALUES (31901, 31901, 10)",
					"INSERT INTO USUARIO (ID) VALUES (31901)", "INSERT INTO COURSE_USER (USERID, COURSEID) VALUES (31901, 31901)");
			assertEquals("Erro ao inicializar profile Meldaria", failXml("CRUDServiceProvider.removeRecord", remove("CursoUniversidade", "<ID>31901</ID>")));
		} finally {
			sql("DELETE FROM AULA_ALUNOS WHERE ID_AULA IN (31901, 31902)", "DELETE FROM COURSE_USER WHERE COURSEID = 31901",
					"DELETE FROM AULAS WHERE ID_CURSO = 31901", "DELETE FROM COURSE WHERE ID = 31901", "DELETE FROM USUARIO WHERE ID = 31901");
		}
	}

	/** Working hours take only turns 1 to 4, a separation criterion must be SQL, a trip takes its company's MDF-e environment, a new
	 * formatted report is no model and its creator may use it, an enrolment gives the student the course's lessons, an alternative unit
	 * is no product's main unit, and an analysis report takes the characteristics of its classification standard as items. */
	@Test
	public void hoursSeparationTripsReportsEnrolmentsUnitsAndAnalyses() throws Exception {
		// Company 31901 has MDF-e environment '2'. Lesson 31911 belongs to course 31911. Product
		// 31901 has main unit UN. Classification standard 31901 has characteristic 31901 with note
		// 'UMIDADE'.
		sql("INSERT INTO TGFEMP (CODEMP, TPAMBMDFE) VALUES (31901, '2')", "INSERT INTO AULAS (ID, ID_CURSO) VALUES (31911, 31911)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, CODGRUPOPROD) VALUES (31901, 'PRODUTO', 'UN', 31901)",
				"INSERT INTO TGACLT (CODCLT, CODPROD, CODGRUPOPROD) VALUES (31901, 31901, 31901)", "INSERT INTO TGACLC (CODCLC, OBSERVACAO) VALUES (31901, 'UMIDADE')",
				"INSERT INTO TGACLI (CODCLT, CODCLC) VALUES (31901, 31901)");
		try {
			// Turn 5 is outside 1 to 4, so the working hours save is refused.
			assertEquals("Campo \"Turno\" pode conter somente valores 1, 2, 3 ou 4.", failXml("CRUDServiceProvider.saveRecord",
					save("CargaHoraria", "<DESCANSOSEM>N</DESCANSOSEM>", "<CODCARGAHOR>31901</CODCARGAHOR><DIASEM>1</DIASEM><TURNO>5</TURNO>")));
			// 'CODPROD =' is not valid SQL, so the criterion is refused.
			assertEquals("Critério para separação de itens inválido.", failXml("CRUDServiceProvider.saveRecord",
					save("SeparacaoFaturamento", "<SERIEDEST>1</SERIEDEST>", "<CODTIPOPER>31901</CODTIPOPER><CODEMP>1</CODEMP><CRITERIOSEP>CODPROD =</CRITERIOSEP>")));
			callXml("CRUDServiceProvider.saveRecord", save("Viagem", "<CODEMP>31901</CODEMP>", "<NUVIAG>31901</NUVIAG>"));
			// The trip gives no environment of its own and takes its company's '2'.
			assertEquals("2", value("SELECT TIPAMB FROM TGFVIAG WHERE NUVIAG = 31901"));
			callXml("CRUDServiceProvider.saveRecord", save("FormatadorRelatorio", "<NOME>REL 31901</NOME><TIPO>R</TIPO><MELDARIA>S</MELDARIA>", "<CODREL>31901</CODREL>"));
			// MELDARIA is sent as 'S' but stored as 'N', and the listener writes an access row
			// with CONS 'S' for the report.
			assertEquals("N:S", value("SELECT IMP.MELDARIA || ':' || ACI.CONS FROM TSIIMP IMP JOIN TSIACI ACI ON ACI.CODREL = IMP.CODREL WHERE IMP.CODREL = 31901"));
			callXml("CRUDServiceProvider.saveRecord", save("CursoAlunoUniversidade", "", "<USERID>31901</USERID><COURSEID>31911</COURSEID>"));
			// Enrolling user 31901 in course 31911 writes a row for the course's lesson 31911; the
			// join reads its STATUS and the course-user SORTORDER.
			assertEquals("1:1", value("SELECT ALU.STATUS || ':' || CUR.SORTORDER FROM AULA_ALUNOS ALU JOIN COURSE_USER CUR ON CUR.USERID = ALU.ALUNO WHERE ALU.ID_AULA = 31911"));
			// UN is product 31901's main unit, so it cannot also be an alternative unit.
			assertEquals("Unidade Alternativa não pode ser igual a Unidade Principal", failXml("CRUDServiceProvider.saveRecord",
					save("VolumeAlternativo", "<QUANTIDADE>12</QUANTIDADE>", "<CODPROD>31901</CODPROD><CODVOL>UN</CODVOL><CONTROLE> </CONTROLE>")));
			callXml("CRUDServiceProvider.saveRecord", save("CabecalhoLaudo", "<STATUS>A</STATUS><CODCLT>31901</CODCLT><CODPROD>31901</CODPROD>", "<NUCLL>31901</NUCLL>"));
			// The analysis report with standard 31901 gets that standard's characteristic as an
			// item row in TGACLR.
			assertEquals("31901:UMIDADE", value("SELECT CODCLC || ':' || OBSERVACAO FROM TGACLR WHERE NUCLL = 31901"));
		} finally {
			// Cleanup includes rows the listeners wrote themselves (TSIACI, TGACLR, TGACLL,
			// AULA_ALUNOS) as well as the seeded ones.
			sql("DELETE FROM AULA_ALUNOS WHERE ALUNO = 31901", "DELETE FROM COURSE_USER WHERE USERID = 31901", "DELETE FROM AULAS WHERE ID = 31911",
					"DELETE FROM TSIACI WHERE CODREL = 31901", "DELETE FROM TSIIMP WHERE CODREL = 31901", "DELETE FROM TGFVIAG WHERE NUVIAG = 31901",
					"DELETE FROM TGFEMP WHERE CODEMP = 31901", "DELETE FROM TFPHOR WHERE CODCARGAHOR = 31901", "DELETE FROM SEPARACAOFATURAMENTO WHERE CODTIPOPER = 31901",
					"DELETE FROM TGACLR WHERE NUCLL = 31901", "DELETE FROM TGACLL WHERE NUCLL = 31901", "DELETE FROM TGACLI WHERE CODCLT = 31901",
					"DELETE FROM TGACLC WHERE CODCLC = 31901", "DELETE FROM TGACLT WHERE CODCLT = 31901", "DELETE FROM TGFPRO WHERE CODPROD = 31901");
		}
	}

	@Test
	public void productionStagesCardTransactionsAndReportFields() throws Exception {
		try {
			// Stage 10, the first of structure 31901, is refused with production marked.
			assertEquals("A primeira etapa não Gera Produção e nem 'CQL (Laudo)'.", failXml("CRUDServiceProvider.saveRecord",
					save("EtapaEstruturaProducao", "<GERAPRODUCAO>S</GERAPRODUCAO>", "<CODEST>31901</CODEST><CODETP>10</CODETP>")));
			// The same first stage saves once production is off.
			callXml("CRUDServiceProvider.saveRecord", save("EtapaEstruturaProducao", "<GERAPRODUCAO>N</GERAPRODUCAO>", "<CODEST>31901</CODEST><CODETP>10</CODETP>"));
			// Stage 20 marks CQL without production, which is refused.
			assertEquals("O campo 'CQL (Laudo)' só pode ser marcado quando o campo 'Gerar produção' estiver marcado.", failXml("CRUDServiceProvider.saveRecord",
					save("EtapaEstruturaProducao", "<GERAPRODUCAO>N</GERAPRODUCAO><CQL>S</CQL>", "<CODEST>31901</CODEST><CODETP>20</CODETP>")));

			callXml("CRUDServiceProvider.saveRecord", save("TEF", "<NUMNSU>4821</NUMNSU>", "<NUFIN>31901</NUFIN>"));
			// NSU 4821 is stored left-padded with zeros to 15 digits.
			assertEquals("000000000004821", value("SELECT NUMNSU FROM TGFTEF WHERE NUFIN = 31901"));

			callXml("CRUDServiceProvider.saveRecord", save("RelatorioHierarquico", "<CODUNI>31901</CODUNI><DESCRICAO>CAMPO</DESCRICAO>", "<CODCAMPO>31901</CODCAMPO>"));
			// A new report field saved without MELDARIA gets 'N'.
			assertEquals("N", value("SELECT MELDARIA FROM TSIRHI WHERE CODCAMPO = 31901"));
			// Marking the field as a system model by SQL makes the next removal refuse it.
			sql("UPDATE TSIRHI SET MELDARIA = 'S' WHERE CODCAMPO = 31901");
			assertEquals("Este é um campo modelo do sistema e não pode ser removido.",
					failXml("CRUDServiceProvider.removeRecord", remove("RelatorioHierarquico", "<CODCAMPO>31901</CODCAMPO>")));
		} finally {
			sql("DELETE FROM TGFEEP WHERE CODEST = 31901", "DELETE FROM TGFTEF WHERE NUFIN = 31901", "DELETE FROM TSIRHI WHERE CODCAMPO = 31901");
		}
	}

	@Test
	public void releaseLimitsOfPercentEventsAndOfValue() throws Exception {
		try {
			// Event 4 is refused as a percent event, and the message lists the events allowed,
			// starting with 1-Desconto Tipo Negociação.
			assertTrue(failXml("CRUDServiceProvider.saveRecord", save("LimiteLiberacao", "<LIMITE>10</LIMITE><TIPOEVENTO>P</TIPOEVENTO>",
					"<CODUSU>31901</CODUSU><CODGRU>0</CODGRU><EVENTO>4</EVENTO>")).contains("1-Desconto Tipo Negociação"));
			// A value limit of 0 is refused.
			assertEquals("Valor Limite deve ser maior que zero.", failXml("CRUDServiceProvider.saveRecord", save("LimiteLiberacao",
					"<LIMITE>0</LIMITE><TIPOEVENTO>V</TIPOEVENTO>", "<CODUSU>31901</CODUSU><CODGRU>0</CODGRU><EVENTO>3</EVENTO>")));
			callXml("CRUDServiceProvider.saveRecord", save("LimiteLiberacao", "<LIMITE>50</LIMITE><TIPOEVENTO>V</TIPOEVENTO>",
					"<CODUSU>31901</CODUSU><CODGRU>0</CODGRU><EVENTO>17</EVENTO>"));
			// The limit of 50 for value event 17 is stored as -50. compareTo is used because
			// BigDecimal.equals would also compare scale.
			assertEquals(0, new BigDecimal(-50).compareTo((BigDecimal) value("SELECT LIMITE FROM TSILIM WHERE CODUSU = 31901 AND EVENTO = 17")));
		} finally {
			sql("DELETE FROM TSILIM WHERE CODUSU = 31901");
		}
	}

	@Test
	public void payrollCompanyReferenceIsTheFirstOfItsMonth() throws Exception {
		try {
			// Here the key is empty and CODEMP travels among the local fields. A reference of
			// 15/03/2026 is stored as 2026-03-01.
			callXml("CRUDServiceProvider.saveRecord", save("EmpresaPessoal", "<CODEMP>31901</CODEMP><REFERENCIA>15/03/2026</REFERENCIA><DTATUAL>10/03/2026</DTATUAL>", ""));
			assertEquals("2026-03-01", value("SELECT TO_CHAR(REFERENCIA, 'YYYY-MM-DD') FROM TFPEMP WHERE CODEMP = 31901"));
			// without a reference there is no update date
			callXml("CRUDServiceProvider.saveRecord", save("EmpresaPessoal", "<REFERENCIA></REFERENCIA>", "<CODEMP>31901</CODEMP>"));
			assertEquals(null, value("SELECT DTATUAL FROM TFPEMP WHERE CODEMP = 31901"));
		} finally {
			sql("DELETE FROM TFPEMP WHERE CODEMP = 31901");
		}
	}

	@Test
	public void courseCategoriesAreNumberedUnderTheirParentAndKeepTheirCourses() throws Exception {
		try {
			// The top category has no PARENT, and the two SUB categories hang under 31901.
			callXml("CRUDServiceProvider.saveRecord", save("CategoriaCursoUniversidade", "<ID>31901</ID><NAME>CATEGORIA</NAME>", ""));
			callXml("CRUDServiceProvider.saveRecord", save("CategoriaCursoUniversidade", "<ID>31902</ID><NAME>SUB</NAME><PARENT>31901</PARENT>", ""));
			callXml("CRUDServiceProvider.saveRecord", save("CategoriaCursoUniversidade", "<ID>31903</ID><NAME>SUB</NAME><PARENT>31901</PARENT>", ""));
			// The top category's parent is stored as -999999999. 31903, the second child of 31901,
			// gets SORTORDER 2 and VISIBLE 1.
			assertEquals("-999999999 2 1", value("SELECT (SELECT PARENT FROM COURSE_CATEGORIES WHERE ID = 31901) || ' ' || SORTORDER || ' ' || VISIBLE"
					+ " FROM COURSE_CATEGORIES WHERE ID = 31903"));
			// A course in category 31902 makes that category's removal refuse.
			sql("INSERT INTO COURSE (ID, NAME, CATEGORY) VALUES (31901, 'CURSO', 31902)");
			assertEquals("Não é possivel excluir, está Categoria está relacionada a uma ou mais cursos.",
					failXml("CRUDServiceProvider.removeRecord", remove("CategoriaCursoUniversidade", "<ID>31902</ID>")));
		} finally {
			// The course goes first, then all three categories by range.
			sql("DELETE FROM COURSE WHERE ID = 31901", "DELETE FROM COURSE_CATEGORIES WHERE ID BETWEEN 31901 AND 31903");
		}
	}
}
