/*
 * Walks the survey listeners through two scenarios of CRUDServiceProvider saves and removes,
 * checking each refused case against failXml's exact message. The first test builds groups,
 * questions, answers, a questionnaire link and a survey in an order where later steps need earlier
 * rows. Answer 1 must exist before the survey answer can take its grade, and question 31702 must
 * exist before it is linked to a questionnaire. The second test covers dependency links between
 * questions and the date and sending rules of plans.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * The survey listeners, reached through the CRUD service's saves (J168): a question's group must be analytic and
 * active; a table question takes one attempt and one line; a common question cannot become a table one; one default
 * answer per group of answers, and a question's answers go to its topics and leave with it; a question that a
 * questionnaire holds is not removed; a survey's answer takes the answer's grade and the survey sums its answers'
 * grades.
 */
public class PerguntaListenerTest extends JobTestCase {

	/**
	 * An empty key string yields an empty key element, used for rows whose key fields travel in
	 * local.
	 */
	private static String save(String entity, String local, String key) {
		return "<dataSet rootEntity=\"" + entity + "\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>" + local
				+ "</localFields><key>" + key + "</key></dataRow></dataSet>";
	}

	@Test
	public void questionsAndAnswersFollowTheirRules() throws Exception {
		// Group 31701 is analytic and active, while 31702 is not analytic. Question 31703 is
		// inserted directly with CODPERGTAB 31701, which is how the answer saved later reaches it.
		sql("INSERT INTO TPQGRP (CODGRUPOPERG, ANALITICO, ATIVO) VALUES (31701, 'S', 'S')",
				"INSERT INTO TPQGRP (CODGRUPOPERG, ANALITICO, ATIVO) VALUES (31702, 'N', 'S')",
				"INSERT INTO TPQPER (CODPERG, TIPO, CODPERGTAB) VALUES (31703, '3', 31701)");
		try {
			// Question 31701 under group 31702 is refused because that group has ANALITICO 'N'.
			assertEquals("Grupo inválido. O grupo de perguntas não é analítico ou não está ativo.", failXml("CRUDServiceProvider.saveRecord",
					save("Pergunta", "<TIPO>3</TIPO><CODGRUPOPERG>31702</CODGRUPOPERG>", "<CODPERG>31701</CODPERG>")));
			callXml("CRUDServiceProvider.saveRecord", save("Pergunta", "<TIPO>3</TIPO><CODGRUPOPERG>31701</CODGRUPOPERG>", "<CODPERG>31701</CODPERG>"));
			// Question 31702 is TIPO 7, the type the later messages call 'Tabela'. NROTENTATIVAS
			// and QTDMAXLINHAS are not sent, yet both are read back as 1.
			callXml("CRUDServiceProvider.saveRecord", save("Pergunta", "<TIPO>7</TIPO><CODGRUPOPERG>31701</CODGRUPOPERG>", "<CODPERG>31702</CODPERG>"));
			assertEquals(BigDecimal.ONE, value("SELECT NROTENTATIVAS FROM TPQPER WHERE CODPERG = 31702"));
			assertEquals(BigDecimal.ONE, value("SELECT QTDMAXLINHAS FROM TPQPER WHERE CODPERG = 31702"));
			// DHALTER is not in the payload, so a non-null value shows the listener stamped it.
			assertNotNull(value("SELECT DHALTER FROM TPQPER WHERE CODPERG = 31701"));
			// 31701 was saved as TIPO 3, so changing it to 7 is refused.
			assertEquals("Não é possível mudar uma pergunta comum para o tipo 'Tabela'.",
					failXml("CRUDServiceProvider.saveRecord", save("Pergunta", "<TIPO>7</TIPO>", "<CODPERG>31701</CODPERG>")));

			// Answer 1 is the default, with NOTA 10; that grade is what TPQRPE and TPQPES later
			// carry.
			callXml("CRUDServiceProvider.saveRecord", save("RespostaPergunta", "<DESCRRESP>SIM</DESCRRESP><ATIVO>S</ATIVO><PADRAO>S</PADRAO><NOTA>10</NOTA>",
					"<CODPERG>31701</CODPERG><CODRESP>1</CODRESP>"));
			// the answer goes to the question's topics too
			assertEquals("SIM", value("SELECT DESCRRESP FROM TPQRES WHERE CODPERG = 31703 AND CODRESP = 1"));
			// A second answer with PADRAO S on the same question is refused as another default.
			assertEquals("Já existe um padrão para este grupo de respostas.", failXml("CRUDServiceProvider.saveRecord",
					save("RespostaPergunta", "<DESCRRESP>NAO</DESCRRESP><ATIVO>S</ATIVO><PADRAO>S</PADRAO>", "<CODPERG>31701</CODPERG><CODRESP>2</CODRESP>")));

			// The questionnaire link is written by SQL, so the listener must find it when question
			// 31702 is removed.
			sql("INSERT INTO TPQPEQ (CODQUEST, CODPERG, ORDEM) VALUES (31701, 31702, 1)");
			assertEquals("Não é possível apagar esta pergunta pois está vinculada a pelo menos um questionário.",
					failXml("CRUDServiceProvider.removeRecord", "<entity rootEntity=\"Pergunta\"><id><CODPERG>31702</CODPERG></id></entity>"));

			callXml("CRUDServiceProvider.saveRecord", save("Pesquisa", "<CODQUEST>31701</CODQUEST>", "<NUPESQ>31701</NUPESQ>"));
			// No local fields are sent. The survey answer's NOTA of 10 comes from answer 1 of
			// question 31701, and with a single answer the survey's NOTAFINAL sum is also 10.
			callXml("CRUDServiceProvider.saveRecord", save("RespostaPerguntaPesquisa", "", "<NUPESQ>31701</NUPESQ><CODPERG>31701</CODPERG><CODRESP>1</CODRESP>"));
			assertEquals(0, new BigDecimal(10).compareTo((BigDecimal) value("SELECT NOTA FROM TPQRPE WHERE NUPESQ = 31701")));
			assertEquals(0, new BigDecimal(10).compareTo((BigDecimal) value("SELECT NOTAFINAL FROM TPQPES WHERE NUPESQ = 31701")));

			// Removing answer 1 of 31701 also removes its copy on topic 31703, so the count over
			// both questions falls to 0.
			callXml("CRUDServiceProvider.removeRecord", "<entity rootEntity=\"RespostaPergunta\"><id><CODPERG>31701</CODPERG><CODRESP>1</CODRESP></id></entity>");
			assertEquals(0L, ((Number) value("SELECT COUNT(*) FROM TPQRES WHERE CODRESP = 1 AND CODPERG IN (31701, 31703)")).longValue());
		} finally {
			// Survey answers and surveys go first, then links, answers, questions and groups.
			sql("DELETE FROM TPQRPE WHERE NUPESQ = 31701", "DELETE FROM TPQPES WHERE NUPESQ = 31701", "DELETE FROM TPQPEQ WHERE CODQUEST = 31701",
					"DELETE FROM TPQRES WHERE CODPERG IN (31701, 31702, 31703)", "DELETE FROM TPQPER WHERE CODPERG IN (31701, 31702, 31703)",
					"DELETE FROM TPQGRP WHERE CODGRUPOPERG IN (31701, 31702)");
		}
	}

	@Test
	public void dependentQuestionsAreOrderedAndNeverCircularAndPlansCheckTheirSending() throws Exception {
		// SYSTEM_RANGE(31711, 31713) yields X as 31711, 31712 and 31713, so three TIPO 1 questions
		// are inserted in one statement; 31714 is TIPO 7.
		sql("INSERT INTO TPQPER (CODPERG, TIPO) SELECT X, '1' FROM SYSTEM_RANGE(31711, 31713)", "INSERT INTO TPQPER (CODPERG, TIPO) VALUES (31714, '7')");
		try {
			callXml("CRUDServiceProvider.saveRecord", save("RelacaoPergunta", "<CODPERGMESTRE>31711</CODPERGMESTRE><CODPERGDEP>31712</CODPERGDEP>", ""));
			callXml("CRUDServiceProvider.saveRecord", save("RelacaoPergunta", "<CODPERGMESTRE>31711</CODPERGMESTRE><CODPERGDEP>31713</CODPERGDEP>", ""));
			// 31713 is the second dependant saved under master 31711 and gets ORDEM 2.
			assertEquals(new BigDecimal(2), value("SELECT ORDEM FROM TPQDPD WHERE CODPERGDEP = 31713"));
			// Reversing 31711 to 31712 is refused because 31712 is already a direct dependant of
			// 31711.
			assertEquals("Relacionamento inválido!\nA pergunta mestre é dependente direta desta pergunta.", failXml("CRUDServiceProvider.saveRecord",
					save("RelacaoPergunta", "<CODPERGMESTRE>31712</CODPERGMESTRE><CODPERGDEP>31711</CODPERGDEP>", "")));
			// 31714 is the TIPO 7 question, so linking it as a dependant is refused.
			assertEquals("Não é possível vincular uma Pergunta do tipo 'Tabela'.", failXml("CRUDServiceProvider.saveRecord",
					save("PerguntaFilha", "<CODPERGMESTRE>31712</CODPERGMESTRE><CODPERGDEP>31714</CODPERGDEP>", "")));
			assertEquals("Não é possível vincular uma pergunta a ela mesma.", failXml("CRUDServiceProvider.saveRecord",
					save("PerguntaFilha", "<CODPERGMESTRE>31713</CODPERGMESTRE><CODPERGDEP>31713</CODPERGDEP>", "")));

			// The plan's key fields travel in local with an empty key.
			String plan = "<NUPLA>31711</NUPLA><CODQUEST>31711</CODQUEST>";
			// The end date sent is earlier than the start date, so the plan is refused.
			assertEquals("A data final do planejamento não pode ser menor que a data inicial.", failXml("CRUDServiceProvider.saveRecord",
					save("Planejamento", plan + "<DTINICIO>10/01/2026</DTINICIO><DTFIM>05/01/2026</DTFIM>", "")));
			// FORMADEAPLICAR 4 with INTERVALOENVIO 2 but no MAXENVIO is refused.
			assertEquals("Quando o intervalo de envio automático estiver preenchido, a quantidade máxima de envios deve ser maior que zero.",
					failXml("CRUDServiceProvider.saveRecord", save("Planejamento", plan + "<FORMADEAPLICAR>4</FORMADEAPLICAR><INTERVALOENVIO>2</INTERVALOENVIO>", "")));
			// a plan sent by other means keeps no automatic resending
			callXml("CRUDServiceProvider.saveRecord", save("Planejamento", plan + "<FORMADEAPLICAR>1</FORMADEAPLICAR><INTERVALOENVIO>2</INTERVALOENVIO><MAXENVIO>3</MAXENVIO><CODPARC>1</CODPARC>", ""));
			// With FORMADEAPLICAR 1, the INTERVALOENVIO and MAXENVIO that were sent are cleared,
			// and DHALTER is stamped.
			assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TPQPLA WHERE NUPLA = 31711 AND INTERVALOENVIO IS NULL AND MAXENVIO IS NULL AND DHALTER IS NOT NULL")).longValue());
			// A survey tied to plan 31711 makes the change of CODPARC from 1 to 2 refused.
			sql("INSERT INTO TPQPES (NUPESQ, NUPLA) VALUES (31711, 31711)");
			assertEquals("Já existe alguma pesquisa respondida para este planejamento. Não é possível alterar o parceiro do planejamento.",
					failXml("CRUDServiceProvider.saveRecord", save("Planejamento", "<CODPARC>2</CODPARC>", "<NUPLA>31711</NUPLA>")));
		} finally {
			sql("DELETE FROM TPQDPD WHERE CODPERGMESTRE BETWEEN 31711 AND 31714", "DELETE FROM TPQPES WHERE NUPESQ = 31711",
					"DELETE FROM TPQPLA WHERE NUPLA = 31711", "DELETE FROM TPQPER WHERE CODPERG BETWEEN 31711 AND 31714");
		}
	}
}
