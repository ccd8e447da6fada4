package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;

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
 * Settles financial titles from bank return occurrences. For each title it creates the bank
 * movement and links the settled title to it through NUBCO, then logs the outcome per occurrence.
 * possuiErro is only ever set to true here.
 */
public class ProcessamentoRetornoHelper {
	
	private BigDecimal codUsuarioLogado;
	private EntityFacade dwfEntityFacade;
	private BigDecimal paramTopBaixaPag; // PARAMETRO COM O CODIGO DA TOP DE BAIXA DE PAGAMENTO
	private BigDecimal paramTopBaixaRec; // PARAMETRO COM O CODIGO DA TOP DE BAIXA DE RECEBIMENTO
	private boolean paramConciliaMovimentoBancario;
	private int quantidadeTitulos;
	private boolean possuiErro;
	private Timestamp dataHoraAlteracao;
	private boolean isBaixaPolic;
	private boolean isFebraban;
	private Map<String, String> mapDeCampos;
	
	private void baixar2(BigDecimal nuFin, Ocorrencia ocorrencia) throws Exception {
		/*-----------------------------------------------------------------------------------------------------------------------
		 * INICIALIZA AS VARIAVEIS
		-------------------------------------------------------------------------------------------------------------------------*/
		BigDecimal banco = BigDecimal.ZERO;
		BigDecimal topBaixa = null;
		BigDecimal nuBco = null;
		BigDecimal valorBaixa = getValueParamListaDeCampos("VALORBAIXA", "Valor da Baixa", "ValorBaixa", ocorrencia);
		Timestamp dhTop = null;
		final Timestamp dataBaixa = getDataBaixa(ocorrencia);
		final Timestamp dataCredito = getDataCredito(ocorrencia);
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 * TRATA O CODIGO DO BANCO
		-------------------------------------------------------------------------------------------------------------------------*/
		try {
			// On a malformed bank code, banco stays zero and processing continues after the
			// conversion error is logged.
			banco = BigDecimalUtil.valueOf(mapDeCampos.get("BANCO"));
		} catch (NumberFormatException nfe) {
			gravaErroConversao("Banco", "Banco", ocorrencia);
		}
		
		// Without a settlement date nothing is created: no movement and no settled title.
		if (dataBaixa == null) {
			final String msg = String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA BAIXA NÃO INFORMADA.", ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"));
			new LogEntry(30).oco(ocorrencia).msg(msg).getCamposMap().save();
			possuiErro = true;
			return;
		}
		
		// When conciliation is forced by the parameter, the credit date is mandatory because it
		// becomes DHCONCILIACAO.
		if (paramConciliaMovimentoBancario && dataCredito == null) {
			final String msg = String.format("ERRO: NUFIN=%d, NOSSONUM=%s, DATA PARA CONCILIAÇÃO NÃO INFORMADA.", ocorrencia.getNuFin().intValue(), mapDeCampos.get("NOSSONUMERO"));
			new LogEntry(30).oco(ocorrencia).msg(msg).getCamposMap().save();
			possuiErro = true;
			return;
		}
		
		DynamicVO financeiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Financeiro", new Object[]{nuFin});
		
		// RECDESP -1 = DESPESA
		if ((financeiroVO.asInt("RECDESP") == -1) && (BigDecimalUtil.getValueOrZero(paramTopBaixaPag).intValue() != 0)) {
			topBaixa = paramTopBaixaPag;
		} else {
			topBaixa = paramTopBaixaRec;
		}
		
		dhTop = getDataHoraTopBaixa(dataBaixa, topBaixa, ocorrencia);
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 * CRIA O MOVIMENTO BANCARIO
		-------------------------------------------------------------------------------------------------------------------------*/
		DynamicVO movimentoBancarioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");
		BigDecimal codCtaBcoInt = getCodCtaBcoInt(banco, ocorrencia);
		
		movimentoBancarioVO.setProperty("CODLANC", getCodLancamento(financeiroVO.asBigDecimal("CODEMP"), financeiroVO.asInt("RECDESP"), ocorrencia));
		movimentoBancarioVO.setProperty("DTLANC", dataBaixa);
		movimentoBancarioVO.setProperty("DTALTER", dataHoraAlteracao);
		movimentoBancarioVO.setProperty("VLRLANC", valorBaixa);
		movimentoBancarioVO.setProperty("CODTIPOPER", topBaixa);
		movimentoBancarioVO.setProperty("DHTIPOPER", dhTop);
		movimentoBancarioVO.setProperty("CODCTABCOINT", codCtaBcoInt);
		movimentoBancarioVO.setProperty("NUMDOC", financeiroVO.asBigDecimal("NUMNOTA"));
		movimentoBancarioVO.setProperty("ORIGMOV", "F");
		movimentoBancarioVO.setProperty("HISTORICO", financeiroVO.asString("Parceiro.RAZAOSOCIAL"));
		movimentoBancarioVO.setProperty("RECDESP", financeiroVO.asBigDecimal("RECDESP"));
		/*-----------------------------------------------------------------------------------------------------------------------
		 * CONCILIA O MOVIMENTO BANCARIO SE FOR PARA CONCILIAR
		-------------------------------------------------------------------------------------------------------------------------*/
		if ((paramConciliaMovimentoBancario) || (ocorrencia.isConciliar())) {
			movimentoBancarioVO.setProperty("CONCILIADO", "S");
			movimentoBancarioVO.setProperty("DHCONCILIACAO", dataCredito);
		} else {
			movimentoBancarioVO.setProperty("CONCILIADO", "N");
			movimentoBancarioVO.setProperty("DHCONCILIACAO", null);
		}
		
		// Every title settled below is linked to this single movement through NUBCO.
		nuBco = ((DynamicVO) dwfEntityFacade.createEntity("MovimentoBancario", (EntityVO) movimentoBancarioVO).getValueObject()).asBigDecimal("NUBCO");
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 * BAIXA O TITULO.
		-------------------------------------------------------------------------------------------------------------------------*/
		Collection<?> financeiros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("Financeiro", "this.NOSSONUM = ? AND this.DHBAIXA IS NULL", new Object[]{mapDeCampos.get("NOSSONUMERO")}));
		
		// Settlement is all or nothing: every open title with this NOSSONUM is settled only when
		// their count equals quantidadeTitulos; on any mismatch none is settled and code 17 is
		// logged. When the count is zero and nothing is found, nothing is settled and nothing is
		// logged.
		if (financeiros.size() != quantidadeTitulos) {
			final String msg = String.format("ERRO: NOSSO NÚMERO=%s, V.BAIXA=%s, Nenhum título baixado.", mapDeCampos.get("NOSSONUMERO"), valorBaixa);
			new LogEntry(17).oco(ocorrencia).msg(msg).getCamposMap().vlrBaixa(valorBaixa).codCtaBco(mapDeCampos.get("CONTADIGITO")).save();
		} else if (!financeiros.isEmpty()) {
			Iterator<?> ite = financeiros.iterator();
			while (ite.hasNext()) {
				
				PersistentLocalEntity persistentFianceiroEntity = (PersistentLocalEntity) ite.next();
				DynamicVO financeiroPersistentVO = (DynamicVO) persistentFianceiroEntity.getValueObject();
				
				// Each title is settled at its own VLRDESDOB minus CARTAODESC, with nulls read as
				// zero. For example 100.00 - 2.50 = 97.50. The file's valorBaixa only goes to the
				// bank movement and the log.
				financeiroPersistentVO.setProperty("VLRBAIXA", BigDecimalUtil.getValueOrZero(financeiroPersistentVO.asBigDecimal("VLRDESDOB")).subtract(BigDecimalUtil.getValueOrZero(financeiroPersistentVO.asBigDecimal("CARTAODESC"))));
				financeiroPersistentVO.setProperty("VLRJURO", BigDecimal.ZERO);
				financeiroPersistentVO.setProperty("VLRDESC", BigDecimal.ZERO);
				financeiroPersistentVO.setProperty("VLRMULTA", BigDecimal.ZERO);
				financeiroPersistentVO.setProperty("DHBAIXA", dataBaixa);
				financeiroPersistentVO.setProperty("CODTIPOPERBAIXA", topBaixa);
				financeiroPersistentVO.setProperty("DHTIPOPERBAIXA", dhTop);
				financeiroPersistentVO.setProperty("NUBCO", nuBco);
				financeiroPersistentVO.setProperty("CODUSUBAIXA", codUsuarioLogado);
				financeiroPersistentVO.setProperty("CODEMPBAIXA", financeiroPersistentVO.asBigDecimal("CODEMP"));
				financeiroPersistentVO.setProperty("DTALTER", dataHoraAlteracao);
				
				persistBaixaFinanceiro(persistentFianceiroEntity, financeiroPersistentVO);
				
				final String msg = String.format("TÍTULO BAIXADO: NOSSO NÚMERO=%s, V.BAIXA=%s.", mapDeCampos.get("NOSSONUMERO"), valorBaixa.toString());
				new LogEntry(16).oco(ocorrencia).msg(msg).getCamposMap().vlrBaixa(valorBaixa).codCtaBco(mapDeCampos.get("CONTADIGITO")).save();
			}
		}
	}
	
	private void persistBaixaFinanceiro(PersistentLocalEntity persistentFinanceiroEntity, DynamicVO financeiroVO) throws Exception {
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		jdbc.openSession();
		
		// Desliga o tratamento de ocorrencias de baixa enquanto o titulo e gravado
		CallableStatement callStpSetIgnoreOcorrBaixa = jdbc.getConnection().prepareCall("{call STP_SET_IGNORE_OCORR_BAIXA(?)}");
		// The flag is set to "S" right before the save and set back to "N" in the finally block,
		// so the title is saved with return-occurrence handling off, and the flag is cleared even
		// when the save throws.
		try {
			callStpSetIgnoreOcorrBaixa.setString(1, "S");
			callStpSetIgnoreOcorrBaixa.execute();
			persistentFinanceiroEntity.setValueObject((EntityVO) financeiroVO);
		} finally {
			callStpSetIgnoreOcorrBaixa.setString(1, "N");
			callStpSetIgnoreOcorrBaixa.execute();
			callStpSetIgnoreOcorrBaixa.close();
		}
	}
	
	private void baixarCorrespondenteBancario(TituloCorrespondenteBancario titulo, Ocorrencia ocorrencia) throws Exception {
		
		BigDecimal nuBco = null;
		BigDecimal newNuFin = null;
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 * CRIA O MOVIMENTO BANCARIO
		 -------------------------------------------------------------------------------------------------------------------------*/
		DynamicVO movimentoBancarioVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MovimentoBancario");
		movimentoBancarioVO.setProperty("CODLANC", titulo.getCodLancBaixa());
		movimentoBancarioVO.setProperty("DTLANC", titulo.getDataBaixa());
		movimentoBancarioVO.setProperty("DTALTER", dataHoraAlteracao);
		movimentoBancarioVO.setProperty("VLRLANC", titulo.getValorBaixa());
		movimentoBancarioVO.setProperty("CODTIPOPER", titulo.getTopBaixa());
		movimentoBancarioVO.setProperty("DHTIPOPER", titulo.getDhtop());
		movimentoBancarioVO.setProperty("CODCTABCOINT", titulo.getCodCtaBcoInt());
		movimentoBancarioVO.setProperty("RECDESP", titulo.getRecDesp());
		movimentoBancarioVO.setProperty("NUMDOC", titulo.getNumNota());
		movimentoBancarioVO.setProperty("ORIGMOV", "F");
		movimentoBancarioVO.setProperty("HISTORICO", titulo.getHistorico());
		
		if (paramConciliaMovimentoBancario) {
			//Se conciliar sempre deve informar a data de conciliação.
			movimentoBancarioVO.setProperty("CONCILIADO", "S");
			movimentoBancarioVO.setProperty("DHCONCILIACAO", titulo.getDataCredito());
		} else {
			movimentoBancarioVO.setProperty("CONCILIADO", "N");
			movimentoBancarioVO.setProperty("DHCONCILIACAO", null);
		}
		
		nuBco = ((DynamicVO) dwfEntityFacade.createEntity("MovimentoBancario", (EntityVO) movimentoBancarioVO).getValueObject()).asBigDecimal("NUBCO");
		
		/*-----------------------------------------------------------------------------------------------------------------------
		 * BAIXA O TITULO
		 -------------------------------------------------------------------------------------------------------------------------*/
		isBaixaPolic = false;
		PersistentLocalEntity persistentFinanceiro = dwfEntityFacade.findEntityByPrimaryKey("Financeiro", titulo.getNuFin());
		DynamicVO financeiroVO = (DynamicVO) persistentFinanceiro.getValueObject();
		// Already settled titles are left untouched. In the Febraban case that happens silently
		// and possuiErro is not set.
		if (financeiroVO.asTimestamp("DHBAIXA") == null) {
			
			// VLRDESDOB is overwritten with the paid amount, so the title's value becomes what was
			// actually received.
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
			
			// A payment below the title value settles the title at the paid amount and passes the
			// difference, rounded to 2 places, to gerarDiferenca. For example 150.00 - 120.00 =
			// 30.00.
			if (titulo.getValorTitulo().compareTo(titulo.getValorBaixa()) > 0) {
				isBaixaPolic = true;
				BigDecimal valorDiferenca = BigDecimalUtil.getRounded(titulo.getValorTitulo().subtract(titulo.getValorBaixa()), 2);
				
				try {
					newNuFin = gerarDiferenca(titulo.getNuFin(), valorDiferenca);
				} catch (Exception e) {
					final String msg = String.format("ERRO: NUFIN=%s, %s", titulo.getNuFin().toString(), e.getMessage());
					new LogEntry(18).oco(ocorrencia).msg(msg).vlrTitulo(titulo.getValorTitulo()).vlrBaixa(titulo.getValorBaixa()).nufin(titulo.getNuFin()).save();
				}
			}
			financeiroVO.setProperty("CODTIPOPERBAIXA", titulo.getTopBaixa());
			financeiroVO.setProperty("DHTIPOPERBAIXA", titulo.getDhtop());
			financeiroVO.setProperty("DHBAIXA", titulo.getDataBaixa());
			financeiroVO.setProperty("NUBCO", nuBco);
			financeiroVO.setProperty("NUFIN", titulo.getNuFin());
			financeiroVO.setProperty("NOSSONUM", mapDeCampos.get("NOSSONUMERO"));
			financeiroVO.setProperty("DTALTER", dataHoraAlteracao);
			
			persistBaixaFinanceiro(persistentFinanceiro, financeiroVO);
			// In the Febraban case no log entries are written for this title.
			if (!isFebraban) {
				String strValor = null;
				
				if (titulo.getValorTitulo().compareTo(titulo.getValorBaixa()) > 0) {
					strValor = String.format(", V.ORIGINAL TITULO=%s, V.ATUAL TITULO=%s ", titulo.getValorTitulo().toString(), titulo.getValorBaixa().toString());
				} else {
					strValor = new StringBuilder(", V.TITULO=").append(titulo.getValorTitulo()).toString();
				}
				
				final BigDecimal nufin = titulo.getNuFin();
				final BigDecimal vlrTitulo = titulo.getValorTitulo();
				final BigDecimal vlrBaixa = titulo.getValorBaixa();
				final BigDecimal vlrDesc = financeiroVO.asBigDecimalOrZero("VLRDESC");
				final BigDecimal vlrJuro = financeiroVO.asBigDecimalOrZero("VLRJURO");
				final BigDecimal vlrTxAdm = financeiroVO.asBigDecimalOrZero("CARTAODESC");
				final BigDecimal vlrMulta = financeiroVO.asBigDecimalOrZero("VLRMULTA");
				
				String msg = String.format("TÍTULO BAIXADO: NUFIN=%s %s, V.RECEBIDO=%s, V.DESC=%s, V.JURO=%s, V.TXADM=%s, V.MULTA=%s.", nufin.toString(), strValor, vlrBaixa.toString(), vlrDesc.toString(), vlrJuro.toString(), vlrTxAdm.toString(), vlrMulta.toString());
				new LogEntry(16).oco(ocorrencia).msg(msg).getCamposMap().nufin(nufin).vlrTitulo(vlrTitulo).vlrBaixa(vlrBaixa).vlrDesc(vlrDesc).vlrJuro(vlrJuro).vlrTxAdm(vlrTxAdm).vlrMulta(vlrMulta).save();
				
				// Sem titulo gerado (erro ja registrado acima) nao ha o que informar
				if (newNuFin != null && titulo.getValorTitulo().compareTo(titulo.getValorBaixa()) > 0) {
					BigDecimal valorDiferenca = BigDecimalUtil.getRounded(titulo.getValorTitulo().subtract(titulo.getValorBaixa()), 2);
					msg = String.format("   TÍTULO GERADO : NUFIN=%s NO VALOR DE=%s.'", newNuFin.toString(), valorDiferenca.toString());
					new LogEntry(19).oco(ocorrencia).msg(msg).nufin(newNuFin).vlrTitulo(valorDiferenca).save();
				}
				
			}
			
		} else {
			if (!isFebraban) {
				String msg = String.format("ERRO: NUFIN=%s, V.TITULO=%s, V.RECEBIDO=%s, Nenhum título baixado.", titulo.getNuFin().toString(), StringUtils.getNullAsEmpty(mapDeCampos.get("VALORTITULO")), StringUtils.getNullAsEmpty(mapDeCampos.get("VALORBAIXA")));
				new LogEntry(31).oco(ocorrencia).msg(msg).getCamposMap().nufin(titulo.getNuFin()).save();
				possuiErro = true;
			}
			
		}
	}
	
	private Timestamp getDataHoraTopBaixa(Timestamp dataBaixa, BigDecimal topBaixa, Ocorrencia ocorrencia) throws Exception {
		// Picks the version of the TOP whose DHALTER is the latest one not after the settlement
		// date. For example, with versions at t1 < t2 and a settlement date between them, t1 is
		// used.
		FinderWrapper finder = new FinderWrapper("TipoOperacao", "this.CODTIPOPER = ? AND this.DHALTER = (SELECT MAX(T.DHALTER) FROM TGFTOP T WHERE T.CODTIPOPER = this.CODTIPOPER AND T.DHALTER <= ?) ", new Object[]{topBaixa, dataBaixa});
		// Entity criteria are ignored, so this lookup is done on TOP code and date alone.
		finder.setIgnoreEntityCriteria(true);
		
		Collection<?> topsBaixa = dwfEntityFacade.findByDynamicFinderAsVO(finder);
		
		if (!topsBaixa.isEmpty()) {
			return ((DynamicVO) topsBaixa.iterator().next()).asTimestamp("DHALTER");
		} else {
			String msg = String.format("Não encontramos a TOP \"%d\" ou ela foi cadastrada posterior a \"%s\".", topBaixa.intValue(), TimeUtils.formataDDMMYYYY(dataBaixa));
			new LogEntry(20).oco(ocorrencia).msg(msg).save();
			return null;
		}
	}
	
	/**
	 * Zero or null is returned as zero without any lookup. Any other value must exist in
	 * HistoricoBancario with TIPLANC equal to tipo: 1 means credit, any other value means debit.
	 */
	private BigDecimal getCodLancParametro(String parametroJava, String parametroDescricao, int tipo) throws Exception {
		BigDecimal result = BigDecimalUtil.getValueOrZero((BigDecimal) MGECoreParameter.getParameter(parametroJava));
		if (result.intValue() != 0) {
			try {
				DynamicVO historicoBancarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("HistoricoBancario", new Object[]{result});
				if (historicoBancarioVO.asInt("TIPLANC") != tipo) {
					throw new Exception(String.format("O Histórico de Lançamento informado no parâmetro \"%s\" deve ser de %s.", parametroDescricao, tipo == 1 ? "Crédito" : "Débito"));
				}
			} catch (FinderException fe) {
				throw new Exception(String.format("O Histórico de Lançamento informado no parâmetro \"%s\" não existe.", parametroDescricao));
			}
		}
		return result;
	}
	
}
