/*
 * Runs after a purchase-note item is inserted from a quotation line, using the quotation fields
 * carried in the XML element stored as the "source" property of the pre-persist state. It first
 * checks the note's operation type against the quotation currency, then writes the note number and
 * sequence back onto the supplier's quotation row. It copies that row's multiple delivery dates
 * into delivery-forecast rows and marks the product's header row as closed. When the closing
 * parameter is on, it closes the whole quotation once every product row is closed or cancelled.
 * One key list is built once and then mutated to reach the header row, so its element order
 * matters.
 */
package br.com.meldaria.modelcore.comercial.centrais.regrassessao;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.ObjectNotFoundException;

import org.jdom.Element;

public class CotacaoItemNotaRegra extends RegraAdapter {

    /**
     * Validation runs before any quotation row is touched, so a rejected operation type throws
     * before anything is written.
     */
    @Override
    public void afterInsert(ContextoRegra ctx) throws Exception {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        Element itemElement = (Element) ctx.getPrePersistEntityState().getProperty("source");

        // Valida a TOP
        DynamicVO itemVO = ctx.getPrePersistEntityState().getNewVO();
        validarTop(itemVO, BigDecimalUtil.getValueOrZero(XMLUtils.getContentChildAsBigDecimal(itemElement, "ITEMCOT_CODMOEDA")));

        // grava o pedido de compra à vista para a linha da cotacao gerada

        BigDecimal numCotacao = XMLUtils.getRequiredContentChildAsBigDecimal(itemElement, "ITEMCOT_NUMCOTACAO");
        BigDecimal codProd = XMLUtils.getRequiredContentChildAsBigDecimal(itemElement, "ITEMCOT_CODPROD");
        BigDecimal codParc = XMLUtils.getRequiredContentChildAsBigDecimal(itemElement, "ITEMCOT_CODPARC");
        String controle = ComercialUtils.trimControleEstoque(XMLUtils.getContentChildAsString(itemElement, "ITEMCOT_CONTROLE"));
        BigDecimal codLocal = XMLUtils.getRequiredContentChildAsBigDecimal(itemElement, "ITEMCOT_CODLOCAL");
        // "N" marks a supplier line rather than the product header row, and is used in the key and
        // in the delivery-date finder.
        String cabecalho = "N";
        BigDecimal diferenciador = XMLUtils.getRequiredContentChildAsBigDecimal(itemElement, "ITEMCOT_DIFERENCIADOR");

        // Element order must follow the ItemCotacao key: quotation, product, partner, control,
        // local, header flag, differentiator. Indexes 2 and 5 are overwritten further down.
        ArrayList<Object> pkElements = new ArrayList<Object>();
        pkElements.add(numCotacao);
        pkElements.add(codProd);
        pkElements.add(codParc);
        pkElements.add(controle);
        pkElements.add(codLocal);
        pkElements.add("N");
        pkElements.add(diferenciador);

        // gravar o numero da nota do pedido de compra a vista na coluna NUNOTACPA.
        PersistentLocalEntity item = dwfEntityFacade.findEntityByPrimaryKey("ItemCotacao", pkElements.toArray());
        DynamicVO itemCotacao = ((DynamicVO) item.getValueObject());
        // NUNOTACPA and SEQNOTACPA link the quotation line to the exact note item that was just
        // inserted.
        itemCotacao.setProperty("NUNOTACPA", itemVO.asBigDecimal("NUNOTA"));
        itemCotacao.setProperty("SEQNOTACPA", itemVO.asBigDecimal("SEQUENCIA"));
        item.setValueObject((EntityVO) itemCotacao);

        
        // PREVISAO ENTREGA
        // joga os dados digitados em multiplas datas de entrega para tabela de
        // previsao
        FinderWrapper finder = new FinderWrapper("MultiplasDatasEntrega", "this.NUMCOTACAO = ? AND this.CODPROD = ? AND this.CODPARC = ? AND this.CONTROLE = ? AND this.CODLOCAL = ? AND this.CABECALHO = ? AND this.DIFERENCIADOR = ?", new Object[] { numCotacao, codProd, codParc, controle, codLocal, cabecalho, diferenciador });
        // Ascending date order makes the forecast rows get created in delivery-date order.
        finder.setOrderBy("DATAENTREGA ASC");
        Collection<DynamicVO> multiplasDatas = dwfEntityFacade.findByDynamicFinderAsVO(finder);

        DynamicVO previsaoVONova = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("PrevisaoEntrega");
        // Each stored delivery date becomes one PrevisaoEntrega row for this note item, with
        // SEQPREV taken from the delivery-date sequence; when no dates exist, no forecast row is
        // created.
        for (Iterator<DynamicVO> ite = multiplasDatas.iterator(); ite.hasNext();) {
            DynamicVO mdeVO = ite.next();

            previsaoVONova.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
            previsaoVONova.setProperty("NUNOTA", itemVO.asBigDecimal("NUNOTA"));
            previsaoVONova.setProperty("DTPREV", mdeVO.asTimestamp("DATAENTREGA"));
            previsaoVONova.setProperty("QTD", mdeVO.asBigDecimal("QTDENTREGA"));
            previsaoVONova.setProperty("SEQPREV", mdeVO.asBigDecimal("SEQUENCIA"));
            dwfEntityFacade.createEntity("PrevisaoEntrega", (EntityVO) previsaoVONova);
        }

        // PRODUTO CABECALHO: Campo StatusProdCot tem que mudar para 'F'.
        pkElements.set(2, BigDecimal.ZERO); // CODPARC = 0
        pkElements.set(5, "S"); // CABECALHO = S
        item = dwfEntityFacade.findEntityByPrimaryKey("ItemCotacao", pkElements.toArray());
        DynamicVO itemCabCotacaoVO =  (DynamicVO) item.getValueObject();
        itemCabCotacaoVO.setProperty("STATUSPRODCOT", "F");
        item.setValueObject((EntityVO) itemCabCotacaoVO);
        
        // Verifica se a opcao do parametro mge.cot.fechar.cotacao.gracao.pedidos
        // esta habilitado e fecha a cotacao.
        if (MGECoreParameter.getParameterAsBoolean("mge.cot.fechar.cotacao.gracao.pedidos")) {

            // Product rows are header rows, or non-header rows whose partner is 0; the same filter
            // is used again below, so both counts cover the same set.
            BigDecimal qtdItens = NativeSql.getBigDecimal("COUNT(1)", "TGFITC",
                    "NUMCOTACAO = ? AND (CABECALHO = 'S' OR (CABECALHO = 'N' AND CODPARC = 0))", new Object[] { numCotacao });


            //cotacao fechada
            //cotacao cancelada
            BigDecimal qtdItensFechadosOuCancelados = NativeSql.getBigDecimal("COUNT(1)", "TGFITC",
                    "NUMCOTACAO = ? AND (CABECALHO = 'S' OR (CABECALHO = 'N' AND CODPARC = 0)) AND STATUSPRODCOT IN ('F', 'C')", new Object[] { numCotacao });

            // Equal counts mean no product row is still open. For example, 3 of 3 closes the
            // quotation, 3 of 2 leaves it open, and 0 of 0 also tries to close it.
            if (qtdItens.intValue() == qtdItensFechadosOuCancelados.intValue()) {
                try {

                    // A missing quotation header is ignored, so the note insert still succeeds
                    // without a situation change.
                    PersistentLocalEntity cabCotacao = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoCotacao", new Object[] { numCotacao });
                    DynamicVO cabCotacaoVO = (DynamicVO) cabCotacao.getValueObject();
                    cabCotacaoVO.setProperty("SITUACAO", "F");
                    cabCotacao.setValueObject((EntityVO) cabCotacaoVO);
                } catch (ObjectNotFoundException e) {
                    // do nothing
                }
            }
        }

    }

    /**
     * Valida a Top da Nota de Compra permitindo apenas Top que nao seja "operacao em moeda" quando a cotacao está em moeda corrente. <BR />
     * Top " operacao em moeda" somente quando a cotacao está em moeda.
     *
     * @param itemVO
     * @param codMoeda
     * @throws Exception
     */
    private void validarTop(DynamicVO itemVO, BigDecimal codMoeda) throws Exception {

        // Resgata a Top que foi utilizada
        DynamicVO cabVO = itemVO.asDymamicVO("CabecalhoNota");
        // Picks the most recent version of the operation type (the highest DHALTER) for the code
        // on the note header.
        FinderWrapper finderTOP = new FinderWrapper("TipoOperacao",
                "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(TPO.DHALTER) FROM TGFTOP TPO WHERE TPO.CODTIPOPER = this.CODTIPOPER)", new Object[] { cabVO.asBigDecimal("CODTIPOPER") });

        Collection tops = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderTOP);

        // When no operation type matches, no currency check is made.
        if (tops.iterator().hasNext()) {
            DynamicVO vo = (DynamicVO) tops.iterator().next();

            // A zero currency code means the quotation is in the current currency. There, a
            // currency operation is refused unless the parameter
            // mge.cotacao.trabalha.moeda.permite.top allows it.
            if (codMoeda.compareTo(BigDecimal.ZERO) == 0) {
                if (!MGECoreParameter.getParameterAsBoolean("mge.cotacao.trabalha.moeda.permite.top")) {
                    if ("S".equalsIgnoreCase(vo.asString("OPERCOMMOEDA")))
                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05419", new Exception("Não pode ser usada uma top do tipo \"operação em moeda\" quando a cotação está em moeda corrente."));

                }
            } else if (!"S".equalsIgnoreCase(vo.asString("OPERCOMMOEDA"))) {
                // For a quotation in a foreign currency, the operation type must be flagged
                // OPERCOMMOEDA "S", and no parameter relaxes this rule.
                throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E05418", new Exception("Como a cotação foi feita em moeda, a TOP deve ser uma \"operação em moeda\"."));

            }

        }
    }

}
