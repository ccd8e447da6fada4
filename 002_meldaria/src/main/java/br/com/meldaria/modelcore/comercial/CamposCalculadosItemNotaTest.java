/*
 * Tests CamposCalculadosItemNota.calculaValorTotalLiquido, which computes an item's net total from
 * vlrTotal, vlrDesc and vlrRepRed, plus the optional vlrSubST and vlrIPI. setUp installs a fresh
 * CoreParameter mock as the global core parameter. It also stubs the facade so the CabecalhoNota
 * and TipoOperacao lookups return two in-memory VOs. Each test then writes TIPMOV, SOMARIPI and
 * parameter answers into those shared objects before making the call. Every case starts from 350.2
 * − 75.3 − 41.6 = 233.3 and differs only in which extra amounts reach the result.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.internal.CoreParameter;

import java.math.BigDecimal;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class CamposCalculadosItemNotaTest {
    @Mock
    EntityFacade facade;
    /**
     * Serves both as the stubbed primary key and as the argument of every call, so the header
     * lookup only matches while the two stay equal.
     */
    BigDecimal nuNota = BigDecimal.ONE;
    DynamicVOPojo cabVO;
    DynamicVOPojo topVO;
    @Mock
    private CoreParameter mgeCoreParameter;

    @Before
    public void setUp() throws Exception {
        // Must run before any call, because the parameter stubs in the tests only reach the
        // calculation through this static holder. Parameters a test does not stub answer with
        // Mockito defaults: 0 for ints and false for booleans.
        MGECoreParameter.setCoreParameter(mgeCoreParameter);

        cabVO = new DynamicVOPojo();
        topVO = new DynamicVOPojo();
        Mockito.when(facade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
                new Object[] { nuNota })).thenReturn(cabVO);
        // The key values are read from cabVO here, while it is still empty, and no test sets
        // CODTIPOPER or DHTIPOPER. The operation-type stub is therefore keyed on what an empty
        // header returns for those fields, and a test that sets them would need its own stub.
        Mockito.when(facade.findEntityByPrimaryKeyAsVO("TipoOperacao",
                new Object[] { cabVO.asBigDecimal("CODTIPOPER"), cabVO.asTimestamp("DHTIPOPER") })).thenReturn(topVO);
    }

    @Test
    public void calculaValorTotalLiquidoQuandoTIPMOVCompra() throws Exception {
        BigDecimal vlrTotal = BigDecimal.valueOf(350.2);
        BigDecimal vlrDesc = BigDecimal.valueOf(75.3);
        BigDecimal vlrRepRed = BigDecimal.valueOf(41.6);
        BigDecimal vlrSubST = null;
        BigDecimal vlrIPI = null;
        // Purchase movement: no parameter is stubbed, and the expected value is the bare
        // subtraction 350.2 − 75.3 − 41.6 = 233.3.
        cabVO.setProperty("TIPMOV", "O");

        BigDecimal calculaValorTotalLiquido = CamposCalculadosItemNota
                .calculaValorTotalLiquido(nuNota, vlrTotal, vlrDesc, vlrRepRed, vlrSubST, vlrIPI, facade);

        MatcherAssert.assertThat(calculaValorTotalLiquido, Matchers.is(BigDecimal.valueOf(233.3)));

    }

    @Test
    public void calculaValorTotalLiquidoQuandoNaoCompra() throws Exception {
        BigDecimal vlrTotal = BigDecimal.valueOf(350.2);
        BigDecimal vlrDesc = BigDecimal.valueOf(75.3);
        BigDecimal vlrRepRed = BigDecimal.valueOf(41.6);
        BigDecimal vlrSubST = null;
        BigDecimal vlrIPI = null;
        cabVO.setProperty("TIPMOV", "N");
        // With os.tipo.tabela.preco at 0, a non-purchase item still yields the plain 233.3.
        Mockito.when(mgeCoreParameter.getParameterAsInt("os.tipo.tabela.preco")).thenReturn(0);

        BigDecimal calculaValorTotalLiquido = CamposCalculadosItemNota
                .calculaValorTotalLiquido(nuNota, vlrTotal, vlrDesc, vlrRepRed, vlrSubST, vlrIPI, facade);

        MatcherAssert.assertThat(calculaValorTotalLiquido, Matchers.is(BigDecimal.valueOf(233.3)));

    }

    @Test
    public void calculaValorTotalLiquidoQuandoParametroDesligado() throws Exception {
        BigDecimal vlrTotal = BigDecimal.valueOf(350.2);
        BigDecimal vlrDesc = BigDecimal.valueOf(75.3);
        BigDecimal vlrRepRed = BigDecimal.valueOf(41.6);
        BigDecimal vlrSubST = null;
        BigDecimal vlrIPI = null;
        cabVO.setProperty("TIPMOV", "N");
        Mockito.when(mgeCoreParameter.getParameterAsInt("os.tipo.tabela.preco")).thenReturn(9);
        // Table type 9 with the add-ST/IPI flag off still gives 233.3, because no extra amount is
        // added.
        Mockito.when(mgeCoreParameter.getParameterAsBoolean("mgecom.adicionar.st.ipi.valor.total.liquido")).thenReturn(false);

        BigDecimal calculaValorTotalLiquido = CamposCalculadosItemNota
                .calculaValorTotalLiquido(nuNota, vlrTotal, vlrDesc, vlrRepRed, vlrSubST, vlrIPI, facade);

        MatcherAssert.assertThat(calculaValorTotalLiquido, Matchers.is(BigDecimal.valueOf(233.3)));

    }

    @Test
    public void calculaValorTotalLiquidoQuandoParametroLigado() throws Exception {
        BigDecimal vlrTotal = BigDecimal.valueOf(350.2);
        BigDecimal vlrDesc = BigDecimal.valueOf(75.3);
        BigDecimal vlrRepRed = BigDecimal.valueOf(41.6);
        // With the flag on, vlrSubST is added: 233.3 + 20.1 = 253.4.
        BigDecimal vlrSubST = BigDecimal.valueOf(20.1);
        BigDecimal vlrIPI = null;
        cabVO.setProperty("TIPMOV", "N");
        Mockito.when(mgeCoreParameter.getParameterAsInt("os.tipo.tabela.preco")).thenReturn(9);
        Mockito.when(mgeCoreParameter.getParameterAsBoolean("mgecom.adicionar.st.ipi.valor.total.liquido")).thenReturn(true);

        BigDecimal calculaValorTotalLiquido = CamposCalculadosItemNota
                .calculaValorTotalLiquido(nuNota, vlrTotal, vlrDesc, vlrRepRed, vlrSubST, vlrIPI, facade);

        MatcherAssert.assertThat(calculaValorTotalLiquido, Matchers.is(BigDecimal.valueOf(253.4)));

    }

    @Test
    public void calculaValorTotalLiquidoSemIPI() throws Exception {
        BigDecimal vlrTotal = BigDecimal.valueOf(350.2);
        BigDecimal vlrDesc = BigDecimal.valueOf(75.3);
        BigDecimal vlrRepRed = BigDecimal.valueOf(41.6);
        BigDecimal vlrSubST = BigDecimal.valueOf(20.1);
        BigDecimal vlrIPI = BigDecimal.valueOf(80.6);
        cabVO.setProperty("TIPMOV", "N");
        Mockito.when(mgeCoreParameter.getParameterAsInt("os.tipo.tabela.preco")).thenReturn(9);
        Mockito.when(mgeCoreParameter.getParameterAsBoolean("mgecom.adicionar.st.ipi.valor.total.liquido")).thenReturn(true);
        // SOMARIPI N on the operation type keeps the 80.6 IPI out, so the result equals the
        // SubST-only case, 253.4.
        topVO.setProperty("SOMARIPI", "N");
        BigDecimal calculaValorTotalLiquido = CamposCalculadosItemNota
                .calculaValorTotalLiquido(nuNota, vlrTotal, vlrDesc, vlrRepRed, vlrSubST, vlrIPI, facade);

        MatcherAssert.assertThat(calculaValorTotalLiquido, Matchers.is(BigDecimal.valueOf(253.4)));

    }

    @Test
    public void calculaValorTotalLiquidoComIPI() throws Exception {
        BigDecimal vlrTotal = BigDecimal.valueOf(350.2);
        BigDecimal vlrDesc = BigDecimal.valueOf(75.3);
        BigDecimal vlrRepRed = BigDecimal.valueOf(41.6);
        BigDecimal vlrSubST = BigDecimal.valueOf(20.1);
        BigDecimal vlrIPI = BigDecimal.valueOf(80.6);
        cabVO.setProperty("TIPMOV", "N");
        Mockito.when(mgeCoreParameter.getParameterAsInt("os.tipo.tabela.preco")).thenReturn(9);
        Mockito.when(mgeCoreParameter.getParameterAsBoolean("mgecom.adicionar.st.ipi.valor.total.liquido")).thenReturn(true);
        // SOMARIPI S adds the IPI as well: 233.3 + 20.1 + 80.6 = 334.0.
        topVO.setProperty("SOMARIPI", "S");

        BigDecimal calculaValorTotalLiquido = CamposCalculadosItemNota
                .calculaValorTotalLiquido(nuNota, vlrTotal, vlrDesc, vlrRepRed, vlrSubST, vlrIPI, facade);

        // BigDecimal.valueOf(334.0) has scale 1 and is() compares with equals, so the result must
        // carry that same scale; 334.00 would fail.
        MatcherAssert.assertThat(calculaValorTotalLiquido, Matchers.is(BigDecimal.valueOf(334.0)));

    }
}
