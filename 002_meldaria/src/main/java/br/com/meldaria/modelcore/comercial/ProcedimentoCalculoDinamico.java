package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Types;
import java.util.regex.Pattern;

/**
 * Runs the database procedure that a client configures for a dynamic calculation (dynamic price,
 * dynamic flex, dynamic flex base price: a customization, cf. CustomizationTelemetryActionType
 * PRECO_DINAMICO). The procedure is named in a system parameter; it takes the values of the
 * calculation as IN parameters, in the order the caller gives them, and answers one number in a
 * last OUT parameter.
 */
final class ProcedimentoCalculoDinamico {

	/** Names a procedure may have: identifiers, optionally qualified by owner or package. */
	private static final Pattern NOME_VALIDO = Pattern.compile("[A-Za-z][A-Za-z0-9_$#]*(\\.[A-Za-z][A-Za-z0-9_$#]*){0,2}");

	private ProcedimentoCalculoDinamico() {
	}

	/** Name of the procedure configured in the parameter; empty when none is configured. */
	static String nomeConfigurado(String parametro) throws Exception {
		String nome = StringUtils.getNullAsEmpty(MGECoreParameter.getParameterAsString(parametro)).trim();
		if (nome.length() > 0 && !NOME_VALIDO.matcher(nome).matches()) {
			throw new Exception("O parâmetro " + parametro + " não contém um nome de procedimento válido: " + nome);
		}
		return nome;
	}

	/** Calls the procedure with the given IN values and returns its OUT number (zero when null). */
	static BigDecimal executar(String parametro, Object... valores) throws Exception {
		String nome = nomeConfigurado(parametro);
		if (nome.length() == 0) {
			throw new Exception("Nenhum procedimento de cálculo dinâmico configurado no parâmetro " + parametro + ".");
		}
		StringBuilder sql = new StringBuilder("{call ").append(nome).append("(");
		for (int i = 0; i <= valores.length; i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		sql.append(")}");

		JdbcWrapper jdbc = null;
		CallableStatement cs = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			cs = jdbc.getConnection().prepareCall(sql.toString());
			for (int i = 0; i < valores.length; i++) {
				if (valores[i] == null) {
					cs.setNull(i + 1, Types.NULL);
				} else {
					cs.setObject(i + 1, valores[i]);
				}
			}
			cs.registerOutParameter(valores.length + 1, Types.NUMERIC);
			cs.execute();
			return BigDecimalUtil.getValueOrZero(cs.getBigDecimal(valores.length + 1));
		} finally {
			if (cs != null) {
				cs.close();
			}
			JdbcWrapper.closeSession(jdbc);
		}
	}
}
