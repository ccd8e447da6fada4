/*
 * Validates cascade approval rules before insert and update. Two checks run. First, TIPO and
 * CODUSULIB must agree: type U requires an approving user, and other types forbid one. Second, a
 * given approving user must have authority, checked through LiberacaoHelper, for the EVENTO at the
 * VLRMAX value. On update, each check runs only when one of its own fields changes.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tsi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.eventos.liberacao.LiberacaoHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;

public class LiberacaoCascataListener extends PersistenceEventAdapter{

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarUsuarioLiberador(vo);
		validarAlcadaUsuario(event);
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modifingFields = event.getModifingFields();
		
		// CODUSULIB appears in both field lists, so changing it runs both checks.
		if(modifingFields.isModifingAny("TIPO,CODUSULIB")){
			validarUsuarioLiberador(vo);
		}
		
		if(modifingFields.isModifingAny("VLRMAX,CODUSULIB")){
			validarAlcadaUsuario(event);
		}
	}
	
	private void validarAlcadaUsuario(PersistenceEvent event) throws Exception{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO vo = (DynamicVO) event.getVo();
		// A missing CODUSULIB reads as zero, meaning no approving user, so the authority check is
		// skipped.
		BigDecimal codUsuLib = vo.asBigDecimalOrZero("CODUSULIB");
		if(codUsuLib.intValue() != 0 && !LiberacaoHelper.usuarioPossuiAlcada(event.getJdbcWrapper(), codUsuLib, vo.asInt("EVENTO"), vo.asBigDecimal("VLRMAX"))){
			// The user is loaded only to put NOMEUSU in the message. For example, user 5 lacking
			// authority for event 10 at 1500 yields CORE_E01316, naming both and formatting the
			// value with two decimals.
			DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuLib});
			throw SKError.registry(TSLevel.ERROR, "CORE_E01316", new PersistenceException("O usuário " + codUsuLib + " - " + usuarioVO.asString("NOMEUSU") + " não possui alçada para o evento " + vo.asBigDecimal("EVENTO") + " com o valor de " + BigDecimalUtil.formatCurrency(vo.asBigDecimal("VLRMAX"), 2)));
		}
	}
	
	private void validarUsuarioLiberador(DynamicVO vo) throws Exception{
		// Zero here means no approving user, matching the zero test in validarAlcadaUsuario.
		int codUsuLib = vo.asInt("CODUSULIB");
		String tipo = vo.asString("TIPO");
		// For example, TIPO U with CODUSULIB 0 fails with CORE_E01318, while any other TIPO with
		// CODUSULIB 7 fails with CORE_E01317.
		if("U".equals(tipo) && codUsuLib == 0)
			throw SKError.registry(TSLevel.ERROR, "CORE_E01318", new PersistenceException("Quando o Tipo for \"Usuário\" é necessário informar um \"Usuário Aprovação\" válido."));
		
		if(!"U".equals(tipo) && codUsuLib != 0)
			throw SKError.registry(TSLevel.ERROR, "CORE_E01317", new PersistenceException("Quando o Tipo for diferente de \"Usuário\" não pode ser informado o \"Usuário Aprovação\"."));
	}
}
