package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

public class ProcessamentoRetornoHelper {

	/**
	 * Registros de log do processamento.
	 */
	private Collection<LogEntry> logEntryList;
  
	/**
	 * Mapa de campos do arquivo de retorno.
	 */
	private Map<String, String> mapDeCampos;
	
	/**
	 * Define se o arquivo de retorno informado é referente ao padrão FEBRABAN.
	 */
	private boolean isFebraban;

	private BigDecimal paramCodTipTitBaixa;

	private BigDecimal paramCodTipTitPendBaixa;

	private BigDecimal paramCodLancBaixaRec;

	private BigDecimal paramCodLancBaixaPag;

	/**
	 * EntityFacade utilizada na instancia do {@link br.com.meldaria.jape.vo.DynamicVO} e
	 * instancia de uma entidade no banco de dados.
	 */
	private EntityFacade dwfEntityFacade;
	
	private Timestamp dataHoraAlteracao;

	/**
	 * Retorna o código de lançamento bancário.
	 */
    private BigDecimal getCodLancamento(BigDecimal codEmp, int recDesp, Ocorrencia ocorrencia) throws Exception {
        BigDecimal result = null;
		BigDecimal codLanc = null;
		DynamicVO historicoBancarioVO = null;
		DynamicVO empresaFinanceiroVO = null;

		// Payments use paramCodLancBaixaPag only when it is set to a non-zero value. Otherwise the
		// receipt parameter is tried even for payments.
		if (recDesp == -1 && BigDecimalUtil.getValueOrZero(this.paramCodLancBaixaPag).intValue() != 0) {
			codLanc = this.paramCodLancBaixaPag;
		} else {
			codLanc = this.paramCodLancBaixaRec;
		}

        try {
			historicoBancarioVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("HistoricoBancario", new Object[] { codLanc });
        } catch (FinderException ignore) {
        }

        try {
			empresaFinanceiroVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { codEmp });
        } catch (FinderException ignore) {
        }

		if (recDesp == -1) {
			// The parameter is accepted only if its history type matches the direction: -1 for
			// payment, 1 for receipt. Otherwise the company preference is used.
			if (historicoBancarioVO != null && historicoBancarioVO.asInt("TIPLANC") == -1) {
				result = codLanc;
			} else if (empresaFinanceiroVO != null) {
                result = empresaFinanceiroVO.asBigDecimal("CODLANCBCOPAG");
			}
		} else {
			if (historicoBancarioVO != null && historicoBancarioVO.asInt("TIPLANC") == 1) {
				result = codLanc;
			} else if (empresaFinanceiroVO != null) {
                result = empresaFinanceiroVO.asBigDecimal("CODLANCBCOREC");
			}
		}

        // A null or zero code only logs entry 21. The caller still receives that null or zero.
        if (BigDecimalUtil.getValueOrZero(result).intValue() == 0) {
            String msg = String.format("Cód. para lançamento bancário não configurado nas preferências da empresa: %d.", codEmp.intValue());
            this.logEntryList.add(new LogEntry(21).oco(ocorrencia).msg(msg));
		}

		return result;
	}

	/**
	 * Retorna o código interno da conta bancária.
	 */
	private BigDecimal getCodCtaBcoInt(BigDecimal banco, Ocorrencia ocorrencia) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		StringBuffer whereConta = new StringBuffer();
		Object[] parametros = null;

		// Accounts are searched by client number first, then account with digit, then agreement.
		// The first field that is filled decides the filter.
		if (StringUtils.getEmptyAsNull(mapDeCampos.get("NUMCLIENTE")) != null) {
			whereConta.append(" this.CODBCO = ? ");
			// The client number is compared both with NUMCLIENTE as text and with IDCLIENTE.
			whereConta.append(" AND (convertToVarchar(this.NUMCLIENTE) = ? OR this.IDCLIENTE = ?) ");

			parametros = new Object[] { this.mapDeCampos.get("BANCO"), this.mapDeCampos.get("NUMCLIENTE"), this.mapDeCampos.get("NUMCLIENTE") };

        } else if (StringUtils.getEmptyAsNull(mapDeCampos.get("CONTADIGITO")) != null) {
			// The account matches either without leading zeros (CONTADIGITO) or with them
			// (CONTA2). For bank 748 outside FEBRABAN the first form is a prefix match.
			whereConta.append(" (RTRIM(this.CODCTABCO) LIKE ? OR RTRIM(this.CODCTABCO) = ?) ");
			// The literal 'NULL' passed as the agency switches the agency filter off.
			whereConta.append(" AND ( ? = 'NULL' OR RTRIM(this.CODAGE) LIKE ? ) ");
			// A bank code of zero switches the bank filter off.
			whereConta.append(" AND (? = 0 OR this.CODBCO = ?) ");

			parametros = new Object[6];
			if (!this.isFebraban && banco.intValue() == 748) {
				parametros[0] = this.mapDeCampos.get("CONTADIGITO") + "%";
			} else {
				parametros[0] = this.mapDeCampos.get("CONTADIGITO");
			}
			parametros[1] = this.mapDeCampos.get("CONTA2");
			parametros[5] = banco;
			parametros[4] = banco;

			if (banco.intValue() == 409) {
				// "_" allows exactly one extra trailing character after the agency.
				parametros[3] = parametros[2] = this.mapDeCampos.get("AGENCIA") + "_";
			} else if (!this.isFebraban && (banco.intValue() == 0 || banco.intValue() == 237)) {
				// "%" allows any suffix after the agency.
				parametros[3] = parametros[2] = this.mapDeCampos.get("AGENCIA") + "%";
			} else if (!this.isFebraban && banco.intValue() == 748 && StringUtils.getEmptyAsNull(this.mapDeCampos.get("AGENCIA")) == null) {
				parametros[3] = parametros[2] = "NULL";
			} else {
				parametros[3] = parametros[2] = this.mapDeCampos.get("AGENCIA");
			}
    } else if (StringUtils.getEmptyAsNull(mapDeCampos.get("CONVENIO")) != null) {
        if (banco.intValue() == 104) {
            whereConta.append(" (this.CONVENIO LIKE ? OR this.CONVENIO = ?)");
            whereConta.append(" AND this.CODBCO = ").append(104).append("");
            // For bank 104 the agreement may carry exactly one extra trailing character.
            parametros = new Object[] { this.mapDeCampos.get("CONVENIO").trim() + "_", this.mapDeCampos.get("CONVENIO").trim() };
        } else {
            whereConta.append(" this.CONVENIO = ? ");
            parametros = new Object[] { this.mapDeCampos.get("CONVENIO") };
        }
    } else {
        String msg = "Conta bancária não encontrada.";
        this.logEntryList.add(new LogEntry(22).oco(ocorrencia).msg(msg).getCamposMap());
    }

		// Only active accounts with currency code 0 are considered.
		whereConta.append(" AND this.ATIVA = 'S' ");
		whereConta.append(" AND this.CODMOEDA = 0 ");

		FinderWrapper finderConta = new FinderWrapper("ContaBancaria", whereConta.toString(), parametros);
		Collection<?> contas = this.dwfEntityFacade.findByDynamicFinderAsVO(finderConta);

		if (contas.isEmpty()) {
			if (StringUtils.getEmptyAsNull(mapDeCampos.get("NUMCLIENTE")) != null) {
                String msg = String.format("Conta bancária não encontrada. Banco: %s, Identificador: %s", this.mapDeCampos.get("BANCO"), this.mapDeCampos.get("NUMCLIENTE"));
                this.logEntryList.add(new LogEntry(23).oco(ocorrencia).msg(msg));
			} else {
                String msg = String.format("Conta bancária não encontrada. Banco: %d, Agência: %s" + (StringUtils.getEmptyAsNull(this.mapDeCampos.get("CONTADIGITO")) == null ? "" : ", Conta: " + this.mapDeCampos.get("CONTADIGITO"))
                        + (StringUtils.getEmptyAsNull(this.mapDeCampos.get("CONVENIO")) == null ? "" : ", Convênio: " + this.mapDeCampos.get("CONVENIO")), banco.intValue(), this.mapDeCampos.get("AGENCIA"));
                this.logEntryList.add(new LogEntry(23).oco(ocorrencia).msg(msg));
			}
		} else {
			// When several accounts match, the first one returned is used. When none match, ZERO
			// is returned.
			DynamicVO contaVO = (DynamicVO) contas.iterator().next();
			result = contaVO.asBigDecimal("CODCTABCOINT");
		}

		return result;
	}

	/**
	 * Atualiza o valor do Desdobramento.
	 */
    private void atualizaVlrDesdob(BigDecimal nuFin, BigDecimal valorBaixa, Ocorrencia ocorrencia) throws Exception {
		// Ajusta o título original ao valor da baixa parcial
		PersistentLocalEntity persistentLocalFinanceiro = this.dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { nuFin });
		DynamicVO financeiroVO = (DynamicVO) persistentLocalFinanceiro.getValueObject();

		// The divisor is VLRDESDOB plus VLRVENDOR, so a title whose two values sum to zero makes
		// divide throw ArithmeticException. The ratio is kept to 8 significant digits.
		BigDecimal dobPercentual = BigDecimal.ONE.subtract(valorBaixa.divide((financeiroVO.asBigDecimal("VLRDESDOB").add(financeiroVO.asBigDecimal("VLRVENDOR"))), new MathContext(8, RoundingMode.HALF_UP)));

		BigDecimal vlrDesdob = financeiroVO.asBigDecimal("VLRDESDOB");
		BigDecimal vlrVendor = financeiroVO.asBigDecimal("VLRVENDOR");

		financeiroVO.setProperty("VLRDESDOB",
				BigDecimalUtil.getRounded(vlrDesdob.multiply(dobPercentual, new MathContext(2, RoundingMode.HALF_UP)), 2));

		financeiroVO.setProperty("VLRVENDOR",
				BigDecimalUtil.getRounded(vlrVendor.multiply(dobPercentual, new MathContext(2, RoundingMode.HALF_UP)), 2));

		// After this adjustment VLRDESDOB plus VLRVENDOR equals valorBaixa exactly. Any rounding
		// difference goes into VLRVENDOR when it is positive, otherwise into VLRDESDOB.
		BigDecimal vlrDiferenca = valorBaixa.subtract(financeiroVO.asBigDecimal("VLRDESDOB").add(financeiroVO.asBigDecimal("VLRVENDOR")));

		if (vlrDiferenca.doubleValue() != 0) {
			if (financeiroVO.asDouble("VLRVENDOR") > 0) {
				financeiroVO.setProperty("VLRVENDOR", financeiroVO.asBigDecimal("VLRVENDOR").add(vlrDiferenca));
			} else {
				financeiroVO.setProperty("VLRDESDOB", financeiroVO.asBigDecimal("VLRDESDOB").add(vlrDiferenca));
			}
		}

		// From here vlrDesdob and vlrVendor hold what was taken off the original title. Together
		// they equal the old total minus valorBaixa, and they become the values of the new title.
		vlrDesdob = vlrDesdob.subtract(financeiroVO.asBigDecimal("VLRDESDOB"));
		vlrVendor = vlrVendor.subtract(financeiroVO.asBigDecimal("VLRVENDOR"));

		// CODTIPTIT is replaced only when the settlement parameter is non-zero.
		if (BigDecimalUtil.getValueOrZero(this.paramCodTipTitBaixa).doubleValue() != 0) {
			financeiroVO.setProperty("CODTIPTIT", this.paramCodTipTitBaixa);
		}

		persistentLocalFinanceiro.setValueObject((EntityVO) financeiroVO);

		// Caso o valor reminiscente for positivo, então terá de ser gerado um novo financeiro com este novo valor
		if (vlrDesdob.doubleValue() > 0 || vlrVendor.doubleValue() > 0) {
			DynamicVO newFinanceiroVO = getCloneFinanceiroVO(financeiroVO);

			// CODTIPTIT is replaced only when the pending parameter is non-zero. Otherwise the new
			// title keeps the original's type.
			if (BigDecimalUtil.getValueOrZero(this.paramCodTipTitPendBaixa).doubleValue() != 0) {
				newFinanceiroVO.setProperty("CODTIPTIT", this.paramCodTipTitPendBaixa);
			}

			// The settlement operation type is reset together with the settlement values below, so
			// the new title carries no settlement.
			newFinanceiroVO.setProperty("CODTIPOPERBAIXA", BigDecimal.ZERO);
			newFinanceiroVO.setProperty("DHTIPOPERBAIXA", TimeUtils.toTimestamp("01/01/1998", "dd/MM/yyyy"));
			// Zerando os valores de baixa do novo financeiro.
			newFinanceiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
			newFinanceiroVO.setProperty("VLRJURO", BigDecimal.ZERO);
			newFinanceiroVO.setProperty("VLRDESC", BigDecimal.ZERO);
			newFinanceiroVO.setProperty("CARTAODESC", BigDecimal.ZERO);
			newFinanceiroVO.setProperty("VLRMULTA", BigDecimal.ZERO);
			newFinanceiroVO.setProperty("VLRVENDOR", vlrVendor);
			newFinanceiroVO.setProperty("VLRDESDOB", vlrDesdob);

			// The clone has no primary key, so createEntity assigns a new NUFIN, which is read
			// back from the created entity.
			BigDecimal newNuFin = ((DynamicVO) this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinanceiroVO).getValueObject()).asBigDecimal("NUFIN");

            String msg = String.format("TÍTULO GERADO: NUFIN=%d, V.TITULO=%s", newNuFin.intValue(), vlrDesdob.toString());
            this.logEntryList.add(new LogEntry(24).oco(ocorrencia).nufin(newNuFin).vlrTitulo(vlrDesdob).vlrVendor(vlrVendor).msg(msg));

			gravarAcertoOrdemCarga(nuFin, newNuFin);
		}
	}

    private DynamicVO getCloneFinanceiroVO(DynamicVO financeiroVO) throws Exception {
        // The copy starts from the entity's default instance, then takes every value of the
        // source.
        DynamicVO newFinanceiroVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
		ValueObjectManager.getSingleton().copyValueObject(financeiroVO, newFinanceiroVO);
		// Settlement user, bank movement and nosso número are cleared so the new title starts
		// open.
		newFinanceiroVO.setProperty("CODUSUBAIXA", null);
		newFinanceiroVO.setProperty("NUBCO", null);
		newFinanceiroVO.setProperty("DHBAIXA", null);
		newFinanceiroVO.setProperty("NOSSONUM", null);
		newFinanceiroVO.clearReferences();
		// Both the primary key and NUFIN are cleared so createEntity inserts a new row instead of
		// targeting the source.
		newFinanceiroVO.setPrimaryKey(null);
		newFinanceiroVO.setProperty("NUFIN", null);
        return newFinanceiroVO;
    }

	/**
	 * Insere o registro na tabela Financeiro.
	 */
    private BigDecimal inserirFinanceiro(Ocorrencia ocorrencia) throws Exception {
        // Both dates come from the file in ddMMyy format.
        Timestamp dataVencimento = TimeUtils.toTimestamp(mapDeCampos.get("DATAVENCIMENTO"), "ddMMyy");
        Timestamp dataBaixa = TimeUtils.toTimestamp(mapDeCampos.get("DATABAIXA"), "ddMMyy");
        Timestamp dhAlterTOP = null;
        BigDecimal valorTitulo = BigDecimal.ZERO;
        String numDoc = (StringUtils.getNullAsEmpty(this.mapDeCampos.get("NUMDOC")) + StringUtils.getNullAsEmpty(this.mapDeCampos.get("COMPLNUMDOC"))).trim();

        valorTitulo = getValueParamListaDeCampos("VALORTITULO", "Valor do Título", "ValorTitulo", ocorrencia);

        // Obtém DHALTER da TOP
        Collection<?> tipoOperacao = this.dwfEntityFacade
                .findByDynamicFinderAsVO(new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(TOP2.DHALTER) FROM TGFTOP TOP2 WHERE TOP2.CODTIPOPER = this.CODTIPOPER AND TOP2.DHALTER <= ?)",
                        new Object[] {ocorrencia.getCodTipOper(), dataBaixa}));
        if (!tipoOperacao.isEmpty()) {
            DynamicVO topVO = (DynamicVO) tipoOperacao.iterator().next();
            dhAlterTOP = topVO.asTimestamp("DHALTER");
        }

        DynamicVO financeiroVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");

        financeiroVO.setProperty("CODEMP", ocorrencia.getCodEmp());
        // An empty note number is stored as zero.
        financeiroVO.setProperty("NUMNOTA", StringUtils.getEmptyAsNull(this.mapDeCampos.get("NUMERONOTA")) == null ? BigDecimal.ZERO : BigDecimalUtil.valueOf((mapDeCampos.get("NUMERONOTA")).trim()));
        financeiroVO.setProperty("DTNEG", dataVencimento);
        financeiroVO.setProperty("DHMOV", dataVencimento);
        financeiroVO.setProperty("DTVENC", dataVencimento);
        financeiroVO.setProperty("CODPARC", ocorrencia.getCodParc());
        financeiroVO.setProperty("CODTIPOPER", ocorrencia.getCodTipOper());
        financeiroVO.setProperty("DHTIPOPER", dhAlterTOP);
        financeiroVO.setProperty("CODNAT", ocorrencia.getCodNat());
        financeiroVO.setProperty("CODCENCUS", ocorrencia.getCodCenCus());
        financeiroVO.setProperty("VLRDESDOB", valorTitulo);
		// Only "D" makes the title a payment (-1). Any other value, including null, makes it a
		// receipt.
		financeiroVO.setProperty("RECDESP", "D".equals(mapDeCampos.get("CREDITODEBITO")) ? BigDecimal.ONE.negate() : BigDecimal.ONE);
        financeiroVO.setProperty("CODTIPTIT", ocorrencia.getCodTipTit());
		financeiroVO.setProperty("DTALTER", dataHoraAlteracao);
		financeiroVO.setProperty("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
        // HISTORICO from the file wins. Otherwise the document number is used, otherwise an empty
        // string.
        financeiroVO.setProperty("HISTORICO", StringUtils.getEmptyAsNull(this.mapDeCampos.get("HISTORICO")) != null ? (String) this.mapDeCampos.get("HISTORICO") : StringUtils.getEmptyAsNull(numDoc) != null ? "Número do Documento: " + numDoc : "");

        PersistentLocalEntity persistentFinanceiro = this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) financeiroVO);
        // The created entity's value object is read back because it carries the generated NUFIN.
        financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();
        return financeiroVO.asBigDecimal("NUFIN");
    }

    private void alterarFinanceiro(Ocorrencia ocorrencia) throws Exception {
        PersistentLocalEntity persistentFinanceiroVO = this.dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] {ocorrencia.getNuFin()});
        DynamicVO financeiroVO = (DynamicVO) persistentFinanceiroVO.getValueObject();

        // Each value from the occurrence overwrites the title only when it is positive. Null or
        // zero keeps the stored value.
        if (BigDecimalUtil.getValueOrZero(ocorrencia.getCodTipTit()).intValue() > 0) {
            financeiroVO.setProperty("CODTIPTIT", ocorrencia.getCodTipTit());
        }

        if (BigDecimalUtil.getValueOrZero(ocorrencia.getCodCenCus()).intValue() > 0) {
            financeiroVO.setProperty("CODCENCUS", ocorrencia.getCodCenCus());
        }

        if (BigDecimalUtil.getValueOrZero(ocorrencia.getCodNat()).intValue() > 0) {
            financeiroVO.setProperty("CODNAT", ocorrencia.getCodNat());
        }

        if (BigDecimalUtil.getValueOrZero(ocorrencia.getCodContaBancaria()).intValue() > 0) {
            financeiroVO.setProperty("CODCTABCOINT", ocorrencia.getCodContaBancaria());
        }

        if (BigDecimalUtil.getValueOrZero(ocorrencia.getCodBanco()).intValue() > 0) {
            financeiroVO.setProperty("CODBCO", ocorrencia.getCodBanco());
        }

        if (ocorrencia.isRemoverMonitoramentoCobranca()) {
            financeiroVO.setProperty("MONIOCOREM", "N");
        }

        persistentFinanceiroVO.setValueObject((EntityVO) financeiroVO);
    }

	/**
	 * Retorna a descrição de rejeição referente ao código.
	 */
    private String getRejeicao(String strCodRej, String texto, Ocorrencia ocorrencia) throws Exception {
        // Rows with CODIGO = 0 apply to every layout. Other rows must match this occurrence's
        // layout code, sequence and occurrence code.
        Collection<?> rejeicoes = this.dwfEntityFacade.findByDynamicFinderAsVO(
				new FinderWrapper("Rejeicao",
                "this.CODREJ = ? AND ((this.CODIGO = 0) OR (this.CODIGO = ? AND this.SEQUENCIA = ? AND this.CODOCORRENCIA = ?))",
                new Object[]{
                        StringUtils.getNullAsEmpty(strCodRej), ocorrencia.getCodigoLayout(), ocorrencia.getSequenciaLayout(), ocorrencia.getCodigo()
				}));

		if (!rejeicoes.isEmpty()) {
			DynamicVO rejeicaoVO = (DynamicVO) rejeicoes.iterator().next();
			// Each description ends with CRLF so several rejections can be concatenated. No match
			// returns "".
			return strCodRej + "-" + rejeicaoVO.asString("DESCRREJ") + " " + texto + "\r\n";
		}

		return "";
	}

	/**
	 * Monta a conta com o dígito e remove os zeros à esquerda do número da conta.
	 */
	private void processaCamposConta() {
		// CONTA2 keeps the leading zeros and CONTADIGITO drops them. For example, CONTA "00123"
		// with digit "4" gives CONTA2 "001234" and CONTADIGITO "1234". An all-zero account yields
		// "". getCodCtaBcoInt reads both keys, so this must run before it.
		String conta = StringUtils.getNullAsEmpty(mapDeCampos.get("CONTA")).trim() + StringUtils.getNullAsEmpty(mapDeCampos.get("DIGITODACONTA")).trim();

		mapDeCampos.put("CONTA2", conta);

		// The pattern matches any string, so find always succeeds.
		Pattern p = Pattern.compile("^0*(.*)$");
		Matcher m = p.matcher(conta);

		if (m.find()) {
			conta = m.group(1).trim();
		}

		mapDeCampos.put("CONTADIGITO", conta);
	}
}
