/*
 * Unit tests for StamperParameterHelper that feed it a JSON string holding a lote number and an
 * itens array of tipo/ultimoEnviado pairs. Two fixtures recur: one where each ultimoEnviado is a
 * number and one where each is a timestamp string. Numeric values are expected back as map entries
 * keyed by tipo, while timestamp values should leave only the lote entry. isNuchavesEmpty and
 * shouldInitializeParameter are expected to give opposite answers for the two fixtures.
 */
package br.com.meldaria.modelcore.gateway.sincronizador.controller;

import java.util.Map;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class StamperParameterHelperTest {

	private StamperParameterHelper stamperParameterHelper;

	@Before
	public void setUp() {
		// A new helper is built before every test, so no state carries over between tests.
		stamperParameterHelper = new StamperParameterHelper();
	}

	@Test
	public void 	givenGetNuchaveFromParam_WhenParameterIsPresentAndItHasNuchaves_ThenShouldReturnAMapWith3OfLengthAndWithTheNuchavesOnTheBody()
			throws Exception {
		// Numeric ultimoEnviado values (CAB 111, FIN 222) are the case treated as real keys.
		String parameter = "{\"lote\":1131,\"itens\":[{\"tipo\":\"CAB\",\"ultimoEnviado\":111},{\"tipo\":\"FIN\",\"ultimoEnviado\":222}]}";
		Map<String, String> result = stamperParameterHelper.getNuchaveFromParam(parameter);
		// Three entries are expected: CAB and FIN plus one more, whose key and value this test
		// does not check.
		Assert.assertEquals(3L, result.size());
		Assert.assertEquals("111", result.get("CAB"));
		Assert.assertEquals("222", result.get("FIN"));
	}

	@Test
	public void 	givenGetNuchaveFromParam_WhenParameterIsPresentAndHasDates_ThenShouldReturnAMapWith1OfLengthContainingOnlyTheLote()
			throws Exception {
		// Timestamp-string values and a trailing newline; the parser is expected to skip these
		// items rather than fail.
		String parameter = "{\"lote\":1,\"itens\":[{\"tipo\":\"CAB\",\"ultimoEnviado\":\"2024-01-10 13:39:32.0\"},{\"tipo\":\"FIN\",\"ultimoEnviado\":\"2024-01-10 13:40:56.0\"}]}\n";
		Map<String, String> result = stamperParameterHelper.getNuchaveFromParam(parameter);
		// Only lote survives, stored as the string "1".
		Assert.assertEquals(1L, result.size());
		Assert.assertEquals("1", result.get("lote"));
	}

	@Test
	public void 	givenIsNuchavesEmpty_WhenParameterIsNotNullAndHasNuchaves_ThenShouldReturnFalseMeaningThatIsNotEmpty()
			throws Exception {
		String parameter = "{\"lote\":1131,\"itens\":[{\"tipo\":\"CAB\",\"ultimoEnviado\":111},{\"tipo\":\"FIN\",\"ultimoEnviado\":222}]}";
		Map<String, String> result = stamperParameterHelper.getNuchaveFromParam(parameter);
		// isNuchavesEmpty works on the map already parsed, not on the raw string.
		Assert.assertFalse(stamperParameterHelper.isNuchavesEmpty(result));
	}

	@Test
	public void 	givenIsNuchavesEmpty_WhenParameterIsNotNullAndHasDatesAndLote_ThenShouldReturnTrueMeaningThatIsEmptyOrDoNotHaveNuchaves()
			throws Exception {
		String parameter = "{\"lote\":1,\"itens\":[{\"tipo\":\"CAB\",\"ultimoEnviado\":\"2024-01-10 13:39:32.0\"},{\"tipo\":\"FIN\",\"ultimoEnviado\":\"2024-01-10 13:40:56.0\"}]}\n";
		Map<String, String> result = stamperParameterHelper.getNuchaveFromParam(parameter);
		Assert.assertTrue(stamperParameterHelper.isNuchavesEmpty(result));
	}

	@Test
	public void 	givenShouldInitializeParameter_WhenTheParameterIsNotEmptyAndHasNuchaves_ThenShouldReturnTrue()
			throws Exception {
		String parameter = "{\"lote\":1131,\"itens\":[{\"tipo\":\"CAB\",\"ultimoEnviado\":111},{\"tipo\":\"FIN\",\"ultimoEnviado\":222}]}";
		Map<String, String> result = stamperParameterHelper.getNuchaveFromParam(parameter);
		// shouldInitializeParameter takes both the raw string and its parsed map; numeric keys
		// make it return true.
		Assert.assertTrue(stamperParameterHelper.shouldInitializeParameter(parameter, result));
	}

	@Test
	public void 	givenShouldInitializeParameter_WhenTheParameterIsNotEmptyAndHasDates_ThenShouldReturnFalseMeaningThatDoesNotNeedToBeUpdated()
			throws Exception {
		String parameter = "{\"lote\":1,\"itens\":[{\"tipo\":\"CAB\",\"ultimoEnviado\":\"2024-01-10 13:39:32.0\"},{\"tipo\":\"FIN\",\"ultimoEnviado\":\"2024-01-10 13:40:56.0\"}]}\n";
		Map<String, String> result = stamperParameterHelper.getNuchaveFromParam(parameter);
		// With only lote in the map, no initialization is expected.
		Assert.assertFalse(stamperParameterHelper.shouldInitializeParameter(parameter, result));
	}

}
