/*
 * Hides tabs and fields on the user form according to system parameters and, for one tab, SAS
 * licensing and the application profile. It keeps no entity name, so every call returns the same
 * result for the same parameters, licenses and profile.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class UsuarioDynaformHelper extends DynaformHelperAdapter {
  
  @Override
  public Collection<String> getInvisibleOneToManyRelations() throws Exception {
    Collection<String> abasOcultas = new ArrayList<String>();
    // The casts unbox the parameter values, so each parameter must hold a Boolean.
    if (!((Boolean) MGECoreParameter.getParameter("os.usa.interface.web")).booleanValue()) {
      abasOcultas.add("ServicoProdutoExecutante");
    }
    if(!((Boolean) MGECoreParameter.getParameter("com.usa.fila.impressao.notas")).booleanValue()) {
      abasOcultas.add("FilaImpressaoTopUsuario");
    }

    // Abas com licen?as
    boolean sasPresent = MGEUtils.isSasPresent();
    // CertificacaoRegra is hidden only with SAS present, the MeldariaW profile, and neither key
    // licensed. In any other case it is shown.
    if ((sasPresent) && (ApplicationProfileManager.getInstance().isMeldariaW())) {
      Map licenses = SASComm.getLicensedProducts();
      if((!licenses.containsKey("30632")) && (!licenses.containsKey("30338"))){
          abasOcultas.add("CertificacaoRegra");
      }
    }
    return abasOcultas;
  }

  @Override
  public Collection<String> getInvisibleFields() throws Exception {
    Collection<String> ignoredFields = new ArrayList<String>();
    // NOMEFILA is shown only when slips are controlled by a print queue.
    if (((Boolean) MGECoreParameter.getParameter("controla.boleta.por.fila.impressao")).booleanValue()==false) {
      ignoredFields.add("TSIUSU.NOMEFILA");
    }
    //Removidos campos associativos
    ignoredFields.add("TSIUSU.PROPRIETARIO");
    // These association flags, together with PROPRIETARIO, are hidden with no condition.
    ignoredFields.add("TSIUSU.IMPLANTADOR");
    ignoredFields.add("TSIUSU.GESTOR");
    ignoredFields.add("TSIUSU.OPERACIONAL");

   return ignoredFields;
  }
}
