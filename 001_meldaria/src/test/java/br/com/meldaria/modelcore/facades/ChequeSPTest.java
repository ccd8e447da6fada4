/*
 * Tests the cheque facade: linking and unlinking bank accounts to a printing model through
 * TSICTA's NURFEMODCHEQG column, and building the model template for a movement copy (M) and a
 * financial copy (F). gerarTemplate keeps the template in the HTTP session under a key it answers,
 * so each template test reads the SessionFile back through that key. The financial template's
 * fields come from the mge.com.campos.modelo.cheque parameter, whose cache is cleared after each
 * change.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import com.meldaria.util.SessionFile;

import java.math.BigDecimal;

import org.junit.Test;

/** J20: cheque printing models linked to and unlinked from bank accounts, and the model template of each kind. */
public class ChequeSPTest extends JobTestCase {

	@Test
	public void linksAccountsToAModelAndUnlinksThem() throws Exception {
		// MERGE keeps agency 2001 of bank 1 as a single row even when it already exists; both
		// accounts sit at that agency.
		sql("MERGE INTO TSIAGE (CODAGE, CODBCO) KEY (CODAGE, CODBCO) VALUES ('2001', 1)",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODBCO, CODAGE, CODCTABCO) VALUES (2001, 'CAIXA', 'S', 1, '2001', '200101')",
				"INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, ATIVA, CODBCO, CODAGE, CODCTABCO) VALUES (2002, 'BANCO', 'S', 1, '2001', '200201')");
		callXml("ChequeSP.vincularContasModelo",
				"<params><listacontas><conta codigo=\"2001\"/><conta codigo=\"2002\"/></listacontas><modelo numero=\"7\"/></params>");
		// compareTo is used because the column comes back as BigDecimal, whose equals would also
		// compare the scale.
		assertEquals(0, new BigDecimal(7).compareTo((BigDecimal) value("SELECT NURFEMODCHEQG FROM TSICTA WHERE CODCTABCOINT = 2002")));

		// Only account 2002 is unlinked; its column goes back to null while 2001 keeps model 7.
		callXml("ChequeSP.desvincularContasModelo", "<listacontas><conta codigo=\"2002\"/></listacontas>");
		assertNull(value("SELECT NURFEMODCHEQG FROM TSICTA WHERE CODCTABCOINT = 2002"));
		assertEquals(0, new BigDecimal(7).compareTo((BigDecimal) value("SELECT NURFEMODCHEQG FROM TSICTA WHERE CODCTABCOINT = 2001")));
	}

	@Test
	public void templateOfAMovementCopyCarriesTheChequeFields() throws Exception {
		String chave = callXml("ChequeSP.gerarTemplate", "<param tipo=\"M\"/>").getChildText("chaveTemplate");
		SessionFile arquivo = (SessionFile) ApplicationServer.httpSession().getAttribute(chave);
		assertEquals("copia_mov_bancario_cheque_template.jrxml", arquivo.getName());
		// The template bytes are read as UTF-8 text to search for the report and field names.
		String jrxml = new String(arquivo.get(), "UTF-8");
		assertTrue(jrxml, jrxml.contains("name=\"copia_mov_bancario_cheque_template\"") && jrxml.contains("<field name=\"NOMINAL\""));
	}

	@Test
	public void templateOfAFinancialCopyCarriesOnlyTheDictionaryFieldsTheParameterNames() throws Exception {
		// The parameter names a dictionary field as table.column; the template then carries that
		// field as PAR_NOME_PARCEIRO and not the partner code.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.com.campos.modelo.cheque', 0, 'T', 'TGFPAR.NOMEPARC')");
		// Parameter values are cached, so the cache is cleared for the new text to be read.
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			String chave = callXml("ChequeSP.gerarTemplate", "<param tipo=\"F\"/>").getChildText("chaveTemplate");
			SessionFile arquivo = (SessionFile) ApplicationServer.httpSession().getAttribute(chave);
			assertEquals("copia_financeiro_cheque_template.jrxml", arquivo.getName());
			String jrxml = new String(arquivo.get(), "UTF-8");
			assertTrue(jrxml, jrxml.contains("<field name=\"PAR_NOME_PARCEIRO\"") && !jrxml.contains("<field name=\"PAR_CODPARC\""));

			// Without the table prefix the parameter's syntax is refused with the CAMPOSMODCHEQUE
			// message.
			sql("UPDATE TSIPAR SET TEXTO = 'NOMEPARC' WHERE CHAVE = 'mge.com.campos.modelo.cheque'");
			ParameterManagerFactory.getInstance().clearAllCaches();
			assertTrue(failXml("ChequeSP.gerarTemplate", "<param/>").startsWith("Par\u00e2metro CAMPOSMODCHEQUE cadastrado com a sintaxe inv\u00e1lida"));
		} finally {
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'mge.com.campos.modelo.cheque'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
