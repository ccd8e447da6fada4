/*
 * Checks the getC1, getC2 and getC3 functions of AvaliadorFormula on three quoted input strings.
 * For the first string the expected results are 8, 3 and 8, and for the other two every function
 * must return -1. Each test builds its own evaluator, writes a call expression with String.format
 * and casts the result to Integer.
 */
package br.com.meldaria.modelcore.comercial;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import org.junit.Before;
import org.junit.Test;

public class AvaliadorFormulaTest {

    /**
     * The surrounding double quotes are part of each value, so String.format inserts them as a
     * string literal inside the call expression.
     */
    private static String CMC7_VALIDO = "\"<00100058<0012189175>700001686450:\"";
    private static String CMC7_INCOMPLETO = "\"<00100058<005>700001:\"";
    private static String CMC7_INVALIDO = "\"<00100058<0012779175>700001686450:\"";

    /**
     * No shared fixture is needed, since each test creates its own evaluator.
     */
    @Before
    public void setUp() throws Exception {
    }

    @Test
    public void testarGetC1() throws Exception {
        AvaliadorFormula avaliador = new AvaliadorFormula();
        // Produces getC1 with the quoted literal as its argument. The evaluator returns Object, so
        // a result that is not an Integer makes the cast below throw ClassCastException instead of
        // failing the assertion.
        Object retorno = avaliador.avalia(String.format("getC1(%s)", CMC7_VALIDO));
        assertThat((Integer) retorno, is(8));
    }

    @Test
    public void testarGetC1Invalido() throws Exception {
        AvaliadorFormula avaliador = new AvaliadorFormula();
        Object retorno = avaliador.avalia(String.format("getC1(%s)", CMC7_INVALIDO));
        // Both the altered and the shortened inputs expect -1 from every function rather than an
        // exception.
        assertThat((Integer) retorno, is(-1));
    }

    @Test
    public void testarGetC1Incompleto() throws Exception {
        AvaliadorFormula avaliador = new AvaliadorFormula();
        Object retorno = avaliador.avalia(String.format("getC1(%s)", CMC7_INCOMPLETO));
        assertThat((Integer) retorno, is(-1));
    }

    @Test
    public void testarGetC2() throws Exception {
        AvaliadorFormula avaliador = new AvaliadorFormula();
        Object retorno = avaliador.avalia(String.format("getC2(%s)", CMC7_VALIDO));
        assertThat((Integer) retorno, is(3));
    }

    @Test
    public void testarGetC2Invalido() throws Exception {
        AvaliadorFormula avaliador = new AvaliadorFormula();
        Object retorno = avaliador.avalia(String.format("getC2(%s)", CMC7_INVALIDO));
        assertThat((Integer) retorno, is(-1));
    }

    @Test
    public void testarGetC2Incompleto() throws Exception {
        AvaliadorFormula avaliador = new AvaliadorFormula();
        Object retorno = avaliador.avalia(String.format("getC2(%s)", CMC7_INCOMPLETO));
        assertThat((Integer) retorno, is(-1));
    }

    @Test
    public void testarGetC3() throws Exception {
        AvaliadorFormula avaliador = new AvaliadorFormula();
        Object retorno = avaliador.avalia(String.format("getC3(%s)", CMC7_VALIDO));
        assertThat((Integer) retorno, is(8));
    }

    @Test
    public void testarGetC3Invalido() throws Exception {
        AvaliadorFormula avaliador = new AvaliadorFormula();
        Object retorno = avaliador.avalia(String.format("getC3(%s)", CMC7_INVALIDO));
        assertThat((Integer) retorno, is(-1));
    }

    @Test
    public void testarGetC3Incompleto() throws Exception {
        AvaliadorFormula avaliador = new AvaliadorFormula();
        Object retorno = avaliador.avalia(String.format("getC3(%s)", CMC7_INCOMPLETO));
        assertThat((Integer) retorno, is(-1));
    }
}
