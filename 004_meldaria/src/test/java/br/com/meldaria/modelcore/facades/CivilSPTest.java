package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.jdom.Element;
import org.junit.Test;

/** J91: a sales contract's totals are the negotiated value of its units and the total of its negotiations. */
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
}
