/*
 * Manages short-lived connection tokens for mobile clients, stored as KeepConnection rows in table
 * TSIKPC. createKeepConnection inserts a row with a generated KEEPID and an expiry, then purges
 * that user's expired rows. validateKeepConnection returns the row's data only while it is
 * unexpired and its INTERNO still matches the user's. updateKeepConnection moves the expiry
 * forward, and destroyKeepConnection deletes the row. Each method opens its own JapeSession,
 * closes it in finally, and passes any failure to throwExceptionRollingBack.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Map;

import javax.ejb.SessionBean;

public class KeepConnectionSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Shared by create and update, so a refresh grants the same window as a new connection.
	 */
	private static final int KEEP_CONNECTION_EXPIRY = 15; //TEMPO DE EXPIRACAO DA "CONEXAO" FEITA COM O APS

	/**
	 * Cria uma "conexão" com o servidor pelo APS.
	 * 
	 * @throws MGEModelException
	 */
	@SuppressWarnings("unused")
	public String createKeepConnection(BigDecimal codUsu, Map<String, String> mobileData) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			DynamicVO keepConnectionVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("KeepConnection");

			// The generated ID is the token returned to the caller and the key used by the other
			// three methods.
			String keepID = UIDGenerator.getNextID();
			DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsu});
			
			keepConnectionVO.setProperty("CODUSU", codUsu);
			keepConnectionVO.setProperty("KEEPID", keepID);
			// INTERNO is copied from the user so validateKeepConnection can join on it; if the
			// user's INTERNO changes later, existing tokens stop validating.
			keepConnectionVO.setProperty("INTERNO", usuVO.asString("INTERNO"));
			keepConnectionVO.setProperty("APARELHO", mobileData.get("tipoAparelho"));
			keepConnectionVO.setProperty("APARELHOID", mobileData.get("idAparelho"));
			keepConnectionVO.setProperty("APPNAME", mobileData.get("appName"));
			// Boolean.valueOf is true only for "true" in any letter case, so a missing or
			// different value stores "N".
			keepConnectionVO.setProperty("APS", Boolean.valueOf(mobileData.get("isAppMeldaria")) ? "S" : "N");  

			Timestamp now = TimeUtils.getNow();		
			// Same expiry computation as in updateKeepConnection; the time comes from the
			// application clock, while validation and purging compare against dbDate().
			Timestamp expiryDate = new Timestamp(TimeUtils.add(now.getTime(), KEEP_CONNECTION_EXPIRY, 5));
			keepConnectionVO.setProperty("DTVALIDADE", expiryDate);

			// The new row is created before the purge, and its expiry lies in the future, so the
			// purge (only this user's rows already past dbDate()) leaves it in place.
			dwfEntityFacade.createEntity("KeepConnection", (EntityVO) keepConnectionVO);

			//REMOVE AS CONEXOES DE APS STALE PARA O USUARIO
			dwfEntityFacade.removeByCriteria(new FinderWrapper("KeepConnection", "this.CODUSU = ? AND this.DTVALIDADE < dbDate()", new Object[]{codUsu}));

			return keepID;

		} catch (Throwable e) {
			throwExceptionRollingBack(e);
			return null;
		} finally {
			JapeSession.close(hnd);
		}
	}

	public void destroyKeepConnection(String keepID) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// Deletes by token only, with no check on expiry or user.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("KeepConnection", "this.KEEPID = ?", new Object[]{keepID}));

		} catch (Throwable e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
		}
	}

	/**
	 * Checa se a conexão ainda é valida e retorna seus dados,
	 * ou null se ela não existir ou estiver expirada.
	 * @param keepID
	 * @throws MGEModelException
	 */
	public KeepConnectionInfo validateKeepConnection(String keepID) throws MGEModelException  {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql queKeepConnection = new NativeSql(jdbc);

			queKeepConnection.appendSql(" SELECT ");
			queKeepConnection.appendSql(" 	KPC.NUKEEP, ");
			queKeepConnection.appendSql(" 	KPC.CODUSU, ");
			queKeepConnection.appendSql(" 	USU.NOMEUSU, ");
			queKeepConnection.appendSql(" 	KPC.APARELHO, ");
			queKeepConnection.appendSql(" 	KPC.APARELHOID, ");
			queKeepConnection.appendSql(" 	KPC.APPNAME, ");
			queKeepConnection.appendSql(" 	KPC.APS ");
			queKeepConnection.appendSql(" FROM ");
			queKeepConnection.appendSql(" 	TSIKPC KPC ");
			// Joining on INTERNO as well as CODUSU rejects tokens whose stored INTERNO no longer
			// matches the user row.
			queKeepConnection.appendSql(" 	INNER JOIN TSIUSU USU ON(USU.CODUSU = KPC.CODUSU AND USU.INTERNO = KPC.INTERNO) ");
			queKeepConnection.appendSql(" WHERE ");
			queKeepConnection.appendSql(" 	KPC.DTVALIDADE >= dbDate() AND ");
			queKeepConnection.appendSql(" 	KPC.KEEPID = :KEEPID ");

			queKeepConnection.setNamedParameter("KEEPID", keepID);

			ResultSet rsQueKeepConnection = queKeepConnection.executeQuery();
			
			// No row means the token is unknown or expired; only the first row is read.
			if(!rsQueKeepConnection.next())
				return null;
			
			KeepConnectionInfo info = new KeepConnectionInfo();
			info.keepID = keepID;
			info.nuKeep = rsQueKeepConnection.getBigDecimal(1);
			info.codUsu = rsQueKeepConnection.getBigDecimal(2);
			info.nomeUsu = rsQueKeepConnection.getString(3);
			info.aparelho = rsQueKeepConnection.getString(4);
			info.aparelhoID = rsQueKeepConnection.getString(5);
			info.appName = rsQueKeepConnection.getString(6);
			info.aps = rsQueKeepConnection.getString(7); 
			
			return info;
		} catch (Throwable e) {
			throwExceptionRollingBack(e);
			return null;
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
		
	}

	@SuppressWarnings("unused")
    public void updateKeepConnection(String keepID) throws MGEModelException  {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Timestamp now = TimeUtils.getNow();		
			Timestamp expiryDate = new Timestamp(TimeUtils.add(now.getTime(), KEEP_CONNECTION_EXPIRY, 5));

			NativeSql updKeepConnection = new NativeSql(jdbc);
			// Matches by KEEPID alone without checking DTVALIDADE, so an expired row not yet
			// purged becomes valid again; an unknown keepID updates nothing and raises no error
			// here.
			updKeepConnection.appendSql(" UPDATE TSIKPC SET DTVALIDADE = :DTVALIDADE WHERE KEEPID = :KEEPID ");

			updKeepConnection.setNamedParameter("DTVALIDADE", expiryDate);
			updKeepConnection.setNamedParameter("KEEPID", keepID);
			
			updKeepConnection.executeUpdate();
			
		} catch (Throwable e) {
			throwExceptionRollingBack(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
		
	}

	/**
	 * Fields are package-private and filled only by validateKeepConnection; code outside the
	 * package reads them through the getters.
	 */
	public static class KeepConnectionInfo {
		
		BigDecimal nuKeep;
		String keepID;

		BigDecimal codUsu;
		String nomeUsu;
		
		String aparelho;
		String aparelhoID;
		String appName;
		
		String aps;

		public String getAparelho() {
			return aparelho;
		}

		public String getAparelhoID() {
			return aparelhoID;
		}

		public String getAppName() {
			return appName;
		}

		public BigDecimal getNuKeep() {
			return nuKeep;
		}

		public String getKeepID() {
			return keepID;
		}

		public BigDecimal getCodUsu() {
			return codUsu;
		}

		public String getNomeUsu() {
			return nomeUsu;
		}

		public String getAps()
        {
            return aps;
        }
	}
}
