/*
 * Tests GeradorXmlNFe2 by building it through its declared no-argument constructor by reflection,
 * injecting a Mockito mock of ProdutoAgrupado into its private iteAgrupada field, and calling the
 * private calculaValorTotalTrib reflectively. The runner creates the mock before setUp, so a live
 * mock is what gets injected.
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
public class GeradorXmlNFe2Test
{
	private GeradorXmlNFe2 geradorXmlNFe2;

	@Mock
	private ProdutoAgrupadoHelper.ProdutoAgrupado iteAgrupada;

	@Before
	public void setUp()
			throws Exception
	{
		Class<GeradorXmlNFe2> GeradorXMLNFe2Class = GeradorXmlNFe2.class;
		Constructor<GeradorXmlNFe2> c = GeradorXMLNFe2Class.getDeclaredConstructor();
		c.setAccessible(true);
		this.geradorXmlNFe2 = c.newInstance();

		this.setField("iteAgrupada", this.iteAgrupada);
	}

	/**
	 * Looks the field up on the concrete class only, so a field declared only in a superclass
	 * would raise NoSuchFieldException.
	 */
	private void setField(String fieldName, Object value)
			throws Exception
	{
		Field field = this.geradorXmlNFe2.getClass().getDeclaredField(fieldName);
		field.setAccessible(true);
		field.set(this.geradorXmlNFe2, value);
	}

	/**
	 * The method is found by its primitive double parameter. Reflection unwraps the boxed
	 * argument, and the boxed result is cast back to Double.
	 */
	private double calculaValorTotalTrib(Double percValorTrib)
			throws Exception
	{
		Method calculaValorTotalTrib = GeradorXmlNFe2.class.getDeclaredMethod("calculaValorTotalTrib", double.class);
		calculaValorTotalTrib.setAccessible(true);
		return (Double) calculaValorTotalTrib.invoke(this.geradorXmlNFe2, percValorTrib);
	}

	@Test
	public void construtorTest()
	{
		MatcherAssert.assertThat(this.geradorXmlNFe2, Matchers.notNullValue());
	}

	@Test
	public void calculaValorTotalTribTest()
			throws Exception
	{
		// The expected 1154.03 equals (4007.04 x 1 - 1442.53) x 0.45 = 2564.51 x 0.45 = 1154.0295,
		// rounded to two places.
		Mockito.when(this.iteAgrupada.getDouble("VLRUNIT")).thenReturn(4007.04);
		Mockito.when(this.iteAgrupada.getDouble("QTDNEG")).thenReturn(1.0);
		Mockito.when(this.iteAgrupada.getDouble("VLRDESC")).thenReturn(1442.53);

		double valorTotalTrib = this.calculaValorTotalTrib(45.00);

		MatcherAssert.assertThat(BigDecimalUtil.getRoundedDouble(valorTotalTrib, 2), Matchers.is(1154.03));
	}

	@Test
	public void calculaValorTotalTrib10UnidadesTest()
			throws Exception
	{
		// With ten units, 40070.40 - 1442.53 = 38627.87, and times 0.45 that gives 17382.5415,
		// rounded to 17382.54. The discount is taken once, not per unit.
		Mockito.when(this.iteAgrupada.getDouble("VLRUNIT")).thenReturn(4007.04);
		Mockito.when(this.iteAgrupada.getDouble("QTDNEG")).thenReturn(10.0);
		Mockito.when(this.iteAgrupada.getDouble("VLRDESC")).thenReturn(1442.53);

		double valorTotalTrib = this.calculaValorTotalTrib(45.00);

		MatcherAssert.assertThat(BigDecimalUtil.getRoundedDouble(valorTotalTrib, 2), Matchers.is(17382.54));
	}

}
