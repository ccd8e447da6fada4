/*
 * Session bean that answers credit bureau queries for a CNPJ/CPF from a local cache table and
 * calls the external service through EquifaxServiceLoader only when allowed. executaServicoEquifax
 * cleans the document number, picks a default service type when none is given, and reads the
 * newest cached row for that document, type and optional CMC7. A cached answer is returned as is
 * unless the caller asks to discard it, which needs the update permission and, when configured, a
 * minimum interval in hours. Without a cached row, an online query runs only for automatic
 * requests. Each successful online answer is stored as a new cache row, and any failure marks the
 * transaction for rollback.
 */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.MGEAuthorizationManager;
import br.com.meldaria.modelcore.equifax.DiscardCacheException;
import br.com.meldaria.modelcore.equifax.EquifaxServiceRequest;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.EquifaxServiceLoader;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;
import com.meldaria.util.ValidadorCpfCnpj;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class EquifaxBean implements SessionBean {

	/**
	 * Permission tag checked on the consultation resource by podeAtualizar.
	 */
	private static final String SIGLA_ACESSO_ATUALIZACAO = "ATUALINFO";
	private static final String RESOURCE_ID_ACESSO_CONSULTA = "br.com.meldaria.equifax.consulta";
	private static final long serialVersionUID = -2812014773410838261L;
	private SessionContext ctx;

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbCreate() throws CreateException {
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
	}

	public EquifaxServiceLoader.EquifaxServiceResponse executaServicoEquifax(EquifaxServiceRequest serviceRequest) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		EquifaxServiceLoader.EquifaxServiceResponse resposta = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			// Busca parâmetros
			BigDecimal codUsuLogado = (BigDecimal) serviceRequest.getParam("CODUSU");
			String cgcCpf = ajustaCgcCpf(serviceRequest.getStrCgcCpf());
			serviceRequest.setStrCgcCpf(cgcCpf);
			String servico = serviceRequest.getTipoServico();
			String cmc7 = (String) serviceRequest.getParam("CMC7");
			// DESCARTACACHE must be present as a Boolean; a missing value fails on unboxing.
			boolean descartarCache = ((Boolean) serviceRequest.getParam("DESCARTACACHE")).booleanValue();
			EquifaxServiceLoader.ConfigEquifax conf = EquifaxServiceLoader.ConfigEquifax.loadConfigEquifax();
			
			// Decided from the cleaned digits: exactly 14 digits selects the PJ default service,
			// and any other length selects the PF one.
			boolean pessoaJuridica = cgcCpf.length() == 14;
			boolean servicoPadrao = servico == null;

			// Busca serviço padrão, se necessário
			if (servicoPadrao) {
				servico = pessoaJuridica ? conf.getTipoServicoPadraoPJ() : conf.getTipoServicoPadraoPF();
				serviceRequest.setTipoServico(servico);
			}

			// Obtém dados em cache
			NativeSql query = new NativeSql(jdbc);
			query.appendSql(" SELECT * ");
			query.appendSql(" FROM ");
			query.appendSql("   TGFEQX ");
			query.appendSql(" WHERE ");
			query.appendSql("   CGC_CPF = :CGC_CPF ");
			query.appendSql("   AND TIPCONSULTA = :TIPCONSULTA ");
			query.setNamedParameter("CGC_CPF", cgcCpf);
			query.setNamedParameter("TIPCONSULTA", servico);
			// The CMC7 filter must be appended before ORDER BY so it stays inside the WHERE
			// clause.
			if (cmc7 != null) {
				query.appendSql(" AND CMC7 = :CMC7 ");
				query.setNamedParameter("CMC7", cmc7);
			}
			query.appendSql(" ORDER BY DHCONSULTA DESC ");
			ResultSet rs = query.executeQuery();

			// Tem em cache
			boolean temCache = rs.next();
			if (temCache) {
				if (descartarCache) { // Dados devem ser buscados de novo

					if (!podeAtualizar(codUsuLogado)) {
						DiscardCacheException exception = SKError.registry(TSLevel.ERROR, "CORE_E01588",
								new DiscardCacheException("Sem permissão para fazer uma nova consulta.", 2));
						throw exception;
					}

					// Valida intervalo mínimo da última consulta
					// Intervalo maior que zero ativa essa validação
					BigDecimal intervaloEntreConsultas = (BigDecimal) MGECoreParameter.getParameter("core.equifax.intervalo.minimo.consultas");
					// A zero or negative parameter skips this check. For example, with the last
					// query at 08:00 and an interval of 24, a new query is allowed from 08:00 the
					// next day. A request at 14:00 the same day throws, and the exception carries
					// that next-day time as its cache validity.
					if (intervaloEntreConsultas.intValue() > 0) {
						Timestamp validadeCache = rs.getTimestamp("DHCONSULTA");
						GregorianCalendar cal = new GregorianCalendar();
						cal.setTime(validadeCache); // dh da última consulta
						cal.add(Calendar.HOUR, intervaloEntreConsultas.intValue()); // Atualização permitida somente quando ele tiver passado.
						validadeCache = new Timestamp(cal.getTime().getTime());
						if (validadeCache.getTime() > System.currentTimeMillis()) {
							DiscardCacheException exception = SKError.registry(TSLevel.ERROR, "CORE_E01589",
									new DiscardCacheException("Não é possível realizar uma nova consulta nesse momento.", 1));
							exception.setCacheValidity(validadeCache);
							throw exception;
						}
					}
					resposta = executa(dwfFacade, conf, serviceRequest, codUsuLogado, pessoaJuridica);
				} else { // Utiliza dados em cache
					// Built from the cached row's service type, time and stored answer text,
					// without contacting the service.
					resposta = new EquifaxServiceLoader.EquifaxServiceResponse(rs.getString("TIPCONSULTA"), rs.getTimestamp("DHCONSULTA"), rs.getString("RESPOSTA"), conf);
				}
			} else { // Cache inexistente
				// Automatic fetching happens only when ATUALIZACAO_AUTOMATICA is exactly 'S';
				// otherwise a status-3 response without data is returned.
				boolean autoConsulta = "S".equals(serviceRequest.getParam("ATUALIZACAO_AUTOMATICA"));

				// Tenta consultar dados automaticamente
				if (autoConsulta) {
					// The automatic query runs when the user has the update permission or when no
					// service type was requested, so the default service can be fetched without
					// permission.
					if (podeAtualizar(codUsuLogado) || servicoPadrao) {
						// É hora de buscar online
						resposta = executa(dwfFacade, conf, serviceRequest, codUsuLogado, pessoaJuridica);
					} else {
						// Usuário sem permissão não pode fazer consulta automática
						resposta = new EquifaxServiceLoader.EquifaxServiceResponse(3, servico, conf);
					}

				} else {
					// Nesse ponto não é possível iniciar uma nova consulta apenas mostrar a que o user escolheu
					resposta = new EquifaxServiceLoader.EquifaxServiceResponse(3, servico, conf);
				}
			}
		} catch (Exception e) {
			// Marks any cache row written by executa in this call for rollback, then rethrows the
			// original exception unchanged.
			ctx.setRollbackOnly();
			throw e;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return resposta;
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

	/**
	 * Opens its own Jape session so the permission can be checked outside executaServicoEquifax.
	 */
	public boolean usuarioPodeAtualizar(BigDecimal codUsuLogado) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			return podeAtualizar(codUsuLogado);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
		}
		// Needed by the compiler; reached only if throwMe returns without throwing.
		return false;
	}

	/**
	 * Rejects null or empty input, then removes every non-digit, so '11.222.333/0001-81' becomes
	 * '11222333000181'. The result must pass ValidadorCpfCnpj, otherwise an error that shows the
	 * cleaned value is raised.
	 */
	private String ajustaCgcCpf(String strCgcCpf) throws Exception {
		if (StringUtils.getEmptyAsNull(strCgcCpf) == null) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01590", new IllegalArgumentException("CNPJ/CPF não informado."));
		}
		// Remove caracteres não numéricos
		strCgcCpf = strCgcCpf.replaceAll("[^0-9]", "");
		// valida CNPJ
		ValidadorCpfCnpj val = new ValidadorCpfCnpj(strCgcCpf);
		if (!val.isValid()) {
			throw SKError.registry(TSLevel.ERROR, "CORE_E01591",
					new IllegalArgumentException("Validação CNPJ/CPF: " + val.getMessage() + "\n(" + strCgcCpf + ")"));
		}
		return strCgcCpf;
	}

	private EquifaxServiceLoader.EquifaxServiceResponse executa(EntityFacade dwfFacade, EquifaxServiceLoader.ConfigEquifax conf, EquifaxServiceRequest requestParams, BigDecimal codUsu, boolean pessoaJuridica) throws Exception {
		EquifaxServiceLoader loader = new EquifaxServiceLoader();
		EquifaxServiceLoader.EquifaxServiceResponse response = loader.load(requestParams, conf);
		// Only status 1 counts as success and is cached. Any other status throws with the
		// service's error message, so failed queries leave no cache row.
		if (response.getStatus() == 1) {
			// Grava em cache

			DynamicVO vo = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("CacheServicoEquifax");
			vo.setProperty("CGC_CPF", requestParams.getStrCgcCpf());
			vo.setProperty("TIPCONSULTA", requestParams.getTipoServico());
			// The stored request time is what the minimum-interval check later measures from.
			vo.setProperty("DHCONSULTA", response.getRequestTime());
			vo.setProperty("CODUSU", codUsu);
			vo.setProperty("RESPOSTA", response.getResponseAsText().toCharArray());
			String cmc7 = (String) requestParams.getParam("CMC7");
			if (cmc7 != null) {
				vo.setProperty("CMC7", cmc7);
			}
			dwfFacade.createEntity("CacheServicoEquifax", (EntityVO) vo);
			return response;
		}
		throw SKError.registry(TSLevel.ERROR, "CORE_E01592", new Exception(response.getMsgErroEquifax()));
	}

	/**
	 * Used by the discard path, the automatic-query path and usuarioPodeAtualizar.
	 */
	private boolean podeAtualizar(BigDecimal codUsuLogado) throws Exception {
		return MGEAuthorizationManager.getMGEResourceAuthorization(RESOURCE_ID_ACESSO_CONSULTA, codUsuLogado).hasAuthorization(SIGLA_ACESSO_ATUALIZACAO);
	}

}
