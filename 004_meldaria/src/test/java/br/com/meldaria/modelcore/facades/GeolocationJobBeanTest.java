package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J107: without the licence of the geolocation product the job stops first: no address is geocoded and the usage count is kept. */
public class GeolocationJobBeanTest extends JobTestCase {

	@Test
	public void stopsAtTheLicenceCheckWithoutGeocoding() throws Exception {
		String status = "{\"startDate\":\"01/03/2026 10:00\",\"queryCount\":7}";
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.status.uso.google.geocoding', 0, 'T', '" + status + "')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODCID) VALUES (10701, 'CLIENTE SEM COORDENADAS', 9501)");
		ApplicationServer.runJobBean(GeolocationJobBean.class.getName());
		assertNull(value("SELECT LATITUDE FROM TGFPAR WHERE CODPARC = 10701"));
		assertEquals(status, value("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'mge.status.uso.google.geocoding' AND CODUSU = 0"));
	}
}
