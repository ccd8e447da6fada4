package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J91: a sales contract's totals are the negotiated value of its units and the total of its negotiations; a change of a
 * contract's formula is kept in its history, one row per item. */
public class CivilSPTest extends JobTestCase {

	@Test
	public void totalsTheUnitsAndTheNegotiationsOfTheContract() throws Exception {
		sql("INSERT INTO TCCITE (CODCC, SEQUENCIA, VLRNEG) VALUES (9101, 1, 100000)", "INSERT INTO TCCITE (CODCC, SEQUENCIA, VLRNEG) VALUES (9101, 2, 50000)",
				"INSERT INTO TCCNEG (CODCC, SEQUENCIA, VLRTOT) VALUES (9101, 1, 120000)", "INSERT INTO TCCNEG (CODCC, SEQUENCIA, VLRTOT) VALUES (9101, 2, 40000)",
				"INSERT INTO TCCITE (CODCC, SEQUENCIA, VLRNEG) VALUES (9102, 1, 999)");
		Element totalizador = callXml("CivilSP.totalizaNeg", "<contrato codcc=\"9101\"/>").getChild("TOTALIZADOR");
		assertEquals(150000, Double.valueOf(totalizador.getChildText("VLRNEG")), 0.001);
		assertEquals(160000, Double.valueOf(totalizador.getChildText("TOTAL")), 0.001);
	}

	@Test
	public void keepsEachFormulaChangeInTheContractsHistory() throws Exception {
		try {
			callXml("CivilSP.trocaFormula", "<troca><item><CODCC>9101</CODCC><CODFORM>3</CODFORM><DTINICIO>01/01/2026</DTINICIO><CODMOEDA>0</CODMOEDA></item>"
					+ "<item><CODCC>9101</CODCC><CODFORM>4</CODFORM><DTINICIO>01/06/2026</DTINICIO><CODMOEDA>0</CODMOEDA></item></troca>");
			assertEquals(4, ((Number) value("SELECT CODFORM FROM TCCHTF WHERE CODCC = 9101 AND DTINICIO = DATE '2026-06-01'")).intValue());
			assertEquals(2, ((Number) value("SELECT COUNT(*) FROM TCCHTF WHERE CODCC = 9101")).intValue());
		} finally {
			sql("DELETE FROM TCCHTF WHERE CODCC = 9101");
		}
	}

	/** Undoing a unit's apportionment puts back the title's apportionment kept in the history and clears that history; an order is
	 * generated from the model note that MODELONOTACIVIL names, and ends at the contract, whose table is named nowhere. */
	@Test
	public void undoesAUnitsApportionmentAndGeneratesTheOrderFromTheModelNote() throws Exception {
		sql("MERGE INTO TGFNAT (CODNAT, DESCRNAT) KEY (CODNAT) VALUES (9103, 'OBRAS')",
				"INSERT INTO RATEIOCCIVIL (ORIGEM, NUFIN, CODNAT, CODCENCUS, CODPROJ, CODPARC, PERCRATEIO) VALUES ('F', 9103, 9103, 9103, 0, 0, 100)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, TIPMOV, DTNEG) VALUES (9103, 1, 0, 0, 'P', SYSDATE)",
				"MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('MODELONOTACIVIL', 0, 'I', 9103)");
		ParameterManagerFactory.getInstance().clearAllCaches();
		try {
			callXml("CivilSP.desRateio", "<rateio uniRateio=\"9103\"><numeroNota>9103</numeroNota></rateio>");
			assertEquals("9103:100", value("SELECT CODCENCUS || ':' || PERCRATEIO FROM TGFRAT WHERE NUFIN = 9103"));
			assertEquals(0, ((Number) value("SELECT COUNT(*) FROM RATEIOCCIVIL WHERE NUFIN = 9103")).intValue());
			assertEquals("Entidade não encontrada no dicionário de dados: ContratoCivil", failXml("CivilSP.gerarPedido", "<numeroCC>9103</numeroCC>"));
		} finally {
			sql("DELETE FROM TGFRAT WHERE NUFIN = 9103", "DELETE FROM RATEIOCCIVIL WHERE NUFIN = 9103", "DELETE FROM TGFCAB WHERE NUNOTA = 9103",
					"DELETE FROM TGFNAT WHERE CODNAT = 9103", "DELETE FROM TSIPAR WHERE CHAVE = 'MODELONOTACIVIL'");
			ParameterManagerFactory.getInstance().clearAllCaches();
		}
	}
}
