package br.com.meldaria.modelcore.comercial.eventos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.TipoNegociacaoVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ValidationMessages;

import java.math.BigDecimal;

import javax.ejb.FinderException;

public class EventosHelpper {
	
	/**
	 * Carrega o Value Object de <code>CabecalhoNotaVO</code> a partir do NUNota informado
	 * 
	 * @param nuNota NUNota da nota a ser carregada.
	 * @return <code>CabecalhoNotaVO</code> da nota informada.
	 * @throws Exception
	 */
	public static CabecalhoNotaVO carregarNotaVO(BigDecimal nuNota) throws Exception {
		PersistentLocalEntity entity = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// FinderException and a null result both end in the same IllegalArgumentException.
			entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
		} catch (FinderException e) {
			// Nota inexistente é tratada pela verificação abaixo
		}
		if (entity == null) {
			throw new IllegalArgumentException("Nota não encontrada.");
		}
		return (CabecalhoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);
	}
	
	/**
	 * Indica se a nota é para um cliente consumidor ou usa um tipo de negociação à vista.
	 * 
	 * @param notaVO <code>CabecalhoNotaVO</code> contendo a nota a ser validada.
	 * @param parcVO <code>ParceiroVO</code> do cliente a ser validado.
	 * @return Indica se a nota é para um cliente consumidor ou à vista.
	 * @throws Exception
	 */
	public static boolean consumidorOuAvista(CabecalhoNotaVO notaVO, ParceiroVO parcVO) throws Exception {
		boolean result = false;
		PersistentLocalEntity entityTipoVenda = null;
		
		// A consumer is recognised only by the partner name being exactly "CONSUMIDOR".
		result = "CONSUMIDOR".equals(parcVO.getNOMEPARC());								
		if (!result) {
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				entityTipoVenda = dwfEntityFacade.findEntityByPrimaryKey(
						"TipoNegociacao",
						new Object[] { notaVO.getCODTIPVENDA(), notaVO.getDHTIPVENDA() });
			} catch (FinderException e) {
				// Exceção ignorada
			}
			
			TipoNegociacaoVO tipNegVO = (TipoNegociacaoVO) ((DynamicVO) entityTipoVenda.getValueObject()).wrapInterface(TipoNegociacaoVO.class);
			String subTipoVenda = tipNegVO.getSUBTIPOVENDA();
			// Sale subtypes 1, 6 and 7 count as à vista.
			result = "1".equals(subTipoVenda) || "6".equals(subTipoVenda) || "7".equals(subTipoVenda);
		}
		
		return result;
	}
	
	/**
	 * Valida o atraso do parceiro da nota informada.
	 *  
	 * @param nuNota Nota a ser validada.
	 * @throws Exception
	 */
	public static ValidationMessages validarAtraso(BigDecimal nuNota) throws Exception {
		ValidationMessages mensagens = new ValidationMessages();		
		
		EventoAtraso evento = new EventoAtraso(nuNota);
		// Any earlier request is removed before validating, so the early returns leave none
		// pending. validarAtraso recreates it when a release is still needed.
		evento.apagarSolicitacao();
		
		CabecalhoNotaVO notaVO = carregarNotaVO(nuNota);
													
		// Only TIPMOV V, P or L with a nonzero negotiation type and partner are checked.
		if ("V-P-L".indexOf(notaVO.getTIPMOV()) == -1 || notaVO.getCODTIPVENDA().intValue() == 0 || notaVO.getCODPARC().intValue() == 0) {
			return mensagens;
		}
		
		// Tipo de negociação que não aceita consumidor não pode ser usado para parceiro com classificação ICMS igual a Consumidor
		TipoNegociacaoVO tipoVendaVO = (TipoNegociacaoVO) ((DynamicVO) notaVO.getTipoNegociacao()).wrapInterface(TipoNegociacaoVO.class);
		// This mismatch is thrown as an exception instead of becoming a message.
		if (!"S".equals(tipoVendaVO.getPODECONSUMIDOR())) {
			if ("C".equals(getClassificacaoICMS(notaVO))) {
				throw new IllegalStateException("Tipo de Negociação não pode ser usado para \n" +
							"Parceiro com 'Classificação ICMS' igual a Consumidor.");
			}						
		}
		
		TipoOperacaoVO topVO = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao()).wrapInterface(TipoOperacaoVO.class);
		// "N" skips the check. Warnings and limit failures become messages; any other exception
		// propagates.
		if (!"N".equals(topVO.getVALIDAATRASO())) {
			try {
				evento.validarAtraso(notaVO);
			}
			catch (EventoWarningException e) {
				mensagens.add(ValidationMessages.WARNING, e.getMessage());
			} 
			catch (EventoLimiteException e) {
				mensagens.add(ValidationMessages.ERROR, e.getMessage());
			}
		}
		
		return mensagens;
	}

	/**
	 * Valida a necessidade de liberação do pedido informado.
	 * 
	 * @param nuNota NUNota do pedido a ser validado.
	 * @param exigeLiberacao Indica se a nota exige liberação.
	 * @return Mensagens de libração da nota.
	 * @throws Exception
	 */
	public static ValidationMessages validarLiberacaoConfirmacao(BigDecimal nuNota, boolean exigeLiberacao) throws Exception {
		// Zero is rejected as well as null.
		if (nuNota == null || nuNota.intValue() == 0) {
			throw new IllegalArgumentException("NUNota deve ser informado para validar liberação.");
		}
		
		ValidationMessages messages = new ValidationMessages();		
		
		// Limit failures become ERROR messages; every other exception propagates.
		EventoLiberacaoConfirmacao evento = new EventoLiberacaoConfirmacao(nuNota, exigeLiberacao);
		try {
			evento.validarLiberacaoConfirmacao();
		}
		catch (EventoLimiteException e) {
			messages.add(ValidationMessages.ERROR, e.getMessage());
		}
		
		return messages;
	}
	
	
	/**
	 *  Valida se o parceiro da nota não está sem comprar a muito tempo {com.quantidade.dias.sem.venda}
	 * @param nuNota
	 * @return
	 * @throws Exception
	 */
	public static ValidationMessages validarParceiroSemVenda(BigDecimal nuNota) throws Exception {
		// Only null is rejected here. A zero NUNOTA fails later, when the note is loaded.
		if (nuNota == null) {
			throw new IllegalArgumentException("NUNOTA é obrigatório para validar parceiro sem venda.");
		}		
		
		ValidationMessages mensagens = new ValidationMessages();
		EventoSemVenda evento = new EventoSemVenda(nuNota);
		try {
			evento.validarParceiroSemVenda();
		}
		catch (EventoWarningException e) {
			mensagens.add(ValidationMessages.WARNING, e.getMessage());
		}
		catch (EventoLimiteException e) {
			mensagens.add(ValidationMessages.ERROR, e.getMessage());
		}
		
		return mensagens;		
	}
	
	/**
	 * Retorna a classificação do parceiro para ICMS.
	 *  
	 * @param notaVO Nota a ser validada.
	 * @return Classificação do parceiro para ICMS.
	 * @throws Exception
	 */
	private static String getClassificacaoICMS(CabecalhoNotaVO notaVO) throws Exception {
		DynamicVO parcVO = notaVO.asDymamicVO("Parceiro");
		DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
		return ImpostosHelpper.getClassifICMSEmp(notaVO.asBigDecimal("NUNOTA"), topVO, parcVO);
	}

	
}
