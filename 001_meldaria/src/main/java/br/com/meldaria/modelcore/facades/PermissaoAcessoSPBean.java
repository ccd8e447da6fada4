/*
 * Serves access-permission requests as a session bean. It returns the authorization configuration
 * for a resource, renders the permissions of a user or group as an "accesses" XML element, and
 * stores edited permissions. Each public service method opens a JapeSession and closes it in
 * finally; the tree-based methods also open a JDBC session on the core facade. Permission data
 * flows from MGEAuthorizationManager domains into ItemAcesso lists, which are then either rendered
 * to XML or folded into a per-resource bitmap. That bitmap is stored as a hex string in the
 * dd.Permissao entity, keyed by resource, user and group, with three bits per access item.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.data.vo.ItemAcessoVO;
import br.com.meldaria.modelcore.data.vo.PermissaoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ReflectUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class PermissaoAcessoSPBean implements SessionBean {

	/**
	 * Pairs one access item of a resource (its sigla and display text) with its Dominio flags.
	 * Instances are built per request and looked up by sigla when merging, rendering or saving.
	 */
	private class ItemAcesso {
		MGEAuthorizationManager.Dominio dominio;
		String descricao;
		String idAcesso;
		String sigla;

		public ItemAcesso(String idAcesso, String descricao, String sigla, MGEAuthorizationManager.Dominio dominio) {
			this.idAcesso = idAcesso;
			this.descricao = descricao;
			this.sigla = sigla;
			this.dominio = dominio;
		}

		public ItemAcesso() {
			this("", "", "", new MGEAuthorizationManager.Dominio());
		}
	}

	/**
	 * Fixed block index of each standard sigla in the stored bitmap. Index n places the item's
	 * three bits at 3*(n-1), so "I" uses bits 0-2 and "D" uses bits 18-20. Siglas absent here are
	 * treated as resource-specific items.
	 */
	private static Map dominioPadrao = new HashMap();

	static {
		dominioPadrao.put("I", BigDecimalUtil.valueOf(1L));
		dominioPadrao.put("A", BigDecimalUtil.valueOf(2L));
		dominioPadrao.put("E", BigDecimalUtil.valueOf(3L));
		dominioPadrao.put("C", BigDecimalUtil.valueOf(4L));
		dominioPadrao.put("F", BigDecimalUtil.valueOf(5L));
		dominioPadrao.put("N", BigDecimalUtil.valueOf(6L));
		dominioPadrao.put("D", BigDecimalUtil.valueOf(7L));
	}

	/**
	 * Set by the container through setSessionContext. savePermissaoAcesso uses it to mark the
	 * transaction for rollback on any failure.
	 */
	private SessionContext sessionContext;

	public PermissaoAcessoSPBean() {}

	public void ejbActivate() throws EJBException, RemoteException {}

	public void ejbPassivate() throws EJBException, RemoteException {}

	public void ejbRemove() throws EJBException, RemoteException {}

	/**
	 * Reads the resource id from the "id" attribute of the request's "resource" child. It then
	 * appends the logged user's authorization config, using the three-argument
	 * getAuthorizationConfig with false. Any exception is rethrown through
	 * MGEModelException.throwMe.
	 */
	public void getResourceAuthorization(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element params = ctx.getRequestBody().getChild("resource");
			String resourceID = XMLUtils.getAttributeAsString(params, "id");
			ctx
			        .getBodyElement().addContent(
			                    MGEAuthorizationManager.getAuthorizationConfig(resourceID, ((AuthenticationInfo) ctx.getAutentication()).getUserID(), false));

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}

	}

	/**
	 * Takes the same request shape as getResourceAuthorization but calls the two-argument
	 * getAuthorizationConfig overload.
	 */
	public void reset(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element params = ctx.getRequestBody().getChild("resource");
			String resourceID = XMLUtils.getAttributeAsString(params, "id");
			ctx.getBodyElement()
				.addContent(
			        MGEAuthorizationManager.getAuthorizationConfig(resourceID, ((AuthenticationInfo) ctx
					        .getAutentication()).getUserID()));
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Renders the permissions of one resource for a target group or user. Alongside them it loads
	 * the logged user's own permissions, which drive the "enable" flags.
	 */
	public void getXMLPermissaoAcessoFolha(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element params = ctx.getRequestBody().getChild("params");
			String resourceId = StringUtils
			        .getEmptyAsNull(XMLUtils.getAttributeAsString(params, "idAcesso"));
			// A missing or empty idAcesso aborts with CORE_E01061 before any lookup.
			if (resourceId == null) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01061",
				        new IllegalArgumentException("ID de Acesso deve ser informado na requisição: " + ctx.getServiceName()));
			}

			BigDecimal codGrupo = XMLUtils.getAttributeAsBigDecimal(params, "codGrupo");
			BigDecimal codUsu = XMLUtils.getAttributeAsBigDecimal(params, "codUsu");
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			// A codGrupo takes precedence. codUsu is only used when no group is given, and may
			// itself be null.
			Collection acessosUsuList = null;
			if (codGrupo != null) {
				acessosUsuList = buildItensAcessoGrupoList(resourceId, codGrupo);
			} else {
				acessosUsuList = buildItensAcessoList(resourceId, codUsu);
			}
			Collection acessosUsuLogadoList = buildItensAcessoList(resourceId, codUsuLogado);
			Element permissaoAcessoElem = buildXMLPermissaoAcesso(acessosUsuList, acessosUsuLogadoList, codUsuLogado);
			permissaoAcessoElem.setAttribute("resourceId", resourceId);
			ctx.getBodyElement().addContent(permissaoAcessoElem);
		} catch (Exception e) {
			// Every failure, including the CORE_E01061 one above, is rewrapped as a CORE_E01060
			// MGEModelException that carries the original as its cause.
			MGEModelException modelException = (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01060",
			        new MGEModelException(e.getMessage()));
			modelException.initCause(e);
			throw modelException;
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Renders aggregated permissions for a tree node identified by nuControle. Every active
	 * descendant that carries a resourceID counts as a leaf, and the node grants a flag only if
	 * all leaves grant it.
	 */
	public void getXMLPermissaoAcessoGalho(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			Element params = ctx.getRequestBody().getChild("params");
			BigDecimal nuControle = XMLUtils.getRequiredAttributeAsBigDecimal(params, "nuControle");
			BigDecimal codGrupo = XMLUtils.getAttributeAsBigDecimal(params, "codGrupo");
			BigDecimal codUsu = XMLUtils.getAttributeAsBigDecimal(params, "codUsu");
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();

			EntityFacade facade = EntityFacadeFactory.getCoreFacade();
			jdbcWrapper = facade.getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql nativeSql = new NativeSql(jdbcWrapper);
			// getResourceIdsFolhas needs the JDBC session opened just above. That session is
			// closed in finally, after the JapeSession.
			Collection<String> resourceIdsFolhas = getResourceIdsFolhas(nuControle, nativeSql);

			// Aggregates start with every flag true so the AND below can only clear them; with no
			// leaves, the node shows everything granted. The LinkedHashMap keeps the I, A, E, C,
			// F, N order for the XML output.
			Map<String, ItemAcesso> acessosGalho = new LinkedHashMap<String, ItemAcesso>();
			acessosGalho.put("I", new ItemAcesso(null, "Incluir", "I", new MGEAuthorizationManager.Dominio(true, true, true, true)));
			acessosGalho.put("A", new ItemAcesso(null, "Alterar", "A", new MGEAuthorizationManager.Dominio(true, true, true, true)));
			acessosGalho.put("E", new ItemAcesso(null, "Excluir", "E", new MGEAuthorizationManager.Dominio(true, true, true, true)));
			acessosGalho.put("C", new ItemAcesso(null, "Consultar", "C", new MGEAuthorizationManager.Dominio(true, true, true, true)));
			acessosGalho.put("F", new ItemAcesso(null, "Configurar", "F", new MGEAuthorizationManager.Dominio(true, true, true, true)));
			acessosGalho.put("N", new ItemAcesso(null, "Numeração", "N", new MGEAuthorizationManager.Dominio(true, true, true, true)));

			// This map is only looked up by sigla, so a plain HashMap suffices; rendering order
			// comes from acessosGalho.
			Map<String, ItemAcesso> acessosUsuLogadoGalho = new HashMap<String, ItemAcesso>();
			acessosUsuLogadoGalho.put("I", new ItemAcesso(null, "Incluir", "I", new MGEAuthorizationManager.Dominio(true, true, true, true)));
			acessosUsuLogadoGalho.put("A", new ItemAcesso(null, "Alterar", "A", new MGEAuthorizationManager.Dominio(true, true, true, true)));
			acessosUsuLogadoGalho.put("E", new ItemAcesso(null, "Excluir", "E", new MGEAuthorizationManager.Dominio(true, true, true, true)));
			acessosUsuLogadoGalho.put("C", new ItemAcesso(null, "Consultar", "C", new MGEAuthorizationManager.Dominio(true, true, true, true)));
			acessosUsuLogadoGalho.put("F", new ItemAcesso(null, "Configurar", "F", new MGEAuthorizationManager.Dominio(true, true, true, true)));
			acessosUsuLogadoGalho.put("N", new ItemAcesso(null, "Numeração", "N", new MGEAuthorizationManager.Dominio(true, true, true, true)));

			Iterator<String> ite = resourceIdsFolhas.iterator();
			while (ite.hasNext()) {
				String resourceIdFolha = ite.next();
				Collection acessosUsuList = null;
				if (codGrupo != null) {
					acessosUsuList = this.buildItensAcessoGrupoList(resourceIdFolha, codGrupo);
				} else {
					acessosUsuList = this.buildItensAcessoList(resourceIdFolha, codUsu);
				}

				Iterator iteAcessos = acessosUsuList.iterator();
				while (iteAcessos.hasNext()) {
					ItemAcesso acessoFolha = (ItemAcesso) iteAcessos.next();
					// Siglas outside the six standard ones (D and resource-specific items) get a
					// throwaway Dominio, so they take no part in the aggregate.
					ItemAcesso acessoGalho = (ItemAcesso) acessosGalho.get(acessoFolha.sigla);
					MGEAuthorizationManager.Dominio dominioGalho = null;
					if (acessoGalho != null) {
						dominioGalho = acessoGalho.dominio;
					} else {
						dominioGalho = new MGEAuthorizationManager.Dominio(false, false, false);
					}
					MGEAuthorizationManager.Dominio dominioFolha = acessoFolha.dominio;

					// Example: if two leaves have permissao true and false for "A", the node ends
					// with permissao false for "A".
					dominioGalho.grupo = dominioGalho.grupo && dominioFolha.grupo;
					dominioGalho.permissao = dominioGalho.permissao && dominioFolha.permissao;
					dominioGalho.repassar = dominioGalho.repassar && dominioFolha.repassar;
				}

				Collection acessosUsuLogadoList = this.buildItensAcessoList(resourceIdFolha, codUsuLogado);
				iteAcessos = acessosUsuLogadoList.iterator();
				while (iteAcessos.hasNext()) {
					ItemAcesso acessoUsuLogadoFolha = (ItemAcesso) iteAcessos.next();
					ItemAcesso acessoUsuLogadoGalho = (ItemAcesso) acessosUsuLogadoGalho.get(acessoUsuLogadoFolha.sigla);
					MGEAuthorizationManager.Dominio dominioGalho = null;
					if (acessoUsuLogadoGalho != null) {
						dominioGalho = acessoUsuLogadoGalho.dominio;
					} else {
						dominioGalho = new MGEAuthorizationManager.Dominio(false, false, false);
					}
					MGEAuthorizationManager.Dominio dominioFolha = acessoUsuLogadoFolha.dominio;

					// For the logged user, a flag that is off but inherited from the group takes
					// the group's value before the AND. This way, rights given through the group
					// count as held when deciding what the user may pass on.
					if (!dominioFolha.permissao && dominioFolha.grupo && dominioFolha.dominioGrupo != null) {
						dominioFolha.permissao = dominioFolha.dominioGrupo.permissao;
					}
					if (!dominioFolha.repassar && dominioFolha.grupo && dominioFolha.dominioGrupo != null) {
						dominioFolha.repassar = dominioFolha.dominioGrupo.repassar;
					}

					dominioGalho.grupo = dominioGalho.grupo && dominioFolha.grupo;
					dominioGalho.permissao = dominioGalho.permissao && dominioFolha.permissao;
					dominioGalho.repassar = dominioGalho.repassar && dominioFolha.repassar;
				}
			}

			// Uses the same builder as the leaf service, but tags the element with the node id in
			// "id" instead of a resourceId.
			Element permissaoAcessoElem = buildXMLPermissaoAcesso(acessosGalho.values(), acessosUsuLogadoGalho.values(),
			        codUsuLogado);
			permissaoAcessoElem.setAttribute("id", nuControle.toString());
			ctx.getBodyElement().addContent(permissaoAcessoElem);
		} catch (Exception e) {
			MGEModelException modelException = (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01062",
			        new MGEModelException(e.getMessage()));
			modelException.initCause(e);
			throw modelException;
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Applies the submitted access flags to every listed user and group, for each resource in the
	 * request, creating or updating dd.Permissao rows.
	 */
	public void savePermissaoAcesso(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;
		try {
			hnd = JapeSession.open();
			Element accessesToSave = XMLUtils.getRequiredChild(ctx.getRequestBody(), "accessesToSave");
			Element usersElem = accessesToSave.getChild("users");
			Element groupsElem = accessesToSave.getChild("groups");
			// Users and groups are collected first so that the empty check below can reject a
			// request that names neither.
			Collection<BigDecimal> users = new ArrayList<BigDecimal>();
			if (usersElem != null) {
				for (Iterator ite = usersElem.getChildren().iterator(); ite.hasNext(); ) {
					Element userElem = (Element) ite.next();
					users.add(XMLUtils.getRequiredAttributeAsBigDecimal(userElem, "codUser"));
				}
			}
			Collection<BigDecimal> groups = new ArrayList<BigDecimal>();
			if (groupsElem != null) {
				for (Iterator ite = groupsElem.getChildren().iterator(); ite.hasNext(); ) {
					Element groupElem = (Element) ite.next();
					groups.add(XMLUtils.getRequiredAttributeAsBigDecimal(groupElem, "codGroup"));
				}
			}
			if ((users.isEmpty()) && (groups.isEmpty())) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01063",
				        new IllegalArgumentException("Grupo(s) ou Usuário(s) devem ser informados na requisição: "
				                + ctx.getServiceName()));
			}

			List accesses = accessesToSave.getChildren("accesses");
			EntityFacade facade = EntityFacadeFactory.getCoreFacade();
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			BigDecimal codGrupoUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getGroupID();

			jdbcWrapper = facade.getJdbcWrapper();
			jdbcWrapper.openSession();
			NativeSql nativeSql = new NativeSql(jdbcWrapper);

			Iterator ite = accesses.iterator();
			while (ite.hasNext()) {
				Element accessesElement = (Element) ite.next();
				Collection<String> resourceIds = new ArrayList<String>();
				// Each "accesses" element targets either one resourceId or, when that is empty,
				// all leaf resources under the tree node given in its "id" attribute.
				String resourceIdReq = StringUtils
				        .getEmptyAsNull(XMLUtils.getAttributeAsString(accessesElement, "resourceId"));
				if (resourceIdReq != null) {
					resourceIds.add(resourceIdReq);
				} else {
					BigDecimal nuControle = XMLUtils.getRequiredAttributeAsBigDecimal(accessesElement, "id");
					resourceIds.addAll(getResourceIdsFolhas(nuControle, nativeSql));
				}

				Iterator iteResourceIds = resourceIds.iterator();
				while (iteResourceIds.hasNext()) {
					String resourceId = (String) iteResourceIds.next();
					Iterator iteUsers = users.iterator();
					while (iteUsers.hasNext()) {
						BigDecimal codUser = (BigDecimal) iteUsers.next();
						// The logged user cannot edit their own user row. This check runs per
						// resource inside the loop, so rows saved in earlier iterations are left
						// to the rollback marked in the catch. The comparison uses intValue.
						if (codUser.intValue() == codUsuLogado.intValue()) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01064",
							        new IllegalStateException("Não é permitido alterar os acessos de seu próprio usuário."));
						}
						// A user row is keyed with group zero; a group row below is keyed with
						// user zero.
						savePermissaoAcessoFolha(accessesElement, resourceId, codUser, BigDecimal.ZERO, facade);
					}

					Iterator iteGroups = groups.iterator();
					while (iteGroups.hasNext()) {
						BigDecimal codGroup = (BigDecimal) iteGroups.next();
						if (codGrupoUsuLogado.intValue() == codGroup.intValue()) {
							throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E01065",
							        new IllegalStateException("Não é permitido alterar os acessos de seu próprio grupo."));
						}
						savePermissaoAcessoFolha(accessesElement, resourceId, BigDecimal.ZERO, codGroup, facade);
					}
				}
			}
		} catch (Exception e) {
			// Marks the container transaction for rollback, so partial saves from earlier
			// iterations are not committed along with the failure.
			sessionContext.setRollbackOnly();
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		sessionContext = ctx;
	}

	/**
	 * Writes each item's flags into the bitmap. Standard siglas go to their fixed block from
	 * dominioPadrao; others go to the block given by their sequencia in indicesPorSigla. A sigla
	 * found in neither fails with CORE_E01066.
	 */
	private BigInteger atualizaBitmapAcesso(BigInteger bitmap, Collection itensAcesso, Map indicesPorSigla) {

		Iterator ite2 = itensAcesso.iterator();
		while (ite2.hasNext()) {
			ItemAcesso itemAcesso = (ItemAcesso) ite2.next();
			BigDecimal indiceDominio = (BigDecimal) dominioPadrao.get(itemAcesso.sigla);
			if (indiceDominio != null) {
				bitmap = atualizaDominioBitmap(bitmap, indiceDominio.intValue(), itemAcesso.dominio, true);
			} else {
				if (!indicesPorSigla.containsKey(itemAcesso.sigla)) {
					throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E01066",
					        new IllegalArgumentException("Não existe um item de acesso com esta sigla: " + itemAcesso.sigla));
				}

				indiceDominio = (BigDecimal) indicesPorSigla.get(itemAcesso.sigla);
				bitmap = atualizaDominioBitmap(bitmap, indiceDominio.intValue(), itemAcesso.dominio, false);
			}
		}

		return bitmap;
	}

	/**
	 * Sets or clears the three bits of one block: +0 is permissao, +1 is repassar and +2 is group
	 * inheritance. The group bit is kept only when permissao is off, so an explicit grant
	 * overrides inheritance. Example: "E" (index 3, start 6) with permissao on, repassar off and
	 * grupo on sets bit 6 and clears bits 7 and 8.
	 */
	private BigInteger atualizaDominioBitmap(BigInteger bitmap, int indice, MGEAuthorizationManager.Dominio dom, boolean padrao) {
		int inicioDominio = padrao ? getInicioDominioPadrao(indice) : getInicioDominioNaoPadrao(indice);
		if (dom.permissao) {
			bitmap = bitmap.setBit(inicioDominio + 0);
		} else {
			bitmap = bitmap.clearBit(inicioDominio + 0);
		}
		if (dom.repassar) {
			bitmap = bitmap.setBit(inicioDominio + 1);
		} else {
			bitmap = bitmap.clearBit(inicioDominio + 1);
		}
		if ((dom.grupo) && (!dom.permissao)) {
			bitmap = bitmap.setBit(inicioDominio + 2);
		} else {
			bitmap = bitmap.clearBit(inicioDominio + 2);
		}
		return bitmap;
	}

	/**
	 * Builds the starting bitmap for a new row. Binary 100100100100 sets bits 2, 5, 8 and 11,
	 * which are the group bits of blocks 1 to 4 (I, A, E, C). Each resource-specific sequencia
	 * also gets its group bit set; for example, sequencia 2 starts at bit 33, so bit 35 is set.
	 */
	private BigInteger buildDefaultAcessBitmap(Collection seqs) {
		BigInteger val = new BigInteger("100100100100", 2);
		Iterator ite = seqs.iterator();
		while (ite.hasNext()) {

			int indiceDominio = ((BigDecimal) ite.next()).intValue();
			int inicioDominio = getInicioDominioNaoPadrao(indiceDominio);
			val = val.setBit(inicioDominio + 2);
		}
		return val;
	}

	/**
	 * Builds the "accesses" element: a leading "T" (mark all) entry whose flags are the AND over
	 * all items, then one "access" per item in collection order. The "enable" attribute says
	 * whether the logged user may pass that access on.
	 */
	private Element buildXMLPermissaoAcesso(Collection itensAcesso, Collection itensAcessoUsuLogado, final BigDecimal codUsuLogado)
	        throws Exception {
		Element accesses = new Element("accesses");

		// Indexes the logged user's items by sigla so that each target item can find its matching
		// entry.
		Map acessosPorSiglaUsuLogado = ReflectUtils.buildMapFromCollection(itensAcessoUsuLogado, new ReflectUtils.KeyBuilder() {

			public Object build(Object item) {
				return ((ItemAcesso) item).sigla;
			}
		});

		// These start true, so an empty item list leaves the "T" entry fully marked.
		boolean repassAll = true;
		boolean allowAll = true;
		boolean groupAll = true;
		boolean usuLogedRepassAll = true;

		Element accessAll = new Element("access");
		accessAll.setAttribute("sigla", "T");
		accessAll.setAttribute("ehTodos", "S");
		accessAll.setAttribute("standard", "S");
		accessAll.setAttribute("name", "Marcar todos");

		// The "T" entry is added before the loop so it comes first; its flag attributes are set
		// after the loop, once the ANDs are known.
		accesses.addContent(accessAll);

		for (Iterator ite = itensAcesso.iterator(); ite.hasNext(); ) {
			ItemAcesso item = (ItemAcesso) ite.next();
			Element access = new Element("access");
			access.setAttribute("resourceId", item.idAcesso != null ? item.idAcesso : "");
			access.setAttribute("name", item.descricao);
			access.setAttribute("sigla", item.sigla);
			access.setAttribute("repass", item.dominio.repassar ? "S" : "N");
			access.setAttribute("allow", item.dominio.permissao ? "S" : "N");
			access.setAttribute("group", item.dominio.grupo ? "S" : "N");

			repassAll = (repassAll) && (item.dominio.repassar);
			allowAll = (allowAll) && (item.dominio.permissao);
			groupAll = (groupAll) && (item.dominio.grupo);

			ItemAcesso itemUsuLogado = (ItemAcesso) acessosPorSiglaUsuLogado.get(item.sigla);
			boolean enableRepass = false;
			// A logged user code of zero enables passing on every item. Otherwise the user's own
			// repassar decides, or the group's value when the flag is inherited.
			if (codUsuLogado.intValue() == 0) {
				enableRepass = true;
			} else {
				enableRepass = itemUsuLogado.dominio.repassar;
				if ((!enableRepass) && (itemUsuLogado.dominio.grupo) && (itemUsuLogado.dominio.dominioGrupo != null)) {
					enableRepass = itemUsuLogado.dominio.dominioGrupo.repassar;
				}
			}
			access.setAttribute("enable", enableRepass ? "S" : "N");
			usuLogedRepassAll = (usuLogedRepassAll) && (enableRepass);

			access.setAttribute("standard", item.dominio.padrao ? "S" : "N");

			accesses.addContent(access);
		}

		accessAll.setAttribute("repass", repassAll ? "S" : "N");
		accessAll.setAttribute("allow", allowAll ? "S" : "N");
		accessAll.setAttribute("group", groupAll ? "S" : "N");
		accessAll.setAttribute("enable", usuLogedRepassAll ? "S" : "N");

		return accesses;
	}

	/**
	 * Resource-specific blocks start at bit 30, after the room for ten standard blocks. Example:
	 * sequencia 1 uses bits 30-32 and sequencia 3 uses bits 36-38.
	 */
	private int getInicioDominioNaoPadrao(int indiceDominio) {

		int inicioDominiosNaoPadroes = 30;
		int inicioDominio = inicioDominiosNaoPadroes + (indiceDominio - 1) * 3;
		return inicioDominio;
	}

	/**
	 * Example: index 1 ("I") starts at bit 0 and index 7 ("D") at bit 18.
	 */
	private int getInicioDominioPadrao(int indiceDominio) {
		return (indiceDominio - 1) * 3;
	}

	/**
	 * Maps each resource-specific item's trimmed sigla to its sequencia, which selects that item's
	 * block in the bitmap.
	 */
	private Map getItensAcesso(String idAcesso, EntityFacade facade) throws Exception {
		FinderWrapper finder = new FinderWrapper("dd.ItemAcesso", "this.idAcesso = ? ", new Object[]{idAcesso});
		finder.setOrderBy("this.sequencia");
		Collection itemAcessoVOCollection = facade.findByDynamicFinderAsVO(finder);
		Map result = new HashMap();
		for (Iterator ite = itemAcessoVOCollection.iterator(); ite.hasNext(); ) {
			ItemAcessoVO acessoVO = (ItemAcessoVO) ite.next();
			result.put(acessoVO.getSigla().trim(), acessoVO.getSequencia());
		}
		return result;
	}

	/**
	 * Collects, depth first, the resourceID of each active child of nuControlePai and of all their
	 * descendants. Children without a resourceID are still descended into. The same NativeSql is
	 * reused by each recursive call, which is why its parameters are cleared first.
	 */
	private Collection<String> getResourceIdsFolhas(BigDecimal nuControlePai, NativeSql nativeSql) throws Exception {
		Collection<String> resourceIdsFolhas = new ArrayList<String>();
		StringBuffer query = new StringBuffer();
		query.append(" SELECT ");
		query.append("\t FCO.NUCONTROLEFILHO AS NUCONTROLE, ");
		query.append("\t PCO.VALOR AS RESOURCEID ");
		query.append(" FROM ");
		query.append("\t TRDFCO FCO ");
		// The LEFT JOIN keeps children that have no resourceID property. They yield null below and
		// are skipped, but are still recursed into.
		query.append("\t LEFT JOIN TRDPCO PCO ON (FCO.NUCONTROLEFILHO = PCO.NUCONTROLE AND PCO.NOME = 'resourceID') ");
		query.append(" WHERE ");
		query.append("\t FCO.NUCONTROLE = ? AND ");
		// A null ATIVO counts as active.
		query.append("\t (FCO.ATIVO IS NULL OR FCO.ATIVO = 'S')");

		nativeSql.cleanParameters();
		nativeSql.addParameter(nuControlePai);
		ResultSet rs = nativeSql.executeQuery(query);
		while (rs.next()) {
			BigDecimal nuControle = rs.getBigDecimal(1);
			String resourceId = StringUtils.getEmptyAsNull(rs.getString(2));
			if (resourceId != null) {
				resourceIdsFolhas.add(resourceId);
			}
			resourceIdsFolhas.addAll(getResourceIdsFolhas(nuControle, nativeSql));
		}
		return resourceIdsFolhas;
	}

	/**
	 * Builds the group-level view of the resource, converted with the same item builder as the
	 * user view.
	 */
	private Collection<ItemAcesso> buildItensAcessoGrupoList(String resourceID, BigDecimal codGrupo) throws Exception {
		MGEAuthorizationManager.MGEResourceAuthorization resAuth = MGEAuthorizationManager.getMGEResourceGroupAuthorization(resourceID, codGrupo);
		return buildItensAcessoList(resourceID, resAuth);
	}

	private Collection<ItemAcesso> buildItensAcessoList(String resourceID, BigDecimal codUsu) throws Exception {
		MGEAuthorizationManager.MGEResourceAuthorization resAuth = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, codUsu);
		return buildItensAcessoList(resourceID, resAuth);
	}

	/**
	 * Lists the six standard items, then "D" when the controlar.acesso.duplicacao parameter is
	 * true, then the resource-specific items from dd.ItemAcesso. Each item is paired with its
	 * domain from resAuth, and the order of the result is the order of the rendered XML.
	 */
	private Collection<ItemAcesso> buildItensAcessoList(String resourceID, MGEAuthorizationManager.MGEResourceAuthorization resAuth) throws Exception {
		EntityFacade facade = EntityFacadeFactory.getCoreFacade();
		Collection<ItemAcesso> result = new ArrayList<ItemAcesso>();

		result.add(new ItemAcesso(resourceID, "Incluir", "I", resAuth.getDominio("I")));
		result.add(new ItemAcesso(resourceID, "Alterar", "A", resAuth.getDominio("A")));
		result.add(new ItemAcesso(resourceID, "Excluir", "E", resAuth.getDominio("E")));
		result.add(new ItemAcesso(resourceID, "Consultar", "C", resAuth.getDominio("C")));
		result.add(new ItemAcesso(resourceID, "Configurar", "F", resAuth.getDominio("F")));
		result.add(new ItemAcesso(resourceID, "Numeração", "N", resAuth.getDominio("N")));
		if ((Boolean) MGECoreParameter.getParameter("controlar.acesso.duplicacao")) {
			result.add(new ItemAcesso(resourceID, "Duplicar", "D", resAuth.getDominio("D")));
		}
		Collection<DynamicVO> acessoEspeciais = facade
		        .findByDynamicFinderAsVO(new FinderWrapper("dd.ItemAcesso", "this.idAcesso = ?", new Object[]{resourceID}));
		for (Iterator ite = acessoEspeciais.iterator(); ite.hasNext(); ) {
			ItemAcessoVO itemAcesso = (ItemAcessoVO) ite.next();
			result.add(new ItemAcesso(resourceID, itemAcesso.getDescricao(), itemAcesso.getSigla(), resAuth.getDominio(itemAcesso
			        .getSigla())));
		}
		return result;
	}

	/**
	 * Saves one resource's flags for a single user row (codGrupo zero) or a single group row
	 * (codUsu zero).
	 */
	private void savePermissaoAcessoFolha(Element accessesElement, String resourceId, BigDecimal codUsu, BigDecimal codGrupo,
	        EntityFacade facade) throws Exception {
		Collection itensAcesso = new ArrayList();
		List access = accessesElement.getChildren("access");
		for (Iterator ite2 = access.iterator(); ite2.hasNext(); ) {
			Element accessElement = (Element) ite2.next();
			String sigla = XMLUtils.getAttributeAsString(accessElement, "sigla");
			// A missing sigla aborts the whole save with CORE_E01067.
			if (sigla == null) {
				throw (IllegalAccessException) SKError.registry(TSLevel.ERROR, "CORE_E01067", new IllegalAccessException(
				        "Nome do acesso deve ser informado!"));
			}
			// Only the value "S" counts as true for each flag.
			boolean allow = XMLUtils.getAttributeAsString(accessElement, "allow").equals("S");
			boolean repass = XMLUtils.getAttributeAsString(accessElement, "repass").equals("S");
			boolean group = XMLUtils.getAttributeAsString(accessElement, "group").equals("S");
			itensAcesso.add(new ItemAcesso(resourceId, "", sigla, new MGEAuthorizationManager.Dominio(allow, repass, group)));
		}

		Map indicesPorSigla = getItensAcesso(resourceId, facade);
		try {
			// An existing row is updated in place: its hex bitmap is parsed, the submitted blocks
			// are rewritten, and all other bits are kept.
			PersistentLocalEntity entity = facade.findEntityByPrimaryKey("dd.Permissao", new Object[]{resourceId, codUsu, codGrupo});
			PermissaoVO permissao = (PermissaoVO) entity.getValueObject();
			String acesso = permissao.getAcesso();
			BigInteger bitmap = new BigInteger(acesso.trim(), 16);
			BigInteger bitmapAtualizado = atualizaBitmapAcesso(bitmap, itensAcesso, indicesPorSigla);
			permissao.setAcesso(bitmapAtualizado.toString(16));
			entity.setValueObject(permissao);
		}
		catch (FinderException e) {
			BigInteger bitmap = buildDefaultAcessBitmap(indicesPorSigla.values());
			BigInteger bitmapAtualizado = atualizaBitmapAcesso(bitmap, itensAcesso, indicesPorSigla);
			PermissaoVO permissaoVO = (PermissaoVO) facade.getDefaultValueObjectInstance("dd.Permissao");
			permissaoVO.setCodGrupo(codGrupo);
			permissaoVO.setCodUsu(codUsu);
			permissaoVO.setIdAcesso(resourceId);
			permissaoVO.setAcesso(bitmapAtualizado.toString(16));
			facade.createEntity("dd.Permissao", permissaoVO);
		}
	}
}
