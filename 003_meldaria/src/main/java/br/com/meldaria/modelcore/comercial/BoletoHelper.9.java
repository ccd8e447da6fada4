package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Objects;

public class BoletoHelper {

	/**
	 * Método que informará se um valor está presente em um vetor.
	 * 
	 * @param agulha Valor que será procurado dentro do vetor.
	 * @param palheiro Vetor com inteiros sem limites que serão procurados.
	 * @return Verdadeiro se o valor de agulha for igual a um dos valores dentro do
	 *         palheiro.
	 */
	private static boolean in(final Integer agulha, final Integer... palheiro) {
		// Objects.equals lets a null agulha match a null entry; an empty palheiro always returns
		// false.
		for (final Integer num : palheiro)
			if (Objects.equals(agulha, num))
				return true;

		return false;
	}

	/**
	 * Método que retornara o valor inserido em uma string, acompanhado de zeros a
	 * esquerda. Este método irá validar se o tamanho recebido por parâmetro é menor
	 * que o valor inserido, lançando uma exceção caso for verdadeiro.
	 * 
	 * @param value Valor que será inseridos zeros a esquerda.
	 * @param width Tamanho da string que deverá ser retornada.
	 * @param descrCampo descrição do campo
	 * @return String com o tamanho inserido e acompanhado de zeros.
	 * @throws Exception Caso o tamanho de width seja menor que o valor de value.
	 */
	private static String strZero(final Object value, final int width, final String descrCampo) throws Exception {
		// The size is always validated here, so an oversized value throws instead of being
		// truncated.
		return strZero(value, width, true, descrCampo);
	}

	/**
	 * Método que retornará o valor inserido em uma string, acompanhado de zeros a
	 * esquerda. Este método validará, de acordo com o parâmetro validarTamanho,
	 * se irá validar o tamanho do valor recebido, e caso verdadeiro, irá validar
	 * se o tamanho recebido por parãmetro é menor que o valor inserido, lançando
	 * uma exceção caso for verdadeiro. Caso validarTamanho for falso, ele apenas
	 * retornará os valores finais da string.
	 * 
	 * @param value           Valor que será inseridos zeros a esquerda.
	 * @param width           Tamanho da string que deverá ser retornada.
	 * @param validarTamanho  Flag que definirá se o método irá validar o tamanho do
	 *                        valor em relação ao tamanho do width.
	 * @param descrCampo descrição do campo
	 * @return String com o tamanho inserido e acompanhado de zeros.
	 * @throws Exception Caso o tamanho de width seja menor que o valor de value.
	 */
	private static String strZero(Object value, final int width, boolean validarTamanho, String descrCampo) throws Exception {
		String valstr = (value == null ? "" : value.toString());

		// A null value counts as length 0, so it never fails this check.
		if (String.valueOf(valstr).length() > width) {
			if (validarTamanho) {
				StringBuilder sb = new StringBuilder();
				sb.append("Valor ");
				if (descrCampo != null) {
					sb.append("do campo " + descrCampo + " [" + value + "]");
				}
				else {
					sb.append(value);
				}
				// The limit is shown as width nines, so width 3 reports "999".
				sb.append(" maior que o número permitido: " + StringUtils.replicate("9", width));
				throw new Exception(sb.toString());
			} else {
				// Without validation, only the rightmost width characters are kept, so "123456"
				// with width 4 becomes "3456" before padding.
				value = valstr.substring(valstr.length() - width);
			}
		}

		return StringUtils.stringZero(value, width);
	}

	/**
	 * Quando a validação de CEPs está ativa, retorna verdadeiro se o parceiro não
	 * estiver em nenhuma faixa de CEP cadastrada para a conta bancária.
	 */
	private static boolean usarCalcDigitoDoBradesco(BigDecimal codParc, BigDecimal contaBancaria) throws Exception {
		// When this parameter is off, the result is always false and no database session is
		// opened.
		boolean validarCeps = (Boolean) MGECoreParameter.getParameter("fin.validar.ceps.boletas.banco.safra");
		boolean result = false;
		if (validarCeps) {
			JdbcWrapper jdbc = null;
			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();
				NativeSql queRangeCeps = new NativeSql(jdbc);
				queRangeCeps.loadSql(BoletoHelper.class, "BoletoHelper_queRangeCeps.sql");
				queRangeCeps.setNamedParameter("CODPARC", codParc);
				queRangeCeps.setNamedParameter("CODCTABCOINT", contaBancaria);
				ResultSet rs = queRangeCeps.executeQuery();
				// Only whether any row exists matters: no row means the partner falls outside
				// every CEP range of the account, so the result is true.
				if (!rs.next()) {
					result = true;
				}
			} finally {
				// Runs even when the query throws, so the session opened above is not left open.
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return result;
	}

	/**
	 * Método que retorna o número da modalidade para o código de carteira inserido.
	 * A verificação é responsável por verificar a carteira em todos os bancos,
	 * utilizando apenas a ordem numérica com os bancos, sem padrão entre as
	 * carteiras.
	 * 
	 * @param carteira Código da carteira numérica para a identificação da modalidade.
	 * @return Número da modalidade, conforme o implementado nos leiautes dos bancos,
	 *         podendo retornar de 0 a 9, com os campos padrões inseridos diretamente 
	 *         em suas tratativas, enquanto os não implementados, retornará apenas zero, 
	 *         como código de modalidade.
	 */
	private static int getModalidade(int carteira) {
		int modalidade = 0;
		
		if (carteira == 1)
			modalidade = 1;
		if (carteira == 4)
			modalidade = 4;
		if (carteira == 9)
			modalidade = 9;
		// Carteiras 13, 16, 17 and 18 map to their last digit (17 gives 7); any carteira not
		// listed, including 0, yields 0.
		if(carteira == 13)
			modalidade = 3;
		if(carteira == 16)
			modalidade = 6;
		if(carteira == 17)
			modalidade = 7;
		if(carteira == 18)
			modalidade = 8;

		return modalidade;
	}
}
