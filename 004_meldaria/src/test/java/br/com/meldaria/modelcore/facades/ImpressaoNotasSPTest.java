package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J152: the password check of the document printing: the user's code for the right password, a refusal for a wrong one. */
public class ImpressaoNotasSPTest extends JobTestCase {

	@Test
	public void answersTheUserOfTheRightPasswordAndRefusesAWrongOne() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, CODEMP, ATIVO, INTERNO) VALUES (15201, 'CAIXA15201', 0, 1, 'S', 'SEGREDO15201')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('mge.config.login', 0, 'T', NULL)");
		assertEquals("15201", callXml("ImpressaoNotasSP.validarSenhaUsuario", "<params nomeUsu=\"CAIXA15201\" senhaUsu=\"\u00a4SEGREDO15201\"/>").getAttributeValue("codUsu"));
		assertEquals("Usuário/Senha inválido.", failXml("ImpressaoNotasSP.validarSenhaUsuario", "<params nomeUsu=\"CAIXA15201\" senhaUsu=\"\u00a4OUTRA\"/>"));
	}
}
