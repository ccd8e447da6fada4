/*
 * Totals, per managerial classification, each financial title passed to adicionaTitulo, splitting
 * it over the title's RateioRecDesp lines when it has any. montaListaRateio then turns those
 * totals into new RateioRecDesp value objects, each with its percentage of a base value supplied
 * by the caller. The classificacoes map is the only state the two methods share, so every title
 * must be added before the list is built.
 */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.RateioRecDespVO;
import br.com.meldaria.modelcore.financeiro.helper.RecDespHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Classe utilizada para consolidar os rateios dos titulos.
 */
public class ClassificacaoRateio implements Serializable{
	
	
	/**
	 * Keys are ClassificacaoGerencial objects built from each line or title; two lines add to one
	 * total only when the map treats their keys as equal.
	 */
	private Map classificacoes = new HashMap();
	
	/**
	 * 64 digits with HALF_UP keep a division, such as a total over a base of 3, from throwing on a
	 * quotient that never ends.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	
	/**
	 * Retorna um mapa onde as chaves sao objetos da classe ClassificacaoGerencial e os valores
	 * sao valores BigDecimal de cada classificacao gerencial
	 * @return
	 */
	public Map getClassificacoes() {
		// Returns the live map, not a copy, so a caller's changes alter what montaListaRateio
		// later reads.
		return classificacoes;
	}
	
	public void adicionaTitulo(DynamicVO tituloVO) throws Exception{
		Collection rateioRecDesp = tituloVO.asCollection("RateioRecDesp");
		if(!rateioRecDesp.isEmpty()){
			Iterator ite = rateioRecDesp.iterator();
			while(ite.hasNext()){
				RateioRecDespVO rateioVO = (RateioRecDespVO)((DynamicVO)ite.next()).wrapInterface(RateioRecDespVO.class);
				ClassificacaoGerencial classGer = ClassificacaoGerencial.buildFromVO(rateioVO);
				BigDecimal totalPorClassGer = (BigDecimal)classificacoes.get(classGer);
				// Each share is VLRDESDOB times RecDespHelper's factor times PERCRATEIO/100,
				// rounded to 6 places. For example, 200 with factor 1 and PERCRATEIO 30 gives
				// 60.000000. A missing VLRDESDOB counts as zero.
				BigDecimal valorPorClassGer = BigDecimalUtil.getRounded(tituloVO.asBigDecimalOrZero("VLRDESDOB").multiply(BigDecimal.valueOf(RecDespHelper.getRecDespTitulo(tituloVO))).multiply(rateioVO.getPERCRATEIO().divide(BigDecimal.valueOf(100), mathCtx)), 6);
				if(totalPorClassGer == null){
					totalPorClassGer = valorPorClassGer;
				} else {
					totalPorClassGer = totalPorClassGer.add(valorPorClassGer);
				}
				
				classificacoes.put(classGer, totalPorClassGer);
			}
		} else {
			// With no apportionment lines, the whole scaled value goes to the classification built
			// from the title itself.
			ClassificacaoGerencial classGer = ClassificacaoGerencial.buildFromVO(tituloVO);
			BigDecimal totalPorClassGer = (BigDecimal)classificacoes.get(classGer);
			BigDecimal valorPorClassGer = BigDecimalUtil.getRounded(tituloVO.asBigDecimalOrZero("VLRDESDOB").multiply(BigDecimal.valueOf(RecDespHelper.getRecDespTitulo(tituloVO))), 6);
			if(totalPorClassGer == null){
				totalPorClassGer = valorPorClassGer;
			} else {
				totalPorClassGer = totalPorClassGer.add(valorPorClassGer);
			}
			
			classificacoes.put(classGer, totalPorClassGer);
		}
	}
	
	public Collection montaListaRateio(double valorBase, String origem) throws Exception {
		Collection result = new ArrayList();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		Iterator ite = classificacoes.entrySet().iterator();
		while(ite.hasNext()){
			Map.Entry entry = (Map.Entry)ite.next();
			BigDecimal valorPorClassif = (BigDecimal)entry.getValue();
			ClassificacaoGerencial classifGer = (ClassificacaoGerencial)entry.getKey();
			
			RateioRecDespVO vo = (RateioRecDespVO) dwfEntityFacade.getDefaultValueObjectInstance("RateioRecDesp", RateioRecDespVO.class);
			
			vo.setCODCENCUS(classifGer.getCentroResultado());
			vo.setCODNAT(classifGer.getNatureza());
			vo.setCODPROJ(classifGer.getProjeto());
			vo.setORIGEM(origem);
			vo.setCODPARC(classifGer.getCodParc());
			vo.setCODSITE(classifGer.getCodSite());
			
			// With a zero base, PERCRATEIO is not set and keeps whatever the default instance
			// holds.
			if (valorBase != 0.0){
				// The percentage is |total / base × 100|, rounded to 6 places. For example, a
				// total of -60 over a base of 200 gives 30.000000.
				vo.setPERCRATEIO(BigDecimalUtil.getRounded(valorPorClassif.divide(BigDecimal.valueOf(valorBase), mathCtx).multiply(BigDecimal.valueOf(100)).abs(), 6));
			}
			
			// Items come out in HashMap iteration order, which is unspecified.
			result.add(vo);
		}
		
		return result;
	}
}
