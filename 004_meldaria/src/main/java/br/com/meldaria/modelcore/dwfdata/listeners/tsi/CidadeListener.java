/*
 * Validates city records before they are saved and keeps dependent partner data in step. Inserts
 * need a UF, a CODCID that fits an int, a new NOMECID and UF pair, and a valid CODMUNFIS. They
 * also refuse both JSON options set at once. Updates refuse city 0, recheck CODMUNFIS, turn empty
 * coordinates into null when the name or UF changes, and keep the JSON options exclusive. When
 * checkout is installed, updates also flag the city's partners in TGFPAR. Deletes are blocked by
 * ISS rates and, when a parameter is on, by partner delivery complements. A parameter chooses
 * between the IBGE table check in validaComTabelaIBGE and a check-digit test.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.util.CheckoutUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorMunicipioDomicilioFiscal;

import java.math.BigDecimal;
import java.util.Collection;

import javax.naming.OperationNotSupportedException;

public class CidadeListener extends PersistenceEventAdapter {

    /**
     * Only ever sets ATUNUVERSAO to S and never back to N, so a record whose flag is already S
     * keeps it even when none of these five fields change.
     */
    private void validaAtualizacaoNUVERSAO(PersistenceEvent event, DynamicVO vo) throws Exception {
        ModifingFields modFields = event.getModifingFields();

        if (modFields.isModifing("UF") || modFields.isModifing("NOMECID") || modFields.isModifing("DDD")
                || modFields.isModifing("DESCRICAOCORREIO") || modFields.isModifing("CODMUNFIS")) {
            vo.setProperty("ATUNUVERSAO", "S");
        }
    }

    private void atualizaParceirosComCidade(JdbcWrapper jdbc, DynamicVO vo) throws Exception {
        NativeSql queTGFPAR = new NativeSql(jdbc);
        try {
            StringBuilder query = new StringBuilder();
            // Flags every partner whose CODCID is this city, using the city id of the record being
            // saved.
            query.append("UPDATE TGFPAR SET ATUNUVERSAO = 'S' WHERE CODCID = :CODCID");
            queTGFPAR.appendSql(query.toString());
            queTGFPAR.setNamedParameter("CODCID", vo.getProperty("CODCID"));
            queTGFPAR.executeUpdate();
        } finally {
            // Released in finally so the statement is freed even when executeUpdate throws.
            NativeSql.releaseResources(queTGFPAR);
        }
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        // The old CODCID goes through getValueOrZero, so a null old value counts as 0 and the
        // update is refused just like an edit of city 0.
        if (BigDecimalUtil
                .getValueOrZero((BigDecimal) event.getModifingFields().getOldValue("CODCID")).intValue() == 0) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04847", (new OperationNotSupportedException("Não é permitido fazer alterações na Cidade 0.")));
        }

        // With the IBGE parameter on, CODMUNFIS is checked only when it changes. With it off, the
        // check digit is tested on every update, even when CODMUNFIS is untouched, and a missing
        // code is tested as zero.
        if (MGECoreParameter.getParameterAsBoolean("mgecore.validar.codmunfis.tab.ibge")) {
            if (event.getModifingFields().isModifing("CODMUNFIS")) {
                validaComTabelaIBGE(vo, true);
            }
        } else {
            if (!ValidadorMunicipioDomicilioFiscal.isValid(vo.asBigDecimalOrZero("CODMUNFIS"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04848", (new PersistenceException("Dígito verificador do \"Município de Domicílio Fiscal\" inválido.")));
            }
        }

        // nome ou UF alterados: latitude e longitude vazias viram nulas e os campos são reavaliados
        ModifingFields modifingField = event.getModifingFields();
        if (modifingField.isModifingAny("NOMECID,UF")) {
            vo.setProperty("LATITUDE", StringUtils.getEmptyAsNull(vo.getProperty("LATITUDE")));
            vo.setProperty("LONGITUDE", StringUtils.getEmptyAsNull(vo.getProperty("LONGITUDE")));

            modifingField.setReavaliate(true);
        }

        // Each of these two blocks fires only when its own field changes. Switching either option
        // on while the other is S is refused: for example, ENVITENSSEPJSON changing to S while
        // INFQTDVLRUNIJSON is S raises CORE_E04857.
        if (modifingField.isModifingAny("ENVITENSSEPJSON")) {
            if ("S".equals(vo.asString("ENVITENSSEPJSON")) && "S".equals(vo.asString("INFQTDVLRUNIJSON"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04857", new OperationNotSupportedException("Não é possível ativar a opção \"Enviar itens de NFS-e separados no Json\" se a opção "
                        + " \"Enviar quantidade e valor unitário no Json\" estiver ativa."));
            }
        }

        if (modifingField.isModifingAny("INFQTDVLRUNIJSON")) {
            if ("S".equals(vo.asString("INFQTDVLRUNIJSON")) && "S".equals(vo.asString("ENVITENSSEPJSON"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04858", new OperationNotSupportedException("Não é possível ativar a opção \"Enviar quantidade e valor unitário no Json\" se a opção "
                        + "\"Enviar itens de NFS-e separados no Json\" estiver ativa."));
            }
        }

        JdbcWrapper jdbc = event.getJdbcWrapper();

        // Runs after every validation above, so partners are only flagged once the update has
        // passed all checks.
        if (CheckoutUtil.temCheckoutInstalado(jdbc)) {
            validaAtualizacaoNUVERSAO(event, vo);
            // Reads the flag from the record, so a value left at S from earlier also flags the
            // partners again.
            if ("S".equals(vo.getProperty("ATUNUVERSAO"))) {
                atualizaParceirosComCidade(jdbc, vo);
            }
        }

    }

    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO vo = (DynamicVO) event.getVo();

        // UF is read as a number. A missing UF stops the insert before any lookup is made.
        if (vo.asBigDecimal("UF") == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04849", (new Exception("Não foi informada \"UF\" da cidade. Verifique!")));
        }

        // Compares CODCID with the BigDecimal rebuilt from its asInt form. A positive result means
        // the int form came out smaller, and that case is reported as exceeding 2147483647.
        if (vo.asBigDecimal("CODCID").compareTo(BigDecimal.valueOf(vo.asInt("CODCID"))) > 0) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E07898", (new Exception("O valor do Cód. Cidade deve ser menor do que 2147483647")));
        }
        // Any existing city with exactly this NOMECID and UF blocks the insert.
        Collection cidade = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Cidade", "this.NOMECID = ? AND this.UF = ?",
                new Object[]{vo.asString("NOMECID"), vo.asBigDecimal("UF")}));
        if (!cidade.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04850", (new PersistenceException("Já existe a cidade " + vo.asString("NOMECID") + " para esta UF ")));
        }

        // The IBGE table check runs only when the global parameter is on and the session property,
        // which defaults to false, is not set. Otherwise the check-digit test runs, with a missing
        // CODMUNFIS tested as zero.
        if (MGECoreParameter.getParameterAsBoolean("mgecore.validar.codmunfis.tab.ibge") && !JapeSession.getPropertyAsBoolean("mgecore.import.receita.nao.validar.codmunfis.tab.ibge", false)) {
            validaComTabelaIBGE(vo, false);
        } else {
            if (!ValidadorMunicipioDomicilioFiscal.isValid(vo.asBigDecimalOrZero("CODMUNFIS"))) {
                throw SKError.registry(TSLevel.ERROR, "CORE_E04851", (new PersistenceException("Dígito verificador do \"Município de Domicílio Fiscal\" inválido.")));
            }
        }

        // On insert, both options being S is refused no matter which one was set.
        if ("S".equals(vo.asString("INFQTDVLRUNIJSON")) && "S".equals(vo.asString("ENVITENSSEPJSON"))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04859", new OperationNotSupportedException("Não é possível incluir a cidade com ambas as opções "
                    + "\"Enviar quantidade e valor unitário no Json\" e \"Enviar itens de NFS-e separados no Json\" marcadas."));
        }
    }

    public void beforeDelete(PersistenceEvent event) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO vo = (DynamicVO) event.getVo();

        // Any ISS rate row that points at this city blocks the deletion.
        Collection iss = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("AliquotaISS", "this.CODCID = ?",
                new Object[]{vo.asBigDecimal("CODCID")}));
        if (!iss.isEmpty()) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04852", (new PersistenceException("Cidade não pode ser excluída porque existe dependência com a tabela de ISS")));
        }

        boolean paramValidaExclusaoCidadeEntrega = MGECoreParameter.getParameterAsBoolean("mgecom.valida.exclusao.cidade.entrega.parceiro");

        if (paramValidaExclusaoCidadeEntrega) {
            // Only runs when the parameter is on. It looks for partner complements whose delivery
            // city is this one.
            Collection complementoParceiroList = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ComplementoParc", "this.CODCIDENTREGA = ?",
                    new Object[]{vo.asBigDecimal("CODCID")}));
            if (!complementoParceiroList.isEmpty()) {
                // Only the first match's CODPARC is named in the message, even when several
                // partners depend on the city.
                DynamicVO complementoVO = (DynamicVO) complementoParceiroList.iterator().next();
                throw SKError.registry(TSLevel.ERROR, "CORE_E04853", (new PersistenceException("Cidade não pode ser excluída porque existe dependência com a tabela TGFCPL (Cód. Parc = " + complementoVO.asBigDecimal("CODPARC") + ")")));
            }
        }

    }

    /**
     * Requires a CODMUNFIS that is present and accepted by isValidForTable, and that no other city
     * already uses. On edit, the city itself is excluded by CODCID, so saving its own code again
     * passes. On insert, any city holding the code fails, and the message names that city.
     */
    private void validaComTabelaIBGE(DynamicVO vo, Boolean isEdicao) throws PersistenceException, Exception {
        if (vo.asBigDecimal("CODMUNFIS") == null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04854", (new PersistenceException("Código Mun. Domicílio Fiscal obrigatório, ver tabela do IBGE.")));
        }
        if (!ValidadorMunicipioDomicilioFiscal.isValidForTable((vo.asBigDecimalOrZero("CODMUNFIS")))) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04855", (new PersistenceException("Código Mun. Domicílio Fiscal obrigatório incorreto. Ver tabela do IBGE.")));
        }

        JapeWrapper cidadeDAO = JapeFactory.dao("Cidade");

        DynamicVO cidadeModel = null;
        if (isEdicao) {
            cidadeModel = cidadeDAO.findOne("CODMUNFIS = ? AND CODCID != ?", vo.asBigDecimalOrZero("CODMUNFIS"),
                    vo.asBigDecimalOrZero("CODCID"));
        } else {
            cidadeModel = cidadeDAO.findOne("CODMUNFIS = ?", vo.asBigDecimalOrZero("CODMUNFIS"));
        }
        if (cidadeModel != null) {
            throw SKError.registry(TSLevel.ERROR, "CORE_E04856", (new PersistenceException("Código Mun. Domicílio Fiscal já existente para cidade "
                    + cidadeModel.asString("NOMECID") + ".")));
        }
    }

}
