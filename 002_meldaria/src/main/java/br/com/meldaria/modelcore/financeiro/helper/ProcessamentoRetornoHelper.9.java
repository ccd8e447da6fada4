package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

/**
 * Holds per-run state shared by the settlement methods: the accumulated log, the current record's
 * field map, parameters and the error flag.
 */
public class ProcessamentoRetornoHelper {

	private Collection<LogEntry> logEntryList;
	private Map<String, String> mapDeCampos;
	private boolean paramConciliaMovimentoBancario;
	private boolean isFebraban;
	private boolean possuiErro;
	private boolean isBaixaPolic;
	private BigDecimal paramTopBaixaPag;
	private BigDecimal paramTopBaixaRec;
	private BigDecimal codUsuarioLogado;
	private EntityFacade dwfEntityFacade;
	private Timestamp dataHoraAlteracao;
	private int quantidadeTitulos;

	/**
	 * Realizada a baixa do titulo
	 * 
	 * @param nuFin
	 *            código do título para ser baixado.
	 */
	private void baixar2(final BigDecimal nuFin, final Ocorrencia ocorrencia) throws Exception {
		BigDecimal banco = BigDecimal.ZERO;
		BigDecimal topBaixa = null;
		BigDecimal nuBco = null;
		BigDecimal valorBaixa = getValueParamListaDeCampos("VALORBAIXA", "Valor da Baixa", "ValorBaixa", ocorrencia);
		Timestamp dhTop = null;
		Timestamp dataBaixa = getDataBaixa(ocorrencia);
		Timestamp dataCredito = getDataCredito(ocorrencia);

		// A non-numeric BANCO is logged, and processing goes on with banco still zero.
		try {
			banco = BigDecimalUtil.valueOf(mapDeCampos.get("BANCO"));
		} catch (NumberFormatException nfe) {
			gravaErroConversao("Banco", "Banco", ocorrencia);
		}

		// Both date checks return before any entity is read or written, and they flag possuiErro.
		if (dataBaixa == null) {
			String msg = String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA BAIXA NÃO INFORMADA.",
					ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"));
			logEntryList.add(new LogEntry(30).oco(ocorrencia).msg(msg).getCamposMap());
			possuiErro = true;
			return;
		}

		if (paramConciliaMovimentoBancario && dataCredito == null) {
			String msg = String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA CONCILIAÇÃO NÃO INFORMADA.",
					ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"));
			logEntryList.add(new LogEntry(30).oco(ocorrencia).msg(msg).getCamposMap());
			possuiErro = true;
			return;
		}

		DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro",
				new Object[] { nuFin });

		// Payables use the payment TOP only when that parameter is non-zero. Everything else,
		// including payables with no payment TOP set, uses the receipt TOP.
		if (financeiroVO.asInt("RECDESP") == -1 && BigDecimalUtil.getValueOrZero(paramTopBaixaPag).intValue() != 0) {
			topBaixa = paramTopBaixaPag;
		}
		else {
			topBaixa = paramTopBaixaRec;
		}
		// dhTop is null when no TOP version is found; getDataHoraTopBaixa has already logged that
		// case.
		dhTop = getDataHoraTopBaixa(dataBaixa, topBaixa, ocorrencia);

		DynamicVO movimentoBancarioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");

		BigDecimal codContaBaixa = getCodContaBaixa(financeiroVO);
		// The title's own settlement account wins. The bank-derived account is looked up only when
		// the title has none.
		BigDecimal codCtaBcoInt = codContaBaixa == null ? getCodCtaBcoInt(banco, ocorrencia) : codContaBaixa;

		movimentoBancarioVO.setProperty("CODLANC",
				getCodLancamento(financeiroVO.asBigDecimal("CODEMP"), financeiroVO.asInt("RECDESP"), ocorrencia));
		movimentoBancarioVO.setProperty("DTLANC", dataBaixa);
		movimentoBancarioVO.setProperty("DTALTER", this.dataHoraAlteracao);
		movimentoBancarioVO.setProperty("VLRLANC", valorBaixa);
		movimentoBancarioVO.setProperty("CODTIPOPER", topBaixa);
		movimentoBancarioVO.setProperty("DHTIPOPER", dhTop);
		movimentoBancarioVO.setProperty("CODCTABCOINT", codCtaBcoInt);
		movimentoBancarioVO.setProperty("NUMDOC", financeiroVO.asBigDecimal("NUMNOTA"));
		movimentoBancarioVO.setProperty("ORIGMOV", "F");
		movimentoBancarioVO.setProperty("HISTORICO", financeiroVO.asString("Parceiro.RAZAOSOCIAL"));
		movimentoBancarioVO.setProperty("RECDESP", financeiroVO.asBigDecimal("RECDESP"));

		// Either the parameter or the occurrence can mark the movement as reconciled.
		if (paramConciliaMovimentoBancario || ocorrencia.isConciliar()) {
			movimentoBancarioVO.setProperty("CONCILIADO", "S");
			movimentoBancarioVO.setProperty("DHCONCILIACAO", dataCredito);
		} else {
			movimentoBancarioVO.setProperty("CONCILIADO", "N");
			movimentoBancarioVO.setProperty("DHCONCILIACAO", null);
		}

		Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro",
				"this.NOSSONUM = ? AND this.DHBAIXA IS NULL", new Object[] { mapDeCampos.get("NOSSONUMERO") }));

		// All open titles sharing this nosso número are settled together, and only when their
		// count equals quantidadeTitulos. On a mismatch nothing is written and only log 17 is
		// added. When both counts are zero, nothing is written or logged.
		if (financeiros.size() != this.quantidadeTitulos) {
			String msg = String.format("ERRO: NOSSO NÚMERO=%s, V.BAIXA=%s, Nenhum título baixado.", mapDeCampos.get("NOSSONUMERO"), valorBaixa);
			logEntryList.add(new LogEntry(17).oco(ocorrencia).msg(msg).getCamposMap().vlrBaixa(valorBaixa).codCtaBco(mapDeCampos.get("CONTADIGITO")));
		}
		else if (!financeiros.isEmpty()) {
			// One bank movement for the file's settlement value is created before the loop, so
			// every title in the group gets the same NUBCO.
			nuBco = ((DynamicVO) dwfEntityFacade.createEntity("MovimentoBancario", movimentoBancarioVO).getValueObject()).asBigDecimal("NUBCO");

			for (Iterator<?> ite = financeiros.iterator(); ite.hasNext();) {
				PersistentLocalEntity persistentFianceiroEntity = (PersistentLocalEntity) ite.next();
				DynamicVO financeiroPersistentVO = (DynamicVO) persistentFianceiroEntity.getValueObject();
				// VLRBAIXA is the split value minus the card discount, with nulls read as zero.
				// For example, 100.00 with 2.50 gives 97.50. It does not use valorBaixa from the
				// file.
				financeiroPersistentVO.setProperty("VLRBAIXA", BigDecimalUtil.getValueOrZero(financeiroPersistentVO.asBigDecimal("VLRDESDOB")).subtract(BigDecimalUtil.getValueOrZero(financeiroPersistentVO.asBigDecimal("CARTAODESC"))));
				financeiroPersistentVO.setProperty("VLRJURO", BigDecimal.ZERO);
				financeiroPersistentVO.setProperty("VLRDESC", BigDecimal.ZERO);
				financeiroPersistentVO.setProperty("VLRMULTA", BigDecimal.ZERO);
				financeiroPersistentVO.setProperty("DHBAIXA", dataBaixa);
				financeiroPersistentVO.setProperty("CODTIPOPERBAIXA", topBaixa);
				financeiroPersistentVO.setProperty("DHTIPOPERBAIXA", dhTop);
				financeiroPersistentVO.setProperty("NUBCO", nuBco);
				financeiroPersistentVO.setProperty("CODUSUBAIXA", this.codUsuarioLogado);
				financeiroPersistentVO.setProperty("CODEMPBAIXA", financeiroPersistentVO.asBigDecimal("CODEMP"));
				financeiroPersistentVO.setProperty("DTALTER", this.dataHoraAlteracao);

				this.persistBaixaFinanceiro(persistentFianceiroEntity, financeiroPersistentVO, codContaBaixa != null);

				String msg = String.format("TÍTULO BAIXADO: NOSSO NÚMERO=%s, V.BAIXA=%s.", mapDeCampos.get("NOSSONUMERO"), valorBaixa.toString());
				logEntryList.add(new LogEntry(16).oco(ocorrencia).msg(msg).getCamposMap().vlrBaixa(valorBaixa).codCtaBco(mapDeCampos.get("CONTADIGITO")));
			}
		}
	}

	/**
	 * Saves the settled title between stored-procedure calls that set flags to "S" before the save
	 * and back to "N" afterwards.
	 */
	private void persistBaixaFinanceiro(PersistentLocalEntity persistentFinanceiroEntity, DynamicVO financeiroVO, boolean usaContaBaixa) throws Exception {
		final JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		jdbc.openSession();
		CallableStatement callStpSetIgnoreOcorrBaixa = jdbc.getConnection().prepareCall("{call STP_SET_IGNORE_OCORR_BAIXA(?)}");
		CallableStatement callStpSetUsaContaBaixa = null;

		// The second procedure is called only when the title has its own settlement account, as
		// passed from baixar2.
		if (usaContaBaixa) {
			callStpSetUsaContaBaixa = jdbc.getConnection().prepareCall("{call STP_SET_USA_CONTA_BAIXA(?)}");
		}

		// The finally block sends "N" to the same procedures whether or not the save threw, so the
		// "S" setting covers only this one save.
		try {
			callStpSetIgnoreOcorrBaixa.setString(1, "S");
			callStpSetIgnoreOcorrBaixa.execute();

			if (usaContaBaixa) {
				callStpSetUsaContaBaixa.setString(1, "S");
				callStpSetUsaContaBaixa.execute();
			}

			persistentFinanceiroEntity.setValueObject((EntityVO) financeiroVO);
		}
		finally {
			callStpSetIgnoreOcorrBaixa.setString(1, "N");
			callStpSetIgnoreOcorrBaixa.execute();
			callStpSetIgnoreOcorrBaixa.close();

			if (usaContaBaixa) {
				callStpSetUsaContaBaixa.setString(1, "N");
				callStpSetUsaContaBaixa.execute();
				callStpSetUsaContaBaixa.close();
			}
		}
	}


	/**
	 * Settles one correspondent-bank title from values already resolved in titulo. A title that
	 * already has DHBAIXA is left unchanged. When the title value exceeds the received value, the
	 * title is reduced to the received value and a new title for the difference is requested.
	 */
	private void baixarCorrespondenteBancario(TituloCorrespondenteBancario titulo, Ocorrencia ocorrencia) throws Exception {
		BigDecimal nuBco = null;
		BigDecimal newNuFin = null;

		DynamicVO movimentoBancarioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");
		movimentoBancarioVO.setProperty("CODLANC", titulo.getCodLancBaixa());
		movimentoBancarioVO.setProperty("DTLANC", titulo.getDataBaixa());
		movimentoBancarioVO.setProperty("DTALTER", this.dataHoraAlteracao);
		movimentoBancarioVO.setProperty("VLRLANC", titulo.getValorBaixa());
		movimentoBancarioVO.setProperty("CODTIPOPER", titulo.getTopBaixa());
		movimentoBancarioVO.setProperty("DHTIPOPER", titulo.getDhtop());
		movimentoBancarioVO.setProperty("CODCTABCOINT", titulo.getCodCtaBcoInt());
		movimentoBancarioVO.setProperty("RECDESP", titulo.getRecDesp());
		movimentoBancarioVO.setProperty("NUMDOC", titulo.getNumNota());
		movimentoBancarioVO.setProperty("ORIGMOV", "F");
		movimentoBancarioVO.setProperty("HISTORICO", titulo.getHistorico());

		if (paramConciliaMovimentoBancario) {
			movimentoBancarioVO.setProperty("CONCILIADO", "S");
			movimentoBancarioVO.setProperty("DHCONCILIACAO", titulo.getDataCredito());
		} else {
			movimentoBancarioVO.setProperty("CONCILIADO", "N");
			movimentoBancarioVO.setProperty("DHCONCILIACAO", null);
		}

		nuBco = ((DynamicVO) dwfEntityFacade.createEntity("MovimentoBancario", movimentoBancarioVO).getValueObject()).asBigDecimal("NUBCO");
		// isBaixaPolic is reset on every call and is true only when a difference title was
		// attempted.
		isBaixaPolic = false;
		PersistentLocalEntity persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", titulo.getNuFin());
		DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();

		if(financeiroVO.asTimestamp("DHBAIXA") == null){			
			// VLRDESDOB is overwritten with the received value, so the settled title matches what
			// was paid and the remainder goes to the difference title.
			financeiroVO.setProperty("VLRDESDOB", titulo.getValorBaixa());
			financeiroVO.setProperty("VLRBAIXA", titulo.getValorBaixa());
			financeiroVO.setProperty("VLRJURO", BigDecimal.ZERO);
			financeiroVO.setProperty("VLRDESC", BigDecimal.ZERO);
			financeiroVO.setProperty("CARTAODESC", BigDecimal.ZERO);
			financeiroVO.setProperty("VLRMULTA", BigDecimal.ZERO);
			financeiroVO.setProperty("VLRMULTANEGOC", BigDecimal.ZERO);
			financeiroVO.setProperty("VLRJURONEGOC", BigDecimal.ZERO);
			financeiroVO.setProperty("VLRMULTALIB", BigDecimal.ZERO);
			financeiroVO.setProperty("VLRJUROLIB", BigDecimal.ZERO);
			
			if (titulo.getValorTitulo().compareTo(titulo.getValorBaixa()) > 0) {
				isBaixaPolic = true;
				// For example, 150.00 due and 120.00 received gives a 30.00 difference, rounded to
				// two places.
				BigDecimal valorDiferenca = BigDecimalUtil.getRounded(titulo.getValorTitulo().subtract(titulo.getValorBaixa()), 2);

				try {
					newNuFin = gerarDiferenca(titulo.getNuFin(), valorDiferenca);
				} catch (Exception e) {
					String msg = String.format("ERRO: NUFIN=%s, %s", titulo.getNuFin().toString(), e.getMessage());
					logEntryList.add(new LogEntry(18).oco(ocorrencia).msg(msg).vlrTitulo(titulo.getValorTitulo()).vlrBaixa(titulo.getValorBaixa()).nufin(titulo.getNuFin()));
				}
			}
			
			financeiroVO.setProperty("CODTIPOPERBAIXA", titulo.getTopBaixa());
			financeiroVO.setProperty("DHTIPOPERBAIXA", titulo.getDhtop());
			financeiroVO.setProperty("DHBAIXA", titulo.getDataBaixa());
			financeiroVO.setProperty("NUBCO", nuBco);
			financeiroVO.setProperty("NUFIN", titulo.getNuFin());
			financeiroVO.setProperty("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
			financeiroVO.setProperty("DTALTER", this.dataHoraAlteracao);
			this.persistBaixaFinanceiro(persistentFinanceiro, financeiroVO, false);

			// Success logs are written only for non-Febraban layouts.
			if (!isFebraban) {
				String strValor = null;

				if (titulo.getValorTitulo().compareTo(titulo.getValorBaixa()) > 0) {
					strValor = String.format(", V.ORIGINAL TITULO=%s, V.ATUAL TITULO=%s ", titulo.getValorTitulo().toString(), titulo.getValorBaixa().toString());
				}
				else {
					strValor = ", V.TITULO=" + titulo.getValorTitulo();
				}

				String msg;
				BigDecimal nufin = titulo.getNuFin();
				BigDecimal vlrTitulo =titulo.getValorTitulo();
				BigDecimal vlrBaixa = titulo.getValorBaixa();
				// These read back values that were set to zero above, so the log shows the zeroing
				// rather than the file's figures.
				BigDecimal vlrDesc = financeiroVO.asBigDecimalOrZero("VLRDESC");  
				BigDecimal vlrJuro = financeiroVO.asBigDecimalOrZero("VLRJURO");  
				BigDecimal vlrTxAdm = financeiroVO.asBigDecimalOrZero("CARTAODESC"); 
				BigDecimal vlrMulta = financeiroVO.asBigDecimalOrZero("VLRMULTA");
				
				msg = String.format("TÍTULO BAIXADO: NUFIN=%s %s, V.RECEBIDO=%s, V.DESC=%s, V.JURO=%s, V.TXADM=%s, V.MULTA=%s.", nufin.toString(), strValor, vlrBaixa.toString(), vlrDesc.toString(), vlrJuro.toString(), vlrTxAdm.toString(), vlrMulta.toString());
				logEntryList.add(new LogEntry(16).oco(ocorrencia).msg(msg).getCamposMap().nufin(nufin).vlrTitulo(vlrTitulo).vlrBaixa(vlrBaixa).vlrDesc(vlrDesc).vlrJuro(vlrJuro).vlrTxAdm(vlrTxAdm).vlrMulta(vlrMulta));

				// newNuFin fica nulo quando a geração do título de diferença falhou
				if (newNuFin != null && titulo.getValorTitulo().compareTo(titulo.getValorBaixa()) > 0) {
					BigDecimal valorDiferenca = BigDecimalUtil.getRounded(titulo.getValorTitulo().subtract(titulo.getValorBaixa()), 2);
					msg = String.format("   TÍTULO GERADO : NUFIN=%s NO VALOR DE=%s.'", newNuFin.toString(), valorDiferenca.toString());
					logEntryList.add(new LogEntry(19).oco(ocorrencia).msg(msg).nufin(newNuFin).vlrTitulo(valorDiferenca));
				}
			}
		}
		else if (!isFebraban) {
			String msg = String.format("ERRO: NUFIN=%s, V.TITULO=%s, V.RECEBIDO=%s, Nenhum título baixado.", titulo.getNuFin().toString(), StringUtils.getNullAsEmpty(mapDeCampos.get("VALORTITULO")), StringUtils.getNullAsEmpty(mapDeCampos.get("VALORBAIXA")));
			logEntryList.add(new LogEntry(31).oco(ocorrencia).msg(msg).getCamposMap().nufin(titulo.getNuFin()));
			possuiErro = true;
		}
	}

	/**
	 * Recupera a DHALTER da TOP da baixa.<br>
	 * Se, por ventura existir mais de uma TOP de mesmo indice, a vigencia da DHALTER 
	 * deve ser menor ou igual que a data de baixa do lançamento.<br>
	 * Este método já lança mensagem de erro no log explicando indisponibilidade da TOP.
	 */
	private Timestamp getDataHoraTopBaixa(Timestamp dataBaixa, BigDecimal topBaixa, Ocorrencia ocorrencia) throws Exception {
		// Picks the latest version of the TOP whose DHALTER is not after the settlement date, so a
		// version created after that date is ignored.
		FinderWrapper finder = new FinderWrapper("TipoOperacao",
				"this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = this.CODTIPOPER AND T.DHALTER <= ?) ", 
				new Object[]{topBaixa, dataBaixa});
		finder.setIgnoreEntityCriteria(true);

		Collection<?> topsBaixa = this.dwfEntityFacade.findByDynamicFinderAsVO(finder);
		if(!topsBaixa.isEmpty()){
			return ((DynamicVO)topsBaixa.iterator().next()).asTimestamp("DHALTER");
		}
		
		// Returns null after logging code 20; callers get no exception.
		String msg = String.format("Não encontramos a TOP \"%d\" ou ela foi cadastrada posterior a \"%s\".",topBaixa.intValue(),TimeUtils.formataDDMMYYYY(dataBaixa));
		this.logEntryList.add(new LogEntry(20).oco(ocorrencia).msg(msg));
		return null;
	}

	/**
	 * Método que recupera parametro de hist. de lançamento e verifica no histórico bancário
	 * @return {@link BigDecimal}
	 */
	private BigDecimal getCodLancParametro(String parametroJava, String parametroDescricao, int tipo) throws Exception {
		// A null or zero parameter returns zero without any lookup.
		BigDecimal result = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter(parametroJava));
		if (result.intValue() != 0) {
			try {
				DynamicVO historicoBancarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("HistoricoBancario", new Object[]{result});
				// tipo 1 is reported as credit, and any other value as debit.
				if (historicoBancarioVO.asInt("TIPLANC") != tipo) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04113",
							new Exception(String.format("O Histórico de Lançamento informado no parâmetro \"%s\" deve ser de %s.", parametroDescricao, tipo == 1 ? "Crédito":"Débito")));
				}
			} catch (FinderException fe) {
				// Only a missing record maps to CORE_E04112. The CORE_E04113 thrown above is not a
				// FinderException, so it passes through unchanged.
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E04112",
						new Exception(String.format("O Histórico de Lançamento informado no parâmetro \"%s\" não existe.", parametroDescricao)));
			}
		}
		return result;
	}

}
