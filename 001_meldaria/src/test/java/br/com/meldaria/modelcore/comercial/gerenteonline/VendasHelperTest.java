/*
 * Checks that the sales service's billing by partner nets a month's returns against its sales. The
 * test first copies the global TSIPAR rows for the parameter keys it uses, then sets each of them
 * to zero. It inserts one partner with a sale of 100 and a return of 30 in February 2024, and
 * calls VendasGOLSP.getVendasFaturamento over that month. The partner's monthly value in the JSON
 * answer must be 70. The finally block deletes the inserted rows and puts the saved parameter rows
 * back.
 */
package br.com.meldaria.modelcore.comercial.gerenteonline;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** J141: the sales panels' billing by partner nets a month's returns against its sales. */
public class VendasHelperTest extends JobTestCase {

	/**
	 * Integer parameters the service reads. Each is forced to 0 for user code 0 with type 'I', and
	 * the same keys go into the backup and restore list.
	 */
	private static final String[] PARAMETROS = { "com.gol.dias.inadimplencia", "com.gol.receitas.vlrliquido", "com.gol.vendas.subtipo.tipotitulo",
			"com.gol.data.compra", "com.gol.data.venda", "com.gol.data.dev.compra", "com.gol.data.dev.venda", "com.gol.qtd.parceiros",
			"com.gol.qtd.produtos", "fin.apresenta.nome.ou.razao.social", "com.gol.qtd.marcas", "com.gol.qtd.grupos", "com.gol.qtd.vendedores",
			"com.gol.qtd.perfis", "com.gol.tem.comissao", "com.tipo.custo", "com.gol.tipo.custo.fixo", "com.gol.comissao", "com.gol.rateio",
			"com.gol.data.margem", "com.gol.denominador.calculo.pme", "com.gol.periodo.estoque.medio", "com.gol.faturamento.personalizado" };

	/**
	 * Decimal parameters, stored in NUMDEC with type 'F' instead of INTEIRO.
	 */
	private static final String[] PARAMETROS_DECIMAIS = { "com.custo.fixo", "com.per.comissao" };

	@Test
	public void billsAPartnerByMonthNettingItsReturns() throws Exception {
		// Builds a quoted, comma-separated list such as 'a', 'b' for the IN clauses of the backup
		// and the cleanup. Only the very first key has no leading comma, so the decimal loop can
		// always prefix one as long as PARAMETROS is not empty.
		StringBuilder chaves = new StringBuilder();
		for (String parametro : PARAMETROS) {
			chaves.append(chaves.length() == 0 ? "'" : ", '").append(parametro).append("'");
		}
		for (String parametro : PARAMETROS_DECIMAIS) {
			chaves.append(", '").append(parametro).append("'");
		}
		// Snapshots the current global rows before the MERGEs overwrite them, so the finally block
		// can delete the test values and reinsert exactly these rows.
		sql("CREATE TABLE TSIPAR_J141 AS SELECT * FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN (" + chaves + ")");
		for (String parametro : PARAMETROS) {
			// A MERGE keyed on CHAVE and CODUSU updates an existing row or inserts a missing one,
			// so the test works whether or not the key was already set.
			sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('" + parametro + "', 0, 'I', 0)");
		}
		for (String parametro : PARAMETROS_DECIMAIS) {
			sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) KEY (CHAVE, CODUSU) VALUES ('" + parametro + "', 0, 'F', 0)");
		}
		// Operation 14110 is a sale (TIPMOV V, GOLDEV 1) and 14111 a return (TIPMOV D, GOLDEV -1).
		// Note 14110 is worth 100 on 2024-02-10 and note 14111 is worth 30 on 2024-02-20. Both
		// notes have status L and belong to partner 14110.
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, GOLSINAL, GOLDEV, BONIFICACAO) VALUES (14110, DATE '2020-01-01', 'VENDA', 'V', -1, 1, 'N')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, GOLSINAL, GOLDEV, BONIFICACAO) VALUES (14111, DATE '2020-01-01', 'DEVOLUCAO', 'D', -1, -1, 'N')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, DESCRTIPVENDA, SUBTIPOVENDA) VALUES (14110, DATE '2020-01-01', 'A VISTA', 1)",
				"INSERT INTO TGFVEN (CODVEND, APELIDO, CODGER) VALUES (14110, 'JOAO', 0)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL) VALUES (14110, 'CLIENTE', 'CLIENTE LTDA')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, MARCA) VALUES (14110, 'PARAFUSO', 'ACME')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODVEND, CODTIPOPER, DHTIPOPER, CODTIPVENDA, DHTIPVENDA, DTNEG, STATUSNOTA, TIPMOV, VLRNOTA) "
						+ "VALUES (14110, 1, 1, 14110, 14110, 14110, DATE '2020-01-01', 14110, DATE '2020-01-01', DATE '2024-02-10', 'L', 'V', 100)",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODVEND, CODTIPOPER, DHTIPOPER, CODTIPVENDA, DHTIPVENDA, DTNEG, STATUSNOTA, TIPMOV, VLRNOTA) "
						+ "VALUES (14111, 2, 1, 14110, 14110, 14111, DATE '2020-01-01', 14110, DATE '2020-01-01', DATE '2024-02-20', 'L', 'D', 30)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, VLRDESC, VLRIPI, VLRSUBST, VLRREPRED) VALUES (14110, 1, 14110, 2, 50, 100, 0, 0, 0, 0)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, VLRDESC, VLRIPI, VLRSUBST, VLRREPRED) VALUES (14111, 1, 14110, 1, 30, 30, 0, 0, 0, 0)");
		try {
			// callXml answers an XML element whose json child holds the JSON text. Its result
			// object is keyed by partner code.
			JsonObject parceiro = JsonParser.parseString(callXml("VendasGOLSP.getVendasFaturamento",
					"<vendas PERIODO.INI=\"01/02/2024\" PERIODO.FIN=\"29/02/2024\" TIPO=\"PARCEIRO\" PARCEIRO=\"14110\"/>").getChildText("json"))
					.getAsJsonObject().getAsJsonObject("result").getAsJsonObject("14110");
			assertEquals("CLIENTE", parceiro.get("descricao").getAsString());
			// Month keys take the form yyyymm. The sale of 100 minus the return of 30 gives 70 for
			// 202402.
			assertEquals(70, parceiro.getAsJsonObject("columnValueMap").get("202402").getAsInt());
		} finally {
			// Child rows go before their parents: items, then notes, then the product, partner,
			// seller and types. Only after that are the parameters reset from the snapshot and the
			// snapshot table dropped.
			sql("DELETE FROM TGFITE WHERE NUNOTA IN (14110, 14111)", "DELETE FROM TGFCAB WHERE NUNOTA IN (14110, 14111)", "DELETE FROM TGFPRO WHERE CODPROD = 14110",
					"DELETE FROM TGFPAR WHERE CODPARC = 14110", "DELETE FROM TGFVEN WHERE CODVEND = 14110", "DELETE FROM TGFTPV WHERE CODTIPVENDA = 14110",
					"DELETE FROM TGFTOP WHERE CODTIPOPER IN (14110, 14111)", "DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN (" + chaves + ")",
					"INSERT INTO TSIPAR SELECT * FROM TSIPAR_J141", "DROP TABLE TSIPAR_J141");
		}
	}
}
