/*
 * Counts the BI gadgets that use up licences and checks the total against the licensed quantity.
 * It also keeps the screen-control, menu-link and permission records that expose a gadget as a
 * smart card ("Cartão Inteligente"). Licence checks run only under the JivaW profile. The public
 * validarLicencaDashboardJiva overloads delegate to verificaLicencaDashboardJiva, which reads the
 * stored gadget configs, decrypts them and counts each XML level through countLicencasGdg,
 * countLicencasGadgetLevel and countGadgetSimpleValue. The last count and its time live in the
 * shared instance, where isLicencaDashboardJivaOK, shouldExecute and executouContagem read them.
 * The card-access methods find controls by name through buscarNumeroControle, so creation, update
 * and deletion all depend on the same name format.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.DashboardDecriptUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.data.vo.ControleFilhoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.EventoControleVO;
import br.com.meldaria.modelcore.data.vo.PermissaoVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.helper.ConfiguracaoRecursoHelper;
import br.com.meldaria.modelcore.menu.ConfiguracaoMenuUtil;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

import org.jdom.Element;

/**
 * Callers reach the class through getInstance, so the two counter fields below hold one result
 * shared by every caller.
 */
public class DashboardUtil {

	private static DashboardUtil singleton;
	/**
	 * Pipe-separated names of the gadget elements that use up a licence. It is tested with
	 * String.contains, so a match is a case-sensitive substring test, not a split on the pipes.
	 */
	private static final String LISTA_GADGETS_CONTAM_LICENCA = "tree-map|chart|grid|pivot-table|geochart|geomap|html5component|ireportcomponent";
	/**
	 * Prefix for every smart-card validation error; each check appends its own reason after
	 * "Motivo:".
	 */
	private static final String MSG_ERRO_EVO = "O componente não pode ser utilizado como Cartão Inteligente.\nMotivo:\n";
	/**
	 * 3,600,000 ms; shouldExecute uses it as the minimum gap between two counts.
	 */
	public static final long MILLIS_PER_HOUR = 1000 * 60 * 60;
	/**
	 * Licence count from the last verificaLicencaDashboardJiva run that finished without an
	 * exception; read by isLicencaDashboardJivaOK and getQtdGdgsUtilizados.
	 */
	private int qtdGdgsUtilizados;
	/**
	 * Time of that last count. It is null until the first run, which makes shouldExecute return
	 * true and executouContagem return false.
	 */
	private Date ultimaExecucaoContagem;

	private DashboardUtil() {
	}

	/**
	 * Creates the single instance on the first call and returns the same one afterwards.
	 */
	public static DashboardUtil getInstance() {
		if (singleton == null) {
			singleton = new DashboardUtil();
		}

		return singleton;
	}

	/**
	 * With no vo, the method counts all stored gadgets and throws nothing for exceeding the limit,
	 * so this form only refreshes the stored count.
	 */
	public void validarLicencaDashboardJiva() throws Exception {
		validarLicencaDashboardJiva(null);
	}

	/**
	 * Same as the two-argument form with isDelete false; outside the JivaW profile nothing is
	 * counted or checked.
	 */
	public void validarLicencaDashboardJiva(DynamicVO vo) throws Exception {
		if (ApplicationProfileManager.getInstance().isJivaW()) {
			verificaLicencaDashboardJiva(vo, false);
		}
	}

	public void validarLicencaDashboardJiva(DynamicVO vo, boolean isDelete) throws Exception {
		if (ApplicationProfileManager.getInstance().isJivaW()) {
			verificaLicencaDashboardJiva(vo, isDelete);
		}
	}

	/**
	 * Sums licences over the stored gadgets, leaving out the row whose NUGDG equals vo's so an
	 * edited gadget is not counted twice. It then adds vo's own CONFIG and compares the total with
	 * the licensed quantity. With isDelete true the removed gadget is left out and nothing is
	 * added, so only the count is refreshed. Example: 4 stored licences plus 2 in vo against a
	 * licensed 5 gives 6 > 5 and throws CORE_E05551.
	 */
	private void verificaLicencaDashboardJiva(DynamicVO vo, boolean isDelete) throws Exception {

		JdbcWrapper jdbc = null;
		ResultSet rset = null;
		int qtdGdgs = 0;

		try {

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql queGdgs = new NativeSql(jdbc);

			queGdgs.appendSql("SELECT CONFIG FROM TSIGDG ");
			// The exclusion applies only when vo carries a NUGDG; a new gadget without one is
			// compared against every row.
			if (vo != null && vo.getProperty("NUGDG") != null) {
				queGdgs.appendSql(" WHERE NUGDG <> :NUGDG ");
				queGdgs.setNamedParameter("NUGDG", vo.asBigDecimal("NUGDG"));
			}

			rset = queGdgs.executeQuery();
			while (rset.next()) {
				Clob xmlClob = rset.getClob("CONFIG");

				// Rows without CONFIG add nothing to the count.
				if (xmlClob == null) {
					continue;
				}

				String config = xmlClob.getSubString(1L, (int) xmlClob.length());

				// Gadgets assinados não contabilizam licença
				if (config.length() < 13) {
					continue;
				}
				if (DashboardDecriptUtils.dashboardAssinadoJW(config)) {
					continue;
				}

				// Stored configs are encrypted; a null decryption result counts as zero licences
				// rather than raising an error.
				config = DashboardDecriptUtils.dashboardDecript(config.toCharArray());

				if (config == null) {
					continue;
				}

				qtdGdgs += countLicencasGdg(config);
			}

			// The limit is enforced only when saving, not deleting, a vo that has a CONFIG. vo's
			// CONFIG goes straight to the XML counter, without the length, signature or decryption
			// steps used for stored rows.
			if (vo != null && vo.asClob("CONFIG") != null && !isDelete) {
				qtdGdgs += countLicencasGdg(new String(vo.asClob("CONFIG")));

				Integer quantidadeAnalisesParaDashboards = SASComm.getLicensesByResource(20495);

				// A null licence quantity is treated as having no licences, so this check fails.
				if (quantidadeAnalisesParaDashboards == null
						|| qtdGdgs > quantidadeAnalisesParaDashboards.intValue()) {
					throw (Exception) SKError.registry(
							TSLevel.ERROR,
							"CORE_E05551",
							new Exception(
									"A quantidade de licenças disponíveis em sua base não é suficiente para edição desse componente de BI. Por favor, entre em contato com o seu Gerente de Contas para obter mais análises."));
				}
			}

			// Reached only when no exception was thrown, so a failed check leaves the previous
			// count and timestamp in place.
			qtdGdgsUtilizados = qtdGdgs;
			ultimaExecucaoContagem = new Date();

		} finally {
			// Closes the session opened above on both success and failure.
			jdbc.closeSession();
		}
	}

	/**
	 * Returns zero for a config that is null, shorter than 13 characters, signed or not
	 * decryptable. Otherwise it returns the licence count of the decrypted XML as a BigDecimal.
	 */
	public BigDecimal countLicencasGdg(DynamicVO gadget) throws Exception {
		// Gadgets vazios ou assinados não contabilizam licença
		if (gadget.asClob("CONFIG") == null) {
			return BigDecimal.ZERO;
		}

		String config = new String(gadget.asClob("CONFIG"));

		if (config.length() < 13) {
			return BigDecimal.ZERO;
		}

		if (DashboardDecriptUtils.dashboardAssinadoJW(config)) {
			return BigDecimal.ZERO;
		}

		config = DashboardDecriptUtils.dashboardDecript(config.toCharArray());
		
		if (config == null) {
			return BigDecimal.ZERO;
		}

		return new BigDecimal(countLicencasGdg(config));
	}

	/**
	 * Removes the container tags so that the level elements become direct children of the root,
	 * then parses the XML and sums the licences per level. Any exception is swallowed, and the
	 * method returns whatever sum had been reached before the failure.
	 */
	private int countLicencasGdg(String config) {
		int countGadgets = 0;
		try {
			// Example: '<root><container x="1"><level/></container></root>' becomes
			// '<root><level/></root>'.
			config = config.replaceAll("<\\s*container.*?>|</\\s*container>", "");
			Element resolvedElem = XMLUtils.buildDocumentFromString(config).detachRootElement();

			XMLUtils.cleanElement(resolvedElem);
			List<Element> levels = resolvedElem.getChildren("level");

			for (Element level : levels) {
				countGadgets += countLicencasGadgetLevel(level);
			}
		} catch (Exception e) {
			;
		}

		return countGadgets;
	}

	/**
	 * A level that holds a simple value and no licence-counting gadget counts as 1. Otherwise each
	 * child whose name is in the licence list counts once. Example: children chart, grid and
	 * simple-value give 2; children simple-value and simple-value give 1.
	 */
	private int countLicencasGadgetLevel(Element levelElement) {
		int countGadgetsLevel = 0;
		List<Element> gadgets = levelElement.getChildren();

		if (countGadgetSimpleValue(gadgets)) {
			return 1;
		}

		for (Element gadget : gadgets) {
			if (countGadget(gadget)) {
				countGadgetsLevel++;
			}

		}
		return countGadgetsLevel;
	}

	/**
	 * Returns true only when at least one child is named simple-value, in any letter case, and no
	 * child matches the licence list; a level with no children returns false.
	 */
	private boolean countGadgetSimpleValue(List<Element> gadgetsLevel) {
		// Se o nível tiver gadget simple value e os demais não forem gadgets que contam para o limite de
		// licenças, o nível conta como um único gadget
		int qtdSimpleValueNoLevel = 0;
		for (Element gadget : gadgetsLevel) {
			if ("SIMPLE-VALUE".equalsIgnoreCase(gadget.getName())) {
				qtdSimpleValueNoLevel++;
				continue;
			}

			if (LISTA_GADGETS_CONTAM_LICENCA.contains(gadget.getName())) {
				return false;
			}
		}
		if (qtdSimpleValueNoLevel > 0) {
			return true;
		}

		return false;
	}

	/**
	 * Example: 'grid' and 'geochart' match, but 'Grid' does not, because the test is
	 * case-sensitive.
	 */
	private boolean countGadget(Element element) {
		String name = element.getName();
		return LISTA_GADGETS_CONTAM_LICENCA.contains(name);
	}

	/**
	 * Compares the stored count from the last run, not a fresh one, with the current licensed
	 * quantity. Before any run the count is 0, so the check passes whenever a quantity is
	 * returned.
	 */
	public boolean isLicencaDashboardJivaOK() {
		Integer quantidadeAnalisesParaDashboards = SASComm.getLicensesByResource(20495);


		return quantidadeAnalisesParaDashboards != null && qtdGdgsUtilizados <= quantidadeAnalisesParaDashboards
				.intValue();
	}

	/**
	 * Boxes the int count; the result is 0 before the first run.
	 */
	public Integer getQtdGdgsUtilizados() {
		return qtdGdgsUtilizados;
	}

	/**
	 * Indica se a contagem de gadgets deve ser executada
	 *
	 * no máximo uma vez a cada hora
	 */
	public boolean shouldExecute() {
		// se n for Jiva
		if (!ApplicationProfileManager.getInstance().isJivaW()) {
			// Outside JivaW the count is never due.
			return false;
		}

		if (ultimaExecucaoContagem == null) {
			return true;
		}

		long differenceInMillis = new Date().getTime() - ultimaExecucaoContagem.getTime();

		// The gap must be strictly more than one hour; a gap of exactly 3,600,000 ms still returns
		// false.
		if (differenceInMillis > MILLIS_PER_HOUR) {
			return true;
		}

		return false;
	}

	/**
	 * True once any count has completed, however long ago.
	 */
	public boolean executouContagem() {
		return ultimaExecucaoContagem != null;
	}

	/**
	 * Rejects configs that cannot serve as a smart card: an empty config, prompt-parameters at the
	 * root, or a level with more than one gadget other than args and simple-value. Each failure is
	 * registered with its own error code and then thrown.
	 */
	public void validarCartaoEvo(DynamicVO gadgetVO) throws Exception {
		// Componente com configuração vazia
		if (gadgetVO.asClob("CONFIG") == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05744", new Exception(MSG_ERRO_EVO + "Componente vazio."));
		}

		String config = new String(gadgetVO.asClob("CONFIG"));
		// Unlike the licence counter, no length or signature check comes before decryption here.
		config = DashboardDecriptUtils.dashboardDecript(config.toCharArray());
		config = config.replaceAll("<\\s*container.*?>|</\\s*container>", "");
		Element resolvedElem = XMLUtils.buildDocumentFromString(config).detachRootElement();

		// Componente com parâmetros
		if (resolvedElem.getChildren("prompt-parameters") != null
				&& resolvedElem.getChildren("prompt-parameters").size() > 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05743", new Exception(MSG_ERRO_EVO + "Possui parâmetros."));
		}

		XMLUtils.cleanElement(resolvedElem);
		List<Element> levels = resolvedElem.getChildren("level");

		for (Element level : levels) {
			List<Element> gadgets = level.getChildren();
			int counter = 0;
			for (Element gadgetElem : gadgets) {
				// Upper-cased substring test, so ARGS, SIMPLE-VALUE and any name contained in them
				// are skipped. Example: a level with args, simple-value and grid counts 1 and
				// passes; grid plus chart counts 2 and fails.
				if (gadgetElem.getName() != null
						&& "ARGS|SIMPLE-VALUE".indexOf(gadgetElem.getName().toUpperCase()) >= 0) {
					continue;
				}
				counter++;
			}
			// Mais de um gadget por nível
			if (counter > 1) {
				throw (Exception) SKError.registry(
						TSLevel.ERROR,
						"CORE_E05742",
						new Exception(
								MSG_ERRO_EVO
										+ "O nível '"
										+ level.getAttributeValue("description")
										+ "' possui mais de um gadget.\nGadgets do tipo Valor não são contados."));
			}
		}
	}

	/**
	 * Creates a menu control named after the gadget under the shared smart-card group and links it
	 * as the group's last child. It then gives the current user full access, unless the user ID is
	 * 0.
	 */
	public void criarAcessoCartaoEvo(DynamicVO gadgetVO, JdbcWrapper jdbc) throws Exception {
		// Monta um controle de acesso ao gadget sob o grupo "Cartões Inteligentes"
		// Ele serve apenas para verificar a permissão de acesso do usuário e exibir a tela

		ValueObjectManager objectManager = ValueObjectManager.getSingleton();

		// Example: NUGDG 42 gives "br.com.meldaria.evo.cards.gadget.42"; the update and delete
		// methods look the control up by this same name.
		String resourceID = "br.com.meldaria.evo.cards.gadget." + gadgetVO.asBigDecimal("NUGDG").toString();
		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

		// The group is looked up by name on each call and created only when it is missing.
		BigDecimal nuControlePai = buscarNumeroControle(jdbc, "br.com.meldaria.evo.cards");
		if (nuControlePai == null) {
			nuControlePai = criarGrupoAcessoCartaoEvo(jdbc);
		}

		Collection<PropriedadeControleVO> propriedades = new ArrayList<PropriedadeControleVO>();
		propriedades.add(ConfiguracaoMenuUtil.buildPropriedadeVO("resourceID", resourceID));
		propriedades.add(ConfiguracaoMenuUtil.buildPropriedadeVO("contexto", "mge"));
		propriedades.add(ConfiguracaoMenuUtil.buildPropriedadeVO("MI_S4W8LB", "30616"));
		propriedades.add(ConfiguracaoMenuUtil.buildPropriedadeVO("showMenu", "acessOnly"));

		EventoControleVO eventoVO = (EventoControleVO) objectManager.getValueObjectProxy(EventoControleVO.class);
		eventoVO.setOnClick("/mge/somenteAcesso.html");
		eventoVO.setNumeroControle(BigDecimal.ZERO);

		ControleTelaVO controleVO = (ControleTelaVO) objectManager.getValueObjectProxy(ControleTelaVO.class);
		controleVO.setNome(resourceID);
		controleVO.setDescricao(gadgetVO.asString("TITULO"));
		controleVO.setTipo("MN");
		controleVO.setTipoFilhos("PL");
		controleVO.setOrientacaoFilhos("V");
		controleVO.setEvento(eventoVO);
		controleVO.setPropriedades(propriedades);
		controleVO.setAdicional("S");

		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
		PersistentLocalEntity entityControle = coreFacade.createEntity("dd.ControleTela",
				controleVO);
		// Reloads the value object from the created entity to get the generated control number
		// that the parent link needs.
		controleVO = (ControleTelaVO) entityControle.getValueObject();

		ControleFilhoVO controleFilhoVO = (ControleFilhoVO) objectManager.getValueObjectProxy(ControleFilhoVO.class);
		controleFilhoVO.setNumeroControle(nuControlePai);
		controleFilhoVO.setNumeroControleFilho(controleVO.getNumero());
		// The order is the parent's highest child order plus 1, so the card is appended last.
		controleFilhoVO.setOrdem(buscarOrdemControleFilho(jdbc, nuControlePai));
		controleFilhoVO.setAdicional("S");
		coreFacade.createEntity("dd.ControleFilho", controleFilhoVO);

		// User 0 gets no permission row.
		if (codUsu.intValue() != 0) {
			try {
				// An existing permission for this resource, user and group 0 is kept as it is;
				// only a FinderException leads to creating one with full access.
				coreFacade.findEntityByPrimaryKey("dd.Permissao", new Object[] { resourceID, codUsu,
						BigDecimalUtil.ZERO_VALUE });
			} catch (FinderException excep) {
				PermissaoVO permissaoVO = (PermissaoVO) coreFacade.getDefaultValueObjectInstance("dd.Permissao");
				permissaoVO.setCodUsu(codUsu);
				permissaoVO.setCodGrupo(BigDecimalUtil.ZERO_VALUE);
				permissaoVO.setIdAcesso(resourceID);
				permissaoVO.setAcesso(ConfiguracaoMenuUtil.ACESSO_TOTAL);

				coreFacade.createEntity("dd.Permissao", permissaoVO);
			}
		}
	}

	/**
	 * Renames the control when the gadget title has changed. If no control exists but EVOCARD is
	 * filled, it creates the access instead.
	 */
	public void atualizarAcessoCartaoEvo(DynamicVO gadgetVO, JdbcWrapper jdbc) throws Exception {
		BigDecimal nuControle = buscarNumeroControle(jdbc, "br.com.meldaria.evo.cards.gadget."
				+ String.valueOf(gadgetVO.asBigDecimal("NUGDG")));

		if (nuControle != null) {
			EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
			PersistentLocalEntity controleEntity = coreFacade.findEntityByPrimaryKey(
					"dd.ControleTela", new Object[] { nuControle });
			ControleTelaVO controleVO = (ControleTelaVO) controleEntity.getValueObject();

			String tituloGdg = gadgetVO.asString("TITULO");
			// The entity is written back only when the title actually differs.
			if (!controleVO.getDescricao().equals(tituloGdg)) {
				controleVO.setDescricao(tituloGdg);

				controleEntity.setValueObject(controleVO);
			}
		} else if (StringUtils.isNotEmpty(gadgetVO.asString("EVOCARD"))) {
			criarAcessoCartaoEvo(gadgetVO, jdbc);
		}

	}

	/**
	 * Removes the parent link first and then the control itself; when no control exists for this
	 * NUGDG, nothing happens.
	 */
	public void excluirAcessoCartaoEvo(DynamicVO gadgetVO, JdbcWrapper jdbc) throws Exception {
		BigDecimal nuControleFilho = buscarNumeroControle(jdbc, "br.com.meldaria.evo.cards.gadget."
				+ String.valueOf(gadgetVO.asBigDecimal("NUGDG")));

		if (nuControleFilho != null) {
			EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
			BigDecimal nuControlePai = buscarNumeroControle(jdbc, "br.com.meldaria.evo.cards");

			PersistentLocalEntity ligacao = coreFacade.findEntityByPrimaryKey("dd.ControleFilho",
					new Object[] { nuControlePai, nuControleFilho });
			ligacao.remove();

			PersistentLocalEntity controle = coreFacade.findEntityByPrimaryKey("dd.ControleTela",
					new Object[] { nuControleFilho });
			controle.remove();
		}
	}

	/**
	 * Returns NUCONTROLE of the first row whose NOME equals resourceID, or null when there is
	 * none.
	 */
	private BigDecimal buscarNumeroControle(JdbcWrapper jdbc, String resourceID) throws Exception {
		PreparedStatement pstm = jdbc.getPreparedStatement("SELECT NUCONTROLE FROM TRDCON WHERE NOME = ?");
		pstm.setString(1, resourceID);
		ResultSet rset = pstm.executeQuery();

		BigDecimal nuControle = null;

		if (rset.next()) {
			nuControle = rset.getBigDecimal("NUCONTROLE");
		}

		return nuControle;
	}

	/**
	 * Returns MAX(ORDEM)+1 over the parent's children, or 1 when it has none, through the
	 * nullValue default of 0. Example: existing orders 1, 2 and 5 give 6.
	 */
	private BigDecimal buscarOrdemControleFilho(JdbcWrapper jdbc, BigDecimal nuControlePai) throws Exception {
		PreparedStatement pstm = jdbc
				.getPreparedStatement("SELECT nullValue(MAX(ORDEM), 0) AS ORDEM FROM TRDFCO WHERE NUCONTROLE = ?");
		pstm.setBigDecimal(1, nuControlePai);

		ResultSet rset = pstm.executeQuery();
		BigDecimal ordem = BigDecimal.ZERO;

		if (rset.next()) {
			ordem = rset.getBigDecimal("ORDEM").add(BigDecimal.ONE);
		}

		return ordem;
	}

	/**
	 * Creates the "Cartões Inteligentes" group control, links it as the last child of the control
	 * named br.com.meldaria.FrameBuilderConfig, and returns the new group's number.
	 */
	private BigDecimal criarGrupoAcessoCartaoEvo(JdbcWrapper jdbc) throws Exception {

		EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
		ValueObjectManager objectManager = ValueObjectManager.getSingleton();
		BigDecimal nuControlePai = buscarNumeroControle(jdbc, "br.com.meldaria.FrameBuilderConfig");

		ControleTelaVO controleVO = (ControleTelaVO) ValueObjectManager.getSingleton().getValueObjectProxy(
				ControleTelaVO.class);
		controleVO.setNome("br.com.meldaria.evo.cards");
		controleVO.setDescricao("Cartões Inteligentes");
		controleVO.setTipo("MN");
		controleVO.setTipoFilhos("PL");
		controleVO.setOrientacaoFilhos("V");

		PersistentLocalEntity entityControle = coreFacade.createEntity("dd.ControleTela",
				controleVO);
		controleVO = (ControleTelaVO) entityControle.getValueObject();

		ControleFilhoVO ligacao = (ControleFilhoVO) objectManager.getValueObjectProxy(ControleFilhoVO.class);
		ligacao.setNumeroControle(nuControlePai);
		ligacao.setNumeroControleFilho(controleVO.getNumero());
		ligacao.setOrdem(buscarOrdemControleFilho(jdbc, nuControlePai));

		coreFacade.createEntity("dd.ControleFilho", ligacao);

		return controleVO.getNumero();
	}

	/**
	 * For each DashboardPlayer row that uses this gadget, removes that row user's grid
	 * configuration variant. The key is built from the gadget number and the first grid id in
	 * CONFIG. Errors are printed, not propagated.
	 */
	public void excluirGridConfigTvCorporativa(DynamicVO gadgetVO, JdbcWrapper jdbc) {
		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

		try {
			Collection<DynamicVO> result = entityFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"DashboardPlayer", "NUGDG = ?", new Object[] { gadgetVO.asBigDecimal("NUGDG") }));

			if (result == null || result.size() == 0) {
				return;
			}

			String gridId = extrairGridId(new String(gadgetVO.asClob("CONFIG")));

			if (gridId == null) {
				return;
			}

			for (DynamicVO vo : result) {
				// Example: NUGDG 42 with grid id g1 gives the key GrdCfg:null_42_g1.
				String chave = "GrdCfg:null_" + vo.asBigDecimal("NUGDG") + "_" + gridId;

				ConfiguracaoRecursoHelper.removeConfigVariacao(chave, "T", vo.asBigDecimal("CODUSU"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs only for gadgets with EVOCARD set. It finds every type-T resource configuration under
	 * the HTML5 grid key and removes each user's variant; failures are printed and swallowed.
	 */
	public void excluirGridConfigEvoCard(DynamicVO gadgetVO, JdbcWrapper jdbc) {
		if (StringUtils.isEmpty(gadgetVO.asString("EVOCARD"))) {
			return;
		}

		try {
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			String gridId = extrairGridId(new String(gadgetVO.asClob("CONFIG")));

			if (gridId == null) {
				return;
			}

			// Example: NUGDG 42 with grid id g1 gives GrdCfgHtml5:0_42_g1.
			String chave = "GrdCfgHtml5:0_" + gadgetVO.asBigDecimal("NUGDG") + "_" + gridId;
			Collection<DynamicVO> result = entityFacade.findByDynamicFinderAsVO(new FinderWrapper(
					"ConfiguracaoRecurso", "CHAVE = ? AND TIPO = ?", new Object[] { chave, "T" }));

			for (DynamicVO vo : result) {
				ConfiguracaoRecursoHelper.removeConfigVariacao(vo.asString("CHAVE"), vo.asString("TIPO"),
						vo.asBigDecimal("CODUSU"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the id of the first '<grid id="...' tag, or null when there is none or on error; a
	 * null xml is searched as empty text. Example: '<grid id="g1" x="y">' yields g1. id must be
	 * the tag's first attribute, spelled exactly as in the pattern.
	 */
	private String extrairGridId(String xml) {
		try {
			Pattern pattern = Pattern.compile("<grid id=\"([^\"]+)\"");
			Matcher matcher = pattern.matcher(StringUtils.getNullAsEmpty(xml));

			if (!matcher.find()) {
				return null;
			}

			return matcher.group(1);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
