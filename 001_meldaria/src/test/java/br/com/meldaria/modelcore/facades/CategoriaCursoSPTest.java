package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * J120: moving courses puts the chosen courses, and only them, into the target category; removing a student's unattended
 * courses keeps those attended (status 2) and those of other students.
 */
public class CategoriaCursoSPTest extends JobTestCase {

	@Test
	public void movesTheChosenCoursesToTheTargetCategory() throws Exception {
		sql("INSERT INTO COURSE (ID, NAME, CATEGORY) VALUES (12001, 'EXCEL BASICO', 12001)",
				"INSERT INTO COURSE (ID, NAME, CATEGORY) VALUES (12002, 'EXCEL AVANCADO', 12001)",
				"INSERT INTO COURSE (ID, NAME, CATEGORY) VALUES (12003, 'WORD', 12001)");
		callXml("CategoriaCursoSP.moverCursos", "<params categoriaDestino=\"12002\"><itens><item curso=\"12001\"/><item curso=\"12002\"/></itens></params>");
		assertEquals("12001:12002,12002:12002,12003:12001", value("SELECT LISTAGG(ID || ':' || CATEGORY, ',') WITHIN GROUP (ORDER BY ID) FROM COURSE WHERE ID BETWEEN 12001 AND 12003"));
	}

	@Test
	public void removesOnlyTheStudentsCoursesNotAttended() throws Exception {
		sql("INSERT INTO COURSE_USER (USERID, COURSEID, SORTORDER, STATUS) VALUES (12001, 12011, 1, 2)",
				"INSERT INTO COURSE_USER (USERID, COURSEID, SORTORDER) VALUES (12001, 12012, 2)",
				"INSERT INTO COURSE_USER (USERID, COURSEID, SORTORDER) VALUES (12002, 12012, 1)");
		try {
			callXml("CategoriaCursoSP.removerCursosNaoAssitidos", "<params aluno=\"12001\"/>");
			assertEquals("12001:12011,12002:12012", value("SELECT LISTAGG(USERID || ':' || COURSEID, ',') WITHIN GROUP (ORDER BY USERID, COURSEID) FROM COURSE_USER WHERE USERID IN (12001, 12002)"));
		} finally {
			sql("DELETE FROM COURSE_USER WHERE USERID IN (12001, 12002)");
		}
	}
}
