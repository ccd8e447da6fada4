/*
 * Adds a notice once per HTTP session when SASComm reports its version as outdated. A session
 * attribute keyed by SYS_VALIDACAOVERSAOSAS marks the check as done. It is set both when the
 * version is current and after the notice is queued, so later calls in the same session return at
 * once. The notice carries an HTML description and a solution with a download link. It goes into
 * the per-session list kept by AvisoSistemaHelper rather than to AvisoSistemaService.
 */
package br.com.meldaria.modelcore.facades.avisossistema;

import br.com.meldaria.modelcore.profile.ApplicationProfileManager;
import br.com.meldaria.sascomm.SASComm;
import br.com.meldaria.ws.ServiceContext;

public class AvisoVersaoSASCtx implements IAvisoSistemaCtx
{
  private static final String ID_AVISO = "SYS_VALIDACAOVERSAOSAS";

  public void executar(ServiceContext ctx)
    throws Exception
  {
    // Any non-null value under the key counts as already checked; the stored value itself is never
    // read.
    if (ctx.getHttpRequest().getSession().getAttribute("SYS_VALIDACAOVERSAOSAS") != null) {
      return;
    }

    if (!SASComm.isSASDesatualizado()) {
      ctx.getHttpRequest().getSession().setAttribute("SYS_VALIDACAOVERSAOSAS", Boolean.valueOf(true));
      return;
    }

    AvisoSistemaHelper.AvisoSistema aviso = new AvisoSistemaHelper.AvisoSistema();
    aviso.setTitulo("O SAS está desatualizado ");

    StringBuilder descricaoHtml = new StringBuilder();
    descricaoHtml.append("Esta versão do sistema requer o SAS ");
    descricaoHtml.append(SASComm.SAS_REQUIRED_VERSION);
    descricaoHtml.append(" ou superior.<br/>Algumas rotinas do sistema tais como faturamento, movimentação financeira e lançamento de notas/pedidos poderão ser bloqueadas.<br/>");
    descricaoHtml.append("<br/><b>Este problema precisa ser resolvido imediatamente.</b><br/><br/>");
    aviso.setDescricao(descricaoHtml.toString());
    aviso.setIdentificador("SYS_VALIDACAOVERSAOSAS");
    aviso.setImportancia(IAvisoSistema.Importancia.ALTISSIMA.intValue());

    StringBuilder solucaoStb = new StringBuilder();
    solucaoStb.append("O download da versão ");
    solucaoStb.append(SASComm.SAS_REQUIRED_VERSION);
    solucaoStb.append(" ou maior pode ser feito na <a target='_blank' href='");
    // The profile picks which download link the solution text points to.
    if (ApplicationProfileManager.getInstance().isMeldariaW())
      solucaoStb.append("http://downloads.product-a.example/#SAS");
    else {
      solucaoStb.append("http://downloads.product-b.example/#SASB");
    }
    solucaoStb.append("'>Central de Downloads</a>");
    solucaoStb.append("<br/>Por favor, avise o administrador do sistema.");
    aviso.setSolucao(solucaoStb.toString());

    AvisoSistemaHelper.addAvisoSessao(aviso, ctx.getHttpRequest().getSession());

    // Set after addAvisoSessao so the notice is queued only once per session; without it every
    // call would append another copy.
    ctx.getHttpRequest().getSession().setAttribute("SYS_VALIDACAOVERSAOSAS", Boolean.valueOf(true));
  }

  public static void main(String[] args)
    throws Exception
  {
  }
}
