/*
 * Guards writes to a toll-voucher row that belongs to a note header through NUNOTA. Insert and
 * update both run the header status check and then the paying-party check. Delete runs only the
 * status check, and skips even that while the note-cancellation session property is "S". Each
 * check reloads the header (CabecalhoNota) by the voucher's NUNOTA, and any exception it raises
 * aborts the write.
 */
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;

public class ValePedagioListener extends PersistenceEventAdapter {

	public void beforeInsert(PersistenceEvent event) throws Exception {
		validarAlteracao(event);
		validarParceiroPagante(event);
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validarAlteracao(event);
		validarParceiroPagante(event);
	}

	public void beforeDelete(PersistenceEvent event) throws Exception {
		// The property defaults to "N", so the status check is skipped only when the session
		// property is explicitly "S". The paying-party check is never run on delete.
		if (!"S".equals(JapeSession.getProperty("br.com.meldaria.mgecom.centralnotas.NotaSendoCancelada", "N"))) {
			validarAlteracao(event);
		}
	}

	private void validarAlteracao(PersistenceEvent event) throws Exception {
		DynamicVO valePedagioVO = (DynamicVO) event.getVo();
		// Loads the header by the voucher's NUNOTA and hands the decision on whether the note may
		// still change to ComercialUtils.validarStatusAlteracaoCTe; any exception from it vetoes
		// the insert, update or delete.
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { valePedagioVO.asBigDecimal("NUNOTA") });
		ComercialUtils.validarStatusAlteracaoCTe(cabVO);
	}

	private void validarParceiroPagante(PersistenceEvent event) throws Exception {
		DynamicVO valePegadioVO = (DynamicVO) event.getVo();
		DynamicVO cabVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { valePegadioVO.asBigDecimal("NUNOTA") });

		// Each rule pairs one TIPPAG code with the party field it needs. OUTROS needs CODPARCPAG
		// on the voucher itself, and every other code needs a field on the header.
		// asBigDecimalOrZero turns null into zero, so a missing value and a zero are both
		// rejected. For example, TIPPAG "X" with a null CODPARCCONSIGNATARIO fails with
		// CORE_E01704. A TIPPAG that matches no constant passes every rule.
		if ((TipoParceiroPagante.OUTROS.equals(valePegadioVO.asString("TIPPAG"))) && (valePegadioVO.asBigDecimalOrZero("CODPARCPAG").compareTo(BigDecimal.ZERO) == 0))
			throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E01705", new PersistenceException("Parceiro Pagante do Vale do Pedágio não informado"));

		if ((TipoParceiroPagante.EXPEDIDOR.equals(valePegadioVO.asString("TIPPAG"))) && (cabVO.asBigDecimalOrZero("CODPARCCONSIGNATARIO").compareTo(BigDecimal.ZERO) == 0))
			throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E01704", new PersistenceException("Pagante do Pedágio definido como Expedidor, informe o Expedidor."));

		if ((TipoParceiroPagante.RECEBEDOR.equals(valePegadioVO.asString("TIPPAG"))) && (cabVO.asBigDecimalOrZero("CODPARCREDESPACHO").compareTo(BigDecimal.ZERO) == 0))
			throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E01703", new PersistenceException("Pagante do Pedágio definido como Recebedor, informe o Recebedor."));

		if ((TipoParceiroPagante.EMITENTE.equals(valePegadioVO.asString("TIPPAG"))) && (cabVO.asBigDecimalOrZero("CODEMP").compareTo(BigDecimal.ZERO) == 0))
			throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E01702", new PersistenceException("Pagante do Pedágio definido como Emitente, informe o Emitente."));

		if ((TipoParceiroPagante.REMETENTE.equals(valePegadioVO.asString("TIPPAG"))) && (cabVO.asBigDecimalOrZero("CODPARCREMETENTE").compareTo(BigDecimal.ZERO) == 0))
			throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E01701", new PersistenceException("Pagante do Pedágio definido como Remetente, informe o Parceiro Remetente."));

		if ((TipoParceiroPagante.DESTINATARIO.equals(valePegadioVO.asString("TIPPAG"))) && (cabVO.asBigDecimalOrZero("CODPARCDEST").compareTo(BigDecimal.ZERO) == 0))
			throw (PersistenceException)SKError.registry(TSLevel.ERROR, "CORE_E01700", new PersistenceException("Pagante do Pedágio definido como Destinatário, informe o Parceiro Destinatário."));
	}

	/**
	 * Codes stored in TIPPAG for who pays the toll. validarParceiroPagante compares them using
	 * equals on the constant, so a null TIPPAG matches none of them.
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
