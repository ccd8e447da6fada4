/*
 * Guards the cross-hours negotiation record: inserts and updates pass through validarNegociacao,
 * which checks the logged-in user, the dates, the hour values and the linked project, order and
 * partner, and stamps CODUNNVENDEDORA from the user's group; updates and deletes also pass through
 * validarItensOSLancados, which blocks the change once any service-order item has spent time
 * against the negotiation. Every failed rule throws PersistenceException with a bundle message,
 * stopping the operation.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tcs;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.I18nServerSideBundle;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

public class NegociacaoHorasCruzadasListener extends PersistenceEventAdapter {

		@Override
		public void beforeInsert(PersistenceEvent event) throws Exception {

			
			validarNegociacao((DynamicVO) event.getVo());

		}
		
		@Override
		public void beforeUpdate(PersistenceEvent event) throws Exception {
			
			DynamicVO vo = (DynamicVO) event.getVo();

			validarNegociacao(vo);

			validarItensOSLancados(vo);
		}
		
		@Override
		public void beforeDelete(PersistenceEvent event) throws Exception {
			DynamicVO vo = (DynamicVO) event.getVo();
			validarItensOSLancados(vo);
		}
		
		/**
		 * Rules run in a fixed order and the first failure throws; the only write is setting
		 * CODUNNVENDEDORA on the record being saved, which happens after the field checks pass and
		 * before the partner checks.
		 */
		private void validarNegociacao(DynamicVO vo) throws Exception {
			

			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			
			AuthenticationInfo authInfo = (AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo");
			UsuarioVO usuario = authInfo.getUsuVO();
			
			BigDecimal codGrupo = usuario.getCODGRUPO();
			
			
			//fluxo se usuário logado é administrador (código zero)
			BigDecimal codUsuario = usuario.getCODUSU();
			// The check comes before any field is read, so such a user gets this message whatever
			// the data.
			if (BigDecimal.ZERO.equals(codUsuario)) {
				throw new PersistenceException(I18nServerSideBundle.getString("erro.criar.sup", NegociacaoHorasCruzadasListener.class));
			}
			
			Timestamp dtIni = vo.asTimestamp("DTINI");
			Timestamp dtFin = vo.asTimestamp("DTFIN");
			BigDecimal multHoraExtra = vo.asBigDecimal("MULTHORAEXTRA");
			Double vlrHora = vo.asDouble("VLRHORA");
			BigDecimal nuFap = vo.asBigDecimal("NUFAP");
			BigDecimal nuNota = vo.asBigDecimal("NUNOTA");
			BigDecimal codParcNeg = vo.asBigDecimal("CODPARC");

			// after is strict, so equal start and end timestamps pass.
			if (dtIni.after(dtFin)) {
				throw new PersistenceException(I18nServerSideBundle.getString("erro.data.final.maior", NegociacaoHorasCruzadasListener.class));
			}
			
			// intValue truncates, so 0.99 becomes 0 and is rejected, while 1.5 becomes 1 and
			// passes.
			if (vlrHora.intValue() < 1) {
				throw new PersistenceException(I18nServerSideBundle.getString("erro.campo.vlr.hora", NegociacaoHorasCruzadasListener.class));
			}
			
			// The multiplier is optional; when given it is truncated the same way, so 0.5 fails.
			if (multHoraExtra != null && multHoraExtra.intValue() < 1) {
				throw new PersistenceException(I18nServerSideBundle.getString("erro.campo.mult.hora", NegociacaoHorasCruzadasListener.class));
			}
			
			// A negotiation may point at a project (NUFAP) or an order (NUNOTA), never both.
			if (nuNota != null && nuFap != null) {
				throw new PersistenceException(I18nServerSideBundle.getString("erro.projeto.pedido.preenchidos", NegociacaoHorasCruzadasListener.class));
			}
			
			//Recuperar a unidade de negócio vendedora do grupo de usuário.
			List<DynamicVO> grupoUsuario = (List<DynamicVO>) entityFacade.findByDynamicFinderAsVO(new FinderWrapper("GrupoUsuario",  
					"this.CODGRUPO = ?", new Object[] {codGrupo}));
			
			//fluxo quando o grupo do usuário logado foi encontrado
			if(!grupoUsuario.isEmpty()) {
			
				// Only the first row returned is used.
				DynamicVO grupoUsuarioVO=  grupoUsuario.get(0);
				
				BigDecimal codUnn = grupoUsuarioVO.asBigDecimal("CODUNN");
				
				//se a unidade vendedora do grupo do usuário não está informada... barra o fluxo
				if(codUnn == null) {
					
					throw new PersistenceException(I18nServerSideBundle.getString("erro.unn.grupo", 
							NegociacaoHorasCruzadasListener.class, 
							grupoUsuarioVO.asBigDecimal("CODGRUPO"), 
							grupoUsuarioVO.asString("NOMEGRUPO")));
				}
				
				//preenchendo a unidade vendedora na negociação...
				vo.setProperty("CODUNNVENDEDORA",codUnn);
			}
			//se o grupo do usuário não foi encontrado, não prossegue o fluxo
			else {
				throw new PersistenceException(I18nServerSideBundle.getString("erro.usu.sem.grupo", NegociacaoHorasCruzadasListener.class));
			}
				
			// With a partner set, each linked project or order must carry the same CODPARC;
			// without one, neither is checked.
			if(codParcNeg != null) {
				if(nuFap != null) {
					DynamicVO projeto = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("ProjetoServico", nuFap);
					
					if(!codParcNeg.equals(projeto.asBigDecimal("CODPARC"))) {
						throw new PersistenceException(I18nServerSideBundle.getString("erro.parc.diferente.projeto", NegociacaoHorasCruzadasListener.class));
					}
				}

				if(nuNota != null) {
					DynamicVO pedido = (DynamicVO) entityFacade.findEntityByPrimaryKeyAsVO("PedidoOrigem", nuNota);
					
					if(!codParcNeg.equals(pedido.asBigDecimal("CODPARC"))) {
						throw new PersistenceException(I18nServerSideBundle.getString("erro.parc.diferente.pedido", NegociacaoHorasCruzadasListener.class));
					}
				}
			}
		}
		
		/**
		 * Looks up service-order items tied to this negotiation with TEMPGASTO above zero; a
		 * missing NUNEGOCIACAO is queried as zero. Any hit throws, naming the NUMOS of the first
		 * item returned, so logged time freezes the negotiation against edits and deletion.
		 */
		@SuppressWarnings("unchecked")
		private void validarItensOSLancados(DynamicVO vo) throws Exception {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			FinderWrapper finder = new FinderWrapper("ItemOrdemServico", "this.NUNEGOCIACAO = ? AND TEMPGASTO > 0", vo.asBigDecimalOrZero("NUNEGOCIACAO"));
			
			Collection<DynamicVO> itensOS = dwfEntityFacade.findByDynamicFinderAsVO(finder);
			
			if (itensOS != null && !itensOS.isEmpty()) {
				BigDecimal numOS = itensOS.iterator().next().asBigDecimalOrZero("NUMOS");
				throw new PersistenceException(I18nServerSideBundle.getString("erro.negoc.utilizada", NegociacaoHorasCruzadasListener.class, numOS));
			}

		}
}
