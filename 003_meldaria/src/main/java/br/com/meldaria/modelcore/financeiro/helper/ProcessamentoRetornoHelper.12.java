package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.dao.TXLock;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.modelcore.comercial.ComercialUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.FinalWrapper;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class ProcessamentoRetornoHelper {
	private Map<String, String> mapDeCampos;
	private String nomeArquivo;
	private boolean isPrevia;
	private java.math.BigDecimal codUsuarioLogado;
	private EntityFacade dwfEntityFacade;
	private java.sql.Timestamp dataHoraAlteracao;

	private NativeSql insertLog;
	private NativeSql deleteLog;
	/**
	 * Final wrapper so the inner classes share one mutable value. save() casts it to BigDecimal,
	 * so it must hold a BigDecimal or null.
	 */
	private final FinalWrapper nuobclog = new FinalWrapper();


	/**
	 * Creates two AcertoFrete rows under one NUACERTO: SEQUENCIA 1 points to nuFin and SEQUENCIA 2
	 * to newNuFin. The second VO is copied from the first so NUACERTO, TIPACERTO, CODUSU and
	 * DHALTER stay identical; asking for a new number would split the pair.
	 */
	private void gravarAcertoOrdemCarga(BigDecimal nuFin, BigDecimal newNuFin) throws Exception {
		DynamicVO acertoFreteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
		acertoFreteVO.setProperty("NUACERTO", ComercialUtils.getProximoNumeroAcertoFrete(dwfEntityFacade));
		acertoFreteVO.setProperty("SEQUENCIA", BigDecimal.ONE);
		acertoFreteVO.setProperty("TIPACERTO", "P");
		acertoFreteVO.setProperty("NUFIN", nuFin);
		acertoFreteVO.setProperty("CODUSU", codUsuarioLogado);
		acertoFreteVO.setProperty("DHALTER", dataHoraAlteracao);

		dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) acertoFreteVO);

		DynamicVO newAcertoFreteVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AcertoFrete");
		ValueObjectManager.getSingleton().copyValueObject(acertoFreteVO, newAcertoFreteVO);
		newAcertoFreteVO.setProperty("SEQUENCIA", new BigDecimal(2));
		newAcertoFreteVO.setProperty("NUFIN", newNuFin);

		dwfEntityFacade.createEntity("AcertoFrete", (EntityVO) newAcertoFreteVO);
	}

	/**
	 * Only database deadlocks are rethrown; any other exception returns normally, so callers can
	 * log it and go on with the next item.
	 */
	private void verificarDeadLock(Exception e) throws Exception {
		if (TXLock.isDatabaseDeadLockException(e)) {
			throw e;
		}
	}

	/**
	 * Sums VALOR * TIPIMP from TGFIMF for one title, skipping taxes whose TGFIMC entry has
	 * CALCBASEMENSAL = 'S'. With no matching rows SUM yields NULL, which is returned as zero.
	 */
	private BigDecimal getValorOutrosImpostos(BigDecimal nuFin) throws Exception {
		NativeSql queOutrosImpostos = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		BigDecimal valor = BigDecimal.ZERO;

		try{
			// Opens its own session from EntityFacadeFactory instead of using dwfEntityFacade. The
			// finally block closes the result set, the statement and the session in that order,
			// even when the query fails.
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			queOutrosImpostos = new NativeSql(jdbc);
			queOutrosImpostos.appendSql("SELECT SUM(VALOR * TIPIMP) AS VALOR ");
			queOutrosImpostos.appendSql("FROM TGFIMF ");
			queOutrosImpostos.appendSql("WHERE NUFIN = :NUFIN ");
			queOutrosImpostos.appendSql("AND CODIMP NOT IN ( SELECT CODIMP FROM TGFIMC WHERE CALCBASEMENSAL = 'S')");

			queOutrosImpostos.setNamedParameter("NUFIN", nuFin);

			rs = queOutrosImpostos.executeQuery();

			if (rs.next()) {
				valor = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VALOR"));
			}
		}finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(queOutrosImpostos);
			JdbcWrapper.closeSession(jdbc);
		}
		return valor;
	}


	private class CancelException extends Exception {
		public CancelException(String msg) {
			super(msg);
		}
	}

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

		public boolean estaContido(String linha) {
			// inicio is a 1-based column and fim an inclusive 1-based end, so inicio=3, fim=5 on
			// "ABCDEFG" compares "CDE". Both bounds are clamped to the line length, so a line
			// shorter than fim yields a shorter slice that fails the match. A null conteudo or
			// null line always gives false.
			if (conteudo != null && linha != null && conteudo.equals(linha.substring(Math.min(Math.max(0, inicio - 1), linha.length()), Math.min(fim, linha.length())))) {
				return true;
			} else {
				return false;
			}
		}
	}

	private class Identificador {

		private BigDecimal codigo;
		private BigDecimal codigoPai;
		private String analitico;
		private Collection<CampoIdentificador> camposIdentificadores;

		public Identificador(BigDecimal codigo,  BigDecimal codigoPai, String analitico) {
			this.codigo = codigo;
			this.codigoPai = codigoPai;
			this.analitico = analitico;
			camposIdentificadores = new ArrayList<CampoIdentificador>();
		}

		/**
		 * This overloads rather than overrides Object.equals, so collections never call it. It is
		 * true only when every CampoIdentificador matches the line, so an Identificador with no
		 * campos matches every line.
		 */
		public boolean equals(String linha) {
			Iterator<CampoIdentificador> ite = camposIdentificadores.iterator();

			while (ite.hasNext()) {
				CampoIdentificador campo = ite.next();
				if (campo.estaContido(linha)) {
					continue;
				} else {
					return false;
				}
			}

			return true;
		}

		/**
		 * Only an exact "S" counts as analytic; null or any other value is false.
		 */
		public boolean isAnalitico() {
			return "S".equals(analitico);
		}

		public BigDecimal getCodigoPai() {
			return codigoPai;
		}

		public BigDecimal getCodigo() {
			return codigo;
		}

		public Collection<CampoIdentificador> getCampos() {
			return camposIdentificadores;
		}

		public void addCampo(CampoIdentificador campo) {
			camposIdentificadores.add(campo);
		}
	}

	private class LogEntry {
		Ocorrencia ocorrencia;
		int statusMensagem;
		String descrMensagem;
		String nossoNum;
		java.math.BigDecimal nufinLog;
		java.math.BigDecimal vlrTitulo;
		java.math.BigDecimal vlrBaixa;
		java.math.BigDecimal vlrTxAdm;
		java.math.BigDecimal vlrDesc;
		java.math.BigDecimal vlrJuro;
		java.math.BigDecimal vlrMulta;
		java.math.BigDecimal vlrVendor;
		java.sql.Timestamp dtCredito;
		java.sql.Timestamp dtBaixa;
		java.sql.Timestamp dtVencimento;
		String codCtaBco;
		BigDecimal banco;
		BigDecimal carteira;
		String codage;

		/**
		 * Log entry built fluently: construct with a status, chain the setters, then call save().
		 * The insertLog statement must already be prepared.
		 */
		private LogEntry(int status) throws Exception {
			this.statusMensagem = status;
		}

		private LogEntry oco(Ocorrencia ocorrencia) {
			this.ocorrencia = ocorrencia;
			return this;
		}

		private LogEntry msg(String msg) {
			this.descrMensagem = msg;
			return this;
		}

		private LogEntry codCtaBco(String codCtaBco) {
			this.codCtaBco = codCtaBco;
			return this;
		}

		private LogEntry contadigito(String codage) {
			this.codage = codage;
			return this;
		}
		private LogEntry carteira(java.math.BigDecimal carteira) {
			this.carteira = carteira;
			return this;
		}
		private LogEntry banco(java.math.BigDecimal banco) {
			this.banco = banco;
			return this;
		}

		private LogEntry nossoNum(String nossoNum) {
			this.nossoNum = nossoNum;
			return this;
		}
		private LogEntry nufin(java.math.BigDecimal nufin) {
			this.nufinLog = nufin;
			return this;
		}
		private LogEntry vlrTitulo(java.math.BigDecimal vlrTitulo) {
			this.vlrTitulo = vlrTitulo;
			return this;
		}
		private LogEntry vlrVendor(java.math.BigDecimal vlrVendor) {
			this.vlrVendor = vlrVendor;
			return this;
		}
		private LogEntry vlrBaixa(java.math.BigDecimal vlrBaixa) {
			this.vlrBaixa = vlrBaixa;
			return this;
		}
		private LogEntry vlrTxAdm(java.math.BigDecimal vlrTxAdm) {
			this.vlrTxAdm = vlrTxAdm;
			return this;
		}
		private LogEntry vlrDesc(java.math.BigDecimal vlrDesc) {
			this.vlrDesc = vlrDesc;
			return this;
		}
		private LogEntry vlrJuro(java.math.BigDecimal vlrJuro) {
			this.vlrJuro = vlrJuro;
			return this;
		}
		private LogEntry vlrMulta(java.math.BigDecimal vlrMulta) {
			this.vlrMulta = vlrMulta;
			return this;
		}

		private LogEntry dtCredito(java.sql.Timestamp dtCredito) {
			this.dtCredito = dtCredito;
			return this;
		}
		private LogEntry dtBaixa(java.sql.Timestamp dtBaixa) {
			this.dtBaixa = dtBaixa;
			return this;
		}
		private LogEntry dtVencimento(java.sql.Timestamp dtVencimento) {
			this.dtVencimento = dtVencimento;
			return this;
		}
		/**
		 * Fills the entry from the shared mapDeCampos. Set ocorrencia through oco() first, because
		 * it is passed to every value and date conversion. vlrVendor is not read here and keeps
		 * whatever vlrVendor() set.
		 */
		private LogEntry getCamposMap() throws Exception {
			this.nossoNum = (String) getValueMapString(mapDeCampos, "NOSSONUMERO");
			this.vlrTitulo =  getCamposMapBigDecimal("VALORTITULO", ocorrencia);
			this.vlrDesc =  getCamposMapBigDecimal("VALORDESCONTOS", ocorrencia);
			this.vlrTxAdm = getCamposMapBigDecimal("TAXAADMIN", ocorrencia);
			this.vlrMulta = getCamposMapBigDecimal("VALORMULTA", ocorrencia);
			this.vlrJuro  = getCamposMapBigDecimal("VALORJUROS", ocorrencia);
			this.vlrBaixa =  getCamposMapBigDecimal("VALORBAIXA", ocorrencia);
			this.dtCredito = (java.sql.Timestamp)getValueMapTimeStamp(mapDeCampos, "DATACREDITO", ocorrencia);
			this.dtBaixa = (java.sql.Timestamp)getValueMapTimeStamp(mapDeCampos, "DATABAIXA", ocorrencia);
			this.dtVencimento = (java.sql.Timestamp)getValueMapTimeStamp(mapDeCampos, "DATAVENCIMENTO", ocorrencia);
			String banco = (String) getValueMapString(mapDeCampos, "BANCO");
			// A blank BANCO becomes zero before parsing. Otherwise zero is the parse default, so
			// CODBCO is never null.
			this.banco = (com.meldaria.util.StringUtils.getEmptyAsNull(banco) == null) ? BigDecimal.ZERO : BigDecimalUtil.strToBigDecimalDef(banco, BigDecimal.ZERO);
			this.codCtaBco  =  (String)getValueMapString(mapDeCampos, "CONTADIGITO");
			this.codage  =  (String)getValueMapString(mapDeCampos, "AGENCIA");
			String carteira = (String) getValueMapString(mapDeCampos, "CARTEIRA");
			// CARTEIRA follows the same blank-to-zero rule as BANCO.
			this.carteira = (com.meldaria.util.StringUtils.getEmptyAsNull(carteira) == null) ? BigDecimal.ZERO : BigDecimalUtil.strToBigDecimalDef(carteira, BigDecimal.ZERO);
			return this;
		}

		private void save() throws Exception {
			BigDecimal nuFin;
			String codOcorrencia;
			String descricaoOco;
			BigDecimal nroLinha;
			String reportar;
			String interrompido;
			String baixar;
			String conciliado;
			String registraNossoNum;
			String tratarOco;
			String alterado;


			// Without an ocorrencia the log row still gets values for every column: NUFIN zero, a
			// single-space code, a placeholder description, line zero and every flag "N".
			if(ocorrencia != null) {
				nuFin = BigDecimalUtil.getValueOrZero(ocorrencia.getNuFin());
				// A blank code is stored as a single space and a blank description as a
				// placeholder text.
				codOcorrencia = (com.meldaria.util.StringUtils.getEmptyAsNull(ocorrencia.getCodigo()) == null) ? " " : ocorrencia.getCodigo();
				descricaoOco = (com.meldaria.util.StringUtils.getEmptyAsNull(ocorrencia.getDescricao()) == null) ? "<ocorrência sem descr.>" : ocorrencia.getDescricao();
				nroLinha = BigDecimal.valueOf(ocorrencia.getNroLinha());
				reportar = ocorrencia.isReportar() ? "S" : "N";
				interrompido = ocorrencia.isInterromper() ? "S" : "N";
				baixar = ocorrencia.isBaixar() ? "S" : "N";
				conciliado = ocorrencia.isConciliar() ? "S" : "N";
				registraNossoNum = ocorrencia.isRegistrarNossonum() ? "S" : "N";
				tratarOco = ocorrencia.isTratarOcorrencia() ? "S" : "N";
				alterado = ocorrencia.isAlterar() ? "S" : "N";
			}else {
				nuFin = java.math.BigDecimal.ZERO;
				codOcorrencia = " ";
				descricaoOco = "<ocorrência sem descr.>";
				nroLinha = BigDecimal.ZERO;
				reportar = "N";
				interrompido = "N";
				baixar = "N";
				conciliado = "N";
				registraNossoNum = "N";
				tratarOco = "N";
				alterado = "N";
			}

			// An explicit nufin() wins over the ocorrencia's NUFIN, and deleteLog below receives
			// this resolved value.
			if(nufinLog != null){
				nuFin = nufinLog;
			}

			// deleteLog runs before the insert, so both use the same nuFin and message.
			deleteLog(descrMensagem, ocorrencia, nuFin);

			insertLog.setNamedParameter("NUFIN", nuFin);
			insertLog.setNamedParameter("CODOCORRENCIA", codOcorrencia);
			insertLog.setNamedParameter("DATOCORRENCIA", dataHoraAlteracao);
			insertLog.setNamedParameter("DESCRICAO", descricaoOco);
			insertLog.setNamedParameter("NOMEARQ", nomeArquivo);
			insertLog.setNamedParameter("NROLINHA", nroLinha);
			insertLog.setNamedParameter("CODUSU", codUsuarioLogado);
			insertLog.setNamedParameter("REPORTADO", reportar);
			insertLog.setNamedParameter("INTERROMPIDO", interrompido);
			insertLog.setNamedParameter("BAIXADO", baixar);
			insertLog.setNamedParameter("CONCILIADO", conciliado);
			insertLog.setNamedParameter("REGISTRADONOSSONUM", registraNossoNum);
			insertLog.setNamedParameter("TRATAROCORRENCIA", tratarOco);
			insertLog.setNamedParameter("OBSERVACAO", descrMensagem);
			insertLog.setNamedParameter("ALTERADO", alterado);
			// Amount, bank and carteira columns are stored as zero when null. Strings and dates
			// are passed through as they are and may be null.
			insertLog.setNamedParameter("CODBCO", BigDecimalUtil.getValueOrZero(banco));
			insertLog.setNamedParameter("CODCTABCO", codCtaBco);
			insertLog.setNamedParameter("CODAGE", codage);
			insertLog.setNamedParameter("CARTEIRA", BigDecimalUtil.getValueOrZero(carteira));
			insertLog.setNamedParameter("NOSSONUM",nossoNum);
			insertLog.setNamedParameter("VLRTITULO", BigDecimalUtil.getValueOrZero(vlrTitulo));
			insertLog.setNamedParameter("VLRTXADM", BigDecimalUtil.getValueOrZero(vlrTxAdm));
			insertLog.setNamedParameter("VLRDESC", BigDecimalUtil.getValueOrZero(vlrDesc));
			insertLog.setNamedParameter("VLRMULTA", BigDecimalUtil.getValueOrZero(vlrMulta));
			insertLog.setNamedParameter("VLRJURO", BigDecimalUtil.getValueOrZero(vlrJuro));
			insertLog.setNamedParameter("VLRBAIXA", BigDecimalUtil.getValueOrZero(vlrBaixa));
			insertLog.setNamedParameter("VLRVENDOR",BigDecimalUtil.getValueOrZero(vlrVendor));
			insertLog.setNamedParameter("DTCREDITO", dtCredito);
			insertLog.setNamedParameter("DTBAIXA", dtBaixa);
			insertLog.setNamedParameter("DTVENCIMENTO", dtVencimento);
			// The status given to the constructor is stored as CODMSGERRO.
			insertLog.setNamedParameter("CODMSGERRO", statusMensagem);
			// TIPO is "E" during a preview run and "O" otherwise.
			insertLog.setNamedParameter("TIPO", ((isPrevia) ? "E" : "O"));
			// nuobclog is read at save time, so every entry saved after it is set shares the same
			// NUOBCLOG.
			insertLog.setNamedParameter("NUOBCLOG", (BigDecimal) nuobclog.getWrapperReference());
			insertLog.executeUpdate();
		}
	}


	private class TituloCorrespondenteBancario {
		private BigDecimal nuFin;

		private BigDecimal codLancBaixa;

		private java.sql.Timestamp dataBaixa;

		private BigDecimal numNota;

		private String historico;

		private BigDecimal recDesp;

		private BigDecimal topBaixa;

		private java.sql.Timestamp dhtop;

		private BigDecimal codCtaBcoInt;

		private Timestamp dataCredito;

		private BigDecimal valorTitulo;

		private BigDecimal valorBaixa;

		public BigDecimal getNuFin() {
			return nuFin;
		}

		public void setNuFin(BigDecimal nuFin) {
			this.nuFin = nuFin;
		}

		public BigDecimal getCodLancBaixa() {
			return codLancBaixa;
		}

		public void setCodLancBaixa(BigDecimal codLancBaixa) {
			this.codLancBaixa = codLancBaixa;
		}

		public java.sql.Timestamp getDataBaixa() {
			return dataBaixa;
		}

		public void setDataBaixa(java.sql.Timestamp dataBaixa) {
			this.dataBaixa = dataBaixa;
		}

		public BigDecimal getNumNota() {
			return numNota;
		}

		public void setNumNota(BigDecimal numNota) {
			this.numNota = numNota;
		}

		public String getHistorico() {
			return historico;
		}

		public void setHistorico(String historico) {
			this.historico = historico;
		}

		public BigDecimal getRecDesp() {
			return recDesp;
		}

		public void setRecDesp(BigDecimal recDesp) {
			this.recDesp = recDesp;
		}

		public BigDecimal getTopBaixa() {
			return topBaixa;
		}

		public void setTopBaixa(BigDecimal topBaixa) {
			this.topBaixa = topBaixa;
		}

		public java.sql.Timestamp getDhtop() {
			return dhtop;
		}

		public void setDhtop(java.sql.Timestamp dhtop) {
			this.dhtop = dhtop;
		}

		public BigDecimal getCodCtaBcoInt() {
			return codCtaBcoInt;
		}

		public void setCodCtaBcoInt(BigDecimal codCtaBcoInt) {
			this.codCtaBcoInt = codCtaBcoInt;
		}

		public Timestamp getDataCredito() {
			return dataCredito;
		}

		public void setDataCredito(Timestamp dataCredito) {
			this.dataCredito = dataCredito;
		}

		public BigDecimal getValorTitulo() {
			return valorTitulo;
		}

		public void setValorTitulo(BigDecimal valorTitulo) {
			this.valorTitulo = valorTitulo;
		}

		public BigDecimal getValorBaixa() {
			return valorBaixa;
		}

		public void setValorBaixa(BigDecimal valorBaixa) {
			this.valorBaixa = valorBaixa;
		}

	}


}
