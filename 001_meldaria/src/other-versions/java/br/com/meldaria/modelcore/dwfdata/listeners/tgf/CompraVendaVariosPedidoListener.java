/*
 * On insert and update of a "CompraVendavariosPedido" link between a note item and an origin note
 * item, replicates that link to other items of the same note, but only when the session property
 * ReplicarInfo is "S" and the parameter mgecom.insert.tag.detexport.xml.nfe is on. One query lists
 * the note's items to relate; for each, a second query looks for a matching origin item, and a
 * clone of the triggering row is created for it. On updates that change the export fields, those
 * fields are copied to the note's other link rows for the same origin. Before each nested write
 * the session flag retornobefore is set, and once set both hooks here skip their work.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Collection;

public class CompraVendaVariosPedidoListener extends PersistenceEventAdapter {
   /**
    * Assigned in verificaDocRelacionados before replication starts; getCabVO, varItemCorrente and
    * the entity writes all read it, so they depend on that assignment coming first.
    */
   private EntityFacade dwfFacade;
   private static final String COMPRA = "C";
   private static final String VENDA = "V";
   private static final String CFOP_VENDA = "7501";
   private static final String CFOP_DEV_VENDA = "3503";

   public void beforeUpdate(PersistenceEvent event) throws Exception {
      // Defaults to false, so the work runs unless a write made by this listener has already set
      // the flag in the session.
      if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnota.relprodorig.retornobefore", false)) {
         DynamicVO varVO = (DynamicVO)event.getVo();
         // Only the three export fields trigger work on update, so campoModificado is always true
         // when passed from here.
         boolean campoModificado = event.getModifingFields().isModifingAny("NROREGEXPORT,NROMEMORANDO,NROATOCONCDRAW");
         if (campoModificado) {
            this.verificaDocRelacionados(varVO, campoModificado);
         }
      }
   }

   public void beforeInsert(PersistenceEvent event) throws Exception {
      if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnota.relprodorig.retornobefore", false)) {
         DynamicVO varVO = (DynamicVO)event.getVo();
         // Insert passes false: clones may be created, but no export fields are propagated to
         // existing rows.
         this.verificaDocRelacionados(varVO, false);
      }
   }

   private void verificaDocRelacionados(DynamicVO varVO, boolean campoModificado) throws Exception {
      boolean paramHabTagTedExport = MGECoreParameter.getParameterAsBoolean("mgecom.insert.tag.detexport.xml.nfe");
      String replicaInfo = (String)JapeSession.getProperty("br.com.meldaria.mgecom.centralnota.relprodorig.ReplicarInfo");
      this.dwfFacade = EntityFacadeFactory.getDWFFacade();
      // ReplicarInfo must be exactly "S" and the parameter must be on; otherwise nothing happens
      // and the row is written as is.
      if (!StringUtils.isEmpty(replicaInfo) && "S".equals(replicaInfo) && paramHabTagTedExport) {
         this.replicarInfoNosOutrosItens(varVO, campoModificado);
      }

   }

   private void replicarInfoNosOutrosItens(DynamicVO varVO, boolean campoModificado) throws Exception {
      JdbcWrapper jdbc = null;
      PersistentLocalEntity varEntity = null;

      try {
         DynamicVO cabVO = this.getCabVO(varVO);
         jdbc = this.openSessionJdbc();
         // Each result row describes one item of the current note, giving CODPROD, CONTROLE,
         // QTD_PARA_LIGAR and SEQUENCIA.
         ResultSet rsItensParaRel = this.getItensParaRelacionar(jdbc, varVO, cabVO).executeQuery();

         while(rsItensParaRel.next()) {
            // A fresh statement per item, run on the same open JDBC session as the outer result
            // set.
            NativeSql nativeSql = new NativeSql(jdbc);
            nativeSql.loadSql(CompraVendaVariosPedidoListener.class, "queCompraVendaVariosPedidos_ItensRelacionados.sql");
            nativeSql.setNamedParameter("NUNOTA", varVO.asBigDecimal("NUNOTAORIG"));
            nativeSql.setNamedParameter("CODPROD", rsItensParaRel.getBigDecimal("CODPROD"));
            nativeSql.setNamedParameter("CONTROLE", rsItensParaRel.getString("CONTROLE"));
            nativeSql.setNamedParameter("QTD_PARA_LIGAR", rsItensParaRel.getBigDecimal("QTD_PARA_LIGAR"));
            nativeSql.setNamedParameter("SEQ_DESTINO", varVO.asBigDecimal("SEQUENCIAORIG"));
            // For anything but a sale note, the CFOP_QUANDO_DEVOL_VENDA section is passed to
            // removeSQLComment and CFOP_VENDA is bound to 7501; sale notes run the loaded text
            // unchanged.
            if (!"V".equals(cabVO.asString("TIPMOV"))) {
               nativeSql.removeSQLComment("CFOP_QUANDO_DEVOL_VENDA");
               nativeSql.setNamedParameter("CFOP_VENDA", "7501");
            }

            ResultSet rs = nativeSql.executeQuery();
            // Only the first matching origin item is used. The clone keeps NUNOTA, NUNOTAORIG and
            // the export fields of the triggering row and takes the item's sequence and quantity
            // plus the origin item's sequence.
            if (rs.next()) {
               DynamicVO novaVarVO = varVO.buildClone();
               novaVarVO.setProperty("QTDATENDIDA", rsItensParaRel.getBigDecimal("QTD_PARA_LIGAR"));
               novaVarVO.setProperty("SEQUENCIA", rsItensParaRel.getBigDecimal("SEQUENCIA"));
               novaVarVO.setProperty("SEQUENCIAORIG", rs.getBigDecimal("SEQUENCIA"));
               // Set before createEntity so the nested insert skips replication when it reaches
               // these hooks.
               JapeSession.putProperty("br.com.meldaria.mgecom.centralnota.relprodorig.retornobefore", true);
               varEntity = this.dwfFacade.createEntity("CompraVendavariosPedido", (EntityVO)novaVarVO);
            }
         }

         // Propagates the three export fields to sibling links; the flag is set before each
         // setValueObject for the same reason as on insert.
         if (campoModificado) {
            Collection<PersistentLocalEntity> varsEntity = this.varItemCorrente(varVO.asBigDecimal("NUNOTA"), varVO.asBigDecimal("SEQUENCIA"), varVO.asBigDecimal("NUNOTAORIG"));

            for (PersistentLocalEntity varUpdateEntity : varsEntity) {
               DynamicVO varItemVO = (DynamicVO)varUpdateEntity.getValueObject();
               varItemVO.setProperty("NROMEMORANDO", varVO.asBigDecimal("NROMEMORANDO"));
               varItemVO.setProperty("NROATOCONCDRAW", varVO.asString("NROATOCONCDRAW"));
               varItemVO.setProperty("NROREGEXPORT", varVO.asString("NROREGEXPORT"));
               JapeSession.putProperty("br.com.meldaria.mgecom.centralnota.relprodorig.retornobefore", true);
               varUpdateEntity.setValueObject((EntityVO)varItemVO);
            }
         }
      } finally {
         // Runs even when a query or write throws, and only if the session was actually opened.
         if (jdbc != null) {
            jdbc.closeSession();
         }

      }

   }

   private DynamicVO getCabVO(DynamicVO varVO) throws Exception {
      DynamicVO cabVO = (DynamicVO)this.dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{varVO.getProperty("NUNOTA")});
      return cabVO;
   }

   private Collection<PersistentLocalEntity> varItemCorrente(BigDecimal nuNota, BigDecimal sequencia, BigDecimal nuNotaOrig) throws Exception {
      // Selects the note's other link rows (different SEQUENCIA) for the same origin note, leaving
      // out any row whose note is its own origin.
      FinderWrapper finder = new FinderWrapper("CompraVendavariosPedido", " this.NUNOTA = ? AND this.SEQUENCIA <> ? AND this.NUNOTAORIG = ? AND this.NUNOTA <> this.NUNOTAORIG", new Object[]{nuNota, sequencia, nuNotaOrig});
      Collection<PersistentLocalEntity> varEntity = this.dwfFacade.findByDynamicFinder(finder);
      return varEntity;
   }

   private NativeSql getItensParaRelacionar(JdbcWrapper jdbc, DynamicVO varVO, DynamicVO cabVO) throws Exception {
      NativeSql nativeSql = new NativeSql(jdbc);
      nativeSql.loadSql(CompraVendaVariosPedidoListener.class, "queCompraVendaVariosPedidos_ItensParaRelacionar.sql");
      // Example: a sale note ("V") looks for purchase origins ("C") with CFOP 7501; any other
      // movement looks for sale origins with CFOP 3503.
      if ("V".equals(cabVO.asString("TIPMOV"))) {
         nativeSql.setNamedParameter("TIPMOV_ORIG", "C");
         nativeSql.setNamedParameter("CFOP", "7501");
      } else {
         nativeSql.setNamedParameter("TIPMOV_ORIG", "V");
         nativeSql.setNamedParameter("CFOP", "3503");
      }

      nativeSql.setNamedParameter("NUNOTA", varVO.asBigDecimal("NUNOTA"));
      nativeSql.setNamedParameter("SEQUENCIA", varVO.asBigDecimal("SEQUENCIA"));
      return nativeSql;
   }

   /**
    * Returns an opened session that the caller must close; replicarInfoNosOutrosItens does so in
    * its finally block.
    */
   private JdbcWrapper openSessionJdbc() throws Exception {
      JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      jdbc.openSession();
      return jdbc;
   }
}
