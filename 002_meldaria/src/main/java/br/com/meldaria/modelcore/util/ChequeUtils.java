/*
 * Builds normalized column names for cheque fields and loads the field metadata rows eligible for
 * cheque printing. The configurable parameter of TABLE.FIELD pairs can narrow those rows further.
 * All members are static, and the private constructor prevents instances.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;

/**
 * Funções gerais para manipulacao de componentes do cheque.
 *
 */
public class ChequeUtils {

	/**
	 * The length that buildChequeFieldName truncates or pads every generated name to.
	 */
	private static final int NOME_CAMPO_MAX_LEN = 30;

	private ChequeUtils() {
	}

	/**
	 * Gera o nome do campo que representa uma caracteristica do cheque.
	 *
	 * @param campoVO
	 *            - dados do campo.
	 * @return String - nome do campo.
	 */
	public static String buildChequeFieldName(final DynamicVO campoVO) {
		// Falls back to NOMECAMPO when DESCRCAMPO is null or empty.
		String descricao = StringUtils.getEmptyAsNull(campoVO.asString("DESCRCAMPO"));

		if (descricao == null) {
			descricao = campoVO.asString("NOMECAMPO");
		}

		StringBuffer nomeBuf = new StringBuffer(512);
		// The prefix is characters 3 to 5 of NOMETAB, for example "TGFTOP" gives "TOP_". A NOMETAB
		// shorter than six characters throws StringIndexOutOfBoundsException.
		nomeBuf.append(campoVO.asString("NOMETAB").substring(3, 6).toUpperCase() + "_");
		nomeBuf.append(descricao.toUpperCase());

		String nomeCampo = nomeBuf.toString();
		nomeCampo = StringUtils.removePontuacao(nomeCampo);
		// Slash, hyphen, asterisk, plus and parentheses become underscores, so "(diário)" ends as
		// "_DIARIO_".
		nomeCampo = nomeCampo.replaceAll("[/\\-\\*+()]", "_");
		nomeCampo = nomeCampo.replaceAll("[\\[\\]\"ªº]", "");

		nomeBuf.setLength(0);
		nomeBuf.append(nomeCampo);

		StringUtils.replaceString("'", "", nomeBuf, true);

		StringUtils.replaceString(" ", "_", nomeBuf, true);

		StringUtils.replaceString("%", "PRC", nomeBuf, true);

		StringUtils.replaceAccentuatedChars(nomeBuf);
		nomeBuf.setLength(NOME_CAMPO_MAX_LEN);
		return nomeBuf.toString().trim();
	}

	/**
	 * Recupera todos os campos disponiveis para impressão no cheque
	 *
	 * @return Coleção de {@link DynamicVO} com os dados dos campos
	 * @throws Exception
	 */
	public static Collection<DynamicVO> getFieldsCheque() throws Exception {
		// Bound as finder argument 0 for the inCollection[0] test on NOMETAB.
		final Collection<String> tabelas = Arrays.asList("VGFFIN", "TGFPAR", "TSIEMP", "TSIBCO", "TGFNAT", "TSICTA",
				"TGFCTT", "TSIEND", "TSICUS", "TGFVEN", "TGFTOP");
		final StringBuffer where = new StringBuffer(
				"this.NOMETAB inCollection[0] AND this.CALCULADO = 'N' AND this.TIPCAMPO NOT IN ('B','C')");

		// Tambem nao devemos retornar daqui os campos que nao apareceram no modelo de cheque
		String paramCamposModCheque = StringUtils
				.getEmptyAsNull(MGECoreParameter.getParameterAsString("mge.com.campos.modelo.cheque").trim());
		// When set, the parameter is a comma-separated TABLE.FIELD list that restricts the result
		// to those fields. TGFFIN entries are renamed to VGFFIN to match the table list above.
		if (paramCamposModCheque != null) {
			final HashMap<String, ArrayList<String>> campos = new HashMap<>();
			paramCamposModCheque = paramCamposModCheque.replace("TGFFIN.", "VGFFIN.");

			for (String field : paramCamposModCheque.split(",")) {
				// Any entry that does not split into exactly two parts on "." aborts the search
				// with error CORE_E00961.
				if (Arrays.asList(field.split("\\.")).size() != 2) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00961",
							new Exception("Parâmetro CAMPOSMODCHEQUE cadastrado com a sintaxe inválida, o correto é: "
									+ "NOMETABELA.NOMECAMPO, NOMETABELA.NOMECAMPO2, NOMETABELA2.NOMECAMPO4,..."));
				}

				final String tabela = field.split("\\.")[0].trim();
				final String campo = field.split("\\.")[1].trim();
				if (campos.get(tabela) == null) {
					campos.put(tabela, new ArrayList<String>());
				}

				campos.get(tabela).add(campo);
			}

			int i = 0;
			where.append(" AND ( ");
			// Emits one (NOMETAB = table AND NOMECAMPO IN (...)) group per table, joined by OR in
			// HashMap iteration order. For example "TGFPAR.A, TGFPAR.B" yields a single group
			// whose IN list holds A and B.
			for (String tabela : campos.keySet()) {
				where.append(i++ > 0 ? " OR " : "");
				where.append("(this.NOMETAB = '").append(tabela).append("' AND ")
						.append(SQLUtils.buildINClauseByValuesWithQuotes("this.NOMECAMPO", campos.get(tabela)))
						.append(")");
			}

			where.append(" ) ");
		}

		FinderWrapper finder = new FinderWrapper("Campo", where.toString());
		finder.setFinderArguments(new Object[] { tabelas });
		finder.setMaxResults(-1);

		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	}
}
