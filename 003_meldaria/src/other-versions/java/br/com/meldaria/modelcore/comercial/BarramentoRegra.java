/*
 * Runs pluggable business rules around an entity's persistence events and collects what they
 * produce. build reads rule classes, and the entity names each applies to, from an XML resource.
 * executeBefore and executeAfter then run the rules held in the session or listed in a system
 * parameter first, followed by the matching XML rules, stopping as soon as one rule's context asks
 * to cancel. Each rule gets a fresh ContextoRegra tied to this object. Messages,
 * ImpressaoSolicitada and LiberacaoSolicitada requests, errors and keys are gathered in one shared
 * DadosBarramento.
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
	 * RegraMetaData entries in the order they appear in the XML; each keeps its own cached rule
	 * instance.
	 */
	private Collection regrasMetadados = new ArrayList();
	private DadosBarramento dadosBarramento = new DadosBarramento();
	private Map atributos = new HashMap();
	private PrePersistEntityState state;

	//Prefixo das regras guardadas na sessão
	public static final String REGRA_SESSAO_PREFIX = "REGRA_SESSAO_";

	/**
	 * Private so instances come only from build.
	 */
	private BarramentoRegra() {

	}

	public static BarramentoRegra build(Class<?> clazz, String resourceName, AuthenticationInfo auth)
			throws Exception {
		BarramentoRegra result = new BarramentoRegra();
		// The resource is resolved relative to clazz; each regra child of the root needs a class
		// attribute and may list entidade children, each with a required nome.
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
		dadosBarramento.addImpressaoSolicitada(ls);
	}

	public void addImpressaoSolicitada(Collection<ImpressaoSolicitada> ls) {
		dadosBarramento.addImpressaoSolicitada(ls);
	}

	public void addLiberacaoSolicitada(LiberacaoSolicitada ls) {
		dadosBarramento.addLiberacaoSolicitada(ls);
	}

	public void addLiberacaoSolicitada(Collection<LiberacaoSolicitada> ls) {
		dadosBarramento.addLiberacaoSolicitada(ls);
	}

	public void addMensagem(String msg) {
		dadosBarramento.addMensagem(msg);
	}

	public void addMensagem(Collection msgs) {
		dadosBarramento.addMensagem(msgs);
	}

	public void executeAfter(PrePersistEntityState entityState) throws Exception {
		execute(entityState, false);
	}

	public void executeBefore(PrePersistEntityState entityState) throws Exception {
		if (entityState.isNew()) {
			EntityDAO dao = entityState.getDao();
			// For a new row the key is generated and the VO populated before any rule runs, so
			// before-insert rules can already read the key.
			dao.generateAutomaticKey((EntityVO) entityState.getNewVO());
			dao.populateDeattachedValueObject(entityState.getNewVO(), null, true, false);
		}
		execute(entityState, true);
	}

	@SuppressWarnings("unchecked")
	private Collection<Regra> getRegrasSessao(String entityName) throws Exception {

		// Rules placed in the session under REGRA_SESSAO_ plus the entity name; null when there
		// are none.
		Collection<Regra> regras = (Collection<Regra>) JapeSession.getProperty(REGRA_SESSAO_PREFIX + entityName);

		// formato: idModulo@nomeClasse, separados por ";"
		String paramClassesBarramento = (String) MGECoreParameter.getParameter("com.modulo.java.regras.central");

		// When the parameter is set, its rules are appended to the session collection itself if
		// one exists, otherwise to a new list; with the parameter empty, the session collection,
		// possibly null, is returned as it is.
		if (StringUtils.isNotEmpty(paramClassesBarramento)) {
			if (regras == null) {
				regras = new ArrayList<Regra>();
			}

			// Carregando regras declaradas no Central de parâmetros
			for (String moduleConfig : paramClassesBarramento.split(";")) {
				if (StringUtils.isNotEmpty(moduleConfig) && moduleConfig.indexOf("@") > -1) {
					String[] vItem = moduleConfig.split("@");

					String strModuleID = vItem[0];
					String className = vItem[1];
					try {
						Class clazz = CustomModuleLoader.getClass(EntityFacadeFactory.getDWFFacade(),
								BigDecimalUtil.valueOf(strModuleID), className);
						if (clazz != null) {
							regras.add((Regra) clazz.newInstance());
						}
					} catch (ClassNotFoundException e) {
						throw new Exception(String.format(
								"Barramento de regras: Não foi possível carregar a classe (%s) do módulo java %s",
								className, strModuleID));
					}
				}
			}

		}

		return regras;
	}

	private void execute(PrePersistEntityState entityState, boolean before) throws Exception {
		String entityName = entityState.getDao().getEntityName();
		Collection<Regra> regrasSessao;
		boolean continueExec = true;
		// Se pegou alguma regra na sessão, cria o contexto e executa ela....
		regrasSessao = getRegrasSessao(entityName);
		if (regrasSessao != null) {
			// Session rules run first; a cancel from any of them also skips every XML rule below.
			for (Regra r : regrasSessao) {
				ContextoRegra ctx = new ContextoRegra(entityState, this);
				continueExec = executeRegra(entityState, ctx, r, before);
				if (!continueExec) {
					break;
				}
			}
		}

		// Se executou tudo da sessao ainda, executa as demais
		if (continueExec) {
			Iterator ite = regrasMetadados.iterator();
			while (ite.hasNext()) {
				RegraMetaData rm = (RegraMetaData) ite.next();
				if (rm.canExecute(entityName)) {
					ContextoRegra ctx = new ContextoRegra(entityState, this);
					// The delegate is created on first use through the context class loader and
					// kept for later executions on this object.
					if (rm.regraDelegate == null) {
						rm.regraDelegate = (Regra) ClasspathUtils.getClassFromContextClassLoader(rm.className)
								.newInstance();
					}
					continueExec = executeRegra(entityState, ctx, rm.regraDelegate, before);
					if (!continueExec) {
						break;
					}
				}
			}
		}
	}

	private boolean executeRegra(PrePersistEntityState entityState, ContextoRegra ctx, Regra regra, boolean before)
			throws Exception {

		try {
			// Event codes set on the context: insert is 0 before and 1 after, delete is 2 and 3,
			// and any other state is treated as update with 4 and 5.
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
			} else {
				if (before) {
					ctx.setEventType(4);
					regra.beforeUpdate(ctx);
				} else {
					ctx.setEventType(5);
					regra.afterUpdate(ctx);
				}
			}

		} catch (Exception e) {
			// By default the rule's exception stops the run; in silent validation it is recorded
			// in erros and the following rules still run.
			if (!validarSilencioso) {
				throw e;
			}
			dadosBarramento.addErro(e);
		}
		// Runs after each rule, including one whose exception was recorded, so field changes the
		// rule made are taken into account; a rethrown exception skips it.
		entityState.reprocessModifiedFields();
		// Returning false when the rule set cancel on its context is what makes execute break out
		// of both loops.
		return !ctx.isCancelar();
	}

	public Object getAttribute(String name) {
		return atributos.get(name);
	}

	public AuthenticationInfo getAuthInfo() {
		return authInfo;
	}

	public DadosBarramento getDadosBarramento() {
		return dadosBarramento;
	}

	public Collection<Exception> getErros() {
		return dadosBarramento.getErros();
	}

	public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
		return dadosBarramento.getImpressoesSolicitadas();
	}

	public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
		return dadosBarramento.getLiberacoesSolicitadas();
	}

	public Collection<String> getMensagens() {
		return dadosBarramento.getMensagens();
	}

	public PrePersistEntityState getState() {
		return state;
	}

	public void reset() {
		dadosBarramento.reset();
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

	/**
	 * Off by default; set it before executing to collect rule exceptions instead of throwing them.
	 */
	private boolean validarSilencioso = false;

	public void setValidarSilencioso(boolean validarSilencioso) {
		this.validarSilencioso = validarSilencioso;
	}
	
	/**
	 * Result holder shared by the rules of one bus; the getters return the live collections, so
	 * callers can add to them directly.
	 */
	public static class DadosBarramento {
		
		private Collection<ClientEvent> clientEvent;
		private Collection<Exception> erros;
		private Collection<ImpressaoSolicitada> impressoesSolicitadas;
		private Collection<LiberacaoSolicitada> liberacoesSolicitadas = new ArrayList();
		private Collection<String> mensagens;
		private Collection<EntityPrimaryKey> pksEnvolvidas;
		private Map<EntityPrimaryKey, EntityPrimaryKey> pkOrigemPelaPkDestino;

		public DadosBarramento() {
			impressoesSolicitadas = new ArrayList<ImpressaoSolicitada>();
			mensagens = new ArrayList<String>();
			erros = new ArrayList<Exception>();
			pksEnvolvidas = new ArrayList<EntityPrimaryKey>();
			clientEvent = new ArrayList<ClientEvent>();
			pkOrigemPelaPkDestino = new HashMap<EntityPrimaryKey, EntityPrimaryKey>();
		}
		
		
		public void addClientEvent(Collection<ClientEvent> colClientEvent) {
			clientEvent.addAll(colClientEvent);
		}

		public void addClientEvent(ClientEvent cEvent) {
			clientEvent.add(cEvent);
		}

		/**
		 * Merges another holder into this one by appending each collection; for a destination key
		 * present in both maps, the other holder's origin key wins.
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
			erros.add(erro);
		}

		public void addErro(Collection<Exception> erros) {
			this.erros.addAll(erros);
		}

		public void addImpressaoSolicitada(ImpressaoSolicitada ls) {
			impressoesSolicitadas.add(ls);
		}

		public void addImpressaoSolicitada(Collection<ImpressaoSolicitada> ls) {
			impressoesSolicitadas.addAll(ls);
		}

		public void addLiberacaoSolicitada(LiberacaoSolicitada ls) {
			liberacoesSolicitadas.add(ls);
		}

		public void addLiberacaoSolicitada(Collection<LiberacaoSolicitada> ls) {
			liberacoesSolicitadas.addAll(ls);
		}

		public void addMensagem(String msg) {
			mensagens.add(msg);
		}

		public void addMensagem(Collection<String> msgs) {
			mensagens.addAll(msgs);
		}

		public void addPKEnvolvida(EntityPrimaryKey key) {
			pksEnvolvidas.add(key);
		}

		public Collection<ClientEvent> getClientEvents() {
			return this.clientEvent;
		}

		public Collection<Exception> getErros() {
			return erros;
		}

		public Collection<ImpressaoSolicitada> getImpressoesSolicitadas() {
			return impressoesSolicitadas;
		}

		public Collection<LiberacaoSolicitada> getLiberacoesSolicitadas() {
			return liberacoesSolicitadas;
		}

		public Collection<String> getMensagens() {
			return mensagens;
		}

		public Collection<EntityPrimaryKey> getPksEnvolvidas() {
			return pksEnvolvidas;
		}

		public void setPkOrigemPkDestino(EntityPrimaryKey pkOrigem, EntityPrimaryKey pkDestino) {
			// Stored keyed by destination, the reverse of the argument order, so the origin can be
			// found from the destination.
			this.pkOrigemPelaPkDestino.put(pkDestino, pkOrigem);
		}

		public EntityPrimaryKey getPkOrigemPelaPkDestino(EntityPrimaryKey pkDestino) {
			return this.pkOrigemPelaPkDestino.get(pkDestino);
		}

		public Map<EntityPrimaryKey, EntityPrimaryKey> getPksOrigemPelaPkDestino() {
			return pkOrigemPelaPkDestino;
		}

		/**
		 * Clears liberacoesSolicitadas, mensagens, impressoesSolicitadas, pksEnvolvidas and the
		 * origin map; erros and clientEvent are kept.
		 */
		public void reset() {
			liberacoesSolicitadas.clear();
			mensagens.clear();
			impressoesSolicitadas.clear();
			pksEnvolvidas.clear();
			pkOrigemPelaPkDestino.clear();

		}
		
	}
	public static class RegraMetaData {

		/**
		 * Used as a set of entity names: each name maps to itself.
		 */
		Map entities;
		Regra regraDelegate;
		String className;

		RegraMetaData(String className) {
			this.className = className;
			entities = new HashMap();
		}

		void addEntity(String s) {
			entities.put(s, s);
		}

		boolean canExecute(String entityName) {
			// An empty set means the rule applies to every entity; otherwise it applies only to
			// the names listed.
			return entities.isEmpty() ? true : entities.containsKey(entityName);
		}
	}
	
}
