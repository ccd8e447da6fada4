/*
 * Adjusts Vendedor metadata and queries through CRUD hooks: interceptMetadata finds TIPVEND in the
 * data dictionary to relabel one of its options, and beforeFind narrows searches by company for
 * the logged-in user.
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

/**
 * Listener usado para interceptar os servicos de CRUD para a entidade Vendedor. Quando o parametro de assessor esta ativo, a opcao 'E' do campo TIPVEND
 * passa a ser exibida como 'Assessor'. Nas consultas aplica a regra de instancia estrangeira por empresa.
 * 
 */
public class VendedorCRUDListener extends CRUDServiceListenerAdapter
{

	@Override
	public DataSet interceptMetadata(DataSet dataSetMetadata, Element rootElement) throws Exception
	{
		// The parameter is read as a BigDecimal, and only the value 1 enables the relabelling.
		if (((BigDecimal) MGECoreParameter.getParameter("com.parc.utiliza.exec.acessor")).intValue() == 1)
		{
			Object[] params =
			{ "TGFVEN", "TIPVEND" };
			// The dictionary query finds the TIPVEND field of TGFVEN so that its number can key
			// the options map.
			Collection campos = EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(
					new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome = ?", params));

			if (!campos.isEmpty())
			{
				Iterator ite = campos.iterator();

				while (ite.hasNext())
				{
					CampoVO campoVO = (CampoVO) ite.next();
					
					// Options are keyed by field number, and each entry maps option values to
					// their OpcaoCampo.
					Map optionsByField = ((DataSetEntity) dataSetMetadata.getEntities().get("Vendedor")).getOptionsByField();

					if(!optionsByField.isEmpty())
					{
						// Only option 'E' is renamed, changed in place inside the metadata that is
						// returned.
						Map options = (Map) optionsByField.get(campoVO.getNumero());
						
						if(options != null)
						{
							((CRUDUtils.OpcaoCampo) options.get("E")).setOpcao("Assessor");
						}
					}
				}
			}
		}

		return dataSetMetadata;
	}
	
	@Override
	public void beforeFind(FinderWrapper finder) throws Exception
	{
		// Without a logged user in the session context the finder is left unfiltered.
		BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		if(codUsuarioLogado != null)
		{
			// Adds the rule to the finder for entity Empresa on column CODEMP.
			CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Empresa", "CODEMP");
		}
		
	}

}
