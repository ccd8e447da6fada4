package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ContaBancariaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.EmpresaFinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.HistoricoBancarioVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoFinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ParceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;
import br.com.meldaria.modelcore.financeiro.util.TipoJurosMulta;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class BaixaHelper implements Serializable {

	private static class OutrosImpostos {
		BigDecimal aliquota;
		BigDecimal base;
		BigDecimal codImp;
		String digitado;
		BigDecimal tipImp;
		BigDecimal valor;
		BigDecimal valorCalculado;
		BigDecimal baseCalculada;

		public static OutrosImpostos getInstance(ImpostoFinanceiroVO impVO) {
			OutrosImpostos outrosImpostos = new OutrosImpostos();
			outrosImpostos.aliquota = impVO.getALIQUOTA();
			outrosImpostos.base = impVO.getBASE();
			outrosImpostos.codImp = impVO.getCODIMP();
			outrosImpostos.digitado = impVO.getDIGITADO();
			outrosImpostos.tipImp = impVO.getTIPIMP();
			outrosImpostos.valor = impVO.getVALOR();
			return outrosImpostos;
		}
	}

	private BigDecimal usuarioLogado;
	private Collection outrosImpostosOriginal;
	private FinanceiroVO tituloEmBaixaVO;

	private double totalOutrosImpostos;
	private double valorLiquidoBaixa;
	private double valorPendencia;
	private EntityFacade dwfFacade;

	private DadosOriginais dadosOriginais;

	/**
	 * Computes the net amount paid on settlement, rounded to 2 decimals. Example: desdob 100,
	 * cartorio 5, discount 10, admin fee 2 gives 93. Included interest of 3 makes 96, and withheld
	 * IRRF of 1.5 leaves 94.5. If anything throws, the stack trace is printed and the value
	 * accumulated up to that point is returned.
	 */
	public static double calculaValorBaixa(DadosBaixa dadosBaixa, double vlrDesdob, double totalOutrosImpostos, int moeda) {
		DadosBaixa.ValoresBaixa valoresBaixa = dadosBaixa.getValoresBaixa();
		DadosBaixa.Impostos impostos = dadosBaixa.getImpostos();
		double valorCalculado = 0;
		try 
		{
			double vlrDespesaCartorio = valoresBaixa.getVlrDespesasCartorio();
			if(dadosBaixa.isCalculoJuro()) 
			{
				// The notary expense only enters the interest-calculation path when this parameter
				// is on; otherwise it is zeroed before use.
				boolean despBaiFin = (boolean)MGECoreParameter.getParameter("mgecom.desp.cartorio.incide.baixa.financeiro");
				if(!despBaiFin) 
				{
					vlrDespesaCartorio = 0;	
				}
			}

			double valorPendencia = BigDecimalUtil.getRoundedDouble(dadosBaixa.getDadosPendencia().getVlrTotal(), 2);
			boolean usaMeldariaCivil = (boolean) MGECoreParameter.getParameter("fin.utiliza.sankhyacivil");
			// With nothing pending and a currency or the civil parameter, the desdob from
			// dadosBaixa replaces the argument.
			if (valorPendencia == 0 && (temMoeda(moeda) || usaMeldariaCivil)) 
			{
				vlrDesdob = valoresBaixa.getVlrDesdob();
			}
			
			// When true, the base is the bare desdob: vendor, notary expense, discount, admin fee
			// and withheld taxes are all skipped, while interest and fine adjustments still apply.
			boolean usaDesdobCalcJuroMulta = dadosBaixa.isCalculoJuro()
					&& (boolean) MGECoreParameter.getParameter("mge.com.usa.desdobramento.calculo.juros.multa");
			if (usaDesdobCalcJuroMulta) {
				valorCalculado = vlrDesdob;
			} else {
				valorCalculado = vlrDesdob 
						+ impostos.getVlrVendor() 
						+ vlrDespesaCartorio
						- valoresBaixa.getVlrDesconto() 
						- valoresBaixa.getTaxaAdm();
			}
			// Exchange variation is only added while there is a positive pending value.
			if (valorPendencia > 0 && (temMoeda(moeda) || usaMeldariaCivil)) {
				valorCalculado += valoresBaixa.getVlrVarCambial(); 
			}
			if (valoresBaixa.getTipoJuros().equals(TipoJurosMulta.INCLUSO)) {
				valorCalculado += valoresBaixa.getVlrJuros();
			}
			if (valoresBaixa.getTipoMulta().equals(TipoJurosMulta.INCLUSO)) {
				valorCalculado += valoresBaixa.getVlrMulta();
			}
			valorCalculado += valoresBaixa.getVlrMultaNeg();
			valorCalculado += valoresBaixa.getVlrJurosNeg();

			valorCalculado -= valoresBaixa.getVlrJurosLib();
			valorCalculado -= valoresBaixa.getVlrMultaLib();
			
			if (!usaDesdobCalcJuroMulta) {
				if (impostos.isIrrfRetido()) {
					valorCalculado -= impostos.getVlrIrrf();
				}
				if (impostos.isIssRetido()) {
					valorCalculado -= impostos.getVlrIss();
				}
	
				if (impostos.isInssRetido()) {
					valorCalculado -= impostos.getVlrInss();
				}
	
				// totalOutrosImpostos is already signed (VALOR * TIPIMP), so it is added, not
				// subtracted.
				valorCalculado += totalOutrosImpostos + impostos.getOutrosImpostosMensais();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return Double.valueOf(BigDecimalUtil.getRounded(valorCalculado, 2).toString());
	}
	
	/**
	 * Calcula o valor do desdobramento do valor base dado a partir de um tituloVO
	 * 
	 * @param tituloVO
	 * @param valorBase
	 * @param outrosImpostos
	 * @return vlrDesdobramento
	 */
	private BigDecimal calculaValorDesdobramento(FinanceiroVO tituloVO, double valorBase, double outrosImpostos) {
		return calculaValorDesdobramento(tituloVO, BigDecimal.valueOf(valorBase), BigDecimal.valueOf(outrosImpostos));
	}

	/**
	 * Calcula o valor do desdobramento do valor base dado a partir de um tituloVO
	 * 
	 * @param tituloVO
	 * @param valorBase
	 * @param outrosImpostos
	 * @return vlrDesdobramento
	 */
	private BigDecimal calculaValorDesdobramento(FinanceiroVO tituloVO,	BigDecimal valorBase, BigDecimal outrosImpostos) {
		// Reverses calculaValorBaixa from the title's stored columns. What that method adds is
		// subtracted here, and what it subtracts is added back. Example: base 100, included
		// interest 3, discount 10 gives 107.
		BigDecimal vlrDesdob = valorBase.subtract(outrosImpostos);

		// Compares with INCLUSO.getTipo(), while isJuroIncluso and isMultaInclusa compare with the
		// literal "1".
		if (TipoJurosMulta.INCLUSO.getTipo().equals(tituloVO.asString("TIPJURO"))) {
			BigDecimal vlrJuros = tituloVO.asBigDecimalOrZero("VLRJURO");
			vlrDesdob = vlrDesdob.subtract(vlrJuros);
		}
		if (TipoJurosMulta.INCLUSO.getTipo().equals(tituloVO.asString("TIPMULTA"))) {
			BigDecimal vlrMulta = tituloVO.asBigDecimalOrZero("VLRMULTA");
			vlrDesdob = vlrDesdob.subtract(vlrMulta);
		}
		BigDecimal vlrJurosNegoc = tituloVO.asBigDecimalOrZero("VLRJURONEGOC");
		BigDecimal vlrMultaNegoc = tituloVO.asBigDecimalOrZero("VLRMULTANEGOC");

		vlrDesdob = vlrDesdob.subtract(vlrJurosNegoc).subtract(vlrMultaNegoc);
		BigDecimal vlrVendor = tituloVO.asBigDecimalOrZero("VLRVENDOR");
		BigDecimal vlrDespCartorio = tituloVO.asBigDecimalOrZero("DESPCART");
		BigDecimal vlrVarCambial = tituloVO.asBigDecimalOrZero("VLRVARCAMBIAL");
		vlrDesdob = vlrDesdob.subtract(vlrVendor).subtract(vlrDespCartorio).subtract(vlrVarCambial);
		BigDecimal vlrJurosLib = tituloVO.asBigDecimalOrZero("VLRJUROLIB");
		BigDecimal vlrMultaLib = tituloVO.asBigDecimalOrZero("VLRMULTALIB");
		BigDecimal vlrDesconto = tituloVO.asBigDecimalOrZero("VLRDESC");
		BigDecimal vlrDespAdmin = tituloVO.asBigDecimalOrZero("CARTAODESC");
		
		// Released interest and fine, discount and card admin fee reduce the paid amount, so they
		// are added back.
		vlrDesdob = vlrDesdob.add(vlrJurosLib).add(vlrMultaLib).add(vlrDesconto).add(vlrDespAdmin);

		if ("S".equals(tituloVO.asString("INSSRETIDO"))) { 
			BigDecimal vlrInss = tituloVO.asBigDecimalOrZero("VLRINSS");
			vlrDesdob = vlrDesdob.add(vlrInss);
		} 
		if ("S".equals(tituloVO.asString("ISSRETIDO"))) {
			BigDecimal vlrIss = tituloVO.asBigDecimalOrZero("VLRISS");
			vlrDesdob = vlrDesdob.add(vlrIss);
		}

		// Withheld taxes were deducted from the payment, so they are restored into the gross
		// value.
		if ("S".equals(tituloVO.asString("IRFRETIDO"))) {
			BigDecimal vlrIrf = tituloVO.asBigDecimalOrZero("VLRIRF");
			vlrDesdob = vlrDesdob.add(vlrIrf);
		}

		return BigDecimalUtil.getRounded(vlrDesdob, 2);
	}

	private void carregaOutrosImpostosBaixa() throws Exception {
		outrosImpostosOriginal = getOutrosImpostosBaixa(dwfFacade, tituloEmBaixaVO.getNUFIN());
		totalOutrosImpostos = 0;
		Iterator ite = outrosImpostosOriginal.iterator();

		while (ite.hasNext()) {
			// The finder returns entities, so each one is unwrapped to its DynamicVO before
			// reading the tax fields.
			ImpostoFinanceiroVO impFinVO = (ImpostoFinanceiroVO) ((DynamicVO) ((PersistentLocalEntity) ite.next()).getValueObject())
					.wrapInterface(ImpostoFinanceiroVO.class);
			dadosOriginais.outrosImpostos.add(OutrosImpostos.getInstance(impFinVO));
			// TIPIMP acts as a sign multiplier, and a null VALOR counts as zero. Example: VALOR 12
			// with TIPIMP -1 adds -12.
			totalOutrosImpostos += BigDecimalUtil.getValueOrZero(impFinVO.getVALOR()).doubleValue() * (impFinVO.getTIPIMP().doubleValue());
		}
	}

	public static Collection getOutrosImpostosBaixa(EntityFacade dwfFacade, BigDecimal nuFin) throws Exception {
		// Taxes whose CALCBASEMENSAL = 'S' are excluded here; the monthly taxes reach
		// calculaValorBaixa through getOutrosImpostosMensais.
		FinderWrapper impFinder = new FinderWrapper("ImpostoFinanceiro", null, "this.NUFIN = ? and this.CODIMP NOT IN ( SELECT IMC.CODIMP FROM TGFIMC IMC WHERE IMC.CALCBASEMENSAL = 'S')", nuFin);

		return dwfFacade.findByDynamicFinder(impFinder);
	}
	
	private boolean ehDespesa() {
		// RECDESP -1 is an expense and 1 is revenue; any other value is neither.
		if (tituloEmBaixaVO.getRECDESP().intValue() == -1) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean ehReceita() {
		if (tituloEmBaixaVO.getRECDESP().intValue() == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	private boolean isJuroIncluso() {
		return ("1".equals(tituloEmBaixaVO.getTIPJURO()));
	}
	
	private boolean isMultaInclusa() {
		return ("1".equals(tituloEmBaixaVO.getTIPMULTA()));
	}

	/**
	 * Order: the company's bank posting code for payments or receipts, then the first
	 * HistoricoBancario whose TIPLANC equals RECDESP. Missing company preferences are ignored. The
	 * result may be null.
	 */
	private BigDecimal getCodLancamentoPadrao() throws Exception {
		BigDecimal codLcto = null;

		try {
			EmpresaFinanceiroVO prefEmpresaVO =(EmpresaFinanceiroVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", tituloEmBaixaVO.getCODEMP(), EmpresaFinanceiroVO.class);

			if (tituloEmBaixaVO.getRECDESP().intValue() == -1) {
				codLcto = prefEmpresaVO.getCODLANCBCOPAG();
			} else {
				codLcto = prefEmpresaVO.getCODLANCBCOREC();
			}

		} catch (FinderException e) {
		}

		if (codLcto == null) {
			FinderWrapper finder = new FinderWrapper("HistoricoBancario", null, "this.TIPLANC = ?", new Object[] { tituloEmBaixaVO.getRECDESP() });
			Collection c = dwfFacade.findByDynamicFinderAsVO(finder, HistoricoBancarioVO.class);

			if (!c.isEmpty()) {
				codLcto = ((HistoricoBancarioVO) c.iterator().next()).getCODLANC();
			}
		}
		return codLcto;
	}

	/**
	 * Fallback chain: the user's account for the company, then the per-user parameter, then the
	 * title's account, then an exclusive active company account, then any active one. Zero is
	 * treated as unset at each step, and the result may still be null or zero.
	 */
	private BigDecimal getContaPadraoBaixa() throws Exception {
		BigDecimal codContaBaixa = null;
		FinderWrapper contaUsuarioFinder = new FinderWrapper("ContaUsuario", "this.CODUSU = ? AND this.CODEMP = ?", new Object[] { usuarioLogado, tituloEmBaixaVO.getCODEMP() });

		Collection<DynamicVO> contasUsuario = dwfFacade.findByDynamicFinderAsVO(contaUsuarioFinder);

		if (!contasUsuario.isEmpty()) {
			codContaBaixa = ((DynamicVO) contasUsuario.iterator().next()).asBigDecimal("CODCTABCOINT");
		}
		if (codContaBaixa == null || (codContaBaixa.intValue() == 0)) {
			codContaBaixa = (BigDecimal) MGECoreParameter.getParameter("fin.diversas.numero.conta.padrao.baixa", usuarioLogado.intValue());
			if (codContaBaixa.intValue() == 0) {
				codContaBaixa = tituloEmBaixaVO.getCODCTABCOINT();
				if (codContaBaixa == null || (codContaBaixa.intValue() == 0)) {					
					FinderWrapper finder = new FinderWrapper("ContaBancaria", null, "this.CODEMP = ? and this.EXCLUSIVA = 'S' and this.ATIVA = 'S'", new Object[] { tituloEmBaixaVO.getCODEMP() });
					Collection c = dwfFacade.findByDynamicFinderAsVO(finder, ContaBancariaVO.class);
					
					if (!c.isEmpty()) {
						codContaBaixa = ((ContaBancariaVO) c.iterator().next()).getCODCTABCOINT();
					} else {
						finder = new FinderWrapper("ContaBancaria", null, "this.CODEMP = ? and this.ATIVA = 'S'", new Object[] { tituloEmBaixaVO.getCODEMP() });
						c = dwfFacade.findByDynamicFinderAsVO(finder, ContaBancariaVO.class);
						
						if (!c.isEmpty()) {
							codContaBaixa = ((ContaBancariaVO) c.iterator().next()).getCODCTABCOINT();
						}						
					}
				}
			}
		}
		return (codContaBaixa);
	}

	private String getHistoricoPadrao() throws Exception {
		
		Boolean usaHistFinan = (Boolean) MGECoreParameter.getParameter("usa.historico.financeiro.baixa");	

		String historico = null;
		
		// The title's own history is used only when the parameter is on and it is non-null;
		// otherwise the partner name is used.
		if(usaHistFinan && tituloEmBaixaVO.getHISTORICO() != null) {
			historico = tituloEmBaixaVO.getHISTORICO();			
		} else {
			ParceiroVO parcVO = (ParceiroVO) ((DynamicVO)tituloEmBaixaVO.getParceiro()).wrapInterface(ParceiroVO.class);
			historico = parcVO.getNOMEPARC();
		}			
			
		return historico;
	}

	private double getProporcaoBaixa(FinanceiroVO tituloVO) {
		double vlrBaixa = tituloVO.getVLRBAIXA().doubleValue();
		if (vlrBaixa > 0) {
			// Share of this title in the net settlement. Example: 50 / 200 = 0.25. A non-positive
			// VLRBAIXA or ratio means the full value (1.0).
			double percDesdob = vlrBaixa / valorLiquidoBaixa;
			return percDesdob > 0 ? percDesdob : 1.0; 
		}

		return 1.0;
	}

	private static double getProporcaoVlrVarCambial(double vlrVarCambial, double vlrDesdob) throws Exception {
		boolean permiteVarCambialNegativa = MGECoreParameter.getParameterAsBoolean("fin.permite.variacao.cambial.negativa");
		
		// Without the parameter, a zero or negative variation gives 0.0 and a non-positive ratio
		// falls back to 1. Example: 5 / 100 = 0.05.
		if(vlrVarCambial > 0 || permiteVarCambialNegativa) {
			double percVarCambial = vlrVarCambial / vlrDesdob;
			return percVarCambial > 0 || permiteVarCambialNegativa ? percVarCambial : 1;
		}

		return 0.0;
	}

	/**
	 * Uses the user's configured TOP for revenue or expense. That TOP is validated against
	 * restrictions and must exist, or this throws. Without one, the first TOP by description with
	 * TIPMOV 'R' or 'G' that passes the restrictions is returned, or null.
	 */
	private TipoOperacaoVO getTopBaixaPadrao() throws Exception {
		BigDecimal codTopBaixa = null;
		String tipoMovimento = null;

		DynamicVO vo = (DynamicVO) dwfFacade.findEntityByPrimaryKey("Usuario", new Object[] { usuarioLogado }).getValueObject();
		UsuarioVO usuVO = (UsuarioVO) vo.wrapInterface(UsuarioVO.class);

		BigDecimal codTopFinanceiro = tituloEmBaixaVO.getCODTIPOPER();

		if (tituloEmBaixaVO.getRECDESP().intValue() == -1) {
			codTopBaixa = usuVO.getTOPBAIXADESPESA();
			tipoMovimento = "G";
		} else {
			codTopBaixa = usuVO.getTOPBAIXARECEITA();
			tipoMovimento = "R";
		}

		if (codTopBaixa == null) {
			StringBuffer where = new StringBuffer();
			where.append("this.TIPMOV = ? ");
			where.append(getWhereRestricaoTopBaixa());

			String tipoRestricao = RestricaoTopUtil.getRestricaoTipOperDestino(codTopFinanceiro, tipoMovimento);
			if (tipoRestricao != null) {
				RestricaoTopUtil.adicionaRestricaoTipOperDestino("S".equals(tipoRestricao), codTopFinanceiro, where);
			}

			// The five codTopFinanceiro copies match the five placeholders from
			// getWhereRestricaoTopBaixa, in order, after tipoMovimento.
			FinderWrapper finder = new FinderWrapper("TipoOperacao", null, where.toString(),
					new Object[] { tipoMovimento, codTopFinanceiro, codTopFinanceiro, codTopFinanceiro, codTopFinanceiro, codTopFinanceiro });
			finder.setOrderBy("TipoOperacao.DESCROPER");

			Collection c = dwfFacade.findByDynamicFinderAsVO(finder, TipoOperacaoVO.class);
			if (!c.isEmpty()) {
				return (TipoOperacaoVO) c.iterator().next();
			} else {
				return null;
			}
		} else {
			RestricaoTopUtil.validarRestricaoTopBaixaFinanceiro(codTopFinanceiro, codTopBaixa);
			FinderWrapper finderTop = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? ");
			finderTop.setFinderArguments(new Object[] { codTopBaixa });

			Collection tops = dwfFacade.findByDynamicFinderAsVO(finderTop, TipoOperacaoVO.class);

			if (tops.isEmpty()) {
				throw new Exception(new StringBuilder("Tipo de opera\u00e7\u00e3o n\u00e3o encontrada: ").append(codTopBaixa).toString());
			} else {
				return (TipoOperacaoVO) tops.iterator().next();
			}

		}
	}

	/**
	 * A TOP with no 'I' restrictions allows any destination. RESTRICAO 'S' lists the allowed
	 * destinations, and 'N' lists the forbidden ones.
	 */
	private String getWhereRestricaoTopBaixa() {
		StringBuffer where = new StringBuffer();

		where.append(" AND ( ");
		where.append(" \t NOT EXISTS (SELECT 1 FROM TGFREP REP WHERE REP.CODTIPOPER = ? AND REP.TIPREST = 'I') ");
		where.append(" \t OR ");
		where.append(" \t (  ");
		where.append(" \t   ( ");
		where.append(" \t   \tEXISTS (SELECT 1 FROM TGFREP REP WHERE REP.CODTIPOPER = ? AND REP.TIPREST = 'I' AND REP.RESTRICAO = 'S') ");
		where.append(" \t\tAND (this.CODTIPOPER IN (SELECT REP.CODCOLREST FROM TGFREP REP WHERE REP.CODTIPOPER = ? AND REP.TIPREST = 'I' AND REP.RESTRICAO = 'S')) ");
		where.append(" \t   )  ");
		where.append(" \t   OR  ");
		where.append(" \t   ( ");
		where.append("      EXISTS (SELECT 1 FROM TGFREP REP WHERE REP.CODTIPOPER = ? AND REP.TIPREST = 'I' AND REP.RESTRICAO = 'N') ");
		where.append("      AND (this.CODTIPOPER NOT IN (SELECT REP.CODCOLREST FROM TGFREP REP WHERE REP.CODTIPOPER = ? AND REP.TIPREST = 'I' AND REP.RESTRICAO = 'N')) ");
		where.append("     )  ");
		where.append("   )  ");
		where.append(" )  ");
		return where.toString();
	}
	
	public double getTotalOutrosImpostosMensais(DadosBaixa dadosBaixa) throws Exception {
		return getTotalOutrosImpostosMensais(dadosBaixa, 1);
	}
}
