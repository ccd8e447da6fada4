/*
 * Enriches a query result after it is produced. Each record is opened to transient properties.
 * When the extraction registry holds execution info for the record's CODEXTRACAO, the record also
 * gets a STATUS text derived from that info.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.ExtratorDadosHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import java.util.Collection;
import java.util.Iterator;

public class ExtratorDadosCrudListener extends CRUDServiceListenerAdapter {

    @Override
    public void afterResult(final Collection result) throws Exception {
        for (final Iterator it = result.iterator(); it.hasNext();) {
            final DynamicVO vo = (DynamicVO) it.next();
            vo.setAceptTransientProperties(true);
            final ExtratorDadosHelper.InfoExecucaoExtracao info =
                    ExtratorDadosHelper.InfoExtracao.getInstance().getConfig(vo.asLong("CODEXTRACAO"));
            // Records with no registered execution info are skipped, so they get no STATUS
            // property.
            if (info == null) {
                continue;
            }
            final int status =
                    ExtratorDadosHelper.InfoExtracao.getInstance().getConfig(vo.asLong("CODEXTRACAO")).status;
            // A status of 0 becomes "Em execução", and any other value, such as 3, becomes "Erro".
            vo.setProperty("STATUS", status == 0 ? "Em execução" : "Erro");
        }
    }
}
