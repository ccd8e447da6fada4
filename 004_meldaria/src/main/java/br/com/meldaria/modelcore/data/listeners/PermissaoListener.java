package br.com.meldaria.modelcore.data.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.bia.v4.BiaUtils;
import br.com.meldaria.modelcore.data.vo.PermissaoVO;
import br.com.meldaria.modelcore.evo.smartcard.SmartCardsHelper;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Normalizes permission rows before they are written and records user changes to card access.
 * Insert and update rewrite the hex access bitmap so that include rights bring query rights with
 * them, and they set the version to 2. They also mark the card suggestion as changed by the user
 * and request BIA synchronization for resource ids containing nuDsb. Delete does only the last
 * two, and it treats the access as revoked.
 */
public class PermissaoListener extends PersistenceEventAdapter {

  @Override
  public void beforeInsert(PersistenceEvent event) throws Exception {
  	PermissaoVO vo = (PermissaoVO)event.getVo();
  	// acesso must be a non-null hex string, or new BigInteger throws; the result is written back
  	// as lowercase hex without leading zeros.
  	vo.setAcesso(forcarAcessoConsulta(new BigInteger(vo.getAcesso(), 16)));
  	vo.setVersao(BigDecimalUtil.valueOf(2L));
  	analisarAlteracaoCartaoEvo(vo, false);
  	invalidateBiaCache(vo.getIdAcesso());
  }

  @Override
  public void beforeUpdate(PersistenceEvent event) throws Exception {
  	PermissaoVO vo = (PermissaoVO)event.getVo();
  	vo.setAcesso(forcarAcessoConsulta(new BigInteger(vo.getAcesso(), 16)));
  	vo.setVersao(BigDecimalUtil.valueOf(2L));
  	// The modified fields are marked for reevaluation after acesso and versao were rewritten
  	// above.
  	event.getModifingFields().setReavaliate(true);
  	analisarAlteracaoCartaoEvo(vo, false);
  	invalidateBiaCache(vo.getIdAcesso());
  }
  
  @Override
  public void beforeDelete(PersistenceEvent event) throws Exception {
    PermissaoVO vo = (PermissaoVO)event.getVo();
    analisarAlteracaoCartaoEvo(vo, true);
    invalidateBiaCache(vo.getIdAcesso());
  }
  
  private void analisarAlteracaoCartaoEvo(PermissaoVO vo, boolean isDelete) throws Exception {
    // A change made while the job's session property is TRUE is not recorded as a user change; an
    // absent property or any other value counts as one.
    boolean changedByUser = !Boolean.TRUE.equals(JapeSession.getProperty("br.com.meldaria.mge.evo.SugestaoCardsEvoJob"));
    
    if (changedByUser && SmartCardsHelper.isCard(vo.getIdAcesso())) {
      atualizaAcessoComoAlteradoPeloUsuario(vo.getIdAcesso(), vo.getCodUsu(), vo.getAcesso(), isDelete);
    }
  }
  
  private void atualizaAcessoComoAlteradoPeloUsuario(String resourceID, BigDecimal codUsu, String acesso, boolean isDelete) throws Exception {
    JapeWrapper acessoCartaoEvoDAO = JapeFactory.dao("SugestaoAcessoCartaoEvo");
    
    // The suggestion row is keyed by resource id and user code; an existing row is updated,
    // otherwise a new row is created with LIBERADO S.
    DynamicVO acessoCartaoEvoVO = acessoCartaoEvoDAO.findByPK(new Object[]{resourceID, codUsu});
    
    if (acessoCartaoEvoVO != null) {
      // LIBERADO becomes N on delete or when the bitmap grants no access, and S otherwise.
      boolean withoutAccess = isDelete || !MGEAuthorizationManager.hasAnyAccessByBitMap(acesso);
      ((FluidUpdateVO)acessoCartaoEvoDAO.prepareToUpdate(acessoCartaoEvoVO)
          .set("LIBERADO", withoutAccess ? "N" : "S")
          .set("ALTERADOPELOUSUARIO", "S"))
          .update();
    } else {
      ((FluidCreateVO)((FluidCreateVO)((FluidCreateVO)acessoCartaoEvoDAO.create()
          .set("RESOURCEID", resourceID))
          .set("CODUSU", codUsu)
          .set("LIBERADO", "S"))
          .set("ALTERADOPELOUSUARIO", "S"))
          .save();
    }
  }

  /**
   * If the include domain started at bit 0 and the query domain at bit 8, hex 1 gets bit 8 set and
   * bit 10 cleared, giving 101. Hex 4 has include bit 2 set and bit 8 clear, so bit 10 is set,
   * giving 404.
   */
  private String forcarAcessoConsulta(BigInteger bitmapAccess) {
    int iniDomIncluir = MGEAuthorizationManager.getInicioDominioPadrao(1);
    int iniDomConsultar = MGEAuthorizationManager.getInicioDominioPadrao(4);
    
    // Se tem permissão de incluir, força também a consulta
    if (bitmapAccess.testBit(iniDomIncluir + 0)) {
      bitmapAccess=bitmapAccess.setBit(iniDomConsultar + 0);
      bitmapAccess=bitmapAccess.clearBit(iniDomConsultar + 2);
    }
    
    // Se tem o bit 2 do domínio de incluir e ainda não tem de consultar, marca o bit 2 do domínio de consulta
    if (bitmapAccess.testBit(iniDomIncluir + 2) && !bitmapAccess.testBit(iniDomConsultar + 0)) {
      bitmapAccess=bitmapAccess.setBit(iniDomConsultar + 2);
    }
    
    return bitmapAccess.toString(16);
  }
  
  private void invalidateBiaCache(String resourceId) throws Exception {
		// Only resource ids containing nuDsb request BIA resynchronization; resourceId must not be
		// null.
		if (resourceId.indexOf("nuDsb") > -1) {
			BiaUtils.updateShouldSynchronize(true);
		}
  }

}
