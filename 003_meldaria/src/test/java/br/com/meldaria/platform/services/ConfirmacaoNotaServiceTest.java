package br.com.meldaria.platform.services;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.PlatformService;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.PlatformServiceFactory;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;

/**
 * J11: the platform's note confirmation service runs the confirmation of a purchase note of one item: the rule bus,
 * the header and stock checks, the volume count from the items, the events after confirmation (with the order's
 * history), for a note the database has already released (STATUSNOTA L) and for an open note, which the database's
 * procedure STP_CONFIRMANOTA2 releases.
 */
public class ConfirmacaoNotaServiceTest extends JobTestCase {

	@Test
	public void confirmsAPurchaseNoteAndCountsItsVolumesFromTheItems() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, TIPPESSOA, ENVIPEDEMAILTOP) VALUES (11101, 'FORNECEDOR 11101', 'F', 'N')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, RATAUTPROD, GRAHISALTPED) VALUES (11101, DATE '2020-01-01', 'C', 'N', 'S')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (11101, DATE '2020-01-01')");
		Map<?, ?> resultado = confirma(11101, "L");
		assertEquals("S", resultado.get("CONFIRMADA"));
		assertEquals(3, ((Number) value("SELECT QTDVOL FROM TGFCAB WHERE NUNOTA = 11101")).intValue());

		// with FCI kept by lot, the FCI code of an item of a product not kept out of lot control is recorded
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.usa.fci.junto.lote', 0, 'L', 'S')");
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			resultado = confirma(11102, "A");
			assertEquals("FCI11102", value("SELECT CODFCI FROM TGFMFCI WHERE CODPROD = 0 AND CONTROLE = 'L11102'"));
		} finally {
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'com.usa.fci.junto.lote'", "DELETE FROM TGFMFCI WHERE CODPROD = 0");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
		assertEquals("S", resultado.get("CONFIRMADA"));
		assertEquals("L", value("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = 11102"));
		// the operation type keeps the orders' history: each confirmed item is recorded
		assertEquals("C 3", value("SELECT LISTAGG(EVENTO || ' ' || QTDNEG, ',') FROM TGFHPE WHERE NUNOTA = 11102"));
		sql("DELETE FROM TGFHPE WHERE NUNOTA IN (11101, 11102)");
	}

	private static Map<?, ?> confirma(int nuNota, String statusNota) throws Exception {
		sql("INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, CODTIPVENDA, DHTIPVENDA, TIPMOV, DTNEG, VLRNOTA, STATUSNOTA) VALUES ("
				+ nuNota + ", " + nuNota + ", 1, 11101, 11101, DATE '2020-01-01', 11101, DATE '2020-01-01', 'C', CURRENT_DATE, 30, '" + statusNota + "')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, USOPROD, CODLOCALORIG, CONTROLE, CODFCI) VALUES (" + nuNota + ", 1, 0, 3, 10, 30, 'R', 0, 'L" + nuNota + "', 'FCI" + nuNota + "')");
		PlatformService servico = PlatformServiceFactory.getInstance().lookupService("@core:confirmacao.nota.service");
		servico.set("NUNOTA", nuNota);
		servico.set("CODUSUAUTHINFO", 0);
		Map<?, ?> resultado;
		// the service runs inside a service call, whose context it reads
		ServiceContext ctx = ServiceContext.fromRequest("<serviceRequest serviceName=\"CACSP.confirmarNota\"><requestBody/></serviceRequest>");
		ctx.setAutentication(new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, Integer.valueOf(1)));
		ctx.makeCurrent();
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			resultado = (Map<?, ?>) servico.execute();
		} finally {
			JapeSession.close(hnd);
			ctx.unregistry();
		}
		return resultado;
	}
}
