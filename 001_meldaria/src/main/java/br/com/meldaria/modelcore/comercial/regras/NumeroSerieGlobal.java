/*
 * Keeps global serial numbers in step with notes and their items while global series are enabled.
 * After an item is inserted or updated, its pending series are validated, purchases into the
 * wildcard location are rejected, and the series are adjusted. Before a header update, when no
 * approvals are pending and the old operation type has ATUALEST of E or B, confirmation writes a
 * history entry chosen by movement kind. Outside confirmation, the same update blocks changes to
 * the operation type or date on notes that have serialized items. Before an item is deleted, its
 * confirmed series are validated and then removed.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

public class NumeroSerieGlobal extends RegraAdapter
{
	@Override
	public void afterInsert(ContextoRegra ctx) throws Exception
	{
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

		if (("ItemNota".equals(entityName)) && (NumeroSerieGlobalHelper.usaSerieGlobal()))
		{
			afterPostItem(ctx);
		}
	}

	@Override
	public void afterUpdate(ContextoRegra ctx) throws Exception
	{
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

		if (("ItemNota".equals(entityName)) && (NumeroSerieGlobalHelper.usaSerieGlobal()))
		{
			afterPostItem(ctx);
		}
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception
	{
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

		// Header updates are skipped while any approval request is pending in this rule run, so
		// history is not written for notes that are held back.
		if ((ctx.getBarramentoRegra().getLiberacoesSolicitadas().size() == 0) && ("CabecalhoNota".equals(entityName)) && (NumeroSerieGlobalHelper.usaSerieGlobal()))
		{
			DynamicVO topVO = ctx.getPrePersistEntityState().getOldVO().asDymamicVO("TipoOperacao");

			// The check is a substring search in "E-B", so ATUALEST values E and B pass.
			if ("E-B".indexOf(topVO.asString("ATUALEST")) > -1) {
				beforeUpdateNota(ctx);
			}
		}
	}

	@Override
	public void beforeDelete(ContextoRegra ctx) throws Exception
	{
		String entityName = ctx.getPrePersistEntityState().getDao().getEntityName();

		if (("ItemNota".equals(entityName)) && (NumeroSerieGlobalHelper.usaSerieGlobal()))
		{
			beforeDeleteItem(ctx);
		}
	}
	
	private void beforeUpdateNota(ContextoRegra ctx)
      throws Exception
    {
		
		// Confirmation is read from a session property set by the confirming flow, not from the
		// header's fields.
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", Boolean.FALSE);
		DynamicVO cabVO = null;
		String tipMov = null;
		
		if (confirmando)
		{
			 cabVO = ctx.getPrePersistEntityState().getNewVO();
			 DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			 tipMov = cabVO.asString("TIPMOV");
			
			// Adjustment cases are tested before plain purchase and sale, so adjustment notes get
			// their own history label; at most one branch runs, and unmatched kinds write nothing.
			if (NumeroSerieGlobalHelper.ehNotaCompraAjuste(tipMov, topVO))
			{
				 NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Ajuste Inventário Positivo", "E");
			}
			else if (NumeroSerieGlobalHelper.ehNotaVendaAjuste(tipMov, topVO))
			{
				NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Ajuste Inventário Negativo", "P");
			}
			else if ((NumeroSerieGlobalHelper.ehNotaCompra(tipMov, topVO)) || (NumeroSerieGlobalHelper.ehNotaCompraTransf(tipMov, topVO)))
			{
				NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Entrada no Estoque", "E");
			}
			else if (NumeroSerieGlobalHelper.ehNotaDevolucaoCompra(tipMov, topVO))
			{
				NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Devolução a Fornecedor", "D");
			}
			else if (NumeroSerieGlobalHelper.ehNotaDevolucaoCompraTransf(tipMov, topVO))
			{
				NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Dev. Ent.Transferência", "T");
			}
			else if (NumeroSerieGlobalHelper.ehNotaVenda(tipMov, topVO))
			{
				NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Expedição", "X");
			}
			else if (NumeroSerieGlobalHelper.ehNotaVendaTransf(tipMov, topVO))
			{
				NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Transferência", "T");
			}
			else if (NumeroSerieGlobalHelper.ehNotaDevolucaoVenda(tipMov, topVO))
			{
				NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Devolução de Venda", "E");
			}
			else if (NumeroSerieGlobalHelper.ehNotaDevolucaoVendaTransf(tipMov, topVO))
			{
				NumeroSerieGlobalHelper.gerarHistoricoConfirmarNota(cabVO, "Devolução de Transf.", "E");
			}
		}
      else
      {
        ModifingFields mf = ctx.getPrePersistEntityState().getModifingFields();
        // Outside confirmation, the old state is used so the stored items and the movement type
        // are the values before this edit.
        cabVO = ctx.getPrePersistEntityState().getOldVO();
        tipMov = cabVO.asString("TIPMOV");
        // A date change is allowed on returns (TIPMOV D); an operation-type change is always
        // checked.
        if ((mf.isModifing("CODTIPOPER")) || ((mf.isModifing("DTNEG")) && (!"D".equals(tipMov))))
        {
          Collection<DynamicVO> itens = cabVO.asCollection("ItemNota");
          // One serialized product among the items is enough to reject the whole update.
          for (DynamicVO itemVO : itens) {
            if (NumeroSerieGlobalHelper.produtoUsaSerieGlobal(itemVO.asDymamicVO("Produto"))) {
              throw ((IllegalArgumentException)SKError.registry(TSLevel.ERROR, 
                "CORE_E05002", new IllegalArgumentException(
                "Não é possivel alterar TOP/Dt.Neg da nota com itens que utilizem série global."))); 
            } 
          }
        }
      }
    }
	
	private void afterPostItem(ContextoRegra ctx) throws Exception
	{
		DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();

		// Runs validation, then the wildcard check, then adjustment, so series are adjusted only
		// after both checks pass.
		NumeroSerieGlobalHelper.validarSeriePendente(itemVO);

		validarLocalCuringa(itemVO);

		NumeroSerieGlobalHelper.ajustarSeries(itemVO);
	}

	private void validarLocalCuringa(DynamicVO itemVO) throws Exception
	{
		DynamicVO notaVO = itemVO.asDymamicVO("CabecalhoNota");
		DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");

		// The check applies only when locations are in use and the product uses global series.
		if ((MGECoreParameter.getParameterAsBoolean("com.utiliza.local")) && (NumeroSerieGlobalHelper.produtoUsaSerieGlobal(itemVO.asDymamicVO("Produto"))))
		{
			// Here TIPMOV is read from the operation type record, not from the header.
			if (NumeroSerieGlobalHelper.ehNotaCompra(topVO.asString("TIPMOV"), topVO))
			{
				int codLocalCuringa = MGECoreParameter.getParameterAsInt("com.produto.local.curinga.para.lancamento.pedido");

				// A parameter of zero turns the check off.
				if ((codLocalCuringa != 0) && (codLocalCuringa == itemVO.asInt("CODLOCALORIG")))
				{
					throw ((Exception)SKError.registry(TSLevel.ERROR, "CORE_E05003", new Exception(String.format("Não pode ser utilizado o local %s pois ele está configurado como local curinga no processo de venda.", new Object[] { itemVO.asBigDecimal("CODLOCALORIG") }))));
				}
			}
		}
	}

	private void beforeDeleteItem(ContextoRegra ctx) throws Exception
	{
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();

		DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		
		// Series are touched only for stock-affecting operation types and serialized products.
		if (("E-B".indexOf(topVO.asString("ATUALEST")) > -1) && (NumeroSerieGlobalHelper.produtoUsaSerieGlobal(itemVO.asDymamicVO("Produto"))))
		{
			String tipMov = cabVO.asString("TIPMOV");
			
			// Validation runs before removal, so a failure leaves the series in place.
			NumeroSerieGlobalHelper.validaSeriesConfirmadas(itemVO, itemVO.asDouble("QTDNEG"), tipMov, topVO);

			NumeroSerieGlobalHelper.removerSeries(itemVO, dwfFacade);
		}
	}
}
