package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J96: for a branch's CNPJ, the partner suggested as head office is the one heading itself with the same root and branch 0001. */
public class ParceiroSPTest extends JobTestCase {

	@Test
	public void suggestsTheHeadOfficeOfTheSameCompanyRoot() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF, CODPARCMATRIZ) VALUES (9601, 'REDE MATRIZ', '96000001000191', 9601)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF, CODPARCMATRIZ) VALUES (9602, 'OUTRA MATRIZ', '96000002000100', 9602)");
		Element body = callXml("ParceiroSP.sugereParcMatriz", "<param cgcCpf=\"96000001000272\"/>");
		assertEquals("9601", body.getAttributeValue("codParc"));
		assertEquals("REDE MATRIZ", body.getAttributeValue("nomeParc"));
	}

	@Test
	public void marksTheChosenPartnersWithTheSelection() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (9611, 'SELECIONADO')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (9612, 'OUTRO')");
		callXml("ParceiroSP.arterarSelecaoParceiros", "<parceiros selecao=\"S\"><parceiro codParc=\"9611\"/></parceiros>");
		assertEquals("S", value("SELECT SELECIONADO FROM TGFPAR WHERE CODPARC = 9611"));
		assertEquals(null, value("SELECT SELECIONADO FROM TGFPAR WHERE CODPARC = 9612"));
		sql("DELETE FROM TGFPAR WHERE CODPARC IN (9611, 9612)");
	}
}
