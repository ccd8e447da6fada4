/*
 * Base class for installing items that arrive in a template package. Each instance carries the
 * store key, sequence, item name and history code it was built with, and stamps every log row it
 * writes with them. INSTALLERS maps a one-letter template type code to its installer class.
 * incluirItemMenu places a launcher for an installed item under an installations menu folder. It
 * can also grant the installing user access to that launcher. The folder's control number is
 * looked up once and then kept in a static cache.
 */
package br.com.meldaria.modelcore.snkstore;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.ejbcontainer.EntityInstance;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.data.vo.EventoControleVO;
import br.com.meldaria.modelcore.data.vo.PermissaoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.menu.ConfiguracaoMenuUtil;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.output.Format;

public abstract class SSTemplateInstaller {
	private EntityFacade dwfFacade;
	private BigDecimal codUsu;
	private String chaveMeldariaStore;
	private String sequenciaMeldariaStore;
	private String nomeItem;
	private String codHis;
	
	private static final Map<String,String> TIPO_LANCADOR_TEMPLATE = new HashMap<String,String>();
	
	/**
	 * Holds the installer class for each one-letter template type code, filled with nine entries
	 * by the static block.
	 */
	public static Map<String,Class<?>> INSTALLERS = new HashMap<String,Class<?>>();
	
	/**
	 * Caches the installations folder control number. It stays null until
	 * getNuControlePastaInstalacoes finds the folder and is returned directly from then on.
	 */
	public static BigDecimal NUCONTROLE_PASTA_INSTALACOES;
	
	private static final String NOME_PASTA_INSTALACOES_MELDARIA = "br.com.meldaria.mge.rel.ssinstalacoes";
	private static final String NOME_PASTA_INSTALACOES_JIVA = "br.com.meldaria.mge.rel.jpinstalacoes";
	
	static {
		INSTALLERS.put("D", SSDashboardInstaller.class);
		INSTALLERS.put("I", SSIReportInstaller.class);
		INSTALLERS.put("E", SSEDIRemessaInstaller.class);
		INSTALLERS.put("O", SSEDIRetornoInstaller.class);
		INSTALLERS.put("T", SSTelaAdicionalInstaller.class);
		INSTALLERS.put("N", SSNaturezasInstaller.class);
		INSTALLERS.put("A", SSModuloInstaller.class);
		INSTALLERS.put("C", SSCadastrosModeloInstaller.class);
		INSTALLERS.put("S", SSScriptBDInstaller.class);
		TIPO_LANCADOR_TEMPLATE.put("D", "DB");
		TIPO_LANCADOR_TEMPLATE.put("I", "RP");
		TIPO_LANCADOR_TEMPLATE.put("T", "TA");
	}
	
	public SSTemplateInstaller(EntityFacade dwfFacade, BigDecimal codUsu,
			String chaveMeldariaStore, String sequenciaMeldariaStore,
			String nomeItem, String codHis) {
		super();
		this.dwfFacade = dwfFacade;
		this.codUsu = codUsu;
		this.chaveMeldariaStore = chaveMeldariaStore;
		this.sequenciaMeldariaStore = sequenciaMeldariaStore;
		this.nomeItem = nomeItem;
		this.codHis = codHis;
	}

	/**
	 * Returns 0 without reading templateContent.
	 */
	public int install(byte[] templateContent) throws Exception {
		return 0;
	}
	
	/**
	 * Created on the first logTemplateItem call and reused by later calls on the same installer,
	 * together with entityInstance.
	 */
	private DynamicVO defaultVO;

	private EntityInstance entityInstance;
	private Boolean isCript = false;
	
	/**
	 * Inserts one LogInstalacoesMeldariaStore row that ties an installed instance name and its
	 * primary key, given as text, to this installer's store key, sequence, item name and history
	 * code. The sequence and history code strings are converted with BigDecimalUtil.valueOf.
	 */
	public void logTemplateItem(String nomeInstanciaItem ,String itemPkAsString) throws Exception {
		if (defaultVO == null) {
			defaultVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LogInstalacoesMeldariaStore");
		} else {
			defaultVO.clean();
		}
		defaultVO.setProperty("CHAVESS", this.chaveMeldariaStore);
		defaultVO.setProperty("SEQUENCIA", BigDecimalUtil.valueOf(this.sequenciaMeldariaStore));
		defaultVO.setProperty("NOMEITE", this.nomeItem);
		defaultVO.setProperty("NOMEINSREG", nomeInstanciaItem);
		defaultVO.setProperty("PKREG", itemPkAsString);
		defaultVO.setProperty("CODHIS", BigDecimalUtil.valueOf(this.codHis));
		EntityDAO dao = dwfFacade.getDAOInstance("LogInstalacoesMeldariaStore");
		if (entityInstance == null) {
			entityInstance = new EntityInstance(dao);
		}
		dao.insertEntity(entityInstance, (EntityVO)defaultVO);
	}

	/**
	 * Returns JDOM's pretty-print format with ISO-8859-1 declared as the output encoding.
	 */
	public static Format getXmlFormatter() {
		return Format.getPrettyFormat().setEncoding("ISO-8859-1");
	}

	/**
	 * Creates a menu entry under the installations folder and returns its resourceID. With an
	 * unmapped type neither onClick branch runs, so the ID is just the
	 * "br.com.meldaria.menu.adicional." prefix.
	 */
	public String incluirItemMenu(String descricao, String atributo, String tipoTemplate) throws MGEModelException {
		JdbcWrapper jdbc = null;
		String resourceID = null;
		try{
			EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = coreFacade.getJdbcWrapper();
			jdbc.openSession();
			
			EventoControleVO eventoVO = null;
			
			// An unmapped type leaves tipoLancador null, so neither the TA path nor any onClick
			// branch below applies.
			String tipoLancador = TIPO_LANCADOR_TEMPLATE.get(tipoTemplate);

			BigDecimal nuControlePai = getNuControlePastaInstalacoes();
			
			// If the description is already in use under the folder, the check throws, and the
			// description is replaced by the disambiguated one.
			try {
				ConfiguracaoMenuUtil.verificarDescricaoAmbigua(jdbc, nuControlePai, descricao);	
			} catch (Exception ex) {
				descricao = ConfiguracaoMenuUtil.desambiguarDescricao(jdbc, null, nuControlePai, descricao);
			}
			
			// Additional-screen launchers take their own path and return early with an ID built
			// from atributo; the finally block still closes the session.
			if ("TA".equals(tipoLancador)) {
				ConfiguracaoMenuUtil.incluirAlterarLancadorTelaAdicional(jdbc, null, nuControlePai, atributo, descricao);
				resourceID = ConfiguracaoMenuUtil.buildResourceID(atributo);
				return resourceID;
			} else {

				eventoVO = (EventoControleVO) ValueObjectManager.getSingleton().getValueObjectProxy(
						EventoControleVO.class);

				StringBuffer idAcesso = new StringBuffer("br.com.meldaria.menu.adicional.");
				if("RP".equals(tipoLancador)) {
					eventoVO.setOnClick(new StringBuilder().append(
						"/mge/ReportLauncher.flex?mgeSession=${mge.session.id}&nuRfe=").append(atributo).toString());
					// Example: atributo "15" gives "br.com.meldaria.menu.adicional.rfe.15".
					idAcesso.append("rfe.").append(atributo);
				} else if ("DB".equals(tipoLancador)) {
					// Example: atributo "7" gives the resourceID
					// "br.com.meldaria.menu.adicional.nuDsb.7". The ${resourceID} placeholder is
					// appended to the URL as literal text.
					eventoVO.setOnClick(new StringBuilder().append(
						"/mge/Dashboard.html5?mgeSession=${mge.session.id}&nuDsb=").append(atributo).append("&resourceID=${resourceID}").toString());
					idAcesso.append("nuDsb.").append(atributo);
				}
				
				resourceID = idAcesso.toString();
				
				// Every non-TA menu item gets three properties: its resourceID, the context "mge"
				// and the launcher kind, which is null for unmapped types.
				Collection<PropriedadeControleVO> propriedades = new ArrayList<PropriedadeControleVO>();

				propriedades.add(ConfiguracaoMenuUtil.buildPropriedadeVO("resourceID", resourceID));
				propriedades.add(ConfiguracaoMenuUtil.buildPropriedadeVO("contexto", "mge"));
				propriedades.add(ConfiguracaoMenuUtil.buildPropriedadeVO("tipoLancador", tipoLancador));

				// concede acesso total ao usuario instalador, caso ainda nao possua permissao
				if (codUsu.intValue() != 0) {
					// Runs only for a nonzero user. A FinderException on the key (resource, user,
					// group 0) means no permission exists yet, so one is created with group 0 and
					// full access.
					try {
						coreFacade.findEntityByPrimaryKey("dd.Permissao",new Object[] { resourceID, codUsu, BigDecimalUtil.ZERO_VALUE });
					} catch (FinderException excep) {
						PermissaoVO permissaoVO = (PermissaoVO) coreFacade.getDefaultValueObjectInstance("dd.Permissao");
						permissaoVO.setCodGrupo(BigDecimalUtil.ZERO_VALUE);
						permissaoVO.setCodUsu(codUsu);
						permissaoVO.setIdAcesso(resourceID);
						permissaoVO.setAcesso(ConfiguracaoMenuUtil.ACESSO_TOTAL);
						coreFacade.createEntity("dd.Permissao", permissaoVO);
					}
				}

				ConfiguracaoMenuUtil.incluirMenu(nuControlePai, descricao, eventoVO, propriedades,
						coreFacade, jdbc);
			    }
		} catch (Exception e) {
			// On any failure the ID is cleared and the exception is handed to
			// MGEModelException.throwMe.
			resourceID = null;
			MGEModelException.throwMe(e);
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
		
		return resourceID;
	}
	
	/**
	 * Looks up the installations folder by name in TRDCON, using the alternate folder name when
	 * the application profile reports isJivaW. If no row matches, it throws and leaves the cache
	 * null, so the next call queries again.
	 */
	public static BigDecimal getNuControlePastaInstalacoes() throws Exception{
		if (NUCONTROLE_PASTA_INSTALACOES != null) {
			return NUCONTROLE_PASTA_INSTALACOES;
		}
		
		ResultSet rset = null;
		JdbcWrapper jdbc = null;
		
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			String nomePastaInstalacoes = ApplicationProfileManager.getInstance().isJivaW() 
					? NOME_PASTA_INSTALACOES_JIVA : NOME_PASTA_INSTALACOES_MELDARIA;
			
			NativeSql queNuControle = new NativeSql(jdbc);
			queNuControle.appendSql(" SELECT NUCONTROLE FROM TRDCON WHERE NOME ='");
			queNuControle.appendSql(nomePastaInstalacoes);
			queNuControle.appendSql("'");
			
			rset = queNuControle.executeQuery();
			
			if (rset.next()) {
				NUCONTROLE_PASTA_INSTALACOES = rset.getBigDecimal("NUCONTROLE");
			} else {
				throw new Exception("Nenhum controle encotrado com o nome(" + nomePastaInstalacoes + ")");
			}

			return NUCONTROLE_PASTA_INSTALACOES;
		} finally {
			// The result set and the session are closed whether the query found a row, found none
			// or failed.
			if (rset != null) {
				JdbcUtils.closeResultSet(rset);
			}
			
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}
	
	
	
	public void setIsCript(Boolean isCript) {
		this.isCript = isCript;
	}
	
	public Boolean getIsCript() {
		return isCript;
	}
	
}
