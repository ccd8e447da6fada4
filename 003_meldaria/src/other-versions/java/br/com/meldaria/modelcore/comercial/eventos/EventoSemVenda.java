/*
 * Checks how long the note's partner has gone without a sale or order and, past the configured
 * number of days, either warns or requires a limit release through the Evento request flow.
 * getDiasSemVendaParceiro measures the days since the partner's latest P or V note other than this
 * one. validarParceiroSemVenda applies the threshold and deletes the request when no release is
 * needed.
 */
package br.com.meldaria.modelcore.comercial.eventos;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class EventoSemVenda extends Evento {
	private static final int EVENTO = 9;
	
	private BigDecimal qtdDiasSemVenda;
	
	public EventoSemVenda(BigDecimal chave) throws Exception {
		super(chave, "TGFCAB", BigDecimalUtil.valueOf(EVENTO));		
		qtdDiasSemVenda = (BigDecimal) MGECoreParameter.getParameter("com.quantidade.dias.sem.venda");		
	}
	
	private BigDecimal getDiasSemVendaParceiro(BigDecimal codParc) throws Exception {
		JdbcWrapper jdbcWrapper = null;
		
		try {
			jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbcWrapper.openSession();
			
			StringBuffer buf = new StringBuffer("");
			
			// Type 0 is taken as Oracle, where date subtraction gives fractional days; the other
			// branch uses DATEDIFF, which counts day boundaries.
			int tipoBanco = EntityFacadeFactory.getDWFFacade().getDAOInstance("Financeiro").getDatabaseType();
			// 0 = Oracle
			if (tipoBanco == 0) {
				buf.append("SELECT SysDate - Max(DTNEG) as DiasSemVenda ");
			}
			else {
				buf.append("SELECT DATEDIFF(day,Max(DTNEG),GETDATE()) as DiasSemVenda ");
			}
			buf.append("FROM TGFCAB CAB ");
			buf.append("WHERE CAB.CODPARC = ? ");
			buf.append("AND CAB.TIPMOV IN ('P', 'V') ");			
			// Excludes the note being validated so it is not its own latest sale. With no other
			// note, Max is null and the method returns zero.
			buf.append("AND CAB.NUNOTA <> ? ");
			
			PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
			ps.setBigDecimal(1, codParc);
			ps.setBigDecimal(2, getChave());
			ResultSet rs = ps.executeQuery();
			
			if (rs.next()) {
				return BigDecimalUtil.getValueOrZero(rs.getBigDecimal("DiasSemVenda"));
			}
		}
		finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
		return BigDecimalUtil.ZERO_VALUE;
	}
	
	public void validarParceiroSemVenda() throws Exception {		
		CabecalhoNotaVO notaVO = EventosHelpper.carregarNotaVO(getChave());
		ParceiroVO parcVO = (ParceiroVO) notaVO.getParceiro().wrapInterface(ParceiroVO.class);
		boolean podeApagar = true;
		
		// Consumer or cash-sale notes, a TIPMOV in the listed set, and a zero parameter all skip
		// the check and fall through to deleting any request.
		if (!EventosHelpper.consumidorOuAvista(notaVO, parcVO)) {
			TipoOperacaoVO topVO = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao()).wrapInterface(TipoOperacaoVO.class);
			if ("O-C-E-Z-T-J-Q-L".indexOf(topVO.getTIPMOV()) == -1 && qtdDiasSemVenda.intValue() != 0) {
				BigDecimal diasSemVenda = getDiasSemVendaParceiro(parcVO.getCODPARC());
				// The parameter's sign picks the mode and its magnitude sets the threshold: with
				// -30 and 45 days it warns, and with 30 it needs a release. intValue truncates, so
				// 30.9 days counts as 30.
				if (diasSemVenda.intValue() > Math.abs(qtdDiasSemVenda.intValue())) {
					if (qtdDiasSemVenda.intValue() < 0) {
						throw new EventoWarningException("Parceiro a " + diasSemVenda.intValue() + " sem negociar.");				
					}
					else {
						ParamLimite params = new ParamLimite(diasSemVenda.intValue(), qtdDiasSemVenda.intValue(), 0, null);
						// Keeps the request. Any exception thrown before the end, including the
						// warning, also leaves it in place.
						podeApagar = false;
	
						if (!temSolicitacao()) {
							inserirSolicitacao(params);
						}
						if (!temLiberacao()) {
							throw new EventoLimiteException("Aguardando liberação de limites.");
						}
						
						boolean liberado = validarLiberacao(params);
						if (params.getVlrAtual() > params.getVlrLimite()) {
							if (!liberado) {
								throw new EventoLimiteException("Parceiro a " + diasSemVenda.intValue() + " sem negociar.");				
							}
							else {
								throw new EventoLimiteException("Dias sem venda acima do permitido na liberação.");
							}
						}
					}
				}
			}
		}
		
		if (podeApagar) {
			apagarSolicitacao();
		}
	}
}
