/*
 * After a search, replaces each dashboard's LAYOUT with its decrypted form from
 * MeldariaStoreHelper. This is skipped when the helper reports an installation history for the
 * dashboard's NUDSB.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.helper.MeldariaStoreHelper;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.meldaria.util.StringUtils;

import java.util.Collection;
import java.util.Iterator;

public class DashboardCRUDListener extends CRUDServiceListenerAdapter {

    @Override
    public void afterResult(Collection result) throws Exception {
        Iterator iterator = result.iterator();

		while (iterator.hasNext()) {
			final DynamicVO vo = (DynamicVO) iterator.next();
			if(!MeldariaStoreHelper.verificarHistoricoInstalacao(vo.asBigDecimal("NUDSB").toString(), "Dashboard")) {
				String valueDecrypted = MeldariaStoreHelper.decrypt(vo.asString("LAYOUT"));
				// An empty decryption result keeps the stored LAYOUT as it was instead of blanking
				// it.
				if(StringUtils.isNotEmpty(valueDecrypted)) {
					vo.setProperty("LAYOUT", valueDecrypted.toCharArray());
				}
			}
			
		}
    }

}
