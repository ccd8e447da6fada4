package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class ComercialUtils {
	private static MathContext mathCtx;

	/**
	 * Validar o agrupamento minimo da UnidadePCP somado das vendas
     * @param jdbc
     * @param nuNota
     * @throws Exception
	 */
	public static void validarAgrupamentoMinCpaComLote(JdbcWrapper jdbc, BigDecimal nuNota, BigDecimal codParc) throws Exception
	{
		ResultSet rs = null;
		NativeSql query = null;
		query = new NativeSql(jdbc);
		// Quantities are summed per product and volume, so the multiple is checked on the order
		// total rather than on each item. Only products with TIPCONTEST 'L' are checked. The sum
		// is rounded to the product's DECQTD decimals, or to whole units when DECQTD is null. For
		// example, items of 2.5 and 2.5 give 5, which passes a multiple of 5 even though each item
		// alone would fail.
		query.appendSql(" SELECT X.CODPROD AS CODPROD, X.CODVOL AS CODVOL, ROUND(X.QTDNEG, nullValue(X.DECQTD,0)) AS QTDNEG FROM (");
		query.appendSql(" SELECT ITE.CODPROD, ITE.CODVOL, PRO.DECQTD, SUM(ITE.QTDNEG) AS QTDNEG ");
		query.appendSql(" FROM TGFITE ITE, TGFPRO PRO ");
		query.appendSql(" WHERE ");
		query.appendSql("    ITE.NUNOTA = :NUNOTA AND");
		query.appendSql("    PRO.CODPROD = ITE.CODPROD AND");
		query.appendSql("    PRO.TIPCONTEST = 'L' ");
		query.appendSql(" GROUP BY ITE.CODPROD,ITE.CODVOL, PRO.DECQTD ) X");
		query.setNamedParameter("NUNOTA", nuNota);
		rs = query.executeQuery();
		
		while (rs.next())
		{
			BigDecimal qtdNeg = rs.getBigDecimal("QTDNEG");
			validarAgrupamentoMinCpa(jdbc, qtdNeg, rs.getBigDecimal("CODPROD"), codParc, rs.getString("CODVOL"));
		}
		
		rs.close();
		NativeSql.releaseResources(query);
	}
	
	/**
	 * 
	 * Valida a quantidade de acordo com um agrupamento multiplo
	 * 
	 * @param jdbc Objeto de conexão
	 * @param qtdNeg Quantidade para validação
	 * @param codProd CODPROD do produto pra validar
	 * @param codParc CODPARC do parceiro para validar
	 * @throws Exception
	 */
	public static void validarAgrupamentoMinCpa(JdbcWrapper jdbc, double qtdNeg, BigDecimal codProd, BigDecimal codParc, String codVol) throws Exception
	{
		// BigDecimal.valueOf goes through Double.toString, so 0.1 stays 0.1 instead of its binary
		// expansion, which keeps the remainder test exact.
		validarAgrupamentoMinCpa(jdbc, BigDecimal.valueOf(qtdNeg),codProd,codParc,codVol);
	}
	
	public static void validarAgrupamentoMinCpa(JdbcWrapper jdbc, BigDecimal qtdNeg, BigDecimal codProd, BigDecimal codParc, String codVol) throws Exception
	{
		NativeSql queMinMultpl = null;
		try
		{
			queMinMultpl = new NativeSql(jdbc);
			queMinMultpl.appendSql("SELECT ${user.name}.SNK_MATGIR_GET_MULTCPA(?, ?, ?) FROM DUAL");
			queMinMultpl.addParameter(codProd);
			queMinMultpl.addParameter(codParc);
			queMinMultpl.addParameter(codVol);
			ResultSet rs = queMinMultpl.executeQuery();
			
			if (rs.next())
			{
				BigDecimal mult = BigDecimalUtil.getValueOrZero(rs.getBigDecimal(1));
				
				// A null or zero multiple means no rule applies. This also keeps remainder from
				// dividing by zero.
				if (mult.compareTo(BigDecimal.ZERO) != 0)
				{
					// With quantity 7 and multiple 3 the remainder is 1 and the quantity is
					// rejected. Quantity 7.5 with multiple 2.5 passes.
					if (qtdNeg.remainder(mult).compareTo(BigDecimal.ZERO) != 0)
					{
						StringBuilder sb = new StringBuilder();
						sb.append(I18nServerSideBundle.getString("qtdProduto", ComercialUtils.class)).append(codProd);
						sb.append(I18nServerSideBundle.getString("naoAtendeEspec", ComercialUtils.class));
						sb.append("\n<b>" + I18nServerSideBundle.getString("deveSerMultiplo", ComercialUtils.class)).append(mult).append("</b>");
						sb.append("\n<b>" + I18nServerSideBundle.getString("qtdInformada", ComercialUtils.class)).append(qtdNeg).append("</b>");
						throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02652", new Exception(sb.toString()));
					}
				}
			}
			
			rs.close();
		}
		finally
		{
			NativeSql.releaseResources(queMinMultpl);
		}
	}

	public static void aplicaDescontoPromocionalTipoNegociacao(PrecoUnitarioInfo pui, DynamicVO topVO, DynamicVO tpvVO, BigDecimal codParc, BigDecimal codEmp, Timestamp data, BigDecimal vlrUnitSemTxTpv)
	{
		try
		{
			aplicaDescontoPromocionalTipoNegociacao(pui, topVO, tpvVO, codParc, codEmp, data, vlrUnitSemTxTpv, BigDecimal.ZERO);
		}
		catch (Exception e)
		{
			// Checked exceptions from the full overload are rethrown unchecked, so callers of this
			// overload need no throws clause.
			throw new RuntimeException(e);
		}
	}

	public static void aplicaDescontoPromocionalTipoNegociacao(PrecoUnitarioInfo pui, DynamicVO topVO, DynamicVO tpvVO, BigDecimal codParc, BigDecimal codEmp, Timestamp data, BigDecimal vlrUnitSemTxTpv, BigDecimal percDescFob) throws Exception
	{
		JdbcWrapper jdbc = null;

		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			int tipTabPreco = MGECoreParameter.getParameterAsInt("os.tipo.tabela.preco");
			boolean usaDescontoFOB = (Boolean) MGECoreParameter.getParameter("com.usa.desconto.fob");

			DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{pui.getCodProd()});

			//Calcula o percentual de desconto de acordo com o FOB
			if (usaDescontoFOB && topVO.asBoolean("BONIFICACAO"))
			{
				// For a bonus TOP with FOB discount on, the group's maximum discount replaces
				// percDesc and the promotion lookup is skipped entirely.
				pui.setPercDesc(getDescontoMaximoGrupoProduto(codEmp, prodVO.asBigDecimal("CODGRUPOPROD"), data, pui.getNuTab()));
				return;
			}

			if (!ehDescontoPromocional(topVO, tpvVO))
			{
				return;
			}

			NativeSql sql = new NativeSql(jdbc);
			// When TGFDES has no rows there is no promotion to look up, so the method returns
			// without changes.
			ResultSet rsetTemDesconto = sql.executeQuery("SELECT COUNT(1) FROM TGFDES");
			if (!rsetTemDesconto.next() || rsetTemDesconto.getInt(1) <= 0)
			{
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
			params.codVol = pui.getCodVol();
			params.controle = pui.getControle();

			if (tipTabPreco == 5)
			{
				params.codTab = tpvVO.asBigDecimal("CODTAB");
			}

			DescontoPromocao dp = getPercentualPromocao(params);
			pui.setNuPromocao(dp.nuPromocao);

			BigDecimal taxaPromo = BigDecimal.ZERO;

			// Type 0 is an amount off the price, turned into a percentage: 5 off a unit price of
			// 50 gives 10. A zero unit price leaves the rate at 0, which avoids dividing by zero.
			if (dp.getTipo() == 0)
			{
				if (pui.getVlrUnit().doubleValue() != 0d)
				{
					BigDecimal valorUnit = calculaValorUnitario(pui);

					taxaPromo = BigDecimalUtil.getRounded(dp.valor.divide(valorUnit, mathCtx).multiply(BigDecimal.valueOf(100L)), 6);
				}
			}
			else if (dp.getTipo() == 2)
			{
				if (pui.getVlrUnit().doubleValue() != 0d)
				{
					BigDecimal valorUnit = calculaValorUnitario(pui);

					if ("D".equals(tpvVO.asString("DESCPROM")) || "S".equals(tpvVO.asString("DESCPROM")))
					{
						if (vlrUnitSemTxTpv != null && MGECoreParameter.getParameterAsBoolean("mgecom.considera.base.cheia.desc.promocional.tpv.considerar.sempre") && "E".equals(tpvVO.asString("TIPTAXA")))
						{
							valorUnit = vlrUnitSemTxTpv;
						}
					}

					BigDecimal valorPromocao = dp.valorVenda;

					if (BigDecimalUtil.getValueOrZero(percDescFob).compareTo(BigDecimal.ZERO) != 0)
					{
						valorPromocao = valorPromocao.subtract(valorPromocao.multiply(BigDecimalUtil.getValueOrZero(percDescFob), mathCtx).divide(BigDecimal.valueOf(100L)));
						valorPromocao = BigDecimalUtil.getRounded(valorPromocao, 6);
					}

					taxaPromo = BigDecimalUtil.getRounded(valorUnit.subtract(valorPromocao).divide(valorUnit, mathCtx).multiply(BigDecimal.valueOf(100L)), 6);
				}
			}
			else
			{
				// Any other type, including percentage type 1, uses the value as the rate.
				taxaPromo = dp.valor;
			}

			boolean ehTopEmMoeda = "S".equals(topVO.asString("OPERCOMMOEDA"));
			boolean ehDescontoEmPercentual = dp.getTipo() == 1;

			// In a TOP that operates in currency, only percentage promotions are applied.
			if (!ehTopEmMoeda || ehDescontoEmPercentual)
			{
				boolean ehDescPorQtdComPercDescZero = taxaPromo.doubleValue() == 0d && BigDecimalUtil.getValueOrZero(dp.getNuPromocao()).compareTo(BigDecimal.ZERO) != 0 && dp.isDescontoPorQuantidade();

				//Origem PDV web aceita desconto promocional de 0%
				boolean isFromPDVWeb = JapeSession.getPropertyAsBoolean("mgecom.cac.origem.pdv.web", false);

				// A zero rate is dropped unless it comes from a numbered quantity promotion or the
				// sale originates from PDV web.
				if (taxaPromo.doubleValue() == 0d && !ehDescPorQtdComPercDescZero && !isFromPDVWeb)
				{
					return;
				}

				//TPV com juros "I" e desconto promocional "O": abate o valor da promocao direto do valor unitario
				if ("I".equals(tpvVO.asString("TIPJURO")) && "O".equals(tpvVO.asString("DESCPROM")) && dp.tipo == 0)
				{
					pui.setVlrUnit(pui.getVlrUnit().subtract(dp.valor));
					pui.setCalculaDesconto(false);
				}
				else if ("O".equals(tpvVO.asString("DESCPROM")))
				{
					boolean aplicarTxJurosAposDescontoPromocional = MGECoreParameter.getParameterAsBoolean("mge.aplica.juros.tpv.apos.desconto.promocional");
					if ( (aplicarTxJurosAposDescontoPromocional && JapeSession.getProperty("CabecalhoNota.old.tipneg") != null) || BigDecimalUtil.getValueOrZero(percDescFob).compareTo(BigDecimal.ZERO) != 0)
					{
						pui.setPercDescTGFDES(taxaPromo);
						pui.setPercDesc(taxaPromo);
					}
					else
					{
						// The promotion adds to the existing discount, so 5 plus a 10 promotion
						// gives 15.
						pui.setPercDescTGFDES(pui.getPercDesc().add(taxaPromo));
						pui.setPercDesc(pui.getPercDesc().add(taxaPromo));
					}
					pui.setCalculaDesconto(true);
				}
				else if ("M".equals(tpvVO.asString("DESCPROM")))
				{
					// "M" keeps whichever discount is larger.
					if (taxaPromo.doubleValue() > pui.getPercDesc().doubleValue())
					{
						pui.setPercDescTGFDES(taxaPromo);
						pui.setPercDesc(taxaPromo);
						pui.setCalculaDesconto(true);
					}
				}
				else if ("D".equals(tpvVO.asString("DESCPROM")) && prodVO.getProperty("DESCMAX") != null && prodVO.asBigDecimal("DESCMAX").compareTo(BigDecimal.ZERO) == 0)
				{
					pui.setPercDescTGFDES(BigDecimalUtil.getValueOrZero(tpvVO.asBigDecimal("DESCMAX")));
					pui.setPercDesc(BigDecimalUtil.getValueOrZero(tpvVO.asBigDecimal("DESCMAX")));
					pui.setCalculaDesconto(true);
				}
				else if ("S".equals(tpvVO.asString("DESCPROM")))
				{
					pui.setPercDescTGFDES(taxaPromo);
					pui.setPercDesc(taxaPromo);
					pui.setCalculaDesconto(true);
				}
				else if (!"L".equals(tpvVO.asString("DESCPROM")))
				{
					pui.setPercDescTGFDES(taxaPromo);
					pui.setPercDesc(taxaPromo);
					pui.setCalculaDesconto(true);
				}

				//TPV com desconto promocional "D" ou "S" e taxa "E": o valor unitario (e o custo, se igual a ele)
				//volta para o valor sem a taxa da TPV
				if (("D".equals(tpvVO.asString("DESCPROM")) || "S".equals(tpvVO.asString("DESCPROM"))) && vlrUnitSemTxTpv != null && MGECoreParameter.getParameterAsBoolean("mgecom.considera.base.cheia.desc.promocional.tpv.considerar.sempre") && "E".equals(tpvVO.asString("TIPTAXA")))
				{
					// Cost is compared before the unit price changes. It follows the unit price
					// only if the two were equal.
					if (pui.getVlrUnit().compareTo(pui.getVlrCus()) == 0)
					{
						pui.setVlrCus(vlrUnitSemTxTpv);
					}
					pui.setVlrUnit(vlrUnitSemTxTpv);
				}

				if (dp.isDescontoPorQuantidade())
				{
					// For a quantity promotion of type 0, the value is a price ceiling. The
					// percentage is cleared and the price is only lowered, never raised.
					if (dp.getTipo() == 0)
					{
						pui.setPercDescTGFDES(BigDecimal.ZERO);
						pui.setPercDesc(BigDecimal.ZERO);
						if (pui.getVlrUnit().compareTo(dp.getValor()) > 0)
						{
							pui.setVlrUnit(dp.getValor());
						}
					}
					else
					{
						pui.setPercDescTGFDES(dp.valor);
						pui.setPercDesc(dp.valor);
					}
				}

				// The && binds tighter than ||. A nonzero promotion percentage, or a zero one from
				// a quantity rule, unlocks the typed discount fields and locks the computed ones.
				if ((BigDecimalUtil.getValueOrZero(pui.getPercDescTGFDES()).doubleValue() != 0d || pui.getPercDescTGFDES() != null && ehDescPorQtdComPercDescZero) && incluirDescontoItemPromocao())
				{
					pui.setPercDescDigitadoReadOnly(false);
					pui.setVlrDescDigitadoReadOnly(false);
					pui.setPercDescReadOnly(true);
					pui.setVlrDescReadOnly(true);
				}

				// The promotion's local replaces the origin only when it is nonzero and the TOP's
				// stock settings allow it.
				if (dp.codLocal.compareTo(BigDecimal.ZERO) != 0
						&& (!topVO.asBoolean("ADIARATUALEST") || "L".equals(pui.getStatusNota()))
						&& ("R".equals(topVO.asString("ATUALEST"))
						|| "M".equals(pui.getUsoProd()) && topVO.asInt("ATUALESTMP") == -1
						|| (!"M".equals(pui.getUsoProd()) && "B".equals(topVO.asString("ATUALEST")))))
				{
					pui.setCodLocalOrig(dp.codLocal);
					pui.setCodLocalOrigReadOnly(true);
				}
			}
		}
		finally
		{
			// Runs on every early return as well, so the session opened above is always closed.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private static BigDecimal calculaValorUnitario(PrecoUnitarioInfo pui) throws Exception
	{
		// Com desconto promocional por volume, converte o valor unitario pelo volume alternativo
		BigDecimal valorUnit = pui.getVlrUnit();
		// Conversion happens only when both the parameter and the session property are set. "D"
		// divides by QUANTIDADE and anything else multiplies, so 12 per box with QUANTIDADE 12
		// gives 1.
		if (MGECoreParameter.getParameterAsBoolean("mgecom.aplicar.desconto.promocional.por.volume") && JapeSession.getPropertyAsBoolean("desc.por.volume.incluido.consulta.produto", Boolean.FALSE))
		{
			//DV Volume Alternativo
			DynamicVO volumeAlternativoVO = UnidadeProdutoUtils.getVolumeAlternativo(pui.codProd, pui.codVol, pui.controle);
			if (volumeAlternativoVO != null)
			{
				if ("D".equals(volumeAlternativoVO.asString("DIVIDEMULTIPLICA")))
				{
					valorUnit = valorUnit.divide(volumeAlternativoVO.asBigDecimal("QUANTIDADE"), mathCtx);
				}
				else
				{
					valorUnit = valorUnit.multiply(volumeAlternativoVO.asBigDecimal("QUANTIDADE"));
				}
			}

		}
		return valorUnit;

	}

	public static boolean ehDescontoPromocional(DynamicVO topVO, DynamicVO tpvVO)
	{
		// Both the TPV DESCPROM flag and ehVenda on the TOP's TIPMOV must be true.
		return tpvVO.asBoolean("DESCPROM") && ehVenda(topVO.asString("TIPMOV"));
	}

}
