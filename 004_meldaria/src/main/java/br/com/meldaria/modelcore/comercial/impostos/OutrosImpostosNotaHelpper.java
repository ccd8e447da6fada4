/*
 * Calculates the "other taxes" of a commercial note (header plus items) and stores them as
 * ImpostoNota rows, reading active Imposto definitions and AliquotaImposto rates looked up by
 * company, operation type, partner, product, service or product group. calcular is the per-item
 * entry point: it undoes the INSS accumulator, deletes computed rows, runs calcularImposto for
 * each tax, and calcularImposto reaches calculaGravaImpostoNota and then gravarImpostoNota for
 * each item. calcular then persists rows held back by minimum-value group, sets ISSRETIDO and
 * calls a fix procedure. reterImpostoNota instead retains monthly or daily accumulated taxes as
 * header-level rows (SEQUENCIA 0). Instance fields carry the current note, focused item, freight
 * accumulator and group map between these calls, and JapeSession properties cache tax lists, flags
 * and per-item values, so notaVO must be set by calcular or inicializaVariaveis before any helper
 * that reads it.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.commons.controller.util.DateUtil;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.InMemoryDataSet;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

/**
 * Helper utilizado para cálculo de outros impostos (tabela TGFIMC)
 */
public class OutrosImpostosNotaHelpper {
	/**
	 * Session property under which calcular keeps the list of active taxes that are not
	 * monthly-based, so later calls in the same JapeSession reuse it instead of querying again.
	 */
	private static final String IMPOSTOS_ITEM_SESSION_PROPERTY_ID = "OutrosImpostosNotaHelper.impostos.item";

	/**
	 * Collects warnings for the caller; reterImpostoNota adds one when the note value cannot cover
	 * the taxes to retain.
	 */
	public ValidationMessages mensagens;

	/**
	 * Header being processed; assigned by calcular or inicializaVariaveis and read by almost every
	 * helper, including getBaseFrete, getsomaDescontoRed and verificarUFseIfr.
	 */
	private CabecalhoNotaVO notaVO;
	/**
	 * Header entity used to save ISSRETIDO and to feed ImpostosHelpper; when null, calcular loads
	 * it by NUNOTA.
	 */
	private PersistentLocalEntity notaEntity;
	private EntityFacade dwfEntityFacade;
	/**
	 * When non-null, deletion and calculation focus on this item's sequence and use its in-memory
	 * values; null means the whole note.
	 */
	private ItemNotaVO itemNotaVO;
	/**
	 * Set only by inicializaVariaveis: true when TIPMOV is found in "C-O-E"; it makes the
	 * accumulation queries use DTENTSAI instead of DTNEG.
	 */
	private boolean ehCompra;

	/**
	 * The flags below are read once in the constructor from system parameters and stay fixed for
	 * the helper's lifetime.
	 */
	private boolean paramCalculaImpostosMP;
	private boolean paramCalculaImpostosMensaisNota;
	private boolean paramCalculaImpostosDiariosNota;
	private boolean paramCustoPorControle;
	private boolean paramCustoPorEmpresa;
	private boolean paramCustoPorLocal;
	private boolean paramIssRetidoPorOutrosImpostos;
	private boolean consideraContextoNotaOutrosImpostos;
	/**
	 * When true, calculaGravaImpostoNota replaces the computed value with base times rate over 100
	 * truncated to two decimals.
	 */
	private boolean paramTruncOutrosImpostos;
	/**
	 * Rebuilt empty by each calcular run; gravarImpostoNota parks rows of taxes with a GRUPOVLRMIN
	 * here instead of saving them, keyed by group, and calcular later creates them only if the
	 * group's total reaches the summed minimums.
	 */
	private Map<String, Collection<ImpostoNotaVO>> mapGrupoVlrMin = null;
	/**
	 * Running sum of the freight shares given to every item except the last, so the last item
	 * receives VLRFRETE minus this sum and the rounded shares add up exactly; for example freight
	 * 10.00 over three equal items gives 3.33, 3.33 and then 3.34.
	 */
	private BigDecimal baseAcumulada;
	/**
	 * Sixteen significant digits, HALF_UP, for the freight share division; BigDecimal.divide
	 * without a context throws on quotients that do not terminate, such as dividing by 3.
	 */
	private final MathContext MATH_CTX = new MathContext(16, RoundingMode.HALF_UP);

	private boolean paramDescServImpFed;
	/**
	 * Factor applied to every base when positive; calcular resets it to 0 and fills it from
	 * ImpostosHelpper only when the parameter is on and VLRDESCSERV is above zero.
	 */
	private double indiceDescServImpFed;
	/**
	 * Only when true does calculaGravaImpostoNota cap type-5 values against, and add them to, the
	 * monthly InssRPA accumulator.
	 */
	private boolean afterUpdate = false;

	/**
	 * Parameter text searched by verificarUFseIfr for the company's UF.
	 */
	private String paramUfDedRepIcmsIrf = null;

	/**
	 * Set for each tax by calcularImposto; when true, calculaGravaImpostoNota zeroes the rate so
	 * rows are written with that zero rate even though the minimum was not reached.
	 */
	private boolean incluiuComValorMinimo = false;

	/**
	 * Each (Boolean) result is unboxed into a primitive field, so each of these parameters must
	 * resolve to a non-null Boolean or construction fails.
	 */
	public OutrosImpostosNotaHelpper() throws Exception {
		paramCustoPorEmpresa = (Boolean) MGECoreParameter.getParameter("controla.custo.empresa");
		paramCalculaImpostosMensaisNota = (Boolean) MGECoreParameter.getParameter("com.calc.impostos.mensais.nota");
		paramCalculaImpostosDiariosNota = (Boolean) MGECoreParameter.getParameter("com.calc.impostos.diario.nota");
		paramCustoPorLocal = (Boolean) MGECoreParameter.getParameter("controla.custo.local");
		paramCustoPorControle = (Boolean) MGECoreParameter.getParameter("controla.custo.controle");
		paramCalculaImpostosMP = (Boolean) MGECoreParameter.getParameter("com.calc.impostos.mp");
		paramIssRetidoPorOutrosImpostos = (Boolean) MGECoreParameter.getParameter("com.iss.retido.outros.impostos");
		paramTruncOutrosImpostos = (Boolean) MGECoreParameter.getParameter("com.truncar.calculo.outros.impostos");
		consideraContextoNotaOutrosImpostos = false;
		mensagens = new ValidationMessages();
		dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		paramDescServImpFed = MGECoreParameter.getParameterAsBoolean("com.desconto.serv.imp.fed");

		paramUfDedRepIcmsIrf = MGECoreParameter.getParameterAsString("mgecom.permitir.deduzir.icms.bc.irrf");
	}

	public void setItemNota(ItemNotaVO itemNotaVO) {
		this.itemNotaVO = itemNotaVO;
	}

	public void setNotaEntity(PersistentLocalEntity notaEntity) {
		this.notaEntity = notaEntity;
	}

	public boolean isConsideraContextoNotaOutrosImpostos() {
		return consideraContextoNotaOutrosImpostos;
	}

	public void setConsideraContextoNotaOutrosImpostos(boolean consideraContextoNotaOutrosImpostos) {
		this.consideraContextoNotaOutrosImpostos = consideraContextoNotaOutrosImpostos;
	}

	public void setAfterUpdate(boolean afterUpdate) {
		this.afterUpdate = afterUpdate;
	}

	/**
	 * Deletes computed (DIGITADO = 'N') ImpostoNota rows of the current note before recalculation;
	 * notaVO must already be set. An item without SEQUENCIA has no stored rows, so nothing is
	 * deleted.
	 */
	public void apagarImpostos(boolean apenasCodTrib60) throws Exception {

		if ((itemNotaVO != null) && (itemNotaVO.getSEQUENCIA() == null)) {
			return;
		}

		Collection params = new ArrayList();

		StringBuffer buf = new StringBuffer();

		buf.append("this.NUNOTA = ? ");

		// Não apaga o imposto configurado como garantido integral.
		BigDecimal codImpGarantidoIntegral = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.codigo.imposto.garantido.integral"));
		if (codImpGarantidoIntegral.compareTo(BigDecimal.ZERO) > 0) {
			buf.append("AND this.CODIMP <> ? ");
		}

		// The same value is bound to both placeholders: zero matches every row of the note, while
		// an item sequence matches that item's rows plus header-level rows; for sequence 3, rows
		// with SEQUENCIA 3 and 0 are deleted.
		buf.append("AND ( ? = 0 OR this.SEQUENCIA = ? OR this.SEQUENCIA = 0) ");
		buf.append("AND this.DIGITADO = 'N' ");

		// Parameters are added in placeholder order: NUNOTA, the optional protected CODIMP, then
		// the sequence twice.
		params.add(notaVO.getNUNOTA());

		if (codImpGarantidoIntegral.compareTo(BigDecimal.ZERO) > 0) {
			params.add((BigDecimal) MGECoreParameter.getParameter("com.codigo.imposto.garantido.integral"));
		}

		if ((itemNotaVO != null) && !hasImpFrete()) {// Se tem configuração com Imposto de Frete, necessário processar todos os itens para um recalculo do mesmo
			params.add(itemNotaVO.getSEQUENCIA());
			params.add(itemNotaVO.getSEQUENCIA());
		} else {
			params.add(BigDecimal.ZERO);
			params.add(BigDecimal.ZERO);
		}

		// In this mode only taxes whose USARPRECOCUSTO is filled and differs from 'P' are removed.
		if (apenasCodTrib60) {
			buf.append(" AND EXISTS (SELECT 1 FROM TGFIMC IMC WHERE IMC.CODIMP = this.CODIMP AND IMC.USARPRECOCUSTO IS NOT NULL AND IMC.USARPRECOCUSTO <> 'P')");
		}

		// With freight taxes present the sequence filter was widened to the whole note above, and
		// this clause narrows the deletion to the freight taxes.
		if (hasImpFrete()) {
			buf.append(" AND EXISTS (SELECT 1 FROM TGFIMC IMC WHERE IMC.CODIMP = this.CODIMP AND IMC.IMPFRETE = 'S')");
		}

		FinderWrapper delFinder = new FinderWrapper("ImpostoNota", buf.toString(), params.toArray());

		dwfEntityFacade.removeByCriteria(delFinder);
	}

	/**
	 * Result of calcularInssEspecial: the product's special type and percentage, the rate raised
	 * by that percentage, the value at that rate and the extra amount over the normal value.
	 */
	public class DadosINSS {
		private String tipoInssEspecial;
		private BigDecimal percInssEspecial;
		private BigDecimal vlrInssEspecial;
		private BigDecimal aliqInssRecalculada;
		private BigDecimal vlrInssRecalculado;
	}

	/**
	 * Undoes this note's (or item's) earlier type-5 contribution to the InssRPA accumulator keyed
	 * by partner and the first day of DTNEG's month; it reads TGFIMN, so it must run before
	 * apagarImpostos removes those rows.
	 */
	private void apagaValoresTGFINSSRPA(DynamicVO cabVO, DynamicVO itemVO) throws Exception {
		DynamicVO inssRPAVO = null;
		PersistentLocalEntity inssRPAEntity = null;
		NativeSql qryImp = null;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		// The month start is formatted to text and parsed back with dd/MM/yyyy below to build the
		// COMPETENCIA key value.
		String dataCompetencia = DateUtil.dataFormat(TimeUtils.getInicioPeriodo(cabVO.asTimestamp("DTNEG"), TimeUtils.TipoPeriodo.MES), DateUtil.DATA);

		try {
			qryImp = new NativeSql(dwfEntityFacade.getJdbcWrapper());
			qryImp.setReuseStatements(true);
			qryImp.appendSql("SELECT VALOR, BASE FROM TGFIMN WHERE NUNOTA = :NUNOTA AND TIPOIMPOSTO = :TIPOIMPOSTO ");				
			qryImp.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));	
			qryImp.setNamedParameter("TIPOIMPOSTO", 5);
			
			if (itemVO != null) {
				qryImp.appendSql(" AND SEQUENCIA = :SEQUENCIA");
				qryImp.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
			}

			ResultSet rset = qryImp.executeQuery();
			
			// Only the first matching row is used; with no row there is nothing to undo.
			if (rset.next()) {
				inssRPAEntity = dwfEntityFacade.findEntityByPrimaryKey("InssRPA", new Object[] { cabVO.asBigDecimal("CODPARC"),
						new Timestamp(sdf.parse(dataCompetencia).getTime()) });
				inssRPAVO = (DynamicVO) inssRPAEntity.getValueObject();

				if (inssRPAVO != null) {
					// If the note's value covers the whole stored total, the accumulator row is
					// deleted; otherwise base and value are reduced, e.g. stored VLRIMP 500 and
					// note VALOR 120 leave 380.
					if (rset.getBigDecimal("VALOR").compareTo(inssRPAVO.asBigDecimalOrZero("VLRIMP")) >= 0) {
						JapeWrapper inssRPAWrapper = JapeFactory.dao("InssRPA");

						inssRPAWrapper.deleteByCriteria("this.CODPARC = ? AND this.COMPETENCIA = ?", new Object[] { cabVO.asBigDecimal("CODPARC"),
							new Timestamp(sdf.parse(dataCompetencia).getTime()) }); 
					} else {
						inssRPAVO.setProperty("BASE", inssRPAVO.asBigDecimal("BASE").subtract(rset.getBigDecimal("BASE")));
						inssRPAVO.setProperty("VLRIMP", inssRPAVO.asBigDecimal("VLRIMP").subtract(rset.getBigDecimal("VALOR")));
						inssRPAEntity.setValueObject((EntityVO) inssRPAVO);	
					}
				}
			}
		} catch (FinderException ignored) {
			inssRPAVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("InssRPA");
		}
	}

	/**
	 * Whole-note calculation with no focused item and no restriction to cost-based taxes.
	 */
	public void calcular(CabecalhoNotaVO notaVO) throws Exception {
		calcular(notaVO, null, false);
	}

	public void calcular(CabecalhoNotaVO notaVO, ItemNotaVO itemNotaVO) throws Exception {
		calcular(notaVO, itemNotaVO, false);
	}

	/**
	 * Recalculates and stores the other taxes of the note, optionally focused on one item; with
	 * apenasCodTrib60 only taxes whose USARPRECOCUSTO is set and is not N, P or T are processed.
	 */
	public void calcular(CabecalhoNotaVO notaVO, ItemNotaVO itemNotaVO, boolean apenasCodTrib60) throws Exception {
		// asInt yields zero for a zero NUNOTA, which the message also treats as a null one.
		if (notaVO.asInt("NUNOTA") == 0) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02483", new IllegalArgumentException("NUNOTA não pode ser NULO ou ZERO."));
		}

		this.notaVO = notaVO;
		this.itemNotaVO = itemNotaVO;

		// Reset so freight shares from an earlier run do not leak into this one.
		baseAcumulada = BigDecimal.ZERO;
		boolean contemVlrMaxInss = false;

		apagaValoresTGFINSSRPA(notaVO, itemNotaVO);
		apagarImpostos(apenasCodTrib60);

		boolean hasTGFIMA = hasTGFIMA();
		boolean hasTGFIMCRegra = hasTGFIMCRegra();

		// Without any TGFIMA rate row and without a TGFIMC rule tax nothing is recalculated,
		// although the computed rows were already deleted above.
		if (hasTGFIMA || hasTGFIMCRegra) {
			// The cached list lives for the whole session, so tax definitions changed within the
			// session are not seen here.
			Collection impostosCachedValue = (Collection) JapeSession.getProperty(IMPOSTOS_ITEM_SESSION_PROPERTY_ID);
			Collection impostos = null;

			mapGrupoVlrMin = new HashMap<String, Collection<ImpostoNotaVO>>();

			if (impostosCachedValue == null) {
				FinderWrapper finder = new FinderWrapper("Imposto", null, "this.ATIVO = 'S' and this.CALCBASEMENSAL <> 'S' and this.CODIMP >= 0");

				finder.setOrderBy("this.CODIMP");

				impostos = dwfEntityFacade.findByDynamicFinderAsVO(finder, ImpostoVO.class);
				JapeSession.putProperty(IMPOSTOS_ITEM_SESSION_PROPERTY_ID, impostos);
			} else {
				impostos = impostosCachedValue;
			}
			// Reset on every run so a discount index from a previous note is not reused.
			indiceDescServImpFed = 0;
			if (paramDescServImpFed && notaVO.asBigDecimalOrZero("VLRDESCSERV").compareTo(BigDecimal.valueOf(0D)) == 1) {

				ImpostosHelpper impostoHelpper = new ImpostosHelpper();
				if (notaEntity == null) {

					notaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { notaVO.asBigDecimal("NUNOTA") });

				}
				impostoHelpper.referenciarNota(this.notaVO, notaEntity);

				indiceDescServImpFed = BigDecimalUtil.getValueOrZero(impostoHelpper.getIndiceDescontoServicos()).doubleValue();
			}
			Iterator ite = impostos.iterator();

			while (ite.hasNext()) {
				ImpostoVO impostoVO = (ImpostoVO) ite.next();
				String usaPrecoCusto = StringUtils.getEmptyAsNull(impostoVO.getUSARPRECOCUSTO());

				// The "N-P-T" lookup makes this mode skip taxes whose USARPRECOCUSTO is empty, N,
				// P or T.
				if (apenasCodTrib60 && ((usaPrecoCusto == null) || ("N-P-T".indexOf(usaPrecoCusto) > -1))) {
					continue;
				}

				// Header-level rate resolved from partner, company and operation type; when none
				// exists the tax is skipped for this note.
				AliquotaImpostoVO aliquotaVO = OutrosImpostosHelpper.buscaAliquota(impostoVO, notaVO.getCODPARC(), notaVO.getCODEMP(), notaVO.getCODTIPOPER(), dwfEntityFacade);

				// IMPNOTA 2 excludes the tax. The header rate is applied to all items only when it
				// has a nonzero ALIQUOTA and CALCULAR is true; otherwise null makes
				// calcularImposto look up a rate per item.
				if ((aliquotaVO != null) && (2 != aliquotaVO.asInt("IMPNOTA"))) {
					if ((aliquotaVO.asDouble("ALIQUOTA") != 0) && aliquotaVO.asBoolean("CALCULAR")) {
						calcularImposto(impostoVO, aliquotaVO);
					} else {
						calcularImposto(impostoVO, null);
					}

					// Remembered so contemInssRPA can tell whether some type-5 tax has a ceiling.
					if ((impostoVO.asInt("TIPOIMPOSTO") == 5) && (impostoVO.asBigDecimalOrZero("VLRMAXINSS").doubleValue() > 0)) {
						contemVlrMaxInss = true;
					}
				}
			}

			JdbcWrapper jdbcWrapper = null;

			try {
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

				// Each group is saved only if the total of its held rows reaches the sum of VLRMIN
				// of its distinct taxes; e.g. rows of 6.00 and 5.00 against minimums totalling 10
				// are created, while 9.00 would leave the group unsaved.
				Iterator ite1 = mapGrupoVlrMin.entrySet().iterator();

				while (ite1.hasNext()) {
					Map.Entry entry = (Map.Entry) ite1.next();
					String GrupoVlrMin = (String) entry.getKey();
					Collection colImpostoGrupoVlrMin = (Collection) entry.getValue();
					double vlrGrupoMinimo = getVlrGrupoMinimo(jdbcWrapper, colImpostoGrupoVlrMin);
					double vlrTotalImposto = 0;

					Iterator ite2 = colImpostoGrupoVlrMin.iterator();

					while (ite2.hasNext()) {
						ImpostoNotaVO impostoNotaVO = (ImpostoNotaVO) ite2.next();

						vlrTotalImposto += impostoNotaVO.getVALOR().doubleValue();
					}

					if (vlrTotalImposto >= vlrGrupoMinimo) {
						PersistentLocalEntity entity = null;

						for (Iterator<?> iteGrava = colImpostoGrupoVlrMin.iterator(); iteGrava.hasNext();) {
							ImpostoNotaVO impostoNotaVO = (ImpostoNotaVO) iteGrava.next();

							entity = null;

							try {
								entity = dwfEntityFacade.findEntityByPrimaryKey("ImpostoNota",
										new Object[] { impostoNotaVO.getNUNOTA(), impostoNotaVO.getSEQUENCIA(), impostoNotaVO.getCODIMP() });
							} catch (FinderException fe) {
								// A missing row is the normal case here; the row is then created
								// below.
								;
							}

							if (entity == null) {
								// Existing rows are left as they are; only absent rows are
								// created.
								dwfEntityFacade.createEntity("ImpostoNota", impostoNotaVO);
							}
						}
					}
				}
			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}

			// Sets ISSRETIDO from the first type-4 row of the note: TIPIMP -1 gives "S", any other
			// value "N"; with no type-4 row the header is not changed.
			if (paramIssRetidoPorOutrosImpostos) {
				jdbcWrapper = null;

				NativeSql sql = null;

				try {
					jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
					sql = new NativeSql(jdbcWrapper);
					sql.appendSql(" SELECT TIPIMP FROM TGFIMN WHERE NUNOTA = :NUNOTA AND TIPOIMPOSTO = :TIPOIMPOSTO");
					sql.setNamedParameter("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
					sql.setNamedParameter("TIPOIMPOSTO", 4);

					ResultSet rset = sql.executeQuery();

					if (rset.next()) {
						if (this.notaEntity == null) {
							this.notaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", notaVO.asBigDecimal("NUNOTA"));
						}

						if (rset.getInt(1) == -1) {
							this.notaVO.setProperty("ISSRETIDO", "S");
						} else {
							this.notaVO.setProperty("ISSRETIDO", "N");
						}
						
						this.notaEntity.setValueObject(this.notaVO);
					}
				} finally {
					NativeSql.releaseResources(sql);
					JdbcWrapper.closeSession(jdbcWrapper);
				}
			}
			
			// The fix procedure runs after every calculation except when contemInssRPA reports a
			// capped type-5 tax on a purchase note.
			if(!contemInssRPA(notaVO, dwfEntityFacade, contemVlrMaxInss)) {
				try {
					jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
					jdbcWrapper.openSession();

					ProcedureCaller pCaller = new ProcedureCaller("SNK_FIX_OUTROS_IMP_NOTA");

					pCaller.addInputParameter(notaVO.asBigDecimal("NUNOTA"));
					pCaller.execute(jdbcWrapper.getConnection());
				} finally {
					JdbcWrapper.closeSession(jdbcWrapper);
				}
			}
		}
	}

	/**
	 * True only when the note has a type-5 row, the caller saw a type-5 tax with VLRMAXINSS above
	 * zero and TIPMOV is "C"; the facade parameter is used instead of the field.
	 */
	public boolean contemInssRPA(DynamicVO cabVO, EntityFacade dwfEntityFacade, boolean contemVlrMaxInss) throws Exception {
		boolean contemImpInss = false;
		
		JdbcWrapper jdbcWrapper = null;
		NativeSql sql = null;
		
		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			sql = new NativeSql(jdbcWrapper);
			sql.appendSql(" SELECT TIPIMP FROM TGFIMN WHERE NUNOTA = :NUNOTA AND TIPOIMPOSTO = :TIPOIMPOSTO");
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			sql.setNamedParameter("TIPOIMPOSTO", 5);
			
			ResultSet rset = sql.executeQuery();
	
			if (rset.next()) {
				contemImpInss = true;
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		
		return contemImpInss && contemVlrMaxInss && "C".equals(cabVO.asString("TIPMOV"));
	}

	/**
	 * Returns true as soon as one active tax that is not monthly-based would produce something for
	 * this header and item; the system parameter alone is enough to pass the first gate.
	 */
	public boolean temAlgumCalculo(DynamicVO cabVO, ItemNotaVO itemVO) throws Exception {
		FinderWrapper finder = new FinderWrapper("Imposto", null, "this.ATIVO = 'S' and this.CALCBASEMENSAL <> 'S' and this.CODIMP >= 0");

		finder.setOrderBy("this.CODIMP");

		Collection<ImpostoVO> impostos = dwfEntityFacade.findByDynamicFinderAsVO(finder, ImpostoVO.class);

		if (!impostos.isEmpty()) {
			for (ImpostoVO impVO : impostos) {
				if (MGECoreParameter.getParameterAsBoolean("mge.permite.config.aliq.por.serv.prod") || temCalculo("E", cabVO.asBigDecimal("CODEMP"), impVO) || temCalculo("T", cabVO.asBigDecimal("CODTIPOPER"), impVO) || temCalculo("P", cabVO.asBigDecimal("CODPARC"), impVO)) {
					double aliquota = 0.0;

					// The company rate is tried first and the operation type rate only when the
					// company one is absent or zero.
					AliquotaImpostoVO aliqEmpVO = buscaAliquotaPorTipo("E", impVO, cabVO.asBigDecimal("CODEMP"));
					
					if (aliqEmpVO != null) {
						aliquota = aliqEmpVO.asDouble("ALIQUOTA");
					}
					
					if (aliquota == 0) {
						AliquotaImpostoVO aliqTopVO = buscaAliquotaPorTipo("T", impVO, cabVO.asBigDecimal("CODTIPOPER"));
						
						if (aliqTopVO != null) {
							aliquota = aliqTopVO.asDouble("ALIQUOTA");
						}
					}
					
					// A nonzero header rate is enough; otherwise any product, service or group
					// rate found for the item counts, whatever its value.
					if (aliquota != 0) {
						return true;
					} else {
						AliquotaImpostoVO aliqVO = buscaAliquotaItem(impVO, itemVO);

						if (aliqVO != null) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	/**
	 * With REGRA = 'S' a rate row calculates unless CALCULAR is 'N'; otherwise only CALCULAR = 'S'
	 * calculates. No rate row for the type and code gives false.
	 */
	private boolean temCalculo(String tipo, BigDecimal codigo, ImpostoVO impVO) throws Exception {
		boolean calcular = false;
		AliquotaImpostoVO aliqImpostoVO = buscaAliquotaPorTipo(tipo, impVO, codigo);

		if (aliqImpostoVO != null) {
			if ("S".equals(impVO.asString("REGRA"))) {
				calcular = !"N".equals(aliqImpostoVO.getCALCULAR());
			} else {
				calcular = "S".equals(aliqImpostoVO.getCALCULAR());
			}
		}
		return calcular;
	}

	/**
	 * Verifica se existem impostos acumulados na base do ICMS ou IPI e se a TOP está configurada para calcular e não digitar ICMS e IPI.
	 * 
	 * @param tipCalcIcms
	 * @throws Exception
	 */
	public void validarConfiguracao(String tipCalcIcms) throws Exception {
		// Checks both ICMS and IPI.
		validarConfiguracao(tipCalcIcms, true, true);
	}

	/**
	 * Verifica se existem impostos acumulados na base do ICMS ou IPI e se a TOP está configurada para calcular e não digitar ICMS e IPI.
	 * 
	 * @param tipCalcIcms
	 * @param temIpi
	 * @param temIcms
	 * @throws Exception
	 */
	public void validarConfiguracao(String tipCalcIcms, boolean temIpi, boolean temIcms) throws Exception {
		// Nothing to check when neither tax is present.
		if (!temIpi && !temIcms) {
			return;
		}

		FinderWrapper finder = new FinderWrapper("Imposto", null, "this.ATIVO = 'S' and this.CALCBASEMENSAL <> 'S' and this.CODIMP >= 0");

		finder.setOrderBy("this.CODIMP");

		Collection<ImpostoVO> impostos = dwfEntityFacade.findByDynamicFinderAsVO(finder, ImpostoVO.class);

		if (!impostos.isEmpty()) {
			// Only types other than "C" and "G" can fail; a tax fails when it accumulates on a
			// present base, all three of company, operation type and partner calculate and a
			// header rate exists. With notaVO null no tax is checked.
			if (!"C".equals(tipCalcIcms) && !"G".equals(tipCalcIcms)) {
				for (ImpostoVO impostoVO : impostos) {
					if ((temIcms && "S".equals(impostoVO.getACUMBASEICMS()) || temIpi && "S".equals(impostoVO.getACUMBASEIPI())) && (notaVO != null)) {
						BigDecimal codEmp = notaVO.getCODEMP();
						BigDecimal codParc = notaVO.getCODPARC();
						BigDecimal codTipOper = notaVO.getCODTIPOPER();
						boolean impostoTemCalculo = temCalculo("E", codEmp, impostoVO) && temCalculo("T", codTipOper, impostoVO) && temCalculo("P", codParc, impostoVO);

						if (impostoTemCalculo) {
							if (OutrosImpostosHelpper.buscaAliquota(impostoVO, codParc, codEmp, codTipOper, dwfEntityFacade) != null) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02484", new Exception(
										"Os impostos que acumulam na base do ICMS ou IPI só podem ser usados com TOP configurada para calcular ICMS e IPI como \"Calcula e não digita\" ou \"Calcula na confirmação\"."));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Calcula os impostos "mensais" para a nota (A) com base no acumulado de vendas do parceiro deste cabeçalho no mês desta nota (A).
	 * 
	 * @param notaVO
	 * @return
	 * @throws Exception
	 */
	public double reterImpostoMensalNota(CabecalhoNotaVO notaVO) throws Exception {
		// Uses the header's own VLRNOTA as the value available for retention.
		return reterImpostoMensalNota(notaVO, notaVO.asDouble("VLRNOTA"));
	}

	public double reterImpostoMensalNota(CabecalhoNotaVO notaVO, double vlrNota) throws Exception {
		return reterImpostoNota(notaVO, vlrNota, false);
	}

	/**
	 * Retains taxes based on the partner's accumulated notes in the month, or in the day when
	 * calcularDiario is true, as header-level rows, and returns their signed total; it also sets
	 * notaVO and ehCompra.
	 */
	public double reterImpostoNota(CabecalhoNotaVO notaVO, double vlrNota, boolean calcularDiario) throws Exception {
		BigDecimal result = BigDecimal.ZERO;

		inicializaVariaveis(notaVO);

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		String tipoCalculo = calcularDiario ? "D" : "M";
		// The same flag column selects the taxes and the typed rows checked below.
		String tipoBase = calcularDiario ? "CALCBASDIA" : "CALCBASEMENSAL";

		FinderWrapper finderImpostos = new FinderWrapper("Imposto", "this.ATIVO = 'S' and this.CODIMP >= 0 and " + tipoBase + " = 'S'");
		FinderWrapper finderImpostosNotaDig = new FinderWrapper("ImpostoNota", "this.NUNOTA = ? and this.DIGITADO = 'S' and Imposto->" + tipoBase + " = 'S'",
				new Object[] { notaVO.getNUNOTA() });

		Collection impostos = dwfEntityFacade.findByDynamicFinderAsVO(finderImpostos);

		// Returns 0 when the matching parameter is off, no tax is configured for the period, or
		// the note already has a typed row for such a tax, so typed values are never replaced
		// here.
		if ((!paramCalculaImpostosDiariosNota && "D".equals(tipoCalculo)) || (!paramCalculaImpostosMensaisNota && "M".equals(tipoCalculo)) || impostos.isEmpty()
				|| (dwfEntityFacade.findByDynamicFinder(finderImpostosNotaDig).size() > 0)) {
			return 0;
		}

		// Purchases use the entry/exit date and other movements the negotiation date; without that
		// date nothing is retained.
		Timestamp datNegoc = ehCompra ? notaVO.getDTENTSAI() : notaVO.getDTNEG();

		if (datNegoc == null) {
			return 0;
		}
		
		boolean mostraMensagem = true;
		String tipMov = notaVO.getTIPMOV();

		// Earlier computed header rows are removed and their values added back to VLRNOTA and
		// vlrNota, so the available amount is the value before the previous retention.
		FinderWrapper finderImn = new FinderWrapper("ImpostoNota", "this.NUNOTA = ? and this.DIGITADO = 'N' and Imposto->" + tipoBase + " = 'S' and this.SEQUENCIA = 0", new Object[] { notaVO.getNUNOTA() });
		Collection<?> outrosImpostos = dwfEntityFacade.findByDynamicFinder(finderImn);

		if (outrosImpostos != null) {
			for (Iterator<?> ite = outrosImpostos.iterator(); ite.hasNext();) {
				PersistentLocalEntity outroImp = (PersistentLocalEntity) ite.next();
				DynamicVO outroImpVO = (DynamicVO) outroImp.getValueObject();

				notaVO.setVLRNOTA(notaVO.getVLRNOTA().add(outroImpVO.asBigDecimal("VALOR")));
				vlrNota += outroImpVO.asDouble("VALOR");
				outroImp.remove();
			}
		}

		// One cent is kept out of reach so the note never drops to zero; a note of 100.00 leaves
		// 99.99 for taxes.
		BigDecimal saldo = BigDecimal.valueOf(vlrNota).subtract(BigDecimal.valueOf(0.01));

		String raizCnpjParc = StringUtils.buildRaizCnpj(notaVO.asString("Parceiro.CGC_CPF"));
		String raizCnpjEmp = StringUtils.buildRaizCnpj(notaVO.asString("Empresa.CGC"));

		boolean usarTipoImpCalcBase = ((Boolean) MGECoreParameter
				.getParameter("com.usar.tipo.imposto.para.calculo.com.base." + (calcularDiario ? "diaria" : "mensal"))).booleanValue();

		Iterator ite = impostos.iterator();

		while (ite.hasNext()) {
			ImpostoVO impostoVO = (ImpostoVO) ((DynamicVO) ite.next()).wrapInterface(ImpostoVO.class);
			double vlrMinimo = impostoVO.asDouble("VLRMIN");

			AliquotaImpostoVO aliquotaVO = OutrosImpostosHelpper.buscaAliquota(impostoVO, notaVO.getCODPARC(), notaVO.getCODEMP(), notaVO.getCODTIPOPER(), dwfEntityFacade);

			if (aliquotaVO != null) {
				double vlrAcum = calcularDiario ? getVlrNotasAcumuladasNoDia(datNegoc, tipMov, raizCnpjEmp, raizCnpjParc, impostoVO.getCODIMP())
						: getVlrNotasAcumuladasNoMes(datNegoc, tipMov, raizCnpjEmp, raizCnpjParc, impostoVO.getCODIMP());

				ImpostoInfo impostoRetido = getVlrRetidoImposto(impostoVO.getCODIMP(), datNegoc, tipMov, tipoCalculo);
				BigDecimal vlrBaseRetido = BigDecimalUtil.valueOf(impostoRetido.base);

				// Skipped when the period total is below VLRMIN or nothing new lies beyond the
				// base already retained; e.g. accumulated 8000 with 5000 retained leaves a base of
				// 3000, which at 1.5% gives 45.00.
				if ((vlrAcum < vlrMinimo) || ((vlrAcum - vlrBaseRetido.doubleValue()) <= 0)) {
					continue;
				}

				double vlrBaseAReter = BigDecimalUtil.getRounded(vlrAcum - vlrBaseRetido.doubleValue(), 2).doubleValue();

				BigDecimal vlrAReter = BigDecimalUtil.getRounded((vlrBaseAReter * aliquotaVO.asDouble("ALIQUOTA") / 100D), 2);

				// Caps the value at the remaining balance and back-computes the base; with balance
				// 30.00 and rate 1.5 the base becomes 2000.00 and the value 30.00, and the warning
				// is issued once per call.
				if (vlrAReter.doubleValue() > saldo.doubleValue()) {
					if (mostraMensagem) {
						DecimalFormat fmtSaldo = new DecimalFormat("###,###,##0.00");

						mensagens.add(ValidationMessages.WARNING,
								"Valor da nota é menor ou igual ao valor dos impostos a reter. Será retido somente o valor possível:" + fmtSaldo.format(saldo));
						mostraMensagem = false;
					}

					vlrBaseAReter = BigDecimalUtil.getRounded(saldo.doubleValue() / (aliquotaVO.asDouble("ALIQUOTA")) * 100D, 2).doubleValue();

					vlrAReter = BigDecimalUtil.getRounded(saldo, 2);
				}

				if (vlrAReter.doubleValue() > 0.0D) {
					ImpostoNotaVO impostoNotaVO = (ImpostoNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ImpostoNota"))
							.wrapInterface(ImpostoNotaVO.class);

					impostoNotaVO.setNUNOTA(notaVO.getNUNOTA());
					impostoNotaVO.setCODIMP(impostoVO.getCODIMP());
					impostoNotaVO.setBASE(BigDecimalUtil.valueOf(vlrBaseAReter));
					impostoNotaVO.setVALOR(vlrAReter);
					impostoNotaVO.setALIQUOTA(aliquotaVO.getALIQUOTA());

					// When the parameter is off the row always gets TIPIMP -1.
					if (usarTipoImpCalcBase) {
						impostoNotaVO.setTIPIMP(aliquotaVO.getTIPIMP());
					} else {
						impostoNotaVO.setTIPIMP(BigDecimal.valueOf(-1));
					}

					// Reinf data is filled only when the header carries a TIMCODPROD.
					if (!BigDecimalUtil.isNullOrZero(notaVO.asBigDecimal("TIMCODPROD"))) {
						gravarInformacoesReinf(impostoVO, aliquotaVO, notaVO.asBigDecimal("TIMCODPROD"), impostoNotaVO);
					}

					DynamicVO receitaVO = (DynamicVO) aliquotaVO.asDymamicVO("ReceitaDarf");

					if (receitaVO != null) {
						((DynamicVO) impostoNotaVO).setProperty("CODRECEITA", receitaVO.getProperty("CODRECEITA"));
					}

					dwfEntityFacade.createEntity("ImpostoNota", impostoNotaVO);

					// With TIPIMP 0 the row adds nothing to the balance or result; with -1 it is
					// negated, so 45.00 raises the balance by 45.00 and lowers the result by
					// 45.00.
					if (usarTipoImpCalcBase && (aliquotaVO.getTIPIMP().equals(BigDecimal.ZERO) || aliquotaVO.getTIPIMP().equals(BigDecimal.valueOf(-1)))) {
						vlrAReter = vlrAReter.multiply(aliquotaVO.getTIPIMP());
					}

					saldo = saldo.subtract(vlrAReter);
					result = result.add(vlrAReter);
				}
			}
		}

		return result.doubleValue();
	}

	/**
	 * Calcula os impostos "diários" para a nota (A) com base no acumulado de vendas do parceiro deste cabeçalho no dia desta nota (A).
	 * 
	 * @param notaVO
	 * @return
	 * @throws Exception
	 */
	public double reterImpostoDiarioNota(CabecalhoNotaVO notaVO) throws Exception {
		// Daily variant, again using the header's VLRNOTA.
		return reterImpostoDiarioNota(notaVO, notaVO.asDouble("VLRNOTA"));
	}

	public double reterImpostoDiarioNota(CabecalhoNotaVO notaVO, double vlrNota) throws Exception {
		return reterImpostoNota(notaVO, vlrNota, true);
	}

	/**
	 * Searches the item's rate from most to least specific and stops at the first hit: product,
	 * then service, both by CODPROD, then product group when the item has one.
	 */
	private AliquotaImpostoVO buscaAliquotaItem(ImpostoVO impostoVO, ItemNotaVO itemVO) throws Exception {
		AliquotaImpostoVO result = null;

		// 1-Verifica se existe uma aliquota no produto;
		result = buscaAliquotaPorTipo("R", impostoVO, itemVO.getCODPROD());

		// 2-Verifica se existe uma aliquota no serviço;
		if (result == null) {
			result = buscaAliquotaPorTipo("S", impostoVO, itemVO.getCODPROD());
		}

		// 3-Verifica se existe uma aliquota no grupo de produto.
		if (result == null) {
			BigDecimal codGrupoProd = itemVO.asBigDecimal("Produto.CODGRUPOPROD");

			if (!BigDecimalUtil.isEmpty(codGrupoProd)) {
				result = buscaAliquotaPorTipo("G", impostoVO, codGrupoProd);
			}
		}

		return result;
	}

	/**
	 * Returns the first rate row for the tax, type and code, or null. Rows come from a named
	 * in-memory dataset built from the AliquotaImposto load SQL, observing TGFIMA and indexed by
	 * (CODIMP, TIPO, CODIGO), so repeated lookups use the index.
	 */
	private AliquotaImpostoVO buscaAliquotaPorTipo(String tipo, ImpostoVO impostoVO, BigDecimal codigo) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			final EntityDAO imaDAO = dwfEntityFacade.getDAOInstance("AliquotaImposto");

			InMemoryDataSet mds = InMemoryDataSet.getDataSet("OutrosImpostosNota.buscaAliquotaPorTipo", jdbc, new InMemoryDataSet.DatasetPreparer() {
				public void prepare(NativeSql sql, InMemoryDataSet ds) throws Exception {
					sql.appendSql(imaDAO.buildSqlForEntityLoad());
					ds.addObservingTable("TGFIMA");
					ds.addIndex("pk", new String[] { "CODIMP", "TIPO", "CODIGO" });
				}
			});

			InMemoryDataSet.Query q = mds.query();

			q.byIndex("pk", new Object[] { impostoVO.getCODIMP(), tipo, codigo });

			Collection<DynamicVO> vos = q.execAsVO(imaDAO, AliquotaImpostoVO.class);

			if (vos.isEmpty()) {
				return null;
			}

			return (AliquotaImpostoVO) vos.iterator().next();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns {base, freight share} for one item. USARPRECOCUSTO values other than N and P use
	 * cost for CODTRIB 60, or net value plus IPI (X), plus IPI and ST (Y) or plus ST (W); any
	 * other letter leaves the base at 0. Otherwise the base is the net value reduced by REDBASE.
	 */
	private double[] calcularValores(ItemNotaVO itemNotaVO, ImpostoVO impostoVO, BigDecimal somaVlrIte, AliquotaImpostoVO aliquotaVO, ItemNotaVO itemVO,
			String usaPrecoCusto) throws Exception {

		// Net value is VLRTOT minus VLRDESC, and all three amounts are zero when no item is given.
		double vlrTotalAlterado = itemVO != null ? itemVO.asDouble("VLRTOT") - itemVO.asDouble("VLRDESC") : 0D;
		double vlrIPI = itemVO != null ? itemVO.asBigDecimalOrZero("VLRIPI").doubleValue() : 0D;
		double vlrICMSST = itemVO != null ? itemVO.asBigDecimalOrZero("VLRSUBST").doubleValue() : 0D;
		double vlrBase = 0.0;
		// Computed for every path, and added to the base by the callers.
		double vlrBaseFrete = getBaseFrete(itemVO, impostoVO, somaVlrIte);

		// The "N-P" lookup sends null, N and P to the net-value branches below.
		if (usaPrecoCusto != null && "N-P".indexOf(usaPrecoCusto) <= -1) {

			if ((itemVO.asInt("CODTRIB") == 60)) {
				// Unit cost from getCusto times the negotiated quantity, then reduced by REDBASE.
				double vlrCusto = getCusto(itemVO, impostoVO) * itemVO.asDouble("QTDNEG");

				vlrBase = getBase(vlrCusto, aliquotaVO.asDouble("REDBASE"));
			} else if ("X".equals(usaPrecoCusto)) {
				vlrBase = getBase(vlrTotalAlterado + vlrIPI, aliquotaVO.asDouble("REDBASE"));
			} else if ("Y".equals(usaPrecoCusto)) {
				vlrBase = getBase(vlrTotalAlterado + vlrIPI + vlrICMSST, aliquotaVO.asDouble("REDBASE"));
			} else if ("W".equals(usaPrecoCusto)) {
				vlrBase = getBase(vlrTotalAlterado + vlrICMSST, aliquotaVO.asDouble("REDBASE"));
			}

		} else if ((vlrTotalAlterado == 0D) || (itemVO.asInt("SEQUENCIA") != (itemNotaVO != null ? itemNotaVO.asInt("SEQUENCIA") : 0))) {
			vlrBase = getBase(itemVO.asDouble("VLRTOT") - itemVO.asDouble("VLRDESC"), aliquotaVO.asDouble("REDBASE"));
		} else {// Itens que impactam na tabela de impostos
			vlrBase = getBase(vlrTotalAlterado, aliquotaVO.asDouble("REDBASE"));
		}

		return new double[] { vlrBase, vlrBaseFrete };
	}

	/**
	 * Calcula o imposto para os itens da nota e grava o resultado em ImpostoNota.
	 * 
	 * Quando aliquotaImpostoTotalVO for nula, a alíquota é buscada por item.
	 * 
	 * @param impostoVO
	 * @param aliquotaImpostoTotalVO
	 * @throws java.lang.Exception
	 */
	private void calcularImposto(ImpostoVO impostoVO, AliquotaImpostoVO aliquotaImpostoTotalVO) throws Exception {
		double vlrBase = 0;
		double vlrCusto = 0;
		double vlrImposto = 0;
		double vlrTotalImposto = 0;
		double vlrBaseFrete = 0;
		DynamicVO item = null;
		ItemNotaVO itemVO = null;
		StringBuffer itensFilter = new StringBuffer();
		Collection<DynamicVO> itens;
		Iterator ite;

		itensFilter.append("NUNOTA = ?");

		// Items with USOPROD D or M are left out unless the parameter enables them.
		if (!paramCalculaImpostosMP) {
			itensFilter.append(" and USOPROD NOT IN ('D','M')");
		}

		NativeSql nsqlItes = null;
		NativeSql sqlSomaVlrIte = null;
		ResultSet rsSomaVlrIte = null;

		try {
			final String camposIte = "NUNOTA,SEQUENCIA,CODPROD,CODEMP,VLRTOT,VLRDESC,CODTRIB,QTDNEG,CODLOCALORIG,CONTROLE,VLRIPI,VLRSUBST";

			nsqlItes = new NativeSql(dwfEntityFacade.getJdbcWrapper());
			nsqlItes.setReuseStatements(true);
			nsqlItes.appendSql(" SELECT ");
			nsqlItes.appendSql(camposIte);
			nsqlItes.appendSql(" FROM TGFITE ");
			nsqlItes.appendSql(" WHERE ");
			nsqlItes.appendSql(itensFilter.toString());
			nsqlItes.addParameter(notaVO.getNUNOTA());

			// When the note uses a single service, only items with that service's code are taxed.
			BigDecimal codServicoUnicoNaNota = getServicoUnicoNota(notaVO);
			itens = null;

			double vlrMinimo = impostoVO.asDouble("VLRMIN");
			BigDecimal somaVlrIte = BigDecimal.ZERO;
			
			// Sum of item net values used to apportion freight; with a focused item its stored row
			// is excluded and its in-memory values added instead, so unsaved edits count.
			if (isProporcionalizaFrete(impostoVO)) {
				sqlSomaVlrIte = new NativeSql(dwfEntityFacade.getJdbcWrapper());
				sqlSomaVlrIte.loadSql(this.getClass(), "queSomaVlrIte.sql");

				if (itemNotaVO != null) {
					sqlSomaVlrIte.appendSql(" AND SEQUENCIA <> :SEQUENCIA ");

					sqlSomaVlrIte.setNamedParameter("SEQUENCIA", itemNotaVO.getSEQUENCIA());
					somaVlrIte = somaVlrIte.add(itemNotaVO.asBigDecimalOrZero("VLRTOT")).subtract(itemNotaVO.asBigDecimalOrZero("VLRDESC"));
				}

				if (!paramCalculaImpostosMP) {
					sqlSomaVlrIte.appendSql(" AND USOPROD NOT IN ('D','M')");
				}

				sqlSomaVlrIte.setNamedParameter("NUNOTA", notaVO.getNUNOTA());
				rsSomaVlrIte = sqlSomaVlrIte.executeQuery();
				if (rsSomaVlrIte.next()) {
					somaVlrIte = somaVlrIte.add(rsSomaVlrIte.getBigDecimal("SOMAITENS"));
				}
			}
			
			// Minimum-value pass: totals the tax over all items and returns without writing
			// anything when the total is zero.
			if (vlrMinimo > 0) {
				itens = new ArrayList();
				itens.addAll(nsqlItes.asVOCollection("ItemNota", camposIte));

				for (ite = itens.iterator(); ite.hasNext();) {
					item = (DynamicVO) ite.next();

					itemVO = (ItemNotaVO) item.wrapInterface(ItemNotaVO.class);

					if ((codServicoUnicoNaNota == null) || (codServicoUnicoNaNota.longValue() <= 0L) || (itemVO.asLong("CODPROD") == codServicoUnicoNaNota.longValue())) {
						vlrImposto = 0.0D;

						// Per-item values are cached in the session by note, sequence, tax and
						// product, so a value found here skips the rate lookup and calculation.
						Double cachedValue = CacheValorImpostoItem.getFromCache(itemVO, impostoVO);

						if (cachedValue == null) {
							AliquotaImpostoVO aliquotaVO;

							if (aliquotaImpostoTotalVO == null) {
								aliquotaVO = buscaAliquotaItem(impostoVO, itemVO);
							} else {
								aliquotaVO = aliquotaImpostoTotalVO;
							}

							if (aliquotaVO != null) {
								String usaPrecoCusto = StringUtils.getEmptyAsNull(impostoVO.getUSARPRECOCUSTO());
								double[] valoresCalculados = calcularValores(itemNotaVO, impostoVO, somaVlrIte, aliquotaVO, itemVO, usaPrecoCusto);
								vlrBase = valoresCalculados[0];
								vlrBaseFrete = valoresCalculados[1];

								// Items before the last add their freight share to baseAcumulada;
								// the last gets the rest of VLRFRETE.
								if (ite.hasNext()) {
									baseAcumulada = baseAcumulada.add(BigDecimal.valueOf(vlrBaseFrete));
								} else if (isProporcionalizaFrete(impostoVO)) {
									vlrBaseFrete = notaVO.asBigDecimalOrZero("VLRFRETE").subtract(baseAcumulada).doubleValue();
								}

								vlrBase += vlrBaseFrete;

								if (indiceDescServImpFed > 0) {
									vlrBase *= indiceDescServImpFed;
								}
								// Sum of VLRREPRED over all items, subtracted only for IRRF in the
								// configured UFs.
								double redVlrBase = vlrBase - getsomaDescontoRed();

								// Para IRRF em UF configurada no parâmetro, deduz da base a soma de VLRREPRED dos itens.
								vlrImposto = getValorImposto((verificarUFseIfr(impostoVO) ? redVlrBase : vlrBase), aliquotaVO.asDouble("ALIQUOTA"));

								DadosINSS dadosINSS = calcularInssEspecial(itemVO, vlrBase, vlrImposto, aliquotaVO.asDouble("ALIQUOTA"), impostoVO.asInt("TIPOIMPOSTO"));

								vlrImposto = (dadosINSS != null) ? dadosINSS.vlrInssRecalculado.doubleValue() : vlrImposto;
							}

							// A value of 0 is also cached when no rate exists.
							CacheValorImpostoItem.putOnCache(itemVO, impostoVO, Double.valueOf(vlrImposto));
						} else {
							vlrImposto = cachedValue.doubleValue();
						}

						vlrTotalImposto += vlrImposto;

					}
				}

				if (vlrTotalImposto == 0) {
					return;
				}
			}

			// Cleared because the minimum-value pass already accumulated freight shares.
			baseAcumulada = BigDecimal.ZERO;
			// With VLRMIN of 0 the first pass is skipped, the total stays 0 and 0 >= 0 holds, so
			// rows are always written; with REGCALCIMPRET on and the total below VLRMIN rows are
			// written with a zero rate.
			this.incluiuComValorMinimo = (impostoVO.asBoolean("REGCALCIMPRET") && vlrTotalImposto < vlrMinimo);

			//Verifica os parâmetros em TGFIMC.
			if (this.incluiuComValorMinimo || vlrTotalImposto >= vlrMinimo || !StringUtils.isEmpty(impostoVO.getGRUPOVLRMIN())) {
				// Per-item rates: all items when no item is focused; with a focused item only that
				// item, unless freight is apportioned, since every share then changes.
				if (aliquotaImpostoTotalVO == null) {
					if (itemNotaVO == null) {
						if (itens == null) {
							itens = new ArrayList();
							itens.addAll(nsqlItes.asVOCollection("ItemNota", camposIte));
						}

						for (ite = itens.iterator(); ite.hasNext();) {
							item = (DynamicVO) ite.next();
							itemVO = (ItemNotaVO) item.wrapInterface(ItemNotaVO.class);
							
							calculaGravaImpostoNota(itemVO, impostoVO, null, somaVlrIte, ite.hasNext());
						}
					} else {
						if (isProporcionalizaFrete(impostoVO)) {
							if (itens == null) {
								itens = new ArrayList();
								itens.addAll(nsqlItes.asVOCollection("ItemNota", camposIte));
							}
							
							for (ite = itens.iterator(); ite.hasNext();) {
								item = (DynamicVO) ite.next();
								itemVO = (ItemNotaVO) item.wrapInterface(ItemNotaVO.class);
								
								calculaGravaImpostoNota(itemVO, impostoVO, null, somaVlrIte, ite.hasNext());
							}
						} else {
							calculaGravaImpostoNota(itemNotaVO, impostoVO, null, somaVlrIte, false);
						}
					}
				} else {
					// The header rate applies to all items, and the focused item's in-memory
					// values replace its stored row.
					if (itens == null) {
						itens = new ArrayList();
						itens.addAll(nsqlItes.asVOCollection("ItemNota", camposIte));
					}

					for (ite = itens.iterator(); ite.hasNext();) {
						item = (DynamicVO) ite.next();

						itemVO = (ItemNotaVO) item.wrapInterface(ItemNotaVO.class);

						if ((itemNotaVO != null) && (itemVO.asInt("SEQUENCIA") == itemNotaVO.asInt("SEQUENCIA"))) {
							itemVO = itemNotaVO;
						}

						calculaGravaImpostoNota(itemVO, impostoVO, aliquotaImpostoTotalVO, somaVlrIte, ite.hasNext());
					}
				}
			}
		} finally {
			NativeSql.releaseResources(nsqlItes);
			NativeSql.releaseResources(sqlSomaVlrIte);
			JdbcUtils.closeResultSet(rsSomaVlrIte);
		}

	}

	/**
	 * Computes one item's base and value for one tax, applies the INSS ceiling when it applies and
	 * hands the result to gravarImpostoNota; hasNext tells whether this item gets a freight share
	 * or the freight remainder.
	 */
	private void calculaGravaImpostoNota(ItemNotaVO itemVO, ImpostoVO impostoVO, AliquotaImpostoVO aliquotaImpostoTotalVO, BigDecimal somaVlrIte, boolean hasNext)
			throws Exception {
		BigDecimal codServicoUnicoNaNota = getServicoUnicoNota(notaVO);

		if ((codServicoUnicoNaNota == null) || (codServicoUnicoNaNota.longValue() <= 0L) || (itemVO.asLong("CODPROD") == codServicoUnicoNaNota.longValue())) {
			AliquotaImpostoVO aliquotaVO = null;

			if (aliquotaImpostoTotalVO == null) {
				aliquotaVO = buscaAliquotaItem(impostoVO, itemVO);
			} else {
				aliquotaVO = aliquotaImpostoTotalVO;
			}

			if (aliquotaVO != null) {
				// This changes the rate object itself, which is the shared header rate when one
				// was passed in.
				if (this.incluiuComValorMinimo) {
					aliquotaVO.setALIQUOTA(BigDecimal.ZERO);
				}

				double vlrBase = 0.0;
				double vlrBaseFrete = 0.0;
				String usaPrecoCusto = StringUtils.getEmptyAsNull(impostoVO.getUSARPRECOCUSTO());

				// "T" prices the item from the price table CODTAB valid at DTNEG, times QTDNEG
				// rounded to two decimals, then reduced by REDBASE.
				if ("T".equals(usaPrecoCusto)) {
					BigDecimal nuTab = ComercialUtils.getNumeroUnicoTabela(notaVO.asTimestamp("DTNEG"), impostoVO.asBigDecimal("CODTAB"));
					BigDecimal custo = ComercialUtils.obtemPreco3(nuTab, itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimalOrZero("CODLOCALORIG"),
							notaVO.asTimestamp("DTNEG"), ComercialUtils.trimControleEstoque(itemVO.asString("CONTROLE")));

					vlrBase = getBase(
							BigDecimalUtil.getRoundedDouble(BigDecimalUtil.getValueOrZero(custo).doubleValue() * itemVO.asDouble("QTDNEG"), 2),
							aliquotaVO.asDouble("REDBASE"));
					vlrBaseFrete = getBaseFrete(itemVO, impostoVO, somaVlrIte);
				} else {
					double[] valoresCalculados = calcularValores(itemNotaVO, impostoVO, somaVlrIte, aliquotaVO, itemVO, usaPrecoCusto);
					vlrBase = valoresCalculados[0];
					vlrBaseFrete = valoresCalculados[1];
				}

				// Same freight rule as in the minimum-value pass: earlier items accumulate shares
				// and the last one takes the remainder of VLRFRETE.
				if (hasNext) {
					baseAcumulada = baseAcumulada.add(BigDecimal.valueOf(vlrBaseFrete));
				} else if (isProporcionalizaFrete(impostoVO)) {
					vlrBaseFrete = notaVO.asBigDecimalOrZero("VLRFRETE").subtract(baseAcumulada).doubleValue();
				}
				vlrBase += vlrBaseFrete;

				if (indiceDescServImpFed > 0) {
					vlrBase *= indiceDescServImpFed;
				}
				double redVlrBase = vlrBase - getsomaDescontoRed();
				double vlrImposto = getValorImposto((verificarUFseIfr(impostoVO) ? redVlrBase : vlrBase), aliquotaVO.asDouble("ALIQUOTA"));

				if (paramTruncOutrosImpostos) {
					double vlrImpostoSemArred = (vlrBase * aliquotaVO.asDouble("ALIQUOTA") / 100D);
					vlrImposto = BigDecimalUtil.truncate(BigDecimal.valueOf(vlrImpostoSemArred), 2).doubleValue();
				}
				
				if (paramTruncOutrosImpostos) {
					double vlrImpostoSemArred = (vlrBase * aliquotaVO.asDouble("ALIQUOTA") / 100D);
					vlrImposto = BigDecimalUtil.truncate(BigDecimal.valueOf(vlrImpostoSemArred), 2).doubleValue();
				}

				double vlrMaximo = impostoVO.asDouble("VLRMAXINSS");

				// Ceiling for type-5 taxes on "C" notes, applied only when afterUpdate is set and
				// VLRMAXINSS is positive, against the partner's accumulator for the month.
				if ((5 == impostoVO.asInt("TIPOIMPOSTO")) && "C".equals(notaVO.asString("TIPMOV")) && afterUpdate && (vlrMaximo > 0D)) {
					BigDecimal vlrInssAnt = BigDecimal.ZERO;
					double vlrBaseAnt = 0.0;
					double vlrInssAux = 0.0;
					DynamicVO inssRPAVO = null;
					PersistentLocalEntity inssRPAEntity = null;
					SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
					String dataCompetencia = DateUtil.dataFormat(TimeUtils.getInicioPeriodo(notaVO.asTimestamp("DTNEG"), TimeUtils.TipoPeriodo.MES), DateUtil.DATA);

					try {
						inssRPAEntity = dwfEntityFacade.findEntityByPrimaryKey("InssRPA", new Object[] { notaVO.asBigDecimal("CODPARC"),
								new Timestamp(sdf.parse(dataCompetencia).getTime()) });
						inssRPAVO = (DynamicVO) inssRPAEntity.getValueObject();
						vlrBaseAnt = inssRPAVO.asDouble("BASE");
						vlrInssAnt = inssRPAVO.asBigDecimalOrZero("VLRIMP");
					} catch (FinderException ignored) {
						inssRPAVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("InssRPA");
					}

					vlrInssAux = vlrInssAnt.doubleValue() + vlrImposto;

					// The value is cut to what is left below the ceiling; maximum 800, previous
					// 700 and this 150 give 100, and previous 820 gives 0.
					if (vlrInssAux >= vlrMaximo) {
						vlrInssAux = (vlrMaximo - vlrInssAnt.doubleValue());

						if (vlrInssAux <= 0) {
							vlrImposto = 0.0d;
						} else {
							vlrImposto = BigDecimalUtil.truncate(vlrInssAux, 2).doubleValue();
						}
					}

					// An existing accumulator receives this base and value; otherwise a new one is
					// created for the partner and month.
					if (inssRPAEntity != null) {
						if (isUpdate(itemVO)) {
							vlrBaseAnt = vlrBaseAnt + vlrBase;
							inssRPAVO.setProperty("BASE", BigDecimal.valueOf(vlrBaseAnt));
							inssRPAVO.setProperty("VLRIMP", vlrInssAnt.add(BigDecimal.valueOf(vlrImposto)));
						} else {
							vlrBaseAnt = vlrBaseAnt + vlrBase;
							inssRPAVO.setProperty("BASE", BigDecimal.valueOf(vlrBaseAnt));
							inssRPAVO.setProperty("VLRIMP", vlrInssAnt.add(BigDecimal.valueOf(vlrImposto)));
						}
						inssRPAEntity.setValueObject((EntityVO) inssRPAVO);
					} else {
						inssRPAVO.setProperty("CODPARC", notaVO.asBigDecimal("CODPARC"));
						inssRPAVO.setProperty("COMPETENCIA", new Timestamp(sdf.parse(dataCompetencia).getTime()));

						inssRPAVO.setProperty("BASE", BigDecimal.valueOf(vlrBase));
						inssRPAVO.setProperty("VLRIMP", BigDecimal.valueOf(vlrImposto));

						dwfEntityFacade.createEntity("InssRPA", (EntityVO) inssRPAVO);
					}
				}

				gravarImpostoNota(impostoVO, aliquotaVO, itemVO, vlrBase, vlrImposto);
			}
		}
	}

	/**
	 * True when the item row already exists in TGFITE for its note and sequence.
	 */
	private boolean isUpdate(DynamicVO itemVO) throws Exception {
		boolean isUpdate = false;
		JdbcWrapper jdbc = null;
		NativeSql queItem = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			queItem = new NativeSql(jdbc);
			queItem.appendSql("SELECT SEQUENCIA FROM TGFITE WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
			queItem.setNamedParameter("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
			queItem.setNamedParameter("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));

			ResultSet rset = queItem.executeQuery();

			if (rset.next()) {
				isUpdate = true;
			}
		} finally {
			NativeSql.releaseResources(queItem);
			JdbcWrapper.closeSession(jdbc);
		}

		return isUpdate;
	}

	/**
	 * Reduces the value by the percentage and rounds to two decimals; 1000 with REDBASE 20 gives
	 * 800.00.
	 */
	private double getBase(double valor, double percentual) throws Exception {
		BigDecimal base;

		base = BigDecimalUtil.getRounded((valor * (1 - percentual / 100)), 2);
		return base.doubleValue();
	}

	/**
	 * Item net value times VLRFRETE divided by the items' sum, rounded to two decimals; item 200,
	 * freight 50 and sum 1000 give 10.00. Zero when freight is not apportioned or the sum is not
	 * positive.
	 */
	private double getBaseFrete(DynamicVO itemNotaVO, DynamicVO impostoVO, BigDecimal somaVlrIte) {
		BigDecimal baseFrete = BigDecimal.ZERO;

		if (isProporcionalizaFrete(impostoVO) && BigDecimalUtil.getValueOrZero(somaVlrIte).doubleValue() > 0) {
			baseFrete = BigDecimalUtil.getRounded(
					((itemNotaVO.asBigDecimalOrZero("VLRTOT").subtract(itemNotaVO.asBigDecimalOrZero("VLRDESC"))).multiply(notaVO.asBigDecimalOrZero("VLRFRETE")))
							.divide(somaVlrIte, MATH_CTX),
					2);
		}

		return baseFrete.doubleValue();
	}

	/**
	 * Reads the cost row for the item's product, company (1 unless cost is per company), location
	 * (0 unless per location) and control (a space unless per control and filled); the first
	 * letter of USARPRECOCUSTO picks the column, and no row or an unlisted letter gives 0.
	 */
	private double getCusto(ItemNotaVO itemNotaVO, ImpostoVO impostoVO) throws Exception {
		double result = 0.0;
		JdbcWrapper jdbcWrapper = null;
		NativeSql queTGFCUS = null;
		ResultSet queTGFCUSRset = null;

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();

			BigDecimal local = paramCustoPorLocal ? itemNotaVO.asBigDecimalOrZero("CODLOCALORIG") : BigDecimal.ZERO;
			String controle = ((!paramCustoPorControle) || (StringUtils.getEmptyAsNull(itemNotaVO.getCONTROLE()) == null)) ? " " : itemNotaVO.getCONTROLE();

			queTGFCUS = new NativeSql(jdbcWrapper);
			queTGFCUS.loadSql(getClass(), "queTGFCUS.sql");
			queTGFCUS.setNamedParameter("CODPROD", itemNotaVO.getCODPROD());
			queTGFCUS.setNamedParameter("CODEMP", paramCustoPorEmpresa ? itemNotaVO.getCODEMP() : BigDecimal.ONE);
			queTGFCUS.setNamedParameter("CODLOCAL", local);
			queTGFCUS.setNamedParameter("CONTROLE", controle);


			try {
				queTGFCUSRset = queTGFCUS.executeQuery();

				if (queTGFCUSRset.next()) {
					switch (impostoVO.getUSARPRECOCUSTO().charAt(0)) {
					case 'G':
						result = queTGFCUSRset.getDouble("CUSMED");
						break;
					case 'R':
						result = queTGFCUSRset.getDouble("CUSREP");
						break;
					case 'V':
						result = queTGFCUSRset.getDouble("CUSVARIAVEL");
						break;
					case 'S':
						result = queTGFCUSRset.getDouble("ENTRADASEMICMS");
						break;
					case 'E':
						result = queTGFCUSRset.getDouble("ENTRADACOMICMS");
						break;
					case 'M':
						result = queTGFCUSRset.getDouble("CUSMEDICM");
						break;
					case 'Z':
						result = queTGFCUSRset.getDouble("CUSSEMICM");
						break;
					case 'L':
						result = queTGFCUSRset.getDouble("CUSGER");
						break;
					}
				}
			} finally {
				JdbcUtils.closeResultSet(queTGFCUSRset);
			}

			return result;
		} finally {
			NativeSql.releaseResources(queTGFCUS);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Delegates to ComercialUtils so all paths round the tax the same way.
	 */
	private double getValorImposto(double vlrBase, double aliquota) throws Exception {
		return ComercialUtils.getValorImposto(vlrBase, aliquota);
	}

	/**
	 * Runs the named SQL file and returns the first column of the first row, or 0 with no row.
	 * DATAINI is bound only when given; DATAFIM and the extra SQL switches only when an end date
	 * is given, which only the monthly call does.
	 */
	private double getVlrNotasAcumuladas(Timestamp dataInicio, Timestamp dataFim, String tipMov, String raizCnpjEmp, String raizCnpjParc, String sqlFileName,
			BigDecimal codImp) throws Exception {
		double result = 0.0;
		JdbcWrapper jdbcWrapper = null;
		NativeSql sql = null;

		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbcWrapper);
			sql.loadSql(OutrosImpostosNotaHelpper.class, sqlFileName);

			// Enables the date column block matching the movement direction.
			if (ehCompra) {
				sql.removeSQLComment("USA_DTENTSAI");
			} else {
				sql.removeSQLComment("USA_DTNEG");
			}

			sql.setNamedParameter("CODEMP", notaVO.getCODEMP());
			sql.setNamedParameter("CODPARC", notaVO.getCODPARC());
			sql.setNamedParameter("TIPMOV", tipMov);
			sql.setNamedParameter("NUNOTA", notaVO.getNUNOTA());
			sql.setNamedParameter("CODIMP", codImp);
			sql.setNamedParameter("RAIZCNPJPARC", raizCnpjParc);
			sql.setNamedParameter("RAIZCNPJEMP", raizCnpjEmp);

			if (dataInicio != null) {
				sql.setNamedParameter("DATAINI", dataInicio);
			}

			if (dataFim != null) {
				sql.setNamedParameter("DATAFIM", dataFim);
				configureAdditionalSqlParameters(sql);

			}

			ResultSet rs = sql.executeQuery();

			if (rs.next()) {
				result = rs.getDouble(1);
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return result;
	}

	private double getVlrNotasAcumuladasNoDia(Timestamp datNegoc, String tipMov, String raizCnpjEmp, String raizCnpjParc, BigDecimal codImp) throws Exception {
		// The daily query gets only a start date, the negotiation timestamp itself.
		Timestamp dataDiaAtual = new Timestamp(datNegoc.getTime());

		return getVlrNotasAcumuladas(dataDiaAtual, null, tipMov, raizCnpjEmp, raizCnpjParc, "queValorNotasAcumuladasNoDia.sql", codImp);
	}

	/**
	 * Acumulado das notas no mes (1 a 31)
	 * 
	 * @param datNegoc
	 * @return
	 * @throws Exception
	 */
	private double getVlrNotasAcumuladasNoMes(Timestamp datNegoc, String tipMov, String raizCnpjEmp, String raizCnpjParc, BigDecimal codImp) throws Exception {
		// Month start and end bound the monthly query.
		Timestamp dataInicioMes = new Timestamp(TimeUtils.getMonthStart(datNegoc.getTime()));
		Timestamp dataFimMes = new Timestamp(TimeUtils.getMonthEnd(datNegoc.getTime()));

		return getVlrNotasAcumuladas(dataInicioMes, dataFimMes, tipMov, raizCnpjEmp, raizCnpjParc, "queValorNotasAcumuladasNoMes.sql", codImp);
	}

	/**
	 * Turns SQL blocks on or off from two parameters; removeSQLComment enables a marked block and
	 * removeSQLBlock drops the other.
	 */
	private void configureAdditionalSqlParameters(NativeSql sql) throws Exception {
		if (MGECoreParameter.getParameterAsBoolean("mge.aplic.lei.10833.recebimento")) {
			sql.removeSQLComment("LEI10833RECEB_LIGADO");
		} else {
			sql.removeSQLComment("LEI10833RECEB_DESLIGADO");
		}

		if (MGECoreParameter.getParameterAsBoolean("mgecom.valida.notas.acumuladas.mes.outros.impostos")) {			
			sql.removeSQLComment("VALIDA_PARCEIRO_TGFIMA_LIGADO");
			sql.removeSQLBlock("VALIDA_PARCEIRO_TGFIMA_DESLIGADO");
		} else {			
			sql.removeSQLComment("VALIDA_PARCEIRO_TGFIMA_DESLIGADO");
			sql.removeSQLBlock("VALIDA_PARCEIRO_TGFIMA_LIGADO");			
		}
	}

	/**
	 * Obtem os valores base de retidos no período para incluir no cálculo do acumulado mensal ou diário
	 * 
	 * @param codImposto
	 * @param dtNegoc
	 * @param tipMov
	 * @param tipCalDiaMes :
	 *            D --> Diário
	 *            M --> Mensal
	 *            .
	 * @return base e valor retidos
	 * @throws Exception
	 */
	private ImpostoInfo getVlrRetidoImposto(BigDecimal codImposto, Timestamp dtNegoc, String tipMov, String tipCalDiaMes) throws Exception {
		ImpostoInfo result = new ImpostoInfo();
		String raizCnpjParc = null;
		String raizCnpjEmp = null;

		raizCnpjParc = StringUtils.buildRaizCnpj(notaVO.asString("Parceiro.CGC_CPF"));
		raizCnpjEmp = StringUtils.buildRaizCnpj(notaVO.asString("Empresa.CGC"));

		Timestamp dataInicioMes, dataFimMes;

		// Daily mode uses the same timestamp as start and end.
		if ("M".equals(tipCalDiaMes)) {
			dataInicioMes = new Timestamp(TimeUtils.getMonthStart(dtNegoc.getTime()));
			dataFimMes = new Timestamp(TimeUtils.getMonthEnd(dtNegoc.getTime()));
		} else {
			dataInicioMes = new Timestamp(dtNegoc.getTime());
			dataFimMes = dataInicioMes;
		}

		JdbcWrapper jdbcWrapper = null;
		NativeSql sql = null;

		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbcWrapper);
			sql.loadSql(OutrosImpostosNotaHelpper.class, "queValorRetidoImposto.sql");

			if (ehCompra) {
				sql.removeSQLComment("USA_DTENTSAI");
			} else {
				sql.removeSQLComment("USA_DTNEG");
			}

			if (MGECoreParameter.getParameterAsBoolean("mge.aplic.lei.10833.recebimento")) {
				sql.removeSQLComment("LEI10833RECEB_LIGADO");
			} else {
				sql.removeSQLComment("LEI10833RECEB_DESLIGADO");
			}

			sql.setNamedParameter("CODEMP", notaVO.getCODEMP());
			sql.setNamedParameter("CODPARC", notaVO.getCODPARC());
			sql.setNamedParameter("TIPMOV", tipMov);
			sql.setNamedParameter("DTINI", dataInicioMes);
			sql.setNamedParameter("DTFIM", dataFimMes);
			sql.setNamedParameter("NUNOTA", notaVO.getNUNOTA());
			sql.setNamedParameter("CODIMP", codImposto);
			sql.setNamedParameter("RAIZCNPJPARC", raizCnpjParc);
			sql.setNamedParameter("RAIZCNPJEMP", raizCnpjEmp);

			ResultSet rs = sql.executeQuery();

			if (rs.next()) {
				result.base = rs.getDouble("BASERETIDO");
				result.valor = rs.getDouble("VALORRETIDO");
			}

		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return result;
	}

	/**
	 * Sums VLRREPRED over every item of the note, not only the current one; JDBC getDouble yields
	 * 0 when the sum is SQL NULL. Each call runs the query again.
	 */
	private Double getsomaDescontoRed() throws Exception {
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		NativeSql sql = null;
		Double somaDescontoRed = null;

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SUM(VLRREPRED) AS VLRREPRED FROM TGFITE WHERE NUNOTA = :NUNOTA");
			sql.setNamedParameter("NUNOTA", notaVO.getNUNOTA());

			rs = sql.executeQuery();

			if (rs.next()) {
				somaDescontoRed = rs.getDouble("VLRREPRED");
			}
		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
		return somaDescontoRed;
	}

	private boolean verificarUFseIfr(ImpostoVO impostoVO) throws Exception {
		// A UF matches when its code appears anywhere in the parameter text.
		return paramUfDedRepIcmsIrf.contains(notaVO.asString("Empresa.Cidade.UnidadeFederativa.UF")) && (impostoVO.asInt("TIPOIMPOSTO") == 8); // 8 - IRRF
	}

	/**
	 * Finds or builds the row keyed by note, sequence and tax; typed rows keep their values, and
	 * computed rows are filled and saved, or parked in mapGrupoVlrMin when the tax has a group.
	 */
	private void gravarImpostoNota(ImpostoVO impostoVO, AliquotaImpostoVO aliquotaVO, ItemNotaVO itemVO, double vlrBase, double vlrImposto) throws Exception {
		PersistentLocalEntity entity = null;
		ImpostoNotaVO impostoNotaVO;

		try {
			entity = dwfEntityFacade.findEntityByPrimaryKey("ImpostoNota",
					new Object[] { itemVO.getNUNOTA(), itemVO.getSEQUENCIA(), impostoVO.getCODIMP() });
		} catch (FinderException fe) {
			;
		}

		if (entity == null) {
			impostoNotaVO = (ImpostoNotaVO) ((DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ImpostoNota")).wrapInterface(ImpostoNotaVO.class);

			impostoNotaVO.setNUNOTA(itemVO.getNUNOTA());
			impostoNotaVO.setSEQUENCIA(itemVO.getSEQUENCIA());
			impostoNotaVO.setCODIMP(impostoVO.getCODIMP());
		} else {
			impostoNotaVO = (ImpostoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(ImpostoNotaVO.class);
		}
		
		if(!BigDecimalUtil.isNullOrZero(itemVO.asBigDecimalOrZero("CODPROD"))) {
			gravarInformacoesReinf(impostoVO, aliquotaVO, itemVO.asBigDecimalOrZero("CODPROD"), impostoNotaVO);
		}
		
		if (!"S".equals(impostoNotaVO.getDIGITADO())) {
			// When the special INSS data applies, the raised rate and value replace the computed
			// ones.
			DadosINSS dadosINSS = calcularInssEspecial(itemVO, vlrBase, vlrImposto, aliquotaVO.asDouble("ALIQUOTA"), impostoVO.asInt("TIPOIMPOSTO"));
			BigDecimal somaDescontoRed = new BigDecimal(getsomaDescontoRed());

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

			impostoNotaVO.setCODCID(BigDecimalUtil.ZERO_VALUE);
			// For IRRF in the configured UFs the stored base drops the VLRREPRED total, matching
			// the base used for the value.
			impostoNotaVO.setBASE(verificarUFseIfr(impostoVO) ? BigDecimalUtil.valueOf(vlrBase).subtract(somaDescontoRed) : BigDecimalUtil.valueOf(vlrBase));
			// TIPIMP is copied from the rate's IMPNOTA.
			impostoNotaVO.setTIPIMP(aliquotaVO.getIMPNOTA());
			impostoNotaVO.setDIGITADO("N");

			DynamicVO receitaVO = (DynamicVO) aliquotaVO.asDymamicVO("ReceitaDarf");

			if (receitaVO != null) {
				((DynamicVO) impostoNotaVO).setProperty("CODRECEITA", receitaVO.getProperty("CODRECEITA"));
			}

			if (StringUtils.getEmptyAsNull(impostoVO.getGRUPOVLRMIN()) != null) {
				Collection<ImpostoNotaVO> colImpostoNotaVO = mapGrupoVlrMin.get(impostoVO.getGRUPOVLRMIN());

				// The first row of a group creates the list, and later rows are appended to it.
				if (colImpostoNotaVO == null) {
					colImpostoNotaVO = new ArrayList<ImpostoNotaVO>();
				}

				colImpostoNotaVO.add(impostoNotaVO);

				mapGrupoVlrMin.put(impostoVO.getGRUPOVLRMIN(), colImpostoNotaVO);
			} else {
				if (entity == null) {
					dwfEntityFacade.createEntity("ImpostoNota", impostoNotaVO);
				} else {
					entity.setValueObject(impostoNotaVO);
				}
			}
		}
	}
	
	/**
	 * Fills CODNATREND from the service sharing the product code and, when a rate was given,
	 * TPIRRFEXT from the first nonzero setting in the order company, operation type, product,
	 * service, product group.
	 */
	private void gravarInformacoesReinf(ImpostoVO impostoVO, AliquotaImpostoVO aliquotaVO, BigDecimal codProd, ImpostoNotaVO impostoNotaVO) throws Exception {
		DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[] {codProd});
		DynamicVO servicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico", new Object[] {codProd});
		
		// CodNatRend
		((DynamicVO) impostoNotaVO).setProperty("CODNATREND", servicoVO.asBigDecimal("CODNATREND"));
		
		// TpIrrfExt
		if (aliquotaVO != null) {
			BigDecimal impostosAbaEmpresa = OutrosImpostosHelpper.buscaTPIRRFEXT(impostoVO, "E", notaVO.getCODEMP());
			BigDecimal impostosAbaTop = OutrosImpostosHelpper.buscaTPIRRFEXT(impostoVO, "T", notaVO.getCODTIPOPER());
			BigDecimal impostosAbaProduto = OutrosImpostosHelpper.buscaTPIRRFEXT(impostoVO, "R", produtoVO.asBigDecimalOrZero("CODPROD"));
			BigDecimal impostosAbaServico = OutrosImpostosHelpper.buscaTPIRRFEXT(impostoVO, "S", servicoVO.asBigDecimalOrZero("CODPROD"));
			BigDecimal impostosAbaGrupoProd = OutrosImpostosHelpper.buscaTPIRRFEXT(impostoVO, "G", produtoVO.asBigDecimalOrZero("CODGRUPOPROD"));
			
			if (impostosAbaEmpresa != null && !BigDecimalUtil.isNullOrZero(impostosAbaEmpresa)) {
				((DynamicVO) impostoNotaVO).setProperty("TPIRRFEXT", impostosAbaEmpresa);
			} else if (impostosAbaTop != null && !BigDecimalUtil.isNullOrZero(impostosAbaTop)) {
				((DynamicVO) impostoNotaVO).setProperty("TPIRRFEXT", impostosAbaTop);
			} else if (impostosAbaProduto != null && !BigDecimalUtil.isNullOrZero(impostosAbaProduto)) {
				((DynamicVO) impostoNotaVO).setProperty("TPIRRFEXT", impostosAbaProduto);
			} else if (impostosAbaServico != null && !BigDecimalUtil.isNullOrZero(impostosAbaServico)) {
				((DynamicVO) impostoNotaVO).setProperty("TPIRRFEXT", impostosAbaServico);
			} else if (impostosAbaGrupoProd != null && !BigDecimalUtil.isNullOrZero(impostosAbaGrupoProd)) {
				((DynamicVO) impostoNotaVO).setProperty("TPIRRFEXT", impostosAbaGrupoProd);
			}
		}
	}

	/**
	 * Returns the nature's service code only when the note uses a single service and has an item
	 * with that code; otherwise null, and callers then tax every item.
	 */
	private BigDecimal getServicoUnicoNota(DynamicVO cabVO) throws Exception {
		BigDecimal codServ = null;

		if (ImpostosHelpper.usaServicoUnico(cabVO, dwfEntityFacade)) {

			BigDecimal codServicoUnico = cabVO.asBigDecimal("Natureza.Servico.CODPROD");
			Collection itensServidoUnico = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ?", new Object[] { cabVO.asBigDecimal("NUNOTA"), codServicoUnico }));

			if (!itensServidoUnico.isEmpty()) {
				codServ = codServicoUnico;
			}
		}

		return codServ;
	}

	/**
	 * Must run before reterImpostoNota's helpers, which read notaVO and ehCompra.
	 */
	public void inicializaVariaveis(CabecalhoNotaVO cabVO) throws Exception {
		notaVO = cabVO;

		ehCompra = "C-O-E".indexOf(notaVO.getTIPMOV()) != -1;
	}

	/**
	 * Sums VLRMIN over the distinct taxes in the group, so taxes 10, 10 and 11 with minimums 5 and
	 * 7 give 12.
	 */
	private double getVlrGrupoMinimo(JdbcWrapper jdbc, Collection colImpostoGrupoVlrMin) throws Exception {
		Map<BigDecimal, DynamicVO> mapImposto = new HashMap<BigDecimal, DynamicVO>();

		for (Iterator<?> ite = colImpostoGrupoVlrMin.iterator(); ite.hasNext();) {
			DynamicVO impostoNotaVO = (DynamicVO) ite.next();

			if (!mapImposto.containsKey(impostoNotaVO.asBigDecimal("CODIMP"))) {
				DynamicVO impostoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Imposto", impostoNotaVO.asBigDecimal("CODIMP"));

				mapImposto.put(impostoNotaVO.asBigDecimal("CODIMP"), impostoVO);
			}
		}

		BigDecimal somaValorMinimo = BigDecimal.ZERO;

		for (Iterator<Map.Entry<BigDecimal, DynamicVO>> ite = mapImposto.entrySet().iterator(); ite.hasNext();) {
			Map.Entry<BigDecimal, DynamicVO> imposto = ite.next();

			somaValorMinimo = somaValorMinimo.add(BigDecimalUtil.getValueOrZero(imposto.getValue().asBigDecimal("VLRMIN")));
		}

		return somaValorMinimo.doubleValue();
	}

	/**
	 * False when freight is not included in the note; otherwise true when any active TGFIMC tax
	 * has IMPFRETE 'S'. The answer is cached as "S" or "N" for the session, independent of the
	 * note.
	 */
	private boolean hasImpFrete() throws Exception {
		if (!isFreteInclusoNaNota()) {
			return false;
		}

		String cacheKey = OutrosImpostosNotaHelpper.class.getName() + ":hasImpFrete_cache@";

		if (JapeSession.hasCurrentSession() && (JapeSession.getPropertyAsString(cacheKey) != null)) {
			return "S".equals(JapeSession.getPropertyAsString(cacheKey));
		}

		boolean hasImpFrete = false;

		JdbcWrapper jdbcWrapper = null;
		NativeSql sql = null;

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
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
	 * True when TGFIMA has any row; cached as "S" or "N" for the session when one exists.
	 */
	private boolean hasTGFIMA() throws Exception {
		String cacheKey = OutrosImpostosNotaHelpper.class.getName() + ":hasTGFIMA_cache@";

		if (JapeSession.hasCurrentSession() && (JapeSession.getPropertyAsString(cacheKey) != null)) {
			return "S".equals(JapeSession.getPropertyAsString(cacheKey));
		}

		boolean hasTGFIMA = false;

		JdbcWrapper jdbcWrapper = null;
		NativeSql sql = null;

		try {
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			sql = new NativeSql(jdbcWrapper);
			sql.appendSql(" SELECT COUNT(1) AS TOTAL FROM TGFIMA ");

			ResultSet rset = null;

			try {
				rset = sql.executeQuery();
				if (rset.next()) {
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
	 * True when some tax with positive CODIMP has REGRA 'S'; cached for the session like the other
	 * flags.
	 */
	private boolean hasTGFIMCRegra() throws Exception {
		String cacheKey = OutrosImpostosNotaHelpper.class.getName() + ":hasTGFIMCRegra_cache@";

		if (JapeSession.hasCurrentSession() && (JapeSession.getPropertyAsString(cacheKey) != null)) {
			return "S".equals(JapeSession.getPropertyAsString(cacheKey));
		}

		boolean hasTGFIMC = !BigDecimalUtil.isNullOrZero(NativeSql.getBigDecimal("COUNT(1)", "TGFIMC", "CODIMP > 0 AND REGRA = 'S'"));

		if (JapeSession.hasCurrentSession()) {
			JapeSession.putProperty(cacheKey, hasTGFIMC ? "S" : "N");
		}

		return hasTGFIMC;
	}

	/**
	 * Session store for per-item values from the minimum-value pass; nothing in this class removes
	 * entries, so a value stays for the session.
	 */
	private static class CacheValorImpostoItem {
		private static final String KEY = "OutrosImpostosNotaHelper.valor.por.item";

		private static Double getFromCache(DynamicVO itemVO, ImpostoVO impostoVO) {
			return (Double) JapeSession.getProperty(CacheValorImpostoItem.buildCacheKey(itemVO, impostoVO));
		}

		private static String buildCacheKey(DynamicVO itemVO, ImpostoVO impostoVO) {
			// Key combines note, sequence, tax and product, so a changed product on the same
			// sequence gets a fresh entry.
			return KEY + ":" + itemVO.asInt("NUNOTA") + ":" + itemVO.asInt("SEQUENCIA") +
					":" + impostoVO.getCODIMP() + ":" + itemVO.asLong("CODPROD");
		}

		private static void putOnCache(DynamicVO itemVO, ImpostoVO impostoVO, Double valor) {
			JapeSession.putProperty(buildCacheKey(itemVO, impostoVO), valor);
		}
	}
	
	/**
	 * Returns null unless the tax is type 5, base and value are positive and the item's product
	 * has a special type and a positive percentage. Rate 11 plus percentage 4 gives 15, the value
	 * is recomputed at 15, and the special amount is that value minus the normal one.
	 */
	private DadosINSS calcularInssEspecial(ItemNotaVO itemVO, double vlrBase, double vlrImposto, double aliquota, int tipoImposto) throws Exception
	{
		DadosINSS dadosINSS = null;
		
		if ((tipoImposto == 5) && (vlrBase > 0) && (vlrImposto > 0) && StringUtils.isNotEmpty(itemVO.asString("Produto.TIPOINSSESPECIAL")) && (itemVO.asBigDecimalOrZero("Produto.PERCINSSESPECIAL").compareTo(BigDecimal.ZERO) > 0))
		{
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
	 * Freight is apportioned only when the tax has IMPFRETE and the note includes freight.
	 */
	private boolean isProporcionalizaFrete(DynamicVO impostoVO) {
		return impostoVO.asBoolean("IMPFRETE") && isFreteInclusoNaNota();
	}

	private boolean isFreteInclusoNaNota() {
		// TIPFRETE "S" marks the freight as included in the note; with no header set, false.
		return (this.notaVO != null) && "S".equals(notaVO.asString("TIPFRETE"));
	}
}
