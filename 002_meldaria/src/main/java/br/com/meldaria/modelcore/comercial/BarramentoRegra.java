/*
 * Runs configurable business rules around an entity save. `build` reads an XML rules list into
 * `RegraMetaData` entries and stores the logged user. `executeBefore` and `executeAfter` both go
 * through `execute`, which first runs rules taken from the Jape session and from the java modules
 * named in the central parameter, then the XML rules whose entity list matches. Each rule gets a
 * fresh `ContextoRegra` and may cancel the rest. The `RULES_AVOID` session property can skip any
 * of these groups. Messages, print and release requests, keys and errors that rules produce
 * collect in one shared `DadosBarramento`.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.PrePersistEntityState;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.custommodule.CustomModuleLoader;
import br.com.meldaria.modelcore.custommodule.PersonalizacaoWrapper;
import br.com.meldaria.modelcore.telemetry.CustomizationTelemetryActionType;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.exception.SafeException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ClasspathUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cranberry.project.ASDXFev;
import org.jdom.Document;
import org.jdom.Element;

public class BarramentoRegra 
{
    /**
     * Logged-in user passed to `build`; rules read it through `getAuthInfo`.
     */
    private AuthenticationInfo authInfo;
    /**
     * `RegraMetaData` entries in the order they appear in the XML, which is also the order the
     * native rules run in.
     */
    private Collection regrasMetadados = new ArrayList();
    /**
     * Results gathered across every `execute` call on this bus until `reset` is called.
     */
    private DadosBarramento dadosBarramento = new DadosBarramento();
    /**
     * Free-form values that callers store with `setAttribute` and read back with `getAttribute`;
     * the bus itself never reads them.
     */
    private Map atributos = new HashMap();
    /**
     * Only stored and returned by `setState`/`getState`; `execute` works on its own argument
     * instead.
     */
    private PrePersistEntityState state;
    /**
     * When true, an exception thrown by a rule is stored in `dadosBarramento` and the run goes on
     * instead of failing.
     */
    private boolean validarSilencioso = false;
    
    
    /**
     * Propriedade de Jape Session, contem uma String com todas classes de regras de negócio que devem ser evitadas.
     */
    public static final String RULES_AVOID = "br.com.meldaria.com.bizrules.avoid";
    /**
     * The session property holding session rules for an entity is this prefix plus the entity
     * name, for example `REGRA_SESSAO_ItemNota`.
     */
    public static final String REGRA_SESSAO_PREFIX = "REGRA_SESSAO_";
    /**
     * Map key used by `getRegrasSessao` for the rules loaded from java modules.
     */
    public static final String LISTA_PERSONALIZADA = "personalizado";
    /**
     * Map key used by `getRegrasSessao` for the rules found in the session property.
     */
    public static final String LISTA_NATIVA = "nativo";
    /**
     * Authorization code that `validActionAuthorization` checks; it also appears in the telemetry
     * label of each module rule.
     */
    public static final String PARAM_MODREGCENTRAL = "MODREGCENTRAL";
    
    /**
     * Private, so `build` is the only way to create a bus.
     */
    private BarramentoRegra()
    {
    }
    
    /**
     * Criar o objeto interpretando o arquivo de XML de regras. O método esta programado para
     * aceitar duas tag xml apenas:
     * <p>
     * <b><b>&lt;regra&gt;</b></b>, com o atributo <b><b>class</b></b>
     * <p>
     * <b><b>&lt;entidade&gt;</b></b>, com o atributo <b><b>nome</b></b>, onde,
     * <b><b>&lt;regra&gt;</b></b> é o nó mestre da definição de fato e uma ou mais
     * tags <b><b>&lt;entidade&gt;</b></b> são vinculado a tag <b><b>&lt;regra&gt;</b></b>.
     * Uma regra sem entidades é executada para qualquer entidade.
     * <p>
     * Exemplo do arquivo XML: *
     *
     * <pre>
     * &lt;regras&gt;
     *   &lt;regra class="br.com.meldaria.modelcore.comercial.regras.BarramentoSolAprovado"&gt;
     *     &lt;entidade nome="CabecalhoNota" /&gt;
     *     &lt;entidade nome="ItemNota" /&gt;
     *   &lt;/regra&gt;
     * &lt;/regras&gt;
     * </pre>
     *
     * @param clazz        Classe referencia para o recurso do arquivo de regras.
     * @param resourceName Nome do recurso do arquivo de regras de neg&oacute;cio, relativo a <code>clazz</code>, exemplo:
     *                     <br>
     *                     <code>BarramentoRegra.xml</code>
     * @param auth         Informa&ccedil;&otilde;es do usu&aacute;rio logado no sistema que criou a
     *                     inst&acirc;ncia do barramento, para acessar este dado chame o m&eacute;todo
     *                     {@linkplain #getAuthInfo()} dentro de uma regra.
     * @throws Exception
     */
    public static BarramentoRegra build(Class<?> clazz, String resourceName, AuthenticationInfo auth) throws Exception
    {
        // The class attribute of each `<regra>` and the nome attribute of each `<entidade>` are
        // required. Entity names are kept as strings only; no rule class is loaded here, because
        // `execute` instantiates it on first use.
        BarramentoRegra result = new BarramentoRegra();
        Document doc = XMLUtils.buildDocumentFromStream(clazz.getResourceAsStream(resourceName));
        Element regrasElem = doc.getRootElement();
        List regras = regrasElem.getChildren("regra");
        Iterator ite = regras.iterator();
        while( ite.hasNext() )
        {
            Element regraElem = (Element) ite.next();
            RegraMetaData r = new RegraMetaData(XMLUtils.getRequiredAttributeAsString(regraElem, "class"));
            List entities = regraElem.getChildren("entidade");
            Iterator ite2 = entities.iterator();
            while( ite2.hasNext() )
            {
                Element entityElem = (Element) ite2.next();
                r.addEntity(XMLUtils.getRequiredAttributeAsString(entityElem, "nome"));
            }
            result.regrasMetadados.add(r);
        }
        // Set after parsing, so if the XML is malformed the exception propagates and no bus is
        // returned.
        result.authInfo = auth;
        return result;
    }
    
    /**
     * These add methods forward to `dadosBarramento`, which keeps the items until `reset`.
     */
    public void addImpressaoSolicitada(ImpressaoSolicitada ls)
    {
        dadosBarramento.addImpressaoSolicitada(ls);
    }
    
    public void addImpressaoSolicitada(Collection<ImpressaoSolicitada> ls)
    {
        dadosBarramento.addImpressaoSolicitada(ls);
    }
    
    public void addLiberacaoSolicitada(LiberacaoSolicitada ls)
    {
        dadosBarramento.addLiberacaoSolicitada(ls);
    }
    
    public void addLiberacaoSolicitada(Collection<LiberacaoSolicitada> ls)
    {
        dadosBarramento.addLiberacaoSolicitada(ls);
    }
    
    public void addMensagem(String msg)
    {
        dadosBarramento.addMensagem(msg);
    }
    
    public void addMensagem(Collection msgs)
    {
        dadosBarramento.addMensagem(msgs);
    }
    
    /**
     * Dispara a execu&ccedil;&atilde;o do barramento, ap&oacute;s a opera&ccedil;&atilde;o, sobre a entidade afetada,
     * executando as implementa&ccedil;&otilde;es de {@linkplain br.com.meldaria.modelcore.comercial.Regra Regra}.
     * <p>
     * <p><b><b>Uma regra de sess&atilde;o somente ser&aacute; disparada se existir a propriedade {@linkplain #REGRA_SESSAO_PREFIX} concatenado
     * pelo nome da entidade em quest&atilde;o.</b></b>
     *
     * @param entityState Estado da entidade afetada.
     * @throws Exception
     */
    public void executeAfter(br.com.meldaria.jape.vo.PrePersistEntityState entityState) throws Exception
    {
        // After the save the entity already exists, so no key generation is needed here.
        execute(entityState, false);
    }
    
    public void executeBefore(br.com.meldaria.jape.vo.PrePersistEntityState entityState) throws Exception
    {
        // For a new entity, key generation and VO population run before the rules, so
        // before-insert rules receive a VO that has already been through both calls.
        if (entityState.isNew())
        {
            EntityDAO dao = entityState.getDao();
            dao.generateAutomaticKey((EntityVO) entityState.getNewVO());
            dao.populateDeattachedValueObject(entityState.getNewVO(), null, true, false);
        }
        execute(entityState, true);
    }
    
    /**
     * @return Map das regras de sessão e personalizadas, ou null se não houver nenhuma
     */
    private Map<String, Collection<Regra>> getRegrasSessao(String entityName) throws Exception
    {
        // Avoid-filter tokens read here: `session` skips the session property, and `extended`
        // skips java-module rules. The match is a substring test, not a split into tokens.
        String rulesFilter = (String) JapeSession.getPropertyAsString(RULES_AVOID);
        
        Collection<Regra> regrasSessao = null;
        Collection<Regra> regrasPersonalizadas = null;
        
        /*Regra personalizada no Sessão*/
        if (rulesFilter == null || !rulesFilter.contains("session"))
        {
            // Whatever collection the caller stored under the prefixed key; it is null when
            // nothing was stored for this entity.
            regrasSessao = (Collection<Regra>) JapeSession.getProperty(REGRA_SESSAO_PREFIX + entityName);
        }
        
        /*Regra no modulo java*/
        String paramClassesBarramento = (String) MGECoreParameter.getParameter("com.modulo.java.regras.central");
        
        if ((rulesFilter == null || !rulesFilter.contains("extended")) && StringUtils.isNotEmpty(paramClassesBarramento))
        {
            // The authorization check runs once, before any module class is loaded, and its
            // exception aborts the whole execution.
            this.validActionAuthorization();
            // The list exists as soon as the parameter is set, so the map can hold an empty
            // personalized list when no entry produced a class.
            regrasPersonalizadas = new ArrayList<>();
            for (String moduleConfig : paramClassesBarramento.split(";"))
            {
                if (StringUtils.isNotEmpty(moduleConfig) && moduleConfig.indexOf("@") > -1)
                {
                    String vItem[] = moduleConfig.split("@");
                    String strModuleID = vItem[0];
                    String className = vItem[1];											
                    try
					{
							// A null class from the loader is skipped without error. Only a
							// `ClassNotFoundException` is turned into a registered error; failures
							// in the constructor or proxy creation propagate as they are.
							Class clazz = CustomModuleLoader.getClass(EntityFacadeFactory.getDWFFacade(), BigDecimalUtil.valueOf(strModuleID), className);
							if (clazz != null)
							{
								// A new instance and proxy are built on every call, so module
								// rules keep no state between saves. Each call on the `Regra`
								// interface passes through `PersonalizacaoWrapper`, which is given
								// the module entry as its identifier and the business-rule
								// telemetry type.
								Regra regra = (Regra) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
									new Class[] { Regra.class }, 
									new PersonalizacaoWrapper<Regra>((Regra) clazz.getDeclaredConstructor().newInstance(),
											"stamper.barramentoregra.app", String.format("MODREGCENTRAL{%s}", moduleConfig), moduleConfig,
											CustomizationTelemetryActionType.REGRA_NEGOCIO));
								regrasPersonalizadas.add(regra);
							}
                    }
					catch (ClassNotFoundException e)
					{
						throw SKError.registry(TSLevel.ERROR, "CORE_E00887", new Exception(
								String.format("Barramento de regras: No foi possvel carregar a classe (%s) do mdulo java %s", className, strModuleID)));
					}
                }
            }
        }
        
        // Returning null lets `execute` skip the session loop entirely.
        if (regrasSessao == null && regrasPersonalizadas == null)
            return null;
            
        // A `HashMap` gives no fixed order between the native and personalized lists when
        // `execute` iterates them.
        Map<String, Collection<Regra>> todasRegras = new HashMap<String, Collection<Regra>>();
        if (regrasSessao != null)
            todasRegras.put(LISTA_NATIVA, regrasSessao);
        
        if (regrasPersonalizadas != null)
            todasRegras.put(LISTA_PERSONALIZADA, regrasPersonalizadas);
        
        return todasRegras;
    }
    
    /**
     * Verifica se a base está autorizada a usar regras do módulo java central.
     * @throws Exception
     */
	private void validActionAuthorization() throws Exception
	{
		// When `ASDXFev` is off, no check is made and every database may use module rules.
		if (!ASDXFev.isOn())
			return;
		
		JdbcWrapper jdbc = null;
		
		try
		{
			// A session is opened only to build the domain string that identifies this database
			// for the lookup.
			jdbc = (JdbcWrapper) EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
				
			String domain = jdbc.buildScriptDomain();				
			ASDXFev auth = ASDXFev.get(ASDXFev.TYPE.rule, domain);
				 
			// A database whose lookup result does not grant `MODREGCENTRAL` gets a registered
			// error carrying the domain in its message.
			if (!auth.is(PARAM_MODREGCENTRAL))
				throw SKError.registry(TSLevel.ERROR, "CORE_E07819", new SafeException("Esta regra de negócio exige autorização pelo administrador do sistema! \n\n Código da regra: "+PARAM_MODREGCENTRAL+" \n Base: "+domain));
		}
		finally
		{
			// Runs on success and on failure, so the session opened above is closed even when the
			// authorization error is thrown.
			JdbcWrapper.closeSession(jdbc);				
		}
	}
    
    private void execute(br.com.meldaria.jape.vo.PrePersistEntityState entityState, boolean before) throws Exception
    {
        // Read again here, independently of `getRegrasSessao`, so all filter decisions use the
        // session value current at the time of the call.
        String rulesFilter = (String) JapeSession.getPropertyAsString(RULES_AVOID);
        /*
         * Se o filtro for * nenhuma regra é executada.
         */
        if ("*".equals(rulesFilter))
            return;
        
        // Reassigned for each rule so that one rule's cancel flag never leaks into the next.
        ContextoRegra ctx = null;
        String entityName = entityState.getDao().getEntityName();
        boolean continueExec = true;
        // Session and module rules are resolved before any native rule, and this call may throw
        // the authorization or class-loading error.
        Map<String, Collection<Regra>> regrasSessao = this.getRegrasSessao(entityName);
        
        //executa regras de sessão com prioridade
        if (regrasSessao != null)
        {
            for (Map.Entry<String, Collection<Regra>> regras : regrasSessao.entrySet())
            {
                for (Regra r : regras.getValue())
                {
                    // Toda chamada um novo objeto é criado é por que a instancia de ContextoRegra mantem o estado da
                    // ação atual, por exemplo, um dos motivos de cancelar a interrupção.
                    ctx = new ContextoRegra(entityState, this);
                    continueExec = executeRegra(entityState, ctx, r, before);
                    
                    // Se a regra pedir o cancelamento de uma execucao os resticos serao interrompidos
                    if (!continueExec)
                    {
                        // Stops the remaining rules in the current list only; `continueExec` is
                        // then false, which also skips every native rule below.
                        break;
                    }
                }
            }
        }

            
        /*
         * Regras nativas; podem ser evitadas por completo ou por nome de classe.
         */
        if (continueExec && (rulesFilter == null || !rulesFilter.contains("native")))
        {
            Iterator ite = regrasMetadados.iterator();
            while( ite.hasNext() )
            {
                RegraMetaData rm = (RegraMetaData) ite.next();
                // A filter that names a rule's class skips just that rule, for example a filter
                // containing `a.RegraX` skips `a.RegraX` while other native rules still run.
                if (rulesFilter != null && rm.className != null && rulesFilter.contains(rm.className))
                {
                    continue;
                }

                // For example, a rule bound to CabecalhoNota and ItemNota runs for ItemNota but
                // not for Parceiro, while a rule with no entities runs for every entity.
                if (rm.canExecute(entityName))
                {
                    ctx = new ContextoRegra(entityState, this);
                    if (rm.regraDelegate == null)
                    {
                        // Created once per metadata entry and then reused by every later execution
                        // on this bus, so any fields in a native rule persist between saves.
                        rm.regraDelegate = (Regra) ClasspathUtils.getClassFromContextClassLoader(rm.className).newInstance();
                    }
                    continueExec = executeRegra(entityState, ctx, rm.regraDelegate, before);
                    if (!continueExec)
                    {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Chooses the callback from the entity state and the phase. New entities give insert, entities
     * being deleted give delete, and anything else gives update. For example, a deleting state
     * with `before` true sets `BEFORE_DELETE` and calls `beforeDelete`. The result is false when
     * the rule asked to cancel, which tells `execute` to stop.
     */
    private boolean executeRegra(PrePersistEntityState entityState, ContextoRegra ctx, Regra regra, boolean before) throws Exception
    {
        try
        {
            if (entityState.isNew())
            {
                if (before)
                {
                    ctx.setEventType(ContextoRegra.BEFORE_INSERT);
                    regra.beforeInsert(ctx);
                }
                else
                {
                    ctx.setEventType(ContextoRegra.AFTER_INSERT);
                    regra.afterInsert(ctx);
                }
            }
            else if (entityState.isDeleting())
            {
                if (before)
                {
                    ctx.setEventType(ContextoRegra.BEFORE_DELETE);
                    regra.beforeDelete(ctx);
                }
                else
                {
                    ctx.setEventType(ContextoRegra.AFTER_DELETE);
                    regra.afterDelete(ctx);
                }
            }
            else
            {
                if (before)
                {
                    ctx.setEventType(ContextoRegra.BEFORE_UPDATE);
                    regra.beforeUpdate(ctx);
                }
                else
                {
                    ctx.setEventType(ContextoRegra.AFTER_UPDATE);
                    regra.afterUpdate(ctx);
                }
            }
        }
        catch (Exception e)
        {
            // In silent mode the exception is recorded and the rule counts as finished, so the
            // cancel flag decides whether execution continues.
            if (!validarSilencioso)
            {
                throw e;
            }
            dadosBarramento.addErro(e);
        }
        // Runs after every rule that returns or fails silently, so the next rule sees the fields
        // this rule changed; it is not reached when the exception is rethrown.
        entityState.reprocessModifiedFields();
        
        return !ctx.isCancelar();
    }
    
    public Object getAttribute(String name)
    {
        return atributos.get(name);
    }
    
    public AuthenticationInfo getAuthInfo()
    {
        return authInfo;
    }
    
    public DadosBarramento getDadosBarramento()
    {
        return dadosBarramento;
    }
    
    public Collection<Exception> getErros()
    {
        return dadosBarramento.getErros();
    }
    
    public Collection<ImpressaoSolicitada> getImpressoesSolicitadas()
    {
        return dadosBarramento.getImpressoesSolicitadas();
    }
    
    public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas()
    {
        return dadosBarramento.getLiberacoesSolicitadas();
    }
    
    public Collection<String> getMensagens()
    {
        return dadosBarramento.getMensagens();
    }
    
    public br.com.meldaria.jape.vo.PrePersistEntityState getState()
    {
        return state;
    }
    
    /**
     * Clears the collected requests, messages and keys; errors and client events are not cleared
     * by `DadosBarramento.reset`.
     */
    public void reset()
    {
        dadosBarramento.reset();
    }
    
    /**
     * Seta um objeto que pode ser recuperado atraves de {@linkplain #getAttribute(String)}.
     */
    public void setAttribute(String name, Object value)
    {
        atributos.put(name, value);
    }
    
    public void setAuthInfo(AuthenticationInfo authInfo)
    {
        this.authInfo = authInfo;
    }
    
    public void setState(br.com.meldaria.jape.vo.PrePersistEntityState state)
    {
        this.state = state;
    }
    
    /**
     * Must be set before `executeBefore`/`executeAfter` to take effect for that run.
     */
    public void setValidarSilencioso(boolean validarSilencioso)
    {
        this.validarSilencioso = validarSilencioso;
    }
    
    /**
     * Dados do barramento.
     *
     */
    public static class DadosBarramento
    {
        /**
         * Every getter returns the live collection, so changes a caller makes to it are visible to
         * the bus.
         */
        private Collection<ImpressaoSolicitada> impressoesSolicitadas;
        private Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList<LiberacaoSolicitada>();
        private Collection<String> mensagens;
        private Collection<Exception> erros;
        private Collection<EntityPrimaryKey> pksEnvolvidas;
        private Collection<ClientEvent> clientEvent;
        /**
         * Map da pk de origem indexado pela pk de destino.
         */
        private Map<EntityPrimaryKey, EntityPrimaryKey> pkOrigemPelaPkDestino;
        
        public DadosBarramento()
        {
            impressoesSolicitadas = new ArrayList<ImpressaoSolicitada>();
            mensagens = new ArrayList<String>();
            erros = new ArrayList<Exception>();
            pksEnvolvidas = new ArrayList<EntityPrimaryKey>();
            clientEvent = new ArrayList<ClientEvent>();
            pkOrigemPelaPkDestino = new HashMap<EntityPrimaryKey, EntityPrimaryKey>();
        }
        
        /**
         * Adicionar eventos de cliente(broadcast)
         *
         * @param colClientEvent - informações para os eventos
         */
        public void addClientEvent(Collection<ClientEvent> colClientEvent)
        {
            this.clientEvent.addAll(colClientEvent);
        }
        
        /**
         * Adicionar evento de cliente(broadcast)
         *
         * @param cEvent - informações para o evento
         */
        public void addClientEvent(ClientEvent cEvent)
        {
            this.clientEvent.add(cEvent);
        }
        
        /**
         * Appends everything from another instance. When both hold a key for the same destination,
         * the other instance's origin replaces this one's.
         */
        public void addDadosBarramento(DadosBarramento dadosBarramento)
        {
            pksEnvolvidas.addAll(dadosBarramento.getPksEnvolvidas());
            mensagens.addAll(dadosBarramento.getMensagens());
            erros.addAll(dadosBarramento.getErros());
            liberacoesSolicitadas.addAll(dadosBarramento.getLiberacoesSolicitadas());
            impressoesSolicitadas.addAll(dadosBarramento.getImpressoesSolicitadas());
            clientEvent.addAll(dadosBarramento.getClientEvents());
            pkOrigemPelaPkDestino.putAll(dadosBarramento.getPksOrigemPelaPkDestino());
        }
        
        public void addErro(Exception erro)
        {
            erros.add(erro);
        }
        
        public void addErro(Collection<Exception> erros)
        {
            this.erros.addAll(erros);
        }
        
        public void addImpressaoSolicitada(ImpressaoSolicitada ls)
        {
            impressoesSolicitadas.add(ls);
        }
        
        public void addImpressaoSolicitada(Collection<ImpressaoSolicitada> ls)
        {
            impressoesSolicitadas.addAll(ls);
        }
        
        public void addLiberacaoSolicitada(LiberacaoSolicitada ls)
        {
            liberacoesSolicitadas.add(ls);
        }
        
        public void addLiberacaoSolicitada(Collection<LiberacaoSolicitada> ls)
        {
            liberacoesSolicitadas.addAll(ls);
        }
        
        public void addMensagem(String msg)
        {
            mensagens.add(msg);
        }
        
        public void addMensagem(Collection<String> msgs)
        {
            mensagens.addAll(msgs);
        }
        
        public void addPKEnvolvida(EntityPrimaryKey key)
        {
            pksEnvolvidas.add(key);
        }
        
        public Collection<ClientEvent> getClientEvents()
        {
            return clientEvent;
        }
        
        public Collection<Exception> getErros()
        {
            return erros;
        }
        
        public Collection<ImpressaoSolicitada> getImpressoesSolicitadas()
        {
            return impressoesSolicitadas;
        }
        
        public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas()
        {
            return liberacoesSolicitadas;
        }
        
        public Collection<String> getMensagens()
        {
            return mensagens;
        }
        
        public Collection<EntityPrimaryKey> getPksEnvolvidas()
        {
            return pksEnvolvidas;
        }
        
        /**
         * Registra a pk de origem associada à pk de destino.
         */
        public void setPkOrigemPkDestino(EntityPrimaryKey pkOrigem, EntityPrimaryKey pkDestino)
        {
            // Stored reversed, keyed by destination. For example, after `setPkOrigemPkDestino(A,
            // B)`, `getPkOrigemPelaPkDestino(B)` returns A, and a second call with destination B
            // replaces A.
            this.pkOrigemPelaPkDestino.put(pkDestino, pkOrigem);
        }
        
        public EntityPrimaryKey getPkOrigemPelaPkDestino(EntityPrimaryKey pkDestino)
        {
            return this.pkOrigemPelaPkDestino.get(pkDestino);
        }
        
        public Map<EntityPrimaryKey, EntityPrimaryKey> getPksOrigemPelaPkDestino()
        {
            return this.pkOrigemPelaPkDestino;
        }
        
        /**
         * The errors and client-event collections are left as they are.
         */
        public void reset()
        {
            liberacoesSolicitadas.clear();
            mensagens.clear();
            impressoesSolicitadas.clear();
            pksEnvolvidas.clear();
            pkOrigemPelaPkDestino.clear();
        }
    }
    
    /**
     * Vincula uma instancia de regra {@linkplain Regra} através do nome da classe com as entidades suportadas pela mesma.
     */
    public static class RegraMetaData
    {
        /**
         * Used as a set of entity names: each name is both key and value, so a repeated
         * `<entidade>` is stored once.
         */
        Map entities;
        Regra regraDelegate; // Instância da regra, criada no primeiro uso.
        String className;
        
        RegraMetaData(String className)
        {
            this.className = className;
            entities = new HashMap();
        }
        
        void addEntity(String s)
        {
            entities.put(s, s);
        }
        
        /**
         * An empty map means the rule has no entity restriction and runs for any entity name.
         */
        boolean canExecute(String entityName)
        {
            return entities.isEmpty() ? true : entities.containsKey(entityName);
        }
    }
    
}
