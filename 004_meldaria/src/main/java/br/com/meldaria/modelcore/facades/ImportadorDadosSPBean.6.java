package br.com.meldaria.modelcore.facades;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.VOProperty;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.helper.ImportadorDadosHelper;
import br.com.meldaria.modelcore.model.importadordados.Tabela;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.ws.ServiceContext;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;
import javax.ejb.SessionBean;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class ImportadorDadosSPBean extends BaseSPBean implements SessionBean {

	private int numLinhasErro = 0;
	private String msgNaoInserida = "Não inserida. ERRO: "; 
	private String AGENCIAS_BANCARIAS = "Agências bancárias";
	private String CIDADES = "Cidades";
	private String CONTAS_BANCARIAS = "Contas bancárias";
	private String EMPRESAS_FINANCEIRO = "Empresas do financeiro";
	private String EMPRESAS = "Empresas";
	private String PARCEIROS = "Parceiros";
	private String PRECOS_POR_PRODUTO = "Preços por produto";
	private String PRODUTOS = "Produtos";
	private String TABELA_DE_PRECOS = "Tabela de preços";
	private String TIPOS_DE_NEGOCIACAO = "Tipos de negociação";
	private String TABELAPRECO = "TabelaPreco";
	private String CODBCO = "CODBCO";
	private String CODCTABCOINT = "CODCTABCOINT";
	private String CODEMP = "CODEMP";
	private String CODGRUPO = "CODGRUPO";
	private String CODGRUPOPROD = "CODGRUPOPROD";
	private String CODPARC = "CODPARC";
	private String CODPROD = "CODPROD";
	private String CODTAB = "CODTAB";
	private String CODTIPVENDA = "CODTIPVENDA";
	private String CODUSU = "CODUSU";
	private String SALDOBCO = "SALDOBCO";
	private String SALDOREAL = "SALDOREAL";
	private String NUTAB = "NUTAB";
	private String ID_EXTERNO_ = "ID_EXTERNO_";
	private String NUMERO = "NUMERO";
	private String TEXTO = "TEXTO";

	private void inserirRegistroComListener(final Tabela tabelaPersistencia, final DynamicVO vo, final DynamicVO voCPL, final DynamicVO voTAB, final StringBuilder mensagemErroPersistencia, final JapeWrapper dao, final BigDecimal codUsu) {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			hnd.setCanTimeout(false);
			hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
			hnd.execWithTX(new JapeSession.TXBlock() {
				@Override
				public void doWithTx() throws Exception {
					boolean validaTabelaDependente = false;
					PersistentLocalEntity persistent = null;
					JdbcWrapper jdbc = null;
					try {
						jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
						jdbc.openSession();
						setPropertySession(tabelaPersistencia, codUsu);
						persistent = EntityFacadeFactory.getDWFFacade().createEntity(tabelaPersistencia.getDynamicName(), (EntityVO) vo);
						if (PARCEIROS.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							validaTabelaDependente = true;
							DynamicVO parceiroSalvo = (DynamicVO) persistent.getValueObject();
							voCPL.setProperty(CODPARC, parceiroSalvo.asBigDecimal(CODPARC));
							EntityFacadeFactory.getDWFFacade().createEntity("ComplementoParc", (EntityVO) voCPL);
						} else if (EMPRESAS.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							validaTabelaDependente = true;
							DynamicVO empresaSalvo = (DynamicVO) persistent.getValueObject();
							DynamicVO voEmpresaFinanceiro = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("EmpresaFinanceiro");
							voEmpresaFinanceiro.setProperty(CODEMP, empresaSalvo.asBigDecimal(CODEMP));
							voEmpresaFinanceiro.setProperty("COMPLRESTITUICAOICMSST", "N");
							voEmpresaFinanceiro.setProperty("Empresa", empresaSalvo);
							EntityFacadeFactory.getDWFFacade().createEntity("EmpresaFinanceiro", (EntityVO) voEmpresaFinanceiro);
						} else if (TABELA_DE_PRECOS.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							validaTabelaDependente = true;
							if (voTAB.asBigDecimal(CODTAB) == null) {
								DynamicVO nomeTabelaPrecosSalvo = (DynamicVO) persistent.getValueObject();
								voTAB.setProperty(CODTAB, nomeTabelaPrecosSalvo.asBigDecimal(CODTAB));
							}
							EntityFacadeFactory.getDWFFacade().createEntity(TABELAPRECO, (EntityVO) voTAB);
						} else if (TIPOS_DE_NEGOCIACAO.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							JapeWrapper daoPPG = JapeFactory.dao("ParcelaPagamento");
							daoPPG.deleteByCriteria("CODTIPVENDA = ?", new Object[] { vo.asBigDecimal(CODTIPVENDA) });
						} else if ("Conta Bancária".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							validaTabelaDependente = true;
							DynamicVO contaSalvo = (DynamicVO) persistent.getValueObject();
							DynamicVO voSaldo = (DynamicVO) EntityFacadeFactory.getDWFFacade().getDefaultValueObjectInstance("SaldoBancario");
							voSaldo.setProperty(CODCTABCOINT, contaSalvo.asBigDecimal(CODCTABCOINT));
							voSaldo.setProperty(SALDOREAL, contaSalvo.asBigDecimal(SALDOREAL) != null ? contaSalvo.asBigDecimal(SALDOREAL) : new BigDecimal(0));
							voSaldo.setProperty(SALDOBCO, contaSalvo.asBigDecimal(SALDOBCO) != null ? contaSalvo.asBigDecimal(SALDOBCO) : new BigDecimal(0));
							voSaldo.setProperty("REFERENCIA", getValidTimestamp("01/01/1900 00:00:00"));
							EntityFacadeFactory.getDWFFacade().createEntity("SaldoBancario", (EntityVO) voSaldo);
						}
					} catch (Exception e) {
						String mensagem = e.getMessage();
						if (mensagem == null && e.getCause() != null) {
							mensagem = e.getCause().getMessage();
							if (mensagem == null && e.getCause().getCause() != null)
								mensagem = e.getCause().getCause().getMessage();
						}
						mensagemErroPersistencia.append(msgNaoInserida + mensagem);
						numLinhasErro++;
						if (validaTabelaDependente)
							EntityFacadeFactory.getDWFFacade().removeEntity(tabelaPersistencia.getDynamicName(),
									(EntityPrimaryKey) persistent.getPrimaryKey());
						if ("Cabeçalhos de notas".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
							DynamicVO notaVO = dao.findOne("AD_IDEXTERNO = ?", new Object[] { vo.asString("AD_IDEXTERNO") });
							if (notaVO != null)
								EntityFacadeFactory.getDWFFacade().removeEntity(tabelaPersistencia.getDynamicName(),
										(EntityPrimaryKey) notaVO.getPrimaryKey());
						}
						if (mensagem != null && mensagem.startsWith("Já existe")) {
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
							if (entityVO != null && (entityVO.asString("AD_IDEXTERNO") == null
									|| entityVO.asString("AD_IDEXTERNO").isEmpty()))
								((FluidUpdateVO) dao.prepareToUpdate(entityVO).set("AD_IDEXTERNO",
										vo.asString("AD_IDEXTERNO"))).update();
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
						JdbcWrapper.closeSession(jdbc);
					}
				}
			});
		} catch (Exception e) {
		} finally {
			JapeSession.close(hnd);
		}
	}

	private void setPropertySession(final Tabela tabelaPersistencia, final BigDecimal codUsu) throws Exception {
		DynamicVO usuarioVO = (DynamicVO) EntityFacadeFactory.getDWFFacade()
				.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { codUsu });
		StringBuilder authID = new StringBuilder();
		authID.append(System.currentTimeMillis()).append(':').append(usuarioVO.asBigDecimal(CODUSU)).append(':')
				.append(hashCode());
		AuthenticationInfo authInfo = new AuthenticationInfo(usuarioVO.asString("NOMEUSU"),
				usuarioVO.asBigDecimalOrZero(CODUSU), usuarioVO.asBigDecimalOrZero(CODGRUPO),
				authID.toString().hashCode());
		authInfo.makeCurrent();
		ServiceContext sctx = new ServiceContext(null);
		sctx.setAutentication(authInfo);
		sctx.makeCurrent();
		SPBeanUtils.setupContext(sctx);
		JapeSessionContext.putProperty("usuario_logado", codUsu);
		if (TIPOS_DE_NEGOCIACAO.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			JapeSession.putProperty("TipoNegociacao.parcelas.prazoEntrada", "0");
			JapeSession.putProperty("TipoNegociacao.parcelas.prazoParcelas", "30");
			JapeSession.putProperty("TipoNegociacao.parcelas.qtdParcelas", "2");
		} else if ("Impostos de itens de notas".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			JapeSession.putProperty("validar.modificacao.nota.imposto.item", "true");
		} else if (PRODUTOS.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			JapeSession.putProperty("save.metro.cubibo.menor.calculado", "true");
		}
	}

	private String montaInsertNativo(DynamicVO modeloVO, String nomeTabela) throws Exception {
		ImportadorDadosHelper helper = new ImportadorDadosHelper();
		String insert = "INSERT INTO " + nomeTabela + "(:NOME_COLUNA) VALUES(:VALORES)";
		StringBuilder columns = new StringBuilder();
		StringBuilder values = new StringBuilder();
		Iterator<VOProperty> iterator = modeloVO.iterator();
		while (iterator.hasNext()) {
			VOProperty property = iterator.next();
			if (property.getValue() != null && !property.getValue().toString().isEmpty()) {
				if (!property.getName().contains(ID_EXTERNO_) && !property.getName().startsWith("CPL_")
						&& !property.getName().startsWith("TAB_")) {
					if (property.getName().startsWith("NTA_"))
						columns.append(property.getName().substring(4) + ",");
					else
						columns.append(property.getName() + ",");
					if (property.getValue() instanceof BigDecimal) {
						values.append(((BigDecimal) property.getValue()).doubleValue() + ",");
					} else if (property.getValue() instanceof String) {
						values.append("'" + ((String) property.getValue()).replace("'", "''") + "',");
					} else if (property.getValue() instanceof Timestamp) {
						String sData = new SimpleDateFormat("dd/MM/yyyy").format((Timestamp) property.getValue());
						values.append(((helper.isOracleDb())
								? "TO_DATE('" + sData + "','DD/MM/YYYY')"
								: "CONVERT(DATE,'" + sData + "', 103)")+ ",");
					}
				}
			}
		}
		if (!(columns.toString().isEmpty()) && !(values.toString().isEmpty())) {
			insert = insert.replace(":NOME_COLUNA", columns.replace(columns.length() - 1, columns.length(), "")).replace(":VALORES",
					values.replace(values.length() - 1, values.length(), ""));
			return insert;
		}
		return null;
	}

	private String montaUpdateNativo(DynamicVO modeloVO, Tabela tabelaPersistencia) throws Exception {
		ImportadorDadosHelper helper = new ImportadorDadosHelper();
		String where = "";
		if ("Unidades".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODVOL = '" + escapaTexto(modeloVO.asString("CODVOL")) + "'";
		} else if ("Bancos".equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODBCO = " + modeloVO.asBigDecimal(CODBCO);
		} else if (AGENCIAS_BANCARIAS.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODBCO = " + modeloVO.asBigDecimal(CODBCO) + " AND CODAGE = '" + escapaTexto(modeloVO.asString("CODAGE")) + "'";
		} else if (EMPRESAS_FINANCEIRO.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODEMP = " + modeloVO.asBigDecimal(CODEMP);
		} else if (CONTAS_BANCARIAS.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODCTABCOINT = " + modeloVO.asBigDecimal(CODCTABCOINT);
		} else if (PRECOS_POR_PRODUTO.equalsIgnoreCase(tabelaPersistencia.getDescricao())) {
			where = "CODPROD = " + modeloVO.asBigDecimal(CODPROD) + " AND NUTAB = " + modeloVO.asBigDecimal(NUTAB);
		} else {
			where = "AD_IDEXTERNO = '" + escapaTexto(modeloVO.asString("AD_IDEXTERNO")) + "'";
		}
		String update = "UPDATE " + tabelaPersistencia.getNome() + " SET :MUDANCA WHERE " + where;
		StringBuilder changes = new StringBuilder();
		Iterator<VOProperty> iterator = modeloVO.iterator();
		while (iterator.hasNext()) {
			VOProperty property = iterator.next();
			if (property.getValue() != null && !property.getValue().toString().isEmpty()) {
				if (!property.getName().contains(ID_EXTERNO_) && !property.getName().startsWith("CPL_")
						&& !property.getName().startsWith("TAB_")) {
					if (property.getName().startsWith("NTA_"))
						changes.append(property.getName().substring(4) + " = ");
					else
						changes.append(property.getName() + " = ");
					if (property.getValue() instanceof BigDecimal) {
						changes.append(((BigDecimal) property.getValue()).doubleValue() + ",");
					} else if (property.getValue() instanceof String) {
						changes.append("'" + ((String) property.getValue()).replace("'", "''") + "',");
					} else if (property.getValue() instanceof Timestamp) {
						String sData = new SimpleDateFormat("dd/MM/yyyy").format((Timestamp) property.getValue());
						changes.append(((helper.isOracleDb())
								? "TO_DATE('" + sData + "','DD/MM/YYYY')"
								: "CONVERT(DATE,'" + sData + "', 103)") + ",");
					}
				}
			}
		}
		if (!(changes.toString().isEmpty())) {
			update = update.replace(":MUDANCA", changes.replace(changes.length() - 1, changes.length(), ""));
			return update;
		}
		return null;
	}

	private String escapaTexto(String valor) {
		return String.valueOf(valor).replace("'", "''");
	}

	private String getInstancia(String nomeTabela) throws Exception {
		String result = null;
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(" SELECT NOMEINSTANCIA FROM TDDINS\r\n"
				+ "\tWHERE NOMETAB = '" + escapaTexto(nomeTabela.toUpperCase()) + "'\r\n"
				+ "\tAND NUINSTANCIA = (SELECT MIN(NUINSTANCIA) FROM TDDINS\r\n"
				+ "\tWHERE NOMETAB = '" + escapaTexto(nomeTabela.toUpperCase()) + "')");
		ResultSet resultSet = sql.executeQuery();
		try {
			if (resultSet != null)
				while (resultSet.next())
					result = resultSet.getString("NOMEINSTANCIA");
		} finally {
			if (resultSet != null)
				resultSet.close();
		}
		NativeSql.releaseResources(sql);
		JdbcWrapper.closeSession(jdbc);
		return result;
	}

	private void buildVOTable(String prefixo, DynamicVO voAntigo, DynamicVO voNovo,
			Map<Integer, String> columnNames, Map<Integer, String> columnTypes) {
		for (Map.Entry<Integer, String> column : columnNames.entrySet()) {
			String nomeColuna = column.getValue();
			if (column.getValue().startsWith(prefixo)) {
				nomeColuna = nomeColuna.replace(prefixo, "");
			}
			String tipo = columnTypes.get(column.getKey());
			try {
				if (NUMERO.equalsIgnoreCase(tipo)) {
					voNovo.setProperty(nomeColuna, voAntigo.asBigDecimal(column.getValue()));
				} else if (TEXTO.equalsIgnoreCase(tipo)) {
					voNovo.setProperty(nomeColuna, voAntigo.asString(column.getValue()));
				} else if ("DATA".equalsIgnoreCase(tipo)) {
					voNovo.setProperty(nomeColuna, voAntigo.asTimestamp(column.getValue()));
				}
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
	}

}
