package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class ProcessamentoRetornoHelper {

	private class CampoIdentificador {

		private String nome;
		private int inicio;
		private int fim;
		private String conteudo;

		public CampoIdentificador(String nome, int inicio, int fim, String conteudo) {
			this.nome = nome;
			this.inicio = inicio;
			this.fim = fim;
			this.conteudo = conteudo;
		}

		public String getNome() {
			return nome;
		}

		public int getInicio() {
			return inicio;
		}

		public int getFim() {
			return fim;
		}

		public String getConteudo() {
			return conteudo;
		}

		/**
		 * Positions are 1-based and inclusive, so inicio 3 and fim 5 on "ABCDEFG" compare "CDE".
		 * Both bounds are clipped to the line length, so a short line yields a shorter slice and a
		 * false result rather than an exception. A null conteudo or linha is false.
		 */
		public boolean estaContido(String linha) {
			if (this.conteudo != null && linha != null &&
					this.conteudo.equals(linha.substring(Math.min(Math.max(0, inicio - 1), linha.length()), Math.min(fim, linha.length())))) {
				return true;
			} else {
				return false;
			}
		}
	}

	private Collection<Identificador> identificadores;
	private Map<String, String> mapDeCampos;
	private String paramStrCodEntConf;
	private String paramStrCodEntRej;
	private String paramStrCodsOcoBaixa;
	private String nomeArquivo;
	private boolean isFebraban;
	private EntityFacade dwfEntityFacade;
	private Timestamp dataHoraAlteracao;
	private NativeSql deleteLog;

	/**
	 * Every missing field is logged as its own entry and nothing is thrown, so all checks run and
	 * one line can produce several log entries. An invalid code does not stop the remaining
	 * checks.
	 */
	private void validarCampos(Ocorrencia ocorrencia) throws Exception {

		String msg = null;

		if (StringUtils.getEmptyAsNull(ocorrencia.getCodigo()) == null) {
			msg = String.format("Ocorrência inválida. Linha: %d.", ocorrencia.getNroLinha());
			new LogEntry(25)
					.oco(ocorrencia)
					.msg(msg)
					.save();
		}

		// Verifica se tem Nosso Número ou Número do Titulo em Aberto

		if (StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) == null &&
				StringUtils.getEmptyAsNull(mapDeCampos.get("NUFIN")) == null && StringUtils.getEmptyAsNull(ocorrencia.getSqlNuFin()) == null) {
			// A layout SQL for NUFIN counts as a way to find the title, so both fields may be
			// absent when it is set.
			gravarErroCampo("Nosso Número/Número no Financeiro", "NossoNumero", ocorrencia);
		}

		// Registering the Nosso Número needs the field itself, even when NUFIN or the layout SQL
		// could locate the title.
		if (ocorrencia.isRegistrarNossonum() && StringUtils.getEmptyAsNull(mapDeCampos.get("NOSSONUMERO")) == null) {
			gravarErroCampo("Nosso Número", "NossoNumero", ocorrencia);
		}
		// Verifica se Ocorrência exige dados para baixa
		if (ocorrencia.isBaixar()) {

			if (StringUtils.getEmptyAsNull(mapDeCampos.get("BANCO")) == null) {
				gravarErroCampo("Banco", "Banco", ocorrencia);
			}

			boolean temAgencia = StringUtils.getEmptyAsNull(mapDeCampos.get("AGENCIA")) != null;
			// Sicredi (748) dispensa a agência
			boolean ehSicredi = String.valueOf(748).equals(mapDeCampos.get("BANCO"));
			boolean temNumcliente = StringUtils.getEmptyAsNull(mapDeCampos.get("NUMCLIENTE")) != null;

			// The agency is required only when the bank is not 748 and no NUMCLIENTE is present.
			// The bank comparison uses the untrimmed value, so "0748" does not count as 748.
			if (!temAgencia && !ehSicredi && !temNumcliente) {
				gravarErroCampo("Agência", "Agencia", ocorrencia);
			}

			/*
			 * Quando isFebraban, a Conta é obrigatória se não houver convênio.
			 */
			if (isFebraban) {

				if (StringUtils.getEmptyAsNull(mapDeCampos.get("CONTADIGITO")) == null &&
						StringUtils.getEmptyAsNull(mapDeCampos.get("CONVENIO")) == null) {
					gravarErroCampo("Conta", "Conta", ocorrencia);
				}
			}

			if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORTITULO")) == null) {
				gravarErroCampo("Valor do Título", "ValorTitulo", ocorrencia);
			}

			if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORJUROS")) == null) {
				gravarErroCampo("Valor dos Juros", "ValorJuros", ocorrencia);
			}

			if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORDESCONTOS")) == null) {
				gravarErroCampo("Valor dos Descontos", "ValorDescontos", ocorrencia);
			}

			if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORMULTA")) == null) {
				gravarErroCampo("Valor da Multa", "ValorMulta", ocorrencia);
			}

			if (StringUtils.getEmptyAsNull(mapDeCampos.get("VALORBAIXA")) == null) {
				gravarErroCampo("Valor da Baixa", "ValorBaixa", ocorrencia);
			}

			if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATABAIXA")) == null) {
				gravarErroCampo("Data da Baixa", "DataBaixa", ocorrencia);
			}

			if (StringUtils.getEmptyAsNull(mapDeCampos.get("DATACREDITO")) == null) {
				gravarErroCampo("Data do Crédito", "DataCredito", ocorrencia);
			}

			// Only non-FEBRABAN layouts require OCORRENCIA, since FEBRABAN takes its code from
			// CODMOV.
			if (!isFebraban && StringUtils.getEmptyAsNull(mapDeCampos.get("OCORRENCIA")) == null) {
				gravarErroCampo("Ocorrência", "Ocorrencia", ocorrencia);
			}
		}
	}

	/**
	 * A configured occurrence row supplies every flag. Without one, the flags are derived from the
	 * line's own fields and the parameters, and the line is always logged.
	 */
	private Ocorrencia gerarOcorrencia(DynamicVO ocorrenciaVO, int nroLinha) throws Exception {
		Ocorrencia ocorrencia = new Ocorrencia();
		if (ocorrenciaVO != null) {
			ocorrencia.setCodigo(ocorrenciaVO.asString("CODOCORRENCIA"));
			ocorrencia.setDescricao(ocorrenciaVO.asString("DESCRICAO"));
			ocorrencia.setReportar("S".equals(ocorrenciaVO.asString("REPORTAR")));
			ocorrencia.setInterromper("S".equals(ocorrenciaVO.asString("INTERROMPER")));
			// A partial write-off also counts as a write-off, so every BAIXAPARCIAL occurrence
			// goes through the write-off field checks.
			ocorrencia.setBaixar("S".equals(ocorrenciaVO.asString("BAIXAR"))
					|| "S".equals(ocorrenciaVO.asString("BAIXAPARCIAL")));
			ocorrencia.setBaixaParcial("S".equals(ocorrenciaVO.asString("BAIXAPARCIAL")));
			ocorrencia.setConciliar("S".equals(ocorrenciaVO.asString("CONCILIAR")));
			ocorrencia.setRegistrarNossonum("S".equals(ocorrenciaVO.asString("REGISTRARNOSSONUM")));
			ocorrencia.setEntradaRejeitada("S".equals(ocorrenciaVO.asString("TRATAROCORRENCIA")));
			ocorrencia.setTratarOcorrencia("S".equals(ocorrenciaVO.asString("TRATAROCORRENCIA")));
			ocorrencia.setOcorrenciaConfigurada(true);
			ocorrencia.setAlterar("S".equals(ocorrenciaVO.asString("ALTERAR")));
			ocorrencia.setInserir("S".equals(ocorrenciaVO.asString("INSERIR")));
			ocorrencia.setCodEmp(ocorrenciaVO.asBigDecimal("CODEMP"));
			ocorrencia.setCodTipTit(ocorrenciaVO.asBigDecimal("CODTIPTIT"));
			ocorrencia.setCodCenCus(ocorrenciaVO.asBigDecimal("CODCENCUS"));
			ocorrencia.setCodNat(ocorrenciaVO.asBigDecimal("CODNAT"));
			ocorrencia.setCodTipOper(ocorrenciaVO.asBigDecimal("CODTIPOPER"));
			ocorrencia.setCodParc(ocorrenciaVO.asBigDecimal("CODPARC"));
			ocorrencia.setNroLinha(nroLinha);
			ocorrencia.setRegistraLog("S".equals(ocorrenciaVO.asString("REGISTRARLOG")));
			ocorrencia.setSqlNuFin(getSqlNufin(ocorrenciaVO.asBigDecimal("CODIGO")));

			ocorrencia.setCodigoLayout(ocorrenciaVO.asBigDecimal("CODIGO"));
			ocorrencia.setSequenciaLayout(ocorrenciaVO.asBigDecimal("SEQUENCIA"));
			ocorrencia.setCodOcoRemessa(ocorrenciaVO.asString("CODOCOREMESSA"));
			ocorrencia.setAtualizaoRemessa(ocorrenciaVO.asString("ATUALIZACAOREMESSA"));

		} else {
			ocorrencia.setReportar(false);
			ocorrencia.setInterromper(false);
			int codMov=0;
			if (isFebraban) {
				try {
					// A missing CODMOV also raises NumberFormatException, so it is logged as a
					// conversion error. codMov then stays 0, which sets no flag and the line ends
					// as "LINHA NÃO PROCESSADA".
					codMov = Integer.valueOf(mapDeCampos.get("CODMOV"));
				} catch(NumberFormatException e) {
					gravaErroConversao("Código do Movimento", "CodMov", ocorrencia);
				}
								
				// The raw CODMOV text is kept as the code even when it failed to convert.
				ocorrencia.setCodigo(mapDeCampos.get("CODMOV"));
				ocorrencia.setBaixar(codMov == 6 || codMov == 9 || codMov == 17);
				ocorrencia.setRegistrarNossonum(codMov == 2);
				ocorrencia.setEntradaRejeitada(codMov == 3 || codMov == 26 || codMov == 30);
			} else {
				ocorrencia.setCodigo(mapDeCampos.get("OCORRENCIA"));
				ocorrencia.setBaixar(StringUtils.getNullAsEmpty(paramStrCodsOcoBaixa)
						.indexOf(StringUtils.getNullAsEmpty(mapDeCampos.get("OCORRENCIA"))) > 0);

				// An exact match is required, and an unset parameter never matches.
				ocorrencia.setRegistrarNossonum(StringUtils.getNullAsEmpty(mapDeCampos.get("OCORRENCIA"))
						.equals(this.paramStrCodEntConf));

				ocorrencia.setEntradaRejeitada(StringUtils.getNullAsEmpty(mapDeCampos.get("OCORRENCIA"))
						.equals(this.paramStrCodEntRej));
			}

			ocorrencia.setTratarOcorrencia(false);

			// Write-off takes precedence over the entry flags when the description is chosen.
			if (ocorrencia.isBaixar()) {
				ocorrencia.setDescricao("BAIXA");
			} else if (ocorrencia.isRegistrarNossonum()) {
				ocorrencia.setDescricao("ENTRADA CONFIRMADA");
			} else if (ocorrencia.isEntradaRejeitada()) {
				ocorrencia.setDescricao("ENTRADA REJEITADA");
			} else {
				ocorrencia.setDescricao("LINHA NÃO PROCESSADA");
			}

			ocorrencia.setConciliar(false);
			ocorrencia.setOcorrenciaConfigurada(ocorrencia.isBaixar() && ocorrencia.isRegistrarNossonum()
					&& ocorrencia.isEntradaRejeitada());

			ocorrencia.setAlterar(false);
			ocorrencia.setInserir(false);
			ocorrencia.setRegistraLog(true);
			ocorrencia.setSqlNuFin(null);

			ocorrencia.setCodigoLayout(BigDecimal.ZERO);
			ocorrencia.setSequenciaLayout(BigDecimal.ZERO);

			ocorrencia.setNroLinha(nroLinha);
		}

		return ocorrencia;
	}

	private String getSqlNufin(BigDecimal codLayout) throws Exception {

		String result = null;

		// Only the first match is used. The result is null when the layout does not enable
		// USASQLNUFIN.
		Collection<?> retornos = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("RetornoMovimentoBancario",
				"this.USASQLNUFIN = 'S' AND this.CODIGO = ?", new Object[] { codLayout }));

		if (!retornos.isEmpty()) {
			DynamicVO retornoVO = (DynamicVO) retornos.iterator().next();
			result = retornoVO.asString("SP_CHAMADA");
		}

		return result;
	}

	private void gravarErroCampo(String descricaoCampo, String campo, Ocorrencia ocorrencia) throws Exception {
		String msg = String.format("%s inexistente ou sem informação. Nome do Campo: %s. Linha: %d.", descricaoCampo,
				campo, ocorrencia.getNroLinha());
		new LogEntry(26)
				.oco(ocorrencia)
				.msg(msg)
				.save();
	}

	private void gravaErroConversao(String campo, String nomeCampo, Ocorrencia ocorrencia) throws Exception {

		String msg = String.format("%s com erro de conversão. Nome do Campo: %s", campo, nomeCampo);
		new LogEntry(27)
				.oco(ocorrencia)
				.msg(msg)
				.save();
	}

	// Valor informado em centavos, devolvido com duas casas decimais
	private BigDecimal getValueMapBigDecimalFloat(Map<String, String> map, String campo, Ocorrencia ocorrencia)
			throws Exception {
		// For example, "12345" becomes 123.45. A missing key returns null without logging, while a
		// value that fails to convert is logged and also returns null.
		BigDecimal result = null;
		if (map != null) {
			if (map.get(campo) != null) {
				try {
					result =
							BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(map.get(campo)).
									divide(BigDecimalUtil.valueOf(100L), new MathContext(64, RoundingMode.HALF_UP)), 2);
				} catch(Exception e) {
					gravaErroConversao(campo, campo, ocorrencia);
				}	
			}
		}

		return result;
	}

	private String getValueMapString(Map<String, String> map, String campo) {
		String result = null;
		if (map != null) {
			if (map.get(campo) != null) {
				// A blank value is returned as an empty string, not null.
				result = map.get(campo).trim();
			}
		}

		return result;
	}

	private Timestamp getValueMapTimeStamp(Map<String, String> map, String campo, Ocorrencia ocorrencia)
			throws Exception {
		Timestamp result = null;
		if (map != null) {
			if (map.get(campo) != null) {
				String sdata = map.get(campo).trim();
				if (StringUtils.getEmptyAsNull(sdata) != null) {
					try {
						// For example, "050324" is read as day 05, month 03, year 24. A blank
						// value returns null without logging.
						result = TimeUtils.toTimestamp(sdata, "ddMMyy");
					} catch (Exception e) {
						gravaErroConversao(campo, campo, ocorrencia);
					}
				}
			}
		}

		return result;
	}

	// Exclui o log da ocorrência; nufinLog, quando informado, prevalece sobre o NUFIN da ocorrência
	private void deleteLog(String msg, Ocorrencia ocorrencia, BigDecimal nufinLog) throws Exception {
		// These defaults keep the parameters taken from the occurrence non-null when no occurrence
		// is given.
		BigDecimal nuFin = BigDecimal.ZERO;
		String codOcorrencia = " ";
		String descricaoOco = "<ocorrência sem descr.>";
		BigDecimal nroLinha = BigDecimal.ZERO;

		if (ocorrencia != null) {

			nuFin = BigDecimalUtil.getValueOrZero(ocorrencia.getNuFin());
			codOcorrencia = StringUtils.getEmptyAsNull(ocorrencia.getCodigo()) == null ? " "
					: ocorrencia.getCodigo();
			descricaoOco = StringUtils.getEmptyAsNull(ocorrencia.getDescricao()) == null ? "<ocorrência sem descr.>"
					: ocorrencia.getDescricao();
			nroLinha = BigDecimal.valueOf(ocorrencia.getNroLinha());

		}
		if (nufinLog != null) {
			nuFin = nufinLog;

		}

		deleteLog.setNamedParameter("NUFIN", nuFin);
		deleteLog.setNamedParameter("CODOCORRENCIA", codOcorrencia);
		// Every entry in a run shares the instance's dataHoraAlteracao rather than a per-line
		// time.
		deleteLog.setNamedParameter("DATOCORRENCIA", dataHoraAlteracao);
		deleteLog.setNamedParameter("DESCRICAO", descricaoOco);
		deleteLog.setNamedParameter("NOMEARQ", nomeArquivo);
		deleteLog.setNamedParameter("NROLINHA", nroLinha);
		deleteLog.setNamedParameter("OBSERVACAO", msg);
		deleteLog.executeUpdate();

	}

	private boolean temIdentificadores() {
		if (identificadores.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	private Identificador getIdentificador(String linha) {
		Iterator<Identificador> iterator = identificadores.iterator();

		while (iterator.hasNext()) {

			Identificador identificador = iterator.next();
			Iterator<CampoIdentificador> iterator2 = identificador.camposIdentificadores.iterator();

			while (iterator2.hasNext()) {

				CampoIdentificador identificador1 = iterator2.next();
			}
			if (identificador.equals(linha)) {
				return identificador;
			}
		}

		return null;
	}
}
