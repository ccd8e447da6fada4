/*
 * Builds the hidden fields and hidden relation tabs of the company form from system parameters,
 * the application profile and licensing. Two optional groups of TSIEMP fields are hidden when
 * their parameters are false, and TGFCER.FILTRAR is hidden in every case. The CertificacaoRegra
 * tab is hidden only when SAS is present and the active profile lacks the product licenses checked
 * for it.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class CadastroEmpresaDynaformHelper extends DynaformHelperAdapter{

	@Override
	public Collection<String> getInvisibleFields() throws Exception
	{
		Collection fields = new ArrayList();
		
		// The parameter is cast to Boolean and unboxed; a false value hides both NFDES fields
		// together.
		if (!(Boolean) MGECoreParameter.getParameter("core.descricao.infdesbh.para.desbh")) {
			fields.add("TSIEMP.SERIENFDES");
			fields.add("TSIEMP.MODELONFDES");
		}
		
		// A false parameter hides DUPLIV; a true one leaves it visible.
		if(!(Boolean) MGECoreParameter.getParameter("com.duplica.livros.fiscais")) {
			fields.add("TSIEMP.DUPLIV");    
		}
		
		// Added unconditionally, after the parameter checks, so it is hidden whatever the
		// parameters say.
		fields.add("TGFCER.FILTRAR");
		
		return fields;
	}
	
	@Override
	public Collection<String> getInvisibleOneToManyRelations() throws Exception
	{
		Collection abasOcultas= new ArrayList();
		
		// Without SAS the license map is never read, and the method returns an empty list.
		boolean sasPresent = MGEUtils.isSasPresent();
		if(sasPresent) {
			Map licenses = SASComm.getLicensedProducts();
			// Under the MeldariaW profile the tab is hidden only if both listed keys are absent,
			// so either license keeps it. Under JivaW a single key decides.
			if((ApplicationProfileManager.getInstance().isMeldariaW() && !licenses.containsKey("30632") && !licenses.containsKey("30338")) || (ApplicationProfileManager.getInstance().isJivaW() && !licenses.containsKey("20453"))) {
				abasOcultas.add("CertificacaoRegra");
			} 
		}
		return abasOcultas;
	}
	
}
