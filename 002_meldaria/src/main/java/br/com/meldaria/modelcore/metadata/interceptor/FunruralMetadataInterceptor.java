/*
 * Relabels the INSS fields TEMINSS, PERCINSS and REDBASEINSS as FUNRURAL fields when the
 * Funrural-on-INSS parameter is on. Otherwise no field is touched.
 */
package br.com.meldaria.modelcore.metadata.interceptor;

import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.util.MGECoreParameter;

public class FunruralMetadataInterceptor implements FieldMetadataInterceptor {
    public void interceptMetadata(FieldMetadata field) throws Exception {
        
        // A null parameter value throws NullPointerException at booleanValue, even for fields that
        // would not be relabelled.
        boolean paramCalcFunrural = ((Boolean) MGECoreParameter.getParameter("com.calcular.funrural.noinss")).booleanValue();
        // Se o parâmetro está ligado, coloca "Calcular Funrural"
        if (paramCalcFunrural) {
            if ("TEMINSS".equals(field.getName())) {
                  field.setDescription("Calcular FUNRURAL");
            } else if ("PERCINSS".equals(field.getName())) {
                  field.setDescription("% Funrural");                  
            } else if ("REDBASEINSS".equals(field.getName())) {
                  field.setDescription("% Red.Base Funrural");                  
            }
        }
    }
}
