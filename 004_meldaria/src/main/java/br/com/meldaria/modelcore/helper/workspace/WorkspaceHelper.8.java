package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.evo.trial.ProductTrialManager;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkspaceHelper {

    private static final Set<String> newHtml5ScreensPath;
    private static final Set<String> blackListNewLayout;

   
    private static String[] CHOICES_KEYS;

    private NativeSql queLigacaoItens;
  
    private BigDecimal codUsuLogado;
  
    private JdbcWrapper jdbc;
    private boolean temProdJiva;
    private boolean chSnk;
    private boolean profileJiva;

    /**
     * Only OK counts as having visible children.
     */
    private enum ChildrenAccess {
        NO_CHILDREN(false),
        NO_ACCESS(false),
        OK(true);

        boolean ok;

        private ChildrenAccess(boolean ok) {
            this.ok = ok;
        }

        boolean isOk() {
            return ok;
        }
    }


    /**
     * A null parent returns the top-level modules. Otherwise it returns the accessible children of
     * that parent, each with its path of descriptions.
     */
    public List<ItemMenu> getItensMenuAtLevel(BigDecimal nuControlePai) throws Exception {
        List<ItemMenu> itensMenu = new ArrayList<ItemMenu>();

        if (nuControlePai == null) {
            List<Controle> modulos = this.getModulos();
            for (Controle controle : modulos) {
                ItemMenu itemMenu = this.buildItemMenu(controle);
                itensMenu.add(itemMenu);
            }
        } else {
            // The prepared query is shared by all calls, so the parameter must be set again each
            // time.
            queLigacaoItens.setNamedParameter("NUCONTROLEPAI", nuControlePai);
            ResultSet rsQueLigacaoitens = queLigacaoItens.executeQuery();

            // All child IDs are read and the result set is closed before the per-child lookups run
            // their own queries.
            Collection<BigDecimal> controlesFilhos = new ArrayList<BigDecimal>();

            while (rsQueLigacaoitens.next()) {
                controlesFilhos.add(rsQueLigacaoitens.getBigDecimal("NUCONTROLEFILHO"));
            }

            rsQueLigacaoitens.close();

            for (BigDecimal nuControleFilho : controlesFilhos) {
                Controle controleFilho = validarControle(getControle(nuControleFilho));

                if (controleFilho == null) {
                    continue;
                }

                ParentPath path = getParentPath(controleFilho.nuControle);
                ItemMenu itemMenu = this.buildItemMenu(controleFilho, path.pathWithDescricao.toString());
                itensMenu.add(itemMenu);
            }
        }

        // Folders (null onclick) sort before screens. Within each group, items sort by apelido
        // when set, otherwise by descricao.
        Collections.sort(itensMenu, new Comparator<WorkspaceHelper.ItemMenu>() {
            public int compare(WorkspaceHelper.ItemMenu o1, WorkspaceHelper.ItemMenu o2) {
                String descricao1 = o1.apelido != null ? o1.apelido : o1.descricao;
                String descricao2 = o2.apelido != null ? o2.apelido : o2.descricao;

                if (o1.onclick == null && o2.onclick != null)
                    return -1;

                if (o1.onclick != null && o2.onclick == null)
                    return 1;

                return descricao1.compareTo(descricao2);
            }
        });

        return itensMenu;
    }

    private Controle validarControle(Controle controle) {
        try {
            if (controle == null)
                return null;
            if (!hasAccess(controle, true))
                return null;

            // This must run before hasLicenseAccess, which reads temFilhos. NO_CHILDREN and
            // NO_ACCESS both leave temFilhos false.
            ChildrenAccess childAcess = getChildAcess(controle.nuControle);
            controle.setTemFilhos(childAcess == ChildrenAccess.OK);

            // A folder has no onclick. It is hidden when none of its children are accessible, so
            // the menu never shows an empty folder.
            boolean ehPasta = controle.onclick == null;
            if (ehPasta && !controle.isTemFilhos())
                return null;

            if (this.hasLicenseAccess(controle))
                return controle;
            return null;
        } catch (Exception e) {
            System.out.println("[WorkspaceHelper.validarControle]: " + e.getMessage());
            return null;
        }
    }

    /**
     * Decides whether a control's products are licensed. Without SAS, everything is allowed.
     * Otherwise, each product attribute the control carries must list at least one licensed or
     * trial product. If the control carries none, it falls back to resource checks.
     */
    public boolean hasLicenseAccess(Controle controle) {

        if (!MGEUtils.isSasPresent())
            return true;

        List<String> attributes = new ArrayList<String>();

        boolean controleTemAtributoProdutoSkOuJw = false;

        // When profileJiva is false, temProdJiva is true and chSnk is false, a control carrying
        // none of these four attributes is allowed at once. If it carries any of them, the list is
        // cleared and the normal attribute check runs.
        if (!profileJiva && temProdJiva && !chSnk) {

            attributes.add("OI_J1WE9N");
            attributes.add("MI_J1WE9N");
            attributes.add("MI_S4W8LB");
            attributes.add("OI_S4W8LB");

            for (String att : attributes) {
                Map<String, Object> itens = getAtributoControleAsList(controle, att);

                if (itens == null || itens.isEmpty()) {
                    continue;
                } else {
                    controleTemAtributoProdutoSkOuJw = true;
                    break;
                }
            }

            if (!controleTemAtributoProdutoSkOuJw) {
                return true;
            }

            attributes.clear();
        }

        attributes.add(ApplicationProfileManager.getInstance().getDescriptionOptID());
        attributes.add(ApplicationProfileManager.getInstance().getDescriptionModuleID());

        String resourceID = controle.getPropriedade("resourceID");

        boolean controleTemAtributoProduto = false;

        // Each attribute needs at least one licensed (or trial) product among those it lists
        nextAttribute:
        for (String att : attributes) {
            Map<String, Object> itens = getAtributoControleAsList(controle, att);

            if (itens != null) {
                controleTemAtributoProduto = true;

                Iterator<String> iterator = itens.keySet().iterator();
                while (iterator.hasNext()) {
                    String prod = iterator.next();

                    // Only one leading '-' is removed, so "-123" is checked as "123" and "--123"
                    // as "-123".
                    if (prod.indexOf('-') == 0) {
                        prod = prod.substring(1);
                    }

                    if (ApplicationProfileManager.getInstance().isSasLicensedProduct(prod) || ProductTrialManager.get().thisProductIsInTrial(prod)) {
                        continue nextAttribute;
                    }

                    // Two product codes are mapped to one code, and a third to another, for a
                    // second check. That second check looks only at the licence, not at the trial
                    // state.
                    if ("30660".equals(prod) || "30661".equals(prod)) {
                        prod = "30405";
                    } else if ("30752".equals(prod)) {
                        prod = "30364";
                    }

                    if (ApplicationProfileManager.getInstance().isSasLicensedProduct(prod)) {
                        continue nextAttribute;
                    }
                }

                return false;
            }
        }
        // Reached only if every attribute present had a licensed product. Under procedure control,
        // the resource ID itself must also be licensed. This is skipped for a control with no
        // resourceID but with children, and for a control whose controle is "X".
        if (controleTemAtributoProduto) {
            // temFilhos is read here, so validarControle must set it before calling this method.
            boolean ignoraValidacaoLicResource = (resourceID == null && controle.temFilhos);

            if (SASComm.isControlledByProcedures() && !ignoraValidacaoLicResource && !"X".equals(controle.getControle())) {
                return ApplicationProfileManager.getInstance().isSasLicensedResource(resourceID);
            }

            return true;
        }

        // A control with neither resourceID nor onclick, such as a plain folder, needs no product.
        if (StringUtils.isEmpty(resourceID) && StringUtils.isEmpty(controle.onclick)) {
            return true;
        }

        if (controle.adicional) {
            return true;
        }

        // The flagged attribute was found earlier, but neither the opt nor the module attribute
        // was present, so access is denied rather than falling back.
        if (!profileJiva && temProdJiva && !chSnk && controleTemAtributoProdutoSkOuJw) {
            return false;
        }

        return ApplicationProfileManager.getInstance().isResourceIDAllowedWithoutProduct(resourceID);
    }

    /**
     * Returns null when the control is null or the property is absent. Otherwise the
     * comma-separated codes are trimmed and used as keys, with null values. For example, "1, 2,2"
     * gives the keys {"1","2"}, since duplicates collapse. HashMap order is not fixed, which is
     * fine for the any-match check above.
     */
    private Map<String, Object> getAtributoControleAsList(Controle controle, String attributeId) {
        Map<String, Object> produtos = null;
        if (controle != null) {
            String codProd = null;
            codProd = controle.getPropriedade(attributeId);
            if (codProd != null) {
                produtos = new HashMap<String, Object>();
                String cods[] = codProd.split(",");
                for (int i = 0; i < cods.length; i++) {

                    produtos.put(cods[i].trim(), null);

                }
            }
        }

        return produtos;
    }

    /**
     * This is an upsert keyed by (nuControle, "html5", logged user). Any exception from the
     * lookup, including a missing row, leads to creating a new row instead. A failed create is
     * only printed.
     */
    public void saveHtml5PopUpChoice(String choice, String resourceID) {
        EntityFacade dwfCoreFacade = EntityFacadeFactory.getCoreFacade();
        PersistentLocalEntity entity = null;

        try {
            Controle controle = this.getControleByID(resourceID);
            entity = dwfCoreFacade.findEntityByPrimaryKey("dd.ConfiguracaoControle", new Object[]{controle.nuControle, "html5", codUsuLogado});
            DynamicVO vo = (DynamicVO) entity.getValueObject();
            vo.setProperty("valor", choice);
            entity.setValueObject((EntityVO) vo);
        } catch (Exception e) {
            try {
                Controle controle = this.getControleByID(resourceID);
                DynamicVO newVo = (DynamicVO) dwfCoreFacade.getDefaultValueObjectInstance("dd.ConfiguracaoControle");
                newVo.setProperty("numeroControle", controle.nuControle);
                newVo.setProperty("nome", "html5");
                newVo.setProperty("codUsu", codUsuLogado);
                newVo.setProperty("valor", choice);
                entity = dwfCoreFacade.createEntity("dd.ConfiguracaoControle", (EntityVO) newVo);
            } catch (Exception exception) {
                System.out.println(exception);
            }
        }
    }

    public void saveHtml5PopUpChoiceNewLayout(String choice, String resourceID) {
        saveHtml5PopUpChoiceNewLayout(choice, resourceID, null);
    }

    public void saveHtml5PopUpChoiceNewLayout(String choice, String resourceID, String cotroleResource) {
        EntityFacade dwfCoreFacade = EntityFacadeFactory.getCoreFacade();
        PersistentLocalEntity entity = null;
        // With cotroleResource "ABC", the key is "newLayoutSupChoiceABC". With null, it is just
        // "newLayoutSupChoice".
        String newLayoutKey = "newLayoutSupChoice" + (cotroleResource != null ? cotroleResource : "");

        try {
            Controle controle = this.getControleByID(resourceID);
            entity = dwfCoreFacade.findEntityByPrimaryKey("dd.ConfiguracaoControle", new Object[]{controle.nuControle, newLayoutKey, codUsuLogado});
            DynamicVO vo = (DynamicVO) entity.getValueObject();
            vo.setProperty("valor", choice);
            entity.setValueObject((EntityVO) vo);
        } catch (Exception e) {
            try {
                Controle controle = this.getControleByID(resourceID);
                DynamicVO newVo = (DynamicVO) dwfCoreFacade.getDefaultValueObjectInstance("dd.ConfiguracaoControle");
                newVo.setProperty("numeroControle", controle.nuControle);
                newVo.setProperty("nome", newLayoutKey);
                newVo.setProperty("codUsu", codUsuLogado);
                newVo.setProperty("valor", choice);
                entity = dwfCoreFacade.createEntity("dd.ConfiguracaoControle", (EntityVO) newVo);
            } catch (Exception exception) {
                System.out.println(exception);
            }
        }
    }

    /**
     * The key order (nuControle, name, user) must match the one used when saving. Errors are only
     * printed.
     */
    public void removeChoiceOption(String choiceKey, String resourceID) {
        EntityFacade dwfCoreFacade = EntityFacadeFactory.getCoreFacade();

        try {
            Controle controle = this.getControleByID(resourceID);
            dwfCoreFacade.removeEntity("dd.ConfiguracaoControle", new Object[]{controle.nuControle, choiceKey, codUsuLogado});
        } catch (Exception e) {
            System.out.println("[WorkspaceHelper.removeHtml5PopUpChoice] Erro ao remover configuração. " + e.getMessage());
        }
    }

    /**
     * Removes only the key without a suffix. Rows saved with a cotroleResource suffix stay.
     */
    public void removeHtml5PopUpChoiceNewLayout(String resourceID) {
        EntityFacade dwfCoreFacade = EntityFacadeFactory.getCoreFacade();

        try {
            Controle controle = this.getControleByID(resourceID);
            dwfCoreFacade.removeEntity("dd.ConfiguracaoControle", new Object[]{controle.nuControle, "newLayoutSupChoice", codUsuLogado});
        } catch (Exception e) {
            System.out.println("[WorkspaceHelper.removeHtml5PopUpChoiceNewLayout] Erro ao remover configuração de layout." + e.getMessage());
        }
    }

    /**
     * Returns the global ID of the session with the latest dhultatividade for the resource, or
     * null when there is none.
     */
    public String getGlobalIDByResourceID(String resourceID) throws Exception {
        String ret = null;

        NativeSql sql = new NativeSql(jdbc);

        sql.appendSql("select s.globalid from tsisessaoiteracao s where s.resourceid = :resourceid order by s.dhultatividade desc");
        sql.setNamedParameter("resourceid", resourceID);

        ResultSet rs = null;
        try {
            rs = sql.executeQuery();

            if (rs.next()) {
                ret = rs.getString("GLOBALID");
            }
        } finally {
            JdbcUtils.closeResultSet(rs);
        }

        return ret;
    }

    public static class ParentPath {
        boolean visivel;
        boolean ativo;

        StringBuffer pathWithDescricao;
        List<BigDecimal> pathWidthNuControles;

        public ParentPath() {
            this.pathWithDescricao = new StringBuffer();
            this.pathWidthNuControles = new ArrayList<BigDecimal>();

            this.visivel = true;
            this.ativo = true;
        }

        /**
         * Descriptions are joined with " » ", so adding A and then B gives "A » B". The order of
         * calls sets the path order.
         */
        public void add(Controle controle) {
            pathWithDescricao.append(pathWithDescricao.length() > 0 ? " » " : "");
            pathWithDescricao.append(controle.descricao);
            pathWidthNuControles.add(controle.nuControle);
        }
    }

    public static class ItensMenuResult {
        List<ItemMenu> itens;
        boolean hasMoreResult;

        public ItensMenuResult() {
            itens = new ArrayList<ItemMenu>();
        }
    }

    public static class CategoryMenuResult {
        LinkedHashMap<String, CategoryMenu> categories;
        boolean hasMoreResult;

        public CategoryMenuResult() {
            categories = new LinkedHashMap<String, CategoryMenu>();
        }
    }

    public static class CategoryMenu {
        List<ItemMenu> itens;
        String shortcut;

        public CategoryMenu() {
            itens = new ArrayList<ItemMenu>();
        }
        
        public CategoryMenu(String shortcut) {
            this();
            this.shortcut = shortcut;
        }
    }

    private static class CategoryMenuMetadata {
        String descricao;
        String shortcut;

        public CategoryMenuMetadata(String descricao, String shortcut) {
            this.descricao = descricao;
            this.shortcut = shortcut;
        }
    }

    public static class ItemMenu {
        BigDecimal id;
        String resourceID;
        String resourceIDReferencia;
        String descricao;
        String apelido;
        String path;
        String onclick;
        String contexto;
        String iconURL;
        String temFilhos;
        String iconType;
        boolean favorito;
        boolean visivel;
        boolean permiteBloquearControle;
        boolean variacaoDeTela;
        List<ItemMenuPk> camposPk;
        boolean onlyHtml5;
        boolean contemVazamentoDeDados;

        String mensagemLgpd;
        String idPacote;
        String controle;
        boolean adicional;
        boolean temPersonalizacao;
        String frameworkVersion;
        String entityName;
        boolean showInfoTelaPersonalizada;
        boolean forcaHtml;
        boolean exibeMensagemRegNaoIdentificados;
        String mensagemTarjaRegNaoIdentificados;
        String statusRegNaoIdentificados;
        String redirectFrom;
        String descricaoOrig;
        String controlResourceID;
        boolean overrideControlResourceID;
        
        public BigDecimal getId() {
            return id;
        }

        public String getDescricao() {
            return descricao;
        }

        public String getOnclick() {
            return onclick;
        }

        public String getResourceID() {
            return resourceID;
        }

        public String getPath() {
            return path;
        }

        public String getControle() {
            return controle;
        }

        public String getFrameworkVersion() {
            return frameworkVersion;
        }

        public void setFrameworkVersion(String frameworkVersion) {
            this.frameworkVersion = frameworkVersion;
        }

        public void setContexto(String contexto) {
            this.contexto = contexto;
        }

        public boolean isForcaHtml() {
            return forcaHtml;
        }
    }

    public static class ItemMenuInfo {
        String resourceFlex;
        String resourceHtml5;
        Map<String, String> params;
        String resourceID;

        public ItemMenuInfo() {
        }

        public String getResourceFlex() {
            return resourceFlex;
        }

        public void setResourceFlex(String resourceFlex) {
            this.resourceFlex = resourceFlex;
        }

        public String getResourceHtml5() {
            return resourceHtml5;
        }

        public void setResourceHtml5(String resourceHtml5) {
            this.resourceHtml5 = resourceHtml5;
        }

        public Map<String, String> getParams() {
            return params;
        }

        public void setParams(Map<String, String> params) {
            this.params = params;
        }

        public String getResourceID() {
            return resourceID;
        }

        public void setResourceID(String resourceID) {
            this.resourceID = resourceID;
        }
    }

    public static class ItemMenuPk {
        String name;
        String label;
        String type;
    }

    public static class Controle {
        BigDecimal nuControle;
        String nome;
        String descricao;
        String descricaoOriginal;
        String onclick;
        boolean visivel;
        boolean canLaunchByPk;
        boolean adicional;
        boolean temFilhos;
        Map<String, String> propriedades;
        Map<String, String> configuracoes;
        String controle;

        public Controle() {
            this.propriedades = new HashMap<String, String>();
            this.configuracoes = new HashMap<String, String>();
        }

        public String getConfiguracao(String nome) {
            return configuracoes.get(nome);
        }

        public String getPropriedade(String nome) {
            return propriedades.get(nome);
        }

        public BigDecimal getNuControle() {
            return nuControle;
        }

        public String getNome() {
            return nome;
        }

        public String getDescricao() {
            return descricao;
        }

        public String getOnclick() {
            return onclick;
        }

        public boolean isTemFilhos() {
            return temFilhos;
        }

        public void setTemFilhos(boolean temFilhos) {
            this.temFilhos = temFilhos;
        }

        public String getControle() {
            return controle;
        }
    }

    /**
     * Any failure, including a missing parameter or a null codUsuLogado, counts as 0.
     */
    private int getParamUtilizaTelaHtml5() {
        try {
            return ((BigDecimal) MGECoreParameter.getParameter("mge.core.habilita.tela.html5", codUsuLogado.intValue())).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    private boolean html5IsDisable() {
        try {
            return (Boolean) MGECoreParameter.getParameter("mge.core.desabilita.html5", codUsuLogado.intValue());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only the value 1 enables beta. Any other value or failure counts as off.
     */
    private boolean getParamUtilizaTelaHtml5Beta() {
        try {
            int paramUtilizaTelaHtml5Beta = ((BigDecimal) MGECoreParameter.getParameter("mge.core.habilita.tela.ishtml5beta", codUsuLogado.intValue())).intValue();
            return paramUtilizaTelaHtml5Beta == 1;
        } catch (Exception e) {
            return false;
        }
    }

    private String addNewLayoutInfo(String onclick, String appName) {
        return addNewLayoutInfo(onclick, appName, true);
    }

    /**
     * onclick must not be null. Parameters go after "?" or "&" depending on whether a query
     * already exists. A parameter value of 0 gives changeLayout=S. With 0, "a.jsp", appName null
     * and the new layout selected, the result is
     * "a.jsp?changeLayout=S&isFirstAccess=…&newLayoutSupChoice=S".
     */
    private String addNewLayoutInfo(String onclick, String appName, boolean isNewLayoutSelected) {
        int paramUtlxHtm5 = getParamUtilizaTelaHtml5();
        onclick += (onclick.indexOf("?") > -1 ? "&" : "?") + "changeLayout=" + (paramUtlxHtm5 == 0 ? "S" : "N");
        // isFirstAccess is added for every parameter value except 1.
        if (paramUtlxHtm5 != 1) {
            onclick += "&isFirstAccess=" + isFirstAccessHtml5();
        }
        if (appName != null) {
            onclick += "&betaApp=" + isHtml5AppBeta(appName);
        }
        onclick += "&newLayoutSupChoice=" + (isNewLayoutSelected ? "S" : "N");
        // This check runs on the already extended string. When appName is set and the URL contains
        // ".flex", betaApp appears twice.
        if (onclick.indexOf(".flex") > -1) {
            onclick += "&betaApp=" + isHtml5AppBeta(appName);
        }
        return onclick;
    }

    private String addFlexInfo(String onclick, String appName, String resourceID) {
        boolean paramBeta = getParamUtilizaTelaHtml5Beta();

        onclick += (onclick.indexOf("?") > -1 ? "&" : "?") + "enableBeta=" + (paramBeta ? "S" : "N");
        // canBetaSup is sent only when beta is not enabled globally.
        if (!paramBeta) {
            onclick += "&canBetaSup=" + (isHtml5AppBeta(appName) ? "S" : "N");
        }
        return onclick;
    }

    /**
     * Both lookups use exact, case-sensitive set membership.
     */
    public static boolean newHtml5ScreensContains(String appName) {
        return newHtml5ScreensPath.contains(appName);
    }

    public static Boolean isBlackList(String resourceId) {
        return blackListNewLayout.contains(resourceId);
    }

    public void saveChoiceOption(String choice, String resourceID, String choiceKey) {
        EntityFacade dwfCoreFacade = EntityFacadeFactory.getCoreFacade();
        PersistentLocalEntity entity = null;

        try {
            Controle controle = this.getControleByID(resourceID);
            entity = dwfCoreFacade.findEntityByPrimaryKey("dd.ConfiguracaoControle", new Object[]{controle.nuControle, choiceKey, codUsuLogado});
            DynamicVO vo = (DynamicVO) entity.getValueObject();
            vo.setProperty("valor", choice);
            entity.setValueObject((EntityVO) vo);
        } catch (Exception e) {
            try {
                Controle controle = this.getControleByID(resourceID);
                DynamicVO newVo = (DynamicVO) dwfCoreFacade.getDefaultValueObjectInstance("dd.ConfiguracaoControle");
                newVo.setProperty("numeroControle", controle.nuControle);
                newVo.setProperty("nome", choiceKey);
                newVo.setProperty("codUsu", codUsuLogado);
                newVo.setProperty("valor", choice);
                entity = dwfCoreFacade.createEntity("dd.ConfiguracaoControle", (EntityVO) newVo);
            } catch (Exception exception) {
                System.out.println(exception);
            }
        }
    }

    private String getChoiceOption(String resourceID, String choiceKey) {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
        PersistentLocalEntity entity = null;

        // The control suffix is removed from the resource ID before the lookup. replace removes
        // every occurrence, not just a trailing one.
        String controleSufix = getResourceIDControle(resourceID);
        resourceID = resourceID.replace(controleSufix, "");

        try {
            Controle controle = this.getControleByID(resourceID);
            entity = dwfEntityFacade.findEntityByPrimaryKey("dd.ConfiguracaoControle", new Object[]{controle.nuControle, choiceKey, codUsuLogado});
            DynamicVO vo = (DynamicVO) entity.getValueObject();
            return vo.asString("valor");
        } catch (Exception e) {
            // A missing row or any failure gives "". addChoicesConfig treats this as no choice and
            // adds nothing.
            return "";
        }
    }

    /**
     * Each stored, non-empty choice is appended as key=value. For example, with key "k" stored as
     * "S", "x.jsp" becomes "x.jsp?k=S".
     */
    private String addChoicesConfig(String buffOnClick, String resourceID) {
        for (int i = 0; i < CHOICES_KEYS.length; i++) {
            String choice = getChoiceOption(resourceID, CHOICES_KEYS[i]);
            if (StringUtils.isNotEmpty(choice)) {
                buffOnClick += (buffOnClick.indexOf("?") > -1 ? "&" : "?") + CHOICES_KEYS[i] + "=" + choice;
            }
        }

        return buffOnClick;
    }

    /**
     * True when a screen-control row for this control has CONTROLE "X" or "Z". Any failure gives
     * false.
     */
    private boolean isExtensao(String resourceID) {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();

        String controleSufix = getResourceIDControle(resourceID);
        resourceID = resourceID.replace(controleSufix, "");

        try {
            Controle controle = getControleByID(resourceID);
            Collection<DynamicVO> result = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("dd.ControleTela", "NUCONTROLE = ? AND (CONTROLE =  ? OR CONTROLE = ? )", new Object[]{controle.nuControle, "X", "Z"}));
            return result.size() > 0;
        } catch (Exception e) {
            return false;
        }
    }
}
