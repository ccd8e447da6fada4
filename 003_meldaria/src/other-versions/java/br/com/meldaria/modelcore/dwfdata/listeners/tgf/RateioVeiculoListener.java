/*
 * Validates vehicle-related records before insert and update. It applies the same result-center
 * and nature checks as the plain record listener, and adds a meter-reading check against the
 * linked Veiculo. The vehicle check runs only when the vehicle parameter is on and neither session
 * flag suppresses it.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import java.math.BigDecimal;

public class RateioVeiculoListener extends PersistenceEventAdapter {

  @Override
  public void beforeInsert(PersistenceEvent event) throws Exception {
    DynamicVO rateioVO = (DynamicVO) event.getVo();
    validaCentroResultado(rateioVO);
    validaNatureza(rateioVO);

    // Both session flags default to false, so the vehicle check runs whenever the parameter is
    // true, unless a caller has set confirmando.criterio.rateio or
    // nao.valida.afericao.nula.renegociacao in the session.
    Boolean rateioPorVeiculo = (Boolean) MGECoreParameter.getParameter("mge.usar.rateio.por.veiculo");
    boolean isCriteriaRateio = JapeSession.getPropertyAsBoolean("confirmando.criterio.rateio", "false");
    boolean validaAfericaoReneg = JapeSession.getPropertyAsBoolean("nao.valida.afericao.nula.renegociacao", Boolean.FALSE);
    if (rateioPorVeiculo && !isCriteriaRateio && !validaAfericaoReneg) {
      validaAfericao(rateioVO);
    }
  }

  @Override
  public void beforeUpdate(PersistenceEvent event) throws Exception {
    DynamicVO rateioVO = (DynamicVO) event.getVo();

    validaCentroResultado(rateioVO);
    validaNatureza(rateioVO);

    // Same gating as on insert, so an update is held to the same vehicle rule as a new record.
    Boolean rateioPorVeiculo = (Boolean) MGECoreParameter.getParameter("mge.usar.rateio.por.veiculo");
    boolean isCriteriaRateio = JapeSession.getPropertyAsBoolean("confirmando.criterio.rateio", "false");
    boolean validaAfericaoReneg = JapeSession.getPropertyAsBoolean("nao.valida.afericao.nula.renegociacao", Boolean.FALSE);
    if (rateioPorVeiculo && !isCriteriaRateio && !validaAfericaoReneg) {
      validaAfericao(rateioVO);
    }
  }

  private void validaNatureza(DynamicVO rateioVO) throws Exception {
    boolean exigeNatureza = (Boolean) MGECoreParameter.getParameter("fin.exige.natureza.financeiro");

    if ((exigeNatureza) && (rateioVO.asInt("CODNAT") == 0)) {
      String msg = "Erro no rateio. A Natureza deve ser informada.\n" + "O parâmetro 'EXIGNATCFR' está ligado.";
      throw new IllegalArgumentException(msg);
    }
  }

  private void validaCentroResultado(DynamicVO rateioVO) throws Exception {
    boolean exigeCentroResultado = (Boolean) MGECoreParameter.getParameter("fin.exige.centroresultado.financeiro");

    if ((exigeCentroResultado) && (rateioVO.asLong("CODCENCUS") == 0L)) {
      String msg = "Erro no rateio. O Centro de Resultado deve ser informado.\n" + "O parâmetro 'EXIGCRCFR' está ligado.";

      throw new IllegalArgumentException(msg);
    }
  }

  /**
   * Loads the vehicle by the record's CODVEICULO and fails only when all three conditions hold:
   * TIPOAFERICAO is "K" or "H", AFERICAO on the vehicle is "O", and the record's AFERICAO is zero.
   * A null value counts as zero here. For example, vehicle type "K", vehicle AFERICAO "O" and
   * record AFERICAO null throws, while the same vehicle with a record AFERICAO of 1500 returns
   * normally.
   */
  private void validaAfericao(DynamicVO rateioVO) throws Exception {
    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

    DynamicVO veiculoVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Veiculo", new Object[] {rateioVO.asBigDecimal("CODVEICULO")});
    String afericao = veiculoVO.asString("AFERICAO");
    String tipoAfericao = veiculoVO.asString("TIPOAFERICAO");
    // The early return is the negation of the failing case, so any vehicle that is not type K or
    // H, or not marked "O", always passes.
    if ((!"K".equals(tipoAfericao) && !"H".equals(tipoAfericao)) || !"O".equals(afericao)
        || BigDecimal.ZERO.compareTo(rateioVO.asBigDecimalOrZero("AFERICAO")) != 0)
      return;
    throw new IllegalArgumentException("Aferição é obrigatória para o veículo " + rateioVO.asBigDecimal("CODVEICULO"));
  }
}
