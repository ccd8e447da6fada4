package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.nfe.ServicosNFeHelper2;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;
import javax.transaction.Transaction;

/**
 * Runs NF-e batch actions over the notes selected in informacoesLoteNfe and reports skipped notes
 * as warnings in relatorioServicosNfe instead of throwing. Both fields are dereferenced without
 * null checks, so they must be set before any of these methods runs.
 */
public class ServicosNFeHelper {

  private InformacoesLoteNfe informacoesLoteNfe;
  private ServicosNFeHelper2.RelatorioServicosNfe relatorioServicosNfe;

  /**
   * Queues an HTML e-mail in MSDFilaMensagem instead of sending it. Each failed check leaves a
   * warning and queues nothing: the note must be NF-e, STATUSNFE must be "A" with XML present, and
   * the company's NFE setting must be non-empty and not "0".
   */
  public void enviarEmailXMLNota(BigDecimal nuNota) throws Exception {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", nuNota);
      DynamicVO arquivoNFe = cabVO.asDymamicVO("ArquivoNFe");

      if (!ComercialUtils.ehNFE(cabVO)) {
          relatorioServicosNfe.addAviso(nuNota, new StringBuilder().append("A nota ").append(nuNota).append(" Não está configurada para ser NFe.").toString());
          return;
      }
      if ((!"A".equals(cabVO.asString("STATUSNFE"))) || (arquivoNFe.getProperty("XML") == null)) {
          relatorioServicosNfe.addAviso(nuNota, "A nota ainda não foi aprovada.");
          return;
      }
      DynamicVO empresaFinVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", cabVO.asBigDecimal("CODEMP"));
      // NFE "2" sends to the company's own EMAIL, as the homologation message says. Any other
      // accepted value sends to the partner's EMAILNFE, as the production message says. A missing
      // address aborts with a warning.
      if ((!StringUtils.isEmpty(empresaFinVO.asString("NFE"))) && (!"0".equals(empresaFinVO.asString("NFE")))) {
          DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
          DynamicVO empresaVO = cabVO.asDymamicVO("Empresa");
          String emailDest = null;
          if ("2".equals(empresaFinVO.asString("NFE"))) {
              emailDest = empresaVO.asString("EMAIL");
              if (StringUtils.isEmpty(emailDest)) {
                  relatorioServicosNfe.addAviso(nuNota, new StringBuilder().append("Amb.Homologação NFE: E-mail da empresa \"").append(empresaVO.asBigDecimal("CODEMP")).append("\" não foi definido.").toString());
                  return;
              }
          } else {
              emailDest = parceiroVO.asString("EMAILNFE");
              if (StringUtils.isEmpty(emailDest)) {
                  relatorioServicosNfe.addAviso(nuNota, new StringBuilder().append("Amb.Produção NFE: E-mail do parceiro \"").append(cabVO.asBigDecimal("CODPARC")).append("\" não foi definido.").toString());
                  return;
              }
          }
          // The partner's TIPANEXONFE and EMAILDANFE = "S" decide which attachments are built. The
          // attachments are collected before the queue row exists and are linked after it is
          // created.
          Collection<BigDecimal> anexos = buildAnexosEmailNota(cabVO, parceiroVO.asString("TIPANEXONFE"), "S".equals(parceiroVO.asString("EMAILDANFE")));
          StringBuffer assunto = new StringBuffer();
          String nroDoc = StringUtils.stringZero(cabVO.asBigDecimal("NUMNOTA"), 9);
          String serie = cabVO.asString("SERIENOTA");
          assunto.append("Envio da NF-e - N.Doc ");
          assunto.append(nroDoc);
          assunto.append(" - Série ");
          assunto.append(serie);
          StringBuffer msg = new StringBuffer();
          SimpleDateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
          msg.append("<html><body style=\"font-famaly: verdana; font-size:12px;\">");
          msg.append("<b>Seguem dados da NF-e em anexo.</b><br/><br/>");
          msg.append("<table border=\"0\" style=\"font-famaly: verdana; font-size:12px;\">");
          msg.append("<tr>");
          msg.append("\t<td align=\"right\"><b>").append("Número do Documento:").append("</b></td>");
          msg.append("\t<td>").append(nroDoc).append("</td>");
          msg.append("</tr>");
          msg.append("<tr>");
          msg.append("\t<td align=\"right\"><b>").append("Série:").append("</b></td>");
          msg.append("\t<td>").append(StringUtils.getNullAsEmpty(serie)).append("</td>");
          msg.append("</tr>");
          msg.append("<tr>");
          msg.append("\t<td align=\"right\"><b>").append("Razão Social:").append("</b></td>");
          msg.append("\t<td>").append(StringUtils.getNullAsEmpty(empresaVO.asString("RAZAOSOCIAL"))).append("</td>");
          msg.append("</tr>");
          msg.append("<tr>");
          msg.append("\t<td align=\"right\"><b>").append("CNPJ/CPF:").append("</b></td>");
          msg.append("\t<td>").append(StringUtils.getNullAsEmpty(empresaVO.asString("CGC"))).append("</td>");
          msg.append("</tr>");
          msg.append("<tr>");
          msg.append("\t<td align=\"right\"><b>").append("Telefone:").append("</b></td>");
          msg.append("\t<td>").append(StringUtils.getNullAsEmpty(empresaVO.asString("TELEFONE"))).append("</td>");
          msg.append("</tr>");
          msg.append("<tr>");
          msg.append("\t<td align=\"right\"><b>").append("Data da Emissão:").append("</b></td>");
          // DTNEG is always formatted, so it must be non-null for a note that reaches this point.
          msg.append("\t<td>").append(dtFormat.format(cabVO.asTimestamp("DTNEG"))).append("</td>");
          msg.append("</tr>");
          msg.append("<tr>");
          msg.append("\t<td align=\"right\"><b>").append("Valor Total:").append("</b></td>");
          msg.append("\t<td>R$").append(StringUtils.formatNumeric("###,##0.00", cabVO.asBigDecimal("VLRNOTA"))).append("</td>");
          msg.append("</tr>");
          msg.append("</table><br/>");
          msg.append("A autenticidade desta NF-e pode ser verificada no portal nacional da NF-e (<a href=\"http://www.nfe.fazenda.gov.br\">http://www.nfe.fazenda.gov.br</a>) e no portal do Estado de origem.<br/>");
          msg.append("A visualização da NF-e pode ser feita através do programa \"SPED - Visualizador de Nota Fiscal Eletrônica\", disponível no portal nacional da NF-e (<a href=\"http://www.nfe.fazenda.gov.br\">http://www.nfe.fazenda.gov.br</a>).<br/><br/>");
          msg.append("<b>Mensagem gerada automaticamente. Não responder.</b>");
          msg.append("</body></html>");
          // The queue row starts as "Pendente" with at most 3 send attempts. MENSAGEM is stored as
          // a char array.
          DynamicVO filaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MSDFilaMensagem");
          filaVO.setProperty("EMAIL", emailDest);
          filaVO.setProperty("CODCON", BigDecimal.ZERO);
          filaVO.setProperty("CODMSG", null);
          filaVO.setProperty("STATUS", "Pendente");
          filaVO.setProperty("TIPOENVIO", "E");
          filaVO.setProperty("MAXTENTENVIO", BigDecimalUtil.valueOf(3L));
          filaVO.setProperty("ASSUNTO", assunto.toString());
          filaVO.setProperty("MIMETYPE", "text/html");
          filaVO.setProperty("MENSAGEM", msg.toString().toCharArray());
          // The value object is re-read from the created entity so that the generated CODFILA is
          // available to link the attachments.
          PersistentLocalEntity filaEntity = dwfEntityFacade.createEntity("MSDFilaMensagem", (EntityVO) filaVO);
          filaVO = (DynamicVO) filaEntity.getValueObject();
          BigDecimal codFila = filaVO.asBigDecimal("CODFILA");
          // Creates one AnexoPorMensagem row per attachment. An empty collection still queues the
          // e-mail, just without attachments.
          for (BigDecimal nuAnexo : anexos) {
              DynamicVO anexoPorMsgVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnexoPorMensagem");
              anexoPorMsgVO.setProperty("CODFILA", codFila);
              anexoPorMsgVO.setProperty("NUANEXO", nuAnexo);
              dwfEntityFacade.createEntity("AnexoPorMensagem", (EntityVO) anexoPorMsgVO);
          }
          return;
      }
      // Reached only when the company's NFE setting is empty or "0".
      relatorioServicosNfe.addAviso(nuNota, new StringBuilder().append("O ambiente NF-e da empresa \"").append(cabVO.asBigDecimal("CODEMP")).append("\" não está em Homologação/Produção.").toString());
  }

  public ServicosNFeHelper.InformacoesLoteNfe getInformacoesLoteNfe() {
      return this.informacoesLoteNfe;
  }

  public ServicosNFeHelper2.RelatorioServicosNfe getRelatorioServicosNfe() {
      return this.relatorioServicosNfe;
  }

  /**
   * All selected notes print inside one transaction, and any failure rolls back the whole batch
   * and rethrows. An empty selection returns before a session is opened.
   */
  public void imprimeBoleto() throws Exception {
      if (this.informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
          return;
      }
      JapeSession.SessionHandle hnd = null;
      Transaction tx = null;
      try {
          hnd = JapeSession.open();
          tx = hnd.beginTransaction();
          Iterator<?> ite = this.informacoesLoteNfe.getLisNotasSelecionadas().iterator();
          while (ite.hasNext()) {
              BigDecimal nuNota = (BigDecimal) ite.next();
              this.imprimeBoletaHelpper(nuNota);
          }
          tx.commit();
      } catch (Exception e) {
          if (tx != null) {
              tx.rollback();
          }
          throw e;
      } finally {
          // Runs on both success and failure, and the context transaction is cleaned before the
          // session is closed.
          JapeSession.getCurrentSession().cleanContextTransaction();
          JapeSession.close(hnd);
      }
  }

  public void imprimeDanfe() throws Exception {
      // The version check runs even when nothing is selected, before the early return.
      validarVersaoObsoleta();
      if (this.informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
          return;
      }
      JapeSession.SessionHandle hnd = null;
      Transaction tx = null;
      try {
          hnd = JapeSession.open();
          tx = hnd.beginTransaction();
          Iterator<?> ite = this.informacoesLoteNfe.getLisNotasSelecionadas().iterator();
          while (ite.hasNext()) {
              BigDecimal nuNota = (BigDecimal) ite.next();
              this.imprimeNotaHelpper(nuNota);
          }
          tx.commit();
      } catch (Exception e) {
          if (tx != null) {
              tx.rollback();
          }
          throw e;
      } finally {
          JapeSession.getCurrentSession().cleanContextTransaction();
          JapeSession.close(hnd);
      }
  }

  /**
   * Opens its own session without a transaction. The catch only rethrows, so the finally block is
   * what matters.
   */
  public Collection<DynamicVO> gerarJasperPrintAnexo(BigDecimal nuNota) throws Exception {
      Collection<DynamicVO> anexosVO;
      JapeSession.SessionHandle hnd = null;
      try {
          hnd = JapeSession.open();
          ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();
          impressaoNotaHelpper.inicializaNota(nuNota);
          anexosVO = impressaoNotaHelpper.gerarJasperPrintAnexo();
      } catch (Exception e) {
          throw e;
      } finally {
          JapeSession.close(hnd);
      }
      return anexosVO;
  }

  /**
   * For each eligible note, clones the header into a new note with the TOP from
   * "top.nfe.pendente.retorno" and STATUSNFE "P", and copies its items with ATUALESTOQUE 0. The
   * original is then reset to status "A" with its NF-e identification cleared. Notes that are not
   * found are skipped silently, and the whole batch shares one transaction.
   */
  public void marcarComoPendenteDeRetorno() throws Exception {
      if (this.informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
          return;
      }
      if (!validaTopPendenteRetorno()) {
          return;
      }
      JapeSession.SessionHandle hnd = null;
      Transaction tx = null;
      EntityFacade dwfEntityFacade = null;
      try {
          hnd = JapeSession.open();
          dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
          tx = hnd.beginTransaction();
          Iterator<?> ite = this.informacoesLoteNfe.getLisNotasSelecionadas().iterator();
          while (ite.hasNext()) {
              BigDecimal nuNota = (BigDecimal) ite.next();
              PersistentLocalEntity cabNotaEntity = null;
              try {
                  cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
              } catch (FinderException e) {
                  continue;
              }
              DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();
              // A note is eligible when its number is nonzero, it passes validarNotaNFe, and its
              // STATUSNFE is empty or "E".
              if ((nuNota.intValue() != 0) && (ComercialNFEUtils.validarNotaNFe(nuNota.intValue())) && ((StringUtils.getEmptyAsNull(cabVO.asString("STATUSNFE")) == null) || ("E".equals(cabVO.asString("STATUSNFE"))))) {
                  int paramTOPNFEPENRET = ((BigDecimal) MGECoreParameter.getParameter("top.nfe.pendente.retorno")).intValue();
                  // The first TipoOperacao matching the parameter supplies DHALTER, which stamps
                  // DHTIPOPER on the clone.
                  Collection<?> topsEntity = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?", new Object[] { Integer.valueOf(paramTOPNFEPENRET) }));
                  DynamicVO topVO = null;
                  if ((topsEntity != null) && (!topsEntity.isEmpty())) {
                      PersistentLocalEntity topEntity = (PersistentLocalEntity) topsEntity.iterator().next();
                      topVO = (DynamicVO) topEntity.getValueObject();
                  }
                  DynamicVO cabVOnew = cabVO.buildClone();
                  // Clearing both NUNOTA and the primary key makes createEntity assign a new note
                  // number. That number is read back and used for the copied items.
                  cabVOnew.setProperty("NUNOTA", null);
                  cabVOnew.setPrimaryKey(null);
                  cabVOnew.setProperty("CODTIPOPER", BigDecimalUtil.valueOf(paramTOPNFEPENRET));
                  cabVOnew.setProperty("DHTIPOPER", topVO.asTimestamp("DHALTER"));
                  cabVOnew.setProperty("STATUSNFE", "P");
                  cabVOnew.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
                  cabVOnew.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
                  cabVOnew = (DynamicVO) dwfEntityFacade.createEntity("CabecalhoNota", (EntityVO) cabVOnew).getValueObject();
                  // Blanks the original's numbering, key, protocol and contingency fields and
                  // reopens it as "A" with NUMNOTA 0. Only the clone keeps the issued data.
                  cabVO.setProperty("NUMNOTA", BigDecimalUtil.valueOf(0L));
                  cabVO.setProperty("DANFE", null);
                  cabVO.setProperty("NUMALEATORIO", null);
                  cabVO.setProperty("NULOTENFE", null);
                  cabVO.setProperty("TPEMISNFE", null);
                  cabVO.setProperty("CHAVENFE", null);
                  cabVO.setProperty("NUMPROTOC", null);
                  cabVO.setProperty("DHPROTOC", null);
                  cabVO.setProperty("STATUSNFE", null);
                  cabVO.setProperty("NUMREGDPEC", null);
                  cabVO.setProperty("DHREGDPEC", null);
                  cabVO.setProperty("STATUSNOTA", "A");
                  cabVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
                  cabVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
                  cabNotaEntity.setValueObject((EntityVO) cabVO);
                  FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[] { nuNota });
                  Collection<?> itens = dwfEntityFacade.findByDynamicFinder(finder);
                  for (Object item : itens) {
                      PersistentLocalEntity entityItemVO = (PersistentLocalEntity) item;
                      DynamicVO itemVO = (DynamicVO) entityItemVO.getValueObject();
                      DynamicVO itemVOnew = itemVO.buildClone();
                      // The copies point at the new header and never move stock.
                      itemVOnew.setProperty("NUNOTA", cabVOnew.asBigDecimal("NUNOTA"));
                      itemVOnew.setPrimaryKey(null);
                      itemVOnew.setProperty("ATUALESTOQUE", BigDecimalUtil.valueOf(0L));
                      dwfEntityFacade.createEntity("ItemNota", (EntityVO) itemVOnew);
                      // Transfers: the counterpart item (negative sequence) also gets the origin location and no stock update
                      if (cabVO.asString("TIPMOV").equals("T")) {
                          BigDecimal codLocalOrig = itemVO.asBigDecimal("CODLOCALORIG");
                          // The counterpart's key is the negated sequence, so SEQUENCIA 3 looks up
                          // (new NUNOTA, -3). That row must exist once the copy has been created,
                          // or the lookup throws and the batch rolls back.
                          BigDecimal sequencia = BigDecimalUtil.valueOf(itemVO.asInt("SEQUENCIA") * -1);
                          PersistentLocalEntity itemVONewEntity = dwfEntityFacade.findEntityByPrimaryKey("ItemNota", new Object[] { cabVOnew.asBigDecimal("NUNOTA"), sequencia });
                          itemVOnew = (DynamicVO) itemVONewEntity.getValueObject();
                          itemVOnew.setProperty("CODLOCALORIG", codLocalOrig);
                          itemVOnew.setProperty("ATUALESTOQUE", BigDecimalUtil.valueOf(0L));
                          itemVONewEntity.setValueObject((EntityVO) itemVOnew);
                      }
                  }
              }
          }
          tx.commit();
      } catch (Exception e) {
          if (tx != null) {
              tx.rollback();
          }
          throw e;
      } finally {
          JapeSession.getCurrentSession().cleanContextTransaction();
          JapeSession.close(hnd);
      }
  }

  /**
   * Sets TPEMISNFE to 2 on each eligible note and then narrows the selection to only those notes.
   * Later batch calls on this helper therefore act on the marked notes alone.
   */
  public void marcarDanfeSeguranca(boolean danfeSegurancaConfirmando) throws Exception {
      if (this.informacoesLoteNfe.getLisNotasSelecionadas().isEmpty()) {
          return;
      }
      JapeSession.SessionHandle hnd = null;
      Transaction tx = null;
      EntityFacade dwfEntityFacade = null;
      Collection<BigDecimal> lisMarcaDanfe = new ArrayList<>();
      try {
          hnd = JapeSession.open();
          dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
          tx = hnd.beginTransaction();
          Iterator<?> ite = this.informacoesLoteNfe.getLisNotasSelecionadas().iterator();
          while (ite.hasNext()) {
              BigDecimal nuNota = (BigDecimal) ite.next();
              PersistentLocalEntity cabNotaEntity = null;
              try {
                  cabNotaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
              } catch (FinderException e) {
                  continue;
              }
              DynamicVO cabVO = (DynamicVO) cabNotaEntity.getValueObject();
              if ((nuNota.intValue() != 0) && (ComercialNFEUtils.validarNotaNFe(nuNota.intValue()))) {
                  int serieNota = ComercialNFEUtils.getSerieValidada(cabVO.asString("SERIENOTA"), "");
                  // Series 900 to 999 inclusive count as not SEFAZ-origin and are rejected: 899
                  // passes and 900 fails.
                  boolean ehSerieOrigSEFAZ = (serieNota < 900) || (serieNota > 999);
                  // A note is rejected if its STATUSNFE letter is one of D, A, E, P or S, or if
                  // its series is 900 to 999. It is also rejected if it is already emission type
                  // 2, unless danfeSegurancaConfirmando is true. Rejected notes get a warning and
                  // drop out of the selection.
                  if ((((cabVO.asString("STATUSNFE") != null) && ("D-A-E-P-S".indexOf(cabVO.asString("STATUSNFE")) > -1)) || ((cabVO.asInt("TPEMISNFE") == 2) && (!danfeSegurancaConfirmando))) || (!ehSerieOrigSEFAZ)) {
                      this.relatorioServicosNfe.addAviso(nuNota, new StringBuilder().append("As Notas devem estar como 'Não enviada' ou 'Aguardando Correção' ou 'Com erro de Validação' \n e não estar marcada como DANFE Segurança. Nota ").append(nuNota).append("Ignorada").toString());
                  } else {
                      cabVO.setProperty("TPEMISNFE", BigDecimalUtil.valueOf(2L));
                      cabVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
                      cabVO.setProperty("CODUSU", (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado"));
                      cabNotaEntity.setValueObject((EntityVO) cabVO);
                      lisMarcaDanfe.add(nuNota);
                  }
              }
          }
          // Notes that were not found or failed validarNotaNFe are also dropped, with no warning.
          // The selection is replaced before the commit, so it stays narrowed even if the commit
          // fails.
          this.informacoesLoteNfe.setLisNotasSelecionadas(lisMarcaDanfe);
          tx.commit();
      } catch (Exception e) {
          if (tx != null) {
              tx.rollback();
          }
          throw e;
      } finally {
          JapeSession.getCurrentSession().cleanContextTransaction();
          JapeSession.close(hnd);
      }
  }

}
