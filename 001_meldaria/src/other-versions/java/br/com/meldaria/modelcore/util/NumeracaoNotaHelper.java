/*
 * Assigns, validates and tracks fiscal note numbers against the ControleNumeracao counter rows.
 * buscaTGFNUM resolves which counter row applies to a note, optionally locking it. gerarNumero
 * reads that row and picks the next free number, either locally by scanning existing notes or
 * through the STP_NUMERAR_NOTA2 procedure, and then writes the new ULTCOD back. numerarNota is the
 * entry point that builds ParamNota from a note and its operation type. Warnings about a
 * running-out or expiring book, and duplicate-number notices, accumulate in the per-instance
 * mensagens collection for the caller to read afterwards.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.DatabaseStats;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.comercial.EstoqueBusinessException;
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class NumeracaoNotaHelper {
	/**
	 * Maps a one-letter numbering base to the ARQUIVO key of its counter row. It is filled once in
	 * the static block and only read by getchaveNumeracao.
	 */
	private static Map chavesNumeracao = new HashMap();
	/**
	 * Number of days back from today that bounds the duplicate-number search, passed to the note
	 * queries as DTINI after the time of day is cleared.
	 */
	private static final int DIAS_VALIDAR_REPETICAO_NUMERO_NF = 730;

	/**
	 * Warnings gathered by gerarNumero and validarNumeracao. The shown methods only ever add to
	 * it, so warnings from every call on the same helper pile up.
	 */
	private Collection mensagens = new ArrayList();

	static {
		chavesNumeracao.put("P", "PEDVEN");
		chavesNumeracao.put("V", "VENDA");
		chavesNumeracao.put("T", "TOP");
		chavesNumeracao.put("Q", "REQUIS");
		chavesNumeracao.put("D", "DEVVEN");
		chavesNumeracao.put("L", "LOTEPRODUC");
		chavesNumeracao.put("O", "PEDCOM");
		chavesNumeracao.put("C", "COMPRA");
		chavesNumeracao.put("E", "DEVCOM");
		chavesNumeracao.put("S", "SEMNUM");
		chavesNumeracao.put("I", "IMP-");
		chavesNumeracao.put("A", "DAV");
	}

	/**
	 * Locking overload: it always requests the counter row for update.
	 */
	public DynamicVO buscaTGFNUM(ParamNota paramNota, BigDecimal codUsu, JdbcWrapper jdbc)
			throws Exception {
		return buscaTGFNUM(paramNota, codUsu, jdbc, true);
	}

	/**
	 * Finds the counter row for a note. First it derives ARQUIVO from the base, then it adjusts
	 * company and series from the numbering type, then it queries ControleNumeracao. With
	 * forUpdate set, the entity is registered for pessimistic locking and the finder selects for
	 * update, so concurrent numbering of the same key waits here. The method throws a business
	 * error if no row matches.
	 */
	public DynamicVO buscaTGFNUM(ParamNota paramNota, BigDecimal codUsu, JdbcWrapper jdbc,
			boolean forUpdate) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        if(forUpdate) {
        	JapeSession.getCurrentSession().addPessimisticLockEntity("mge-dwf@ControleNumeracao");
        }
		BigDecimal codEmp = paramNota.codEmp;
		String serie = paramNota.serie;
		String tipoNumeracao = paramNota.tipoNumeracao;
		String arquivo = null;

		// Base T uses a counter per operation type, for example codTop 1100 gives ARQUIVO
		// "TOP-1100".
		if ("T".equals(paramNota.base)) {
			arquivo = "TOP-".concat(String.valueOf(paramNota.codTop));
		} else if ("I".equals(paramNota.base)) {
			PreparedStatement ps = jdbc
					.getPreparedStatementForSearch("SELECT MIN(ARQUIVO) FROM TSIUFI " + "WHERE"
							+ " CODUSU = ? AND CODTIPOPER = ?");
			ps.setBigDecimal(1, codUsu);
			ps.setBigDecimal(2, paramNota.codTop);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				arquivo = rs.getString(1);
			}
			if (StringUtils.getEmptyAsNull(arquivo) == null) {
				throw SKError.registry(TSLevel.ERROR, "CORE_E02246", new IllegalStateException(
						"Não foi encontrada chave de " + "numeração para USUARIO = " + codUsu + " e TOP = " + paramNota.codTop));
			}
		} else {
			// Every other base goes through the static map, and an unknown letter throws there.
			arquivo = getchaveNumeracao(paramNota.base);
		}
		// Types Z and M share numbering with the head company when the company has CODEMPMATRIZ
		// above zero. After that they behave as S (by series) and F (by company).
		if ("Z-M".indexOf(tipoNumeracao) > -1) {
			DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa",
					new Object[] { codEmp });
			if (empVO.asInt("CODEMPMATRIZ") > 0) {
				codEmp = empVO.asBigDecimal("CODEMPMATRIZ");
			}

			if ("Z".equals(tipoNumeracao)) {
				tipoNumeracao = "S";
			} else if ("M".equals(tipoNumeracao)) {
				tipoNumeracao = "F";
			}
		}

		// The series takes part in the key only for type S with a non-empty series. Every other
		// case uses a single blank, which matches nullValue(SERIE,' ') in the finder.
		if ("S".equals(tipoNumeracao) && StringUtils.getNullAsEmpty(serie).length() > 0) {
		} else {
			serie = " ";
		}

		if (serie == null) {
			serie = " ";
		}

		// Type U numbers across all companies, so the counter always lives under company 1.
		if ("U".equals(tipoNumeracao)) {
			codEmp = BigDecimal.ONE;
		}

		FinderWrapper finderControleNumeracao = new FinderWrapper("ControleNumeracao",
				"this.ARQUIVO = ? AND this.CODEMP = ? AND nullValue(this.SERIE,' ') = ? AND (this.CODMODDOC = 0 OR CODMODDOC = ?)");
		// Rows with CODMODDOC 0 act as a fallback. Sorting descending puts the row for the
		// specific model first, so with codModDoc 55 and rows for 0 and 55 the 55 row is returned.
		finderControleNumeracao.setOrderBy("this.CODMODDOC DESC");
		finderControleNumeracao.setFinderArguments(new Object[] { arquivo, codEmp, serie, paramNota.codModDoc });
		finderControleNumeracao.setForUpdate(forUpdate);
		finderControleNumeracao.setMaxResults(-1);
		Collection c = dwfEntityFacade.findByDynamicFinderAsVO(finderControleNumeracao);
		if (c.isEmpty()) {
			StringBuffer msg = new StringBuffer();
			msg.append("Numeração não configurada.");
			msg.append("\nTop: ").append(paramNota.codTop);
			msg.append("\nEmpresa: ").append(codEmp);
			msg.append("\nSérie: ").append(serie);
			msg.append("\nCodModDoc = 0 ou ").append(paramNota.codModDoc);
			msg.append("\nVerifique no Cadastro de Tipo de Operação/Impressão/Controle de Numeração.");
			throw SKError.registry(TSLevel.ERROR, "CORE_E02247", new EstoqueBusinessException(msg.toString(), "WEST000024"));
		}

		return (DynamicVO) c.iterator().next();
	}

	/**
	 * Returns the note number to use. Manual base S and any caller-supplied number pass straight
	 * through. Otherwise the method reads the counter row, adds warnings, derives the next number
	 * and persists it as ULTCOD. When the procedure path is taken, the database computes the
	 * number instead.
	 */
	public BigDecimal gerarNumero(ParamNota paramNota, BigDecimal codUsu) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql notaSql = null;
		String statsKey = null;
		long start = System.currentTimeMillis();
		try {
			// Manual base: a zero number is an error, and any other value is accepted as is.
			if ("S".equals(paramNota.base)) {
				if (paramNota.numNota.intValue() == 0) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02248", new IllegalArgumentException(
							"Base de Numeração " + "da TOP " + paramNota.codTop
									+ " marcada para Manual e o número não foi informado."));
				} else {
					return paramNota.numNota;
				}
			}

			if (paramNota.numNota.intValue() != 0) {
				return paramNota.numNota;
			}

			boolean validarData = "S".equals(paramNota.validaData);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			DynamicVO tgfnumVO;
			boolean usarProcedure = false;
			
			// The procedure path can be switched off with the skw.use.procedure.tgfnum.numnota
			// system property. It applies only to bases V, P, T, O, C and E, without date
			// validation, when fiscal books are not updated and the note already has a NUNOTA.
			if (Boolean.valueOf(System.getProperty("skw.use.procedure.tgfnum.numnota", "true"))) {
				usarProcedure = ("V-P-T-O-C-E").indexOf(paramNota.base) > -1
						&& !validarData && !paramNota.atualizaLivros && paramNota.nuNota != null;
			}

			final boolean numNotaInformado = paramNota.numNota.intValue() != 0;
			// The procedure manages its own concurrency, so the counter row is locked only on the
			// local path.
			final boolean useLock = !usarProcedure && !numNotaInformado;

			tgfnumVO = buscaTGFNUM(paramNota, codUsu, jdbc, useLock);
			// The stats key is set only after the counter row is found, so the timing in the
			// finally block is recorded only for calls that got this far.
			statsKey = "Gerar numnota: ARQ=" + tgfnumVO.asString("ARQUIVO") + ", EMP="
					+ tgfnumVO.asInt("CODEMP") + ", SERIE=" + tgfnumVO.asString("SERIE");
			BigDecimal numero = BigDecimal.ZERO;
			BigDecimal ultNotaTalao = BigDecimal.ZERO;
			if (numNotaInformado) {
				numero = paramNota.numNota;
				ultNotaTalao = numero;
 			} else if (usarProcedure) {
				// The procedure timeout comes from sw.stp.keygen.timeout.secs and defaults to 120
				// seconds.
				final int timeout = Integer.parseInt(System.getProperty("sw.stp.keygen.timeout.secs", "120"));
				// Under dialect 0 the procedure runs on the current connection. Otherwise it runs
				// in an autonomous transaction with its own session, which that session closes
				// itself.
				if (jdbc.getDialect() == 0) {
					return callNumNotaProcedure(jdbc.getConnection(), tgfnumVO, paramNota, timeout);
				} else {
					return (BigDecimal)JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
						public Object run() throws Exception {
							JdbcWrapper jdbc = null;
							try {
								jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
								jdbc.openSession();
								return callNumNotaProcedure(jdbc.getConnection(), tgfnumVO, paramNota, timeout);
							} finally {
								JdbcWrapper.closeSession(jdbc);
							}
						}
					});
				}
			} else {
				// Local path: ULTNOTATALAO is the last number of the book. A negative value marks
				// a book that restarts at 1 once it is exhausted.
				ultNotaTalao = tgfnumVO.asBigDecimalOrZero("ULTNOTATALAO");
				// A zero limit, or a negative one without date validation, becomes 999999999, so
				// the book has effectively no end.
				if ((ultNotaTalao.intValue() == 0) || (ultNotaTalao.intValue() < 0 && !validarData)) {
					ultNotaTalao = BigDecimalUtil.valueOf(999999999L);
				}
				// With date validation and a positive limit, the number starts at 1 and is
				// recomputed later from the highest number found by the query.
				if (validarData && ultNotaTalao.intValue() > 0) {
					numero = BigDecimal.ONE;
				} else {
					numero = tgfnumVO.asBigDecimalOrZero("ULTCOD").add(BigDecimal.ONE);
				}
			}

            //aviso de talão de notas acabando
			if (numero.intValue() != 0 && numero.intValue() > (ultNotaTalao.abs().intValue() - tgfnumVO.asInt("QTDAVISO"))) {
				mensagens.add("'O Talão de notas está acabando. Resta(m) " + (ultNotaTalao.abs().intValue() - numero.intValue()) + " nota(s).");
			}

			//validar dias para vencimento
			if (tgfnumVO.asInt("DIASAVISO") > 0 && tgfnumVO.asTimestamp("DTVAL") != null) {
				int diasAviso = TimeUtils.getDifference(tgfnumVO.asTimestamp("DTVAL"), new Timestamp(System.currentTimeMillis()), false);
				if (diasAviso < 0) {//já acabou
					mensagens.add("A validade do Talão de notas já acabou.");
                }else if (diasAviso <= tgfnumVO.asInt("DIASAVISO")) {//dentro dos dias de aviso
                	mensagens.add("A validade do Talão de notas está acabando. Resta(m) " + Math.abs(diasAviso) +" Dia(s).");
                }
            }
			boolean notaSqlEmpty = true;
			int numNota = Integer.MIN_VALUE;
			
			// A negative limit means wrap-around. With a limit of -500, a next number of 501
			// resets to 1, and no existing-note search is made.
			if (ultNotaTalao.intValue() < 0) {
				if (numero.intValue() > ultNotaTalao.abs().intValue()) {
					numero = BigDecimal.ONE;
				}				
			} else if (!"I".equals(paramNota.base)) {
				notaSql = new NativeSql(jdbc);
				notaSql.setReuseStatements(true);
				// The query file depends on the scope of the number: partner for bases O, C and E,
				// all companies for U, company for F, and series otherwise.
				if ("O-C-E".indexOf(paramNota.base) > -1) {
					notaSql.loadSql(getClass(), "queNumParceiro.sql");
					notaSql.setNamedParameter("CODPARC", paramNota.codParc);
				} else if ("U".equals(paramNota.tipoNumeracao)) {
					notaSql.loadSql(getClass(), "queNumUnica.sql");
				} else if ("F".equals(paramNota.tipoNumeracao)) {
					notaSql.loadSql(getClass(), "queNumEmpresa.sql");
				} else {
					notaSql.loadSql(getClass(), "queNumSerie.sql");
				}
				// With date validation the query returns the highest number below the book limit
				// plus one. Without it, the query returns the distinct numbers, with ULTNUM
				// starting just past the candidate.
				if (validarData) {
					StringUtils.replaceString("${lista.campos}",
							"MAX(CAB.NUMNOTA) AS NUMNOTA ", notaSql.getSqlBuf(),
							true);
					notaSql.setNamedParameter("ULTNUM", ultNotaTalao.abs().add(BigDecimal.ONE));
				} else {
					StringUtils.replaceString("${lista.campos}",
							"DISTINCT CAB.NUMNOTA ", notaSql.getSqlBuf(),
							true);
					notaSql.setNamedParameter("ULTNUM", numero.add(BigDecimal.ONE));
				}

				Calendar cal = new GregorianCalendar();
				cal.add(Calendar.DAY_OF_MONTH, -DIAS_VALIDAR_REPETICAO_NUMERO_NF);
				Timestamp dtIniValRepeticao = new Timestamp(TimeUtils
						.clearTime(cal.getTimeInMillis()));

				notaSql.setNamedParameter("BASE", paramNota.base);
				notaSql.setNamedParameter("NUMNOT", numero);
				notaSql.setNamedParameter("COMDATA", paramNota.validaData);
				notaSql.setNamedParameter("DTNEG", paramNota.datNeg);
				notaSql.setNamedParameter("CODMODDOC", tgfnumVO
						.asBigDecimalOrZero("CODMODDOC"));
				notaSql.setNamedParameter("DTINI", dtIniValRepeticao);
				notaSql.setNamedParameter("CODEMP", paramNota.codEmp);
				// An empty series is passed as "*". The same marker is sent to the procedure.
				if (StringUtils.getEmptyAsNull(paramNota.serie) == null) {
					notaSql.setNamedParameter("SERIE", "*");
				} else {
					notaSql.setNamedParameter("SERIE", paramNota.serie);
				}
				// The operation type narrows the search only for base T. Other bases pass 0.
				if ("T".equals(paramNota.base)) {
					notaSql.setNamedParameter("CODTIPOPER", paramNota.codTop);
				} else {
					notaSql.setNamedParameter("CODTIPOPER", BigDecimal.ZERO);
				}

				ResultSet notaRset = notaSql.executeQuery();
				if (notaRset.next()) {
					// Only the first row is kept here, and it is compared with the candidate
					// below. Integer.MIN_VALUE stays as the value when nothing is returned.
					numNota = notaRset.getInt("NUMNOTA");
					notaSqlEmpty = false;
				}
				notaRset.close();
			}
			
			if (paramNota.numNota.intValue() != 0) {
				if (paramNota.numNota.intValue() == numNota) {
					throw SKError.registry(TSLevel.ERROR, "CORE_E02250", new IllegalStateException("Já existe uma nota com esta numeração!"));
				}
			} else {
                if (ultNotaTalao.intValue() >= 0) {
	                if (!"I".equals(paramNota.base)) {
	                    // With date validation the next number is one past the highest found.
	                    if (validarData) {
	                        numero = BigDecimalUtil.valueOf(numNota + 1);
	                    } else if (!notaSqlEmpty && numNota == numero.intValue()) {
	                        notaSql.setNamedParameter("ULTNUM", ultNotaTalao.abs().add(BigDecimal.ONE));
	                        ResultSet rset = notaSql.executeQuery();
	                        while (rset.next()) {
	                            if (numero.intValue() > ultNotaTalao.intValue()) {
	                                throw SKError.registry(TSLevel.ERROR, "CORE_E02249",
	                                        new IllegalStateException("Números disponíveis para numeração automática" + " acabaram!"));
	                            } else if (rset.getInt("NUMNOTA") > numero.intValue()) {
	                                break;
	                            }
	                            numero = numero.add(BigDecimal.ONE);
	                        }
	                    }
	                }
                    // A candidate past the book limit means the book is used up. This is checked
                    // again after the walk, because the walk can end with the last row still
                    // matching.
                    if (numero.intValue() > ultNotaTalao.intValue()) {
                        throw SKError.registry(TSLevel.ERROR, "CORE_E02249",
                                new IllegalStateException("Números disponíveis para numeração automática" + " acabaram!"));
                    }
                }
				// The chosen number is written back as ULTCOD through the entity, under the row
				// lock taken by buscaTGFNUM on this path.
				PersistentLocalEntity tgfNumEntity = dwfEntityFacade.findEntityByPrimaryKey("ControleNumeracao", (EntityPrimaryKey) tgfnumVO.getPrimaryKey());
				tgfnumVO.setProperty("ULTCOD", numero);
				tgfNumEntity.setValueObject(tgfnumVO);
			}

			return numero;
		} finally {
            if (statsKey != null) {
                long elapsedTime = System.currentTimeMillis() - start;
                if (elapsedTime > 0) {
                    SnkFlightRecorder.getSingleton().incrementOperationProperty(statsKey, elapsedTime);
                }
            }
			// Both resources are released even when numbering fails.
			NativeSql.releaseResources(notaSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Calls STP_NUMERAR_NOTA2 with the counter key (ARQUIVO, CODEMP, SERIE, CODMODDOC) plus the
	 * operation type, base, numbering type, partner and series, and reads NUMNOTA back. Any
	 * fractional part is dropped, so 42.0 becomes 42. A null result is returned as null. Call time
	 * is recorded under TGFCAB.NUMNOTA.
	 */
	private BigDecimal callNumNotaProcedure(Connection conn, DynamicVO tgfnumVO, ParamNota paramNota, int timeout) throws Exception {
		long start = System.currentTimeMillis();
		ProcedureCaller caller = new ProcedureCaller("STP_NUMERAR_NOTA2");		
		caller.addInputParameter(tgfnumVO.asString("ARQUIVO"));
		caller.addInputParameter(tgfnumVO.asBigDecimal("CODEMP"));
		caller.addInputParameter(tgfnumVO.asString("SERIE"));
		caller.addInputParameter(tgfnumVO.asBigDecimal("CODMODDOC"));
		caller.addInputParameter(paramNota.codTop);
		caller.addInputParameter(paramNota.base);
		caller.addInputParameter(paramNota.tipoNumeracao);
		caller.addInputParameter(paramNota.codParc);
		caller.addInputParameter(StringUtils.getEmptyAsNull(paramNota.serie) == null ? "*" : paramNota.serie);
		caller.addOutputParameter(Types.NUMERIC, "NUMNOTA");
		caller.setTimeout(timeout);
		caller.execute(conn);
		BigDecimal result = caller.resultAsBigDecimal("NUMNOTA");
		if (result != null) {
		    // descarta as casas decimais
		    result = BigDecimal.valueOf(result.longValue());
        }
        DatabaseStats.get().regKeyGenCall("TGFCAB.NUMNOTA", System.currentTimeMillis() - start);
		return result;
	}
	
	/**
	 * Rebuilds the numbering parameters from a saved note header and its operation type, and
	 * returns the matching counter row. The three-argument buscaTGFNUM is used, so the row is
	 * requested for update within the session opened here.
	 */
	public DynamicVO getDadosImpressao(CabecalhoNotaVO notaVO) throws Exception {
		JdbcWrapper jdbc = null;
		try {
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			TipoOperacaoVO topVO = (TipoOperacaoVO) ((DynamicVO) notaVO
					.getTipoOperacao()).wrapInterface(TipoOperacaoVO.class);
			ParamNota paramNota = new ParamNota();
			paramNota.setNumNota(notaVO.getNUMNOTA());
			paramNota.setCodEmp(notaVO.getCODEMP());
			paramNota.setCodParc(notaVO.getCODPARC());
			paramNota.setDatNeg(notaVO.getDTNEG());
			paramNota.setCodTop(notaVO.getCODTIPOPER());
			paramNota.setSerie(notaVO.getSERIENOTA());
			paramNota.setCodModNF(topVO.getCODMODNF());
			paramNota.setCodModDoc(topVO.getCODMODDOC());
			paramNota.setBase(topVO.getBASENUMERACAO());
			paramNota.setTipoNumeracao(topVO.getTIPONUMERACAO());
			paramNota.setValidaData(topVO.getVALIDADATA());
			return buscaTGFNUM(paramNota, notaVO.getCODUSU(), jdbc);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns the live collection, not a copy, so callers see later additions.
	 */
	public Collection getMensagens() {
		return mensagens;
	}

	/**
	 * Builds ParamNota from the note and its operation type, generates a number and stores it in
	 * the note's NUMNOTA. A note with NUMNOTA already set keeps it, because gerarNumero returns a
	 * non-zero number unchanged.
	 */
	public void numerarNota(DynamicVO notaVO, DynamicVO topVO) throws Exception {
		ParamNota paramNota = new ParamNota(notaVO.asBigDecimalOrZero("NUMNOTA"),
				notaVO.asBigDecimal("CODEMP"), topVO.asBigDecimal("CODMODNF"), topVO
						.asBigDecimal("CODMODDOC"), notaVO.asBigDecimal("CODPARC"),
				notaVO.asTimestamp("DTNEG"), topVO.asString("BASENUMERACAO"), topVO
						.asString("TIPONUMERACAO"), notaVO.asBigDecimal("CODTIPOPER"),
				topVO.asString("VALIDADATA"), notaVO.asString("SERIENOTA"));

		// Fiscal books count as updated when either flag is set to anything other than "N". Only
		// when both are null or "N" can the procedure path be used.
		paramNota.setAtualizaLivros((topVO.asString("ATUALLIVFIS") != null && !"N".equals(topVO.asString("ATUALLIVFIS")))
				|| (topVO.asString("ATUALLIVISS") != null && !"N".equals(topVO.asString("ATUALLIVISS"))));

		paramNota.setNuNota(notaVO.asBigDecimal("NUNOTA"));
		notaVO.setProperty("NUMNOTA", gerarNumero(paramNota, notaVO.asBigDecimal("CODUSU")));
	}

	/**
	 * Takes the operation type from the note's TipoOperacao reference.
	 */
	public void numerarNota(DynamicVO notaVO) throws Exception {
		DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
		numerarNota(notaVO, topVO);
	}

	/**
	 * Issues the next automatic raw-material lot number from a yearly counter under company 1. The
	 * first call of a year creates the row with 1, and each later call increments ULTCOD. The
	 * result is the number, a slash and the last two digits of the year; for example, ULTCOD 41
	 * gives 42 followed by the two-digit year. No row lock is requested here.
	 */
	public static String buscarNroLoteMPAutom() throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());
		String ano = String.valueOf(cal.get(Calendar.YEAR));
		String arquivo = "SEQMP-" + ano;

		Collection numeros;
		numeros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper(
				"ControleNumeracao", "this.CODEMP = ? and this.ARQUIVO = ?", new Object[] {
						BigDecimal.ONE, arquivo }));
		DynamicVO numeroVO;
		BigDecimal nroLote = null;
		if (numeros.isEmpty()) {
			nroLote = BigDecimal.ONE;
			numeroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ControleNumeracao");
			numeroVO.setProperty("ARQUIVO", arquivo);
			numeroVO.setProperty("CODEMP", BigDecimal.ONE);
			numeroVO.setProperty("NOMEARQ", "Nro Lote MP Autom.");
			numeroVO.setProperty("ULTCOD", nroLote);
			dwfEntityFacade.createEntity("ControleNumeracao", numeroVO);
		} else {
			PersistentLocalEntity numeroEntity = (PersistentLocalEntity) numeros
					.iterator().next();
			numeroVO = (DynamicVO) numeroEntity.getValueObject();
			nroLote = numeroVO.asBigDecimalOrZero("ULTCOD").add(BigDecimal.ONE);
			numeroVO.setProperty("ULTCOD", nroLote);
			numeroEntity.setValueObject(numeroVO);
		}
		return nroLote + "/" + ano.substring(2);
	}

	/**
	 * Checks for another note with the same number, depending on the operation type's VALNUM
	 * setting. A zero number, or a VALNUM that is empty or "N", skips the check. VALNUM values 1
	 * to 4 make a duplicate an error. Any other value only adds a warning to mensagens.
	 */
	public void validarNumeracao(DynamicVO notaVO) throws Exception {
		if (notaVO.asInt("NUMNOTA") == 0) {
			return;
		}
		DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
		if (!"N".equals(topVO.asString("VALNUM")) && StringUtils.getEmptyAsNull(topVO.asString("VALNUM")) != null) {
			String valNum = topVO.asString("VALNUM");
			BigDecimal codParc = null;
			// VALNUM 5 sets partner 0, which the query treats as matching every partner.
			if ("5".equals(valNum)) {
				codParc = BigDecimalUtil.ZERO_VALUE;
			} else {
				codParc = notaVO.asBigDecimal("CODPARC");
			}
			String serie = null;
			
			boolean validaSerie = false;
			// These VALNUM values compare series. An empty series becomes "*", which the query
			// treats as matching every series.
			if ("E,3,S,1".indexOf(valNum) != -1) {
				serie = StringUtils.getEmptyAsNull(notaVO.asString("SERIENOTA"));
				validaSerie = true;
			}
			if (serie == null) {
				serie = "*";
			}
			String tipMov1 = null;
			String tipMov2 = null;
			String tipMov3 = null;
			
			// These values compare only notes with the same movement type. The rest compare
			// against movement types C, E and D.
			if ("U,2,5,S,1".indexOf(topVO.asString("VALNUM")) != -1) {
				tipMov1 = notaVO.asString("TIPMOV");
				tipMov2 = notaVO.asString("TIPMOV");
				tipMov3 = notaVO.asString("TIPMOV");
			} else {
				tipMov1 = "C";
				tipMov2 = "E";
				tipMov3 = "D";
			}
			JdbcWrapper jdbcWrapper = null;
			NativeSql queValNum = null;
			ResultSet rset = null;
			try {
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				queValNum = new NativeSql(jdbcWrapper);
				queValNum.appendSql(" SELECT DTNEG ");
				queValNum.appendSql(" 		FROM TGFCAB ");
				queValNum.appendSql(" 			WHERE NUMNOTA = :NUMNOTA ");
				// The note itself is excluded, so re-validating a saved note does not report it as
				// its own duplicate.
				queValNum.appendSql(" 				AND NUNOTA <> :NUNOTA ");
				queValNum.appendSql(" 				AND TIPMOV IN (:TIPMOV1, :TIPMOV2, :TIPMOV3) ");
				queValNum.appendSql(" 				AND ((:CODPARC = 0) OR (CODPARC = :CODPARC)) ");
				// With series checking on and no series on the note, only notes without a series
				// count as duplicates.
				if(validaSerie && StringUtils.getEmptyAsNull(notaVO.asString("SERIENOTA")) == null){
					queValNum.appendSql(" 			AND (SERIENOTA IS NULL) ");
				} else {
					queValNum.appendSql(" 				AND ((:SERIENOTA = '*') OR (SERIENOTA = :SERIENOTA)) ");
				}
				
				queValNum.setNamedParameter("NUMNOTA", notaVO.asBigDecimal("NUMNOTA"));
				queValNum.setNamedParameter("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
				queValNum.setNamedParameter("TIPMOV1", tipMov1);
				queValNum.setNamedParameter("TIPMOV2", tipMov2);
				queValNum.setNamedParameter("TIPMOV3", tipMov3);
				queValNum.setNamedParameter("CODPARC", codParc);
				if (serie != null) {
					queValNum.setNamedParameter("SERIENOTA", serie);
				}
				rset = queValNum.executeQuery();
				if (rset.next() && rset.getTimestamp("DTNEG") != null) {
					String mensagem = "Já existe uma nota com este número lançada no dia "
							+ TimeUtils.formataDDMMYY(rset.getTimestamp("DTNEG"));
					if ("1,2,3,4".indexOf(valNum) != -1) {
						throw SKError.registry(TSLevel.ERROR, "CORE_E02251", new IllegalStateException(mensagem));
					} else {
						if (mensagens != null) {
							mensagens.add(mensagem);
						}
					}
				}
			} finally {
				JdbcUtils.closeResultSet(rset);
				NativeSql.releaseResources(queValNum);
				JdbcWrapper.closeSession(jdbcWrapper);
			}
		}
	}

	/**
	 * Maps a base letter to its counter key, and throws a registered error naming the letter when
	 * there is no mapping.
	 */
	private String getchaveNumeracao(String baseNumeracao) {
		String result = (String) chavesNumeracao.get(baseNumeracao);
		if (result == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E02252", new IllegalArgumentException(
					"Base de numeração: '" + baseNumeracao
							+ "' não prevista na aplicação. Corrija este parâmetro" +
									" no Cadastro de Tipo de Operação."));
		}
		return result;
	}

	/**
	 * Holder for a note model, last number, counter row and printer name, with plain accessors.
	 */
	public static class InformacaoNumeracao {
		private BigDecimal modeloNota;
		private BigDecimal ultimoNumero;
		private DynamicVO numeracaoVO;
		private String nomeImpressora;

		public BigDecimal getModeloNota() {
			return modeloNota;
		}

		public String getNomeImpressora() {
			return nomeImpressora;
		}

		public DynamicVO getNumeracaoVO() {
			return numeracaoVO;
		}

		public BigDecimal getUltimoNumero() {
			return ultimoNumero;
		}

		public void setModeloNota(BigDecimal modeloNota) {
			this.modeloNota = modeloNota;
		}

		public void setNomeImpressora(String nomeImpressora) {
			this.nomeImpressora = nomeImpressora;
		}

		public void setNumeracaoVO(DynamicVO numeracaoVO) {
			this.numeracaoVO = numeracaoVO;
		}

		public void setUltimoNumero(BigDecimal ultimoNumero) {
			this.ultimoNumero = ultimoNumero;
		}
	}

	/**
	 * Inputs for number generation. The outer class reads these fields directly, not through the
	 * accessors.
	 */
	public static class ParamNota implements Serializable {
		private BigDecimal codEmp;
		private BigDecimal codModDoc;
		private BigDecimal codModNF;
		private BigDecimal codParc;
		private BigDecimal codTop;
		private BigDecimal numNota;
		private String base;
		private String serie;
		private String tipoNumeracao;
		private String validaData;
		private Timestamp datNeg;
		/**
		 * Defaults to true, which keeps gerarNumero off the procedure path unless a caller clears
		 * it, as numerarNota does from the operation type.
		 */
		private boolean atualizaLivros = true;
		/**
		 * When left null, the procedure path is also disabled.
		 */
		private BigDecimal nuNota;

		public ParamNota() {
		}

		/**
		 * The argument order differs from the field order: codModNF comes before codModDoc, and
		 * the operation type comes after tipoNumeracao. Positional calls must follow this order.
		 */
		public ParamNota(BigDecimal numeroNota, BigDecimal codEmp, BigDecimal codModNF,
				BigDecimal codModDoc, BigDecimal codParc, Timestamp datNeg, String base,
				String tipoNumeracao, BigDecimal top, String validaData, String serie) {
			this.numNota = numeroNota;
			this.codEmp = codEmp;
			this.codModNF = codModNF;
			this.codParc = codParc;
			this.datNeg = datNeg;
			this.base = base;
			this.tipoNumeracao = tipoNumeracao;
			this.codTop = top;
			this.validaData = validaData;
			this.serie = serie;
			this.codModDoc = codModDoc;
		}

		public String getBase() {
			return base;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public BigDecimal getCodModDoc() {
			return codModDoc;
		}

		public BigDecimal getCodModNF() {
			return codModNF;
		}

		public BigDecimal getCodParc() {
			return codParc;
		}

		public BigDecimal getCodTop() {
			return codTop;
		}

		public Timestamp getDatNeg() {
			return datNeg;
		}

		public BigDecimal getNumNota() {
			return numNota;
		}

		public String getSerie() {
			return serie;
		}

		public String getTipoNumeracao() {
			return tipoNumeracao;
		}

		public String getValidaData() {
			return validaData;
		}

		public void setBase(String base) {
			this.base = base;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public void setCodModDoc(BigDecimal codModDoc) {
			this.codModDoc = codModDoc;
		}

		public void setCodModNF(BigDecimal codModNF) {
			this.codModNF = codModNF;
		}

		public void setCodParc(BigDecimal codParc) {
			this.codParc = codParc;
		}

		public void setCodTop(BigDecimal top) {
			this.codTop = top;
		}

		public void setDatNeg(Timestamp datNeg) {
			this.datNeg = datNeg;
		}

		public void setNumNota(BigDecimal numeroNota) {
			this.numNota = numeroNota;
		}

		public void setSerie(String serie) {
			this.serie = serie;
		}

		public void setTipoNumeracao(String tipoNumeracao) {
			this.tipoNumeracao = tipoNumeracao;
		}

		public void setValidaData(String validaData) {
			this.validaData = validaData;
		}

		public boolean isAtualizaLivros() {
			return atualizaLivros;
		}

		public void setAtualizaLivros(boolean atualizaLivros) {
			this.atualizaLivros = atualizaLivros;
		}

		public BigDecimal getNuNota() {
			return nuNota;
		}

		public void setNuNota(BigDecimal nuNota) {
			this.nuNota = nuNota;
		}
	}
}
