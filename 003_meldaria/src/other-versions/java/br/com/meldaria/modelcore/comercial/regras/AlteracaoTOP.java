/*
 * Validates and propagates a change of operation type (CODTIPOPER) on a note header before insert
 * or update. It holds a Jape session and JDBC wrapper for the whole run and closes them in
 * finally. The checks run in order: cupom-fiscal TOP, financial provisioning, movement type, then,
 * on update with items, ATUALBEM, PRODREP and restrictions, then stock. On update it then
 * recalculates CFO and ICMS when tax settings changed and resets unit prices. It sets the NUTAB
 * session flag only during that price reset, then checks the release event and, when the note has
 * items, recomputes the discount.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.EstoqueHelpper;
import br.com.meldaria.modelcore.comercial.PrecificadorTopHelper;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.eventos.liberacao.LiberacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class AlteracaoTOP extends RegraAdapter
{		
	/**
	 * Session property key that is true only while unit prices are being reset below and is reset
	 * to false afterwards.
	 */
	public static String SESSIOKEY_IGNORA_NUTAB_NULL = "barramento.top.ignora.nutab.nula";
	
	@Override	
	public void beforeInsert(ContextoRegra ctx) throws Exception
	{		
		// Fires only when CODTIPOPER is being set; true tells validarAlteracoes to skip every
		// update-only branch.
		if (ctx.getPrePersistEntityState().getModifingFields().containsKey("CODTIPOPER"))
		{
			validarAlteracoes(ctx, true);
		}
	}
	
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception
	{
		if (ctx.getPrePersistEntityState().getModifingFields().containsKey("CODTIPOPER"))
		{
			validarAlteracoes(ctx, false);
		}
	}
	
    /**
     * Null-aware inequality: two nulls are equal and a single null differs, so any new value
     * compared with an insert-time null old value counts as changed.
     */
    private boolean isDifferent(Object o1, Object o2)
    {
        if(o1 == null)
        {
            if(o2 == null)
                return false;
        } else
        if(o2 != null)
            return !o1.equals(o2);
        return true;
    }

	private void validarAlteracoes(ContextoRegra ctx, boolean inserindo) throws Exception
	{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try
		{
			// The session and wrapper opened here are released in the outer finally, even when a
			// check below throws.
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			NativeSql nativeSql = new NativeSql(jdbc);
			BigDecimal codUsuLogado = ctx.getBarramentoRegra().getAuthInfo().getUserID();
			DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");		
			
			if("S".equals(topVO.asString("CUPOMFISCAL"))){
				CACHelper.validarTopCupomFiscal(topVO);
			}
			
			DynamicVO oldCabVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO();
			DynamicVO oldTopVO = null;
			
			if(oldCabVO != null)
				oldTopVO = oldCabVO.asDymamicVO("TipoOperacao");
			
			
			// PENDENTE is copied from the TOP unless the note is already "L".
			if(!"L".equals(cabVO.asString("STATUSNOTA")))
				cabVO.setProperty("PENDENTE", topVO.getProperty("PENDENTE"));
				

			// Loaded once and reused for the emptiness tests and for the per-item product
			// restriction checks.
			Collection<DynamicVO> itensNota = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] {
				cabVO.getProperty("NUNOTA")
			}));
			
			// All stay null on insert or when there is no old TOP. The int reads are boxed, so
			// isDifferent compares Integer values with equals.
			String oldTemIRF = null;
	        String oldCalcICMS = null;
	        String oldTemICMS = null;
	        String oldTemIPI = null;
	        String oldSomaSust = null;
	        String oldClassifICMS = null;
	        Integer oldCFOSaida = null;
	        Integer oldSaidaFora = null;
	        Integer oldCFOEnt = null;
	        Integer oldCFOEntFora = null;
	        Integer oldCFOTerc = null;
	        Integer oldCFOCombustLubrif = null;
	        String oldTipAtualFin = null;
	        String oldAtualBem = null;
	        String oldProdRep = null;
	        
	        String oldAtualEst = null;
	        String oldAdiarAtualEst = null;
	        BigDecimal oldAtualEstMp = null;
	        
	        String oldUsarPrecoCusto = null;
			
			if(oldTopVO != null){
				oldTemIRF = oldTopVO.asString("TEMIRF");
	            oldCalcICMS = oldTopVO.asString("CALCICMS");
	            oldTipAtualFin = oldTopVO.asString("TIPATUALFIN");
	            oldAtualBem = oldTopVO.asString("ATUALBEM");
	            oldProdRep = oldTopVO.asString("PRODREP");
	            
	            oldAtualEst = oldTopVO.asString("ATUALEST");
	            oldAdiarAtualEst = oldTopVO.asString("ADIARATUALEST");
	            oldAtualEstMp = oldTopVO.asBigDecimal("ATUALESTMP");
	            
	            oldTemICMS = oldTopVO.asString("TEMICMS");
	            oldTemIPI = oldTopVO.asString("TEMIPI");
	            oldSomaSust = oldTopVO.asString("SOMASUBST");
	            oldClassifICMS = oldTopVO.asString("CLASSIFICMS");
	            oldCFOSaida = oldTopVO.asInt("CODCFO_SAIDA");
	            oldSaidaFora = oldTopVO.asInt("CODCFO_SAIDA_FORA");
	            oldCFOEnt = oldTopVO.asInt("CODCFO_ENTRADA");
	            oldCFOEntFora = oldTopVO.asInt("CODCFO_ENTRADA_FORA");
	            oldCFOTerc = oldTopVO.asInt("CODCFO_TERC");
	            oldCFOCombustLubrif = oldTopVO.asInt("CODCFO_COMBUST_LUBRIF");
	            oldUsarPrecoCusto = oldTopVO.asString("USARPRECOCUSTO");
			}
			
			String tipAtualFin = null;
			// With ATUALFIN 0 the type counts as "N" whatever TIPATUALFIN says; for example, "P"
			// with ATUALFIN 0 becomes "N".
			int atualFin = topVO.asInt("ATUALFIN");
			if (atualFin == 0)
				tipAtualFin = "N";
			else
				tipAtualFin = topVO.asString("TIPATUALFIN");			
			
			// Moving on update to a "P" type from a different one fails if any stored item row of
			// the note has PENDENTE 'N'.
			if ("P".equals(tipAtualFin) && !tipAtualFin.equals(oldTipAtualFin) && !inserindo && !itensNota.isEmpty())
			{
				nativeSql.cleanParameters();
				nativeSql.addParameter(cabVO.asBigDecimal("NUNOTA"));
				ResultSet rs = nativeSql.executeQuery("SELECT 1 FROM TGFITE WHERE NUNOTA = ? AND PENDENTE = 'N'");
				
				if (rs.next())
				{
					throw new IllegalStateException("A TOP selecionada não pode passar de uma TOP que provisione Financeiro, tendo itens não Pendentes.");
				}
			}
			
			// A TOP with USARPRECOCUSTO "Q" is accepted only on a "Z" header.
			if ((topVO != null) && (cabVO != null) && !("Z".equals(cabVO.asString("TIPMOV"))) 
					&& "Q".equals(topVO.asString("USARPRECOCUSTO")))
				throw new Exception("TOP com 'Valor Líquido da origem' não pode ser lançada aqui.");
			
			// Holds the configured TOP for P or V headers and stays 0 for other types or when the
			// parameter is unset.
			BigDecimal codTipOperAux = BigDecimal.ZERO;
			
			if("P".equals(cabVO.asString("TIPMOV"))){			
				codTipOperAux = (BigDecimal) MGECoreParameter.getParameter("com.top.transf.ped.venda");
				codTipOperAux = BigDecimalUtil.getValueOrZero(codTipOperAux);
			}				
			else
			{
				if("V".equals(cabVO.asString("TIPMOV"))){
					codTipOperAux = (BigDecimal) MGECoreParameter.getParameter("com.top.transf.venda.ped");
					codTipOperAux = BigDecimalUtil.getValueOrZero(codTipOperAux);
				}				
			}
				
			
			// A "Z" header with a TOP whose TIPMOV is in the list bypasses the movement-type
			// check.
			if ( ("Z".equals(cabVO.asString("TIPMOV"))) && 
					(topVO.getProperty("TIPMOV") != null) &&
					("V-P-D-C-O-F-3".indexOf(topVO.asString("TIPMOV")) != -1)
				){
				//INIBIR ERRO
			}
			else
				if( 		        			
		        			((isDifferent(cabVO.asString("TIPMOV"), topVO.asString("TIPMOV")))
		        					&&
		        			(cabVO.asInt("CODTIPOPER") != codTipOperAux.intValue()))
		        				|| 
		        			(isDifferent(cabVO.asString("TIPMOV"), topVO.asString("TIPMOV"))
	        						&&
	        				(cabVO.asInt("CODTIPOPER") == codTipOperAux.intValue()))
						)					
					{      					
						throw new IllegalArgumentException("Tipo de Movimento inválido nesta opção.");
					}
					
			
			// On update with items, ATUALBEM and PRODREP must match the old TOP, and restrictions
			// are checked for the logged user and for each item's product, group and origin
			// location.
			if(!inserindo && !itensNota.isEmpty()){
				if(isDifferent(topVO.asString("ATUALBEM"), oldAtualBem))
					throw new IllegalStateException("A TOP só pode ser alterada para outra TOP do mesmo tipo de atualização de BEM.");
				
				if(isDifferent(topVO.asString("PRODREP"), oldProdRep))
					throw new IllegalStateException("A TOP só pode ser alterada para outra TOP que aceite Produto Repetido.");
				
				RestricaoTopUtil.validarRestricaoExcecao(cabVO, codUsuLogado);
				
				for(DynamicVO itemNotaVO : itensNota)
				{
					DynamicVO prodVO = itemNotaVO.asDymamicVO("Produto");
					RestricaoTopUtil.validarProduto(cabVO.asBigDecimal("CODTIPOPER"), itemNotaVO.asBigDecimal("CODPROD"), prodVO.asBigDecimal("CODGRUPOPROD"), itemNotaVO.asBigDecimal("CODLOCALORIG"));
				}
			}
			
			// Stock is revalidated only when the TOP does not defer stock (ADIARATUALEST "N") or
			// the note is "L".
			if("N".equals(topVO.asString("ADIARATUALEST"))  ||"L".equals(cabVO.asString("STATUSNOTA")))
			{
				boolean atualServ = ((Boolean) MGECoreParameter.getParameter("com.atualiza.estoque.servico")).booleanValue();
	        	boolean alterouStatusLote = false;
	        	String novoStatusLote = null;
	        	
	        	
	        	// On insert there is no lot-status comparison, so alterouStatusLote stays false
	        	// and novoStatusLote stays null.
	        	if (!inserindo)
	        	{
	        		alterouStatusLote = EstoqueHelpper.isDifferentStatusLote(oldTopVO.asString("STATUSBAIXAEST"), topVO.asString("STATUSBAIXAEST"));
		        	novoStatusLote = (alterouStatusLote) ? EstoqueHelpper.getStatusLote(topVO.asString("STATUSBAIXAEST")) : null;
	        	}	        	
	        	
				
				// The false pass is triggered by a change in ATUALEST, a lot-status change, or a
				// deferral change while ATUALEST is "B".
				if(isDifferent(topVO.asString("ATUALEST"), oldAtualEst)  || (alterouStatusLote ) || (isDifferent(topVO.asString("ADIARATUALEST"), oldAdiarAtualEst) && "B".equals(topVO.asString("ATUALEST"))) ){					
					ComercialUtils.validarEstoque(cabVO.asBigDecimal("NUNOTA"), atualServ, false, novoStatusLote, topVO, ctx);
				}
					
				// The true pass mirrors the false one using ATUALESTMP, with a deferral change
				// counting only when ATUALESTMP is -1.
				if((isDifferent(topVO.asBigDecimal("ATUALESTMP"), oldAtualEstMp) )
						|| (alterouStatusLote) || (isDifferent(topVO.asString("ADIARATUALEST"), oldAdiarAtualEst) && (topVO.asInt("ATUALESTMP") == -1))){						
					ComercialUtils.validarEstoque(cabVO.asBigDecimal("NUNOTA"), atualServ, true, novoStatusLote, topVO, ctx);
				}
					
			}
			
			
			if (!inserindo)
			{

				ImpostosHelpper impostosHelpper = new ImpostosHelpper();
				impostosHelpper.carregarNota(cabVO);
				impostosHelpper.atualizaCFO(cabVO.asBigDecimal("NUNOTA"));
		        // Only the CALCICMS and TEMIRF differences require items to exist; each later flag
		        // and CFO difference triggers recalculation even on an itemless note.
		        boolean recalculoICMS = !itensNota.isEmpty() && ((isDifferent(topVO.asString("CALCICMS"), oldCalcICMS)) || (isDifferent(topVO.asString("TEMIRF"), oldTemIRF))) ;
		        recalculoICMS = (isDifferent(oldTemICMS, topVO.asString("TEMICMS")))|| recalculoICMS;
		        recalculoICMS = (isDifferent(oldTemIPI, topVO.asString("TEMIPI")))|| recalculoICMS;
		        recalculoICMS = (isDifferent(oldSomaSust, topVO.asString("SOMASUBST")))|| recalculoICMS;
		        recalculoICMS = (isDifferent(oldClassifICMS, topVO.asString("CLASSIFICMS")))|| recalculoICMS;
		        recalculoICMS = (isDifferent(oldCFOSaida, topVO.asInt("CODCFO_SAIDA")))|| recalculoICMS;
		        recalculoICMS = (isDifferent(oldSaidaFora, topVO.asInt("CODCFO_SAIDA_FORA")))|| recalculoICMS;
		        recalculoICMS = (isDifferent(oldCFOEnt, topVO.asInt("CODCFO_ENTRADA")))|| recalculoICMS;
		        recalculoICMS = (isDifferent(oldCFOEntFora, topVO.asInt("CODCFO_ENTRADA_FORA")))|| recalculoICMS;
		        recalculoICMS = (isDifferent(oldCFOTerc, topVO.asInt("CODCFO_TERC")))|| recalculoICMS;
		        recalculoICMS = (isDifferent(oldCFOCombustLubrif, topVO.asInt("CODCFO_COMBUST_LUBRIF")))|| recalculoICMS;
		        if (recalculoICMS)
		        {

		        	// Recalculation is forced unless CALCICMS is "B", and recalculoICMS always
		        	// receives both the new and the old header.
		        	if (!"B".equals(topVO.asString("CALCICMS")))
		        	{
		        		impostosHelpper.setForcarRecalculo(true);
					}
		        	impostosHelpper.recalculoICMS(cabVO, oldCabVO);
		        }

		        try
		        {

		        	JapeSession.putProperty(AlteracaoTOP.SESSIOKEY_IGNORA_NUTAB_NULL, true);

		        	// Dynamic-pricing sales always reset unit prices. Otherwise, with TOP pricing
		        	// on, a reset happens when either the old or the new TOP has a price table,
		        	// and with it off, only when USARPRECOCUSTO changed.
		        	boolean ehVenda = "P-V-D".indexOf(cabVO.asString("TIPMOV")) > -1;
		        	if (ehVenda && CalculoPrecoDinamico.isCalcularPrecoDinamico())
		        	{
		        		ComercialUtils.renicializaVlrUnit(cabVO);
		        	}
		        	else
		        	{
		        		if (MGECoreParameter.getParameterAsBoolean("usa.precificacao.pela.top"))
		        		{
		        			boolean usavaPPT = (oldTopVO == null ? false : PrecificadorTopHelper.topTemTabelaDePreco(oldTopVO.asBigDecimal("CODTIPOPER")));
		        			if (usavaPPT || PrecificadorTopHelper.topTemTabelaDePreco(topVO.asBigDecimal("CODTIPOPER")))
		        			{
		        				ComercialUtils.renicializaVlrUnit(cabVO);
		        			}
		        		}
		        		else if (isDifferent(oldUsarPrecoCusto, topVO.asString("USARPRECOCUSTO")))
		        		{
		        			ComercialUtils.renicializaVlrUnit(cabVO);
		        		}
		        	}
		        } finally
		        {
		        	// Reset in finally so that the flag does not stay on after a failed price
		        	// reset.
		        	JapeSession.putProperty(SESSIOKEY_IGNORA_NUTAB_NULL, false);
		        }

			}
	        	
	        	
			if (!inserindo)
			{
				LiberacaoHelper.verificarLiberacaoEvento44(cabVO);

				// The discount and surcharge are recomputed only when the note has items.
				if (!itensNota.isEmpty())
				{
					CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
					centralCabecalhoNota.inicializaNota(cabVO);
					centralCabecalhoNota.calculaDescontoAcrescimoFlex(cabVO);
				}
			}
		}
		finally
		{
			// The JDBC wrapper is closed before the session that supplied it.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
}
