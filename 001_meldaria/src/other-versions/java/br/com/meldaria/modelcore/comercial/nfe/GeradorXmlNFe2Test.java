/*
 * Tests GeradorXmlNFe2's private tax-total calculation by reflection: setUp builds an instance
 * through its non-public constructor and injects the grouped-product mock into its private
 * iteAgrupada field. Each test then stubs unit value, quantity and discount, invokes the private
 * method and checks the result rounded to two places.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.modelcore.comercial.ProdutoAgrupadoHelper;

import com.meldaria.util.BigDecimalUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class GeradorXmlNFe2Test {

    private GeradorXmlNFe2 geradorXmlNFe2;

    @Mock
    private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;

    @Before
    public void setUp() throws Exception {
        // The constructor is not public, so the instance is created through reflection
        final Class<GeradorXmlNFe2> GeradorXMLNFe2Class = GeradorXmlNFe2.class;
        final Constructor<GeradorXmlNFe2> c = GeradorXMLNFe2Class.getDeclaredConstructor();
        c.setAccessible(true);
        geradorXmlNFe2 = c.newInstance();
        setField("iteAgrupada", this.iteAgrupada);
    }

    /**
     * getDeclaredField sees only fields declared on GeradorXmlNFe2 itself, so a wrong or inherited
     * name throws NoSuchFieldException.
     */
    private void setField(String fieldName, Object value) throws Exception {
        final Field field = this.geradorXmlNFe2.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(geradorXmlNFe2, value);
    }

    private double calculaValorTotalTrib(Double percValorTrib) throws Exception {

        // The lookup needs the primitive double parameter type; invoke unboxes the Double argument
        // and returns the primitive result boxed, hence the cast.
        Method calculaValorTotalTrib = GeradorXmlNFe2.class.getDeclaredMethod("calculaValorTotalTrib", double.class);
        calculaValorTotalTrib.setAccessible(true);

        final Object result = calculaValorTotalTrib.invoke(this.geradorXmlNFe2, percValorTrib);

        return (Double) result;

    }

    @Test
    public void construtorTest() {

        MatcherAssert.assertThat(this.geradorXmlNFe2, Matchers.<GeradorXmlNFe2>notNullValue());

    }

    @Test
    public void calculaValorTotalTribTest() throws Exception {

        Mockito.when(iteAgrupada.getDouble("VLRUNIT")).thenReturn(4007.04);
        Mockito.when(iteAgrupada.getDouble("QTDNEG")).thenReturn(1.0);
        Mockito.when(iteAgrupada.getDouble("VLRDESC")).thenReturn(1442.53);

        final double valorTotalTrib = calculaValorTotalTrib(45.0);

        // The expected value matches (4007.04 × 1 − 1442.53) × 45% = 1154.0295, rounded to
        // 1154.03.
        MatcherAssert.assertThat(BigDecimalUtil.getRoundedDouble(valorTotalTrib, 2), Matchers.is(1154.03));

    }

    @Test
    public void calculaValorTotalTrib10UnidadesTest() throws Exception {

        Mockito.when(iteAgrupada.getDouble("VLRUNIT")).thenReturn(4007.04);
        Mockito.when(iteAgrupada.getDouble("QTDNEG")).thenReturn(10.0);
        Mockito.when(iteAgrupada.getDouble("VLRDESC")).thenReturn(1442.53);

        final double valorTotalTrib = calculaValorTotalTrib(45.0);

        // The discount is subtracted once, not per unit: (40070.40 − 1442.53) × 0.45 = 17382.5415,
        // rounded to 17382.54.
        MatcherAssert.assertThat(BigDecimalUtil.getRoundedDouble(valorTotalTrib, 2), Matchers.is(17382.54));

    }

}
