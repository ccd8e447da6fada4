/*
 * Reads and writes the access permissions of users and groups on screen resources and on action
 * buttons, taking XML requests and answering with JSON in a CDATA element, or in a JSON body for
 * the dashboard endpoint. Items are named either by a resourceID or by a menu control number,
 * which getResourceIDsFolhas expands recursively into leaf resource IDs. Each dd.Permissao row
 * holds a hexadecimal bitmap with three bits per access domain: standard siglas sit at bit
 * (index-1)*3, special siglas at bit 30+(sequence-1)*3, and button actions use the domain of sigla
 * C. Reads build ItemAcesso lists from MGEAuthorizationManager, with podeAlterar taken from the
 * logged user's pass-on right. Writes refuse to change the caller's own user or group.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.DashboardDecriptUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.auth.AuthorizationException;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.dashboard.EmbeddedUtils;
import br.com.meldaria.modelcore.data.vo.ItemAcessoVO;
import br.com.meldaria.modelcore.data.vo.PermissaoVO;
import br.com.meldaria.modelcore.helper.workspace.WorkspaceHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.ACHelper;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.naming.OperationNotSupportedException;

import org.jdom.Element;

public class ControleAcessoSPBean extends BaseSPBean implements SessionBean
{
	/**
	 * Matches a screen variation suffix: two underscores followed by digits. The text before the
	 * first match is the original screen, whose special accesses a variation also inherits. For
	 * example, "tela__3" gives "tela".
	 */
	private static final Pattern regexVariacaoTela = Pattern.compile("__[0-9]+", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	
	
	private static final Map<String, BigDecimal> dominioPadrao = new HashMap<String, BigDecimal>();
	/**
	 * Maps each standard sigla to its label. The LinkedHashMap keeps insertion order, and that is
	 * the order in which standard items are built and returned.
	 */
	private static final Map<String, String> acessosPadroes = new LinkedHashMap<String, String>();
	/**
	 * Siglas whose item appears only when the named core parameter is on. permiteUtilizarAcesso
	 * checks the parameter; here only D (Duplicar) is controlled this way.
	 */
	private static final Map<String, String> CONTROLE_POR_PARAM = new HashMap<String, String>();
	
	static {
		CONTROLE_POR_PARAM.put("D", "controlar.acesso.duplicacao");

		dominioPadrao.put("I", BigDecimalUtil.valueOf(1L));
		dominioPadrao.put("A", BigDecimalUtil.valueOf(2L));
		dominioPadrao.put("E", BigDecimalUtil.valueOf(3L));
		dominioPadrao.put("C", BigDecimalUtil.valueOf(4L));
		dominioPadrao.put("F", BigDecimalUtil.valueOf(5L));
		dominioPadrao.put("N", BigDecimalUtil.valueOf(6L));
		dominioPadrao.put("D", BigDecimalUtil.valueOf(7L));
		dominioPadrao.put("U", BigDecimalUtil.valueOf(8L));
		
		acessosPadroes.put("I", "Incluir");
		acessosPadroes.put("A", "Alterar");
		acessosPadroes.put("E", "Excluir");
		acessosPadroes.put("C", "Consultar");
		acessosPadroes.put("F", "Configurar");
		acessosPadroes.put("N", "Numera\u00e7\u00e3o");
		acessosPadroes.put("D", "Duplicar");
		acessosPadroes.put("U", "Filtro Avan\u00e7ado");
	}
	
	//Deletar permissão
	
	public void deletarPermissaoAcesso( ServiceContext ctx ) throws MGEModelException
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = coreFacade.getJdbcWrapper();

			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			// Only user code 0 may delete. Any other caller gets CORE_E00311 before the request
			// body is read.
			if(codUsuLogado.intValue() != 0 )
				throw SKError.registry(TSLevel.ERROR, "CORE_E00311", new IllegalArgumentException("Apenas o usu\u00e1rio <b>SUP</b> pode executar esta opera\u00e7\u00e3o."));
			
			// One statement is reused for every control number in the request, including the
			// recursive calls inside getResourceIDsFolhas, so it is loaded once here.
			NativeSql queResourceIDsFolhas = new NativeSql(jdbc);
			queResourceIDsFolhas.setReuseStatements(true);
			queResourceIDsFolhas.loadSql(this.getClass(), "ControleAcessoSPBean_queResourceIDsFolhas.sql");

			Element permissaoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "permissao");

			String modoAcesso = XMLUtils.getRequiredAttributeAsString(permissaoElem, "modoAcesso");

			List<BigDecimal> usuarios = new ArrayList<BigDecimal>();
			List<Element> usuariosList = XMLUtils.getRequiredChild(permissaoElem, "usuarios").getChildren();
			for( Element usuarioElem : usuariosList )
			{
				BigDecimal codUsu  = XMLUtils.getRequiredAttributeAsBigDecimal(usuarioElem, "value");
				usuarios.add(codUsu);
			}

			Set<String> resourceIDs = new HashSet<String>();
			List<Element> itensList = XMLUtils.getRequiredChild(permissaoElem, "itens").getChildren();
			for( Element itemElem : itensList )
			{
				// Each item carries either a control number, expanded to every leaf resource ID
				// beneath it, or a required resourceID. The Set drops duplicates coming from
				// overlapping branches.
				BigDecimal nuControle = XMLUtils.getAttributeAsBigDecimal(itemElem, "nuControle");
				if (nuControle != null)
				{
					resourceIDs.addAll(getResourceIDsFolhas(nuControle, queResourceIDsFolhas));
				}
				else
				{
					resourceIDs.add(XMLUtils.getRequiredAttributeAsString(itemElem, "resourceID"));
				}
			}
			
			//deletar acesso

			if( "usuario".equals(modoAcesso) )
			{
				// The trailing % makes each delete a prefix match. Deleting "R" also removes every
				// row whose idAcesso starts with "R", such as button action rows "R.12" built by
				// buildItemAcesso.
				FinderWrapper  finder = new FinderWrapper("dd.Permissao", "this.codUsu inCollection[] AND this.idAcesso like ?");
				for (Iterator<String> iterator = resourceIDs.iterator(); iterator.hasNext();)
				{
					String resourceID = iterator.next();
					finder.setFinderArguments(new Object[] { usuarios, resourceID + '%' });
					coreFacade.removeByCriteria(finder);
				}
			}
			else if( "grupo".equals(modoAcesso) )
			{
				// In group mode the codes read from "usuarios" are group codes and are matched
				// against codGrupo.
				FinderWrapper  finder = new FinderWrapper("dd.Permissao", "this.codGrupo inCollection[] AND this.idAcesso like ?");
				for (Iterator<String> iterator = resourceIDs.iterator(); iterator.hasNext();)
				{
					String resourceID = iterator.next();
					finder.setFinderArguments(new Object[] { usuarios, resourceID + '%' });
					coreFacade.removeByCriteria(finder);
				}
			}
			else
				throw SKError.registry(TSLevel.ERROR, "CORE_E00312", new OperationNotSupportedException("Modo de acesso <b>" + modoAcesso + "</b> n\u00e3o suportado."));

			StringBuilder sb = new StringBuilder();			
			sb.append("modoAcesso:")
				.append(modoAcesso)
				.append(";usuarios:")
				.append(usuarios);
			// The audit entry records the mode, the codes and every resource ID whose rows were
			// removed.
			ACHelper.log(sb.toString(), "[CB-ACD]", resourceIDs);

		} catch ( Exception e ) {
			// Any failure, including the SUP check and an unsupported mode, goes to the inherited
			// throwExceptionRollingBack.
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Sets the requested domains for each listed user or group on each resolved resource. It
	 * updates the stored bitmap or creates a dd.Permissao row. Only the siglas sent in "acessos"
	 * change; the other bits of an existing row are kept.
	 */
	public void atualizarPermissaoAcesso( ServiceContext ctx ) throws MGEModelException
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = coreFacade.getJdbcWrapper();

			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			// The caller's group code is needed below to stop changes to the caller's own group.
			BigDecimal codGrupoUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getGroupID();
			
			NativeSql queResourceIDsFolhas = new NativeSql(jdbc);
			queResourceIDsFolhas.setReuseStatements(true);
			queResourceIDsFolhas.loadSql(this.getClass(), "ControleAcessoSPBean_queResourceIDsFolhas.sql");

			// Atualiza o acesso

			Element permissaoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "permissao");

			String modoAcesso = XMLUtils.getRequiredAttributeAsString(permissaoElem, "modoAcesso");

			List<BigDecimal> usuarios = new ArrayList<BigDecimal>();
			List<Element> usuariosList = XMLUtils.getRequiredChild(permissaoElem, "usuarios").getChildren();
			for( Element usuarioElem : usuariosList )
			{
				BigDecimal codUsu  = XMLUtils.getRequiredAttributeAsBigDecimal(usuarioElem, "value");
				usuarios.add(codUsu);
			}

			Set<String> resourceIDs = new HashSet<String>();
			List<Element> itensList = XMLUtils.getRequiredChild(permissaoElem, "itens").getChildren();
			for( Element itemElem : itensList )
			{
				BigDecimal nuControle = XMLUtils.getAttributeAsBigDecimal(itemElem, "nuControle");
				if (nuControle != null)
				{
					resourceIDs.addAll(getResourceIDsFolhas(nuControle, queResourceIDsFolhas));
				}
				else
				{
					resourceIDs.add(XMLUtils.getRequiredAttributeAsString(itemElem, "resourceID"));
				}
			}

			// Requested state per sigla. A sigla sent twice keeps the values of its last element.
			Map<String, MGEAuthorizationManager.Dominio> acessosPorSigla = new HashMap<String, MGEAuthorizationManager.Dominio>();
			List<Element> acessosList = XMLUtils.getRequiredChild(permissaoElem, "acessos").getChildren();
			for( Element acessoElem : acessosList )
			{
				String sigla  = XMLUtils.getRequiredAttributeAsString(acessoElem, "sigla");
				boolean permissao  = XMLUtils.getAttributeAsBoolean(acessoElem, "permissao");
				boolean grupo  = XMLUtils.getAttributeAsBoolean(acessoElem, "grupo");
				boolean repassar = XMLUtils.getAttributeAsBoolean(acessoElem, "repassar");
				
				// valida se o usuario pode repassar (se as origens dos acessos que estão sendo repassados podem ser repassadas)
				for (String resourceID : resourceIDs) {
					MGEAuthorizationManager.MGEResourceAuthorization auth = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, codUsuLogado);
					
					MGEAuthorizationManager.Dominio dominio = auth.getDominio(sigla);
					// Checked against the caller's own authorization on every resolved resource
					// before any row is written, so one failing resource rejects the whole
					// request. Pass-on is allowed when the caller's domain may pass on, or when it
					// uses its group and the group's domain may pass on. Otherwise the request
					// fails with CORE_E00313.
					if (repassar && ((!dominio.repassar && !dominio.grupo) || (!dominio.repassar && dominio.grupo && !dominio.dominioGrupo.repassar))) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E00313", new AuthorizationException("Usu\u00e1rio sem autoriza\u00e7\u00e3o para repassar a opera\u00e7\u00e3o ."));
					}
				}

				
				acessosPorSigla.put(sigla, new MGEAuthorizationManager.Dominio(permissao, repassar, grupo));
			}
			
			for (String resourceID : resourceIDs) {
				// Bits padrão usados quando ainda não existe permissão gravada
				Map<String, BigDecimal> bitsAcessosEspeciais = getBitsAcessosEspeciais(resourceID);
				BigInteger bitsAcessoEspecialPadrao = gerarBitsAcessoEspecialPadrao(bitsAcessosEspeciais.values());
				
				for (BigDecimal codUsu : usuarios) {					
					BigDecimal codGrupo = BigDecimal.ZERO;
					// In group mode the code moves to codGrupo and codUsu becomes zero. Together
					// with resourceID these form the primary key of dd.Permissao.
					if( "grupo".equalsIgnoreCase(modoAcesso) )
					{
						codGrupo = codUsu;
						codUsu = BigDecimal.ZERO;
					}
					
					// Changing one's own user fails with CORE_E00314. A zero codUsu, as in group
					// mode, skips this check.
					if (codUsu.intValue() != 0 && codUsu.intValue() == codUsuLogado.intValue())
						throw SKError.registry(TSLevel.ERROR, "CORE_E00314", new OperationNotSupportedException("N\u00e3o \u00e9 permitido alterar os acessos de seu pr\u00f3prio usu\u00e1rio."));
					// Applies only to group rows (codUsu 0). A nonzero group equal to the caller's
					// group fails with CORE_E00315.
					if (codUsu.intValue() == 0 && codGrupo.intValue() != 0 && codGrupo.intValue() == codGrupoUsuLogado.intValue())
						throw SKError.registry(TSLevel.ERROR, "CORE_E00315", new OperationNotSupportedException("N\u00e3o \u00e9 permitido alterar os acessos de seu pr\u00f3prio grupo de usu\u00e1rio."));
										
					try
					{
						PersistentLocalEntity permissaoEntity = coreFacade.findEntityByPrimaryKey("dd.Permissao", new Object[]  {resourceID, codUsu, codGrupo });
						PermissaoVO permissaoVO = (PermissaoVO) permissaoEntity.getValueObject();
										
						// The stored acesso is hexadecimal text. It is trimmed before parsing and
						// written back with toString(16), which drops leading zeros.
						BigInteger bitsAcessoAtual = new BigInteger(permissaoVO.getAcesso().trim(), 16);
						BigInteger bitmapAtualizado = updateBitsAcesso(bitsAcessoAtual, acessosPorSigla, bitsAcessosEspeciais);
										
						permissaoVO.setAcesso(bitmapAtualizado.toString(16));
						permissaoEntity.setValueObject(permissaoVO);
					}
					catch (FinderException e)
					{
						// permissão inexistente: cria uma nova a partir dos bits padrão
						BigInteger bitmapAtualizado = updateBitsAcesso(bitsAcessoEspecialPadrao, acessosPorSigla, bitsAcessosEspeciais);
						// No row exists yet, so the bitmap starts from the default. For a resource
						// with one special sigla of sequence 1, that default has bits 2, 5, 8, 11
						// and 32 set, and the requested siglas are then applied on top.
						PermissaoVO permissaoVO = (PermissaoVO) coreFacade.getDefaultValueObjectInstance("dd.Permissao");
						permissaoVO.setCodGrupo(codGrupo);
						permissaoVO.setCodUsu(codUsu);
						permissaoVO.setIdAcesso(resourceID);
						permissaoVO.setAcesso(bitmapAtualizado.toString(16));
						coreFacade.createEntity("dd.Permissao", permissaoVO);
					}

					StringBuilder sb = new StringBuilder();			
					sb.append("codUsu:")
					.append(codUsu)
					.append(";codGrupo:")
					.append(codGrupo);

					// One audit entry is written per resource and code pair.
					ACHelper.log(sb.toString(), "[CB-ACA]", resourceID);
				}
			}
		} catch ( Exception e ) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	

	/**
	 * Builds the default bitmap for a new row. Binary 100100100100 sets bits 2, 5, 8 and 11, the
	 * use-group bits of I, A, E and C. Each special sequence s adds its use-group bit
	 * 30+(s-1)*3+2. All permission and pass-on bits start clear, and F, N, D and U do not use the
	 * group.
	 */
	private BigInteger gerarBitsAcessoEspecialPadrao(Collection<BigDecimal> indicesDominio) {
		// por padrão os acessos usam o grupo e não são repassáveis
		BigInteger bits = new BigInteger("100100100100", 2);
		for (BigDecimal indiceDominio : indicesDominio) {
			int inicioDominio = getInicioDominioNaoPadrao(indiceDominio.intValue());
			bits = bits.setBit(inicioDominio + 2);
		}
		return bits;
	}

	/**
	 * Applies each requested sigla to the bitmap. Standard siglas are looked up first, so a
	 * special item that shares a standard sigla is written at the standard position. A sigla found
	 * in neither map aborts with CORE_E00316.
	 */
	private BigInteger updateBitsAcesso(BigInteger bitsAcessoAtual, Map<String, MGEAuthorizationManager.Dominio> novosItensAcesso, Map<String, BigDecimal> acessosEspeciais) {
		for (Map.Entry<String, MGEAuthorizationManager.Dominio> entry : novosItensAcesso.entrySet()) {
			// Dominio Padrao
			BigDecimal bitsDominioPadrao = dominioPadrao.get(entry.getKey());
			if (bitsDominioPadrao != null) {
				bitsAcessoAtual = gerarNovoBitsAcesso(bitsAcessoAtual, bitsDominioPadrao.intValue(), entry.getValue(), true);
			}
			// Dominio Especial
			else if (acessosEspeciais.containsKey(entry.getKey())) {
				bitsDominioPadrao = acessosEspeciais.get(entry.getKey());
				bitsAcessoAtual = gerarNovoBitsAcesso(bitsAcessoAtual, bitsDominioPadrao.intValue(), entry.getValue(), false);
			}
			else {
				throw SKError.registry(TSLevel.ERROR, "CORE_E00316", new IllegalArgumentException("N\u00e3o existe nenhum item de acesso com a sigla <b>" +  entry.getKey() + "</b>."));
			}
		}
		
		return bitsAcessoAtual;
	}
	
	/**
	 * Rewrites the three bits of one domain: offset 0 is permission, offset 1 is pass-on, offset 2
	 * is use group. The use-group bit is set only when grupo is requested and permissao is not.
	 * Example: A (index 2, start 3) with permissao false, repassar false and grupo true clears
	 * bits 3 and 4 and sets bit 5.
	 */
	private BigInteger gerarNovoBitsAcesso(BigInteger bits, int indice, MGEAuthorizationManager.Dominio dom, boolean padrao) {
		int inicioDominio = padrao ? getInicioDominioPadrao(indice) : getInicioDominioNaoPadrao(indice);
		
		
		if (dom.permissao) {
			bits = bits.setBit(inicioDominio + 0);
		} else {
			bits = bits.clearBit(inicioDominio + 0);
		}
		
		if (dom.repassar) {
			bits = bits.setBit(inicioDominio + 1);
		} else {
			bits = bits.clearBit(inicioDominio + 1);
		}
		
		if (dom.grupo && ! dom.permissao) {
			bits = bits.setBit(inicioDominio + 2);
		} else {
			bits = bits.clearBit(inicioDominio + 2);
		}
		
		
		return bits;
	}
	
	private int getInicioDominioPadrao(int indiceDominio) {
		// Index i starts at bit (i-1)*3. Example: C, index 4, uses bits 9, 10 and 11.
		return (indiceDominio - 1) * 3;
	}
	
	private int getInicioDominioNaoPadrao(int indiceDominio) {
		// Special domains start at bit 30, above the 24 bits used by the eight standard indices.
		// Sequence 2 starts at 30+3 and uses bits 33 to 35.
		int inicioDominiosNaoPadroes = 30;
		int inicioDominio = inicioDominiosNaoPadroes  + (indiceDominio -1 ) * 3;
		
		return inicioDominio;
	}

	/**
	 * Looks up the dd.ItemAcesso rows of the resource and maps each trimmed sigla to its sequence,
	 * which becomes the special domain index.
	 */
	private Map<String, BigDecimal> getBitsAcessosEspeciais(String resourceID) throws Exception
	{
		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();

		// acessos especiais 
		FinderWrapper finder = new FinderWrapper("dd.ItemAcesso","this.idAcesso = ? ", new Object[] { resourceID }); //$NON-NLS-1$
		finder.setOrderBy("this.sequencia");
		Collection<DynamicVO> itemAcessoList = coreFacade.findByDynamicFinderAsVO(finder);
		
				
		Map<String, BigDecimal> bitsAcessoPorSigla = new HashMap<String, BigDecimal>();
		for (DynamicVO itemAcessoVO : itemAcessoList) {
			bitsAcessoPorSigla.put(itemAcessoVO.asString("sigla").trim(), itemAcessoVO.asBigDecimal("sequencia"));
		}
		
		// se o acesso for uma variação, inclui os parâmetros especiais da tela original também
		Matcher mVariacaoTela = regexVariacaoTela.matcher(resourceID);
		// For a variation, the original screen's siglas are added only when the variation lacks
		// them, so the variation's own sequence wins on a clash.
		if (mVariacaoTela.find()) {
			String origResourceID = resourceID.substring(0, mVariacaoTela.start());
			
			finder = new FinderWrapper("dd.ItemAcesso","this.idAcesso = ? ", new Object[] { origResourceID }); //$NON-NLS-1$
			finder.setOrderBy("this.sequencia");
			Collection<DynamicVO> origItemAcessoList = coreFacade.findByDynamicFinderAsVO(finder);
			
			for (DynamicVO itemAcessoVO : origItemAcessoList) {
				String sigla = itemAcessoVO.asString("sigla").trim();
				if (! bitsAcessoPorSigla.containsKey(sigla)) {
					bitsAcessoPorSigla.put(sigla, itemAcessoVO.asBigDecimal("sequencia"));
				}
			}
		}
		
		
		return bitsAcessoPorSigla;
	}
	
	//Obter permissão
	
	 
	public void getPermissaoAcessoTela( ServiceContext ctx ) throws MGEModelException
	{
		SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			Element permissaoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "permissao");
			
			String modoAcesso = XMLUtils.getRequiredAttributeAsString(permissaoElem, "modoAcesso");
			String resourceId = XMLUtils.getRequiredAttributeAsString(permissaoElem, "resourceID");			
			BigDecimal nuControle = XMLUtils.getAttributeAsBigDecimal(permissaoElem, "nuControle");

			// The user list stays empty, so no authorization is loaded and the screen's items keep
			// false flags. Only podeAlterar reflects the logged user.
			List<BigDecimal> usuarios = new ArrayList<BigDecimal>();
			
			Collection<ItemAcesso> itensAcesso = new ArrayList<ItemAcesso>(getItensAcessoFolha(resourceId, usuarios, modoAcesso));
			// The control's button action items, from getItemAcessos, are appended to the same
			// JSON array.
			itensAcesso.addAll(getItemAcessos(dwfEntityFacade.getJdbcWrapper(), nuControle, permissaoElem, dwfEntityFacade));
			
			Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(itensAcesso));
		} catch ( Exception e ) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}		
	}
	
	/**
	 * Returns the access items of a user or group for the requested resources. One resolved
	 * resource gives per-resource items, including specials. Several give aggregated standard
	 * items.
	 */
	public void getPermissaoAcesso( ServiceContext ctx ) throws MGEModelException
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		WorkspaceHelper workspaceHelper = null;
		
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			workspaceHelper = new WorkspaceHelper(jdbc);
			// Stored in the session so that hideCrudOperationsByResourceId reuses it for every
			// resource instead of building its own. It is released in finally.
			JapeSession.putProperty("br.com.meldaria.modelcore.workspace.helper", workspaceHelper);
			
			NativeSql queResourceIDsFolhas = new NativeSql(jdbc);
			queResourceIDsFolhas.setReuseStatements(true);
			queResourceIDsFolhas.loadSql(this.getClass(), "ControleAcessoSPBean_queResourceIDsFolhas.sql");
			
			Element permissaoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "permissao");
			
			String modoAcesso = XMLUtils.getRequiredAttributeAsString(permissaoElem, "modoAcesso");
			
			
			Set<String> resourceIDs = new HashSet<String>();
			List<Element> itensList = XMLUtils.getRequiredChild(permissaoElem, "itens").getChildren();
			for( Element itemElem : itensList )
			{
				BigDecimal nuControle = XMLUtils.getAttributeAsBigDecimal(itemElem, "nuControle");
				if (nuControle != null)
				{
					resourceIDs.addAll(getResourceIDsFolhas(nuControle, queResourceIDsFolhas));
				}
				else
				{
					resourceIDs.add(XMLUtils.getRequiredAttributeAsString(itemElem, "resourceID"));
				}
			}
			// Expansion is finished here, so the shared statement is released before the
			// per-resource lookups.
			NativeSql.releaseResources(queResourceIDsFolhas);
			
			List<BigDecimal> usuarios = new ArrayList<BigDecimal>();
			// The code list is optional here. Without exactly one code no authorization is loaded
			// and the flags come back false.
			Element usuariosElem = permissaoElem.getChild("usuarios");
			if (usuariosElem != null) {
				List<Element> usuariosList = usuariosElem.getChildren();
				for( Element usuarioElem : usuariosList )
				{
					usuarios.add(XMLUtils.getRequiredAttributeAsBigDecimal(usuarioElem, "value"));
				}
			}
			
			Collection<ItemAcesso> itensAcesso = null;
			
			// An empty set also takes the aggregated path, which then returns the standard items
			// with every flag still true.
			if (resourceIDs.size() == 1) {
				itensAcesso = getItensAcessoFolha(resourceIDs.iterator().next(), usuarios, modoAcesso);
			} else {
				itensAcesso = getItensAcessoGalho(resourceIDs, usuarios, modoAcesso);
			}
			
			Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(itensAcesso));
		} catch ( Exception e ) {
			MGEModelException.throwMe(e);
		} finally {
			WorkspaceHelper.releaseResources(workspaceHelper);
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}		
	}
	
	/**
	 * Aggregates standard items over several resources into one list, with no idAcesso set.
	 * Special siglas are not aggregated.
	 */
	private Collection<ItemAcesso> getItensAcessoGalho(Collection<String> resourceIDs, Collection<BigDecimal> usuarios, String modoAcesso) throws Exception {
		JdbcWrapper jdbc = null;
		
		try {
			BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
			
			Map<String, ItemAcesso> acessosGalho = new LinkedHashMap<String, ItemAcesso>();
			// inicia todos os acessos como 'true' para agrega-los usando AND
			
			for (Entry<String, String> entry : acessosPadroes.entrySet()) {
				ItemAcesso itemAcesso = new ItemAcesso();
				itemAcesso.sigla = entry.getKey();
				itemAcesso.descricao = entry.getValue();
				itemAcesso.grupo = true;
				itemAcesso.repassar = true;
				itemAcesso.permissao = true;
				itemAcesso.podeAlterar = true;
				acessosGalho.put(entry.getKey(), itemAcesso);
			}
			
			// Same seed for the logged user, but only repassar is aggregated; it later becomes
			// podeAlterar.
			Map<String, ItemAcesso> acessosGalhoUsuLogado = new HashMap<String, ItemAcesso>();
			for (Entry<String, String> entry : acessosPadroes.entrySet()) {
				ItemAcesso itemAcesso = new ItemAcesso();
				itemAcesso.sigla = entry.getKey();
				itemAcesso.descricao = entry.getValue();
				itemAcesso.grupo = true;
				itemAcesso.repassar = true;
				itemAcesso.permissao = true;
				itemAcesso.podeAlterar = true;
				acessosGalhoUsuLogado.put(entry.getKey(), itemAcesso);
			}
			
			for (String resourceID : resourceIDs) {
				Map<String, ItemAcesso> acessosFolha = null;
				if( "grupo".equalsIgnoreCase(modoAcesso) ) {
					Collection<BigDecimal> grupos = usuarios;
					acessosFolha = buildItensAcessoGrupo(resourceID, grupos);
				}
				else {
					acessosFolha = buildItensAcesso(resourceID, usuarios);
				}
				// Only standard siglas have an entry, so special items of a leaf are skipped. A
				// leaf that hides CRUD operations, or that drops a parameter-controlled sigla,
				// returns no such item and leaves the flags unchanged.
				for (ItemAcesso acessoFolha : acessosFolha.values()) {
					
					ItemAcesso acessoGalho = acessosGalho.get(acessoFolha.sigla);
					if (acessoGalho != null) {
						acessoGalho.grupo = acessoGalho.grupo && acessoFolha.grupo;
						acessoGalho.repassar = acessoGalho.repassar && acessoFolha.repassar;
						acessoGalho.permissao = acessoGalho.permissao && acessoFolha.permissao;
					}
				}
				
				//obtem se o usuário logado (criador da permissão) pode repassar - caso contrario ele não pode alterar a permissão de acesso
				Map<String, ItemAcesso> acessosFolhaUsuLogado = buildItensAcesso(resourceID, Arrays.asList(codUsuLogado));
				for (ItemAcesso acessoFolhaUsuLogado : acessosFolhaUsuLogado.values()) {
					ItemAcesso acessoGalhoUsuLogado = acessosGalhoUsuLogado.get(acessoFolhaUsuLogado.sigla);
					if (acessoGalhoUsuLogado != null) {
						acessoGalhoUsuLogado.repassar = acessoGalhoUsuLogado.repassar && acessoFolhaUsuLogado.repassar;
					}
				}
				
				
			}
			
			List<ItemAcesso> itensAcesso = new ArrayList<ItemAcesso>();
			for (ItemAcesso itemAcesso : acessosGalho.values()) {
				// Parameter-controlled siglas whose parameter is off are left out of the result.
				if (CONTROLE_POR_PARAM.containsKey(itemAcesso.sigla) && !permiteUtilizarAcesso(itemAcesso.sigla)) {
					continue;
				}
				
				ItemAcesso acessoGalhoUsuLogado = acessosGalhoUsuLogado.get(itemAcesso.sigla);
				if (acessoGalhoUsuLogado != null) {
					// The item can be changed only if the logged user may pass it on in every
					// resource.
					itemAcesso.podeAlterar = acessoGalhoUsuLogado.repassar;
				}
				
				itensAcesso.add(itemAcesso);
			}
			
			return itensAcesso;
		} 
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private boolean permiteUtilizarAcesso(String sigla) throws Exception {
		// Reads the core parameter named for the sigla in CONTROLE_POR_PARAM and casts it to
		// boolean.
		return (boolean) MGECoreParameter.getParameter(CONTROLE_POR_PARAM.get(sigla));
	}

	/**
	 * Builds the items of one resource for the given users or groups. It then marks each item
	 * changeable according to the logged user's pass-on right.
	 */
	private Collection<ItemAcesso> getItensAcessoFolha(String resourceID, Collection<BigDecimal> usuarios, String modoAcesso) throws Exception {
		JdbcWrapper jdbc = null;
		
		try {
			BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
			
			Map<String, ItemAcesso> acessosFolha = null;
			if( "grupo".equalsIgnoreCase(modoAcesso) ) {
				Collection<BigDecimal> grupos = usuarios;
				acessosFolha = buildItensAcessoGrupo(resourceID, grupos);
			}
			else {
				acessosFolha = buildItensAcesso(resourceID, usuarios);
			}
			
			//obtem se o usuário logado (criador da permissão) pode repassar - caso contrario ele não pode alterar a permissão de acesso
			Map<String, ItemAcesso> acessosFolhaUsuLogado = buildItensAcesso(resourceID, Arrays.asList(codUsuLogado));
			
			// Items the logged user has no entry for keep podeAlterar false, the field default.
			for (ItemAcesso itemAcesso : acessosFolha.values()) {
				ItemAcesso acessoFolhaUsuLogado = acessosFolhaUsuLogado.get(itemAcesso.sigla);
				if (acessoFolhaUsuLogado != null) {
					itemAcesso.podeAlterar = acessoFolhaUsuLogado.repassar;
				}
			}
			
			return acessosFolha.values();
		} 
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Loads a group authorization only when exactly one group is given. Otherwise auth is null and
	 * the items carry no state.
	 */
	private Map<String, ItemAcesso> buildItensAcessoGrupo(String resourceID, Collection<BigDecimal> grupos) throws Exception {
		MGEAuthorizationManager.MGEResourceAuthorization resAuth = null;
		if (grupos.size() == 1) {
			resAuth = MGEAuthorizationManager.getMGEResourceGroupAuthorization(resourceID, grupos.iterator().next());
		}
		
		return buildItensAcesso(resourceID, resAuth);
	}

	private Map<String, ItemAcesso> buildItensAcesso(String resourceID, Collection<BigDecimal> usuarios) throws Exception {
		MGEAuthorizationManager.MGEResourceAuthorization resAuth = null;
		// Same single-code rule for users. Several users give null authorization, so their
		// combined state is not shown.
		if (usuarios.size() == 1) {
			resAuth = MGEAuthorizationManager.getMGEResourceAuthorization(resourceID, usuarios.iterator().next());
		}
		
		return buildItensAcesso(resourceID, resAuth);
	}
	
	/**
	 * Builds the items of one resource: standard items first, in acessosPadroes order, then the
	 * resource's special items, then special items inherited from the original screen of a
	 * variation.
	 */
	private Map<String, ItemAcesso> buildItensAcesso(String resourceID, MGEAuthorizationManager.MGEResourceAuthorization auth) throws Exception {
		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
		
		boolean hideCrudOperations = hideCrudOperationsByResourceId(resourceID, coreFacade);
		
		// Primeiro cria todos os acessos padrões e alimenta com os dados de acesso
		Map<String, ItemAcesso> acessos = new LinkedHashMap<String, ItemAcesso>();
		for (Entry<String, String> entry : acessosPadroes.entrySet()) {
			
			// When the control hides CRUD operations, every standard item is skipped and only
			// special items remain.
			if (hideCrudOperations) {
				continue;
			}
			
			MGEAuthorizationManager.Dominio dominio = null;
			if (CONTROLE_POR_PARAM.containsKey(entry.getKey()) && !permiteUtilizarAcesso(entry.getKey())) {
				continue;
			}
			
			else if (auth != null) {
				dominio = auth.getDominio(entry.getKey());
			}
			
			ItemAcesso itemAcesso = new ItemAcesso();
			itemAcesso.idAcesso = resourceID;
			itemAcesso.sigla = entry.getKey();
			itemAcesso.descricao = entry.getValue();
			if (dominio != null) {
				itemAcesso.grupo = dominio.grupo;
				// Pass-on shows true also when only the group's domain allows it, matching the
				// check in atualizarPermissaoAcesso.
				itemAcesso.repassar = dominio.repassar || (dominio.dominioGrupo != null && dominio.dominioGrupo.repassar);
				itemAcesso.permissao = dominio.permissao;
			}
			
			acessos.put(itemAcesso.sigla, itemAcesso);
		}
		
		// depois retorna os acessos especiais da permissão em um grupo ou usuário
		Collection<DynamicVO> acessoEspeciais = coreFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.ItemAcesso", "this.idAcesso = ?", new Object[] { resourceID }));
	
		// Special items are keyed by their sigla as built, so one with the same key as a standard
		// item replaces it in the map. Siglas switched off by parameter are skipped.
		for (Iterator<DynamicVO> acessoEspeciaisIterator = acessoEspeciais.iterator(); acessoEspeciaisIterator.hasNext();)
		{
			ItemAcessoVO itemAcessoVO = (ItemAcessoVO) acessoEspeciaisIterator.next();
			String sigla = itemAcessoVO.getSigla().trim();
						
			if( MGEAuthorizationManager.isAcessoEspecialParamDesligado(sigla) )
				continue;
							
			ItemAcesso itemAcesso = buildItemAcessoEspecial(resourceID, itemAcessoVO, auth);
			acessos.put(itemAcesso.sigla, itemAcesso);
		}
		
		// se o acesso for uma variação, inclui os parâmetros especiais da tela original também
		Matcher mVariacaoTela = regexVariacaoTela.matcher(resourceID);
		if (mVariacaoTela.find()) {
			String origResourceID = resourceID.substring(0, mVariacaoTela.start());
			
			Collection<DynamicVO> origAcessoEspeciais = coreFacade.findByDynamicFinderAsVO(new FinderWrapper("dd.ItemAcesso", "this.idAcesso = ?", new Object[] { origResourceID }));
	
			for (Iterator<DynamicVO> origAcessoEspeciaisIterator = origAcessoEspeciais.iterator(); origAcessoEspeciaisIterator.hasNext();)
			{
				ItemAcessoVO itemAcessoVO = (ItemAcessoVO) origAcessoEspeciaisIterator.next();
				String sigla = itemAcessoVO.getSigla().trim();
				
				if( MGEAuthorizationManager.isAcessoEspecialParamDesligado(sigla) )
					continue;
				
				// Inherited siglas already present are skipped. Added items keep the variation's
				// resourceID as idAcesso.
				if (acessos.containsKey(sigla)) {
					continue;
				}
								
				ItemAcesso itemAcesso = buildItemAcessoEspecial(resourceID, itemAcessoVO, auth);
				acessos.put(sigla, itemAcesso);
			}
		}
		
		
		return acessos;
	}

	/**
	 * True only when the control found for the resource has property hideCrudOperations equal to
	 * "true", ignoring case. It creates the WorkspaceHelper on first use and keeps it in the
	 * JapeSession for later calls.
	 */
	private boolean hideCrudOperationsByResourceId(String resourceID, EntityFacade coreFacade) throws Exception {
		WorkspaceHelper workspaceHelper = (WorkspaceHelper) JapeSession.getProperty("br.com.meldaria.modelcore.workspace.helper");
		
		if (workspaceHelper == null) {
			workspaceHelper = new WorkspaceHelper(coreFacade.getJdbcWrapper());
			JapeSession.putProperty("br.com.meldaria.modelcore.workspace.helper", workspaceHelper);
		}
		
		boolean hideCrudOperations = false;
		WorkspaceHelper.Controle controle = workspaceHelper.getControleByID(resourceID);
		
		if (controle != null) {
			String valuePropriedade = controle.getPropriedade("hideCrudOperations");
			hideCrudOperations = valuePropriedade != null && "true".equalsIgnoreCase(valuePropriedade);
		}
		
		return hideCrudOperations;
	}

	/**
	 * Builds a special item flagged especial. With null auth or no domain for the sigla,
	 * permission, group and pass-on stay false.
	 */
	private ItemAcesso buildItemAcessoEspecial(String resourceID, ItemAcessoVO itemAcessoVO, MGEAuthorizationManager.MGEResourceAuthorization auth) {
		MGEAuthorizationManager.Dominio dominio = null;
		if (auth != null) {
			dominio = auth.getDominio(itemAcessoVO.getSigla());
		}
		
		ItemAcesso itemAcesso = new ItemAcesso();
		itemAcesso.idAcesso = resourceID;
		itemAcesso.sigla = itemAcessoVO.getSigla();
		itemAcesso.descricao = itemAcessoVO.getDescricao();
		itemAcesso.especial = true;
		if (dominio != null) {
			itemAcesso.grupo = dominio.grupo;
			itemAcesso.repassar = dominio.repassar || (dominio.dominioGrupo != null && dominio.dominioGrupo.repassar);
			itemAcesso.permissao = dominio.permissao;
		}
		
		return itemAcesso;
	}

	
	//Pegar entidades
	
	public void getEntidadesAcesso( ServiceContext ctx ) throws MGEModelException
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			// The request is parsed before the session is opened. Each item needs either
			// resourceID or a required nuControle.
			Element itensElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "itens");
			
			String modoAcesso = XMLUtils.getRequiredAttributeAsString(itensElem, "modoAcesso");
			boolean semAcesso = XMLUtils.getAttributeAsBoolean(itensElem, "semAcesso");
			boolean considerarAcessoNegado = XMLUtils.getAttributeAsBoolean(itensElem, "considerarAcessoNegado");
			
			List<Element> itensList = itensElem.getChildren();
			Set<String> resourceIDs = new HashSet<String>();
			List<BigDecimal> nuControles = new ArrayList<BigDecimal>();
			for( Element itemElem : itensList )
			{
				String resourceID = XMLUtils.getAttributeAsString(itemElem, "resourceID");
				if (resourceID != null) {
					resourceIDs.add(resourceID);
				}
				else {
					nuControles.add(XMLUtils.getRequiredAttributeAsBigDecimal(itemElem, "nuControle"));
				}
			}

			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// This connection is opened explicitly because the native queries below run on it.
			jdbc.openSession();
			
			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			BigDecimal codGrupoLogado = ((AuthenticationInfo) ctx.getAutentication()).getGroupID();
			NativeSql queResourceIDsFolhas = new NativeSql(jdbc);
			queResourceIDsFolhas.setReuseStatements(true);
			queResourceIDsFolhas.loadSql(this.getClass(), "ControleAcessoSPBean_queResourceIDsFolhas.sql");
			
			for (BigDecimal nuControle : nuControles) {
				resourceIDs.addAll(getResourceIDsFolhas(nuControle, queResourceIDsFolhas));
			}

			// EntidadeAcessoData compares by id only, so a code returned more than once appears
			// once, in query order.
			Set<EntidadeAcessoData> entidadeAcessoList = new LinkedHashSet<EntidadeAcessoData>();
			
			if( "usuario".equals(modoAcesso) )
			{
				ResultSet rsQueUsuarios = null;
				if (semAcesso) {
					NativeSql queUsuariosSemAcesso = new NativeSql(jdbc);
					queUsuariosSemAcesso.setReuseStatements(true);
					queUsuariosSemAcesso.loadSql(this.getClass(), "ControleAcessoSPBean_queUsuariosSemAcesso.sql");
					// The caller's code is bound to the query that finds users without access.
					queUsuariosSemAcesso.setNamedParameter("CODUSULOGADO", codUsuLogado);					
					
					// The ${IDSACESSO} placeholder in the loaded SQL is replaced by an IN clause
					// on PER.IDACESSO listing every resolved resource ID.
					String inClause = SQLUtils.buildINClauseByValues ("PER.IDACESSO", resourceIDs, 1000, true);
					StringUtils.replaceString ("${IDSACESSO}", inClause, queUsuariosSemAcesso.getSqlBuf(), true);
					
					// Replacing the text PER.ACESSO != '0' with 1 = 1 removes that filter, so rows
					// whose stored bitmap is "0" also count. This works only if the SQL file
					// contains that exact text, and it is applied in user mode only.
					if (considerarAcessoNegado) {
						StringUtils.replaceString ("PER.ACESSO != '0'", "1 = 1", queUsuariosSemAcesso.getSqlBuf(), true);
					}
					
					rsQueUsuarios = queUsuariosSemAcesso.executeQuery();
				}
				else {
					NativeSql queUsuariosComAcesso = new NativeSql(jdbc);
					queUsuariosComAcesso.setReuseStatements(true);
					queUsuariosComAcesso.loadSql(this.getClass(), "ControleAcessoSPBean_queUsuariosComAcesso.sql");
					
					String inClause = SQLUtils.buildINClauseByValues ("PER.IDACESSO", resourceIDs, 1000, true);
					StringUtils.replaceString ("${IDSACESSO}", inClause, queUsuariosComAcesso.getSqlBuf(), true);
					
					if (considerarAcessoNegado) {
						StringUtils.replaceString ("PER.ACESSO != '0'", "1 = 1", queUsuariosComAcesso.getSqlBuf(), true);
					}
					
					rsQueUsuarios = queUsuariosComAcesso.executeQuery();
				}
				
				while (rsQueUsuarios.next())
				{
					EntidadeAcessoData usuario = new EntidadeAcessoData();
					usuario.id = rsQueUsuarios.getBigDecimal("CODUSU");
					usuario.descricao = rsQueUsuarios.getString("NOMEUSU");
					usuario.tipo = "usuario";
					// The user's group name is returned as agrupamento so the client can group
					// users.
					usuario.agrupamento = rsQueUsuarios.getString("NOMEGRUPO");
					entidadeAcessoList.add(usuario);
				}
			}
			else if( "grupo".equals(modoAcesso) )
			{
				ResultSet rsQueGrupos = null;
				if (semAcesso) {
					NativeSql queGruposComAcesso = new NativeSql(jdbc);
					queGruposComAcesso.setReuseStatements(true);
					queGruposComAcesso.loadSql(this.getClass(), "ControleAcessoSPBean_queGruposSemAcesso.sql");
					// The caller's group code is bound to the query that finds groups without
					// access.
					queGruposComAcesso.setNamedParameter("CODGRUPOUSULOGADO", codGrupoLogado);
						
					String inClause = SQLUtils.buildINClauseByValues ("PER.IDACESSO", resourceIDs, 1000, true);
					StringUtils.replaceString ("${IDSACESSO}", inClause, queGruposComAcesso.getSqlBuf(), true);
					
					rsQueGrupos = queGruposComAcesso.executeQuery();
				}
				else {
					NativeSql queGruposComAcesso = new NativeSql(jdbc);
					queGruposComAcesso.setReuseStatements(true);
					queGruposComAcesso.loadSql(this.getClass(), "ControleAcessoSPBean_queGruposComAcesso.sql");
					
					String inClause = SQLUtils.buildINClauseByValues ("PER.IDACESSO", resourceIDs, 1000, true);
					StringUtils.replaceString ("${IDSACESSO}", inClause, queGruposComAcesso.getSqlBuf(), true);
		
					rsQueGrupos = queGruposComAcesso.executeQuery();
				}
								
				while (rsQueGrupos.next())
				{
					EntidadeAcessoData grupo = new EntidadeAcessoData();
					grupo.id = rsQueGrupos.getBigDecimal("CODGRUPO");
					grupo.descricao = rsQueGrupos.getString("NOMEGRUPO");
					grupo.tipo = "grupo";
					entidadeAcessoList.add(grupo);
				}
			}
			else
				throw SKError.registry(TSLevel.ERROR, "CORE_E00317", new OperationNotSupportedException("Modo de acesso <b>" + modoAcesso + "</b> n\u00e3o suportado."));
			
			Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(entidadeAcessoList));
			
		} catch ( Exception e ) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Expands a control number into the resource IDs of its leaves. A row with both a resource ID
	 * and an onclick is a leaf. Any other row is treated as a branch and expanded in turn. The
	 * result may hold duplicates, which callers drop by putting it in a Set.
	 */
	private Collection<String> getResourceIDsFolhas(BigDecimal nuControlePai, NativeSql nativeSql) throws Exception
	{
		Collection<String> resourceIDsFolhas = new ArrayList<String>();
		
		nativeSql.setNamedParameter("NUCONTROLE", nuControlePai);
		ResultSet rs = nativeSql.executeQuery();
		Collection<BigDecimal> filhosGalho = new ArrayList<BigDecimal>();
		// The query's columns are read by position: 1 is the child control number, 2 the resource
		// ID and 3 the onclick. Empty strings count as null.
		while (rs.next()) {
			BigDecimal nuControle = rs.getBigDecimal(1);
			String resourceId = StringUtils.getEmptyAsNull(rs.getString(2));
			String onclick = StringUtils.getEmptyAsNull(rs.getString(3));
		
			if (onclick != null && resourceId != null) {
				resourceIDsFolhas.add(resourceId);
			}
			else {
				filhosGalho.add(nuControle);
			}
		}
		// All rows are read and the cursor is closed before recursing, because the recursion runs
		// the same NativeSql again with a new NUCONTROLE.
		rs.close();
		
		for (BigDecimal nuControle : filhosGalho) {
			resourceIDsFolhas.addAll(getResourceIDsFolhas(nuControle, nativeSql));
		}
		
		return resourceIDsFolhas;
	}

	/**
	 * Returns the button action items of one control for the users or groups in the request.
	 */
	public void getPermissaoBotaoAcao( ServiceContext ctx ) throws MGEModelException
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			Element permissaoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "permissao");			
			Element itemElem = XMLUtils.getRequiredChild(permissaoElem, "item");
			// The control number is optional; with none, the TRDPCO lookup has nothing to match.
			BigDecimal nuControle = XMLUtils.getAttributeAsBigDecimal(itemElem, "nuControle");
			
			List<ItemAcesso> itensAcesso = getItemAcessos(jdbcWrapper, nuControle, permissaoElem, dwfEntityFacade);
			
			Gson gson = new Gson();
			XMLUtils.addCDATAContentElement(ctx.getBodyElement(), "json", gson.toJson(itensAcesso));

		} catch ( Exception e ) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}

	/**
	 * Reads the control's TRDPCO settings and chooses the entity instances whose action buttons
	 * are listed. The items are then built through getItensAcesso.
	 */
	private List<ItemAcesso> getItemAcessos(JdbcWrapper jdbcWrapper, BigDecimal nuControle, Element permissaoElem, EntityFacade dwfEntityFacade) throws Exception {
		NativeSql queryGetInstancia = new NativeSql(jdbcWrapper);
		
		queryGetInstancia.appendSql(" SELECT ");
		queryGetInstancia.appendSql("     NOME, ");
		queryGetInstancia.appendSql("     VALOR ");
		queryGetInstancia.appendSql(" FROM ");
		queryGetInstancia.appendSql("     TRDPCO ");
		queryGetInstancia.appendSql(" WHERE ");
		queryGetInstancia.appendSql("     (NOME = 'entityName' OR NOME = 'resourceID' OR NOME = 'mostrarPermissoesDeAcoesDasEntidadesRelacionadas' OR NOME = 'ignorarPermissoesDeAcoesDasEntidadesRelacionadas') AND ");
		queryGetInstancia.appendSql("     NUCONTROLE = :NUCONTROLE");
		
		queryGetInstancia.setNamedParameter("NUCONTROLE", nuControle);
		
		ResultSet rs = queryGetInstancia.executeQuery();
		String mainEntity = null;
		String baseResourceID = null;
		// Related entities are shown unless the property is present with a value other than
		// "true".
		Boolean mostrarPermissoesDeAcoesDasEntidadesRelacionadas = true;
		Collection<String> entidadesIgnorarAcoes = new ArrayList<>();
		
		while( rs.next() )
		{
			if ("entityName".equals(rs.getString("NOME")))
				mainEntity = rs.getString("VALOR");
			else if ("resourceID".equals(rs.getString("NOME")))
				baseResourceID = rs.getString("VALOR");
			else if ("mostrarPermissoesDeAcoesDasEntidadesRelacionadas".equals(rs.getString("NOME")))
				mostrarPermissoesDeAcoesDasEntidadesRelacionadas = "true".equals(rs.getString("VALOR"));
			else if ("ignorarPermissoesDeAcoesDasEntidadesRelacionadas".equals(rs.getString("NOME"))) {
				// Comma-separated entity names whose actions are left out. A non-empty list
				// replaces the show/hide flag.
				String entidades = StringUtils.getEmptyAsNull(rs.getString("VALOR"));
				if (entidades != null) {
					entidadesIgnorarAcoes.addAll(StringUtils.buildTokens(entidades, ",", new StringUtils.TokenBuilder() {
								@Override
								public Object buildToken(String token) {
									return StringUtils.getNullAsEmpty(token);
								}
					}));
				}
			}
		}

		String modoAcesso = XMLUtils.getRequiredAttributeAsString(permissaoElem, "modoAcesso");
		List<BigDecimal> usuariosOuGrupos = new ArrayList<BigDecimal>();
		// Unlike the update, the code list is optional here. Items get state only when exactly one
		// code is sent.
		Element usuariosOuGruposElem = permissaoElem.getChild("usuariosOuGrupos");
		if (usuariosOuGruposElem != null) {
			List<Element> usuariosOuGruposList = usuariosOuGruposElem.getChildren();
			for( Element usuarioOuGrupoElem : usuariosOuGruposList )
			{
				usuariosOuGrupos.add(XMLUtils.getRequiredAttributeAsBigDecimal(usuarioOuGrupoElem, "value"));
			}
		}
		
		Collection<String> instancias = new ArrayList<String>();
		// Without an entity name the instances come from the grids of the dashboard that the
		// control's onclick points to.
		if (mainEntity == null)
		{
			instancias.addAll(getEntitiesFromDashBoard(nuControle, dwfEntityFacade));
		}
		else {
			instancias.add(mainEntity);
			Collection<String> references = DataDictionaryUtils.getOneToManyRelationship(dwfEntityFacade, mainEntity, true);
			
			// A non-empty ignore list keeps every related entity not named in it, whatever the
			// show flag says.
			if (!entidadesIgnorarAcoes.isEmpty()) {
				for (String ref : references) {
					if (!entidadesIgnorarAcoes.contains(ref)) {
						instancias.add(ref);
					}
				}
			}
			else if (mostrarPermissoesDeAcoesDasEntidadesRelacionadas){
				instancias.addAll(references);
			}
		}
		
		List<ItemAcesso> itensAcesso = getItensAcesso(dwfEntityFacade, baseResourceID, modoAcesso, usuariosOuGrupos, instancias);
		
		return itensAcesso;
	}

	/**
	 * Collects the access-controlled action buttons of the given instances, sorted by description
	 * and with duplicates dropped. With no instances it falls back to a search on RESOURCEID using
	 * the base resource ID. With neither, the list is empty.
	 */
	private List<ItemAcesso> getItensAcesso(EntityFacade dwfEntityFacade, String baseResourceID, String modoAcesso, List<BigDecimal> usuariosOuGrupos, Collection<String> instancias) throws Exception {
		List<ItemAcesso> itensAcesso = new ArrayList<ItemAcesso>();
		if (instancias.size() > 0)
		{
			// When a base resource ID exists, each query also matches buttons of that resource.
			// Those rows repeat for every instance and are removed by the contains check.
			String query = "(this.NOMEINSTANCIA = ?" + ((baseResourceID != null) ? " OR this.RESOURCEID = ?" : "") + ") AND this.CONTROLAACESSO = 'S'";
			for (String instancia : instancias) 
			{
				Object[] params = (baseResourceID != null) ? new Object[] { instancia,  baseResourceID } : new Object[] { instancia };
				FinderWrapper finder = new FinderWrapper ("BotaoAcao", query, params);
				finder.setOrderBy("DESCRICAO ASC");
				
				Collection<DynamicVO> actions = dwfEntityFacade.findByDynamicFinderAsVO(finder);
				
				for (DynamicVO act : actions)
				{
					ItemAcesso itemAcesso = buildItemAcesso (act, baseResourceID, modoAcesso, usuariosOuGrupos);
					// contains uses ItemAcesso.equals, which compares description and idAcesso
					// only.
					if (!itensAcesso.contains(itemAcesso)) {
						itensAcesso.add(itemAcesso);
					}
				}
			}
		}
		else if (baseResourceID != null)
		{
			FinderWrapper finder = new FinderWrapper ("BotaoAcao", "(this.RESOURCEID like '%?%') AND this.CONTROLAACESSO = 'S'", new Object[] { baseResourceID });
			finder.setOrderBy("DESCRICAO ASC");
			
			Collection<DynamicVO> actions = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			
			for (DynamicVO act : actions)
			{
				ItemAcesso itemAcesso = buildItemAcesso (act, baseResourceID, modoAcesso, usuariosOuGrupos);
				if (!itensAcesso.contains(itemAcesso)) {
					itensAcesso.add(itemAcesso);
				}
			}
		}
		return itensAcesso;
	}

	private ItemAcesso buildItemAcesso(DynamicVO act, String baseResourceID, String modoAcesso, List<BigDecimal> usuariosOuGrupos) throws Exception {
		ItemAcesso itemAcesso = new ItemAcesso();
		itemAcesso.sigla = "C";
		// Example: base "R" and IDBTNACAO 12 give "R.12". A null base gives ".12".
		itemAcesso.idAcesso = (baseResourceID != null ? baseResourceID : "" ) + "." + act.getProperty("IDBTNACAO");
		itemAcesso.descricao = act.asString("DESCRICAO");
		itemAcesso.podeAlterar = true;				
		
		// Authorization is read only for a single user or group. The button's state lives in
		// domain C, which atualizarPermissaoBotaoAcao writes at index 4.
		if (usuariosOuGrupos.size() == 1)
		{
			MGEAuthorizationManager.MGEResourceAuthorization auth;	
			if( "grupo".equals(modoAcesso) ) {
				auth = MGEAuthorizationManager.getMGEResourceGroupAuthorization(itemAcesso.idAcesso, usuariosOuGrupos.iterator().next());
			} else {
				auth = MGEAuthorizationManager.getMGEResourceAuthorization(itemAcesso.idAcesso, usuariosOuGrupos.iterator().next());
			}
			
			MGEAuthorizationManager.Dominio dominio = auth.getDominio("C");
			if (dominio != null) {
				itemAcesso.grupo = dominio.grupo;
				// Unlike screen items, pass-on here reflects only the own domain and ignores the
				// group's domain.
				itemAcesso.repassar = dominio.repassar;
				itemAcesso.permissao = dominio.permissao;
			}
		}
		
		return itemAcesso;
	}
	
	/**
	 * Returns the action button permissions of one dashboard for one user or group, as a JSON
	 * array with S/N flags added under "result".
	 */
	public void getPermissaoBotaoAcaoDashboard( ServiceContext ctx ) throws MGEModelException
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbcWrapper = null;

		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();

			// NUDSB, modoAcesso and usuarioOuGrupo are read as attributes of the request body
			// element.
			BigDecimal codDashBoard = XMLUtils.getRequiredAttributeAsBigDecimal(ctx.getRequestBody(), "NUDSB");
			String modoAcesso = XMLUtils.getRequiredAttributeAsString(ctx.getRequestBody(), "modoAcesso");
			List<BigDecimal> usuariosOuGrupos = new ArrayList<BigDecimal>();
			
			BigDecimal usuarioOuGrupo = XMLUtils.getRequiredAttributeAsBigDecimal(ctx.getRequestBody(), "usuarioOuGrupo");
			usuariosOuGrupos.add(usuarioOuGrupo);			
			
			// The dashboard code is appended to the base ID. Example: NUDSB 5 gives an ID ending
			// in ".gol.5", so action 12 becomes that ID plus ".12".
			String baseResourceID = String.format("br.com.meldaria.menu.adicional.gol.%s", codDashBoard);
			Collection<String> instancias = new ArrayList<String>();
			instancias.addAll(getEntitiesFromDashBoardByCodDashboard(codDashBoard, dwfEntityFacade));
			
			List<ItemAcesso> itensAcesso = getItensAcesso(dwfEntityFacade, baseResourceID, modoAcesso, usuariosOuGrupos, instancias);
			
			JsonArray result = new JsonArray();
			for (ItemAcesso itemAcesso : itensAcesso) {
				JsonObject jsonObject = new JsonObject();
				jsonObject.add("DESCRICAO", new JsonPrimitive(itemAcesso.descricao));
				jsonObject.add("PERMISSAO", new JsonPrimitive(itemAcesso.permissao ? "S" : "N"));
				jsonObject.add("USARDOGRUPO", new JsonPrimitive(itemAcesso.grupo ? "S" : "N"));
				jsonObject.add("IDACESSO", new JsonPrimitive(itemAcesso.idAcesso));
				result.add(jsonObject);
			}
			
			// The response is the request's JSON body with "result" added to it.
			ctx.getJsonRequestBody().add("result", result);
			ctx.setJsonResponse(ctx.getJsonRequestBody());
		} catch ( Exception e ) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbcWrapper);
		}
	}
	
	/**
	 * Finds the dashboard a menu control opens and returns the entity names of its grids. If the
	 * onclick names no dashboard, it returns an empty set.
	 */
	private Collection<String> getEntitiesFromDashBoard(BigDecimal nuControle, EntityFacade dwfFacade) throws Exception
	{
		String onclick  = null;
		JdbcWrapper jdbcWrapper = null;
		try
		{
			jdbcWrapper = dwfFacade.getJdbcWrapper();
			NativeSql queryGetInstancia = new NativeSql(jdbcWrapper);
			
			queryGetInstancia.appendSql(" SELECT ");
			queryGetInstancia.appendSql("     ONCLICK ");
			queryGetInstancia.appendSql(" FROM ");
			queryGetInstancia.appendSql("     TRDEVE ");
			queryGetInstancia.appendSql(" WHERE ");
			queryGetInstancia.appendSql("     NUCONTROLE = :NUCONTROLE");
			
			queryGetInstancia.setNamedParameter("NUCONTROLE", nuControle);
			
			ResultSet rs = queryGetInstancia.executeQuery();
			
			if( rs.next() )
			{
				onclick = rs.getString("ONCLICK");
			}
						
			rs.close();
		}
		finally
		{
			// The connection is closed here, before the dashboard layout is loaded.
			JdbcWrapper.closeSession(jdbcWrapper);
		}
		
		// Takes the number after the first "nuDsb=" up to the next "&". Example: "x?nuDsb=42&y=1"
		// gives 42.
		if( (onclick != null) && (onclick.matches(".*nuDsb=\\d+.*"))) {
			String part = onclick.split("nuDsb=")[1].split("&")[0];
			BigDecimal codDashboard = new BigDecimal(part);
			
			return getEntitiesFromDashBoardByCodDashboard(codDashboard, dwfFacade);
		}
		else
			return new HashSet<String>();		
	}
	
	/**
	 * Collects the distinct non-empty entityName values of every grid in every gadget of the
	 * dashboard's layout that survives the licence filter.
	 */
	private Set<String> getEntitiesFromDashBoardByCodDashboard(BigDecimal codDashboard, EntityFacade dwfFacade) throws Exception {
		Element layoutElement = getDashboardLayout(codDashboard, dwfFacade);
		
		Set<String> entitiesFromDashBoard = new HashSet<String>();
		
		if (layoutElement != null)
		{
			// Containers dropped here are not searched, so their gadgets' entities are left out.
			removeNotLicensedGadgets(layoutElement);
			Collection<Element> gadgetList = XMLUtils.SimpleXPath.selectNodes(layoutElement, "container//gadget");
			
			for (Element gadgetElement : gadgetList)
			{
				BigDecimal nuGdg = XMLUtils.getRequiredAttributeAsBigDecimal(gadgetElement, "id");
				Element gadgetElem = null;
				
				// A negative id refers to an embedded gadget. A non-negative id is a Gadget row
				// whose CONFIG goes through DashboardDecriptUtils.dashboardDecript before it is
				// parsed.
				if (nuGdg.longValue() < 0) {// gadget embeddido
					Element embeddedGadgetElement = EmbeddedUtils.getEmbeddedGadget(nuGdg, "UTF-8");
					gadgetElem = XMLUtils.getRequiredChild(embeddedGadgetElement, "gadget");
				}
				else { // gadget do banco
					DynamicVO gadgetVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Gadget", nuGdg);
					gadgetElem = XMLUtils.buildDocumentFromString(DashboardDecriptUtils.dashboardDecript(gadgetVO.asClob("CONFIG"))).getRootElement();
				}
				
				
				Collection<Element> gridList = XMLUtils.SimpleXPath.selectNodes(gadgetElem, "level//grid");

				for (Element gridElement : gridList) {
					// Empty entity names are skipped.
					String entityName = XMLUtils.getAttributeAsString(gridElement, "entityName", true);

					if (!StringUtils.isEmpty(entityName)) {
						entitiesFromDashBoard.add(entityName);
					}
				}
			}
		}
		
		return entitiesFromDashBoard;
	}
	
	private void removeNotLicensedGadgets(Element layoutElement) {
		// Only under this profile check, each container with an optID that the profile manager
		// does not report as licensed is removed from its parent in the layout tree.
		if (ApplicationProfileManager.getInstance().isJivaW()) {
			Collection<Element> gadgetContainerList = XMLUtils.SimpleXPath.selectNodes(layoutElement, "//container");
			
			for (Element gadgetContainer : gadgetContainerList) {
				BigDecimal optID = XMLUtils.getAttributeAsBigDecimal(gadgetContainer, "optID");
				
				if (optID != null && !ApplicationProfileManager.getInstance().isSasLicensedProduct(optID.toString())) {
					gadgetContainer.getParentElement().removeContent(gadgetContainer);
				}
			}
		}
	}
	
	/**
	 * Retorna o xml do layout da dashboard
	 */
	private Element getDashboardLayout(BigDecimal codDashboard, EntityFacade dwfFacade) throws Exception
	{
		Element layoutElement = null;
		
		DynamicVO dashboardVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("Dashboard", codDashboard);
		char[] layoutClob = dashboardVO.asClob("LAYOUT");
		// Returns null when the LAYOUT CLOB is null or the text is empty.
		if (layoutClob == null)
			return null;
		
		String layout = new String (layoutClob);
		if (!StringUtils.isEmpty(layout))
		{
			// The root is cloned so the caller gets an element detached from the parsed document
			// and free to change, as removeNotLicensedGadgets does.
			layoutElement = (Element) XMLUtils.buildDocumentFromString(layout).getRootElement().clone();
		}
		
		return layoutElement;
	}

	/**
	 * Writes domain C (index 4, bits 9-11) for each button access ID and each listed user or
	 * group. It creates the row when none exists.
	 */
	public void atualizarPermissaoBotaoAcao( ServiceContext ctx ) throws MGEModelException
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = coreFacade.getJdbcWrapper();

			BigDecimal codUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			BigDecimal codGrupoUsuLogado = ((AuthenticationInfo) ctx.getAutentication()).getGroupID();

			Element permissaoElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "permissao");

			List<BigDecimal> codigoUsuariosOuGrupos = new ArrayList<BigDecimal>();
			List<Element> usuariosOuGruposList = XMLUtils.getRequiredChild(permissaoElem, "usuariosOuGrupos").getChildren();
			for( Element usuarioOuGrupoElem : usuariosOuGruposList )
			{
				BigDecimal codUsu  = XMLUtils.getRequiredAttributeAsBigDecimal(usuarioOuGrupoElem, "value");
				codigoUsuariosOuGrupos.add(codUsu);
			}

			boolean modoGrupo = "grupo".equalsIgnoreCase(XMLUtils.getRequiredAttributeAsString(permissaoElem, "modoAcesso"));
			
			List<Element> acessosList = XMLUtils.getRequiredChild(permissaoElem, "acessos").getChildren();
			for( Element acessoElem : acessosList )
			{
				String idAcesso  = XMLUtils.getRequiredAttributeAsString(acessoElem, "idAcesso");
				boolean permissao  = XMLUtils.getAttributeAsBoolean(acessoElem, "permissao");
				boolean grupo  = XMLUtils.getAttributeAsBoolean(acessoElem, "grupo");
				boolean repassar = XMLUtils.getAttributeAsBoolean(acessoElem, "repassar");

				for (BigDecimal codigo : codigoUsuariosOuGrupos) {										
					BigDecimal codUsu = BigDecimal.ZERO;
					BigDecimal codGrupo = BigDecimal.ZERO;
					if (modoGrupo) {
						codGrupo = codigo;
						// Group mode refuses the caller's own group with CORE_E00319.
						if (codGrupo.intValue() == codGrupoUsuLogado.intValue())
							throw SKError.registry(TSLevel.ERROR, "CORE_E00319", new OperationNotSupportedException("N\u00e3o \u00e9 permitido alterar os acessos de seu pr\u00f3prio grupo de usu\u00e1rio."));
					} else {
						codUsu = codigo;
						// User mode refuses the caller's own user with CORE_E00318. Unlike
						// atualizarPermissaoAcesso, code 0 gets no exemption.
						if (codUsu.intValue() == codUsuLogado.intValue())
							throw SKError.registry(TSLevel.ERROR, "CORE_E00318", new OperationNotSupportedException("N\u00e3o \u00e9 permitido alterar os acessos de seu pr\u00f3prio usu\u00e1rio."));
					}
					
					PersistentLocalEntity permissaoEntity = null;
					PermissaoVO permissaoVO = null;
					try
					{
						permissaoEntity = coreFacade.findEntityByPrimaryKey("dd.Permissao", new Object[]  {idAcesso, codUsu, codGrupo });
						permissaoVO = (PermissaoVO) permissaoEntity.getValueObject();
					}
					catch (FinderException e)
					{
						// No row yet: a default value object is filled in and created below
						// instead of updated.
						permissaoVO = (PermissaoVO) coreFacade.getDefaultValueObjectInstance("dd.Permissao");
					}

					// A null acesso parses as 0. Example: a new row with permissao true, repassar
					// false and grupo false gets only bit 9 set, stored as "200".
					BigInteger bitmapAtualizado = gerarNovoBitsAcesso(new BigInteger(permissaoVO.getAcesso() == null ? "0" : permissaoVO.getAcesso(), 16), 4, new MGEAuthorizationManager.Dominio(permissao, repassar, grupo), true);
					permissaoVO.setCodGrupo(codGrupo);
					permissaoVO.setCodUsu(codUsu);
					permissaoVO.setIdAcesso(idAcesso);
					permissaoVO.setAcesso(bitmapAtualizado.toString(16));
					
					// permissaoEntity is still null only when the lookup failed, which tells
					// creation apart from update.
					if (permissaoEntity == null) {
						permissaoEntity = coreFacade.createEntity("dd.Permissao", permissaoVO);	
					} else {
						permissaoEntity.setValueObject(permissaoVO);
					}
				}
			}
		} catch ( Exception e ) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * One access entry sent to the client as JSON. grupo, repassar and permissao hold the stored
	 * state, especial marks items from dd.ItemAcesso, and podeAlterar tells whether the logged
	 * user may change it.
	 */
	private class ItemAcesso {
		String sigla;
		String idAcesso;
		String descricao;
		boolean grupo;
		boolean repassar;
		boolean permissao;
		boolean especial;
		boolean podeAlterar;
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((descricao == null) ? 0 : descricao.hashCode());
			result = prime * result + ((idAcesso == null) ? 0 : idAcesso.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ItemAcesso other = (ItemAcesso) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (descricao == null) {
				if (other.descricao != null)
					return false;
			} else if (!descricao.equals(other.descricao))
				return false;
			if (idAcesso == null) {
				if (other.idAcesso != null)
					return false;
			} else if (!idAcesso.equals(other.idAcesso))
				return false;
			return true;
		}
		@Override
		public String toString() {
			return new StringBuilder()
					.append("ItemAcesso [ ")
					.append("sigla: ").append(sigla).append("\n")
					.append("idAcesso: ").append(idAcesso).append("\n")
					.append("descricao: ").append(descricao).append("\n")
					.append("grupo: ").append(grupo).append("\n")
					.append("repassar: ").append(repassar).append("\n")
					.append("permissao: ").append(permissao).append("\n")
					.append("especial: ").append(especial).append("\n")
					.append("podeAlterar: ").append(podeAlterar).append("\n")
					.append(" ] ")
					.toString();
		}
		private ControleAcessoSPBean getOuterType() {
			// Gives equals and hashCode the enclosing bean instance.
			return ControleAcessoSPBean.this;
		}
	}
	
	/**
	 * One user or group returned by getEntidadesAcesso. Equality by id alone lets the
	 * LinkedHashSet drop repeated codes.
	 */
	private static class EntidadeAcessoData {
		BigDecimal id;
		String descricao;
		String tipo;
		String agrupamento;
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((id == null) ? 0 : id.hashCode());
			return result;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			EntidadeAcessoData other = (EntidadeAcessoData) obj;
			if (id == null) {
				if (other.id != null)
					return false;
			} else if (!id.equals(other.id))
				return false;
			return true;
		}
	}
}
