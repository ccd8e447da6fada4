package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J230: saving a user's access to a screen records its permission bitmap from the standard bits and the access given. */
public class PermissaoAcessoSPTest extends JobTestCase {

	@Test
	public void recordsTheBitmapOfTheGrantedAccess() throws Exception {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO) VALUES (23001, 'ACESSO23001', 0)");
		callXml("PermissaoAcessoSP.savePermissaoAcesso", "<accessesToSave><users><user codUser=\"23001\"/></users>"
				+ "<accesses resourceId=\"br.com.tela23001\"><access sigla=\"C\" allow=\"S\" repass=\"N\" group=\"N\"/></accesses></accessesToSave>");
		// standard bits 100100100100 (binary), then Consultar (the 4th standard domain, bits 9-11): allowed, not passed on, not by group
		assertEquals("324", value("SELECT ACESSO FROM TDDPER WHERE IDACESSO = 'br.com.tela23001' AND CODUSU = 23001 AND CODGRUPO = 0"));
		// the user's own access and an access the screen does not know are refused
		String acesso = "<accessesToSave><users><user codUser=\"%s\"/></users><accesses resourceId=\"br.com.tela23001\"><access sigla=\"%s\" allow=\"S\" repass=\"N\" group=\"N\"/></accesses></accessesToSave>";
		assertTrue(failXml("PermissaoAcessoSP.savePermissaoAcesso", String.format(acesso, "0", "C")).contains("seu próprio usuário"));
		assertTrue(failXml("PermissaoAcessoSP.savePermissaoAcesso", String.format(acesso, "23001", "ZZ")).contains("Não existe um item de acesso com esta sigla"));
	}
}
