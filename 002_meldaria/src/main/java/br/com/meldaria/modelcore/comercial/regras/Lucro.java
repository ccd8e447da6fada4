/*
 * Validates a note header's profit before it is inserted or updated. Confirmation of a complement
 * note is skipped, and so is confirmation of a note on the fiscal-printer operation type.
 * Otherwise the profit and sale value from MargemContribuicaoHelper are compared against the
 * LUCROMIN percentage of the negotiation type. A shortfall either throws or, when the
 * release-limit parameter is on, submits an event 19 release request. Each margin lookup opens and
 * closes its own JDBC session.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class Lucro extends RegraAdapter
{

    @Override
	public void beforeInsert(ContextoRegra ctx) throws Exception
	{
        // Insert and update share one validation, so every save of the header is checked again.
        validarLucro(ctx);
	}

	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception
	{
		validarLucro(ctx);
	}

    /**
     * Reads the note's profit by NUNOTA inside a session opened here and closed in the finally
     * block, even when the lookup throws.
     */
    private double getVlrLucroNota(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception
    {
        JdbcWrapper jdbcWrapper = null;

        try
        {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            MargemContribuicaoHelper margemHelper = new MargemContribuicaoHelper(jdbcWrapper);
            return margemHelper.getLucroNota(cabVO.asBigDecimal("NUNOTA"));
        }
        finally
        {
            // The null check covers getJdbcWrapper itself failing, when no session was opened.
            if (jdbcWrapper != null)
            {
                jdbcWrapper.closeSession();
            }
        }
    }

    /**
     * Same session pattern as getVlrLucroNota, returning the sale value that is the base for the
     * minimum profit.
     */
    private double getVenda(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception
    {
        JdbcWrapper jdbcWrapper = null;

        try
        {
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            MargemContribuicaoHelper margemHelper = new MargemContribuicaoHelper(jdbcWrapper);
            return margemHelper.getVlrVenda(cabVO.asBigDecimal("NUNOTA"));
        }
        finally
        {
            if (jdbcWrapper != null)
            {
                jdbcWrapper.closeSession();
            }
        }
    }

    private void validarLucro(ContextoRegra ctx) throws Exception {
    	boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
    	boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);

    	// Confirming a complement note skips the check entirely and leaves any stored request
    	// untouched.
    	if (confirmando && ehNotaComplemento)
    		return;

    	DynamicVO cabVO = ctx.getPrePersistEntityState().getNewVO();

    	if (confirmando) {
    		int topImpressoraFiscal = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter("com.top.impressao.cupomfiscal")).intValue();
    		// A zero CODTIPOPER never matches, so an unset parameter, read as zero, skips nothing.
    		if ((cabVO.asInt("CODTIPOPER") != 0) && (cabVO.asInt("CODTIPOPER") == topImpressoraFiscal))
    			return;
    	}

    	EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    	EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");

    	// A transient VO is populated from the DAO first, so the TipoNegociacao relation read next
    	// can be resolved.
    	if (((Boolean) cabVO.getProperty("_$transient_vo_")).booleanValue()) {
    		dao.populateDeattachedValueObject(cabVO, null, true);
    	}

    	DynamicVO tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
    	double lucroMinimo = tipoNegociacaoVO.asDouble("LUCROMIN");

    	// A note is exempt if TIPMOV is not found in the string V,P,L, there is no CODTIPVENDA, or
    	// LUCROMIN is zero; any earlier event 19 request for the note is then removed.
    	if (("V,P,L,".indexOf(cabVO.asString("TIPMOV")) == -1) || (cabVO.asInt("CODTIPVENDA") == 0) || (lucroMinimo == 0D)) {
    		LiberacaoAlcadaHelper.apagaSolicitacoEvento(19, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
    		return;
    	}

    	double totalNota = BigDecimalUtil.getRoundedDouble(getVenda(cabVO, dwfEntityFacade), 2);
    	// The minimum is a percentage of the sale value. For example, a sale of 1000.00 with
    	// LUCROMIN 15 gives 150.00, and a profit of 120.00 falls below it.
    	double minimo = BigDecimalUtil.getRoundedDouble(((totalNota * lucroMinimo) / 100), 2);
    	double lucro = BigDecimalUtil.getRoundedDouble(getVlrLucroNota(cabVO, dwfEntityFacade), 2);

    	boolean apagar = true;
    	if (lucro < minimo) {
    		String mensagem = "Lucro: " + BigDecimalUtil.getRoundedDouble(lucro, 2) + "\n" + "Mínimo no tipo de negociação: " + BigDecimalUtil.getRoundedDouble(minimo, 2) + "\n\n"
 		           			+ "Lucro abaixo do permitido no tipo de negociação!";
    		// Without the release-limit parameter, the shortfall is a hard error and aborts the
    		// save.
    		boolean usaLiberacaoLimite = (Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite");
    		if (!usaLiberacaoLimite) {
    			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E03363", new IllegalStateException(mensagem));
    		}

    		apagar = false;
    		// The minimum goes to the release request as a negative number, e.g. 150.00 becomes
    		// -150.00.
    		minimo *= -1;
    		BigDecimal codRequisit = ctx.getBarramentoRegra().getAuthInfo().getUserID();
    		// The requester defaults to the logged-in user and is replaced by AD_REQUISIT when
    		// that column exists on TGFCAB and holds a value.
    		if (DataDictionaryUtils.campoExisteEmTabela("AD_REQUISIT", "TGFCAB") && !BigDecimalUtil.isEmpty(cabVO.asBigDecimal("AD_REQUISIT")))
    			codRequisit = cabVO.asBigDecimal("AD_REQUISIT");

    		LiberacaoSolicitada liberacao = new LiberacaoSolicitada(cabVO.asBigDecimal("NUNOTA"), "TGFCAB", 19, BigDecimalUtil.ZERO_VALUE, null, BigDecimalUtil.valueOf(minimo), BigDecimal.valueOf(totalNota), BigDecimalUtil.valueOf(lucro),
    											BigDecimalUtil.ZERO_VALUE, codRequisit);
    		liberacao.setCodCenCus(cabVO.asBigDecimal("CODCENCUS"));
    		liberacao.setCodTipOper(cabVO.asBigDecimal("CODTIPOPER"));
    		liberacao.setPorcentagem(BigDecimal.valueOf(lucroMinimo));
    		LiberacaoAlcadaHelper.processarLiberacao(liberacao);

    		// Only a request that is still pending is attached to the rule bus with a warning
    		// message.
    		if (liberacao.isPendente()) {
    			ctx.getBarramentoRegra().addLiberacaoSolicitada(liberacao);
   				ctx.getBarramentoRegra().addMensagem(mensagem + " Há liberação pendente.");
    		}
    	}
    	// Still true only when the profit meets the minimum, so any stale event 19 request is
    	// cleared.
    	if (apagar) {
    		LiberacaoAlcadaHelper.apagaSolicitacoEvento(19, cabVO.asBigDecimal("NUNOTA"), "TGFCAB");
    	}
    }
}
