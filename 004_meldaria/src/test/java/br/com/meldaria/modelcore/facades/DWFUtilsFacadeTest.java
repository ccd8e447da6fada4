package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;

import javax.naming.InitialContext;

import org.junit.Test;

public class DWFUtilsFacadeTest extends JobTestCase {

	@Test
	public void getCamposChavePorInstanciaAnswersTheKeyFieldsOfTheInstanceEntity() throws Exception {
		DWFUtilsFacade facade = ((DWFUtilsFacadeHome) new InitialContext().lookup(DWFUtilsFacadeHome.JNDI_NAME)).create();
		Object numero = value("SELECT NUINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = 'ConfiguracaoUsuario'");
		assertEquals(Arrays.asList("FORM", "CODUSU"), new ArrayList<Object>(facade.getCamposChavePorInstancia(new BigDecimal(numero.toString()))));
	}
}
