/*
 * Adjusts note-item records as they pass through a CRUD service. After a query it drops
 * raw-material items that the movement type's parameters exclude, and it fills STATUSPROC and
 * OPERATUAL from production data. Before a record loads it converts quantities and unit prices and
 * attaches stock. Before an update flagged as a cut it checks the cut quantity against the pending
 * quantity and the minimum grouping. Stock comes from the nested Estoque, which lives once per
 * JapeSession, caches its prepared queries and closes its JDBC session when the JapeSession
 * closes.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ItemNotaCrudListener extends CRUDServiceListenerAdapter {
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	@Override
	public void afterResult(Collection result) throws Exception {
		boolean habilitaSuporteKit = MGECoreParameter.getParameterAsBoolean("com.habilitar.suporte.kit.sw");
		boolean confKitIndependente = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");

		// Filtering runs only when at least one kit parameter is on; otherwise every item is kept.
		if (habilitaSuporteKit || confKitIndependente) {
			boolean temMPReq = MGECoreParameter.getParameterAsBoolean("com.tem.mat.prima.requisicao");
			boolean temMPTransf = MGECoreParameter.getParameterAsBoolean("com.tem.mat.prima.transferencia");
			boolean temMPCompra = MGECoreParameter.getParameterAsBoolean("com.tem.mat.prima.compra");
			boolean temMPVenda = MGECoreParameter.getParameterAsBoolean("com.tem.mat.prima.venda");

			Iterator<?> ite = result.iterator();

			while (ite.hasNext()) {
				DynamicVO iteVO = (DynamicVO) ite.next();
				String tipMov = iteVO.asString("CabecalhoNota.TIPMOV");
				boolean temMP = false;

				// Each movement type is matched by substring search in a hyphen-separated list, so
				// "Q" is found at index 2 of "J-Q-L". A type found in no list leaves temMP false,
				// while type F always keeps its raw-material items.
				if ("J-Q-L".indexOf(tipMov) > -1)
					temMP = temMPReq;
				else if ("T".indexOf(tipMov) > -1)
					temMP = temMPTransf;
				else if ("O-C-E".indexOf(tipMov) > -1)
					temMP = temMPCompra;
				else if ("P-V-D".indexOf(tipMov) > -1)
					temMP = temMPVenda || confKitIndependente;
				else if ("F".equals(tipMov))
					temMP = true;

				// Only items whose USOPROD is D or M are dropped. Removing through the iterator
				// keeps the loop valid while the collection shrinks.
				if (!temMP && "D-M".indexOf(iteVO.asString("USOPROD")) > -1)
					ite.remove();
			}
		}
		
		// Production enrichment runs when no SAS layer is present, or when SAS licenses the listed
		// product key.
		if(!MGEUtils.isSasPresent() || SASComm.getLicensedProducts().containsKey("30635")) {
			JdbcWrapper jdbc = null;
			try {
				// One JDBC wrapper backs all three queries and is closed in the finally block,
				// even when a query fails.
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql sqlInfoProducao = new NativeSql(jdbc);
				sqlInfoProducao.appendSql("SELECT STATUSPROC, ");
				sqlInfoProducao.appendSql("       EFX.DESCRICAO, ");
				sqlInfoProducao.appendSql("       IPROC.IDIPROC, ");
				sqlInfoProducao.appendSql("       IPROC.IDPROC, ");
				// The subquery sums QTDPRODUZIR over every production instance that belongs to the
				// same note and sequence, not only the joined one.
				sqlInfoProducao.appendSql("       (SELECT SUM(QTDPRODUZIR) FROM TPRIPA WHERE IDIPROC IN ( ");
				sqlInfoProducao.appendSql(
						"       \t\tSELECT IPROC2.IDIPROC FROM TPRIPROC IPROC2 WHERE IPROC2.NUNOTA = IPROC.NUNOTA AND IPROC2.SEQNOTA = IPROC.SEQNOTA)) AS QTDPRODUZIR ");
				sqlInfoProducao.appendSql("FROM TPRIPROC IPROC  ");
				sqlInfoProducao.appendSql("INNER JOIN TPRIATV IATV ON (IPROC.IDIPROC = IATV.IDIPROC) ");
				sqlInfoProducao.appendSql("INNER JOIN TPREFX EFX ON(EFX.IDEFX = IATV.IDEFX) ");
				sqlInfoProducao.appendSql("WHERE IPROC.NUNOTA = :NUNOTA ");
				sqlInfoProducao.appendSql("AND IPROC.SEQNOTA = :SEQUENCIA ");
				// Only the latest activity of each instance (the highest IDIATV) is joined, so
				// each instance yields one row.
				sqlInfoProducao.appendSql(
						"AND IATV.IDIATV = (SELECT MAX(IATV2.IDIATV) FROM TPRIATV IATV2 WHERE IATV2.IDIPROC = IPROC.IDIPROC) ");
				// Statements are reused because every item in the result runs the same query
				// again.
				sqlInfoProducao.setReuseStatements(true);

				NativeSql queryUltProcProdutivo = new NativeSql(jdbc);
				queryUltProcProdutivo.appendSql(
						"SELECT MAX(IDIPROC) AS MAX_IDIPROC FROM TPRIPROC WHERE NUNOTA = :NUNOTA AND SEQNOTA = :SEQUENCIA  ");
				queryUltProcProdutivo.setReuseStatements(true);

				NativeSql queryDescrAtv = new NativeSql(jdbc);
				queryDescrAtv.appendSql("SELECT EFX.DESCRICAO ");
				queryDescrAtv.appendSql("FROM TPREFX EFX  ");
				queryDescrAtv.appendSql(
						"WHERE EFX.IDEFX IN (SELECT MIN(IDEFX) FROM TPREFX WHERE IDPROC = :IDPROC AND TIPO = 1101) ");
				queryDescrAtv.setReuseStatements(true);

				for (DynamicVO itemVO : (Collection<DynamicVO>) result) {
					sqlInfoProducao.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
					sqlInfoProducao.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
					ResultSet rsetInfoProd = sqlInfoProducao.executeQuery();
					// The item's pending quantity is the threshold that picks between the two
					// branches below.
					BigDecimal tamLotePendente = itemVO.asBigDecimal("QTDPENDENTE");
					while (rsetInfoProd.next()) {
						ResultSet rsetIproc = null;
						// When the planned quantity covers the pending one, only the row of the
						// newest instance sets the status. For example, with instances 10 and 12,
						// only the row with IDIPROC 12 writes. Otherwise the status becomes "A"
						// and the operation is the process's first activity of that type.
						if (rsetInfoProd.getBigDecimal("QTDPRODUZIR").compareTo(tamLotePendente) >= 0) {
							queryUltProcProdutivo.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
							queryUltProcProdutivo.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));

							rsetIproc = queryUltProcProdutivo.executeQuery();
							if (rsetIproc.next()) {
								if (rsetInfoProd.getBigDecimal("IDIPROC")
										.compareTo(rsetIproc.getBigDecimal("MAX_IDIPROC")) == 0) {
									itemVO.setProperty("STATUSPROC", rsetInfoProd.getString("STATUSPROC"));
									itemVO.setProperty("OPERATUAL", rsetInfoProd.getString("DESCRICAO"));
								}
							}

						} else {
							queryDescrAtv.setNamedParameter("IDPROC", rsetInfoProd.getBigDecimal("IDPROC"));
							rsetIproc = queryDescrAtv.executeQuery();
							if (rsetIproc.next()) {
								itemVO.setProperty("STATUSPROC", "A");
								itemVO.setProperty("OPERATUAL", rsetIproc.getString("DESCRICAO"));
							}
						}
						// rsetIproc is declared inside the loop, so each row's inner result set is
						// closed before the next row.
						if (rsetIproc != null) {
							rsetIproc.close();
						}
					}
					rsetInfoProd.close();
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}

		}
		

	}

	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		// Quantities and unit values are converted by a converter that is configured from this
		// same item.
		ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
		conversor.configurarPeloItemVO(vo);
		conversor.converteCamposVo(vo, new String[] { "QTDCONFERIDA", "QTDENTREGUE", "QTDFAT", "QTDNEG", "QTDPENDENTE" },
				new String[] { "VLRUNIT", "VLRUNITMOE", "VLRUNITLIQ", "VLRUNITLIQMOE" }, false);

		DynamicVO produto = vo.asDymamicVO("Produto");
		DynamicVO grupoProduto = produto.asDymamicVO("GrupoProduto");
		String valEst = grupoProduto.asString("VALEST");

		// Stock is looked up only when the product group has VALEST. A null result leaves ESTOQUE
		// unset.
		if (!StringUtils.isEmpty(valEst)) {
			BigDecimal estoque = Estoque.getInstance().getEstoque(valEst, vo.asBigDecimal("CODPROD"),
					vo.asString("CONTROLE"), vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODLOCALORIG"));
			if (estoque != null) {
				vo.setProperty("ESTOQUE", estoque);
			}
		}
		
	}

	@Override
	public void beforeUpdate(DynamicVO vo) throws Exception {
		// Cut validation runs only when the session carries the cut flag; any other update passes
		// untouched.
		boolean alterouCorte = JapeSession.getPropertyAsBoolean("alterou.qtd.corte.portal", Boolean.FALSE);

		if (alterouCorte) {
			ConversorUnidadeProduto conversor = new ConversorUnidadeProduto();
			conversor.configurarPeloItemVO(vo);
			conversor.converteCamposVo(vo, new String[] { "QTDCONFERIDA" }, null, true);

			// When the operation type asks for it, ComercialUtils validates the cut first. The
			// checks below then apply only under the global parameter and with a nonzero cut.
			boolean validaAgrupMin = "S".equals(vo.asDymamicVO("CabecalhoNota.TipoOperacao").asString("VALIDAAGRUPMIN"));

			if (validaAgrupMin) {
				ComercialUtils.validaAlteracaoCorte(vo, vo.asDymamicVO("Produto"));
			}
			
			DynamicVO topVO = vo.asDymamicVO("CabecalhoNota.TipoOperacao");
			DynamicVO produtoVO = vo.asDymamicVO("Produto");
			
			boolean valAgrupMinCorte = (Boolean) MGECoreParameter.getParameter("com.valida.agrupamento.minimo.corte");
			if (valAgrupMinCorte && vo.asBigDecimalOrZero("QTDCONFERIDA").doubleValue() != 0
					&&  "S".equals(topVO.asString("VALIDAAGRUPMIN"))) {
				
				// Pending is QTDNEG minus QTDENTREGUE. For example, with 10 negotiated and 4
				// delivered, the pending quantity is 6, so a cut of 7 throws. The message shows
				// decimals with commas.
				BigDecimal qtdPendente = vo.asBigDecimalOrZero("QTDNEG")
						.subtract(vo.asBigDecimalOrZero("QTDENTREGUE"));

				if (vo.asBigDecimalOrZero("QTDCONFERIDA").doubleValue() > qtdPendente.doubleValue()) {
					throw new IllegalArgumentException("Quantidade para o corte "
							+ String.valueOf(vo.asBigDecimalOrZero("QTDCONFERIDA")).replaceAll("\\.", ",")
							+ " não pode ser maior que a quantidade " + String.valueOf(qtdPendente).replaceAll("\\.", ",") + " pendente.");
				}

				double agrupMin = produtoVO.asDouble("AGRUPMIN");
				// What is left after the cut must fit the product's minimum grouping. For example,
				// pending 6 minus a cut of 2 leaves 4 to check against AGRUPMIN.
				BigDecimal qtdRestante = qtdPendente.subtract(vo.asBigDecimalOrZero("QTDCONFERIDA"));
				if (!ComercialUtils.agrupamentoMinimoValido(agrupMin, qtdRestante.doubleValue())) {
					StringBuffer msg = new StringBuffer();
					msg.append("Após o corte a quantidade deve respeitar o agrupamento mínimo de ").append(agrupMin)
							.append(".");
					throw new IllegalArgumentException(msg.toString());
				}
			}
			
		}

	}

	/**
	 * Per-session stock lookup that keeps one JDBC wrapper and one prepared query per VALEST kind.
	 */
	static class Estoque {
		/**
		 * The wrapper is taken at construction and is closed only by the session close listener.
		 */
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		private Map<String, NativeSql> queries = new HashMap<String, NativeSql>();

		private Estoque() {
			// Errors while closing are ignored, so ending the JapeSession is not interrupted.
			JapeSession.getCurrentSession().addCloseListener(new Runnable() {
				public void run() {
					try {
						jdbc.closeSession();
					} catch (Exception e) {
					}
				}
			});
		}

		public static Estoque getInstance() throws Exception {
			// The key includes the class name, so each JapeSession holds at most one instance,
			// created on first use.
			String sessionKey = "session.instance:" + Estoque.class.getName();
			Estoque instance = (Estoque) JapeSession.getProperty(sessionKey);

			if (instance == null) {
				instance = new Estoque();
				JapeSession.putProperty(sessionKey, instance);
			}

			return instance;
		}

		public BigDecimal getEstoque(String valEst, BigDecimal codProd, String controle, BigDecimal codEmp,
				BigDecimal codLocal) throws Exception {
			NativeSql nativeSql = null;
			ResultSet rset = null;
			try {
				// VALEST A or E uses query E, S uses S, L uses L, which also needs the location,
				// and any other value uses G. Only A and E are upper-cased here, while the S and L
				// checks are case-insensitive.
				if ("A-E".indexOf(valEst.toUpperCase()) > -1) {
					nativeSql = getQuery("E");
				} else if ("S".equalsIgnoreCase(valEst)) {
					nativeSql = getQuery("S");
				} else if ("L".equalsIgnoreCase(valEst)) {
					nativeSql = getQuery("L");
					nativeSql.setNamedParameter("CODLOCAL", codLocal);
				} else {
					nativeSql = getQuery("G");
				}

				nativeSql.setNamedParameter("CODEMP", codEmp);
				// An empty batch control is bound as a single space.
				nativeSql.setNamedParameter("CONTROLE", StringUtils.isEmpty(controle) ? " " : controle);
				nativeSql.setNamedParameter("CODPROD", codProd);
				
				// When the WMS dock parameter is on, removeSQLComment is called with the
				// SUBESTDOCAWMS marker on the cached query before it runs.
				if(MGECoreParameter.getParameterAsBoolean("com.desconsiderar.estoque.doca.wms")) {
					nativeSql.removeSQLComment("SUBESTDOCAWMS");
				}

				rset = nativeSql.executeQuery();

				// No row yields null, and beforeLoadRecord then leaves ESTOQUE unset.
				if (!rset.next()) {
					return null;
				}


				return rset.getBigDecimal("ESTOQUE");
			} finally {
				// Only the result set is closed; the NativeSql stays cached for the next call.
				JdbcUtils.closeResultSet(rset);
			}
		}

		private NativeSql getQuery(String key) throws Exception {
			NativeSql sql = queries.get(key);

			if (sql == null) {
				// The SQL is loaded from a resource next to ItemNotaCrudListener, for example
				// queVALEST_L.sql for key L.
				sql = new NativeSql(jdbc, ItemNotaCrudListener.class, "queVALEST_" + key + ".sql");
				sql.setReuseStatements(true);
				queries.put(key, sql);
			}

			return sql;
		}

	}

}
