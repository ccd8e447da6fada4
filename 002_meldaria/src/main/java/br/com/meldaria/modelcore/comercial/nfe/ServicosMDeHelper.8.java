package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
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

import javax.ejb.FinderException;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Registers MD-e events by queueing an envEvento XML in TBDATABASEINPUTENTRY, and runs the NF-e
 * and CT-e queries per company. Per-run state lives in instance fields.
 */
public class ServicosMDeHelper {
	
	private EntityFacade dwfFacade;
	private Element config;
	private Empresa empresa;
	private DynamicVO empresaVO;
	/**
	 * These counters decide the wording of the message logged by verificaMensagensProcessamento.
	 */
	private int qtdNotasLocalizadas = 0;
	private int qtdNotasAtualizadas = 0;
	private boolean podeExecutar = false;
    private int tipoJob;
	private Element paramsChamadaServico = null;
	private BigDecimal codEmpresa = BigDecimal.ZERO;
    /**
     * Recomputed for each company in processaConsultaNotas.
     */
    private boolean executarConsultaCTe = true;
    private boolean executarConsultaNFe = true;
	private boolean paramSalvarLogEmArquivo;
	
	public String registrarManifestacaoIntegracaoNDD(final BigDecimal codEmp, final String chaveNfe, final String acao, 
			final String justifOperNaoRealizada) throws Exception {
		// Reads only the latest log row of the key, the one with the highest sequencia.
		String sqlGetSituacaoNfeLog = "SELECT SITUACAONFE, STATUS "
				+ " FROM TGFMDELOG "
				+ " WHERE chaveacesso = :CHAVEACESSO " 
				+ " AND sequencia = "
				+ " (SELECT MAX (sequencia) "
				+ " FROM TGFMDELOG "
				+ " WHERE chaveacesso = " 
				+ " :CHAVEACESSO)";  
		StringBuffer retorno = new StringBuffer();
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		NativeSql sqlSelSituacaoStatus = null;
		try {
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			StringBuilder msgRet = new StringBuilder();
			if (!EntradaEMonitorHelper.validaEstrutura(jdbc, msgRet)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03283", new Exception(msgRet.toString())); 
			}
			
			sqlSelSituacaoStatus = new NativeSql(jdbc);
			sqlSelSituacaoStatus.appendSql(sqlGetSituacaoNfeLog);
			sqlSelSituacaoStatus.setNamedParameter("CHAVEACESSO", chaveNfe);
			rs = sqlSelSituacaoStatus.executeQuery();
			if (rs.next()) {
				// Refuses to queue a new event while the latest row has SITUACAONFE 3 or STATUS A.
				if ("3".equals(rs.getString("SITUACAONFE")) || "A".equals(rs.getString("STATUS"))) {
					throw (Exception) SKError.registry(TSLevel.ERROR, 
							"CORE_E03284", 
							new Exception("O registros está aguardando um evento ser concluido ou 'Situação NF-e' é igual a 'NF-e cancelada'."));
				}
				
		        // The next batch id is the current MAX(ID) of TBDATABASEINPUTENTRY plus one. An
		        // empty table yields 0, so the first id is 1.
		        int idLote = Integer.valueOf(getIdLote()).intValue() + 1;
				// montaXmlDocData calls verificarEmpresa before reading empresaVO, and getJobEmp
				// on the insert below reads empresaVO too, so this call must stay ahead of the
				// insert.
				String docXml = montaXmlDocData(chaveNfe, codEmp, acao, idLote);
				NativeSql sqlInsSaidaEmonitor = null;
				JapeSession.SessionHandle hnd = null;
				
				try {
					sqlInsSaidaEmonitor = new NativeSql(jdbc);
					sqlInsSaidaEmonitor.appendSql("INSERT INTO TBDATABASEINPUTENTRY ");
					sqlInsSaidaEmonitor.appendSql(" ( ID,STATUS,JOB,DOCUMENTUSER,KIND,DOCUMENTDATA ) ");
					sqlInsSaidaEmonitor.appendSql(" VALUES ( :ID, :STATUS, :JOB, :DOCUMENTUSER, :KIND, :DOCUMENTDATA ) ");
					sqlInsSaidaEmonitor.setNamedParameter("ID", idLote);
					sqlInsSaidaEmonitor.setNamedParameter("STATUS", BigDecimal.ZERO);
					sqlInsSaidaEmonitor.setNamedParameter("JOB", getJobEmp());
					sqlInsSaidaEmonitor.setNamedParameter("DOCUMENTUSER", "0");
					sqlInsSaidaEmonitor.setNamedParameter("KIND", BigDecimal.ONE);
					// getBytes() encodes with the JVM default charset.
					sqlInsSaidaEmonitor.setNamedParameter("DOCUMENTDATA", docXml.getBytes());
					sqlInsSaidaEmonitor.executeUpdate();
					
					// The entity update runs in its own Jape transaction, separate from the raw
					// insert on jdbc.
					hnd = JapeSession.open();
					hnd.execWithTX(new JapeSession.TXBlock() {
						@Override
						public void doWithTx() throws Exception {
							Collection<PersistentLocalEntity> importacoes = dwfFacade.findByDynamicFinder(new FinderWrapper("ImportacaoXMLNotas",
									"this.CHAVEACESSO = ?  AND this.CODEMP = ? ",
									 new Object[]{ chaveNfe, empresa.codigo}));
							
							// An ImportacaoXMLNotas row must exist for this key and the company in
							// the field empresa, otherwise next() throws. Only the first match is
							// updated.
							PersistentLocalEntity importacao = importacoes.iterator().next();
							DynamicVO importacaoVO = (DynamicVO) importacao.getValueObject();
							importacaoVO.setProperty("SITUACAOMDE", MDeUtils.TipoOperacaoMDe.getCodigo("A"));
							importacao.setValueObject((EntityVO) importacaoVO);
							MDeUtils.gravarLogRegistros(dwfFacade, importacaoVO, "A");
						}
					});
				} finally {
					NativeSql.releaseResources(sqlInsSaidaEmonitor);
					JapeSession.close(hnd);
				}
			} 
		} finally {
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(sqlSelSituacaoStatus);
			JdbcWrapper.closeSession(jdbc);
		}
		// retorno is never appended to, so callers always get an empty string. Failure is reported
		// only by exceptions, and no log row for the key means nothing is queued.
		return retorno.toString();
	}
	
	private String montaXmlDocData(String chaveNfe, BigDecimal codEmp, String tpEvento, int idLote)
			throws Exception {
		verificarEmpresa(codEmp);
		Empresa empresa = new Empresa(empresaVO);
		
		// The XXX pattern writes the offset as e.g. -03:00, and a new formatter is built on every
		// call.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
		StringBuilder documentdata = new StringBuilder();
		// Only an ambiente of exactly "1" gives tpAmb 1. Anything else, null included, gives 2.
		String tpAmb = "1".equals(empresa.ambiente) ? "1" : "2";
		documentdata.append("<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">");
		// The id is left-padded to 15 digits, e.g. 42 becomes 000000000000042.
		documentdata.append("<idLote>").append(getZeroLeft(String.valueOf(idLote), 15)).append("</idLote>");
		documentdata.append("<evento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">");
		// The Id is "ID" + event type + key + "01", matching the fixed nSeqEvento of 1 below.
		documentdata.append("<infEvento Id=\"").append("ID").append(tpEvento).append(chaveNfe).append("01").append("\">");
		documentdata.append("<cOrgao>").append("91").append("</cOrgao>");
		documentdata.append("<tpAmb>").append(tpAmb).append("</tpAmb>");
		documentdata.append(getEmpCGC(empresa.cgc));
		documentdata.append("<chNFe>").append(chaveNfe).append("</chNFe>");
		documentdata.append("<dhEvento>").append(sdf.format(TimeUtils.getNow())).append("</dhEvento>");
		documentdata.append("<tpEvento>").append(tpEvento).append("</tpEvento>");
		documentdata.append("<nSeqEvento>").append("1").append("</nSeqEvento>");
		documentdata.append("<verEvento>1.00</verEvento>");
		documentdata.append("<detEvento versao=\"1.00\">");
		documentdata.append("<descEvento>").append(MDeUtils.TipoOperacaoMDe.getDescricao(tpEvento)).append("</descEvento>");
		documentdata.append("</detEvento>");
		documentdata.append("</infEvento>");
		documentdata.append("</evento>");
		documentdata.append("</envEvento>");
		return documentdata.toString();
	}

	/**
	 * More than 11 characters is sent as CNPJ, e.g. 14 digits, and 11 or fewer as CPF.
	 */
	private String getEmpCGC(String cgc) {
		if (cgc.length() > 11) {
			return "<CNPJ>" + cgc + "</CNPJ>";
		}
		return "<CPF>" + cgc + "</CPF>";
	}

    /**
     * Returns MAX(ID) as text, "0" when the table is empty.
     */
    private String getIdLote() throws Exception {
        NativeSql sqlParam = null;
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        try {
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            sqlParam = new NativeSql(jdbc);
            sqlParam.appendSql("SELECT NULLVALUE (MAX (ID), 0) AS ID FROM TBDATABASEINPUTENTRY");
            rs = sqlParam.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return String.valueOf(rs.getInt("ID"));
        } finally {
            NativeSql.releaseResources(sqlParam);
            JdbcUtils.closeResultSet(rs);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Shorter values are padded with leading zeros. Longer ones are returned unchanged, never
     * truncated.
     */
    private String getZeroLeft(String number, int size) {
        while (number.length() < size) {
            number = "0" + number;
        }
        return number;
    }

	private Object getJobEmp() throws Exception {
		return empresaVO.asString("EmpresaFinanceiro.JOBMDENDDIGITAL");
	}

    /**
     * Reads the baixarXml attribute of the CONFIGURACAOMDE parameter with CODUSU 0. It is false
     * when that row is absent.
     */
    private boolean baixarNaConciencia() throws Exception {
        boolean podeBaixar = false;
        JdbcWrapper jdbc = null;
        ResultSet rs = null;
        NativeSql sqlParam = null;
        try {
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sqlParam = new NativeSql(jdbc);
            sqlParam.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'CONFIGURACAOMDE' AND CODUSU = 0");
            rs = sqlParam.executeQuery();
            if (rs.next()) {
                Document doc = XMLUtils.buildDocumentFromString(rs.getString(1));
                Element resultConfig = doc.detachRootElement();
                podeBaixar = XMLUtils.getAttributeAsBoolean(resultConfig, "baixarXml");
            }
        } finally {
            if (rs != null) {
                rs.close();
            }
            NativeSql.releaseResources(sqlParam);
            JdbcWrapper.closeSession(jdbc);
        }
        return podeBaixar;
    }
    private Timestamp getDataHoraTimestamp(Element source, String elementName) {
        return getTimestamp(source, elementName, MDeUtils.yyyymmddThhmmss);
    }

    /**
     * Returns null when the element is absent or its text does not parse with sdf.
     */
    private Timestamp getTimestamp(Element source, String elementName, SimpleDateFormat sdf) {
        String content = XMLUtils.getContentChildAsString(source, elementName);
        Timestamp dataHora = null;
        if (content != null) {
            try {
                dataHora = new Timestamp(sdf.parse(content).getTime());
            } catch (Exception e) {
                // se houver erro retorna null
            }
        }
        return dataHora;
    }

    private void verificaMensagensProcessamento(final BigDecimal codStatusResposta, final Timestamp dhResposta) throws Exception {
        // With both counters at zero, the "already processed" message is logged.
        if (qtdNotasLocalizadas == 0 && qtdNotasAtualizadas == 0){
            String motivo = "Todos os documentos localizados já foram processados anteriormente.";
            MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivo, null);
        } else {
            String msgParcial = "";
            String motivo ;

            if (qtdNotasLocalizadas > 0) {
                msgParcial = String.valueOf(qtdNotasLocalizadas) + " documento(s) incluído(s).";
            }
            // With 2 included and 3 updated, "2 documento(s) incluído(s)." becomes "2 documento(s)
            // incluído(s) e 3 documento(s) com statu(s) atualizado(s)." With none included, only
            // the second sentence remains.
            if (qtdNotasAtualizadas > 0){
                msgParcial = msgParcial.replace(".", " e ") + String.valueOf(qtdNotasAtualizadas) + " documento(s) com statu(s) atualizado(s).";
            }
            motivo = msgParcial;
            MDeUtils.gravarLogMensagens(dwfFacade, empresa.codigo, codStatusResposta, dhResposta, motivo, null);
        }
    }
    
	public void processaConsultaNotas(boolean isForcarConsulta) throws Exception {
		Collection<DynamicVO> empresas = null;
        JapeSession.SessionHandle hnd = null;

        mensageDebug(String.format("Início do método processaConsultaNotas com o codEmpresa %S, TipoJob %S ", codEmpresa, tipoJob));
        try {
            hnd = JapeSession.open();
            if (codEmpresa.compareTo(BigDecimal.ZERO) != 0) {
                DynamicVO empresaVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Empresa", codEmpresa);
                empresas = new ArrayList<>();
                empresas.add(empresaVO);
            } else {
                // Picks the lowest CODEMP per CGC among active companies that pass the MDe or
                // transport DF-e and NFE filters, so each CGC is queried once.
                StringBuffer queryCodEmpMin = new StringBuffer();
                queryCodEmpMin.append("(SELECT MIN(TGF.CODEMP) ");
                queryCodEmpMin.append(" FROM TSIEMP TSI INNER JOIN TGFEMP TGF ON TGF.CODEMP = TSI.CODEMP ");
                queryCodEmpMin.append(" WHERE (TGF.UTILIZAMDE  <> 'N' OR TGF.UTILIZADFETRANSP ='S') AND TGF.NFE <> 0 AND TGF.ATIVO = 'S' ");
                queryCodEmpMin.append(" GROUP BY TSI.CGC)");
                empresas = dwfFacade.findByDynamicFinderAsVO(new FinderWrapper("Empresa", "CODEMP IN (" + queryCodEmpMin + ")"));
            }

            // codEmpresa is reassigned for every company. After the loop it holds the last one
            // processed, so a later call on the same instance takes the single-company branch.
            for (DynamicVO empVO : empresas) {
                codEmpresa = empVO.asBigDecimal("CODEMP");
                verificaExistenciaParams();
                mensageDebug(String.format("Após verificaExistenciaParams codEmpresa %S", codEmpresa));

                // Se os parâmetros são informados então não será executado todas as consultas!
                if (paramsChamadaServico != null) {
                    // A missing tipoDoc counts as 0. Values 1 and 3 check the CT-e window, 3 also
                    // skips NF-e, and any other value skips CT-e. With params, NF-e is never
                    // checked against its window.
                    int tipoDoc = BigDecimalUtil.getValueOrZero(XMLUtils.getAttributeAsBigDecimal(paramsChamadaServico, "tipoDoc")).intValue();
                    
                    executarConsultaNFe = true;
                    if (tipoDoc == 1 || tipoDoc == 3) {
	                    try {
	                    	executarConsultaCTe = validarConsulta(isForcarConsulta, 3) || podeExecutar(3);
	                    } catch (Exception e) {
	                        StringBuilder msg = new StringBuilder();
	                        if (tipoDoc == 1) {
	                            msg.append("Serviço de consulta NFe não executado, execute apenas o tipo de documento 'NF-e'.\n");
	                        }
	                        msg.append(e.getMessage());
	                        throw (Exception) SKError.registry(TSLevel.ERROR, "CORE_E03285", new Exception(msg.toString()));
	                    }

	                    if (tipoDoc == 3) {
	                        executarConsultaNFe = false;
	                    }
                    } else {
                    	executarConsultaCTe = false;
                    }
                } else {
                    // Without params, an exception from validarConsulta is not caught here. It
                    // ends the loop, so the remaining companies are not processed.
                    executarConsultaCTe = validarConsulta(isForcarConsulta, 3) || podeExecutar(3);
                    executarConsultaNFe = validarConsulta(isForcarConsulta, 2) || podeExecutar(2);
                }

                if (executarConsultaNFe || executarConsultaCTe) {
                    mensageDebug("dentro do if executarConsultaNFe || executarConsultaCTe");
                    // A failure in buscarNotasEmitidas is only logged for this company. The loop
                    // goes on, and the next execution time is still saved below.
                    try {
                        buscarNotasEmitidas(empVO);
                    } catch (Exception e) {
                    	String msgException = null;
                        e.printStackTrace();
                        // This parser message is replaced with a note that the next schedule will
                        // retry.
                        if (e.getMessage().contains("White spaces are required between publicId and systemId")){
                            msgException = "Motivo: Ocorreu um erro no retorno por parte da SEFAZ e uma nova tentativa de consulta será realizada no próximo agendamento";
                        } else {
                        	msgException = e.getMessage();
                        }
                        MDeUtils.gravarLogMensagens(dwfFacade, empVO.asBigDecimal("CODEMP"), null, null, msgException, null);
                        if (paramSalvarLogEmArquivo) {
                        	MDeUtils.gravarLogEmArquivo(empVO.asBigDecimal("CODEMP"));
                        }
                    }

                    // The next execution is saved even when the query above failed.
                    if (executarConsultaNFe) {
                        salvarProximaExecucao(2);
                    }

                    if (executarConsultaCTe) {
                        salvarProximaExecucao(3);
                    }
                }
            }
        } finally {
            JapeSession.close(hnd);
        }

        mensageDebug("Fim processaConsultaNotas");
    }

    /**
     * Returns false when the query is not forced or config is null, leaving podeExecutar to
     * decide. Otherwise it throws if the request is too early and returns true when allowed or
     * when no ConfiguracaoDFe row or next time exists.
     */
    private boolean validarConsulta(boolean isForcarConsulta, int tipoExecucao) throws Exception {
		if(isForcarConsulta && config != null){
			mensageDebug("Inicio do validarConsulta");
			TipoExecucaoServicoMDe tipoExec = TipoExecucaoServicoMDe.getTipoExecucao(tipoExecucao);
    		Timestamp horaDaSolicitacaoServico = TimeUtils.getNow();
    		
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
			PersistentLocalEntity persistent = null;
			DynamicVO confDfeVO = null;
			Timestamp proximaExecucao = null;
			
			try {
				persistent = dwfEntityFacade.findEntityByPrimaryKey("ConfiguracaoDFe", codEmpresa);
				confDfeVO = (DynamicVO) persistent.getValueObject();
				proximaExecucao = confDfeVO.asTimestamp(tipoExec.getChaveProximaExecucao());
			} catch (FinderException e) {
				//not found
			}
			
			if(proximaExecucao != null){
				long proximaExecCalc = proximaExecucao.getTime();

				//zera os segundos
				horaDaSolicitacaoServico = TimeUtils.clearFields(horaDaSolicitacaoServico, new int[] { Calendar.SECOND, Calendar.MILLISECOND });
				Timestamp proxExecCalc = TimeUtils.clearFields(new Timestamp(proximaExecCalc), 
						new int[] { Calendar.SECOND, Calendar.MILLISECOND });
				boolean naoExecutar = false;
				
				// With explicit params, the limit is 60 minutes after a previous execution derived
				// from the next one and the configured interval. Without params, the limit is the
				// next execution itself.
				if(paramsChamadaServico != null){
					int intervaloExec = XMLUtils.getAttributeAsBigDecimalOrZero(config, tipoExec.getAtributoIntervalo()).intValue();
                    int diaAdicional = 1;
					Timestamp horaExecAnterior = recalculaHorario(XMLUtils.getAttributeAsString(config, tipoExec.getAtributoHora()),
							proxExecCalc, diaAdicional, -intervaloExec);
					int minutosAdicionais = 60;
					Timestamp umaHoraAposExecAnterior = recalculaHorario(XMLUtils.getAttributeAsString(config, tipoExec.getAtributoHora()), 
							horaExecAnterior, diaAdicional, minutosAdicionais);
					
					//deve ser uma hora depois da execucao anterior
					naoExecutar = horaDaSolicitacaoServico != null && horaDaSolicitacaoServico.before(umaHoraAposExecAnterior);
				}
				
				if (naoExecutar || (paramsChamadaServico == null && horaDaSolicitacaoServico.before(proxExecCalc))) {
			        // Type 2 is reported as NF-e and every other type as CT-e.
			        String consulta = tipoExecucao == 2 ? "NF-e" : "CT-e"; 
					throw (Exception) SKError.registry(TSLevel.ERROR, 
							"CORE_E03286",
							new Exception("Serviço de consulta " + consulta +" não executado. \n Próxima execução permitida a partir de: " +
									TimeUtils.formataDDMMYYYY(Long.valueOf(proximaExecCalc)) + " ás " +
									FORMAT_HOUR.format(Long.valueOf(proximaExecCalc))));
				}
			}
			mensageDebug("Fim do validarConsulta");
			return true;
    	}
    	
    	return false;
    }

	private DateFormat FORMAT_HOUR = new SimpleDateFormat("HH:mm");
	
}
