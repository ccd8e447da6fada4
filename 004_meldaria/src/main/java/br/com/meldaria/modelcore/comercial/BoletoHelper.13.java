package br.com.meldaria.modelcore.comercial;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;

public class BoletoHelper {

	/**
	 * agulha must not be null; an empty palheiro returns false.
	 */
	private static boolean in(Integer agulha, Integer... palheiro) {
		for (Integer straw : palheiro) {
			if (agulha.equals(straw))
				return true;
		}
		return false;
	}

	private static String strZero(Object value, int width, String descrCampo) throws Exception {
		return strZero(value, width, true, descrCampo);
	}

	private static String strZero(Object value, int width, boolean validarTamanho, String descrCampo)
			throws Exception {
		String valstr = value == null ? "" : value.toString();
		if (String.valueOf(valstr).length() > width) {
			if (validarTamanho) {
				StringBuilder sb = new StringBuilder();
				sb.append("Valor ");
				if (descrCampo != null) {
					sb.append("do campo " + descrCampo + " [" + value + "]");
				} else {
					sb.append(value);
				}
				// The message shows the largest allowed value, e.g. width 3 gives "999".
				sb.append(" maior que o número permitido: " + StringUtils.replicate("9", width));
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01416", new Exception(sb.toString()));
			} else {
				// Without validation, an oversized value keeps only its rightmost width
				// characters, e.g. "12345" at width 3 becomes "345".
				value = valstr.substring(valstr.length() - width);
			}
		}
		return StringUtils.stringZero(value, width);
	}

	private static boolean usarCalcDigitoDoBradesco(BigDecimal codParc, BigDecimal contaBancaria) throws Exception {
		// With this parameter off, the result is always false and no query runs.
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

				// no matching CEP range for the partner means the Bradesco digit calculation is used
				ResultSet rs = queRangeCeps.executeQuery();
				if (!rs.next()) {
					result = true;
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return result;
	}

	/**
	 * Maps carteira to modalidade; hex literals are plain numbers, so carteira 13 gives 3, 16
	 * gives 6, 17 gives 7 and 18 gives 8. Any unlisted carteira returns 0.
	 */
	private static int getModalidade(int carteira) {
		int modalidade = 0;
		if (carteira == 0x1)
			modalidade = 1;
		if (carteira == 0x4)
			modalidade = 4;
		if (carteira == 0x9)
			modalidade = 9;
		if (carteira == 0xd)
			modalidade = 3;
		if (carteira == 0x10)
			modalidade = 6;
		if (carteira == 0x11)
			modalidade = 7;
		if (carteira == 0x12)
			modalidade = 8;
		return modalidade;
	}
}
