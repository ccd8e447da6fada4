/*
 * Applies a header-level Notex discount to the items of an order or invoice and enforces the rules
 * around it. Header fields AD_TIPONOTEX (its "1-" or "2-" prefix selects the type), AD_DESCNOTEX
 * (a percentage) and AD_TIPNEGNOTEX drive the logic. Item prices are always rebuilt from the saved
 * originals AD_PRECOBASORIG and AD_VLRUNITORIG, so applying the discount again does not compound
 * it. A header change goes through aplicaDescNotexPrecoBase, which sets a session flag that makes
 * the item-level validarAplicaDescPrecoBaseNotex skip its own reapplication. Three SQL updates
 * adjust item quantities for a whole note.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collection;

public class NotexUtils {

	private static final BigDecimal SEPARACAO_VALIDADA = new BigDecimal(5);
	private static final BigDecimal CONCLUIDA = new BigDecimal(6);
	public static BigDecimal oldTipNeg = BigDecimal.ZERO;

	/**
	 * Values 1 and 2 match the "1-" and "2-" prefixes that getTipoNotex recognizes; anything else
	 * maps to NOTEX_NORMAL.
	 */
	public static enum TipoNotex {
		NOTEX_NORMAL(0), NOTEX_INTEIRO(1), NOTEX_ESPECIAL(2);

		private final int valor;

		TipoNotex(final int valorOpcao) {
			this.valor = valorOpcao;
		}

		public int getValor() {
			return this.valor;
		}
	}

	/**
	 * Checks only that the three custom fields exist on the VO, not their values, so null-valued
	 * fields still pass.
	 */
	public static boolean podeCriarNotex(DynamicVO cabVO) {
		return cabVO.containsProperty("AD_TIPONOTEX") && cabVO.containsProperty("AD_DESCNOTEX")
				&& cabVO.containsProperty("AD_TIPNEGNOTEX");
	}

	public static boolean temNotex(DynamicVO cabVO) throws Exception {
		// TIPMOV passes when it is a substring of "P-V", which covers "P" and "V"; the company
		// parameter is checked first.
		return MGECoreParameter.getParameterAsBoolean("mge.empresa.junco") && "P-V".indexOf(cabVO.asString("TIPMOV")) != -1 && podeCriarNotex(cabVO);
	}

	/**
	 * Null, empty or unknown prefixes give NOTEX_NORMAL, e.g. "2-ABC" gives NOTEX_ESPECIAL and
	 * "3-X" gives NOTEX_NORMAL.
	 */
	public static TipoNotex getTipoNotex(String notex) throws Exception {
		TipoNotex tipNotex = TipoNotex.NOTEX_NORMAL;

		if (StringUtils.getEmptyAsNull(notex) != null) {
			if (notex.startsWith("1-")) {
				tipNotex = TipoNotex.NOTEX_INTEIRO;
			} else if (notex.startsWith("2-")) {
				tipNotex = TipoNotex.NOTEX_ESPECIAL;
			}
		}

		return tipNotex;
	}

	public static boolean prodUsaNotex(DynamicVO itemVO) throws Exception {
		boolean usaNotex = false;
		// Loads the product through the facade on every call; only AD_USANOTEX equal to "S",
		// ignoring case, counts.
		DynamicVO prodVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Produto", new Object[] { itemVO.asBigDecimal("CODPROD") });

		if ("S".equalsIgnoreCase(prodVO.asString("AD_USANOTEX"))) {
			usaNotex = true;
		}

		return usaNotex;
	}

	public static void aplicarDescNotexPrecoBase(DynamicVO cabVO, DynamicVO itemVO, Boolean forcaRecalculo, boolean isInsertion) throws Exception {
		// Leaves the item untouched when the header has no Notex, the item is null or QTDNEG is
		// zero.
		if (temNotex(cabVO) && itemVO != null && BigDecimal.ZERO.compareTo(itemVO.asBigDecimal("QTDNEG")) != 0) {
			// Guarda o preco base e o valor unitario originais do item, antes de aplicar o desconto.
			if ((isInsertion || forcaRecalculo) && ((BigDecimalUtil.isEmpty(itemVO.asBigDecimal("AD_PRECOBASORIG")) && BigDecimalUtil.isEmpty(itemVO.asBigDecimal("AD_VLRUNITORIG"))) || forcaRecalculo)) {
				// On insertion the originals are captured only while both are still empty, so
				// existing originals survive; forcaRecalculo always overwrites them with the
				// current PRECOBASE and VLRUNIT.
				itemVO.setProperty("AD_PRECOBASORIG", itemVO.asBigDecimal("PRECOBASE"));
				itemVO.setProperty("AD_VLRUNITORIG", itemVO.asBigDecimal("VLRUNIT"));
			}
			// Without both originals no price is changed, since every branch below derives prices
			// from them.
			if (!BigDecimalUtil.isEmpty(itemVO.asBigDecimal("AD_PRECOBASORIG")) && !BigDecimalUtil.isEmpty(itemVO.asBigDecimal("AD_VLRUNITORIG"))) {
				TipoNotex tipNotex = NotexUtils.getTipoNotex(cabVO.asString("AD_TIPONOTEX"));
				boolean prodUsaNotex = NotexUtils.prodUsaNotex(itemVO);
				int decimaisVlrProduto = itemVO.asInt("Produto.DECVLR");
				// A product with zero value decimals is treated as having 2.
				if (decimaisVlrProduto == 0) {
					decimaisVlrProduto = 2;
				}
				BigDecimal descNotex = BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_DESCNOTEX")) ? BigDecimal.ZERO : cabVO.asBigDecimal("AD_DESCNOTEX");
				// Example: AD_DESCNOTEX 10 and AD_PRECOBASORIG 25.37 with 2 decimals give 0.10 ×
				// 25.37 = 2.537, rounded to 2.54, so PRECOBASE becomes 22.83.
				BigDecimal descPrecoBase = BigDecimalUtil.getRounded(((descNotex.divide(BigDecimalUtil.CEM_VALUE)).multiply(itemVO.asBigDecimal("AD_PRECOBASORIG"))), decimaisVlrProduto);
				BigDecimal descVlrUnit = BigDecimalUtil.getRounded(((descNotex.divide(BigDecimalUtil.CEM_VALUE)).multiply(itemVO.asBigDecimal("AD_VLRUNITORIG"))), decimaisVlrProduto);
				// NORMAL, or ESPECIAL on a product without Notex, restores the originals; ESPECIAL
				// or INTEIRO on a Notex product subtracts the discount; INTEIRO on a non-Notex
				// product leaves the current prices as they are.
				if (tipNotex == TipoNotex.NOTEX_NORMAL || (!prodUsaNotex && tipNotex != TipoNotex.NOTEX_INTEIRO)) {
					itemVO.setProperty("PRECOBASE", itemVO.asBigDecimal("AD_PRECOBASORIG"));
					itemVO.setProperty("VLRUNIT", itemVO.asBigDecimal("AD_VLRUNITORIG"));
				} else if (tipNotex == TipoNotex.NOTEX_INTEIRO) {
					if (prodUsaNotex) {
						itemVO.setProperty("PRECOBASE", itemVO.asBigDecimal("AD_PRECOBASORIG").subtract(descPrecoBase));
						itemVO.setProperty("VLRUNIT", itemVO.asBigDecimal("AD_VLRUNITORIG").subtract(descVlrUnit));
					}
				} else if (tipNotex == TipoNotex.NOTEX_ESPECIAL) {
					itemVO.setProperty("PRECOBASE", itemVO.asBigDecimal("AD_PRECOBASORIG").subtract(descPrecoBase));
					itemVO.setProperty("VLRUNIT", itemVO.asBigDecimal("AD_VLRUNITORIG").subtract(descVlrUnit));
				}
			}
		} else {
			return;
		}
	}

	/**
	 * Marca todos os itens do pedido/nota como pendentes e deixa como quantidade
	 * conferida o saldo a entregar, descontada a quantidade Notex.
	 * 
	 * @param nuNota
	 * @throws Exception
	 */
	public static void cortaDeixandoSoNotex(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);
			sql.appendSql(" UPDATE TGFITE ");
			sql.appendSql("    SET PENDENTE = 'S', ");
			// Example: QTDNEG 10, QTDENTREGUE 2 and AD_QTDNEGNOTEX 3 give 5; a null, zero or
			// negative Notex quantity fails the CASE test and gives 8.
			sql.appendSql("        QTDCONFERIDA = CASE WHEN AD_QTDNEGNOTEX > 0 THEN QTDNEG-QTDENTREGUE-nullValue(AD_QTDNEGNOTEX,0) ELSE QTDNEG-QTDENTREGUE END ");
			sql.appendSql("  WHERE NUNOTA =:NUNOTA");
			sql.setNamedParameter("NUNOTA", nuNota);
			sql.executeUpdate();
		} catch (Exception e) {
			// Only the message is kept; the original exception type and cause are not passed on.
			throw new Exception(e.getMessage());
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	public static void cortaTirandoNotex(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);
			// Adds the Notex quantity back on every item of the note; each call adds it again, so
			// QTDCONFERIDA 5 with Notex 3 becomes 8, then 11.
			sql.appendSql(" UPDATE TGFITE SET QTDCONFERIDA = QTDCONFERIDA + nullValue(AD_QTDNEGNOTEX,0)");
			sql.appendSql("  WHERE NUNOTA =:NUNOTA");
			sql.setNamedParameter("NUNOTA", nuNota);
			sql.executeUpdate();
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	public static void atualizaQtdNegNotex(BigDecimal nuNota) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);
			// Stores, per item, the value computed by the database function GET_QTDNOTEX for its
			// note and sequence; both cut methods read this column, so they see whatever was last
			// stored here.
			sql.appendSql(" UPDATE TGFITE SET AD_QTDNEGNOTEX = GET_QTDNOTEX(TGFITE.NUNOTA, TGFITE.SEQUENCIA)");
			sql.appendSql("  WHERE NUNOTA =:NUNOTA");
			sql.setNamedParameter("NUNOTA", nuNota);
			sql.executeUpdate();
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	public static boolean vendedorUsaNotex(DynamicVO cabVO) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queryVendedor = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			queryVendedor = new NativeSql(jdbc);
			// Any matching row means true; no row for the header's CODVEND, or a flag other than
			// 'S', returns false.
			queryVendedor.appendSql("SELECT 1 FROM TGFVEN WHERE CODVEND = :CODVEND AND AD_USANOTEX = 'S'");
			queryVendedor.setNamedParameter("CODVEND", cabVO.asBigDecimal("CODVEND"));
			ResultSet rs = queryVendedor.executeQuery();
			if (rs.next()) {
				return true;
			}
			rs.close();
		} catch (Exception e) {
			// Errors whose message mentions NOTEX, such as a missing custom column, are rewrapped
			// with a configuration hint; others keep only their message.
			if (e.getMessage() != null && e.getMessage().toUpperCase().contains("NOTEX")) {
				throw new Exception("Implementação Notex não foi Configurada corretamente.\nErro ao buscar valor do campo 'AD_USANOTEX' na 'TGFVEN'\n" + e.getMessage());
			} else {
				throw new Exception(e.getMessage());
			}
		} finally {
			NativeSql.releaseResources(queryVendedor);
		}
		return false;
	}

	public static BigDecimal getTipNegDefaultNotex(DynamicVO cabVO) throws Exception {
		try {
			// TipoNegociacao is keyed by both CODTIPVENDA and DHTIPVENDA from the header.
			DynamicVO tpvVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoNegociacao", new Object[] { cabVO.asBigDecimal("CODTIPVENDA"), cabVO.asTimestamp("DHTIPVENDA") });

			// A zero result later makes validarNotex reject any non-normal Notex type.
			return "S".equals(tpvVO.asString("AD_USANOTEX")) ? tpvVO.asBigDecimalOrZero("AD_TIPVENNOTEX") : BigDecimal.ZERO;
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().toUpperCase().contains("NOTEX")) {
				throw new Exception("Implementação Notex não foi Configurada corretamente.\nErro ao buscar valor do campo 'AD_TIPVENNOTEX' na 'TGFTPV'\n" + e.getMessage());
			} else {
				throw new Exception(e.getMessage());
			}
		}
	}

	public static BigDecimal getPercDescMaxNotex(DynamicVO cabVO, DynamicVO itemVO) throws Exception {
		JdbcWrapper jdbc = null;
		BigDecimal nuTabPrecoBase = null;
		BigDecimal descMaxNotex = BigDecimal.ZERO;
		NativeSql sqlMaxPercDesc = null;
		NativeSql sqlNuTabPrecoBase = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sqlMaxPercDesc = new NativeSql(jdbc);
			// Reads the item's price table; with no row the method returns zero.
			sqlMaxPercDesc.loadSql(NotexUtils.class, "queDescMaxNotex.sql");
			sqlMaxPercDesc.setNamedParameter("NUTAB", itemVO.asBigDecimal("NUTAB"));
			ResultSet rs = sqlMaxPercDesc.executeQuery();

			if (rs.next()) {
				if (!BigDecimalUtil.isEmpty(rs.getBigDecimal("CODTABFLEX"))) {
					// A CODTABFLEX equal to the table's own CODTAB is treated like no flex table,
					// so the row's own maximum applies.
					if (rs.getBigDecimal("CODTABFLEX").compareTo(rs.getBigDecimal("CODTAB")) == 0) {
						descMaxNotex = rs.getBigDecimal("AD_DESCMAXNOTEX");
					} else {
						// The flex table is resolved to its unique number as of the header's
						// DTNEG; when none exists, the item's own table maximum is used.
						nuTabPrecoBase = ComercialUtils.getNumeroUnicoTabela(cabVO.asTimestamp("DTNEG"), rs.getBigDecimal("CODTABFLEX"));

						if (BigDecimalUtil.isEmpty(nuTabPrecoBase)) {
							descMaxNotex = rs.getBigDecimal("AD_DESCMAXNOTEX");
						} else {
							sqlNuTabPrecoBase = new NativeSql(jdbc);
							sqlNuTabPrecoBase.loadSql(NotexUtils.class, "queDescMaxNotex.sql");
							sqlNuTabPrecoBase.setNamedParameter("NUTAB", nuTabPrecoBase);
							ResultSet rsNuTabPrecoBase = sqlNuTabPrecoBase.executeQuery();

							if (rsNuTabPrecoBase.next()) {
								// Only one level of flex reference is followed; a second table
								// that points further raises an error, and no row leaves the
								// result at zero.
								if (!BigDecimalUtil.isEmpty(rsNuTabPrecoBase.getBigDecimal("CODTABFLEX")) && rsNuTabPrecoBase.getBigDecimal("CODTABFLEX").compareTo(rsNuTabPrecoBase.getBigDecimal("CODTAB")) != 0) {
									throw new Exception("Implementação Notex não foi preparada para CODTABFLEX ser recursivo.");
								} else {
									descMaxNotex = rsNuTabPrecoBase.getBigDecimal("AD_DESCMAXNOTEX");
								}
							}
						}
					}

				} else {
					descMaxNotex = rs.getBigDecimal("AD_DESCMAXNOTEX");
				}
			}
		} catch (Exception e) {
			throw new Exception(e.getMessage());
		} finally {
			NativeSql.releaseResources(sqlMaxPercDesc);
			NativeSql.releaseResources(sqlNuTabPrecoBase);
		}
		// May return null when AD_DESCMAXNOTEX is null in the row; validarNotex turns an empty
		// value into zero.
		return descMaxNotex;
	}

	public static boolean changeNotex(DynamicVO cabVO, DynamicVO cabOldVO) throws Exception {
		// Missing type on either side counts as no change, so filling the type in for the first
		// time is not detected here.
		if (cabOldVO == null || cabVO == null || cabOldVO.asString("AD_TIPONOTEX") == null || cabVO.asString("AD_TIPONOTEX") == null) {
			return false;
		}

		// Compares parsed types, so "1-A" to "1-B" is not a change; discounts use compareTo, so 10
		// and 10.00 are equal.
		return getTipoNotex(cabOldVO.asString("AD_TIPONOTEX")) != getTipoNotex(cabVO.asString("AD_TIPONOTEX"))
				|| (cabOldVO.asBigDecimalOrZero("AD_DESCNOTEX").compareTo(cabVO.asBigDecimalOrZero("AD_DESCNOTEX")) != 0);
	}

	public static void validarNotex(DynamicVO cabVO, DynamicVO oldCabVO, DynamicVO itemVO, boolean isInsertion) throws Exception {
		// Checks run in order and the first failure throws.
		if (!vendedorUsaNotex(cabVO) && StringUtils.getEmptyAsNull(cabVO.asString("AD_TIPONOTEX")) != null) {
			throw new Exception("Vendedor não pode Informar o " + DataDictionaryUtils.getFieldMetadata("CabecalhoNota", "AD_TIPONOTEX").getDescription());
		}

		if (!ComercialUtils.isFreteFOB(cabVO.asString("CIF_FOB")) && NotexUtils.getTipoNotex(cabVO.asString("AD_TIPONOTEX")) == TipoNotex.NOTEX_INTEIRO) {
			throw new Exception(DataDictionaryUtils.getFieldMetadata("CabecalhoNota", "AD_TIPONOTEX").getDescription() + " = " + cabVO.asString("AD_TIPONOTEX") + ". \nSó pode ser usado quando frete for FOB.");
		}

		// A non-zero discount needs a "1-" or "2-" type.
		if (!BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_DESCNOTEX")) && BigDecimal.ZERO.compareTo(cabVO.asBigDecimal("AD_DESCNOTEX")) != 0 && NotexUtils.getTipoNotex(cabVO.asString("AD_TIPONOTEX")) == TipoNotex.NOTEX_NORMAL) {
			throw new Exception(DataDictionaryUtils.getFieldMetadata("CabecalhoNota", "AD_DESCNOTEX").getDescription() + ". Só pode ser informado quando campo " + DataDictionaryUtils.getFieldMetadata("CabecalhoNota", "AD_TIPONOTEX").getDescription() + ". Iniciar com '1-' ou '2-'.");
		}

		BigDecimal percDescTab = BigDecimal.ZERO;
		// With CODPARC zero or no item, percDescTab stays zero, so any positive discount on an
		// item with a zero partner fails below.
		if (BigDecimal.ZERO.compareTo(cabVO.asBigDecimal("CODPARC")) != 0 && itemVO != null) {
			percDescTab = NotexUtils.getPercDescMaxNotex(cabVO, itemVO);
			percDescTab = BigDecimalUtil.isEmpty(percDescTab) ? BigDecimal.ZERO : percDescTab;
		}

		if (itemVO != null && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_DESCNOTEX")) && cabVO.asBigDecimal("AD_DESCNOTEX").compareTo(percDescTab) > 0) {
			throw new Exception("Desconto Notex maior que o definido na tabela de preço ( " + String.valueOf(percDescTab) + "% ).");
		}

		// The default negotiation type is recomputed on insertion or when CODTIPVENDA changes,
		// overwriting whatever AD_TIPNEGNOTEX held.
		if (isInsertion || (oldCabVO != null && oldCabVO.asBigDecimal("CODTIPVENDA").compareTo(cabVO.asBigDecimal("CODTIPVENDA")) != 0)) {
			cabVO.setProperty("AD_TIPNEGNOTEX", NotexUtils.getTipNegDefaultNotex(cabVO));
		}

		// Any non-normal type needs a non-zero AD_TIPNEGNOTEX, which may come from the default
		// just set.
		if (NotexUtils.getTipoNotex(cabVO.asString("AD_TIPONOTEX")) != TipoNotex.NOTEX_NORMAL
				&& (BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_TIPNEGNOTEX")) || BigDecimal.ZERO.compareTo(cabVO.asBigDecimal("AD_TIPNEGNOTEX")) == 0)) {
			throw new Exception("Tipo de negociação Notex é obrigatório.");
		}
	}

	public static void camposReadOnly(DynamicVO itemVO, ComercialUtils.PrecoUnitarioInfo pui) {
		// All five item fields must exist; when any is absent the flags are left as they were, and
		// none is ever set back to false.
		boolean temCamposNotex = itemVO.containsProperty("AD_PRECOBASORIG") && itemVO.containsProperty("AD_QTDNEGNOTEX") && itemVO.containsProperty("AD_DESCNOTEX") && itemVO.containsProperty("AD_DESCBASNOTEX") && itemVO.containsProperty("AD_VLRUNITORIG");

		if (temCamposNotex) {
			pui.setAd_precoBasOrigReadOnly(true);
			pui.setAd_qtdNegNotexReadOnly(true);
			pui.setAd_descNotexReadOnly(true);
			pui.setAd_descBasNotexReadOnly(true);
			pui.setAd_vlrUnitOrigReadOnly(true);
		}
	}

	public static void aplicaDescNotexPrecoBase(DynamicVO notaVO, DynamicVO notaOldVO) throws Exception, PersistenceException {
		// Loads every item of the note before deciding, because both the change test and the item
		// list decide the branch.
		Collection<PersistentLocalEntity> itensNotaEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { notaVO.asBigDecimal("NUNOTA") }));

		if (changeNotex(notaVO, notaOldVO) && !itensNotaEntity.isEmpty()) {
			// Read by validarAplicaDescPrecoBaseNotex so item saves triggered by this loop do not
			// apply the discount a second time.
			JapeSession.putProperty("houve.alteracao.cabecalho.nota", true);
			for (PersistentLocalEntity itemNotaEntity : itensNotaEntity) {
				DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();

				validarNotex(notaVO, notaOldVO, itemNotaVO, false);
				// No capture flags are set, so prices are rebuilt only for items that already
				// carry originals.
				aplicarDescNotexPrecoBase(notaVO, itemNotaVO, false, false);

				// VLRTOT is recomputed because VLRUNIT may have changed; example 3 × 12.345 =
				// 37.035 gives 37.04.
				itemNotaVO.setProperty("VLRTOT", getVlrTotalItem(itemNotaVO.asBigDecimalOrZero("QTDNEG"), itemNotaVO.asBigDecimalOrZero("VLRUNIT"), false, false));
				itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
			}
		} else {
			validarNotex(notaVO, notaOldVO, null, false);
		}
	}

	private static BigDecimal getVlrTotalItem(BigDecimal qtd, BigDecimal vlrUnit, boolean ehCupomFiscal, boolean paramTruncaVlrTotal) {
		// The 64-digit context keeps the product exact for normal prices before the 2-place step.
		BigDecimal result = qtd.multiply(vlrUnit, new MathContext(64, RoundingMode.HALF_UP));

		return aplicarCasasDecimaisVlrTotal(result, ehCupomFiscal, paramTruncaVlrTotal);
	}

	private static BigDecimal aplicarCasasDecimaisVlrTotal(BigDecimal valor, boolean ehCupomFiscal, boolean paramTruncaVlrTotal) {

		// Truncation happens only for a fiscal coupon with the truncation parameter on; the only
		// call here passes false for both, so it rounds.
		if (ehCupomFiscal && paramTruncaVlrTotal) {
			valor = BigDecimalUtil.truncate(valor, 2);
		} else {
			valor = BigDecimalUtil.getRounded(valor, 2);
		}
		return valor;
	}

	public static void validarAplicaDescPrecoBaseNotex(DynamicVO itemVO, DynamicVO oldItemVO, DynamicVO cabVO, boolean isEdition) throws Exception {
		if (temNotex(cabVO)) {
			// The cut check needs oldItemVO, which is available only on edit.
			if (isEdition) {
				validaQtdConferidaNotex(cabVO, itemVO, oldItemVO);
			}
			validarNotex(cabVO, null, itemVO, false);
			// Skipped while a header change in the same session is reapplying the discount to all
			// items.
			if (!JapeSession.getPropertyAsBoolean("houve.alteracao.cabecalho.nota", Boolean.FALSE)) {
				// isEdition is passed as the isInsertion argument, so on edit the originals are
				// captured when still empty.
				aplicarDescNotexPrecoBase(cabVO, itemVO, false, isEdition);
			}
		}
	}

	public static void validaQtdConferidaNotex(DynamicVO cabVO, DynamicVO itemVO, DynamicVO oldItemVO) throws Exception {
		// Example: a pending item with AD_QTDNEGNOTEX 3 whose QTDCONFERIDA moves from 5 to 6 under
		// a "1-" type is rejected; with NORMAL type or zero Notex quantity the change passes.
		if (getTipoNotex(cabVO.asString("AD_TIPONOTEX")) != TipoNotex.NOTEX_NORMAL && itemVO.asBigDecimal("QTDCONFERIDA").compareTo(oldItemVO.asBigDecimal("QTDCONFERIDA")) != 0 && "S".equals(itemVO.asString("PENDENTE"))
				&& itemVO.containsProperty("AD_QTDNEGNOTEX") && BigDecimal.ZERO.compareTo(itemVO.asBigDecimal("AD_QTDNEGNOTEX")) < 0) {
			throw new Exception("Pedido/Nota já tem desconto \"Notex\" aplicado. Desfaça o \"Notex\" antes de alterar o corte.");
		}
	}

}
