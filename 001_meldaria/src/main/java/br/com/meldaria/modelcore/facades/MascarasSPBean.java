/*
 * Stores a code mask for one of a fixed set of registers, picked by the resourceID in the request.
 * The static map gives each resourceID its system-parameter key, the table and code column the
 * mask applies to, a description and an optional extra filter. salvarParametroMascara updates the
 * TEXTO of that parameter, or creates the parameter when no row is found. It then clears the
 * parameter caches and counts existing rows in the linked table. Because the write happens before
 * the count, a refusal from the count is raised after the parameter has already been changed. That
 * error, like any other, goes to SPBeanUtils.throwExceptionRollingBack with the bean's session
 * context.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.parameter.client.ParameterManagerFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class MascarasSPBean implements SessionBean {
    /**
     * Keyed by resourceID and filled once in the static block, then only read; a resourceID with
     * no entry makes salvarParametroMascara raise CORE_E03220.
     */
    private static final Map<String, MascaraInfo> MASK_INFO_BY_RESOURCE_ID = new HashMap<>();

    // CONFIGURAÇÃO DAS MASCARAS DISPONIVEIS
    static {
        MASK_INFO_BY_RESOURCE_ID.put("br.com.meldaria.MascarasparaGruposdeProdutos", new MascaraInfo("TGFGRU", "MASCGRUPOPROD", "CODGRUPOPROD", "Grupo de Produtos"));
        MASK_INFO_BY_RESOURCE_ID.put("br.com.meldaria.mge.MascaraparaCentrodeResultado", new MascaraInfo("TSICUS", "MASCCENCUS", "CODCENCUS", "Centro de Resultado"));
        MASK_INFO_BY_RESOURCE_ID.put("br.com.meldaria.mge.MascarasparaNatureza", new MascaraInfo("TGFNAT", "MASCNATUREZA", "CODNAT", "Natureza"));
        MASK_INFO_BY_RESOURCE_ID.put("br.com.meldaria.mge.MascaraparaRegiao", new MascaraInfo("TSIREG", "MASCREGIAO", "CODREG", "Código da Região"));
        MASK_INFO_BY_RESOURCE_ID.put("br.com.meldaria.mge.MascaraparaPerfil", new MascaraInfo("TGFTPP", "MASCTIPOPARC", "CODTIPPARC", "Perfil"));
        // The criterio string is appended as-is after the WHERE clause of the count query, so it
        // must begin with " AND".
        MASK_INFO_BY_RESOURCE_ID.put("br.com.meldaria.MascaraparaEDI", new MascaraInfo("TSIREM", "MASCEDI", "CODIGO", "Interc\u00e2mbio Eletr\u00f4nico de Dados (EDI)", " AND MODULO = 'B'"));
        MASK_INFO_BY_RESOURCE_ID.put("br.com.meldaria.GrupodeRelatorios", new MascaraInfo("TSIGRE", "MASCGRUPOREL", "CODGRUPOREL", "Grupo de Relat\u00f3rios"));
        MASK_INFO_BY_RESOURCE_ID.put("br.com.meldaria.MascaraparaLocal", new MascaraInfo("TGFLOC", "MASCLOCAL", "CODLOCAL", "Local"));
        // Uses the same table, column and filter as the EDI entry but its own parameter key
        // (MASCREMBCO), so both masks are stored separately yet checked against the same rows.
        MASK_INFO_BY_RESOURCE_ID.put("br.com.meldaria.MascaraparaRemessaBancaria", new MascaraInfo("TSIREM", "MASCREMBCO", "CODIGO", "Remessa Banc\u00e1ria", " AND MODULO = 'B'"));
        MASK_INFO_BY_RESOURCE_ID.put("br.com.meldaria.MascaraparaRetornoBancario", new MascaraInfo("TSIRET", "MASCRETBCO", "CODIGO", "Retorno Banc\u00e1rio"));
        MASK_INFO_BY_RESOURCE_ID.put("br.com.meldaria.UnidadeGerencial", new MascaraInfo("TMIUNG", "MASCUNDGER", "CODUNG", "Unidade Gerencial"));
        MASK_INFO_BY_RESOURCE_ID.put("br.com.meldaria.mge.mov.mascaraendarmazenamento", new MascaraInfo("TGWEND", "MASCENDWMS", "CODEND", "Endereço de Armazenamento"));
    }

    /**
     * Set by setSessionContext and passed to the error helper in salvarParametroMascara, so the
     * container must call setSessionContext before any request.
     */
    private SessionContext context;

    public void salvarParametroMascara(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try {
            final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // Both the Jape session and the JDBC session are opened here and released in the
            // finally block, whether the request succeeds or fails.
            hnd = JapeSession.open();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();
            final Element elem = ctx.getRequestBody().getChild("params");

            final String resourceID = XMLUtils.getRequiredContentChildAsString(elem, "resourceID");
            final String mascara = XMLUtils.getRequiredContentChildAsString(elem, "mascaraKey");

            final MascaraInfo maskInfo = MASK_INFO_BY_RESOURCE_ID.get(resourceID);
            if (maskInfo == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03220", new Exception("Não foi implementado uma configuração para essa mascara"));

            }

            try {
                // The key is (CHAVE, CODUSU) with CODUSU zero, the same pair criarParametro
                // writes, so an update and a create always address the same row.
                final PersistentLocalEntity paramEntity = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[]{maskInfo.primaryKey, BigDecimalUtil.ZERO_VALUE});
                DynamicVO paramVO = (DynamicVO) paramEntity.getValueObject();
                paramVO.setProperty("TEXTO", mascara);
                paramEntity.setValueObject((EntityVO) paramVO);
            } catch (FinderException e) {
                criarParametro(dwfEntityFacade, mascara, maskInfo);
            }

            ParameterManagerFactory.getInstance().clearAllCaches();
            // Example: for the Local entry this formats to "SELECT COUNT(1) AS CONTADOR FROM
            // TGFLOC WHERE CODLOCAL <> 0 "; for the EDI entry it becomes "... FROM TSIREM WHERE
            // CODIGO <> 0  AND MODULO = 'B'". Only the table and column are substituted.
            final String querySQL = maskInfo.criterio != null ? "SELECT COUNT(1) AS CONTADOR FROM %s WHERE %s <> 0 " + maskInfo.criterio : "SELECT COUNT(1) AS CONTADOR FROM %s WHERE %s <> 0 ";
            final PreparedStatement sql = jdbcWrapper.getPreparedStatement(String.format(querySQL, maskInfo.nomeTabela, maskInfo.nomeColuna));
            final ResultSet rs = sql.executeQuery();
            // Rows whose code is 0 are not counted, so a table holding only code 0 still allows
            // the change; one or more other rows raise CORE_E03221.
            if (rs.next() && rs.getInt(1) > 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03221", new Exception(String.format("Alteração proibida. Já foram cadastrados '%s' utilizando uma máscara configurada anteriormente.", maskInfo.descrEntidade)));
            }
        } catch (Exception e) {
            // Both registered errors and any database or lookup failure end up here together with
            // the session context.
            SPBeanUtils.throwExceptionRollingBack(e, context);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbcWrapper);
        }
    }

    /**
     * Builds the row from the entity's default value object, so any column not set here keeps its
     * default; CODUSU zero makes it match the lookup key used in salvarParametroMascara.
     */
    private void criarParametro(EntityFacade dwfEntityFacade, String mascara, MascaraInfo maskInfo) throws Exception {
        DynamicVO paramVO;
        paramVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
        paramVO.setProperty("CHAVE", maskInfo.primaryKey);
        paramVO.setProperty("DESCRICAO", maskInfo.descrEntidade);
        paramVO.setProperty("CODUSU", BigDecimalUtil.ZERO_VALUE);
        paramVO.setProperty("TIPO", "T");
        paramVO.setProperty("TEXTO", mascara);
        dwfEntityFacade.createEntity("ParametroSistema", (EntityVO) paramVO);
    }


    /**
     * Holds one register's mask configuration; with the four-argument constructor, criterio stays
     * null, and the count query is then built without an extra filter.
     */
    private static class MascaraInfo {
        String nomeTabela;
        String descrEntidade;
        String nomeColuna;
        String primaryKey;
        String criterio;

        /**
         * The second argument is stored as primaryKey, the CHAVE of the system parameter, not as a
         * column name.
         */
        private MascaraInfo(String nomeTabela, String chave, String nomeColuna, String descrEntidade) {
            this.nomeTabela = nomeTabela;
            this.primaryKey = chave;
            this.descrEntidade = descrEntidade;
            this.nomeColuna = nomeColuna;
        }
        private MascaraInfo(String nomeTabela, String chave, String nomeColuna, String descrEntidade, String criterio) {
            this.nomeTabela = nomeTabela;
            this.primaryKey = chave;
            this.descrEntidade = descrEntidade;
            this.nomeColuna = nomeColuna;
            this.criterio = criterio;
        }
    }

    /**
     * The lifecycle callbacks do nothing; the only state kept across calls is the session context.
     */
    @Override
    public void ejbActivate() throws EJBException, RemoteException {

    }

    @Override
    public void ejbPassivate() throws EJBException, RemoteException {

    }

    @Override
    public void ejbRemove() throws EJBException, RemoteException {

    }

    @Override
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }
}
