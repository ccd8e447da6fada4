/*
 * Polls an integration table for pending NF-e documents and events delivered as XML, and mirrors
 * them into the ImportacaoXMLNotas entity and into MD-e log entities. verificarEntradaEmonitor
 * drives the flow. It checks a product license, the presence of both integration tables and a
 * stored next-run time. It then walks the rows with STATUS 0, marks each one processed, and
 * dispatches by KIND to import a document, apply an event return or apply a cancellation. Entity
 * writes run in transactions through the session handle, and per-row failures are written to
 * MensagensMDe in a separate transaction. The next-run time lives in a ParametroSistema row that
 * podeExecutar reads and salvarProximaExecucao writes.
 */
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.comercial.ImportacaoXmlNotaCompraHelper;
import br.com.meldaria.modelcore.comercial.TipoImportacaoCTe;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.sascomm.SASComm;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

public class EntradaEMonitorHelper
{
	/**
	 * KIND values from TBDATABASEINTEGRATIONENTRY that the loop handles: 0 is a document, 1 a
	 * cancellation and 5 an event return; rows of any other kind are only marked processed.
	 */
	private static final int ENTRADA_DOC = 0;
	private static final int ENTRADA_CANCELA_DOC = 1;
	private static final int ENTRADA_RET_EVENTO = 5;
	/**
	 * Maps a tpEvento code from the XML to the SITUACAOMDE value stored on success; it is filled
	 * at the start of each run, so repeated runs just overwrite the same four entries.
	 */
	private Map<String, String> DESRICAO_OPERACAO = new HashMap<String, String>();

	public static final String STATUS_MANIFESTACAO = "M";
	public static final String STATUS_DOWNLOAD = "D";
	public static final String STATUS_CONSULTA = "C";

	public static final String ERRO_REGISTRAR_EVENTO = "6";
	public static final String NFE_USO_AUTORIZADO = "1";
	public static final String NFE_CANCELADA = "3";
	public static final String IMPORTADO_MDE = "S";
	public static final String SITUACAO_MDE_SEMMANIFESTACAO = "0";
	/**
	 * Supplies the ParametroSistema key under which the next run time is both read and written.
	 */
	private TipoExecucaoServicoMDe consultaMDe;
	private ArrayList<Integer> TiposEntradaNDD;


	/**
	 * Builds the list of handled KINDs and picks the execution type whose key schedules this job.
	 */
	public EntradaEMonitorHelper()
	{
		TiposEntradaNDD = new ArrayList<Integer>();
		consultaMDe = TipoExecucaoServicoMDe.getTipoExecucao(2);
		TiposEntradaNDD.add(ENTRADA_DOC);
		TiposEntradaNDD.add(ENTRADA_CANCELA_DOC);
		TiposEntradaNDD.add(ENTRADA_RET_EVENTO);
	}

	/**
	 * Returns the accumulated structure messages, which are empty when both tables were found. It
	 * throws when processing fails outside the per-row handlers. The next run time is saved on
	 * every path past the license check, including the early return.
	 */
	public String verificarEntradaEmonitor(final JapeSession.SessionHandle hnd, final EntityFacade dwfFacade, JdbcWrapper jdbc, final Element config, boolean forceInit)
			throws Exception
	{


		Map licences = SASComm.getLicensedProducts();
		StringBuilder msgRet = new StringBuilder();
		// Without the licensed product key nothing runs, and no next execution is saved.
		if (licences != null && licences.containsKey("30428"))
		{
			// validaEstrutura runs first and fills msgRet; podeExecutar is consulted only when
			// both tables were found, because || short-circuits.
			if (!validaEstrutura(jdbc, msgRet) || !podeExecutar(dwfFacade, forceInit))
			{
				salvarProximaExecucao(config, hnd);
				return msgRet.toString();
			}

			DESRICAO_OPERACAO.put("210200", "1");
			DESRICAO_OPERACAO.put("210220", "2");
			DESRICAO_OPERACAO.put("210240", "3");
			DESRICAO_OPERACAO.put("210210", "4");
			BigDecimal codEmp = BigDecimal.ZERO;
			ResultSet rsEntrada = null;
			try
			{
				// INICIANDO INTEGRACAO DE NOTAS
				NativeSql sqlEntrada = new NativeSql(jdbc);
				// Only rows still at STATUS 0 are read; atualizaEntradaMonitor moves each handled
				// row to 1 so later runs skip it.
				sqlEntrada.appendSql("SELECT * FROM TBDATABASEINTEGRATIONENTRY WHERE STATUS = 0");
				rsEntrada = sqlEntrada.executeQuery();
				while (rsEntrada.next())
				{

					final BigDecimal id = rsEntrada.getBigDecimal("CONNECTORINTEGRATIONID");

					// Unhandled kinds are marked processed without parsing, so they are not read
					// again.
					if (!TiposEntradaNDD.contains(rsEntrada.getInt("KIND")))
					{
						atualizaEntradaMonitor(jdbc, id);
						continue;
					}

					// The payload bytes are built into a JDOM document, and the descendant paths
					// below find chNFe, tpEvento, cStat, dhRegEvento and xMotivo at any depth.
					String docXml = new String(rsEntrada.getBytes("DOCUMENTDATA"));
					Document doc = XMLUtils.buildDocumentFromString(docXml);
					final String chaveAcesso = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(doc.getRootElement(), ".//chNFe"));
					final String tpEvento = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(doc.getRootElement(), ".//tpEvento"));
					String strStat = StringUtils.getNullAsEmpty(XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(doc.getRootElement(), ".//cStat")));
					// A missing or empty cStat becomes zero, which never equals 135, so sitMDE
					// falls back to ERRO_REGISTRAR_EVENTO.
					final BigDecimal cStat = "".equals(strStat) ? BigDecimal.ZERO : BigDecimalUtil.valueOf(strStat);

					String dhRegEvento = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(doc.getRootElement(), ".//dhRegEvento"));
					String xMotivo = XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(doc.getRootElement(), ".//xMotivo"));
					// The pattern expects an ISO-style date-time with an offset such as -03:00;
					// when dhRegEvento is absent, the current time is used instead.
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

					final Timestamp dhTimestamp = dhRegEvento != null ? new Timestamp(df.parse(dhRegEvento).getTime()) : TimeUtils.getNow();

					// Status 135 maps the event code, for example tpEvento 210200 gives 1 and
					// 210240 gives 3. An event code outside the map gives null, which
					// atualizaInfoIXN and gravarLog then skip. Any other status gives 6.
					final String sitMDE = new BigDecimal(135).compareTo(cStat) == 0 ? DESRICAO_OPERACAO.get(tpEvento) : ERRO_REGISTRAR_EVENTO;

					// Looks up an already imported file by access key. The first match supplies
					// the company and NUARQUIVO; otherwise the company is derived from the XML and
					// nuArquivo stays null.
					FinderWrapper notaFW = new FinderWrapper("ImportacaoXMLNotas", "CHAVEACESSO = ?", new Object[]
					{ chaveAcesso });

					Collection<DynamicVO> dynamicVOs = dwfFacade.findByDynamicFinderAsVO(notaFW);

					BigDecimal nuArquivo = null;
					if (!dynamicVOs.isEmpty())
					{
						final DynamicVO documento = dynamicVOs.iterator().next();
						codEmp = BigDecimalUtil.getValueOrZero(documento.asBigDecimal("CODEMP"));
						nuArquivo = documento.asBigDecimal("NUARQUIVO");
					}
					else
					{
						codEmp = getEmpFromXml(dwfFacade, doc);
					}

					// The row is marked processed before the import is attempted. An exception
					// from either step is caught and written to MensagensMDe with the XML reason
					// and the exception message.
					if (rsEntrada.getInt("KIND") == ENTRADA_DOC)
					{
						try
						{
							atualizaEntradaMonitor(jdbc, id);
							if (chaveAcesso != null)
							{
								// Import and status update share one transaction; the IXN row and
								// a D log entry are written only when saveArquivo returns a
								// nuarquivo element.
								hnd.execWithTX(new JapeSession.TXBlock()
								{

									@Override
									public void doWithTx() throws Exception
									{
										ImportacaoXmlNotaCompraHelper importacaoHelper = new ImportacaoXmlNotaCompraHelper(
												null, null, null, null, dwfFacade, null, null);
										Element retorno = importacaoHelper.saveArquivo(doc, "Importação MD-e NDD", null, null, null);
										BigDecimal nuArq = BigDecimal.ZERO;
										if (XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(retorno, ".//nuarquivo")) != null)
										{
											nuArq = new BigDecimal(XMLUtils.getContentAsString(XMLUtils.SimpleXPath.selectSingleNode(retorno, ".//nuarquivo")));
											atualizaInfoIXN(dwfFacade, nuArq, IMPORTADO_MDE, SITUACAO_MDE_SEMMANIFESTACAO, NFE_USO_AUTORIZADO);
											gravarLog(dwfFacade, chaveAcesso, SITUACAO_MDE_SEMMANIFESTACAO, NFE_USO_AUTORIZADO, STATUS_DOWNLOAD, "Nota baixada");
										}
									}
								});
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
							// codEmp is reassigned on each iteration, so a final copy is taken for
							// the anonymous block.
							final BigDecimal codempresa = codEmp;

							hnd.execWithTX(new JapeSession.TXBlock()
							{

								@Override
								public void doWithTx() throws Exception
								{
									gravarLogMensagensErro(dwfFacade, codempresa, cStat, dhTimestamp, StringUtils.getNullAsEmpty(xMotivo)+"\n"+e.getMessage(), chaveAcesso);
								}
							});

						}
					}
					else if (rsEntrada.getInt("KIND") == ENTRADA_RET_EVENTO)
					{
						try
						{
							atualizaEntradaMonitor(jdbc, id);
							// Event returns apply only to a file already imported under this key;
							// otherwise the row is just marked processed.
							if (chaveAcesso != null && nuArquivo != null)
							{
								final BigDecimal nuArq = nuArquivo;
								hnd.execWithTX(new JapeSession.TXBlock()
								{
									@Override
									public void doWithTx() throws Exception
									{
										atualizaInfoIXN(dwfFacade, nuArq, IMPORTADO_MDE, sitMDE, NFE_USO_AUTORIZADO);
										gravarLog(dwfFacade, chaveAcesso, sitMDE, NFE_USO_AUTORIZADO, STATUS_MANIFESTACAO, xMotivo);
									}
								});
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
							final BigDecimal codempresa = codEmp;

							hnd.execWithTX(new JapeSession.TXBlock()
							{

								@Override
								public void doWithTx() throws Exception
								{
									gravarLogMensagensErro(dwfFacade, codempresa, cStat, dhTimestamp, StringUtils.getNullAsEmpty(xMotivo)+"\n"+e.getMessage(), chaveAcesso);
								}
							});

						}
					}
					else if (rsEntrada.getInt("KIND") == ENTRADA_CANCELA_DOC)
					{
						if (chaveAcesso != null)
						{
							try
							{
								atualizaEntradaMonitor(jdbc, id);
								if (chaveAcesso != null && nuArquivo != null)
								{
									final BigDecimal nuArq = nuArquivo;
									hnd.execWithTX(new JapeSession.TXBlock()
									{
										@Override
										public void doWithTx() throws Exception
										{
											// Passing null for the MD-e situation keeps its
											// current value, while SITUACAONFE becomes cancelled.
											atualizaInfoIXN(dwfFacade, nuArq, IMPORTADO_MDE, null, NFE_CANCELADA);
											gravarLog(dwfFacade, chaveAcesso, null, NFE_CANCELADA, STATUS_CONSULTA, xMotivo);
										}
									});
								}
							}
							catch (Exception e)
							{
								e.printStackTrace();
								final BigDecimal codempresa = codEmp;

								hnd.execWithTX(new JapeSession.TXBlock()
								{

									@Override
									public void doWithTx() throws Exception
									{
										gravarLogMensagensErro(dwfFacade, codempresa, cStat, dhTimestamp, StringUtils.getNullAsEmpty(xMotivo) + "\n"
												+ e.getMessage(), chaveAcesso);
									}
								});

							}
						}
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Any error outside the per-row handlers stops the loop and is rethrown; the
				// finally block still closes the result set and saves the next run time.
				MGEModelException.throwMe(e);
			}
			finally
			{
				JdbcUtils.closeResultSet(rsEntrada);

				salvarProximaExecucao(config, hnd);
			}
		}
		return msgRet.toString();
	}

	/**
	 * Resolves the company by matching a CPF/CNPJ from the document against Empresa.CGC and takes
	 * the lowest positive CODEMP; no match or any exception gives zero.
	 */
	private BigDecimal getEmpFromXml(EntityFacade dwfFacade, Document doc) throws Exception
	{
		BigDecimal codEmpresa = BigDecimal.ZERO;
		try
		{
			Element root = doc.getRootElement();
			Element info = XMLUtils.SimpleXPath.selectSingleNode(root, ".//infNFe");
			if (info == null)
			{
				// Falls back to the CT-e info element when no NF-e info element is present.
				info = XMLUtils.SimpleXPath.selectSingleNode(root, ".//infCte");
			}
			String cpfCnpjDest = ImportacaoXmlNotaCompraHelper.getCpfCnpjFileImported(info, "D");
			String cpfCnpjEmit = ImportacaoXmlNotaCompraHelper.getCpfCnpjFileImported(info, "E");

			String cpfCnpjEmpresa = null;

			// The emitter is chosen only when this fixed INDEFINIDO value equals EMISSAOPROPRIA;
			// otherwise the destination document number is used.
			TipoImportacaoCTe tipoImportacaoCTe = TipoImportacaoCTe.INDEFINIDO;
			if (TipoImportacaoCTe.EMISSAOPROPRIA.equals(tipoImportacaoCTe))
			{
				cpfCnpjEmpresa = cpfCnpjEmit;
			}
			else
			{
				cpfCnpjEmpresa = cpfCnpjDest;
			}

			Collection<DynamicVO> empresas = null;
			FinderWrapper finder = null;
			finder = new FinderWrapper("Empresa", "this.CGC = ? AND this.CODEMP > 0");

			finder.setFinderArguments(new Object[] {cpfCnpjEmpresa});
			finder.setOrderBy("this.CODEMP ASC");

			empresas = dwfFacade.findByDynamicFinderAsVO(finder);
			Iterator iterator = empresas.iterator();
			if (iterator.hasNext())
			{
				DynamicVO empVO = (DynamicVO) iterator.next();
				codEmpresa = empVO.asBigDecimal("CODEMP");
			}

			return codEmpresa;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return BigDecimal.ZERO;
	}

	/**
	 * Returns true when forced, when no ParametroSistema row exists for the key, or when the
	 * current time is strictly after the stored DATA. For example, with DATA at 14:00, a call at
	 * 14:05 runs and one at 13:59 does not.
	 */
	private boolean podeExecutar(EntityFacade dwfFacade, boolean forceInit) throws Exception
	{
		if (forceInit)
		{
			return true;
		}

		Timestamp agora = new Timestamp(System.currentTimeMillis());
		PersistentLocalEntity persistent = null;
		DynamicVO parametroVO = null;
		Timestamp proximaExecucao = null;

		// A missing parameter row leaves proximaExecucao null, which lets the job run.
		try
		{
			persistent = dwfFacade.findEntityByPrimaryKey("ParametroSistema", new Object[]
			{ consultaMDe.getChaveProximaExecucao(), BigDecimal.ZERO });
			parametroVO = (DynamicVO) persistent.getValueObject();
			proximaExecucao = parametroVO.asTimestamp("DATA");
		}
		catch (FinderException e)
		{
		}

		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		cal.add(Calendar.HOUR_OF_DAY, -1);
		if (proximaExecucao == null || (proximaExecucao != null && agora.after(proximaExecucao)))
		{
		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * Reports whether both integration tables can be read and return at least one row. A failing
	 * query is swallowed, so an absent table and an empty one both count as not found. For each
	 * table not found, a message for the DBA is appended to msgRet.
	 */
	public static boolean validaEstrutura(JdbcWrapper jdbc, StringBuilder msgRet)
	{
		boolean hasInputTable = false;
		boolean hasOutputTable = false;
		NativeSql sql = new NativeSql(jdbc);
		ResultSet rs = null;
		try
		{
			sql.appendSql("SELECT *  ");
			sql.appendSql("FROM TBDATABASEINPUTENTRY");
			rs = sql.executeQuery();
			if (rs.next())
				hasInputTable = true;
		}
		catch (Exception e)
		{
		}
		finally
		{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
		}

		// The same NativeSql is reused for the second query after its buffer is cleared.
		sql.resetSqlBuf();

		try
		{
			sql.appendSql("SELECT *  ");
			sql.appendSql("FROM TBDATABASEINTEGRATIONENTRY");
			rs = sql.executeQuery();
			if (rs.next())
				hasOutputTable = true;
		}
		catch (Exception e)
		{
		}
		finally
		{
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
		}

		if (!hasInputTable)
		{
			msgRet.append("Tabela de integração: TBDATABASEINPUTENTRY não encontrada, entrar em contato com o DBA\n");
		}
		if (!hasOutputTable)
		{
			msgRet.append("Tabela de integração: TBDATABASEINTEGRATIONENTRY não encontrada, entrar em contato com o DBA\n");
		}

		if (hasInputTable && hasOutputTable)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Stores the next allowed run as the start of the current hour plus intervaloConsulta hours,
	 * or one hour when the attribute is absent or zero. For example, at 14:37 with an interval of
	 * 3, DATA becomes 17:00. Errors inside the transaction are printed, not thrown, so a
	 * scheduling failure does not fail the caller.
	 */
	private void salvarProximaExecucao(final Element config, final JapeSession.SessionHandle hnd) throws Exception
	{
		hnd.execWithTX(new JapeSession.TXBlock()
		{
			public void doWithTx() throws Exception
			{
				try
				{
					int horasAdicionais = XMLUtils.getAttributeAsBigDecimalOrZero(config, "intervaloConsulta").intValue();
					horasAdicionais = horasAdicionais == 0 ? 1 : horasAdicionais;

					Calendar cal = new GregorianCalendar();
					cal.setTimeInMillis(System.currentTimeMillis());
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);

					cal.add(Calendar.HOUR_OF_DAY, horasAdicionais);
					Timestamp horarioExec = new Timestamp(cal.getTimeInMillis());

					// Uses the factory facade, not the facade the caller works with.
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					PersistentLocalEntity persistent = null;
					DynamicVO parametroVO = null;

					try
					{
						persistent = dwfEntityFacade.findEntityByPrimaryKey("ParametroSistema", new Object[]
						{ consultaMDe.getChaveProximaExecucao(), BigDecimal.ZERO });
						parametroVO = (DynamicVO) persistent.getValueObject();
					}
					catch (FinderException f)
					{
						parametroVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ParametroSistema");
					}

					parametroVO.setProperty("DATA", horarioExec);

					// A missing row is created with the fixed key, user 0 and type D; an existing
					// row is updated in place.
					if (persistent == null)
					{
						parametroVO.setProperty("CHAVE", consultaMDe.getChaveProximaExecucao());
						parametroVO.setProperty("CODUSU", BigDecimal.ZERO);
						parametroVO.setProperty("DESCRICAO", "Parâmetro do sistema(não alterar)");
						parametroVO.setProperty("TIPO", "D");
						dwfEntityFacade.createEntity("ParametroSistema", parametroVO);
					}
					else
					{
						persistent.setValueObject(parametroVO);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Loads the ImportacaoXMLNotas row by NUARQUIVO and writes only the non-null arguments, so a
	 * null leaves that column unchanged.
	 */
	private void atualizaInfoIXN(EntityFacade dwfFacade, BigDecimal nuArquivo, String impMDE, String sitMDe, String sitNFe) throws Exception
	{
		PersistentLocalEntity persistentLocalEntity = dwfFacade.findEntityByPrimaryKey("ImportacaoXMLNotas", nuArquivo);
		EntityVO vo = persistentLocalEntity.getValueObject();
		DynamicVO dynamicVO = ((DynamicVO) vo);
		if (impMDE != null)
		{
			dynamicVO.setProperty("IMPORTADOMDE", impMDE);
		}
		if (sitMDe != null)
		{
			dynamicVO.setProperty("SITUACAOMDE", sitMDe);
		}
		if (sitNFe != null)
		{
			dynamicVO.setProperty("SITUACAONFE", sitNFe);
		}
		persistentLocalEntity.setValueObject(vo);
	}

	/**
	 * Appends one LogRegistrosMDe row per call; a null situation, status or reason is left at the
	 * entity default.
	 */
	private void gravarLog(EntityFacade dwfFacade, String chaveAcesso, String sitMDe, String sitNFe, String status, String motivo) throws Exception
	{
		EntityVO LogRegistrosMDeVO = dwfFacade.getDefaultValueObjectInstance("LogRegistrosMDe");
		DynamicVO dynamicLogVO = ((DynamicVO) LogRegistrosMDeVO);
		dynamicLogVO.setProperty("CHAVEACESSO", chaveAcesso);
		if (sitMDe != null)
		{
			dynamicLogVO.setProperty("SITUACAOMDE", sitMDe);
		}
		if (sitNFe != null)
		{
			dynamicLogVO.setProperty("SITUACAONFE", sitNFe);
		}
		if (status != null)
		{
			dynamicLogVO.setProperty("STATUS", status);
		}
		if (motivo != null)
		{
			dynamicLogVO.setProperty("MOTIVONDDIGITAL", motivo);
		}

		dwfFacade.createEntity("LogRegistrosMDe", LogRegistrosMDeVO);
	}

	/**
	 * Records a failure in MensagensMDe with the company, response status and time, reason text
	 * and access key.
	 */
	private void gravarLogMensagensErro(EntityFacade dwfFacade, BigDecimal codEmp, BigDecimal statusResposta, Timestamp dhResposta, String motivoResp,
			String chaveNFe) throws Exception
	{
		DynamicVO logMdeVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("MensagensMDe");
		logMdeVO.setProperty("CODEMP", codEmp);
		logMdeVO.setProperty("STATUSRESP", statusResposta);
		logMdeVO.setProperty("MOTIVORESP", motivoResp);
		logMdeVO.setProperty("DHRESP", dhResposta);
		logMdeVO.setProperty("CHAVEACESSO", chaveNFe);
		dwfFacade.createEntity("MensagensMDe", logMdeVO);
	}

	/**
	 * Sets STATUS to 1 for the given CONNECTORINTEGRATIONID, which drops the row from the STATUS =
	 * 0 query. Any SQL error is rethrown as EventNfeException carrying only the message.
	 */
	private void atualizaEntradaMonitor(JdbcWrapper jdbc, BigDecimal id) throws Exception
	{
		NativeSql sqlEntrada = new NativeSql(jdbc);
		try
		{
			sqlEntrada.appendSql("UPDATE TBDATABASEINTEGRATIONENTRY ");
			sqlEntrada.appendSql("SET STATUS = :STATUS ");
			sqlEntrada.appendSql("WHERE CONNECTORINTEGRATIONID = :ID");
			sqlEntrada.setNamedParameter("STATUS", BigDecimal.ONE);
			sqlEntrada.setNamedParameter("ID", id);
			sqlEntrada.executeUpdate();
		}
		catch (Exception e)
		{
			throw new EventNfeException(e.getMessage());
		}
		finally
		{
			NativeSql.releaseResources(sqlEntrada);
		}
	}
}
