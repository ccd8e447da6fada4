/*
 * Checks how long the note's partner has gone without a sale and, past a configured number of
 * days, either raises a warning or sends the note through the base class's request and release
 * steps. The constructor reads the day threshold once. validarParceiroSemVenda loads the note and
 * skips consumer or cash notes and the listed movement types. It then queries the days since the
 * partner's last P or V movement and compares that with the threshold. The request is deleted at
 * the end only when no exceeded-limit path was taken.
 */
package br.com.meldaria.modelcore.comercial.eventos;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class EventoSemVenda extends Evento {

	/**
	 * Event code handed to the base constructor together with the note key and the TGFCAB table
	 * name.
	 */
	private static final int EVENTO = 9;

	/**
	 * Its sign picks the mode and its absolute value is the limit. With -30 and 45 days the result
	 * is a warning only; with 30 and 45 days the request and release flow runs. Zero turns the
	 * check off.
	 */
	private BigDecimal qtdDiasSemVenda;
	
	public EventoSemVenda(BigDecimal chave) throws Exception {
		super(chave, "TGFCAB", BigDecimalUtil.valueOf(EVENTO));
		
		this.qtdDiasSemVenda = (BigDecimal) MGECoreParameter.getParameter("com.quantidade.dias.sem.venda");
	}

	/**
	 * Returns zero when no row comes back or when Max(DTNEG) is null, so a partner with no earlier
	 * sales never exceeds the threshold. The session is closed in finally, even when the query
	 * fails.
	 */
	private BigDecimal getDiasSemVendaParceiro(BigDecimal codParc) throws Exception {
		JdbcWrapper jdbcWrapper = null;

		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			
			StringBuffer buf = new StringBuffer("");
			
			int tipoBanco = EntityFacadeFactory.getDWFFacade().getDAOInstance("Financeiro").getDatabaseType();
			
			
			// Database type 0 gets SysDate date subtraction, and any other type gets DATEDIFF with
			// GETDATE. Both yield a day count.
			if (tipoBanco == 0) {
				buf.append("SELECT SysDate - Max(DTNEG) as DiasSemVenda ");
			} else {
				buf.append("SELECT DATEDIFF(day,Max(DTNEG),GETDATE()) as DiasSemVenda ");
			}

			buf.append("FROM TGFCAB CAB ");
			buf.append("WHERE CAB.CODPARC = ? ");
			buf.append("AND CAB.TIPMOV IN ('P', 'V') ");
			// Leaving out the current note keeps its own date from pulling the count down to zero.
			buf.append("AND CAB.NUNOTA <> ? ");


			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, codParc);
			ps.setBigDecimal(2, getChave());
			ResultSet rs = ps.executeQuery();

			if (rs.next()) {
				return BigDecimalUtil.getValueOrZero(rs.getBigDecimal("DiasSemVenda"));
			}
			
			return BigDecimalUtil.ZERO_VALUE;
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}

	}
	
	public void validarParceiroSemVenda() throws Exception {
		CabecalhoNotaVO notaVO = EventosHelpper.carregarNotaVO(getChave());
		ParceiroVO parcVO = (ParceiroVO) notaVO.getParceiro().wrapInterface(ParceiroVO.class);
		
		boolean podeApagar = true;
		
		// Se for consumidor ou à vista não deve ser validado
		if (!EventosHelpper.consumidorOuAvista(notaVO, parcVO)) {
			TipoOperacaoVO topVO = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao())
					.wrapInterface(TipoOperacaoVO.class);
			
			// Os tipos de movimento listados não são validados.
			if (("O-C-E-Z-T-J-Q-L".indexOf(topVO.getTIPMOV()) == -1) && (qtdDiasSemVenda.intValue() != 0)) { 
				BigDecimal diasSemVenda = getDiasSemVendaParceiro(parcVO.getCODPARC());
				
				// A strict comparison: with a threshold of 30, 31 days exceeds it, but 30 days
				// does not.
				if (diasSemVenda.intValue() > Math.abs(qtdDiasSemVenda.intValue())) {
					// Se negativo apenas gera aviso.
					if (qtdDiasSemVenda.intValue() < 0) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E05023",
								new EventoWarningException("Parceiro a " + diasSemVenda.intValue() + " sem negociar."));
					}
					
					// Keeps the request from being deleted at the end, because the limit was
					// exceeded.
					podeApagar = false;
					
					Evento.ParamLimite params = new Evento.ParamLimite(
							diasSemVenda.intValue(), 
							qtdDiasSemVenda.intValue(), 
							0.0d, 
							null);
	
					// Inserts the request only once, then blocks with CORE_E05020 until a release
					// exists.
					if (!temSolicitacao()) {
						inserirSolicitacao(params);
					}
					
					if (!temLiberacao()) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E05020",
								new EventoLimiteException("Aguardando liberação de limites."));
					}
	
					boolean liberado = validarLiberacao(params);
	
					// Compares the values held in params after validarLiberacao has run. The
					// liberado result only chooses between error codes CORE_E05022 and
					// CORE_E05021. If the current value no longer exceeds the limit, the method
					// returns and the request is kept.
					if (params.getVlrAtual() > params.getVlrLimite()) {
												
						if (liberado) {
							throw SKError.registry(TSLevel.ERROR, "CORE_E05022",
									new EventoLimiteException("Dias sem venda acima do permitido na liberação."));
						} else {
							throw SKError.registry(TSLevel.ERROR, "CORE_E05021", 
									new EventoLimiteException("Parceiro a " + diasSemVenda.intValue() + " sem negociar."));
						}
					} 
				}
			}
		}
		
		// Reached with true only when the check was skipped or the day count was within the limit.
		if (podeApagar) {
			apagarSolicitacao();
		}
	}
}
