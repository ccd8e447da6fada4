/*
 * Validates and maintains MetaGestaoIndicadores records through their lifecycle. Delete is refused
 * while other metas depend on the meta; otherwise its child rows and break rows are removed first.
 * Insert and update check the parent, check for cyclic references in the expression fields and
 * call validaEntidadeQuebra through MetasGestaoIndicadoresHelper. Update also reruns the exercise
 * helper when PERIODICIDADE changes, recomputes DHPROXATUAL and pushes every modified field to the
 * break metas linked in QuebraMetaLigacoes. After a record copy, the new meta gets duplicates of
 * the origin's FaixaFarol, MetaExercicio and ParametroMeta rows.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tmi;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.MetasGestaoIndicadoresHelper;
import br.com.meldaria.modelcore.util.AtualizadorMetasUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MetaGestaoIndicadoresListener extends PersistenceEventAdapter {
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO metVO = (DynamicVO) event.getVo();
		
		BigDecimal nuMet = metVO.asBigDecimal("NUMET");
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// Deletion is refused when any other meta depends on this one, and the error lists their
		// numbers.
		List<BigDecimal> metasDependentes = MetasGestaoIndicadoresHelper.getListDependentes(nuMet, dwfEntityFacade);
		if (metasDependentes.size() > 0) {
			StringBuffer listaDependentes = new StringBuffer();
			for (BigDecimal nuMetDependente : metasDependentes) {
				listaDependentes.append(nuMetDependente);
				listaDependentes.append(", ");
			}
			// Drops the trailing separator left by the loop, so "12, 15, " becomes "12, 15". The
			// list is non-empty here, so at least two characters exist.
			listaDependentes.delete(listaDependentes.length() - 2, listaDependentes.length());
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01742",
					new Exception("A meta " + nuMet + " não pode ser excluída porque a(s) seguinte(s) meta(s) depende(m) dela: " + listaDependentes.toString()));
		}
		
		// limpa tabelas filhas
		String whereMeta = "this.NUMET = ?";
		Object[] paramMeta = new Object[] {nuMet};
		// Child rows keyed by NUMET are removed before the meta itself is deleted.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("MetaExercicio", whereMeta, paramMeta));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("FaixaFarol", whereMeta, paramMeta));
		dwfEntityFacade.removeByCriteria(new FinderWrapper("ParametroMeta", whereMeta, paramMeta));
		
		/* Sera excluido todas as quebras de meta */
		dwfEntityFacade.removeByCriteria(new FinderWrapper("QuebraItensMeta", "this.NUMETBASE = ?", paramMeta));
		// Break items and break parameters point to this meta through NUMETBASE rather than NUMET.
		dwfEntityFacade.removeByCriteria(new FinderWrapper("ParametrosDaQuebraDaMeta", "this.NUMETBASE = ?", paramMeta));
		
		// Drops any cached last update error for this meta from the static map in
		// AtualizadorMetasUtil.
		cleanErrorsAtualizadorMetas(nuMet);
	}

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO metVO = (DynamicVO) event.getVo();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		// A new meta cannot take as parent a meta that has breaks.
		validaPaiComQuebras(metVO, dwfEntityFacade);
		
		Map<BigDecimal, DynamicVO> cacheMetasVO = new HashMap<BigDecimal, DynamicVO>();
		// Both cycle checks share cacheMetasVO, so metas loaded by the first are reused by the
		// second. The first passes no field list; the second passes the four expression fields.
		MetasGestaoIndicadoresHelper.validaReferenciasCiclicas(metVO, null, cacheMetasVO, dwfEntityFacade);
		MetasGestaoIndicadoresHelper.validaReferenciasCiclicas(metVO,
				new String[] { "EXPVALPREVPER", "EXPVALPREVACUM", "EXPVALREALPER", "EXPVALREALACUM" }, cacheMetasVO, dwfEntityFacade);
				
		MetasGestaoIndicadoresHelper.validaEntidadeQuebra(metVO);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO metVO = (DynamicVO) event.getVo();
		
		BigDecimal nuMet = metVO.asBigDecimal("NUMET");
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		Map<BigDecimal, DynamicVO> cacheMetasVO = new HashMap<BigDecimal, DynamicVO>();
		
		// The parent and parent-cycle checks run only when NUMETPAI is among the modified fields.
		if (event.getModifingFields().containsKey("NUMETPAI")) {
			validaPaiComQuebras(metVO, dwfEntityFacade);
			MetasGestaoIndicadoresHelper.validaReferenciasCiclicas(metVO, null, cacheMetasVO, dwfEntityFacade);
		}
		// A meta with CODINSTQUEBRA set is rejected if any meta names it as NUMETPAI. This runs on
		// every update, not only when CODINSTQUEBRA changes.
		if (metVO.getProperty("CODINSTQUEBRA") != null) {
			Collection<DynamicVO> metasFilhas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
		            "MetaGestaoIndicadores", "this.NUMETPAI = ?", new Object[]{metVO.asBigDecimal("NUMET") }));
			if (!metasFilhas.isEmpty()){
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01494",
						new Exception("Não é possível incluir quebras em uma meta pai"));
			}
		}

		// Expressions are checked again for cycles when any of the four expression fields or
		// PERIODICIDADE changes.
		if (event.getModifingFields().isModifingAny("EXPVALPREVPER,EXPVALPREVACUM,EXPVALREALPER,EXPVALREALACUM") || event.getModifingFields().containsKey("PERIODICIDADE")) {
			MetasGestaoIndicadoresHelper.validaReferenciasCiclicas(metVO,
					new String[] { "EXPVALPREVPER", "EXPVALPREVACUM", "EXPVALREALPER", "EXPVALREALACUM" }, cacheMetasVO, dwfEntityFacade);
		}
		
		// On a periodicity change, dependent metas are validated first, then every RealizadoMeta
		// row of this NUMET is deleted. The helper is then rerun for each existing MetaExercicio,
		// using its ExercicioGestaoIndicadores reference.
		if (event.getModifingFields().containsKey("PERIODICIDADE")) {
			MetasGestaoIndicadoresHelper.validaPeriodicidadeMetasDependentes(metVO, cacheMetasVO, dwfEntityFacade);
			
			dwfEntityFacade.removeByCriteria(new FinderWrapper("RealizadoMeta", "this.NUMET = ?", new Object[] { nuMet }));
			
			Collection<?> exerciciosMeta = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
		            "MetaExercicio", "this.NUMET = ?", new Object[]{metVO.asBigDecimal("NUMET") }));
			Iterator<?> ite = exerciciosMeta.iterator();
	
			while (ite.hasNext()) {
				DynamicVO mxeVO = (DynamicVO) ite.next();
				MetasGestaoIndicadoresHelper.geraPrevistosMetaNoExercicio(metVO, mxeVO.asDymamicVO("ExercicioGestaoIndicadores"));
			}
		}

		// DHPROXATUAL is set on the VO that is still being saved, since this is a before-update
		// hook.
		if (event.getModifingFields().containsKey("PERIODICIDADEATU") || event.getModifingFields().containsKey("HORARIOATU")) {
			agendarProximaAtualizacao(metVO);
		}
		if (event.getModifingFields().containsKey("CODINSTQUEBRA")) {
			MetasGestaoIndicadoresHelper.validaEntidadeQuebra(metVO);
		}
		
		//MAPEAR QUEBRAS LIGACOES
		Collection<DynamicVO> quebraMetaLigacoes = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("QuebraMetaLigacoes",
				"this.NUMETBASE = ?", new Object[] { metVO.asBigDecimal("NUMET") }));
		// Every break meta linked to this base receives the modified fields and is then saved
		// through saveEntity.
		for (DynamicVO dynamicVO : quebraMetaLigacoes) {
			PersistentLocalEntity entity = null;
			entity = dwfEntityFacade.findEntityByPrimaryKey("MetaGestaoIndicadores",
					new Object[] { dynamicVO.asBigDecimal("NUMETQUEBRA") });
			DynamicVO metaGestaoCurrent = (DynamicVO) entity.getValueObject();
			
			/* Se for alterado o grupo da unidade de negocio que será feita a quebra , sera alterado a quebra de meta da unidade de negocio inserida no item da meta que será feita a quebra  */
			for (String modField : event.getModifingFields().keySet()) {
				// CODUNG is copied only when the break item's CODUNG is empty; a break item with
				// its own CODUNG keeps it.
				if ("CODUNG".equals(modField)) {
					PersistentLocalEntity entityItemQuebra = null;
					entityItemQuebra = dwfEntityFacade.findEntityByPrimaryKey("QuebraItensMeta",
							new Object[] { dynamicVO.asBigDecimal("NUMETBASE"), dynamicVO.asBigDecimal("CODQUEBRA") });
					DynamicVO metaItemQuebra = (DynamicVO) entityItemQuebra.getValueObject();
					if (metaItemQuebra.getProperty("CODUNG") == null) {
						metaGestaoCurrent.setProperty("CODUNG", event.getModifingFields().getNewValue(modField));
					}
				} else if ("DESCRICAO".equals(modField)) {
					// Break descriptions get a suffix. For example, the description "Vendas" with
					// NOMEINSTAQUEBRA "Filial" and CODQUEBRA 3 becomes "Vendas (Filial 3)".
					String newDescription = event.getModifingFields().getNewValue(modField) 
							+ " (" + metVO.getProperty("NOMEINSTAQUEBRA") + " " + dynamicVO.asBigDecimal("CODQUEBRA") + ")";
					metaGestaoCurrent.setProperty(modField, newDescription);
				} else {
					metaGestaoCurrent.setProperty(modField, event.getModifingFields().getNewValue(modField));
				}
			}
			dwfEntityFacade.saveEntity("MetaGestaoIndicadores", (EntityVO) metaGestaoCurrent);
		}
		
		cleanErrorsAtualizadorMetas(nuMet);
	}
	
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {

		// Acts only when the session marks a record copy. The origin key comes from a session
		// property, and nothing is duplicated when it is absent.
		if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
			BigDecimal nuMetOrigem = JapeSession.getPropertyAsBigDecimal("copied.record.pk.field:NUMET");
			BigDecimal nuMetDest = ((DynamicVO)event.getVo()).asBigDecimal("NUMET");
			if (nuMetOrigem != null) {
				duplicaRelacionamento("FaixaFarol", nuMetOrigem, nuMetDest);
				duplicaRelacionamento("MetaExercicio", nuMetOrigem, nuMetDest);
				duplicaRelacionamento("ParametroMeta", nuMetOrigem, nuMetDest);
			}
		}
	}
	
	private void duplicaRelacionamento(String entityName, BigDecimal nuMetOrigem, BigDecimal nuMetDest) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		
		// The origin meta is reloaded so that its child collection named entityName can be read.
		DynamicVO metVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores",
				new Object[] { nuMetOrigem });
		
		Collection<EntityVO> destino = (Collection) metVO.asCollection(entityName);
		// Each child has its references cleared and NUMET pointed at the new meta before it is
		// created as a new entity.
		for (EntityVO destinoVO : destino) {
			((DynamicVO) destinoVO).clearReferences();
			((DynamicVO) destinoVO).setProperty("NUMET", nuMetDest);
			dwfFacade.createEntity(entityName, destinoVO);
		}
	}
	
	/**
	 * @param nuMeta numero da meta alterada
	 */
	private void cleanErrorsAtualizadorMetas(BigDecimal nuMeta) {
		// ultimoErroPorMetas is a static map shared across calls, and nothing is removed when the
		// key is absent.
		if (AtualizadorMetasUtil.ultimoErroPorMetas.containsKey(nuMeta)) {
			AtualizadorMetasUtil.ultimoErroPorMetas.remove(nuMeta);
		}
	}
	
	private void agendarProximaAtualizacao(DynamicVO metVO) {
		// PERIODICIDADEATU selects the schedule: 2 weekly, 3 fortnightly, 4 monthly, 5 Sundays,
		// anything else daily. HORARIOATU is read as HHMM.
		int periodicidadeAtualizacao = metVO.asInt("PERIODICIDADEATU");
		int horarioAtualizacao = metVO.asInt("HORARIOATU");
		
		Calendar proxAtualizacao = new GregorianCalendar();
		proxAtualizacao.setTimeInMillis(TimeUtils.getToday());
		
		switch (periodicidadeAtualizacao) {
			case 2: // Semanal
			{
				// Advances day by day until DAY_OF_WEEK_IN_MONTH changes, which happens on days 8,
				// 15, 22, 29 and the 1st. From the 10th, the next run is the 15th.
				int semana = proxAtualizacao.get(Calendar.DAY_OF_WEEK_IN_MONTH);
				while (semana == proxAtualizacao.get(Calendar.DAY_OF_WEEK_IN_MONTH)) {
					proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
				}
				
				break;
			}
			case 3: // Quinzenal
			{
				// Days 1-15 give 0 and days 16-31 give 1. From the 10th the next run is the 16th;
				// from the 20th it is the 1st of the next month.
				int quinzena = proxAtualizacao.get(Calendar.DAY_OF_MONTH) / 16;
				while (quinzena == proxAtualizacao.get(Calendar.DAY_OF_MONTH) / 16) {
					proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
				}
				break;
			}
			case 4: // Mensal
			{
				// Moves to the month end given by TimeUtils.getMonthEnd, then one day further,
				// into the next month.
				proxAtualizacao.setTimeInMillis(TimeUtils.getMonthEnd(proxAtualizacao.getTimeInMillis()));
				proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
				break;
			}
			case 5: //Domingos
			{
				// A Sunday start is first pushed by one day, so the result is always a later
				// Sunday and never today.
				if (proxAtualizacao.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
					proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
				}
				while (proxAtualizacao.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
					proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
				}
				break;
			}
			default: // Diário
				proxAtualizacao.add(Calendar.DAY_OF_MONTH, 1);
				break;
		}
		
		// For example, 1430 gives 14:30. A value of 0 or less keeps the time of day taken from
		// TimeUtils.getToday.
		if (horarioAtualizacao > 0) {
			int horas = horarioAtualizacao / 100;
			int minutos = horarioAtualizacao % 100;
			
			proxAtualizacao.set(Calendar.HOUR_OF_DAY, horas);
			proxAtualizacao.set(Calendar.MINUTE, minutos);
		}
		
		metVO.setProperty("DHPROXATUAL", new Timestamp(proxAtualizacao.getTimeInMillis()));
	}
	
	/**
	 * The check runs only when NUMETPAI is set. The parent must exist, because its CODINSTQUEBRA
	 * is read directly.
	 */
	private void validaPaiComQuebras(DynamicVO metVO, EntityFacade dwfEntityFacade) throws Exception {
		if (metVO.asBigDecimal("NUMETPAI") != null) {
			DynamicVO metPaiVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MetaGestaoIndicadores",
					new Object[] { metVO.asBigDecimal("NUMETPAI") });
			
			if (metPaiVO.getProperty("CODINSTQUEBRA") != null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01494",
						new Exception("Não é possível definir como \"Meta Pai\" uma meta tenha quebras"));
			}
		}
	}

}
