/*
 * Computes a star rating from zero to five and a gold flag for each member of a team over the
 * current period. getMembros first resolves the period bounds for today, then lists the team's
 * members. For each member, getEstrelas loads weights, targets and green/blue thresholds, picks
 * the indicators that apply to the team, scores each one through proporcao against its target, and
 * maps the weighted mean to stars. proporcao also updates the tudoVerde and peloMenosUmAzul flags
 * as a side effect, and those flags decide the gold flag. Team-wide indices are cached in
 * indicesTimes so later members reuse them.
 */
package br.com.meldaria.modelcore.helper.scoreequipe;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreEquipeHelper {

	/**
	 * Indicator codes matched against the NUM column of the target and weight queries.
	 * listaIndicadores holds the codes injected into their IN clause, and leaves out the three SLA
	 * priority codes.
	 */
	private static final int INDICADOR_VOLTAS_TESTE = 2;
    private static final int INDICADOR_VOLTAS_VALIDACAO_DOC = 3;
	private static final int INDICADOR_ENTREGAS_TIME = 10;
	private static final int INDICADOR_ESTOURO_HORAS = 9;
	private static final int INDICADOR_EFICIENCIA_FILA = 6;
    private static final int INDICADOR_SLA_INTERNO_JAVA = 14;
    private static final int INDICADOR_SLA1 = 15;
    private static final int INDICADOR_SLA2 = 16;
    private static final int INDICADOR_SLA3 = 17;
    private static final int INDICADOR_DESEMPENHO_IND = 4;
    private static Collection<Integer> listaIndicadores = Arrays.asList(INDICADOR_VOLTAS_TESTE, INDICADOR_VOLTAS_VALIDACAO_DOC, INDICADOR_ENTREGAS_TIME, INDICADOR_ESTOURO_HORAS, INDICADOR_EFICIENCIA_FILA, INDICADOR_SLA_INTERNO_JAVA, INDICADOR_DESEMPENHO_IND);
    private static final String ENTRGAS_TIME = "entregasTime";
    private static final String EFICIENCIA_FILA = "eficienciaFila";
    private static final String SLA_INTERNO = "SLAInternoJava";
    /**
     * Weights start at one and keep their current value for any indicator the weight query returns
     * no row for.
     */
    private BigDecimal pesoEficienciaFila = BigDecimal.ONE;
	private BigDecimal pesoEntregasTime = BigDecimal.ONE;
	private BigDecimal pesoEstouroHoras = BigDecimal.ONE;
	private BigDecimal pesoSLAInternoJava = BigDecimal.ONE;
	private BigDecimal pesoVoltasValidacaoDocumentacao = BigDecimal.ONE;
	private BigDecimal pesoVoltasTeste = BigDecimal.ONE;
    private BigDecimal pesoProdutividadeIndividual = BigDecimal.ONE;

    /**
     * Targets start at zero. With a zero target, proporcao returns one for any positive index,
     * because a positive index is always above it.
     */
    private BigDecimal metaEficienciaFila = BigDecimal.ZERO;
    private BigDecimal metaEntregasTime = BigDecimal.ZERO;
    private BigDecimal metaEstouroHoras = BigDecimal.ZERO;
    private BigDecimal metaSLAInternoJava = BigDecimal.ZERO;
    private BigDecimal metaVoltasTeste = BigDecimal.ZERO;
    private BigDecimal metaVoltasValidacaoDocumentacao = BigDecimal.ZERO;
    private BigDecimal metaDesempenhoIndividual = BigDecimal.ZERO;
    /**
     * Per-priority SLA targets for codes 15 to 17, which getSLAInternoJava compares in row order.
     * A slot stays null until the target query returns its code.
     */
    private BigDecimal[] metasSLAInternoPrioridade = new BigDecimal[3];


    /**
     * For each list, carregaFarois adds the green threshold at index 0 and the blue threshold at
     * index 1.
     */
    private List<BigDecimal> faroisEficienciaFila = new ArrayList<BigDecimal>();
    private List<BigDecimal> faroisEntregasTime = new ArrayList<BigDecimal>();
    private List<BigDecimal> faroisEstouroHoras = new ArrayList<BigDecimal>();
    private List<BigDecimal> faroisSLAInternoJava = new ArrayList<BigDecimal>();
    private List<BigDecimal> faroisVoltasTeste = new ArrayList<BigDecimal>();
    private List<BigDecimal> faroisVoltasValidacaoDocumentao = new ArrayList<BigDecimal>();
    private List<BigDecimal> faroisDesempenhoIndividual = new ArrayList<BigDecimal>();

    private JdbcWrapper jdbc;
	/**
	 * Each query is loaded once in the constructor and rebound with named parameters on every use.
	 */
	private NativeSql queEntregasTime;
	private NativeSql queEstouroHoras;
	private NativeSql queMembrosTime;
	private NativeSql queMeta;
	private NativeSql quePeso;
    private NativeSql queEficienciaFilaJava;
    private NativeSql queSLAInternoJava;
    private NativeSql queVoltasValDoc;
    private NativeSql queEsforco;
    private NativeSql queDatas;
    private NativeSql queDesempenhoIndividual;
    private NativeSql queFarois;

    /**
     * dataAtual is today with the time of day dropped. dataini and datafim are the period bounds
     * set by getMembros and read by every indicator query, so getMembros must run before any score
     * is computed.
     */
    public Date dataAtual;
	public Date dataini;
    public Date datafim;
    /**
     * Team-wide indices keyed by ENTRGAS_TIME, EFICIENCIA_FILA or SLA_INTERNO. Each is computed
     * for the first member that needs it and reused for the rest, and nothing in this class clears
     * the map.
     */
    private Map<String,BigDecimal> indicesTimes;
    /**
     * Used as both the scale and the rounding mode in divide. ROUND_CEILING equals 2, so quotients
     * keep two decimals rounded up; for example, 1/3 gives 0.34.
     */
    private static final int ROUNDING_MODE = BigDecimal.ROUND_CEILING;
    /**
     * Both flags are reset for each member in getEstrelas and updated by every proporcao call.
     * memberGold ends up true only when no index fell below its green threshold and at least one
     * index rose above its blue threshold.
     */
    private boolean tudoVerde;
    private boolean peloMenosUmAzul;

    public ScoreEquipeHelper(JdbcWrapper jdbc) throws Exception {
    	this.jdbc = jdbc;
    	this.indicesTimes = new HashMap<String,BigDecimal>();
        Calendar c = new GregorianCalendar();
        c.setTime(TimeUtils.getNow());
        // Formatting to dd/MM/yyyy and parsing the result back drops the time of day.
        this.dataAtual = StringUtils.toDate(new SimpleDateFormat("dd/MM/yyyy").format(c.getTime()));

        // Every SQL text is loaded as a resource relative to this class, and any loadSql failure
        // propagates out of the constructor.
        queMembrosTime = new NativeSql(jdbc);
        queMembrosTime.loadSql(getClass(), "ScoreEquipeSPBean_queMembrosTime.sql");
    	quePeso = new NativeSql(jdbc);
        quePeso.loadSql(getClass(), "ScoreEquipeSPBean_quePeso.sql");
    	queMeta = new NativeSql(jdbc);
        queMeta.loadSql(getClass(), "ScoreEquipeSPBean_queMeta.sql");
    	queEntregasTime = new NativeSql(jdbc);
        queEntregasTime.loadSql(getClass(), "ScoreEquipeSPBean_queEntregasTime.sql");
        queVoltasValDoc = new NativeSql(jdbc);
        queVoltasValDoc.loadSql(getClass(), "ScoreEquipeSPBean_queVoltasValidacaoDocumentacao.sql");
        queEficienciaFilaJava = new NativeSql(jdbc);
        queEficienciaFilaJava.loadSql(getClass(), "ScoreEquipeSPBean_queEficienciaFilaJava.sql");
        queEstouroHoras = new NativeSql(jdbc);
        queEstouroHoras.loadSql(getClass(), "ScoreEquipeSPBean_queEstouroHoras.sql");
        queSLAInternoJava = new NativeSql(jdbc);
        queSLAInternoJava.loadSql(getClass(), "ScoreEquipeSPBean_queSLAInternoJava.sql");
        queEsforco = new NativeSql(jdbc);
        queEsforco.loadSql(getClass(), "ScoreEquipeSPBean_queTempoGastoBateVolta.sql");
        queDatas = new NativeSql(jdbc);
        queDatas.loadSql(getClass(), "ScoreEquipeSPBean_queDatas.sql");
        queDesempenhoIndividual = new NativeSql(jdbc);
        queDesempenhoIndividual.loadSql(getClass(), "ScoreEquipeSPBean_queDesempenhoIndividual.sql");
        queFarois = new NativeSql(jdbc);
        queFarois.loadSql(getClass(), "ScoreEquipeSPBean_queFarois.sql");
    }

    public List<ScoreEquipe> getMembros(String timeID) throws Exception {
    	// Looks up the period that contains today. If no row comes back, dataini and datafim keep
    	// their previous values, which are null on the first call.
    	queDatas.setNamedParameter("DATA", dataAtual);
        ResultSet rsQuery = queDatas.executeQuery();
    	if (rsQuery.next()) {
    		dataini = rsQuery.getDate("DATAINI");
    		datafim = rsQuery.getDate("DATAFIM");
    	}
        
        queMembrosTime.setNamedParameter("TIME", timeID);
        queMembrosTime.setNamedParameter("PDATAINI", dataini);
        queMembrosTime.setNamedParameter("PDATAFIM", datafim);
        rsQuery = queMembrosTime.executeQuery();
        List<ScoreEquipe> membros = new ArrayList<ScoreEquipe>();
		while (rsQuery.next()) {
			int codUsu = rsQuery.getInt("CODUSU");
			// getEstrelas must run before memberGold is set below, because it resets and then
			// updates the flags that memberGold reads for this same member.
			int numEstrelas = getEstrelas(timeID, codUsu, rsQuery.getString("FUNCAO"));
			ScoreEquipe scoreEquipe = new ScoreEquipe();
			scoreEquipe.numSprint = rsQuery.getInt("NUMSPRINT");
			scoreEquipe.codUsu = codUsu;
			scoreEquipe.time = timeID;
			scoreEquipe.nomeUsu = rsQuery.getString("NOME"); 
			scoreEquipe.apelido = rsQuery.getString("APELIDO"); 
			scoreEquipe.numEstrelas = numEstrelas;
    		scoreEquipe.memberGold = tudoVerde && peloMenosUmAzul;
			membros.add(scoreEquipe);
		}
        return membros;
    }
    
	/**
	 * Builds a weighted mean of the indicator scores that apply to the team, divides it by the sum
	 * of the weights used, and converts the result to 0–5 stars. Team-wide scores are computed
	 * only once through indicesTimes, while per-user scores are queried again for each member.
	 */
	private int getEstrelas(String timeID, int codUsu, String funcao) throws Exception {
		BigDecimal mediaGeral = BigDecimal.ZERO;
		tudoVerde = true;
		peloMenosUmAzul = false;
		
		// Weights, targets and thresholds are reloaded for every member, before any indicator is
		// scored, since proporcao reads the targets and thresholds.
		carregaPesos();
		carregaMetas();
		carregaFarois();
		BigDecimal mediaPonderada = BigDecimal.ZERO;
		BigDecimal totalPesos = BigDecimal.ZERO;

		// Teams A, B, C and PQI, in any letter case, combine getEntregasTime, getEstouroHoras and
		// one role-dependent indicator. Team K combines getDesempenhoIndividual,
		// getEficienciaFilaJava and getSLAInternoJava. Every other team combines getConformidade
		// and getEstouroHoras.
		if (!"A".equalsIgnoreCase(timeID) && !"B".equalsIgnoreCase(timeID)
				&& !"C".equalsIgnoreCase(timeID) && !"PQI".equalsIgnoreCase(timeID)) {
			
        	if ("K".equalsIgnoreCase(timeID)) {
                // time K
                totalPesos = pesoEficienciaFila.add(pesoSLAInternoJava).add(pesoProdutividadeIndividual);

            	mediaPonderada = mediaPonderada.add(getDesempenhoIndividual(codUsu, funcao).multiply(pesoProdutividadeIndividual));

            	// Queue efficiency and internal SLA are computed without a user parameter, so they
            	// are cached and shared by all members.
            	if (!this.indicesTimes.containsKey(EFICIENCIA_FILA)) {
            		this.indicesTimes.put(EFICIENCIA_FILA, getEficienciaFilaJava());
            	}
            	mediaPonderada = mediaPonderada.add(this.indicesTimes.get(EFICIENCIA_FILA).multiply(pesoEficienciaFila));
            	if (!this.indicesTimes.containsKey(SLA_INTERNO)) {
            		this.indicesTimes.put(SLA_INTERNO, getSLAInternoJava());
            	}
            	mediaPonderada = mediaPonderada.add(this.indicesTimes.get(SLA_INTERNO).multiply(pesoSLAInternoJava));
            } else {
    			totalPesos = pesoVoltasTeste.add(pesoEstouroHoras);
            	
                // demais times
            	mediaPonderada = mediaPonderada.add(getConformidade(codUsu).multiply(pesoVoltasTeste));
            	mediaPonderada = mediaPonderada.add(getEstouroHoras(codUsu).multiply(pesoEstouroHoras));
            }
		} else {

			totalPesos = pesoEntregasTime.add(pesoEstouroHoras);
			
        	if (!this.indicesTimes.containsKey(ENTRGAS_TIME)) {
        		this.indicesTimes.put(ENTRGAS_TIME, getEntregasTime(timeID));
        	}
        	mediaPonderada = this.indicesTimes.get(ENTRGAS_TIME).multiply(pesoEntregasTime);

			mediaPonderada = mediaPonderada.add(getEstouroHoras(codUsu).multiply(pesoEstouroHoras));

			// The condition holds when funcao occurs within "D", for example "D" itself, and then
			// getConformidade is added with pesoVoltasTeste. Any other role gets
			// getVoltasValidacaoDocumentacao instead. A null funcao makes indexOf throw
			// NullPointerException.
			if ("D".indexOf(funcao) > -1) {
				totalPesos = totalPesos.add(pesoVoltasTeste);
				mediaPonderada = mediaPonderada.add(getConformidade(codUsu).multiply(pesoVoltasTeste));
			} else {
				totalPesos = totalPesos.add(pesoVoltasValidacaoDocumentacao);
				mediaPonderada = mediaPonderada.add(getVoltasValidacaoDocumentacao(codUsu).multiply(pesoVoltasValidacaoDocumentacao));
			}
		}

    	BigDecimal divisor = totalPesos;
    	// Example: weights of 2, 1 and 1 with scores of 1.00, 0.50 and 0.70 give 3.20 / 4 = 0.80,
    	// which is four stars. A total weight of zero makes divide throw ArithmeticException.
    	mediaGeral = mediaPonderada.divide(divisor, ROUNDING_MODE, ROUNDING_MODE);

		// Each 0.2 step adds one star: below 0.2 gives zero stars, and 1.00 or more gives five.
		// The comparisons are made on doubleValue.
		if (mediaGeral.doubleValue() == 0.0 || mediaGeral.doubleValue() < 0.2) {
			return 0;
		} else if (mediaGeral.doubleValue() >= 0.2 && mediaGeral.doubleValue() < 0.4) {
			return 1;
		} else if (mediaGeral.doubleValue() >= 0.4 && mediaGeral.doubleValue() < 0.6) {
			return 2;
		} else if (mediaGeral.doubleValue() >= 0.6 && mediaGeral.doubleValue() < 0.8) {
			return 3;
		} else if (mediaGeral.doubleValue() >= 0.8  && mediaGeral.doubleValue() < 1) {
			return 4;
		} else {
			return 5;
		}
	}
	
	/**
	 * Turns an index into a score from 0 to 1 relative to the target, and records threshold hits
	 * in the member flags. Any index that reaches proporcao, including a default, can change those
	 * flags.
	 */
	private BigDecimal proporcao(BigDecimal indicador, BigDecimal meta, BigDecimal farolVerde, BigDecimal farolAzul) {
		if (indicador.compareTo(farolVerde) < 0) {
			tudoVerde = false;
		}
		if (indicador.compareTo(farolAzul) > 0) {
			peloMenosUmAzul = true;
		}
		if (indicador.compareTo(meta) > 0) {
    		return BigDecimal.ONE; // se se superar a meta, a pontuacao 'maxima'
    	}
		else if (indicador.compareTo(BigDecimal.ZERO) > 0) {
			// For example, an index of 0.45 against a target of 0.90 gives 0.50. An index equal to
			// the target also lands here and yields 1.00.
			return indicador.divide(meta, ROUNDING_MODE, ROUNDING_MODE); 
		}
		return BigDecimal.ZERO; // se o indice for <= ZERO, retorna ZERO;
	}

	private void carregaFarois() throws Exception {
        queFarois.setNamedParameter("DATAINI", dataini);
        queFarois.setNamedParameter("DATAFIM", datafim);
        ResultSet rsQueFarois = queFarois.executeQuery();
        
        // Only the first row is read. If there is none, the lists stay empty and the get(0) calls
        // in the indicator methods throw IndexOutOfBoundsException.
        if (rsQueFarois.next()) {
			this.faroisEntregasTime.add(rsQueFarois.getBigDecimal("VERDE1"));
			this.faroisVoltasTeste.add(rsQueFarois.getBigDecimal("VERDE2"));
			this.faroisEstouroHoras.add(rsQueFarois.getBigDecimal("VERDE3"));
			this.faroisDesempenhoIndividual.add(rsQueFarois.getBigDecimal("VERDE4"));
			this.faroisEficienciaFila.add(rsQueFarois.getBigDecimal("VERDE5"));
			this.faroisVoltasValidacaoDocumentao.add(rsQueFarois.getBigDecimal("VERDE6"));
			this.faroisSLAInternoJava.add(rsQueFarois.getBigDecimal("VERDE7"));

			this.faroisEntregasTime.add(rsQueFarois.getBigDecimal("AZUL1"));
			this.faroisVoltasTeste.add(rsQueFarois.getBigDecimal("AZUL2"));
			this.faroisEstouroHoras.add(rsQueFarois.getBigDecimal("AZUL3"));
			this.faroisDesempenhoIndividual.add(rsQueFarois.getBigDecimal("AZUL4"));
			this.faroisEficienciaFila.add(rsQueFarois.getBigDecimal("AZUL5"));
			this.faroisVoltasValidacaoDocumentao.add(rsQueFarois.getBigDecimal("AZUL6"));
			this.faroisSLAInternoJava.add(rsQueFarois.getBigDecimal("AZUL7"));
        }
	}
	
	private void carregaMetas() throws Exception {
        queMeta.setNamedParameter("PERIODOFIN", datafim);
        StringUtils.replaceString("/*INDICADORES*/", SQLUtils.buildINClauseByValues("META.NUM", listaIndicadores), queMeta.getSqlBuf(), true);
        ResultSet rsQueMeta = queMeta.executeQuery();
        
        BigDecimal meta = BigDecimal.ZERO;
        // Each row's NUM selects which target field to set. Codes that are not listed are ignored,
        // and when a code appears in several rows the last row's value wins.
        while (rsQueMeta.next()) {
        	meta = rsQueMeta.getBigDecimal("META");
        	int nroIndicador = rsQueMeta.getInt("NUM");
    		if (INDICADOR_EFICIENCIA_FILA == nroIndicador) {
    			metaEficienciaFila = meta;
    		} else if (INDICADOR_ENTREGAS_TIME == nroIndicador) {
    			metaEntregasTime = meta;
    		} else if (INDICADOR_ESTOURO_HORAS == nroIndicador) {
    			metaEstouroHoras = meta;
    		} else if (INDICADOR_VOLTAS_TESTE == nroIndicador) {
    			metaVoltasTeste = meta;
    		} else if (INDICADOR_VOLTAS_VALIDACAO_DOC == nroIndicador) {
    			metaVoltasValidacaoDocumentacao = meta;
            } else if (INDICADOR_SLA_INTERNO_JAVA == nroIndicador) {
                metaSLAInternoJava = meta;
            } else if (INDICADOR_DESEMPENHO_IND == nroIndicador) {
                metaDesempenhoIndividual = meta;
            } else if (INDICADOR_SLA1 == nroIndicador) {
                metasSLAInternoPrioridade[0] = meta;
            } else if (INDICADOR_SLA2 == nroIndicador) {
                metasSLAInternoPrioridade[1] = meta;
            } else if (INDICADOR_SLA3 == nroIndicador) {
                metasSLAInternoPrioridade[2] = meta;
            }
        }
	}

	private void carregaPesos() throws Exception {
        quePeso.setNamedParameter("PERIODOFIN", datafim);
   		// Same placeholder substitution as for the targets, but on PESO.NUM.
   		StringUtils.replaceString("/*INDICADORES*/", SQLUtils.buildINClauseByValues("PESO.NUM", listaIndicadores), quePeso.getSqlBuf(), true);
        ResultSet rsQuePeso= quePeso.executeQuery();

        BigDecimal peso = BigDecimal.ONE;
        while (rsQuePeso.next()) {
        	peso = rsQuePeso.getBigDecimal("PESO");
        	int nroIndicador = rsQuePeso.getInt("NUM");
    		if (INDICADOR_EFICIENCIA_FILA == nroIndicador) {
    			pesoEficienciaFila = peso;
    		} else if (INDICADOR_ENTREGAS_TIME == nroIndicador) {
    			pesoEntregasTime = peso;
    		} else if (INDICADOR_ESTOURO_HORAS == nroIndicador) {
    			pesoEstouroHoras = peso;
    		} else if (INDICADOR_VOLTAS_TESTE == nroIndicador) {
    			pesoVoltasTeste = peso;
    		} else if (INDICADOR_VOLTAS_VALIDACAO_DOC == nroIndicador) {
    			pesoVoltasValidacaoDocumentacao = peso;
            } else if (INDICADOR_SLA_INTERNO_JAVA == nroIndicador) {
                pesoSLAInternoJava = peso;
            } else if (INDICADOR_DESEMPENHO_IND == nroIndicador) {
                pesoProdutividadeIndividual = peso;
            }
        }
	}

	/**
	 * Reads the team-level PERC as of the period end. With no row the index stays zero, which
	 * scores zero and clears tudoVerde whenever the green threshold is positive.
	 */
	private BigDecimal getEntregasTime(String time) throws Exception {
        queEntregasTime.setNamedParameter("TIME", time);
        queEntregasTime.setNamedParameter("PERIODOFIN", datafim);
        ResultSet rsQueEntregasTime = queEntregasTime.executeQuery();
        BigDecimal score = BigDecimal.ZERO;
        if (rsQueEntregasTime.next()) {
        	score = rsQueEntregasTime.getBigDecimal("PERC");
        }
        return proporcao(score, metaEntregasTime, faroisEntregasTime.get(0), faroisEntregasTime.get(1));
	}

	/**
	 * Reads the user's PERC as of the period end. When no row comes back, the index defaults to
	 * one before it is scored.
	 */
	private BigDecimal getVoltasValidacaoDocumentacao(int  codUsu) throws Exception {
        queVoltasValDoc.setNamedParameter("CODUSU", codUsu);
        queVoltasValDoc.setNamedParameter("PERIODOFIN", datafim);
        ResultSet rsQueVoltasValDoc = queVoltasValDoc.executeQuery();
        BigDecimal score = BigDecimal.ONE;
        if (rsQueVoltasValDoc.next()) {
        	score = rsQueVoltasValDoc.getBigDecimal("PERC");
        }
        return proporcao(score, metaVoltasValidacaoDocumentacao, faroisVoltasValidacaoDocumentao.get(0), faroisEntregasTime.get(1));
	}

	/**
	 * Reads MEDIA_DIA for the user and role within the period, defaulting to one when there is no
	 * row.
	 */
	private BigDecimal getDesempenhoIndividual(int  codUsu, String funcao) throws Exception {
        queDesempenhoIndividual.setNamedParameter("CODUSU", codUsu);
        queDesempenhoIndividual.setNamedParameter("PERIODOINI", dataini);
        queDesempenhoIndividual.setNamedParameter("PERIODOFIN", datafim);
        queDesempenhoIndividual.setNamedParameter("FUNCAO", funcao);

        ResultSet rsQueDesempenhoIndividual = queDesempenhoIndividual.executeQuery();
        BigDecimal score = BigDecimal.ONE;
        if (rsQueDesempenhoIndividual.next()) {
        	score = rsQueDesempenhoIndividual.getBigDecimal("MEDIA_DIA");
        }
        return proporcao(score, metaDesempenhoIndividual, faroisDesempenhoIndividual.get(0), faroisEntregasTime.get(1));
	}
	
	/**
	 * Reads FCONFORMIDADE for the user within the period, defaulting to one when there is no row,
	 * and scores it against metaVoltasTeste.
	 */
	private BigDecimal getConformidade(int codUsu) throws Exception {
        queEsforco.setNamedParameter("CODUSU", codUsu);
        queEsforco.setNamedParameter("PERIODOINI", dataini);
        queEsforco.setNamedParameter("PERIODOFIN", datafim);
        ResultSet rsQueEsforco = queEsforco.executeQuery();
        BigDecimal conformidade = BigDecimal.ONE;
		if (rsQueEsforco.next()) {
			conformidade = rsQueEsforco.getBigDecimal("FCONFORMIDADE");
		}
		return proporcao(conformidade, metaVoltasTeste, faroisVoltasTeste.get(0), faroisEntregasTime.get(1));
	}

	/**
	 * Reads EFICFILA for the whole period without a user filter, defaulting to zero when there is
	 * no row.
	 */
	private BigDecimal getEficienciaFilaJava() throws Exception {
    	BigDecimal scoreParcial = BigDecimal.ZERO;

    	queEficienciaFilaJava.setNamedParameter("PERIODOINI", dataini);
        queEficienciaFilaJava.setNamedParameter("PERIODOFIN", datafim);
        ResultSet rsQueEficienciaFilaJava = queEficienciaFilaJava.executeQuery();

		if (rsQueEficienciaFilaJava.next()) {
			scoreParcial = rsQueEficienciaFilaJava.getBigDecimal("EFICFILA");
		}
		return proporcao(scoreParcial, metaEficienciaFila, faroisEficienciaFila.get(0), faroisEntregasTime.get(1));			
	}

	/**
	 * Reads the user's PERC within the period, defaulting to one when there is no row, and scores
	 * it against metaEstouroHoras.
	 */
	private BigDecimal getEstouroHoras(Integer codUsu) throws Exception {
        queEstouroHoras.setNamedParameter("CODUSU", codUsu);
        queEstouroHoras.setNamedParameter("PERIODOINI", dataini);
        queEstouroHoras.setNamedParameter("PERIODOFIN", datafim);
        ResultSet rsQueEstouroHoras = queEstouroHoras.executeQuery();
        BigDecimal perc = BigDecimal.ONE;
        if (rsQueEstouroHoras.next()) {
        	perc = rsQueEstouroHoras.getBigDecimal("PERC");
        }
		return proporcao(perc, metaEstouroHoras, faroisEstouroHoras.get(0), faroisEntregasTime.get(1));
	}
	
	/**
	 * Result holder filled by getMembros. Its fields are package-private and have no accessors.
	 */
	public static class ScoreEquipe {
		int codUsu;
		int numSprint;
		int numEstrelas;
		String time;
		String nomeUsu;
		String apelido;
		boolean memberGold;
	}

    /**
     * Scores up to three priority rows against metasSLAInternoPrioridade, giving earlier rows more
     * weight, and normalizes the total by the maximum of 6.
     */
    private BigDecimal getSLAInternoJava() throws Exception {
        queSLAInternoJava.setNamedParameter("PERIODOINI", dataini);
        queSLAInternoJava.setNamedParameter("PERIODOFIN", datafim);

    	ResultSet rsQueSLAInternoJava = queSLAInternoJava.executeQuery();
        BigDecimal mediaHoras = BigDecimal.ZERO;
        BigDecimal mediaHorasCumpridas = BigDecimal.ZERO;
    	int i = 0;
    	int peso = 3;
    	while (rsQueSLAInternoJava.next()) {
    		mediaHorasCumpridas = rsQueSLAInternoJava.getBigDecimal("MEDIA");
    		// A compareTo result below 1 means the average is at or under the target, which counts
    		// as met. The first row adds 3 when met, the second adds 2 and the third adds 1.
    		mediaHoras = mediaHoras.add(mediaHorasCumpridas.compareTo(metasSLAInternoPrioridade[i]) < 1 ? (new BigDecimal(peso)) : BigDecimal.ZERO);
    		i++;
    		peso--;
    	}
    	// Example: if the first and third rows are met, 4 / 6 is taken at two decimals, which is
    	// about 0.67, before it is compared with metaSLAInternoJava.
    	BigDecimal percOsCumpriuSLA = BigDecimalUtil.divide(mediaHoras, new BigDecimal(6), 2);
		return proporcao(percOsCumpriuSLA, metaSLAInternoJava, faroisSLAInternoJava.get(0), faroisEntregasTime.get(1));
    }
}
