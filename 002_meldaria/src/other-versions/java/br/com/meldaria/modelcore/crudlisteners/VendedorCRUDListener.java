/*
 * Adjusts the Vendedor screen through two hooks. interceptMetadata relabels option E of the
 * TGFVEN.TIPVEND field as Assessor when parameter com.parc.utiliza.exec.acessor is 1, and
 * beforeFind adds the logged-in user's foreign-instance rule for entity Empresa through CODEMP.
 * ignoreDeclaringMethods answers true for interceptMetadata on the vendedoresCompradores resource.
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
		// The parameter must be set: a null value fails at intValue with a NullPointerException.
		if (((BigDecimal) MGECoreParameter.getParameter("com.parc.utiliza.exec.acessor")).intValue() == 1) {
			Object[] params = { "TGFVEN", "TIPVEND" };
			// Data dictionary lookup of field TIPVEND in table TGFVEN; its field number is the key
			// into the metadata options map.
			Collection campos = EntityFacadeFactory.getCoreFacade()
					.findByDynamicFinderAsVO(new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome = ?", params));

			if (!campos.isEmpty()) {
				Iterator ite = campos.iterator();
				while (ite.hasNext()) {
					CampoVO campoVO = (CampoVO) ite.next();
					// Options of the Vendedor entity, keyed by field number and then by option
					// value.
					Map optionsByField = ((DataSetEntity) dataSetMetadata.getEntities().get("Vendedor")).getOptionsByField();

					if (!optionsByField.isEmpty()) {
						Map options = (Map) optionsByField.get(campoVO.getNumero());
						if (options != null) {
							((CRUDUtils.OpcaoCampo) options.get("E")).setOpcao("Assessor");
						}
					}
				}
			}
		}
		return dataSetMetadata;
	}

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		if (codUsuarioLogado != null) {
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Empresa", "CODEMP");
		}
	}

	/**
	 * Returns true only for the vendedoresCompradores resource paired with the method name
	 * interceptMetadata, and false for every other pair.
	 */
	public Boolean ignoreDeclaringMethods(String resourceID, String invalidMethod) {
		return "br.com.meldaria.core.cad.vendedoresCompradores".equals(resourceID) && "interceptMetadata".equals(invalidMethod);
	}
}
