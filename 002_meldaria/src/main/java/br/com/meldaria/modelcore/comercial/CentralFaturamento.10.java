package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.FinderException;

public class CentralFaturamento {

	/**
	 * Divisions pass this context because BigDecimal.divide without one throws on non-terminating
	 * quotients such as 1/3.
	 */
	private final static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	private BigDecimal seq;
	private DynamicVO cabOrigemVO;
	private DynamicVO topFaturaVO;
	private EntityFacade dwfEntityFacade;
	private JdbcWrapper jdbcWrapper;
	private boolean recalculaFin;
	private boolean temItensAProcessar;
	private double totalDescIndenizacao;
	private int paramQtdeItensNotaCompra;
	private boolean paramUsaDescontoEspecialParceiro;
	private BigDecimal vlrOutrosDescontosParceiro;
	private Set<BigDecimal> cabComVlrDestaqueDeCupom;

	/**
	 * Holds two values, as podeIncluir returns a permission flag with a text.
	 */
	public static class Pair<F, S> {
		private F first;
		private S second;

		public Pair(F first, S second) {
			this.first = first;
			this.second = second;
		}

		public F getFirst() {
			return first;
		}

		public S getSecond() {
			return second;
		}
	}

	/**
	 * Rebuilds the header-level values from the origin notes, applies the indemnity discount and
	 * PERCDESC, and decides recalculaFin.
	 */
	private void calcularDescPeDaNota(DynamicVO cabVO, double total, double baseICMS, double vlrICMS,
			double transfICMS, BigDecimal reducaoDevidoIpiStEmbutido) throws Exception {
		Map<String, BigDecimal> valoresPorCampo = new HashMap<String, BigDecimal>();

		valoresPorCampo.put("VLRDESCTOT", BigDecimal.ZERO);
		valoresPorCampo.put("VLRJURO", BigDecimal.ZERO);
		valoresPorCampo.put("VLRFRETE", BigDecimal.ZERO);
		valoresPorCampo.put("VLRFRETECALC", BigDecimal.ZERO);
		valoresPorCampo.put("VLRVENDOR", BigDecimal.ZERO);
		valoresPorCampo.put("VLRDESTAQUE", BigDecimal.ZERO);
		valoresPorCampo.put("VLRSEG", BigDecimal.ZERO);
		valoresPorCampo.put("VLRICMSSEG", BigDecimal.ZERO);
		valoresPorCampo.put("VLREMB", BigDecimal.ZERO);
		valoresPorCampo.put("VLRICMSEMB", BigDecimal.ZERO);
		valoresPorCampo.put("IPIEMB", BigDecimal.ZERO);
		valoresPorCampo.put("BASEICMSFRETE", BigDecimal.ZERO);
		valoresPorCampo.put("ICMSFRETE", BigDecimal.ZERO);
		valoresPorCampo.put("VLROUTROS", BigDecimal.ZERO);
		valoresPorCampo.put("VLRDESCSERV", BigDecimal.ZERO);

		buildDescPeNota(cabVO, reducaoDevidoIpiStEmbutido, valoresPorCampo);

		boolean alterado = false;

		// Values are rounded to 2 decimals before comparing with the header, so sub-cent
		// differences never mark the note as changed.
		for (Map.Entry<String, BigDecimal> entry : valoresPorCampo.entrySet()) {
			entry.setValue(BigDecimalUtil.getRounded(entry.getValue(), 2));

			if ("VLRDESCTOT".equals(entry.getKey())) {
				if (total != 0.0) {
					entry.setValue(BigDecimalUtil.getRounded((double) entry.getValue().doubleValue() + this.totalDescIndenizacao, 2));
					cabVO.setAceptTransientProperties(true);
					// Only computed when total is non-zero. Example: VLRDESCTOT 25.00 on total 500
					// gives PERCDESC 5.00 and the transient full-precision value 5.000000000.
					cabVO.setProperty("__MAX_PRECISAO_PERCDESC", BigDecimalUtil.getRounded(entry.getValue().divide(BigDecimalUtil.getValueOrZero(BigDecimal.valueOf(total)), mathCtx).multiply(BigDecimal.valueOf(100L)), 9));
					cabVO.setProperty("PERCDESC", BigDecimalUtil.getRounded(entry.getValue().divide(BigDecimalUtil.getValueOrZero(BigDecimal.valueOf(total)), mathCtx).multiply(BigDecimal.valueOf(100L)), 2));
				}
			}

			boolean podeAlterar = true;

			// VLRDESTAQUE is never overwritten on notes listed in cabComVlrDestaqueDeCupom.
			if ("VLRDESTAQUE".equals(entry.getKey()) && this.cabComVlrDestaqueDeCupom != null) {
				podeAlterar = !this.cabComVlrDestaqueDeCupom.contains(cabVO.asBigDecimal("NUNOTA"));
			}

			if (podeAlterar && cabVO.asDouble(entry.getKey()) != entry.getValue().doubleValue()) {
				alterado = true;
				cabVO.setProperty(entry.getKey(), entry.getValue());
			}
		}

		// True when VLRDESCTOT + VLRNOTA does not exceed total + reducaoDevidoIpiStEmbutido by
		// more than 0.01. Example: discount 10, VLRNOTA 90, total 95, reduction 5 gives 100 - 100
		// = 0, so true.
		boolean notaComDescontoEStIpiEmbutido = ((valoresPorCampo.get("VLRDESCTOT").add(cabVO.asBigDecimalOrZero("VLRNOTA"))).subtract((BigDecimalUtil.getValueOrZero(BigDecimal.valueOf(total)).add(BigDecimalUtil.getValueOrZero(reducaoDevidoIpiStEmbutido))))).doubleValue() <= 0.01;
		// && binds tighter than ||, so the discount/embedded IPI-ST exemption covers only the
		// VLRNOTA difference. A BASEICMS or VLRICMS gap, or any changed field, still forces
		// recalculation.
		if (Math.abs(cabVO.asDouble("VLRNOTA") - total) > 0.01 && !notaComDescontoEStIpiEmbutido || Math.abs(cabVO.asDouble("BASEICMS") - baseICMS) > 0.01 || Math.abs(cabVO.asDouble("VLRICMS") - vlrICMS) > 0.01 || alterado) {
			recalculaFin = true;

			// Notes with status "L" keep their totals, but recalculaFin is still set.
			if (!"L".equals(cabVO.asString("STATUSNOTA"))) {
				calcTotalNota(cabVO);
			}
		} else if (temItensAProcessar) {
			recalculaFin = true;
		} else {
			recalculaFin = false;

			// With nothing changed, the financial part is recalculated only when a
			// base-date-by-period record exists for the sale type.
			if (MGECoreParameter.getParameterAsBoolean("com.utiliza.base.vencimento.faturamento")) {
				Timestamp datBase = ComercialUtils.dataBaseVencimento(cabVO);
				DynamicVO baseVO = ComercialUtils.getDataBasePorPeriodoVO(dwfEntityFacade, cabVO.asBigDecimal("CODTIPVENDA"), datBase);

				if (baseVO != null) {
					recalculaFin = true;
				}
			}
		}
	}

	/**
	 * Adds each origin note's header values (discounts, freight, insurance and so on) into
	 * outValores, one row per origin note linked to cabVO. Keys must already be present in
	 * outValores.
	 */
	private void buildDescPeNota(DynamicVO cabVO, BigDecimal reducaoDevidoIpiStEmbutido, Map<String, BigDecimal> outValores)
			throws Exception, SQLException {

		NativeSql queAgruITE = null;
		NativeSql queTotITE = null;
		ResultSet rsetIte = null;

		try {
			queAgruITE = new NativeSql(jdbcWrapper);
			queAgruITE.loadSql(CentralFaturamento.class, "queAgruITE.sql");
			queAgruITE.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));

			rsetIte = queAgruITE.executeQuery();
			queTotITE = new NativeSql(jdbcWrapper);
			queTotITE.loadSql(CentralFaturamento.class, "queTotITE.sql");
			// Statement reuse matters because this query runs once per origin row. Its result set
			// is closed at the end of every pass.
			queTotITE.setReuseStatements(true);

			List fieldsCalcIndiceComServico = Arrays.asList("VLRDESCTOT","VLRJURO","VLRDESTAQUE", "VLROUTROS", "VLRDESCSERV");

			boolean proporcionalizarFatProdServico = MGECoreParameter.getParameterAsBoolean("mgecom.calc.desc.pedanota.fat.proporcional.prod.servico");

			while (rsetIte.next()) {

				queTotITE.setNamedParameter("NUNOTAORIG", rsetIte.getBigDecimal("NUNOTAORIG"));
				ResultSet totIteRset = queTotITE.executeQuery();

				if (totIteRset.next()) {
					DynamicVO descCabVO = ((DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
							new Object[]{rsetIte.getBigDecimal("NUNOTAORIG")}));
					// Partial billing: the billed value plus the embedded IPI-ST reduction is
					// below the origin total by more than 0.01. Each header value is then
					// prorated. Otherwise the origin header values are added in full.
					if (((rsetIte.getBigDecimal("VLRTOT_COM_SERV").add(reducaoDevidoIpiStEmbutido)).doubleValue() < totIteRset
							.getDouble("VLRTOT_COM_SERV"))
							&& (BigDecimalUtil.getValueOrZero(totIteRset.getBigDecimal("VLRTOT_COM_SERV")).subtract((rsetIte
									.getBigDecimal("VLRTOT_COM_SERV").add(reducaoDevidoIpiStEmbutido)))).doubleValue() > 0.01) {

						BigDecimal indDesc = BigDecimal.ZERO;
						for (Map.Entry<String, BigDecimal> entry : outValores.entrySet()) {
							boolean calcIndiceComServico = fieldsCalcIndiceComServico.contains(entry.getKey());
							String fieldTot = "VLRTOT_COM_SERV";

							indDesc = BigDecimalUtil.getValueOrZero(rsetIte.getBigDecimal(fieldTot)).divide(
									totIteRset.getBigDecimal(fieldTot), mathCtx);

							// With the parameter on, fields outside fieldsCalcIndiceComServico are
							// prorated by product value only. The listed fields keep the ratio
							// that includes services.
							if (proporcionalizarFatProdServico && !calcIndiceComServico) {
								fieldTot = "VLRTOT_SEM_SERV";

								indDesc = BigDecimalUtil.getValueOrZero(rsetIte.getBigDecimal(fieldTot)).divide(
										totIteRset.getBigDecimal(fieldTot), mathCtx);
							}

							// With the partner special discount, freight is prorated on the billed
							// value plus vlrOutrosDescontosParceiro. Example: 300 + 20 over 1000
							// gives 0.32. fieldTot may already be VLRTOT_SEM_SERV here.
							if (paramUsaDescontoEspecialParceiro && "VLRFRETE".equals(entry.getKey())) {
								BigDecimal vlrTotalSemDescontoParceiro = BigDecimalUtil.getValueOrZero(rsetIte.getBigDecimal(fieldTot)).add(BigDecimalUtil.getValueOrZero(this.vlrOutrosDescontosParceiro));

								indDesc = vlrTotalSemDescontoParceiro.divide(totIteRset.getBigDecimal(fieldTot), mathCtx);
							}

							// Example: 300 billed of a 1000 origin gives indDesc 0.3, so an origin
							// VLRFRETE of 50 adds 15.
							BigDecimal valorComDesconto = indDesc.multiply(descCabVO.asBigDecimalOrZero(entry.getKey()));

							entry.setValue(entry.getValue().add(valorComDesconto));
						}
					} else {
						for (Map.Entry<String, BigDecimal> entry : outValores.entrySet()) {
							entry.setValue(entry.getValue().add(descCabVO.asBigDecimalOrZero(entry.getKey())));
						}
					}
				}

				JdbcUtils.closeResultSet(totIteRset);
			}
		} finally {
			JdbcUtils.closeResultSet(rsetIte);
			NativeSql.releaseResources(queTotITE);
			NativeSql.releaseResources(queAgruITE);
		}
	}

	/**
	 * The financial provision batch is processed in the finally block, so it runs even when
	 * copying fails.
	 */
	private void copiaItens(ResultSet queSomaItens, DynamicVO cabVO, int totalServicosNota, int totalItensNota, boolean isECF)
			throws Exception {
		try {
			ComercialUtils.ligaProvisaoFinBatch(jdbcWrapper);
			doCopiaItens(queSomaItens, cabVO, totalServicosNota, totalItensNota, isECF);
		} finally {
			ComercialUtils.processaProvisaoFinBatch(jdbcWrapper);
		}
	}

	/**
	 * Precondition: queSomaItens is already on its first row, because the do-while reads before
	 * calling next(). Resets seq and ends with recalculaFin false.
	 */
	private void doCopiaItens(ResultSet queSomaItens, DynamicVO cabVO, int totalServicosNota, int totalItensNota, boolean isECF)
			throws SQLException, Exception, PersistenceException {
		seq = BigDecimal.ZERO;
		PersistentLocalEntity itemEntity = null;
		DynamicVO itemVO = null;
		boolean temServico = false;

		/*
		 * Verifica se a nota de origem tem itens com TIPCONTEST = 'E',
		 * para os quais sera gerada uma serie.
		 */
		NativeSql queTemSer = new NativeSql(jdbcWrapper);
		queTemSer.appendSql("SELECT COUNT(1) ");
		queTemSer.appendSql("FROM TGFITE ITE, TGFPRO PRO ");
		queTemSer.appendSql("WHERE ITE.NUNOTA = :NUNOTA ");
		queTemSer.appendSql("AND ITE.CODPROD = PRO.CODPROD ");

		/*
		 * Considerar o Controle Adicional de Estoque por Empresa na validacao dos servicos
		 */
		if (ComercialUtils.usaControleAdicionalEstoquePorEmpresa()) {
			// The per-company TIPCONTEST wins when present and falls back to the product's own
			// value.
			queTemSer.appendSql("AND nullValue((SELECT PEM.TIPCONTEST FROM TGFPEM PEM WHERE PEM.CODEMP = ITE.CODEMP AND PEM.CODPROD = ITE.CODPROD), PRO.TIPCONTEST) = 'E'  ");
		} else {
			queTemSer.appendSql("AND PRO.TIPCONTEST = 'E'  ");
		}
		queTemSer.setNamedParameter("NUNOTA", queSomaItens.getBigDecimal("NUNOTA"));

		ResultSet rset = queTemSer.executeQuery();
		if (rset.next()) {
			temServico = (rset.getInt(1) > 0);
		}

		DynamicVO topVO = cabOrigemVO.asDymamicVO("TipoOperacao");

		do {
			// Se atingir o numero maximo de itens, emita uma excecao.
			Pair<Boolean, String> podeIncluir = podeIncluir(queSomaItens, totalServicosNota, totalItensNota);
			if (!podeIncluir.getFirst()) {
				String mensagem = null;
				// The purchase message is used only when QTDITENSCPA is non-zero and the movement
				// is a purchase.
				if (paramQtdeItensNotaCompra != 0 && ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
					mensagem = "Número máximo de Produtos permitidos pelo parâmetro 'QTDITENSCPA' atingido.";
				} else {
					mensagem = "Número máximo de itens permitidos pela TOP atingido.";
				}
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04648", new Exception(mensagem));
			}

			itemVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ItemNota");
			inicializaItemNota(queSomaItens, itemVO, cabVO);

			// The origin SEQUENCIA is copied only outside ECF.
			if (!isECF) {
				itemVO.setProperty("SEQUENCIA", queSomaItens.getBigDecimal("SEQUENCIA"));
			}

			itemVO.setProperty("CODCFO", queSomaItens.getBigDecimal("CODCFO"));
			itemVO.setProperty("CODTRIB", queSomaItens.getBigDecimal("CODTRIB"));

			// When the origin TOP and the billing TOP differ in TIPMOV, CFOP and the ICMS/IPI
			// bases and values are zeroed instead of copied.
			if (!topVO.asString("TIPMOV").equals(topFaturaVO.asString("TIPMOV"))) {
				itemVO.setProperty("CODCFO", BigDecimal.ZERO);
				itemVO.setProperty("BASEICMS", BigDecimal.ZERO);
				itemVO.setProperty("VLRICMS", BigDecimal.ZERO);
				itemVO.setProperty("BASEIPI", BigDecimal.ZERO);
				itemVO.setProperty("VLRIPI", BigDecimal.ZERO);
			}

			// Must precede NUNOTAORIG, which is a transient property.
			itemVO.setAceptTransientProperties(true);
			itemVO.setProperty("NUNOTAORIG", queSomaItens.getBigDecimal("NUNOTA"));

			validaEstoque(itemVO, cabVO);

			itemEntity = dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVO);

			// Em nota de origem com TIPMOV 'T', o item de sequencia negativa da fatura recebe
			// o local de origem e o controle do item de sequencia negativa da nota original.
			if ("T".equals(cabOrigemVO.asString("TIPMOV"))) {
				// If either negative-sequence item is not found, the FinderException leaves the
				// new item unchanged and copying continues.
				try {
					DynamicVO itemDestVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
							new Object[]{queSomaItens.getBigDecimal("NUNOTA"),
									queSomaItens.getBigDecimal("SEQUENCIA").multiply(BigDecimal.valueOf(-1L))});

					PersistentLocalEntity itemUpdEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota",
							new Object[]{itemVO.asBigDecimal("NUNOTA"),
									itemVO.asBigDecimal("SEQUENCIA").multiply(BigDecimal.valueOf(-1L))});

					DynamicVO itemUpdVO = (DynamicVO) itemUpdEntity.getValueObject();
					itemUpdVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
					itemUpdVO.setProperty("SEQUENCIA",
							itemVO.asBigDecimal("SEQUENCIA").multiply(BigDecimal.valueOf(-1L)));
					itemUpdVO.setProperty("CODLOCALORIG", itemDestVO.asBigDecimal("CODLOCALORIG"));

					// An empty or blank CONTROLE is stored as a single space.
					if (StringUtils.getEmptyAsNull(itemDestVO.asString("CONTROLE")) == null) {
						itemUpdVO.setProperty("CONTROLE", " ");
					} else {
						itemUpdVO.setProperty("CONTROLE", itemDestVO.asString("CONTROLE"));
					}

					itemUpdEntity.setValueObject((EntityVO) itemUpdVO);

					itemUpdVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
							new Object[]{itemUpdVO.asBigDecimal("NUNOTA"), itemUpdVO.asBigDecimal("SEQUENCIA")});
				} catch (FinderException e) {

				}
			}

			// Itens de servico devem ter uma serie gerada.
			if (temServico) {
				incluirSerie(cabOrigemVO.asString("TIPMOV"), itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"),
						cabOrigemVO.asBigDecimal("NUNOTA"), queSomaItens.getBigDecimal("SEQUENCIA"), cabOrigemVO.asBigDecimal("CODEMP"));
			}

			// Em ECF, registra a ligacao do item com a nota e sequencia de origem.
			if (isECF) {
				incluiVarSer(cabVO, itemVO, queSomaItens.getBigDecimal("NUNOTA"), queSomaItens.getBigDecimal("SEQUENCIA"),
						BigDecimal.ZERO, true, false);
			}

			itemEntity.setValueObject((EntityVO) itemVO);
			// Re-read after saving so itemVO holds persisted values, which the code after the loop
			// relies on.
			itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota",
					new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")});
		} while (queSomaItens.next());

		// Atualiza a tabela de compra x venda da fatura.
		if (isECF && (itemVO != null)) {
			// fazer um relacionamento um /varios para filho
			NativeSql sql4 = new NativeSql(jdbcWrapper);
			sql4.appendSql(" SELECT FILHO.SEQUENCIA AS SEQUENCIA, PAI.SEQUENCIA AS SEQUENCIAORIG ");
			sql4.appendSql(" FROM TGFVAR VN ");
			sql4.appendSql("   , TGFVAR PAI ");
			sql4.appendSql("   , TGFVAR FILHO ");
			// VN rows link a note to itself. PAI and FILHO are the new note's rows that point to
			// them.
			sql4.appendSql(" WHERE VN.NUNOTA = VN.NUNOTAORIG ");
			sql4.appendSql("  AND PAI.NUNOTA = :NUNOTA ");
			sql4.appendSql("  AND PAI.NUNOTAORIG = VN.NUNOTA ");
			sql4.appendSql("  AND PAI.SEQUENCIAORIG = VN.SEQUENCIAORIG ");
			sql4.appendSql("   AND FILHO.NUNOTA = :NUNOTA ");
			sql4.appendSql("   AND FILHO.NUNOTAORIG = VN.NUNOTA ");
			sql4.appendSql("   AND FILHO.SEQUENCIAORIG = VN.SEQUENCIA ");
			sql4.appendSql(" ORDER BY PAI.SEQUENCIA, FILHO.SEQUENCIA ");
			sql4.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			ResultSet rs = sql4.executeQuery();
			while (rs.next()) {
				DynamicVO compraVendavariosPedidoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
				compraVendavariosPedidoVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
				// NUNOTAORIG equals NUNOTA, keeping the self-link form the queries above match.
				compraVendavariosPedidoVO.setProperty("NUNOTAORIG", itemVO.asBigDecimal("NUNOTA"));
				compraVendavariosPedidoVO.setProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
				compraVendavariosPedidoVO.setProperty("SEQUENCIAORIG", rs.getBigDecimal("SEQUENCIAORIG"));
				compraVendavariosPedidoVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("CUSATEND", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("ORDEMPROD", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));

				dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) compraVendavariosPedidoVO);
			}
		} else if (itemVO != null) {
			// Outside ECF only the first self-link row found is copied.
			Collection<?> comprasVendavariosPedidos = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("CompraVendavariosPedido",
							"this.NUNOTA = ? and this.NUNOTA = this.NUNOTAORIG",
							new Object[]{itemVO.asBigDecimal("NUNOTA")}));
			if (!comprasVendavariosPedidos.isEmpty())  {
				DynamicVO sourceVO = (DynamicVO) comprasVendavariosPedidos.iterator().next();
				DynamicVO compraVendavariosPedidoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
				compraVendavariosPedidoVO.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
				compraVendavariosPedidoVO.setProperty("NUNOTAORIG", itemVO.asBigDecimal("NUNOTA"));
				compraVendavariosPedidoVO.setProperty("SEQUENCIA", sourceVO.asBigDecimal("SEQUENCIA"));
				compraVendavariosPedidoVO.setProperty("SEQUENCIAORIG", sourceVO.asBigDecimal("SEQUENCIAORIG"));
				compraVendavariosPedidoVO.setProperty("QTDATENDIDA", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("CUSATEND", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("ORDEMPROD", BigDecimal.ZERO);
				compraVendavariosPedidoVO.setProperty("STATUSNOTA", cabVO.asString("STATUSNOTA"));

				dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO) compraVendavariosPedidoVO);
			}
		}

		recalculaFin = false;
	}
}
