package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ImportacaoXmlNotaCompraHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

/**
 * Session bean that associates items of a return note with items of sale notes, and updates the
 * NFe key on a manual return's header.
 */
public class ImportacaoXMLNotasSPBean implements SessionBean {

	private SessionContext context;
	
	/**
	 * Associa itens da nota de devolução a itens das notas de venda
	 * 
	 * @param ctx - ações executadas pelo usuário
	 * @throws Exception - exceção
	 */
	public void associarNota(final ServiceContext ctx) throws Exception {
		Element paramsElem = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			if (paramsElem != null) {
				final BigDecimal nunotaDev = XMLUtils.getContentChildAsBigDecimal(paramsElem, "NUNOTADEV");
				List<Element> listNotas = XMLUtils.getChild(paramsElem, "notas").getChildren();
				// Stays false unless at least one note carries at least one item. An empty notas
				// list therefore ends in error CORE_E06474 after the loop.
				boolean possuiNotas = false;				
				for (Element nota : listNotas) {
					final BigDecimal nuNotaVenda = XMLUtils.getContentChildAsBigDecimal(nota, "NUNOTAVENDA");
					List<Element> listItens = XMLUtils.getChild(nota, "itens").getChildren();
					if(!listItens.isEmpty()) {
						possuiNotas = true;
						for (Element item : listItens) {
							final Element finalItem = item;
							// Each item runs in its own execWithTX block. An exception thrown for
							// one item leaves associarNota and skips the remaining items.
							hnd.execWithTX(new JapeSession.TXBlock() {
								@Override
								public void doWithTx() 
										throws Exception {
									EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
									JdbcWrapper jdbcWrapper = null;
									BigDecimal codProd = XMLUtils.getContentChildAsBigDecimal(finalItem, "CODPROD");
									NativeSql sql = null;
									ResultSet rs = null;
									try {
										jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
										jdbcWrapper.openSession();
										sql = new NativeSql(jdbcWrapper);
										// With aggregates the query always yields one row, so a
										// null SEQUENCIA means the return note has no item with
										// this product. QTDNEG is summed over every line of the
										// product, and the association is always keyed on the
										// lowest SEQUENCIA.
										sql.appendSql(" SELECT MIN(SEQUENCIA) AS SEQUENCIA, SUM(QTDNEG) AS QTDNEG FROM TGFITE WHERE NUNOTA = :NUNOTA AND CODPROD = :CODPROD");
										sql.setNamedParameter("NUNOTA", nunotaDev);
										sql.setNamedParameter("CODPROD", codProd);
										rs = sql.executeQuery();
										if (rs.next()) {
											BigDecimal sequencia = rs.getBigDecimal("SEQUENCIA");
											if (sequencia == null) {
												throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E06473", new Exception("Antes de realizar a associação dos itens da nota, realize o processamento do arquivo."));
											} else {
												BigDecimal qtdNeg = rs.getBigDecimal("QTDNEG");
												ResultSet rsQuantidade = null;
												ResultSet rsQuantidadeTotalJaAtendida = null;
												ResultSet rsQtdNegItemAssociacao = null;
												NativeSql sqlQuantidade = null;
												NativeSql sqlQuantidadeTotalJaAtendida = null;
												NativeSql sqlQtdNegItemAssociacao = null;
												BigDecimal sequenciaOrig = XMLUtils.getContentChildAsBigDecimal(finalItem, "SEQUENCIA");
												BigDecimal qtdDev = XMLUtils.getContentChildAsBigDecimal(finalItem, "QTDDEV");
												DynamicVO varVO = null;
												boolean erro = false;
												try {
													sqlQuantidade = new NativeSql(jdbcWrapper);
													sqlQuantidade.appendSql(" SELECT SUM(QTDATENDIDA) AS QTDATENDIDA FROM TGFVAR WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA AND NUNOTAORIG <> :NUNOTAORIG");
													sqlQuantidade.setNamedParameter("NUNOTA", nunotaDev);
													sqlQuantidade.setNamedParameter("SEQUENCIA", sequencia);
													sqlQuantidade.setNamedParameter("NUNOTAORIG", nuNotaVenda);
													rsQuantidade = sqlQuantidade.executeQuery();
													//Mensagens de aviso para exibir ao usuário
													StringBuilder avisos = new StringBuilder();																										
													// Sums what other sale notes already took from this
													// return item, adds the new quantity and compares
													// with the XML quantity. Example: 3 taken elsewhere
													// + QTDDEV 4 = 7 > QTDNEG 6 is an error, while 3 + 3
													// = 6 is accepted. The row for the current sale note
													// is excluded by NUNOTAORIG so its old quantity is
													// replaced, not counted twice.
													if (((rsQuantidade.next() && rsQuantidade.getBigDecimal("QTDATENDIDA") != null) ?
															rsQuantidade.getBigDecimal("QTDATENDIDA") : BigDecimal.ZERO).add(qtdDev).compareTo(qtdNeg) > 0) {
														erro = true;
														avisos.append("A quantidade informada excede a quantidade disponível no XML.");
													}
													//Verifica a quantidade já atendida da nota de venda
													sqlQuantidadeTotalJaAtendida = new NativeSql(jdbcWrapper);
													sqlQuantidadeTotalJaAtendida.appendSql(" SELECT SUM(QTDATENDIDA) AS QTDJAATENDIDA FROM TGFVAR WHERE SEQUENCIAORIG = :SEQUENCIAORIG AND NUNOTAORIG = :NUNOTAORIG");
													sqlQuantidadeTotalJaAtendida.setNamedParameter("SEQUENCIAORIG", sequenciaOrig);
													sqlQuantidadeTotalJaAtendida.setNamedParameter("NUNOTAORIG", nuNotaVenda);
													rsQuantidadeTotalJaAtendida = sqlQuantidadeTotalJaAtendida.executeQuery();
													//Verifica se a quantidade informada para associação é maior que o QTDNEG do item da nota de venda
													sqlQtdNegItemAssociacao = new NativeSql(jdbcWrapper);
													sqlQtdNegItemAssociacao.appendSql("SELECT QTDNEG FROM TGFITE WHERE NUNOTA = :NUNOTA AND SEQUENCIA = :SEQUENCIA");
													sqlQtdNegItemAssociacao.setNamedParameter("NUNOTA", nuNotaVenda);
													sqlQtdNegItemAssociacao.setNamedParameter("SEQUENCIA", sequenciaOrig);
													rsQtdNegItemAssociacao = sqlQtdNegItemAssociacao.executeQuery();
													BigDecimal qtdNegNotaVenda = null;
													if (rsQtdNegItemAssociacao.next()) {
														qtdNegNotaVenda = rsQtdNegItemAssociacao.getBigDecimal("QTDNEG");
														// The returned quantity may not exceed what was sold
														// on the sale note's item.
														if (qtdDev.compareTo(rsQtdNegItemAssociacao.getBigDecimal("QTDNEG")) > 0) {
															erro = true;
															if (avisos.length() > 0) {
																avisos.append(" e a quantidade da nota de venda.");
															} else {
																avisos.append("Quantidade informada extrapola a quantidade da nota de venda.");
															}
														}
													}
													//Verifica se ainda há quantidade disponível no item da nota de venda
													if (rsQuantidadeTotalJaAtendida.next() && (rsQuantidadeTotalJaAtendida.getBigDecimal("QTDJAATENDIDA") != null) &&
															qtdNegNotaVenda.compareTo(rsQuantidadeTotalJaAtendida.getBigDecimal("QTDJAATENDIDA")) <= 0) {
														erro = true;
														if (avisos.length() > 0) {
															avisos.append("\n\n Item sem quantidade disponível.");
														} else {
															avisos = new StringBuilder();
															avisos.append("Item sem quantidade disponível.");
														}
														
													}
													//verifica mensagens de aviso
													if (avisos.length() > 0) {
														// registra a mensagem de aviso no corpo da resposta
														Element aviso = new Element("mensagem");
														aviso.addContent(avisos.toString());
														ctx.getBodyElement().addContent(aviso);
													}
													//busca o VO de TGFVAR
													varVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(
														"CompraVendavariosPedido", new Object[]{ nunotaDev, sequencia, nuNotaVenda, sequenciaOrig });
													//Atualiza a quantidade atendida se mudou e não houve erro
													if (varVO.asBigDecimalOrZero("QTDATENDIDA").compareTo(qtdDev) != 0 && !erro) {
														varVO.setProperty("QTDATENDIDA", qtdDev);
														dwfEntityFacade.saveEntity("CompraVendavariosPedido", (EntityVO)varVO);
													}
													// The remaining quantity is reported even when erro
													// is true.
													calculaValorRestanteParaAssociar(nunotaDev, sequencia, qtdNeg, qtdDev, ctx, jdbcWrapper, erro);
												} catch (Exception e) {
													if (!erro) {
														varVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("CompraVendavariosPedido");
														varVO.setProperty("NUNOTA",nunotaDev);
														varVO.setProperty("SEQUENCIA",sequencia);
														varVO.setProperty("NUNOTAORIG",nuNotaVenda);
														varVO.setProperty("SEQUENCIAORIG",sequenciaOrig);
														varVO.setProperty("QTDATENDIDA",qtdDev);
														dwfEntityFacade.createEntity("CompraVendavariosPedido", (EntityVO)varVO);														
													}
													calculaValorRestanteParaAssociar(nunotaDev, sequencia, qtdNeg, qtdDev, ctx, jdbcWrapper, erro);
												} finally {
												NativeSql.releaseResources(sqlQuantidade);
												NativeSql.releaseResources(sqlQuantidadeTotalJaAtendida);
												NativeSql.releaseResources(sqlQtdNegItemAssociacao);
												JdbcUtils.closeResultSet(rsQuantidade);
												JdbcUtils.closeResultSet(rsQuantidadeTotalJaAtendida);
												JdbcUtils.closeResultSet(rsQtdNegItemAssociacao);
												}												
											}
										}
									}
									finally {
										NativeSql.releaseResources(sql);
										JdbcWrapper.closeSession(jdbcWrapper);
									}
								}
							});
						}
					}
				}			
				if (!possuiNotas) {
					throw (Exception)SKError.registry(TSLevel.ERROR, "CORE_E06474", new Exception("Nenhum item com quantidade digitada."));	
				}				

			}
		} finally {
			System.out.println("Close setLogsLGPD");
			JapeSession.close(hnd);
		}
	}

	/**
	 * Debita o valor negociado no XML para exibir um valor amigável ao usuário
	 * 
	 * @param nunotaDev - NUNOTA da devolução gerada após a importação do XML
	 * @param sequencia - SEQUENCIA da devolução gerada após a importação do XML
	 * @param qtdNeg	- Qauntidade Negociado (item do XML)
	 * @param qtdDev	- Quantidade a ser atendida
	 * @param ctx		- ações executadas pelo usuário
	 * @throws Exception - exceção
	 */
	private void calculaValorRestanteParaAssociar(BigDecimal nunotaDev, BigDecimal sequencia, BigDecimal qtdNeg, BigDecimal qtdDev, ServiceContext ctx, JdbcWrapper jdbcWrapper, boolean erro) throws Exception {
		// Runs on the caller's jdbcWrapper, so it sees the TGFVAR changes made earlier in the same
		// session.
		NativeSql sqlQtdTotalAtendida = new NativeSql(jdbcWrapper);
		sqlQtdTotalAtendida.appendSql("SELECT SUM(VAR.QTDATENDIDA) AS QTDATENDIDA FROM TGFVAR VAR WHERE VAR.NUNOTA = :NUNOTA and VAR.SEQUENCIA = :SEQUENCIA");
		sqlQtdTotalAtendida.setNamedParameter("NUNOTA", nunotaDev);
		sqlQtdTotalAtendida.setNamedParameter("SEQUENCIA", sequencia);
		ResultSet rsQtdTotalAtendida = sqlQtdTotalAtendida.executeQuery();
		if (rsQtdTotalAtendida.next()) {
			BigDecimal valorRestanteParaAssociar = BigDecimal.ZERO;
			// SUM is null when the return item has no TGFVAR rows, and the new QTDDEV is then used
			// as the attended total. Example: QTDNEG 10 with 4 attended gives "Quantidade restante
			// a ser associada: 6 itens".
			if (rsQtdTotalAtendida.getBigDecimal("QTDATENDIDA") == null) {
				valorRestanteParaAssociar = qtdNeg.subtract(qtdDev);
			} else {
				valorRestanteParaAssociar = qtdNeg.subtract(rsQtdTotalAtendida.getBigDecimal("QTDATENDIDA"));
			}
			
			Element vlrRestanteElement = new Element("valorRestanteParaAssociar");
			// Zero or negative remainders both report full association. Positive values are
			// rounded to 0 decimal places for display.
			if (valorRestanteParaAssociar.compareTo(BigDecimal.ZERO) > 0) {
				vlrRestanteElement.addContent("Quantidade restante a ser associada: "
							+ BigDecimalUtil.getRounded(valorRestanteParaAssociar,0).toString()
							+ " itens");
			} else {
				vlrRestanteElement.addContent("Quantidade negociada associada totalmente");
			}
			ctx.getBodyElement().addContent(vlrRestanteElement);
		}
	}
	//Devolução manual
	/* Atualiza a chave da NFe de devolução manual no cabeçalho
	 * a partir do CHAVEFORMATADA
	 * */
	public void atualizaChaveNfeIneCab(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {

			hnd = JapeSession.open();
			final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() 
						throws Exception {
					Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(),"params");
					BigDecimal nuNota = XMLUtils.getAttributeAsBigDecimal(params,"NUNOTA");
					String chaveFormatada = XMLUtils.getAttributeAsString(params,"CHAVEFORMATADA");
					// The helper is built with only the note number and the facade. Every other
					// argument is null.
					ImportacaoXmlNotaCompraHelper importacaoHelper = new ImportacaoXmlNotaCompraHelper(null, null, nuNota, null, dwfEntityFacade, null, null);
					importacaoHelper.atualizaCabVoChaveRefIne(nuNota, chaveFormatada); 
				}
			});            
			ctx.getBodyElement();
		}
		catch (Exception e) {
			MGEModelException.throwMe(e);
		}
		finally {
			JapeSession.close(hnd);
		}			
	}

	/**
	 * Marca se é a primeira validação da devolução: true quando o registro ainda não tem NUNOTA.
	 */
	private void putIsPrimeiraValidacaoDevolucao(DynamicVO xmlNotasImportacaoVO) {
		// A missing or zero NUNOTA counts as the first validation.
		if (xmlNotasImportacaoVO.asBigDecimalOrZero("NUNOTA").compareTo(BigDecimal.ZERO) > 0) {
			JapeSession.putProperty("primeira.validacao.devolucao", Boolean.FALSE);			
		} else {
			JapeSession.putProperty("primeira.validacao.devolucao", Boolean.TRUE);
		}
	}

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
        // intentionally empty
    }

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
        // intentionally empty
    }

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
        // intentionally empty
    }

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		context = ctx;
	}

}
