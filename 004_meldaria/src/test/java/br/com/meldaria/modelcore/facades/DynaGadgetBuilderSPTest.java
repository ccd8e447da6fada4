/*
 * Calls the gadget builder service with XML requests through callXml and failXml and checks the
 * XML answered or the rows left behind. The scenarios cover the field list of a gadget query,
 * listing and saving the BI assistant's parameters for a level and component, exporting a
 * dashboard's metadata as a zip held in the HTTP session under a returned key, and reading entry
 * points, saved parameters and an entity's key field. Seeded rows use ids 12701–12705 and are
 * deleted in finally, children before parents.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import com.meldaria.util.SessionFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HexFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.zip.ZipInputStream;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J127: the fields of a gadget's query, named and typed from its result; the BI assistant's information of a gadget's level and
 * component, saved with its parameters once the gadget's layout holds it, the tokens of a parameter's type standing for its value,
 * saved again with new parameters in place of the old ones, the assistant's learned questions of a menu resource that no dashboard
 * has any more removed on the save; a
 * dashboard's metadata exported as a zip. */
public class DynaGadgetBuilderSPTest extends JobTestCase {

	@Test
	public void answersTheFieldsOfAGadgetQuery() throws Exception {
		// The query carries a list bind :CODUSU and a bind :@NOME. Both result columns are
		// expected to be reported with type S.
		Element fields = callXml("DynaGadgetBuilderSP.getQueryFields",
				"<query><![CDATA[SELECT CODUSU, NOMEUSU FROM TSIUSU WHERE CODUSU IN :CODUSU AND NOMEUSU = :@NOME]]></query>")
				.getChild("fields");
		List<String> described = new ArrayList<String>();
		for (Object field : fields.getChildren("field")) {
			described.add(((Element) field).getAttributeValue("name") + ":" + ((Element) field).getAttributeValue("type"));
		}
		assertEquals("[CODUSU:S, NOMEUSU:S]", described.toString());
	}

	@Test
	public void listsTheAssistantsInformationOfALevelAndComponent() throws Exception {
		// Both rows belong to gadget 12701 and level lvl. Only the first has component cmp, so the
		// listing below holds one entry.
		sql("INSERT INTO TSIGBI (CODGBI, NUGDG, IDLVL, IDCMP, IDINFOBIA, DESCRGBI) VALUES (12701, 12701, 'lvl', 'cmp', 'vendas', 'Vendas')",
				"INSERT INTO TSIGBI (CODGBI, NUGDG, IDLVL, IDCMP, IDINFOBIA, DESCRGBI) VALUES (12702, 12701, 'lvl', 'outro', 'compras', 'Compras')");
		try {
			List<?> infos = callXml("DynaGadgetBuilderSP.getBiaInfosParametrizadas", "<param nuGdg=\"12701\" idLvl=\"lvl\" idCmp=\"cmp\"/>")
					.getChild("bia-infos-parametrizadas").getChildren("bia-info");
			assertEquals(1, infos.size());
			assertEquals("vendas", ((Element) infos.get(0)).getChildText("idInfoBia"));
		} finally {
			sql("DELETE FROM TSIGBI WHERE NUGDG = 12701");
		}
	}

	@Test
	public void savesTheAssistantsParametersOfAComponentTheGadgetHolds() throws Exception {
		// The gadget's layout holds level lvl with chart cmp. Dashboard 12703 holds the gadget,
		// and the learned question's resource id names that dashboard.
		sql("INSERT INTO TSIGDG (NUGDG, CONFIG) VALUES (12703, '<gadget><level id=\"lvl\"><chart id=\"cmp\"/></level><bia-info id=\"vendas\"/></gadget>')",
				"INSERT INTO TSIDSB (NUDSB) VALUES (12703)", "INSERT INTO TSIDSG (NUDSB, NUGDG) VALUES (12703, 12703)",
				"INSERT INTO TSIGBC (CODGBC, PERGUNTA, RESOURCEID) VALUES (12703, 'vendas?', 'br.com.meldaria.menu.adicional.nuDsb.12703')");
		// %s fills idCmp. The three parameters are text REGIAO = SUL, logged user USUARIO with no
		// value, and decimal META = 2.5.
		String params = "<params nuGdg=\"12703\" idLvl=\"lvl\" idCmp=\"%s\" campoValor=\"VLR\" idInfoBia=\"vendas\" descrGbi=\"Vendas\">"
				+ "<param type=\"T\" chave=\"REGIAO\" value=\"SUL\"/><param type=\"UL\" chave=\"USUARIO\"/><param type=\"F\" chave=\"META\" value=\"2.5\"/></params>";
		try {
			// Component "outro" is not in the gadget's layout, so the save fails and asks for the
			// changes to be saved first.
			String erro = failXml("DynaGadgetBuilderSP.salvarParametrosBia", String.format(params, "outro"));
			assertTrue(erro, erro.contains("Salve as altera"));
			callXml("DynaGadgetBuilderSP.salvarParametrosBia", String.format(params, "cmp"));
			// After a successful save, the learned question tied to this dashboard's resource id
			// is gone.
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM TSIGBC WHERE CODGBC = 12703")).intValue());
			// COALESCE shows VLRTXT, or VLRDEC when there is no text. Ordered by key: META is
			// decimal 2.5, REGIAO is text SUL, and USUARIO is stored as the token P_CODUSULOGADO
			// in place of a value.
			assertEquals("META=F:2.5,REGIAO=T:SUL,USUARIO=UL:P_CODUSULOGADO", value("SELECT LISTAGG(GBP.CHAVE || '=' || GBP.TIPO || ':' || COALESCE(GBP.VLRTXT, "
					+ "TO_CHAR(GBP.VLRDEC)), ',') WITHIN GROUP (ORDER BY GBP.CHAVE) FROM TSIGBP GBP, TSIGBI GBI WHERE GBP.CODGBI = GBI.CODGBI AND GBI.NUGDG = 12703"));
			// The greedy .* spans from the first <param to </params>, so all three parameters are
			// swapped for a single SD parameter, HOJE.
			callXml("DynaGadgetBuilderSP.salvarParametrosBia", String.format(params, "cmp").replaceAll("<param type=.*</params>", "<param type=\"SD\" chave=\"HOJE\"/></params>"));
			// Only HOJE remains, which shows the new save replaced the old parameters. Type SD is
			// stored as the token dbDate().
			assertEquals("HOJE=SD:dbDate()", value("SELECT LISTAGG(GBP.CHAVE || '=' || GBP.TIPO || ':' || GBP.VLRTXT, ',') FROM TSIGBP GBP, TSIGBI GBI"
					+ " WHERE GBP.CODGBI = GBI.CODGBI AND GBI.NUGDG = 12703"));
		} finally {
			sql("DELETE FROM TSIGBP WHERE CODGBI IN (SELECT CODGBI FROM TSIGBI WHERE NUGDG = 12703)", "DELETE FROM TSIGBI WHERE NUGDG = 12703",
					"DELETE FROM TSIGDG WHERE NUGDG = 12703", "DELETE FROM TSIGBC WHERE CODGBC = 12703", "DELETE FROM TSIDSG WHERE NUDSB = 12703",
					"DELETE FROM TSIDSB WHERE NUDSB = 12703");
		}
	}

	@Test
	public void exportsTheMetadataOfADashboardWithItsWholeLayout() throws Exception {
		StringBuilder layout = new StringBuilder("<layout>");
		// Five containers all holding gadget 12704 make the layout longer, and the whole of it is
		// expected to be read for the export.
		for (int i = 0; i < 5; i++) {
			layout.append("<container><gadget id=\"12704\"/></container>");
		}
		// layout.append returns the builder itself, so the concatenation embeds the closed layout
		// XML in the INSERT.
		sql("INSERT INTO TSIDSB (NUDSB, TITULO, LAYOUT) VALUES (12704, 'PAINEL 12704', '" + layout.append("</layout>") + "')",
				"INSERT INTO TSIGDG (NUGDG, CONFIG) VALUES (12704, '<gadget><level id=\"l1\"><grid entityName=\"Parceiro\"/></level></gadget>')");
		try {
			// The answer carries only a key; the zip is held in the HTTP session under it.
			String chave = callXml("DynaGadgetBuilderSP.exportarMetadados", "<param nuDsb=\"12704\"/>").getChild("chave").getAttributeValue("valor");
			SessionFile zip = (SessionFile) ApplicationServer.httpSession().getAttribute(chave);
			// The zip's first entry is dashboardMetadata.xml.
			assertEquals("dashboardMetadata.xml", new ZipInputStream(new ByteArrayInputStream(zip.get())).getNextEntry().getName());
		} finally {
			sql("DELETE FROM TSIGDG WHERE NUGDG = 12704", "DELETE FROM TSIDSB WHERE NUDSB = 12704");
		}
	}

	/** A gadget's HTML5 package offers its pages as entry points; the assistant's parameters are read back by their type; an entity's
	 * key fields are found by its instance number. */
	@Test
	public void answersTheEntryPointsTheAssistantsParametersAndTheEntityKey() throws Exception {
		ByteArrayOutputStream pacote = new ByteArrayOutputStream();
		// Two empty entries are written, and closing the stream finishes the zip before its bytes
		// are read.
		try (ZipOutputStream zip = new ZipOutputStream(pacote)) {
			zip.putNextEntry(new ZipEntry("index.html"));
			zip.putNextEntry(new ZipEntry("app.js"));
		}
		// HexFormat turns the zip bytes into an X'…' binary literal for the HTML5 column. The
		// saved parameter META has type N with both a text 'x' and a decimal 2.5.
		sql("INSERT INTO TSIGDG (NUGDG, CONFIG, HTML5) VALUES (12705, '<gadget><level id=\"lvl\"><chart id=\"cmp\"/></level><bia-info id=\"vendas\"/></gadget>', X'"
				+ HexFormat.of().formatHex(pacote.toByteArray()) + "')", "INSERT INTO TSIGBI (CODGBI, NUGDG, IDLVL, IDCMP, IDINFOBIA) VALUES (12705, 12705, 'lvl', 'cmp', 'vendas')",
				"INSERT INTO TSIGBP (CODGBI, CHAVE, TIPO, VLRTXT, VLRDEC) VALUES (12705, 'META', 'N', 'x', 2.5)");
		try {
			// Only index.html is offered, followed by a '|' separator; app.js is not an entry
			// point.
			assertEquals("index.html|", callXml("DynaGadgetBuilderSP.getEntryPoints", "<param nugdg=\"12705\"/>").getChild("entryPoints").getAttributeValue("NAMES"));
			Element param = callXml("DynaGadgetBuilderSP.buscarParametrosBia", "<param nuGdg=\"12705\" idLvl=\"lvl\" idCmp=\"cmp\" idInfoBia=\"vendas\"/>")
					.getChild("bia-params").getChild("bia-param");
			// For type N, the value is read from VLRDEC (2.5) rather than VLRTXT ('x').
			assertEquals("2.5", param.getChildText("value"));
			// The Parceiro instance number is looked up by name, and its key field is expected to
			// be CODPARC.
			assertEquals("CODPARC", callXml("DynaGadgetBuilderSP.getEntityMetadata", "<entity nuInstancia=\"" + value("SELECT NUINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = 'Parceiro'")
					+ "\"/>").getChild("entity").getChild("pkField").getAttributeValue("name"));
		} finally {
			sql("DELETE FROM TSIGBP WHERE CODGBI = 12705", "DELETE FROM TSIGBI WHERE NUGDG = 12705", "DELETE FROM TSIGDG WHERE NUGDG = 12705");
		}
	}
}
