/*
 * Computes the "other taxes" rows (entity ImpostoNota) of one commercial note, either for the
 * whole note or for a single item, and also computes the monthly retention variant of those taxes.
 * calcular sets the shared note, item and freight state, deletes the automatic rows, and loads the
 * active non-monthly taxes from the session cache or the database. For each tax with a usable
 * rate, calcularImposto and calculaGravaImpostoNota build a base per item from its net value, cost
 * or table price, plus a share of the freight. gravarImpostoNota then creates or updates the rows,
 * or holds grouped taxes in mapGrupoVlrMin until calcular compares each group with its minimum.
 * reterImpostoMensalNota works on its own path: inicializaVariaveis sets notaVO and ehCompra,
 * which the month queries read.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.AliquotaImpostoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ProcedureCaller;
import br.com.meldaria.modelcore.util.ValidationMessages;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

/**
 * Keeps mutable per-note state (notaVO, itemNotaVO, baseAcumulada, mapGrupoVlrMin) between calls,
 * so an instance should work on one note calculation at a time. The parameters read by the
 * constructor stay fixed for the life of the instance.
 */
public class OutrosImpostosNotaHelpper {

	/**
	 * JapeSession key for the list of active non-monthly taxes. Once the list is stored, later
	 * calcular calls in the same session reuse it instead of querying Imposto again.
	 */
	private static final String IMPOSTOS_ITEM_SESSION_PROPERTY_ID = "OutrosImpostosNotaHelper.impostos.item";

	/**
	 * Collects warnings. Here only reterImpostoMensalNota adds one, when the amount to retain has
	 * to be capped by the note balance.
	 */
	public ValidationMessages mensagens;
	private CabecalhoNotaVO notaVO;
	private EntityFacade dwfEntityFacade;
	/**
	 * The item being recalculated, or null when the whole note is processed. It is replaced on
	 * every calcular call and read by apagarImpostos and the base calculations.
	 */
	private ItemNotaVO itemNotaVO;
	/**
	 * Set by inicializaVariaveis: true when the TIPMOV code appears in "C-O-E". The month queries
	 * then filter by DTENTSAI instead of DTNEG.
	 */
	private boolean ehCompra;
	private boolean paramCalculaImpostosMP;
	private boolean paramCalculaImpostosMensaisNota;
	private boolean paramCustoPorControle;
	private boolean paramCustoPorEmpresa;
	private boolean paramCustoPorLocal;
	private boolean paramIssRetidoPorOutrosImpostos;
	/**
	 * Only stored and returned by this code; nothing here reads it during a calculation.
	 */
	private boolean consideraContextoNotaOutrosImpostos;
	/**
	 * Maps the group code (GRUPOVLRMIN) to the rows computed for taxes in that group. calcular
	 * creates a new map, gravarImpostoNota fills it, and calcular writes a group only when its
	 * total reaches the group minimum.
	 */
	private Map<String, Collection<ImpostoNotaVO>> mapGrupoVlrMin = null;
	/**
	 * Running sum of the freight shares given to the items before the last one. The last item gets
	 * VLRFRETE minus this sum, so rounding never changes the total. Example: freight 10.00 split
	 * over three equal items gives 3.33 and 3.33, then the last gets 10.00 - 6.66 = 3.34.
	 */
	private BigDecimal baseAcumulada;
	/**
	 * Used when dividing freight by the summed item value, so a quotient that never ends is
	 * rounded to 16 digits instead of throwing ArithmeticException.
	 */
	private final MathContext MATH_CTX = new MathContext(16, RoundingMode.HALF_UP);


	/**
	 * Each of the six parameters is cast to Boolean and unboxed, so each must resolve to a
	 * non-null Boolean or the constructor throws NullPointerException.
	 */
	public OutrosImpostosNotaHelpper() throws Exception {
		this.paramCustoPorEmpresa = (Boolean)MGECoreParameter.getParameter("controla.custo.empresa");
		this.paramCalculaImpostosMensaisNota = (Boolean)MGECoreParameter.getParameter("com.calc.impostos.mensais.nota");
		this.paramCustoPorLocal = (Boolean)MGECoreParameter.getParameter("controla.custo.local");
		this.paramCustoPorControle = (Boolean)MGECoreParameter.getParameter("controla.custo.controle");
		this.paramCalculaImpostosMP = (Boolean)MGECoreParameter.getParameter("com.calc.impostos.mp");
		this.paramIssRetidoPorOutrosImpostos = (Boolean)MGECoreParameter.getParameter("com.iss.retido.outros.impostos");
		
		this.consideraContextoNotaOutrosImpostos = false;
		this.mensagens = new ValidationMessages();
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	}

	public void setItemNota(ItemNotaVO itemNota)
	{
		this.itemNotaVO = itemNota;
	}

	public boolean isConsideraContextoNotaOutrosImpostos()
	{
		return this.consideraContextoNotaOutrosImpostos;
	}

	public void setConsideraContextoNotaOutrosImpostos(boolean consideraContextoNotaOutrosImpostos) {
		this.consideraContextoNotaOutrosImpostos = consideraContextoNotaOutrosImpostos;
	}

	/**
	 * Deletes the automatic rows (DIGITADO = 'N') of the note before a recalculation, so rows that
	 * users typed are kept. It needs notaVO to be set already, which calcular does first. An item
	 * without SEQUENCIA has not been saved yet, so nothing is deleted for it.
	 */
	public void apagarImpostos(boolean apenasCodTrib60) throws Exception
	{
		if ((this.itemNotaVO != null) && (this.itemNotaVO.getSEQUENCIA() == null)) {
			return;
		}
		Collection params = new ArrayList();
		StringBuffer buf = new StringBuffer();
		buf.append("this.NUNOTA = ? ");

		// When this parameter holds a positive tax code, rows of that tax are kept. A zero or
		// missing value adds no exclusion, and the parameter is read again below to bind the same
		// code.
		BigDecimal codImpGarantidoIntegral = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.codigo.imposto.garantido.integral"));
		if (codImpGarantidoIntegral.compareTo(BigDecimal.ZERO) > 0) {
			buf.append("AND this.CODIMP <> ? ");
		}

		// Both placeholders get the same value. A zero selects every row of the note. An item
		// sequence selects that item's rows plus the rows at note level with SEQUENCIA 0. Example:
		// item 3 deletes sequences 3 and 0 only.
		buf.append("AND ( ? = 0 OR this.SEQUENCIA = ? OR this.SEQUENCIA = 0) ");

		buf.append("AND this.DIGITADO = 'N' ");

		params.add(this.notaVO.getNUNOTA());
		if (codImpGarantidoIntegral.compareTo(BigDecimal.ZERO) > 0) {
			params.add((BigDecimal)MGECoreParameter.getParameter("com.codigo.imposto.garantido.integral"));
		}
		// When any active freight tax exists, zero is bound even for a single item. Every item's
		// freight share depends on the other items, so the freight-tax rows of all sequences are
		// deleted (the EXISTS filter further down limits this to freight taxes).
		if (((this.itemNotaVO != null) && !hasImpFrete())){
				params.add(this.itemNotaVO.getSEQUENCIA());
				params.add(this.itemNotaVO.getSEQUENCIA());
		}
		else {
				params.add(BigDecimal.ZERO);
				params.add(BigDecimal.ZERO);
		}

		if (apenasCodTrib60)
		{
			// In the CODTRIB 60 mode, only taxes whose USARPRECOCUSTO is set and differs from 'P'
			// are deleted, matching the taxes the loop in calcular recalculates.
			buf.append(" AND EXISTS (SELECT 1 FROM TGFIMC IMC WHERE IMC.CODIMP = this.CODIMP AND IMC.USARPRECOCUSTO IS NOT NULL AND IMC.USARPRECOCUSTO <> 'P')");
		}
		
		if (hasImpFrete()) {
			buf.append(" AND EXISTS (SELECT 1 FROM TGFIMC IMC WHERE IMC.CODIMP = this.CODIMP AND IMC.IMPFRETE = 'S')");
		}

		FinderWrapper delFinder = new FinderWrapper("ImpostoNota", buf.toString(), params.toArray());
		this.dwfEntityFacade.removeByCriteria(delFinder);
	}

	public void calcular(CabecalhoNotaVO notaVO) throws Exception {
		calcular(notaVO, null, false);
	}

	public void calcular(CabecalhoNotaVO notaVO, ItemNotaVO itemNotaVO) throws Exception {
		calcular(notaVO, itemNotaVO, false);
	}

	/**
	 * Main entry point. Steps: reject a zero note number, reset the shared state, delete the
	 * automatic rows, and recompute each tax. Then write the grouped rows that reach their
	 * minimum, optionally set the ISS retained flag, and finally call the database procedure
	 * SNK_FIX_OUTROS_IMP_NOTA. When TGFIMA has no rows, only the deletion takes effect.
	 */
	public void calcular(CabecalhoNotaVO notaVO, ItemNotaVO itemNotaVO, boolean apenasCodTrib60) throws Exception
	{
		// Checked before any field changes, so a rejected call leaves the previous state
		// untouched.
		if (notaVO.asInt("NUNOTA") == 0) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02483", new IllegalArgumentException("NUNOTA n\u00e3o pode ser NULO ou ZERO."));
		}
		this.notaVO = notaVO;
		this.itemNotaVO = itemNotaVO;
		// Reset here because calcularImposto only clears it between its two phases, and a value
		// left from an earlier note would distort the first freight remainder.
		this.baseAcumulada = BigDecimal.ZERO;

		apagarImpostos(apenasCodTrib60);
		boolean hasTGFIMA = hasTGFIMA();
		if(hasTGFIMA) {
			Collection<ImpostoVO> impostos = null;
			// A null value means this session has no cached list yet. The list stored here is
			// reused for the rest of the session, including by later helper instances.
			Collection impostosCachedValue = (Collection)JapeSession.getProperty(OutrosImpostosNotaHelpper.IMPOSTOS_ITEM_SESSION_PROPERTY_ID);
			this.mapGrupoVlrMin = new HashMap();
			if (impostosCachedValue == null)
			{
				FinderWrapper finder = new FinderWrapper("Imposto", null, "this.ATIVO = 'S' and this.CALCBASEMENSAL <> 'S' and this.CODIMP >= 0");
				finder.setOrderBy("this.CODIMP");
				impostos = this.dwfEntityFacade.findByDynamicFinderAsVO(finder, ImpostoVO.class);
				JapeSession.putProperty(OutrosImpostosNotaHelpper.IMPOSTOS_ITEM_SESSION_PROPERTY_ID, impostos);
			} else {
				impostos = (Collection)impostosCachedValue;
			}

			Iterator ite = impostos.iterator();
			while (ite.hasNext()) {
				ImpostoVO impostoVO = (ImpostoVO)ite.next();

				String usaPrecoCusto = StringUtils.getEmptyAsNull(impostoVO.getUSARPRECOCUSTO());

				// In CODTRIB 60 mode, taxes without a cost option, or with USARPRECOCUSTO N, P or
				// T, are skipped because they do not depend on cost.
				if ((apenasCodTrib60) && ((usaPrecoCusto == null) || ("N-P-T".indexOf(usaPrecoCusto) > -1))) {
					continue;
				}
				// The rate is looked up for the note's partner, company and operation type through
				// the shared helper. A null result means the tax does not apply to this note.
				AliquotaImpostoVO aliquotaVO = OutrosImpostosHelpper.buscaAliquota(impostoVO, notaVO.getCODPARC(), notaVO.getCODEMP(), notaVO.getCODTIPOPER(), this.dwfEntityFacade);

				// Taxes whose rate has IMPNOTA 2 are not calculated. A non-zero rate applies to
				// every item as is. A zero rate passes null, so calcularImposto looks up a rate
				// per item (by product, then product group).
				if ((aliquotaVO != null) && (2 != aliquotaVO.asInt("IMPNOTA"))) {
					if (aliquotaVO.asDouble("ALIQUOTA") != 0.0D)
						calcularImposto(impostoVO, aliquotaVO);
					else {
						calcularImposto(impostoVO, null);
					}
				}
			}

			JdbcWrapper jdbcWrapper = null;

			try
			{
				jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();

				// Each group holds the rows deferred by gravarImpostoNota. The rows are written
				// only when the sum of their values reaches the sum of the VLRMIN of the distinct
				// taxes in the group. Otherwise no row of that group is created.
				Iterator iteImpostos = this.mapGrupoVlrMin.entrySet().iterator();
				while (iteImpostos.hasNext())
				{
					Map.Entry entry = (Map.Entry)iteImpostos.next();
					String grupoVlrMin = (String)entry.getKey();
					Collection colImpostoGrupoVlrMin = (Collection)entry.getValue();
					double vlrGrupoMinimo = getVlrGrupoMinimo(jdbcWrapper, colImpostoGrupoVlrMin);

					double vlrTotalImposto = 0.0D;
					Iterator iteGrupo = colImpostoGrupoVlrMin.iterator();
					while (iteGrupo.hasNext())
					{
						ImpostoNotaVO impostoNotaVO = (ImpostoNotaVO)iteGrupo.next();
						vlrTotalImposto += impostoNotaVO.getVALOR().doubleValue();
					}
					if (vlrTotalImposto >= vlrGrupoMinimo)
					{
						PersistentLocalEntity entity = null;
						Iterator<?> iteImpostoNota = colImpostoGrupoVlrMin.iterator();
						while (iteImpostoNota.hasNext())
						{
							ImpostoNotaVO impostoNotaVO = (ImpostoNotaVO)iteImpostoNota.next();
							entity = null;
							try
							{
								// Rows whose key (NUNOTA, SEQUENCIA, CODIMP) already exists are
								// left as stored; only missing keys are created here.
								entity = this.dwfEntityFacade.findEntityByPrimaryKey("ImpostoNota", new Object[] { impostoNotaVO.getNUNOTA(), impostoNotaVO.getSEQUENCIA(), impostoNotaVO.getCODIMP() });
							}
							catch (FinderException localFinderException1)
							{
							}

							if (entity != null) {
								continue;
							}
							this.dwfEntityFacade.createEntity("ImpostoNota", impostoNotaVO);
						}
					}
				}
			}
			finally
			{
				JdbcWrapper.closeSession(jdbcWrapper);
			}

			// For type 4 taxes, the TIPIMP of the first matching row decides the flag: -1 sets
			// ISSRETIDO to 'S', any other value to 'N'. The change is then written to the note
			// entity. When there is no such row, the note is not touched.
			if (this.paramIssRetidoPorOutrosImpostos)
			{
				jdbcWrapper = null;
				NativeSql sql = null;
				try {
					jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
					sql = new NativeSql(jdbcWrapper);
					sql.appendSql(" SELECT TIPIMP FROM TGFIMN WHERE NUNOTA = :NUNOTA AND TIPOIMPOSTO = :TIPOIMPOSTO");
					sql.setNamedParameter("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
					sql.setNamedParameter("TIPOIMPOSTO", 4);
					ResultSet rset = sql.executeQuery();
					if (rset.next()) {
						PersistentLocalEntity notaEntity = this.dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", notaVO.asBigDecimal("NUNOTA"));
						if (rset.getInt(1) == -1)
							this.notaVO.setProperty("ISSRETIDO", "S");
						else {
							this.notaVO.setProperty("ISSRETIDO", "N");
						}
						notaEntity.setValueObject(this.notaVO);
					}
				} finally {
					NativeSql.releaseResources(sql);
					JdbcWrapper.closeSession(jdbcWrapper);
				}
			}

			try
			{
				jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
				jdbcWrapper.openSession();

				// Runs after every row has been written, with the note number as its only input,
				// so it sees the final set of rows.
				ProcedureCaller pCaller = new ProcedureCaller("SNK_FIX_OUTROS_IMP_NOTA");
				pCaller.addInputParameter(this.notaVO.asBigDecimal("NUNOTA"));
				pCaller.execute(jdbcWrapper.getConnection());
			}
			finally
			{
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}
	}

	/**
	 * Returns true as soon as an active non-monthly tax is enabled for the header's company,
	 * operation type or partner. That tax must also have a non-zero rate at company or
	 * operation-type level, or a rate for the item's product or product group. It reads only its
	 * arguments, not notaVO. itemVO must be non-null whenever the item lookup is reached.
	 */
	public boolean temAlgumCalculo(DynamicVO cabVO, ItemNotaVO itemVO)
			throws Exception
	{
		FinderWrapper finder = new FinderWrapper("Imposto", null, "this.ATIVO = 'S' and this.CALCBASEMENSAL <> 'S' and this.CODIMP >= 0");
		finder.setOrderBy("this.CODIMP");
		Collection<ImpostoVO> impostos = this.dwfEntityFacade.findByDynamicFinderAsVO(finder, ImpostoVO.class);

		if (!impostos.isEmpty()) {
			for (ImpostoVO impVO : impostos) {
				if ((temCalculo("E", cabVO.asBigDecimal("CODEMP"), impVO)) || (temCalculo("T", cabVO.asBigDecimal("CODTIPOPER"), impVO)) || (temCalculo("P", cabVO.asBigDecimal("CODPARC"), impVO))) {
					double aliquota = 0.0D;

					AliquotaImpostoVO aliqEmpVO = buscaAliquotaPorTipo("E", impVO, cabVO.asBigDecimal("CODEMP"));
					if (aliqEmpVO != null) {
						aliquota = aliqEmpVO.asDouble("ALIQUOTA");
					}

					if (aliquota == 0.0D) {
						AliquotaImpostoVO aliqTopVO = buscaAliquotaPorTipo("T", impVO, cabVO.asBigDecimal("CODTIPOPER"));
						if (aliqTopVO != null) {
							aliquota = aliqTopVO.asDouble("ALIQUOTA");
						}
					}

					if (aliquota != 0.0D) {
						return true;
					}

					AliquotaImpostoVO aliqVO = buscaAliquotaItem(impVO, itemVO);
					if (aliqVO != null) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Under the tax rule REGRA = 'S', a rate row calculates unless CALCULAR is 'N', so a null
	 * CALCULAR counts as yes. Without that rule, CALCULAR must be exactly 'S'. No rate row for
	 * this type and code gives false.
	 */
	private boolean temCalculo(String tipo, BigDecimal codigo, ImpostoVO impVO) throws Exception
	{
		AliquotaImpostoVO aliqImpostoVO = buscaAliquotaPorTipo(tipo, impVO, codigo);

		if (aliqImpostoVO != null) {
			if ("S".equals(impVO.asString("REGRA"))) {
				return !"N".equals(aliqImpostoVO.getCALCULAR());
			}

			return "S".equals(aliqImpostoVO.getCALCULAR());
		}

		return false;
	}

	public void validarConfiguracao(String tipCalcIcms) throws Exception
	{
		validarConfiguracao(tipCalcIcms, true, true);
	}

	/**
	 * Throws when the ICMS calculation type is neither C nor G and some active tax that adds to
	 * the ICMS or IPI base applies to the note. It checks nothing when the note has neither IPI
	 * nor ICMS. The check needs notaVO to be set already; with notaVO null, no tax is checked.
	 */
	public void validarConfiguracao(String tipCalcIcms, boolean temIpi, boolean temIcms) throws Exception
	{
		if ((!temIpi) && (!temIcms)) {
			return;
		}
		FinderWrapper finder = new FinderWrapper("Imposto", null, "this.ATIVO = 'S' and this.CALCBASEMENSAL <> 'S' and this.CODIMP >= 0");
		finder.setOrderBy("this.CODIMP");
		Collection<ImpostoVO> impostos = this.dwfEntityFacade.findByDynamicFinderAsVO(finder, ImpostoVO.class);

		if (!impostos.isEmpty()) {
			// Types C and G are accepted, so no tax needs checking.
			if (("C".equals(tipCalcIcms)) || ("G".equals(tipCalcIcms))) {
				return;
			}

			for (ImpostoVO impostoVO : impostos) {
				if ((((temIcms) && ("S".equals(impostoVO.getACUMBASEICMS()))) || ((temIpi) && ("S".equals(impostoVO.getACUMBASEIPI())))) && (this.notaVO != null)) {
					BigDecimal codEmp = this.notaVO.getCODEMP();
					BigDecimal codParc = this.notaVO.getCODPARC();
					BigDecimal codTipOper = this.notaVO.getCODTIPOPER();

					// Here all three levels (company, operation type and partner) must allow the
					// calculation, unlike temAlgumCalculo, where any one of them is enough.
					boolean impostoTemCalculo = (temCalculo("E", codEmp, impostoVO)) && (temCalculo("T", codTipOper, impostoVO)) && (temCalculo("P", codParc, impostoVO));

					if (impostoTemCalculo) {
						AliquotaImpostoVO aliq = OutrosImpostosHelpper.buscaAliquota(impostoVO, codParc, codEmp, codTipOper, this.dwfEntityFacade);
						if (aliq != null) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02484", new Exception("Os impostos que acumulam na base do ICMS ou IPI s\u00f3 podem ser usados com TOP configurada para calcular ICMS e IPI como \"Calcula e n\u00e3o digita\" ou \"Calcula na confirma\u00e7\u00e3o\"."));
						}
					}
				}
			}
		}
	}

	public double reterImpostoMensalNota(CabecalhoNotaVO notaVO) throws Exception
	{
		return reterImpostoMensalNota(notaVO, notaVO.asDouble("VLRNOTA"));
	}

	/**
	 * Creates note-level rows for the taxes whose base is the month's total (CALCBASEMENSAL = 'S')
	 * and returns the total retained. The amount is the month's accumulated value minus the base
	 * already retained, times the rate, capped so the note keeps at least one cent. It returns 0
	 * when the parameter is off, no monthly tax exists, a monthly row was typed on the note, or
	 * the date is missing.
	 */
	public double reterImpostoMensalNota(CabecalhoNotaVO notaVO, double vlrNota) throws Exception
	{
		BigDecimal result = BigDecimal.ZERO;
		// Sets notaVO and ehCompra, which getVlrNotasAcumuladasNoMes and getVlrRetidoImposto read.
		inicializaVariaveis(notaVO);

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		FinderWrapper finderImpostosMensais = new FinderWrapper("Imposto", "this.ATIVO = 'S' and this.CODIMP >= 0 and CALCBASEMENSAL = 'S'");
		Collection impostos = dwfEntityFacade.findByDynamicFinderAsVO(finderImpostosMensais);

		FinderWrapper finderImpostosMensaisNotaDig = new FinderWrapper("ImpostoNota", "this.NUNOTA = ? and this.DIGITADO = 'S' and Imposto->CALCBASEMENSAL = 'S'", new Object[] { notaVO.getNUNOTA() });

		if ((this.paramCalculaImpostosMensaisNota) && (!impostos.isEmpty()) && (dwfEntityFacade.findByDynamicFinder(finderImpostosMensaisNotaDig).size() <= 0))
		{
			// Purchases use the entry/exit date and other movements use the negotiation date. The
			// date chosen here also sets the month window of both queries.
			Timestamp datNegoc = null;
			if (this.ehCompra)
				datNegoc = notaVO.getDTENTSAI();
			else {
				datNegoc = notaVO.getDTNEG();
			}
			if (datNegoc == null) {
				return 0.0D;
			}
			boolean mostraMensagem = true;

			String tipMov = notaVO.getTIPMOV();

			// Earlier automatic monthly rows are removed and their values added back to VLRNOTA
			// and vlrNota, so the retention is computed again from the gross value. Example: a
			// note at 950.00 with 50.00 retained goes back to 1000.00.
			FinderWrapper finderImn = new FinderWrapper("ImpostoNota", "this.NUNOTA = ? and this.DIGITADO = 'N' and Imposto->CALCBASEMENSAL = 'S' and this.SEQUENCIA = 0", new Object[] { notaVO.getNUNOTA() });

			Collection<?> outrosImpostos = dwfEntityFacade.findByDynamicFinder(finderImn);
			Iterator<?> ite = outrosImpostos.iterator();

			while (ite.hasNext()) {
				PersistentLocalEntity outroImp = (PersistentLocalEntity)ite.next();
				DynamicVO outroImpVO = (DynamicVO)outroImp.getValueObject();

				notaVO.setVLRNOTA(notaVO.getVLRNOTA().add(outroImpVO.asBigDecimal("VALOR")));
				vlrNota += outroImpVO.asDouble("VALOR");
				outroImp.remove();
			}

			// The balance available for retention leaves one cent on the note. Example: vlrNota
			// 1000.00 gives a balance of 999.99. Each retained tax lowers it further.
			BigDecimal saldo = BigDecimal.valueOf(vlrNota).subtract(BigDecimal.valueOf(0.01D));

			String raizCnpjParc = null;
			String raizCnpjEmp = null;

			raizCnpjParc = StringUtils.buildRaizCnpj(notaVO.asString("Parceiro.CGC_CPF"));
			raizCnpjEmp = StringUtils.buildRaizCnpj(notaVO.asString("Empresa.CGC"));

			Iterator iteImpostos = impostos.iterator();
			while (iteImpostos.hasNext()) {
				ImpostoVO impostoVO = (ImpostoVO)((DynamicVO)iteImpostos.next()).wrapInterface(ImpostoVO.class);

				double vlrMinimo = impostoVO.asDouble("VLRMIN");
				AliquotaImpostoVO aliquotaVO = OutrosImpostosHelpper.buscaAliquota(impostoVO, notaVO.getCODPARC(), notaVO.getCODEMP(), notaVO.getCODTIPOPER(), dwfEntityFacade);

				if (aliquotaVO != null) {
					double vlrAcum = getVlrNotasAcumuladasNoMes(datNegoc, tipMov, raizCnpjEmp, raizCnpjParc, impostoVO.getCODIMP());
					ImpostoInfo impostoRetido = getVlrRetidoImposto(impostoVO.getCODIMP(), datNegoc, tipMov);
					BigDecimal vlrBaseRetido = BigDecimalUtil.valueOf(impostoRetido.base);

					// A tax is skipped when the month total is below its VLRMIN, or when the base
					// already retained covers the whole month total.
					if ((vlrAcum < vlrMinimo) || (vlrAcum - vlrBaseRetido.doubleValue() <= 0.0D)) {
						continue;
					}

					// Example: month total 12000.00, base already retained 10000.00, rate 4.65
					// gives a base of 2000.00 and a value of 93.00.
					double vlrBaseAReter = BigDecimalUtil.getRounded(vlrAcum - vlrBaseRetido.doubleValue(), 2).doubleValue();
					BigDecimal vlrAReter = BigDecimalUtil.getRounded(vlrBaseAReter * aliquotaVO.asDouble("ALIQUOTA") / 100.0D, 2);

					// When the value exceeds the balance, the value becomes the balance and the
					// base is worked back from the rate. Example: balance 50.00 at 4.65 gives a
					// base of 1075.27. The warning is added once per call.
					if (vlrAReter.doubleValue() > saldo.doubleValue()) {
						if (mostraMensagem) {
							DecimalFormat fmtSaldo = new DecimalFormat("###,###,##0.00");
							this.mensagens.add(ValidationMessages.WARNING, "Valor da nota \u00e9 menor ou igual ao valor dos impostos a reter. Ser\u00e1 retido somente o valor poss\u00edvel:" + fmtSaldo.format(saldo));
							mostraMensagem = false;
						}
						vlrBaseAReter = BigDecimalUtil.getRounded(saldo.doubleValue() / aliquotaVO.asDouble("ALIQUOTA") * 100.0D, 2).doubleValue();
						vlrAReter = BigDecimalUtil.getRounded(saldo, 2);
					}

					if (vlrAReter.doubleValue() <= 0.0D)
						continue;
					// The row takes TIPIMP -1 and no item sequence is set here. It is a note-level
					// row, which the DIGITADO = 'N' cleanup above finds on the next run.
					ImpostoNotaVO impostoNotaVO = (ImpostoNotaVO)((DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ImpostoNota")).wrapInterface(ImpostoNotaVO.class);
					impostoNotaVO.setNUNOTA(notaVO.getNUNOTA());
					impostoNotaVO.setCODIMP(impostoVO.getCODIMP());
					impostoNotaVO.setBASE(BigDecimalUtil.valueOf(vlrBaseAReter));
					impostoNotaVO.setVALOR(vlrAReter);
					impostoNotaVO.setALIQUOTA(aliquotaVO.getALIQUOTA());
					impostoNotaVO.setTIPIMP(BigDecimalUtil.valueOf(-1L));

					dwfEntityFacade.createEntity("ImpostoNota", impostoNotaVO);

					// Lowering the balance after each tax makes later taxes share only what is
					// left, so the total retained never exceeds the first balance.
					saldo = saldo.subtract(vlrAReter);
					result = result.add(vlrAReter);
				}
			}

			return result.doubleValue();
		}
		return 0.0D;
	}

	/**
	 * Tries rate types R and then S by product code, then type G by the product's group. The first
	 * row found wins; null when none exists.
	 */
	private AliquotaImpostoVO buscaAliquotaItem(ImpostoVO impostoVO, ItemNotaVO itemVO)
			throws Exception
	{
		AliquotaImpostoVO result = null;

		result = buscaAliquotaPorTipo("R", impostoVO, itemVO.getCODPROD());

		if (result == null) {
			result = buscaAliquotaPorTipo("S", impostoVO, itemVO.getCODPROD());
		}
		if (result == null) {
			result = buscaAliquotaPorTipo("G", impostoVO, itemVO.asBigDecimal("Produto.CODGRUPOPROD"));
		}

		return result;
	}

	/**
	 * Reads the rate row by its key (CODIMP, type, code). A FinderException means no rate for that
	 * combination, so null is returned.
	 */
	private AliquotaImpostoVO buscaAliquotaPorTipo(String tipo, ImpostoVO impostoVO, BigDecimal codigo) throws Exception
	{
		try {
			return (AliquotaImpostoVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("AliquotaImposto", new Object[] { impostoVO.getCODIMP(), tipo, codigo }, AliquotaImpostoVO.class);
		}
		catch (FinderException localFinderException) {
		}
		return null;
	}

	/**
	 * Two phases for one tax. When VLRMIN is positive, it first totals the tax over the items,
	 * using per-item session cache values, and stops when the total is zero. Then, if the total
	 * reaches the minimum or the tax belongs to a group, it computes and writes rows for the
	 * items. With no header rate that is every item, or only the current one; with a header rate,
	 * every item. When VLRMIN is zero or less, the total stays 0, so the check passes.
	 */
	private void calcularImposto(ImpostoVO impostoVO, AliquotaImpostoVO aliquotaImpostoTotalVO) throws Exception
	{
		double vlrBase = 0.0D;
		double vlrCusto = 0.0D;
		double vlrImposto = 0.0D;
		double vlrTotalImposto = 0.0D;
		double vlrBaseFrete = 0.0D;

		StringBuffer itensFilter = new StringBuffer();
		itensFilter.append("NUNOTA = ?");
		// Items with USOPROD D or M are kept out of the calculation unless the raw-material
		// parameter is on. The freight sum below uses the same filter.
		if (!this.paramCalculaImpostosMP) {
			itensFilter.append(" and USOPROD NOT IN ('D','M')");
		}

		NativeSql nsqlItes = null;
		NativeSql sqlSomaVlrIte = null;

		ResultSet rsSomaVlrIte = null;
		try
		{
			String camposIte = "NUNOTA,SEQUENCIA,CODPROD,CODEMP,VLRTOT,VLRDESC,CODTRIB,QTDNEG,CODLOCALORIG,CONTROLE";
			nsqlItes = new NativeSql(this.dwfEntityFacade.getJdbcWrapper());
			nsqlItes.setReuseStatements(true);

			nsqlItes.appendSql(" SELECT ");
			nsqlItes.appendSql(camposIte);
			nsqlItes.appendSql(" FROM TGFITE ");
			nsqlItes.appendSql(" WHERE ");
			nsqlItes.appendSql(itensFilter.toString());
			nsqlItes.addParameter(this.notaVO.getNUNOTA());
			// When the note uses a single service that appears among its items, only items of that
			// product are counted.
			BigDecimal codServicoUnicoNaNota = getServicoUnicoNota(this.notaVO);
			Collection<DynamicVO> itens = null;

			double vlrMinimo = impostoVO.asDouble("VLRMIN");
			BigDecimal somaVlrIte = BigDecimal.ZERO;
			// For freight taxes, the item total is the database sum over the other items plus the
			// current item's in-memory net value, so unsaved edits count. Example: saved items
			// 700.00 plus an edited item at 300.00 give 1000.00.
			if (impostoVO.asBoolean("IMPFRETE")) {
				sqlSomaVlrIte = new NativeSql(this.dwfEntityFacade.getJdbcWrapper());
				sqlSomaVlrIte.loadSql(getClass(), "queSomaVlrIte.sql");
				if (itemNotaVO != null) {
					sqlSomaVlrIte.appendSql(" AND SEQUENCIA <> :SEQUENCIA ");
					sqlSomaVlrIte.setNamedParameter("SEQUENCIA", this.itemNotaVO.getSEQUENCIA());
					somaVlrIte = somaVlrIte.add(itemNotaVO.asBigDecimalOrZero("VLRTOT")).subtract(itemNotaVO.asBigDecimalOrZero("VLRDESC"));
				}
				if (!this.paramCalculaImpostosMP) {
					sqlSomaVlrIte.appendSql(" AND USOPROD NOT IN ('D','M')");
				}
				sqlSomaVlrIte.setNamedParameter("NUNOTA", this.notaVO.getNUNOTA());

				rsSomaVlrIte = sqlSomaVlrIte.executeQuery();
				if (rsSomaVlrIte.next()) {
					somaVlrIte = somaVlrIte.add(rsSomaVlrIte.getBigDecimal("SOMAITENS"));
				}

			}

			if (vlrMinimo > 0.0D) {
				itens = new ArrayList<DynamicVO>();
				itens.addAll(nsqlItes.asVOCollection("ItemNota", camposIte));

				Iterator<DynamicVO> ite = itens.iterator();
				while (ite.hasNext()) {
					DynamicVO item = (DynamicVO)ite.next();
					ItemNotaVO itemVO = (ItemNotaVO)item.wrapInterface(ItemNotaVO.class);
					if ((codServicoUnicoNaNota != null) && (codServicoUnicoNaNota.longValue() > 0L) && (itemVO.asLong("CODPROD") != codServicoUnicoNaNota.longValue())) {
						continue;
					}
					vlrImposto = 0.0D;
					// Cache key NUNOTA:SEQUENCIA:CODIMP in JapeSession. A value computed once is
					// reused by later calls in the same session, even when the item changes
					// afterwards.
					Double cachedValue = OutrosImpostosNotaHelpper.CacheValorImpostoItem.getFromCache(itemVO, impostoVO);

					if (cachedValue == null) {
						AliquotaImpostoVO aliquotaVO;
						if (aliquotaImpostoTotalVO == null)
							aliquotaVO = buscaAliquotaItem(impostoVO, itemVO);
						else {
							aliquotaVO = aliquotaImpostoTotalVO;
						}
						if (aliquotaVO != null) {
							String usaPrecoCusto = StringUtils.getEmptyAsNull(impostoVO.getUSARPRECOCUSTO());
							vlrBase = 0.0D;

							// An empty, N or P USARPRECOCUSTO uses the net value (VLRTOT -
							// VLRDESC). For the item being edited, its in-memory values are used
							// when they are non-zero.
							if ((usaPrecoCusto == null) || ("N-P".indexOf(usaPrecoCusto) > -1)) {
								double vlrTotalAlterado = (this.itemNotaVO != null) ? itemNotaVO.asDouble("VLRTOT") - itemNotaVO.asDouble("VLRDESC") : 0.0D;
								if ((vlrTotalAlterado != 0.0D) && (itemVO.asInt("SEQUENCIA") == this.itemNotaVO.asInt("SEQUENCIA"))) {
									vlrBase = getBase(vlrTotalAlterado, aliquotaVO.asDouble("REDBASE"));
									vlrBaseFrete = getBaseFrete(itemVO, impostoVO, somaVlrIte);
								}
								else {
									vlrBase = getBase(itemVO.asDouble("VLRTOT") - itemVO.asDouble("VLRDESC"), aliquotaVO.asDouble("REDBASE"));
									vlrBaseFrete = getBaseFrete(itemVO, impostoVO, somaVlrIte);
								}
							}
							else if (itemVO.asInt("CODTRIB") == 60) {
								vlrCusto = getCusto(itemVO, impostoVO) * itemVO.asDouble("QTDNEG");
								vlrBase = getBase(vlrCusto, aliquotaVO.asDouble("REDBASE"));
								vlrBaseFrete = getBaseFrete(itemVO, impostoVO, somaVlrIte);
							}
							
							// Every item except the last adds its freight share to baseAcumulada.
							// For a freight tax, the last item takes the remaining freight instead
							// of its proportional share.
							if (ite.hasNext()) {
								this.baseAcumulada = this.baseAcumulada.add(BigDecimal.valueOf(vlrBaseFrete));
							} else if (impostoVO.asBoolean("IMPFRETE")) {
								vlrBaseFrete = this.notaVO.asBigDecimalOrZero("VLRFRETE").subtract(this.baseAcumulada).doubleValue();
							}
							
							vlrBase += vlrBaseFrete;
							
							vlrImposto = getValorImposto(vlrBase, aliquotaVO.asDouble("ALIQUOTA"));
							// Returns the increased INSS value when the special INSS conditions
							// hold, so the minimum check uses the same value that
							// gravarImpostoNota stores.
							DadosINSS dadosINSS = calcularInssEspecial(itemVO, vlrBase, vlrImposto, aliquotaVO.asDouble("ALIQUOTA"), impostoVO.asInt("TIPOIMPOSTO"));
							vlrImposto = dadosINSS != null ? dadosINSS.vlrInssRecalculado.doubleValue() : vlrImposto;
						}
						
						// A zero is cached too, for example when no rate exists for the item, so
						// the lookup is not repeated in this session.
						CacheValorImpostoItem.putOnCache(itemVO, impostoVO, vlrImposto);
					} else {
						vlrImposto = cachedValue;
					}

					vlrTotalImposto += vlrImposto;
				}

				if (vlrTotalImposto == 0.0D) {
					return;
				}
			}

			// Cleared because phase one already added freight shares; without this, the write
			// phase would subtract them twice from the last item's remainder.
			this.baseAcumulada = BigDecimal.ZERO;
			// Grouped taxes go on to the write phase even below their own minimum, because
			// calcular later checks the minimum of the whole group.
			if ((vlrTotalImposto >= vlrMinimo) || (!StringUtils.isEmpty(impostoVO.getGRUPOVLRMIN())))
				if (aliquotaImpostoTotalVO == null)
				{
					if (this.itemNotaVO == null) {
						if (itens == null) {
							itens = new ArrayList<DynamicVO>();
							itens.addAll(nsqlItes.asVOCollection("ItemNota", camposIte));
						}

						// The query result from phase one is reused when it exists; otherwise the
						// items are read now.
						Iterator<DynamicVO> ite = itens.iterator();
						while (ite.hasNext())
						{
							DynamicVO item = (DynamicVO)ite.next();
							ItemNotaVO itemVO = (ItemNotaVO)item.wrapInterface(ItemNotaVO.class);
							calculaGravaImpostoNota(itemVO, impostoVO, null, somaVlrIte, ite.hasNext());
						}
					} else {
						calculaGravaImpostoNota(this.itemNotaVO, impostoVO, null, somaVlrIte, false);
					}
				} else {
					if (itens == null) {
						itens = new ArrayList<DynamicVO>();
						itens.addAll(nsqlItes.asVOCollection("ItemNota", camposIte));
					}

					Iterator<DynamicVO> ite = itens.iterator();
					while (ite.hasNext())
					{
						DynamicVO item = (DynamicVO)ite.next();
						ItemNotaVO itemVO = (ItemNotaVO)item.wrapInterface(ItemNotaVO.class);
						// The stored row of the edited item is replaced by the in-memory version,
						// so its unsaved values are used.
						if ((this.itemNotaVO != null) && (itemVO.asInt("SEQUENCIA") == this.itemNotaVO.asInt("SEQUENCIA"))) {
							itemVO = this.itemNotaVO;
						}
						calculaGravaImpostoNota(itemVO, impostoVO, aliquotaImpostoTotalVO, somaVlrIte, ite.hasNext());
					}
				}
		}
		finally
		{
			// Both statements and the sum result set are released on every exit, including the
			// early return.
			NativeSql.releaseResources(nsqlItes);
			NativeSql.releaseResources(sqlSomaVlrIte);
			JdbcUtils.closeResultSet(rsSomaVlrIte);
		}
	}

	/**
	 * Computes one item's base and tax and writes it. T takes the table price at DTNEG times
	 * QTDNEG. An empty, N or P option takes the net value. Any other option gives a base only to
	 * CODTRIB 60 items, at cost. Each base then gets the item's freight share. hasNext tells
	 * whether this is the last item, which takes the freight remainder.
	 */
	private void calculaGravaImpostoNota(ItemNotaVO itemVO, ImpostoVO impostoVO, AliquotaImpostoVO aliquotaImpostoTotalVO, BigDecimal somaVlrIte, boolean hasNext)
			throws Exception
	{
		// Queried again for each item; items other than the single service are skipped, as in
		// calcularImposto.
		BigDecimal codServicoUnicoNaNota = getServicoUnicoNota(this.notaVO);
		if ((codServicoUnicoNaNota != null) && (codServicoUnicoNaNota.longValue() > 0L) && (itemVO.asLong("CODPROD") != codServicoUnicoNaNota.longValue())) {
			return;
		}

		AliquotaImpostoVO aliquotaVO = null;
		if (aliquotaImpostoTotalVO == null)
			aliquotaVO = buscaAliquotaItem(impostoVO, itemVO);
		else {
			aliquotaVO = aliquotaImpostoTotalVO;
		}
		if (aliquotaVO != null) {
			double vlrBase = 0.0D;
			double vlrBaseFrete = 0.0D;
			String usaPrecoCusto = StringUtils.getEmptyAsNull(impostoVO.getUSARPRECOCUSTO());
			if ("T".equals(usaPrecoCusto)) {
				// The price table version is chosen by the negotiation date and the tax's CODTAB.
				// A missing price counts as zero, and the product is rounded to two decimals
				// before the base reduction.
				BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(this.notaVO.asTimestamp("DTNEG"), impostoVO.asBigDecimal("CODTAB"));

				BigDecimal custo = ComercialUtils.obtemPreco3(nuTab, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimalOrZero("CODLOCALORIG"), this.notaVO.asTimestamp("DTNEG"), ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")));

				vlrBase = getBase(BigDecimalUtil.getRoundedDouble(BigDecimalUtil.getValueOrZero(custo).doubleValue() * itemVO.asDouble("QTDNEG"), 2), aliquotaVO.asDouble("REDBASE"));
				
				vlrBaseFrete = getBaseFrete(itemVO, impostoVO, somaVlrIte);
			} else {
				if ((usaPrecoCusto == null) || ("N-P".indexOf(usaPrecoCusto) > -1)) {
					vlrBase = getBase(itemVO.asDouble("VLRTOT") - itemVO.asDouble("VLRDESC"), aliquotaVO.asDouble("REDBASE"));
					vlrBaseFrete = getBaseFrete(itemVO, impostoVO, somaVlrIte);
				} else {
					if (itemVO.asInt("CODTRIB") == 60) {
						double vlrCusto = getCusto(itemVO, impostoVO) * itemVO.asDouble("QTDNEG");
						vlrBase = getBase(vlrCusto, aliquotaVO.asDouble("REDBASE"));
						vlrBaseFrete = getBaseFrete(itemVO, impostoVO, somaVlrIte);
					}
				}
			}
			
			if (hasNext) {
				this.baseAcumulada = this.baseAcumulada.add(BigDecimal.valueOf(vlrBaseFrete));
			} else if (impostoVO.asBoolean("IMPFRETE")) {
				vlrBaseFrete = this.notaVO.asBigDecimalOrZero("VLRFRETE").subtract(this.baseAcumulada).doubleValue();
			}
			
			vlrBase += vlrBaseFrete;

			double vlrImposto = getValorImposto(vlrBase, aliquotaVO.asDouble("ALIQUOTA"));
			// gravarImpostoNota may still replace this value with the special INSS amount.
			gravarImpostoNota(impostoVO, aliquotaVO, itemVO, vlrBase, vlrImposto);
		}
	}

	/**
	 * Applies the base reduction percentage and rounds to two decimals. Example: 1000.00 with
	 * REDBASE 20 gives 800.00; REDBASE 0 leaves the value unchanged.
	 */
	private double getBase(double valor, double percentual) throws Exception
	{
		BigDecimal base = BigDecimalUtil.getRounded(valor * (1.0D - percentual / 100.0D), 2);
		return base.doubleValue();
	}
	
	/**
	 * Item share of the note freight: net item value times VLRFRETE divided by the item total,
	 * rounded to two decimals. Example: 300.00 × 50.00 / 1000.00 = 15.00. Returns zero when the
	 * tax has no freight or the total is zero or less, so there is no division by zero.
	 */
	private double getBaseFrete(DynamicVO itemNotaVO, DynamicVO impostoVO, BigDecimal somaVlrIte) {
		BigDecimal baseFrete = BigDecimal.ZERO;
		if ((impostoVO.asBoolean("IMPFRETE")) && (BigDecimalUtil.getValueOrZero(somaVlrIte).doubleValue() > 0)) {
			baseFrete = BigDecimalUtil.getRounded(itemNotaVO.asBigDecimalOrZero("VLRTOT").subtract(itemNotaVO.asBigDecimalOrZero("VLRDESC")).multiply(notaVO.asBigDecimalOrZero("VLRFRETE")).divide(somaVlrIte, MATH_CTX), 2);
		}
		return baseFrete.doubleValue();
	}

	/**
	 * Reads the item's cost row through queTGFCUS.sql. The product is the key; company, location
	 * and control are used only when their parameters are on, otherwise 1, 0 and a single space.
	 * The first letter of USARPRECOCUSTO chooses the column, V falls through to CUSVARIAVEL, and
	 * an unknown letter or a missing row gives 0. USARPRECOCUSTO must be non-empty, because
	 * charAt(0) is read.
	 */
	private double getCusto(ItemNotaVO itemNotaVO, ImpostoVO impostoVO) throws Exception {
		double result = 0.0D;

		JdbcWrapper jdbcWrapper = null;
		NativeSql queTGFCUS = null;
		try {
			jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();

			BigDecimal local = this.paramCustoPorLocal ? itemNotaVO.asBigDecimalOrZero("CODLOCALORIG") : BigDecimal.ZERO;
			String controle = (this.paramCustoPorControle) && (StringUtils.getEmptyAsNull(itemNotaVO.getCONTROLE()) != null) ? itemNotaVO.getCONTROLE() : " ";

			queTGFCUS = new NativeSql(jdbcWrapper);
			queTGFCUS.loadSql(getClass(), "queTGFCUS.sql");
			queTGFCUS.setNamedParameter("CODPROD", itemNotaVO.getCODPROD());
			queTGFCUS.setNamedParameter("CODEMP", this.paramCustoPorEmpresa ? itemNotaVO.getCODEMP() : BigDecimal.ONE);
			queTGFCUS.setNamedParameter("CODLOCAL", local);
			queTGFCUS.setNamedParameter("CONTROLE", controle);
			ResultSet queTGFCUSRset = null;
			try {
				queTGFCUSRset = queTGFCUS.executeQuery();
				if (queTGFCUSRset.next()) {
					switch (impostoVO.getUSARPRECOCUSTO().charAt(0)) {
						case 'L':
							result = queTGFCUSRset.getDouble("CUSGER");
							return result;
						case 'R':
							result = queTGFCUSRset.getDouble("CUSREP");
							return result;
						case 'E':
							result = queTGFCUSRset.getDouble("ENTRADACOMICMS");
							return result;
						case 'S':
							result = queTGFCUSRset.getDouble("ENTRADASEMICMS");
							return result;
						case 'G':
							result = queTGFCUSRset.getDouble("CUSMED");
							return result;
						case 'M':
							result = queTGFCUSRset.getDouble("CUSMEDICM");
							return result;
						case 'Z':
							result = queTGFCUSRset.getDouble("CUSSEMICM");
							return result;
						case 'V':
							break;
						default:
							return result;
					}

					result = queTGFCUSRset.getDouble("CUSVARIAVEL");
				}
			}
			finally
			{
				JdbcUtils.closeResultSet(queTGFCUSRset);
			}
			return result;
		} finally {
			NativeSql.releaseResources(queTGFCUS);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Rate applied to the base and rounded to two decimals. Example: 800.00 at 4.65 gives 37.20.
	 */
	private double getValorImposto(double vlrBase, double aliquota) throws Exception
	{
		return BigDecimalUtil.getRounded(vlrBase * aliquota / 100.0D, 2).doubleValue();
	}

	/**
	 * Total of the notes for this company and partner, by their CNPJ roots, within the calendar
	 * month of datNegoc, as computed by queValorNotasAcumuladasNoMes.sql. The purchase flag and
	 * the Law 10833 parameter turn on optional parts of the SQL. Returns 0 when no row comes back.
	 */
	private double getVlrNotasAcumuladasNoMes(Timestamp datNegoc, String tipMov, String raizCnpjEmp, String raizCnpjParc, BigDecimal codImp) throws Exception
	{
		double result = 0.0D;
		Timestamp dataInicioMes = new Timestamp(TimeUtils.getMonthStart(datNegoc.getTime()));
		Timestamp dataFimMes = new Timestamp(TimeUtils.getMonthEnd(datNegoc.getTime()));

		JdbcWrapper jdbcWrapper = null;
		NativeSql sql = null;
		try
		{
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbcWrapper);
			sql.loadSql(OutrosImpostosNotaHelpper.class, "queValorNotasAcumuladasNoMes.sql");

			if (this.ehCompra)
				sql.removeSQLComment("USA_DTENTSAI");
			else {
				sql.removeSQLComment("USA_DTNEG");
			}
			if (MGECoreParameter.getParameterAsBoolean("mge.aplic.lei.10833.recebimento"))
				sql.removeSQLComment("LEI10833RECEB_LIGADO");
			else {
				sql.removeSQLComment("LEI10833RECEB_DESLIGADO");
			}

			sql.setNamedParameter("CODEMP", this.notaVO.getCODEMP());
			sql.setNamedParameter("CODPARC", this.notaVO.getCODPARC());
			sql.setNamedParameter("TIPMOV", tipMov);
			sql.setNamedParameter("DATAINI", dataInicioMes);
			sql.setNamedParameter("DATAFIM", dataFimMes);
			sql.setNamedParameter("NUNOTA", this.notaVO.getNUNOTA());
			sql.setNamedParameter("CODIMP", codImp);
			sql.setNamedParameter("RAIZCNPJPARC", raizCnpjParc);
			sql.setNamedParameter("RAIZCNPJEMP", raizCnpjEmp);

			ResultSet rs = sql.executeQuery();
			if (rs.next())
				result = rs.getDouble(1);
		}
		finally
		{
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return result;
	}

	/**
	 * Base and value already retained for this tax in the month of dtNegoc, filtered like the
	 * accumulated total so the two can be subtracted. When no row comes back, the result keeps its
	 * initial field values.
	 */
	private ImpostoInfo getVlrRetidoImposto(BigDecimal codImposto, Timestamp dtNegoc, String tipMov)
			throws Exception
	{
		ImpostoInfo result = new ImpostoInfo();

		String raizCnpjParc = null;
		String raizCnpjEmp = null;

		raizCnpjParc = StringUtils.buildRaizCnpj(this.notaVO.asString("Parceiro.CGC_CPF"));
		raizCnpjEmp = StringUtils.buildRaizCnpj(this.notaVO.asString("Empresa.CGC"));

		Timestamp dataInicioMes = new Timestamp(TimeUtils.getMonthStart(dtNegoc.getTime()));
		Timestamp dataFimMes = new Timestamp(TimeUtils.getMonthEnd(dtNegoc.getTime()));

		JdbcWrapper jdbcWrapper = null;
		NativeSql sql = null;
		try
		{
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbcWrapper);

			sql.loadSql(OutrosImpostosNotaHelpper.class, "queValorRetidoImposto.sql");

			if (this.ehCompra)
				sql.removeSQLComment("USA_DTENTSAI");
			else {
				sql.removeSQLComment("USA_DTNEG");
			}
			if (MGECoreParameter.getParameterAsBoolean("mge.aplic.lei.10833.recebimento"))
				sql.removeSQLComment("LEI10833RECEB_LIGADO");
			else {
				sql.removeSQLComment("LEI10833RECEB_DESLIGADO");
			}

			sql.setNamedParameter("CODEMP", this.notaVO.getCODEMP());
			sql.setNamedParameter("CODPARC", this.notaVO.getCODPARC());
			sql.setNamedParameter("TIPMOV", tipMov);
			sql.setNamedParameter("DTINI", dataInicioMes);
			sql.setNamedParameter("DTFIM", dataFimMes);
			sql.setNamedParameter("NUNOTA", this.notaVO.getNUNOTA());
			sql.setNamedParameter("CODIMP", codImposto);
			sql.setNamedParameter("RAIZCNPJPARC", raizCnpjParc);
			sql.setNamedParameter("RAIZCNPJEMP", raizCnpjEmp);

			ResultSet rs = sql.executeQuery();
			if (rs.next()) {
				result.base = rs.getDouble("BASERETIDO");
				result.valor = rs.getDouble("VALORRETIDO");
			}
		}
		finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return result;
	}

	/**
	 * Loads the row keyed by note, item sequence and tax, or builds a default one. Rows marked
	 * DIGITADO = 'S' are left unchanged. Otherwise the rate, value and base are set; rows of a
	 * grouped tax are held in mapGrupoVlrMin for calcular to write, and other rows are created or
	 * updated right away.
	 */
	private void gravarImpostoNota(ImpostoVO impostoVO, AliquotaImpostoVO aliquotaVO, ItemNotaVO itemVO, double vlrBase, double vlrImposto)
			throws Exception
	{
		PersistentLocalEntity entity = null;
		try {
			entity = this.dwfEntityFacade.findEntityByPrimaryKey("ImpostoNota", new Object[] { itemVO.getNUNOTA(), itemVO.getSEQUENCIA(), impostoVO.getCODIMP() });
		}
		catch (FinderException localFinderException)
		{
		}

		ImpostoNotaVO impostoNotaVO;
		if (entity == null) {
			impostoNotaVO = (ImpostoNotaVO)((DynamicVO)this.dwfEntityFacade.getDefaultValueObjectInstance("ImpostoNota")).wrapInterface(ImpostoNotaVO.class);
			impostoNotaVO.setNUNOTA(itemVO.getNUNOTA());
			impostoNotaVO.setSEQUENCIA(itemVO.getSEQUENCIA());
			impostoNotaVO.setCODIMP(impostoVO.getCODIMP());
		}
		else {
			impostoNotaVO = (ImpostoNotaVO)((DynamicVO)entity.getValueObject()).wrapInterface(ImpostoNotaVO.class);
		}

		if (!"S".equals(impostoNotaVO.getDIGITADO())) {
			DadosINSS dadosINSS = calcularInssEspecial(itemVO, vlrBase, vlrImposto, aliquotaVO.asDouble("ALIQUOTA"), impostoVO.asInt("TIPOIMPOSTO"));

			// When the special INSS applies, the increased rate and value replace the normal ones,
			// and the three special fields record the type, percentage and extra amount.
			if (dadosINSS == null) {
				impostoNotaVO.setALIQUOTA(aliquotaVO.getALIQUOTA());
				impostoNotaVO.setVALOR(BigDecimalUtil.valueOf(vlrImposto));
			} else {
				impostoNotaVO.setALIQUOTA(dadosINSS.aliqInssRecalculada);
				impostoNotaVO.setVALOR(dadosINSS.vlrInssRecalculado);
				impostoNotaVO.setTIPOINSSESPECIAL(dadosINSS.tipoInssEspecial);
				impostoNotaVO.setPERCINSSESPECIAL(dadosINSS.percInssEspecial);
				impostoNotaVO.setVLRINSSESPECIAL(dadosINSS.vlrInssEspecial);
			}

			// DIGITADO 'N' marks the row as automatic, so the next apagarImpostos deletes and
			// recomputes it; TIPIMP copies the rate's IMPNOTA.
			impostoNotaVO.setCODCID(BigDecimalUtil.ZERO_VALUE);
			impostoNotaVO.setBASE(BigDecimalUtil.valueOf(vlrBase));
			impostoNotaVO.setTIPIMP(aliquotaVO.getIMPNOTA());
			impostoNotaVO.setDIGITADO("N");

			if (StringUtils.getEmptyAsNull(impostoVO.getGRUPOVLRMIN()) != null) {
				Collection<ImpostoNotaVO> colImpostoNotaVO = this.mapGrupoVlrMin.get(impostoVO.getGRUPOVLRMIN());
				if (colImpostoNotaVO == null) {
					colImpostoNotaVO = new ArrayList();
				}
				colImpostoNotaVO.add(impostoNotaVO);
				this.mapGrupoVlrMin.put(impostoVO.getGRUPOVLRMIN(), colImpostoNotaVO);
			} else if (entity == null) {
				this.dwfEntityFacade.createEntity("ImpostoNota", impostoNotaVO);
			} else
				entity.setValueObject(impostoNotaVO);
		}
	}

	/**
	 * Returns the product code of the service named by the note's nature, but only when the note
	 * uses a single service and has at least one item with that product. Otherwise it returns
	 * null, and no item is filtered.
	 */
	private BigDecimal getServicoUnicoNota(DynamicVO cabVO) throws Exception
	{
		BigDecimal codServ = null;
		if (ImpostosHelpper.usaServicoUnico(cabVO, this.dwfEntityFacade)) {
			BigDecimal codServicoUnico = cabVO.asBigDecimal("Natureza.Servico.CODPROD");
			Collection<?> itensServidoUnico = this.dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ?", new Object[] { cabVO.asBigDecimal("NUNOTA"), codServicoUnico }));

			if (!itensServidoUnico.isEmpty())
				codServ = codServicoUnico;
		}
		return codServ;
	}

	/**
	 * Must run before the monthly queries, which read notaVO and ehCompra. A null TIPMOV makes
	 * indexOf throw NullPointerException.
	 */
	public void inicializaVariaveis(CabecalhoNotaVO cabVO) throws Exception
	{
		this.notaVO = cabVO;
		this.ehCompra = ("C-O-E".indexOf(this.notaVO.getTIPMOV()) != -1);
	}

	/**
	 * Sums the VLRMIN of each distinct tax in the group once, however many rows it has. Example:
	 * two rows of a tax with minimum 10.00 and one row of a tax with minimum 5.00 give 15.00; a
	 * null minimum counts as zero.
	 */
	private double getVlrGrupoMinimo(JdbcWrapper jdbc, Collection colImpostoGrupoVlrMin)
			throws Exception
	{
		Map<BigDecimal, DynamicVO> mapImposto = new HashMap();
		Iterator<?> ite = colImpostoGrupoVlrMin.iterator();
		while (ite.hasNext()) {
			DynamicVO impostoNotaVO = (DynamicVO)ite.next();

			if (!mapImposto.containsKey(impostoNotaVO.asBigDecimal("CODIMP"))) {
				DynamicVO impostoVO = (DynamicVO)this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("Imposto", impostoNotaVO.asBigDecimal("CODIMP"));
				mapImposto.put(impostoNotaVO.asBigDecimal("CODIMP"), impostoVO);
			}
		}

		BigDecimal somaValorMinimo = BigDecimal.ZERO;
		for (Map.Entry<BigDecimal, DynamicVO> imposto : mapImposto.entrySet()) {
			somaValorMinimo = somaValorMinimo.add(BigDecimalUtil.getValueOrZero(((DynamicVO)imposto.getValue()).asBigDecimal("VLRMIN")));
		}

		return somaValorMinimo.doubleValue();
	}

	/**
	 * Tells whether any active tax has IMPFRETE = 'S'. The answer is cached in the current
	 * JapeSession as "S" or "N"; without a session, the query runs on every call.
	 */
	private boolean hasImpFrete() throws Exception {
		final String cacheKey = OutrosImpostosNotaHelpper.class.getName() + ":hasImpFrete_cache@";
		if ((JapeSession.hasCurrentSession()) && (JapeSession.getPropertyAsString(cacheKey) != null)) {
			return "S".equals(JapeSession.getPropertyAsString(cacheKey));
		}

		boolean hasImpFrete = false;
		JdbcWrapper jdbcWrapper = null;
		NativeSql sql = null;
		try {
			jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
			sql = new NativeSql(jdbcWrapper);
			sql.appendSql("SELECT 1 FROM TGFIMC WHERE ATIVO = 'S' AND IMPFRETE = 'S'");
			ResultSet rset = null;
			try {
				rset = sql.executeQuery();
				hasImpFrete = rset.next();
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		if (JapeSession.hasCurrentSession()) {
			JapeSession.putProperty(cacheKey, hasImpFrete ? "S" : "N");
		}

		return hasImpFrete;
	}

	/**
	 * Tells whether TGFIMA has any rows, with the same session caching as hasImpFrete; calcular
	 * skips the whole recalculation when it is false.
	 */
	private boolean hasTGFIMA() throws Exception {
		final String cacheKey = OutrosImpostosNotaHelpper.class.getName() + ":hasTGFIMA_cache@";
		if ((JapeSession.hasCurrentSession()) && (JapeSession.getPropertyAsString(cacheKey) != null)) {
			return "S".equals(JapeSession.getPropertyAsString(cacheKey));
		}

		boolean hasTGFIMA = false;
		JdbcWrapper jdbcWrapper = null;
		NativeSql sql = null;
		try {
			jdbcWrapper = this.dwfEntityFacade.getJdbcWrapper();
			sql = new NativeSql(jdbcWrapper);
			sql.appendSql(" SELECT COUNT(1) AS TOTAL FROM TGFIMA ");
			ResultSet rset = null;
			try {
				rset = sql.executeQuery();
				if(rset.next()) {
					hasTGFIMA = rset.getInt("TOTAL") > 0;
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		if (JapeSession.hasCurrentSession()) {
			JapeSession.putProperty(cacheKey, hasTGFIMA ? "S" : "N");
		}

		return hasTGFIMA;
	}

	/**
	 * Per-session cache of each item's tax value, used by the minimum check in calcularImposto.
	 * The key example is "OutrosImpostosNotaHelper.valor.por.item:1234:2:10" for note 1234, item
	 * 2, tax 10. Entries stay until the session ends.
	 */
	private static class CacheValorImpostoItem
	{
		private static final String KEY = "OutrosImpostosNotaHelper.valor.por.item";

		private static Double getFromCache(DynamicVO itemVO, ImpostoVO impostoVO) { return (Double)JapeSession.getProperty(buildCacheKey(itemVO, impostoVO)); }

		private static String buildCacheKey(DynamicVO itemVO, ImpostoVO impostoVO)
		{
			return KEY + ":" + itemVO.asInt("NUNOTA") + ":" + itemVO.asInt("SEQUENCIA") + ":" + impostoVO.getCODIMP();
		}

		private static void putOnCache(DynamicVO itemVO, ImpostoVO impostoVO, Double valor) {
			JapeSession.putProperty(buildCacheKey(itemVO, impostoVO), valor);
		}
	}

	/**
	 * Applies only to TIPOIMPOSTO 5 with a positive base and value, when the product has a special
	 * INSS type and a positive percentage; otherwise it returns null. The new rate is the normal
	 * rate plus that percentage. Example: base 1000.00, rate 11 and 2 percent give a normal value
	 * of 110.00, a new value of 130.00 and a special amount of 20.00.
	 */
	private DadosINSS calcularInssEspecial(ItemNotaVO itemVO, double vlrBase, double vlrImposto, double aliquota, int tipoImposto) throws Exception {
		DadosINSS dadosINSS = null;

		if ((tipoImposto == 5) && (vlrBase > 0.0D) && (vlrImposto > 0.0D) && (StringUtils.isNotEmpty(itemVO.asString("Produto.TIPOINSSESPECIAL"))) && (itemVO.asBigDecimalOrZero("Produto.PERCINSSESPECIAL").compareTo(BigDecimal.ZERO) > 0)) {
			dadosINSS = new DadosINSS();
			BigDecimal vlrInssNormal = BigDecimal.valueOf(vlrImposto);
			dadosINSS.tipoInssEspecial = itemVO.asString("Produto.TIPOINSSESPECIAL");
			dadosINSS.percInssEspecial = itemVO.asBigDecimal("Produto.PERCINSSESPECIAL");
			dadosINSS.aliqInssRecalculada = BigDecimal.valueOf(aliquota).add(dadosINSS.percInssEspecial);
			dadosINSS.vlrInssRecalculado = BigDecimal.valueOf(getValorImposto(vlrBase, dadosINSS.aliqInssRecalculada.doubleValue()));
			dadosINSS.vlrInssEspecial = dadosINSS.vlrInssRecalculado.subtract(vlrInssNormal);
		}

		return dadosINSS;
	}

	/**
	 * Result of calcularInssEspecial; calcularImposto reads the new value, and gravarImpostoNota
	 * copies all five fields into the row.
	 */
	public class DadosINSS {
		private String tipoInssEspecial;
		private BigDecimal percInssEspecial;
		private BigDecimal vlrInssEspecial;
		private BigDecimal aliqInssRecalculada;
		private BigDecimal vlrInssRecalculado;

		public DadosINSS()
		{
		}
	}
}
