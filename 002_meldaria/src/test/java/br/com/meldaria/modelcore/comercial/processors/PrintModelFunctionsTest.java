/*
 * Seeds group 5350 and evaluates two formulas through AvaliadorFormula inside a JapeSession that
 * the finally block closes. extenso writes an amount in words and pdes reads one column of a table
 * row chosen by a where clause.
 */
package br.com.meldaria.modelcore.comercial.processors;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J350: the print-model and accounting-rule functions, called by name through the formula evaluator. */
public class PrintModelFunctionsTest extends JobTestCase {

	@Test
	public void aFormulaWritesAValueInWordsAndLooksUpADescription() throws Exception {
		sql("INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (5350, 'CONTABILIDADE')");
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			AvaliadorFormula avaliador = new AvaliadorFormula();
			// The words take 48 characters and are padded with ten '#' up to the requested width
			// of 58.
			assertEquals("CENTO E VINTE E CINCO REAIS E CINQUENTA CENTAVOS##########", avaliador.avalia("extenso(\"125,50\", 58)"));
			assertEquals("CONTABILIDADE", avaliador.avalia("pdes(\"NOMEGRUPO\", \"TSIGRU\", \"CODGRUPO = 5350\")"));
		} finally {
			JapeSession.close(hnd);
		}
	}
}
