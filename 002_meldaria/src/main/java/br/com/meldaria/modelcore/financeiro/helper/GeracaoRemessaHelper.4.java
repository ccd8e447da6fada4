package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.UIDGenerator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeracaoRemessaHelper {
	private static final Pattern patternCamposTotalizadores = Pattern.compile("TOTALDETALHE",Pattern.CASE_INSENSITIVE);
	private EntityFacade dwfEntityFacade;
	private BigDecimal codContaBancaria;
	private BigDecimal codLayout;
	private BigDecimal valorTotalCheque;
	private BigDecimal tipoTitulo;
	private boolean agruparPagamentos;
	private boolean validarTipoTituloInativo = true;
	private int numLinhaLote;
	private int numLinhaAtual;
	private int numSeqLote;
	private BufferedWriter bufWriteArquivo;
	private String nomeArquivo;
	private DynamicVO contaBancariaVO;
	private Map<BigDecimal, Collection<DynamicVO>> mapItensRemessa;
	private Collection<DynamicVO> afterProcessHeaderItensRemessa;
	private Timestamp dataGeracaoArquivo;
	private boolean ordenarArquivo;
	private ArrayList<DataRow> linhasOrdenadas = new ArrayList();
	private BigDecimal codEstruturaAtual;
	private boolean usaModeloFicha;

	/**
	 * Builds the bank remittance file for the given titles in a temporary file.
	 */
	public File gerarArquivo(Collection<Long> titulosGeracaoArquivo) throws Exception {
		JapeSession.putProperty("br.com.meldaria.mgecore.ignorar.parametro.alterafin", Boolean.TRUE);
		this.dataGeracaoArquivo = TimeUtils.getNow();
		Map<String, Double> totalizadores = new HashMap();
		totalizadores.put("VLRDESDOB", 0.0D);
		totalizadores.put("VLRLIQUIDO", 0.0D);
		totalizadores.put("VLRJURO", 0.0D);
		totalizadores.put("VLRDESC", 0.0D);
		totalizadores.put("VLRMULTA", 0.0D);
		totalizadores.put("VLRCHEQUE", 0.0D);
		this.numSeqLote = 1;
		this.contaBancariaVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", this.codContaBancaria);
		Collection<DynamicVO> titAgrupados = new ArrayList();
		Map<BigDecimal, Collection<BigDecimal>> agrupamentos = new HashMap();
		this.gerarNumeroRemessa();
		// The cheque total is computed from the titles only when the caller has not supplied it.
		if (this.valorTotalCheque == null) {
			this.somaValorTotalCheque(titulosGeracaoArquivo);
		}

		if (this.tipoTitulo == null && this.validarTipoTituloInativo) {
			this.validarTipoTituloInativo(titulosGeracaoArquivo);
		}

		// A name without any dot gets the ".REM" extension. A name that already has one is kept as
		// given.
		if (this.nomeArquivo != null && this.nomeArquivo.indexOf(".") == -1) {
			this.nomeArquivo = this.nomeArquivo + ".REM";
		}

		boolean agrupTitReceita = (Boolean) MGEFinParameter.getParameter("mgefin.agrupa.titulos.receita.geracao.remessa.edi");
		if (this.agruparPagamentos) {

			for (Long nuFin : titulosGeracaoArquivo) {
				DynamicVO finVO = this.getViewFinanceiroEDIVO(nuFin);
				titAgrupados.add(finVO);
			}

			this.agruparPagamentos(titAgrupados, agrupamentos);
		} else if (agrupTitReceita) {
			boolean ignoraAgrupMonit = (Boolean) MGECoreParameter.getParameter("mgefin.agrupar.titulos.monitorados.remessa.edi");

			for (Long nuFin : titulosGeracaoArquivo) {
				Collection<DynamicVO> finRegAltFins = this.dwfEntityFacade
						.findByDynamicFinderAsVO(new FinderWrapper("RegistroAlteracaoFinanceiro", "this.NUFIN = ?", new Object[]{BigDecimal.valueOf(nuFin)}));
				// Titles with registered field changes cannot go into a receivables grouping,
				// unless the account's TIPOBOLETO is "P".
				if (!finRegAltFins.isEmpty() && !"P".equals(this.contaBancariaVO.asString("TIPOBOLETO"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00731", new Exception("Existem títulos registrados para enviar alterações de campos dos títulos na remessa.\nNão pode ter agrupamento de receita!\nParâmetro: 'AGTITRECGERCEDI' ligado!"));
				}

				DynamicVO finVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiroEDI", BigDecimal.valueOf(nuFin));
				titAgrupados.add(finVO);
			}

			this.agruparRecebimentos(titAgrupados, agrupamentos);
		}

		if (!this.agruparPagamentos && "P".equals(this.contaBancariaVO.asString("TIPOBOLETO"))) {

			Collection<DynamicVO> financeirosPix = new ArrayList();
			financeirosPix.addAll(titAgrupados);
			// Without any grouping, titAgrupados is empty, so the titles are read directly from
			// Financeiro.
			if (financeirosPix.isEmpty()) {
				FinderWrapper finder = new FinderWrapper("Financeiro", "$IN{this.NUFIN}IN$ inCollection[0]", new Object[]{titulosGeracaoArquivo});
				finder.setMaxResults(-1);
				financeirosPix = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
			}

			for (DynamicVO finVO : financeirosPix) {
				// Only titles with RECDESP 1 get a PIX charge of type "C". An existing one is
				// updated with the current value, date and key. Otherwise a new one is created
				// with a random txid.
				if (finVO.asInt("RECDESP") == 1) {

					Collection<DynamicVO> transacoesPIX = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("TransacaoPIX", "this.NUFIN = ? AND this.TIPOPIX = ?",
							new Object[]{finVO.asBigDecimal("NUFIN"), "C"}));
					DynamicVO transacaoVO = CollectionUtils.isNotEmpty(transacoesPIX) ? (DynamicVO) transacoesPIX.iterator().next() : null;
					if (transacaoVO != null) {
						transacaoVO.setProperty("VLRTRANSACAO", finVO.asBigDecimal("VLRDESDOB"));
						transacaoVO.setProperty("DTTRANSACAO", this.dataGeracaoArquivo);
						transacaoVO.setProperty("CHAVERECEBEDOR", this.contaBancariaVO.asString("CHAVEPIX"));
						this.dwfEntityFacade.saveEntity("TransacaoPIX", (EntityVO) transacaoVO);
					} else {
						String txid = UIDGenerator.generateTxIdRandom();
						DynamicVO transacaoPixVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("TransacaoPIX");
						transacaoPixVO.setProperty("NUFIN", finVO.asBigDecimal("NUFIN"));
						transacaoPixVO.setProperty("IDTRANSACAO", txid);
						transacaoPixVO.setProperty("VLRTRANSACAO", finVO.asBigDecimal("VLRDESDOB"));
						transacaoPixVO.setProperty("DTTRANSACAO", this.dataGeracaoArquivo);
						transacaoPixVO.setProperty("CHAVERECEBEDOR", this.contaBancariaVO.asString("CHAVEPIX"));
						transacaoPixVO.setProperty("TIPOPIX", "C");
						this.dwfEntityFacade.createEntity("TransacaoPIX", (EntityVO) transacaoPixVO);
						// The txid is set only on the in-memory title record used for the rest of
						// this run.
						finVO.setProperty("IDTRANSACAOPIX", txid);
					}
				}
			}
		}

		Map<Long, Collection<String>> financeirosEditados = new HashMap();
		// Edited-field lookups apply only when titles are written one by one, not grouped.
		if (!this.agruparPagamentos && !agrupTitReceita) {
			this.getFinEditados(titulosGeracaoArquivo, financeirosEditados);
		}

		Collection<DynamicVO> remessas = new ArrayList();
		this.getRemessas(this.codLayout, remessas);
		int qtdTitulos = 1;
		Object ocorrenciaEntrada = null;
		ocorrenciaEntrada = NativeSql.getColumnValue("OCORRENCIA_ENTRADA", "TGFCRAF", "CODCTABCOINT = ?", new Object[]{this.contaBancariaVO.asBigDecimal("CODCTABCOINT")},
				this.dwfEntityFacade.getJdbcWrapper());
		if (ocorrenciaEntrada != null) {
			// The entry occurrence code is put in the session only when the account's bank
			// configuration has one.
			JapeSession.putProperty("br.com.meldaria.mgecore.cod.ocorrencia.entrada.remessa", (String) ocorrenciaEntrada);
		}

		if (this.nomeArquivo == null) {
			this.nomeArquivo = this.buildNomeArquivo();
		}

		// A null folder falls back to the JVM default temp directory. The file is removed when the
		// JVM exits.
		File arquivo = File.createTempFile("remessaBancaria", ".REM", this.getTempFolder());
		arquivo.deleteOnExit();
		this.bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));
		FinderWrapper finderItemRemessa = new FinderWrapper("ItemRemessa", "this.CODIGO = ? AND this.MODULO = 'B'", (Object[]) null);
		finderItemRemessa.setOrderBy("this.CODIGO, this.SEQUENCIA");
		int tamCampoOrdenacao = 0;
		Iterator itRemessas = remessas.iterator();

		// The outer loop runs once: its body always ends in the return below, after every layout
		// record has been processed.
		while (true) {
			while (itRemessas.hasNext()) {
				DynamicVO remessaVO = (DynamicVO) itRemessas.next();
				finderItemRemessa.setFinderArguments(new Object[]{remessaVO.asBigDecimal("CODIGO")});
				Collection<DynamicVO> itensRemessa = this.dwfEntityFacade.findByDynamicFinderAsVO(finderItemRemessa);
				int tamanhoRegistro = 0;

				for (DynamicVO itemVO : itensRemessa) {
					tamanhoRegistro += itemVO.asInt("TAMANHO");
				}

				// The item sizes must add up to the declared record length. For example, items of
				// 10, 20 and 210 give 240, which must equal TAMREGISTRO.
				if (tamanhoRegistro != remessaVO.asInt("TAMREGISTRO")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00732", new Exception(
							String.format("O Tamanho do Registro %s, é diferente do especificado para o arquivo.", remessaVO.asBigDecimal("CODIGO").toString())));
				}

				if (this.usaModeloFicha) {
					// The first item with a non-negative sequence is the sort-only column; all layouts must give it the same size
					Iterator itItensRemessa = itensRemessa.iterator();

					while (itItensRemessa.hasNext()) {
						DynamicVO itemRemessaVO = (DynamicVO) itItensRemessa.next();
						if (itemRemessaVO.asBigDecimalOrZero("SEQUENCIA").intValue() >= 0) {
							// A value of 0 means no sort column size has been taken yet. Each
							// layout after the first must match the first size seen.
							if (tamCampoOrdenacao != 0 && tamCampoOrdenacao != itemRemessaVO.asInt("TAMANHO")) {
								throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04725", new Exception(
										"Não é possível utilizar tamanhos diferentes para o primeiro campo nos layouts, junto com a opção \"Primeira coluna somente p/ ordenação\"."));
							}

							tamCampoOrdenacao = itemRemessaVO.asInt("TAMANHO");
							break;
						}
					}
				}

				if (this.ordenarArquivo) {
					this.codEstruturaAtual = remessaVO.asBigDecimal("CODIGO");
				}

				// Records with ANALITICO "N" are headers or trailers. Detail records are only
				// stored in mapItensRemessa and counted in qtdTitulos. When a non-analytic record
				// follows stored details, those details are written first, then this record as the
				// trailer.
				if ("N".equals(remessaVO.asString("ANALITICO"))) {
					// qtdTitulos equal to 1 means no detail layouts are pending, so this record is
					// written as a header.
					if (qtdTitulos == 1) {
						this.geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, itensRemessa);
						this.processHeaderItemRemessa(itensRemessa);
					} else {
						this.numLinhaAtual = 0;
						this.numLinhaLote = 0;
						boolean gerouDetalhe = this.geraDetail(totalizadores, titAgrupados, titulosGeracaoArquivo, financeirosEditados, agrupamentos);
						this.geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, itensRemessa);
						// The lot sequence advances only when the lot produced at least one detail
						// line, so an empty lot does not use up a number.
						if (gerouDetalhe) {
							++this.numSeqLote;
						}

						this.numLinhaAtual = 0;
						this.numLinhaLote = 0;
						qtdTitulos = 1;
						// Clearing the stored detail layouts lets the next lot collect its own.
						this.mapItensRemessa.clear();
					}
				} else {
					this.mapItensRemessa.put(remessaVO.asBigDecimal("CODIGO"), itensRemessa);
					++qtdTitulos;
				}
			}

			if (this.ordenarArquivo) {
				// The header stays first; the remaining lines are sorted
				DataRow dataRowHeader = (DataRow) this.linhasOrdenadas.remove(0);
				Collections.sort(this.linhasOrdenadas);
				this.linhasOrdenadas.add(0, dataRowHeader);
				Iterator itLinhas = this.linhasOrdenadas.iterator();

				while (itLinhas.hasNext()) {
					DataRow dataRow = (DataRow) itLinhas.next();
					if (this.usaModeloFicha) {
						// The sort column must leave visible content behind. With a size of 5,
						// "00012ABC" becomes "ABC", but "00012" alone is rejected.
						if (tamCampoOrdenacao >= dataRow.linha.trim().length()) {
							throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04728", new Exception(
									"Geração Cancelada.\nÉ necessário configurar mais de um campo para utilizar a opção \"Primeira coluna somente p/ ordenação\" por que o primeiro campo foi removido após a ordenação e não existem mais informações apresentadas na linha."));
						}

						dataRow.linha = dataRow.linha.substring(tamCampoOrdenacao, dataRow.linha.length());
					}

					this.bufWriteArquivo.write(dataRow.linha);
				}
			}

			this.bufWriteArquivo.flush();
			// The writer must be closed before the file is reopened, so the header rewrite sees
			// every buffered line.
			this.bufWriteArquivo.close();
			if (this.afterProcessHeaderItensRemessa != null) {
				this.gerarHeaderComTotalizadores(arquivo, totalizadores, titAgrupados, titulosGeracaoArquivo);
			}

			return arquivo;
		}
	}

	private File getTempFolder() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		return ctx != null ? ctx.getTempFolder() : null;
	}

	/**
	 * Any field whose name contains TOTALDETALHE, in any case, marks this header to be regenerated
	 * once all totals are known. Only the last such header is kept.
	 */
	private void processHeaderItemRemessa(Collection<DynamicVO> itensRemessa) {
		Iterator itItens = itensRemessa.iterator();

		while (itItens.hasNext()) {
			DynamicVO itemVO = (DynamicVO) itItens.next();
			String campo = StringUtils.getNullAsEmpty(itemVO.asString("CAMPO"));
			if (!campo.isEmpty()) {
				Matcher mCamposTotalizadores = patternCamposTotalizadores.matcher(campo);
				if (mCamposTotalizadores.find()) {
					this.afterProcessHeaderItensRemessa = itensRemessa;
					return;
				}
			}
		}

	}

	// Rewrites the header at the start of the file once the totals are known
	private void gerarHeaderComTotalizadores(File arquivo, Map<String, Double> totalizadores, Collection<DynamicVO> titAgrupados, Collection<Long> titulosGeracaoArquivo)
			throws Exception {
		RandomAccessFile dataOut = null;

		try {
			dataOut = new RandomAccessFile(arquivo, "rw");
			String linha = this.geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, this.afterProcessHeaderItensRemessa, false);
			// A null line leaves the header already written unchanged.
			if (linha != null) {
				// The new header replaces the same number of bytes at offset 0. Only a header of
				// the original length leaves the following lines intact. getBytes uses the
				// platform default charset.
				dataOut.seek(0L);
				dataOut.write(linha.getBytes());
			}
		} finally {
			dataOut.close();
		}

	}

	/**
	 * Depth-first in CODIGO order: each active record is followed by its own children, and this
	 * order becomes the file's record order.
	 */
	private void getRemessas(BigDecimal codLayout, Collection<DynamicVO> remessas) throws Exception {
		FinderWrapper finderRemessas = new FinderWrapper("FormatadorRemessa", "this.CODPAI = ? AND this.ATIVO = 'S' AND this.MODULO = 'B'", new Object[]{codLayout});
		finderRemessas.setOrderBy("this.CODIGO");
		Collection<DynamicVO> layoutRemessas = this.dwfEntityFacade.findByDynamicFinderAsVO(finderRemessas);
		if (!layoutRemessas.isEmpty()) {
			for (DynamicVO remessaVO : layoutRemessas) {
				remessas.add(remessaVO);
				this.getRemessas(remessaVO.asBigDecimal("CODIGO"), remessas);
			}
		}

	}

	private class DataRow implements Comparable<DataRow> {
		private String linha;
		private BigDecimal codEstrutura;

		public DataRow(BigDecimal codEstrutura, String linha) {
			super();
			this.codEstrutura = codEstrutura;
			this.linha = linha;
		}

		@Override
		public int compareTo(DataRow o) {
			// Only the line text is compared. codEstrutura plays no part in the order.
			return this.linha.compareTo(o.linha);
		}
	}
}
