/*
 * Applies the side effects of setting or changing the partner (CODPARC) on a note header before it
 * is saved. On update it first refuses a partner change when the operation type's ATUALESTTERC is
 * not "N". It then stops early for partner 0, and otherwise sets ISSRETIDO unless the note is
 * being duplicated. On update only, it reloads the taxes, rewrites the items' prices and tax
 * fields, and recomputes the discount and surcharge. On both paths it ends by posting any credit
 * or debit notice to the rule bus, and on update it also checks the release event.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.CompensacaoDevolucaoHelper;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.eventos.liberacao.LiberacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.util.Collection;

public class AlteracaoParceiro extends RegraAdapter {

	/**
	 * Runs only when CODPARC is among the fields being set; passing true makes validarAlteracoes
	 * skip the update-only partner lock and the whole tax and price recalculation.
	 */
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		if (ctx.getPrePersistEntityState().getModifingFields().containsKey("CODPARC"))
		{
			validarAlteracoes(ctx, true);
		}
	}
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		if (ctx.getPrePersistEntityState().getModifingFields().containsKey("CODPARC"))
		{
			validarAlteracoes(ctx, false);
		}		
	}
	
	
	/**
	 * Null-aware inequality: two nulls are equal and a single null differs. For example, (null, 5)
	 * gives true, (5, 5) gives false and (null, null) gives false.
	 */
	private boolean isDifferent(Object o1, Object o2)
	{
		if(o1 == null)
		{
			if(o2 == null) return false;
		}
		else
			if(o2 != null) return !o1.equals(o2);
		return true;
	}
	
	
	private void validarAlteracoes(ContextoRegra ctx, boolean inserindo) throws Exception
	{
		DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();//Nota
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");		
		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
		
		// The old VO is null on insert, so oldParceiroVO and oldCodParc stay null there.
		DynamicVO oldCabVO = (DynamicVO) ctx.getPrePersistEntityState().getOldVO();
		DynamicVO oldParceiroVO = null;
		
		final BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		
		if (oldCabVO != null)
		{// sera nulo no insert
			oldParceiroVO = oldCabVO.asDymamicVO("Parceiro");
		}
		
		BigDecimal oldCodParc = null;
		
		if (oldParceiroVO != null)
		{
			oldCodParc = oldParceiroVO.asBigDecimal("CODPARC");
		}
		
		// A null ATUALESTTERC also counts as not "N", which locks the partner; a change from null
		// to a code is treated as a change.
		if(!inserindo && !("N".equals(topVO.asString("ATUALESTTERC")))){
			if(isDifferent(parceiroVO.asBigDecimal("CODPARC"),oldCodParc))
			{
				throw new IllegalStateException("Parceiro não pode ser alterado em TOP que atualizam estoque de Terceiros.");
			}		
		}
		
		
		// A partner code of 0 skips everything below, including the ISS flag, the tax work and the
		// credit or debit notice.
		if (cabVO.asInt("CODPARC") == 0)
		{
			return;
		}
		
		
		
		boolean buscaIssRetidoContrato = (Boolean) MGECoreParameter.getParameter("os.busca.issretido.contrato");
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// The mere presence of this session property marks a duplication, and in that case
		// ISSRETIDO keeps the value it already has.
		boolean ehDuplicacaoNota = (JapeSession.getProperty("Cabecalho.nunota.duplicando") != null);		

		if (!ehDuplicacaoNota)
		{			
			// The contract's RETEMISS is used only when the parameter is on and NUMCONTRATO is
			// non-zero; otherwise the tax helper derives the flag from the header.
			if (buscaIssRetidoContrato && cabVO.asInt("NUMCONTRATO") != 0)
			{
				DynamicVO conVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Contrato", new Object[] {cabVO.asBigDecimal("NUMCONTRATO")});
				cabVO.setProperty("ISSRETIDO", conVO.asString("RETEMISS")); 
			}
			else
			{
				cabVO.setProperty("ISSRETIDO", ImpostosHelpper.notaRetemIss(cabVO));
				
			}
		}

		if(!inserindo)
		{
			ImpostosHelpper impostosHelper = new ImpostosHelpper();
			// The helper is loaded with the new header before any other call, and its
			// force-recalculation flag, set further down, governs the later ICMS calls.
			impostosHelper.carregarNota(cabVO);
			
			if ("S".equals(cabVO.asString("TIPFRETE")) && "S".equals(parceiroVO.asString("RETEMINSS"))){
				BigDecimal vlrIRFFrete = impostosHelper.getVlrIRFFrete();
				cabVO.setProperty("VLRIRF", vlrIRFFrete);				
			}

			impostosHelper.atualizaCFO(nuNota);
			
			// TIPMOV is matched as a substring of the dash-separated list, so "C" is found at
			// index 2 of "O-C-E" and makes the note a purchase.
			boolean ehCompra = "O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1;
			boolean ehVenda = "P-V-D".indexOf(cabVO.asString("TIPMOV")) > -1;
			
			int tipTabPreco = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("os.tipo.tabela.preco")).intValue();
			// Values 3, 4 and 9 always reinitialise, 2 does so only for non-purchases, and a sale
			// with dynamic pricing does so as well. For example, value 2 gives true for "V" and
			// false for "C"; an unset parameter reads as 0.
			boolean reinicializaParceiro = (!ehCompra && tipTabPreco == 2) || (tipTabPreco == 3) || (tipTabPreco == 4) || (tipTabPreco == 9) || (ehVenda && CalculoPrecoDinamico.isCalcularPrecoDinamico());
			boolean isCupomFiscal = ComercialUtils.isNotaAcompanhamentoCF(cabVO.asBigDecimal("NUNOTA"));
			// Reads the old partner and the old header. The old partner must be a purchase
			// supplier in SIMPLES with a positive ALIQISSRETSIMPLES, and the old note must have
			// retained ISS.
			boolean recalcularISS = ehCompra && "S".equals(oldParceiroVO.asString("SIMPLES")) && "S".equals(oldParceiroVO.asString("FORNECEDOR")) && oldParceiroVO.asDouble("ALIQISSRETSIMPLES") > 0 && "S".equals(ImpostosHelpper.notaRetemIss(oldCabVO));

			String calcIcms = topVO.asString("CALCICMS");


			if (reinicializaParceiro || recalcularISS)
			{
				// Items are loaded as entities so that setValueObject below writes each edited VO
				// back.
				Collection<PersistentLocalEntity> itensNota = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota }));
				boolean recalcularImpostos = false;
				for (PersistentLocalEntity itemNotaEntity : itensNota)
				{
					DynamicVO itemNotaVO = (DynamicVO) itemNotaEntity.getValueObject();

					if (reinicializaParceiro)
					{
						CentralItemNota centralItemNota = new CentralItemNota();
						centralItemNota.inicializaNota(cabVO, itemNotaVO.asBigDecimal("CODPROD"));
						
						// Cupom fiscal notes still get the item context initialised, but their
						// prices are kept.
						if (!isCupomFiscal)//Não altera o preço da nota fiscal de cupom.
						{
							centralItemNota.recalcularValores("CODPARC", null, itemNotaVO, nuNota);
						}
					}

					if (recalcularISS && "S".equals(itemNotaVO.asString("USOPROD")))
					{
						itemNotaVO.setProperty("BASEISS", null);
						itemNotaVO.setProperty("VLRISS", null);
						itemNotaVO.setProperty("ALIQISS", null);
					}

					// Any single item without BASEIPI forces a full recalculation for the whole
					// note.
					if (itemNotaVO.asBigDecimal("BASEIPI") == null)
					{
						recalcularImpostos = true;
					}

					// For sales, CODTRIB is cleared unless CALCICMS is G, B or A.
					if (ehVenda && !"G".equals(calcIcms) && !"B".equals(calcIcms) && !"A".equals(calcIcms))
					{
						itemNotaVO.setProperty("CODTRIB", null);
					}

					itemNotaEntity.setValueObject((EntityVO) itemNotaVO);
				}
				
				if (recalcularImpostos)
				{
					impostosHelper.setForcarRecalculo(true);
				}
				
				// Runs once, after every item has been written back.
				impostosHelper.calculaICMS(true);
			}
			else
			{
				// Without item changes, ICMS is recalculated when the note is "L" or CALCICMS is
				// not "G", and forced unless it is a cupom or CALCICMS is "B".
				if ( "L".equals(cabVO.asString("STATUSNOTA")) || !"G".equals(topVO.asString("CALCICMS")) )
				{
					if (!isCupomFiscal && !"B".equals(topVO.asString("CALCICMS")))
					{
						impostosHelper.setForcarRecalculo(true);
					}
					
					impostosHelper.recalculoICMS(cabVO, oldCabVO);
				}
			}
			
			
			// The discount and surcharge are computed after the taxes, from the updated header.
			CentralCabecalhoNota centralCabecalhoNota = new CentralCabecalhoNota();
			centralCabecalhoNota.inicializaNota(cabVO);
			centralCabecalhoNota.calculaDescontoAcrescimoFlex(cabVO);
		}
		
		// The notice is attached on insert as well as on update, but only when one exists.
		String avisoCreditoDebito = CompensacaoDevolucaoHelper.getAvisoCreditoDebito(cabVO);
		
		if (avisoCreditoDebito != null)
		{
			ctx.getBarramentoRegra().addMensagem(avisoCreditoDebito);		
		}
		
		if (!inserindo)
		{
			LiberacaoHelper.verificarLiberacaoEvento44(cabVO);
		}
	}


}
