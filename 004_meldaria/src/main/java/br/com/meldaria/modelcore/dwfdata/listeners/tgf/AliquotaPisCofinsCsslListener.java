/*
 * Validates, normalizes and audits tax rate records (PIS, COFINS, CSSL) as they are inserted,
 * updated or deleted. Insert and update round ALIQ and ALIQCRED to scale 4 and run the shared
 * validation; delete is blocked while a product still uses the last rate of a group. Every insert,
 * update and delete writes a row to HistAliquotaPisCofinsCssl for the user in session. On insert,
 * a core parameter can start a two-step counterpart flow. The first pass cancels the service and
 * signals the client. A later pass reads the client's JSON from the session and creates a second
 * rate.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

public class AliquotaPisCofinsCsslListener extends PersistenceEventAdapter {

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {

        DynamicVO aliquotaVO = (DynamicVO) event.getVo();

        // Rounding happens before validation, so the checks see the stored values; a missing ALIQ
        // or ALIQCRED becomes zero here rather than staying null.
        aliquotaVO.setProperty("ALIQ", BigDecimalUtil.getRounded(aliquotaVO.asBigDecimalOrZero("ALIQ"), 4));
        aliquotaVO.setProperty("ALIQCRED", BigDecimalUtil.getRounded(aliquotaVO.asBigDecimalOrZero("ALIQCRED"), 4));

        validation(aliquotaVO);

        // The counterpart flow runs only when this parameter is on, and before the history row, so
        // a cancelled service never reaches the audit insert.
        boolean incluirPisCofins = MGECoreParameter.getParameterAsBoolean("mgecom.inclui.aliquota.pis.cofins");
        if (incluirPisCofins) {
            lancarImpostoContraPartida();
        }
        // On insert the history records the new values.
        gerarHistoricoPisCofinsCssl((DynamicVO) event.getVo());
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {

        ModifingFields modField = event.getModifingFields();
        DynamicVO aliquotaVO = (DynamicVO) event.getVo();
        boolean reavaliar = false;

        // Unlike beforeInsert, validation runs here before rounding, so the checks see the values
        // as typed.
        validation(aliquotaVO);

        if (modField.isModifing("ALIQ")) {
            aliquotaVO.setProperty("ALIQ", BigDecimalUtil.getRounded(aliquotaVO.asBigDecimalOrZero("ALIQ"), 4));
            reavaliar = true;
        }

        if (modField.isModifing("ALIQCRED")) {
            aliquotaVO.setProperty("ALIQCRED", BigDecimalUtil.getRounded(aliquotaVO.asBigDecimalOrZero("ALIQCRED"), 4));
            reavaliar = true;
        }

        // The modifying-fields set is flagged only when ALIQ or ALIQCRED changed and was rounded;
        // an update of other fields leaves the flag untouched.
        if (reavaliar) {
            modField.setReavaliate(true);
        }

        // On update the history records the old VO, so each history row holds the state that was
        // replaced.
        gerarHistoricoPisCofinsCssl((DynamicVO) event.getOldVO());
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO aliquotaVO = (DynamicVO) event.getVo();
        String nomeImp = aliquotaVO.asString("NOMEIMP");

        // Counts the TGFIFE rows that share this tax name and group, to learn whether the record
        // being deleted is the group's last.
        NativeSql buscaQtdGrupoAliqSql = new NativeSql(event.getJdbcWrapper());
        buscaQtdGrupoAliqSql.appendSql(" SELECT COUNT(*) AS QTD ");
        buscaQtdGrupoAliqSql.appendSql("  FROM TGFIFE ");
        buscaQtdGrupoAliqSql.appendSql(" WHERE ");
        buscaQtdGrupoAliqSql.appendSql(" NOMEIMP = :NOMEIMP AND ");
        buscaQtdGrupoAliqSql.appendSql(" GRUPOIMP = :GRUPOIMP ");
        buscaQtdGrupoAliqSql.setNamedParameter("NOMEIMP", nomeImp);
        buscaQtdGrupoAliqSql.setNamedParameter("GRUPOIMP", aliquotaVO.asString("GRUPOIMP"));

        ResultSet rs = buscaQtdGrupoAliqSql.executeQuery();

        int qtdGrupoAliq = 0;
        if (rs.next()) {
            qtdGrupoAliq = rs.getInt("QTD");
        }

        rs.close();

        // The product check runs only when at most one row remains. Example: PIS group "A" with
        // two rows gives a count of 2, so the delete goes ahead without looking at products.
        if (qtdGrupoAliq <= 1) {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            // Each tax name maps to its own group column on Produto; any other name leaves the
            // filter null and skips the check.
            String filtroGrupoAliquota = null;
            if ("CSSL".equals(nomeImp)) {
                filtroGrupoAliquota = "this.GRUPOCSSL = ?";
            } else if ("PIS".equals(nomeImp)) {
                filtroGrupoAliquota = "this.GRUPOPIS = ?";
            } else if ("COFINS".equals(nomeImp)) {
                filtroGrupoAliquota = "this.GRUPOCOFINS = ?";
            }

            if (filtroGrupoAliquota != null) {
                Collection produtoServico = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Produto", filtroGrupoAliquota,
                        new Object[]{aliquotaVO.asString("GRUPOIMP")}));
                // Only the first linked product found is named in the error, even when several use
                // the group.
                if (!produtoServico.isEmpty()) {
                    DynamicVO produtoVO = (DynamicVO) produtoServico.iterator().next();
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04387",
                            new Exception(String.format("Não é possível excluir esta Alíquota, pois o Produto ou Serviço: \"%d - %s\" está vinculado a ela.",
                                    produtoVO.asLong("CODPROD"), produtoVO.asString("DESCRPROD"))));
                }
            }
        }

        // On delete the history records the values being removed.
        gerarHistoricoPisCofinsCssl((DynamicVO) event.getVo());
    }

    private void validation(DynamicVO aliquotaVO) throws Exception {
        // The name test holds when NOMEIMP occurs inside "PIS-COFINS", such as "PIS" or "COFINS",
        // but not "CSSL". compareTo returns -1, 0 or 1, so "== 1" means a Suframa rate above zero.
        // Example: ALIQSUFRAMA 1.65 with ALIQ 0 and PERCVLR "P" passes; the same with ALIQ 0.65,
        // or with PERCVLR "V", is rejected.
        if (("PIS-COFINS".indexOf(aliquotaVO.asString("NOMEIMP"))) > -1 && aliquotaVO.asBigDecimalOrZero("ALIQSUFRAMA").compareTo(BigDecimal.ZERO) == 1
                && (aliquotaVO.asBigDecimalOrZero("ALIQ").compareTo(BigDecimal.ZERO) != 0 || !"P".equals(aliquotaVO.asString("PERCVLR")))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06612", new Exception("Aliquota Suframa e Aliquota não podem ser preenchidas ao mesmo tempo"));
        }

        // A group such as " A" is refused; trailing or inner spaces are not tested.
        if (aliquotaVO.asString("GRUPOIMP").startsWith(" ")) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04388",
                    new PersistenceException("O valor do campo \"Grupo\" não pode começar com espaço em branco."));
        }

        // A credit rate is refused when ENTSAI is "S"; other ENTSAI values may carry one.
        if ("S".equals(aliquotaVO.asString("ENTSAI")) && aliquotaVO.asBigDecimalOrZero("ALIQCRED").intValue() != 0) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04389",
                    new PersistenceException("Alíq.p/Crédito só pode ser informada p/o tipo Entrada ou Ambos."));
        }

        // A value-type rate ("V") must not point to a table.
        if ("V".equals(aliquotaVO.asString("PERCVLR")) && aliquotaVO.asBigDecimalOrZero("CODTAB").intValue() != 0) {
            throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04390",
                    new PersistenceException("Tabela não pode ser usada com alíquota em valor."));
        }

        if ("V".equals(aliquotaVO.asString("PERCVLR"))) {
            // For value-type rates only CST 3 and 99 are accepted. A CSSL record with any other
            // CST gets its own message; every other tax name gets the CST message.
            int cst = aliquotaVO.asBigDecimal("CST").intValue();
            if (cst != 3 && cst != 99) {
                if ("CSSL".equals(aliquotaVO.asString("NOMEIMP"))) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E06613", new Exception("Para imposto CSLL o campo tipo alíquota deve ser usado com a opção percentual."));
                } else {
                    throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04391",
                            new PersistenceException("Somente Cód.Sit.Tributária 3 e 99 podem usar Alíquota do tipo Valor."));
                }
            }
        }

    }

    private void lancarImpostoContraPartida() throws Exception {
        ServiceContext ctx = ServiceContext.getCurrent();
        // The block runs only when the client registered the counterpart event and the session
        // flag is still unset. The flag is set before saveAliquota creates another
        // AliquotaPisCofinsCssl, so a nested insert that reaches this method skips the block.
        if (ctx.clientEventIsRegistered("br.com.meldaria.mgecom.aliquota.contra.partida") &&
                JapeSession.getProperty("br.com.meldaria.mgecom.incluindo.imposto.contrapartida") == null) {

            JapeSession.putProperty("br.com.meldaria.mgecom.incluindo.imposto.contrapartida", true);
            // With no JSON payload in the session yet, the client event is queued and the service
            // is cancelled with ServiceCanceledException. This stops the current insert, so the
            // client can answer with the counterpart data on a later call.
            if (JapeSession.getProperty("br.com.meldaria.mgecom.propertie.pis.cofins") == null) {

                ctx.addClientEvent("br.com.meldaria.mgecom.aliquota.contra.partida", null);
                throw (ServiceCanceledException) SKError.registry(TSLevel.ERROR, "CORE_E06614", new ServiceCanceledException());
            } else {
                // Gson fills PisCofins by matching JSON keys to its field names, so the payload
                // keys must be spelled exactly as those upper-case fields.
                PisCofins pisCofinsEntity = new Gson().fromJson(JapeSession.getPropertyAsString("br.com.meldaria.mgecom.propertie.pis.cofins"), AliquotaPisCofinsCsslListener.PisCofins.class);
                saveAliquota(pisCofinsEntity);
            }
        }
    }

    /**
     * Copies each PisCofins field onto a default AliquotaPisCofinsCssl VO and persists it as a
     * separate record; any field missing from the JSON is set to null.
     */
    private void saveAliquota(PisCofins pisCofins) throws Exception {
        EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
        DynamicVO vo = (DynamicVO) dwf.getDefaultValueObjectInstance("AliquotaPisCofinsCssl");

        vo.setProperty("NOMEIMP", pisCofins.getNOMEIMP());
        vo.setProperty("GRUPOIMP", pisCofins.getGRUPOIMP());
        vo.setProperty("CODEMP", pisCofins.getCODEMP());
        vo.setProperty("CODPARC", pisCofins.getCODPARC());
        vo.setProperty("ENTSAI", pisCofins.getENTSAI());
        vo.setProperty("RETEMFIN", pisCofins.getRETEMFIN());
        vo.setProperty("CST", pisCofins.getCST());
        vo.setProperty("ALIQ", pisCofins.getALIQ());
        vo.setProperty("REDBASE", pisCofins.getREDBASE());
        vo.setProperty("IVA", pisCofins.getIVA());
        vo.setProperty("ALIQCRED", pisCofins.getALIQCRED());
        vo.setProperty("VLRPAUTA", pisCofins.getVLRPAUTA());
        vo.setProperty("VLRPAUTACRED", pisCofins.getVLRPAUTACRED());
        vo.setProperty("CODTAB", pisCofins.getCODTAB());
        vo.setProperty("PERCVLR", pisCofins.getPERCVLR());
        vo.setProperty("CODTIPOPER", pisCofins.getCODTIPOPER());
        vo.setProperty("IPIINCBASE", pisCofins.getIPIINCBASE());
        vo.setProperty("PRODSEMTRIB", pisCofins.getPRODSEMTRIB());
        vo.setProperty("ALIQSUFRAMA", pisCofins.getALIQSUFRAMA());

        dwf.createEntity("AliquotaPisCofinsCssl", (EntityVO) vo);
    }

    private void gerarHistoricoPisCofinsCssl(DynamicVO cloneVO) throws Exception {

        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

        // The user is looked up by the session's user ID so the history row stores the user's name
        // (NOMEUSU), not the numeric ID.
        DynamicVO usuVO = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{AuthenticationInfo.getCurrent().getUserID()});

        DynamicVO histVO = converterParaHistoricoAliquota(cloneVO);
        // ID is cleared after the copy so the history row does not reuse an ID copied from the
        // source VO.
        histVO.setProperty("ID", null);
        histVO.setProperty("DHALTER", TimeUtils.getNow());
        histVO.setProperty("USUARIO", usuVO.asString("NOMEUSU"));
        entityFacade.createEntity("HistAliquotaPisCofinsCssl", (EntityVO) histVO);
    }

    /**
     * Builds a default history VO and copies into it only the properties whose names also exist on
     * the history entity; source properties with no matching name are dropped.
     */
    private DynamicVO converterParaHistoricoAliquota(DynamicVO originalVO)
            throws Exception {
        DynamicVO cloneVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance(
                "HistAliquotaPisCofinsCssl");
        Iterator<?> ite = originalVO.iterator();
        while (ite.hasNext()) {
            VOProperty voProperty = (VOProperty) ite.next();
            String fieldName = voProperty.getName();
            if (cloneVO.containsProperty(fieldName)) {
                cloneVO.setProperty(fieldName, voProperty.getValue());
            }
        }
        return cloneVO;
    }

    @SuppressWarnings("unused")
    private static class PisCofins {
        private String NOMEIMP;
        private String GRUPOIMP;
        private BigDecimal CODEMP;
        private BigDecimal CODPARC;
        private String ENTSAI;
        private String RETEMFIN;
        private BigDecimal CST;
        private BigDecimal ALIQ;
        private BigDecimal REDBASE;
        private BigDecimal IVA;
        private BigDecimal ALIQCRED;
        private BigDecimal VLRPAUTA;
        private BigDecimal VLRPAUTACRED;
        private BigDecimal CODTAB;
        private String PERCVLR;
        private BigDecimal CODTIPOPER;
        private String IPIINCBASE;
        private String PRODSEMTRIB;
        private BigDecimal ALIQSUFRAMA;

        public String getNOMEIMP() {
            return this.NOMEIMP;
        }

        public String getGRUPOIMP() {
            return this.GRUPOIMP;
        }

        public BigDecimal getCODEMP() {
            return this.CODEMP;
        }

        public BigDecimal getCODPARC() {
            return this.CODPARC;
        }

        public String getENTSAI() {
            return this.ENTSAI;
        }

        public String getRETEMFIN() {
            return this.RETEMFIN;
        }

        public BigDecimal getCST() {
            return this.CST;
        }

        public BigDecimal getALIQ() {
            return this.ALIQ;
        }

        public BigDecimal getREDBASE() {
            return this.REDBASE;
        }

        public BigDecimal getIVA() {
            return this.IVA;
        }

        public BigDecimal getALIQCRED() {
            return this.ALIQCRED;
        }

        public BigDecimal getVLRPAUTA() {
            return this.VLRPAUTA;
        }

        public BigDecimal getVLRPAUTACRED() {
            return this.VLRPAUTACRED;
        }

        public BigDecimal getCODTAB() {
            return this.CODTAB;
        }

        public String getPERCVLR() {
            return this.PERCVLR;
        }

        public BigDecimal getCODTIPOPER() {
            return this.CODTIPOPER;
        }

        public String getIPIINCBASE() {
            return this.IPIINCBASE;
        }

        public String getPRODSEMTRIB() {
            return this.PRODSEMTRIB;
        }

        public BigDecimal getALIQSUFRAMA() {
            return this.ALIQSUFRAMA;
        }
    }
}
