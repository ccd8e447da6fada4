package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J122: a photo of an album changes its role (body, cover, back cover); a photo already holding that role is taken out instead. */
public class SelecaoFotosSPTest extends JobTestCase {

	@Test
	public void turnsABodyPhotoIntoTheCover() throws Exception {
		sql("INSERT INTO TGFIAL (NUALBUM, SEQUENCIA, IDFOTO, TIPOFOTO) VALUES (12201, 1, 'formatura_001.jpg', 'O')");
		assertEquals("S", callXml("SelecaoFotosSP.alterarTipoFoto", "<foto nualbum=\"12201\" seqfoto=\"1\" tipoFoto=\"A\"/>").getAttributeValue("alterou"));
		assertEquals("A", value("SELECT TIPOFOTO FROM TGFIAL WHERE NUALBUM = 12201 AND SEQUENCIA = 1"));
	}

	@Test
	public void dropsTheCopyWhenThePhotoAlreadyHasThatRole() throws Exception {
		sql("INSERT INTO TGFIAL (NUALBUM, SEQUENCIA, IDFOTO, TIPOFOTO) VALUES (12202, 1, 'formatura_002.jpg', 'A')",
				"INSERT INTO TGFIAL (NUALBUM, SEQUENCIA, IDFOTO, TIPOFOTO) VALUES (12202, 2, 'formatura_002.jpg', 'O')");
		callXml("SelecaoFotosSP.alterarTipoFoto", "<foto nualbum=\"12202\" seqfoto=\"2\" tipoFoto=\"A\"/>");
		assertEquals("1:A", value("SELECT LISTAGG(SEQUENCIA || ':' || TIPOFOTO, ',') FROM TGFIAL WHERE NUALBUM = 12202"));
	}

	/** The customer enters the event with its access code; confirming the albums records the questionnaire's answers per album and closes them. */
	@Test
	public void confirmsTheAlbumsWithTheQuestionnairesAnswers() throws Exception {
		sql("INSERT INTO TCSPRJ (CODPROJ, IDENTIFICACAO, NUQUE) VALUES (12211, 'FORMATURA', 12211)",
				"INSERT INTO PERGUNTASQUESTIONARIOPESQUISA (NUQUE, SEQUENCIA, TEXTO, TIPO, OBRIGATORIA) VALUES (12211, 1, 'Gostou?', '1', 'S')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODPROJ, CODTIPOPER, TIPMOV, DTNEG) VALUES (12211, 1, 0, 12211, 0, 'P', SYSDATE)",
				"INSERT INTO PEDIDOPOREVENTO (NUPEV, NUNOTA, CODACESSO, CAMINHOPASTA) VALUES (12211, 12211, 'ABC', '/fotos/12211')",
				"INSERT INTO TGFALB (NUALBUM, NUNOTA, SEQNOTA) VALUES (12211, 12211, 1)");
		try {
			assertEquals("FORMATURA", callXml("SelecaoFotosSP.login", "<params nupev=\"12211\" codAcesso=\"ABC\"/>").getChild("eventoInfo").getChildText("descrEvento"));
			assertEquals("Código de acesso inválido!", callXml("SelecaoFotosSP.login", "<params nupev=\"12211\" codAcesso=\"XYZ\"/>").getChildText("error"));
			callXml("SelecaoFotosSP.confirmarAlbuns", "<albuns nupev=\"12211\" nuque=\"12211\"><observacao>Tudo certo</observacao>"
					+ "<album nualbum=\"12211\"><resposta seqpergunta=\"1\">S</resposta></album></albuns>");
			assertEquals("C", value("SELECT STATUSALBUM FROM TGFALB WHERE NUALBUM = 12211"));
			assertEquals("Tudo certo", value("SELECT OBSCLIENTE FROM PEDIDOPOREVENTO WHERE NUPEV = 12211"));
			assertEquals("S", value("SELECT R.BOOLEANO FROM RESPOSTAQUESTIONARIOPESQUISA R JOIN QUESTIONARIOPORALBUM Q ON Q.NURQE = R.NURQE WHERE Q.NUALBUM = 12211"));
		} finally {
			sql("DELETE FROM RESPOSTAQUESTIONARIOPESQUISA WHERE NURQE IN (SELECT NURQE FROM QUESTIONARIOPORALBUM WHERE NUALBUM = 12211)",
					"DELETE FROM QUESTIONARIOPORALBUM WHERE NUALBUM = 12211", "DELETE FROM TGFALB WHERE NUALBUM = 12211", "DELETE FROM PEDIDOPOREVENTO WHERE NUPEV = 12211",
					"DELETE FROM TGFCAB WHERE NUNOTA = 12211", "DELETE FROM PERGUNTASQUESTIONARIOPESQUISA WHERE NUQUE = 12211", "DELETE FROM TCSPRJ WHERE CODPROJ = 12211");
		}
	}
}
