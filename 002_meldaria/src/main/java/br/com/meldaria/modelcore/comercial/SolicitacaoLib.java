/*
 * Holds the data of one release request (key, partner, request time, requested and limit values,
 * note number, requesting user) and exposes it as display strings. Values are formatted with
 * Brazilian number symbols and dd/MM/yyyy patterns. The request time arrives as text and is parsed
 * once in the constructor. evento() opens its own session to look up the description of the event
 * code in the key.
 */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.eventos.liberacao.EventosLiberacao;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SolicitacaoLib {
    /**
     * The only field not declared final; every other field is fixed by the constructor.
     */
    protected ChavePrimaria cpChave;
    protected final BigDecimal bgCodParc;
    protected final String sParc;
    protected final Date dDhSolic;
    protected final BigDecimal bdSolic;
    protected final BigDecimal bdLim;
    protected final BigDecimal numNota;
    protected final String observacao;
    protected final BigDecimal codUsuSolicit;
    protected final String nomeUsuSolicit;

    /**
     * Immutable composite key of the release entry; the nuChave and evento values are read by the
     * methods below.
     */
    public static class ChavePrimaria {
        public final BigDecimal nuChave;
        public final BigDecimal nucll;
        public final BigDecimal sequencia;
        public final BigDecimal seqCascata;
        public final Integer evento;
        public final String tabela;

        public ChavePrimaria(BigDecimal bgNuChave, BigDecimal bgNucll, BigDecimal bgSequencia, BigDecimal bgSeqCascata, Integer iEvento, String sTabela) {
            nuChave = bgNuChave;
            nucll = bgNucll;
            sequencia = bgSequencia;
            seqCascata = bgSeqCascata;
            evento = iEvento;
            tabela = sTabela;
        }

    }

   /**
    * Uses pt-BR symbols, so 1234.5 is shown as "1.234,50".
    */
   protected final DecimalFormat dfValFormat = new DecimalFormat("###,##0.00", DecimalFormatSymbols.getInstance(new Locale("pt", "BR")));
   protected final SimpleDateFormat dfDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
   protected final SimpleDateFormat dfShortDateFormat = new SimpleDateFormat("dd/MM/yyyy");
    /**
     * Used only to parse the request time passed to the constructor.
     */
    protected final SimpleDateFormat dfISOFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

    public SolicitacaoLib(ChavePrimaria chave, BigDecimal codParc, String parc, String dhSolic, BigDecimal valSolic, BigDecimal valLimite,
                                   BigDecimal numNota, String observacao, BigDecimal codUsuSolicit, String nomeUsuSolicit){
        cpChave = chave;
        bgCodParc = codParc;
        sParc = parc;
        Date dsol;
        try {
            // Text that cannot be parsed leaves the request date as null.
            dsol = dfISOFormat.parse(dhSolic);
        } catch (ParseException e) {
            dsol = null;  
        }
        dDhSolic = dsol;
        bdSolic = valSolic;
        bdLim = valLimite;
        this.observacao = observacao;
        this.numNota = numNota;
        this.codUsuSolicit = codUsuSolicit;
        this.nomeUsuSolicit = nomeUsuSolicit;
    }


    public ChavePrimaria chave() {
        return cpChave;
    }

    public BigDecimal getNumNota() {
        return numNota;
    }

    public BigDecimal getNroUnico() {
        return cpChave.nuChave;
	}

    /**
     * Opens a session and a JDBC session just for this lookup, and closes both in finally. On any
     * exception the stack trace is printed and null is returned.
     */
    public String evento() {
        String descricao = null;
        JapeSession.SessionHandle hnd = null; 
        JdbcWrapper jdbc = null;
        try {
                hnd = JapeSession.open(); 
				EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade(); 
				jdbc = dwfEntityFacade.getJdbcWrapper();
				jdbc.openSession();
              descricao = EventosLiberacao.getDescricao(cpChave.evento.intValue(), jdbc);
        } catch (Exception e) {
            e.printStackTrace();
            return descricao;
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
        return descricao;
    }

    public String parceiro() {return sParc;}


    public String codParceiro() {
        // toPlainString renders the code without exponent notation.
        return bgCodParc.toPlainString();
	}

    public String dhSolicit() {
        return dfDateFormat.format(dDhSolic);
    }

    public String dhSolicitShort() {
        return dfShortDateFormat.format(dDhSolic);
    }

    public String valSolicit() {
        return dfValFormat.format(bdSolic);
    }

    public String valLimite() {
        return dfValFormat.format(bdLim);
    }

    public BigDecimal valSolicitBigDecimal() { return bdSolic; }

    public String getObservacao() { return observacao; }

    public String getCodUsuSolicit() { return codUsuSolicit.toPlainString(); }

    public String getNomeUsuSolicit() { return nomeUsuSolicit; }
}
