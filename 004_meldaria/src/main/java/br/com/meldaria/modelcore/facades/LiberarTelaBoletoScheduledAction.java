/*
 * Scheduled job that grants consult access to the boleto tracking resource. onTime opens a
 * low-priority JapeSession and hands it to analyseToCreateAccess. That method selects each user
 * with CODUSU other than 0 who has non-zero access to any of three billing resources but no
 * permission row for RESOURCE_ID. Each such user goes to createAccess, which writes the permission
 * for group zero inside its own transaction.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.data.vo.PermissaoVO;
import br.com.meldaria.modelcore.menu.ConfiguracaoMenuUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.ejb.FinderException;

import org.cuckoo.core.ScheduledAction;
import org.cuckoo.core.ScheduledActionContext;

public class LiberarTelaBoletoScheduledAction implements ScheduledAction
{
	/**
	 * Must equal the literal in the NOT EXISTS subquery; otherwise users who already hold the
	 * permission are selected again on every run.
	 */
	private static final String RESOURCE_ID = "br.com.meldaria.acompanhamento.boleto.api";

	public void onTime(ScheduledActionContext ctx)
	{

		JapeSession.SessionHandle hnd = null;

		JdbcWrapper jdbc = null;
		try
		{
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			analyseToCreateAccess(hnd, jdbc);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}
	
	private void analyseToCreateAccess(JapeSession.SessionHandle hnd, JdbcWrapper jdbc)
	{
		NativeSql query = null;
		ResultSet resultSet;
		try
		{
			query = new NativeSql(jdbc);
			query.appendSql(" SELECT ");
			query.appendSql("		DISTINCT CODUSU ");
			query.appendSql(" FROM ");
			query.appendSql(" 		TDDPER PE");
			query.appendSql(" WHERE ");
			query.appendSql(" 		(PE.IDACESSO = 'br.com.meldaria.geracao.arquivo.remessa' ");
			query.appendSql(" 		OR PE.IDACESSO = 'br.com.meldaria.processamento.arquivo.retorno' ");
			query.appendSql(" 		OR PE.IDACESSO = 'br.com.meldaria.fin.cad.contas' ) ");
			query.appendSql(" AND PE.ACESSO != '0' ");
			query.appendSql(" AND PE.CODUSU != 0 ");
			query.appendSql(" AND NOT EXISTS (SELECT 1 ");
			query.appendSql(" 					FROM ");
			query.appendSql("						TDDPER P ");
			query.appendSql(" 					WHERE ");
			query.appendSql(" 						P.IDACESSO = 'br.com.meldaria.acompanhamento.boleto.api' ");
			query.appendSql("					AND P.CODUSU = PE.CODUSU) ");
			resultSet = query.executeQuery();
			while (resultSet.next()) {
				// createAccess prints its own exceptions, so one failing user does not stop the
				// loop.
				createAccess(resultSet.getBigDecimal("CODUSU"), hnd);
			}
		}
		catch (final Exception e)
		{
			// A failure in the query or the loop ends the whole run; the exception is printed, not
			// rethrown, so onTime completes normally.
			System.out.println("[PortalCreditNoticeJob] Erro ao listar usuários para notificação da tela acompanhamento de boletos");
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(query);
		}
	}
	
	private static void createAccess(final BigDecimal codUsu, JapeSession.SessionHandle hnd) throws Exception
    {
        try
        {
            // Each user is written in a separate execWithTX block, so a failed write affects only
            // that user.
            hnd.execWithTX(new JapeSession.TXBlock(){
                public void doWithTx() throws Exception
                {
                	createAccessAuthorization(codUsu);
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    private static void createAccessAuthorization(BigDecimal codUsu) throws Exception
    {
        PersistentLocalEntity permissaoEntity;
        PermissaoVO permissaoVO;
        EntityFacade coreFacade = EntityFacadeFactory.getCoreFacade();
        try
        {
            // Key order is resource, user, group, with group fixed at zero. The query excludes
            // users with any row for this resource, so this update branch runs only if such a row
            // appeared after the query.
            permissaoEntity = coreFacade.findEntityByPrimaryKey("dd.Permissao", new Object[] { RESOURCE_ID, codUsu, BigDecimal.ZERO });
            permissaoVO = (PermissaoVO) permissaoEntity.getValueObject();
            permissaoVO.setAcesso(ConfiguracaoMenuUtil.ACESSO_CONSULTA);
            permissaoEntity.setValueObject(permissaoVO);
        }
        catch (FinderException ex)
        {
            // No row was found, so one is created with the same key fields and consult access.
            PermissaoVO permissaoVO2 = (PermissaoVO) coreFacade.getDefaultValueObjectInstance("dd.Permissao");
            permissaoVO2.setCodUsu(codUsu);
            permissaoVO2.setCodGrupo(BigDecimal.ZERO);
            permissaoVO2.setIdAcesso(RESOURCE_ID);
            permissaoVO2.setAcesso(ConfiguracaoMenuUtil.ACESSO_CONSULTA);
            coreFacade.createEntity("dd.Permissao", permissaoVO2);
        }

    }
}
