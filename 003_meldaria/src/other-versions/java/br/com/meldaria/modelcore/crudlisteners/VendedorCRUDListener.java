/*
 * Adjusts seller handling in two independent hooks. Metadata interception relabels option "E" of
 * the TGFVEN.TIPVEND field as "Assessor" when the parameter com.parc.utiliza.exec.acessor equals
 * 1. Every find adds a foreign-instance rule on Empresa/CODEMP for the logged-in user.
 */
package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class VendedorCRUDListener extends CRUDServiceListenerAdapter {

	@Override
	public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception {
		// The parameter is cast to BigDecimal and only its int value 1 enables the relabeling.
		BigDecimal exibir = (BigDecimal) MGECoreParameter.getParameter("com.parc.utiliza.exec.acessor");
		if (exibir.intValue() == 1) {
			Object[] params = { "TGFVEN", "TIPVEND" };
			// Reads the data-dictionary entries for table TGFVEN, field TIPVEND, through the core
			// facade.
			Collection campos = EntityFacadeFactory.getCoreFacade()
					.findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome = ?", params));
			if (!campos.isEmpty()) {
				Iterator ite = campos.iterator();
				while (ite.hasNext()) {
					CampoVO campoVO = (CampoVO) ite.next();
					Map<String, DataSetEntity> entities = dataSetMetadata.getEntities();
					// Options are keyed first by field number, then by option code. The lookup
					// expects a "Vendedor" entity in the metadata.
					Map<BigDecimal, Map<String, CRUDUtils.OpcaoCampo>> optionsByField = entities.get("Vendedor").getOptionsByField();
					Map<String, CRUDUtils.OpcaoCampo> optionsByCode = null;
					if (!optionsByField.isEmpty()) {
						optionsByCode = optionsByField.get(campoVO.getNumero());
						// A field with no option map is skipped.
						if (optionsByCode != null) {
							CRUDUtils.OpcaoCampo opcao = optionsByCode.get("E");
							// The label is changed in place on the DataSet's own option, so the
							// returned object carries the new text.
							opcao.setOpcao("Assessor");
						}
					}
				}
			} else {
				return dataSetMetadata;
			}
		}
		return dataSetMetadata;
	}
	
	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		// Without a logged-in user the finder is left unchanged.
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		if (codUsuarioLogado != null) {
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Empresa", "CODEMP");
		}
	}
	
}
