package br.com.meldaria.modelcore.facades;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.helper.ImportadorDadosHelper;
import br.com.meldaria.modelcore.metadata.DataDictionaryUtils;
import br.com.meldaria.modelcore.metadata.FieldMetadata;
import br.com.meldaria.modelcore.model.importadordados.Coluna;
import br.com.meldaria.modelcore.model.importadordados.Tabela;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.CancelProcessException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.StringUtils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

public class ImportadorDadosSPBean extends BaseSPBean 
											   implements SessionBean
{

	/**
	 * These counters and flags are instance state shared by every file imported through this bean.
	 * importaCSV never resets them.
	 */
	private int numLinhasErro = 0;
	private int qtdRegistros = 0;
	private boolean isErroCsvVazio = false;
	private boolean isErro = false;
	private boolean isCanceled = false;
	private boolean isPararProcesso = false;
	private boolean verServico = false;
	private static BigDecimal codlil;
	private String msgNenhumRegistro = "Nenhum registro importado, favor verificar conteúdo do arquivo.";
	private String msgNaoInserida = "Não inserida. ERRO: ";
	private String PRODUTOS = "Produtos";
	private String TABELAPRECO = "TabelaPreco";
	private String ID_EXTERNO_= "ID_EXTERNO_";
	private String CPL_ID_EXTERNO_=  "CPL_ID_EXTERNO_";
	private String NUMERO = "NUMERO";
	private String TEXTO = "TEXTO";
	private String TGFCPL = "TGFCPL";
	private String TGFNTA = "TGFNTA";
	private String TGFTAB = "TGFTAB";
	
	
	private String converteTipo(String tipo) {
		String result = "";
		if ("F".equalsIgnoreCase(tipo) || "I".equalsIgnoreCase(tipo))
			result = NUMERO;
		else if ("D".equalsIgnoreCase(tipo) || "H".equalsIgnoreCase(tipo)
				|| "T".equalsIgnoreCase(tipo))
			result = "DATA";
		else if ("S".equalsIgnoreCase(tipo))
			result = TEXTO;
		return result;
	}

	/**
	 * Returns null when the field is not in the dictionary, and "" when its type code has no
	 * mapping. With several matches, the lowest ORDEM wins.
	 */
	private String getTipoCampo(String nomeCampo, String tabela)
			throws Exception {
		String retorno = null;
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql("SELECT TIPCAMPO AS TIPCAMPO ");
		sql.appendSql("FROM TDDCAM ");
		sql.appendSql("WHERE NOMECAMPO IN(:NOMECAMPO) ");
		sql.appendSql("AND NOMETAB IN(:NOMETAB) ");
		sql.appendSql("ORDER BY ORDEM");
		sql.setNamedParameter("NOMECAMPO", nomeCampo);
		sql.setNamedParameter("NOMETAB", tabela);
		

		ResultSet result = sql.executeQuery();
		try {
			if (result.next()) {
				String tipoCampo = result.getString("TIPCAMPO");
				retorno = converteTipo(tipoCampo);
			}

		} finally {
			result.close();
		}

		NativeSql.releaseResources(sql);
		JdbcWrapper.closeSession(jdbc);
		return retorno;
	}

	private void importaCSV(final String nomeArquivo,InputStream conteudoArquivo, BigDecimal codUsu, final boolean isLogFinal, boolean isZIP, boolean isAtualizar, boolean isRegras, String regraEndereco) throws Exception
	{
		ImportadorDadosHelper importadorDadosHelper = new ImportadorDadosHelper();
		Tabela tabelaDeImportacao;
		tabelaDeImportacao = importadorDadosHelper.buscarTabelaJSON(nomeArquivo);
		BufferedReader br1 = null;
		setProgressMsg("Importando o template " + nomeArquivo);
		JapeSession.SessionHandle hnd = null;
		String line = "";
		// Used as a regex with limit -1, so trailing empty fields are kept: "A;B;" splits into
		// three columns.
		String cvsSplitBy = "(;)";
		Map<Integer, String> columnNames = new HashMap<Integer, String>();
		Map<Integer, String> columnTypes = new HashMap<Integer, String>();
		String[] HEADER = {};
		int rownumber = 0;
		try
		{
			br1 = new BufferedReader(new InputStreamReader(conteudoArquivo,"UTF8"));
			hnd = JapeSession.open();
			// Disables the session timeout so a long import is not cut off.
			hnd.setCanTimeout(false);
			if(tabelaDeImportacao == null )
			{
				// With no JSON mapping, the table name comes from the file name: "parceiro.csv"
				// becomes "PARCEIRO".
				tabelaDeImportacao = new Tabela();
				tabelaDeImportacao.setNome(nomeArquivo.replace(".csv", "").toUpperCase());
			}
			// The dynamic name may come back null; that is not checked here but on the first data
			// row, which logs an error and ends the import.
			tabelaDeImportacao.setDynamicName(getInstancia(tabelaDeImportacao.getNome()));
			
			
			
			// The header line is read by hand so the parser below gets HEADER explicitly and
			// starts on the first data line. An empty file leaves HEADER empty and yields no
			// records.
			if ((line = br1.readLine()) != null) {

				// split the header row on the delimiter
				 String[] columns = line.split(cvsSplitBy, -1);

				 HEADER = new String[columns.length];

				Integer columnPos = 0;
				for (String column : columns) {
					String nomeColuna = column.trim().toUpperCase();
					columnNames.put(columnPos, nomeColuna);
					HEADER[columnPos] = nomeColuna;
					// External-id, UF and AD_IDEXTERNO columns are always text and skip the
					// dictionary lookup.
					if(nomeColuna.startsWith(ID_EXTERNO_)|| nomeColuna.startsWith(CPL_ID_EXTERNO_)||"UF".equalsIgnoreCase(nomeColuna) || "AD_IDEXTERNO".equalsIgnoreCase(nomeColuna)) {
						columnTypes.put(columnPos, TEXTO);
					}
					else {
						String tabela = tabelaDeImportacao.getNome();
						// The prefix is stripped only for the dictionary lookup, and the type is
						// read from the linked table: "CPL_CEP" is looked up as CEP in TGFCPL.
						// columnNames keeps the full prefixed name.
						if(nomeColuna.startsWith("CPL_")) {
							nomeColuna = nomeColuna.substring(4);
							tabela = TGFCPL;
						}else if (nomeColuna.startsWith("NTA_")) {
							nomeColuna = nomeColuna.substring(4);
							tabela = TGFNTA;
						}else if (nomeColuna.startsWith("TAB_")) {
							nomeColuna = nomeColuna.substring(4);
							tabela = TGFTAB;
						}
						String tipoCampo = getTipoCampo(nomeColuna, tabela);
	
						// Columns not found in the dictionary get no type. Their values are never
						// copied into the VO.
						if (tipoCampo != null) {
							columnTypes.put(columnPos, tipoCampo);
						}
					}
					columnPos++;
				}
			}
			JapeWrapper dao = JapeFactory.dao(tabelaDeImportacao.getDynamicName());
			Iterable<CSVRecord> records = CSVFormat.DEFAULT.withDelimiter(';').withHeader(HEADER).parse(br1);

			
			for (CSVRecord linha : records) 
			{
			
			BackgroundProcess.getInstance().isCanceledProcess();
			// Once a failing row has stopped the import, this turns the next row into a
			// cancellation. It is logged below as an error stop, not a user cancel.
			if(isPararProcesso) throw (CancelProcessException)SKError.registry(TSLevel.ERROR, "CORE_E05018", new CancelProcessException("Importação interrompida: Foi encontrado um erro!"));
			// This is false only on the first record, while rownumber is still 0. Every later row
			// gets a fresh session, because the previous one is closed after the lookup.
			if (rownumber+1 >= 2)
			{
				JapeSession.close(hnd);
				hnd = JapeSession.open();
				hnd.setCanTimeout(false);
			}
			// This uses the previous row's number, so progress shows every 1000 rows.
			if (rownumber % 1000 == 0 && rownumber > 0)
			{
			setProgressMsg(rownumber + " registros processados");
			}
			// Record numbers start at 1 on the first data line. The logs use rownumber + 1 to
			// count the header, so record 1 is reported as line 2.
			rownumber = (int) linha.getRecordNumber();
			
			if(tabelaDeImportacao.getDynamicName() == null) 
			{
				gravaDetalheLog(codlil, nomeArquivo, rownumber+1, null, "ERRO", "instância do arquivo " + nomeArquivo + " não existe no sistema");
				isErro = true;
				// Returning here still runs the finally block, which records totals and writes the
				// summary.
				return ;
			}
				
			DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance(tabelaDeImportacao.getDynamicName());
			vo.setAceptTransientProperties(true);
			
			DynamicVO voCPL = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("ComplementoParc");
			voCPL.setAceptTransientProperties(true);
			
			DynamicVO voTAB = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance(TABELAPRECO);
			voTAB.setAceptTransientProperties(true);
			// This is reset per row. Only a table described as Produtos switches between Servico
			// and Produto by USOPROD.
			verServico = false;
			if(PRODUTOS.equalsIgnoreCase(tabelaDeImportacao.getDescricao())) {
				verServico = true;
			}
			// A record is consistent only when its field count matches the header.
			if(linha.isConsistent()) {
				verificaServicoProduto(vo, dao, linha, tabelaDeImportacao);
				String nomeCampoData =null;
				String valorCampoData =null;
				try{
					for (Map.Entry<Integer, String> columnName : columnNames.entrySet()) {
						String column = linha.get(columnName.getValue());
						column = column.trim();
						
						// A missing type becomes "" and matches none of the branches below.
						String columnType = StringUtils.getNullAsEmpty(columnTypes.get(columnName.getKey()));
		
						if (NUMERO.equalsIgnoreCase(columnType)){
							
							vo.setProperty(columnNames.get(columnName.getKey()), getValidNumber(StringUtils.getNullAsEmpty(column).trim()));
		
						} else if (TEXTO.equalsIgnoreCase(columnType)){
		
							vo.setProperty(columnNames.get(columnName.getKey()), StringUtils.getNullAsEmpty(column).trim());
		
						} else if ("DATA".equalsIgnoreCase(columnType)){
		
							nomeCampoData = columnNames.get(columnName.getKey());
							valorCampoData = StringUtils.getNullAsEmpty(column).trim();
							// Empty dates are left unset on the VO.
							if(!valorCampoData.isEmpty()) {
									
								FieldMetadata metadata = DataDictionaryUtils.getFieldMetadata(dao.getEntityName(), nomeCampoData);
								// Time-only values are checked against the field's user type
								// before conversion.
								boolean isOnlyTime = isOnlyTime(valorCampoData);
								if (metadata != null) {
									validateContent(nomeCampoData, metadata.getUserType(), isOnlyTime);
								}
								if (isOnlyTime) {

									vo.setProperty(nomeCampoData, getValidTime(valorCampoData));

								}
								else {
									vo.setProperty(nomeCampoData, getValidTimestamp(valorCampoData));		
								}							
							}
							
						}
					}
				}catch (ParseException e) {
					// nomeCampoData holds the last DATA column reached. The row is skipped only if
					// that column is known in the JSON mapping or its value was non-empty.
					// Otherwise processing continues with the fields read so far.
					e.printStackTrace();
					Coluna coluna = existeCampoJSON(tabelaDeImportacao, nomeCampoData);
					if(coluna !=null || (valorCampoData != null && !valorCampoData.isEmpty())) {
						
						String nomeColuna = coluna !=null? coluna.getNome() :nomeCampoData;
						gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, vo.containsProperty("AD_IDEXTERNO")? vo.asString("AD_IDEXTERNO") : null, "ERRO", msgNaoInserida + "Campo " + nomeColuna + " preenchido incorretamente. (Formato esperado: 31/12/2021 23:59:59)");
						numLinhasErro++;
						if (!isLogFinal) {
							pararProgresso();
						}
						continue;
					}
				}
				
				try{
					enriquecerParticularidadeVO(tabelaDeImportacao, dao, vo, voCPL, voTAB, columnNames, columnTypes, nomeArquivo,
							rownumber,hnd,regraEndereco);
				} catch (Exception e) {
					// Falls back through up to two levels of causes to find a non-null message.
					String mensagem = e.getMessage();
					if(mensagem != null && mensagem.contains("AD_IDEXTERNO") ) {
						mensagem = "Parametro \"AD_IDEXTERNO\" invalido na tabela importada ou na tabela ligação";
					}else if(mensagem == null && e.getCause() != null){
						mensagem = e.getCause().getMessage();
						 if(mensagem == null && e.getCause().getCause() != null)
							 mensagem = e.getCause().getCause().getMessage();
					}
					gravaDetalheLog(codlil, nomeArquivo, rownumber+1, vo.containsProperty("AD_IDEXTERNO")? vo.asString("AD_IDEXTERNO") : null, "ERRO", msgNaoInserida + mensagem);
					numLinhasErro++;
					if(!isLogFinal) {
						pararProgresso();
					}
					e.printStackTrace();
					continue;
				}
				
					DynamicVO entitySearch = null;
					
				try{
					entitySearch = buscaRegistroExistente(tabelaDeImportacao.getDescricao(), dao, vo,columnNames);
					
				} catch (Exception e) {
					String mensagem = e.getMessage();
					if(mensagem == null && e.getCause() != null){
						mensagem = e.getCause().getMessage();
						 if(mensagem == null && e.getCause().getCause() != null)
							 mensagem = e.getCause().getCause().getMessage();
					}
					gravaDetalheLog(codlil, nomeArquivo, rownumber+1, vo.containsProperty("AD_IDEXTERNO")? vo.asString("AD_IDEXTERNO") : null, "ERRO", msgNaoInserida + mensagem);
					numLinhasErro++;
					if (!isLogFinal) {
						pararProgresso();
					}
					e.printStackTrace();
					continue;
				}finally {
					// This always closes the session, whether the lookup succeeds or fails.
					JapeSession.close(hnd);
				}
	
							
				final Tabela tabelaPersistencia = tabelaDeImportacao;
				final DynamicVO entity = entitySearch;
				final int rowNumberCache = rownumber;
				StringBuilder mensagemErroPersistencia = new StringBuilder();
	
				// No existing record means insert. An existing record is updated only when
				// isAtualizar is set, and otherwise is just logged as INFO.
				if (entity == null) {
					
					if(isRegras) {
						inserirRegistroComListener(tabelaPersistencia, vo, voCPL, voTAB, mensagemErroPersistencia,dao, codUsu);
					}else {
						inserirRegistroSemListener(vo, tabelaPersistencia, mensagemErroPersistencia,dao);
					}

					
					// Persistence failures are reported through the StringBuilder, not by
					// exceptions.
					if (!mensagemErroPersistencia.toString().isEmpty()) {
						
						gravaDetalheLog(codlil, nomeArquivo, rowNumberCache + 1, vo.containsProperty("AD_IDEXTERNO")? vo.asString("AD_IDEXTERNO") : null, "ERRO", mensagemErroPersistencia.toString());
						if (!isLogFinal) {
							pararProgresso();
						}
					}
	
				} else {
					if(isAtualizar) {
						if(isRegras) {
							atualizarRegistroComListener(tabelaPersistencia, vo, voCPL, voTAB, nomeArquivo, rowNumberCache,
									mensagemErroPersistencia,dao, columnNames, columnTypes, entity, codUsu);	 
						}else {
							atualizarRegistroSemListener(vo, tabelaPersistencia, nomeArquivo, rowNumberCache,
									mensagemErroPersistencia);	
						}
	
						if (!mensagemErroPersistencia.toString().isEmpty()) {
							gravaDetalheLog(codlil, nomeArquivo, rowNumberCache + 1, vo.containsProperty("AD_IDEXTERNO")? vo.asString("AD_IDEXTERNO") : null, "ERRO", mensagemErroPersistencia.toString());
							if (!isLogFinal) {
								pararProgresso();
							}
						}
	
					}else {
						
						
						gravaDetalheLog(codlil, nomeArquivo, rowNumberCache+ 1, vo.containsProperty("AD_IDEXTERNO")? vo.asString("AD_IDEXTERNO") : null, "INFO", "Não inserida: Registro existente.");
	
					}
	
				}
	 
			}else {
				gravaDetalheLog(codlil, nomeArquivo, rownumber+1, vo.containsProperty("AD_IDEXTERNO")? vo.asString("AD_IDEXTERNO") : null, "ERRO", msgNaoInserida + "O registro não tem o mesmo número de campos que o mapeamento de cabeçalho.");
				numLinhasErro++;
				if (!isLogFinal) {
					pararProgresso();
				}
				
			}
			
			//fim FOR
			
		}


	} catch (FileNotFoundException fe) {
		gravaDetalheLog(codlil, nomeArquivo, null, null, "ERRO", "O arquivo: '"+nomeArquivo+"', não foi encontrado - "+fe.getMessage());
		
		isErro = true;
		fe.printStackTrace();
	}catch (ObjectNotFoundException e) {
		gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, null, "ERRO", "O arquivo: '"+nomeArquivo+"', não foi encontrado - "+e.getMessage());
		
		isErro = true;
		e.printStackTrace();
		
	} catch (CancelProcessException e) {
		// isPararProcesso tells an error stop apart from a user cancel. In ZIP mode the exception
		// is rethrown so the caller stops too.
		if(isPararProcesso) {
			gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, null, "ERRO", "Importação interrompida: Foi encontrado um erro");
		}else {
			gravaDetalheLog(codlil, nomeArquivo, rownumber + 1, null, "INFO", "Operação Cancelada pelo Usuário");
		}
		isCanceled = true;
		e.printStackTrace();
		if(isZIP)
			throw e;
		
	} catch (Exception e) {
		String mensagem = e.getMessage();
		if(mensagem == null && e.getCause() != null){
			mensagem = e.getCause().getMessage();
			 if(mensagem == null && e.getCause().getCause() != null)
				 mensagem = e.getCause().getCause().getMessage();
		}
		gravaDetalheLog(codlil, nomeArquivo, rownumber+1, null, "ERRO", "Erro interno - "+mensagem);
		isErro = true;
		e.printStackTrace();
	}
	finally {	
		// qtdRegistros accumulates across calls on this instance. rownumber is the last record
		// number reached, which is 0 if none.
		qtdRegistros += rownumber;
		setProgressMsg(rownumber + ((rownumber > 1) ? " registros processados" : " registro processado"));
		setProgressMsg("Importação do template " + nomeArquivo + " finalizada");
		
		// In ZIP mode the empty-file check and the summary are left to the caller.
		if (!isZIP) {
			// Both conditions hold together only when qtdRegistros is 0.
			if (qtdRegistros - numLinhasErro == 0 && numLinhasErro == 0) {
				isErroCsvVazio = true;
				gravaDetalheLog(codlil, nomeArquivo, null, null, "ERRO", msgNenhumRegistro);
			} 
			
			resultadoImportacao(nomeArquivo,isLogFinal);
		}
	}				
}//final metodo

	public boolean containsAny(String mainString, String... substrings) {

		// Returns false when no substrings are given.
		return Arrays.stream(substrings).anyMatch(mainString::contains);

	}
	
	/**
	 * Acts only when verServico is set, choosing Servico when USOPROD is "S" and Produto
	 * otherwise. Any exception is ignored.
	 */
	private void verificaServicoProduto(DynamicVO vo, JapeWrapper dao, CSVRecord linha, Tabela tabelaDeImportacao) {
		try{
	       	if(verServico) {
	       		if("S".equalsIgnoreCase(linha.get("USOPROD"))){
					vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("Servico");
	    			vo.setAceptTransientProperties(true);
	    			dao = JapeFactory.dao("Servico");
	    			tabelaDeImportacao.setDynamicName("Servico");
				}else {
					vo = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("Produto");
					vo.setAceptTransientProperties(true);
	    			dao = JapeFactory.dao("Produto");
	    			tabelaDeImportacao.setDynamicName("Produto");
				}
	       	}
		}catch (Exception e) {
		}
	}
}
