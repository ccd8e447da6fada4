/*
 * Loads the note header for the stored key and reads the partner's monthly credit limit; a zero
 * limit skips the check entirely. Otherwise it sums the partner's open receivables per due month
 * and compares each month's total with that limit. A month over the limit ensures a release
 * request exists, requires a release to have been given, and throws EventoLimiteException unless
 * the release covers the value. The pending request is deleted only when no month exceeds the
 * limit. The database session is closed in the finally block on every path.
 */
package br.com.meldaria.modelcore.comercial.eventos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.comercial.LimiteCreditoHelpper;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;

public class EventoLimiteCreditoMensal extends Evento {
	/**
	 * Event code passed to the superclass as a BigDecimal to identify which limit event the
	 * requests and releases belong to.
	 */
	static final int EVENTO = 15;
	LimiteCreditoHelpper helpper;

	/**
	 * Construtor
	 * @param chave nunota do cabeçalho
	 * @throws Exception
	 */
	public EventoLimiteCreditoMensal(BigDecimal chave) throws Exception {
		super(chave, "TGFCAB", BigDecimalUtil.valueOf(EVENTO));
		helpper = new LimiteCreditoHelpper();
	}

	/**
	 * Valida o limite de crédito mensal do parceiro da nota.
	 * 
	 * @throws Exception
	 */
	public void validarLimiteCreditoMensal() throws EventoLimiteException, Exception {
		double vlrMes = 0;
		double limite = 0;
		boolean liberado = false;
		boolean podeApagar = true;
		Evento.ParamLimite params = null;
		ParceiroVO parcVO = null;
		JdbcWrapper jdbc = null;

		/**
		 * Validamos se devemos considerar limite de crédito
		 */
		CabecalhoNotaVO notaVO = helpper.carregarNotaVO(getChave());

		if (notaVO.getCODPARC().intValue() == 0)
			throw new IllegalArgumentException("Não existe Limite para o parceiro zero.");

		parcVO = helpper.carregarParceiroVO(notaVO.getCODPARC());
		// Uses the limit kind 1, while EventoLimiteCredito asks for kind 0.
		limite = helpper.getLimiteCredito(parcVO, 1).doubleValue();

		if (limite == 0)
			return;

		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			// The database type picks the SQL dialect for the month label; every nonzero type gets
			// the DATEPART concatenation form.
			int tipoBanco = dwfEntityFacade.getDAOInstance("Financeiro").getDatabaseType();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			StringBuffer buf = new StringBuffer("SELECT ");
			// 0 = Oracle
			if (tipoBanco == 0) {
				buf.append("TO_CHAR(F.DTVENC,'MM/YYYY') AS VENCIMENTO ");
			} else {
				buf.append("CAST( DATEPART( MONTH, F.DTVENC ) AS VARCHAR(2)) +'/'+ CAST( DATEPART( YEAR, F.DTVENC ) AS VARCHAR(4)) AS VENCIMENTO ");				
			}
			buf.append(",SUM(F.VLRDESDOB) AS DEBITO ");
			buf.append("FROM TGFFIN F ");
			buf.append("WHERE (F.DHBAIXA IS NULL OR F.DHBAIXA > ?) ");
			// Entries of the note being validated are counted even when RECDESP is not 1, so this
			// note weighs on its own due months.
			buf.append("AND (F.RECDESP = 1 OR F.NUNOTA = ?) ");
			buf.append("AND NOT EXISTS (SELECT 1 FROM TGFCAB C, TGFTPV T ");
			buf.append("WHERE C.NUNOTA = F.NUNOTA ");
			buf.append("AND C.CODTIPVENDA = T.CODTIPVENDA ");
			buf.append("AND C.DHTIPVENDA = T.DHALTER ");
			buf.append("AND T.SUBTIPOVENDA = 7) ");
			buf.append("AND (F.PROVISAO = 'N' OR F.DHBAIXA IS NULL) ");
			if (helpper.limiteCreditoPorMatriz)
				buf.append("AND F.CODPARC IN (SELECT DISTINCT CODPARC FROM TGFPAR WHERE CODPARCMATRIZ = ? OR CODPARC = ?)");
			else
				buf.append("AND F.CODPARC = ?");
			// The GROUP BY expression must match the selected VENCIMENTO expression exactly for
			// each dialect.
			if (tipoBanco == 0) {
				buf.append("GROUP BY TO_CHAR(F.DTVENC,'MM/YYYY') ");
			} else {
				buf.append("GROUP BY CAST( DATEPART( MONTH, F.DTVENC ) AS VARCHAR(2)) +'/'+ CAST( DATEPART( YEAR, F.DTVENC ) AS VARCHAR(4)) ");
			}
			buf.append("ORDER BY VENCIMENTO ");

			PreparedStatement psLimiteMensal = jdbc.getPreparedStatement(buf.toString());
			Timestamp dtHoje = new Timestamp(System.currentTimeMillis());
			psLimiteMensal.setTimestamp(1, dtHoje);
			psLimiteMensal.setBigDecimal(2, notaVO.getNUNOTA());
			// In matrix mode, parameters 3 and 4 both take the partner code, matching
			// CODPARCMATRIZ and CODPARC.
			psLimiteMensal.setBigDecimal(3, notaVO.getCODPARC());

			if (helpper.limiteCreditoPorMatriz)
				psLimiteMensal.setBigDecimal(4, notaVO.getCODPARC());

			ResultSet rs = psLimiteMensal.executeQuery();

			while (rs.next()) {
				vlrMes = rs.getBigDecimal("DEBITO").doubleValue();

				// With a limit of 10000, a month totalling 12000 goes into the request and release
				// flow, while a month totalling 9000 is skipped.
				if (vlrMes > limite) {
					podeApagar = false;
					params = new Evento.ParamLimite(vlrMes, limite, 0, null);

					if (temSolicitacao() == false) {
						inserirSolicitacao(params);
					}

					// A liberação foi dada ?
					if (temLiberacao()) {
						liberado = validarLiberacao(params);

						// A release may raise the limit stored in params, so the comparison is
						// made after validarLiberacao.
						if (params.getVlrAtual() > params.getVlrLimite()) {
							if (liberado) {
								throw new EventoLimiteException("Venda acima do permitido na liberação do Limite Crédito Mensal.");
							} else {
								DecimalFormat fmtVlr = new DecimalFormat("###,###,##0.00");
								// The cursor still sits on the offending month, so its label is
								// read here.
								throw new EventoLimiteException("Limite Crédito: " + fmtVlr.format(limite) + "\nMes/Ano: " + rs.getString("VENCIMENTO") + "\nFinanceiro pendente: " + fmtVlr.format(vlrMes));
							}
						}
					} else {
						throw new EventoLimiteException("Aguardando liberação de limites.");
					}
				}
			}

			// Reached with podeApagar true only if no month exceeded the limit, so an approved
			// request stays recorded.
			if (podeApagar) {
				apagarSolicitacao();
			}
		} finally {
			if (jdbc != null)
				jdbc.closeSession();
		}
	}

}
