package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import java.io.OutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;

/**
 * J286: the KIA parts sheet uploaded into the HTTP session is imported as inactive products of the configured group; the
 * import gives a product no IPI, nor its IPI situation codes, so the products' listener refuses the first product.
 */
public class ImportacaoProdutoKIASPTest extends JobTestCase {

	private static final String[] CABECALHO = { "BPNO", "GROUP NO", "PNC", "PART NAME", "FROM", "TO", "PART NO", "QTY", "UCC DESCRIPTION", "REMARK", "IRL" };

	@Test
	public void importarAsPecasTerminaNaRegraDoIpiDoProduto() throws Exception {
		sql("MERGE INTO TGFGRU (CODGRUPOPROD, DESCRGRUPOPROD, ANALITICO) KEY (CODGRUPOPROD) VALUES (28601, 'PECAS KIA', 'S')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('grupo.produto.importacao.kia', 0, 'I', 28601)");
		try {
			ApplicationServer.httpSession().setAttribute("planilhaKia28601", planilha(new String[] { "FILTRO DE OLEO 28601", "-KIA28601" }));

			assertEquals("Código Sit.Trib.IPI Entrada deve ser informado.", failXml("ImportacaoProdutoKIASP.importarPlanilhaKIA", "<param chave=\"planilhaKia28601\"/>"));
			// a configured group that is not analytic cancels the import
			sql("UPDATE TGFGRU SET ANALITICO = 'N' WHERE CODGRUPOPROD = 28601");
			ApplicationServer.httpSession().setAttribute("planilhaKia28601", planilha(new String[] { "FILTRO DE OLEO 28601", "-KIA28601" }));
			assertEquals("Grupo de Produto informado deve ser Anal\u00edtico. \nImporta\u00e7\u00e3o cancelada.", failXml("ImportacaoProdutoKIASP.importarPlanilhaKIA", "<param chave=\"planilhaKia28601\"/>"));
		} finally {
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'grupo.produto.importacao.kia' AND CODUSU = 0", "DELETE FROM TGFGRU WHERE CODGRUPOPROD = 28601");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}

	/** An xls workbook in the KIA layout, one row per part (name, number), as an uploaded file item. */
	private static FileItem planilha(String[]... pecas) throws Exception {
		try (HSSFWorkbook workbook = new HSSFWorkbook()) {
			Sheet sheet = workbook.createSheet();
			Row header = sheet.createRow(0);
			for (int i = 0; i < CABECALHO.length; i++) {
				header.createCell(i).setCellValue(CABECALHO[i]);
			}
			for (int i = 0; i < pecas.length; i++) {
				Row row = sheet.createRow(i + 1);
				row.createCell(3).setCellValue(pecas[i][0]);
				row.createCell(6).setCellValue(pecas[i][1]);
			}
			FileItem item = new DiskFileItemFactory().createItem("arquivo", "application/vnd.ms-excel", false, "kia.xls");
			try (OutputStream out = item.getOutputStream()) {
				workbook.write(out);
			}
			return item;
		}
	}
}
