/*
 * Validates countries before they are saved. Updates are refused when the row's old CODPAIS is
 * zero. Both insert and update reject an ABREVIATURA that begins with a space. Inserts also query
 * Pais through the DWF facade and refuse a DESCRICAO, an ABREVIATURA or a given CODPAISFIS that
 * another row already has, stopping at the first conflict. Uniqueness is checked on insert only.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;

import javax.naming.OperationNotSupportedException;

/**
 * Listeners para a entidade Pais.
 */
  public class PaisListener extends PersistenceEventAdapter {

    @Override
    public void beforeUpdate(final PersistenceEvent event) throws Exception {
        DynamicVO paisVO = (DynamicVO) event.getVo();
        // The old key value is checked, so country zero stays protected even when an update tries
        // to change CODPAIS away from zero.
        if (BigDecimal.ZERO.equals(event.getModifingFields().getOldValue("CODPAIS"))) {
            throw (OperationNotSupportedException) SKError.registry(TSLevel.ERROR, "CORE_E03350", new OperationNotSupportedException("Não é permitido fazer alterações no País 0."));
        }
        // Only a leading space is checked: " BR" is rejected, while "BR " with a trailing space is
        // accepted.
        if ((paisVO.asString("ABREVIATURA")).startsWith(" ")) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03351", new PersistenceException("O valor do campo \"Pais->Abreviatura\" não pode começar com espaço em branco."));
        }
    }

    @Override
    public void beforeInsert(final PersistenceEvent event) throws Exception {
        DynamicVO paisVO = (DynamicVO) event.getVo();
        final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        // validacao campo abreviatura
        if ((paisVO.asString("ABREVIATURA")).startsWith(" ")) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03352", new PersistenceException("O valor do campo \"Pais->Abreviatura\" não pode começar com espaço em branco."));
        }

        // Validacao campo DESCRICAO
        Collection descricaoPais = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Pais", "this.DESCRICAO = ?", new Object[] { paisVO.asString("DESCRICAO") }));
        if (!descricaoPais.isEmpty()) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03353", new PersistenceException("Registro já existente com esta descrição."));
        }

        // Validacao campo abreviatura
        Collection abreviaturaPais = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Pais", "this.ABREVIATURA = ?", new Object[] { paisVO.asString("ABREVIATURA") }));
        if (!abreviaturaPais.isEmpty()) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03354", new PersistenceException("Registro já existente com esta abreviatura."));
        }

        // Validacao campo domicilio fiscal pais
        if (paisVO.asBigDecimal("CODPAISFIS") != null) {

            Collection domicilioFiscalPais = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Pais", "this.CODPAISFIS = ?", new Object[] { paisVO.asBigDecimalOrZero("CODPAISFIS") }));
            if (!domicilioFiscalPais.isEmpty()) {
                throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E03355", new PersistenceException("Registro já existente com este País Domicílio Fiscal."));
            }

        }

    }

}
