/*
 * Validates and fills sample registrations as they are inserted, updated and deleted. On insert, a
 * record without IDIPROC first gets its note and item sequence resolved. Its volume and per-volume
 * quantities are then derived from the product/sample-type link, the conference consistency is
 * checked, and any user code whose matching timestamp is empty is cleared. On update, setting or
 * clearing the collection, conference and protocol timestamps stamps or clears the current user
 * and moves STATUS; the conference check then runs again, and note resolution reruns when CODPROD
 * or CONTROLE changes. Deleting a registration removes the quality-control cycle samples that
 * carry its NURAM.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.RegistroAmostrasUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Listener para inserção e exclusão de amostras.
 */
public class RegistroAmostrasListener extends PersistenceEventAdapter {
        /**
         * {@inheritDoc}
         *
         * @see br.com.meldaria.jape.event.PersistenceEventAdapter#afterDelete(br.com.meldaria.jape.event.PersistenceEvent)
         *
         *
         */
        public void afterDelete(PersistenceEvent event) throws Exception {
                DynamicVO regVO = (DynamicVO) event.getVo();

                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

                // Removes every AmostrasCicloControleQualidade row whose NURAM equals that of the
                // deleted registration.
                dwfEntityFacade.removeByCriteria(new FinderWrapper("AmostrasCicloControleQualidade", "this.NURAM=?", new Object[]{regVO.asBigDecimal("NURAM")}));
        }

        /**
         * {@inheritDoc}
         *
         * @see br.com.meldaria.jape.event.PersistenceEventAdapter#beforeInsert(br.com.meldaria.jape.event.PersistenceEvent)
         *
         *
         */
        @Override
        public void beforeInsert(PersistenceEvent event) throws Exception {
                DynamicVO registroAmostraVO = (DynamicVO) event.getVo();

                // Only records without IDIPROC go through validaNota here. It must run before
                // calculaQuantidades, which reads NUNOTA and SEQUENCIA to bind the note item into
                // the formula.
                if (registroAmostraVO.asBigDecimal("IDIPROC") == null) {
                        this.validaNota(event.getJdbcWrapper(), registroAmostraVO);
                }

                this.calculaQuantidades(registroAmostraVO);

                // The conference check sees the user codes as submitted, before the clean-up below
                // clears codes whose timestamp is empty. A conference date or conference user with
                // no CODUSUCOLETA fails the insert.
                this.validaConferencia(registroAmostraVO);

                // Each user code is kept only when its matching timestamp is present; e.g.
                // CODUSUCOLETA 12 with DHCOLETA null is stored as null.
                if (registroAmostraVO.asTimestamp("DHPROTOCOL") == null) {
                        registroAmostraVO.setProperty("CODUSUPROTOCOL", null);
                }

                if (registroAmostraVO.asTimestamp("DHCONFERENCIA") == null) {
                        registroAmostraVO.setProperty("CODUSUCONFERENCIA", null);
                }

                if (registroAmostraVO.asTimestamp("DHCOLETA") == null) {
                        registroAmostraVO.setProperty("CODUSUCOLETA", null);
                }
        }

        /**
         * {@inheritDoc}
         *
         * @see br.com.meldaria.jape.event.PersistenceEventAdapter#beforeUpdate(br.com.meldaria.jape.event.PersistenceEvent)
         *
         *
         */
        @Override
        public void beforeUpdate(PersistenceEvent event) throws Exception {
                DynamicVO registroAmostraVO = (DynamicVO) event.getVo();

                // An update that leaves zero volumes is rejected with CORE_E03580 before any
                // timestamp handling runs.
                if (registroAmostraVO.asInt("QTDVOLAMOSTRA") == 0) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E03580", new Exception(I18nServerSideBundle.getString("msgNumAmostraMaiorQueZero", RegistroAmostrasListener.class)));
                }

                ModifingFields modFields = event.getModifingFields();

                // The logged-in user's ID is stamped into whichever CODUSU field matches a
                // timestamp set to a value in this update.
                BigDecimal userID = AuthenticationInfo.getCurrent().getUserID();

                // Setting the collection date records the user and moves STATUS to C. Clearing it
                // clears only the user and leaves STATUS as it was.
                if (modFields.isModifing("DHCOLETA")) {
                        if (registroAmostraVO.asTimestamp("DHCOLETA") == null) {
                                registroAmostraVO.setProperty("CODUSUCOLETA", null);
                        } else {
                                registroAmostraVO.setProperty("CODUSUCOLETA", userID);
                                registroAmostraVO.setProperty("STATUS", "C");
                        }
                        modFields.setReavaliate(true);
                }

                if (modFields.isModifing("DHCONFERENCIA")) {
                        if (registroAmostraVO.asTimestamp("DHCONFERENCIA") == null) {
                                registroAmostraVO.setProperty("CODUSUCONFERENCIA", null);
                        } else {
                                registroAmostraVO.setProperty("CODUSUCONFERENCIA", userID);
                        }
                        modFields.setReavaliate(true);
                }

                // Protocolling requires STATUS A and then sets STATUS T. Because the collection
                // branch runs first, an update that sets both DHCOLETA and DHPROTOCOL sees STATUS
                // C here and fails with CORE_E03581.
                if (modFields.isModifing("DHPROTOCOL")) {
                        if (registroAmostraVO.asTimestamp("DHPROTOCOL") == null) {
                                registroAmostraVO.setProperty("CODUSUPROTOCOL", null);
                        } else {
                                if (!"A".equals(registroAmostraVO.asString("STATUS"))) {
                                        throw SKError.registry(TSLevel.ERROR, "CORE_E03581", new PersistenceException(I18nServerSideBundle.getString("msgAmostraDeveEstarAprovada", RegistroAmostrasListener.class)));
                                }

                                registroAmostraVO.setProperty("CODUSUPROTOCOL", userID);
                                registroAmostraVO.setProperty("STATUS", "T");
                        }
                        modFields.setReavaliate(true);
                }

                // Runs after the stamping above, so a conference date set in the same update as
                // the collection date passes, because CODUSUCOLETA is already filled.
                this.validaConferencia(registroAmostraVO);

                // Note resolution reruns only when CODPROD or CONTROLE changes, and it only fills
                // NUNOTA/SEQUENCIA if either is not positive. Unlike on insert, IDIPROC is not
                // consulted here.
                if (modFields.isModifingAny("CODPROD,CONTROLE")) {
                        this.validaNota(event.getJdbcWrapper(), registroAmostraVO);
                }
        }

        /**
         * Calcula a quantidade de volumes para amostras autom&aacute;ticas e a quantidade
         * de amostras por volume para todas
         *
         * @param registroAmostraVO o vo do registro de amostra
         * @throws Exception em algum erro
         */
        private void calculaQuantidades(DynamicVO registroAmostraVO) throws Exception {
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

                // buscando o vinculo
                DynamicVO amostraProdVO = null;
                try {
                        // The link is keyed by (CODPROD, CODTIPAMOSTRA). Any failure of this
                        // lookup returns silently, leaving QTDVOLAMOSTRA and QTDAMOSTRA as
                        // submitted.
                        amostraProdVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("VinculoAmostrasProduto", new Object[]{registroAmostraVO.asBigDecimal("CODPROD"), registroAmostraVO.asBigDecimal("CODTIPAMOSTRA")});
                } catch (Exception ignored) {
                        return;
                }

                // calculando a quantidade de volumes
                if ("N".equals(registroAmostraVO.asString("DESMEMBRAMENTO"))) {
                        // Volumes are derived only when DESMEMBRAMENTO is N: from the link's
                        // FORMULA when it has text, otherwise fixed at 1. For other DESMEMBRAMENTO
                        // values, QTDVOLAMOSTRA is left untouched.
                        if (!StringUtils.isEmpty(amostraProdVO.asString("FORMULA"))) {
                                AvaliadorFormula formula = new AvaliadorFormula();

                                // preparando o avaliador de formula
                                EntityDAO itemNotaDAO = dwfEntityFacade.getDAOInstance("ItemNota");
                                EntityDAO cabNotaDAO = dwfEntityFacade.getDAOInstance("CabecalhoNota");

                                // The formula can refer to note items as Itens and to the note
                                // header as Cabecalho. Both types and all static and instance
                                // functions are registered before any evaluation.
                                formula.registryType("Itens", itemNotaDAO);
                                formula.registryType("Cabecalho", cabNotaDAO);
                                formula.registryAllStaticFunctions();
                                formula.registryAllInstanceFunctions();

                                // associando ao vo do item
                                if (registroAmostraVO.asBigDecimal("IDIPROC") == null) {
                                        // With no IDIPROC, the item is loaded by (NUNOTA,
                                        // SEQUENCIA) and its header is reached through the
                                        // CabecalhoNota relation. With IDIPROC set, no instance is
                                        // bound to either type.
                                        DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{registroAmostraVO.asBigDecimal("NUNOTA"), registroAmostraVO.asBigDecimal("SEQUENCIA")});
                                        formula.instantiateType("Itens", itemNotaDAO, itemVO);
                                        formula.instantiateType("Cabecalho", cabNotaDAO, itemVO.asDymamicVO("CabecalhoNota"));
                                }

                                // avaliando a formula
                                Object resultFormula = null;
                                // An evaluation error, a null result and a non-numeric result all
                                // raise CORE_E03582. Each message carries the product, the sample
                                // type and the formula text.
                                try {
                                        resultFormula = formula.avalia(amostraProdVO.asString("FORMULA"));
                                } catch (Exception e) {
                                        StringBuffer msgBuf = new StringBuffer();
                                        msgBuf.append("Erro ao compilar a fórmula do Produto ").append(registroAmostraVO.asBigDecimal("CODPROD")).append(" Tipo Amostra ").append(registroAmostraVO.asBigDecimal("CODTIPAMOSTRA")).append(".\n");
                                        msgBuf.append("Verifique se as variáveis estão nomeadas corretamente e as\n");
                                        msgBuf.append("funções estão sendo usadas de forma correta.\n");
                                        msgBuf.append("TEXTO DA FORMULA:\n").append(amostraProdVO.asString("FORMULA"));
                                        msgBuf.append("\n\nMensagem do avaliador de fórmulas:\n");
                                        msgBuf.append(ExceptionNavigator.getLastNotEmptyMessage(e));

                                        throw SKError.registry(TSLevel.ERROR, "CORE_E03582", new Exception(msgBuf.toString()));
                                }
                                if (resultFormula == null) {
                                        StringBuffer msgBuf = new StringBuffer();
                                        msgBuf.append("Resultado nulo ao avaliar a fórmula do Produto ").append(registroAmostraVO.asBigDecimal("CODPROD")).append(" Tipo Amostra ").append(registroAmostraVO.asBigDecimal("CODTIPAMOSTRA")).append(".");
                                        msgBuf.append("\nTEXTO DA FORMULA:\n").append(amostraProdVO.asString("FORMULA"));

                                        throw SKError.registry(TSLevel.ERROR, "CORE_E03582", new Exception(msgBuf.toString()));
                                }
                                if (!(resultFormula instanceof Number)) {
                                        StringBuffer msgBuf = new StringBuffer();
                                        msgBuf.append("A fórmula do Produto ").append(registroAmostraVO.asBigDecimal("CODPROD")).append(" Tipo Amostra ").append(registroAmostraVO.asBigDecimal("CODTIPAMOSTRA")).append(" retornou um valor inválido (não numérico): ").append(resultFormula.toString());
                                        msgBuf.append("\nVerifique se os possíveis valores da fórmula são todos numéricos ou variáveis/campos numéricos.");
                                        msgBuf.append("\nTEXTO DA FORMULA:\n").append(amostraProdVO.asString("FORMULA"));
                                        throw SKError.registry(TSLevel.ERROR, "CORE_E03582", new Exception(msgBuf.toString()));
                                }

                                // The numeric result is truncated to an int before it is stored;
                                // e.g. a formula yielding 3.8 gives QTDVOLAMOSTRA 3, and -2.5
                                // gives -2.
                                registroAmostraVO.setProperty("QTDVOLAMOSTRA", BigDecimal.valueOf(((Number) resultFormula).intValue()));
                        } else {
                                registroAmostraVO.setProperty("QTDVOLAMOSTRA", BigDecimal.ONE);
                        }
                }

                // Runs whenever the link was found, whatever DESMEMBRAMENTO holds, copying the
                // per-sample quantity from the link.
                registroAmostraVO.setProperty("QTDAMOSTRA", amostraProdVO.asBigDecimal("QTDPORAMOSTRA"));
        }

        /**
         * Valida a conferencia do registro de amostras.
         *
         * @param registroAmostraVO o vo do registro de amostras
         * @throws Exception quando houve erro ao validar o registro
         */
        private void validaConferencia(DynamicVO registroAmostraVO) throws Exception {
                // Fails with CORE_E03583 when a conference is recorded, by a non-zero user code or
                // by a date, while no collection user is set. E.g. DHCONFERENCIA filled with
                // CODUSUCOLETA null throws, while both empty passes.
                if (((registroAmostraVO.asInt("CODUSUCONFERENCIA") != 0) || (registroAmostraVO.asTimestamp("DHCONFERENCIA") != null)) &&
                        (registroAmostraVO.asBigDecimal("CODUSUCOLETA") == null)) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E03583", new Exception(I18nServerSideBundle.getString("msgNaoHouveColeta", RegistroAmostrasListener.class)));
                }
        }

        /**
         * Valida a nota do item quando inserido manualmente pelo usuário
         *
         * @param jdbc           o wrapper
         * @param registroAmostraVO o vo do registro de amostras
         * @throws Exception em algum erro
         */
        private void validaNota(JdbcWrapper jdbc, DynamicVO registroAmostraVO) throws Exception {
                // impedir que o usuário digite um item sem passar a nota
                if ((registroAmostraVO.asInt("NUNOTA") <= 0) || (registroAmostraVO.asInt("SEQUENCIA") <= 0)) {
                        // Candidate note items are queried from the record's data only when NUNOTA
                        // or SEQUENCIA is not positive.
                        ResultSet rsetItensAmostra = RegistroAmostrasUtils.getItensAmostra(jdbc, registroAmostraVO);

                        // a primeira nota é usada para a amostra
                        if (rsetItensAmostra.next()) {
                                // Only the first row returned is used; when no candidate row comes
                                // back, the call raises CORE_E03584 instead.
                                registroAmostraVO.setProperty("NUNOTA", rsetItensAmostra.getBigDecimal("NUNOTA"));
                                registroAmostraVO.setProperty("SEQUENCIA", rsetItensAmostra.getBigDecimal("SEQUENCIA"));
                        } else {
                                throw SKError.registry(TSLevel.ERROR, "CORE_E03584", new Exception(I18nServerSideBundle.getString("msgNotaCompraNaoLocalizada", RegistroAmostrasListener.class)));
                        }
                }
        }
}
