/*
 * Prices a note item from its operation type. precificaItemNota first stores the item's cost
 * through getCusto, then reads USARPRECOCUSTO from the header's TipoOperacao. Depending on that
 * code it stops, reads a unit price from the latest cost row, or takes a table price, and it
 * finally recomputes the item total. Both cost reads run the same query on TGFCUS, keyed by
 * product, company, location and control; the last three come from getEmpresaCusto, getCodLocal
 * and getControle according to boolean system parameters. Each database step opens its own JDBC
 * session and closes it in a finally block.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class MGEComercialUtil {

    public static void precificaItemNota(CabecalhoNotaVO notaVO, ItemNotaVO itemVO) throws Exception{
		// The cost is set before the operation-type check, so it is stored even when the operation
		// type says "N" and the method returns early.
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
			// Membership in the dash-separated list of letters selects the pricing modes that read
			// a cost column.
			if ("R-E-G-M-V".indexOf(usarPrecoCusto) > -1) {
				StringBuffer buf = new StringBuffer("SELECT CUSREP, CUSVARIAVEL, CUSGER, CUSMED, DTATUAL, ENTRADACOMICMS");
				buf.append(", ENTRADASEMICMS, CUSMEDICM, CUSSEMICM FROM TGFCUS C ");
				buf.append("WHERE C.CODPROD = ? AND C.CODEMP = ? AND C.CODLOCAL = ? AND C.CONTROLE = ? ");
				// The subquery picks the greatest DTATUAL for the same key, so only the most
				// recent cost row is read. That is why parameters 1 to 4 and 5 to 8 are bound with
				// identical values.
				buf.append("AND C.DTATUAL = (SELECT MAX(M.DTATUAL) FROM TGFCUS M ");
				buf.append("WHERE M.CODPROD = ? AND M.CODEMP = ? AND M.CODLOCAL = ? AND M.CONTROLE = ?)");
				final PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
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
					BigDecimal preco = BigDecimalUtil.ZERO_VALUE;
					if ("R".equals(usarPrecoCusto)) {
						preco = rs.getBigDecimal("CUSREP");
					} else if ("E".equals(usarPrecoCusto)) {
						preco = rs.getBigDecimal("ENTRADACOMICMS");
					} else if ("G".equals(usarPrecoCusto)) {
						preco = rs.getBigDecimal("CUSMED");
					} else if ("M".equals(usarPrecoCusto)) {
						preco = rs.getBigDecimal("CUSMEDICM");
					} else if ("V".equals(usarPrecoCusto)) {
						preco = rs.getBigDecimal("CUSVARIAVEL");
					}

					itemVO.setVLRUNIT(preco);
					if ((Boolean) MGECoreParameter.getParameter("com.taxa.negociacao.afeta.top") && 
							preco.doubleValue() > 0) {
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E05196", 
								new IllegalStateException("utilização do parametro com.taxa.negociacao.afeta.top não implementada"));
					}
				} else if ("T".equals(notaVO.getTIPMOV())) {
					// With no cost row, a note of TIPMOV "T" gets a zero unit price, while other
					// notes keep their current one.
					itemVO.setVLRUNIT(BigDecimalUtil.ZERO_VALUE);
				}
			} else if ("P".equals(usarPrecoCusto)) {
				// Takes the table price for the item's partner, seller, sale type and origin
				// location. The total is rounded to the number of decimals in com.decimais.custo;
				// e.g. QTDNEG 4 and VLRUNIT 1.25 give 5.0 before rounding.
				ProdutoUtils prodUtil = new ProdutoUtils(jdbcWrapper);
				BigDecimal preco = prodUtil.getPrecoTabela(itemVO.getCODPROD(), notaVO.getCODPARC(), 
						notaVO.getCODVEND(), notaVO.getCODTIPVENDA(), itemVO.getCODLOCALORIG());
				itemVO.setVLRUNIT(preco);
				BigDecimal decCusto = (BigDecimal) MGECoreParameter.getParameter("com.decimais.custo");
				itemVO.setVLRTOT(BigDecimalUtil.getRounded(itemVO.getQTDNEG().doubleValue() * 
						itemVO.getVLRUNIT().doubleValue(), decCusto.intValue()));
			} else if ("L".equals(usarPrecoCusto)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05195", 
						new IllegalArgumentException("Tipo de precificação da TOP: 'Último Custo Gerencial' não implementado"));
			} else if ("S".equals(usarPrecoCusto)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05194", 
						new IllegalArgumentException("Tipo de precificação da TOP: 'Último Custo de Entrada Sem ICMS' não implementado"));
			} else if ("Z".equals(usarPrecoCusto)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05193", 
						new IllegalArgumentException("Tipo de precificação da TOP: 'Último Custo Médio Sem ICMS' não implementado"));
			} else if ("D".equals(usarPrecoCusto)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_E05192", 
						new IllegalArgumentException("Tipo de precificação da TOP: 'Preço em Moeda' não implementado"));
			}

			// Only the cost-column modes recompute the total here. They use the unit price just
			// set or, when no cost row was found, the one already on the item.
			if (buscaCusto(usarPrecoCusto)) {
				if (" --".equals(notaVO.getTIPMOV())) { 
					itemVO.setVLRTOT(BigDecimalUtil.getRounded(itemVO.getQTDNEG().doubleValue() * 
							itemVO.getVLRUNIT().doubleValue(), 2).divide(BigDecimalUtil.valueOf(100), 2));
				} else {
					BigDecimal decCusto = (BigDecimal) MGECoreParameter.getParameter("com.decimais.custo");
					itemVO.setVLRTOT(BigDecimalUtil.getRounded(itemVO.getQTDNEG().doubleValue() * 
							itemVO.getVLRUNIT().doubleValue(), decCusto.intValue()));
				}
			}
		} finally {
			if (jdbcWrapper != null) {
				jdbcWrapper.closeSession();
			}
		}
	}

	/**
	 * Without location-level cost control every location maps to 0, so all locations share one
	 * cost row.
	 */
	private static BigDecimal getCodLocal(BigDecimal codLocal) throws Exception {
		BigDecimal result = BigDecimalUtil.ZERO_VALUE;
		if ((Boolean) MGECoreParameter.getParameter("controla.custo.local")) {
			result = codLocal;
		}
		return result;
	}

	/**
	 * Falls back to a single space, not an empty string, when control-level cost is off or the
	 * item's control is null or empty.
	 */
	private static String getControle(String controle) throws Exception {
		String result = " ";
		if ((Boolean) MGECoreParameter.getParameter("controla.custo.controle") && 
				StringUtils.getEmptyAsNull(controle) != null) {
			result = controle;
		}
		return result;
	}

	/**
	 * Only notes whose TIPMOV is P, V or D are costed; other notes, and products with no cost row,
	 * get zero. The column comes from com.tipo.custo, e.g. a value of 3 reads CUSSEMICM.
	 */
	private static BigDecimal getCusto(CabecalhoNotaVO notaVO, ItemNotaVO itemVO) throws Exception {
		BigDecimal result = BigDecimalUtil.ZERO_VALUE;
		JdbcWrapper jdbcWrapper = null;
		try {
			if ("P-V-D".indexOf(notaVO.getTIPMOV()) > -1) {
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
				jdbcWrapper.openSession();
				StringBuffer buf = new StringBuffer("SELECT CUSREP, CUSVARIAVEL, CUSGER, CUSMED, DTATUAL, ENTRADACOMICMS");
				buf.append(", ENTRADASEMICMS, CUSMEDICM, CUSSEMICM FROM TGFCUS C ");
				buf.append("WHERE C.CODPROD = ? AND C.CODEMP = ? AND C.CODLOCAL = ? AND C.CONTROLE = ? ");
				buf.append("AND C.DTATUAL = (SELECT MAX(M.DTATUAL) FROM TGFCUS M ");
				buf.append("WHERE M.CODPROD = ? AND M.CODEMP = ? AND M.CODLOCAL = ? AND M.CONTROLE = ?)");
				final PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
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
	 * Defaults to company 1 when company-level cost is off. Otherwise the negotiating company is
	 * used when controla.custo.empresa.trans is on, and the note's own company when it is off.
	 */
	private static BigDecimal getEmpresaCusto(CabecalhoNotaVO notaVO) throws Exception {
		BigDecimal result = BigDecimalUtil.valueOf(1);
		if ((Boolean) MGECoreParameter.getParameter("controla.custo.empresa")) {
			if ((Boolean) MGECoreParameter.getParameter("controla.custo.empresa.trans")) {
				result = notaVO.getCODEMPNEGOC();
			} else {
				result = notaVO.getCODEMP();
			}
		}
		return result;
	}

	/**
	 * Codes outside 0 to 7 return null.
	 */
	private static String getTipoCusto(final int tipoCusto) {
		String result = null;
		switch (tipoCusto) {
		case 0:
			result = "CUSREP";
			break;
		case 1:
			result = "CUSGER";
			break;
		case 2:
			result = "CUSVARIAVEL";
			break;
		case 3:
			result = "CUSSEMICM";
			break;
		case 4:
			result = "CUSMEDICM";
			break;
		case 5:
			result = "ENTRADASEMICMS";
			break;
		case 6:
			result = "ENTRADACOMICMS";
			break;
		case 7:
			result = "CUSMED";
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Guards the empty string, which indexOf would otherwise find at position 0, before testing
	 * membership in the same letter list used for pricing.
	 */
	private static boolean buscaCusto(String usarPrecoCusto) {
		return StringUtils.getEmptyAsNull(usarPrecoCusto) != null && "R-E-G-M-V".indexOf(usarPrecoCusto) > -1;
	}
}
