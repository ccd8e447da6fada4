package br.com.meldaria.modelcore.facades;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.model.importadordados.Tabela;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import java.math.BigDecimal;
import java.util.Map;
import javax.ejb.SessionBean;

@SuppressWarnings({"unused", "rawtypes","unchecked"})
public class ImportadorDadosSPBean extends BaseSPBean implements SessionBean {
	
	private int numLinhasErro = 0;
	private int numLinhasAtualizadas = 0;
	private int qtdRegistros = 0;
	private boolean isErroCsvVazio = false;
	private boolean isErro = false;
	private boolean isCanceled = false;
	private boolean isPararProcesso = false;
	private static BigDecimal codlil;

	private StringBuilder msgProgresso = new StringBuilder();
	private String msgNenhumRegistro = "Nenhum registro importado, favor verificar conteúdo do arquivo.";
	private String msgNaoInserida = "Não inserida. ERRO: ";
	private String msgNaoAtualizada = "Não atualizada. ERRO: ";

	private String CIDADES = "Cidades";
	private String PARCEIROS = "Parceiros";
	private String TABELA_DE_PRECOS = "Tabela de preços";
	private String TABELAPRECO = "TabelaPreco";

	private String CODCTABCOINT = "CODCTABCOINT";
	private String CODGRUPOPROD = "CODGRUPOPROD";
	private String CODPARC = "CODPARC";
	private String SALDOBCO = "SALDOBCO";
	private String SALDOREAL = "SALDOREAL";
	
	private void resultadoImportacao(String nomeArquivo, boolean isLogFinal) {
		if (isCanceled && isPararProcesso) {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() + "Importação interrompida: Foi encontrado um erro");
		} else if (isCanceled) {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() + "Operação Cancelada pelo Usuário");
		} else if (isErro) {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() + "Erro ao realizar importação");
		} else if (qtdRegistros - numLinhasErro == 0 && numLinhasErro == 0) {
			BackgroundProcess.getInstance().getCurrent().info.setMsgResult(msgProgresso.toString() + msgNenhumRegistro);
		} else if (isErroCsvVazio) {
			BackgroundProcess.getInstance().getCurrent().info.setMsgResult(msgProgresso.toString()
					+ "Alguns registros foram importados, porém o arquivo " + nomeArquivo + " contém arquivo(s) vazio(s).");
		} else if (isLogFinal && numLinhasErro > 0) {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() 
						+ (qtdRegistros - numLinhasErro)
						+ ((qtdRegistros - numLinhasErro > 1) 
						? " registros importados com sucesso" : " registro importado com sucesso") 
						+ " e " + numLinhasErro 
						+ ((numLinhasErro > 1 ) 
						? " registros não importados." : " registro não importado."));
		} else if(!isLogFinal && numLinhasErro > 0) {
			BackgroundProcess.getInstance().getCurrent().info
			.setMsgResult(msgProgresso.toString() + "Foi encontrado um erro durante a importação.");
		} else if (numLinhasErro == 0) {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() + "Importação concluída com sucesso.");
		}
	}
	
	@SuppressWarnings({"deprecation" })
	private void inserirRegistroSemListener(final DynamicVO vo, Tabela tabelaPersistencia,
			StringBuilder mensagemErroPersistencia, JapeWrapper dao) {
		try {
			JdbcWrapper jdbc = null;  
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();	    		  
			NativeSql sql = new NativeSql(jdbc);
			try {	
				String insert = montaInsertNativo(vo, tabelaPersistencia.getNome());			
				sql.appendSql(insert);
				sql.executeUpdate();
			} catch (Exception e) {	
				String mensagem = e.getMessage();
				if (mensagem == null && e.getCause() != null) {
					mensagem = e.getCause().getMessage();
					if (mensagem == null && e.getCause().getCause() != null)
						mensagem = e.getCause().getCause().getMessage();
				}
				mensagemErroPersistencia.append(msgNaoInserida + mensagem);
				numLinhasErro++;
				if (mensagem != null && mensagem.startsWith("Já existe")) {
					// Registro já existente: completa o id externo quando ainda não informado
					DynamicVO entityVO = null;
					if (CIDADES.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
						entityVO = dao.findOne("UF = ? AND NOMECID = ?",
								new Object[] { vo.asBigDecimal("UF"), vo.asString("NOMECID") });
					} else if ("Bairros".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
						entityVO = dao.findOne("NOMEBAI = ?", new Object[] { vo.asString("NOMEBAI") });
					} else if ("Endereços".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
						entityVO = dao.findOne("TIPO = ? AND NOMEEND = ?",
								new Object[] { vo.asString("TIPO"), vo.asString("NOMEEND") });
					} else if ("Grupos de produtos".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
						entityVO = dao.findOne("CODGRUPOPROD = ?", new Object[] { vo.asString(CODGRUPOPROD) });
					}
					if (entityVO != null && (entityVO.asString("AD_IDEXTERNO") == null || entityVO.asString("AD_IDEXTERNO").isEmpty())) {
						((FluidUpdateVO) dao.prepareToUpdate(entityVO).set("AD_IDEXTERNO", vo.asString("AD_IDEXTERNO"))).update();
					}
					e.printStackTrace();
				} else {
					if (mensagem != null) {
						e.printStackTrace();
						throw e;
					} else {
						e.printStackTrace();
					}
				}
			} finally {
				NativeSql.releaseResources(sql);
				JdbcWrapper.closeSession(jdbc);
			}

		} catch (Exception e) {
		}
	}

	private boolean atualizaTabelaComplementoParceiros(DynamicVO vo, DynamicVO voCPL, DynamicVO entity,
			Map<Integer, String> columnNames, Map<Integer, String> columnTypes, String nomeArquivo, int rowNumberCache,
			boolean validaTGFPAR) throws Exception {
		try {
			JapeWrapper daoCPL = JapeFactory.dao("ComplementoParc");
			DynamicVO entityCPL = daoCPL.findOne("CODPARC = ?", new Object[] { entity.asBigDecimal(CODPARC) });
			FluidUpdateVO updateCPL = daoCPL.prepareToUpdate(entityCPL);
			buildVOtoUpdateVOPrefix("CPL_", voCPL, updateCPL, columnNames, columnTypes);
			updateCPL.update();
		} catch (Exception e) {
			salvaLinhaLog(codlil, nomeArquivo, rowNumberCache + 1, 
					vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null,
					"ERRO", msgNaoAtualizada + e.getMessage());
			numLinhasErro++;
			validaTGFPAR = true;
		}
		return validaTGFPAR;
	}

	private boolean atualizaTabelaTabelaPrecos(DynamicVO vo, DynamicVO voTAB, DynamicVO entity,
			Map<Integer, String> columnNames, Map<Integer, String> columnTypes, String nomeArquivo, int rowNumberCache,
			boolean validaTGFNTA) throws Exception {
		try {
			JapeWrapper daoTAB = JapeFactory.dao(TABELAPRECO);
			DynamicVO entityTAB = daoTAB.findOne("AD_IDEXTERNO = ?", new Object[] { vo.asString("AD_IDEXTERNO") });
			FluidUpdateVO updateTAB = daoTAB.prepareToUpdate(entityTAB);
			buildVOtoUpdateVOPrefix("TAB_", voTAB, updateTAB, columnNames, columnTypes);
			updateTAB.update();
		} catch (Exception e) {
			salvaLinhaLog(codlil, nomeArquivo, rowNumberCache + 1, 
					vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, 
					"ERRO", msgNaoAtualizada + e.getMessage());
			numLinhasErro++;
			validaTGFNTA = true;
		}
		return validaTGFNTA;
	}

	private boolean atualizaTabelaContaBancaria(DynamicVO vo, DynamicVO entity, String nomeArquivo, int rowNumberCache,
			boolean validaTGFSBC) throws Exception {
		try {
			JapeWrapper daoSBC = JapeFactory.dao("SaldoBancario");
			DynamicVO entitySBC = daoSBC.findOne("CODCTABCOINT = ? AND REFERENCIA = ?",
					new Object[] { entity.asBigDecimal(CODCTABCOINT), getValidTimestamp("01/01/1900 00:00:00") });
			FluidUpdateVO updateSBC = daoSBC.prepareToUpdate(entitySBC);
			updateSBC.set(SALDOREAL,
					entity.asBigDecimal(SALDOREAL) != null ? entity.asBigDecimal(SALDOREAL) : new BigDecimal(0));
			updateSBC.set(SALDOBCO,
					(entity.asBigDecimal(SALDOBCO)) != null ? entity.asBigDecimal(SALDOBCO) : new BigDecimal(0));
			updateSBC.update();
		} catch (Exception e) {
			salvaLinhaLog(codlil, nomeArquivo, rowNumberCache + 1, 
					vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, 
					"ERRO", msgNaoAtualizada + e.getMessage());
			numLinhasErro++;
			validaTGFSBC = true;
		}
		return validaTGFSBC;
	}

	private void atualizarRegistroComListener(final Tabela tabelaPersistencia, final DynamicVO vo, final DynamicVO voCPL,
			final DynamicVO voTAB, final String nomeArquivo, final int rowNumberCache,
			final StringBuilder mensagemErroPersistencia, final JapeWrapper dao, final Map<Integer, String> columnNames,
			final Map<Integer, String> columnTypes, final DynamicVO entity, final BigDecimal codUsu) {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					boolean validaTGFPAR = false;
					boolean validaTGFNTA = false;
					boolean validaTGFSBC = false;
					JdbcWrapper jdbc = null;  
					try {
						jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();	    		  
	                    jdbc.openSession();
						setPropertySession(tabelaPersistencia, codUsu);
						FluidUpdateVO update = dao.prepareToUpdate(entity);
						buildVOtoUpdateVO(vo, update, columnNames, columnTypes, tabelaPersistencia);
						if (PARCEIROS.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {							
							validaTGFPAR = atualizaTabelaComplementoParceiros(vo, voCPL, entity, columnNames, columnTypes, nomeArquivo, rowNumberCache, validaTGFPAR);						
						} else if (TABELA_DE_PRECOS.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							validaTGFNTA = atualizaTabelaTabelaPrecos(vo, voTAB, entity, columnNames, columnTypes, nomeArquivo, rowNumberCache, validaTGFNTA);
						} else if ("Conta Bancária".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							validaTGFSBC = atualizaTabelaContaBancaria(vo, entity, nomeArquivo, rowNumberCache, validaTGFSBC);
						}
						if (! validaTGFPAR && ! validaTGFNTA && ! validaTGFSBC) {	
							update.update();
							salvaLinhaLog(codlil, nomeArquivo, rowNumberCache + 1,
									vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "INFO",
									"Registro existente: Atualizada conforme informações do arquivo.");
							numLinhasAtualizadas++;
						}
					} catch (Exception e) {
						String mensagem = e.getMessage();
						if (mensagem == null && e.getCause() != null) {
							mensagem = e.getCause().getMessage();
							if (mensagem == null && e.getCause().getCause() != null) {
								mensagem = e.getCause().getCause().getMessage();
							}
						}
						mensagemErroPersistencia.append(msgNaoAtualizada + mensagem);
						numLinhasErro++;
						e.printStackTrace();
						if (mensagem != null) {
							throw e;
						}
					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
				} 
			});
		} catch (Exception e) {
		} finally {
			JapeSession.close(hnd);
		}
	}
	
	@SuppressWarnings({"deprecation","rawtypes"})
	private void atualizarRegistroSemListener(DynamicVO vo, Tabela tabelaPersistencia, String nomeArquivo,
			int rowNumberCache, StringBuilder mensagemErroPersistencia) {
		try {
			JdbcWrapper jdbc = null;  
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();	    		  
			NativeSql sql = new NativeSql(jdbc);
			try {	 
				String update = montaUpdateNativo(vo, tabelaPersistencia);
				sql.appendSql(update);
				sql.executeUpdate();
				gravaDetalheLog(codlil, nomeArquivo, rowNumberCache + 1,
						vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "INFO",
						"Registro existente: Atualizada conforme informações do arquivo.");
				numLinhasAtualizadas++;
			} catch (Exception e) {
				String mensagem = e.getMessage();
				if (mensagem == null && e.getCause() != null) {
					mensagem = e.getCause().getMessage();
					if (mensagem == null && e.getCause().getCause() != null)
						mensagem = e.getCause().getCause().getMessage();
				}
				mensagemErroPersistencia.append(msgNaoAtualizada + mensagem);
				numLinhasErro++;
				e.printStackTrace();
				if (mensagem != null) {
					throw e;
				}
			} finally {
				NativeSql.releaseResources(sql);
				JdbcWrapper.closeSession(jdbc);
			}

		} catch (Exception e) {
		}
	}
	
}
