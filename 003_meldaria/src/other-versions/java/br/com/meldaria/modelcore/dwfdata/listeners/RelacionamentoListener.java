/*
 * Guards and keeps up relationship records. Inserts and updates check that the referenced NUMOS
 * exists in TCSOSE and stamp DTALTER. Updates and deletes by someone other than the row's CODUSU
 * are limited by rules that depend on session flags and parameters. When
 * com.telemarketing.envia.aviso is on, inserirAlterarMensagemAviso creates, refreshes or drops a
 * system notice for the next scheduled call and stores its key in NUAVISO, and deletes outside
 * billing can remove that notice through removerAviso.
 */
package br.com.meldaria.modelcore.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.facades.avisossistema.IAvisoSistema;
import br.com.meldaria.modelcore.util.AutoLinkProcessor;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ParameterUtils;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.ejb.FinderException;

public class RelacionamentoListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		validarExistenciaOS(vo.asBigDecimal("NUMOS"));
		// A blank CODATENDENTE defaults to the session user, while an explicit value is kept.
		if (vo.getProperty("CODATENDENTE") == null)
			vo.setProperty("CODATENDENTE", (BigDecimal) JapeSessionContext.getProperty("usuario_logado"));
		vo.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		
		boolean envAvisoTelemarketing = (Boolean) MGECoreParameter.getParameter("com.telemarketing.envia.aviso");
		
		if(envAvisoTelemarketing) {
			this.inserirAlterarMensagemAviso(vo, event);
		}
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		
		DynamicVO newVO = (DynamicVO) event.getVo();
		DynamicVO oldVO = (DynamicVO) event.getOldVO();
		BigDecimal codUsuLog = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		BigDecimal codUsuBD = oldVO.asBigDecimal("CODUSU");
		EntityFacade dwfEntityFacade;
		// Owner and logged user are compared by intValue, so 5 and 5.00 count as the same user;
		// when they match, every permission branch is skipped.
		if (codUsuBD.intValue() != codUsuLog.intValue()) {
			if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.Telemarketing", false)) {
				boolean somenteExecPodeAlterar = (Boolean) MGECoreParameter.getParameter("com.telemarketing.alteracao");
				if (somenteExecPodeAlterar) {
					throw new Exception("Só o executante pode alterar.");
				}
			} else if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.gerencia.cobranca", false)) {
				// In the billing context a logged user of zero returns at once, so the OS check,
				// the DTALTER stamp and the notice step below are skipped as well.
				if (BigDecimal.ZERO.compareTo(codUsuLog) == 0) {
					return;
				}
				// Another attendant may change only PENDENTE, and only when it is the sole
				// modified field.
				boolean somenteSituacao = event.getModifingFields().isModifing("PENDENTE") && event.getModifingFields().size() == 1;
				if (!codUsuLog.equals(codUsuBD) && !somenteSituacao) {
					throw new Exception("Essa cobrança foi registrada por \"" + oldVO.asString("Atendente.NOMEUSU")
									+ "\". Somente o campo \"Situação\" pode ser alterada por outro atendente.");
				}
			} else {
				dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				// When the owner has queue ('F') rows, the logged user passes only if the key
				// (owner, 'F', logged user) exists; a missing key surfaces as FinderException.
				FinderWrapper filaFinder = new FinderWrapper("RelacionamentoUsuario", "this.CODUSU = ? and this.TIPO = 'F'", new Object[] { codUsuBD });
				if (!dwfEntityFacade.findByDynamicFinder(filaFinder).isEmpty()) {
					try {
						dwfEntityFacade.findEntityByPrimaryKey("RelacionamentoUsuario", new Object[] { codUsuBD, "F", codUsuLog });
					} catch (FinderException e) {
						throw new Exception("Usuário logado não faz parte da fila.");
					}
				} else {
					// Without a queue, a manager passes only when the parameter allows it and the
					// key (logged user, 'G', owner) exists.
					boolean gerentePodeAlterar = (Boolean) ParameterUtils.getParameter("os.gerente.altera.subos");
					if (gerentePodeAlterar) {
						try {
							dwfEntityFacade.findEntityByPrimaryKey("RelacionamentoUsuario", new Object[] { codUsuLog, "G", codUsuBD });
						} catch (FinderException e) {
							throw new Exception("Usuário logado não tem autorização para alterar este item!");
						}
					} else {
						throw new Exception("Usuário logado não tem autorização para alterar este item!");
					}
				}
			}
		}
		
		validarExistenciaOS(newVO.asBigDecimal("NUMOS"));
		newVO.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
		event.getModifingFields().setReavaliate(true);
		
		boolean envAvisoTelemarketing = (Boolean) MGECoreParameter.getParameter("com.telemarketing.envia.aviso");
		
		if(envAvisoTelemarketing) {
			this.inserirAlterarMensagemAviso(newVO, event);
		}
	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		BigDecimal codUsuLog = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
		BigDecimal codUsuBD = vo.asBigDecimal("CODUSU");
		if (JapeSession.getPropertyAsBoolean("br.com.meldaria.mgefin.gerencia.cobranca", false)) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// In the billing context the child RelacionamentoCobranca rows and the Relacionamento
			// itself are removed first, and the attendant rule is checked after both removals.
			dwfEntityFacade.removeByCriteria(new FinderWrapper("RelacionamentoCobranca", "this.NUREL = ?", new Object[] { vo.asBigDecimal("NUREL") }));
			dwfEntityFacade.findEntityByPrimaryKey("Relacionamento", new Object[] { vo.asBigDecimal("NUREL") }).remove();
			if (BigDecimal.ZERO.compareTo(codUsuLog) != 0 && !codUsuLog.equals(codUsuBD))
				throw new Exception("Somente o atendente que registrou o contato pode excluí-lo.");
		} else {
			// Outside billing, a non-owner is blocked only in the telemarketing context, and only
			// when com.telemarketing.alteracao is on.
			if (codUsuBD.intValue() != codUsuLog.intValue() && JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.Telemarketing", false)) {
				boolean somenteExecPodeAlterar = (Boolean) MGECoreParameter.getParameter("com.telemarketing.alteracao");
				if (somenteExecPodeAlterar) {
					throw new Exception("Só o executante pode excluir.");
				}
			}
			boolean envAvisoTelemarketing = (Boolean) MGECoreParameter.getParameter("com.telemarketing.envia.aviso");

			if (envAvisoTelemarketing) {
				// Only a linked notice is handed to removerAviso, which keeps notices due today or
				// earlier.
				BigDecimal nuAviso = vo.asBigDecimal("NUAVISO");

				if (nuAviso != null) {
					this.removerAviso(nuAviso);
				}
			}
		}
	}
	
	/**
	 * A null NUMOS passes without a query. Otherwise one row must exist, or the localized
	 * "validarExistenciaOS" message is thrown.
	 */
	private void validarExistenciaOS(BigDecimal numOS) throws Exception {
	    if (numOS == null) {
	        return;
	    }

	    JdbcWrapper jdbc = null;
	    try {
	        jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
	        NativeSql sql = new NativeSql(jdbc);
	        sql.appendSql("SELECT 1 FROM TCSOSE OSE WHERE OSE.NUMOS = :NUMOS");
	        sql.setNamedParameter("NUMOS", numOS);
	        boolean existeOS = sql.executeQuery().next();

	        if (!existeOS) {
	            throw new Exception(I18nServerSideBundle.getString("validarExistenciaOS", RelacionamentoListener.class));
	        }
	    } finally {
	        // Runs on both paths, so the JDBC session is released even when the check throws.
	        JdbcWrapper.closeSession(jdbc);
	    }
	}
	
	/**
	 * A missing notice is ignored. An existing one is removed only when its notification date,
	 * with the time cleared, is after today's timestamp, so notices due today or already past
	 * stay.
	 */
	private void removerAviso (BigDecimal nuAviso) throws Exception {
	    
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		PersistentLocalEntity avisoPE = null;
		
		try {
			avisoPE = dwfEntityFacade.findEntityByPrimaryKey("AvisoSistema", nuAviso);
		} catch (FinderException fe) {
			return;
		}		
		
		DynamicVO avisoVO = (DynamicVO) avisoPE.getValueObject();
		
		Timestamp dtnotificacao = TimeUtils.clearTime(avisoVO.asTimestamp("DTNOTIFICACAO"));	
		Timestamp dtHoje = new Timestamp(TimeUtils.getToday());
				
		// O agendamento ocorreu em uma data futura.
		if (dtnotificacao.after(dtHoje))
			avisoPE.remove();
		
	}
	
	/**
	 * Acts only when DHPROXCHAM is set and its date, with the time cleared, is today or later. A
	 * PENDENTE of "N" removes the notice and clears NUAVISO. Any other value reuses the existing
	 * notice or creates one, fills it from the row and writes its key back.
	 */
	private void inserirAlterarMensagemAviso(DynamicVO relVO, PersistenceEvent event) throws Exception {

		if(relVO.asTimestamp("DHPROXCHAM") != null) {
			
			SimpleDateFormat ddMMyyyyHHmm = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			Timestamp dhHoje = new Timestamp(System.currentTimeMillis());
			Timestamp dtHoje = TimeUtils.clearTime(dhHoje);
			Timestamp dtAgendamento = TimeUtils.clearTime(relVO.asTimestamp("DHPROXCHAM"));
			EntityFacade dwfEntityFacade;
			BigDecimal nuAviso;
			PersistentLocalEntity pleAviso;
			DynamicVO avisoVO;
			DynamicVO parceiroVO;
			StringBuffer bufDescricao;
			
			// A data de agendamento não pode ser menor que a data de hoje.
			if(dtHoje.before(dtAgendamento) || dtHoje.equals(dtAgendamento)) {
				
				dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				
				nuAviso = relVO.asBigDecimal("NUAVISO");
				
				// Se estiver marcado como não pendente, remover o aviso.
				if("N".equals(relVO.asString("PENDENTE"))) {
					
					if(nuAviso != null) {
						this.removerAviso(nuAviso);
					}					
					relVO.setProperty("NUAVISO", null);
					
				} else {
					
					pleAviso = null;
					avisoVO = null;
					parceiroVO = null;
					
					// Se existir um aviso
					if(nuAviso != null) {
						
						try { // Buscar o aviso
							
							// A missing notice leaves both variables null, so a new one is created
							// below.
							pleAviso = dwfEntityFacade.findEntityByPrimaryKey("AvisoSistema", nuAviso);
							avisoVO = (DynamicVO) pleAviso.getValueObject();
							
						} catch (FinderException fe) {
							// Apenas continuará o código caso não encontre o aviso.
						}
						
					}
					
					// Se for modificação (tipo 4) e o campo foi modificado.
					if(event.getType() == 4 && event.getModifingFields().isModifing("DHPROXCHAM")) {
						
						DynamicVO oldVO = (DynamicVO) event.getOldVO();
						// The old date has its time cleared but is compared with the full current
						// time, so an old call set for 10:00 today already counts as past at 09:00
						// and its notice is dropped.
						Timestamp oldNotificacao = TimeUtils.clearTime(oldVO.asTimestamp("DHPROXCHAM"));
						
						// Se a data antiga já passou, descartar o aviso anterior.
						if(dhHoje.after(oldNotificacao)) {
							
							relVO.setProperty("NUAVISO", null);
							avisoVO = null;
							nuAviso = null;
							pleAviso = null;
							
						}
						
					}
					
					if(avisoVO == null) {
						// When there is no notice to reuse, a default instance of the entity is
						// filled in its place.
						avisoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AvisoSistema");
					}				
					
					bufDescricao = new StringBuffer();
					
					// Tipo 0 = inclusão
					if(event.getType() == 0) {
						
						BigDecimal codParc = relVO.asBigDecimal("CODPARC");
						
						try {
							
							// On insert, the partner is looked up by CODPARC; if it is not found,
							// the name line is simply left out.
							parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
							
							bufDescricao.append(parceiroVO.asString("NOMEPARC") ).append("<br/>");
							
						}catch (FinderException fe) {
							// Caso não encontre, não popula e não lança exceção.
						}						
						
					} else {
						// On update, the name is read through the row's Parceiro reference
						// instead.
						bufDescricao.append(relVO.asString("Parceiro.NOMEPARC") ).append("<br/>");						
					}
					
					bufDescricao.append("Telemarketing ");
					bufDescricao.append(relVO.asBigDecimal("NUREL").toString()).append("<br/>");
					
					avisoVO.setProperty("TITULO", new StringBuilder("Telemarketing agendado para ")
							.append(ddMMyyyyHHmm.format(relVO.asTimestamp("DHPROXCHAM")))
							.toString());
					
					avisoVO.setProperty("DHCRIACAO", dhHoje);
					avisoVO.setProperty("DTNOTIFICACAO", dtAgendamento);
					avisoVO.setProperty("DTEXPIRACAO", dtAgendamento);
					// Whole seconds of the scheduled time, so 90,061,500 ms gives an ORDEM of
					// 90,061.
					avisoVO.setProperty("ORDEM", BigDecimalUtil.valueOf( relVO.asTimestamp("DHPROXCHAM").getTime() / 1000 ));
					avisoVO.setProperty("DESCRICAO", AutoLinkProcessor.generateLinks(bufDescricao.toString()));
					avisoVO.setProperty("CODUSU", relVO.asBigDecimal("CODUSU"));
					avisoVO.setProperty("TIPO", "P");
					avisoVO.setProperty("IDENTIFICADOR", "NOTIFICACAO_TELEMARKETING");
					avisoVO.setProperty("IMPORTANCIA", IAvisoSistema.Importancia.BAIXA.getValue());
					
					if (pleAviso == null) {
						pleAviso = dwfEntityFacade.createEntity("AvisoSistema", (EntityVO) avisoVO);
					}
					else {
						pleAviso.setValueObject((EntityVO) avisoVO);
					}
					
					// The key is read back from the persisted notice, so a newly created notice's
					// key is stored on the relationship.
					relVO.setProperty("NUAVISO", ((DynamicVO)pleAviso.getValueObject()).asBigDecimal("NUAVISO"));
					
				}
				
				// Requested on updates because NUAVISO may have been changed here.
				if(event.getType() == 4) {
					event.getModifingFields().setReavaliate(true);
				}
				
			}
			
		}
		
	}
}
