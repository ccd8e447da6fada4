package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J99: the parameters the sellers' screen reads. */
public class VendedorSPTest extends JobTestCase {

	@Test
	public void answersTheSellersScreenParameters() throws Exception {
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) SELECT K, 0, 'L', 'S' FROM (VALUES ('os.utiliza.visita.semanal'),"
				+ " ('fin.apresenta.nome.ou.razao.social'), ('com.sequencia.visitas.por.vendedor'), ('com.parc.utiliza.exec.acessor'), ('com.trata.premiacao')) P(K)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) KEY (CHAVE, CODUSU) VALUES ('com.perc.retencao.acrescimo', 0, 'F', 2.5)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.dia.visita.cad.parceiro', 0, 'I', 3)");
		Element body = callXml("VendedorSP.carregaParametros", "<params/>");
		assertEquals("2.5", body.getChildText("percretencao"));
		assertEquals("3", body.getChildText("diasemparc"));
		assertEquals("true", body.getChildText("tratapremiacao"));
	}
}
