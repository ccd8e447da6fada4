/*
 * Guards toll-voucher rows of a transport note. Inserts, updates and deletes check that the owning
 * CabecalhoNota, loaded by NUNOTA, still allows changes through
 * ComercialUtils.validarStatusAlteracaoCTe. Deletes skip that check while the session flags a note
 * cancellation. Inserts and updates then check that the payer chosen in TIPPAG is actually filled
 * in, either on the voucher itself or on the note header.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;

public class ValePedagioListener extends PersistenceEventAdapter {

	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validarAlteracao(event);
		// Payer validation runs after the status check, so a note locked against changes is
		// reported before any missing-payer message.
		validarParceiroPagante(event);
	}

	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validarAlteracao(event);	
		validarParceiroPagante(event);
	}
	
	public void beforeDelete(PersistenceEvent event) throws Exception {
		// The flag defaults to "N", so only an explicit "S" lets cancellation delete vouchers
		// without the status check.
		if (!"S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada", "N"))) {
			validarAlteracao(event);
		}
	}
	
	private void validarAlteracao(PersistenceEvent event) throws Exception {
		DynamicVO valePedagioVO = (DynamicVO) event.getVo();
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { valePedagioVO.asBigDecimal("NUNOTA") });
		ComercialUtils.validarStatusAlteracaoCTe(cabVO);
	}
	
	private void validarParceiroPagante(PersistenceEvent event) throws Exception {
		DynamicVO valePegadioVO = (DynamicVO) event.getVo();
		// Loads the header again by NUNOTA, separately from validarAlteracao, because the payer
		// roles other than "others" are read from it.
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { valePegadioVO.asBigDecimal("NUNOTA") });
		
		// At most one branch fires, chosen by TIPPAG. "O" needs CODPARCPAG on the voucher, while
		// X, B, E, R and D need the header's consignee, redispatch, company, sender or recipient
		// code. Nulls read as zero, so TIPPAG "R" with an empty CODPARCREMETENTE throws. An
		// unknown TIPPAG passes.
		if (TipoParceiroPagante.OUTROS.equals(valePegadioVO.asString("TIPPAG")) && valePegadioVO.asBigDecimalOrZero("CODPARCPAG").compareTo(BigDecimal.ZERO) == 0) {
			throw new PersistenceException("Parceiro Pagante do Vale do Pedágio não informado");
		} else if (TipoParceiroPagante.EXPEDIDOR.equals(valePegadioVO.asString("TIPPAG")) && cabVO.asBigDecimalOrZero("CODPARCCONSIGNATARIO").compareTo(BigDecimal.ZERO) == 0) {
			throw new PersistenceException("Pagante do Pedágio definido como Expedidor, informe o Expedidor.");
		} else if (TipoParceiroPagante.RECEBEDOR.equals(valePegadioVO.asString("TIPPAG")) && cabVO.asBigDecimalOrZero("CODPARCREDESPACHO").compareTo(BigDecimal.ZERO) == 0) {
			throw new PersistenceException("Pagante do Pedágio definido como Recebedor, informe o Recebedor.");
		} else if (TipoParceiroPagante.EMITENTE.equals(valePegadioVO.asString("TIPPAG")) && cabVO.asBigDecimalOrZero("CODEMP").compareTo(BigDecimal.ZERO) == 0) {
			throw new PersistenceException("Pagante do Pedágio definido como Emitente, informe o Emitente.");
		} else if (TipoParceiroPagante.REMETENTE.equals(valePegadioVO.asString("TIPPAG")) && cabVO.asBigDecimalOrZero("CODPARCREMETENTE").compareTo(BigDecimal.ZERO) == 0) {
			throw new PersistenceException("Pagante do Pedágio definido como Remetente, informe o Parceiro Remetente.");
		} else if (TipoParceiroPagante.DESTINATARIO.equals(valePegadioVO.asString("TIPPAG")) && cabVO.asBigDecimalOrZero("CODPARCDEST").compareTo(BigDecimal.ZERO) == 0) {
			throw new PersistenceException("Pagante do Pedágio definido como Destinatário, informe o Parceiro Destinatário.");
		}
	}
	
	/**
	 * One-letter TIPPAG codes compared in validarParceiroPagante.
	 */
	class TipoParceiroPagante {
		 public static final String OUTROS = "O";
		 public static final String EXPEDIDOR = "X";
		 public static final String RECEBEDOR = "B";
		 public static final String EMITENTE = "E";
		 public static final String REMETENTE = "R";
		 public static final String DESTINATARIO = "D";	
	} 
}
