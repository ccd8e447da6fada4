/*
 * Computes net values for invoice items and resolves product data from a reference code. The net
 * value starts as total minus discount and reduction. On non-purchase movements it can also gain
 * ST and IPI, depending on system parameters and the operation type's SOMARIPI flag. Product
 * lookup by reference tries stock barcodes, then alternative volumes, then barcode records, then
 * the product reference itself, and fills a map that is then completed from the product entity.
 * The product-field getters share one TGFPRO query per row, whose result is cached in a map found
 * in the caller's map under "rowCache".
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.Worker;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class CamposCalculadosItemNota {
	/**
	 * 64-digit precision with half-up rounding is used only for the unit-value division, so that a
	 * repeating quotient such as 100 / 3 is rounded instead of making divide throw
	 * ArithmeticException.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Columns read by the per-row product query. The same list is split again in getVlrCampo to
	 * copy each column into the cache, so a column added here becomes available to getVlrCampo
	 * under its own name.
	 */
	private static String LISTA_CAMPOS_PROD = "CODVOL,COMPLDESC,MARCA,NCM,NROPROCESSO,PESOBRUTO,PESOLIQ,REFERENCIA,REFFORN";
	private static String queVlrCamposProdutos = "SELECT " + LISTA_CAMPOS_PROD + " FROM TGFPRO WHERE CODPROD = ?";

	/**
	 * Unit net value, found as the total net value divided by the negotiated quantity. Example:
	 * total 100, discount 10 and no other amounts with quantity 3 gives 90 / 3 = 30.
	 */
	public static BigDecimal calculaValorLiquido(BigDecimal qtdNeg, BigDecimal nuNota, BigDecimal vlrTotal,
			BigDecimal vlrDesc, BigDecimal vlrRepRed, BigDecimal vlrSubST, BigDecimal vlrIPI) throws Exception {

		// A null or zero quantity returns zero, so no division by zero is attempted and the header
		// is not loaded.
		if (BigDecimalUtil.getValueOrZero(qtdNeg).equals(BigDecimal.ZERO)) {
			return BigDecimal.ZERO;
		}
		return calculaValorTotalLiquido(nuNota, vlrTotal, vlrDesc, vlrRepRed, vlrSubST, vlrIPI).divide(qtdNeg, mathCtx);
	}

	/**
	 * Obtains the default DWF facade and delegates; the protected overload below accepts a facade
	 * directly.
	 */
	public static BigDecimal calculaValorTotalLiquido(BigDecimal nuNota, BigDecimal vlrTotal, BigDecimal vlrDesc,
			BigDecimal vlrRepRed,BigDecimal vlrSubST, BigDecimal vlrIPI) throws Exception {

		EntityFacade facade = EntityFacadeFactory.getDWFFacade();

		return calculaValorTotalLiquido(nuNota, vlrTotal, vlrDesc, vlrRepRed, vlrSubST, vlrIPI, facade);
	}

	/**
	 * Null amounts count as zero. The header loaded by nuNota supplies TIPMOV, CODTIPOPER and
	 * DHTIPOPER. Example: total 200, discount 20, reduction 5 gives 175. On a sale with
	 * price-table type 9, the flag on, ST 10, IPI 15 and SOMARIPI 'S', the result becomes 175 + 10
	 * + 15 = 200.
	 */
	protected static BigDecimal calculaValorTotalLiquido(BigDecimal nuNota, BigDecimal vlrTotal, BigDecimal vlrDesc,
			BigDecimal vlrRepRed, BigDecimal vlrSubST, BigDecimal vlrIPI, EntityFacade facade) throws Exception {

		DynamicVO cabVO = (DynamicVO) facade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });

		BigDecimal result = BigDecimalUtil.getValueOrZero(vlrTotal).subtract(BigDecimalUtil.getValueOrZero(vlrDesc))
				.subtract(BigDecimalUtil.getValueOrZero(vlrRepRed));

		// Purchase movements, as judged by ComercialUtils.ehCompra, keep the base value. ST and
		// IPI are only considered for other movement types.
		if (!ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
			// Verifica se o tipo de tabela de preço parametrizado é o 9.
			if (MGECoreParameter.getParameterAsInt("os.tipo.tabela.preco") == 9) {
				// Verifica o parâmetro de sistema para habilitar a soma do valor do ST e do valor do IPI para
				// compor o valor líquido.
				if (MGECoreParameter.getParameterAsBoolean("mgecom.adicionar.st.ipi.valor.total.liquido")){
					// Adiciona o valor do ST ao valor total líquido.
					result = result.add(BigDecimalUtil.getValueOrZero(vlrSubST));
                    // Caso o SOMARIPI da TOP seja diferente de 'N' então o IPI é somado ao valor total líquido.
                    vlrIPI = BigDecimalUtil.getValueOrZero(vlrIPI);
                    // The operation type is read only when IPI is positive. Its key is the
                    // header's code plus its DHTIPOPER timestamp, which selects the operation type
                    // record in effect for this note.
                    if (vlrIPI.doubleValue() > 0) {
                        DynamicVO topVO = (DynamicVO) facade.findEntityByPrimaryKeyAsVO("TipoOperacao", new Object[] { cabVO.asBigDecimal("CODTIPOPER"), cabVO.asTimestamp("DHTIPOPER") });
                        // Any SOMARIPI other than "N", including null, adds the IPI.
                        if (!"N".equals(topVO.asString("SOMARIPI"))) {
                            result = result.add(vlrIPI);
                        }
                    }
				}
			}
		}

		return result;
	}

	/**
	 * These overloads default useCodVolCompra to false and codEmp and codProduto to null.
	 */
	public static Map buscaInfoProdutoPelaReferencia(String referencia, boolean buscaNoEstOuUnidAlt)
			throws Exception {
		return buscaInfoProdutoPelaReferencia(referencia, buscaNoEstOuUnidAlt, false);
	}
    public static Map buscaInfoProdutoPelaReferencia(String referencia, boolean buscaNoEstOuUnidAlt,
            boolean useCodVolCompra) throws Exception {
        return buscaInfoProdutoPelaReferencia(referencia, buscaNoEstOuUnidAlt, useCodVolCompra, null, null);
    }

    public static Map buscaInfoProdutoPelaReferencia(String referencia, boolean buscaNoEstOuUnidAlt,
            boolean useCodVolCompra, BigDecimal codEmp) throws Exception {
        return buscaInfoProdutoPelaReferencia(referencia, buscaNoEstOuUnidAlt, useCodVolCompra, codEmp, null);

    }

	/**
	 * Result keys are CODPROD and CODVOL, plus CONTROLE and CODLOCAL depending on the branch, plus
	 * the product attributes added at the end. A blank reference is turned into null and rejected
	 * with CORE_E04060.
	 */
	public static Map buscaInfoProdutoPelaReferencia(String referencia, boolean buscaNoEstOuUnidAlt,
			boolean useCodVolCompra, BigDecimal codEmp, String codProduto) throws Exception {
		referencia = StringUtils.getEmptyAsNull(referencia);
		if (referencia == null) {
			throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E04060",
					new Exception("Referência nula, produto não encontrado!")));
		}

		Map infoProduto = new HashMap();
		FinderWrapper finderEstoque;
        Collection estoquesVO;
        DynamicVO estoqueVO;
        FinderWrapper finderVolAlternativo;
        Collection volumeAlternativosVO;
        DynamicVO volumeAlternativoVO;
        FinderWrapper finderCodBarras;
        Collection codBarrasVO;
        DynamicVO codBarraVO;
        BigDecimal codProd;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// With buscaNoEstOuUnidAlt the reference is treated as a barcode and searched in stock,
		// alternative volumes and barcode records, in that order, and the first source with a hit
		// wins. Without it, only the product reference is searched.
		if (buscaNoEstOuUnidAlt) {
			// verificando se a empresa deve ser considerada (passou empresa default e nao esta configurado a
			// regra para considerar)
			if (!MGECoreParameter.getParameterAsBoolean("com.usa.empresa.nota.busca.estoque.codbarra")) {
			    // Clearing codEmp makes the stock filter below match every company.
			    codEmp = null;
            }
			// The "0=? OR this.CODEMP=?" filter turns off the company filter when codEmp is null:
			// both parameters become 0, so 0=0 holds. With codEmp 5, 0=5 is false and only CODEMP
			// 5 matches.
			finderEstoque = new FinderWrapper("Estoque", "this.CODBARRA = ? AND (0=? OR this.CODEMP=?)",
                                                  new Object[] { referencia, BigDecimalUtil.getValueOrZero(codEmp), BigDecimalUtil.getValueOrZero(codEmp) });
			estoquesVO = dwfEntityFacade.findByDynamicFinderAsVO(finderEstoque);

			if (!estoquesVO.isEmpty()) {
				// Only the first row returned is used.
				estoqueVO = (DynamicVO) estoquesVO.iterator().next();
				infoProduto.put("CODPROD", estoqueVO.asBigDecimal("CODPROD"));
				// CODLOCAL defaults to zero and is replaced by the stock location only when the
				// product's USALOCAL is "S".
				infoProduto.put("CODLOCAL", BigDecimalUtil.ZERO_VALUE);
				infoProduto.put("CONTROLE", (estoqueVO.asString("CONTROLE")));
				if ("S".equals(estoqueVO.asString("Produto.USALOCAL"))) {
					infoProduto.put("CODLOCAL", estoqueVO.asBigDecimal("CODLOCAL"));
				}
				infoProduto.put("CODVOL", estoqueVO.asString("Produto.CODVOL"));

			} else {
				finderVolAlternativo = new FinderWrapper("VolumeAlternativo", "this.CODBARRA = ?",
						new Object[] { referencia });
				volumeAlternativosVO = dwfEntityFacade.findByDynamicFinderAsVO(finderVolAlternativo);

				if (!volumeAlternativosVO.isEmpty()) {
					volumeAlternativoVO = (DynamicVO) volumeAlternativosVO.iterator().next();
					// An alternative volume supplies its own unit in CODVOL, not the product's
					// base unit.
					infoProduto.put("CODPROD", volumeAlternativoVO.asBigDecimal("CODPROD"));
					infoProduto.put("CODVOL", volumeAlternativoVO.asString("CODVOL"));
					infoProduto.put("CONTROLE", (volumeAlternativoVO.asString("CONTROLE")));
				} else {
					finderCodBarras = new FinderWrapper("CodigoBarras", "this.CODBARRA = ?",
							new Object[] { referencia });
					codBarrasVO = dwfEntityFacade.findByDynamicFinderAsVO(finderCodBarras);

					if (!codBarrasVO.isEmpty()) {
						// This branch sets no CONTROLE key, so callers get null for it.
						codBarraVO = (DynamicVO) codBarrasVO.iterator().next();
						infoProduto.put("CODPROD", codBarraVO.asBigDecimal("CODPROD"));
						infoProduto.put("CODVOL", codBarraVO.asString("CODVOL"));
					} else {
                        // buscaPorProduto throws CORE_E04063 when no product has this reference,
                        // so a miss in every source ends in that exception instead of an empty
                        // map.
                        if (codProduto != null && !codProduto.isEmpty()) {
                            buscaPorProduto(referencia, infoProduto, useCodVolCompra, codProduto);
                        }else{
                            buscaPorProduto(referencia, infoProduto, useCodVolCompra);
                        }
					}
				}
			}
		} else {
            if (codProduto != null && !codProduto.isEmpty()) {
                buscaPorProduto(referencia, infoProduto, useCodVolCompra, codProduto);
            }else{
                buscaPorProduto(referencia, infoProduto, useCodVolCompra);
            }
		}

		// Product attributes are added only when some branch stored a CODPROD.
		codProd = (BigDecimal) infoProduto.get("CODPROD");
		if (codProd != null) {
			DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProd);
			infoProduto.put("DESCRICAO", produtoVO.asString("DESCRPROD"));
			infoProduto.put("TIPLANCNOTA", produtoVO.asString("TIPLANCNOTA"));
			infoProduto.put("AGRUPMIN", produtoVO.asBigDecimal("AGRUPMIN"));
			infoProduto.put("ATIVO", produtoVO.asString("ATIVO"));
			infoProduto.put("TIPCONTEST", produtoVO.asString("TIPCONTEST"));
			infoProduto.put("TITCONTEST", produtoVO.asString("TITCONTEST"));
			infoProduto.put("LISCONTEST", produtoVO.asString("LISCONTEST"));
            infoProduto.put("BALANCA", produtoVO.asString("BALANCA"));
            infoProduto.put("IDGRADE", produtoVO.asBigDecimal("IDGRADE"));
            infoProduto.put("REGISTRARPESO", produtoVO.asString("REGISTRARPESO"));
		}

		return infoProduto;
	}
	
	/**
	 * Delegates with no product code filter.
	 */
	public static Map buscaInfoProdutoPelaRefFornecedor(String referencia) throws Exception {
	    return buscaInfoProdutoPelaRefFornecedor(referencia, null);	    
	}

	/**
	 * Only null is rejected here; an empty string is searched as is. With codProd, the finder also
	 * requires that product code. Returns CODPROD and DESCRICAO of the first match, or throws
	 * CORE_E04062 when nothing matches.
	 */
	public static Map buscaInfoProdutoPelaRefFornecedor(String referencia, String codProd) throws Exception {
		if (referencia == null) {
			throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E04061",
					new Exception("Refer\u00c3\u00aancia nula, produto n\u00c3\u00a3o encontrado!")));
		}

		Map infoProduto = new HashMap();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderProduto = null;
		if (codProd == null) {
		    finderProduto = new FinderWrapper("Produto", "this.REFFORN = ?", new Object[] { referencia });
        }else{
            finderProduto = new FinderWrapper("Produto", "this.REFFORN = ? and this.CODPROD = ?", new Object[] { referencia, codProd });
        }
		Collection produtosVO = dwfEntityFacade.findByDynamicFinderAsVO(finderProduto);

		if (!produtosVO.isEmpty()) {
			DynamicVO produtoVO = (DynamicVO) produtosVO.iterator().next();
			infoProduto.put("CODPROD", produtoVO.asBigDecimal("CODPROD"));
			infoProduto.put("DESCRICAO", produtoVO.asString("DESCRPROD"));

			return infoProduto;
		} else {
			throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E04062",
					new Exception("Produto não encontrado com a referência do fornecedor: " + referencia)));
		}
	}

	/**
	 * Loads the product by primary key and copies six fields into a new map under the keys callers
	 * read back.
	 */
	public static Map buscaReferenciaDoProduto(BigDecimal codProd) throws Exception {
		Map infoProduto = new HashMap();
		DynamicVO produtoVO = buscaProduto(codProd);
		infoProduto.put("REFERENCIA", produtoVO.asString("REFERENCIA"));
		infoProduto.put("REFFORN", produtoVO.asString("REFFORN"));
		infoProduto.put("DESCRICAO", produtoVO.asString("DESCRPROD"));
		infoProduto.put("ATIVO", produtoVO.asString("ATIVO"));
		infoProduto.put("CODPROD", produtoVO.asBigDecimal("CODPROD"));
		infoProduto.put("CODVOL", produtoVO.asString("CODVOL"));

		return infoProduto;
	}

	private static DynamicVO buscaProduto(BigDecimal codProd) throws Exception {
		return (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto",
				new Object[] { codProd });
	}

	/**
	 * Overloads that default useCodVolCompra to false and the product code filter to null.
	 */
	private static void buscaPorProduto(String referencia, Map infoProduto) throws Exception {
		buscaPorProduto(referencia, infoProduto, false);
	}
	private static void buscaPorProduto(String referencia, Map infoProduto, boolean useCodVolCompra)
			throws Exception {
	    buscaPorProduto(referencia, infoProduto, useCodVolCompra, null);
	}
	/**
	 * Fills infoProduto in place from the first product whose REFERENCIA matches, optionally
	 * narrowed to codProd, or throws CORE_E04063 when none matches.
	 */
	private static void buscaPorProduto(String referencia, Map infoProduto, boolean useCodVolCompra, String codProd)
			throws Exception {
		DynamicVO produtoVO;
		FinderWrapper finderProduto = null;
        if (codProd != null) {
            finderProduto = new FinderWrapper("Produto", "this.REFERENCIA = ? and this.CODPROD = ?", new Object[] { referencia, codProd });
        }else{
            finderProduto = new FinderWrapper("Produto", "this.REFERENCIA = ?", new Object[] { referencia });
        }
		Collection produtosVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderProduto);

		if (!produtosVO.isEmpty()) {
			produtoVO = (DynamicVO) produtosVO.iterator().next();
			infoProduto.put("CODPROD", produtoVO.asBigDecimal("CODPROD"));
			// The purchase unit is used only when requested and when CODVOLCOMPRA is set and not
			// "0". Example: useCodVolCompra true with CODVOLCOMPRA "CX" stores "CX"; with "0" or
			// null it falls back to CODVOL.
			infoProduto.put("CODVOL", produtoVO.asString(useCodVolCompra && produtoVO.getProperty("CODVOLCOMPRA") != null
					&& !"0".equals(produtoVO.getProperty("CODVOLCOMPRA")) ? "CODVOLCOMPRA" : "CODVOL"));
		} else {
			throw ((Exception) SKError.registry(TSLevel.ERROR, "CORE_E04063",
					new Exception("Produto não encontrado com a referência: " + referencia)));
		}
	}

	/**
	 * Each getter below reads the cached TGFPRO row for the map's col_CODPROD through getVlrCampo.
	 */
	public static String getCodVol(Map campos) throws Exception {
		return (String) getVlrCampo("CODVOL", campos);
	}

	public static String getComplDesc(Map campos) throws Exception {
		return (String) getVlrCampo("COMPLDESC", campos);
	}

	public static String getMarca(Map campos) throws Exception {
		return (String) getVlrCampo("MARCA", campos);
	}

	public static String getNcm(Map campos) throws Exception {
		return (String) getVlrCampo("NCM", campos);
	}

	public static String getNroProcesso(Map campos) throws Exception {
		return (String) getVlrCampo("NROPROCESSO", campos);
	}

	/**
	 * The product's gross weight is multiplied by the row quantity col_QTDNEG, and a null on
	 * either side counts as zero. Example: quantity 3 and weight 1.5 give 4.5.
	 */
	public static BigDecimal getPesoBruto(Map campos) throws Exception {
		BigDecimal qtdNeg = (BigDecimal) campos.get("col_QTDNEG");
		BigDecimal pesoBruto = (BigDecimal) getVlrCampo("PESOBRUTO", campos);
		return BigDecimalUtil.getValueOrZero(qtdNeg).multiply(BigDecimalUtil.getValueOrZero(pesoBruto));
	}

	public static BigDecimal getPesoLiq(Map campos) throws Exception {
		BigDecimal qtdNeg = (BigDecimal) campos.get("col_QTDNEG");
		BigDecimal pesoLiquido = (BigDecimal) getVlrCampo("PESOLIQ", campos);
		return BigDecimalUtil.getValueOrZero(qtdNeg).multiply(BigDecimalUtil.getValueOrZero(pesoLiquido));
	}

	public static String getReferencia(Map campos) throws Exception {
		return (String) getVlrCampo("REFERENCIA", campos);
	}

	public static String getRefForn(Map campos) throws Exception {
		return (String) getVlrCampo("REFFORN", campos);
	}

	/**
	 * Expects campos to hold a "rowCache" map and col_CODPROD. On the first call for a row it runs
	 * the product query once and stores every listed column under "dadosProduto". Later calls for
	 * the same row are answered from that map without a query. If no product row exists the map
	 * stays empty, so the string getters return null and the weights come out as zero.
	 */
	private static Object getVlrCampo(String campo, final Map campos) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			// verifica se tem cache para pegar os dados de uma vez
			Map cache = (Map) campos.get("rowCache");
			Map dadosProduto = (Map) cache.get("dadosProduto");
			if (dadosProduto == null) {
				dadosProduto = new HashMap();
				// A final reference is needed so the anonymous Worker can write into the same map.
				final Map finaldadosProduto = dadosProduto;
				// The map is registered in the cache before the query runs and filled by the
				// Worker afterwards.
				cache.put("dadosProduto", finaldadosProduto);

				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				jdbc.openSession();

				// The prepared statement is reused under this cache key; the Worker receives it as
				// its work context.
				jdbc.doWithCachedStatement("CamposCalculadosMovimentoBancario.queVlrCamposProdutos",
						queVlrCamposProdutos, new Worker() {
							public void doWork(Object workContext) throws Exception {
								PreparedStatement pstm = (PreparedStatement) workContext;
								pstm.setBigDecimal(1, (BigDecimal) campos.get("col_CODPROD"));
								ResultSet rset = pstm.executeQuery();
								while (rset.next()) {
									String[] camposBuscar = LISTA_CAMPOS_PROD.split(",");
									for (String campoBuscar : camposBuscar) {
										finaldadosProduto.put(campoBuscar, rset.getObject(campoBuscar));
									}
								}
								rset.close();
							}
						});
			}

			return dadosProduto.get(campo);
		} finally {
			// Runs on every path, including cache hits where no session was opened and jdbc is
			// still null.
			JdbcWrapper.closeSession(jdbc);
		}

	}
}
