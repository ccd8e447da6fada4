package br.com.meldaria.modelcore.crudlisteners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.modelcore.data.vo.CampoVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.CRUDUtils;
import br.com.meldaria.modelcore.util.DataSet;
import br.com.meldaria.modelcore.util.DataSetEntity;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.util.Collection;
import java.util.Map;

import org.jdom.Element;

/**
 * Listener da entidade EmpresaFinanceiro, utilizado para atualizar o metadados do combo box
 * METCALCDIFICMS, para que caso o parâmetro que exclui o IPI do cálculo de diferencial de alíquota
 * esteja habilitado, o usuário possa escolher esta opção, caso contrário a opção não será exibida.
 * 
 */
public class EmpresaFinanceiroCrudListener extends CRUDServiceListenerAdapter {

    /**
     * Esse constante define a chave que será usada para salvar o valor referente ao método de
     * cálculo do diferencial de alíquota quando o parâmetro que exclui o IPI do cálculo de
     * diferencial de alíquota estiver habilitado (mgecom.excluir.ipi.dif.aliq)
     */
    public static final String DIFERENCIAL_ALIQUOTA_EXCLUSAO_IPI = "E";

    /**
     * Adds option "E" to the METCALCDIFICMS combo only while mgecom.excluir.ipi.dif.aliq is on. If
     * the field, the entity's options or the field's options are missing, the metadata is returned
     * unchanged.
     */
    @Override
    public DataSet interceptMetadata(final DataSet dataSetMetadata, final Element rootElement)
            throws Exception {

        // The dictionary entry for TGFEMP.METCALCDIFICMS supplies the field number that keys the
        // options map.
        final Object[] params = {
                "TGFEMP", "METCALCDIFICMS"
        };
        final FinderWrapper finder =
                new FinderWrapper("dd.Campo", "this.nomeTabela = ? AND this.nome = ?", params);

        final Collection campos =
                EntityFacadeFactory.getCoreFacade().findByDynamicFinderAsVO(finder);

        if (!campos.isEmpty()) {
            // Only the first matching dictionary entry is used.
            final CampoVO campoVO = (CampoVO) campos.iterator().next();
            final Map optionsByField =
                    ((DataSetEntity) dataSetMetadata.getEntities().get("EmpresaFinanceiro"))
                            .getOptionsByField();
            if (!optionsByField.isEmpty()) {
                final Map options = (Map) optionsByField.get(campoVO.getNumero());
                if (options != null) {
                    final boolean paramExcluirIPIDifAliquota =
                            MGECoreParameter.getParameterAsBoolean("mgecom.excluir.ipi.dif.aliq");

                    if (paramExcluirIPIDifAliquota) {
                        final CRUDUtils.OpcaoCampo opcaoCampo =
                                new CRUDUtils.OpcaoCampo();
                        opcaoCampo.setValor(DIFERENCIAL_ALIQUOTA_EXCLUSAO_IPI);
                        // The label comes from this class's i18n bundle under
                        // optExcluirIpiDifAliq.
                        opcaoCampo.setOpcao(I18nServerSideBundle.getString("optExcluirIpiDifAliq",
                                EmpresaFinanceiroCrudListener.class));
                        // The option is keyed by its value, so repeated metadata calls replace it
                        // instead of adding a duplicate.
                        options.put(opcaoCampo.getValor(), opcaoCampo);
                    }
                }

            }
        }
        return dataSetMetadata;
    }

}
