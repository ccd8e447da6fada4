/*
 * Deprecated static facade that forwards loading and lookup of embedded dashboards and gadgets to
 * EmbeddedDashboards, keeping the same ISO-8859-1 default encoding for callers that pass none.
 */
package br.com.meldaria.modelcore.dashboard;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;

import com.meldaria.util.StringUtils;

import java.io.InputStream;
import java.math.BigDecimal;

import org.jdom.Element;

@Deprecated
public class EmbeddedUtils {

	public static Element loadEmbeddedInfo(InputStream is) throws Exception {
	    return loadEmbeddedInfo(is, "ISO-8859-1");
	}
	
	public static Element loadEmbeddedInfo(InputStream is, String encode) throws Exception {
	    return EmbeddedDashboards.loadEmbeddedInfo(is, encode);
	}
	
    public static Element getEmbeddedGadget(BigDecimal id) throws Exception {
        return getEmbeddedGadget(id, "ISO-8859-1");
    }
	
	
	/**
	 * Any lookup error, including the registered not-found error, propagates from
	 * EmbeddedDashboards unchanged.
	 */
	public static Element getEmbeddedGadget(BigDecimal id, String encode) throws Exception {
	    return EmbeddedDashboards.getEmbeddedGadget(id, encode);
	}
    
    public static Element getEmdeddedDashboard(final BigDecimal idDsb) throws Exception {
        return EmbeddedDashboards.getEmdeddedDashboard(idDsb);
    }

    /**
     * <p>Retornar pacote (nome de diretorio) a ser usado para o framework de Dashboard Embarcados. Para a linha Jiva retorna "jivaw/". Para
     * os demais retorna vazio "".</p>
     */
	public static String getDashBoardPackage() {
		// Unlike the other methods, this one does not delegate and repeats the profile check
		// itself.
		String dashBoardPackage = null;
		
		if(ApplicationProfileManager.getInstance().isJivaW()) {
			dashBoardPackage = "jivaw/";
		}
		
		// A null result becomes an empty string, so callers get either "jivaw/" or "" and never
		// null.
		return StringUtils.getNullAsEmpty(dashBoardPackage);
	}
	
}
