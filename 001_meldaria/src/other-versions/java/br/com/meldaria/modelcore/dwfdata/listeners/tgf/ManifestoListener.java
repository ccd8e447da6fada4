/*
 * Applies manifest rules around its persistence events. A delete first removes the
 * OcorrenciasManifesto rows of the same NUVIAG. An insert defaults NUMMDFE to zero, optionally
 * runs the queUFMDFE.sql check and validates the UFs. For trips with third-party documents, an
 * insert also enforces the unit rule and stamps DHEMISS. An update reruns only the UF and unit
 * checks whose fields it modifies.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class ManifestoListener extends PersistenceEventAdapter {

	@Override
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		// Runs before the manifest row is removed, so its occurrences go first.
		this.removeOcorrenciasManifesto(vo.asBigDecimal("NUVIAG"));
	}
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws MGEModelException {
		
		DynamicVO vo = (DynamicVO) event.getVo();
		
		JapeSession.SessionHandle hnd = null;
    	JdbcWrapper jdbcWrapper = null;
		try {
			
			if (vo.asBigDecimal("NUMMDFE") == null) {
				vo.setProperty("NUMMDFE", BigDecimal.ZERO);
			}			
			
			// The query runs only when the session property Valida.UnidadeFederativa is exactly
			// 'S'. Otherwise the handle and wrapper are still null when the finally block runs.
			if ("S".equals((String)JapeSession.getProperty(VALIDA_UF))){
				hnd = JapeSession.open();
		        hnd.setFindersMaxRows(-1);

		        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		        jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
		        jdbcWrapper.openSession();
		        
		        NativeSql sql = new NativeSql(jdbcWrapper);
		        
		        sql.loadSql(ManifestoListener.class, "queUFMDFE.sql");

	            // A missing NUVIAG or UFFINAL is sent to the query as zero rather than null.
	            sql.setNamedParameter("NUVIAG", vo.asBigDecimalOrZero("NUVIAG"));
	            sql.setNamedParameter("CODUF", vo.asBigDecimalOrZero("UFFINAL"));
	            
			    ResultSet rs = sql.executeQuery();

				// An empty result from queUFMDFE.sql refuses the insert with CORE_E03492.
				if (!rs.next()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03492", 
						 new Exception("Para estÃ¡ UF de descarregamento nÃ£o hÃ¡ notas nas Ordens de Carga."));
				}

			    rs.close();
			}
			
			validaUnidadeFederativa(vo);
			
			// The trip is read by primary key. CONTEMDOCTERC 'S' makes the unit rule apply and
			// sets the emission time to now, and this happens on insert only.
			DynamicVO viagemVO = (DynamicVO)EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Viagem", new Object[] {vo.asBigDecimal("NUVIAG")});
			if ("S".equals(viagemVO.asString("CONTEMDOCTERC"))) {
				validaUnidadeMedida(vo);
				vo.setProperty("DHEMISS", TimeUtils.getNow());
			}
		} catch (Exception e){
			// Every failure, including the SKError ones above, leaves through
			// MGEModelException.throwMe, which matches the narrower throws clause.
			MGEModelException.throwMe(e);		
		}finally{
			JdbcWrapper.closeSession(jdbcWrapper);
            JapeSession.close(hnd);
		}
		
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws MGEModelException {
		DynamicVO manifestoVO = (DynamicVO)event.getVo();
		// An update reads the trip through the related Viagem reference rather than a new
		// primary-key lookup.
		DynamicVO viagemVO = manifestoVO.asDymamicVO("Viagem");

		ModifingFields fields = event.getModifingFields();
		if (fields.isModifingAny("UFINICIAL,UFFINAL")) {
			validaUnidadeFederativa(manifestoVO);
		}
		
		if (fields.isModifing("UNMED") && "S".equals(viagemVO.asString("CONTEMDOCTERC"))) {
			validaUnidadeMedida(manifestoVO);
		}
	}
	
	private void removeOcorrenciasManifesto(BigDecimal nuViag) throws Exception {
		FinderWrapper finderOcorrencias = new FinderWrapper("OcorrenciasManifesto", "this.NUVIAG = ?", new Object[]{nuViag});
		EntityFacadeFactory.getDWFFacade().removeByCriteria(finderOcorrencias);
	}
	
	private void validaUnidadeFederativa(DynamicVO manifestoVO) throws MGEModelException {
		// Both UFs are required only while the manual MDF-e inclusion session flag is 'S', with a
		// default of 'N'. If either UF is missing, CORE_E03493 is raised.
		if ("S".equals((String)JapeSession.getProperty(INCLUSAO_MANUAL_MDFE, "N")) && 
	         (manifestoVO.asBigDecimal("UFINICIAL") == null || manifestoVO.asBigDecimal("UFFINAL") == null)) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03493", 
				new MGEModelException("Para lançamento manual do MDF-e, é obrigatório informar a 'UF de Coleta' e a 'UF de Descarregamento'."));
		}
	}
	
	private void validaUnidadeMedida(DynamicVO manifestoVO) throws MGEModelException {
		// UNMED must be exactly the string '01'; null or any other value raises CORE_E03494.
		if (!"01".equals(manifestoVO.asString("UNMED"))) {
			throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E03494", 
			new MGEModelException("Quando o campo 'Contém documentos de terceiro?' da Viagem estiver marcado, a 'Unidade de Medida' deve ser igual a 'KG'."));	
		}
	}
	
	/**
	 * These are the session property keys that the insert check and the UF check read from
	 * JapeSession.
	 */
	private static final String VALIDA_UF = "Valida.UnidadeFederativa";
	private static final String INCLUSAO_MANUAL_MDFE = "br.com.meldaria.inclusao.manual.mdfe";
}
