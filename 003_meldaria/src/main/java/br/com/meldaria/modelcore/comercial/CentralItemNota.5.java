package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ProcedureCaller;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Collection;
import java.util.Iterator;

public class CentralItemNota {
	
	private DynamicVO cabVO;
	
	private DynamicVO topVO;
	
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	
	private boolean paramUsaSimulacaoFormasPagamento; 
	private boolean paramExcluiUtilizaControle;
	private boolean validarQtdEntrege;
	private boolean usaTabelaPorFornecedorCR; 
	private boolean usaTabelaPorTOP; 
	
	private boolean usaVlrMoedaContratoComoValorUnitario() {
		// True only without a special price table, with USARPRECOCUSTO "D" and a contract number.
		// TIPMOV passes when it is a substring of "8-N", so "8" and "N" both match.
		if(!usaTabelaEspecial() && "D".equals(topVO.asString("USARPRECOCUSTO")) && "8-N".indexOf(topVO.asString("TIPMOV")) > -1 && cabVO.asInt("NUMCONTRATO") != 0) {
			return true;
		}
		
		return false;
	}
	
	private boolean usaTabelaEspecial() {
		if(this.usaTabelaPorFornecedorCR || this.usaTabelaPorTOP) {
			return true;
		}
		
		return false;
	}
	
	private boolean getExcLoteContPreco(String tipContest) {
		// Lot contests ("L") count as excluded from price control only while
		// paramExcluiUtilizaControle is off.
		if(!this.paramExcluiUtilizaControle && "L".equals(tipContest)) {
    		return true;
    	}
		
		return false;
	}
	
	/**
	 * Realiza a chamada da procedure STP_SW_PRECO_FORNECEDOR e retornar o valor 
	 * do preço.
	 * 
	 * @param nuNota NUNOTA para chamada da procedure
	 * @param codProd CODPROD para chamada da procedure
	 * @param controle CONTROLE para chamada da procedure
	 * @return Retorna o valor do preço já calculado.
	 * @throws Exception Caso ocorra algum erro de acesso a base de dados.
	 */
	private BigDecimal executaProcedurePrecoFornecedor(BigDecimal nuNota, BigDecimal codProd, String controle) 
 			throws Exception{
		
 		JdbcWrapper jdbc = null;
 		try{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Connection conn = jdbc.getConnection();

 			ProcedureCaller procedureCaller = new ProcedureCaller("STP_SW_PRECO_FORNECEDOR");
 			procedureCaller.addInputParameter(nuNota);
 			procedureCaller.addInputParameter(codProd);
 			procedureCaller.addInputParameter(controle);
 			procedureCaller.addOutputParameter(6, "P_PRECO");

			procedureCaller.execute(conn);
				
			return procedureCaller.resultAsBigDecimal("P_PRECO");

 		} finally {
 			// The session is closed even when the procedure fails, so the connection must not be
 			// used after this method returns.
 			JdbcWrapper.closeSession(jdbc);
 		}
			
	}
	
	/**
	 * Verifica se utiliza Simulação de Formas de Pagamento para posicionar a Properties 
	 * Taxa.juro.varios.tipos.negociacao com os dados informados no cabecalho para 
	 * ser utilizada na chamada do método para cálcular o valor da negociação para varios 
	 * tipos de negociação.
	 * 
	 * @throws Exception Caso ocorra algum erro durante o processo.
	 */
	private void posicionaTaxaSimulacao() throws Exception {
		
		if(paramUsaSimulacaoFormasPagamento) {			
			BigDecimal taxa = (BigDecimal) JapeSession.getProperty("Taxa.juro.varios.tipos.negociacao");
			
			// The rate is computed once and cached in the session. A zero or negative rate is not
			// stored, so it is computed again on every call.
			if(taxa == null) {
				
				taxa = ComercialUtils.getTaxaSimulacaoFormaPgto(cabVO.asBigDecimal("NUNOTA"), cabVO.asBigDecimal("CODTIPVENDA"));
				
				if(taxa.doubleValue() > 0) {
					JapeSession.putProperty("Taxa.juro.varios.tipos.negociacao", taxa);
				}
			}
		}
	}
	
	public boolean isValidarQtdEntrege() {
		return this.validarQtdEntrege;
	}
	
	/**
	 * Método utilizado para forçar o recálculo dos impostos.
	 */
	public void recalcularCamposDeIcms(DynamicVO oldCabVO) throws Exception { 
		Collection<?> itens = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object [] {cabVO.asBigDecimal("NUNOTA")}));

		if(itens.isEmpty() || "A".equals(this.topVO.asString("CALCICMS"))) {
			return;
		}
		
		// With CALCICMS "G", taxes are recalculated only when STATUSNOTA is "L".
		if("G".equals(this.topVO.asString("CALCICMS")) && !"L".equals(this.cabVO.asString("STATUSNOTA"))) {
			return;
		}
		

		// Each item's taxes are cleared and written back before recalculoICMS runs, so the
		// recalculation starts from cleared values.
		for(Iterator<?> ite = itens.iterator(); ite.hasNext();) {
			PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();

			DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();

			limpaImpostos(itemVO);
			 
			itemEntity.setValueObject((EntityVO) itemVO);
		}
			
		getImpostosHelpper().recalculoICMS(cabVO, oldCabVO);		

	}
}
