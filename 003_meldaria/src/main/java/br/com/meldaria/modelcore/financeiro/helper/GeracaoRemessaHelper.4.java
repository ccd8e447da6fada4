package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.io.File;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class GeracaoRemessaHelper {

	private Collection<DynamicVO> afterProcessHeaderItensRemessa;
	private EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
	private boolean agruparPagamentos;

	/**
	 * Gera <b>HEADER</b> e <b>TRAILLER</b> do arquivo de remessa
	 *
	 * @param arquivo Arquivo a ser preenchido
	 * @param totalizadores Contém os valores dos totais a serem impressos no trailler
	 * @param titAgrupados Contém títulos agrupados e seus impactos (em titulos comuns)
	 * @param titulosGeracaoArquivo Contém a lista de títulos que foi efetivamente utilizada para gerar o arquivo
	 * @throws Exception
	 */
	private void gerarHeaderComTotalizadores(File arquivo, Map<String, Double> totalizadores,
			Collection<DynamicVO> titAgrupados, Collection<Long> titulosGeracaoArquivo) throws Exception {

		RandomAccessFile dataOut = null;

		try {

			// Mode "rw" opens the existing file without truncating it, so content already written
			// after the header stays in place.
			dataOut = new RandomAccessFile(arquivo, "rw");

			// This passes false as the last argument, while the four-argument overload always
			// passes true.
			String linha = geraHeaderTrailler(totalizadores, titAgrupados, titulosGeracaoArquivo, afterProcessHeaderItensRemessa,
					false);

			if (linha != null) {
				// Writing at offset 0 overwrites bytes in place and never shifts the rest, so the
				// header line must be exactly as long as the bytes it replaces or it will run into
				// the following records. The bytes use the platform default charset. When no line
				// is produced the file is left unchanged.
				dataOut.seek(0);
				dataOut.write(linha.getBytes());
			}

		} finally {
			dataOut.close();
		}

	}

	/**
	 * Delegates with the final flag set to true.
	 */
	private String geraHeaderTrailler(Map<String,Double> totalizadoresArquivo, Collection<DynamicVO> titulosAgrupados, Collection<Long> titulosGeracaoArquivo, Collection<DynamicVO> itensRemessa) throws Exception {
		return geraHeaderTrailler(totalizadoresArquivo, titulosAgrupados, titulosGeracaoArquivo, itensRemessa, true);
	}


	/**
	 * Recupera dados da estrutura do layout selecionado
	 * @param codLayout Chave primária do layout a ser consultado
	 * @param remessas Coleção de layouts a ser preenchida conforme a estrutura dele
	 * @throws Exception Disparada ao tentar consultar
	 */
	private void getRemessas (BigDecimal codLayout, Collection<DynamicVO> remessas) throws Exception {

		// Only active children of module 'B' whose CODPAI is the given layout are read, ordered by
		// CODIGO.
		FinderWrapper finderRemessas = new FinderWrapper("FormatadorRemessa","this.CODPAI = ? AND this.ATIVO = 'S' AND this.MODULO = 'B'", new Object[]{codLayout});
		finderRemessas.setOrderBy("this.CODIGO");

		Collection<DynamicVO> layoutRemessas = dwfEntityFacade.findByDynamicFinderAsVO(finderRemessas);
		if(!layoutRemessas.isEmpty()) {
			for (DynamicVO remessaVO : layoutRemessas) {
				remessas.add(remessaVO);
				// Each child is added before its own children, so the collection ends up in
				// depth-first pre-order. CODPAI links must form a tree, because a cycle would
				// recurse without end.
				getRemessas(remessaVO.asBigDecimal("CODIGO"), remessas);
			}
		}

	}

	/**
	 * Agrupa pagamentos de acordo com as seguintes regras:
	 * 		Todos os campos do grupo tributário e de juros/multa do parceiro devem ser iguais
	 * 		Todos os títulos de um mesmo destinatário e com uma mesma data de vencimento devem ser agrupados em um único título.
	 * @param titulos arquivo/Coleção onde estarão os títulos a serem agrupados
	 * @param agrupamentos encaminhamento de coleção que contém os agrupamentos por NUFIN para atualização posterioir nos títulos agrupados
	 * @throws Exception
	 */
	private void agruparPagamentos (Collection<DynamicVO> titulos, Map<BigDecimal, Collection<BigDecimal>> agrupamentos) throws Exception {

		Map<TituloPagamento, Collection<DynamicVO>> mapGruposTitulos = new HashMap<TituloPagamento, Collection<DynamicVO>>();

		for (DynamicVO tituloVO : titulos) {
			
			// Only partners with a non-zero bank code and AGRUPAR = 'S' take part in grouping. The
			// checks below then reject receivables, settled titles and titles whose NOSSONUM
			// already starts with "PG".
			if(tituloVO.asInt("Parceiro.CODBCO") != 0 && "S".equals(tituloVO.asString("Parceiro.AGRUPAR"))) {
				
				if(tituloVO.asInt("RECDESP") == 1) {
					throw new Exception("Não preparado para agrupar contas a receber.");
				}

				if(tituloVO.asTimestamp("DHBAIXA") != null) {
					throw new Exception("Não preparado para agrupar títulos baixados.");
				}

				// A title grouped earlier carries a "PG" NOSSONUM, so this check keeps a title
				// from being grouped twice.
				if(StringUtils.getNullAsEmpty(tituloVO.asString("NOSSONUM")).startsWith("PG")) {
					throw new Exception("Não preparado para agrupar títulos já agrupados.");
				}

				TituloPagamento titulo = new TituloPagamento();
				
				titulo.setDataVencimento(tituloVO.asTimestamp("DTVENC"));
				// Legal entities ("J") group by the first 8 characters of CGC_CPF, for example
				// "12345678000190" becomes "12345678". A value shorter than 8 characters throws
				// here. Other partners use "", so their document number plays no part in the key.
				titulo.setRaizCgcCpf("J".equals(tituloVO.asString("Parceiro.TIPPESSOA")) ? (StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CGC_CPF")).substring(0, 8)) : "");
				titulo.setBancoParceiro(tituloVO.asBigDecimal("Parceiro.CODBCO"));
				titulo.setStrCodAge(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CODAGE")));
				// Drops the last character of the account, for example "123456" becomes "12345".
				// Math.max keeps an empty account as "" instead of throwing.
				titulo.setContaParceiro(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CODCTABCO")).substring(0, Math.max((StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.CODCTABCO")).length() - 1), 0)));
				titulo.setAgenciaParceiro(StringUtils.getNullAsEmpty(tituloVO.asString("Parceiro.NOMEAGE")));
				titulo.setValorMulta(tituloVO.asBigDecimal("VLRMULTA"));
				titulo.setValorJuro(tituloVO.asBigDecimal("VLRJURO"));
				titulo.setTipoJuro(tituloVO.asString("TIPJURO"));
				titulo.setTipoMulta(tituloVO.asString("TIPMULTA"));
				titulo.setValorIss(tituloVO.asBigDecimal("VLRISS"));
				titulo.setIssRetido(tituloVO.asString("ISSRETIDO"));

				// Called only after every grouping field is set, since the object is used right
				// away as a HashMap key.
				titulo.calculaHashCode();

				// Verifica se o conjunto de parâmetros de agrupamento existem
				if(mapGruposTitulos.containsKey(titulo)) {

					mapGruposTitulos.get(titulo).add(tituloVO);

					// Only the key already stored in the map carries nufinPai; the new instance
					// never had it set, so the stored key is found by equality.
					for (TituloPagamento tituloPai : mapGruposTitulos.keySet()) {
						if(tituloPai.equals(titulo)) {
							agrupamentos.get(tituloPai.getNufinPai()).add(tituloVO.asBigDecimal("NUFIN"));
							break;
						}
					}

				} else {

					Collection<DynamicVO> collectionPersistent = new ArrayList<DynamicVO>();
					collectionPersistent.add(tituloVO);
					mapGruposTitulos.put(titulo, collectionPersistent);

					// Atualiza o título "Pai" com o nro. do seu próprio NUFIN
					titulo.setNufinPai(tituloVO.asBigDecimal("NUFIN"));

					// The first title of each group becomes the parent. Its NUFIN maps to a list
					// that receives only the later members.
					agrupamentos.put(titulo.getNufinPai(), new ArrayList<BigDecimal>());

				}
				
			}
			
		}

		// If no title qualified, the collection is left untouched.
		if(mapGruposTitulos.size() != 0) {

			String nossoNum = null;

			// From here the collection is rebuilt only from groups, so titles that failed the
			// filter above are not added back.
			titulos.clear();

			// Gera um título totalizado para cada grupo
			for (Map.Entry<TituloPagamento, Collection<DynamicVO>> entry : mapGruposTitulos.entrySet()) {

				// The first element is the parent, because each list is an ArrayList seeded with
				// it. It is reused to carry the group totals.
				DynamicVO tituloVO = entry.getValue().iterator().next();

				double totalVlrDesdob = 0;
				double totalVlrMulta = 0;
				double totalVlrJuro = 0;
				double totalVlrVendor = 0;
				double totalVlrDesc = 0;
				double totalVlrIrf = 0;
				double totalVlrIss = 0;
				double totalVlrInss = 0;
				double totalVlrMultaEmbut = 0;
				double totalVlrJuroEmbut = 0;
				double totalVlrMultaNegoc = 0;
				double totalVlrJuroNegoc = 0;
				double totalVlrMultaLib = 0;
				double totalVlrJuroLib = 0;
				double totalDescpCart = 0;
				double totalCartaoDesc = 0;
				double totalVlrLiquido = 0;

				// Nro. nosso numero
				nossoNum = new StringBuilder("PG").append(tituloVO.asBigDecimal("NUFIN").toString()).toString();

				// Contabilizar os títulos do agrupamento
				for (DynamicVO finVO : entry.getValue()) {
					totalVlrDesdob = totalVlrDesdob + finVO.asDouble("VLRDESDOB");
					totalVlrMulta = totalVlrMulta + finVO.asDouble("VLRMULTA");
					totalVlrJuro = totalVlrJuro + finVO.asDouble("VLRJURO");
					totalVlrVendor = totalVlrVendor + finVO.asDouble("VLRVENDOR");
					totalVlrDesc = totalVlrDesc + finVO.asDouble("VLRDESC");
					totalVlrIrf = totalVlrIrf + finVO.asDouble("VLRIRF");
					totalVlrIss = totalVlrIss + finVO.asDouble("VLRISS");
					totalVlrInss = totalVlrInss + finVO.asDouble("VLRINSS");
					totalVlrMultaEmbut = totalVlrMultaEmbut + finVO.asDouble("VLRMULTAEMBUT");
					totalVlrJuroEmbut = totalVlrJuroEmbut + finVO.asDouble("VLRJUROEMBUT");
					totalVlrMultaNegoc = totalVlrMultaNegoc + finVO.asDouble("VLRMULTANEGOC");
					totalVlrJuroNegoc = totalVlrJuroNegoc + finVO.asDouble("VLRJURONEGOC");
					totalVlrMultaLib = totalVlrMultaLib + finVO.asDouble("VLRMULTALIB");
					totalVlrJuroLib = totalVlrJuroLib + finVO.asDouble("VLRJUROLIB");
					totalDescpCart = totalDescpCart + finVO.asDouble("DESPCART");
					totalCartaoDesc = totalCartaoDesc + finVO.asDouble("CARTAODESC");
					totalVlrLiquido = totalVlrLiquido + finVO.asDouble("VLRLIQUIDO");

					// Persists the group NOSSONUM on every member, the parent included.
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

				titulos.add(tituloVO);

			}

		}

	}

	/**
	 * The first title seen for a key becomes the accumulator and is changed in place. Null values
	 * count as zero.
	 */
	private void addTituloRecebido(Map<TituloRecebimento, DynamicVO> mapGruposTitulos,
			TituloRecebimento tituloRecebimento, DynamicVO tituloVONew,
			Map<BigDecimal, Collection<BigDecimal>> agrupamentos) {
		DynamicVO tituloVO = mapGruposTitulos.get(tituloRecebimento);

		if(tituloVO != null) {


			tituloVO.setProperty("VLRDESDOB", tituloVO.asBigDecimalOrZero("VLRDESDOB").add(tituloVONew.asBigDecimalOrZero("VLRDESDOB")));
			tituloVO.setProperty("VLRMULTA", tituloVO.asBigDecimalOrZero("VLRMULTA").add(tituloVONew.asBigDecimalOrZero("VLRMULTA")));
			tituloVO.setProperty("VLRJURO", tituloVO.asBigDecimalOrZero("VLRJURO").add(tituloVONew.asBigDecimalOrZero("VLRJURO")));
			tituloVO.setProperty("VLRVENDOR", tituloVO.asBigDecimalOrZero("VLRVENDOR").add(tituloVONew.asBigDecimalOrZero("VLRVENDOR")));
			tituloVO.setProperty("VLRDESC", tituloVO.asBigDecimalOrZero("VLRDESC").add(tituloVONew.asBigDecimalOrZero("VLRDESC")));
			tituloVO.setProperty("VLRIRF", tituloVO.asBigDecimalOrZero("VLRIRF").add(tituloVONew.asBigDecimalOrZero("VLRIRF")));
			tituloVO.setProperty("VLRISS", tituloVO.asBigDecimalOrZero("VLRISS").add(tituloVONew.asBigDecimalOrZero("VLRISS")));
			tituloVO.setProperty("VLRINSS", tituloVO.asBigDecimalOrZero("VLRINSS").add(tituloVONew.asBigDecimalOrZero("VLRINSS")));
			tituloVO.setProperty("VLRMULTAEMBUT", tituloVO.asBigDecimalOrZero("VLRMULTAEMBUT").add(tituloVONew.asBigDecimalOrZero("VLRMULTAEMBUT")));
			tituloVO.setProperty("VLRJUROEMBUT", tituloVO.asBigDecimalOrZero("VLRJUROEMBUT").add(tituloVONew.asBigDecimalOrZero("VLRJUROEMBUT")));
			tituloVO.setProperty("VLRMULTANEGOC", tituloVO.asBigDecimalOrZero("VLRMULTANEGOC").add(tituloVONew.asBigDecimalOrZero("VLRMULTANEGOC")));
			tituloVO.setProperty("VLRJURONEGOC", tituloVO.asBigDecimalOrZero("VLRJURONEGOC").add(tituloVONew.asBigDecimalOrZero("VLRJURONEGOC")));
			tituloVO.setProperty("VLRMULTALIB", tituloVO.asBigDecimalOrZero("VLRMULTALIB").add(tituloVONew.asBigDecimalOrZero("VLRMULTALIB")));
			tituloVO.setProperty("VLRJUROLIB", tituloVO.asBigDecimalOrZero("VLRJUROLIB").add(tituloVONew.asBigDecimalOrZero("VLRJUROLIB")));
			tituloVO.setProperty("DESPCART", tituloVO.asBigDecimalOrZero("DESPCART").add(tituloVONew.asBigDecimalOrZero("DESPCART")));
			tituloVO.setProperty("CARTAODESC", tituloVO.asBigDecimalOrZero("CARTAODESC").add(tituloVONew.asBigDecimalOrZero("CARTAODESC")));
			tituloVO.setProperty("VLRLIQUIDO", tituloVO.asBigDecimalOrZero("VLRLIQUIDO").add(tituloVONew.asBigDecimalOrZero("VLRLIQUIDO")));

			// Members are recorded under the NUFIN of the first title of their group.
			agrupamentos.get(tituloVO.asBigDecimal("NUFIN")).add(tituloVONew.asBigDecimal("NUFIN"));

		} else {
			agrupamentos.put(tituloVONew.asBigDecimal("NUFIN"), new ArrayList<BigDecimal>());
			mapGruposTitulos.put(tituloRecebimento, tituloVONew);
		}
	}

	private void agruparRecebimentos(Collection<DynamicVO> titulos, Map<BigDecimal, Collection<BigDecimal>> agrupamentos)
			throws Exception {
		Map<TituloRecebimento, DynamicVO> mapGruposTitulos = new HashMap<TituloRecebimento, DynamicVO>();
		Collection<BigDecimal> listaNufinAgrupadosProcessados = new ArrayList<BigDecimal>();
		Collection<DynamicVO> titPagamentos = new ArrayList<DynamicVO>();

		JdbcWrapper jdbc = null;
		NativeSql queTitulosAgrupados = null;

		try { 
			
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			queTitulosAgrupados = new NativeSql(jdbc, this.getClass(), "GeracaoRemessaHelper_queTitAgrupEnvioRemessa.sql");
			// The statement is run once per ungrouped receivable, so it is reused across
			// executions.
			queTitulosAgrupados.setReuseStatements(true);
			
			for (DynamicVO tituloVO : titulos) {
				boolean isPresent = false;
				// Payment titles (RECDESP = -1) skip grouping and are appended unchanged after the
				// grouped receivables.
				if(tituloVO.asInt("RECDESP") == -1) {
					// títulos de pagamento são mantidos à parte, sem agrupamento
					titPagamentos.add(tituloVO);
					continue;
				}

				// Para lidar com a situação onde o título já foi carregado anteriormente
				for (BigDecimal nufin : listaNufinAgrupadosProcessados) {
					if(nufin.compareTo(tituloVO.asBigDecimal("NUFIN")) == 0) {
						isPresent = true;
						break;
					}
				}

				if(!isPresent) {

					Collection<BigDecimal> listaNufinAgrupados = new ArrayList<BigDecimal>();

					queTitulosAgrupados.setNamedParameter("NUFIN", tituloVO.asBigDecimal("NUFIN"));

					ResultSet rsTitulosAgrupados = null;
					try {

						rsTitulosAgrupados = queTitulosAgrupados.executeQuery();

						while (rsTitulosAgrupados.next()) {
							listaNufinAgrupados.add(rsTitulosAgrupados.getBigDecimal(1));

							// Adiciona os NUFINs de uma vez para não entrar novamente como individuais
							listaNufinAgrupadosProcessados.add(rsTitulosAgrupados.getBigDecimal(1));
						}

					} finally {
						JdbcUtils.closeResultSet(rsTitulosAgrupados);
					}

					// A title with no grouped titles is treated as a group of one.
					if(listaNufinAgrupados.isEmpty()) {
						listaNufinAgrupados.add(tituloVO.asBigDecimal("NUFIN"));
					}

					for(BigDecimal nufin : listaNufinAgrupados) {
						// Each title is read again from ViewFinanceiroEDI, so the grouped entries
						// are these fresh objects, not the input ones.
						DynamicVO finVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ViewFinanceiroEDI", nufin);

						TituloRecebimento tituloRecebimento = new TituloRecebimento();
						tituloRecebimento.setRaizCgcCpf("J".equals(finVO.asString("Parceiro.TIPPESSOA")) ? (StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CGC_CPF")).substring(0, 8)) : "");
						tituloRecebimento.setDataVencimento(finVO.asTimestamp("DTVENC"));
						tituloRecebimento.setBancoParceiro(finVO.asBigDecimal("Parceiro.CODBCO"));
						tituloRecebimento.setStrCodAge(StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CODAGE")));
						tituloRecebimento.setContaParceiro(StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CODCTABCO")).substring(0, Math.max((StringUtils.getNullAsEmpty(finVO.asString("Parceiro.CODCTABCO")).length() - 1), 0)));
						tituloRecebimento.setAgenciaParceiro(StringUtils.getNullAsEmpty(finVO.asString("Parceiro.NOMEAGE")));
						tituloRecebimento.setValorMulta(finVO.asBigDecimal("VLRMULTA"));
						tituloRecebimento.setValorJuro(finVO.asBigDecimal("VLRJURO"));
						tituloRecebimento.setTipoJuro(finVO.asString("TIPJURO"));
						tituloRecebimento.setTipoMulta(finVO.asString("TIPMULTA"));
						tituloRecebimento.setValorIss(finVO.asBigDecimal("VLRISS"));
						tituloRecebimento.setIssRetido(finVO.asString("ISSRETIDO"));
						// Empty strings become null so that an empty value and a missing value
						// give the same key field.
						tituloRecebimento.setNossoNum(StringUtils.getEmptyAsNull(finVO.asString("NOSSONUM")));
						tituloRecebimento.setLinhaDigitavel(StringUtils.getEmptyAsNull(finVO.asString("LINHADIGITAVEL")));
						tituloRecebimento.setCodigoBarra(StringUtils.getEmptyAsNull(finVO.asString("CODIGOBARRA")));

						tituloRecebimento.calculaHashCode();

						addTituloRecebido(mapGruposTitulos, tituloRecebimento, finVO, agrupamentos);
					}
				}
			}

			// The result holds one entry per receivable group, followed by the payment titles.
			titulos.clear();

			titulos.addAll(mapGruposTitulos.values());
			for(DynamicVO titutoVO : titPagamentos) {
				titulos.add(titutoVO);
			}
		} finally {
			// Runs even on failure so the statement and session are always released.
			NativeSql.releaseResources(queTitulosAgrupados);
			JdbcWrapper.closeSession(jdbc);
		}


	}

	/**
	 * Loads the Financeiro entity by NUFIN and writes NOSSONUM back through its value object.
	 */
	private void atualizaNossoNum(String nossoNum, BigDecimal nuFin) throws Exception {
		@SuppressWarnings("deprecation")
		PersistentLocalEntity persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", nuFin);
		DynamicVO financeiroPersistentVO = (DynamicVO) persistentFinanceiro.getValueObject();
		financeiroPersistentVO.setProperty("NOSSONUM", nossoNum);
		persistentFinanceiro.setValueObject((EntityVO) financeiroPersistentVO);

	}
}
