package br.com.meldaria.modelcore.comercial.nfse;

import br.com.meldaria.cluster.util.Log;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.comercial.CentralCabecalhoNota;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.comercial.EnvioEmailNotaHelper;
import br.com.meldaria.modelcore.comercial.ImpressaoNotaHelpper;
import br.com.meldaria.modelcore.comercial.nfse.enuns.ProvedoresNFSe;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Serviços da NFS-e usados pela central de notas: envio de lotes RPS e de substituição, cancelamento,
 * impressão, validações da geração e os cálculos usados pelos geradores (carga média tributária da Lei
 * da Transparência e quebras de linha da descrição).
 *
 * O XML de cada prefeitura é montado pelo GeradorXmlNfse do provedor do município. A transmissão ao
 * web service da prefeitura não é feita por nenhuma classe do programa: o envio e o cancelamento junto
 * ao provedor terminam com erro que nomeia o provedor configurado e a nota fica como estava.
 */
public class NFSeHelpper {

	/**
	 * TPEMISNFSE da nota emitida em lote RPS (o mesmo valor de ComercialUtils.ehLoteRPS). Essa nota não é
	 * transmitida à prefeitura pelo sistema.
	 */
	public static final Integer TIPO_EMISSAO_RPS = Integer.valueOf(2);

	/**
	 * Coluna do cadastro da cidade (TSICID) com o código do provedor da NFS-e do município, um dos
	 * valores de ProvedoresNFSe.
	 */
	private static final String CAMPO_PROVEDOR_CIDADE = "PROVEDORNFSE";

	/**
	 * STATUSNFSE da nota com a NFS-e aprovada pela prefeitura.
	 */
	private static final String STATUS_APROVADA = "A";

	private final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

	/**
	 * Notas tratadas como canceladas na última chamada de cancelarNotas.
	 */
	private int qtdNFSeCanceladas;

	public NFSeHelpper() {
	}

	/**
	 * Valor aproximado dos tributos do item (Lei da Transparência) na esfera pedida. O percentual vem da
	 * primeira origem acima de zero, na ordem usada na NF-e: empresa/produto (só quando o produto não é
	 * serviço), produto, grupo/ICMS/empresa e grupo do produto. Quando a origem tem percentual nacional,
	 * as esferas federal, estadual e municipal dão zero, como na NF-e, para o valor não ser contado duas
	 * vezes.
	 *
	 * @param valorBase base do cálculo; nulo usa a do item: VLRUNIT x QTDNEG - VLRDESC - VLRREPRED.
	 * @return o valor arredondado em 2 casas, ou zero sem item, produto ou percentual.
	 */
	public static BigDecimal calculaValorCargaTributaria(DynamicVO itemVO, DynamicVO produtoVO, TipoCargaMediaTributaria tipo, BigDecimal valorBase) throws Exception {
		if (itemVO == null || produtoVO == null || tipo == null) {
			return BigDecimal.ZERO;
		}

		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		BigDecimal codEmp = getCodigoEmpresaItem(itemVO, dwfFacade);
		DynamicVO grupoProdVO = produtoVO.asDymamicVO("GrupoProduto");
		DynamicVO empProdImpVO = null;
		DynamicVO grupoProdIcmsEmpVO = null;

		if (codEmp != null) {
			try {
				empProdImpVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("EmpresaProdutoImpostos",
						new Object[] { codEmp, produtoVO.asBigDecimal("CODPROD") });
			} catch (FinderException e) {
				// Ignorar -> registro não existe
			}
			if (grupoProdVO != null) {
				try {
					grupoProdIcmsEmpVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("GrupoProdutoIcmsEmpresa",
							new Object[] { codEmp, grupoProdVO.asBigDecimal("CODGRUPOPROD") });
				} catch (FinderException e) {
					// Ignorar -> registro não existe
				}
			}
		}

		// Empresa produto/imposto só vale para o que não é serviço.
		if ("S".equals(produtoVO.asString("USOPROD"))) {
			empProdImpVO = null;
		}

		DynamicVO[] origens = new DynamicVO[] { empProdImpVO, produtoVO, grupoProdIcmsEmpVO, grupoProdVO };
		BigDecimal percentual = BigDecimal.ZERO;

		for (DynamicVO origemVO : origens) {
			if (origemVO == null) {
				continue;
			}

			BigDecimal percNacional = origemVO.asBigDecimalOrZero(TipoCargaMediaTributaria.NACIONAL.getColuna());
			if (tipo == TipoCargaMediaTributaria.NACIONAL) {
				if (percNacional.signum() > 0) {
					percentual = percNacional;
					break;
				}
			} else {
				if (percNacional.signum() > 0) {
					// Com percentual nacional, as esferas separadas não se aplicam.
					return BigDecimal.ZERO;
				}
				if (temPercentualSeparado(origemVO)) {
					percentual = origemVO.asBigDecimalOrZero(tipo.getColuna());
					break;
				}
			}
		}

		if (percentual.signum() <= 0) {
			return BigDecimal.ZERO;
		}

		BigDecimal base = valorBase;
		if (base == null) {
			base = itemVO.asBigDecimalOrZero("VLRUNIT").multiply(itemVO.asBigDecimalOrZero("QTDNEG"))
					.subtract(itemVO.asBigDecimalOrZero("VLRDESC"))
					.subtract(itemVO.asBigDecimalOrZero("VLRREPRED"));
		}

		return base.multiply(percentual).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
	}

	private static boolean temPercentualSeparado(DynamicVO origemVO) {
		return origemVO.asBigDecimalOrZero(TipoCargaMediaTributaria.FEDERAL.getColuna()).signum() > 0
				|| origemVO.asBigDecimalOrZero(TipoCargaMediaTributaria.ESTADUAL.getColuna()).signum() > 0
				|| origemVO.asBigDecimalOrZero(TipoCargaMediaTributaria.MUNICIPAL.getColuna()).signum() > 0;
	}

	/**
	 * CODEMP do item; sem ele, o da nota do item.
	 */
	private static BigDecimal getCodigoEmpresaItem(DynamicVO itemVO, EntityFacade dwfFacade) throws Exception {
		BigDecimal codEmp = itemVO.asBigDecimal("CODEMP");
		if (codEmp == null && itemVO.asBigDecimal("NUNOTA") != null) {
			try {
				DynamicVO cabVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { itemVO.asBigDecimal("NUNOTA") });
				codEmp = cabVO.asBigDecimal("CODEMP");
			} catch (FinderException e) {
				// Item sem nota gravada: sem percentuais da empresa.
			}
		}
		return codEmp;
	}

	/**
	 * Trata as quebras de linha da descrição conforme o parâmetro
	 * "metodo.processamento.quebras.linha.descricao.nfse", com as mesmas regras do GeradorXmlNfse:
	 * EXCLUIR_CR troca CRLF por LF e o CR isolado por espaço; LINEARIZAR deixa tudo numa linha. Sem
	 * processamento, o texto volta como veio. Texto nulo volta nulo.
	 */
	public static String processaQuebrasLinhaDescricao(String descricao) throws Exception {
		if (descricao == null) {
			return null;
		}

		int processamento = MGECoreParameter.getParameterAsInt("metodo.processamento.quebras.linha.descricao.nfse");
		StringBuffer buf = new StringBuffer(descricao);

		switch (processamento) {
			case GeradorXmlNfse.ProcessamentoDescricaoNFSE.EXCLUIR_CR: {
				StringUtils.replaceString("\r\n", "\n", buf, true);
				StringUtils.replaceString("\r", " ", buf, true);
				StringUtils.replaceString("&#xD;", " ", buf, true);
				StringUtils.replaceString("&#13;", "\n", buf, true);
				break;
			}
			case GeradorXmlNfse.ProcessamentoDescricaoNFSE.LINEARIZAR: {
				StringUtils.replaceString("\r\n", " ", buf, true);
				StringUtils.replaceString("\r", " ", buf, true);
				StringUtils.replaceString("\n", " ", buf, true);
				StringUtils.replaceString("&#xD;", " ", buf, true);
				StringUtils.replaceString("&#13;", " ", buf, true);
				break;
			}
			default: {
				break;
			}
		}

		return buf.toString();
	}

	/**
	 * Verdadeiro quando o provedor da NFS-e da cidade da empresa é o e-Transparência. Empresa sem cidade
	 * ou cidade sem provedor dá falso.
	 */
	public static boolean isProvedorETransparencia(DynamicVO empresaVO) {
		Integer provedor = getProvedorEmpresa(empresaVO);
		return provedor != null && provedor.intValue() == ProvedoresNFSe.ETRANSPARENCIA.getValue().intValue();
	}

	/**
	 * Código do provedor (ProvedoresNFSe) configurado na cidade da empresa; nulo quando não há.
	 */
	private static Integer getProvedorEmpresa(DynamicVO empresaVO) {
		if (empresaVO == null) {
			return null;
		}
		DynamicVO cidadeVO = empresaVO.asDymamicVO("Cidade");
		if (cidadeVO == null || cidadeVO.asBigDecimal(CAMPO_PROVEDOR_CIDADE) == null) {
			return null;
		}
		return Integer.valueOf(cidadeVO.asBigDecimal(CAMPO_PROVEDOR_CIDADE).intValue());
	}

	/**
	 * Grava a mensagem no acompanhamento da nota (AcompanhamentoNota).
	 */
	public void registraAcompanhamentoNota(BigDecimal nuNota, StringBuilder mensagem) throws Exception {
		String ocorrencia = mensagem == null ? "" : mensagem.toString();
		ComercialUtils.addAcompanhamentoNota(nuNota, ocorrencia);
	}

	/**
	 * Gera o RPS de cada nota, na ordem da lista, pelo gerador do provedor do município e envia à
	 * prefeitura. Antes da geração, a nota substituta passa por validarGeracaoNotaSub e a nota que já
	 * tem status de NFS-e passa por validarGeracaoNota.
	 */
	public void enviarLoteNFSe(List<BigDecimal> notas) throws Exception {
		if (notas == null || notas.isEmpty()) {
			return;
		}

		int indiceRps = 1;
		for (BigDecimal nuNota : notas) {
			DynamicVO cabVO = buscarNotaNFSe(nuNota);

			if (cabVO.asBigDecimalOrZero("NUNOTASUB").signum() > 0) {
				validarGeracaoNotaSub(cabVO);
			}

			String statusNFSe = cabVO.asString("STATUSNFSE");
			if (statusNFSe != null && !"N".equals(statusNFSe)) {
				validarGeracaoNota(cabVO);
			}

			int provedor = getProvedorNota(cabVO);
			GeradorXmlNfse gerador = GeradorXmlNfse.getGeradorXmlNfse(provedor, cabVO);
			Document rps = gerador.gerarRPS(indiceRps++);

			transmitir(cabVO, provedor, "envio do lote RPS", rps);
		}
	}

	/**
	 * Gera e envia a substituição de cada nota substituta (nota com NUNOTASUB) da lista.
	 */
	public void enviarLoteSubstituicaoNFSe(Collection<BigDecimal> notas) throws Exception {
		if (notas == null || notas.isEmpty()) {
			return;
		}

		int indiceRps = 1;
		for (BigDecimal nuNota : notas) {
			DynamicVO cabVO = buscarNotaNFSe(nuNota);

			if (cabVO.asBigDecimalOrZero("NUNOTASUB").signum() <= 0) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_NFSE_SUB_01",
						new IllegalStateException("A nota " + nuNota + " não é uma nota substituta (sem NUNOTASUB)."));
			}

			validarGeracaoNotaSub(cabVO);

			int provedor = getProvedorNota(cabVO);
			GeradorXmlNfse gerador = GeradorXmlNfse.getGeradorXmlNfse(provedor, cabVO);
			Document substituicao = gerador.gerarSubstituicao(indiceRps++);

			transmitir(cabVO, provedor, "envio da substituição", substituicao);
		}
	}

	/**
	 * Prepara a impressão das notas: RPS quando a nota é de lote RPS e NFS-e quando está aprovada. Nota
	 * ainda não aprovada pela prefeitura não tem o que imprimir e fica de fora.
	 *
	 * @return o helper com as impressões solicitadas (vazio quando nenhuma nota pôde ser impressa).
	 */
	public ImpressaoNotaHelpper imprimeNFSe(List<BigDecimal> notas) throws Exception {
		ImpressaoNotaHelpper impressaoHelpper = new ImpressaoNotaHelpper();
		if (notas == null) {
			return impressaoHelpper;
		}

		for (BigDecimal nuNota : notas) {
			DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
			if (!ComercialUtils.ehLoteRPS(cabVO) && !STATUS_APROVADA.equals(cabVO.asString("STATUSNFSE"))) {
				continue;
			}

			impressaoHelpper.inicializaNota(nuNota);
			impressaoHelpper.imprimirNota();
		}

		return impressaoHelpper;
	}

	/**
	 * Cancela as NFS-e das notas junto à prefeitura. Nota sem NFS-e na prefeitura (lote RPS, nunca enviada,
	 * negada ou aguardando correção) não precisa de cancelamento no provedor e é contada como cancelada.
	 * Nota enviada e ainda sem retorno não pode ser cancelada: fica no acompanhamento e não é contada.
	 * Nota aprovada tem o pedido de cancelamento gerado e enviado ao provedor.
	 */
	public void cancelarNotas(Collection<BigDecimal> notas, String motivo) throws Exception {
		qtdNFSeCanceladas = 0;
		if (notas == null) {
			return;
		}

		for (BigDecimal nuNota : notas) {
			DynamicVO cabVO = buscarNotaNFSe(nuNota);
			String statusNFSe = StringUtils.getNullAsEmpty(cabVO.asString("STATUSNFSE"));

			if (ComercialUtils.ehLoteRPS(cabVO) || "".equals(statusNFSe) || "N".equals(statusNFSe)
					|| "D".equals(statusNFSe) || "V".equals(statusNFSe)) {
				qtdNFSeCanceladas++;
				continue;
			}

			if (!STATUS_APROVADA.equals(statusNFSe)) {
				registraAcompanhamentoNota(nuNota, new StringBuilder("A NFS-e não pode ser cancelada com o status '" + statusNFSe
						+ "': aguarde o retorno da prefeitura."));
				continue;
			}

			if (StringUtils.isEmpty(motivo)) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "CORE_NFSE_CANC_01",
						new IllegalArgumentException("Informe o motivo do cancelamento da NFS-e da nota " + nuNota + "."));
			}

			int provedor = getProvedorNota(cabVO);
			GeradorXmlNfse gerador = GeradorXmlNfse.getGeradorXmlNfse(provedor, cabVO);
			Document cancelamento = gerador.gerarCancelamento(motivo);

			transmitir(cabVO, provedor, "cancelamento", cancelamento);
			qtdNFSeCanceladas++;
		}
	}

	public int getQtdNFSeCanceladas() {
		return qtdNFSeCanceladas;
	}

	/**
	 * Envia os e-mails da TOP da nota quando a NFS-e é aprovada (na confirmação, as NFS-e não enviam
	 * e-mail). Vale a mesma regra do parceiro da confirmação: só quando ENVIPEDEMAILTOP está vazio ou é
	 * "A". As mensagens do envio vão para o acompanhamento da nota.
	 */
	public void enviarEmailNaConfirmacao(DynamicVO cabVO) throws Exception {
		if (cabVO == null) {
			return;
		}

		DynamicVO parceiroVO = cabVO.asDymamicVO("Parceiro");
		String envioPedNotaParceiro = parceiroVO == null ? null : parceiroVO.asString("ENVIPEDEMAILTOP");
		if (!StringUtils.isEmpty(envioPedNotaParceiro) && !"A".equals(envioPedNotaParceiro)) {
			return;
		}

		BigDecimal nuNota = cabVO.asBigDecimal("NUNOTA");
		EnvioEmailNotaHelper envioEmail = new EnvioEmailNotaHelper();
		envioEmail.inicializaNota(nuNota);
		envioEmail.enviarEmails();

		Collection<String> mensagens = envioEmail.getMensagens();
		if (mensagens != null && !mensagens.isEmpty()) {
			StringBuilder ocorrencia = new StringBuilder();
			for (String mensagem : mensagens) {
				if (ocorrencia.length() > 0) {
					ocorrencia.append("\n");
				}
				ocorrencia.append(mensagem);
			}
			registraAcompanhamentoNota(nuNota, ocorrencia);
		}
	}

	/**
	 * Depois da aprovação da nota substituta, cancela no sistema a nota substituída e põe na observação
	 * da substituta a referência à substituída.
	 */
	public void enviaNfseSubAposAprovacao(BigDecimal nuNota, BigDecimal nuNotaSub) throws Exception {
		if (BigDecimalUtil.isNullOrZero(nuNotaSub)) {
			return;
		}

		PersistentLocalEntity cabEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota", new Object[] { nuNota });
		DynamicVO cabVO = (DynamicVO) cabEntity.getValueObject();

		String motivoCancSubstNFSe = cabVO.asString("Empresa.Cidade.MOTCANCSUBNFSE");
		boolean gerarNumNfseNaObservacao = cabVO.asBoolean("Empresa.Cidade.GERNUNFSEINFCPM");

		String motivoSubstituida;
		if (StringUtils.isNotEmpty(motivoCancSubstNFSe)) {
			motivoSubstituida = motivoCancSubstNFSe;
		} else if (gerarNumNfseNaObservacao && cabVO.asString("NUMNFSE") != null) {
			motivoSubstituida = "Esta nota fiscal foi substituida pela nota fiscal de numero " + cabVO.asString("NUMNFSE");
		} else {
			motivoSubstituida = "Esta nota fiscal foi substituida pela nota de Nr.unico " + nuNota;
		}

		DynamicVO cabSubVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNotaSub });
		String numeroSubstituida = gerarNumNfseNaObservacao && cabSubVO.asString("NUMNFSE") != null ? cabSubVO.asString("NUMNFSE") : nuNotaSub.toString();

		cancelarNotaSubstituida(nuNotaSub, AuthenticationInfo.getCurrent().getUserID(), motivoSubstituida);

		String mensagemSubstituicao = "Esta nota fiscal substitui a de Nr. " + numeroSubstituida;
		String observacao = cabVO.asString("OBSERVACAO");
		if (observacao == null || observacao.indexOf(mensagemSubstituicao) < 0) {
			cabVO.setProperty("OBSERVACAO", mensagemSubstituicao + (observacao != null ? "\n" + observacao : ""));
			cabEntity.setValueObject((EntityVO) cabVO);
		}
	}

	/**
	 * Valida a nota substituta antes da geração: a nota substituída tem de ser NFS-e aprovada de cidade
	 * com substituição, dentro do prazo da cidade, sem outra substituta, e a cadeia de substituições não
	 * pode ter chegado ao máximo da cidade. Nota sem NUNOTASUB não é validada.
	 */
	public void validarGeracaoNotaSub(DynamicVO cabVO) throws Exception {
		BigDecimal nuNotaSub = cabVO.asBigDecimalOrZero("NUNOTASUB");
		if (nuNotaSub.signum() <= 0) {
			return;
		}

		ValidadorSubstituicaoNFSe validador = new ValidadorSubstituicaoNFSe();

		DynamicVO notaSubstituidaVO;
		try {
			notaSubstituidaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNotaSub });
		} catch (FinderException e) {
			// A substituída já cancelada pela substituição (reenvio da substituta, por exemplo depois de
			// correção) só conta na cadeia de substituições.
			Collection<DynamicVO> canceladas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("NotaCancelada", "this.NUNOTA = ?", new Object[] { nuNotaSub }));
			if (canceladas == null || canceladas.isEmpty()) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_NFSE_SUB_02",
						new IllegalStateException("A nota substituída " + nuNotaSub + " da nota " + cabVO.asBigDecimal("NUNOTA") + " não foi encontrada."));
			}
			validador.validNumeroMaximoDeSubstituicoesNaoFoiAtingido(cabVO);
			return;
		}

		validador.validaSeEhNFSe(notaSubstituidaVO);
		validador.validaSeCidadePossuiSubstituicao(notaSubstituidaVO);
		validador.validaSeNotaFoiAprovada(notaSubstituidaVO);
		validador.validaSePrazoDeSubstituicaoNaoFoiAtingido(notaSubstituidaVO);
		validador.validNumeroMaximoDeSubstituicoesNaoFoiAtingido(cabVO);

		Collection<DynamicVO> substitutas = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("CabecalhoNota",
				"this.NUNOTASUB = ? AND this.NUNOTA <> ?", new Object[] { nuNotaSub, cabVO.asBigDecimal("NUNOTA") }));
		if (substitutas != null && !substitutas.isEmpty()) {
			DynamicVO outraVO = substitutas.iterator().next();
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_NFSE_SUB_03",
					new IllegalStateException("A nota " + nuNotaSub + " já foi substituída pela nota " + outraVO.asBigDecimal("NUNOTA") + "."));
		}
	}

	/**
	 * Valida se a nota pode gerar o RPS: empresa emissora de NFS-e, TOP de NFS-e, status que permite
	 * gerar lote (nem aguardando autorização, nem aprovada, nem negada) e sem liberação de limite
	 * pendente. Os avisos do ValidadorNFSe vão juntos na mensagem do erro.
	 */
	public void validarGeracaoNota(DynamicVO cabVO) throws Exception {
		ValidadorNFSe validador = new ValidadorNFSe();
		validador.setLoteNFEs(Collections.singletonList(cabVO));
		validador.executaTriagem();

		Map<String, String> avisos = validador.gerarAvisos();
		if (!avisos.isEmpty()) {
			StringBuilder mensagem = new StringBuilder();
			for (String aviso : avisos.values()) {
				if (mensagem.length() > 0) {
					mensagem.append("\n");
				}
				mensagem.append(aviso);
			}
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_NFSE_GER_01", new IllegalStateException(mensagem.toString()));
		}
	}

	/**
	 * Cancela no sistema a nota substituída: a prefeitura já a cancelou ao aprovar a substituta, por
	 * isso não há pedido de cancelamento ao provedor. Falha do cancelamento vira erro.
	 */
	public void cancelarNotaSubstituida(BigDecimal nuNotaSub, BigDecimal codUsu, String motivo) throws Exception {
		CentralCabecalhoNota.CancelamentoNotaCtx cancelCtx = new CentralCabecalhoNota.CancelamentoNotaCtx(codUsu, motivo);
		CentralCabecalhoNota central = new CentralCabecalhoNota();
		Element resultado = central.cancelarNotasNoSistemaSubstitutivas(nuNotaSub, cancelCtx);

		String total = resultado.getAttributeValue("totalNotasCanceladas");
		if (total == null || Integer.parseInt(total.trim()) < 1) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_NFSE_SUB_04",
					new IllegalStateException("A nota substituída " + nuNotaSub + " não foi cancelada. Veja o acompanhamento da nota."));
		}
	}

	/**
	 * Verdadeiro quando a cidade do município (CODMUNFIS) tem substituição de NFS-e com modelo próprio
	 * de substituição (TEMSUBSTITNFSE e NFSETEMPLATESUBST "S"), o caso em que a substituição vai num lote
	 * próprio.
	 */
	public boolean usaSubstituicaoEspecifica(int codigoMunicipio) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) FROM TSICID CID ");
			sql.appendSql("WHERE CID.CODMUNFIS = :CODMUNFIS ");
			sql.appendSql("AND CID.TEMSUBSTITNFSE = 'S' ");
			sql.appendSql("AND CID.NFSETEMPLATESUBST = 'S' ");
			sql.setNamedParameter("CODMUNFIS", BigDecimal.valueOf(codigoMunicipio));
			rs = sql.executeQuery();
			return rs.next() && rs.getInt(1) > 0;
		} finally {
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	private DynamicVO buscarNotaNFSe(BigDecimal nuNota) throws Exception {
		DynamicVO cabVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoNota", new Object[] { nuNota });
		if (!ComercialUtils.ehNFSE(cabVO)) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_NFSE_GER_02",
					new IllegalStateException("A nota " + nuNota + " não está configurada para ser NFS-e."));
		}
		return cabVO;
	}

	/**
	 * Provedor da cidade da empresa da nota; sem provedor configurado, erro que nomeia a configuração.
	 */
	private int getProvedorNota(DynamicVO cabVO) {
		Integer provedor = getProvedorEmpresa(cabVO.asDymamicVO("Empresa"));
		if (provedor == null) {
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_NFSE_PROV_01",
					new IllegalStateException("Provedor de NFS-e não configurado para o município " + cabVO.asString("Empresa.Cidade.NOMECID")
							+ " (" + cabVO.asBigDecimal("Empresa.Cidade.CODMUNFIS") + "): informe o provedor no cadastro da cidade (TSICID."
							+ CAMPO_PROVEDOR_CIDADE + ")."));
		}
		return provedor.intValue();
	}

	/**
	 * Envio do documento ao web service da prefeitura. Nenhuma classe do programa faz essa transmissão:
	 * o documento já foi gerado e validado, e a operação termina com erro que nomeia o provedor do
	 * município. Nada é gravado na nota.
	 */
	private void transmitir(DynamicVO cabVO, int provedor, String operacao, Document documento) {
		String nomeProvedor = String.valueOf(provedor);
		for (ProvedoresNFSe p : ProvedoresNFSe.values()) {
			if (p.getValue().intValue() == provedor) {
				nomeProvedor = p.name() + " (" + provedor + ")";
				break;
			}
		}

		Log.error("NFS-e " + operacao + " da nota " + cabVO.asBigDecimal("NUNOTA") + ": documento " + documento.getRootElement().getName()
				+ " gerado; sem cliente de web service para o provedor " + nomeProvedor);

		throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_NFSE_PROV_02",
				new IllegalStateException("NFS-e da nota " + cabVO.asBigDecimal("NUNOTA") + ": " + operacao + " não realizado. O provedor "
						+ nomeProvedor + " do município " + cabVO.asBigDecimal("Empresa.Cidade.CODMUNFIS") + " (TSICID." + CAMPO_PROVEDOR_CIDADE
						+ ") não tem cliente de web service neste sistema; a prefeitura não foi contactada."));
	}
}
