package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.CallableStatement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;

public class ProcessamentoRetornoHelper {
	
	private Collection<LogEntry> logEntryList;
	private Map<String, String> mapDeCampos;
	private boolean isFebraban;
	/**
	 * Null or zero leaves CODTIPTIT unchanged on the settled title.
	 */
	private BigDecimal paramCodTipTitBaixa;
	private BigDecimal paramCodTipTitPendBaixa;
	private BigDecimal paramCodLancBaixaRec;
	private BigDecimal paramCodLancBaixaPag;
	private EntityFacade dwfEntityFacade;
	/**
	 * Written to DTALTER of titles inserted by inserirFinanceiro.
	 */
	private Timestamp dataHoraAlteracao;
	
	/**
	 * Método que retorna o código de histórico de lançamento conforme código da empresa
	 * 
	 * @return BigDecimal
	 * @throws Exception
	 */
	private BigDecimal getCodLancamento(BigDecimal codEmp, int recDesp, Ocorrencia ocorrencia) throws Exception {
			
		BigDecimal result = null;		
		BigDecimal codLanc = null;
		DynamicVO historicoBancarioVO = null;
		DynamicVO empresaFinanceiroVO = null;
		
		// recDesp -1 is a payable. The payable parameter is used only when nonzero, otherwise the
		// receivable one applies.
		if (recDesp == -1 
			&& BigDecimalUtil.getValueOrZero(paramCodLancBaixaPag).intValue() != 0) {
			codLanc = paramCodLancBaixaPag;
		} else {
			codLanc = paramCodLancBaixaRec;
		}
				
		// A missing history or company row leaves the VO null and falls through to the next
		// option.
		try {
			historicoBancarioVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("HistoricoBancario", new Object[] { codLanc });
		} catch (FinderException e) {
			// OK.
		}
		
		try {
			empresaFinanceiroVO = (DynamicVO) this.dwfEntityFacade.findEntityByPrimaryKeyAsVO("EmpresaFinanceiro", new Object[] { codEmp });
		} catch (FinderException e) {
			// OK.
		}		
		
		// The parameter is accepted only if its history type has the same sign as recDesp.
		// Otherwise the company preference for that side is used.
		if(recDesp == -1) {
			if (historicoBancarioVO != null &&
					historicoBancarioVO.asInt("TIPLANC") == -1) { 
				result = codLanc;
			} else if (empresaFinanceiroVO != null) {
				result = empresaFinanceiroVO.asBigDecimal("CODLANCBCOPAG");
			}			
		} else if (historicoBancarioVO != null &&
				historicoBancarioVO.asInt("TIPLANC") == 1) {
			result = codLanc;
		} else if (empresaFinanceiroVO != null) {
			result = empresaFinanceiroVO.asBigDecimal("CODLANCBCOREC");
		}
		
		// A null or zero result is still returned after logging entry 21, so callers must check
		// it.
		if(BigDecimalUtil.getValueOrZero(result).intValue() == 0) {
			String msg = String.format("Cód. para lançamento bancário não configurado nas preferências da empresa: %d.", codEmp.intValue());
			this.logEntryList.add(new LogEntry(21).oco(ocorrencia).msg(msg));
		}		
		
		return result;
	}

	private BigDecimal getCodCtaBcoInt(BigDecimal banco, Ocorrencia ocorrencia) throws Exception {
		
		BigDecimal result = BigDecimal.ZERO;
		
		StringBuffer whereConta = new StringBuffer();
		Object[] parametros = null;
		
		// Search keys are tried in fixed priority: client number, then account, then convênio.
		// Only the first one present shapes the query.
		if(StringUtils.getEmptyAsNull(this.mapDeCampos.get("NUMCLIENTE")) != null) {
			whereConta.append(" this.CODBCO = ? ");
			whereConta.append(" AND (convertToVarchar(this.NUMCLIENTE) = ? OR this.IDCLIENTE = ?) ");
			
			parametros = new Object[] {
					this.mapDeCampos.get("BANCO"),
					this.mapDeCampos.get("NUMCLIENTE"),
					this.mapDeCampos.get("NUMCLIENTE")
			};
		} else if(StringUtils.getEmptyAsNull(this.mapDeCampos.get("CONTADIGITO")) != null) {
			whereConta.append(" (RTRIM(this.CODCTABCO) LIKE ? OR RTRIM(this.CODCTABCO) = ?) ");
			// The agency literal "NULL" makes this test true and drops the agency filter. It is
			// used only for bank 748 outside Febraban when no agency was read.
			whereConta.append(" AND ( ? = 'NULL' OR RTRIM(this.CODAGE) LIKE ? ) ");
			// Parameters 4 and 5 are both the bank code, so bank 0 drops the bank filter.
			whereConta.append(" AND (? = 0 OR this.CODBCO = ?) ");
			
			parametros = new Object[6];
			
			if(this.isFebraban == false && banco.intValue() == 748) {
				// For bank 748 outside Febraban, the account may carry extra trailing characters.
				// The equality on CONTA2 still matches the unstripped value.
				parametros[0] = this.mapDeCampos.get("CONTADIGITO") + "%";			
			} else {
				parametros[0] = this.mapDeCampos.get("CONTADIGITO");
			}
			
			parametros[1] = this.mapDeCampos.get("CONTA2");
			parametros[5] = banco;
			parametros[4] = banco;
			
			if(banco.intValue() == 409) {
				// "_" matches exactly one trailing character after the agency. The "%" used below
				// for banks 0 and 237 matches any suffix.
				parametros[2] = parametros[3] = this.mapDeCampos.get("AGENCIA") + "_";
			} else if (this.isFebraban == false 
					&& (banco.intValue() == 0
							|| banco.intValue() == 237)) {
				parametros[2] = parametros[3] = this.mapDeCampos.get("AGENCIA") + "%";
			} else if (this.isFebraban == false && banco.intValue() == 748 && 
					StringUtils.getEmptyAsNull(this.mapDeCampos.get("AGENCIA")) == null) {
				parametros[3] = "NULL";
				parametros[2] = "NULL";
			} else {
				parametros[2] = parametros[3] = this.mapDeCampos.get("AGENCIA");
			}
		} else if(StringUtils.getEmptyAsNull(this.mapDeCampos.get("CONVENIO")) != null) {
			if(banco.intValue() == 104) {
				// Convênio matches exactly, or with one extra trailing character. Only this branch
				// trims the value read from the file.
				whereConta.append(" (this.CONVENIO LIKE ? OR this.CONVENIO = ?)");
				whereConta.append(" AND this.CODBCO = ").append(104).append("");
				
				parametros = new Object[] {
					this.mapDeCampos.get("CONVENIO").trim() + "_",
					this.mapDeCampos.get("CONVENIO").trim()
				};
			} else {
				whereConta.append(" this.CONVENIO = ? ");
				
				parametros = new Object[] {
					this.mapDeCampos.get("CONVENIO")
				};
			}
		} else { /* não encontrou */
			String msg = "Conta bancária não encontrada.";
			this.logEntryList.add(new LogEntry(22).oco(ocorrencia).msg(msg).getCamposMap());
		}
		
		// Only active accounts with CODMOEDA 0 are matched. When several match, the first row
		// returned wins.
		whereConta.append(" AND this.ATIVA = 'S' ");
		whereConta.append(" AND this.CODMOEDA = 0 ");
		
		FinderWrapper finderConta = new FinderWrapper("ContaBancaria", whereConta.toString(), parametros);
		Collection<?> contas = this.dwfEntityFacade.findByDynamicFinderAsVO(finderConta);
		
		if(contas.isEmpty()) {
			if(StringUtils.getEmptyAsNull(this.mapDeCampos.get("NUMCLIENTE")) != null) {
				String msg = String.format("Conta bancária não encontrada. Banco: %s, Identificador: %s", this.mapDeCampos.get("BANCO"), this.mapDeCampos.get("NUMCLIENTE"));
				this.logEntryList.add(new LogEntry(23).oco(ocorrencia).msg(msg));
			} else {
				String msg = String.format(
						"Conta bancária não encontrada. Banco: %d, Agência: %s"
								+ (StringUtils.getEmptyAsNull(this.mapDeCampos.get("CONTADIGITO")) == null ? "" : ", Conta: " + this.mapDeCampos.get("CONTADIGITO"))
								+ (StringUtils.getEmptyAsNull(this.mapDeCampos.get("CONVENIO")) == null ? "" : ", Convênio: " + this.mapDeCampos.get("CONVENIO"))
								, banco.intValue(), this.mapDeCampos.get("AGENCIA"));
				this.logEntryList.add(new LogEntry(23).oco(ocorrencia).msg(msg));
			}
		} else {
			DynamicVO contaVO = (DynamicVO) contas.iterator().next();
			result = contaVO.asBigDecimal("CODCTABCOINT");
		}
		
		// ZERO means no account was found, and entry 23 has been logged.
		return result;
	}

	private void atualizaVlrDesdob(BigDecimal nuFin, BigDecimal valorBaixa, Ocorrencia ocorrencia) throws Exception {

		PersistentLocalEntity persistentLocalFinanceiro = this.dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] {nuFin});
		DynamicVO financeiroVO = (DynamicVO) persistentLocalFinanceiro.getValueObject();

		// The share left open is 1 - valorBaixa / (VLRDESDOB + VLRVENDOR), kept to 8 significant
		// digits. A zero total throws ArithmeticException. Example: DESDOB 100, VENDOR 0, baixa 60
		// gives 0.4.
		BigDecimal dobPercentual = BigDecimal.ONE
				.subtract(valorBaixa.divide((financeiroVO.asBigDecimal("VLRDESDOB").add(financeiroVO.asBigDecimal("VLRVENDOR"))), new MathContext(8, RoundingMode.HALF_UP)));

		BigDecimal vlrDesdob = financeiroVO.asBigDecimal("VLRDESDOB");
		BigDecimal vlrVendor = financeiroVO.asBigDecimal("VLRVENDOR");

		// The fields first take the open share, multiplied to only 2 significant digits. The
		// difference step below then moves them so their sum equals valorBaixa exactly. Example:
		// 100 * 0.4 = 40, difference 20, final DESDOB 60.
		financeiroVO.setProperty("VLRDESDOB", BigDecimalUtil.getRounded(vlrDesdob.multiply(dobPercentual, new MathContext(2, RoundingMode.HALF_UP)), 2));
		financeiroVO.setProperty("VLRVENDOR", BigDecimalUtil.getRounded(vlrVendor.multiply(dobPercentual, new MathContext(2, RoundingMode.HALF_UP)), 2));

		BigDecimal vlrDiferenca = valorBaixa.subtract((financeiroVO.asBigDecimal("VLRDESDOB").add(financeiroVO.asBigDecimal("VLRVENDOR"))));
		if (vlrDiferenca.doubleValue() != 0.0) {
			if(financeiroVO.asDouble("VLRVENDOR") > 0.0) {
				financeiroVO.setProperty("VLRVENDOR", financeiroVO.asBigDecimal("VLRVENDOR").add(vlrDiferenca));
			} else {
				financeiroVO.setProperty("VLRDESDOB", financeiroVO.asBigDecimal("VLRDESDOB").add(vlrDiferenca));
			}
		}

		// These now hold the open remainder, old value minus settled value. In the example that is
		// 100 - 60 = 40 for the new title.
		vlrDesdob = vlrDesdob.subtract(financeiroVO.asBigDecimal("VLRDESDOB"));
		
		vlrVendor = vlrVendor.subtract(financeiroVO.asBigDecimal("VLRVENDOR"));
		
		if (BigDecimalUtil.getValueOrZero(this.paramCodTipTitBaixa).doubleValue() != 0.0) {
			financeiroVO.setProperty("CODTIPTIT", this.paramCodTipTitBaixa);
		}

		// The settled title is saved before the remainder title is created from its values.
		persistentLocalFinanceiro.setValueObject((EntityVO) financeiroVO);

		/* Geração do novo Financeiro */
		if ((vlrDesdob.doubleValue() > 0.0) || (vlrVendor.doubleValue() > 0.0)) {
			DynamicVO newFinanceiroVO = getCloneFinanceiroVO(financeiroVO);
			
			if (BigDecimalUtil.getValueOrZero(this.paramCodTipTitPendBaixa).doubleValue() != 0.0) {
				newFinanceiroVO.setProperty("CODTIPTIT", this.paramCodTipTitPendBaixa);
			}

			// Valor desdobrado não pode ter preenchido os campos de baixa. 
			// Código do tipo de baixa
			newFinanceiroVO.setProperty("CODTIPOPERBAIXA",  BigDecimal.ZERO);
			// Data do tipo de baixa
			newFinanceiroVO.setProperty("DHTIPOPERBAIXA", TimeUtils.toTimestamp("01/01/1998", "dd/MM/yyyy"));
			// Valor da Baixa 
			newFinanceiroVO.setProperty("VLRBAIXA", BigDecimal.ZERO);
			// Valor de juros
			newFinanceiroVO.setProperty("VLRJURO", BigDecimal.ZERO);
			// Valor de Desconto
			newFinanceiroVO.setProperty("VLRDESC", BigDecimal.ZERO);
			// Desconto do Cartão
			newFinanceiroVO.setProperty("CARTAODESC", BigDecimal.ZERO);
			// Valor da Multa
			newFinanceiroVO.setProperty("VLRMULTA", BigDecimal.ZERO);

			newFinanceiroVO.setProperty("VLRVENDOR", vlrVendor);
			newFinanceiroVO.setProperty("VLRDESDOB", vlrDesdob);

			PersistentLocalEntity newPersistentLocalFinanceiro = dwfEntityFacade.createEntity("Financeiro", (EntityVO) newFinanceiroVO);
			newFinanceiroVO = (DynamicVO) newPersistentLocalFinanceiro.getValueObject();
			
			BigDecimal newNuFin = newFinanceiroVO.asBigDecimal("NUFIN");			

			//gera a mensagem e direciona para a lista de log 
			String msg = String.format("TÍTULO GERADO: NUFIN=%d, V.TITULO=%s", newNuFin.intValue(), vlrDesdob.toString());
			logEntryList.add(new LogEntry(24).oco(ocorrencia).nufin(newNuFin).vlrTitulo(vlrDesdob).vlrVendor(vlrVendor).msg(msg));
			
			gravarAcertoOrdemCarga(nuFin, newNuFin);			
		} /* fim do IF */
	}

	private DynamicVO getCloneFinanceiroVO(DynamicVO financeiroVO) throws Exception {

		DynamicVO newFinanceiroVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
		ValueObjectManager.getSingleton().copyValueObject(financeiroVO, newFinanceiroVO);

		// The copy must not inherit the original's settlement data or nosso número.
		newFinanceiroVO.setProperty("CODUSUBAIXA", null);
		newFinanceiroVO.setProperty("NUBCO", null);
		newFinanceiroVO.setProperty("DHBAIXA", null);
		newFinanceiroVO.setProperty("NOSSONUM", null);

		newFinanceiroVO.clearReferences();
		// Key and NUFIN are cleared so the copy does not carry the original's key.
		newFinanceiroVO.setPrimaryKey(null);
		newFinanceiroVO.setProperty("NUFIN", null);

		return newFinanceiroVO;
	}
	
	private BigDecimal inserirFinanceiro(Ocorrencia ocorrencia)
			throws Exception {

		Timestamp dataVencimento = TimeUtils.toTimestamp(this.mapDeCampos.get("DATAVENCIMENTO"), "ddMMyy");
		Timestamp dataBaixa = TimeUtils.toTimestamp(this.mapDeCampos.get("DATABAIXA"), "ddMMyy");
		Timestamp dhAlterTOP = null;
		BigDecimal valorTitulo = BigDecimal.ZERO;
		String numDoc = StringUtils.getNullAsEmpty(this.mapDeCampos.get("NUMDOC") + this.mapDeCampos.get("COMPLNUMDOC")).trim();
		
		valorTitulo = this.getValueParamListaDeCampos("VALORTITULO", "Valor do Título", "ValorTitulo", ocorrencia);
		
		// Picks the operation-type version with the latest DHALTER not after the baixa date. With
		// none, DHTIPOPER stays null.
		Collection<?> tipoOperacao = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper(
				"TipoOperacao",
				"this.CODTIPOPER = ? AND this.DHALTER = " +
		        "(SELECT MAX(TOP2.DHALTER) FROM TGFTOP TOP2 WHERE TOP2.CODTIPOPER = this.CODTIPOPER AND TOP2.DHALTER <= ?)",
		        new Object[] { ocorrencia.getCodTipOper(), dataBaixa }));

		if (!tipoOperacao.isEmpty()) {
			DynamicVO topVO = (DynamicVO) tipoOperacao.iterator().next();
			dhAlterTOP = topVO.asTimestamp("DHALTER");
		}
		
		DynamicVO financeiroVO = (DynamicVO) this.dwfEntityFacade.getDefaultValueObjectInstance("Financeiro");
		
		financeiroVO.setProperty("CODEMP", ocorrencia.getCodEmp());
		financeiroVO.setProperty("NUMNOTA", 
				(StringUtils.getEmptyAsNull(this.mapDeCampos.get("NUMERONOTA")) == null 
					? BigDecimal.ZERO
					: BigDecimalUtil.valueOf(this.mapDeCampos.get("NUMERONOTA").trim())));		
		financeiroVO.setProperty("DTNEG", dataVencimento);
		financeiroVO.setProperty("DHMOV", dataVencimento);		
		financeiroVO.setProperty("DTVENC", dataVencimento);
		financeiroVO.setProperty("CODPARC", ocorrencia.getCodParc());
		financeiroVO.setProperty("CODTIPOPER", ocorrencia.getCodTipOper());
		financeiroVO.setProperty("DHTIPOPER", dhAlterTOP);
		financeiroVO.setProperty("CODNAT", ocorrencia.getCodNat());
		financeiroVO.setProperty("CODCENCUS", ocorrencia.getCodCenCus());
		financeiroVO.setProperty("VLRDESDOB", valorTitulo);
		// "D" (debit) makes the title a payable (-1). Any other value, including null, makes it a
		// receivable (1).
		financeiroVO.setProperty("RECDESP", "D".equals(this.mapDeCampos.get("CREDITODEBITO")) ? BigDecimal.ONE.negate() : BigDecimal.ONE);	
		financeiroVO.setProperty("CODTIPTIT", ocorrencia.getCodTipTit());
		financeiroVO.setProperty("DTALTER", this.dataHoraAlteracao);
		financeiroVO.setProperty("NOSSONUM", this.mapDeCampos.get("NOSSONUMERO"));
		// Uses the file's history text when present, else the document number, else an empty
		// string.
		financeiroVO.setProperty("HISTORICO", 
				(StringUtils.getEmptyAsNull(this.mapDeCampos.get("HISTORICO")) != null ? 
						this.mapDeCampos.get("HISTORICO")
					: (StringUtils.getEmptyAsNull(numDoc) != null ? "Número do Documento: " + numDoc : "")));
		
        PersistentLocalEntity persistentFinanceiro = this.dwfEntityFacade.createEntity("Financeiro", (EntityVO) financeiroVO);
        financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();

		// NUFIN is read back from the created entity, since the VO sent had none.
		return financeiroVO.asBigDecimal("NUFIN");
	}

	
	private void alterarFinanceiro(Ocorrencia ocorrencia) throws Exception {
		
		PersistentLocalEntity persistentFinanceiroVO = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", new Object[] { ocorrencia.getNuFin() });
		DynamicVO financeiroVO = (DynamicVO) persistentFinanceiroVO.getValueObject();
		CallableStatement callStpSetUsaContaBaixaBaixa = null;
		JdbcWrapper jdbc = null;
		
		// Only positive codes overwrite the stored title. Null or zero keeps the current value.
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
			jdbc = this.dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			callStpSetUsaContaBaixaBaixa = jdbc.getConnection().prepareCall("{call STP_SET_USA_CONTA_BAIXA(?)}");
			financeiroVO.setProperty("CODCTABCOINT", ocorrencia.getCodContaBancaria());
		}
		
		if (BigDecimalUtil.getValueOrZero(ocorrencia.getCodBanco()).intValue() > 0) {
			financeiroVO.setProperty("CODBCO", ocorrencia.getCodBanco());
		}
		
		if(ocorrencia.isRemoverMonitoramentoCobranca()) {
			financeiroVO.setProperty("MONIOCOREM", "N");
		}
		
		// ajustando os valores do financeiro
		for (String campo : ocorrencia.getCamposAjustar()) {
			
			if(this.mapDeCampos.containsKey(campo)) {
				FieldMetadata fieldMetadata = DataDictionaryUtils.getFieldMetadata("Financeiro", campo);
				
				// Type "F" values arrive in cents: "12345" becomes 123.45. Type "S" is copied as
				// text. Other types and fields absent from the map are left untouched.
				if("F".equals(fieldMetadata.getUserType())) {
					BigDecimal valor = BigDecimalUtil.getRounded(BigDecimalUtil.valueOf(this.mapDeCampos.get(campo)).divide(BigDecimalUtil.valueOf(100L)), 2);
					financeiroVO.setProperty(campo, valor);
				} else if("S".equals(fieldMetadata.getUserType())) {
					financeiroVO.setProperty(campo, this.mapDeCampos.get(campo));
				}
			}
		}
		
		try {
			// The procedure flag is set to "S" only around this save. The finally block resets it
			// to "N" even when the save throws.
			if(callStpSetUsaContaBaixaBaixa != null) {
				callStpSetUsaContaBaixaBaixa.setString(1, "S");
				callStpSetUsaContaBaixaBaixa.execute();
			}
			
			persistentFinanceiroVO.setValueObject((EntityVO) financeiroVO);
			
		} finally {
			if(callStpSetUsaContaBaixaBaixa != null) {
				callStpSetUsaContaBaixaBaixa.setString(1, "N");
				callStpSetUsaContaBaixaBaixa.execute();
				callStpSetUsaContaBaixaBaixa.close();
			}
		}
	}
	
	private String getRejeicao(String strCodRej, String texto, Ocorrencia ocorrencia) throws Exception {

		Collection<?> rejeicoes = this.dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("Rejeicao",
				"this.CODREJ = ? AND ((this.CODIGO = 0) OR (this.CODIGO = ? AND this.SEQUENCIA = ? AND this.CODOCORRENCIA = ?))",
				new Object[] { StringUtils.getNullAsEmpty(strCodRej), ocorrencia.getCodigoLayout(), ocorrencia.getSequenciaLayout(), ocorrencia.getCodigo() }));

		// Rows with CODIGO 0 apply to any layout. Other rows must match layout, sequence and
		// occurrence. An empty string lets callers concatenate the results unconditionally.
		if (!rejeicoes.isEmpty()) {
			DynamicVO rejeicaoVO = (DynamicVO) rejeicoes.iterator().next();
			return strCodRej + "-" + rejeicaoVO.asString("DESCRREJ") + " " + texto + "\r\n";
		}
		
		return "";
	}
	
	/**
	 * Método que generaliza o campo {@code CONTADIGITO}.
	 * O algoritmo junta a conta com o digito da conta, guarda o resultado no
	 * campo {@code CONTA2}, retira os zeros a esquerda e seta no campo
	 * {@code CONTADIGITO} no mapa de campos.
	 * 
	 */
	private void processaCamposConta() {
		String conta = StringUtils.getNullAsEmpty(this.mapDeCampos.get("CONTA")).trim() 
				+ StringUtils.getNullAsEmpty(this.mapDeCampos.get("DIGITODACONTA")).trim();

		// CONTA2 keeps leading zeros and CONTADIGITO drops them, and getCodCtaBcoInt reads both.
		// Example: "00123" + "4" gives "001234" and "1234". An all-zero account gives "".
		this.mapDeCampos.put("CONTA2", conta);
		
		Pattern p = Pattern.compile("^0*(.*)$");
		Matcher m = p.matcher(conta);
		if (m.find()) {
			conta = m.group(1).trim();
		}
		this.mapDeCampos.put("CONTADIGITO", conta);
	}
}
