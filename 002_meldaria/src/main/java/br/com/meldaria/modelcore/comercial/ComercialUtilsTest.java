/*
 * Tests two ComercialUtils checks driven by global core parameters. validarDescontosGrandesCargas
 * is run under all four combinations of the large-load discount flag and its validation flag.
 * validaAgrupamentoMinimoNoCorte compares a cut quantity with the product's AGRUPMIN. setUp
 * installs a new CoreParameter mock in the static MGECoreParameter holder before each test, and
 * every test stubs getParameter before calling the static method under test.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.internal.CoreParameter;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.Mockito;

public class ComercialUtilsTest {

    CoreParameter mgeCoreParameter;

    @Mock
    private DynamicVO prodVO;

    /**
     * Passed as the cut quantity; each agrupamento test sets it just before the call.
     */
    private double qtdCorte = 0;

    @Before
    public void setUp() {

        // Recreated per test so that stubs from earlier tests cannot leak through the static
        // holder.
        mgeCoreParameter = Mockito.mock(CoreParameter.class);
        MGECoreParameter.setCoreParameter(mgeCoreParameter);
        // A real DynamicVOPojo, so the AGRUPMIN values set by the tests are what the validation
        // reads.
        prodVO = new DynamicVOPojo();

    }

    /**
     * Only this combination, with both flags true, is expected to throw IllegalArgumentException;
     * the other three must finish without an exception.
     */
    @Test(expected = IllegalArgumentException.class)
    public void testValidacaoGrandesCargasDescontoValidar() throws Exception {

        Mockito.when(mgeCoreParameter.getParameter("com.descontos.para.grandes.cargas")).thenReturn(true);
        Mockito.when(mgeCoreParameter.getParameter("com.validar.descontos.grandes.cargas")).thenReturn(true);

        ComercialUtils.validarDescontosGrandesCargas();

    }

    @Test
    public void testValidacaoGrandesCargasDescontoNaoValidar() throws Exception {

        Mockito.when(mgeCoreParameter.getParameter("com.descontos.para.grandes.cargas")).thenReturn(true);
        Mockito.when(mgeCoreParameter.getParameter("com.validar.descontos.grandes.cargas")).thenReturn(false);

        ComercialUtils.validarDescontosGrandesCargas();

    }

    @Test
    public void testValidacaoGrandesCargasSemDescontoValidar() throws Exception {

        Mockito.when(mgeCoreParameter.getParameter("com.descontos.para.grandes.cargas")).thenReturn(false);
        Mockito.when(mgeCoreParameter.getParameter("com.validar.descontos.grandes.cargas")).thenReturn(true);

        ComercialUtils.validarDescontosGrandesCargas();

    }

    @Test
    public void testValidacaoGrandesCargasSemDescontoNaoValidar() throws Exception {

        Mockito.when(mgeCoreParameter.getParameter("com.descontos.para.grandes.cargas")).thenReturn(false);
        Mockito.when(mgeCoreParameter.getParameter("com.validar.descontos.grandes.cargas")).thenReturn(false);

        ComercialUtils.validarDescontosGrandesCargas();

    }

    /* AGRUPAMENTOS MINIMOS NO CORTE */
    @Test
    public void testValidaAgrupamentoMinimoNoCorte_paramFalse() throws Exception {
        Mockito.when(mgeCoreParameter.getParameter("com.valida.agrupamento.minimo.corte")).thenReturn(false);
        // With the validation flag off, even a null AGRUPMIN must pass.
        prodVO.setProperty("AGRUPMIN", null);
        qtdCorte = 0;
        ComercialUtils.validaAgrupamentoMinimoNoCorte(prodVO, qtdCorte);
    }

    @Test
    public void testValidaAgrupamentoMinimoNoCorte_paramTrue() throws Exception {
        Mockito.when(mgeCoreParameter.getParameter("com.valida.agrupamento.minimo.corte")).thenReturn(true);
        prodVO.setProperty("AGRUPMIN", BigDecimal.ZERO);
        qtdCorte = 0;
        ComercialUtils.validaAgrupamentoMinimoNoCorte(prodVO, qtdCorte);
    }

    @Test
    public void testValidaAgrupamentoMinimoNoCorte_paramTrue_agrupNull() throws Exception {
        Mockito.when(mgeCoreParameter.getParameter("com.valida.agrupamento.minimo.corte")).thenReturn(true);
        // A null AGRUPMIN with the flag on must not throw.
        prodVO.setProperty("AGRUPMIN", null);
        qtdCorte = 0;
        ComercialUtils.validaAgrupamentoMinimoNoCorte(prodVO, qtdCorte);
    }

    @Test
    public void testValidaAgrupamentoMinimoNoCorte_paramTrue_agrupZero() throws Exception {
        Mockito.when(mgeCoreParameter.getParameter("com.valida.agrupamento.minimo.corte")).thenReturn(true);
        prodVO.setProperty("AGRUPMIN", BigDecimal.ZERO);
        qtdCorte = 0;
        ComercialUtils.validaAgrupamentoMinimoNoCorte(prodVO, qtdCorte);
    }

    /**
     * Checks a zero cut quantity against a grouping of 10.
     */
    public void testValidaAgrupamentoMinimoNoCorte_paramTrue_agrupDifZero_QtdCorteZero() throws Exception {
        Mockito.when(mgeCoreParameter.getParameter("com.valida.agrupamento.minimo.corte")).thenReturn(true);
        prodVO.setProperty("AGRUPMIN", BigDecimal.TEN);
        qtdCorte = 0;
        ComercialUtils.validaAgrupamentoMinimoNoCorte(prodVO, qtdCorte);
    }

    @Test(expected = Exception.class)
    public void testValidaAgrupamentoMinimoNoCorte_paramTrue_agrupDifZero_QtdCorteNaoMultAgrup() throws Exception {
        Mockito.when(mgeCoreParameter.getParameter("com.valida.agrupamento.minimo.corte")).thenReturn(true);
        prodVO.setProperty("AGRUPMIN", BigDecimal.TEN);
        // 5 is not a multiple of 10, so an exception is expected.
        qtdCorte = 5;
        ComercialUtils.validaAgrupamentoMinimoNoCorte(prodVO, qtdCorte);
    }

    @Test
    public void testValidaAgrupamentoMinimoNoCorte_paramTrue_agrupDifZero_QtdCorteMultAgrup() throws Exception {
        Mockito.when(mgeCoreParameter.getParameter("com.valida.agrupamento.minimo.corte")).thenReturn(true);
        prodVO.setProperty("AGRUPMIN", BigDecimal.TEN);
        // 10 is an exact multiple of the grouping of 10, so this call must pass.
        qtdCorte = 10;
        ComercialUtils.validaAgrupamentoMinimoNoCorte(prodVO, qtdCorte);
    }

}
