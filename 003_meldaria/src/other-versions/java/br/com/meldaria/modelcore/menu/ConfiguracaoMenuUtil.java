/*
 * Maintains the menu tree of screen controls: it creates, renames, links, copies, activates,
 * deactivates and deletes menu entries stored as dd.ControleTela records and their parent/child
 * links in dd.ControleFilho (table TRDFCO). It also renders that tree into JDOM "item" elements.
 * Writes go through the core EntityFacade, while raw SQL via JdbcWrapper and NativeSql supplies
 * the next child order, sibling description checks and menu paths. Sibling descriptions are kept
 * distinct, either by rejecting a clash (verificarDescricaoAmbigua) or by appending a " [n]"
 * suffix (desambiguarDescricao). buildMenu and bloquearDesbloquearControle walk
 * SystemMenuInfo.Controle trees recursively, each with a caller-supplied map that stops a node
 * from being processed twice.
 */
package br.com.meldaria.modelcore.menu;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.ControleFilhoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.EventoControleVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.PermissaoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.helper.workspace.WorkspaceHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.CustomMenuMetadata;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.SystemMenuInfo;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;

import org.jdom.Element;

public class ConfiguracaoMenuUtil {
	/**
	 * Values written to the "itemTipo" attribute by buildMenu: P marks a folder that has rendered
	 * children or no event, L marks a leaf with an event; removerLancadores keeps only P items.
	 */
	public static final String ITEM_TIPO_PASTA = "P";
	public static final String ITEM_TIPO_LANCADOR = "L";
	/**
	 * Launcher type codes: getLancadores picks an onClick URL template by them, and buildMenu
	 * writes TA when a control has no tipoLancador attribute.
	 */
	public static final String LANCADOR_TELA_ADICIONAL = "TA";
	public static final String LANCADOR_RELATORIO_PERSONALIZADO = "RP";
	public static final String LANCADOR_CENTRAL_NOTAS = "NT";
	public static final String FLUXO_PROCESSO = "FP";
	public static final String LANCADOR_DASHBOARD = "DB";
	public static final String LANCADOR_VARIACAO_TELA = "VT";
	public static final String LANCADOR_RELATORIO_HIERARQUICO = "MR";
	public static final String VT_RESOURCEID_SEPARATOR = "__";
	/**
	 * Written as the "contexto" property of every additional-screen launcher built by
	 * buildPropertiesLancadorTelasAdicionais.
	 */
	public static final String CONTEXTO_PADRAO = "mge";
	/**
	 * Parses the 18-digit binary literal and renders it as a lowercase hexadecimal string;
	 * criaPermissaoAcessoControle stores that string as the access value of new dd.Permissao rows.
	 */
	final public static String ACESSO_TOTAL = new BigInteger("011011011011011011", 2).toString(16);

	/**
	 * Used as a set: the values are null and only containsKey is checked, always with an Integer
	 * built from the control number. Listed controls get naoBloqueavel="true", are skipped by
	 * bloquearDesbloquearControle, and are ignored when buildMenu derives a folder's blocked
	 * state.
	 */
	private static final Map CONTROLES_NAO_BLOQUEAVEIS = new HashMap();

	static {
		CONTROLES_NAO_BLOQUEAVEIS.put(new Integer(6943), null);
		CONTROLES_NAO_BLOQUEAVEIS.put(new Integer(6899), null);
		CONTROLES_NAO_BLOQUEAVEIS.put(new Integer(6895), null);
	}

	/**
	 * Returns 0 for a parent with no children, otherwise MAX(ORDEM)+1; for children with ORDEM 0,
	 * 3 and 5 it returns 6. The existence query is needed because MAX over no rows is NULL, getInt
	 * reads that as 0, and the first child would then get 1 instead of 0.
	 */
	private static BigDecimal getProximaOrdemControleFilho(JdbcWrapper jdbc, BigDecimal nuControle) throws Exception {
		jdbc.openSession();

		PreparedStatement pstm = jdbc.getPreparedStatement("SELECT 1 FROM TRDFCO WHERE NUCONTROLE = ?");

		pstm.setBigDecimal(1, nuControle);
		ResultSet rset = pstm.executeQuery();
		int proximo = 0;

		if (rset.next()) {
			pstm = jdbc.getPreparedStatement("SELECT MAX(ORDEM) FROM TRDFCO WHERE NUCONTROLE = ?");
			pstm.setBigDecimal(1, nuControle);
			rset = pstm.executeQuery();

			if (rset.next()) {
				proximo = rset.getInt(1) + 1;
			}
		}

		return BigDecimalUtil.valueOf(proximo);
	}

	/**
	 * Retries with the original description plus " [2]", " [3]", … until no clash remains: if
	 * "Vendas" and "Vendas [2]" exist it returns "Vendas [3]". The suffix is always added to the
	 * original text, so results never look like "X [2] [3]". nuControle, when given, excludes that
	 * control from the check, so a control keeping its own description does not clash with itself.
	 */
	public static String desambiguarDescricao(JdbcWrapper jdbc, BigDecimal nuControle, BigDecimal nuControlePai, String descricaoOriginal) throws Exception {
		String descricao = descricaoOriginal;
		int i = 2;

		while (descricaoEhAmbigua(jdbc, nuControle, nuControlePai, descricao)) {
			descricao = descricaoOriginal + String.format(" [%s]", new Object[] { i++ });
		}

		return descricao;
	}

	/**
	 * Prefers the stored control number; a FinderException for a stale number is swallowed and the
	 * lookup falls back to the menu name. The result is null when neither matches, which saveMenu
	 * treats as "create new".
	 */
	public static PersistentLocalEntity getControleByMenu(EntityFacade coreEntityFacade, CustomMenuMetadata menu) throws Exception {
		BigDecimal nuControle = menu.getNuControle();

		if (nuControle != null) {
			try {
				return coreEntityFacade.findEntityByPrimaryKey("dd.ControleTela", new Object[] { nuControle });
			} catch (FinderException e) {}
		}

		return getControleByName(coreEntityFacade, menu.getName());
	}

	/**
	 * Creates or updates the control for a CustomMenuMetadata entry. A new control gets a
	 * generated name when none is set; for TA launchers it also gets a resource ID built from the
	 * entity name, which is written back into the metadata, onto the matching dd.Instancia and
	 * into a permission. Existing and new controls then get a disambiguated description and, for
	 * TA launchers, a rebuilt onClick event. The control number is stored in the metadata at the
	 * end, so a later call finds the same control by primary key.
	 */
	public static void saveMenu(JdbcWrapper jdbc, BigDecimal nuControlePai, CustomMenuMetadata menu, String entitySufix)
			throws Exception {
		EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
		PersistentLocalEntity controleEntity = getControleByMenu(coreEntityFacade, menu);
		ControleTelaVO controleVO = null;
		String name = menu.getName();

		String entityName = menu.getProperty("entityName");
		if (entitySufix != null) {
			// The suffix changes both the resource ID and the dynaform onClick target, e.g.
			// "Pedido" with "_X" gives entity "Pedido_X".
			entityName = entityName + entitySufix;
		}

		if (controleEntity == null) {
			if (name == null) {
				name = buildMenuName();
			}

			controleVO = getNewControleVO(name);

			if (menu.isTALaucher()) {
				String resourceID = buildResourceID(entityName);

				controleVO.setPropriedades(buildPropertiesLancadorTelasAdicionais(entityName, resourceID));
				menu.addProperty("resourceID", resourceID);

				setResourceIdToInstance(coreEntityFacade, resourceID, entityName);
				criaPermissaoAcessoControle(coreEntityFacade, resourceID);
			}
		} else {
			controleVO = (ControleTelaVO) controleEntity.getValueObject();
		}

		// The control's own number is passed, so an existing control that keeps its description is
		// not renamed to "… [2]".
		String description = desambiguarDescricao(jdbc, controleVO.getNumero(), nuControlePai, menu.getDescription());

		menu.setDescription(description);
		controleVO.setDescricao(description);

		if (menu.isTALaucher()) {
			EventoControleVO eventoVO = controleVO.getEvento();

			if (eventoVO == null) {
				eventoVO = buildEventoVO(entityName);
			} else {
				updateEventoVO(eventoVO, entityName);
			}

			controleVO.setEvento(eventoVO);
		}

		// Only a newly created control is linked under nuControlePai; an existing control keeps
		// its current links and is only updated.
		if (controleEntity != null) {
			controleEntity.setValueObject(controleVO);
		} else {
			controleEntity = coreEntityFacade.createEntity("dd.ControleTela", controleVO);

			ligaControle(coreEntityFacade, jdbc, nuControlePai, controleVO.getNumero());
		}

		menu.setNuControle(controleVO.getNumero());
	}

	/**
	 * UIDGenerator supplies the unique part, so generated names never collide with each other.
	 */
	private static String buildMenuName() {
		return "MENU_ADICIONAL_" + UIDGenerator.getNextID();
	}

	/**
	 * Builds a detached name/value property object; it is persisted only when attached to a
	 * ControleTelaVO that is later created.
	 */
	public static PropriedadeControleVO buildPropriedadeVO(String nome, String valor) {
		PropriedadeControleVO vo = (PropriedadeControleVO) ValueObjectManager.getSingleton().getTransferObjectProxy(
				PropriedadeControleVO.class);

		vo.setNome(nome);
		vo.setValor(valor);

		return vo;
	}

	/**
	 * Deletes an additional control or detaches a system one. An additional control linked under
	 * more than one parent only loses its link to nuControlePai. Otherwise its additional children
	 * that have no other parent are deleted recursively, then its additional links in both
	 * directions, then the control itself. A system control only loses its link to nuControlePai,
	 * and only if that link is additional.
	 */
	public static void apagarControle(BigDecimal nuControle, BigDecimal nuControlePai, EntityFacade coreEntityFacade)
			throws Exception {
		PersistentLocalEntity controle = coreEntityFacade.findEntityByPrimaryKey("dd.ControleTela",
				new Object[] { nuControle });
		if ("S".equals(((ControleTelaVO) controle.getValueObject()).getAdicional())) {
			// se possuir mais de um pai, remove apenas o vínculo com o pai
			FinderWrapper itensMenuFinder = new FinderWrapper("dd.ControleFilho",
					"this.numeroControleFilho = ?", new Object[] { nuControle });

			// Counts every link that has this control as child, active or not; with a null parent
			// the full delete always runs.
			if (nuControlePai != null && coreEntityFacade.findByDynamicFinder(itensMenuFinder).size() > 1) {
				itensMenuFinder = new FinderWrapper("dd.ControleFilho",
						"this.numeroControleFilho = ? and this.numeroControle = ?",
						new Object[] { nuControle, nuControlePai });

				Collection itensMenu = coreEntityFacade.findByDynamicFinder(itensMenuFinder);

				if (!itensMenu.isEmpty()) {
					PersistentLocalEntity itemMenu = (PersistentLocalEntity) itensMenu.iterator().next();

					itemMenu.remove();
				}
			} else {
				// Selects the links to children of this control that sit under no other control,
				// so a child shared with another folder survives the deletion.
				FinderWrapper ligacoesFinder = new FinderWrapper(
						"dd.ControleFilho",
						"this.numeroControle = ? AND NOT EXISTS(SELECT 1 FROM TRDFCO FCO WHERE FCO.NUCONTROLE <> this.numeroControle AND FCO.NUCONTROLEFILHO = this.numeroControleFilho)",
						new Object[] { nuControle });

				Collection ligacoes = coreEntityFacade.findByDynamicFinder(ligacoesFinder);
				Iterator ite = ligacoes.iterator();

				while (ite.hasNext()) {
					PersistentLocalEntity ligacao = (PersistentLocalEntity) ite.next();

					ControleTelaVO controleFilho = (ControleTelaVO) coreEntityFacade.findEntityByPrimaryKeyAsVO("dd.ControleTela",
							new Object[] { ((ControleFilhoVO) ligacao.getValueObject()).getNumeroControleFilho() });

					// Only additional children are deleted; the recursive call passes a null
					// parent so each of them takes the full-delete branch.
					if ("S".equals(controleFilho.getAdicional())) {
						apagarControle(controleFilho.getNumero(), null, coreEntityFacade);
					}
				}

				// Only links flagged adicional = 'S' are removed here, whether this control is the
				// parent or the child of the link.
				coreEntityFacade.removeByCriteria(new FinderWrapper("dd.ControleFilho",
						"this.adicional = 'S' and (this.numeroControleFilho = ? or this.numeroControle = ?)",
						new Object[] { nuControle, nuControle }));

				controle.remove();
			}
		} else {
			// The link is looked up by its composite key (parent, child); a failed lookup
			// propagates as an exception and nothing is removed.
			PersistentLocalEntity ligacaoControle = coreEntityFacade.findEntityByPrimaryKey("dd.ControleFilho",
					new Object[] { nuControlePai, nuControle });
			ControleFilhoVO controleFilhoVO = (ControleFilhoVO) ligacaoControle.getValueObject();

			if (!"S".equals(controleFilhoVO.getAdicional())) {
				throw new IllegalStateException("Erro interno: Não é possível remover um item de sistema.");
			}

			ligacaoControle.remove();
		}
	}

	/**
	 * For "Pedido" this gives "br.com.meldaria.menu.adicional.Pedido"; the same entity name always
	 * yields the same resource ID.
	 */
	public static String buildResourceID(String sufix) {
		return "br.com.meldaria.menu.adicional." + sufix;
	}

	/**
	 * Collects resourceID, contexto and tipoLancador properties, plus entityName only when it is
	 * non-null.
	 */
	private static Collection<PropriedadeControleVO> buildPropertiesLancadorTelasAdicionais(String entityName,
			String resourceID) {
		Collection propriedades = new ArrayList();

		propriedades.add(buildPropriedadeVO("resourceID", resourceID));
		propriedades.add(buildPropriedadeVO("contexto", CONTEXTO_PADRAO));
		propriedades.add(buildPropriedadeVO("tipoLancador", LANCADOR_TELA_ADICIONAL));
		if (entityName != null) {
			propriedades.add(buildPropriedadeVO("entityName", entityName));
		}

		return propriedades;
	}

	/**
	 * Grants the current user full access to the resource with group 0, unless the user ID is 0,
	 * in which case it returns without granting. An existing permission row for (resourceID, user,
	 * 0) is left untouched, so repeated calls create at most one row.
	 */
	private static void criaPermissaoAcessoControle(EntityFacade coreFacade, String resourceID) throws Exception {
		BigDecimal codUsu = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();

		if (codUsu.intValue() == 0) {
			return;
		}

		try {
			coreFacade.findEntityByPrimaryKey("dd.Permissao", new Object[] { resourceID, codUsu, BigDecimalUtil.ZERO_VALUE });
		} catch (FinderException excep) {
			PermissaoVO permissaoVO = (PermissaoVO) coreFacade.getDefaultValueObjectInstance("dd.Permissao");

			permissaoVO.setCodGrupo(BigDecimalUtil.ZERO_VALUE);
			permissaoVO.setCodUsu(codUsu);
			permissaoVO.setIdAcesso(resourceID);
			permissaoVO.setAcesso(ACESSO_TOTAL);

			coreFacade.createEntity("dd.Permissao", permissaoVO);
		}
	}

	/**
	 * Unlike saveMenu, a duplicate description at this level is rejected with an exception instead
	 * of being suffixed. The permission is granted before the control is created.
	 */
	private static void incluirLancadorTelaAdicional(JdbcWrapper jdbc, String resourceID, EventoControleVO eventoVO,
			BigDecimal nuControlePai, String entityName, String description) throws Exception {
		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();

		verificarDescricaoAmbigua(jdbc, nuControlePai, description);
		criaPermissaoAcessoControle(coreFacade, resourceID);

		incluirMenu(nuControlePai, description, eventoVO, buildPropertiesLancadorTelasAdicionais(entityName, resourceID),
				coreFacade, jdbc);
	}

	/**
	 * A fresh event proxy whose onClick is filled by updateEventoVO.
	 */
	private static EventoControleVO buildEventoVO(String entityName) throws Exception {
		EventoControleVO eventoVO = (EventoControleVO) ValueObjectManager.getSingleton().getValueObjectProxy(
				EventoControleVO.class);

		updateEventoVO(eventoVO, entityName);

		return eventoVO;
	}

	/**
	 * Entities with a mask parameter open with the hierarchical form; e.g. "Pedido" gives
	 * "${dynaform:Pedido}" or "${hierarchyDynaform:Pedido}". buildMenu later reads the entity back
	 * out of the "${dynaform:…}" form.
	 */
	private static void updateEventoVO(EventoControleVO eventoVO, String entityName) throws Exception {
		String maskParam = DataDictionaryUtils.getMaskParameterByEntity(entityName);

		if (maskParam == null) {
			eventoVO.setOnClick("${dynaform:" + entityName + "}");
		} else {
			eventoVO.setOnClick("${hierarchyDynaform:" + entityName + "}");
		}
	}

	/**
	 * Only the first dd.Instancia whose name matches receives the resource ID; with no match
	 * nothing changes.
	 */
	private static void setResourceIdToInstance(EntityFacade coreFacade, String resourceID, String instanceName)
			throws Exception {
		Collection<PersistentLocalEntity> instancia = coreFacade.findByDynamicFinder(new FinderWrapper("dd.Instancia",
				"this.nome = ?", new Object[] { instanceName }));

		if (!instancia.isEmpty()) {
			PersistentLocalEntity instanciaEntity = (PersistentLocalEntity) instancia.iterator().next();
			InstanciaVO instVO = (InstanciaVO) instanciaEntity.getValueObject();

			instVO.setResourceID(resourceID);
			instanciaEntity.setValueObject(instVO);
		}
	}

	/**
	 * With a null nuControle, or a number that no longer exists, it creates a new TA launcher.
	 * Otherwise it updates the description and onClick of the existing control, which must be
	 * additional.
	 */
	public static void incluirAlterarLancadorTelaAdicional(JdbcWrapper jdbc, BigDecimal nuControle,
			BigDecimal nuControlePai, String entityName, String description) throws Exception {
		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
		String resourceID = buildResourceID(entityName);
		EventoControleVO eventoVO = buildEventoVO(entityName);

		setResourceIdToInstance(coreFacade, resourceID, entityName);

		if (nuControle == null) {
			incluirLancadorTelaAdicional(jdbc, resourceID, eventoVO, nuControlePai, entityName, description);
		} else {
			PersistentLocalEntity entityControle = null;
			ControleTelaVO controleVO = null;

			try {
				entityControle = coreFacade.findEntityByPrimaryKey("dd.ControleTela", new Object[] { nuControle });
				controleVO = (ControleTelaVO) entityControle.getValueObject();

				if (!"S".equals(controleVO.getAdicional())) {
					throw new IllegalStateException("Erro interno: Somente items adicionais podem ser modificados.");
				}

				// The check runs only when the description changes, because
				// verificarDescricaoAmbigua excludes no control and would find the unchanged
				// control itself as a clash.
				if (!description.equals(controleVO.getDescricao())) {
					verificarDescricaoAmbigua(jdbc, nuControlePai, description);
				}

				controleVO.setDescricao(description);
				controleVO.getEvento().setOnClick(eventoVO.getOnClick());
				entityControle.setValueObject(controleVO);
			} catch (FinderException e) {
				incluirLancadorTelaAdicional(jdbc, resourceID, eventoVO, nuControlePai, entityName, description);
			}
		}
	}

	/**
	 * Adds an extra additional, active link that places an existing control under another parent
	 * at the end of its children. It refuses a description that clashes at the destination, a
	 * control whose canDisable property is "false", and a link that would create a cycle.
	 */
	public static void copiarMenu(JdbcWrapper jdbc, BigDecimal nuControlePai, BigDecimal nuControleFilho)
			throws Exception {
		EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
		verificarDescricaoAmbigua(jdbc, nuControlePai, ((ControleTelaVO) coreEntityFacade.findEntityByPrimaryKeyAsVO(
				"dd.ControleTela", new Object[] { nuControleFilho })).getDescricao());

		Collection propriedade = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.PropriedadeControle",
				"this.numeroControle = ? and this.nome = 'canDisable'", new Object[] { nuControleFilho }));

		if (!propriedade.isEmpty()
				&& "false".equalsIgnoreCase(((PropriedadeControleVO) propriedade.iterator().next()).getValor())) {
			throw new IllegalStateException(
					"Erro interno: Não é possível copiar um controle que não pode ser desabilitado.");
		}

		// The copied control is the origin and the new parent the destination; the validator walks
		// up from the destination looking for the origin.
		ValidadorReferenciaCiclica validador = new ValidadorReferenciaCiclica();

		validador.validar(nuControleFilho, nuControlePai, jdbc);

		ControleFilhoVO controleFilhoVO = (ControleFilhoVO) ValueObjectManager.getSingleton().getValueObjectProxy(
				ControleFilhoVO.class);
		controleFilhoVO.setAdicional("S");
		controleFilhoVO.setAtivo("S");
		controleFilhoVO.setNumeroControle(nuControlePai);
		controleFilhoVO.setNumeroControleFilho(nuControleFilho);
		controleFilhoVO.setOrdem(getProximaOrdemControleFilho(jdbc, nuControlePai));
		coreEntityFacade.createEntity("dd.ControleFilho", controleFilhoVO);
	}

	/**
	 * Re-activates the link when it exists; a missing link raises ObjectNotFoundException and a
	 * new additional link is created at the end. The description check comes first because
	 * inactive siblings are ignored by descricaoEhAmbigua and could otherwise come back with a
	 * duplicate name.
	 */
	public static void ativarMenu(JdbcWrapper jdbc, BigDecimal nuControlePai, BigDecimal nuControleFilho)
			throws Exception {
		EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
		verificarDescricaoAmbigua(jdbc, nuControlePai, ((ControleTelaVO) coreEntityFacade.findEntityByPrimaryKeyAsVO(
				"dd.ControleTela", new Object[] { nuControleFilho })).getDescricao());

		try {
			PersistentLocalEntity controleFilho = coreEntityFacade.findEntityByPrimaryKey("dd.ControleFilho",
					new Object[] { nuControlePai, nuControleFilho });
			ControleFilhoVO vo = (ControleFilhoVO) controleFilho.getValueObject();

			vo.setAtivo("S");
			controleFilho.setValueObject(vo);
		} catch (ObjectNotFoundException ignored) {
			ControleFilhoVO controleFilhoVO = (ControleFilhoVO) ValueObjectManager.getSingleton().getValueObjectProxy(
					ControleFilhoVO.class);
			controleFilhoVO.setAdicional("S");
			controleFilhoVO.setAtivo("S");
			controleFilhoVO.setNumeroControle(nuControlePai);
			controleFilhoVO.setNumeroControleFilho(nuControleFilho);
			controleFilhoVO.setOrdem(getProximaOrdemControleFilho(jdbc, nuControlePai));
			coreEntityFacade.createEntity("dd.ControleFilho", controleFilhoVO);
		}
	}

	/**
	 * Throws when the control's canDisable property is "false". An additional link is removed
	 * outright when the control still has a link under any other parent. A system link, or the
	 * only link left, is kept and marked ativo = "N" so it can be re-activated later.
	 */
	public static void desativarMenu(EntityFacade coreEntityFacade, BigDecimal nuControlePai, BigDecimal nuControleFilho)
			throws Exception {
		PersistentLocalEntity controleFilhoEntity = coreEntityFacade.findEntityByPrimaryKey("dd.ControleFilho",
				new Object[] { nuControlePai, nuControleFilho });
		ControleFilhoVO controleFilhoVO = (ControleFilhoVO) controleFilhoEntity.getValueObject();

		Collection propriedade = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.PropriedadeControle",
				"this.numeroControle = ? and this.nome = 'canDisable'", new Object[] { nuControleFilho }));

		if (!propriedade.isEmpty()
				&& "false".equalsIgnoreCase(((PropriedadeControleVO) propriedade.iterator().next()).getValor())) {
			throw new IllegalStateException("Erro interno: O controle selecionado não pode ser desativado.");
		}

		if ("S".equals(controleFilhoVO.getAdicional())
				&& !coreEntityFacade.findByDynamicFinder(
						new FinderWrapper("dd.ControleFilho",
								"this.numeroControle <> ? and this.numeroControleFilho = ?", new Object[] {
										nuControlePai, nuControleFilho })).isEmpty()) {
			controleFilhoEntity.remove();
		} else {
			controleFilhoVO.setAtivo("N");
			controleFilhoEntity.setValueObject(controleFilhoVO);
		}
	}

	/**
	 * With no parent it compares against every control of type FB, the top level. With a parent it
	 * compares against that parent's children whose link is active, ATIVO null or 'S'. nuControle,
	 * when given, is left out. Returns true if any row matches.
	 */
	private static boolean descricaoEhAmbigua(JdbcWrapper jdbc, BigDecimal nuControle, BigDecimal nuControlePai,
			String descricao) throws Exception {
		NativeSql query = new NativeSql(jdbc);

		if (nuControlePai == null) {
			query.appendSql(" SELECT ");
			query.appendSql("     1 ");
			query.appendSql(" FROM ");
			query.appendSql("     TRDCON CON ");
			query.appendSql(" WHERE ");
			query.appendSql("     CON.TIPOCONTROLE = 'FB' AND ");
			query.appendSql("     CON.DESCRCONTROLE = :DESCRCONTROLE ");
		} else {
			query.appendSql(" SELECT ");
			query.appendSql("     1 ");
			query.appendSql(" FROM ");
			query.appendSql("     TRDFCO FCO ");
			query.appendSql("     LEFT JOIN TRDCON CON ON CON.NUCONTROLE = FCO.NUCONTROLEFILHO ");
			query.appendSql(" WHERE ");
			query.appendSql("     FCO.NUCONTROLE = :NUCONTROLEPAI AND ");
			query.appendSql("     (FCO.ATIVO IS NULL OR FCO.ATIVO = 'S') AND ");
			query.appendSql("     CON.DESCRCONTROLE = :DESCRCONTROLE ");
			query.setNamedParameter("NUCONTROLEPAI", nuControlePai);
		}

		if (nuControle != null) {
			query.appendSql(" AND CON.NUCONTROLE <> :NUCONTROLE ");
			query.setNamedParameter("NUCONTROLE", nuControle);
		}

		query.setNamedParameter("DESCRCONTROLE", descricao);

		ResultSet rset = query.executeQuery();

		return rset.next();
	}

	/**
	 * Passes no control to exclude, so a caller must skip this check when a control keeps its own
	 * description.
	 */
	public static void verificarDescricaoAmbigua(JdbcWrapper jdbc, BigDecimal nuControlePai, String descricao)
			throws Exception {
		if (descricaoEhAmbigua(jdbc, null, nuControlePai, descricao)) {
			throw new IllegalStateException("Não é possível incluir dois menus com a mesma descrição no mesmo nível.");
		}
	}

	/**
	 * Every menu folder or launcher created here is of type MN, lists its children vertically and
	 * is flagged additional.
	 */
	private static ControleTelaVO getNewControleVO(String nome) {
		ControleTelaVO controleVO = (ControleTelaVO) ValueObjectManager.getSingleton().getValueObjectProxy(
				ControleTelaVO.class);

		controleVO.setTipo("MN");
		controleVO.setTipoFilhos("MN");
		controleVO.setOrientacaoFilhos("V");
		controleVO.setAdicional("S");
		controleVO.setNome(nome);

		return controleVO;
	}

	/**
	 * Takes the control number from the created entity's value object and links the new control
	 * under nuControlePai at the next order.
	 */
	public static void incluirMenu(BigDecimal nuControlePai, String descricao, EventoControleVO eventoVO,
			Collection propriedades, EntityFacade coreFacade, JdbcWrapper jdbc) throws Exception {
		ControleTelaVO controleVO = getNewControleVO(buildMenuName());

		controleVO.setDescricao(descricao);
		controleVO.setEvento(eventoVO);
		controleVO.setPropriedades(propriedades);

		PersistentLocalEntity entityControle = coreFacade.createEntity("dd.ControleTela", controleVO);

		controleVO = (ControleTelaVO) entityControle.getValueObject();

		ligaControle(coreFacade, jdbc, nuControlePai, controleVO.getNumero());
	}

	/**
	 * Every link created here is additional and active and goes after the parent's current last
	 * child.
	 */
	private static void ligaControle(EntityFacade coreFacade, JdbcWrapper jdbc, BigDecimal nuControlePai,
			BigDecimal nuControleFilho) throws Exception {
		ControleFilhoVO controleFilhoVO = (ControleFilhoVO) ValueObjectManager.getSingleton().getValueObjectProxy(
				ControleFilhoVO.class);

		controleFilhoVO.setNumeroControle(nuControlePai);
		controleFilhoVO.setNumeroControleFilho(nuControleFilho);
		controleFilhoVO.setAdicional("S");
		controleFilhoVO.setAtivo("S");
		controleFilhoVO.setOrdem(getProximaOrdemControleFilho(jdbc, nuControlePai));

		coreFacade.createEntity("dd.ControleFilho", controleFilhoVO);
	}

	/**
	 * Holds the origin control and the current ancestor of the destination; both fields and the
	 * prepared statement are shared across the recursion, so an instance serves one validar call
	 * at a time.
	 */
	private static class ValidadorReferenciaCiclica {
		private BigDecimal nuControle;
		private BigDecimal nuControleDest;

		PreparedStatement pstm;

		public void validar(BigDecimal nuControle, BigDecimal nuControleDest, JdbcWrapper jdbc) throws Exception {
			// Compares integer values, so linking a folder under itself is rejected before any
			// query runs.
			if (nuControle.intValue() == nuControleDest.intValue()) {
				throw new IllegalStateException("Não é possível vincular uma pasta a ela mesma.");
			}

			this.nuControle = nuControle;
			this.nuControleDest = nuControleDest;

			jdbc.openSession();
			// Returns the parents of a control; only the first row is read, so for a control with
			// several parents one ancestor chain is followed.
			pstm = jdbc.getPreparedStatement("SELECT NUCONTROLE FROM TRDFCO WHERE NUCONTROLEFILHO = ?");

			validaReferenciaCiclica();
		}

		/**
		 * Trace with origin 10 and destination 30: 30's parent is 20, 20's parent is 10, so the
		 * check throws. When a control has no parent row the walk ends without error.
		 */
		private void validaReferenciaCiclica() throws Exception {
			if (nuControle.intValue() == nuControleDest.intValue()) {
				throw new IllegalStateException(
						"Referência cíclica. A pasta de destino está contida na pasta de origem.");
			}

			pstm.clearParameters();
			pstm.setBigDecimal(1, nuControleDest);

			ResultSet rs = pstm.executeQuery();

			if (rs.next()) {
				nuControleDest = rs.getBigDecimal(1);
				validaReferenciaCiclica();
			}
		}
	}

	/**
	 * With a null name a new FB control is always created.
	 */
	public static ControleTelaVO criarFrameBuilder(EntityFacade coreEntityFacade, String descricao) throws Exception {
		return criarFrameBuilder(coreEntityFacade, descricao, null);
	}

	/**
	 * Returns the first control with that name, or null; duplicate names resolve to whichever row
	 * comes first.
	 */
	private static PersistentLocalEntity getControleByName(EntityFacade coreEntityFacade, String name) throws Exception {
		Collection entities = coreEntityFacade.findByDynamicFinder(new FinderWrapper("dd.ControleTela",
				"this.nome = ?", new Object[] { name }));

		if (!entities.isEmpty()) {
			return (PersistentLocalEntity) entities.iterator().next();
		}

		return null;
	}

	/**
	 * With a null name it generates one and creates a new FB control. With a name it updates the
	 * control of that name, or creates one under that name when none exists. An update sets the
	 * description as given and forces the FB type, even on a control that had another type. A
	 * creation disambiguates the description against the top-level FB controls, since the parent
	 * is null.
	 */
	public static ControleTelaVO criarFrameBuilder(EntityFacade coreEntityFacade, String descricao, String name)
			throws Exception {
		PersistentLocalEntity controleEntity = null;
		ControleTelaVO controleVO = null;

		if (name == null) {
			name = buildMenuName();
		} else {
			controleEntity = getControleByName(coreEntityFacade, name);
		}

		boolean updateMode = false;

		if (controleEntity == null) {
			controleVO = (ControleTelaVO) coreEntityFacade.getDefaultValueObjectInstance("dd.ControleTela",
					ControleTelaVO.class);
		} else {
			controleVO = (ControleTelaVO) controleEntity.getValueObject();
			updateMode = true;
		}

		controleVO.setTipo("FB");
		controleVO.setTipoFilhos("MN");
		controleVO.setOrientacaoFilhos("V");
		controleVO.setAdicional("S");

		if (updateMode) {
			controleVO.setDescricao(descricao);
			controleEntity.setValueObject(controleVO);
		} else {
			controleVO.setNome(name);
			controleVO.setDescricao(
					(updateMode ? descricao : desambiguarDescricao(coreEntityFacade.getJdbcWrapper(), null, null, descricao)));
			controleEntity = coreEntityFacade.createEntity("dd.ControleTela", controleVO);
		}

		return (ControleTelaVO) controleEntity.getValueObject();
	}

	/**
	 * Renders the whole tree, launchers included.
	 */
	public static void buildMenu(JdbcWrapper jdbc, Collection controles, Element itemAtual, Map instaledModules,
			Map processingNodes) throws Exception {
		buildMenu(jdbc, controles, itemAtual, instaledModules, processingNodes, false);
	}

	/**
	 * Removes only direct children whose itemTipo is not P, through the iterator so the live JDOM
	 * child list stays consistent. Deeper levels were already pruned when the recursive call built
	 * them with the same flag.
	 */
	private static void removerLancadores(Element item) throws Exception {
		Iterator ite = item.getChildren().iterator();

		while (ite.hasNext()) {
			Element filho = (Element) ite.next();

			if (!ITEM_TIPO_PASTA.equals(XMLUtils.getAttributeAsString(filho, "itemTipo"))) {
				ite.remove();
			}
		}
	}

	/**
	 * Appends one item element per visible control under itemAtual, recursing into children first.
	 * A control is put in processingNodes before its subtree is built and removed afterwards, so a
	 * control that contains itself is not expanded again inside its own subtree. A folder whose
	 * rendered children are all gone is dropped, and so is a leaf without license access. A
	 * folder's blocked flag is derived from its children after they are rendered.
	 */
	public static void buildMenu(JdbcWrapper jdbc, Collection controles, Element itemAtual, Map instaledModules,
			Map processingNodes, boolean somentePastas) throws Exception {
		I18nManager i18n = I18nManager.getInstance();

		Iterator ite;
		String descricao = null;
		WorkspaceHelper workspaceHelper = null;

		try {
			workspaceHelper = new WorkspaceHelper(jdbc);

			for (ite = controles.iterator(); ite.hasNext();) {
				SystemMenuInfo.Controle controle = (SystemMenuInfo.Controle) ite.next();

				// evita processar novamente um controle que já está na pilha de processamento
				if (processingNodes.containsKey(controle.getNuControle())) {
					continue;
				}

				processingNodes.put(controle.getNuControle(), controle);

				// A missing showMenu or canDisable attribute counts as "true"; only the exact
				// string "true" counts as true when it is present.
				boolean showMenu = ((controle.getAtributo("showMenu") != null) ? controle.getAtributo("showMenu")
						.equals("true") : true);
				boolean canDisable = ((controle.getAtributo("canDisable") != null) ? controle.getAtributo("canDisable")
						.equals("true") : true);
				controle.getAtributo("contexto");

				// Hidden controls are taken off the processing stack before being skipped, so they
				// can still be processed elsewhere in the walk.
				if (!showMenu) {
					processingNodes.remove(controle.getNuControle());
					continue;
				}

				Element item = new Element("item");

				if ((ApplicationProfileManager.getInstance().isJivaW())
						&& (controle.getDescricao().equalsIgnoreCase("Contratos e Serviços"))) {
					descricao = "Contratos";
				} else {
					descricao = controle.getDescricao();
				}

				item.setAttribute("descricao", i18n.getDescricaoMenu(jdbc, controle.getNuControle(),
						controle.getNomeControle(), descricao));
				item.setAttribute("nuControle", String.valueOf(controle.getNuControle()));
				item.setAttribute("adicional", String.valueOf(controle.getAdicional()));
				item.setAttribute("controleTipo", String.valueOf(controle.getTipo()));
				item.setAttribute("podeDesabilitar", String.valueOf(canDisable));

				if (CONTROLES_NAO_BLOQUEAVEIS.containsKey(new Integer(controle.getNuControle().intValue()))) {
					item.setAttribute("naoBloqueavel", "true");
				}

				// A system control rendered under a parent item gets ligacaoAdicional="S" when
				// that parent is one of its additional parents. A parent nuControle that fails to
				// parse is printed and ignored.
				if ("N".equals(controle.getAdicional()) && "item".equals(itemAtual.getName())
						&& !controle.getPaisAdicionais().isEmpty()) {
					try {
						long nuControlePai = BigDecimalUtil.valueOf(itemAtual.getAttributeValue("nuControle"))
								.longValue();
						ArrayList pais = (ArrayList) controle.getPaisAdicionais();

						for (Iterator ite1 = pais.iterator(); ite1.hasNext();) {
							SystemMenuInfo.Controle controlePai = (SystemMenuInfo.Controle) ite1.next();

							if (controlePai.getNuControle().longValue() == nuControlePai) {
								item.setAttribute("ligacaoAdicional", "S");

								break;
							}
						}
					} catch (Exception ignored) {
						ignored.printStackTrace();
					}
				}

				Collection filhos = controle.getFilhos();

				if (!filhos.isEmpty()) {
					// Children are rendered first so their blocked state is final before the
					// folder's own state is derived from them.
					buildMenu(jdbc, filhos, item, instaledModules, processingNodes, somentePastas);

					// The first visible, blockable child that is not blocked clears the folder's
					// flag and stops the loop; each blocked child sets it. With children A blocked
					// and B not, the flag goes true, then false. With no visible, blockable child
					// the flag stays as it was.
					for (Iterator ite2 = filhos.iterator(); ite2.hasNext();) {
						SystemMenuInfo.Controle filhoControle = (SystemMenuInfo.Controle) ite2.next();
						boolean showMenuFilho = ((filhoControle.getAtributo("showMenu") != null) ? filhoControle
								.getAtributo("showMenu").equals("true") : true);

						if (!showMenuFilho) {
							continue;
						}

						if (CONTROLES_NAO_BLOQUEAVEIS.containsKey(new Integer(filhoControle.getNuControle().intValue()))) {
							continue;
						}

						if (!filhoControle.isBloqueado()) {
							controle.setBloqueado(false);

							break;
						}

						controle.setBloqueado(true);
					}

					// Skipped here, the folder's item is never added to itemAtual.
					if (item.getChildren().isEmpty()) {
						continue;
					}

					item.setAttribute("itemTipo", ITEM_TIPO_PASTA);

					if (somentePastas) {
						removerLancadores(item);
					}
				} else {
					// Leaves without license access are dropped before any attribute about their
					// type is set.
					if (!workspaceHelper.hasLicenseAccess(workspaceHelper.getControle(controle.getNuControle()))) {
						continue;
					}

					if (controle.getEvento() == null) {
						item.setAttribute("itemTipo", ITEM_TIPO_PASTA);
					} else {
						item.setAttribute("itemTipo", ITEM_TIPO_LANCADOR);

						String tipoLancador = controle.getAtributo("tipoLancador");
						String atributoLancador = "";
						// Takes the value of the last nuRfe, nuLayout, codFluxo or nuDsb pair in
						// the query string. For ".../ReportLauncher.flex?mgeSession=x&nuRfe=12"
						// the split gives "nuRfe=12", so the result is "12". With no such key it
						// stays "".
						if (!controle.getEvento().contains("dynaform")) {
							String[] valores = controle.getEvento().split("&");

							for (int i = 0; i < valores.length; i++) {
								String[] pair = valores[i].split("=");

								for (int x = 0; x < pair.length; x++) {
									if ("nuRfe".equals(pair[0])) {
										atributoLancador = pair[1];
									} else if ("nuLayout".equals(pair[0])) {
										atributoLancador = pair[1];
									} else if ("codFluxo".equals(pair[0])) {
										atributoLancador = pair[1];
									} else if ("nuDsb".equals(pair[0])) {
										atributoLancador = pair[1];
									}

								}
							}
						} else {
							// "${dynaform:Pedido}" loses "${" and "}" to become "dynaform:Pedido",
							// and the part after ":" gives "Pedido".
							String dynaform = controle.getEvento();
							dynaform = dynaform.replace("${", "").replace("}", "");
							atributoLancador = dynaform.split(":")[1];
						}
						item.setAttribute("atributoLancador", atributoLancador);

						if (tipoLancador != null) {
							item.setAttribute("tipoLancador", tipoLancador);
						} else {
							item.setAttribute("tipoLancador", (LANCADOR_TELA_ADICIONAL));
						}
					}
				}

				// For a folder this is the state derived from its children; for a leaf it is the
				// value already held by the control.
				item.setAttribute("bloqueado", String.valueOf(controle.isBloqueado()));

				itemAtual.addContent(item);

				processingNodes.remove(controle.getNuControle());
			}
		} finally {
			WorkspaceHelper.releaseResources(workspaceHelper);
		}
	}

	/**
	 * Finds the control's description and one parent whose type is FB or MN, then recurses upward
	 * through the private overload. Vendas > Pedidos > Novo with " » " gives "Vendas » Pedidos »
	 * Novo".
	 */
	public static String getPathMenu(JdbcWrapper jdbc, BigDecimal nuControle, String separator) throws Exception {
		NativeSql query = new NativeSql(jdbc);

		query.appendSql(" SELECT ");
		query.appendSql("      FCO.NUCONTROLE, ");
		query.appendSql("      CON.DESCRCONTROLE ");
		query.appendSql(" FROM ");
		query.appendSql("      TRDCON CON ");
		query
				.appendSql("      LEFT JOIN TRDFCO FCO ON FCO.NUCONTROLEFILHO = CON.NUCONTROLE AND EXISTS(SELECT 1 FROM TRDCON PAI WHERE PAI.NUCONTROLE = FCO.NUCONTROLE AND PAI.TIPOCONTROLE IN ('FB', 'MN'))");
		query.appendSql(" WHERE ");
		query.appendSql("      CON.NUCONTROLE = :NUCONTROLE ");

		return getPathMenu(query, nuControle, separator);
	}

	/**
	 * The same NativeSql is re-executed at each level with a new parameter, which is why the
	 * result set is closed before recursing.
	 */
	private static String getPathMenu(NativeSql queryFCO, BigDecimal nuControle, String separator) throws Exception {
		StringBuffer path = new StringBuffer();

		queryFCO.setNamedParameter("NUCONTROLE", nuControle);

		ResultSet rs = queryFCO.executeQuery();

		if (rs.next()) {
			path.append(rs.getString("DESCRCONTROLE"));

			nuControle = rs.getBigDecimal("NUCONTROLE");

			rs.close();

			if (nuControle != null) {
				if (path.length() > 0) {
					path.insert(0, separator);
				}

				path.insert(0, getPathMenu(queryFCO, nuControle, separator));
			}
		}

		return path.toString();
	}

	/**
	 * Blocks or unblocks every leaf launcher in the given trees, recursing through folders.
	 * Non-blockable controls, leaves without an event, hidden leaves and leaves already in the
	 * requested state are skipped. Blocking records each control in controlesBloqueados so a leaf
	 * reached through two folders is blocked once per run; unblocking does not fill the map.
	 */
	public static void bloquearDesbloquearControle(Collection controles, EntityFacade dwfEntityFacade, String motivo,
			Map controlesBloqueados, boolean isBloquear) throws Exception {
		Iterator ite = controles.iterator();

		while (ite.hasNext()) {
			SystemMenuInfo.Controle controle = (SystemMenuInfo.Controle) ite.next();
			Collection filhos = controle.getFilhos();
			int nuControle = controle.getNuControle().intValue();

			if (CONTROLES_NAO_BLOQUEAVEIS.containsKey(new Integer(nuControle))) {
				continue;
			}

			if (controlesBloqueados.containsKey(new Integer(nuControle))) {
				// controle já bloqueado nesta execução
				continue;
			}

			if (!filhos.isEmpty()) {
				bloquearDesbloquearControle(filhos, dwfEntityFacade, motivo, controlesBloqueados, isBloquear);
			} else {
				if (controle.getEvento() == null) {
					continue;
				}

				if ((isBloquear && controle.isBloqueado()) || (!isBloquear && !controle.isBloqueado())) {
					continue;
				}

				boolean showMenuFilho = ((controle.getAtributo("showMenu") != null) ? controle.getAtributo("showMenu")
						.equals("true") : true);

				if (!showMenuFilho) {
					continue;
				}

				String resourceID = controle.getAtributo("resourceID");

				// A block is a BloqueioControle row keyed by the control's resourceID, with the
				// reason, the current time and the current user; unblocking removes the row by
				// that same key.
				if (isBloquear) {
					DynamicVO bloqueioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("BloqueioControle");

					bloqueioVO.setProperty("RESOURCEID", resourceID);
					bloqueioVO.setProperty("MOTIVO", motivo);
					bloqueioVO.setProperty("DHINC", TimeUtils.getNow());
					bloqueioVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
					dwfEntityFacade.createEntity("BloqueioControle", (EntityVO) bloqueioVO);

					controlesBloqueados.put(new Integer(nuControle), null);
				} else {
					dwfEntityFacade.removeEntity("BloqueioControle", new Object[] { resourceID });
				}
			}
		}
	}

	/**
	 * Passes a null tipoRel, which only the MR template uses.
	 */
	public static List<Map<String, Object>> getLancadores(String atributo, String tipoLancador,
			EntityFacade coreEntityFacade, JdbcWrapper jdbc) throws Exception {
		return getLancadores(atributo, tipoLancador, coreEntityFacade, jdbc, null);
	}

	/**
	 * Builds the exact onClick strings a launcher of this type stores for the given attribute,
	 * finds the controls with those events, and returns for each its number, menu path,
	 * description and resourceID, sorted by path. The strings must match verbatim with their ${…}
	 * placeholders, e.g. RP with "12" matches only
	 * "/mge/ReportLauncher.flex?mgeSession=${mge.session.id}&nuRfe=12". Central de notas has two
	 * entry URLs, so it yields two candidates.
	 */
	public static List<Map<String, Object>> getLancadores(String atributo, String tipoLancador,
			EntityFacade coreEntityFacade, JdbcWrapper jdbc, String tipoRel) throws Exception {
		ArrayList<String> onClick = new ArrayList<String>();
		if (LANCADOR_RELATORIO_PERSONALIZADO.equals(tipoLancador)) {
			onClick.add("/mge/ReportLauncher.flex?mgeSession=${mge.session.id}&nuRfe=" + atributo);
		} else if (LANCADOR_CENTRAL_NOTAS.equals(tipoLancador)) {
			onClick.add("/mgecom/CentralNotas.flex?mgeSession=${mge.session.id}&nuLayout=" + atributo
					+ "&resourceID=${resourceID}&telaInicial=CatalogoProdutos");
			onClick.add("/mgecom/CentralNotasStack.flex?mgeSession=${mge.session.id}&nuLayout=" + atributo
					+ "&resourceID=${resourceID}&telaInicial=CatalogoProdutos");
		} else if (FLUXO_PROCESSO.equals(tipoLancador)) {
			onClick.add("/mge/VisualizadorFluxoProcessos.flex?mgeSession=${mge.session.id}&codFluxo=" + atributo
					+ "&resourceID=${resourceID}");
		} else if (LANCADOR_DASHBOARD.equals(tipoLancador)) {
			onClick.add("/mge/Dashboard.html5?mgeSession=${mge.session.id}&nuDsb=" + atributo
					+ "&resourceID=${resourceID}");
		} else if (LANCADOR_RELATORIO_HIERARQUICO.equals(tipoLancador)) {
			onClick.add("/mge/MgeReportLaucher.flex?mgeSession=${mge.session.id}&codRel=" + atributo + "&getTipoRel="
					+ tipoRel + "&resourceID=${resourceID}");
		} else if (LANCADOR_TELA_ADICIONAL.equals(tipoLancador)) {
			onClick.add("${dynaform:" + atributo + "}");
		}

		String onClickStr = SQLUtils.buildINClause("eventoControle.onClick", onClick.size());
		Collection eventos = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.EventoControle", onClickStr,
				onClick.toArray()));

		// The inner join on the resourceID property means a control without that property leaves
		// DESCRICAO and RESOURCEID out of its map. The statement is reused across the loop and
		// released once at the end.
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT ");
		query.appendSql("    CON.DESCRCONTROLE, ");
		query.appendSql("    PCO.VALOR AS RESOURCEID ");
		query.appendSql(" FROM ");
		query.appendSql("\tTRDCON CON ");
		query.appendSql("\tINNER JOIN TRDPCO PCO ON PCO.NUCONTROLE = CON.NUCONTROLE AND PCO.NOME = 'resourceID' ");
		query.appendSql(" WHERE ");
		query.appendSql("    CON.NUCONTROLE = :NUCONTROLE ");
		query.setReuseStatements(true);

		List<Map<String, Object>> menus = new ArrayList<Map<String, Object>>();
		ResultSet rs;

		for (int i = 0; i < eventos.size(); i++) {
			EventoControleVO eventoVO = (EventoControleVO) (((ArrayList) eventos).get(i));
			BigDecimal nuControle = eventoVO.getNumeroControle();
			String path = getPathMenu(jdbc, eventoVO.getNumeroControle(), " » ");
			Map<String, Object> properties = new HashMap<String, Object>();

			properties.put("NUCONTROLE", nuControle);
			properties.put("PATH", path);

			query.setNamedParameter("NUCONTROLE", nuControle);
			rs = query.executeQuery();

			if (rs.next()) {
				properties.put("DESCRICAO", rs.getString("DESCRCONTROLE"));
				properties.put("RESOURCEID", rs.getString("RESOURCEID"));
			}

			rs.close();

			menus.add(properties);
		}

		NativeSql.releaseResources(query);

		// Orders by the full path string, so entries group by their folder chain in plain String
		// order.
		Collections.sort(menus, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> m1, Map<String, Object> m2) {
				return ((String) m1.get("PATH")).compareTo((String) m2.get("PATH"));
			}
		});

		return menus;
	}
}
