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
	private Timestamp dataHoraAlteracao;
	private BigDecimal numeroImportacaoExtratoBancario;
	private final FinalWrapper nuobclog = new FinalWrapper();
	private int nroLinhasArquivo;
	private int nroLinhasProcessadas;
	private int nroLinhasProcComSucesso;
	private int nroLinhasProcComErro;
	private Timestamp dtProcessamento;

	/**
	 * Holds one occurrence's flags, resolved codes and grouped-title totals. As a RecoverableState
	 * it keeps a state map that callers save and read back.
	 */
	private class Ocorrencia implements ObjectStateManager.RecoverableState{
		private String id;

		public Ocorrencia() {
			// Every instance gets a fresh id from UIDGenerator, so two occurrences with the same
			// codigo still have different ids.
			String uid = UIDGenerator.getNextID();
			this.id = uid;
		}

		private String codigo;
		private String descricao;
		private String sqlNuFin;
		private String codOcoRemessa;
		private String atualizaoRemessa;
		/**
		 * The boolean flags below also start false, since they are never initialized.
		 */
		private boolean registraLog; // padrão é não gravar o log
		private boolean reportar; // padrão é não relatar nada (relatório)
		private boolean interromper; // padrão é não interromper mediante erro
		private boolean baixar;
		private boolean conciliar;
		private boolean registrarNossonum;

		private boolean registraQRCodePix;
		private int gravaCodModelo;
		private BigDecimal gravaRelatFormat;
		private boolean enviaEmailPix;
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

		private boolean possuiTitAgrupados;
		/**
		 * Stays null until a grouped-title bank number is set. Read it only when
		 * possuiTitAgrupados is true.
		 */
		private BigDecimal nuBcoTitAgrupados = null;
		private BigDecimal ultNuFinAgrup;
		/**
		 * Each occurrence starts with its own totals object, with every sum at zero.
		 */
		private DadosTitulosAgrupados dadosTitulosAgrupados = new DadosTitulosAgrupados();

		/**
		 * Transient, so Java serialization leaves it out. It is filled only through save().
		 */
		private transient Map<String, Object> state;

		public boolean isRegistraQRCodePix() {
			return registraQRCodePix;
		}

		/**
		 * This setter writes registraQRCodePix, which isRegistraQRCodePix reads. The names differ
		 * but both act on one field.
		 */
		public void setGravaQRCodePix(boolean gravaQRCodePix) {
			this.registraQRCodePix = gravaQRCodePix;
		}

		public boolean isEnviaEmailPix() {
			return enviaEmailPix;
		}

		/**
		 * Writes enviaEmailPix, read back by isEnviaEmailPix.
		 */
		public void setEnviarEmailPix(boolean gravaEnviaEmailPix) {
			this.enviaEmailPix = gravaEnviaEmailPix;
		}

		/**
		 * Writes gravaCodModelo, read back by getCodModeloEmailPix.
		 */
		public void setCodModeloEmailPix(int gravaCodModelo) {
			this.gravaCodModelo = gravaCodModelo;
		}

		/**
		 * Writes gravaRelatFormat, read back by getRelatFormPix.
		 */
		public void setRelatFormPix(BigDecimal gravaRelatFormat) {
			this.gravaRelatFormat = gravaRelatFormat;
		}

		public int getCodModeloEmailPix() {
			return this.gravaCodModelo;
		}

		public BigDecimal getRelatFormPix() {
			return this.gravaRelatFormat;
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
		/**
		 * The default is an empty array, not null, so callers can loop over it without a null
		 * check.
		 */
		private String[] camposAjustar = new String[0];
		public void setCamposAjustar(String[] camposAjustar){
			this.camposAjustar = camposAjustar;
		}
		/**
		 * The value is uppercased before the split. For example "vlrjuro;vlrmulta" gives
		 * {"VLRJURO","VLRMULTA"}. An empty string gives one empty element, and a null argument
		 * throws NullPointerException.
		 */
		public void setCamposAjustarByString(String camposAjustarString){
			setCamposAjustar(camposAjustarString.toUpperCase().split(";"));
		}
		public String[] getCamposAjustar() {
			return camposAjustar;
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

		private BigDecimal codContaBancaria;
		private BigDecimal codBanco;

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

		private boolean removerMonitoramentoCobranca;

		public Map<String,Object> getState(){
			return this.state;
		}
		public void save(Map<String,Object> state){
			this.state = state;
		}
	}

	/**
	 * Running totals of interest, fine, fee, discount and rebate for grouped titles. Every sum
	 * starts at BigDecimal.ZERO, so adding to them needs no null check.
	 */
	private class DadosTitulosAgrupados implements ObjectStateManager.RecoverableState {
		private BigDecimal vlrSomaJuros = BigDecimal.ZERO;  
		private BigDecimal vlrSomaMulta = BigDecimal.ZERO;  
		private BigDecimal vlrSomaTaxa = BigDecimal.ZERO;
		private BigDecimal vlrSomaDescontos = BigDecimal.ZERO;  
		private BigDecimal vlrSomaAbatimentos = BigDecimal.ZERO;
		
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
		
		private transient Map<String, Object> state;
		@Override
		public Map<String, Object> getState() {
			return this.state;
		}

		@Override
		public void save(Map<String, Object> state) {
			this.state = state;
		}
	}

	public BigDecimal getNumeroImportacaoExtratoBancario(){
		return numeroImportacaoExtratoBancario;
	}
	public Timestamp getdataHoraAlteracao() {
		return dataHoraAlteracao;
	}

	/** registra o fluxo de ações envolvidas no processo, agrupado por transação */
	private static class TransactionableMessage {
		public static class Message{
			String msg;
			int rowno;
		}

		// pode ser transaccional
		private Map<String, Collection<Message>> logs = new HashMap<String, Collection<Message>>();
		private String currentTxId;
		/**
		 * This counter is shared by every transaction and never resets, so getLog can restore the
		 * global insertion order.
		 */
		private int globalRow;

		TransactionableMessage(){
			startErrorSession("no.tx");
		}

		/**
		 * Restarting an id that already exists clears its earlier messages. Messages logged under
		 * other ids are kept.
		 */
		public void startErrorSession(String txId){
			Collection<Message> m = logs.get(txId);
			if (m==null){
				m = new ArrayList<Message>();
				logs.put(txId, m);
			}
			m.clear();
			currentTxId = txId;
		}

		/**
		 * Only switches the current id back to "no.tx". Messages gathered under the old id stay in
		 * the map and still appear in getLog.
		 */
		public void saveErrors(){
			currentTxId = "no.tx";
		}

		public void addLog(String msg){
			Message m = new Message();
			m.msg = msg;
			m.rowno = globalRow++;
			Collection<Message> mc = logs.get(currentTxId);
			if (mc==null){
				// Fails when the current id has no collection. This cannot happen through
				// startErrorSession or saveErrors, which always point to an existing entry.
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E04123",   new IllegalStateException("TransactionableMessage: no delimited transaction: " + currentTxId) );
			}
			mc.add(m);
		}

		public String getLog(){
			StringBuffer buf = new StringBuffer();
			// Merges all transactions and sorts them by rowno. For example, A (tx1, row 0), B
			// (no.tx, row 1) and C (tx1, row 2) come out as "\nA\nB\nC".
			List<Message> lm = new ArrayList<Message>();  // show ordered all transacctions of log!!!
			Iterator<Map.Entry<String, Collection<Message>>> ite = logs.entrySet().iterator();
			while (ite.hasNext()) {
				lm.addAll(ite.next().getValue());
			}
			Collections.sort(lm, new Comparator<Message>() {
				@Override
				public int compare(Message o1, Message o2) {
					return o1.rowno-o2.rowno;
				}
			});
			for (Message m:lm){
				// Each message is preceded by a newline, so a non-empty log starts with "\n". An
				// empty log gives "".
				buf.append("\n").append(m.msg);
			}
			return buf.toString();
		}
	}

	/**
	 * Returns the next NUOBCLOG number for TSIOBCLOG. Each call gets its own JDBC session, which
	 * the finally block closes even when key generation throws.
	 */
	public static BigDecimal getProxNroProcArquivo(EntityFacade dwfFacade) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityDAO logObcDAO = dwfFacade.getDAOInstance("LogOcorrenciasBancarias");
			jdbc = logObcDAO.buildJdbcWrapper();
			TgfNumKeyGen keyGen = new TgfNumKeyGen("LogOcorrenciasBancarias", "TSIOBCLOG",	"NUOBCLOG");
			// Key generation takes a transactional lock, so concurrent callers are serialized
			// while the next number is read and advanced.
			keyGen.setUseTxLock(true);
			return (BigDecimal) keyGen.generateKey(new KeyGenerateEvent(logObcDAO, jdbc, null));
		} finally {
			if (jdbc != null) {
				jdbc.closeSession();
			}
		}
	}

	public BigDecimal getNuobclog(){
		return (BigDecimal) this.nuobclog.getWrapperReference();
	}

	public int getNroLinhasArquivo() {
		return this.nroLinhasArquivo;
	}

	public int getNroLinhasProcessadas() {
		return this.nroLinhasProcessadas;
	}

	public int getNroLinhasProcComSucesso() {
		return this.nroLinhasProcComSucesso;
	}

	public int getNroLinhasProcComErro() {
		return this.nroLinhasProcComErro;
	}

	public Timestamp getDtProcessamento() {
		return this.dtProcessamento;
	}

	/**
	 * The value is VLRDESDOB + VLRJURO + VLRMULTA, where missing interest or fine counts as zero.
	 * For example 100.00 + 2.50 + null gives 102.5. The result is a double, so it carries double
	 * precision, not BigDecimal scale.
	 */
	private double getValorTituloVO(DynamicVO tituloVO) {
		return tituloVO.asBigDecimal("VLRDESDOB").add(
				tituloVO.asBigDecimalOrZero("VLRJURO").add(
						tituloVO.asBigDecimalOrZero("VLRMULTA"))).doubleValue();
	}

	/**
	 * A unit of occurrence work that returns a BigDecimal result and may throw any checked
	 * exception to its caller.
	 */
	private static interface OcorrenciaRunnable {
		BigDecimal exec() throws Exception;
	}

}
