package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.model.legacygenerico.Tabela;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.BaseSPBean;
import java.math.BigDecimal;
import java.util.Map;
import javax.ejb.SessionBean;

public class LegacyGenericoImportacaoSPBean extends BaseSPBean implements SessionBean {

	private static int numLinhasErro = 0;
	private static int qtdRegistros = 0;
	private static Boolean isErroCsvVazio = false;
	private static Boolean isErro = false;
	private static Boolean isCanceled = false;
	private static Boolean resultado = true;
	private static BigDecimal codlil;
	private static StringBuilder msgProgresso = new StringBuilder();

	private void setProgressMsg(String msg) {
		msgProgresso.append(
				msg + "\r\n");
		BackgroundProcess.getInstance().getCurrent().info.setProgressMsg(msgProgresso.toString());
	}

	private void resultadoImportacao(String nomeArquivo, Boolean isLogFinal) {
		if (isCanceled) {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() + "Operação Cancelada pelo Usuário");
		} else if (isErro) {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() + "Erro ao realizar importação");
		} else if ((qtdRegistros - numLinhasErro) == 0 && numLinhasErro == 0) {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() + "Nenhum registro importado, favor verificar conteúdo do arquivo.");
		} else if (isErroCsvVazio) {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() + "Alguns registros foram importados, porém o arquivo " + nomeArquivo + " contém arquivo(s) vazio(s).");
		} else if (isLogFinal && numLinhasErro > 0) {
			BackgroundProcess.getInstance().getCurrent().info.setMsgResult(
					msgProgresso.toString()
							+ (qtdRegistros - numLinhasErro) + ((qtdRegistros - numLinhasErro) <= 1
							? " registro importado com sucesso" : " registros importados com sucesso")
							+ " e " + numLinhasErro +(numLinhasErro<=1 ? " registro não importado."
							: " registros não importados."));
		} else if ((isLogFinal) && numLinhasErro == 0) {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() + "Importação concluída com sucesso.");
		} else {
			BackgroundProcess.getInstance().getCurrent().info
					.setMsgResult(msgProgresso.toString() + "Foi encontrado um erro durante a importação.");
		}
	}

	private void inserirRegistroSemListener(JdbcWrapper jdbcWrapper, DynamicVO vo, Tabela tabelaPersistencia, String nomeArquivo,
											int rowNumberCache, StringBuilder mensagemErroPersistencia, Boolean isLogFinal, JapeWrapper dao) {

		try {
			NativeSql sql = new NativeSql(jdbcWrapper);

			try {
				String insert = montaInsertNativo(vo, tabelaPersistencia.getNome());
				sql.appendSql(insert);
				sql.executeUpdate();
				gravaDetalheLog(codlil, nomeArquivo, (rowNumberCache + 1),
						vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "INFO",
						"foi importada com sucesso.");
			} catch (Exception e) {
				String mensagem = e.getMessage();
				if (mensagem == null && e.getCause() != null) {
					mensagem = e.getCause().getMessage();
					if (mensagem == null && e.getCause().getCause() != null) {
						mensagem = e.getCause().getCause().getMessage();
					}
				}

				mensagemErroPersistencia.append("não foi inserida, erro: " + mensagem);

				numLinhasErro++;

				if(mensagem != null && mensagem.startsWith("Já existe")){
					DynamicVO entityVO = null;
					if ("Cidades".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
						entityVO = dao.findOne("UF = ? AND NOMECID = ?", vo.asBigDecimal("UF"), vo.asString("NOMECID"));
					}else if ("Bairros".equalsIgnoreCase(tabelaPersistencia.getDescricao())){
						entityVO = dao.findOne("NOMEBAI = ?", vo.asString("NOMEBAI"));
					} else if ("Endereços".equalsIgnoreCase(tabelaPersistencia.getDescricao())){
						entityVO = dao.findOne("TIPO = ? AND NOMEEND = ?", vo.asString("TIPO"), vo.asString("NOMEEND"));
					} else if ("Grupos de produtos".equalsIgnoreCase(tabelaPersistencia.getDescricao())){
						entityVO = dao.findOne("CODGRUPOPROD = ?", vo.asString("CODGRUPOPROD"));
					}

					if (entityVO != null && (entityVO.asString("AD_IDEXTERNO") == null || entityVO.asString("AD_IDEXTERNO").isEmpty())) {
						((FluidUpdateVO) dao.prepareToUpdate(entityVO).set("AD_IDEXTERNO", vo.asString("AD_IDEXTERNO"))).update();
					}

					if (!isLogFinal) {
						resultado = false;
					} else {
						e.printStackTrace();
					}
				} else if (mensagem != null) {
					if (!isLogFinal) {
						resultado = false;
					} else {
						e.printStackTrace();
						throw e;
					}
				}

			} finally {
				NativeSql.releaseResources(sql);
			}
		} catch (Exception e) {
			return;
		}
	}

	private void atualizarRegistroComListener(JapeSession.SessionHandle hnd, EntityFacade dwfEntityFacade, Tabela tabelaPersistencia, DynamicVO vo, DynamicVO voCPL, DynamicVO voTAB,
											  String nomeArquivo, int rowNumberCache, StringBuilder mensagemErroPersistencia, JapeWrapper dao, Boolean isLogFinal, Map<Integer, String> columnNames,
											  Map<Integer, String> columnTypes, DynamicVO entity, BigDecimal codUsu) {
		try {
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					Boolean validaTGFPAR = false;
					Boolean validaTGFNTA = false;
					Boolean validaTGFSBC = false;
					JdbcWrapper jdbc = null;
					try {
						jdbc = dwfEntityFacade.getJdbcWrapper();
						jdbc.openSession();
						setPropertySession(tabelaPersistencia, codUsu);

						FluidUpdateVO update = dao.prepareToUpdate(entity);
						buildVOtoUpdateVO(vo, update, columnNames, columnTypes);

						if ("Parceiros".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							try {
								JapeWrapper daoCPL = JapeFactory.dao("ComplementoParc");
								DynamicVO entityCPL = daoCPL.findOne("CODPARC = ?", entity.asBigDecimal("CODPARC"));
								FluidUpdateVO updateCPL = daoCPL.prepareToUpdate(entityCPL);
								buildVOtoUpdateVOPrefix("CPL_", voCPL, updateCPL, columnNames, columnTypes);
								updateCPL.update();
							} catch (Exception e) {
								salvaLinhaLog(codlil, nomeArquivo, (rowNumberCache + 1),
										vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null,
										"ERRO", "não foi atualizada, erro: " + e.getMessage());
								numLinhasErro++;
								validaTGFPAR = true;
							}
						}

						else if ("Tabela de preços".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							try {
								JapeWrapper daoTAB = JapeFactory.dao("TabelaPreco");
								DynamicVO entityTAB = daoTAB.findOne("AD_IDEXTERNO = ?", vo.asString("AD_IDEXTERNO"));
								FluidUpdateVO updateTAB = daoTAB.prepareToUpdate(entityTAB);
								buildVOtoUpdateVOPrefix("TAB_", voTAB, updateTAB, columnNames, columnTypes);
								updateTAB.update();
							} catch (Exception e) {
								salvaLinhaLog(codlil, nomeArquivo, (rowNumberCache + 1),
										vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null,
										"ERRO", "não foi atualizada, erro: " + e.getMessage());
								numLinhasErro++;
								validaTGFNTA = true;
							}
						} else if ("Conta Bancária".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							try {
								JapeWrapper daoSBC = JapeFactory.dao("SaldoBancario");
								DynamicVO entitySBC = daoSBC.findOne("CODCTABCOINT = ? AND REFERENCIA = ?", entity.asBigDecimal("CODCTABCOINT"), getValidTimestamp("01/01/1900 00:00:00"));
								FluidUpdateVO updateSBC = daoSBC.prepareToUpdate(entitySBC);

								updateSBC.set("SALDOREAL", (entity.asBigDecimal("SALDOREAL") != null ? entity.asBigDecimal("SALDOREAL") : new BigDecimal(0)));
								updateSBC.set("SALDOBCO", (entity.asBigDecimal("SALDOBCO") != null ? entity.asBigDecimal("SALDOBCO") : new BigDecimal(0)));
								updateSBC.update();
							}catch (Exception e){
								salvaLinhaLog(codlil, nomeArquivo, (rowNumberCache + 1),
										vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null,
										"ERRO", "não foi atualizada, erro: " + e.getMessage());
								numLinhasErro++;
								validaTGFSBC = true;
							}

						}

						if (!validaTGFPAR && !validaTGFNTA && !validaTGFSBC) {
							update.update();
							salvaLinhaLog(codlil, nomeArquivo, (rowNumberCache + 1),
									vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "INFO",
									"foi atualizada com informações do arquivo, pois registro já existe.");
						}
					} catch (Exception e) {
						String mensagem = e.getMessage();
						if (mensagem == null && e.getCause() != null) {
							mensagem = e.getCause().getMessage();
							if (mensagem == null && e.getCause().getCause() != null) {
								mensagem = e.getCause().getCause().getMessage();
							}
						}

						mensagemErroPersistencia.append("não foi atualizada, erro: " + mensagem);

						numLinhasErro++;

						if (!isLogFinal) {
							resultado = false;
						} else {
							e.printStackTrace();
							if (mensagem != null) {
								throw e;
							}
						}
					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
		} catch (Exception e) {

		}
	}

	private void atualizarRegistroSemListener(JdbcWrapper jdbcWrapper, DynamicVO vo, Tabela tabelaPersistencia, String nomeArquivo,
											  int rowNumberCache, StringBuilder mensagemErroPersistencia, Boolean isLogFinal) {

		try {
			NativeSql sql = new NativeSql(jdbcWrapper);

			try {
				String update = montaUpdateNativo(vo, tabelaPersistencia);
				sql.appendSql(update);
				sql.executeUpdate();
				gravaDetalheLog(codlil, nomeArquivo, (rowNumberCache + 1),
						vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "INFO",
						"foi atualizada com informações do arquivo, pois registro já existe.");
			} catch (Exception e) {
				String mensagem = e.getMessage();
				if (mensagem == null && e.getCause() != null) {
					mensagem = e.getCause().getMessage();
					if (mensagem == null && e.getCause().getCause() != null) {
						mensagem = e.getCause().getCause().getMessage();
					}
				}

				mensagemErroPersistencia.append("não foi atualizada, erro: " + mensagem);

				numLinhasErro++;

				if (!isLogFinal) {
					resultado = false;
				} else {
					e.printStackTrace();
					if (mensagem != null) {
						throw e;
					}
				}
			} finally {
				NativeSql.releaseResources(sql);
			}
		} catch (Exception e) {
			return;
		}
	}

	private void inserirRegistroComListener(JapeSession.SessionHandle hnd, EntityFacade dwfEntityFacade, Tabela tabelaPersistencia, DynamicVO vo, DynamicVO voCPL, DynamicVO voTAB,
											String nomeArquivo, int rowNumberCache, StringBuilder mensagemErroPersistencia, JapeWrapper dao, Boolean isLogFinal, BigDecimal codUsu) {
		try {
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.execWithTX(new JapeSession.TXBlock() {

				@Override
				public void doWithTx() throws Exception {
					Boolean validaTabelaDependente = false;
					PersistentLocalEntity persistent = null;
					JdbcWrapper jdbc = null;
					try {
						jdbc = dwfEntityFacade.getJdbcWrapper();
						jdbc.openSession();
						setPropertySession(tabelaPersistencia, codUsu);

						persistent = dwfEntityFacade.createEntity(tabelaPersistencia.getDynamicName(), (EntityVO) vo);

						if ("Parceiros".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							validaTabelaDependente = true;
							DynamicVO parceiroSalvo = (DynamicVO) persistent.getValueObject();

							voCPL.setProperty("CODPARC", parceiroSalvo.asBigDecimal("CODPARC"));
							dwfEntityFacade.createEntity("ComplementoParc", (EntityVO) voCPL);
						}

						else if ("Empresas".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							validaTabelaDependente = true;
							DynamicVO empresaSalvo = (DynamicVO) persistent.getValueObject();
							DynamicVO voEmpresaFinanceiro = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EmpresaFinanceiro");
							voEmpresaFinanceiro.setProperty("CODEMP", empresaSalvo.asBigDecimal("CODEMP"));
							voEmpresaFinanceiro.setProperty("COMPLRESTITUICAOICMSST", "N");
							voEmpresaFinanceiro.setProperty("Empresa", empresaSalvo);
							dwfEntityFacade.createEntity("EmpresaFinanceiro", (EntityVO) voEmpresaFinanceiro);
						}

						else if ("Tabela de preços".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							validaTabelaDependente = true;
							if (voTAB.asBigDecimal("CODTAB") == null) {
								DynamicVO nomeTabelaPrecosSalvo = (DynamicVO) persistent.getValueObject();
								voTAB.setProperty("CODTAB", nomeTabelaPrecosSalvo.asBigDecimal("CODTAB"));
							}
							dwfEntityFacade.createEntity("TabelaPreco", (EntityVO) voTAB);
						} else if ("Tipos de negociação".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							JapeWrapper daoPPG = JapeFactory.dao("ParcelaPagamento");
							daoPPG.deleteByCriteria("CODTIPVENDA = ?", vo.asBigDecimal("CODTIPVENDA"));
						} else if ("Conta Bancária".equalsIgnoreCase(tabelaPersistencia.getDescricao())){
							validaTabelaDependente = true;
							DynamicVO contaSalvo = (DynamicVO) persistent.getValueObject();
							DynamicVO voSaldo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("SaldoBancario");

							voSaldo.setProperty("CODCTABCOINT", contaSalvo.asBigDecimal("CODCTABCOINT"));
							voSaldo.setProperty("SALDOREAL", (contaSalvo.asBigDecimal("SALDOREAL")!= null ? contaSalvo.asBigDecimal("SALDOREAL") : new BigDecimal(0)));
							voSaldo.setProperty("SALDOBCO", (contaSalvo.asBigDecimal("SALDOBCO")!= null ? contaSalvo.asBigDecimal("SALDOBCO") : new BigDecimal(0)));
							voSaldo.setProperty("REFERENCIA", getValidTimestamp("01/01/1900 00:00:00"));

							dwfEntityFacade.createEntity("SaldoBancario", (EntityVO) voSaldo);
						}
						salvaLinhaLog(codlil, nomeArquivo, (rowNumberCache + 1),
								vo.containsProperty("AD_IDEXTERNO") ? vo.asString("AD_IDEXTERNO") : null, "INFO",
								"foi importada com sucesso.");
					} catch (Exception e) {
						String mensagem = e.getMessage();
						if (mensagem == null && e.getCause() != null) {
							mensagem = e.getCause().getMessage();
							if (mensagem == null && e.getCause().getCause() != null) {
								mensagem = e.getCause().getCause().getMessage();
							}
						}

						mensagemErroPersistencia.append("não foi inserida, erro: " + mensagem);

						numLinhasErro++;

						if (validaTabelaDependente) {
							dwfEntityFacade.removeEntity(tabelaPersistencia.getDynamicName(),
									(EntityPrimaryKey) persistent.getPrimaryKey());
						}

						if ("Cabeçalhos de notas".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							DynamicVO notaVO = dao.findOne("AD_IDEXTERNO = ?", vo.asString("AD_IDEXTERNO"));
							if (notaVO != null) {
								dwfEntityFacade.removeEntity(tabelaPersistencia.getDynamicName(),
										(EntityPrimaryKey) notaVO.getPrimaryKey());
							}
						}

						if(mensagem != null && mensagem.startsWith("Já existe")){
							DynamicVO entityVO = null;
							if ("Cidades".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
								entityVO = dao.findOne("UF = ? AND NOMECID = ?", vo.asBigDecimal("UF"), vo.asString("NOMECID"));
							}else if ("Bairros".equalsIgnoreCase(tabelaPersistencia.getDescricao())){
								entityVO = dao.findOne("NOMEBAI = ?", vo.asString("NOMEBAI"));
							} else if ("Endereços".equalsIgnoreCase(tabelaPersistencia.getDescricao())){
								entityVO = dao.findOne("TIPO = ? AND NOMEEND = ?", vo.asString("TIPO"), vo.asString("NOMEEND"));
							} else if ("Grupos de produtos".equalsIgnoreCase(tabelaPersistencia.getDescricao())){
								entityVO = dao.findOne("CODGRUPOPROD = ?", vo.asString("CODGRUPOPROD"));
							}

							if (entityVO != null && (entityVO.asString("AD_IDEXTERNO") == null || entityVO.asString("AD_IDEXTERNO").isEmpty())) {
								((FluidUpdateVO) dao.prepareToUpdate(entityVO).set("AD_IDEXTERNO", vo.asString("AD_IDEXTERNO"))).update();
							}

							if (!isLogFinal) {
								resultado = false;
							} else {
								e.printStackTrace();
							}
						} else if (mensagem != null) {
							if (!isLogFinal) {
								resultado = false;
							} else {
								e.printStackTrace();
								throw e;
							}
						}

					} finally {
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
		} catch (Exception e) {

		}
	}
}
