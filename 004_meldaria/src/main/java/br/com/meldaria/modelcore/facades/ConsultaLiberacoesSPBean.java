/*
 * Loads pending limit-release requests and their supporting data, and hands them back either as a
 * list of SolicitacaoLib objects or as XML added to a service response body. Other entry points
 * return a request's header details, its note items, and summed profitability figures. Every
 * method opens a JapeSession and takes the DWF facade; the SQL-based ones also take its
 * JdbcWrapper, run a SQL file loaded from the classpath, and close both in finally. Queries whose
 * SQL holds the partner presentation placeholder have it replaced before execution. Free-text
 * values written to XML are mostly Base64-encoded from ISO-8859-1 bytes by encodeB64.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.RentabilidadeHelpper;
import br.com.meldaria.modelcore.comercial.SolicitacaoLib;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionBean;

import org.jdom.Element;

import meldaria.crypt.Base64;

public class ConsultaLiberacoesSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Division context with 64 significant digits and half-up rounding, used for the net unit
	 * price in the XML item listing. The profitability callback in pesquisaSolicitacoes builds an
	 * identical local one.
	 */
	private static final MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
	/**
	 * Number format for the default locale, held per bean instance and used only by the XML item
	 * listing. With Java's defaults it groups thousands and keeps at most three fraction digits,
	 * so 1234.5 becomes "1,234.5" in an English locale.
	 */
	private DecimalFormat df = (DecimalFormat) DecimalFormat.getNumberInstance();

	/**
	 * Returns null for null input, so addContentElementIfNotNull then leaves the element out.
	 * Characters outside Latin-1 become '?' before encoding. Any failure surfaces as an unchecked
	 * IllegalStateException registered under CORE_E00442, with the original exception attached as
	 * its cause.
	 */
	private String encodeB64(String orig) {
		try {
			if (orig == null) {
				return null;
			}
			return Base64.encodeBytes(orig.getBytes("ISO-8859-1"));
		} catch (Exception e) {
			IllegalStateException error = (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00442",
					new IllegalStateException());
			// The registered exception is created without a cause, so the cause is attached here;
			// initCause can only succeed once per exception.
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Edits the buffer in place, replacing every occurrence of the placeholder. It must run after
	 * loadSql and before executeQuery, because NativeSql executes this same buffer. Example: "a
	 * #_CAMPO_APRES_TGFPAR_# b #_CAMPO_APRES_TGFPAR_#" with "NOMEPARC" becomes "a NOMEPARC b
	 * NOMEPARC" after two passes.
	 */
	private void replaceToPresentationField(StringBuffer sqlBuffer, String presentationField) {
		String from = "#_CAMPO_APRES_TGFPAR_#";
		int index = sqlBuffer.indexOf(from);
		while (index != -1) {
			sqlBuffer.replace(index, index + from.length(), presentationField);
			// Resuming the search after the inserted text keeps a replacement that itself contains
			// the placeholder from being matched again, which would otherwise loop forever.
			index += presentationField.length();
			index = sqlBuffer.indexOf(from, index);
		}
	}

	/**
	 * Keeps null columns out of the XML entirely rather than emitting empty elements.
	 */
	private void addContentElementIfNotNull(Element parent, String name, Object value) throws Exception {
		if (value != null) {
			XMLUtils.addContentElement(parent, name, value);
		}
	}

	/**
	 * Runs the same query as the XML variant for the given releasing user and maps each row to a
	 * SolicitacaoLib. Dates are formatted down to the minute. Null NUMNOTA and CODUSUSOLICIT
	 * become zero, and null OBSERVACAO and NOMEUSUSOLICIT become empty strings. Any failure is
	 * rethrown as a plain Exception registered under CORE_E00443, keeping the original message and
	 * cause.
	 */
	public List pesquisaSolicitacoes(BigDecimal codUsuLib) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		List listaSolic = new ArrayList();
		// Created per call, so the formatter is never shared between concurrent requests.
		SimpleDateFormat dfDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			String campoApresParceiro = DataDictionaryUtils.getPresentationField(dwfEntityFacade, "Parceiro");

			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(this.getClass(), "sql/ConsultaLiberacoesSPBean_consulta.sql");
			sql.setNamedParameter("CODUSULIB", codUsuLib);
			sql.setNamedParameter("DATHOJE", new Timestamp(TimeUtils.getToday()));
			// The placeholder is substituted after parameters are bound; this works because it
			// edits raw SQL text, not parameter values.
			replaceToPresentationField(sql.getSqlBuf(), campoApresParceiro);

			ResultSet rset = sql.executeQuery();
			while (rset.next()) {
				Date dhSolic = rset.getTimestamp("DHSOLICIT");

				// EVENTO is unboxed with intValue, so the query must never return it as null for a
				// row.
				SolicitacaoLib.ChavePrimaria chave = new SolicitacaoLib.ChavePrimaria(rset.getBigDecimal("NUCHAVE"), rset.getBigDecimal("NUCLL"),
						rset.getBigDecimal("SEQUENCIA"), rset.getBigDecimal("SEQCASCATA"), rset.getBigDecimal("EVENTO").intValue(), rset.getString("TABELA"));

				SolicitacaoLib solic = new SolicitacaoLib(chave, rset.getBigDecimal("CODPARC"),
						rset.getString("NOMEPARC"), dhSolic != null ? dfDateFormat.format(dhSolic) : null,
						rset.getBigDecimal("VLRATUAL"), rset.getBigDecimal("VLRLIMITE"),
						BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NUMNOTA")),
						StringUtils.getNullAsEmpty(rset.getString("OBSERVACAO")),
						BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODUSUSOLICIT")),
						StringUtils.getNullAsEmpty(rset.getString("NOMEUSUSOLICIT")));
				listaSolic.add(solic);
			}

			return listaSolic;
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00443", new Exception(e.getMessage(), e));
		} finally {
			// Closes the JDBC session before the Jape session, and does so on both success and
			// failure.
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}
	
	/**
	 * Looks up ItemNota rows by the given NUNOTA and returns one map of display strings per item,
	 * with CODPROD, the product description, quantity, unit price and total. Errors are passed to
	 * MGEModelException.throwMe.
	 */
	public List pesquisaSolicitacaoItens(String nunota) throws Exception {
		JapeSession.SessionHandle hnd = null;
        List itens = new ArrayList();
		try {
			 EntityFacade facade = EntityFacadeFactory.getDWFFacade();
			 hnd = JapeSession.open();
			 FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{nunota});
			 Collection<DynamicVO> itensVO = facade.findByDynamicFinderAsVO(finder);
			 
			for (DynamicVO itenVO : itensVO) {
				Map<String, Object> iten = new HashMap<String, Object>();
				iten.put("CODPROD", itenVO.asBigDecimal("CODPROD").toString());
				iten.put("DESCRICAO", itenVO.asString("Produto.DESCRPROD"));
				// The quantity is formatted from the BigDecimal itself, while unit price and total
				// are formatted from their string forms.
				iten.put("QTDNEG", StringUtils.formatNumeric(itenVO.asBigDecimal("QTDNEG")));
				iten.put("VLRUNIT", StringUtils.formatNumeric(itenVO.asBigDecimal("VLRUNIT").toString()));
				iten.put("VLRTOT", StringUtils.formatNumeric(itenVO.asBigDecimal("VLRTOT").toString()));
				itens.add(iten);
			}
			
		} catch (Exception error) {
			MGEModelException.throwMe(error);
		} finally {
			JapeSession.close(hnd);
		}
		return itens;
	}

	/**
	 * XML counterpart of the list-returning search, keyed on the authenticated user instead of a
	 * parameter. Each result row becomes an "item" element under "registros", plus a computed
	 * PERCATUAL for rows whose TIPOEVENTO is "P".
	 */
	public void pesquisaSolicitacoes(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		SimpleDateFormat dfDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

		try {
			BigDecimal bdCodUsuLogado = AuthenticationInfo.getCurrent().getUserID();
			// getValueOrZero maps a null user ID to zero, so both a missing user and user zero are
			// rejected before any session is opened.
			if (BigDecimalUtil.getValueOrZero(bdCodUsuLogado).intValue() == 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00444",
						new Exception("O usuário ZERO não pode liberar limites."));
			}

			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			String campoApresParceiro = DataDictionaryUtils.getPresentationField(dwfEntityFacade, "Parceiro");

			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(this.getClass(), "sql/ConsultaLiberacoesSPBean_consulta.sql");
			sql.setNamedParameter("CODUSULIB", bdCodUsuLogado);
			sql.setNamedParameter("DATHOJE", new Timestamp(TimeUtils.getToday()));
			replaceToPresentationField(sql.getSqlBuf(), campoApresParceiro);

			ResultSet rset = sql.executeQuery();

			// Callbacks that buildXMLFromResultSet uses to filter, format and extend the output of
			// each row. The anonymous class captures dfDateFormat, so that variable must stay
			// effectively final.
			XMLUtils.RowBuilder rbBuilder = new XMLUtils.RowBuilder() {
				public String[] getSumColumns() {
					return null;
				}

				// Every Date column is formatted with the minute-level pattern. Only NOMEPARC and
				// DESCRICAO are Base64-encoded; other values pass through unchanged.
				public Object formatColumn(Object value, String column) {
					if (value instanceof Date) {
						return dfDateFormat.format(value);
					} else if ("NOMEPARC".equals(column) && (value != null)) {
						return encodeB64((String) value);
					} else if ("DESCRICAO".equals(column) && (value != null)) {
						return encodeB64((String) value);
					} else {
						return value;
					}
				}

				// Works out how far the current value has passed the limit, as a percentage of the
				// total. When VLRTOTAL is zero but PERCLIMITE is not, the total is rebuilt from
				// the limit. Example: VLRLIMITE 50 and PERCLIMITE 10 give a total of 50/10*100 =
				// 500; with VLRATUAL 80, PERCATUAL = (80-50)/500*100 = 6. If the total is still
				// zero, PERCATUAL is set to 100 and the division is skipped.
				public void addCalculatedColumns(Element parent, ResultSet rs) throws Exception {
					if ("P".equals(rs.getString("TIPOEVENTO"))) {
						BigDecimal vlrTotal = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRTOTAL"));
						BigDecimal vlrLimite = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRLIMITE"));
						BigDecimal vlrAtual = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRATUAL"));
						BigDecimal percLimite = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PERCLIMITE"));
						MathContext mathCtx = new MathContext(64, RoundingMode.HALF_UP);
						final BigDecimal BIG_100 = BigDecimal.valueOf(100);

						if ((vlrTotal.compareTo(BigDecimal.ZERO) == 0) && (percLimite.compareTo(BigDecimal.ZERO) != 0)) {
							vlrTotal = vlrLimite.divide(percLimite, mathCtx).multiply(BIG_100);
						}

						BigDecimal percAtual;
						if (vlrTotal.compareTo(BigDecimal.ZERO) == 0) {
							percAtual = BIG_100;
						} else {
							percAtual = vlrAtual.subtract(vlrLimite).divide(vlrTotal, mathCtx).multiply(BIG_100);
						}

						XMLUtils.addContentElement(parent, "PERCATUAL", percAtual);
					}
				}

				// Matching is by substring of the comma list, so CODUSULIB, VLRTOTAL and CODPARC
				// are left out, and so is any fragment of the list such as "PARC". This only
				// filters output: addCalculatedColumns still reads VLRTOTAL from the ResultSet.
				public boolean acceptColumn(String columnName) {
					return ("CODUSULIB,VLRTOTAL,CODPARC".indexOf(columnName) == -1);
				}

			};

			Element resultado = XMLUtils.buildXMLFromResultSet("registros", "item", rset, rbBuilder);
			ctx.getBodyElement().addContent(resultado);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads the composite key (NUCHAVE, TABELA, EVENTO, SEQUENCIA, SEQCASCATA, NUCLL) from the
	 * request's required "item" child and runs the detail query. Only the first row is used. If no
	 * row matches, an empty "detalhes" element is still added to the response.
	 */
	public void obterDetalhes(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		SimpleDateFormat dfDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

		try {
			hnd = JapeSession.open();

			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			String campoApresParceiro = DataDictionaryUtils.getPresentationField(dwfEntityFacade, "Parceiro");

			// getRequiredChild is expected to fail when "item" is absent; that failure goes
			// through throwMe like any other.
			Element item = XMLUtils.getRequiredChild(ctx.getRequestBody(), "item");
			BigDecimal nuChave = XMLUtils.getContentChildAsBigDecimal(item, "NUCHAVE");
			String tabela = XMLUtils.getContentChildAsString(item, "TABELA");
			BigDecimal evento = XMLUtils.getContentChildAsBigDecimal(item, "EVENTO");
			BigDecimal sequencia = XMLUtils.getContentChildAsBigDecimal(item, "SEQUENCIA");
			BigDecimal seqCascata = XMLUtils.getContentChildAsBigDecimal(item, "SEQCASCATA");
			BigDecimal nucll = XMLUtils.getContentChildAsBigDecimal(item, "NUCLL");

			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(this.getClass(), "sql/ConsultaLiberacoesSPBean_consultaDet.sql");
			sql.setNamedParameter("NUCHAVE", nuChave);
			sql.setNamedParameter("TABELA", tabela);
			sql.setNamedParameter("EVENTO", evento);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			sql.setNamedParameter("SEQCASCATA", seqCascata);
			sql.setNamedParameter("NUCLL", nucll);
			replaceToPresentationField(sql.getSqlBuf(), campoApresParceiro);

			ResultSet rset = sql.executeQuery();

			Element elDetalhes = new Element("detalhes");

			if (rset.next()) {
				//dados do select
				addContentElementIfNotNull(elDetalhes, "CODUSUSOLICIT", rset.getBigDecimal("CODUSUSOLICIT"));

				Object dtvenc = rset.getDate("DTVENC");
				// Formatted with the same minute-level pattern used for list dates.
				addContentElementIfNotNull(elDetalhes, "DTVENC", (dtvenc == null) ? null : dfDateFormat.format(dtvenc));

				// Descriptive text is Base64-encoded, while codes and amounts are written as they
				// are; NOMEUSUSOLICIT is the one text field left unencoded.
				addContentElementIfNotNull(elDetalhes, "OBSERVACAO", encodeB64(rset.getString("OBSERVACAO")));
				addContentElementIfNotNull(elDetalhes, "NOMEUSUSOLICIT", rset.getString("NOMEUSUSOLICIT"));
				addContentElementIfNotNull(elDetalhes, "CODPARC", rset.getBigDecimal("CODPARC"));
				addContentElementIfNotNull(elDetalhes, "CODEMP", rset.getBigDecimal("CODEMP"));
				addContentElementIfNotNull(elDetalhes, "NOMEEMP", encodeB64(rset.getString("NOMEEMP")));
				addContentElementIfNotNull(elDetalhes, "CODVEND", rset.getBigDecimal("CODVEND"));
				addContentElementIfNotNull(elDetalhes, "NOMEVEND", encodeB64(rset.getString("NOMEVEND")));
				addContentElementIfNotNull(elDetalhes, "CODPARCTRANSP", rset.getBigDecimal("CODPARCTRANSP"));
				addContentElementIfNotNull(elDetalhes, "NOMEPARCTRANSP", encodeB64(rset.getString("NOMEPARCTRANSP")));
				
				// Reuses the DTVENC variable to hold DTNEG.
				dtvenc = rset.getDate("DTNEG");
				addContentElementIfNotNull(elDetalhes, "DTNEG", (dtvenc == null) ? null : dfDateFormat.format(dtvenc));
				
				addContentElementIfNotNull(elDetalhes, "CODTIPOPER", rset.getBigDecimal("CODTIPOPER"));
				addContentElementIfNotNull(elDetalhes, "DESCROPER", encodeB64(rset.getString("DESCROPER")));
				addContentElementIfNotNull(elDetalhes, "VLRTOTAL", rset.getBigDecimal("VLRTOTAL"));
				addContentElementIfNotNull(elDetalhes, "TOTALDESCONTONOTA", rset.getBigDecimal("TOTALDESCONTONOTA"));
				addContentElementIfNotNull(elDetalhes, "VLRNOTA", rset.getBigDecimal("VLRNOTA"));

				// natureza do pedido
				addContentElementIfNotNull(elDetalhes, "CODNAT", rset.getBigDecimal("CODNAT"));
				addContentElementIfNotNull(elDetalhes, "DESCRNAT", encodeB64(rset.getString("DESCRNAT")));

				// centro de resultado do pedido
				addContentElementIfNotNull(elDetalhes, "CODCENCUS", rset.getBigDecimal("CODCENCUS"));
				addContentElementIfNotNull(elDetalhes, "DESCRCENCUS", encodeB64(rset.getString("DESCRCENCUS")));				

				// projeto do pedido
				addContentElementIfNotNull(elDetalhes, "CODPROJ", rset.getBigDecimal("CODPROJ"));
				addContentElementIfNotNull(elDetalhes, "DESCRPROJ", encodeB64(rset.getString("DESCRPROJ")));					
				
				// cidade do parceiro
				addContentElementIfNotNull(elDetalhes, "CODCID", rset.getBigDecimal("CODCID"));
				addContentElementIfNotNull(elDetalhes, "NOMECID", encodeB64(rset.getString("NOMECID")));				

				// cidade da entrega
				addContentElementIfNotNull(elDetalhes, "CODCIDENTREGA", rset.getBigDecimal("CODCIDENTREGA"));
				addContentElementIfNotNull(elDetalhes, "NOMECIDENTREGA", encodeB64(rset.getString("NOMECIDENTREGA")));				
			}

			ctx.getBodyElement().addContent(elDetalhes);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Totals the profitability rows returned for the NUCHAVE in the request: sales, cost of goods,
	 * variable cost, fixed-cost share and profit. Null columns count as zero. Each sum is rounded
	 * to two decimals with getRounded only after summing, so rounding is never applied per row.
	 * Unlike the other methods, this one opens the JDBC session explicitly before building the
	 * query.
	 */
	public void consultaRentabilidadeTotal(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Element item = XMLUtils.getRequiredChild(ctx.getRequestBody(), "item");
			BigDecimal nuChave = XMLUtils.getContentChildAsBigDecimal(item, "NUCHAVE");
			
			// Builds the query through RentabilidadeHelpper from the JDBC wrapper and the note
			// key.
			ResultSet rs = RentabilidadeHelpper.buildQueryRentabilidade(jdbc, nuChave).executeQuery();
			 
			
			BigDecimal somaFaturamento = BigDecimal.ZERO;
			somaFaturamento.setScale(3);
			BigDecimal somaCustoMercadoriaVendida = BigDecimal.ZERO;
			somaCustoMercadoriaVendida.setScale(3);
			BigDecimal somaGastoVariavel = BigDecimal.ZERO;
			somaGastoVariavel.setScale(3);
			BigDecimal somaGastoFixo = BigDecimal.ZERO;
			somaGastoFixo.setScale(3);
			BigDecimal somaLucro = BigDecimal.ZERO;
			somaLucro.setScale(3);
			
			// With no rows, all five totals stay zero and the element is still emitted.
			while(rs.next()){
				BigDecimal gv  = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CUSTOVARIAVEL"));
				BigDecimal cmv = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("CUSTOGERENCIAL"));
				BigDecimal gf  = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PARTCUSTOFIXO"));
				BigDecimal fat = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALORVENDA"));
				BigDecimal lucro = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("LUCRO"));
				
				somaGastoVariavel = somaGastoVariavel.add(gv);
				somaCustoMercadoriaVendida = somaCustoMercadoriaVendida.add(cmv);
				somaGastoFixo = somaGastoFixo.add(gf);
				somaFaturamento = somaFaturamento.add(fat);
				somaLucro = somaLucro.add(lucro);
			}
			
			
			Element elRentabilidade = new Element("rentabilidade");
			XMLUtils.addContentElement(elRentabilidade, "somaFaturamento", BigDecimalUtil.getRounded(somaFaturamento, 2));
			XMLUtils.addContentElement(elRentabilidade, "somaCustoMercadoriaVendida", BigDecimalUtil.getRounded(somaCustoMercadoriaVendida, 2));
			XMLUtils.addContentElement(elRentabilidade, "somaGastoVariavel", BigDecimalUtil.getRounded(somaGastoVariavel, 2));
			XMLUtils.addContentElement(elRentabilidade, "somaGastoFixo", BigDecimalUtil.getRounded(somaGastoFixo, 2));
			XMLUtils.addContentElement(elRentabilidade, "somaLucro", BigDecimalUtil.getRounded(somaLucro, 2));
			ctx.getBodyElement().addContent(elRentabilidade);
		}		
	    catch (Exception error) {
	      MGEModelException.throwMe(error);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the items of the note identified by the request's NUCHAVE, used as NUNOTA, as
	 * "itemNota" elements under "itensNota". Amounts are zero-defaulted and formatted with df,
	 * while codes, descriptions, weights and quantity are written as raw properties. Each item
	 * also gets a computed net unit price, VLRUNITLIQ.
	 */
	public void pesquisaSolicitacaoItens(ServiceContext ctx) throws MGEModelException {
		
		JapeSession.SessionHandle hnd = null;
		try{
			 EntityFacade facade = EntityFacadeFactory.getDWFFacade();
			 hnd = JapeSession.open();
			 
			 
			 Element item = XMLUtils.getRequiredChild(ctx.getRequestBody(), "item");
			 BigDecimal nuChave = XMLUtils.getContentChildAsBigDecimal(item, "NUCHAVE");
			 
			 FinderWrapper finder = new FinderWrapper("ItemNota", "this.NUNOTA = ?", new Object[]{nuChave});
			 Collection<DynamicVO> itensVO = facade.findByDynamicFinderAsVO(finder);
			 
			 Element itemElem = new Element("itensNota");
			 for (DynamicVO itemVO : itensVO) {
				 
				 Element itemNota = new Element("itemNota");
				 XMLUtils.addContentElement(itemNota, "CODPROD", itemVO.getProperty("CODPROD"));
				 XMLUtils.addContentElement(itemNota, "DESCRPROD", itemVO.getProperty("Produto.DESCRPROD"));
				 XMLUtils.addContentElement(itemNota, "CONTROLE", itemVO.getProperty("CONTROLE"));
				 XMLUtils.addContentElement(itemNota, "QTDNEG", itemVO.getProperty("QTDNEG"));
				 // The casts assume these properties come back as BigDecimal. The df formatting
				 // depends on the server locale, so separators vary by deployment.
				 XMLUtils.addContentElement(itemNota, "VLRUNIT", String.valueOf(df.format( BigDecimalUtil.getValueOrZero((BigDecimal)itemVO.getProperty("VLRUNIT")))));
				 XMLUtils.addContentElement(itemNota, "COMPLDESC", itemVO.getProperty("Produto.COMPLDESC"));
				 XMLUtils.addContentElement(itemNota, "CODLOCALORIG", itemVO.getProperty("CODLOCALORIG"));
				 XMLUtils.addContentElement(itemNota, "DESCRLOCAL", itemVO.getProperty("LocalFinanceiro.DESCRLOCAL"));
				 XMLUtils.addContentElement(itemNota, "BASEICMS", String.valueOf(df.format( BigDecimalUtil.getValueOrZero((BigDecimal)itemVO.getProperty("BASEICMS")))));
				 XMLUtils.addContentElement(itemNota, "ALIQICMS", String.valueOf(df.format( BigDecimalUtil.getValueOrZero((BigDecimal)itemVO.getProperty("ALIQICMS")))));
				 XMLUtils.addContentElement(itemNota, "VLRICMS", String.valueOf(df.format( BigDecimalUtil.getValueOrZero((BigDecimal)itemVO.getProperty("VLRICMS")))));
				 XMLUtils.addContentElement(itemNota, "VLRIPI", String.valueOf(df.format( BigDecimalUtil.getValueOrZero((BigDecimal)itemVO.getProperty("VLRIPI")))));
				 XMLUtils.addContentElement(itemNota, "BASEIPI", String.valueOf(df.format( BigDecimalUtil.getValueOrZero((BigDecimal)itemVO.getProperty("BASEIPI")))));
				 XMLUtils.addContentElement(itemNota, "OBSERVACAO", itemVO.getProperty("OBSERVACAO"));
				 XMLUtils.addContentElement(itemNota, "MARCA", itemVO.getProperty("Produto.MARCA"));
				 XMLUtils.addContentElement(itemNota, "PERCDESC", String.valueOf(df.format( BigDecimalUtil.getValueOrZero((BigDecimal)itemVO.getProperty("PERCDESC")))));
				 XMLUtils.addContentElement(itemNota, "VLRDESCBONIF", String.valueOf(df.format( BigDecimalUtil.getValueOrZero((BigDecimal)itemVO.getProperty("VLRDESCBONIF")))));
				 XMLUtils.addContentElement(itemNota, "VLRDESC", String.valueOf(df.format( BigDecimalUtil.getValueOrZero((BigDecimal)itemVO.getProperty("VLRDESC")))));
				 XMLUtils.addContentElement(itemNota, "PRECOBASE", String.valueOf(df.format( BigDecimalUtil.getValueOrZero((BigDecimal)itemVO.getProperty("PRECOBASE")))));
				 XMLUtils.addContentElement(itemNota, "PESOLIQ", itemVO.getProperty("PESOLIQ"));
				 XMLUtils.addContentElement(itemNota, "PESOBRUTO", itemVO.getProperty("PESOBRUTO"));
				 XMLUtils.addContentElement(itemNota, "VLRTOT", String.valueOf(df.format( BigDecimalUtil.getValueOrZero((BigDecimal)itemVO.getProperty("VLRTOT")))));

				 // Net total is item total minus discount. Example: VLRTOT 100, VLRDESC 10 and
				 // QTDNEG 3 give 90/3 = 30, which is formatted and trimmed as VLRUNITLIQ.
				 BigDecimal vlrTotalLiq = itemVO.asBigDecimalOrZero("VLRTOT").subtract(itemVO.asBigDecimalOrZero("VLRDESC"));
				
				 // Protegendo contra divisão por 0 se temos qtd 0 tem V.U 0.
				 if( itemVO.asBigDecimalOrZero("QTDNEG").compareTo(BigDecimal.ZERO) == 0) {
					 
					XMLUtils.addContentElement(itemNota, "VLRUNITLIQ", StringUtils.formatNumeric(BigDecimal.ZERO).trim());
				 }else {
					 // Divides with the 64-digit context so that non-terminating quotients such as
					 // 100/3 round instead of throwing ArithmeticException.
					 XMLUtils.addContentElement(itemNota, "VLRUNITLIQ", StringUtils.formatNumeric(vlrTotalLiq.divide( itemVO.asBigDecimal("QTDNEG") ,  mathCtx) ).trim());
				 }				 
				 itemElem.addContent(itemNota);
			 }
			 
			 ctx.getBodyElement().addContent(itemElem);
		} catch (Exception error) {
			MGEModelException.throwMe(error);
		} finally {
			// Only the Jape session is closed here, because this method goes through the entity
			// facade and never takes a JdbcWrapper.
			JapeSession.close(hnd);
		}
	
	}
}
