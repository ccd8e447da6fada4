/*
 * Prices a note item from its operation type (TOP). precificaItemNota first stores the item's
 * cost, then reads the TOP's USARPRECOCUSTO code and does one of four things: it stops, reads the
 * unit price from the newest TGFCUS cost row, takes a price-table price, or throws for pricing
 * modes it does not handle. getCusto runs the same newest-row TGFCUS query but picks its column
 * from the com.tipo.custo parameter. Both queries take their keys from getEmpresaCusto,
 * getCodLocal and getControle, so both hit the same cost row. Each lookup opens and closes its own
 * JDBC session.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class MGEComercialUtil {
	
	/**
	 * Precifica item de nota
	 * 
	 * @param notaVO
	 *            CabecalhoNotaVO
	 * @param itemVO
	 *            ItemNotaVO
	 * @throws Exception
	 */
	public static void precificaItemNota(CabecalhoNotaVO notaVO, ItemNotaVO itemVO) throws Exception {
		// The cost is stored before the TOP is checked, so the item gets its cost even when the
		// code below is "N" and no price is set.
		itemVO.setCUSTO(getCusto(notaVO, itemVO));
		
		TipoOperacaoVO top = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao()).wrapInterface(TipoOperacaoVO.class);
		String usarPrecoCusto = top.getUSARPRECOCUSTO();

		if ("N".equals(usarPrecoCusto)) {
			return;
		}

		JdbcWrapper jdbcWrapper = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
			jdbcWrapper.openSession();
			
			// indexOf matches any code that appears in the literal; for example "G" is found at
			// index 4, and the dashes only separate the letters. All five codes read the same row
			// and differ only in the column taken below.
			if ("R-E-G-M-V".indexOf(usarPrecoCusto) > -1) {
				// Valor unitário deve ser buscado na TGFCUS
				StringBuffer buf = new StringBuffer("SELECT CUSREP, CUSVARIAVEL, CUSGER, CUSMED, DTATUAL, ENTRADACOMICMS");
				buf.append(", ENTRADASEMICMS, CUSMEDICM, CUSSEMICM FROM TGFCUS C ");
				buf.append("WHERE C.CODPROD = ? AND C.CODEMP = ? AND C.CODLOCAL = ? AND C.CONTROLE = ? ");
				buf.append("AND C.DTATUAL = (SELECT MAX(M.DTATUAL) FROM TGFCUS M ");
				buf.append("WHERE M.CODPROD = ? AND M.CODEMP = ? AND M.CODLOCAL = ? AND M.CONTROLE = ?)");
				
				PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
				
				// Parameters 5 to 8 repeat 1 to 4, so the MAX(DTATUAL) subquery looks at the same
				// product, company, location and control, and the outer query returns only the
				// newest cost row.
				ps.setBigDecimal(1, itemVO.getCODPROD());
				ps.setBigDecimal(2, getEmpresaCusto(notaVO));
				ps.setBigDecimal(3, getCodLocal(itemVO.getCODLOCALORIG()));
				ps.setString(4, getControle(itemVO.getCONTROLE()));
				ps.setBigDecimal(5, itemVO.getCODPROD());
				ps.setBigDecimal(6, getEmpresaCusto(notaVO));
				ps.setBigDecimal(7, getCodLocal(itemVO.getCODLOCALORIG()));
				ps.setString(8, getControle(itemVO.getCONTROLE()));
				
				ResultSet rs = ps.executeQuery();
				
				// When there is no cost row, VLRUNIT keeps its earlier value, except for TIPMOV
				// "T", where it is set to zero.
				if (rs.next()) {
					BigDecimal preco = BigDecimalUtil.ZERO_VALUE;
					if ("R".equals(usarPrecoCusto)) {// Custo de Reposicao
						preco = rs.getBigDecimal("CUSREP");
					} else if ("E".equals(usarPrecoCusto)) {// Ultimo Custo de
															// Entrada com ICMS
						preco = rs.getBigDecimal("ENTRADACOMICMS");
					} else if ("G".equals(usarPrecoCusto)) {
						preco = rs.getBigDecimal("CUSMED");
					} else if ("M".equals(usarPrecoCusto)) {// Ultimo Custo
															// Medio
						preco = rs.getBigDecimal("CUSMEDICM");
					} else if ("V".equals(usarPrecoCusto)) {// Ultimo Custo
															// Variavel
						preco = rs.getBigDecimal("CUSVARIAVEL");
					}
					itemVO.setVLRUNIT(preco);

					// When the com.taxa.negociacao.afeta.top parameter is on and the price found
					// is positive, pricing aborts after VLRUNIT has already been set.
					if (((Boolean) MGECoreParameter.getParameter("com.taxa.negociacao.afeta.top") == true) && (preco.doubleValue() > 0.00D)) {
						throw new IllegalStateException("utilização do parametro com.taxa.negociacao.afeta.top não implementada");
					}
				} else if ("T".equals(notaVO.getTIPMOV())) {
					itemVO.setVLRUNIT(BigDecimalUtil.ZERO_VALUE);
				}
			} else if ("P".equals(usarPrecoCusto)) {
				// Usando preco de tabela de preco
				ProdutoUtils prodUtil = new ProdutoUtils(jdbcWrapper);
				// In price-table mode the total is computed here, because buscaCusto is false for
				// "P" and the block after this chain does not run for it.
				BigDecimal preco = prodUtil.getPrecoTabela(itemVO.getCODPROD(), notaVO.getCODPARC(), notaVO.getCODVEND(), notaVO.getCODTIPVENDA(), itemVO.getCODLOCALORIG());
				itemVO.setVLRUNIT(preco);

				BigDecimal decCusto = (BigDecimal) MGECoreParameter.getParameter("com.decimais.custo");
				// The total is quantity times unit price in double arithmetic, rounded to
				// com.decimais.custo digits; for example 3 × 2.5 with 2 decimals gives 7.5.
				itemVO.setVLRTOT(BigDecimalUtil.getRounded((itemVO.getQTDNEG().doubleValue() * itemVO.getVLRUNIT().doubleValue()), decCusto.intValue()));
			} else if ("L".equals(usarPrecoCusto)) {
				// Codes L, S, Z and D are recognized but throw. Any other letter not handled above
				// falls through and leaves VLRUNIT and VLRTOT as they were.
				throw new IllegalArgumentException("Tipo de precificação da TOP: 'Último Custo Gerencial' não implementado");
			} else if ("S".equals(usarPrecoCusto)) {
				throw new IllegalArgumentException("Tipo de precificação da TOP: 'Último Custo de Entrada Sem ICMS' não implementado");
			} else if ("Z".equals(usarPrecoCusto)) {
				throw new IllegalArgumentException("Tipo de precificação da TOP: 'Último Custo Médio Sem ICMS' não implementado");
			} else if ("D".equals(usarPrecoCusto)) {
				throw new IllegalArgumentException("Tipo de precificação da TOP: 'Preço em Moeda' não implementado");
			}
			// The total is recomputed only for the TGFCUS-priced codes. It uses the VLRUNIT just
			// set, or the earlier value when no cost row was found.
			if (buscaCusto(usarPrecoCusto)) {
				// For TIPMOV " --" the rounded total is divided by 100. The divide's second
				// argument is the rounding mode (2, ceiling), not a scale. For example, 4 × 12.5 =
				// 50 gives 0.5.
				if (" --".equals(notaVO.getTIPMOV())) {
					itemVO.setVLRTOT((BigDecimalUtil.getRounded(itemVO.getQTDNEG().doubleValue() * itemVO.getVLRUNIT().doubleValue(), 2)).divide(BigDecimalUtil.valueOf(100L), 2));
				} else {
					BigDecimal decCusto = (BigDecimal) MGECoreParameter.getParameter("com.decimais.custo");
					itemVO.setVLRTOT(BigDecimalUtil.getRounded((itemVO.getQTDNEG().doubleValue() * itemVO.getVLRUNIT().doubleValue()), decCusto.intValue()));
				}
			}
		} finally {
			// The wrapper is still null if getting the facade or wrapper failed before a session
			// was opened, so there is nothing to close.
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Returns the location key for cost rows: the item's origin location when controla.custo.local
	 * is on, otherwise 0, so all locations share one cost row. For example, location 5 becomes 0
	 * when the parameter is off.
	 */
	private static BigDecimal getCodLocal(BigDecimal codLocal) throws Exception {
		BigDecimal result = BigDecimalUtil.ZERO_VALUE;

		if ((Boolean) MGECoreParameter.getParameter("controla.custo.local")) {
			result = codLocal;
		}
		return result;
	}

	/**
	 * Returns the control key: a single space unless controla.custo.controle is on and the item
	 * has a control that getEmptyAsNull keeps, so items without a control all map to the " " key.
	 */
	private static String getControle(String controle) throws Exception {
		String result = " ";

		if ((Boolean) MGECoreParameter.getParameter("controla.custo.controle")) {
			if (StringUtils.getEmptyAsNull(controle) != null) {
				result = controle;
			}
		}
		return result;
	}

	/**
	 * Returns zero without querying unless TIPMOV is one of P, V or D. Otherwise it returns the
	 * com.tipo.custo column from the newest cost row, or zero when there is no row; a SQL NULL in
	 * that column comes back as null, per JDBC.
	 */
	private static BigDecimal getCusto(CabecalhoNotaVO notaVO, ItemNotaVO itemVO) throws Exception {
		BigDecimal result = BigDecimalUtil.ZERO_VALUE;
		
		JdbcWrapper jdbcWrapper = null;
		try {
			if ("P-V-D".indexOf(notaVO.getTIPMOV()) > -1) {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				jdbcWrapper.openSession();
				
				// Custo deve ser buscado na TGFCUS
				StringBuffer buf = new StringBuffer("SELECT CUSREP, CUSVARIAVEL, CUSGER, CUSMED, DTATUAL, ENTRADACOMICMS");
				buf.append(", ENTRADASEMICMS, CUSMEDICM, CUSSEMICM FROM TGFCUS C ");
				buf.append("WHERE C.CODPROD = ? AND C.CODEMP = ? AND C.CODLOCAL = ? AND C.CONTROLE = ? ");
				buf.append("AND C.DTATUAL = (SELECT MAX(M.DTATUAL) FROM TGFCUS M ");
				buf.append("WHERE M.CODPROD = ? AND M.CODEMP = ? AND M.CODLOCAL = ? AND M.CONTROLE = ?)");
				
				PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
				
				ps.setBigDecimal(1, itemVO.getCODPROD());
				ps.setBigDecimal(2, getEmpresaCusto(notaVO));
				ps.setBigDecimal(3, getCodLocal(itemVO.getCODLOCALORIG()));
				ps.setString(4, getControle(itemVO.getCONTROLE()));
				ps.setBigDecimal(5, itemVO.getCODPROD());
				ps.setBigDecimal(6, getEmpresaCusto(notaVO));
				ps.setBigDecimal(7, getCodLocal(itemVO.getCODLOCALORIG()));
				ps.setString(8, getControle(itemVO.getCONTROLE()));
				
				ResultSet rs = ps.executeQuery();
				
				if (rs.next()) {
					BigDecimal tipCusto = (BigDecimal) MGECoreParameter.getParameter("com.tipo.custo");
					result = rs.getBigDecimal(getTipoCusto(tipCusto.intValue()));
				}
			}
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
		
		return result;
	}

	/**
	 * Returns the company key: 1 when controla.custo.empresa is off. Otherwise it is CODEMPNEGOC
	 * when controla.custo.empresa.trans is on, else the note's CODEMP.
	 */
	private static BigDecimal getEmpresaCusto(CabecalhoNotaVO notaVO) throws Exception {
		BigDecimal result = BigDecimalUtil.valueOf(1L);

		if ((Boolean) MGECoreParameter.getParameter("controla.custo.empresa")) {
			if ((Boolean) MGECoreParameter.getParameter("controla.custo.empresa.trans") == true) {
				result = notaVO.getCODEMPNEGOC();
			} else {
				result = notaVO.getCODEMP();
			}
		}
		return result;
	}

	/**
	 * Maps a com.tipo.custo code from 0 to 6 to a TGFCUS column name; for example 4 gives
	 * CUSMEDICM. Any other value gives null.
	 */
	private static String getTipoCusto(int tipoCusto) {
		String result = null;

		switch (tipoCusto) {
		case 0: // Custo de Reposicao
			result = "CUSREP";
			break;
		case 1: // Ultimo Custo Gerencial
			result = "CUSGER";
			break;
		case 2: // Ultimo Custo Variavel
			result = "CUSVARIAVEL";
			break;
		case 3: // Ultimo Custo Medio Sem ICMS
			result = "CUSSEMICM";
			break;
		case 4: // Ultimo Custo Medio Com ICMS
			result = "CUSMEDICM";
			break;
		case 5: // Ultimo Custo de Entrada sem ICMS
			result = "ENTRADASEMICMS";
			break;
		case 6: // Ultimo Custo de Entrada com ICMS
			result = "ENTRADACOMICMS";
			break;
		}
		return result;
	}

	/**
	 * Returns true only for a code that getEmptyAsNull keeps and that appears in "R-E-G-M-V",
	 * meaning the modes priced from TGFCUS.
	 */
	private static boolean buscaCusto(String usarPrecoCusto) {
		if (StringUtils.getEmptyAsNull(usarPrecoCusto) != null) {
			if ("R-E-G-M-V".indexOf(usarPrecoCusto) > -1) {
				return true;
			}
		}
		return false;
	}
}
