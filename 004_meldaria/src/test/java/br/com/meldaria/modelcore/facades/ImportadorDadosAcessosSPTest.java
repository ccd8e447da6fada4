/*
 * Saves access lists through salvaAcessos, whose body names a list and grants of tipo U or G with
 * a code. The test then checks IMPORTACAOLEGACYACESSOSTABELAS and IMPORTACAOLEGACYACESSOS, where a
 * U grant is stored with CODGRUPO 0 and a G grant with CODUSU 0. The second test also reads the
 * grants through the JSON services and removes one by name with deletaAcesso.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J221: saving accesses records the access list once and grants it to each user or group, without repeats. */
public class ImportadorDadosAcessosSPTest extends JobTestCase {

	@Test
	public void grantsTheListToEachUserAndGroupOnce() throws Exception {
		String body = "<acessos><listaAcesso nome=\"Lista 22101\"/><acesso tipo=\"U\" codigo=\"22101\"/><acesso tipo=\"G\" codigo=\"22102\"/></acessos>";
		// The same body is saved twice. The counts of 1 below show that the second save adds
		// neither a list nor a grant.
		callXml("ImportadorDadosAcessosSP.salvaAcessos", body);
		callXml("ImportadorDadosAcessosSP.salvaAcessos", body);
		// CODITA ties the list to its grants and is bound into the grant counts that follow.
		Object codIta = value("SELECT CODITA FROM IMPORTACAOLEGACYACESSOSTABELAS WHERE DESCRICAO = 'Lista 22101'");
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM IMPORTACAOLEGACYACESSOSTABELAS WHERE DESCRICAO = 'Lista 22101'")).intValue());
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM IMPORTACAOLEGACYACESSOS WHERE CODITA = ? AND CODUSU = 22101 AND CODGRUPO = 0", codIta)).intValue());
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM IMPORTACAOLEGACYACESSOS WHERE CODITA = ? AND CODUSU = 0 AND CODGRUPO = 22102", codIta)).intValue());
	}

	/** The grants are listed by list, by user and with the access lists, each by the user's or group's name; a user's grant is removed by name. */
	@Test
	public void listsTheGrantsByNameAndRemovesAUsersGrant() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (226002, 'USU226002', 0)", "INSERT INTO TSIGRU (CODGRUPO, NOMEGRUPO) VALUES (226001, 'GRU226001')");
		try {
			callXml("ImportadorDadosAcessosSP.salvaAcessos", "<acessos><listaAcesso nome=\"Lista 226001\"/><acesso tipo=\"U\" codigo=\"226002\"/><acesso tipo=\"G\" codigo=\"226001\"/></acessos>");
			String porLista = "{\"filtros\":[\"Lista 226001\"]}";
			// Two grants are listed, the user's and the group's, on the named list.
			assertEquals(2, call("ImportadorDadosAcessosSP.listarUsuarios", porLista).getAsJsonArray("listarUsuarios").size());
			assertEquals("Lista 226001", call("ImportadorDadosAcessosSP.buscaUsuariosGruposComAcessos", "{\"codigos\":[226002],\"tipo\":\"U\"}")
					.getAsJsonArray("listarAcessos").get(0).getAsJsonObject().get("nome").getAsString());
			assertEquals(2, call("ImportadorDadosAcessosSP.buscaAcessos", "{\"listaAcessos\":[\"Lista 226001\"]}").getAsJsonObject("acessos").getAsJsonArray("acesso").size());
			// The grant is picked by list name, the user's name as descricao and the tipo label,
			// not by any code.
			callXml("ImportadorDadosAcessosSP.deletaAcesso", "<acessos><a nome=\"Lista 226001\" descricao=\"USU226002\" tipo=\"Usuário\"/></acessos>");
			// Only the group's grant remains, so the first row listed carries the group's name.
			assertEquals("GRU226001", call("ImportadorDadosAcessosSP.listarUsuarios", porLista).getAsJsonArray("listarUsuarios").get(0).getAsJsonObject().get("descricao").getAsString());
		} finally {
			// Grants are deleted before their list, because they are found through that list's
			// CODITA.
			sql("DELETE FROM IMPORTACAOLEGACYACESSOS WHERE CODITA IN (SELECT CODITA FROM IMPORTACAOLEGACYACESSOSTABELAS WHERE DESCRICAO = 'Lista 226001')",
					"DELETE FROM IMPORTACAOLEGACYACESSOSTABELAS WHERE DESCRICAO = 'Lista 226001'", "DELETE FROM TSIUSU WHERE CODUSU = 226002", "DELETE FROM TSIGRU WHERE CODGRUPO = 226001");
		}
	}
}
