/*
 * Confirms the note given as NUNOTA and reports whether it ended with status "L". set stores the
 * note number and an optional authenticating user code. execute calls registry with that code,
 * opens a JDBC session and runs the confirmation through CACHelper. It then groups any requested
 * approvals by approver, sends notifications for them over the same session, and reads the note's
 * STATUSNOTA. The finally block calls unregistry and then closes the session, and exceptions from
 * confirmation reach the caller.
 */
package br.com.meldaria.platform.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;
import br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ConfirmacaoNotaService extends AbstractPlatformService {
    private BigDecimal codUsuAuth;
    private BigDecimal nuNota;
    /**
     * Obtained when the instance is created and used only for the final note lookup.
     */
    private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    public void set(String name, Object value) {
        try {
            // Names match case-insensitively; an unsupported name or a failed conversion ends as
            // an IllegalStateException under CORE_E02378.
            if (name.equalsIgnoreCase("NUNOTA")) {
                this.nuNota = value == null ? null : new BigDecimal(value.toString());
            } else if (name.equalsIgnoreCase("CODUSUAUTHINFO")) {
                this.codUsuAuth = value == null ? null : new BigDecimal(value.toString());
            } else {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E02379",
                        new IllegalArgumentException("Argumento não suportado por este serviço: " + name));
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E02378", new IllegalStateException(e));
        }
    }

    public Object execute() throws Exception {
        return confirmarNota();
    }

    private Map<String, Object> confirmarNota() throws Exception {
        Map<String, Object> result = new HashMap<String, Object>();
        JdbcWrapper jdbc = null;
        try {
            // registry runs only when CODUSUAUTHINFO was set, and the finally block repeats this
            // check, so each registry call is paired with unregistry.
            if (this.codUsuAuth != null) {
                registry(codUsuAuth);
            }

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            CACHelper cacHelper = new CACHelper();
            BarramentoRegra regra = cacHelper.processarConfirmacao(this.nuNota, false);

            Collection liberacoes = regra.getLiberacoesSolicitadas();
            // Notifications are sent only when the confirmation returned at least one requested
            // approval.
            if ((liberacoes != null) && (!liberacoes.isEmpty())) {
                HashMap<BigDecimal, ArrayList<DynamicVO>> liberadores = montarLiberacoesPorUsuario(liberacoes);

                LiberacaoAlcadaHelper helper = new LiberacaoAlcadaHelper();
                LiberacaoAlcadaHelper.enviarNotificacoes(liberadores, jdbc);
            }

            DynamicVO notaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{this.nuNota});
            // STATUSNOTA "L" gives CONFIRMADA "S"; any other value, such as "A", gives "N".
            result.put("CONFIRMADA", "L".equals(notaVO.asString("STATUSNOTA")) ? "S" : "N");

        } finally {

            if (this.codUsuAuth != null) {
                unregistry();
            }

            JdbcWrapper.closeSession(jdbc);
        }
        return result;
    }

    /**
     * Groups approval records by approver code and skips entries whose approver is null. For
     * approvers 5, 5, 9 the map is {5: [first, second], 9: [third]}, and each list follows the
     * collection's iteration order.
     */
    private HashMap<BigDecimal, ArrayList<DynamicVO>> montarLiberacoesPorUsuario(Collection<LiberacaoSolicitada> libs) throws Exception {
        HashMap<BigDecimal, ArrayList<DynamicVO>> liberacaoPorUsuario = new HashMap();
        for (LiberacaoSolicitada lib : libs) {
            BigDecimal codUsuLib = lib.getLiberador();
            if (codUsuLib != null) {
                // Each requested approval is looked up as a persistent entity by key, table, event
                // and sequence, and its value object is what gets grouped.
                PersistentLocalEntity liberacaoEntity = LiberacaoAlcadaHelper.buscaTSILIB(lib.getChave(), lib.getTabela(), lib.getEvento(), lib.getSequencia());
                ArrayList<DynamicVO> grupoLibs = (ArrayList) liberacaoPorUsuario.get(codUsuLib);
                if (grupoLibs == null) {
                    grupoLibs = new ArrayList();
                    liberacaoPorUsuario.put(codUsuLib, grupoLibs);
                }
                grupoLibs.add((DynamicVO) liberacaoEntity.getValueObject());
            }

        }
        return liberacaoPorUsuario;
    }
}
