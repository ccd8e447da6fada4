/*
 * Counts the dashboard gadgets that consume a license across stored gadget configurations, and
 * manages the screen-control entries that expose a gadget as a card. The counting path reads each
 * CONFIG clob, skips short, signed or undecryptable configs, strips container tags, parses the XML
 * and tallies listed gadget elements level by level. verificaLicencaDashboardJiva stores the total
 * and a timestamp on the shared instance, and isLicencaDashboardJivaOK, shouldExecute and
 * executouContagem read them later. The card methods look up control numbers in TRDCON by name,
 * create a parent group under the FrameBuilderConfig control when it is missing, and link each
 * card control as a child with the next order in TRDFCO.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.DashboardDecriptUtils;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.data.vo.ControleFilhoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.EventoControleVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.menu.ConfiguracaoMenuUtil;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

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

import org.jdom.Element;

/**
 * All callers share the instance returned by getInstance, so the count and timestamp fields hold
 * the result of whichever count ran last.
 */
public class DashboardUtil {

    private static DashboardUtil singleton;
	/**
	 * Membership is tested with String.contains on this whole text, so an element name matches
	 * when it appears anywhere inside it, for example "grid" or "chart".
	 */
	private static final String LISTA_GADGETS_CONTAM_LICENCA = "tree-map|chart|grid|pivot-table|geochart|geomap|html5component|ireportcomponent";
	private static final String MSG_ERRO_EVO = "O componente não pode ser utilizado como Cartão Evo.\nMotivo:\n";
	public static final long MILLIS_PER_HOUR = 3600000L;
	/**
	 * Total from the last count that finished without error; stays 0 until one does.
	 */
	private int qtdGdgsUtilizados;
	/**
	 * Time the last successful count finished; null means no count has finished yet.
	 */
	private Date ultimaExecucaoContagem;

    private DashboardUtil() {}

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static DashboardUtil getInstance() {
        if (singleton == null) {
            singleton = new DashboardUtil();
        }
        return singleton;
    }

    /**
     * Passes no gadget, so every stored gadget is recounted and the quota comparison, which needs
     * a vo, never runs.
     */
    public void validarLicencaDashboardJiva() throws Exception {
        validarLicencaDashboardJiva(null);
    }

    /**
     * Does nothing when isJivaW is false, which leaves the stored count and time as they were.
     */
    public void validarLicencaDashboardJiva(DynamicVO vo) throws Exception {
        if (ApplicationProfileManager.getInstance().isJivaW()) {
            verificaLicencaDashboardJiva(vo, false);
        }
    }

    /**
     * With isDelete true, the gadget's own CONFIG is left out of the total, so a deletion never
     * triggers the quota error.
     */
    public void validarLicencaDashboardJiva(DynamicVO vo, boolean isDelete) throws Exception {
        if (ApplicationProfileManager.getInstance().isJivaW()) {
            verificaLicencaDashboardJiva(vo, isDelete);
        }
    }

    /**
     * The total is built from every stored config except the one with vo's NUGDG, plus vo's CONFIG
     * when not deleting, and is then compared with the licensed amount.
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
            // Leaving out the row being edited keeps its old stored version from being counted
            // next to the new CONFIG added below.
            if (vo != null && vo.getProperty("NUGDG") != null) {
                queGdgs.appendSql(" WHERE NUGDG <> :NUGDG ");
                queGdgs.setNamedParameter("NUGDG", vo.asBigDecimal("NUGDG"));
            }
            rset = queGdgs.executeQuery();
            while (rset.next()) {
                Clob xmlClob = rset.getClob("CONFIG");
                if (xmlClob != null) {
                    String config = xmlClob.getSubString(1, (int) xmlClob.length());
                    // Configs shorter than 13 characters are skipped and add nothing.
                    if (config.length() >= 13) {
                        // A config that dashboardAssinadoJW reports as signed adds nothing to the
                        // total.
                        if (DashboardDecriptUtils.dashboardAssinadoJW(config)) {
                            continue;
                        }
                        config = DashboardDecriptUtils.dashboardDecript(config.toCharArray());
                        // A config that decrypts to null is skipped.
                        if (config == null) {
                            continue;
                        }
                        qtdGdgs += countLicencasGdg(config);
                    }
                }
            }
            // The incoming CONFIG is counted as given, without the length, signed and decrypt
            // steps used for stored rows. For example, 3 stored plus 2 new makes 5, which throws
            // when the licensed amount is 4.
            if (vo != null && vo.asClob("CONFIG") != null && !isDelete) {
                qtdGdgs += countLicencasGdg(new String(vo.asClob("CONFIG")));
                Integer quantidadeAnalisesParaDashboards = SASComm.getLicensesByResource(Integer.valueOf("20495"));
				// A null licensed amount fails the check the same way an exceeded quota does.
				if (quantidadeAnalisesParaDashboards == null || qtdGdgs > quantidadeAnalisesParaDashboards) {
                    throw (SKError.registry(TSLevel.ERROR, "CORE_E05551", new Exception(
                            "A quantidade de licenças disponíveis em sua base não é suficiente para edição desse componente de BI. Por favor, entre em contato com o seu Gerente de Contas para obter mais análises.")));
                }
            }
            // Reached only when nothing was thrown, so a failed check keeps the previous count and
            // time.
            this.qtdGdgsUtilizados = qtdGdgs;
			this.ultimaExecucaoContagem = new Date();
        } finally {
            jdbc.closeSession();
        }
    }

    /**
     * Applies the same filters as the stored-row loop: a missing, short, signed or undecryptable
     * config yields zero, and otherwise the tally is returned as a BigDecimal.
     */
    public BigDecimal countLicencasGdg(DynamicVO gadget) throws Exception {
        if (gadget.asClob("CONFIG") ==  null) {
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
        if (config ==  null) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(countLicencasGdg(config));
    }

    /**
     * Any exception while parsing or walking the XML is swallowed, and the count reached so far is
     * returned; a config that fails to parse yields 0.
     */
    private int countLicencasGdg(String config) {
        int countGadgets = 0;
        try {
        // Drops opening tags such as <container ...> and closing </container> tags, so levels
        // nested inside containers become direct children of the root.
        config = config.replaceAll("<\\s*container.*?>|</\\s*container>", "");
        Element resolvedElem = XMLUtils.buildDocumentFromString(config).detachRootElement();
        XMLUtils.cleanElement(resolvedElem);

        List<Element> levels = resolvedElem.getChildren("level");
        for (Element level: levels) {
            countGadgets += countLicencasGadgetLevel(level);
        }
        } catch (Exception e) { }
        return countGadgets;
    }

    /**
     * A level whose only counted content is simple values costs exactly one license; otherwise
     * each listed gadget costs one. For example, simple-value + grid + chart gives 2, and two
     * simple-values + args gives 1.
     */
    private int countLicencasGadgetLevel(Element levelElement) {
        int countGadgetsLevel = 0;
        List<Element> gadgets = levelElement.getChildren();
        if (countGadgetSimpleValue(gadgets)) {
            return 1;
        }

        for (Element gadget: gadgets) {
            if (countGadget(gadget)) {
                countGadgetsLevel++;
            }
        }
        return countGadgetsLevel;
    }

    /**
     * True only when the level has at least one SIMPLE-VALUE (case-insensitive) and no listed
     * gadget. The first listed gadget returns false at once, and an empty level also returns
     * false.
     */
    private boolean countGadgetSimpleValue(List<Element> gadgetsLevel) {
        int qtdSimpleValueNoLevel = 0;
        for (Element gadget: gadgetsLevel) {
            if ("SIMPLE-VALUE".equalsIgnoreCase(gadget.getName())) {
                qtdSimpleValueNoLevel++;
            } else if (LISTA_GADGETS_CONTAM_LICENCA.contains(gadget.getName())) {
                return false;
            }
        }
        
        if (qtdSimpleValueNoLevel > 0) {
            return true;
        }
        
        return false;
    }

    private boolean countGadget(Element element) {
        String name = element.getName();
        return LISTA_GADGETS_CONTAM_LICENCA.contains(name);
    }

    /**
     * Asks for the licensed amount on every call but compares it with the stored count. Before any
     * count has run, the stored 0 passes whenever the amount is non-null.
     */
    public boolean isLicencaDashboardJivaOK() {
        Integer quantidadeAnalisesParaDashboards = SASComm.getLicensesByResource(Integer.valueOf("20495"));
		return quantidadeAnalisesParaDashboards != null
                && this.qtdGdgsUtilizados <= quantidadeAnalisesParaDashboards;
    }

    public Integer getQtdGdgsUtilizados() {
		return this.qtdGdgsUtilizados;
    }

	/**
	 * True only when isJivaW holds and either no count has run or the last one is more than an
	 * hour old. With the last count at 10:00, a call at 11:00:00.001 returns true, but a gap of
	 * exactly 3600000 ms returns false.
	 */
	public boolean shouldExecute() {
		if (!ApplicationProfileManager.getInstance().isJivaW()) {
			return false;
		}
		
		if (this.ultimaExecucaoContagem == null) {
			return true;
		}
		Date now = new Date();
		long differenceInMillis = now.getTime() - this.ultimaExecucaoContagem.getTime();
		if (differenceInMillis > MILLIS_PER_HOUR) {
			return true;
		}
		return false;
	}

	/**
	 * Tells whether any count has finished on this instance.
	 */
	public boolean executouContagem() {
		return this.ultimaExecucaoContagem != null;
	}

    /**
     * Rejects a gadget as a card when its CONFIG is missing, its root has prompt-parameters, or
     * any level holds more than one gadget other than ARGS or SIMPLE-VALUE. Here the config is
     * always decrypted, without the length and signed checks used when counting.
     */
    public void validarCartaoEvo(DynamicVO gadgetVO) throws Exception {
        if (gadgetVO.asClob("CONFIG") == null) {
            throw (SKError.registry(TSLevel.ERROR, "CORE_E05744", new Exception(
                    MSG_ERRO_EVO + "Componente vazio.")));
        } 
        String config = new String(gadgetVO.asClob("CONFIG"));
        config = DashboardDecriptUtils.dashboardDecript(config.toCharArray());
        config = config.replaceAll("<\\s*container.*?>|</\\s*container>", "");
        Element resolvedElem = XMLUtils.buildDocumentFromString(config).detachRootElement();
        
        // Checked on the parsed root before cleanElement runs.
        if (resolvedElem.getChildren("prompt-parameters") != null && resolvedElem.getChildren("prompt-parameters").size() > 0) {
            throw (SKError.registry(TSLevel.ERROR, "CORE_E05743", new Exception(
                    MSG_ERRO_EVO + "Possui parâmetros.")));
        }

        XMLUtils.cleanElement(resolvedElem);

        List<Element> levels = resolvedElem.getChildren("level");
        for (Element level: levels) {
            List<Element> gadgets = level.getChildren();
            int counter = 0;
            for (Element gadgetElem: gadgets) {
                // An upper-cased name that appears inside "ARGS|SIMPLE-VALUE" is not counted, and
                // a null name is. For example, args + simple-value + grid gives 1 and passes,
                // while grid + chart gives 2 and throws.
                if (gadgetElem.getName() == null ||
                    (! "ARGS|SIMPLE-VALUE".contains(gadgetElem.getName().toUpperCase()))) {
                    counter++;
                }
            }
            if (counter > 1) {
                throw (SKError.registry(TSLevel.ERROR, "CORE_E05742", new Exception(
                    MSG_ERRO_EVO + "O nível '"+ level.getAttributeValue("description") + "' possui mais de um gadget.\nGadgets do tipo Valor não são contados.")));
            } 
        }
    }

    /**
     * Builds a menu control named after the gadget's NUGDG, with fixed properties and an onClick
     * event, then links it as a child of the shared cards group. Lookups use the given jdbc, and
     * entities are created through the core facade.
     */
    public void criarAcessoCartaoEvo(DynamicVO gadgetVO, JdbcWrapper jdbc) throws Exception {
        ValueObjectManager objectManager = ValueObjectManager.getSingleton();
        String resourceID = "br.com.meldaria.evo.cards.gadget." + gadgetVO.asBigDecimal("NUGDG").toString();
        
        BigDecimal nuControlePai = buscarNumeroControle(jdbc, "br.com.meldaria.evo.cards");
        // The first card ever created also creates the group.
        if (nuControlePai == null) {
            nuControlePai = criarGrupoAcessoCartaoEvo(jdbc);
        }

        Collection<PropriedadeControleVO> propriedades = new ArrayList<>();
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

        EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
        PersistentLocalEntity entityControle = coreFacade.createEntity("dd.ControleTela", controleVO);
        // The value object is re-read after creation so the generated control number can be used
        // in the child link.
        controleVO = (ControleTelaVO) entityControle.getValueObject();

        ControleFilhoVO controleFilhoVO = (ControleFilhoVO) objectManager.getValueObjectProxy(ControleFilhoVO.class);
        controleFilhoVO.setNumeroControle(nuControlePai);
        controleFilhoVO.setNumeroControleFilho(controleVO.getNumero());
        controleFilhoVO.setOrdem(buscarOrdemControleFilho(jdbc, nuControlePai));
        coreFacade.createEntity("dd.ControleFilho", controleFilhoVO);
    }

    /**
     * When the control already exists, only its description follows the gadget's TITULO. Otherwise
     * a control is created only when EVOCARD is non-empty.
     */
    public void atualizarAcessoCartaoEvo(DynamicVO gadgetVO, JdbcWrapper jdbc) throws Exception {
        BigDecimal nuControle = buscarNumeroControle(jdbc, "br.com.meldaria.evo.cards.gadget." + gadgetVO.asBigDecimal("NUGDG"));
        
        if (nuControle != null) {
            EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
            PersistentLocalEntity controleEntity = coreFacade.findEntityByPrimaryKey("dd.ControleTela", new Object[] { nuControle });
            ControleTelaVO controleVO = (ControleTelaVO) controleEntity.getValueObject();
            String tituloGdg = gadgetVO.asString("TITULO");
            // The entity is written back only when the title actually changed.
            if (!controleVO.getDescricao().equals(tituloGdg)) {
                controleVO.setDescricao(tituloGdg);
                controleEntity.setValueObject(controleVO);
            }
        } else {
            if (StringUtils.isNotEmpty(gadgetVO.asString("EVOCARD"))) {
                criarAcessoCartaoEvo(gadgetVO, jdbc);
            }
        }
    }

    /**
     * Removes the parent-child link first and then the control itself. Nothing happens when the
     * gadget has no control.
     */
    public void excluirAcessoCartaoEvo(DynamicVO gadgetVO, JdbcWrapper jdbc) throws Exception {
        BigDecimal nuControleFilho = buscarNumeroControle(jdbc, "br.com.meldaria.evo.cards.gadget." + gadgetVO.asBigDecimal("NUGDG"));
        
        if (nuControleFilho !=  null) {
            EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
            BigDecimal nuControlePai = buscarNumeroControle(jdbc, "br.com.meldaria.evo.cards");

            // A link row is keyed by the pair of parent number and child number.
            PersistentLocalEntity ligacao = coreFacade.findEntityByPrimaryKey("dd.ControleFilho",
                    new Object[] { nuControlePai,  nuControleFilho });
            ligacao.remove();

            PersistentLocalEntity controle = coreFacade.findEntityByPrimaryKey("dd.ControleTela", new Object[] { nuControleFilho });
            controle.remove();
        }
    }

    /**
     * Returns NUCONTROLE from the first row with the given name, or null when no row matches.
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

    private BigDecimal buscarOrdemControleFilho(JdbcWrapper jdbc, BigDecimal nuControlePai)
            throws Exception {
        // nullValue(MAX(ORDEM), 0) gives 0 for a parent with no children, so the first child gets
        // order 1; an existing maximum of 4 gives 5.
        PreparedStatement pstm = jdbc.getPreparedStatement("SELECT nullValue(MAX(ORDEM), 0) AS ORDEM FROM TRDFCO WHERE NUCONTROLE = ?");
        pstm.setBigDecimal(1, nuControlePai);
        ResultSet rset = pstm.executeQuery();
        BigDecimal ordem = BigDecimal.ZERO;
        if (rset.next()) {
            ordem = rset.getBigDecimal("ORDEM").add(BigDecimal.ONE);
        }
        return ordem;
    }

    /**
     * Creates the cards group control, links it under the FrameBuilderConfig control with the next
     * order, and returns its new number for use as the parent of card controls.
     */
    private BigDecimal criarGrupoAcessoCartaoEvo(JdbcWrapper jdbc) throws Exception {
        EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
        ValueObjectManager objectManager = ValueObjectManager.getSingleton();

        BigDecimal nuControlePai = buscarNumeroControle(jdbc, "br.com.meldaria.FrameBuilderConfig");

        ControleTelaVO controleVO = (ControleTelaVO) ValueObjectManager.getSingleton().getValueObjectProxy(ControleTelaVO.class);
        controleVO.setNome("br.com.meldaria.evo.cards");
        controleVO.setDescricao("Cartões Evo");
        controleVO.setTipo("MN");
        controleVO.setTipoFilhos("PL");
        controleVO.setOrientacaoFilhos("V");

        PersistentLocalEntity entityControle = coreFacade.createEntity("dd.ControleTela", controleVO);
        controleVO = (ControleTelaVO) entityControle.getValueObject();

        ControleFilhoVO ligacao = (ControleFilhoVO) objectManager.getValueObjectProxy(ControleFilhoVO.class);
        ligacao.setNumeroControle(nuControlePai);
        ligacao.setNumeroControleFilho(controleVO.getNumero());
        ligacao.setOrdem(buscarOrdemControleFilho(jdbc, nuControlePai));
        coreFacade.createEntity("dd.ControleFilho", ligacao);

        return controleVO.getNumero();
    }
}
