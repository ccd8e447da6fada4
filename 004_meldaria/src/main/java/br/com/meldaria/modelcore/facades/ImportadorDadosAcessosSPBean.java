/*
 * Service methods that manage which users and groups may use each named import access, and that
 * supply the table tree the screen shows and filters. Access names live in
 * ImportacaoLegacyAcessosTabelas rows keyed by CODITA. Each grant is an ImportacaoLegacyAcessos
 * row holding CODITA with either a user code in CODUSU and zero in CODGRUPO, or zero in CODUSU and
 * a group code in CODGRUPO. Most methods first resolve an access name to its CODITA through
 * DESCRICAO and then read, create or delete grant rows for it. The XML methods write into the
 * response body element, and the JSON methods set a JSON response.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.helper.ImportadorDadosHelper;
import br.com.meldaria.modelcore.model.importadordados.Acesso;
import br.com.meldaria.modelcore.model.importadordados.Pesquisa;
import br.com.meldaria.modelcore.model.importadordados.Tabela;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.SessionBean;

import org.jdom.Element;

/**
 * Session bean whose public methods each read their request from the ServiceContext they are given
 * and write their response into it; the only instance state is the name fields below.
 */
public class ImportadorDadosAcessosSPBean extends BaseSPBean implements
		SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Names of XML elements, attributes, entities and columns reused by the methods. USUARIO is
	 * also the type label written to the JSON results, and deletaAcesso compares against it.
	 */
	private String ACESSOS = "acessos";
	private String CODIGO = "codigo";
	private String USUARIO = "Usuário";
	private String IMP_LEGACY_ACESSOS = "ImportacaoLegacyAcessos";
	private String IMP_LEGACY_ACESSOS_TABELAS = "ImportacaoLegacyAcessosTabelas";

	private String CODITA = "CODITA";
	private String CODUSU = "CODUSU";
	private String CODGRUPO = "CODGRUPO";
	private String DESCRICAO = "DESCRICAO";
	private String NOMEGRUPO = "NOMEGRUPO";
	private String NOMEUSU = "NOMEUSU";

	/**
	 * Writes three XML lists into the response body. The first holds the users and groups that
	 * hold any of the access names in the JSON listaAcessos array, the second all current users,
	 * and the third all groups. Names with no ImportacaoLegacyAcessosTabelas row are skipped. A
	 * missing or empty array still yields an empty acessos element, followed by the user and group
	 * lists. Exceptions go to MGEModelException.throwMe, and the session is closed in finally.
	 */
	public void buscaAcessos(ServiceContext ctx) throws MGEModelException, Exception {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			FinderWrapper finderAcesso = null;
			Element acessos = new Element(ACESSOS);

			// Descriptions already emitted, shared across all requested access names.
			List<String> listaAcessosCash = new ArrayList<String>();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray listaAcessos = JsonUtils.getJsonArray(requestBody, "listaAcessos");

			if (listaAcessos != null && listaAcessos.size() > 0) {
				for (JsonElement nomeAcesso : listaAcessos) {
					finderAcesso = new FinderWrapper(
							IMP_LEGACY_ACESSOS_TABELAS,
							DESCRICAO + "=?",
							new Object[] { nomeAcesso.getAsString() });
					Collection<DynamicVO> tabelaAcessoVO = EntityFacadeFactory
							.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);
					BigDecimal codIta = null;

					if (tabelaAcessoVO != null && !tabelaAcessoVO.isEmpty()) {
						// If several rows share the description, the CODITA of the last one
						// iterated is used.
						for (DynamicVO dynamicVO : tabelaAcessoVO) {
							codIta = dynamicVO.asBigDecimal(CODITA);
						}

						finderAcesso = new FinderWrapper(IMP_LEGACY_ACESSOS,
								CODITA + "=?", new Object[] { codIta });
						Collection<DynamicVO> acessosVO = EntityFacadeFactory
								.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);

						for (DynamicVO acessoVO : acessosVO) {
							int codUsu = acessoVO.asInt(CODUSU);
							int codGrupo = acessoVO.asInt(CODGRUPO);
							String descricao;

							// A zero CODUSU marks a group grant, so the name comes from
							// GrupoUsuario by CODGRUPO; otherwise it comes from Usuario by CODUSU.
							// Example: CODUSU 0 and CODGRUPO 5 give tipo G, codigo 5 and the name
							// of group 5.
							if (codUsu == 0) {
								descricao = ((DynamicVO) EntityFacadeFactory
										.getDWFFacade()
										.findEntityByPrimaryKeyAsVO(
												"GrupoUsuario", codGrupo))
										.asString(NOMEGRUPO);
							} else {
								descricao = ((DynamicVO) EntityFacadeFactory
										.getDWFFacade()
										.findEntityByPrimaryKeyAsVO("Usuario",
												codUsu)).asString(NOMEUSU);
							}

							Element acesso = new Element("acesso");
							acesso.setAttribute("tipo", (codUsu == 0) ? "G"
									: "U");
							acesso.setAttribute(
									CODIGO,
									(codUsu == 0) ? Integer.toString(codGrupo)
											: Integer.toString(codUsu));
							acesso.setAttribute("descricao", descricao);

							// Deduplication is by description alone, so the first element built
							// for a given name is the one kept.
							if (!listaAcessosCash.contains(descricao)) {
								listaAcessosCash.add(descricao);
								acessos.addContent(acesso);
							}
						}
					}
				}
			}
			ctx.getBodyElement().addContent(acessos);

			// Users other than code 0 whose DTLIMACESSO is empty or at or after the current time.
			finderAcesso = new FinderWrapper(
					"Usuario",
					"CODUSU <> 0 AND (DTLIMACESSO IS NULL OR DTLIMACESSO >= ?)",
					new Object[] { new Timestamp(System.currentTimeMillis()) });
			finderAcesso.setMaxResults(-1);
			Collection<DynamicVO> usuariosVO = EntityFacadeFactory.getDWFFacade()
					.findByDynamicFinderAsVO(finderAcesso);
			Element usuarios = new Element("usuarios");

			for (DynamicVO usuarioVO : usuariosVO) {
				Element usuario = new Element("usuario");
				usuario.setAttribute(CODIGO, usuarioVO.asBigDecimalOrZero(CODUSU).toString());
				usuario.setAttribute("nome", usuarioVO.asString(NOMEUSU));
				usuarios.addContent(usuario);
			}
			ctx.getBodyElement().addContent(usuarios);

			// Group code 0 is left out.
			finderAcesso = new FinderWrapper("GrupoUsuario", "CODGRUPO <> 0");
			Collection<DynamicVO> gruposVO = EntityFacadeFactory.getDWFFacade()
					.findByDynamicFinderAsVO(finderAcesso);
			Element grupos = new Element("grupos");

			for (DynamicVO grupoVO : gruposVO) {
				Element grupo = new Element("grupo");
				 grupo.setAttribute(CODIGO, grupoVO.asBigDecimalOrZero(CODGRUPO).toString());
				grupo.setAttribute("nome", grupoVO.asString(NOMEGRUPO));
				grupos.addContent(grupo);
			}
			ctx.getBodyElement().addContent(grupos);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Grants every user or group listed as an acesso child of the request's acessos element to
	 * every access name listed as a listaAcesso child. A missing name row is created first, and
	 * its generated key is read back as CODITA. Each grant row is created only if no row with the
	 * same CODITA, CODUSU and CODGRUPO exists, so repeating a request adds nothing. Failures go to
	 * SPBeanUtils.throwExceptionRollingBack with the bean context.
	 */
	public void salvaAcessos(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			SPBeanUtils.setupContext(ctx);
			Element acessos = ctx.getRequestBody().getChild(ACESSOS);

			for (Object nomeAcesso : acessos.getChildren("listaAcesso")) {
				String nome = XMLUtils.getAttributeAsString((Element) nomeAcesso, "nome");

				FinderWrapper finderAcesso = new FinderWrapper(
						IMP_LEGACY_ACESSOS_TABELAS, DESCRICAO + "=?",
						new Object[] { nome });
				Collection<DynamicVO> tabelasAcessoVO = EntityFacadeFactory
						.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);
				BigDecimal codIta = null;

				if (tabelasAcessoVO == null || tabelasAcessoVO.isEmpty()) {
					DynamicVO tabelaAcessoVO = (DynamicVO) EntityFacadeFactory
							.getDWFFacade().getDefaultValueObjectInstance(
									IMP_LEGACY_ACESSOS_TABELAS);
					tabelaAcessoVO.setProperty(DESCRICAO, nome);
					PersistentLocalEntity persistent = EntityFacadeFactory
							.getDWFFacade()
							.createEntity(IMP_LEGACY_ACESSOS_TABELAS, (EntityVO) tabelaAcessoVO);

					// The first primary key value of the new row is taken as its CODITA.
					EntityPrimaryKey pk = (EntityPrimaryKey) persistent.getPrimaryKey();
					Object[] pkValues = pk.getValues();
					codIta = (BigDecimal) pkValues[0];
				} else {
					for (DynamicVO dynamicVO : tabelasAcessoVO) {
						codIta = dynamicVO.asBigDecimal(CODITA);
					}
				}

				// The acesso children are read from the outer acessos element, not from the
				// current listaAcesso, so every listed access name gets the same set of grants.
				for (Object acesso : acessos.getChildren("acesso")) {
					String tipo = XMLUtils.getAttributeAsString((Element) acesso,
							"tipo");
					BigDecimal codigo = XMLUtils.getAttributeAsBigDecimal((Element) acesso,
							CODIGO);

					DynamicVO acessoVO = (DynamicVO) EntityFacadeFactory
							.getDWFFacade()
							.getDefaultValueObjectInstance(IMP_LEGACY_ACESSOS);
					acessoVO.setProperty(CODITA, codIta);
					// Type U fills CODUSU and zeroes CODGRUPO, and type G does the reverse; any
					// other type leaves both zero. A null tipo throws and takes the rollback path.
					acessoVO.setProperty(CODUSU,
							(tipo.equals("U")) ? codigo : BigDecimal.ZERO);
					acessoVO.setProperty(CODGRUPO,
							(tipo.equals("G")) ? codigo : BigDecimal.ZERO);

					finderAcesso = new FinderWrapper(IMP_LEGACY_ACESSOS,
							"CODITA=? AND CODUSU=? AND CODGRUPO=?",
							new Object[] { acessoVO.asBigDecimal(CODITA),
									acessoVO.asBigDecimal(CODUSU),
									acessoVO.asBigDecimal(CODGRUPO) });
					Collection<DynamicVO> acessosVO = EntityFacadeFactory
							.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);

					if (acessosVO == null
							|| (acessosVO != null && acessosVO.isEmpty())) {
						EntityFacadeFactory.getDWFFacade().createEntity(
								IMP_LEGACY_ACESSOS, (EntityVO) acessoVO);
					}
				}
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds the table tree. Root Padrão holds Cadastros and Movimentos nodes, and root2 Todas
	 * holds every table from the helper's JSON list plus the further tables from
	 * buscarDemaisTabelas. With a nonblank filtro, it instead sends a single Resultado root
	 * holding each table name that contains the filter, ignoring case. If nothing matches, it
	 * sends the two full trees. No Jape session is opened here.
	 */
	public void montaArvore(ServiceContext ctx) throws MGEModelException {

		ImportadorDadosHelper importadorDadosHelper = new ImportadorDadosHelper();
		JsonObject requestBody = ctx.getJsonRequestBody();
		String filtro = JsonUtils.getString(requestBody, "filtro");

		// Trimming and lowercasing make the match case-insensitive: filtro " Prod " becomes prod
		// and matches Produtos. A filter that is blank after trimming shows the full trees.
		if (filtro != null) {
			filtro = filtro.trim();
			filtro = filtro.toLowerCase();
		}

		Element rootElem = new Element("root");
		rootElem.setAttribute("nome", "Padrão");
		Element rootElem2 = new Element("root2");
		rootElem2.setAttribute("nome", "Todas");
		Element cadastroElem = new Element("node");
		cadastroElem.setAttribute("nome", "Cadastros");
		Element movimentosElem = new Element("node");
		movimentosElem.setAttribute("nome", "Movimentos");
		List<String> todasTabelas = new ArrayList<>();

		try {

			List<Tabela> tabelas = importadorDadosHelper.buscarListaTabelasJSON();

			for (Tabela tabela : tabelas) {
				// A table flagged as both cadastro and movimentação is placed only under
				// Cadastros, but every table also goes into Todas.
				if ("S".equals(tabela.getCadastro())) {
					cadastroElem.addContent(buildArvore(tabela.getDescricao()));
				} else if ("S".equals(tabela.getMovimentacao())) {
					movimentosElem.addContent(buildArvore(tabela.getDescricao()));
				}

				rootElem2.addContent(buildArvore(tabela.getDescricao()));
				todasTabelas.add(tabela.getDescricao());
			}

			List<Pesquisa> demaisTabelasResult = importadorDadosHelper.buscarDemaisTabelas("",
					new ArrayList<>());

			for (Pesquisa pesquisa : demaisTabelasResult) {
				rootElem2.addContent(buildArvore(pesquisa.getNome()));
				todasTabelas.add(pesquisa.getNome());
			}
		} catch (Exception e) {
			// Lookup errors are only printed, and whatever was gathered before the failure is
			// still sent.
			e.printStackTrace();
		}

		rootElem.addContent(cadastroElem);
		rootElem.addContent(movimentosElem);

		Element rootFiltro = new Element("root");
		rootFiltro.setAttribute("nome", "Resultado");

		if (filtro != null && !filtro.isEmpty()) {
			boolean encontrou = false;
			for (String tabela : todasTabelas) {
				if (tabela.toLowerCase().contains(filtro)) {
					rootFiltro.addContent(buildArvore(tabela));
					encontrou = true;
				}
			}

			if (encontrou) {
				ctx.getBodyElement().addContent(rootFiltro);
			} else {
				ctx.getBodyElement().addContent(rootElem);
				ctx.getBodyElement().addContent(rootElem2);
			}
		} else {
			ctx.getBodyElement().addContent(rootElem);
			ctx.getBodyElement().addContent(rootElem2);
		}
	}

	/**
	 * Returns as JSON, under listarUsuarios, one entry per distinct combination of access name,
	 * holder name and type label for the access names in the filtros array. Names without a CODITA
	 * are skipped, and a missing or empty array gives an empty list. The holder name is read from
	 * the grant's related Usuario or GrupoUsuario VO.
	 */
	public void listarUsuarios(ServiceContext ctx) throws MGEModelException {

		List<Acesso> acessos = new ArrayList<>();
		List<String> listaAcessosCash = new ArrayList<String>();
		SessionHandle hnd = null;
		JsonObject requestBody = ctx.getJsonRequestBody();

		JsonArray filtros = JsonUtils.getJsonArray(requestBody, "filtros");

		try {
			hnd = JapeSession.open();
			SPBeanUtils.setupContext(ctx);

			if (filtros != null && filtros.size() > 0) {

				for (JsonElement filtro : filtros) {
					FinderWrapper finderAcesso = new FinderWrapper(
							IMP_LEGACY_ACESSOS_TABELAS,
							DESCRICAO + "=?",
							new Object[] { filtro.getAsString() });
					Collection<DynamicVO> tabelasAcessoVO = EntityFacadeFactory
							.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);
					BigDecimal codIta = null;

					if (tabelasAcessoVO != null && !tabelasAcessoVO.isEmpty()) {
						for (DynamicVO dynamicVO : tabelasAcessoVO) {
							codIta = dynamicVO.asBigDecimal(CODITA);
						}
					}

					if (codIta != null) {
						finderAcesso = new FinderWrapper(IMP_LEGACY_ACESSOS,
								CODITA + "=?", new Object[] { codIta });
						Collection<DynamicVO> acessosVO = EntityFacadeFactory
								.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);

						for (DynamicVO acessoVO : acessosVO) {
							String tipo = "";
							String descricao = "";

							// A nonzero CODUSU is a user grant; otherwise the grant belongs to a
							// group.
							if (acessoVO.asBigDecimal(CODUSU).intValue() != 0) {
								tipo = USUARIO;
								DynamicVO vo = acessoVO.asDymamicVO("Usuario");
								descricao = vo.asString(NOMEUSU);
							} else {
								tipo = "Grupo de Usuário";
								DynamicVO vo = acessoVO.asDymamicVO("GrupoUsuario");
								descricao = vo.asString(NOMEGRUPO);
							}

							// The key joins access name, holder name and type with dashes, e.g.
							// Produtos-Vendas-Grupo de Usuário, so the same holder under another
							// access name is still listed.
							if (!listaAcessosCash.contains(filtro.getAsString()
									+ "-" + descricao + "-" + tipo)) {
								listaAcessosCash.add(filtro.getAsString() + "-"
										+ descricao + "-" + tipo);
								acessos.add(new Acesso(filtro.getAsString(),
										descricao, tipo));
							}
						}
					}
				}
			}

			// Gson builds the array from the Acesso objects without HTML escaping, so characters
			// such as < or & are not turned into escape sequences.
			JsonArray resultArray = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create().toJsonTree(acessos).getAsJsonArray();
			JsonObject result = new JsonObject();
			result.add("listarUsuarios", resultArray);
			ctx.setJsonResponse(result);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * For each child of the request's acessos element, deletes the grants of the named user or
	 * group on the named access. Both are resolved by name: the access by DESCRICAO, the user by
	 * NOMEUSU when tipo equals USUARIO, and otherwise the group by NOMEGRUPO. When the access name
	 * has no row, nothing is deleted for that child.
	 */
	public void deletaAcesso(ServiceContext ctx) throws MGEModelException {
		SessionHandle hnd = null;

		try {
			hnd = JapeSession.open();
			SPBeanUtils.setupContext(ctx);

			Element acessos = ctx.getRequestBody().getChild(ACESSOS);

			for (Object acesso : acessos.getChildren()) {
				String nomeAcesso = XMLUtils.getAttributeAsString((Element) acesso,
						"nome");
				String descricao = XMLUtils.getAttributeAsString((Element) acesso,
						"descricao");
				String tipo = XMLUtils.getAttributeAsString((Element) acesso,
						"tipo");

				FinderWrapper finderAcesso = new FinderWrapper(
						IMP_LEGACY_ACESSOS_TABELAS, DESCRICAO + "=?",
						new Object[] { nomeAcesso });
				Collection<DynamicVO> tabelasAcessoVO = EntityFacadeFactory
						.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);
				BigDecimal codIta = null;

				if (tabelasAcessoVO != null && !tabelasAcessoVO.isEmpty()) {
					for (DynamicVO dynamicVO : tabelasAcessoVO) {
						codIta = dynamicVO.asBigDecimal(CODITA);
					}
				}

				String addWhere = "";
				if (tipo.equals(USUARIO)) {
					addWhere = " AND CODUSU=?";
					finderAcesso = new FinderWrapper("Usuario", "NOMEUSU=?",
							new Object[] { descricao });
				} else {
					addWhere = " AND CODGRUPO=?";
					finderAcesso = new FinderWrapper("GrupoUsuario",
							"NOMEGRUPO=?", new Object[] { descricao });
				}

				Collection<DynamicVO> usuOrGruVO = EntityFacadeFactory.getDWFFacade()
						.findByDynamicFinderAsVO(finderAcesso);
				BigDecimal codusuOrCodgru = null;

				if (usuOrGruVO != null && !usuOrGruVO.isEmpty()) {
					for (DynamicVO dynamicVO : usuOrGruVO) {
						// With several matches by name, the code of the last one iterated is used.
						codusuOrCodgru = (tipo.equals(USUARIO)) ? dynamicVO
								.asBigDecimal(CODUSU) : dynamicVO
								.asBigDecimal(CODGRUPO);
					}
				}

				if (codIta != null) {
					final FinderWrapper finderDeleta = new FinderWrapper(
							IMP_LEGACY_ACESSOS, CODITA + "=?" + addWhere,
							new Object[] { codIta, codusuOrCodgru });
					finderDeleta.setMaxResults(-1);

					// The removal runs in its own transaction block on this session, marked low
					// priority and not subject to timeout.
					hnd.setCanTimeout(false);
					hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
					hnd.execWithTX(new TXBlock() {

						@Override
						public void doWithTx() throws Exception {
							EntityFacadeFactory.getDWFFacade().removeByCriteria(
									finderDeleta);
						}
					});
				}
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists as JSON, under listarAcessos, every grant held by the given codigos, with its access
	 * description, holder name and type label. The codigos are read as user codes when tipo is U
	 * and as group codes otherwise. No deduplication is done here. A null tipo throws only when
	 * codigos is non-empty.
	 */
	public void buscaUsuariosGruposComAcessos(ServiceContext ctx)
			throws MGEModelException {

		List<Acesso> acessos = new ArrayList<>();
		SessionHandle hnd = null;
		JsonObject requestBody = ctx.getJsonRequestBody();

		JsonArray codigos = JsonUtils.getJsonArray(requestBody, "codigos");
		String tipo = JsonUtils.getString(requestBody, "tipo");

		try {
			hnd = JapeSession.open();
			SPBeanUtils.setupContext(ctx);

			if (codigos != null && codigos.size() > 0) {

				for (JsonElement codigo : codigos) {
					FinderWrapper finderAcesso = null;

					if (tipo.equals("U")) {
						finderAcesso = new FinderWrapper(IMP_LEGACY_ACESSOS,
								"CODUSU=?",
								new Object[] { codigo.getAsBigDecimal() });
					} else {
						finderAcesso = new FinderWrapper(IMP_LEGACY_ACESSOS,
								"CODGRUPO=?",
								new Object[] { codigo.getAsBigDecimal() });
					}

					Collection<DynamicVO> acessosVO = EntityFacadeFactory
							.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);

					if (acessosVO != null && !acessosVO.isEmpty()) {
						for (DynamicVO acesso : acessosVO) {

							DynamicVO tabelaAcessoVO = acesso
									.asDymamicVO(IMP_LEGACY_ACESSOS_TABELAS);

							String nomeAcesso = "";

							if (tipo.equals("U")) {
								DynamicVO usuVO = acesso.asDymamicVO("Usuario");
								nomeAcesso = usuVO.asString(NOMEUSU);
							} else {
								DynamicVO grupoVO = acesso.asDymamicVO("GrupoUsuario");
								nomeAcesso = grupoVO.asString(NOMEGRUPO);
							}

							acessos.add(new Acesso(tabelaAcessoVO
									.asString(DESCRICAO), nomeAcesso, (tipo
									.equals("U")) ? USUARIO
									: "Grupo de Usuário"));

						}
					}
				}
			}

			JsonArray resultArray = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create().toJsonTree(acessos).getAsJsonArray();
			JsonObject result = new JsonObject();
			result.add("listarAcessos", resultArray);
			ctx.setJsonResponse(result);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Makes a node element named by its nome attribute; every entry in the trees uses this shape.
	 */
	private Element buildArvore(String nome) {
		Element node = new Element("node");
		node.setAttribute("nome", nome);
		return node;
	}
}
