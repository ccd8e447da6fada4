package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J221: saving accesses records the access list once and grants it to each user or group, without repeats. */
public class ImportadorDadosAcessosSPTest extends JobTestCase {

	@Test
	public void grantsTheListToEachUserAndGroupOnce() throws Exception {
		String body = "<acessos><listaAcesso nome=\"Lista 22101\"/><acesso tipo=\"U\" codigo=\"22101\"/><acesso tipo=\"G\" codigo=\"22102\"/></acessos>";
		callXml("ImportadorDadosAcessosSP.salvaAcessos", body);
		callXml("ImportadorDadosAcessosSP.salvaAcessos", body);
		Object codIta = value("SELECT CODITA FROM IMPORTACAOLEGACYACESSOSTABELAS WHERE DESCRICAO = 'Lista 22101'");
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM IMPORTACAOLEGACYACESSOSTABELAS WHERE DESCRICAO = 'Lista 22101'")).intValue());
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM IMPORTACAOLEGACYACESSOS WHERE CODITA = ? AND CODUSU = 22101 AND CODGRUPO = 0", codIta)).intValue());
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM IMPORTACAOLEGACYACESSOS WHERE CODITA = ? AND CODUSU = 0 AND CODGRUPO = 22102", codIta)).intValue());
	}
}
