package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

public class ConferenciaHelper {

	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private DynamicVO configConferenciaVO;
	private DynamicVO cabVO;
	private boolean usaLiberacaoLimites;

	private static final Map<String, String> DESCRICAO_STATUS = new HashMap<String, String>();

	/**
	 * Remove o produto divergente da conferência informada, pela sequência.
	 */
	public void removerProdutoDivergenteForaPedido(BigDecimal nuConf, BigDecimal sequencia) throws Exception {
		// Filtering on both NUCONF and SEQUENCIA removes only that one divergent line, not the
		// whole conference's divergences.
		FinderWrapper findProdutoDivergente = new FinderWrapper(
				"ProdutoDivergente",
				" this.NUCONF = ? AND this.SEQUENCIA = ? ");
		findProdutoDivergente.setFinderArguments(new Object[] { nuConf, sequencia });
		dwfEntityFacade.removeByCriteria(findProdutoDivergente);
	}

	/**
	 * <br>Objetivo: Recuperar a lista de produtos conferidos cuja quantidade
	 * ainda não foi totalmente incluída em volumes, com a quantidade restante.
	 */
	public Element getProdutosSemVolume() throws Exception {

		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		NativeSql sql = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.loadSql(this.getClass(), "ConferenciaHelper_produtosDisponiveis.sql");
			sql.setNamedParameter("NUCONF", cabVO.asBigDecimal("NUCONFATUAL"));
			rs = sql.executeQuery();

			Element produtos = new Element("produtos");
			while (rs.next()) {
				// Null quantities count as zero. With 5 checked and 3 already in volumes, RESTANTE
				// is 2. Products fully placed in volumes, or with more in volumes than checked,
				// are skipped.
				BigDecimal diferenca = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDCONFERIDA")).subtract(
						BigDecimalUtil.getValueOrZero(rs.getBigDecimal("QTDVOLUME")));

				// The comparison goes through a double, but the value written to RESTANTE keeps
				// the exact BigDecimal.
				if (diferenca.doubleValue() > 0) {
					Element produto = new Element("produto");
					DynamicVO produtoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto",
							new Object[] { rs.getBigDecimal("CODPROD") });

					XMLUtils.addCDATAContentElement(produto, "CODPROD", produtoVO.asBigDecimal("CODPROD").toString());
					XMLUtils.addCDATAContentElement(produto, "DESCRPROD", StringUtils.getNullAsEmpty(produtoVO.asString("DESCRPROD")));
					XMLUtils.addCDATAContentElement(produto, "COMPLDESC", StringUtils.getNullAsEmpty(produtoVO.asString("COMPLDESC")));
					XMLUtils.addCDATAContentElement(produto, "CODVOL", rs.getString("CODVOL"));
					XMLUtils.addCDATAContentElement(produto, "CODBARRA", StringUtils.getNullAsEmpty(rs.getString("CODBARRA")));
					XMLUtils.addCDATAContentElement(produto, "CONTROLE", rs.getString("CONTROLE"));
					XMLUtils.addCDATAContentElement(produto, "RESTANTE", diferenca.toString());

					produtos.addContent(produto);
				}
			}
			return produtos;

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * <br>
	 * Objetivo: Recuperar a lista de produtos conferidos, com a quantidade
	 * conferida, a quantidade do pedido e a diferença entre elas.
	 *
	 * @return Elemento produtos, contendo os produtos conferidos.
	 * @throws Exception
	 */
	public Element getDetalhesConferencia() throws Exception {

		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			Collection<InfoProdutoConferencia> lista = getListaProdutosConferidos(jdbc, true);
			Iterator<InfoProdutoConferencia> iteProds = lista.iterator();
			Element produtos = new Element("produtos");
			while (iteProds.hasNext()) {
				InfoProdutoConferencia prod = iteProds.next();
				Element produto = new Element("produto");

				// Rows without a lot (CONTROLE is a single space) whose checked quantity equals
				// the ordered one are left out. Rows with a lot are always listed, even when they
				// match.
				if (" ".equals(prod.controle) && prod.qtdConf.compareTo(prod.qtdPedido) == 0)
					continue;

				BigDecimal qtdConf = BigDecimalUtil.getValueOrZero(prod.qtdConf);
				BigDecimal qtdPed = BigDecimalUtil.getValueOrZero(prod.qtdPedido);

				XMLUtils.addCDATAContentElement(produto, "CODPROD", prod.codProd.toString());
				XMLUtils.addCDATAContentElement(produto, "DESCRPROD", StringUtils.getNullAsEmpty(prod.descricaoProduto));
				XMLUtils.addCDATAContentElement(produto, "CONTROLE", prod.controle);
				XMLUtils.addCDATAContentElement(produto, "QTDCONFERIDA", qtdConf.toString());
				XMLUtils.addCDATAContentElement(produto, "QTDPEDIDO", qtdPed.toString());
				// DIFERENCA is ordered minus checked, so 10 ordered and 7 checked gives 3.
				// Over-checking gives a negative value, for example 10 and 12 gives -2.
				XMLUtils.addCDATAContentElement(produto, "DIFERENCA", qtdPed.subtract(qtdConf).toString());

				produtos.addContent(produto);
			}
			return produtos;

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * <br>
	 * Objetivo: Verificar se a conferência atual é uma recontagem de outra
	 * conferência.
	 *
	 * @return Boolean <b>true</b> se a conferência atual possui uma
	 * conferência original, caso contrário <b>false</b>.
	 * @throws Exception
	 */
	public boolean isRecontagem() throws Exception {

		DynamicVO conferenciaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoConferencia",
				new Object[] { cabVO.asBigDecimal("NUCONFATUAL") });
		// The current conference is a recount exactly when it records an original conference
		// (NUCONFORIG).
		return (conferenciaVO.asBigDecimal("NUCONFORIG") != null);
	}

	public boolean isConferenciaEntrada() throws Exception {

		// TIPMOV "O" or "C" counts as an incoming conference. Any other value, including null,
		// does not.
		return Arrays.asList(new String[] { "O", "C" }).contains(cabVO.asString("TIPMOV"));
	}

	/**
	 * <br>
	 * Objetivo: Verificar se existe algum produto da nota em que a quantidade
	 * conferida é menor que a quantidade faturada na nota.
	 *
	 * @return Boolean: <b>true</b> se existe algum produto que a quantidade
	 * conferida é menor que a quantidade faturada, caso contrário
	 * <b>false</b>.
	 *
	 * @throws Exception
	 */
	public boolean existeConferenciaHaMenor() throws Exception {

		boolean result = false;

		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Collection<InfoProdutoConferencia> lista = getListaProdutosDivergentes(jdbc, false);
			Iterator<InfoProdutoConferencia> ite = lista.iterator();
			InfoProdutoConferencia info;
			while (ite.hasNext()) {
				info = ite.next();
				// True when some product has more ordered than checked. The loop stops at the
				// first such product, and an empty list gives false.
				if (info.qtdPedido.compareTo(info.qtdConf) > 0) {
					result = true;
					break;
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return result;
	}

	/**
	 * <br>
	 * Objetivo: Verificar se existe algum produto da nota em que a quantidade
	 * conferida é maior que a quantidade faturada na nota.
	 *
	 * @return Boolean: <b>true</b> se existe algum produto em que a quantidade
	 * conferida é maior que a quantidade faturada, caso contrário
	 * <b>false</b>.
	 *
	 * @throws Exception
	 */
	public boolean existeConferenciaHaMaior() throws Exception {
		boolean result = false;

		JdbcWrapper jdbc = null;
		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			Collection<InfoProdutoConferencia> lista = getListaProdutosDivergentes(jdbc, false);
			Iterator<InfoProdutoConferencia> ite = lista.iterator();
			InfoProdutoConferencia info;
			while (ite.hasNext()) {
				info = ite.next();
				// True when some product has more checked than ordered. This is the mirror of the
				// comparison in existeConferenciaHaMenor.
				if (info.qtdPedido.compareTo(info.qtdConf) < 0) {
					result = true;
					break;
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
		return result;
	}

	/**
	 * <br>
	 * Objetivo: Auxiliar para tirar a contagem de quantas foram as recontagens
	 * de uma conferência. Uma vez que para multi-recontagem, ele terá de
	 * retornar a quantidade de recontagens que ele percorreu para encontrar a
	 * conferência principal.
	 *
	 * @return Quantidade de recontgens.
	 * @throws Exception
	 */
	public int getQtdRecontagens() throws Exception {
		return getQtdRecontagens(cabVO.asBigDecimal("NUCONFATUAL"));
	}

	/**
	 * <br>Método auxiliar de <b>getQtdRecontagens()</b>
	 *
	 * @throws Exception
	 */
	private int getQtdRecontagens(BigDecimal nuConf) throws Exception {

		// The count starts at 1 for the given conference, and each NUCONFORIG link adds one. If C
		// recounts B and B recounts A, the result for C is 3. Recursion depth equals the chain
		// length.
		int result = 1;

		DynamicVO confVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("CabecalhoConferencia",
				new Object[] { nuConf });

		if (confVO.asBigDecimal("NUCONFORIG") != null) {
			result += getQtdRecontagens(confVO.asBigDecimal("NUCONFORIG"));
		}

		return result;
	}

	public Element getProdutosExcluidosConferencia() throws Exception {

		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		NativeSql sql = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.loadSql(this.getClass(), "ConferenciaHelper_sqlProdutosExcluidosConf.sql");
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			sql.setNamedParameter("NUCONF", cabVO.asBigDecimal("NUCONFATUAL"));
			rs = sql.executeQuery();

			Element produtos = new Element("produtos");
			while (rs.next()) {
				// Only products with a remaining quantity above zero are listed. QTDVOLUMES always
				// starts at zero.
				if (rs.getDouble("QTDRESTANTE") > 0) {
					Element produto = new Element("produto");

					XMLUtils.addCDATAContentElement(produto, "CODPROD", rs.getBigDecimal("CODPROD").toString());
					XMLUtils.addCDATAContentElement(produto, "DESCRPROD", StringUtils.getNullAsEmpty(rs.getString("DESCRPROD")));
					XMLUtils.addCDATAContentElement(produto, "CONTROLE", rs.getString("CONTROLE"));
					XMLUtils.addCDATAContentElement(produto, "QTDRESTANTE", rs.getBigDecimal("QTDRESTANTE").toString());
					XMLUtils.addCDATAContentElement(produto, "CODVOL", rs.getString("CODVOL"));
					XMLUtils.addCDATAContentElement(produto, "COMPLDESC", StringUtils.getNullAsEmpty(rs.getString("COMPLDESC")));
					XMLUtils.addCDATAContentElement(produto, "QTDVOLUMES", BigDecimal.ZERO);

					produtos.addContent(produto);
				}
			}
			// The result set is closed here and again in the finally block, so an exception during
			// reading still releases it.
			rs.close();
			return produtos;

		} finally {
			NativeSql.releaseResources(sql);
			JdbcUtils.closeResultSet(rs);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public boolean possuiApenasProdutosExcluidosConf() throws Exception {
		JdbcWrapper jdbc = null;
		boolean result = false;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql sql = new NativeSql(jdbc);
			sql.loadSql(this.getClass(), "ConferenciaHelper_sqlVerificaProdutosExcluidosConf.sql");
			sql.setNamedParameter("NUNOTA", cabVO.asBigDecimal("NUNOTA"));
			ResultSet rs = sql.executeQuery();
			while (rs.next()) {
				// The result is true as soon as one row has a remaining quantity above zero. No
				// rows gives false.
				if (rs.getDouble("QTDRESTANTE") > 0) {
					result = true;
					break;
				}
			}
			rs.close();

			return result;

		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * <br>
	 * Objetivo: Reprocessar a conferência, de acordo com o status da mesma:<br>
	 * "D" - Verifica se a conferência foi finalizada e, nesse caso, atualiza o
	 * status para "F", ou para "Z" quando a formação de volumes for "D".<br>
	 * "C" - Faz um reprocessamento parcial, regerando a demanda para a nota.
	 *
	 * @throws Exception
	 */
	public String reprocessarConferencia() throws Exception {
		String status = getStatusConferenciaAtual();

		// Only statuses "D" and "C" can be reprocessed. Any other status, null included, raises
		// CORE_E01308. A status missing from DESCRICAO_STATUS is printed as null in the message.
		if (!"D".equals(status) && !"C".equals(status)) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01308", new Exception(
					String.format("Confer\u00EAncia n\u00E3o pode ser reprocessada no status atual.(Status: %s)",
							DESCRICAO_STATUS.get(status))));
		} else if ("C".equals(status)) {
			/*
			 * Faz o reprocessamento com regerar a demanda
			 */
			ajustarDemanda(true);
			// The status is read again so the returned value reflects the state after the demand
			// is regenerated.
			status = getStatusConferenciaAtual();
		} else {
			// If the conference is not finished, the status from verificarConferenciaFinalizada is
			// returned and nothing is written.
			status = verificarConferenciaFinalizada();
			if ("F".equals(status)) {
				// When volumes are formed with "D", a finished conference is stored as "Z" instead
				// of "F". The returned value is still "F".
				if ("D".equals(configConferenciaVO.asString("FORMACAOVOLUMES"))) {
					atualizarStatusConferencia("Z", false);
				} else {
					atualizarStatusConferencia(status, true);
				}
			}
		}

		return status;
	}

	/**
	 * Compara a quantidade conferida de cada produto com a quantidade incluída em volumes.
	 *
	 * @throws Exception
	 */
	public void validarDiferencaEntreProdutosEVolume() throws Exception {
		JdbcWrapper jdbc = null;

		try {
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			NativeSql sql = getQueryQtdsVolumes(jdbc, null, null);
			ResultSet rs = sql.executeQuery();
			while (rs.next()) {
				// Values are compared as doubles. The first product whose checked quantity differs
				// from its quantity in volumes aborts with CORE_E01309.
				if (rs.getDouble("QTDCONFERIDA") != rs.getDouble("QTDVOLUME")) {
					throw (Exception) SKError.registry(TSLevel.ERROR,
							"CORE_E01309", new Exception(String.format(
									"N\u00E3o \u00e9 poss\u00edvel finalizar a confer\u00eancia, pois a quantidade de produtos em volumes n\u00E3o corresponde com a quantidade de produtos conferidos.\n"
											+ "(Qtd. conferida: %s, Qtd. em volumes: %s)",
									rs.getBigDecimal("QTDCONFERIDA"), rs.getBigDecimal("QTDVOLUME"))));
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Verifica se existem liberações de limites pendentes para a conferência atual.
	 * @return Verdadeiro se existirem liberações, caso contrário falso.
	 * @throws Exception
	 */
	public boolean existemLiberacoesPendentes() throws Exception {
		FinderWrapper finder = new FinderWrapper("LiberacaoLimite",
				"this.NUCHAVE = ? AND this.TABELA IN('TGFCON2','TGFCOI2') and this.EVENTO = 64 AND this.DHLIB IS NULL ");
		finder.setFinderArguments(new Object[] { cabVO.asBigDecimal("NUCONFATUAL") });
		Collection liberacoes = dwfEntityFacade.findByDynamicFinder(finder);

		return !liberacoes.isEmpty();
	}

	/**
	 * Estrutura para representar um lote da conferência. Funciona como um DTO. Não possui métodos auxiliares, pois seus
	 * valores são setados por fora através dos métodos getters/setters.
	 */
	public static class LoteConferencia {
		private String lote;
		private BigDecimal codProd;
		private BigDecimal qtd;

		public String getLote() {
			return lote;
		}

		public void setLote(String lote) {
			this.lote = lote;
		}

		public BigDecimal getCodProd() {
			return codProd;
		}

		public void setCodProd(BigDecimal codProd) {
			this.codProd = codProd;
		}

		public BigDecimal getQtd() {
			return qtd;
		}

		public void setQtd(BigDecimal qtd) {
			this.qtd = qtd;
		}
	}

	/**
	 * <br>
	 * Objetivo: Representar um produto da conferência. Funciona como um DTO. Não possui métodos
	 * auxiliares, pois seus valores são setados por fora, através de suas variáveis públicas.
	 */
	public static class InfoProdutoConferencia {
		public BigDecimal codProd;
		public BigDecimal qtdConf;
		public BigDecimal qtdPedido;
		public BigDecimal minseq;
		public String codVol;
		public String codVolConf;
		public String controle;
		public String referencia;
		public String refForn;
		public String descricaoProduto;
		public String complementoDescricao;
		public String tipControle;
		public boolean usouLoteGenerico;
		public BigDecimal codUma;
		public String marca;
		public BigDecimal decQtd;
		public BigDecimal codGrupoProd;
		public String descrGrupoProd;

		@Override
		public String toString() {
			return "\n-------\n" + "CODPROD: " + this.codProd + "\n" + "QTDCONFERIDA: " + this.qtdConf + "\n"
					+ "QTDPEDIDO: " + this.qtdPedido + "\n" + "CONTROLE: " + this.controle + "\n" + "USOULTGENERICO: "
					+ this.usouLoteGenerico + "\n" + "CODUMA: " + this.codUma + "\n" + "-------\n";
		}
	}

	/**
	 * <br>
	 * Objetivo: Representar um produto divergente com informações adicionais. Funciona como um DTO.
	 * Não possui métodos auxiliares, pois seus valores são setados por fora, através de suas
	 * variáveis públicas.
	 */
	public static class ProdutoDivergente {
		public BigDecimal codProd;
		public BigDecimal nuConf;
		public BigDecimal sequencia;
		public String codVol;
		public String controle;
		public String descrprod;

		@Override
		public String toString() {
			return "\n-------\n" + "CODPROD: " + this.codProd + "\n" + "CODVOL: " + this.codVol + "\n" + "NUCONF: "
					+ this.nuConf + "\n" + "SEQUENCIA: " + this.sequencia + "\n" + "CONTROLE: " + this.controle + "\n"
					+ "DESCRPROD: " + this.descrprod + "\n" + "-------\n";
		}
	}

	/**
	 * Exclui a conferência do documento atual:
	 *  - Apaga os itens de volume e os volumes da conferência
	 *  - Se usar liberação de limites com liberação de corte "E", apaga as liberações de corte da conferência
	 *  - Apaga o histórico de corte, os detalhes e o cabeçalho da conferência
	 *  - Apaga o NUCONFATUAL do cabeçalho da nota
	 *  - Zera a quantidade conferida dos itens da nota
	 * @return true se a conferência foi excluída; false se o documento não possui conferência.
	 * @throws Exception
	 */
	public boolean excluirConferencia() throws Exception {
		// A note without a conference is left untouched and reports false.
		if (cabVO.asBigDecimal("NUCONFATUAL") == null) {
			return false;
		}

		DynamicVO configConferVO = cabVO.asDymamicVO("TipoOperacao.ConfiguracaoConferencia");
		// A confirmed note whose conference moment is "C" cannot lose its conference.
		if ("L".equals(cabVO.asString("STATUSNOTA"))
				&& "C".equals(configConferVO.asString("MOMENTOCONFERENCIA"))) {
			throw (Exception) SKError
					.registry(
							TSLevel.ERROR,
							"CORE_E06721",
							new Exception(
									"N\u00E3o \u00e9 permitido excluir a confer\u00EAncia de um documento confirmado se o momento da confer\u00EAncia foi 'Antes da confirma\u00E7\u00e3o'."));
		}

		/*
		 * Captura o numero unico (NUCONF) da conferencia atual.
		 */
		final BigDecimal nuConfAtual = cabVO.asBigDecimal("NUCONFATUAL");

		boolean existemDocumentosAuxiliares = false;
		String error = "N\u00e3o \u00e9 poss\u00edvel excluir a confer\u00eancia para o documento "
				+ cabVO.asBigDecimal("NUNOTA")
				+ ". \u00c9 necess\u00e1rio excluir o(s) seguinte(s) documento(s) antes:\n";

		// A non-zero number means a complementary order exists. Each dependent document is
		// appended to the message so all blockers are reported in one error before anything is
		// deleted.
		if (getPedidoComplementar().compareTo(BigDecimal.ZERO) != 0) {
			error += getPedidoComplementar() + "\n";
			existemDocumentosAuxiliares = true;
		}

		if (getNotaDevolucao().compareTo(BigDecimal.ZERO) != 0) {
			// No line break follows the return note, because it is the last entry of the message.
			error += getNotaDevolucao();
			existemDocumentosAuxiliares = true;
		}

		if (existemDocumentosAuxiliares) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E01310", new Exception(error));
		}

		/*
		 * Apagar os itens dos volumes da conferencia
		 */
		FinderWrapper findItemVolumeConferencia = new FinderWrapper("ItemVolumeConferencia", "this.NUCONF = ? ");
		findItemVolumeConferencia.setFinderArguments(new Object[] { nuConfAtual });
		dwfEntityFacade.removeByCriteria(findItemVolumeConferencia);

		/*
		 * Apagar os volumes da conferencia
		 */
		FinderWrapper findVolumeConferencia = new FinderWrapper("VolumeConferencia", "this.NUCONF = ? ");
		findVolumeConferencia.setFinderArguments(new Object[] { nuConfAtual });
		dwfEntityFacade.removeByCriteria(findVolumeConferencia);

		/*
		 * Caso utilize liberação de limites, apaga a liberação referente a conferência.
		 */
		if (usaLiberacaoLimites && "E".equals(configConferenciaVO.asString("LIBCORTE"))) {
			FinderWrapper findLibCorte = new FinderWrapper("LiberacaoLimite",
					"this.NUCHAVE = ? AND this.TABELA = ? and this.EVENTO = 64 ");
			// TIPOLIBERACAO "D" removes the releases stored under TGFCOI2. Any other value removes
			// those under TGFCON2.
			if ("D".equals(configConferenciaVO.asString("TIPOLIBERACAO"))) {
				findLibCorte.setFinderArguments(new Object[] { nuConfAtual, "TGFCOI2" });
				dwfEntityFacade.removeByCriteria(findLibCorte);
			} else {
				findLibCorte.setFinderArguments(new Object[] { nuConfAtual, "TGFCON2" });
				dwfEntityFacade.removeByCriteria(findLibCorte);
			}
		}

		/*
		 * Apaga o historico de corte da conferencia
		 */
		FinderWrapper findHistoricoCorte = new FinderWrapper("HistoricoCorte", "this.NUCONF = ? ");
		findHistoricoCorte.setFinderArguments(new Object[] { nuConfAtual });
		dwfEntityFacade.removeByCriteria(findHistoricoCorte);

		/*
		 * Apagar os detalhes da conferencia
		 */
		FinderWrapper findItemConferencia = new FinderWrapper("DetalhesConferencia", "this.NUCONF = ? ");
		findItemConferencia.setFinderArguments(new Object[] { nuConfAtual });
		dwfEntityFacade.removeByCriteria(findItemConferencia);

		/*
		 * Atualiza o numero da conferencia no cabecalho da nota para nulo
		 */
		PersistentLocalEntity notaEntity = dwfEntityFacade.findEntityByPrimaryKey("CabecalhoNota",
				new Object[] { cabVO.asBigDecimal("NUNOTA") });

		DynamicVO notaVO = (DynamicVO) notaEntity.getValueObject();
		notaVO.setProperty("NUCONFATUAL", null);
		notaEntity.setValueObject((EntityVO) notaVO);

		/*
		 * Apagar o cabecalho da conferencia
		 */
		FinderWrapper findCabConferencia = new FinderWrapper("CabecalhoConferencia", "this.NUCONF = ? ");
		findCabConferencia.setFinderArguments(new Object[] { nuConfAtual });
		dwfEntityFacade.removeByCriteria(findCabConferencia);

		/*
		 * Atualiza os itens da nota que tiveram suas quantidades conferidas, voltando para zero
		 */
		Collection itens = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ItemNota",
				"this.NUNOTA = ? AND this.QTDCONFERIDA > ?", new Object[] { cabVO.asBigDecimal("NUNOTA"),
						BigDecimal.ZERO }));
		if (itens != null) {
			Iterator ite = itens.iterator();
			while (ite.hasNext()) {
				PersistentLocalEntity itemEntity = (PersistentLocalEntity) ite.next();
				DynamicVO itemVO = (DynamicVO) itemEntity.getValueObject();
				itemVO.setProperty("QTDCONFERIDA", BigDecimal.ZERO);
				itemEntity.setValueObject((EntityVO) itemVO);
			}
		}

		return true;
	}

	/**
	 * Obtém o status da conferência do documento. Sem conferência, retorna "AC", "AL" ou null,
	 * conforme a configuração de conferência e os produtos a conferir.
	 *
	 * @throws Exception
	 */
	public static String getStatusConferencia(DynamicVO cabVO) throws Exception {
		String status = null;
		// Conferência vinculada à nota
		DynamicVO conferenciaVO = cabVO.asDymamicVO("CabecalhoConferencia");
		if (conferenciaVO == null) {
			// Conferência ainda não existe
			DynamicVO configConferVO = cabVO.asDymamicVO("TipoOperacao.ConfiguracaoConferencia");

			// Without a conference, the result stays null unless the operation type has a
			// conference configuration and the note has products to check.
			if (configConferVO != null && existeProdutoParaConferir(cabVO.asBigDecimal("NUNOTA"))) {
				// "AC" applies to a confirmed note with moment "F", or to a note with LIBCONF "S"
				// with moment "C". Every other case with products to check is "AL".
				if (("L".equals(cabVO.asString("STATUSNOTA")) && "F".equals(configConferVO.asString("MOMENTOCONFERENCIA")))
						|| ("S".equals(cabVO.asString("LIBCONF")) && "C".equals(configConferVO
								.asString("MOMENTOCONFERENCIA")))) {
					status = "AC";
				} else {
					status = "AL";
				}
			}
		} else {
			status = conferenciaVO.asString("STATUS");

			// Statuses C, R and Z are reported as they are. Any other status of a recount
			// (NUCONFORIG not zero) gets an "R" prefix, so "F" becomes "RF" and "D" becomes "RD".
			// The char plus String concatenation yields a String.
			if ("C-R-Z".indexOf(status) == -1 && conferenciaVO.asInt("NUCONFORIG") != 0) {
				status = 'R' + status;
			}

			// On a confirmed note, a finished conference (plain or recount) goes back to "AC" only
			// when the configuration uses moment "F" with multiple deliveries and the note has
			// LIBCONF "S".
			if ("L".equals(cabVO.asString("STATUSNOTA")) && ("F".equals(status) || "RF".equals(status))) {
				DynamicVO configConferenciaVO = cabVO.asDymamicVO("TipoOperacao.ConfiguracaoConferencia");

				if (configConferenciaVO != null
						&& "F".equals(configConferenciaVO.asString("MOMENTOCONFERENCIA"))
						&& "S".equals(configConferenciaVO.asString("MULTENTREGAS"))
						&& "S".equals(cabVO.asString("LIBCONF"))) {
					status = "AC";
				}
			}
		}
		return status;
	}
}
