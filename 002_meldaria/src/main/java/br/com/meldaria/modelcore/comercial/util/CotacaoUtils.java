/*
 * Checks that the products in a set of quotation items, given as an XML element, are not already
 * in an open quotation of the same company, and fetches the additional dictionary fields for a
 * list of tables. validaItensCotacaoConflitantes calls permiteRepeticaoProdutos for each item to
 * decide whether a database check is needed. It collects every conflicting product, then raises a
 * single error whose text comes from getDescricaoInternacionalizada. getAdditionalFieldsFromTables
 * uses getTableInstance to decide whether each table is looked up by entity name or by raw table
 * name.
 */
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class CotacaoUtils {

	public static final String CTX_COTACAO = "COTACAO";
	public static final String CTX_MATRIZ  = "MATRIZ";

	/**
	 * Reads a system parameter holding a product code. A negative value lets every product repeat.
	 * A positive value lets only the product with that code repeat. Zero lets no product repeat.
	 * For example, with the parameter at 5, codProd 5 gives true and codProd 7 gives false; with
	 * -1, any codProd gives true.
	 */
	public static Boolean permiteRepeticaoProdutos(BigDecimal codProd) throws Exception {
		BigDecimal parametroProdutoDiferenciador = (BigDecimal) MGECoreParameter.getParameter("mge.cotacao.diferenciador.produto");
		//se o parametro for menor do que zero, será aplicado para todos os produtos
		if (parametroProdutoDiferenciador.compareTo(BigDecimal.ZERO) < 0) {
			return true;
		} else {
			//se for maior do que zero, será aplicado apenas para o produto informado
			if (parametroProdutoDiferenciador.compareTo(BigDecimal.ZERO) > 0 && parametroProdutoDiferenciador.compareTo(codProd) == 0) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Throws CORE_E00274 when the element has no children. Otherwise it counts open quotation
	 * items that match each non-repeatable product and throws CORE_E00275 once, listing all
	 * conflicting products.
	 */
	public static void validaItensCotacaoConflitantes(JdbcWrapper jdbc, String contexto, Element itensCotacaoElem, BigDecimal codEmp) throws Exception {
		List<Element> itensCotacaoList = itensCotacaoElem.getChildren();
		if (itensCotacaoList == null || itensCotacaoList.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00274",
					new Exception(getDescricaoInternacionalizada(jdbc, "cot_msgErroValidarItensCotacao",
							"Erro ao validar Itens de cotação. O XML dos itens não possui registros.")));
		} else {
			NativeSql nSql = null;
			ResultSet rs = null;

			try {

				Map<BigDecimal, String> itemCotacaoConflitantes = new HashMap<BigDecimal, String>();

				for (Element itemCotacaoElem : itensCotacaoList) {

					// Reset for every item, so an item whose product may repeat skips the query
					// and can never be flagged.
					BigDecimal auxCount = BigDecimal.ZERO;

					BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(itemCotacaoElem, "CODPROD");

					boolean permiteRepeticao = permiteRepeticaoProdutos(codProd);

					if (!permiteRepeticao) {

						BigDecimal codLocal = XMLUtils.getContentChildAsBigDecimal(itemCotacaoElem, "CODLOCAL");
						BigDecimal codParc = XMLUtils.getContentChildAsBigDecimal(itemCotacaoElem, "CODPARC");
						String controle = XMLUtils.getContentChildAsString(itemCotacaoElem, "CONTROLE");
						// A missing CONTROLE is compared as a single space, so the equality filter
						// always has a bound value.
						controle = controle != null ? controle : " ";

						// Frees the previous item's statement before a new one is built; the
						// finally block frees the last one.
						NativeSql.releaseResources(nSql);
						nSql = new NativeSql(jdbc);
						StringBuffer sqlWhereITCAberto = new StringBuffer();
						sqlWhereITCAberto.append(" SELECT count(*) ");
						sqlWhereITCAberto.append("   FROM TGFCOT CO ");
						sqlWhereITCAberto.append("  INNER JOIN TGFITC IT ");
						sqlWhereITCAberto.append("     ON IT.NUMCOTACAO = CO.NUMCOTACAO ");
						// Matches header rows, or non-header rows whose partner is 0.
						sqlWhereITCAberto.append("    AND (IT.CABECALHO = 'S' OR (IT.CABECALHO='N' AND IT.CODPARC=0)) ");
						// The location and partner filters are added only when the XML supplies
						// them; otherwise items at any location or partner count.
						if (codLocal != null) {
							sqlWhereITCAberto.append("    AND IT.CODLOCAL = :CODLOCAL ");
							nSql.setNamedParameter("CODLOCAL", codLocal);
						}
						if (codParc != null) {
							sqlWhereITCAberto.append("    AND IT.CODPARC = :CODPARC ");
							nSql.setNamedParameter("CODPARC", codParc);
						}

						sqlWhereITCAberto.append("    AND IT.CODPROD = :CODPROD ");
						sqlWhereITCAberto.append("    AND IT.CONTROLE = :CONTROLE ");
						sqlWhereITCAberto.append("    AND IT.STATUSPRODCOT = 'O' ");
						// Only quotations with SITUACAO 'A' and items with STATUSPRODCOT 'O'
						// count. A null company is compared as 0.
						sqlWhereITCAberto.append("  WHERE CO.SITUACAO = 'A' ");
						sqlWhereITCAberto.append("    AND nullValue(CO.CODEMP,0) = :CODEMP ");

						nSql.appendSql(sqlWhereITCAberto.toString());
						nSql.setNamedParameter("CODPROD", codProd);
						nSql.setNamedParameter("CONTROLE", controle);
						nSql.setNamedParameter("CODEMP", codEmp);
						nSql.setNamedParameter("DIFERENCIADOR", BigDecimal.ZERO);

						rs = nSql.executeQuery();
						if (rs.next()) {
							auxCount = rs.getBigDecimal(1);
						}
					}

					// Any matching row marks the product as conflicting; its description is
					// fetched for the message.
					if (auxCount.compareTo(BigDecimal.ZERO) > 0) {
						String descrProd = NativeSql.getString("DESCRPROD", "TGFPRO", " CODPROD = " + codProd);
						// Keyed by product code, so a product repeated in the XML is listed only
						// once. HashMap iteration gives no fixed order in the message.
						itemCotacaoConflitantes.put(codProd, descrProd);
					}

				}

				if (itemCotacaoConflitantes != null && !itemCotacaoConflitantes.isEmpty()) {

					StringBuffer produtos = new StringBuffer();
					for (Map.Entry<BigDecimal, String> produtoEntry : itemCotacaoConflitantes.entrySet()) {
						// Each product becomes one line such as 10 - "description".
						produtos.append(produtoEntry.getKey().toString() + " - "); //PK do Produto
						produtos.append("\"" + produtoEntry.getValue().toString() + "\"\n"); //Descr Produto
					}

					String msgErro = "Os seguintes produtos já existem em alguma cotação para a empresa ${codEmp} com o situação igual a \"Aberta\", portanto não é possível incluí-los. \n Produtos: \n\n ${produtosConflitantes} \n";

					// The closing advice depends on the caller: CTX_MATRIZ gets one text, and any
					// other context gets the other.
					if (CotacaoUtils.CTX_MATRIZ.equals(contexto)) {
						msgErro += "Retire esse(s) produto(s) dentre os selecionados para gerar cotação.";
					} else {
						msgErro += "Altere o produto ou volte para a rotina de cotação.";
					}

					// The translation is looked up before the placeholders are replaced, so a
					// translated text must keep ${codEmp} and ${produtosConflitantes} for the
					// values to appear.
					msgErro = getDescricaoInternacionalizada(jdbc, "cot_msgErroProdAbertosOutCotacao", msgErro);

					msgErro = msgErro.replace("${codEmp}", codEmp.toString());
					msgErro = msgErro.replace("${produtosConflitantes}", produtos.toString());
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00275", new Exception(msgErro));

				}

			} finally {
				NativeSql.releaseResources(nSql);
			}
		}
	}

	/**
	 * Obtem uma descrição monoaspectual na instalação do Sistema Meldaria, caso não obtenha em qualquer outra possibilidade.
	 * 
	 * @param jdbc
	 * @param chave
	 * @param descricao
	 * @return
	 * @throws Exception
	 */
	public static String getDescricaoInternacionalizada(JdbcWrapper jdbc, String chave, String descricao) throws Exception {
		// The stored text is requested by key, with descricao passed as the fallback. Literal
		// backslash-n pairs are then turned into real line breaks, so a stored "a\nb" comes back
		// as two lines.
		String msg = I18nManager.getInstance().getDescricao(jdbc, chave, descricao);
		if (msg.contains("\\n")) {
			msg = msg.replace("\\n", "\n");
		}
		return msg;
	}

	/**
	 * Maps a fixed set of table names to entity names and returns an empty string for any other
	 * table. A null name throws NullPointerException.
	 */
	public static String getTableInstance(String tableName) throws Exception {
		String valueInstance = "";
		if (tableName.equals("TGFITC")) {
			valueInstance = "ItemCotacao";
		}

		if (tableName.equals("TGFITC_COT")) {
			valueInstance = "ItemCotacaoParceiro";
		}

		if (tableName.equals("TGFPRO")) {
			valueInstance = "Produto";
		}

		if (tableName.equals("TGFCOT")) {
			valueInstance = "CabecalhoCotacao";
		}

		if (tableName.equals("TSIEMP")) {
			valueInstance = "Empresa";
		}
		if (tableName.equals("TGFVOL")) {
			valueInstance = "Volume";
		}
		if (tableName.equals("TGFPAP")) {
			valueInstance = "RelacionamentoParceiroProduto";
		}
		return valueInstance;
	}

	/**
	 * Returns one map per table, keyed by table name; a table named twice keeps only its last
	 * lookup.
	 */
	@SuppressWarnings("rawtypes")
	public static Map<String, Map<String, EntityPropertyDescriptor>> getAdditionalFieldsFromTables(String[] tables, EntityFacade entityFacade) throws Exception {
		Map<String, Map<String, EntityPropertyDescriptor>> additionalFieldsFromTable = new HashMap<String, Map<String, EntityPropertyDescriptor>>();

		for (String table : tables) {

			Map<String, EntityPropertyDescriptor> additionalFields = new HashMap<String, EntityPropertyDescriptor>();

			String entity = getTableInstance(table);
			// getTableInstance returns an empty string for unknown tables, which becomes null
			// here, so those tables are looked up by table name rather than by entity.
			if (StringUtils.getEmptyAsNull(entity) != null) {
				additionalFields.putAll(DataDictionaryUtils.getCamposAdicionais(entity, null, entityFacade));
			} else {
				additionalFields.putAll(DataDictionaryUtils.getCamposAdicionais(null, table, entityFacade));
			}

			additionalFieldsFromTable.put(table, additionalFields);

		}

		return additionalFieldsFromTable;
	}
}
