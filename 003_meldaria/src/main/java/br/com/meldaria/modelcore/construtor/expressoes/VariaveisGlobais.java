/*
 * Captures application and session facts once, when the class is first initialized: an application
 * label built from a core parameter, the start date and time, and the logged-in user's code and
 * name. The fields are public and static, and nothing here refreshes them afterwards.
 */
package br.com.meldaria.modelcore.construtor.expressoes;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class VariaveisGlobais {

	public static String APPNAME;
	public static String APPSTARTDATE;
	public static String APPSTARTIME;
	public static String CODIGOUSUARIOLOGADO;
	public static String NOMEUSUARIOLOGADO;
	
	static {		
		try {		
				SimpleDateFormat sdfDDMMYYYY = new SimpleDateFormat("dd/MM/yyyy");
				SimpleDateFormat sdfHHMMSS = new SimpleDateFormat("HH:mm:ss");
	
				APPNAME = "MeldariaW-" + StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("sankhyaw.core.version"));
		
				long start = System.currentTimeMillis();
				APPSTARTDATE = sdfDDMMYYYY.format(new Timestamp(TimeUtils.clearTime(start)));
				APPSTARTIME = sdfHHMMSS.format(new Timestamp(start));
				
									
				// The user is whoever is authenticated on the thread that triggers class loading.
				// A failure here or in the lookup below leaves the remaining fields null, with
				// only a printed stack trace.
				BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
				CODIGOUSUARIOLOGADO = String.valueOf(codUsuLogado);
				
				DynamicVO usuVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuLogado});
				NOMEUSUARIOLOGADO = usuVO.asString("NOMEUSU");				
		}catch(Exception e) {
			e.printStackTrace();
		}	
	}	
}
