package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.Metas;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.CharArrayReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Persistence listener for financial titles (TGFFIN), holding limit, contract, remittance, CT-e
 * and construction checks.
 */
public class FinanceiroListener extends PersistenceEventAdapter {

	/**
	 * Validaçao de grupo de limite credito para todos os financeiros da tgffin contendo
	 * recdesp = 1 , validaçao com base no padrao de parametros : "Usa liberação de Limite de Crédito" e
	 * "Validacao_limete_credito".
	 *
	 * @param financeiroVO  Instancia de um registro da TGFFIN.
	 * @param jdbc 		 Conexão.
	 *
	 * @throws Exception
	 */
	private void validarGrupoLimeteDeCredito(DynamicVO financeiroVO, JdbcWrapper jdbc) throws Exception {
		int validacaoLimiteCredito = ((BigDecimal) MGECoreParameter.getParameter("com.validacao.limite.credito")).intValue();

		boolean ehRenegociacao = (Boolean) JapeSession.getProperty("mov.financeiro.renegociacao", Boolean.FALSE);
		boolean ignorarValidacaoLimiteCreditoRemessa = JapeSession.getPropertyAsBoolean("mov.financeiro.remessa", Boolean.FALSE);
		boolean ignorarValidacaoGrupoLimiteDeCredito = MGECoreParameter.getParameterAsBoolean("mgefin.ignorar.validacao.limite.credito.renegociacao");
		boolean validar = (!ehRenegociacao || (ehRenegociacao && !ignorarValidacaoGrupoLimiteDeCredito));
		// Only receivables (RECDESP = 1) are checked, and a parameter value of 0 turns the check
		// off. During a renegotiation, it is skipped only if the ignore parameter is set.
		if (validar &&
				//se for remessa, nao validar limite de credito
				!ignorarValidacaoLimiteCreditoRemessa &&
				(Boolean) MGECoreParameter.getParameter("com.usa.liberacao.limite") && 
				(financeiroVO.asBigDecimalOrZero("RECDESP").intValue() == 1) && validacaoLimiteCredito != 0) {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			//VLRDESDOB + VLRVENDOR
			BigDecimal vlrDesdobVlrVendor = financeiroVO.asBigDecimalOrZero("VLRDESDOB").add(financeiroVO.asBigDecimalOrZero("VLRVENDOR"));
			BigDecimal codParc = financeiroVO.asBigDecimal("CODPARC");

			// With limits by head office, both queries below use CODPARCMATRIZ instead of the
			// title's own partner.
			if ((Boolean) MGECoreParameter.getParameter("com.limite.credito.por.matriz")) {
				DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", codParc);
				codParc = parceiroVO.asBigDecimal("CODPARCMATRIZ");
			}

			NativeSql sqlGrupoLimCredFin = new NativeSql(jdbc);
			sqlGrupoLimCredFin.loadSql(this.getClass(), "queGrupoLimCredFin.sql");
			sqlGrupoLimCredFin.setNamedParameter("NUFIN", financeiroVO.asBigDecimal("NUFIN"));
			sqlGrupoLimCredFin.setReuseStatements(true);
			// Rewrites the SQL text, so it has to run before the first executeQuery. The statement
			// is then reused for every group in the loop below.
			desconsiderarTitulosEmRenegociacao(sqlGrupoLimCredFin);

			// Modes 2 and 4 pass PROVISAO "S", and every other non-zero mode passes "N". Only mode
			// 2 also narrows the negotiation dates to the month window.
			if (validacaoLimiteCredito == 2 || validacaoLimiteCredito == 4) {
				sqlGrupoLimCredFin.setNamedParameter("PROVISAO", "S");
			} else {
				sqlGrupoLimCredFin.setNamedParameter("PROVISAO", "N");
			}

			if (validacaoLimiteCredito == 2) {
				Timestamp dtNeg = financeiroVO.asTimestamp("DTNEG");
				Calendar calendar = new GregorianCalendar();
				calendar.setTimeInMillis(dtNeg.getTime());

				// Moving DTNEG back by its own day of month lands on the last day of the previous
				// month, and DTNEG31 is the day after DTNEG. A DTNEG of 15 March gives a window
				// from 28 or 29 February to 16 March.
				sqlGrupoLimCredFin.setNamedParameter("DTNEG01", new Timestamp(TimeUtils.add(dtNeg.getTime(), -calendar.get(Calendar.DATE), Calendar.DAY_OF_MONTH)));
				sqlGrupoLimCredFin.setNamedParameter("DTNEG31", new Timestamp(TimeUtils.add(dtNeg.getTime(), 1, Calendar.DATE)));
			} else {
				// GregorianCalendar months start at zero, so (2000, 1, 1) is 1 February 2000, and
				// month 12 in the next line rolls over to 1 January 2101. For every mode but 2,
				// the range just spans all realistic dates.
				sqlGrupoLimCredFin.setNamedParameter("DTNEG01", new Timestamp(new GregorianCalendar(2000, 1, 1).getTimeInMillis()));
				sqlGrupoLimCredFin.setNamedParameter("DTNEG31", new Timestamp(new GregorianCalendar(2100, 12, 1).getTimeInMillis()));
			}

			NativeSql sqlTemGrupoLimCredFin = new NativeSql(jdbc);
			sqlTemGrupoLimCredFin.loadSql(this.getClass(), "queTemGrupoLimCredFin.sql");
			sqlTemGrupoLimCredFin.setNamedParameter("CODPARC", codParc);
			sqlTemGrupoLimCredFin.setNamedParameter("CODTIPTIT", financeiroVO.asBigDecimal("CODTIPTIT"));

			ResultSet rsTemGrupoLimCredFin = sqlTemGrupoLimCredFin.executeQuery();
			// Each limit group of the partner and title type is checked on its own, and the first
			// one exceeded aborts the save. A group with no debit row is not checked.
			while (rsTemGrupoLimCredFin.next()) {
				sqlGrupoLimCredFin.setNamedParameter("CODPARC", codParc);
				sqlGrupoLimCredFin.setNamedParameter("GRUPOLIMCRED", rsTemGrupoLimCredFin.getString("GRUPOLIMCRED"));

				ResultSet rsGrupoLimCred = sqlGrupoLimCredFin.executeQuery();
				if (rsGrupoLimCred.next()) {
					// Excess is DEBITO of the group plus this title minus the group limit. A debit
					// of 800, a title of 300 and a limit of 1000 give 100, which is rejected. The
					// message's Total, LIMCRED plus the excess, equals debit plus title.
					BigDecimal excedente = BigDecimalUtil.getValueOrZero(rsGrupoLimCred.getBigDecimal("DEBITO")).add(vlrDesdobVlrVendor).subtract(BigDecimalUtil.getValueOrZero(rsTemGrupoLimCredFin.getBigDecimal("LIMCRED")));

					if (excedente.doubleValue() > 0.0) {
						throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E02439", new PersistenceException("Grupo: " + rsTemGrupoLimCredFin.getString("GRUPOLIMCRED") + " Lim.: " + BigDecimalUtil.toCurrency(rsTemGrupoLimCredFin.getBigDecimal("LIMCRED")) + " Total: " + BigDecimalUtil.toCurrency(rsTemGrupoLimCredFin.getBigDecimal("LIMCRED").add(excedente))));
					}
				}
			}
		}
	}

	/**
	 * Em uma renegociação, exclui os títulos de origem da consulta usada na validação do grupo de limite de crédito.
	 */
	private void desconsiderarTitulosEmRenegociacao(NativeSql sqlGrupoLimCredFin) {
		// The renegotiation flag and the list of origin titles come from the session.
		boolean ehRenegociacao = (Boolean) JapeSession.getProperty("mov.financeiro.renegociacao", Boolean.FALSE);
		@SuppressWarnings("unchecked")
		Collection<BigDecimal> financeirosDeOrigem = (Collection<BigDecimal>) JapeSession.getProperty("mov.financeiro.renegociacao.titulos.originais", null);
		if (ehRenegociacao && CollectionUtils.isNotEmpty(financeirosDeOrigem)) {
			StringBuffer sb = new StringBuffer();
			sb.append(" AND ");
			sb.append(SQLUtils.buildNOTINClauseByValues("FIN.NUFIN", financeirosDeOrigem));
			sb.append(" ");
			// The marker is a SQL comment, so when no origin titles are given the query runs
			// unchanged. Otherwise the marker becomes an AND with a NOT IN over FIN.NUFIN.
			StringUtils.replaceString("/* ${ehRenegociacao} */", sb.toString(), sqlGrupoLimCredFin.getSqlBuf(), false);
		}
	}
	
	/**
	 * Validaçao de Vendas diretas, através da PermissaoAcesso codpermissao = 467107 e tipoacesso <> 0.
	 *
	 * @param financeiroVO
	 * 			Instancia de um registro da TGFFIN.
	 * @param desdobDupl
	 * 			Desdobramento da duplicata da cabeçalho da nota.
	 *
	 * @throws Exception
	 */
	private void validarVendaDireta(DynamicVO financeiroVO, String desdobDupl) throws Exception {
		boolean chamadoPelasCentrais = (Boolean) JapeSessionContext.getProperty("br.com.meldaria.com.CentralCompraVenda", Boolean.FALSE); 
		boolean naoValidarVendaDireta = JapeSession.getPropertyAsBoolean("Financeiro.naoValidar.VendaDireta", Boolean.FALSE);

		// Calls from the purchase/sale centrals, or with the session flag set, skip this check.
		if ((chamadoPelasCentrais) || (naoValidarVendaDireta)) {
			return;
		}

		EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
		Collection permissao = entityFacade.findByDynamicFinder(
				new FinderWrapper("PermissaoAcesso", "this.PERMISSAO = 467107 AND this.TIPOACESSO <> 0"));
		// The finder has no user filter, so the check applies as soon as any access row for 467107
		// with TIPOACESSO other than 0 exists.
		if (!permissao.isEmpty()) {
			// Blocks only titles of origin F with a non-blank duplicate split and a non-zero
			// contract.
			if (("F".equals(financeiroVO.asString("ORIGEM")))
					&& (StringUtils.getEmptyAsNull(desdobDupl) != null)
					&& (financeiroVO.asInt("NUMCONTRATO") != 0)) {
				throw (MGEModelException) SKError
						.registry(TSLevel.ERROR, "CORE_E02440",
								new MGEModelException("Este lançamento pertence a um contrato de Venda Direta."
										+"Deve ser excluído pela Central!"));
			}
		}
	}//fim do validarVendaDireta

	/**
	 * Atualiza o compromisso das metas do tipo financeiro.
	 *
	 * @param finVO Instancia de um registro da TGFFIN.
	 * @throws Exception
	 */
	private void atualizacaoCompromisso(DynamicVO finVO) throws Exception {
		// Only payables (RECDESP = -1) of origin F, flagged as provision, with a non-zero value
		// update goals.
		if (Metas.temMetas() && finVO.asInt("RECDESP") == -1 && "F".equals(finVO.asString("ORIGEM"))
				&& "S".equals(finVO.asString("PROVISAO"))
				&& finVO.asBigDecimalOrZero("VLRDESDOB").doubleValue() != 0) {
			new Metas().atualizarCompromissoFin(finVO);
		}
	}

	/**
	 * Método que verifica se existe ligação do financeiro com remessa. Caso exista, não permitir a exclusão.<br>
	 * 1) Consultar via sql varrendo a tabela TGFRCI se existe ligação com o financeiro.<br>
	 * 2) Se obtiver retorno do sql lançar exceção válida para este caso.
	 * @param event
	 * @throws Exception
	 */
	private void validarLigacaoFinanceiroRemessa(PersistenceEvent event) throws Exception {
		DynamicVO financeiroVO = (DynamicVO) event.getVo();

		NativeSql queTGFRCI = null;
		ResultSet rset = null;
		
		try {
			queTGFRCI = new NativeSql(event.getJdbcWrapper());
			queTGFRCI.appendSql("SELECT 1 FROM TGFRCI WHERE NUFIN = ?");
			queTGFRCI.addParameter(financeiroVO.asBigDecimal("NUFIN"));

			rset = queTGFRCI.executeQuery();
			// Any link row in TGFRCI blocks deletion, whatever the remittance state.
			if (rset.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02441", 
						new Exception("O título de número Único "+financeiroVO.asBigDecimal("NUFIN")
				+" possui ligação com remessa. Para continuar com a exclusão do título serão necessário desvinculá-lo da remessa, pela tela Movimentação Financeira."));
			}

		} finally {
			// Runs even when the link exception is thrown.
			JdbcUtils.closeResultSet(rset);
			NativeSql.releaseResources(queTGFRCI);
		}
	}




	/**
	 * Método que chama a frente para atualizar os dados do Frete Devido em Livros, quando for removido um 
	 * 					lançamento de nota de frete devido
	 * @param jdbc
	 * @param financeiroVO
	 * @throws Exception
	 */
	private void atualizaDadosFreteDevidoRemocaoFinanceiro(JdbcWrapper jdbc, DynamicVO financeiroVO) throws Exception {

		DynamicVO topVO = financeiroVO.asDymamicVO("TipoOperacao");
		if (isFinanceiroCte(financeiroVO, topVO, jdbc)) {
			FinderWrapper finderFretesNotaFin = new FinderWrapper("FreteNotaFinanceiro", "this.NUFIN = ?",new Object[] { financeiroVO.asBigDecimal("NUFIN") });
			finderFretesNotaFin.setOrderBy("this.NUNOTA");
			Collection<?> fretesNotaFinEntities = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finderFretesNotaFin);		   

			List<BigDecimal> notas = new ArrayList<BigDecimal>();

			if (!fretesNotaFinEntities.isEmpty()) {
				Iterator<?> ite = fretesNotaFinEntities.iterator();
				while (ite.hasNext()) {
					PersistentLocalEntity freteNotaEntity = (PersistentLocalEntity) ite.next();
					DynamicVO freteNotaFinVO = (DynamicVO) freteNotaEntity.getValueObject();

					notas.add(freteNotaFinVO.asBigDecimalOrZero("NUNOTA"));
					// Each link row is removed. Its NUNOTA is kept in NUNOTA order, with null
					// stored as zero.
					freteNotaEntity.remove();
				}
			}
			// The session property is set only when at least one link was removed.
			if (!notas.isEmpty()) {
				JapeSession.putProperty("br.com.meldaria.mgefin.notas.deletadas.FreteNotaFinanceiro", notas);
			}
		}
	}

	private void validarCidadeInicioFimCTe(JdbcWrapper jdbc, DynamicVO finVO) throws Exception {
		// Titles negotiated before 1 January 2018 are not checked. Only the dates are compared, so
		// a title from that day itself is checked.
		Timestamp dat01012018 = new Timestamp(new SimpleDateFormat("dd-MM-yyyy").parse("01-01-2018").getTime()); 
		if (TimeUtils.compareOnlyDates(finVO.asTimestamp("DTNEG"), dat01012018) < 0) {
			return;
		}
		DynamicVO topVO = null;
		// With DHTIPOPER, the exact operation type version is used. Without it, the first version
		// returned by the finder is used.
		if (finVO.asBigDecimalOrZero("CODTIPOPER").compareTo(BigDecimal.ZERO) > 0) {
			if (finVO.asTimestamp("DHTIPOPER") != null) {
				topVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("TipoOperacao",
						new Object[] { finVO.asBigDecimal("CODTIPOPER"), finVO.asTimestamp("DHTIPOPER") });
			} else {
				Collection tops = EntityFacadeFactory.getDWFFacade()
						.findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ?",
								new Object[] { finVO.asBigDecimal("CODTIPOPER") }));
				if (!tops.isEmpty()) {
					topVO = (DynamicVO) tops.iterator().next();
				}
			}
		}
		// Without an operation type, or with model 8, neither rule below applies.
		if ((topVO == null) || (topVO.asInt("CODMODDOC") == 8)) {
			return;
		}
		if (("E".equals(topVO.asString("ATUALLIVFIS")) && "I".equals(topVO.asString("TIPMOV"))) && ((topVO.asInt("CODMODDOC") == 57) || (topVO.asInt("CODMODDOC") == 67) || (topVO.asInt("CODMODDOC") == 63))) {
			if ((finVO.asBigDecimal("CODCIDINICTE") == null) || (finVO.asBigDecimal("CODCIDFIMCTE") == null)) {
				boolean validarCidadeCte = true;
				String chaveCTe = finVO.asString("CHAVECTE");
				boolean gerarTitulosRenegFrete = MGECoreParameter.getParameterAsBoolean("liv.gerar.titulos.renegociados.de.frete");
				if (StringUtils.isNotEmpty(chaveCTe)) {
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					Collection<?> ctesImportados = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("ImportacaoXMLNotas", "this.CHAVEACESSO = ?", new Object[] { chaveCTe }));
					if (!ctesImportados.isEmpty()) {
						DynamicVO cteXmlVO = (DynamicVO) ctesImportados.iterator().next();
						SAXBuilder sax = new SAXBuilder();
						// Bloqueia a resolução de entidades e DTDs externos do XML importado
						sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
						sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
						Document cteDoc = sax.build(new CharArrayReader(cteXmlVO.asClob("XML")));
						Element cteElement = cteDoc.getRootElement();
						// Taken from the imported XML whose access key equals CHAVECTE. ".//"
						// matches the element at any depth.
						String codMunicipioInicio = XMLUtils.SimpleXPath.getNodeText(cteElement, ".//cMunIni");
						String codMunicipioFim = XMLUtils.SimpleXPath.getNodeText(cteElement, ".//cMunFim");
						if ((StringUtils.isNotEmpty(codMunicipioInicio)) && (StringUtils.isNotEmpty(codMunicipioFim))) {
							Collection<?> municipiosIni = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Cidade", "this.CODMUNFIS = ?", new Object[] { codMunicipioInicio }));
							Collection<?> municipiosFim = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Cidade", "this.CODMUNFIS = ?", new Object[] { codMunicipioFim }));
							// Both municipalities must be found, or neither field is filled. The
							// values are written into the record being saved.
							if ((!municipiosIni.isEmpty()) && (!municipiosFim.isEmpty())) {
								DynamicVO munIniVO = (DynamicVO) municipiosIni.iterator().next();
								DynamicVO munFimVO = (DynamicVO) municipiosFim.iterator().next();
								finVO.setProperty("CODCIDINICTE", munIniVO.asBigDecimal("CODCID"));
								finVO.setProperty("CODCIDFIMCTE", munFimVO.asBigDecimal("CODCID"));
								validarCidadeCte = false;
							}
						}
					}
				}
				//Se o lançamento for de uma renegociação, dispensa a validação das cidades
				if (validarCidadeCte && finVO.asBigDecimalOrZero("NURENEG").compareTo(BigDecimal.ZERO) != 0){
					if(!gerarTitulosRenegFrete){
						validarCidadeCte = false;						
					}
				}
				if (validarCidadeCte) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02443", new Exception("As informações de \"Cód. Cid. Inicio CT-e\" e \"Cód. Cid. Fim CT-e\" são obrigatórias para este título."));
				}				
			}
		} else if ((finVO.asBigDecimal("CODCIDINICTE") != null) || (finVO.asBigDecimal("CODCIDFIMCTE") != null)){
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02442", new Exception("As informações de \"Cód. Cid. Inicio CT-e\" e \"Cód. Cid. Fim CT-e\" não são permitidas para este título."));
		}
	}
	
	private void validarDadosObra(DynamicVO financeiroVO) throws Exception {
		// Both fields must be filled together, or both left empty.
		if ((financeiroVO.asBigDecimal("OBRACONSTCIVIL") != null) && (StringUtils.isEmpty(financeiroVO.asString("CODOBRA")))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02445", new Exception("O Cód. da Obra deve ser informado quando o campo Obra de Construção Civil estiver informado."));
		}
		if ((StringUtils.isNotEmpty(financeiroVO.asString("CODOBRA"))) && (financeiroVO.asBigDecimal("OBRACONSTCIVIL") == null)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02444", new Exception("A Obra de Construção Civil deve ser informada quando o campo Cód. da Obra estiver informado."));
		}
	}

}
