/*
 * Checks boleto number generation against fixed expected strings. An account VO is set up with
 * nosso-número module parameters, remainder-to-digit substitutions, a manual free field and a bank
 * code. The test asserts the nosso número built by `ContaBancariaHelper.montaNossoNum`. It then
 * asserts the digitable line and barcode that `BoletoHelper.linhaDigitavelConfigurada` writes into
 * a `JBoletoBean`.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVOPojo;
import br.com.meldaria.modelcore.helper.ContaBancariaHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.internal.CoreParameter;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.jboleto.JBoletoBean;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class BoletoHelperTest {

	@Mock EntityFacade facade;
	BigDecimal codCtaBcoInt = BigDecimal.ONE;
	BigDecimal nufin = BigDecimal.ONE;
	DynamicVOPojo contaVO;
	DynamicVOPojo finVO;
	ContaBancariaHelper contaHelper;
	JBoletoBean jBoletoBean;
	@Mock private CoreParameter mgeCoreParameter;
	
	@Before
	public void setUp() throws Exception {
		// Installs the mock so any `MGECoreParameter` lookup during the test reaches a Mockito
		// mock; unstubbed calls on it return Mockito defaults.
		MGECoreParameter.setCoreParameter(mgeCoreParameter);
		jBoletoBean = new JBoletoBean();
		contaVO = new DynamicVOPojo();
		finVO = new DynamicVOPojo();
		Mockito.when(facade.findEntityByPrimaryKeyAsVO("ContaBancaria", new Object[] { codCtaBcoInt })).thenReturn(contaVO);
		Mockito.when(facade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[] { nufin })).thenReturn(finVO);
		// The helper wraps `contaVO`, so properties set later in the test are visible to it.
		contaHelper = new ContaBancariaHelper(contaVO);
	}

	@Test
	public void calculaLinhaDigitavelConf() throws Exception {
		
		// Template with the same placeholder pattern that appears inside `CAMPOLIVRE` below.
		contaVO.setProperty("NOSSONUMERO", "NNNNNNND");
		
		// Parâmetros do modulo
		contaVO.setProperty("MULTIPNOSSONUM", "8765432");
		contaVO.setProperty("TIPMODNOSSNUM", "O");
		contaVO.setProperty("TIPMULTIPSOMA", "T");
		contaVO.setProperty("SUBRESTMODULO", "S");
		// Substituições de resto por dígito
		contaVO.setProperty("RESTOSUBST1", BigDecimal.valueOf(0));
		contaVO.setProperty("DIGITOSUBST1", "0");
		contaVO.setProperty("RESTOSUBST2", BigDecimal.valueOf(1));
		contaVO.setProperty("DIGITOSUBST2", "0");
		contaVO.setProperty("RESTOSUBST3", BigDecimal.valueOf(0));
		contaVO.setProperty("DIGITOSUBST3", "0");
		// Campo livre informado manualmente
		contaVO.setProperty("CAMPOLIVRE", "027400000270NNNNNNND21000");
		
		// Parâmetros referentes ao código do banco
		contaVO.setProperty("CODBCO", BigDecimal.valueOf(4));
		// e os valores passados para a função
		double curValorBoleto = 1752.0;
		Calendar cal = GregorianCalendar.getInstance();
		// Parsed in the JVM default time zone, so the stored timestamp depends on where the test
		// runs.
		cal.setTimeInMillis(new SimpleDateFormat("dd/MM/yyyy").parse("01/03/2016").getTime());
		finVO.setProperty("DTVENC", new Timestamp(cal.getTimeInMillis()));
		String nossoNum = contaHelper.montaNossoNum(new BigDecimal(1));
		// The expected value for sequence 1 under the module settings above.
		MatcherAssert.assertThat(nossoNum, Matchers.is("00000019"));
		
		// Montar código de barras
		BoletoHelper.linhaDigitavelConfigurada(nossoNum, jBoletoBean, curValorBoleto, contaVO, finVO.asTimestamp("DTVENC"));
		String linhaDigitavel = jBoletoBean.getLinhaDigitavel();
		String codigoBarras = jBoletoBean.getCodigoBarras();
		MatcherAssert.assertThat(linhaDigitavel, Matchers.is("00490.27402  00002.700003  00019.210004  2 67200000175200"));
		MatcherAssert.assertThat(codigoBarras, Matchers.is("00492672000001752000274000002700000001921000"));
	}
}
