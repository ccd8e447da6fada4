/*
 * Polls an FTP folder for ".ret" return files, parses each one into EDZ records, and matches every
 * record to partners by CPF/CNPJ. A partner matches either directly or through a contact flagged
 * as partner (SOCIO), and the job then writes occurrence movements plus detail rows in one
 * transaction. onSchedule drives the flow: locks, parameters, the throttle kept in the
 * AgendadorBuscaArquivo singleton, an optional cut of a large batch to one complete day, then a
 * map of InfoParceiro keyed by partner code. processarOcorrencias must fill that map's occurrences
 * before gerarMovimentos writes them, and handled files are finally renamed with a ".process"
 * suffix. FtpRetryConnection reconnects before every FTP call and gives each call up to three
 * attempts. TGFAEP rows record which partner already got movements from which file.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.edz.CCF;
import br.com.meldaria.modelcore.edz.ProcessadorEDZHelper;
import br.com.meldaria.modelcore.edz.ReceitaCNPJ;
import br.com.meldaria.modelcore.edz.ReceitaCPF;
import br.com.meldaria.modelcore.edz.RegistroEDZ;
import br.com.meldaria.modelcore.edz.Sintegra;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.FtpHelper;
import br.com.meldaria.modelcore.util.MGECoreParameter;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ResourceLock;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Job que busca arquivos de retorno EDZ no FTP e os processa, gerando ocorrências para os parceiros.
 *
 */
public abstract class BuscadorArquivoEDZJobBean implements SessionBean
{
	/**
	 * Lock name taken by onSchedule together with the executor lock, so a polling cycle and the
	 * executor do not overlap through these two locks.
	 */
	public static final String RESOURCE_LOCK_ID = "br.com.meldaria.mge.BuscadorArquivoEDZ";
	/**
	 * Read once at class load; tracing to System.out is on only when the system property
	 * edz.debug.mode parses as true.
	 */
	private static final boolean debugMode = Boolean.valueOf(System.getProperty("edz.debug.mode", "false"));
    /**
     * Suffix added on rename. The listing filter requires names ending in ".ret", so a renamed
     * file such as "a.ret.process" is never listed again.
     */
    private static final String EXT_ARQUIVO_PROCESSADO = ".process";
    private static final String PREFIX_REGEX = "REGEX:";
    /**
     * Finds names containing, for example, "EDZCPF123_NP45"; group 1 captures the CPF or CNPJ
     * part, which getNomeArquivoPar swaps to build the sibling file name.
     */
    private static final Pattern regexParDeArquivo = Pattern.compile("EDZ(CPF|CNPJ)[0-9]+_NP[0-9]+", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Turns FTP file timestamps into day keys for the grouping done when a batch is large.
     */
    private static final SimpleDateFormat ddMMyyyy = new SimpleDateFormat("ddMMyyyy");


	/**
	 * Session context handed in by the container through setSessionContext.
	 */
	private SessionContext ctx;

	/**
	 * Runs one polling cycle. Any Throwable is rethrown through MGEModelException.throwMe, while
	 * the finally block releases whichever locks were taken and closes both FTP connections.
	 */
	public void onSchedule() throws Exception
	{
	    FtpRetryConnection retFtp = null;
	    FtpRetryConnection envFtp = null;
		ResourceLock.LockHandle lockExecutorHandle = null;
		ResourceLock.LockHandle lockBuscadorHandle = null;
		try{

            // The executor lock is always taken before this job's own lock; each handle is
            // released in finally only if it was obtained.
            lockExecutorHandle = ResourceLock.getLock("br.com.meldaria.mge.ExecutorOcorrenciaEDZ", true);
            lockBuscadorHandle = ResourceLock.getLock(RESOURCE_LOCK_ID, true);

            String configFtp;
            String pastaBuscaArquivo;
            String pastaEnvioArquivo;
            int minutosBuscaArquivo;

            JapeSession.SessionHandle hnd = null;
            try{
                // A short low-priority session that only reads the four parameters; it is closed
                // before any FTP work begins.
                hnd = JapeSession.open();
                hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
                configFtp = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mge.config.ftp.edz"));
                pastaBuscaArquivo = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mge.pasta.busca.arquivo.edz"));
                pastaEnvioArquivo = StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("mge.pasta.envio.arquivo.edz"));
                // The search interval in minutes, truncated to an int.
                minutosBuscaArquivo = ((BigDecimal) MGECoreParameter.getParameter("mge.tempo.busca.arquivo.edz")).intValue();
            }finally{
                JapeSession.close(hnd);
            }

            // Without an FTP configuration the cycle ends here; the finally block still releases
            // both locks.
            if(configFtp == null){
              return;
            }

            Timestamp agora = new Timestamp(System.currentTimeMillis());
                        
            // Zero or negative values become 1, so consecutive cycles are at least one minute
            // apart.
            if(minutosBuscaArquivo < 1){
                minutosBuscaArquivo = 1;//intervalo mínimo de um minuto.
            }

            // Verifica se já passou tempo suficiente desde a ultima execução
            AgendadorBuscaArquivo agendador = AgendadorBuscaArquivo.getInstance();
            // The first cycle (null) always runs. With an interval of 5 and the last run at 10:00,
            // a call at 10:04 gives 4 and is skipped, while 10:05 gives 5 and runs. The time is
            // stored before any work, so a failed cycle still counts as the last run;
            // executarAgora resets it.
            if(agendador.ultimaExecucao == null || TimeUtils.getDifferenceInMinutes(agora, agendador.ultimaExecucao) >= minutosBuscaArquivo){
                agendador.setUltimaExecucao(agora);
                  
                if(debugMode) {
                   System.out.println("BuscadorArquivoEDZJobBean - conectando no ftp " + configFtp + "/" + pastaBuscaArquivo + " ...");
                }
                
                // Both connections use the same server configuration. The return folder supplies
                // and renames the .ret files, and the send folder is only queried for the .txt
                // half of a pair.
                retFtp = new FtpRetryConnection(configFtp, pastaBuscaArquivo);
                envFtp = new FtpRetryConnection(configFtp, pastaEnvioArquivo);
                // Only names ending in ".ret" are listed; already renamed ".process" files are
                // excluded.
                List<FTPFile> files = retFtp.getFiles(".+\\.ret$");

                if(debugMode) {
                    System.out.println("BuscadorArquivoEDZJobBean - " + files.size() + " arquivos .ret encontrados");
                 }
                
                // Caso sejam muitos arquivos, vamos processar apenas os completos de um dia
				if(files.size() > 100) {
					if(debugMode) {
						System.out.println("BuscadorArquivoEDZJobBean - São muitos arquivos a serem processados de uma só vez, agrupando por dia...");
					}

					// Oldest first, so the LinkedHashMap keeps days in chronological order and the
					// selection loop below picks the earliest eligible day.
					Collections.sort(files, new Comparator<FTPFile>() {
						public int compare(FTPFile arg0, FTPFile arg1) {
							return arg0.getTimestamp().compareTo(arg1.getTimestamp());
						}
					});

					HashSet<String> incompleteDayList = new HashSet<String>();
					LinkedHashMap<String, Collection<FTPFile>> groupFileByDay = new LinkedHashMap<String, Collection<FTPFile>>();
					for(FTPFile file : files) {
						// The day key is the ddMMyyyy string of the file's timestamp.
						String creationDay = ddMMyyyy.format(file.getTimestamp().getTime());
						Collection<FTPFile> groupFiles = groupFileByDay.get(creationDay);
						if(groupFiles == null) {
							groupFiles = new ArrayList<FTPFile>();
							groupFileByDay.put(creationDay, groupFiles);
						}
						groupFiles.add(file);

						// For a paired name, an existing sibling .ret joins this day's group, even
						// when its own timestamp falls on another day. If no sibling .ret exists
						// but the sibling .txt is still in the send folder, the other half has not
						// returned, so the whole day is marked incomplete.
						String nomeArquivoPar = getNomeArquivoPar(file);
						if(nomeArquivoPar != null) {
							Collection<FTPFile> arquivosPares = retFtp.getFiles(nomeArquivoPar);
							if(arquivosPares.isEmpty()) {
								nomeArquivoPar = nomeArquivoPar.replace(".ret", ".txt");
								if(envFtp.getFiles(nomeArquivoPar).size() > 0) {
									// Caso exista arquivo .txt pareado mas não exista o arquivo .ret par, o dia fica de fora
									incompleteDayList.add(creationDay);
								}
							} else {
								groupFiles.addAll(arquivosPares);
							}
						}
					}

					// Keeps only the oldest day not flagged as incomplete; the break stops after
					// that one day. If every day is incomplete, files ends up empty and the cycle
					// writes nothing and renames nothing.
					files = new ArrayList<FTPFile>();
					for(Map.Entry<String, Collection<FTPFile>> entry : groupFileByDay.entrySet()) {
						String creationDay = entry.getKey();
						if(incompleteDayList.contains(creationDay)) {
							continue;
						}

						files.addAll(entry.getValue());
						break;
					}
				}

                // As informações de movimento são agrupadas por parceiro
                Map<BigDecimal, List<InfoParceiro>> infosPorParceiro = new HashMap<>();
                // The names gathered here are renamed only after gerarMovimentos has returned.
                Collection<String> arquivosProcessados = new ArrayList<>();

                // Para cada arquivo, vamos popular uma estrutura com todas as informações necessárias para gerar os movimentos.
                for(FTPFile file : files){
                    String fileName = file.getName();
                    
                    if(debugMode) {
                       System.out.println("BuscadorArquivoEDZJobBean - baixando arquivo " + fileName + "...");
                    }

                    // The same pairing rule applies per file. When the sibling .txt was sent but
                    // its .ret has not arrived, the file is skipped and left as .ret for a later
                    // cycle. A name without the pair pattern returns null and is processed on its
                    // own.
                    String nomeArquivoPar = getNomeArquivoPar(file);
                    if(nomeArquivoPar != null) {
                    	Collection<FTPFile> arquivosPares = retFtp.getFiles(nomeArquivoPar);
                    	if(arquivosPares.isEmpty()) {
	            			nomeArquivoPar = nomeArquivoPar.replace(".ret", ".txt");
	            			if(envFtp.getFiles(nomeArquivoPar).size() > 0) {
                                // Caso haja par, mas o mesmo ainda não exista como arquivo .ret, vamos ignorar o arquivo
	            				continue;
	            			}
                    	}
                    }
                    
                    // Downloaded over a fresh connection, retried on IOException as described in
                    // FtpRetryConnection.
                    String content = retFtp.getFileContent(file.getName());

                    if(debugMode) {
                        System.out.println("BuscadorArquivoEDZJobBean - arquivo " + file.getName() + " baixado, processando...");
                     }
                    
                    Collection<RegistroEDZ> registrosEDZ = ProcessadorEDZHelper.processar(content, file.getName());

                    if(debugMode) {
                        System.out.println("BuscadorArquivoEDZJobBean - arquivo " + file.getName() + " processado! Foram encontrados " + registrosEDZ.size() + " registros EDZ.");
                     }

                    // A new session for each file, with JDBC connection reuse turned off.
                    hnd = null;
                    JdbcWrapper jdbc = null;
                    NativeSql queExisteArquivoParc = null;
                    try{
                        hnd = JapeSession.open();
                        hnd.setReuseJDBCConnection(false);
                        hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);

                        if(debugMode) {
                           System.out.println("BuscadorArquivoEDZJobBean - localizando parceiros afetados...");
                        }
                        
                        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                        
                        jdbc = dwfEntityFacade.getJdbcWrapper();
                        queExisteArquivoParc = new NativeSql(jdbc);

                        // Built once per file and reused for every partner lookup; a returned row
                        // means that partner already has movements from this file, so the pair is
                        // skipped.
                        queExisteArquivoParc.appendSql("SELECT 1 FROM TGFAEP WHERE CODPARC = :CODPARC AND NOMEARQUIVO = :NOMEARQUIVO");
                        queExisteArquivoParc.setReuseStatements(true);

                        // Para cada registro em EDZ, vamos buscar todos os parceiros por CPF/CNPJ que já não tenha movimento para ele ainda e marca-lo em infosPorParceiro.
                        for(RegistroEDZ registroEDZ : registrosEDZ){
                            // Every partner other than code 0 whose CGC_CPF equals the record's
                            // document.
                            FinderWrapper finder = new FinderWrapper("Parceiro", "this.CODPARC != 0 AND this.CGC_CPF = ?", new Object[]{ registroEDZ.cnpjOuCpf });
                            finder.setMaxResults(-1);
                            Collection<DynamicVO> parceiros = dwfEntityFacade.findByDynamicFinderAsVO(finder);

                            for(DynamicVO parceiro : parceiros){
                                BigDecimal codParc = parceiro.asBigDecimal("CODPARC");
                                queExisteArquivoParc.setNamedParameter("CODPARC", codParc);
                                queExisteArquivoParc.setNamedParameter("NOMEARQUIVO", registroEDZ.arquivoOrigem);
                                ResultSet rsExisteArquivoParc = queExisteArquivoParc.executeQuery();
                                boolean existeArquivoParc = rsExisteArquivoParc.next();
                                rsExisteArquivoParc.close();
                                if(existeArquivoParc){
                                    // Ja existem ocorrencias para este cadastro neste arquivo, ignoramos o registro.
                                    continue;
                                }

                                List<InfoParceiro> infosParceiro = infosPorParceiro.get(codParc);
                                if(infosParceiro == null){
                                    infosParceiro = new ArrayList<InfoParceiro>();
                                    infosPorParceiro.put(codParc, infosParceiro);
                                }
                                InfoParceiro infoParceiro = new InfoParceiro();
                                infoParceiro.parceiro = parceiro;
                                infoParceiro.registro = registroEDZ;
                                infosParceiro.add(infoParceiro);
                            }

                            // Second lookup over contacts flagged SOCIO = 'S' whose CPF or CNPJ
                            // equals the document. The owning partner is recorded with ehSocio
                            // set, so its movement later gets TIPO "S" instead of "P".
                            finder = new FinderWrapper("Contato", "this.CODPARC != 0 AND this.SOCIO = 'S' AND (this.CPF = ? OR this.CNPJ = ?)", new Object[]{ registroEDZ.cnpjOuCpf, registroEDZ.cnpjOuCpf });
                            finder.setMaxResults(-1);
                            Collection<DynamicVO> socios = dwfEntityFacade.findByDynamicFinderAsVO(finder);

                            for(DynamicVO socio : socios){
                                BigDecimal codParc = socio.asBigDecimal("CODPARC");

                                queExisteArquivoParc.setNamedParameter("CODPARC", codParc);
                                queExisteArquivoParc.setNamedParameter("NOMEARQUIVO", registroEDZ.arquivoOrigem);
                                ResultSet rsExisteArquivoParc = queExisteArquivoParc.executeQuery();
                                boolean existeArquivoParc = rsExisteArquivoParc.next();
                                rsExisteArquivoParc.close();
                                if(existeArquivoParc){
                                    // Ja existem ocorrencias para este cadastro/movimento, ignoramos o registro.
                                    continue;
                                }

                                List<InfoParceiro> infosParceiro = infosPorParceiro.get(codParc);
                                if(infosParceiro == null){
                                    infosParceiro = new ArrayList<InfoParceiro>();
                                    infosPorParceiro.put(codParc, infosParceiro);
                                }
                                InfoParceiro infoParceiro = new InfoParceiro();
                                infoParceiro.ehSocio = true;
                                // The partner comes from the contact's Parceiro relation, because
                                // processarOcorrencias reads CLIENTE and FORNECEDOR from this VO.
                                infoParceiro.parceiro = socio.asDymamicVO("Parceiro");
                                infoParceiro.registro = registroEDZ;
                                infosParceiro.add(infoParceiro);
                            }
                            
                            
                        }
                    }finally{
                        // Statement, session and JDBC wrapper are released even when a lookup
                        // throws; such an exception ends the whole cycle before any file is
                        // renamed.
                        NativeSql.releaseResources(queExisteArquivoParc);
                        JapeSession.close(hnd);
                        JdbcWrapper.closeSession(jdbc);
                    }
                    
               	 	//Marca este arquivo para ser renomeado para .process, depois que todas as ocorrências forem processadas.
                    arquivosProcessados.add(file.getName());
                    
                    if(debugMode) {
                    	System.out.println("BuscadorArquivoEDZJobBean - Tudo pronto para processar ocorrencias do arquivo " + file.getName());
                    }
                }

                // One more session spans occurrence selection, the write transaction and the
                // renames.
                hnd = null;
                try{
                    hnd = JapeSession.open();
                    hnd.setReuseJDBCConnection(false);
                    hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
                    
                    // Processa as ocorrências para cada parceiro em infosPorParceiro
                    processarOcorrencias(infosPorParceiro);

                    if(debugMode) {
                        System.out.println("BuscadorArquivoEDZJobBean - gerando movimentos...");
                    }
                    
                    // With an empty map the transaction is skipped, but the collected files are
                    // still renamed.
                    if(!infosPorParceiro.isEmpty()){
                    	// Grava os movimentos em infosPorParceiro pro banco.
                    	gerarMovimentos(infosPorParceiro, hnd);
                    }
                    
                    if(debugMode) {
                    	System.out.println("BuscadorArquivoEDZJobBean - movimentos gerados");
                    }
                    
                    // Para cada arquivo processado, renomeia o arquivo para .process
                    for(String fileName : arquivosProcessados){
                    	// Runs after the movements are written. A file whose rename fails stays
                    	// .ret and is read again later, and the TGFAEP rows then make the lookups
                    	// skip partners already handled.
                    	retFtp.renameFile(fileName, fileName + EXT_ARQUIVO_PROCESSADO);
                    }
                    
                }finally{
                    JapeSession.close(hnd);
                }
            }

		}catch (Throwable e) {
			// Catches Errors as well as exceptions, so every failure leaves through the same
			// wrapper.
			MGEModelException.throwMe(e);
		} finally {
			// The null checks cover a failure that happened before a lock was obtained.
			if (lockExecutorHandle != null)
				lockExecutorHandle.release();
			if (lockBuscadorHandle != null)
				lockBuscadorHandle.release();
				
	    	if(retFtp != null){
	    		retFtp.close();
	    	}
	    	
	    	if(envFtp != null){
	    		envFtp.close();
	    	}
		}
	}
	
    /**
     * Derives the sibling name by swapping the document kind. For example, "EDZCPF123_NP45.ret"
     * gives "EDZCNPJ123_NP45.ret", and the reverse holds for CNPJ. Returns null when the name has
     * no pair pattern, which callers treat as a file with no sibling.
     */
    private String getNomeArquivoPar(FTPFile file) {
        String fileName = file.getName();
    	Matcher mParDeArquivo = regexParDeArquivo.matcher(fileName);
		if(mParDeArquivo.find()) {
			String cpfCnpj = mParDeArquivo.group(1);
			String nomeArquivoPar = null;
			
			// Group 1 is compared with "CPF" exactly; any other captured text takes the
			// CNPJ-to-CPF branch.
			if("CPF".equals(cpfCnpj)) {
				// String.replace swaps every occurrence of the text in the name, not only the one
				// inside the matched part.
				nomeArquivoPar = fileName.replace("CPF", "CNPJ");
			} else {
				nomeArquivoPar = fileName.replace("CNPJ", "CPF");
			}

            return nomeArquivoPar;
		}
		
		return null;
    }

    /**
     * Gera todos os movimentos de EDZ, suas filhas e do movimento de ocorrencia, para todos os parceiros em infosPorParceiro.
     */
    private void gerarMovimentos(final Map<BigDecimal, List<InfoParceiro>> infosPorParceiro, JapeSession.SessionHandle hnd) throws Exception
    {
        // The Parceiro updates below run with this session property set to FALSE.
        JapeSession.putProperty("br.com.meldaria.mge.cad.parceiro.ValidarIE", Boolean.FALSE);
        // All inserts, partner updates and TGFAEP rows of the batch are done inside one execWithTX
        // block.
        hnd.execWithTX(new JapeSession.TXBlock(){
                public void doWithTx() throws Exception
                {
                    JdbcWrapper jdbc = null;
                    NativeSql queExisteArquivoParc = null;
                    NativeSql insertArquivoParc = null;
                    try{                    
                        // A single timestamp is shared by every movement created in this batch.
                        Timestamp agora = new Timestamp(System.currentTimeMillis());
                        DynamicVO movOcorrencia;
                        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

                        jdbc = dwfEntityFacade.getJdbcWrapper();
                        queExisteArquivoParc = new NativeSql(jdbc);

                        // TGFAEP is checked again inside the transaction, so a partner with
                        // several entries for the same file still gets only one row.
                        queExisteArquivoParc.appendSql("SELECT 1 FROM TGFAEP WHERE CODPARC = :CODPARC AND NOMEARQUIVO = :NOMEARQUIVO");
                        queExisteArquivoParc.setReuseStatements(true);

                        insertArquivoParc = new NativeSql(jdbc);
                        insertArquivoParc.appendSql("INSERT INTO TGFAEP VALUES (:CODPARC, :NOMEARQUIVO)");
                        insertArquivoParc.setReuseStatements(true);

                        for(Map.Entry<BigDecimal, List<InfoParceiro>> entry : infosPorParceiro.entrySet()){
                            BigDecimal codParc = entry.getKey();
                            List<InfoParceiro> infoParc = entry.getValue();

                            for(InfoParceiro infoParceiro : infoParc){
                                // Gera o movimento
                                for(DynamicVO ocorrenciaVO : infoParceiro.ocorrencias){
                                    movOcorrencia = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("MovimentoOcorrencia");
                                    movOcorrencia.setProperty("DHMOV", agora);
                                    movOcorrencia.setProperty("CODPARC", codParc);
                                    movOcorrencia.setProperty("CPF_CNPJ", infoParceiro.registro.cnpjOuCpf);
                                    movOcorrencia.setProperty("TIPO", infoParceiro.ehSocio ? "S" : "P");
                                    movOcorrencia.setProperty("CODOCC", ocorrenciaVO.asBigDecimal("CODOCC"));
                                    movOcorrencia.setProperty("DIGITADO", "N");
                                    movOcorrencia.setProperty("EVENTOEXEC", "N");
                                    // The VO returned by createEntity carries the generated NUMOV,
                                    // which links the detail row created next.
                                    movOcorrencia = (DynamicVO) dwfEntityFacade.createEntity("MovimentoOcorrencia", (EntityVO) movOcorrencia).getValueObject();

                                    // Gera o registro
                                    if(infoParceiro.registro instanceof ReceitaCNPJ){
                                        ReceitaCNPJ receitaCnpj = (ReceitaCNPJ) infoParceiro.registro;
                                        
                                        DynamicVO receitaCnpjVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Registro1EDZ");
                                        receitaCnpjVO.setProperty("NUMOV", movOcorrencia.asBigDecimal("NUMOV"));
                                        receitaCnpjVO.setProperty("DTABERTURA", receitaCnpj.dtAbertura);
                                        receitaCnpjVO.setProperty("RAZSOCIAL", receitaCnpj.razaoSocial);
                                        receitaCnpjVO.setProperty("NOMEFANTASIA", receitaCnpj.nomeFantasia);
                                        receitaCnpjVO.setProperty("DESCRNATJUR", receitaCnpj.naturezaJuridica);
                                        receitaCnpjVO.setProperty("LOGRADOURO", receitaCnpj.logradouro);
                                        receitaCnpjVO.setProperty("NROENDER", receitaCnpj.nroEndereco);
                                        receitaCnpjVO.setProperty("COMPLENDER", receitaCnpj.complementoEndereco);
                                        // CEP is stored as text; a null CEP stays null.
                                        receitaCnpjVO.setProperty("CEP", receitaCnpj.cep != null ? receitaCnpj.cep.toString() : null);
                                        receitaCnpjVO.setProperty("BAIRRO", receitaCnpj.bairro);
                                        receitaCnpjVO.setProperty("CIDADE", receitaCnpj.cidade);
                                        receitaCnpjVO.setProperty("UF", receitaCnpj.uf);
                                        receitaCnpjVO.setProperty("DESCRSITCAD", receitaCnpj.situacaoCadastral);
                                        receitaCnpjVO.setProperty("DTSITCAD", receitaCnpj.dtSituacaoCadastral);
                                        receitaCnpjVO.setProperty("CNAEPRINCIPAL", receitaCnpj.codCnaePrincipal);
                                        receitaCnpjVO.setProperty("CNAESECUNDARIO", receitaCnpj.codCnaeSecundario);
                                        dwfEntityFacade.createEntity("Registro1EDZ", (EntityVO) receitaCnpjVO);
                                    }else if(infoParceiro.registro instanceof Sintegra){
                                        Sintegra sintegra = (Sintegra) infoParceiro.registro;

                                        DynamicVO sintegraVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Registro2EDZ");
                                        sintegraVO.setProperty("NUMOV", movOcorrencia.asBigDecimal("NUMOV"));
                                        sintegraVO.setProperty("TIPDOCPESQ", sintegra.tipoDocumento);
                                        sintegraVO.setProperty("NRODOCPESQ", sintegra.nroDocumento);
                                        sintegraVO.setProperty("CPF_CNPJ_RET", sintegra.nroCnpjCpf);
                                        sintegraVO.setProperty("NROINSC_RET", sintegra.nroInscricao);
                                        sintegraVO.setProperty("TELEFONE", sintegra.telEmpresa);
                                        sintegraVO.setProperty("LOGRADOURO", sintegra.logradouro);
                                        sintegraVO.setProperty("NROENDER", sintegra.nroEndereco);
                                        sintegraVO.setProperty("COMPLENDER", sintegra.complementoEndereco);
                                        sintegraVO.setProperty("CEP", sintegra.cep != null ? sintegra.cep.toString() : null);
                                        sintegraVO.setProperty("BAIRRO", sintegra.bairro);
                                        sintegraVO.setProperty("CIDADE", sintegra.cidade);
                                        sintegraVO.setProperty("UF", sintegra.uf);
                                        sintegraVO.setProperty("ATIVIDADE", sintegra.atividadeEconomica);
                                        sintegraVO.setProperty("DESCRSITCAD", sintegra.situacaoCadastral);
                                        sintegraVO.setProperty("DTSITCAD", sintegra.dtSituacaoCadastral);
                                        sintegraVO.setProperty("REGTRIBICMS", sintegra.regimeTributacao);
                                        dwfEntityFacade.createEntity("Registro2EDZ", (EntityVO) sintegraVO);
                                    }else if(infoParceiro.registro instanceof CCF){
                                        CCF ccf = (CCF) infoParceiro.registro;

                                        DynamicVO ccfVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Registro3EDZ");
                                        ccfVO.setProperty("NUMOV", movOcorrencia.asBigDecimal("NUMOV"));
                                        ccfVO.setProperty("NROBCO", ccf.nroBanco);
                                        ccfVO.setProperty("NROAGE", ccf.nroAgencia);
                                        // The person type is stored as text, or as null when
                                        // missing.
                                        ccfVO.setProperty("TIPPESSOA", ccf.tipoPessoa != null ? ccf.tipoPessoa.toString() : null);
                                        ccfVO.setProperty("EMITENTE", ccf.nomeEmitente);
                                        ccfVO.setProperty("TIPODEVOL", ccf.tipoDevolucao);
                                        ccfVO.setProperty("QTDOCOR", ccf.nroOcorrencias);
                                        ccfVO.setProperty("DTULTOCOR", ccf.dtUltimaOcorrencia);
                                        dwfEntityFacade.createEntity("Registro3EDZ", (EntityVO) ccfVO);
                                    }else if(infoParceiro.registro instanceof ReceitaCPF){
                                        ReceitaCPF receitaCpf = (ReceitaCPF) infoParceiro.registro;
                                        
                                        DynamicVO receitaCpfVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("Registro4EDZ");
                                        receitaCpfVO.setProperty("NUMOV", movOcorrencia.asBigDecimal("NUMOV"));
                                        receitaCpfVO.setProperty("NOMERF", receitaCpf.nomeContribuinte);
                                        receitaCpfVO.setProperty("COMPPESQRF", receitaCpf.nroComprovante);
                                        receitaCpfVO.setProperty("DESCRSITCAD", receitaCpf.situacaoCadastral);
                                        receitaCpfVO.setProperty("DTSITCAD", receitaCpf.dtSituacaoCadastral);
                                        dwfEntityFacade.createEntity("Registro4EDZ", (EntityVO) receitaCpfVO);
                                    }

                                    // Each movement reloads the partner and sets STATUSEDZ to "R",
                                    // so a partner with several movements is updated once per
                                    // movement.
                                    PersistentLocalEntity parceiroEntity = dwfEntityFacade.findEntityByPrimaryKey("Parceiro", codParc);
                                    DynamicVO parceiroVO = (DynamicVO) parceiroEntity.getValueObject();
                                    parceiroVO.setProperty("STATUSEDZ", "R");
                                    parceiroEntity.setValueObject((EntityVO) parceiroVO);
                                }

                                // Runs for every entry, even one whose occurrence list was empty,
                                // so that file is never processed again for this partner.
                                queExisteArquivoParc.setNamedParameter("CODPARC", codParc);
                                queExisteArquivoParc.setNamedParameter("NOMEARQUIVO", infoParceiro.registro.arquivoOrigem);
                                ResultSet rsExisteArquivoParc = queExisteArquivoParc.executeQuery();
                                boolean existeArquivoParc = rsExisteArquivoParc.next();
                                rsExisteArquivoParc.close();
                                if(!existeArquivoParc){                                                                    
                                    insertArquivoParc.setNamedParameter("CODPARC", codParc);
                                    insertArquivoParc.setNamedParameter("NOMEARQUIVO", infoParceiro.registro.arquivoOrigem);
                                    insertArquivoParc.executeUpdate();
                                }
                            }
                        }
                    }finally{
                        // Both statements and the JDBC session are released even when a write
                        // fails inside the transaction.
                        NativeSql.releaseResources(queExisteArquivoParc);
                        NativeSql.releaseResources(insertArquivoParc);
                        JdbcWrapper.closeSession(jdbc);
                    }
                }
            });
    }

    /**
     * Preenche a lista de ocorrências para todos os parceiros em infosPorParceiro.
     */
    private void processarOcorrencias(Map<BigDecimal, List<InfoParceiro>> infosPorParceiro) throws Exception
    {
        // Fills each InfoParceiro.ocorrencias list, for CCF records by count and for other records
        // by keywords with defaults as a fallback.
        StringBuffer query;
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        /*Verifica as palavras-chaves compatíveis com a situação cadastral,
        definindo quais ocorrências serão geradas para cada parceiro*/

        if(debugMode) {
           System.out.println("BuscadorArquivoEDZJobBean - processando ocorrencias EDZ...");
        }
        
        for(Map.Entry<BigDecimal, List<InfoParceiro>> entry : infosPorParceiro.entrySet()){
            for(InfoParceiro infoParceiro : entry.getValue()){                
                // The record type's text is the IDREGISTRO parameter of every occurrence query
                // below.
                String tipoRegistro = infoParceiro.registro.tipo.toString();

                // For CCF only default occurrences (PADRAO = 'S') are used, filtered by SITPARC. A
                // count of 3 selects SITPARC -1, while a zero or null count selects SITPARC 1.
                if(infoParceiro.registro instanceof CCF){
                    // A situação do parceiro (SITPARC) depende de haver ou não ocorrências no CCF
                    query = new StringBuffer();
                    query.append("this.IDREGISTRO = ? AND this.PADRAO = 'S'");                    
                    if(BigDecimalUtil.getValueOrZero(((CCF) infoParceiro.registro).nroOcorrencias).intValue() > 0){
                        query.append(" AND this.SITPARC = -1");
                    }else{
                        query.append(" AND this.SITPARC = 1");
                    } 
                        
                                        
                    Collection<DynamicVO> ocorrencias = dwfEntityFacade.findByDynamicFinderAsVO(new FinderWrapper("OcorrenciaParceiro", query.toString(), new Object[]{ tipoRegistro }));
                    infoParceiro.ocorrencias.addAll(ocorrencias);
                }else{
                    /*Verificamos se há palavras-chave correspondentes à situação cadastral,
                        para utilizar a configuração de ocorrência em questão*/

                    query = new StringBuffer();
                    // Non-default occurrences are narrowed by partner kind. A client-only partner
                    // adds TIPOPARC 'C', a supplier-only partner adds 'F', and a partner that is
                    // both or neither gets no TIPOPARC filter.
                    query.append("this.IDREGISTRO = ? AND this.PADRAO = 'N'");
                    
                    boolean ehCliente = infoParceiro.parceiro.asBoolean("CLIENTE");
                    boolean ehFornecedor = infoParceiro.parceiro.asBoolean("FORNECEDOR");
                    if(ehCliente && !ehFornecedor){
                        query.append(" AND this.TIPOPARC = 'C'");
                    }else if(ehFornecedor && !ehCliente){
                        query.append(" AND this.TIPOPARC = 'F'");
                    }

                    FinderWrapper finder = new FinderWrapper("OcorrenciaParceiro", query.toString(), new Object[]{ tipoRegistro });
                    finder.setMaxResults(-1);
                    Collection<DynamicVO> ocorrencias = dwfEntityFacade.findByDynamicFinderAsVO(finder);

                    String palavraChave;
                    for(DynamicVO ocorrenciaVO : ocorrencias){
                        Collection<DynamicVO> palavrasOcorrencia = ocorrenciaVO.asCollection("PalavraOcorrencia");

                        // A null registration status matches no keyword, so the entry falls
                        // through to the default occurrences.
                        String situacaoCadastral = infoParceiro.registro.getSituacaoCadastral();

                        if(situacaoCadastral != null) {
                            // Accents are removed from the status, and plain keywords below are
                            // treated the same way, so they compare without accents.
                            situacaoCadastral = StringUtils.replaceAccentuatedChars(situacaoCadastral);
                            for(DynamicVO palavraChaveVO : palavrasOcorrencia){
                                palavraChave = palavraChaveVO.asString("PALAVRACHAVE");
                                // A keyword starting with "REGEX:" in any letter case is compiled
                                // as a case-insensitive pattern and searched anywhere in the
                                // status.
                                if(palavraChave.toUpperCase().startsWith(PREFIX_REGEX)){
                                    palavraChave = palavraChave.replace(PREFIX_REGEX, "");

                                    Pattern regex = Pattern.compile(palavraChave, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

                                    Matcher matcher = regex.matcher(situacaoCadastral);
                                    // The first keyword that matches adds this occurrence once and
                                    // ends the keyword loop. The outer loop goes on, so several
                                    // occurrences can be chosen for one entry.
                                    if (matcher != null && matcher.find()) {
                                        infoParceiro.ocorrencias.add(ocorrenciaVO);
                                        break;
                                    }
                                }else{
                                    palavraChave = StringUtils.replaceAccentuatedChars(palavraChave);
                                    // A plain keyword must be a prefix of the status, ignoring
                                    // case. For example, the keyword "inap" matches the status
                                    // "INAPTA".
                                    if(situacaoCadastral.toUpperCase().startsWith(palavraChave.toUpperCase())){
                                        infoParceiro.ocorrencias.add(ocorrenciaVO);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    
                    // Se nenhuma ocorrência for encontrada, vamos cadastrar as ocorrências padrão.
                    if(infoParceiro.ocorrencias.isEmpty()) {
                        // Default occurrences are used only when no keyword matched for this
                        // entry.
                        Collection<DynamicVO> ocorrenciasPadrao = dwfEntityFacade.findByDynamicFinderAsVO(
                                new FinderWrapper("OcorrenciaParceiro", "this.IDREGISTRO = ? AND this.PADRAO = 'S'", new Object[]{ tipoRegistro }));
                        infoParceiro.ocorrencias.addAll(ocorrenciasPadrao);
                    }
                }
            }
        }
    }

    /**
     * Stores the context supplied by the EJB container.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
    {
        this.ctx = ctx;
    }

	/**
	 * Classe auxiliar para (re)conexão FTP
	 */
	private static class FtpRetryConnection {
		/**
		 * Three attempts in total. Failures on attempts one and two each sleep one second and
		 * retry; a third failure sleeps, brings the count to 3 and rethrows the IOException.
		 */
		private int maxRetry = 3;
		private String strConnection;
		private String rootFolder;
		private FtpHelper ftp;

		public FtpRetryConnection(String strConnection, String rootFolder) throws Exception {
			this.strConnection = strConnection;
			this.rootFolder = rootFolder;
			createConnection();
		}

		/**
		 * Closes the previous helper before opening a new one. Every operation calls this, so each
		 * call runs on a fresh connection positioned in rootFolder.
		 */
		private void createConnection() throws Exception {
		    FtpHelper.close(ftp);
			ftp = new FtpHelper(strConnection, true);
			ftp.selectFolder(rootFolder);
		}

		public void close() {
		    FtpHelper.close(ftp);
		}
		
		/**
		 * Only IOException is retried; any other exception propagates on the first attempt.
		 */
		public List<FTPFile> getFiles(String regex) throws Exception {
            int retrieveCount = 0;
            while(true) {
            	try {
            		createConnection();
                    return ftp.listFiles(regex);
            	} catch (IOException ioerror) {
            		Thread.sleep(1000);
            		retrieveCount++;
            		if (retrieveCount >= maxRetry) {
            			throw ioerror;
            		}
            	}
            }
		}
		
		/**
		 * Downloads the named file from rootFolder as a String, with the same reconnect and retry
		 * rules.
		 */
		public String getFileContent(String fileName) throws Exception {
            int retrieveCount = 0;
            while(true) {
            	try {
            		createConnection();
                    return ftp.retrieveFileAsString(fileName);
            	} catch (IOException ioerror) {
            		Thread.sleep(1000);
            		retrieveCount++;
            		if (retrieveCount >= maxRetry) {
            			throw ioerror;
            		}
            	}
            }
		}
		
		/**
		 * Renames within rootFolder with the same retry rules; return exits the loop after a
		 * successful rename.
		 */
		public void renameFile(String currentName, String newName) throws Exception {
            int retrieveCount = 0;
            while(true) {
            	try {
            		createConnection();
                    ftp.renameFile(currentName, newName);
                    return;
            	} catch (IOException ioerror) {
            		Thread.sleep(1000);
            		retrieveCount++;
            		if (retrieveCount >= maxRetry) {
            			throw ioerror;
            		}
            	}
            }
		}
	}
	
    /**
     * One match between an EDZ record and a partner. processarOcorrencias fills ocorrencias and
     * gerarMovimentos reads them.
     */
    private static class InfoParceiro
    {
        /**
         * True when the match came through a SOCIO contact; it decides the movement TIPO.
         */
        boolean ehSocio;
        DynamicVO parceiro;
        RegistroEDZ registro;
        List<DynamicVO> ocorrencias = new ArrayList<>();
    }
	
    /**
     * Classe auxiliar para controle de periodo de execução.
     */
    public static class AgendadorBuscaArquivo
    {
        /**
         * Held in a static field, so ultimaExecucao carries over between onSchedule calls while
         * the class stays loaded.
         */
        private static AgendadorBuscaArquivo instance;

        private Timestamp ultimaExecucao;

        private AgendadorBuscaArquivo(){
            
        }
        
        /**
         * Created lazily on the first call.
         */
        public static AgendadorBuscaArquivo getInstance ()
        {
            if(instance == null){
                instance = new AgendadorBuscaArquivo();
            }

            return instance;
        }

        /**
         * Marca para que a busca de arquivos seja executada na proxima execução
         */
        public synchronized void executarAgora(){
            // A null value makes the next onSchedule skip the interval check and search at once.
            this.ultimaExecucao = null;
        }

        /**
         * Private, but onSchedule in the enclosing class calls it to stamp each cycle.
         */
        private synchronized void setUltimaExecucao(Timestamp date){
            this.ultimaExecucao = date;
        }
    }
}
