package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.modelcore.util.EmptyDataSourceException;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionIterator;
import com.meldaria.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;

public class BoletoHelper {
	private static EntityFacade dwfEntityFacade;

	private ConfiguracaoBoleto configBoleto;

	private DynamicVO cabVO;
	private DynamicVO contaBancariaVO = null;
	private DynamicVO filaImpressaoVO = null;
	private DynamicVO finVO = null;

	private boolean isBoletoVendaMais = false;

    private void adicionaPDFNota(BigDecimal nuNota, BoletosAnexo anexos) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			if (BigDecimalUtil.isEmpty(nuNota))
				return;
			ImpressaoNotaHelpper impressaoNotaHelpper = new ImpressaoNotaHelpper();
			impressaoNotaHelpper.setIgnorarCopias(true);
			impressaoNotaHelpper.inicializaNota(nuNota);
			impressaoNotaHelpper.validacoesImpressaoNota();
			Collection<DynamicVO> tsiAtaVOs = impressaoNotaHelpper.gerarJasperPrintAnexo();

			if (!tsiAtaVOs.isEmpty()) {
				DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota",
						new Object[] { nuNota });
				// Only the first attachment returned is exported.
				DynamicVO tsiAtaVO = (DynamicVO) tsiAtaVOs.iterator().next();
				byte[] jasperPrintAsByteArray = tsiAtaVO.asBlob("CONTEUDO");
				String numeroNota = null;
				// The NFS-e number is preferred. A missing NUMNOTA becomes "0".
				if (StringUtils.getEmptyAsNull(cabVO.asString("NUMNFSE")) != null) {
					numeroNota = cabVO.asString("NUMNFSE");
				} else {
					numeroNota = cabVO.asBigDecimalOrZero("NUMNOTA").toString();
				}

				JasperPrint jp = null;
				// An already built JasperPrint is used directly. Otherwise it is deserialized from
				// the CONTEUDO blob.
				if (tsiAtaVO.containsProperty("JASPERPRINT")) {
					jp = (JasperPrint) tsiAtaVO.getProperty("JASPERPRINT");
				} else {
					jp = (JasperPrint) new ObjectInputStream(new ByteArrayInputStream(jasperPrintAsByteArray))
							.readObject();
				}

				DynamicVO relVO = null;
				if (impressaoNotaHelpper.getNumeroRelatorioFormatado() != null)
					relVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio",
							new Object[] { impressaoNotaHelpper.getNumeroRelatorioFormatado() });

				String prefixoAnexo = null;
				if ((relVO != null) && (StringUtils.getEmptyAsNull(relVO.asString("PREFIXOANEXO")) != null))
					prefixoAnexo = relVO.asString("PREFIXOANEXO").replaceAll(" ", "_");

				anexos.addNota(JasperExportManager.exportReportToPdf(jp), numeroNota, nuNota, prefixoAnexo);

				// ADD ADICIONAIS DA NOTA
				if ((relVO != null) && (relVO.asInt("NURFEDEPENDENTE") > 0)) {
					jdbc = dwfEntityFacade.getJdbcWrapper();
					jdbc.openSession();
					// One session, connection and parameter map serve every dependent report in
					// the chain.
					Map<String, Object> parameters = buildMapParameters(jdbc.getConnection());
					parameters.put("NUNOTA", nuNota);

					// Follows the NURFEDEPENDENTE chain one report at a time and stops at the
					// first report whose dependent is zero or less.
					while (relVO.asInt("NURFEDEPENDENTE") > 0) {
						relVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Relatorio",
								new Object[] { relVO.asBigDecimal("NURFEDEPENDENTE") });

						Report modeloImpressao = ReportManager.getInstance().getReport(relVO.asBigDecimal("NURFE"),
								dwfEntityFacade);

						jp = modeloImpressao.buildJasperPrint(parameters, jdbc.getConnection());
						// Dependent reports with no pages are not attached.
						if (jp.getPages().size() > 0) {
							// For example, DESCRICAO "Guia Remessa" and note "123" give
							// "Guia_Remessa_123".
							prefixoAnexo = relVO.asString("DESCRICAO").replaceAll(" ", "_") + "_" + numeroNota;
							anexos.addOutrosRelatorios(prefixoAnexo, JasperExportManager.exportReportToPdf(jp));
						}
					}
				}
			}
		} catch (Exception e) {
			// A note whose report has no data adds no PDF and does not fail the boleto. Every
			// other error is rethrown.
			if (ExceptionIterator.isCausedBy(e, EmptyDataSourceException.class)) {
				return;
			} else {
				throw e;
			}
		} finally {
			// jdbc is only opened when dependent reports exist, and this runs on every exit,
			// including the early returns.
			JdbcWrapper.closeSession(jdbc);
		}
	}


	/**
	 * Gerar boleto por nota, utilizando configuração padrão
	 * 
	 * @param nuNota - Nota
	 * @throws Exception Exception
	 */
	public void gerarBoletoPorNota(BigDecimal nuNota) throws Exception {
		gerarBoletoPorNota(nuNota, false, null);
	}

	/**
	 * Gerar boleto com configuração de boleto personalizada.
	 * 
	 * @param nuNota - Nota
	 * @param configuracaoBoleto - Instância da classe ConfiguracaoBoleto
	 * @throws Exception Exception
	 */
	public void gerarBoletoPorNota(BigDecimal nuNota, ConfiguracaoBoleto configuracaoBoleto) throws Exception {
		gerarBoletoPorNota(nuNota, false, configuracaoBoleto);
	}

	public void gerarBoletoPorNota(BigDecimal nuNota, boolean ehPedidoWeb) throws Exception {
		gerarBoletoPorNota(nuNota, ehPedidoWeb, null);
	}

	public ImpressaoBoleto gerarBoletoPorNota(BigDecimal nuNota, boolean ehPedidoWeb, ConfiguracaoBoleto configuracaoBoleto)
			throws Exception {
		if(configuracaoBoleto == null){
			configBoleto = new ConfiguracaoBoleto();
		}
		else{
			configBoleto = configuracaoBoleto;
		}
		// This is forced on even when the caller passes its own configuration, and it changes that
		// object.
		configBoleto.usaContaBcoFinanceiros = true;
		inicializaNota(nuNota);
		
		if (cabVO != null && "S".equals(cabVO.asString("AGRUPFINNOTA"))) {
			// A header with AGRUPFINNOTA "S" produces no boleto here, and null is returned.
			return null;
		}
		
		boolean boletoVendaMais = (Boolean) MGECoreParameter.getParameter("br.com.meldaria.impressao.boleto.venda.mais");
		JapeWrapper cabDAO = JapeFactory.dao("CabecalhoNotaVendaMais");
		// This local hides the cabVO field and only tells whether a Venda Mais row exists for the
		// note.
		DynamicVO cabVO = cabDAO.findOne("NUNOTA  = ?", nuNota);
		// This sets the helper's flag. gerarBoleto(ConfiguracaoBoleto, boolean, boolean) checks
		// configBoleto.isBoletoVendaMais instead.
		isBoletoVendaMais = (cabVO != null && boletoVendaMais) ? true : false;
		
		validacoesImpressaoBoleta(true, ehPedidoWeb);
		return gerarBoleto();
	}
	
	private void validaTipoTitulo(BigDecimal tipoTitulo) throws Exception {
		DynamicVO titVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoTitulo",
				new Object[] { tipoTitulo });
		// Only "N" rejects. Null or any other value passes.
		if ("N".equals(titVO.asString("ATIVO")))
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01375", new Exception("Tipo de título '"
					+ titVO.asInt("CODTIPTIT") + "-" + titVO.asString("DESCRTIPTIT") + "' não está ativo."));
	}	

	private void validarGeracaoBoletoGrafico() throws Exception {
		// An explicit title type in the configuration replaces the per-financeiro check. Null or
		// zero means each selected financeiro's CODTIPTIT is checked.
		if (configBoleto.tipoTitulo != null && configBoleto.tipoTitulo.intValue() > 0)
			validaTipoTitulo(configBoleto.tipoTitulo);
		else {
			Iterator<?> ite = configBoleto.financeirosSelecionados.iterator();
			while (ite.hasNext()) {
				DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
						new Object[] { (BigDecimal) ite.next() });
				validaTipoTitulo(finVO.asBigDecimal("CODTIPTIT"));
			}
		}

		boolean paramBolContaFin = (Boolean) MGECoreParameter.getParameter("fin.gerar.boleto.apenas.conta.financeiro");
		// The account check applies only when gerarBoleto loaded contaBancariaVO, which requires
		// gerarNumeroBoleto and a nonzero codCtaBcoInt.
		if (paramBolContaFin && contaBancariaVO != null) {
			Iterator<?> ite = configBoleto.financeirosSelecionados.iterator();
			while (ite.hasNext()) {
				DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
						new Object[] { (BigDecimal) ite.next() });
				if (paramBolContaFin && finVO.asInt("CODCTABCOINT") != contaBancariaVO.asInt("CODCTABCOINT"))
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01376", new Exception(
							"Conta bancária do título diferente da conta bancária '"
									+ contaBancariaVO.asInt("CODCTABCOINT") + "-"
									+ contaBancariaVO.asString("DESCRICAO") + "' para gerar nosso número."));
			}
		}
	}

	/**
	 * Gerar boleto de acordo com a configuração informada, inicializando
	 * antes a nota do cabeçalho quando houver.
	 * @param configuracaoBoleto
	 * @param cabVO
	 * @throws Exception
	 */
	public void gerarBoletoAgrupado(ConfiguracaoBoleto configuracaoBoleto, DynamicVO cabVO) throws Exception {
		BigDecimal nuNota = cabVO.asBigDecimalOrZero("NUNOTA");
		
		// A header without NUNOTA reads as zero and skips note initialization.
		if (nuNota.compareTo(BigDecimal.ZERO) > 0)
			inicializaNota(nuNota);
		
		gerarBoleto(configuracaoBoleto, true, true);
	}

	/**
	 * Gerar boleto de acordo com a configuração informada.
	 * @param configuracaoBoleto
	 * @throws Exception
	 */
	public ImpressaoBoleto gerarBoletoHibridoSemEnvioMS(ConfiguracaoBoleto configuracaoBoleto) throws Exception {
		return gerarBoleto(configuracaoBoleto, true, true);
	}

	/**
	 * Gerar boleto de acordo com a configuração informada.
	 * @param configuracaoBoleto
	 * @throws Exception
	 */
	public void gerarBoleto(ConfiguracaoBoleto configuracaoBoleto) throws Exception {
		gerarBoleto(configuracaoBoleto, true, true);
	}
	
	public ImpressaoBoleto gerarBoleto(ConfiguracaoBoleto configuracaoBoleto, boolean validarGeracao, boolean carregarFilaImpressao) throws Exception {
		if (configuracaoBoleto == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01377", new Exception("Erro Interno! Configuração Boleto nula!"));

		configBoleto = configuracaoBoleto;
		if (configBoleto.financeirosSelecionados.isEmpty())
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01378",
					new Exception("Financeiros não encontrados para imprimir boleta!"));

		// Rejects the whole batch if any selected title belongs to a Venda Mais note without an
		// operation code.
		if (configBoleto.isBoletoVendaMais && !validarImpressaoBoletoVendaMais(configBoleto.financeirosSelecionados))
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E07757", new Exception("Alguns dos boletos selecionados não foram gerados. A Operação de Crédito Venda Mais deste(s) boleto(s) ainda não foi aprovada. Acesse a opção 'Ver Acompanhamentos' do Portal de Vendas para ver detalhes."));		

		if (configBoleto.gerarNumeroBoleto && configBoleto.codCtaBcoInt != null
				&& configBoleto.codCtaBcoInt.intValue() != 0) {
			// This must run before validarGeracaoBoletoGrafico, which compares titles against this
			// account.
			contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria",
					configBoleto.codCtaBcoInt);
			if (configuracaoBoleto.isBoletoRapido())
				configuracaoBoleto.codBco = contaBancariaVO.asBigDecimal("CODBCO");
		}

		if (validarGeracao)
			validarGeracaoBoletoGrafico();

		if (carregarFilaImpressao)
			filaImpressaoVO = ImpressaoUtils.getFilaImpressao(dwfEntityFacade);

		return gerarBoleto();
	}

	private Boolean validarImpressaoBoletoVendaMais(Collection<BigDecimal> financeiros) throws Exception {
		for (BigDecimal nufin : financeiros) {
			PersistentLocalEntity entityFinVO = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nufin);
			// The finVO field is left holding the last financeiro inspected.
			finVO = (DynamicVO) entityFinVO.getValueObject();
			BigDecimal nuNota = finVO.asBigDecimal("NUNOTA");
			if(nuNota != null) {
				JapeWrapper cabDAO = JapeFactory.dao("CabecalhoNotaVendaMais");
				DynamicVO cabVO = cabDAO.findOne("NUNOTA  = ?", nuNota);
				// Notes without a Venda Mais row, and financeiros without NUNOTA, pass.
				if (cabVO != null && cabVO.asString("CODOPERACAOVENDAMAIS") == null)
					return false;
			} 
		}
		return true;
	}	
	
	private void preencheTotaisAgrupamento(Map<BigDecimal, BigDecimal> totaisAgrupamento, BigDecimal nufin,
			double vlrTotBoleto) throws Exception {
		Map.Entry<?, ?> entry;
		BigDecimal nunico, vlrBoleto;
		Iterator<?> ite = totaisAgrupamento.entrySet().iterator();
		while (ite.hasNext()) {
			entry = (Map.Entry<?, ?>) ite.next();
			nunico = (BigDecimal) entry.getKey();
			vlrBoleto = (BigDecimal) entry.getValue();
			// Fills only the entries still null, other than the one for nufin, with the boleto
			// total. For example, with {10: null, 11: null, 12: 5.00}, nufin 10 and total 30.0,
			// only 11 becomes 30.0. Keys are compared by intValue.
			if (nunico.intValue() != nufin.intValue() && vlrBoleto == null) {
				totaisAgrupamento.put(nunico, BigDecimal.valueOf(vlrTotBoleto));
			}
		}
	}

}
