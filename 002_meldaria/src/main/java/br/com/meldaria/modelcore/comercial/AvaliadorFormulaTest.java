/*
 * Checks AvaliadorFormula by evaluating formula text that calls getC1, getC2 and getC3 on three
 * fixed string literals, then checking the Integer each call returns. Each test builds a fresh
 * evaluator and registers nothing itself, so these functions must already be available to a bare
 * AvaliadorFormula. For CMC7_VALIDO the expected results are 8, 3 and 8. For the other two
 * literals every call is expected to return -1.
 */
package br.com.meldaria.modelcore.comercial;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;

public class AvaliadorFormulaTest {
    /**
     * The escaped double quotes belong to the value, so String.format puts a quoted literal into
     * the formula text, such as getC1("<...>"), rather than a bare token.
     */
    private static String CMC7_VALIDO = "\"<00100058<0012189175>700001686450:\"";
    /**
     * It has the same start as CMC7_VALIDO but shorter later segments, and every getter is
     * expected to give -1 for it.
     */
    private static String CMC7_INCOMPLETO = "\"<00100058<005>700001:\"";
    /**
     * It differs from CMC7_VALIDO in just two characters of the second segment, and that is enough
     * for each getter to be expected to return -1.
     */
    private static String CMC7_INVALIDO = "\"<00100058<0012779175>700001686450:\"";

    /**
     * It is empty because each test creates its own evaluator, so the tests share no state.
     */
    @Before
    public void setUp() throws Exception {

    }

    @Test
    public void testarGetC1() throws Exception {
        AvaliadorFormula avaliador = new AvaliadorFormula();
        Object retorno = avaliador.avalia(String.format("getC1(%s)", CMC7_VALIDO));
        // The cast assumes avalia yields an Integer here; any other result type fails with
        // ClassCastException before the matcher runs.
        MatcherAssert.assertThat((Integer) retorno, Matchers.is(8));
    }

    @Test
    public void testarGetC1Invalido() throws Exception {
        AvaliadorFormula avaliador = new AvaliadorFormula();
        Object retorno = avaliador.avalia(String.format("getC1(%s)", CMC7_INVALIDO));
        MatcherAssert.assertThat((Integer) retorno, Matchers.is(-1));
    }

    @Test
    public void testarGetC1Incompleto() throws Exception {
        AvaliadorFormula avaliador = new AvaliadorFormula();
        Object retorno = avaliador.avalia(String.format("getC1(%s)", CMC7_INCOMPLETO));
        MatcherAssert.assertThat((Integer) retorno, Matchers.is(-1));
    }

    @Test
    public void testarGetC2() throws Exception {
        AvaliadorFormula avaliador = new AvaliadorFormula();
        Object retorno = avaliador.avalia(String.format("getC2(%s)", CMC7_VALIDO));
        MatcherAssert.assertThat((Integer) retorno, Matchers.is(3));
    }

    @Test
    public void testarGetC2Invalido() throws Exception {
        AvaliadorFormula avaliador = new AvaliadorFormula();
        Object retorno = avaliador.avalia(String.format("getC2(%s)", CMC7_INVALIDO));
        MatcherAssert.assertThat((Integer) retorno, Matchers.is(-1));
    }

    @Test
    public void testarGetC2Incompleto() throws Exception {
        AvaliadorFormula avaliador = new AvaliadorFormula();
        Object retorno = avaliador.avalia(String.format("getC2(%s)", CMC7_INCOMPLETO));
        MatcherAssert.assertThat((Integer) retorno, Matchers.is(-1));
    }

    @Test
    public void testarGetC3() throws Exception {
        AvaliadorFormula avaliador = new AvaliadorFormula();
        Object retorno = avaliador.avalia(String.format("getC3(%s)", CMC7_VALIDO));
        MatcherAssert.assertThat((Integer) retorno, Matchers.is(8));
    }

    @Test
    public void testarGetC3Invalido() throws Exception {
        AvaliadorFormula avaliador = new AvaliadorFormula();
        Object retorno = avaliador.avalia(String.format("getC3(%s)", CMC7_INVALIDO));
        MatcherAssert.assertThat((Integer) retorno, Matchers.is(-1));
    }

    @Test
    public void testarGetC3Incompleto() throws Exception {
        AvaliadorFormula avaliador = new AvaliadorFormula();
        Object retorno = avaliador.avalia(String.format("getC3(%s)", CMC7_INCOMPLETO));
        MatcherAssert.assertThat((Integer) retorno, Matchers.is(-1));
    }

}
