/*
 * Saves and removes data-dictionary rows through the CRUD service's XML calls, then checks what
 * the dictionary listeners left in the database. Bad additional-field names are refused with their
 * exact messages. An accepted name is stored upper-cased with its additional flag, and a matching
 * column is added to the table and dropped again with the field. Translation locales are stored
 * upper-cased. Each test seeds its own rows keyed around 31901 and deletes them in a finally
 * block, so a failed assertion leaves nothing behind for the next run.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.data.vo.I18nVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/**
 * Part 003's data dictionary listeners: an additional field saved through the CRUD service (J168) is named and
 * checked, made a column of its table and dropped with it; translations keep their locale in upper case whether saved
 * through the CRUD service or by the dictionary code.
 */
public class DicionarioListenersTest extends JobTestCase {

	/**
	 * Builds the saveRecord request for one row: local holds the field elements and key the
	 * primary-key elements; every call in this class passes an empty key, so each save creates a
	 * new row.
	 */
	private static String save(String entity, String local, String key) {
		return "<dataSet rootEntity=\"" + entity + "\"><entity><fieldset list=\"\"/></entity><dataRow><localFields>" + local
				+ "</localFields><key>" + key + "</key></dataRow></dataSet>";
	}

	/**
	 * COUNT(*) comes back as some Number subtype, so longValue normalises it before it is compared
	 * with 1L or 0L.
	 */
	private static long count(String query) throws Exception {
		return ((Number) value(query)).longValue();
	}

	@Test
	public void additionalFieldsAreNamedCheckedAndMadeColumnsOfTheirTable() throws Exception {
		// The table must exist and be registered in TDDTAB with ADICIONAL 'S' before the field
		// save, because the test then expects a COR column to appear in it.
		sql("CREATE TABLE AD_TAB31901 (ID NUMBER(10) PRIMARY KEY)", "INSERT INTO TDDTAB (NOMETAB, ADICIONAL) VALUES ('AD_TAB31901', 'S')");
		String field = "<NOMETAB>AD_TAB31901</NOMETAB><DESCRCAMPO>Cor</DESCRCAMPO><TIPCAMPO>S</TIPCAMPO><PERMITEPESQUISA>N</PERMITEPESQUISA>";
		try {
			// Three refused names, one per rule: a leading digit, a hyphen, and a reserved SQL
			// word; each is matched by its exact message, so any change of wording breaks these
			// asserts.
			assertEquals("Não são permitidos nomes começando com números. Por favor, informe outro nome.",
					failXml("CRUDServiceProvider.saveRecord", save("Campo", field + "<NUCAMPO>31901</NUCAMPO><NOMECAMPO>1cor</NOMECAMPO>", "")));
			assertEquals("Não são permitidos caracteres especiais no nome do campo. Por favor, informe outro nome.",
					failXml("CRUDServiceProvider.saveRecord", save("Campo", field + "<NUCAMPO>31901</NUCAMPO><NOMECAMPO>c-r</NOMECAMPO>", "")));
			assertEquals("Não é possível criar um campo com o nome informado. Por favor, informe outro nome.",
					failXml("CRUDServiceProvider.saveRecord", save("Campo", field + "<NUCAMPO>31901</NUCAMPO><NOMECAMPO>select</NOMECAMPO>", "")));

			// The name is sent in lower case; the next query expects COR with ADICIONAL S, so the
			// listener upper-cases the name and marks the field as additional.
			callXml("CRUDServiceProvider.saveRecord", save("Campo", field + "<NUCAMPO>31901</NUCAMPO><NOMECAMPO>cor</NOMECAMPO>", ""));
			assertEquals("COR S", value("SELECT NOMECAMPO || ' ' || ADICIONAL FROM TDDCAM WHERE NUCAMPO = 31901"));
			assertEquals(1L, count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'AD_TAB31901' AND COLUMN_NAME = 'COR'"));
			// Removing the dictionary field must also drop the column, which the count falling
			// back to 0 checks.
			callXml("CRUDServiceProvider.removeRecord", "<entity rootEntity=\"Campo\"><id><NUCAMPO>31901</NUCAMPO></id></entity>");
			assertEquals(0L, count("SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = 'AD_TAB31901' AND COLUMN_NAME = 'COR'"));
		} finally {
			// Runs even after a failed assert; DROP TABLE IF EXISTS tolerates a table already
			// gone, and the TDDCAM delete covers a field whose removal never ran.
			sql("DELETE FROM TDDCAM WHERE NUCAMPO = 31901", "DELETE FROM TDDTAB WHERE NOMETAB = 'AD_TAB31901'", "DROP TABLE IF EXISTS AD_TAB31901");
		}
	}

	@Test
	public void translationsKeepTheirLocaleInUpperCase() throws Exception {
		try {
			callXml("CRUDServiceProvider.saveRecord", save("I18n", "<CHAVE>msg.teste31901</CHAVE><LOCALE>pt_br</LOCALE><TEXTO>Teste</TEXTO>", ""));
			callXml("CRUDServiceProvider.saveRecord", save("TabelaI18n", "<NOMETAB>AD_T31901</NOMETAB><LOCALE>en</LOCALE><TEXTO>Table</TEXTO>", ""));
			callXml("CRUDServiceProvider.saveRecord", save("InstanciaI18n", "<NOMEINSTANCIA>Inst31901</NOMEINSTANCIA><LOCALE>en</LOCALE><TEXTO>Instance</TEXTO>", ""));
			// One sum over three tables gives 3 only if every save stored its locale upper-cased
			// (pt_br as PT_BR, en as EN); any locale left as sent gives 2 or less.
			assertEquals(3L, count("SELECT (SELECT COUNT(*) FROM TDDI18N WHERE CHAVE = 'msg.teste31901' AND LOCALE = 'PT_BR')"
					+ " + (SELECT COUNT(*) FROM TDDTABI18N WHERE NOMETAB = 'AD_T31901' AND LOCALE = 'EN')"
					+ " + (SELECT COUNT(*) FROM TDDINSI18N WHERE NOMEINSTANCIA = 'Inst31901' AND LOCALE = 'EN') FROM DUAL"));

			// This path skips the CRUD service: a facade insert inside a session transaction, so
			// the upper-casing must also hold for creates made by code; the session is closed in
			// finally even if the insert throws.
			JapeSession.SessionHandle hnd = JapeSession.open();
			try {
				hnd.execWithTX(() -> {
					EntityFacade facade = EntityFacadeFactory.getCoreFacade();
					I18nVO vo = (I18nVO) facade.getDefaultValueObjectInstance("dd.I18n");
					vo.setChave("msg.dd31901");
					vo.setLocale("en_us");
					vo.setTexto("Text");
					facade.createEntity("dd.I18n", (EntityVO) vo);
				});
			} finally {
				JapeSession.close(hnd);
			}
			assertEquals("EN_US", value("SELECT LOCALE FROM TDDI18N WHERE CHAVE = 'msg.dd31901'"));
		} finally {
			sql("DELETE FROM TDDI18N WHERE CHAVE IN ('msg.teste31901', 'msg.dd31901')", "DELETE FROM TDDTABI18N WHERE NOMETAB = 'AD_T31901'",
					"DELETE FROM TDDINSI18N WHERE NOMEINSTANCIA = 'Inst31901'");
		}
	}
}
