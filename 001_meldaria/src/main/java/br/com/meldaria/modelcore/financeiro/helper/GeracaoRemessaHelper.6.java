package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.AvaliadorFormula;
import br.com.meldaria.modelcore.comercial.BoletoHelper;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import br.com.meldaria.modelcore.financeiro.util.MGEFinParameter;
import br.com.meldaria.modelcore.impressao.ImpressaoUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ExceptionNavigator;
import com.meldaria.util.StringUtils;

import java.io.BufferedWriter;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper that builds bank remittance files: line and variable generation,
 * address formatting, nosso numero and digitable line handling, and the
 * registration of each title in a remittance.
 */
public class GeracaoRemessaHelper {
	private EntityFacade					dwfEntityFacade;							// Fachada de
																						// entidades.
	private BigDecimal						codContaBancaria;							// Armazena o
																						// código da
																						// conta
																						// bancaria
																						// utilizada
																						// na
																						// remessa
	private BigDecimal						valorTotalCheque;							// Armazena o
																						// valor
																						// dos
																						// cheques
	private BigDecimal						tipoTitulo;									// Armazena o
																						// tipo de
																						// titulo.
	private BigDecimal						numeroRemessa;								// NUmero da
																						// remessa
																						// que esta
																						// sendo
																						// gerado o
																						// arquivo
	private boolean							gerarNossoNum;								// Se deve ser
																						// gerado o
																						// nosso
																						// numero.
	private boolean							gerarLinhaDigitavel;						// Se deve ser
																						// gerado a
																						// linha
																						// digitavel.
	private boolean							registrarBancoConta;						// Se deve ser
																						// registrado
																						// o codigo
																						// do banco no
																						// titulo da
																						// remessa.
	private int								numLinhaLote;								// Nro da Linha
																						// que esta
																						// sendo
																						// gerado o
																						// arquivo de
																						// remessa
	private int								numLinhaAtual;								// Nro da Linha
																						// que esta
																						// sendo
																						// gerado o
																						// arquivo de
																						// remessa
	private int								numSeqLote;									// Nro do lote
																						// que esta
																						// sendo
																						// gerado o
																						// arquivo de
																						// remessa
	private int								numTotalDetalhe;							// Nro total
																						// de
																						// detalhe
																						// que esta
																						// sendo
																						// gerado o
																						// arquivo de
																						// remessa
	private int								numTotalGeral;								// Nro total
																						// geral que
																						// esta
																						// sendo
																						// gerado o
																						// arquivo de
																						// remessa
	private BufferedWriter					bufWriteArquivo;							// Buffer de
																						// gravação do
																						// arquivo da
																						// remessa
	private AvaliadorFormula				avaliador;									// Objeto
																						// avaliador
																						// de
																						// fórmulas.
	private EntityDAO						contaBancariaDAO;							// DAO da conta
																						// bancaria
																						// utilizada na
																						// geração da
																						// remessa
	private EntityDAO						viewFinanceiroDAO;							// Dao
																						// auxiliar
	private DynamicVO						contaBancariaVO;							// Valor de
																						// contaBancaria
	private Map<BigDecimal, Collection<DynamicVO>>	mapItensRemessa;							// item
																						// de remessa
																						// (layouts de
																						// remessa) em
																						// forma de MAP
	private ProcessorUtils.RegistryInfo		regInfoContaBancaria;						// Informações
	// de registry
	// da conta
	// bancaria para
	// as fórmulas
	private ProcessorUtils.RegistryInfo		regInfoFinanceiro;							// Informações
																						// de registry
																						// do
																						// financeiro
	private boolean							layoutUtilizaSeqInfor;						// Indica se o
																						// layout de
																						// remessa
																						// utiliza
																						// sequencial
																						// de
																						// inormações
																						// adicionais
	private BigDecimal						pkLogRemessa;								// Código do log
	// de remessa
	SimpleDateFormat						sdfMMddyyyy;
	SimpleDateFormat						sdfddMMyyyy;
	SimpleDateFormat						sdfstrddMMyyyy;
	SimpleDateFormat						sdfHHmmss;

	private JdbcWrapper						jdbc;										// JdbcWrapper
																						// global

	private VariaveisFormula getVariaveis(Map<String, Double> totalizadores, DynamicVO tituloVO) throws Exception {
		VariaveisFormula variaveis = new VariaveisFormula();

		Timestamp dataHoraAtual = new Timestamp(System.currentTimeMillis());

		// Each call consumes one line number. geraLinha returns it when a filter rejects the line.
		numLinhaAtual++;

		variaveis.NROREMESSA = numeroRemessa.intValue();
		variaveis.CARTEIRA = contaBancariaVO.asInt("CARTEIRA");
		variaveis.NROSEQUENCIAL = numLinhaAtual;
		variaveis.NROSEQLOTE = numLinhaLote;
		variaveis.SEQUENCIALOTE = numSeqLote;
		variaveis.TOTALDETALHE = numTotalDetalhe;
		// These are derived from the detail count. With 10 details, TOTAL135 is 12 and TOTAL01359
		// is 14.
		variaveis.TOTAL135 = numTotalDetalhe + 2;
		variaveis.TOTAL01359 = numTotalDetalhe + 4;
		variaveis.TOTALGERAL = numTotalGeral;
		variaveis.DATAVENCIMENTO = sdfMMddyyyy.format(tituloVO.asTimestamp("DTVENC"));
		variaveis.DATANEGOCIAÇÃO = sdfMMddyyyy.format(tituloVO.asTimestamp("DTNEG"));
		variaveis.DATAMOVIMENTO = sdfMMddyyyy.format(tituloVO.asTimestamp("DHMOV"));
		variaveis.ENDERECO = getStrEndereco(tituloVO.asString("Parceiro.Endereco.TIPO"),
				tituloVO.asString("Parceiro.Endereco.NOMEEND"), tituloVO.asString("Parceiro.NUMEND"),
				tituloVO.asString("Parceiro.COMPLEMENTO"), tituloVO.asBigDecimal("Parceiro.CODEND"));

		String tipoEndReceb = null;
		String endReceb = null;
		String strNumEndReceb = null;
		String complReceb = null;
		BigDecimal codEndReceb = null;

		// A CODENDRECEB of 0 means the partner has no separate collection address, so its main
		// address is used.
		if (tituloVO.asInt("Parceiro.ComplementoParc.CODENDRECEB") == 0) {
			tipoEndReceb = tituloVO.asString("Parceiro.Endereco.TIPO");
			endReceb = tituloVO.asString("Parceiro.Endereco.NOMEEND");
			strNumEndReceb = tituloVO.asString("Parceiro.NUMEND");
			complReceb = tituloVO.asString("Parceiro.COMPLEMENTO");
			codEndReceb = tituloVO.asBigDecimal("Parceiro.CODEND");
		} else {
			tipoEndReceb = tituloVO.asString("Parceiro.ComplementoParc.EnderecoRecebimento.TIPO");
			endReceb = tituloVO.asString("Parceiro.ComplementoParc.EnderecoRecebimento.NOMEEND");
			strNumEndReceb = tituloVO.asString("Parceiro.ComplementoParc.NUMRECEB");
			complReceb = tituloVO.asString("Parceiro.ComplementoParc.COMPLRECEB");
			codEndReceb = tituloVO.asBigDecimal("Parceiro.ComplementoParc.CODENDRECEB");
		}

		variaveis.ENDERECORECEB = getStrEndereco(tipoEndReceb, endReceb, strNumEndReceb, complReceb, codEndReceb);

		variaveis.VALORTOTAL = totalizadores.get("VLRDESDOB");
		variaveis.VALORTOTALLIQUIDO = totalizadores.get("VLRLIQUIDO");
		variaveis.TOTALJURO = totalizadores.get("VLRJURO");
		variaveis.TOTALDESCONTO = totalizadores.get("VLRDESC");
		variaveis.TOTALMULTA = totalizadores.get("VLRMULTA");
		variaveis.TOTALCHEQUE = totalizadores.get("VLRCHEQUE");
		variaveis.TOTALVALORCHEQUE = valorTotalCheque.doubleValue();
		// A missing parameter gives a rate of zero.
		variaveis.PERCENTUALDEJURO = BigDecimalUtil
				.getValueOrZero((BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso")).toString();
		variaveis.PERCJURO = BigDecimalUtil
				.getValueOrZero((BigDecimal) MGEFinParameter.getParameter("taxa.diaria.juros.atraso")).doubleValue();
		variaveis.FIMLINHA = "\r\n";
		variaveis.DATAATUAL = sdfddMMyyyy.format(dataHoraAtual);
		variaveis.HORAATUAL = sdfHHmmss.format(dataHoraAtual);
		variaveis.DATAATUALPADRAO = sdfddMMyyyy.format(dataHoraAtual);
		variaveis.DATE = sdfstrddMMyyyy.format(dataHoraAtual);

		return variaveis;
	}

	private String geraLinha(Collection<DynamicVO> itensRemessa, VariaveisFormula variaveis, DynamicVO tituloVO)
			throws Exception {
		return geraLinha(itensRemessa, variaveis, tituloVO, true);
	}

	private String geraLinha(Collection<DynamicVO> itensRemessa, VariaveisFormula variaveis, DynamicVO tituloVO,
			boolean writeFile) throws Exception {
		String linha = "";
		String strValor = "";
		Object valor = null;
		String campo = null;
		String tipo;
		int qtdDecimais = 0;
		int tamanho;
		boolean useFormulaCompatibility;

		// NUMREMESSA is set on the title before evaluation so that the layout expressions can read
		// it.
		tituloVO.setProperty("NUMREMESSA", numeroRemessa);

		if ("E".equals(tituloVO.asString("TIPO"))) {
			tituloVO.setProperty("OCORRENCIA",
					JapeSession.getProperty("br.com.meldaria.mgecore.cod.ocorrencia.entrada.remessa", null));
		}

		// The variables and both entity types are registered again for each line, so every
		// expression sees the current counters and title.
		avaliador.setPlainFields(variaveis, VariaveisFormula.class);
		avaliador.instantiateType("Dados_Detalhe", viewFinanceiroDAO, tituloVO, regInfoFinanceiro);
		avaliador.instantiateType("Dados_Gerais", contaBancariaDAO, contaBancariaVO, regInfoContaBancaria);

		for (DynamicVO itemRemessaVO : itensRemessa) {
			// Items with SEQUENCIA -2 are run only for their side effects. CAMPO holds expressions
			// separated by ';' with '&' removed, and a failing expression is ignored.
			if (itemRemessaVO.asInt("SEQUENCIA") == -2) {
				campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO")).replaceAll("&", "");

				if (StringUtils.getEmptyAsNull(campo) != null) {
					for (String expressao : ((String) campo).split(";")) {
						try {
							avaliador.avalia(expressao);
						} catch (Exception e) {
							// não faz nada.
						}
					}
				}
				continue;
			} else if (itemRemessaVO.asInt("SEQUENCIA") == -1) {
				campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO")).replaceAll("&", "");

				try {
					valor = avaliador.avalia(campo.toUpperCase());
				} catch (Exception e) {
					throw (Exception) SKError
							.registry(TSLevel.ERROR, "CORE_E00740",
									new Exception("Erro ao calcular a expressão: \"" + campo + "\"\n"
											+ ExceptionNavigator.getFirstNotEmptyMessage(e)));
				}

				if (!(valor instanceof Boolean)) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00741",
							new Exception(
									"O conteúdo da linha de filtro deve ser uma expressão lógica. Layout: "
											+ itemRemessaVO.asBigDecimal("CODIGO")));
				}

				if (((Boolean) valor).booleanValue()) {
					continue;
				} else {
					// A rejected filter gives back the sequence number that getVariaveis took, so
					// a skipped line leaves no gap in NROSEQUENCIAL. Returning here also skips the
					// numTotalGeral increment and discards any part of the line already built.
					numLinhaAtual--;
					return null;
				}
			}

			campo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("CAMPO"));
			tipo = StringUtils.getNullAsEmpty(itemRemessaVO.asString("TIPO"));
			// Only type E items are evaluated without formula compatibility.
			useFormulaCompatibility = !"E".equals(tipo);
			// A literal of 10 or more digits can exceed the int range (2147483647), so an L suffix
			// is added before evaluation. For example, 1234567890 becomes 1234567890L.
			Pattern p = Pattern.compile("^[0-9]{10,}$");
			Matcher m = p.matcher(campo);

			if (m.matches()) {
				campo = campo + "L";
			}

			// This keyword is not evaluated. It trims trailing spaces from what has been built so
			// far and ends the line with CRLF.
			if ("FIMLINHATRIMRIGHT".equals(campo.toUpperCase())) {
				linha = StringUtils.rtrim(linha) + "\r\n";
				continue;
			}

			try {
				valor = avaliador.avalia(campo.toUpperCase(), Boolean.valueOf(useFormulaCompatibility));
			} catch (Exception e) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E00740",
						new Exception("Erro ao calcular a expressão: \"" + campo + "\"\n"
								+ ExceptionNavigator.getFirstNotEmptyMessage(e)));
			}

			qtdDecimais = itemRemessaVO.asInt("QTDDEC");

			if (valor == null) {
				strValor = "";
			} else if (valor instanceof Number) {
				// Rounding mode 4 is half-up, and the decimal point is then removed. For example,
				// 12.345 with QTDDEC 2 becomes 12.35 and then "1235". A negative value keeps its
				// '-' sign inside the width.
				strValor = BigDecimalUtil.valueOf(valor.toString()).setScale(qtdDecimais, 4).toString().replace(".", "");
			} else if (valor instanceof String) {
				strValor = preProcessaTexto(valor.toString());
			} else if (valor instanceof Date) {
				strValor = sdfddMMyyyy.format(valor);
			}

			tamanho = itemRemessaVO.asInt("TAMANHO");

			if (strValor.length() < tamanho) {
				// Types A, C and F are zero-padded on the left, E is space-padded on the right,
				// and any other type is space-padded on the left. An empty TIPO also matches here,
				// because indexOf("") is 0, so it is zero-padded. With TAMANHO 5, "123" of type A
				// becomes "00123".
				if ("A-C-F".indexOf(tipo) > -1) {
					strValor = StringUtils.padl(strValor, tamanho, '0');
				} else if ("E".equals(tipo)) {
					strValor = StringUtils.padr(strValor, tamanho, ' ');
				} else {
					strValor = StringUtils.padl(strValor, tamanho, ' ');
				}
			} else if (strValor.length() > tamanho) {
				// A value longer than TAMANHO keeps only its leading characters.
				strValor = strValor.substring(0, tamanho);
			}

			linha += strValor;
		}

		// A line that builds to empty is treated as no line and is not written, but it still
		// counts in numTotalGeral.
		if (StringUtils.getEmptyAsNull(linha) == null) {
			linha = null;
		}

		if ((linha != null) && writeFile) {
			bufWriteArquivo.write(linha);
		}

		numTotalGeral++;

		return linha;
	}

	private String preProcessaTexto(String value) {
		// This strips the slashes from values shaped like dd/dd/yy or dd/dd/yyyy. For example,
		// "05/03/2024" becomes "05032024" and "05/03/24" becomes "050324". Any other text is
		// returned unchanged.
		Pattern p = Pattern.compile("^(\\d{2})/(\\d{2})/(\\d{2}|\\d{4})$");
		Matcher m = p.matcher(value);

		if (m.matches()) {
			value = m.group(1) + m.group(2) + m.group(3);
		}

		return value;
	}

	/**
	 * This returns an empty string when codigo is null or zero. Only the street name is shortened,
	 * so that type, name, number and complement fit in 37 characters. With tipo "RUA" and nro
	 * "100", "RUA " and ", 100" take 9 characters and leave 28 for the name. When type, number and
	 * complement alone reach 37, the name is dropped and the result can be longer than 37.
	 */
	private String getStrEndereco(String tipo, String endereco, String nroEnd, String compl, BigDecimal codigo) {
		StringBuffer strEndereco = new StringBuffer();

		if (BigDecimalUtil.getValueOrZero(codigo).intValue() != 0) {
			String strTipo = StringUtils.getNullAsEmpty(tipo).trim()
					+ (StringUtils.getEmptyAsNull(tipo) != null ? " " : "");
			String strNro = (StringUtils.getEmptyAsNull(nroEnd) != null ? ", " : "")
					+ StringUtils.getNullAsEmpty(nroEnd).trim();
			String strCompl = (StringUtils.getEmptyAsNull(compl) != null ? " " : "")
					+ StringUtils.getNullAsEmpty(compl).trim();
			int restanteEndereco = Math
					.max(37 - (strTipo.length() + strNro.length() + strCompl.length()), 0);

			strEndereco.append(strTipo)
					.append(endereco.substring(0, Math.min(endereco.length(), restanteEndereco))).append(strNro)
					.append(strCompl);
		}

		return strEndereco.toString();
	}

	/**
	 * This applies only to titles of TIPO E with RECDESP 1. The nosso numero is generated first
	 * because the digitable line requires one. Both are written to the title being exported and to
	 * the persisted Financeiro, so the file and the database agree.
	 */
	private void geraNossoNumLinhaDigitavel(DynamicVO tituloVO) throws Exception {
		PersistentLocalEntity persistentFinanceiro = null;

		if ("E".equals(tituloVO.asString("TIPO"))) {
			if (gerarNossoNum) {
				if ((tituloVO.asInt("RECDESP") == 1)
						&& (StringUtils.getEmptyAsNull(tituloVO.asString("NOSSONUM")) == null)) {
					persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
							tituloVO.asBigDecimal("NUFIN"));
					DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();
					String strNossoNum = null;
					BoletoHelper.Boleto boleto = new BoletoHelper.Boleto();
					BoletoHelper.InfoBoleto infoBoleto = new BoletoHelper.InfoBoleto();

					infoBoleto.setContaBancariaVO(contaBancariaVO);
					infoBoleto.setFinVO(financeiroVO);
					infoBoleto.setCodParc(tituloVO.asInt("CODPARC"));
					infoBoleto.setFilaImpressaoVO(ImpressaoUtils.getFilaImpressao(dwfEntityFacade));

					BoletoHelper.calcularNossoNumero(dwfEntityFacade, infoBoleto, boleto);

					strNossoNum = boleto.getNossoNumero();

					BoletoHelper.verificarContaBoleto(boleto, financeiroVO);

					tituloVO.setProperty("NOSSONUM", strNossoNum);
					financeiroVO.setProperty("NOSSONUM", strNossoNum);
					persistentFinanceiro.setValueObject(financeiroVO);
				}
			}

			if (gerarLinhaDigitavel) {
				if ((tituloVO.asInt("RECDESP") == 1)
						&& (StringUtils.getEmptyAsNull(tituloVO.asString("NOSSONUM")) != null)
						&& (StringUtils.getEmptyAsNull(tituloVO.asString("LINHADIGITAVEL")) == null)) {
					BoletoHelper.Boleto boleto = new BoletoHelper.Boleto();
					BoletoHelper.InfoBoleto infoBoleto = new BoletoHelper.InfoBoleto();

					// This reuses the entity loaded for the nosso numero when both steps run in
					// the same call.
					if (persistentFinanceiro == null) {
						persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro",
								tituloVO.asBigDecimal("NUFIN"));
					}

					DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();

					infoBoleto.setContaBancariaVO(contaBancariaVO);
					infoBoleto.setFinVO(financeiroVO);

					BoletoHelper.calcularLinDigitavelCodBarra(infoBoleto, boleto);

					String strLinDig = boleto.getLinhaDigitavel();
					String strCodBarra = boleto.getCodBarra();

					tituloVO.setProperty("LINHADIGITAVEL", strLinDig);
					tituloVO.setProperty("CODIGOBARRA", strCodBarra);
					financeiroVO.setProperty("LINHADIGITAVEL", strLinDig);
					financeiroVO.setProperty("CODIGOBARRA", strCodBarra);
					persistentFinanceiro.setValueObject(financeiroVO);
				}
			}
		}
	}

	private boolean processaDetail(DynamicVO tituloVO, Map<String, Double> totalizadores) throws Exception {
		return processaDetail(tituloVO, totalizadores, null);
	}

	/**
	 * This returns true when at least one layout produced a line. Each layout gets fresh
	 * variables, so each written line takes its own sequence number.
	 */
	private boolean processaDetail(DynamicVO tituloVO, Map<String, Double> totalizadores,
			Map<BigDecimal, Collection<BigDecimal>> agrupamentos) throws Exception {
		boolean result = false;

		geraNossoNumLinhaDigitavel(tituloVO);

		numLinhaLote++;

		boolean gravouDetalhe = false;

		for (Map.Entry<BigDecimal, Collection<DynamicVO>> entry : mapItensRemessa.entrySet()) {
			VariaveisFormula variaveis = getVariaveis(totalizadores, tituloVO);
			boolean gerouLinha = geraLinha(entry.getValue(), variaveis, tituloVO) != null;

			if (gerouLinha) {
				result = true;
				gravouDetalhe = true;
				numTotalDetalhe = numTotalDetalhe + 1;
			}
		}

		// The totals are accumulated only after this title's lines are written, so its lines see
		// the sums of earlier titles only. Every key in totalizadores must be a field of tituloVO.
		if (gravouDetalhe) {
			Iterator<Map.Entry<String, Double>> ite = totalizadores.entrySet().iterator();

			while (ite.hasNext()) {
				Map.Entry<String, Double> entry = ite.next();

				entry.setValue(entry.getValue().doubleValue() + tituloVO.asDouble(entry.getKey()));
			}

            registrarRemessa(tituloVO);
            
            // Grouped child titles are registered in the remittance without lines of their own.
            if (agrupamentos != null && !agrupamentos.isEmpty() && agrupamentos.get(tituloVO.asBigDecimal("NUFIN")) != null){
                for (BigDecimal nuFin : agrupamentos.get(tituloVO.asBigDecimal("NUFIN"))){
                    DynamicVO tituloVOFilho = getViewFinanceiroEDIVO(nuFin.longValue());
                    registrarRemessa(tituloVOFilho);
                }
            }
		} else {
			// When no line was written, the batch line number is reverted so the next title reuses
			// it.
			numLinhaLote = numLinhaLote - 1;
		}

		return result;

	}

	/**
	 * Titles of TIPO X are never registered. The procedure flag is set to "S" before any change
	 * and reset to "N" in the finally block, even when an update fails.
	 */
	private void registrarRemessa(DynamicVO tituloVO) throws Exception{
		if (!("X".equals(tituloVO.asString("TIPO")))) {
		    JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		    jdbc.openSession();
		    String nomeProc = "STP_SET_GERANDO_REMESSA";

		    CallableStatement callStpSetGerandoRemessa = jdbc.getConnection()
		        .prepareCall("{call " + nomeProc + "(?)}");
		    try {
		        callStpSetGerandoRemessa.setString(1, "S");
		        callStpSetGerandoRemessa.execute();

		        if (layoutUtilizaSeqInfor) {
		            Collection<DynamicVO> financeirosRemessa = dwfEntityFacade.findByDynamicFinderAsVO(
		                    new FinderWrapper("FinanceiroRemessa", "this.NUREM = ? AND this.NUFIN = ?", new Object[] { pkLogRemessa, tituloVO.asBigDecimal("NUFIN") }));
		            // The FinanceiroRemessa link is created only when absent, so registering the
		            // same title again adds no duplicate.
		            if (financeirosRemessa.isEmpty()) {
		                DynamicVO financeiroRemessaVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("FinanceiroRemessa");
		                financeiroRemessaVO.setProperty("NUREM", pkLogRemessa);
		                financeiroRemessaVO.setProperty("NUFIN", tituloVO.asBigDecimal("NUFIN"));
		                dwfEntityFacade.createEntity("FinanceiroRemessa", (EntityVO) financeiroRemessaVO);
		            }
		        }                        

		        try {
		            PersistentLocalEntity persistentLocalFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", tituloVO.asBigDecimal("NUFIN"));
		            DynamicVO financeiroPersistentVO = (DynamicVO) persistentLocalFinanceiro.getValueObject();

		            financeiroPersistentVO.setProperty("CODCTABCOINT", codContaBancaria);
		            financeiroPersistentVO.setProperty("NUMREMESSA", numeroRemessa);

		            if (registrarBancoConta) {
		                financeiroPersistentVO.setProperty("CODBCO", contaBancariaVO.asBigDecimal("CODBCO"));
		            }                  
		            if (tipoTitulo != null) {
		                financeiroPersistentVO.setProperty("CODTIPTIT", tipoTitulo);
		            }
		            // This session property, named for validating changes on settled titles, is
		            // set to false before the save.
		            JapeSession.putProperty("validar.alteracao.campos.em.titulos.baixados", Boolean.FALSE);

		            persistentLocalFinanceiro.setValueObject(financeiroPersistentVO);
		        } catch (Exception e) {
		            // Failures while updating Financeiro are swallowed when the account CLASSE is
		            // X or Z, and are rethrown otherwise.
		            if ("X-Z".indexOf(contaBancariaVO.asString("CLASSE")) == -1) {
		                throw e;
		            }
		        }
		    } finally {
		        callStpSetGerandoRemessa.setString(1, "N");
		        callStpSetGerandoRemessa.execute();
		        callStpSetGerandoRemessa.close();
		    }

		}
	}
	
	/**
	 * The evaluator reads these public fields by name through setPlainFields, so the field names
	 * are the variable names that layout formulas use. Renaming a field breaks any layout that
	 * refers to it.
	 */
	public static class VariaveisFormula {
		// Variáveis utilziadas no modo de geração de remessa a partir de
		// fórmulas.

		public Integer	NROREMESSA;
		public Integer	NROSEQUENCIAL;
		public Integer	NROSEQLOTE;
		public Integer	SEQUENCIALOTE;
		public Integer	TOTALDETALHE;
		public Integer	TOTAL135;
		public Integer	TOTAL01359;
		public Integer	TOTALGERAL;
		public Integer	CARTEIRA;
		public String	ENDERECO;
		public String	ENDERECORECEB;
		public String	DATAVENCIMENTO;
		public String	DATANEGOCIAÇÃO;
		public String	DATAMOVIMENTO;
		public String	PERCENTUALDEJURO;
		public String	FIMLINHA;
		public String	FIMLINHATRIMRIGHT;
		public String	DATAATUALPADRAO;
		public String	DATAATUAL;
		public String	HORAATUAL;

		public Double	PERCJURO;
		public Double	VALORTOTAL;
		public Double	VALORTOTALLIQUIDO;
		public Double	TOTALJURO;
		public Double	TOTALDESCONTO;
		public Double	TOTALMULTA;
		public Double	TOTALCHEQUE;
		public Double	TOTALVALORCHEQUE;
		public String	DATE;
	}

}
