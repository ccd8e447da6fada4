/*
 * Allocates and checks fiscal note numbers against numbering-control rows ("ControleNumeracao").
 * buscaTGFNUM turns the note parameters into a control key (ARQUIVO, company, series, document
 * model) and loads the matching row, optionally locked. gerarNumero then returns a number the
 * caller supplied, asks a stored procedure for one, or takes ULTCOD + 1, skips numbers already
 * used by notes, and writes the result back as the new ULTCOD. numerarNota and getDadosImpressao
 * build the ParamNota from note and operation-type VOs, and validarNumeracao reports duplicates.
 * Warnings go into the instance's mensagens list, so they build up across calls on the same
 * helper.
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
import br.com.meldaria.modelcore.dwfdata.vo.CabecalhoNotaVO;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO;
import br.com.meldaria.modelcore.monitoring.SnkFlightRecorder;
import br.com.meldaria.ws.BusinessException;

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

public class NumeracaoNotaHelper
{

	/**
	 * Maps a one-letter numbering base to its ARQUIVO key. It is filled once in the static block
	 * below and read only through getchaveNumeracao.
	 */
	private static Map chavesNumeracao = new HashMap();

	/**
	 * Data limite (em dias) para avisar o usuário (caso ele queira) da repetição de número da nota. Significa que as notas lançadas entre a data atual e esse
	 * número de dias para trás são analisadas.
	 */
	private static final int DIAS_VALIDAR_REPETICAO_NUMERO_NF = 730; // 2 anos.
	static
	{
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
	 * Warnings from gerarNumero and validarNumeracao for this instance. Entries are only ever
	 * added, so a reused helper still holds earlier messages.
	 */
	private Collection mensagens;

	public NumeracaoNotaHelper()
	{
		mensagens = new ArrayList();
	}

	/**
	 * Defaults forUpdate to true, so the control row is read under a lock.
	 */
	public DynamicVO buscaTGFNUM(ParamNota paramNota, BigDecimal codUsu, JdbcWrapper jdbc) throws Exception
	{
		return buscaTGFNUM(paramNota, codUsu, jdbc, true);
	}

	public DynamicVO buscaTGFNUM(final ParamNota paramNota, final BigDecimal codUsu, final JdbcWrapper jdbc, final boolean forUpdate) throws Exception
	{
		final EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// The lock is registered on the session before the finder below runs with setForUpdate, so
		// both apply to the same read.
		if (forUpdate)
		{
			// adiciona lock nessa operação
			JapeSession.getCurrentSession().addPessimisticLockEntity("mge-dwf@ControleNumeracao");
		}

		BigDecimal codEmp = paramNota.codEmp;
		String serie = paramNota.serie;
		String tipoNumeracao = paramNota.tipoNumeracao;
		String arquivo = null;
		if ("T".equals(paramNota.base))
		{
			arquivo = "TOP-" + paramNota.codTop;
		}
		else if ("I".equals(paramNota.base))
		{
			// MIN collapses several keys for the same user and TOP into one. Because the aggregate
			// always yields a row, "no key" comes back as null, which the check below turns into
			// an exception.
			PreparedStatement ps = jdbc.getPreparedStatementForSearch("SELECT MIN(ARQUIVO) FROM TSIUFI WHERE CODUSU = ? AND CODTIPOPER = ?");
			ps.setBigDecimal(1, codUsu);
			ps.setBigDecimal(2, paramNota.codTop);
			ResultSet rs = ps.executeQuery();
			if (rs.next())
			{
				arquivo = rs.getString(1);
			}
			if (StringUtils.getEmptyAsNull(arquivo) == null)
			{
				throw new IllegalStateException("Não foi encontrada chave de numeração para USUARIO = " + codUsu + " e TOP = " + paramNota.codTop);
			}
		}
		else
		{
			arquivo = getchaveNumeracao(paramNota.base);
		}
		// Besides "Z" and "M", this also matches "-" and an empty string, because indexOf("") is
		// 0. Only Z and M are remapped to S and F after the company switch.
		if ("Z-M".indexOf(tipoNumeracao) > -1)
		{
			final DynamicVO empVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Empresa", new Object[] { codEmp });
			codEmp = empVO.asInt("CODEMPMATRIZ") > 0 ? empVO.asBigDecimal("CODEMPMATRIZ") : codEmp;
			if ("Z".equals(tipoNumeracao))
			{
				tipoNumeracao = "S";
			}
			else if ("M".equals(tipoNumeracao))
			{
				tipoNumeracao = "F";
			}
		}
		// The series only counts for per-series numbering with a non-empty series. Every other
		// case uses a single space, which matches nullValue(SERIE,' ') in the finder.
		if (!"S".equals(tipoNumeracao) || StringUtils.getNullAsEmpty(serie).length() <= 0)
		{
			serie = " ";
		}
		if (serie == null)
		{
			serie = " ";
		}
		// Single numbering ("U") always uses company 1, whatever company the note has.
		if ("U".equals(tipoNumeracao))
		{
			codEmp = BigDecimal.ONE;
		}
		final FinderWrapper finderControleNumeracao = new FinderWrapper("ControleNumeracao",
				"this.ARQUIVO = ? AND this.CODEMP = ? AND nullValue(this.SERIE,' ') = ? AND (this.CODMODDOC = 0 OR CODMODDOC = ?)");
		// A descending CODMODDOC puts a model-specific row ahead of the generic CODMODDOC 0 row.
		// For example, with rows for 0 and 55 and codModDoc 55, the row for 55 is returned.
		finderControleNumeracao.setOrderBy("this.CODMODDOC DESC");
		finderControleNumeracao.setFinderArguments(new Object[] { arquivo, codEmp, serie, paramNota.codModDoc });
		finderControleNumeracao.setForUpdate(forUpdate);
		finderControleNumeracao.setMaxResults(-1);
		Collection c = dwfEntityFacade.findByDynamicFinderAsVO(finderControleNumeracao);
		if (c.isEmpty())
		{
			final StringBuffer msg = new StringBuffer();
			msg.append("Numeração não configurada.");
			msg.append("\nTop: ").append(paramNota.codTop);
			msg.append("\nEmpresa: ").append(codEmp);
			msg.append("\nSérie: ").append(serie);
			msg.append("\nCodModDoc = 0 ou ").append(paramNota.codModDoc);
			msg.append("\nVerifique no Cadastro de Tipo de Operação/Impressão/Controle de Numeração.");
			throw new BusinessException(msg.toString());
		}
		// Only the first row, the most specific one, is used.
		return (DynamicVO) c.iterator().next();
	}

	/**
	 * Returns the number to store in NUMNOTA. It can also add warnings to mensagens and advance
	 * ULTCOD on the control row as a side effect.
	 */
	public BigDecimal gerarNumero(final ParamNota paramNota, final BigDecimal codUsu) throws Exception
	{
		JdbcWrapper jdbc = null;
		NativeSql notaSql = null;

		String statsKey = null;
		long start = System.currentTimeMillis();
		try
		{
			// se top estiver marcada para manual e o usuário não informou numero vál.
			if ("S".equals(paramNota.base))
			{

				// Manual base ("S") never generates a number: a zero number is rejected and any
				// other value is returned unchanged.
				if (paramNota.numNota.intValue() == 0)
				{
					throw new IllegalArgumentException("Base de Numeração da TOP " + paramNota.codTop + " marcada para Manual e o número não foi informado.");
				}

				return paramNota.numNota;
			}
			else if (paramNota.numNota.intValue() != 0)
			{
				return paramNota.numNota;
			}
			final boolean validarData = "S".equals(paramNota.validaData);
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();

			boolean usarProcedure = false;
			// The stored procedure is used only when the property is absent or "true" and the base
			// is one of V, P, T, O, C or E. It also requires no date validation, no fiscal-book
			// update and a known NUNOTA.
			if (Boolean.valueOf(System.getProperty("skw.use.procedure.tgfnum.numnota", "true")))
			{
				usarProcedure = "V-P-T-O-C-E".indexOf(paramNota.base) > -1 && !validarData && !paramNota.atualizaLivros
						&& paramNota.nuNota != null;
			}

			boolean numNotaInformado = paramNota.numNota.intValue() != 0;

			// The lock is taken only when this method will compute the number and rewrite ULTCOD
			// itself. The procedure path reads the row without it.
			boolean useLock = !usarProcedure && !numNotaInformado;

			final DynamicVO tgfnumVO = buscaTGFNUM(paramNota, codUsu, jdbc, useLock);
			// statsKey is set only once a control row has been found, so the finally block times
			// only calls that got this far.
			statsKey = "Gerar numnota: ARQ=" + tgfnumVO.asString("ARQUIVO") + ", EMP=" +
					tgfnumVO.asInt("CODEMP") + ", SERIE=" + tgfnumVO.asString("SERIE");

			BigDecimal numero = BigDecimal.ZERO;
			BigDecimal ultNotaTalao = BigDecimal.ZERO;

			if (numNotaInformado)
			{
				numero = ultNotaTalao = paramNota.numNota;
			}
			else
			{
				if (usarProcedure)
				{
					// The procedure timeout is in seconds and can be changed with the system
					// property (default 120).
					final int timeout = Integer.parseInt(System.getProperty("sw.stp.keygen.timeout.secs", "120"));
					// On dialect 0 the procedure runs on the current connection. Otherwise it runs
					// in an autonomous transaction on a session opened and closed inside the body.
					// Both returns skip the warnings, the duplicate check and the ULTCOD write
					// below.
					if (jdbc.getDialect() == 0)
					{
						return callNumNotaProcedure(jdbc.getConnection(), tgfnumVO, paramNota, timeout);
					}
					else
					{
						// transação autônoma
						return (BigDecimal) JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody()
						{
							public Object run() throws Exception
							{
								JdbcWrapper jdbc = null;
								try
								{
									jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
									jdbc.openSession();
									return callNumNotaProcedure(jdbc.getConnection(), tgfnumVO, paramNota, timeout);
								}
								finally
								{
									JdbcWrapper.closeSession(jdbc);
								}
							}
						});
					}
				}
				else
				{
					// ULTNOTATALAO is the last number of the note pad. By operator precedence this
					// reads: zero, or negative without date validation. Either case becomes
					// 999999999, which in practice means no limit.
					ultNotaTalao = tgfnumVO.asBigDecimalOrZero("ULTNOTATALAO");
					if (ultNotaTalao.intValue() == 0 || ultNotaTalao.intValue() < 0 && !validarData)
					{
						ultNotaTalao = BigDecimalUtil.valueOf(999999999L);
					}

					// With date validation and a positive limit the start value 1 is only a
					// placeholder, because the real number is derived from the MAX query below.
					// Otherwise ULTCOD 41 gives 42.
					if (validarData
							&& ultNotaTalao.intValue() > 0)
					{
						numero = BigDecimal.ONE;
					}
					else
					{
						numero = tgfnumVO.asBigDecimalOrZero("ULTCOD").add(BigDecimal.ONE);
					}

				}
			}

			// Warns when the candidate falls inside the last QTDAVISO numbers. With limit 1000,
			// QTDAVISO 10 and candidate 995: 995 > 990, so the message says 5 notes remain.
			if (numero.intValue() != 0 && numero.intValue() > ultNotaTalao.abs().intValue() - tgfnumVO.asInt("QTDAVISO"))
			{
				mensagens.add("'O Talão de notas está acabando. Resta(m) " + (ultNotaTalao.abs().intValue() - numero.intValue()) + " nota(s).");
			}
			// The code treats a negative day difference between DTVAL and now as an expired pad. A
			// difference up to DIASAVISO reports the days left.
			if (tgfnumVO.asInt("DIASAVISO") > 0 && tgfnumVO.asTimestamp("DTVAL") != null)
			{
				final int diasAviso = TimeUtils.getDifference(tgfnumVO.asTimestamp("DTVAL"), new Timestamp(System.currentTimeMillis()), false);
				if (diasAviso < 0)
				{
					mensagens.add("A validade do Talão de notas já acabou.");
				}
				else if (diasAviso <= tgfnumVO.asInt("DIASAVISO"))
				{
					mensagens.add("A validade do Talão de notas está acabando. Resta(m) " + Math.abs(diasAviso) + " Dia(s).");
				}
			}
			boolean notaSqlEmpty = true;
			// Integer.MIN_VALUE stands for "no row read", so no real note number can equal it.
			int numNota = Integer.MIN_VALUE;
			// A negative limit survives only with date validation and acts as a cyclic pad. With
			// limit -500, candidate 501 wraps to 1. This path skips the duplicate query and the
			// exhaustion check.
			if (ultNotaTalao.intValue() < 0)
			{
				if (numero.intValue() > ultNotaTalao.abs().intValue())
				{
					numero = BigDecimal.ONE;
				}
			}
			else if (!"I".equals(paramNota.base))
			{
				notaSql = new NativeSql(jdbc);
				notaSql.setReuseStatements(true);
				// The query template is chosen by scope: O, C and E bases number per partner, U
				// across all companies, F per company, and everything else per series.
				if ("O-C-E".indexOf(paramNota.base) > -1)
				{
					notaSql.loadSql(getClass(), "queNumParceiro.sql");
					notaSql.setNamedParameter("CODPARC", paramNota.codParc);
				}
				else if ("U".equals(paramNota.tipoNumeracao))
				{
					notaSql.loadSql(getClass(), "queNumUnica.sql");
				}
				else if ("F".equals(paramNota.tipoNumeracao))
				{
					notaSql.loadSql(getClass(), "queNumEmpresa.sql");
				}
				else
				{
					notaSql.loadSql(getClass(), "queNumSerie.sql");
				}
				// The ${lista.campos} placeholder is replaced in the loaded SQL. Date validation
				// selects MAX(NUMNOTA) with ULTNUM set to limit + 1; otherwise distinct numbers
				// are listed with ULTNUM set to candidate + 1.
				if (validarData)
				{
					StringUtils.replaceString("${lista.campos}", "MAX(CAB.NUMNOTA) AS NUMNOTA ", notaSql.getSqlBuf(), true);
					notaSql.setNamedParameter("ULTNUM", ultNotaTalao.abs().add(BigDecimal.ONE));
				}
				else
				{
					StringUtils.replaceString("${lista.campos}", "DISTINCT CAB.NUMNOTA ", notaSql.getSqlBuf(), true);
					notaSql.setNamedParameter("ULTNUM", numero.add(BigDecimal.ONE));
				}
				// Only notes from midnight 730 days ago onward are passed as the DTINI window for
				// the repetition check.
				final Calendar cal = new GregorianCalendar();
				cal.add(Calendar.DAY_OF_MONTH, -DIAS_VALIDAR_REPETICAO_NUMERO_NF);
				final Timestamp dtIniValRepeticao = new Timestamp(TimeUtils.clearTime(cal.getTimeInMillis()));
				notaSql.setNamedParameter("BASE", paramNota.base);
				notaSql.setNamedParameter("NUMNOT", numero);
				notaSql.setNamedParameter("COMDATA", paramNota.validaData);
				notaSql.setNamedParameter("DTNEG", paramNota.datNeg);
				notaSql.setNamedParameter("CODMODDOC", tgfnumVO.asBigDecimalOrZero("CODMODDOC"));
				notaSql.setNamedParameter("DTINI", dtIniValRepeticao);
				notaSql.setNamedParameter("CODEMP", paramNota.codEmp);
				// "*" stands for "any series", the same wildcard that validarNumeracao and the
				// procedure call use.
				if (StringUtils.getEmptyAsNull(paramNota.serie) == null)
				{
					notaSql.setNamedParameter("SERIE", "*");
				}
				else
				{
					notaSql.setNamedParameter("SERIE", paramNota.serie);
				}

				// The TOP code is passed only for base T. Every other base passes zero.
				if ("T".equals(paramNota.base))
				{
					notaSql.setNamedParameter("CODTIPOPER", paramNota.codTop);
				}
				else
				{
					notaSql.setNamedParameter("CODTIPOPER", BigDecimal.ZERO);
				}
				final ResultSet notaRset = notaSql.executeQuery();
				// Only the first row is read here: the MAX in the date case, or the first listed
				// number otherwise.
				if (notaRset.next())
				{
					numNota = notaRset.getInt("NUMNOTA");
					notaSqlEmpty = false;
				}
				notaRset.close();
			}

			if (paramNota.numNota.intValue() != 0)
			{
				if (paramNota.numNota.intValue() == numNota)
				{
					throw new IllegalStateException("Já existe uma nota com esta numeração!");
				}
			}
			else
			{
				if (ultNotaTalao.intValue() >= 0)
				{
					if (!"I".equals(paramNota.base))
					{
						if (validarData)
						{
							// In the date case the next number is the highest one found plus one.
							numero = BigDecimalUtil.valueOf(numNota + 1);
						}
						else
						{
							// If the first listed number equals the candidate, the query runs
							// again with ULTNUM at limit + 1 and walks the numbers, raising the
							// candidate on each match. The first number above the candidate is a
							// gap. For example, candidate 42 with rows 42, 43, 45 gives 43, then
							// 44, then stops at 45 and returns 44; this works when rows arrive in
							// ascending order.
							if (!notaSqlEmpty && numNota == numero.intValue())
							{
								notaSql.setNamedParameter("ULTNUM", ultNotaTalao.abs().add(BigDecimal.ONE));
								final ResultSet rset = notaSql.executeQuery();
								while (rset.next())
								{
									if (numero.intValue() > ultNotaTalao.intValue())
									{
										throw new IllegalStateException("Números disponíveis para numeração automática acabaram!");
									}
									if (rset.getInt("NUMNOTA") > numero.intValue())
									{
										break;
									}
									numero = numero.add(BigDecimal.ONE);
								}
							}
						}
					}
					// The final candidate must still fit in the pad, or numbering stops with an
					// exception.
					if (numero.intValue() > ultNotaTalao.intValue())
					{
						throw new IllegalStateException("Números disponíveis para numeração automática acabaram!");
					}
				}
				// ULTCOD is written back through the entity so the number just handed out is not
				// given out again.
				final PersistentLocalEntity tgfNumEntity = dwfEntityFacade.findEntityByPrimaryKey("ControleNumeracao",
						(EntityPrimaryKey) tgfnumVO.getPrimaryKey());
				tgfnumVO.setProperty("ULTCOD", numero);
				tgfNumEntity.setValueObject((EntityVO) tgfnumVO);
			}
			return numero;
		}
		finally
		{
			// Elapsed time is recorded only when a control row was found and at least one
			// millisecond passed.
			if (statsKey != null)
			{
				long elapsedTime = System.currentTimeMillis() - start;
				if (elapsedTime > 0)
				{
					SnkFlightRecorder.getSingleton().incrementOperationProperty(new Object[] { statsKey, elapsedTime });
				}
			}
			NativeSql.releaseResources(notaSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Passes the key columns and the note parameters to STP_NUMERAR_NOTA2 in a fixed positional
	 * order, with an empty series sent as "*". It reads the NUMERIC output NUMNOTA. The result is
	 * cut to a whole number through longValue, so 42.0 becomes 42, a null stays null, and the call
	 * duration is recorded.
	 */
	private BigDecimal callNumNotaProcedure(Connection conn, DynamicVO tgfnumVO, ParamNota param, int timeout) throws Exception
	{
		long start = System.currentTimeMillis();
		ProcedureCaller caller = new ProcedureCaller("STP_NUMERAR_NOTA2");
		caller.addInputParameter(tgfnumVO.asString("ARQUIVO"));
		caller.addInputParameter(tgfnumVO.asBigDecimal("CODEMP"));
		caller.addInputParameter(tgfnumVO.asString("SERIE"));
		caller.addInputParameter(tgfnumVO.asBigDecimal("CODMODDOC"));
		caller.addInputParameter(param.codTop);
		caller.addInputParameter(param.base);
		caller.addInputParameter(param.tipoNumeracao);
		caller.addInputParameter(param.codParc);
		caller.addInputParameter((StringUtils.getEmptyAsNull(param.serie) == null) ? "*" : param.serie);
		caller.addOutputParameter(Types.NUMERIC, "NUMNOTA");
		caller.setTimeout(timeout);
		caller.execute(conn);
		BigDecimal result = caller.resultAsBigDecimal("NUMNOTA");
		if (result != null)
		{
			result = BigDecimal.valueOf(result.longValue());
		}
		DatabaseStats.get().regKeyGenCall("TGFCAB.NUMNOTA", System.currentTimeMillis() - start);
		return result;
	}

	/**
	 * Carrega o TGFNUM para atualização do número da nota
	 */
	public DynamicVO getDadosImpressao(CabecalhoNotaVO notaVO) throws Exception
	{
		JdbcWrapper jdbc = null;

		try
		{
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			jdbc.openSession();
			// The note's operation type is wrapped as TipoOperacaoVO so its numbering settings can
			// be read with typed getters.
			final TipoOperacaoVO topVO = (TipoOperacaoVO) ((DynamicVO) notaVO.getTipoOperacao()).wrapInterface(TipoOperacaoVO.class);

			// atualizaLivros and nuNota are left unset because buscaTGFNUM does not read them.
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

			// The three-argument overload requests the locked read of the control row.
			return buscaTGFNUM(paramNota, notaVO.getCODUSU(), jdbc);
		}
		finally
		{
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns the live collection, so callers see warnings added later on this instance.
	 */
	public Collection getMensagens()
	{
		return mensagens;
	}

	public void numerarNota(DynamicVO notaVO, DynamicVO topVO) throws Exception
	{
		// A missing NUMNOTA becomes zero, so gerarNumero generates a number instead of failing on
		// null.
		ParamNota paramNota = new ParamNota(notaVO.asBigDecimalOrZero("NUMNOTA"), notaVO.asBigDecimal("CODEMP"), topVO.asBigDecimal("CODMODNF"), topVO
				.asBigDecimal("CODMODDOC"), notaVO.asBigDecimal("CODPARC"), notaVO.asTimestamp("DTNEG"), topVO.asString("BASENUMERACAO"), topVO
				.asString("TIPONUMERACAO"), notaVO.asBigDecimal("CODTIPOPER"), topVO.asString("VALIDADATA"), notaVO.asString("SERIENOTA"));

		// Fiscal-book update is on for any ATUALLIVFIS other than null or "N". For example, "S"
		// turns it on, which rules out the procedure path.
		paramNota.setAtualizaLivros(!(topVO.asString("ATUALLIVFIS") == null || "N".equals(topVO.asString("ATUALLIVFIS"))));
		paramNota.setNuNota(notaVO.asBigDecimal("NUNOTA"));

		notaVO.setProperty("NUMNOTA", gerarNumero(paramNota, notaVO.asBigDecimal("CODUSU")));
	}

	public void numerarNota(DynamicVO notaVO) throws Exception
	{
		// The operation type is taken from the note's TipoOperacao reference.
		DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
		numerarNota(notaVO, topVO);
	}

	/**
	 * Busca número do Lote de matérias primas utilizado nas tarefas de baixa automáticas. Formato NN/AA
	 */
	public static String buscarNroLoteMPAutom() throws Exception
	{
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

		// One counter per calendar year, keyed "SEQMP-" plus the four-digit year under company 1.
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());
		String ano = String.valueOf(cal.get(Calendar.YEAR));
		String arquivo = "SEQMP-" + ano;

		Collection<?> numeros = dwfEntityFacade.findByDynamicFinder(new FinderWrapper("ControleNumeracao", "this.CODEMP = ? and this.ARQUIVO = ?",
				new Object[] { BigDecimal.ONE, arquivo }));
		BigDecimal nroLote = null;
		// The first lot of the year creates the control row with ULTCOD 1.
		if (numeros.isEmpty())
		{
			nroLote = BigDecimal.ONE;
			DynamicVO numeroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ControleNumeracao");
			numeroVO.setProperty("ARQUIVO", arquivo);
			numeroVO.setProperty("CODEMP", BigDecimal.ONE);
			numeroVO.setProperty("NOMEARQ", "Nro Lote MP Autom.");
			numeroVO.setProperty("ULTCOD", nroLote);

			dwfEntityFacade.createEntity("ControleNumeracao", (EntityVO) numeroVO);
		}
		else
		{
			// Later lots increment ULTCOD on the first matching row and save it.
			PersistentLocalEntity numeroEntity = (PersistentLocalEntity) numeros.iterator().next();
			DynamicVO numeroVO = (DynamicVO) numeroEntity.getValueObject();
			nroLote = numeroVO.asBigDecimalOrZero("ULTCOD").add(BigDecimal.ONE);
			numeroVO.setProperty("ULTCOD", nroLote);
			numeroEntity.setValueObject((EntityVO) numeroVO);
		}
		// For example, ULTCOD 6 becomes 7 and is returned as "7/" followed by the year's last two
		// digits.
		return nroLote + "/" + ano.substring(2);
	}

	/**
	 * Checks a note that already has a number against other notes. Whether a duplicate throws or
	 * only adds a warning depends on the operation type's VALNUM.
	 */
	public void validarNumeracao(DynamicVO notaVO) throws Exception
	{
		// A note without a number has nothing to check.
		if (notaVO.asInt("NUMNOTA") == 0)
		{
			return;
		}
		DynamicVO topVO = notaVO.asDymamicVO("TipoOperacao");
		// A VALNUM of null, empty or "N" turns the check off.
		if (!("N".equals(topVO.asString("VALNUM")) || StringUtils.getEmptyAsNull(topVO.asString("VALNUM")) == null))
		{
			String valNum = topVO.asString("VALNUM");
			BigDecimal codParc = null;
			// VALNUM "5" sends partner 0, which the query treats as "any partner".
			if ("5".equals(valNum))
			{
				codParc = BigDecimalUtil.ZERO_VALUE;
			}
			else
			{
				codParc = notaVO.asBigDecimal("CODPARC");
			}
			String serie = null;
			// The series is compared only for VALNUM E, 3, S or 1. Otherwise "*" matches any
			// series.
			if ("E,3,S,1".indexOf(valNum) != -1)
			{
				serie = StringUtils.getEmptyAsNull(notaVO.asString("SERIENOTA"));
			}
			if (serie == null)
			{
				serie = "*";
			}
			String tipMov1 = null;
			String tipMov2 = null;
			// These VALNUM codes compare against the note's own movement type. The others compare
			// against types C and E.
			if ("U,2,5,S,1".indexOf(topVO.asString("VALNUM")) != -1)
			{
				tipMov1 = notaVO.asString("TIPMOV");
				tipMov2 = notaVO.asString("TIPMOV");
			}
			else
			{
				tipMov1 = "C";
				tipMov2 = "E";
			}
			JdbcWrapper jdbcWrapper = null;
			NativeSql queValNum = null;
			ResultSet rset = null;
			try
			{
				jdbcWrapper = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				queValNum = new NativeSql(jdbcWrapper);
				queValNum.appendSql(" SELECT DTNEG ");
				queValNum.appendSql(" \t\tFROM TGFCAB ");
				queValNum.appendSql(" \t\t\tWHERE NUMNOTA = :NUMNOTA ");
				// Excluding the note's own NUNOTA keeps an already saved note from matching
				// itself.
				queValNum.appendSql(" \t\t\t\tAND NUNOTA <> :NUNOTA ");
				queValNum.appendSql(" \t\t\t\tAND TIPMOV IN (:TIPMOV1, :TIPMOV2) ");
				queValNum.appendSql(" \t\t\t\tAND ((:CODPARC = 0) OR (CODPARC = :CODPARC)) ");
				queValNum.appendSql(" \t\t\t\tAND ((:SERIENOTA = '*') OR (SERIENOTA = :SERIENOTA)) ");
				queValNum.setNamedParameter("NUMNOTA", notaVO.asBigDecimal("NUMNOTA"));
				queValNum.setNamedParameter("NUNOTA", notaVO.asBigDecimal("NUNOTA"));
				queValNum.setNamedParameter("TIPMOV1", tipMov1);
				queValNum.setNamedParameter("TIPMOV2", tipMov2);
				queValNum.setNamedParameter("CODPARC", codParc);
				queValNum.setNamedParameter("SERIENOTA", serie);

				rset = queValNum.executeQuery();
				if (rset.next() && rset.getTimestamp("DTNEG") != null)
				{
					String mensagem = "Já existe uma nota com este número lançada no dia " + TimeUtils.formataDDMMYY(rset.getTimestamp("DTNEG"));

					// VALNUM 1 to 4 make a duplicate fatal. Other codes only add a warning with
					// the earlier note's date.
					if ("1,2,3,4".indexOf(valNum) != -1)
					{
						throw new IllegalStateException(mensagem);
					}
					else if (mensagens != null)
					{
						mensagens.add(mensagem);
					}

				}
			}
			finally
			{
                JdbcUtils.closeResultSet(rset);
                NativeSql.releaseResources(queValNum);
                JdbcWrapper.closeSession(jdbcWrapper);
			}
		}
	}

	/**
	 * Resolves the ARQUIVO key for a base. A base not in the map, including null, fails with an
	 * exception that asks the user to fix the operation-type setup.
	 */
	private String getchaveNumeracao(final String baseNumeracao)
	{
		String result = (String) chavesNumeracao.get(baseNumeracao);
		if (result == null)
		{
			throw new IllegalArgumentException("Base de numeração: '" + baseNumeracao
					+ "' não prevista na aplicação. Corrija este parâmetro no Cadastro de Tipo de Operação.");
		}
		return result;
	}

	/**
	 * Serializable carrier for the numbering inputs. The enclosing class reads its fields
	 * directly, and atualizaLivros starts as true, so the procedure path stays off unless it is
	 * set to false.
	 */
	public static class ParamNota implements Serializable
	{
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
		private boolean atualizaLivros = true;

		private BigDecimal nuNota;

		public ParamNota()
		{
		}

		/**
		 * The parameter order differs from the field order: model NF comes before model doc, and
		 * the TOP code comes after the numbering type. nuNota is not set here.
		 */
		public ParamNota(final BigDecimal numeroNota, final BigDecimal codEmp, final BigDecimal codModNF, final BigDecimal codModDoc,
				final BigDecimal codParc, final Timestamp datNeg, final String base, final String tipoNumeracao,
				final BigDecimal top, final String validaData, final String serie)
		{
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

		public String getBase()
		{
			return base;
		}

		public BigDecimal getCodEmp()
		{
			return codEmp;
		}

		public BigDecimal getCodModDoc()
		{
			return codModDoc;
		}

		public BigDecimal getCodModNF()
		{
			return codModNF;
		}

		public BigDecimal getCodParc()
		{
			return codParc;
		}

		public BigDecimal getCodTop()
		{
			return codTop;
		}

		public Timestamp getDatNeg()
		{
			return datNeg;
		}

		public BigDecimal getNumNota()
		{
			return numNota;
		}

		public String getSerie()
		{
			return serie;
		}

		public String getTipoNumeracao()
		{
			return tipoNumeracao;
		}

		public String getValidaData()
		{
			return validaData;
		}

		public void setBase(String base)
		{
			this.base = base;
		}

		public void setCodEmp(BigDecimal codEmp)
		{
			this.codEmp = codEmp;
		}

		public void setCodModDoc(BigDecimal codModDoc)
		{
			this.codModDoc = codModDoc;
		}

		public void setCodModNF(BigDecimal codModNF)
		{
			this.codModNF = codModNF;
		}

		public void setCodParc(BigDecimal codParc)
		{
			this.codParc = codParc;
		}

		public void setCodTop(BigDecimal top)
		{
			this.codTop = top;
		}

		public void setDatNeg(Timestamp datNeg)
		{
			this.datNeg = datNeg;
		}

		public void setNumNota(BigDecimal numeroNota)
		{
			this.numNota = numeroNota;
		}

		public void setSerie(String serie)
		{
			this.serie = serie;
		}

		public void setTipoNumeracao(String tipoNumeracao)
		{
			this.tipoNumeracao = tipoNumeracao;
		}

		public void setValidaData(String validaData)
		{
			this.validaData = validaData;
		}

		public boolean isAtualizaLivros()
		{
			return atualizaLivros;
		}

		public void setAtualizaLivros(boolean atualizaLivros)
		{
			this.atualizaLivros = atualizaLivros;
		}

		public BigDecimal getNuNota()
		{
			return nuNota;
		}

		public void setNuNota(BigDecimal nuNota)
		{
			this.nuNota = nuNota;
		}
	}

	/**
	 * Holds a printer name, note model, last number and numbering-control VO, with no behaviour
	 * beyond getters and setters.
	 */
	public static class InformacaoNumeracao
	{
		private String nomeImpressora;
		private BigDecimal modeloNota;
		private BigDecimal ultimoNumero;
		private DynamicVO numeracaoVO;

		public InformacaoNumeracao()
		{
		}

		public BigDecimal getModeloNota()
		{
			return modeloNota;
		}

		public String getNomeImpressora()
		{
			return nomeImpressora;
		}

		public DynamicVO getNumeracaoVO()
		{
			return numeracaoVO;
		}

		public BigDecimal getUltimoNumero()
		{
			return ultimoNumero;
		}

		public void setModeloNota(BigDecimal modeloNota)
		{
			this.modeloNota = modeloNota;
		}

		public void setNomeImpressora(String nomeImpressora)
		{
			this.nomeImpressora = nomeImpressora;
		}

		public void setNumeracaoVO(DynamicVO numeracaoVO)
		{
			this.numeracaoVO = numeracaoVO;
		}

		public void setUltimoNumero(BigDecimal ultimoNumero)
		{
			this.ultimoNumero = ultimoNumero;
		}

	}
}
