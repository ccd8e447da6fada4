package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.KeyGenerateEvent;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.dwfdata.keygen.TgfNumKeyGen;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.ObjectStateManager;
import com.meldaria.util.UIDGenerator;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProcessamentoRetornoHelper {

	private BigDecimal numeroImportacaoExtratoBancario;
	private Timestamp dataHoraAlteracao;
	/**
	 * The number is read through getNuobclog, which casts the wrapped reference to BigDecimal.
	 */
	private final FinalWrapper nuobclog = new FinalWrapper();
	private int nroLinhasArquivo;
	private int nroLinhasProcessadas;
	private int nroLinhasProcComSucesso;
	private int nroLinhasProcComErro;
	private Timestamp dtProcessamento;
	/**
	 * Callback run for one occurrence; it returns a BigDecimal and may throw any checked
	 * exception.
	 */
	private interface OcorrenciaRunnable {
		BigDecimal exec() throws Exception;
	}

	/**
	 * Holds the settings and title data for one return-file occurrence. It keeps its recoverable
	 * state in a transient map handed in through save.
	 */
	private class Ocorrencia implements ObjectStateManager.RecoverableState {

		private String codigo;
		private String descricao;
		private String sqlNuFin;
		private String codOcoRemessa;
		private String atualizaoRemessa;
		private boolean registraLog;
		private boolean reportar;
		private boolean interromper;
		private boolean baixar;
		private boolean conciliar;
		private boolean registrarNossonum;
		private boolean entradaRejeitada;
		private boolean ocorrenciaConfigurada;
		private boolean baixaParcial;
		private boolean alterar;
		private boolean inserir;
		private boolean tratarOcorrencia;
		private BigDecimal nuFin;
		private BigDecimal codEmp;
		private BigDecimal codTipTit;
		private BigDecimal codCenCus;
		private BigDecimal codNat;
		private BigDecimal codTipOper;
		private BigDecimal codParc;
		private BigDecimal codigoLayout;
		private BigDecimal sequenciaLayout;
		private int nroLinha;
		/**
		 * When possuiTitAgrupados is set, the grouped-title fields below carry the data shared by
		 * the group.
		 */
		private boolean possuiTitAgrupados;
		private BigDecimal nuBcoTitAgrupados = null;
		private BigDecimal ultNuFinAgrup;
		private DadosTitulosAgrupados dadosTitulosAgrupados = new DadosTitulosAgrupados();
		/**
		 * Transient, so default Java serialization leaves this map out; it holds only what save
		 * last received.
		 */
		private transient Map<String, Object> state;
		private String id;
		private BigDecimal codContaBancaria;
		private BigDecimal codBanco;
		private boolean removerMonitoramentoCobranca;

		public Ocorrencia() {
			// Each instance gets its own id from UIDGenerator at construction.
			id = UIDGenerator.getNextID();
		}

		public String getCodigo() {
			return codigo;
		}

		public void setCodigo(String codigo) {
			this.codigo = codigo;
		}

		public String getDescricao() {
			return descricao;
		}

		public void setDescricao(String descricao) {
			this.descricao = descricao;
		}

		public String getSqlNuFin() {
			return sqlNuFin;
		}

		public void setSqlNuFin(String sqlNuFin) {
			this.sqlNuFin = sqlNuFin;
		}

		public boolean isRegistraLog() {
			return registraLog;
		}

		public void setRegistraLog(boolean registraLog) {
			this.registraLog = registraLog;
		}

		public boolean isReportar() {
			return reportar;
		}

		public void setReportar(boolean reportar) {
			this.reportar = reportar;
		}

		public boolean isInterromper() {
			return interromper;
		}

		public void setInterromper(boolean interromper) {
			this.interromper = interromper;
		}

		public boolean isBaixar() {
			return baixar;
		}

		public void setBaixar(boolean baixar) {
			this.baixar = baixar;
		}

		public boolean isConciliar() {
			return conciliar;
		}

		public void setConciliar(boolean conciliar) {
			this.conciliar = conciliar;
		}

		public boolean isRegistrarNossonum() {
			return registrarNossonum;
		}

		public void setRegistrarNossonum(boolean registrarNossonum) {
			this.registrarNossonum = registrarNossonum;
		}

		public boolean isEntradaRejeitada() {
			return entradaRejeitada;
		}

		public void setEntradaRejeitada(boolean entradaRejeitada) {
			this.entradaRejeitada = entradaRejeitada;
		}

		public boolean isOcorrenciaConfigurada() {
			return ocorrenciaConfigurada;
		}

		public void setOcorrenciaConfigurada(boolean ocorrenciaConfigurada) {
			this.ocorrenciaConfigurada = ocorrenciaConfigurada;
		}

		public boolean isBaixaParcial() {
			return baixaParcial;
		}

		public void setBaixaParcial(boolean baixaParcial) {
			this.baixaParcial = baixaParcial;
		}

		public boolean isAlterar() {
			return alterar;
		}

		public void setAlterar(boolean alterar) {
			this.alterar = alterar;
		}

		public boolean isInserir() {
			return inserir;
		}

		public void setInserir(boolean inserir) {
			this.inserir = inserir;
		}

		public boolean isTratarOcorrencia() {
			return tratarOcorrencia;
		}

		public void setTratarOcorrencia(boolean tratarOcorrencia) {
			this.tratarOcorrencia = tratarOcorrencia;
		}

		public BigDecimal getNuFin() {
			return nuFin;
		}

		public void setNuFin(BigDecimal nuFin) {
			this.nuFin = nuFin;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public BigDecimal getCodTipTit() {
			return codTipTit;
		}

		public void setCodTipTit(BigDecimal codTipTit) {
			this.codTipTit = codTipTit;
		}

		public BigDecimal getCodCenCus() {
			return codCenCus;
		}

		public void setCodCenCus(BigDecimal codCenCus) {
			this.codCenCus = codCenCus;
		}

		public BigDecimal getCodNat() {
			return codNat;
		}

		public void setCodNat(BigDecimal codNat) {
			this.codNat = codNat;
		}

		public BigDecimal getCodTipOper() {
			return codTipOper;
		}

		public void setCodTipOper(BigDecimal codTipOper) {
			this.codTipOper = codTipOper;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public BigDecimal getCodigoLayout() {
			return codigoLayout;
		}

		public void setCodigoLayout(BigDecimal codigoLayout) {
			this.codigoLayout = codigoLayout;
		}

		public BigDecimal getSequenciaLayout() {
			return sequenciaLayout;
		}

		public void setSequenciaLayout(BigDecimal sequenciaLayout) {
			this.sequenciaLayout = sequenciaLayout;
		}

		public int getNroLinha() {
			return nroLinha;
		}

		public void setNroLinha(int nroLinha) {
			this.nroLinha = nroLinha;
		}

		public boolean isPossuiTitAgrupados() {
			return possuiTitAgrupados;
		}

		public void setPossuiTitAgrupados(boolean possuiTitAgrupados) {
			this.possuiTitAgrupados = possuiTitAgrupados;
		}

		public BigDecimal getNuBcoTitAgrupados() {
			return nuBcoTitAgrupados;
		}

		public void setNuBcoTitAgrupados(BigDecimal nuBcoTitAgrupados) {
			this.nuBcoTitAgrupados = nuBcoTitAgrupados;
		}

		public BigDecimal getUltNuFinAgrup() {
			return ultNuFinAgrup;
		}

		public void setUltNuFinAgrup(BigDecimal ultNuFinAgrup) {
			this.ultNuFinAgrup = ultNuFinAgrup;
		}

		public DadosTitulosAgrupados getDadosTitulosAgrupados() {
			return dadosTitulosAgrupados;
		}

		public void setDadosTitulosAgrupados(DadosTitulosAgrupados dadosTitulosAgrupados) {
			this.dadosTitulosAgrupados = dadosTitulosAgrupados;
		}

		public String getCodOcoRemessa() {
			return codOcoRemessa;
		}

		public void setCodOcoRemessa(String codOcoRemessa) {
			this.codOcoRemessa = codOcoRemessa;
		}

		public String getAtualizaoRemessa() {
			return atualizaoRemessa;
		}

		public void setAtualizaoRemessa(String atualizaoRemessa) {
			this.atualizaoRemessa = atualizaoRemessa;
		}

		public BigDecimal getCodContaBancaria() {
			return codContaBancaria;
		}

		public void setCodContaBancaria(BigDecimal codContaBancaria) {
			this.codContaBancaria = codContaBancaria;
		}

		public BigDecimal getCodBanco() {
			return codBanco;
		}

		public void setCodBanco(BigDecimal codBanco) {
			this.codBanco = codBanco;
		}

		public boolean isRemoverMonitoramentoCobranca() {
			return removerMonitoramentoCobranca;
		}

		public void setRemoverMonitoramentoCobranca(boolean removerMonitoramentoCobranca) {
			this.removerMonitoramentoCobranca = removerMonitoramentoCobranca;
		}

		@Override
		public Map<String, Object> getState() {
			return state;
		}

		@Override
		public void save(Map<String, Object> state) {
			this.state = state;
		}
	}

	/**
	 * Accumulated interest, fine, fee, discount and rebate totals for grouped titles.
	 */
	private class DadosTitulosAgrupados implements ObjectStateManager.RecoverableState {

		private BigDecimal vlrSomaJuros;
		private BigDecimal vlrSomaMulta;
		private BigDecimal vlrSomaTaxa;
		private BigDecimal vlrSomaDescontos;
		private BigDecimal vlrSomaAbatimentos;
		private transient Map<String, Object> state;

		public DadosTitulosAgrupados() {
			// Every total starts at zero rather than null, so amounts can be added without null
			// checks.
			vlrSomaAbatimentos = BigDecimal.ZERO;
			vlrSomaJuros = BigDecimal.ZERO;
			vlrSomaMulta = BigDecimal.ZERO;
			vlrSomaTaxa = BigDecimal.ZERO;
			vlrSomaDescontos = BigDecimal.ZERO;
		}

		private BigDecimal getVlrSomaJuros() {
			return vlrSomaJuros;
		}

		private void setVlrSomaJuros(BigDecimal vlrSomaJuros) {
			this.vlrSomaJuros = vlrSomaJuros;
		}

		private BigDecimal getVlrSomaMulta() {
			return vlrSomaMulta;
		}

		private void setVlrSomaMulta(BigDecimal vlrSomaMulta) {
			this.vlrSomaMulta = vlrSomaMulta;
		}

		private BigDecimal getVlrSomaTaxa() {
			return vlrSomaTaxa;
		}

		private void setVlrSomaTaxa(BigDecimal vlrSomaTaxa) {
			this.vlrSomaTaxa = vlrSomaTaxa;
		}

		private BigDecimal getVlrSomaDescontos() {
			return vlrSomaDescontos;
		}

		private void setVlrSomaDescontos(BigDecimal vlrSomaDescontos) {
			this.vlrSomaDescontos = vlrSomaDescontos;
		}

		private BigDecimal getVlrSomaAbatimentos() {
			return vlrSomaAbatimentos;
		}

		private void setVlrSomaAbatimentos(BigDecimal vlrSomaAbatimentos) {
			this.vlrSomaAbatimentos = vlrSomaAbatimentos;
		}

		@Override
		public Map<String, Object> getState() {
			return state;
		}

		@Override
		public void save(Map<String, Object> state) {
			this.state = state;
		}
	}

	public BigDecimal getNumeroImportacaoExtratoBancario() {
		return numeroImportacaoExtratoBancario;
	}

	public Timestamp getdataHoraAlteracao() {
		return dataHoraAlteracao;
	}

	/**
	 * Classe que manipula logs seguindo Sessões Transacionáveis (TX).<br/>
	 * A classe suporta que vários conjuntos de logs possam ser concatenados, de maneira a obter informações de ambos os conjuntos.
	 */
	private static class TransactionableMessage {
		private Map<String, Collection<Message>> logs = new HashMap<>();
		private String currentTxId;
		/**
		 * Starts at 0 and only grows, so numbers are unique within one TransactionableMessage.
		 */
		private int globalRow;

		TransactionableMessage() {
			// Inicia na sessão comum, usada fora de uma transação delimitada.
			startErrorSession("no.tx");
		}

		/**
		 * Iniciará (ou reiniciará) uma sessão de erro.
		 * 
		 * @param txId Identificador da sessão.
		 */
		public void startErrorSession(String txId) {
			// Restarting a session that already exists drops only that session's earlier messages.
			// Other sessions keep theirs, so getLog still shows them.
			Collection<Message> m = logs.get(txId);
			if (m == null) {
				m = new ArrayList<>();
				logs.put(txId, m);
			}
			m.clear(); // Limpa, mas não substitui por uma instância nova.
			currentTxId = txId;
		}

		/**
		 * Encerra a sessão atual, voltando à sessão comum; as mensagens já registradas são mantidas.
		 */
		public void saveErrors() {
			// "no.tx" is created in the constructor and never removed from the map, so addLog
			// keeps working after this call.
			currentTxId = "no.tx";
		}

		public void addLog(String msg) {
			Message m = new Message();
			m.msg = msg;
			// The counter is shared by all sessions, so rowno gives a single global order of
			// creation across every session.
			m.rowno = globalRow++;
			Collection<Message> mc = logs.get(currentTxId);
			if (mc == null)
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04123",
						new IllegalStateException(
								"TransactionableMessage: no delimited transaction: " + currentTxId));
			mc.add(m);
		}

		/**
		 * Irá concatenar todos os logs existentes.
		 * 
		 * @return Um único bloco de texto, ordenado de acordo com o seu momento de geração.
		 */
		public String getLog() {
			StringBuffer buf = new StringBuffer();
			List<Message> lm = new ArrayList<>();
			Iterator<Map.Entry<String, Collection<Message>>> ite = logs.entrySet().iterator();
			// Extrai todos os logs existentes, independente de sessões.
			while (ite.hasNext()) {
				lm.addAll(ite.next().getValue());
			}
			// Ordena pelo sequencial
			Collections.sort(lm, new Comparator<Message>() {
				@Override
				public int compare(Message o1, Message o2) {
					// Ascending by rowno: lower numbers, added earlier, come first.
					return o1.rowno - o2.rowno;
				}
			});
			// Constrói o log ordenadamente.
			for (Message m : lm) {
				// Every message is prefixed with a line break, so a non-empty log starts with "\n"
				// and an empty one returns "".
				buf.append("\n").append(m.msg);
			}
			return buf.toString();
		}

		public static class Message {
			String msg;
			int rowno;
		}
	}
	/**
	 * Static and independent of any helper instance; each call consumes a new number from the key
	 * generator.
	 */
	public static BigDecimal getProxNroProcArquivo(EntityFacade dwfFacade) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityDAO logObcDAO = dwfFacade.getDAOInstance("LogOcorrenciasBancarias");
			jdbc = logObcDAO.buildJdbcWrapper();
			// Constrói gerador de chaves específico.
			TgfNumKeyGen keyGen = new TgfNumKeyGen("LogOcorrenciasBancarias", "TSIOBCLOG", "NUOBCLOG");
			// Takes the next NUOBCLOG from TSIOBCLOG under a transaction lock, so concurrent
			// callers should not receive the same number.
			keyGen.setUseTxLock(true);
			// Buscando chave.
			return (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(logObcDAO, jdbc, null));
		} finally {
			// The JDBC session is closed even when key generation throws; the exception still
			// reaches the caller.
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	public BigDecimal getNuobclog() {
		return (BigDecimal) nuobclog.getWrapperReference();
	}

	public int getNroLinhasArquivo() {
		return nroLinhasArquivo;
	}

	public int getNroLinhasProcessadas() {
		return nroLinhasProcessadas;
	}

	public int getNroLinhasProcComSucesso() {
		return nroLinhasProcComSucesso;
	}

	public int getNroLinhasProcComErro() {
		return nroLinhasProcComErro;
	}

	public Timestamp getDtProcessamento() {
		return dtProcessamento;
	}

	/**
	 * Retorna o valor total do título (VLRDESDOB + VLRJURO + VLRMULTA)
	 */
	private double getValorTituloVO(DynamicVO tituloVO) {
		// Interest and fine count as zero when absent, but VLRDESDOB must be present. Example:
		// 100.00 + 2.50 + 1.00 gives 103.5. The sum is converted to double, so exact decimal
		// precision is not kept.
		return tituloVO.asBigDecimal("VLRDESDOB").add(tituloVO.asBigDecimalOrZero("VLRJURO")
				.add(tituloVO.asBigDecimalOrZero("VLRMULTA"))).doubleValue();
	}

}
