/*
 * Runs business rules around the persistence of an entity, before and after insert, update or
 * delete. build reads rule class names, and the entities each rule applies to, from an XML
 * resource. executeBefore and executeAfter then run, for the entity being saved, first the rules
 * kept in the session and those loaded from Java modules, then the XML rules, stopping when any
 * rule cancels. The JapeSession property RULES_AVOID can switch off groups of rules or single
 * classes. Messages, errors, print requests and release requests gathered during the run
 * accumulate in one DadosBarramento, which callers read back through the getters.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;

public class BarramentoRegra {
    private AuthenticationInfo authInfo;
    /**
     * XML rule descriptors in document order; the native rules run in this order.
     */
    private Collection regrasMetadados = new ArrayList();
    private DadosBarramento dadosBarramento = new DadosBarramento();
    /**
     * Named values stored and read through setAttribute and getAttribute.
     */
    private Map atributos = new HashMap();
    private PrePersistEntityState state;
    /**
     * When true, exceptions thrown by rules are collected in the error list instead of ending the
     * run.
     */
    private boolean validarSilencioso = false;

    /**
     * Session property read as a filter: "*" skips all rules. The substrings "session", "extended"
     * and "native" each skip that group, and a native rule's class name skips that rule.
     */
    public static final String RULES_AVOID = "br.com.meldaria.com.bizrules.avoid";
    public static final String REGRA_SESSAO_PREFIX = "REGRA_SESSAO_";

    private BarramentoRegra() {
    }

    /**
     * Expects a root element with "regra" children, each with a required "class" attribute and
     * optional "entidade" children that each have a required "nome" attribute. Rule classes are
     * not loaded here; they are instantiated on first execution.
     */
    public static BarramentoRegra build(Class<?> clazz, String resourceName, AuthenticationInfo auth) throws Exception {
        BarramentoRegra result = new BarramentoRegra();
        Document doc = XMLUtils.buildDocumentFromStream(clazz.getResourceAsStream(resourceName));
        Element regrasElem = doc.getRootElement();
        List regras = regrasElem.getChildren("regra");
        Iterator ite = regras.iterator();

        while (ite.hasNext()) {
            Element regraElem = (Element) ite.next();
            RegraMetaData r = new RegraMetaData(XMLUtils.getRequiredAttributeAsString(regraElem, "class"));
            List entities = regraElem.getChildren("entidade");
            Iterator ite2 = entities.iterator();

            while (ite2.hasNext()) {
                Element entityElem = (Element) ite2.next();
                r.addEntity(XMLUtils.getRequiredAttributeAsString(entityElem, "nome"));
            }

            result.regrasMetadados.add(r);
        }

        result.authInfo = auth;
        return result;
    }

    public void addImpressaoSolicitada(ImpressaoSolicitada ls) {
        this.dadosBarramento.addImpressaoSolicitada(ls);
    }

    public void addImpressaoSolicitada(Collection<ImpressaoSolicitada> ls) {
        this.dadosBarramento.addImpressaoSolicitada(ls);
    }

    public void addLiberacaoSolicitada(LiberacaoSolicitada ls) {
        this.dadosBarramento.addLiberacaoSolicitada(ls);
    }

    public void addLiberacaoSolicitada(Collection<LiberacaoSolicitada> ls) {
        this.dadosBarramento.addLiberacaoSolicitada(ls);
    }

    public void addMensagem(String msg) {
        this.dadosBarramento.addMensagem(msg);
    }

    public void addMensagem(Collection msgs) {
        this.dadosBarramento.addMensagem(msgs);
    }

    public void executeAfter(PrePersistEntityState entityState) throws Exception {
        this.execute(entityState, false);
    }

    /**
     * A new entity gets its automatic key and populated values first, so before-insert rules
     * already see the generated key.
     */
    public void executeBefore(PrePersistEntityState entityState) throws Exception {
        if (entityState.isNew()) {
            EntityDAO dao = entityState.getDao();
            dao.generateAutomaticKey((EntityVO) entityState.getNewVO());
            dao.populateDeattachedValueObject(entityState.getNewVO(), null, true, false);
        }

        this.execute(entityState, true);
    }

    /**
     * Gathers the extra rules for the entity: session rules stored under REGRA_SESSAO_ plus the
     * entity name, and rules from the module parameter, which apply to every entity. Returns null
     * only when neither source produced a collection. An empty parameter with no session entry
     * gives null, while a parameter whose items all lack "@" gives an empty list.
     */
    @SuppressWarnings("unchecked")
    private Collection<Regra> getRegrasSessao(String entityName) throws Exception {
        String rulesFilter = JapeSession.getPropertyAsString(RULES_AVOID);
        Collection<Regra> regrasSessao = null;
        Collection<Regra> regrasPersonalizadas = null;
        //Regras na sessão
        if (rulesFilter == null || !rulesFilter.contains("session")) {
            regrasSessao = (Collection) JapeSession.getProperty(REGRA_SESSAO_PREFIX + entityName);
        }
        //Regras personalizadas carregadas de módulos Java (formato "modulo@classe;...")
        String paramClassesBarramento = (String) MGECoreParameter.getParameter("com.modulo.java.regras.central");
        // The "extended" filter skips module rules while leaving session rules in place.
        if ((rulesFilter == null || !rulesFilter.contains("extended")) && StringUtils.isNotEmpty(paramClassesBarramento)) {
            regrasPersonalizadas = new ArrayList<>();
            for (String moduleConfig : paramClassesBarramento.split(";")) {
                if (StringUtils.isNotEmpty(moduleConfig) && moduleConfig.indexOf("@") > -1) {
                    String[] vItem = moduleConfig.split("@");
                    String strModuleID = vItem[0];
                    String className = vItem[1];
                    try {
                        // Module classes are instantiated anew on every call, so these rule
                        // objects keep no state between saves; a null class is skipped.
                        Class clazz = CustomModuleLoader.getClass(EntityFacadeFactory.getDWFFacade(), BigDecimalUtil.valueOf(strModuleID), className);
                        if(clazz != null){
                            regrasPersonalizadas.add((Regra) clazz.newInstance());
                        }
                    } catch (ClassNotFoundException e) {
                        // A class that cannot be found ends the whole run with the registered
                        // error CORE_E00887.
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00887", new Exception(String.format("Barramento de regras: Não foi possível carregar a classe (%s) do módulo java %s", className, strModuleID)));
                    }
                }
            }
        }

        if (regrasSessao == null && regrasPersonalizadas == null) {
            return null;
        }
        Collection<Regra> todasRegras = new ArrayList<>();
        if (regrasSessao != null) {
            todasRegras.addAll(regrasSessao);
        }
        if (regrasPersonalizadas != null) {
            todasRegras.addAll(regrasPersonalizadas);
        }
        return todasRegras;
    }

    /**
     * Each run first honours the "*" filter, then runs the extra rules, then the XML rules whose
     * entity list fits. A cancel from any rule ends the run, and a cancel among the extra rules
     * also skips every XML rule.
     */
    private void execute(PrePersistEntityState entityState, boolean before) throws Exception {
        Regra r;
        ContextoRegra ctx;
        Iterator ite;
        boolean continueExec;
        String rulesFilter = JapeSession.getPropertyAsString(RULES_AVOID);

        if ("*".equals(rulesFilter)) {
            return;
        }

        String entityName = entityState.getDao().getEntityName();
        //Regras na sessão
        Collection<Regra> regrasSessao = this.getRegrasSessao(entityName);

        //executando regras da sessão antes das internas
        continueExec = true;
        if (regrasSessao != null) {
            ite = regrasSessao.iterator();
            while (ite.hasNext()) {
                r = (Regra) ite.next();
                // Each rule gets a fresh context, so a cancel flag set by one rule does not carry
                // over to the next.
                ctx = new ContextoRegra(entityState, this);
                continueExec = this.executeRegra(entityState, ctx, r, before);
                if (!continueExec) {
                    break;
                }
            }
        }

        if ((!continueExec) || (rulesFilter != null && rulesFilter.contains("native"))) {
            return;
        }

        //Regras nativas inseridas via xml
        ite = this.regrasMetadados.iterator();

        while (ite.hasNext()) {
            RegraMetaData rm = (RegraMetaData) ite.next();
            // Filter matching is by substring: a filter containing "a.b.RegraX" also skips a class
            // named "a.b.Regra".
            if (rulesFilter != null && rm.className != null && rulesFilter.contains(rm.className)) {
                continue;
            }

            // A rule listed with no "entidade" children runs for every entity.
            if (!rm.canExecute(entityName)) {
                continue;
            }

            ctx = new ContextoRegra(entityState, this);

            // The rule instance is created on first use and cached in its descriptor, so later
            // executions of this BarramentoRegra reuse it.
            if (rm.regraDelegate == null) {
                rm.regraDelegate = (Regra) ClasspathUtils.getClassFromContextClassLoader(rm.className).newInstance();
            }

            continueExec = this.executeRegra(entityState, ctx, rm.regraDelegate, before);
            if (!continueExec) {
                break;
            }
        }
    }

    /**
     * Calls the hook that matches the entity state and phase, recording an event code on the
     * context: 0 and 1 for before and after insert, 2 and 3 for delete, 4 and 5 for update. Any
     * state that is neither new nor deleting counts as an update. Returns false when the rule
     * asked to cancel.
     */
    private boolean executeRegra(PrePersistEntityState entityState, ContextoRegra ctx, Regra regra, boolean before) throws Exception {
        try {
            if (entityState.isNew()) {
                if (before) {
                    ctx.setEventType(0);
                    regra.beforeInsert(ctx);
                } else {
                    ctx.setEventType(1);
                    regra.afterInsert(ctx);
                }
            } else if (entityState.isDeleting()) {
                if (before) {
                    ctx.setEventType(2);
                    regra.beforeDelete(ctx);
                } else {
                    ctx.setEventType(3);
                    regra.afterDelete(ctx);
                }
            } else if (before) {
                ctx.setEventType(4);
                regra.beforeUpdate(ctx);
            } else {
                ctx.setEventType(5);
                regra.afterUpdate(ctx);
            }
        } catch (Exception e) {
            // In silent mode the exception is stored and the run goes on; the cancel flag still
            // decides whether the next rule runs.
            if (!this.validarSilencioso) {
                throw e;
            }

            this.dadosBarramento.addErro(e);
        }

        // Reprocessing after every rule, including one that failed silently, lets the next rule
        // see the fields this one changed.
        entityState.reprocessModifiedFields();
        return !ctx.isCancelar();
    }

    public Object getAttribute(String name) {
        return this.atributos.get(name);
    }

    public AuthenticationInfo getAuthInfo() {
        return this.authInfo;
    }

    public DadosBarramento getDadosBarramento() {
        return this.dadosBarramento;
    }

    public Collection<Exception> getErros() {
        return this.dadosBarramento.getErros();
    }

    public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
        return this.dadosBarramento.getImpressoesSolicitadas();
    }

    public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
        return this.dadosBarramento.getLiberacoesSolicitadas();
    }

    public Collection<String> getMensagens() {
        return this.dadosBarramento.getMensagens();
    }

    public PrePersistEntityState getState() {
        return this.state;
    }

    /**
     * Empties only what DadosBarramento.reset clears.
     */
    public void reset() {
        this.dadosBarramento.reset();
    }

    public void setAttribute(String name, Object value) {
        atributos.put(name, value);
    }

    public void setAuthInfo(AuthenticationInfo authInfo) {
        this.authInfo = authInfo;
    }

    public void setState(PrePersistEntityState state) {
        this.state = state;
    }

    public void setValidarSilencioso(boolean validarSilencioso) {
        this.validarSilencioso = validarSilencioso;
    }

    /**
     * Collects what rules produce during a run. The getters return the live collections, so
     * callers see later additions and can change the contents.
     */
    public static class DadosBarramento {

        private Collection<ClientEvent> clientEvent;
        private Collection<Exception> erros;
        private Collection<ImpressaoSolicitada> impressoesSolicitadas;
        private Collection<LiberacaoSolicitada> liberacoesSolicitadas;
        private Collection<String> mensagens;
        private Collection<EntityPrimaryKey> pksEnvolvidas;
        private Map<EntityPrimaryKey, EntityPrimaryKey> pkOrigemPelaPkDestino;

        public DadosBarramento() {
            this.liberacoesSolicitadas = new ArrayList();
            this.impressoesSolicitadas = new ArrayList();
            this.mensagens = new ArrayList();
            this.erros = new ArrayList();
            this.pksEnvolvidas = new ArrayList();
            this.clientEvent = new ArrayList();
            this.pkOrigemPelaPkDestino = new HashMap();
        }

        public void addClientEvent(Collection<ClientEvent> colClientEvent) {
            this.clientEvent.addAll(colClientEvent);
        }

        public void addClientEvent(ClientEvent cEvent) {
            this.clientEvent.add(cEvent);
        }

        /**
         * Appends everything from another instance; in pkOrigemPelaPkDestino, a destination key
         * already present is overwritten with the other instance's origin.
         */
        public void addDadosBarramento(DadosBarramento dadosBarramento) {
            this.pksEnvolvidas.addAll(dadosBarramento.getPksEnvolvidas());
            this.mensagens.addAll(dadosBarramento.getMensagens());
            this.erros.addAll(dadosBarramento.getErros());
            this.liberacoesSolicitadas.addAll(dadosBarramento.getLiberacoesSolicitadas());
            this.impressoesSolicitadas.addAll(dadosBarramento.getImpressoesSolicitadas());
            this.clientEvent.addAll(dadosBarramento.getClientEvents());
            this.pkOrigemPelaPkDestino.putAll(dadosBarramento.getPksOrigemPelaPkDestino());
        }

        public void addErro(Exception erro) {
            this.erros.add(erro);
        }

        public void addErro(Collection<Exception> erros) {
            this.erros.addAll(erros);
        }

        public void addImpressaoSolicitada(ImpressaoSolicitada ls) {
            this.impressoesSolicitadas.add(ls);
        }

        public void addImpressaoSolicitada(Collection<ImpressaoSolicitada> ls) {
            this.impressoesSolicitadas.addAll(ls);
        }

        public void addLiberacaoSolicitada(LiberacaoSolicitada ls) {
            this.liberacoesSolicitadas.add(ls);
        }

        public void addLiberacaoSolicitada(Collection<LiberacaoSolicitada> ls) {
            this.liberacoesSolicitadas.addAll(ls);
        }

        public void addMensagem(String msg) {
            this.mensagens.add(msg);
        }

        public void addMensagem(Collection<String> msgs) {
            this.mensagens.addAll(msgs);
        }

        public void addPKEnvolvida(EntityPrimaryKey key) {
            this.pksEnvolvidas.add(key);
        }

        public Collection<ClientEvent> getClientEvents() {
            return this.clientEvent;
        }

        public Collection<Exception> getErros() {
            return this.erros;
        }

        public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
            return this.impressoesSolicitadas;
        }

        public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
            return this.liberacoesSolicitadas;
        }

        public Collection<String> getMensagens() {
            return this.mensagens;
        }

        public Collection<EntityPrimaryKey> getPksEnvolvidas() {
            return this.pksEnvolvidas;
        }

        /**
         * Stored with the destination as the map key, the reverse of the argument order, so that
         * getPkOrigemPelaPkDestino can find an origin from a destination.
         */
        public void setPkOrigemPkDestino(EntityPrimaryKey pkOrigem, EntityPrimaryKey pkDestino) {
            this.pkOrigemPelaPkDestino.put(pkDestino, pkOrigem);
        }

        public EntityPrimaryKey getPkOrigemPelaPkDestino(EntityPrimaryKey pkDestino) {
            return this.pkOrigemPelaPkDestino.get(pkDestino);
        }

        public Map<EntityPrimaryKey, EntityPrimaryKey> getPksOrigemPelaPkDestino() {
            return this.pkOrigemPelaPkDestino;
        }

        /**
         * Clears five of the seven collections; errors and client events are kept across resets.
         */
        public void reset() {
            this.liberacoesSolicitadas.clear();
            this.mensagens.clear();
            this.impressoesSolicitadas.clear();
            this.pksEnvolvidas.clear();
            this.pkOrigemPelaPkDestino.clear();
        }
    }

    /**
     * Describes one XML rule: its class name, the entities it applies to and its lazily created
     * instance.
     */
    public static class RegraMetaData {
        Map entities;
        Regra regraDelegate;
        String className;

        RegraMetaData(String className) {
            this.className = className;
            this.entities = new HashMap();
        }

        void addEntity(String s) {
            // The map is used as a set, so a repeated entity name is stored once.
            this.entities.put(s, s);
        }

        boolean canExecute(String entityName) {
            return this.entities.isEmpty() ? true : this.entities.containsKey(entityName);
        }
    }
}
