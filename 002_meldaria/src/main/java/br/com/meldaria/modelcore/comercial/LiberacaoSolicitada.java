/*
 * Models one limit-release request and keeps a key (chave, tabela, evento, sequencia) together
 * with its limit, current and total values, users, dates and editing flags. An instance is built
 * directly with values or through createFromVo, which copies the columns of a LiberacaoLimiteVO.
 * At construction the event number decides tipoEvento (percentage or value), and a system
 * parameter decides atualizaDescricao. setVlrLimite stores the limit as an absolute value with its
 * sign kept in sinal, and it keeps the first non-null limit in limiteOriginal. Equality uses only
 * the four key fields.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.modelcore.dwfdata.vo.tsi.LiberacaoLimiteVO;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiberacaoSolicitada implements Serializable {
	
	public static final String TIPO_EVENTO_VALOR = "V";
	public static final String TIPO_EVENTO_PORCENTAGEM = "P";
	/**
	 * Serves as a set: only the keys matter and every value is null, and the constructor tests
	 * membership with containsKey. The keys are autoboxed Integer, so a key added as another
	 * numeric type would never match the int evento.
	 */
	private static final Map EVENTOS_PORCENTAGEM = new HashMap();

    static {
        // Este map informa quais eventos sao porcentagem.
        EVENTOS_PORCENTAGEM.put(1, null);
        EVENTOS_PORCENTAGEM.put(2, null);
        EVENTOS_PORCENTAGEM.put(25, null);
        EVENTOS_PORCENTAGEM.put(29, null);
    }

    private BigDecimal atual;
	private BigDecimal chave;
	private BigDecimal codCenCus;
	private BigDecimal codTipOper;
	private BigDecimal liberador;
	private BigDecimal limite;
	/**
	 * Holds the first non-null limit that passed through setVlrLimite, in absolute value; later
	 * calls leave it unchanged.
	 */
	private BigDecimal limiteOriginal;
	private BigDecimal porcentagem;
	private BigDecimal porcentagemAnterior;
	private BigDecimal sequencia;
	private BigDecimal sequenciaCascata;
	private BigDecimal solicitante;
	private BigDecimal total;
	private BigDecimal vlrLiberado;
	private BigDecimal vlrSolicitadoAnterior;
	private BigDecimal ordem;
	private BigDecimal nuRng;
	private String     descricao;
	private String     obsLiberador;
	private String     tabela;
	private String     tipoEvento;
	private Timestamp  dhLiberacao;
	private Timestamp  dhSolicitacao;
	private boolean    pendente;
	private boolean	   permiteEditarLiberador;
	private boolean	   permiteEditarVlrAtual;
	private boolean    lastUserCascata;
	private boolean    atualizaDescricao;
	private boolean    keepCurrentValueOfExistingSolicitation;
	private BigDecimal nucll;
	private int evento;
	/**
	 * Holds the sign of the last value given to setVlrLimite: -1 when that value was negative, and
	 * 1 otherwise, null included; limite itself stays non-negative.
	 */
	private int sinal;

	/**
	 * Runs the main constructor with a null key and table and event 0 to set the defaults
	 * (pendente, the edit flags, dhSolicitacao, sinal 1), then overwrites the stored fields from
	 * the VO. resolveAtualizaDescricao is therefore evaluated first for event 0 and then again for
	 * the loaded event.
	 */
	private LiberacaoSolicitada(LiberacaoLimiteVO vo){
		this(null, null, 0, null);
		loadLiberacaoVO(vo);
	}
	
	/**
	 * Leaves the description, limit, totals and both users null.
	 */
	public LiberacaoSolicitada(BigDecimal chave, String tabela, int evento, BigDecimal sequencia) {
		this(chave, tabela, evento, sequencia, null, null, null, null,null,null);
	}
			
	public LiberacaoSolicitada(BigDecimal chave, String tabela, int evento, BigDecimal sequencia,String descricao, BigDecimal limite, BigDecimal total, BigDecimal atual, BigDecimal liberador,BigDecimal solicitante) {
		this.chave = chave;
		this.tabela = tabela;
		this.evento = evento;
		// Passes sequencia through getValueOrZero here, while loadLiberacaoVO copies the VO value
		// as it is; sequencia is one of the fields compared in equals.
		this.sequencia = BigDecimalUtil.getValueOrZero(sequencia);
		this.sequenciaCascata = BigDecimalUtil.ZERO_VALUE;

		// For example, event 25 is in EVENTOS_PORCENTAGEM and gets P, while event 3 is not and
		// gets V. loadLiberacaoVO does not recompute this, so an instance from createFromVo keeps
		// the result for event 0, V, unless setTipoEvento changes it.
		if (EVENTOS_PORCENTAGEM.containsKey(evento))
			tipoEvento = TIPO_EVENTO_PORCENTAGEM;
		else
			tipoEvento = TIPO_EVENTO_VALOR;

		this.descricao = descricao;
		// Goes through setVlrLimite, so a negative limit is split into sinal and its absolute
		// value and limiteOriginal is captured.
		setVlrLimite(limite);
		this.atual = atual;
		this.total = total;
		this.liberador = liberador;
		this.solicitante = solicitante;
		this.permiteEditarLiberador = true;
		this.permiteEditarVlrAtual = true;
		this.pendente = true;
		// Uses the construction time as the request time; loadLiberacaoVO does not replace it.
		this.dhSolicitacao = new Timestamp(System.currentTimeMillis());
		this.atualizaDescricao = resolveAtualizaDescricao(evento);
	}

    /**
     * Reads the parameter that lists event numbers, builds a numeric list from it and returns true
     * when any element equals evento by compareTo, so scale is ignored (5 and 5.00 match). Any
     * failure, including an element that is not a BigDecimal, is registered with SKError and
     * rethrown as IllegalStateException, so the constructor and loadLiberacaoVO fail along with
     * it.
     */
    private boolean resolveAtualizaDescricao(int evento) {

        try {
            final String paramEveLibAtuObs = (String)MGECoreParameter.getParameter("eventos.liberacao.que.atualizam.descricao");
            final List listEveLibAtuObs = ListBuilder.buildNumericListFromParameter(paramEveLibAtuObs);

            for(Object eve : listEveLibAtuObs) {
                if ((((BigDecimal)eve).compareTo(BigDecimal.valueOf(evento)) == 0)) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E06246", new IllegalStateException(e));
        }
    }

    /**
     * Takes identity from chave, tabela, evento and sequencia alone; amounts, users, dates and
     * flags are ignored, so two requests for the same key and sequence are equal whatever their
     * values.
     */
    @Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		}

		if (!(o instanceof LiberacaoSolicitada)) {
			return false;
		}

		LiberacaoSolicitada lib = (LiberacaoSolicitada) o;

		if (chave.equals(lib.getChave()) && tabela.equals(lib.getTabela()) && evento == lib.getEvento() && sequencia.equals(lib.getSequencia())) {
			return true;
		}

		return false;
	}
	
	public BigDecimal getChave() {
		return chave;
	}
	public BigDecimal getCodCenCus() {
		return codCenCus;
	}
	public BigDecimal getCodTipOper() {
		return codTipOper;
	}
	public String getDescricao() {
		return descricao;
	}
	public Timestamp getDhLiberacao() {
		return dhLiberacao;
	}
	public Timestamp getDhSolicitacao() {
		return dhSolicitacao;
	}
	public int getEvento() {
		return evento;
	}
	public BigDecimal getLiberador() {
		return liberador;
	}
	public String getObsLiberador() {
		return obsLiberador;
	}
	public BigDecimal getPorcentagem() {
		return porcentagem;
	}
	public BigDecimal getPorcentagemAnterior() {
		return porcentagemAnterior;
	}

	public BigDecimal getSequencia() {
		return sequencia;
	}

	public BigDecimal getSequenciaCascata() {
		return sequenciaCascata;
	}

	public int getSinal() {
		return sinal;
	}
	
	public BigDecimal getSolicitante() {
		return solicitante;
	}
	
	public String getTabela() {
		return tabela;
	}
	public String getTipoEvento() {
		return tipoEvento;
	}
	
	public BigDecimal getVlrAtual() {
		return atual;
	}
	public BigDecimal getVlrLiberado() {
		return vlrLiberado;
	}
	
	public BigDecimal getVlrLimite() {
		return limite;
	}
	
	public BigDecimal getVlrLimiteOriginal() {
		return limiteOriginal;
	}
	
	public BigDecimal getVlrSolicitadoAnterior() {
		return vlrSolicitadoAnterior;
	}
	
	/**
	 * Unlike the other getters, reads a null total as zero.
	 */
	public BigDecimal getVlrTotal() {
		return this.total == null ? BigDecimal.ZERO : this.total;
	}

	public BigDecimal getOrdem() {
		return ordem;
	}
	
	public boolean isPendente() {
		return pendente;
	}
	
	public boolean isPermiteEditarLiberador() {
		return permiteEditarLiberador;
	}
	
	public boolean isPermiteEditarVlrAtual() {
		return permiteEditarVlrAtual;
	}

	public static LiberacaoSolicitada createFromVo(LiberacaoLimiteVO libVO) {
		return new LiberacaoSolicitada(libVO);
	}
	
	/**
	 * Copies the VO columns straight into the fields. limite is assigned directly rather than
	 * through setVlrLimite, so sinal and limiteOriginal keep their earlier values; tipoEvento,
	 * dhSolicitacao, pendente and the edit flags are not touched, and only atualizaDescricao is
	 * recomputed for the new event.
	 */
	public void loadLiberacaoVO(LiberacaoLimiteVO libVO){
		this.chave = libVO.getNUCHAVE();
		this.tabela = libVO.getTABELA();
		this.evento = libVO.getEVENTO().intValue();
		this.descricao = libVO.getOBSERVACAO();
		this.limite = libVO.getVLRLIMITE();
		this.atual  = libVO.getVLRATUAL();
		this.sequencia = libVO.getSEQUENCIA();
		this.sequenciaCascata = libVO.getSEQCASCATA();
		this.liberador = libVO.getCODUSULIB();
		this.solicitante = libVO.getCODUSUSOLICIT();
		this.ordem = libVO.getORDEM();
		this.codCenCus = libVO.getCODCENCUS();
		this.codTipOper = libVO.getCODTIPOPER();
		this.porcentagem = libVO.getPERCLIMITE();
		this.total = libVO.getVLRTOTAL();
		this.vlrLiberado = libVO.getVLRLIBERADO();
		this.atualizaDescricao = resolveAtualizaDescricao(this.evento);
		this.nuRng = libVO.getNURNG();
	}

	public void setCodCenCus(BigDecimal codCenCus) {
		this.codCenCus = codCenCus;		
	}
	
	public void setCodTipOper(BigDecimal codTipOper) {
		this.codTipOper = codTipOper;
	}
	
	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}
	
	public void setDhLiberacao(Timestamp dhLiberacao) {
		this.dhLiberacao = dhLiberacao;
	}
	
	public void setDhSolicitacao(Timestamp dhSolicitacao) {
		this.dhSolicitacao = dhSolicitacao;
	}
	
	public void setLiberador(BigDecimal liberador) {
		this.liberador = liberador;
	}
	
	public void setObsLiberador(String obsLiberacao) {
		this.obsLiberador = obsLiberacao;
	}
	
	public void setPendente(boolean pendente) {
		this.pendente = pendente;
	}

	public void setPermiteEditarLiberador(boolean permiteEditarLiberador) {
		this.permiteEditarLiberador = permiteEditarLiberador;
	}
	
	public void setPermiteEditarVlrAtual(boolean permiteEditarVlrAtual) {
		this.permiteEditarVlrAtual = permiteEditarVlrAtual;
	}
	
	public void setPorcentagem(BigDecimal porcentagem) {
		this.porcentagem = porcentagem;
	}
	
	public void setPorcentagemAnterior(BigDecimal porcentagemAnterior) {
		this.porcentagemAnterior = porcentagemAnterior;
	}
	
	public void setSequenciaCascata(BigDecimal sequenciaCascata) {
		this.sequenciaCascata = sequenciaCascata;
	}
	
	public void setSolicitante(BigDecimal codusu) {
		this.solicitante = codusu;
	}
	
	public void setTipoEvento(String tipoEvento) {
		this.tipoEvento = tipoEvento;
	}

	public void setVlrAtual(BigDecimal vlr) {
		this.atual = vlr;
	}

	public void setVlrLiberado(BigDecimal vlrLiberado) {
		this.vlrLiberado = vlrLiberado;
	}

	public void setOrdem(BigDecimal ordem) {
		this.ordem = ordem;
	}

	/**
	 * For example, -150 gives sinal -1 and limite 150, and a later 200 gives sinal 1 and limite
	 * 200. The sign is rewritten on every call, and null counts as positive.
	 */
	public void setVlrLimite(BigDecimal limite) {
		if (limite != null && limite.doubleValue() < 0) {
			// Numeros negativos sao normalizados e o sinal eh guardado separadamente.
			sinal = -1;
			limite = limite.abs();
		} else {
			sinal = 1;
		}

		this.limite = limite;
		
		// Only the first non-null limit is captured: constructing with -150 sets limiteOriginal to
		// 150, and a later setVlrLimite(200) leaves it at 150.
		if (this.limiteOriginal == null){
			this.limiteOriginal = limite;
		}
	}

	public void setVlrSolicitadoAnterior(BigDecimal vlrSolicitadoAnterior) {
		this.vlrSolicitadoAnterior = vlrSolicitadoAnterior;
	}

	public void setVlrTotal(BigDecimal vlr) {
		this.total = vlr;
	}
	

	public boolean isLastUserCascata() {
		return lastUserCascata;
	}

	public void setLastUserCascata(boolean lastUserCascata) {
		this.lastUserCascata = lastUserCascata;
	}

	public boolean isAtualizaDescricao() {
		return atualizaDescricao;
	}

	public void setAtualizaDescricao(boolean atualizaDescricao) {
		this.atualizaDescricao = atualizaDescricao;
	}

	public BigDecimal getNucll() {
		return nucll;
	}

	public void setNucll(BigDecimal nucll) {
		this.nucll = nucll;
	}

	public boolean hasKeepCurrentValueOfExistingSolicitation() {
		return keepCurrentValueOfExistingSolicitation;
	}

	public void setKeepCurrentValueOfExistingSolicitation(boolean
			keepCurrentValueOfExistingSolicitation) {
		this.keepCurrentValueOfExistingSolicitation = keepCurrentValueOfExistingSolicitation;
	}

	public BigDecimal getNuRng() {
		return nuRng;
	}

	public void setNuRng(BigDecimal nuRng) {
		this.nuRng = nuRng;
	}

}
