/*
 * Tests the course-category facade through callXml, checking the COURSE, COURSE_USER,
 * COURSE_CATEGORIES, AULA_ALUNOS and USUARIO rows it leaves, or the answers and error texts it
 * gives. Each test inserts rows in its own range of ids and, where it has a finally block, deletes
 * them afterwards. The enrolment test chains enrolling, copying, listing, counting and moving on
 * the same rows, so each later step reads what the earlier ones wrote.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.jdom.output.XMLOutputter;
import org.junit.Test;

/**
 * J120: moving courses puts the chosen courses, and only them, into the target category; removing a student's unattended
 * courses ends at the application profile; a student is enrolled in a category's courses and
 * its subcategories', which are copied to another student; a category moved to the root is ordered with its siblings.
 */
public class CategoriaCursoSPTest extends JobTestCase {

	@Test
	public void movesTheChosenCoursesToTheTargetCategory() throws Exception {
		// Three courses in category 12001; only the first two are named in the call below.
		sql("INSERT INTO COURSE (ID, NAME, CATEGORY) VALUES (12001, 'EXCEL BASICO', 12001)",
				"INSERT INTO COURSE (ID, NAME, CATEGORY) VALUES (12002, 'EXCEL AVANCADO', 12001)",
				"INSERT INTO COURSE (ID, NAME, CATEGORY) VALUES (12003, 'WORD', 12001)");
		callXml("CategoriaCursoSP.moverCursos", "<params categoriaDestino=\"12002\"><itens><item curso=\"12001\"/><item curso=\"12002\"/></itens></params>");
		// ID:CATEGORY pairs in id order: the two chosen courses moved to 12002, WORD stayed in
		// 12001.
		assertEquals("12001:12002,12002:12002,12003:12001", value("SELECT LISTAGG(ID || ':' || CATEGORY, ',') WITHIN GROUP (ORDER BY ID) FROM COURSE WHERE ID BETWEEN 12001 AND 12003"));
	}

	@Test
	/** Removing a student's courses not attended removes enrolments, whose removal ends at the application profile (the enrolments'
	 * table has dictionary fields). */
	public void removingTheStudentsCoursesNotAttendedEndsAtTheApplicationProfile() throws Exception {
		// Student 12001 has one enrolment with STATUS 2 and one without a status; a third
		// enrolment belongs to student 12002.
		sql("INSERT INTO USUARIO (ID) VALUES (12001)", "INSERT INTO COURSE_USER (USERID, COURSEID, SORTORDER, STATUS) VALUES (12001, 12011, 1, 2)",
				"INSERT INTO COURSE_USER (USERID, COURSEID, SORTORDER) VALUES (12001, 12012, 2)",
				"INSERT INTO COURSE_USER (USERID, COURSEID, SORTORDER) VALUES (12002, 12012, 1)");
		try {
			// The facade answers only the profile's error text, compared in full.
			assertEquals("Erro ao inicializar profile Meldaria", failXml("CategoriaCursoSP.removerCursosNaoAssitidos", "<params aluno=\"12001\"/>"));
		} finally {
			sql("DELETE FROM COURSE_USER WHERE USERID IN (12001, 12002)", "DELETE FROM USUARIO WHERE ID = 12001");
		}
	}
	@Test
	public void enrolsInACategoryWithItsSubcategoriesAndCopiesTheCoursesToAnotherStudent() throws Exception {
		// Category 12021 holds course 12021 and its subcategory 12022 holds course 12022, so
		// enrolling by the parent category reaches both.
		sql("INSERT INTO COURSE_CATEGORIES (ID, NAME, PARENT, SORTORDER, VISIVELB2B) VALUES (12021, 'INTERNA', 0, 1, 'N')",
				"INSERT INTO COURSE_CATEGORIES (ID, NAME, PARENT, SORTORDER, VISIVELB2B) VALUES (12022, 'SUB', 12021, 1, 'S')",
				"INSERT INTO COURSE (ID, FULLNAME, CATEGORY, SORTORDER) VALUES (12021, 'Excel', 12021, 1)",
				"INSERT INTO COURSE (ID, FULLNAME, CATEGORY, SORTORDER) VALUES (12022, 'Word', 12022, 1)");
		try {
			callXml("CategoriaCursoSP.incluirCursosPorCategoria", "<param aluno=\"12021\" categoria=\"12021\" whereCursoContrato=\"\"/>");
			// Course 12022 is already enrolled through the subcategory; the listing below still
			// shows it once, with SORTORDER 2 after course 12021's 1.
			callXml("CategoriaCursoSP.incluirCurso", "<param aluno=\"12021\" curso=\"12022\"/>");
			String cursos = "SELECT LISTAGG(COURSEID || ':' || SORTORDER, ',') WITHIN GROUP (ORDER BY COURSEID) FROM COURSE_USER WHERE USERID = ?";
			assertEquals("12021:1,12022:2", value(cursos, 12021));
			// The copy gives student 12022 the same courses in the same order.
			callXml("CategoriaCursoSP.copiarCursoAluno", "<param alunoOrigem=\"12021\" alunoDestino=\"12022\" whereClause=\"\" b2b=\"false\"/>");
			assertEquals("12021:1,12022:2", value(cursos, 12022));
			// The course row was inserted with FULLNAME, and the listing answers it under the NAME
			// attribute.
			assertEquals("Word", callXml("CategoriaCursoSP.getCursosPorCategoria", "<categorias><categoria id=\"12022\" whereCursoContrato=\"\"/></categorias>")
					.getChild("cursos").getChild("curso").getAttributeValue("NAME"));
			// After the copy there are two enrolments in course 12022, one for each student.
			assertEquals("2", callXml("CategoriaCursoSP.verificaSeTemAulasOuMatriculasNoCurso", "<params curso=\"12022\"/>").getChild("resultado")
					.getAttributeValue("qtMatriculas"));

			// the subcategory moved to the root is ordered with its new siblings
			callXml("CategoriaCursoSP.moverParentCategoria", "<param selectedNode=\"12022\" newParent=\"0\"/>");
			// Both categories saved under the root in this order give 12022 SORTORDER 1 and 12021
			// SORTORDER 2.
			callXml("CategoriaCursoSP.incluirAlterarCategoriaCurso", "<item><item ID=\"12022\" PARENT=\"0\"/><item ID=\"12021\" PARENT=\"0\"/></item>");
			assertEquals("12022:0:1,12021:0:2", value("SELECT LISTAGG(ID || ':' || PARENT || ':' || SORTORDER, ',') WITHIN GROUP (ORDER BY SORTORDER)"
					+ " FROM COURSE_CATEGORIES WHERE ID IN (12021, 12022)"));
		} finally {
			sql("DELETE FROM COURSE_USER WHERE USERID IN (12021, 12022)", "DELETE FROM COURSE WHERE ID IN (12021, 12022)",
					"DELETE FROM COURSE_CATEGORIES WHERE ID IN (12021, 12022)");
		}
	}

	/** Only lessons whose stay was recorded count; a student's new password follows the rules and is kept as its MD5; a B2B screen shows only categories visible to B2B. */
	@Test
	public void sumsTheRecordedStaysChangesTheStudentsPasswordAndShowsTheB2bCategories() throws Exception {
		// Student 12031 stayed 30 and 45 in two lessons; lesson 12031 also has student 12032 with
		// a stay of -5, which is not counted, so the lesson sums 30 and the student 75.
		sql("INSERT INTO AULA_ALUNOS (ID_AULA, ALUNO, TEMPO_PERMANECIDO) VALUES (12031, 12031, 30)", "INSERT INTO AULA_ALUNOS (ID_AULA, ALUNO, TEMPO_PERMANECIDO) VALUES (12032, 12031, 45)",
				"INSERT INTO AULA_ALUNOS (ID_AULA, ALUNO, TEMPO_PERMANECIDO) VALUES (12031, 12032, -5)", "INSERT INTO USUARIO (ID, PASSWORD) VALUES (12031, 'x')",
				"INSERT INTO INSTITUTION (ID, CODPARC) VALUES (12031, 12031)",
				"INSERT INTO COURSE_CATEGORIES (ID, NAME, PARENT, SORTORDER, VISIVELB2B) VALUES (12031, 'B2B', 0, 1, 'S')",
				"INSERT INTO COURSE_CATEGORIES (ID, NAME, PARENT, SORTORDER, VISIVELB2B) VALUES (12032, 'INTERNA', 0, 2, 'N')");
		try {
			assertEquals("30", callXml("CategoriaCursoSP.verificaTempoPermanecidoNaAula", "<params aula=\"12031\"/>").getChild("resultado").getAttributeValue("tempoPermanecido"));
			assertEquals("75", callXml("CategoriaCursoSP.verificaTempoPermanecidoAlunoEmAulas", "<params aluno=\"12031\"/>").getChild("resultado").getAttributeValue("tempoPermanecidoAulas"));
			assertEquals("12031", callXml("CategoriaCursoSP.getInstituicaoParceiroB2B", "<params codParcB2B=\"12031\"/>").getChild("resultado").getAttributeValue("instituionId"));
			// The password with @ is refused; the one of letters and digits only is accepted, and
			// the stored value is compared with a fixed hash.
			assertEquals("A senha n\u00e3o deve conter caracteres especiais", failXml("CategoriaCursoSP.trocarSenha", "<params idAluno=\"12031\" novaSenhaAluno=\"Nova@123\"/>"));
			callXml("CategoriaCursoSP.trocarSenha", "<params idAluno=\"12031\" novaSenhaAluno=\"Nova1234\"/>");
			assertEquals("b0edadcf66bb878fc1a155bec16d28af", value("SELECT PASSWORD FROM USUARIO WHERE ID = 12031"));
			// The tree for the customer-enrolment screen includes the category with VISIVELB2B S
			// and leaves out the one marked N.
			String arvore = new XMLOutputter().outputString(callXml("CategoriaCursoSP.montaArvoreCategoriaCurso", "<params telaMatriculaClientes=\"true\"/>"));
			assertTrue(arvore, arvore.contains("NAME=\"B2B\"") && !arvore.contains("INTERNA"));
		} finally {
			sql("DELETE FROM AULA_ALUNOS WHERE ALUNO IN (12031, 12032)", "DELETE FROM USUARIO WHERE ID = 12031", "DELETE FROM INSTITUTION WHERE ID = 12031",
					"DELETE FROM COURSE_CATEGORIES WHERE ID IN (12031, 12032)");
		}
	}
}
