/*
 * Builds the SQL filters that choose which products go into the checkout package, and uses them to
 * read product, EAN and image rows in pages and return them as Gson objects. Each result carries a
 * status: 200 with a page, 204 with nothing, or 500 with the error message. A page's highest
 * version and last key are returned so the caller can pass them back as nuVersao and ultPK on its
 * next call. getCriterioProdutoParaIntegracaoBasico_V1 holds the shared product rules, and
 * getCriterioProdutoParaIntegracao_V1 adds the version and key window to them. The remaining
 * methods list products for tax calculation, flip INTEGRAFOX by group, read single product columns
 * and build an EanProd with defaults.
 */
package br.com.meldaria.modelcore.helper.checkout;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.CheckoutUtil;
import br.com.meldaria.modelcore.util.PacoteCheckoutJson;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.JdbcUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;

public class ProdutoHelper {

	/**
	 * Static and overwritten by every getGruposIgnorados call, so it holds the group list of
	 * whichever company was read last.
	 */
	static String strIgnoragrupo = "";
	public static String apelidoSemMarca = "/SEM MARCA";
	/**
	 * The same five USOPROD codes are written literally into the basic criterion. The SQL does not
	 * read this list, so the two must be changed together.
	 */
	public static final List<String> usoProdsSuportado = Arrays.asList(new String[]{"R", "V", "T", "D", "M"});

	/**
	 * Criterios básico para definir quais produtos serão enviados no pacote do
	 * Checkout
	 *
	 * @param apelidoTGFPRO
	 * @param nomeNuversao
	 * @param ultNuVersao
	 * @param codEmp
	 * @return
	 */
	private static String getCriterioProdutoParaIntegracaoBasico_V1(String apelidoTGFPRO, String nomeNuversao, BigDecimal ultNuVersao, BigDecimal codEmp) {
		// A null version becomes -1. It then takes the first-load branch below, and any product
		// with version 0 or more passes the INTEGRAFOX comparison.
		if (ultNuVersao == null) {
			ultNuVersao = BigDecimal.ONE.negate();
		}
		// The version column is a parameter so the image query can compare NUVERSAOIMG where the
		// others use NUVERSAO.
		if (nomeNuversao == null || nomeNuversao.isEmpty()) {
			nomeNuversao = "NUVERSAO";
		}
		if (apelidoTGFPRO == null || apelidoTGFPRO.isEmpty()) {
			apelidoTGFPRO = "TGFPRO";
		}
		StringBuilder sb = new StringBuilder();
		// O código do produto deve ser maior que zero
		sb.append(" ").append(apelidoTGFPRO).append(".CODPROD > 0  ");
		// Na carga inicial (sem versão anterior), filtra apenas os produtos ativos
		if (ultNuVersao.compareTo(BigDecimal.ZERO) <= 0) {
			// This applies whenever the last version is zero or below. For example, -1 from a null
			// adds the ATIVO filter, while 7 sends inactive products too.
			sb.append(" AND ").append(apelidoTGFPRO).append(".ATIVO = 'S'  ");
		}
		/* Somente produtos de uso R, V ou T,
		 * ou de uso D ou M quando configurados como kit.
		 */
		sb.append(" AND (").append(apelidoTGFPRO).append(".USOPROD IN('R', 'V', 'T') OR ");
		// nullValue turns a null TIPOKIT into a space. A D or M product with no kit type is
		// therefore excluded.
		sb.append("(").append(apelidoTGFPRO).append(".USOPROD IN('D', 'M') AND ");
		sb.append("nullValue(").append(apelidoTGFPRO).append(".TIPOKIT, ' ') <> ' '))");
		//Criterio para enviar produtos ao checkout -- não enviar produtos de grupos ignorados		
		sb.append(" AND (NOT EXISTS (SELECT 1 FROM TGFGRU G WHERE G.ATIVO = 'S' AND G.CODGRUPOPROD = ").append(apelidoTGFPRO).append(".CODGRUPOPROD AND G.CODGRUPOPROD IN (" + getGruposIgnorados(codEmp) + ")) ");
		//Produtos com INTEGRAFOX = -1 e versão acima da última são enviados mesmo em grupos ignorados
		sb.append(" OR (").append(apelidoTGFPRO).append(".INTEGRAFOX = -1 AND nullValue(").append(apelidoTGFPRO).append(".").append(nomeNuversao).append(",0) > ").append(ultNuVersao.toPlainString()).append(")");
		// Closes the parenthesis opened before NOT EXISTS. Without it, the INTEGRAFOX OR would
		// apply to the whole WHERE clause.
		sb.append(")");

		// The leading space lets callers paste the result straight after WHERE or AND.
		return " " + sb.toString();
	}

	/**
	 * Adds a version and key window in front of the basic criterion and can append ORDER BY. The
	 * ORDER BY must come last, so callers passing true cannot append more conditions.
	 */
	private static String getCriterioProdutoParaIntegracao_V1(String apelidoTGFPRO, BigDecimal ultNuVersao, BigDecimal codEmp, BigDecimal ultPK, Boolean ordena) {
		if (ultNuVersao == null) {
			ultNuVersao = BigDecimal.ONE.negate();
		}
		if (ultPK == null) {
			ultPK = BigDecimal.ONE.negate();
		}
		if (apelidoTGFPRO == null || apelidoTGFPRO.isEmpty()) {
			apelidoTGFPRO = "TGFPRO";
		}
		StringBuilder sb = new StringBuilder();
		// Example with last version -1 and ultPK 100. A null-version product with code 50 fails
		// both parts (50 > 100 is false, and -1 > -1 is false), but code 150 passes the first
		// part. A product with version 3 passes the second part whatever its code.
		sb.append("((nullValue(").append(apelidoTGFPRO).append(".NUVERSAO,0) > ").append(ultNuVersao.toPlainString()).append(" AND ").append(apelidoTGFPRO).append(".CODPROD > ").append(ultPK.toPlainString()).append(") OR ");
		sb.append("nullValue(").append(apelidoTGFPRO).append(".NUVERSAO,-1) > ").append(ultNuVersao.toPlainString()).append(")");
		sb.append(" AND ").append(getCriterioProdutoParaIntegracaoBasico_V1(apelidoTGFPRO, "NUVERSAO", ultNuVersao, codEmp));
		// ordena is unboxed here, so callers pass a literal true or false.
		if (ordena) {
			sb.append("ORDER BY nullValue(").append(apelidoTGFPRO).append(".NUVERSAO, 0) ");
			sb.append(" ,").append(apelidoTGFPRO).append(".CODPROD");
		}

		return " " + sb.toString();
	}

	/**
	 * The company defaults to 0 when null. The text parameter is pasted into an IN (...) list, so
	 * it must be comma-separated codes. A blank value or any exception yields "-1", which keeps
	 * that list non-empty.
	 */
	public static String getGruposIgnorados(BigDecimal codEmp) {
		try {
			if (codEmp == null) {
				codEmp = BigDecimal.ZERO;
			}
			strIgnoragrupo = CheckoutUtil.getParamTexto("GRUPOIGNORAINT", codEmp, BigDecimal.ZERO);
			if (strIgnoragrupo.trim().isEmpty() || strIgnoragrupo.trim().equals("")) {
				strIgnoragrupo = "-1";
			}
		} catch (Exception e) {
			strIgnoragrupo = "-1";
		}
		return strIgnoragrupo;
	}

	/**
	 * Nulls for version, key and company give -1, -1 and company 0. The active-only filter
	 * therefore applies, and the ignored groups come from company 0. ordena is false because ORDER
	 * BY 1 is appended below.
	 */
	public static List<BigDecimal> getProdutosParaCalcImposto(JdbcWrapper jdbc) throws Exception {
		List<BigDecimal> retorno = new ArrayList<>();
		NativeSql queProduto = null;
		ResultSet rset = null;

		try {
			queProduto = new NativeSql(jdbc);
			queProduto.appendSql("SELECT P.CODPROD FROM TGFPRO P WHERE " + getCriterioProdutoParaIntegracao_V1("P", null, null, null, false));
			queProduto.appendSql(" ORDER BY 1");
			rset = queProduto.executeQuery();
			while (rset.next()) {
				retorno.add(rset.getBigDecimal(1));
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queProduto);
		}
		return retorno;
	}

	/**
	 * Returns one page of products under "resposta", with status and message keys prefixed by
	 * TPRODUTO.
	 */
	public static JsonObject getGsonProdutosParaIntegracao_V1(JdbcWrapper jdbc, BigDecimal nuVersao, BigDecimal codEmp, BigDecimal ultPK) {
		NativeSql queProduto = null;
		ResultSet rset = null;
		if (nuVersao == null) {
			nuVersao = BigDecimal.ONE.negate();
		}
		if (ultPK == null) {
			ultPK = BigDecimal.ONE.negate();
		}
		JsonObject jsonObject = new JsonObject();
		try {
			queProduto = new NativeSql(jdbc, ProdutoHelper.class, "ProdutoHelper_v1_get_ProdutoByCodigo.sql");
			// The alias PRO must match the one used in the SQL resource loaded above.
			queProduto.appendSql(" WHERE " + getCriterioProdutoParaIntegracao_V1("PRO", nuVersao, codEmp, ultPK, true));
			// The package size caps both fetch size and row count, so one call sends at most one
			// package. The caller continues from TPRODUTO_NUVERSAO and TPRODUTO_PK.
			queProduto.setFetchSize(PacoteCheckoutJson.getTamanhoPacote());
			queProduto.setMaxRows(PacoteCheckoutJson.getTamanhoPacote());
			rset = queProduto.executeQuery();
			// Builds the JSON array from the rows, naming CODPRODUTO as the key column.
			PacoteCheckoutJson pj = new PacoteCheckoutJson(rset, "CODPRODUTO");
			if (pj.getJsonArray().size() > 0) {
				JsonObject jsResult = new JsonObject();
				jsResult.addProperty("TPRODUTO_NUVERSAO", pj.getMaiorVersao().toPlainString());
				jsResult.addProperty("TPRODUTO_PK", pj.getUltPk().toPlainString());
				jsResult.add("TPRODUTO", pj.getJsonArray());
				jsonObject.addProperty("TPRODUTO_STATUS", 200);
				jsonObject.addProperty("TPRODUTO_MSG", "Existem dados a serem atulizados");
				jsonObject.add("resposta", jsResult);
			} else {
				jsonObject.addProperty("TPRODUTO_STATUS", 204);
				jsonObject.addProperty("TPRODUTO_MSG", "Nada para atualizar");
			}
		} catch (Exception e) {
			// Errors are not rethrown. The caller gets status 500 with the last non-empty message
			// in the exception chain, and the exception is logged.
			jsonObject.addProperty("TPRODUTO_STATUS", 500);
			jsonObject.addProperty("TPRODUTO_MSG", ExceptionNavigator.getLastNotEmptyMessage(e));
			Logger.getLogger(ProdutoHelper.class.getSimpleName()).log(Level.SEVERE, e.getMessage(), e);
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queProduto);
		}
		return jsonObject;
	}

	/**
	 * Same status contract as the product page, with keys prefixed by TEANPROD. Paging is on
	 * EAN.NUVERSAO and EAN.ID.
	 */
	public static JsonObject getGsonEANPROD_V1(JdbcWrapper jdbc, BigDecimal nuVersao, BigDecimal codEmp, BigDecimal ultPK) {
		NativeSql queEANPROD = null;
		JsonObject jsResult = new JsonObject();
		JsonObject jsonObject = new JsonObject();
		try {
			if (nuVersao == null) {
				nuVersao = BigDecimal.ONE.negate();
			}
			if (ultPK == null) {
				ultPK = BigDecimal.ONE.negate();
			}
			queEANPROD = new NativeSql(jdbc, ProdutoHelper.class, "ProdutoHelper_v1_get_EANPROD.sql");

			// The criterion gets a null version, so the active-only filter always applies to EAN
			// rows. The version and key window itself lives in the SQL resource, through PID and
			// PNUVERSAO.
			queEANPROD.replaceSQLComment("CRITERIO", " AND " + getCriterioProdutoParaIntegracaoBasico_V1("PRO", "NUVERSAO", null, codEmp));
			queEANPROD.replaceSQLComment("ORDERBY", " ORDER BY nullValue(EAN.NUVERSAO, 0), EAN.ID ");
			queEANPROD.setNamedParameter("PID", ultPK);
			queEANPROD.setNamedParameter("PNUVERSAO", nuVersao);

			// Uses the same package size as the product page.
			queEANPROD.setFetchSize(PacoteCheckoutJson.getTamanhoPacote());
			queEANPROD.setMaxRows(PacoteCheckoutJson.getTamanhoPacote());

			ResultSet rset = queEANPROD.executeQuery();
			PacoteCheckoutJson pjEanProd = new PacoteCheckoutJson(rset, "ID");
			if (pjEanProd.getJsonArray().size() > 0) {
				jsResult.addProperty("TEANPROD_NUVERSAO", pjEanProd.getMaiorVersao().toPlainString());
				jsResult.addProperty("TEANPROD_PK", pjEanProd.getUltPk().toPlainString());
				jsResult.add("TEANPROD", pjEanProd.getJsonArray());
				jsonObject.addProperty("TEANPROD_STATUS", 200);
				jsonObject.addProperty("TEANPROD_MSG", "Existem dados a serem atulizados");
				jsonObject.add("resposta", jsResult);
			} else {
				jsonObject.addProperty("TEANPROD_STATUS", 204);
				jsonObject.addProperty("TEANPROD_MSG", "Nada para atualizar");
			}
		} catch (Exception e) {
			jsonObject.addProperty("TEANPROD_STATUS", 500);
			jsonObject.addProperty("TEANPROD_MSG", ExceptionNavigator.getLastNotEmptyMessage(e));
			Logger.getLogger(ProdutoHelper.class.getSimpleName()).log(Level.SEVERE, e.getMessage(), e);
		} finally {
			NativeSql.releaseResources(queEANPROD);
		}
		return jsonObject;
	}

	/**
	 * Pages product images on NUVERSAOIMG and CODPROD, 20 rows at a time, with keys prefixed by
	 * IMAGEM_PRODUTO.
	 */
	public static JsonObject getGsonIMAGENS_V1(JdbcWrapper jdbc, BigDecimal nuVersaoImg, BigDecimal codEmp, BigDecimal ultPK) {

		NativeSql queImagem = null;
		JsonObject jsResult = new JsonObject();
		JsonObject jsonObject = new JsonObject();
		try {
			if (nuVersaoImg == null) {
				nuVersaoImg = BigDecimal.ONE.negate();
			}
			if (ultPK == null) {
				ultPK = BigDecimal.ONE.negate();
			}
			queImagem = new NativeSql(jdbc, ProdutoHelper.class, "ProdutoHelper_v1_get_Imagem.sql");

			// Passing nuVersaoImg means the active-only filter applies only on the first image
			// load, and INTEGRAFOX is compared against NUVERSAOIMG.
			queImagem.replaceSQLComment("CRITERIO", " AND " + getCriterioProdutoParaIntegracaoBasico_V1("PRO", "NUVERSAOIMG", nuVersaoImg, codEmp));
			// This is the same window as getCriterioProdutoParaIntegracao_V1, but on NUVERSAOIMG
			// and with bound parameters instead of pasted numbers.
			queImagem.replaceSQLComment("NUVERSAO", " AND ((  nullValue(PRO.NUVERSAOIMG,0) > :PNUVERSAOIMG  AND PRO.CODPROD > :PCODPROD)" + " OR ( nullValue(PRO.NUVERSAOIMG, -1) > :PNUVERSAOIMG))");
			queImagem.replaceSQLComment("ORDERBY", " ORDER BY nullValue(PRO.NUVERSAOIMG, 0), PRO.CODPROD ");
			queImagem.setNamedParameter("PCODPROD", ultPK);
			queImagem.setNamedParameter("PNUVERSAOIMG", nuVersaoImg);

			// A fixed 20 rows, not the package size, because each row may carry a whole image.
			queImagem.setFetchSize(20);
			queImagem.setMaxRows(20);

			ResultSet rset = queImagem.executeQuery();
			PacoteCheckoutJson pjEanProd = new PacoteCheckoutJson(rset, "CODPRODUTO");
			JsonArray jsonArray = pjEanProd.getJsonArray();
			JsonArray jaImagem = new JsonArray();

			if (jsonArray.size() > 0) {
				for (int i = 0; i < jsonArray.size(); i++) {
					JsonObject jsOb = jsonArray.get(i).getAsJsonObject();
					JsonObject jsImagem = null;

					// The stored IMAGEM text wins. The literal text "NULL", in any case, counts as
					// absent.
					if (!CheckoutUtil.isNull(jsOb.get("IMAGEM")) && !jsOb.get("IMAGEM").getAsString().equalsIgnoreCase("NULL")) {
						jsImagem = new JsonObject();
						jsImagem.addProperty("IMAGEM", jsOb.get("IMAGEM").getAsString());
					} else if (!CheckoutUtil.isNull(jsOb.get("ENDIMAGEM")) && !jsOb.get("ENDIMAGEM").getAsString().equalsIgnoreCase("NULL")) {
						// Otherwise ENDIMAGEM is read as a file path on the server, and the file
						// bytes are sent Base64-encoded.
						File img = new File(jsOb.get("ENDIMAGEM").getAsString());
						if (img.isFile() && img.exists()) {
							InputStream stream = new FileInputStream(img);
							byte[] bytes = null;
							try {
								bytes = IOUtils.toByteArray(stream);
							} catch (IOException e) {
								// The IOException is rethrown as MGEModelException, which the
								// outer catch turns into status 500 for the whole page.
								MGEModelException.throwMe(e);
							}
							stream.close();
							String resourceID = Base64Impl.encode(bytes).trim();
							jsImagem = new JsonObject();
							jsImagem.addProperty("IMAGEM", resourceID);
						} else {
							// A missing file is only logged. The row gets no image and is left out
							// of the array.
							Logger.getLogger(ProdutoHelper.class.getSimpleName()).log(Level.SEVERE, "Imagem do produto (" + jsOb.get("CODPRODUTO").getAsBigDecimal() + ") não foi encontrado no caminho definido: " + jsOb.get("ENDIMAGEM").getAsString());
						}
					}

					// Rows without an image are dropped here. The version and key below still come
					// from every row read, so the next call starts after the dropped rows.
					if (!CheckoutUtil.isNull(jsImagem)) {
						jsImagem.addProperty("CODPRODUTO", jsOb.get("CODPRODUTO").getAsBigDecimal());
						jsImagem.addProperty("NUVERSAOIMG", jsOb.get("NUVERSAOIMG").getAsBigDecimal());
						jaImagem.add(jsImagem);
					}
				}
			}
			// If the page had rows but none yielded an image, the status is 204.
			if (jaImagem.size() > 0) {
				jsResult.addProperty("IMAGEM_PRODUTO_NUVERSAO", pjEanProd.getMaiorVersao().toPlainString());
				jsResult.addProperty("IMAGEM_PRODUTO_PK", pjEanProd.getUltPk().toPlainString());
				jsResult.add("IMAGEM_PRODUTO", jaImagem);
				jsonObject.addProperty("IMAGEM_PRODUTO_STATUS", 200);
				jsonObject.addProperty("IMAGEM_PRODUTO_MSG", "Existem dados a serem atulizados");
				jsonObject.add("resposta", jsResult);
			} else {
				jsonObject.addProperty("IMAGEM_PRODUTO_STATUS", 204);
				jsonObject.addProperty("IMAGEM_PRODUTO_MSG", "Nada para atualizar");
			}
		} catch (Exception e) {
			jsonObject.addProperty("IMAGEM_PRODUTO_STATUS", 500);
			jsonObject.addProperty("IMAGEM_PRODUTO_MSG", ExceptionNavigator.getLastNotEmptyMessage(e));
			Logger.getLogger(ProdutoHelper.class.getSimpleName()).log(Level.SEVERE, e.getMessage(), e);
		} finally {
			NativeSql.releaseResources(queImagem);
		}
		return jsonObject;

	}

	/**
	 *
	 * @param jdbc
	 * @param grupos String contendo os grupos separados por ","
	 * @return
	 *
	 */
	public static boolean marcaProdutosNaoIntegrados(JdbcWrapper jdbc, String grupos) throws Exception {

		// A null or blank list returns true without updating anything.
		if (grupos == null || grupos.trim().isEmpty() || grupos.trim().equals("")) {
			return true;
		}

		// Splits on commas without trimming, so each part must parse as a number on its own.
		List<String> listaGrupos = Arrays.asList(grupos.split(","));
		NativeSql queProdutos = null;

		for (String grupo : listaGrupos) {

			try {
				queProdutos = new NativeSql(jdbc);
				// Inverte o sinal de INTEGRAFOX dos produtos do grupo
				queProdutos.appendSql("UPDATE TGFPRO SET INTEGRAFOX = (nullValue(INTEGRAFOX,0) * -1) WHERE CODGRUPOPROD = :PCODPROD");
				// Example: INTEGRAFOX 5 becomes -5, and -1 becomes 1. A null becomes 0, and a
				// second run restores the other values. A product left at -1 can pass the
				// ignored-group filter in the basic criterion.
				queProdutos.setNamedParameter("PCODPROD", BigDecimalUtil.valueOf(grupo));
				queProdutos.executeUpdate();

			} catch (Exception e) {
				// The first failing group returns false. Groups updated before it keep their
				// change, since nothing here undoes them.
				return false;
			} finally {
				NativeSql.releaseResources(queProdutos);
			}

		}
		return true;
	}

	/**
	 * Devolver a lista de produtos que precisam de recálculo.
	 * OBS: Faz uma sub-select NOT EXISTS na TFXIHD para filtrar apenas os que não foram integrados
	 *
	 * @param jdbc
	 * @param empresas
	 * @return Uma lista de produtos que não foram calculados
	 */
	public static List<BigDecimal> getProdutosSemCalculoImposto(JdbcWrapper jdbc, List<Integer> empresas) throws Exception {
		// Runs one query per company and merges the product codes.
		ResultSet rset = null;
		NativeSql queProduto = null;
		List<BigDecimal> listProdutos = new ArrayList<>();
		if (!empresas.isEmpty()) {
			for (Integer emp : empresas) {
				try {
					queProduto = new NativeSql(jdbc);
					// The company is passed so each query excludes that company's ignored groups.
					// The null version makes it active-only.
					queProduto.appendSql("SELECT P.CODPROD FROM TGFPRO P WHERE " + getCriterioProdutoParaIntegracao_V1("P", null, new BigDecimal(emp), null, false));
					queProduto.appendSql(" AND (NOT EXISTS (SELECT 1 FROM TFXIPV I WHERE I.CODPROD = P.CODPROD AND I.CODEMP = :P_CODEMP)");
					queProduto.appendSql(" OR EXISTS (SELECT 1 FROM TFXIPV I WHERE I.CODPROD = P.CODPROD AND I.CODEMP = :P_CODEMP AND CODIMP = 0 AND RECALCULAR = 'S' ))");
					// Keeps products that are missing from TFXIPV or flagged RECALCULAR with
					// CODIMP 0. It also requires that they are absent from TFXIHD for the
					// company's highest TFXIHE sequence.
					queProduto.appendSql(" AND (NOT EXISTS (SELECT 1 FROM TFXIHD D WHERE D.SEQ = (SELECT MAX(E.SEQ) FROM TFXIHE E WHERE E.EMPRESAS = :P_CODEMP) AND D.CODPROD = P.CODPROD))");
					queProduto.appendSql(" ORDER BY 1");
					// The one named parameter fills all three :P_CODEMP places.
					queProduto.setNamedParameter("P_CODEMP", emp);
					rset = queProduto.executeQuery();
					while (rset.next()) {
						// Skips codes already added by an earlier company. The list is ordered by
						// company, then by code within each company.
						if (!listProdutos.contains(rset.getBigDecimal(1))) {
							listProdutos.add(rset.getBigDecimal(1));
						}
					}
				} finally {
					JdbcUtils.closeResultSet(rset);
					NativeSql.releaseResources(queProduto);
				}
			}
		}
		return listProdutos;
	}

	public static String getCNPJFabricante(JdbcWrapper jdbc, BigDecimal codProduto) throws Exception {
		ResultSet rset = null;
		NativeSql queProduto = null;
		try {
			queProduto = new NativeSql(jdbc);
			queProduto.appendSql("SELECT P.CNPJFABRICANTE FROM TGFPRO P WHERE P.CODPROD = :P_CODPROD");
			queProduto.setNamedParameter("P_CODPROD", codProduto);
			rset = queProduto.executeQuery();
			// Returns an empty string when the product does not exist. If the column is null, the
			// value read is null.
			if (!rset.next()) {
				return "";
			} else {
				return rset.getString(1);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queProduto);
		}
	}

	public static String getVolume(JdbcWrapper jdbc, BigDecimal codProduto) throws Exception {
		ResultSet rset = null;
		NativeSql queProduto = null;
		try {
			queProduto = new NativeSql(jdbc);
			queProduto.appendSql("SELECT P.CODVOL FROM TGFPRO P WHERE P.CODPROD = :P_CODPROD");
			queProduto.setNamedParameter("P_CODPROD", codProduto);
			rset = queProduto.executeQuery();
			// Same contract as getCNPJFabricante: an empty string when no row is found.
			if (!rset.next()) {
				return "";
			} else {
				return rset.getString(1);
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queProduto);
		}
	}

	/**
	 * Builds an EanProd with referencia as its barcode. It uses fixed defaults: M for
	 * divide/multiply, origin 1, quantity 1, and both tax unit and main volume set to true.
	 */
	public static EanProdHelper.EanProd getEanProd(String referencia, BigDecimal codProd, String codVol) {
		EanProdHelper.EanProd ean = new EanProdHelper.EanProd();
		ean.setCodBarra(referencia);
		ean.setCodLocal(null);
		ean.setCodProd(codProd);
		ean.setCodVol(codVol);
		ean.setControle(null);
		ean.setDivideMultiplica("M");
		ean.setOrigem(BigDecimal.ONE);
		ean.setQuantidade(BigDecimal.ONE);
		ean.setUnidTrib(true);
		ean.setVolumePrincipal(true);
		return ean;
	}
}
