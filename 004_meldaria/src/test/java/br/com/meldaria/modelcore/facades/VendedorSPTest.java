/*
 * Exercises the sellers' screen service: reading its parameters, copying one seller's rows in
 * several tables to another, and moving a region's partners to a seller. Rows are seeded with SQL
 * and results are read back with single-value queries. The copy steps run in order on shared data,
 * since each assertion checks what seller 9902 received from 9901. The second test removes its
 * rows and clears the parameter caches in a finally block.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/**
 * J99: the parameters the sellers' screen reads; a seller's tables are copied to another, and moving a region's partners
 * to a seller ends at the application profile (the partner's save asks whether the checkout is installed).
 */
public class VendedorSPTest extends JobTestCase {

	@Test
	public void answersTheSellersScreenParameters() throws Exception {
		// Five logical parameters are set to 'S' and one numeric parameter to 2.5 for the global
		// user 0. MERGE overwrites any existing values. Three of them are checked under the
		// shorter element names the answer uses.
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) SELECT K, 0, 'L', 'S' FROM (VALUES ('os.utiliza.visita.semanal'),"
				+ " ('com.sequencia.visitas.por.vendedor'), ('com.parc.utiliza.exec.acessor'), ('com.trata.premiacao'), ('com.dia.visita.cad.parceiro')) P(K)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) KEY (CHAVE, CODUSU) VALUES ('com.perc.retencao.acrescimo', 0, 'F', 2.5)");
		Element body = callXml("VendedorSP.carregaParametros", "<params/>");
		// The numeric parameter comes back as the text 2.5; the logical ones come back as true.
		assertEquals("2.5", body.getChildText("percretencao"));
		assertEquals("true", body.getChildText("diasemparc"));
		assertEquals("true", body.getChildText("tratapremiacao"));
	}

	@Test
	public void copiesASellersTablesAndMovingTheRegionsPartnersEndsAtTheApplicationProfile() throws Exception {
		// Seller 9901 gets one sale type and commission rows for groups 9901 and 9902, while 9902
		// already holds a row for group 9902. Region 9901 has an active partner, 9901, and an
		// inactive one, 9902, both under seller 9901.
		sql("INSERT INTO TGFVENDEDORVENDA (CODTIPVENDA, CODVEND) VALUES (9901, 9901)",
				"INSERT INTO TGFCVG (CODVEND, CODGRUPOPROD, CODTIPPARC, COMISSAO) VALUES (9901, 9901, 1, 3)",
				"INSERT INTO TGFCVG (CODVEND, CODGRUPOPROD, CODTIPPARC, COMISSAO) VALUES (9901, 9902, 1, 4)",
				"INSERT INTO TGFCVG (CODVEND, CODGRUPOPROD, CODTIPPARC, COMISSAO) VALUES (9902, 9902, 1, 4)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mge.critica.inscricao.estadual', 0, 'I', 0)",
				"INSERT INTO TSIREG (CODREG, ANALITICA) VALUES (9901, 'S')", "INSERT INTO TSICID (CODCID, NOMECID) VALUES (9901, 'CIDADE')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODREG, CODVEND, ATIVO, CGC_CPF, TIPPESSOA, CLASSIFICMS, CODCID) VALUES (9901, 'ATIVO', 9901, 9901, 'S', '52998224725', 'F', 'C', 9901)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODREG, CODVEND, ATIVO) VALUES (9902, 'INATIVO', 9901, 9901, 'N')");
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
		// Copies the origin seller's sale types to each vendedor child, so 9902 must now hold type
		// 9901.
		callXml("VendedorSP.salvaCopiaDeTabelas", "<params vendedorOrigem=\"9901\"><vendedor CODVEND=\"9902\"/></params>");
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TGFVENDEDORVENDA WHERE CODVEND = 9902 AND CODTIPVENDA = 9901")).intValue());
		// After copying TGFCVG, 9902 counts 2 rows, not 3. Group 9902, held by both sellers,
		// therefore ends up only once.
		callXml("VendedorSP.salvaDadosDeVendedores", "<params nomeTabela=\"TGFCVG\" vendedorDeOrigem=\"9901\" vendedorDeDestino=\"9902\"/>");
		assertEquals(2, ((Number) value("SELECT COUNT(*) FROM TGFCVG WHERE CODVEND = 9902")).intValue());
		// the partners of a region are copied by partner and region
		sql("INSERT INTO TGFRPV (CODVEND, CODPARC, CODREG) VALUES (9901, 9901, 9901)");
		// The TGFRPV copy keeps both partner and region, so the new row for 9902 and partner 9901
		// carries region 9901.
		callXml("VendedorSP.salvaDadosDeVendedores", "<params nomeTabela=\"TGFRPV\" vendedorDeOrigem=\"9901\" vendedorDeDestino=\"9902\"/>");
		assertEquals(9901, ((Number) value("SELECT CODREG FROM TGFRPV WHERE CODVEND = 9902 AND CODPARC = 9901")).intValue());
		// Only active partners are asked for, so partner 9901 is moved. Saving it stops at the
		// application profile load, and that error text is the expected answer.
		assertEquals("Erro ao inicializar profile Meldaria",
				failXml("VendedorSP.tranfereParceirosDestaRegiaoParaEsteVendedor", "<params codReg=\"9901\" codVend=\"9902\" somenteParceiroAtivo=\"true\"/>"));
		// a region without active partners has none to move
		assertTrue(failXml("VendedorSP.tranfereParceirosDestaRegiaoParaEsteVendedor", "<params codReg=\"9902\" codVend=\"9902\" somenteParceiroAtivo=\"true\"/>")
				.contains("Não existem parceiros cadastrados nessa região"));
		} finally {
			// Removes partners before the region and city they point to, and restores nothing
			// else, since every other seeded row is deleted outright.
			sql("DELETE FROM TGFPAR WHERE CODPARC IN (9901, 9902)", "DELETE FROM TGFCVG WHERE CODVEND IN (9901, 9902)", "DELETE FROM TGFRPV WHERE CODVEND IN (9901, 9902)",
					"DELETE FROM TGFVENDEDORVENDA WHERE CODVEND IN (9901, 9902)", "DELETE FROM TSIREG WHERE CODREG = 9901", "DELETE FROM TSICID WHERE CODCID = 9901",
					"DELETE FROM TSIPAR WHERE CHAVE = 'mge.critica.inscricao.estadual'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	/** A seller with no rows in the chosen table has nothing to copy: the call says so. */
	@Test
	public void refusesToCopyFromASellerWithoutRows() throws Exception {
		// TGFRGV holds no rows for seller 9921, so the copy is refused with the message that the
		// origin seller has no data.
		assertTrue(failXml("VendedorSP.salvaDadosDeVendedores", "<params nomeTabela=\"TGFRGV\" vendedorDeOrigem=\"9921\" vendedorDeDestino=\"9922\"/>")
				.contains("Vendedor de origem não possui dados cadastrados"));
	}
}
