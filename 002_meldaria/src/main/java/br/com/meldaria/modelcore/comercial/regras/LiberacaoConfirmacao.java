/*
 * Requests confirmation approval on note header update, but not for complement notes during
 * confirmation or for the operation type set in com.top.impressao.cupomfiscal. With
 * com.usa.liberacao.limite on, a code-18 request is processed when the operation type requires it.
 * It is also processed when com.calcular.desconto.indenizacao is on and a request already exists.
 * Afterwards the update is cancelled when the bus holds any requested approvals, unless
 * com.valida.evento18.ultimo is set.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class LiberacaoConfirmacao extends RegraAdapter
{
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception
	{
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
		
		if (confirmando && ehNotaComplemento)
			return;

		DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

		if (confirmando)
		{ // Na confirmação com a TOP de impressão de cupom fiscal nenhuma liberação é solicitada.
			// A missing parameter becomes 0, and the nonzero test keeps an unset parameter from
			// matching a note whose CODTIPOPER is 0.
			int topImpressoraFiscal = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
			
			if (cabVO.asInt("CODTIPOPER") != 0 && cabVO.asInt("CODTIPOPER") == topImpressoraFiscal)
				return;
		}
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
		
		// The header is completed through the DAO so TipoOperacao and CODCENCUS are available
		// below.
		dao.populateDeattachedValueObject(cabVO, null, true);
		
		DynamicVO tipoOperacaoVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");

		boolean usaLiberacaoLimite = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
		
		if (usaLiberacaoLimite)
		{
			BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
			
			// The requester becomes AD_REQUISIT only when that column exists, its metadata entity
			// type is 2 and the value is not empty; otherwise the logged user stays.
			if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB"))
			{
				FieldMetadata f = DataDictionaryUtils.getFieldMetadata("CabecalhoNota", "AD_REQUISIT");
				
				if (f.getEntityType() == 2 && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))
					codRequisit = cabVO.asBigDecimal("AD_REQUISIT");
			}
			
			LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), 
					"TGFCAB", 18, 
					BigDecimalUtil.ZERO_VALUE, "", BigDecimal.ZERO, BigDecimal.ONE, 
					BigDecimal.ONE, BigDecimalUtil.ZERO_VALUE, codRequisit);
			
			liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
			liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));

			
			if (tipoOperacaoVO.asBoolean("EXIGELIB"))
			{
				LiberacaoAlcadaHelper.processarLiberacao(liberacao);
				
				// A pending request is added only when isLastUserCascata is false.
				if (liberacao.isPendente() && !liberacao.isLastUserCascata())
				{
					ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
					ctx.getBarramentoRegra().addMensagem("Liberação pendente para Confirmação.");
				}
			}
			else if ((Boolean) MGECoreParameter.getParameter("com.calcular.desconto.indenizacao"))
			{ // Só reprocessa quando já existe liberação do evento para a nota.
				// carregaLiberacao returns null when the note has no stored code-18 request, and
				// then nothing is reprocessed.
				LiberacaoLimiteVO liberacaoVO = LiberacaoAlcadaHelper.carregaLiberacao(cabVO.asBigDecimal("NUNOTA"), 
						"TGFCAB", 18, BigDecimalUtil.ZERO_VALUE);
				
				if (liberacaoVO != null)
				{
					LiberacaoAlcadaHelper.processarLiberacao(liberacao);
					
					if (liberacao.isPendente() && !liberacao.isLastUserCascata())
					{
						ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
						ctx.getBarramentoRegra().addMensagem("Liberação pendente para Confirmação.");
					}
				}
			}
			
			// The test reads the bus's whole request list, not just the request built here.
			if (!ctx.getBarramentoRegra().getLiberacoesSolicitadas().isEmpty() && !(Boolean) MGECoreParameter.getParameter("com.valida.evento18.ultimo"))
				ctx.setCancelar(true);
		}
	}
}
