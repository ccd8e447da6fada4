/*
 * Keeps a history of order items. Item changes made during a session are gathered in a
 * session-scoped map, keyed "nuNota:sequencia" and holding an event code. buildHistorico later
 * turns each pending entry into a HistoricoPedido row that copies the item's current values.
 * registraModificacaoProduto fills the map, and registraHistoricoConfirmacao writes one
 * confirmation row per item. Every path is gated by usaHistoricoPedido, and fields flagged
 * "adicional" in both entities are copied by name.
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

public class HistoricoPedidoHelper {
	/** Evento indicando que estão sendo inseridos novos itens. */
	public static final String EVENTO_HIST_INC_ITEM = "I";
	
	/** Evento indicando que existem itens que sofreram ALTERAÇÃO. */
	public static final String EVENTO_HIST_ALT_ITEM = "A";
	
	/**
	 * Event for items being deleted. registraModificacaoProduto writes this history at once
	 * instead of leaving it pending.
	 */
	public static final String EVENTO_HIST_EXC_ITEM = "E";
	
	/** Evento indicando histórico de confirmação do PV. */
	public static final String EVENTO_HIST_CONF_ITEM = "C";
	
	/**
	 * A filter equal to "C" writes a confirmation row for every item with SEQUENCIA above zero and
	 * leaves the pending map untouched. A null filter processes every pending entry, while any
	 * other filter processes only entries with that event. Processed entries are removed from the
	 * map and the rest stay for a later call.
	 */
	public static void buildHistorico(final BigDecimal nuNota, final String filtroEvento) throws Exception {
		if (usaHistoricoPedido(nuNota)) {
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			final Collection camposAdicionais = getCamposAdicionaisComMesmoNome();			
			// "C" is the same value as EVENTO_HIST_CONF_ITEM.
			if ("C".equals(filtroEvento)) {
				final Collection<DynamicVO> itens = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.SEQUENCIA > 0", new Object[] { nuNota }));
				for (final DynamicVO itemVO : itens) {										
					gravaHistorico(dwfEntityFacade, nuNota, EVENTO_HIST_CONF_ITEM, itemVO, camposAdicionais);
				}
				return;
			}
			
			final Map<String, String> listaItens = (HashMap) JapeSession.getProperty("ItemNota.lista.itens.modificados");
			if ((listaItens != null) && !listaItens.isEmpty()) {
				final Iterator<?> ite = listaItens.entrySet().iterator();
				while (ite.hasNext()) {
					final Map.Entry entry = (Map.Entry) ite.next();
					final String key = (String) entry.getKey();
					final String evento = (String) entry.getValue();
					if ((filtroEvento != null) && !filtroEvento.equals(evento)) {
						continue;
					}
					
					// The sequence is the text after the colon, so key "150:3" gives 3. The note
					// part of the key is not read; the nuNota parameter is used for the lookup.
					final BigDecimal sequencia = new BigDecimal(key.substring(key.indexOf(':') + 1, key.length()));
					final DynamicVO itemVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemNota", new Object[] { nuNota, sequencia });
					gravaHistorico(dwfEntityFacade, nuNota, evento, itemVO, camposAdicionais);
									
					// Removing through the iterator lets the loop continue safely, and it keeps an
					// entry from being written twice on a later call.
					ite.remove();
				}
			}
		}
	}
	
	/**
	 * Returns the highest NUEVENTO in TGFHPE for this note and item sequence, or null when that
	 * item has no rows. It opens its own JapeSession with connection reuse disabled and its own
	 * JDBC session, and both are closed in the finally block even if the query fails.
	 */
	private static BigDecimal buscaMaxNuEvento(final EntityFacade dwfEntityFacade, final BigDecimal nuNota, final BigDecimal seqProdSubstituido) throws Exception {
		BigDecimal nuEventoOrig = null;
		JdbcWrapper jdbc = null;
		JapeSession.SessionHandle hnd = null;
		
		try {
			hnd = JapeSession.open();
			hnd.setReuseJDBCConnection(false);
			
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			final NativeSql sqlMaxNuevento = new NativeSql(jdbc);
			sqlMaxNuevento.appendSql("SELECT MAX(NUEVENTO) AS NUEVENTO FROM TGFHPE WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
			sqlMaxNuevento.setNamedParameter("NUNOTA", nuNota);
			sqlMaxNuevento.setNamedParameter("SEQUENCIA", seqProdSubstituido);
			final ResultSet rsMaxNuevento = sqlMaxNuevento.executeQuery();
			// MAX yields a single row, so the loop keeps that one value, which may be null.
			while (rsMaxNuevento.next()) {
				nuEventoOrig = rsMaxNuevento.getBigDecimal("NUEVENTO");
			}
			
			rsMaxNuevento.close();
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
		
		return nuEventoOrig;
	}
	
	/**
	 * Starts from the entity's default value object, then overrides it with a snapshot of the
	 * item, the current time and the current user. NUEVENTOORIG links to the latest event of the
	 * replaced item only for an insertion event, and only while the session holds a
	 * substituted-product sequence; otherwise it stays null.
	 */
	private static void gravaHistorico(final EntityFacade dwfEntityFacade, final BigDecimal nuNota, final String evento, final DynamicVO itemVO, final Collection camposAdicionais) throws Exception {
		final BigDecimal seqProdSubstituido = (BigDecimal) JapeSession.getProperty("ItemNota.sequencia.produto.substituido");
        BigDecimal nuEventoOrig = null;
        
        if ((seqProdSubstituido != null) && EVENTO_HIST_INC_ITEM.equals(evento)) {
              nuEventoOrig = buscaMaxNuEvento(dwfEntityFacade, nuNota, seqProdSubstituido);
        }
        DynamicVO historicoPedidoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoPedido");
        historicoPedidoVO.setProperty("NUNOTA", nuNota);
        historicoPedidoVO.setProperty("SEQUENCIA", itemVO.asBigDecimal("SEQUENCIA"));
        historicoPedidoVO.setProperty("EVENTO", evento);
        historicoPedidoVO.setProperty("DHALTER", new Timestamp(System.currentTimeMillis()));
        historicoPedidoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
        historicoPedidoVO.setProperty("CODPROD", itemVO.asBigDecimal("CODPROD"));
        historicoPedidoVO.setProperty("CONTROLE", itemVO.asString("CONTROLE"));
        historicoPedidoVO.setProperty("QTDNEG", itemVO.asBigDecimal("QTDNEG"));
        historicoPedidoVO.setProperty("QTDENTREGUE", itemVO.asBigDecimal("QTDENTREGUE"));
        historicoPedidoVO.setProperty("VLRUNIT", itemVO.asBigDecimal("VLRUNIT"));
        historicoPedidoVO.setProperty("PERCDESC", itemVO.asBigDecimal("PERCDESC"));
        historicoPedidoVO.setProperty("NUEVENTOORIG", nuEventoOrig);
        
        // The additional fields are copied after the standard ones, so a same-named additional
        // field overwrites the value set above.
        copiarCamposAdicionais(camposAdicionais, historicoPedidoVO, itemVO);			
        
        historicoPedidoVO = (DynamicVO) dwfEntityFacade.createEntity("HistoricoPedido", (EntityVO) historicoPedidoVO).getValueObject();
	}
	
	/**
	 * Collects ItemNota persistent fields whose user-object map has "adicional" set to "S" and
	 * whose same-named HistoricoPedido field is flagged the same way. It returns the ItemNota
	 * descriptors, or an empty collection when none match, and it rebuilds the list on every call.
	 */
	private static Collection getCamposAdicionaisComMesmoNome() throws Exception {
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		final EntityDAO daoItemNota = dwfEntityFacade.getDAOInstance("ItemNota");
		final EntityDAO daoHistoricoPed = dwfEntityFacade.getDAOInstance("HistoricoPedido");
		final Map itemNotaFields = daoItemNota.getSQLProvider().getPersistentFieldsByName();
		final Map historicoPedFields = daoHistoricoPed.getSQLProvider().getPersistentFieldsByName();
		final Collection camposAdicionais = new ArrayList();
		final Iterator ite = itemNotaFields.values().iterator();
		
		while (ite.hasNext()) {
			final EntityPropertyDescriptor epdItemNota = (EntityPropertyDescriptor) ite.next();			
			final Map addInfo = (Map) epdItemNota.getField().getUserObject();
			if ((addInfo != null) && "S".equals(addInfo.get("adicional"))) {
				final EntityPropertyDescriptor epdHistoricoPed = (EntityPropertyDescriptor) historicoPedFields.get(epdItemNota.getField().getName());				
				if (epdHistoricoPed != null) {
					final Map addInfoParc = (Map) epdHistoricoPed.getField().getUserObject();
					if ((addInfoParc != null) && "S".equals(addInfoParc.get("adicional"))) {
						camposAdicionais.add(epdItemNota);						
					}
				}
			}
		}
		
		return camposAdicionais;
	}
	
	/**
	 * Values are matched purely by field name, and null item values are copied as they are.
	 */
	private static void copiarCamposAdicionais(final Collection camposAdicionais, final DynamicVO historicoPedidoVO, final DynamicVO itemVO) {
		final Iterator ite = camposAdicionais.iterator();
		while (ite.hasNext()) {
			final EntityPropertyDescriptor epdItemNota = (EntityPropertyDescriptor) ite.next();
			historicoPedidoVO.setProperty(epdItemNota.getField().getName(), itemVO.getProperty(epdItemNota.getField().getName()));
		}
	}
	
	/**
	 * Loads the note header by primary key, along with its TipoOperacao. Returns true only when
	 * STATUSNOTA is "L" and the operation type has GRAHISALTPED set to "S".
	 */
	public static boolean usaHistoricoPedido(final BigDecimal nuNota) throws Exception {		
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		final DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		final DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		
		/*
		 * Caso a nota não tenha sido confirmada ou o TOP esteja 
		 * marcado para não gerar histórico não utiliza o mesmo.
		 */
		if (!"L".equals(cabVO.asString("STATUSNOTA")) || !"S".equals(topVO.asString("GRAHISALTPED"))) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Alteration events are recorded only when the change touches a tracked field; insertion and
	 * deletion events are always recorded. With additional fields X and Y, the checked list is
	 * "X,Y,CODPROD,CONTROLE,QTDNEG,QTDENTREGUE,VLRUNIT,PERCDESC". With no additional fields, only
	 * the six standard names are checked.
	 */
	public static void registraModificacaoProduto(final DynamicVO itemVO, final String eventoHistorico, final ModifingFields modFields) throws Exception {		
		if (!usaHistoricoPedido(itemVO.asBigDecimal("NUNOTA"))) {
			return;
		}
		
		if (HistoricoPedidoHelper.EVENTO_HIST_ALT_ITEM.equals(eventoHistorico)) {
			final Collection<EntityPropertyDescriptor> campos = getCamposAdicionaisComMesmoNome();
			final StringBuffer lstCampos = new StringBuffer();
			final Iterator<EntityPropertyDescriptor> ite = campos.iterator();
			while (ite.hasNext()) {
				final EntityPropertyDescriptor epd = ite.next();
				lstCampos.append(epd.getField().getName());
				if (ite.hasNext()) {
					lstCampos.append(',');
				}
			}
			
			// The joining comma is added only when additional fields exist, which avoids a leading
			// comma in the list.
			if (lstCampos.length() > 0) {
				lstCampos.append(',');
			}
			
			lstCampos.append("CODPROD,CONTROLE,QTDNEG,QTDENTREGUE,VLRUNIT,PERCDESC");
			if (!modFields.isModifingAny(lstCampos.toString())) {
				return;
			}
		}
		
		final BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
		final BigDecimal sequencia = itemVO.asBigDecimal("SEQUENCIA");
		final String key = nuNota + ":" + sequencia;
		// The map is created lazily and stored in the session, so buildHistorico can read the same
		// instance later.
		Map<String, String> listaItens = (HashMap) JapeSession.getProperty("ItemNota.lista.itens.modificados");
		if (listaItens == null) {
			listaItens = new HashMap<String, String>();
			JapeSession.putProperty("ItemNota.lista.itens.modificados", listaItens);
		}
		
		/* Evita alterar o valor do evento em atualizações múltiplas de registro. */
		if (listaItens.get(key) == null) {
			listaItens.put(key, eventoHistorico);
		}
		
		// Deletions are written at once. buildHistorico with the "E" filter writes every pending
		// deletion entry and removes it, while entries with other events stay pending.
		if (eventoHistorico.equals(HistoricoPedidoHelper.EVENTO_HIST_EXC_ITEM)) {
			buildHistorico(nuNota, HistoricoPedidoHelper.EVENTO_HIST_EXC_ITEM);
		}
	}
	
	/**
	 * Writes confirmation rows for every item of the note, but only when usaHistoricoPedido allows
	 * it.
	 */
	public static void registraHistoricoConfirmacao(final BigDecimal nuNota) throws Exception {
		buildHistorico(nuNota, EVENTO_HIST_CONF_ITEM);
	}
	
}
