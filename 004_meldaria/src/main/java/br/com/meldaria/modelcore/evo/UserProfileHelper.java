/*
 * Grants and revokes the GESTOR profile for users by running two native queries and writing
 * PerfilUsuarioEvo entities. updateProfiles opens a JapeSession and a JDBC session, then runs the
 * add step and after it the remove step inside one transaction. Both steps take the GESTOR
 * resource id list from ProfilesUtil for the current application flavour and load an SQL file.
 * They splice in an IN clause and a dialect-specific bitwise access test, then bind the same
 * parameters. Each row from the first query gets a new profile record, and each row from the
 * second has its record removed by CODUSU.
 */
package br.com.meldaria.modelcore.evo;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigInteger;
import java.sql.ResultSet;
import java.util.List;

public class UserProfileHelper
{
	/**
	 * This fragment replaces the ACESSO_STATEMENT comment for every dialect other than 1, and
	 * there NIVEL_ACESSO is bound as an integer.
	 */
	private static final String ACCESS_TEST_BIT_ORACLE = "BITAND(TO_NUMBER(PERM.ACESSO,'xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx'), :NIVEL_ACESSO)";
	/**
	 * Fragment used for dialect 1. It calls a database function through the ${user.name}
	 * placeholder, and NIVEL_ACESSO is bound to it as a hexadecimal string.
	 */
	private static final String ACCESS_TEST_BIT_SQLSERVER = "(CHARINDEX('1', ${user.name}.SNK_BITWISE_AND(PERM.ACESSO, :NIVEL_ACESSO)))";
	
	/**
	 * Bound as PERCENTUAL_MIN_ACESSO. The meldaria and jiva values are equal, so the flavour
	 * branch changes only the resource list and not this threshold.
	 */
	private static final int NIVEL_MIN_ACESSO_PARA_GESTOR_MELDARIA = 27;
	private static final int NIVEL_MIN_ACESSO_PARA_GESTOR_JIVA = 27;
	
	private UserProfileHelper()
	{
	}

	/**
	 * Read once at class load, and only the exact string true turns on log output.
	 */
	private static final boolean isCardsDebug = "true".equals(System.getProperty("om.card.debug"));
	private static final String ACESSO_DE_CRUD = "585";

	public static void updateProfiles() throws Exception
	{
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;

		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			
			hnd = JapeSession.open();
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			updateProfilesGestor(hnd, jdbc);
		}
		finally
		{
			// Both closes run even when a step fails. The JDBC session is closed before the
			// JapeSession, which was opened first.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	private static void updateProfilesGestor(JapeSession.SessionHandle hnd, final JdbcWrapper jdbc) throws Exception
	{
		try
		{
			// Adding and removing share one transaction. Any exception is printed below and not
			// rethrown, so callers of updateProfiles get no exception.
			hnd.execWithTX(new JapeSession.TXBlock()
			{
				@Override
				public void doWithTx() throws Exception
				{
					log("[UserProfileHelper] Iniciando autorização dos PROFILES...");

					addNewProfilesGestor(jdbc);

					removeUnauthorizedProfilesGestor(jdbc);
					
					log("[UserProfileHelper] Autorização dos PROFILES finalizada!");
				}
			});
		}
		catch (Exception e)
		{
			System.out.println("[UserProfileHelper] Erro ao tentar definir perfils de Gestor no EVO");
			e.printStackTrace();
		}
	}

	private static void addNewProfilesGestor(JdbcWrapper jdbc) throws Exception
	{
		ResultSet resultSet;
		NativeSql query;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO perfilVO;

		boolean isMeldaria = ApplicationProfileManager.getInstance().isMeldariaW();
		List<String> resourceIDs = ProfilesUtil.getResourcesIdsByProfile(ProfileType.GESTOR, isMeldaria);

		query = new NativeSql(jdbc);
		query.loadSql(UserProfileHelper.class, "UserProfileHelper_queCandidatosAgestor.sql");
		// The IN clause lists the ids from ProfilesUtil, 10 for meldaria and 12 for jiva, and
		// TOTAL_ACESSOS below carries the same count.
		query.replaceSQLComment("RESOURCEIDS_IN_CLAUSULE", SQLUtils.buildINClauseByValuesWithQuotes("PERM.IDACESSO", resourceIDs));
		
		if (jdbc.getDialect() == 1)
		{	
			query.replaceSQLComment("ACESSO_STATEMENT", ACCESS_TEST_BIT_SQLSERVER);
			// The ACESSO_DE_CRUD value is sent as a hexadecimal string here and as a decimal int
			// in the other branch, to match what each fragment takes.
			query.setNamedParameter("NIVEL_ACESSO", new BigInteger(ACESSO_DE_CRUD).toString(16));
		}
		else
		{
			query.replaceSQLComment("ACESSO_STATEMENT", ACCESS_TEST_BIT_ORACLE);
			query.setNamedParameter("NIVEL_ACESSO", Integer.parseInt(ACESSO_DE_CRUD));
		}
		
		query.setNamedParameter("TOTAL_ACESSOS", resourceIDs.size());
		if (isMeldaria)
		{
			query.setNamedParameter("PERCENTUAL_MIN_ACESSO", NIVEL_MIN_ACESSO_PARA_GESTOR_MELDARIA);
		}
		else
		{
			query.setNamedParameter("PERCENTUAL_MIN_ACESSO", NIVEL_MIN_ACESSO_PARA_GESTOR_JIVA);
		}

		resultSet = query.executeQuery();

		while (resultSet.next())
		{
			log("[UserProfileHelper] Autorizando perfil [" + ProfileType.GESTOR.toString() + "] para usuário [" + resultSet.getBigDecimal("CODUSU") + "]");
			// A fresh default value object is made for each row. CODUSU, PERFIL and DTALTER are
			// set on it before createEntity inserts it.
			perfilVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PerfilUsuarioEvo");

			perfilVO.setProperty("CODUSU", resultSet.getBigDecimal("CODUSU"));
			perfilVO.setProperty("PERFIL", ProfileType.GESTOR.toString());
			perfilVO.setProperty("DTALTER", TimeUtils.getNow());

			dwfEntityFacade.createEntity("PerfilUsuarioEvo", (EntityVO) perfilVO);
		}
	}

	private static void removeUnauthorizedProfilesGestor(JdbcWrapper jdbc) throws Exception
	{
		ResultSet resultSet;
		NativeSql query;
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		boolean isMeldaria = ApplicationProfileManager.getInstance().isMeldariaW();
		List<String> resourceIDs = ProfilesUtil.getResourcesIdsByProfile(ProfileType.GESTOR, isMeldaria);

		query = new NativeSql(jdbc);
		query.loadSql(UserProfileHelper.class, "UserProfileHelper_queGestoresAdesativar.sql");
		query.replaceSQLComment("RESOURCEIDS_IN_CLAUSULE", SQLUtils.buildINClauseByValuesWithQuotes("PERM.IDACESSO", resourceIDs));

		if (jdbc.getDialect() == 1)
		{	
			query.replaceSQLComment("ACESSO_STATEMENT", ACCESS_TEST_BIT_SQLSERVER);
			query.setNamedParameter("NIVEL_ACESSO", new BigInteger(ACESSO_DE_CRUD).toString(16));
		}
		else
		{
			query.replaceSQLComment("ACESSO_STATEMENT", ACCESS_TEST_BIT_ORACLE);
			query.setNamedParameter("NIVEL_ACESSO", Integer.parseInt(ACESSO_DE_CRUD));
		}

		query.setNamedParameter("PROFILE_TYPE", ProfileType.GESTOR.toString());
		query.setNamedParameter("TOTAL_ACESSOS", resourceIDs.size());
		if (isMeldaria)
		{
			query.setNamedParameter("PERCENTUAL_MIN_ACESSO", NIVEL_MIN_ACESSO_PARA_GESTOR_MELDARIA);
		}
		else
		{
			query.setNamedParameter("PERCENTUAL_MIN_ACESSO", NIVEL_MIN_ACESSO_PARA_GESTOR_JIVA);
		}

		resultSet = query.executeQuery();

		while (resultSet.next())
		{
			log("[UserProfileHelper] REMOVENDO perfil [" + ProfileType.GESTOR.toString() + "] para usuário [" + resultSet.getBigDecimal("CODUSU") + "]");
			// The key array holds only CODUSU, and PROFILE_TYPE serves only to select rows in the
			// query.
			dwfEntityFacade.removeEntity("PerfilUsuarioEvo", new Object[] { resultSet.getBigDecimal("CODUSU") });
		}
	}

	private static void log(String msg)
	{
		if (isCardsDebug)
		{
			System.out.println("[SmartCardsHelper] " + msg);
		}
	}
}
