/*
 * Recalculates the PIS and COFINS tax rows stored in ImpostosItemFinanceiro for a single financial
 * title. montaParametrosCalculoPisCofins loads the company and nature records for the title and
 * turns company settings into per-base flags. calcularImpostos then replaces the rows for each
 * enabled base (desdobramento value, discount, interest, fine) by deleting them through
 * excluirImpostos and inserting one COFINS and one PIS row through gravarImposto. getDadosImposto
 * computes each row's base, rate, CST and value. Rows are keyed by NUFIN and TIPBASE, and
 * SEQUENCIA is taken as the current maximum plus one.
 */
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.DateUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Iterator;

/**
 * Stateless holder of static operations; every method reads and writes the database through the
 * DWF entity facade fetched on each call.
 */
public class CalculoPisCofins {

	/**
	 * Does nothing when the params or their financial record are null; empresaVO and naturezaVO
	 * are dereferenced later by getDadosImposto, so callers are expected to fill them, as
	 * montaParametrosCalculoPisCofins does.
	 */
	public static void calcularImpostos(CalculoPisConfinsParams params) throws Exception {
		if (params == null || params.financeiroVO == null) {
			return;
		}

		DynamicVO financeiroVO = params.getFinanceiroVO();
		DynamicVO empresaVO = params.getEmpresaVO();
		DynamicVO naturezaVO = params.getNaturezaVO();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		// The operation type is looked up by the composite key code plus timestamp, and its TIPMOV
		// and REDICMSBCPISCONFINS settings decide the second branch of the desdobramento
		// condition.
		DynamicVO topVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoOperacao",
				new Object[] { financeiroVO.asBigDecimal("CODTIPOPER"), financeiroVO.asTimestamp("DHTIPOPER") });

		// RECDESP is 1 for receivables and -1 for payables; any other value makes both flags
		// false, which disables the discount, interest and fine blocks.
		boolean isReceita = (financeiroVO.asInt("RECDESP") == 1);
		boolean isDespesa = (financeiroVO.asInt("RECDESP") == -1);
		boolean origemFinanceiro = "F".equals(financeiroVO.asString("ORIGEM"));

		boolean origemFinanceiroOrEstoque = "F".equals(financeiroVO.asString("ORIGEM"))
				|| "E".equals(financeiroVO.asString("ORIGEM"));

		// Título gerado por renegociação: possui NURENEG e não possui desdobramento
		boolean tituloOrigemRenegociacao = !StringUtils.isEmpty(financeiroVO.asBigDecimal("NURENEG"))
				&& StringUtils.isEmpty(financeiroVO.asString("DESDOBRAMENTO"));

		// The desdobramento base is recalculated either when the flag is set for a title of origin
		// F that is not a renegotiation, or, regardless of the flag and of renegotiation, for
		// titles of origin F or E whose operation type has TIPMOV "I" and REDICMSBCPISCONFINS "S".
		if ((params.isDesdobramento()
				&& (origemFinanceiro && !tituloOrigemRenegociacao))
				// Se o TOP está configurado para "Reduz base de Icms nas entradas do
				// PIS/Cofins" o cálculo deve ser reduzido! Em financeiros gerados a partir
				// do estoque, o ORIGEM=E também deve ser considerado
				|| (origemFinanceiroOrEstoque && "I".equals(topVO.asString("TIPMOV"))
						&& "S".equals(topVO.asString("REDICMSBCPISCONFINS")))) {
			// Existing rows of the same base are deleted first so a recalculation replaces them
			// instead of adding duplicates; COFINS is inserted before PIS, so it receives the
			// lower SEQUENCIA.
			excluirImpostos(new CalculoPisConfinsParams(financeiroVO, TipoBase.VALOR_DESDOBRAMENTO));
			gravarImposto(financeiroVO, empresaVO, naturezaVO, TipoImposto.CONFINS, TipoBase.VALOR_DESDOBRAMENTO);
			gravarImposto(financeiroVO, empresaVO, naturezaVO, TipoImposto.PIS, TipoBase.VALOR_DESDOBRAMENTO);
		}

		// Discount tax only applies to payables (RECDESP -1) of origin F.
		if ((params.isDesconto() && isDespesa && origemFinanceiro) && !tituloOrigemRenegociacao) {
			excluirImpostos(new CalculoPisConfinsParams(financeiroVO, TipoBase.DESCONTO));
			gravarImposto(financeiroVO, empresaVO, naturezaVO, TipoImposto.CONFINS, TipoBase.DESCONTO);
			gravarImposto(financeiroVO, empresaVO, naturezaVO, TipoImposto.PIS, TipoBase.DESCONTO);
		}

		// Interest and fine taxes only apply to receivables (RECDESP 1) of origin F.
		if ((params.isJuro() && isReceita && origemFinanceiro) && !tituloOrigemRenegociacao) {
			excluirImpostos(new CalculoPisConfinsParams(financeiroVO, TipoBase.JUROS));
			gravarImposto(financeiroVO, empresaVO, naturezaVO, TipoImposto.CONFINS, TipoBase.JUROS);
			gravarImposto(financeiroVO, empresaVO, naturezaVO, TipoImposto.PIS, TipoBase.JUROS);
		}

		if ((params.isMulta() && isReceita && origemFinanceiro) && !tituloOrigemRenegociacao) {
			excluirImpostos(new CalculoPisConfinsParams(financeiroVO, TipoBase.MULTA));
			gravarImposto(financeiroVO, empresaVO, naturezaVO, TipoImposto.CONFINS, TipoBase.MULTA);
			gravarImposto(financeiroVO, empresaVO, naturezaVO, TipoImposto.PIS, TipoBase.MULTA);
		}
		// Runs last on purpose: for a renegotiated title the desdobramento rows written by the
		// TIPMOV "I" branch above are removed again, so such a title ends with no rows of any of
		// the four bases.
		if (tituloOrigemRenegociacao) {
			removeTodosItensImposto(params);
		}
	}

	/**
	 * Deletes the rows of all four bases by issuing four separate deletes, one per base type, for
	 * the same NUFIN.
	 */
	public static void removeTodosItensImposto(CalculoPisConfinsParams params) throws Exception {
		if (params == null || params.financeiroVO == null) {
			return;
		}
		excluirImpostos(new CalculoPisConfinsParams(params.financeiroVO, TipoBase.VALOR_DESDOBRAMENTO));
		excluirImpostos(new CalculoPisConfinsParams(params.financeiroVO, TipoBase.DESCONTO));
		excluirImpostos(new CalculoPisConfinsParams(params.financeiroVO, TipoBase.JUROS));
		excluirImpostos(new CalculoPisConfinsParams(params.financeiroVO, TipoBase.MULTA));

	}

	/**
	 * Deletes the tax rows of one financial title, restricted to the params' base type, or to all
	 * four types when the base type is null.
	 */
	public static void excluirImpostos(CalculoPisConfinsParams params) throws Exception {
		if (params == null || params.financeiroVO == null) {
			return;
		}
		BigDecimal nuFin = params.financeiroVO.asBigDecimalOrZero("NUFIN");
		TipoBase tipoBase = params.getTipoBase();

		// A missing or zero NUFIN means the title has no key yet, so nothing is deleted.
		if (nuFin.compareTo(BigDecimal.ZERO) != 0) {
			StringBuffer where = new StringBuffer();
			where.append("this.NUFIN = ?");

			// A null base type turns on every flag; otherwise exactly one flag is true, so the IN
			// list always has at least one entry.
			Boolean isTipoBaseDesdobramento = (tipoBase == null || tipoBase == TipoBase.VALOR_DESDOBRAMENTO);
			Boolean isTipoBaseDesconto = (tipoBase == null || tipoBase == TipoBase.DESCONTO);
			Boolean isTipoBaseJuros = (tipoBase == null || tipoBase == TipoBase.JUROS);
			Boolean isTipoBaseMulta = (tipoBase == null || tipoBase == TipoBase.MULTA);

			StringBuffer whereTipBase = new StringBuffer();
			// For tipoBase JUROS the filter becomes "this.NUFIN = ? AND this.TIPBASE IN('J') ";
			// for null it becomes IN('V','D','J','M').
			append(whereTipBase, isTipoBaseDesdobramento, TipoBase.VALOR_DESDOBRAMENTO.getTipo());
			append(whereTipBase, isTipoBaseDesconto, TipoBase.DESCONTO.getTipo());
			append(whereTipBase, isTipoBaseJuros, TipoBase.JUROS.getTipo());
			append(whereTipBase, isTipoBaseMulta, TipoBase.MULTA.getTipo());

			if (whereTipBase.length() > 0) {
				where.append(" AND this.TIPBASE IN(").append(whereTipBase).append(") ");
			}

			if (where.length() > 0) {
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				dwfFacade.removeByCriteria(
						new FinderWrapper("ImpostosItemFinanceiro", where.toString(), new Object[] { nuFin }));
			}
		}
	}

	/**
	 * Appends the quoted type letter to the comma-separated IN list only when inclui is true,
	 * adding a comma only after an existing entry.
	 */
	private static void append(StringBuffer buf, boolean inclui, String tipo) throws Exception {
		if (inclui) {
			if (buf.length() > 0) {
				buf.append(",");
			}

			buf.append("'").append(tipo).append("'");
		}
	}

	/**
	 * Builds and inserts one ImpostosItemFinanceiro row for the title, starting from the entity's
	 * default value object and overwriting the key, sequence and computed tax fields.
	 */
	private static void gravarImposto(DynamicVO financeiroVO, DynamicVO empresaVO, DynamicVO naturezaVO,
			TipoImposto tipoImposto, TipoBase tipoBase) throws Exception {

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DadosImposto dadosImpoto = getDadosImposto(financeiroVO, empresaVO, naturezaVO, tipoBase, tipoImposto);

		DynamicVO impostoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("ImpostosItemFinanceiro");
		impostoVO.setProperty("NUFIN", financeiroVO.getProperty("NUFIN"));
		// Rows created here are not tied to a note, so NUNOTA is zero, DIGITADO is "N", and
		// BASERED is the same as the unreduced BASE.
		impostoVO.setProperty("NUNOTA", BigDecimal.ZERO);
		// The sequence is read again before each insert, so the COFINS and PIS rows of a base get
		// consecutive numbers after whatever rows already exist.
		impostoVO.setProperty("SEQUENCIA", getProximaSequencia(financeiroVO.asBigDecimalOrZero("NUFIN")));
		impostoVO.setProperty("DIGITADO", "N");
		impostoVO.setProperty("CODIMP", dadosImpoto.codigoImposto);
		impostoVO.setProperty("TIPBASE", dadosImpoto.tipoBase);
		impostoVO.setProperty("BASE", dadosImpoto.base);
		impostoVO.setProperty("BASERED", dadosImpoto.base);
		impostoVO.setProperty("ALIQUOTA", dadosImpoto.aliquota);
		impostoVO.setProperty("VALOR", dadosImpoto.valor);
		impostoVO.setProperty("CST", dadosImpoto.codigoCST);

		dwfFacade.createEntity("ImpostosItemFinanceiro", (EntityVO) impostoVO);
	}

	/**
	 * Reads MAX(SEQUENCIA) from TGFIIF for the title; with no rows the result is null, becomes
	 * zero and the next sequence is 1; with rows up to 4 it returns 5.
	 */
	private static BigDecimal getProximaSequencia(BigDecimal nuFin) throws Exception {
		BigDecimal sequencialAtual = BigDecimalUtil.getValueOrZero(
				NativeSql.getBigDecimal("MAX(SEQUENCIA)", "TGFIIF", "NUFIN = ?", new Object[] { nuFin }));
		return sequencialAtual.add(BigDecimal.ONE);
	}

	/**
	 * Fills a DadosImposto for one base and tax; fields not set by a branch keep the zero
	 * defaults, and the value is always derived at the end as base times rate over 100.
	 */
	private static DadosImposto getDadosImposto(DynamicVO financeiroVO, DynamicVO empresaVO, DynamicVO naturezaVO,
			TipoBase tipoBase, TipoImposto tipoImposto) throws Exception {
		DadosImposto dadosImpoto = new DadosImposto();
		dadosImpoto.codigoImposto = tipoImposto.getCodImposto();
		dadosImpoto.tipoBase = tipoBase.getTipo();

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO topVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("TipoOperacao",
				new Object[] { financeiroVO.asBigDecimal("CODTIPOPER"), financeiroVO.asTimestamp("DHTIPOPER") });

		// Discount base is VLRDESC plus VLRDESCEMBUT; the rate is company-specific per tax, while
		// both taxes share the CODSTPISCFDESC CST.
		if (TipoBase.DESCONTO.equals(tipoBase)) {
			dadosImpoto.base = financeiroVO.asBigDecimalOrZero("VLRDESC")
					.add(financeiroVO.asBigDecimalOrZero("VLRDESCEMBUT"));
			if (TipoImposto.CONFINS.equals(tipoImposto)) {
				dadosImpoto.aliquota = empresaVO.asBigDecimalOrZero("ALIQCFDESC");
				dadosImpoto.codigoCST = StringUtils.convertToBigDecimal(empresaVO.asString("CODSTPISCFDESC"));
			} else {
				dadosImpoto.aliquota = empresaVO.asBigDecimalOrZero("ALIQPISDESC");
				dadosImpoto.codigoCST = StringUtils.convertToBigDecimal(empresaVO.asString("CODSTPISCFDESC"));
			}
		} else if (TipoBase.JUROS.equals(tipoBase)) {
			// Interest base adds the plain, embedded and negotiated interest and subtracts the
			// released part, e.g. 10 + 2 + 0 - 3 = 9; it can turn negative if the released amount
			// is larger.
			dadosImpoto.base = financeiroVO.asBigDecimalOrZero("VLRJURO")
					.add(financeiroVO.asBigDecimalOrZero("VLRJUROEMBUT"))
					.add(financeiroVO.asBigDecimalOrZero("VLRJURONEGOC"))
					.subtract(financeiroVO.asBigDecimalOrZero("VLRJUROLIB"));
			if (TipoImposto.CONFINS.equals(tipoImposto)) {
				dadosImpoto.aliquota = empresaVO.asBigDecimalOrZero("ALIQCFJUROS");
				dadosImpoto.codigoCST = StringUtils.convertToBigDecimal(empresaVO.asString("CODSTPISCFJUROS"));
			} else {
				dadosImpoto.aliquota = empresaVO.asBigDecimalOrZero("ALIQPISJUROS");
				dadosImpoto.codigoCST = StringUtils.convertToBigDecimal(empresaVO.asString("CODSTPISCFJUROS"));
			}
		} else if (TipoBase.MULTA.equals(tipoBase)) {
			// Fine base is computed the same way as interest, from the VLRMULTA fields, with its
			// own company rate and the shared CODSTPISCFMULT CST.
			dadosImpoto.base = financeiroVO.asBigDecimalOrZero("VLRMULTA")
					.add(financeiroVO.asBigDecimalOrZero("VLRMULTAEMBUT"))
					.add(financeiroVO.asBigDecimalOrZero("VLRMULTANEGOC"))
					.subtract(financeiroVO.asBigDecimalOrZero("VLRMULTALIB"));
			if (TipoImposto.CONFINS.equals(tipoImposto)) {
				dadosImpoto.aliquota = empresaVO.asBigDecimalOrZero("ALIQCFMULT");
				dadosImpoto.codigoCST = StringUtils.convertToBigDecimal(empresaVO.asString("CODSTPISCFMULT"));
			} else {
				dadosImpoto.aliquota = empresaVO.asBigDecimalOrZero("ALIQPISMULT");
				dadosImpoto.codigoCST = StringUtils.convertToBigDecimal(empresaVO.asString("CODSTPISCFMULT"));
			}
		} else if (TipoBase.VALOR_DESDOBRAMENTO.equals(tipoBase)) {
			Timestamp dataAtual = new Timestamp(TimeUtils.getToday());
			boolean encontrouNatureza = false;
			// True only when neither the operation type nor the company has CALCPISCFSFIN set.
			boolean isCalcPisCfsFin = !topVO.asBoolean("CALCPISCFSFIN")
					&& !empresaVO.asBoolean("CALCPISCFSFIN");

			// Quando o TOP ou o parâmetro da Empresa estão configurados para "Calcula
			// PIS/Cofins sobre valor financeiro", a base de cálculo do PIS/Cofins
			// deve ser o valor do desdobramento sem a dedução do ICMS
			if (isCalcPisCfsFin) {
				// ICMS amount is BASEICMS times ALIQICMS divided by BigDecimalUtil.CEM_VALUE; it
				// is subtracted only when positive, so a zero or negative result leaves the base
				// at VLRDESDOB.
				BigDecimal vlrIcmsReduzir = (financeiroVO.asBigDecimalOrZero("BASEICMS")
						.multiply(financeiroVO.asBigDecimalOrZero("ALIQICMS"))).divide(BigDecimalUtil.CEM_VALUE);
				if (vlrIcmsReduzir.compareTo(BigDecimal.ZERO) > 0) {
					dadosImpoto.base = financeiroVO.asBigDecimalOrZero("VLRDESDOB")
							.subtract(vlrIcmsReduzir);
				} else {
					dadosImpoto.base = financeiroVO.asBigDecimalOrZero("VLRDESDOB");
				}
			} else {
				dadosImpoto.base = financeiroVO.asBigDecimalOrZero("VLRDESDOB");
			}

			// Nature-level rate and CST are the defaults; a matching RelacaoNatPisCofins entry
			// below overrides them.
			if (TipoImposto.CONFINS.equals(tipoImposto)) {
				dadosImpoto.aliquota = naturezaVO.asBigDecimalOrZero("ALIQCOFINS");
				dadosImpoto.codigoCST = naturezaVO.asBigDecimalOrZero("CSTCOFINS");
			} else {
				dadosImpoto.aliquota = naturezaVO.asBigDecimalOrZero("ALIQPIS");
				dadosImpoto.codigoCST = naturezaVO.asBigDecimalOrZero("CSTPIS");
			}

			// Scans the nature's PIS/COFINS relations and takes the first one that has both CSTs,
			// a child entry for the title's CODEMP, a start of validity, and a regime date inside
			// the validity window.
			for (Iterator<?> iteNatureza = naturezaVO.asCollection("RelacaoNatPisCofins").iterator(); iteNatureza
					.hasNext();) {
				DynamicVO relacaoNaturezaVO = (DynamicVO) iteNatureza.next();
				// Reset per relation so a match is never carried over from an earlier entry.
				encontrouNatureza = false;
				if (!(relacaoNaturezaVO.asBigDecimal("CSTPIS") == null)
						&& !(relacaoNaturezaVO.asBigDecimal("CSTCOFINS") == null)) {
					for (Iterator<?> iteNaturezaEmp = relacaoNaturezaVO.asCollection("RelacaoNatPisCofinsEmp")
							.iterator(); iteNaturezaEmp.hasNext();) {
						DynamicVO relacaoNaturezaEmpVO = (DynamicVO) iteNaturezaEmp.next();
						if ((financeiroVO.asBigDecimal("CODEMP") != null
								&& relacaoNaturezaEmpVO.asBigDecimalOrZero("CODEMP")
										.compareTo(financeiroVO.asBigDecimal("CODEMP")) == 0)
								&& relacaoNaturezaVO.asTimestamp("DTINIVALIDADE") != null) {
							String regimeEFD = StringUtils.getNullAsEmpty(relacaoNaturezaVO.asString("REGIMEEFD"));

							// An open-ended relation (no DTFIMVALIDADE) is treated as valid up to
							// today's timestamp.
							Timestamp dataFinalValidade = relacaoNaturezaVO.asTimestamp("DTFIMVALIDADE") == null
									? dataAtual
									: relacaoNaturezaVO.asTimestamp("DTFIMVALIDADE");

							// Regime "A" checks the settlement date DHBAIXA, "B" the negotiation
							// date DTNEG, and "C" DTENTSAI falling back to DTNEG; any other
							// REGIMEEFD value, including empty, never matches.
							if (TipoRegime.CAIXA.getTipo().equals(regimeEFD)) {
								if (financeiroVO.asTimestamp("DHBAIXA") != null
										&& DateUtils.checkIfDateIsBetweenTwoDates(
												relacaoNaturezaVO.asTimestamp("DTINIVALIDADE"), dataFinalValidade,
												financeiroVO.asTimestamp("DHBAIXA"))) {
									encontrouNatureza = true;
								}
							} else if (TipoRegime.COMPETENCIA_DATA_NEGOCIACAO.getTipo().equals(regimeEFD)) {
								if (financeiroVO.asTimestamp("DTNEG") != null
										&& DateUtils.checkIfDateIsBetweenTwoDates(
												relacaoNaturezaVO.asTimestamp("DTINIVALIDADE"), dataFinalValidade,
												financeiroVO.asTimestamp("DTNEG"))) {
									encontrouNatureza = true;
								}
							} else if (TipoRegime.COMPETENCIA_DATA_ENTRADA_SAIDA.getTipo().equals(regimeEFD)) {
								Timestamp dataCompetencia = financeiroVO
										.asTimestamp("DTENTSAI") == null
												? financeiroVO.asTimestamp("DTNEG")
												: financeiroVO.asTimestamp("DTENTSAI");

								if (dataCompetencia != null && DateUtils.checkIfDateIsBetweenTwoDates(
										relacaoNaturezaVO.asTimestamp("DTINIVALIDADE"), dataFinalValidade,
										dataCompetencia)) {
									encontrouNatureza = true;
								}
							}
							if (encontrouNatureza) {
								if (TipoImposto.CONFINS.equals(tipoImposto)) {
									dadosImpoto.aliquota = relacaoNaturezaVO.asBigDecimalOrZero("ALIQCOFINS");
									dadosImpoto.codigoCST = relacaoNaturezaVO.asBigDecimalOrZero("CSTCOFINS");
								} else {
									dadosImpoto.aliquota = relacaoNaturezaVO.asBigDecimalOrZero("ALIQPIS");
									dadosImpoto.codigoCST = relacaoNaturezaVO.asBigDecimalOrZero("CSTPIS");
								}
								// Leaves the company loop; the check below then leaves the
								// relation loop, so the first match wins.
								break;
							}
						}
					}
				}
				if (encontrouNatureza) {
					break;
				}
			}
		}

		// The product is divided by 100 at scale 4 with rounding mode 4 (half up) and then rounded
		// to 2 places, e.g. base 1000.00 at rate 1.65 gives 16.5000 and a value of 16.50.
		BigDecimal valorCalculado = dadosImpoto.base.multiply(dadosImpoto.aliquota, BigDecimalUtil.MATH_CTX)
				.divide(new BigDecimal(100), 4, 4);
		dadosImpoto.valor = BigDecimalUtil.getRounded(valorCalculado, 2);

		return dadosImpoto;
	}

	/**
	 * Loads the company financial settings by CODEMP and the nature by CODNAT, and derives the
	 * per-base flags from the company's TRIBPISCF* fields, where only "S" enables a base.
	 */
	public static CalculoPisConfinsParams montaParametrosCalculoPisCofins(DynamicVO financeiroVO) {
		CalculoPisConfinsParams params = new CalculoPisConfinsParams();
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO dadosFinanceiro = financeiroVO;
		DynamicVO dadosEmpresa = null;
		DynamicVO dadosNatureza = null;
		try {
			dadosEmpresa = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro",
					dadosFinanceiro.asBigDecimal("CODEMP"));
			dadosNatureza = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Natureza",
					dadosFinanceiro.asBigDecimal("CODNAT"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Boolean tributaPisCofinsJurosConfigEmpresa = "S".equals(dadosEmpresa.asString("TRIBPISCFJUROS"));
		Boolean tributaPisCofinsMultasConfigEmpresa = "S".equals(dadosEmpresa.asString("TRIBPISCFMULT"));
		Boolean tributaPisCofinsDescontosConfigEmpresa = "S".equals(dadosEmpresa.asString("TRIBPISCFDESC"));

		params.setFinanceiroVO(dadosFinanceiro);
		params.setEmpresaVO(dadosEmpresa);
		params.setNaturezaVO(dadosNatureza);
		// The desdobramento flag depends only on VLRDESDOB being present, not on company settings;
		// a zero value still counts as present.
		params.setDesdobramento((params.getFinanceiroVO().asBigDecimal("VLRDESDOB") != null));
		params.setDesconto(tributaPisCofinsDescontosConfigEmpresa);
		params.setJuro(tributaPisCofinsJurosConfigEmpresa);
		params.setMulta(tributaPisCofinsMultasConfigEmpresa);
		params.setTodos(
				params.isDesconto() && params.isJuro() && params.isMulta() && params.isDesdobramento());
		return params;
	}

	/**
	 * Mutable result of getDadosImposto; every numeric field starts at zero so an unhandled base
	 * type yields a zero-value row.
	 */
	private static class DadosImposto {
		String tipoBase = "";
		BigDecimal base = BigDecimal.ZERO;
		BigDecimal valor = BigDecimal.ZERO;
		BigDecimal aliquota = BigDecimal.ZERO;
		BigDecimal codigoImposto = BigDecimal.ZERO;
		BigDecimal codigoCST = BigDecimal.ZERO;
	}

	/**
	 * CODIMP values written to each row: 6 for PIS and 7 for COFINS.
	 */
	private enum TipoImposto {
		PIS(6), CONFINS(7);

		BigDecimal codImposto;

		TipoImposto(int codImp) {
			this.codImposto = BigDecimal.valueOf(codImp);
		}

		BigDecimal getCodImposto() {
			return codImposto;
		}
	}

	/**
	 * Letters stored in TIPBASE on insert and matched by the IN filter in excluirImpostos;
	 * changing one would stop existing rows from being found and deleted.
	 */
	private enum TipoBase {
		VALOR_DESDOBRAMENTO("V"), DESCONTO("D"), JUROS("J"), MULTA("M");

		String tipo;

		TipoBase(String tipo) {
			this.tipo = tipo;
		}

		String getTipo() {
			return tipo;
		}
	}

	/**
	 * Letters compared against the relation's REGIMEEFD to pick which title date is checked
	 * against the validity window.
	 */
	private enum TipoRegime {
		CAIXA("A"), COMPETENCIA_DATA_NEGOCIACAO("B"), COMPETENCIA_DATA_ENTRADA_SAIDA("C");

		String tipo;

		TipoRegime(String tipo) {
			this.tipo = tipo;
		}

		String getTipo() {
			return tipo;
		}
	}

	/**
	 * Carries the records and flags between montaParametrosCalculoPisCofins and calcularImpostos;
	 * the two-argument constructor builds a delete request that carries only the financial record
	 * and a base type.
	 */
	public static class CalculoPisConfinsParams {
		private DynamicVO financeiroVO;
		private DynamicVO empresaVO;
		private DynamicVO naturezaVO;
		private boolean desdobramento;
		private boolean renegociado;
		private boolean desconto;
		private boolean juro;
		private boolean multa;
		private boolean todos;
		/**
		 * Null means all base types when passed to excluirImpostos.
		 */
		private TipoBase tipoBase;

		public CalculoPisConfinsParams() {
			super();
		}

		public CalculoPisConfinsParams(DynamicVO financeiroVO, TipoBase tipoBase) {
			this.financeiroVO = financeiroVO;
			this.tipoBase = tipoBase;
		}

		public DynamicVO getFinanceiroVO() {
			return financeiroVO;
		}

		public void setFinanceiroVO(DynamicVO financeiroVO) {
			this.financeiroVO = financeiroVO;
		}

		public DynamicVO getEmpresaVO() {
			return empresaVO;
		}

		public void setEmpresaVO(DynamicVO empresaVO) {
			this.empresaVO = empresaVO;
		}

		public DynamicVO getNaturezaVO() {
			return naturezaVO;
		}

		public void setNaturezaVO(DynamicVO naturezaVO) {
			this.naturezaVO = naturezaVO;
		}

		public boolean isDesdobramento() {
			return desdobramento;
		}

		public void setDesdobramento(boolean desdobramento) {
			this.desdobramento = desdobramento;
		}

		public boolean isRenegociado() {
			return renegociado;
		}

		public void setRenegociado(boolean renegociado) {
			this.renegociado = renegociado;
		}

		public boolean isDesconto() {
			return desconto;
		}

		public void setDesconto(boolean desconto) {
			this.desconto = desconto;
		}

		public boolean isJuro() {
			return juro;
		}

		public void setJuro(boolean juro) {
			this.juro = juro;
		}

		public boolean isMulta() {
			return multa;
		}

		public void setMulta(boolean multa) {
			this.multa = multa;
		}

		public boolean isTodos() {
			return todos;
		}

		public void setTodos(boolean todos) {
			this.todos = todos;
		}

		public TipoBase getTipoBase() {
			return tipoBase;
		}

		public void setTipoBase(TipoBase tipoBase) {
			this.tipoBase = tipoBase;
		}
	}
}
