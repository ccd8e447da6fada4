/*
 * Checks rule certifications before they are saved. On insert it can assign SEQUENCIA from the
 * numbering routine, validates user-type rows that filter, and sets FILTRAR to N when the linked
 * rule has a secondary instance. On update it validates only user-type rows whose FILTRAR is
 * changing.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import javax.ejb.FinderException;

public class CertificacaoRegraListener extends PersistenceEventAdapter 
{
	private static final String USUARIO = "U";

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		boolean insereSequencia = false;
		DynamicVO certRegraVO = (DynamicVO) event.getVo();

		if (JapeSession.getProperty("insert.sequencia") != null)
		{
			// Only the exact string "true" turns sequencing on; any other value, or no property,
			// leaves SEQUENCIA as supplied.
			insereSequencia = "true".equals((String) JapeSession.getProperty("insert.sequencia"));
		}

		if (insereSequencia)
		{
			certRegraVO.setProperty("SEQUENCIA", ComercialUtils.pegaCodigoTGFNUM("SEQUENCIA", "CertificacaoRegra", "TGFCER"));
		}

		if(USUARIO.equals(certRegraVO.asString("TIPO")) && "S".equals(certRegraVO.asString("FILTRAR"))) {
			validarVisualizacaoRegras(certRegraVO);
		}
		// This lookup runs for every row. A user row with FILTRAR S and a secondary instance has
		// already thrown above, so the reset to N reaches only other rows.
		DynamicVO regraVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Regras", new Object[]{certRegraVO.asBigDecimal("CODREGRA")});
		if (StringUtils.getEmptyAsNull(regraVO.asString("INSTSEC"))!=null) {
			certRegraVO.setProperty("FILTRAR","N");
		}
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();

		if(USUARIO.equals(vo.asString("TIPO")) && event.getModifingFields().isModifing("FILTRAR")){
			validarVisualizacaoRegras(vo);
		}
	}

	/**
	 * Throws CORE_E04457 when the rule has a non-empty INSTSEC and the row has FILTRAR S. If the
	 * rule is not found, the check ends without error.
	 */
	private void validarVisualizacaoRegras(DynamicVO vo) throws Exception{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		try {
			DynamicVO regraVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Regras", new Object[]{vo.asBigDecimal("CODREGRA")});
			if (StringUtils.getEmptyAsNull(regraVO.asString("INSTSEC"))!=null && "S".equals(vo.asString("FILTRAR"))) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04457",
						new Exception(String.format("No  possvel marcar o campo 'No Visualizar', pois a regra \"%s - %s\" possui 'Instncia Secundria' informada.",vo.asBigDecimal("CODREGRA"),regraVO.asString("DESCRREGRA"))));
			}
		} catch (FinderException ex) {
		}
	}

}
