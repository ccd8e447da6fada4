package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import java.io.File;
import java.util.stream.Collectors;

import org.jdom.Element;

import org.junit.Test;

/** J150: removing a report's own JRXML layout ends at the report builder, whose initialisation opens the application profile; a hierarchy field created at the root;
 * the images of the model folder listed. */
public class FormatadorCubosRelatoriosSPTest extends JobTestCase {

	@Test
	public void removingTheReportsOwnLayoutEndsAtTheReportBuilder() throws Exception {
		sql("INSERT INTO TSIIMP (CODREL, NOME, TIPO, PERSONALIZADO, LAYOUTSW) VALUES (15001, 'VENDAS POR MES', 'ANAGIRSW', 'S', X'3C6A61737065725265706F72742F3E')");
		try {
			// the report's update invalidates the report builder's cache: its class's initialisation fails once, then it is unusable
			String fim = failXml("FormatadorCubosRelatoriosSP.removeJRXML", "<relatorio codRel=\"15001\"/>");
			assertTrue(fim, fim.contains("ExceptionInInitializerError") || fim.contains("MGEReportBuilder"));
		} finally {
			sql("DELETE FROM TSIIMP WHERE CODREL = 15001");
		}
	}
	@Test
	public void createsAHierarchyFieldAtTheRootAndListsTheModelImages() throws Exception {
		File modelos = new File("target/modelos15001").getAbsoluteFile();
		modelos.mkdirs();
		new File(modelos, "LOGO.PNG").createNewFile();
		new File(modelos, "logo.svg").createNewFile();
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('os.diretorio.modelos', 0, 'T', '" + modelos.getPath() + "')");
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			callXml("FormatadorCubosRelatoriosSP.criarAlterarCampo", "<campo tipo=\"F\"><descricao>Campo 15002</descricao></campo>");
			assertEquals(-999999, ((Number) value("SELECT CODCAMPOPAI FROM TSIRHI WHERE DESCRICAO = 'Campo 15002' AND PROGRAMA = 'ESTRCIT'")).intValue());
			assertEquals("[LOGO.PNG]", callXml("FormatadorCubosRelatoriosSP.carregarListaImagensModelo", "<x/>").getChild("imagens").getChildren().stream()
					.map(imagem -> ((Element) imagem).getText()).collect(Collectors.toList()).toString());
		} finally {
			sql("DELETE FROM TSIRHI WHERE DESCRICAO = 'Campo 15002'", "DELETE FROM TSIPAR WHERE CHAVE = 'os.diretorio.modelos'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
