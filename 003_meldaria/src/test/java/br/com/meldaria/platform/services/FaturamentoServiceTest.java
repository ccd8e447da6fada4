/*
 * Runs the invoicing platform service on a sales order seeded in the database and checks where it
 * stops. Before each test the PARAMETROS settings are merged and the caches cleared; then company,
 * partner, two TOPs, numbering, product and sale type 16701 are inserted. After each test limpar
 * deletes them, dependent rows first. Each test seeds its order through pedido, calls fatura and
 * checks the exception message. A pending order reaches the registration check, while an order no
 * longer pending, or one whose WMS receipt awaits conference, is refused.
 */
package br.com.meldaria.platform.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.PlatformService;
import br.com.meldaria.modelcore.PlatformServiceFactory;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J12: the platform's invoicing service takes a confirmed pending sales order up to the creation of the note of the
 * order TOP's destination TOP, whose save first runs the base-registration check: the invoicing ends there. An order
 * that is no longer pending is refused before.
 */
public class FaturamentoServiceTest extends JobTestCase {

	/**
	 * The invoicing settings that the invoicing reads as numbers or text and that have no default: none of the
	 * special TOPs or title types, cost with four decimals, the discount mask "0.00". Seeded by the tests
	 * that invoice and removed after.
	 */
	public static final String[] PARAMETROS = {
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.top.remessa.conferencia.local', 0, 'I', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.top.finaliza.producao', 0, 'I', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.top.produtos.tabaco', 0, 'I', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.top.brinde', 0, 'I', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.top.brinde.nf', 0, 'I', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.qtde.itens.nota.compra', 0, 'I', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.top.transf.receber.icms.compra', 0, 'I', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.tipo.titulo.comp.debito', 0, 'I', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.tipo.titulo.comp.credito', 0, 'I', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.decimais.arred.desimbut.imp', 0, 'I', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.decimais.custo', 0, 'I', 4)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) KEY (CHAVE, CODUSU) VALUES ('com.valor.minimo.retencao.irf', 0, 'F', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) KEY (CHAVE, CODUSU) VALUES ('com.perc.venda.intercompany', 0, 'F', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('com.mascara.perc.desc', 0, 'T', '0.00')",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('imprimir.itens.nota.nfe', 0, 'I', 0)",
			"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.soma.preco.mp.apenas.kit', 0, 'I', 0)" };

	/**
	 * Lists the same sixteen keys as PARAMETROS, so cleanup removes every seeded setting; a key
	 * added to one list must be added to the other.
	 */
	public static final String LIMPA_PARAMETROS = "DELETE FROM TSIPAR WHERE CODUSU = 0 AND CHAVE IN ('com.top.remessa.conferencia.local', 'com.top.finaliza.producao', 'com.top.produtos.tabaco', 'com.top.brinde', 'com.top.brinde.nf', 'com.qtde.itens.nota.compra', 'com.top.transf.receber.icms.compra', 'com.tipo.titulo.comp.debito', 'com.tipo.titulo.comp.credito', 'com.decimais.arred.desimbut.imp', 'com.decimais.custo', 'com.valor.minimo.retencao.irf', 'com.perc.venda.intercompany', 'com.mascara.perc.desc', 'imprimir.itens.nota.nfe', 'com.soma.preco.mp.apenas.kit')";

	@Before
	public void cadastros() throws Exception {
		sql(PARAMETROS);
		// Clears the caches right after the merge so the invoicing reads the seeded values and not
		// cached ones.
		ParameterManagerFactory.getInstance().clearAllCaches();
		// TOP 16701 is the order type (TIPMOV P), whose destination is TOP 16702, a sales type (V)
		// that the new note takes. The TGFNUM row for 'TOP-16702', with last code 500, supplies
		// that note's numbering.
		sql("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL) VALUES (16701, 'FILIAL 16701', 'FILIAL 16701')",
				"INSERT INTO TGFEMP (CODEMP) VALUES (16701)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, TIPPESSOA) VALUES (16701, 'CLIENTE 16701', 'F')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, CODTIPOPERDESTINO, IPIEMBUT) VALUES (16701, DATE '2020-01-01', 'P', 16702, 'N')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, BASENUMERACAO, TIPONUMERACAO, IPIEMBUT, RATAUTPROD) VALUES (16702, DATE '2020-01-01', 'V', 'T', 'F', 'N', 'N')",
				"INSERT INTO TGFNUM (ARQUIVO, CODEMP, SERIE, CODMODDOC, ULTCOD) VALUES ('TOP-16702', 16701, ' ', 0, 500)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, USOPROD) VALUES (16701, 'PRODUTO 16701', 'UN', 'R')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (16701, DATE '2020-01-01')");
	}

	@After
	public void limpar() throws Exception {
		// Deletes the rows hanging on the notes first: release blocks and items before TGFCAB, and
		// TGFVAR rows tied to origin note 16701. Then come the TOPs, the numbering and the
		// registrations, and the parameters last.
		sql("DELETE FROM LIBERACAOBLOQUEIO WHERE NUNOTA IN (SELECT NUNOTA FROM TGFCAB WHERE CODPARC = 16701)",
				"DELETE FROM TGFITE WHERE NUNOTA IN (SELECT NUNOTA FROM TGFCAB WHERE CODPARC = 16701)",
				"DELETE FROM TGFVAR WHERE NUNOTAORIG = 16701", "DELETE FROM TGFCAB WHERE CODPARC = 16701",
				"DELETE FROM TGFNUM WHERE ARQUIVO = 'TOP-16702'", "DELETE FROM TGFTOP WHERE CODTIPOPER IN (16701, 16702)",
				"DELETE FROM TGFTPV WHERE CODTIPVENDA = 16701", "DELETE FROM TGFPRO WHERE CODPROD = 16701",
				"DELETE FROM TGFPAR WHERE CODPARC = 16701", "DELETE FROM TGFEMP WHERE CODEMP = 16701",
				"DELETE FROM TSIEMP WHERE CODEMP = 16701", LIMPA_PARAMETROS);
		// Clears the caches so the deleted parameters are not served to later tests.
		ParameterManagerFactory.getInstance().clearAllCaches();
	}

	@Test
	public void invoicingAPendingOrderEndsAtTheRegistrationCheckOfTheNewNote() throws Exception {
		// "S" seeds the order as still pending.
		pedido("S");
		try {
			fatura(16701);
			fail("the order was invoiced past the registration check");
		} catch (IllegalStateException e) {
			// Reaching the registration check is the expected end, so the test passes only on the
			// profile initialisation error.
			assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("Erro ao inicializar profile Meldaria"));
		}
	}

	@Test
	public void refusesAnOrderThatIsNoLongerPending() throws Exception {
		// "N" marks both header and item as no longer pending.
		pedido("N");
		try {
			fatura(16701);
			fail("an order no longer pending was invoiced");
		} catch (Exception e) {
			// Catches any Exception and checks only the message, since the test does not fix the
			// refusal's type.
			assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("não esta pendente"));
		}
		// Only the order header remains for partner 16701, so the refusal created no new note.
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TGFCAB WHERE CODPARC = 16701")).intValue());
	}

	@Test
	public void refusesAnOrderWhoseWmsReceiptAwaitsItsConference() throws Exception {
		pedido("S");
		// Turns WMS on for the order's TOP, with TIPATUALWMS E, and links a receipt in SITUACAO 0
		// to the order through TGWRXN.
		sql("UPDATE TGFTOP SET UTILIZAWMS = 'S', TIPATUALWMS = 'E' WHERE CODTIPOPER = 16701",
				"INSERT INTO TGWREC (NURECEBIMENTO, NUNOTA, SITUACAO) VALUES (16701, 16701, 0)", "INSERT INTO TGWRXN (NUNOTA, NURECEBIMENTO) VALUES (16701, 16701)");
		try {
			fatura(16701);
			fail("an order whose receipt awaits its conference was invoiced");
		} catch (Exception e) {
			assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("Recebimento: 16701 no WMS aguardando conferência."));
		} finally {
			// limpar does not touch the WMS tables, so the test removes them here, the link before
			// the receipt.
			sql("DELETE FROM TGWRXN WHERE NURECEBIMENTO = 16701", "DELETE FROM TGWREC WHERE NURECEBIMENTO = 16701");
		}
	}

	/** A confirmed sales order of one item, three units at 10. */
	private static void pedido(String pendente) throws Exception {
		// VLRNOTA 30 equals 3 units at 10; the same pendente flag goes on header and item so they
		// agree.
		sql("INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, CODTIPVENDA, DHTIPVENDA, TIPMOV, DTNEG, VLRNOTA, STATUSNOTA, PENDENTE)"
						+ " VALUES (16701, 16701, 16701, 16701, 16701, DATE '2020-01-01', 16701, DATE '2020-01-01', 'P', CURRENT_DATE, 30, 'L', '" + pendente + "')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, USOPROD, PENDENTE, QTDENTREGUE, QTDCONFERIDA, CODVOL)"
						+ " VALUES (16701, 1, 16701, 3, 10, 30, 'R', '" + pendente + "', 0, 0, 'UN')");
	}

	/**
	 * Runs the service as a service call for user 0 and returns its result cast to a collection.
	 */
	private static Collection<?> fatura(int nuNota) throws Exception {
		PlatformService servico = PlatformServiceFactory.getInstance().lookupService("@core:faturamento.service");
		servico.set("NUNOTA", nuNota);
		// CODUSUAUTHINFO 0 matches user 0 of the seeded parameters.
		servico.set("CODUSUAUTHINFO", 0);
		// the service runs inside a service call, whose context it reads
		ServiceContext ctx = ServiceContext.fromRequest("<serviceRequest serviceName=\"SelecaoDocumentoSP.faturar\"><requestBody/></serviceRequest>");
		ctx.setAutentication(new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, Integer.valueOf(1)));
		// makeCurrent registers the context that the service reads; unregistry in finally undoes
		// it even when execute throws, so later tests do not inherit it.
		ctx.makeCurrent();
		// The service runs inside an open Jape session, which is closed in finally before the
		// context is unregistered.
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			return (Collection<?>) servico.execute();
		} finally {
			JapeSession.close(hnd);
			ctx.unregistry();
		}
	}
}
