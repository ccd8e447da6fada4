/*
 * On note header update with com.usa.liberacao.limite on, requests code-44 approval for every
 * operation type marked EXIGELIBSEMPRE = "S". Total and current values are the note value rounded
 * to two decimals. Pending requests go to the rule bus with a message.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class LiberacaoConfirmacaoEvento44 extends RegraAdapter
{
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception
	{
		boolean usaLiberacaoLimite = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
		
		if (usaLiberacaoLimite)
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");
			DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();
			
			dao.populateDeattachedValueObject(cabVO, null, true);
			
			DynamicVO tipoOperacaoVO = (DynamicVO) cabVO.asDymamicVO("TipoOperacao");

			if ("S".equals(tipoOperacaoVO.asString("EXIGELIBSEMPRE")))
			{
				BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
				
				// Unlike the confirmation rule, AD_REQUISIT replaces the user whenever the column
				// exists and holds a value, without checking its metadata type.
				if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))
					codRequisit = cabVO.asBigDecimal("AD_REQUISIT");

				// A null VLRNOTA becomes zero before rounding to two decimals.
				BigDecimal vlrNota = BigDecimalUtil.getRounded(cabVO.asBigDecimalOrZero("VLRNOTA"), 2);
				
				// Header-level request with sequence zero, limit zero and liberador zero; total
				// and current both carry the rounded note value.
				LiberacaoSolicitada solicitacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"),
					"TGFCAB", 44, BigDecimal.ZERO,
					"", BigDecimal.ZERO, vlrNota, vlrNota, BigDecimal.ZERO, codRequisit);
				
				solicitacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
				solicitacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));

				LiberacaoAlcadaHelper.processarLiberacao(solicitacao);

				if (solicitacao.isPendente())
				{
					ctx.getBarramentoRegra().addLiberacaoSolicitada(solicitacao);
					ctx.getBarramentoRegra().addMensagem("TOP marcada para Sempre exigir liberação. Há liberação pendente.");
				}
			}
		}
	}
}
