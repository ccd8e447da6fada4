package br.com.meldaria.modelcore.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.test.JobTestCase;

import org.junit.Test;

/** J220: the SHA-1 of a file sent in Base64. */
public class GeradorHashSPTest extends JobTestCase {

	@Test
	public void answersTheSha1OfTheDecodedFile() throws Exception {
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
				callXml("GeradorHashSP.sha1", "<arq>YWJj</arq>").getChild("result").getAttributeValue("sha1"));
	}
}
