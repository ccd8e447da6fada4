package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J97: a zip code already kept locally is answered from the local street, district, city and state, with no outside lookup;
 * a street's location is its state, city, name and written-out street type. */
public class PesquisaCepSPTest extends JobTestCase {

	@Test
	public void answersAKnownZipCodeFromTheLocalAddresses() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mge.core.tipo.consulta.automatica.cep', 0, 'I', 1)",
				"INSERT INTO TSIUFS (CODUF, UF, DESCRICAO) VALUES (9701, 'SP', 'SAO PAULO')",
				"INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (9701, 'CAMPINAS', 9701)",
				"INSERT INTO TSIBAI (CODBAI, NOMEBAI) VALUES (9701, 'CAMBUI')",
				"INSERT INTO TSIEND (CODEND, TIPO, NOMEEND) VALUES (9701, 'R', 'DOS ALECRINS')",
				"INSERT INTO TSICEP (CEP, CODEND, CODBAI, CODCID) VALUES ('13024411', 9701, 9701, 9701)");
		Element ceps = callXml("PesquisaCepSP.obterDadosDoCep", "<cep>13024-411</cep>").getChild("ceps");
		assertEquals("1", ceps.getAttributeValue("quantidade"));
		Element endereco = ceps.getChild("enderecos");
		assertEquals("DOS ALECRINS", endereco.getAttributeValue("descEnd"));
		assertEquals("CAMBUI", endereco.getAttributeValue("descBairro"));
		assertEquals("CAMPINAS", endereco.getAttributeValue("descCid"));
		assertEquals("9701", endereco.getAttributeValue("codUf"));

		Element local = callXml("PesquisaCepSP.obterDadosLocalizacao", "<params><codend>9701</codend><codcid>9701</codcid></params>").getChild("localizacao");
		assertEquals("SP", local.getChildText("UF"));
		assertEquals("Rua", local.getChildText("TIPO"));
	}
}
