/*
 * Filters the modification log by key and change type and checks the attributes each returned item
 * carries.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J233: the modification log is filtered and each change answered with its user, table and entity. */
public class RegistroModificacoesSPTest extends JobTestCase {

	@Test
	public void answersTheMatchingChangesWithTheirUserTableAndEntity() throws Exception {
		// Two entries share the key CODPROD=23301 but differ in TIPO, A and E, so filtering on
		// TIPO A must leave only the first.
		sql("INSERT INTO REGISTROMODIFICACOES (NUREGISTRO, NOMECAT, DHALTER, CHAVE, TIPO, CODUSU, CONTEUDO) "
				+ "VALUES (23301, 'SUP-:-TGFPRO - Produto', SYSDATE, 'CODPROD=23301', 'A', 0, 'DESCRPROD: A -> B')",
				"INSERT INTO REGISTROMODIFICACOES (NUREGISTRO, NOMECAT, DHALTER, CHAVE, TIPO, CODUSU, CONTEUDO) "
				+ "VALUES (23302, 'SUP-:-TGFPRO - Produto', SYSDATE, 'CODPROD=23301', 'E', 0, 'removido')");
		List<Element> itens = callXml("RegistroModificacoesSP.getModificacoes", "<params CHAVE=\"CODPROD=23301\" TIPO=\"A\"/>").getChild("itens").getChildren("item");
		assertEquals(1, itens.size());
		Element item = itens.get(0);
		assertEquals("DESCRPROD: A -> B", item.getAttributeValue("CONTEUDO"));
		assertEquals("SUP", item.getAttributeValue("USERNAME"));
		// TGFPRO and Produto are the table and entity written after the "-:-" separator in
		// NOMECAT, split at " - ".
		assertEquals("TGFPRO", item.getAttributeValue("TABELA"));
		assertEquals("Produto", item.getAttributeValue("INSTANCIA"));
	}
}
