package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.Collection;

/**
 * Preenche a versão da TOP (DHTIPOPER) nos cadastros de base de cálculo ST e Média de Venda.
 * Os Objetivos são:
 * <ul>
 * <li>Identificar o tipo de TOP atual</li>
 * <li>Baseado no Código TOP e Versão TOP devolver o tipo atual</li>
 * </ul>
 * Basicamente iremos fazer uma segunda pesquisa na TGFTOP utilizando o código TOP informada. Desta pesquisa retomamos o
 * DHALTER (versão da TOP atual).
 */
public class BaseStMediaVendaTopListener extends PersistenceEventAdapter {

    /**
     * Listener Antes de inserir a alteração de média de venda.<br>
     * Identificamos o código da TOP e a versão atual da mesma.
     *
     * @param event
     *
     * @see #beforeInsert(br.com.meldaria.jape.event.PersistenceEvent)
     */
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO mediaVO = (DynamicVO) event.getVo();

        validaTop(mediaVO);
    }

    /**
     * Listener Após de inserir a alteração de média de venda.<br>
     * Identificamos o código da TOP e a versão atual da mesma.
     *
     * @param event
     *
     * @see #beforeInsert(br.com.meldaria.jape.event.PersistenceEvent)
     */
    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        // After insert this does nothing when beforeInsert already filled DHTIPOPER.
        DynamicVO mediaVO = (DynamicVO) event.getVo();
        validaTop(mediaVO);
    }

    /**
     * @param mediaVO VO do registro cuja versão da TOP será preenchida
     */
    private void validaTop(DynamicVO mediaVO) throws Exception {
        TipoOperacaoVO topVO = null;

        // Filled only when empty, so a version set by the caller is kept.
        if ( mediaVO.asTimestamp("DHTIPOPER") == null ) {
            // Picks the current version of the TOP, the row with the latest DHALTER for this
            // CODTIPOPER.
            FinderWrapper finderTOP = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? and this.DHALTER = (select max(tpo.dhalter) from tgftop tpo where tpo.codtipoper = this.CODTIPOPER)", new Object[]{mediaVO.asBigDecimal("CODTIPOPER")});
            Collection tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTOP,TipoOperacaoVO.class);
            // An unknown TOP code aborts the save.
            if ( tops.isEmpty() ) {
                throw (IllegalStateException) SKError.registry( TSLevel.ERROR, "CORE_E00916", new IllegalStateException("TOP não encontrada."));
            }
            topVO = (TipoOperacaoVO) tops.iterator().next();
            mediaVO.setProperty("DHTIPOPER", topVO.getDHALTER());
        }
    }
}
