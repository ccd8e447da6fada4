package br.com.meldaria.platform.services;

import static org.junit.Assert.assertEquals;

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
 * J11: the platform's note confirmation service runs the confirmation of a purchase note of one item: the rule bus,
 * the header and stock checks, the volume count from the items, the events after confirmation. The note is one the
 * database has already released (STATUSNOTA L): releasing an open note is the stored procedure STP_CONFIRMANOTA2,
 * which is not in the sources.
 */
public class ConfirmacaoNotaServiceTest extends JobTestCase {

	@Test
	public void confirmsAReleasedPurchaseNoteAndCountsItsVolumesFromTheItems() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, TIPPESSOA, ENVIPEDEMAILTOP) VALUES (11101, 'FORNECEDOR 11101', 'F', 'N')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, RATAUTPROD) VALUES (11101, DATE '2020-01-01', 'C', 'N')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (11101, DATE '2020-01-01')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, CODTIPVENDA, DHTIPVENDA, TIPMOV, DTNEG, VLRNOTA, STATUSNOTA) VALUES (11101, 11101, 1, 11101, 11101, DATE '2020-01-01', 11101, DATE '2020-01-01', 'C', CURRENT_DATE, 30, 'L')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, USOPROD) VALUES (11101, 1, 0, 3, 10, 30, 'R')");
		PlatformService servico = PlatformServiceFactory.getInstance().lookupService("@core:confirmacao.nota.service");
		servico.set("NUNOTA", 11101);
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
		assertEquals("S", resultado.get("CONFIRMADA"));
		assertEquals(3, ((Number) value("SELECT QTDVOL FROM TGFCAB WHERE NUNOTA = 11101")).intValue());
	}
}
