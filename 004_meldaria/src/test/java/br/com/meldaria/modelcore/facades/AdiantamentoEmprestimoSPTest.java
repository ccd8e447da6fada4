package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** J13: an advance falls due the set number of working days after its date, days off skipped; an expense is split into
 * monthly instalments of equal value. */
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

	@Test
	public void splitsAnExpenseIntoMonthlyInstalments() throws Exception {
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (1301, 'FUNCIONARIO')");
		try {
			List<?> parcelas = callXml("AdiantamentoEmprestimoSP.parcelarDespesa", "<params><parcelamento numeroParcelas=\"2\" taxaJuros=\"0\""
					+ " tipoParcelamento=\"1\" tipoJuros=\"EMBUTIDO\" frequencia=\"1\" dataBase=\"10/02/2026\"/><parcela><CODEMP>1</CODEMP>"
					+ "<CODPARC>1301</CODPARC><VLRDESDOB>1000</VLRDESDOB><RECDESP>1</RECDESP><DTNEG>10/01/2026</DTNEG><DTVENC>10/02/2026</DTVENC>"
					+ "</parcela></params>").getChild("despesas").getChildren("ROW");
			assertEquals(2, parcelas.size());
			assertEquals(500, Double.valueOf(((Element) parcelas.get(1)).getChildText("VLRDESDOB")).intValue());
		} finally {
			sql("DELETE FROM TGFPAR WHERE CODPARC = 1301");
		}
	}
}
