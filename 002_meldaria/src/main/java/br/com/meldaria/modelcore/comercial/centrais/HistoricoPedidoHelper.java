/*
 * Writes HistoricoPedido rows for item changes on documents whose header has STATUSNOTA "L" and
 * whose operation type has GRAHISALTPED "S". registraModificacaoProduto first notes a change in a
 * session map keyed "nunota:sequencia" with an event code. buildHistorico later turns each pending
 * entry matching its filter into a history row and removes it from the map. Deletions are flushed
 * as soon as they are registered. Confirmation bypasses the map and snapshots every item. Each row
 * copies fixed item fields plus the extra fields flagged "adicional" in both entities.
 */
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HistoricoPedidoHelper
{

    //Os itens modificados são guardados na sessão com a chave no padrão: [nunota]:[sequencia]
    public final static String EVENTO_HIST_INC_ITEM = "I";
    /**
     * Alteration; registered only when a tracked field changed.
     */
    public final static String EVENTO_HIST_ALT_ITEM = "A";
    /**
     * Deletion; registering it triggers buildHistorico at once with this filter.
     */
    public final static String EVENTO_HIST_EXC_ITEM = "E";
    /**
     * Confirmation; never stored in the session map, buildHistorico writes all items directly.
     */
    public final static String EVENTO_HIST_CONF_ITEM = "C";

    /**
     * A null filterEvento writes every pending entry; any other non-confirmation value writes only
     * matching entries and leaves the rest for a later call. Example: the map {"100:1"->"A",
     * "100:2"->"E"} with filter "E" writes sequence 2 and keeps "100:1". Nothing happens when the
     * document does not use history.
     */
    public static void buildHistorico(BigDecimal nuNota, String filtroEvento) throws Exception
    {

        if (usaHistoricoPedido(nuNota))
        {
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            // Computed once per call and reused for every row written.
            Collection camposAdicionais = getCamposAdicionaisComMesmoNome();

            if (EVENTO_HIST_CONF_ITEM.equals(filtroEvento))
            {
                Collection<DynamicVO> itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0", new Object[]{nuNota}));
                for (DynamicVO itemVO : itens)
                {
                    gravaHistorico(dwfEntityFacade, nuNota, HistoricoPedidoHelper.EVENTO_HIST_CONF_ITEM, itemVO, camposAdicionais);
                }
            }
            else
            {
                Map<String, String> listaItens = (HashMap) JapeSession.getProperty("ItemNota.lista.itens.modificados");
                if (listaItens == null || listaItens.isEmpty())
                    return;
                Iterator<?> ite = listaItens.entrySet().iterator();
                while (ite.hasNext())
                {
                    Map.Entry entry = (Map.Entry) ite.next();
                    String key = (String) entry.getKey();
                    String evento = (String) entry.getValue();
                    if ((filtroEvento != null) && (!filtroEvento.equals(evento)))
                    {
                        continue;
                    }
                    // The sequence is the text after the first colon; the nota part of the key is
                    // not read, and the nuNota argument is used for the lookup.
                    BigDecimal sequencia = new BigDecimal(key.substring(key.indexOf(':') + 1, key.length()));
                    DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[]{nuNota, sequencia});
                    gravaHistorico(dwfEntityFacade, nuNota, evento, itemVO, camposAdicionais);
                    // Removing through the iterator avoids ConcurrentModificationException and
                    // keeps a later call from writing the same entry again.
                    ite.remove();
                }
            }
        }
    }

    /**
     * Returns the highest NUEVENTO in TGFHPE for the document and the given sequence, or null when
     * there is none, since MAX over no rows gives a single NULL row. It uses its own JapeSession
     * with connection reuse disabled, and the finally block closes it and the JDBC session even
     * when the query fails.
     */
    private static BigDecimal buscaMaxNuEvento(EntityFacade dwfEntityFacade, BigDecimal nuNota, BigDecimal seqProdSubstituido) throws Exception
    {
        BigDecimal nuEventoOrig = null;
        JdbcWrapper jdbc = null;
        JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            hnd.setReuseJDBCConnection(false);
            jdbc = dwfEntityFacade.getJdbcWrapper();
            jdbc.openSession();
            NativeSql sqlMaxNuevento = new NativeSql(jdbc);
            sqlMaxNuevento.appendSql("SELECT MAX(NUEVENTO) AS NUEVENTO FROM TGFHPE WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
            sqlMaxNuevento.setNamedParameter("NUNOTA", nuNota);
            sqlMaxNuevento.setNamedParameter("SEQUENCIA", seqProdSubstituido);
            ResultSet rsMaxNuevento = sqlMaxNuevento.executeQuery();
            while (rsMaxNuevento.next())
            {
                nuEventoOrig = rsMaxNuevento.getBigDecimal("NUEVENTO");
            }
            rsMaxNuevento.close();
        }
        finally
        {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
        return nuEventoOrig;
    }

    private static void gravaHistorico(EntityFacade dwfEntityFacade, BigDecimal nuNota, String evento, DynamicVO itemVO, Collection camposAdicionais) throws Exception
    {

        // Session property holding a replaced product's sequence; only inclusion events link to it
        // through NUEVENTOORIG, and every other event stores null there.
        BigDecimal seqProdSubstituido = (BigDecimal) JapeSession.getProperty("ItemNota.sequencia.produto.substituido");
        BigDecimal nuEventoOrig = null;
        if (seqProdSubstituido != null && HistoricoPedidoHelper.EVENTO_HIST_INC_ITEM.equals(evento))
        {
            nuEventoOrig = buscaMaxNuEvento(dwfEntityFacade, nuNota, seqProdSubstituido);
        }

        DynamicVO historicoPedidoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoPedido");
        historicoPedidoVO.setProperty("NUNOTA", nuNota);
        historicoPedidoVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
        historicoPedidoVO.setProperty("EVENTO", evento);
        // DHALTER records when the row is written, not when the change was registered.
        historicoPedidoVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
        historicoPedidoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
        historicoPedidoVO.setProperty("CODPROD", itemVO.asBigDecimal("CODPROD"));
        historicoPedidoVO.setProperty("CONTROLE", itemVO.asString("CONTROLE"));
        historicoPedidoVO.setProperty("QTDNEG", itemVO.asBigDecimal("QTDNEG"));
        historicoPedidoVO.setProperty("QTDENTREGUE", itemVO.asBigDecimal("QTDENTREGUE"));
        historicoPedidoVO.setProperty("VLRUNIT", itemVO.asBigDecimal("VLRUNIT"));
        historicoPedidoVO.setProperty("PERCDESC", itemVO.asBigDecimal("PERCDESC"));
        historicoPedidoVO.setProperty("NUEVENTOORIG", nuEventoOrig);
        copiarCamposAdicionais(camposAdicionais, historicoPedidoVO, itemVO);
        historicoPedidoVO = (DynamicVO) dwfEntityFacade.createEntity("HistoricoPedido", (EntityVO) historicoPedidoVO).getValueObject();

    }

    /**
     * Collects ItemNota field descriptors whose user-object map has adicional "S" and whose
     * HistoricoPedido field of the same name is also flagged "S"; a field flagged on one side only
     * is skipped. The descriptors are ItemNota's and are used only for their names.
     */
    private static Collection getCamposAdicionaisComMesmoNome() throws Exception
    {

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        EntityDAO daoItemNota = dwfEntityFacade.getDAOInstance("ItemNota");
        EntityDAO daoHistoricoPed = dwfEntityFacade.getDAOInstance("HistoricoPedido");
        Map itemNotaFields = daoItemNota.getSQLProvider().getPersistentFieldsByName();
        Map historicoPedFields = daoHistoricoPed.getSQLProvider().getPersistentFieldsByName();
        Collection camposAdicionais = new ArrayList();
        Iterator ite = itemNotaFields.values().iterator();
        while (ite.hasNext())
        {
            EntityPropertyDescriptor epdItemNota = (EntityPropertyDescriptor) ite.next();
            Map addInfo = (Map) epdItemNota.getField().getUserObject();
            if ((addInfo == null) || (!"S".equals(addInfo.get("adicional"))))
            {
                continue;
            }
            EntityPropertyDescriptor epdHistoricoPed = (EntityPropertyDescriptor) historicoPedFields.get(epdItemNota.getField().getName());
            if (epdHistoricoPed == null)
            {
                continue;
            }
            Map addInfoParc = (Map) epdHistoricoPed.getField().getUserObject();
            if ((addInfoParc != null) && ("S".equals(addInfoParc.get("adicional"))))
            {
                camposAdicionais.add(epdItemNota);
            }
        }

        return camposAdicionais;
    }

    /**
     * Copies each listed field by name from the item to the history row, relying on both entities
     * sharing that name.
     */
    private static void copiarCamposAdicionais(Collection camposAdicionais, DynamicVO historicoPedidoVO, DynamicVO itemVO)
    {

        Iterator ite = camposAdicionais.iterator();
        while (ite.hasNext())
        {
            EntityPropertyDescriptor epdItemNota = (EntityPropertyDescriptor) ite.next();
            historicoPedidoVO.setProperty(epdItemNota.getField().getName(), itemVO.getProperty(epdItemNota.getField().getName()));
        }
    }

    /**
     * Loads the header on every call. Returns true only when STATUSNOTA is "L" and the operation
     * type's GRAHISALTPED is "S".
     */
    public static boolean usaHistoricoPedido(BigDecimal nuNota) throws Exception
    {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
        DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
        return ("L".equals(cabVO.asString("STATUSNOTA"))) && ("S".equals(topVO.asString("GRAHISALTPED")));
    }

    /**
     * For an alteration, returns unless at least one tracked field changed. Example: extra fields
     * F1 and F2 give "F1,F2,CODPROD,CONTROLE,QTDNEG,QTDENTREGUE,VLRUNIT,PERCDESC". Other events
     * are always recorded.
     */
    public static void registraModificacaoProduto(DynamicVO itemVO, String eventoHistorico, ModifingFields modFields) throws Exception
    {

        if (!usaHistoricoPedido(itemVO.asBigDecimal("NUNOTA")))
        {
            return;
        }
        if (EVENTO_HIST_ALT_ITEM.equals(eventoHistorico))
        {
            Collection<EntityPropertyDescriptor> campos = getCamposAdicionaisComMesmoNome();
            StringBuffer lstCampos = new StringBuffer();
            Iterator<EntityPropertyDescriptor> ite = campos.iterator();
            while (ite.hasNext())
            {
                EntityPropertyDescriptor epd = (EntityPropertyDescriptor) ite.next();
                lstCampos.append(epd.getField().getName());
                if (ite.hasNext())
                    lstCampos.append(',');
            }
            // The separator is added only when extra fields exist, so the list never starts with a
            // comma.
            if (lstCampos.length() > 0)
                lstCampos.append(',');
            lstCampos.append("CODPROD,CONTROLE,QTDNEG,QTDENTREGUE,VLRUNIT,PERCDESC");
            if (!modFields.isModifingAny(lstCampos.toString()))
            {
                return;
            }
        }

        BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
        BigDecimal sequencia = itemVO.asBigDecimal("SEQUENCIA");
        String key = nuNota + ":" + sequencia;
        Map<String, String> listaItens = (HashMap<String, String>) JapeSession.getProperty("ItemNota.lista.itens.modificados");
        if (listaItens == null)
        {
            listaItens = new HashMap();
            JapeSession.putProperty("ItemNota.lista.itens.modificados", listaItens);
        }
        // The first event for a key wins: an item included and then altered in the same session
        // stays "I" in the map.
        if (listaItens.get(key) == null)
        {
            listaItens.put(key, eventoHistorico);
        }

        // Flushes with the deletion filter, so only deletion entries are written now and other
        // pending entries wait.
        if (eventoHistorico.equals(EVENTO_HIST_EXC_ITEM))
        {
            buildHistorico(nuNota, EVENTO_HIST_EXC_ITEM);
        }

    }

    /**
     * Writes a "C" row for every item with SEQUENCIA above zero and leaves the session map
     * untouched.
     */
    public static void registraHistoricoConfirmacao(BigDecimal nuNota) throws Exception
    {
        buildHistorico(nuNota, EVENTO_HIST_CONF_ITEM);
    }
}
