/*
 * Asks the expression builder service for a context and inspects the returned XML. One test walks
 * the function tree, and the other searches the serialized text.
 */
package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.junit.Test;

/** J167: the formula editor's context, with the basic functions grouped by category. */
public class ConstrutorExpressoesSPTest extends JobTestCase {

	@Test
	public void answersTheBasicFunctionsByCategory() throws Exception {
		Element contexto = callXml("ConstrutorExpressoesSP.getContexto", "<criterio contexto=\"nenhum\"/>").getChild("contexto");
		assertEquals("nenhum", contexto.getAttributeValue("contexto"));
		List<String> matematica = new ArrayList<String>();
		// Functions are grouped into category elements named by nome, and each metodo inside is
		// one function. Only the methods of the "Matemática & Trig" category are collected.
		for (Object funcao : contexto.getChild("funcoes").getChildren("funcao")) {
			if ("Matemática & Trig".equals(((Element) funcao).getAttributeValue("nome"))) {
				for (Object metodo : ((Element) funcao).getChildren("metodo")) {
					matematica.add(((Element) metodo).getAttributeValue("nome"));
				}
			}
		}
		assertTrue(matematica.toString(), matematica.contains("SQRT"));
		assertTrue(matematica.toString(), matematica.contains("TRUNC"));
		// A module that is not accepted, here java.lang.String, fails with a message that names
		// it.
		assertEquals("M\u00f3dulo inv\u00e1lido: java.lang.String", failXml("ConstrutorExpressoesSP.getContexto", "<criterio contexto=\"nenhum\" modulo=\"java.lang.String\"/>"));
	}

	@Test
	public void theClassificationStandardsContextOffersTheirCharacteristicsAndTheDiscountRulesCalculatedFields() throws Exception {
		// The whole context is serialized so each field can be found by its prefixed name in the
		// text.
		String contexto = new XMLOutputter().outputString(callXml("ConstrutorExpressoesSP.getContexto", "<criterio contexto=\"formulas.padrao.classificacao\"/>").getChild("contexto"));
		assertTrue(contexto.contains("queTGACLI.CODCLC"));
		assertTrue(contexto.contains("queTGACLT.CODCLT"));
		assertTrue(contexto.contains("queTGARDC.PERCENTUAL"));
	}
}
