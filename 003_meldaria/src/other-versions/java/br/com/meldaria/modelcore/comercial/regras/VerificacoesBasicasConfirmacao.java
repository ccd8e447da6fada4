/*
 * Confirmation checks for a note header, run before it is inserted or updated, which act only when
 * the session marks the note as being confirmed. Both hooks call validacoes, which reads the
 * header values about to be saved and the linked TipoOperacao record, then runs a fixed series of
 * checks in order and throws at the first failure. getItensNota loads the item list used by the
 * unit price check, and the final financial check reuses that list when it was already loaded.
 */
package br.com.meldaria.modelcore.comercial.regras;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.CentralItemNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.ContextoRegra;
import br.com.meldaria.modelcore.comercial.RegraAdapter;
import br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper;
import br.com.meldaria.modelcore.comercial.nfe.ChaveNFe;
import br.com.meldaria.modelcore.comercial.nfe.NFeUtils;
import br.com.meldaria.modelcore.helper.WmsHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

public class VerificacoesBasicasConfirmacao extends RegraAdapter {
	
	//Constantes
	Integer cMODDOC_CFE = 59;
	
	@Override
	public void beforeInsert(ContextoRegra ctx) throws Exception {
		validacoes(false,ctx);
	}
	
	@Override
	public void beforeUpdate(ContextoRegra ctx) throws Exception {
		validacoes(true,ctx);
	}

	private void validacoes(boolean editando, ContextoRegra ctx) throws Exception {
		// These session flags are set by the caller of the save and default to false when absent.
		boolean confirmando = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota", false);
		boolean aprovando = JapeSession.getPropertyAsBoolean("CabecalhoNota.aprovando.nota", false);
		boolean simulaConfirmacao = JapeSession.getPropertyAsBoolean("Wms.simula.confirmacao.nota", false);

		// Outside a confirmation none of the checks below run, so ordinary header edits pass
		// through untouched.
		if(!confirmando) {return;}
		
		// A value of zero or less turns off pre-sale detection: with 0, ehPreVenda is false
		// whatever CODTIPOPER holds.
		int codTopPreVenda = MGECoreParameter.getParameterAsInt("mge.cod.top.pre.venda");
		
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		
		// The new VO holds the values about to be saved, so the checks see the edited header
		// rather than the stored one.
		DynamicVO cabVO = (DynamicVO)ctx.getPrePersistEntityState().getNewVO();
		DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
		
		boolean ehPreVenda = codTopPreVenda > 0 && codTopPreVenda == topVO.asInt("CODTIPOPER");
		
		// STATUSNOTA L marks a note already confirmed, so confirming it again is refused.
		if ("L".equals(cabVO.asString("STATUSNOTA"))) {
			throw new IllegalArgumentException("A nota " + cabVO.getProperty("NUNOTA") + " já foi confirmada.");
		}
		
		boolean confirmandoRecebimentoPeloWMS = JapeSession.getPropertyAsBoolean("CabecalhoNota.confirmando.nota.pela.conferencia.entrada.wms", Boolean.FALSE);
		// The WMS block is skipped during confirmation by the WMS entry conference. A null
		// UTILIZAWMS on the TOP or company does not equal N, so it counts as enabled.
		if(!confirmandoRecebimentoPeloWMS && !"N".equals(topVO.asString("UTILIZAWMS")) && "E".equals(topVO.asString("TIPATUALWMS")) && !"N".equals(cabVO.asString("Empresa.EmpresaFinanceiro.UTILIZAWMS"))){
			// Manual confirmation is blocked when ENVWMSCONFIRMADA is N, or is P with the manual
			// entry parameter off, but only if the note has WMS items and the run is not a
			// simulation.
			if(("N".equals(topVO.asString("ENVWMSCONFIRMADA")) || ("P".equals(topVO.asString("ENVWMSCONFIRMADA")) && !MGECoreParameter.getParameterAsBoolean("wms.confirmacao.nota.entrada.manual"))) && WmsHelper.notaPossuiItensWMS(cabVO) && !simulaConfirmacao){
				throw new Exception("'Atualização do WMS', na TOP, está configurada para 'Entrar' e isto não permite confirmação manual. A confirmação será automática após a conferência de entrada.");
			}
			// When manual confirmation is allowed, a note that uses WMS still has its receipt
			// checked by note number.
			if (WmsHelper.notaUsaWMS(cabVO)) {
				WmsHelper.validaConfirmacaoRecebimento(cabVO.asBigDecimalOrZero("NUNOTA"));
			}
		}
		
		// Applies to non-purchase moves whose TOP requires delivery forecasts. The SQL is loaded
		// from a resource beside this class, and any returned row means a product is not fully
		// forecast. The first row's DESCRPROD goes into the message.
		if (!"C".equals(cabVO.asString("TIPMOV")) && "S".equals(topVO.asString("PROVISENTREGA"))) {
			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				NativeSql query = new NativeSql(jdbc);
				query.loadSql(getClass(), "queDivergenciaPrevisaoEntrega.sql");
				query.setNamedParameter("NUNOTA", cabVO.getProperty("NUNOTA"));
				ResultSet rs = query.executeQuery();
				if (rs.next()) {
					StringBuffer bufMsg = new StringBuffer();
					bufMsg.append("A TOP exige previsão de entrega, ");
					bufMsg.append("mas a entrega do produto \"").append(rs.getString("DESCRPROD"));
					bufMsg.append("\" não foi completamente prevista.");					
					throw new IllegalStateException(bufMsg.toString());					
				}
			} finally {
				// Runs in finally, so the JDBC session is closed even when the divergence
				// exception is thrown inside the try.
				JdbcWrapper.closeSession(jdbc);
			}
		}

		// Manual numbering (BASENUMERACAO S) needs a nonzero NUMNOTA. Pre-sale notes are exempt
		// because they may be numbered later.
		if (cabVO.asInt("NUMNOTA") == 0 && "S".equals(topVO.asString("BASENUMERACAO")) && !ehPreVenda) {
			throw new IllegalArgumentException("Base de Numeração da TOP marcada para Manual e o número não foi informado.");
		}

		boolean exigeConfTransf = (Boolean) MGECoreParameter.getParameter("com.exige.conferencia.transferencia");
		// A transfer (TIPMOV T) whose TOP demands conference must not still have APROVADO N, when
		// the global parameter requires it.
		if (exigeConfTransf && "T".equals(cabVO.asString("TIPMOV")) && topVO.asBoolean("EXIGECONF") && "N".equals(cabVO.asString("APROVADO"))) {
			throw new IllegalStateException("Transferência não conferida.");
		}

		// Não permitir Confirmar notas de Cupom Fiscal Eletronico
		if (!aprovando && (topVO.asInt("CODMODDOC") == cMODDOC_CFE  || (topVO.asBoolean("CUPOMFISCAL") && "V".equals(cabVO.asString("TIPMOV")) && !(Boolean)MGECoreParameter.getParameter("com.imprimir.cupom.conf")))) {
			// Skipped while approving. Applies to document model 59, or to fiscal coupon sales
			// (TIPMOV V) when the parameter for printing the coupon on confirmation is off.
			throw new IllegalArgumentException("Esta nota não deverá ser confirmada neste processo. Este deverá ser encerrado no Fast Service.");
		}

		// Automatic numbering forbids a user-typed number unless BASENUMERACAO is A.
		if (topVO.asBoolean("NUMSOMAUT") && cabVO.asInt("NUMNOTA") != 0 && !"A".equals(topVO.asString("BASENUMERACAO"))) {
			throw new IllegalArgumentException("Número da nota não pode ser informado.");
		}
		
		if ("S".equals(topVO.asString("BASENUMERACAO")) && cabVO.asInt("NUMNOTA") == 0 && !ehPreVenda) {
		    throw new IllegalArgumentException("Número de nota deve ser diferente de zero.");
		}

		// CODPARCTRANSP 0 means no carrier was chosen.
		if (topVO.asBoolean("EXIGETRANSP") && cabVO.asInt("CODPARCTRANSP") == 0) {
			throw new IllegalArgumentException("A TOP exige que a transportadora seja informada.");
		}
		
		// Stays null for complement notes (COMPLEMENTO S), and the financial check at the end
		// loads the items itself in that case.
		Collection<DynamicVO> itensNota = null;
		if (!"S".equals(topVO.asString("COMPLEMENTO"))) {
		    
		    itensNota = this.getItensNota(dwfEntityFacade, cabVO, topVO);
		    
		    // A non-complement note needs at least one item that matches the filter in
		    // getItensNota.
		    if (itensNota.isEmpty()) {
		    	throw new IllegalStateException("Não é possível confirmar sem Produtos/Serviços/Mat.Prima!");
		    }
		    
			Iterator<?> ite = itensNota.iterator();
			while (ite.hasNext()) {
				DynamicVO iteVO = (DynamicVO) ite.next();
				
				boolean isSomaPrecoComponenteAoKit = br.com.meldaria.modelcore.comercial.centrais.KitIndependenteHelper.isSomaPrecoComponenteAoKit(iteVO.asBigDecimal("CODPROD"));
				// "D-V-P".indexOf matches TIPMOV D, V or P. Kit components whose price adds to the
				// kit are skipped, as are headers where ComercialUtils accepts a zero unit value.
				if (!isSomaPrecoComponenteAoKit && !ComercialUtils.aceitaVlrUnitZero(cabVO) && "D-V-P".indexOf(cabVO.asString("TIPMOV")) > -1 && iteVO.asDouble("VLRUNIT") == 0) {
					throw new IllegalStateException(String.format("Produto \"%s - %s\" sem preço de tabela,\nnão pode ser vendido.", iteVO.asBigDecimal("Produto.CODPROD"), iteVO.asString("Produto.DESCRPROD")));					
				}
			}
		}
		
		// A TOP demanding digital authorization blocks confirmation whenever DIGITAL is empty.
		if(StringUtils.getNullAsEmpty(topVO.getProperty("AUTDIGITAL")).equals("S") && StringUtils.isEmpty(cabVO.getProperty("DIGITAL"))){
			throw new IllegalStateException("Funcionalidade de Autorização por Digital não implementada.");
		}
		
		// Parameter 2 makes an invalid third-party key a hard error. Parameter 1 sends a client
		// event and cancels. Any other value skips key validation.
		int paramValidaChaveNFe = MGECoreParameter.getParameterAsInt("com.valida.chave.nfe.terceiros");
		// Verifica se tem chave, e se a mesma é válida
		if (cabVO.asString("CHAVENFE") != null && !cabVO.asString("CHAVENFE").isEmpty()) {
			// A note counts as third-party when it is a purchase (TIPMOV C) or NFeUtils reports an
			// NFe issued by a third party.
			boolean notaTerceiros = ("C".equals(cabVO.asString("TIPMOV")) || NFeUtils.ehNFeDeTerceiro(cabVO));
			if (notaTerceiros && paramValidaChaveNFe == 2) {
				String messageError = ChaveNFe.validaChave(cabVO.asString("CHAVENFE"), cabVO);
				if ((messageError != null && !messageError.isEmpty())) {
					throw new IllegalStateException(messageError);
				}
			} 
			//mensagem de error a ser exibida no sistema
			else if (notaTerceiros && paramValidaChaveNFe == 1) {
				boolean podeConfirmarNotaCompra = JapeSession.getPropertyAsBoolean("pode.confirmar.nota.compra.terceiros", false);
				// The second property is per note: for NUNOTA 123 its key is
				// "pode.confirmar.nota.compra.terceiros123". Either property being true bypasses
				// the check.
				boolean podeConfirmarNotaCompraEnvioWMS  = JapeSession.getPropertyAsBoolean("pode.confirmar.nota.compra.terceiros" + cabVO.asBigDecimal("NUNOTA") , false);
				
				if (!podeConfirmarNotaCompra && !podeConfirmarNotaCompraEnvioWMS) {
					String messageError = ChaveNFe.validaChave(cabVO.asString("CHAVENFE"), cabVO);
					if ((messageError != null && !messageError.isEmpty())) {
						 // The client receives the error text and the note number through this
						 // event. ServiceCanceledException then stops the service without the
						 // usual error message.
						 org.jdom.Element eventElement = new org.jdom.Element("event");
				         eventElement.setAttribute("messageError", messageError);
				         eventElement.setAttribute("nuNotaError", cabVO.asBigDecimalOrZero("NUNOTA").toString());
						 ServiceContext.getCurrent().addClientEvent("br.com.meldaria.mgecom.valida.ChaveNFeCompraTerceiros", eventElement);
						 
						 throw new ServiceCanceledException();
					}
				}
			}
		}
		
		// P-V-D-O-C-E
		if (topVO.asBoolean("VALVARIACVLRUNIT") && "P-V-D-O-C-E".indexOf(topVO.asString("TIPMOV")) > -1) {
			// This reads TIPMOV from the TOP, not the header. It replaces itensNota with the
			// header's full ItemNota collection, without the USOPROD filter, and the financial
			// check below reuses that list.
			itensNota = cabVO.asCollection("ItemNota");
			for (DynamicVO iteVO : itensNota) {
				CentralItemNota.validarVariacaoVlrUnit(dwfEntityFacade, topVO, iteVO, ctx);
			}
		}
		
		// "C".indexOf matches only when the TOP's TIPMOV is C or an empty string. The check also
		// requires an NFe issued by a third party.
		if(topVO.asBoolean("EXIGECONFIRMACAOMDE") && "C".indexOf(topVO.asString("TIPMOV")) > -1 &&	NFeUtils.ehNFeDeTerceiro(cabVO)){
			//verifica se a nota esta devidamente confirmada no MD-e
			String chaveNfe  = cabVO.asString("CHAVENFE");
			if (StringUtils.getEmptyAsNull(chaveNfe)==null) {
				throw new Exception(String.format("A chave da NFe é obrigatória para a TOP %s.", topVO.asBigDecimal("CODTIPOPER")));
			}
			// At least one MD-e log row for the access key must have SITUACAOMDE "1". Having no
			// rows at all gets its own message naming the key.
			Collection<?> registrosSituacaoMDe = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("LogRegistrosMDe", "this.CHAVEACESSO = ?", new Object[] {chaveNfe}));
			if (registrosSituacaoMDe.size()>0) {
				boolean temConfirmacao = false;
				Iterator<?> ite = registrosSituacaoMDe.iterator();
				while (ite.hasNext()) {
					PersistentLocalEntity logMDeEntity = (PersistentLocalEntity) ite.next();
					DynamicVO logMDeVO = (DynamicVO) logMDeEntity.getValueObject();
					if ("1".equals(logMDeVO.asString("SITUACAOMDE"))) {
						temConfirmacao = true;
						break;
					}
				}
				if (!temConfirmacao) {
					throw new Exception(String.format("A TOP %s exige que a seja confirmada a operação no MD-e antes da confirmação da nota.", topVO.asBigDecimal("CODTIPOPER")));
				}				
			} else {
				throw new Exception(String.format("Não foi localizado registro da confirmação da operação no MD-e para esta chave da NFe.(Chave NFe: %s)", chaveNfe));
			}
		}

		// With VLRNOTA 100 and third-party items worth 100, the result is 0, so the note must
		// consist only of service items (USOPROD S). An empty item list also passes.
		if (topVO.asInt("ATUALFIN") != 0 && cabVO.asDouble("VLRNOTA") - ComercialUtils.getVlrItensTerc(cabVO) <= 0) { 
			if (itensNota == null) {
				itensNota = cabVO.asCollection("ItemNota");
			}
			boolean apenasServico = true;
			for (DynamicVO iteVO : itensNota)  {
				if (!"S".equals(iteVO.asString("USOPROD"))) {
					apenasServico = false;
					break;
				}
			}
			if (!apenasServico) {
				throw new IllegalStateException("A TOP gera financeiro, portanto o valor da nota menos itens com/de terceiros não pode ser menor ou igual a zero.");
			}
			return;
		}				
	}

	/**
	 * Builds the item finder for the note. When kits are not independent and the kit print type
	 * resolves to 0, items with USOPROD D are left out.
	 */
	private Collection<DynamicVO> getItensNota(EntityFacade dwfEntityFacade, DynamicVO cabVO, DynamicVO topVO) throws Exception {

		StringBuffer where = new StringBuffer("this.NUNOTA = ?");

		if (!KitIndependenteHelper.isKitIndependente()) {
			int tipoImpressao = br.com.meldaria.modelcore.comercial.ComercialUtils.getTipoImpressaoItensNota(topVO.asString("TIPOIMPKIT"), cabVO.asString("SERIENOTA"));

			if (tipoImpressao == 0) {
				where.append(" AND this.USOPROD <> 'D'");
			}
		}

		// The single ? in the where clause is bound to the header's NUNOTA, and the results come
		// back as value objects.
		return dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("ItemNota", where.toString(), cabVO.asBigDecimal("NUNOTA")));
	}
}
