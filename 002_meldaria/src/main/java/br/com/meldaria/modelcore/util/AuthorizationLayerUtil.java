/*
 * Keeps one access-control entry for each database view in the connected user's schema, all placed
 * under a shared views group. syncViewsForAccessScreen opens a JapeSession and a JDBC session. It
 * then runs createViewsAccess before deleteViewsAccess and closes both sessions in finally.
 * Creation makes sure the group control exists, reads the views and the existing view controls,
 * and creates a screen control plus a parent-child link for each view whose hashed control name is
 * not yet present. Deletion hashes the current view names the same way and removes each view
 * control, with its link, whose name matches none of them.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.core.JapeSession.TXBlock;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.data.vo.ControleFilhoVO;
import br.com.meldaria.modelcore.data.vo.ControleTelaVO;
import br.com.meldaria.modelcore.data.vo.EventoControleVO;
import br.com.meldaria.modelcore.data.vo.PropriedadeControleVO;
import br.com.meldaria.modelcore.menu.ConfiguracaoMenuUtil;
import br.com.meldaria.modelcore.module.BFFModuleBinaryListener;

import com.meldaria.util.FNVHash;
import com.meldaria.util.FinalWrapper;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class AuthorizationLayerUtil {

    /**
     * Name of the existing control under which the views group is linked as a child when the group
     * is first created.
     */
    private static final String GROUP_RESOURCE_ID       = "br.com.meldaria.FrameBuilderConfig";
    /**
     * Name of the views group control; it is also the prefix of every per-view control name built
     * by getControlName.
     */
    private static final String VIEWS_ACCESS_GROUP_RESOURCE_ID = "br.com.meldaria.views";

    private static final Logger LOGGER = Logger.getLogger(BFFModuleBinaryListener.class);

    /**
     * Static helper only; the private constructor blocks instantiation.
     */
    private AuthorizationLayerUtil() {

    }

    public static void syncViewsForAccessScreen() throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {

            // This handle is what every later execWithTX call runs its transaction on.
            hnd = JapeSession.open();

            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();

            // Creation must come before deletion, because deleteViewsAccess reads the controls
            // again and so sees the ones just created; since they match current views, they are
            // kept.
            createViewsAccess(hnd, jdbc);
            deleteViewsAccess(hnd, jdbc);

        } finally {
            // Runs even when opening failed, in which case the variable passed here is still null.
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Creates a control for each view that lacks one. It returns without creating anything when
     * the group cannot be found or created, or when the schema has no views.
     */
    private static void createViewsAccess(SessionHandle hnd, JdbcWrapper jdbc) throws Exception {

        final BigDecimal nuParentControl = createViewsAccessGroup(hnd, jdbc);

        if (nuParentControl == null) { //se ocorreu algum problema, interrompe o fluxo
            return;
        }

        final Map<Integer, String> viewsMap = getViews(jdbc);

        if (viewsMap.isEmpty()) { //se não existe views no banco, interrompe
            return;
        }

        // Snapshot of the existing view controls, taken before the transaction; the loop checks
        // names against it and never adds to it.
        final Map<Long, String> controlsMap = getControls(jdbc);

        try {

            hnd.execWithTX(new TXBlock() {
                @Override
                public void doWithTx() throws Exception {

                    // Starts at the group's highest existing child order plus one, or 0 when it
                    // has no children, and rises by one per created control. For example, children
                    // ordered 0..4 give 5, 6 and 7 for three new views.
                    BigDecimal orderControlSon = searchOrderControlSon(jdbc, nuParentControl);

                    for (Map.Entry<Integer, String> entry : viewsMap.entrySet()) {

                        String viewName = entry.getValue();
                        String controlName = getControlName(viewName);

                        // Presence is checked by control name, which is the map value, not by
                        // NUCONTROLE.
                        if (!controlsMap.containsValue(controlName)) {
                            createViewAccess(viewName, controlName, nuParentControl, orderControlSon);
                            orderControlSon = orderControlSon.add(BigDecimal.ONE);
                        }

                    }

                }

            });

        } catch (Exception e) {
            // Errors thrown inside the transaction are logged and swallowed, so the sync still
            // moves on to deleteViewsAccess; errors raised before the transaction propagate.
            LOGGER.error("Não foi possível criar controle de acesso para views.", e);
        }

    }

    /**
     * Returns the NUCONTROLE of the views group. When the group does not exist yet, it first
     * creates the group and its link under the GROUP_RESOURCE_ID control; otherwise it returns the
     * existing number untouched.
     */
    private static BigDecimal createViewsAccessGroup(SessionHandle hnd, JdbcWrapper jdbc) throws Exception {

        // The anonymous TXBlock can only capture final locals, so this wrapper carries the group
        // number out of the transaction.
        final FinalWrapper<BigDecimal> nuParentControlWrapper = new FinalWrapper<BigDecimal>();

        BigDecimal nuParentControl = searchNumberControl(jdbc, VIEWS_ACCESS_GROUP_RESOURCE_ID); //número do grupo de views, se já existir
        BigDecimal orderControlSon = searchOrderControlSon(jdbc, nuParentControl); //número que será atribuído à nova ordem. ORDEM do filho a ser criado

        nuParentControlWrapper.setWrapperReference(nuParentControl);

        if (nuParentControlWrapper.getWrapperReference() == null) { //se grupo não existe, cria

            hnd.execWithTX(new TXBlock() {
                @Override
                public void doWithTx() throws Exception {

                    EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
                    ValueObjectManager objectManager = ValueObjectManager.getSingleton();

                    // Shadows the outer variable: here it holds the parent of the new group, not
                    // the group itself.
                    BigDecimal nuParentControl = searchNumberControl(jdbc, GROUP_RESOURCE_ID); //número do controle pai do novo grupo

                    ControleTelaVO controlVO = (ControleTelaVO) ValueObjectManager.getSingleton().getValueObjectProxy(ControleTelaVO.class);
                    controlVO.setNome(VIEWS_ACCESS_GROUP_RESOURCE_ID);
                    controlVO.setDescricao("View");
                    controlVO.setTipo("MN");
                    controlVO.setTipoFilhos("PL");
                    controlVO.setOrientacaoFilhos("V");

                    PersistentLocalEntity entityControl = coreFacade.createEntity("dd.ControleTela", controlVO);

                    // The persisted entity's value object is read back, and its number is used
                    // both as the child in the link row and as the method's result.
                    controlVO = (ControleTelaVO) entityControl.getValueObject();

                    ControleFilhoVO sonControlVO = (ControleFilhoVO) objectManager.getValueObjectProxy(ControleFilhoVO.class);
                    sonControlVO.setNumeroControle(nuParentControl);
                    sonControlVO.setNumeroControleFilho(controlVO.getNumero());
                    sonControlVO.setOrdem(orderControlSon);

                    // Links the new group under its parent, using the order computed before the
                    // transaction.
                    coreFacade.createEntity("dd.ControleFilho", sonControlVO);

                    nuParentControlWrapper.setWrapperReference(controlVO.getNumero());

                }
            });

        }

        // Holds either the existing group number or the one set inside the transaction.
        return nuParentControlWrapper.getWrapperReference();

    }

    /**
     * Looks up a control by exact NOME and returns NUCONTROLE from the first row, or null when no
     * row matches.
     */
    private static BigDecimal searchNumberControl(JdbcWrapper jdbc, String resourceID) throws Exception {

        PreparedStatement pstm = jdbc.getPreparedStatement("SELECT NUCONTROLE FROM TRDCON WHERE NOME = ?");

        pstm.setString(1, resourceID);

        ResultSet resultSet = pstm.executeQuery();

        BigDecimal nuControle = null;

        if (resultSet.next()) {
            nuControle = resultSet.getBigDecimal("NUCONTROLE");
        }

        resultSet.close();

        return nuControle;

    }

    /**
     * Returns the next free child order under a parent. The SQL turns an empty MAX into -1, so a
     * parent with no children yields 0, and one whose highest order is 4 yields 5.
     */
    private static BigDecimal searchOrderControlSon(JdbcWrapper jdbc, BigDecimal nuControlePai) throws Exception {

        PreparedStatement pstm = jdbc.getPreparedStatement("SELECT nullValue(MAX(ORDEM), -1) AS ORDEM FROM TRDFCO WHERE NUCONTROLE = ?");

        pstm.setBigDecimal(1, nuControlePai);

        ResultSet resultSet = pstm.executeQuery();

        // Stays zero only when the query returns no row at all.
        BigDecimal ordem = BigDecimal.ZERO;

        if (resultSet.next()) {
            ordem = resultSet.getBigDecimal("ORDEM").add(BigDecimal.ONE);
        }

        resultSet.close();

        return ordem;

    }

    /**
     * Lists the views owned by the connection's user, keyed by the 1-based row number; callers use
     * only the values.
     */
    private static Map<Integer, String> getViews(JdbcWrapper jdbc) throws Exception {

        Connection connection = jdbc.getConnection();
        DatabaseMetaData metaData = connection.getMetaData();

        // The JDBC user name serves as the schema or owner filter for both query variants.
        String schemaPattern = metaData.getUserName();

        NativeSql viewsNativeSql = new NativeSql(jdbc);

        // SQL Server reads INFORMATION_SCHEMA.VIEWS filtered by TABLE_SCHEMA; every other database
        // goes through ALL_VIEWS filtered by OWNER.
        if (jdbc.isSQLServer()) {

            viewsNativeSql.appendSql(" SELECT VIEWS.TABLE_NAME AS VIEW_NAME ");
            viewsNativeSql.appendSql(" FROM INFORMATION_SCHEMA.VIEWS VIEWS ");
            viewsNativeSql.appendSql(" WHERE VIEWS.TABLE_SCHEMA = '" + schemaPattern + "' ");

        } else {

            viewsNativeSql.appendSql(" SELECT VIEWS.VIEW_NAME ");
            viewsNativeSql.appendSql(" FROM ALL_VIEWS VIEWS ");
            viewsNativeSql.appendSql(" WHERE VIEWS.OWNER = '" + schemaPattern + "' ");

        }

        ResultSet viewsResultSet = viewsNativeSql.executeQuery();
        Map<Integer, String> viewsMap = new HashMap<Integer, String>();

        while (viewsResultSet.next()) {
            // getRow gives each row a distinct key, so no entry is overwritten even if view names
            // repeat.
            viewsMap.put(viewsResultSet.getRow(), viewsResultSet.getString(1));
        }

        viewsResultSet.close();

        return viewsMap;

    }

    /**
     * Loads every per-view control, keyed by NUCONTROLE: rows whose names start with the group
     * name, excluding the group row itself.
     */
    private static Map<Long, String> getControls(JdbcWrapper jdbc) throws Exception {

        NativeSql controlsNativeSql = new NativeSql(jdbc);

        controlsNativeSql.appendSql(" SELECT NUCONTROLE, NOME FROM TRDCON ");
        controlsNativeSql.appendSql(" WHERE NOME LIKE 'br.com.meldaria.views%' AND NOME <> 'br.com.meldaria.views' ");

        ResultSet constrolsResultSet = controlsNativeSql.executeQuery();
        Map<Long, String> controlsMap = new HashMap<Long, String>();

        while (constrolsResultSet.next()) {
            controlsMap.put(constrolsResultSet.getLong(1), constrolsResultSet.getString(2));
        }

        constrolsResultSet.close();

        return controlsMap;

    }

    /**
     * Appends the view name's FNVHash.hash32 value in upper-case hex without zero padding, so a
     * hash of 0x00A1B2C3 gives the suffix A1B2C3. Views with equal hashes get the same control
     * name.
     */
    public static String getControlName(String viewName) {

        String controlName = VIEWS_ACCESS_GROUP_RESOURCE_ID + "." + Integer.toHexString(FNVHash.hash32(viewName)).toUpperCase();

        return controlName;

    }

    /**
     * Creates one access-only screen control for a view, with resourceID, contexto and showMenu
     * properties and an onClick event, then links it under the group at the given order. It is
     * called inside createViewsAccess's transaction.
     */
    private static void createViewAccess(String viewName, String resourceID, BigDecimal nuParentControl, BigDecimal orderControlSon) throws Exception {

        ValueObjectManager objectManager = ValueObjectManager.getSingleton();

        Collection<PropriedadeControleVO> properties = new ArrayList<PropriedadeControleVO>();
        properties.add(ConfiguracaoMenuUtil.buildPropriedadeVO("resourceID", resourceID));
        properties.add(ConfiguracaoMenuUtil.buildPropriedadeVO("contexto", "mge"));
        properties.add(ConfiguracaoMenuUtil.buildPropriedadeVO("showMenu", "acessOnly"));

        EventoControleVO eventVO = (EventoControleVO) objectManager.getValueObjectProxy(EventoControleVO.class);
        eventVO.setOnClick("/mge/somenteAcesso.html");

        eventVO.setNumeroControle(BigDecimal.ZERO);

        ControleTelaVO controlVO = (ControleTelaVO) objectManager.getValueObjectProxy(ControleTelaVO.class);
        controlVO.setNome(resourceID);
        controlVO.setDescricao(viewName);
        controlVO.setTipo("MN");
        controlVO.setTipoFilhos("PL");
        controlVO.setOrientacaoFilhos("V");
        controlVO.setEvento(eventVO);
        controlVO.setPropriedades(properties);

        EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();

        PersistentLocalEntity screenControl = coreFacade.createEntity("dd.ControleTela", controlVO);

        // Read back from the persisted entity to get the control number that becomes the child of
        // the link row.
        controlVO = (ControleTelaVO) screenControl.getValueObject();

        ControleFilhoVO sonControlVO = (ControleFilhoVO) objectManager.getValueObjectProxy(ControleFilhoVO.class);
        sonControlVO.setNumeroControle(nuParentControl);
        sonControlVO.setNumeroControleFilho(controlVO.getNumero());
        sonControlVO.setOrdem(orderControlSon);

        coreFacade.createEntity("dd.ControleFilho", sonControlVO);

    }

    /**
     * Removes each per-view control whose name no longer equals the hashed name of any current
     * view, together with its link to the group.
     */
    private static void deleteViewsAccess(SessionHandle hnd, JdbcWrapper jdbc) throws Exception {

        final BigDecimal nuParentControl = searchNumberControl(jdbc, VIEWS_ACCESS_GROUP_RESOURCE_ID);

        if (nuParentControl == null) { //se grupo de views não existe, interrompe o fluxo
            return;
        }

        final Map<Long, String> controlsMap = getControls(jdbc);

        if (controlsMap.isEmpty()) { //se não existe controles de views, interrompe o fluxo
            return;
        }

        final Map<Integer, String> viewsMap = getViews(jdbc); //views a partir do select
        hashControlNames(viewsMap); // lista hasheada das views

        try {

            hnd.execWithTX(new TXBlock() {
                @Override
                public void doWithTx() throws Exception {

                    for (Map.Entry<Long, String> entry : controlsMap.entrySet()) {

                        Long nuControl = entry.getKey();
                        String nameControl = entry.getValue();

                        // A control survives only if some current view hashes to exactly its name;
                        // if the schema has no views left, every view control is removed.
                        if (!viewsMap.containsValue(nameControl)) {
                            deleteViewAccess(nuControl, nuParentControl);
                        }

                    }

                }

            });

        } catch (Exception e) {
            // Logged and swallowed like the creation step, so the failure does not reach the
            // caller of syncViewsForAccessScreen.
            LOGGER.error("Não foi possível deletar o controle de acesso para views.", e);
        }

    }

    /**
     * Replaces each view name in place with its control name through Map.Entry.setValue, so the
     * map's values can then be compared directly with control names.
     */
    private static void hashControlNames(Map<Integer, String> map) {

        for (Map.Entry<Integer, String> entry : map.entrySet()) {

            String value = entry.getValue();
            String hashedValue = getControlName(value);

            entry.setValue(hashedValue);

        }

    }

    /**
     * Deletes the link row first, keyed by parent number then child number, and then deletes the
     * screen control itself.
     */
    private static void deleteViewAccess(Long nuControl, BigDecimal nuParentControl) throws Exception {

        if (nuControl != null) {

            EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();

            PersistentLocalEntity sonControl = coreFacade.findEntityByPrimaryKey("dd.ControleFilho", new Object[] { nuParentControl, nuControl });
            sonControl.remove();

            PersistentLocalEntity screenControl = coreFacade.findEntityByPrimaryKey("dd.ControleTela", new Object[] { nuControl });
            screenControl.remove();

        }

    }

}
