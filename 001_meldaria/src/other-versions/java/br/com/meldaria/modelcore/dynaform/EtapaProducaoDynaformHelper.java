/*
 * Lists TGFETA columns to ignore on the production stage screen. TOPDEVMP and SEQOTICA are always
 * listed, GERARAMOSTRA only when mge.prod.controla.laudo.amostra is false, and VALIDAWMS under a
 * combined license and parameter check.
 */
package br.com.meldaria.modelcore.dynaform;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.sascomm.SASComm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

@SuppressWarnings("deprecation")
public class EtapaProducaoDynaformHelper extends DynaformHelperAdapter {

    @Override
    public Collection<String> getIgnoredFields() throws Exception {
        Collection<String> ignoredFields = new ArrayList<String>();

        ignoredFields.add("TGFETA.TOPDEVMP");
        ignoredFields.add("TGFETA.SEQOTICA");

        if (!(Boolean) MGECoreParameter.getParameter("mge.prod.controla.laudo.amostra")) {
            ignoredFields.add("TGFETA.GERARAMOSTRA");
        }

        // Campo referente a lib. do WMS
        if (MGEUtils.isSasPresent()) {
            Map licenses = SASComm.getLicensedProducts();

            // VALIDAWMS stays visible if keys 80084 and 30336 are both licensed, or if
            // mge.utiliza.integracao.producao.wms is true. For example, with only 80084 licensed
            // and the parameter false, it is hidden. Without SAS present it is never hidden.
            if ((!licenses.containsKey("80084") || !licenses.containsKey("30336"))
                    && !(Boolean) MGECoreParameter.getParameter("mge.utiliza.integracao.producao.wms")) {
                ignoredFields.add("TGFETA.VALIDAWMS");
            }
        }

        return ignoredFields;
    }
}
