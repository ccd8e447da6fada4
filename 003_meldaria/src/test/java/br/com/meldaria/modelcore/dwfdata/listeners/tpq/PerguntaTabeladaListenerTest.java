/*
 * Seeds an analytic, active group and a template question 145001 with two answers, one of them the
 * default. It then saves a new question 145002 whose only local field is CODPERGTAB and checks
 * that both answers reappear under 145002 with the same CODRESP. Answers are deleted before
 * questions and the group.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tpq;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** The survey listener, reached through the CRUD service's saves (J168): a new question made from a template question takes its answers. */
public class PerguntaTabeladaListenerTest extends JobTestCase {

	@Test
	public void aQuestionMadeFromATemplateTakesTheTemplatesAnswers() throws Exception {
		sql("INSERT INTO TPQGRP (CODGRUPOPERG, ANALITICO, ATIVO) VALUES (145001, 'S', 'S')",
				"INSERT INTO TPQPER (CODPERG, TIPO, CODGRUPOPERG) VALUES (145001, '3', 145001)",
				"INSERT INTO TPQRES (CODPERG, CODRESP, DESCRRESP, ATIVO, PADRAO) VALUES (145001, 1, 'SIM', 'S', 'S')",
				"INSERT INTO TPQRES (CODPERG, CODRESP, DESCRRESP, ATIVO, PADRAO) VALUES (145001, 2, 'NAO', 'S', 'N')");
		try {
			// The dataSet is written inline; the key gives the new CODPERG, while TIPO and group
			// are not sent.
			callXml("CRUDServiceProvider.saveRecord", "<dataSet rootEntity=\"Pergunta\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>"
					+ "<CODPERGTAB>145001</CODPERGTAB></localFields><key><CODPERG>145002</CODPERG></key></dataRow></dataSet>");
			assertEquals("SIM", value("SELECT DESCRRESP FROM TPQRES WHERE CODPERG = 145002 AND CODRESP = 1"));
			assertEquals("NAO", value("SELECT DESCRRESP FROM TPQRES WHERE CODPERG = 145002 AND CODRESP = 2"));
		} finally {
			sql("DELETE FROM TPQRES WHERE CODPERG IN (145001, 145002)", "DELETE FROM TPQPER WHERE CODPERG IN (145001, 145002)",
					"DELETE FROM TPQGRP WHERE CODGRUPOPERG = 145001");
		}
	}
}
