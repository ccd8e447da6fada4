/*
 * Keeps the serial-number rows of invoice items (entity SerieProduto, table TGFSER) in step with
 * stock: it adds and removes serials for one item, recomputes each serial's stock sign
 * (ATUALESTOQUE) for a whole note, and checks serial counts and balances. Instance methods work on
 * the item given to the constructor, which caches its header and operation type and fixes the
 * origin and destination locations used by the stock checks. The static note-level path is
 * atualizaSeriesNota, which sets each row's sign and then calls validarEstoqueSerie to reject any
 * serial whose summed stock leaves the range 0..1. Another static path, ajustarSerieProduto,
 * copies serials read in a stock conference onto note items inside a transaction block and ends
 * with a count check on the original note. In transfers each serial also sits on the negative of
 * the item's sequence with the opposite sign, and the reservation helpers update serial rows and
 * item fields tied to reserving orders.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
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

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.MathContext;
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

public class ControleSerieHelper
{
	/**
	 * Destination location for stock checks: zero when parameter com.copiar.series.transferencia
	 * is on, else the item's CODLOCALDEST (zero when null).
	 */
	private BigDecimal localDestino;
	
	/**
	 * Origin location for stock checks: zero when the copy parameter is on, else the item's
	 * CODLOCALORIG (zero when null).
	 */
	private BigDecimal localOrigem;
	
	/**
	 * Header of the item's note, reached through the CabecalhoNota relation; supplies TIPMOV,
	 * STATUSNOTA, the companies and the fiscal statuses.
	 */
	private DynamicVO cabVO;   
	
	/**
	 * The item whose serials the instance methods add and remove; its NUNOTA and SEQUENCIA key
	 * every row they touch.
	 */
	private DynamicVO itemVO;
	
	/**
	 * Operation type of the header; read for ATUALEST, ATUALESTMP, ADIARATUALEST, VALEST and
	 * ALTNFCONF.
	 */
	private DynamicVO topVO;
	
	/**
	 * Leaves all fields null; of the instance methods only getSmartCard and the String form of
	 * verificaEstoque read no field, so the others need the item constructor.
	 */
	public ControleSerieHelper()
	{
	}
	
	/**
	 * Binds the helper to one item, caching its header and that header's operation type before the
	 * locations are chosen.
	 */
	public ControleSerieHelper(DynamicVO itemVO) throws Exception
	{
		this.itemVO = itemVO;
		this.cabVO = itemVO.asDymamicVO("CabecalhoNota");
		this.topVO = cabVO.asDymamicVO("TipoOperacao");
		// With the copy parameter on, both locations are zero, so verificaEstoque takes its
		// company-only query for these values.
		if (copiarSeriesTransf())
		{
			localOrigem = BigDecimal.ZERO;
			localDestino = BigDecimal.ZERO;
		}
		else
		{
			localOrigem = itemVO.asBigDecimalOrZero("CODLOCALORIG");
			localDestino = itemVO.asBigDecimalOrZero("CODLOCALDEST");
		}
	}
	
	/**
	 * Sets ATUALESTOQUE on the note's serial rows from the operation type: ATUALEST B gives -1, E
	 * gives 1, and R on an order (TIPMOV P) with parameter reservar.nro.serie.em.pedido.venda also
	 * gives -1; any other case leaves the sign null and those rows untouched unless the product's
	 * USOPROD is M or 2. Each row is handed back to its entity, reservation links are updated when
	 * enabled, and the note's serial balances are validated last.
	 */
	public static void atualizaSeriesNota(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception
	{
		DynamicVO topVo = cabVO.asDymamicVO("TipoOperacao");

		String topAtualEstoque = topVo.asString("ATUALEST");					
		BigDecimal atualEstoque = null;
		BigDecimal atualEstoqueMP = topVo.asBigDecimal("ATUALESTMP");
		String whereSeries = "";
		       		
    // True only for reserving orders with serial reservation enabled; it makes such orders take
    // the serial out of stock (-1).
    boolean validaReservaSerie = MGECoreParameter.getParameterAsBoolean("reservar.nro.serie.em.pedido.venda") && "R".equals(topAtualEstoque) 
    		                            && "P".equals(topVo.getProperty("TIPMOV")); 
    
    // With serial reservation enabled, outgoing (B) and reserving (R) operation types also update
    // the reservation links for every row found.
    boolean atualizaPedido = MGECoreParameter.getParameterAsBoolean("reservar.nro.serie.em.pedido.venda") 
    		                            && ("B".equals(topAtualEstoque) || "R".equals(topAtualEstoque)); 
		
		if ("B".equals(topAtualEstoque))
			atualEstoque = BigDecimal.ONE.negate();
		else if ("E".equals(topAtualEstoque))
			atualEstoque = BigDecimal.ONE;
    else if (validaReservaSerie) 
      atualEstoque = BigDecimal.ONE.negate();
    
		// TIPMOV F only picks rows still at zero; other types pick zero or negative rows, so rows
		// already holding a positive sign are left alone.
		if ("F".equals(topVo.asString("TIPMOV")))
			whereSeries = "this.NUNOTA = ? AND this.ATUALESTOQUE = 0";
		else
			whereSeries = "this.NUNOTA = ? AND this.ATUALESTOQUE <= 0";
		FinderWrapper finderSeries = new FinderWrapper("SerieProduto", whereSeries, new Object[]
		{ cabVO.getProperty("NUNOTA") });

		Collection<?> series = dwfEntityFacade.findByDynamicFinder(finderSeries);

		Iterator<?> iteSerie = series.iterator();
		while (iteSerie.hasNext())
		{

			PersistentLocalEntity entitySerie = (PersistentLocalEntity) iteSerie.next();
			DynamicVO serieVO = (DynamicVO) entitySerie.getValueObject();

			DynamicVO produtoVO = serieVO.asDymamicVO("Produto");
			// For USOPROD M or 2 the sign comes from ATUALESTMP instead: value 2 becomes 0 on
			// positive sequences, any other value is used as is, and negative sequences take
			// ATUALESTMP negated; when ATUALESTMP is null the row keeps its value.
			if (produtoVO != null && ("M".equals(produtoVO.asString("USOPROD")) || "2".equals(produtoVO.asString("USOPROD"))))
			{
				if (atualEstoqueMP != null)
				{
					boolean seqNegativa = serieVO.asBigDecimal("SEQUENCIA").intValue() < 0;
					atualEstoque = atualEstoqueMP.intValue() == 2 ? BigDecimal.ZERO : atualEstoqueMP;
					serieVO.setProperty("ATUALESTOQUE", seqNegativa ? atualEstoqueMP.negate() : atualEstoque);
				}
			}
			else if (atualEstoque != null)
			{
					// A negative sequence is the transfer mirror row, so it gets the opposite
					// sign; e.g. ATUALEST B gives -1 on sequence 2 and 1 on sequence -2.
					boolean seqNegativa = serieVO.asBigDecimal("SEQUENCIA").intValue() < 0;

				serieVO.setProperty("ATUALESTOQUE", seqNegativa ? atualEstoque.negate() : atualEstoque);
			}

			// Hands the changed value object back to the entity so the new ATUALESTOQUE is stored.
			entitySerie.setValueObject((EntityVO) serieVO);
			
			if(atualizaPedido){
			  
			  // Sets this serial to 0 on linked origin items of reserving orders, then records the
			  // serial in NRSERIERESERVA of this note's own item.
			  atualizarReservaPedido(serieVO.asBigDecimal("NUNOTA"), serieVO.asBigDecimal("SEQUENCIA"), serieVO.asString("SERIE"));
        atualizarReservaPedidoFaturadoSerieNota(serieVO.asBigDecimal("NUNOTA"), serieVO.asBigDecimal("SEQUENCIA"), serieVO.asString("SERIE"));
        
			}
		}
		// Runs after every row has its new sign, since the check sums ATUALESTOQUE per serial.
		validarEstoqueSerie(cabVO, dwfEntityFacade);
 } 
	
	/**
	 * Checks that each item with a positive sequence carries exactly QTDNEG serials when its
	 * product controls stock by serial, and deletes serials from items whose product does not.
	 * Skipped for ATUALEST N, for R unless com.numero.serie.obrigatorio.pedido.reserva is on, and
	 * whenever com.ignora.validacao.estoque.serie is on.
	 */
	public static void validarQtdSeries(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception
	{
		DynamicVO topVo = cabVO.asDymamicVO("TipoOperacao");
    boolean nroSerObrPedRes = MGECoreParameter.getParameterAsBoolean("com.numero.serie.obrigatorio.pedido.reserva");
		if ("N".equals(topVo.asString("ATUALEST")) || (!nroSerObrPedRes && "R".equals(topVo.asString("ATUALEST"))))
			return;
		if (MGECoreParameter.getParameterAsBoolean("com.ignora.validacao.estoque.serie"))
			return;

		JdbcWrapper jdbc = null;
		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
      
			NativeSql query = new NativeSql(jdbc);
			query.appendSql(" SELECT ");
			query.appendSql("    ITE.SEQUENCIA, ");
			query.appendSql("    ITE.QTDNEG, ");
			query.appendSql("    ITE.CODEMP, ");
			query.appendSql("    PRO.CODPROD, ");
			query.appendSql("    PRO.VALCBGLOBAL, ");
			query.appendSql("    PRO.USASERIEFAB, ");
			query.appendSql("    PRO.UTILSMARTCARD, ");
			
			// QTDE counts the item's serials; MINC and MAXC differ only when those serials carry
			// more than one product code.
			query.appendSql("    COUNT(SER.CODPROD) AS QTDE, ");
			query.appendSql("    MIN(SER.CODPROD) AS MINC, ");
			query.appendSql("    MAX(SER.CODPROD) AS MAXC ");
			query.appendSql(" FROM ");
			query.appendSql("    TGFITE ITE ");
			// The LEFT JOIN keeps items with no serials, which then report QTDE 0.
			query.appendSql("    LEFT JOIN TGFSER SER ON(SER.NUNOTA = :NUNOTA AND SER.SEQUENCIA = ITE.SEQUENCIA) ");
			query.appendSql("    INNER JOIN TGFPRO PRO ON(PRO.CODPROD = ITE.CODPROD) ");
			query.appendSql(" WHERE ");
			query.appendSql("    ITE.NUNOTA = :NUNOTA ");
			query.appendSql("    AND ITE.SEQUENCIA > 0 ");
			// With WMS medicine traceability by serial on, only lot-controlled products flagged
			// WMSPRODRASTSERMED are checked; with it off, every item passes this filter.
			query.appendSql(" 	 AND (:WMSRASTMEDSER <> 'S' OR (PRO.TIPCONTEST = 'L' AND PRO.WMSPRODRASTSERMED = 'S' AND :WMSRASTMEDSER = 'S'))");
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
			query.setNamedParameter("WMSRASTMEDSER", MGECoreParameter.getParameterAsBoolean("mgewms.rastreabilidade.medicamentos.por.serie") ? "S" : "N");

			ResultSet rs = query.executeQuery();

			ArrayList<BigDecimal> itensInconsistentes = new ArrayList<BigDecimal>();

			while (rs.next())
			{
				// The control type is looked up with the item's company, or the header's when the
				// item has none.
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				if (codEmp == null)
					codEmp = cabVO.asBigDecimal("CODEMP");

				String tipoControleEstoque = ComercialUtils.getTipoControleEstoque(codEmp, rs.getBigDecimal("CODPROD"));

				// Types E and C require serials; indexOf on "E-C" matches either letter.
				if (tipoControleEstoque != null && "E-C".indexOf(tipoControleEstoque) > -1)
				{
					// Example: QTDNEG 3 with 2 serials typed raises the error; the compare is on
					// double values, so 3 and 3.000 count as equal.
					if (rs.getBigDecimal("QTDNEG").doubleValue() != rs.getBigDecimal("QTDE").doubleValue())
					{
						// Payload for the client's serial popup; only the path that reaches
						// addClientEvent sends it.
						Element content = new Element("content");
						content.setAttribute("SEQUENCIA", StringUtils.getNullAsEmpty(rs.getString("SEQUENCIA")));
						content.setAttribute("VALCBGLOBAL", StringUtils.getNullAsEmpty(rs.getString("VALCBGLOBAL")));
						content.setAttribute("USASERIEFAB", StringUtils.getNullAsEmpty(rs.getString("USASERIEFAB")));

						boolean utilSmartCard = MGECoreParameter.getParameterAsBoolean("mge.core.usar.smartcard.com.serie");
						// The popup asks for a smart card only when the parameter is on, the
						// product has UTILSMARTCARD S and the control type is exactly E.
						content.setAttribute("UTILSMARTCARD", (utilSmartCard && "S".equals(rs.getString("UTILSMARTCARD")) && "E".equals(tipoControleEstoque)) ? "S" : "N");
            
            
            content.setAttribute("TIPMOV", cabVO.asString("TIPMOV"));
            

						// Session flags set by the WMS shipping, WMS receiving, invoicing and
						// adjustment-note flows; absent flags read as false.
						boolean ehExpedicao = JapeSession.getPropertyAsBoolean("br.mgewms.enviando.expedicao.wms", Boolean.FALSE);
						boolean ehRecebimento = JapeSession.getPropertyAsBoolean("br.mgewms.enviando.recebimento.wms", Boolean.FALSE);
            boolean ehFaturamento = JapeSession.getPropertyAsBoolean("br.com.meldaria.mgecom.centralnotas.NotaFaturamento", Boolean.FALSE);
						boolean ehOcorrencia = JapeSession.getPropertyAsBoolean("CabecalhoNota.nota.ajuste.ocorrencia", Boolean.FALSE);
            
						// JSON requests get <br> instead of a newline between message parts.
						String quebraLinha = "\n";
						if (ServiceContext.getCurrent().isJsonRequest()) {
							quebraLinha = "<br>";
						}
             
            // In the invoicing flow a mismatch always fails, even when a WMS or adjustment flag is
            // also set, because this check comes before the continue.
            if (ehFaturamento)
                throw SKError.registry(TSLevel.ERROR, "CORE_E06486", new Exception("Pedido n\u00famero \u00fanico: " + nuNota + quebraLinha + "Produto: " + rs.getString("CODPROD") + quebraLinha +  "Diferen\u00e7a na quantidade e s\u00e9ries digitadas!" + quebraLinha +  "Favor inserir a(s) s\u00e9rie(s) na central de notas no pedido que esta sendo faturado"));
            
						// Fluxos de WMS e notas de ajuste de ocorrencia nao exigem as series aqui
						if (ehRecebimento || ehExpedicao || ehOcorrencia)
						{
							// Skips this item without error and goes on with the next row.
							continue;
						}

						// The event carries the content element to the client before the cancel
						// exception ends the save.
						ServiceContext.getCurrent().addClientEvent("central.save.grade.itens.mostrar.popup.serie", content);
            throw SKError.registry(TSLevel.ERROR, "CORE_E00993", new ServiceCanceledException("Produto: " + rs.getString("CODPROD") + "\nDiferen\u00e7a na quantidade e s\u00e9ries digitadas!"));
					}
					else if (rs.getBigDecimal("MINC").intValue() != rs.getBigDecimal("MAXC").intValue())
					{
						throw SKError.registry(TSLevel.ERROR, "CORE_E00992", new MGEModelException("Produto: " + rs.getString("CODPROD") + "\nProduto diferente na s\u00e9rie!"));
					}
				}
				else if (rs.getBigDecimal("QTDE").doubleValue() != 0)
				{
					itensInconsistentes.add(rs.getBigDecimal("SEQUENCIA"));
				}

			}

			// Remove series de itens cujo produto nao controla estoque por serie
			if (!itensInconsistentes.isEmpty())
			{
				// Deletes the serials of every queued sequence of this note in one criteria
				// removal.
				dwfEntityFacade.removeByCriteria(new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND $IN{this.SEQUENCIA}IN$ inCollection[]",
						new Object[]
						{ nuNota, itensInconsistentes }));
			}

		}
		finally
		{
			// Closing runs even when an error is thrown in the middle of the loop.
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * One serial with no manufacturer serial and no smart card.
	 */
	public void incluiSerie(String serie, EntityFacade dwfEntFacade) throws Exception
	{
		Map<String, String> s = new HashMap<String, String>();;
		s.put(serie, null);
		incluiSerie(s, dwfEntFacade);
	}

	/**
	 * One serial with no manufacturer serial, bound to the given smart card.
	 */
	public void incluiSerie(String serie, String smartCard, EntityFacade dwfEntFacade) throws Exception
	{
		Map<String, String> s = new HashMap<String, String>();;
		s.put(serie, null);
		incluiSerie(s, smartCard, dwfEntFacade);
	}
	/**
	 * Adds serials without a smart card; map keys are serials and values are their manufacturer
	 * serials (SERIEFAB).
	 */
	public void incluiSerie(Map<String, String> series, EntityFacade dwfEntityFacade) throws Exception
	{
		incluiSerie(series, null, dwfEntityFacade);
	}

	/**
	 * Adds serials to the item: works out the stock sign, checks availability where the serial
	 * must be in stock, refuses more serials than QTDNEG, checks smart card use, then inserts one
	 * row per serial plus, for transfers, a mirror row per serial. Every check runs before the
	 * first row is inserted.
	 */
	public void incluiSerie(Map<String, String> series, String smartCard, EntityFacade dwfEntityFacade) throws Exception
	{
		JdbcWrapper jdbc = null;

		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
			BigDecimal sequencia = itemVO.asBigDecimal("SEQUENCIA");
			BigDecimal codProd = itemVO.asBigDecimal("CODPROD");

			// -1, 0, 1 or the raw ATUALESTMP value; see getAtualizacaoEstoque.
			int atualEstoque = getAtualizacaoEstoque();
      
      DynamicVO topVO = cabVO.asDymamicVO("TipoOperacao");
      boolean reservNroSerPedVend = MGECoreParameter.getParameterAsBoolean("reservar.nro.serie.em.pedido.venda");
      
			// A transfer that adds stock must find the serial available at the negotiation company
			// (CODEMPNEGOC) and the destination location.
			if (ehTransferencia() && atualEstoque == 1)
			{
				verificaEstoque(codProd, series, cabVO.asBigDecimal("CODEMPNEGOC"), localDestino, jdbc);
			}
      else if(reservNroSerPedVend && topVO != null && topVO.asBoolean("VALEST") && "R".equals(topVO.asString("ATUALEST"))){
        // Under serial reservation, a reserving operation type that validates stock (VALEST)
        // checks the origin like an outgoing one.
        verificaEstoque(codProd, series, cabVO.asBigDecimal("CODEMP"), localOrigem, jdbc);
      }
			else if (atualEstoque == -1)
			{
				// Outgoing movements need the serial in stock at the header company and the origin
				// location.
				verificaEstoque(codProd, series, cabVO.asBigDecimal("CODEMP"), localOrigem, jdbc);
			}

			NativeSql queryCount = new NativeSql(jdbc);
			queryCount.appendSql("SELECT COUNT(1) FROM TGFSER WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
			queryCount.setNamedParameter("NUNOTA", nuNota);
			queryCount.setNamedParameter("SEQUENCIA", sequencia);

			ResultSet rs = queryCount.executeQuery();
			// Rows already on the item plus the new ones may not exceed QTDNEG; e.g. 3 stored, 2
			// new and QTDNEG 4 gives 5 > 4 and fails. Map keys are distinct, so series.size()
			// counts distinct serials.
			if (rs.next() && rs.getInt(1) + series.size() > itemVO.asBigDecimal("QTDNEG").doubleValue())
				throw SKError.registry(TSLevel.ERROR, "CORE_E00994", new MGEModelException("Quantidade de s\u00e9ries n\u00e3o pode ser maior que a quantidade negociada."));

			
			DynamicVO prodVO = itemVO.asDymamicVO("Produto");
			boolean utilSmartCard = MGECoreParameter.getParameterAsBoolean("mge.core.usar.smartcard.com.serie");
			// A smart card is demanded only when the parameter is on, the product has
			// UTILSMARTCARD S and its control type at the header company is E.
			if (utilSmartCard && "S".equals(prodVO.asString("UTILSMARTCARD")) && "E".equals(ComercialUtils.getTipoControleEstoque(cabVO.asBigDecimal("CODEMP"), codProd)))
			{
				if (smartCard == null)
				{
					throw SKError.registry(TSLevel.ERROR, "CORE_E00996", new MGEModelException("Informe o Nro. do SmartCard."));
				}
				
				Iterator<Entry<String, String>> ite = series.entrySet().iterator();
				while(ite.hasNext()) 
				{
					Map.Entry<String, String> entrySerie = (Map.Entry<String, String>) ite.next();
				
					// Fails on the first serial for which another serial currently holds this
					// card.
					String serieEmUso = validaSmartCard(entrySerie.getKey(), smartCard, dwfEntityFacade);
					if (serieEmUso != null)
						throw SKError.registry(TSLevel.ERROR, "CORE_E00995", new MGEModelException("SmartCard '" + smartCard + "' j\u00e1 est\u00e1 em uso pela s\u00e9rie '" + serieEmUso + "'. Utilize outra s\u00e9rie."));
				}
			}
			
			Iterator<Entry<String, String>> ite = series.entrySet().iterator();
			while(ite.hasNext()) 
			{
				Map.Entry<String, String> entrySerie = (Map.Entry<String, String>) ite.next();
				// Each serial gets the computed sign on the item's own sequence.
				persistirSerie(nuNota, sequencia, entrySerie.getKey(), entrySerie.getValue(), smartCard, new BigDecimal(atualEstoque), codProd, dwfEntityFacade);
			}

			// Na transferencia, a contrapartida fica na sequencia negativa com movimento de estoque invertido
			if (ehTransferencia())
			{
				Iterator<Entry<String, String>> ite1 = series.entrySet().iterator();
				while(ite1.hasNext()) 
				{
					Map.Entry<String, String> entrySerie = (Map.Entry<String, String>) ite1.next();
					// Example: sequence 3 with sign 1 also gets a row at sequence -3 with sign -1,
					// carrying the same serial, manufacturer serial and smart card.
					persistirSerie(nuNota, sequencia.negate(), entrySerie.getKey(), entrySerie.getValue(), smartCard, new BigDecimal(atualEstoque * -1), codProd, dwfEntityFacade);
				}
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Returns the smart card of the product's serial from a VGFSER row with positive stock that
	 * has a card, or null when none; with several matching rows, the first one the database
	 * returns wins.
	 */
	public String getSmartCard(BigDecimal codProd, String serie, EntityFacade dwfEntityFacade) throws Exception
	{
		JdbcWrapper jdbc = null;
		String smartCard = null;
		try
		{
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
			if (rs.next())
			{
				smartCard = rs.getString("SMARTCARD");
				return smartCard;
			}
			NativeSql.releaseResources(sql);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
		return smartCard;
	}
	
	/**
	 * Returns a different serial that holds the same smart card, or null. Only rows stamped with
	 * the latest DTALTER among that card's other serials are looked at, and only when their
	 * ATUALESTOQUE is not negative, so a card whose latest row on another serial is negative reads
	 * as free.
	 */
	private String validaSmartCard(String serie, String smartCard, EntityFacade dwfEntityFacade) throws Exception
	{
		JdbcWrapper jdbc = null;
		String result = null;
		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();

			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT SERIE      ");
			sql.appendSql(" FROM TGFSER   ");
			sql.appendSql(" WHERE SERIE <> :SERIE      ");
			sql.appendSql(" AND SMARTCARD = :SMARTCARD ");
			sql.appendSql(" AND ATUALESTOQUE >= 0      ");
			sql.appendSql(" AND DTALTER = (SELECT MAX(DTALTER)       ");
			sql.appendSql("					FROM TGFSER S        ");
			sql.appendSql("					WHERE S.SERIE <> :SERIE AND S.SMARTCARD = :SMARTCARD)  ");

			sql.setNamedParameter("SERIE", serie);
			sql.setNamedParameter("SMARTCARD", smartCard);

			ResultSet rs = sql.executeQuery();
			if (rs.next())
			{
				result = rs.getString("SERIE");
			}
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
		return result;
	}

	/**
	 * Returns false when STATUSNFSE or STATUSNFE is any of I, D, A, E or P, or when a confirmed
	 * note's operation type has ALTNFCONF N and the user lacks access code A; otherwise true.
	 */
	public boolean podeAlterarNF(BigDecimal codUsu, EntityFacade dwfEntityFacade) throws Exception
	{
		boolean podeAlterar = true;

		String statusNfse = cabVO.asString("STATUSNFSE");
		// indexOf on the dash-joined list: "A" matches, and a null status is skipped.
		if (statusNfse != null && "I-D-A-E-P".indexOf(statusNfse) > -1)
			podeAlterar = false;

		String statusNfe = cabVO.asString("STATUSNFE");
		if (statusNfe != null && "I-D-A-E-P".indexOf(statusNfe) > -1)
			podeAlterar = false;

		// The access lookup runs only when the first two conditions hold, because &&
		// short-circuits.
		if (notaConfirmada() && "N".equals(topVO.asString("ALTNFCONF")) && !UsuarioUtil.AcessosCadastroUsuario.permitirSigla("A", codUsu, dwfEntityFacade))
			podeAlterar = false;

		return podeAlterar;
	}

	/**
	 * Single-serial form of the Set overload.
	 */
	public void removeSerie(String serie, EntityFacade dwfEntFacade) throws Exception
	{
		Set<String> s = new HashSet<String>();
		s.add(serie);
		removeSerie(s, dwfEntFacade);
	}

	/**
	 * Removes every serial of the item, with the same stock checks as removing them one by one.
	 */
	public void removeTodasSeries(EntityFacade dwfEntFacade) throws Exception
	{
		JdbcWrapper jdbc = null;

		try
		{
			jdbc = dwfEntFacade.getJdbcWrapper();
			jdbc.openSession();

			// Only the item's own sequence is searched; for transfers, removeSerie deletes the
			// rows at the negative sequence together with them.
			Collection<DynamicVO> series = dwfEntFacade.findByDynamicFinderAsVO(new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND this.SEQUENCIA = ? ", new Object[]
			{ itemVO.asBigDecimal("NUNOTA"), itemVO.asBigDecimal("SEQUENCIA") }));

			removeSerie(series, dwfEntFacade, jdbc);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Removes the given rows of the item, first checking that serials which moved stock can be
	 * reversed. The keys come from the item, not the row, so each row must belong to this item;
	 * only SERIE and ATUALESTOQUE are read from it.
	 */
	public void removeSerie(Collection<DynamicVO> series, EntityFacade dwfEntFacade, JdbcWrapper jdbc) throws Exception
	{
		for (DynamicVO serieVO : series)
		{
			int atualEstoque = serieVO.asInt("ATUALESTOQUE");

			BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
			BigDecimal sequencia = itemVO.asBigDecimal("SEQUENCIA");
			BigDecimal codProd = itemVO.asBigDecimal("CODPROD");

			String serie = serieVO.asString("SERIE");
			// Rows with no stock effect are removed without a stock check.
			if (atualEstoque != 0)
			{
				// In a transfer a negative row is checked at CODEMPNEGOC and the destination;
				// otherwise a row that added one unit needs the serial still in stock at the
				// header company and origin. Other values, such as -1 outside a transfer, are not
				// checked.
				if (ehTransferencia() && atualEstoque < 0)
					verificaEstoque(codProd, serie, cabVO.asBigDecimal("CODEMPNEGOC"), localDestino, jdbc);
				else if (atualEstoque == 1)
					verificaEstoque(codProd, serie, cabVO.asBigDecimal("CODEMP"), localOrigem, jdbc);
			}
			if (ehTransferencia())
			{
				// Transfer rows come in pairs, so both the sequence and its negative are deleted
				// for this serial.
				dwfEntFacade.removeByCriteria(new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND this.SEQUENCIA in(?, ?) AND this.SERIE = ?", new Object[]
				{ nuNota, sequencia, sequencia.negate(), serie }));
			}
			else
			{
				// Removal by primary key (NUNOTA, SEQUENCIA, SERIE).
				dwfEntFacade.removeEntity("SerieProduto", new Object[]
				{ nuNota, sequencia, serie });
			}
		}
	}

	/**
	 * Looks up each serial by primary key on the item, then removes them through the collection
	 * overload on one shared connection.
	 */
	public void removeSerie(Set<String> series, EntityFacade dwfEntFacade) throws Exception
	{
		JdbcWrapper jdbc = null;

		try
		{
			jdbc = dwfEntFacade.getJdbcWrapper();
			jdbc.openSession();

			BigDecimal nuNota = itemVO.asBigDecimal("NUNOTA");
			BigDecimal sequencia = itemVO.asBigDecimal("SEQUENCIA");

			final ArrayList<DynamicVO> listaSeries = new ArrayList<DynamicVO>();

			Iterator<String> ite = series.iterator();
			while (ite.hasNext())
			{
				String serie = (String) ite.next();
				listaSeries.add((DynamicVO) dwfEntFacade.findEntityByPrimaryKeyAsVO("SerieProduto", new Object[]
				{ nuNota, sequencia, serie }));
			}
			removeSerie(listaSeries, dwfEntFacade, jdbc);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Records one serial read in a conference item (NUCONF, SEQCONF) with no stock effect, no
	 * manufacturer serial and no smart card; the product comes from the conference detail, zero
	 * when it has none.
	 */
	public static void incluirSerieConferencia(ParamsSerieConferencia params) throws Exception
	{

		EntityFacade dwfEntFacade = EntityFacadeFactory.getDWFFacade();

		DynamicVO itemConferidoVO = (DynamicVO) dwfEntFacade.findEntityByPrimaryKeyAsVO("DetalhesConferencia", new Object[]
		{ params.nuConf, params.seqConf });

		DynamicVO serieConferenciaVO = (DynamicVO) dwfEntFacade.getDefaultValueObjectInstance("SerieProdutoConferencia");

		serieConferenciaVO.setProperty("NUCONF", params.nuConf);
		serieConferenciaVO.setProperty("SEQCONF", params.seqConf);
		serieConferenciaVO.setProperty("SERIE", params.serie);
		serieConferenciaVO.setProperty("SERIEFAB", null);
		serieConferenciaVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
		serieConferenciaVO.setProperty("CODPROD", itemConferidoVO.asBigDecimalOrZero("CODPROD"));
		serieConferenciaVO.setProperty("SMARTCARD", null);

		dwfEntFacade.createEntity("SerieProdutoConferencia", (EntityVO) serieConferenciaVO);
	}

	/**
	 * Deletes serials of a conference item: only the given serial when it is non-empty, or all of
	 * the item's serials when it is null or empty.
	 */
	public static void removeSerieConferencia(BigDecimal nuConf, BigDecimal seqConf, String serie) throws Exception
	{

		StringBuffer where = new StringBuffer("this.NUCONF = ? AND this.SEQCONF = ?");
		// Bind values in the same order as the ? marks in where.
		Collection parameters = new ArrayList();
		parameters.add(nuConf);
		parameters.add(seqConf);

		if (StringUtils.getEmptyAsNull(serie) != null)
		{
			where.append(" AND this.SERIE = ?");
			parameters.add(serie);
		}

		FinderWrapper finder = new FinderWrapper("SerieProdutoConferencia", where.toString(), parameters.toArray());

		EntityFacadeFactory.getDWFFacade().removeByCriteria(finder);
	}

	/**
	 * When the conference config counts by serial, copies the serials read in the conference onto
	 * items of note nuNota. Serials are grouped by product and control; if the conference's
	 * original note NUNOTAORIG has no serial rows for these products they are spread over matching
	 * items, otherwise each serial goes to the item whose sequence it has on that original note.
	 * All writes run in one transaction block that ends with a count check.
	 */
	public static void ajustarSerieProduto(DynamicVO configConfVO, DynamicVO conferenciaVO, final BigDecimal nuNota) throws Exception
	{
		if (configConfVO.asBoolean("CONFPORSERIE"))
		{

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			BigDecimal nuNotaOrig = conferenciaVO.asBigDecimal("NUNOTAORIG");

			// TIPMOV is read from the target note in the database, not from a value object.
			final String tipoMovimento = NativeSql.getString("TIPMOV", "TGFCAB", "NUNOTA = ?", nuNota);
			// P or V counts as a sale, which places each serial by the location holding its stock.
			final Boolean ehVenda = "P-V".indexOf(tipoMovimento) > -1;

			// Picks conference items that have serials either directly or through a recount
			// (TGFCON2) whose origin conference holds serials for the same SEQCONF.
			FinderWrapper finder = new FinderWrapper("DetalhesConferencia", "this.NUCONF = ? AND ("
					+ "  EXISTS (SELECT 1 FROM TGFCONSER S WHERE S.NUCONF = this.NUCONF AND S.SEQCONF = this.SEQCONF) "
					+ "  OR EXISTS (SELECT 1 FROM TGFCONSER S INNER JOIN TGFCON2 C ON S.NUCONF = C.NUCONFORIG WHERE C.NUCONF = this.NUCONF AND S.SEQCONF = this.SEQCONF) "
					+ ")", new Object[]
			{ conferenciaVO.asBigDecimal("NUCONF") });

			// Ordering by SEQCONF fixes the order in which serials are collected and later handed
			// out within each key.
			finder.setOrderBy("this.SEQCONF");

			final Collection<DynamicVO> itensConferidos = dwfFacade.findByDynamicFinderAsVO(finder);

			if (!itensConferidos.isEmpty())
			{
				// Key is product plus control; the value lists serial strings in collection order,
				// and a serial read twice appears twice.
				final Map<SerieProdutoConferencia, Collection<String>> qtdSeriePorProduto = new HashMap<SerieProdutoConferencia, Collection<String>>();

				final MathContext mathCtx = BigDecimalUtil.MATH_CTX;

				for (DynamicVO itemConferidoVO : itensConferidos)
				{
					SerieProdutoConferencia chave = buildChaveSerieProduto(itemConferidoVO);
					Collection<String> series = qtdSeriePorProduto.get(chave);
					if (series == null)
					{
						series = new ArrayList<String>();
						qtdSeriePorProduto.put(chave, series);
					}

					// Same direct-or-recount rule as above, for one item's serials.
					finder = new FinderWrapper("SerieProdutoConferencia", "(this.NUCONF = ? AND this.SEQCONF = ?) "
							+ "OR EXISTS (SELECT 1 FROM TGFCON2 C WHERE this.NUCONF = C.NUCONFORIG AND C.NUCONF = ? AND this.SEQCONF = ?)", new Object[]
					{ itemConferidoVO.asBigDecimal("NUCONF"), itemConferidoVO.asBigDecimal("SEQCONF"), itemConferidoVO.asBigDecimal("NUCONF"),
							itemConferidoVO.asBigDecimal("SEQCONF") });

					Collection<DynamicVO> seriesVO = dwfFacade.findByDynamicFinderAsVO(finder);
					for (DynamicVO vo : seriesVO)
						series.add(vo.asString("SERIE"));
				}

				// The final count check sits inside the block, so its exception also leaves the
				// block together with the writes.
				JapeSession.execEnsuringTX(new JapeSession.TXBlock()
				{
					public void doWithTx() throws Exception
					{
						ArrayList<BigDecimal> codigosProdutos = extrairListaCodProd(itensConferidos);
						// Product codes are quoted into the IN clause text; duplicates are kept.
						String listaCodProd = SQLUtils.buildINClauseByValuesWithQuotes("CODPROD", codigosProdutos);

						// Existing serials of the original note, not of nuNota, decide which
						// placement strategy follows.
						FinderWrapper finderSeriesProdutos = new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND " + listaCodProd, new Object[]
						{ nuNotaOrig });
						Collection<DynamicVO> seriesProdutosOld = dwfFacade.findByDynamicFinderAsVO(finderSeriesProdutos);

						if (seriesProdutosOld.isEmpty())
						{

							for (Iterator<Entry<SerieProdutoConferencia, Collection<String>>> it = qtdSeriePorProduto.entrySet().iterator(); it.hasNext();)
							{

								Entry<SerieProdutoConferencia, Collection<String>> entry = it.next();

								SerieProdutoConferencia serie = entry.getKey();
								Iterator<String> itSeries = entry.getValue().iterator();

								// Serials still to place for this product and control.
								BigDecimal qtdSaldoSerie = BigDecimal.valueOf(entry.getValue().size());

								FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ? AND this.CONTROLE = ?", new Object[]
								{ nuNota, serie.codProd, serie.getControle() });
								finder.setOrderBy("this.SEQUENCIA");

								Collection<DynamicVO> itensNota = dwfFacade.findByDynamicFinderAsVO(finder);

								// Built once per key and re-bound per serial with
								// setFinderArguments.
								FinderWrapper finderSerieLocal = new FinderWrapper("ViewSerie", "this.SERIE = ? AND this.CODEMP = ? AND this.CODPROD = ? AND this.ATUALESTOQUE > 0");
								// Finds a note item of the product at a given origin location that
								// still has fewer serials than QTDNEG.
								FinderWrapper finderItemSerieLocal = new FinderWrapper("ItemNota",
										"this.NUNOTA = ? AND this.CODPROD = ? and this.CODLOCALORIG = ? AND this.QTDNEG > (SELECT COUNT(*) FROM TGFSER SER WHERE SER.NUNOTA = this.NUNOTA AND SER.SEQUENCIA = this.SEQUENCIA)");

								for (DynamicVO itemNotaVO : itensNota)
								{
									// Only positive sequences get serials here; transfer mirrors
									// are created alongside.
									if (itemNotaVO.asBigDecimal("SEQUENCIA").intValue() > 0 && qtdSaldoSerie.doubleValue() > 0)
									{

										int i = itemNotaVO.asInt("QTDNEG");
										// The balance drops by QTDNEG and is reset to QTDNEG when
										// it hits exactly zero. Example: 5 serials over items of
										// QTDNEG 2 and 3: first 5-2=3, two serials placed; second
										// 3-3=0, reset to 3, three placed. With 3 serials and one
										// item of QTDNEG 5 the balance is -2, so that item gets
										// none.
										qtdSaldoSerie = qtdSaldoSerie.subtract(itemNotaVO.asBigDecimalOrZero("QTDNEG"), mathCtx);
										if (qtdSaldoSerie.intValue() == 0)
										{
											qtdSaldoSerie = itemNotaVO.asBigDecimal("QTDNEG");
										}

										// Places up to QTDNEG serials on this item while the
										// balance is positive; the balance itself does not change
										// inside this loop.
										while (i-- > 0 && qtdSaldoSerie.intValue() > 0)
										{
											String proximaSerie = itSeries.next();
											BigDecimal sequenciaSerie = itemNotaVO.asBigDecimal("SEQUENCIA");

											// Na venda, a serie vai para o item lancado no local onde ela tem estoque
											if (ehVenda)
											{
												// The first serial row with positive stock at the
												// item's company gives the location where the serial
												// is.
												finderSerieLocal.setFinderArguments(new Object[]
												{ proximaSerie, itemNotaVO.asBigDecimal("CODEMP"), itemNotaVO.asBigDecimal("CODPROD") });
												Collection<DynamicVO> serieProdutoLocal = dwfFacade.findByDynamicFinderAsVO(finderSerieLocal);

												if (serieProdutoLocal.isEmpty())
												{
													throw SKError.registry(TSLevel.ERROR, "CORE_E06488", new Exception("A S\u00e9rie informada [" + proximaSerie + "] n\u00e3o possui estoque dispon\u00edvel."));
												}
												DynamicVO serieProdutoLocalVO = serieProdutoLocal.iterator().next();

												// The serial goes to the first note item of that
												// product at that location that still has room,
												// which may differ from itemNotaVO.
												finderItemSerieLocal.setFinderArguments(new Object[]
												{ itemNotaVO.asBigDecimal("NUNOTA"), itemNotaVO.asBigDecimal("CODPROD"), serieProdutoLocalVO.asBigDecimal("CODLOCAL") });
												Collection<DynamicVO> itemSerieLocal = dwfFacade.findByDynamicFinderAsVO(finderItemSerieLocal);

												if (itemSerieLocal.isEmpty())
												{
													throw SKError.registry(TSLevel.ERROR, "CORE_E06489", new Exception("A S\u00e9rie informada [" + proximaSerie + "] n\u00e3o possui estoque no local usado no lan\u00e7amento da nota."));
												}
												DynamicVO itemSerieLocalVO = itemSerieLocal.iterator().next();
												sequenciaSerie = itemSerieLocalVO.asBigDecimal("SEQUENCIA");
											}

											// New rows carry no stock effect (ATUALESTOQUE 0).
											DynamicVO newSerVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("SerieProduto");
											newSerVO.setProperty("NUNOTA", itemNotaVO.asBigDecimal("NUNOTA"));
											newSerVO.setProperty("CODPROD", itemNotaVO.asBigDecimal("CODPROD"));
											newSerVO.setProperty("SEQUENCIA", sequenciaSerie);
											newSerVO.setProperty("SERIE", proximaSerie);
											newSerVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);

											dwfFacade.createEntity("SerieProduto", (EntityVO) newSerVO);

											// Transfer notes also get the mirror row on the
											// negative sequence.
											if (ehTransferencia(tipoMovimento))
											{
												DynamicVO newSerTransVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("SerieProduto");
												newSerTransVO.setProperty("NUNOTA", itemNotaVO.asBigDecimal("NUNOTA"));
												newSerTransVO.setProperty("CODPROD", itemNotaVO.asBigDecimal("CODPROD"));
												newSerTransVO.setProperty("SEQUENCIA", sequenciaSerie.negate());
												newSerTransVO.setProperty("SERIE", proximaSerie);
												newSerTransVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
												dwfFacade.createEntity("SerieProduto", (EntityVO) newSerTransVO);
											}
										}
									}
								}
							}
						}
						else
						{
							for (Iterator<Entry<SerieProdutoConferencia, Collection<String>>> it = qtdSeriePorProduto.entrySet().iterator(); it.hasNext();)
							{
								Entry<SerieProdutoConferencia, Collection<String>> entry = it.next();
								SerieProdutoConferencia serie = entry.getKey();
								Iterator<String> itSeries = entry.getValue().iterator();

								BigDecimal qtdSaldoSerie = BigDecimal.valueOf(entry.getValue().size());

								FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ? AND this.CODPROD = ? AND this.CONTROLE = ?", new Object[]
								{ nuNota, serie.codProd, serie.getControle() });

								finder.setOrderBy("this.SEQUENCIA");
								Collection<DynamicVO> itensNota = dwfFacade.findByDynamicFinderAsVO(finder);

								while (itSeries.hasNext())
								{
									String newSerie = (String) itSeries.next();
									// Null when the original note has no row for this serial and
									// product, which then fails below as having no linked item.
									BigDecimal sequenciaDaSerie = getSequenciaCorreta(seriesProdutosOld, newSerie, serie.codProd);

									DynamicVO itemNotaVODaSerie = null;
									// BigDecimal.equals also compares scale, so sequence 2 and 2.0
									// do not match; the last matching item wins.
									for (DynamicVO itemNotaVO : itensNota)
									{
										if (itemNotaVO.asBigDecimal("SEQUENCIA").equals(sequenciaDaSerie))
										{
											itemNotaVODaSerie = itemNotaVO;
										}
									}
									if (itemNotaVODaSerie == null)
									{
										throw SKError.registry(TSLevel.ERROR, "CORE_E06487", new Exception("A S\u00e9rie informada [" + newSerie + "] n\u00e3o possui nenhum item de nota vinculado."));
									}
									// Any row with the same key is deleted first so the insert
									// below does not repeat it.
									dwfFacade.removeByCriteria(new FinderWrapper("SerieProduto", "this.NUNOTA = ? AND this.SEQUENCIA = ? AND this.SERIE = ?", new Object[]
									{ itemNotaVODaSerie.asBigDecimal("NUNOTA"), sequenciaDaSerie, newSerie }));

									DynamicVO newSerVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("SerieProduto");
									newSerVO.setProperty("NUNOTA", itemNotaVODaSerie.asBigDecimal("NUNOTA"));
									newSerVO.setProperty("CODPROD", itemNotaVODaSerie.asBigDecimal("CODPROD"));
									newSerVO.setProperty("SEQUENCIA", sequenciaDaSerie);
									newSerVO.setProperty("SERIE", newSerie);
									newSerVO.setProperty("ATUALESTOQUE", BigDecimal.ZERO);
									dwfFacade.createEntity("SerieProduto", (EntityVO) newSerVO);
								}
							}
						}
						// Runs after all placements so it sees every row written above.
						validarQuantidadeSeries(nuNotaOrig);
					}
				});
			}
		}
	}

	/**
	 * Product codes of the items in iteration order, duplicates included.
	 */
	private static ArrayList<BigDecimal> extrairListaCodProd(Collection<DynamicVO> itens)
	{
		ArrayList<BigDecimal> codigosProdutos = new ArrayList<BigDecimal>();
		for (DynamicVO itemConferidoVO : itens)
		{
			codigosProdutos.add(itemConferidoVO.asBigDecimal("CODPROD"));
		}
		return codigosProdutos;
	}

	/**
	 * Compares the first column of queValidaQtdSerie.sql with the first column of
	 * queValidaQtdSerieTGFCOI2.sql for the original note and fails when the first is positive and
	 * larger, or positive while the second returns no row. Example: 4 against 3 fails, 3 against 4
	 * passes, 0 always passes.
	 */
	private static void validarQuantidadeSeries(BigDecimal nuNotaOrig) throws Exception
	{
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		NativeSql sql2 = null;
		ResultSet rs = null;
		ResultSet rs2 = null;

		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);
			sql.loadSql(ControleSerieHelper.class, "queValidaQtdSerie.sql");
			sql.setNamedParameter("NUNOTA", nuNotaOrig);

			rs = sql.executeQuery();
			if (rs.next())
			{
				sql2 = new NativeSql(jdbc);
				sql2.loadSql(ControleSerieHelper.class, "queValidaQtdSerieTGFCOI2.sql");
				sql2.setNamedParameter("NUNOTA", nuNotaOrig);

				rs2 = sql2.executeQuery();
				if (rs2.next())
				{
					if (rs.getInt(1) > 0 && rs.getInt(1) > rs2.getInt(1))
					{
						throw SKError.registry(TSLevel.ERROR, "CORE_E07309",
								new Exception("H\u00e1 diverg\u00eancia entre a quantidade de s\u00e9ries digitadas e a quantidade de itens conferidos."));
					}
				}
				else if (rs.getInt(1) > 0)
				{
					throw SKError.registry(TSLevel.ERROR, "CORE_E07309", new Exception("H\u00e1 diverg\u00eancia entre a quantidade de s\u00e9ries digitadas e a quantidade de itens conferidos."));
				}
			}
		}
		finally
		{
			// Releases both statements and result sets; the second pair stays null when the first
			// query returned no row.
			if (rs != null)
				rs.close();
			NativeSql.releaseResources(sql);

			if (rs2 != null)
				rs2.close();
			if (sql2 != null)
				NativeSql.releaseResources(sql2);
		}
	}

	/**
	 * Returns SEQUENCIA of the last old row whose SERIE equals the trimmed serial and whose
	 * product matches by compareTo, so 10 and 10.0 match; null when none does. Only the argument
	 * is trimmed, not the stored value.
	 */
	private static BigDecimal getSequenciaCorreta(Collection<DynamicVO> seriesProdutosOld, String serie, BigDecimal codProd)
	{
		BigDecimal sequencia = null;
		for (DynamicVO serieOld : seriesProdutosOld)
		{
			if (serieOld.asString("SERIE").equals(serie.trim()) && serieOld.asBigDecimal("CODPROD").compareTo(codProd) == 0)
			{
				sequencia = serieOld.asBigDecimal("SEQUENCIA");
			}
		}
		return sequencia;
	}

	/**
	 * Key from the product (zero when null) and the raw CONTROLE, so null and empty controls make
	 * different keys even though getControle maps both to a space.
	 */
	private static SerieProdutoConferencia buildChaveSerieProduto(DynamicVO itemConferidoVO) throws Exception
	{
		return new SerieProdutoConferencia(itemConferidoVO.asBigDecimalOrZero("CODPROD"), itemConferidoVO.asString("CONTROLE"));
	}

	/**
	 * When com.faturamento.libera.sem.validar.estoque.insuficiente is on, counts serial rows
	 * joined across TGFCON2, TGFCCO_SER and TGFCOI2 for recounts whose origin note is nuNota and
	 * product codProd, and returns true when the count's integer part equals qtdNeg's; otherwise
	 * false. Example: count 3 and qtdNeg 3.7 match, since both truncate to 3.
	 */
	public static boolean validaConferenciaSerie(BigDecimal nuNota, BigDecimal codProd, BigDecimal qtdNeg) throws Exception
	{
		boolean ehConferenciaSerie = MGECoreParameter.getParameterAsBoolean("com.faturamento.libera.sem.validar.estoque.insuficiente");
		boolean validouQtdSerie = false;

		if (ehConferenciaSerie)
		{

			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;

			try
			{
				hnd = JapeSession.open();
				// -1 lifts the finder row limit for this session.
				hnd.setFindersMaxRows(-1);

				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();

				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT COUNT(*) AS QTD");
				sql.appendSql(" FROM ");
				sql.appendSql("   TGFCON2 CO2, ");
				sql.appendSql("   TGFCCO_SER SER, ");
				sql.appendSql("   TGFCOI2 COI ");
				sql.appendSql(" WHERE 1 = 1 ");
				sql.appendSql("   AND CO2.NUCONF = SER.NUCONF ");
				sql.appendSql("   AND COI.NUCONF = SER.NUCONF ");
				sql.appendSql("   AND CO2.NUNOTAORIG = :NUNOTA ");
				sql.appendSql("   AND COI.CODPROD = :CODPROD ");
				sql.setNamedParameter("NUNOTA", nuNota);
				sql.setNamedParameter("CODPROD", codProd);
				ResultSet rsSeries = sql.executeQuery();

				if (rsSeries.next())
				{
					BigDecimal qtd = rsSeries.getBigDecimal("QTD");
					if (qtd.intValue() == qtdNeg.intValue())
						validouQtdSerie = true;
				}

			}
			catch (Exception e)
			{
				MGEModelException.throwMe(e);
			}
			finally
			{
				JdbcWrapper.closeSession(jdbc);
				// Both the connection and the session opened here are closed, in reverse order of
				// opening.
				JapeSession.close(hnd);
			}
		}
		return validouQtdSerie;
	}

	/**
	 * Fails when any serial of a product on the note has summed ATUALESTOQUE above 1 or below 0
	 * per company and, with transfer serial copying off, also per location at the item's origin.
	 * Skipped for ATUALEST N, and for reserving orders (R with TIPMOV P) unless serial entry is
	 * mandatory there.
	 */
	public static void validarEstoqueSerie(DynamicVO cabVO, EntityFacade dwfEntityFacade) throws Exception
	{
		DynamicVO topVo = cabVO.asDymamicVO("TipoOperacao");
		String topAtualEstoque = topVo.asString("ATUALEST");
		boolean nroSerObrPedRes = MGECoreParameter.getParameterAsBoolean("com.numero.serie.obrigatorio.pedido.reserva");
		if ("N".equals(topAtualEstoque) || (!nroSerObrPedRes && "R".equals(topAtualEstoque) && "P".equals(topVo.getProperty("TIPMOV"))))
			return;

		JdbcWrapper jdbc = null;
		try
		{
			jdbc = dwfEntityFacade.getJdbcWrapper();
			// Tells the items query to also return CODLOCALORIG, needed to bind :CODLOCAL.
			boolean filtraLocal = false;

			// Series com saldo fora de 0..1, no total da empresa e, se aplicavel, por local
			NativeSql sqlEstSerie = new NativeSql(jdbc);
			// The statement is reused for each product returned by the items query.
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
			// Example: a serial with rows 1 and 1 sums to 2, and one with only -1 sums to -1; both
			// are reported.
			sqlEstSerie.appendSql("       (SUM(ATUALESTOQUE) > 1) OR (SUM(ATUALESTOQUE) < 0) ");
			// The per-location check is added only when transfer series are not copied.
			if(!copiarSeriesTransf()){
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
			if(filtraLocal){
				sqlItens.appendSql(", I.CODLOCALORIG");
			}
			sqlItens.appendSql(" FROM TGFITE I INNER JOIN TGFPRO PRO ON(PRO.CODPROD = I.CODPROD) WHERE I.NUNOTA = :NUNOTA");

			if (ComercialUtils.usaControleAdicionalEstoquePorEmpresa())
			{
				// The company-specific control type from TGFPEM wins; the product's own type is
				// used when none exists.
				sqlItens.appendSql(" AND nullValue((SELECT PEM.TIPCONTEST FROM TGFPEM PEM WHERE PEM.CODEMP = I.CODEMP AND PEM.CODPROD = I.CODPROD), PRO.TIPCONTEST) IN ('E', 'C')");
			}
			else
			{
				// Without per-company control, lot-controlled products tracked by serial for WMS
				// also count when that parameter is on.
				sqlItens.appendSql(" AND (PRO.TIPCONTEST IN ('E', 'C') OR (PRO.TIPCONTEST = 'L' AND PRO.WMSPRODRASTSERMED = 'S' AND :WMSRASTMEDSER = 'S'))");
				sqlItens.setNamedParameter("WMSRASTMEDSER", MGECoreParameter.getParameterAsBoolean("mgewms.rastreabilidade.medicamentos.por.serie") ? "S" : "N");
			}

			sqlEstSerie.setNamedParameter("NUNOTA", cabVO.getProperty("NUNOTA"));
			sqlItens.setNamedParameter("NUNOTA", cabVO.getProperty("NUNOTA"));

			ResultSet rsetItens = sqlItens.executeQuery();

			while (rsetItens.next())
			{
				sqlEstSerie.setNamedParameter("CODPROD", rsetItens.getBigDecimal("CODPROD"));
				if(filtraLocal){
					sqlEstSerie.setNamedParameter("CODLOCAL", rsetItens.getBigDecimal("CODLOCALORIG"));
				}
				ResultSet rsEstSeries = sqlEstSerie.executeQuery();
				// Only the first row returned is reported; GLOBAL rows name the serial, LOCAL rows
				// also name the location.
				if (rsEstSeries.next())
				{
					if("GLOBAL".equals(rsEstSeries.getString("TIPO"))){
						StringBuffer bufMsg = new StringBuffer("Estoque inv\u00e1lido, comunique ao seu Gerente.");
						bufMsg.append("\n[Produto: ").append(rsEstSeries.getBigDecimal("CODPROD")).append(", S\u00e9rie: ")
								.append(rsEstSeries.getString("SERIE")).append("]");
						throw SKError.registry(TSLevel.ERROR, "CORE_E00997", new MGEModelException(bufMsg.toString()));
					}else{
						StringBuffer bufMsg = new StringBuffer("Estoque inv\u00e1lido, comunique ao seu Gerente.");
						bufMsg.append("\n[Produto: ").append(rsEstSeries.getBigDecimal("CODPROD")).append(", Local: ")
								.append(rsEstSeries.getBigDecimal("CODLOCAL")).append(", S\u00e9rie: ")
								.append(rsEstSeries.getString("SERIE")).append("]");
						throw SKError.registry(TSLevel.ERROR, "CORE_E00997", new MGEModelException(bufMsg.toString()));
					}
				}
				rsEstSeries.close();
			}
			
			NativeSql.releaseResources(sqlEstSerie);
			NativeSql.releaseResources(sqlItens);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Reads com.copiar.series.transferencia as a Boolean; it decides whether locations are zeroed
	 * and whether location checks apply.
	 */
	private static boolean copiarSeriesTransf() throws Exception
	{
		return (Boolean) MGECoreParameter.getParameter("com.copiar.series.transferencia");
	}

	/**
	 * TIPMOV O, C or E.
	 */
	private static boolean ehCompra(DynamicVO cabVO)
	{
		return "O-C-E".indexOf(cabVO.asString("TIPMOV")) > -1;
	}

	private static boolean ehDevolucaoVenda(DynamicVO cabVO)
	{
		return "D".indexOf(cabVO.asString("TIPMOV")) > -1;
	}

	private boolean ehTransferencia()
	{
		return "T".equals(cabVO.asString("TIPMOV"));
	}
	
	private static boolean ehTransferencia(String TipMov)
	{
		return "T".equals(TipMov);
	}
	/**
	 * Returns the stock sign for new serials of the item: 0 when the item's USOPROD is M and
	 * ATUALESTMP is 0, when ATUALEST is N, or when the update is deferred (ADIARATUALEST S) and
	 * the note is not confirmed. Otherwise for USOPROD M it is ATUALESTMP, except that 2 gives -1
	 * on reserving orders with serial reservation on and 0 elsewhere; other items get -1 for B, 1
	 * for E and 0 otherwise.
	 */
	private int getAtualizacaoEstoque() throws Exception
	{
		int atualEstoque = 0;

		String topAtualEst = topVO.asString("ATUALEST");
		int topAtualEstMP = topVO.asInt("ATUALESTMP");

		boolean ehMP = "M".equals(itemVO.asString("USOPROD"));

		if ((ehMP && topAtualEstMP == 0) || "N".equals(topAtualEst) || ("S".equals(topVO.asString("ADIARATUALEST")) && !notaConfirmada()))
		{
			atualEstoque = 0;
		}
		else if (ehMP)
		{
      if(topAtualEstMP == 2 && MGECoreParameter.getParameterAsBoolean("reservar.nro.serie.em.pedido.venda") && "R".equals(topAtualEst) && "P".equals(topVO.getProperty("TIPMOV"))){
        atualEstoque = -1;
      }else if (topAtualEstMP != 2){
        atualEstoque = topAtualEstMP;
			}
		}
		else if ("B".equals(topAtualEst))
		{
			atualEstoque = -1;
		}
		else if ("E".equals(topAtualEst))
		{
			atualEstoque = 1;
		}

		// An entry on an unconfirmed purchase (TIPMOV O, C, E) or return (D) is held back; e.g.
		// TIPMOV C, ATUALEST E and STATUSNOTA not L gives 0.
		if (atualEstoque == 1 && !notaConfirmada() && (ehCompra(cabVO) || ehDevolucaoVenda(cabVO)))
			atualEstoque = 0;

		return atualEstoque;
	}

	/**
	 * Confirmed means STATUSNOTA L.
	 */
	private boolean notaConfirmada()
	{
		return "L".equals(cabVO.asString("STATUSNOTA"));
	}

	/**
	 * Inserts one SerieProduto row from the entity's default value object, with every key and
	 * value set here.
	 */
	private void persistirSerie(BigDecimal nuNota, BigDecimal sequencia, String serie, String serieFab, String smartCard, BigDecimal atualEstoque, BigDecimal codProd, EntityFacade dwfEntFacade) throws Exception
	{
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

	/**
	 * Checks a single serial by the same rules as the map form.
	 */
	public void verificaEstoque(BigDecimal codProd, String serie, BigDecimal codEmp, BigDecimal codLocal, JdbcWrapper jdbc) throws Exception
	{
		Map<String, String> s = new HashMap<String, String>();;
		s.put(serie, null);
		verificaEstoque(codProd, s, codEmp, codLocal, jdbc);
	}

	/**
	 * Fails on the first serial whose stock, read through a SQL file, is below 1; a serial with no
	 * row counts as 0. The location-filtered file is used only when codLocal is positive and
	 * com.copiar.series.transferencia is on; codLocal must not be null.
	 */
	private void verificaEstoque(BigDecimal codProd, Map<String, String> series, BigDecimal codEmp, BigDecimal codLocal, JdbcWrapper jdbc) throws Exception
	{
		NativeSql query = null;
		try
		{
			query = new NativeSql(jdbc);
			// One prepared statement serves every serial, re-bound with SERIE each time.
			query.setReuseStatements(true);
			boolean temLocal = codLocal.intValue() > 0 && copiarSeriesTransf();
			if (temLocal)
			{
				query.loadSql(this.getClass(), "queConsultaEstoqueLocalVGFSER.sql");
				query.setNamedParameter("CODEMP", codEmp);
				query.setNamedParameter("CODPROD", codProd);
				query.setNamedParameter("CODLOCAL", codLocal);
			}
			else
			{
				query.loadSql(this.getClass(), "queConsultaEstoqueVGFSER.sql");
				query.setNamedParameter("CODEMP", codEmp);
				query.setNamedParameter("CODPROD", codProd);
			}
		
			Iterator<Entry<String, String>> ite = series.entrySet().iterator();
			while(ite.hasNext()) 
			{
				int estoque = 0;
				String serie = ite.next().getKey();
				query.setNamedParameter("SERIE", serie);
				ResultSet rs = query.executeQuery();
				if (rs.next())
					estoque = rs.getInt("ESTOQUE");
						
				if (estoque < 1)
				{
					String msgErro;
					
					if(temLocal){
						msgErro = String.format("A s\u00e9rie '%s' n\u00e3o est\u00e1 dispon\u00edvel neste Local/Empresa - Empresa: '%s'; Local: '%s'", serie, codEmp, codLocal);
					}else{
						 msgErro = String.format("A s\u00e9rie '%s' n\u00e3o est\u00e1 dispon\u00edvel para a Empresa '%s'", serie, codEmp);
					}
					throw SKError.registry(TSLevel.ERROR, "CORE_E00998", new MGEModelException(msgErro));
				}
				rs.close();
			}
		}
		finally
		{
			// Releases the statement also when a check throws.
			NativeSql.releaseResources(query);
		}
	}
	
	/**
	 * Finds origin items linked to this item in TGFVAR whose note's operation type, matched on
	 * CODTIPOPER and DHALTER = DHTIPOPER, has ATUALEST R, and sets this serial's ATUALESTOQUE to 0
	 * on each of them.
	 */
	private static void atualizarReservaPedido(BigDecimal nuNota, BigDecimal sequencia, String serie) throws Exception{
	  JdbcWrapper jdbc = null;
    
	  NativeSql queVarOrig = null;
    NativeSql queUpdSer = null;
    try{
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      queVarOrig = new NativeSql(jdbc);
      queVarOrig.appendSql("	SELECT V.NUNOTAORIG, V.SEQUENCIAORIG ");
      queVarOrig.appendSql("	FROM TGFVAR V");
      queVarOrig.appendSql("		INNER JOIN TGFCAB C ON (C.NUNOTA = V.NUNOTAORIG)");
      queVarOrig.appendSql("		INNER JOIN TGFTOP T ON (T.CODTIPOPER = C.CODTIPOPER AND T.DHALTER = C.DHTIPOPER)");
      queVarOrig.appendSql("	WHERE");
      queVarOrig.appendSql("		V.NUNOTA = :NUNOTA");
      queVarOrig.appendSql("		AND V.SEQUENCIA = :SEQUENCIA");
      queVarOrig.appendSql("		AND T.ATUALEST = 'R' ");
      queVarOrig.setNamedParameter("NUNOTA", nuNota);
      queVarOrig.setNamedParameter("SEQUENCIA", sequencia);
      
      queUpdSer = new NativeSql(jdbc);
      queUpdSer.appendSql("UPDATE TGFSER SET ATUALESTOQUE = :ATUALESTOQUE WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA AND SERIE = :SERIE");
      
      ResultSet rs = queVarOrig.executeQuery();
      
      while(rs.next()){
        // Parameters are cleared before each re-bind, since the statement is reused per origin
        // row.
        queUpdSer.cleanParameters();
        queUpdSer.setNamedParameter("ATUALESTOQUE", 0);
        queUpdSer.setNamedParameter("NUNOTA", rs.getBigDecimal("NUNOTAORIG"));
        queUpdSer.setNamedParameter("SEQUENCIA", rs.getBigDecimal("SEQUENCIAORIG"));
        queUpdSer.setNamedParameter("SERIE", serie);
        queUpdSer.executeUpdate();
      }
      
    }finally{
      NativeSql.releaseResources(queVarOrig);
      NativeSql.releaseResources(queUpdSer);
      JdbcWrapper.closeSession(jdbc);
    }
  }
  
  /**
   * Stores the serial in NRSERIERESERVA of one item; atualizaSeriesNota passes the note's own
   * item.
   */
  public static void atualizarReservaPedidoFaturadoSerieNota(BigDecimal nuNotaOrig, BigDecimal sequenciaOrig, String serie) throws Exception{
    JdbcWrapper jdbc = null;

    NativeSql queUpdSer = null;
    try{
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      
      queUpdSer = new NativeSql(jdbc);
      queUpdSer.appendSql("UPDATE TGFITE SET NRSERIERESERVA = :NRSERIERESERVA WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
      queUpdSer.cleanParameters();
      queUpdSer.setNamedParameter("NUNOTA", nuNotaOrig);
      queUpdSer.setNamedParameter("SEQUENCIA", sequenciaOrig);      
      queUpdSer.setNamedParameter("NRSERIERESERVA", serie); 
      queUpdSer.executeUpdate();
      
    }finally{
      NativeSql.releaseResources(queUpdSer);
      JdbcWrapper.closeSession(jdbc);
    }
  }

  /**
   * If the origin note is a reserving order (ATUALEST R, TIPMOV P), sets ATUALESTOQUE to 0 for the
   * serial on the origin item.
   */
  public static void atualizarReservaPedidoFaturado(BigDecimal nuNotaOrig, BigDecimal sequenciaOrig, BigDecimal nuNotaDest, BigDecimal sequencia, String serie) throws Exception{
    JdbcWrapper jdbc = null;

    NativeSql queOrig = null;
    NativeSql queUpdSer = null;
    try{
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      queOrig = new NativeSql(jdbc);
      queOrig.appendSql("SELECT 1 FROM TGFCAB C INNER JOIN TGFTOP T ON(C.CODTIPOPER = T.CODTIPOPER AND C.DHTIPOPER = T.DHALTER) WHERE C.NUNOTA = :NUNOTA AND T.ATUALEST = 'R' AND T.TIPMOV = 'P'");
      queOrig.setNamedParameter("NUNOTA", nuNotaOrig);
      
      queUpdSer = new NativeSql(jdbc);
      queUpdSer.appendSql("UPDATE TGFSER SET ATUALESTOQUE = :ATUALESTOQUE WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA AND SERIE = :SERIE");
      
      ResultSet rs = queOrig.executeQuery();
      
      if(rs.next()){
        queUpdSer.cleanParameters();
        queUpdSer.setNamedParameter("ATUALESTOQUE", 0);
        queUpdSer.setNamedParameter("NUNOTA", nuNotaOrig);
        queUpdSer.setNamedParameter("SEQUENCIA", sequenciaOrig);
        queUpdSer.setNamedParameter("SERIE", serie);
        queUpdSer.executeUpdate();
      }
      
    }finally{
      NativeSql.releaseResources(queOrig);
      NativeSql.releaseResources(queUpdSer);
      JdbcWrapper.closeSession(jdbc);
    }
  }
  
  /**
   * Sets ATUALESTOQUE to -1 on every serial row of each origin item linked in TGFVAR that belongs
   * to a reserving order and whose product is serial-controlled (TIPCONTEST E, or lot-controlled
   * with WMS traceability on).
   */
  public static void atualizarReservaPedidoExclusao(BigDecimal nuNota, BigDecimal sequencia) throws Exception{
    JdbcWrapper jdbc = null;
    
    NativeSql queOrig = null;
    NativeSql queUpdSer = null;
    try{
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
      queOrig.appendSql(" AND (P.TIPCONTEST = 'E' OR (P.TIPCONTEST = 'L' AND P.WMSPRODRASTSERMED = 'S' AND :WMSRASTMEDSER = 'S'))");
      queOrig.setNamedParameter("WMSRASTMEDSER", MGECoreParameter.getParameterAsBoolean("mgewms.rastreabilidade.medicamentos.por.serie") ? "S" : "N");

      queOrig.setNamedParameter("NUNOTA", nuNota);
      queOrig.setNamedParameter("SEQUENCIA", sequencia);
      
      queUpdSer = new NativeSql(jdbc);
      // No SERIE filter: all serials of the origin item are set.
      queUpdSer.appendSql("UPDATE TGFSER SET ATUALESTOQUE = :ATUALESTOQUE WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
      
      ResultSet rs = queOrig.executeQuery();
      
      while(rs.next()){
        queUpdSer.cleanParameters();
        queUpdSer.setNamedParameter("ATUALESTOQUE", BigDecimal.ONE.negate());
        queUpdSer.setNamedParameter("NUNOTA", rs.getBigDecimal("NUNOTAORIG"));
        queUpdSer.setNamedParameter("SEQUENCIA", rs.getBigDecimal("SEQUENCIAORIG"));
        queUpdSer.executeUpdate();
      }
      
    }finally{
      NativeSql.releaseResources(queOrig);
      NativeSql.releaseResources(queUpdSer);
      JdbcWrapper.closeSession(jdbc);
    }
  }

	/**
	 * Argument holder for incluirSerieConferencia, which reads the fields directly.
	 */
	public static class ParamsSerieConferencia
	{
		private BigDecimal nuConf;
		private BigDecimal seqConf;
		private String serie;

		public void setNuConf(BigDecimal nuConf)
		{
			this.nuConf = nuConf;
		}

		public void setSeqConf(BigDecimal seqConf)
		{
			this.seqConf = seqConf;
		}

		public void setSerie(String serie)
		{
			this.serie = serie;
		}
	}

	/**
	 * Map key grouping conference serials by product and control.
	 */
	private static class SerieProdutoConferencia
	{

		private BigDecimal codProd;
		private String controle;

		SerieProdutoConferencia(BigDecimal codProd, String controle)
		{
			this.codProd = codProd;
			this.controle = controle;
		}

		/**
		 * Empty or null control becomes a single space for matching note items.
		 */
		String getControle()
		{
			String s = StringUtils.getEmptyAsNull(this.controle);
			return s != null ? s : " ";
		}

		/**
		 * Hash and equality use codProd and the raw controle; BigDecimal equality is scale
		 * sensitive, so products 10 and 10.0 make different keys.
		 */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + ((codProd == null) ? 0 : codProd.hashCode());
			result = prime * result + ((controle == null) ? 0 : controle.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			SerieProdutoConferencia other = (SerieProdutoConferencia) obj;
			if (codProd == null)
			{
				if (other.codProd != null)
					return false;
			}
			else if (!codProd.equals(other.codProd))
				return false;
			if (controle == null)
			{
				if (other.controle != null)
					return false;
			}
			else if (!controle.equals(other.controle))
				return false;
			return true;
		}
	}
}
