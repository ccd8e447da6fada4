/*
 * Drives the photo-selection facade: a photo's role in an album (TGFIAL), the customer's login
 * with an event's access code, album confirmation with questionnaire answers, the listing of an
 * event order's albums, and the check of the selected photos with their likes. Tests that change
 * the album product-group parameter copy its row into a side table first, set it with MERGE, clear
 * the parameter caches so the service reads the new value, and in finally restore the row and
 * clear the caches again. Rows are keyed by 122xx numbers so each test finds and deletes its own
 * data.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J122: a photo of an album changes its role (body, cover, back cover); a photo already holding that role is taken out instead. */
public class SelecaoFotosSPTest extends JobTestCase {

	@Test
	public void turnsABodyPhotoIntoTheCover() throws Exception {
		sql("INSERT INTO TGFIAL (NUALBUM, SEQUENCIA, IDFOTO, TIPOFOTO) VALUES (12201, 1, 'formatura_001.jpg', 'O')");
		// The answer's alterou is "S" and the role is stored: body (O) becomes cover (A).
		assertEquals("S", callXml("SelecaoFotosSP.alterarTipoFoto", "<foto nualbum=\"12201\" seqfoto=\"1\" tipoFoto=\"A\"/>").getAttributeValue("alterou"));
		assertEquals("A", value("SELECT TIPOFOTO FROM TGFIAL WHERE NUALBUM = 12201 AND SEQUENCIA = 1"));
	}

	@Test
	public void dropsTheCopyWhenThePhotoAlreadyHasThatRole() throws Exception {
		sql("INSERT INTO TGFIAL (NUALBUM, SEQUENCIA, IDFOTO, TIPOFOTO) VALUES (12202, 1, 'formatura_002.jpg', 'A')",
				"INSERT INTO TGFIAL (NUALBUM, SEQUENCIA, IDFOTO, TIPOFOTO) VALUES (12202, 2, 'formatura_002.jpg', 'O')");
		// The same photo is already the cover at sequence 1; asking sequence 2 to become the cover
		// removes it instead, leaving only "1:A".
		callXml("SelecaoFotosSP.alterarTipoFoto", "<foto nualbum=\"12202\" seqfoto=\"2\" tipoFoto=\"A\"/>");
		assertEquals("1:A", value("SELECT LISTAGG(SEQUENCIA || ':' || TIPOFOTO, ',') FROM TGFIAL WHERE NUALBUM = 12202"));
	}

	/** The customer enters the event with its access code; confirming the albums records the questionnaire's answers per album and closes them. */
	@Test
	public void confirmsTheAlbumsWithTheQuestionnairesAnswers() throws Exception {
		// Builds the chain: a project with questionnaire 12211 and one required question, an order
		// in that project, the event order with access code ABC, and one album of the order.
		sql("INSERT INTO TCSPRJ (CODPROJ, IDENTIFICACAO, NUQUE) VALUES (12211, 'FORMATURA', 12211)",
				"INSERT INTO PERGUNTASQUESTIONARIOPESQUISA (NUQUE, SEQUENCIA, TEXTO, TIPO, OBRIGATORIA) VALUES (12211, 1, 'Gostou?', '1', 'S')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODPROJ, CODTIPOPER, TIPMOV, DTNEG) VALUES (12211, 1, 0, 12211, 0, 'P', SYSDATE)",
				"INSERT INTO PEDIDOPOREVENTO (NUPEV, NUNOTA, CODACESSO, CAMINHOPASTA) VALUES (12211, 12211, 'ABC', '/fotos/12211')",
				"INSERT INTO TGFALB (NUALBUM, NUNOTA, SEQNOTA) VALUES (12211, 12211, 1)");
		try {
			// The right code answers the event's description, which comes from the project's
			// IDENTIFICACAO.
			assertEquals("FORMATURA", callXml("SelecaoFotosSP.login", "<params nupev=\"12211\" codAcesso=\"ABC\"/>").getChild("eventoInfo").getChildText("descrEvento"));
			// A wrong code answers the error text instead of eventoInfo.
			assertEquals("Código de acesso inválido!", callXml("SelecaoFotosSP.login", "<params nupev=\"12211\" codAcesso=\"XYZ\"/>").getChildText("error"));
			// The observacao goes to the event order; each album carries its answers keyed by the
			// question's sequence.
			callXml("SelecaoFotosSP.confirmarAlbuns", "<albuns nupev=\"12211\" nuque=\"12211\"><observacao>Tudo certo</observacao>"
					+ "<album nualbum=\"12211\"><resposta seqpergunta=\"1\">S</resposta></album></albuns>");
			assertEquals("C", value("SELECT STATUSALBUM FROM TGFALB WHERE NUALBUM = 12211"));
			assertEquals("Tudo certo", value("SELECT OBSCLIENTE FROM PEDIDOPOREVENTO WHERE NUPEV = 12211"));
			// The answer is reached through QUESTIONARIOPORALBUM, which ties the album to its
			// answer set.
			assertEquals("S", value("SELECT R.BOOLEANO FROM RESPOSTAQUESTIONARIOPESQUISA R JOIN QUESTIONARIOPORALBUM Q ON Q.NURQE = R.NURQE WHERE Q.NUALBUM = 12211"));
		} finally {
			// Deletes run from children to parents: answers, album links, album, event order,
			// order, questions, project.
			sql("DELETE FROM RESPOSTAQUESTIONARIOPESQUISA WHERE NURQE IN (SELECT NURQE FROM QUESTIONARIOPORALBUM WHERE NUALBUM = 12211)",
					"DELETE FROM QUESTIONARIOPORALBUM WHERE NUALBUM = 12211", "DELETE FROM TGFALB WHERE NUALBUM = 12211", "DELETE FROM PEDIDOPOREVENTO WHERE NUPEV = 12211",
					"DELETE FROM TGFCAB WHERE NUNOTA = 12211", "DELETE FROM PERGUNTASQUESTIONARIOPESQUISA WHERE NUQUE = 12211", "DELETE FROM TCSPRJ WHERE CODPROJ = 12211");
		}
	}

	/** An event order's album item is listed with the most photos its piece count allows, and its album is opened on the first look. */
	@Test
	public void listsTheAlbumsOfAnEventOrderWithTheirPhotoLimit() throws Exception {
		// The side table keeps the parameter row as it was, or none, so finally can put it back
		// exactly; MERGE then sets the group to 12221 whether or not the row exists.
		sql("CREATE TABLE TSIPAR_12221 AS SELECT * FROM TSIPAR WHERE CHAVE = 'mge.codigo.grupo.produto.album' AND CODUSU = 0",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mge.codigo.grupo.produto.album', 0, 'I', 12221)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODGRUPOPROD) VALUES (12221, 'ALBUM 30 FOTOS', 12221)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, TIPMOV, DTNEG) VALUES (12221, 1, 0, 0, 'P', SYSDATE)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, QTDPECA) VALUES (12221, 1, 12221, 1, 30)",
				"INSERT INTO PEDIDOPOREVENTO (NUPEV, NUNOTA) VALUES (12221, 12221)");
		// Without this the service could read a cached group and not treat product 12221 as an
		// album.
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			Element album = callXml("SelecaoFotosSP.getAlbuns", "<params nupev=\"12221\"/>").getChild("albuns").getChild("album");
			// The item's QTDPECA of 30 gives qtdMaxFotos 30.
			assertEquals("30", album.getChildText("qtdMaxFotos"));
			// Listing the albums opens the item's TGFALB row; the answered nualbum is that row's.
			assertEquals(album.getChildText("nualbum"), String.valueOf(value("SELECT NUALBUM FROM TGFALB WHERE NUNOTA = 12221 AND SEQNOTA = 1")));
		} finally {
			sql("DELETE FROM TGFALB WHERE NUNOTA = 12221", "DELETE FROM PEDIDOPOREVENTO WHERE NUPEV = 12221", "DELETE FROM TGFITE WHERE NUNOTA = 12221",
					"DELETE FROM TGFCAB WHERE NUNOTA = 12221", "DELETE FROM TGFPRO WHERE CODPROD = 12221", "DELETE FROM TSIPAR WHERE CHAVE = 'mge.codigo.grupo.produto.album' AND CODUSU = 0",
					"INSERT INTO TSIPAR SELECT * FROM TSIPAR_12221", "DROP TABLE TSIPAR_12221");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	/** Photos added to an order's item open its album; the check names the photos past the piece count and the missing back cover;
	 * a photo's likes are counted per customer and event, an unlike taking one off. */
	@Test
	public void checksTheSelectedPhotosAndCountsTheirLikes() throws Exception {
		sql("CREATE TABLE TSIPAR_12231 AS SELECT * FROM TSIPAR WHERE CHAVE = 'mge.codigo.grupo.produto.album' AND CODUSU = 0",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('mge.codigo.grupo.produto.album', 0, 'I', 12231)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODGRUPOPROD) VALUES (12231, 'ALBUM 1 FOTO', 12231)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODPROJ, CODTIPOPER, TIPMOV, DTNEG) VALUES (12231, 1, 0, 12231, 0, 'P', SYSDATE)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, QTDPECA) VALUES (12231, 1, 12231, 1, 1)", "INSERT INTO PEDIDOPOREVENTO (NUPEV, NUNOTA) VALUES (12231, 12231)");
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			// Three photos go to an item whose QTDPECA is 1: two body photos (O) and one cover
			// (A), none for the back cover.
			callXml("SelecaoFotosSP.addFotoAlbum", "<album nunota=\"12231\" seqnota=\"1\"><f idfoto=\"a.jpg\" tipoFoto=\"O\"/><f idfoto=\"b.jpg\" tipoFoto=\"O\"/>"
					+ "<f idfoto=\"c.jpg\" tipoFoto=\"A\"/></album>");
			StringBuilder pendencias = new StringBuilder();
			// Pendencies are collected in answered order, each followed by '|'.
			for (Object pendencia : callXml("SelecaoFotosSP.validarAlbuns", "<params nupev=\"12231\"/>").getChild("pendencias").getChild("album").getChildren("pendencia")) {
				pendencias.append(((Element) pendencia).getText()).append('|');
			}
			// The excess reported is 1 though three photos were added, and the back-cover message
			// comes because none was sent.
			assertEquals("Está passando <b>1 foto</b> na quantidade máxima de fotos do álbum|Selecione ao <b>menos uma foto</b> para contra-capa do álbum|", pendencias.toString());
			callXml("SelecaoFotosSP.curtirFoto", "<params nupev=\"12231\" idfoto=\"a.jpg\"/>");
			callXml("SelecaoFotosSP.curtirFoto", "<params nupev=\"12231\" idfoto=\"a.jpg\"/>");
			callXml("SelecaoFotosSP.deixarCurtirFoto", "<params nupev=\"12231\" idfoto=\"a.jpg\"/>");
			// Two likes and one unlike leave NROVOTOS at 1, counted under the order's project
			// 12231.
			assertEquals(1, ((Number) value("SELECT NROVOTOS FROM TGFALV WHERE CODPRJ = 12231 AND IDFOTO = 'a.jpg'")).intValue());
		} finally {
			// Likes and album photos are deleted before the albums they point to.
			sql("DELETE FROM TGFALV WHERE CODPRJ = 12231", "DELETE FROM TGFIAL WHERE NUALBUM IN (SELECT NUALBUM FROM TGFALB WHERE NUNOTA = 12231)", "DELETE FROM TGFALB WHERE NUNOTA = 12231",
					"DELETE FROM PEDIDOPOREVENTO WHERE NUPEV = 12231", "DELETE FROM TGFITE WHERE NUNOTA = 12231", "DELETE FROM TGFCAB WHERE NUNOTA = 12231", "DELETE FROM TGFPRO WHERE CODPROD = 12231",
					"DELETE FROM TSIPAR WHERE CHAVE = 'mge.codigo.grupo.produto.album' AND CODUSU = 0", "INSERT INTO TSIPAR SELECT * FROM TSIPAR_12231", "DROP TABLE TSIPAR_12231");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
