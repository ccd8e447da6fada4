/*
 * Hides the option FINANC from the ONDE field of the RegraNegocio entity in the metadata. The
 * dictionary is queried for fields named ONDE in table TGFRNG. Each match's field number selects
 * its option map, and FINANC is removed from that map. The same DataSet is returned, changed in
 * place.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class RegraNegocioCrudListener extends CRUDServiceListenerAdapter {
	@Override
	public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {
		Object[] params = new Object[] { "TGFRNG", "ONDE" };
		Collection campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(
				new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome = ?", params));

		if (!campos.isEmpty()) {
			for (Iterator ite = campos.iterator(); ite.hasNext();) {
				CampoVO campoVO = (CampoVO) ite.next();

				Map optionsByField = ((DataSetEntity) dataSetMetadata.getEntities().get("RegraNegocio"))
						.getOptionsByField();
				// When the entity has no option maps, removal is skipped.
				if (!optionsByField.isEmpty()) {
					Map options = (Map) optionsByField.get(campoVO.getNumero());
					options.remove("FINANC");
				}
			}
		}

		return dataSetMetadata;
	}
}
