package br.com.meldaria.modelcore.labs.homologacao;

import br.com.meldaria.agent.AgentResultSetProxy;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.labs.homologacao.model.Dashboard;
import br.com.meldaria.modelcore.labs.homologacao.model.FormatadorRemessa;
import br.com.meldaria.modelcore.labs.homologacao.model.Gadget;
import br.com.meldaria.modelcore.labs.homologacao.model.ObjetoBanco;
import br.com.meldaria.modelcore.labs.homologacao.model.Relatorio;
import br.com.meldaria.modelcore.labs.homologacao.portal.model.KeyValueObject;
import br.com.meldaria.modelcore.profile.LicenseAppTasksStore;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class InspetorPortalHelper {

	private static String escapaLiteral(String valor) {
		return valor.replace("'", "''");
	}
	
	public static Relatorio getRelatorio(BigDecimal nuRfe) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		String descricaoRLG = "";
		String configHTM = null;

		Timestamp dhAlterRLG = null;
		

		ResultSet rsQuery = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			jdbc.openSession();
			nativeSql = new NativeSql(jdbc);

			nativeSql.appendSql(AgentResultSetProxy.b(""));
			nativeSql.setNamedParameter(LicenseAppTasksStore.b(""), nuRfe);
			rsQuery = nativeSql.executeQuery();
			if (!rsQuery.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, LicenseAppTasksStore.b(""), new Exception(
						AgentResultSetProxy.b("")));
			}
			Relatorio relatorio = new Relatorio();
			BigDecimal nuRfeLido = rsQuery.getBigDecimal(AgentResultSetProxy.b("")); //$NON-NLS-1$

			descricaoRLG = rsQuery.getString(LicenseAppTasksStore.b("")); //$NON-NLS-1$

			if (rsQuery.getClob(AgentResultSetProxy.b("")) != null) { //$NON-NLS-1$
				configHTM = IOUtils.toString(rsQuery.getClob(LicenseAppTasksStore.b("")).getCharacterStream());
			}

			dhAlterRLG = rsQuery.getTimestamp(AgentResultSetProxy.b("")); //$NON-NLS-1$

			String hashcode = InspetorUtils.buildHashcodeRelatorio(descricaoRLG, configHTM,
					rsQuery.getString(LicenseAppTasksStore.b("")),
					rsQuery.getString(AgentResultSetProxy.b("")),
					InspetorHelper.getArquivosRelatorioByNuRfe(dwfFacade, nuRfeLido));
			relatorio.setNuRfe(nuRfeLido);
			relatorio.setDescricao(descricaoRLG);
			relatorio.setDhAlter(dhAlterRLG);
			relatorio.setCodUsu(rsQuery.getBigDecimal(LicenseAppTasksStore.b("")));
			relatorio.setNuInstancia(rsQuery.getBigDecimal(AgentResultSetProxy.b("")));
			relatorio.setTipo(rsQuery.getString(LicenseAppTasksStore.b("")));
			relatorio.setConfig(configHTM);
			relatorio.setFormato(rsQuery.getString(AgentResultSetProxy.b("")));
			relatorio.setNuRfeDependente(rsQuery.getBigDecimal(LicenseAppTasksStore.b("")));
			relatorio.setExpFiltroInstancia(rsQuery.getString(AgentResultSetProxy.b("")));
			relatorio.setIdTela(rsQuery.getString(LicenseAppTasksStore.b("")));
			relatorio.setCategoria(rsQuery.getString(AgentResultSetProxy.b("")));
			relatorio.setDsName(rsQuery.getString(LicenseAppTasksStore.b("")));
			relatorio.setPrefixoAnexo(rsQuery.getString(AgentResultSetProxy.b("")));
			relatorio.setArquivosRelatorio(InspetorHelper.getArquivosRelatorioByNuRfe(dwfFacade, nuRfeLido));
			relatorio.setHashcode(hashcode);
			return relatorio;
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, LicenseAppTasksStore.b(""), new Exception(e.getMessage()));
		} finally {
			JdbcUtils.closeResultSet(rsQuery);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static FormatadorRemessa getFormatadorRemessa(BigDecimal codigo) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;

		ResultSet rsQuery = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			jdbc.openSession();
			nativeSql = new NativeSql(jdbc);

			nativeSql.appendSql(AgentResultSetProxy.b(""));
			nativeSql.setNamedParameter(LicenseAppTasksStore.b(""), codigo);

			rsQuery = nativeSql.executeQuery();

			if (!rsQuery.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR,
						AgentResultSetProxy.b(""), new Exception(
								LicenseAppTasksStore.b("")));
			}

			FormatadorRemessa fr = new FormatadorRemessa();
			BigDecimal codigoRemLido = rsQuery.getBigDecimal(AgentResultSetProxy.b(""));
			String modulo = rsQuery.getString(LicenseAppTasksStore.b(""));
			String tituloRemLido = rsQuery.getString(AgentResultSetProxy.b(""));

			fr.setCodigo(codigoRemLido);
			fr.setTitulo(tituloRemLido);
			fr.setTamRegistro(rsQuery.getBigDecimal(LicenseAppTasksStore.b("")));
			fr.setCodPai(rsQuery.getBigDecimal(AgentResultSetProxy.b("")));
			fr.setAtivo(rsQuery.getString(LicenseAppTasksStore.b("")));
			fr.setAnalitico(rsQuery.getString(AgentResultSetProxy.b("")));
			fr.setGrau(rsQuery.getBigDecimal(LicenseAppTasksStore.b("")));
			fr.setFiltro(rsQuery.getString(AgentResultSetProxy.b("")));
			fr.setComOrderBy(rsQuery.getString(LicenseAppTasksStore.b("")));
			fr.setComSelect(rsQuery.getString(AgentResultSetProxy.b("")));
			fr.setNomeArq(rsQuery.getString(LicenseAppTasksStore.b("")));
			fr.setComHaving(rsQuery.getString(AgentResultSetProxy.b("")));
			fr.setComGroupBy(rsQuery.getString(LicenseAppTasksStore.b("")));
			fr.setModulo(rsQuery.getString(AgentResultSetProxy.b("")));
			fr.setUtilizaSeqAlt(rsQuery.getString(LicenseAppTasksStore.b("")));
			fr.setUtilizaSeqInfo(rsQuery.getString(AgentResultSetProxy.b("")));
			fr.setSeqInfo(rsQuery.getBigDecimal(LicenseAppTasksStore.b("")));
			fr.setOrdenar(rsQuery.getString(AgentResultSetProxy.b("")));
			fr.setFicha(rsQuery.getString(LicenseAppTasksStore.b("")));
			fr.setArqPorLinha(rsQuery.getString(AgentResultSetProxy.b("")));
			fr.setInicArqRem(rsQuery.getString(LicenseAppTasksStore.b("")));
			fr.setConf(rsQuery.getString(AgentResultSetProxy.b("")));
			fr.setConsultaSqlLote(rsQuery.getString(LicenseAppTasksStore.b("")));

			fr.setPkgRemessa(InspetorHelper.getPkgRemessa(jdbc, tituloRemLido, codigoRemLido, modulo));
			fr.setItensRemessa(InspetorHelper.getItensRemessaByCodigoAndModulo(dwfFacade, codigoRemLido, modulo));
			return fr;
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, AgentResultSetProxy.b(""), new Exception(e.getMessage()));
		} finally {
			JdbcUtils.closeResultSet(rsQuery);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public static ArrayList<KeyValueObject> listDashboards(String pesquisa, BigDecimal nuDsb) {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		ResultSet result = null;
		ArrayList<KeyValueObject> resultList = new ArrayList<KeyValueObject>();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql(LicenseAppTasksStore.b(""));

			if (!StringUtils.isEmpty(pesquisa) && (nuDsb == null)) {
				nativeSql.appendSql(AgentResultSetProxy.b(""));
				nativeSql.appendSql(escapaLiteral(pesquisa));
				nativeSql.appendSql(LicenseAppTasksStore.b(""));
			}
			if (nuDsb != null) {
				nativeSql.appendSql(AgentResultSetProxy.b(""));
				nativeSql.setNamedParameter(LicenseAppTasksStore.b(""), nuDsb);
			}
			nativeSql.appendSql(AgentResultSetProxy.b(""));

			result = nativeSql.executeQuery();

			while (result.next()) {
				KeyValueObject kvo = new KeyValueObject(result, null);
				resultList.add(kvo);
			}
			return resultList;
		} catch (Exception e) {
		} finally {
			JdbcUtils.closeResultSet(result);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return resultList;
	}
	
	public static ObjetoBanco getObjetoBanco(BigDecimal objetoId) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;


		ResultSet rsQuery = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			jdbc.openSession();
			nativeSql = new NativeSql(jdbc);

			StringBuilder query = new StringBuilder();

			if (InspetorUtils.isOracleDb()) {
				InspetorHelper.checkAndCreateFunction(nativeSql);
				nativeSql.resetSqlBuf();
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
			} else {
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
				query.append(AgentResultSetProxy.b(""));
				query.append(LicenseAppTasksStore.b(""));
			}

			rsQuery = nativeSql.executeQuery(query.toString());
			if (!rsQuery.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR,
						AgentResultSetProxy.b(""), new Exception(
								LicenseAppTasksStore.b("")));
			}
			ObjetoBanco ob = new ObjetoBanco();
			String nomeObj = StringUtils.getNullAsEmpty(rsQuery.getString(AgentResultSetProxy.b(""))).replaceAll(LicenseAppTasksStore.b(""), ""); //$NON-NLS-1$ //$NON-NLS-2$
			String tipoObj = StringUtils.getNullAsEmpty(rsQuery.getString(AgentResultSetProxy.b(""))).replaceAll(LicenseAppTasksStore.b(""), "").toUpperCase(); //$NON-NLS-1$ //$NON-NLS-2$
			String script = StringUtils.getNullAsEmpty(rsQuery.getString(AgentResultSetProxy.b("")));
			String tabela = StringUtils.getNullAsEmpty(rsQuery.getString(LicenseAppTasksStore.b("")));

			ob.setObjetoId(StringUtils.getNullAsEmpty(rsQuery.getBigDecimal(AgentResultSetProxy.b(""))));
			ob.setNome((nomeObj));
			ob.setTipo((tipoObj));
			ob.setTabela((tabela));
			ob.setDhCriacao(rsQuery.getTimestamp(LicenseAppTasksStore.b("")));
			ob.setDhModificacao(rsQuery.getString(AgentResultSetProxy.b("")));
			ob.setScript((script));

			StringUtils.getNullAsEmpty(rsQuery.getString(LicenseAppTasksStore.b("")));
			if ((AgentResultSetProxy.b("")).equals(StringUtils
					.getNullAsEmpty(rsQuery.getString(LicenseAppTasksStore.b(""))))) {
				ob.setObjValid(true);
			} else {
				ob.setObjValid(false);
			}
			if (((AgentResultSetProxy.b("")).equals(StringUtils
					.getNullAsEmpty(rsQuery.getString(LicenseAppTasksStore.b("")))))) {
				ob.setTrgEnable(true);
			} else {
				ob.setTrgEnable(false);
			}
			return ob;
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, AgentResultSetProxy.b(""), new Exception(e.getMessage()));
		} finally {
			JdbcUtils.closeResultSet(rsQuery);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static Dashboard getDashboard(BigDecimal nuDsb) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		String layoutHTM = null;

		ResultSet rsQuery = null;

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			nativeSql = new NativeSql(jdbc);

			nativeSql.appendSql(LicenseAppTasksStore.b(""));
			nativeSql.setNamedParameter(AgentResultSetProxy.b(""), nuDsb);
			rsQuery = nativeSql.executeQuery();
			if (!rsQuery.next()) {
				throw (Exception) SKError.registry(TSLevel.ERROR,
						AgentResultSetProxy.b(""), new Exception(
								LicenseAppTasksStore.b("")));
			}
			Dashboard dsb = new Dashboard();
			BigDecimal nuDsbLido = rsQuery.getBigDecimal(LicenseAppTasksStore.b(""));

			if (rsQuery.getClob(AgentResultSetProxy.b("")) != null) {
				layoutHTM = IOUtils.toString(rsQuery.getClob(LicenseAppTasksStore.b("")).getCharacterStream());
			}

			String hashcode = InspetorUtils.buildHashcodeDashboard(layoutHTM);

			dsb.setNuDsb(nuDsbLido);
			dsb.setGadgets(InspetorHelper.getGadgetsByNuDsb(dwfFacade, nuDsbLido));
			dsb.setTitulo(rsQuery.getString(AgentResultSetProxy.b("")));
			dsb.setDescricao(rsQuery.getString(LicenseAppTasksStore.b("")));
			dsb.setLayout(layoutHTM);
			dsb.setGrupo(rsQuery.getString(AgentResultSetProxy.b("")));
			dsb.setCodUsuInc(rsQuery.getBigDecimal(LicenseAppTasksStore.b("")));
			dsb.setCodUsu(rsQuery.getBigDecimal(AgentResultSetProxy.b("")));
			dsb.setDhAlter(rsQuery.getTimestamp(LicenseAppTasksStore.b("")));
			dsb.setHashcode(hashcode);
			dsb.setGadgets(listGadgets(dsb.getNuDsb()));
			return dsb;
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, AgentResultSetProxy.b(""), new Exception(
					e.getMessage()));
		} finally {
			JdbcUtils.closeResultSet(rsQuery);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public static ArrayList<KeyValueObject> listObjetoBanco(String pesquisa, BigDecimal objetoId) {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		ResultSet result = null;
		ArrayList<KeyValueObject> resultList = new ArrayList<KeyValueObject>();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			nativeSql = new NativeSql(jdbc);
			StringBuilder query = new StringBuilder();

			if (InspetorUtils.isOracleDb()) {
				query.append(LicenseAppTasksStore.b(""))
						.append(AgentResultSetProxy.b(""))
						.append(LicenseAppTasksStore.b(""))
						.append(AgentResultSetProxy.b(""))
						.append(LicenseAppTasksStore.b(""))
						.append(AgentResultSetProxy.b(""))
						.append(LicenseAppTasksStore.b(""))
						.append(AgentResultSetProxy.b(""))
						.append(LicenseAppTasksStore.b(""))
						.append(AgentResultSetProxy.b(""))
						.append(LicenseAppTasksStore.b(""))
						.append(AgentResultSetProxy.b(""))
						.append(LicenseAppTasksStore.b(""))
						.append(AgentResultSetProxy.b(""));
				if (!StringUtils.isEmpty(pesquisa) && (objetoId == null)) {
					query.append(LicenseAppTasksStore.b(""))
							.append(escapaLiteral(pesquisa)).append(AgentResultSetProxy.b(""));
				}
				if (objetoId != null) {
					query.append(LicenseAppTasksStore.b("")).append(objetoId);
				}
			} else {
				query.append(AgentResultSetProxy.b(""))
						.append(LicenseAppTasksStore.b(""))
						.append(AgentResultSetProxy.b(""))
						.append(LicenseAppTasksStore.b(""))
						.append(AgentResultSetProxy.b(""))
						.append(LicenseAppTasksStore.b(""))
						.append(AgentResultSetProxy.b(""))
						.append(LicenseAppTasksStore.b(""))
						.append(AgentResultSetProxy.b(""))
						.append(LicenseAppTasksStore.b(""))
						.append(AgentResultSetProxy.b(""))
						.append(LicenseAppTasksStore.b(""))
						.append(AgentResultSetProxy.b(""))
						.append(LicenseAppTasksStore.b(""))
						.append(AgentResultSetProxy.b(""))
						.append(LicenseAppTasksStore.b(""));
			}

			result = nativeSql.executeQuery(query.toString());

			while (result.next()) {
				KeyValueObject kvo = new KeyValueObject(result, null);
				resultList.add(kvo);
			}

			result.close();
			return resultList;
		} catch (Exception e) {
		} finally {
			JdbcUtils.closeResultSet(result);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return resultList;
	}

	private static List<Gadget> listGadgets(BigDecimal nuDsb) throws MGEModelException {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		ResultSet rsQuery = null;
		List<Gadget> gadgets = new ArrayList<Gadget>();
		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql(AgentResultSetProxy.b(""));
			nativeSql.setNamedParameter(LicenseAppTasksStore.b(""), nuDsb);
			rsQuery = nativeSql.executeQuery();

			while (rsQuery.next()) {
				Gadget gdg = new Gadget();
				BigDecimal nuGdg = rsQuery.getBigDecimal(AgentResultSetProxy.b(""));

				String configHTM = null;
				if (rsQuery.getClob(LicenseAppTasksStore.b("")) != null) {
					configHTM = IOUtils
							.toString(rsQuery.getClob(AgentResultSetProxy.b("")).getCharacterStream());
				}
				String hashcode = InspetorUtils.buildHashcodeGadget(configHTM);

				gdg.setNuGdg(nuGdg);
				gdg.setTitulo(rsQuery.getString(LicenseAppTasksStore.b("")));
				gdg.setDescricao(rsQuery.getString(AgentResultSetProxy.b("")));
				gdg.setConfig(configHTM);
				gdg.setThumbnail(rsQuery.getBlob(LicenseAppTasksStore.b("")) == null ? null
						: IOUtils.toByteArray(rsQuery.getBlob(AgentResultSetProxy.b("")).getBinaryStream()));
				gdg.setCategoria(rsQuery.getString(LicenseAppTasksStore.b("")));
				gdg.setAtivo(StringUtils.getNullAsEmpty(rsQuery.getString(AgentResultSetProxy.b(""))).isEmpty()
						? LicenseAppTasksStore.b("")
						: rsQuery.getString(AgentResultSetProxy.b("")));
				gdg.setCodUsuInc(rsQuery.getBigDecimal(LicenseAppTasksStore.b("")));
				gdg.setCodUsu(rsQuery.getBigDecimal(AgentResultSetProxy.b("")));
				gdg.setDhAlter(rsQuery.getTimestamp(LicenseAppTasksStore.b("")));
				gdg.setUrlComponente(rsQuery.getString(AgentResultSetProxy.b("")));
				gdg.setHtml5(rsQuery.getBlob(LicenseAppTasksStore.b("")) == null ? null
						: IOUtils.toByteArray(rsQuery.getBlob(AgentResultSetProxy.b("")).getBinaryStream()));
				gdg.setLayout(rsQuery.getString(LicenseAppTasksStore.b("")));
				gdg.setHashcode(hashcode);
				gadgets.add(gdg);
			}
		} catch (Exception e) {
		} finally {
			JdbcUtils.closeResultSet(rsQuery);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return gadgets;
	}
	
	public static ArrayList<KeyValueObject> listaFormatadorRemessa(String pesquisa, BigDecimal codigo) {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		ResultSet result = null;
		ArrayList<KeyValueObject> resultList = new ArrayList<KeyValueObject>();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql(AgentResultSetProxy.b(""));
			if (codigo != null) {
				nativeSql.appendSql(LicenseAppTasksStore.b(""));
				nativeSql.setNamedParameter(AgentResultSetProxy.b(""), codigo);
			}
			if (codigo == null) {
				if (!StringUtils.isEmpty(pesquisa)) {
					nativeSql.appendSql(LicenseAppTasksStore.b(""));
					nativeSql.appendSql(escapaLiteral(pesquisa));
					nativeSql.appendSql(AgentResultSetProxy.b(""));
				}
			}

			result = nativeSql.executeQuery();

			while (result.next()) {
				KeyValueObject kvo = new KeyValueObject(result, null);
				resultList.add(kvo);
			}
			result.close();
			return resultList;
		} catch (Exception e) {
		} finally {
			JdbcUtils.closeResultSet(result);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return resultList;
	}
	
	public static ArrayList<KeyValueObject> listaRelatorios(String pesquisa, BigDecimal codigo) {
		JdbcWrapper jdbc = null;
		NativeSql nativeSql = null;
		ResultSet result = null;
		ArrayList<KeyValueObject> resultList = new ArrayList<KeyValueObject>();

		try {
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			nativeSql = new NativeSql(jdbc);
			nativeSql.appendSql(LicenseAppTasksStore.b(""));
			if (codigo != null) {
				nativeSql.appendSql(AgentResultSetProxy.b(""));
				nativeSql.setNamedParameter(LicenseAppTasksStore.b(""), codigo);
			}
			if (codigo == null) {
				if (!StringUtils.isEmpty(pesquisa)) {
					nativeSql.appendSql(AgentResultSetProxy.b(""));
					nativeSql.appendSql(escapaLiteral(pesquisa));
					nativeSql.appendSql(LicenseAppTasksStore.b(""));
				}
			}

			result = nativeSql.executeQuery();

			while (result.next()) {
				KeyValueObject kvo = new KeyValueObject(result, null);
				resultList.add(kvo);
			}
			return resultList;
		} catch (Exception e) {
		} finally {
			JdbcUtils.closeResultSet(result);
			NativeSql.releaseResources(nativeSql);
			JdbcWrapper.closeSession(jdbc);
		}
		return resultList;
	}
}
