/*
 * Runs the helper's main with standard output captured, restoring the stream in a finally block.
 * It then checks what main printed and builds the same descriptor directly to count its parts.
 */
package br.com.meldaria.modelcore.helper.cartaovisita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.test.JobTestCase;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;

import org.junit.Test;

/** J315: the main builds the partner's search descriptor from its static resource and prints it. */
public class CartaoVisitaHelperMainTest extends JobTestCase {

	@Test
	public void buildsThePartnersSearchDescriptor() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			CartaoVisitaHelper.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// main prints the descriptor through Object's default toString, so only the
		// class-name-and-@ prefix is fixed; the hash after it varies.
		assertTrue(buf.toString("UTF-8"), buf.toString("UTF-8").startsWith(CartaoVisitaHelper.SearchDescriptor.class.getName() + "@"));
		// Built for Parceiro with no extra fields, the descriptor holds 5 field descriptors and 1
		// relation descriptor.
		CartaoVisitaHelper.SearchDescriptor descritor = CartaoVisitaHelper.SearchDescriptor.build("Parceiro", Collections.emptyList());
		assertEquals(5, descritor.getFieldDescriptors().size());
		assertEquals(1, descritor.getRelationDescriptors().size());
	}
}
