/*
 * Keeps the serial-number records (entity SerieProduto, table TGFSER) attached to invoice items in
 * step with stock. An instance wraps one item VO, reads its header and operation type from it, and
 * adds or removes that item's series after checking that each series is in stock. The static
 * methods work on a whole note: they fill in stock direction on pending series, compare series
 * counts with item quantities, and reject any series whose summed stock movement falls outside
 * 0..1. Stock direction is stored per row as +1, -1 or 0. Transfers get a mirror row with negated
 * sequence and opposite direction.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.jdom.Element;

public class ControleSerieHelper {

	/**
	 * Zero when parameter com.copiar.series.transferencia is true; otherwise the item's
	 * CODLOCALDEST (here) or CODLOCALORIG (next field). Passed to verificaEstoque as the local.
	 */
	private BigDecimal localDestino;
	private BigDecimal localOrigem;
	private DynamicVO cabVO;
	private DynamicVO itemVO;
	private DynamicVO topVO;

	/**
	 * The item must reference its header (CabecalhoNota), and the header must reference its
	 * operation type (TipoOperacao). Both are cached for every later check.
	 */
	public ControleSerieHelper(DynamicVO itemVO) throws Exception {
		this.itemVO = itemVO;
		this.cabVO = itemVO.asDymamicVO("CabecalhoNota");
		this.topVO = cabVO.asDymamicVO("TipoOperacao");

		if (copiarSeriesTransf()) {
			localOrigem = BigDecimal.ZERO;
			localDestino = BigDecimal.ZERO;
		} else {
			localOrigem = itemVO.asBigDecimalOrZero("CODLOCALORIG");
			localDestino = itemVO.asBigDecimalOrZero("CODLOCALDEST");
		}
	}

	/**
	 * Fills in direction on this note's series rows that still have ATUALESTOQUE 0. Operation
	 * ATUALEST "B" gives -1 and "E" gives +1; any other code leaves the rows at 0. A row with
	 * negative SEQUENCIA, the transfer mirror, gets the opposite sign. For example, "B" on a row
	 * with SEQUENCIA -3 stores +1. The whole note's stock is then checked by validarEstoqueSerie.
	 */
	public static void atualizaSeriesNota(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO topVo = cabVO.asDymamicVO("TipoOperacao");
		String topAtualEstoque = topVo.asString("ATUALEST");
		BigDecimal atualEstoque = null;
		if ("B".equals(topAtualEstoque)) {
			atualEstoque = BigDecimal.ONE.negate();
		} else if ("E".equals(topAtualEstoque)) {
			atualEstoque = BigDecimal.ONE;
		}

		FinderWrapper finderSeries = new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND this.ATUALESTOQUE = 0",
				new Object[] { cabVO.getProperty("NUNOTA") });
		Collection<?> series = dwfEntityFacade.findByDynamicFinder(finderSeries);

		Iterator<?> iteSerie = series.iterator();
		while (iteSerie.hasNext()) {
			PersistentLocalEntity entitySerie = (PersistentLocalEntity) iteSerie.next();
			DynamicVO serieVO = (DynamicVO) entitySerie.getValueObject();
			DynamicVO produtoVO = serieVO.asDymamicVO("Produto");
			// Rows whose product has USOPROD "M" keep 0. A row with no product VO is still
			// updated.
			if (produtoVO == null || !"M".equals(produtoVO.asString("USOPROD"))) {
				if (atualEstoque != null) {
					boolean seqNegativa = serieVO.asBigDecimal("SEQUENCIA").intValue() < 0;
					serieVO.setProperty("ATUALESTOQUE", seqNegativa ? atualEstoque.negate() : atualEstoque);
				}
			}
			// Every row found is written back, including rows left unchanged.
			entitySerie.setValueObject((EntityVO) serieVO);
		}

		validarEstoqueSerie(cabVO, dwfEntityFacade);
	}

	/**
	 * Skips notes whose operation does not move stock ("N"). Also skips reservations ("R") unless
	 * series are required for reserve orders, and skips entirely when
	 * com.ignora.validacao.estoque.serie is on.
	 */
	public static void validarQtdSeries(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO topVo = cabVO.asDymamicVO("TipoOperacao");
		boolean nroSerObrPedRes = MGECoreParameter.getParameterAsBoolean("com.numero.serie.obrigatorio.pedido.reserva");
		if ("N".equals(topVo.asString("ATUALEST"))
				|| (!nroSerObrPedRes && "R".equals(topVo.asString("ATUALEST")))) {
			return;
		}

		if(MGECoreParameter.getParameterAsBoolean("com.ignora.validacao.estoque.serie")) return;
		
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();

			// Returns one row per item: the count of series stored under its sequence (0 with the
			// LEFT JOIN when none), and the smallest and largest product code among those series.
			BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
			NativeSql query = new NativeSql(jdbc);
			query.appendSql(" SELECT ");
			query.appendSql("    ITE.SEQUENCIA, ");
			query.appendSql("    ITE.QTDNEG, ");
			query.appendSql("    PRO.CODPROD, ");
			query.appendSql("    PRO.TIPCONTEST, ");
			query.appendSql("    PRO.VALCBGLOBAL, ");
			query.appendSql("    PRO.USASERIEFAB, ");
			query.appendSql("    PRO.UTILSMARTCARD, ");
			query.appendSql("    COUNT(SER.CODPROD) AS QTDE, ");
			query.appendSql("    MIN(SER.CODPROD) AS MINC, ");
			query.appendSql("    MAX(SER.CODPROD) AS MAXC ");
			query.appendSql(" FROM ");
			query.appendSql("    TGFITE ITE ");
			query.appendSql("    LEFT JOIN TGFSER SER ON(SER.NUNOTA = :NUNOTA AND SER.SEQUENCIA = ITE.SEQUENCIA) ");
			query.appendSql("    INNER JOIN TGFPRO PRO ON(PRO.CODPROD = ITE.CODPROD) ");
			query.appendSql(" WHERE ");
			query.appendSql("    ITE.NUNOTA = :NUNOTA ");
			query.appendSql(" GROUP BY ");
			query.appendSql("    ITE.SEQUENCIA, ");
			query.appendSql("    ITE.QTDNEG, ");
			query.appendSql("    PRO.CODPROD, ");
			query.appendSql("    PRO.TIPCONTEST, ");
			query.appendSql("    PRO.VALCBGLOBAL,   ");
			query.appendSql("    PRO.USASERIEFAB,   ");
			query.appendSql("    PRO.UTILSMARTCARD  ");
			query.setNamedParameter("NUNOTA", nuNota);

			ResultSet rs = query.executeQuery();
			ArrayList<BigDecimal> itensInconsistentes = new ArrayList<BigDecimal>();

			while (rs.next()) {
				// Matches any TIPCONTEST contained in "E-C", such as E or C. These products must
				// have exactly QTDNEG series. Other products must have none, so rows with QTDE
				// greater than 0 are collected for deletion.
				if (rs.getString("TIPCONTEST") != null && "E-C".indexOf(rs.getString("TIPCONTEST")) > -1) {
					// Example: QTDNEG 3 with two series gives 3 ≠ 2. A client event is raised so
					// the screen opens the series popup for that sequence, then saving is aborted.
					if (rs.getBigDecimal("QTDNEG").doubleValue() != rs.getBigDecimal("QTDE").doubleValue()) {
						Element content = new Element("content");
						content.setAttribute("SEQUENCIA", StringUtils.getNullAsEmpty(rs.getString("SEQUENCIA")));
						content.setAttribute("VALCBGLOBAL", StringUtils.getNullAsEmpty(rs.getString("VALCBGLOBAL")));
						content.setAttribute("USASERIEFAB", StringUtils.getNullAsEmpty(rs.getString("USASERIEFAB")));
						boolean utilSmartCard = MGECoreParameter.getParameterAsBoolean("mge.core.usar.smartcard.com.serie");
						// Set to "S" only when the smartcard parameter is on, the product has
						// UTILSMARTCARD "S", and TIPCONTEST is exactly "E".
						content.setAttribute("UTILSMARTCARD", utilSmartCard && "S".equals(rs.getString("UTILSMARTCARD")) && "E".equals(rs.getString("TIPCONTEST")) ? "S" : "N"); 
						
						ServiceContext.getCurrent().addClientEvent("central.save.grade.itens.mostrar.popup.serie", content);
						throw new MGEModelException(
								new StringBuilder("Produto: ").append(rs.getString("CODPROD")).append("\n").append("Diferença na quantidade e séries digitadas!").toString());
					} else if (rs.getBigDecimal("MINC").intValue() != rs.getBigDecimal("MAXC").intValue()) {
						throw new MGEModelException(
								new StringBuilder("Produto: ").append(rs.getString("CODPROD")).append("\n").append("Produto diferente na série!").toString());
					}
				} else if (rs.getBigDecimal("QTDE").doubleValue() != 0D) {
					itensInconsistentes.add(rs.getBigDecimal("SEQUENCIA"));
				}
			}

			// Removes the collected series from items whose product is not series-controlled,
			// after the whole result set has been read.
			if (!itensInconsistentes.isEmpty()) {
				dwfEntityFacade.removeByCriteria(new FinderWrapper("SerieProduto","this.NUNOTA = ? AND this.SEQUENCIA inCollection[]", new Object[] { nuNota, itensInconsistentes}));
			}

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Wraps one series as a map key with no factory series (SERIEFAB). The overloads below all end
	 * in the four-argument incluiSerie.
	 */
	public void incluiSerie(String serie, EntityFacade dwfEntFacade) throws Exception {
		Map<String, String> serieMap = new HashMap<String, String>();
		serieMap.put(serie, null);
		incluiSerie(serieMap, dwfEntFacade);
	}
	
	public void incluiSerie(String serie, String smartCard, EntityFacade dwfEntFacade) throws Exception {
		Map<String, String> serieMap = new HashMap<String, String>();
		serieMap.put(serie, null);
		incluiSerie(serieMap, smartCard, dwfEntFacade);
	}

	public void incluiSerie(Map<String, String> series, EntityFacade dwfEntityFacade) throws Exception {
		incluiSerie(series, null, dwfEntityFacade);
	}
	
	/**
	 * The map keys are the series and the values are their factory series. Checks run in this
	 * order: stock, then quantity limit, then smartcard. Only after all checks pass are rows
	 * created, so a failure stores none of the batch.
	 */
	public void incluiSerie(Map<String, String> series, String smartCard, EntityFacade dwfEntityFacade)	throws Exception {

		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
			BigDecimal sequencia = itemVO.asBigDecimal("SEQUENCIA");
			BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
			int atualEstoque = getAtualizacaoEstoque();

			// A transfer that enters stock checks the destination company and local. Any item that
			// leaves stock checks the issuing company and origin local. Entries outside transfers
			// are not checked.
			if (ehTransferencia() && atualEstoque == 1) {
				verificaEstoque(codProd, series, cabVO.asBigDecimal("CODEMPNEGOC"), localDestino, jdbc);
			} else if (atualEstoque == -1) {
                verificaEstoque(codProd, series, cabVO.asBigDecimal("CODEMP"), localOrigem, jdbc);
			}

			NativeSql queryCount = new NativeSql(jdbc);
			queryCount.appendSql("SELECT COUNT(1) FROM TGFSER WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
			queryCount.setNamedParameter("NUNOTA", nuNota);
			queryCount.setNamedParameter("SEQUENCIA", sequencia);

			ResultSet rs = queryCount.executeQuery();

			// Example: 2 stored series plus 2 new ones with QTDNEG 3 gives 4 > 3, which is
			// rejected. If the count query returns no row, the limit is not checked.
			if (rs.next() && (rs.getInt(1) + series.size()) > itemVO.asBigDecimal("QTDNEG").doubleValue()) {
				throw new MGEModelException("Quantidade de séries não pode ser maior que a quantidade negociada.");
			}
			
            DynamicVO prodVO = itemVO.asDymamicVO("Produto");
            boolean utilSmartCard = MGECoreParameter.getParameterAsBoolean("mge.core.usar.smartcard.com.serie");
            // A smartcard number is required under the same three conditions used for the popup
            // flag. Each series is rejected if a different series currently holds that card.
            if (utilSmartCard && "S".equals(prodVO.asString("UTILSMARTCARD")) && "E".equals(prodVO.asString("TIPCONTEST"))) {
        		if (smartCard == null) {
        			throw new MGEModelException("Informe o Nro. do SmartCard.");
        		} else {
        			Iterator<Entry<String, String>> ite = series.entrySet().iterator();
        			while (ite.hasNext()) {
            			Entry<String, String> entrySerie = ite.next();
        				String serieEmUso = validaSmartCard(entrySerie.getKey(), smartCard, dwfEntityFacade);
        				if (serieEmUso != null) {
        					throw new MGEModelException("SmartCard '" + smartCard + "' já está em uso pela série '"+ serieEmUso +"'. Utilize outra série.");
        				}
        			}
        		}
        	}

			// One row per series under the item's own sequence, carrying the derived direction.
			Iterator<Entry<String, String>> ite = series.entrySet().iterator();
			while (ite.hasNext()) {
				Entry<String, String> entrySerie = ite.next();
				persistirSerie(nuNota, sequencia, entrySerie.getKey(), entrySerie.getValue(), smartCard, new BigDecimal(atualEstoque), codProd, dwfEntityFacade);
			}

			// Transfers get a mirror row. Example: sequence 5 with direction -1 also stores
			// sequence -5 with direction +1.
			if (ehTransferencia()) {
				Iterator<Entry<String, String>> ite1 = series.entrySet().iterator();
				while (ite1.hasNext()) {
					Entry<String, String> entrySerie = ite1.next();
					persistirSerie(nuNota, sequencia.negate(), entrySerie.getKey(), entrySerie.getValue(), smartCard, new BigDecimal(atualEstoque * -1), codProd, dwfEntityFacade);
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns the smartcard of the first VGFSER row for this product and series that has positive
	 * ATUALESTOQUE and a card set. Returns null when no row matches.
	 */
	public String getSmartCard(BigDecimal codProd, String serie, EntityFacade dwfEntityFacade) throws Exception {
		JdbcWrapper jdbc = null;
    	String smartCard = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
		
	    	NativeSql sql = new NativeSql(jdbc);
	    	sql.appendSql(" SELECT SMARTCARD            ");
	    	sql.appendSql(" FROM VGFSER                 ");
	    	sql.appendSql(" WHERE CODPROD = :CODPROD    ");
	    	sql.appendSql(" AND SERIE = :SERIE          ");
	    	sql.appendSql(" AND SMARTCARD IS NOT NULL   ");
	    	sql.appendSql(" AND ATUALESTOQUE > 0        ");
	    	sql.setNamedParameter("CODPROD", codProd);
	    	sql.setNamedParameter("SERIE", serie);
	    	
	    	ResultSet rs = sql.executeQuery();
	    	if (rs.next()) {
	    		smartCard = rs.getString("SMARTCARD");
	    	} else {
	    		NativeSql.releaseResources(sql);
	    	}
	    
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
    	
		return smartCard;
	}
	
	/**
	 * Looks for another series whose most recent TGFSER change (greatest DTALTER among other
	 * series holding the card) still has ATUALESTOQUE ≥ 0. That series is returned as the one
	 * using the card; otherwise null. The product is not part of the filter.
	 */
	private String validaSmartCard(String serie, String smartCard, EntityFacade dwfEntityFacade) throws Exception {
		JdbcWrapper jdbc = null;
		String result = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			
	    	NativeSql sql = new NativeSql(jdbc);
	    	sql.appendSql(" SELECT SERIE      ");
	    	sql.appendSql(" FROM TGFSER   ");
	    	sql.appendSql(" WHERE SERIE <> :SERIE      ");
	    	sql.appendSql(" AND SMARTCARD = :SMARTCARD ");
	    	sql.appendSql(" AND ATUALESTOQUE >= 0      ");
	    	sql.appendSql(" AND DTALTER = (SELECT MAX(DTALTER)       ");
	    	sql.appendSql("\t\t\t\t  \t\tFROM TGFSER S        ");
	    	sql.appendSql("\t\t\t\t  \t\tWHERE S.SERIE <> :SERIE AND S.SMARTCARD = :SMARTCARD)  ");
	    	sql.setNamedParameter("SERIE", serie);
			sql.setNamedParameter("SMARTCARD", smartCard);
	    	
	    	ResultSet rs = sql.executeQuery();
	    	if (rs.next()) {
	    		result = rs.getString("SERIE");
	    	}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}

		return result;
	}
	
	/**
	 * Refuses changes when STATUSNFSE is a code contained in "I-D-A-E-P". For a confirmed note
	 * (STATUSNOTA "L") whose operation has ALTNFCONF "N", the user must also hold permission "A".
	 */
	public boolean podeAlterarNF(BigDecimal codUsu, EntityFacade dwfEntityFacade) throws Exception {
		boolean podeAlterar = true;

		String statusNfse = this.cabVO.asString("STATUSNFSE");
		if (statusNfse != null && "I-D-A-E-P".indexOf(statusNfse) > -1) {
			podeAlterar = false;
		} else if (notaConfirmada() && "N".equals(topVO.asString("ALTNFCONF"))) {
			if (!UsuarioUtil.AcessosCadastroUsuario.permitirSigla("A", codUsu, dwfEntityFacade)) {
				podeAlterar = false;
			}
		}

		return podeAlterar;
	}

	/**
	 * Single-series form of the set-based removal below.
	 */
	public void removeSerie(String serie, EntityFacade dwfEntFacade) throws Exception {
		Set<String> serieSet = new HashSet<String>();
		serieSet.add(serie);
		removeSerie(serieSet, dwfEntFacade);
	}
	
	/**
	 * Loads every row stored under this item's positive sequence. For transfers, removeSerie also
	 * deletes the mirror rows with negated sequence.
	 */
	public void removeTodasSeries(EntityFacade dwfEntFacade) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntFacade.getJdbcWrapper();
			jdbc.openSession();
		
			Collection<DynamicVO> series = dwfEntFacade.findByDynamicFinderAsVO(new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND this.SEQUENCIA = ? ",
					new Object[] { itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") }));
			removeSerie(series, dwfEntFacade, jdbc);
			
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Before deleting a row that put the series into stock, checks that the series is still there.
	 * A transfer row with negative direction added stock at the destination through its mirror, so
	 * the destination is checked; a row with +1 is checked against the issuing company. Rows with
	 * 0 are removed without checks. Note, sequence and product come from the wrapped item, not
	 * from each row.
	 */
	public void removeSerie(Collection<DynamicVO> series, EntityFacade dwfEntFacade, JdbcWrapper jdbc) throws Exception {
		for (DynamicVO serieVO : series) {
			int atualEstoque = serieVO.asInt("ATUALESTOQUE");
			BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
			BigDecimal sequencia = itemVO.asBigDecimal("SEQUENCIA");
			BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
			String serie = serieVO.asString("SERIE");

			if (atualEstoque != 0) {
                if (ehTransferencia() && atualEstoque < 0) {
                    verificaEstoque(codProd, serie, cabVO.asBigDecimal("CODEMPNEGOC"), localDestino, jdbc);
                } else if (atualEstoque == 1) {
                    verificaEstoque(codProd, serie, cabVO.asBigDecimal("CODEMP"), localOrigem, jdbc);
                }
	        }

			// Deletes both the item-sequence row and its mirror for this series in one criteria
			// delete.
			if (ehTransferencia()) {
				dwfEntFacade.removeByCriteria(new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND this.SEQUENCIA in(?, ?) AND this.SERIE = ?", 
						new Object[] { nuNota, sequencia, sequencia.negate(), serie }));
			} else {
				dwfEntFacade.removeEntity("SerieProduto", new Object[] { nuNota, sequencia, serie });
			}
		}
	}
	
	/**
	 * Resolves each series by the primary key (note, item sequence, series), then removes them
	 * with the shared session opened here.
	 */
	public void removeSerie(Set<String> series, EntityFacade dwfEntFacade) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntFacade.getJdbcWrapper();
			jdbc.openSession();

			BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
			BigDecimal sequencia = itemVO.asBigDecimal("SEQUENCIA");
			
			ArrayList<DynamicVO> listaSeries = new ArrayList<DynamicVO>();
			Iterator<String> ite = series.iterator();
			while (ite.hasNext()) {
				String serie = ite.next();
				listaSeries.add((DynamicVO) dwfEntFacade.findEntityByPrimaryKeyAsVO("SerieProduto", new Object[] { nuNota, sequencia, serie }));
			}
			
			removeSerie(listaSeries, dwfEntFacade, jdbc);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Because && binds tighter than ||, this returns when ATUALEST is "N", or when the reserve
	 * parameter is off, ATUALEST is "R" and TIPMOV is "P".
	 */
	public static void validarEstoqueSerie(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		
		DynamicVO topVo = cabVO.asDymamicVO("TipoOperacao");
		String topAtualEstoque = topVo.asString("ATUALEST");
		boolean nroSerObrPedRes = MGECoreParameter.getParameterAsBoolean("com.numero.serie.obrigatorio.pedido.reserva");
		
		if ("N".equals(topAtualEstoque) 
				|| (!nroSerObrPedRes 
						&& "R".equals(topAtualEstoque)) 
								&& "P".equals(topVo.getProperty("TIPMOV"))) {
			return;
		}

		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			boolean filtraLocal = false;

			// Per company, product and series, selects totals of ATUALESTOQUE above 1 (for example
			// 2, a series counted twice) or below 0. The statement is reused for every product.
			NativeSql sqlEstSerie = new NativeSql(jdbc);
			sqlEstSerie.setReuseStatements(true);
			sqlEstSerie.appendSql("    SELECT ");
			sqlEstSerie.appendSql("       CODEMP, ");
			sqlEstSerie.appendSql("       CODPROD, ");
			sqlEstSerie.appendSql("       SERIE, ");
			sqlEstSerie.appendSql("       NULL AS CODLOCAL, ");
			sqlEstSerie.appendSql("       SUM(ATUALESTOQUE), ");
			sqlEstSerie.appendSql("       'GLOBAL' AS TIPO ");
			sqlEstSerie.appendSql("    FROM ");
			sqlEstSerie.appendSql("       VGFSER ");
			sqlEstSerie.appendSql("    WHERE ");
			sqlEstSerie.appendSql("       CODPROD = :CODPROD ");
			sqlEstSerie.appendSql("    GROUP BY ");
			sqlEstSerie.appendSql("       CODEMP, ");
			sqlEstSerie.appendSql("       CODPROD, ");
			sqlEstSerie.appendSql("       SERIE ");
			sqlEstSerie.appendSql("    HAVING ");
			sqlEstSerie.appendSql("       (SUM(ATUALESTOQUE) > 1) OR (SUM(ATUALESTOQUE) < 0) ");

			// When series are not copied on transfers, a second branch also checks totals per
			// stock local. The item query then returns each item's origin local to bind as
			// CODLOCAL.
			if (!copiarSeriesTransf()) {
				filtraLocal = true;

				sqlEstSerie.appendSql(" UNION ALL ");
				sqlEstSerie.appendSql("    SELECT ");
				sqlEstSerie.appendSql("       VSER.CODEMP, ");
				sqlEstSerie.appendSql("       VSER.CODPROD, ");
				sqlEstSerie.appendSql("       VSER.SERIE, ");
				sqlEstSerie.appendSql("       VSER.CODLOCAL, ");
				sqlEstSerie.appendSql("       SUM(VSER.ATUALESTOQUE), ");
				sqlEstSerie.appendSql("      'LOCAL' AS TIPO ");
				sqlEstSerie.appendSql("    FROM ");
				sqlEstSerie.appendSql("       VGFSER VSER ");
				sqlEstSerie.appendSql("    WHERE ");
				sqlEstSerie.appendSql("       VSER.CODPROD = :CODPROD ");
				sqlEstSerie.appendSql("       AND VSER.CODLOCAL = :CODLOCAL ");
				sqlEstSerie.appendSql("    GROUP BY ");
				sqlEstSerie.appendSql("       VSER.CODEMP, ");
				sqlEstSerie.appendSql("       VSER.CODPROD, ");
				sqlEstSerie.appendSql("       VSER.SERIE, ");
				sqlEstSerie.appendSql("       VSER.CODLOCAL ");
				sqlEstSerie.appendSql("    HAVING ");
				sqlEstSerie.appendSql("       (SUM(VSER.ATUALESTOQUE) > 1) OR (SUM(VSER.ATUALESTOQUE) < 0) ");
			}

			NativeSql sqlItens = new NativeSql(jdbc);
			sqlItens.appendSql("SELECT DISTINCT I.CODPROD ");
			
			if (filtraLocal) {
				sqlItens.appendSql(", I.CODLOCALORIG");
			}
			
			sqlItens.appendSql(" FROM TGFITE I INNER JOIN TGFPRO PRO ON(PRO.CODPROD = I.CODPROD) WHERE I.NUNOTA = :NUNOTA AND PRO.TIPCONTEST IN ('E', 'C')");

			sqlEstSerie.setNamedParameter("NUNOTA", cabVO.getProperty("NUNOTA"));
			sqlItens.setNamedParameter("NUNOTA", cabVO.getProperty("NUNOTA"));
			
			ResultSet rsetItens = sqlItens.executeQuery();

			while (rsetItens.next()) {
			
				sqlEstSerie.setNamedParameter("CODPROD", rsetItens.getBigDecimal("CODPROD"));
				
				if (filtraLocal) {
					sqlEstSerie.setNamedParameter("CODLOCAL", rsetItens.getBigDecimal("CODLOCALORIG"));
				}

				ResultSet rsEstSeries = sqlEstSerie.executeQuery();

				// Only the first offending row is reported. TIPO decides whether the message
				// includes the local.
				if (rsEstSeries.next()) {
					if ("GLOBAL".equals(rsEstSeries.getString("TIPO"))) {
						StringBuffer bufMsg = new StringBuffer("Estoque inválido, comunique ao seu Gerente.");
						bufMsg.append("\n[Produto: ").append(rsEstSeries.getBigDecimal("CODPROD"))
								.append(", Série: ").append(rsEstSeries.getString("SERIE")).append("]");

						throw new MGEModelException(bufMsg.toString());
					}

					StringBuffer bufMsg = new StringBuffer("Estoque inválido, comunique ao seu Gerente.");
					bufMsg.append("\n[Produto: ").append(rsEstSeries.getBigDecimal("CODPROD"))
							.append(", Local: ").append(rsEstSeries.getBigDecimal("CODLOCAL"))
							.append(", Série: ").append(rsEstSeries.getString("SERIE")).append("]");

					throw new MGEModelException(bufMsg.toString());
				}
				rsEstSeries.close();
			}

			NativeSql.releaseResources(sqlEstSerie);
			NativeSql.releaseResources(sqlItens);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}


	/**
	 * Reads the transfer-copy parameter and casts it to Boolean.
	 */
	private static boolean copiarSeriesTransf() throws Exception {
		return (Boolean) MGECoreParameter.getParameter("com.copiar.series.transferencia");
	}

	/**
	 * True when TIPMOV is contained in "O-C-E". The next helper matches "D" the same way.
	 */
	private static boolean ehCompra(DynamicVO cabVO) {
		if ("O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1) {
			return true;
		}
		return false;
	}

	private static boolean ehDevolucaoVenda(DynamicVO cabVO) {
		if ("D".indexOf(cabVO.asString("TIPMOV")) > -1) {
			return true;
		}
		return false;
	}

	private boolean ehTransferencia() {
		return "T".equals(cabVO.asString("TIPMOV"));
	}

	/**
	 * Maps the operation to a direction. "N" or deferred update (ADIARATUALEST "S") gives 0, "M"
	 * takes the number in ATUALESTMP, "B" gives -1, "E" gives +1, and any other code gives 0.
	 */
	private int getAtualizacaoEstoque() {
		int atualEstoque = 0;
		String topAtualEst = topVO.asString("ATUALEST");
		if ("N".equals(topAtualEst) || "S".equals(topVO.asString("ADIARATUALEST"))) {
			atualEstoque = 0;
		} else if ("M".equals(topAtualEst)) {
			atualEstoque = topVO.asBigDecimal("ATUALESTMP").intValue();
		} else if ("B".equals(topAtualEst)) {
			atualEstoque = -1;
		} else if ("E".equals(topAtualEst)) {
			atualEstoque = 1;
		}

		// Purchases and sale returns do not add stock until confirmed. Example: ATUALEST "E",
		// TIPMOV "C", STATUSNOTA not "L" gives 0.
		if (atualEstoque == 1 && !notaConfirmada() && (ehCompra(cabVO) || ehDevolucaoVenda(cabVO))) {
			atualEstoque = 0;
		}
		return atualEstoque;
	}

	private boolean notaConfirmada() {
		return "L".equals(cabVO.asString("STATUSNOTA"));
	}

	/**
	 * Starts from the entity's default VO, so fields not set here keep their defaults. Creates the
	 * row without checking for an existing one.
	 */
	private void persistirSerie(BigDecimal nuNota, BigDecimal sequencia, String serie, String serieFab, String smartCard, BigDecimal atualEstoque, BigDecimal codProd, EntityFacade dwfEntFacade) throws Exception {
		DynamicVO serieVo = (DynamicVO) dwfEntFacade.getDefaultValueObjectInstance("SerieProduto");
		serieVo.setProperty("NUNOTA", nuNota);
		serieVo.setProperty("SEQUENCIA", sequencia);
		serieVo.setProperty("SERIE", serie);
		serieVo.setProperty("SERIEFAB", serieFab);
		serieVo.setProperty("ATUALESTOQUE", atualEstoque);
		serieVo.setProperty("CODPROD", codProd);
		serieVo.setProperty("SMARTCARD", smartCard);
		dwfEntFacade.createEntity("SerieProduto", (EntityVO) serieVo);
	}

	private void verificaEstoque(BigDecimal codProd, String serie, BigDecimal codEmp, BigDecimal codLocal, JdbcWrapper jdbc)	throws Exception {
		Map<String, String> serieMap = new HashMap<String, String>();
		serieMap.put(serie, null);
		verificaEstoque(codProd, serieMap, codEmp, codLocal, jdbc);
	}
	
	/**
	 * Loads a SQL resource stored beside this class. The per-local query is used only when
	 * codLocal is positive and the copy parameter is on. Each series is bound in turn on the
	 * reused statement.
	 */
	private void verificaEstoque(BigDecimal codProd, Map<String, String> series, BigDecimal codEmp, BigDecimal codLocal, JdbcWrapper jdbc) 
			throws Exception {
		NativeSql query = null;
		try {
			query = new NativeSql(jdbc);
			query.setReuseStatements(true);
			boolean temLocal = codLocal.intValue() > 0 && copiarSeriesTransf();
			if (temLocal) {
				query.loadSql(getClass(), "queConsultaEstoqueLocalVGFSER.sql");
				query.setNamedParameter("CODEMP", codEmp);
				query.setNamedParameter("CODPROD", codProd);
				query.setNamedParameter("CODLOCAL", codLocal);
			} else {
				query.loadSql(getClass(), "queConsultaEstoqueVGFSER.sql");
				query.setNamedParameter("CODEMP", codEmp);
				query.setNamedParameter("CODPROD", codProd);
			}
			
			Iterator<Entry<String, String>> ite = series.entrySet().iterator();
			while (ite.hasNext()) {
				int estoque = 0;
				String serie = ite.next().getKey();
				query.setNamedParameter("SERIE", serie);

				ResultSet rs = query.executeQuery();
				// A missing row counts as 0 stock, so any total below 1 rejects the series.
				if (rs.next()) {
					estoque = rs.getInt("ESTOQUE");
				}
				
				if (estoque < 1) {
					String msgErro;
					if (temLocal) {
						msgErro = String.format("A série '%s' não está disponível neste Local/Empresa - Empresa: '%s'; Local: '%s'", serie, codEmp, codLocal);
					} else {
						msgErro = String.format("A série '%s' não está disponível para a Empresa '%s'", serie, codEmp);
					}
					throw new MGEModelException(msgErro);
				}
				
				rs.close();
			}
		} finally {
			// The statement is released even when a series fails the check.
			NativeSql.releaseResources(query);
		}
	}
}
