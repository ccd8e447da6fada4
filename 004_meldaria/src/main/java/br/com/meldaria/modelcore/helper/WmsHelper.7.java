package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.RecebimentoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgw.SeparacaoVO;
import br.com.meldaria.modelcore.helper.wms.IWmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class WmsHelper implements IWmsHelper {

	/**
	 * Exactly one of sepVO and recVO must be given. Passing both raises CORE_E05077. It returns
	 * true only when every expected product's counted quantity matches.
	 */
	public static boolean validaConferencia(SeparacaoVO sepVO, RecebimentoVO recVO) throws Exception {
		// NOTE: Não deveria validar separação e recebimento ao mesmo tempo, uma vez que
		// o método é utilizado para confirmar conferência com base na separação ou
		// recebimento.
		if (sepVO != null && recVO != null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05077",
					new Exception("Erro interno: deve-se validar uma separação ou um recebimento por vez."));
		}

		// A flow-rack separation is accepted without checking any items.
		if (sepVO != null && "S".equals(sepVO.getFLOWRACK()))
			return true;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		StringBuffer coiWhere = new StringBuffer();
		coiWhere.append("this.NUCONFERENCIA = ? ");
		coiWhere.append("AND this.RECONTAGEM = 'N' ");
		coiWhere.append("AND this.IGNORAR = 'N' ");
		coiWhere.append("AND this.QTDECONF <> 0 ");
		coiWhere.append("AND this.CODBARRA <> 'FLOWRACK' ");

		Collection<Object> params = new ArrayList<>();
		params.add(sepVO != null ? sepVO.getNUCONFERENCIA() : recVO.getNUCONFERENCIA());

		// Conferência parcial: restringe aos produtos conferidos.
		boolean ehConferenciaParcial = (recVO != null && recVO.asBoolean("USACONFPARCIAL"));
		if (ehConferenciaParcial) {
			// This adds a second placeholder, so its parameter must be added after the first one.
			coiWhere.append("AND this.CODPROD IN (SELECT DISTINCT COI.CODPROD FROM TGWCOI COI WHERE COI.NUCONFERENCIA = ?) ");
			params.add(recVO.getNUCONFERENCIA());
		}

		Collection<DynamicVO> itensConferencia = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ItemConferencia", coiWhere.toString(), params.toArray()));

		// With no counted item, the conference is never valid.
		if (itensConferencia.isEmpty()) {
			return false;
		}

		boolean utilizaExplosaoLote = ((Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgewms.utiliza.explosao.lote",
				Boolean.valueOf(false))).booleanValue();

		CacheCenter cacheCodBarras = CacheCenter.getInstance();

		if (recVO != null) {
			JdbcWrapper jdbc = null;
			ResultSet rset = null;

			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				/* Obtém aqui os produtos do(s) pedido(s) para validar a conferência se deve
				 * ser gerado aviso do WMS */
				NativeSql queQtdRec = new NativeSql(jdbc);
				queQtdRec.setReuseStatements(true);
				queQtdRec.loadSql(WmsHelper.class, "queProdVendConfRec.sql");
				// Removing the marker enables the partial-conference filter in the SQL.
				// NUCONFERENCIA is bound only then.
				if (ehConferenciaParcial) {
					queQtdRec.removeSQLComment("$CONFPARCIAL$");
					queQtdRec.setNamedParameter("NUCONFERENCIA", recVO.getNUCONFERENCIA());
				}
				queQtdRec.setNamedParameter("NURECEBIMENTO", recVO.getNURECEBIMENTO());
				Timestamp dtHoje = new Timestamp(TimeUtils.getToday());

				rset = queQtdRec.executeQuery();
				boolean usaControlePesoVariavel = MGECoreParameter.getParameterAsBoolean("wms.habilita.controle.prod.peso.variavel");

				while (rset.next()) {
					BigDecimal qtdeConf = null;
					boolean usaExplosaoLote = (utilizaExplosaoLote && "S".equals(rset.getString("TIPCONTESTWMS"))
							&& "L".equals(rset.getString("TIPCONTEST")));
					boolean utilizaControle = ("S".equals(rset.getString("TIPCONTESTWMS"))
							&& ("L".equals(rset.getString("TIPCONTEST")) || "S".equals(rset.getString("TIPCONTEST"))));
					boolean aceitarDiferenca = false;

					Iterator<?> ite2 = itensConferencia.iterator();
					while (ite2.hasNext()) {
						DynamicVO coiVO = (DynamicVO) ite2.next();

						// An item counts for this row when lot explosion applies and the row has
						// no control, when control is not used, or when both trimmed controls are
						// equal.
						if (((usaExplosaoLote && StringUtils.isEmpty(rset.getString("CONTROLE"))) || !utilizaControle
								|| ComercialUtils.trimControleEstoque(coiVO.asString("CONTROLE")).equals(ComercialUtils.trimControleEstoque(rset.getString("CONTROLE")))))
						{
							CodProdCodVolPair codProdCodVolPair = cacheCodBarras.buscaPorCodBarras(coiVO.asString("CODBARRA"));

							// A barcode with no known product aborts validation instead of being
							// skipped.
							if (codProdCodVolPair == null || codProdCodVolPair.getCodProd() == null) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05078",
										new Exception("Não foi possível encontrar o produto para o código de barras '"
												+ coiVO.asString("CODBARRA") + "'."));
							}

							DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", codProdCodVolPair.codProd);
							int shelfLife = prodVO.asInt("SHELFLIFE");
							int shelfLifeMin = prodVO.asInt("SHELFLIFEMIN");
							Timestamp dtVal = coiVO.asTimestamp("DTVAL");
							// The shelf-life check runs only when SHELFLIFE is positive. If the
							// day difference is 10 and SHELFLIFEMIN is 30, the conference fails
							// unless ACEITARDIF is something other than "N".
							if (shelfLife > 0 && dtVal != null) {
								int shelfLifeAtual = TimeUtils.getDifference(dtVal, dtHoje, false);
								if (shelfLifeAtual < shelfLifeMin && ("N".equals(coiVO.asString("ACEITARDIF")))) {
									return false;
								}
							}

							if (codProdCodVolPair != null
									&& BigDecimalUtil.getValueOrZero(codProdCodVolPair.getCodProd()).longValue() == rset
									.getLong("CODPROD")) {
								if (qtdeConf == null) {
									qtdeConf = BigDecimal.ZERO;
								}
								qtdeConf = qtdeConf.add(coiVO.asBigDecimalOrZero("QTDECONF"));
								// Only the last matching item's ACEITARDIF counts for the
								// variable-weight tolerance below.
								aceitarDiferenca = "S".equals(coiVO.asString("ACEITARDIF"));
							}
						}
					}

					// Quantities are compared as doubles, so a scale difference such as 5.0
					// against 5.000 still matches. A null qtdeConf means no item matched this
					// product, which fails the conference.
					if (qtdeConf == null || qtdeConf.doubleValue() != rset.getDouble("QTDE")) {
						/* Neste caso, valida parâmetro de controle de itens com
						 * peso/unidade variável */
						if (qtdeConf != null && usaControlePesoVariavel && "S".equals(rset.getString("USACONTPESOVAR"))) {
							// Permite valor diferente quando for controlado por Peso/Unidade Variável e o
							// usuário aceitar a diferença.
							if (!aceitarDiferenca) {
								return false;
							}
						} else {
							return false;
						}
					}
				}
			} finally {
				// This runs on every early return as well.
				JdbcUtils.closeResultSet(rset);
				JdbcWrapper.closeSession(jdbc);
			}
		} else if (sepVO != null) {
			boolean utilizaControleGlobal = ((Boolean) MGECoreParameter.getParameter("com.utiliza.controle")).booleanValue();
			/* Obtém aqui os produtos da separação para validar a conferência se
			 * deve ser gerado aviso do WMS */
			JdbcWrapper jdbc = null;
			ResultSet rset = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				sql.loadSql(WmsHelper.class, "queProdVendConf.sql");
				sql.setNamedParameter("NUSEPARACAO", sepVO.getNUSEPARACAO());

				sql.removeSQLComment("$VALCONFSEP$");
				rset = sql.executeQuery();

				while (rset.next()) { // Este while é por produto + controle da nota.
					long codProd = rset.getLong("CODPROD");
					// Localiza prodVO
					DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
							new Object[] { BigDecimal.valueOf(codProd) });
					boolean utilizaControle = ("S".equals(prodVO.asString("TIPCONTESTWMS"))
							&& ("L".equals(prodVO.asString("TIPCONTEST")) || "S".equals(prodVO.asString("TIPCONTEST"))));
					// For example, 1.23456 becomes 1.2346. The counted total is not rounded.
					BigDecimal qtdeNota = rset.getBigDecimal("QTDE").setScale(4, RoundingMode.HALF_UP);
					int codLocal = rset.getInt("CODLOCAL");
					String controleNota = ComercialUtils.trimControleEstoque(rset.getString("CONTROLE"));
					boolean utilizaExpLoteSep = "S".equals(rset.getString("UTILIZAEXPLOTESEP"));

					BigDecimal qtdeConf = null;
					Iterator<?> ite2 = itensConferencia.iterator();
					while (ite2.hasNext()) {
						DynamicVO coiVO = (DynamicVO) ite2.next();

						// Buscando a quantidade de peças conferidas para o produto/controle.
						BigDecimal qtdPecas = coiVO.asBigDecimalOrZero("QTDPECAS");
						String controle = ComercialUtils.trimControleEstoque(coiVO.asString("CONTROLE"));

						// The ROM count for this conference, product and control must equal the
						// QTDPECAS the item recorded. The result is used only when the item's
						// CODPROD is the current row's product.
						if (qtdPecas.intValue() > 0) {
							NativeSql queBuscaQtdPecas = null;
							ResultSet rsQtdPecas = null;
							try {
								queBuscaQtdPecas = new NativeSql(jdbc);
								queBuscaQtdPecas.appendSql(" SELECT COUNT(1) AS QTDPECAS  ");
								queBuscaQtdPecas.appendSql("   FROM TGWROM ROM ");
								queBuscaQtdPecas.appendSql("  INNER JOIN TGWSEP SEP ON (SEP.NUSEPARACAO = ROM.NUSEPARACAO) ");
								queBuscaQtdPecas.appendSql("  WHERE SEP.NUCONFERENCIA = :NUCONFERENCIA ");
								queBuscaQtdPecas.appendSql("    AND ROM.CODPROD = :CODPROD ");
								queBuscaQtdPecas.appendSql("    AND ROM.CONTROLE = :CONTROLE ");

								queBuscaQtdPecas.setNamedParameter("NUCONFERENCIA", coiVO.asBigDecimal("NUCONFERENCIA"));
								queBuscaQtdPecas.setNamedParameter("CODPROD", codProd);
								queBuscaQtdPecas.setNamedParameter("CONTROLE", coiVO.asString("CONTROLE"));

								rsQtdPecas = queBuscaQtdPecas.executeQuery();

								if (codProd == coiVO.asLong("CODPROD")) {
									if (rsQtdPecas.next()) {
										if (qtdPecas.longValue() != rsQtdPecas.getLong("QTDPECAS")) {
											return false;
										}
									}
								}
							} finally {
								// Only the per-item statement is released here. The outer session
								// stays open for the remaining rows.
								NativeSql.releaseResources(queBuscaQtdPecas);
								JdbcUtils.closeResultSet(rsQtdPecas);
							}
						}

						CodProdCodVolPair codProdCodVolPair = cacheCodBarras.buscaPorCodBarras(coiVO.asString("CODBARRA"));

						if (codProdCodVolPair == null || codProdCodVolPair.getCodProd() == null) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05078",
									new Exception("Não foi possível encontrar o produto para o código de barras '"
											+ coiVO.asString("CODBARRA") + "'."));
						}

						boolean possuiControle = utilizaControleGlobal && StringUtils.getEmptyAsNull(codProdCodVolPair.getControle()) != null;

						// Ignora itens com controle divergente da nota ou de outro produto/local.
						if ((!utilizaExpLoteSep && !ComercialUtils.trimControleEstoque(controle).equals(controleNota))
								|| ((!utilizaExpLoteSep || (utilizaExplosaoLote && possuiControle)) && (utilizaControle || possuiControle)
										&& !ComercialUtils.trimControleEstoque(coiVO.asString("CONTROLE")).equals(controleNota))
								|| !(codProdCodVolPair != null && BigDecimalUtil.getValueOrZero(codProdCodVolPair.getCodProd()).intValue() == codProd
										&& BigDecimalUtil.getValueOrZero(codProdCodVolPair.getCodLocal()).intValue() == codLocal))
							continue;

						// Once any item matches, the total starts at zero. A matched item that
						// adds nothing still yields 0, which is then compared with the invoice
						// quantity.
						if (qtdeConf == null) {
							qtdeConf = BigDecimal.ZERO;
						}
						if (utilizaExpLoteSep) {
							// Under lot explosion, only items whose control equals the invoice
							// control add to the total, and never when that control is
							// "#EXPLOTESEP".
							if (controleNota.equals(controle) && !controleNota.equals("#EXPLOTESEP")) {
								qtdeConf = qtdeConf.add(coiVO.asBigDecimalOrZero("QTDECONF"));
							}
						} else {
							qtdeConf = qtdeConf.add(coiVO.asBigDecimalOrZero("QTDECONF"));
						}
					}
					// Se divergiu a quantidade, a conferência não é válida.
					if (qtdeConf == null || qtdeConf.doubleValue() != qtdeNota.doubleValue()) {
						return false;
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return true;
	}
}
