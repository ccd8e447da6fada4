/*
 * Supplies helpers for cheque fields. getFieldsCheque queries the Campo entity for eligible
 * columns from a fixed list of tables, optionally narrowed by a parameter. buildChequeFieldName
 * turns one returned field record into an uppercase identifier of at most 30 characters.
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

public class ChequeUtils {
	private ChequeUtils() {
	}

	public static String buildChequeFieldName(DynamicVO campoVO) {
		// An empty description counts as missing, so the column name is used instead.
		String descricao = StringUtils.getEmptyAsNull(campoVO.asString("DESCRCAMPO"));

		if (descricao == null) {
			descricao = campoVO.asString("NOMECAMPO");
		}

		StringBuffer nomeBuf = new StringBuffer(512);

		// The prefix is characters 3 to 5 of the table name plus an underscore; for example,
		// TGFPAR gives PAR_. A table name shorter than six characters throws
		// StringIndexOutOfBoundsException.
		nomeBuf.append(campoVO.asString("NOMETAB").substring(3, 6).toUpperCase() + "_");
		nomeBuf.append(descricao.toUpperCase());

		String nomeCampo = nomeBuf.toString();

		nomeCampo = StringUtils.removePontuacao(nomeCampo);

		nomeCampo = nomeCampo.replaceAll("[/\\-\\*+()]", "_");
		nomeCampo = nomeCampo.replaceAll("[\\[\\]\"ªº]", "");

		nomeBuf.setLength(0);
		nomeBuf.append(nomeCampo);

		StringUtils.replaceString(" ", "_", nomeBuf, true);
		StringUtils.replaceString("%", "PRC", nomeBuf, true);
		StringUtils.replaceAccentuatedChars(nomeBuf);

		// Truncates the name to 30 characters. A shorter name is padded with NUL characters, which
		// the trim below strips.
		nomeBuf.setLength(NOME_CAMPO_MAX_LEN);

		return nomeBuf.toString().trim();
	}

	public static Collection<DynamicVO> getFieldsCheque() throws Exception {
		Collection<String> tabelas = Arrays.asList("VGFFIN", "TGFPAR", "TSIEMP", "TSIBCO", "TGFNAT", "TSICTA", "TGFCTT", "TSIEND",
				"TSICUS", "TGFVEN", "TGFTOP");

		// inCollection[0] is bound to the table list by setFinderArguments. The filter excludes
		// calculated fields and fields of type B or C.
		StringBuffer where = new StringBuffer("this.NOMETAB inCollection[0] AND this.CALCULADO = 'N' AND this.TIPCAMPO NOT IN ('B','C')");

		String paramCamposModCheque = StringUtils.getEmptyAsNull(MGECoreParameter.getParameterAsString("mge.com.campos.modelo.cheque").trim());
		if (paramCamposModCheque != null) {
			HashMap<String, ArrayList<String>> campos = new HashMap<String, ArrayList<String>>();

			// Campos informados com o prefixo TGFFIN são lidos da view VGFFIN.
			paramCamposModCheque = paramCamposModCheque.replace("TGFFIN.", "VGFFIN.");

			// Each comma-separated entry must split into exactly TABLE and FIELD, so an entry with
			// no dot or with two dots is rejected. Both parts are trimmed and grouped by table;
			// for example, "TGFPAR.NOMEPARC, TGFPAR.CODPARC" gives TGFPAR -> [NOMEPARC, CODPARC].
			for (String field : paramCamposModCheque.split(",")) {
				if (Arrays.asList(field.split("\\.")).size() != 2) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00961",
							new Exception("Parâmetro CAMPOSMODCHEQUE cadastrado com a sintaxe inválida, o correto é: NOMETABELA.NOMECAMPO, NOMETABELA.NOMECAMPO2, NOMETABELA2.NOMECAMPO4,..."));
				} else {
					String tabela = field.split("\\.")[0].trim();
					String campo = field.split("\\.")[1].trim();

					if (campos.get(tabela) == null) {
						campos.put(tabela, new ArrayList<String>());
					}

					campos.get(tabela).add(campo);
				}
			}

			int i = 0;
			where.append(" AND ( ");
			// Adds one group per table, each limiting NOMECAMPO to that table's listed names. The
			// i++ test puts OR before every group except the first.
			for (String tabela : campos.keySet()) {
				where.append((i++ > 0) ? " OR " : "");
				where.append("(this.NOMETAB = '" + tabela + "' AND ").append(SQLUtils.buildINClauseByValuesWithQuotes("this.NOMECAMPO", campos.get(tabela))).append(")");
			}
			where.append(" ) ");
		}

		FinderWrapper finder = new FinderWrapper("Campo", where.toString());

		finder.setFinderArguments(new Object[] { tabelas });
		finder.setMaxResults(-1); // Sem limite de registros.

		return EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
	}

	private static final int NOME_CAMPO_MAX_LEN = 30;

}
