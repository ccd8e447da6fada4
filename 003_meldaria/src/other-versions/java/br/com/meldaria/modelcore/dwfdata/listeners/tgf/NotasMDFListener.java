/*
 * Guards and maintains the link rows between fiscal notes and a trip's MDF-e manifest as the
 * persistence layer inserts, updates and deletes them. Before insert and update it checks the
 * note's collection and delivery states against the manifest's start, end and route, and it
 * refuses manifests whose status the messages call authorized, cancelled or closed. Inserts also
 * check required note fields and, for CT-e notes, add CIOT and contracting-party rows. After
 * insert and before delete a ManifestoHelpper adds or subtracts the note's weight, and after
 * delete it unlinks load orders left with no notes on the trip. Session properties skip these
 * weight and unlink steps when set.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ManifestoHelpper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class NotasMDFListener extends PersistenceEventAdapter
{
  public void beforeInsert(PersistenceEvent event)
    throws Exception
  {
    DynamicVO vo = (DynamicVO)event.getVo();
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    // The trip is loaded by the note's NUVIAG, and its flags CONTEMDOCTERC, USACIOTCTEVINC and
    // USATOMSERVCONTR decide which later checks and additions run.
    DynamicVO viagemVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { vo.asBigDecimal("NUVIAG") });

    // The state checks run before the status check, in their own sessions, and fail as
    // MGEModelException.
    validaNotas(vo, viagemVO);

    // Manifests are matched on SEQMDFE and NUVIAG together; an empty result skips the status
    // checks and lets the insert go on.
    Collection manifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
      "Manifesto", "this.SEQMDFE = ? AND this.NUVIAG = ?", new Object[] { vo.asBigDecimal(
      "SEQMDFE"), vo.asBigDecimal("NUVIAG") }));

    for (Iterator iterator = manifesto.iterator(); iterator.hasNext(); ) {
      DynamicVO manifestoVO = (DynamicVO)iterator.next();

      // Any matched manifest in one of the three statuses named by these messages blocks the
      // insert; any other status, null included, passes.
      if ("3".equals(manifestoVO.asString("STATUSMDFE"))) {
        throw new Exception("Não é possível inserir notas, manifesto já autorizado!");
      }
      if ("5".equals(manifestoVO.asString("STATUSMDFE"))) {
        throw new Exception("Não é possível inserir notas, manifesto já cancelado!");
      }
      if ("6".equals(manifestoVO.asString("STATUSMDFE"))) {
        throw new Exception("Não é possível inserir notas, manifesto já encerrado!");
      }
    }

    DynamicVO cabVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { vo.asBigDecimal("NUNOTA") });

    if ("S".equals(viagemVO.asString("CONTEMDOCTERC"))) {
      validaCamposNota(cabVO);
    }

    // CIOT and contracting-party rows are added only for CT-e notes, and each only when the trip
    // enables it; the CIOT row also needs a non-null CIOT on the header.
    if (ComercialUtils.ehCTE(cabVO)) {
      if (("S".equals(viagemVO.asString("USACIOTCTEVINC"))) && (cabVO.asBigDecimal("CIOT") != null)) {
        adicionarCIOT(dwfEntityFacade, vo, cabVO);
      }

      if ("S".equals(viagemVO.asString("USATOMSERVCONTR"))) {
        adicionarContratanteMDFe(dwfEntityFacade, vo, cabVO);
      }
    }
  }

  /**
   * Update repeats the state and manifest-status checks of insert but not the field check or the
   * CT-e additions, so editing a link row creates no CIOT or contracting-party rows.
   */
  public void beforeUpdate(PersistenceEvent event) throws Exception {
    DynamicVO vo = (DynamicVO)event.getVo();
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

    DynamicVO viagemVO = (DynamicVO)dwfEntityFacade.findEntityByPrimaryKeyAsVO("Viagem", new Object[] { vo.asBigDecimal("NUVIAG") });

    validaNotas(vo, viagemVO);

    Collection manifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
      "Manifesto", "this.SEQMDFE = ? AND this.NUVIAG = ?", new Object[] { vo.asBigDecimal(
      "SEQMDFE"), vo.asBigDecimal("NUVIAG") }));

    for (Iterator iterator = manifesto.iterator(); iterator.hasNext(); ) {
      DynamicVO manifestoVO = (DynamicVO)iterator.next();

      if ("3".equals(manifestoVO.asString("STATUSMDFE"))) {
        throw new Exception("Não é possível inserir notas, manifesto já autorizado!");
      }
      if ("5".equals(manifestoVO.asString("STATUSMDFE"))) {
        throw new Exception("Não é possível inserir notas, manifesto já cancelado!");
      }
      if ("6".equals(manifestoVO.asString("STATUSMDFE"))) {
        throw new Exception("Não é possível inserir notas, manifesto já encerrado!");
      }
    }
  }

  public void beforeDelete(PersistenceEvent event)
    throws Exception
  {
    // The property defaults to FALSE, so weight is subtracted on a normal delete; when it is set
    // in the session this listener leaves the weight alone.
    if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.modelcore.comercial.ManifestoHelpper.desvinculando.oc", Boolean.FALSE)) {
      DynamicVO notaMdfeVO = (DynamicVO)event.getVo();

      ManifestoHelpper helper = new ManifestoHelpper();
      helper.subtraiPesoNotaRemovidaMdfe(notaMdfeVO);
    }
  }

  public void afterInsert(PersistenceEvent event)
    throws Exception
  {
    // Weight is added only once the row exists, and only when the vinculando property is not set
    // in the session.
    if (!JapeSession.getPropertyAsBoolean("br.com.meldaria.modelcore.comercial.ManifestoHelpper.vinculando.oc", Boolean.FALSE)) {
      ManifestoHelpper helper = new ManifestoHelpper();
      helper.adicionaPesoNotaMdfe((DynamicVO)event.getVo());
    }
  }

  public void afterDelete(PersistenceEvent event)
    throws Exception
  {
    // The unlink pass runs only when both the desvinculando and cancelando properties are unset.
    if ((!JapeSession.getPropertyAsBoolean("br.com.meldaria.modelcore.comercial.ManifestoHelpper.desvinculando.oc", Boolean.FALSE)) && (!JapeSession.getPropertyAsBoolean("br.com.meldaria.modelcore.comercial.ManifestoHelpper.cancelando.mdfe", Boolean.FALSE)))
    {
      DynamicVO notaMdfeVO = (DynamicVO)event.getVo();

      // Selects the trip's load orders, by company and order number, for which no note still
      // linked to the trip has a header with that same company and load order; it runs on the
      // event's own JDBC wrapper.
      NativeSql queOcDesvincular = new NativeSql(event.getJdbcWrapper());
      queOcDesvincular.appendSql(" SELECT ORD.ORDEMCARGA, ORD.CODEMP ");
      queOcDesvincular.appendSql(" FROM TGFORD ORD ");
      queOcDesvincular.appendSql(" WHERE ORD.NUVIAG = :NUVIAG ");
      queOcDesvincular.appendSql(" AND NOT EXISTS ( ");
      queOcDesvincular.appendSql("     SELECT 1 ");
      queOcDesvincular.appendSql("     FROM TGFNMDFE NMDFE ");
      queOcDesvincular.appendSql("     INNER JOIN TGFCAB CAB ON (CAB.NUNOTA = NMDFE.NUNOTA) ");
      queOcDesvincular.appendSql("     WHERE NUVIAG = ORD.NUVIAG ");
      queOcDesvincular.appendSql("     AND CAB.CODEMP = ORD.CODEMP ");
      queOcDesvincular.appendSql("     AND CAB.ORDEMCARGA = ORD.ORDEMCARGA ");
      queOcDesvincular.appendSql(" ) ");
      queOcDesvincular.setNamedParameter("NUVIAG", notaMdfeVO.asBigDecimal("NUVIAG"));

      ResultSet rset = null;
      try {
        ManifestoHelpper helper = new ManifestoHelpper();
        rset = queOcDesvincular.executeQuery();
        // Each such order is unlinked in turn; the result set is closed in finally even if an
        // unlink throws.
        while (rset.next())
          helper.desvinculaNotasOrdemCargaMDFE(rset.getBigDecimal("ORDEMCARGA"), rset
            .getBigDecimal("CODEMP"), notaMdfeVO.asBigDecimal("NUVIAG"));
      }
      finally {
        JdbcUtils.closeResultSet(rset);
      }
    }
  }

  /**
   * Reads the note's collection and delivery states through queBuscaUFNotasMDFe.sql, bound to
   * NUNOTA and the trip's CONTEMDOCTERC, and checks them against each manifest matching the note's
   * SEQMDFE and NUVIAG. Only the first result row is used; with no row nothing is checked. Every
   * failure leaves through MGEModelException.throwMe, and the JDBC and Jape sessions opened here
   * are closed in finally.
   */
  private void validaNotas(DynamicVO notasVO, DynamicVO viagemVO) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbcWrapper = null;
    try
    {
      hnd = JapeSession.open();

      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

      jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
      jdbcWrapper.openSession();

      NativeSql sql = new NativeSql(jdbcWrapper);

      sql.loadSql(ManifestoHelpper.class, "queBuscaUFNotasMDFe.sql");

      sql.setNamedParameter("NUNOTA", notasVO.asBigDecimal("NUNOTA"));
      sql.setNamedParameter("CONTEMDOCTERC", viagemVO.asString("CONTEMDOCTERC"));

      ResultSet rs = sql.executeQuery();

      if (rs.next()) {
        Collection manifesto = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
          "Manifesto", "this.SEQMDFE = ? AND this.NUVIAG = ?", new Object[] { notasVO.asBigDecimal(
          "SEQMDFE"), notasVO.asBigDecimal("NUVIAG") }));

        for (Iterator iterator = manifesto.iterator(); iterator.hasNext(); ) { DynamicVO manifestoVO = (DynamicVO)iterator.next();
          boolean validouDestinatario = false;
          boolean launchError = false;

          Collection<DynamicVO> ufsPercurso = manifestoVO.asCollection("UFsPercurso");

          // A set UFFINAL must equal the delivery state, a null CODUF_ENTREGA being read as zero;
          // for example UFFINAL 35 with CODUF_ENTREGA 41 makes validouDestinatario true and
          // throws, while a null UFFINAL skips this check.
          validouDestinatario = (manifestoVO.asBigDecimal("UFFINAL") != null) && 
            (manifestoVO.asBigDecimal("UFFINAL").compareTo(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODUF_ENTREGA"))) != 0);

          if (validouDestinatario)
            throw new Exception("Não é possível inserir documento cuja UF de destino, seja diferente da UF de descarregamento do manifesto!");
          boolean contemNoPercurso;
          // Origem diferente da UF inicial só é aceita se constar no percurso
          if ((manifestoVO.asBigDecimal("UFINICIAL") != null) && 
            (manifestoVO.asBigDecimal("UFINICIAL").compareTo(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CODUF_COLETA"))) != 0)) {
            // Example: UFINICIAL 35 and CODUF_COLETA 41 pass only if some UFsPercurso entry has
            // CODUF 41; a route entry with null CODUF counts as zero.
            contemNoPercurso = false;

            for (DynamicVO ufPercurso : ufsPercurso) {
              if (ufPercurso.asBigDecimalOrZero("CODUF").compareTo(BigDecimalUtil.getValueOrZero(rs
                .getBigDecimal("CODUF_COLETA"))) == 0)
              {
                contemNoPercurso = true;
                break;
              }
            }

            if (!contemNoPercurso)
              launchError = true;
          }
          if (launchError)
            throw new Exception("A origem do documento deve ser a mesma do MDF-e ou constar no seu percurso!"); }
      }
      rs.close();
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      JdbcWrapper.closeSession(jdbcWrapper);
      JapeSession.close(hnd);
    }
  }

  /**
   * Find-or-create keyed by NUVIAG, SEQMDFE and CIOT: a FinderException from the lookup means no
   * row yet, so one is created; an existing row is left as is, so several CT-e notes sharing a
   * CIOT on one manifest yield a single row.
   */
  private void adicionarCIOT(EntityFacade dwfEntityFacade, DynamicVO notaMDFeVO, DynamicVO cabVO) throws Exception
  {
    try {
      dwfEntityFacade.findEntityByPrimaryKey("CodigoIdentOperacaoTransporte", new Object[] { notaMDFeVO
        .asBigDecimal("NUVIAG"), notaMDFeVO.asBigDecimal("SEQMDFE"), cabVO.asBigDecimal("CIOT") });
    } catch (FinderException e) {
      DynamicVO codIdentOperTransporteVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("CodigoIdentOperacaoTransporte");
      codIdentOperTransporteVO.setProperty("NUVIAG", notaMDFeVO.asBigDecimal("NUVIAG"));
      codIdentOperTransporteVO.setProperty("SEQMDFE", notaMDFeVO.asBigDecimal("SEQMDFE"));
      // The CIOT is stored as the text of the header's BigDecimal, so 123 is saved as "123".
      codIdentOperTransporteVO.setProperty("CIOT", String.valueOf(cabVO.asBigDecimal("CIOT")));

      dwfEntityFacade.createEntity("CodigoIdentOperacaoTransporte", (EntityVO)codIdentOperTransporteVO);
    }
  }

  /**
   * Same find-or-create pattern, keyed by NUVIAG, SEQMDFE and the header's CODPARC, which is saved
   * as CODPARCCONTR, so a partner gets at most one contracting row per manifest through this path.
   */
  private void adicionarContratanteMDFe(EntityFacade dwfEntityFacade, DynamicVO notaMDFeVO, DynamicVO cabVO) throws Exception
  {
    try {
      dwfEntityFacade.findEntityByPrimaryKey("ContratanteMDFE", new Object[] { notaMDFeVO
        .asBigDecimal("NUVIAG"), notaMDFeVO.asBigDecimal("SEQMDFE"), cabVO.asBigDecimal("CODPARC") });
    }
    catch (FinderException e) {
      DynamicVO contratanteVO = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("ContratanteMDFE");
      contratanteVO.setProperty("NUVIAG", notaMDFeVO.asBigDecimal("NUVIAG"));
      contratanteVO.setProperty("SEQMDFE", notaMDFeVO.asBigDecimal("SEQMDFE"));
      contratanteVO.setProperty("CODPARCCONTR", cabVO.asBigDecimal("CODPARC"));

      dwfEntityFacade.createEntity("ContratanteMDFE", (EntityVO)contratanteVO);
    }
  }

  /**
   * Called only when the trip has CONTEMDOCTERC set to S. NF-e model notes need company, partner,
   * access key, note value and gross weight; otherwise notes whose operation type has CODMODDOC 1
   * or 4 need company, partner, number, series, movement date, value and gross weight, and any
   * other model passes. An empty CHAVENFE or SERIENOTA counts as missing, and topVO is used only
   * in the second branch.
   */
  private void validaCamposNota(DynamicVO cabVO) throws Exception {
    DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");

    if (ComercialUtils.ehModeloDocumentoFiscalNFE(cabVO)) {
      if ((cabVO.asBigDecimal("CODEMP") == null) || (cabVO.asBigDecimal("CODPARC") == null) || 
        (StringUtils.isEmpty(cabVO.asString("CHAVENFE"))) || (cabVO.asBigDecimal("VLRNOTA") == null) || 
        (cabVO.asBigDecimal("PESOBRUTO") == null))
      {
        throw new Exception(
          "Para inserir uma NF-e é necessário que os seguintes campos da nota estejam preenchidos: Empresa, Parceiro, Chave NF-e, Vlr. Nota e Peso bruto. Verifique estes campos.");
      }

    }
    else if (((topVO.asInt("CODMODDOC") == 1) || (topVO.asInt("CODMODDOC") == 4)) && (
      (cabVO.asBigDecimal("CODEMP") == null) || (cabVO.asBigDecimal("CODPARC") == null) || 
      (cabVO.asBigDecimal("NUMNOTA") == null) || (StringUtils.isEmpty(cabVO.asString("SERIENOTA"))) || 
      (cabVO.asTimestamp("DTMOV") == null) || (cabVO.asBigDecimal("VLRNOTA") == null) || 
      (cabVO.asBigDecimal("PESOBRUTO") == null)))
    {
      throw new Exception(
        "Para inserir uma nota avulsa é necessário que os seguintes campos da nota estejam preenchidos: Empresa, Parceiro, Nro. Nota, Série da nota, Dt. do Movimento, Vlr. Nota e Peso bruto. Verifique estes campos.");
    }
  }
}
