/*
 * Supplies a job with a weekly schedule and the work to run on it. getScheduleConfig builds a
 * cron-style string once and caches it in a static field, so every later call on any instance
 * returns the same text. onSchedule reloads StatusVersaoManager.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.internal.StatusVersaoManager;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ConsultaStatusVersaoJobBean implements SessionBean {
	
	private static String cronTab;
	
	
	public void setSessionContext(SessionContext arg0) throws EJBException, RemoteException {
		
	}

	public void ejbActivate() throws EJBException, RemoteException {
		
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		
	}

	public void ejbRemove() throws EJBException, RemoteException {
		
	}
	
	public String getScheduleConfig() throws Exception {

		// random minute and hour, on day-of-week 0
		if( cronTab == null ){
			StringBuilder sch = new StringBuilder();
			// Math.random() is below 1, so the minute is 0 to 58 and the hour below is 0 to 22.
			// For example, 0.5 gives 29.5, which is truncated to 29.
			sch.append((int) (Math.random() * 59));
			sch.append(" ");
			sch.append((int) (Math.random() * 23));
			// With the spaces in these appends, minute 29 and hour 14 give "29 14 *  *  0 ".
			sch.append(" * ");
			sch.append(" * ");
			sch.append(" 0 ");
			
			cronTab = sch.toString();
		}
		
      	return cronTab;
    }
	
	public void onSchedule() throws Exception, MGEModelException {
		try {
			StatusVersaoManager.getInstance().load();
		} catch (Exception e) {
			// The exception is printed and not rethrown, so the caller of onSchedule never sees a
			// failed load.
			e.printStackTrace();
		}
	}
}
