package br.com.meldaria.modelcore.comercial.processors;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.AmbienteImpressaoHelper;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGEUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

public class AmbienteImpressaoNotaHelper extends AmbienteImpressaoHelper {
	/**
	 * A 64-digit HALF_UP context lets divisions with endless quotients, such as 1/3, finish
	 * instead of throwing ArithmeticException.
	 */
	static private final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private DynamicVO cabVO;
	private EntityFacade dwfEntityFacade;
	private TextPlainProcessor.PreparedTextPlain pTextPlain;
	private BigDecimal pesoPadraoCaixa = BigDecimalUtil.ZERO_VALUE;
	private int topImpressaoCupomFiscal = 0;
	/**
	 * Blank fillers with the same widths as the padded fields, so empty columns keep the layout
	 * aligned.
	 */
	private static final String VAZIO_12 = StringUtils.padr("", 12);
	private static final String VAZIO_14 = StringUtils.padr("", 14);
	private static final String VAZIO_15 = StringUtils.padr("", 15);
	private static final String VAZIO_36 = StringUtils.padr("", 36);
	private static final String VAZIO_40 = StringUtils.padr("", 40);

	/**
	 * One ICMS rate slot. Callers pass arrays of at least 10, since every loop reads indexes 0 to
	 * 9.
	 */
	private static class Aliquota {
		BigDecimal aliquota = BigDecimalUtil.ZERO_VALUE;
		BigDecimal baseICMS = BigDecimalUtil.ZERO_VALUE;
		BigDecimal vlrICMS = BigDecimalUtil.ZERO_VALUE;
		boolean temSubst = false;
	}

	/**
	 * Running item totals, later written out by variaveisImpostosTotais.
	 */
	private class TotalItem {
		BigDecimal acuqtd = BigDecimalUtil.ZERO_VALUE;
		BigDecimal liqser = BigDecimalUtil.ZERO_VALUE;
		BigDecimal pesbru = BigDecimalUtil.ZERO_VALUE;
		BigDecimal pesliq = BigDecimalUtil.ZERO_VALUE;
		BigDecimal subliq = BigDecimalUtil.ZERO_VALUE;
		BigDecimal subtot = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totSub = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totcus = BigDecimalUtil.ZERO_VALUE;
		BigDecimal totser = BigDecimalUtil.ZERO_VALUE;
		boolean temIse = false;
		boolean temRed = false;
	}

	/**
	 * With stock loading on, barcode and expiry come from TGFEST by company, product, origin
	 * location and control. If no row is found, vbar01 and vdvl01 stay unset. With loading off,
	 * fixed-width blanks are written instead.
	 */
	private void variaveisEstoque(Map<String, Object> campoItem, ResultSet rsItem) throws Exception {
		if (this.pTextPlain.getCarregaEstoque()) {
			JdbcWrapper jdbc = null;

			try {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				StringBuffer buf = new StringBuffer();
				buf.append(" SELECT CODBARRA, DTVAL");
				buf.append(" FROM TGFEST");
				buf.append(" WHERE CODEMP = :CODEMP");
				buf.append(" AND CODPROD = :CODPROD");
				buf.append(" AND CODLOCAL = :CODLOCAL");
				buf.append(" AND CONTROLE = :CONTROLE");
				sql.setNamedParameter("CODEMP", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODEMP")));
				sql.setNamedParameter("CODPROD", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));
				sql.setNamedParameter("CODLOCAL", BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODLOCALORIG")));
				sql.setNamedParameter("CONTROLE", rsItem.getString("CONTROLE"));
				ResultSet rset = sql.executeQuery(buf);
				if (rset.next()) {
					campoItem.put("vbar01", StringUtils.padr(rset.getString("CODBARRA"), 25));
					campoItem.put("vdvl01", TimeUtils.formataDDMMYYYY(rset.getString("DTVAL")));
				}
			} finally {
				// The JDBC session is closed even when the query throws.
				if (jdbc != null) {
					jdbc.closeSession();
				}
			}
		} else {
			campoItem.put("vbar01", StringUtils.padr("", 25));
			campoItem.put("vdvl01", "  /  /    ");
		}

	}

	private void variaveisExecutanteItens(Map<String, Object> campoItem, ResultSet rsItem) throws Exception {
		// getInt returns 0 for SQL NULL, so a null code counts as empty.
		int codVendItem = rsItem.getInt("CODVEND");
		int codExecItem = rsItem.getInt("CODEXEC");
		boolean vendedorVazio = true;
		boolean executanteVazio = true;
		// With this flag off, no seller or executor keys are written at all.
		if (this.pTextPlain.getExecutante()) {
			if (codVendItem > 0) {
				vendedorVazio = false;
				DynamicVO vendVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor",
						new Object[] { rsItem.getBigDecimal("CODVEND") });
				campoItem.put("codven", StringUtils.padl(Integer.valueOf(vendVO.asInt("CODVEND")), 3));
				campoItem.put("apelid", StringUtils.padr(vendVO.asString("APELIDO"), 15));
				String sufixo = "ven";
				// The keys built here are "nomven", "emailven", "cgccpfven" and "telvenven".
				campoItem.put(new StringBuilder("nom").append(sufixo).toString(),
						StringUtils.padr(vendVO.asString("Parceiro.NOMEPARC"), 36));

				campoItem.put(new StringBuilder("email").append(sufixo).toString(),
						StringUtils.padr(vendVO.asString("Parceiro.EMAIL"), 40));

				campoItem.put(new StringBuilder("cgccpf").append(sufixo).toString(),
						StringUtils.formataCgcCpf(vendVO.asString("Parceiro.CGC_CPF")));

				campoItem.put(new StringBuilder("telven").append(sufixo).toString(),
						StringUtils.formataTelefone(vendVO.asString("Parceiro.TELEFONE")));
			}

			if (codExecItem > 0) {
				executanteVazio = false;
				campoItem.put("codexe", StringUtils.padl(Integer.valueOf(rsItem.getInt("CODEXEC")), 3));
				DynamicVO execVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Vendedor",
						new Object[] { rsItem.getBigDecimal("CODEXEC") });
				campoItem.put("execut", StringUtils.padr(execVO.asString("APELIDO"), 15));
			}

			// These blank widths match the padding used when a seller is found.
			if (vendedorVazio) {
				campoItem.put("codven", StringUtils.padl("", 3));
				campoItem.put("apelid", VAZIO_15);
				String sufixo = "ven";
				campoItem.put(new StringBuilder("nom").append(sufixo).toString(), VAZIO_36);

				campoItem.put(new StringBuilder("email").append(sufixo).toString(), VAZIO_40);

				campoItem.put(new StringBuilder("cgccpf").append(sufixo).toString(), VAZIO_14);

				campoItem.put(new StringBuilder("telven").append(sufixo).toString(), VAZIO_12);
			}

			if (executanteVazio) {
				campoItem.put("codexe", StringUtils.padl("", 3));
				campoItem.put("execut", VAZIO_15);
			}
		}

	}

	private void variaveisFinanceiro() throws Exception {
		DynamicVO finVO;
		int nuNotaFin = this.cabVO.asInt("NUNOTA");
		// For the coupon-print operation type, the origin note is used. -1 means there is none, so
		// the note's own number is kept.
		if (topImpressaoCupomFiscal == this.cabVO.asInt("CODTIPOPER")) {
			nuNotaFin = getNotaOrigem();
			if (nuNotaFin == -1) {
				nuNotaFin = this.cabVO.asInt("NUNOTA");
			}
		}

		StringBuffer buf = new StringBuffer();
		buf.append(" this.NUNOTA = ?");
		buf.append(" AND (this.DESDOBDUPL IS NULL)");
		if (this.pTextPlain.getFinanceiroPendente()) {
			buf.append(" AND this.NUFIN > 0");
		}

		// A setting of 0 means 24 slots. Slots 1 to qtdParcFin are cleared before the real
		// installments are numbered from 1.
		int qtdParcFin = this.pTextPlain.getQtdParcFin() == 0 ? 24 : this.pTextPlain.getQtdParcFin();

		int i;
		for (i = 1; i <= qtdParcFin; ++i) {
			this.addFinanceiroLimpo(i);
		}

		FinderWrapper finder = new FinderWrapper("Financeiro", buf.toString(),
				new Object[] { this.cabVO.asBigDecimalOrZero("NUNOTA") });
		finder.setOrderBy("this.CODEMP, this.DTVENC");
		i = 1;
		double encinc = 0.0D;
		double encext = 0.0D;
		double encfin = 0.0D;
		StringBuffer bufPrazos = new StringBuffer();
		Collection<?> financeiros = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);

		for (Iterator<?> ite = financeiros.iterator(); ite.hasNext(); ++i) {
			finVO = (DynamicVO) ite.next();
			this.addFinanceiro(i, finVO);
			// TIPJURO "1" adds to encinc. Any other value adds to encext and records the days
			// between DTVENC and DTNEG, each followed by a backslash.
			if ("1".equals(finVO.asString("TIPJURO"))) {
				encinc += finVO.asDouble("VLRJURO");
			} else {
				encext += finVO.asDouble("VLRJURO");
				bufPrazos.append(new StringBuilder(String.valueOf(
						TimeUtils.getDifference(finVO.asTimestamp("DTVENC"), this.cabVO.asTimestamp("DTNEG"))))
								.append("\\").toString());
			}
		}

		// Drops the trailing separator, so "30\60\" becomes "30\60".
		if (bufPrazos.length() > 0) {
			this.env.putVariable("qtddia",
					bufPrazos.toString().lastIndexOf("\\") == bufPrazos.toString().length() - 1
							? bufPrazos.toString().substring(0, bufPrazos.toString().length() - 1)
							: bufPrazos.toString());
		} else {
			this.env.putVariable("qtddia", "");
		}

		// encfin stays 0.0 in this method, so encfre equals the freight value.
		this.env.putVariable("encfre",
				StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(encfin + this.cabVO.asDouble("VLRFRETE"))));
		this.env.putVariable("encinc", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(encinc)));
		this.env.putVariable("encext", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(encext)));
		this.env.putVariable("encfin", StringUtils.formatNumeric("###,###,##0.00", Double.valueOf(encfin)));
		// Padding to 250 with '#' keeps the substrings below inside the string, even for a short
		// amount in words.
		String valorNotaEx = StringUtils.padr(
				PrintModelFunctions.extenso(this.cabVO.asBigDecimalOrZero("VLRNOTA")), 250, "#");
		this.env.putVariable("extenso", valorNotaEx);
		this.env.putVariable("extensoL1", valorNotaEx.substring(0, 65));
		this.env.putVariable("extensoL2", valorNotaEx.substring(66, 70));
	}

	private void variaveisIPI(Map<String, Object> campoItem, ResultSet rsItem) throws Exception {
		BigDecimal perIpi = BigDecimalUtil.ZERO_VALUE;
		// The rate is VLRIPI / BASEIPI × 100, rounded to 2 places. For example, 15 / 150 gives
		// 10.00. A zero base skips the division and leaves 0.
		if (rsItem.getDouble("BASEIPI") != 0.0D) {
			perIpi = BigDecimalUtil
					.getRounded((BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRIPI")))
							.divide(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("BASEIPI")), mathCtx)
							.multiply(BigDecimalUtil.valueOf(100L)), 2);
		}

		campoItem.put("vpip01", StringUtils.formatNumeric("#0.00", perIpi));
		if (perIpi.doubleValue() != 0.0D) {
			campoItem.put("vpii01",
					new StringBuilder(String.valueOf(StringUtils.formatNumeric("##", perIpi))).append("%").toString());
		} else {
			// Three spaces keep the column width when there is no rate.
			campoItem.put("vpii01", "   ");
		}

		campoItem.put("vipi01", StringUtils.formatNumeric("#####,##0.00",
				BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("VLRIPI"))));

		try {
			BigDecimal codIpi = getCodIpi(BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("NUNOTA")),
					BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("SEQUENCIA")),
					BigDecimalUtil.getValueOrZero(rsItem.getBigDecimal("CODPROD")));

			DynamicVO ipiVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaIPI",
					new Object[] { codIpi });
			campoItem.put("vcip01", StringUtils.padl(codIpi, 3));
			campoItem.put("vcfi01",
					MGEUtils.applyMask(BuilderHierarqUtil.buildMascara("   aa\\.aa\\.aa\\.aaa;0;"),
							StringUtils.getEmptyAsNull(ipiVO.asString("CODFISIPI")) == null ? "0"
									: ipiVO.asString("CODFISIPI")));
			campoItem.put("vcf201", StringUtils.getNullAsEmpty(ipiVO.asString("CODFISIPI")));
			campoItem.put("vpif01",
					new StringBuilder(
							String.valueOf(StringUtils.stringZero(ipiVO.asBigDecimalOrZero("PERCENTUAL"), 2)))
									.append("%").toString());
			this.variaveisNCM(campoItem, StringUtils.getNullAsEmpty(ipiVO.asString("CODFISIPI")));
		} catch (FinderException e) {
			// no IPI rate registered: the IPI fields stay unset
		}

	}

	private void variaveisImpostosTotais(Aliquota[] aliquotaItem, TotalItem totalItem) throws Exception {
		int i;
		// Rates are present, so the slot totals are scaled to match the header's BASEICMS and
		// VLRICMS.
		if (aliquotaItem[1].aliquota.doubleValue() != 0.0D) {
			BigDecimal baseICMS = BigDecimalUtil.ZERO_VALUE;
			BigDecimal vlrICMS = BigDecimalUtil.ZERO_VALUE;

			for (i = 0; i < 10; ++i) {
				baseICMS = baseICMS.add(aliquotaItem[i].baseICMS);
				vlrICMS = vlrICMS.add(aliquotaItem[i].vlrICMS);
			}

			BigDecimal baseICMSDif = BigDecimalUtil.ZERO_VALUE;
			if (baseICMS.doubleValue() != this.cabVO.asBigDecimalOrZero("BASEICMS").doubleValue()) {
				for (i = 0; i < 10; ++i) {
					// Each slot gets its share of the header base. For example, slots of 100 and
					// 200 with a header of 330 become 110 and 220.
					aliquotaItem[i].baseICMS = BigDecimalUtil
							.getRounded((aliquotaItem[i].baseICMS.divide(baseICMS, mathCtx))
									.multiply(this.cabVO.asBigDecimalOrZero("BASEICMS")), 2);
					baseICMSDif = baseICMSDif.add(aliquotaItem[i].baseICMS);
				}

				// Rounding leftovers go to slot 0. For example, slots 1, 1, 1 scaled to 10 give
				// 3.33 each, totalling 9.99, so slot 0 becomes 3.34.
				if (baseICMSDif.doubleValue() != this.cabVO.asBigDecimalOrZero("BASEICMS").doubleValue()) {
					aliquotaItem[0].baseICMS = aliquotaItem[0].baseICMS.subtract(baseICMSDif)
							.add(this.cabVO.asBigDecimalOrZero("BASEICMS"));
				}
			}

			BigDecimal vlrICMSDif = BigDecimalUtil.ZERO_VALUE;
			if (vlrICMS.doubleValue() != this.cabVO.asBigDecimalOrZero("VLRICMS").doubleValue()) {
				for (i = 0; i < 10; ++i) {
					aliquotaItem[i].vlrICMS = BigDecimalUtil
							.getRounded((aliquotaItem[i].vlrICMS.divide(vlrICMS, mathCtx))
									.multiply(this.cabVO.asBigDecimalOrZero("VLRICMS")), 2);
					vlrICMSDif = vlrICMSDif.add(aliquotaItem[i].vlrICMS);
				}

				if (vlrICMSDif.doubleValue() != this.cabVO.asBigDecimalOrZero("VLRICMS").doubleValue()) {
					aliquotaItem[0].vlrICMS = aliquotaItem[0].vlrICMS.subtract(vlrICMSDif)
							.add(this.cabVO.asBigDecimalOrZero("VLRICMS"));
				}
			}
		} else {
			// With no rate in slot 1, slot 0 carries the header's whole base and value.
			aliquotaItem[0].baseICMS = this.cabVO.asBigDecimalOrZero("BASEICMS");
			aliquotaItem[0].vlrICMS = this.cabVO.asBigDecimalOrZero("VLRICMS");
		}

		String sufixo;
		// Writes vali0 to vali9, vapr0 to vapr9, vbas0 to vbas9 and vvic0 to vvic9. vapr is "*"
		// when the slot has substitution.
		for (i = 0; i < 10; ++i) {
			sufixo = "vali";
			this.env.putVariable(new StringBuilder(sufixo).append(i).toString(),
					StringUtils.formatNumeric("#0", aliquotaItem[i].aliquota));
			sufixo = "vapr";
			this.env.putVariable(new StringBuilder(sufixo).append(i).toString(),
					aliquotaItem[i].temSubst ? "*" : "");
			sufixo = "vbas";
			this.env.putVariable(new StringBuilder(sufixo).append(i).toString(),
					StringUtils.formatNumeric("###,###,##0.00", aliquotaItem[i].baseICMS));

			sufixo = "vvic";
			this.env.putVariable(new StringBuilder(sufixo).append(i).toString(),
					StringUtils.formatNumeric("#####,##0.00", aliquotaItem[i].vlrICMS));
		}

		BigDecimal pesbou = totalItem.pesbru.add(this.cabVO.asBigDecimalOrZero("VLROUTROS"));
		this.env.putVariable("pesbou", StringUtils.formatNumeric("###,##0.00", pesbou));
		// Net weight is scaled to the gross-plus-other-values figure. For example, 80 / 100 × 120
		// gives 96. intValue truncates, so weights under 1 fall through to 0.00.
		if (pesbou.doubleValue() > 0.0D && BigDecimalUtil.getValueOrZero(totalItem.pesliq).intValue() > 0
				&& BigDecimalUtil.getValueOrZero(totalItem.pesbru).intValue() > 0) {
			this.env.putVariable("peslou", StringUtils.formatNumeric("###,##0.00", totalItem.pesliq
					.divide(totalItem.pesbru, mathCtx).multiply(pesbou)));
		} else {
			this.env.putVariable("peslou", StringUtils.formatNumeric("###,##0.00", BigDecimalUtil.ZERO_VALUE));
		}

		// Adds the standard box weight per volume. For example, 50 + 0.5 × 4 gives 52.
		BigDecimal peslcx = totalItem.pesliq
				.add(this.pesoPadraoCaixa.multiply(this.cabVO.asBigDecimalOrZero("QTDVOL")));
		this.env.putVariable("peslcx", StringUtils.formatNumeric("###,##0.00", BigDecimalUtil.getRounded(peslcx, 2)));
		this.env.putVariable("pesbru", StringUtils.formatNumeric("###,##0.00", totalItem.pesbru));
		this.env.putVariable("pesliq", StringUtils.formatNumeric("###,##0.00", totalItem.pesliq));
		// Rounded to whole units but still printed with two decimals.
		this.env.putVariable("acuqtm",
				StringUtils.formatNumeric("###,##0.00", BigDecimalUtil.getRounded(totalItem.acuqtd, 0)));
		this.env.putVariable("acuqtd", StringUtils.formatNumeric("###,##0.00", totalItem.acuqtd));
		this.env.putVariable("subtot", StringUtils.formatNumeric("#####,###,##0.00", totalItem.subtot));
		// The note value with the header and item discounts added back.
		BigDecimal subto2 = this.cabVO.asBigDecimalOrZero("VLRNOTA")
				.add(this.cabVO.asBigDecimalOrZero("VLRDESCTOT"))
				.add(this.cabVO.asBigDecimalOrZero("VLRDESCTOTITEM"));
		this.env.putVariable("subto2", StringUtils.formatNumeric("#####,###,##0.00", subto2));
		this.env.putVariable("subliq", StringUtils.formatNumeric("#####,###,##0.00", totalItem.subliq));
		this.env.putVariable("totite", StringUtils.formatNumeric("#####,###,##0.00",
				totalItem.subliq.subtract(this.cabVO.asBigDecimalOrZero("VLRDESCTOT"))));
		this.env.putVariable("totits", StringUtils.formatNumeric("#####,###,##0.00", totalItem.totSub));
		this.env.putVariable("totser", StringUtils.formatNumeric("#####,###,##0.00", totalItem.totser));
		this.env.putVariable("liqser", StringUtils.formatNumeric("#####,###,##0.00", totalItem.liqser));

		try {
			// Freight over the items' net total minus the header discount. A zero divisor throws
			// and falls back to "0".
			BigDecimal perfre = this.cabVO.asBigDecimalOrZero("VLRFRETE")
					.divide(totalItem.subliq.subtract(this.cabVO.asBigDecimalOrZero("VLRDESCTOT")), mathCtx);
			this.env.putVariable("perfre",
					StringUtils.formatNumeric("#0.00%", perfre.multiply(BigDecimal.valueOf(100L))));
		} catch (Exception e) {
			this.env.putVariable("perfre", StringUtils.formatNumeric("#0.00%", "0"));
		}

		this.env.putVariable("totcus", StringUtils.formatNumeric("#0.00%", totalItem.totcus));
	}
}
