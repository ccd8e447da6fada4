/*
 * Installs items into the system: it logs each installed item in LogInstalacoesMeldariaStore, adds
 * a menu launcher for it inside the installations folder, and finds that folder. INSTALLERS maps a
 * one-letter install type to a class, and TIPO_LANCADOR_TEMPLATE maps a template type to a
 * launcher type. incluirItemMenu first resolves the folder key, which
 * getNuControlePastaInstalacoes caches in a static field. It then renames the description if it
 * clashes and builds the launcher. Reports, dashboards and apps also get a full-access permission
 * for the installing user. The three base install overloads do nothing and return 0.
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
import br.com.meldaria.modelcore.metadata.custom.datadictionary.MetadataExporter;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Element;
import org.jdom.output.Format;

public abstract class SSTemplateInstaller {

    /**
     * These fields are set once in the constructor and copied into every log row. codUsu also
     * decides whether incluirItemMenu grants a menu permission.
     */
    private EntityFacade dwfFacade;
    private BigDecimal codUsu;
    private String chaveMeldariaStore;
    private String sequenciaMeldariaStore;
    private String nomeItem;
    private String codHis;

    private static final Map<String, String> TIPO_LANCADOR_TEMPLATE = new HashMap<String, String>();
    /**
     * Public and mutable, keyed by the same one-letter codes as the template types, so any caller
     * can read or replace an entry.
     */
    public static Map<String, Class<?>> INSTALLERS = new HashMap<String, Class<?>>();


    /**
     * Holds the folder key once getNuControlePastaInstalacoes has found it; null means it has not
     * been looked up yet.
     */
    public static BigDecimal NUCONTROLE_PASTA_INSTALACOES = null;
    private static final String NOME_PASTA_INSTALACOES_MELDARIA = "br.com.meldaria.mge.rel.ssinstalacoes";
    private static final String NOME_PASTA_INSTALACOES_JIVA = "br.com.meldaria.mge.rel.jpinstalacoes";

    /**
     * Reused by every logTemplateItem call on this instance: defaultVO is created on first use and
     * cleaned afterwards, and entityInstance is created once.
     */
    private DynamicVO defaultVO;
    private EntityInstance entityInstance;
    /**
     * Written to each log row as PRIVADO. It must not be set to null, because logTemplateItem
     * unboxes it.
     */
    private Boolean isCript = false;


    static {
        //Característica de cada instalação.
        INSTALLERS.put("D", SSDashboardInstaller.class);
        INSTALLERS.put("I", SSIReportInstaller.class);
        INSTALLERS.put("E", SSEDIRemessaInstaller.class);
        INSTALLERS.put("O", SSEDIRetornoInstaller.class);
        INSTALLERS.put("T", SSTelaAdicionalInstaller.class);
        INSTALLERS.put("N", SSNaturezasInstaller.class);
        INSTALLERS.put("A", SSModuloInstaller.class);
        INSTALLERS.put("C", SSCadastrosModeloInstaller.class);
        INSTALLERS.put("S", SSScriptBDInstaller.class);

        //Características do Lançador adicional.
        TIPO_LANCADOR_TEMPLATE.put("D", "DB"); //Dashboard
        TIPO_LANCADOR_TEMPLATE.put("I", "RP"); //IReport
        TIPO_LANCADOR_TEMPLATE.put("T", "TA"); //TelaAdicional

        // These two keys are not one-letter template codes. They map straight to the app dashboard
        // and app report launchers.
        TIPO_LANCADOR_TEMPLATE.put("DAP", "DAP"); //AppDashBoard
        TIPO_LANCADOR_TEMPLATE.put("RAP", "RAP"); //AppReports

    }

    public SSTemplateInstaller(EntityFacade dwfFacade, BigDecimal codUsu, String chaveMeldariaStore, String sequenciaMeldariaStore, String nomeItem, String codHis) {
        this.dwfFacade = dwfFacade;
        this.codUsu = codUsu;
        this.chaveMeldariaStore = chaveMeldariaStore;
        this.sequenciaMeldariaStore = sequenciaMeldariaStore;
        this.nomeItem = nomeItem;
        this.codHis = codHis;
    }

    /**
     * Realiza a adição em banco de dados do item que está sendo instalado em um objeto compatfl extend com a lógica comum de substituir um caso tenha nomes iguais.
     *
     * @param templateContent
     */
    public int install(byte[] templateContent) throws Exception {
        // The base version neither reads the bytes nor writes to the database; it just returns 0.
        return 0;
    }

    /**
     * Realiza a adição em banco de dados do item que está sendo instalado em um objeto compatfl extend com a lógica comum de substituir um caso tenha nomes iguais.
     *
     * @param elementRoot
     */
    public int install(Element elementRoot) throws Exception {
        // The base version ignores the element and returns 0.
        return 0;
    }

    /**
     * Realiza a adição em banco de dados do item que está sendo instalado em um objeto compatfl extend com a lógica comum de substituir um caso tenha nomes iguais.
     *
     * @param metadata
     * @param exporter
     */
    public int install(Element metadata, MetadataExporter exporter) throws Exception {
        // The base version ignores both arguments and returns 0.
        return 0;
    }

    /**
     * Realiza a gravação do Log referenciando o item sendo instalado.
     *
     * @param nomeInstanciaItem -- Nome do Relatório , dashboard e etc.
     * @param itemPkAsString    -- Pk do item adicionado.
     * @throws Exception
     */
    public void logTemplateItem(String nomeInstanciaItem, String itemPkAsString) throws Exception {

        // Cleaning instead of re-creating lets one value object serve many log rows without stale
        // properties from the previous item.
        if (defaultVO == null) {
            defaultVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("LogInstalacoesMeldariaStore");
        } else {
            defaultVO.clean();
        }

        defaultVO.setProperty("CHAVESS", this.chaveMeldariaStore);
        // The sequence and history code are kept as strings and converted to BigDecimal only here.
        defaultVO.setProperty("SEQUENCIA", BigDecimalUtil.valueOf(this.sequenciaMeldariaStore));
        defaultVO.setProperty("NOMEITE", this.nomeItem);
        defaultVO.setProperty("NOMEINSREG", nomeInstanciaItem);
        defaultVO.setProperty("PKREG", itemPkAsString);
        defaultVO.setProperty("CODHIS", BigDecimalUtil.valueOf(this.codHis));
        // Unboxes isCript: true gives "S", false gives "N".
        defaultVO.setProperty("PRIVADO", getIsCript() ? "S" : "N");

        EntityDAO dao = dwfFacade.getDAOInstance("LogInstalacoesMeldariaStore");
        if (entityInstance == null) {
            entityInstance = new EntityInstance(dao);
        }

        // Each call inserts one new row, so logging the same item twice leaves two rows.
        dao.insertEntity(entityInstance, (EntityVO) defaultVO);
    }

    /**
     * Realiza a criação de um item no menu do Meldaria, dentro da pasta de instalações.
     *
     * @param descricao
     * @param atributo
     * @param tipoTemplate
     * @return resourceID do item criado
     * @throws MGEModelException
     */
    public String incluirItemMenu(String descricao, String atributo, String tipoTemplate) throws MGEModelException {
        JdbcWrapper jdbc = null;
        String resourceID = null;
        String tipoLancador;

        try {
            EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();

            // Abre uma sessão com o MGE para criar ou alterar um item de menu
            jdbc = coreFacade.getJdbcWrapper();
            // The session is always closed in the finally block, including on the early return of
            // the TA branch.
            jdbc.openSession();

            EventoControleVO eventoVO = null;
            // When tipoTemplate has no entry, tipoLancador is null. That skips the TA branch and
            // every onClick branch below, so the resourceID is just the bare prefix.
            tipoLancador = TIPO_LANCADOR_TEMPLATE.get(tipoTemplate);

            // On the first call this runs a query; after that it reads the static cache.
            BigDecimal nuControlePai = getNuControlePastaInstalacoes();

            //Verifica se já existe um relatório com o mesmo nome
            try {
                // Any exception from the check is treated as a name clash. The description is then
                // replaced by the disambiguated one, which is also the one stored in the menu.
                ConfiguracaoMenuUtil.verificarDescricaoAmbigua(jdbc, nuControlePai, descricao);
            } catch (Exception ex) {
                //Entao nome ja existe
                descricao = ConfiguracaoMenuUtil.desambiguarDescricao(jdbc,null,nuControlePai,descricao);
            }

            // Additional screens take their own path. They return the ID built from atributo and
            // get no launcher properties and no permission grant.
            if ("TA".equals(tipoLancador)) {
                ConfiguracaoMenuUtil.incluirAlterarLancadorTelaAdicional(jdbc, null, nuControlePai, atributo, descricao);
                resourceID = ConfiguracaoMenuUtil.buildResourceID(atributo);
                return resourceID;
            } else {
                eventoVO = (EventoControleVO) ValueObjectManager.getSingleton().getValueObjectProxy(EventoControleVO.class);

                // Builds the resourceID. For example, "RP" with atributo "42" gives
                // "br.com.meldaria.menu.adicional.rfe.42".
                StringBuffer idAcesso = new StringBuffer("br.com.meldaria.menu.adicional.");

                // Only one branch can match, and each sets the onClick URL and the resourceID
                // suffix from the same atributo. For example, DB with atributo 7 gives
                // "br.com.meldaria.menu.adicional.nuDsb.7".
                if ("RP".equals(tipoLancador)) {
                    eventoVO.setOnClick("/mge/ReportLauncher.flex?mgeSession=${mge.session.id}&nuRfe=" + atributo);
                    idAcesso.append("rfe.").append(atributo);
                } else if ("DB".equals(tipoLancador)) {
                    eventoVO.setOnClick("/mge/Dashboard.html5?mgeSession=${mge.session.id}&nuDsb=" + atributo + "&resourceID=${resourceID}");
                    idAcesso.append("nuDsb.").append(atributo);
                } else if ("DAP".equals(tipoLancador)) {
                    eventoVO.setOnClick("/mge/Dashboard.html5?mgeSession=${mge.session.id}&app=" + atributo + "&resourceID=${resourceID}");
                    idAcesso.append("app.").append(atributo);
                } else if ("RAP".equals(tipoLancador)) {
                    eventoVO.setOnClick("/mge/ReportLauncher.flex?mgeSession=${mge.session.id}&nuApp=" + atributo);
                    idAcesso.append("nuApp.").append(atributo);
                }

                resourceID = idAcesso.toString();
                // These three properties are attached to the menu item, so the launcher carries
                // its resourceID, context and type.
                Collection<PropriedadeControleVO> propriedades = new ArrayList();
                propriedades.add(ConfiguracaoMenuUtil.buildPropriedadeVO("resourceID", resourceID));
                propriedades.add(ConfiguracaoMenuUtil.buildPropriedadeVO("contexto", "mge"));
                propriedades.add(ConfiguracaoMenuUtil.buildPropriedadeVO("tipoLancador", tipoLancador));

                //Concede acesso total ao usuário, caso ainda não tenha permissão
                if (this.codUsu.intValue() != 0) {
                    try {
                        // The key is resourceID, user and group 0. Finding a row means the user
                        // already has access, so nothing is changed.
                        coreFacade.findEntityByPrimaryKey("dd.Permissao", new Object[]{resourceID, this.codUsu, BigDecimalUtil.ZERO_VALUE});
                    } catch (FinderException excep) {
                        // A FinderException means no permission exists yet, so one is created for
                        // group 0 and this user with full access.
                        PermissaoVO permissaoVO = (PermissaoVO) coreFacade.getDefaultValueObjectInstance("dd.Permissao");
                        permissaoVO.setCodGrupo(BigDecimalUtil.ZERO_VALUE);
                        permissaoVO.setCodUsu(this.codUsu);
                        permissaoVO.setIdAcesso(resourceID);
                        permissaoVO.setAcesso(ConfiguracaoMenuUtil.ACESSO_TOTAL);
                        coreFacade.createEntity("dd.Permissao", permissaoVO);
                    }
                }

                ConfiguracaoMenuUtil.incluirMenu(nuControlePai, descricao, eventoVO, propriedades, coreFacade, jdbc);
                return resourceID;
            }

        } catch (Exception e) {
            // Clears the result before the error is rethrown as an MGEModelException.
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
     * Looks up the installations folder key by name, using the Jiva folder under the Jiva profile
     * and the Meldaria folder otherwise. The result is cached for every later call in this JVM, so
     * the profile is checked only on the first successful lookup.
     */
    public static BigDecimal getNuControlePastaInstalacoes() throws Exception {

        //Já foi descoberto. devolve o cachezenho
        if (SSTemplateInstaller.NUCONTROLE_PASTA_INSTALACOES != null) {

            return SSTemplateInstaller.NUCONTROLE_PASTA_INSTALACOES;
        }
        ResultSet rset = null;
        JdbcWrapper jdbc = null;
        try {
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            String nomePastaInstalacoes = null;
            if (ApplicationProfileManager.getInstance().isJivaW()) { //Aplicação do Jiva
                nomePastaInstalacoes = NOME_PASTA_INSTALACOES_JIVA;
            } else {
                nomePastaInstalacoes = NOME_PASTA_INSTALACOES_MELDARIA;
            }

            NativeSql queNuControle = new NativeSql(jdbc);
            // The folder name comes only from the two constants, appended between quotes.
            queNuControle.appendSql(" SELECT NUCONTROLE FROM TRDCON WHERE NOME ='");
            queNuControle.appendSql(nomePastaInstalacoes);
            queNuControle.appendSql("'");

            rset = queNuControle.executeQuery();

            // Only the first matching row is read; a folder missing from TRDCON raises a
            // registered CORE_E01098 error, and the cache stays null.
            if (rset.next()) {
                SSTemplateInstaller.NUCONTROLE_PASTA_INSTALACOES = rset.getBigDecimal("NUCONTROLE");
            } else {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01098", new Exception("Nenhum controle encotrado com o nome(" + nomePastaInstalacoes + ")"));

            }
        } finally {
            // The result set and session are released even when the query fails or no row is
            // found.
            if (rset != null) {
                JdbcUtils.closeResultSet(rset);
            }
            if (jdbc != null) {
                jdbc.closeSession();
            }
        }

        return SSTemplateInstaller.NUCONTROLE_PASTA_INSTALACOES;
    }

    public static Format getXmlFormatter() {
        // Pretty-prints XML and declares ISO-8859-1 as the output encoding.
        return Format.getPrettyFormat().setEncoding("ISO-8859-1");
    }

    public void setIsCript(Boolean isCript) {
        this.isCript = isCript;
    }

    public Boolean getIsCript() {
        return isCript;
    }

}
