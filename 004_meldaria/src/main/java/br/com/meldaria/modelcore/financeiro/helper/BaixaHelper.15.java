package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.cheque.RastreabilidadeChequeUtil;
import br.com.meldaria.modelcore.comercial.impostos.OutrosImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoFinanceiroVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

// Helper for settling financial titles.
public class BaixaHelper implements Serializable {

	/**
	 * 64 digits with HALF_UP for intermediate ratios. Stored values are rounded to 2 places
	 * afterwards.
	 */
	private static MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	private FinanceiroVO tituloEmBaixaVO;
	private double totalOutrosImpostos;
	private double valorPendencia;

	private Collection<BaixaHelperListener> listeners;
	
	private boolean recalculaOutrosImpostosPorDentro = false;
	
	public OutrosImpostosHelpper.ImpostoCalculadoPorDentro simularValorOutrosImpostosCalcPorDentro(BigDecimal valor) throws Exception {
		return simularValorOutrosImpostosCalcPorDentro(valor, null);
	}
	
	private static class OutrosImpostos {
		BigDecimal aliquota;
		BigDecimal base;
		BigDecimal codImp;
		String digitado;
		BigDecimal tipImp;
		BigDecimal valor;
		BigDecimal valorCalculado;
		BigDecimal baseCalculada;
		
		/**
		 * Only copies the stored fields. valorCalculado and baseCalculada stay null.
		 */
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
	
	private static class DespesaPendenteParam {
		private BigDecimal nuAcerto;
		private BigDecimal vlrDesdob;
		private String nossoNum;
		boolean ehVariosTipTitulos;
	}
	
	private static class CreditoBaixadoParam {
		private BigDecimal nuAcerto;
		private BigDecimal nuBco;
		private FinanceiroVO finVOVariosTitulos;
		private BigDecimal vlrDesdob;
		private boolean ehVariosTipTitulos;
		private BigDecimal vlrCheque;
		private Timestamp dhBaixa;
		private String nossoNum;
	}
	
	private static class AjusteJuroMultaEmbut {
		private BigDecimal vlrDesdobTotal = BigDecimal.ZERO; 
		private BigDecimal vlrJuroEmbutTotal = BigDecimal.ZERO; 
		private BigDecimal vlrMultaEmbutTotal = BigDecimal.ZERO; 
		private DynamicVO financeiroOrigemVO;
		private Collection<DynamicVO> financeirosComJuroMultaEmbutAjustados = new ArrayList<DynamicVO>();
		
		/**
		 * Cloned so that later edits to the passed record do not move the reference totals.
		 */
		AjusteJuroMultaEmbut(DynamicVO financeiroVO) {
			financeiroOrigemVO = financeiroVO.buildClone();
			setValoresTotais();
		}
		
		/**
		 * Adjustment is needed only when some juro or multa is embedded. Null values count as
		 * zero.
		 */
		private boolean isAjustar() {
			return BigDecimalUtil.getValueOrZero(vlrJuroEmbutTotal).doubleValue() != 0 || BigDecimalUtil.getValueOrZero(vlrMultaEmbutTotal).doubleValue() != 0;
		}
		
		private void addFinanceirosAjustados(DynamicVO financeiroVO) {
			financeirosComJuroMultaEmbutAjustados.add(financeiroVO);
		}
		
		private void setValoresTotais() {
			vlrDesdobTotal = financeiroOrigemVO.asBigDecimalOrZero("VLRDESDOB");
			vlrJuroEmbutTotal = financeiroOrigemVO.asBigDecimalOrZero("VLRJUROEMBUT");
			vlrMultaEmbutTotal = financeiroOrigemVO.asBigDecimalOrZero("VLRMULTAEMBUT");
		}
		
		/**
		 * Takes the pendency out of the totals so that later proportional shares are computed over
		 * what remains.
		 */
		private void desconsiderarPendenciaValoresTotais(DynamicVO pendenciaVO) {
			vlrDesdobTotal = vlrDesdobTotal.subtract(pendenciaVO.asBigDecimalOrZero("VLRDESDOB"));
			vlrJuroEmbutTotal = vlrJuroEmbutTotal.subtract(pendenciaVO.asBigDecimalOrZero("VLRJUROEMBUT"));
			vlrMultaEmbutTotal = vlrMultaEmbutTotal.subtract(pendenciaVO.asBigDecimalOrZero("VLRMULTAEMBUT"));
		}
		
		/**
		 * Gives the record juro and multa in proportion to its VLRDESDOB against the remaining
		 * total. Example: totals 300/30 give a rate of 0.1, so a part of 100 gets 10.00. Nothing
		 * changes when the total VLRDESDOB is zero, which avoids dividing by zero.
		 */
		private void ajustarProporcional(DynamicVO financeiroVO) {
			if(BigDecimalUtil.getValueOrZero(vlrDesdobTotal).doubleValue() != 0) {
				BigDecimal percJuro = vlrJuroEmbutTotal.divide(vlrDesdobTotal, mathCtx);
		 		BigDecimal percMulta = vlrMultaEmbutTotal.divide(vlrDesdobTotal, mathCtx);	
		 		financeiroVO.setProperty("VLRJUROEMBUT", BigDecimalUtil.getRounded(financeiroVO.asBigDecimalOrZero("VLRDESDOB").multiply(percJuro, mathCtx), 2));
		 		financeiroVO.setProperty("VLRMULTAEMBUT", BigDecimalUtil.getRounded(financeiroVO.asBigDecimalOrZero("VLRDESDOB").multiply(percMulta, mathCtx), 2));
			}
		}
	
		/**
		 * Runs only when the base record's VLRDESDOB is below juro+multa. The pendency takes the
		 * excess, split in the juro:multa ratio, and the base keeps the origin amounts minus that
		 * share. Example: juro 6, multa 4, base 7 gives dif 3. The pendency gets 1.80/1.20 and the
		 * base keeps 4.20/2.80.
		 */
		private void ajustarPriorizandoJuroMulta(DynamicVO financeiroBaseVO, DynamicVO pendenciaVO) {
			BigDecimal totalJuroMultaEmbut = vlrJuroEmbutTotal.add(vlrMultaEmbutTotal);
			if(BigDecimalUtil.getValueOrZero(totalJuroMultaEmbut).doubleValue() != 0
					&& financeiroBaseVO.asBigDecimalOrZero("VLRDESDOB").doubleValue() < totalJuroMultaEmbut.doubleValue()) {
				BigDecimal percJuro = vlrJuroEmbutTotal.divide(totalJuroMultaEmbut, mathCtx);
				BigDecimal percMulta = vlrMultaEmbutTotal.divide(totalJuroMultaEmbut, mathCtx);
				
				BigDecimal difJuroMulta = totalJuroMultaEmbut.subtract(financeiroBaseVO.asBigDecimalOrZero("VLRDESDOB"));
				
				pendenciaVO.setProperty("VLRJUROEMBUT", BigDecimalUtil.getRounded(difJuroMulta.multiply(percJuro, mathCtx), 2));
				pendenciaVO.setProperty("VLRMULTAEMBUT", BigDecimalUtil.getRounded(difJuroMulta.multiply(percMulta, mathCtx), 2));
				
				// Subtracts from the origin values, not from the running totals, so the base and
				// the pendency always add up to the origin.
				financeiroBaseVO.setProperty("VLRJUROEMBUT", BigDecimalUtil.getRounded(financeiroOrigemVO.asBigDecimalOrZero("VLRJUROEMBUT").subtract(pendenciaVO.asBigDecimalOrZero("VLRJUROEMBUT")), 2));
				financeiroBaseVO.setProperty("VLRMULTAEMBUT", BigDecimalUtil.getRounded(financeiroOrigemVO.asBigDecimalOrZero("VLRMULTAEMBUT").subtract(pendenciaVO.asBigDecimalOrZero("VLRMULTAEMBUT")), 2));
			}
		}
		
		/**
		 * Reloads the totals from the origin clone, because earlier calls may have reduced them.
		 * It then pushes onto the given record whatever juro and multa the adjusted records have
		 * not absorbed. Example: juro 10.00 split into 3.33 three times leaves 0.01, which is
		 * added here. Returns true only when something was added.
		 */
		private boolean ajustarDiferencaArredondamento(DynamicVO finaceiroParaAjusteVO) {
			setValoresTotais();

			BigDecimal vlrJuroEmbutAjustado = BigDecimal.ZERO;
			BigDecimal vlrMultaEmbutAjustado = BigDecimal.ZERO; 
			
			// Only records passed to addFinanceirosAjustados count toward this sum, so each split
			// part must be registered before this call.
			for(DynamicVO vo : financeirosComJuroMultaEmbutAjustados) {
				vlrJuroEmbutAjustado = vlrJuroEmbutAjustado.add(vo.asBigDecimalOrZero("VLRJUROEMBUT"));
				vlrMultaEmbutAjustado = vlrMultaEmbutAjustado.add(vo.asBigDecimalOrZero("VLRMULTAEMBUT"));
			}
			
			BigDecimal difJuro = vlrJuroEmbutTotal.subtract(vlrJuroEmbutAjustado);
			BigDecimal difMulta = vlrMultaEmbutTotal.subtract(vlrMultaEmbutAjustado);
			
			if (difJuro.doubleValue() != 0) {
				finaceiroParaAjusteVO.setProperty("VLRJUROEMBUT", BigDecimalUtil.getRounded(finaceiroParaAjusteVO.asBigDecimalOrZero("VLRJUROEMBUT").add(difJuro), 2));
			}
			
			if (difMulta.doubleValue() != 0) {
				finaceiroParaAjusteVO.setProperty("VLRMULTAEMBUT", BigDecimalUtil.getRounded(finaceiroParaAjusteVO.asBigDecimalOrZero("VLRMULTAEMBUT").add(difMulta), 2));
			}
			
			return difJuro.doubleValue() != 0 || difMulta.doubleValue() != 0;
		}
		
	}
	
	
	/**
	 * The list is created on first use. Adding the same listener twice makes it run twice.
	 */
	public void addListener(BaixaHelperListener listerner) throws Exception {
		if (listeners == null) {
			listeners = new ArrayList<BaixaHelperListener>();
		}
		listeners.add(listerner);
	}
	
	/**
	 * Does nothing when no listener was added. Listeners run in the order they were added, each
	 * with a new event. An exception from one stops the rest and propagates. Type codes with no
	 * branch here are ignored.
	 */
	private void executeListener(int tipo, DynamicVO finVO) throws Exception {
		if (listeners != null && !listeners.isEmpty()) {
			for (BaixaHelperListener listerner : listeners) {
				if (tipo == BaixaHelperListener.BEFORE_BAIXA) {
					listerner.beforeBaixa(new BaixaHelperEvent(finVO));
				} else if (tipo == BaixaHelperListener.AFTER_BAIXA) {
					listerner.afterBaixa(new BaixaHelperEvent(finVO));
				} else if (tipo == BaixaHelperListener.BEFORE_PENDENCIA) {
					listerner.beforePendencia(new BaixaHelperEvent(finVO));
				} else if (tipo == BaixaHelperListener.AFTER_PENDENCIA) {
					listerner.afterPendencia(new BaixaHelperEvent(finVO));
				} else if (tipo == BaixaHelperListener.BEFORE_CREDITO_BAIXADO) {
					listerner.beforeCreditoBaixado(new BaixaHelperEvent(finVO));
				} else if (tipo == BaixaHelperListener.AFTER_CREDITO_BAIXADO) {
					listerner.afterCreditoBaixado(new BaixaHelperEvent(finVO));
				} else if (tipo == BaixaHelperListener.BEFORE_PENDENCIA) {
					listerner.beforePendencia(new BaixaHelperEvent(finVO));
				} else if (tipo == BaixaHelperListener.AFTER_PENDENCIA) {
					listerner.afterPendencia(new BaixaHelperEvent(finVO));
				}
			}
		}
	}
	
	public static class BaixaHelperEvent {
		
		private DynamicVO finVO;

		public BaixaHelperEvent(DynamicVO finVO) {
			this.finVO = finVO;
		}

		public DynamicVO getFinVO() {
			return finVO;
		}
		
	}
	
	public interface BaixaHelperListener {
		
		public static final int BEFORE_BAIXA = 0;
		public static final int AFTER_BAIXA = 1;
		
		public static final int BEFORE_DESPESA_PENDENTE = 2;
		public static final int AFTER_DESPESA_PENDENTE = 3;
		
		public static final int BEFORE_CREDITO_BAIXADO = 4;
		public static final int AFTER_CREDITO_BAIXADO = 5;
		
		public static final int AFTER_PENDENCIA = 6;
		public static final int BEFORE_PENDENCIA = 7;
		
		public void beforeBaixa(BaixaHelperEvent event) throws Exception;
		
		public void afterBaixa(BaixaHelperEvent event) throws Exception;
		
		public void beforeDespesaPendente(BaixaHelperEvent event) throws Exception;
		
		public void afterDespesaPendente(BaixaHelperEvent event) throws Exception;
		
		public void beforeCreditoBaixado(BaixaHelperEvent event) throws Exception;
		
		public void afterCreditoBaixado(BaixaHelperEvent event) throws Exception;
		
		public void beforePendencia(BaixaHelperEvent event) throws Exception;

		public void afterPendencia(BaixaHelperEvent event) throws Exception;
	}
	
	public static class BaixaHelperListenerAdapter implements BaixaHelperListener {
		
		@Override
		public void beforeBaixa(BaixaHelperEvent event) throws Exception {
			// Marks the telemarketing contact as resolved when its titles are settled
			boolean resolveTitTelemkt = (Boolean) MGECoreParameter.getParameter("fin.seta.resolvido.telemarketing.tit.baixado");
			if(resolveTitTelemkt) {	
				JdbcWrapper jdbc = null;
				NativeSql queVerificaTelemkt = null;
				NativeSql queVerificaNufinBaixado = null;
				NativeSql queAtualizaTGFTEL = null;
				ResultSet rsTitTelemkt = null;
				ResultSet rsMaisContatos = null;
				BigDecimal nurel = null;
				
				boolean nufinBaixado = false;
				boolean docUnico = false;

				try {				
					jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
					jdbc.openSession();
					DynamicVO finVO = event.finVO;
					
					queVerificaNufinBaixado = new NativeSql(jdbc);
					queVerificaNufinBaixado.loadSql(BaixaHelper.class, "queVerificaNufinBaixado.sql");
					
					queAtualizaTGFTEL = new NativeSql(jdbc);
					queAtualizaTGFTEL.loadSql(BaixaHelper.class, "queAtualizaTGFTEL.sql");
					
					queVerificaTelemkt = new NativeSql(jdbc);
					queVerificaTelemkt.loadSql(BaixaHelper.class, "queVerificaTituloTelemkt.sql");
					queVerificaTelemkt.setNamedParameter("NUFIN", finVO.asBigDecimal("NUFIN"));
					queVerificaTelemkt.setNamedParameter("NUREL", BigDecimal.ZERO);
					
					// The same query is used twice: first by this title's NUFIN, then by the NUREL
					// found, to list every title of that contact.
					rsTitTelemkt = queVerificaTelemkt.executeQuery();
				
					if (rsTitTelemkt.next()) {
						nurel = rsTitTelemkt.getBigDecimal("NUREL");
						queVerificaTelemkt.cleanParameters();
						queVerificaTelemkt.setNamedParameter("NUREL", rsTitTelemkt.getBigDecimal("NUREL"));
						queVerificaTelemkt.setNamedParameter("NUFIN", BigDecimal.ZERO);
						queVerificaTelemkt.setScrollableResult(true);

						rsMaisContatos = queVerificaTelemkt.executeQuery();

						int i = 0;
						// Counting rows by jumping to the last one needs the scrollable result set
						// enabled above. beforeFirst rewinds it for the loop.
						if (rsMaisContatos.last()) { i = rsMaisContatos.getRow(); rsMaisContatos.beforeFirst(); }
						
						if (i>1) {
							while (rsMaisContatos.next()) {
								// Skips the title being settled. The loop stops at the first other
								// title that the check does not find, which leaves nufinBaixado
								// false.
								if (rsMaisContatos.getBigDecimal("NUFIN").compareTo(rsTitTelemkt.getBigDecimal("NUFIN")) != 0) 
								{
									queVerificaNufinBaixado.cleanParameters();
									queVerificaNufinBaixado.setNamedParameter("NUFIN", rsMaisContatos.getBigDecimal("NUFIN"));
									nufinBaixado = queVerificaNufinBaixado.executeQuery().next();
									if (!nufinBaixado) {
										break;
									}
								}
							} 
						} else {
							// A contact with a single title is updated without checking other
							// titles.
							docUnico = true;
						}
						
					}
					
					// nurel is only set when the first query returned a row. Without one, both
					// flags stay false and no update runs.
					if(nufinBaixado || docUnico) {
						queAtualizaTGFTEL.setNamedParameter("NUREL", nurel);
						queAtualizaTGFTEL.executeUpdate();
					}

				} finally {
					NativeSql.releaseResources(queVerificaTelemkt);
					NativeSql.releaseResources(queAtualizaTGFTEL);
					NativeSql.releaseResources(queVerificaNufinBaixado);
					JdbcUtils.closeResultSet(rsTitTelemkt);
					JdbcUtils.closeResultSet(rsMaisContatos);
					JdbcWrapper.closeSession(jdbc);
				}
				
			}
		}
		
		@Override
		public void afterBaixa(BaixaHelperEvent event) throws Exception {
			if (RastreabilidadeChequeUtil.usaRastreabilidadeCheque()) {
				DynamicVO finVO = event.getFinVO();
				
				// NUCHQ is read before registrarBaixa so the record is saved only if that call
				// changed it.
				BigDecimal nuChq = finVO.asBigDecimalOrZero("NUCHQ");
				RastreabilidadeChequeUtil.registrarBaixa(finVO);
				
				if (nuChq.compareTo(finVO.asBigDecimalOrZero("NUCHQ")) != 0) {
					PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("Financeiro", new Object[]{finVO.asBigDecimal("NUFIN")});
					try {
						// Validation is skipped just for this save. The flag is set to FALSE
						// afterwards, even if the save throws.
						JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", Boolean.TRUE);
						entity.setValueObject((EntityVO) finVO);
					} finally {
						JapeSessionContext.putProperty("mov.financeiro.ignoraValidacao", Boolean.FALSE);
					}
				}
			}
			
		}
		
		@Override
		public void afterDespesaPendente(BaixaHelperEvent event) throws Exception {
		}

		@Override
		public void beforeDespesaPendente(BaixaHelperEvent event) throws Exception {
		}

		@Override
		public void beforeCreditoBaixado(BaixaHelperEvent event) throws Exception {
		}

		@Override
		public void afterCreditoBaixado(BaixaHelperEvent event) throws Exception {
		}
		
		@Override
		public void beforePendencia(BaixaHelperEvent event) throws Exception {
		}
		
		@Override
		public void afterPendencia(BaixaHelperEvent event) throws Exception {
		}
		
	}
	
	/**
	 * Works on a clone, so tituloEmBaixaVO keeps its own VLRDESDOB. vlrTotal may be null, as the
	 * single-argument overload passes.
	 */
	public OutrosImpostosHelpper.ImpostoCalculadoPorDentro simularValorOutrosImpostosCalcPorDentro(BigDecimal valor, BigDecimal vlrTotal) throws Exception {
		FinanceiroVO tituloEmBaixaCloneVO = (FinanceiroVO) tituloEmBaixaVO.buildClone().wrapInterface(FinanceiroVO.class);
		tituloEmBaixaCloneVO.setProperty("VLRDESDOB", valor);
		
		OutrosImpostosHelpper impHelpper = new OutrosImpostosHelpper(tituloEmBaixaCloneVO, vlrTotal);
		OutrosImpostosHelpper.ImpostoCalculadoPorDentro impostoCalculadoPorDentro = impHelpper.impostoFinanceiroCalculadoPorDentro();
		
		return impostoCalculadoPorDentro;

	} 
	
	/**
	 * Does nothing unless recalculaOutrosImpostosPorDentro is set. Requires tituloEmBaixaVO to be
	 * set, and restarts totalOutrosImpostos from zero.
	 */
	public void recalcularOutrosImpostos(Collection<FinanceiroVO> variosTiposTitulos) throws Exception {
		if(recalculaOutrosImpostosPorDentro) {
			totalOutrosImpostos = 0;
			BigDecimal vlrDesdobOriginal = tituloEmBaixaVO.getVLRDESDOB();
			BigDecimal vlrDemaisTitulo = BigDecimal.ZERO;
			for(Iterator it=variosTiposTitulos.iterator(); it.hasNext();) {
				FinanceiroVO tituloEmBaixaCloneVO = (FinanceiroVO) this.tituloEmBaixaVO.buildClone();
				final FinanceiroVO financeiroVO = (FinanceiroVO)it.next();
				// When no pendency remains, the last title gets the original VLRDESDOB minus the
				// desdobramento already given to the earlier titles. This makes the parts add up
				// to the original value exactly.
				if(this.valorPendencia == 0 && !it.hasNext()) {
					BigDecimal vlrUltimoTitulo = vlrDesdobOriginal.subtract(vlrDemaisTitulo);
					tituloEmBaixaCloneVO.setVLRDESDOB(vlrUltimoTitulo);
					OutrosImpostosHelpper outImpHelpper = new OutrosImpostosHelpper(
							tituloEmBaixaCloneVO
							);
					Collection impostos = outImpHelpper.calcularOutrosImpostos();
					BigDecimal vlrTotalImpostos = BigDecimal.ZERO;
					
					for (Iterator ite = impostos.iterator(); ite.hasNext();) {
						ImpostoFinanceiroVO impostoFinanceiroVO = (ImpostoFinanceiroVO) ite.next();
						// Each tax value is multiplied by its TIPIMP before summing.
						vlrTotalImpostos = vlrTotalImpostos.add(
								impostoFinanceiroVO.getVALOR().multiply(
										impostoFinanceiroVO.getTIPIMP(), mathCtx
										)
								);
					}
					
					this.totalOutrosImpostos += vlrTotalImpostos.doubleValue();
				}else {
					// The other titles are simulated on their VLRBAIXA, and the resulting
					// desdobramento is accumulated for the last title's remainder.
					OutrosImpostosHelpper.ImpostoCalculadoPorDentro impCalcPorDentro = this.simularValorOutrosImpostosCalcPorDentro(financeiroVO.getVLRBAIXA());
					
					BigDecimal valor = impCalcPorDentro.getValorImposto();
					
					vlrDemaisTitulo = vlrDemaisTitulo.add(impCalcPorDentro.getValorDesdobramento());
					
					this.totalOutrosImpostos += valor.doubleValue();
				}
			}
		}
	}	
	
	/**
	 * Checks containsProperty first because not every record carries SUBTIPOVENDA. compareTo makes
	 * 10 and 10.00 equal.
	 */
	private boolean isPix(DynamicVO vo) {
		return vo.containsProperty("SUBTIPOVENDA") && vo.asBigDecimal("SUBTIPOVENDA") != null && vo.asBigDecimal("SUBTIPOVENDA").compareTo(new BigDecimal(10)) == 0;
	}
	
}
