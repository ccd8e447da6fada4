/*
 * Scheduled job that tells selected users about the credit portal screen and grants them query
 * access to it. onTime opens a low-priority session and a JDBC wrapper and closes both in finally.
 * The query selects users with non-zero access to the cash-flow resource who have no notice yet
 * with identifier PORTAL_CREDITO_1. Each selected user then gets the permission and then the
 * notice, together in one transaction of their own. Rerunning the job skips users already
 * notified, because of the NOT EXISTS filter and the find in storeNotification.
 */
package br.com.meldaria.modelcore.evo.job;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.data.vo.PermissaoVO;
import br.com.meldaria.modelcore.menu.ConfiguracaoMenuUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

import javax.ejb.FinderException;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class PortalCreditNoticeJob implements ScheduledAction {

    private static final String IDENTIFICADOR = "PORTAL_CREDITO_1";
    private static final String TITULO = "Conheça a nova tela Portal de Crédito";
    private static final String DESCRICAO = "No Portal de Crédito você poderá realizar simulações e adquirir linhas de crédito que mais combinam com a sua empresa. É rápido, prático e online";
    private static final String SOLUCAO = "<a href=\"javascript:void(0)\" onclick=\"top.workspace.openPortalCredit('br.com.meldaria.mgefin.con.portalcredito', {})\"> clique aqui e conheça!</a>";
    private static final String RESOURCE_ID = "br.com.meldaria.mgefin.con.portalcredito";

    @Override
    public void onTime(ScheduledActionContext scheduledActionContext) {
        // Both start as null so the finally block can reach them whichever step fails.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();

            // The same session handle is passed down, so each user's transaction runs on the
            // session opened here.
            this.analyseToCreateNoticeAndAccess(hnd, jdbc);

        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

    }

    private void analyseToCreateNoticeAndAccess(JapeSession.SessionHandle hnd, JdbcWrapper jdbc) {
        NativeSql query = null;

        try {
            query = new NativeSql(jdbc);

            query.appendSql(" SELECT ");
            query.appendSql("\t\tPE.CODUSU ");
            query.appendSql(" FROM ");
            query.appendSql(" \t\tTDDPER PE");
            query.appendSql(" WHERE ");
            query.appendSql(" \t\tPE.IDACESSO = 'br.com.meldaria.mgefin.nuDsb.FluxoCaixa' ");
            // ACESSO different from '0' keeps only users who hold some access to the cash-flow
            // resource, and CODUSU 0 is left out.
            query.appendSql(" AND PE.ACESSO != '0' ");
            query.appendSql(" AND PE.CODUSU != 0 ");
            // This subquery removes users who already have the notice, so the job only touches
            // each user once across runs.
            query.appendSql(" AND NOT EXISTS (SELECT ");
            query.appendSql(" \t\t\t\t\t\tAVI.CODUSU ");
            query.appendSql(" \t\t\t\t\tFROM ");
            query.appendSql("\t\t\t\t\t\tTSIAVI AVI ");
            query.appendSql(" \t\t\t\t\tWHERE ");
            query.appendSql(" \t\t\t\t\t\tAVI.IDENTIFICADOR = 'PORTAL_CREDITO_1' ");
            query.appendSql("\t\t\t\t\tAND AVI.CODUSU = PE.CODUSU) ");

            ResultSet resultSet = query.executeQuery();

            while (resultSet.next()) {
                // createNoticeAndAccess catches its own errors, so a failure for one user does not
                // stop the loop for the rest.
                createNoticeAndAccess(resultSet.getBigDecimal("CODUSU"),  hnd);
            }

        } catch (Exception e) {
            // Reaching here, from the query or from moving through the result set, ends the run
            // for any rows not yet read.
            System.out.println("[PortalCreditNoticeJob] Erro ao listar usuários para notificação da tela portal de crédito");
            e.printStackTrace();
        } finally {
            // Runs on both success and failure, so the query's resources are released either way.
            NativeSql.releaseResources(query);
        }
    }

    /**
     * Runs both writes for one user inside a single execWithTX block; any exception from the block
     * is printed and not rethrown to the caller.
     */
    private static void createNoticeAndAccess(final BigDecimal codUsu,  JapeSession.SessionHandle hnd)
            throws Exception {

        try {
        hnd.execWithTX(new JapeSession.TXBlock() {

            @Override
            public void doWithTx() throws Exception {
                // The permission is written first, then the notice.
                createAccessAuthorization(codUsu);
                storeNotification(codUsu);
            }

        });
        } catch (Exception e) {
			e.printStackTrace();
		}

    }

    /**
     * Makes sure the permission row for RESOURCE_ID, this user and group 0 holds ACESSO_CONSULTA.
     * If the row exists, only its access is overwritten. If the lookup throws FinderException, a
     * new row is built from defaults and created.
     */
    private static void createAccessAuthorization(BigDecimal codUsu)
            throws Exception {

        EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();

        try {
            // The key is given in the order resource id, user code, group code, with group fixed
            // at zero.
            PersistentLocalEntity permissaoEntity = coreFacade.findEntityByPrimaryKey("dd.Permissao", new Object[]{RESOURCE_ID, codUsu, BigDecimal.ZERO});
            PermissaoVO permissaoVO = (PermissaoVO) permissaoEntity.getValueObject();
            permissaoVO.setAcesso(ConfiguracaoMenuUtil.ACESSO_CONSULTA);
            permissaoEntity.setValueObject(permissaoVO);
        } catch (FinderException ignored) {
            // FinderException is taken to mean the row does not exist, so a new permission is
            // created.
            final PermissaoVO permissaoVO = (PermissaoVO) coreFacade.getDefaultValueObjectInstance("dd.Permissao");

            permissaoVO.setCodUsu(codUsu);
            permissaoVO.setCodGrupo(BigDecimal.ZERO);
            permissaoVO.setIdAcesso(RESOURCE_ID);
            permissaoVO.setAcesso(ConfiguracaoMenuUtil.ACESSO_CONSULTA);
            coreFacade.createEntity("dd.Permissao", permissaoVO);
        }

    }

    private static void storeNotification(final BigDecimal codUsu) throws Exception {
        try {
            JapeWrapper        jape        = JapeFactory.dao("AvisoSistema");
            // Looks up an existing notice for this user and identifier, so that a second notice is
            // never created.
            Collection<DynamicVO> dynamicVO = jape.find("CODUSU = ? AND IDENTIFICADOR = ?", new Object[]{codUsu, IDENTIFICADOR});

            if (dynamicVO == null || dynamicVO.isEmpty()) {
                jape.create()
                        .set("TITULO", TITULO)
                        .set("DESCRICAO", DESCRICAO)
                        .set("SOLUCAO", SOLUCAO)
                        .set("IDENTIFICADOR", IDENTIFICADOR)
                        .set("IMPORTANCIA", new BigDecimal(3))
                        .set("TIPO", "P")
                        .set("CODUSU", codUsu)
                        .set("CODUSUREMETENTE", new BigDecimal(-2))
                        .save();
            }

        } catch (Exception e) {
            // The error is caught here and never reaches doWithTx.
            System.out.println("[PortalCreditNoticeJob] Erro ao tentar inserir uma notificação para o usuário [" + codUsu + "]");
            e.printStackTrace();
        }
    }

}
