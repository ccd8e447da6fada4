/*
 * Checks that the formula evaluator resolves functions by name inside a formula string, inside one
 * open persistence session. The functions covered are date parsing and date parts, date
 * arithmetic, text replacement, string-to-integer conversion and the lookup of a stored parameter.
 */
package br.com.meldaria.modelcore.construtor.expressoes;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;

import org.junit.Test;

/** J349: formula functions called by name from a user formula, through the formula evaluator. */
public class FuncoesImplementadasTest extends JobTestCase {

	@Test
	public void aFormulaCallsTheFunctionsByName() throws Exception {
		// MERGE with KEY inserts or overwrites the parameter row, so reruns leave the value at 30,
		// which the last assertion expects back as a BigDecimal.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('PRAZO5349', 0, 'I', 30)");
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			AvaliadorFormula avaliador = new AvaliadorFormula();
			// Month 12 plus day 25 gives 37, so the integer result proves both parts are extracted
			// and added as numbers rather than joined as text.
			assertEquals(37, avaliador.avalia("mes(ctod(\"25/12/2024\")) + dia(ctod(\"25/12/2024\"))"));
			assertEquals("04012025", avaliador.avalia("somaData(ctod(\"25/12/2024\"), 10)"));
			assertEquals("A+B", avaliador.avalia("SUBSTITUI(\"A-B\", \"-\", \"+\")"));
			assertEquals(43, avaliador.avalia("ctoi(\"42\") + 1"));
			assertEquals(new BigDecimal(30), avaliador.avalia("buscaTSIPAR(\"PRAZO5349\")"));
		} finally {
			JapeSession.close(hnd);
		}
	}
}
