package br.com.meldaria.modelcore.comercial.serasa;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.KeyGenerator;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.keygen.SequenceKeyGen;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Turns a parsed Serasa response into one AnaliseCreditoSerasa header plus per-section child rows.
 */
public class ProcessadorSerasa {

	/*
	 * Persists a Serasa credit query result and its related sections,
	 * returning the generated NUCONSULTA.
	 */
	private BigDecimal salvarRegistros(JdbcWrapper jdbc, Map<String, String> retornoSerasa, EntityFacade dwfEntityFacade, InformacoesConsultaRelato info, String cpfCnpj, BigDecimal codParc, BigDecimal codPap) throws Exception, PersistenceException {
		String urlEnvioCompleta = null;
		String source = null;
		try {
			// Only the last entry the iterator yields is kept, so the map is expected to carry one
			// URL-to-response pair. An empty map leaves source null, and line 49 then throws
			// inside the try.
			Iterator iter = retornoSerasa.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry element = (Map.Entry) iter.next();
				urlEnvioCompleta = (String) element.getKey();
				source = (String) element.getValue();
			}
			DynamicVO analiseCreditoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AnaliseCreditoSerasa");
			analiseCreditoVO.setProperty("DHCONSULTA", TimeUtils.getNow());
			// The raw response text is stored as a character array.
			analiseCreditoVO.setProperty("RESPOSTA", source.toCharArray());
			analiseCreditoVO.setProperty("DOCUMENTO", cpfCnpj);
			analiseCreditoVO.setProperty("CODPARC", codParc);
			analiseCreditoVO.setProperty("CODPAP", codPap);
			// A real URL is stored as given. The literal "reprocessamento" and null or empty
			// values fall through to a lookup of an earlier query that had a URL.
			if (StringUtils.getEmptyAsNull(urlEnvioCompleta) != null && !"reprocessamento".equals(urlEnvioCompleta)) {
				analiseCreditoVO.setProperty("URLENVIO", urlEnvioCompleta);
			} else {
				Collection<DynamicVO> findConsultaAnterior = null;
				// The earlier query is searched by the strongest key available: the partner code,
				// then the prospect code, then the raw document when neither code is set.
				if (codParc == null && codPap == null) {
					findConsultaAnterior = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("AnaliseCreditoSerasa",
					 "DOCUMENTO = ? AND URLENVIO IS NOT NULL AND DHCONSULTA = (SELECT MAX(DHCONSULTA) FROM TSERACS ACS2 WHERE ACS2.CODPARC = this.CODPARC AND URLENVIO IS NOT NULL)  ",
					new Object[] { cpfCnpj })); 
				}else if (codParc == null && codPap != null) {
					findConsultaAnterior = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("AnaliseCreditoSerasa",
					 "CODPAP = ? AND URLENVIO IS NOT NULL AND DHCONSULTA = (SELECT MAX(DHCONSULTA) FROM TSERACS ACS2 WHERE ACS2.CODPARC = this.CODPARC AND URLENVIO IS NOT NULL)  ",
					codPap)); 
				}else {
					findConsultaAnterior = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("AnaliseCreditoSerasa",
					 "CODPARC = ? AND URLENVIO IS NOT NULL AND DHCONSULTA = (SELECT MAX(DHCONSULTA) FROM TSERACS ACS2 WHERE ACS2.CODPARC = this.CODPARC AND URLENVIO IS NOT NULL)  ",
					codParc));
				}
				// On reprocessing, reuse the URL of the latest previous query
				for (DynamicVO analiseCreditoAnteriorVO : findConsultaAnterior) {
					// The URL is copied only for the reprocessing marker. A null or empty URL
					// still runs the finder above, but URLENVIO keeps its default value.
					if ("reprocessamento".equals(urlEnvioCompleta)) {
						analiseCreditoVO.setProperty("URLENVIO", analiseCreditoAnteriorVO.getProperty("URLENVIO"));
						// Only the first row returned by the finder is used. If none match,
						// URLENVIO keeps its default value.
						break;
					}
				}
			}
			Timestamp dtExpira = null;
			// Expiry is now plus N days. N comes from the partner's or prospect's INTERVANALISCRED
			// when it is nonzero, and from the global parameter otherwise. For example, an
			// INTERVANALISCRED of 30 gives a limit 30 days after the query.
			if (BigDecimalUtil.isEmpty(codParc) && BigDecimalUtil.isEmpty(codPap)) {
				dtExpira = new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), MGECoreParameter.getParameterAsInt("mgecom.intervalo.dias.consulta.serasa"), Calendar.DAY_OF_MONTH));
			} else {
				// When both codes are set, the partner wins over the prospect.
				String entityName = !BigDecimalUtil.isEmpty(codParc) ? "Parceiro" : "ParceiroProspect";
				DynamicVO parcProspVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, new Object[] {!BigDecimalUtil.isEmpty(codParc) ? codParc : codPap});
				if (BigDecimalUtil.isEmpty(parcProspVO.asBigDecimalOrZero("INTERVANALISCRED"))) {
					dtExpira = new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), MGECoreParameter.getParameterAsInt("mgecom.intervalo.dias.consulta.serasa"), Calendar.DAY_OF_MONTH));
				} else {
					dtExpira = new Timestamp(TimeUtils.add(TimeUtils.getNow().getTime(), parcProspVO.asInt("INTERVANALISCRED"), Calendar.DAY_OF_MONTH));
				}
			}
			analiseCreditoVO.setProperty("DTLIMITE", dtExpira);

			// The header must be created before any section. Re-reading the value object is what
			// exposes the generated NUCONSULTA that every child row is keyed by.
			PersistentLocalEntity analiseCreditoEntity = dwfEntityFacade.createEntity("AnaliseCreditoSerasa", (EntityVO) analiseCreditoVO);
			analiseCreditoVO = (DynamicVO) analiseCreditoEntity.getValueObject();
			BigDecimal nuConsulta = analiseCreditoVO.asBigDecimal("NUCONSULTA");
			// When the response carries consultation messages, only those messages are saved.
			// Every other section, including the general data and the report, is skipped for that
			// query.
			if(info.msgConsultas != null){
				
				info.saveAtDatabase(jdbc, dwfEntityFacade, info.msgConsultas, "TSERMSGCONS", "MensagemConsultaSerasa", nuConsulta, false);
			}else{
			
			info.saveAtDatabase(jdbc, dwfEntityFacade, info.dadosCadastrais, "TSERINGR", "InformacaoGeralSerasa", nuConsulta, false);

			info.saveAtDatabase(jdbc, dwfEntityFacade, info.relato, "TSERRLT", "Relato", nuConsulta, false);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.quadroSocietario, "TSERQRS", "QuadroSocietario", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.quadroAdministrativo, "TSERQRA", "QuadroAdministrativo", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.participacoes, "TSERPART", "Participacoes", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.princFornecedores, "TSERPRCFORN", "PrincipalFornecedor", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.relacinamentoFornecedor, "TSERRELFORN", "RelacionamentoFornecedor", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.registrosConsultas, "TSERRGC", "RegistroConsultaSerasa", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.ultimasConsultas, "TSERULC", "UltimaConsultaSerasa", nuConsulta);


			// A summarized history replaces the detailed one, so only one of the two tables gets
			// rows for a query.
			if (info.histPagamentoValoresSumarizados != null) {
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.histPagamentoValoresSumarizados, "TSERHPVS", "HistoricoPagValSumarizados", nuConsulta);
			} else if (info.histPagamentoValores != null) {
				NativeSql sql = new NativeSql(jdbc);

				sql.appendSql(
						"INSERT INTO TSERHPV (NUCONSULTA, SEQUENCIA, MES,DESCR1,VALOR1,PERC1,DESCR2,VALOR2,PERC2,DESCR3,VALOR3,PERC3,DESCR4,VALOR4,PERC4,DESCR5,VALOR5,PERC5,DESCR6,VALOR6,PERC6,DESCR7,VALOR7,PERC7,TOTAL) ");

				sql.appendSql(
						"VALUES (:NUCONSULTA, :SEQUENCIA, :MES,:DESCR1,:VALOR1,:PERC1,:DESCR2,:VALOR2,:PERC2,:DESCR3,:VALOR3,:PERC3,:DESCR4,:VALOR4,:PERC4,:DESCR5,:VALOR5,:PERC5,:DESCR6,:VALOR6,:PERC6,:DESCR7,:VALOR7,:PERC7,:TOTAL)");

				// The statement is reused across rows. Parameters are cleared before each row so
				// values from the previous line cannot remain bound.
				sql.setReuseStatements(true);
				for (LinhaHistoricoPagamento linha : info.histPagamentoValores.values()) {
					DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoPagamentoValores");
					vo.setProperty("NUCONSULTA", nuConsulta);
					EntityDAO dao = dwfEntityFacade.getDAOInstance("HistoricoPagamentoValores");
					KeyGenerator keyGen = new SequenceKeyGen(dao.getSQLProvider().getPkObjectUID(), (EntityPropertyDescriptor) dao.getSQLProvider().getPersistentFieldsByName().get("SEQUENCIA"), dao);

					// Each history line gets its own SEQUENCIA from the sequence generator, drawn
					// on the same connection as the insert.
					BigDecimal sequencia = (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(dao, jdbc, (EntityVO) vo));
					sql.cleanParameters();
					linha.prepareInsert(nuConsulta, sequencia, sql);
					sql.executeUpdate();
				}
				NativeSql.releaseResources(sql);
			}

			// The individual summaries and market totals are optional sections and are written
			// only when present.
			if(info.histPagamentoValoresIndividualSumarizados != null)
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.histPagamentoValoresIndividualSumarizados, "TSERHPVI", "HistoricoPagValInd", nuConsulta);

			if (info.totaisMercado != null) {
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.totaisMercado, "TSERTMER", "TotalHistPagMercado", nuConsulta);
			}

			if(info.totaisMercadoIndividual != null)
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.totaisMercadoIndividual, "TSERTMEI", "TotalHistPagMercInd", nuConsulta);

			if( info.histPagamentoQtdTitulosSumarizados != null) {
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.histPagamentoQtdTitulosSumarizados, "TSERHPQS", "HistoricoPagQuantidadeSum", nuConsulta);
			} else if (info.histPagamentoQtdTitulos != null) {

				NativeSql sql = new NativeSql(jdbc);

				sql.appendSql(
						"INSERT INTO TSERHPQ (NUCONSULTA, SEQUENCIA, DESCR1, VALOR1, PERC1, DESCR2, VALOR2, PERC2, DESCR3, VALOR3, PERC3, DESCR4, VALOR4, PERC4, DESCR5, VALOR5 ,PERC5, DESCR6, VALOR6, PERC6, QTDFONTESHISTPAG) ");

				sql.appendSql(
						"VALUES (:NUCONSULTA, :SEQUENCIA, :DESCR1, :VALOR1, :PERC1, :DESCR2, :VALOR2, :PERC2, :DESCR3, :VALOR3, :PERC3, :DESCR4, :VALOR4, :PERC4, :DESCR5, :VALOR5 ,:PERC5, :DESCR6, :VALOR6, :PERC6, :QTDFONTESHISTPAG)");

				sql.setReuseStatements(true);

				// The quantity history is a single record, so exactly one sequence value and one
				// insert are produced.
				DynamicVO vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("HistoricoPagamentoQuantidade");
				vo.setProperty("NUCONSULTA", nuConsulta);
				EntityDAO dao = dwfEntityFacade.getDAOInstance("HistoricoPagamentoQuantidade");
				KeyGenerator keyGen = new SequenceKeyGen(dao.getSQLProvider().getPkObjectUID(), (EntityPropertyDescriptor) dao.getSQLProvider().getPersistentFieldsByName().get("SEQUENCIA"), dao);

				BigDecimal sequencia = (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(dao, jdbc, (EntityVO) vo));

				sql.cleanParameters();
				info.histPagamentoQtdTitulos.prepareInsert(nuConsulta, sequencia, sql);
				sql.executeUpdate();
			}

			// As with payment history, the summarized supplier-commitment data takes precedence
			// over the detailed form.
			if( info.evolucaoCompromFornecedorSumarizados!=null) {
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.evolucaoCompromFornecedorSumarizados, "TSEREVCFS", "EvolucaoCompFornecedorSum", nuConsulta);
			} else if (info.evolucaoCompromFornecedor != null) {
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.evolucaoCompromFornecedor, "TSEREVCF", "EvolucaoCompromissoFornecedor", nuConsulta);
			}
			if( info.evolucaoCompromFornecedorIndividualSumarizados != null)
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.evolucaoCompromFornecedorIndividualSumarizados, "TSEREVCFI", "EvolucaoCompFornecedorInd", nuConsulta);

			if( info.evolucaoCompromFornecedorCedSumarizados != null)
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.evolucaoCompromFornecedorCedSumarizados, "TSEREVCFC", "EvolucaoCompFornecedorCed", nuConsulta);

			// Summarized business references take precedence over the detailed list. The
			// individual summary below is saved independently of both.
			if( info.referenciaisNegociosSumarizados != null) {
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.referenciaisNegociosSumarizados, "TSERRFNS", "ReferencialNegocioSum", nuConsulta);
			} else if (info.referenciaisNegocios != null) {
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.referenciaisNegocios, "TSERRFN", "ReferencialNegocio", nuConsulta);
			}
			if( info.referenciaisNegociosIndividualSumarizados != null) {
				buildSaveRegistry(jdbc, dwfEntityFacade, info, info.referenciaisNegociosIndividualSumarizados, "TSERRFNI", "ReferencialNegocioInd", nuConsulta);
			}

			preencheCnpjConsultado(cpfCnpj);
			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.peFin, "TSERPFIN", "PendenciasFinanceiras", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.reFin, "TSERRFIN", "ReferenciaFinanceira", nuConsulta);


			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.protestos, "TSERPROT", "Protestos", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.totConsMes, "TSERTCM", "TotalConsumoMes", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.grafias, "TSERGRAF", "Grafias", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.registroConsultaSPC, "TSERRCSPC", "RegistroConsultaSPC", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.anotacoesSPC, "TSERASPC", "AnotacoesSPC", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.particFalencias, "TSERPFAL", "ParticipacaoFalencia", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.falenciaConcordata, "TSERFCONC", "FalenciaConcordata", nuConsulta);

			info.saveAtDatabase(jdbc, dwfEntityFacade, info.perfilFinanceiro, "TSERPERF", "PerfilFinanceiro", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.contas, "TSERCNT", "ContaPerfilFinanceiro", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.indices, "TSERIND", "IndiceFinanceiro", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.chequeSemFundoAchei, "TSERCSFU", "ChequeSemFundoAchei", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.resumos, "TSERRESU", "ResumoSerasa", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.dividaVencida, "TSERDVENC", "DividaVencida", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.acoesJudiciais, "TSERACJ", "AcoesJudiciais", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.recheque, "TSERRECHE", "Recheque", nuConsulta);

			info.saveAtDatabase(jdbc, dwfEntityFacade, info.bureau, "TSERBUR", "Bureau", nuConsulta, false);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.veiculos, "TSERVEI", "VeiculosSerasa", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.imoveis, "TSERIMOV", "ImoveisSerasa", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.outrosBens, "TSEROUTRBENS", "OutrosBensSerasa", nuConsulta);

			info.saveAtDatabase(jdbc, dwfEntityFacade, info.outraAtividade, "TSERATV", "OutrasAtividadesSerasa", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.referenciasBancarias, "TSERRBCO", "ReferenciaBancaria", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.docRoubasFurtadosExtraviados, "TSERDRE", "DocRoubadosFurtadosExtraviados", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.consultaCreditoCheque, "TSERCCC", "ConsultaCreditoCheque", nuConsulta);

			info.saveAtDatabase(jdbc, dwfEntityFacade, info.detalheConsultaCredCheque, "TSERDCC", "DetalheCreditoCheque", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.participacaoSocietaria, "TSERPSC", "ParticipacaoSocietaria", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.chequeRecheque, "TSERRCH", "ChequeRecheque", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.contumanciaSustacao, "TSERSUS", "ContumanciaSustacao", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.resumoConcentre, "TSERRCNC", "ResumoConcentre", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.detalhePendPagamento, "TSERPPAG", "DetalhePendenciaPagamento", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.detalheChequeSemFundo, "TSERDCHQ", "ChequeSemFundo", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.detalheProtesto, "TSERDPROT", "DetalheProtestoBureau", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.detalheAcoesJudiciais, "TSERDAJ", "DetalheAcoesJudiciaisBureau", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.detalheFalencias, "TSERFLC", "Falencia", nuConsulta);

			// This writes to the same table and entity as the overdue-debt section above. Rows
			// from both collections end up under the same NUCONSULTA.
			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.detalheDividaVencida, "TSERDVENC", "DividaVencida", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.endTelAlternativos, "TSERALT", "EndTelAlternativo", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.antecessor, "TSERANTEC", "Antecessora", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.scoreSocios, "TSERSCRS", "ScoreSocios", nuConsulta);

			buildSaveRegistry(jdbc, dwfEntityFacade, info, info.collectionF900, "TSERF900", "DetalhesF900", nuConsulta);
			}
			return nuConsulta;
		} catch (Exception e) {
			// Any failure, including a missing response, is rethrown as the registered error
			// CORE_E02094 with the original cause attached. Rows inserted before the failure are
			// not removed here.
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E02094", new Exception("Erro ao persistir dados no banco:", e));
		}
	}

}
