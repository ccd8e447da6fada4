/*
 * Validates and fills ItemNota rows around insert, update and delete, as a listener on the
 * persistence layer's events. Each before-hook loads the parent CabecalhoNota and its
 * TipoOperacao, runs a chain of checks that throw errors registered through SKError, and stamps
 * derived fields such as user, timestamp, foreign-currency values, CODSIT08EFD and TIPUTILCOM.
 * State crosses hooks through StatementContext and JapeSession: beforeInsert writes
 * "item.transferencia", which afterInsert reads to update the transfer mirror item, and CFOP
 * validity is cached per session. On update, a change to QTDCONFERIDA is pushed down to child
 * items linked through TGFVAR.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.StatementContext;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.InMemoryDataSet;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ControleSerieHelper;
import br.com.meldaria.modelcore.comercial.GestaoVerbaHelper;
import br.com.meldaria.modelcore.comercial.NumeracaoMPUtils;
import br.com.meldaria.modelcore.comercial.RestricaoTopUtil;
import br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils;
import br.com.meldaria.modelcore.comercial.centrais.CACHelper;
import br.com.meldaria.modelcore.comercial.centrais.HistoricoPedidoHelper;
import br.com.meldaria.modelcore.comercial.centrais.ItemFaturadoHelper;
import br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.comercial.regras.StatusLoteRegra;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.gateway.sincronizador.bmv.ComplianceRegistrosHelper;
import br.com.meldaria.modelcore.helper.ArmazensGeraisHelper;
import br.com.meldaria.modelcore.helper.ConferenciaHelper;
import br.com.meldaria.modelcore.helper.VendaAssistidaHelper;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.labs.homologacao.RegistroBaseHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

/**
 * Receives before/after callbacks for ItemNota from PersistenceEventAdapter. The event's VO is
 * edited in place, so values set in before-hooks are the ones the framework stores.
 */
public class ItemNotaListener extends PersistenceEventAdapter {
   /**
    * Precision of 64 digits with HALF_UP lets BigDecimal.divide handle quotients such as 1/3
    * without the ArithmeticException that an unbounded divide throws on non-terminating results.
    */
   private static final MathContext mathContext = new MathContext(64, RoundingMode.HALF_UP);
   /**
    * Movement type code "F". validaVariacaoFcp compares the header TIPMOV with the same letter and
    * skips its formula check when they match.
    */
   private static final String TIPMOV_PRODUCAO = "F";

   /**
    * Runs after the row is stored. It refreshes the transfer mirror when beforeInsert flagged this
    * row, adds service components for document models 57/67, and checks the budget balance for
    * TIPMOV "P" or "V".
    */
   @Override
   public void afterInsert(PersistenceEvent event) throws Exception {
      DynamicVO itemVO = (DynamicVO)event.getVo();
      DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemVO.asBigDecimal("NUNOTA")});
      // The flag is stored as the text "true"/"false" by beforeInsert. Boolean.valueOf returns
      // false for a null string, so the mirror is not touched when the flag was never set.
      if (Boolean.valueOf((String)StatementContext.getCurrent().get("item.transferencia"))) {
         this.salvaItemNotaEspelho(itemVO);
      }

      this.addMultiplosComponentesServico((DynamicVO)event.getVo());
      // beforeInsert checked the discount budget for these same movement types; this check runs
      // once the item exists.
      if ("P".equals(cabVO.asString("TIPMOV")) || "V".equals(cabVO.asString("TIPMOV"))) {
         GestaoVerbaHelper.validarSaldoVerbaUtilizado(itemVO);
      }

   }

   /**
    * Reloads the header from the item's NUNOTA and reads its TipoOperacao. When CODMODDOC is 57 or
    * 67, the component inclusion is handed to CACHelper. beforeDelete and beforeUpdate perform the
    * matching removal.
    */
   private void addMultiplosComponentesServico(DynamicVO itemVO) throws Exception {
      DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemVO.asBigDecimal("NUNOTA")});
      DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
      if (topVO.asInt("CODMODDOC") == 57 || topVO.asInt("CODMODDOC") == 67) {
         CACHelper.incluirMultiplosComponentesServico(itemVO);
      }

   }

   /**
    * Order matters here: blocking checks come first, then default fields are stamped, then
    * currency conversion, CFOP and central-lock checks, and finally the fields derived from the
    * header.
    */
   @Override
   public void beforeInsert(PersistenceEvent event) throws Exception {
      ComplianceRegistrosHelper.isAmbBloq();
      DynamicVO itemVO = (DynamicVO)event.getVo();
      DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemVO.asBigDecimal("NUNOTA")});
      VendaAssistidaHelper.validaSeNotaProvenienteVendaRapida(cabVO.asBigDecimal("NUNOTA"));
      RegistroBaseHelper.validaRegistroCarencia();
      // A new item is refused when alteraItemFatParcial reports true for this note and the header
      // is no longer pending (PENDENTE "N").
      if (ItemFaturadoHelper.alteraItemFatParcial(itemVO.asBigDecimal("NUNOTA")) && "N".equals(cabVO.asString("PENDENTE"))) {
         throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01538", new Exception("Pedido totalmente faturado. Não é permitido inserir itens."));
      } else {
         // Example: SEQUENCIA 3 on a header with TIPMOV "T" stores "true". A mirror row with a
         // negative sequence, or any row on a non-transfer note, stores "false".
         StatementContext.getCurrent().put("item.transferencia", String.valueOf(itemVO.asInt("SEQUENCIA") > 0 && "T".equals(cabVO.asString("TIPMOV"))));
         this.validaCnpjFabricante(itemVO);
         this.validaExecutanteItem(itemVO, event.getJdbcWrapper());
         // Insert passes null ModifingFields. That is fine because the isInserting branch in
         // validaBloqueioVlrMenorTabPreco is taken before modFields is read.
         validaBloqueioVlrMenorTabPreco(itemVO, null, true);
         // getRequiredProperty needs a logged-in user in the session context. The user code and
         // current time are stamped on the new item.
         BigDecimal codUsuLogado = (BigDecimal)JapeSessionContext.getRequiredProperty("usuario_logado");
         itemVO.setProperty("CODUSU", codUsuLogado);
         itemVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
         // The income nature code is copied from the linked Produto, replacing whatever the caller
         // sent.
         itemVO.setProperty("CODNATREND", itemVO.asBigDecimal("Produto.CODNATREND"));
         int validarAtivo = MGECoreParameter.getParameterAsInt("br.com.meldaria.valida.codvol.ativo");
         ComercialUtils.validarVolumeProduto(event.getJdbcWrapper(), itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), validarAtivo);
         // The formula-composition check applies only when a variation is given on insert.
         if (itemVO.asBigDecimal("VARIACAOFCP") != null) {
            this.validaVariacaoFcp(itemVO);
         }

         this.preencherValoresPadrao(itemVO);
         // The history entry uses "I" for insert. beforeUpdate uses "A" and beforeDelete uses "E".
         HistoricoPedidoHelper.registraModificacaoProduto(itemVO, "I", null);
         DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
         // When a note is being duplicated, the session holds the source NUNOTA. Foreign-currency
         // values are then recomputed only if the source's operation type did not already trade in
         // currency. Example: the source TOP has OPERCOMMOEDA true, so the copied foreign values
         // are kept as they are.
         BigDecimal nuNotaDuplicada = JapeSession.getPropertyAsBigDecimal("Cabecalho.nunota.duplicando");
         Boolean converterMoeda = nuNotaDuplicada == null;
         if (!converterMoeda && nuNotaDuplicada != null) {
            DynamicVO cabVOOrigem = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNotaDuplicada});
            converterMoeda = !cabVOOrigem.asBoolean("TipoOperacao.OPERCOMMOEDA");
         }

         if (topVO.asBoolean("OPERCOMMOEDA") && converterMoeda) {
            this.converterValoresMoeda(itemVO);
         }

         // A missing CODCFO is checked as 0. That value passes only if TGFCFO has a row with code
         // 0.
         this.validaCFOPItem(itemVO.asBigDecimalOrZero("CODCFO"), event.getJdbcWrapper());
         // Headers marked PERMALTERCENTRAL "N" refuse any new item. beforeUpdate and beforeDelete
         // apply the same rule to edits and removals.
         if ("N".equals(cabVO.asString("PERMALTERCENTRAL"))) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01539", new Exception("A nota " + cabVO.asBigDecimal("NUNOTA") + " foi importada pelo Portal de Importação de XML e configurada para não permitir alterações na Central. Não é possível incluir novos itens."));
         } else {
            // Lot status is computed only when the caller did not supply one.
            if (itemVO.asString("STATUSLOTE") == null) {
               StatusLoteRegra.calculaStatusLote(itemVO);
            }

            this.preencherCamposCumunicacaoTelecomunicacao(cabVO, itemVO, null, topVO);
            // When the parameter is on and the item names a seller, an inactive seller (ATIVO "N")
            // is cleared to zero instead of raising an error.
            if (MGECoreParameter.getParameterAsBoolean("mge.core.ignorar.vendedor.duplicar.faturar.doc.portais") && BigDecimal.ZERO.compareTo(itemVO.asBigDecimalOrZero("CODVEND")) != 0) {
               DynamicVO vendedorVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Vendedor", new Object[]{itemVO.asBigDecimalOrZero("CODVEND")});
               if ("N".equals(vendedorVO.asString("ATIVO"))) {
                  itemVO.setProperty("CODVEND", BigDecimal.ZERO);
               }
            }

            this.consideraDoc08EFD(itemVO, cabVO, event.getJdbcWrapper());
            if ("P".equals(cabVO.asString("TIPMOV")) || "V".equals(cabVO.asString("TIPMOV"))) {
               GestaoVerbaHelper.validarSaldoRebaixaDesconto(itemVO, null);
            }

            // Runs on insert, update and delete alike, so a WMS-linked note that matches the
            // company's model TOP rejects every item change.
            this.verificarDevolucaoDeCompra(cabVO, event.getJdbcWrapper());
            // Passing true while duplicating skips the NFCom code lookup, so the code copied from
            // the source item stays.
            this.validaCodItemNFCom(itemVO, cabVO, nuNotaDuplicada != null);
         }
      }
   }

   /**
    * Confirms that the CFOP exists in TGFCFO. A positive answer is cached in the JapeSession under
    * a key that includes the code, for example "...ItemNotaListener:validaCFOPItemTuning@100". A
    * missing code throws before anything is cached, so failures are queried again each time.
    * Without a current session nothing is cached.
    */
   private void validaCFOPItem(BigDecimal cfop, JdbcWrapper jdbcWrapper) throws Exception {
      String cacheKey = this.getClass().getName() + ":validaCFOPItemTuning@" + cfop;
      Boolean valido = null;
      if (JapeSession.hasCurrentSession()) {
         valido = (Boolean)JapeSession.getProperty(cacheKey);
      }

      if (valido == null) {
         NativeSql ns = new NativeSql(jdbcWrapper);
         ResultSet rs = null;

         try {
            ns.appendSql("SELECT 1 FROM TGFCFO WHERE CODCFO = :CODCFO");
            ns.setNamedParameter("CODCFO", cfop);
            rs = ns.executeQuery();
            // No row means an unregistered CFOP. The exception leaves through the finally block,
            // which releases the statement and result set.
            if (!rs.next()) {
               throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01540", new Exception("O CFOP " + cfop + " não está cadastrado no sistema. Caso seja válido, o mesmo deve ser incluído no cadastro de CFOP."));
            }

            valido = Boolean.TRUE;
         } finally {
            NativeSql.releaseResources(ns);
            JdbcUtils.closeResultSet(rs);
         }

         if (JapeSession.hasCurrentSession()) {
            JapeSession.putProperty(cacheKey, valido);
         }
      }

   }

   /**
    * Dependent PrevisaoEntrega rows, and the chapa drawings when that feature is on, are removed
    * before the delivered-quantity and import-lock checks. After that, any series reservation and
    * service components are released and the TGFVAR delivered totals are reconciled.
    */
   public void beforeDelete(PersistenceEvent event) throws Exception {
      DynamicVO iteVO = (DynamicVO)event.getVo();
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      DynamicVO cabVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{iteVO.asBigDecimal("NUNOTA")});
      VendaAssistidaHelper.validaSeNotaProvenienteVendaRapida(cabVO.asBigDecimal("NUNOTA"));
      dwfEntityFacade.removeByCriteria(new FinderWrapper("PrevisaoEntrega", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{iteVO.getProperty("NUNOTA"), iteVO.getProperty("SEQUENCIA")}));
      if (MGECoreParameter.getParameterAsBoolean("mge.com.usa.desenho.de.chapas")) {
         dwfEntityFacade.removeByCriteria(new FinderWrapper("FacesChapa", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{iteVO.getProperty("NUNOTA"), iteVO.getProperty("SEQUENCIA")}));
         dwfEntityFacade.removeByCriteria(new FinderWrapper("DetalheDesenhoChapas", "this.NUNOTA = ? AND this.SEQUENCIA = ?", new Object[]{iteVO.getProperty("NUNOTA"), iteVO.getProperty("SEQUENCIA")}));
      }

      // Any nonzero QTDENTREGUE blocks deletion. The message prints NUNOTA and SEQUENCIA through
      // asInt.
      if (iteVO.asDouble("QTDENTREGUE") != 0.0D) {
         throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E01541", new IllegalStateException("Item " + iteVO.asInt("SEQUENCIA") + " do pedido/nota " + iteVO.asInt("NUNOTA") + " já foi faturado. Não pode ser excluído."));
      } else {
         HistoricoPedidoHelper.registraModificacaoProduto((DynamicVO)event.getVo(), "E", null);
         // The session flag lets an import-locked note be deleted as a whole. Without it, items of
         // a PERMALTERCENTRAL "N" header cannot be removed.
         if ("N".equals(cabVO.asString("PERMALTERCENTRAL")) && !JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.delecao.nota.importada.portal.importacao.xml", false)) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01542", new Exception("A nota " + cabVO.asBigDecimal("NUNOTA") + " foi importada pelo Portal de Importação de XML e configurada para não permitir alterações na Central. Não é possível excluí-la nem seus itens."));
         } else {
            DynamicVO prodVO = iteVO.asDymamicVO("Produto");
            DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
            // A serial-number reservation is released only when reservation in orders is enabled,
            // the product uses TIPCONTEST "E", and the operation has ATUALEST "B".
            if (MGECoreParameter.getParameterAsBoolean("reservar.nro.serie.em.pedido.venda") && "E".equals(prodVO.asString("TIPCONTEST"))) {
               if ("B".equals(topVO.asString("ATUALEST"))) {
                  ControleSerieHelper.atualizarReservaPedidoExclusao(iteVO.asBigDecimal("NUNOTA"), iteVO.asBigDecimal("SEQUENCIA"));
               }
            }

            if (topVO.asInt("CODMODDOC") == 57 || topVO.asInt("CODMODDOC") == 67) {
               CACHelper.removerMultiplosComponentesServico(iteVO);
            }

            // Reconciles the origin items' QTDENTREGUE with TGFVAR before this item is removed.
            if (MGECoreParameter.getParameterAsBoolean("mgecom.valida.qtdentregue.tgfvar")) {
               this.validaQtdEntregueVarIte(iteVO, event.getJdbcWrapper());
            }

            this.verificarDevolucaoDeCompra(cabVO, event.getJdbcWrapper());
         }
      }
   }

   @Override
   public void afterDelete(PersistenceEvent event) throws Exception {
      // Clears the facade's session cache named "CompraVendavariosPedido" so later reads in the
      // session do not see the deleted item.
      EntityFacadeFactory.getDWFFacade().clearSessionCache("CompraVendavariosPedido");
   }

   /**
    * Stamps user and time, then runs checks gated on which fields changed. It pushes conferred
    * quantity to kit children, enforces the partial-billing, import-lock and grain-fixation rules,
    * and keeps currency values, service components and derived fields in line with the new values.
    */
   @Override
   public void beforeUpdate(PersistenceEvent event) throws Exception {
      ComplianceRegistrosHelper.isAmbBloq();
      DynamicVO itemVO = (DynamicVO)event.getVo();
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemVO.asBigDecimal("NUNOTA")});
      VendaAssistidaHelper.validaSeNotaProvenienteVendaRapida(cabVO.asBigDecimal("NUNOTA"));
      DynamicVO oldItemVO = (DynamicVO)event.getOldVO();
      BigDecimal codUsuLogado = (BigDecimal)JapeSessionContext.getRequiredProperty("usuario_logado");
      RegistroBaseHelper.validaRegistroCarencia();
      itemVO.setAceptTransientProperties(true);
      itemVO.setProperty("CODUSU", codUsuLogado);
      itemVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
      ModifingFields modFields = event.getModifingFields();
      modFields.setReavaliate(true);
      // On update the executor is checked only when CODEXEC changes, while insert always checks
      // it.
      if (modFields.isModifing("CODEXEC")) {
         this.validaExecutanteItem(itemVO, event.getJdbcWrapper());
      }

      this.validaCnpjFabricante(itemVO);
      validaBloqueioVlrMenorTabPreco((DynamicVO)event.getVo(), modFields, false);
      // The volume/unit check is repeated only when product, volume or lot changes.
      if (modFields.isModifingAny("CODVOL,CODPROD,CONTROLE")) {
         int validarAtivo = MGECoreParameter.getParameterAsInt("br.com.meldaria.valida.codvol.ativo");
         ComercialUtils.validarVolumeProduto(event.getJdbcWrapper(), itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), validarAtivo);
      }

      // Parents with USOPROD "D" are skipped, so a child's own conferred-quantity change does not
      // cascade again.
      if (modFields.isModifing("QTDCONFERIDA") && !"D".equals(itemVO.asString("USOPROD"))) {
         // Propaga a quantidade conferida do item pai para os itens filhos (USOPROD = 'D') ligados via TGFVAR
         Collection<Object> params = new ArrayList<>();
         StringBuffer where = new StringBuffer();
         where.append(" this.NUNOTA = ? AND");
         where.append(" this.USOPROD = 'D' AND");
         where.append(" EXISTS (\tSELECT 1 FROM TGFVAR VAR");
         where.append(" \t\t\tWHERE VAR.NUNOTA = this.NUNOTA");
         where.append(" \t\t\tAND VAR.NUNOTAORIG = this.NUNOTA");
         where.append(" \t\t\tAND VAR.SEQUENCIAORIG = ?");
         where.append(" \t\t\tAND VAR.SEQUENCIA = this.SEQUENCIA)");
         // Bind order follows the two placeholders: the outer NUNOTA first, then SEQUENCIAORIG for
         // the TGFVAR link.
         params.add(itemVO.asBigDecimal("NUNOTA"));
         params.add(itemVO.asBigDecimal("SEQUENCIA"));
         Collection<PersistentLocalEntity> itensFilhosEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("ItemNota", where.toString(), params.toArray()));
         // Keyed by child CODPROD, this holds the conferred quantity still unassigned after
         // earlier children of the same product took their share.
         Map<BigDecimal, BigDecimal> saldoQtdConferidaPorProduto = new HashMap<>();
         // The parent's new QTDNEG and QTDCONFERIDA are the inputs, with nulls read as zero.
         BigDecimal qtdNegPai = itemVO.asBigDecimalOrZero("QTDNEG");
         BigDecimal qtdConfPai = itemVO.asBigDecimalOrZero("QTDCONFERIDA");

         // Example with no independent kit: formula 3, parent QTDNEG 4, conferred 4 gives 3. Two
         // children of that product with QTDNEG 2 each: the first gets 2 and leaves 1, the second
         // takes the 1 and leaves 0.
         for (PersistentLocalEntity itemFilhoEntity : itensFilhosEntity) {
            DynamicVO itemFilhoVO = (DynamicVO)itemFilhoEntity.getValueObject();
            // Children take the parent's FATURAR and PENDENTE along with the conferred quantity.
            itemFilhoVO.setProperty("FATURAR", itemVO.asString("FATURAR"));
            itemFilhoVO.setProperty("PENDENTE", itemVO.asString("PENDENTE"));
            BigDecimal qtdConferida = BigDecimal.ZERO;
            if (saldoQtdConferidaPorProduto.containsKey(itemFilhoVO.asBigDecimal("CODPROD"))) {
               qtdConferida = saldoQtdConferidaPorProduto.get(itemFilhoVO.asBigDecimal("CODPROD"));
            } else {
               // The first child of a product computes its quota from the formula; later children
               // of that product use the remaining balance from the map.
               qtdConferida = this.getQtdCorteFilhos(itemFilhoVO.asBigDecimalOrZero("QTDFORMULA"), qtdNegPai, qtdConfPai);
            }

            // When the quota exceeds the child's QTDNEG, the child is capped at QTDNEG and the
            // excess carries over to the next child of the same product.
            if (qtdConferida != null && qtdConferida.doubleValue() > itemFilhoVO.asDouble("QTDNEG")) {
               saldoQtdConferidaPorProduto.put(itemFilhoVO.asBigDecimal("CODPROD"), qtdConferida.subtract(itemFilhoVO.asBigDecimal("QTDNEG")));
               qtdConferida = itemFilhoVO.asBigDecimal("QTDNEG");
            } else {
               // A quota that fits within QTDNEG is given whole, so nothing remains for further
               // children of that product.
               saldoQtdConferidaPorProduto.put(itemFilhoVO.asBigDecimal("CODPROD"), BigDecimal.ZERO);
            }

            itemFilhoVO.setProperty("QTDCONFERIDA", qtdConferida);
            // Writing the VO back through the entity saves the child, which fires this listener
            // again for that child row.
            itemFilhoEntity.setValueObject((EntityVO)itemFilhoVO);
         }
      }

      // A cleared variation (new value null) is accepted without a formula check.
      if (modFields.isModifing("VARIACAOFCP") && modFields.getNewValue("VARIACAOFCP") != null) {
         this.validaVariacaoFcp(itemVO);
      }

      // Serial-number checks run when the item is set back to pending ("S").
      if (modFields.isModifing("PENDENTE") && "S".equals(itemVO.asString("PENDENTE"))) {
         NumeroSerieGlobalHelper.validarSeriePendente(itemVO);
      }

      // Called on every update. salvaItemNotaEspelho itself ignores mirror rows and non-transfer
      // notes.
      this.salvaItemNotaEspelho((DynamicVO)event.getVo());
      // Example under partial billing: new QTDNEG 5 with QTDENTREGUE 6 is rejected. Old
      // QTDENTREGUE 10 against old QTDNEG 10 means fully billed, so any quantity change is
      // rejected.
      if (modFields.isModifing("QTDNEG") && ItemFaturadoHelper.alteraItemFatParcial(itemVO.asBigDecimal("NUNOTA"))) {
         if (itemVO.asDouble("QTDNEG") < itemVO.asDouble("QTDENTREGUE")) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01543", new Exception("Qtd.Negociada não pode ser menor que Qtd.Entregue: " + itemVO.getPrimaryKey()));
         }

         if (oldItemVO.asDouble("QTDENTREGUE") >= oldItemVO.asDouble("QTDNEG")) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01544", new Exception("Pedido totalmente faturado. Não é permitido alterar a Qtd.Negociada."));
         }
      }

      HistoricoPedidoHelper.registraModificacaoProduto(itemVO, "A", modFields);
      DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
      // On update the old VO supplies the previous values, so foreign amounts move in proportion
      // to the local change.
      if (topVO.asBoolean("OPERCOMMOEDA")) {
         this.converterValoresMoeda(itemVO, oldItemVO);
      }

      // When QTDWMS moves away from zero but the note has neither a receiving row (TGWRXN) nor a
      // separation row (TGWSXN), the value is forced back to zero.
      if (modFields.isModifing("QTDWMS") && oldItemVO.asDouble("QTDWMS") == 0.0D) {
         BigDecimal nuRecebimento = NativeSql.getBigDecimal("1", "TGWRXN", "NUNOTA = ?", new Object[]{itemVO.getProperty("NUNOTA")});
         if (nuRecebimento == null) {
            BigDecimal nuSeparacao = NativeSql.getBigDecimal("1", "TGWSXN", "NUNOTA = ?", new Object[]{itemVO.asBigDecimalOrZero("NUNOTA")});
            if (nuSeparacao == null) {
               itemVO.setProperty("QTDWMS", BigDecimal.ZERO);
            }
         }
      }

      // When the session carries a justification text and PENDENTE changes, a
      // HistoricoItemPendente row records the trimmed text, the new PENDENTE value and the item
      // keys.
      String justificativaCampoPendente = JapeSession.getPropertyAsString("br.com.meldaria.mgecom.just.item.pendente");
      if (justificativaCampoPendente != null && modFields.isModifing("PENDENTE")) {
         DynamicVO historicoItemPendenteVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("HistoricoItemPendente");
         historicoItemPendenteVO.setProperty("NUNOTA", itemVO.getProperty("NUNOTA"));
         historicoItemPendenteVO.setProperty("DESCRICAO", justificativaCampoPendente.trim());
         historicoItemPendenteVO.setProperty("STATUS", itemVO.getProperty("PENDENTE"));
         historicoItemPendenteVO.setProperty("SEQUENCIA", itemVO.getProperty("SEQUENCIA"));
         EntityFacadeFactory.getDWFFacade().createEntity("HistoricoItemPendente", (EntityVO)historicoItemPendenteVO);
      }

      boolean ajustaPedDev = MGECoreParameter.getParameterAsBoolean("mgearmazem.ajusta.ped.dev.nao.pendente");
      // Example with the parameter on, TOP TIPMOV "2" and PENDENTE changing: old QTDNEG 10,
      // QTDENTREGUE 6. QTDNEG becomes 6 and atualizarVar gets qtdAlt 4 with the old quantity 10.
      if (modFields.isModifing("PENDENTE") && "2".equals(topVO.asString("TIPMOV")) && ajustaPedDev) {
         itemVO.setProperty("QTDNEG", itemVO.asBigDecimalOrZero("QTDENTREGUE"));
         CentralItemNota cItemNota = new CentralItemNota();
         double qtdAlt = BigDecimalUtil.subtractDouble(oldItemVO.asDouble("QTDNEG"), itemVO.asDouble("QTDNEG"));
         cItemNota.atualizarVar(itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA"), qtdAlt, oldItemVO.asDouble("QTDNEG"));
      }

      // Checked on every update, but the session cache avoids repeating the query for a CFOP
      // already confirmed.
      this.validaCFOPItem(itemVO.asBigDecimalOrZero("CODCFO"), event.getJdbcWrapper());
      String listFieldName = "CODPROD,QTDNEG,VLRUNIT,BASEICMS,BASEIPI,BASESUBSTIT,BASESTANT,BASESUBSTITANT,VLRICMS,VLRICMSANT,VLRIPI,VLRSUBST,VLRSUBSTANT";
      // On import-locked notes, any change to the product, quantity, unit value or any listed tax
      // base or tax value is refused. Other fields stay editable.
      if ("N".equals(cabVO.asString("PERMALTERCENTRAL")) && modFields.isModifingAny(listFieldName)) {
         throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01545", new Exception("A nota " + cabVO.asBigDecimal("NUNOTA") + " foi importada pelo Portal de Importação de XML e configurada para não permitir alterações na Central. Não é possível alterar os seguintes campos dos itens: Produto, Qtd. Negociada, Vlr. Unitário, Base ICMS, Base IPI, Base Substituição, Base ST Ant., Base de Cálc. da ST de Oper. Ant., Vlr. ICMS, Vlr ICMS Destacado da Oper. Própria de Oper. Ant., Vlr. IPI, Vlr. substituição ou Vlr. do ICMS da  ST da Oper. Ant."));
      }

      if (oldItemVO != null && modFields.isModifing("CONTROLE")) {
         NumeracaoMPUtils.validarAlteracaoLoteMPCompra(cabVO, topVO, itemVO);
      }

      // When the product changes on model 57/67, the old product's components are removed before
      // the new ones are added, so both sets never coexist.
      if ((topVO.asInt("CODMODDOC") == 57 || topVO.asInt("CODMODDOC") == 67) && oldItemVO != null && oldItemVO.asBigDecimalOrZero("CODPROD").compareTo(itemVO.asBigDecimalOrZero("CODPROD")) != 0) {
         CACHelper.removerMultiplosComponentesServico(oldItemVO);
         CACHelper.incluirMultiplosComponentesServico(itemVO);
      }

      if (modFields.isModifing("QTDCONFERIDA")) {
         ConferenciaHelper.solicitarRecontagem(itemVO);
      }

      // CODSIT08EFD depends on the header company and the item CFOP. It is recomputed here when
      // CODEMP changes.
      if (modFields.isModifing("CODEMP")) {
         this.consideraDoc08EFD(itemVO, cabVO, event.getJdbcWrapper());
      }

      if (modFields.isModifingAny("CODPROD")) {
         this.preencherCamposCumunicacaoTelecomunicacao(cabVO, itemVO, oldItemVO, topVO);
      }

      if ("P".equals(cabVO.asString("TIPMOV")) || "V".equals(cabVO.asString("TIPMOV"))) {
         GestaoVerbaHelper.validarSaldoRebaixaDesconto(itemVO, oldItemVO);
      }

      // These are substring tests: TIPMOV must appear in "C-E" and ARMTIPAPU in "F-C". ARMTIPAPU
      // is null-checked before its indexOf. On a grain-fixation note, product, quantity, unit
      // value and total become read-only.
      if ("C-E".indexOf(topVO.asString("TIPMOV")) > -1 && topVO.asString("ARMTIPAPU") != null && "F-C".indexOf(topVO.asString("ARMTIPAPU")) > -1 && ArmazensGeraisHelper.ehNotaFixacao(itemVO, event.getJdbcWrapper())) {
         if (modFields.isModifing("CODPROD")) {
            throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E07687", new IllegalStateException("O campo 'Produto' não pode ser alterado porque faz parte de um processo de fixação de contrato de comercialização de grãos. Caso necessário, todas as notas devem ser excluídas e a fixação refeita."));
         }

         if (modFields.isModifing("QTDNEG")) {
            throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E07686", new IllegalStateException("O campo 'Quantidade' não pode ser alterado porque faz parte de um processo de fixação de contrato de comercialização de grãos. Caso necessário, todas as notas devem ser excluídas e a fixação refeita."));
         }

         if (modFields.isModifing("VLRUNIT")) {
            throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E07685", new IllegalStateException("O campo 'Vlr. unitário' não pode ser alterado porque faz parte de um processo de fixação de contrato de comercialização de grãos. Caso necessário, todas as notas devem ser excluídas e a fixação refeita."));
         }

         if (modFields.isModifing("VLRTOT")) {
            throw (IllegalStateException)SKError.registry(TSLevel.ERROR, "CORE_E07684", new IllegalStateException("O campo 'Vlr. total' não pode ser alterado porque faz parte de um processo de fixação de contrato de comercialização de grãos. Caso necessário, todas as notas devem ser excluídas e a fixação refeita."));
         }
      }

      this.verificarDevolucaoDeCompra(cabVO, event.getJdbcWrapper());
      this.validaCodItemNFCom(itemVO, cabVO, false);
   }

   /**
    * Validates conferred quantity against WMS when the update came from the commercial centrals
    * and changed QTDCONFERIDA. Updates raised by variable-weight or variable-quantity processing
    * are excluded.
    */
   @Override
   public void afterUpdate(PersistenceEvent event) throws Exception {
      ModifingFields modFields = event.getModifingFields();
      DynamicVO itemVO = (DynamicVO)event.getVo();
      // Session flags default to false when absent, so the unboxing below never meets null.
      boolean chamadoPeloProcessarPesoVariavel = (Boolean)JapeSessionContext.getProperty("br.com.meldaria.mgewms.processamento.peso.variavel", Boolean.valueOf(false));
      boolean chamadoPeloProcessarQtdVariavel = (Boolean)JapeSessionContext.getProperty("br.com.meldaria.mgewms.processamento.variacao.quantidade", Boolean.valueOf(false));
      boolean chamadoPelasCentrais = (Boolean)JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE);
      if (!chamadoPeloProcessarPesoVariavel && !chamadoPeloProcessarQtdVariavel && chamadoPelasCentrais && modFields.isModifing("QTDCONFERIDA")) {
         modFields.setReavaliate(true);
         WmsHelper.validaQtdConferida(itemVO);
      }

   }

   /**
    * Sets CODSIT08EFD from the item's CFOP row. EMPCODSIT08EFD holds comma-separated company
    * codes. Example: "1, 3,10" becomes ["1","3","10"], so header CODEMP 3 gives "S" and 4 gives
    * "N". With no matching CFOP row the field is left unchanged, and any exception prints the
    * trace and sets "N".
    */
   public void consideraDoc08EFD(final DynamicVO itemVO, DynamicVO cabVO, JdbcWrapper jdbc) throws Exception {
      try {
         String cacheKey = ItemNotaListener.class.getName() + ":consideraDoc08EFD_CFOP_cache";
         // The whole TGFCFO code list is loaded once per cache key and filtered in memory.
         // Registering TGFCFO as an observed table ties the dataset to that table.
         InMemoryDataSet mds = InMemoryDataSet.getDataSet(cacheKey, jdbc, new InMemoryDataSet.DatasetPreparer() {
            public void prepare(NativeSql sql, InMemoryDataSet ds) throws Exception {
               sql.appendSql("SELECT EMPCODSIT08EFD, CODCFO FROM TGFCFO");
               ds.addObservingTable("TGFCFO");
            }
         });
         InMemoryDataSet.Query q = mds.query();
         ResultSet rset = q.filter(new InMemoryDataSet.Filter() {
            public boolean aceptRow(InMemoryDataSet.Filter.Row r) {
               return r.asBigDecimal("CODCFO").compareTo(itemVO.asBigDecimalOrZero("CODCFO")) == 0;
            }
         }).exec();
         if (rset.next()) {
            String codEmp = cabVO.asBigDecimal("CODEMP").toString();
            List<?> empCodSit08 = Arrays.asList(StringUtils.getNullAsEmpty(rset.getString("EMPCODSIT08EFD")).replace(" ", "").split(","));
            if (empCodSit08.indexOf(codEmp) > -1) {
               itemVO.setProperty("CODSIT08EFD", "S");
            } else {
               itemVO.setProperty("CODSIT08EFD", "N");
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         itemVO.setProperty("CODSIT08EFD", "N");
      }

   }

   /**
    * With independent kits, the child gets formula × parent conferred, for example 2 × 3 = 6.
    * Otherwise it gets formula / parent QTDNEG × parent conferred, for example 3 / 4 × 2 = 1.5. A
    * parent QTDNEG of zero or less gives 0. The second path passes through double, so the result
    * carries double precision.
    */
   private BigDecimal getQtdCorteFilhos(BigDecimal qtdFormula, BigDecimal qtdNegPai, BigDecimal qtdConfPai) throws Exception {
      BigDecimal qtdConferida = BigDecimal.ZERO;
      boolean confKitInd = MGECoreParameter.getParameterAsBoolean("com.configuracao.kit.independente");
      if (confKitInd) {
         qtdConferida = qtdFormula.multiply(qtdConfPai);
      } else {
         if (qtdNegPai.doubleValue() > 0.0D) {
            qtdConferida = qtdFormula.divide(qtdNegPai, mathContext);
         }

         qtdConferida = BigDecimal.valueOf(qtdConferida.multiply(qtdConfPai).doubleValue());
      }

      return qtdConferida;
   }

   /**
    * Insert path: with no old VO, the old values must come from the *_OLD transient properties, or
    * else only VLRTOTMOE is recomputed.
    */
   private void converterValoresMoeda(DynamicVO itemVO) {
      this.converterValoresMoeda(itemVO, null);
   }

   /**
    * Takes previous values from all six *_OLD transient properties when every one is present, or
    * otherwise from oldItemVO. CACHelper then recomputes unit, discount and total in currency from
    * the new local values. Example on insert with neither source: VLRUNITMOE 12.345 × QTDNEG 2
    * gives VLRTOTMOE 24.69.
    */
   private void converterValoresMoeda(DynamicVO itemVO, DynamicVO oldItemVO) {
      BigDecimal vlrUnitOld;
      BigDecimal vlrDescOld;
      BigDecimal vlrTotOld;
      BigDecimal vlrUnitMoeOld;
      BigDecimal vlrDescMoeOld;
      BigDecimal vlrTotMoeOld;
      if (itemVO.containsProperty("VLRUNIT_OLD") && itemVO.containsProperty("VLRDESC_OLD") && itemVO.containsProperty("VLRTOT_OLD") && itemVO.containsProperty("VLRUNITMOE_OLD") && itemVO.containsProperty("VLRDESCMOE_OLD") && itemVO.containsProperty("VLRTOTMOE_OLD")) {
         vlrUnitOld = itemVO.asBigDecimalOrZero("VLRUNIT_OLD");
         vlrDescOld = itemVO.asBigDecimalOrZero("VLRDESC_OLD");
         vlrTotOld = itemVO.asBigDecimalOrZero("VLRTOT_OLD");
         vlrUnitMoeOld = itemVO.asBigDecimalOrZero("VLRUNITMOE_OLD");
         vlrDescMoeOld = itemVO.asBigDecimalOrZero("VLRDESCMOE_OLD");
         vlrTotMoeOld = itemVO.asBigDecimalOrZero("VLRTOTMOE_OLD");
      } else {
         if (oldItemVO == null) {
            if (itemVO.asBigDecimalOrZero("VLRUNITMOE").compareTo(BigDecimal.ZERO) > 0) {
               itemVO.setProperty("VLRTOTMOE", BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRUNITMOE").multiply(itemVO.asBigDecimalOrZero("QTDNEG")), 2));
            }

            return;
         }

         vlrUnitOld = oldItemVO.asBigDecimalOrZero("VLRUNIT");
         vlrDescOld = oldItemVO.asBigDecimalOrZero("VLRDESC");
         vlrTotOld = oldItemVO.asBigDecimalOrZero("VLRTOT");
         vlrUnitMoeOld = oldItemVO.asBigDecimalOrZero("VLRUNITMOE");
         vlrDescMoeOld = oldItemVO.asBigDecimalOrZero("VLRDESCMOE");
         vlrTotMoeOld = oldItemVO.asBigDecimalOrZero("VLRTOTMOE");
      }

      BigDecimal vlrUnit = itemVO.asBigDecimalOrZero("VLRUNIT");
      BigDecimal vlrDesc = itemVO.asBigDecimalOrZero("VLRDESC");
      BigDecimal vlrTot = itemVO.asBigDecimalOrZero("VLRTOT");
      CACHelper.DecimaisGerais decimais = null;

      // If the decimal settings cannot be built from the header and item, 9 decimals are used for
      // unit value and discount.
      try {
         decimais = CACHelper.DecimaisGerais.build(itemVO.asDymamicVO("CabecalhoNota"), itemVO);
      } catch (Exception e) {
         decimais = new CACHelper.DecimaisGerais();
         decimais.decimaisVlrDesconto = 9;
         decimais.decimaisVlrUnitario = 9;
      }

      CACHelper.calculaNovoValorMoeda(itemVO, "VLRUNITMOE", vlrUnit, vlrUnitOld, vlrUnitMoeOld, decimais);
      CACHelper.calculaNovoValorMoeda(itemVO, "VLRDESCMOE", vlrDesc, vlrDescOld, vlrDescMoeOld, decimais);
      CACHelper.calculaNovoValorMoeda(itemVO, "VLRTOTMOE", vlrTot, vlrTotOld, vlrTotMoeOld, decimais);
   }

   /**
    * Runs only when the parameter is on. The label is "Executante" when
    * com.parc.utiliza.exec.acessor is null or 0, and "Assessor" otherwise. A CODEXEC with no
    * TGFVEN row passes; a row whose ATIVO is not "S" is rejected.
    */
   private void validaExecutanteItem(DynamicVO itemVO, JdbcWrapper jdbc) throws Exception {
      boolean validaExecutante = MGECoreParameter.getParameterAsBoolean("mge.validar.executante.item.nota");
      if (validaExecutante) {
         boolean booExecutante = BigDecimalUtil.getValueOrZero((BigDecimal)MGECoreParameter.getParameter("com.parc.utiliza.exec.acessor")).intValue() == 0;
         String strExecutante = booExecutante ? "Executante" : "Assessor";
         if (itemVO.getProperty("CODEXEC") != null && itemVO.asInt("CODEXEC") != 0) {
            int codExec = itemVO.asInt("CODEXEC");
            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ATIVO FROM ");
            sql.appendSql("\tTGFVEN VEN ");
            sql.appendSql("\tWHERE VEN.CODVEND = :CODEXEC ");
            sql.setNamedParameter("CODEXEC", codExec);
            ResultSet rset = null;

            try {
               rset = sql.executeQuery();
               if (rset.next() && !"S".equals(rset.getString("ATIVO"))) {
                  throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "CORE_E01546", new IllegalArgumentException(strExecutante + " deve estar ativo ou não pode ser usado aqui:PK[" + String.valueOf(codExec) + "]."));
               }
            } finally {
               JdbcUtils.closeResultSet(rset);
               NativeSql.releaseResources(sql);
            }
         }
      }

   }

   /**
    * Skipped for USOPROD "M" items and for headers with TIPMOV "F". Otherwise an active
    * FormulaComposicaoProduto with REGMAPA 'S' must match the variation, product, origin location
    * and lot.
    */
   private void validaVariacaoFcp(DynamicVO itemVO) throws Exception {
      if (!"M".equals(itemVO.asString("USOPROD"))) {
         EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
         DynamicVO cabecalhoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{itemVO.asBigDecimal("NUNOTA")});
         if (!"F".equals(cabecalhoVO.asString("TIPMOV"))) {
            String where = "this.VARIACAO = ? AND this.CODPROD = ? AND this.CODLOCAL = ? AND this.CONTROLE = ? AND this.ATIVO = 'S' AND this.REGMAPA = 'S'";
            // A null lot is searched as a single space " ", so it matches formulas stored with a
            // blank CONTROLE.
            Object[] params = new Object[]{itemVO.asBigDecimal("VARIACAOFCP"), itemVO.asBigDecimal("CODPROD"), itemVO.asBigDecimal("CODLOCALORIG"), itemVO.asString("CONTROLE") == null ? " " : itemVO.asString("CONTROLE")};
            FinderWrapper finder = new FinderWrapper("FormulaComposicaoProduto", where, params);
            Collection<DynamicVO> formulasVO = dwfEntityFacade.findByDynamicFinderAsVO(finder);
            if (formulasVO.isEmpty()) {
               throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01547", new Exception("Não existe Fórmula de Composição válida para o produto: " + itemVO.asBigDecimal("CODPROD") + " com a variação: " + itemVO.asBigDecimal("VARIACAOFCP")));
            }
         }
      }
   }

   /**
    * On transfer notes (TIPMOV "T"), copies destination data to the mirror item stored at the
    * negated sequence, so item 2 updates item -2. Mirrors themselves return at once, and a missing
    * mirror raises FinderException, which is caught so nothing changes.
    */
   private void salvaItemNotaEspelho(DynamicVO itemVO) throws Exception {
      if (itemVO.asInt("SEQUENCIA") < 0) {
         return;
      }
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
      BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
      DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
      PersistentLocalEntity itemEntity;
      if ("T".equals(cabVO.asString("TIPMOV"))) {
         DynamicVO prodVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
         // Na transferência, o item espelho tem a mesma sequência com sinal negativo
         BigDecimal sequenciaEspelho = itemVO.asBigDecimal("SEQUENCIA").multiply(BigDecimalUtil.valueOf(-1L));

         try {
            itemEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[]{nuNota, sequenciaEspelho});
            DynamicVO itemEspelhoVO = (DynamicVO)itemEntity.getValueObject();
            JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.NotaFaturamento", Boolean.FALSE).booleanValue();

            // A destination location is first checked against the operation's product
            // restrictions, then becomes the mirror's origin location.
            if (itemVO.asBigDecimal("CODLOCALDEST") != null) {
               RestricaoTopUtil.validarProduto(cabVO.asBigDecimal("CODTIPOPER"), itemVO.asBigDecimal("CODPROD"), prodVO.asBigDecimal("CODGRUPOPROD"), itemVO.asBigDecimalOrZero("CODLOCALDEST"));
               itemEspelhoVO.setProperty("CODLOCALORIG", itemVO.asBigDecimal("CODLOCALDEST"));
            }

            if (itemVO.asString("CONTROLEDEST") != null) {
               itemEspelhoVO.setProperty("CONTROLE", itemVO.asString("CONTROLEDEST"));
            }

            // With the parameter on, the mirror's CFOP is recalculated for transfer and its
            // USOPROD is set from company and product.
            if (MGECoreParameter.getParameterAsBoolean("com.faz.calculo.cfop.em.transferencia")) {
               ItemNotaVO itemNotaVO = (ItemNotaVO)itemEspelhoVO.wrapInterface(ItemNotaVO.class);
               ImpostosHelpper impostosHelpper = new ImpostosHelpper();
               impostosHelpper.atualizaCFOPraTransferencia(itemNotaVO);
               String usoProd = impostosHelpper.getUsoProduto(itemNotaVO.getCODEMP().intValue(), itemNotaVO.getCODPROD());
               itemNotaVO.setProperty("USOPROD", usoProd);
            }

            itemEntity.setValueObject((EntityVO)itemEspelhoVO);
         } catch (FinderException e) {
         }
      }

   }

   /**
    * Checks VLRTOT against a unit value derived from it. A zero QTDNEG returns early to avoid
    * dividing by zero. Example: VLRTOT 100, QTDNEG 3, 2 decimals gives 33.33 × 3 = 99.99. The gap
    * of 0.01 is within the 10% slack of 10, so it passes. Slack is 20% when VLRUNIT is below 1.
    */
   private void validarTotalItem(DynamicVO itemVO) throws Exception {
      if (itemVO.asDouble("QTDNEG") == 0.0D) {
         return;
      }
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
      BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
      DynamicVO produtoVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
      DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[]{nuNota});
      int decimais;
      // Purchases use the global price decimals; other movements use the product's DECVLR.
      if (ComercialUtils.ehCompra(cabVO.asString("TIPMOV"))) {
         decimais = ComercialUtils.getDecimaisPrecoGlobal();
      } else {
         decimais = produtoVO.asInt("DECVLR");
      }

      BigDecimal vlrUnit = BigDecimalUtil.getRounded(itemVO.asBigDecimalOrZero("VLRTOT").divide(itemVO.asBigDecimalOrZero("QTDNEG"), mathContext), decimais);
      BigDecimal folga;
      if (itemVO.asDouble("VLRUNIT") >= 1.0D) {
         folga = itemVO.asBigDecimalOrZero("VLRTOT").multiply(BigDecimal.valueOf(0.1D));
      } else {
         folga = itemVO.asBigDecimalOrZero("VLRTOT").multiply(BigDecimal.valueOf(0.2D));
      }

      BigDecimal vlrTotalCalculado = vlrUnit.multiply(itemVO.asBigDecimalOrZero("QTDNEG"));
      if (vlrTotalCalculado.subtract(itemVO.asBigDecimalOrZero("VLRTOT")).abs().compareTo(folga) > 0) {
         throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01548", new Exception("Erro interno: Valor unitário X Quantidade não confere com Valor total do item."));
      }
   }

   /**
    * Null dimensions become zero; supplied values are kept.
    */
   private void preencherValoresPadrao(DynamicVO itemVO) throws Exception {
      if (itemVO.getProperty("ALTURA") == null) {
         itemVO.setProperty("ALTURA", BigDecimal.ZERO);
      }

      if (itemVO.getProperty("LARGURA") == null) {
         itemVO.setProperty("LARGURA", BigDecimal.ZERO);
      }

      if (itemVO.getProperty("ESPESSURA") == null) {
         itemVO.setProperty("ESPESSURA", BigDecimal.ZERO);
      }

   }

   /**
    * Rejects a unit value below the reference price on P, V or D movements whose TOP complement is
    * neither "S" nor "A", unless the note is being duplicated. The reference is VLRVENDAPROMO when
    * both it and NUPROMOCAO are positive, and VLRCUS otherwise. Example with embedded IPI:
    * reference 10.00 against unit 9.85 leaves a gap of 0.15, within 0.2, so it is accepted.
    * Without embedded IPI it throws.
    */
   public static void validaBloqueioVlrMenorTabPreco(DynamicVO itemVO, ModifingFields modFields, boolean isInserting) throws Exception, MGEModelException {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      DynamicVO prodVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{itemVO.asBigDecimal("CODPROD")});
      boolean volumeIgual = prodVO.asString("CODVOL").equals(itemVO.asString("CODVOL"));
      if ((Boolean)MGECoreParameter.getParameter("com.bloqueia.vlr.menor.tabpreco") && JapeSession.getPropertyAsBigDecimal("Cabecalho.nunota.duplicando") == null) {
         DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", itemVO.asBigDecimal("NUNOTA"));
         DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
         DynamicVO volAltVO = UnidadeProdutoUtils.getVolumeAlternativo(itemVO.asBigDecimal("CODPROD"), itemVO.asString("CODVOL"), itemVO.asString("CONTROLE"), cabVO.asString("TIPMOV"));
         boolean volumeAlternativo = !volumeIgual && volAltVO != null;
         String complemento = cabVO.asString("TipoOperacao.COMPLEMENTO");
         if ("P-V-D".indexOf(cabVO.asString("TIPMOV")) >= 0 && !"S".equals(complemento) && !"A".equals(complemento)) {
            boolean descPromoVlrVendaPorQtd = itemVO.asBigDecimalOrZero("VLRVENDAPROMO").doubleValue() > 0.0D && itemVO.asBigDecimalOrZero("NUPROMOCAO").doubleValue() > 0.0D;
            BigDecimal vlrTabela = descPromoVlrVendaPorQtd ? itemVO.asBigDecimalOrZero("VLRVENDAPROMO") : itemVO.asBigDecimalOrZero("VLRCUS");
            Double valorUnit;
            // On update, a change to VLRUNIDPAD makes it the compared value instead of VLRUNIT.
            if (isInserting) {
               valorUnit = itemVO.asDouble("VLRUNIT");
            } else if (modFields.isModifing("VLRUNIDPAD")) {
               valorUnit = itemVO.asDouble("VLRUNIDPAD");
            } else {
               valorUnit = itemVO.asDouble("VLRUNIT");
            }

            // With IPI embedded in the price, the item's VLRIPI is added to the unit value before
            // comparing.
            if (itemVO.asDouble("VLRIPI") > 0.0D && ImpostosHelpper.temIpiEmbutido(topVO, cabVO, prodVO)) {
               valorUnit = valorUnit + itemVO.asDouble("VLRIPI");
            }

            // Both sides are rounded to the product's DECVLR; 2 is used if the product cannot be
            // read.
            int decVlr = 2;

            try {
               decVlr = itemVO.asDymamicVO("Produto").asInt("DECVLR");
            } catch (Exception e) {
            }

            if (BigDecimalUtil.getRounded(valorUnit.doubleValue(), decVlr).doubleValue() < BigDecimalUtil.getRounded(vlrTabela, decVlr).doubleValue()) {
               boolean validar = true;
               if (ImpostosHelpper.temIpiEmbutido(topVO, cabVO, prodVO)) {
                  BigDecimal diferenca = BigDecimalUtil.getRounded(vlrTabela, decVlr).subtract(BigDecimalUtil.getRounded(valorUnit.doubleValue(), decVlr));
                  if (diferenca.abs().compareTo(BigDecimal.valueOf(0.2D)) <= 0) {
                     validar = false;
                  }
               }

               if (validar) {
                  throw (MGEModelException)SKError.registry(TSLevel.ERROR, "CORE_E01549", new MGEModelException("Valor unitário não pode ser menor que o preço de tabela."));
               }
            }
         }
      }

   }

   /**
    * A blank CNPJ is treated as absent and skipped. Otherwise the validator runs with type 2, and
    * its message becomes the error text.
    */
   private void validaCnpjFabricante(DynamicVO vo) throws Exception {
      String cnpj = StringUtils.getEmptyAsNull(vo.asString("CNPJFABRICANTE"));
      if (cnpj != null) {
         ValidadorCpfCnpj validador = new ValidadorCpfCnpj();
         validador.setTypenumber(2);
         validador.setNumber(cnpj);
         if (!validador.isValid()) {
            throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E01550", new Exception(validador.getMessage()));
         }
      }

   }

   /**
    * For outgoing communication/telecom document models with a positive CODPROD, fills an empty
    * item TIPUTILCOM from the product's TIPUTILCOM. A zero or null product value leaves the item
    * unchanged.
    */
   private void preencherCamposCumunicacaoTelecomunicacao(DynamicVO cabVO, DynamicVO itemVO, DynamicVO oldItemVO, DynamicVO topVO) throws Exception {
      if (ComercialUtils.ehModeloDocumentoFiscalComunicacaoTelecomunicacaoSaida(topVO)) {
         if (itemVO.asBigDecimal("CODPROD").compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal tipUtilComProd = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("TIPUTILCOM", "TGFPRO", "CODPROD = ? ", new Object[]{itemVO.asBigDecimal("CODPROD")}));
            if (itemVO.asBigDecimal("TIPUTILCOM") == null && !BigDecimalUtil.isNullOrZero(tipUtilComProd)) {
               itemVO.setProperty("TIPUTILCOM", tipUtilComProd);
            }

         }
      }
   }

   /**
    * For each TGFVAR link from this item to an origin item, compares the origin's QTDENTREGUE with
    * the sum of QTDATENDIDA over links into that origin from other notes. On a mismatch it logs
    * both numbers and overwrites the origin. Example: origin 10, linked sum 7 sets the origin to
    * 7.
    */
   private void validaQtdEntregueVarIte(DynamicVO iteVO, JdbcWrapper jdbc) throws Exception {
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      ResultSet rset = null;
      BigDecimal nunota = iteVO.asBigDecimal("NUNOTA");
      BigDecimal sequencia = iteVO.asBigDecimal("SEQUENCIA");
      NativeSql sql = new NativeSql(jdbc);
      sql.appendSql("SELECT NUNOTAORIG, SEQUENCIAORIG ");
      sql.appendSql("FROM TGFVAR ");
      sql.appendSql("WHERE NUNOTA=:NUNOTA ");
      sql.appendSql("AND SEQUENCIA=:SEQUENCIA ");
      sql.setNamedParameter("NUNOTA", nunota);
      sql.setNamedParameter("SEQUENCIA", sequencia);

      try {
         rset = sql.executeQuery();
         while (rset.next()) {
            BigDecimal qtdEntregue = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("QTDENTREGUE", "TGFITE", "NUNOTA = ? AND SEQUENCIA = ?", new Object[]{rset.getBigDecimal("NUNOTAORIG"), rset.getBigDecimal("SEQUENCIAORIG")}));
            BigDecimal totalQtdEntregueVar = BigDecimalUtil.getValueOrZero(NativeSql.getBigDecimal("SUM(QTDATENDIDA)", "TGFVAR", "NUNOTA <> NUNOTAORIG AND NUNOTAORIG = ? AND SEQUENCIAORIG = ?", new Object[]{rset.getBigDecimal("NUNOTAORIG"), rset.getBigDecimal("SEQUENCIAORIG")}));
            if (qtdEntregue.compareTo(totalQtdEntregueVar) != 0) {
               String log = "[LOG VALQTDENTVAR ItemNotaListener: QTDENTREGUE_ITE: " + qtdEntregue.toString() + " | QTDENTREGUE_VAR: " + totalQtdEntregueVar.toString() + " | NUNOTAORIG: " + rset.getBigDecimal("NUNOTAORIG").toString() + " | SEQUENCIAORIG: " + rset.getBigDecimal("SEQUENCIAORIG").toString() + "]";
               ComercialUtils.printStackTraceLog(log);
               PersistentLocalEntity itemNotaEntity = dwfFacade.findEntityByPrimaryKey("ItemNota", new Object[]{rset.getBigDecimal("NUNOTAORIG"), rset.getBigDecimal("SEQUENCIAORIG")});
               DynamicVO itemNotaVO = (DynamicVO)itemNotaEntity.getValueObject();
               itemNotaVO.setProperty("QTDENTREGUE", totalQtdEntregueVar);
               itemNotaEntity.setValueObject((EntityVO)itemNotaVO);
            }
         }
      } finally {
         NativeSql.releaseResources(sql);
         JdbcUtils.closeResultSet(rset);
      }

   }

   /**
    * Skipped while WMS entry conference is confirming the note. Otherwise, if the note has a
    * TGWREC row and the company's MODESTCPAWMS model note uses the same CODTIPOPER, any item
    * change is refused.
    */
   private void verificarDevolucaoDeCompra(DynamicVO cabecalhoNota, JdbcWrapper jdbc) throws Exception {
      boolean confirmandoRecebimentoPeloWMS = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota.pela.conferencia.entrada.wms", Boolean.FALSE);
      if (!confirmandoRecebimentoPeloWMS) {
         BigDecimal topNotaOriginal = cabecalhoNota.asBigDecimal("CODTIPOPER");
         BigDecimal qtd = NativeSql.getBigDecimal("1", "TGWREC", "NUNOTA = ?", cabecalhoNota.asBigDecimal("NUNOTA"));
         if (!BigDecimalUtil.isNullOrZero(qtd)) {
            DynamicVO empresaVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", cabecalhoNota.asBigDecimal("CODEMP"));
            BigDecimal nuNotaModelo = empresaVO.asBigDecimal("MODESTCPAWMS");
            if (!BigDecimalUtil.isNullOrZero(nuNotaModelo)) {
               DynamicVO cabNotaModeloVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNotaModelo);
               BigDecimal topNotaModelo = cabNotaModeloVO.asBigDecimal("CODTIPOPER");
               if (topNotaOriginal.compareTo(topNotaModelo) == 0) {
                  throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E07473", new Exception("Não é possível a edição desta nota de caráter gerencial, porque existe um vínculo com uma nota de origem de devolução de compra cancelada/excluída, que impede esta edição. Este processo deve ser finalizado com o estorno da mercadoria através da conferência no WMS após a geração do recebimento."));
               }
            }

         }
      }
   }

   /**
    * Reads the product's CODIGONFCOM and fails when it is empty. The message formats the product
    * code through intValue for %d.
    */
   private String getCodigoNFComVinculadoProduto(BigDecimal codProd) throws Exception {
      String codProdNFCom = NativeSql.getString("CODIGONFCOM", "TGFPRO", "CODPROD = ?", new Object[]{codProd});
      if (StringUtils.isEmpty(codProdNFCom)) {
         throw new Exception(String.format("Produto %d não possui o campo Código NFCom preenchido.", codProd.intValue()));
      } else {
         return codProdNFCom;
      }
   }

   /**
    * For document model 62, except while duplicating, the item's CODIGONFCOM is overwritten with
    * the product's code. A product without one makes the insert or update fail.
    */
   private void validaCodItemNFCom(DynamicVO itemVO, DynamicVO cabVO, boolean isDuplication) throws Exception {
      if (62 == cabVO.asInt("TipoOperacao.CODMODDOC") && !isDuplication) {
         BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
         String codProdNFCom = this.getCodigoNFComVinculadoProduto(codProd);
         itemVO.setProperty("CODIGONFCOM", codProdNFCom);
      }
   }
}
