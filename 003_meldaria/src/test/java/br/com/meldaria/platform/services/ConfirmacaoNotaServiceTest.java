package br.com.meldaria.platform.services;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.PlatformService;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.PlatformServiceFactory;
import br.com.meldaria.test.JobTestCase;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;

/**
 * J11: the platform's note confirmation service runs the confirmation of a purchase note of one item, released by
 * the database (STATUSNOTA L), through the rule bus, the header checks and the numbering up to the volume count from
 * the items, whose save of the header first runs the base-registration check: the confirmation ends there.
 */
public class ConfirmacaoNotaServiceTest extends JobTestCase {

	@Test
	public void confirmingAPurchaseNoteEndsAtTheRegistrationCheckOfItsHeader() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, TIPPESSOA, ENVIPEDEMAILTOP) VALUES (11101, 'FORNECEDOR 11101', 'F', 'N')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, RATAUTPROD, GRAHISALTPED) VALUES (11101, DATE '2020-01-01', 'C', 'N', 'S')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (11101, DATE '2020-01-01')");
		try {
			confirma(11101, "L");
			fail("the note was confirmed past the registration check");
		} catch (IllegalStateException e) {
			assertTrue(String.valueOf(e.getMessage()), String.valueOf(e.getMessage()).contains("Erro ao inicializar profile Meldaria"));
		} finally {
			sql("DELETE FROM TGFHPE WHERE NUNOTA = 11101", "DELETE FROM TGFITE WHERE NUNOTA = 11101", "DELETE FROM TGFCAB WHERE NUNOTA = 11101",
					"DELETE FROM TGFTPV WHERE CODTIPVENDA = 11101", "DELETE FROM TGFTOP WHERE CODTIPOPER = 11101", "DELETE FROM TGFPAR WHERE CODPARC = 11101");
		}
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
