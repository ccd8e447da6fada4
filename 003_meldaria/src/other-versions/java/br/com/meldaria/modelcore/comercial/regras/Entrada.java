/*
 * Before a note header is updated, checks that the down payment recorded for the note reaches the
 * minimum percentage set on its negotiation type. The check applies only when that percentage is
 * positive and the operation type's ATUALFIN is nonzero. The header is repopulated through the
 * CabecalhoNota DAO so its TipoNegociacao and TipoOperacao references can be read. A shortfall
 * throws IllegalArgumentException carrying the required value.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class Entrada extends RegraAdapter {
    @Override
    public void beforeUpdate(ContextoRegra ctx) throws Exception {
        // Não valida durante a confirmação de uma nota de complemento.
        boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
        boolean ehNotaComplemento = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.complemento", false);
        // Both session flags must be set to skip the check; confirming an ordinary note, or
        // editing a complement note, is still validated.
        if (confirmando && ehNotaComplemento) {
            return;
        }

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cabVO = (DynamicVO) ctx.getPrePersistEntityState().getNewVO();
        EntityDAO dao = dwfEntityFacade.getDAOInstance("CabecalhoNota");        
        dao.populateDeattachedValueObject(cabVO, null, true);

        DynamicVO tipoNegociacaoVO = cabVO.asDymamicVO("TipoNegociacao");
        DynamicVO tipoOperacaoVO = cabVO.asDymamicVO("TipoOperacao");

        double vlrEntrada = 0;
        if ((tipoNegociacaoVO.asDouble("PERCMINENTRADA")) > 0.0 && tipoOperacaoVO.asInt("ATUALFIN") != 0) {
            // The minimum is PERCMINENTRADA percent of VLRNOTA minus VLRJURO, rounded to scale 2:
            // VLRNOTA 1000, VLRJURO 100 and PERCMINENTRADA 10 give (900 * 10) / 100 = 90.00.
            vlrEntrada = BigDecimalUtil.getRoundedDouble((cabVO.asDouble("VLRNOTA") - cabVO.asDouble("VLRJURO")) * tipoNegociacaoVO.asDouble("PERCMINENTRADA") / 100, 2);
            // Only an entry strictly below the minimum fails, so 90.00 recorded against a 90.00
            // minimum passes.
            if (ComercialUtils.getValorEntrada(cabVO.asBigDecimal("NUNOTA")).doubleValue() < vlrEntrada) {
                DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(new Locale("pt", "BR"));
                df.applyLocalizedPattern("###.##0,00");
                throw new IllegalArgumentException("Valor da Entrada deve ser no mínimo " + vlrEntrada + "!");
            }
        }
    }

}
