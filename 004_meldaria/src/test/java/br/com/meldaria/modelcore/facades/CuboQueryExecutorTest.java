/*
 * Runs a partner query through the cube query executor with a page size of 3 and rebuilds the
 * whole result from two calls. The first call answers column labels, page count, the first page of
 * rows and a cache of texts the rows point into. The second call sends the result's key and a page
 * index and gets that page gzipped and serialized. The static block sets the temp-dir system
 * property under target only when it is unset, before any test in the class runs.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.naming.InitialContext;

import org.junit.Test;

/** J143: a cube query runs with its unset optional filter dropped, and a result beyond the page size is answered in pages, the later ones fetched by the result's key. */
public class CuboQueryExecutorTest extends JobTestCase {
	static {
		// the host's temporary folder, where the pages are written
		if (System.getProperty("jboss.server.temp.dir") == null) {
			// getAbsoluteFile makes the property independent of a later change of working
			// directory.
			File temp = new File("target/host-temp").getAbsoluteFile();
			temp.mkdirs();
			System.setProperty("jboss.server.temp.dir", temp.getPath());
		}
	}

	@Test
	public void answersAResultLargerThanAPageInPages() throws Exception {
		// Four partners fall inside 14301–14309, and 14310 is outside. With the page size set to 3
		// by MERGE, that gives ceil(4/3) = 2 pages: 3 rows, then 1.
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (14301, 'CUBO A')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (14302, 'CUBO B')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (14303, 'CUBO C')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (14304, 'CUBO D')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (14310, 'CUBO FORA')",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('com.cube.datapage.size', 0, 'I', 3)");
		try {
			consultaEmPaginas();
		} finally {
			// Only the page-size parameter is removed; the partners stay.
			sql("DELETE FROM TSIPAR WHERE CHAVE = 'com.cube.datapage.size'");
		}
	}

	private static void consultaEmPaginas() throws Exception {
		Map<Object, Object> query = new HashMap<Object, Object>();
		query.put("query", "SELECT CODPARC, NOMEPARC FROM TGFPAR WHERE CODPARC BETWEEN ? AND ? AND /*s_opt_param_002*/ NOMEPARC = ? /*e_opt_param*/ ORDER BY CODPARC");
		query.put("queryParam", new ArrayList<Object>(Arrays.asList(new BigDecimal(14301), new BigDecimal(14309), null)));
		CuboQueryExecutorHome home = (CuboQueryExecutorHome) new InitialContext().lookup(CuboQueryExecutorHome.JNDI_NAME);
		CuboQueryExecutor executor = home.create();
		Map result = executor.executeQuery(query, BigDecimal.ZERO);
		assertEquals("[CODPARC, NOMEPARC]", Arrays.toString((String[]) result.get("colLabels")));
		// The 4 matching rows at 3 per page give 2 pages.
		assertEquals(2, result.get("totalPageCount"));
		assertEquals("the first page holds the page size", 3, ((Collection<Object[]>) result.get("colValues")).size());
		// The second column of each row holds a key into this cache rather than the name itself,
		// so names are resolved through textos.
		Map<Integer, String> textos = (Map<Integer, String>) result.get("cache");
		List<String> linhas = new ArrayList<String>();
		for (Object[] linha : (Collection<Object[]>) result.get("colValues")) {
			linhas.add(linha[0] + " " + textos.get(linha[1]));
		}

		Map<Object, Object> pagina = new HashMap<Object, Object>();
		pagina.put("resultKey", result.get("resultKey"));
		pagina.put("pageIndex", Integer.valueOf(1));
		// Index 1 asks for the page after the one already answered, which here holds the single
		// remaining row.
		byte[] dados = (byte[]) executor.executeQuery(pagina, BigDecimal.ZERO).get("compressedColValues");
		// The page bytes are gzip-compressed Java serialization of a collection of row arrays.
		// try-with-resources closes both streams.
		try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(dados)))) {
			// The later page's text keys are resolved against the cache from the first call.
			for (Object[] linha : (Collection<Object[]>) in.readObject()) {
				linhas.add(linha[0] + " " + textos.get(linha[1]));
			}
		}
		// The rows come in CODPARC order, and 14310 is absent because of the BETWEEN bounds.
		assertEquals("[14301 CUBO A, 14302 CUBO B, 14303 CUBO C, 14304 CUBO D]", linhas.toString());
	}
}
