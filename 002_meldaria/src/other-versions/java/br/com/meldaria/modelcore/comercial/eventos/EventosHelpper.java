/*
 * Provides static entry points for note validations. Each one loads the note or builds an Evento
 * subclass for the note number, then runs that event's check. EventoWarningException becomes a
 * WARNING entry and EventoLimiteException becomes an ERROR entry in the returned
 * ValidationMessages. Any other exception propagates. carregarNotaVO and consumidorOuAvista are
 * also used by EventoSemVenda.
 */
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

import javax.ejb.FinderException;

public class EventosHelpper {

	/**
	 * A swallowed FinderException leaves entity null, so a missing note and a failed lookup both
	 * end in CORE_E01104.
	 */
	public static CabecalhoNotaVO carregarNotaVO(BigDecimal nuNota) throws Exception {
		PersistentLocalEntity entity = null;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", nuNota);
		} catch (FinderException e) {
		}

		if (entity == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01104",
					new IllegalArgumentException("Nota não encontrada."));
		}

		return (CabecalhoNotaVO) ((DynamicVO) entity.getValueObject()).wrapInterface(CabecalhoNotaVO.class);
	}

	/**
	 * Returns true at once when the partner name is exactly CONSUMIDOR. Otherwise it looks up
	 * TipoNegociacao by the pair of code and date from the note. Only subtypes "1", "6" and "7"
	 * count.
	 */
	public static boolean consumidorOuAvista(CabecalhoNotaVO notaVO, ParceiroVO parcVO) throws Exception {
		boolean result = false;

		PersistentLocalEntity entityTipoVenda = null;

		// 1 - Verifica se é consumidor final
		result = ("CONSUMIDOR".equals(parcVO.getNOMEPARC()));

		if (!result) {
			try {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				entityTipoVenda = dwfEntityFacade.findEntityByPrimaryKey("TipoNegociacao",
						new Object[] { notaVO.getCODTIPVENDA(), notaVO.getDHTIPVENDA() });
			} catch (FinderException e) {
			}

			TipoNegociacaoVO tipNegVO = (TipoNegociacaoVO) ((DynamicVO) entityTipoVenda.getValueObject())
					.wrapInterface(TipoNegociacaoVO.class);

			String subTipoVenda = tipNegVO.getSUBTIPOVENDA();

			// Se é venda à vista, considerar.
			result = "1".equals(subTipoVenda) || "6".equals(subTipoVenda) || "7".equals(subTipoVenda);
		}

		return result;
	}

	/**
	 * Deletes any existing request first, so every run starts without a leftover request. This
	 * happens even when the note is later skipped and an empty message list is returned.
	 */
	public static ValidationMessages validarAtraso(BigDecimal nuNota) throws Exception {
		ValidationMessages mensagens = new ValidationMessages();
		EventoAtraso evento = new EventoAtraso(nuNota);

		// Apaga qualquer solicitação encontrada.
		evento.apagarSolicitacao();

		CabecalhoNotaVO notaVO = carregarNotaVO(nuNota);

		// Se o tipo de movimento não for V, P ou L, ou faltar tipo de negociação ou parceiro, não validar.
		if (("V-P-L".indexOf(notaVO.getTIPMOV()) == -1) || 
				notaVO.getCODTIPVENDA().intValue() == 0 ||
				notaVO.getCODPARC().intValue() == 0) {
			return mensagens;
		}

		TipoNegociacaoVO tipoVendaVO = (TipoNegociacaoVO) ((DynamicVO) notaVO.getTipoNegociacao())
				.wrapInterface(TipoNegociacaoVO.class);

		// Tipos de Negociação que não permitem consumidor não podem ser usados por parceiro consumidor.
		if (!"S".equals(tipoVendaVO.getPODECONSUMIDOR()) && "C".equals(getClassificacaoICMS(notaVO))) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01105", new IllegalStateException(
					"Tipo de Negociação não pode ser usado para \nParceiro com 'Classificação ICMS' igual a Consumidor."));
		}

		TipoOperacaoVO topVO = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao())
				.wrapInterface(TipoOperacaoVO.class);

		// Any value other than "N", including null, runs the delay check.
		if (!"N".equals(topVO.getVALIDAATRASO())) {
			try {
				evento.validarAtraso(notaVO);
			} catch (EventoWarningException e) {
				mensagens.add(ValidationMessages.WARNING, e.getMessage());
			} catch (EventoLimiteException e) {
				mensagens.add(ValidationMessages.ERROR, e.getMessage());
			}
		}

		return mensagens;
	}

	public static ValidationMessages validarLiberacaoConfirmacao(BigDecimal nuNota, boolean exigeLiberacao)
			throws Exception {

		// intValue truncates, so a fractional key such as 0.5 becomes 0 and is rejected too.
		if ((nuNota == null) || (nuNota.intValue() == 0)) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01106",
					new IllegalArgumentException("NUNota deve ser informado para validar liberação."));
		}

		ValidationMessages messages = new ValidationMessages();
		EventoLiberacaoConfirmacao evento = new EventoLiberacaoConfirmacao(nuNota, exigeLiberacao);

		try {
			evento.validarLiberacaoConfirmacao();
		} catch (EventoLimiteException e) {
			messages.add(ValidationMessages.ERROR, e.getMessage());
		}

		return messages;
	}

	public static ValidationMessages validarParceiroSemVenda(BigDecimal nuNota) throws Exception {
		// Only null is rejected here. A zero note number reaches EventoSemVenda and fails later in
		// carregarNotaVO.
		if (nuNota == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01107",
					new IllegalArgumentException("NUNOTA é obrigatório para validar parceiro sem venda."));
		}

		ValidationMessages mensagens = new ValidationMessages();
		EventoSemVenda evento = new EventoSemVenda(nuNota);

		try {
			evento.validarParceiroSemVenda();
		} catch (EventoWarningException e) {
			mensagens.add(ValidationMessages.WARNING, e.getMessage());
		} catch (EventoLimiteException e) {
			mensagens.add(ValidationMessages.ERROR, e.getMessage());
		}

		return mensagens;
	}

	/**
	 * Passes the note's partner and operation type as dynamic VOs, together with NUNOTA, to
	 * ImpostosHelpper. validarAtraso compares the result against "C".
	 */
	private static String getClassificacaoICMS(CabecalhoNotaVO notaVO) throws Exception {
		DynamicVO parcVO = notaVO.asDymamicVO("Parceiro");
		DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");

		return ImpostosHelpper.getClassifICMSEmp(notaVO.asBigDecimal("NUNOTA"), topVO, parcVO);
	}

}
