package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class CentralFaturamento {
	/**
	 * 64 digits keep the full quantity x unit price product before it is reduced to two decimals.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);

	// CONFIGURAÇÕES
	private ConfiguracaoFaturamento cfg;

	// NOTA DE ORIGEM
	private DynamicVO cabOrigemVO;

	// TOP DE FATURAMENTO
	private DynamicVO topFaturaVO;

	// BARRAMENTO
	
	private EntityFacade dwfEntityFacade;

	private JdbcWrapper jdbcWrapper;

	private Map<BigDecimal, BigDecimal> topConsignacaoPorEmpresa;

	// MAPA DE TOPS
	private Map<BigDecimal, DynamicVO> topsPorCodTipOper;

	// PARÂMETROS

	private String paramTopsConsignacaoCompra;
	private String paramTopsConsignacaoVenda;
	private boolean paramImpFiscalTrunca;
	private boolean paramTaxaBolTpv;
	private double paramPercAjusteVendaIntercompany;

	/**
	 * Throws when no note is selected, so the query below always has at least one NUNOTA
	 * placeholder. Returns zero when no item of the product is found in the notes.
	 */
	private BigDecimal getPrecoMedioVenda(BigDecimal codProd, Collection<BigDecimal> notasSelecao) throws Exception {
		if (notasSelecao.isEmpty()) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04655", new Exception("Ao menos uma nota deve ser selecionada para realizar esta operação."));
		}
		NativeSql sql = new NativeSql(jdbcWrapper);
		StringBuffer queItensInterCompany = new StringBuffer();
		queItensInterCompany.append("SELECT ");
		queItensInterCompany.append("  CODPROD, ");
		queItensInterCompany.append("  AVG(VLRTOT - VLRDESC)  AS MEDIA ");
		queItensInterCompany.append("FROM TGFITE ");
		queItensInterCompany.append("WHERE ");

		if (notasSelecao.size() == 1) {
			queItensInterCompany.append("NUNOTA = ? ");
		} else {
			queItensInterCompany.append("NUNOTA in ( ");
			Iterator<BigDecimal> ite = notasSelecao.iterator();
			while (ite.hasNext()) {
				BigDecimal nuNota = ite.next();
				queItensInterCompany.append("?");
				if (ite.hasNext()) {
					queItensInterCompany.append(",");
				}
			}
			queItensInterCompany.append(") ");
		}

		sql.addParameter(notasSelecao);
		queItensInterCompany.append(" AND CODPROD = ? ");
		sql.addParameter(codProd);

		queItensInterCompany.append("GROUP BY CODPROD ");
		sql.appendSql(queItensInterCompany.toString());

		ResultSet rset = sql.executeQuery();
		if (rset.next()) {
			// %DE AJUSTE DE VENDA INTER COMPANY ENTRE EMPRESAS DO GRUPO
			return BigDecimal.valueOf(rset.getDouble("MEDIA") + rset.getDouble("MEDIA") * paramPercAjusteVendaIntercompany / 100);
		}
		return BigDecimal.ZERO;
	}

	// OBTÉM A TABELA DE PREÇO INTERCOMPANY INFORMADA NA CONFIGURAÇÃO
	private BigDecimal getPrecoTabelaIntercompany(BigDecimal codProd, BigDecimal codLocal, String controle, Timestamp data) throws Exception {
		// Uses the table version in force today: the latest DTVIGOR not after today. The date
		// passed in only reaches the price lookup.
		Collection<?> tabsInterCompany = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TabelaPreco",
				"this.DTVIGOR = (SELECT MAX(TAB.DTVIGOR) FROM TGFTAB TAB WHERE TAB.CODTAB = this.CODTAB AND TAB.DTVIGOR <= ?) AND this.CODTAB = ?", new Object[] { new Timestamp(TimeUtils.getToday()), cfg.getCodTabPrecoInterCompany() }));
		if (tabsInterCompany.isEmpty()) {
			return BigDecimal.ZERO;
		}

		DynamicVO tabInterCompanyVO = (DynamicVO) tabsInterCompany.iterator().next();

		return ComercialUtils.obtemPreco3(jdbcWrapper, tabInterCompanyVO.asBigDecimal("NUTAB"), codProd, codLocal, data, controle);
	}

	private String getProvisao(boolean copia, String tipMov, String statusNota) {
		if ("P".equals(topFaturaVO.asString("TIPATUALFIN"))) {
			return "S";
		}

		// A "P" in TIPATUALFIN forces provision. Otherwise provision holds only for a non-copy
		// sale or purchase whose status is not "L".
		return (!copia && ("V".equals(tipMov) || "C".equals(tipMov)) && !"L".equals(statusNota)) ? "S" : "N";
	}

	private double getTaxaBoleta(BigDecimal nuNota) throws Exception {
		NativeSql queTaxaBoleta = new NativeSql(jdbcWrapper);
		queTaxaBoleta.loadSql(CentralFaturamento.class, "queTaxaBoleta.sql");

		// With the parameter on, the TAX_BOL block of the SQL is enabled. The result is rounded to
		// two decimals.
		if (paramTaxaBolTpv) {
			queTaxaBoleta.removeSQLComment("TAX_BOL");
		}
		queTaxaBoleta.setNamedParameter("NUNOTA", nuNota);

		ResultSet rset = queTaxaBoleta.executeQuery();

		if (rset.next()) {
			return BigDecimalUtil.getRoundedDouble(rset.getDouble(1), 2);
		}

		return 0.0;
	}

	private int getTopSeparacaoAsInt(DynamicVO topOrigemVO, DynamicVO cabOrigemVO) throws Exception {
		DynamicVO topSeparacaoVO = ComercialUtils.getTopSeparacaoVO(topOrigemVO, cabOrigemVO);
		// Zero stands for "no separation operation type".
		return topSeparacaoVO != null ? topSeparacaoVO.asInt("CODTIPOPER") : 0;
	}

	/**
	 * Getter de atributo em cache
	 */
	private DynamicVO getTipoOperacao(BigDecimal codTipOper) throws Exception {
		DynamicVO topVO = topsPorCodTipOper.get(codTipOper);

		// A lookup that returns null is stored, but it is fetched again on the next call because
		// get still returns null.
		if (topVO == null) {
			topVO = ComercialUtils.getTipoOperacao(codTipOper);
			topsPorCodTipOper.put(codTipOper, topVO);
		}

		return topVO;
	}

	private int getTopConsignacao() throws Exception {
		String tops;
		if ("V".equals(cfg.getTipMovDest())) {
			tops = paramTopsConsignacaoVenda;
		} else if ("C".equals(cfg.getTipMovDest())) {
			tops = paramTopsConsignacaoCompra;
		} else {
			return 0;
		}

		// Zero means no consignment operation type. It is also what a matching row with a null
		// CODTIPOPER yields.
		if (StringUtils.getEmptyAsNull(tops) == null) {
			return 0;
		}

		BigDecimal codEmp = cabOrigemVO.asBigDecimal("CODEMP");

		BigDecimal codTop = topConsignacaoPorEmpresa.get(codEmp);

		if (codTop == null) {
			// Only the first matching restriction is used.
			Collection<?> restricoesTops = dwfEntityFacade.findByDynamicFinderAsVO(
					new FinderWrapper("RestricaoTop", "this.TIPREST = ? and this.CODCOLREST = ? and this.CODTIPOPER IN (" + tops + ")", new Object[] { "E", codEmp }));

			if (restricoesTops.isEmpty()) {
				// A miss is cached as zero, so the same company is not queried again.
				topConsignacaoPorEmpresa.put(codEmp, BigDecimal.ZERO);
				return 0;
			}

			DynamicVO topVO = (DynamicVO) restricoesTops.iterator().next();
			codTop = topVO.asBigDecimalOrZero("CODTIPOPER");
			topConsignacaoPorEmpresa.put(codEmp, codTop);
		}

		return codTop.intValue();
	}

	private BigDecimal getVlrBaixado(DynamicVO finVO) throws Exception {
		try {
			// Reads the row whose NUFIN is the negative of this one. Any failure gives zero
			// instead of an error.
			return BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("VLRDESDOB", "TGFFIN", "NUFIN = ?", finVO.asBigDecimalOrZero("NUFIN").multiply(BigDecimal.valueOf(-1))));
		} catch (Exception e) {
		}
		return BigDecimal.ZERO;
	}

	private BigDecimal getVlrTotal(DynamicVO cabVO, BigDecimal qtdNeg, BigDecimal vlrUnit) throws Exception {
		// Fiscal coupons may cut to two places instead of rounding. For example, 3 x 1.555 = 4.665
		// before that step.
		if (paramImpFiscalTrunca && (ehCupomFiscal(cabVO) || ComercialUtils.ehCupomFiscalPreVendaDAV(cabVO, cabVO.asDymamicVO("TipoOperacao")))) {
			return BigDecimalUtil.truncateMGE(qtdNeg.multiply(vlrUnit, mathCtx), 2);
		}

		return BigDecimalUtil.getRounded(qtdNeg.multiply(vlrUnit, mathCtx), 2);
	}

	private void gravaNaTGFNum(BigDecimal nroLote, String arquivo) throws Exception {
		// Numbering is always kept under company 1. The row is created on first use, and after
		// that only ULTCOD is overwritten.
		Collection<?> numeros = dwfEntityFacade.findByDynamicFinder(
				new FinderWrapper("ControleNumeracao", "this.CODEMP = ? and this.ARQUIVO = ?", new Object[] { BigDecimal.ONE, arquivo }));

		if (numeros.isEmpty()) {
			DynamicVO numeroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ControleNumeracao");
			numeroVO.setProperty("ARQUIVO", arquivo);
			numeroVO.setProperty("CODEMP", BigDecimal.ONE);
			numeroVO.setProperty("NOMEARQ", "Nro Lote MP Autom.");
			numeroVO.setProperty("ULTCOD", nroLote);

			dwfEntityFacade.createEntity("ControleNumeracao", (EntityVO) numeroVO);
		} else {
			PersistentLocalEntity numeroEntity = (PersistentLocalEntity) numeros.iterator().next();

			DynamicVO numeroVO = (DynamicVO) numeroEntity.getValueObject();
			numeroVO.setProperty("ULTCOD", nroLote);

			numeroEntity.setValueObject((EntityVO) numeroVO);
		}
	}
}
