package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityField;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import org.jdom.Element;

public class ComercialUtils {

	private static MathContext mathCtx;

    private static class VariaveisPrecoParceiroEmpresa {
        public String REPICMS;
        public String REPREDBASE;
        public String REPREDIMPOSTO;
        public double ALIQ;
        public double REDBASE;
    }


    public static void aplicaDescontoPromocionalTipoNegociacao(PrecoUnitarioInfo pui, DynamicVO topVO,
		DynamicVO tpvVO, BigDecimal codParc,
		BigDecimal codEmp, Timestamp data, BigDecimal vlrUnitSemTxTpv)
		throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			int tipTabPreco = MGECoreParameter.getParameterAsInt("os.tipo.tabela.preco");

			boolean usaDescontoFOB = ((Boolean) MGECoreParameter.getParameter("com.usa.desconto.fob"));

			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {pui.getCodProd()});

			// A bonus operation using the FOB discount takes the group's maximum discount and
			// skips all promotion logic.
			if ((usaDescontoFOB) && (topVO.asBoolean("BONIFICACAO"))) {
				pui.setPercDesc(getDescontoMaximoGrupoProduto(codEmp, prodVO.asBigDecimal("CODGRUPOPROD"), data, pui.getNuTab()));
				return;
			}
			if (!tpvVO.asBoolean("DESCPROM")) {
				return;
			}
			if (!ehVenda(topVO.asString("TIPMOV"))) {
				return;
			}

			NativeSql sql = new NativeSql(jdbc);
			// An empty TGFDES means there are no promotions to look up.
			ResultSet rsetTemDesconto = sql.executeQuery("SELECT COUNT(1) FROM TGFDES");
			if ((!rsetTemDesconto.next()) || (rsetTemDesconto.getInt(1) <= 0)) {
				return;
			}
			ParametrosPercentualPromocao params = new ParametrosPercentualPromocao();

			params.data = data;
			params.codParc = codParc;
			params.codProd = pui.getCodProd();
			params.codEmp = codEmp;
			params.codLocal = pui.getCodLocalOrig();
			params.finalidade = 1;
			params.tpvVO = tpvVO;
			params.qtdNeg = pui.getQtdNeg();
			params.nutab = BigDecimalUtil.getValueOrZero(pui.getNuTab());
			params.codVend = pui.getCodVend();
			if (tipTabPreco == 5) {
				params.codTab = tpvVO.asBigDecimal("CODTAB");
			}
			DescontoPromocao dp = getPercentualPromocao(params);

			pui.setNuPromocao(dp.nuPromocao);

			BigDecimal taxaPromo = BigDecimal.ZERO;
			if (dp.getTipo() == 0) {
				if (pui.getVlrUnit().doubleValue() != 0.0D) {
					// A fixed-value promotion becomes a percentage of the unit price, rounded to 6
					// places: valor 5 on vlrUnit 50 gives 10.000000. A zero price is skipped to
					// avoid dividing by zero, which leaves the rate at 0.
					taxaPromo = BigDecimalUtil.getRounded(dp.valor.divide(pui.getVlrUnit(), mathCtx).multiply(BigDecimal.valueOf(100L)), 6);
				}
			} else if (dp.getTipo() == 2) {
				if (pui.getVlrUnit().doubleValue() != 0.0D) {
					// A target sale price becomes the percentage cut from the current price:
					// vlrUnit 50 and valorVenda 40 give 20.000000.
					taxaPromo = BigDecimalUtil.getRounded(pui.getVlrUnit().subtract(dp.valorVenda).divide(pui.getVlrUnit(), mathCtx).multiply(BigDecimal.valueOf(100L)), 6);
				}
			} else {
				// Any other promotion type already carries a percentage in valor.
				taxaPromo = dp.valor;
			}
			boolean ehTopEmMoeda = "S".equals(topVO.asString("OPERCOMMOEDA"));
			boolean ehDescontoEmPercentual = dp.getTipo() == 1;
			// Operations in foreign currency take only percentage promotions, because value-based
			// ones would mix currencies.
			if ((ehTopEmMoeda) && (!ehDescontoEmPercentual)) {
				return;
			}
			// A quantity promotion with a zero percentage still counts, so it must not be dropped
			// by the zero-rate return below.
			boolean ehDescPorQtdComPercDescZero = (taxaPromo.doubleValue() == 0.0D) && (BigDecimalUtil.getValueOrZero(dp.getNuPromocao()).compareTo(BigDecimal.ZERO) != 0) && (dp.isDescontoPorQuantidade());

			if ((taxaPromo.doubleValue() == 0.0D) && (!ehDescPorQtdComPercDescZero)) {
				return;
			}
			// DESCPROM picks how the promotion combines with the discount already on the item: O
			// adds to it, M keeps the larger, D takes the TPV maximum, S replaces it, L leaves it
			// alone, and any other value replaces it.
			if (("I".equals(tpvVO.asString("TIPJURO"))) && ("O".equals(tpvVO.asString("DESCPROM"))) && (dp.tipo == 0)) {
				pui.setVlrUnit(pui.getVlrUnit().subtract(dp.valor));
				pui.setCalculaDesconto(false);
			} else if ("O".equals(tpvVO.asString("DESCPROM"))) {
				pui.setPercDescTGFDES(pui.getPercDesc().add(taxaPromo));
				pui.setPercDesc(pui.getPercDesc().add(taxaPromo));
				pui.setCalculaDesconto(true);
			} else if ("M".equals(tpvVO.asString("DESCPROM"))) {
				if (taxaPromo.doubleValue() > pui.getPercDesc().doubleValue()) {
					pui.setPercDescTGFDES(taxaPromo);
					pui.setPercDesc(taxaPromo);
					pui.setCalculaDesconto(true);
				}
			} else if (("D".equals(tpvVO.asString("DESCPROM"))) && (prodVO.getProperty("DESCMAX") != null) && (prodVO.asInt("DESCMAX") == 0)) {
				pui.setPercDescTGFDES(BigDecimalUtil.getValueOrZero(tpvVO.asBigDecimal("DESCMAX")));
				pui.setPercDesc(BigDecimalUtil.getValueOrZero(tpvVO.asBigDecimal("DESCMAX")));

				pui.setCalculaDesconto(true);
			} else if ("S".equals(tpvVO.asString("DESCPROM"))) {
				pui.setPercDescTGFDES(taxaPromo);
				pui.setPercDesc(taxaPromo);
				pui.setCalculaDesconto(true);

				if ((vlrUnitSemTxTpv != null) && (MGECoreParameter.getParameterAsBoolean("mgecom.considera.base.cheia.desc.promocional.tpv.considerar.sempre")) && ("E".equals(tpvVO.asString("TIPTAXA")))) {
						// This is compared before the unit price is overwritten, so the cost
						// follows the full price only when it was equal to the old price.
						if (pui.getVlrUnit().compareTo(pui.getVlrCus()) == 0) {
							pui.setVlrCus(vlrUnitSemTxTpv);
						}
						pui.setVlrUnit(vlrUnitSemTxTpv);
				}

			}
			else if (!"L".equals(tpvVO.asString("DESCPROM"))) {
				pui.setPercDescTGFDES(taxaPromo);
				pui.setPercDesc(taxaPromo);
				pui.setCalculaDesconto(true);
			}

			// Quantity promotions override the branch above. A fixed value only ever lowers the
			// unit price; otherwise valor becomes the discount percentage.
			if (dp.isDescontoPorQuantidade()) {
				if (dp.getTipo() == 0) {
					if (pui.getVlrUnit().compareTo(dp.getValor()) > 0) {
						pui.setVlrUnit(dp.getValor());
					}
				} else {
					pui.setPercDescTGFDES(dp.valor);
					pui.setPercDesc(dp.valor);
				}
			}
			// When a promotional percentage is in force, the computed discount fields are locked
			// and only the typed ones stay editable.
			if (((BigDecimalUtil.getValueOrZero(pui.getPercDescTGFDES())
					.doubleValue() != 0.0D) ||
					((pui.getPercDescTGFDES() != null)
							&& (ehDescPorQtdComPercDescZero)))
					&& (incluirDescontoItemPromocao())) {
				pui.setPercDescDigitadoReadOnly(false);
				pui.setVlrDescDigitadoReadOnly(false);
				pui.setPercDescReadOnly(true);
				pui.setVlrDescReadOnly(true);
			}

			// The promotion's stock location is used only when it is nonzero and this operation
			// moves or reserves stock for this item.
			if ((dp.codLocal.intValue() != 0) && ((!topVO.asBoolean("ADIARATUALEST"))
					|| ("L".equals(pui.getStatusNota()))) && (("R"
					.equals(topVO.asString("ATUALEST")))
					|| (("M".equals(pui.getUsoProd()))
					&& (topVO.asInt("ATUALESTMP") == -1))
					|| ((!"M".equals(pui.getUsoProd()))
					&& ("B".equals(topVO.asString("ATUALEST")))))) {
				pui.setCodLocalOrig(dp.codLocal);

				pui.setCodLocalOrigReadOnly(true);
			}

		} finally {
			// Closes the session opened above on every return path, including the early ones.
			JdbcWrapper.closeSession(jdbc);
		}
	}


    /**
     * Evaluates the partner/company price formula for an item. Returns null when there is no
     * TGFPAEM row or the formula is blank.
     */
    public static BigDecimal aplicaFormulaPrecoParceiroEmpresa(DynamicVO cabVO, BigDecimal seqNota, PrecoUnitarioInfo pui)
        throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			DynamicVO itemVO = null;

			// Without seqNota there is no stored item, so one is built from pui, and the company
			// is taken from the header instead.
			if (seqNota != null) {
				itemVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ItemNota",new Object[] {cabVO.asBigDecimal("NUNOTA"), seqNota});
			} else {
				itemVO = buildTransientItemVOFromPUI(pui);
			}
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");

			DynamicVO empresaVO = null;

			if (seqNota != null) {
				empresaVO = itemVO.asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro");
			} else {
				empresaVO = cabVO.asDymamicVO("Empresa").asDymamicVO("EmpresaFinanceiro");
			}

            BigDecimal codParc = cabVO.asBigDecimal("CODPARC");
            BigDecimal codEmp = empresaVO.asBigDecimal("CODEMP");

			DynamicVO produtoVO = null;

			if (seqNota != null) {
				produtoVO = itemVO.asDymamicVO("Produto");
			} else {
				produtoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Produto",
                    new Object[] {pui.getCodProd()});
			}

            jdbc = dwfFacade.getJdbcWrapper();

            NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.addParameter(codParc);
            nativeSql.addParameter(codEmp);
            nativeSql.appendSql(" SELECT FORMULA");
            nativeSql.appendSql(" FROM TGFPAEM");
            nativeSql.appendSql(" WHERE");
            nativeSql.appendSql(" \tCODPARC = ? AND");
            nativeSql.appendSql(" \tCODEMP = ?");
            rs = nativeSql.executeQuery();

            if (!rs.next()) {
                return null;
            }

            String formulaPreco = StringUtils.getEmptyAsNull(rs.getString(1));

            if (formulaPreco == null) {
                return null;
            }

            formulaPreco = formulaPreco.trim().toUpperCase();

            // The IPI rate is filled in only when the item has none and the operation, company and
            // partner all have IPI enabled.
            if ((itemVO.asInt("ALIQIPI") == 0) && ("S".equals(topVO.asString("TEMIPI")))
                    && ("S".equals(empresaVO.asString("TRABCOMIPI")))
                    && ("S".equals(parceiroVO.asString("TEMIPI")))) {

                // TIPMOV C, O or E counts as a purchase.
                boolean ehCompra = "C-O-E".indexOf(cabVO.asString("TIPMOV")) != -1;

                if (((ehCompra) && ("S".equals(produtoVO.asString("TEMIPICOMPRA"))))
                        || ((!ehCompra) && ("S".equals(produtoVO.asString("TEMIPIVENDA"))))) {

                    DynamicVO aliquotaIpiVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI",
                            new Object[] {produtoVO.asBigDecimal("CODIPI")});
					pui.setAliqIPI(aliquotaIpiVO.asBigDecimal("PERCENTUAL"));

					itemVO.setProperty("ALIQIPI", aliquotaIpiVO.asBigDecimal("PERCENTUAL"));
                }

            }

            ImpostosHelpper impostosHelpper = new ImpostosHelpper();

            impostosHelpper.carregarNota(cabVO);

            BigDecimal codProd = itemVO.asBigDecimal("CODPROD");

            if ((("A-B".indexOf(topVO.asString("CALCICMS")) == -1) && (temICMS(codEmp, codProd)))
                    && ("S".equals(empresaVO.asString("CALCICMS")))) {
                ImpostosHelpper.ContextoAliquotaICMS ctxAliq = new ImpostosHelpper.ContextoAliquotaICMS();

                ctxAliq.setCodEmp(cabVO.asBigDecimal("CODEMP"));
                ctxAliq.setCodEmpNeg(cabVO.asBigDecimal("CODEMPNEGOC"));
                ctxAliq.setCodGrupoProd(produtoVO.asBigDecimal("CODGRUPOPROD"));
                ctxAliq.setCodParc(cabVO.asBigDecimal("CODPARC"));
                ctxAliq.setCodParcDestino(cabVO.asBigDecimal("CODPARCDEST"));
                ctxAliq.setCodParcRemetente(cabVO.asBigDecimal("CODPARCREMETENTE"));
                ctxAliq.setCodProd(codProd);
                ctxAliq.setCodContatoEntrega(cabVO.asBigDecimal("CODCONTATOENTREGA"));
                ctxAliq.setCodFinalidadeOperacao(itemVO.asBigDecimal("NUFOP"));
                impostosHelpper.abreAliquota(ctxAliq);
            }

            ImpostosHelpper.InfoAliquota infoAliquota = impostosHelpper.getInfoAliquota();

            // QUEITENS references are redirected to DSETSINGLE, the name under which the item is
            // registered with the evaluator below.
            formulaPreco = StringUtils.replaceString(formulaPreco, "QUEITENS.", "DSETSINGLE.");
            formulaPreco = StringUtils.replaceString(formulaPreco, "#10", "");
            formulaPreco = StringUtils.replaceString(formulaPreco, "#13", "");

            ComercialUtils.VariaveisPrecoParceiroEmpresa variaveis = new ComercialUtils.VariaveisPrecoParceiroEmpresa();
            // These field names are the identifiers the formula sees. Renaming a field changes
            // what formulas can reference.
            variaveis.ALIQ = infoAliquota.aliquota.doubleValue();
            variaveis.REDBASE = infoAliquota.reducaoBase.doubleValue();
            variaveis.REPREDIMPOSTO = infoAliquota.repassarReducaoBase;
            variaveis.REPICMS = infoAliquota.repassarICMS;
            variaveis.REPREDBASE = infoAliquota.repassarReducaoBase2;

			// AD_PRECO is seeded with the current unit price only when the item entity has that
			// field.
			if (itemVO.containsProperty("AD_PRECO")) {
				itemVO.setProperty("AD_PRECO", pui.getVlrUnit());

				pui.setAd_Preco(pui.getVlrUnit());
			}

            AvaliadorFormula avaliador = new AvaliadorFormula();

            avaliador.setPlainFields(variaveis, ComercialUtils.VariaveisPrecoParceiroEmpresa.class);

            EntityDAO itemDAO = dwfFacade.getDAOInstance("ItemNota");

            avaliador.registryType("DSETSINGLE", itemDAO);
            avaliador.instantiateType("DSETSINGLE", itemDAO, itemVO);

            return BigDecimalUtil.valueOf(avaliador.avalia(formulaPreco).toString());
        } finally {
            // Only the rs.close() call depends on this if. The two session closes always run.
            if (rs != null)
                rs.close();
                JdbcWrapper.closeSession(jdbc);
                JapeSession.close(hnd);
        }

    }

	/**
	 * Copies every pui property whose name matches an ItemNota field into a fresh item. A missing
	 * value becomes an empty string, zero or a fixed base date, depending on the field type code;
	 * other type codes get null.
	 */
	public static DynamicVO buildTransientItemVOFromPUI(PrecoUnitarioInfo pui)
			throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		Element puiElem = XMLUtils.buildXMLElementFromObject(pui, "pui");

		EntityDAO itemDAO = dwfFacade.getDAOInstance("ItemNota");

		DynamicVO itemVO = (DynamicVO) itemDAO.getDefaultValueObjectInstance();

		Map<String, EntityPropertyDescriptor> fieldsByName = itemDAO.getSQLProvider().getAllFieldsByName();

		for (EntityPropertyDescriptor epd : fieldsByName.values()) {
			EntityField field = epd.getField();
			String fieldName = field.getName();

			String puiValue = null;

			if (puiElem.getChild(fieldName) != null) {
				puiValue = puiElem.getChild(fieldName).getText();
			}

			Object typedValue = null;

			switch (field.getType()) {
				case 1:
					typedValue = StringUtils.getNullAsEmpty(puiValue);
					break;
				case 2:
					typedValue = (StringUtils.isNotEmpty(puiValue)) ? BigDecimalUtil.valueOf(puiValue) : BigDecimal.ZERO;
					break;
				case 0:
					typedValue = (StringUtils.isNotEmpty(puiValue))
							? TimeUtils.buildTimestamp(puiValue)
							: TimeUtils.buildTimestamp("30/12/1899");
					break;
			}

			itemVO.setProperty(fieldName, typedValue);
		}

		return itemVO;
	}
	public static void aplicaJuroDescontoTipoNegociacao(ComercialUtils.PrecoUnitarioInfo pui, DynamicVO tipoNegociacaoVO) throws Exception {
		BigDecimal taxa = JapeSession.getPropertyAsBigDecimal("Taxa.juro.varios.tipos.negociacao");
		Object oldTipNeg = JapeSession.getProperty("CabecalhoNota.old.tipneg", null);

		// A discount equal to the previous negotiation type's embedded rate came from that type,
		// so it is cleared before the new rate is applied.
		if (oldTipNeg != null) {
			DynamicVO oldTipNegVO = (DynamicVO)oldTipNeg;

			if ("E".equals(oldTipNegVO.asString("TIPTAXA"))) {
				if (pui.getPercDesc().compareTo(oldTipNegVO.asBigDecimalOrZero("TAXAJURO")) == 0) pui.setPercDesc(BigDecimal.ZERO);

			}

		}

		// A session rate is a percentage and is divided by 100. The special product rate is used
		// as returned. The fallback TAXAJURO is also divided by 100.
		if (taxa == null) {
			taxa = getTaxaEspecialTipoNegociacao(pui.getCodProd(), tipoNegociacaoVO.asBigDecimal("CODTIPVENDA"));
			if (taxa.doubleValue() == 0.0D) {
				taxa = BigDecimalUtil.getValueOrZero(tipoNegociacaoVO.asBigDecimal("TAXAJURO")).divide(BigDecimalUtil.valueOf(100L), mathCtx);
			}
		} else {
			taxa = taxa.divide(BigDecimal.valueOf(100L), mathCtx);
		}
		if (taxa.doubleValue() > 0.0D) {

			if ("E".equals(tipoNegociacaoVO.asString("TIPTAXA"))
			) {
				boolean aceitaDescontoProduto = ((Boolean) MGECoreParameter.getParameter("com.aceita.desconto.produto"));

				if ("I".equals(tipoNegociacaoVO.asString("TIPJURO"))) {
					// The embedded rate lowers the price: 100 at 0.05 gives 95.
					pui.setVlrUnit(pui.getVlrUnit().multiply(BigDecimal.ONE.subtract(taxa)));
				} else if (("O".equals(tipoNegociacaoVO.asString("TIPJURO"))) && (aceitaDescontoProduto)) {
					// Without com.aceita.desconto.produto an O-type rate changes nothing.
					pui.setPercDesc(taxa.multiply(BigDecimalUtil.valueOf(100L)));
				}
			} else if (("U".equals(tipoNegociacaoVO.asString("TIPTAXA")))
					&& ("I".equals(tipoNegociacaoVO.asString("TIPJURO")))) {
				// A U-type rate raises the price: 100 at 0.05 gives 105.
				pui.setVlrUnit(pui.getVlrUnit().multiply(BigDecimal.ONE.add(taxa)));
			}
		}

	}

	/**
	 * Returns the interest of the simulated payment plans as a percentage. VALOR 100 and
	 * VALORLIQUIDO 110 give 10. With no simulations it returns 0.
	 */
	public static BigDecimal getTaxaSimulacaoFormaPgto(BigDecimal nuNota, BigDecimal codTipVenda)
			throws Exception {
		Collection<?> simulacoes = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? and this.CODTIPVENDA = ?", new Object[]{nuNota, codTipVenda}));
		if (simulacoes.isEmpty()) {
			return BigDecimal.ZERO;
		}

		BigDecimal totalSemJuros = BigDecimal.ZERO;
		BigDecimal totalComJuros = BigDecimal.ZERO;
		Iterator<?> ite = simulacoes.iterator();
		while (ite.hasNext()) {
			DynamicVO simVO = (DynamicVO)ite.next();

			totalSemJuros = totalSemJuros.add(simVO.asBigDecimal("VALOR"));
			totalComJuros = totalComJuros.add(simVO.asBigDecimal("VALORLIQUIDO"));
		}

		BigDecimal txJuro = BigDecimal.ZERO;
		try {
			txJuro = totalComJuros.divide(totalSemJuros, new MathContext(64, RoundingMode.HALF_UP)).subtract(BigDecimal.ONE).multiply(BigDecimal.valueOf(100L));
		} catch (Exception exception) {
			// on failure (e.g. zero total) the rate stays zero
		}
		return txJuro;
	}

	/**
	 * Returns the ratio of the amount without interest to the amount with interest: 100 over 110
	 * gives about 0.909. With no simulations it returns 1.
	 */
	public static BigDecimal getIndiceSimulacaoFormaPgto(BigDecimal nuNota, BigDecimal codTipVenda)
			throws Exception {
		Collection<?> simulacoes = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("SimulacaoFormaPagamento", "this.NUNOTA = ? and this.CODTIPVENDA = ?", new Object[]{nuNota, codTipVenda}));
		BigDecimal indice = BigDecimal.ONE;

		if (!simulacoes.isEmpty()) {
			BigDecimal totalSemJuros = BigDecimal.ZERO;
			BigDecimal totalComJuros = BigDecimal.ZERO;
			Iterator<?> ite = simulacoes.iterator();

			while (ite.hasNext()) {
				DynamicVO simVO = (DynamicVO)ite.next();

				totalSemJuros = totalSemJuros.add(simVO.asBigDecimal("VALOR"));
				totalComJuros = totalComJuros.add(simVO.asBigDecimal("VALORLIQUIDO"));
			}

			try {
				indice = totalSemJuros.divide(totalComJuros, new MathContext(128, RoundingMode.HALF_UP));
				return indice;
			}
			catch (Exception exception)
			{
				// on failure (e.g. zero total) the index stays one
				return indice;
			}
		}

		return indice;
	}

}
