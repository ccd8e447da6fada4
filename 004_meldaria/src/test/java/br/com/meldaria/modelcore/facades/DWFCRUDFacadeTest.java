/*
 * Drives the CRUD facade, created for user SUP, through two scenarios. First, saving a
 * ConfiguracaoUsuario row twice with the same key values must leave one updated TSICONF row.
 * Second, an additional table AD_J184 is built for the Parceiro instance from two field
 * descriptions, listed with its row count, and dropped through the facade. The final check sums
 * four counts to prove nothing of AD_J184 remains in the dictionary or the schema.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.test.JobTestCase;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;

import org.junit.Test;

/**
 * J184: the generic CRUD of the screens: a row saved and then updated by its key; an additional table of an instance,
 * created with its dictionary rows, listed with its row count among the instance's additional tables, and dropped.
 */
public class DWFCRUDFacadeTest extends JobTestCase {

	@Test
	public void saveDWFEntityInsertsTheRowAndThenUpdatesItByItsKey() throws Exception {
		DWFCRUDFacadeHome home = (DWFCRUDFacadeHome) new InitialContext().lookup(DWFCRUDFacadeHome.JNDI_NAME);
		DWFCRUDFacade facade = home.create(new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, Integer.valueOf(1)));
		Map<String, Object> valores = new HashMap<String, Object>();
		// FORM and CODUSU are the instance's key fields, so they decide whether a save inserts or
		// updates. CODUSU is sent as text and expected back as the BigDecimal 18401.
		valores.put("FORM", "crud:18401");
		valores.put("CODUSU", "18401");
		valores.put("CONF", "<primeira/>");
		DynamicVO vo = (DynamicVO) facade.saveDWFEntity("ConfiguracaoUsuario", valores);
		assertEquals(new BigDecimal(18401), vo.asBigDecimal("CODUSU"));
		assertEquals("<primeira/>", value("SELECT CONF FROM TSICONF WHERE FORM = 'crud:18401' AND CODUSU = 18401"));

		// The key values are left unchanged and only CONF differs, so this save must update the
		// row found by its key.
		valores.put("CONF", "<segunda/>");
		facade.saveDWFEntity("ConfiguracaoUsuario", valores);
		assertEquals("<segunda/>", value("SELECT CONF FROM TSICONF WHERE FORM = 'crud:18401' AND CODUSU = 18401"));
		// A count of 1 proves the second save did not insert another row.
		assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TSICONF WHERE CODUSU = 18401")).longValue());
	}

	@Test
	public void anAdditionalTableOfAnInstanceIsCreatedListedWithItsRowCountAndDropped() throws Exception {
		DWFCRUDFacade facade = ((DWFCRUDFacadeHome) new InitialContext().lookup(DWFCRUDFacadeHome.JNDI_NAME))
				.create(new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, Integer.valueOf(1)));
		Map<String, Object> chave = new HashMap<String, Object>();
		// Each field is a map of name, type, presentation, key flag (as the text "true"/"false")
		// and description. Here CODPARC is the key field.
		chave.put("nome", "CODPARC");
		chave.put("tipo", "I");
		chave.put("apresentacao", "P");
		chave.put("chave", "true");
		chave.put("descricao", "Parceiro");
		Map<String, Object> obs = new HashMap<String, Object>();
		obs.put("nome", "OBS");
		obs.put("tipo", "S");
		obs.put("apresentacao", "P");
		obs.put("chave", "false");
		obs.put("descricao", "Observação");
		Map<String, Object> tabela = new HashMap<String, Object>();
		tabela.put("nome", "AD_J184");
		tabela.put("instanciaext", "Parceiro");
		tabela.put("descricao", "Dados a mais do parceiro");
		tabela.put("campos", Arrays.asList(chave, obs));
		try {
			facade.incluirTabelaAdicional(tabela);
			// Inserting directly confirms the physical table exists and gives it one row for
			// QTDREG to count.
			sql("INSERT INTO AD_J184 (CODPARC, OBS) VALUES (1, 'UM')");
			Collection<?> adicionais = facade.getTabelasAdicionais("Parceiro", true);
			assertEquals(1, adicionais.size());
			DynamicVO vo = (DynamicVO) adicionais.iterator().next();
			assertEquals("AD_J184", vo.getProperty("nome"));
			// Going through toString and new BigDecimal makes the check independent of the numeric
			// type the facade puts in QTDREG.
			assertEquals(BigDecimal.ONE, new BigDecimal(vo.getProperty("QTDREG").toString()));
		} finally {
			// Dropping in finally removes the table and its dictionary rows even when an assertion
			// above fails.
			facade.excluirTabelaAdicional("AD_J184");
		}
		// The four subqueries count TDDTAB, TDDCAM and TDDINS rows plus the physical table. A
		// total of 0 shows every one of them was removed.
		assertEquals(0L, ((Number) value("SELECT (SELECT COUNT(*) FROM TDDTAB WHERE NOMETAB = 'AD_J184') + (SELECT COUNT(*) FROM TDDCAM WHERE NOMETAB = 'AD_J184')"
				+ " + (SELECT COUNT(*) FROM TDDINS WHERE NOMETAB = 'AD_J184') + (SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'AD_J184') FROM DUAL")).longValue());
	}
}
