/*
 * Checks whether the partner on a sales note has overdue receivables and, depending on the
 * operation type, either raises a warning or sends the note through the limit-release flow
 * inherited from Evento. The constructor reads the tolerance, grace and mode parameters once.
 * validarAtraso then loads the partner, or its matrix, and asks getAtrasoParceiro for the oldest
 * due date and the overdue total. With debt it either warns, or registers a release request and
 * checks it through validarLiberacaoAtraso. Request state (temSolicitacao, temLiberacao,
 * liberacaoVO) is shared with the base class.
 */
package br.com.meldaria.modelcore.comercial.eventos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;

public class EventoAtraso extends Evento {
	private static final int EVENTO = 8;
	
	private BigDecimal diasCarencia;
	private BigDecimal diasToleranciaAtraso;
	private boolean atrasoPorMatriz;
	private boolean consideraBaixaFutura;
	private boolean usaToleranciaInadimplencia;
	private Timestamp dataBase;
	
	/**
	 * Uses the current moment as the reference date, so the due-date and settlement cutoffs are
	 * computed from now.
	 */
	public EventoAtraso(BigDecimal chave) throws Exception {
		this(chave, new Timestamp(System.currentTimeMillis()));
	}

	public EventoAtraso(BigDecimal chave, Timestamp dataBase) throws Exception {
		super(chave, "TGFCAB", BigDecimalUtil.valueOf(EVENTO));
		this.dataBase = dataBase;
		// All five parameters are read once, when the event is built. The three flags below are
		// unboxed, so each must resolve to a non-null Boolean.
		diasToleranciaAtraso = (BigDecimal) MGECoreParameter.getParameter("com.dias.tolerancia.atraso.credito");
		diasCarencia = (BigDecimal) MGECoreParameter.getParameter("com.dias.carencia.atraso");
		atrasoPorMatriz	= (Boolean) MGECoreParameter.getParameter("com.atraso.por.matriz");
		consideraBaixaFutura = (Boolean) MGECoreParameter.getParameter("com.considera.baixa.futura");
		usaToleranciaInadimplencia = (Boolean) MGECoreParameter.getParameter("com.usa.tolerancia.inadimplencia");		
	}
	
	/**
	 * Retorna a menor DTVENC e o somatório dos valores em aberto dos débitos vencidos do parceiro informado.
	 * 
	 * @param parcVO
	 * @return
	 * @throws Exception
	 */
	public Map getAtrasoParceiro(ParceiroVO parcVO) throws Exception {
		JdbcWrapper jdbc = null;
		Map result = null;
		
		try {			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			// Sums VLRDESDOB of receivable (RECDESP = 1), non-provisional titles that fall due
			// before the cutoff and are either unsettled or settled on or after the settlement
			// cutoff. The aggregate yields one row, with nulls when nothing matches.
			StringBuffer buf = new StringBuffer("SELECT MIN(DTVENC) AS DTVENC, SUM(VLRDESDOB * RECDESP) AS DEBITO ");
				buf.append("FROM TGFFIN ");
				buf.append("WHERE CODPARC = ? ");
				buf.append("AND DTVENC < ? ");
				buf.append("AND RECDESP = 1 ");
				buf.append("AND PROVISAO = 'N' ");
				buf.append("AND (DHBAIXA IS NULL OR DHBAIXA >= ?) ");
	
			// Due-date cutoff: the partner's TOLERINADIMP (null counts as 0) or the global
			// diasCarencia, subtracted in days from dataBase and truncated to midnight. With 3
			// days and reference day D, titles due before midnight of D-3 count.
			long dataVencto = 0;
			if (usaToleranciaInadimplencia) {
				dataVencto = TimeUtils.add(dataBase.getTime(), -1 * ((parcVO.getTOLERINADIMP() == null) ? 0 : parcVO.getTOLERINADIMP().intValue()), Calendar.DAY_OF_MONTH);
			}
			else {
				dataVencto = TimeUtils.add(dataBase.getTime(), -1 * diasCarencia.intValue(), Calendar.DAY_OF_MONTH);
			}
				
			PreparedStatement psAtraso = jdbc.getPreparedStatement(buf.toString());
			psAtraso.setBigDecimal(1, parcVO.getCODPARC());
			psAtraso.setTimestamp(2, new Timestamp(TimeUtils.clearTime(dataVencto)));
			
			long dataBaixaFutura = 0;
			// With consideraBaixaFutura, titles settled from midnight of the next day onward still
			// count as open. Otherwise the cutoff sits 50 years ahead, so only unsettled titles,
			// or settlements dated that far out, count.
			if (consideraBaixaFutura) {
				dataBaixaFutura = TimeUtils.add(dataBase.getTime(), 1, Calendar.DAY_OF_MONTH);
			}
			else {
				dataBaixaFutura = TimeUtils.add(dataBase.getTime(), 50, Calendar.YEAR);
			}
			psAtraso.setTimestamp(3, new Timestamp(TimeUtils.clearTime(dataBaixaFutura)));
			
			ResultSet rs = psAtraso.executeQuery();			
			if (rs.next()) {
				result = new HashMap();
				result.put("DTVENC", rs.getTimestamp("DTVENC"));
				result.put("DEBITO", rs.getBigDecimal("DEBITO"));
			}
			
		}
		finally {			
			// Runs on every path, so the session is closed even when the query throws.
			if (jdbc != null) jdbc.closeSession();
		}
		
		return result;
	}
	
	public void validarAtraso(CabecalhoNotaVO notaVO) throws EventoLimiteException, Exception {
		boolean liberado = true;				
		
		if (notaVO.getCODPARC().intValue() == 0) {
			throw new IllegalStateException("Não existe atraso para o parceiro zero.");
		}
		
		ParceiroVO parcVO = carregarParceiroVO(notaVO.getCODPARC());
		// With atrasoPorMatriz and a non-zero CODPARCMATRIZ, the debt, the consumer check and the
		// messages all use the matrix partner.
		if (atrasoPorMatriz && parcVO.getCODPARCMATRIZ().intValue() != 0) {
			parcVO = carregarParceiroVO(parcVO.getCODPARCMATRIZ());
		}
		
		Map atraso = getAtrasoParceiro(parcVO);
		
		// When this session property is true, the whole check is skipped even if there is debt.
		boolean substExecutante = JapeSession.getPropertyAsBoolean("mgeos.inativar.usuario.substituir.executante", false);
		if (atraso.get("DEBITO") != null && ((BigDecimal) atraso.get("DEBITO")).doubleValue() > 0 && !substExecutante) {
			TipoOperacaoVO topVO = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao()).wrapInterface(TipoOperacaoVO.class);
			// VALIDAATRASO "A", or a consumer or cash-sale note, only produces a warning; any
			// other case needs a release.
			if ("A".equals(topVO.getVALIDAATRASO()) || EventosHelpper.consumidorOuAvista(notaVO, parcVO)) {
				SimpleDateFormat fmtData = new SimpleDateFormat("dd/MM/yyyy");
				// Output depends on the default locale; with comma grouping and a dot decimal,
				// 1234.5 prints as 1,234.5 and 1234.567 as 1,234.57.
				DecimalFormat fmtVlr = new DecimalFormat("###,###,###.##");
				throw new EventoWarningException("Cliente em atraso desde o dia " + fmtData.format(atraso.get("DTVENC")) + ".\n" +
						"Total atrasado: " + fmtVlr.format(atraso.get("DEBITO")));				
			}
			else {
				// The request is registered only once, built from the time between dataBase and
				// the oldest due date. Until a release exists, the note stays blocked.
				ParamLimite params = new ParamLimite(TimeUtils.getDifference(dataBase, (Timestamp) atraso.get("DTVENC")), 0, 0, null);
				
				if (!temSolicitacao()) {
					inserirSolicitacao(params);					
				}
				if (!temLiberacao()) {
					throw new EventoLimiteException("Aguardando liberação de limites.");
				}
				
				liberado = validarLiberacaoAtraso(params);
				// Still over the limit: if the note was released, the release did not cover the
				// current delay; if not, the overdue message is raised as an error instead of a
				// warning.
				if (params.getVlrAtual() > params.getVlrLimite()) {
					if (liberado) {
						throw new EventoLimiteException("Atraso acima do permitido na liberação."); 
					}
					else {
						SimpleDateFormat fmtData = new SimpleDateFormat("dd/MM/yyyy");
						DecimalFormat fmtVlr = new DecimalFormat("###,###,###.##");
						throw new EventoLimiteException("Cliente em atraso desde o dia " + fmtData.format(atraso.get("DTVENC")) + ".\n" +
								"Total atrasado: " + fmtVlr.format(atraso.get("DEBITO")));	
					}
				}
			}
		}
	}
	
	private ParceiroVO carregarParceiroVO(BigDecimal codParc) throws Exception {
		PersistentLocalEntity entityParceiro = null;
		
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			entityParceiro = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", codParc);
		} catch (FinderException e) {
			// Parceiro inexistente é tratado pela verificação abaixo
		}
		
		if (entityParceiro == null) {
			throw new IllegalArgumentException(new StringBuilder("Parceiro ").append(codParc).append("  não encontrado.").toString());
		}
		
	    return (ParceiroVO) ((DynamicVO) entityParceiro.getValueObject()).wrapInterface(ParceiroVO.class);		
	}
	
	/**
	 * A rejected request always blocks. Within diasToleranciaAtraso days of DHLIB, measured
	 * against now rather than dataBase, the note passes and vlrLimite is set to vlrAtual, so the
	 * caller's over-limit test cannot fail. For example, a tolerance of 5 and a release 2 days old
	 * passes. Otherwise the base validarLiberacao decides.
	 */
	private boolean validarLiberacaoAtraso(ParamLimite params) throws EventoLimiteException, Exception {
		boolean liberado = false;
		if (solicitacaoReprovada()) {
			throw new EventoLimiteException("Solicitação de liberação reprovada.");
		}		
		
		if ((diasToleranciaAtraso.intValue() > 0) && temLiberacao()) {
			Timestamp dtTolerancia = new Timestamp(TimeUtils.add(liberacaoVO.getDHLIB().getTime(), diasToleranciaAtraso.intValue(), Calendar.DAY_OF_MONTH));
			Timestamp dtHoje = new Timestamp(System.currentTimeMillis());
			if (dtTolerancia.compareTo(dtHoje) > 0) {
				liberado = true;
				params.setVlrLimite(params.getVlrAtual());
				return liberado;
			}
		}
		liberado = super.validarLiberacao(params);
		return liberado;
	}
}
