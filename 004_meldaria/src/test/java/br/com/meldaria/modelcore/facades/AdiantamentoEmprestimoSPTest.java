package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J13: an advance falls due the set number of working days after its date, days off skipped. */
public class AdiantamentoEmprestimoSPTest extends JobTestCase {

	@Test
	public void addsTheWorkingDaysSkippingTheWeekend() throws Exception {
		for (String dia : new String[] { "segunda", "terca", "quarta", "quinta", "sexta", "sabado", "domingo" }) {
			sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('folga." + dia + "', 0, 'L', '"
					+ (dia.equals("sabado") || dia.equals("domingo") ? "S" : "N") + "')");
		}
		sql("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('fin.adiantamento.dias.uteis', 0, 'I', 3)");
		// Friday 11/12/2026 plus three working days
		assertEquals("16/12/2026", callXml("AdiantamentoEmprestimoSP.calculaDiasUteis",
				"<diasUteis codigoEmpresa=\"1\" dataInicial=\"11/12/2026\"/>").getChildText("dataResultado"));
	}
}
