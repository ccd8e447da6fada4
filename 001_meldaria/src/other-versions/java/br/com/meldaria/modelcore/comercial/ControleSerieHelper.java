/*
 * Keeps the serial-number rows of document items (entity SerieProduto, table TGFSER) and their
 * stock-movement sign ATUALESTOQUE. An instance is built from one item value object and adds or
 * removes serials for that item. Before any insert or delete it checks how many serials the item
 * may hold, whether each serial is in stock, and any smartcard linked to it. Static methods work
 * on a whole document: they set the movement sign on rows still at zero, check serial counts
 * against item quantities and check summed serial stock. Other static methods adjust the serial
 * rows of linked origin orders. In transfers every serial is stored twice, at the item sequence
 * and at its negated sequence with the opposite sign.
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
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.UsuarioUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceCanceledException;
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
import java.util.Set;

import org.jdom.Element;

/**
 * The constructor sets every field once, and the add and remove paths read them. An instance
 * therefore describes one item of one document.
 */
public class ControleSerieHelper {

	/**
	 * Both locals are zero when the copy-series-on-transfer parameter is on; otherwise they come
	 * from the item. verificaEstoque receives them as its local code.
	 */
	private BigDecimal	localDestino;
	private BigDecimal	localOrigem;
	/**
	 * Item header and its operation type, resolved through the item's relations so that the rest
	 * of the class does not look them up again.
	 */
	private DynamicVO cabVO;
	private DynamicVO	itemVO;
	private DynamicVO 	topVO;

	/**
	 * The header is read from the item and the operation type from the header, so both relations
	 * must be reachable from itemVO.
	 */
	public ControleSerieHelper(DynamicVO itemVO) throws Exception {
		this.itemVO = itemVO;
		this.cabVO 	= itemVO.asDymamicVO("CabecalhoNota");
		this.topVO 	= cabVO.asDymamicVO("TipoOperacao");

		// Ao copiar as séries na transferência, o local não é considerado.
		if (copiarSeriesTransf()) {
			// A zero local makes verificaEstoque take its per-company query, because its local
			// branch requires a code greater than zero.
			this.localOrigem = BigDecimal.ZERO;
			this.localDestino = BigDecimal.ZERO;
		} else {
			// The OrZero accessors turn a missing local into zero rather than null, so the later
			// intValue() call in verificaEstoque has a value to read.
			this.localOrigem = itemVO.asBigDecimalOrZero("CODLOCALORIG");
			this.localDestino = itemVO.asBigDecimalOrZero("CODLOCALDEST");
		}
	}

	/**
	 * Sets ATUALESTOQUE on each serial of the document whose value is still 0, using a sign
	 * derived from the operation type. Rows at a negative sequence get the opposite sign. It then
	 * runs validarEstoqueSerie. Example: ATUALEST "B" with a row at SEQUENCIA -3 gives -1, which
	 * is negated to 1 for that row.
	 */
	public static void atualizaSeriesNota(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		PersistentLocalEntity entitySerie;
		DynamicVO serieVO;
		DynamicVO produtoVO;
		Collection<?> series;
		Iterator<?> iteSerie;
		FinderWrapper finderSeries;

		DynamicVO topVo = cabVO.asDymamicVO("TipoOperacao");
		String topAtualEstoque = topVo.asString("ATUALEST");
		BigDecimal atualEstoque = null;

		// ATUALESTMP applies only to products whose USOPROD is "M". When it is null, those rows
		// keep their zero.
		BigDecimal atualEstoqueMP = topVo.asBigDecimal("ATUALESTMP");

		// Both flags need the reservation parameter on. validaReservaSerie also needs an "R"
		// operation on a "P" movement, and that case is then signed like "B".
		boolean validaReservaSerie = MGECoreParameter.getParameterAsBoolean("reservar.nro.serie.em.pedido.venda") && "R".equals(topAtualEstoque) && "P".equals(topVo.getProperty("TIPMOV"));
		boolean atualizaPedido = MGECoreParameter.getParameterAsBoolean("reservar.nro.serie.em.pedido.venda") && "B".equals(topAtualEstoque);

		// Any ATUALEST other than "B", "E" or the reservation case leaves atualEstoque null, so
		// rows for products that are not "M" keep ATUALESTOQUE at 0.
		if ("B".equals(topAtualEstoque)) {
			atualEstoque = BigDecimal.ONE.negate();
		} else if ("E".equals(topAtualEstoque)) {
			atualEstoque = BigDecimal.ONE;
		} else if (validaReservaSerie) {
			atualEstoque = BigDecimal.ONE.negate();
		}

		// The finder picks only rows still at zero, so serials that already carry a sign are not
		// rewritten by a second call.
		finderSeries = new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND this.ATUALESTOQUE = 0", new Object[]{
		        cabVO.getProperty("NUNOTA")});
		series = dwfEntityFacade.findByDynamicFinder(finderSeries);

		iteSerie = series.iterator();

		while (iteSerie.hasNext()) {
			entitySerie = (PersistentLocalEntity) iteSerie.next();
			serieVO = (DynamicVO) entitySerie.getValueObject();
			produtoVO = serieVO.asDymamicVO("Produto");

			if (produtoVO != null && "M".equals(produtoVO.asString("USOPROD"))) {
				if (atualEstoqueMP != null) {
					// The sign follows the row's sequence. Example: ATUALESTMP 1 with SEQUENCIA -2
					// stores -1.
					boolean seqNegativa = serieVO.asBigDecimal("SEQUENCIA").intValue() < 0;
					serieVO.setProperty("ATUALESTOQUE", seqNegativa ? atualEstoqueMP.negate() : atualEstoqueMP);
				}
			} else if (atualEstoque != null) {
				boolean seqNegativa = serieVO.asBigDecimal("SEQUENCIA").intValue() < 0;
				serieVO.setProperty("ATUALESTOQUE", seqNegativa ? atualEstoque.negate() : atualEstoque);
			}

			// The changed value object is pushed back into the entity so the new ATUALESTOQUE is
			// stored.
			entitySerie.setValueObject((EntityVO) serieVO);

			// Runs for every row found, including rows whose ATUALESTOQUE was left unchanged
			// above.
			if (atualizaPedido) {
				atualizarReservaPedido(serieVO.asBigDecimal("NUNOTA"), serieVO.asBigDecimal("SEQUENCIA"), serieVO.asString("SERIE"));
			}
		}

		// Runs after every row has been updated, so the summed-stock check sees the new signs.
		ControleSerieHelper.validarEstoqueSerie(cabVO, dwfEntityFacade);
	}

	/**
	 * For each item of the document, compares QTDNEG with the number of serial rows at the same
	 * sequence. For products whose stock control type is E or C, a mismatch sends a client popup
	 * event and cancels the service. Serials found on items of other products are deleted. The
	 * method does nothing for ATUALEST "N", for ATUALEST "R" unless the mandatory-serial parameter
	 * is on, or when the ignore-validation parameter is on.
	 */
	public static void validarQtdSeries(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO topVo = cabVO.asDymamicVO("TipoOperacao");
		boolean nroSerObrPedRes = MGECoreParameter.getParameterAsBoolean("com.numero.serie.obrigatorio.pedido.reserva");
		// Any "R" operation is skipped here, whatever its TIPMOV. validarEstoqueSerie skips "R"
		// only when TIPMOV is also "P".
		if ("N".equals(topVo.asString("ATUALEST")) || (!nroSerObrPedRes && "R".equals(topVo.asString("ATUALEST")))) {
			return;
		} else {
			if (MGECoreParameter.getParameterAsBoolean("com.ignora.validacao.estoque.serie")) {
				return;
			}

			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				final BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");

				NativeSql query = new NativeSql(jdbc);
				query.appendSql(" SELECT ");
				query.appendSql("    ITE.SEQUENCIA, ");
				query.appendSql("    ITE.QTDNEG, ");
				query.appendSql("    ITE.CODEMP, ");
				query.appendSql("    PRO.CODPROD, ");
				query.appendSql("    PRO.VALCBGLOBAL, ");
				query.appendSql("    PRO.USASERIEFAB, ");
				query.appendSql("    PRO.UTILSMARTCARD, ");
				// COUNT over the left-joined serial column counts only matched rows, so an item
				// without serials yields QTDE 0. Example: QTDNEG 3 with two serial rows gives QTDE
				// 2, which is a mismatch.
				query.appendSql("    COUNT(SER.CODPROD) AS QTDE, ");
				// -- Verifica se o critério de agrupamento MIN = MAX = Código do Produto
				query.appendSql("    MIN(SER.CODPROD) AS MINC, ");
				query.appendSql("    MAX(SER.CODPROD) AS MAXC ");

				query.appendSql(" FROM ");
				query.appendSql("    TGFITE ITE ");
				// NUNOTA is placed in the ON clause rather than in WHERE, so items with no serial
				// rows still come back from the left join.
				query.appendSql("    LEFT JOIN TGFSER SER ON(SER.NUNOTA = :NUNOTA AND SER.SEQUENCIA = ITE.SEQUENCIA) ");
				query.appendSql("    INNER JOIN TGFPRO PRO ON(PRO.CODPROD = ITE.CODPROD) ");
				query.appendSql(" WHERE ");
				query.appendSql("    ITE.NUNOTA = :NUNOTA ");
				query.appendSql(" GROUP BY ");
				query.appendSql("    ITE.SEQUENCIA, ");
				query.appendSql("    ITE.QTDNEG, ");
				query.appendSql("    ITE.CODEMP, ");
				query.appendSql("    PRO.CODPROD, ");
				query.appendSql("    PRO.TIPCONTEST, ");
				query.appendSql("    PRO.VALCBGLOBAL,   ");
				query.appendSql("    PRO.USASERIEFAB,   ");
				query.appendSql("    PRO.UTILSMARTCARD  ");

				query.setNamedParameter("NUNOTA", nuNota);
				ResultSet rs = query.executeQuery();
				ArrayList<BigDecimal> itensInconsistentes = new ArrayList<BigDecimal>();
				while (rs.next()) {
					// When the item carries no company, the header's CODEMP decides the stock
					// control type.
					BigDecimal codEmp = rs.getBigDecimal("CODEMP");
					if (codEmp == null) {
						codEmp = cabVO.asBigDecimal("CODEMP");
					}

					String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(codEmp, rs.getBigDecimal("CODPROD"));

					// indexOf looks for the type inside "E-C". Example: "C" is found at index 2,
					// so it counts as serial-controlled.
					if ((tipoControleEstoque != null) && ("E-C".indexOf(tipoControleEstoque) > -1)) {
						// Compared as doubles, so a QTDNEG of 3.000 equals a count of 3.
						if (rs.getBigDecimal("QTDNEG").doubleValue() != rs.getBigDecimal("QTDE").doubleValue()) {
							// The event content gives the client the sequence and product flags it
							// needs to open the serial popup before the cancel below.
							Element content = new Element("content");
							content.setAttribute("SEQUENCIA", StringUtils.getNullAsEmpty(rs.getString("SEQUENCIA")));
							content.setAttribute("VALCBGLOBAL", StringUtils.getNullAsEmpty(rs.getString("VALCBGLOBAL")));
							content.setAttribute("USASERIEFAB", StringUtils.getNullAsEmpty(rs.getString("USASERIEFAB")));
							boolean utilSmartCard = MGECoreParameter.getParameterAsBoolean("mge.core.usar.smartcard.com.serie");
							// The popup's smartcard flag is "S" only when the smartcard parameter
							// is on, the product has UTILSMARTCARD "S" and the control type is
							// exactly "E".
							content.setAttribute("UTILSMARTCARD", (utilSmartCard && "S".equals(rs.getString("UTILSMARTCARD")) && "E".equals(tipoControleEstoque)) ? "S" : "N");
							content.setAttribute("TIPMOV", cabVO.asString("TIPMOV"));
							ServiceContext.getCurrent().addClientEvent("central.save.grade.itens.mostrar.popup.serie", content);
							// Stops at the first mismatched item, so the items after it are not
							// checked in this call.
							throw new ServiceCanceledException("Produto: " + rs.getString("CODPROD") + "\n" + "Diferen\u00e7a na quantidade e s\u00e9ries digitadas!");
						} else {
							// A count that matches can still mix products. MIN and MAX of the
							// serial product codes differ when one sequence holds serials of more
							// than one product.
							if (rs.getBigDecimal("MINC").intValue() != rs.getBigDecimal("MAXC").intValue()) {
								throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00992", new MGEModelException("Produto: " + rs.getString("CODPROD") + "\n" + "Produto diferente na s\u00e9rie!"));
							}
						}
					} else {
						// Sequences are collected and deleted together after the loop. The delete
						// is reached only if no serial-controlled item threw first.
						if (rs.getBigDecimal("QTDE").doubleValue() != 0) {
							itensInconsistentes.add(rs.getBigDecimal("SEQUENCIA"));
						}
					}
				}

				if (!itensInconsistentes.isEmpty()) {
					dwfEntityFacade.removeByCriteria(new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND $IN{this.SEQUENCIA}IN$ inCollection[]", new Object[]{nuNota,
					        itensInconsistentes}));
				}
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	/**
	 * A single serial becomes a one-entry map whose value, the factory serial, is null.
	 */
	public void incluiSerie(String serie, EntityFacade dwfEntFacade) throws Exception {
		Map<String, String> s = new HashMap<String, String>();
		s.put(serie, null);
		this.incluiSerie(s, dwfEntFacade);
	}

	public void incluiSerie(String serie, String smartCard, EntityFacade dwfEntFacade) throws Exception {
		Map<String, String> s = new HashMap<String, String>();
		s.put(serie, null);
		this.incluiSerie(s, smartCard, dwfEntFacade);
	}

	/**
	 * Passes a null smartcard, which the main overload rejects only when the product requires a
	 * smartcard.
	 */
	public void incluiSerie(final Map<String, String> series, EntityFacade dwfEntityFacade) throws Exception {
		incluiSerie(series, null, dwfEntityFacade);
	}

	/**
	 * Runs every check before any insert, so a failed check creates no rows in this call. Each map
	 * key is a serial and its value is stored as SERIEFAB. Because keys are unique, a serial
	 * repeated in the input becomes one entry.
	 */
	public void incluiSerie(final Map<String, String> series, String smartCard, EntityFacade dwfEntityFacade) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
			BigDecimal sequencia = itemVO.asBigDecimal("SEQUENCIA");
			BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
			// The value is -1, 0, 1, or for products with USOPROD "M" the operation's ATUALESTMP.
			// It decides which stock check runs and the sign that is stored.
			int atualEstoque = this.getAtualizacaoEstoque();

			DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
			boolean reservNroSerPedVend = MGECoreParameter.getParameterAsBoolean("reservar.nro.serie.em.pedido.venda");

			// A transfer that adds stock checks availability at the negotiating company
			// CODEMPNEGOC and the destination local. Any other -1 checks the item's company and
			// the source local.
			if (ehTransferencia() && atualEstoque == 1) {
				// Transferência: verifica o estoque da série na empresa/local de destino
				verificaEstoque(codProd, series, cabVO.asBigDecimal("CODEMPNEGOC"), localDestino, jdbc);
			} else if (atualEstoque == -1) {
				// Saída: verifica se a série possui estoque
				verificaEstoque(codProd, series, cabVO.asBigDecimal("CODEMP"), localOrigem, jdbc);
			} else if (reservNroSerPedVend && (topVO != null) && topVO.asBoolean("VALEST") && "R".equals(topVO.asString("ATUALEST"))) {
				// With the reservation parameter on, a stock-validating "R" operation also checks
				// the serials, even though it stores no movement (atualEstoque is 0 for "R").
				verificaEstoque(codProd, series, cabVO.asBigDecimal("CODEMP"), localOrigem, jdbc);
			}

			NativeSql queryCount = new NativeSql(jdbc);
			queryCount.appendSql("SELECT COUNT(1) FROM TGFSER WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
			queryCount.setNamedParameter("NUNOTA", nuNota);
			queryCount.setNamedParameter("SEQUENCIA", sequencia);
			ResultSet rs = queryCount.executeQuery();
			// Rows already stored plus the new serials may not exceed QTDNEG. Example: 2 stored
			// plus 2 new is more than a QTDNEG of 3, so the call fails.
			if (rs.next() && (rs.getInt(1) + series.size()) > itemVO.asBigDecimal("QTDNEG").doubleValue()) {
				throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00994", new MGEModelException("Quantidade de s\u00e9ries n\u00e3o pode ser maior que a quantidade negociada."));
			}

			DynamicVO prodVO = itemVO.asDymamicVO("Produto");
			boolean utilSmartCard = MGECoreParameter.getParameterAsBoolean("mge.core.usar.smartcard.com.serie");
			// A smartcard is required only when the parameter is on, the product has UTILSMARTCARD
			// "S" and the control type for the stock company is "E".
			if (utilSmartCard && "S".equals(prodVO.asString("UTILSMARTCARD")) && "E".equals(ComercialUtils.getTipoControleEstoque(ComercialUtils.getEmpresaControleEstoque(itemVO, cabVO), codProd))) {
				if (smartCard == null) {
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00996", new MGEModelException("Informe o Nro. do SmartCard."));
				} else {
					Iterator<Map.Entry<String, String>> ite = series.entrySet().iterator();

					while (ite.hasNext()) {
						Map.Entry<String, String> entrySerie = ite.next();
						// Each serial is checked against the most recently changed row that holds
						// the same smartcard under a different serial.
						String serieEmUso = this.validaSmartCard(entrySerie.getKey(), smartCard, dwfEntityFacade);
						if (serieEmUso != null) {
							throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00995", new MGEModelException("SmartCard '" + smartCard + "' j\u00e1 est\u00e1 em uso pela s\u00e9rie " +
							        "'" + serieEmUso + "'. Utilize outra s\u00e9rie."));
						}
					}
				}
			}

			Iterator<Map.Entry<String, String>> ite = series.entrySet().iterator();

			while (ite.hasNext()) {
				Map.Entry<String, String> entrySerie = ite.next();
				// The movement sign is stored on each new row as ATUALESTOQUE.
				persistirSerie(nuNota,sequencia,entrySerie.getKey(),entrySerie.getValue(),smartCard,new BigDecimal(atualEstoque),codProd,dwfEntityFacade);
			}

			// Na transferência, inclui também as séries de contrapartida com sequência negativa.
			if (this.ehTransferencia()) {
				// Mirror rows use the negated sequence and the opposite sign. Example: sequence 5
				// with sign 1 stores rows (5, 1) and (-5, -1).
				Iterator<Map.Entry<String, String>> ite1 = series.entrySet().iterator();

				while (ite1.hasNext()) {
					Map.Entry<String, String> entrySerie = ite1.next();
					persistirSerie(nuNota,sequencia.negate(),entrySerie.getKey(),entrySerie.getValue(),smartCard,new BigDecimal(atualEstoque * -1),codProd,dwfEntityFacade);
				}

			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns the smartcard of the first VGFSER row for this product and serial that has a
	 * smartcard and positive stock, or null when none exists.
	 */
	public String getSmartCard(BigDecimal codProd, String serie, EntityFacade dwfEntityFacade) throws Exception{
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
				return smartCard;
			} else {
				NativeSql.releaseResources(sql);
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return smartCard;
	}

	/**
	 * Returns another serial that uses this smartcard. Only rows with the latest DTALTER for that
	 * smartcard and a non-negative ATUALESTOQUE count. A null result means no other serial was
	 * found.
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
	 * Editing is refused when STATUSNFSE or STATUSNFE is found in "I-D-A-E-P". It is also refused
	 * when the document is confirmed, the operation has ALTNFCONF "N" and the user lacks access
	 * "A". The user's access is looked up only when the first two of those conditions hold.
	 */
	public boolean podeAlterarNF(BigDecimal codUsu, EntityFacade dwfEntityFacade) throws Exception {
		boolean podeAlterar = true;
		String statusNfse = cabVO.asString("STATUSNFSE");

		if ((statusNfse != null) && ("I-D-A-E-P".indexOf(statusNfse) > -1)) {
			podeAlterar = false;
		}

		String statusNfe = cabVO.asString("STATUSNFE");

		if ((statusNfe != null) && ("I-D-A-E-P".indexOf(statusNfe) > -1)) {
			// Nota Fiscal Eletrônica
			podeAlterar = false;
		}

		if (notaConfirmada() && "N".equals(topVO.asString("ALTNFCONF")) && !UsuarioUtil.AcessosCadastroUsuario.permitirSigla("A", codUsu, dwfEntityFacade)) {
			podeAlterar = false;
		}

		return podeAlterar;
	}

	/**
	 * Wraps the serial into a one-element set and goes through the primary-key lookup of the set
	 * overload.
	 */
	public void removeSerie(String serie, EntityFacade dwfEntFacade) throws Exception {
		Set<String> s = new HashSet<String>();
		s.add(serie);

		this.removeSerie(s, dwfEntFacade);
	}

	/**
	 * Loads every serial at the item's own NUNOTA and SEQUENCIA. In transfers the delete below
	 * also removes the mirror rows at the negated sequence.
	 */
	public void removeTodasSeries(EntityFacade dwfEntFacade) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntFacade.getJdbcWrapper();
			jdbc.openSession();

			final Collection<DynamicVO> series = dwfEntFacade.findByDynamicFinderAsVO(new FinderWrapper("SerieProduto",
			        "this.NUNOTA = ? AND this.SEQUENCIA = ? ",
			        new Object[]{itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA")}));

			this.removeSerie(series, dwfEntFacade, jdbc);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Checks each serial's stock before deleting it, based on its stored ATUALESTOQUE. Zero skips
	 * the check. A negative value in a transfer is checked at the destination. A value of 1 is
	 * checked at the origin. Any other value is deleted without a check. The document and sequence
	 * come from the bound item, not from the serial row. A failed check ends the loop after
	 * earlier serials of the list have already been deleted.
	 */
	public void removeSerie(Collection<DynamicVO> series, EntityFacade dwfEntFacade, JdbcWrapper jdbc) throws Exception {
		for (DynamicVO serieVO : series) {
			int atualEstoque = serieVO.asInt("ATUALESTOQUE");
			final BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
			final BigDecimal sequencia = itemVO.asBigDecimal("SEQUENCIA");
			final BigDecimal codProd = itemVO.asBigDecimal("CODPROD");
			final String serie = serieVO.asString("SERIE");

			if (atualEstoque == 0) {
				// Não movimenta estoque
			} else if (ehTransferencia() && atualEstoque < 0) {
				// Transferência: verifica o estoque da série na empresa/local de destino
				verificaEstoque(codProd, serie, cabVO.asBigDecimal("CODEMPNEGOC"), localDestino, jdbc);
			} else if (atualEstoque == 1) {
				// Estorno de entrada: verifica se a série ainda possui estoque
				verificaEstoque(codProd, serie, cabVO.asBigDecimal("CODEMP"), localOrigem, jdbc);
			}

			// In transfers the delete matches both the sequence and its negation, so the row and
			// its mirror go together.
			if (ehTransferencia()) {
				dwfEntFacade.removeByCriteria(new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND this.SEQUENCIA in(?, ?) AND this.SERIE = ?", new Object[]{nuNota,
				        sequencia, sequencia.negate(), serie}));
			} else {
				dwfEntFacade.removeEntity("SerieProduto", new Object[]{nuNota, sequencia, serie});
			}
		}
	}

	/**
	 * Finds each serial by primary key (NUNOTA, SEQUENCIA, SERIE) of the bound item and delegates
	 * the checks and deletes to the collection overload.
	 */
	public void removeSerie(Set<String> series, EntityFacade dwfEntFacade) throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntFacade.getJdbcWrapper();
			jdbc.openSession();

			final BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
			final BigDecimal sequencia = itemVO.asBigDecimal("SEQUENCIA");

			ArrayList<DynamicVO> listaSeries = new ArrayList<DynamicVO>();
			Iterator<String> ite = series.iterator();
			while (ite.hasNext()) {
				final String serie = ite.next();
				listaSeries.add((DynamicVO) dwfEntFacade.findEntityByPrimaryKeyAsVO("SerieProduto", new Object[]{nuNota, sequencia, serie}));
			}
			removeSerie(listaSeries, dwfEntFacade, jdbc);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * For each product with stock control type E or C in the document, looks for a serial whose
	 * summed ATUALESTOQUE falls outside 0 to 1. The sum is taken per company, and per local as
	 * well when locals are filtered. The first such serial throws. Example: a serial summing to 2
	 * has two positive movements that nothing cancels.
	 */
	public static void validarEstoqueSerie(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception {
		DynamicVO topVo = cabVO.asDymamicVO("TipoOperacao");
		String topAtualEstoque = topVo.asString("ATUALEST");
		boolean nroSerObrPedRes = MGECoreParameter.getParameterAsBoolean("com.numero.serie.obrigatorio.pedido.reserva");

		// Skipped for "N" operations, and for "R" operations on "P" movements unless the
		// mandatory-serial parameter is on.
		if ("N".equals(topAtualEstoque) || (!nroSerObrPedRes && "R".equals(topAtualEstoque) && "P".equals(topVo.getProperty("TIPMOV")))) {
			return;
		} else {
			JdbcWrapper jdbc = null;
			try {
				jdbc = dwfEntityFacade.getJdbcWrapper();
				boolean filtraLocal = false;

				// Seleciona estoque do produto por série.
				NativeSql sqlEstSerie = new NativeSql(jdbc);
				// Statement reuse matters because this query runs once for each row of the item
				// query.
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
				// The valid sums are 0 and 1, so HAVING keeps only the serials that break that
				// rule.
				sqlEstSerie.appendSql("       (SUM(ATUALESTOQUE) > 1) OR (SUM(ATUALESTOQUE) < 0) ");

				// Somente se não estiver copiando a série se validará o Local.
				if (!copiarSeriesTransf()) {
					// filtraLocal also adds the CODLOCALORIG column to the item query and binds
					// CODLOCAL below. These three steps must stay in step.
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

				sqlItens.appendSql(" FROM TGFITE I INNER JOIN TGFPRO PRO ON(PRO.CODPROD = I.CODPROD) WHERE I.NUNOTA = :NUNOTA");

				// With per-company control, TGFPEM's TIPCONTEST for the item's company is tried
				// first through nullValue, and the product's own type is the alternative.
				if (ComercialUtils.usaControleAdicionalEstoquePorEmpresa()) {
					sqlItens.appendSql(" AND nullValue((SELECT PEM.TIPCONTEST FROM TGFPEM PEM WHERE PEM.CODEMP = I.CODEMP AND PEM.CODPROD = I.CODPROD), PRO.TIPCONTEST) IN ('E', 'C')");
				} else {
					sqlItens.appendSql(" AND PRO.TIPCONTEST IN ('E', 'C')");
				}

				sqlEstSerie.setNamedParameter("NUNOTA", cabVO.getProperty("NUNOTA"));
				sqlItens.setNamedParameter("NUNOTA", cabVO.getProperty("NUNOTA"));

				ResultSet rsetItens = sqlItens.executeQuery();
				ResultSet rsEstSeries = null;

				while (rsetItens.next()) {
					sqlEstSerie.setNamedParameter("CODPROD", rsetItens.getBigDecimal("CODPROD"));
					if (filtraLocal) {
						sqlEstSerie.setNamedParameter("CODLOCAL", rsetItens.getBigDecimal("CODLOCALORIG"));
					}

					// Only the first returned row is read. Its TIPO column decides whether the
					// message names the local.
					rsEstSeries = sqlEstSerie.executeQuery();
					if (rsEstSeries.next()) {
						StringBuffer bufMsg = null;
						if ("GLOBAL".equals(rsEstSeries.getString("TIPO"))) {
							bufMsg = new StringBuffer("Estoque inv\u00e1lido, comunique ao seu Gerente.");
							bufMsg.append("\n[Produto: ").append(rsEstSeries.getBigDecimal("CODPROD")).append(", S\u00e9rie: ").append(rsEstSeries.getString("SERIE")).append("]");

							throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00997", new MGEModelException(bufMsg.toString()));
						} else {
							bufMsg = new StringBuffer("Estoque inv\u00e1lido, comunique ao seu Gerente.");
							bufMsg.append("\n[Produto: ").append(rsEstSeries.getBigDecimal("CODPROD")).append(", Local: ").append(rsEstSeries.getBigDecimal("CODLOCAL")).append(", S\u00e9rie: ").append
							        (rsEstSeries.getString("SERIE")).append("]");

							throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00997", new MGEModelException(bufMsg.toString()));
						}
					}

					// Each result set is closed before the next product is bound.
					rsEstSeries.close();
				}

				NativeSql.releaseResources(sqlEstSerie);
				NativeSql.releaseResources(sqlItens);
			} finally {
				JdbcWrapper.closeSession(jdbc);
			}
		}
	}

	/**
	 * Casts the parameter straight to Boolean. The constructor, validarEstoqueSerie and
	 * verificaEstoque all read it.
	 */
	private static boolean copiarSeriesTransf() throws Exception {
		return ((Boolean) MGECoreParameter.getParameter("com.copiar.series.transferencia")).booleanValue();
	}

	/**
	 * Matches TIPMOV against "O-C-E" by indexOf. Together with ehDevolucaoVenda it decides when
	 * getAtualizacaoEstoque zeroes an incoming movement.
	 */
	private static boolean ehCompra(DynamicVO cabVO) {
		return ("O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1);
	}

	private static boolean ehDevolucaoVenda(DynamicVO cabVO) {
		return ("D".indexOf(cabVO.asString("TIPMOV")) > -1);
	}

	private boolean ehTransferencia() {
		return ("T".equals(cabVO.asString("TIPMOV")));
	}

	/**
	 * Example: ATUALEST "E", a product not "M", STATUSNOTA not "L" and TIPMOV "C" gives 1 at
	 * first, then 0 below. For "M" products the operation's ATUALESTMP is returned unchanged.
	 */
	private int getAtualizacaoEstoque() {
		int atualEstoque = 0;
		String topAtualEst = topVO.asString("ATUALEST");
		int topAtualEstMP = topVO.asInt("ATUALESTMP");
		boolean ehMP = "M".equals(itemVO.asString("USOPROD"));

		// Deferred updating (ADIARATUALEST "S") yields zero until the document counts as
		// confirmed.
		if ((ehMP && topAtualEstMP == 0) || ("N".equals(topAtualEst)) || ("S".equals(topVO.asString("ADIARATUALEST")) && !this.notaConfirmada())) {
			atualEstoque = 0;
		} else if (ehMP) {
			atualEstoque = topAtualEstMP;
		} else if ("B".equals(topAtualEst)) {
			atualEstoque = -1;
		} else if ("E".equals(topAtualEst)) {
			atualEstoque = 1;
		}

		// An incoming movement on an unconfirmed purchase or sales-return document stores zero.
		if ((atualEstoque == 1) && !this.notaConfirmada() && (ehCompra(cabVO) || ehDevolucaoVenda(cabVO))) {
			atualEstoque = 0;
		}

		return atualEstoque;
	}

	/**
	 * A document counts as confirmed only when STATUSNOTA is "L".
	 */
	private boolean notaConfirmada() {
		return "L".equals(cabVO.asString("STATUSNOTA"));
	}

	private void persistirSerie(BigDecimal nuNota,BigDecimal sequencia,String serie,String serieFab,String smartCard,BigDecimal atualEstoque,BigDecimal codProd,EntityFacade dwfEntFacade) throws Exception{
		// Starting from the entity's default instance gives defaults to every field not set here.
		DynamicVO serieVo = (DynamicVO) dwfEntFacade.getDefaultValueObjectInstance("SerieProduto");

		serieVo.setProperty("NUNOTA", nuNota);
		serieVo.setProperty("SEQUENCIA", sequencia);

		serieVo.setProperty("SERIE", serie);
		// SERIEFAB is null for serials that came from the single-serial overloads.
		serieVo.setProperty("SERIEFAB", serieFab);
		serieVo.setProperty("ATUALESTOQUE", atualEstoque);
		serieVo.setProperty("CODPROD", codProd);

		serieVo.setProperty("SMARTCARD", smartCard);

		dwfEntFacade.createEntity("SerieProduto", (EntityVO) serieVo);
	}


	/**
	 * Wraps the serial into a one-entry map to reuse the map-based check.
	 */
	private void verificaEstoque(BigDecimal codProd, String serie, BigDecimal codEmp, BigDecimal codLocal, JdbcWrapper jdbc) throws Exception {
		Map<String, String> s = new HashMap<String, String>();
		s.put(serie, null);
		this.verificaEstoque(codProd, s, codEmp, codLocal, jdbc);

	}

	/**
	 * Loads one of two SQL resources, binds SERIE for each serial and reads the ESTOQUE column. A
	 * serial with no row or with ESTOQUE below 1 throws, so the first serial that is unavailable
	 * ends the check.
	 */
	private void verificaEstoque(BigDecimal codProd, Map<String, String> series, BigDecimal codEmp, BigDecimal codLocal, JdbcWrapper jdbc) throws Exception {
		NativeSql query = null;
		try {
			query = new NativeSql(jdbc);
			query.setReuseStatements(true);

			// The per-local query is used only when the local code is above zero and the
			// copy-series parameter is on.
			final boolean temLocal = (codLocal.intValue() > 0) && copiarSeriesTransf();

			if (temLocal) {
				query.loadSql(this.getClass(), "queConsultaEstoqueLocalVGFSER.sql");
				query.setNamedParameter("CODEMP", codEmp);
				query.setNamedParameter("CODPROD", codProd);
				query.setNamedParameter("CODLOCAL", codLocal);
			} else {
				query.loadSql(this.getClass(), "queConsultaEstoqueVGFSER.sql");
				query.setNamedParameter("CODEMP", codEmp);
				query.setNamedParameter("CODPROD", codProd);
			}

			Iterator<Map.Entry<String, String>> ite = series.entrySet().iterator();

			while (ite.hasNext()) {
				ResultSet rs;
				// Reset for each serial, so a query with no row counts as zero stock.
				int estoque = 0;
				Map.Entry<String, String> entrySerie = ite.next();
				String serie = entrySerie.getKey();
				query.setNamedParameter("SERIE", serie);

				rs = query.executeQuery();
				if (rs.next()) {
					estoque = rs.getInt("ESTOQUE");
				}

				if (estoque < 1) {
					final String msgErro;
					if (temLocal) {
						msgErro = String.format("A s\u00e9rie '%s' n\u00e3o est\u00e1 dispon\u00edvel neste Local/Empresa - Empresa: '%s'; Local: '%s'", serie, codEmp, codLocal);
					} else {
						msgErro = String.format("A s\u00e9rie '%s' n\u00e3o est\u00e1 dispon\u00edvel para a Empresa '%s'", serie, codEmp);
					}
					throw (MGEModelException) SKError.registry(TSLevel.ERROR, "CORE_E00998", new MGEModelException(msgErro));
				}
				rs.close();
			}
		} finally {
			NativeSql.releaseResources(query);
		}
	}

	/**
	 * Finds the origin items linked to this item in TGFVAR whose origin operation has ATUALEST
	 * "R". For each one it sets ATUALESTOQUE to 0 on the same serial. It opens its own facade
	 * instead of using the caller's.
	 */
	private static void atualizarReservaPedido(BigDecimal nuNota, BigDecimal sequencia, String serie) throws Exception {
		JdbcWrapper jdbc = null;

		NativeSql queVarOrig = null;
		NativeSql queUpdSer = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			queVarOrig = new NativeSql(jdbc);
			queVarOrig.appendSql("\tSELECT V.NUNOTAORIG, V.SEQUENCIAORIG ");
			queVarOrig.appendSql("\tFROM TGFVAR V");
			queVarOrig.appendSql("\t\tINNER JOIN TGFCAB C ON (C.NUNOTA = V.NUNOTAORIG)");
			// Matching DHALTER to the header's DHTIPOPER picks the operation version the origin
			// document was created with.
			queVarOrig.appendSql("\t\tINNER JOIN TGFTOP T ON (T.CODTIPOPER = C.CODTIPOPER AND T.DHALTER = C.DHTIPOPER)");
			queVarOrig.appendSql("\tWHERE");
			queVarOrig.appendSql("\t\tV.NUNOTA = :NUNOTA");
			queVarOrig.appendSql("\t\tAND V.SEQUENCIA = :SEQUENCIA");
			queVarOrig.appendSql("\t\tAND T.ATUALEST = 'R' ");

			queVarOrig.setNamedParameter("NUNOTA", nuNota);
			queVarOrig.setNamedParameter("SEQUENCIA", sequencia);

			queUpdSer = new NativeSql(jdbc);
			queUpdSer.appendSql("UPDATE TGFSER SET ATUALESTOQUE = :ATUALESTOQUE WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA AND SERIE = :SERIE");

			ResultSet rs = queVarOrig.executeQuery();
			while (rs.next()) {
				queUpdSer.cleanParameters();
				queUpdSer.setNamedParameter("ATUALESTOQUE", 0);
				queUpdSer.setNamedParameter("NUNOTA", rs.getBigDecimal("NUNOTAORIG"));
				queUpdSer.setNamedParameter("SEQUENCIA", rs.getBigDecimal("SEQUENCIAORIG"));
				queUpdSer.setNamedParameter("SERIE", serie);
				queUpdSer.executeUpdate();
			}

		} finally {
			NativeSql.releaseResources(queVarOrig);
			NativeSql.releaseResources(queUpdSer);

			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Sets ATUALESTOQUE to 0 on the given serial of the origin item, but only when the origin
	 * document's operation is "R" with TIPMOV "P".
	 */
	public static void atualizarReservaPedidoFaturado(BigDecimal nuNotaOrig, BigDecimal sequenciaOrig, BigDecimal nuNotaDest, BigDecimal sequencia, String serie) throws Exception {
		JdbcWrapper jdbc = null;

		NativeSql queOrig = null;
		NativeSql queUpdSer = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			queOrig = new NativeSql(jdbc);
			queOrig.appendSql("SELECT 1 FROM TGFCAB C INNER JOIN TGFTOP T ON(C.CODTIPOPER = T.CODTIPOPER AND C.DHTIPOPER = T.DHALTER) WHERE C.NUNOTA = :NUNOTA AND T.ATUALEST = 'R' AND T" +
			        ".TIPMOV = 'P'");
			queOrig.setNamedParameter("NUNOTA", nuNotaOrig);

			queUpdSer = new NativeSql(jdbc);
			queUpdSer.appendSql("UPDATE TGFSER SET ATUALESTOQUE = :ATUALESTOQUE WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA AND SERIE = :SERIE");

			ResultSet rs = queOrig.executeQuery();
			if (rs.next()) {
				queUpdSer.cleanParameters();
				queUpdSer.setNamedParameter("ATUALESTOQUE", 0);
				queUpdSer.setNamedParameter("NUNOTA", nuNotaOrig);
				queUpdSer.setNamedParameter("SEQUENCIA", sequenciaOrig);
				queUpdSer.setNamedParameter("SERIE", serie);
				queUpdSer.executeUpdate();
			}

		} finally {
			NativeSql.releaseResources(queOrig);
			NativeSql.releaseResources(queUpdSer);

			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * For origin items linked to this item that are "R"/"P" orders of products with TIPCONTEST
	 * "E", sets ATUALESTOQUE to -1 on every serial of those items. Unlike the other updates, there
	 * is no filter by serial.
	 */
	public static void atualizarReservaPedidoExclusao(BigDecimal nuNota, BigDecimal sequencia) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql queOrig = null;
		NativeSql queUpdSer = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			queOrig = new NativeSql(jdbc);
			queOrig.appendSql("SELECT V.NUNOTAORIG, V.SEQUENCIAORIG FROM TGFVAR V");
			queOrig.appendSql("   INNER JOIN TGFITE I ON(V.NUNOTAORIG = I.NUNOTA AND V.SEQUENCIAORIG = I.SEQUENCIA)");
			queOrig.appendSql("   INNER JOIN TGFPRO P ON(I.CODPROD = P.CODPROD)");
			queOrig.appendSql("   INNER JOIN TGFCAB C ON(I.NUNOTA = C.NUNOTA)");
			queOrig.appendSql("   INNER JOIN TGFTOP T ON(C.CODTIPOPER = T.CODTIPOPER AND C.DHTIPOPER = T.DHALTER)");
			queOrig.appendSql(" WHERE");
			queOrig.appendSql("    V.NUNOTA = :NUNOTA");
			queOrig.appendSql("    AND V.SEQUENCIA = :SEQUENCIA");
			queOrig.appendSql("    AND T.ATUALEST = 'R'");
			queOrig.appendSql("    AND T.TIPMOV = 'P'");
			queOrig.appendSql("    AND P.TIPCONTEST = 'E'");

			queOrig.setNamedParameter("NUNOTA", nuNota);
			queOrig.setNamedParameter("SEQUENCIA", sequencia);

			queUpdSer = new NativeSql(jdbc);
			queUpdSer.appendSql("UPDATE TGFSER SET ATUALESTOQUE = :ATUALESTOQUE WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");

			ResultSet rs = queOrig.executeQuery();
			while (rs.next()) {
				queUpdSer.cleanParameters();
				queUpdSer.setNamedParameter("ATUALESTOQUE", BigDecimal.ONE.negate());
				queUpdSer.setNamedParameter("NUNOTA", rs.getBigDecimal("NUNOTAORIG"));
				queUpdSer.setNamedParameter("SEQUENCIA", rs.getBigDecimal("SEQUENCIAORIG"));
				queUpdSer.executeUpdate();
			}

		} finally {
			NativeSql.releaseResources(queOrig);
			NativeSql.releaseResources(queUpdSer);

			JdbcWrapper.closeSession(jdbc);
		}
	}
}
