/*
 * Seeds a state, city, district, street and partner 9501 with its coordinates, then asks the map
 * service for that partner. It reads the parceiro element under results/result, which carries the
 * latitude, the longitude, an address type and the address written out as one line.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J95: the map gets each partner's coordinates and its address written out in one line. */
public class MapasSPTest extends JobTestCase {

	@Test
	public void answersThePartnerCoordinatesAndFormattedAddress() throws Exception {
		// The city's UF column holds state code 9501, which the address turns into 'MG' through
		// TSIUFS.
		sql("INSERT INTO TSIUFS (CODUF, UF, DESCRICAO) VALUES (9501, 'MG', 'MINAS GERAIS')",
				"INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (9501, 'UBERLANDIA', 9501)",
				"INSERT INTO TSIBAI (CODBAI, NOMEBAI) VALUES (9501, 'CENTRO')",
				"INSERT INTO TSIEND (CODEND, TIPO, NOMEEND) VALUES (9501, 'AV', 'AFONSO PENA')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODEND, NUMEND, CODBAI, CODCID, CEP, LATITUDE, LONGITUDE)"
						+ " VALUES (9501, 'CLIENTE MAPA', 9501, '100', 9501, 9501, '38400000', '-18.91', '-48.27')");
		Element parceiro = callXml("MapasSP.buscarCoordenadasGeograficas", "<param><parceiros><parceiro CODPARC=\"9501\"/></parceiros></param>")
				.getChild("results").getChild("result").getChild("parceiro");
		assertEquals("P_1", parceiro.getAttributeValue("TIPOENDERECO"));
		assertEquals("-18.91", parceiro.getAttributeValue("LATITUDE"));
		assertEquals("-48.27", parceiro.getAttributeValue("LONGITUDE"));
		// The parts go street type and name, number, district, city, state, then zip '38400000'
		// written as 38400-000 with a dash after the fifth digit.
		assertEquals("AV AFONSO PENA, 100 - CENTRO - UBERLANDIA - MG - 38400-000", parceiro.getAttributeValue("ENDERECOFORMATADO"));
	}
}
