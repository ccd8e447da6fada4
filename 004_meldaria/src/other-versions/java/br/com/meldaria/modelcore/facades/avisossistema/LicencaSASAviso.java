/*
 * Checks, at most once per 24 hours per instance, the expiry dates that SASComm reports for
 * licensed products. It keeps one AvisoSistema record with identifier SYS_LICENSASAS. The record
 * is deleted when no product is within the threshold, which comes from the parameter
 * global.dias.msg.licenca.sas. When some products are within it and no record exists, one is
 * created listing them. ultimaExecucao is set only at the end of a complete pass. If the dates
 * cannot be read, the method returns early, so the next call runs again.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

public class LicencaSASAviso implements IAvisoSistema {
  private final String ID_AVISO = "SYS_LICENSASAS";

  /**
   * Equals 24 hours. shouldBeRun compares against the literal 1440L rather than this constant.
   */
  private static final long INTERVALO_MINUTOS = 1440L;

  /**
   * The truncation below uses the literal 2000, matching this value.
   */
  private static final int DESCRICAO_MAXLENGTH = 2000;

  /**
   * Per instance and null until the first complete pass, so a new instance always runs.
   */
  private Timestamp ultimaExecucao;

  @Override
  public void executar() throws Exception {
    JapeSession.SessionHandle sessionHandle = null;
    if (!shouldBeRun())
      return;
    try {
      sessionHandle = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      FinderWrapper finderAviso = new FinderWrapper("AvisoSistema", "this.IDENTIFICADOR = ?", new Object[] { "SYS_LICENSASAS" });
      // The parameter is cast to BigDecimal. If it is null, intValue throws a NullPointerException
      // and the timestamp is not updated.
      BigDecimal numDias = (BigDecimal)MGECoreParameter.getParameter("global.dias.msg.licenca.sas");
      int numDiasMostraTela = numDias.intValue();
      long now = System.currentTimeMillis();
      SimpleDateFormat formater = new SimpleDateFormat("dd/MM/yyyy");
      Map<String, Date> expireProduct = SASComm.getExpireDates();
      if (expireProduct == null) {
        System.out.println("Erro ao executar rotina de verificação (aviso de sistema) de licenças de módulos (SAS), não foi possível obter lista de licenças.");
        return;
      }
      StringBuilder descricaoHtml = new StringBuilder();
      int qtdExpirando = 0;
      for (String descrProd : expireProduct.keySet()) {
        Date expire = expireProduct.get(descrProd);
        // A product is listed when this day count is below the threshold. With a threshold of 15,
        // a count of 10 is listed and a count of 15 is not.
        int dif = TimeUtils.getDifference(new Timestamp(expire.getTime()), new Timestamp(now), false);
        if (dif < numDiasMostraTela) {
          descricaoHtml.append("<br/><br/><b>Produto: </b>");
          descricaoHtml.append(descrProd);
          descricaoHtml.append("<br/><b>Data: </b>");
          descricaoHtml.append(formater.format(expire));
          descricaoHtml.append("<br/><b>Dias: </b>");
          descricaoHtml.append(dif);
          qtdExpirando++;
        }
      }
      // With no product inside the threshold, any stored notice is deleted.
      if (qtdExpirando == 0) {
        dwfFacade.removeByCriteria(finderAviso);
      } else {
        String titulo = null;
        // The count is known only after the loop, so the title is chosen and the introduction is
        // inserted at position 0 at this point.
        if (qtdExpirando == 1) {
          titulo = "Um módulo do sistema está com a licença prestes a expirar ou já expirada.";
          descricaoHtml.insert(0, "Isto pode fazer com que alguns itens de menu e telas do sistemas fiquem indisponíveis. Informações sobre a licença:");
        } else {
          titulo = "Alguns módulos do sistema estão com a licença prestes a expirar ou já expiradas.";
          descricaoHtml.insert(0, "Isto pode fazer com que alguns itens de menu e telas do sistemas fiquem indisponíveis. Detalhes das licenças:");
        }
        DynamicVO avisoVO = null;
        try {
          Collection<DynamicVO> avisos = dwfFacade.findByDynamicFinderAsVO(finderAviso);
          if (avisos.size() > 0)
            avisoVO = avisos.iterator().next();
        } catch (Exception exception) {}
        if (avisoVO == null) {
          avisoVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("AvisoSistema");
          avisoVO.setProperty("TITULO", titulo);
          // Keeps the first 1997 characters and appends "...", giving exactly 2000. For example, a
          // 2500-character text becomes 1997 characters plus "...".
          if (descricaoHtml.length() > 2000)
            descricaoHtml.replace(1997, descricaoHtml.length(), "...");
          avisoVO.setProperty("DESCRICAO", descricaoHtml.toString());
          avisoVO.setProperty("SOLUCAO", "O administrador do sistema deve entrar em contato com fornecedor do sistema com o consultor responsável e solicitar uma nova licença.");
          avisoVO.setProperty("TIPO", "S");
          avisoVO.setProperty("IDENTIFICADOR", "SYS_LICENSASAS");
          avisoVO.setProperty("IMPORTANCIA", IAvisoSistema.Importancia.ALTA.getValue());
          dwfFacade.createEntity("AvisoSistema", (EntityVO)avisoVO);
        }
      }
      // Recorded only when the pass completes, including when the notice was deleted.
      this.ultimaExecucao = new Timestamp(System.currentTimeMillis());
    } finally {
      JapeSession.close(sessionHandle);
    }
  }

  private boolean shouldBeRun() {
    // Runs on the first call of an instance.
    if (this.ultimaExecucao == null)
      return true;
    // Runs only when more than 1440 minutes have passed, so a gap of exactly 1440 minutes does not
    // trigger a run.
    if (TimeUtils.getDifferenceInMinutes(this.ultimaExecucao, new Timestamp(
          System.currentTimeMillis())) > 1440L)
      return true;
    return false;
  }
}
