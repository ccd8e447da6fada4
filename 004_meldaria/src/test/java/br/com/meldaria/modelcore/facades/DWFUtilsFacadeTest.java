/*
 * Checks four dictionary helpers of the utils facade against the dictionary data: an instance's
 * key fields, the field links of a child instance taken from its parent, the per-user screen
 * preference, and screen scripts found by name and type. Instance numbers are looked up by name
 * with value() rather than written into the test. The rows a test adds are deleted in finally.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.LigacaoCampoVO;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.naming.InitialContext;

import org.junit.Test;

/**
 * J189: the dictionary helpers of the screens: an instance's key fields, the field links between two instances, which
 * a child instance takes from its parent, and the user's screen preference, kept per resource and replaced on each save.
 */
public class DWFUtilsFacadeTest extends JobTestCase {

	@Test
	public void getCamposChavePorInstanciaAnswersTheKeyFieldsOfTheInstanceEntity() throws Exception {
		DWFUtilsFacade facade = ((DWFUtilsFacadeHome) new InitialContext().lookup(DWFUtilsFacadeHome.JNDI_NAME)).create();
		Object numero = value("SELECT NUINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = 'ConfiguracaoUsuario'");
		// Copying into an ArrayList lets List equality compare the key fields in order, FORM then
		// CODUSU.
		assertEquals(Arrays.asList("FORM", "CODUSU"), new ArrayList<Object>(facade.getCamposChavePorInstancia(new BigDecimal(numero.toString()))));
	}

	@Test
	public void aChildInstanceAnswersTheFieldLinksOfItsParent() throws Exception {
		// INSERT … SELECT gives the new instance 185901 the number of CabecalhoNota as its parent.
		// If CabecalhoNota were absent, no row would be inserted.
		sql("INSERT INTO TDDINS (NUINSTANCIA, NOMEINSTANCIA, NOMETAB, NUINSTANCIAPAI) SELECT 185901, 'NotaDeVenda183', 'TGFCAB', NUINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = 'CabecalhoNota'");
		try {
			DWFUtilsFacade facade = ((DWFUtilsFacadeHome) new InitialContext().lookup(DWFUtilsFacadeHome.JNDI_NAME)).create();
			BigDecimal top = new BigDecimal(value("SELECT NUINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = 'TipoOperacao'").toString());
			List<String> campos = new ArrayList<String>();
			// The child instance was just created with no links of its own, so the pairs answered
			// are the ones its parent has toward TipoOperacao.
			for (Object ligacao : facade.getLigacoes(new BigDecimal(185901), top)) {
				campos.add(((LigacaoCampoVO) ligacao).getNumCampoOrigem() + ">" + ((LigacaoCampoVO) ligacao).getNumCampoDestino());
			}
			// Sorting the "origin>destination" pairs makes the check independent of the order the
			// links come in.
			Collections.sort(campos);
			assertEquals("[110101>110103, 110102>110104]", campos.toString());
		} finally {
			sql("DELETE FROM TDDINS WHERE NUINSTANCIA = 185901");
		}
	}

	@Test
	public void theScreenPreferenceIsReplacedOnEachSave() throws Exception {
		AuthenticationInfo auth = new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, Integer.valueOf(1));
		DWFUtilsFacade facade = ((DWFUtilsFacadeHome) new InitialContext().lookup(DWFUtilsFacadeHome.JNDI_NAME)).create();
		try {
			// Before any save, the preference for this resource is null.
			assertEquals(null, facade.getScreenPreference("tela.j189", auth));
			facade.saveScreenPreference("tela.j189", "<pref a='1'/>", auth);
			// The second save must replace the first, so only "<pref a='2'/>" is read back.
			facade.saveScreenPreference("tela.j189", "<pref a='2'/>", auth);
			assertEquals("<pref a='2'/>", facade.getScreenPreference("tela.j189", auth));
		} finally {
			sql("DELETE FROM TSICFG WHERE CHAVE = 'tela.j189'");
		}
	}

	@Test
	public void aScreenScriptIsFoundByNameAndType() throws Exception {
		sql("INSERT INTO TRDSCP (NOME, TIPO, CONTEUDO) VALUES ('chave215', 'BS', 'return 1;')");
		try {
			DWFUtilsFacade facade = ((DWFUtilsFacadeHome) new InitialContext().lookup(DWFUtilsFacadeHome.JNDI_NAME)).create();
			// The script is found by name chave215 together with type BS, and its content is
			// returned as stored.
			assertEquals("return 1;", facade.getScript("chave215", "BS").getConteudo());
		} finally {
			sql("DELETE FROM TRDSCP WHERE NOME = 'chave215'");
		}
	}
}
