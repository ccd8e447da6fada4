/*
 * Manages a menu tree of screen controls (ControleTela rows in TRDCON) joined by ordered
 * parent–child links (ControleFilho rows in TRDFCO), and renders that tree to XML. The creation
 * paths build a control value object and make its description unique among the active siblings of
 * its parent. They then link it under the parent with the next order number; additional-screen
 * launchers also receive resource-ID properties, an onClick event and a full-access permission for
 * the current user. The copy, activate, deactivate and delete operations edit links and refuse to
 * alter system links or controls whose canDisable property is "false". The buildMenu,
 * bloquearDesbloquearControle and getLancadores methods walk the same control trees to render
 * them, to block or unblock launchers, and to find launchers by their onClick text.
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
import br.com.meldaria.modelcore.bia.v4.BiaUtils;
import br.com.meldaria.modelcore.data.vo.ControleFilhoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.EventoControleVO;
import br.com.meldaria.modelcore.data.vo.InstanciaVO;
import br.com.meldaria.modelcore.data.vo.PermissaoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.flow.utils.TelaNativaFlowUtil;
import br.com.meldaria.modelcore.helper.workspace.WorkspaceHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.custom.datadictionary.CustomMenuMetadata;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.SystemMenuInfo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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

/**
 * Every member is static, and the only shared state is the fixed set of non-blockable control
 * numbers filled in the static initializer.
 */
public class ConfiguracaoMenuUtil {

	/**
	 * Values written to the itemTipo attribute by buildMenu; removerLancadores keeps only children
	 * marked with the folder value.
	 */
	public static final String ITEM_TIPO_PASTA = "P";
	public static final String ITEM_TIPO_LANCADOR = "L";

	/**
	 * Launcher type codes: getLancadores compares its tipoLancador argument against these to
	 * choose the onClick URL templates it searches for, and buildMenu writes "TA" when a control
	 * has no tipoLancador attribute.
	 */
	public static final String LANCADOR_TELA_ADICIONAL = "TA";
	public static final String LANCADOR_RELATORIO_PERSONALIZADO = "RP";
	public static final String LANCADOR_CENTRAL_NOTAS = "NT";
	public static final String FLUXO_PROCESSO = "FP";
	public static final String LANCADOR_DASHBOARD = "DB";
	public static final String LANCADOR_ANALYTICS = "DA";
	public static final String LANCADOR_VARIACAO_TELA = "VT";
	public static final String LANCADOR_RELATORIO_HIERARQUICO = "MR";
	public static final String LANCADOR_INICIO_PROCESSO = "IP";
	public static final String LANCADOR_DASHBOARD_APP = "DAP";
	public static final String LANCADOR_RELATORIO_APP = "RAP";

	public static final String VT_RESOURCEID_SEPARATOR = "__";
	/**
	 * Written as the "contexto" property of every additional-screen launcher built by
	 * buildPropertiesLancadorTelasAdicionais.
	 */
	public static final String CONTEXTO_PADRAO = "mge";

	/**
	 * Each access string is an 18-digit base-2 pattern rendered in lowercase hexadecimal by
	 * BigInteger.toString(16), which drops leading zeros; ACESSO_TOTAL is the value granted in
	 * criaPermissaoAcessoControle.
	 */
	public static final String ACESSO_TOTAL = new BigInteger("011011011011011011", 2).toString(16);
	public static final String ACESSO_TOTAL_SEM_REPASSE = new BigInteger("001001001001001001", 2).toString(16);
	public static final String ACESSO_CONSULTA = new BigInteger("000000001000000000", 2).toString(16);
	
	/**
	 * Used as a set (all values are null); keys are autoboxed Integers, so lookups must pass an
	 * int such as getNuControle().intValue(), because a BigDecimal or Long key would never equal
	 * an Integer key.
	 */
	private static final Map CONTROLES_NAO_BLOQUEAVEIS = new HashMap();

	static {
		CONTROLES_NAO_BLOQUEAVEIS.put(6943, null);
		CONTROLES_NAO_BLOQUEAVEIS.put(6899, null);
		CONTROLES_NAO_BLOQUEAVEIS.put(6895, null);
	}

	/**
	 * Returns 0 when the parent has no child links; otherwise it returns MAX(ORDEM) + 1, e.g.
	 * existing orders 0, 1 and 4 give 5. A new link therefore always sorts last, and gaps in the
	 * ordering are never reused.
	 */
	private static BigDecimal getProximaOrdemControleFilho(JdbcWrapper jdbc, BigDecimal nuControle) throws Exception {
		jdbc.openSession();
		PreparedStatement pstm = jdbc.getPreparedStatement("SELECT 1 FROM TRDFCO WHERE NUCONTROLE = ?");
		pstm.setBigDecimal(1, nuControle);
		ResultSet rset = pstm.executeQuery();
		int proximo = 0;
		// The existence check is what yields 0 for an empty parent: without it, MAX over no rows
		// is NULL, getInt reads that as 0, and the first child would get order 1.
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
	 * Keeps appending " [n]" to the original text, starting at n = 2, until descricaoEhAmbigua
	 * finds no clash. For example, if "Vendas" and "Vendas [2]" are both taken, the result is
	 * "Vendas [3]". The suffix is always added to the original description rather than to the
	 * previous attempt, and each attempt runs one query.
	 */
	public static String desambiguarDescricao(JdbcWrapper jdbc, BigDecimal nuControle, BigDecimal nuControlePai, String descricaoOriginal) throws Exception {
		String descricao = descricaoOriginal;
		int i = 2;
		while (descricaoEhAmbigua(jdbc, nuControle, nuControlePai, descricao)) {
			descricao = descricaoOriginal + String.format(" [%s]", i++);
		}
		return descricao;
	}

	/**
	 * Looks up the control by primary key first; a FinderException on a stale number is swallowed
	 * so that the name lookup is tried instead. Returns null when neither lookup matches.
	 */
	public static PersistentLocalEntity getControleByMenu(EntityFacade coreEntityFacade, CustomMenuMetadata menu) throws Exception {
		BigDecimal nuControle = menu.getNuControle();
		if (nuControle != null) {
			try {
				return coreEntityFacade.findEntityByPrimaryKey("dd.ControleTela", new Object[] { nuControle });
			} catch (FinderException e) {
			}
		}
		return getControleByName(coreEntityFacade, menu.getName());
	}

	/**
	 * Inserts or updates the control that a CustomMenuMetadata describes. It writes the chosen
	 * description and control number back into the metadata, so a later save finds the same
	 * control by primary key.
	 */
	public static void saveMenu(JdbcWrapper jdbc, BigDecimal nuControlePai, CustomMenuMetadata menu, String entitySufix) throws Exception {
		EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
		PersistentLocalEntity controleEntity = getControleByMenu(coreEntityFacade, menu);
		ControleTelaVO controleVO = null;
		String name = menu.getName();
		String entityName = menu.getProperty("entityName");
		// The suffix is appended to the entity name before it is used for the resource ID, the
		// instance lookup and the onClick event, so all three stay consistent.
		if (entitySufix != null) {
			entityName += entitySufix;
		}
		Boolean isPrnLaucher = menu.isPRNLaucher();
		// Only a newly created control receives a name, launcher properties, a resource ID and a
		// permission; an existing control keeps the ones it already has.
		if (controleEntity == null) {
			if (name == null) {
				name = buildMenuName();
			}
			controleVO = getNewControleVO(name);
			if (menu.isTALaucher() || isPrnLaucher) {
				String resourceID = menu.getProperty("_resourceID");
				// An explicit "_resourceID" property takes priority. Otherwise the ID is derived
				// from the entity name, matching what incluirAlterarLancadorTelaAdicional derives
				// for the same entity.
				if (resourceID == null) {
					resourceID = buildResourceID(entityName);
				}
				controleVO.setPropriedades(buildPropertiesLancadorTelasAdicionais(entityName, resourceID));
				menu.addProperty("resourceID", resourceID);
				if (entityName != null) {
					setResourceIdToInstance(coreEntityFacade, resourceID, entityName);
				}
				criaPermissaoAcessoControle(coreEntityFacade, resourceID);
			}
		} else {
			controleVO = (ControleTelaVO) controleEntity.getValueObject();
		}
		// The control's own number is excluded from the clash check, so re-saving an existing
		// control with an unchanged description does not gain a " [n]" suffix.
		String description = desambiguarDescricao(jdbc, controleVO.getNumero(), nuControlePai, menu.getDescription());
		menu.setDescription(description);
		controleVO.setDescricao(description);
		// Process-start launchers get an onClick that carries "_codPrn"; additional-screen
		// launchers get a dynaform onClick. An existing event object is updated in place rather
		// than replaced.
		if (menu.isTALaucher() || isPrnLaucher) {
			EventoControleVO eventoVO = controleVO.getEvento();
			String codPrn = menu.getProperty("_codPrn");
			if (eventoVO == null) {
				if (isPrnLaucher) {
					eventoVO = buildEventoVO(entityName, codPrn);
				} else {
					eventoVO = buildEventoVO(entityName);
				}
			} else {
				if (isPrnLaucher) {
					updateEventoVO(eventoVO, entityName, codPrn);
				} else {
					updateEventoVO(eventoVO, entityName);
				}
			}
			controleVO.setEvento(eventoVO);
		}
		// The parent link is created only when the control itself is created, so saving an
		// existing control never relinks it under a different parent.
		if (controleEntity != null) {
			controleEntity.setValueObject(controleVO);
		} else {
			controleEntity = coreEntityFacade.createEntity("dd.ControleTela", controleVO);
			ligaControle(coreEntityFacade, jdbc, nuControlePai, controleVO.getNumero());
		}
		menu.setNuControle(controleVO.getNumero());
	}

	/**
	 * UIDGenerator supplies a fresh suffix on each call, which keeps generated control names from
	 * colliding.
	 */
	public static String buildMenuName() {
		return "MENU_ADICIONAL_" + UIDGenerator.getNextID();
	}

	public static PropriedadeControleVO buildPropriedadeVO(String nome, String valor) {
		PropriedadeControleVO vo = (PropriedadeControleVO) ValueObjectManager.getSingleton().getTransferObjectProxy(PropriedadeControleVO.class);
		vo.setNome(nome);
		vo.setValor(valor);
		return vo;
	}

	/**
	 * For an additional control: if a parent is given and the control is linked under more than
	 * one parent, only the link to that parent is removed. Otherwise the control is deleted,
	 * together with every additional child that no other parent references. For a system control,
	 * only the link from the given parent is removed, and only when that link is itself
	 * additional. findEntityByPrimaryKey throws if the control or link does not exist.
	 */
	public static void apagarControle(BigDecimal nuControle, BigDecimal nuControlePai, EntityFacade coreEntityFacade) throws Exception {
		PersistentLocalEntity controle = coreEntityFacade.findEntityByPrimaryKey("dd.ControleTela", new Object[] { nuControle });
		if ("S".equals(((ControleTelaVO) controle.getValueObject()).getAdicional())) {
			FinderWrapper itensMenuFinder = new FinderWrapper("dd.ControleFilho", "this.numeroControleFilho = ?", new Object[] { nuControle });
			// A control that is shared by several parents stays alive; removing it from one folder
			// only drops that single link.
			if (nuControlePai != null && coreEntityFacade.findByDynamicFinder(itensMenuFinder).size() > 1) {
				itensMenuFinder = new FinderWrapper("dd.ControleFilho", "this.numeroControleFilho = ? and this.numeroControle = ?", new Object[] { nuControle, nuControlePai });
				Collection itensMenu = coreEntityFacade.findByDynamicFinder(itensMenuFinder);
				if (!itensMenu.isEmpty()) {
					PersistentLocalEntity itemMenu = (PersistentLocalEntity) itensMenu.iterator().next();
					itemMenu.remove();
				}
			} else {
				// Selects this control's child links whose child has no other parent. Children
				// that are shared with another folder are therefore left alone, and only their
				// link is cleared by the removeByCriteria step below.
				FinderWrapper ligacoesFinder = new FinderWrapper("dd.ControleFilho", "this.numeroControle = ? AND NOT EXISTS(SELECT 1 FROM TRDFCO FCO WHERE FCO.NUCONTROLE <> this.numeroControle AND FCO.NUCONTROLEFILHO = this.numeroControleFilho)",
						new Object[] { nuControle });
				Collection ligacoes = coreEntityFacade.findByDynamicFinder(ligacoesFinder);
				Iterator ite = ligacoes.iterator();
				PersistentLocalEntity ligacao = null;
				while (ite.hasNext()) {
					ligacao = (PersistentLocalEntity) ite.next();
					ControleTelaVO controleFilho = (ControleTelaVO) coreEntityFacade.findEntityByPrimaryKeyAsVO("dd.ControleTela", new Object[] { ((ControleFilhoVO) ligacao.getValueObject()).getNumeroControleFilho() });
					if ("S".equals(controleFilho.getAdicional())) {
						// The recursive call passes a null parent, so each qualifying child always
						// takes this full-delete branch.
						apagarControle(controleFilho.getNumero(), null, coreEntityFacade);
					}
				}
				// Removes every additional link in which the control is either parent or child
				// before the control itself is removed. Links not flagged 'S' are left in place.
				coreEntityFacade.removeByCriteria(new FinderWrapper("dd.ControleFilho", "this.adicional = 'S' and (this.numeroControleFilho = ? or this.numeroControle = ?)", new Object[] { nuControle, nuControle }));
				controle.remove();
			}
			// Drops any cached translated description for the deleted control number.
			I18nManager.getInstance().invalidateDescricaoMenu(nuControle);
		} else {
			PersistentLocalEntity ligacaoControle = coreEntityFacade.findEntityByPrimaryKey("dd.ControleFilho", new Object[] { nuControlePai, nuControle });
			ControleFilhoVO controleFilhoVO = (ControleFilhoVO) ligacaoControle.getValueObject();
			if (!"S".equals(controleFilhoVO.getAdicional())) {
				// System links cannot be removed; only links flagged as additional may be removed.
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04806", new IllegalStateException("Erro interno: Não é possível remover um item de sistema."));
			}
			ligacaoControle.remove();
		}
	}

	/**
	 * Prefixes the suffix with a fixed dotted namespace, so the same entity name always yields the
	 * same resource ID. saveMenu, incluirAlterarLancadorTelaAdicional and setResourceIdToInstance
	 * rely on this to agree with one another.
	 */
	public static String buildResourceID(String sufix) {
		return "br.com.meldaria.menu.adicional." + sufix;
	}

	private static Collection<PropriedadeControleVO> buildPropertiesLancadorTelasAdicionais(String entityName, String resourceID) {
		Collection propriedades = new ArrayList();
		propriedades.add(buildPropriedadeVO("resourceID", resourceID));
		propriedades.add(buildPropriedadeVO("contexto", CONTEXTO_PADRAO));
		propriedades.add(buildPropriedadeVO("tipoLancador", LANCADOR_TELA_ADICIONAL));
		// The entityName property is omitted, rather than stored as null, when no entity name is
		// given.
		if (entityName != null) {
			propriedades.add(buildPropriedadeVO("entityName", entityName));
		}
		return propriedades;
	}

	/**
	 * Grants ACESSO_TOTAL on the resource to the current user (group 0) unless user ID 0 is logged
	 * in or a permission with that key already exists. Only a FinderException leads to creation,
	 * so repeated calls never create duplicate permissions.
	 */
	private static void criaPermissaoAcessoControle(EntityFacade coreFacade, String resourceID) throws Exception {
		BigDecimal codUsu = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();
		if (codUsu.intValue() != 0) {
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
	}

	/**
	 * The description check runs first, so a clash throws before any permission or control is
	 * written. The system menu is rebuilt after the new control is linked.
	 */
	private static void incluirLancadorTelaAdicional(JdbcWrapper jdbc, String resourceID, EventoControleVO eventoVO, BigDecimal nuControlePai, String entityName, String description)
			throws Exception {
		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
		verificarDescricaoAmbigua(jdbc, nuControlePai, description);
		criaPermissaoAcessoControle(coreFacade, resourceID);
		incluirMenu(nuControlePai, description, eventoVO, buildPropertiesLancadorTelasAdicionais(entityName, resourceID), coreFacade, jdbc);
		TelaNativaFlowUtil.rebuildMenuSistema(jdbc);
	}

	private static EventoControleVO buildEventoVO(String entityName) throws Exception {
		EventoControleVO eventoVO = (EventoControleVO) ValueObjectManager.getSingleton().getValueObjectProxy(EventoControleVO.class);
		updateEventoVO(eventoVO, entityName);
		return eventoVO;
	}

	private static EventoControleVO buildEventoVO(String entityName, String codPrn) throws Exception {
		EventoControleVO eventoVO = (EventoControleVO) ValueObjectManager.getSingleton().getValueObjectProxy(EventoControleVO.class);
		updateEventoVO(eventoVO, entityName, codPrn);
		return eventoVO;
	}

	/**
	 * The URL must stay identical to the LANCADOR_INICIO_PROCESSO template in getLancadores,
	 * because that method finds launchers by exact onClick text.
	 */
	private static void updateEventoVO(EventoControleVO eventoVO, String entityName, String codPrn) throws Exception {
		eventoVO.setOnClick("/workflow/StartingProcessLaucher.xhtml5?mgeSession=${mge.session.id}&codprn=" + codPrn + "&resourceID=${resourceID}");
	}

	/**
	 * An entity that has a mask parameter gets the hierarchyDynaform form, and any other entity
	 * gets the dynaform form. For example, entity "Parceiro" without a mask gives
	 * "${dynaform:Parceiro}". getLancadores builds the same strings to match launchers, and
	 * buildMenu later splits them on ":" to recover the entity name.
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
	 * Updates only the first dd.Instancia whose name matches; when no instance matches, this does
	 * nothing.
	 */
	private static void setResourceIdToInstance(EntityFacade coreFacade, String resourceID, String instanceName) throws Exception {
		Collection<PersistentLocalEntity> instancia = coreFacade.findByDynamicFinder(new FinderWrapper("dd.Instancia", "this.nome = ?", new Object[] { instanceName }));
		if (!instancia.isEmpty()) {
			PersistentLocalEntity instanciaEntity = (PersistentLocalEntity) instancia.iterator().next();
			InstanciaVO instVO = (InstanciaVO) instanciaEntity.getValueObject();
			instVO.setResourceID(resourceID);
			instanciaEntity.setValueObject(instVO);
		}
	}

	/**
	 * Creates the launcher when nuControle is null, or when no control has that number. Otherwise
	 * it updates the description and onClick of an existing additional control. The instance's
	 * resource ID is set before branching, so it is updated in every case.
	 */
	public static void incluirAlterarLancadorTelaAdicional(JdbcWrapper jdbc, BigDecimal nuControle, BigDecimal nuControlePai, String entityName, String description) throws Exception {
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
				// System controls cannot be edited here; only additional controls may be modified.
				if (!"S".equals(controleVO.getAdicional())) {
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04807", new IllegalStateException("Erro interno: Somente items adicionais podem ser modificados."));
				}
				// The clash check runs only when the description actually changes; otherwise the
				// control would clash with itself, because verificarDescricaoAmbigua excludes no
				// control.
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
	 * Adds another parent link to an existing control rather than duplicating the control. The
	 * same control then appears under both folders, and apagarControle and desativarMenu later
	 * treat it as shared.
	 */
	public static void copiarMenu(JdbcWrapper jdbc, BigDecimal nuControlePai, BigDecimal nuControleFilho) throws Exception {
		EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
		verificarDescricaoAmbigua(jdbc, nuControlePai, ((ControleTelaVO) coreEntityFacade.findEntityByPrimaryKeyAsVO("dd.ControleTela", new Object[] { nuControleFilho })).getDescricao());
		// A control whose canDisable property is "false" (in any letter case) cannot be copied;
		// when the property is absent, the copy is allowed.
		Collection propriedade = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.PropriedadeControle", "this.numeroControle = ? and this.nome = 'canDisable'", new Object[] { nuControleFilho }));
		if (!propriedade.isEmpty()) {
			if ("false".equalsIgnoreCase(((PropriedadeControleVO) propriedade.iterator().next()).getValor())) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04808", new IllegalStateException("Erro interno: Não é possível copiar um controle que não pode ser desabilitado."));
			}
		}

		// Impede que a pasta seja copiada para dentro dela mesma ou de uma subpasta
		ValidadorReferenciaCiclica validador = new ValidadorReferenciaCiclica();
		validador.validar(nuControleFilho, nuControlePai, jdbc);

		// The new link is additional and active, and its order number places it after the target
		// folder's existing children.
		ControleFilhoVO controleFilhoVO = (ControleFilhoVO) ValueObjectManager.getSingleton().getValueObjectProxy(ControleFilhoVO.class);
		controleFilhoVO.setAdicional("S");
		controleFilhoVO.setAtivo("S");
		controleFilhoVO.setNumeroControle(nuControlePai);
		controleFilhoVO.setNumeroControleFilho(nuControleFilho);
		controleFilhoVO.setOrdem(getProximaOrdemControleFilho(jdbc, nuControlePai));
		coreEntityFacade.createEntity("dd.ControleFilho", controleFilhoVO);
	}

	/**
	 * Reactivates the link between the two controls, or creates it if it does not exist. The
	 * description check runs first, against the target folder's active children only, so a link
	 * that is currently inactive does not block its own reactivation.
	 */
	public static void ativarMenu(JdbcWrapper jdbc, BigDecimal nuControlePai, BigDecimal nuControleFilho) throws Exception {
		EntityFacade coreEntityFacade = EntityFacadeFactory.getCoreFacade();
		verificarDescricaoAmbigua(jdbc, nuControlePai, ((ControleTelaVO) coreEntityFacade.findEntityByPrimaryKeyAsVO("dd.ControleTela", new Object[] { nuControleFilho })).getDescricao());
		try {
			PersistentLocalEntity controleFilho = coreEntityFacade.findEntityByPrimaryKey("dd.ControleFilho", new Object[] { nuControlePai, nuControleFilho });
			ControleFilhoVO vo = (ControleFilhoVO) controleFilho.getValueObject();
			vo.setAtivo("S");
			controleFilho.setValueObject(vo);
		} catch (ObjectNotFoundException ignored) {
			ControleFilhoVO controleFilhoVO = (ControleFilhoVO) ValueObjectManager.getSingleton().getValueObjectProxy(ControleFilhoVO.class);
			controleFilhoVO.setAdicional("S");
			controleFilhoVO.setAtivo("S");
			controleFilhoVO.setNumeroControle(nuControlePai);
			controleFilhoVO.setNumeroControleFilho(nuControleFilho);
			controleFilhoVO.setOrdem(getProximaOrdemControleFilho(jdbc, nuControlePai));
			coreEntityFacade.createEntity("dd.ControleFilho", controleFilhoVO);
		}
	}

	/**
	 * A control whose canDisable property is "false" is refused. An additional link whose child is
	 * also linked under another parent is deleted outright. Any other link is kept and marked
	 * inactive ("N"), so ativarMenu can reactivate it later.
	 */
	public static void desativarMenu(EntityFacade coreEntityFacade, BigDecimal nuControlePai, BigDecimal nuControleFilho) throws Exception {
		PersistentLocalEntity controleFilhoEntity = coreEntityFacade.findEntityByPrimaryKey("dd.ControleFilho", new Object[] { nuControlePai, nuControleFilho });
		ControleFilhoVO controleFilhoVO = (ControleFilhoVO) controleFilhoEntity.getValueObject();
		Collection propriedade = coreEntityFacade
				.findByDynamicFinderAsVO(new FinderWrapper("dd.PropriedadeControle", "this.numeroControle = ? and this.nome = 'canDisable'", new Object[] { nuControleFilho }));
		if (!propriedade.isEmpty()) {
			if ("false".equalsIgnoreCase(((PropriedadeControleVO) propriedade.iterator().next()).getValor())) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04809", new IllegalStateException("Erro interno: O controle selecionado não pode ser desativado."));
			}
		}
		if ("S".equals(controleFilhoVO.getAdicional()) && !coreEntityFacade
				.findByDynamicFinder(new FinderWrapper("dd.ControleFilho", "this.numeroControle <> ? and this.numeroControleFilho = ?", new Object[] { nuControlePai, nuControleFilho }))
				.isEmpty()) {
			controleFilhoEntity.remove();
			return;
		}
		controleFilhoVO.setAtivo("N");
		controleFilhoEntity.setValueObject(controleFilhoVO);
	}

	/**
	 * With no parent, the clash check searches every FB (frame builder) control for the
	 * description. With a parent, it searches that parent's children whose link is active or has a
	 * null ATIVO. A non-null nuControle is excluded from the match, and the method returns whether
	 * any row was found.
	 */
	private static boolean descricaoEhAmbigua(JdbcWrapper jdbc, BigDecimal nuControle, BigDecimal nuControlePai, String descricao) throws Exception {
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
	 * Unlike desambiguarDescricao, this throws CORE_E04810 instead of renaming, and it excludes no
	 * control from the check.
	 */
	public static void verificarDescricaoAmbigua(JdbcWrapper jdbc, BigDecimal nuControlePai, String descricao) throws Exception {
		if (descricaoEhAmbigua(jdbc, null, nuControlePai, descricao)) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04810", new IllegalStateException("Não é possível incluir dois menus com a mesma descrição no mesmo nível."));
		}
	}

	/**
	 * Applies the defaults for an additional menu control: type and child type "MN", vertical
	 * child orientation, and the additional flag "S". loadCreateControleTela may override the type
	 * and the additional flag afterwards.
	 */
	private static ControleTelaVO getNewControleVO(String nome) {
		ControleTelaVO controleVO = (ControleTelaVO) ValueObjectManager.getSingleton().getValueObjectProxy(ControleTelaVO.class);
		controleVO.setTipo("MN");
		controleVO.setTipoFilhos("MN");
		controleVO.setOrientacaoFilhos("V");
		controleVO.setAdicional("S");
		controleVO.setNome(nome);
		return controleVO;
	}

	/**
	 * Always generates a new name and performs no description check; incluirLancadorTelaAdicional
	 * runs verificarDescricaoAmbigua before calling it. The value object is re-read from the
	 * created entity so that the control number is available for the link.
	 */
	public static void incluirMenu(BigDecimal nuControlePai, String descricao, EventoControleVO eventoVO, Collection propriedades, EntityFacade coreFacade, JdbcWrapper jdbc) throws Exception {

		ControleTelaVO controleVO = getNewControleVO(buildMenuName());
		
		controleVO.setDescricao(descricao);

		controleVO.setEvento(eventoVO);
		controleVO.setPropriedades(propriedades);

		PersistentLocalEntity entityControle = coreFacade.createEntity("dd.ControleTela", controleVO);
		controleVO = (ControleTelaVO) entityControle.getValueObject();

		ligaControle(coreFacade, jdbc, nuControlePai, controleVO.getNumero());
	}

	/**
	 * Returns the number of the control with this name, creating it from the XML attributes
	 * "tipo", "adicional" and "description" when it is missing. An existing control is returned
	 * unchanged, and no parent link is created.
	 */
	public static BigDecimal loadCreateControleTela(EntityFacade entityFacade, String name, Element menu) throws Exception {
		if (name == null) {
			name = buildMenuName();
		}
		ArrayList itensMenu = (ArrayList) entityFacade.findByDynamicFinder(new FinderWrapper("dd.ControleTela", "this.nome = ?", new Object[] { name }));
		PersistentLocalEntity entityControle = null;
		ControleTelaVO controleVO = null;
		if (itensMenu.isEmpty()) {
			String tipo = XMLUtils.getAttributeAsString(menu, "tipo");
			String adicional = XMLUtils.getAttributeAsString(menu, "adicional");
			String descricao = XMLUtils.getAttributeAsString(menu, "description");

			controleVO = getNewControleVO(name);

			if (tipo != null) {
				controleVO.setTipo(tipo);
			}
			if (adicional != null) {
				controleVO.setAdicional(adicional);
			}
			
			controleVO.setDescricao(descricao);

			entityControle = entityFacade.createEntity("dd.ControleTela", controleVO);
			controleVO = (ControleTelaVO) entityControle.getValueObject();
		} else {
			PersistentLocalEntity localEntity = (PersistentLocalEntity) itensMenu.iterator().next();
			controleVO = (ControleTelaVO) localEntity.getValueObject();
		}
		return controleVO.getNumero();
	}

	/**
	 * Every link created through this helper is additional and active, and its order comes from
	 * getProximaOrdemControleFilho.
	 */
	private static void ligaControle(EntityFacade coreFacade, JdbcWrapper jdbc, BigDecimal nuControlePai, BigDecimal nuControleFilho) throws Exception {
		ControleFilhoVO controleFilhoVO = (ControleFilhoVO) ValueObjectManager.getSingleton().getValueObjectProxy(ControleFilhoVO.class);
		controleFilhoVO.setNumeroControle(nuControlePai);
		controleFilhoVO.setNumeroControleFilho(nuControleFilho);
		controleFilhoVO.setAdicional("S");
		controleFilhoVO.setAtivo("S");
		controleFilhoVO.setOrdem(ConfiguracaoMenuUtil.getProximaOrdemControleFilho(jdbc, nuControlePai));
		coreFacade.createEntity("dd.ControleFilho", controleFilhoVO);
	}

	/**
	 * Walks upward from the destination folder, one parent at a time, and fails if it reaches the
	 * source control. For example, copying 10 into 30, where 30 sits under 20 and 20 sits under
	 * 10, walks 30 → 20 → 10 and throws CORE_E04812. The walk stops when a control has no parent
	 * row, and at each step it follows the first row returned.
	 */
	private static class ValidadorReferenciaCiclica {
		private BigDecimal nuControle;
		private BigDecimal nuControleDest;
		/**
		 * Prepared once in validar and reused at every level of the recursion; clearParameters
		 * resets the bound value before each new execution.
		 */
		PreparedStatement pstm;

		public void validar(BigDecimal nuControle, BigDecimal nuControleDest, JdbcWrapper jdbc) throws Exception {
			// A direct self-link is rejected with its own message before any query runs.
			if (nuControle.intValue() == nuControleDest.intValue()) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04811", new IllegalStateException("Não é possível vincular uma pasta a ela mesma."));
			}
			this.nuControle = nuControle;
			this.nuControleDest = nuControleDest;

			jdbc.openSession();
			pstm = jdbc.getPreparedStatement("SELECT NUCONTROLE FROM TRDFCO WHERE NUCONTROLEFILHO = ?");
			validaReferenciaCiclica();
		}

		/**
		 * Each call compares the current ancestor with the source, then replaces nuControleDest
		 * with that ancestor's parent and recurses.
		 */
		private void validaReferenciaCiclica() throws Exception {
			if (nuControle.intValue() == nuControleDest.intValue()) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04812", new IllegalStateException("Referência cíclica. A pasta de destino está contida na pasta de origem."));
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
	 * Cria o menu para o frame builder em tempo de execução
	 */
	public static ControleTelaVO criarFrameBuilder(EntityFacade coreEntityFacade, String descricao) throws Exception {
		// With a null name, a fresh generated name is used, so this overload always creates a new
		// frame-builder control.
		return criarFrameBuilder(coreEntityFacade, descricao, null);
	}

	/**
	 * Returns the first control with that name, or null when there is none.
	 */
	private static PersistentLocalEntity getControleByName(EntityFacade coreEntityFacade, String name) throws Exception {
		Collection entities = coreEntityFacade.findByDynamicFinder(new FinderWrapper("dd.ControleTela", "this.nome = ?", new Object[] { name }));
		if (!entities.isEmpty()) {
			return (PersistentLocalEntity) entities.iterator().next();
		}
		return null;
	}

	/**
	 * When a named control exists, it is updated in place: it keeps its name and takes the given
	 * description without disambiguation. Otherwise a new "FB" control is created, with its
	 * description made unique among all FB controls. No parent link is created in either case.
	 */
	public static ControleTelaVO criarFrameBuilder(EntityFacade coreEntityFacade, String descricao, String name) throws Exception {
		PersistentLocalEntity controleEntity = null;
		ControleTelaVO controleVO = null;
		if (name == null) {
			name = buildMenuName();
		} else {
			controleEntity = getControleByName(coreEntityFacade, name);
		}

		boolean updateMode = false;
		if (controleEntity == null) {
			controleVO = (ControleTelaVO) coreEntityFacade.getDefaultValueObjectInstance("dd.ControleTela", ControleTelaVO.class);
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
			controleVO.setDescricao(updateMode ? descricao : desambiguarDescricao(coreEntityFacade.getJdbcWrapper(), null, null, descricao));
			controleEntity = coreEntityFacade.createEntity("dd.ControleTela", controleVO);
		}
		return (ControleTelaVO) controleEntity.getValueObject();
	}

	/**
	 * Renders both folders and launchers.
	 */
	public static void buildMenu(JdbcWrapper jdbc, Collection controles, Element itemAtual, Map instaledModules, Map processingNodes) throws Exception {
		buildMenu(jdbc, controles, itemAtual, instaledModules, processingNodes, false);
	}

	/**
	 * Removes direct children that are not folders, using the iterator so the live JDOM child list
	 * is edited safely. Deeper levels have already been pruned, because the recursive buildMenu
	 * call passes the same flag.
	 */
	private static void removerLancadores(Element item) throws Exception {
		Iterator ite = item.getChildren().iterator();
		Element filho = null;
		while (ite.hasNext()) {
			filho = (Element) ite.next();
			if (!ITEM_TIPO_PASTA.equals(XMLUtils.getAttributeAsString(filho, "itemTipo"))) {
				ite.remove();
			}
		}
	}

	/**
	 * Appends one "item" element under itemAtual for each visible control, recursing into children
	 * first so that a folder's blocked state reflects its children. processingNodes holds the
	 * control numbers on the current recursion path, which stops cycles in the link graph. Folders
	 * whose items were all filtered out, and leaves without license access, produce no element.
	 */
	public static void buildMenu(JdbcWrapper jdbc, Collection controles, Element itemAtual, Map instaledModules, Map processingNodes, boolean somentePastas) throws Exception {
		I18nManager i18n = I18nManager.getInstance();
		SystemMenuInfo.Controle controle = null;
		Element item = null;
		boolean canDisable;
		Boolean showMenu;
		String descricao = null;
		WorkspaceHelper workspaceHelper = null;
		try {
			workspaceHelper = new WorkspaceHelper(jdbc);
			Iterator ite = controles.iterator();
			while (ite.hasNext()) {
				controle = (SystemMenuInfo.Controle) ite.next();
				if (processingNodes.containsKey(controle.getNuControle())) {
					// Proteção contra recursão infinita
					continue;
				}
				processingNodes.put(controle.getNuControle(), controle);
				
				// A missing attribute means the control is shown; any value other than the exact
				// text "true" hides it. canDisable on the next line follows the same rule.
				showMenu = controle.getAtributo("showMenu") != null ? (controle.getAtributo("showMenu").equals("true") ? true : false) : true;
				
				canDisable = controle.getAtributo("canDisable") != null ? (controle.getAtributo("canDisable").equals("true") ? true : false) : true;
				
				controle.getAtributo("contexto");

				if (!showMenu) {
					// A hidden control is taken off the recursion path before it is skipped, so it
					// does not mask later occurrences.
					processingNodes.remove(controle.getNuControle());
					continue;
				}
				item = new Element("item");
				// Under that application profile, this one system folder is displayed with a
				// shorter description.
				if (ApplicationProfileManager.getInstance().isJivaW() && controle.getDescricao().equalsIgnoreCase("Contratos e Serviços")) {
					descricao = "Contratos";
				} else {
					descricao = controle.getDescricao();
				}
				// The displayed text comes from the i18n manager for this control, using the
				// possibly shortened description.
				item.setAttribute("descricao", i18n.getDescricaoMenu(jdbc, controle.getNuControle(), controle.getNomeControle(), descricao));
				item.setAttribute("nuControle", String.valueOf(controle.getNuControle()));
				item.setAttribute("adicional", String.valueOf(controle.getAdicional()));
				item.setAttribute("controleTipo", String.valueOf(controle.getTipo()));
				item.setAttribute("podeDesabilitar", String.valueOf(canDisable));

				if (CONTROLES_NAO_BLOQUEAVEIS.containsKey(controle.getNuControle().intValue())) {
					item.setAttribute("naoBloqueavel", "true");
				}

				// Marca os links dos adicionais a outros menus
				if ("N".equals(controle.getAdicional()) && "item".equals(itemAtual.getName()) && !controle.getPaisAdicionais().isEmpty()) {
					// Marks a system control with ligacaoAdicional="S" when the folder being
					// rendered is one of its additional parents. Parse failures are printed and
					// ignored, and the item is still emitted.
					try {
						long nuControlePai = BigDecimalUtil.valueOf(itemAtual.getAttributeValue("nuControle")).longValue();
						SystemMenuInfo.Controle controlePai = null;
						Iterator iterator = ((ArrayList) controle.getPaisAdicionais()).iterator();
						while (iterator.hasNext()) {
							controlePai = (SystemMenuInfo.Controle) iterator.next();
							if (controlePai.getNuControle().longValue() == nuControlePai) {
								item.setAttribute("ligacaoAdicional", "S");
								break;
							}
						}
					} catch (Exception ignored) {
						ignored.printStackTrace();
					}
				}

				// After the children are rendered, the folder's blocked flag is derived from its
				// visible, blockable children. It becomes unblocked at the first unblocked child
				// and blocked only if all of them are blocked. For example, children [blocked,
				// non-blockable, unblocked] give false. If every child is hidden or non-blockable,
				// the folder keeps its own flag.
				Collection filhos = controle.getFilhos();
				if (!filhos.isEmpty()) {
					buildMenu(jdbc, filhos, item, instaledModules, processingNodes, somentePastas);
					Iterator ite2 = filhos.iterator();
					SystemMenuInfo.Controle filhoControle = null;
					while (ite2.hasNext()) {
						filhoControle = (SystemMenuInfo.Controle) ite2.next();
						showMenu = filhoControle.getAtributo("showMenu") != null ? (filhoControle.getAtributo("showMenu").equals("true") ? true : false) : true;
						if (!showMenu) {
							continue;
						}
						// Controles não bloqueáveis não influenciam o bloqueio da pasta
						if (CONTROLES_NAO_BLOQUEAVEIS.containsKey(filhoControle.getNuControle().intValue())) {
							continue;
						}
						if (!filhoControle.isBloqueado()) {
							controle.setBloqueado(false);
							break;
						}
						controle.setBloqueado(true);
						// Continua o laço para encontrar algum filho desbloqueado
					}
					// Pastas vazias não são exibidas
					if (item.getChildren().isEmpty()) {
						continue;
					}
					item.setAttribute("itemTipo", ITEM_TIPO_PASTA);
					// In folders-only mode, launcher items are stripped only after the children
					// were used to compute the blocked state.
					if (somentePastas) {
						removerLancadores(item);
					}
				} else {
					// A leaf is emitted only when the workspace license grants access to its
					// control.
					if (!workspaceHelper.hasLicenseAccess(workspaceHelper.getControle(controle.getNuControle()))) {
						continue;
					}
					// A leaf without an event is still typed as a folder.
					if (controle.getEvento() == null) {
						item.setAttribute("itemTipo", ITEM_TIPO_PASTA);
					} else {
						item.setAttribute("itemTipo", ITEM_TIPO_LANCADOR);

						// Salva no menu apenas o lançador se não for pasta
						String tipoLancador = controle.getAtributo("tipoLancador");

						String atributoLancador = "";

						// For a dynaform event, the text between ":" and "}" is taken; for
						// example, "${hierarchyDynaform:Parceiro}" becomes
						// "hierarchyDynaform:Parceiro", which yields "Parceiro". For a URL event,
						// the value of the nuRfe, nuLayout, codFluxo or nuDsb parameter is taken,
						// and the last one present wins. For example, "...&nuRfe=12" yields "12".
						if (controle.getEvento().contains("dynaform")) {
							String dynaform = controle.getEvento();
							dynaform = dynaform.replace("${", "");
							dynaform = dynaform.replace("}", "");
							atributoLancador = dynaform.split(":")[1];
						} else {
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
						}

						item.setAttribute("atributoLancador", atributoLancador);

						// Controls without a tipoLancador attribute are reported as
						// additional-screen launchers.
						if (tipoLancador != null) {
							item.setAttribute("tipoLancador", tipoLancador);
						} else {
							item.setAttribute("tipoLancador", "TA");
						}
					}
				}
				// Written after recursion, so a folder's value includes the state derived from its
				// children. The control is then taken off the recursion path.
				item.setAttribute("bloqueado", String.valueOf(controle.isBloqueado()));
				itemAtual.addContent(item);
				processingNodes.remove(controle.getNuControle());
			} // while
		} // try
		finally {
			// Runs even when rendering throws, so the helper's resources are always released.
			WorkspaceHelper.releaseResources(workspaceHelper);
		}
	}

	/**
	 * The query returns the control's description together with one parent that is an FB or MN
	 * control. The LEFT JOIN keeps a row with a null parent for a root control, which ends the
	 * recursion. For example, control 50 "Notas" under 20 "Vendas" under root 1 "Menu" gives "Menu
	 * » Vendas » Notas" with " » " as the separator.
	 */
	public static String getPathMenu(JdbcWrapper jdbc, BigDecimal nuControle, String separator) throws Exception {
		NativeSql query = new NativeSql(jdbc);
		query.appendSql(" SELECT ");
		query.appendSql("      FCO.NUCONTROLE, ");
		query.appendSql("      CON.DESCRCONTROLE ");
		query.appendSql(" FROM ");
		query.appendSql("      TRDCON CON ");
		query.appendSql(
				"      LEFT JOIN TRDFCO FCO ON FCO.NUCONTROLEFILHO = CON.NUCONTROLE AND EXISTS(SELECT 1 FROM TRDCON PAI WHERE PAI.NUCONTROLE = FCO.NUCONTROLE AND PAI.TIPOCONTROLE IN ('FB', 'MN'))");
		query.appendSql(" WHERE ");
		query.appendSql("      CON.NUCONTROLE = :NUCONTROLE ");
		return getPathMenu(query, nuControle, separator);
	}

	/**
	 * Rebinds NUCONTROLE on the same query at each level and closes the result set before
	 * recursing, because the statement is reused. An unknown control number contributes an empty
	 * string, and only the first row returned is followed.
	 */
	private static String getPathMenu(NativeSql queryFCO, BigDecimal nuControle, String separator) throws Exception {
		StringBuffer path = new StringBuffer();
		ResultSet rs;
		queryFCO.setNamedParameter("NUCONTROLE", nuControle);
		rs = queryFCO.executeQuery();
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
	 * Recursively creates or removes BloqueioControle rows, keyed by resource ID, for visible
	 * launcher leaves whose state differs from the target. Non-blockable controls and numbers
	 * already in controlesBloqueados are skipped. When blocking, each newly blocked number is
	 * recorded as an int key. Each change sets the BIA synchronization flag. The in-memory
	 * isBloqueado flags are not updated here.
	 */
	public static void bloquearDesbloquearControle(Collection controles, EntityFacade dwfEntityFacade, String motivo, Map controlesBloqueados, boolean isBloquear) throws Exception {
		SystemMenuInfo.Controle controle;
		Iterator ite = controles.iterator();
		while (ite.hasNext()) {
			controle = (SystemMenuInfo.Controle) ite.next();
			Collection filhos = controle.getFilhos();

			int nuControle = controle.getNuControle().intValue();

			if (CONTROLES_NAO_BLOQUEAVEIS.containsKey(nuControle)) {
				continue;
			}

			if (controlesBloqueados.containsKey(nuControle)) {
				// Proteção contra recursão infinita
				continue;
			}

			if (!filhos.isEmpty()) {
				ConfiguracaoMenuUtil.bloquearDesbloquearControle(filhos, dwfEntityFacade, motivo, controlesBloqueados, isBloquear);
			} else {
				// Leaves without an event are folders with no launcher, so there is nothing to
				// block.
				if (controle.getEvento() == null) {
					continue;
				}
				// Skips leaves that are already in the requested state, so no duplicate block row
				// is created and no removal is attempted for a missing row.
				if ((isBloquear && controle.isBloqueado()) || (!isBloquear && !controle.isBloqueado())) {
					continue;
				}
				boolean showMenuFilho = controle.getAtributo("showMenu") != null ? (controle.getAtributo("showMenu").equals("true") ? true : false) : true;

				if (!showMenuFilho)
					continue;

				String resourceID = controle.getAtributo("resourceID");
				if (isBloquear) {
					DynamicVO bloqueioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("BloqueioControle");
					bloqueioVO.setProperty("RESOURCEID", resourceID);
					bloqueioVO.setProperty("MOTIVO", motivo);
					bloqueioVO.setProperty("DHINC", TimeUtils.getNow());
					bloqueioVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
					dwfEntityFacade.createEntity("BloqueioControle", (EntityVO) bloqueioVO);
					controlesBloqueados.put(nuControle, null);
				} else {
					dwfEntityFacade.removeEntity("BloqueioControle", new Object[] { resourceID });
				}
				BiaUtils.updateShouldSynchronize(true);
			}
		}
	}

	/**
	 * Passes a null report type, which appears as "null" only in hierarchical-report URLs.
	 */
	public static List<Map<String, Object>> getLancadores(String atributo, String tipoLancador, EntityFacade coreEntityFacade, JdbcWrapper jdbc) throws Exception {
		return getLancadores(atributo, tipoLancador, coreEntityFacade, jdbc, null);
	}

	/**
	 * Builds the exact onClick strings that the given launcher type would produce for the given
	 * attribute, and finds the events with those strings. Each match is returned as NUCONTROLE,
	 * PATH, DESCRICAO and RESOURCEID, sorted by path. Central-notes and dashboard types search two
	 * URL forms; an unrecognized type adds no candidates.
	 */
	public static List<Map<String, Object>> getLancadores(String atributo, String tipoLancador, EntityFacade coreEntityFacade, JdbcWrapper jdbc, String tipoRel) throws Exception {
		ArrayList<String> onClick = new ArrayList<String>();
		if (ConfiguracaoMenuUtil.LANCADOR_RELATORIO_PERSONALIZADO.equals(tipoLancador)) {
			onClick.add("/mge/ReportLauncher.flex?mgeSession=${mge.session.id}&nuRfe=" + atributo);
		} else if (ConfiguracaoMenuUtil.LANCADOR_CENTRAL_NOTAS.equals(tipoLancador)) {
			String telaInicial;
			telaInicial = "CatalogoProdutos";
			// The layout's USARCHECKOUTPROD flag switches the start screen from CatalogoProdutos
			// to CheckoutProdutos. This must match the way the launcher was saved, because
			// matching is done by exact text.
			boolean isCheckout = "S".equals(NativeSql.getString("USARCHECKOUTPROD", "TGFLAY", "NULAYOUT=?", atributo));
			if (isCheckout) {
				telaInicial = "CheckoutProdutos";
			}
			onClick.add("/mgecom/CentralNotas.flex?mgeSession=${mge.session.id}&nuLayout=" + atributo + "&resourceID=${resourceID}&telaInicial=" + telaInicial);
			onClick.add("/mgecom/CentralNotasStack.flex?mgeSession=${mge.session.id}&nuLayout=" + atributo + "&resourceID=${resourceID}&telaInicial=" + telaInicial);
		} else if (ConfiguracaoMenuUtil.FLUXO_PROCESSO.equals(tipoLancador)) {
			onClick.add("/mge/VisualizadorFluxoProcessos.flex?mgeSession=${mge.session.id}&codFluxo=" + atributo + "&resourceID=${resourceID}");
		} else if (ConfiguracaoMenuUtil.LANCADOR_DASHBOARD.equals(tipoLancador)) {
			onClick.add("/mge/Dashboard.html5?mgeSession=${mge.session.id}&nuDsb=" + atributo + "&resourceID=${resourceID}");
			onClick.add("/mge/DashboardViewer.flex?mgeSession=${mge.session.id}&nuDsb=" + atributo + "&resourceID=${resourceID}");
		} else if (ConfiguracaoMenuUtil.LANCADOR_ANALYTICS.equals(tipoLancador)) {
			onClick.add("/mge/html5/Analytics/Analytics.html5?isReact=true&mgeSession=${mge.session.id}&nuDsb=" + atributo + "&isViewMode=true&resourceID=${resourceID}");
		} else if (ConfiguracaoMenuUtil.LANCADOR_RELATORIO_HIERARQUICO.equals(tipoLancador)) {
			onClick.add("/mge/MgeReportLaucher.flex?mgeSession=${mge.session.id}&codRel=" + atributo + "&getTipoRel=" + tipoRel + "&resourceID=${resourceID}");
		} else if (ConfiguracaoMenuUtil.LANCADOR_INICIO_PROCESSO.equals(tipoLancador)) {
			onClick.add("/workflow/StartingProcessLaucher.xhtml5?mgeSession=${mge.session.id}&codprn=" + atributo + "&resourceID=${resourceID}");
		} else if (ConfiguracaoMenuUtil.LANCADOR_TELA_ADICIONAL.equals(tipoLancador)) {
			// A failed mask lookup is ignored and treated as no mask, so the plain dynaform form
			// is searched.
			String maskParam = null;
			try {
				maskParam = DataDictionaryUtils.getMaskParameterByEntity(atributo);
			} catch (Exception e) {
			}
			if (maskParam != null) {
				onClick.add("${hierarchyDynaform:" + atributo + "}");
			} else {
				onClick.add("${dynaform:" + atributo + "}");
			}
		}

		// Produces an IN condition with one placeholder per candidate string; the candidates are
		// then bound in list order.
		String onClickStr = SQLUtils.buildINClause("eventoControle.onClick", onClick.size());
		Collection eventos = coreEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.EventoControle", onClickStr, onClick.toArray()));

		// Prepared once with statement reuse and rebound for each event; it is released only after
		// the loop.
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

		List<Map<String, Object>> menus = new ArrayList<>();
		EventoControleVO eventoVO = null;
		for (int i = 0; i < eventos.size(); i++) {
			eventoVO = (EventoControleVO) ((ArrayList) eventos).get(i);

			BigDecimal nuControle = eventoVO.getNumeroControle();
			String path = getPathMenu(jdbc, eventoVO.getNumeroControle(), " » ");
			Map<String, Object> properties = new HashMap<>();
			properties.put("NUCONTROLE", nuControle);
			properties.put("PATH", path);

			query.setNamedParameter("NUCONTROLE", nuControle);
			ResultSet rs = query.executeQuery();
			// A control without a resourceID property matches no row through the INNER JOIN, so
			// its map lacks DESCRICAO and RESOURCEID but is still added.
			if (rs.next()) {
				properties.put("DESCRICAO", rs.getString("DESCRCONTROLE"));
				properties.put("RESOURCEID", rs.getString("RESOURCEID"));
			}

			rs.close();

			menus.add(properties);
		}
		NativeSql.releaseResources(query);

		// Sorts by the full path in ascending String.compareTo order, which is case-sensitive, so
		// "Menu » B" precedes "Menu » a".
		Collections.sort(menus, new Comparator<Map<String, Object>>() {

			@Override
			public int compare(Map<String, Object> m1, Map<String, Object> m2) {
				return ((String) m1.get("PATH")).compareTo((String) m2.get("PATH"));
			}

		});

		return menus;
	}
}
