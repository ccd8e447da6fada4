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
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class WmsHelper implements IWmsHelper {
	private static boolean paramUSARECCUMCONENT;
	/**
	 * Indica que a data de validade conferida ou movimentada difere do que o
	 * endereço aceita.
	 */
	public static class DataValidadeDiferenteException extends Exception {

		public DataValidadeDiferenteException() {
			super();
		}

		public DataValidadeDiferenteException(String message) {
			super(message);
		}

		public DataValidadeDiferenteException(String message, Throwable cause) {
			super(message, cause);
		}

		public DataValidadeDiferenteException(Throwable cause) {
			super(cause);
		}

	}

	public static boolean validaConferencia(SeparacaoVO sepVO, RecebimentoVO recVO, Boolean verificaEntrada)
			throws Exception {

		// Callers validate one conference at a time, either a separation or a receipt. Passing
		// both is rejected before any query runs.
		if ((sepVO != null) && (recVO != null)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05077",
					new Exception("Erro interno: deve-se validar uma separação ou um recebimento por vez."));
		}

		// A FLOWRACK separation is accepted without checking any counted item.
		if ((sepVO != null) && "S".equals(sepVO.getFLOWRACK()))
			return true;

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Itens conferidos que não são recontagem nem ignorados (exceto itens FLOWRACK)
		StringBuffer coiWhere = new StringBuffer();
		coiWhere.append("this.NUCONFERENCIA = ? ");
		coiWhere.append("AND this.RECONTAGEM = 'N' ");
		coiWhere.append("AND this.IGNORAR = 'N' ");
		coiWhere.append("AND this.QTDECONF <> 0 ");
		coiWhere.append("AND this.CODBARRA <> 'FLOWRACK' ");

		Collection<Object> params = new ArrayList<Object>();
		params.add((sepVO != null) ? sepVO.getNUCONFERENCIA() : recVO.getNUCONFERENCIA());

		boolean ehConferenciaParcial = (recVO != null) && recVO.asBoolean("USACONFPARCIAL");

		// This adds a second bind of the same conference number. The order of params must follow
		// the order of the ? placeholders.
		if (ehConferenciaParcial) {
			coiWhere.append(
					"AND this.CODPROD IN (SELECT DISTINCT COI.CODPROD FROM TGWCOI COI WHERE COI.NUCONFERENCIA = ?) ");
			params.add(recVO.getNUCONFERENCIA());
		}

		Collection<DynamicVO> itensConferencia = dwfEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("ItemConferencia", coiWhere.toString(), params.toArray()));

		// A conference with no counted items is never valid.
		if (itensConferencia.isEmpty())
			return false;

		// The property defaults to false when it is absent from the session.
		boolean utilizaExplosaoLote = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.mgewms.utiliza.explosao.lote", false);

		CacheCenter cacheCodBarras = CacheCenter.getInstance();

		if (recVO != null) {
			JdbcWrapper jdbc = null;
			ResultSet rset = null;
			try { // REC
				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql queQtdRec = new NativeSql(jdbc);
				queQtdRec.setReuseStatements(true);
				queQtdRec.loadSql(WmsHelper.class, "queProdVendConfRecEntrada.sql");
				// The NUCONFERENCIA named parameter is bound only when the $CONFPARCIAL$ section
				// is enabled.
				if (ehConferenciaParcial) {
					queQtdRec.removeSQLComment("$CONFPARCIAL$");
					queQtdRec.setNamedParameter("NUCONFERENCIA", recVO.getNUCONFERENCIA());
				}
				queQtdRec.setNamedParameter("NURECEBIMENTO", recVO.getNURECEBIMENTO());
				queQtdRec.setNamedParameter("SEQUENCIA_COI", retornaUltimaSequenciaTGWCOI(recVO.getNURECEBIMENTO()));

				Timestamp dtHoje = new Timestamp(TimeUtils.getToday());

				if (!paramUSARECCUMCONENT) {
					// Sem o parametro USARECCUMCONENT, habilita o trecho UTILIZA_CONTROLE da consulta
					queQtdRec.removeSQLComment("UTILIZA_CONTROLE");
				}
				rset = queQtdRec.executeQuery();
				boolean usaControlePesoVariavel = MGECoreParameter
						.getParameterAsBoolean("wms.habilita.controle.prod.peso.variavel");
				while (rset.next()) {
					BigDecimal qtdeConf = null;
					boolean usaExplosaoLote = utilizaExplosaoLote && ("S".equals(rset.getString("TIPCONTESTWMS"))
							&& ("L".equals(rset.getString("TIPCONTEST"))));
					
					// Lot explosion needs lot control ('L'). Control matching covers both 'L' and
					// 'S'.
					boolean utilizaControle = "S".equals(rset.getString("TIPCONTESTWMS")) && 
							( "L".equals(rset.getString("TIPCONTEST")) || "S".equals(rset.getString("TIPCONTEST")) );
					boolean aceitarDiferenca = false;
					// Every row rescans all conference items and sums QTDECONF over those of its
					// product.
					Iterator<?> ite2 = itensConferencia.iterator();
					while (ite2.hasNext()) {
						DynamicVO coiVO = (DynamicVO) ite2.next();

						// Considera o item quando nao usa controle, quando usa explosao de lote sem controle
						// na linha ou quando o controle bate
						if ((usaExplosaoLote && StringUtils.isEmpty(rset.getString("CONTROLE")))
								|| (!utilizaControle
										 || ComercialUtils.trimControleEstoque(coiVO.asString("CONTROLE"))
												.equals(ComercialUtils.trimControleEstoque(rset.getString("CONTROLE"))))) {
	
							CodProdCodVolPair codProdCodVolPair;
							codProdCodVolPair = cacheCodBarras.buscaPorCodBarras(coiVO.asString("CODBARRA"));						
	
							// An unknown barcode aborts the whole validation with an error instead
							// of returning false.
							if ((codProdCodVolPair == null) || (codProdCodVolPair.getCodProd() == null)) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05078",
										new Exception("Não foi possível encontrar o produto para o código de barras '"
												+ coiVO.asString("CODBARRA") + "'."));
							}
	
							DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
									codProdCodVolPair.codProd);
	
							// Obtem os dados para o calculo de diferenca entre as datas nas linhas abaixo
							int shelfLife = prodVO.asInt("SHELFLIFE");
							int shelfLifeMin = prodVO.asInt("SHELFLIFEMIN");
							Timestamp dtVal = coiVO.asTimestamp("DTVAL");
	
							// Se shelfLife ( Dias para consumo ) e data de validade foram informados e os
							// dias restantes forem menores que o shelfLifeMin, a conferencia so e valida
							// quando o item aceita diferenca
							if ((shelfLife > 0) && (dtVal != null)) {
								// This check runs before the product match below, so it applies to
								// every item that passes the control filter. For example, a
								// difference of 10 days with SHELFLIFEMIN 15 and ACEITARDIF 'N'
								// fails the conference at once.
								int shelfLifeAtual = TimeUtils.getDifference(dtVal, dtHoje, false);
								if ((shelfLifeAtual < shelfLifeMin) && ("N".equals(coiVO.asString("ACEITARDIF")))) {
									return false;
								}
							}
	
							// The null check on the pair is already guaranteed by the error above.
							if ((codProdCodVolPair != null) && (BigDecimalUtil
									.getValueOrZero(codProdCodVolPair.getCodProd()).longValue() == rset.getLong("CODPROD"))) {
								if (qtdeConf == null)
									qtdeConf = BigDecimal.ZERO;
								qtdeConf = qtdeConf.add(coiVO.asBigDecimalOrZero("QTDECONF"));
	
								// O ultimo item considerado define se a diferenca de quantidade e aceita
								aceitarDiferenca = "S".equals(coiVO.asString("ACEITARDIF"));
							}
						}
						
					}

					// Quantities are compared as doubles, so scale is ignored: 10.000 equals 10.
					if (qtdeConf == null || qtdeConf.doubleValue() != rset.getDouble("QTDE")) {
						// A row with no matching item always fails. A quantity difference is
						// tolerated only for a variable-weight product while the parameter is on,
						// and only if the last matched item has ACEITARDIF 'S'.
						if (qtdeConf == null || (!usaControlePesoVariavel || !"S".equals(rset.getString("USACONTPESOVAR"))))
							return false;
						if (!aceitarDiferenca)
							return false;
					}
				} // REC
			} finally {
				// Closing happens in finally so the session is released even when an item check
				// returns early or throws.
				JdbcUtils.closeResultSet(rset);
				JdbcWrapper.closeSession(jdbc);
			}
		} else if (sepVO != null) {
			boolean utilizaControle = (Boolean) MGECoreParameter.getParameter("com.utiliza.controle");
			
			JdbcWrapper jdbc = null;
			ResultSet rset = null;
			try { // SEP
				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				sql.loadSql(WmsHelper.class, "queProdVendConf.sql");
				sql.setNamedParameter("NUSEPARACAO", sepVO.getNUSEPARACAO());
				sql.removeSQLComment("$VALCONFSEP$");
				rset = sql.executeQuery();

				while (rset.next()) {
					long codProd = rset.getLong("CODPROD");
					DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
							new Object[] { BigDecimal.valueOf(codProd) });
					boolean utilizaControleEst = "S".equals(prodVO.asString("TIPCONTESTWMS"))
							&& ("L".equals(prodVO.asString("TIPCONTEST")) || "S".equals(prodVO.asString("TIPCONTEST")));
					// Scale 4 with half-up rounding: 2.50005 becomes 2.5001 before the comparison
					// below.
					BigDecimal qtdeNota = rset.getBigDecimal("QTDE").setScale(4, BigDecimal.ROUND_HALF_UP);
					int codLocal = rset.getInt("CODLOCAL");
					String controleNota = ComercialUtils.trimControleEstoque(rset.getString("CONTROLE"));
					boolean utilizaExpLoteSep = "S".equals(rset.getString("UTILIZAEXPLOTESEP"));
					BigDecimal qtdeConf = null;

					Iterator<?> ite2 = itensConferencia.iterator();
					while (ite2.hasNext()) {
						DynamicVO coiVO = (DynamicVO) ite2.next();

						// Quando ha quantidade de pecas, ela deve bater com a contagem do romaneio (TGWROM)
						BigDecimal qtdPecas = coiVO.asBigDecimalOrZero("QTDPECAS");
						String controle = coiVO.asString("CONTROLE");
						
						// intValue truncates, so only a piece count of at least 1 is checked
						// against the TGWROM rows.
						if (qtdPecas.intValue() > 0) {
							NativeSql queBuscaQtdPecas = null;
							ResultSet rsQtdPecas = null;
							
							try {
								// The count query shares the outer session. Only its statement and
								// result set are released in the finally block.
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
								
								// The romaneio count is compared only for items of this row's
								// product.
								if (codProd == coiVO.asLong("CODPROD") && rsQtdPecas.next()) {
									if(qtdPecas.longValue() != rsQtdPecas.getLong("QTDPECAS")) {
										return false;
									}
								}
							} finally {
								NativeSql.releaseResources(queBuscaQtdPecas);
								JdbcUtils.closeResultSet(rsQtdPecas);
							}
						}
						
						CodProdCodVolPair codProdCodVolPair = cacheCodBarras
								.buscaPorCodBarras(coiVO.asString("CODBARRA")); 
						
						if ((codProdCodVolPair == null) || (codProdCodVolPair.getCodProd() == null)) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05078",
									new Exception("Não foi possível encontrar o produto para o código de barras '"
											+ coiVO.asString("CODBARRA") + "'."));
						}
						
						// Control counts as present only when the parameter is on and the barcode
						// carries a non-empty control.
						boolean possuiControle = utilizaControle && StringUtils.getEmptyAsNull(codProdCodVolPair.getControle()) != null;
						
						// Ignora o item quando o controle nao bate com o da nota: sem explosao de lote na
						// separacao, ou com explosao de lote e controle informado no codigo de barras
						if (!utilizaExpLoteSep && (!ComercialUtils.trimControleEstoque(controle).equals(controleNota))
								|| ((!utilizaExpLoteSep || (utilizaExplosaoLote && possuiControle))
										&& (utilizaControleEst || possuiControle)
										&& !ComercialUtils.trimControleEstoque(coiVO.asString("CONTROLE")).equals(controleNota))) {
							continue;
						}

						// An item adds to the total only if its barcode resolves to both this
						// product and this local. Items counted in another local are left out.
						if ((codProdCodVolPair != null)
								&& (BigDecimalUtil
										.getValueOrZero(codProdCodVolPair.getCodProd()).intValue() == codProd)
								&& (BigDecimalUtil
										.getValueOrZero(codProdCodVolPair.getCodLocal()).intValue() == codLocal)) {
							if (qtdeConf == null)
								qtdeConf = BigDecimal.ZERO;
							qtdeConf = qtdeConf.add(coiVO.asBigDecimalOrZero("QTDECONF"));
						}
					}
					// A product with no matching counted item, or a total that differs from the
					// scaled note quantity, fails the separation.
					if (qtdeConf == null || qtdeConf.doubleValue() != qtdeNota.doubleValue()) {
						return false;
					}
				} // SEP
			} finally {
				JdbcUtils.closeResultSet(rset);
				JdbcWrapper.closeSession(jdbc);
			}
		}
		return true;
	}

	public static boolean validaConferenciaEntrada(RecebimentoVO recVO) throws Exception {
		return validaConferencia(null, recVO);
	}

	public static boolean validaConferenciaEntrada(RecebimentoVO recVO, Boolean verificaEntrada) throws Exception {
		return validaConferencia(null, recVO, verificaEntrada);
	}

	public static boolean validaConferenciaSaida(SeparacaoVO sepVO) throws Exception {
		return validaConferencia(sepVO, null);
	}

	/**
	 * Retorna a última sequência do TGWCOI do recebimento, ou zero se não houver.
	 */
	private static BigDecimal retornaUltimaSequenciaTGWCOI(BigDecimal nuRecebimento) throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal sequencia = BigDecimal.ZERO;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			NativeSql queSequencia = new NativeSql(jdbc);

			queSequencia.loadSql(WmsHelper.class, "queUltSequeTGWCOI.sql");
			queSequencia.setNamedParameter("NURECEBIMENTO", nuRecebimento);
			rset = queSequencia.executeQuery();

			if (rset.next()) {
				sequencia = rset.getBigDecimal("SEQUENCIA");
			}
		} finally {
			JdbcUtils.closeResultSet(rset);
			JdbcWrapper.closeSession(jdbc);
		}
		return sequencia;
	}

	/**
	 * Valida se a nova data de validade é aceita pelo endereço conforme a regra
	 * DTVALDIF do produto, lançando erro ou retornando false conforme lancarErro.
	 */
	public static boolean validarDtVal(Timestamp dtValAntiga, Timestamp dtValNova, DynamicVO prodVO, BigDecimal codEnd,
			boolean lancarErro, EntityFacade dwfEntityFacade) throws DataValidadeDiferenteException, Exception {
		// Missing dates, or identical instants, are always accepted without reading DTVALDIF.
		if ((dtValAntiga != null) && (dtValNova != null) && (dtValAntiga.getTime() != dtValNova.getTime())) {
			// With 'N', any difference, even of milliseconds, is rejected. Values other than N, S,
			// Q and M accept any difference.
			String dtValDif = prodVO.asString("DTVALDIF");
			int diferencaEmDias = TimeUtils.getDifference(dtValAntiga, dtValNova);
			if ("N".equals(dtValDif)) {
				if (lancarErro) {
					throw (DataValidadeDiferenteException) SKError.registry(TSLevel.ERROR, "CORE_E05082",
							new DataValidadeDiferenteException("O endereço " + getDescricaoEndereco(codEnd, dwfEntityFacade)
									+ " não aceita datas de validade diferentes."));
				} else {
					return false;
				}
			} else if ("S".equals(dtValDif)) {
				// The limits are strict: for 'S', 7 days passes and 8 fails. 'Q' and 'M' work the
				// same way with 15 and 30.
				if (diferencaEmDias > 7) {
					if (lancarErro) {
						throw (DataValidadeDiferenteException) SKError.registry(TSLevel.ERROR, "CORE_E05081",
								new DataValidadeDiferenteException(
										"O endereço " + getDescricaoEndereco(codEnd, dwfEntityFacade) 
												+ " não aceita datas de validade de semanas diferentes."));
					} else {
						return false;
					}
				}
			} else if ("Q".equals(dtValDif)) {
				if (diferencaEmDias > 15) {
					if (lancarErro) {
						throw (DataValidadeDiferenteException) SKError.registry(TSLevel.ERROR, "CORE_E05080",
								new DataValidadeDiferenteException(
										"O endereço " + getDescricaoEndereco(codEnd, dwfEntityFacade) 
												+ " não aceita datas de validade de quinzenas diferentes."));
					} else {
						return false;
					}
				}
			} else if ("M".equals(dtValDif)) {
				if (diferencaEmDias > 30) {
					if (lancarErro) {
						throw (DataValidadeDiferenteException) SKError.registry(TSLevel.ERROR, "CORE_E05079",
								new DataValidadeDiferenteException("O endereço " + getDescricaoEndereco(codEnd, dwfEntityFacade)
										+ " não aceita datas de validade de meses diferentes."));
					} else {
						return false;
					}
				}
			}
			return true;
		} else {
			return true;
		}
	}

	public static String getDescricaoEndereco(BigDecimal codEnd, EntityFacade dwfEntityFacade) throws Exception {
		// This is used only to build the error messages above.
		DynamicVO endVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EnderecoArmazenagem", codEnd);
		return endVO.asString("ENDERECO") + " - " + endVO.asString("DESCREND");
	}

	/*
	 * Impede o faturamento do pedido enquanto existirem itens a enviar para o WMS.
	 */
	public static void validarFaturamentoWMS(BigDecimal nuNota, JdbcWrapper jdbc) throws Exception {
		// Blocks billing by throwing, never by returning a flag.
		if (existemItensEnviarWMS(nuNota, jdbc)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05083", new Exception(
					"O pedido número único: " + nuNota + " não está liberado para faturamento." + "Existem itens que não foram enviados para Separação no WMS."));
		}
	}

}
