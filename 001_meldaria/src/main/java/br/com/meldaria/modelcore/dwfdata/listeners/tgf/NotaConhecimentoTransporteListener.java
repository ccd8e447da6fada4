/*
 * Enforces rules on transport-document notes tied to a note header (CabecalhoNota). Before insert,
 * update and delete it runs validarAlteracao, which may check the logged user's alter permission
 * on the header's movement type and then checks the header's CT-e status through ComercialUtils. A
 * delete then removes the note's RelacaoItemCTe rows. After insert and update,
 * validarCamposObrigatoriosCTe requires per-model fields when the header is a CT-e. Behaviour
 * depends on two JapeSession properties read at call time: the central-notes flag and the
 * note-being-cancelled flag.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;

public class NotaConhecimentoTransporteListener extends PersistenceEventAdapter {

    /**
     * Verifica se o usuário logado tem permissão para incluir nota com o documento apropriado.
     */
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        // With isUpdate false the barcode-only exemption in validarAlteracao never applies, so the
        // status check runs unless the note is being cancelled.
        validarAlteracao(event, false);
    }

    /**
     * Verifica se o usuário logado tem permissão para alterar nota com o documento apropriado.
     */
    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        validarAlteracao(event, true);
    }

    /**
     * Verifica se o usuário logado tem permissão para excluir nota com o documento apropriado.
     */
    @Override
    public void beforeDelete(PersistenceEvent event) throws Exception {
        // Validation runs before the item removal, so a refused delete removes no items; items are
        // matched on NUNOTA and on SEQNOTA equal to this note's SEQUENCIA.
        validarAlteracao(event, false);

        // Deletar todos os itens da nota conhecimento transporte
        DynamicVO nctVO = (DynamicVO) event.getVo();
        FinderWrapper itensNCT = new FinderWrapper("RelacaoItemCTe", "this.NUNOTA = ? AND this.SEQNOTA = ?",
            new Object[] { nctVO.asBigDecimal("NUNOTA"), nctVO.asBigDecimal("SEQUENCIA") });
        EntityFacadeFactory.getDWFFacade().removeByCriteria(itensNCT);
    }

    @Override
    public void afterInsert(PersistenceEvent event) throws Exception {
        validarCamposObrigatoriosCTe(event);
    }

    @Override
    public void afterUpdate(PersistenceEvent event) throws Exception {
        validarCamposObrigatoriosCTe(event);
    }

    /**
     * Uses the header found by NUNOTA for both checks. The permission check runs only when the
     * session property EhCentralNotas is the string "true". The status check is skipped for an
     * update touching only SEGCODBAR, or while NotaSendoCancelada is "S".
     */
    private void validarAlteracao(PersistenceEvent event, boolean isUpdate) throws Exception {
        DynamicVO notaConhecTranspVO = (DynamicVO) event.getVo();

        DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota",
            new Object[] { notaConhecTranspVO.asBigDecimal("NUNOTA") });

        boolean ehCentralNotas = "true".equals((String) JapeSession.getProperty("br.com.meldaria.mgecomercial.gradeconhecimento.EhCentralNotas"));
        if (ehCentralNotas) {

            String tipMov = cabVO.asString("TIPMOV");
            boolean isConfirmada = "L".equals(cabVO.asString("STATUSNOTA"));
            BigDecimal codUsu = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");
            ComercialUtils.TipoMovimentoAccess tipMovAcess = ComercialUtils.getTipoMovimentoWithAccess(tipMov, codUsu);
            // Permission is required only for a header whose STATUSNOTA is L and whose movement
            // type came back with access data; a null access or null authorization lets the change
            // through without this check.
            if (isConfirmada && tipMovAcess != null) {
                MGEAuthorizationManager.MGEResourceAuthorization autho = tipMovAcess.getAuthorization();
                if (autho != null) {
                    // Authorization right A is the one demanded here; its absence raises
                    // CORE_E05464 naming the movement type's description.
                    if (!autho.hasAuthorization("A")) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E05464", new IllegalStateException(
                            "O usuário logado não possui permissão para alterar o documento " + "\"" + tipMovAcess.getTipoMovimento().getDescricao() + "\"" + "."));
                    }
                }
            }
        }

        // True only on update when SEGCODBAR is the sole modified field; for example, changing
        // SEGCODBAR and OBS together gives size 2, and the status check still runs.
        boolean alterandoApenasSegCodBarra = isUpdate && event.getModifingFields().containsKey("SEGCODBAR") && event.getModifingFields().size() == 1;
        // The cancellation property defaults to "N" when absent, so the status check runs unless
        // the session has it set to "S".
        if (!alterandoApenasSegCodBarra && !"S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada", "N"))) {

            ComercialUtils.validarStatusAlteracaoCTe(cabVO);
        }
    }

    /**
     * Faz as validações dos campos obrigatórios para modelos de documentos de CT-e.
     * 
     * @param event
     * @throws Exception
     */
    private void validarCamposObrigatoriosCTe(PersistenceEvent event) throws Exception {
        DynamicVO nctVO = (DynamicVO) event.getVo();

        // Checks apply only when ComercialUtils.ehCTE accepts the header.
        DynamicVO cteVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nctVO.asBigDecimal("NUNOTA"));
        if (ComercialUtils.ehCTE(cteVO)) {
            int codModDoc = nctVO.asInt("CODMODDOC");
            // Models 1 and 4 require six value fields, tested in a fixed order so that only the
            // first null one is reported; model 55 requires a non-empty CHAVENFE; every other
            // model passes unchecked.
            switch (codModDoc) {
                case 1:
                case 4:
                    if (nctVO.asBigDecimal("BASEICMS") == null) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E05466",
                            new Exception("O campo " + "\"" + "Base ICMS" + "\"" + " deve ser informado para o modelo de documento " + codModDoc + "."));
                    }

                    if (nctVO.asBigDecimal("VLRICMS") == null) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E05467", new Exception(
                            "O campo " + "\"" + "Valor ICMS" + "\"" + " deve ser informado para o modelo de documento " + codModDoc + "."));
                    }

                    if (nctVO.asBigDecimal("BASEST") == null) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E05468", new Exception(
                            "O campo " + "\"" + "Base substit." + "\"" + " deve ser informado para o modelo de documento " + codModDoc + "."));
                    }

                    if (nctVO.asBigDecimal("VLRST") == null) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E05469", new Exception(
                            "O campo " + "\"" + "Valor substit." + "\"" + " deve ser informado para o modelo de documento " + codModDoc + "."));
                    }

                    if (nctVO.asBigDecimal("VLRTOTPROD") == null) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E05470", new Exception("O campo " + "\"" + "Valor Total dos produtos" + "\"" + " deve ser informado para o modelo de " + "documento " + codModDoc + "."));
                    }

                    if (nctVO.asBigDecimal("CFOP") == null) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E05471", new Exception(
                            "O campo " + "\"" + "CFOP" + "\"" + " deve ser informado para o modelo de documento " + codModDoc + "."));
                    }
                    break;
                case 55:
                    // se for NF-e, a chave da NF-e é requerida

                    if (StringUtils.isEmpty(nctVO.asString("CHAVENFE"))) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E05465",
                            new Exception("O campo " + "\"" + "Chave NF-e" + "\"" + " deve ser informado para o modelo de " + "documento " + codModDoc + "."));
                    }
                    break;
                default:
                    break;
            }
        }
    }

}
