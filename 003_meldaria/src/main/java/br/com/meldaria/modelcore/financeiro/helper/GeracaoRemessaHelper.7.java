package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.homologacao.InspetorHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.ws.ServiceCanceledException;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.io.File;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jdom.Element;

public class GeracaoRemessaHelper {

	public static class RemessaResult {
		private BigDecimal numeroRemessa;
		private String nomeArquivo;
		private File arquivoGerado;
		private TotaisRemessa totais;
		private Timestamp dataGeracao;
		private BigDecimal tamanhoArquivo;

		public RemessaResult() {
			tamanhoArquivo = BigDecimal.ZERO;
			totais = new TotaisRemessa();
		}

		public BigDecimal getNumeroRemessa() {
			return numeroRemessa;
		}

		public String getNomeArquivo() {
			return nomeArquivo;
		}

		public File getArquivoGerado() {
			return arquivoGerado;
		}

		public TotaisRemessa getTotais() {
			return totais;
		}

		public Timestamp getDataGeracao() {
			return dataGeracao;
		}

		public BigDecimal getTamanhoArquivo() {
			return tamanhoArquivo;
		}

	}

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private BigDecimal codLayout;
	private BigDecimal codUsuLogado;
	private BigDecimal valorTotalCheque;
	private BigDecimal tipoTitulo;
	private BigDecimal numeroRemessa;
	private boolean agruparPagamentos;
	private boolean gerarNossoNum;
	private boolean gerarLinhaDigitavel;
	private boolean registrarBancoConta;
	private int numTotalDetalhe;
	private String nomeArquivo;
	private String nomeArquivoAgendador;

	private void atualizaRegistroAlteracaoFinanceiro(DynamicVO tituloVO) throws Exception {
		if (tituloVO.asString("CAMPO") != null) {
			Collection registrosAlteracaoFinanceiro = dwfEntityFacade.findByDynamicFinder(
					new FinderWrapper("RegistroAlteracaoFinanceiro",
							"this.NUFIN = ? AND this.CAMPO = ? AND this.STATUS = 'A'",
							new Object[] { tituloVO.asBigDecimal("NUFIN"), tituloVO.asString("CAMPO") }));

			Iterator ite = registrosAlteracaoFinanceiro.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity persistRegistrosAlteracaoFinanceiro = (PersistentLocalEntity) ite.next();
				DynamicVO registrosAlteracaoFinanceiroVO = (DynamicVO) persistRegistrosAlteracaoFinanceiro
						.getValueObject();

				if (!"E".equals(StringUtils.getNullAsEmpty(tituloVO.asString("TIPO")))) {
					registrosAlteracaoFinanceiroVO.setProperty("STATUS", "E");
				}
				if ("A".equals(StringUtils.getNullAsEmpty(tituloVO.asString("TIPO")))
						&& StringUtils.getEmptyAsNull(tituloVO.asString("CAMPO")) != null) {
					Object objValorEnviado = tituloVO.getProperty(tituloVO.asString("CAMPO"));
					if (objValorEnviado != null) {
						String valorEnviado = null;

						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						if (objValorEnviado instanceof Integer) {
							valorEnviado = String.valueOf(((Integer) objValorEnviado).intValue());
						} else if (objValorEnviado instanceof Number) {
							valorEnviado = ((Number) objValorEnviado).toString();
						} else if ((objValorEnviado instanceof Timestamp) || (objValorEnviado instanceof Date)) {
							valorEnviado = sdf.format(objValorEnviado);
						} else
							valorEnviado = String.valueOf(objValorEnviado);

						registrosAlteracaoFinanceiroVO.setProperty("VALORENVIADO", valorEnviado);
					}
				}

				registrosAlteracaoFinanceiroVO.setProperty("NUREMESSA", numeroRemessa);
				persistRegistrosAlteracaoFinanceiro.setValueObject((EntityVO) registrosAlteracaoFinanceiroVO);
			}
		}
	}

	private void getFinEditados(Collection<Long> titulosGeracaoArquivo,
			Map<Long, Collection<String>> financeirosEditados) throws Exception {
		Iterator<Long> ite = titulosGeracaoArquivo.iterator();
		while (ite.hasNext()) {
			Long nuFin = ite.next();
			BigDecimal recdesp = null;

			recdesp = (BigDecimal) NativeSql.getColumnValue("RECDESP", "VGFFREM", "NUFIN = ?",
					new Object[] { nuFin }, dwfEntityFacade.getJdbcWrapper());

			if (recdesp == null) {
				recdesp = (BigDecimal) NativeSql.getColumnValue("RECDESP", "TGFFIN_EXC", "NUFIN = ?",
						new Object[] { nuFin }, dwfEntityFacade.getJdbcWrapper());
			}

			if (recdesp == null) {
				throw new MGEModelException(String.format("Financeiro Nro Único %s não encontrado", new Object[] { nuFin }));
			}
			if (recdesp.intValue() == -1) {
				continue;
			}

			FinderWrapper finder = new FinderWrapper("RegistroAlteracaoFinanceiro",
					"this.NUFIN = ? AND this.STATUS = 'A' AND this.TIPO='A'",
					new Object[] { BigDecimal.valueOf(nuFin.longValue()) });
			finder.setOrderBy("this.DTALTER");
			Collection<DynamicVO> finRegAltFins = dwfEntityFacade.findByDynamicFinderAsVO(finder);

			Collection<String> campos = new ArrayList<>();
			if (!finRegAltFins.isEmpty()) {
				financeirosEditados.put(nuFin, campos);
				for (DynamicVO finRegAltFinVO : finRegAltFins) {
					campos = (Collection<String>) financeirosEditados.get(nuFin);
					if (campos == null) {
						campos = new ArrayList<>();
					}
					campos.add(finRegAltFinVO.asString("CAMPO"));
				}
				continue;
			}

			campos.add(" ");
			financeirosEditados.put(nuFin, campos);
		}

		Iterator ite1 = financeirosEditados.entrySet().iterator();
		while (ite1.hasNext()) {
			Map.Entry entry = (Map.Entry) ite1.next();
			Long nuFin = (Long) entry.getKey();
			Collection campos = (Collection) entry.getValue();

			Iterator ite2 = campos.iterator();
			while (ite2.hasNext()) {
				((String) ite2.next()).trim();
			}
		}
	}

	private boolean geraDetail(Map<String, Double> totalizadores, Collection<DynamicVO> titAgrupados,
			Collection<Long> titulosGeracaoArquivo, Map<Long, Collection<String>> financeirosEditados,
			Map<BigDecimal, Collection<BigDecimal>> agrupamentos) throws Exception {

		boolean result = false;
		Iterator<Map.Entry<String, Double>> ite = totalizadores.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry<String, Double> entry = ite.next();
			entry.setValue(0.0);
		}

		numTotalDetalhe = 0;
		if (titAgrupados.isEmpty()) {
			if (financeirosEditados.isEmpty()) {
				for (Long nuFin : titulosGeracaoArquivo) {
					DynamicVO tituloVO = getViewFinanceiroEDIVO(nuFin);

					if (processaDetail(tituloVO, totalizadores)) {
						result = true;
					}
				}

			} else {
				DynamicVO tituloVO = null;
				Iterator ite1 = financeirosEditados.entrySet().iterator();
				while (ite1.hasNext()) {
					Map.Entry entry = (Map.Entry) ite1.next();
					Long nuFin = (Long) entry.getKey();
					Collection campos = (Collection) entry.getValue();

					Iterator ite2 = campos.iterator();
					while (ite2.hasNext()) {
						String campo = ((String) ite2.next()).trim();
						Collection financeiros = null;
						if (StringUtils.isEmpty(campo)) {
							campo = " ";
							financeiros = getViewFinanceiroEDIVOs(null,
									new FinderWrapper("ViewFinanceiroEDI",
											"this.NUFIN = ? AND (this.CAMPO = ? OR this.CAMPO is NULL)",
											new Object[] { BigDecimal.valueOf(nuFin.longValue()), campo }));
						} else {
							financeiros = getViewFinanceiroEDIVOs(null,
									new FinderWrapper("ViewFinanceiroEDI", "this.NUFIN = ? AND this.CAMPO = ?",
											new Object[] { BigDecimal.valueOf(nuFin.longValue()), campo }));
						}

						if (!financeiros.isEmpty()) {
							tituloVO = (DynamicVO) financeiros.iterator().next();
						}
						if ((tituloVO != null) && (processaDetail(tituloVO, totalizadores))) {
							atualizaRegistroAlteracaoFinanceiro(tituloVO);
							tituloVO = null;
							result = true;
						}
					}
				}
			}
		} else {
			for (DynamicVO tituloVO : titAgrupados) {
				if (processaDetail(tituloVO, totalizadores, agrupamentos)) {
					result = true;
				}
			}
		}
		return result;
	}

	public static RemessaResult gerarArquivoRemessa(JdbcWrapper jdbc, RemessaParam param) throws Exception {
		RemessaResult result = new RemessaResult();
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// contas bancarias vinculadas ao layout
		Set<BigDecimal> ctas = new HashSet<>();
		NativeSql nSqlContas = null;
		try {
			nSqlContas = new NativeSql(jdbc);
			nSqlContas.appendSql("SELECT CODCTABCOINT FROM TGFFCT WHERE MODULO='B' AND CODFORMREM = :CODLAYOUT");
			nSqlContas.setNamedParameter("CODLAYOUT", param.codLayout);
			ResultSet rsContas = nSqlContas.executeQuery();
			while (rsContas.next()) {
				ctas.add(rsContas.getBigDecimal("CODCTABCOINT"));
			}
		} finally {
			NativeSql.releaseResources(nSqlContas);
		}

		if (ctas.size() > 0 && !ctas.contains(param.contaBancaria)) {
			throw new IllegalArgumentException(new StringBuilder("O layout escolhido possui contas espec\u00edficas e a conta ")
					.append(param.contaBancaria.toString()).append(" n\u00e3o consta entre essas.").toString());
		}

		Collection<Long> nuFins = new ArrayList<>();
		GeracaoRemessaHelper helper = new GeracaoRemessaHelper();

		if (param.filtro == null && param.criteria == null) {
			nuFins = param.titulos;
		} else {
			EntityDAO.CompiledCriteria compiledCriteria;
			if (param.criteria != null) {
				compiledCriteria = param.criteria;
			} else {
				if (param.filtro == null) {
					throw new Exception("N\u00e3o foi poss\u00edvel gerar o arquivo. Nenhum filtro de t\u00edtulos foi definido.");
				}
				String expression = param.filtro.getChildText("expression");
				Collection filterExpParams = ParameterUtils.processParameters(param.filtro.getChild("parameters"));
				compiledCriteria = dwfEntityFacade.getDAOInstance("ViewFinanceiroEDI")
						.buildCompiledCriteria(expression, filterExpParams.toArray());
			}

			if (param.verTotais) {
				ServiceContext serviceContext = ServiceContext.getCurrent();
				if (serviceContext != null
						&& serviceContext.clientEventIsRegistered("br.com.meldaria.client.event.totais.remessa")) {
					TotaisRemessa totaisRem = getTotais(jdbc, compiledCriteria, param.contaBancaria);
					Element totais = new Element("totais");
					totais.setAttribute("qtdTitulosEntrada", totaisRem.qtdTitulosEntrada.toString());
					totais.setAttribute("qtdTitulosAlteracao", totaisRem.qtdTitulosAlteracao.toString());
					totais.setAttribute("qtdTitulosBaixa", totaisRem.qtdTitulosBaixa.toString());
					totais.setAttribute("vlrTotDesdob", BigDecimalUtil.toCurrency(totaisRem.vlrTotDesdobEntrada));
					totais.setAttribute("vlrTotLiquido", BigDecimalUtil.toCurrency(totaisRem.vlrTotLiquidoEntrada));
					totais.setAttribute("vlrTotDesdobBaixas", BigDecimalUtil.toCurrency(totaisRem.vlrTotDesdobBaixa));
					totais.setAttribute("vlrTotLiquidoBaixas", BigDecimalUtil.toCurrency(totaisRem.vlrTotLiquidoBaixa));
					totais.addContent(param.filtro.detach());
					ServiceContext.getCurrent().addClientEvent("br.com.meldaria.client.event.totais.remessa", totais);
					throw new ServiceCanceledException();
				}
				throw new Exception("Rotina solicitou visualiza\u00e7\u00e3o de totais mas n\u00e3o registrou um ClientEvent adequado.");
			}

			if (param.agendadorRemessa) {
				result.totais = getTotais(jdbc, compiledCriteria, param.contaBancaria);
			}

			NativeSql sql = null;
			ResultSet rs = null;
			try {
				sql = buildSQLFinanceiros(jdbc, compiledCriteria, param.contaBancaria, true);
				BigDecimal valorTotalCheque = BigDecimal.ZERO;
				try {
					rs = sql.executeQuery();
					while (rs.next()) {
						nuFins.add(rs.getLong("NUFIN"));
						valorTotalCheque = valorTotalCheque.add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRCHEQUE")));
					}
				} finally {
					JdbcUtils.closeResultSet(rs);
				}
				helper.setValorTotalCheque(valorTotalCheque);
				helper.setCompiledCriteriaFiltro(compiledCriteria);
			} finally {
				NativeSql.releaseResources(sql);
			}

			try {
				sql = buildSQLFinanceirosExcluidos(jdbc, param.contaBancaria);
				try {
					rs = sql.executeQuery();
					while (rs.next()) {
						nuFins.add(rs.getLong("NUFIN"));
					}
				} finally {
					JdbcUtils.closeResultSet(rs);
				}
			} finally {
				NativeSql.releaseResources(sql);
			}
		}

		if (nuFins.isEmpty()) {
			throw new Exception("N\u00e3o \u00e9 poss\u00edvel gerar o arquivo.\r\nN\u00e3o foram encontrados titulos para o filtro utilizado.");
		}

		helper.setContaBancaria(param.contaBancaria);
		helper.setCodLayout(param.codLayout);
		helper.setAgruparPagamentos(param.agruparPagamentos);
		helper.setRegistrarBancoConta(param.registrarBancoConta);
		helper.setGerarNossoNum(param.gerarNossoNum);
		helper.setGerarLinhaDigitavel(param.gerarLinhaDigitavel);
		helper.setCodUsuLogado(param.codUsuLogado);
		helper.setNomeArquivo(param.nomeArquivo);
		helper.setNomeArquivoAgendador(param.nomeArquivoAgendador);
		helper.setTipoTitulo(param.tipoTitulo);

		File arquivoGerado = helper.gerarArquivo(nuFins);
		InspetorHelper.logFormatadorRemessa(param.codLayout);

		result.numeroRemessa = helper.getNumeroRemessa();
		result.nomeArquivo = helper.getNomeArquivo();
		result.arquivoGerado = arquivoGerado;
		result.dataGeracao = helper.getDataGeracaoArquivo();
		result.totais.qtdTitulosProcessados = BigDecimal.valueOf(nuFins.size());
		result.tamanhoArquivo = BigDecimal.valueOf(arquivoGerado.length());
		return result;
	}

	public static NativeSql buildSQLFinanceiros(JdbcWrapper jdbc, EntityDAO.CompiledCriteria compiledCriteria, BigDecimal codConta, boolean replaceView) throws Exception {
		NativeSql sqlVGFFREM = new NativeSql(jdbc);

		sqlVGFFREM.appendSql(" SELECT * FROM (");
		sqlVGFFREM.appendSql("\tSELECT VGFFREM.*");
		sqlVGFFREM.appendSql(" \tFROM VGFFREM  ");

		if (StringUtils.getEmptyAsNull(compiledCriteria.getFrom()) != null) {
			sqlVGFFREM.appendSql(compiledCriteria.getFrom());
		}

		sqlVGFFREM.appendSql(" \tWHERE ");
		sqlVGFFREM.appendSql(" \t( ");
		sqlVGFFREM.appendSql("\tVGFFREM.TIPO = 'E' AND ");
		sqlVGFFREM.appendSql((replaceView) ? StringUtils.replaceString(compiledCriteria.getWhere(), "ViewFinanceiro.", "VGFFREM.") : compiledCriteria.getWhere());
		sqlVGFFREM.appendSql(" \t) ");
		sqlVGFFREM.appendSql(" UNION ALL ");
		sqlVGFFREM.appendSql(" \tSELECT VGFFREM.* ");
		sqlVGFFREM.appendSql("\tFROM VGFFREM ");
		sqlVGFFREM.appendSql(" \tWHERE ");
		sqlVGFFREM.appendSql("     (VGFFREM.TIPO IN ('A','B') AND ");
		sqlVGFFREM.appendSql("      VGFFREM.CODCTABCOINT = ? ) ");
		sqlVGFFREM.appendSql(" ) REM ");
		sqlVGFFREM.appendSql(" ORDER BY REM.ORDEM, REM.DTALTER_RAF ");

		sqlVGFFREM.addParameter(compiledCriteria.getParams());
		sqlVGFFREM.addParameter(codConta);
		return sqlVGFFREM;
	}

	public static NativeSql buildSQLFinanceirosExcluidos(JdbcWrapper jdbc, BigDecimal codConta) throws Exception {
		NativeSql sqlTGFFIN_EXC = new NativeSql(jdbc);

		sqlTGFFIN_EXC.appendSql(" SELECT ");
		sqlTGFFIN_EXC.appendSql(" \t\tRAF.CAMPO, ");
		sqlTGFFIN_EXC.appendSql(" \t\tRAF.OCORRENCIA, ");
		sqlTGFFIN_EXC.appendSql(" \t\tRAF.TIPO, ");
		sqlTGFFIN_EXC.appendSql(" \t\tCASE WHEN RAF.TIPO IS NULL THEN 0 ");
		sqlTGFFIN_EXC.appendSql(" \t\t\t WHEN RAF.TIPO = 'E' THEN 1 ");
		sqlTGFFIN_EXC.appendSql(" \t\t\t ELSE 2 END AS ORDEM,   ");
		sqlTGFFIN_EXC.appendSql(" \t\tRAF.DTALTER AS DTALTER_RAF, ");
		sqlTGFFIN_EXC.appendSql(" \t\tTGFFIN_EXC.* ");
		sqlTGFFIN_EXC.appendSql(" FROM   ");
		sqlTGFFIN_EXC.appendSql(" \t\tTGFFIN_EXC ");
		sqlTGFFIN_EXC.appendSql(" \t\tINNER JOIN TGFRAF RAF ON TGFFIN_EXC.NUFIN  = RAF.NUFIN ");
		sqlTGFFIN_EXC.appendSql(" WHERE ");
		sqlTGFFIN_EXC.appendSql(" \t\t(RAF.STATUS = 'A' AND RAF.TIPO = 'X' ");
		sqlTGFFIN_EXC.appendSql(" \t\tAND TGFFIN_EXC.CODCTABCOINT = ?)");

		sqlTGFFIN_EXC.addParameter(codConta);

		return sqlTGFFIN_EXC;
	}
}
