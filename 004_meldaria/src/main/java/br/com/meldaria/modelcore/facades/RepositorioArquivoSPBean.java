/*
 * Serves a file repository screen. Each public method reads an XML request body from a
 * ServiceContext and writes its answer into the response body. The methods work on folders and
 * files under the repository base folder and on RepositorioArquivo rows, which store a per-path
 * access bitmask for a user or a group. montaArvore builds the visible folder tree through
 * montaMapAcessos, the Acessos map and the recursive buildTree. Folder operations change the disk
 * first and then the matching access rows, while file operations touch only the disk. Methods that
 * query the database open a JapeSession and close it in finally.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldOption;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.RepositorioArquivosAuthorization;
import br.com.meldaria.modelcore.util.RepositorioArquivosList;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.modelcore.util.SWRepositoryUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.SessionFile;
import com.meldaria.util.StringUtils;
import com.meldaria.util.UIDGenerator;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.NameFileComparator;
import org.jdom.Element;

public class RepositorioArquivoSPBean implements SessionBean {

	/**
	 * Container-supplied EJB context, set by setSessionContext. Methods that write access rows
	 * pass it to SPBeanUtils.throwExceptionRollingBack when they fail.
	 */
	private SessionContext context;
	/**
	 * Bit index for read rights (value 1). ALTERACAO (value 2) and DONO (value 4) follow, so an
	 * ACESSO of 7 means read, change and owner all set.
	 */
	private static final int LEITURA = 0;
	private static final int ALTERACAO = 1;
	private static final int DONO = 2;

	/**
	 * 
	 * Busca os acessos a um path, listando usuários e grupos autorizados com seus
	 * respectivos acessos.
	 * 
	 * <config path='pasta1/pasta2'/>
	 * 
	 * 
	 * Retorno: <response> <acessos> <acesso tipo=G/U codigo='cod'
	 * descricao='nome' leitura=S/N alteracao=S/N dono=S/N /> ... ... </acessos>
	 * <usuarios> <usuario codigo='cod' nome='nome' /> ... ... </usuarios>
	 * <grupos> <grupo codigo='cod' nome='nome' /> ... ... </grupos>
	 * </response>
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */

	public void buscaAcessosPath(ServiceContext ctx) throws MGEModelException {
		// Builds three sibling response elements in order: the access rows stored for the path,
		// then every active user, then every group, from which a screen can pick new grantees.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element config = ctx.getRequestBody().getChild("config");
			String path = XMLUtils.getAttributeAsString(config, "path");

			FinderWrapper finderAcesso = new FinderWrapper("RepositorioArquivo", "PATH=?", new Object[] { path });
			Collection<DynamicVO> acessosVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);
			Element acessos = new Element("acessos");
			String descricao;
			// Each row belongs either to a group or to a user. A CODUSU of 0 marks a group row,
			// and its name comes from GrupoUsuario via CODGRU; otherwise the name comes from
			// Usuario.
			for (DynamicVO acessoVO : acessosVO) {
				int codUsu = acessoVO.asInt("CODUSU");
				int codGru = acessoVO.asInt("CODGRU");

				if (codUsu == 0) {
					descricao = ((DynamicVO) EntityFacadeFactory.getDWFFacade()
							.findEntityByPrimaryKeyAsVO("GrupoUsuario", Integer.valueOf(codGru))).asString("NOMEGRUPO");
				} else {
					descricao = ((DynamicVO) EntityFacadeFactory.getDWFFacade()
							.findEntityByPrimaryKeyAsVO("Usuario", Integer.valueOf(codUsu))).asString("NOMEUSU");
				}

				// The decimal digits of ACESSO are parsed in base 16 before the bits are tested.
				// For the stored values 3 and 7 the digit means the same, so 7 gives leitura=S,
				// alteracao=S, dono=S and 3 gives S, S, N.
				BigInteger vlrAcesso = new BigInteger(String.valueOf(acessoVO.asInt("ACESSO")), 16);

				Element acesso = new Element("acesso");
				acesso.setAttribute("tipo", codUsu == 0 ? "G" : "U");
				acesso.setAttribute("codigo", codUsu == 0 ? Integer.toString(codGru) : Integer.toString(codUsu));
				acesso.setAttribute("descricao", descricao);
				acesso.setAttribute("leitura", vlrAcesso.testBit(LEITURA) ? "S" : "N");
				acesso.setAttribute("alteracao", vlrAcesso.testBit(ALTERACAO) ? "S" : "N");
				acesso.setAttribute("dono", vlrAcesso.testBit(DONO) ? "S" : "N");
				acessos.addContent(acesso);
			}
			ctx.getBodyElement().addContent(acessos);

			// Lists only real users (code 0 is excluded) whose access limit date is absent or not
			// yet past, compared against the current time.
			finderAcesso = new FinderWrapper("Usuario",
					"CODUSU <> 0 AND (DTLIMACESSO IS NULL OR DTLIMACESSO >= ?)",
					new Object[] { new java.sql.Timestamp(System.currentTimeMillis()) });
			finderAcesso.setMaxResults(-1);
			Collection<DynamicVO> usuariosVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);
			Element usuarios = new Element("usuarios");
			for (DynamicVO usuarioVO : usuariosVO) {
				Element usuario = new Element("usuario");
				usuario.setAttribute("codigo", usuarioVO.asBigDecimalOrZero("CODUSU").toString());
				usuario.setAttribute("nome", usuarioVO.asString("NOMEUSU"));
				usuarios.addContent(usuario);
			}
			ctx.getBodyElement().addContent(usuarios);

			// An empty criteria string selects the groups without a filter.
			finderAcesso = new FinderWrapper("GrupoUsuario", "");
			Collection<DynamicVO> gruposVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);
			Element grupos = new Element("grupos");
			for (DynamicVO grupoVO : gruposVO) {
				Element grupo = new Element("grupo");
				grupo.setAttribute("codigo", grupoVO.asBigDecimalOrZero("CODGRUPO").toString());
				grupo.setAttribute("nome", grupoVO.asString("NOMEGRUPO"));
				grupos.addContent(grupo);
			}
			ctx.getBodyElement().addContent(grupos);
			return;

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Sends the tree rooted at the repository base folder. Only subfolders that pass the
	 * authorization check and have a nonzero access value for the logged user are included. Files
	 * are never added as nodes.
	 */
	public void montaArvore(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			BigDecimal codUsuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			BigDecimal codGrupoUsuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getGroupID();
			File root = SWRepositoryUtils.getBaseFolder();
			Element rootElem = new Element("root");
			// The root node has fixed rights, read and change but not owner, whatever the user's
			// stored rows say.
			rootElem.setAttribute("nome", "Repositório");
			rootElem.setAttribute("isBranch", "true");
			rootElem.setAttribute("LEITURA", "S");
			rootElem.setAttribute("ALTERACAO", "S");
			rootElem.setAttribute("DONO", "N");
			rootElem.setAttribute("path", "/");

			// The access map is built once per request and shared by every recursive buildTree
			// call, so the tree costs one database query.
			Acessos acessos = montaMapAcessos(codUsuarioLogado, codGrupoUsuarioLogado);

			File[] childFiles = root.listFiles();
			// listFiles returns null when the base folder is missing or unreadable, which is
			// reported as error CORE_E01751 with its absolute path.
			if (childFiles == null)
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01751",
						new Exception("Não foi possível encontrar o caminho " + root.getAbsolutePath()));
			// Sorting case-insensitively by name gives the tree a stable alphabetical order. For
			// example, "Beta" sorts after "alfa" rather than before it.
			Arrays.sort(childFiles, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
			for (File file : childFiles) {
				if ((RepositorioArquivosAuthorization.checkAuthorizationNoError(file.getPath()))
						&& (file.isDirectory())) {
					// User code 0 gets 7 (full rights) on every folder. Other users get the map
					// value, where 0 means no row and no visible descendant, so that folder is
					// skipped. A value of -1 means the folder is shown only as a path to a deeper
					// permitted folder.
					int vlrAcesso = codUsuarioLogado.intValue() == 0 ? 7 : acessos.getAcesso("/" + file.getName() + "/");
					if (vlrAcesso != 0) {
						rootElem.addContent(buildTree("/", file, vlrAcesso, acessos));
					}
				}
			}
			ctx.getBodyElement().addContent(rootElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Collects the rows that apply to one user into an Acessos map. The user's own rows (CODGRU 0)
	 * are always kept. A row for the user's group is kept only when the TSIFSN subquery finds no
	 * user-specific row for the same path, so a personal grant takes priority over the group
	 * grant.
	 */
	private Acessos montaMapAcessos(BigDecimal codUsu, BigDecimal codGru) throws Exception {
		Acessos acessosInfo = new Acessos();
		FinderWrapper finderAcesso = new FinderWrapper("RepositorioArquivo",
				"(this.CODUSU=0 AND this.CODGRU=? AND NOT EXISTS(SELECT 1 FROM TSIFSN F WHERE F.PATH = this.PATH AND F.CODUSU = ? AND F.CODGRU = 0)) OR (this.CODGRU=0 AND this.CODUSU=?)",
				new Object[] { codGru, codUsu, codUsu });
		// Ordering by path and user places a path's group row before its user row. addPath keeps
		// the larger value in either order.
		finderAcesso.setOrderBy("this.PATH,this.CODUSU");
		Collection<DynamicVO> acessosVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);
		for (DynamicVO acessoVO : acessosVO) {
			String path = acessoVO.asString("PATH");
			// Rows are read one by one, and each addPath call also marks every ancestor folder of
			// the path as visible.
			acessosInfo.addPath(path, acessoVO.asInt("ACESSO"));
		}
		return acessosInfo;
	}

	/**
	 * 
	 * Salva acessos para um path.
	 * 
	 * <acessos path='path'> <acesso tipo=G/U codigo='cod' leitura=S/N alteracao=S/N
	 * dono=S/N/> ... ... </acessos>
	 * 
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void salvaAcessos(ServiceContext ctx) throws MGEModelException {
		// Replaces the whole access list of one path with the list sent in the request.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			SPBeanUtils.setupContext(ctx);

			Element acessos = ctx.getRequestBody().getChild("acessos");

			String path = XMLUtils.getAttributeAsString(acessos, "path");

			// All existing rows for the path are removed first, so any grantee left out of the
			// request loses access. If a later create fails, the exception is handed to the
			// rolling-back helper.
			FinderWrapper finderDeleta = new FinderWrapper("RepositorioArquivo", "PATH=?", new Object[] { path });
			finderDeleta.setMaxResults(-1);
			EntityFacadeFactory.getDWFFacade().removeByCriteria(finderDeleta);

			String tipo;
			BigDecimal codigo;
			String leitura;
			String alteracao;
			String dono;

			for (Object acesso : acessos.getChildren()) {
				tipo = XMLUtils.getAttributeAsString((Element) acesso, "tipo");
				codigo = XMLUtils.getAttributeAsBigDecimal((Element) acesso, "codigo");
				leitura = XMLUtils.getAttributeAsString((Element) acesso, "leitura");
				alteracao = XMLUtils.getAttributeAsString((Element) acesso, "alteracao");
				dono = XMLUtils.getAttributeAsString((Element) acesso, "dono");

				// Read rights are the entry ticket: a grantee sent with leitura=N gets no row at
				// all rather than a row with a zero mask.
				if (leitura.equals("N"))
					continue;

				// Builds the mask from zero with the read bit always set. For example, alteracao=S
				// and dono=N give binary 011, stored as 3, and all three S give 7.
				BigInteger novoVlrAcesso = new BigInteger(String.valueOf(0), 16);
				novoVlrAcesso = novoVlrAcesso.setBit(LEITURA);
				novoVlrAcesso = alteracao.equals("S") ? novoVlrAcesso.setBit(ALTERACAO)
						: novoVlrAcesso.clearBit(ALTERACAO);
				novoVlrAcesso = dono.equals("S") ? novoVlrAcesso.setBit(DONO) : novoVlrAcesso.clearBit(DONO);

				DynamicVO acessoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.getDefaultValueObjectInstance("RepositorioArquivo");
				// Only one of CODUSU and CODGRU carries the code and the other is 0.
				// buscaAcessosPath and montaMapAcessos rely on this to tell user rows from group
				// rows.
				acessoVO.setProperty("CODUSU", tipo.equals("U") ? codigo : BigDecimal.ZERO);
				acessoVO.setProperty("CODGRU", tipo.equals("G") ? codigo : BigDecimal.ZERO);
				acessoVO.setProperty("PATH", path);
				acessoVO.setProperty("ACESSO", new BigDecimal(novoVlrAcesso));
				EntityFacadeFactory.getDWFFacade().createEntity("RepositorioArquivo", (EntityVO) acessoVO);
			}

			return;
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Builds one tree node for folder file under parentPath and recurses into its authorized
	 * subfolders. Paths start and end with "/"; for example, parentPath "/docs/" and folder "rh"
	 * give "/docs/rh/".
	 */
	private Element buildTree(String parentPath, File file, int acesso, Acessos acessos) throws MGEModelException {
		Element node = new Element("node");
		try {
			// The user is read from the current ServiceContext rather than passed in, so the
			// code-0 full-access rule matches the one montaArvore applies at the top level.
			int codUsu = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID().intValue();

			node.setAttribute("nome", file.getName());
			node.setAttribute("isBranch", "true");

			String path = parentPath + file.getName() + "/";
			node.setAttribute("path", path);

			// A negative value is the -1 that Acessos gives ancestor folders with no row of their
			// own. Such a folder is shown so deeper permitted folders can be reached, but all
			// three rights are N.
			if (acesso < 0) {
				node.setAttribute("DONO", "N");
				node.setAttribute("LEITURA", "N");
				node.setAttribute("ALTERACAO", "N");
			} else {
				// Same base-16 reading of the mask as in buscaAcessosPath. For example, 5 gives
				// DONO=S, LEITURA=S and ALTERACAO=N.
				BigInteger novoVlrAcesso = new BigInteger(String.valueOf(acesso), 16);

				node.setAttribute("DONO", novoVlrAcesso.testBit(DONO) ? "S" : "N");
				node.setAttribute("LEITURA", novoVlrAcesso.testBit(LEITURA) ? "S" : "N");
				node.setAttribute("ALTERACAO", novoVlrAcesso.testBit(ALTERACAO) ? "S" : "N");
			}

			File[] childFiles = file.listFiles();
			// A folder that cannot be listed still appears, but as a node without children.
			if (childFiles == null)
				return node;
			Arrays.sort(childFiles, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
			for (File child : childFiles) {
				if ((RepositorioArquivosAuthorization.checkAuthorizationNoError(child.getPath()))
						&& (child.isDirectory())) {
					// The child's key is built the same way addPath stores paths: "/docs/rh/" plus
					// "x" plus "/" gives "/docs/rh/x/". A missing key gives 0, and such a child is
					// left out.
					int vlrAcesso = codUsu == 0 ? 7 : acessos.getAcesso(path + child.getName() + "/");
					if (vlrAcesso != 0) {
						System.out.println(path);
						node.addContent(buildTree(path, child, vlrAcesso, acessos));
					}
				}
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		return node;
	}

	/**
	 * 
	 * Lista todo o conteúdo de um path.
	 * 
	 * <criterio param='pasta/pasta2' isFind=TRUE/> isFind -> Indica se deve montar
	 * a lista apenas com o conteúdo da pasta selecionada ou de tudo que existe
	 * dentro dela.
	 * 
	 * Retorno: <response> <pasta qtdArquivos='n' tamTotal='KB' numSubPastas='n'>
	 * lista de arquivos </pasta> </response>
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void listarArquivos(ServiceContext ctx) throws MGEModelException {
		// Does not open a JapeSession. The listing, counts and size all come from
		// RepositorioArquivosList, built from the requested folder and the isFind flag.
		try {
			Element criterio = ctx.getRequestBody().getChild("criterio");
			String param = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(criterio, "param"));
			// Any isFind value other than a case-insensitive "true", including a missing
			// attribute, means false.
			boolean isFind = Boolean.valueOf(XMLUtils.getAttributeAsString(criterio, "isFind")).booleanValue();

			RepositorioArquivosList repArqList = new RepositorioArquivosList(param, isFind);

			Element pasta = new Element("pasta");
			pasta.addContent(repArqList.getElmentFileList());
			pasta.setAttribute("qtdArquivos", Integer.toString(repArqList.getQtdArquivos()));
			// The total size is divided by 1024 with integer division. For example, 5000 gives 4,
			// and anything under 1024 gives 0.
			pasta.setAttribute("tamTotal", Long.toString(repArqList.getTamTotal() / 1024L));
			pasta.setAttribute("numSubPastas", Integer.toString(repArqList.getNumSubPastas()));
			ctx.getBodyElement().addContent(pasta);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * 
	 * Mandar os dados do arquivo para a sessão.
	 * 
	 * <config path='pasta/pasta2/arquivo' tipoconteudo='tpc'/> path: pasta e nome
	 * do arquivo. tipoconteudo: tpc
	 * 
	 * Retorno: <response> <chave valor='chavesession' /> </response>
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 * 
	 */

	public void abreArquivo(ServiceContext ctx) throws MGEModelException {
		// Loads a whole repository file into memory and parks it in the HTTP session. The caller
		// gets back only the session key, which it uses to fetch the content.
		try {
			Element config = ctx.getRequestBody().getChild("config");
			String path = XMLUtils.getAttributeAsString(config, "path");
			if (path == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01752",
						new Exception("Diretório base para o repositório de arquivos configurado incorretamente."));
			}

			// A missing tipoconteudo falls back to "N". The value is later looked up among the
			// TIPOCONTEUDO options of TSIATA to get the description stored with the file.
			String tipoConteudo = XMLUtils.getAttributeAsString(config, "tipoconteudo") == null ? "N"
					: XMLUtils.getAttributeAsString(config, "tipoconteudo");
			if (path.toUpperCase().startsWith("REPO://"))
				path = path.substring(7, path.length());

			File arquivo = SWRepositoryUtils.getFile(path);
			RepositorioArquivosAuthorization.checkAuthorizationWithError(arquivo.getPath());
			// The key is "ARQUIVO" plus a generated ID, so two opened files get separate session
			// entries.
			String chave = "ARQUIVO" + UIDGenerator.getNextID();

			FieldOption fo = DataDictionaryUtils.getFieldOptionPorValor("TSIATA", "TIPOCONTEUDO", tipoConteudo);

			// readFileToByteArray reads the entire file, so memory use grows with the file size.
			SessionFile sessionFile = SessionFile.createSessionFile(arquivo.getName(), fo.getDescription(),
					FileUtils.readFileToByteArray(arquivo));
			ctx.putHttpSessionAttribute(chave, sessionFile);
			Element chaveAnexo = new Element("chave");
			chaveAnexo.setAttribute("valor", chave);
			ctx.getBodyElement().addContent(chaveAnexo);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Gives the new child folder the same owners the parent has. Every user row on the parent with
	 * ACESSO 7 is copied except the creator's, who already has a row. Group rows are excluded by
	 * CODUSU <> 0.
	 */
	private void herdarDonos(String pathPai, String pathFilha, BigDecimal codDono) throws Exception {
		FinderWrapper finderAcesso = new FinderWrapper("RepositorioArquivo",
				"this.PATH = ? AND ACESSO = 7 AND CODUSU <> 0 AND CODUSU <> ?", new Object[] { pathPai, codDono });
		finderAcesso.setMaxResults(-1);

		Collection<DynamicVO> acessosVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);

		for (DynamicVO acessoVO : acessosVO) {
			acessoVO.setProperty("PATH", pathFilha);
			// Clearing CODPATH and the primary key makes createEntity insert a new row instead of
			// touching the parent's row.
			acessoVO.setProperty("CODPATH", null);
			acessoVO.setPrimaryKey(null);
			EntityFacadeFactory.getDWFFacade().createEntity("RepositorioArquivo", (EntityVO) acessoVO);
		}
	}

	/**
	 * 
	 * Criar pastas dentro do path base.
	 * 
	 * <config path='pasta' nome='nomeNovaPasta'/> Path: referencia a pasta pai.
	 * Nome: nome para criar a nova pasta.
	 * 
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void criaPasta(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		// The user code is read before the try block, so a failure here is not routed through the
		// rolling-back handler.
		BigDecimal codUsuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
		try {
			hnd = JapeSession.open();
			SPBeanUtils.setupContext(ctx);

			Element config = XMLUtils.getRequiredChild(ctx.getRequestBody(), "config");

			String parentPath = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(config, "path"));
			String nome = XMLUtils.getAttributeAsString(config, "nome");

			// The new folder is resolved under the parent's file. The access path built below
			// appends nome and "/" to parentPath, so parentPath is expected to end with "/"; for
			// example, "/docs/" and "rh" give "/docs/rh/".
			File root = new File(SWRepositoryUtils.getFile(parentPath), nome);
			RepositorioArquivosAuthorization.checkAuthorizationWithError(root.getPath());

			// An existing folder is reported even when the user cannot see it, and the message
			// says so.
			if (root.exists()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01753",
						new Exception(String.format(
								"Já existe uma pasta com o nome \"%s\".\n\nSe ela não está visível talvez o usuário logado não possui acesso a ela.",
								new Object[] { nome })));
			}
			boolean mkdir = root.mkdir();

			if (!mkdir) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01754",
						new MGEModelException("Não foi possível criar o diretório. Acesso negado."));
			}
			Element novaPasta = new Element("novapasta");
			novaPasta.setAttribute("path", parentPath + nome + "/");
			ctx.getBodyElement().addContent(novaPasta);

			// User code 0 gets no row, since montaArvore already gives code 0 full rights
			// everywhere. Any other creator gets a row with 7 and then inherits the parent's other
			// owners.
			if (codUsuarioLogado.intValue() != 0) {
				DynamicVO acessoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
						.getDefaultValueObjectInstance("RepositorioArquivo");
				acessoVO.setProperty("PATH", parentPath + nome + "/");
				acessoVO.setProperty("CODUSU", codUsuarioLogado);
				acessoVO.setProperty("CODGRU", BigDecimal.ZERO);
				acessoVO.setProperty("ACESSO", new BigDecimal(7));
				EntityFacadeFactory.getDWFFacade().createEntity("RepositorioArquivo", (EntityVO) acessoVO);
				herdarDonos(parentPath, parentPath + nome + "/", codUsuarioLogado);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * 
	 * Editar o nome da pasta.
	 * 
	 * <criterio path='pasta' nome='novaPasta'/> Path: referencia a velha pasta.
	 * Nome: Novo nome para a velha pasta.
	 * 
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void editaPasta(ServiceContext ctx) throws MGEModelException {
		// Renames a folder on disk and then rewrites the paths of the access rows the finder
		// returns. A failure after the rename is handed to the rolling-back helper.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			SPBeanUtils.setupContext(ctx);

			Element criterio = ctx.getRequestBody().getChild("criterio");

			String path = XMLUtils.getAttributeAsString(criterio, "path");
			String nome = XMLUtils.getAttributeAsString(criterio, "nome");

			File velhaPasta = SWRepositoryUtils.getFile(path);
			// The new folder keeps the old parent and takes the new name.
			File novaPasta = new File(velhaPasta.getParent() + "/" + nome + "/");
			RepositorioArquivosAuthorization.checkAuthorizationWithError(novaPasta.getPath());

			boolean edicaoBemSucedida = false;

			if (novaPasta.exists()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01755", new Exception(
						"Já existe uma pasta com esse nome.\n\nSe ela não está visível talvez o usuário logado não possui acesso a ela."));
			}
			// renameTo reports failure through its return value, not an exception, so the false
			// case becomes error CORE_E01756.
			edicaoBemSucedida = velhaPasta.renameTo(novaPasta);

			if (!edicaoBemSucedida) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01756",
						new MGEModelException("Não foi possível renomear o diretório. Acesso negado."));
			}
			FinderWrapper finderAcesso = new FinderWrapper("RepositorioArquivo", "PATH LIKE '?%'",
					new Object[] { path });
			Collection<PersistentLocalEntity> acessosEntity = EntityFacadeFactory.getDWFFacade()
					.findByDynamicFinder(finderAcesso);
			for (PersistentLocalEntity acessoEntity : acessosEntity) {
				DynamicVO acessoVO = (DynamicVO) acessoEntity.getValueObject();
				String velhaPath = acessoVO.asString("PATH");
				// Rebases each row's path, assuming path ends with "/". For path "/docs/rh/" and
				// nome "pessoal": "/docs/rh/x/" keeps "x/"; inicio is "/docs/rh", cut again to
				// "/docs"; the result is "/docs/pessoal/x/". The folder's own row keeps "" and
				// becomes "/docs/pessoal/".
				String finalDaPath = velhaPath.substring(path.length());
				String inicio = path.substring(0, path.lastIndexOf("/"));
				String novaPath = inicio.substring(0, inicio.lastIndexOf("/")) + "/" + nome + "/" + finalDaPath;

				acessoVO.setProperty("PATH", novaPath);
				// The changed value object is written back through the entity found by the finder.
				acessoEntity.setValueObject((EntityVO) acessoVO);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * 
	 * Deletar as pastas.
	 * 
	 * <config path='pasta' /> Path: referencia para a pasta que deve ser deletada.
	 * 
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void deletaPasta(ServiceContext ctx) throws MGEModelException {
		// Deletes a folder and its contents after the authorization check, then removes the access
		// rows the finder selects. A missing folder is a silent no-op.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element config = ctx.getRequestBody().getChild("config");
			String path = XMLUtils.getAttributeAsString(config, "path");
			File root = SWRepositoryUtils.getFile(path);
			RepositorioArquivosAuthorization.checkAuthorizationWithError(root.getPath());

			if (root.exists()) {
				try {
					FileUtils.forceDelete(root);
				} catch (Exception e) {
					// Any forceDelete failure becomes error CORE_E01757. Because the rows are
					// removed only after this point, a failed delete leaves all access rows in
					// place.
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E01757",

							new MGEModelException("Não é possível remover o diretório. Acesso negado."));
				}

				FinderWrapper finderAcesso = new FinderWrapper("RepositorioArquivo", "PATH LIKE '?%'",
						new Object[] { path });
				finderAcesso.setMaxResults(-1);
				EntityFacadeFactory.getDWFFacade().removeByCriteria(finderAcesso);
			}
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Private overload used by enviarPasta when moving. Unlike the public method it does no
	 * authorization check and reports failures through MGEModelException.throwMe.
	 */
	private void deletaPasta(String caminho) throws MGEModelException {

		try {
			String path = caminho;
			File root = SWRepositoryUtils.getFile(path);
			if (root.exists()) {
				FileUtils.forceDelete(root);
				FinderWrapper finderAcesso = new FinderWrapper("RepositorioArquivo", "PATH LIKE '?%'",
						new Object[] { path });
				finderAcesso.setMaxResults(-1);
				EntityFacadeFactory.getDWFFacade().removeByCriteria(finderAcesso);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);

		}

	}

	/**
	 * 
	 * Atualizar o arquivo.
	 * 
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void atualizarArquivo(ServiceContext ctx) throws MGEModelException {
		// Replaces the file at path with an upload held in the HTTP session as a
		// commons-fileupload FileItem. The upload is staged in the request's temp folder and then
		// copied next to the old file.
		try {
			Element config = ctx.getRequestBody().getChild("config");
			String path = XMLUtils.getAttributeAsString(config, "path");
			String chaveSessao = XMLUtils.getAttributeAsString(config, "chaveSessao");

			FileItem newFile = (FileItem) ctx.getHttpRequest().getSession().getAttribute(chaveSessao);
			if (newFile == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01758", new Exception("Arquivo não encontrado"));
			}

			if (!(newFile instanceof FileItem)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01759",
						new Exception("Erro interno: Arquivo na sessão não é um FileItem."));
			}
			// get() returns the whole upload as a byte array, which is then written to the temp
			// copy.
			byte[] data = newFile.get();

			File novoArquivo = new File(ctx.getTempFolder(), newFile.getName());
			FileUtils.writeByteArrayToFile(novoArquivo, data);

			// The upload goes into the old file's folder under the upload's own name. A file with
			// the same name is overwritten by the copy.
			File oldFile = SWRepositoryUtils.getFile(path);
			File pasta = new File(oldFile.getParent());

			FileUtils.copyFileToDirectory(novoArquivo, pasta);
			File novoArquivoDestino = new File(pasta, novoArquivo.getName());
			RepositorioArquivosAuthorization.checkAuthorizationWithError(novoArquivoDestino.getPath());

			// When the upload has a different name, the old file is deleted, so the net effect is
			// a replacement under the new name. The temp copy is always removed.
			if (!novoArquivo.getName().equals(oldFile.getName()))
				oldFile.delete();
			novoArquivo.delete();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * 
	 * Salvar um novo arquivo.
	 * 
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void salvaArquivo(ServiceContext ctx) throws MGEModelException {
		try {
			Element config = ctx.getRequestBody().getChild("config");
			String path = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(config, "path"));
			path = path.replace("Repo://", "");
			String chaveSessao = XMLUtils.getAttributeAsString(config, "chaveSessao");
			FileItem file = (FileItem) ctx.getHttpRequest().getSession().getAttribute(chaveSessao);
			if (file == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01760", new Exception("Arquivo não encontrado"));
			}

			if (!(file instanceof FileItem)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01761",
						new Exception("Erro interno: Arquivo na sessão não é um FileItem."));
			}

			// The file extension is checked before anything is written to disk, so a rejected
			// extension leaves no temp file.
			RepositorioArquivosAuthorization.checkExtAuthorization(FilenameUtils.getExtension(file.getName()));

			byte[] data = file.get();

			File arquivo = new File(ctx.getTempFolder(), file.getName());

			FileUtils.writeByteArrayToFile(arquivo, data);

			File destino = new File(SWRepositoryUtils.getBaseFolder(), path);

			RepositorioArquivosAuthorization.checkAuthorizationWithError(destino.getPath());

			// Missing destination folders are created only when the request sets criarPastas.
			// mkdirs also creates any missing parent folders.
			if ((!destino.exists()) && (XMLUtils.getAttributeAsBoolean(config, "criarPastas"))) {
				destino.mkdirs();
			}

			SWRepositoryUtils.getFile(path);

			// The upload keeps its original file name inside the destination folder.
			FileUtils.copyFileToDirectory(arquivo, destino);

			arquivo.delete();
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * 
	 * Enviar ou mover a pasta.
	 * 
	 * <pasta path='arquivo' destino='novoLocal' pai='diretorioInicial' acao='copiar
	 * ou mover' /> Path: referencia para a pasta que será movida ou copiada. Destino: ref
	 * para o local onde a pasta será movida ou copiada. acao: copiar ou mover
	 * Pai:referencia para o path da pasta que está sendo movida. Para a atualização
	 * na interface.
	 * 
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void enviarPasta(ServiceContext ctx) throws MGEModelException {
		// Copies a folder into another folder, gives the copy the same access rows rebased onto
		// its new path, and for acao "mover" deletes the source. The response echoes the request's
		// pai path.
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			Element config = ctx.getRequestBody().getChild("pasta");
			String pathPasta = XMLUtils.getAttributeAsString(config, "path");
			String pathDestino = XMLUtils.getAttributeAsString(config, "destino");
			String pathPai = XMLUtils.getAttributeAsString(config, "pai");
			String acao = XMLUtils.getAttributeAsString(config, "acao");
			File pasta = SWRepositoryUtils.getFile(pathPasta);
			File destino = SWRepositoryUtils.getFile(pathDestino);
			File pastaNova = new File(destino, pasta.getName());
			RepositorioArquivosAuthorization.checkAuthorizationWithError(pasta.getPath());
			Element pai = new Element("pai");
			pai.setAttribute("path", pathPai);
			// A folder with the same name already inside the destination stops the operation
			// before anything is copied.
			if (pastaNova.exists()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01762", new Exception(
						"Já existe uma pasta com esse nome.\n\nSe ela não está visível talvez o usuário logado não possui acesso a ela."));
			}
			// copyDirectoryToDirectory places the folder itself, with its contents, inside
			// destino, so the copy is at destino plus the folder name.
			FileUtils.copyDirectoryToDirectory(pasta, destino);
			String pathNovaPasta = pathDestino + pasta.getName() + "/";
			FinderWrapper finderAcesso = new FinderWrapper("RepositorioArquivo", "PATH LIKE '?%'",
					new Object[] { pathPasta });
			Collection<DynamicVO> acessosVO = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderAcesso);
			for (DynamicVO acessoVO : acessosVO) {
				String original = acessoVO.asString("PATH");
				// Rebases each row onto the copy. For pathPasta "/a/b/" and pathDestino "/c/",
				// pathNovaPasta is "/c/b/", and a row at "/a/b/x/" keeps "x/" and becomes
				// "/c/b/x/".
				original = original.substring(pathPasta.length(), original.length());
				original = pathNovaPasta + original;
				// Clearing CODPATH and the primary key makes each createEntity insert a copy, so
				// the source rows remain until the optional delete.
				acessoVO.setProperty("CODPATH", null);
				acessoVO.setPrimaryKey(null);
				acessoVO.setProperty("PATH", original);
				EntityFacadeFactory.getDWFFacade().createEntity("RepositorioArquivo", (EntityVO) acessoVO);
			}
			// Any acao other than exactly "mover" leaves the source in place, which makes the
			// operation a copy.
			if (acao.equals("mover")) {
				deletaPasta(pathPasta);
			}
			ctx.getBodyElement().addContent(pai);
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, this.context);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * 
	 * Enviar ou mover o arquivo.
	 * 
	 * <arquivos destino='novoLocal' acao='mover ou copiar'> <arquivo path= 'file' />
	 * ... </arquivos> Path: referencia para o path do arquivo. Destino: local para
	 * onde será movido ou copiado. acao: mover ou copiar
	 * 
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void enviarArquivo(ServiceContext ctx) throws MGEModelException {
		// Copies or moves each listed file into one destination folder, checked once against
		// authorization before the loop.
		try {
			Element arquivos = ctx.getRequestBody().getChild("arquivos");
			String acao = XMLUtils.getAttributeAsString(arquivos, "acao");
			String pathDestino = StringUtils
					.getNullAsEmpty(XMLUtils.getAttributeAsString(arquivos, "destino"));

			File destino = SWRepositoryUtils.getFile(pathDestino);
			RepositorioArquivosAuthorization.checkAuthorizationWithError(destino.getPath());
			for (Object arq : arquivos.getChildren()) {
				String path = XMLUtils.getAttributeAsString((Element) arq, "path");
				File arquivo = SWRepositoryUtils.getFile(path);

				File existe = new File(destino.getAbsolutePath(), arquivo.getName());
				// A file whose target equals its own location is skipped, so copying or moving
				// into the same folder neither copies nor deletes it.
				if (arquivo.getAbsolutePath().equals(existe.getAbsolutePath()))
					continue;
				FileUtils.copyFileToDirectory(arquivo, destino);

				// For "mover", the source is deleted only after the copy returns, so a failed copy
				// leaves the source in place.
				if (acao.equals("mover"))
					arquivo.delete();
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * 
	 * Deletar o arquivo.
	 * 
	 * <arquivos> <arquivo path= 'file' /> ... </arquivos> Path: referencia para o
	 * path do arquivo.
	 * 
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void deletaArquivo(ServiceContext ctx) throws MGEModelException {
		// Checks and deletes files one at a time. If a later file fails the check, the earlier
		// files in the list are already deleted.
		try {
			Element arquivos = ctx.getRequestBody().getChild("arquivos");
			for (Object arq : arquivos.getChildren()) {
				String path = XMLUtils.getAttributeAsString((Element) arq, "path");
				File arquivo = SWRepositoryUtils.getFile(path);
				RepositorioArquivosAuthorization.checkAuthorizationWithError(arquivo.getPath());
				arquivo.delete();
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * 
	 * Renomear o arquivo.
	 * 
	 * <config path='pasta' nome='novoNome' /> Path: referencia para o path do
	 * arquivo. Nome: novo nome do arquivo.
	 * 
	 * 
	 * @param ctx
	 * @throws MGEModelException
	 */
	public void renomearArquivo(ServiceContext ctx) throws MGEModelException {
		// Renames a file within its own folder. The authorization check is made on the new name.
		try {

			Element config = ctx.getRequestBody().getChild("config");
			String path = StringUtils.getNullAsEmpty(XMLUtils.getAttributeAsString(config, "path"));
			String nome = XMLUtils.getAttributeAsString(config, "nome");

			File renomear = SWRepositoryUtils.getFile(path);

			File newFile = new File(renomear.getParent(), nome);

			RepositorioArquivosAuthorization.checkAuthorizationWithError(newFile.getPath());

			// renameTo reports failure through its return value, including when the target name
			// already exists on some platforms, so false becomes error CORE_E01763.
			boolean renomeacaoBemSucessida = renomear.renameTo(newFile);
			if (!renomeacaoBemSucessida) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01763",
						new Exception("Não é possível renomear o diretório. Acesso negado."));
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		}
	}

	/**
	 * Keeps the container's context for the rolling-back error handler used by the methods that
	 * write access rows.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	/**
	 * Per-request map from folder path, always starting and ending with "/", to an access value. A
	 * value of 1 to 7 is a bitmask from a stored row, and -1 marks a folder that is only an
	 * ancestor of a permitted folder. A path with no entry reads as 0.
	 */
	private static class Acessos {
		private Map<String, Integer> acessosPorPath = new HashMap();

		/**
		 * Registra o acesso no próprio path e marca cada path ancestral com -1
		 * (visível, sem acesso), a menos que já tenha um valor maior.
		 */
		public void addPath(String path, int acesso) {
			// Walks from the given path up to, but not including, "/". The first step stores the
			// row's value and each later step stores -1. Values only ever rise, so a real mask is
			// never overwritten by -1 and the larger of two masks wins. The path must start and
			// end with "/", or the substring steps fail.
			int pathCounter = 0;
			while (!path.equals("/")) {
				int esteAcesso = -1;
				if (pathCounter == 0) {
					esteAcesso = acesso;
				}
				Integer curAcesso = (Integer) this.acessosPorPath.get(path);
				if ((curAcesso == null) || (curAcesso.intValue() < esteAcesso)) {
					this.acessosPorPath.put(path, Integer.valueOf(esteAcesso));
				}
				// Drops the trailing slash and then cuts after the previous slash. For example,
				// "/a/b/" becomes "/a/b" and then "/a/", and the next round gives "/", which ends
				// the loop.
				path = path.substring(0, path.length() - 1);

				path = path.substring(0, path.lastIndexOf("/") + 1);

				pathCounter++;
			}
		}

		public boolean temAcesso(String path) {
			return this.acessosPorPath.containsKey(path);
		}

		/**
		 * Returns 0 for an unknown path. The tree builders treat 0 as "do not show".
		 */
		public int getAcesso(String path) {
			return this.acessosPorPath.containsKey(path) ? ((Integer) this.acessosPorPath.get(path)).intValue() : 0;
		}
	}
}
