package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import javax.naming.InitialContext;

import org.junit.Test;

/** J245: the password recovery e-mails, through the home's JNDI name. */
public class RecuperadorSenhaUsuarioTest extends JobTestCase {

	@Test
	public void pedidoDeRecuperacaoGuardaARequisicaoEEnfileiraOEmail() throws Exception {
		sql("MERGE INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, ATIVO, EMAIL) KEY (CODUSU) VALUES (24501, 'REC24501', 0, 'S', 'rec24501@localhost.localdomain')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('endereco.acesso.externo.wge', 0, 'T', 'http://localhost:8180/mge')");
		try {
			RecuperadorSenhaUsuario recuperador = ((RecuperadorSenhaUsuarioHome) new InitialContext().lookup(RecuperadorSenhaUsuarioHome.JNDI_NAME)).create();

			assertEquals("rec24501@localhost.localdomain", recuperador.enviarEmailRecuperacaoSenha("rec24501"));

			assertTrue(String.valueOf(value("SELECT INFRECSEN FROM TSIUSU WHERE CODUSU = 24501")).contains("idRequisicao"));
			assertEquals(1L, ((Number) value("SELECT COUNT(*) FROM TMDFMG WHERE EMAIL = 'rec24501@localhost.localdomain' AND STATUS = 'Pendente'")).longValue());
			assertTrue(String.valueOf(value("SELECT MENSAGEM FROM TMDFMG WHERE EMAIL = 'rec24501@localhost.localdomain'"))
					.contains("http://localhost:8180/mge/RecuperarSenha.mge?p="));
		} finally {
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'endereco.acesso.externo.wge' AND CODUSU = 0");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
