/*
 * JUnit 4 tests for ChequeUtils.buildChequeFieldName. setUp builds a fresh DynamicVOPojo before
 * each test, the test sets NOMETAB plus DESCRCAMPO or NOMECAMPO, and the exact generated name is
 * asserted.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Before;
import org.junit.Test;

public class ChequeUtilsTest {

	DynamicVO campoVO;

	@Before
	public void setUp() {
		campoVO = new DynamicVOPojo();
	}

	@Test
	public void descricaoLonga() {
		// The expected value is exactly 30 characters, which shows truncation cutting "NA" to "N".
		campoVO.setProperty("DESCRCAMPO", "Valida situação cadastro na SEFAZ ?");
		campoVO.setProperty("NOMETAB", "TGFTOP");
		MatcherAssert.assertThat(ChequeUtils.buildChequeFieldName(campoVO),
				CoreMatchers.is("TOP_VALIDA_SITUACAO_CADASTRO_N"));
	}

	@Test
	public void descricaoCurta() {
		campoVO.setProperty("DESCRCAMPO", "Tipo Juro");
		campoVO.setProperty("NOMETAB", "VGFFIN");
		MatcherAssert.assertThat(ChequeUtils.buildChequeFieldName(campoVO), CoreMatchers.is("FIN_TIPO_JURO"));
	}

	@Test
	public void semDescricao() {
		// With no DESCRCAMPO the name comes from NOMECAMPO.
		campoVO.setProperty("NOMECAMPO", "TIPJURO");
		campoVO.setProperty("NOMETAB", "VGFFIN");
		MatcherAssert.assertThat(ChequeUtils.buildChequeFieldName(campoVO), CoreMatchers.is("FIN_TIPJURO"));
	}

	@Test
	public void descricaoAcentuada() {
		campoVO.setProperty("DESCRCAMPO", "Variação Cambial");
		campoVO.setProperty("NOMETAB", "VGFFIN");
		MatcherAssert.assertThat(ChequeUtils.buildChequeFieldName(campoVO), CoreMatchers.is("FIN_VARIACAO_CAMBIAL"));
	}

	@Test
	public void descricaoCaracterEspecial() {
		// The ordinal sign is removed, leaving the plain "N".
		campoVO.setProperty("DESCRCAMPO", "Nº lacre conectividade");
		campoVO.setProperty("NOMETAB", "TSIEMP");
		MatcherAssert.assertThat(ChequeUtils.buildChequeFieldName(campoVO),
				CoreMatchers.is("EMP_N_LACRE_CONECTIVIDADE"));
	}

	@Test
	public void descricaoCaracterEspecialParenteses() {
		// "%" becomes "PRC", and "(" after a space produces a double underscore. The closing ")"
		// leaves a trailing underscore that trim does not remove.
		campoVO.setProperty("DESCRCAMPO", "% de juro (diário)");
		campoVO.setProperty("NOMETAB", "TGFPAR");
		MatcherAssert.assertThat(ChequeUtils.buildChequeFieldName(campoVO), CoreMatchers.is("PAR_PRC_DE_JURO__DIARIO_"));
	}

	@Test
	public void descricaoComNumeros() {
		campoVO.setProperty("DESCRCAMPO", "% de juro 123");
		campoVO.setProperty("NOMETAB", "TGFPAR");
		MatcherAssert.assertThat(ChequeUtils.buildChequeFieldName(campoVO), CoreMatchers.is("PAR_PRC_DE_JURO_123"));
	}
}
