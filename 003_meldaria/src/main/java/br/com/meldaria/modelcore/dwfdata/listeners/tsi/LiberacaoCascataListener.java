/*
 * Checks cascade-release rows before they are saved, rejecting them with a PersistenceException.
 * On insert both checks run. On update, each check runs only when one of its own fields changes.
 * One check ties the type to the releasing user: type "U" needs a user and other types must have
 * none. The other asks LiberacaoHelper whether that user has authority for the row's event and
 * maximum value.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.eventos.liberacao.LiberacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

/**
 * somente valida o usuário se possui alçada para o valor máximo atribuído e se usuário está preenchido
 */
public class LiberacaoCascataListener extends PersistenceEventAdapter {

    /**
     * The type/user rule runs first, so a type "U" row with no user fails on that rule and never
     * reaches the authority lookup.
     */
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        validarUsuarioLiberador(vo);
        validarAlcadaUsuario(event);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        ModifingFields modifingFields = event.getModifingFields();
        // CODUSULIB is in both field lists, so changing the user reruns both checks, while
        // changing only TIPO skips the authority check.
        if (modifingFields.isModifingAny("TIPO,CODUSULIB")) {
            validarUsuarioLiberador(vo);
        }
        if (modifingFields.isModifingAny("VLRMAX,CODUSULIB")) {
            validarAlcadaUsuario(event);
        }
    }

    private void validarAlcadaUsuario(PersistenceEvent event) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        DynamicVO vo = (DynamicVO) event.getVo();
        BigDecimal codUsuLib = vo.asBigDecimalOrZero("CODUSULIB");
        // A null or zero user skips the authority check; validarUsuarioLiberador alone decides
        // whether a user is required.
        if (codUsuLib.intValue() == 0) {
            return;
        }
        if (!LiberacaoHelper.usuarioPossuiAlcada(event.getJdbcWrapper(), codUsuLib, vo.asInt("EVENTO"), vo.asBigDecimal("VLRMAX"))) {
            // The user's name is read only on failure, just to build the message.
            DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuLib});
            throw new PersistenceException("O usuário " + codUsuLib + " - " + usuarioVO.asString("NOMEUSU") + " não possui alçada para o evento " + vo.asBigDecimal("EVENTO") + " com o valor de " + BigDecimalUtil.formatCurrency(vo.asBigDecimal("VLRMAX"),2));
        }
    }

    private void validarUsuarioLiberador(DynamicVO vo) throws Exception {
        int codUsuLib = vo.asInt("CODUSULIB");
        String tipo = vo.asString("TIPO");
        // TIPO "U" with CODUSULIB 0 fails here; TIPO "G" with CODUSULIB 5 fails below.
        if ("U".equals(tipo) && codUsuLib == 0) {
            throw new PersistenceException("Quando o Tipo for \"Usuário\" é necessário informar um \"Usuário Aprovação\" válido.");
        }
        if (!"U".equals(tipo) && codUsuLib != 0) {
            throw new PersistenceException("Quando o Tipo for diferente de \"Usuário\" não pode ser informado o \"Usuário Aprovação\".");
        }
    }
}
