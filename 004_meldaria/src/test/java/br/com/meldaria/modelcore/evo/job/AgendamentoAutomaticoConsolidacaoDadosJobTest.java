/*
 * Writes the consolidation-related global parameters, runs the job, and checks that exactly one
 * automatic schedule row exists with the hour, fixed-cost percentage and retained-tax flag taken
 * from those parameters. The parametro helper builds a MERGE statement and also records each key
 * that had no global row beforehand. The After method therefore deletes only the rows this test
 * created. Rows that already existed keep the values merged here.
 */
package br.com.meldaria.modelcore.evo.job;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.appserver.ApplicationServer;
import br.com.meldaria.test.JobTestCase;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** J291: with automatic consolidation enabled, the job creates the automatic consolidation schedule from the sales-manager parameters. */
public class AgendamentoAutomaticoConsolidacaoDadosJobTest extends JobTestCase {

	/** The parameters this test adds, removed afterwards so that the other tests read theirs. */
	private final List<String> novos = new ArrayList<>();

	/**
	 * The existence check runs when the statement is built, before it executes, so a key is listed
	 * for removal only if no user-0 row had it yet. The value is spliced in as SQL text, so
	 * callers pass quoted strings, NULL or bare numbers.
	 */
	private String parametro(String chave, String tipo, String coluna, String valor) throws Exception {
		if (((Number) value("SELECT COUNT(*) FROM TSIPAR WHERE CHAVE = ? AND CODUSU = 0", chave)).intValue() == 0) {
			novos.add(chave);
		}
		// MERGE with KEY (CHAVE, CODUSU) inserts or updates the global row for user 0, so running
		// it on a key that already exists does not fail.
		return "MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, " + coluna + ") KEY (CHAVE, CODUSU) VALUES ('" + chave + "', 0, '" + tipo + "', " + valor + ")";
	}

	/**
	 * Runs after the test even when it fails, deleting the keys gathered by parametro.
	 */
	@After
	public void removeOsParametros() throws Exception {
		for (String chave : novos) {
			sql("DELETE FROM TSIPAR WHERE CHAVE = '" + chave + "' AND CODUSU = 0");
		}
	}

	@Test
	public void createsTheAutomaticConsolidationSchedule() throws Exception {
		sql(parametro("br.com.meldaria.mge.habilitar.consolidacao.automatica.gol.evo", "L", "LOGICO", "'S'"),
				parametro("com.gol.usar.consolidacao.dados", "L", "LOGICO", "'S'"),
				parametro("com.gol.soma.outros", "L", "LOGICO", "'N'"),
				parametro("com.gol.vendedor.item", "L", "LOGICO", "'N'"),
				parametro("mge.com.considera.imposto.retido.nota", "L", "LOGICO", "'S'"),
				parametro("com.gol.usa.confignatrecdesp", "L", "LOGICO", "'N'"),
				parametro("com.gol.vendedores.selecionados", "T", "TEXTO", "NULL"),
				parametro("com.gol.horario.agenda1", "T", "TEXTO", "'0230'"),
				parametro("com.custo.fixo", "F", "NUMDEC", "3.5"),
				parametro("com.per.comissao", "F", "NUMDEC", "2"));
		// Each of these keys is merged as an integer parameter with value 1.
		for (String inteiro : new String[] { "com.gol.dias.inadimplencia", "com.gol.receitas.vlrliquido", "com.gol.vendas.subtipo.tipotitulo",
				"com.gol.data.compra", "com.gol.data.venda", "com.gol.data.dev.compra", "com.gol.data.dev.venda", "com.gol.qtd.parceiros",
				"com.gol.qtd.produtos", "fin.apresenta.nome.ou.razao.social", "com.gol.qtd.marcas", "com.gol.qtd.grupos", "com.gol.qtd.vendedores",
				"com.gol.qtd.perfis", "com.gol.tem.comissao", "com.tipo.custo", "com.gol.tipo.custo.fixo", "com.gol.comissao", "com.gol.rateio",
				"com.gol.data.margem", "com.gol.denominador.calculo.pme", "com.gol.periodo.estoque.medio", "com.gol.faturamento.personalizado" }) {
			sql(parametro(inteiro, "I", "INTEIRO", "1"));
		}
		ApplicationServer.runScheduledAction(AgendamentoAutomaticoConsolidacaoDadosJob.class.getName(), "J291");
		// A count of exactly one shows the run left a single automatic schedule.
		assertEquals(1, ((Number) value("SELECT COUNT(*) FROM TGFCMV WHERE AUTOMATICO = 'S'")).intValue());
		// Matches the '0230' merged into com.gol.horario.agenda1.
		assertEquals("0230", value("SELECT HORAAGENDA1 FROM TGFCMV WHERE AUTOMATICO = 'S'"));
		// A delta of 0 demands exactly the 3.5 merged into com.custo.fixo.
		assertEquals(3.5, ((Number) value("SELECT PERCUSTOFIX FROM TGFCMV WHERE AUTOMATICO = 'S'")).doubleValue(), 0);
		// Matches the 'S' merged into mge.com.considera.imposto.retido.nota.
		assertEquals("S", value("SELECT IMPRETNOTA FROM TGFCMV WHERE AUTOMATICO = 'S'"));
	}
}
