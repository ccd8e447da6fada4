/*
 * Static check for a manually entered "other taxes" record, run only when its DIGITADO field is
 * "S". The tax code, rate, base and value are tested in that order, and the first failure throws
 * IllegalArgumentException. Only after all four pass is the Imposto entity loaded by primary key,
 * so invalid input never reaches the facade. Entry is then refused for a tax marked CALCBASEMENSAL
 * = "S".
 */
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class OutrosImpostosUtil {

	/**
	 * Private constructor so the class is used only through its static method.
	 */
	private OutrosImpostosUtil() {
		super();
	}

	public static void validaOutrosImpostosQuandoDigitado(DynamicVO outrosImpostosVO) throws Exception {
		// Comparing with the literal first means a null or any value other than "S" skips every
		// check.
		if (!"S".equals(outrosImpostosVO.asString("DIGITADO"))) {
			return;
		}

		if (outrosImpostosVO.asInt("CODIMP") < 1)
			throw new IllegalArgumentException("Código do Imposto inválido");

		// Accepts rates above 0 up to and including 99.99: 99.99 passes while 100 and 0 are
		// rejected.
		if (outrosImpostosVO.asDouble("ALIQUOTA") <= 0 || outrosImpostosVO.asDouble("ALIQUOTA") > 99.99)
			throw new IllegalArgumentException(
					outrosImpostosVO.asDouble("ALIQUOTA") + " não é uma valor válido para o campo 'Alíquota'. "
							+ "Os valores permitidos vão de 0.01 até 99.99.");

		if (outrosImpostosVO.asDouble("BASE") <= 0)
			throw new IllegalArgumentException("Base deve ser um valor positivo!");

		if (outrosImpostosVO.asDouble("VALOR") <= 0)
			throw new IllegalArgumentException("Valor deve ser positivo!");

		BigDecimal codigoImposto = outrosImpostosVO.asBigDecimal("CODIMP");

		DynamicVO impostoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Imposto",
				codigoImposto);

		// If no Imposto row matches the code, impostoVO is null and the record is accepted.
		if (impostoVO != null && "S".equals(impostoVO.asString("CALCBASEMENSAL"))) {
			throw new IllegalArgumentException("Imposto calculado com Base Mensal não pode ser digitado.");
		}
	}

}
