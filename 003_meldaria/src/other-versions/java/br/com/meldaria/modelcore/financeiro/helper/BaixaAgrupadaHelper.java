/*
 * Merges several open financial titles, named in an XML request, into one new title. buildInstance
 * reads the title numbers and an optional load-order settlement from the XML; it is the only way
 * to get an instance, since the constructor is private. agrupar then loads and validates the
 * titles and sums their signed amounts into a new value object. It passes that object and the
 * originals to RenegociacaoHelper, reloads the generated title by its renegotiation number, and
 * links it to TGFACF when settlement data was given. excluirAcertoOrdemCarga is the reverse link
 * removal and uses a connection supplied by the caller.
 */
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.financeiro.util.DadosRenegociacao;
import br.com.meldaria.modelcore.financeiro.util.RenegociacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class BaixaAgrupadaHelper {

  /**
   * Settlement keys read from the acertoOrdemCarga element; they are written to TGFACF together
   * with the NUFIN of the generated title.
   */
  private static class AcertoOrdemCarga {
    private BigDecimal codEmp;
    private BigDecimal ordemCarga;
    private java.math.BigDecimal nuNota;
  }

  private BaixaAgrupadaHelper() throws Exception {
  }

  /**
   * A missing baixaAgrupada or financeiros element leaves the collection null, which agrupar
   * rejects; a missing acertoOrdemCarga leaves acerto null, so ligarFinanceiroAoAcerto does
   * nothing.
   */
  public static BaixaAgrupadaHelper buildInstance(Element paramElem) throws Exception {
    Element baixaAgrupadaElem = XMLUtils.getChild(paramElem, "baixaAgrupada");
    Collection<BigDecimal> nuFinCollection = null;
    if (baixaAgrupadaElem != null) {
      final Element financeirosElem = XMLUtils.getChild(baixaAgrupadaElem, "financeiros");
      if (financeirosElem != null) {
        nuFinCollection = XMLUtils.getChildrenContentAsBigDecimalCollection(financeirosElem, "financeiro");
      }
    }
    Element acertoOrdemCargaElem = XMLUtils.getChild(paramElem, "acertoOrdemCarga");
    AcertoOrdemCarga acerto = null;
    if (acertoOrdemCargaElem != null) {
      acerto = new AcertoOrdemCarga();
      acerto.codEmp = XMLUtils.getContentChildAsBigDecimal(acertoOrdemCargaElem, "CODEMP");
      acerto.ordemCarga = XMLUtils.getContentChildAsBigDecimal(acertoOrdemCargaElem, "ORDEMCARGA");
      acerto.nuNota = XMLUtils.getContentChildAsBigDecimal(acertoOrdemCargaElem, "NUNOTA");
    }
    BaixaAgrupadaHelper helper = new BaixaAgrupadaHelper();
    helper.nuFinCollection = nuFinCollection;
    helper.acerto = acerto;
    return helper;
  }

  /**
   * Checks only that the element exists; an empty element still returns true, and agrupar later
   * fails on fewer than 2 titles.
   */
  public static boolean temBaixaAgrupada(Element paramElem) throws Exception {
    if (XMLUtils.getChild(paramElem, "baixaAgrupada") != null) return true;
    return false;
  }

  public static boolean temAcertoOrdemCarga(Element paramElem) throws Exception {
    if (XMLUtils.getChild(paramElem, "acertoOrdemCarga") != null) return true;
    return false;
  }

  /**
   * Deletes every TGFACF row for nuFin on the caller's connection without opening or closing its
   * session; the statement is released even if the update throws.
   */
  public static void excluirAcertoOrdemCarga(JdbcWrapper jdbc, BigDecimal nuFin) throws Exception {
    NativeSql deleteTGFACF = null;
    try {
      deleteTGFACF = new NativeSql(jdbc);
      deleteTGFACF.appendSql("DELETE FROM TGFACF WHERE NUFIN = ?");
      deleteTGFACF.addParameter(nuFin);
      deleteTGFACF.executeUpdate();
    } finally {
      NativeSql.releaseResources(deleteTGFACF);
    }
  }


  /**
   * Title numbers to merge; agrupar requires at least 2 entries.
   */
  private Collection<BigDecimal> nuFinCollection;
  private AcertoOrdemCarga acerto;


  /**
   * Steps must run in this order: load, merge, renegotiate, reload, link. The reload is needed
   * because the merged object built here has no NUFIN; only the renegotiation produces the
   * persisted title.
   */
  public DynamicVO agrupar() throws Exception {
    if ((nuFinCollection == null) || (nuFinCollection.size() < 2)) throw new Exception("Para efetuar a baixa agrupada \u00E9 necess\u00E1rio informar pelo menos 2 t\u00EDtulos.");

    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

    FinderWrapper finder = new FinderWrapper("Financeiro", "$IN{this.NUFIN}IN$ inCollection[0]", new Object[] { nuFinCollection });
    finder.setMaxResults(-1);
    Collection<PersistentLocalEntity> financeirosEntities = dwfFacade.findByDynamicFinder(finder);

    DynamicVO finAgrupadoVO = this.agruparFinanceiros(dwfFacade, financeirosEntities);

    // Nureneg starts at zero and is read again only after renegociar, to find the generated title.
    final DadosRenegociacao dadosRenegociacao = new DadosRenegociacao();
    dadosRenegociacao.setNureneg(BigDecimal.ZERO);
    dadosRenegociacao.setDescontoMultasJuros(2);
    dadosRenegociacao.setManterNossoNumero(false);
    dadosRenegociacao.setRenegContatoDif(false);
    dadosRenegociacao.setAtualizaMetas(false);
    dadosRenegociacao.setCopiarRateio(true);

    dadosRenegociacao.addTitParcelado(finAgrupadoVO);

    // Each original title enters the renegotiation with zero for both amounts.
    for (BigDecimal nuFin : nuFinCollection) {
      dadosRenegociacao.addTitOriginal(new DadosRenegociacao.Financeiro(nuFin, BigDecimal.ZERO, BigDecimal.ZERO));
    }

    RenegociacaoHelper helper = new RenegociacaoHelper();
    helper.setCodigoUsuario(AuthenticationInfo.getCurrent().getUserID());
    helper.setDadosRenegociacao(dadosRenegociacao);
    helper.renegociar(financeirosEntities);

    // The RECDESP <> 0 filter leaves out rows whose RECDESP is zero, the state validarFinanceiros
    // treats as renegotiated.
    finder = new FinderWrapper("Financeiro", "ABS(this.NURENEG) = ? AND this.RECDESP <> 0", new Object[] { dadosRenegociacao.getNureneg() });
    Collection<DynamicVO> renegociadosVO = dwfFacade.findByDynamicFinderAsVO(finder);

    // Only the first match is used; an empty result makes iterator().next() throw
    // NoSuchElementException.
    finAgrupadoVO = renegociadosVO.iterator().next();

    this.ligarFinanceiroAoAcerto(dwfFacade, finAgrupadoVO.asBigDecimal("NUFIN"));

    return finAgrupadoVO;
  }

  /**
   * Sums each field of getCamposParaAgrupar as value times RECDESP, then stores the absolute sum.
   * Example: two payable titles with RECDESP -1 and VLRDESDOB 100 and 50 give -150, so RECDESP
   * becomes -1 and VLRDESDOB 150. Because validarFinanceiros forces one RECDESP for all titles,
   * the signs never mix.
   */
  private DynamicVO agruparFinanceiros(EntityFacade dwfFacade, Collection<PersistentLocalEntity> financeirosEntities) throws Exception {
    if (financeirosEntities.isEmpty()) throw new Exception("Para efetuar a baixa agrupada \u00E9 necess\u00E1rio informar pelo menos 2 t\u00EDtulos.");
    this.validarFinanceiros(financeirosEntities);

    Map<String, BigDecimal> campoPorValor = this.getCamposParaAgrupar();

    final MathContext mathctx = BigDecimalUtil.MATH_CTX;

    // Collects distinct origins; one origin is kept as is, several become "F".
    Set<String> origem = new HashSet<String>();
    Timestamp menorDtVenc = null;

    for (final PersistentLocalEntity finEntity : financeirosEntities) {
      DynamicVO finVO = (DynamicVO) finEntity.getValueObject();
      BigDecimal recDesp = finVO.asBigDecimal("RECDESP");

      origem.add(finVO.asString("ORIGEM"));

      // Tracks the earliest due date among the titles for the merged title.
      if (menorDtVenc == null) {
        menorDtVenc = finVO.asTimestamp("DTVENC");
      } else if (menorDtVenc.after(finVO.asTimestamp("DTVENC"))) {
        menorDtVenc = finVO.asTimestamp("DTVENC");
      }

      Iterator<Map.Entry<String, BigDecimal>> it = campoPorValor.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, BigDecimal> entry = it.next();
        String campo = entry.getKey();
        // On the first pass the map value is null and counts as zero; replacing the value of an
        // existing key is not a structural change, so the iterator stays valid.
        BigDecimal valorTotal = BigDecimalUtil.getValueOrZero(campoPorValor.get(campo));
        BigDecimal valorCorrente = finVO.asBigDecimalOrZero(campo);

        campoPorValor.put(campo, valorTotal.add(valorCorrente.multiply(recDesp, mathctx), mathctx));
      }
    }

    // Starts from the first title's values, then clears NUNOTA, NUFIN, the primary key and
    // references so the object describes a new title instead of a copy of that one.
    DynamicVO finGeradoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("Financeiro");

    PersistentLocalEntity finEntity = financeirosEntities.iterator().next();
    ValueObjectManager.getSingleton().copyValueObject((DynamicVO) finEntity.getValueObject(), finGeradoVO);

    finGeradoVO.setProperty("NUNOTA", null);
    finGeradoVO.setProperty("NUFIN", null);
    finGeradoVO.setPrimaryKey(null);
    finGeradoVO.clearReferences();

    finGeradoVO.setProperty("DTVENC", menorDtVenc);

    if (origem.size() == 1) {
      finGeradoVO.setProperty("ORIGEM", origem.iterator().next());
    } else {
      finGeradoVO.setProperty("ORIGEM", "F");
    }

    Iterator<Map.Entry<String, BigDecimal>> it = campoPorValor.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, BigDecimal> entry = it.next();
      String campo = entry.getKey();
      BigDecimal valor = BigDecimalUtil.getValueOrZero(campoPorValor.get(campo));

      // The sign of the summed VLRDESDOB sets RECDESP to 1, -1 or 0 before every amount is stored
      // as an absolute value.
      if ("VLRDESDOB".equals(campo)) {
        if (valor.compareTo(BigDecimal.ZERO) > 0) {
          finGeradoVO.setProperty("RECDESP", BigDecimal.ONE);
        } else if (valor.compareTo(BigDecimal.ZERO) < 0) {
          finGeradoVO.setProperty("RECDESP", BigDecimal.ONE.negate());
        } else {
          finGeradoVO.setProperty("RECDESP", BigDecimal.ZERO);
        }
      }

      finGeradoVO.setProperty(campo, valor.abs());
    }

    return finGeradoVO;
  }

  /**
   * Does nothing without settlement data. It opens its own session from the facade and inserts
   * only when no TGFACF row exists for nuFin, so repeated calls add no duplicates. Statements and
   * the session are released in finally blocks even when the query or insert fails.
   */
  public void ligarFinanceiroAoAcerto(EntityFacade dwfFacade, BigDecimal nuFin) throws Exception {
    if (acerto != null) {
      JdbcWrapper jdbc = null;
      NativeSql queTGFACF = null;
      NativeSql insertTGFACF = null;
      try {
        jdbc = dwfFacade.getJdbcWrapper();
        jdbc.openSession();

        queTGFACF = new NativeSql(jdbc);
        queTGFACF.appendSql("SELECT 1 FROM TGFACF WHERE NUFIN = ?");
        queTGFACF.addParameter(nuFin);

        ResultSet rs = null;
        try {
          rs = queTGFACF.executeQuery();
          if (!rs.next()) {
            insertTGFACF = new NativeSql(jdbc);
            insertTGFACF.appendSql("INSERT INTO TGFACF(CODEMP, ORDEMCARGA, NUNOTA, NUFIN)");
            insertTGFACF.appendSql(" VALUES(:CODEMP, :ORDEMCARGA, :NUNOTA, :NUFIN)");
            insertTGFACF.setNamedParameter("CODEMP", acerto.codEmp);
            insertTGFACF.setNamedParameter("ORDEMCARGA", acerto.ordemCarga);
            insertTGFACF.setNamedParameter("NUNOTA", acerto.nuNota);
            insertTGFACF.setNamedParameter("NUFIN", nuFin);

            insertTGFACF.executeUpdate();
          }
        } finally {
          JdbcUtils.closeResultSet(rs);
        }
      } finally {
        NativeSql.releaseResources(queTGFACF);
        NativeSql.releaseResources(insertTGFACF);
        JdbcWrapper.closeSession(jdbc);
      }
    }
  }

  /**
   * Every title, the first included, is compared with the first one: partner, company and RECDESP
   * must match, with null read as zero. Each title is then rejected if its RECDESP is zero,
   * DHBAIXA is set, or RECEBCARTAO or PROVISAO is true. The caller ensures the collection is not
   * empty before the first next().
   */
  private void validarFinanceiros(Collection<PersistentLocalEntity> financeirosEntity) throws Exception {
    PersistentLocalEntity finEntity = financeirosEntity.iterator().next();
    DynamicVO finVO = (DynamicVO) finEntity.getValueObject();

    Iterator<PersistentLocalEntity> it = financeirosEntity.iterator();
    while (it.hasNext()) {
      PersistentLocalEntity finEntityCurrent = it.next();
      DynamicVO finVOCurrent = (DynamicVO) finEntityCurrent.getValueObject();
      if (finVO.asBigDecimalOrZero("CODPARC").compareTo(finVOCurrent.asBigDecimalOrZero("CODPARC")) != 0) throw new Exception("A baixa agrupada n\u00E3o est\u00E1 preparada para t\u00EDtulos de parceiros diferentes.");
      if (finVO.asBigDecimalOrZero("CODEMP").compareTo(finVOCurrent.asBigDecimalOrZero("CODEMP")) != 0) throw new Exception("A baixa agrupada n\u00E3o est\u00E1 preparada para t\u00EDtulos de empresas diferentes.");
      if (finVO.asBigDecimalOrZero("RECDESP").compareTo(finVOCurrent.asBigDecimalOrZero("RECDESP")) != 0) throw new Exception("A baixa agrupada n\u00E3o est\u00E1 preparada para t\u00EDtulos de 'Receita/Despesa' diferentes.");

      if (finVOCurrent.asBigDecimalOrZero("RECDESP").compareTo(BigDecimal.ZERO) == 0) throw new Exception("O t\u00EDtulo '" + finVOCurrent.asBigDecimal("NUFIN") + "' est\u00E1 renegociado e n\u00E3o pode ser utilizado na baixa agrupada.");
      if (finVOCurrent.asTimestamp("DHBAIXA") != null) throw new Exception("O t\u00EDtulo '" + finVOCurrent.asBigDecimal("NUFIN") + "' est\u00E1 baixado e n\u00E3o pode ser utilizado na baixa agrupada.");
      if (finVOCurrent.asBoolean("RECEBCARTAO")) throw new Exception("O t\u00EDtulo '" + finVOCurrent.asBigDecimal("NUFIN") + "' \u00E9 um TEF e n\u00E3o pode ser utilizado na baixa agrupada.");
      if (finVOCurrent.asBoolean("PROVISAO")) throw new Exception("O t\u00EDtulo '" + finVOCurrent.asBigDecimal("NUFIN") + "' \u00E9 uma provis\u00E3o e n\u00E3o pode ser utilizado na baixa agrupada.");
    }
  }

  /**
   * Values start as null and are read as zero while summing; HashMap order does not matter because
   * each field is summed on its own. A field added here is summed and stored as an absolute value,
   * and only VLRDESDOB decides RECDESP.
   */
  private Map<String, BigDecimal> getCamposParaAgrupar() throws Exception {
    Map<String, BigDecimal> campos = new HashMap<String, BigDecimal>();
    campos.put("VLRDESDOB", null);
    campos.put("VLRDESC", null);
    campos.put("VLRJURO", null);
    campos.put("VLRMULTA", null);
    campos.put("VLRISS", null);
    campos.put("VLRIRF", null);
    campos.put("VLRINSS", null);
    campos.put("VLRVENDOR", null);
    campos.put("DESPCART", null);
    campos.put("CARTAODESC", null);
    campos.put("VLRMULTANEGOC", null);
    campos.put("VLRJURONEGOC", null);
    campos.put("VLRMULTAEMBUT", null);
    campos.put("VLRJUROEMBUT", null);
    campos.put("VLRVARCAMBIAL", null);
    campos.put("VLRMULTALIB", null);
    campos.put("VLRJUROLIB", null);
    return campos;
  }

}
