package br.com.meldaria.modelcore.helper.workspace;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.ACHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nManager;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.regex.RegexUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WorkspaceHelper {

    /**
     * Menu item data. propriedades holds the item's own properties; configuracoes holds the
     * logged-in user's settings for it.
     */
    public static class Controle {
        BigDecimal nuControle;
        String controle;
        String nome;
        String descricao;
        String descricaoOriginal;
        String onclick;
        boolean visivel;
        boolean canLaunchByPk;
        boolean adicional;
        boolean temFilhos;

        Map<String, String> propriedades = new HashMap<>();
        Map<String, String> configuracoes = new HashMap<>();

        public String getConfiguracao(String nome) {
            return this.configuracoes.get(nome);
        }

        public String getPropriedade(String nome) {
            return this.propriedades.get(nome);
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

    private static JsonArray getInfoCustomFields(JdbcWrapper jdbc, String entityName) throws Exception {

        JsonArray result = new JsonArray();
        NativeSql query = null;
        try {
            query = new NativeSql(jdbc);
            query.appendSql("	SELECT 										             ");
            query.appendSql("		CAM.NOMECAMPO,							             ");
            query.appendSql("		INS.NOMEINSTANCIA							         ");
            query.appendSql("	FROM							                             ");
            query.appendSql("		TDDCAM CAM											 ");
            query.appendSql("		INNER JOIN TDDINS INS ON INS.NOMETAB = CAM.NOMETAB 	 ");
            // Covers the named instance and every instance linked from it whose destination is
            // marked additional.
            query.appendSql("		AND INS.NUINSTANCIA IN (SELECT				         ");
            query.appendSql("			DEST.NUINSTANCIA							     ");
            query.appendSql("		FROM										         ");
            query.appendSql("			TDDLIG LIG							             ");
            query.appendSql("		INNER JOIN TDDINS DEST ON DEST.NUINSTANCIA = LIG.NUINSTDEST ");
            query.appendSql(" 		AND DEST.ADICIONAL = 'S' 					         ");
            query.appendSql(" 		WHERE 									             ");
            query.appendSql(" 			LIG.NUINSTORIG = ( 				 		         ");
            query.appendSql(" 			SELECT 								 		     ");
            query.appendSql(" 				t.NUINSTANCIA 						 		 ");
            query.appendSql(" 			FROM 				                             ");
            query.appendSql(" 				TDDINS t 		                    		 ");
            query.appendSql(" 			WHERE 				                             ");
            query.appendSql(" 				t.NOMEINSTANCIA = :NOMEINSTANCIA)    		 ");
            query.appendSql(" 			UNION 				                             ");
            query.appendSql("			SELECT 				   			       			 ");
            query.appendSql("				INS.NUINSTANCIA 				  			 ");
            query.appendSql("			FROM 				                             ");
            query.appendSql("				TDDINS INS	 	                    		 ");
            query.appendSql("			WHERE INS.NOMEINSTANCIA = :NOMEINSTANCIA)		 ");
            query.appendSql(" 	WHERE 						                             ");
            query.appendSql(" 	      (INS.ADICIONAL = 'S' OR (CAM.ADICIONAL = 'S'  	 ");
            // A field with null CONTROLE is treated as '0', so it is kept when it is additional.
            query.appendSql(" 	      AND nullvalue(CAM.CONTROLE, '0') <> '1' ))     	 ");
            query.appendSql(" 	      AND NOT EXISTS(           						 ");
            query.appendSql(" 	      SELECT 1 FROM TDDPCO PCO WHERE PCO.NUCAMPO = CAM.NUCAMPO 	");
            query.appendSql(" 	      			 AND PCO.NOME = 'visivel' AND       		");
            // VALOR is converted to text in each database's own syntax. On SQL Server the
            // conversion keeps only the first character.
            if(jdbc.isOracle()){
                query.appendSql(" to_char(PCO.VALOR) ");
            } else {
                // Sql Server
                query.appendSql(" CONVERT(VARCHAR(1), PCO.VALOR) ");
            }
            query.appendSql(" 	<> 'N' )");
            query.appendSql(" 	ORDER BY CAM.NOMECAMPO, INS.NOMEINSTANCIA ");
            query.setNamedParameter("NOMEINSTANCIA", entityName);

            ResultSet rs = query.executeQuery();
            Map<String, Map<String, EntityPropertyDescriptor>> fieldsEntity = new HashMap<>();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            while (rs.next()) {

                String nomeInstancia = rs.getString("NOMEINSTANCIA");

                // Each instance's field descriptors are loaded once per call and reused for its
                // remaining rows.
                if (!fieldsEntity.containsKey(nomeInstancia)) {

                    EntityDAO dao = DataDictionaryUtils.getDao(nomeInstancia, dwfEntityFacade);
                    fieldsEntity.put(nomeInstancia, dao.getSQLProvider().getAllFieldsByName());
                }

                String nomeCampo = rs.getString("NOMECAMPO");
                EntityPropertyDescriptor epd = fieldsEntity.get(nomeInstancia).get(nomeCampo);

                // Foreign-key fields are left out of the result.
                if (!epd.isForeingKey()) {// nao considera FK
                    JsonObject registro = new JsonObject();
                    registro.add("TIPO", new JsonPrimitive(i18nServer.getSingleton().getString("msgCampoPersonalizado", WorkspaceHelper.class)));
                    registro.add("NOME", new JsonPrimitive(nomeCampo));
                    registro.add("NOMEINSTANCIA", new JsonPrimitive(nomeInstancia));
                    result.add(registro);
                }
            }
            rs.close();

        } finally {
            NativeSql.releaseResources(query);
        }

        return result;
    }

    private static JsonArray getInfoDashboardGadget(JdbcWrapper jdbc, String resourceID) throws Exception {

        JsonArray result = new JsonArray();

        // Exactly one dashboard number must follow "nuDsb" and one separator character. No match,
        // or several, returns an empty array.
        List itens = RegexUtils.matcher("(?<=nuDsb.)\\d*", resourceID);

        if (itens.isEmpty() || itens.size() > 1) {
            return result;
        }

        String nudsb = itens.get(0).toString();

        NativeSql query = null;
        try {


            query = new NativeSql(jdbc);
            query.appendSql("	SELECT 									");
            query.appendSql("		GDG.* 								");
            query.appendSql("	FROM 									");
            query.appendSql("		TSIDSG DSG 							");
            query.appendSql("		INNER JOIN TSIGDG GDG ON GDG.NUGDG = DSG.NUGDG ");
            query.appendSql("	WHERE 									");
            query.appendSql("		DSG.NUDSB = :NUDSB  				");
            // An empty number is sent as "0" instead of being parsed.
            query.setNamedParameter("NUDSB", StringUtils.isEmpty(nudsb) ? "0" : Integer.parseInt(nudsb));

            ResultSet rs = query.executeQuery();

            while (rs.next()) {

                JsonObject registro = new JsonObject();
                registro.add("TIPO", new JsonPrimitive("Gadget"));

                registro.add("NOME", new JsonPrimitive(rs.getString("TITULO")));
                result.add(registro);
            }
            rs.close();

        } finally {
            NativeSql.releaseResources(query);
        }

        return result;
    }


    /**
     * Returns "S" only when the item has neither an onclick nor a non-blank resourceID property.
     * Otherwise it returns "N".
     */
    private String resolveHasChildren(Controle controle) {
        String hasChildren = "N";
        String resourceIDKey = "resourceID";
        if ((controle.onclick == null || "".equals(controle.onclick)) &&
                (!controle.propriedades.containsKey(resourceIDKey) ||
                        (controle.propriedades.containsKey(resourceIDKey) && StringUtils.getEmptyAsNull(controle.propriedades.get(resourceIDKey)) == null
                        ))) {
            hasChildren = "S";
        }
        return hasChildren;
    }


    private NativeSql quePropriedadesItem;
    private NativeSql queConfiguracoesItem;
    private String launchMode;
    private Map<BigDecimal, Controle> controlesByID;
    private I18nManager i18n;
    private static I18nServerSideBundle i18nServer;
    private JdbcWrapper jdbc;


    private Controle buildControle(ResultSet rsControle) throws Exception {
        return buildControle(rsControle, true);
    }

    /**
     * Builds one menu item from the current row of rsControle, then adds its properties, the
     * current user's configurations, visibility and launch data. The two shared statements must be
     * prepared before the first call. With resolveLocale false, the raw DESCRCONTROLE is used
     * instead of the localized menu text.
     */
    private Controle buildControle(ResultSet rsControle, boolean resolveLocale) throws Exception {
        //
        // Item basico
        //
        Controle controle = new Controle();
        controle.nuControle = rsControle.getBigDecimal("NUCONTROLE");
        controle.nome = rsControle.getString("NOME");
        controle.onclick = rsControle.getString("ONCLICK");
        controle.descricaoOriginal = rsControle.getString("DESCRCONTROLE");
        controle.adicional = "S".equals(rsControle.getString("ADICIONAL"));
        controle.controle = rsControle.getString("CONTROLE");
        // Under MeldariaW the description is resolved here. Under JivaW the block below sets it.
        // Under neither profile it stays null.
        if (ApplicationProfileManager.getInstance().isMeldariaW()) {
            if (resolveLocale){
                controle.descricao = i18n.getDescricaoMenu(jdbc, controle.nuControle, controle.nome, rsControle.getString("DESCRCONTROLE"));
            }else{
                controle.descricao = rsControle.getString("DESCRCONTROLE");
            }
        }
        //
        // Propriedades do item
        //
        quePropriedadesItem.setNamedParameter("NUCONTROLE", controle.nuControle);
        // Properties must be loaded before the description step, which reads appProfileDescr from
        // them. The statement is shared and re-parameterised on every call.
        ResultSet rsQuePropriedadesItem = quePropriedadesItem.executeQuery();
        while (rsQuePropriedadesItem.next()) {
            String nome = rsQuePropriedadesItem.getString("NOME");
            String valor = rsQuePropriedadesItem.getString("VALOR");
            if ("icon-info".equalsIgnoreCase(nome)) {
                // A null icon-info becomes empty, then ${profile} is replaced by the active
                // profile. For example, "img/${profile}/a.png" becomes "img/JW/a.png".
                valor = StringUtils.getNullAsEmpty(valor).replaceAll("\\$\\{profile\\}", ApplicationProfileManager.getInstance().isJivaW() ? "JW" : "SW");
            }
            controle.propriedades.put(nome, valor);
        }
        rsQuePropriedadesItem.close();

        //
        // Descricao
        //

        if (ApplicationProfileManager.getInstance().isJivaW()) {
            if (controle.propriedades.get("appProfileDescr") != null){

                String appProfileDescr = controle.propriedades.get("appProfileDescr");

                String valuePt = null;
                String valueEn = null;
                // Expected format: P:(PROFILE{PT:text;EN:text;},...). For example,
                // "P:(J1WE9N{PT:Vendas;EN:Sales;})" yields "Vendas" and "Sales". Every language
                // pair must end with ';'. Any code other than PT is taken as the English value.
                Pattern contentPat = Pattern.compile("^P:\\(([^)]+)\\)$");
                Matcher contentMat = contentPat.matcher(appProfileDescr);

                if (contentMat.matches()){
                    Pattern profPat = Pattern.compile("(\\w+)\\{([^}]+)\\},?");
                    Matcher profMat = profPat.matcher(contentMat.group(1));
                    while (profMat.find()){
                        Pattern p = Pattern.compile("([A-Z]{2}):([^;]+);");
                        Matcher m = p.matcher(profMat.group(2));
                        while (m.find()){
                            if (profMat.group(1).equalsIgnoreCase("J1WE9N")){
                                if (m.group(1).equalsIgnoreCase("PT")){
                                    valuePt = m.group(2);

                                } else {
                                    valueEn = m.group(2);
                                }
                            }
                        }
                    }
                }

                // If appProfileDescr did not match the format, or lacked the needed language, the
                // description becomes null.
                if (I18nManager.getStrLocale().equalsIgnoreCase("PT_BR")){
                    controle.descricao = valuePt;
                } else {
                    controle.descricao = valueEn;
                }
            } else if (resolveLocale) {
                controle.descricao = i18n.getDescricaoMenu(jdbc, controle.nuControle, controle.nome, rsControle.getString("DESCRCONTROLE"));
            } else {
                controle.descricao = rsControle.getString("DESCRCONTROLE");
            }
        }

        //
        // Configuracoes do item (personalizado por usuario)
        //
        BigDecimal codUsuLogado = ((AuthenticationInfo) ServiceContext.getCurrent().getAutentication()).getUserID();
        queConfiguracoesItem.setNamedParameter("CODUSU", codUsuLogado);
        queConfiguracoesItem.setNamedParameter("NUCONTROLE", controle.nuControle);
        ResultSet rsQueConfiguracoesItem = queConfiguracoesItem.executeQuery();
        while (rsQueConfiguracoesItem.next()) {
            controle.configuracoes.put(rsQueConfiguracoesItem.getString("NOME"), rsQueConfiguracoesItem.getString("VALOR"));
        }
        rsQueConfiguracoesItem.close();

        // Visibilidade do item
        controle.visivel = isControleVisivel(controle);

        // Tentar definir entityName mesmo que a propriedade seja nula
        if (controle.getPropriedade("entityName") == null && controle.onclick != null) {
            // Derives entityName from a dynaform onclick. For example, "${dynaform: Parceiro}"
            // gives "Parceiro", because group 3 absorbs the leading spaces. The pattern is
            // anchored, so only a whole-string match counts.
            Matcher m = patternDynaform.matcher(controle.onclick);
            if (m.find()) {
                controle.propriedades.put("entityName", m.group(4));
            }
        }

        // Definir o lancamento do controle por PK
        if (controle.propriedades.get("entityName") != null && "PK".equals(launchMode)) {
            controle.canLaunchByPk = true;
        }

        // Adicionar ao mapa de controles
        this.controlesByID.put(controle.nuControle, controle);

        return controle;
    }


    private final static Pattern patternDynaform = Pattern.compile("^(\\$\\{)(dynaform:)( *)(.+)(\\})$");
    private final static Pattern patternHierarchyDynaform = Pattern.compile("^(\\$\\{)(hierarchyDynaform:)( *)(.+)(\\})$");

    public boolean supportsHtml5(String onClick) {
        return supportsHtml5(onClick, null);
    }

    /**
     * onClick must not be null. Dynaform and hierarchy dynaform launches always qualify. Otherwise
     * the text before the first '.' is taken as the application name; for example, "mgefin.Tela"
     * is checked as "mgefin". Without a '.' the result is false.
     */
    public boolean supportsHtml5(String onClick, String resourceID) {
        Matcher isDynaformMatcher = patternDynaform.matcher(onClick);
        boolean isDynaform = isDynaformMatcher.matches();
        if (isDynaform) {
            return true;
        }
        boolean isHierarchyDynaform = patternHierarchyDynaform.matcher(onClick).matches();
        if (isHierarchyDynaform) {
            return true;
        }
        if (resourceID != null && isResourceIDOnHtml5Param(resourceID, "mge.core.ids.extensoes.html5")) {
            return true;
        }
        if (resourceID != null && isResourceIDOnHtml5Param(resourceID, "mge.core.ids.extensoes.html5")) {
            return true;
        }
        int extensionIndex = onClick.indexOf(".");
        if (extensionIndex > -1) {
            String appName = onClick.substring(0, extensionIndex);
            return canUseAppInHtml5(appName);
        }

        return false;
    }


    /**
     * Records one menu opening. It creates or updates the user's access statistics for the
     * resource, inserts an AcessoMenu row and logs the same data.
     */
    public static void contabilizarAbertura(ItemMenu itemMenu, BigDecimal codusu, Object[] keys) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Timestamp agora = new Timestamp(System.currentTimeMillis());

        // When the item was reached through a redirect, access is counted under the originating
        // resource rather than the target.
        String resourceID = itemMenu.redirectFrom != null ? itemMenu.redirectFrom : itemMenu.resourceID;

        // One statistics row per resource and user. If several match, only the first returned is
        // updated.
        Collection<PersistentLocalEntity> estatisticaEntityList = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("EstatisticaAcesso", "this.RESOURCEID = ? AND this.CODUSU = ?", new Object[]{resourceID, codusu}));
        if (estatisticaEntityList.isEmpty()) {

            // Incluir nova estatistica
            DynamicVO estatisticaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EstatisticaAcesso");
            estatisticaVO.setProperty("RESOURCEID", resourceID);
            estatisticaVO.setProperty("CODUSU", codusu);
            estatisticaVO.setProperty("DHULTACESSO", agora);
            estatisticaVO.setProperty("QTDGERAL", BigDecimal.ONE);
            estatisticaVO.setProperty("DTINIPERIODO", TimeUtils.clearTime(agora));
            estatisticaVO.setProperty("QTDPERIODO", BigDecimal.ONE);
            dwfEntityFacade.createEntity("EstatisticaAcesso", (EntityVO) estatisticaVO);

        } else {

            // Atualizar estatistica
            PersistentLocalEntity estatisticaEntity = estatisticaEntityList.iterator().next();
            DynamicVO estatisticaVO = (DynamicVO) estatisticaEntity.getValueObject();

            // Resetar contador de abertura
            Timestamp dtIniPeriodo = estatisticaVO.asTimestamp("DTINIPERIODO");
            // Whole days since the period started, truncated by integer division. For example,
            // 21,600 minutes / 60 / 24 gives 15, which resets the count. 21,599 minutes gives 14,
            // which keeps counting.
            int diasDecorridos = (int) TimeUtils.getDifferenceInMinutes(agora, dtIniPeriodo) / 60 / 24;
            if (diasDecorridos >= 15) {
                // Nova contagem a cada 15 dias
                estatisticaVO.setProperty("DTINIPERIODO", agora);
                estatisticaVO.setProperty("QTDPERIODO", BigDecimal.ONE);
            } else {
                // Somar contador
                estatisticaVO.setProperty("QTDPERIODO", new BigDecimal(estatisticaVO.asInt("QTDPERIODO") + 1));
            }

            estatisticaVO.setProperty("DHULTACESSO", agora);
            estatisticaVO.setProperty("QTDGERAL", new BigDecimal(estatisticaVO.asInt("QTDGERAL") + 1));
            estatisticaEntity.setValueObject((EntityVO) estatisticaVO);

        }

        // Inserir a abertura do item de menu
        DynamicVO acessoMenuVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcessoMenu");
        // keys must hold at least two elements, the user code and the access sequence. The access
        // row takes its user from keys[0], while the statistics row uses codusu.
        acessoMenuVO.setProperty("CODUSU", keys[0]);
        acessoMenuVO.setProperty("SEQACESSO", keys[1]);
        acessoMenuVO.setProperty("DHACESSO", TimeUtils.getNow());
        acessoMenuVO.setProperty("RESOURCEID", resourceID);
        acessoMenuVO.setProperty("CAMINHO", StringUtils.getNullAsEmpty(itemMenu.path));
        acessoMenuVO.setProperty("DESCRMENU", StringUtils.getNullAsEmpty(itemMenu.descricao));
        dwfEntityFacade.createEntity("AcessoMenu", (EntityVO) acessoMenuVO);

        StringBuilder buf = new StringBuilder();
        buf.append("[CB-ACM] CODUSU: ").append(keys[0]);
        buf.append(" SEQACESSO: ").append(keys[1]);
        // TimeUtils.getNow() is called again here, so the logged time can differ slightly from the
        // stored DHACESSO.
        buf.append(" DHACESSO: ").append(TimeUtils.getNow());
        buf.append(" RESOURCEID: ").append(resourceID);
        buf.append(" CAMINHO: ").append(StringUtils.getNullAsEmpty(itemMenu.path));
        buf.append(" DESCRMENU: ").append(StringUtils.getNullAsEmpty(itemMenu.descricao));
        ACHelper.log(buf.toString());
    }

}
