/*
 * Calculates the withheld taxes of the financial title held in tituloVO, and gives static
 * summaries of due and retained bases per company, partner and tax. Rate lookup goes through
 * buscaAliquota, which weighs the company, operation-type and partner rate rows under the tax's
 * rule and caches the outcome in JapeSession properties. calcularOutrosImpostos selects candidate
 * taxes, builds each row in calculaImpostoFinanceiro, and holds grouped taxes in mapGrupoVlrMin
 * until the group minimum is checked. The gross-up path rewrites the title's VLRDESDOB and reruns
 * that calculation while the summed rate keeps changing. Other entry points split renegotiated
 * taxes, delete automatic rows or subtract deductions in place.
 */
package br.com.meldaria.modelcore.comercial.impostos;

import br.com.meldaria.commons.controller.util.DateUtil;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.AliquotaImpostoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoFinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

public class OutrosImpostosHelpper implements Serializable {

	/**
	 * Used by every division here: 64 significant digits with HALF_UP rounding. Quotients such as
	 * 1/3 are therefore rounded, instead of making BigDecimal.divide throw ArithmeticException for
	 * a non-terminating expansion.
	 */
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	
	// base devida e base retida de um imposto
	public static class SituacaoImposto {

		/**
		 * Sum of VLRLIQ over the rows getSituacaoImposto reads: rows with a positive BASE, plus
		 * zero-base rows whose operation type passes temCalculoMensal.
		 */
		public double baseDevida = 0;

		/**
		 * Sum of the positive BASE values of those same rows.
		 */
		public double baseRetida = 0;

	}
	
	// base devida a decr. dos impostos e o valor total das baixas em q o imposto certamente incidira
	public static class BaseDevida {

		public BigDecimal baseDevida;

		public BigDecimal totalBaixa;

	}
	
	/**
	 * Collects taxes that share a GRUPOVLRMIN until adicionaImpPorGrupoVlrMinimo compares their
	 * summed VALOR with the group minimum. calcularOutrosImpostos appends to it without clearing
	 * it, so a second call on the same instance still holds the first call's entries.
	 * calcularImpostoPorDentro replaces it with a new map before asking for a rerun.
	 */
	private Map<String,Collection<ImpostoFinanceiroVO>> mapGrupoVlrMin = null;

	/**
	 * Memoizes buscaAliquota results in JapeSession properties, keyed by tax, partner, company and
	 * operation type. Repeated lookups in the same session then skip the three finder queries.
	 */
	private static class CacheAliquotaImpostoVO {
		private static final String KEY = "OutrosImpostosHelper.aliquota.imposto";
		/**
		 * Uses containsKey rather than a null test, because a null AliquotaImpostoVO is stored on
		 * purpose to remember that the tax does not apply.
		 */
		private static boolean containsInCache(BigDecimal codImp, BigDecimal codParc, BigDecimal codEmp, BigDecimal codTipoPer) {
			return JapeSession.getProperties().containsKey(buildCacheKey(codImp, codParc, codEmp, codTipoPer));
		}
		private static AliquotaImpostoVO getFromCache(BigDecimal codImp, BigDecimal codParc, BigDecimal codEmp, BigDecimal codTipoPer) {
			return (AliquotaImpostoVO)JapeSession.getProperty(buildCacheKey(codImp, codParc, codEmp, codTipoPer));
		}
		private static String buildCacheKey(BigDecimal codImp, BigDecimal codParc, BigDecimal codEmp, BigDecimal codTipoPer) {
			// Example: codImp 10, codParc 25, codEmp 1 and codTipoPer 300 give KEY followed by
			// 10:25:1:300. A null argument is written as the text null, so a missing operation
			// type still forms its own key.
			return KEY + codImp +":" + codParc +":" + codEmp +":" + codTipoPer;
		}
		private static void putOnCache(BigDecimal codImp, BigDecimal codParc, BigDecimal codEmp, BigDecimal codTipoPer, AliquotaImpostoVO vo) {
			JapeSession.putProperty(buildCacheKey(codImp, codParc, codEmp, codTipoPer), vo);
		}
	}

	/**
	 * The BASEIMPFIN value that makes calculaImpostoFinanceiro take the tax base from the note
	 * document instead of from the title.
	 */
	private static String VALOR_DO_DOCUMENTO = "D";

	/**
	 * The title that every instance method reads; in the gross-up path its VLRDESDOB is also
	 * written back.
	 */
	private FinanceiroVO tituloVO = null;

	/**
	 * Baixa value used as the base for taxes with IMPBAIXAPARCIAL B or D. When non-zero, it also
	 * narrows buscaImpostoFinPorValorMinimo to partial-baixa taxes.
	 */
	private BigDecimal vlrOriginalFinanceiro = BigDecimalUtil.ZERO_VALUE;

	/**
	 * When vlrOriginalFinanceiro is non-zero, chooses between IMPBAIXAPARCIAL D/P (true) and B/P
	 * (false) in buscaImpostoFinPorValorMinimo.
	 */
	private boolean isPendencia = false;

	public OutrosImpostosHelpper(FinanceiroVO tituloVO) {
		super();
		this.tituloVO = tituloVO;
		// Each instance starts with its own empty group map; the static methods never use it.
		this.mapGrupoVlrMin = new HashMap<>();
	}

	public OutrosImpostosHelpper(FinanceiroVO tituloVO, BigDecimal vlrOriginalFinanceiro) {
		this(tituloVO);
		// A null value is stored as zero. buscaImpostoFinPorValorMinimo and
		// calculaImpostoFinanceiro read zero as no partial baixa.
		this.vlrOriginalFinanceiro = BigDecimalUtil.getValueOrZero(vlrOriginalFinanceiro);
	}

	public OutrosImpostosHelpper(FinanceiroVO tituloVO, BigDecimal vlrOriginalFinanceiro, boolean isPendencia) {
		this(tituloVO, vlrOriginalFinanceiro);
		this.isPendencia = isPendencia;
	}

	public double getBaseDevidaImpostos() throws Exception {

		return getBaseDevidaImpostos(tituloVO.getCODEMP(), tituloVO.getCODPARC(), tituloVO.getNUFIN(), tituloVO.getRECDESP());
	}

	/**
	 * For each ImpostoFinanceiro row of the title, runs the daily or monthly due-base query with
	 * the tax code, direction, partner, company and both CNPJ roots. The value returned is the
	 * first column from the last tax row whose query yields a row. It is 0.0 when the title has no
	 * tax rows.
	 */
	private static double getBaseDevidaImpostos(BigDecimal codEmp, BigDecimal codParc, BigDecimal nuFin, BigDecimal recDesp) throws Exception {
		JdbcWrapper jdbc = null;
		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper("ImpostoFinanceiro");
			// The session opened here is closed in the finally block, even when a query fails.
			jdbc.openSession();

			DynamicVO empresaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Empresa",new Object[] {codEmp});
			DynamicVO parceiroVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Parceiro",new Object[] {codParc});
			
			Collection<DynamicVO> impostos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ImpostoFinanceiro", " NUFIN = ?", new Object [] { nuFin }));

			double baseDevida = 0.0;
			for (DynamicVO impostoVO : impostos) {
				BigDecimal codImposto = impostoVO.asBigDecimal("CODIMP");
				
				String raizCnpjParc = null;
				String raizCnpjEmp = null;
	            
				// The CNPJ roots let the SQL also match titles of partners or companies that share
				// the same root.
				raizCnpjParc = StringUtils.buildRaizCnpj(parceiroVO.asString("CGC_CPF"));
				raizCnpjEmp = StringUtils.buildRaizCnpj(empresaVO.asString("CGC"));
	            
				NativeSql sql = new NativeSql(jdbc);

				// CALCBASDIA on the related Imposto selects the daily query, whose window starts
				// at the current instant. Otherwise the monthly query covers the current calendar
				// month.
				if (impostoVO.asBoolean("Imposto.CALCBASDIA")) {

					sql.loadSql(OutrosImpostosHelpper.class, "queBaseDevidaImpostosDiarios.sql");

					sql.setNamedParameter("DATINI", new Timestamp(System.currentTimeMillis()));

				} else {

					sql.loadSql(OutrosImpostosHelpper.class, "queBaseDevidaImpostosMensais.sql");

					// The mge.aplic.lei.10833.recebimento parameter decides which of the two
					// tagged blocks of the monthly SQL is handed to removeSQLComment.
					if(MGECoreParameter.getParameterAsBoolean("mge.aplic.lei.10833.recebimento"))
					{
						sql.removeSQLComment("LEI10833RECEB_LIGADO");
					}
					else
					{
						sql.removeSQLComment("LEI10833RECEB_DESLIGADO");
					}
					
					long hoje = System.currentTimeMillis();
					// The month bounds come from the current clock, not from a baixa date: a call
					// on any day of a month gives that month's first and last instants.
					sql.setNamedParameter("DATINI", new Timestamp(TimeUtils.getMonthStart(hoje)));
					sql.setNamedParameter("DATFIM", new Timestamp(TimeUtils.getMonthEnd(hoje)));

				}
				
				sql.setNamedParameter("CODIMP", codImposto);
				sql.setNamedParameter("RECDESP", recDesp);
				sql.setNamedParameter("CODPARC", codParc);
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("RAIZCNPJPARC", raizCnpjParc);
				sql.setNamedParameter("RAIZCNPJEMP", raizCnpjEmp);
				ResultSet rset = sql.executeQuery();

				if (rset.next()) {

					baseDevida =  rset.getDouble(1);

				}

			}
			return baseDevida;

		} finally {
			if ( jdbc != null ) {
				jdbc.closeSession();
			}
		}
	}

	/**
	 * Builds one OutrosImpostosInfo per company, partner and tax for the titles being settled,
	 * keyed as CODEMP:CODPARC:CODIMP (e.g. 1:25:7). impCalcDiaMes M selects taxes with a monthly
	 * base; any other value selects daily ones. Only active taxes with CODIMP >= 0 are read. A
	 * title contributes only when buscaAliquota returns a rate row with a non-zero ALIQUOTA.
	 */
	public static Map<String, OutrosImpostosInfo> getResumoOutrosImpostos(Collection nuFins, Timestamp dtBaixa, String impCalcDiaMes) throws Exception {
		
		Boolean ehCalcMes = "M".equals(impCalcDiaMes);
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		Map<String, OutrosImpostosInfo> result = new HashMap<>();
		
		FinderWrapper finder = new FinderWrapper("Imposto",null,"this.ATIVO = 'S' and this."+(ehCalcMes ? "CALCBASEMENSAL" : "CALCBASDIA") + " = 'S' and this.CODIMP >= 0");
		Collection impostos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder,ImpostoVO.class);
		
		Collection<DynamicVO> finVOs = new ArrayList<>();
		// Titles are loaded once, before the tax loop, so they are not reread for each tax. The
		// collection is expected to hold BigDecimal NUFIN values.
		for(Iterator<BigDecimal> ite = nuFins.iterator(); ite.hasNext();) {
			finVOs.add((DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",new Object[] {ite.next()}));
		}
		
		boolean subTxAdmBaseOutrosImp = MGECoreParameter.getParameterAsBoolean("fin.subtrai.tx.administradora.base.outros.impostos");

		
		for (Iterator iteImpostos = impostos.iterator(); iteImpostos.hasNext();) {
			
			ImpostoVO impostoVO = (ImpostoVO) iteImpostos.next();
			
			for (Iterator iteFinVOs = finVOs.iterator(); iteFinVOs.hasNext();) {
				
				DynamicVO titVO = (DynamicVO) iteFinVOs.next();
				
				AliquotaImpostoVO aliqVO = buscaAliquota(impostoVO,titVO.asBigDecimal("CODPARC"),titVO.asBigDecimal("CODEMP"),titVO.asBigDecimal("CODTIPOPER"),dwfEntityFacade);
				
				if (aliqVO == null || aliqVO.asDouble("ALIQUOTA") == 0) {
					continue;
				}
				
				
				// CARTAODESC leaves the base only when the parameter is on and the run is monthly.
				// In daily runs the card discount stays in the base.
				double parcelaCartaoDesc = subTxAdmBaseOutrosImp && ehCalcMes.booleanValue() ? titVO.asDouble("CARTAODESC") : 0;
				// Example: VLRDESDOB 1000, CARTAODESC 20 (when subtracted) and VLRDESC 30 give a
				// base of 950.
				double baseTituloEmBaixa = titVO.asDouble("VLRDESDOB") - (parcelaCartaoDesc + titVO.asDouble("VLRDESC"));
				
				
				String chave = titVO.asInt("CODEMP") + ":" + titVO.asInt("CODPARC") + ":" + impostoVO.asInt("CODIMP");
				
				OutrosImpostosInfo impInfo = result.get(chave);
				
				// The first title seen for a key seeds the entry with the amounts already due and
				// retained in the period. This is done once for receitas (+1) and once for
				// despesas (-1), so later titles with the same key only add their own bases.
				if (impInfo == null) {
					impInfo = new OutrosImpostosInfo(impostoVO.getCODIMP());
					
					SituacaoImposto sitImpReceita = null;
					SituacaoImposto sitImpDespesa = null;
					
					String raizCnpjParc = null;
					String raizCnpjEmp = null;
		            
					raizCnpjParc = StringUtils.buildRaizCnpj(titVO.asString("Parceiro.CGC_CPF"));
					raizCnpjEmp = StringUtils.buildRaizCnpj(titVO.asString("Empresa.CGC"));
					
					sitImpReceita = getSituacaoImposto(impostoVO.getCODIMP(),titVO.asBigDecimal("CODPARC"),raizCnpjParc,titVO.asBigDecimal("CODEMP"),raizCnpjEmp,BigDecimal.valueOf(+1),dwfEntityFacade,dtBaixa); 
					sitImpDespesa = getSituacaoImposto(impostoVO.getCODIMP(),titVO.asBigDecimal("CODPARC"),raizCnpjParc,titVO.asBigDecimal("CODEMP"),raizCnpjEmp,BigDecimal.valueOf(-1),dwfEntityFacade,dtBaixa);
					
					// Future and current bases start equal. Only the future ones grow with the
					// titles added below, so the difference is what this baixa adds.
					impInfo.setBaseDevidaFuturaReceitas(sitImpReceita.baseDevida);
					impInfo.setBaseDevidaFuturaDespesas(sitImpDespesa.baseDevida);
					impInfo.setBaseDevidaAtualDespesas(sitImpDespesa.baseDevida);
					impInfo.setBaseDevidaAtualReceitas(sitImpReceita.baseDevida);
					
					impInfo.setTotalRetidoReceitas(sitImpReceita.baseRetida);
					impInfo.setTotalRetidoDespesas(sitImpDespesa.baseRetida);
					// Rate, reduction and minimum come from the first title's rate row and tax for
					// the key. Later titles with the same key do not change them.
					impInfo.setAliquota(BigDecimalUtil.getValueOrZero(aliqVO.getALIQUOTA()).doubleValue());
					impInfo.setReducaoBase(BigDecimalUtil.getValueOrZero(aliqVO.getREDBASE()).doubleValue());
					impInfo.setValorMinimo(BigDecimalUtil.getValueOrZero(impostoVO.getVLRMIN()).doubleValue());
					
					result.put(chave, impInfo);
				}
				
				// RECDESP 1 adds to the receitas side and any other value to the despesas side;
				// the total-baixa figure below grows in both cases.
				if (titVO.asInt("RECDESP") == 1) {
					impInfo.setBaseDevidaFuturaReceitas(impInfo.getBaseDevidaFuturaReceitas() + baseTituloEmBaixa);
				} else {
					impInfo.setBaseDevidaFuturaDespesas(impInfo.getBaseDevidaFuturaDespesas() + baseTituloEmBaixa);
				}
				
				impInfo.setBaseDevidaTotalBaixa(impInfo.getBaseDevidaTotalBaixa() + baseTituloEmBaixa);
				
			}
		}
		
		// The session flag possuiCalcBaseDia is set only by daily runs that found at least one
		// applicable tax.
		if (!ehCalcMes && !result.isEmpty()) {
			JapeSessionContext.putProperty("possuiCalcBaseDia", true);
		}
		
		return result;

	}
	
	public static Map<String, OutrosImpostosInfo> getResumoOutrosImpostosDiarios(Collection nuFins, Timestamp dtBaixa) throws Exception {
		
		// Same as getResumoOutrosImpostos with D, so only taxes flagged CALCBASDIA are summarized.
		return getResumoOutrosImpostos(nuFins, dtBaixa, "D");
		
	}

	public static Map<String, OutrosImpostosInfo> getResumoOutrosImpostosMensais(Collection nuFins, Timestamp dtBaixa) throws Exception {
		
		// Same as getResumoOutrosImpostos with M, so only taxes flagged CALCBASEMENSAL are
		// summarized.
		return getResumoOutrosImpostos(nuFins, dtBaixa, "M");
		
	}

	/**
	 * Retorna a base devida e a base ja retida do imposto, de acordo com a raiz do cnpj do parceiro e da empresa,
	 * e a data da baixa (ou a data atual quando nao informada)
	 */
	private static SituacaoImposto getSituacaoImposto(BigDecimal codImposto, BigDecimal codParc, String raizCnpjParc, BigDecimal codEmp, String raizCnpjEmp, BigDecimal recDesp, EntityFacade dwfFacade, Timestamp dtBaixa) throws Exception {
		JdbcWrapper jdbc = dwfFacade.getJdbcWrapper();
		SituacaoImposto result = new SituacaoImposto(); 		
		try {
			
			ImpostoVO impostoVO = (ImpostoVO)dwfFacade.findEntityByPrimaryKeyAsVO("Imposto",codImposto,ImpostoVO.class);
			
			NativeSql sql = new NativeSql(jdbc);
			// The tax's CALCBASDIA flag picks the daily or monthly query; only the monthly one
			// gets a LEI10833 block chosen.
			if (impostoVO.asBoolean("CALCBASDIA")) {
				sql.loadSql(OutrosImpostosHelpper.class, "queSituacaoImpostoDiario.sql");
			} else {
				sql.loadSql(OutrosImpostosHelpper.class, "queSituacaoImpostoMensal.sql");
				if(MGECoreParameter.getParameterAsBoolean("mge.aplic.lei.10833.recebimento"))
				{
					sql.removeSQLComment("LEI10833RECEB_LIGADO"); //Ativo LEI 10833
				}
				else
				{
					sql.removeSQLComment("LEI10833RECEB_DESLIGADO"); //Inativo LEI 10833
				}
			}
			
			/*
			 * MGE_PARAMETRO [fin.subtrai.tx.administradora.base.outros.impostos] = S
			 * - subtrai o valor de CARTAODESC da base de cálculo dos impostos.
			 */
			if (MGECoreParameter.getParameterAsBoolean("fin.subtrai.tx.administradora.base.outros.impostos")) {
				sql.removeSQLComment("SUBTXADMOUTIMP_LIGADO"); //SUBTRAI CARTAODESC DA BASE DE CÁLCULO DO IMPOSTO QUANDO ATIVADO
			}else {
				sql.removeSQLComment("SUBTXADMOUTIMP_DESLIGADO"); //NÃO SUBTRAI CARTAODESC DA BASE DE CÁLCULO DO IMPOSTO QUANDO DESATIVADO
			}
			
			sql.setNamedParameter("CODIMP", codImposto);
			sql.setNamedParameter("RECDESP", recDesp);
			sql.setNamedParameter("CODPARC", codParc);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("RAIZCNPJPARC", raizCnpjParc);
			sql.setNamedParameter("RAIZCNPJEMP", raizCnpjEmp);

			long hoje;
			// Without a baixa date the current time is used. The daily query receives that
			// instant; the monthly one receives the first and last instants of its month.
			if (dtBaixa == null) {
				hoje = System.currentTimeMillis();
			} else {
				hoje = dtBaixa.getTime();
			}
			if (impostoVO.asBoolean("CALCBASDIA")) {
				sql.setNamedParameter("DATINI", new Timestamp(hoje));
			} else {
				sql.setNamedParameter("DATINI", new Timestamp(TimeUtils.getMonthStart(hoje)));
				sql.setNamedParameter("DATFIM", new Timestamp(TimeUtils.getMonthEnd(hoje)));
			}

			ResultSet rset = sql.executeQuery();
			while (rset.next()) {
				// Rows with a positive BASE count as already retained, and their VLRLIQ as due.
				// Rows with zero or negative BASE add to the due base only when temCalculoMensal
				// accepts their operation type. Example: rows (BASE 100, VLRLIQ 100) and an
				// accepted (BASE 0, VLRLIQ 40) give baseRetida 100 and baseDevida 140.
				if ( rset.getDouble("BASE") > 0 ) {
					result.baseRetida = result.baseRetida + rset.getDouble("BASE");
					result.baseDevida = result.baseDevida + rset.getDouble("VLRLIQ");
				} else {
					if ( temCalculoMensal(impostoVO, "T", rset.getBigDecimal("CODTIPOPER") ) ) {
						result.baseDevida = result.baseDevida + rset.getDouble("VLRLIQ");
					}
				}
			}
			rset.close();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return result;

	}


	/**
	 * Metodo que vai verificar se houve calculo mensal/diario para outros impostos
	 */
	public static boolean temCalculoMensal(ImpostoVO impostoVO, String tipo, BigDecimal codigo) throws Exception {
		// The rate row is looked up by type T and the given code, so the tipo argument does not
		// take part. With REGRA S, a missing row means yes and only CALCULAR N means no. Otherwise
		// a row must exist with CALCULAR S.
		AliquotaImpostoVO aliqVO = buscaAliquotaPorTipo(impostoVO, "T", codigo);
		if ("S".equals(impostoVO.getREGRA())) {
			if (aliqVO == null) {
				return true;
			} else {
				return !"N".equals(aliqVO.getCALCULAR());
			}
		} else {
			if (aliqVO == null) {
				return false;
			} else {
				return "S".equals(aliqVO.getCALCULAR());
			}
		}
	}

	/**
	 * Verifica se em alguma das formas de pagamento/recebimento da nota a fórmula está usando campo FETHAB(VLRFETHAB)
	 */
	private boolean existeFETHABEmFormulaParcela(final BigDecimal nunota) throws Exception {
		NativeSql queOutrosImpostos = null; //Select para consultar o valor
		JdbcWrapper jdbcWrapper = null; //Recebe a JdbcWrapper

		ResultSet rsOutrosImpostos = null; //Resultset para buscar o valor da query
	 	try {
			// Conta as parcelas cuja fórmula usa o VLRFETHAB
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			queOutrosImpostos = new NativeSql(jdbcWrapper);
			queOutrosImpostos.appendSql(" SELECT COUNT(1) AS QTD ");
			queOutrosImpostos.appendSql(" FROM TGFCAB CAB INNER JOIN TGFPPG PPG ON(PPG.CODTIPVENDA = CAB.CODTIPVENDA) ");
			queOutrosImpostos.appendSql(" WHERE CAB.NUNOTA = :NUNOTA ");
			// With dialect 0, FORMULA is compared directly. Otherwise it is cast to VARCHAR(4000)
			// before UPPER and LIKE are applied.
			if (jdbcWrapper.getDialect() == 0) {
				queOutrosImpostos.appendSql("   AND UPPER(PPG.FORMULA) LIKE '%VLRFETHAB%' ");
			} else {
				queOutrosImpostos.appendSql("   AND UPPER(CAST(PPG.FORMULA AS VARCHAR(4000))) LIKE '%VLRFETHAB%' ");
			}
			queOutrosImpostos.setNamedParameter("NUNOTA", nunota);
			rsOutrosImpostos = queOutrosImpostos.executeQuery(); //Executa a query e recebe o resultado em RSOutrosImpostos

			// True only when a row comes back with QTD above zero. The finally block then releases
			// the statement, the result set and the session, in that order.
			return rsOutrosImpostos.next() && rsOutrosImpostos.getBigDecimal("QTD").compareTo(BigDecimal.ZERO) > 0;
		} finally {
			NativeSql.releaseResources(queOutrosImpostos);
			JdbcUtils.closeResultSet(rsOutrosImpostos);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Retorna a SQL para consultar a qtd de parcelas do financeiro e valor base imposto
	 */
	private String getSqlParcelas() {
		// COUNT gives how many existing titles of the note already carry this tax, and SUM gives
		// the bases already assigned to them. Both callers read QTD and BASE by name.
		return " SELECT COUNT(*) AS QTD, " +
				"        SUM(IMF.BASE) AS BASE " +
				" FROM TGFFIN FIN INNER JOIN TGFIMF IMF ON(FIN.NUFIN = IMF.NUFIN) " +
				" WHERE FIN.NUNOTA = :NUNOTA AND IMF.CODIMP = :CODIMP ";
	}

	/**
	 * Monta a mensagem de erro que é apresentado ao verificar a configuração de impostos.
	 * Valores [Base do imposto no financeiro] como [Valor do documento].
	 */
	private String getMensagemConfigNaoPermitidaParaBaseImposto() {
		return "Configuração não permitida, pois gera duplicidade da retenção dos impostos no financeiro.\n"
				+ "Configuração: Nas configurações para cálculo de Outros Impostos o valor do campo [Base do Imposto no Financeiro] está como [Valor do documento], em casos de mais de uma parcela ou baixa parcial gera duplicidade.";
	}

	/**
	 * Returns the tax row for the current title, or null when the tax does not apply. With a
	 * non-zero rate, the tax must be retained for the title's origin. With a zero rate on origin
	 * E, the rate, base and index come from the note's per-item tax rows instead. A type 5 tax
	 * with VLRMAXINSS above zero also updates or creates the partner's InssRPA record for the
	 * month, so a call has database side effects besides the returned VO.
	 */
	public ImpostoFinanceiroVO calculaImpostoFinanceiro(ImpostoVO impostoVO, Collection<BigDecimal> listImpsignoraValorMinimoImpostos) throws Exception {

		AliquotaImpostoVO aliquotaImpostoVO = buscaAliquota(impostoVO,tituloVO.getCODPARC(),tituloVO.getCODEMP(),tituloVO.getCODTIPOPER(),EntityFacadeFactory.getDWFFacade());

		ImpostoFinanceiroVO impostoFinanceiroVO = null;

		String origemFin = tituloVO.asString("ORIGEM");
		if (aliquotaImpostoVO != null && aliquotaImpostoVO.asDouble("ALIQUOTA") != 0) {
			// asInt yields the flag as an int, and only -1 counts as retain. 0, 1 or any other
			// value leaves the tax out for that origin.
			boolean reterImpFinOrigFin = Arrays.asList(new Integer[]{-1}).contains(aliquotaImpostoVO.asInt("IMPFINORIGFIN"));
			boolean reterImpFinOrigEst = Arrays.asList(new Integer[]{-1}).contains(aliquotaImpostoVO.asInt("IMPFINORIGEST"));
			if (("F".equals(origemFin) && reterImpFinOrigFin) || ("E".equals(origemFin) && reterImpFinOrigEst)) {
				// Determina qual será o valor da base de título sobre o qual será aplicada o percentual do imposto. 
				// Quando reter imposto em baixa parcial deverá ser incluso na base o valor percentual relativo ao valor 
				// baixado.
				double base = 0;
				// B and D use the baixa value when one was given, else the full VLRDESDOB. P
				// always uses VLRDESDOB. Any other code leaves base at 0, which gives a zero-value
				// tax.
				switch (impostoVO.getIMPBAIXAPARCIAL()) {
					case "B":
					case "D":
						//base a ser calculada com a qtde baixada
						base = vlrOriginalFinanceiro != null && vlrOriginalFinanceiro.compareTo(BigDecimal.ZERO) != 0 ? vlrOriginalFinanceiro.doubleValue() : tituloVO.getVLRDESDOB().doubleValue();
						break;
					case "P":
						//base calculada com o total do título
						base = tituloVO.getVLRDESDOB().doubleValue();
						break;
				}
				
				// Determina qual será a base do financeiro
				if ("E".equals(origemFin) && VALOR_DO_DOCUMENTO.equals(impostoVO.getBASEIMPFIN()) && BigDecimalUtil.getValueOrZero(tituloVO.getNUNOTA()).intValue() != 0) {
					DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", tituloVO.getNUNOTA());

					if (cabVO.asDouble("VLRNOTA") > 0) {
						// The gross note value adds back the withheld amounts (see
						// getValorBrutoNota), so the base is scaled from the gross rather than the
						// net note total.
						BigDecimal vlrBrutoNota = getValorBrutoNota(cabVO);
						BigDecimal basePorVlrBruto = vlrBrutoNota;
						BigDecimal qtdParcelasFinaceiro = BigDecimal.ZERO;
						BigDecimal vlrImpostoJaCalculado = BigDecimal.ZERO;
						NativeSql queOutrosImpostos = null; //Select para consultar o valor

						try {
							queOutrosImpostos = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
							queOutrosImpostos.appendSql(getSqlParcelas());
							queOutrosImpostos.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
							queOutrosImpostos.setNamedParameter("CODIMP", impostoVO.getCODIMP());
							ResultSet rsOutrosImpostos = queOutrosImpostos.executeQuery(); //Executa a query e recebe o resultado em RSOutrosImpostos
							if (rsOutrosImpostos.next()) {
								// QTD counts titles already holding this tax; adding 1 counts the
								// current title. BASE is the base already spread over those
								// titles.
								qtdParcelasFinaceiro = BigDecimalUtil.getValueOrZero(rsOutrosImpostos.getBigDecimal("QTD")).add(BigDecimal.valueOf(1));
								vlrImpostoJaCalculado = BigDecimalUtil.getValueOrZero(rsOutrosImpostos.getBigDecimal("BASE"));
							}
						} finally {
							NativeSql.releaseResources(queOutrosImpostos);
						}

						// Without FETHAB on the note, a document-based base over more than one
						// title would repeat the retention, so the calculation stops with
						// CORE_E05957.
						if (cabVO.asDouble("VLRFETHAB") <= 0 && qtdParcelasFinaceiro.compareTo(BigDecimal.ONE) > 0) { //Sem FETHAB e com mais de uma parcela gera duplicidade
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05957", new Exception(getMensagemConfigNaoPermitidaParaBaseImposto()));
						} else {
							// FETHAB enters the base only when the note carries it and some
							// installment formula of its payment type refers to VLRFETHAB.
							if (cabVO.asDouble("VLRFETHAB") > 0 && existeFETHABEmFormulaParcela(cabVO.asBigDecimal("NUNOTA"))) { //Inclui o FETHAB quando a fórmula da parcela o utiliza
								BigDecimal valorProporcionalFETHAB = (cabVO.asBigDecimalOrZero("VLRFETHAB"));

								//Calcula o valor proporcional para inclusão na base de cálculo do financeiro
								//Consulta quantas parcelas a nota possui
								BigDecimal qtdParcelasPPG = NativeSql.getBigDecimal("COUNT(1)", "TGFCAB CAB INNER JOIN TGFPPG PPG ON(PPG.CODTIPVENDA = CAB.CODTIPVENDA)", "CAB.NUNOTA = ?", new Object[]{cabVO.asBigDecimal("NUNOTA")});
								if (!BigDecimalUtil.isNullOrZero(qtdParcelasPPG)) {
									// Determina qual será a base do financeiro com as informações da tabela TGFFIN
									if (qtdParcelasFinaceiro.compareTo(qtdParcelasPPG) == 0) {
										basePorVlrBruto = BigDecimalUtil.getRounded(vlrBrutoNota.subtract(vlrImpostoJaCalculado), 2);
									} else {
										// Otherwise FETHAB is split by the title's share of the
										// gross without FETHAB. Example: gross 1100, VLRFETHAB 100
										// and VLRDESDOB 500 give 100 x 500/1000 = 50. With VLRNOTA
										// 1000 the base is 1100/1000 x 550 = 605.00.
										valorProporcionalFETHAB = cabVO.asBigDecimalOrZero("VLRFETHAB").multiply(tituloVO.getVLRDESDOB().divide(vlrBrutoNota.subtract(cabVO.asBigDecimalOrZero("VLRFETHAB")), mathCtx));
										basePorVlrBruto = BigDecimalUtil.getRounded(((vlrBrutoNota.divide(cabVO.asBigDecimal("VLRNOTA"), mathCtx)).multiply(tituloVO.getVLRDESDOB().add(valorProporcionalFETHAB), mathCtx)), 2);
									}
								} else {
									// When no installments are found, the full VLRFETHAB is added
									// to this title's value before scaling.
									basePorVlrBruto = BigDecimalUtil.getRounded(((vlrBrutoNota.divide(cabVO.asBigDecimal("VLRNOTA"), mathCtx)).multiply(tituloVO.getVLRDESDOB().add(valorProporcionalFETHAB), mathCtx)), 2);
								}
							} else {
								// Plain scaling of the title to the gross note value. Example:
								// VLRNOTA 900, gross 1000 and VLRDESDOB 450 give 500.00.
								basePorVlrBruto = BigDecimalUtil.getRounded(((vlrBrutoNota.divide(cabVO.asBigDecimal("VLRNOTA"), mathCtx)).multiply(tituloVO.getVLRDESDOB(), mathCtx)), 2);
							}
						}

						base = basePorVlrBruto.doubleValue();
					}
				}
				
				// REDBASE is a percentage cut: base 1000 with REDBASE 20 becomes 800. Rounding to
				// 2 places follows, so the stored BASE matches the value the tax is computed on.
				if (aliquotaImpostoVO.getREDBASE() != null && aliquotaImpostoVO.getREDBASE().doubleValue() > 0) { // Percentual de redução da base do imposto;
					base = base - (base * (aliquotaImpostoVO.getREDBASE().doubleValue() / 100));
				}
				base = BigDecimalUtil.getRounded(base, 2).doubleValue();

				// The minimum may be skipped only when the parameter is on and the caller listed
				// this tax code.
				boolean ignoraVlrMin = MGECoreParameter.getParameterAsBoolean("verifica.imposto.compensado.atinge.vlr.min")
						&& listImpsignoraValorMinimoImpostos != null && listImpsignoraValorMinimoImpostos.contains(impostoVO.getCODIMP());
				double valor = ComercialUtils.getValorImposto(base, aliquotaImpostoVO.getALIQUOTA().doubleValue());
				// Grouped taxes pass here whatever their value, because their minimum is judged
				// for the whole group in adicionaImpPorGrupoVlrMinimo. Ungrouped ones pass when
				// they have no VLRMIN, reach VLRMIN, or carry the skip flag.
				if ( !StringUtils.isEmpty(impostoVO.getGRUPOVLRMIN()) || (impostoVO.getVLRMIN() == null || valor >= impostoVO.getVLRMIN().doubleValue() || ignoraVlrMin) ) {
					
					double vlrMaximo = impostoVO.asDouble("VLRMAXINSS");
					
					// Type 5 with a positive VLRMAXINSS caps the month's total per partner. The
					// running total is kept in InssRPA, keyed by partner and the first day of the
					// title's negotiation month.
					if (5 == impostoVO.asInt("TIPOIMPOSTO") && vlrMaximo > 0) {
						
						BigDecimal vlrInssAnt = BigDecimal.ZERO;
						double vlrBaseAnt = 0;
						double vlrInssAux = 0;
						DynamicVO inssRPAVO = null;
						PersistentLocalEntity inssRPAEntity = null;
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
						String dataCompetencia = DateUtil.dataFormat(TimeUtils.getInicioPeriodo(tituloVO.getDTNEG(), TimeUtils.TipoPeriodo.MES), DateUtil.DATA);
						try {

							// The competence is formatted as dd/MM/yyyy and parsed back, which
							// turns the month start into the Timestamp of the key. FinderException
							// means there is no record yet, so a blank one is prepared for
							// creation.
							inssRPAEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("InssRPA", new Object[] { tituloVO.getCODPARC(), new Timestamp( sdf.parse(dataCompetencia).getTime()) });
							inssRPAVO = (DynamicVO) inssRPAEntity.getValueObject();
							vlrBaseAnt = inssRPAVO.asDouble("BASE");
							vlrInssAnt = inssRPAVO.asBigDecimalOrZero("VLRIMP");

						} catch (FinderException ignored) {

							inssRPAVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("InssRPA");
							
						}
						
						// Example: cap 500, already 450, new 80. The total of 530 reaches the cap,
						// so valor becomes 50.00, truncated rather than rounded. With 520 already
						// recorded, the remainder is negative and valor becomes 0.
						vlrInssAux = vlrInssAnt.doubleValue() + valor;
						if (vlrInssAux >= vlrMaximo) {
							vlrInssAux = vlrMaximo - vlrInssAnt.doubleValue();
							if (vlrInssAux <= 0) {
								valor = 0;
							} else {
								valor = BigDecimalUtil.truncate(vlrInssAux, 2).doubleValue();
							}
						}
						
						// An existing record accumulates base and tax. Otherwise a new record is
						// created with this title's base and the possibly capped value.
						if (inssRPAEntity != null) {
							vlrBaseAnt = vlrBaseAnt + base;
							inssRPAVO.setProperty("BASE", BigDecimal.valueOf(vlrBaseAnt));
							inssRPAVO.setProperty("VLRIMP", vlrInssAnt.add(BigDecimal.valueOf(valor)));
							inssRPAEntity.setValueObject((EntityVO) inssRPAVO);
						} else {
							inssRPAVO.setProperty("CODPARC", tituloVO.asBigDecimal("CODPARC"));
							inssRPAVO.setProperty("COMPETENCIA", new Timestamp(sdf.parse(dataCompetencia).getTime()));
							inssRPAVO.setProperty("BASE", BigDecimal.valueOf(base));
							inssRPAVO.setProperty("VLRIMP", BigDecimal.valueOf(valor));
							EntityFacadeFactory.getDWFFacade().createEntity("InssRPA", (EntityVO) inssRPAVO);
						}

					}

					// The VO is not saved in this method; it is returned to the caller.
					// PERCREDUCAO is kept on it because getAliqEfetivaImpPorDentro reads it back
					// to derive the effective rate.
					impostoFinanceiroVO = (ImpostoFinanceiroVO)EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("ImpostoFinanceiro",ImpostoFinanceiroVO.class);
					impostoFinanceiroVO.setALIQUOTA(aliquotaImpostoVO.getALIQUOTA());
					impostoFinanceiroVO.setBASE(BigDecimalUtil.valueOf(base));
					impostoFinanceiroVO.setCODIMP(impostoVO.getCODIMP());
					impostoFinanceiroVO.setDIGITADO("N");
					impostoFinanceiroVO.setVALOR(BigDecimalUtil.valueOf(valor) );
					impostoFinanceiroVO.setAceptTransientProperties(true);
					impostoFinanceiroVO.setProperty("PERCREDUCAO",aliquotaImpostoVO.getREDBASE());
					// For E and F titles, TIPIMP copies the origin flag that admitted the tax,
					// which is -1.
					if ("E".equals(tituloVO.getORIGEM())) {
						impostoFinanceiroVO.setTIPIMP(aliquotaImpostoVO.getIMPFINORIGEST());
					} else if ("F".equals(tituloVO.getORIGEM())) {
						impostoFinanceiroVO.setTIPIMP(aliquotaImpostoVO.getIMPFINORIGFIN());
					} else {
						impostoFinanceiroVO.setTIPIMP(aliquotaImpostoVO.getTIPIMP());
					}

					gravarInformacoesReinf(aliquotaImpostoVO, impostoVO, impostoFinanceiroVO);

					//CARREGA O CODRECEITA ASSOCIADO A ALIQUOTA DO IMPOSTO
					DynamicVO receitaVO = aliquotaImpostoVO.asDymamicVO("ReceitaDarf");
					// A linked ReceitaDarf, when present, supplies CODRECEITA.
					if(receitaVO != null) {
						((DynamicVO)impostoFinanceiroVO).setProperty("CODRECEITA", receitaVO.getProperty("CODRECEITA"));
					}
				}
			}

		} else if (aliquotaImpostoVO != null && aliquotaImpostoVO.asDouble("ALIQUOTA") == 0 && "E".equals(origemFin)) {
			
			// Zero-rate branch for note titles. The rate lives in the note's per-item tax rows, so
			// the item query decides whether a tax row is produced at all.
			JdbcWrapper jdbc = null;
			ResultSet rsTotalTGFIMN = null;

			try {
				EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = entityFacade.getJdbcWrapper();
				NativeSql queTotalTGFIMN = new NativeSql(jdbc);
				queTotalTGFIMN.loadSql(OutrosImpostosHelpper.class, "queOutImpFinPorItemNota.sql");
				// For dialect 0 the IS_ORACLE tagged block of the item query is handed to
				// removeSQLComment.
				if(jdbc.getDialect() == 0) {
					queTotalTGFIMN.removeSQLComment("IS_ORACLE");
				}
				queTotalTGFIMN.setNamedParameter("NUNOTA", tituloVO.getNUNOTA());
				queTotalTGFIMN.setNamedParameter("CODIMP", impostoVO.getCODIMP());
				rsTotalTGFIMN = queTotalTGFIMN.executeQuery();

				// A row with a null NUNOTA means the note has no item tax for this code, and the
				// method then returns null.
				if (rsTotalTGFIMN.next() && rsTotalTGFIMN.getBigDecimal("NUNOTA") != null) {
					// indice is the item's share of the note: VLR_ITEM 200 of VLR_NOTA 800 gives
					// 0.25. percReducao is set only when the item base is below the item value:
					// BASE 150 of 200 gives (1 - 0.75) x 100 = 25.
					BigDecimal indice = rsTotalTGFIMN.getBigDecimal("VLR_ITEM").divide(rsTotalTGFIMN.getBigDecimal("VLR_NOTA"), mathCtx);
					BigDecimal percReducao = null;
					BigDecimal indiceReducao = rsTotalTGFIMN.getBigDecimal("VLR_ITEM").subtract(rsTotalTGFIMN.getBigDecimal("BASE"));
					String codReceita = rsTotalTGFIMN.getString("CODRECEITA");
					if (indiceReducao.doubleValue() > 0) {
						percReducao = ((BigDecimal.ONE.subtract(rsTotalTGFIMN.getBigDecimal("BASE").divide(rsTotalTGFIMN.getBigDecimal("VLR_ITEM"), mathCtx))).multiply(BigDecimalUtil.CEM_VALUE, mathCtx));
					}

					double base = 0;
					
					// A document-based base is refused when more than one title already holds this
					// tax. During a compensation baixa this test is skipped and the following
					// rules apply.
					if (VALOR_DO_DOCUMENTO.equals(impostoVO.getBASEIMPFIN())
							&& !JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.baixando.financeiro.compensacao", Boolean.FALSE)) {
						
						NativeSql queOutrosImpostos = null; //Select para consultar o valor
						try {
							queOutrosImpostos = new NativeSql(EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
							queOutrosImpostos.appendSql(getSqlParcelas());
							queOutrosImpostos.setNamedParameter("NUNOTA", tituloVO.getNUNOTA());
							queOutrosImpostos.setNamedParameter("CODIMP", impostoVO.getCODIMP());

							ResultSet rsOutrosImpostos = queOutrosImpostos.executeQuery(); //Executa a query e recebe o resultado em RSOutrosImpostos
							// QTD here counts only existing titles, so the error needs at least
							// two of them.
							if (rsOutrosImpostos.next() && BigDecimalUtil.getValueOrZero(rsOutrosImpostos.getBigDecimal("QTD")).compareTo(BigDecimal.ONE) > 0) { //Verifica se possui mais de uma parcela
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05957", new Exception(getMensagemConfigNaoPermitidaParaBaseImposto()));
							}
							// VLR_NOTA x indice gives back the item value, e.g. 800 x 0.25 = 200.
							base = rsTotalTGFIMN.getDouble("VLR_NOTA") * indice.doubleValue();

						} finally {
							NativeSql.releaseResources(queOutrosImpostos);
						}

					} else if( "X-Y-W".indexOf(impostoVO.getUSARPRECOCUSTO()) > -1 ) {

						// Usa a base retida vinda do rateio dos itens da nota
						base = rsTotalTGFIMN.getDouble("BASE");

					} else {
						// Default rule: the title's share by item index, e.g. VLRDESDOB 400 x 0.25
						// = 100.
						base = tituloVO.getVLRDESDOB().doubleValue() * indice.doubleValue();
					}
					
					// The same percentage cut as the first branch: with percReducao 25, a base of
					// 200 becomes 150.
					if (percReducao != null && percReducao.doubleValue() > 0) { // Percentual de redução da base do imposto;
						base = base - (base * (percReducao.doubleValue() / 100));
					}
					base = BigDecimalUtil.getRounded(base, 2).doubleValue();

					// The rate used is the item row's ALIQUOTA, not the zero rate from
					// buscaAliquota.
					double valor = ComercialUtils.getValorImposto(base, rsTotalTGFIMN.getDouble("ALIQUOTA"));
					
					double vlrMaximo = impostoVO.asDouble("VLRMAXINSS");
					
					// Same monthly cap handling on InssRPA as in the non-zero-rate branch, with
					// the same worked numbers.
					if (5 == impostoVO.asInt("TIPOIMPOSTO") && vlrMaximo > 0) {
						
						BigDecimal vlrInssAnt = BigDecimal.ZERO;
						double vlrBaseAnt = 0;
						double vlrInssAux = 0;
						DynamicVO inssRPAVO = null;
						PersistentLocalEntity inssRPAEntity = null;
						SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
						String dataCompetencia = DateUtil.dataFormat(TimeUtils.getInicioPeriodo(tituloVO.getDTNEG(), TimeUtils.TipoPeriodo.MES), DateUtil.DATA);
						try {

							inssRPAEntity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("InssRPA", new Object[] { tituloVO.getCODPARC(), new Timestamp( sdf.parse(dataCompetencia).getTime()) });
							inssRPAVO = (DynamicVO) inssRPAEntity.getValueObject();
							vlrBaseAnt = inssRPAVO.asDouble("BASE");
							vlrInssAnt = inssRPAVO.asBigDecimalOrZero("VLRIMP");

						} catch (FinderException ignored) {

							inssRPAVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("InssRPA");
							
						}

						vlrInssAux = vlrInssAnt.doubleValue() + valor;
						if (vlrInssAux >= vlrMaximo) {
							vlrInssAux = vlrMaximo - vlrInssAnt.doubleValue();
							if (vlrInssAux <= 0) {
								valor = 0;
							} else {
								valor = BigDecimalUtil.truncate(vlrInssAux, 2).doubleValue();
							}
						}						
						
						if (inssRPAEntity != null) {
							vlrBaseAnt = vlrBaseAnt + base;
							inssRPAVO.setProperty("BASE", BigDecimal.valueOf(vlrBaseAnt));
							inssRPAVO.setProperty("VLRIMP", vlrInssAnt.add(BigDecimal.valueOf(valor)));
							inssRPAEntity.setValueObject((EntityVO) inssRPAVO);
						} else {
							inssRPAVO.setProperty("CODPARC", tituloVO.asBigDecimal("CODPARC"));
							inssRPAVO.setProperty("COMPETENCIA", new Timestamp(sdf.parse(dataCompetencia).getTime()));
							inssRPAVO.setProperty("BASE", BigDecimal.valueOf(base));
							inssRPAVO.setProperty("VLRIMP", BigDecimal.valueOf(valor));
							EntityFacadeFactory.getDWFFacade().createEntity("InssRPA", (EntityVO) inssRPAVO);
						}

					}
					
					

					impostoFinanceiroVO = (ImpostoFinanceiroVO)EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("ImpostoFinanceiro",ImpostoFinanceiroVO.class);
					impostoFinanceiroVO.setALIQUOTA(rsTotalTGFIMN.getBigDecimal("ALIQUOTA"));
					impostoFinanceiroVO.setBASE(BigDecimal.valueOf(base));
					impostoFinanceiroVO.setCODIMP(impostoVO.getCODIMP());
					impostoFinanceiroVO.setDIGITADO("N");
					impostoFinanceiroVO.setVALOR(BigDecimal.valueOf(valor));
					impostoFinanceiroVO.setAceptTransientProperties(true);
					impostoFinanceiroVO.setProperty("PERCREDUCAO",percReducao);
					// INDICEPORITEM travels on the VO so that getAliqEfetivaImpPorDentro can scale
					// the rate by the item share.
					impostoFinanceiroVO.setProperty("INDICEPORITEM",indice);

					gravarInformacoesReinf(aliquotaImpostoVO, impostoVO, impostoFinanceiroVO);

					//CARREGA O CODRECEITA ASSOCIADO A ALIQUOTA DO IMPOSTO SE NÃO VIER DA TGFIMN
					if(codReceita != null && !codReceita.isEmpty()) {
						((DynamicVO)impostoFinanceiroVO).setProperty("CODRECEITA", codReceita);
					} else {
						// The rate row's ReceitaDarf is used only when the item row brought no
						// CODRECEITA.
						DynamicVO receitaVO = aliquotaImpostoVO.asDymamicVO("ReceitaDarf");
						if (receitaVO != null) {
							((DynamicVO) impostoFinanceiroVO).setProperty("CODRECEITA",
									receitaVO.getProperty("CODRECEITA"));
						}
					}
					// This branch always marks the row with TIPIMP -1.
					impostoFinanceiroVO.setTIPIMP(BigDecimal.valueOf(-1));
				}
			} finally {
				// Closes the session opened for the item query; the nested parcel query only
				// releases its statement.
				JdbcWrapper.closeSession(jdbc);
			}
		}

		return impostoFinanceiroVO;

	}
	
	/////////////////////// BEGIN INIT INTEGRAÇÂO REINF /////////////////////////
	private void gravarInformacoesReinf(AliquotaImpostoVO aliquotaImpostoVO, ImpostoVO impostoVO, ImpostoFinanceiroVO impostoFinanceiroVO) throws Exception {
		// Enriches an unsaved tax row with REINF data. For origin E or P titles, CODNATREND comes
		// from the service of the note's first item. TPIRRFEXT comes from the company rate row,
		// falling back to the operation-type row. Zero or null values are not written, so those
		// properties stay unset.
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codNatRend = null;

		if (impostoVO != null && impostoFinanceiroVO != null) {
			BigDecimal tipoImpostosAbaEmpresa = buscaTPIRRFEXT(impostoVO, "E", tituloVO.getCODEMP());
			BigDecimal tipoImpostosAbaTop = buscaTPIRRFEXT(impostoVO, "T", tituloVO.asBigDecimalOrZero("CODTIPOPER"));
			JdbcWrapper jdbcWrapper = null;
			
			try {

				if ("E".equals(tituloVO.getORIGEM()) || "P".equals(tituloVO.getORIGEM())) {
					jdbcWrapper = entityFacade.getJdbcWrapper();
					// Only the first CODPROD by SEQUENCIA is used; a note without items leaves
					// codNatRend null.
					BigDecimal codProd = NativeSql.getBigDecimal("CODPROD", "TGFITE", " NUNOTA = ? ORDER BY SEQUENCIA", new Object[] { tituloVO.getNUNOTA() });
					if (codProd != null) {
						DynamicVO servicoVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Servico", new Object[] { codProd });
						codNatRend = servicoVO.asBigDecimal("CODNATREND");
					}

				}

				if (!BigDecimalUtil.isNullOrZero(codNatRend)) {
					((DynamicVO) impostoFinanceiroVO).setProperty("CODNATREND", codNatRend);
				}

				// The company setting wins over the operation type. buscaTPIRRFEXT returns zero
				// when nothing is found, which counts as not set.
				if (tipoImpostosAbaEmpresa != null && !BigDecimalUtil.isNullOrZero(tipoImpostosAbaEmpresa)) {
					((DynamicVO) impostoFinanceiroVO).setProperty("TPIRRFEXT", tipoImpostosAbaEmpresa);
				} else if (tipoImpostosAbaTop != null && !BigDecimalUtil.isNullOrZero(tipoImpostosAbaTop)) {
					((DynamicVO) impostoFinanceiroVO).setProperty("TPIRRFEXT", tipoImpostosAbaTop);
				}
				
			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}

		}
	}
	/////////////////////// END INIT INTEGRAÇÂO REINF /////////////////////////
	
	
	///// Método que calcula e já ajusta o valor do imposto por dentro.
	public ImpostoCalculadoPorDentro impostoFinanceiroCalculadoPorDentro () throws Exception {

		// Vais buscar os impostos e verifica-los se calculam por dentro
		Collection impostos = buscaImpostoFinPorValorMinimo(tituloVO);

		// Only origin E titles take part, with taxes whose IMPFINORIGEST is -1 and whose rate is
		// non-zero. Grouped ones are kept by GRUPOVLRMIN so their rates are summed with the rest.
		List<AliquotaCalculoPorDentro> listImpostos = new ArrayList<AliquotaCalculoPorDentro>();
		Map<String,List<AliquotaCalculoPorDentro>> mapGrupoImpostos = new HashMap<String,List<AliquotaCalculoPorDentro>>();

		for(Iterator ite = impostos.iterator(); ite.hasNext();) {

			ImpostoVO impostoVO = (ImpostoVO)ite.next();

			AliquotaImpostoVO aliquotaImpostoVO = buscaAliquota(impostoVO,tituloVO.getCODPARC(),tituloVO.getCODEMP(),tituloVO.getCODTIPOPER(),EntityFacadeFactory.getDWFFacade());

			String origemFin = tituloVO.asString("ORIGEM");

			if (aliquotaImpostoVO != null && aliquotaImpostoVO.asDouble("ALIQUOTA") != 0) {

				boolean reterImpFinOrigEst = Arrays.asList(new Integer[]{-1}).contains(aliquotaImpostoVO.asInt("IMPFINORIGEST"));	
	
				if (("E".equals(origemFin) && reterImpFinOrigEst)) {

					AliquotaCalculoPorDentro aliquotaCalculoPorDentro = new AliquotaCalculoPorDentro();
					aliquotaCalculoPorDentro.reducaoBase = aliquotaImpostoVO.getREDBASE();
					aliquotaCalculoPorDentro.fator = aliquotaImpostoVO.asBigDecimal("IMPFINORIGEST");
					aliquotaCalculoPorDentro.aliquota = aliquotaImpostoVO.getALIQUOTA();
					aliquotaCalculoPorDentro.valorMinimo = impostoVO.getVLRMIN();
					aliquotaCalculoPorDentro.nome = impostoVO.getNOMEIMP();
					aliquotaCalculoPorDentro.grupo = impostoVO.getGRUPOVLRMIN();

					if (StringUtils.isNotEmpty(aliquotaCalculoPorDentro.grupo)) {
						if (mapGrupoImpostos.get(aliquotaCalculoPorDentro.grupo) != null) {
							mapGrupoImpostos.get(aliquotaCalculoPorDentro.grupo).add(aliquotaCalculoPorDentro);
						} else {
							List<AliquotaCalculoPorDentro> aliquotas = new ArrayList<AliquotaCalculoPorDentro>();
							aliquotas.add(aliquotaCalculoPorDentro);
							mapGrupoImpostos.put(aliquotaCalculoPorDentro.grupo, aliquotas);
						}
					} else {
						listImpostos.add(aliquotaCalculoPorDentro);
					}
				}
			}
		}

		ImpostoCalculadoPorDentro impostoCalculadoPorDentro = new ImpostoCalculadoPorDentro();
		
		// Repeats the gross-up while the summed effective rate of the taxes actually produced
		// differs from the rate used to gross up. Each pass starts from the same initial VLRDESDOB
		// kept in the result object.
		do {
			calcularImpostoPorDentro(impostoCalculadoPorDentro, listImpostos, mapGrupoImpostos);
		} while (impostoCalculadoPorDentro.refazerCalculo);

		return impostoCalculadoPorDentro;
	}
	
	/**
	 * Runs one gross-up pass. The first pass saves the title's VLRDESDOB as the initial value and
	 * sums the configured rates; later passes reuse the rate found by the previous pass. The
	 * title's VLRDESDOB is overwritten before calcularOutrosImpostos runs, so callers must expect
	 * the title to change.
	 */
	public void calcularImpostoPorDentro (ImpostoCalculadoPorDentro impostoCalculadoPorDentro, List<AliquotaCalculoPorDentro> listImpostos, Map<String,List<AliquotaCalculoPorDentro>> mapGrupoImpostos) throws Exception {

		// Cleared first, so a pass that finds a stable rate ends the loop in
		// impostoFinanceiroCalculadoPorDentro.
		impostoCalculadoPorDentro.refazerCalculo = false;

		if (impostoCalculadoPorDentro.valorDesdobramentoInicial == null) {

			impostoCalculadoPorDentro.valorDesdobramentoInicial = tituloVO.getVLRDESDOB();
		}

		BigDecimal percTotalImpostos = impostoCalculadoPorDentro.percTotalImpostos != null ? 
											impostoCalculadoPorDentro.percTotalImpostos : 
												somarAliquotaCalculoPorDentro(listImpostos,mapGrupoImpostos);

		// Gross-up is initial / ((100 - rate) / 100), rounded to 2 places: 1000 at 10 percent
		// gives 1000 / 0.90 = 1111.11. A summed rate of 100 makes the divisor zero, and the
		// division throws.
		impostoCalculadoPorDentro.valorDesdobramento = BigDecimalUtil.getRounded(impostoCalculadoPorDentro.valorDesdobramentoInicial.divide((BigDecimalUtil.CEM_VALUE.subtract(percTotalImpostos)).divide(BigDecimalUtil.CEM_VALUE,mathCtx),mathCtx),2);

		tituloVO.setVLRDESDOB(impostoCalculadoPorDentro.valorDesdobramento);

		Collection impostos = calcularOutrosImpostos();	
		
		// No tax applies at the grossed-up value. The title keeps its initial value, and both
		// rates are zeroed, so no rerun follows.
		if (impostos.isEmpty()) {

			impostoCalculadoPorDentro.percTotalImpostos = BigDecimal.ZERO;
			percTotalImpostos = BigDecimal.ZERO;
			impostoCalculadoPorDentro.valorDesdobramento = impostoCalculadoPorDentro.valorDesdobramentoInicial;
			impostoCalculadoPorDentro.percTotalImpostos = BigDecimal.ZERO;
			impostoCalculadoPorDentro.valorImposto = BigDecimal.ZERO;  

		} else {

			impostoCalculadoPorDentro.valorImposto = BigDecimal.ZERO;
			impostoCalculadoPorDentro.percTotalImpostos = BigDecimal.ZERO;

			processarImpostosPorDentro(impostos, impostoCalculadoPorDentro);

			// Tax values carry the TIPIMP sign, so for retained taxes desdobramento plus
			// valorImposto should give back the initial value. Example: 1111.11 with taxes of
			// -111.12 gives 999.99. The title then becomes 1000 - (-111.12) = 1111.12, and the
			// same collection is summed again.
			if ((impostoCalculadoPorDentro.valorDesdobramento.add(impostoCalculadoPorDentro.valorImposto)).doubleValue() != 
											impostoCalculadoPorDentro.valorDesdobramentoInicial.doubleValue() ) {

				impostoCalculadoPorDentro.valorDesdobramento = (impostoCalculadoPorDentro.valorDesdobramentoInicial.subtract(impostoCalculadoPorDentro.valorImposto));
				tituloVO.setVLRDESDOB(impostoCalculadoPorDentro.valorDesdobramento);

				impostoCalculadoPorDentro.valorImposto = BigDecimal.ZERO;
				impostoCalculadoPorDentro.percTotalImpostos = BigDecimal.ZERO;
				processarImpostosPorDentro(impostos, impostoCalculadoPorDentro);
			}
		}

		// The rate found differs from the one used. The group map is replaced so that the rerun's
		// calcularOutrosImpostos does not add grouped taxes on top of this pass's entries.
		if (percTotalImpostos.doubleValue() != impostoCalculadoPorDentro.percTotalImpostos.doubleValue()) {
			
			mapGrupoVlrMin = new HashMap<>();
			impostoCalculadoPorDentro.refazerCalculo = true;
		}


	}
	
	/**
	 * Adds each row's VALOR times TIPIMP to the tax total, so TIPIMP -1 rows lower it, and adds
	 * each row's effective rate to the rate total. Callers reset both totals before calling.
	 */
	private void processarImpostosPorDentro(Collection impostos, ImpostoCalculadoPorDentro impostoCalculadoPorDentro) throws Exception {

		for(Iterator ite = impostos.iterator(); ite.hasNext();) {

			ImpostoFinanceiroVO impostoFinanceiroVO = (ImpostoFinanceiroVO)ite.next();
			BigDecimal aliquota = getAliqEfetivaImpPorDentro(impostoFinanceiroVO);
			impostoCalculadoPorDentro.valorImposto = impostoCalculadoPorDentro.valorImposto.add(((impostoFinanceiroVO.getVALOR()).multiply(impostoFinanceiroVO.getTIPIMP(), mathCtx)));
			impostoCalculadoPorDentro.percTotalImpostos = impostoCalculadoPorDentro.percTotalImpostos.add(aliquota);
		}
	}

	/**
	 * Rate after PERCREDUCAO, scaled by INDICEPORITEM when the index is below 1. Example: ALIQUOTA
	 * 10 with PERCREDUCAO 20 gives 10 - 10 x 20/100 = 8, and an index of 0.5 makes it 4. Dividing
	 * by 100 always terminates, so no MathContext is needed.
	 */
	private BigDecimal getAliqEfetivaImpPorDentro(final ImpostoFinanceiroVO impostoFinanceiroVO) {

		BigDecimal aliquota = BigDecimal.ZERO;
		if (impostoFinanceiroVO.asBigDecimalOrZero("PERCREDUCAO").doubleValue() > 0.0D) {
			aliquota = (impostoFinanceiroVO.getALIQUOTA())
					.subtract((impostoFinanceiroVO.getALIQUOTA())
							.multiply((impostoFinanceiroVO.asBigDecimal("PERCREDUCAO"))).divide(BigDecimalUtil.CEM_VALUE));

		} else {
			aliquota = impostoFinanceiroVO.getALIQUOTA();
		}

		if (impostoFinanceiroVO.containsProperty("INDICEPORITEM")
				&& impostoFinanceiroVO.asBigDecimal("INDICEPORITEM") != null
				&& impostoFinanceiroVO.asDouble("INDICEPORITEM") < 1.0D) {
			aliquota = aliquota.multiply(impostoFinanceiroVO.asBigDecimalOrZero("INDICEPORITEM"));
		}
		return aliquota;
	}

	/**
	 * Sums the reduced rates of ungrouped and grouped taxes alike. Group minimums are not
	 * considered here; the loop in impostoFinanceiroCalculadoPorDentro repeats when the rate
	 * actually produced differs.
	 */
	public BigDecimal somarAliquotaCalculoPorDentro(List<AliquotaCalculoPorDentro> listImpostos, Map<String,List<AliquotaCalculoPorDentro>> mapGrupoImpostos) {

		BigDecimal aliquota = BigDecimal.ZERO;

		for( AliquotaCalculoPorDentro aliquotaCalculoPorDentro : listImpostos) {
			aliquota = aliquota.add(aliquotaCalculoPorDentro.getAliquotaComReducao());
		}

		for(Iterator ite = mapGrupoImpostos.entrySet().iterator(); ite.hasNext();) {

			Map.Entry entry = (Map.Entry)ite.next();
			String grupo = (String)entry.getKey();
			List<AliquotaCalculoPorDentro> aliquotas = (List<AliquotaCalculoPorDentro>)entry.getValue();
			for( AliquotaCalculoPorDentro aliquotaCalculoPorDentro : aliquotas) {
				aliquota = aliquota.add(aliquotaCalculoPorDentro.getAliquotaComReducao());
			}
		}

		return aliquota;
	}
	
	/**
	 * Selects active, non-monthly taxes with CODIMP >= 0. With a baixa value, the IMPBAIXAPARCIAL
	 * filter is D or P for pendencies and B or P otherwise. For a note title, taxes already
	 * recorded on the note in TGFIMN with TIPIMP -1 or 1 are left out.
	 */
	public Collection buscaImpostoFinPorValorMinimo(DynamicVO finVO) throws Exception  {
		

		StringBuilder where = new StringBuilder();
		where.append("this.ATIVO = 'S' and this.CALCBASEMENSAL = 'N' and this.CODIMP >= 0 ");
		if (this.vlrOriginalFinanceiro != null && this.vlrOriginalFinanceiro.compareTo(BigDecimal.ZERO) != 0) {
			if (this.isPendencia) {
				where.append(" AND this.IMPBAIXAPARCIAL in ('D', 'P') ");
			} else {
				where.append(" AND this.IMPBAIXAPARCIAL in ('B', 'P') ");
			}
		}
		FinderWrapper finder = null;
		if ("E".equals(finVO.asString("ORIGEM")) && finVO.asBigDecimal("NUNOTA") != null) {
			where.append(" AND NOT EXISTS(SELECT 1 FROM TGFIMN I ");
			where.append(" 				  WHERE I.TIPIMP ");
			where.append("						IN(-1,");
			where.append("						1)");
			where.append(" 						AND I.NUNOTA = ?");
			where.append(" 						AND I.CODIMP = this.CODIMP)");
			// The note number is the only bind parameter and fills the ? of the NOT EXISTS
			// subquery.
			finder = new FinderWrapper("Imposto", null, where.toString(), finVO.asBigDecimal("NUNOTA"));
		} else {
			finder = new FinderWrapper("Imposto", null, where.toString());
		}
		
		Collection impostos = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder, ImpostoVO.class);
		return impostos;
	}
	
	/**
	 * Maps CODIMP to VALOR for the title's ImpostoFinanceiro children with TIPIMP -1. Other rows
	 * are ignored, and a repeated CODIMP keeps the last value. A null title gives an empty map.
	 */
	public static Map buscaValoresImpostoFinCalculados(final DynamicVO finVO) throws Exception {
		
		Map mapImpostos = new HashMap();
		if (finVO != null) {
			final Collection impostos = (finVO.asCollection("ImpostoFinanceiro"));
			if (!impostos.isEmpty()) {
				
				Iterator itr = impostos.iterator();
				while (itr.hasNext()) {
					ImpostoFinanceiroVO impostoFinVO = (ImpostoFinanceiroVO) ((DynamicVO) itr.next())
							.wrapInterface(ImpostoFinanceiroVO.class);
					if (impostoFinVO.getTIPIMP().intValue() == -1) {
						mapImpostos.put(impostoFinVO.getCODIMP(), impostoFinVO.getVALOR());
					}
				}
				
			}
		}
		return mapImpostos;
	}
	/**
	 * Calcula os impostos para este financeiro.
	 * @return Colecao com ImpostoFinanceiroVO
	 * @throws Exception
	 */
	public Collection calcularOutrosImpostos() throws Exception {
		// Same as the overload with an empty list, so the minimum-value skip never applies.
		return calcularOutrosImpostos(new ArrayList<>());
	}
	
	/**
	 * Computes each candidate tax. Ungrouped results go straight to the output; grouped ones
	 * collect in mapGrupoVlrMin and join the output only if their group reaches its minimum.
	 * Nothing is persisted here; the caller receives unsaved VOs.
	 */
	public Collection calcularOutrosImpostos(Collection<BigDecimal> listImpsignoraValorMinimoImpostos) throws Exception  {
		
		Collection result = new ArrayList();

		Collection impostos = buscaImpostoFinPorValorMinimo(tituloVO);
		
		for (Iterator ite = impostos.iterator(); ite.hasNext(); ) {

			ImpostoVO impostoVO = (ImpostoVO)ite.next();

			ImpostoFinanceiroVO impostoFinanceiroVO = calculaImpostoFinanceiro(impostoVO, listImpsignoraValorMinimoImpostos);

			if (impostoFinanceiroVO != null) {

				if ( !StringUtils.isEmpty(impostoVO.getGRUPOVLRMIN()) ) {

					Collection<ImpostoFinanceiroVO> colImpostoFinanceiroVO = mapGrupoVlrMin.get(impostoVO.getGRUPOVLRMIN());

					if (colImpostoFinanceiroVO == null) {
						colImpostoFinanceiroVO = new ArrayList<>();
						mapGrupoVlrMin.put(impostoVO.getGRUPOVLRMIN(), colImpostoFinanceiroVO);
					}

					colImpostoFinanceiroVO.add(impostoFinanceiroVO);

				} else {

					result.add(impostoFinanceiroVO);	

				}	

			}		

		} 	

		// Groups are judged only after every tax has been computed, because a group's total needs
		// all its members.
		result = adicionaImpPorGrupoVlrMinimo(result, mapGrupoVlrMin);

		return result;

	}

	
	/**
	 * Calcula os impostos de uma renegociação, rateando o valor entre os financeiros negociados.
	 * @param nuReneg
	 * @param financeirosVO
	 * @throws Exception
	 */
	public static void calcularOutrosImpostosRenegociacao(final BigDecimal nuReneg, final Collection<DynamicVO> financeirosVO) throws Exception {
		
		JdbcWrapper jdbc = null;
		try {
			
			// Spreads each tax totalled for the renegotiation over the new titles, in proportion
			// to their VLRDESDOB, and replaces any existing row of that tax on each title. A null
			// nuReneg does nothing.
			if (nuReneg != null) {
				
				final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = entityFacade.getJdbcWrapper();
				
				final BigDecimal vlrDesdobTotal = getVlrDesdobTotal(financeirosVO);
				
				final NativeSql queTotalizaOutrosImp = new NativeSql(jdbc);
				queTotalizaOutrosImp.loadSql(OutrosImpostosHelpper.class, "queTotalizaOutrosImp.sql");
				queTotalizaOutrosImp.setNamedParameter("NURENEG", nuReneg);
				// The query receives the renegotiation number and its negative as two separate
				// parameters.
				queTotalizaOutrosImp.setNamedParameter("NURENEG2", nuReneg.negate());
				final ResultSet queTotalizaOutrosImpRset = queTotalizaOutrosImp.executeQuery();
				
				while ( queTotalizaOutrosImpRset.next() ) {
					
					BigDecimal baseImp = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(queTotalizaOutrosImpRset.getBigDecimal("BASE")),2);
					BigDecimal valorImp = BigDecimalUtil.getRounded(BigDecimalUtil.getValueOrZero(queTotalizaOutrosImpRset.getBigDecimal("VALOR")),2);
					// The rate is derived from the totals before signs are removed, e.g. base 200
					// and value 30 give 15.0000.
					final BigDecimal aliquotaImp = getAliquota(baseImp, valorImp);
					final BigDecimal codImp = queTotalizaOutrosImpRset.getBigDecimal("CODIMP");
					BigDecimal tipImp = BigDecimal.ZERO;
					BigDecimal somaBaseImp = BigDecimal.ZERO;
					BigDecimal somaValorImp = BigDecimal.ZERO;
					
					// A negative total value becomes TIPIMP -1 with a positive value and base; a
					// positive one becomes TIPIMP 1. A zero total keeps TIPIMP 0 and is skipped by
					// the next test.
					if (valorImp.doubleValue() < 0.0) {
						tipImp = BigDecimal.ONE.negate();
						valorImp = valorImp.abs();
						baseImp = baseImp.abs();
					} else if (valorImp.doubleValue() > 0.0) {
						tipImp = BigDecimal.ONE;
						baseImp = baseImp.abs();
					}
					
					int contTotalOutImp = 0;
					
					// Also skipped when the titles' signed values sum to zero, which would
					// otherwise divide by zero below.
					if (valorImp.doubleValue() > 0 && baseImp.doubleValue() > 0 && vlrDesdobTotal.abs().doubleValue() != 0) {
						
						BigDecimal percentualImp = BigDecimal.ZERO;
						BigDecimal rateioBase = BigDecimal.ZERO;
						BigDecimal rateioValor = BigDecimal.ZERO;
						
						for (final DynamicVO financeiroVO : financeirosVO) {
							
							// Each title's share of the absolute signed total: titles of 60 and 40
							// over 100 give 0.6 and 0.4.
							percentualImp = financeiroVO.asBigDecimalOrZero("VLRDESDOB").divide(vlrDesdobTotal.abs(), mathCtx);
							contTotalOutImp++;
							
							// All titles but the last get rounded shares; the last takes what is
							// left, so the parts add up exactly. Example: base 100 and value 10
							// over 60/40 give 60 and 6, then 40 and 4.
							if (contTotalOutImp != financeirosVO.size()) {
								rateioBase = BigDecimalUtil.getRounded(baseImp.multiply(percentualImp, mathCtx),2);
								rateioValor = BigDecimalUtil.getRounded(valorImp.multiply(percentualImp, mathCtx), 2);
							} else {
								rateioBase = baseImp.subtract(somaBaseImp);
								rateioValor = valorImp.subtract(somaValorImp);
							}
							
							somaBaseImp = somaBaseImp.add(rateioBase);
							somaValorImp = somaValorImp.add(rateioValor);
							
							try {
							
								// An existing row for the title and tax is removed first;
								// FinderException only means there was none.
								entityFacade.findEntityByPrimaryKey("ImpostoFinanceiro", new Object[] {financeiroVO.asBigDecimal("NUFIN"), codImp}).remove();
								
							} catch (final FinderException e) {
							}
							
							final ImpostoFinanceiroVO impostoFinanceiroVO = (ImpostoFinanceiroVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("ImpostoFinanceiro", ImpostoFinanceiroVO.class);
							impostoFinanceiroVO.setNUFIN(financeiroVO.asBigDecimal("NUFIN"));
							impostoFinanceiroVO.setALIQUOTA(aliquotaImp);
							impostoFinanceiroVO.setBASE(rateioBase);
							impostoFinanceiroVO.setCODIMP(codImp);
							impostoFinanceiroVO.setDIGITADO("N");
							impostoFinanceiroVO.setTIPIMP(tipImp);
							impostoFinanceiroVO.setVALOR(rateioValor);
							entityFacade.createEntity("ImpostoFinanceiro", impostoFinanceiroVO);
							
						}
					}
				}
			}
			
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		
	}
	
	/**
	 * Effective rate as a percentage of the totals, rounded to 4 places. Null when base or value
	 * is missing or the base is zero.
	 */
	private static BigDecimal getAliquota (final BigDecimal base, final BigDecimal valor) {
		
		if (valor != null && base != null && base.doubleValue() != 0) {
			return BigDecimalUtil.getRounded(valor.divide(base, mathCtx).multiply(BigDecimalUtil.CEM_VALUE, mathCtx), 4);
		} else {
			return null;
		}
	}
	
	/**
	 * Signed total: each VLRDESDOB times its RECDESP, with nulls read as zero. An empty or null
	 * collection gives zero.
	 */
	private static BigDecimal getVlrDesdobTotal (final Collection<DynamicVO> financeirosVO) {
		
		BigDecimal vlrdesdobtotal = BigDecimal.ZERO;
		
		if (financeirosVO != null) {
			for (final DynamicVO financeiroVO : financeirosVO) {
				vlrdesdobtotal = vlrdesdobtotal.add(financeiroVO.asBigDecimalOrZero("VLRDESDOB").multiply(financeiroVO.asBigDecimalOrZero("RECDESP"), mathCtx));
			}
		}
		
		return vlrdesdobtotal;
	}
	
	/**
	 * Takes partner, company and direction from the given title and delegates.
	 */
	private double getValorRetidoImposto(final FinanceiroVO tituloVO, final ImpostoVO impostoVO) throws Exception {
		return getValorRetidoImposto(tituloVO.getCODPARC(),tituloVO.getCODEMP(),tituloVO.getRECDESP(),impostoVO);
	}

	/**
	 * Sums VALOR of ImpostoFinanceiro rows on settled titles for the tax, partner, direction and
	 * company. For daily taxes DHBAIXA must equal the current instant; otherwise it must fall
	 * within the current month. No row gives 0.
	 */
	private double getValorRetidoImposto(final BigDecimal codParc, final BigDecimal codEmp, final BigDecimal recDesp, final ImpostoVO impostoVO) throws Exception {

		JdbcWrapper jdbc = null;
		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper("ImpostoFinanceiro");
			jdbc.openSession();

			StringBuffer sql = new StringBuffer();
			sql.append("SELECT SUM(IMF.VALOR) FROM TGFIMF IMF INNER JOIN TGFFIN FIN ON (FIN.NUFIN = IMF.NUFIN) WHERE ");
			sql.append("IMF.CODIMP = ? AND ");
			sql.append("FIN.CODPARC = ? AND ");
			sql.append("FIN.RECDESP = ? AND ");
			sql.append("FIN.CODEMP = ? AND ");
			sql.append("FIN.DHBAIXA IS NOT NULL AND ");
			if (impostoVO.asBoolean("CALCBASDIA")) {
				sql.append("FIN.DHBAIXA = ?");
			} else {
				sql.append("FIN.DHBAIXA BETWEEN ? AND ? ");
			}

			// Positional parameters follow the appended order: tax, partner, direction, company,
			// then one or two dates.
			PreparedStatement pstm = jdbc.getPreparedStatement(sql.toString());
			long hoje = System.currentTimeMillis();

			pstm.setBigDecimal(1,impostoVO.getCODIMP());
			pstm.setBigDecimal(2,codParc);
			pstm.setBigDecimal(3,recDesp);
			pstm.setBigDecimal(4,codEmp);

			if (impostoVO.asBoolean("CALCBASDIA")) {
				pstm.setTimestamp(5,new Timestamp(hoje));
			} else {
				pstm.setTimestamp(5,new Timestamp(TimeUtils.getMonthStart(hoje)));
				pstm.setTimestamp(6,new Timestamp(TimeUtils.getMonthEnd(hoje)));
			}

			ResultSet rset = pstm.executeQuery();

			double valorRetido = 0;
			if ( rset.next() ) {
				valorRetido = rset.getDouble(1);		
			}

			return valorRetido;

		} finally {

			if ( jdbc != null ) {
				jdbc.closeSession();
			}
		}

	}

	/**
	 * Resolves a tax's rate row for a partner, company and operation type, checking the session
	 * cache first. Rows are checked in the order company, operation type, partner. With REGRA S a
	 * missing row is allowed, and any row with CALCULAR N rejects the tax. Otherwise all three
	 * rows must exist with CALCULAR S. A rejection returns null and caches it.
	 */
	public static AliquotaImpostoVO buscaAliquota(final ImpostoVO impostoVO, final BigDecimal codParc, final BigDecimal codEmp, final BigDecimal codTipoPer, final EntityFacade dwfEntityFacade) throws Exception {
		
		if (CacheAliquotaImpostoVO.containsInCache(impostoVO.getCODIMP(), codParc, codEmp, codTipoPer)) {
			return CacheAliquotaImpostoVO.getFromCache(impostoVO.getCODIMP(), codParc, codEmp, codTipoPer);
		}
		
		AliquotaImpostoVO aliqParceiro = buscaAliquotaPorTipo(impostoVO, "P", codParc);
		AliquotaImpostoVO aliqEmpresa = buscaAliquotaPorTipo(impostoVO, "E", codEmp);
		AliquotaImpostoVO aliqTop = buscaAliquotaPorTipo(impostoVO, "T", codTipoPer);

		AliquotaImpostoVO[] aliquotas = { aliqEmpresa, aliqTop, aliqParceiro };
		boolean ehRegra = "S".equals(impostoVO.getREGRA());

		for (int i = 0; i < aliquotas.length; i++) {
			if (aliquotas[i] == null) {
				if (!ehRegra) {
					CacheAliquotaImpostoVO.putOnCache(impostoVO.getCODIMP(), codParc, codEmp, codTipoPer, null);
					return null;
				}
			} else if (ehRegra) {
				// verifica: S - regra de exclusão - S se não calcular o imposto 
				if ("N".equals(aliquotas[i].getCALCULAR())) {
					CacheAliquotaImpostoVO.putOnCache(impostoVO.getCODIMP(), codParc, codEmp, codTipoPer, null);
					return null;
				}
			} else {
				// verifica: N - regra de inclusão - S se calcular o imposto 
				if (!"S".equals(aliquotas[i].getCALCULAR())) {
					CacheAliquotaImpostoVO.putOnCache(impostoVO.getCODIMP(), codParc, codEmp, codTipoPer, null);
					return null;
				}
			}
		}

		// The company rate wins when positive, then the operation-type rate; the partner row only
		// decides applicability, never the rate. Without a positive rate, a default
		// AliquotaImposto instance is returned, and callers then compare its ALIQUOTA with zero.
		AliquotaImpostoVO result = null;
		if (aliqEmpresa != null && aliqEmpresa.getALIQUOTA() != null && aliqEmpresa.getALIQUOTA().doubleValue() > 0) {
			result = aliqEmpresa;
		} else {
			if (aliqTop != null && aliqTop.getALIQUOTA() != null && aliqTop.getALIQUOTA().doubleValue() > 0) {
				result = aliqTop;
			} else {
				result = (AliquotaImpostoVO) dwfEntityFacade.getDefaultValueObjectInstance("AliquotaImposto", AliquotaImpostoVO.class);
			}
		}
		// Successful results are cached under the same key as rejections.
		CacheAliquotaImpostoVO.putOnCache(impostoVO.getCODIMP(), codParc, codEmp, codTipoPer, result);
		return result;
	}

	/**
	 * Returns the first AliquotaImposto row for the tax, type and code, or null when the code is
	 * null or no row exists.
	 */
	public static AliquotaImpostoVO buscaAliquotaPorTipo(final ImpostoVO impostoVO, final String tipo, final BigDecimal codigo) throws Exception {
		AliquotaImpostoVO vo = null;
		if (codigo != null) {
			FinderWrapper finder = new FinderWrapper("AliquotaImposto",null,"this.CODIMP = ? and this.TIPO = ? and this.CODIGO = ?",new Object [] { impostoVO.getCODIMP(), tipo, codigo });
			Collection result = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder,AliquotaImpostoVO.class);
			if (!result.isEmpty()) {
				vo = (AliquotaImpostoVO)result.iterator().next();
			}
		}
		return vo;
	}
	
	// INICIO INTEGRACAO REINF
	public static BigDecimal buscaTPIRRFEXT(ImpostoVO impostoVO, final String tipo, final BigDecimal codigo) throws Exception {
		EntityFacade entityFacade = null;
		JdbcWrapper jdbcWrapper = null;
		NativeSql queAliquotaImposto = null;
		ResultSet rsAliquotaImposto = null;
		// Zero stands for not set. It is returned for a null code, a missing row or a null column.
		BigDecimal tributacaoIrrfExterior = BigDecimal.ZERO; //Valor padrão para o atributo TPIRRFEXT

		if (codigo == null) {
			return tributacaoIrrfExterior;
		}
		
		try {
			entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			queAliquotaImposto = new NativeSql(jdbcWrapper);
			queAliquotaImposto.appendSql("SELECT TPIRRFEXT ");
			queAliquotaImposto.appendSql("FROM TGFIMA ");
			queAliquotaImposto.appendSql("WHERE CODIMP = :CODIMP ");
			queAliquotaImposto.appendSql("AND TIPO = :TIPO ");
			queAliquotaImposto.appendSql("AND CODIGO = :CODIGO ");
			queAliquotaImposto.setNamedParameter("CODIMP", impostoVO.getCODIMP());
			queAliquotaImposto.setNamedParameter("TIPO", tipo);
 			queAliquotaImposto.setNamedParameter("CODIGO", codigo);
			rsAliquotaImposto = queAliquotaImposto.executeQuery();

			if (rsAliquotaImposto.next()) {
				tributacaoIrrfExterior = BigDecimalUtil.getValueOrZero(rsAliquotaImposto.getBigDecimal("TPIRRFEXT"));
			}

		} finally {
			NativeSql.releaseResources(queAliquotaImposto);
			JdbcUtils.closeResultSet(rsAliquotaImposto);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return tributacaoIrrfExterior;
	}
	// FIM INTEGRACAO REINF
	
	private Collection adicionaImpPorGrupoVlrMinimo(Collection result,Map mapGrupoVlrMin) throws Exception {
		
		// Adds to result, which is created when null, every group whose summed VALOR reaches the
		// sum of VLRMIN over the active taxes of that group. Example: minimums 10 and 5 give 15.
		// Members worth 8 and 6 (14) are all dropped; members worth 8 and 8 (16) are all added.
		if (result == null) {
			result = new ArrayList();
		}

		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		for(Iterator ite = mapGrupoVlrMin.entrySet().iterator(); ite.hasNext(); ) {
			
			Map.Entry entry = (Map.Entry)ite.next();
			
			String GrupoVlrMin = (String)entry.getKey();
			
			Collection colImpostoGrupoVlrMin = (Collection)entry.getValue();
			
			JdbcWrapper jdbcWrapper = null;
			
			try {
				
				// A session is opened and closed for each group.
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				NativeSql sqlSomaVlrMin = new NativeSql(jdbcWrapper);
				sqlSomaVlrMin.appendSql("SELECT SUM(VLRMIN) as TOTVLRMIN FROM TGFIMC WHERE GRUPOVLRMIN = :GRUPOVLRMIN AND ATIVO = 'S'");
				sqlSomaVlrMin.setNamedParameter("GRUPOVLRMIN", GrupoVlrMin);			
				double vlrGrupoMinimo = 0;
				ResultSet rs = sqlSomaVlrMin.executeQuery();
		
				// With no active taxes in the group the SUM is null, which getDouble reads as 0,
				// so any group total passes.
				if (rs.next()) {
					vlrGrupoMinimo = rs.getDouble("TOTVLRMIN"); 
				}
		
				rs.close();
				
				double vlrTotalImposto = 0;
				
				for(Iterator ite2 = colImpostoGrupoVlrMin.iterator(); ite2.hasNext(); ) {

					ImpostoFinanceiroVO impostoFinanceiroVO = (ImpostoFinanceiroVO)ite2.next();
					 
					vlrTotalImposto = vlrTotalImposto + impostoFinanceiroVO.getVALOR().doubleValue();
						
				}
					
				if (vlrTotalImposto >= vlrGrupoMinimo) {
					result.addAll(colImpostoGrupoVlrMin);
				}
			} finally {
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}

		return result;

	}
	
	/**
	 * Este método remove os impostos pelo valor mínimo cálculo mensal do título atual
	 * @throws Exception
	 */
	public void removerImpostoValorMinimo() throws Exception {
		
		// Deletes the title's automatic rows (DIGITADO N) for taxes whose CALCBASEMENSAL is not S;
		// hand-entered rows and rows of monthly taxes stay. A null title raises CORE_E00842.
		if (tituloVO != null ) {
			String where = "this.NUFIN = ? and this.DIGITADO = 'N' AND EXISTS(SELECT 1 FROM TGFIMC I WHERE I.CODIMP = this.CODIMP AND I.CALCBASEMENSAL <> 'S')";
			FinderWrapper impFinder = new FinderWrapper("ImpostoFinanceiro", null, where, tituloVO.getNUFIN());
			EntityFacadeFactory.getDWFFacade().removeByCriteria(impFinder);
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00842", new Exception("Não foi encontrado financeiro para realizar exclusão de outros impostos."));
		}

	}
	
	private BigDecimal getValorBrutoNota(DynamicVO cabVO) throws Exception {
		// Gross value is VLRNOTA plus VLRIRF, plus VLRISS when ISSRETIDO, plus VLRINSS when
		// IRFRETIDO, plus note-level other taxes with TIPIMP -1. Example: 1000 + 15 IRF + 50
		// retained ISS gives 1065 before the TGFIMN sum is added.
		BigDecimal valorBrutoNota = cabVO.asBigDecimalOrZero("VLRNOTA").add(cabVO.asBigDecimalOrZero("VLRIRF"));

		if (cabVO.asBoolean("ISSRETIDO")) {
			valorBrutoNota = valorBrutoNota.add(cabVO.asBigDecimalOrZero("VLRISS"));
		}
		if (cabVO.asBoolean("IRFRETIDO")) {
			valorBrutoNota = valorBrutoNota.add(cabVO.asBigDecimalOrZero("VLRINSS"));
		}

		JdbcWrapper jdbcWrapper = null;
		ResultSet rsOutrosImpostosNota = null;
		try {
			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			NativeSql queOutrosImpostosNota = new NativeSql(jdbcWrapper);
			queOutrosImpostosNota.appendSql("SELECT SUM(VALOR) AS VALOR ");
			queOutrosImpostosNota.appendSql("FROM  TGFIMN ");
			queOutrosImpostosNota.appendSql("WHERE NUNOTA = :NUNOTA ");
			queOutrosImpostosNota.appendSql("AND TIPIMP = -1");
			queOutrosImpostosNota.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			rsOutrosImpostosNota = queOutrosImpostosNota.executeQuery();

			if (rsOutrosImpostosNota.next()) {
				valorBrutoNota = valorBrutoNota.add(BigDecimalUtil.getValueOrZero(rsOutrosImpostosNota.getBigDecimal("VALOR")));
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}

		return valorBrutoNota;
	}

	/**
	 * Recalcula a base e o valor dos impostos do tipo 8 do título, deduzindo os valores
	 * informados em TGFRNF e TGFDFD.
	 * 
	 * @throws Exception
	 */
	public void recalculaDeducao() throws Exception {
		JdbcWrapper jdbc = null;
		try {
			// The deduction is the sum of the TGFRNF and TGFDFD amounts for this title, rounded to
			// 2 places.
			final BigDecimal vlrDeducao = BigDecimalUtil.getRounded(getValorDepenFinancDeducao().add(getValorCompFinancReinf()), 2);
			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			final NativeSql queUpdateVlrDeducao = new NativeSql(jdbc);
			queUpdateVlrDeducao.appendSql("UPDATE TGFIMF");
			// SQL evaluates SET expressions with the row's old BASE, so VALOR is computed on the
			// reduced base. Example: BASE 5000, deduction 1000 and ALIQUOTA 15 give BASE 4000 and
			// VALOR 600. Each call subtracts again, so calling twice deducts twice.
			queUpdateVlrDeducao.appendSql(" SET BASE = BASE - :VLRDEDUCAO, VALOR = ROUND((BASE - :VLRDEDUCAO) * ALIQUOTA / 100, 2)");
			queUpdateVlrDeducao.appendSql(" WHERE CODIMP IN (");
			queUpdateVlrDeducao.appendSql(" SELECT IMF.CODIMP");
			queUpdateVlrDeducao.appendSql(" FROM TGFIMF IMF");
			queUpdateVlrDeducao.appendSql(" INNER JOIN TGFIMC IMC ON IMF.CODIMP = IMC.CODIMP");
			queUpdateVlrDeducao.appendSql(" WHERE IMF.NUFIN = :NUFIN");
			// Only rows of this title whose tax has TIPOIMPOSTO 8 are changed.
			queUpdateVlrDeducao.appendSql(" AND IMC.TIPOIMPOSTO = 8) AND NUFIN = :NUFIN");
			queUpdateVlrDeducao.setNamedParameter("VLRDEDUCAO", vlrDeducao);
			queUpdateVlrDeducao.setNamedParameter("NUFIN", tituloVO.getNUFIN());
			
			queUpdateVlrDeducao.executeUpdate();
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	private BigDecimal getValorDepenFinancDeducao() throws Exception {
		BigDecimal valorDeducao = BigDecimal.ZERO;
		JdbcWrapper jdbcWrapper = null;

		ResultSet rsDeducoes = null;
		try {
			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			NativeSql queDeducoes = new NativeSql(jdbcWrapper);
			queDeducoes.appendSql("SELECT VLRDEDBASEIRPF AS VLRDEDBASEIRPF, VLRISENCAOIDADE AS VLRISENCAOIDADE ");
			queDeducoes.appendSql("FROM TGFRNF ");
			queDeducoes.appendSql("WHERE NUFIN = :NUFIN ");
			queDeducoes.setNamedParameter("NUFIN", this.tituloVO.getNUFIN());
			rsDeducoes = queDeducoes.executeQuery(); 
			// Every TGFRNF row adds its VLRDEDBASEIRPF and VLRISENCAOIDADE, with nulls read as
			// zero.
			while (rsDeducoes.next()) {
				valorDeducao = valorDeducao.add(BigDecimalUtil.getValueOrZero(rsDeducoes.getBigDecimal("VLRDEDBASEIRPF")).
				add(
				BigDecimalUtil.getValueOrZero(rsDeducoes.getBigDecimal("VLRISENCAOIDADE"))
				));
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return valorDeducao;
	}
	
	private BigDecimal getValorCompFinancReinf() throws Exception {
		BigDecimal valorDeducao = BigDecimal.ZERO;
		JdbcWrapper jdbcWrapper = null;

		ResultSet rsDeducoes = null;
		
		try {
			final EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = entityFacade.getJdbcWrapper();
			NativeSql queDeducoes = new NativeSql(jdbcWrapper);
			queDeducoes.appendSql("SELECT VLRDEDUCAO AS VLRDEDUCAO ");
			queDeducoes.appendSql("FROM TGFDFD ");
			queDeducoes.appendSql("WHERE NUFIN = :NUFIN ");
			queDeducoes.setNamedParameter("NUFIN", this.tituloVO.getNUFIN());
			rsDeducoes = queDeducoes.executeQuery(); 
			// Every TGFDFD row of the title adds its VLRDEDUCAO, with nulls read as zero.
			while (rsDeducoes.next()) {
				valorDeducao = valorDeducao.add(BigDecimalUtil.getValueOrZero(rsDeducoes.getBigDecimal("VLRDEDUCAO")));
			}
		} finally {
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		return valorDeducao;
	}

	/**
	 * Result and state of the gross-up loop; the outer class writes its private fields directly
	 * between passes.
	 */
	public class ImpostoCalculadoPorDentro {

		private BigDecimal valorDesdobramento = BigDecimal.ZERO;
		private BigDecimal valorImposto = BigDecimal.ZERO;
		/**
		 * The rate to use in the next pass; null until the first pass sums the configured rates.
		 */
		private BigDecimal percTotalImpostos;
		/**
		 * The title value before any gross-up, set once on the first pass.
		 */
		private BigDecimal valorDesdobramentoInicial;
		private boolean refazerCalculo = false;


		public BigDecimal getValorDesdobramento() {
			return valorDesdobramento;
		}

		public BigDecimal getValorImposto() {
			return valorImposto;
		}

		/**
		 * valorImposto carries TIPIMP signs, so with retained taxes this gives the grossed-up
		 * value minus the taxes: 1111.12 + (-111.12) = 1000.00.
		 */
		public BigDecimal getValorLiquido() {

			return valorDesdobramento.add(valorImposto);
		}

		public String toString() {


			StringBuilder stb = new StringBuilder();
			stb.append("Novo valor desdobramento: ");
			stb.append(this.valorDesdobramento);
			stb.append("\n");
			stb.append("Valor total impostos: ");
			stb.append(this.valorImposto);
			stb.append("\n");
			stb.append("Percentual dos impostos: ");
			stb.append(this.percTotalImpostos);
			stb.append("\n");
			stb.append("Valor desdobramento inicial: ");
			stb.append(this.valorDesdobramentoInicial);
			stb.append("\n");

			return stb.toString();
		}

	}

	/**
	 * Configured rate data of one candidate tax for the gross-up; only reducaoBase and aliquota
	 * enter the arithmetic here.
	 */
	public class AliquotaCalculoPorDentro {

		private String nome;
		private BigDecimal reducaoBase;
		private BigDecimal aliquota;
		private BigDecimal fator; 
		private BigDecimal valorMinimo;
		private String grupo;

		public BigDecimal getAliquotaComReducao () {

			BigDecimal aliquotaComReducao = BigDecimal.ZERO;
			// The reduction applies only when both values are positive: ALIQUOTA 9 with REDBASE 50
			// gives 9 - 4.5 = 4.5. Otherwise aliquota is returned unchanged.
			if (BigDecimalUtil.getValueOrZero(reducaoBase).doubleValue() > 0 && 
						BigDecimalUtil.getValueOrZero(aliquota).doubleValue() > 0) {

				aliquotaComReducao = aliquota.subtract(aliquota.multiply(reducaoBase, mathCtx).divide(BigDecimalUtil.CEM_VALUE, mathCtx));
			} else {

				aliquotaComReducao = aliquota;
			}

			return aliquotaComReducao;
		}

	}
}
