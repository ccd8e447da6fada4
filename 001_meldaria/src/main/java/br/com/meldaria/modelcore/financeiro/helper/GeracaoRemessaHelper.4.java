package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a bank remittance file from layout records (FormatadorRemessa/ItemRemessa). It keeps
 * writer, line counters and grouping maps in fields, so one instance runs one generation at a
 * time.
 */
public class GeracaoRemessaHelper {

	
	/**
	 * Found anywhere in CAMPO and ignoring case, so a field such as "vlr_TotalDetalhe" also marks
	 * its header for a rewrite at the end.
	 */
	private static final Pattern patternCamposTotalizadores = Pattern.compile("TOTALDETALHE", Pattern.CASE_INSENSITIVE);
	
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
	
	public File gerarArquivo(Collection<Long> titulosGeracaoArquivo) throws Exception {
		
	    JapeSession.putProperty("br.com.meldaria.mgecore.ignorar.parametro.alterafin", Boolean.TRUE);
		dataGeracaoArquivo = TimeUtils.getNow();
		Map<String, Double> totalizadores = new HashMap<String, Double>();
		
	    totalizadores.put("VLRDESDOB", 0.0);
	    totalizadores.put("VLRLIQUIDO", 0.0);
	    totalizadores.put("VLRJURO", 0.0);
	    totalizadores.put("VLRDESC", 0.0);
	    totalizadores.put("VLRMULTA", 0.0);
	    totalizadores.put("VLRCHEQUE", 0.0);
	    
		numSeqLote = 1;
		contaBancariaVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ContaBancaria", codContaBancaria);
		Collection<DynamicVO> titAgrupados = new ArrayList<DynamicVO>();
		Map<BigDecimal, Collection<BigDecimal>> agrupamentos = new HashMap<BigDecimal, Collection<BigDecimal>>();
		gerarNumeroRemessa();
		
		if (valorTotalCheque == null) {
			somaValorTotalCheque(titulosGeracaoArquivo);
		}
		
		if ((tipoTitulo == null) && (validarTipoTituloInativo)) {
			validarTipoTituloInativo(titulosGeracaoArquivo);
		}
		
		// A name with no dot gets the default extension, so "ARQ" becomes "ARQ.REM" while
		// "ARQ.TXT" is kept as it is.
		if ((nomeArquivo != null) && (nomeArquivo.indexOf(".") == -1)) {
			nomeArquivo = (nomeArquivo + ".REM");
		}
		
		boolean agrupTitReceita = ((Boolean) MGEFinParameter.getParameter("mgefin.agrupa.titulos.receita.geracao.remessa.edi")).booleanValue();
		if (agruparPagamentos) {
			for (Long nuFin : titulosGeracaoArquivo) {
				DynamicVO finVO = getViewFinanceiroEDIVO(nuFin);
				titAgrupados.add(finVO);
			}
			agruparPagamentos(titAgrupados, agrupamentos);
		} else if (agrupTitReceita) {
			for (Long nuFin : titulosGeracaoArquivo) {
				Collection<DynamicVO> finRegAltFins = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RegistroAlteracaoFinanceiro", "this.NUFIN = ?", new Object[] { BigDecimal.valueOf(nuFin.longValue()) }));
				// Receipt grouping is refused when any title still has field-change records to
				// send, since merged titles could not carry them one by one.
				if (!finRegAltFins.isEmpty()) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00731", new Exception("Existem títulos registrados para enviar alterações de campos dos títulos na remessa.\nNão pode ter agrupamento de receita!\nParâmetro: 'AGTITRECGERCEDI' ligado!"));
				}
				
				DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiroEDI", BigDecimal.valueOf(nuFin.longValue()));
				titAgrupados.add(finVO);
			}
			agruparRecebimentos(titAgrupados, agrupamentos);
		}
		
		Map<Long, Collection<String>> financeirosEditados = new HashMap<Long, Collection<String>>();
		// Per-title edited fields are looked up only when no grouping is active.
		if (!agruparPagamentos && !agrupTitReceita) {
			getFinEditados(titulosGeracaoArquivo, financeirosEditados);
		}
		
		Collection<DynamicVO> remessas = new ArrayList<DynamicVO>();
		getRemessas(codLayout, remessas);
		
		// 1 means no analytic records are waiting; each analytic record adds one.
		int qtdTitulos = 1;
		Object ocorrenciaEntrada = null; 
		ocorrenciaEntrada =
			    NativeSql.getColumnValue("OCORRENCIA_ENTRADA", "TGFCRAF",
			        "CODCTABCOINT = ?", new Object[] { contaBancariaVO.asBigDecimal("CODCTABCOINT") },
			        this.dwfEntityFacade.getJdbcWrapper());
		 if (ocorrenciaEntrada != null)
		 JapeSession.putProperty(
	 	        "br.com.meldaria.mgecore.cod.ocorrencia.entrada.remessa", (String) ocorrenciaEntrada);
		
		if (nomeArquivo == null) {
			nomeArquivo = buildNomeArquivo();
		}
		
		// With no service context the folder is null, and createTempFile then falls back to the
		// system temp directory.
		File arquivo = File.createTempFile("remessaBancaria", ".REM", getTempFolder());
		
		arquivo.deleteOnExit();
		bufWriteArquivo = new BufferedWriter(new FileWriter(arquivo));
		
		FinderWrapper finderItemRemessa = new FinderWrapper("ItemRemessa", "this.CODIGO = ? AND this.MODULO = 'B'", (Object[]) null);
		finderItemRemessa.setOrderBy("this.CODIGO, this.SEQUENCIA");
		for (DynamicVO remessaVO : remessas) {
			
			finderItemRemessa.setFinderArguments(new Object[] { remessaVO.asBigDecimal("CODIGO") });
			Collection<DynamicVO> itensRemessa = this.dwfEntityFacade.findByDynamicFinderAsVO(finderItemRemessa);
			
			int tamanhoRegistro = 0;
			for (DynamicVO itemVO : itensRemessa) {
				tamanhoRegistro += itemVO.asInt("TAMANHO");
			}
			// The item widths must add up to the record size; for example items of 100 and 140
			// need TAMREGISTRO 240.
			if (tamanhoRegistro != remessaVO.asInt("TAMREGISTRO")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00732", new Exception(String.format("O Tamanho do Registro %s, é diferente do especificado para o arquivo.", new Object[] { remessaVO.asBigDecimal("CODIGO").toString() })));
			}
			
			boolean gerouDetalhe;
			// A synthetic record seen while analytic records are pending first writes the details
			// for those records, then itself as the trailer. With none pending it is written as a
			// header.
			if ("N".equals(remessaVO.asString("ANALITICO"))) {
				if (qtdTitulos == 1) {
					geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, itensRemessa);
					processHeaderItemRemessa(itensRemessa);
				} else {
					numLinhaAtual = 0;
					numLinhaLote = 0;
					gerouDetalhe = geraDetail(totalizadores, titAgrupados, titulosGeracaoArquivo, financeirosEditados, agrupamentos);
					geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, itensRemessa);
					if (gerouDetalhe) {
						// The batch sequence only advances when the batch actually produced a
						// detail line.
						++numSeqLote;
					}
					numLinhaAtual = 0;
					numLinhaLote = 0;
					qtdTitulos = 1;
					mapItensRemessa.clear();
					continue;
				}
			} else {
				mapItensRemessa.put(remessaVO.asBigDecimal("CODIGO"), itensRemessa);
				++qtdTitulos;
			}
		}
		bufWriteArquivo.flush();
		bufWriteArquivo.close();
		
		// The header can only be completed after every detail has added to the totals, so it is
		// rewritten once the file is closed.
		if (afterProcessHeaderItensRemessa != null) {
			gerarHeaderComTotalizadores(arquivo, totalizadores, titAgrupados, titulosGeracaoArquivo);
		}
		
		return arquivo;
	}
	
	private File getTempFolder() throws Exception {
		ServiceContext ctx = ServiceContext.getCurrent();
		if (ctx != null) {
			return ctx.getTempFolder();
		}
		return null;
	}
	
	/* Remembers header items that depend on detail totals, so the header can be rewritten at the end. */
	private void processHeaderItemRemessa(Collection<DynamicVO> itensRemessa) {
		for (DynamicVO itemVO : itensRemessa) {
			String campo = StringUtils.getNullAsEmpty(itemVO.asString("CAMPO"));
			if (!campo.isEmpty()) {
				Matcher mCamposTotalizadores = patternCamposTotalizadores.matcher(campo);
				if (mCamposTotalizadores.find()) {
					afterProcessHeaderItensRemessa = itensRemessa;
					break;
				}
			}
		}
	}
	
	/* Overwrites the first line of the file with the header built from the final totals. */
	private void gerarHeaderComTotalizadores(File arquivo, Map<String, Double> totalizadores, Collection<DynamicVO> titAgrupados, Collection<Long> titulosGeracaoArquivo) throws Exception {
		RandomAccessFile dataOut = null;
		try {
			dataOut = new RandomAccessFile(arquivo, "rw");
			// The new header is written over the start of the file without truncating. It must
			// have the same byte length as the first header, or it will spill into the next line
			// or leave old bytes behind. getBytes and FileWriter both use the platform default
			// charset, so the lengths match.
			String linha = geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, afterProcessHeaderItensRemessa, false);
			if (linha != null) {
				dataOut.seek(0L);
				dataOut.write(linha.getBytes());
			}
		} finally {
			dataOut.close();
		}
	}
	
	/**
	 * Depth-first: each record is followed by its own children, siblings ordered by CODIGO. For
	 * example, parent 1 with children 2 and 3, where 2 has child 4, yields 2, 4, 3.
	 */
	private void getRemessas(BigDecimal codLayout, Collection<DynamicVO> remessas) throws Exception {
		FinderWrapper finderRemessas = new FinderWrapper("FormatadorRemessa", "this.CODPAI = ? AND this.ATIVO = 'S' AND this.MODULO = 'B'", new Object[] { codLayout });
		finderRemessas.setOrderBy("this.CODIGO");
		Collection<DynamicVO> layoutRemessas = dwfEntityFacade.findByDynamicFinderAsVO(finderRemessas);
		if (!layoutRemessas.isEmpty()) {
			for (DynamicVO remessaVO : layoutRemessas) {
				remessas.add(remessaVO);
				getRemessas(remessaVO.asBigDecimal("CODIGO"), remessas);
			}
		}
	}
	
	private void agruparPagamentos(Collection<DynamicVO> titulos, Map<BigDecimal, Collection<BigDecimal>> agrupamentos) throws Exception {
		Map<GeracaoRemessaHelper.TituloPagamento, Collection<DynamicVO>> mapGruposTitulos = new HashMap<GeracaoRemessaHelper.TituloPagamento, Collection<DynamicVO>>();
		for (DynamicVO tituloVO : titulos) {
			boolean agrupar = "S".equals(tituloVO.asString("Parceiro.AGRUPAR"));
			if (tituloVO.asInt("RECDESP") == 1) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00733", new Exception("Não preparado para agrupar contas a receber."));
			}
			if (tituloVO.asTimestamp("DHBAIXA") != null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00734", new Exception("Não preparado para agrupar títulos baixados."));
			}
			// The "PG" prefix is what this method writes into NOSSONUM below, so a title cannot be
			// grouped twice.
			if (StringUtils.getNullAsEmpty(tituloVO.asString("NOSSONUM")).startsWith("PG")) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00735", new Exception("Não preparado para agrupar títulos já agrupados."));
			}
			
			GeracaoRemessaHelper.TituloPagamento titulo = new GeracaoRemessaHelper.TituloPagamento();
			titulo.setDataVencimento(tituloVO.asTimestamp("DTVENC"));
			// Only legal entities ('J') are keyed by the first 8 characters of CGC_CPF. A 'J'
			// partner whose value is shorter than 8 characters throws here.
			titulo.setRaizCgcCpf("J".equals(tituloVO.asString("Parceiro.TIPPESSOA")) ? StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CGC_CPF")).substring(0, 8) : "");
			titulo.setBancoParceiro(tituloVO.asBigDecimal("Parceiro.CODBCO"));
			titulo.setStrCodAge(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CODAGE")));
			// Drops the last character of the account, so "123456" becomes "12345". Math.max keeps
			// an empty account as "".
			titulo.setContaParceiro(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CODCTABCO")).substring(0, Math.max(
					StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CODCTABCO")).length() - 1, 0)));
			titulo.setAgenciaParceiro(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.NOMEAGE")));
			titulo.setValorMulta(tituloVO.asBigDecimal("VLRMULTA"));
			titulo.setValorJuro(tituloVO.asBigDecimal("VLRJURO"));
			titulo.setTipoJuro(tituloVO.asString("TIPJURO"));
			titulo.setTipoMulta(tituloVO.asString("TIPMULTA"));
			titulo.setValorIss(tituloVO.asBigDecimal("VLRISS"));
			titulo.setIssRetido(tituloVO.asString("ISSRETIDO"));
			titulo.setLinhaDigitavel(tituloVO.asString("LINHADIGITAVEL"));
			// NUFIN is left unset only for partners with AGRUPAR = 'S', so only their titles can
			// share a key with other titles.
			if (!agrupar) {
				titulo.setNufin(tituloVO.asBigDecimal("NUFIN"));
			}
			// Must run after every setter above, because the object is used as a HashMap key right
			// after.
			titulo.calculaHashCode();
			
			if (mapGruposTitulos.containsKey(titulo)) {
				mapGruposTitulos.get(titulo).add(tituloVO);
				// The new key has no parent NUFIN, since that is set only on the first key of a
				// group. The loop finds the stored equal key to read the parent from it.
				for (GeracaoRemessaHelper.TituloPagamento tituloPai : mapGruposTitulos.keySet()) {
					if (tituloPai.equals(titulo)) {
						((Collection<BigDecimal>) agrupamentos.get(tituloPai.getNufinPai())).add(tituloVO.asBigDecimal("NUFIN"));
						break;
					}
				}
			} else {
				Collection<DynamicVO> collectionPersistent = new ArrayList<DynamicVO>();
				collectionPersistent.add(tituloVO);
				titulo.setNufinPai(tituloVO.asBigDecimal("NUFIN"));
				mapGruposTitulos.put(titulo, collectionPersistent);
				agrupamentos.put(titulo.getNufinPai(), new ArrayList<BigDecimal>());
			}
		}
		
		// From here on, `titulos` holds one entry per group instead of the original titles.
		if (mapGruposTitulos.size() != 0) {
			String nossoNum = null;
			titulos.clear();
			for (Map.Entry<GeracaoRemessaHelper.TituloPagamento, Collection<DynamicVO>> entry : mapGruposTitulos.entrySet()) {
				// The first VO of each group is the one whose NUFIN became the parent, so it
				// carries the group's sums.
				DynamicVO tituloVO = entry.getValue().iterator().next();
				if (entry.getValue().size() > 1) {
					double totalVlrDesdob = 0.0;
					double totalVlrMulta = 0.0;
					double totalVlrJuro = 0.0;
					double totalVlrVendor = 0.0;
					double totalVlrDesc = 0.0;
					double totalVlrIrf = 0.0;
					double totalVlrIss = 0.0;
					double totalVlrInss = 0.0;
					double totalVlrMultaEmbut = 0.0;
					double totalVlrJuroEmbut = 0.0;
					double totalVlrMultaNegoc = 0.0;
					double totalVlrJuroNegoc = 0.0;
					double totalVlrMultaLib = 0.0;
					double totalVlrJuroLib = 0.0;
					double totalDescpCart = 0.0;
					double totalCartaoDesc = 0.0;					
					double totalVlrLiquido = 0.0;
					
					// For example, a parent NUFIN of 100 gives NOSSONUM "PG100" for every title in
					// the group, the parent included.
					nossoNum = "PG" + tituloVO.asBigDecimal("NUFIN").toString();
					for (DynamicVO finVO : entry.getValue()) {
						// Sums are taken in double and only then turned into BigDecimal, so binary
						// rounding can show up in the totals.
						totalVlrDesdob += finVO.asDouble("VLRDESDOB");
						totalVlrMulta += finVO.asDouble("VLRMULTA");
						totalVlrJuro += finVO.asDouble("VLRJURO");
						totalVlrVendor += finVO.asDouble("VLRVENDOR");
						totalVlrDesc += finVO.asDouble("VLRDESC");
						totalVlrIrf += finVO.asDouble("VLRIRF");
						totalVlrIss += finVO.asDouble("VLRISS");
						totalVlrInss += finVO.asDouble("VLRINSS");
						totalVlrMultaEmbut += finVO.asDouble("VLRMULTAEMBUT");
						totalVlrJuroEmbut += finVO.asDouble("VLRJUROEMBUT");
						totalVlrMultaNegoc += finVO.asDouble("VLRMULTANEGOC");
						totalVlrJuroNegoc += finVO.asDouble("VLRJURONEGOC");
						totalVlrMultaLib += finVO.asDouble("VLRMULTALIB");
						totalVlrJuroLib += finVO.asDouble("VLRJUROLIB");
						totalDescpCart += finVO.asDouble("DESPCART");
						totalCartaoDesc += finVO.asDouble("CARTAODESC");
						totalVlrLiquido += finVO.asDouble("VLRLIQUIDO");
						
						atualizaNossoNum(nossoNum, finVO.asBigDecimal("NUFIN"));
					}
					tituloVO.setProperty("VLRDESDOB", BigDecimal.valueOf(totalVlrDesdob));
					tituloVO.setProperty("VLRMULTA", BigDecimal.valueOf(totalVlrMulta));
					tituloVO.setProperty("VLRJURO", BigDecimal.valueOf(totalVlrJuro));
					tituloVO.setProperty("VLRVENDOR", BigDecimal.valueOf(totalVlrVendor));
					tituloVO.setProperty("VLRDESC", BigDecimal.valueOf(totalVlrDesc));
					tituloVO.setProperty("VLRIRF", BigDecimal.valueOf(totalVlrIrf));
					tituloVO.setProperty("VLRISS", BigDecimal.valueOf(totalVlrIss));
					tituloVO.setProperty("VLRINSS", BigDecimal.valueOf(totalVlrInss));
					tituloVO.setProperty("VLRMULTAEMBUT", BigDecimal.valueOf(totalVlrMultaEmbut));
					tituloVO.setProperty("VLRJUROEMBUT", BigDecimal.valueOf(totalVlrJuroEmbut));
					tituloVO.setProperty("VLRMULTANEGOC", BigDecimal.valueOf(totalVlrMultaNegoc));
					tituloVO.setProperty("VLRJURONEGOC", BigDecimal.valueOf(totalVlrJuroNegoc));
					tituloVO.setProperty("VLRMULTALIB", BigDecimal.valueOf(totalVlrMultaLib));
					tituloVO.setProperty("VLRJUROLIB", BigDecimal.valueOf(totalVlrJuroLib));
					tituloVO.setProperty("DESPCART", BigDecimal.valueOf(totalDescpCart));
					tituloVO.setProperty("CARTAODESC", BigDecimal.valueOf(totalCartaoDesc));
					tituloVO.setProperty("VLRLIQUIDO", BigDecimal.valueOf(totalVlrLiquido));
					tituloVO.setProperty("NOSSONUM", nossoNum);
				}
				titulos.add(tituloVO);
			}
		}
	}
	
}
